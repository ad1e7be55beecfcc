/*
 * Draws the Flying-type ability effects. draw picks one effect by key. Each effect builds a Scene
 * (anchor entity, partial tick, current time, and the cast's birth time as now minus age), returns
 * when there is no level or the glare strength is near zero, usually culls its bounds with
 * FxGeometry.visible, then composes FxGeometry primitives. Effects that strike foes take them from
 * AuraProcFx.targets(), at most eight. Values that must outlive one frame, like cast-start
 * positions, landings, a held foe or the diving bird, live in static maps and are matched to a
 * cast when birth times lie within three ticks.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flying-type ability effects: feathers, gusts, blades of wind, the lance drill,
 * the hurricane and the raptor kettle.
 *
 * <p>Some effects are stateful: positions and times seen at the start of a cast
 * (take-off spots, landings, the foe held by an aerial rush, which bird dives)
 * are remembered per cast and matched up again by their birth time.
 */
final class CastFlying {

    /**
     * Holds no instance state; every member is static.
     */
    private CastFlying() {}

    // ── Palette ────────────────────────────────────────────────────────────
    private static final int WHITE = 0xFFF6F8FF;
    private static final int SKY = 0xFFA9D8F5;
    private static final int LAVENDER = 0xFFC9C2F7;
    private static final int PERIWINKLE = 0xFF8F82E0;

    /**
     * STORM only tints the outer ends of the hurricane bands, BEAK only the raptor's bill, and the
     * CLOD pair only the thrown clods and ground shards.
     */
    private static final int STORM = 0xFF7480C4;
    private static final int BEAK = 0xFFFFD98A;
    private static final int CLOD = 0xFF8C6C4E;
    private static final int CLOD_DARK = 0xFF4A3828;

    /**
     * Shared unit axes. Vec3 is immutable, so one instance serves every call.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /**
     * Distance from the eye used in the own view. Flurry shafts whose root lies within 1.3 of the
     * eye are skipped, and ground runs start this far out from the caster.
     */
    private static final float CLEAR_OF_OWN_EYES = 1.5F;
    /**
     * Largest distance from the cast point at which foe() accepts an entity. It is compared
     * squared, as 576.
     */
    private static final double REACH = 24;
    /**
     * Cap on how many entries of AuraProcFx.targets() an effect treats as struck; later entries
     * are ignored.
     */
    private static final int MAX_STRUCK = 8;

    /**
     * Height above the floor, measured at the start of a Talon Snatch, above which the foe counts
     * as airborne and the snatch turns into a slam.
     */
    private static final double AIRBORNE = 0.45;

    // ── Storage ────────────────────────────────────────────────────────────

    private record Mark(Vec3 pos, double born, float value) {}

    /**
     * A foe held by an Aerial Rush launch: its entity id and the birth time of the launching cast.
     */
    private record Lock(int foe, double born) {}

    /** Which bird of the kettle stooped this time, remembered while it falls. */
    private record Dive(double born, int index) {}

    /**
     * Per-frame context. tall is the anchor's bounding-box height, or 1.8 times the scale without
     * the entity; sub is the partial tick; now is game time plus sub; born is now minus age; own
     * is true only when the local player is the anchor and SelfView reports its body hidden.
     */
    private record Scene(ClientLevel level, Entity self, float tall, float sub,
                         double now, double born, boolean own) {}

    /**
     * Mark records keyed by markKey(entity, salt). pos is a remembered spot and value a number
     * whose meaning depends on the salt. Salts 1 and 2 are the Talon Snatch start height and
     * landing age, 3 the Barrel Roll start, 4 the Updraft ejection spot, 5 the Aerial Rush foe
     * start, and 6 the Aerial Spike landing age.
     */
    private static final Map<Long, Mark> MARKS = new HashMap<>();
    /**
     * Held foe per anchor id. remember() writes it on an Aerial Rush launch, and the follow-up
     * cuts read it.
     */
    private static final Map<Integer, Lock> LOCKS = new HashMap<>();
    /**
     * Diving-bird choice per anchor id, kept by diveIndex().
     */
    private static final Map<Integer, Dive> DIVES = new HashMap<>();
    /**
     * When MARKS or LOCKS reaches this size, stale entries are dropped first, and the map is
     * cleared if it is still full. DIVES is simply cleared.
     */
    private static final int MEMORY_CAP = 96;
    /**
     * Four hundred ticks. When a map is full, entries whose birth time is farther than this from
     * the new one count as stale.
     */
    private static final double MEMORY_TICKS = 20.0 * 20.0;
    /**
     * Tolerance in ticks for treating two birth times as the same cast. born is recomputed every
     * frame from now and age, so matching uses a window rather than equality.
     */
    private static final double SAME_CAST = 3.0;

    // ══════════════════════════════════════════════════════════════════════
    // Feather Flurry
    // ══════════════════════════════════════════════════════════════════════

    private static final double FLURRY_REACH = 10.0;
    /**
     * Tangent of 30 degrees. A lateral weight of ±1 added to a unit aim vector fans sprayed shafts
     * up to 30 degrees either side. The vertical weight is cut to 0.35 of that, so the spray is
     * flatter than it is wide.
     */
    private static final double FLURRY_SPREAD = Math.tan(Math.toRadians(30));
    /**
     * Shafts per volley. At most 16 are aimed (two per struck foe, with MAX_STRUCK at 8), so at
     * least 6 always spray into the cone.
     */
    private static final int FLURRY_FEATHERS = 22;
    /**
     * Ticks a shaft takes to reach its destination once its launch delay has passed.
     */
    private static final float FLURRY_FLIGHT = 3.6F;

    /**
     * Half-width factors of a feather from root to tip, one per node of the vane sheet in
     * feather(). The vane is narrow at the root, widest 40% along and pinched almost to nothing at
     * the tip.
     */
    private static final float[] VANE = new float[]{0.30F, 0.85F, 1.00F, 0.90F, 0.60F, 0.12F};

    // ══════════════════════════════════════════════════════════════════════
    // Talon Snatch
    // ══════════════════════════════════════════════════════════════════════

    private static final float TALON_SWOOP = 1.4F;
    /**
     * The grip starts closing at 0.7 of this (0.98 ticks) and takes this long to close. The foe's
     * clench flare starts at TALON_SWOOP plus 0.6 of it.
     */
    private static final float TALON_CLOSE = 1.4F;

    // ══════════════════════════════════════════════════════════════════════
    // Updraft
    // ══════════════════════════════════════════════════════════════════════

    private static final double UPDRAFT_ALLIES = 6;
    /**
     * At most this many allies get a thermal, the caster counted among them. The nearest ones win
     * after sorting.
     */
    private static final int MAX_LIFTED = 6;
    /**
     * Rising streams per lifted ally, spaced about 2.1 radians apart with jitter.
     */
    private static final int THERMAL_STREAMS = 3;

    // ══════════════════════════════════════════════════════════════════════
    // Barrel Roll
    // ══════════════════════════════════════════════════════════════════════

    private static final float ROLL_TICKS = 9;
    /**
     * Samples per wing-tip trail. Each sample is where the tip was at an earlier moment of the
     * roll.
     */
    private static final int ROLL_TRAIL = 16;
    /**
     * Flight feathers at the tip of each rolling wing.
     */
    private static final int TIP_FEATHERS = 3;

    // ══════════════════════════════════════════════════════════════════════
    // Aerial Rush
    // ══════════════════════════════════════════════════════════════════════

    private static final float JUGGLE_GAP = 5;
    /**
     * A follow-up cut only uses the remembered foe when its launch lies between 0.5 and this many
     * ticks earlier. JUGGLE_GAP is the spacing used to number the cuts: time since launch divided
     * by it, rounded.
     */
    private static final double LOCK_MEMORY = 70;

    // ══════════════════════════════════════════════════════════════════════
    // Sky Lance
    // ══════════════════════════════════════════════════════════════════════

    private static final double LANCE_MIN = 13;
    /**
     * The lance runs at least LANCE_MIN, is stretched to pass 1.5 beyond the farthest struck foe
     * along its line, and is never longer than this.
     */
    private static final double LANCE_MAX = 20;
    /**
     * Ticks for the head to cover the whole reach.
     */
    private static final float LANCE_FLIGHT = 4;

    /**
     * Nodes of the twisting sheet left along the lance's path.
     */
    private static final int BORE_NODES = 18;
    /**
     * Full drill length at scale 1. While the head has flown less than this, the drill is drawn
     * only flown + 0.2 long.
     */
    private static final float DRILL_LENGTH = 3.6F;
    private static final float DRILL_RADIUS = 0.62F;
    /**
     * Helix turns over the full drill length. The pitch halves as the drill loosens.
     */
    private static final float DRILL_TURNS = 3.5F;
    /**
     * Spin in radians per tick of every flute. The exit strands on pierced foes spin at half this
     * rate.
     */
    private static final float DRILL_SPIN = 1.6F;
    /**
     * Flutes spaced evenly round the axis, 120 degrees apart. pierced() uses the same count for
     * its exit strands.
     */
    private static final int DRILL_FLUTES = 3;
    private static final int FLUTE_NODES = 22;
    private static final int CORE_NODES = 8;
    /**
     * Nodes of the thread each flute sheds once the head has flown past a full drill length.
     */
    private static final int SHED_NODES = 8;

    /**
     * Nodes per spiralling exit strand on a pierced foe.
     */
    private static final int EXIT_NODES = 9;

    // ══════════════════════════════════════════════════════════════════════
    // Tempest Dive
    // ══════════════════════════════════════════════════════════════════════

    private static final double DIVE_REACH_MIN = 5.25;
    /**
     * Blast radius. It starts at DIVE_REACH_MIN, widens to 0.3 beyond the nearest edge of the
     * farthest struck foe, and is capped here.
     */
    private static final double DIVE_REACH_MAX = 7.0;
    /**
     * Ticks for the downpour streaks to fall. They are gone by 1.4 times this.
     */
    private static final float DOWNBURST_FALL = 2.5F;
    private static final int DOWNBURST_STREAKS = 8;
    /**
     * Segments in the ground ring of the gust front.
     */
    private static final int GUST_FRONT = 28;

    // ══════════════════════════════════════════════════════════════════════
    // Hurricane
    // ══════════════════════════════════════════════════════════════════════

    private static final double HURRICANE_MIN = 7.0;
    /**
     * Storm radius. It runs from HURRICANE_MIN out to 0.4 beyond the farthest struck foe's nearest
     * edge, and is capped here.
     */
    private static final double HURRICANE_MAX = 11.0;
    /**
     * Spiral arms, a quarter turn apart.
     */
    private static final int BANDS = 4;
    private static final int BAND_NODES = 12;
    private static final int FUNNEL_STRANDS = 6;
    private static final int FUNNEL_NODES = 14;
    /**
     * Clods circling the eye.
     */
    private static final int HURRICANE_DEBRIS = 14;

    // ══════════════════════════════════════════════════════════════════════
    // Sky Sovereign and Sky Dive
    // ══════════════════════════════════════════════════════════════════════

    /** One entry per bird of the kettle: the kettle time whose bearing its dive is drawn at. */
    static final int[] DIVE_TICKS = {20, 35, 50};

    static final double SOVEREIGN_REACH = 10.0;

    /**
     * Kettle circle: birds fly this high above the cast point, bobbing by ±0.35.
     */
    static final float KETTLE_HEIGHT = 7.5F;
    /**
     * Radius of the kettle circle. Birth streams widen out to it.
     */
    static final float KETTLE_RADIUS = 4.5F;
    /**
     * Radians per tick that the kettle turns. At 0.08 a full circle takes about 78.5 ticks.
     */
    static final float KETTLE_TURN = 0.08F;
    /**
     * Wingspan passed to raptor(). Newborn birds start at 40% of it.
     */
    static final float RAPTOR_SPAN = 2.6F;

    /**
     * Tick at which a bird's birth stream reaches its kettle spot and the bird switches to
     * circling.
     */
    static final float RAPTOR_BIRTH = 14.0F;
    static final float PEEL_TICKS = 5.0F;
    /**
     * The diving bird starts this high above the cast point, and PLUNGE_SIDE out along its kettle
     * bearing.
     */
    static final float PLUNGE_TOP = 3.5F;
    static final float PLUNGE_SIDE = 2.6F;

    /**
     * Ticks of the dive from top to ground. The feather burst and the outward gusts begin when it
     * ends.
     */
    private static final float PLUNGE_TICKS = 2.0F;
    /**
     * A new cast for the same anchor within this many ticks after the last one takes the next
     * bird.
     */
    private static final double DIVE_GAP = 25;

    /**
     * Strands in the rising column under the caster.
     */
    private static final int COLUMN_STRANDS = 5;
    private static final int COLUMN_NODES = 8;
    /**
     * Nodes per bird's birth stream.
     */
    private static final int STREAM_NODES = 10;

    // ══════════════════════════════════════════════════════════════════════
    // Dispatch
    // ══════════════════════════════════════════════════════════════════════

    static boolean draw(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Every effect takes the same arguments. An unknown key draws nothing and returns false.
        // Any listed key returns true, even when the effect itself bails out and draws nothing
        // this frame.
        switch (key) {
            case "flying.feather_flurry" -> featherFlurry(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.talon_snatch"   -> talonSnatch(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.updraft"        -> updraft(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.barrel_roll"    -> barrelRoll(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.aerial_rush"    -> aerialRush(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.aerial_spike"   -> aerialSpike(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.sky_lance"      -> skyLance(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.tempest_dive"   -> tempestDive(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.hurricane"      -> hurricane(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.sky_sovereign"  -> skySovereign(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "flying.sky_dive"       -> skyDive(b, cam, L, U, at, yaw, sc, p, fade, age);
            default -> {
                return false;
            }
        }
        return true;
    }

    // ══════════════════════════════════════════════════════════════════════
    // Feather Flurry
    // ══════════════════════════════════════════════════════════════════════

    private static void featherFlurry(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                      Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Every effect starts this way. No level means no Scene, and a glare strength below 0.01
        // means there is nothing worth drawing.
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        // The aim follows yaw and the anchor's live pitch. across is horizontal, and rise
        // completes a frame round the aim; both are used to offset spawn points and hit spots.
        Vec3 aim = look(yaw, FxAbilities.ANCHOR_PITCH_LIVE);
        Vec3 across = perpendicular(aim);
        Vec3 rise = aim.cross(across).normalize();
        Vec3 eye = at.add(0, eyeHeight(w, sc), 0);
        // In the own view, shafts start a fixed 2 blocks ahead of the eye so they do not spawn
        // inside the camera. Otherwise the offset scales with sc.
        Vec3 origin = w.own()
                ? eye.add(aim.scale(2.0)).subtract(rise.scale(0.35))
                : eye.add(aim.scale(0.45 * sc)).subtract(rise.scale(0.35 * sc));

        // Shafts aim at the foes listed first. Only the first MAX_STRUCK of them count.
        List<Entity> foes = AuraProcFx.targets();
        int struck = Math.min(foes.size(), MAX_STRUCK);

        // Reach far enough to cover every struck foe.
        double reach = FLURRY_REACH;
        // Example: a foe whose chest is 14 away raises reach from 10 to 14. This also lengthens
        // the flight of every missed shaft, since misses fly a fraction of reach.
        for (int i = 0; i < struck; i++) {
            reach = Math.max(reach, chest(foes.get(i), w.sub()).distanceTo(origin));
        }
        // Culls against a cube of side 2·(reach + 1) centred on the origin.
        if (!FxGeometry.visible(origin.x - reach - 1, origin.y - reach - 1, origin.z - reach - 1,
                origin.x + reach + 1, origin.y + reach + 1, origin.z + reach + 1)) return;

        // The seed combines the anchor id with the yaw's bits, so a different yaw gives a
        // different spray pattern and a different stagger.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 31 + Float.floatToIntBits(yaw);
        float length = 0.8F * sc;
        float half = 0.15F * sc;

        for (int j = 0; j < FLURRY_FEATHERS; j++) {
            // The first two shafts per struck foe fly at the foes; the rest spray into a cone.
            Entity foe = j < struck * 2 ? foes.get(j % struck) : null;
            // Launch delay from flurryDelay(). t is flight progress: negative before launch, above
            // 1 after landing.
            float delay = flurryDelay(j, seed);
            float t = (age - delay) / FLURRY_FLIGHT;
            if (t < 0) continue;

            Vec3 dest;
            // A hit lands at the foe's chest. It is jittered across in proportion to the foe's
            // width (at least 0.5) and up and down in proportion to its height, so several shafts
            // on one foe spread over its body.
            if (foe != null) {
                float wide = Math.max(0.5F, foe.getBbWidth());
                dest = chest(foe, w.sub())
                        .add(across.scale((hash(j, seed, 4) - 0.5) * wide * 0.7))
                        .add(rise.scale((hash(j, seed, 5) - 0.5) * foe.getBbHeight() * 0.45));
            } else {
                // A miss picks a point in the cone ahead. h is the horizontal weight, and v is the
                // vertical weight cut to 0.35. The shaft flies 0.8 of reach plus a small hashed
                // extra along that direction.
                double h = hash(j, seed, 1) * 2 - 1;
                double v = (hash(j, seed, 2) * 2 - 1) * 0.35;
                Vec3 spray = aim.add(across.scale(h * FLURRY_SPREAD))
                        .add(rise.scale(v * FLURRY_SPREAD)).normalize();
                dest = origin.add(spray.scale(reach * (0.8 + 0.22 * hash(j, seed, 6))));
            }

            Vec3 path = dest.subtract(origin);
            double dist = path.length();
            // Destinations closer than 0.6 to the origin are skipped. This also keeps dir from
            // dividing by a near-zero length.
            if (dist < 0.6) continue;
            Vec3 dir = path.scale(1 / dist);

            // Quadratic ease-out: t 0.5 gives travel 0.75, so shafts leave fast and slow into
            // their target. Once t passes 1, the tip rests at dest.
            float u = Math.min(1, t);
            float travel = 1 - (1 - u) * (1 - u);
            Vec3 tip = origin.add(path.scale(travel));
            // The shaft keeps a fixed length behind its tip, so it appears at the origin already
            // at full length.
            Vec3 root = tip.subtract(dir.scale(length));
            // In the own view, shafts whose root lies within 1.3 of the eye are skipped so they do
            // not cover the camera.
            if (w.own() && root.distanceTo(eye) < CLEAR_OF_OWN_EYES - 0.2) continue;

            // Shafts that hit fade after landing; misses fade out late in their flight.
            float alpha = foe != null
                    ? strength * (1 - smooth((age - delay - FLURRY_FLIGHT) / 2.5F))
                    : strength * (1 - smooth((t - 0.7F) / 0.3F));
            // Example of the miss fade: t 0.85 gives smooth(0.5) = 0.5, half strength. A hit stays
            // at full strength until landing, then fades over 2.5 ticks.
            if (alpha < 0.02F) continue;

            if (t < 1) {
                // A slipstream behind each shaft while it flies.
                double trail = Math.min(dist * travel, 2.6 * sc);
                // The slipstream is never longer than the distance already flown and is capped at
                // 2.6·sc. Slipstreams under 0.25 are not drawn.
                if (trail > 0.25) {
                    FxGeometry.ribbon(b, cam, L, U,
                            new Vec3[]{root.subtract(dir.scale(trail)), root},
                            0.020F * sc, 0.17F * sc, SKY, WHITE, 0f, 0.55F * alpha);
                }
            }
            // Roll about the shaft. Landed hits freeze their roll at the landing time, while the
            // others keep turning with age. The j·1.7 term puts the shafts out of step.
            double roll = (foe != null && t >= 1 ? delay + FLURRY_FLIGHT : age) * 0.8 + j * 1.7;
            Vec3 p1 = perpendicular(dir);
            // p1 and p2 span the plane across the shaft. side turns in that plane by roll, so the
            // vane twists as it flies.
            Vec3 p2 = dir.cross(p1).normalize();
            Vec3 side = p1.scale(Math.cos(roll)).add(p2.scale(Math.sin(roll)));
            feather(b, cam, L, U, root, tip, side, half, LAVENDER, WHITE, 0.92F * alpha);
        }

        // Each struck foe gets its hit burst when its first shaft lands.
        for (int i = 0; i < struck; i++) {
            // Foe i is targeted by shafts i and i + struck, so its burst starts when the earlier
            // of the two lands. Example: delays 0.4 and 1.1 give arrival at 0.4 + 3.6 = 4.0 ticks.
            float arrive = Math.min(flurryDelay(i, seed), flurryDelay(i + struck, seed))
                    + FLURRY_FLIGHT;
            // featherHit receives k running from 0 to 1 over the four ticks after arrival, and
            // draws only inside that window.
            featherHit(b, cam, L, U, foes.get(i), w.sub(), (age - arrive) / 4.0F,
                    seed + i, strength);
        }
    }

    /** Launch delay of one shaft, so the volley leaves staggered. */
    private static float flurryDelay(int j, int seed) {
        // Sum of two hash draws weighted 1.3 and 0.3 and keyed on the shaft index and seed.
        // featherFlurry calls this both for each shaft's launch and for each foe's hit timing, so
        // the two stay in step only while both use this method.
        return 1.3F * hash(j, seed, 1) + 0.3F * hash(j, seed, 3);
    }

    /** Puff, rising streak and a few tumbling feathers on a struck foe. */
    private static void featherHit(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Entity foe, float sub, float k, int seed, float strength) {
        // k is the burst's progress. Outside 0..1 the burst is either not yet due or already over.
        if (k < 0 || k > 1) return;
        float left = 1 - k;
        float wide = Math.max(0.5F, foe.getBbWidth());
        float tall = foe.getBbHeight();
        // big scales the burst with foe width. Foes 0.6 wide or narrower give 1, and a foe 1.2
        // wide gives 2.
        float big = Math.max(1, wide / 0.6F);
        Vec3 feet = foe.getPosition(sub);
        Vec3 heart = feet.add(0, tall * 0.55, 0);

        FxGeometry.puff(b, cam, L, U, heart.x, heart.y, heart.z, (0.45F + 0.5F * k) * big,
                WHITE, SKY, 0.5F * left * strength, 14);

        // A rising streak from near the feet, through the chest, to above the head. It climbs a
        // further 0.6 as k grows.
        FxGeometry.ribbon(b, cam, L, U,
                new Vec3[]{feet.add(0, 0.1, 0), heart,
                        heart.add(0, tall * 0.5 + 0.5 + 0.6 * k, 0)},
                0.55F * big, 0.06F * big, SKY, WHITE, 0.15F * left * strength, 0.70F * left * strength);
        for (int i = 0; i < 3; i++) {
            double a = hash(i, seed, 41) * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double reach = (0.4 + 0.9 * ease(k)) * big;
            // Feathers are thrown out and up, then fall. The vertical term 0.6k − 0.9k² peaks at k
            // = 1/3 (+0.1) and ends at −0.3.
            Vec3 at = heart.add(out.scale(reach)).add(0, 0.6 * k - 0.9 * k * k, 0);
            // Each feather tumbles in the vertical plane of its throw direction, 2.1 radians out
            // of step with the next.
            double tumble = k * 6.0 + i * 2.1;
            Vec3 along = out.scale(Math.cos(tumble)).add(UP.scale(Math.sin(tumble)));
            Vec3 side = out.cross(UP).normalize();
            float len = 0.32F * big;
            feather(b, cam, L, U, at.subtract(along.scale(len * 0.5)),
                    at.add(along.scale(len * 0.5)), side, 0.07F * big, WHITE, WHITE, 0.8F * left * strength);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Talon Snatch
    // ══════════════════════════════════════════════════════════════════════

    private static void talonSnatch(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        // The live target. Without one, the claw still swoops to a point 2.4·sc ahead, but no slam
        // or flare is drawn.
        Entity foe = foe(w.level(), FxAbilities.TARGET_ID_LIVE, at);
        Vec3 fwd = forward(yaw);
        Vec3 feet = foe != null ? foe.getPosition(w.sub()) : at.add(fwd.scale(2.4 * sc));
        // With a foe, forward is turned horizontally toward it. flat() keeps the yaw direction
        // when the foe is straight above or below.
        if (foe != null) fwd = flat(feet.subtract(at), fwd);
        Vec3 across = leftOf(fwd);

        float foeTall = foe != null ? foe.getBbHeight() : 1.6F;
        float foeWide = foe != null ? Math.max(0.5F, foe.getBbWidth()) : 0.6F;
        float big = Math.max(1, foeWide / 0.6F);
        // Foot size is at least 0.95·sc and grows with the foe: a foe 1.0 wide gives 0.85 + 0.4 =
        // 1.25.
        float size = Math.max(0.95F * sc, foeWide * 0.85F + 0.4F);

        // With no foe, id −1 still keys the marks, and the seed uses it too.
        int foeId = foe != null ? foe.getId() : -1;
        double floor = floorUnder(w.level(), feet.x, feet.y, feet.z);
        // Salt 1 stores the foe's height above the floor on the cast's first frame. Later frames
        // of the same cast get that first record back, so slam reflects the starting height.
        Mark first = mark(foeId, 1, w.born(), feet, (float) (feet.y - floor));
        // A foe already more than AIRBORNE (0.45) above the floor when the snatch began is slammed
        // rather than carried off.
        boolean slam = foe != null && first.value() > AIRBORNE;
        Mark landed = slam ? seen(foeId, 2, w.born()) : null;
        // The landing is stored once, on the first frame after 0.5 ticks where the foe is within
        // 0.3 of the floor. Its value is the age at that moment, which later frames use to time
        // the release and impact.
        if (slam && landed == null && age > 0.5F && feet.y - floor < 0.3) {
            landed = mark(foeId, 2, w.born(), new Vec3(feet.x, floor, feet.z), age);
        }

        if (!visibleAround(at, feet, 3 + size, Math.max(w.tall(), foeTall) + 5)) return;
        long seed = FxAbilities.ANCHOR_ID_LIVE * 43L + foeId;

        // hold is where the foot grips: 0.7 of the way up the foe, plus a little more for the
        // foot's size.
        Vec3 hold = feet.add(0, foeTall * 0.7 + size * 0.2, 0);
        // The swoop starts above and behind the caster, higher in the own view. It bends 1.4·sc
        // above the midpoint of a quadratic Bezier toward hold.
        Vec3 start = at.add(0, w.tall() + (w.own() ? 3.2 : 2.4) * sc, 0)
                .subtract(fwd.scale(1.4 * sc));
        Vec3 bend = start.lerp(hold, 0.5).add(0, 1.4 * sc, 0);

        float swoop = clamp01(age / TALON_SWOOP);
        float grip = clamp01((age - TALON_CLOSE * 0.7F) / TALON_CLOSE);
        // Release timing: for a slam, 3 ticks after the stored landing, or from age 7 if it has
        // not landed yet; without a slam, from age 4.5. lift is squared, so the foot lingers
        // before pulling away.
        float release = slam
                ? (landed != null ? (age - landed.value()) / 3.0F : (age - 7.0F) / 3.0F)
                : (age - 4.5F) / 3.0F;
        release = clamp01(release);
        float lift = release * release;

        Vec3 ankle;
        Vec3 travel;
        // During the swoop, the ankle follows the smoothstepped Bezier and travel is its tangent.
        // travel falls back to forward when the tangent vanishes.
        if (swoop < 1) {
            float e = swoop * swoop * (3 - 2 * swoop);
            ankle = bezier(start, bend, hold, e);
            Vec3 tangent = bezierTangent(start, bend, hold, e);
            travel = tangent.lengthSqr() < 1.0E-6 ? fwd : tangent.normalize();
        } else {
            // After the swoop, the foot rises by up to 1.8·size and draws back 0.6·size as lift
            // grows.
            ankle = hold.add(0, 1.8 * lift * size, 0).subtract(fwd.scale(0.6 * lift * size));
            // A slam drives the grip down into the ground; otherwise it carries on forward.
            travel = slam ? DOWN.add(fwd.scale(0.3)).normalize() : fwd.add(0, -0.4, 0).normalize();
        }

        // The wake fades over the three ticks after the swoop ends.
        float wakeAlpha = strength * (1 - smooth((age - TALON_SWOOP) / 3.0F));
        if (wakeAlpha > 0.02F && swoop > 0.05F) {
            int nodes = 8;
            Vec3[] pts = new Vec3[nodes];
            // The wake covers the last 0.75 of the curve behind the foot. It is resampled on 8
            // nodes with the same smoothstep as the foot, so it ends exactly at the foot.
            float from = Math.max(0, swoop - 0.75F);
            for (int j = 0; j < nodes; j++) {
                float u = from + (swoop - from) * j / (nodes - 1);
                pts[j] = bezier(start, bend, hold, u * u * (3 - 2 * u));
            }
            FxGeometry.ribbon(b, cam, L, U, pts, 0.06F * size, 0.95F * size, SKY, WHITE, 0f, 0.6F * wakeAlpha);
        }

        // The foot vanishes as release reaches 1. The claws also reopen with release, through
        // grip·(1 − release).
        float footAlpha = strength * (1 - release);
        if (footAlpha > 0.02F) {
            talon(b, cam, L, U, ankle, fwd, across, travel, size,
                    grip * (1 - release), seed, footAlpha);
        }

        // A soft flare on the foe when the grip closes.
        float clench = (age - TALON_SWOOP - TALON_CLOSE * 0.6F) / 3.0F;
        // clench runs from 0 to 1 between ages 2.24 and 5.24.
        if (foe != null && clench >= 0 && clench <= 1) {
            Vec3 heart = feet.add(0, foeTall * 0.55, 0);
            FxGeometry.puff(b, cam, L, U, heart.x, heart.y, heart.z,
                    (0.45F + 0.45F * clench) * foeWide + 0.3F, WHITE, SKY,
                    0.55F * (1 - clench) * strength, 14);
        }

        // slamBurst runs for five ticks from the stored landing age.
        if (landed != null) {
            slamBurst(b, cam, L, U, landed.pos(), big, (age - landed.value()) / 5.0F, seed, strength);
        }
    }

    /** One gripping bird's foot, sized off the foe rather than the caster. */
    private static void talon(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 ankle, Vec3 fwd, Vec3 across, Vec3 travel, float size,
                              float grip, long seed, float alpha) {
        // The knee sits back along travel and above the ankle, so the leg trails the motion.
        Vec3 knee = ankle.subtract(travel.scale(size * 1.1)).add(0, size * 0.7, 0);
        FxGeometry.cylinder(b, cam, knee, ankle, 0.18F * size, 0.12F * size, 8, PERIWINKLE, LAVENDER,
                0.60F * alpha, 0.85F * alpha);
        FxGeometry.puff(b, cam, L, U, knee.x, knee.y, knee.z, 0.50F * size, WHITE, LAVENDER, 0.35F * alpha, 14);
        FxGeometry.boulder(b, cam, ankle, 0.2F * size, 0.12F * size, 0.2F * size, 0.15F,
                seed, Math.atan2(fwd.z, fwd.x), LAVENDER, PERIWINKLE, 0.85F * alpha);

        // Three front toes and one back toe, each ending in a claw that closes with the grip.
        for (int k = -1; k <= 2; k++) {
            // k −1, 0 and 1 are front toes fanned −0.5, 0 and 0.5 radians from forward. k 2 is the
            // shorter back toe.
            boolean back = k == 2;
            double spread = back ? 0 : k * 0.5;
            Vec3 lay = back ? fwd.scale(-1) : fwd.scale(Math.cos(spread)).add(across.scale(Math.sin(spread)));
            // Toes point 0.35 downward from their lay direction.
            Vec3 toe = lay.add(0, -0.35, 0).normalize();
            Vec3 knuckle = ankle.add(toe.scale((back ? 0.36F : 0.55F) * size));
            FxGeometry.cylinder(b, cam, ankle, knuckle, 0.08F * size, 0.06F * size, 6, LAVENDER, WHITE,
                    0.85F * alpha, 0.9F * alpha);
            // Each claw tip moves from open (ahead and slightly down) to shut (curled back and
            // under) as grip goes from 0 to 1.
            Vec3 open = knuckle.add(lay.scale(0.32 * size)).add(0, -0.16 * size, 0);
            Vec3 shut = knuckle.subtract(lay.scale(0.12 * size)).add(0, -0.42 * size, 0);
            FxGeometry.fang(b, cam, knuckle, open.lerp(shut, grip), lay.scale(0.10 * size).add(0, 0.05 * size, 0),
                    0.075F * size, SKY, alpha);
        }
    }

    /** The impact where a snatched foe is slammed down. */
    private static void slamBurst(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 spot, float big, float k, long seed, float strength) {
        // k is progress over five ticks. out eases outward, so the ring and streaks spread fast,
        // then settle.
        if (k < 0 || k > 1) return;
        float left = 1 - k;
        float out = ease(k);
        int s = (int) seed;

        FxGeometry.disc(b, cam, spot.add(0, 0.05, 0), UP, (0.6F + 1.5F * out) * big, 20,
                WHITE, SKY, 0.65F * left * strength, 0f);

        for (int i = 0; i < 5; i++) {
            double a = hash(i, s, 21) * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Streak length grows with out. Streaks still under 0.2 early in the burst are
            // skipped.
            double length = (1.3 + 1.3 * hash(i, s, 22)) * big * out;
            if (length < 0.2) continue;
            int nodes = 5;
            Vec3[] pts = new Vec3[nodes];
            float[] widths = new float[nodes];
            int[] colors = new int[nodes];
            float[] alphas = new float[nodes];
            for (int j = 0; j < nodes; j++) {
                float u = j / (nodes - 1f);
                // Each streak arches up to 0.3 in the middle and flattens as the burst ends.
                pts[j] = spot.add(dir.scale(0.3 * big + length * u))
                        .add(0, 0.12 + 0.3 * Math.sin(Math.PI * u) * left, 0);
                widths[j] = (0.6F - 0.45F * u) * big;
                colors[j] = FxGeometry.lerpColor(WHITE, SKY, u);
                alphas[j] = 0.8F * left * strength * (1 - 0.6F * u);
            }
            FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
        }

        for (int i = 0; i < 5; i++) {
            double a = hash(i, s, 23) * Math.PI * 2;
            double d = (0.4 + 1.5 * hash(i, s, 24)) * big * out;
            // Clods rise by 4·k·(1−k) scaled by a hashed factor and big. They are highest
            // mid-burst and back near the ground at k 1.
            double up = 4.0 * k * left * (0.8 + 0.8 * hash(i, s, 25)) * big;
            float chunk = (0.10F + 0.08F * hash(i, s, 26)) * big;
            FxGeometry.boulder(b, cam, spot.add(Math.cos(a) * d, 0.10 + up, Math.sin(a) * d),
                    chunk, chunk * 0.8F, chunk, 0.4F, seed * 13 + i, a + k * 3.0, CLOD, CLOD_DARK,
                    0.9F * left * strength);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Updraft
    // ══════════════════════════════════════════════════════════════════════

    private static void updraft(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        // Culls a box reaching two blocks past the ally radius sideways, 3 below and 7 above.
        double span = UPDRAFT_ALLIES + 2;
        if (!FxGeometry.visible(at.x - span, at.y - 3, at.z - span,
                at.x + span, at.y + 7, at.z + span)) return;

        double floor = floorUnder(w.level(), at.x, at.y, at.z);
        // Nearest allies within UPDRAFT_ALLIES, the caster included, at most MAX_LIFTED of them.
        List<LivingEntity> allies = alliesNear(w.level(), w.self(), at,
                UPDRAFT_ALLIES, MAX_LIFTED);
        List<Entity> foes = AuraProcFx.targets();
        int struck = Math.min(foes.size(), MAX_STRUCK);

        // lane counts every ally, the caster too, and then carries on through the foes.
        // Neighbouring runs therefore bow to alternate sides.
        int lane = 0;
        for (LivingEntity ally : allies) {
            // The caster gets a thermal but no ground run to itself.
            if (ally != w.self()) {
                groundRun(b, cam, L, U, w, at, floor, ally.getPosition(w.sub()),
                        age, lane, strength);
            }
            lane++;
            thermal(b, cam, L, U, w, ally, age, strength);
        }

        for (int i = 0; i < struck; i++) {
            Entity foe = foes.get(i);
            groundRun(b, cam, L, U, w, at, floor, foe.getPosition(w.sub()), age, lane++, strength);
            // Each struck foe gets a run from the caster and a column blasting up under it.
            ejection(b, cam, L, U, w, foe, age, strength);
        }
    }

    /**
     * A gust running along the ground from the caster to {@code to}, bowed to one
     * side or the other by lane.
     */
    private static void groundRun(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Scene w, Vec3 at, double floor, Vec3 to, float age, int lane, float strength) {
        double dx = to.x - at.x;
        double dz = to.z - at.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // The run starts 1.5 out in the own view so it does not pass under the camera, otherwise
        // 0.4. Targets closer than that plus 0.4 get no run.
        double from = w.own() ? CLEAR_OF_OWN_EYES : 0.4;
        if (d < from + 0.4) return;

        Vec3 dir = new Vec3(dx / d, 0, dz / d);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Arrival time grows with distance: 1.2 ticks plus 2.4 at the full ally radius. An ally 3
        // away is reached at 1.2 + 1.2 = 2.4 ticks.
        float arrive = 1.2F + 2.4F * (float) (d / UPDRAFT_ALLIES);
        float head = clamp01(age / arrive);
        // The run fades out over 2.5 ticks, starting 1.5 ticks after arrival.
        float alpha = 0.75F * strength * (1 - smooth((age - arrive - 1.5F) / 2.5F));
        if (alpha < 0.02F || head < 0.05F) return;

        // Sideways bow of 0.12 per block, up to 0.8, with its sign set by lane parity.
        double bow = (lane % 2 == 0 ? 1 : -1) * Math.min(0.8, d * 0.12);
        int nodes = 8;
        Vec3[] pts = new Vec3[nodes];
        float[] widths = new float[nodes];
        int[] colors = new int[nodes];
        float[] alphas = new float[nodes];
        // The visible piece spans 0.55 of the path behind its head, so it travels as a short gust
        // rather than a growing line.
        float tail = Math.max(0, head - 0.55F);
        double lastY = floor;
        for (int j = 0; j < nodes; j++) {
            float u = tail + (head - tail) * j / (nodes - 1f);
            double r = from + (d - from) * u;
            double x = at.x + dir.x * r + side.x * bow * Math.sin(Math.PI * u);
            double z = at.z + dir.z * r + side.z * bow * Math.sin(Math.PI * u);
            // Follow the ground; where none is found, hold the last height.
            double y = SustainKit.groundNear(w.level(), x, lastY, z);
            if (Double.isNaN(y)) y = lastY;
            lastY = y;
            float k = j / (nodes - 1f);
            pts[j] = new Vec3(x, y + 0.3, z);
            // The run is narrow and faint at its tail and widest and brightest at its head.
            widths[j] = 0.10F + 0.5F * k;
            colors[j] = FxGeometry.lerpColor(SKY, WHITE, k);
            alphas[j] = alpha * k;
        }
        FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
    }

    /**
     * One lifted ally: rising streams around the body with rings travelling up
     * them, and a breathing disc under the feet.
     */
    private static void thermal(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Scene w, LivingEntity ally, float age, float strength) {
        // Streams grow in over four ticks from 1.5 ticks, and fade between 19 and 25 ticks.
        float rise = smooth((age - 1.5F) / 4.0F);
        float life = strength * rise * (1 - smooth((age - 19.0F) / 6.0F));
        if (life < 0.02F) return;

        Vec3 feet = ally.getPosition(w.sub());
        float wide = Math.max(0.5F, ally.getBbWidth());
        float tall = ally.getBbHeight();
        float big = Math.max(1, wide / 0.6F);
        boolean ownBody = w.own() && ally == w.self();
        double ground = floorUnder(w.level(), feet.x, feet.y, feet.z);
        // In the own view the streams stand 1.5 out, so they ring the camera instead of passing
        // through it.
        double radius = ownBody ? 1.5 : wide * 0.5 + 0.35;
        // Height is measured from the ground under the ally, not its feet. An ally in the air gets
        // a column reaching up to it and 1.4·big above its head.
        double height = feet.y - ground + tall + 1.4 * big;
        int id = ally.getId();

        for (int s = 0; s < THERMAL_STREAMS; s++) {
            // Streams start about 2.1 radians apart, jittered by the ally's id, and slowly circle
            // with age.
            double a = s * 2.1 + hash(s, id, 31) * 0.9 + age * 0.04;
            double x = feet.x + Math.cos(a) * radius;
            double z = feet.z + Math.sin(a) * radius;
            FxGeometry.tendril(b, cam, L, U, x, ground + 0.05, z, (float) height * rise, 0.22F * big,
                    age * 0.3F + s * 2.2F, 0.42F * big, SKY, WHITE, 0.7F * life, 10);

            // A ring travelling up the stream, so the column is seen to rise.
            float t = Mth.frac((age + s * 2.7F) / 6.0F);
            // Each ring climbs over six ticks, with the streams offset by 2.7 ticks. sin(π·t)
            // fades it in at the bottom and out at the top.
            double y0 = ground + 0.1 + t * height * 0.85;
            FxGeometry.ribbon(b, cam, L, U,
                    new Vec3[]{new Vec3(x, y0, z), new Vec3(x, y0 + 1.2 * big, z)},
                    0.30F * big, 0.04F * big, WHITE, WHITE, 0.85F * life * Mth.sin(Mth.PI * t), 0f);
        }

        // No breathing disc is drawn under the caster's own body in the own view.
        if (!ownBody) {
            float breathe = 0.88F + 0.12F * Mth.sin(age * 0.6F + id);
            FxGeometry.disc(b, cam, feet.add(0, 0.06, 0), UP,
                    (wide * 0.5F + 0.6F) * breathe, 22, WHITE, SKY, 0.6F * life, 0f);
        }
    }

    /** A column of wind shooting up under a foe, with clods thrown from the ground. */
    private static void ejection(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Scene w, Entity foe, float age, float strength) {
        // Lasts ten ticks from the cast and runs on age directly, with no fade-in.
        float k = age / 10.0F;
        if (k > 1) return;
        float left = 1 - k;

        Vec3 feet = foe.getPosition(w.sub());
        // The column stays where the foe stood when the cast began.
        Mark first = mark(foe.getId(), 4, w.born(), feet, 0f);
        // Ground is searched under the spot stored by salt 4, so a foe thrown up leaves the column
        // standing where it first stood.
        double ground = floorUnder(w.level(), first.pos().x, first.pos().y, first.pos().z);
        Vec3 base = new Vec3(first.pos().x, ground, first.pos().z);
        float wide = Math.max(0.5F, foe.getBbWidth());
        float tall = foe.getBbHeight();
        float big = Math.max(1, wide / 0.6F);
        // The column shoots up to 3.6·big over three ticks and widens toward its top.
        float shoot = ease(Math.min(1, age / 3.0F));

        FxGeometry.cylinder(b, cam, base.add(0, 0.05, 0),
                base.add(0, 0.05 + 3.6 * shoot * big, 0),
                0.30F * big, (0.5F + 0.6F * shoot) * big, 12, WHITE, SKY, 0.75F * left * strength, 0f);

        int seed = foe.getId() * 7;
        for (int i = 0; i < 3; i++) {
            double a = hash(i, seed, 51) * Math.PI * 2;
            double d = (0.3 + 0.9 * k) * big;
            // Clods rise by 5·k·(1−k) and spread outward as k grows.
            double up = 5.0 * k * left * (0.8 + 0.5 * hash(i, seed, 52)) * big;
            float chunk = (0.09F + 0.06F * hash(i, seed, 53)) * big;
            FxGeometry.boulder(b, cam, base.add(Math.cos(a) * d, 0.1 + up, Math.sin(a) * d),
                    chunk, chunk * 0.8F, chunk, 0.4F, seed * 31L + i, a + k * 4.0, CLOD, CLOD_DARK,
                    0.9F * left * strength);
        }

        // The two side ribbons are offset along L flattened to the horizontal, one on each side of
        // the foe.
        Vec3 lane = horizontalLeft(L);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 off = lane.scale(s * (wide * 0.5 + 0.15));
            // Their low end stays 1.2 below the foe's feet but never below ground, so the ribbons
            // stretch as the foe is lifted.
            Vec3 lo = new Vec3(feet.x, Math.max(ground, feet.y - 1.2), feet.z).add(off);
            Vec3 hi = feet.add(off.scale(0.7)).add(0, tall + 0.6, 0);
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{lo, hi}, 0.08F * big, 0.32F * big,
                    SKY, WHITE, 0f, 0.7F * left * strength);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Barrel Roll
    // ══════════════════════════════════════════════════════════════════════

    private static void barrelRoll(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        Entity self = w.self();
        // Girth has a floor of 0.6, and scale is girth over 0.6. A caster 1.2 wide draws
        // everything twice as large.
        float girth = self != null ? Math.max(0.6F, self.getBbWidth()) : 0.6F * sc;
        float scale = girth / 0.6F;
        float tall = w.tall();

        // Where the roll began, so the trail runs from there to the body now.
        Mark start = mark(FxAbilities.ANCHOR_ID_LIVE, 3, w.born(), at, 0f);
        // right is the negation of leftOf(forward).
        Vec3 fwd = forward(yaw);
        Vec3 right = leftOf(fwd).scale(-1);
        Vec3 mid = at.add(0, tall * 0.5, 0);
        // from is the stored roll start at mid-height, and mid is the body now at mid-height.
        Vec3 from = start.pos().add(0, tall * 0.5, 0);
        if (!visibleAround(from, mid, 3.5 * scale, 3 * scale)) return;

        // Tip reach is fixed at 2.1 in the own view, so the trails clear the camera.
        float tipReach = w.own() ? 2.1F : girth * 0.35F + 1.3F * scale;
        float wingAlpha = strength * (1 - smooth((age - ROLL_TICKS) / 3.0F));
        // Wings are drawn only when the body is shown. The trails still appear in the own view.
        if (!w.own() && wingAlpha > 0.02F) {
            double roll = rollAngle(age);
            for (int s = -1; s <= 1; s += 2) {
                // The wing direction turns in the plane of right and up by the roll angle. s flips
                // it for the other wing.
                Vec3 out = right.scale(Math.cos(roll))
                        .subtract(UP.scale(Math.sin(roll))).scale(s);
                rollWing(b, cam, L, U, mid, out, fwd, girth, scale, wingAlpha);
            }
        }

        // Trails of the wing tips, which show the loop of the roll.
        float trailAlpha = strength * (1 - smooth((age - ROLL_TICKS + 1.0F) / 4.0F));
        if (trailAlpha > 0.02F && age > 0.3F) {
            Vec3 eye = mid.add(0, tall * 0.35, 0);
            // The trails cover at most the last ROLL_TICKS − 2 = 7 ticks of the roll.
            float oldest = Math.max(0, age - ROLL_TICKS + 2.0F);
            for (int s = -1; s <= 1; s += 2) {
                Vec3[] pts = new Vec3[ROLL_TRAIL];
                float[] widths = new float[ROLL_TRAIL];
                int[] colors = new int[ROLL_TRAIL];
                float[] alphas = new float[ROLL_TRAIL];
                for (int j = 0; j < ROLL_TRAIL; j++) {
                    float u = j / (ROLL_TRAIL - 1f);
                    float when = oldest + (age - oldest) * u;
                    // The body's past position is interpolated linearly between start and now by
                    // when/age. age is above 0.3 here, so the ratio is defined.
                    Vec3 center = from.lerp(mid, when / age);
                    double roll = rollAngle(when);
                    Vec3 out = right.scale(Math.cos(roll))
                            .subtract(UP.scale(Math.sin(roll))).scale(s);
                    pts[j] = center.add(out.scale(tipReach));
                    widths[j] = (0.05F + 0.25F * u) * scale;
                    colors[j] = FxGeometry.lerpColor(PERIWINKLE, WHITE, u);
                    // In the own view, points nearer than 1.5 to the eye are hidden, fading in
                    // fully by 2.0.
                    float clear = w.own() ? clamp01(((float) pts[j].distanceTo(eye) - 1.5F) / 0.5F) : 1f;
                    // u^0.8 fades the old end of each trail.
                    alphas[j] = 0.85F * trailAlpha * (float) Math.pow(u, 0.8) * clear;
                }
                FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
            }
        }

        // The launch burst at the start point runs for five ticks.
        float k = age / 5.0F;
        if (k <= 1) {
            float e = ease(k);
            // In the own view, the burst is hidden until the body has moved a block from the start
            // and reaches full by 1.8, so it does not burst round the camera.
            float clear = w.own() ? clamp01(((float) from.distanceTo(mid) - 1.0F) / 0.8F) : 1f;
            float a = 0.7F * (1 - k) * strength * clear;
            if (a > 0.02F) {
                // A burst of air at the starting point, opening to the side away from the roll.
                Vec3 mouth = from.subtract(right.scale((0.5 + 1.5 * e) * scale));
                FxGeometry.cylinder(b, cam, from, mouth,
                        0.22F * scale, (0.45F + 0.9F * e) * scale, 14, WHITE, SKY, a, 0f);
                FxGeometry.puff(b, cam, L, U, from.x, from.y, from.z, 0.6F * scale, WHITE, SKY, 0.45F * a, 14);
            }
        }
    }

    /** One full turn, eased so it slows at the end. */
    private static double rollAngle(float age) {
        // Quadratic ease-out over ROLL_TICKS. Age 4.5 gives u 0.5 and 2π·0.75, which is 270
        // degrees. From age 9 it stays at a full turn.
        float u = clamp01(age / ROLL_TICKS);
        return Math.PI * 2 * (1 - (1 - u) * (1 - u));
    }

    /** One blade-wing, root at the midriff, leading edge first. */
    private static void rollWing(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 mid, Vec3 out, Vec3 fwd, float girth, float scale, float alpha) {
        // The root sits 0.35 of girth out from the midriff, and the wing reaches 1.3·scale beyond
        // it.
        Vec3 root = mid.add(out.scale(girth * 0.35));
        Vec3 tip = root.add(out.scale(1.3 * scale));
        int n = 5;
        Vec3[] pts = new Vec3[n];
        Vec3[] sides = new Vec3[n];
        float[] half = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        for (int i = 0; i < n; i++) {
            float u = i / (n - 1f);
            // The root end is pulled back 0.18·scale along forward, tapering to nothing at the
            // tip, which gives a swept outline.
            pts[i] = root.lerp(tip, u).subtract(fwd.scale(0.18 * scale * (1 - u)));
            sides[i] = fwd;
            half[i] = (0.42F - 0.30F * u) * scale;
            colors[i] = FxGeometry.lerpColor(WHITE, SKY, u);
            alphas[i] = 0.72F * alpha;
        }
        FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);

        // Leading edge.
        FxGeometry.ribbon(b, cam, L, U,
                new Vec3[]{root.add(fwd.scale(0.2 * scale)), tip.add(fwd.scale(0.06 * scale))},
                0.12F * scale, 0.04F * scale, WHITE, WHITE, 0.9F * alpha, 0.8F * alpha);

        // normal is the wing's face direction. Crossing each feather's direction with it keeps the
        // feathers flat in the wing plane.
        Vec3 normal = out.cross(fwd).normalize();
        for (int i = 0; i < TIP_FEATHERS; i++) {
            // Feathers sit at 62, 79 and 96 percent of the span, each swept back and pointing
            // further outward than the one before.
            Vec3 base = root.lerp(tip, 0.62 + 0.17 * i);
            Vec3 dir = fwd.scale(-0.85).add(out.scale(0.35 + 0.25 * i)).normalize();
            Vec3 side = dir.cross(normal).normalize();
            feather(b, cam, L, U, base, base.add(dir.scale((0.5 + 0.08 * i) * scale)),
                    side, 0.09F * scale, LAVENDER, WHITE, 0.85F * alpha);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Aerial Rush
    // ══════════════════════════════════════════════════════════════════════

    private static void aerialRush(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        int anchor = FxAbilities.ANCHOR_ID_LIVE;
        // A cast with a target is the launch; the target is remembered for the follow-up cuts.
        if (FxAbilities.TARGET_ID_LIVE >= 0) {
            // remember() ignores repeats within the same cast, so the lock keeps the launch's
            // birth time.
            remember(anchor, FxAbilities.TARGET_ID_LIVE, w.born());
            Entity foe = foe(w.level(), FxAbilities.TARGET_ID_LIVE, at);
            // Launch frames return here even when the foe is gone or out of reach, so they never
            // draw a follow-up cut.
            if (foe != null) rushLaunch(b, cam, L, U, w, at, forward(yaw), foe, age, strength);
            return;
        }

        // Without a target: a follow-up cut on the remembered foe, numbered by the time since the launch.
        Lock lock = LOCKS.get(anchor);
        if (lock == null) return;
        // Example: a cut born 12 ticks after the launch gives hit round(12/5) = 2. Anything under
        // 0.5 or over 70 ticks after the launch draws nothing.
        double since = w.born() - lock.born();
        if (since < 0.5 || since > LOCK_MEMORY) return;
        Entity foe = foe(w.level(), lock.foe(), at);
        // The held foe must still exist, not be removed, and lie within REACH of this cast point.
        if (foe == null) return;
        juggleCut(b, cam, L, U, w, foe, Math.max(1, (int) Math.round(since / JUGGLE_GAP)), age, strength);
    }

    /** The launching cut: blades swung up through the foe and wind rising under it. */
    private static void rushLaunch(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Scene w, Vec3 at, Vec3 fallback, Entity foe, float age, float strength) {
        Vec3 feet = foe.getPosition(w.sub());
        // Salt 5 keeps the foe's spot at launch, so the rising wind and disc stay on the ground it
        // was lifted from.
        Mark first = mark(foe.getId(), 5, w.born(), feet, 0f);
        float wide = Math.max(0.5F, foe.getBbWidth());
        float tall = foe.getBbHeight();
        float big = Math.max(1, wide / 0.6F);
        // Culls round both the launch spot and the foe now, with room for its height plus 4.
        if (!visibleAround(first.pos(), feet, 2.5 * big, tall + 4)) return;

        // toward runs horizontally from the caster to the launch spot. If the two coincide, the
        // yaw direction is used.
        Vec3 toward = flat(first.pos().subtract(at), fallback);
        Vec3 axis = leftOf(toward);
        Vec3 heart = feet.add(0, tall * 0.5, 0);
        float radius = tall * 0.5F + 0.9F * big;
        float swing = ease(age / 3.0F);
        float bladeAlpha = strength * (1 - smooth((age - 3.0F) / 4.0F));
        if (bladeAlpha > 0.02F) {
            for (int echo = 0; echo < 2; echo++) {
                // phi sweeps from −1.6 to 1.5 radians as the swing eases over three ticks, turning
                // the blade from pointing down to pointing up through the foe. The dimmer second
                // pass trails by 0.6 radians.
                double phi = -1.6 + 3.1 * swing - echo * 0.6;
                Vec3 lead = toward.scale(-Math.cos(phi)).add(UP.scale(Math.sin(phi)));
                FxGeometry.crescentBlade(b, cam, heart, axis, lead, radius, 0.6F * big, 120.0F,
                        echo == 0 ? WHITE : LAVENDER, (echo == 0 ? 0.9F : 0.45F) * bladeAlpha);
            }
        }

        double ground = floorUnder(w.level(), first.pos().x, first.pos().y, first.pos().z);
        Vec3 spot = new Vec3(first.pos().x, ground + 0.05, first.pos().z);
        float riseAlpha = strength * (1 - smooth((age - 4.0F) / 5.0F));
        if (riseAlpha > 0.02F) {
            Vec3 lane = horizontalLeft(L);
            for (int i = -1; i <= 1; i++) {
                Vec3 lo = spot.add(lane.scale(i * wide * 0.45));
                Vec3 hi = feet.add(lane.scale(i * wide * 0.3)).add(0, tall * (0.3 + 0.2 * (1 - Math.abs(i))), 0);
                // Ribbons shorter than 0.3 are skipped.
                if (hi.y - lo.y < 0.3) continue;
                FxGeometry.ribbon(b, cam, L, U, new Vec3[]{lo, lo.lerp(hi, 0.6), hi}, 0.12F * big, 0.5F * big,
                        SKY, WHITE, 0.15F * riseAlpha, 0.75F * riseAlpha);
            }
        }

        // The ground disc widens and fades over six ticks.
        float k = age / 6.0F;
        if (k <= 1) {
            FxGeometry.disc(b, cam, spot, UP, (0.5F + 1.1F * ease(k)) * big, 18, WHITE, SKY,
                    0.6F * (1 - k) * strength, 0f);
        }
    }

    /** One follow-up cut on the held foe; each hit comes from a new side and burns brighter. */
    private static void juggleCut(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Scene w, Entity foe, int hit, float age, float strength) {
        // Each cut lasts six ticks.
        if (age > 6.0F) return;
        float wide = Math.max(0.5F, foe.getBbWidth());
        float tall = foe.getBbHeight();
        float big = Math.max(1, wide / 0.6F);
        Vec3 feet = foe.getPosition(w.sub());
        Vec3 heart = feet.add(0, tall * 0.55, 0);
        if (!visibleAround(feet, heart, 2.5 * big, tall + 1.5)) return;

        int id = foe.getId();
        // Successive hits step round the foe by the golden angle.
        double around = hit * 2.399963 + id * 0.37;
        // Example: hit 2 on id 0 comes from 4.8 radians and hit 3 from 7.2, about 0.9 after
        // wrapping, so successive cuts do not line up.
        Vec3 from = new Vec3(Math.cos(around), 0, Math.sin(around));
        Vec3 flank = from.cross(UP).normalize();
        // The tilt of the cut plane flips sign from hit to hit. Its size is 0.35 plus a hashed
        // part per hit.
        double tilt = ((hit & 1) == 0 ? 1 : -1) * (0.35 + 0.45 * hash(hit, id, 3));
        Vec3 axis = flank.scale(Math.cos(tilt)).add(UP.scale(Math.sin(tilt)));
        Vec3 across = axis.cross(from).normalize();
        // Heat and radius stop growing at ten hits. The colour moves from LAVENDER toward WHITE,
        // and the radius grows 4% per hit, 40% at most.
        float heat = Math.min(1, hit / 10.0F);
        // The blade sweeps from −1.5 to 1.5 radians over two ticks.
        double psi = -1.5 + 3.0 * ease(age / 2.0F);
        Vec3 lead = from.scale(Math.cos(psi)).add(across.scale(Math.sin(psi)));
        float bladeAlpha = strength * (1 - smooth((age - 1.8F) / 2.5F));
        float radius = (wide * 0.5F + 0.6F * big) * (1 + 0.04F * Math.min(hit, 10));
        if (bladeAlpha > 0.02F) {
            FxGeometry.crescentBlade(b, cam, heart, axis, lead, radius, 0.5F * big, 110.0F,
                    FxGeometry.lerpColor(LAVENDER, WHITE, heat), 0.9F * bladeAlpha);
        }

        // The slash mark appears at 0.8 ticks and fades over three.
        float cut = (age - 0.8F) / 3.0F;
        if (cut >= 0 && cut <= 1) {
            double reach = tall * 0.45 + wide * 0.4;
            Vec3[] pts = {heart.subtract(across.scale(reach)), heart.add(from.scale(0.12)),
                    heart.add(across.scale(reach))};
            FxGeometry.strand(b, cam, L, U, pts, new float[]{0.02F, 0.24F * big, 0.02F},
                    new int[]{SKY, WHITE, SKY}, new float[]{0f, 0.95F * (1 - cut) * strength, 0f});
            FxGeometry.puff(b, cam, L, U, heart.x, heart.y, heart.z, (0.35F + 0.45F * cut) * big,
                    WHITE, SKY, 0.5F * (1 - cut) * strength, 12);
        }

        // A short flick from below the feet, lasting four ticks.
        float flick = age / 4.0F;
        if (flick <= 1) {
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{feet.add(0, -0.9 * big, 0), feet.add(0, 0.1, 0)},
                    0.4F * big, 0.06F * big, SKY, WHITE, 0.1F * (1 - flick) * strength,
                    0.65F * (1 - flick) * strength);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Aerial Spike
    // ══════════════════════════════════════════════════════════════════════

    private static void aerialSpike(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        // Needs the caster entity, because its position drives the landing and the streaks.
        if (w == null || w.self() == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        Entity self = w.self();
        Vec3 feet = self.getPosition(w.sub());
        float wide = Math.max(0.5F, self.getBbWidth());
        float tall = self.getBbHeight();
        float big = Math.max(1, wide / 0.6F);
        double floor = floorUnder(w.level(), feet.x, feet.y, feet.z);
        int id = self.getId();
        // Remember when and where the caster touches down.
        Mark landed = seen(id, 6, w.born());
        // Stored once per cast, on the first frame the caster is within 0.3 of the floor. Its
        // value is the age at that moment.
        if (landed == null && feet.y - floor < 0.3) {
            landed = mark(id, 6, w.born(), new Vec3(feet.x, floor, feet.z), age);
        }
        if (!visibleAround(at, feet, 3 * big, tall + 3)) return;

        // The chop's orientation is fixed per caster id, not per cast.
        double around = hash(id, 0, 61) * Math.PI * 2;
        Vec3 axis = new Vec3(Math.cos(around), 0, Math.sin(around));
        Vec3 side = new Vec3(-axis.z, 0, axis.x);
        Vec3 top = at.add(0, tall * 0.5, 0);
        float chopAlpha = strength * (1 - smooth((age - 2.0F) / 3.0F));
        if (chopAlpha > 0.02F) {
            // psi goes from 1.9 to −0.4 radians over two ticks, swinging the blade downward.
            double psi = 1.9 - 2.3 * ease(age / 2.0F);
            Vec3 lead = side.scale(Math.cos(psi)).add(UP.scale(Math.sin(psi)));
            FxGeometry.crescentBlade(b, cam, top, axis, lead, tall * 0.5F + 1.3F * big, 0.75F * big, 120.0F,
                    WHITE, 0.92F * chopAlpha);
        }

        // Streaks from where the spike began down to the body now.
        Vec3 now = feet.add(0, tall * 0.5, 0);
        float streakAlpha = strength * (1 - smooth((age - 3.0F) / 4.0F));
        // Streaks appear only while the caster is more than 0.3 below the height the spike began
        // at.
        if (top.y - now.y > 0.3 && streakAlpha > 0.02F) {
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{top.add(0, tall * 0.4, 0), now}, 0.15F * big, 1.0F * big,
                    SKY, WHITE, 0f, 0.7F * streakAlpha);
            Vec3 lane = horizontalLeft(L);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 off = lane.scale(s * (wide * 0.5 + 0.25));
                FxGeometry.ribbon(b, cam, L, U, new Vec3[]{top.add(off).add(0, tall * 0.6, 0), now.add(off)},
                        0.03F * big, 0.14F * big, SKY, WHITE, 0f, 0.7F * streakAlpha);
            }
        }

        if (landed != null) {
            // The crater runs for five ticks from the landing age.
            crater(b, cam, landed.pos(), big, (age - landed.value()) / 5.0F, id, strength);
        }
    }

    /** The landing impact: a spreading bowl and thrown shards of ground. */
    private static void crater(VertexConsumer b, Vec3 cam, Vec3 spot, float big, float k, int seed, float strength) {
        if (k < 0 || k > 1) return;
        float left = 1 - k;
        float out = ease(k);
        // The radius widens from 0.6·big to 2.4·big as the impact eases out.
        FxGeometry.sphereBand(b, cam, spot.add(0, 0.02, 0), UP, (0.6F + 1.8F * out) * big, 0f, 0.75F, 2, 18,
                WHITE, SKY, 0.7F * left * strength, 0.12F * left * strength);
        for (int i = 0; i < 5; i++) {
            double a = hash(i, seed, 62) * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            double d = (0.5 + 1.4 * hash(i, seed, 63)) * big * out;
            // Shards arc up by 3.2·k·(1−k) and are highest half-way through.
            double lift = 3.2 * k * left * (0.7 + 0.6 * hash(i, seed, 64)) * big;
            Vec3 base = spot.add(dir.scale(d)).add(0, 0.08 + lift, 0);
            Vec3 tip = base.add(dir.scale(0.22 * big)).add(0, 0.3 * big, 0);
            FxGeometry.shard(b, cam, base, tip, 0.1F * big, CLOD, FxGeometry.lerpColor(CLOD, WHITE, 0.3F),
                    0.9F * left * strength);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Sky Lance
    // ══════════════════════════════════════════════════════════════════════

    private static void skyLance(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        Vec3 eye = at.add(0, eyeHeight(w, sc), 0);
        List<Entity> foes = AuraProcFx.targets();
        int struck = Math.min(foes.size(), MAX_STRUCK);

        // Aim at the first struck foe if there is one, otherwise along the look direction.
        Vec3 dir = look(yaw, FxAbilities.ANCHOR_PITCH_LIVE);
        // A first foe closer than 0.5 to the eye leaves the look direction unchanged.
        if (struck > 0) {
            Vec3 toFirst = chest(foes.get(0), w.sub()).subtract(eye);
            if (toFirst.lengthSqr() > 0.25) dir = toFirst.normalize();
        }
        Vec3 across = perpendicular(dir);
        Vec3 rise = dir.cross(across).normalize();

        // The origin is 1.6 ahead in the own view, otherwise 0.5·sc, and dropped a little below
        // the eye.
        Vec3 origin = w.own()
                ? eye.add(dir.scale(1.6)).subtract(rise.scale(0.3))
                : eye.add(dir.scale(0.5 * sc)).subtract(rise.scale(0.3 * sc));

        double reach = LANCE_MIN;
        for (int i = 0; i < struck; i++) {
            // Reach covers each foe's distance along the line plus 1.5: a foe 15 ahead gives 16.5.
            // The result is then capped at LANCE_MAX.
            reach = Math.max(reach, chest(foes.get(i), w.sub()).subtract(origin).dot(dir) + 1.5);
        }
        reach = Math.min(reach, LANCE_MAX);
        Vec3 end = origin.add(dir.scale(reach));
        if (!visibleAround(origin, end, 2.5, 2.5)) return;

        float flight = clamp01(age / LANCE_FLIGHT);
        // The head moves as flight^0.8, fast at first. At half the flight time it has covered
        // about 57% of reach.
        double headAt = reach * Math.pow(flight, 0.8);
        Vec3 head = origin.add(dir.scale(headAt));

        // The drill fades over three ticks from half a tick after arrival. Meanwhile the loose
        // value passed to drill grows from arrival over three ticks.
        float drillAlpha = strength * (1 - smooth((age - LANCE_FLIGHT - 0.5F) / 3.0F));
        if (drillAlpha > 0.02F) {
            drill(b, cam, L, U, head, dir, across, rise, (float) headAt,
                    smooth((age - LANCE_FLIGHT) / 3.0F), sc, age, drillAlpha);
        }
        // The bore is drawn even after the drill has faded, until every node has finished
        // spreading.
        bore(b, cam, origin, dir, across, rise, reach, headAt, age, sc, strength);

        // Each foe is pierced when the head passes its distance along the line.
        for (int i = 0; i < struck; i++) {
            Entity foe = foes.get(i);
            double along = chest(foe, w.sub()).subtract(origin).dot(dir);
            // This inverts the head's motion. along/reach = 0.5 gives pass = 4·0.5^1.25 ≈ 1.68
            // ticks, when the head is at half reach. Foes behind the origin or beyond reach clamp
            // to 0 or 4 ticks.
            float pass = LANCE_FLIGHT * (float) Math.pow(Mth.clamp(along / reach, 0, 1), 1.25);
            // pierced() runs for six ticks after the head passes.
            pierced(b, cam, L, U, foe, w.sub(), dir, across, rise,
                    (age - pass) / 6.0F, age, strength);
        }
    }

    /**
     * The drill head: a glowing core wrapped by three spinning helical flutes,
     * loosening and shedding threads once it has stopped.
     */
    private static void drill(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 head,
                              Vec3 dir, Vec3 across, Vec3 rise, float flown,
                              float loose, float sc, float age, float alpha) {
        // length grows with the distance flown up to the full drill length. It is under 0.5 only
        // at the very start of the flight.
        float full = DRILL_LENGTH * sc;
        float length = Math.min(full, flown + 0.2F);
        if (length < 0.5F) return;
        // Loosening widens the drill by up to 90% and halves the helix pitch, so the flutes open
        // out and slacken.
        double widest = DRILL_RADIUS * sc * (1 + 0.9F * loose);
        // pitch is in radians per block along the axis. With 3.5 turns over 3.6 blocks at sc 1 it
        // is about 6.1.
        double pitch = DRILL_TURNS * Math.PI * 2 / full * (1 - 0.5F * loose);
        double spin = age * DRILL_SPIN;
        // The core fades away completely as loose reaches 1.
        float coreAlpha = alpha * (1 - loose);

        Vec3[] axis = new Vec3[CORE_NODES];
        float[] glow = new float[CORE_NODES];
        float[] tight = new float[CORE_NODES];
        int[] tones = new int[CORE_NODES];
        float[] soft = new float[CORE_NODES];
        float[] hot = new float[CORE_NODES];
        for (int j = 0; j < CORE_NODES; j++) {
            float u = j / (CORE_NODES - 1f);
            // d is the distance back from the head. r follows (d/full)^0.85 and is zero at the
            // head, so the drill comes to a point.
            double d = (1 - u) * length;
            float r = (float) (widest * Math.pow(d / full, 0.85));
            axis[j] = head.subtract(dir.scale(d));
            // Two passes along the axis, a wide soft glow and a tight bright core, both brighter
            // toward the head.
            glow[j] = 2.2F * r + 0.08F * sc;
            tight[j] = 0.7F * r + 0.04F * sc;
            tones[j] = FxGeometry.lerpColor(SKY, WHITE, u);
            soft[j] = 0.4F * coreAlpha * (0.3F + 0.7F * u);
            hot[j] = 0.85F * coreAlpha * (0.2F + 0.8F * u);
        }
        FxGeometry.softStrand(b, cam, L, U, axis, glow, tones, soft);
        FxGeometry.softStrand(b, cam, L, U, axis, tight, tones, hot);

        // Shed threads appear only once flown exceeds the drill length by 0.2. They grow to at
        // most 1.5·sc.
        double shed = Math.min(1.5 * sc, flown - length);
        // rim is the radius at the drill's back end, where each thread starts.
        double rim = widest * Math.pow(length / full, 0.85);
        for (int f = 0; f < DRILL_FLUTES; f++) {
            // Each flute's phase is the spin plus its own third of a turn.
            double phase = spin + f * 2 * Math.PI / DRILL_FLUTES;

            Vec3[] pts = new Vec3[FLUTE_NODES];
            Vec3[] sides = new Vec3[FLUTE_NODES];
            float[] half = new float[FLUTE_NODES];
            int[] colors = new int[FLUTE_NODES];
            float[] alphas = new float[FLUTE_NODES];
            for (int j = 0; j < FLUTE_NODES; j++) {
                float u = j / (FLUTE_NODES - 1f);
                double d = (1 - u) * length;
                double r = widest * Math.pow(d / full, 0.85);
                // The angle winds back along the axis by pitch per block, which makes the helix.
                double a = phase - d * pitch;
                Vec3 radial = across.scale(Math.cos(a)).add(rise.scale(Math.sin(a)));
                Vec3 round = rise.scale(Math.cos(a)).subtract(across.scale(Math.sin(a)));
                // winding approximates the helix tangent, taking the radial slope as widest/full.
                // Crossing it with radial gives the sheet's side, so the flute lies flat across
                // the surface.
                Vec3 winding = dir.subtract(radial.scale(widest / full))
                        .add(round.scale(r * pitch));
                pts[j] = head.subtract(dir.scale(d)).add(radial.scale(r));
                sides[j] = radial.cross(winding).normalize();
                // Flute width grows with the local radius, plus a base of 0.04·sc at the point.
                half[j] = 0.04F * sc + 0.20F * (float) r;
                // The middle flute is tinted LAVENDER so it stands apart from the other two.
                colors[j] = FxGeometry.lerpColor(f == 1 ? LAVENDER : SKY, WHITE, u);
                alphas[j] = 0.85F * alpha * (0.55F + 0.45F * u);
            }
            FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);

            // Until enough distance has been flown, only the flutes are drawn.
            if (shed < 0.2) continue;

            // A thread unwinding behind each flute once the head has flown past its full length.
            Vec3[] tail = new Vec3[SHED_NODES];
            float[] widths = new float[SHED_NODES];
            int[] shades = new int[SHED_NODES];
            float[] fades = new float[SHED_NODES];
            for (int j = 0; j < SHED_NODES; j++) {
                float s = j / (SHED_NODES - 1f);
                double d = length + s * shed;
                // Threads keep the flute's angle at the back end, then twist on at half the pitch
                // while spreading out to 2.3 times rim.
                double a = phase - length * pitch - s * shed * pitch * 0.5;
                double r = rim * (1 + 1.3 * s);
                tail[j] = head.subtract(dir.scale(d))
                        .add(across.scale(Math.cos(a) * r))
                        .add(rise.scale(Math.sin(a) * r));
                // Threads thin and fade toward their far end.
                widths[j] = (0.30F - 0.22F * s) * sc;
                shades[j] = FxGeometry.lerpColor(SKY, PERIWINKLE, s);
                fades[j] = 0.5F * alpha * (1 - s);
            }
            FxGeometry.softStrand(b, cam, L, U, tail, widths, shades, fades);
        }

        // The head puff fades along with the core.
        FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, 0.45F * sc, WHITE, SKY,
                0.6F * coreAlpha, 14);
    }

    /** The twisting sheet left along the lance's path, spreading and fading after the head passes. */
    private static void bore(VertexConsumer b, Vec3 cam, Vec3 origin, Vec3 dir, Vec3 across,
                             Vec3 rise, double reach, double headAt, float age, float sc,
                             float strength) {
        // Nothing is drawn until the head is 0.8 from the origin.
        if (headAt < 0.8) return;
        Vec3[] pts = new Vec3[BORE_NODES];
        Vec3[] sides = new Vec3[BORE_NODES];
        float[] half = new float[BORE_NODES];
        int[] colors = new int[BORE_NODES];
        float[] alphas = new float[BORE_NODES];
        for (int j = 0; j < BORE_NODES; j++) {
            float u = j / (BORE_NODES - 1f);
            double s = headAt * u;
            // since is how long ago the head passed this node, using the same timing formula as
            // the pierced foes. The sheet widens and fades over the seven ticks after that.
            float since = age - LANCE_FLIGHT * (float) Math.pow(s / reach, 1.25);
            float spread = clamp01(since / 7.0F);
            // The twist follows distance along the line and slowly turns with age.
            double twist = s * 1.4 - age * 0.5;
            pts[j] = origin.add(dir.scale(s));
            sides[j] = across.scale(Math.cos(twist)).add(rise.scale(Math.sin(twist)));
            half[j] = (0.22F + 0.7F * spread) * sc;
            colors[j] = FxGeometry.lerpColor(WHITE, PERIWINKLE, spread);
            // min(1, 6u) fades in the first sixth of the sheet next to the origin.
            alphas[j] = 0.7F * strength * (1 - spread) * Math.min(1, u * 6);
        }
        FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);
    }

    /** The exit wound on a pierced foe: spiralling strands out of its back, a puff and a rising streak. */
    private static void pierced(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity foe,
                                float sub, Vec3 dir, Vec3 across, Vec3 rise, float k, float age,
                                float strength) {
        if (k < 0 || k > 1) return;
        float left = 1 - k;
        float out = ease(k);
        float wide = Math.max(0.5F, foe.getBbWidth());
        float tall = foe.getBbHeight();
        float big = Math.max(1, wide / 0.6F);
        Vec3 heart = foe.getPosition(sub).add(0, tall * 0.55, 0);
        // back lies half the foe's width past its chest, along the lance.
        Vec3 back = heart.add(dir.scale(wide * 0.5));
        double spin = age * DRILL_SPIN * 0.5;
        for (int f = 0; f < DRILL_FLUTES; f++) {
            Vec3[] pts = new Vec3[EXIT_NODES];
            float[] widths = new float[EXIT_NODES];
            int[] colors = new int[EXIT_NODES];
            float[] alphas = new float[EXIT_NODES];
            for (int j = 0; j < EXIT_NODES; j++) {
                float s = j / (EXIT_NODES - 1f);
                // Strands start 0.1·big out and lengthen to 2.7·big as the wound eases open,
                // spiralling 2.4 radians along their length.
                double d = (0.1 + (0.6 + 2.0 * out) * s) * big;
                double r = wide * 0.3 + (0.2 + 0.9 * out) * s * big;
                double a = spin + f * 2 * Math.PI / DRILL_FLUTES + s * 2.4;
                pts[j] = back.add(dir.scale(d))
                        .add(across.scale(Math.cos(a) * r))
                        .add(rise.scale(Math.sin(a) * r));
                widths[j] = (0.5F - 0.32F * s) * big;
                colors[j] = FxGeometry.lerpColor(WHITE, SKY, s);
                alphas[j] = 0.85F * left * strength * (1 - 0.7F * s);
            }
            FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
        }
        FxGeometry.puff(b, cam, L, U, heart.x, heart.y, heart.z, (0.4F + 0.4F * k) * big,
                WHITE, SKY, 0.5F * left * strength, 12);

        // lean is the lance direction flattened. A vertical lance gives no lean, because the
        // fallback is the zero vector.
        Vec3 lean = flat(dir, Vec3.ZERO).scale(0.35 * big);
        FxGeometry.ribbon(b, cam, L, U,
                new Vec3[]{heart.subtract(0, tall * 0.5, 0),
                        heart.add(lean), heart.add(lean.scale(1.6)).add(0, tall * 0.5 + 1.2 * out, 0)},
                0.5F * big, 0.05F * big, SKY, WHITE, 0.10F * left * strength, 0.75F * left * strength);
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tempest Dive
    // ══════════════════════════════════════════════════════════════════════

    private static void tempestDive(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        List<Entity> foes = AuraProcFx.targets();
        int struck = Math.min(foes.size(), MAX_STRUCK);

        double reach = DIVE_REACH_MIN;
        for (int i = 0; i < struck; i++) {
            // levelReach measures horizontally to the foe's box edge, so a large foe is covered
            // once its nearest side is.
            reach = Math.max(reach, levelReach(foes.get(i), at) + 0.3);
        }
        reach = Math.min(reach, DIVE_REACH_MAX);

        // Ground under the cast point, searched at its height and then 5 lower. It is NaN when
        // neither search finds ground.
        double floor = floorOrNaN(w.level(), at.x, at.y, at.z);
        // The gust front only spreads where the blast sphere reaches the ground.
        double height = Double.isNaN(floor) ? Double.MAX_VALUE : at.y - floor;
        // Radius of the circle where the blast sphere meets the ground: reach 7 at height 3 gives
        // √40 ≈ 6.3. With no ground, or ground beyond reach, it is 0.
        float footprint = height < reach
                ? (float) Math.sqrt(reach * reach - height * height)
                : 0;

        // The culling box extends one below the floor, or reach below the cast point when there is
        // no floor.
        double low = Double.isNaN(floor) ? at.y - reach : Math.min(floor, at.y) - 1;
        if (!FxGeometry.visible(at.x - reach - 1, low, at.z - reach - 1,
                at.x + reach + 1, at.y + w.tall() + 8, at.z + reach + 1)) return;

        // The seed is keyed on the anchor and the yaw's bits, as in the flurry.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 53 + Float.floatToIntBits(yaw);
        // Streaks fall to the floor, or to the cast height when there is none.
        downpour(b, cam, L, U, w, at, Double.isNaN(floor) ? at.y : floor, age, seed, strength);

        // A lower hemisphere swelling out to the reach.
        float bell = clamp01(age / 4.0F);
        if (bell < 1) {
            // The radius eases from 0.6 out to reach over four ticks, while the band fades.
            FxGeometry.sphereBand(b, cam, at, UP, (float) (0.6 + (reach - 0.6) * ease(bell)),
                    -Mth.HALF_PI, -0.15F, 3, 20, SKY, WHITE,
                    0.15F * (1 - bell) * strength, 0.6F * (1 - bell) * strength);
        }

        // Ground rings narrower than 0.6 are skipped.
        if (footprint > 0.6F) {
            gustFront(b, cam, w, at, floor, footprint, age, strength);
        }
        // plunge draws nothing without the caster entity.
        plunge(b, cam, L, U, w, at, yaw, age, strength);

        // Each foe is hammered later the farther it stands.
        for (int i = 0; i < struck; i++) {
            Entity foe = foes.get(i);
            double d = levelReach(foe, at);
            // Example: a foe at the edge of reach is hit at 3.2 ticks, and one right beside the
            // caster at 1 tick.
            float delay = 1 + 2.2F * (float) Math.min(1, d / reach);
            hammer(b, cam, L, U, foe, w.sub(), (age - delay) / 5.0F, seed + i, strength);
        }
    }

    /** Streaks falling from above the caster down to the ground. */
    private static void downpour(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Scene w, Vec3 at, double base, float age, int seed, float strength) {
        // fall is progress through DOWNBURST_FALL ticks.
        float fall = age / DOWNBURST_FALL;
        // Done once fall passes 1.4, which is 3.5 ticks.
        if (fall > 1.4F) return;

        double top = at.y + w.tall() + 7.0;
        // The own view keeps streaks at least 1.7 out, so they miss the camera.
        double inner = w.own() ? 1.7 : 0.4;
        // drain fades the streaks and shortens their tails between fall 1.0 and 1.4.
        float drain = 1 - smooth((fall - 1.0F) / 0.4F);
        for (int i = 0; i < DOWNBURST_STREAKS; i++) {
            // Golden-angle spacing with jitter spreads the eight streaks round the caster.
            double a = i * 2.399963 + hash(i, seed, 71) * 0.6;
            double r = inner + 1.1 * hash(i, seed, 72);
            // Each streak starts with a hashed lag of up to a quarter of the fall.
            float t = clamp01(fall - 0.25F * hash(i, seed, 73));
            // Heads accelerate downward as t² and reach the base at t 1.
            double headY = top - (top - base) * t * t;
            // Tails trail up to 3.2 behind, clipped at the top, and shrink as drain falls.
            double tailY = Math.min(top, headY + 3.2 * drain);
            float alpha = 0.85F * strength * drain;
            if (alpha < 0.02F || tailY - headY < 0.2) continue;
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            FxGeometry.ribbon(b, cam, L, U,
                    new Vec3[]{new Vec3(x, tailY, z), new Vec3(x, headY, z)},
                    0.03F, 0.32F, SKY, WHITE, 0f, alpha);
        }
    }

    /** A ring-shaped ridge of wind spreading outward along the ground. */
    private static void gustFront(VertexConsumer b, Vec3 cam, Scene w, Vec3 at, double floor, float footprint,
                                  float age, float strength) {
        // Starts at 1.5 ticks and runs for six. Frames at either end are excluded.
        float k = (age - 1.5F) / 6.0F;
        if (k <= 0 || k >= 1) return;
        float out = ease(k);
        // The radius eases from 0.6 out to the footprint.
        float radius = 0.6F + (footprint - 0.6F) * out;
        float alpha = 0.8F * strength * (1 - k * k);

        // Tall at first, flattening as it widens.
        double crest = 0.7 - 0.45 * out;
        double step = Math.PI * 2 / GUST_FRONT;
        Vec3 prev = null;
        Vec3 prevRadial = null;
        // Uses GUST_FRONT + 1 points, so the last span closes the ring back at angle 2π.
        for (int i = 0; i <= GUST_FRONT; i++) {
            double a = step * i;
            Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
            double x = at.x + radial.x * radius;
            double z = at.z + radial.z * radius;
            // Each point searches for ground near the floor height, so the ring follows slopes and
            // steps.
            double y = SustainKit.groundNear(w.level(), x, floor, z);
            if (Double.isNaN(y)) y = floor;
            Vec3 point = new Vec3(x, y + 0.03, z);
            if (prev != null) {
                FxGeometry.ridgeSpan(b, cam, prev, point,
                        prevRadial.scale(0.7), radial.scale(0.7),
                        new Vec3(prevRadial.x * 0.2, crest, prevRadial.z * 0.2),
                        new Vec3(radial.x * 0.2, crest, radial.z * 0.2),
                        WHITE, SKY, alpha, alpha);
            }
            prev = point;
            prevRadial = radial;
        }
    }

    /** Streaks from where the dive started down to the caster, and a rush cone while falling. */
    private static void plunge(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Scene w, Vec3 at, float yaw, float age, float strength) {
        Entity self = w.self();
        if (self == null) return;

        float tall = w.tall();
        float scale = Math.max(1, self.getBbWidth() / 0.6F);
        // startMid is mid-body at the cast point, and bodyMid is the caster now, also at
        // mid-height.
        Vec3 startMid = at.add(0, tall * 0.5, 0);
        Vec3 bodyMid = self.getPosition(w.sub()).add(0, tall * 0.5, 0);
        float life = strength * (1 - smooth((age - 9.0F) / 6.0F));
        if (life < 0.02F) return;

        // In the own view the streaks end 1.8 above mid-body, away from the camera.
        Vec3 lower = w.own() ? bodyMid.add(0, 1.8, 0) : bodyMid;
        // Streaks appear only once the caster has dropped more than 0.6 below the cast point.
        if (startMid.y - lower.y > 0.6) {
            Vec3 side = leftOf(forward(yaw));
            for (int s = -1; s <= 1; s += 2) {
                Vec3 off = side.scale(s * 0.4 * scale);
                FxGeometry.ribbon(b, cam, L, U,
                        new Vec3[]{startMid.add(off), startMid.lerp(lower, 0.5).add(off.scale(0.8)),
                                lower.add(off.scale(0.6))},
                        0.04F * scale, 0.4F * scale, PERIWINKLE, WHITE, 0.1F * life, 0.8F * life);
            }
        }

        // Only while the caster is actually falling.
        double falling = self.yo - self.getY();
        // yo is the previous tick's Y, so falling is the drop over the last tick. A drop of 0.6
        // gives rush 0.5. The cone is not drawn in the own view.
        if (!w.own() && falling > 0.25) {
            float rush = (float) Math.min(1, falling / 1.2);
            Vec3 nose = bodyMid.add(0, -tall * 0.55, 0);
            FxGeometry.cylinder(b, cam, nose, nose.add(0, tall + 1.4 * scale, 0),
                    0.2F * scale, (0.6F + 0.5F * rush) * scale,
                    14, WHITE, SKY, 0.7F * rush * life, 0f);
        }
    }

    /** A shaft of wind driven down onto a foe's head, splashing off its sides. */
    private static void hammer(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Entity foe, float sub, float k, int seed, float strength) {
        if (k < 0 || k > 1) return;
        float left = 1 - k;
        float wide = Math.max(0.5F, foe.getBbWidth());
        float tall = foe.getBbHeight();
        float big = Math.max(1, wide / 0.6F);
        Vec3 feet = foe.getPosition(sub);
        Vec3 crown = feet.add(0, tall + 0.1, 0);
        // drive = ease(3k) reaches the crown by a third of the run. The splash shows once drive
        // passes 0.99, near k 0.26.
        float drive = ease(k * 3.0F);

        Vec3 top = crown.add(0, 3.2 * big, 0);
        FxGeometry.cylinder(b, cam, top, top.lerp(crown, drive),
                0.15F * big, 0.6F * big, 10, SKY, WHITE,
                0.15F * left * strength, 0.8F * left * strength);
        if (drive < 0.99F) return;

        for (int i = 0; i < 3; i++) {
            double a = hash(i, seed, 81) * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Each splash runs from the crown, out past the foe's side at mid-height, down to the
            // ground.
            Vec3[] pts = {crown.add(out.scale(wide * 0.3)),
                    feet.add(out.scale(wide * 0.5 + 0.35 * big)).add(0, tall * 0.5, 0),
                    feet.add(out.scale(wide * 0.5 + 0.9 * big)).add(0, 0.1, 0)};
            FxGeometry.ribbon(b, cam, L, U, pts, 0.35F * big, 0.08F * big,
                    WHITE, SKY, 0.8F * left * strength, 0.2F * left * strength);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Hurricane
    // ══════════════════════════════════════════════════════════════════════

    private static void hurricane(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        List<Entity> foes = AuraProcFx.targets();
        int struck = Math.min(foes.size(), MAX_STRUCK);
        double reach = HURRICANE_MIN;
        for (int i = 0; i < struck; i++) {
            // Covers each struck foe's nearest edge plus 0.4, between 7 and 11.
            reach = Math.max(reach, levelReach(foes.get(i), at) + 0.4);
        }
        reach = Math.min(reach, HURRICANE_MAX);

        if (!FxGeometry.visible(at.x - reach - 1, at.y - 3, at.z - reach - 1,
                at.x + reach + 1, at.y + 12, at.z + reach + 1)) {
            return;
        }
        double floor = floorUnder(w.level(), at.x, at.y, at.z);

        // grown eases the storm in over eight ticks, and life fades it between 27 and 36 ticks.
        float grown = ease(age / 8.0F);
        float life = strength * (1 - smooth((age - 27.0F) / 9.0F));
        if (life < 0.02F) return;

        // The eye is wider in the own view, so the funnel clears the camera.
        float eye = w.own() ? 2.4F : 1.9F;
        // A shared turn keeps bands and funnel rotating together. The funnel uses it 1.7 times
        // faster.
        double turn = age * 0.13;

        bands(b, cam, w, at, floor, (float) reach, eye, turn, grown, life);
        funnel(b, cam, L, U, at, floor, eye, turn, grown, life);
        debris(b, cam, at, floor, (float) reach, eye, age, grown, life);

        for (int i = 0; i < struck; i++) {
            // Each struck foe gets an arm, except those standing inside the eye.
            suction(b, cam, L, U, w, at, floor, eye, foes.get(i), age, life);
        }
    }

    /** Spiral bands of wind along the ground, growing taller toward the eye. */
    private static void bands(VertexConsumer b, Vec3 cam, Scene w, Vec3 at, double floor, float reach,
                              float eye, double turn, float grown, float life) {
        // The outer end grows from the eye out to reach.
        float outer = eye + (reach - eye) * grown;

        for (int arm = 0; arm < BANDS; arm++) {
            Vec3[] pts = new Vec3[BAND_NODES];
            Vec3[] sides = new Vec3[BAND_NODES];
            float[] half = new float[BAND_NODES];
            int[] colors = new int[BAND_NODES];
            float[] alphas = new float[BAND_NODES];
            double lastY = floor;

            for (int j = 0; j < BAND_NODES; j++) {
                float u = j / (BAND_NODES - 1f);
                double r = outer + (eye - outer) * u;
                // Each arm spirals 2.6 radians inward from its outer end. The arms start a quarter
                // turn apart.
                double a = turn + arm * Math.PI / 2 + u * 2.6;
                double x = at.x + Math.cos(a) * r;
                double z = at.z + Math.sin(a) * r;
                // Ground is searched from the previous node's height. The last value is kept when
                // nothing is found.
                double y = SustainKit.groundNear(w.level(), x, lastY, z);
                if (Double.isNaN(y)) y = lastY;
                lastY = y;
                // Bands rise from 0.45 at the rim to 1.55 at the eye, scaled by growth. The sheet
                // is raised that high and given that same half-height.
                float tall = (0.45F + 1.1F * u) * grown;
                pts[j] = new Vec3(x, y + tall, z);
                sides[j] = UP;
                half[j] = tall;
                colors[j] = FxGeometry.lerpColor(STORM, WHITE, u);
                // smooth(6u) dims only the outer sixth, down to 30%.
                alphas[j] = 0.72F * life * (0.3F + 0.7F * smooth(u * 6));
            }
            FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);
        }
    }

    /** The funnel: strands spiralling up from the eye and widening with height. */
    private static void funnel(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                               double floor, float eye, double turn, float grown, float life) {
        // The funnel grows up to 9.5 high. Below a height of 0.5 nothing is drawn.
        float height = 9.5F * grown;
        if (height < 0.5F) return;

        for (int s = 0; s < FUNNEL_STRANDS; s++) {
            Vec3[] pts = new Vec3[FUNNEL_NODES];
            float[] widths = new float[FUNNEL_NODES];
            int[] colors = new int[FUNNEL_NODES];
            float[] alphas = new float[FUNNEL_NODES];
            for (int j = 0; j < FUNNEL_NODES; j++) {
                float v = j / (FUNNEL_NODES - 1f);
                // The radius starts at the eye and widens by up to 3.6 at the top along v^1.6, so
                // the funnel flares near its top.
                double r = eye + 3.6 * Math.pow(v, 1.6) * grown;
                double a = turn * 1.7 + s * Math.PI * 2 / FUNNEL_STRANDS + v * 3.2;
                pts[j] = new Vec3(at.x + Math.cos(a) * r, floor + 0.1 + v * height, at.z + Math.sin(a) * r);
                widths[j] = 0.55F + 0.9F * v;
                colors[j] = v < 0.5F
                        ? FxGeometry.lerpColor(LAVENDER, WHITE, v * 2)
                        : FxGeometry.lerpColor(WHITE, SKY, (v - 0.5F) * 2);
                // Strands fade in over the bottom sixth and fade out above 80% of the height.
                alphas[j] = 0.68F * life * smooth(v * 6) * (1 - smooth((v - 0.8F) / 0.2F));
            }
            FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
        }
    }

    /** Clods circling the eye, spiralling inward as they rise. */
    private static void debris(VertexConsumer b, Vec3 cam, Vec3 at, double floor, float reach,
                               float eye, float age, float grown, float life) {
        int seed = FxAbilities.ANCHOR_ID_LIVE * 59;
        for (int i = 0; i < HURRICANE_DEBRIS; i++) {
            // Each clod's start radius lies between just outside the eye and reach.
            float r0 = eye + 0.4F + (reach - eye - 0.4F) * hash(i, seed, 91);
            // Each clod cycles every 22 ticks from a hashed offset, rising and drawing inward as t
            // grows.
            float t = Mth.frac((age + hash(i, seed, 93) * 30) / 22.0F);
            double r = r0 * (1 - 0.45 * t);
            // Faster nearer the eye.
            double a = hash(i, seed, 94) * Math.PI * 2 + age * (0.5 / (0.6 + r * 0.25));
            double y = floor + 0.25 + t * 6.5 * grown;
            // sin(πt) fades clods in at the ground and out at the top of their climb.
            float alpha = 0.9F * life * Mth.sin(Mth.PI * t);
            if (alpha < 0.02F) continue;

            float chunk = 0.12F + 0.12F * hash(i, seed, 95);
            FxGeometry.boulder(b, cam, new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r),
                    chunk, chunk * 0.8F, chunk, 0.45F, seed * 17L + i, a + age * 0.3,
                    CLOD, CLOD_DARK, alpha);
        }
    }

    /** An arm of wind reaching out from the funnel and coiling up around a foe. */
    private static void suction(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Scene w,
                                Vec3 at, double floor, float eye, Entity foe, float age, float life) {
        Vec3 feet = foe.getPosition(w.sub());
        float wide = Math.max(0.5F, foe.getBbWidth());
        float tall = foe.getBbHeight();
        float big = Math.max(1, wide / 0.6F);

        // Foes inside the eye get no arm.
        double dx = feet.x - at.x;
        double dz = feet.z - at.z;
        // Being within 0.3 of the eye's edge counts as inside.
        if (dx * dx + dz * dz < (eye + 0.3) * (eye + 0.3)) return;
        double toward = Math.atan2(dz, dx);

        // The arm reaches out from tick 1 over four ticks.
        float reachOut = ease((age - 1.0F) / 4.0F);
        float alpha = 0.85F * life;
        if (alpha < 0.02F || reachOut <= 0) return;

        int armNodes = 8;
        int coilNodes = 10;
        int n = armNodes + coilNodes;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];

        // The root sits on the eye's rim, 0.6 radians behind the bearing to the foe and 2.6 above
        // the floor.
        Vec3 root = new Vec3(at.x + Math.cos(toward - 0.6) * (eye + 0.4),
                floor + 2.6, at.z + Math.sin(toward - 0.6) * (eye + 0.4));
        double coilR = wide * 0.5 + 0.4 * big;
        // The coil begins on the far side of the foe from the storm and turns slowly with age.
        double startA = toward + Math.PI + age * 0.25;
        Vec3 coilStart = feet.add(Math.cos(startA) * coilR, 0.15, Math.sin(startA) * coilR);

        for (int j = 0; j < armNodes; j++) {
            // u runs from 0 to 7/8, so the arm stops one step short of coilStart, which is the
            // coil's first node.
            float u = j / (float) armNodes;
            pts[j] = root.lerp(coilStart, u).add(0, Math.sin(Math.PI * u) * 0.8, 0);
            widths[j] = 0.8F - 0.3F * u;
            colors[j] = FxGeometry.lerpColor(LAVENDER, WHITE, u);
        }
        // One coil around the foe, climbing from the feet to above the head.
        for (int j = 0; j < coilNodes; j++) {
            float v = j / (float) (coilNodes - 1);
            double a = startA + v * Math.PI * 2;
            pts[armNodes + j] = feet.add(Math.cos(a) * coilR, 0.15 + v * (tall + 0.4), Math.sin(a) * coilR);
            widths[armNodes + j] = (0.5F - 0.3F * v) * big;
            colors[armNodes + j] = FxGeometry.lerpColor(WHITE, SKY, v);
        }

        // Reveal the strand node by node as it reaches out.
        float shown = reachOut * (n - 1);
        // Node j is hidden until shown reaches j − 1 and is full at j. Example: reachOut 0.5 gives
        // shown 8.5, so nodes 0 to 8 are full and node 9 is at half.
        for (int j = 0; j < n; j++) {
            // The arm gains alpha toward the coil, and the coil thins toward its top.
            float taper = j < armNodes ? 0.55F + 0.45F * j / armNodes
                    : 1f - 0.4F * (j - armNodes) / (coilNodes - 1f);
            alphas[j] = alpha * clamp01(shown - j + 1.0F) * taper;
        }
        FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
    }

    // ══════════════════════════════════════════════════════════════════════
    // Sky Sovereign
    // ══════════════════════════════════════════════════════════════════════

    private static void skySovereign(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        // Culls the kettle circle plus a wingspan, from 8 below to 3 above the kettle.
        double span = KETTLE_RADIUS + RAPTOR_SPAN + 1.0;
        if (!FxGeometry.visible(at.x - span, at.y - 8, at.z - span,
                at.x + span, at.y + KETTLE_HEIGHT + 3, at.z + span)) {
            return;
        }
        // Fades between 28 and 36 ticks.
        float life = strength * (1 - smooth((age - 28.0F) / 8.0F));
        if (life < 0.02F) return;

        // Girth has a floor of 0.6; without the caster entity it is 0.6·sc.
        float girth = w.self() != null ? Math.max(0.6F, w.self().getBbWidth()) : 0.6F * sc;
        float scale = girth / 0.6F;
        double floor = floorUnder(w.level(), at.x, at.y, at.z);

        risingColumn(b, cam, L, U, w, at, floor, scale, age, life);

        // Each bird of the kettle is born from a stream winding up from the caster.
        Vec3 mid = at.add(0, w.tall() * 0.6, 0);
        // Streams start 1.8 out in the own view, otherwise just outside the body.
        float startR = w.own() ? 1.8F : girth * 0.5F + 0.4F;
        // One stream and one bird per entry of DIVE_TICKS.
        for (int bird = 0; bird < DIVE_TICKS.length; bird++) {
            birthStream(b, cam, L, U, at, mid, startR, bird, age, life);
        }
    }

    /** A column of rising strands from the ground up to the caster's feet, with ripples climbing it. */
    private static void risingColumn(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Scene w, Vec3 at, double floor, float scale, float age, float life) {
        // The column reaches to 0.1 under the caster, or 0.6 under in the own view. Under 0.4 of
        // height it is skipped.
        double topY = at.y - (w.own() ? 0.6 : 0.1);
        double height = topY - floor;
        if (height < 0.4) return;

        int seed = FxAbilities.ANCHOR_ID_LIVE * 61;
        for (int s = 0; s < COLUMN_STRANDS; s++) {
            // Strands are evenly spaced, jittered and slowly turning.
            double a = s * Math.PI * 2 / COLUMN_STRANDS + hash(s, seed, 101) * 0.7
                    + age * 0.08;
            double r = (0.35 + 0.45 * hash(s, seed, 102)) * scale;
            Vec3[] pts = new Vec3[COLUMN_NODES];
            float[] widths = new float[COLUMN_NODES];
            int[] colors = new int[COLUMN_NODES];
            float[] alphas = new float[COLUMN_NODES];
            for (int j = 0; j < COLUMN_NODES; j++) {
                float v = j / (COLUMN_NODES - 1f);
                // The radius narrows 35% toward the top and wobbles by 0.12·scale.
                double rr = r * (1 - 0.35 * v) + Math.sin(age * 0.3 + s * 1.9 + v * 4) * 0.12 * scale;
                pts[j] = new Vec3(at.x + Math.cos(a) * rr, floor + 0.05 + v * height, at.z + Math.sin(a) * rr);
                widths[j] = (0.5F - 0.25F * v) * scale;
                colors[j] = FxGeometry.lerpColor(SKY, WHITE, v);
                // Bands of brightness travelling up the column.
                float band = 0.55F + 0.45F * Mth.sin(v * 9 - age * 1.1F + s);
                // smooth(5v + 0.2) fades the bottom of each strand.
                alphas[j] = 0.75F * life * band * smooth(v * 5 + 0.2F);
            }
            FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
        }
    }

    /**
     * One bird's birth: a stream winding up from the caster to its place in the
     * kettle, and the raptor forming at the stream's head, then circling.
     */
    private static void birthStream(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 at, Vec3 mid, float startR, int bird, float age, float life) {
        // head eases to 1 at RAPTOR_BIRTH. The stream fades from 12 ticks and is gone by 16.
        float head = ease(age / RAPTOR_BIRTH);
        float streamAlpha = 0.8F * life
                * (1 - smooth((age - RAPTOR_BIRTH + 2.0F) / 4.0F));
        if (streamAlpha > 0.02F && head > 0.04F) {
            Vec3[] pts = new Vec3[STREAM_NODES];
            float[] widths = new float[STREAM_NODES];
            int[] colors = new int[STREAM_NODES];
            float[] alphas = new float[STREAM_NODES];
            // The stream is a piece 0.4 long of the path behind its head.
            float tail = Math.max(0, head - 0.4F);
            for (int j = 0; j < STREAM_NODES; j++) {
                float k = j / (STREAM_NODES - 1f);
                pts[j] = streamPoint(at, mid, startR, bird, tail + (head - tail) * k);
                widths[j] = 0.10F + 0.6F * k;
                colors[j] = FxGeometry.lerpColor(SKY, WHITE, k);
                alphas[j] = streamAlpha * k;
            }
            FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
        }

        // The bird forms between 8 and 14 ticks and fades between 15 and 18.
        float formed = smooth((age - RAPTOR_BIRTH + 6.0F) / 6.0F);
        float birdAlpha = 0.9F * life * formed
                * (1 - smooth((age - RAPTOR_BIRTH - 1.0F) / 3.0F));
        if (birdAlpha < 0.02F) return;

        Vec3 pos;
        Vec3 heading;
        // Before birth the bird rides the stream's head, heading along the stream. From then on it
        // circles on the kettle.
        if (age < RAPTOR_BIRTH) {
            pos = streamPoint(at, mid, startR, bird, head);
            heading = streamPoint(at, mid, startR, bird, head + 0.04F).subtract(pos);
        } else {
            pos = kettleSpot(at, bird, age);
            heading = kettleHeading(bird, age);
        }
        // The span grows from 40% to full, and the wings fold less as the bird forms.
        raptor(b, cam, L, U, pos, heading, RAPTOR_SPAN * (0.4F + 0.6F * formed),
                kettleFlap(bird, age), 0.3F * (1 - formed), birdAlpha);
    }

    /** A point on one bird's birth stream; {@code u = 1} is its kettle spot at birth. */
    private static Vec3 streamPoint(Vec3 at, Vec3 mid, float startR, int bird, float u) {
        // At u 1 this equals kettleSpot(at, bird, RAPTOR_BIRTH), so the hand-off to circling is
        // seamless. At u 0 it starts startR out at mid height, 2.4 radians back round the circle.
        Vec3 place = kettleSpot(at, bird, RAPTOR_BIRTH);
        double a = kettleAngle(bird, RAPTOR_BIRTH) - 2.4 * (1 - u);
        double r = startR + (KETTLE_RADIUS - startR) * u;
        double lift = mid.y - at.y;
        double y = lift + (place.y - at.y - lift) * u;
        return at.add(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    // ══════════════════════════════════════════════════════════════════════
    // Sky Dive
    // ══════════════════════════════════════════════════════════════════════

    private static void skyDive(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        Scene w = scene(sc, age);
        if (w == null) return;

        // The dive index is chosen before the strength check, so DIVES is updated even on frames
        // that draw nothing.
        int dive = diveIndex(FxAbilities.ANCHOR_ID_LIVE, w.born());
        float strength = glare(p, fade);
        if (strength < 0.01F) return;

        // Fixed culling radius of 14 blocks round the cast point.
        double span = 14.0;
        if (!FxGeometry.visible(at.x - span, at.y - 8, at.z - span,
                at.x + span, at.y + PLUNGE_TOP + 3, at.z + span)) {
            return;
        }

        // The diving bird starts from its bearing in the kettle.
        double a = kettleAngle(dive, DIVE_TICKS[dive]);
        // Example: bird 0 dives from bearing 20·0.08 = 1.6 radians.
        Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
        Vec3 top = at.add(radial.scale(PLUNGE_SIDE)).add(0, PLUNGE_TOP, 0);
        // Ground under the dive spot, searched from the caster's height.
        double floor = floorUnder(w.level(), top.x, at.y, top.z);
        Vec3 ground = new Vec3(top.x, floor, top.z);

        int seed = FxAbilities.ANCHOR_ID_LIVE * 67 + dive;
        // The bird falls as fall², accelerating, and reaches 0.7 above the ground at 2 ticks.
        float fall = clamp01(age / PLUNGE_TICKS);
        if (fall < 1) {
            Vec3 pos = top.lerp(ground.add(0, 0.7, 0), fall * fall);
            // The heading points at the ground and slightly outward. fold 0.9 tucks the wings in.
            raptor(b, cam, L, U, pos, ground.subtract(top).add(radial.scale(0.5)),
                    RAPTOR_SPAN, 0f, 0.9F, 0.92F * strength);
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{top.add(0, 1.5, 0), pos},
                    0.06F, 0.9F, SKY, WHITE, 0f, 0.7F * strength);
        }

        // The feather burst runs for five ticks after impact.
        float burst = (age - PLUNGE_TICKS) / 5.0F;
        if (burst >= 0 && burst <= 1) {
            plumage(b, cam, L, U, ground, burst, seed, strength);
        }

        List<Entity> foes = AuraProcFx.targets();
        int struck = Math.min(foes.size(), MAX_STRUCK);
        for (int i = 0; i < struck; i++) {
            Entity foe = foes.get(i);
            // Each foe's gust bows to alternate sides by its index.
            strikeOut(b, cam, L, U, w, ground, foe.getPosition(w.sub()), foe, age, i, strength);
        }
        // With nobody struck, a few gusts still run out in random directions.
        if (struck == 0) {
            // With no foes, four gusts run out to hashed bearings and distances, with no foe to
            // lift.
            for (int i = 0; i < 4; i++) {
                double around = hash(i, seed, 131) * Math.PI * 2;
                double r = 4 + 4 * hash(i, seed, 132);
                strikeOut(b, cam, L, U, w, ground,
                        ground.add(Math.cos(around) * r, 0, Math.sin(around) * r), null, age, i, strength);
            }
        }
    }

    /**
     * Which bird dives for this cast: the same cast keeps its bird, a cast soon
     * after the last one takes the next bird, anything else starts over.
     */
    private static int diveIndex(int anchor, double born) {
        // Example: casts at ticks 100, 101, 120, 140, 160 and 190 give birds 0, 0 (same cast), 1,
        // 2, 2 (capped), then 0, because 30 ticks exceeds DIVE_GAP.
        Dive last = DIVES.get(anchor);
        int index = 0;
        if (last != null) {
            double gap = born - last.born();
            // Same-cast frames return without rewriting, so the stored birth time stays that of
            // the first frame.
            if (Math.abs(gap) <= SAME_CAST) return last.index();
            if (gap > 0 && gap <= DIVE_GAP) {
                index = Math.min(DIVE_TICKS.length - 1, last.index() + 1);
            }
        }
        // Once 96 anchors are tracked, the map is simply emptied.
        if (DIVES.size() >= MEMORY_CAP) DIVES.clear();
        DIVES.put(anchor, new Dive(born, index));
        return index;
    }

    /** The burst of feathers where the bird hits the ground. */
    private static void plumage(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 ground, float k, int seed, float strength) {
        float left = 1 - k;
        float out = ease(k);
        // A puff 0.5 up that grows and fades over the burst.
        FxGeometry.puff(b, cam, L, U, ground.x, ground.y + 0.5, ground.z, 1.1F + 0.6F * k,
                WHITE, SKY, 0.5F * left * strength, 16);
        for (int i = 0; i < 8; i++) {
            double a = hash(i, seed, 111) * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            double d = (0.8 + 1.8 * hash(i, seed, 112)) * out;
            // Feathers rise, then fall: the −1.4k² term pulls them back down late in the burst.
            double y = 0.5 + (1.0 + 1.2 * hash(i, seed, 114)) * out - 1.4 * k * k;
            Vec3 center = ground.add(dir.scale(d)).add(0, y, 0);
            double tumble = k * 7 + i * 1.3;
            Vec3 along = dir.scale(Math.cos(tumble)).add(UP.scale(Math.sin(tumble)));
            Vec3 side = dir.cross(UP).normalize();
            float len = 0.55F + 0.2F * hash(i, seed, 113);
            feather(b, cam, L, U, center.subtract(along.scale(len * 0.5)),
                    center.add(along.scale(len * 0.5)), side, 0.10F,
                    LAVENDER, WHITE, 0.85F * left * strength);
        }
    }

    /** A gust running along the ground from the impact to {@code to}, lifting the foe on arrival. */
    private static void strikeOut(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Scene w, Vec3 ground, Vec3 to, Entity foe, float age, int lane, float strength) {
        double dx = to.x - ground.x;
        double dz = to.z - ground.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Arrival time grows with distance up to 10. A target 4 away is reached at 3.5 ticks, and
        // one 10 or more away at 5.
        float arrive = 2.5F + 2.5F * (float) Math.min(1, d / 10.0);
        // head runs from 0 to 1 between the impact at PLUNGE_TICKS and arrival.
        float head = clamp01((age - PLUNGE_TICKS) / (arrive - PLUNGE_TICKS));
        float alpha = 0.85F * strength * (1 - smooth((age - arrive - 0.5F) / 2.0F));

        // Targets within 0.5 get no run but are still lifted.
        if (d > 0.5 && head > 0.03F && alpha > 0.02F) {
            Vec3 dir = new Vec3(dx / d, 0, dz / d);
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            double bow = (lane % 2 == 0 ? 1 : -1) * Math.min(1.2, d * 0.15);
            int nodes = 8;
            Vec3[] pts = new Vec3[nodes];
            float[] widths = new float[nodes];
            int[] colors = new int[nodes];
            float[] alphas = new float[nodes];
            // The visible piece is the 0.45 of path behind its head.
            float tail = Math.max(0, head - 0.45F);
            double lastY = ground.y;
            for (int j = 0; j < nodes; j++) {
                float u = tail + (head - tail) * j / (nodes - 1f);
                double x = ground.x + dir.x * d * u + side.x * bow * Math.sin(Math.PI * u);
                double z = ground.z + dir.z * d * u + side.z * bow * Math.sin(Math.PI * u);
                double y = SustainKit.groundNear(w.level(), x, lastY, z);
                if (Double.isNaN(y)) y = lastY;
                lastY = y;
                float k = j / (nodes - 1f);
                pts[j] = new Vec3(x, y + 0.35, z);
                widths[j] = 0.10F + 0.6F * k;
                colors[j] = FxGeometry.lerpColor(SKY, WHITE, k);
                alphas[j] = alpha * k;
            }
            FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
        }

        if (foe != null) {
            // uplift runs for four ticks after arrival.
            uplift(b, cam, w, foe, (age - arrive) / 4.0F, strength);
        }
    }

    /** Two crossed sheets of wind shooting up around a foe. */
    private static void uplift(VertexConsumer b, Vec3 cam, Scene w, Entity foe, float k, float strength) {
        if (k < 0 || k > 1) return;
        float left = 1 - k;
        float wide = Math.max(0.5F, foe.getBbWidth());
        float tall = foe.getBbHeight();
        float big = Math.max(1, wide / 0.6F);
        Vec3 feet = foe.getPosition(w.sub());

        // Sheet orientation is fixed per foe id within half a turn. The second sheet stands at
        // right angles to the first.
        double around = hash(foe.getId(), 0, 121) * Math.PI;
        // The sheets shoot up to their full extra height by half-way.
        float shoot = ease(k * 2.0F);
        int n = 5;
        for (int s = 0; s < 2; s++) {
            double a = around + s * Math.PI / 2;
            Vec3 flank = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3[] pts = new Vec3[n];
            Vec3[] sides = new Vec3[n];
            float[] half = new float[n];
            int[] colors = new int[n];
            float[] alphas = new float[n];
            for (int j = 0; j < n; j++) {
                float v = j / (n - 1f);
                pts[j] = feet.add(0, -0.3 + v * (tall + 0.6 + 1.6 * shoot), 0);
                sides[j] = flank;
                // The half-width flares toward the top as v².
                half[j] = wide * 0.35F + (0.15F + 0.65F * v * v) * big;
                colors[j] = FxGeometry.lerpColor(SKY, WHITE, v);
                alphas[j] = 0.8F * left * strength * (1 - 0.5F * v);
            }
            FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Kettle and raptor
    // ══════════════════════════════════════════════════════════════════════

    /** Bearing of one bird in the kettle; the birds are evenly spaced and turn slowly. */
    static double kettleAngle(int bird, float t) {
        // Birds are 2π/3 apart: at t 0 bird 1 sits at 2.09 radians, and all of them turn 0.08 per
        // tick.
        return bird * (2 * Math.PI / DIVE_TICKS.length) + t * KETTLE_TURN;
    }

    /** Position of one bird in the kettle above {@code feet}, bobbing gently. */
    static Vec3 kettleSpot(Vec3 feet, int bird, float t) {
        double a = kettleAngle(bird, t);
        // The bob is ±0.35 with a period of about 52 ticks, its phase 2.1 radians apart per bird.
        return feet.add(Math.cos(a) * KETTLE_RADIUS,
                KETTLE_HEIGHT + 0.35 * Math.sin(t * 0.12 + bird * 2.1),
                Math.sin(a) * KETTLE_RADIUS);
    }

    /** Direction of flight along the kettle's circle, tipped slightly down. */
    static Vec3 kettleHeading(int bird, float t) {
        double a = kettleAngle(bird, t);
        // The circle's tangent in the direction of increasing angle, dipped by 0.06 before
        // normalising.
        return new Vec3(-Math.sin(a), -0.06, Math.cos(a)).normalize();
    }

    /** Wing beat of one bird, out of step with the others. */
    static float kettleFlap(int bird, float t) {
        // Flap of ±0.4, with phases 2 radians apart per bird.
        return 0.4F * Mth.sin(t * 0.45F + bird * 2.0F);
    }

    /**
     * One raptor along its heading: body, head, beak, two wings with flight
     * feathers and a fanned tail. {@code fold} draws the wings in.
     */
    static void raptor(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                       Vec3 at, Vec3 heading, float span, float flap, float fold, float alpha) {
        // Nothing is drawn for nearly transparent or tiny birds.
        if (alpha < 0.02F || span < 0.05F) return;

        // A zero heading falls back to +X. A vertical heading makes fwd × UP vanish, so side falls
        // back to +X as well.
        Vec3 fwd = heading.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : heading.normalize();
        Vec3 side = fwd.cross(UP);
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(fwd).normalize();

        // The head sits 0.30 of the span ahead of the centre, and the tail 0.28 behind.
        Vec3 head = at.add(fwd.scale(span * 0.30));
        Vec3 tail = at.subtract(fwd.scale(span * 0.28));

        FxGeometry.cylinder(b, cam, tail, head, span * 0.06F, span * 0.095F, 8,
                LAVENDER, WHITE, 0.7F * alpha, 0.9F * alpha);
        FxGeometry.sphereBand(b, cam, head, fwd, span * 0.10F, -Mth.HALF_PI, Mth.HALF_PI,
                3, 8, WHITE, WHITE, 0.85F * alpha, 0.85F * alpha);
        // The beak tip points forward and down.
        Vec3 bill = head.add(fwd.scale(span * 0.08));
        FxGeometry.fang(b, cam, bill, bill.add(fwd.scale(span * 0.12)).subtract(up.scale(span * 0.07)),
                up.scale(span * 0.03), span * 0.045F, BEAK, alpha);

        // fold 1 pulls the reach to 55%, halves the outer wing, and sweeps the tip back by 0.61 of
        // the span.
        float reach = 1.0F - 0.45F * fold;
        float[] chord = {0.34F, 0.32F, 0.27F, 0.18F, 0.06F}; // fraction of span, shoulder to tip
        for (int s = -1; s <= 1; s += 2) {
            Vec3 out = side.scale(s);
            Vec3 shoulder = at.add(fwd.scale(span * 0.08)).add(out.scale(span * 0.06));
            // flap raises the wrist and lowers the tip, bending the wing.
            Vec3 wrist = shoulder.add(out.scale(span * 0.42 * reach))
                    .add(up.scale(span * 0.18 * flap))
                    .subtract(fwd.scale(span * 0.10 * fold));
            Vec3 tip = wrist.add(out.scale(span * 0.50 * reach * (1 - 0.5F * fold)))
                    .subtract(up.scale(span * 0.12 * flap))
                    .subtract(fwd.scale(span * (0.16 + 0.45 * fold)));

            // Leading edge through shoulder, wrist and tip; the wing hangs back from it.
            Vec3[] lead = {shoulder, shoulder.lerp(wrist, 0.5).add(up.scale(span * 0.03)),
                    wrist, wrist.lerp(tip, 0.5), tip};
            Vec3[] pts = new Vec3[lead.length];
            Vec3[] sides = new Vec3[lead.length];
            float[] half = new float[lead.length];
            int[] colors = new int[lead.length];
            float[] alphas = new float[lead.length];
            for (int i = 0; i < lead.length; i++) {
                float c = chord[i] * span;
                // Chord widths come from the five-entry chord table, one per leading-edge point,
                // so the wing narrows toward the tip. The table must match the length of lead.
                pts[i] = lead[i].subtract(fwd.scale(c * 0.5));
                sides[i] = fwd;
                half[i] = c * 0.5F;
                colors[i] = FxGeometry.lerpColor(WHITE, SKY, i / (lead.length - 1f));
                alphas[i] = 0.75F * alpha;
            }
            FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);

            FxGeometry.ribbon(b, cam, L, U, lead, span * 0.06F, span * 0.025F,
                    WHITE, WHITE, 0.9F * alpha, 0.8F * alpha);

            // Flight feathers between wrist and tip, sweeping back.
            for (int i = 0; i < 4; i++) {
                Vec3 base = wrist.lerp(tip, 0.30 + 0.22 * i);
                // Sweep grows by 0.28 radians per feather toward the tip. Feathers shorten
                // slightly along the wing and shrink with fold.
                double sweep = 0.30 + 0.28 * i;
                Vec3 dir = out.scale(Math.cos(sweep)).subtract(fwd.scale(Math.sin(sweep))).normalize();
                feather(b, cam, L, U, base, base.add(dir.scale(span * (0.30 - 0.02 * i) * (1 - 0.4F * fold))),
                        dir.cross(up).normalize(), span * 0.045F, LAVENDER, WHITE, 0.85F * alpha);
            }
        }

        // Tail fan.
        for (int i = -1; i <= 1; i++) {
            // Three tail feathers fanned 0.32 radians apart.
            Vec3 dir = fwd.scale(-Math.cos(0.32 * i)).add(side.scale(Math.sin(0.32 * i))).normalize();
            feather(b, cam, L, U, tail, tail.add(dir.scale(span * 0.30)),
                    dir.cross(up).normalize(), span * 0.055F, LAVENDER, WHITE, 0.85F * alpha);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Shared drawing
    // ══════════════════════════════════════════════════════════════════════

    /** One feather laid from root to tip: a vane shaped by {@link #VANE} and a quill along it. */
    private static void feather(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 root, Vec3 tip, Vec3 side, float halfWidth, int vane, int quill, float alpha) {
        // Nearly transparent feathers are skipped.
        if (alpha < 0.02F) return;
        int n = VANE.length;
        Vec3[] pts = new Vec3[n];
        Vec3[] sides = new Vec3[n];
        float[] half = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        for (int i = 0; i < n; i++) {
            double t = i / (n - 1.0);
            pts[i] = root.lerp(tip, t);
            sides[i] = side;
            half[i] = halfWidth * VANE[i];
            // At the root the colour already starts a quarter of the way from quill to vane.
            colors[i] = FxGeometry.lerpColor(quill, vane, (float) (0.25 + 0.75 * t));
            alphas[i] = alpha;
        }
        FxGeometry.sheet(b, cam, pts, sides, half, colors, alphas);

        Vec3 shaft = tip.subtract(root);
        // The quill pokes 18% of the shaft's length out behind the root and thins toward the tip.
        FxGeometry.ribbon(b, cam, L, U,
                new Vec3[]{root.subtract(shaft.scale(0.18)), root, tip},
                halfWidth * 0.34F, halfWidth * 0.06F, quill, quill, alpha, alpha * 0.6F);
    }

    // ══════════════════════════════════════════════════════════════════════
    // Scene and memory
    // ══════════════════════════════════════════════════════════════════════

    private static Scene scene(float sc, float age) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return null;
        // The anchor entity may be absent. Effects then fall back to sizes based on sc, or skip
        // their parts that need it.
        Entity self = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        float sub = FxClock.subTick();
        // now combines game time with the partial tick. born = now − age ties each frame to its
        // cast.
        double now = level.getGameTime() + (double) sub;
        // own requires both that the local player is the anchor and that SelfView reports its body
        // hidden.
        boolean own = mc.player != null
                && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE
                && SelfView.bodyHidden(mc);
        return new Scene(level, self, self != null ? self.getBbHeight() : 1.8F * sc, sub, now, now - age, own);
    }

    private static long markKey(int entity, int salt) {
        // The anchor id fills the upper 32 bits and the entity id the lower 32; the result is
        // multiplied by 31 and the salt added. A given anchor, entity and salt always map to the
        // same key.
        return ((long) FxAbilities.ANCHOR_ID_LIVE << 32 | entity & 0xffffffffL) * 31L + salt;
    }

    /**
     * Returns the record of the same cast if one exists, so the first frame's position and value
     * stick. Otherwise it stores and returns a fresh record.
     */
    private static Mark mark(int entity, int salt, double born, Vec3 pos, float value) {
        long key = markKey(entity, salt);
        Mark seen = MARKS.get(key);
        if (seen != null && Math.abs(seen.born() - born) <= SAME_CAST) return seen;
        if (MARKS.size() >= MEMORY_CAP) {
            // When full, drops records more than MEMORY_TICKS from this birth in either direction.
            // The next line clears everything if the map is still full.
            MARKS.values().removeIf(m -> Math.abs(born - m.born()) > MEMORY_TICKS);
        }
        if (MARKS.size() >= MEMORY_CAP) MARKS.clear();
        Mark fresh = new Mark(pos, born, value);
        MARKS.put(key, fresh);
        return fresh;
    }

    /**
     * Lookup only: returns the record if it belongs to this cast, otherwise null, and never stores
     * anything.
     */
    private static Mark seen(int entity, int salt, double born) {
        Mark m = MARKS.get(markKey(entity, salt));
        return m != null && Math.abs(m.born() - born) <= SAME_CAST ? m : null;
    }

    /**
     * Keeps the first launch frame's birth time for a cast. A later launch by the same anchor
     * replaces the lock.
     */
    private static void remember(int anchor, int foe, double born) {
        Lock seen = LOCKS.get(anchor);
        if (seen != null && Math.abs(seen.born() - born) <= SAME_CAST) return;
        if (LOCKS.size() >= MEMORY_CAP) {
            // Only locks born more than MEMORY_TICKS before this launch are evicted.
            LOCKS.values().removeIf(l -> born - l.born() > MEMORY_TICKS);
        }
        if (LOCKS.size() >= MEMORY_CAP) LOCKS.clear();
        LOCKS.put(anchor, new Lock(foe, born));
    }

    private static Entity foe(ClientLevel level, int id, Vec3 near) {
        // Rejects negative ids and the anchor itself.
        if (id < 0 || id == FxAbilities.ANCHOR_ID_LIVE) return null;
        Entity e = level.getEntity(id);
        // Returns null for a missing or removed entity, or one farther than REACH from near.
        return e == null || e.isRemoved() || e.distanceToSqr(near) > REACH * REACH ? null : e;
    }

    private static List<LivingEntity> alliesNear(ClientLevel level, Entity self, Vec3 at, double reach, int max) {
        AABB box = new AABB(at.x - reach, at.y - reach, at.z - reach,
                at.x + reach, at.y + reach, at.z + reach);
        // Living allies inside both the cube and the sphere of radius reach round at.
        List<LivingEntity> near = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && isAlly(e) && e.position().distanceToSqr(at) <= reach * reach));
        // The caster is added when it is a LivingEntity, even if the filter left it out, so it can
        // get a thermal.
        if (self instanceof LivingEntity living && !near.contains(living)) near.add(living);
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        // subList returns a view of the sorted list, nearest first.
        return near.size() > max ? near.subList(0, max) : near;
    }

    private static boolean isAlly(Entity e) {
        // Players, and AbstractClientEntity instances that have an owner UUID.
        return e instanceof Player
                || e instanceof AbstractClientEntity mon && mon.getOwnerUUID() != null;
    }

    private static double levelReach(Entity e, Vec3 at) {
        AABB box = e.getBoundingBox();
        // Distance from at to the box along each horizontal axis, 0 when inside. Example: a box
        // spanning x 3 to 4 with at.x 0 gives 3.
        double dx = Math.max(Math.max(box.minX - at.x, 0), at.x - box.maxX);
        double dz = Math.max(Math.max(box.minZ - at.z, 0), at.z - box.maxZ);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static Vec3 chest(Entity e, float sub) {
        // 0.55 of the bounding height above the interpolated feet.
        return e.getPosition(sub).add(0, e.getBbHeight() * 0.55, 0);
    }

    private static float eyeHeight(Scene w, float sc) {
        // Without the anchor entity, 1.62·sc is used.
        return w.self() != null ? w.self().getEyeHeight() : 1.62F * sc;
    }

    private static Vec3 forward(float yawRadians) {
        // Horizontal unit vector for a yaw in radians: yaw 0 gives +Z.
        return new Vec3(-Math.sin(yawRadians), 0, Math.cos(yawRadians));
    }

    /** Look direction from a yaw and a pitch in radians. */
    private static Vec3 look(float yawRadians, float pitchRadians) {
        double level = Math.cos(pitchRadians);
        // Positive pitch points downward.
        return new Vec3(-Math.sin(yawRadians) * level, -Math.sin(pitchRadians), Math.cos(yawRadians) * level);
    }

    private static Vec3 leftOf(Vec3 fwd) {
        // Turns a horizontal vector a quarter turn: +Z gives +X.
        return new Vec3(fwd.z, 0, -fwd.x);
    }

    private static Vec3 flat(Vec3 v, Vec3 fallback) {
        double length = Math.sqrt(v.x * v.x + v.z * v.z);
        // Unit horizontal part of v, or fallback when v is nearly vertical or zero.
        return length < 1.0E-4 ? fallback : new Vec3(v.x / length, 0, v.z / length);
    }

    private static Vec3 perpendicular(Vec3 dir) {
        double length = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // The same quarter turn as leftOf, normalised, with +X for a vertical dir.
        return length < 1.0E-4 ? new Vec3(1, 0, 0) : new Vec3(dir.z / length, 0, -dir.x / length);
    }

    private static Vec3 horizontalLeft(Vector3f L) {
        double length = Math.sqrt(L.x * L.x + L.z * L.z);
        // L flattened and normalised, or +X when it has no horizontal part.
        return length < 1.0E-4 ? new Vec3(1, 0, 0) : new Vec3(L.x / length, 0, L.z / length);
    }

    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 e, float u) {
        float v = 1 - u;
        // Quadratic Bezier from a to e with control point c.
        return a.scale(v * v).add(c.scale(2 * u * v)).add(e.scale(u * u));
    }

    private static Vec3 bezierTangent(Vec3 a, Vec3 c, Vec3 e, float u) {
        // Derivative of bezier with respect to u.
        return c.subtract(a).scale(2 * (1 - u)).add(e.subtract(c).scale(2 * u));
    }

    private static boolean visibleAround(Vec3 a, Vec3 c, double pad, double height) {
        // A box round a and c, padded by pad on every side except the top, which is padded by
        // height above the higher of the two.
        return FxGeometry.visible(Math.min(a.x, c.x) - pad, Math.min(a.y, c.y) - pad, Math.min(a.z, c.z) - pad,
                Math.max(a.x, c.x) + pad, Math.max(a.y, c.y) + height, Math.max(a.z, c.z) + pad);
    }

    private static double floorOrNaN(ClientLevel level, double x, double nearY, double z) {
        double y = SustainKit.groundNear(level, x, nearY, z);
        // Searches near nearY first, then 5 lower. Returns NaN if both searches fail.
        return Double.isNaN(y) ? SustainKit.groundNear(level, x, nearY - 5, z) : y;
    }

    private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
        double y = floorOrNaN(level, x, nearY, z);
        // Falls back to nearY when no ground is found.
        return Double.isNaN(y) ? nearY : y;
    }

    private static float glare(float p, float fade) {
        float body = 1 - p * p;
        // Divides fade by 1 − p², capped at 1. Example: p 0.5 and fade 0.6 give 0.6/0.75 = 0.8.
        // When 1 − p² is 0.02 or less the result is 0, which every effect treats as nothing to
        // draw.
        return body > 0.02F ? Math.min(1, fade / body) : 0;
    }

    private static float clamp01(float t) {
        // Clamps to the range 0 to 1.
        return t < 0 ? 0 : Math.min(t, 1);
    }

    private static float ease(float t) {
        float u = clamp01(t);
        // Cubic ease-out: 0.5 gives 0.875.
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    private static float smooth(float t) {
        float u = clamp01(t);
        // Smoothstep: 0.25 gives about 0.156, and 0.5 gives 0.5.
        return u * u * (3 - 2 * u);
    }

    private static float hash(int index, int cycle, int salt) {
        // Every effect draws its variations through here, with an index, a seed and a salt per
        // use, so each use gets its own value for the same index.
        return SustainKit.hash(index, cycle, salt);
    }
}
