/*
 * Draws the animated 3D effects for a family of sustain keys. There is one static entry method per
 * effect, and each takes a SustainFrame that supplies the wearer entity, its position, strength,
 * ending fraction and clock. Each entry method tests a world-space box with FxGeometry.visible and
 * returns when it is rejected; otherwise it derives a size scale from the wearer's bounding box
 * and fades its parts by strength and ending. Shared helpers do the common work: facing, struck,
 * source and striker read the wearer's yaw and hurt state, and stroke, membrane, arc, arcTangent
 * and smooth shape ribbons, wings and eased flight paths before FxGeometry primitives draw them.
 * When bodyShown is false, many effects skip the parts that sit on the body and move floor parts
 * out to FLOOR_IN_VIEW. The only mutable state is JELLY_SEEN, which royalJelly uses to measure how
 * long each entity has shown its effect.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Living effects for the bug family of sustain keys.
 */
final class SustainBug {

    /**
     * No instances: every member is static and is reached through the entry methods below.
     */
    private SustainBug() {
    }

    /**
     * World up. It serves as the shell normal for standing bugs and as the fallback axis wherever
     * a cross product with a heading would vanish.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final float CLEAR_OF_OWN_EYES = 1.5F;
    /** Reach used instead of the body when the wearer's own body is hidden. */
    private static final float FLOOR_IN_VIEW = 2.4F;

    /**
     * Packed colour ints for the carapace beetles and the leap trail; beetle shells pass LIME_GOLD
     * and EMERALD together to FxGeometry.shard.
     */
    private static final int EMERALD = -13650548;
    private static final int LIME_GOLD = -3739542;

    // --- ReflexCarapace ------------------------------------------------------

    /** Beetles clinging to the body: (angle around the facing, fraction of body height). */
    private static final double[][] CLING = {
            {3.141592653589793, 0.74}, {2.191592653589793, 0.6},
            {4.091592653589793, 0.6}, {1.341592653589793, 0.38}, {4.941592653589793, 0.38}};

    /**
     * Number of sentinels. sentinels() places them a quarter turn apart with j * PI/2, so this
     * count and that spacing go together.
     */
    private static final int SENTINELS = 4;

    // --- BroodLord -----------------------------------------------------------

    private static final float BROOD_REACH = 4.5F;
    /**
     * Haze strands in brood(); each one is offset in phase by 1.9 and in angle by a quarter turn
     * per index.
     */
    private static final int STREAMS = 4;
    /**
     * Nodes per strand. Riders sit on nodes 1, 4 and 7 (1 + 3d) and read node - 1 and node + 1 for
     * their heading, so the last rider's node + 1, which is 3 * RIDERS - 1, must be a valid index.
     */
    private static final int STREAM_NODES = 12;
    private static final int LOBES = 3;
    private static final int RIDERS = 3;
    /**
     * Drones per pulse in dives(). With no foes they take directions a sixth of a turn (PI/3)
     * apart, so this count and that step go together.
     */
    private static final int DIVERS = 6;
    /**
     * Ticks after a pulse over which the streams swell to full reach; they then shrink back over 6
     * more ticks.
     */
    private static final float SURGE_TICKS = 3.0F;
    /**
     * Flight time of a diving drone. It then sits landed for LANDED_TICKS, so dives() draws
     * nothing from 8 ticks after a pulse.
     */
    private static final float DIVE_TICKS = 4.0F;
    private static final float LANDED_TICKS = 4.0F;
    /**
     * Drone length in blocks, not scaled with the wearer.
     */
    private static final float DRONE_LEN = 0.45F;
    /**
     * Drone, trail and haze colours; HAZE blends toward HAZE_TAIL along each stream from head to
     * tail.
     */
    private static final int HONEY = -1003472;
    private static final int UMBER = -4691422;
    private static final int HAZE = -4158930;
    private static final int HAZE_TAIL = -8760288;
    private static final int MEMBRANE = -2231041;
    private static final int VEIN = -11654;

    // --- BugFrenzy -----------------------------------------------------------

    private static final int FRENZY_LIME = -2822068;
    private static final int FRENZY_OLIVE = -8480222;
    private static final int FRENZY_PALE = -852048;
    /**
     * Three streaks in lanes -1, 0 and +1 across the wake; wake() spaces lanes with (w - 1), so it
     * expects exactly three.
     */
    private static final int WAKE_STREAKS = 3;
    private static final int WAKE_NODES = 8;
    /**
     * Nodes per antenna including the base; each segment is length / (ANTENNA_NODES - 1) long.
     */
    private static final int ANTENNA_NODES = 6;

    // --- BugGuard ------------------------------------------------------------

    private static final int CASE_LOW = -9532880;
    private static final int CASE_HIGH = -4007830;
    private static final int CASE_SHEEN = -852030;
    private static final int CHITIN_KHAKI = -5326728;
    /**
     * Wing-case grid: CASE_LAT bands from bottom to top and CASE_LON columns from front to back,
     * giving (LAT + 1) x (LON + 1) vertices.
     */
    private static final int CASE_LAT = 4;
    private static final int CASE_LON = 7;
    /**
     * Start angles of the case grid. elytron() adds fixed spans, so latitude runs from -0.45 up to
     * PI/2 and longitude from 0.35 round to PI.
     */
    private static final float CASE_LAT_FROM = -0.45F;
    private static final float CASE_LON_FROM = 0.35F;
    /**
     * Chips thrown per blow in spall().
     */
    private static final int CHIPS = 6;

    // --- HiveAscendant -------------------------------------------------------

    private static final int NEST_TIERS = 6;
    /**
     * Sides of each nest tier. comb() spaces its cells by PI/6, which closes a full turn only for
     * twelve, so COMB_CELLS and that spacing must agree.
     */
    private static final int NEST_SIDES = 12;
    private static final int COMB_CELLS = NEST_SIDES;
    private static final float COMB_AT = 0.34F;   // fraction of nest height
    /**
     * Overflow runs sit at d * 4 * PI/6, that is over cells 0, 4 and 8 at 0, 120 and 240 degrees.
     */
    private static final int OVERFLOW_CELLS = 3;
    /**
     * Period of each drip cycle in ticks: the bead swells for 65% of it and falls for the rest.
     */
    private static final float DRIP_TICKS = 28.0F;
    private static final int FERRY_PAIRS = 3;
    /**
     * Ticks for one ferry trip; pairs start a third of a trip apart.
     */
    private static final float FERRY_TICKS = 30f;
    /**
     * Horizontal distance from the wearer, times scale, at which each ferry trip begins.
     */
    private static final float FERRY_FROM = 3.6F;
    private static final float WORKER_LEN = 0.6F;
    private static final int PAPER = -1392012;
    private static final int PAPER_SHADE = -5211596;
    private static final int WAX = -7006;
    private static final int HONEY_GLOW = -20438;
    private static final int HONEY_HOT = -3916;

    // --- RoyalJelly ----------------------------------------------------------

    private static final float FEED_EVERY = 20.0F;
    /**
     * Jelly feeds come every FEED_EVERY ticks of age and are counted up to FEEDS; after the last
     * one the cell stops refilling.
     */
    private static final int FEEDS = 4;
    /**
     * Ticks a spill lasts after each feed; v in royalJelly runs from 0 to 1 across it.
     */
    private static final float SPILL_TICKS = 16.0F;
    /**
     * Rings along the cell wall. queenCell divides by 4, which matches CELL_RINGS - 1 only while
     * this is 5.
     */
    private static final int CELL_RINGS = 5;
    private static final int CELL_SIDES = 8;
    /**
     * Coat grid size. coat() loops over literal 3 rows and 10 columns, so these must keep those
     * values.
     */
    private static final int COAT_ROWS = 3;
    private static final int COAT_COLS = 10;
    /**
     * Crack count and nodes per crack. cracks() steps depth by n / 4, which matches CRACK_NODES -
     * 1 only for five nodes.
     */
    private static final int CRACKS = 3;
    private static final int CRACK_NODES = 5;
    private static final int FLAKES = 3;
    /**
     * Own-view cell placement: 1.75 blocks out, 0.35 up, and turned -0.55 rad from the wearer's
     * yaw.
     */
    private static final float CELL_OWN_OUT = 1.75F;
    private static final float CELL_OWN_LOW = 0.35F;
    private static final double CELL_OWN_TURN = -0.55;
    private static final int JELLY = -3902;
    private static final int JELLY_DEEP = -998820;
    private static final int JELLY_SHINE = -790;
    private static final int QUEEN_WAX = -2513855;
    private static final int QUEEN_WAX_DEEP = -6526430;
    private static final int QUEEN_WAX_LIGHT = -600952;

    // --- VenomFang -----------------------------------------------------------

    private static final int WOUND_BUBBLES = 3;
    private static final float BUBBLE_TICKS = 16.0F;
    /**
     * Venom streaks per wound. welling() uses j / 5 and pts[5], which tie VENOM_RUN_NODES to six.
     */
    private static final int VENOM_RUNS = 2;
    private static final int VENOM_RUN_NODES = 6;
    private static final float VENOM_RUN_TICKS = 22.0F;
    private static final int FANG_BONE = -988462;
    private static final int TOXIN = -5836726;
    private static final int TOXIN_DEEP = -6668592;
    private static final int TOXIN_HOT = -1638496;

    // --- Cocoon --------------------------------------------------------------

    private static final int SHROUD_TIERS = 6;
    private static final int SHROUD_SIDES = 10;
    /**
     * Nodes per winding strand; with SHROUD_TURNS at 4.5, each node advances about a fifth of a
     * turn.
     */
    private static final int SHROUD_NODES = 24;
    private static final float SHROUD_TURNS = 4.5F;
    /** Samples per loose strand hanging from the unwound top. */
    private static final int LOOSE_NODES = 6;
    /**
     * Skirt panels; the arrays in skirt() hold one extra slot so the last panel joins back to the
     * first.
     */
    private static final int SKIRT_SIDES = 12;
    /**
     * Grubs on the cocoon; even ones crawl one way round and odd ones the other.
     */
    private static final int GRUBS = 5;
    private static final int SILK = -722962;
    private static final int SILK_DIM = -4603218;
    private static final int GRUB_PALE = -1904986;
    private static final int GRUB_HEAD = -5207494;

    // --- WebShot -------------------------------------------------------------

    private static final int WEB_SPOKES = 7;
    /**
     * Nodes per spoke. Glued spokes keep the last slot for the ground anchor, and smears() reads
     * slots 4 and 5 as the last body node and the anchor.
     */
    private static final int SPOKE_NODES = 6;
    /**
     * Spiral threads. Thread t joins spoke t % WEB_SPOKES to the next, so eighteen threads wrap a
     * little over two and a half times round seven spokes.
     */
    private static final int WEB_THREADS = 18;
    /**
     * Angle in radians that a spoke swings round the body at its far end, scaled by the cosine of
     * its spoke angle.
     */
    private static final double WEB_ARC = 1.7;
    /** Fractions along the spokes where the spiral threads start and end. */
    private static final float SPIRAL_FROM = 0.2F;
    private static final float SPIRAL_TO = 0.85F;
    /**
     * Lumps in the wad, and splatter streaks with SPLATTER_NODES points each.
     */
    private static final int WAD_LUMPS = 5;
    private static final int SPLATTERS = 4;
    private static final int SPLATTER_NODES = 5;

    // --- BugCovenant ---------------------------------------------------------

    private static final int ESCORTS = 2;
    /**
     * Dragonfly length at scale 1; escort() caps the scale factor at 2.5.
     */
    private static final float ESCORT_LEN = 0.95F;
    /**
     * Cycle in ticks during which an escort holds a station before darting to the next.
     */
    private static final float DART_TICKS = 22f;
    /**
     * Wake samples per escort, spaced 1.5 ticks apart in time.
     */
    private static final int ESCORT_WAKE = 6;
    private static final int DRAGON_TEAL = -12921164;
    private static final int DRAGON_BLUE = -12938528;
    private static final int DRAGON_EYE = -5704598;
    private static final int GLASS = -2690305;
    private static final int GLASS_VEIN = -7413014;
    private static final int WING_ROOT = -11546434;
    private static final int WING_TINT = -7346723;

    // --- ReflexCarapace ------------------------------------------------------

    /**
     * Beetles clinging to the wearer and sentinels patrolling the ground
     * around them; when a living non-player strikes, the sentinels leap at it.
     */
    static void reflexCarapace(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        // Width is floored at 0.6 and scale is 1 at that width, so a 1.2-wide body gives scale 2
        // and everything below doubles.
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6F;
        // Patrol radius: half the body width plus 0.95 per unit of scale. A 0.6-wide body gives
        // 0.3 + 0.95 = 1.25 blocks.
        float patrol = girth * 0.5F + 0.95F * scale;
        // With the body hidden, the ring is pushed out to at least FLOOR_IN_VIEW, 2.4 blocks.
        if (!frame.bodyShown()) {
            patrol = Math.max(patrol, FLOOR_IN_VIEW);
        }
        // A living striker widens the test box below, because the sentinels leap onto it.
        LivingEntity foe = striker(frame);
        // The ring plus 1.5 blocks of margin on each horizontal side, and 2 blocks below the feet
        // and above the head.
        double pad = patrol + 1.5;
        double minX = at.x - pad;
        double minY = at.y - 2.0;
        double minZ = at.z - pad;
        double maxX = at.x + pad;
        double maxY = at.y + tall + 2.0;
        double maxZ = at.z + pad;
        if (foe != null) {
            Vec3 fp = foe.getPosition(frame.partialTick());
            minX = Math.min(minX, fp.x - 1.0);
            minY = Math.min(minY, fp.y - 1.0);
            minZ = Math.min(minZ, fp.z - 1.0);
            maxX = Math.max(maxX, fp.x + 1.0);
            maxY = Math.max(maxY, fp.y + foe.getBbHeight() + 1.0);
            maxZ = Math.max(maxZ, fp.z + 1.0);
        }
        // Nothing is drawn when the box around the wearer, and the striker if any, is rejected.
        if (!FxGeometry.visible(minX, minY, minZ, maxX, maxY, maxZ)) {
            return;
        }
        float strength = frame.strength();
        float ending = frame.ending();
        // Fades to 70% of strength as ending goes from 0 to 1.
        float life = strength * (1.0F - 0.3F * ending);
        // 1 on the hurt tick, decaying to 0; it drives the wing flare on clinging beetles and the
        // whole leap.
        float hit = struck(frame);
        // Clinging beetles need the body on screen; the sentinels below draw in both views.
        if (frame.bodyShown()) {
            clamped(frame, at, facing(frame), girth, tall, scale, life, ending, hit);
        }
        // Slots with no ground stay null, and leap() skips them.
        Vec3[] seats = sentinels(frame, at, scale, patrol, life, ending, foe, hit);
        // The leap runs only while a hurt flash is active and the attacker qualifies as a striker.
        if (foe != null && hit > 0.0F) {
            leap(frame, seats, foe, scale, hit, strength);
        }
    }

    /** Beetles clinging to the body, dropping off as the effect ends. */
    private static void clamped(SustainFrame frame, Vec3 at, Vec3 fwd, float girth, float tall, float scale,
            float life, float ending, float hit) {
        // Horizontal perpendicular to fwd, a quarter turn to one side; with fwd it spans the
        // angles in CLING.
        Vec3 left = new Vec3(fwd.z, 0.0, -fwd.x);
        float len = 0.42F * scale;
        float clock = frame.clock();
        for (int i = 0; i < CLING.length; i++) {
            // Staggered drop: beetle i starts falling once ending exceeds 0.15i / 1.6. At ending
            // 0.5, beetle 0 has drop 0.8 and beetle 4 has drop 0.2.
            float drop = Mth.clamp(ending * 1.6F - i * 0.15F, 0.0F, 1.0F);
            // The CLING angle, wobbling by up to 0.07 rad so each beetle shifts on the shell.
            double around = CLING[i][0] + 0.07 * Math.sin(clock * 0.11 + i * 1.3);
            Vec3 out = fwd.scale(Math.cos(around)).add(left.scale(Math.sin(around)));
            // Height falls with drop squared while the next line pushes the seat from 0.5 to 0.85
            // girth, so beetles slide down and out together.
            double height = tall * CLING[i][1] * (1.0 - drop * drop);
            Vec3 seat = at.add(out.scale(girth * (0.5 + 0.35 * drop))).add(0.0, height, 0.0);
            // Tangent round the body; the heading below tilts from straight up by up to 0.35 rad
            // along it.
            Vec3 tangent = UP.cross(out).normalize();
            double turn = 0.35 * Math.sin(clock * 0.07 + i * 1.7);
            Vec3 heading = UP.scale(Math.cos(turn)).add(tangent.scale(Math.sin(turn)));
            // Shell normal is out, so the beetle lies flat on the body. The wings argument gets
            // hit, so wings flare on a blow and fold as it fades.
            beetle(frame, seat, heading, out, len, 0.85F * life * (1.0F - drop), clock * 0.4F + i, false, hit);
        }
    }

    /**
     * Sentinels walking a ring on the ground, turning toward the striker
     * while hurt. Returns their seats; a slot is null where no ground was found.
     */
    private static Vec3[] sentinels(SustainFrame frame, Vec3 at, float scale, float patrol, float life, float ending,
            LivingEntity foe, float hit) {
        Vec3[] seats = new Vec3[SENTINELS];
        float len = 0.62F * scale;
        float clock = frame.clock();
        // Walking pace, slowed to 30% when ending reaches 1; it also slows the legs' stride.
        float pace = 1.0F - 0.7F * ending;
        // Read once so every sentinel turns toward the same interpolated foe position.
        Vec3 foePos = foe == null ? null : foe.getPosition(frame.partialTick());
        for (int j = 0; j < SENTINELS; j++) {
            // Base angles 0, 90, 180 and 270 degrees, plus a shared slow orbit and a sway of up to
            // 0.3 rad per sentinel.
            double a = j * (Math.PI / 2) + clock * 0.025 * pace + 0.3 * Math.sin(clock * 0.05 + j * 2.3);
            // Radius breathes by 0.16 * scale around the patrol ring.
            double r = patrol + 0.16 * scale * Math.sin(clock * 0.09 + j * 1.9);
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            double y = SustainKit.groundNear(frame.level(), x, at.y, z);
            // A NaN ground height leaves this slot null, so the sentinel is neither drawn nor able
            // to leap.
            if (Double.isNaN(y)) {
                continue;
            }
            // Sits 0.02 above the ground and sinks by up to half a body length as ending grows.
            Vec3 seat = new Vec3(x, y + 0.02 - ending * len * 0.5, z);
            seats[j] = seat;
            // Tangent to the ring in the direction of increasing angle, which is the way the orbit
            // turns.
            Vec3 heading = new Vec3(-Math.sin(a), 0.0, Math.cos(a));
            if (foePos != null) {
                Vec3 toFoe = new Vec3(foePos.x - x, 0.0, foePos.z - z);
                // Skips the turn when the foe stands almost on the seat, since normalizing that
                // vector would be undefined.
                if (toFoe.lengthSqr() > 0.0001) {
                    // At hit 1 the sentinel faces the foe fully and turns back to its patrol
                    // heading as hit decays. Opposite vectors can cancel halfway, hence the second
                    // length check.
                    Vec3 turned = heading.lerp(toFoe.normalize(), hit);
                    if (turned.lengthSqr() > 0.0001) {
                        heading = turned.normalize();
                    }
                }
            }
            beetle(frame, seat, heading, UP, len, 0.85F * life * (1.0F - 0.5F * ending),
                    clock * 0.55F * pace + j * 1.3F, true, 0.0F);
        }
        return seats;
    }

    /** The sentinels flying from their seats onto the striker and gripping it. */
    private static void leap(SustainFrame frame, Vec3[] seats, LivingEntity foe, float scale, float hit,
            float strength) {
        Vec3 feet = foe.getPosition(frame.partialTick());
        float wide = Math.max(0.5F, foe.getBbWidth());
        float high = foe.getBbHeight();
        // progress is 0 on the blow; travel reaches 1 at progress 0.55, i.e. hit 0.45, and after
        // that the sentinels cling.
        float progress = 1.0F - hit;
        float travel = Math.min(1.0F, progress / 0.55F);
        // Full alpha until hit falls below 0.25, then fading to 0 with the flash.
        float alpha = 0.9F * strength * Math.min(1.0F, hit * 4.0F);
        float len = 0.5F * scale;
        for (int j = 0; j < seats.length; j++) {
            Vec3 from = seats[j];
            if (from == null) {
                continue;
            }
            // Grip angles 2.1 rad apart round the foe; grip heights are 0.3, 0.48, 0.66 and 0.84
            // of its height for j = 0..3.
            double a = j * 2.1 + 0.6;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 grip = feet.add(out.scale(wide * 0.5)).add(0.0, high * (0.3 + 0.18 * j), 0.0);
            if (travel < 1.0F) {
                // Apex above the midpoint, raised 0.8 plus a quarter of the leap distance, so
                // longer leaps arc higher.
                Vec3 apex = from.add(grip).scale(0.5).add(0.0, 0.8 + 0.25 * from.distanceTo(grip), 0.0);
                Vec3 p = arc(from, apex, grip, travel);
                // A three-point trail sampled 0.3 and 0.15 behind the beetle on the same curve,
                // clamped at the start.
                stroke(frame,
                        new Vec3[]{arc(from, apex, grip, Math.max(0.0F, travel - 0.3F)),
                                arc(from, apex, grip, Math.max(0.0F, travel - 0.15F)), p},
                        0.03F * scale, 0.14F * scale, LIME_GOLD, EMERALD, 0.2F * alpha, 0.6F * alpha);
                // Flying: wings fully spread, legs tucked, nose along the curve's tangent.
                beetle(frame, p, arcTangent(from, apex, grip, travel), UP, len, alpha, 0.0F, false, 1.0F);
            } else {
                // Landed: pointing up the foe's side with its shell facing out, legs stepping.
                beetle(frame, grip, UP, out, len, alpha, frame.clock() * 0.8F + j, true, 0.0F);
            }
        }
    }

    /** A beetle: shell halves, head, optional walking legs and spread wings. */
    private static void beetle(SustainFrame frame, Vec3 c, Vec3 heading, Vec3 up, float len, float alpha,
            float stride, boolean legs, float wings) {
        // Skips faded beetles and zero headings; the heading is normalized below.
        if (alpha < 0.02F || heading.lengthSqr() < 1e-8) {
            return;
        }
        VertexConsumer buffer = frame.b();
        Vec3 cam = frame.cam();
        Vec3 fwd = heading.normalize();
        // Side axis from up x fwd; when they are parallel, x stands in so the shape stays defined.
        Vec3 side = up.cross(fwd);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // Shell half-width is 0.3 len. The shell runs from the nose, 0.3 len ahead of mid, to the
        // tail, 0.52 len behind.
        float w = len * 0.3F;
        Vec3 mid = c.add(up.scale(len * 0.08));
        Vec3 nose = mid.add(fwd.scale(len * 0.3));
        Vec3 tail = mid.subtract(fwd.scale(len * 0.52));
        FxGeometry.shard(buffer, cam, mid, nose, w, up, LIME_GOLD, EMERALD, alpha);
        FxGeometry.shard(buffer, cam, mid, tail, w, up, LIME_GOLD, EMERALD, alpha);
        // The seam line along the top of the back half.
        FxGeometry.segment(buffer, cam, frame.L(), frame.U(), mid.add(up.scale(w * 0.89)), tail, len * 0.05F,
                LIME_GOLD, alpha);
        // The head is a full sphere band, from -PI/2 to PI/2, just ahead of the nose.
        FxGeometry.sphereBand(buffer, cam, nose.add(fwd.scale(len * 0.08)), up, len * 0.13F,
                (float) (-Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 6, EMERALD, LIME_GOLD, alpha, alpha);
        if (legs) {
            for (int k = 0; k < 3; k++) {
                for (int s = -1; s <= 1; s += 2) {
                    // Legs on the two sides are PI apart and the pairs 2.1 rad apart, so stride
                    // drives a walking ripple.
                    double swing = Math.sin(stride + k * 2.1 + (s > 0 ? Math.PI : 0.0)) * len * 0.14;
                    Vec3 hip = mid.add(fwd.scale(len * (0.16 - 0.2 * k))).add(side.scale(s * w * 0.6));
                    Vec3 knee = hip.add(side.scale(s * len * 0.3)).add(up.scale(len * 0.16)).add(fwd.scale(swing));
                    Vec3 foot = hip.add(side.scale(s * len * 0.52)).subtract(up.scale(len * 0.1))
                            .add(fwd.scale(swing * 1.5));
                    FxGeometry.ribbon(buffer, cam, frame.L(), frame.U(), new Vec3[]{hip, knee, foot},
                            len * 0.07F, len * 0.035F, EMERALD, LIME_GOLD, alpha, alpha * 0.8F);
                }
            }
        }
        // Wing span and rise scale with wings, and the beat uses the frame clock so flying beetles
        // buzz even with a fixed stride.
        if (wings > 0.02F) {
            Vec3 root = mid.add(up.scale(w * 0.7));
            float beat = Mth.sin(frame.clock() * 2.6F + stride);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 tip = root.add(side.scale(s * len * 0.62 * wings)).subtract(fwd.scale(len * 0.4))
                        .add(up.scale(len * (0.18 + 0.22 * beat) * wings));
                membrane(frame, root, tip, fwd, len * 0.17F, MEMBRANE, alpha * 0.7F * wings);
            }
        }
    }

    // --- BroodLord -----------------------------------------------------------

    /**
     * Haze streams carrying drones around the wearer, drones diving at nearby
     * foes after each pulse, and wings on the wearer's back.
     */
    static void broodlord(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        // Box: BROOD_REACH plus 1 around the wearer horizontally, 3 blocks below the feet and 3
        // above the head.
        if (!FxGeometry.visible(at.x - BROOD_REACH - 1.0, at.y - 3.0, at.z - BROOD_REACH - 1.0,
                at.x + BROOD_REACH + 1.0, at.y + tall + 3.0, at.z + BROOD_REACH + 1.0)) {
            return;
        }
        float ending = frame.ending();
        float life = frame.strength() * (1.0F - 0.4F * ending);
        // NaN ground falls back to the wearer's own height.
        double ownFloor = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;
        float since = frame.sincePulse();
        // Surge ramps 0 to 1 over 3 ticks after a pulse, then back to 0 over 6 more. At since 6: 1
        // - 3/6 = 0.5.
        float surge = since < SURGE_TICKS ? since / SURGE_TICKS
                : Math.max(0.0F, 1.0F - (since - SURGE_TICKS) / 6.0F);
        // Streams and riders first, then dives, then the wings on the back, which are drawn only
        // when the body is shown.
        brood(frame, at, floor, girth, tall, life, ending, surge);
        dives(frame, at, floor, life, ending);
        if (frame.bodyShown()) {
            wings(frame, at, girth, tall, life, ending);
        }
    }

    /**
     * Strands of haze circling the wearer on lobed paths, each carrying up to RIDERS drones.
     */
    private static void brood(SustainFrame frame, Vec3 at, double floor, float girth, float tall, float life,
            float ending, float surge) {
        // The own view keeps the streams at least 1.8 out and between 0.3 and 1.0 above the floor.
        boolean own = !frame.bodyShown();
        float inner = own ? 1.8F : Math.max(1.1F, girth * 0.9F);
        // Outer radius runs from 62% of reach (2.79) at rest to the full 4.5 at surge 1.
        float outer = BROOD_REACH * (0.62F + 0.38F * surge);
        float low = own ? 0.3F : 0.5F;
        float high = own ? 1.0F : tall + 0.7F;
        // Sag lowers every point by up to 70% of the height span as ending reaches 1; broodPoint
        // clamps it at the floor.
        float sag = ending * (high - low) * 0.7F;
        float width = 0.9F - 0.5F * ending;
        float clock = frame.clock();
        for (int s = 0; s < STREAMS; s++) {
            // Phase of the strand head. Nodes trail behind it at 0.11 per node, so the strand
            // follows the same path.
            double head = clock * 0.07 + s * 1.9;
            Vec3[] pts = new Vec3[STREAM_NODES];
            float[] widths = new float[STREAM_NODES];
            int[] colors = new int[STREAM_NODES];
            float[] alphas = new float[STREAM_NODES];
            for (int k = 0; k < STREAM_NODES; k++) {
                // t goes 0 to 1 from head to tail: width tapers to 35% and alpha to 25%.
                float t = k / (float) (STREAM_NODES - 1);
                pts[k] = broodPoint(at, floor, s, head - k * 0.11, inner, outer, low, high, sag);
                widths[k] = width * (1.0F - 0.65F * t);
                colors[k] = FxGeometry.lerpColor(HAZE, HAZE_TAIL, t);
                alphas[k] = 0.6F * life * (1.0F - 0.75F * t);
            }
            FxGeometry.softStrand(frame.b(), frame.cam(), frame.L(), frame.U(), pts, widths, colors, alphas);
            // Drones riding the stream thin out as the effect ends.
            for (int d = 0; d < RIDERS; d++) {
                // A rider is dropped once ending * 0.8 passes its fixed hash, so riders vanish one
                // by one as the effect ends.
                if (SustainKit.hash(s * 8 + d, 0, 61) < ending * 0.8F) {
                    continue;
                }
                // Nodes 1, 4 and 7. pts[node - 1] - pts[node + 1] points toward the strand head,
                // which gives the rider its heading.
                int node = 1 + d * 3;
                // Jitter of up to 0.22 per axis so riders buzz round their node.
                Vec3 p = pts[node].add(0.22 * Math.sin(clock * 0.9 + s * 3 + d * 5),
                        0.22 * Math.sin(clock * 1.3 + d * 2 + s), 0.22 * Math.cos(clock * 1.1 + s + d * 3));
                drone(frame, p, pts[node - 1].subtract(pts[node + 1]), DRONE_LEN, 0.9F * life,
                        clock * 3.3F + s * 2.0F + d);
            }
        }
    }

    /** A point on stream {@code s} at phase {@code u}: lobed radius, rolling height. */
    private static Vec3 broodPoint(Vec3 at, double floor, int s, double u, float inner, float outer, float low,
            float high, float sag) {
        // Lobe factor in 0..1; cos(3u) gives three lobes per turn of u.
        double lobe = 0.5 + 0.5 * Math.cos(3.0 * u + s * 1.3);
        // Radius between inner and outer; lobe 1 reaches the outer radius.
        double r = inner + (outer - inner) * lobe;
        double a = u + s * (Math.PI / 2);
        // Height rolls between low and high above the floor, minus sag. The result is clamped to
        // floor + 0.15 so sagging strands stay above ground.
        double y = floor + low + (high - low) * (0.5 + 0.5 * Math.sin(u * 2.0 + s * 2.1)) - sag;
        return new Vec3(at.x + Math.cos(a) * r, Math.max(floor + 0.15, y), at.z + Math.sin(a) * r);
    }

    /** After each pulse, drones arc out to nearby foes (or the ground) and land. */
    private static void dives(SustainFrame frame, Vec3 at, double floor, float life, float ending) {
        float since = frame.sincePulse();
        // No drone is in flight or landed once DIVE_TICKS + LANDED_TICKS have passed.
        if (since >= DIVE_TICKS + LANDED_TICKS) {
            return;
        }
        // Tick of the last pulse, rounded so every frame of one pulse feeds the same seed to the
        // hashes.
        int pulse = (int) Math.round((double) frame.level().getGameTime() + frame.partialTick() - since);
        boolean own = !frame.bodyShown();
        float startHeight = own ? 1.0F : 1.8F;
        // Flight progress 0 to 1 across DIVE_TICKS.
        float fly = Math.min(1.0F, since / DIVE_TICKS);
        // Up to DIVERS foes within reach of the wearer.
        List<LivingEntity> foes = SustainKit.foesNear(frame.level(), frame.body(), at, BROOD_REACH, DIVERS);
        for (int k = 0; k < DIVERS; k++) {
            // Per pulse, divers drop out as ending * 0.6 passes their hash.
            if (SustainKit.hash(k, pulse, 71) < ending * 0.6F) {
                continue;
            }
            double a;
            double ex;
            double ez;
            double ey;
            double fromR;
            // Without foes, each drone flies to a ground spot at full reach, its direction a sixth
            // of a turn apart plus a hashed share of a step; no ground means no dive.
            if (foes.isEmpty()) {
                a = (k + SustainKit.hash(k, pulse, 72)) * (Math.PI / 3);
                ex = at.x + Math.cos(a) * BROOD_REACH;
                ez = at.z + Math.sin(a) * BROOD_REACH;
                ey = SustainKit.groundNear(frame.level(), ex, floor, ez);
                if (Double.isNaN(ey)) {
                    continue;
                }
                fromR = 2.25;
            } else {
                // Foes are shared round-robin; nth counts earlier divers on the same foe. With 2
                // foes, k = 3 picks foe 1 with nth 1.
                LivingEntity foe = foes.get(k % foes.size());
                Vec3 feet = foe.getPosition(frame.partialTick());
                double dx = feet.x - at.x;
                double dz = feet.z - at.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The own view skips foes within 2 blocks horizontally.
                if (own && dist < 2.0) {
                    continue;
                }
                int nth = k / foes.size();
                // Launch directions fan out by 0.45 rad per nth, centred on nth 1.
                a = Math.atan2(dz, dx) + (nth - 1) * 0.45;
                // Landing near the top of the foe, at 0.85 of its height, offset by 0.3 of its
                // width at an angle from nth and the foe's id.
                double perch = foe.getBbWidth() * 0.3;
                double pa = nth * 2.1 + foe.getId();
                ex = feet.x + Math.cos(pa) * perch;
                ez = feet.z + Math.sin(pa) * perch;
                ey = feet.y + foe.getBbHeight() * 0.85;
                // Launch radius is half the distance, capped at 2.25 and floored at 0.8 (1.8 in
                // own view). Distance 3 gives 1.5.
                fromR = Math.max(own ? 1.8 : 0.8, Math.min(dist * 0.5, 2.25));
            }
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            // Drones leave from the wearer's side at floor + startHeight.
            Vec3 from = new Vec3(at.x + cos * fromR, floor + startHeight, at.z + sin * fromR);
            Vec3 land = new Vec3(ex, ey + 0.14, ez);
            // Apex 0.7 above the midpoint.
            Vec3 apex = from.add(land).scale(0.5).add(0.0, 0.7, 0.0);
            if (fly < 1.0F) {
                Vec3 p = arc(from, apex, land, fly);
                // Trail samples 0.35 and 0.17 behind the drone on the same curve.
                stroke(frame,
                        new Vec3[]{arc(from, apex, land, Math.max(0.0F, fly - 0.35F)),
                                arc(from, apex, land, Math.max(0.0F, fly - 0.17F)), p},
                        0.04F, 0.16F, HONEY, UMBER, 0.25F * life, 0.7F * life);
                drone(frame, p, arcTangent(from, apex, land, fly), DRONE_LEN, 0.95F * life, frame.clock() * 3.3F + k);
            } else {
                // settle runs 0 to 1 across the landed time; the drone fades out while the puff
                // grows from 0.45 to 0.9.
                float settle = (since - DIVE_TICKS) / LANDED_TICKS;
                float alpha = 0.95F * life * (1.0F - settle);
                drone(frame, land, new Vec3(cos, 0.0, sin), DRONE_LEN, alpha, 0.0F);
                FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(), ex, ey + 0.1, ez,
                        0.45F * (1.0F + settle), HONEY, UMBER, 0.45F * alpha, 12);
            }
        }
    }

    /** Two pairs of buzzing wings on the wearer's back, drooping as the effect ends. */
    private static void wings(SustainFrame frame, Vec3 at, float girth, float tall, float life, float ending) {
        Vec3 fwd = facing(frame);
        Vec3 left = new Vec3(fwd.z, 0.0, -fwd.x);
        float scale = girth / 0.6F;
        // Wing root on the back at 74% of height and 0.3 girth behind the centre.
        Vec3 root = at.add(0.0, tall * 0.74, 0.0).subtract(fwd.scale(girth * 0.3));
        float span = Math.max(1.0F, tall * 0.72F);
        // Beat rate falls to a quarter by the time ending reaches 1.
        float buzz = 3.4F * (1.0F - 0.75F * ending);
        float droop = 0.55F * ending;
        for (int pair = 0; pair < 2; pair++) {
            float length = span * (pair == 0 ? 1.0F : 0.8F);
            // The front pair rises 0.45 rad and the rear pair dips 0.1; droop lowers both by up to
            // 0.55.
            float rise = (pair == 0 ? 0.45F : -0.1F) - droop;
            // Backward sweep angle from the side direction: 0.35 rad front, 0.6 rad rear.
            float sweep = pair == 0 ? 0.35F : 0.6F;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 base = root.add(left.scale(s * girth * 0.12)).subtract(0.0, pair * tall * 0.06, 0.0);
                for (int blur = 0; blur < 2; blur++) {
                    // Two blur copies PI apart in the beat, so one is up while the other is down.
                    float lift = rise + 0.3F * Mth.sin(frame.clock() * buzz + pair * 1.4F + blur * (float) Math.PI);
                    double flat = Mth.cos(lift);
                    // Direction from elevation lift and backward sweep: horizontal part cos(lift),
                    // split between side and back by sweep, vertical part sin(lift).
                    Vec3 dir = left.scale(s * flat * Mth.cos(sweep)).subtract(fwd.scale(flat * Mth.sin(sweep)))
                            .add(0.0, Mth.sin(lift), 0.0);
                    Vec3 tip = base.add(dir.scale(length));
                    membrane(frame, base, tip, fwd, length * 0.24F, MEMBRANE, 0.5F * life);
                    // Only the first blur copy gets a vein, so it is not drawn twice.
                    if (blur == 0) {
                        Vec3 bend = base.add(dir.scale(length * 0.5)).subtract(fwd.scale(length * 0.06));
                        stroke(frame, new Vec3[]{base, bend, tip}, 0.06F * scale, 0.02F * scale, VEIN, HONEY,
                                0.85F * life, 0.6F * life);
                    }
                }
            }
        }
    }

    /** A drone: head and body shards with a pair of beating wings. */
    private static void drone(SustainFrame frame, Vec3 c, Vec3 heading, float len, float alpha, float wingPhase) {
        if (alpha < 0.02F || heading.lengthSqr() < 1e-8) {
            return;
        }
        Vec3 h = heading.normalize();
        // Side from heading x up, with x as a fallback for vertical headings; lift completes an
        // orthonormal frame.
        Vec3 side = h.cross(UP);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        Vec3 lift = side.cross(h).normalize();
        // Head shard 0.4 len ahead and body shard 0.6 len behind the centre.
        FxGeometry.shard(frame.b(), frame.cam(), c, c.add(h.scale(len * 0.4)), len * 0.14F, lift, HONEY, VEIN, alpha);
        FxGeometry.shard(frame.b(), frame.cam(), c, c.subtract(h.scale(len * 0.6)), len * 0.17F, lift, HONEY, UMBER,
                alpha);
        float beat = Mth.sin(wingPhase);
        Vec3 root = c.add(lift.scale(len * 0.12));
        for (int s = -1; s <= 1; s += 2) {
            // Wings spread 0.58 len to each side and swing up and down by 0.4 len with the beat.
            Vec3 tip = root.add(side.scale(s * len * 0.58)).add(lift.scale(len * 0.4 * beat))
                    .subtract(h.scale(len * 0.16));
            membrane(frame, root, tip, h, len * 0.2F, MEMBRANE, alpha * 0.7F);
        }
    }

    // --- BugFrenzy -----------------------------------------------------------

    /** Scuttling legs and antennae on the wearer and a zigzag wake behind them. */
    static void bugFrenzy(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6F;
        // Box padding covers the wake's 3.6 * scale maximum plus FLOOR_IN_VIEW.
        double pad = 4.0 * scale + FLOOR_IN_VIEW;
        if (!FxGeometry.visible(at.x - pad, at.y - 2.0, at.z - pad, at.x + pad, at.y + tall + 2.0, at.z + pad)) {
            return;
        }
        float ending = frame.ending();
        float life = frame.strength() * (1.0F - 0.4F * ending);
        Vec3 fwd = facing(frame);
        Vec3 left = new Vec3(fwd.z, 0.0, -fwd.x);
        // Legs and antennae hang on the body, so they need it shown; the wake draws in both views.
        if (frame.bodyShown()) {
            scuttle(frame, at, fwd, left, girth, tall, scale, life, ending);
            antennae(frame, body, at, fwd, left, girth, tall, scale, life, ending);
        }
        wake(frame, body, at, fwd, girth, scale, life, ending);
    }

    /** Three pairs of legs stepping in alternating tripods. */
    private static void scuttle(SustainFrame frame, Vec3 at, Vec3 fwd, Vec3 left, float girth, float tall,
            float scale, float life, float ending) {
        // Gait speed falls to 35% at full ending.
        float gait = frame.clock() * (1.15F - 0.8F * ending);
        double hipY = at.y + tall * 0.3;
        for (int k = 0; k < 3; k++) {
            // Hips at +0.32, 0 and -0.32 girth along the facing for k = 0, 1, 2.
            double along = girth * (0.32 - 0.32 * k);
            for (int s = -1; s <= 1; s += 2) {
                // Tripods: a leg takes phase PI when k plus its side bit is odd, so right-front,
                // left-middle and right-rear step together, opposite the other three.
                float phase = gait + (((k + (s > 0 ? 1 : 0)) & 1) == 0 ? 0.0F : (float) Math.PI);
                float swing = Mth.cos(phase);
                // A foot lifts only in the positive half of the sine and touches down for the
                // rest.
                float raise = Math.max(0.0F, Mth.sin(phase));
                Vec3 hip = new Vec3(at.x, hipY, at.z).add(fwd.scale(along)).add(left.scale(s * girth * 0.42));
                // Knee out to the side and up at 20-28% of height, following the foot's
                // fore-and-aft swing.
                Vec3 knee = hip.add(left.scale(s * (girth * 0.38 + 0.18 * scale))).add(fwd.scale(swing * girth * 0.22))
                        .add(0.0, tall * (0.2 + 0.08 * raise), 0.0);
                // Foot at ground height, 0.95 girth out, swinging ±0.42 girth; raised by up to 12%
                // of height while lifted.
                Vec3 foot = new Vec3(at.x, at.y + tall * 0.12 * raise, at.z)
                        .add(fwd.scale(along + swing * girth * 0.42))
                        .add(left.scale(s * (girth * 0.95 + 0.25 * scale)));
                stroke(frame, new Vec3[]{hip, knee, foot}, 0.12F * scale, 0.05F * scale, FRENZY_LIME, FRENZY_OLIVE,
                        0.85F * life, 0.7F * life);
            }
        }
    }

    /** Two whipping antennae from the brow, bowing down as the effect ends. */
    private static void antennae(SustainFrame frame, Entity body, Vec3 at, Vec3 fwd, Vec3 left, float girth,
            float tall, float scale, float life, float ending) {
        // Brow at eye height or 70% of height, whichever is higher, plus a small lift.
        double brow = at.y + Math.max(body.getEyeHeight(), tall * 0.7F) + 0.08 * scale;
        float length = Math.max(0.6F, tall * 0.45F);
        // Each node adds one step, so the antenna's total length equals length.
        float step = length / (ANTENNA_NODES - 1);
        for (int s = -1; s <= 1; s += 2) {
            Vec3[] pts = new Vec3[ANTENNA_NODES];
            pts[0] = new Vec3(at.x, brow, at.z).add(fwd.scale(girth * 0.2)).add(left.scale(s * girth * 0.14));
            for (int k = 1; k < ANTENNA_NODES; k++) {
                float t = k / (float) (ANTENNA_NODES - 1);
                // The whip travels outward along the antenna (the -2.4t term) and damps to 30% at
                // full ending.
                float whip = Mth.sin(frame.clock() * 1.6F + s * 1.1F - t * 2.4F) * (1.0F - 0.7F * ending);
                // Angle from vertical grows from 0.45 at the base to 1.2 at the tip, plus up to
                // 1.2 more with ending. Past PI/2 the segment points downward, so the antenna
                // bows.
                float bow = 0.45F + 0.75F * t + 1.2F * ending;
                Vec3 dir = new Vec3(0.0, Mth.cos(bow), 0.0).add(fwd.scale(Mth.sin(bow)))
                        .add(left.scale(s * 0.35 + whip * 0.55));
                pts[k] = pts[k - 1].add(dir.normalize().scale(step));
            }
            stroke(frame, pts, 0.09F * scale, 0.035F * scale, FRENZY_PALE, FRENZY_OLIVE, 0.9F * life, 0.75F * life);
            FxGeometry.sphereBand(frame.b(), frame.cam(), pts[ANTENNA_NODES - 1], UP, 0.07F * scale,
                    (float) (-Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 6, FRENZY_LIME, FRENZY_PALE,
                    0.9F * life, 0.9F * life);
        }
    }

    /** Zigzag streaks on the ground behind the wearer, longer with speed. */
    private static void wake(SustainFrame frame, Entity body, Vec3 at, Vec3 fwd, float girth, float scale,
            float life, float ending) {
        // Movement over the last tick, from the previous to the current position.
        double vx = body.getX() - body.xo;
        double vz = body.getZ() - body.zo;
        double speed = Math.sqrt(vx * vx + vz * vz);
        boolean own = !frame.bodyShown();
        // The own view lays the streaks ahead along the facing. Otherwise they trail opposite the
        // motion above 0.03 blocks per tick, or straight behind.
        Vec3 along = own ? fwd : speed > 0.03 ? new Vec3(-vx / speed, 0.0, -vz / speed) : fwd.scale(-1.0);
        Vec3 across = new Vec3(along.z, 0.0, -along.x);
        // Streaks start FLOOR_IN_VIEW out in own view, just behind the body otherwise.
        double start = own ? FLOOR_IN_VIEW : girth * 0.3;
        // Length is 1 + 14 * speed, capped at 3.6, times scale, and shrinks by 60% with ending.
        // Speed 0.1 gives 2.4.
        double length = Math.min(3.6, 1.0 + 14.0 * speed) * scale * (1.0F - 0.6F * ending);
        double near = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        if (Double.isNaN(near)) {
            near = at.y;
        }
        double reach = start + length;
        // Ground at the far end; heights between the two ends are interpolated so the streaks
        // follow a slope.
        double far = SustainKit.groundNear(frame.level(), at.x + along.x * reach, near, at.z + along.z * reach);
        if (Double.isNaN(far)) {
            far = near;
        }
        // The zigzag is re-hashed every 2 clock units, so the streaks flicker rather than slide.
        int beat = Mth.floor(frame.clock() / 2.0F);
        for (int w = 0; w < WAKE_STREAKS; w++) {
            // Three lanes at -1, 0 and +1 times the spacing.
            double lane = (w - 1) * (own ? 0.6 : girth * 0.45);
            Vec3[] pts = new Vec3[WAKE_NODES];
            for (int k = 0; k < WAKE_NODES; k++) {
                float t = k / (float) (WAKE_NODES - 1);
                // The first node sits on the lane; later nodes alternate sides with an amplitude
                // of 0.1 plus 0.16 times a hash.
                double zig = k == 0 ? 0.0
                        : ((k & 1) == 0 ? 1 : -1) * (0.1 + 0.16 * SustainKit.hash(w * 16 + k, beat, 81)) * scale;
                double d = start + length * t;
                double side = lane + zig;
                pts[k] = new Vec3(at.x + along.x * d + across.x * side, near + (far - near) * t + 0.05,
                        at.z + along.z * d + across.z * side);
            }
            stroke(frame, pts, 0.2F * scale, 0.04F * scale, FRENZY_LIME, FRENZY_OLIVE, 0.8F * life, 0.1F * life);
        }
    }

    // --- BugGuard ------------------------------------------------------------

    /**
     * Elytra closed over the wearer that open as the effect ends, chips
     * flying off when struck, and four braces on the floor.
     */
    static void bugGuard(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6F;
        // Padding covers the braces, which reach FLOOR_IN_VIEW + 0.8 * scale in own view.
        double pad = girth + 2.5 * scale + FLOOR_IN_VIEW;
        if (!FxGeometry.visible(at.x - pad, at.y - 2.0, at.z - pad, at.x + pad, at.y + tall + 2.0, at.z + pad)) {
            return;
        }
        float strength = frame.strength();
        float ending = frame.ending();
        float life = strength * (1.0F - 0.3F * ending);
        Vec3 fwd = facing(frame);
        double ownFloor = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;
        if (frame.bodyShown()) {
            float hit = struck(frame);
            // The cases swing open as ending squared, reaching 1.1 rad at ending 1.
            float open = ending * ending * 1.1F;
            Vec3 center = at.add(0.0, tall * 0.42, 0.0);
            Vec3 left = new Vec3(fwd.z, 0.0, -fwd.x);
            float across = girth * 0.62F;
            float high = tall * 0.62F;
            float along = girth * 0.7F;
            // A blow brightens the cases by up to 60%, capped at 1.
            float glow = Math.min(1.0F, life * (1.0F + 0.6F * hit));
            float edge = 0.07F * scale;
            elytron(frame, center, fwd, left, across, high, along, open, glow, edge);
            // The second case mirrors the first by flipping the outward axis.
            elytron(frame, center, fwd, left.scale(-1.0), across, high, along, open, glow, edge);
            if (hit > 0.0F) {
                // Chips fly only while a hurt flash is active.
                spall(frame, center, fwd, girth, tall, scale, hit, strength);
            }
        }
        // The braces lie on the floor and draw in both views.
        brace(frame, at, floor, fwd, girth, scale, life, ending);
    }

    /**
     * One wing case: an ellipsoid patch hinged at the top, swung outward by
     * {@code lift}, with a sheen band sweeping across it.
     */
    private static void elytron(SustainFrame frame, Vec3 center, Vec3 fwd, Vec3 out, float across, float high,
            float along, float lift, float glow, float edge) {
        // The hinge sits at the top, so the case hangs down from it and swings out about it.
        Vec3 pivot = center.add(0.0, high, 0.0);
        float cosLift = Mth.cos(lift);
        float sinLift = Mth.sin(lift);
        Vec3[][] grid = new Vec3[CASE_LAT + 1][CASE_LON + 1];
        for (int i = 0; i <= CASE_LAT; i++) {
            // Latitude runs from -0.45 up to PI/2, the top of the ellipsoid.
            float lat = CASE_LAT_FROM + 2.0207963F * i / CASE_LAT;
            float ring = Mth.cos(lat);
            // Height below the pivot: 0 at the top band, -high * (1 + sin 0.45) at the bottom.
            double up = high * Mth.sin(lat) - high;
            for (int j = 0; j <= CASE_LON; j++) {
                // Longitude runs from 0.35 (near the front, cos about 0.94) round the side to PI
                // (straight back).
                float lon = CASE_LON_FROM + 2.7915928F * j / CASE_LON;
                double side = across * ring * Mth.sin(lon);
                double ahead = along * ring * Mth.cos(lon);
                // Rotates each vertex in the out/up plane by lift, so lift 0 keeps the case
                // closed.
                double swungSide = side * cosLift - up * sinLift;
                double swungUp = side * sinLift + up * cosLift;
                grid[i][j] = pivot.add(out.scale(swungSide)).add(fwd.scale(ahead)).add(0.0, swungUp, 0.0);
            }
        }
        // The sheen centre sweeps from -0.15 to 1.15 across the columns once every 1/0.03, about
        // 33 clock units.
        float sheenAt = Mth.frac(frame.clock() * 0.03F) * 1.3F - 0.15F;
        float[] shine = new float[CASE_LON + 1];
        for (int j = 0; j <= CASE_LON; j++) {
            float d = (j / (float) CASE_LON - sheenAt) / 0.14F;
            // Gaussian falloff of width 0.14 in column fraction; columns far from sheenAt get
            // almost none.
            shine[j] = (float) Math.exp(-d * d);
        }
        for (int i = 0; i < CASE_LAT; i++) {
            float k0 = i / (float) CASE_LAT;
            float k1 = (i + 1) / (float) CASE_LAT;
            // Rows are tinted from CASE_LOW at the bottom to CASE_HIGH at the top, and opacity
            // rises 0.45 to 0.6 toward the top.
            int row0 = FxGeometry.lerpColor(CASE_LOW, CASE_HIGH, k0);
            int row1 = FxGeometry.lerpColor(CASE_LOW, CASE_HIGH, k1);
            float base0 = (0.45F + 0.15F * k0) * glow;
            float base1 = (0.45F + 0.15F * k1) * glow;
            for (int j = 0; j < CASE_LON; j++) {
                Vec3 p00 = grid[i][j];
                Vec3 p01 = grid[i][j + 1];
                Vec3 p11 = grid[i + 1][j + 1];
                Vec3 p10 = grid[i + 1][j];
                FxGeometry.quadShaded(frame.b(), frame.cam(),
                        p00.x, p00.y, p00.z, shade(row0, shine[j]), lit(base0, shine[j]),
                        p01.x, p01.y, p01.z, shade(row0, shine[j + 1]), lit(base0, shine[j + 1]),
                        p11.x, p11.y, p11.z, shade(row1, shine[j + 1]), lit(base1, shine[j + 1]),
                        p10.x, p10.y, p10.z, shade(row1, shine[j]), lit(base1, shine[j]));
            }
        }
        // The seam is the last longitude column, the back edge where the two cases meet.
        Vec3[] seam = new Vec3[CASE_LAT + 1];
        for (int i = 0; i <= CASE_LAT; i++) {
            seam[i] = grid[i][CASE_LON];
        }
        // Rim along the bottom row, then the seam.
        stroke(frame, grid[0], edge, edge, CASE_HIGH, CASE_LOW, 0.8F * glow, 0.8F * glow);
        stroke(frame, seam, edge, edge * 0.6F, CASE_SHEEN, CASE_HIGH, 0.85F * glow, 0.85F * glow);
    }

    /**
     * Blends toward CASE_SHEEN by up to 60% at the sheen peak.
     */
    private static int shade(int color, float shine) {
        return FxGeometry.lerpColor(color, CASE_SHEEN, 0.6F * shine);
    }

    /**
     * Raises alpha by up to 50% under the sheen, capped at 1.
     */
    private static float lit(float alpha, float shine) {
        return Math.min(1.0F, alpha * (1.0F + 0.5F * shine));
    }

    /** Chips thrown off the case toward whatever struck the wearer. */
    private static void spall(SustainFrame frame, Vec3 center, Vec3 fwd, float girth, float tall, float scale,
            float hit, float strength) {
        Entity hitter = source(frame);
        Vec3 toward = fwd;
        if (hitter != null) {
            // Horizontal direction to the hitter; without one, or with it right at the centre, the
            // chips fly along the facing.
            Vec3 d = new Vec3(hitter.getX() - center.x, 0.0, hitter.getZ() - center.z);
            if (d.lengthSqr() > 0.0001) {
                toward = d.normalize();
            }
        }
        Vec3 across = new Vec3(toward.z, 0.0, -toward.x);
        // Game time rises by one per tick while hurtTime counts down, so their sum stays fixed
        // during one flash and the chip layout holds steady.
        int blow = frame.body() instanceof LivingEntity living
                ? (int) (frame.level().getGameTime() + living.hurtTime) : 0;
        // t runs 0 to 1 as hit decays, driving the flight.
        float t = 1.0F - hit;
        // Fades out in the last third of the flash.
        float alpha = 0.9F * strength * Math.min(1.0F, hit * 3.0F);
        for (int k = 0; k < CHIPS; k++) {
            // Spread of 1.6 rad per unit of hash, centred at a hash of 0.5; hashes of 0 and 1
            // would give -0.8 and +0.8 rad.
            float spread = (SustainKit.hash(k, blow, 91) - 0.5F) * 1.6F;
            float climb = 0.2F + 0.6F * SustainKit.hash(k, blow, 92);
            Vec3 dir = toward.scale(Mth.cos(spread)).add(across.scale(Mth.sin(spread))).add(0.0, climb, 0.0);
            Vec3 from = center.add(toward.scale(girth * 0.55))
                    .add(0.0, tall * (0.1 + 0.35 * SustainKit.hash(k, blow, 93)), 0.0);
            // Ballistic path: out by 1.5 * scale * t and down by 1.3 * scale * t squared.
            Vec3 p = from.add(dir.scale(t * 1.5 * scale)).subtract(0.0, t * t * 1.3 * scale, 0.0);
            double spin = t * 9.0 + k;
            // The tumble axis turns 9 rad per unit of t; a zero axis is skipped.
            Vec3 axis = dir.scale(Math.cos(spin)).add(0.0, Math.sin(spin), 0.0);
            if (axis.lengthSqr() < 1e-6) {
                continue;
            }
            FxGeometry.shard(frame.b(), frame.cam(), p, p.add(axis.normalize().scale(0.2 * scale)), 0.09F * scale,
                    across, CASE_HIGH, CASE_SHEEN, alpha);
        }
    }

    /** Four diagonal ridges on the floor, flattening as the effect ends. */
    private static void brace(SustainFrame frame, Vec3 at, double floor, Vec3 fwd, float girth, float scale,
            float life, float ending) {
        // Braces start at the body's edge, or FLOOR_IN_VIEW out in own view, and run 0.8 * scale
        // further.
        double from = frame.bodyShown() ? girth * 0.42 : FLOOR_IN_VIEW;
        double to = from + 0.8 * scale;
        // Ridge height shrinks to 15% as ending reaches 1.
        float rise = 0.22F * scale * (1.0F - 0.85F * ending);
        double facing = Math.atan2(fwd.z, fwd.x);
        for (int k = 0; k < 4; k++) {
            // Four diagonals at 45, 135, 225 and 315 degrees from the facing.
            double a = facing + Math.PI / 4 + k * (Math.PI / 2);
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            Vec3 inner = new Vec3(at.x + cos * from, floor + 0.02, at.z + sin * from);
            Vec3 outer = new Vec3(at.x + cos * to, floor + 0.02, at.z + sin * to);
            Vec3 across = new Vec3(-sin, 0.0, cos);
            // Each ridge narrows from 0.24 to 0.1 * scale and drops from rise to 30% of rise
            // toward its outer end.
            FxGeometry.ridgeSpan(frame.b(), frame.cam(), inner, outer, across.scale(0.24 * scale),
                    across.scale(0.1 * scale), new Vec3(0.0, rise, 0.0), new Vec3(0.0, rise * 0.3, 0.0),
                    CHITIN_KHAKI, CASE_LOW, 0.75F * life, 0.45F * life);
        }
    }

    // --- HiveAscendant -------------------------------------------------------

    /**
     * A paper nest above the wearer (behind the head for the own view) with a
     * ring of honey cells, overflowing drips, and worker pairs ferrying honey
     * to the comb.
     */
    static void hiveAscendant(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float girth = Math.max(0.6F, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6F;
        // Padding covers the ferry start radius; the box extends 4 * scale above the head for the
        // nest.
        double pad = FERRY_FROM * scale + 1.5;
        if (!FxGeometry.visible(at.x - pad, at.y - 2.0, at.z - pad, at.x + pad, at.y + tall + 4.0 * scale,
                at.z + pad)) {
            return;
        }
        float ending = frame.ending();
        float life = frame.strength() * (1.0F - 0.35F * ending);
        boolean own = !frame.bodyShown();
        float clock = frame.clock();
        Vec3 eye = at.add(0.0, body.getEyeHeight(), 0.0);
        float radius = 0.62F * scale;
        float height = 1.35F * scale;
        double sway = 0.06 * scale;
        // Base of the nest 0.55 * scale above the head, swaying by up to 0.06 * scale.
        Vec3 base = at.add(sway * Math.sin(clock * 0.05), tall + 0.55 * scale, sway * Math.cos(clock * 0.043));
        // Own view: the nest moves 1.1 * scale behind the facing and at least 1.2 above the eye.
        if (own) {
            Vec3 back = facing(frame).scale(-1.1 * scale);
            base = new Vec3(base.x + back.x, Math.max(base.y, eye.y + 1.2), base.z + back.z);
        } else {
            // For others the nest sinks by 0.4 * scale * ending squared.
            base = base.subtract(0.0, 0.4 * scale * ending * ending, 0.0);
        }
        // Tick of the last pulse, rebuilt from game time minus the time since it.
        long pulseTick = Math.round((double) frame.level().getGameTime() + frame.partialTick() - frame.sincePulse());
        // Selects one of six cell pairs. floorMod keeps it in 0..5, e.g. pulse tick 125 rounds to
        // 13, giving pair 1 (cells 2 and 3).
        int beat = (int) Math.floorMod(Math.round(pulseTick / 10.0), 6L);
        nest(frame, base, radius, height, life);
        comb(frame, base, radius, height, scale, life, ending, beat);
        // The drips are left out of the own view.
        if (!own) {
            overflow(frame, base, radius, height, scale, life, ending);
        }
        ferries(frame, at, base, radius, height, scale, life, ending, own, eye);
    }

    /**
     * The paper nest: stacked tiers tapering by nestRadius, a dome on top and a glowing disc
     * underneath.
     */
    private static void nest(SustainFrame frame, Vec3 base, float radius, float height, float life) {
        float alpha = 0.6F * life;
        for (int k = 0; k < NEST_TIERS; k++) {
            float t0 = k / (float) NEST_TIERS;
            float t1 = (k + 1) / (float) NEST_TIERS;
            // Alternate tiers get slightly different shades, which shows their edges.
            int hem = FxGeometry.lerpColor(PAPER_SHADE, PAPER, (k & 1) == 0 ? 0.4F : 0.1F);
            // Each tier starts 12% wider and ends 12% narrower than the profile, so the tiers
            // overlap like shingles.
            FxGeometry.cylinder(frame.b(), frame.cam(), base.add(0.0, t0 * height, 0.0),
                    base.add(0.0, t1 * height, 0.0), nestRadius(t0, radius) * 1.12F, nestRadius(t1, radius) * 0.88F,
                    NEST_SIDES, hem, PAPER, alpha, alpha * 0.8F);
        }
        // Upper half-sphere capping the top tier.
        FxGeometry.sphereBand(frame.b(), frame.cam(), base.add(0.0, height, 0.0), UP,
                nestRadius(1.0F, radius) * 0.88F, 0.0F, (float) (Math.PI / 2.0), 2, NEST_SIDES, PAPER, PAPER_SHADE,
                alpha, alpha * 0.7F);
        // Glowing underside at the base, 5% wider than the lowest tier.
        FxGeometry.disc(frame.b(), frame.cam(), base.add(0.0, 0.02, 0.0), UP, nestRadius(0.0F, radius) * 1.05F,
                NEST_SIDES, HONEY_HOT, HONEY_GLOW, 0.75F * life, 0.3F * life);
    }

    /** The nest's profile radius at fraction {@code t} of its height. */
    private static float nestRadius(float t, float radius) {
        // Sine profile with a top taper: t = 0 gives about 0.47 * radius, the widest point near t
        // = 0.47 about 0.86 * radius, and the top about 0.21 * radius.
        return radius * (float) Math.pow(Math.sin(Math.PI * (0.1 + 0.85 * t)), 0.65) * (1.0F - 0.3F * t);
    }

    /** The ring of honey cells; the pair picked by {@code beat} flares after a pulse. */
    private static void comb(SustainFrame frame, Vec3 base, float radius, float height, float scale, float life,
            float ending, int beat) {
        float cell = 0.17F * scale;
        // Half a hex row height (sqrt(3)/2 * cell) as a fraction of nest height; odd cells sit
        // this much higher, staggered like comb.
        float step = (float) (Math.sqrt(3.0) * 0.5 * cell) / height;
        float since = frame.sincePulse();
        // Flare runs 1 to 0 over 7 ticks after a pulse.
        float flare = since < 7.0F ? 1.0F - since / 7.0F : 0.0F;
        for (int j = 0; j < COMB_CELLS; j++) {
            // Cells a twelfth of a turn apart.
            double th = j * (Math.PI / 6);
            float t = COMB_AT + ((j & 1) == 0 ? 0.0F : step);
            Vec3 out = new Vec3(Math.cos(th), 0.0, Math.sin(th));
            Vec3 mouth = base.add(out.scale(nestRadius(t, radius) * 1.04F)).add(0.0, t * height, 0.0);
            // Each cell empties on its own schedule: a higher hash delays it by up to half a unit
            // of ending.
            float full = 1.0F - Mth.clamp(ending * 1.5F - SustainKit.hash(j, 0, 211) * 0.5F, 0.0F, 1.0F);
            // j / 2 pairs cells 0-1, 2-3 and so on; the pair numbered beat flares.
            boolean fresh = j / 2 == beat && flare > 0.0F;
            float glow = Math.min(1.0F, life * (0.5F + 0.35F * full + (fresh ? 0.5F * flare : 0.0F)));
            int honey = fresh ? HONEY_HOT : FxGeometry.lerpColor(WAX, HONEY_GLOW, 0.3F + 0.7F * full);
            // Short six-sided tube reaching 0.1 * scale into the nest behind the mouth.
            FxGeometry.cylinder(frame.b(), frame.cam(), mouth.subtract(out.scale(0.1 * scale)), mouth, cell, cell, 6,
                    PAPER_SHADE, WAX, 0.45F * life, 0.6F * life);
            // Honey set 0.03 * scale inside the mouth.
            FxGeometry.disc(frame.b(), frame.cam(), mouth.subtract(out.scale(0.03 * scale)), out, cell * 0.9F, 6,
                    honey, HONEY_GLOW, glow, glow * 0.7F);
            // Wax rim traced round the mouth's hexagon.
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), FxGeometry.plateRim(mouth, out, UP, cell, 6),
                    0.045F * scale, 0.045F * scale, WAX, WAX, 0.85F * life, 0.85F * life);
        }
    }

    /** Honey runs down the nest below a few cells, dripping from their lower ends. */
    private static void overflow(SustainFrame frame, Vec3 base, float radius, float height, float scale, float life,
            float ending) {
        // The flow dies out completely by ending 0.85.
        float flow = life * (1.0F - Mth.clamp(ending / 0.85F, 0.0F, 1.0F));
        if (flow < 0.02F) {
            return;
        }
        float clock = frame.clock();
        // Runs start one cell height (0.17 * scale) below the comb row.
        float from = COMB_AT - 0.17F * scale / height;
        for (int d = 0; d < OVERFLOW_CELLS; d++) {
            double th = d * 4 * (Math.PI / 6);
            Vec3 out = new Vec3(Math.cos(th), 0.0, Math.sin(th));
            Vec3[] run = new Vec3[5];
            for (int n = 0; n < run.length; n++) {
                // Five points from that height down to the nest base (t = 0), hugging the profile
                // just outside it.
                float t = from * (1.0F - n / (run.length - 1.0F));
                run[n] = base.add(out.scale(nestRadius(t, radius) * 1.13F + 0.02)).add(0.0, t * height, 0.0);
            }
            stroke(frame, run, 0.07F * scale, 0.09F * scale, HONEY_HOT, HONEY_GLOW, 0.85F * flow, 0.9F * flow);
            Vec3 lip = run[run.length - 1];
            // Drip phase per run, each run offset by 9.3 ticks.
            float u = Mth.frac((clock + d * 9.3F) / DRIP_TICKS);
            // The bead swells from 0.04 to 0.11 * scale over the first 65% of the cycle.
            float bead = (0.04F + 0.07F * Math.min(1.0F, u / 0.65F)) * scale;
            // Over the last 35% the bead falls, dropping by up to 0.45 * scale with fall squared
            // while fading.
            float fall = u < 0.65F ? 0.0F : (u - 0.65F) / 0.35F;
            Vec3 drop = lip.subtract(0.0, bead + fall * fall * 0.45 * scale, 0.0);
            float a = 0.9F * flow * (1.0F - fall);
            // The neck joining the lip to the bead is drawn only while the bead still hangs.
            if (fall == 0.0F) {
                FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), new Vec3[]{lip, drop},
                        0.06F * scale, bead * 1.4F, HONEY_GLOW, HONEY_GLOW, a, a);
            }
            FxGeometry.sphereBand(frame.b(), frame.cam(), drop, UP, bead, (float) (-Math.PI / 2.0),
                    (float) (Math.PI / 2.0), 2, 7, HONEY_GLOW, HONEY_HOT, a, a);
        }
    }

    /** Worker pairs carrying honey beads in an arc from outside into the comb. */
    private static void ferries(SustainFrame frame, Vec3 at, Vec3 base, float radius, float height, float scale,
            float life, float ending, boolean own, Vec3 eye) {
        float clock = frame.clock();
        // Target just outside the comb's surface.
        double into = nestRadius(COMB_AT, radius) + 0.17 * scale;
        for (int k = 0; k < FERRY_PAIRS; k++) {
            // Each pair's trip repeats every FERRY_TICKS, with pairs a third of a trip apart.
            float turn = clock / FERRY_TICKS + k / (float) FERRY_PAIRS;
            int cycle = Mth.floor(turn);
            float t = turn - cycle;
            // Trips are skipped per cycle as ending * 0.8 passes their hash.
            if (SustainKit.hash(k, cycle, 221) < ending * 0.8F) {
                continue;
            }
            // Each trip starts from a new hashed direction and height.
            double a = SustainKit.hash(k, cycle, 222) * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 across = new Vec3(-out.z, 0.0, out.x);
            Vec3 from = at.add(out.scale(FERRY_FROM * scale))
                    .add(0.0, (0.5 + 0.6 * SustainKit.hash(k, cycle, 223)) * scale, 0.0);
            Vec3 cell = base.add(out.scale(into)).add(0.0, COMB_AT * height, 0.0);
            // Apex 55% of the way to the cell, 0.7 * scale up, pushed sideways by a hashed amount
            // of up to one scale either way.
            Vec3 apex = from.lerp(cell, 0.55).add(0.0, 0.7 * scale, 0.0)
                    .add(across.scale((SustainKit.hash(k, cycle, 224) - 0.5) * 2.0 * scale));
            // Eased so the workers start and arrive slowly.
            float e = smooth(t);
            Vec3 p = arc(from, apex, cell, e);
            Vec3 heading = arcTangent(from, apex, cell, e);
            if (heading.lengthSqr() < 1e-8) {
                continue;
            }
            Vec3 side = heading.cross(UP);
            // A vertical heading falls back to the trip's cross direction.
            side = side.lengthSqr() < 1e-6 ? across : side.normalize();
            Vec3 behind = arc(from, apex, cell, Math.max(0.0F, e - 0.1F));
            // Fades in over the first 12% of a trip and out over the last 12%.
            float alpha = 0.95F * life * Math.min(1.0F, t / 0.12F) * Math.min(1.0F, (1.0F - t) / 0.12F);
            for (int s = -1; s <= 1; s += 2) {
                // The pair flies side by side, 0.24 * scale either way of the path, with a small
                // bob.
                Vec3 offset = side.scale(s * 0.24 * scale).add(0.0, 0.05 * Math.sin(clock * 0.9 + s + k), 0.0);
                Vec3 c = p.add(offset);
                float shown = alpha;
                // Over the next two lines: at 1.5 blocks from the eye the worker is invisible, and
                // from 2.0 it is fully shown.
                if (own) {
                    // Fade workers that pass close to the wearer's own eyes.
                    shown *= Mth.clamp(((float) c.distanceTo(eye) - 1.5F) / 0.5F, 0.0F, 1.0F);
                }
                if (shown < 0.02F) {
                    continue;
                }
                Vec3 tail = behind.add(offset);
                // Short trail from the point 0.1 back on the eased path.
                stroke(frame, new Vec3[]{tail, tail.lerp(c, 0.5), c}, 0.03F * scale, 0.11F * scale, HONEY, UMBER,
                        0.15F * shown, 0.5F * shown);
                drone(frame, c, heading, WORKER_LEN * scale, shown, clock * 3.1F + s * 1.7F + k);
                // Honey bead carried 0.17 * scale below each worker.
                FxGeometry.sphereBand(frame.b(), frame.cam(), c.subtract(0.0, 0.17 * scale, 0.0), UP, 0.13F * scale,
                        (float) (-Math.PI / 2.0), (float) (Math.PI / 2.0), 3, 8, HONEY_GLOW, HONEY_HOT, shown, shown);
            }
        }
    }

    // --- RoyalJelly ----------------------------------------------------------

    /**
     * A queen cell at the wearer that fills with jelly, spills over on every
     * feed, and dries and cracks as the effect ends.
     */
    static void royalJelly(SustainFrame frame) {
        // Called before the visibility test, so the entity's last-seen clock stays current while
        // off screen.
        float age = jellyAge(frame);
        Entity body = frame.body();
        Vec3 at = frame.at();
        float w = Math.max(0.6F, body.getBbWidth());
        float h = Math.max(0.6F, body.getBbHeight());
        // Scale is capped at 3 so huge bodies do not get huge cells.
        float scale = Math.min(3.0F, w / 0.6F);
        boolean own = !frame.bodyShown();
        // Cell length is also capped at half the body height.
        float len = Math.min(0.62F * scale, 0.5F * h);
        float belly = len * 0.32F;
        // Padding covers the own-view offset or the body's half width, plus the cell.
        double pad = (own ? CELL_OWN_OUT : w * 0.5) + len + 0.6;
        if (!FxGeometry.visible(at.x - pad, at.y - 1.0, at.z - pad, at.x + pad, at.y + h + len + 1.0, at.z + pad)) {
            return;
        }
        float ending = frame.ending();
        float life = frame.strength();

        // Own view: the cell stands upright ahead of the wearer, off to one
        // side; for others it leans out from the front of the body.
        double around = 0;
        // around only matters for others, where coat() centres its sheet on it.
        Vec3 base, axis, toBody;
        if (own) {
            // Own view uses the entity's interpolated yaw, turned by CELL_OWN_TURN, and stands the
            // cell upright.
            float yaw = Mth.rotLerp(frame.partialTick(), body.yRotO, body.getYRot());
            double ang = Math.toRadians(yaw) + CELL_OWN_TURN;
            Vec3 ahead = new Vec3(-Math.sin(ang), 0.0, Math.cos(ang));
            base = at.add(ahead.scale(CELL_OWN_OUT)).add(0.0, CELL_OWN_LOW, 0.0);
            axis = UP;
            toBody = ahead.scale(-1.0);
        } else {
            Vec3 fwd = facing(frame);
            Vec3 left = new Vec3(fwd.z, 0.0, -fwd.x);
            // Out points 0.45 rad off the facing toward left.
            Vec3 out = fwd.scale(Math.cos(0.45)).add(left.scale(Math.sin(0.45)));
            around = Math.atan2(out.z, out.x);
            // The cell sits just outside the body at 42% of its height.
            base = at.add(out.scale(w * 0.5 + belly * 0.8)).add(0.0, h * 0.42, 0.0);
            // The axis leans outward: up plus 0.3 of out, normalized.
            axis = out.scale(0.3).add(UP).normalize();
            toBody = out.scale(-1.0);
        }
        // Completed feeds, clamped to 0..FEEDS.
        int fed = Mth.clamp(Mth.floor(age / FEED_EVERY), 0, FEEDS);
        // Ticks into the current feed; after the last feed it keeps growing.
        float since = age - fed * FEED_EVERY;
        // Spill progress 0 to 1 across SPILL_TICKS.
        float v = since < SPILL_TICKS ? since / SPILL_TICKS : 1.0F;
        // Drying starts at ending 0.2 and is complete at ending 1.
        float dry = smooth(Mth.clamp((ending - 0.2F) / 0.8F, 0.0F, 1.0F));
        // The jelly rises toward each feed, then sinks back right after it.
        float fill = fed < FEEDS ? smooth(Mth.clamp(since / FEED_EVERY, 0.0F, 1.0F)) : 0.0F;
        // Just after a feed, the jelly sinks from full to empty over a quarter of the spill.
        // Example at age 30: fed 1, since 10, fill smooth(0.5) = 0.5, v 0.625, collapse 0.
        float collapse = fed > 0 && v < 0.25F ? 1.0F - smooth(v / 0.25F) : 0.0F;
        // Whichever of filling and collapsing is higher sets the level; drying lowers it by up to
        // 45%.
        float brim = Math.max(fill, collapse) * (1.0F - 0.45F * dry);
        // The spill runs while v < 1 after any feed and is halved by full drying.
        float spill = fed > 0 && v < 1.0F ? 1.0F - 0.5F * dry : 0.0F;

        queenCell(frame, base, axis, len, belly, life, dry);

        Vec3 mouth = base.add(axis.scale(len));
        // Lip radius: belly * (0.5 + 0.5 * sin(0.78 PI)), about 0.82 * belly.
        float rim = cellRadius(1.0f, belly);
        cellJelly(frame, mouth, axis, rim, brim, life, dry);

        // The spill takes a different form in each view.
        if (spill > 0.0F) {
            if (own) {
                brimOver(frame, base, axis, len, belly, toBody, v, spill * life);
            } else {
                coat(frame, at, around, w, h, mouth, toBody, rim, scale, v, spill * life);
            }
        }
        // Cracks and flakes appear only once drying has begun.
        if (dry > 0.0F) {
            cracks(frame, base, axis, len, belly, life, dry);
        }
    }

    /** The cell's profile radius at fraction {@code t} up the axis. */
    private static float cellRadius(float t, float belly) {
        // t = 0 gives 0.65 * belly and t = 1 about 0.82; the full belly is reached near t = 0.59.
        return belly * (0.5F + 0.5F * Mth.sin((float) Math.PI * (0.1F + 0.68F * t)));
    }

    /** The wax cell: a rounded foot, banded walls and a flared lip. */
    private static void queenCell(SustainFrame frame, Vec3 base, Vec3 axis, float len, float belly, float life, float dry) {
        final int sides = CELL_SIDES;
        // Cell opacity; drying lowers it by up to 35%.
        final float drape = 0.62F * life * (1.0F - 0.35F * dry);
        if (drape < 0.02F) {
            return;
        }
        float prevR = cellRadius(0.0f, belly);
        // Lower hemisphere (-PI/2 to 0) rounding off the foot.
        FxGeometry.sphereBand(frame.b(), frame.cam(), base, axis, prevR, -(float) Math.PI / 2, 0, 2, sides,
                QUEEN_WAX_DEEP, QUEEN_WAX, drape, drape);
        Vec3 prev = base;
        int prevRib = QUEEN_WAX;
        for (int i = 1; i < CELL_RINGS; i++) {
            // Ring fraction i / 4 assumes CELL_RINGS is 5.
            float t = i / 4.0F;
            Vec3 ring = base.add(axis.scale(len * t));
            float r = cellRadius(t, belly);
            // Ribs alternate in shade; each segment blends from the previous rib's colour to this
            // one.
            int rib = (i & 1) == 0 ? QUEEN_WAX : QUEEN_WAX_LIGHT;
            FxGeometry.cylinder(frame.b(), frame.cam(), prev, ring, prevR, r, sides, prevRib, rib, drape, drape);
            prev = ring;
            prevR = r;
            prevRib = rib;
        }
        // The lip is 25% more opaque, capped at 1.
        float lens = Math.min(1.0F, drape * 1.25F);
        // The lip runs to 1.07 len and flares 16% wider.
        FxGeometry.cylinder(frame.b(), frame.cam(), prev, base.add(axis.scale(len * 1.07)),
                prevR, prevR * 1.16F, sides, QUEEN_WAX_LIGHT, QUEEN_WAX_LIGHT, lens, lens);
    }

    /**
     * The jelly surface: a flat disc while low in the cell, a dome once it
     * rises past the lip, with a soft glow over it.
     */
    private static void cellJelly(SustainFrame frame, Vec3 mouth, Vec3 axis, float rim, float brim, float life, float dry) {
        // Level in units of the rim radius: -0.3 (inside the cell) at brim 0, up to 0.75 at brim
        // 1, lowered by up to 0.25 by drying, with a wobble that grows as brim cubed.
        float level = -0.3F + 1.05F * brim - 0.25F * dry
                + 0.05F * Mth.sin(frame.clock() * 1.3F) * brim * brim * brim;
        // E.g. brim 1, no drying, zero wobble: h = 0.75 * rim above the mouth.
        float h = level * rim;
        int low = FxGeometry.lerpColor(JELLY_DEEP, QUEEN_WAX_DEEP, dry);
        int high = FxGeometry.lerpColor(JELLY_SHINE, JELLY_DEEP, 0.8F * dry);
        float a = 0.88F * life * (1.0F - 0.3F * dry);
        // Below 3% of the rim, including negative levels, the surface is a flat disc inside the
        // cell.
        if (h < 0.03F * rim) {
            FxGeometry.disc(frame.b(), frame.cam(), mouth.add(axis.scale(h)), axis, rim * 0.97F, 8, high, low, a, a);
        } else {
            // A spherical cap of height h over the rim: its radius from the chord.
            float a0 = rim * 1.03F;
            // Cap radius from chord and height: R = (a0^2 + h^2) / 2h. At h = 0.75 rim: R = (1.061
            // + 0.5625) / 1.5, about 1.08 rim.
            float sphere = (a0 * a0 + h * h) / (2F * h);
            // The sphere's centre lies R - h below the mouth, so the cap's top is h above it.
            Vec3 center = mouth.subtract(axis.scale(sphere - h));
            // The band starts at the latitude where the sphere meets the rim circle, asin((R - h)
            // / R); about 0.31 rad for the example above.
            float from = (float) Math.asin(Mth.clamp((sphere - h) / sphere, -1.0F, 1.0F));
            FxGeometry.sphereBand(frame.b(), frame.cam(), center, axis, sphere, from, (float) (Math.PI / 2),
                    3, 8, low, high, a, a);
        }
        // The glow rises with the jelly by 45% of a positive h and fades out with drying.
        Vec3 glow = mouth.add(axis.scale(Math.max(h, 0.0F) * 0.45F));
        FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(), glow.x, glow.y, glow.z,
                rim * (1.5F + 0.6F * brim), JELLY_SHINE, JELLY, (0.25F + 0.25F * brim) * life * (1.0F - dry), 12);
    }

    /**
     * The spill for others: a sheet of jelly spreading around and running
     * down the body from the cell's height, then soaking away.
     */
    private static void coat(
            SustainFrame frame, Vec3 at, double around, float w, float h, Vec3 mouth,
            Vec3 toBody, float rim, float scale, float v, float alpha
    ) {
        // The sheet spreads over the first 55% of v and runs down over the first 70%.
        float spread = smooth(Math.min(1.0F, v / 0.55F));
        float run = smooth(Math.min(1.0F, v / 0.7F));
        // Soaking away begins at v 0.45 and is complete at v 1.
        float soak = v < 0.45F ? 1.0F : 1.0F - smooth((v - 0.45F) / 0.55F);
        float a = 0.9F * alpha * soak;
        if (a < 0.02F) {
            return;
        }

        // Half the sheet's angle grows from 0.35 to 2.8 rad, just short of a full wrap at full
        // spread.
        double half = 0.35 + 2.45 * spread;
        // Just outside the body's surface.
        double r = w * 0.5 + 0.04 * scale;
        double top = mouth.y - 0.04 * scale;
        // The lower edge starts a quarter of the way down to 12% of body height and reaches it at
        // full run.
        double bottom = top - (top - (at.y + h * 0.12)) * (0.25 + 0.75 * run);
        // A sheen band moving from the top row to the bottom as v grows.
        float sheenAt = 1.2F * v - 0.1F;

        final int cols = COAT_COLS + 1;
        Vec3[][] grid = new Vec3[COAT_ROWS + 1][cols];
        int[][] colors = new int[COAT_ROWS + 1][cols];
        float[][] alphas = new float[COAT_ROWS + 1][cols];
        // Literal 3 and 10 match COAT_ROWS and COAT_COLS.
        for (int i = 0; i <= 3; i++) {
            float k = i / 3.0F;
            float sheen = (float) Math.exp(-((k - sheenAt) / 0.3F) * ((k - sheenAt) / 0.3F));
            int color = FxGeometry.lerpColor(
                    FxGeometry.lerpColor(JELLY, JELLY_DEEP, 0.4F * k),
                    JELLY_SHINE, sheen);
            for (int j = 0; j <= 10; j++) {
                // u runs -1 to 1 across the sheet, with 0 at the centre column.
                float u = 2.0F * j / 10 - 1.0F;
                double ang = around + half * u;
                // The upper edge sags at the sides by up to 35% of the span (u squared).
                double upper = top - (top - bottom) * 0.35 * u * u;
                // Drips at the lower edge where sin(3 * ang + 1.7) is positive, up to 0.1 * scale
                // at full run.
                double lower = bottom - 0.1 * scale * run * Math.max(0.0, Math.sin(ang * 3.0 + 1.7));
                grid[i][j] = new Vec3(
                        at.x + Math.cos(ang) * r,
                        upper + (lower - upper) * k,
                        at.z + Math.sin(ang) * r);
                colors[i][j] = color;
                // Strongest in the middle column, 35% at the edges; lower rows are more opaque.
                alphas[i][j] = a * (0.35F + 0.65F * (1.0F - u * u)) * (0.7F + 0.3F * k);
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                Vec3 p00 = grid[i][j];
                Vec3 p01 = grid[i][j + 1];
                Vec3 p11 = grid[i + 1][j + 1];
                Vec3 p10 = grid[i + 1][j];
                FxGeometry.quadShaded(frame.b(), frame.cam(),
                        p00.x, p00.y, p00.z, colors[i][j], alphas[i][j],
                        p01.x, p01.y, p01.z, colors[i][j + 1], alphas[i][j + 1],
                        p11.x, p11.y, p11.z, colors[i + 1][j + 1], alphas[i + 1][j + 1],
                        p10.x, p10.y, p10.z, colors[i + 1][j], alphas[i + 1][j]);
            }
        }

        // Early in the spill, a ribbon pouring from the cell's mouth onto the sheet.
        if (v < 0.5F) {
            // The pour fades out over the first half of the spill and lands on grid[0][5], the top
            // of the centre column.
            float over = a * (1.0F - v / 0.5F);
            Vec3 lip = mouth.add(toBody.scale(rim)).add(0.0, 0.02 * scale, 0.0);
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(),
                    new Vec3[]{mouth.add(0.0, rim * 0.3, 0), lip, grid[0][5]},
                    rim * 0.95F, rim * 0.75F, JELLY_SHINE, JELLY, over, over);
        }
    }

    /** The spill for the own view: a ribbon running down the cell's outside wall. */
    private static void brimOver(
            SustainFrame frame, Vec3 base, Vec3 axis, float len, float belly,
            Vec3 side, float v, float alpha
    ) {
        // The run reaches full length by v 0.6; soaking follows the same schedule as coat().
        float run = smooth(Math.min(1.0F, v / 0.6F));
        float soak = v < 0.45F ? 1.0F : 1.0F - smooth((v - 0.45F) / 0.55F);
        float a = 0.95F * alpha * soak;
        if (a < 0.02F || run < 0.02F) {
            return;
        }
        Vec3[] pts = new Vec3[5];
        for (int n = 0; n < pts.length; n++) {
            // Points from 1.07 len (the lip top) down by up to 0.95 len at full run.
            float t = 1.07F - 0.95F * run * n / (pts.length - 1.0F);
            // Above t = 1 the radius uses the lip's 16% flare; 0.02 keeps the ribbon off the wall.
            float r = cellRadius(Mth.clamp(t, 0.0F, 1.0F), belly)
                    * (t > 1.0F ? 1.16F : 1.0F) + 0.02F;
            // side is the direction back toward the wearer, so the run faces them.
            pts[n] = base.add(axis.scale(len * t)).add(side.scale(r));
        }
        FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), pts,
                belly * 0.95F, belly * 0.6F, JELLY_SHINE, JELLY, a, 0.85F * a);
    }

    /** Cracks running down from the lip as the cell dries, and wax flakes falling off. */
    private static void cracks(SustainFrame frame, Vec3 base, Vec3 axis, float len, float belly, float life, float dry) {
        // u and w span the plane across the axis; x stands in when the axis is vertical.
        Vec3 u = axis.cross(UP);
        u = u.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : u.normalize();
        Vec3 w = axis.cross(u).normalize();
        // Splitting runs from dry 0.1 to dry 0.7.
        float split = Mth.clamp((dry - 0.1F) / 0.6F, 0.0F, 1.0F);
        for (int c = 0; c < CRACKS; c++) {
            // Each crack reaches 0.55 plus 0.3 times its hash of the cell length, times split.
            float depth = split * (0.55F + 0.3F * SustainKit.hash(c, 0, 243));
            if (depth < 0.02F) {
                continue;
            }
            // Cracks are 120 degrees apart, and each node zigzags by 0.1 rad either way.
            double a0 = c * (2.0 * Math.PI / 3.0) + 0.5;
            Vec3[] pts = new Vec3[CRACK_NODES];
            for (int n = 0; n < CRACK_NODES; n++) {
                // From the lip down by depth in four equal steps; the 4 matches CRACK_NODES - 1.
                float t = 1.0F - depth * n / 4.0F;
                double a = a0 + ((n & 1) == 0 ? -0.1 : 0.1);
                Vec3 out = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
                pts[n] = base.add(axis.scale(len * t)).add(out.scale(cellRadius(t, belly) + 0.012));
            }
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), pts,
                    0.08F * len, 0.04F * len, JELLY_SHINE, QUEEN_WAX_LIGHT, 0.95F * life, 0.6F * life);
        }
        for (int k = 0; k < FLAKES; k++) {
            // Flake k falls while dry is between 0.35 + 0.2k and 0.65 + 0.2k; flake 2 needs dry
            // above 0.75 to start.
            float fall = Mth.clamp((dry - 0.35F - 0.2F * k) / 0.3F, 0.0F, 1.0F);
            // Not drawn before its fall starts or once it has landed.
            if (fall <= 0 || fall >= 1) {
                continue;
            }
            double a = k * 2.3 + 1.1;
            Vec3 out = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            float t = 0.75F - 0.2F * k;
            Vec3 from = base.add(axis.scale(len * t)).add(out.scale(cellRadius(t, belly)));
            // Flakes drift out 0.4 len and drop 1.4 len with fall squared, tumbling.
            Vec3 p = from.add(out.scale(0.4 * len * fall)).subtract(0.0, fall * fall * 1.4 * len, 0.0);
            double spin = fall * 7 + k;
            Vec3 tipDir = out.scale(Math.cos(spin)).add(0.0, Math.sin(spin), 0.0);
            if (tipDir.lengthSqr() < 1e-6) {
                continue;
            }
            FxGeometry.shard(frame.b(), frame.cam(), p, p.add(tipDir.normalize().scale(0.2 * len)),
                    0.11F * len, QUEEN_WAX, QUEEN_WAX_LIGHT, 0.85F * life * (1.0F - fall));
        }
    }

    /**
     * Per entity id: the clock when the effect was first seen and when it was
     * last seen. A gap of more than 24 ticks starts a new age.
     */
    private static final Map<Integer, float[]> JELLY_SEEN = new HashMap<>();

    /**
     * Ticks since this entity's effect began in an unbroken run. A clock that went backward, or a
     * gap over 24 ticks since last seen, starts a new run at 0.
     */
    private static float jellyAge(SustainFrame frame) {
        float clock = frame.clock();
        int id = frame.body().getId();
        float[] seen = JELLY_SEEN.get(id);
        if (seen == null || clock < seen[1] || clock - seen[1] > 24f) {
            // Pruning waits until over 32 entries, then drops entries unseen for over 40 ticks or
            // seen at a later clock; the current id is re-added just after.
            if (JELLY_SEEN.size() > 32) {
                JELLY_SEEN.values().removeIf(s -> clock < s[1] || clock - s[1] > 40f);
            }
            seen = new float[]{clock, clock};
            JELLY_SEEN.put(id, seen);
        }
        // Updated on every call so the gap test above measures from the last frame.
        seen[1] = clock;
        return clock - seen[0];
    }

    // --- VenomFang -----------------------------------------------------------

    private static final int POOL_LOBES = 4;
    private static final int POOL_BUBBLES = 3;

    /**
     * A venom pool under the wearer and two fangs lodged in their side, with
     * drops welling at the wounds and streaks running down.
     */
    static void venomFang(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        // Width is floored at 0.4; size is 1 up to height 1.8 and grows with height beyond (3.6
        // gives 2).
        float w = Math.max(0.4F, body.getBbWidth());
        float h = Math.max(0.6F, body.getBbHeight());
        float size = Math.max(1.0F, h / 1.8F);
        double pad = w + 1.5 * size;
        if (!FxGeometry.visible(at.x - pad, at.y - 1.0, at.z - pad, at.x + pad, at.y + h + size, at.z + pad)) {
            return;
        }
        float ending = frame.ending();
        float life = frame.strength();
        float hit = struck(frame);
        double ownFloor = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;

        // The pool draws in both views; fangs and wounds need the body.
        venomPool(frame, at, floor, w, size, life, ending, hit);

        if (!frame.bodyShown()) {
            return;
        }
        int seed = body.getId();
        Vec3 fwd = facing(frame);
        double front = Math.atan2(fwd.z, fwd.x);
        // Grip centre on the front, offset by a hashed angle fixed per entity id, 1.4 rad per unit
        // of hash.
        double grip = front + (SustainKit.hash(seed, 0, 251) - 0.5) * 1.4;
        for (int fang = -1; fang <= 1; fang += 2) {
            // Two fangs 0.34 rad either side of the grip.
            double jaw = grip + fang * 0.34;
            Vec3 out = new Vec3(Math.cos(jaw), 0.0, Math.sin(jaw));
            // Wounds at 58% and 66% of height.
            Vec3 wound = at.add(out.scale(w * 0.5)).add(0.0, h * (0.62 + 0.04 * fang), 0.0);

            lodged(frame, wound, out, size, life, ending, hit, fang);
            // Seed per fang: id * 2 plus 0 or 1, so the two wounds bubble out of step.
            welling(frame, at, wound, out, jaw, floor, w, size, life, ending, seed * 2 + (fang + 1) / 2);
        }
    }

    /**
     * A fang stuck in the wound, slipping out and falling as the effect ends,
     * over a glowing wound that throbs and flares when struck.
     */
    private static void lodged(
            SustainFrame frame, Vec3 wound, Vec3 out, float size,
            float life, float ending, float hit, int fang
    ) {
        // The second fang starts slipping 0.25 later; the first is fully loose from ending 1/1.4,
        // about 0.71.
        float loose = Mth.clamp(ending * 1.4F - (fang > 0 ? 0.25F : 0.0F), 0.0F, 1.0F);
        // Slips outward by up to 0.35 size and falls by 1.1 size with loose squared.
        Vec3 slip = out.scale(loose * 0.35 * size).subtract(0, loose * loose * 1.1 * size, 0);
        // The root sits outside and above the wound; the tip lies 0.14 size inside the body.
        Vec3 base = wound.add(out.scale(0.42 * size)).add(0, 0.3 * size, 0).add(slip);
        Vec3 tip = wound.subtract(out.scale(0.14 * size)).subtract(0, 0.05 * size, 0).add(slip);
        Vec3 curve = out.scale(0.04 * size).add(0, 0.07 * size, 0);
        FxGeometry.fang(frame.b(), frame.cam(), base, tip, curve, 0.12F * size,
                FANG_BONE, 0.95F * life * (1.0F - 0.75F * loose));

        // Throb in 0..1; each fang's phase is offset by its sign.
        float throb = 0.5F + 0.5F * Mth.sin(frame.clock() * 0.45F + fang);
        float glow = Math.min(1.0F, life * (0.7F + 0.3F * throb + 0.6F * hit) * (1.0F - 0.5F * ending));
        // Hemisphere facing outward, swelling with the throb and the blow.
        FxGeometry.sphereBand(frame.b(), frame.cam(), wound, out, (0.09F + 0.04F * throb + 0.05F * hit) * size,
                0f, (float) (Math.PI / 2.0), 2, 8, TOXIN_DEEP, TOXIN_HOT, glow, glow);
        if (hit > 0.0F) {
            // The puff grows from 0.2 to 0.6 * size as hit decays while fading out.
            FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(), wound.x, wound.y, wound.z,
                    0.4F * size * (1.5F - hit), TOXIN, TOXIN_DEEP, 0.55F * hit * life, 12);
        }
    }

    /**
     * Bubbles swelling at the wound and bursting into shards, and two streaks
     * running down the side to the floor.
     */
    private static void welling(
            SustainFrame frame, Vec3 at, Vec3 wound, Vec3 out, double jaw, double floor,
            float w, float size, float life, float ending, int seed
    ) {
        // The flow nearly stops (15%) at full ending.
        float flow = life * (1.0F - 0.85F * ending);
        if (flow < 0.02F) {
            return;
        }
        float clock = frame.clock();
        Vec3 across = new Vec3(-out.z, 0.0, out.x);

        for (int s = 0; s < WOUND_BUBBLES; s++) {
            // Bubble cycles of BUBBLE_TICKS, staggered by a third, plus a per-wound hashed phase.
            float turn = (clock + s * BUBBLE_TICKS / 3f) / BUBBLE_TICKS + SustainKit.hash(seed, 0, 264);
            int n = Mth.floor(turn);
            float t = turn - n;
            // A new hashed spot per cycle across and above the wound.
            Vec3 spot = wound.add(across.scale((SustainKit.hash(s, n + seed, 261) - 0.5) * 0.22 * size))
                    .add(0, (SustainKit.hash(s, n + seed, 262) - 0.3) * 0.16 * size, 0);
            // The bubble swells from 0.03 to 0.14 size over 80% of the cycle, then bursts into
            // three shards for the rest.
            if (t < 0.8F) {
                float r = (0.03F + 0.11F * t / 0.8F) * size;
                FxGeometry.sphereBand(frame.b(), frame.cam(), spot.add(out.scale(r * 0.8F)), UP,
                        r, (float) (-Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 7,
                        TOXIN_DEEP, TOXIN, 0.75F * flow, 0.85F * flow);
            } else {
                float k = (t - 0.8F) / 0.2F;
                Vec3 burst = spot.add(out.scale(0.14 * size));
                for (int d = 0; d < 3; d++) {
                    // Shards at -0.9, 0 and 0.9 rad around the outward direction, tilted upward.
                    double spread = (d - 1) * 0.9;
                    Vec3 dir = out.scale(Math.cos(spread)).add(across.scale(Math.sin(spread)))
                            .add(0, 0.5, 0).normalize();
                    Vec3 p = burst.add(dir.scale(k * 0.3 * size));
                    FxGeometry.shard(frame.b(), frame.cam(), p, p.add(dir.scale(0.1 * size)),
                            0.04F * size, TOXIN, TOXIN_HOT, 0.8F * flow * (1.0F - k));
                }
            }
        }

        double r = w * 0.53;
        for (int k = 0; k < VENOM_RUNS; k++) {
            // Two streaks half a cycle apart, each with a per-wound phase.
            float turn = (clock + k * VENOM_RUN_TICKS * 0.5f) / VENOM_RUN_TICKS + SustainKit.hash(seed, 0, 265);
            int n = Mth.floor(turn);
            float t = turn - n;
            // The drop reaches the floor by t 0.85, eased.
            double drop = (wound.y - floor - 0.05) * smooth(Math.min(1.0F, t / 0.85F));
            // Fades in over the first 8% and out over the last 20%.
            float alpha = flow * Math.min(1.0F, t / 0.08F) * Math.min(1.0F, (1.0F - t) / 0.2F);
            if (alpha < 0.02F || drop < 0.03) {
                continue;
            }
            double lean = jaw + (k == 0 ? -0.12 : 0.14)
                    + (SustainKit.hash(k, n + seed, 263) - 0.5) * 0.2;
            Vec3[] pts = new Vec3[VENOM_RUN_NODES];
            for (int j = 0; j < VENOM_RUN_NODES; j++) {
                float u = j / 5.0F;
                double ang = lean + 0.08 * Math.sin(u * 4.0 + k + seed);
                // Points on a cylinder of radius 0.53 w around the body, near the fang's angle,
                // snaking by 0.08 rad.
                pts[j] = new Vec3(at.x + Math.cos(ang) * r, wound.y - drop * u, at.z + Math.sin(ang) * r);
            }
            stroke(frame, pts, 0.08F * size, 0.06F * size, TOXIN, TOXIN_DEEP, 0.85F * alpha, 0.75F * alpha);
            // pts[5] is the streak's end, the last of VENOM_RUN_NODES.
            FxGeometry.sphereBand(frame.b(), frame.cam(), pts[5], UP, 0.065F * size, (float) (-Math.PI / 2.0), (float) (Math.PI / 2.0),
                    2, 6, TOXIN_DEEP, TOXIN_HOT, 0.9F * alpha, 0.9F * alpha);
        }
    }

    /**
     * The pool on the floor: a disc with a few lobes around it that shrinks
     * as the effect ends, with bubbles rising in it.
     */
    private static void venomPool(
            SustainFrame frame, Vec3 at, double floor,
            float w, float size, float life, float ending, float hit
    ) {
        float clock = frame.clock();
        int seed = frame.body().getId();
        // Radius grows with body width and size, runs from 45% to 100% with strength, and shrinks
        // by 45% with ending.
        float spread = (w * 0.5F + 0.5F * size) * (0.45F + 0.55F * frame.strength())
                * (1.0F - 0.45F * ending);
        double y = floor + 0.03;
        float a = Math.min(1.0F, life * (0.55F + 0.3F * hit));
        FxGeometry.disc(frame.b(), frame.cam(), new Vec3(at.x, y, at.z), UP, spread,
                14, TOXIN, TOXIN_DEEP, a, 0.2F * a);
        for (int k = 0; k < POOL_LOBES; k++) {
            // Lobe angles and sizes are hashed per entity, so each pool keeps its shape.
            double ang = SustainKit.hash(seed, k, 271) * Math.PI * 2;
            double r = spread * 0.75;
            FxGeometry.disc(frame.b(), frame.cam(), new Vec3(at.x + Math.cos(ang) * r, y + 0.005, at.z + Math.sin(ang) * r),
                    UP, spread * (0.35F + 0.2F * SustainKit.hash(seed, k, 272)),
                    10, TOXIN, TOXIN_DEEP, 0.7F * a, 0.15F * a);
        }
        for (int s = 0; s < POOL_BUBBLES; s++) {
            // Bubble cycles of 14 ticks, staggered by 5.3.
            float k = (clock + s * 5.3F) / 14f;
            int n = Mth.floor(k);
            float phase = k - n;
            double ang = SustainKit.hash(s, n + seed, 273) * Math.PI * 2;
            // The square root spreads bubbles evenly over the disc's area instead of bunching them
            // at the centre.
            double r = spread * 0.7 * Math.sqrt(SustainKit.hash(s, n + seed, 274));
            // Bubbles fade out over the last 15% of their cycle.
            float ba = 0.85F * life * (1.0F - 0.6F * ending) * (phase < 0.85F ? 1.0F : (1.0F - phase) / 0.15F);
            FxGeometry.sphereBand(frame.b(), frame.cam(), new Vec3(at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r),
                    UP, (0.04F + 0.08F * phase) * size,
                    0f, (float) (Math.PI / 2.0), 2, 7,
                    TOXIN_DEEP, TOXIN_HOT, ba, ba);
        }
    }

    // --- Cocoon --------------------------------------------------------------

    /**
     * A silk skirt on the floor around the wearer and, when the body is
     * shown, a cocoon wrapped around it with grubs crawling on it. The wrap
     * unwinds from the top and the skirt peels up as the effect ends.
     */
    static void cocoon(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float w = Math.max(0.4F, body.getBbWidth());
        float h = Math.max(0.6F, body.getBbHeight());
        float size = Math.max(1.0F, h / 1.8F);
        double pad = w + 1.6 * size;
        if (!FxGeometry.visible(at.x - pad, at.y - 1.0, at.z - pad, at.x + pad, at.y + h + 1.0, at.z + pad)) {
            return;
        }
        float ending = frame.ending();
        float life = frame.strength();
        float hit = struck(frame);
        double ownFloor = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;
        int seed = body.getId();
        // Hashed starting angle per entity for the skirt panels and the strands.
        double turn = SustainKit.hash(seed, 0, 281) * Math.PI * 2;

        // The base drops to just above the floor when the wearer stands higher.
        Vec3 base = new Vec3(at.x, Math.min(at.y, floor + 0.02), at.z);
        // The cocoon stands 0.25 size taller than the body.
        float high = h + 0.25F * size;
        // The skirt draws in both views, before the body check.
        skirt(frame, base, floor, w, high, size, turn, life, ending, hit);

        if (!frame.bodyShown()) {
            return;
        }

        // The cocoon shakes along the facing when struck.
        Vec3 held = base.add(facing(frame).scale(0.07 * size * hit * Math.sin(hit * 14.0)));

        // How far up the wrap still reaches.
        float bound = 1.0F - 0.85F * smooth(ending);

        // Shell and strands, then grubs, which hide above the unwound part.
        shroud(frame, held, w, high, size, turn, life, ending, bound);
        grubs(frame, held, w, high, size, seed, life, bound, hit);
    }

    /** The cocoon's radius at fraction {@code t} of its height. */
    private static float cocoonRadius(float t, float w) {
        // Sine profile plus 0.05: t = 0 gives about 0.23 w + 0.05, t = 0.5 about 0.62 w + 0.05.
        return w * 0.62F * (float) Math.pow(Math.sin(Math.PI * (0.06 + 0.88 * t)), 0.6) + 0.05F;
    }

    /**
     * The wrap: a translucent shell up to {@code bound}, two counter-winding
     * silk strands with a moving sheen, and loose ends hanging from the top
     * once it starts unwinding.
     */
    private static void shroud(
            SustainFrame frame, Vec3 base, float w, float high,
            float size, double turn, float life, float ending, float bound
    ) {
        // Shell opacity halves by the end.
        float film = 0.36F * life * (1.0F - 0.5F * ending);
        for (int i = 0; i < SHROUD_TIERS; i++) {
            float t0 = i / (float) SHROUD_TIERS;
            // Tiers stop at bound, and the last one is clipped to it, so the shell shrinks from
            // the top.
            if (t0 >= bound) {
                break;
            }
            float t1 = Math.min(bound, (i + 1) / (float) SHROUD_TIERS);
            FxGeometry.cylinder(frame.b(), frame.cam(), base.add(0, t0 * high, 0), base.add(0, t1 * high, 0),
                    cocoonRadius(t0, w), cocoonRadius(t1, w), SHROUD_SIDES,
                    FxGeometry.lerpColor(SILK_DIM, SILK, t0), FxGeometry.lerpColor(SILK_DIM, SILK, t1),
                    film, film);
        }
        // Sheen travels up the strands once every 50 clock units.
        float sheenAt = Mth.frac(frame.clock() * 0.02F) * 1.3F - 0.15F;
        Vec3[] tops = new Vec3[2];
        for (int hx = 0; hx < 2; hx++) {
            int dir = hx == 0 ? 1 : -1;
            Vec3[] pts = new Vec3[SHROUD_NODES];
            float[] widths = new float[SHROUD_NODES];
            int[] colors = new int[SHROUD_NODES];
            float[] alphas = new float[SHROUD_NODES];
            for (int j = 0; j < SHROUD_NODES; j++) {
                // Strands are sampled only up to bound, so they shorten from the top as the wrap
                // unwinds.
                float t = j / (float) (SHROUD_NODES - 1) * bound;
                // 4.5 turns over the full height, winding opposite ways, with the second strand
                // half a turn round.
                double ang = turn + dir * t * SHROUD_TURNS * Math.PI * 2 + hx * Math.PI;
                double r = cocoonRadius(t, w) + 0.03;
                pts[j] = base.add(Math.cos(ang) * r, t * high, Math.sin(ang) * r);
                float d = (t - sheenAt) / 0.1F;
                float shine = (float) Math.exp(-d * d);
                widths[j] = 0.13F * size;
                // Brighter toward the top and under the sheen.
                colors[j] = FxGeometry.lerpColor(SILK_DIM, SILK, 0.45F + 0.55F * Math.max(shine, t));
                alphas[j] = Math.min(1.0F, (0.75F + 0.25F * shine) * life);
            }
            FxGeometry.strand(frame.b(), frame.cam(), frame.L(), frame.U(), pts, widths, colors, alphas);
            tops[hx] = pts[SHROUD_NODES - 1];
        }
        // No loose ends while the wrap is whole.
        if (bound >= 0.999F) {
            return;
        }
        // Loose ends: the unwound length of each strand hangs outward from its top.
        float slack = (1.0F - bound) * high;
        // Example: bound 0.5 on a 2-block cocoon leaves 1 block of slack, which hangs 0.45 out and
        // 0.9 down.
        for (int hx = 0; hx < 2; hx++) {
            Vec3 top = tops[hx];
            Vec3 out = new Vec3(top.x - base.x, 0, top.z - base.z);
            out = out.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
            Vec3[] loose = new Vec3[LOOSE_NODES];
            for (int k = 0; k < LOOSE_NODES; k++) {
                float u = k / (float) (LOOSE_NODES - 1);
                double swing = 0.12 * size * Math.sin(frame.clock() * 0.12 + hx * 2.0 + u * 2.5) * u;
                loose[k] = top.add(out.scale(u * slack * 0.45 + swing))
                        .subtract(0, u * u * slack * 0.9, 0);
            }
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), loose,
                    0.12F * size, 0.06F * size, SILK, SILK_DIM, 0.85F * life, 0.4F * life);
        }
    }

    /**
     * The skirt: a ring of silk from low on the cocoon down to a knee ring
     * and out to a hem on the floor; each panel's hem peels up as the effect
     * ends. The own view skips the upper band.
     */
    private static void skirt(
            SustainFrame frame, Vec3 base, double floor, float w, float high,
            float size, double turn, float life, float ending, float hit
    ) {
        boolean own = !frame.bodyShown();
        float clock = frame.clock();
        // Three rings: r0 on the cocoon at 16% height, r1 at the knee 0.2 size out, r2 at the hem
        // 0.32 size further.
        float r0 = cocoonRadius(0.16F, w) + 0.03F;
        float r1 = r0 + 0.2F * size;
        float r2 = r1 + 0.32F * size;
        double y0 = base.y + 0.16 * high;
        double y1 = floor + 0.07 * high;
        double y2 = floor + 0.03;
        // Peeling runs from ending 0.15 to 0.9, eased.
        float peelAll = smooth(Mth.clamp((ending - 0.15F) / 0.75F, 0.0F, 1.0F));
        float alpha = 0.75F * life * (1.0F - 0.4F * peelAll);
        if (alpha < 0.02F) {
            return;
        }
        Vec3[] top = new Vec3[SKIRT_SIDES + 1];
        Vec3[] knee = new Vec3[SKIRT_SIDES + 1];
        Vec3[] hem = new Vec3[SKIRT_SIDES + 1];
        float[] peel = new float[SKIRT_SIDES + 1];
        for (int j = 0; j <= SKIRT_SIDES; j++) {
            // j = SKIRT_SIDES wraps to panel 0 so the ring closes.
            int k = j % SKIRT_SIDES;
            double a = turn + k * (2.0 * Math.PI / SKIRT_SIDES);
            double cos = Math.cos(a), sin = Math.sin(a);
            // Each panel peels on its own staggered schedule.
            peel[j] = Mth.clamp(peelAll * 1.6F - 0.6F * SustainKit.hash(k, 0, 295), 0.0F, 1.0F);
            // A blow makes hem and knee shudder by up to 0.05 size.
            double shudder = 0.05 * size * hit * Math.sin(clock * 2.4 + k * 1.7);
            // The hem wavers with three bumps round the ring.
            double rh = r2 + 0.07 * size * Math.sin(a * 3 + 0.8) + shudder;
            // A peeling hem pulls in to 0.9 r1 and lifts to 0.2 high above the knee.
            double hr = rh + (r1 * 0.9 - rh) * peel[j];
            double hy = y2 + (y1 + 0.2 * high - y2) * peel[j];
            double kr = r1 + 0.5 * shudder;
            top[j] = new Vec3(base.x + cos * r0, y0, base.z + sin * r0);
            knee[j] = new Vec3(base.x + cos * kr, y1, base.z + sin * kr);
            hem[j] = new Vec3(base.x + cos * hr, hy, base.z + sin * hr);
        }

        float upper = 0.55F * alpha;
        float middle = 0.8F * alpha;
        for (int j = 0; j < SKIRT_SIDES; j++) {
            float h0 = alpha * (1.0F - 0.5F * peel[j]);
            float h1 = alpha * (1.0F - 0.5F * peel[j + 1]);
            // The upper band, from the cocoon to the knee, is left out of the own view.
            if (!own) {
                FxGeometry.quadShaded(frame.b(), frame.cam(),
                        top[j].x, top[j].y, top[j].z, SILK_DIM, upper,
                        top[j + 1].x, top[j + 1].y, top[j + 1].z, SILK_DIM, upper,
                        knee[j + 1].x, knee[j + 1].y, knee[j + 1].z, SILK, middle,
                        knee[j].x, knee[j].y, knee[j].z, SILK, middle);
            }
            FxGeometry.quadShaded(frame.b(), frame.cam(),
                    knee[j].x, knee[j].y, knee[j].z, SILK, middle,
                    knee[j + 1].x, knee[j + 1].y, knee[j + 1].z, SILK, middle,
                    hem[j + 1].x, hem[j + 1].y, hem[j + 1].z, SILK, h1,
                    hem[j].x, hem[j].y, hem[j].z, SILK, h0);
        }
        // Fold lines on every other panel edge.
        for (int j = 0; j < SKIRT_SIDES; j += 2) {
            // The own view draws fold lines only from knee to hem.
            Vec3[] fold = own
                    ? new Vec3[]{knee[j], hem[j]}
                    : new Vec3[]{top[j], knee[j], hem[j]};
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), fold,
                    0.07F * size, 0.05F * size, SILK, SILK_DIM, 0.85F * alpha, 0.7F * alpha * (1.0F - 0.5F * peel[j]));
        }
    }

    /** Grubs crawling around and up the cocoon, below the part that has unwound. */
    private static void grubs(
            SustainFrame frame, Vec3 base, float w, float high,
            float size, int seed, float life, float bound, float hit
    ) {
        float clock = frame.clock();
        float len = 0.42F * size;
        for (int g = 0; g < GRUBS; g++) {
            int dir = (g & 1) == 0 ? 1 : -1;
            // Each grub has its own hashed speed (up to 40% faster) and starting point; crawl
            // wraps 0 to 1.
            float crawl = Mth.frac(clock * 0.006F * (1.0F + 0.4F * SustainKit.hash(g, seed, 301))
                    + SustainKit.hash(g, seed, 302));
            // Grubs climb from 12% to 86% of the height, then start again at the bottom.
            float t = 0.12F + 0.74F * crawl;
            // Grubs within 0.04 of the unwound part are hidden.
            if (t > bound - 0.04F) {
                continue;
            }
            double a = SustainKit.hash(g, seed, 303) * Math.PI * 2 + dir * crawl * 2.2;
            double r = cocoonRadius(t, w) + 0.05;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            // Heading combines circling round the cocoon with climbing, so the grub moves in a
            // spiral.
            Vec3 heading = new Vec3(-out.z, 0.0, out.x).scale(dir * 2.2 * r)
                    .add(0, 0.74 * high, 0);
            Vec3 p = base.add(out.scale(r)).add(0.0, t * high, 0);
            // A blow makes every grub dip to feed; otherwise they feed on the positive half of a
            // sine.
            float feed = Math.max(hit, Math.max(0.0F, Mth.sin(clock * 0.21F + g * 2.3F)));
            grub(frame, p, heading, out, len, 0.95F * life, clock * 0.5F + g * 1.7F, feed);
        }
    }

    /** A grub: four body segments humping with the inch, and a head that dips to feed. */
    private static void grub(
            SustainFrame frame, Vec3 c, Vec3 heading, Vec3 normal, float len, float alpha,
            float inch, float feed
    ) {
        if (alpha < 0.02F || heading.lengthSqr() < 1e-8) {
            return;
        }
        Vec3 h = heading.normalize();
        // The wall normal flattened against the heading.
        Vec3 n = normal.subtract(h.scale(normal.dot(h)));
        // A heading along the wall normal falls back to up.
        n = n.lengthSqr() < 1e-6 ? UP : n.normalize();
        // Squeeze cycles 0 to 1 with the inch; the body stretches to 85-100% of its length.
        float squeeze = 0.5F + 0.5F * Mth.sin(inch);
        float stretch = 0.85F + 0.15F * squeeze;
        for (int k = 0; k < 4; k++) {
            // The two middle segments hump up by up to 0.06 len.
            float hump = (k == 1 || k == 2) ? 0.06F * len * squeeze : 0.0F;
            // Segments run from 0.35 len ahead to 0.46 len behind, lifted 0.14 len off the wall
            // and shrinking toward the tail.
            Vec3 seg = c.add(h.scale((0.35F - 0.27F * k) * len * stretch)).add(n.scale(len * 0.14F + hump));
            FxGeometry.sphereBand(frame.b(), frame.cam(), seg, h,
                    len * (0.2F - 0.025F * k), (float) (-Math.PI / 2.0), (float) (Math.PI / 2.0),
                    2, 7, GRUB_PALE, GRUB_PALE, alpha, alpha);
        }
        // The head sits 0.6 len ahead and dips toward the wall by up to 0.1 len when feeding.
        Vec3 head = c.add(h.scale(0.6F * len * stretch)).add(n.scale(len * (0.12F - 0.1F * feed)));
        FxGeometry.sphereBand(frame.b(), frame.cam(), head, h, len * 0.12F,
                (float) (-Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 6,
                GRUB_HEAD, GRUB_PALE, alpha, alpha);
    }

    // --- WebShot -------------------------------------------------------------

    /**
     * A web stuck over the wearer: spokes over the body, the lower ones glued
     * to the ground and dragged behind when moving, a spiral of threads that
     * tear with the drag, and a wad of web on the front. Spokes peel loose
     * as the effect ends.
     */
    static void webShot(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float w = Math.max(0.4F, body.getBbWidth());
        float h = Math.max(0.6F, body.getBbHeight());
        float size = Math.max(1.0F, h / 1.8F);
        // Ground anchors trail behind a moving wearer, up to a limit.
        Vec3 drag = new Vec3(body.xo - body.getX(), 0.0, body.zo - body.getZ()).scale(14.0);
        double dragLen = drag.length();
        // Capped at 2.2 size, keeping its direction.
        if (dragLen > 2.2 * size) {
            drag = drag.scale(2.2 * size / dragLen);
            dragLen = 2.2 * size;
        }
        // Padding includes the drag, because the anchors trail by it.
        double pad = w + 2.0 * size + dragLen;
        if (!FxGeometry.visible(at.x - pad, at.y - 1.0, at.z - pad, at.x + pad, at.y + h + 1.0, at.z + pad)) {
            return;
        }
        float ending = frame.ending();
        float life = frame.strength();
        double ownFloor = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;
        int seed = body.getId();
        Vec3 fwd = facing(frame);
        double front = Math.atan2(fwd.z, fwd.x);
        // Web rim just outside the body.
        double rim = w * 0.5 + 0.06 * size;
        // The hub sits at 55% of body height.
        double hub = h * 0.55;

        // Spokes fan out from a hub on the front of the body; the ones
        // pointing well downward end in an anchor on the ground.
        Vec3[][] spokes = new Vec3[WEB_SPOKES][];
        // Marks spokes that end in a ground anchor.
        boolean[] glued = new boolean[WEB_SPOKES];
        float[] peel = new float[WEB_SPOKES];
        for (int k = 0; k < WEB_SPOKES; k++) {
            // Spoke k starts straight down and steps 2 PI / 7 round, with a hashed jitter of 0.35
            // rad per unit of hash.
            double phi = -Math.PI / 2 + k * (2 * Math.PI / WEB_SPOKES)
                    + (SustainKit.hash(seed, k, 311) - 0.5) * 0.35;
            double rise = Math.sin(phi);
            double swing = Math.cos(phi);
            // Glued when the spoke points more than asin(0.45), about 27 degrees, below
            // horizontal.
            glued[k] = rise < -0.45;
            // Glued spokes keep the last node for the ground anchor.
            int onBody = glued[k] ? SPOKE_NODES - 1 : SPOKE_NODES;
            Vec3[] pts = new Vec3[SPOKE_NODES];
            for (int j = 0; j < onBody; j++) {
                double s = j / (double) (onBody - 1);
                // Glued spokes run from the hub down to the feet. Others rise to the crown (h +
                // 0.12 size) or fall toward the feet by rise.
                double y = glued[k]
                        ? hub * (1.0 - s)
                        : hub + rise * s * (rise < 0.0 ? hub : h + 0.12 * size - hub);
                // Spokes swing round the body by cos(phi) * WEB_ARC at their end; glued ones by
                // 70% of that.
                double a = front + swing * s * WEB_ARC * (glued[k] ? 0.7 : 1.0);
                double r = webRadius(y, rim, h, size);
                // Points stay at least 0.03 above the feet.
                pts[j] = new Vec3(at.x + Math.cos(a) * r, at.y + Math.max(0.03, y), at.z + Math.sin(a) * r);
            }
            if (glued[k]) {
                double a = front + swing * WEB_ARC * 0.7;
                // The anchor sits 0.45 to 0.7 size beyond the rim, plus the drag scaled by a
                // hashed lag of 0.55 to 1.
                double reach = rim + (0.45 + 0.25 * SustainKit.hash(seed, k, 313)) * size;
                double lag = 0.55 + 0.45 * SustainKit.hash(seed, k, 314);
                double ax = at.x + Math.cos(a) * reach + drag.x * lag;
                double az = at.z + Math.sin(a) * reach + drag.z * lag;
                double ay = SustainKit.groundNear(frame.level(), ax, floor, az);
                // NaN ground puts the anchor at the wearer's floor.
                pts[SPOKE_NODES - 1] = new Vec3(ax, (Double.isNaN(ay) ? floor : ay) + 0.03, az);
            }
            spokes[k] = pts;
            // Each spoke peels on its own schedule: starting at ending 0.1 + 0.65 * hash and
            // finishing 0.22 later.
            peel[k] = Mth.clamp(
                    (ending - 0.1F - 0.65F * SustainKit.hash(seed, k, 316)) / 0.22F, 0.0F, 1.0F);
        }
        // Ground smears draw in both views; the rest needs the body.
        smears(frame, spokes, glued, peel, size, life, ending);

        if (!frame.bodyShown()) {
            return;
        }

        // Tearing starts at a drag of 0.3 size and is complete at 1.5 size.
        float tear = (float) Mth.clamp((dragLen - 0.3 * size) / (1.2 * size), 0.0, 1.0);
        glue(frame, at, spokes, glued, peel, size, seed, tear, life, ending);
        wad(frame, at, fwd, w, h, size, seed, life, ending);
    }

    /** Radius of the web around the body at height {@code y}, pulled in over the head. */
    private static double webRadius(double y, double rim, float h, float size) {
        // crown is 0 up to 82% of height and reaches 1 at 18% of height plus 0.12 size above that;
        // the radius shrinks to 35% over the head.
        double crown = (y - 0.82 * h) / (0.18 * h + 0.12 * size);
        return rim * (1.0 - 0.65 * smooth((float) Mth.clamp(crown, 0.0, 1.0)));
    }

    /** Smears on the ground under the glued spokes' last run. */
    private static void smears(
            SustainFrame frame, Vec3[][] spokes, boolean[] glued, float[] peel,
            float size, float life, float ending
    ) {
        for (int k = 0; k < spokes.length; k++) {
            if (!glued[k]) {
                continue;
            }
            // Smears fade with their spoke's peel and lose up to 30% with ending.
            float a = 0.8F * life * (1.0F - 0.7F * peel[k]) * (1.0F - 0.3F * ending);
            if (a < 0.02F) {
                continue;
            }
            // Slots 4 and 5 are the last body node and the anchor; this relies on SPOKE_NODES
            // being 6.
            Vec3 foot = spokes[k][4];
            Vec3 hold = spokes[k][5];
            // Horizontal perpendicular to the run; a vertical run has none and is skipped.
            Vec3 across = new Vec3(foot.z - hold.z, 0.0, hold.x - foot.x);
            if (across.lengthSqr() < 1e-6) {
                continue;
            }
            across = across.normalize();
            FxGeometry.ridgeSpan(frame.b(), frame.cam(), foot, hold,
                    across.scale(0.08 * size), across.scale(0.2 * size),
                    new Vec3(0, 0.03 * size, 0), new Vec3(0, 0.06 * size, 0),
                    SILK, SILK_DIM, 0.8F * a, a);
        }
    }

    /**
     * The spokes and the spiral threads between neighbouring spokes; threads
     * below the hub snap in two as the drag tears the web.
     */
    private static void glue(
            SustainFrame frame, Vec3 at, Vec3[][] spokes, boolean[] glued,
            float[] peel, float size, int seed, float tear, float life, float ending
    ) {
        float alpha = 0.9F * life * (1.0F - 0.25F * ending);
        float w = 0.075F * size;
        for (int k = 0; k < WEB_SPOKES; k++) {
            float a = alpha * (1.0F - 0.6F * peel[k]);
            if (a < 0.02F) {
                continue;
            }
            // Peeling spokes use a shortened copy with a hanging end.
            Vec3[] pts = peel[k] > 0.0F ? loosed(spokes[k], peel[k], size) : spokes[k];
            float end = w * 0.7F;
            // A long run to the ground anchor thins toward its end.
            if (glued[k] && peel[k] <= 0) {
                // A long final run thins its end width by up to 2.2 times; runs shorter than 0.55
                // size keep it.
                double run = pts[SPOKE_NODES - 1].distanceTo(pts[SPOKE_NODES - 2]);
                end /= (float) Mth.clamp(run / (0.55 * size), 1.0, 2.2);
            }
            stroke(frame, pts, w, end, SILK, SILK_DIM, a, 0.85F * a);
        }
        // Every spoke's first node is at hub height, so spoke 0 gives the hub's y.
        double hubY = spokes[0][0].y;
        // Threads climb from 20% to 85% along the spokes across all eighteen threads, making a
        // spiral.
        float step = (SPIRAL_TO - SPIRAL_FROM) / WEB_THREADS;
        float thread = 0.06F * size;
        for (int t = 0; t < WEB_THREADS; t++) {
            // Thread t joins spoke t % 7 to the next spoke.
            int k0 = t % WEB_SPOKES;
            int k1 = (t + 1) % WEB_SPOKES;
            // A thread fades with whichever of its two spokes has peeled more.
            float a = 0.85F * life * (1.0F - 0.25F * ending) * (1.0F - Math.max(peel[k0], peel[k1]));
            if (a < 0.05F) {
                continue;
            }
            Vec3 p = along(spokes[k0], SPIRAL_FROM + step * t);
            Vec3 q = along(spokes[k1], SPIRAL_FROM + step * (t + 1));
            // The middle sags 0.04 size.
            Vec3 mid = p.lerp(q, 0.5).subtract(0.0, 0.04 * size, 0);
            // Push the thread's middle out to the ends' average radius so it
            // does not cut through the body.
            double rp = Math.hypot(p.x - at.x, p.z - at.z);
            // Example: ends at radius 0.4 and a chord midpoint at 0.3 scale the middle out by 0.4
            // / 0.3.
            double rq = Math.hypot(q.x - at.x, q.z - at.z);
            double rm = Math.hypot(mid.x - at.x, mid.z - at.z);
            if (rm > 1e-4) {
                double kp = 0.5 * (rp + rq) / rm;
                mid = new Vec3(at.x + (mid.x - at.x) * kp, mid.y, at.z + (mid.z - at.z) * kp);
            }
            // Only threads with both ends below the hub can snap. A thread snaps when its hash is
            // below tear * 0.85, leaving two halves dangling 0.12 size.
            if (p.y < hubY && q.y < hubY && SustainKit.hash(seed, t, 341) < tear * 0.85F) {
                FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(),
                        new Vec3[]{p, p.lerp(mid, 0.45).subtract(0, 0.12 * size, 0)},
                        thread, thread * 0.5F, SILK, SILK_DIM, a, 0.5F * a);
                FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(),
                        new Vec3[]{q, q.lerp(mid, 0.45).subtract(0, 0.12 * size, 0)},
                        thread, thread * 0.5F, SILK, SILK_DIM, a, 0.5F * a);
            } else {
                FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(),
                        new Vec3[]{p, mid, q}, thread, thread, SILK, SILK, a, a);
            }
        }
    }

    /** A peeling spoke: cut short at the peel point, with the cut end hanging down. */
    private static Vec3[] loosed(Vec3[] pts, float peel, float size) {
        // Keeps 100% down to 30% of the spoke as peel goes 0 to 1.
        float keep = 1.0F - 0.7F * peel;
        // Whole nodes kept, capped at SPOKE_NODES - 2. Example: peel 0.5 keeps 0.65, floor(3.25) =
        // 3, giving nodes 0..3, the cut, and the end hanging 0.175 size below it.
        int whole = Math.min(SPOKE_NODES - 2, Mth.floor(keep * (SPOKE_NODES - 1)));
        Vec3 cut = along(pts, keep);
        Vec3[] out = new Vec3[whole + 3];
        System.arraycopy(pts, 0, out, 0, whole + 1);
        out[whole + 1] = cut;
        out[whole + 2] = cut.subtract(0, 0.35 * size * peel, 0);
        return out;
    }

    /** Linear sample of a node list at fraction {@code s}. */
    private static Vec3 along(Vec3[] pts, float s) {
        // Example with 6 nodes: s 0.5 gives x 2.5, halfway between nodes 2 and 3; s 1 gives node 5
        // exactly.
        float x = Mth.clamp(s, 0.0F, 1.0F) * (pts.length - 1);
        int i = Math.min(pts.length - 2, Mth.floor(x));
        return pts[i].lerp(pts[i + 1], x - i);
    }

    /** Lumps of web on the front of the body and splatters running off to the sides. */
    private static void wad(
            SustainFrame frame, Vec3 at, Vec3 fwd, float w, float h,
            float size, int seed, float life, float ending
    ) {
        double front = Math.atan2(fwd.z, fwd.x);
        double r = w * 0.52;
        float alpha = 0.85F * life * (1.0F - 0.45F * ending);
        float dry = 1.0F - 0.3F * ending;
        for (int k = 0; k < WAD_LUMPS; k++) {
            // Lumps lie within 0.35 rad either side of the front (0.7 rad per unit of hash), at
            // around 55% height.
            double a = front + (SustainKit.hash(seed, k, 321) - 0.5) * 0.7;
            double lift = h * 0.55 + (SustainKit.hash(seed, k, 322) - 0.5) * 0.3 * size;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            // Outward-facing hemispheres that shrink by up to 30% with ending.
            FxGeometry.sphereBand(frame.b(), frame.cam(), at.add(out.scale(r + 0.04)).add(0, lift, 0), out,
                    (0.11F + 0.08F * SustainKit.hash(seed, k, 323)) * size * dry,
                    0f, (float) (Math.PI / 2.0), 2, 7, SILK_DIM, SILK, alpha, alpha);
        }
        for (int k = 0; k < SPLATTERS; k++) {
            int side = (k & 1) == 0 ? 1 : -1;
            // Splatters alternate sides and sweep 0.7 plus 0.7 times a hash of rad round the body.
            double sweep = side * (0.7 + 0.7 * SustainKit.hash(seed, k, 324));
            double fall = h * (0.12 + 0.3 * SustainKit.hash(seed, k, 325));
            Vec3[] pts = new Vec3[SPLATTER_NODES];
            for (int j = 0; j < SPLATTER_NODES; j++) {
                float u = j / (float) (SPLATTER_NODES - 1);
                double a = front + sweep * u;
                // Each splatter drops with u squared as it sweeps, so it curls downward.
                pts[j] = at.add(Math.cos(a) * (r + 0.03), h * 0.55 - fall * u * u, Math.sin(a) * (r + 0.03));
            }
            FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), pts,
                    0.1F * size, 0.035F * size, SILK, SILK_DIM, alpha, 0.6F * alpha);
        }
    }

    // --- BugCovenant ---------------------------------------------------------

    /**
     * Two dragonflies escorting the wearer on either flank, holding stations
     * that change every few seconds, pulling ahead with speed, and drifting
     * off as the effect ends.
     */
    static void bugCovenant(SustainFrame frame) {
        Entity body = frame.body();
        Vec3 at = frame.at();
        float w = Math.max(0.6F, body.getBbWidth());
        float h = body.getBbHeight();
        float scale = w / 0.6F;
        boolean own = !frame.bodyShown();
        // Flank distance: 2 blocks in own view, just off the body otherwise.
        double flank = own ? 2.0 : w * 0.5 + 0.95 * scale;
        double pad = flank + 3.0 * scale;
        if (!FxGeometry.visible(at.x - pad, at.y - 1.0, at.z - pad, at.x + pad, at.y + h + 1.5, at.z + pad)) {
            return;
        }
        float ending = frame.ending();
        float life = frame.strength() * (1.0F - 0.3F * ending);
        Vec3 fwd = facing(frame);
        // Horizontal motion over the last tick.
        Vec3 velocity = new Vec3(body.getX() - body.xo, 0.0, body.getZ() - body.zo);
        double speed = velocity.length();
        // Direction of travel, or the facing when still.
        Vec3 run = speed > 1e-4 ? velocity.scale(1.0 / speed) : fwd;
        // Surge is full at 0.28 blocks per tick.
        float surge = (float) Mth.clamp(speed / 0.28, 0.0, 1.0);
        Vec3 eye = at.add(0.0, body.getEyeHeight(), 0.0);
        // Cruise height: 0.75 below the eye in own view, 75% of height otherwise.
        double cruise = own ? eye.y - 0.75 : at.y + h * 0.75;
        for (int e = 0; e < ESCORTS; e++) {
            escort(frame, at, velocity, fwd, run, surge, flank, cruise, scale, life, ending, own, eye, e);
        }
    }

    /** One escort: its wake strand, its shadow on the ground, and the dragonfly. */
    private static void escort(
            SustainFrame frame, Vec3 at, Vec3 velocity, Vec3 fwd, Vec3 run, float surge,
            double flank, double cruise, float scale, float life, float ending,
            boolean own, Vec3 eye, int e
    ) {
        float clock = frame.clock();
        Vec3[] wake = new Vec3[ESCORT_WAKE];
        for (int k = 0; k < ESCORT_WAKE; k++) {
            // Wake sample k looks 1.5k ticks back: the wearer moved back by that much velocity and
            // the clock moved back too.
            float back = k * 1.5F;
            wake[k] = escortAt(at.subtract(velocity.scale(back)), fwd, run, surge,
                    flank, cruise, scale, ending, e, clock - back);
        }
        Vec3 c = wake[0];
        float alpha = 0.95F * life;
        if (own) {
            // Own view: invisible within 1.5 blocks of the eye, fully shown from 1.9.
            alpha *= Mth.clamp(((float) c.distanceTo(eye) - 1.5F) / 0.4F, 0.0F, 1.0F);
        }
        if (alpha < 0.02F) {
            return;
        }

        float[] widths = new float[ESCORT_WAKE];
        int[] colors = new int[ESCORT_WAKE];
        float[] alphas = new float[ESCORT_WAKE];
        for (int k = 0; k < ESCORT_WAKE; k++) {
            float u = k / (float) (ESCORT_WAKE - 1);
            widths[k] = 0.32F * scale * (1.0F - 0.7F * u);
            colors[k] = FxGeometry.lerpColor(GLASS, DRAGON_BLUE, u);
            alphas[k] = 0.5F * alpha * (1.0F - u);
        }
        FxGeometry.softStrand(frame.b(), frame.cam(), frame.L(), frame.U(), wake, widths, colors, alphas);
        // Heading from the first two wake samples (1.5 ticks apart), used only when the move
        // exceeds 0.05 * scale.
        Vec3 move = new Vec3(c.x - wake[1].x, 0.0, c.z - wake[1].z);
        Vec3 heading = move.lengthSqr() > 0.0025 * scale * scale ? move.normalize() : fwd;
        skim(frame, wake, heading, at.y, scale, alpha);
        // Beat rate slows by about half as ending reaches 1.
        dragonfly(frame, c, heading, ESCORT_LEN * Math.min(scale, 2.5F), alpha,
                clock * (2.6F - 1.4F * ending) + e * 1.3F, ending);
    }

    /**
     * The wake projected onto the ground as a tapering ridge. A hovering
     * escort gets a short straight trail behind its heading instead. Nothing
     * is drawn if any sample finds no ground.
     */
    private static void skim(
            SustainFrame frame, Vec3[] wake, Vec3 heading, double nearY, float scale, float alpha
    ) {
        Vec3 head = wake[0];
        Vec3 last = wake[wake.length - 1];
        double least = 0.7 * scale;
        // Hovering when the wake spans less than 0.7 scale horizontally.
        boolean hovering = Math.hypot(head.x - last.x, head.z - last.z) < least;
        Vec3[] path = new Vec3[wake.length];
        for (int k = 0; k < wake.length; k++) {
            // A hovering escort gets a straight trail of 0.7 scale behind its heading.
            Vec3 p = hovering
                    ? head.subtract(heading.scale(least * k / (wake.length - 1.0)))
                    : wake[k];
            // A NaN at any sample ends the shadow before anything is drawn.
            double y = SustainKit.groundNear(frame.level(), p.x, nearY, p.z);
            if (Double.isNaN(y)) {
                return;
            }
            path[k] = new Vec3(p.x, y + 0.02, p.z);
        }
        for (int k = 0; k + 1 < path.length; k++) {
            Vec3 from = path[k];
            Vec3 to = path[k + 1];
            // Horizontal perpendicular per segment; a vertical segment has none and is skipped.
            Vec3 across = new Vec3(from.z - to.z, 0.0, to.x - from.x);
            if (across.lengthSqr() < 1e-6) {
                continue;
            }
            across = across.normalize();
            float u0 = k / (float) (path.length - 1);
            float u1 = (k + 1) / (float) (path.length - 1);
            // Widths taper from 0.22 scale to 40% at the end, and alpha fades to 0.
            float w0 = 0.22F * scale * (1.0F - 0.6F * u0);
            float w1 = 0.22F * scale * (1.0F - 0.6F * u1);
            FxGeometry.ridgeSpan(frame.b(), frame.cam(), from, to,
                    across.scale(w0), across.scale(w1),
                    new Vec3(0.0, w0 * 0.3, 0.0), new Vec3(0.0, w1 * 0.3, 0.0),
                    GLASS, DRAGON_TEAL, 0.7F * alpha * (1.0F - u0), 0.7F * alpha * (1.0F - u1));
        }
    }

    /** Where escort {@code e} is at time {@code clock}, relative to the wearer at {@code at}. */
    private static Vec3 escortAt(
            Vec3 at, Vec3 fwd, Vec3 run, float surge, double flank, double cruise,
            float scale, float ending, int e, float clock
    ) {
        // Escort 0 flies on the left flank, escort 1 on the right.
        int s = e == 0 ? 1 : -1;
        Vec3 left = new Vec3(fwd.z, 0.0, -fwd.x);

        // Hold a station for most of each cycle, then dart to the next one.
        float turn = clock / DART_TICKS + e * 0.5F;
        // Escorts are half a cycle apart, so they dart at different times.
        int cycle = Mth.floor(turn);
        // Snap stays 0 for 82% of each cycle, then eases to 1 over the last 18%, about 4 of 22
        // ticks.
        float snap = smooth(Mth.clamp((turn - cycle - 0.82F) / 0.18F, 0.0F, 1.0F));
        Vec3 jitter = station(e, cycle, scale).lerp(station(e, cycle + 1, scale), snap);

        // Surge puts escorts up to 1.8 scale ahead along the direction of travel.
        double ahead = surge * 1.8 * scale;
        // Side distance grows by 1.4 scale * ending squared, so the escorts drift off.
        double side = s * (flank + jitter.z + ending * ending * 1.4 * scale);
        // Sinks 0.5 scale by the end, with a gentle bob.
        double y = cruise + jitter.y - ending * 0.5 * scale
                + 0.06 * Math.sin(clock * 0.2 + e * 2.0);
        return new Vec3(
                at.x + run.x * ahead + fwd.x * jitter.x + left.x * side,
                y,
                at.z + run.z * ahead + fwd.z * jitter.x + left.z * side);
    }

    /** A hashed station offset per escort and cycle: (ahead, up, outward). */
    private static Vec3 station(int e, int cycle, float scale) {
        // The outward term subtracts 0.3 rather than 0.5, so its range sits further outward than
        // the other two.
        return new Vec3(
                (SustainKit.hash(e, cycle, 331) - 0.5) * 0.9 * scale,
                (SustainKit.hash(e, cycle, 332) - 0.5) * 0.35 * scale,
                (SustainKit.hash(e, cycle, 333) - 0.3) * 0.5 * scale);
    }

    /** A dragonfly: thorax, eyes, a two-part abdomen, and two pairs of beating wings. */
    private static void dragonfly(
            SustainFrame frame, Vec3 c, Vec3 heading, float len, float alpha, float beat, float ending
    ) {
        // Normalized without a zero check; escort() passes either a normalized move or the unit
        // facing.
        Vec3 h = heading.normalize();
        Vec3 side = h.cross(UP);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        Vec3 lift = side.cross(h).normalize();
        VertexConsumer buffer = frame.b();
        Vec3 cam = frame.cam();

        // The chest sits just behind the centre; the head shard ends 0.13 len ahead, the thorax
        // 0.16 behind.
        Vec3 chest = c.subtract(h.scale(len * 0.02));
        FxGeometry.shard(buffer, cam, chest, c.add(h.scale(len * 0.13)), len * 0.14F, lift, DRAGON_TEAL, DRAGON_EYE, alpha);
        FxGeometry.shard(buffer, cam, chest, c.subtract(h.scale(len * 0.16)), len * 0.14F, lift, DRAGON_TEAL, DRAGON_BLUE, alpha);
        for (int s = -1; s <= 1; s += 2) {
            // Two eyes side by side 0.16 len ahead of the centre.
            FxGeometry.sphereBand(buffer, cam, c.add(h.scale(len * 0.16)).add(side.scale(s * len * 0.06)), lift,
                    len * 0.075F, (float) (-Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 6,
                    DRAGON_EYE, DRAGON_TEAL, alpha, alpha);
        }

        // The abdomen is two tapered cylinders from the waist to the tail, bending down then up.
        Vec3 waist = c.subtract(h.scale(len * 0.14));
        Vec3 mid = c.subtract(h.scale(len * 0.47)).subtract(lift.scale(len * 0.02));
        Vec3 tail = c.subtract(h.scale(len * 0.82)).add(lift.scale(len * 0.05));
        FxGeometry.cylinder(buffer, cam, waist, mid, len * 0.07F, len * 0.055F, 6,
                DRAGON_TEAL, DRAGON_BLUE, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, mid, tail, len * 0.055F, len * 0.035F, 6,
                DRAGON_BLUE, DRAGON_TEAL, alpha, alpha);

        // Each wing is drawn twice: a pane at the current beat and a faint
        // membrane half a beat later as motion blur. Wings droop as the
        // effect ends.
        float droop = 0.5F * ending;
        // Back direction for the panes, flattened against each wing's span inside pane().
        Vec3 back = h.scale(-1.0);
        for (int pair = 0; pair < 2; pair++) {
            Vec3 root = c.add(lift.scale(len * 0.07)).add(h.scale(pair == 0 ? len * 0.03 : -len * 0.07));
            double sweep = pair == 0 ? 0.08 : -0.12;
            for (int s = -1; s <= 1; s += 2) {
                for (int blur = 0; blur < 2; blur++) {
                    // The flap amplitude falls from 0.55 to 0.25 rad by the end; the two blur
                    // copies are PI apart.
                    float flap = Mth.sin(beat + pair * 1.6F + blur * (float) Math.PI) * (0.55F - 0.3F * ending);
                    // The tip reaches 0.58 len out and moves up and down with the flap, lowered by
                    // droop.
                    Vec3 tip = root.add(side.scale(s * len * 0.58 * Math.cos(flap)))
                            .add(h.scale(len * sweep))
                            .add(lift.scale(len * 0.58 * (Math.sin(flap) - droop)));
                    if (blur == 0) {
                        pane(frame, root, tip, back, len * 0.1F, len * 0.045F, 0.7F * alpha);
                    } else {
                        membrane(frame, root, tip, h, len * 0.075F, GLASS, 0.3F * alpha);
                    }
                }
            }
        }
    }

    /**
     * One wing pane: four chord stations from root to tip, tinted from the
     * root colour to glass, with a vein along the leading edge.
     */
    private static void pane(SustainFrame frame, Vec3 root, Vec3 tip, Vec3 back, float chord, float vein, float alpha) {
        Vec3 run = tip.subtract(root);
        double length = run.length();
        if (length < 1e-4 || alpha < 0.02F) {
            return;
        }
        Vec3 dir = run.scale(1.0 / length);
        // Back direction with its part along the span removed, so the chord runs across the wing.
        Vec3 aft = back.subtract(dir.scale(back.dot(dir)));
        if (aft.lengthSqr() < 1e-8) {
            return;
        }
        aft = aft.normalize();
        // Stations at 0, 25%, 65% and 100% of the span; the chord is widest at 25%.
        float[] share = {0.0F, 0.25F, 0.65F, 1.0F};
        float[] width = {0.3F, 1.0F, 0.85F, 0.25F};
        Vec3[] lead = new Vec3[share.length];
        Vec3[] trail = new Vec3[share.length];
        for (int i = 0; i < share.length; i++) {
            Vec3 p = root.add(run.scale(share[i]));
            // The leading edge sits 20% of the chord ahead of the span line; the trailing edge the
            // full chord behind.
            lead[i] = p.subtract(aft.scale(chord * width[i] * 0.2F));
            trail[i] = p.add(aft.scale(chord * width[i]));
        }
        float trailing = 0.8F * alpha;
        for (int i = 0; i + 1 < share.length; i++) {
            int c0 = FxGeometry.lerpColor(WING_ROOT, GLASS, share[i]);
            int c1 = FxGeometry.lerpColor(WING_ROOT, GLASS, share[i + 1]);
            // Each strip blends from the root colour toward glass along its leading edge, and its
            // trailing edge is fainter.
            FxGeometry.quadShaded(frame.b(), frame.cam(),
                    lead[i].x, lead[i].y, lead[i].z, c0, alpha,
                    trail[i].x, trail[i].y, trail[i].z, WING_TINT, trailing,
                    trail[i + 1].x, trail[i + 1].y, trail[i + 1].z, WING_TINT, trailing,
                    lead[i + 1].x, lead[i + 1].y, lead[i + 1].z, c1, alpha);
        }
        FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), lead,
                vein, vein * 0.9F, GLASS_VEIN, GLASS, 0.95F * alpha, 0.75F * alpha);
    }

    // --- shared machinery -----------------------------------------------------

    /** Unit horizontal heading of the wearer's body. */
    private static Vec3 facing(SustainFrame frame) {
        // Living bodies use their interpolated body yaw; other entities use getYRot.
        float yaw = frame.body() instanceof LivingEntity le
                ? Mth.rotLerp(frame.partialTick(), le.yBodyRotO, le.yBodyRot)
                : frame.body().getYRot();
        double r = Math.toRadians(yaw);
        // For a yaw of 0 this is (0, 0, 1).
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    /** The hurt flash: 1 on the hit, decaying to 0 over hurtDuration. */
    private static float struck(SustainFrame frame) {
        if (frame.body() instanceof LivingEntity le && le.hurtTime > 0) {
            // Partial ticks make the flash decay smoothly; e.g. hurtTime 10 of 10 at partial 0.5
            // gives 0.95. max(1, ...) avoids division by zero.
            return Mth.clamp((le.hurtTime - frame.partialTick()) / Math.max(1, le.hurtDuration), 0.0F, 1.0F);
        }
        return 0.0F;
    }

    /** The direct entity of the wearer's last damage source while hurt, else null. */
    private static Entity source(SustainFrame frame) {
        // Only while the hurt flash runs; a null last damage source gives null.
        if (frame.body() instanceof LivingEntity le && le.hurtTime > 0) {
            DamageSource last = le.getLastDamageSource();
            return last == null ? null : last.getDirectEntity();
        }
        return null;
    }

    /** The living, non-player attacker that is not the wearer itself, else null. */
    private static LivingEntity striker(SustainFrame frame) {
        Entity hitter = source(frame);
        // Players, the wearer itself and dead entities do not qualify.
        return hitter instanceof LivingEntity foe
                && !(foe instanceof Player)
                && foe != frame.body()
                && foe.isAlive()
                        ? foe : null;
    }

    /** A wing membrane: tapered sheet from the root to the tip. */
    private static void membrane(SustainFrame frame, Vec3 root, Vec3 tip, Vec3 across, float width, int color, float alpha) {
        Vec3 run = tip.subtract(root);
        double length = run.length();
        if (length < 1e-4 || alpha < 0.02F) {
            return;
        }
        Vec3 dir = run.scale(1.0 / length);
        // Removes the part of across that lies along the span; an across parallel to the span
        // makes no sheet.
        Vec3 side = across.subtract(dir.scale(across.dot(dir)));
        if (side.lengthSqr() < 1e-8) {
            return;
        }
        side = side.normalize();
        Vec3[] pts = {root, root.add(run.scale(0.35)), root.add(run.scale(0.7)), tip};
        Vec3[] sides = {side, side, side, side};
        // Half-widths: narrow at the root, widest at 35%, tapering to the tip; alpha falls toward
        // the tip.
        float[] half = {width * 0.15F, width, width * 0.8F, width * 0.12F};
        int[] colors = {color, color, color, color};
        float[] alphas = {alpha, alpha, alpha * 0.85F, alpha * 0.5F};
        FxGeometry.sheet(frame.b(), frame.cam(), pts, sides, half, colors, alphas);
    }

    /** A core ribbon over a wider, fainter ribbon in the glow colour. */
    private static void stroke(SustainFrame frame, Vec3[] pts, float widthStart, float widthEnd, int core, int glow, float alphaStart, float alphaEnd) {
        // Nothing is drawn when both ends are nearly invisible.
        if (alphaStart < 0.02F && alphaEnd < 0.02F) {
            return;
        }
        // The glow goes first at 2.4 times the width and 30% alpha, then the core on top.
        FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), pts,
                widthStart * 2.4F, widthEnd * 2.4F, glow, glow, alphaStart * 0.30F, alphaEnd * 0.30F);
        FxGeometry.ribbon(frame.b(), frame.cam(), frame.L(), frame.U(), pts,
                widthStart, widthEnd, core, core, alphaStart, alphaEnd);
    }

    /**
     * Quadratic Bezier through apex as the control point; t 0.5 gives 0.25a + 0.5apex + 0.25b.
     */
    private static Vec3 arc(Vec3 a, Vec3 apex, Vec3 b, float t) {
        float u = 1.0F - t;
        return a.scale(u * u).add(apex.scale(2.0F * u * t)).add(b.scale(t * t));
    }

    /**
     * Derivative of arc at t, not normalized; callers that divide by it check its length or
     * normalize through drone or beetle, which return on zero.
     */
    private static Vec3 arcTangent(Vec3 a, Vec3 apex, Vec3 b, float t) {
        return apex.subtract(a).scale(2.0F * (1.0F - t)).add(b.subtract(apex).scale(2.0F * t));
    }

    /**
     * Smoothstep 3t^2 - 2t^3 for t in 0..1: 0.25 gives about 0.156, 0.5 gives 0.5, with zero slope
     * at both ends.
     */
    private static float smooth(float t) {
        return t * t * (3.0F - 2.0F * t);
    }
}
