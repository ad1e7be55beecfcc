/*
 * Draws the client-side visuals for a family of ghost abilities: draw maps a node string to one
 * routine, and each routine builds strands, sheets, puffs, fangs and discs through FxGeometry into
 * the given vertex consumer, passing cam, L and U through unchanged. The routines read live state
 * each frame (targets and anchor from AuraProcFx, caster id, yaw and pitch from FxAbilities, the
 * frame fraction from FxClock), so calling again with a larger age advances the animation. Shared
 * helpers at the end (glare, ease, smooth, bezier, bodySize, floorUnder) shape the timing, fades
 * and paths. Three static maps, filled by pinned, remember where a caster's dash or harvest began
 * so those visuals stay put while the caster moves. reaperPoised and veilReturn are separate entry
 * points that draw from a SustainFrame rather than from the draw arguments.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.ArrayList;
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
 * Holds only static members; the private constructor below stops instances from being made.
 */
final class CastGhost {

    private CastGhost() { }

    /**
     * Returns false for a null node or any string not listed, and draws nothing then. A listed
     * node calls its routine and returns true even if that routine bails out early, for example
     * when glare is below 0.01 or the bounds test fails. age is the tick count since the effect
     * began and drives every timeline. painter is a yaw in radians, turned into directions by
     * forward, rightOf and aim. sc scales sizes, and power and ease are combined by glare into the
     * overall opacity.
     */
    static boolean draw(String node, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float painter, float sc, float power, float ease, float age) {
        if (node == null) return false;
        switch (node) {
            case "ghost.spectral_claw" -> spectralClaw(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.wail" -> wail(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.shadow_bolt" -> shadowBolt(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.terror_grip" -> terrorGrip(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.shroud" -> shroud(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.phase_step" -> phaseStep(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.haunting" -> haunting(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.reaping" -> reaping(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.banshee_hour" -> bansheeHour(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.poltergeist" -> poltergeist(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.soul_siphon" -> soulSiphon(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.spirit_veil" -> spiritVeil(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.wraithwalk" -> wraithwalk(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.soul_rend" -> soulRend(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.soul_harvest" -> soulHarvest(b, cam, L, U, at, painter, sc, power, ease, age);
            case "ghost.harvest_wave" -> harvestWave(b, cam, L, U, at, painter, sc, power, ease, age);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Float copies of pi and a full turn let the angle math stay in float without casts at each
     * use.
     */
    private static final float PI = (float) Math.PI;
    private static final float TAU = PI * 2.0f;
    /**
     * Crossed with a travel direction to build a sideways axis. Each caller swaps in a fallback
     * axis when the direction is nearly vertical and the cross product vanishes.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Packed colour ints handed to FxGeometry as tints. lerpColor blends between pairs of them
     * along a strand, so swapping one here recolours every shape that uses it.
     */
    private static final int SPECTER = 0xFFF1ECFF;
    private static final int LILAC = 0xFFC2A8FF;
    private static final int VIOLET = 0xFF8F66EA;
    private static final int DUSK = 0xFF52349F;
    private static final int SOUL = 0xFFCDF8FF;
    private static final int SOUL_DEEP = 0xFF5FC6E2;
    private static final int GLOOM = 0xFF7440D0;
    private static final int MIST = 0xFFDCE4F2;
    private static final int MIST_DEEP = 0xFF8090BC;
    private static final int BLADE = 0xFFE4F0FF;
    private static final int BLADE_EDGE = 0xFF9FE8FF;
    private static final int SCREAM = 0xFFE8F6FF;
    private static final int SHRIEK = 0xFFA9C8FF;
    private static final int GAUZE = 0xFFD8F4FF;

    /**
     * Rank that rankReach assumes when the local rank reads zero or the caster is someone else.
     * With base 6 and perRank 1 that gives a reach of 9.
     */
    private static final int UNKNOWN_RANK = 3;
    /**
     * Size cap on each pinned map. When it is reached, pinned first drops stale entries and clears
     * the whole map if that is not enough.
     */
    private static final int MAX_REMEMBERED = 32;

    /**
     * Claw tuning: CLAW_REACH is how far ahead the claw sweeps when nothing is struck, CLAW_PASS
     * is the ticks the palm needs to cross its path, and the counts set talons, targets, wisps and
     * nodes per wisp.
     */
    private static final double CLAW_REACH = 3.5;
    private static final float CLAW_PASS = 3.0f;
    private static final int TALONS = 4;
    private static final int MAX_CLAWED = 8;
    private static final int CLAW_WISPS = 5;
    private static final int CLAW_NODES = 6;

    /**
     * The wail reach is looked up by this node id. The 27 degree half angle is spread over
     * CRY_STRANDS, so nine strands sit about 6.75 degrees apart before jitter.
     */
    private static final String WAIL_NODE = "ghost.basic.wail";
    private static final double WAIL_HALF_ANGLE = Math.toRadians(27.0);
    private static final int CRY_STRANDS = 9;
    private static final int CRY_NODES = 14;

    /**
     * BOLT_RANGE is the aim distance with no target, and BOLT_FLIGHT is the ticks from shoulder to
     * impact. The counts set splash tendrils, drips and smoke trails.
     */
    private static final double BOLT_RANGE = 9.0;
    private static final float BOLT_FLIGHT = 2.5f;
    private static final int BOLT_SPLASH = 7;
    private static final int BOLT_DRIPS = 3;
    private static final int BOLT_SMOKE = 4;

    /**
     * The grip arm needs GRIP_REACH_TICKS to extend fully. The node and wisp counts set the arm's
     * smoothness and how many threads leak from the target.
     */
    private static final float GRIP_REACH_TICKS = 3.0f;
    private static final int ARM_NODES = 10;
    private static final int TERROR_WISPS = 7;

    /**
     * SHROUD_BANDS spirals of SHROUD_NODES points each wrap the body, plus SHROUD_STREAMERS
     * trailing strips behind it.
     */
    private static final int SHROUD_BANDS = 3;
    private static final int SHROUD_NODES = 16;
    private static final int SHROUD_STREAMERS = 4;

    /**
     * Phase step settings. PHASE_NODE feeds rankReach, the veil sizes shape the curtains at both
     * ends, AFTERIMAGES count the ghosts along the path, and PASS_TICKS is how long the pass takes
     * from start to end. clawPass reuses PASS_TICKS for its release. STEPS keeps each caster's
     * pinned start and length.
     */
    private static final String PHASE_NODE = "ghost.mobility.phase_step";
    private static final int VEIL_COLUMNS = 6;
    private static final int VEIL_NODES = 6;
    private static final int AFTERIMAGES = 5;
    private static final float PASS_TICKS = 2.5f;
    private static final Map<Integer, double[]> STEPS = new HashMap<>();

    /**
     * HAUNT_NODE feeds rankReach. APPARITIONS is the total spirit count that haunting tops up with
     * wandering spirits.
     */
    private static final String HAUNT_NODE = "ghost.core.haunting";
    private static final int APPARITIONS = 13;
    private static final int APPARITION_NODES = 6;

    /**
     * REAP_DELAY and REAP_HANDOFF set when reaperPoised shows the waiting scythe and when reaping
     * switches from the sweep to the rising scythe. SWEEP_TICKS is one full eased turn of the
     * blade.
     */
    private static final String REAPING_NODE = "ghost.core.reaping";
    private static final float REAP_DELAY = 30.0f;
    private static final float REAP_HANDOFF = 2.0f;
    private static final float SWEEP_TICKS = 3.5f;
    private static final int MAX_REAPED = 8;

    /**
     * SCREAM_AT is the tick the scream wall starts, and SCREAM_SPAN is how long it takes to reach
     * full reach. WALL_PER_BLOCK and MAX_WALL_STRANDS size the wall. The three JOLT times add up
     * to 4.4 ticks, the same value soulJolt uses as its end.
     */
    private static final String BANSHEE_NODE = "ghost.ultimate.banshee_hour";
    private static final float SCREAM_AT = 4.0f;
    private static final float SCREAM_SPAN = 10.0f;
    private static final int HAIR = 9;
    private static final int HAIR_NODES = 8;
    private static final float WALL_PER_BLOCK = 9.0f;
    private static final int MAX_WALL_STRANDS = 120;
    private static final int WALL_NODES = 6;
    private static final float JOLT_OUT = 0.8f;
    private static final float JOLT_HOLD = 3.0f;
    private static final float JOLT_SNAP = 0.6f;
    private static final int DOUBLES = 6;

    /**
     * Number of ground gusts poltergeist throws out in its first 14 ticks.
     */
    private static final int GUSTS = 8;

    /**
     * Siphon timeline in ticks: the pull runs for 7 ticks after a half-tick delay, the tear starts
     * at 8.5 and lasts 3.
     */
    private static final float SIPHON_PULL = 7.0f;
    private static final float SIPHON_TEAR = 8.5f;
    private static final float SIPHON_SNAP = 3.0f;
    private static final int TAFFY_NODES = 14;

    /**
     * VEIL_REACH is the radius for allies. MAX_VEILED counts the caster too. The FRAY values set
     * when the outline starts erasing, how long it takes, how far past full height it goes (1.15),
     * and how long wisps drift.
     */
    private static final double VEIL_REACH = 6.0;
    private static final int MAX_VEILED = 8;
    private static final int OUTLINE_NODES = 28;
    private static final float FRAY_FROM = 4.0f;
    private static final float FRAY_TICKS = 11.0f;
    private static final float FRAY_SPAN = 1.15f;
    private static final int FRAY_WISPS = 12;
    private static final float FRAY_DRIFT = 9.0f;
    private static final float VEIL_RETURN_TICKS = 10.0f;

    /**
     * Wraithwalk draws PEELS streamers of PEEL_NODES points; reaped reuses PEEL_NODES for its
     * plume. WALKS keeps each caster's pinned start spot.
     */
    private static final int PEELS = 12;
    private static final int PEEL_NODES = 7;
    private static final Map<Integer, double[]> WALKS = new HashMap<>();

    private static final int SHREDS = 6;

    /**
     * Package-visible, unlike its neighbours; harvestWave also passes it to rankReach.
     */
    static final String HARVEST_NODE = "ghost.ultimate.soul_harvest";
    private static final float HARVEST_ROLL = 3.5f;
    private static final float MIST_LIFE = 5.5f;
    private static final int MAX_MIST = 120;
    private static final int MIST_NODES = 6;
    private static final int MAX_HARVESTED = 16;
    private static final int UPDRAFTS = 6;

    /**
     * Pinned cast spot for soulHarvest, keyed by caster id, separate from STEPS and WALKS so the
     * effects do not overwrite each other.
     */
    private static final Map<Integer, double[]> HARVESTS = new HashMap<>();

    /**
     * With targets, runs one claw pass per target, up to MAX_CLAWED. Each pass starts in front of
     * the target's chest and ends behind it, so the hand goes through the body. With no targets,
     * runs a single pass straight along the aim line.
     */
    private static void spectralClaw(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                     float painter, float sc, float power, float ease, float age) {
        float t = Fx.Archetype.STRIKE.duration;
        // glare fades linearly over the last 2 ticks of the STRIKE duration and reaches zero at
        // its end.
        float glare = glare(power, ease) * Mth.clamp((t - age) / 2.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        // Fixed box around the caster; if FxGeometry.visible rejects it, nothing is drawn this
        // frame.
        if (!FxGeometry.visible(at.x - 6, at.y - 2, at.z - 6,
                at.x + 6, at.y + 5, at.z + 6)) return;
        Minecraft mc = Minecraft.getInstance();
        // In the own-view case (local player is the anchor and its body is hidden) the hand sits
        // lower and further forward, 1.25 high and 0.6 ahead against 1.45 and 0.2, and fist grows
        // to 0.8, so the claw starts in front of the camera.
        boolean it = ownEyes(mc);
        // Pitch is clamped to plus or minus 0.6 rad so the claw never points steeply into the
        // floor or sky.
        float sky = Mth.clamp(FxAbilities.ANCHOR_PITCH_LIVE, -0.6f, 0.6f);
        Vec3 ahead = aim(painter, sky);
        Vec3 hand = at.add(0, (it ? 1.25 : 1.45) * sc, 0).add(ahead.scale(it ? 0.6 : 0.2));
        double fist = it ? 0.8 : 0.4;
        List<Entity> feasted = AuraProcFx.targets();
        // No target: from is fist blocks ahead of the hand and to is CLAW_REACH ahead. The null
        // prey makes clawPass skip the wisps.
        if (feasted.isEmpty()) {
            clawPass(b, cam, L, U, hand.add(ahead.scale(fist)), hand.add(ahead.scale(CLAW_REACH)),
                    ahead, null, sc, age, glare);
            return;
        }
        int tears = Math.min(feasted.size(), MAX_CLAWED);
        for (int k = 0; k < tears; k++) {
            Entity prey = feasted.get(k);
            Vec3 breast = AuraProcFx.chest(prey);
            Vec3 through = breast.subtract(hand);
            double dist = through.length();
            // A chest closer than 0.3 to the hand is skipped, which also keeps the divide below
            // away from tiny lengths.
            if (dist < 0.3) continue;
            Vec3 dir = through.scale(1.0 / dist);
            double deep = prey.getBbWidth() * 0.5 + 0.05;
            // How far before the chest surface the pass begins, kept between 0.3 and 1.4. Example:
            // dist 3, width 0.6 gives deep 0.35 and fist 0.4, so 3 - 0.35 - 0.4 = 2.25, clamped to
            // 1.4. The start is then 1.75 before the chest centre.
            double near = Mth.clamp(dist - deep - fist, 0.3, 1.4);
            // The end lies 1.3 body sizes past the far surface. Time is shifted back by 0.25 ticks
            // per block, so a target 4 blocks away is clawed one tick after a very close one.
            clawPass(b, cam, L, U, breast.subtract(dir.scale(deep + near)),
                    breast.add(dir.scale(deep + 1.3 * bodySize(prey))),
                    dir, prey, sc, age - (float) dist * 0.25f, glare);
        }
    }

    /**
     * Draws the spectral hand moving from from to to, and, when prey is given, soul wisps torn out
     * at its exit point. t is a local time that can be negative until this pass begins.
     */
    private static void clawPass(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 from, Vec3 to, Vec3 dir, Entity prey,
                                 float sc, float t, float glare) {
        if (t < -0.5f) return;
        // The hand fades in over one tick from t = -0.5 and fades out between t = 3.5 and 5.5.
        // That keeps it visible for a moment after the palm stops at CLAW_PASS.
        float handGlow = glare * Mth.clamp((t + 0.5f) / 1.0f, 0.0f, 1.0f)
                * Mth.clamp((CLAW_PASS + 2.5f - t) / 2.0f, 0.0f, 1.0f);
        // Eased progress along the path: half of CLAW_PASS (t = 1.5) puts the palm at ease(0.5) =
        // 0.875 of the way.
        float forward = ease(Mth.clamp(t / CLAW_PASS, 0.0f, 1.0f));
        Vec3 palm = from.lerp(to, forward);
        // Builds a side axis and a rib axis square to the travel direction. The fallback uses +X
        // when dir is vertical.
        Vec3 across = dir.cross(UP);
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        Vec3 rib = across.cross(dir).normalize();
        // The fingers splay along this tilted mix of the side and rib axes rather than straight
        // across.
        Vec3 spread = across.scale(0.88).add(rib.scale(0.47)).normalize();
        float hs = 1.05f * sc;
        if (handGlow > 0.01f) {
            FxGeometry.softStrand(b, cam, L, U,
                    new Vec3[] {palm.subtract(dir.scale(1.4 * hs)), palm.subtract(dir.scale(0.65 * hs)), palm},
                    new float[] {0.10f * hs, 0.32f * hs, 0.46f * hs},
                    new int[] {DUSK, VIOLET, LILAC},
                    new float[] {0, 0.45f * handGlow, 0.70f * handGlow});
            FxGeometry.plate(b, cam, palm, spread.cross(dir).normalize(), dir,
                    0.22f * hs, 0.05f * hs, 0.05f * hs, 6, LILAC, SPECTER, 0.85f * handGlow);
            // pos runs -1.5, -0.5, 0.5, 1.5. The outer talons reach 0.83 hand sizes ahead and the
            // inner ones 0.91, and tips spread wider than knuckles.
            for (int j = 0; j < TALONS; j++) {
                double pos = j - (TALONS - 1) / 2.0;
                Vec3 knuckle = palm.add(dir.scale(0.08 * hs)).add(spread.scale(pos * 0.13 * hs));
                Vec3 tip = palm.add(dir.scale((0.95 - 0.08 * Math.abs(pos)) * hs))
                        .add(spread.scale(pos * 0.22 * hs)).subtract(rib.scale(0.12 * hs));
                FxGeometry.fang(b, cam, knuckle, tip, rib.scale(0.13 * hs), 0.10f * hs,
                        LILAC, 0.90f * handGlow);
            }
            FxGeometry.puff(b, cam, L, U, palm.x, palm.y, palm.z, 0.60f * hs,
                    SPECTER, VIOLET, 0.40f * handGlow, 14);
        }
        // Without prey there is nothing to tear, so only the hand is drawn.
        if (prey == null) return;
        double reach = prey.getBbWidth() * 0.5 + 0.05;
        Vec3 mark = AuraProcFx.chest(prey).add(dir.scale(reach));
        // How far the palm has gone past the exit mark along the path. Example: path 4, forward
        // 0.5 puts the palm 2 along; a mark 1.9 from from gives reached 0.1, so the alpha ramp
        // below yields (0.1 + 0.2) / 0.5 = 0.6.
        double reached = forward * to.distanceTo(from) - from.distanceTo(mark);
        if (reached < -0.2) return;
        // After the palm stops, the wisps release over PASS_TICKS; alpha falls by (1 - release)
        // and reaches zero 2.5 ticks after CLAW_PASS.
        float release = Mth.clamp((t - CLAW_PASS) / PASS_TICKS, 0.0f, 1.0f);
        float alpha = glare * Mth.clamp((float) (reached + 0.2) / 0.5f, 0.0f, 1.0f)
                * (1.0f - release);
        if (alpha < 0.01f) return;
        float size = bodySize(prey);
        int self = prey.getId();
        Vec3 bindFar = palm.subtract(dir.scale(0.1 * hs));
        for (int w = 0; w < CLAW_WISPS; w++) {
            // Angles and offsets come from hash of the wisp index and the target's id, so each
            // target keeps the same wisp layout from frame to frame.
            double turn = hash(w, self, 91) * TAU;
            Vec3 sidewise = across.scale(Math.cos(turn)).add(rib.scale(Math.sin(turn)));
            Vec3 held = bindFar.add(sidewise.scale(0.08 * hs)).add(spread.scale((w % 4 - 1.5) * 0.12 * hs));
            Vec3 root = mark.add(sidewise.scale((0.12 + 0.16 * hash(w, self, 92)) * size));
            // As release rises, roots slide 75% of the way to the palm and lift half a block,
            // which reads as the soul being carried off.
            root = root.lerp(held, 0.75 * release).add(0, 0.5 * release, 0);
            Vec3 arc = root.lerp(held, 0.5).add(sidewise.scale(0.12 * size)).add(0, 0.1 * Math.sin(t * 1.3 + w), 0);
            Vec3[] wisp = new Vec3[CLAW_NODES];
            float[] girth = new float[CLAW_NODES];
            float[] bright = new float[CLAW_NODES];
            int[] tint = new int[CLAW_NODES];
            float[] glow = new float[CLAW_NODES];
            for (int k = 0; k < CLAW_NODES; k++) {
                float along = k / (float) (CLAW_NODES - 1);
                wisp[k] = bezier(root, arc, held, along);
                girth[k] = (0.26f - 0.20f * along) * size;
                bright[k] = girth[k] * 0.3f;
                tint[k] = FxGeometry.lerpColor(SOUL, SPECTER, along);
                // The first node is halved so each wisp starts faint at the body.
                glow[k] = alpha * (0.85f - 0.25f * along) * (k == 0 ? 0.5f : 1.0f);
            }
            FxGeometry.softStrand(b, cam, L, U, wisp, girth, tint, glow);
            FxGeometry.strand(b, cam, L, U, wisp, bright, tint, glow);
        }
        // Soft glow at the exit wound, scaled by the target's size.
        FxGeometry.puff(b, cam, L, U, mark.x, mark.y, mark.z, 0.55f * size,
                SOUL, SOUL_DEEP, 0.40f * alpha, 12);
    }

    /**
     * A cone of wavering cry strands from the mouth, plus aimed strands and hair tendrils for up
     * to 6 targets. In the other-view case a gaping mouth is drawn too.
     */
    private static void wail(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                             float painter, float sc, float power, float ease, float age) {
        float t = Fx.Archetype.STRIKE.duration;
        float glare = glare(power, ease);
        if (glare < 0.01f) return;
        List<Entity> heard = AuraProcFx.targets();
        // Base reach is 6 + rank (9 for an unknown rank). reachOver widens it to cover the
        // farthest target and caps it at 12.
        float reach = (float) reachOver(at, heard,
                rankReach(FxAbilities.ANCHOR_ID_LIVE, WAIL_NODE, 6.0, 1.0), 12.0);
        if (!FxGeometry.visible(at.x - reach - 1, at.y - reach * 0.5 - 1, at.z - reach - 1,
                at.x + reach + 1, at.y + reach * 0.5 + 3, at.z + reach + 1)) return;
        Minecraft mc = Minecraft.getInstance();
        boolean it = ownEyes(mc);
        float sky = Mth.clamp(FxAbilities.ANCHOR_PITCH_LIVE, -0.5f, 0.5f);
        Vec3 ahead = aim(painter, sky);
        Vec3 right = rightOf(painter);
        Vec3 up = right.cross(ahead).normalize();
        Vec3 mouth = at.add(0, (it ? 1.30 : 1.52) * sc, 0).add(ahead.scale((it ? 1.5 : 0.42) * sc));
        // latched fades the mouth over the last 3 ticks of STRIKE.
        float latched = Mth.clamp((t - age) / 3.0f, 0.0f, 1.0f) * glare;
        // The mouth is only drawn when the body is shown; opened eases from shut to full over 2
        // ticks.
        if (!it) gape(b, cam, L, U, mouth, right, up, sc,
                ease(Mth.clamp(age / 2.0f, 0.0f, 1.0f)), latched);
        // The leading front eases out to reach within 3.5 ticks, and the trailing value starts at
        // age 3 and catches up by age 9. Example at reach 9, age 3.5: 9 and 0.75. From age 9 both
        // equal reach, and cry draws nothing.
        float nearEdge = reach * ease(Mth.clamp(age / 3.5f, 0.0f, 1.0f));
        float farEdge = reach * Mth.clamp((age - 3.0f) / 6.0f, 0.0f, 1.0f);
        float alpha = glare * Mth.clamp((t - age) / 2.0f, 0.0f, 1.0f);
        // Seed for jitter built from the yaw's bits, so one cast keeps the same jitter while the
        // yaw stays unchanged.
        int self = Float.floatToIntBits(painter);
        for (int k = 0; k < CRY_STRANDS; k++) {
            float along = k / (float) (CRY_STRANDS - 1);
            // Bearings step evenly across the cone, plus up to 0.04 rad of jitter either way, and
            // a small vertical tilt of up to 0.12.
            double bearing = -WAIL_HALF_ANGLE + 2.0 * WAIL_HALF_ANGLE * along
                    + (hash(k, self, 3) - 0.5) * 0.08;
            double rise = (hash(k, self, 4) - 0.5) * 0.24;
            Vec3 dir = ahead.scale(Math.cos(bearing)).add(right.scale(Math.sin(bearing)))
                    .add(up.scale(rise)).normalize();
            cry(b, cam, L, U, mouth, dir, up, farEdge, nearEdge, age, k, alpha);
        }
        float tick = FxClock.subTick();
        // Only the first 6 targets get aimed strands and hair.
        int howled = Math.min(heard.size(), 6);
        for (int k = 0; k < howled; k++) {
            Entity prey = heard.get(k);
            Vec3 value = prey.getPosition(tick).add(0, prey.getBbHeight() * 0.8, 0);
            Vec3 across = value.subtract(mouth);
            float dist = (float) across.length();
            if (dist < 0.5f) continue;
            Vec3 dir = across.scale(1.0 / dist);
            // The distances are clipped to the target, so the aimed strand stops at its head
            // instead of passing through.
            cry(b, cam, L, U, mouth, dir, up, Math.min(farEdge, dist), Math.min(nearEdge, dist),
                    age, CRY_STRANDS + k, alpha);
            // 0.5 when the leading front is exactly at the target and full once it is a block
            // past; for example front 7 and dist 6 give 1.0.
            float gripped = Mth.clamp((nearEdge - dist) / 2.0f + 0.5f, 0.0f, 1.0f) * alpha;
            if (gripped < 0.01f) continue;
            float size = bodySize(prey);
            Vec3 side = dir.cross(UP);
            side = side.lengthSqr() < 1.0e-6 ? right : side.normalize();
            // Three tendrils, fanned left, centre and right and tilted up 0.35, flow from the
            // target's head along the cry.
            for (int w = 0; w < 3; w++) {
                Vec3 hair = dir.add(side.scale((w - 1) * 1.1)).add(0, 0.35, 0);
                FxGeometry.tendrilDir(b, cam, L, U, value.x, value.y, value.z, hair,
                        0.9f * size, 0.16f * size, age * 0.9f + w * 2.1f, 0.10f * size,
                        SCREAM, SHRIEK, 0.75f * gripped, 5);
            }
        }
    }

    /**
     * Draws one wavy strand from distance nearS to farS along dir from the mouth. wail passes its
     * trailing value as nearS and its leading value as farS.
     */
    private static void cry(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 mouth, Vec3 dir, Vec3 up,
                            float nearS, float farS, float age, int seed, float alpha) {
        // Spans shorter than 0.25 blocks, or near-zero alpha, draw nothing.
        if (farS - nearS < 0.25f || alpha < 0.01f) return;
        Vec3 side = dir.cross(up);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 aloft = side.cross(dir).normalize();
        Vec3[] wave = new Vec3[CRY_NODES];
        float[] girth = new float[CRY_NODES];
        float[] bright = new float[CRY_NODES];
        int[] tint = new int[CRY_NODES];
        float[] glow = new float[CRY_NODES];
        for (int k = 0; k < CRY_NODES; k++) {
            float along = k / (float) (CRY_NODES - 1);
            float s = nearS + (farS - nearS) * along;
            // Sway grows with distance, 0.06 at the mouth and 0.56 at 10 blocks. The phases move
            // with age so the wave travels outward.
            double billow = 0.06 + 0.05 * s;
            double roll = Math.sin(s * 7.5 - age * 3.2 + seed * 1.3);
            double wind = Math.cos(s * 5.1 - age * 2.6 + seed * 0.7);
            wave[k] = mouth.add(dir.scale(s)).add(side.scale(billow * roll))
                    .add(aloft.scale(billow * 0.45 * wind));
            // Tapers both ends: along 0 gives 0.1, and along 0.18 or more gives full strength.
            float fade = Math.min(1.0f, Math.min(along, 1.0f - along) * 5.0f + 0.1f);
            girth[k] = 0.12f + 0.06f * s;
            bright[k] = girth[k] * 0.28f;
            // The tint reaches the second colour at 11 blocks and stays there.
            tint[k] = FxGeometry.lerpColor(SCREAM, SHRIEK, Math.min(1.0f, s / 11.0f));
            // Glow drops 0.04 per block but never below 0.35 of alpha.
            glow[k] = alpha * Math.max(0.35f, 0.85f - 0.04f * s) * fade;
        }
        FxGeometry.softStrand(b, cam, L, U, wave, girth, tint, glow);
        FxGeometry.strand(b, cam, L, U, wave, bright, tint, glow);
    }

    /**
     * Two lip arcs opening vertically around at, plus a soft vertical glow filling the gap.
     */
    private static void gape(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                             Vec3 right, Vec3 up, float sc, float opened, float alpha) {
        if (alpha < 0.01f) return;
        float width = 0.34f * sc;
        float aperture = (0.07f + 0.36f * opened) * sc;
        // lip is -1 for the lower arc and +1 for the upper one, which mirrors the sag.
        for (int lip = -1; lip <= 1; lip += 2) {
            Vec3[] arc = new Vec3[7];
            float[] girth = new float[7];
            int[] tint = new int[7];
            float[] glow = new float[7];
            for (int k = 0; k < 7; k++) {
                // Seven points sweep 0 to pi, so cos runs from +width to -width and sin gives the
                // sag, deepest at the centre.
                double angle = Math.PI * k / 6.0;
                float sag = (float) Math.sin(angle);
                arc[k] = at.add(right.scale(Math.cos(angle) * width)).add(up.scale(sag * aperture * lip));
                girth[k] = (0.035f + 0.07f * sag) * sc;
                tint[k] = FxGeometry.lerpColor(LILAC, SPECTER, sag);
                glow[k] = alpha * (0.55f + 0.40f * sag);
            }
            FxGeometry.strand(b, cam, L, U, arc, girth, tint, glow);
        }
        // The glow's height equals the current aperture and its middle width is 1.5 times the
        // mouth width.
        FxGeometry.softStrand(b, cam, L, U,
                new Vec3[] {at.add(up.scale(-aperture)), at, at.add(up.scale(aperture))},
                new float[] {0.05f * sc, width * 1.5f, 0.05f * sc},
                new int[] {SHRIEK, SCREAM, SHRIEK},
                new float[] {0.2f * alpha, 0.7f * alpha, 0.2f * alpha});
    }

    /**
     * A bolt head travels from the shoulder to the first target's chest (or 9 blocks ahead) in
     * BOLT_FLIGHT ticks, then a splash plays at the mark for the rest of STRIKE.
     */
    private static void shadowBolt(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float painter, float sc, float power, float ease, float age) {
        float t = Fx.Archetype.STRIKE.duration;
        float glare = glare(power, ease);
        if (glare < 0.01f) return;
        Minecraft mc = Minecraft.getInstance();
        boolean it = ownEyes(mc);
        Vec3 ahead = aim(painter, FxAbilities.ANCHOR_PITCH_LIVE);
        Vec3 shoulder = at.add(0, (it ? 1.15 : 1.35) * sc, 0)
                .add(rightOf(painter).scale(0.35 * sc)).add(ahead.scale((it ? 1.1 : 0.55) * sc));
        List<Entity> struck = AuraProcFx.targets();
        Entity prey = struck.isEmpty() ? null : struck.get(0);
        Vec3 mark = prey != null ? AuraProcFx.chest(prey)
                : shoulder.add(ahead.scale(BOLT_RANGE));
        if (!FxGeometry.visible(Math.min(shoulder.x, mark.x) - 2, Math.min(shoulder.y, mark.y) - 2,
                Math.min(shoulder.z, mark.z) - 2, Math.max(shoulder.x, mark.x) + 2,
                Math.max(shoulder.y, mark.y) + 2, Math.max(shoulder.z, mark.z) + 2)) return;
        Vec3 flight = mark.subtract(shoulder);
        double span = flight.length();
        // Shoulder and mark closer than 0.2 draw nothing, which also keeps dir from a near-zero
        // divide.
        if (span < 0.2) return;
        Vec3 dir = flight.scale(1.0 / span);
        float fly = Mth.clamp(age / BOLT_FLIGHT, 0.0f, 1.0f);
        // The head stays at full strength until age 2.5, when it arrives, and fades out over the
        // next tick.
        float carry = Mth.clamp(3.5f - age, 0.0f, 1.0f) * glare;
        if (carry > 0.01f) {
            Vec3 tip = shoulder.add(flight.scale(fly));
            // Trail length follows distance flown plus 0.4, capped at 2.4. Example: span 4 at fly
            // 0.25 gives 1.4.
            boltHead(b, cam, L, U, tip, dir, (float) Math.min(2.4, span * fly + 0.4), sc, age, carry);
        }
        // Splash progress starts half a tick before impact (age 2.0) and reaches 1 at the end of
        // STRIKE.
        float mote = Mth.clamp((age - BOLT_FLIGHT + 0.5f) / (t - BOLT_FLIGHT + 0.5f), 0.0f, 1.0f);
        if (mote > 0.0f) boltSplash(b, cam, L, U, mark, prey, dir, mote, age, glare);
    }

    /**
     * The bolt's head glow, a tapered core back along the trail, four smoke tendrils streaming
     * behind, and a banded sphere at the tip.
     */
    private static void boltHead(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 tip, Vec3 dir, float trail, float sc, float age, float alpha) {
        Vec3 tail = tip.subtract(dir.scale(trail));
        FxGeometry.puff(b, cam, L, U, tip.x, tip.y, tip.z, 0.75f * sc,
                LILAC, GLOOM, 0.50f * alpha, 14);
        FxGeometry.cylinder(b, cam, tip, tail, 0.24f * sc, 0.0f, 8,
                VIOLET, DUSK, 0.80f * alpha, 0.0f);
        Vec3 across = dir.cross(UP);
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        Vec3 aloft = across.cross(dir).normalize();
        for (int w = 0; w < BOLT_SMOKE; w++) {
            // Four smoke trails spaced a quarter turn apart, each shifted by up to 0.6 of a slot.
            // Salts 81 and 82 with cycle 0 give every bolt the same layout.
            double turn = (w + 0.6 * hash(w, 0, 81)) * TAU / BOLT_SMOKE;
            Vec3 sidewise = across.scale(Math.cos(turn)).add(aloft.scale(Math.sin(turn)));
            Vec3 root = tip.subtract(dir.scale(0.12 * sc)).add(sidewise.scale(0.18 * sc));
            float len = trail * (0.70f + 0.45f * hash(w, 0, 82));
            FxGeometry.tendrilDir(b, cam, L, U, root.x, root.y, root.z,
                    dir.scale(-1).add(sidewise.scale(0.3)), len, 0.13f * sc,
                    age * 0.9f + w * 1.7f, 0.20f * sc, GLOOM, DUSK, 0.75f * alpha, 7);
        }
        FxGeometry.sphereBand(b, cam, tip, dir, 0.26f * sc, -PI * 0.5f, PI * 0.5f,
                3, 8, GLOOM, SPECTER, 0.85f * alpha, 0.95f * alpha);
    }

    /**
     * Splash tendrils burst back from the mark, and with a target, three violet drips run from the
     * chest down toward the feet.
     */
    private static void boltSplash(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 mark, Entity prey, Vec3 dir, float mote, float age, float alpha) {
        float size = bodySize(prey);
        // Rises fast and fades out: mote 0.1 gives 0.6 times 0.99, mote 0.5 gives 0.75, and mote 1
        // gives 0.
        float glow = alpha * Math.min(1.0f, mote * 6.0f) * (1.0f - mote * mote);
        if (glow < 0.01f) return;
        FxGeometry.puff(b, cam, L, U, mark.x, mark.y, mark.z, (0.60f + 0.70f * mote) * size,
                SPECTER, GLOOM, 0.75f * glow * (1.0f - mote), 14);
        // Without a target, seed 7 fixes the spray layout.
        int self = prey == null ? 7 : prey.getId();
        float pour = ease(Math.min(1.0f, mote * 1.6f));
        for (int k = 0; k < BOLT_SPLASH; k++) {
            double turn = hash(k, self, 1) * TAU;
            // Elevation from -0.63 to +1.17 rad, biased upward so most spray rises.
            double rise = (hash(k, self, 2) - 0.35) * 1.8;
            Vec3 spray = new Vec3(Math.cos(turn) * Math.cos(rise), Math.sin(rise), Math.sin(turn) * Math.cos(rise));
            // into is the spray's component along the bolt; removing twice that mirrors the vector
            // across the plane facing the bolt, so tendrils that would go through the target point
            // back toward the shooter.
            double into = spray.dot(dir);
            // splash back out of the target instead of through it
            if (into > 0) spray = spray.subtract(dir.scale(2.0 * into));
            FxGeometry.tendrilDir(b, cam, L, U, mark.x, mark.y, mark.z, spray,
                    (0.35f + 0.75f * pour) * size, 0.14f * size, age * 0.6f + k * 1.7f,
                    0.13f * size, GLOOM, LILAC, 0.85f * glow, 6);
        }
        // Drips need a body for their feet and width.
        if (prey == null) return;
        Vec3 feet = prey.getPosition(FxClock.subTick());
        // Drip length is chest height above the feet times eased progress. Under 0.05 blocks
        // nothing is drawn.
        double seep = (mark.y - feet.y) * ease(mote);
        if (seep < 0.05) return;
        double girth = Math.max(0.3, prey.getBbWidth() * 0.5 + 0.04);
        // Horizontal angle pointing back toward the shooter, so the drips run on the struck side.
        double facing = Math.atan2(-dir.z, -dir.x);
        for (int rivulet = 0; rivulet < BOLT_DRIPS; rivulet++) {
            Vec3[] run = new Vec3[5];
            float[] girths = new float[5];
            int[] tint = new int[5];
            float[] glow2 = new float[5];
            for (int k = 0; k < 5; k++) {
                float along = k / 4.0f;
                // The three rivulets start at -0.7, 0 and +0.7 rad around that side. The outer two
                // curl a further 0.6 rad outward as they fall.
                double angle = facing + (rivulet - 1) * 0.7 + along * 0.6 * (rivulet - 1);
                run[k] = new Vec3(feet.x + Math.cos(angle) * girth,
                        mark.y - seep * along, feet.z + Math.sin(angle) * girth);
                girths[k] = (0.20f - 0.10f * along) * size;
                tint[k] = FxGeometry.lerpColor(VIOLET, GLOOM, along);
                glow2[k] = glow * (0.9f - 0.5f * along);
            }
            FxGeometry.softStrand(b, cam, L, U, run, girths, tint, glow2);
        }
    }

    /**
     * A curved arm reaches from the caster to the first target, stamps into its chest, pulls out
     * wisps, then sends a bead back to the caster. Without a target it reaches a point 3 blocks
     * ahead.
     */
    private static void terrorGrip(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float painter, float sc, float power, float ease, float age) {
        float t = Fx.Archetype.NOVA.duration;
        // Fades out over the last 4 ticks of NOVA.
        float glare = glare(power, ease) * Mth.clamp((t - age) / 4.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        Minecraft mc = Minecraft.getInstance();
        boolean it = ownEyes(mc);
        Vec3 ahead = forward(painter);
        List<Entity> seized = AuraProcFx.targets();
        Entity prey = seized.isEmpty() ? null : seized.get(0);
        Entity self = AuraProcFx.anchor();
        float tick = FxClock.subTick();
        Vec3 bodyAt = self != null ? self.getPosition(tick) : at;
        // In own view the arm starts below and ahead of the eyes; otherwise it starts at the
        // anchor's shoulder, 1.35 high and 0.3 to the side, read at the current subtick.
        Vec3 origin = it ? beforeOwnEyes(mc, 0.9, 0.65, 0.45)
                : bodyAt.add(0, 1.35 * sc, 0).add(rightOf(painter).scale(0.3 * sc));
        Vec3 mark = prey != null ? AuraProcFx.chest(prey) : at.add(ahead.scale(3.0)).add(0, 1.1 * sc, 0);
        if (!FxGeometry.visible(Math.min(origin.x, mark.x) - 3, Math.min(origin.y, mark.y) - 3,
                Math.min(origin.z, mark.z) - 3, Math.max(origin.x, mark.x) + 3,
                Math.max(origin.y, mark.y) + 3, Math.max(origin.z, mark.z) + 3)) return;
        float size = bodySize(prey);
        // Half the target's width plus 0.05, at least 0.28, so the hand lands on the near surface
        // of thin targets too.
        float half = prey != null ? Math.max(0.28f, prey.getBbWidth() * 0.5f + 0.05f) : 0.3f;
        // Horizontal unit vector from the target toward the arm's origin. It falls back to facing
        // the caster when the two are vertically stacked.
        Vec3 inward = flatToward(mark, origin, ahead.scale(-1));
        Vec3 hand = mark.add(inward.scale(half * 0.85));
        double arm = origin.distanceTo(hand);
        // Bezier control point lifted above the midpoint by 0.6 plus 0.1 per block of arm; a 5
        // block arm arcs 1.1 above its middle.
        Vec3 ember = origin.add(hand).scale(0.5).add(0, 0.6 + 0.10 * arm, 0);
        // Eased extension over GRIP_REACH_TICKS. Scaling the curve parameter by it lays all nodes
        // on the part already reached, so at thrown 0.5 the arm ends halfway along the curve.
        float thrown = ease(Mth.clamp(age / GRIP_REACH_TICKS, 0.0f, 1.0f));
        Vec3[] limb = new Vec3[ARM_NODES];
        float[] girth = new float[ARM_NODES];
        float[] haze = new float[ARM_NODES];
        int[] tint = new int[ARM_NODES];
        int[] bone = new int[ARM_NODES];
        float[] glow = new float[ARM_NODES];
        float[] core = new float[ARM_NODES];
        for (int k = 0; k < ARM_NODES; k++) {
            float along = k / (float) (ARM_NODES - 1);
            limb[k] = bezier(origin, ember, hand, thrown * along);
            girth[k] = (0.44f - 0.14f * along) * sc;
            haze[k] = (0.15f - 0.05f * along) * sc;
            tint[k] = FxGeometry.lerpColor(DUSK, VIOLET, along);
            bone[k] = FxGeometry.lerpColor(VIOLET, LILAC, along);
            glow[k] = glare * (k == 0 ? 0.15f : 0.5f);
            core[k] = glare * (k == 0 ? 0.3f : 0.85f);
        }
        FxGeometry.softStrand(b, cam, L, U, limb, girth, tint, glow);
        FxGeometry.strand(b, cam, L, U, limb, haze, bone, core);
        // Ribbons rise from nodes 2, 5 and 8 and lean toward the target.
        for (int w = 0; w < 3; w++) {
            Vec3 ribbon = limb[2 + w * 3];
            FxGeometry.tendrilDir(b, cam, L, U, ribbon.x, ribbon.y, ribbon.z,
                    UP.add(inward.scale(0.4)), 0.55f * sc, 0.12f,
                    age * 0.5f + w * 2.0f, 0.06f * sc, VIOLET, LILAC, 0.5f * glare, 5);
        }
        // Nothing past the hand until the arm is 85% out, which happens near age 1.41 (ease(0.469)
        // = 0.85).
        if (thrown < 0.85f) return;
        // The stab into the chest eases in from age 2.5 to 4.5 and reaches just past the far
        // half-width.
        float stamp = ease(Mth.clamp((age - 3.0f + 0.5f) / 2.0f, 0.0f, 1.0f));
        if (stamp > 0.02f) {
            Vec3 out = hand.subtract(ember);
            out = out.normalize().scale((half + 0.05) * stamp);
            Vec3 deeper = hand.add(out);
            FxGeometry.softStrand(b, cam, L, U,
                    new Vec3[] {hand, hand.lerp(deeper, 0.5), deeper},
                    new float[] {0.30f * sc, 0.27f * sc, 0.20f * sc},
                    new int[] {VIOLET, LILAC, LILAC},
                    new float[] {0.5f * glare, 0.45f * glare, 0.3f * glare});
            FxGeometry.strand(b, cam, L, U,
                    new Vec3[] {hand, hand.lerp(deeper, 0.5), deeper},
                    new float[] {0.10f * sc, 0.09f * sc, 0.06f * sc},
                    new int[] {LILAC, LILAC, SPECTER},
                    new float[] {0.85f * glare, 0.8f * glare, 0.6f * glare});
        }
        // Flash at the hand peaks at age 4.5 and is gone 1.5 ticks either side.
        float flashAt = Mth.clamp(1.0f - Math.abs(age - 4.5f) / 1.5f, 0.0f, 1.0f) * glare;
        if (flashAt > 0.01f) {
            FxGeometry.puff(b, cam, L, U, hand.x, hand.y, hand.z, 0.8f * size,
                    SPECTER, VIOLET, 0.7f * flashAt, 14);
        }
        // From age 4 to 7 the wisps grow from 35% to full length.
        float pull = Mth.clamp((age - 4.0f) / 3.0f, 0.0f, 1.0f);
        if (pull > 0.0f) {
            // Horizontal axis square to inward; wisps fan around it and up, seeded by the target
            // id (5 without a target).
            Vec3 across = new Vec3(-inward.z, 0, inward.x);
            int self2 = prey != null ? prey.getId() : 5;
            for (int w = 0; w < TERROR_WISPS; w++) {
                double angle = hash(w, self2, 101) * TAU;
                Vec3 out = across.scale(Math.cos(angle)).add(UP.scale(Math.sin(angle)));
                Vec3 seep = hand.add(out.scale((0.08 + 0.10 * hash(w, self2, 102)) * size));
                float len = (0.50f + 0.50f * hash(w, self2, 103)) * size * (0.35f + 0.65f * pull);
                FxGeometry.tendrilDir(b, cam, L, U, seep.x, seep.y, seep.z,
                        out.add(inward.scale(0.6)).add(0, 0.3, 0), len, 0.14f * size,
                        age * 0.7f + w * 1.9f, 0.14f * size, GLOOM, VIOLET, 0.8f * pull * glare, 6);
            }
        }
        // a bead of stolen essence runs back along the arm to the caster
        float home = Mth.clamp((age - 5.5f) / 5.0f, 0.0f, 1.0f);
        // home runs from age 5.5 to 10.5. The bezier parameter 1 - ease(home) moves the bead from
        // the hand back to the origin, and the strict bounds hide it before and after the trip.
        if (home > 0.0f && home < 1.0f) {
            Vec3 mote = bezier(origin, ember, hand, 1.0f - ease(home));
            float gone = glare * (1.0f - home * 0.5f);
            FxGeometry.sphereBand(b, cam, mote, UP, 0.15f * sc, -PI * 0.5f, PI * 0.5f,
                    3, 8, LILAC, SPECTER, 0.9f * gone, 0.9f * gone);
            FxGeometry.puff(b, cam, L, U, mote.x, mote.y, mote.z, 0.45f * sc,
                    SPECTER, VIOLET, 0.5f * gone, 12);
        }
    }

    /**
     * Three misty bands spiral up and around the caster and later loosen. Streamers also trail
     * behind when the body is shown. The anchor's size scales everything, with sc used when there
     * is no anchor.
     */
    private static void shroud(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                               float painter, float sc, float power, float ease, float age) {
        float t = Fx.Archetype.WARD.duration;
        // Fades out over the last 5 ticks of WARD.
        float glare = glare(power, ease) * Mth.clamp((t - age) / 5.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        Entity self = AuraProcFx.anchor();
        float girth = self != null ? Math.max(0.6f, self.getBbWidth()) : 0.6f * sc;
        float tall = self != null ? self.getBbHeight() : 1.8f * sc;
        // Width relative to 0.6; a 1.2 wide body gives size 2.
        float size = girth / 0.6f;
        if (!FxGeometry.visible(at.x - 3, at.y - 1, at.z - 3, at.x + 3, at.y + tall + 1, at.z + 3)) return;
        Minecraft mc = Minecraft.getInstance();
        boolean it = ownEyes(mc);
        // The wrap eases from flat to full over 8 ticks, and from age 16 to 26 thin loosens it and
        // halves the alpha.
        float veiled = ease(Mth.clamp(age / 8.0f, 0.0f, 1.0f));
        float thin = Mth.clamp((age - 16.0f) / 10.0f, 0.0f, 1.0f);
        float alpha = glare * (1.0f - 0.5f * thin);
        // Radius: girth 0.6 gives 0.95 at the start, 0.45 fully wrapped, and 0.85 once loosened.
        float hem = girth * 0.5f + 0.15f + 0.5f * (1.0f - veiled) + 0.4f * thin;
        // In own view the bands stay at least 0.85 out and top out at 0.45 of height, so they
        // circle the camera instead of covering it.
        if (it) hem = Math.max(hem, 0.85f);
        double roof = (it ? 0.45 : 1.02) * tall;
        for (int band = 0; band < SHROUD_BANDS; band++) {
            Vec3[] fold = new Vec3[SHROUD_NODES];
            Vec3[] face = new Vec3[SHROUD_NODES];
            float[] depth = new float[SHROUD_NODES];
            int[] tint = new int[SHROUD_NODES];
            float[] glow = new float[SHROUD_NODES];
            double angle = band * (TAU / SHROUD_BANDS) + age * 0.12;
            for (int k = 0; k < SHROUD_NODES; k++) {
                float along = k / (float) (SHROUD_NODES - 1);
                float spun = along * veiled;
                // The bands rise and wind 1.15 turns over the wrapped height. veiled scales both,
                // so the spiral climbs as it forms, while age * 0.12 slowly turns the whole
                // shroud.
                double a = angle + spun * 1.15 * TAU;
                double r = hem * (1.0 + 0.07 * Math.sin(age * 0.3 + k * 0.9 + band * 2.0));
                fold[k] = new Vec3(at.x + Math.cos(a) * r, at.y + 0.05 + spun * roof, at.z + Math.sin(a) * r);
                face[k] = UP;
                depth[k] = (0.20f + 0.04f * Mth.sin(age * 0.4f + k + band)) * size;
                tint[k] = FxGeometry.lerpColor(MIST_DEEP, MIST, spun);
                // The end nodes are dimmed to 0.3 so each band fades at its tips.
                glow[k] = alpha * 0.75f * (k == 0 || k == SHROUD_NODES - 1 ? 0.3f : 1.0f);
            }
            FxGeometry.sheet(b, cam, fold, face, depth, tint, glow);
        }
        // Streamers are skipped in own view.
        if (it) return;
        // Streamers fade in from age 5 to 10.
        float trailing = Mth.clamp((age - 5.0f) / 5.0f, 0.0f, 1.0f) * glare;
        if (trailing < 0.01f) return;
        float roving = FxAbilities.ANCHOR_YAW_LIVE;
        // Opposite of forward for the anchor's live yaw, so streamers trail behind wherever the
        // caster turns.
        Vec3 rear = new Vec3(Math.sin(roving), 0, -Math.cos(roving));
        Vec3 flank = new Vec3(-rear.z, 0, rear.x);
        for (int k = 0; k < SHROUD_STREAMERS; k++) {
            // Four streamers are spaced 0.22 size apart across the back, alternating between 0.6
            // and 0.72 of body height.
            Vec3 hem2 = at.add(flank.scale((k - (SHROUD_STREAMERS - 1) / 2.0) * 0.22 * size))
                    .add(0, tall * (0.6 + 0.12 * (k % 2)), 0);
            float reach = (1.2f + 0.5f * hash(k, 0, 21)) * size * (0.6f + 0.4f * trailing);
            Vec3[] strand = new Vec3[7];
            float[] girth2 = new float[7];
            int[] tint = new int[7];
            float[] glow = new float[7];
            for (int k2 = 0; k2 < 7; k2++) {
                float along = k2 / 6.0f;
                // Each strip droops with along squared and sways sideways more toward its tip.
                strand[k2] = hem2.add(rear.scale(along * reach))
                        .add(0, -along * along * 0.45 * size,
                                0).add(flank.scale(Math.sin(age * 0.4 + along * 5.0 + k) * 0.14 * along * size));
                girth2[k2] = (0.30f - 0.20f * along) * size;
                tint[k2] = FxGeometry.lerpColor(MIST, LILAC, along);
                glow[k2] = 0.65f * trailing * (1.0f - 0.75f * along) * (k2 == 0 ? 0.4f : 1.0f);
            }
            FxGeometry.softStrand(b, cam, L, U, strand, girth2, tint, glow);
        }
    }

    /**
     * Draws a fading curtain at each end of the dash, ghost copies along the path, and a flash on
     * each foe passed. The path is pinned at the first frame, so it stays put while the caster
     * moves.
     */
    private static void phaseStep(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  float painter, float sc, float power, float ease, float age) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) return;
        float t = Fx.Archetype.DASH.duration;
        // Fades in over 1.5 ticks and out over the last 3 of DASH.
        float glare = glare(power, ease) * Mth.clamp(age / 1.5f, 0.0f, 1.0f)
                * Mth.clamp((t - age) / 3.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        int caster = FxAbilities.ANCHOR_ID_LIVE;
        // Horizontal dash length: rank reach times the cosine of pitch. An unknown rank gives 7,
        // or about 6.1 at 0.5 rad pitch.
        double dashed = rankReach(caster, PHASE_NODE, 4.0, 1.0)
                * Math.cos(FxAbilities.ANCHOR_PITCH_LIVE);
        // seen holds x, y, z of the spot, the start tick and the pinned length. The start tick is
        // world time plus subtick minus age.
        double[] seen = pinned(STEPS, caster, at, dashed, (double) world.getGameTime() + FxClock.subTick(), age);
        double toll = seen[4];
        Vec3 landing = new Vec3(seen[0], seen[1], seen[2]);
        Vec3 forward = forward(painter);
        boolean self = mc.player != null && mc.player.getId() == caster;
        // For the local caster the pinned spot is treated as the end and the path runs back from
        // it; for anyone else the pinned spot is the start and the path runs forward.
        Vec3 from = self ? landing.subtract(forward.scale(toll)) : landing;
        Vec3 to = self ? landing : landing.add(forward.scale(toll));
        Entity self2 = AuraProcFx.anchor();
        float girth = self2 != null ? Math.max(0.6f, self2.getBbWidth()) : 0.6f * sc;
        float tall = self2 != null ? self2.getBbHeight() : 1.8f * sc;
        if (!FxGeometry.visible(Math.min(from.x, to.x) - 2, from.y - 1, Math.min(from.z, to.z) - 2,
                Math.max(from.x, to.x) + 2, from.y + tall + 1.5, Math.max(from.z, to.z) + 2)) return;
        Vec3 flank = new Vec3(-forward.z, 0, forward.x);
        boolean it = ownEyes(mc);
        // The start curtain uses the current age. The end curtain runs one tick later and is
        // skipped in own view.
        veil(b, cam, from, forward, flank, girth, tall, age, glare);
        if (!it) veil(b, cam, to, forward, flank, girth, tall, age - 1.0f, glare);
        for (int k = 0; k < AFTERIMAGES; k++) {
            // Afterimages sit at 0.1, 0.3, 0.5, 0.7 and 0.9 along the path and appear as the pass
            // reaches them, so k = 2 wakes at age 1.25.
            float mixed = (k + 0.5f) / AFTERIMAGES;
            float woke = age - mixed * PASS_TICKS;
            // Each ghost fades in over a tick, lasts 4 to 7.6 ticks depending on where it is, and
            // later ones are drawn brighter.
            float alpha = glare * Mth.clamp(woke, 0.0f, 1.0f)
                    * Mth.clamp(1.0f - (woke - 1.0f) / (4.0f + 4.0f * mixed), 0.0f, 1.0f)
                    * (0.45f + 0.40f * mixed);
            Vec3 foot = from.lerp(to, mixed);
            // In own view, ghosts within 1.6 blocks of the end are skipped because the camera is
            // there.
            if (it && foot.distanceTo(to) < 1.6) continue;
            afterimage(b, cam, L, U, foot, forward, girth, tall, 0.25f, alpha);
        }
        Vec3 middle = from.lerp(to, 0.5);
        // Searches up to toll/2 + 1.5 from the path midpoint, so the whole path is covered, and
        // takes at most 6 foes.
        List<LivingEntity> near = SustainKit.foesNear(world, self2, middle, toll * 0.5 + 1.5, 6);
        for (LivingEntity foe : near) {
            Vec3 breast = AuraProcFx.chest(foe);
            // Signed distance along the path; foes behind the start or past the end are skipped.
            double depth = (breast.x - from.x) * forward.x + (breast.z - from.z) * forward.z;
            if (depth < 0.0 || depth > toll) continue;
            double abreast = Math.abs((breast.x - from.x) * flank.x + (breast.z - from.z) * flank.z);
            // Sideways distance from the path line must be within half the foe's width plus 0.9.
            if (abreast > foe.getBbWidth() * 0.5 + 0.9) continue;
            // The flash is delayed by how far along the path the foe stands, matching the ghosts'
            // timing.
            float woke = age - (float) (depth / Math.max(0.1, toll)) * PASS_TICKS;
            float alpha = glare * Mth.clamp(woke * 2.0f, 0.0f, 1.0f) * Mth.clamp(1.0f - woke / 6.0f, 0.0f, 1.0f);
            if (alpha < 0.01f) continue;
            FxGeometry.softStrand(b, cam, L, U,
                    new Vec3[] {breast.subtract(forward.scale(1.1)), breast, breast.add(forward.scale(1.1))},
                    new float[] {0.10f, foe.getBbHeight() * 0.95f, 0.10f},
                    new int[] {LILAC, SPECTER, LILAC},
                    new float[] {0, 0.6f * alpha, 0});
        }
    }

    /**
     * Drapes VEIL_COLUMNS vertical sheets side by side across the dash direction, with a ripple
     * that spreads out and settles.
     */
    private static void veil(VertexConsumer b, Vec3 cam, Vec3 at, Vec3 forward, Vec3 flank,
                             float girth, float tall, float age, float glare) {
        if (age < 0.0f) return;
        // Fades in over 1.2 ticks, holds until age 2, then fades out over 8.
        float alpha = glare * Mth.clamp(age / 1.2f, 0.0f, 1.0f) * Mth.clamp(1.0f - (age - 2.0f) / 8.0f, 0.0f, 1.0f);
        if (alpha < 0.01f) return;
        float span = girth * 1.5f + 0.7f;
        float rise = tall * 1.25f + 0.2f;
        float settle = Mth.clamp(age / 10.0f, 0.0f, 1.0f);
        for (int c = 0; c < VEIL_COLUMNS; c++) {
            // Column centres from -0.833 to +0.833 of the half-span.
            float at2 = (c + 0.5f) / VEIL_COLUMNS * 2.0f - 1.0f;
            Vec3[] drape = new Vec3[VEIL_NODES];
            Vec3[] face = new Vec3[VEIL_NODES];
            float[] depth = new float[VEIL_NODES];
            int[] tint = new int[VEIL_NODES];
            float[] glow = new float[VEIL_NODES];
            for (int k = 0; k < VEIL_NODES; k++) {
                float along = k / (float) (VEIL_NODES - 1);
                // Distance in column and height space from a point at 0.45 height; the height term
                // is weighted by 2.5.
                double fold = Math.sqrt(at2 * at2 + (along - 0.45) * (along - 0.45) * 2.5);
                // The ripple decays with that distance and is damped by settle, which reaches 1 at
                // age 10, so the veil hangs still by then.
                double billow = 0.5 * Math.exp(-fold * 2.0) * Math.cos(fold * 6.0 - age * 1.4)
                        * (1.0f - settle);
                double breeze = 0.06 * Math.sin(age * 0.5 + c * 1.3 + along * 3.0);
                drape[k] = at.add(flank.scale(at2 * span * 0.5))
                        .add(forward.scale(billow + breeze)).add(0, rise * (1.0f - along), 0);
                face[k] = flank;
                // Each sheet is 80% of its share of the span, which leaves gaps between columns.
                depth[k] = span / (float) VEIL_COLUMNS * 0.8f;
                tint[k] = FxGeometry.lerpColor(SPECTER, LILAC, along);
                glow[k] = alpha * 0.62f * (k == 0 ? 0.45f : 1.0f) * (k == VEIL_NODES - 1 ? 0.35f : 1.0f);
            }
            FxGeometry.sheet(b, cam, drape, face, depth, tint, glow);
        }
    }

    /**
     * A translucent figure: a four-point spine, a banded head with a glow, and two arms trailing
     * behind. shear leans the body forward in proportion to height.
     */
    private static void afterimage(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 foot, Vec3 forward, float girth, float tall,
                                   float shear, float alpha) {
        if (alpha < 0.01f) return;
        Vec3 flank = new Vec3(-forward.z, 0, forward.x);
        // Heights of hips, chest, shoulders and neck as fractions of tall, with matching widths.
        float[] rung = {0.10f, 0.45f, 0.70f, 0.84f};
        float[] thick = {0.45f, 0.85f, 1.0f, 0.50f};
        Vec3[] spine = new Vec3[4];
        float[] girths = new float[4];
        int[] tint = new int[4];
        float[] glow = new float[4];
        for (int k = 0; k < 4; k++) {
            spine[k] = foot.add(0, rung[k] * tall, 0).add(forward.scale(shear * rung[k] * tall * 0.4));
            girths[k] = thick[k] * girth;
            tint[k] = FxGeometry.lerpColor(SOUL, SPECTER, k / 3.0f);
            glow[k] = alpha * (k == 0 ? 0.3f : 0.8f);
        }
        FxGeometry.softStrand(b, cam, L, U, spine, girths, tint, glow);
        Vec3 head = foot.add(0, 0.93 * tall, 0).add(forward.scale(shear * 0.93 * tall * 0.4));
        FxGeometry.sphereBand(b, cam, head, UP, girth * 0.3f, -PI * 0.5f, PI * 0.5f,
                3, 8, SOUL, SPECTER, 0.7f * alpha, 0.8f * alpha);
        FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, girth * 0.6f,
                SPECTER, SOUL, 0.35f * alpha, 12);
        for (int arm = -1; arm <= 1; arm += 2) {
            Vec3 from = spine[2].add(flank.scale(arm * girth * 0.45));
            // The hands hang back 0.35 tall and 0.3 tall lower, so the arms trail as if the figure
            // moves forward.
            Vec3 hand = from.subtract(forward.scale(0.35 * tall)).add(flank.scale(arm * 0.10 * girth))
                    .add(0, -0.30 * tall, 0);
            FxGeometry.softStrand(b, cam, L, U,
                    new Vec3[] {from, from.lerp(hand, 0.5).add(0, 0.04, 0), hand},
                    new float[] {0.28f * girth, 0.24f * girth, 0.12f * girth},
                    new int[] {SOUL, SOUL, SPECTER},
                    new float[] {0.6f * alpha, 0.55f * alpha, 0.4f * alpha});
        }
    }

    /**
     * A shrinking ring at the caster's feet, one spirit drifting out to each of up to 8 targets
     * and then lunging at them, and extra spirits wandering to the edge of the reach.
     */
    private static void haunting(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                 float painter, float sc, float power, float ease, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float glare = glare(power, ease);
        if (glare < 0.01f) return;
        List<Entity> haunted = AuraProcFx.targets();
        // Base 5 plus 0.5 per rank (6.5 for an unknown rank), widened to the farthest target and
        // capped at 9.
        double reach = reachOver(at, haunted,
                rankReach(FxAbilities.ANCHOR_ID_LIVE, HAUNT_NODE, 5.0, 0.5), 9.0);
        if (!FxGeometry.visible(at.x - reach - 1, at.y - 3, at.z - reach - 1,
                at.x + reach + 1, at.y + 4, at.z + reach + 1)) return;
        double underfoot = floorUnder(world, at.x, at.y, at.z);
        // The ring spreads from 0.9 to 2.3 sc and fades out over 7 ticks.
        float bloom = Mth.clamp(1.0f - age / 7.0f, 0.0f, 1.0f);
        if (bloom > 0.0f) {
            FxGeometry.disc(b, cam, new Vec3(at.x, underfoot + 0.04, at.z), UP,
                    (0.9f + 1.4f * (1.0f - bloom)) * sc, 20,
                    LILAC, DUSK, 0.6f * bloom * glare, 0.0f);
        }
        // Seed from the yaw's bits, used for start delays and headings.
        int self = Float.floatToIntBits(painter);
        int spirits = Math.min(haunted.size(), 8);
        int used = 0;
        for (int k = 0; k < spirits; k++) {
            Entity prey = haunted.get(k);
            double dx = prey.getX() - at.x;
            double dz = prey.getZ() - at.z;
            // Horizontal gap to the target's near edge, at least 0.8 so the spirit always leaves
            // the caster.
            double dist = Math.max(0.8, Math.sqrt(dx * dx + dz * dz) - prey.getBbWidth() * 0.5);
            // Each targeted spirit starts up to 1.5 ticks late, with the delay set by hash.
            apparition(b, cam, L, U, world, at, underfoot, Math.atan2(dz, dx), dist,
                    age - hash(k, self, 1) * 1.5f, k, prey, glare);
            used++;
        }
        // Tops the total up to 13 with at least 6 wanderers: 3 targets give 10 wanderers, and 8
        // targets give 6.
        int wandering = Math.max(6, APPARITIONS - used);
        for (int k = 0; k < wandering; k++) {
            // Successive wanderers step 2.399963 rad around from the yaw, plus up to 0.7 jitter,
            // so they spread without lining up.
            double heading = painter + k * 2.399963 + hash(k, self, 2) * 0.7;
            double dist = reach * (0.9 + 0.1 * hash(k, self, 3));
            apparition(b, cam, L, U, world, at, underfoot, heading, dist,
                    age - hash(k, self, 4) * 3.0f, used + k, null, glare);
        }
    }

    /**
     * A hooded spirit that glides from 0.6 blocks out to dist along heading over its life, then
     * either lunges into its target's chest or floats upward, fading over 3.5 ticks.
     */
    private static void apparition(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   ClientLevel world, Vec3 at, double underfoot, double heading,
                                   double dist, float age, int seed, Entity prey, float glare) {
        if (age < 0.0f) return;
        // Farther spirits take longer: dist 5 gives a life of 6.25 ticks.
        float life = 4.5f + (float) dist * 0.35f;
        float drift = Mth.clamp(age / life, 0.0f, 1.0f);
        float haunt = Math.max(0.0f, age - life);
        float alpha = glare * Mth.clamp(age / 1.5f, 0.0f, 1.0f) * Mth.clamp(1.0f - haunt / 3.5f, 0.0f, 1.0f);
        if (alpha < 0.01f) return;
        Vec3 bearing = new Vec3(Math.cos(heading), 0, Math.sin(heading));
        Vec3 flank = new Vec3(-bearing.z, 0, bearing.x);
        double via = 0.6 + (dist - 0.6) * ease(drift);
        double gx = at.x + bearing.x * via;
        double gz = at.z + bearing.z * via;
        // The floor is found again at each glide position, searching near the caster's floor
        // height, so spirits follow slopes and steps.
        double soil = floorUnder(world, gx, underfoot, gz);
        float rise = Mth.clamp(age / 2.0f, 0.0f, 1.0f);
        Vec3 head = new Vec3(gx, soil + 0.2 + 1.0 * rise + 0.12 * Math.sin(age * 0.6 + seed), gz);
        // After life ends, a targeted head moves onto the chest over 2 ticks; a wanderer instead
        // rises 0.3 blocks per tick.
        if (prey != null && haunt > 0.0f) head = head.lerp(AuraProcFx.chest(prey), Math.min(1.0, haunt / 2.0));
        else if (prey == null) head = head.add(0, haunt * 0.3, 0);
        float[] girth = {0.36f, 0.52f, 0.48f, 0.38f, 0.24f, 0.08f};
        Vec3[] body = new Vec3[APPARITION_NODES];
        float[] taper = new float[APPARITION_NODES];
        int[] tint = new int[APPARITION_NODES];
        float[] glow = new float[APPARITION_NODES];
        for (int k = 0; k < APPARITION_NODES; k++) {
            body[k] = head.subtract(bearing.scale(k * 0.30)).add(0, -k * 0.17 - 0.1, 0)
                    .add(flank.scale(Math.sin(age * 0.9 + k * 1.1 + seed) * 0.07 * k));
            taper[k] = girth[k];
            tint[k] = FxGeometry.lerpColor(SPECTER, VIOLET, k / (float) (APPARITION_NODES - 1));
            glow[k] = alpha * (0.85f - 0.13f * k);
        }
        FxGeometry.softStrand(b, cam, L, U, body, taper, tint, glow);
        FxGeometry.sphereBand(b, cam, head, UP, 0.20f, -PI * 0.5f, PI * 0.5f,
                3, 8, LILAC, SPECTER, 0.85f * alpha, 0.9f * alpha);
        FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, 0.45f,
                SPECTER, VIOLET, 0.4f * alpha, 12);
        // Once haunting its target, the hands close toward the centre over 1.5 ticks.
        float pointing = prey != null ? Math.min(1.0f, haunt / 1.5f) : 0.0f;
        for (int arm = -1; arm <= 1; arm += 2) {
            Vec3 from = head.subtract(bearing.scale(0.2)).add(flank.scale(arm * 0.2)).add(0, -0.24, 0);
            Vec3 hand = head.add(bearing.scale(0.55)).add(flank.scale(arm * (0.24 - 0.2 * pointing)))
                    .add(0, -0.08 + 0.08 * Math.sin(age * 0.8 + arm), 0);
            Vec3 elbow = from.lerp(hand, 0.5).add(flank.scale(arm * 0.08)).add(0, 0.06, 0);
            FxGeometry.softStrand(b, cam, L, U, new Vec3[] {from, elbow, hand},
                    new float[] {0.16f, 0.12f, 0.06f}, new int[] {VIOLET, LILAC, SPECTER},
                    new float[] {0.6f * alpha, 0.7f * alpha, 0.75f * alpha});
        }
        // While the spirit is inside its target, a glow on the chest fades as haunt grows.
        if (prey != null && haunt > 0.0f) {
            Vec3 breast = AuraProcFx.chest(prey);
            FxGeometry.puff(b, cam, L, U, breast.x, breast.y, breast.z,
                    0.9f * bodySize(prey), SPECTER, VIOLET, 0.55f * alpha * (1.0f - haunt / 3.5f), 14);
        }
    }

    /**
     * Chooses between the sweep and the rising scythe by comparing age / power with STRIKE
     * duration plus REAP_HANDOFF.
     */
    private static void reaping(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                float painter, float sc, float power, float ease, float age) {
        // A power of zero or less draws nothing, which also avoids dividing by zero on the next
        // line.
        if (power <= 0.0f) return;
        float seen = age / power;
        float life = Fx.Archetype.STRIKE.duration;
        if (seen > life + REAP_HANDOFF) reaperRises(b, cam, L, U, at, painter, sc, power, ease, age);
        else reaperSweeps(b, cam, L, U, at, painter, sc, power, ease, age);
    }

    /**
     * A scythe rising out of the ground behind the caster, with mist at its heel and a disc on the
     * ground. It fades out over the last 2 ticks of NOVA.
     */
    private static void reaperRises(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float painter, float sc, float power, float ease, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float life = Fx.Archetype.NOVA.duration;
        float glare = glare(power, ease) * Mth.clamp((life - age) / 2.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        if (!FxGeometry.visible(at.x - 5, at.y - 3, at.z - 5, at.x + 5, at.y + 6, at.z + 5)) return;
        double underfoot = floorUnder(world, at.x, at.y, at.z);
        // lift brings the scythe up over 9 ticks; half then tilts it from 0.15 to 1.1 rad between
        // ages 9 and 15.
        float lift = ease(Mth.clamp(age / 9.0f, 0.0f, 1.0f));
        float half = smooth(Mth.clamp((age - 9.0f) / 6.0f, 0.0f, 1.0f));
        Vec3 foot = poisedScythe(b, cam, L, U, at, painter, sc, underfoot, lift, half, glare);
        // Mist and disc brighten with lift, so they appear as the shaft comes out of the ground.
        float alpha = glare * lift;
        heelMist(b, cam, L, U, foot, underfoot, painter, sc, age, lift, alpha);
        FxGeometry.disc(b, cam, new Vec3(foot.x, underfoot + 0.05, foot.z), UP, 0.9f * sc, 16,
                LILAC, DUSK, 0.55f * alpha, 0.0f);
    }

    /**
     * Draws the fully risen, fully tilted scythe from a SustainFrame, before the rising one takes
     * over, and fades out over its last REAP_HANDOFF ticks.
     */
    static void reaperPoised(SustainFrame f) {
        float life = Fx.Archetype.NOVA.duration;
        // left runs from -10 at ending 0 up to REAP_DELAY (30) at ending 1; at ending 0.5 it is
        // 10.
        float left = REAP_DELAY - 40.0f * (1.0f - f.ending());
        // Nothing is drawn once left drops below NOVA duration minus REAP_HANDOFF, or once ending
        // reaches 0.999.
        if (left < life - REAP_HANDOFF || f.ending() >= 0.999f) return;
        // Full strength while left is at least NOVA duration, ramping to zero across the last 2
        // ticks of that window.
        float glare = f.strength() * Mth.clamp((left - (life - REAP_HANDOFF)) / REAP_HANDOFF, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        Vec3 at = f.at();
        if (!FxGeometry.visible(at.x - 5, at.y - 3, at.z - 5, at.x + 5, at.y + 6, at.z + 5)) return;
        Entity self = f.body();
        // Scales from width relative to 0.6, never below 1, and the yaw in degrees is turned into
        // the radians the helpers expect.
        float sc = Math.max(1.0f, self.getBbWidth() / 0.6f);
        float painter = (float) Math.toRadians(self.getYRot());
        double underfoot = floorUnder(f.level(), at.x, at.y, at.z);
        Vec3 poised = poisedScythe(f.b(), f.cam(), f.L(), f.U(), at, painter, sc, underfoot, 1.0f, 1.0f, glare);
        heelMist(f.b(), f.cam(), f.L(), f.U(), poised, underfoot, painter, sc, f.clock(), 1.0f, glare);
    }

    /**
     * Places the scythe behind and to one side of the caster, draws it, and returns the shaft's
     * foot for the mist and disc.
     */
    private static Vec3 poisedScythe(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                     float painter, float sc, double underfoot, float lift, float half, float alpha) {
        Vec3 behind = forward(painter).scale(-1);
        Vec3 flank = rightOf(painter).scale(-1);
        // At lift 0 the foot is 2.3 sc below the floor, and at lift 1 it is 0.3 above, so the
        // shaft rises out of the ground.
        double sink = 0.30 - 2.6 * (1.0f - lift);
        Vec3 shaftFoot = new Vec3(at.x, underfoot, at.z).add(behind.scale(1.2 * sc))
                .add(flank.scale(0.55 * sc)).add(0, sink * sc, 0);
        double lean = 0.15 + 0.95 * half;
        // The shaft leans from vertical toward the side opposite flank by lean radians; the blade
        // points along flank, tilted up by the same angle and a little to the rear.
        Vec3 shaftDir = UP.scale(Math.cos(lean)).add(flank.scale(-Math.sin(lean)));
        double length = 3.6 * sc;
        Vec3 headTip = shaftFoot.add(shaftDir.scale(length));
        Vec3 bladeOut = flank.scale(Math.cos(lean)).add(UP.scale(Math.sin(lean))).add(behind.scale(0.25)).normalize();
        scythe(b, cam, L, U, shaftFoot, headTip, bladeOut, sc, alpha);
        return shaftFoot;
    }

    /**
     * Four mist tendrils rise from the scythe's foot, leaning back and fanned 0.35 apart across
     * flank.
     */
    private static void heelMist(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 foot,
                                 double underfoot, float painter, float sc, float clock, float lift, float alpha) {
        if (alpha < 0.01f) return;
        Vec3 behind = forward(painter).scale(-1);
        Vec3 flank = rightOf(painter).scale(-1);
        Vec3 base = new Vec3(foot.x, underfoot + 0.05, foot.z);
        for (int m = 0; m < 4; m++) {
            float phase = clock * 0.3f + m * 1.6f;
            Vec3 upward = UP.add(behind.scale(0.3)).add(flank.scale((m - 1.5) * 0.35));
            FxGeometry.tendrilDir(b, cam, L, U, base.x, base.y, base.z, upward,
                    (0.8f + 0.6f * lift) * sc, 0.22f, phase, 0.14f * sc, MIST, LILAC, 0.55f * alpha, 6);
        }
    }

    /**
     * Draws a shaft, a collar at the head, a fang-shaped blade and a soft crescent that bows
     * toward the shaft.
     */
    private static void scythe(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                          Vec3 shaftFoot, Vec3 headTip, Vec3 bladeOut, float sc, float alpha) {
        Vec3 upTheShaft = headTip.subtract(shaftFoot).normalize();
        FxGeometry.cylinder(b, cam, shaftFoot, headTip, 0.07f * sc, 0.06f * sc, 6,
                DUSK, LILAC, 0.8f * alpha, 0.9f * alpha);
        FxGeometry.cylinder(b, cam, headTip.subtract(upTheShaft.scale(0.12 * sc)),
                headTip.add(upTheShaft.scale(0.08 * sc)), 0.12f * sc, 0.12f * sc, 8,
                VIOLET, LILAC, 0.85f * alpha, 0.85f * alpha);
        // The blade tip is 2.1 sc out along bladeOut and 0.6 sc back down the shaft.
        Vec3 edgeTip = headTip.add(bladeOut.scale(2.1 * sc)).subtract(upTheShaft.scale(0.6 * sc));
        Vec3 bellyPull = upTheShaft.scale(0.5 * sc);
        FxGeometry.fang(b, cam, headTip, edgeTip, bellyPull, 0.26f * sc, BLADE, 0.9f * alpha);
        Vec3 back = headTip.add(edgeTip).scale(0.5).add(bellyPull);
        Vec3[] crescent = new Vec3[7];
        float[] spine = new float[7];
        int[] tint = new int[7];
        float[] glow = new float[7];
        for (int k = 0; k < 7; k++) {
            float along = k / 6.0f;
            float belly = (float) Math.sin(Math.PI * along);
            // The glow follows a curve through the blade's back and is pulled toward the shaft
            // most at its middle.
            crescent[k] = bezier(headTip, back, edgeTip, along).subtract(upTheShaft.scale(0.14 * sc * belly));
            spine[k] = (0.06f + 0.34f * belly) * sc;
            tint[k] = BLADE_EDGE;
            glow[k] = alpha * (0.25f + 0.55f * belly);
        }
        FxGeometry.softStrand(b, cam, L, U, crescent, spine, tint, glow);
    }

    /**
     * A blade sweeps one full turn around the caster, and each foe within reach releases a soul
     * plume once the blade passes its bearing.
     */
    private static void reaperSweeps(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                     float painter, float sc, float power, float ease, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float t = Fx.Archetype.STRIKE.duration;
        float glare = glare(power, ease);
        if (glare < 0.01f) return;
        double reach = rankReach(FxAbilities.ANCHOR_ID_LIVE, REAPING_NODE, 6.0, 1.0);
        if (!FxGeometry.visible(at.x - reach - 1, at.y - 2, at.z - reach - 1,
                at.x + reach + 1, at.y + 4, at.z + reach + 1)) return;
        // Eased swing over SWEEP_TICKS; the angle starts a quarter turn before the yaw.
        float swingT = ease(Mth.clamp(age / SWEEP_TICKS, 0.0f, 1.0f));
        double begin = painter - Math.PI * 0.5;
        double hand = begin + swingT * TAU;
        Vec3 wield = at.add(0, 1.05 * sc, 0);
        Vec3 out = new Vec3(Math.cos(hand), 0, Math.sin(hand));
        Vec3 mark = new Vec3(-Math.sin(hand), 0, Math.cos(hand));
        // The blade fades over the last 3.5 ticks of STRIKE.
        float blade = glare * Mth.clamp((t - age) / SWEEP_TICKS, 0.0f, 1.0f);
        if (blade > 0.01f) {
            Vec3 behind = new Vec3(Math.cos(hand - 0.6), 0, Math.sin(hand - 0.6));
            // The drawn arc widens from 40 to 90 degrees in the first third of the swing.
            double swept = 40.0f + 50.0f * Math.min(1.0f, swingT * 3.0f);
            // A broad inner crescent at 0.82 reach and a thin bright edge at full reach, both
            // aimed a little behind the current angle.
            FxGeometry.crescentBlade(b, cam, wield, UP, behind, (float) reach * 0.82f,
                    (float) reach * 0.36f, (float) swept, BLADE, 0.55f * blade);
            FxGeometry.crescentBlade(b, cam, wield, UP, behind, (float) reach, 0.50f,
                    (float) swept, BLADE_EDGE, 0.9f * blade);
            Vec3 heel = wield.add(out.scale(0.5));
            Vec3 siphon = wield.add(out.scale(reach * 0.68));
            Vec3 tip = wield.add(out.scale(Math.cos(0.35) * reach)).add(mark.scale(Math.sin(0.35) * reach));
            FxGeometry.cylinder(b, cam, heel, siphon, 0.12f * sc, 0.10f * sc, 6,
                    DUSK, LILAC, 0.85f * blade, 0.9f * blade);
            FxGeometry.fang(b, cam, siphon, tip, out.scale(0.5), 0.4f * sc, BLADE, 0.9f * blade);
        }
        Entity self = AuraProcFx.anchor();
        // Up to MAX_REAPED foes within reach of the caster.
        List<LivingEntity> reaped = SustainKit.foesNear(world, self, at, reach, MAX_REAPED);
        for (LivingEntity foe : reaped) {
            double bearing = Math.atan2(foe.getZ() - at.z, foe.getX() - at.x);
            // Angle the swing must turn to reach this foe, wrapped into 0 to TAU, so bearings
            // behind the start still count.
            double sweep = ((bearing - begin) % TAU + TAU) % TAU;
            // The next line inverts ease: progress 0.875 gives cbrt(0.125) = 0.5, so the blade
            // passes at 0.5 of SWEEP_TICKS, which is 1.75 ticks.
            double progress = sweep / TAU;
            // the tick at which the eased swing passes this foe's bearing
            float struck = SWEEP_TICKS * (1.0f - (float) Math.cbrt(1.0 - progress));
            // Plume progress runs from the strike tick to the end of STRIKE; the divisor of at
            // least 1 keeps late strikes from dividing by zero.
            float taken = (age - struck) / Math.max(1.0f, t - struck);
            if (taken < 0.0f) continue;
            // The tangent along the swing, so each plume curls the way the blade went past.
            Vec3 fall = new Vec3(-Math.sin(bearing), 0, Math.cos(bearing));
            reaped(b, cam, L, U, foe, fall, Math.min(1.0f, taken), glare);
        }
    }

    /**
     * A soul plume rises from the foe's chest and curls along fall, with a bead at its tip and a
     * fading burst at the chest.
     */
    private static void reaped(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                               Entity foe, Vec3 fall, float taken, float glare) {
        // Quick rise and slow fade: taken 0.2 gives 0.8, taken 0.5 gives 0.5.
        float alpha = glare * Math.min(1.0f, taken * 5.0f) * (1.0f - taken);
        if (alpha < 0.01f) return;
        Vec3 breast = AuraProcFx.chest(foe);
        float size = bodySize(foe);
        // The plume reaches full height and curl by taken 0.67.
        float spill = ease(Math.min(1.0f, taken * 1.5f));
        Vec3[] plume = new Vec3[PEEL_NODES];
        float[] girth = new float[PEEL_NODES];
        float[] bright = new float[PEEL_NODES];
        int[] tint = new int[PEEL_NODES];
        float[] glow = new float[PEEL_NODES];
        for (int k = 0; k < PEEL_NODES; k++) {
            float along = k / (float) (PEEL_NODES - 1);
            plume[k] = breast.add(0, along * 1.8 * size * spill, 0)
                    .add(fall.scale(along * along * 1.5 * spill))
                    .add(Math.sin(taken * 9.0f + k) * 0.05 * along, 0, Math.cos(taken * 7.0f + k) * 0.05 * along);
            girth[k] = (0.55f - 0.35f * along) * size;
            bright[k] = girth[k] * 0.3f;
            tint[k] = FxGeometry.lerpColor(SOUL, SPECTER, along);
            glow[k] = alpha * (0.9f - 0.3f * along);
        }
        FxGeometry.softStrand(b, cam, L, U, plume, girth, tint, glow);
        FxGeometry.strand(b, cam, L, U, plume, bright, tint, glow);
        Vec3 tip = plume[PEEL_NODES - 1];
        FxGeometry.sphereBand(b, cam, tip, UP, 0.17f * size, -PI * 0.5f, PI * 0.5f,
                3, 8, SOUL, SPECTER, 0.85f * alpha, 0.9f * alpha);
        FxGeometry.puff(b, cam, L, U, breast.x, breast.y, breast.z, 0.7f * size,
                SPECTER, SOUL_DEEP, 0.55f * alpha * (1.0f - spill), 12);
    }

    /**
     * A banshee above the caster screams, a wall of strands spreads out along the ground, and each
     * target up to 8 gets a shriek lance and its soul jolted out when the wall reaches it.
     */
    private static void bansheeHour(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float painter, float sc, float power, float ease, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float t = Fx.Archetype.VORTEX.duration;
        // Fades out over the last 8 ticks of VORTEX.
        float glare = glare(power, ease) * Mth.clamp((t - age) / 8.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        List<Entity> doomed = AuraProcFx.targets();
        // Base 7 plus rank (10 for an unknown rank), widened to the farthest target and capped at
        // 13.
        double reach = reachOver(at, doomed,
                rankReach(FxAbilities.ANCHOR_ID_LIVE, BANSHEE_NODE, 7.0, 1.0), 13.0);
        if (!FxGeometry.visible(at.x - reach - 1, at.y - 2, at.z - reach - 1,
                at.x + reach + 1, at.y + reach + 4, at.z + reach + 1)) return;
        Entity self = AuraProcFx.anchor();
        float tall = self != null ? self.getBbHeight() : 1.8f * sc;
        boolean it = ownEyes(Minecraft.getInstance());
        // Where the lances start; raised to 2.4 sc over the head in own view so they start above
        // the camera.
        Vec3 throat = at.add(0, tall + (it ? 2.4 : 1.15) * sc, 0);
        // Eases in over 6 ticks and fades out between ages 24 and 36.
        float appear = ease(Mth.clamp(age / 6.0f, 0.0f, 1.0f))
                * (1.0f - smooth(Mth.clamp((age - 24.0f) / 12.0f, 0.0f, 1.0f)));
        // The scream ramps up from age 3 to 5 and dies out from 18 to 24.
        float cry = Mth.clamp((age - SCREAM_AT + 1.0f) / 2.0f, 0.0f, 1.0f)
                * Mth.clamp(1.0f - (age - SCREAM_AT - SCREAM_SPAN - 4.0f) / 6.0f, 0.0f, 1.0f);
        if (!it) banshee(b, cam, L, U, at.add(0, tall + 0.9 * sc, 0), sc, age, appear, cry, glare);
        float quarry = (age - SCREAM_AT) / SCREAM_SPAN;
        if (quarry > 0.0f && quarry < 1.0f) {
            // The wall edge eases out over SCREAM_SPAN; its minimum of 1.8 in own view keeps it
            // off the camera.
            float front = Math.max(it ? 1.8f : 0.6f, (float) reach * ease(quarry));
            double underfoot = floorUnder(world, at.x, at.y, at.z);
            // The wall dims as it spreads: half way out it is at sqrt(0.5), about 71%.
            screamWall(b, cam, L, U, at, underfoot, front, age, glare * (float) Math.sqrt(1.0f - quarry),
                    Float.floatToIntBits(painter));
        }
        float tick = FxClock.subTick();
        int bared = Math.min(doomed.size(), 8);
        for (int k = 0; k < bared; k++) {
            Entity prey = doomed.get(k);
            double dx = prey.getX() - at.x;
            double dz = prey.getZ() - at.z;
            // Target distance as a fraction of reach, capped at 0.999. In the next computation
            // 0.875 gives 4 + 10 × 0.5 = 9, and the cap keeps the latest strike at 13, inside the
            // wall's span.
            double frac = Math.min(0.999, Math.max(0.0,
                    (Math.sqrt(dx * dx + dz * dz) - prey.getBbWidth() * 0.5) / reach));
            // the tick at which the expanding scream wall reaches this target
            float struck = SCREAM_AT + SCREAM_SPAN * (1.0f - (float) Math.cbrt(1.0 - frac));
            Vec3 head = prey.getPosition(tick).add(0, prey.getBbHeight() * 0.85, 0);
            // Both effects are timed from the strike tick, so the lance arrives and the soul jolts
            // as the wall passes.
            shriekLance(b, cam, L, U, throat, head, age, struck, k, glare);
            soulJolt(b, cam, L, U, prey, at, age - struck, glare);
        }
    }

    /**
     * The banshee: a swaying gown, arms that rise with cry, a fan of hair streaming away from the
     * camera, a banded head and a glowing open mouth.
     */
    private static void banshee(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                float sc, float age, float appear, float cry, float alpha) {
        float alpha2 = alpha * appear;
        if (alpha2 < 0.01f) return;
        Vec3 head = at.add(0, (0.35 + 0.25 * appear) * sc, 0);
        // Horizontal direction toward the camera, so the face always turns to the viewer.
        Vec3 face = flatToward(head, cam, new Vec3(1, 0, 0));
        Vec3 across = new Vec3(-face.z, 0, face.x);
        Vec3[] gown = new Vec3[4];
        for (int k = 0; k < 4; k++) {
            // Each lower point of the gown sways further: 0.08 sc per step down.
            gown[k] = head.add(0, -(0.25 + 0.5 * k) * sc, 0)
                    .add(across.scale(Math.sin(age * 0.3 + k) * 0.08 * k * sc));
        }
        FxGeometry.softStrand(b, cam, L, U,
                gown, new float[] {0.45f * sc, 0.75f * sc, 0.6f * sc, 0.15f * sc},
                new int[] {LILAC, VIOLET, VIOLET, DUSK},
                new float[] {0.7f * alpha2, 0.6f * alpha2, 0.45f * alpha2, 0.1f * alpha2});
        for (int arm = -1; arm <= 1; arm += 2) {
            Vec3 from = head.add(0, -0.4 * sc, 0).add(across.scale(arm * 0.22 * sc));
            // As cry goes from 0 to 1, hands spread from 0.5 to 1.0 sc and rise from about -0.08
            // to +0.31 sc.
            Vec3 hand = from.add(across.scale(arm * (0.5 + 0.5 * cry) * sc))
                    .add(0, (Math.sin(0.4 + 0.9 * cry) * 0.7 - 0.35) * sc, 0);
            Vec3 elbow = from.lerp(hand, 0.5).add(0, 0.1 * sc, 0).subtract(face.scale(0.10 * sc));
            FxGeometry.softStrand(b, cam, L, U, new Vec3[] {from, elbow, hand},
                    new float[] {0.20f * sc, 0.16f * sc, 0.08f * sc},
                    new int[] {VIOLET, LILAC, SPECTER},
                    new float[] {0.55f * alpha2, 0.65f * alpha2, 0.70f * alpha2});
        }
        for (int k = 0; k < HAIR; k++) {
            // Nine locks fanned 0.42 rad apart (±1.68 at the edges) plus up to ±0.15 jitter; cycle
            // 0 gives every banshee the same layout.
            double fan = (k - (HAIR - 1) / 2.0) * 0.42 + (hash(k, 0, 31) - 0.5) * 0.3;
            Vec3 lift = face.scale(-Math.cos(fan)).add(across.scale(Math.sin(fan)));
            Vec3 crossing = lift.cross(UP);
            crossing = crossing.lengthSqr() < 1.0e-6 ? across : crossing.normalize();
            // Lock length is 1.2 to 2.0 sc, stretched by up to 1.3 times while screaming.
            float reach = (1.2f + 0.8f * hash(k, 0, 32)) * sc * (0.7f + 0.6f * cry);
            Vec3 scalpNode = head.add(lift.scale(0.22 * sc)).add(0, 0.1 * sc, 0);
            Vec3[] lock = new Vec3[HAIR_NODES];
            float[] girth = new float[HAIR_NODES];
            int[] tint = new int[HAIR_NODES];
            float[] glow = new float[HAIR_NODES];
            for (int k2 = 0; k2 < HAIR_NODES; k2++) {
                float along = k2 / (float) (HAIR_NODES - 1);
                // The upward flare is strongest at rest and drops as cry rises, so the hair blows
                // back more than up while screaming.
                double fling = (1.3 - 0.80 * cry) * along + 0.3 * cry * along * along;
                lock[k2] = scalpNode.add(lift.scale(along * reach))
                        .add(0, fling * reach * 0.6, 0)
                        .add(crossing.scale(Math.sin(age * 0.55 + along * 4.5 + k * 1.3) * 0.16 * along * sc));
                girth[k2] = (0.17f - 0.13f * along) * sc;
                tint[k2] = FxGeometry.lerpColor(SPECTER, SHRIEK, along);
                glow[k2] = alpha2 * (0.85f - 0.7f * along);
            }
            FxGeometry.softStrand(b, cam, L, U, lock, girth, tint, glow);
        }
        FxGeometry.sphereBand(b, cam, head, UP, 0.30f * sc, -PI * 0.5f, PI * 0.5f,
                4, 10, LILAC, SPECTER, 0.75f * alpha2, 0.85f * alpha2);
        Vec3 throat = head.add(face.scale(0.29 * sc)).add(0, -0.07 * sc, 0);
        // The mouth opens from 0.07 to 0.24 sc with cry.
        float gape = (0.07f + 0.17f * cry) * sc;
        FxGeometry.strand(b, cam, L, U, new Vec3[] {throat.add(0, -gape, 0), throat, throat.add(0, gape * 0.6, 0)},
                new float[] {0.03f * sc, (0.10f + 0.08f * cry) * sc, 0.03f * sc},
                new int[] {SCREAM, SCREAM, SCREAM},
                new float[] {0.6f * alpha2, 0.95f * alpha2, 0.6f * alpha2});
        FxGeometry.puff(b, cam, L, U, throat.x, throat.y, throat.z, (0.25f + 0.45f * cry) * sc,
                SCREAM, SHRIEK, 0.6f * alpha2 * (0.4f + 0.6f * cry), 12);
    }

    /**
     * A jagged bolt from the banshee's mouth to a target's head. It grows over the 2 ticks before
     * the strike and fades over ticks 2 to 6 after.
     */
    private static void shriekLance(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 mouth, Vec3 head, float age, float struck, int seed, float alpha) {
        float reach = Mth.clamp((age - struck + 2.0f) / 2.0f, 0.0f, 1.0f);
        float alpha2 = alpha * reach * Mth.clamp(1.0f - (age - struck - 2.0f) / 4.0f, 0.0f, 1.0f);
        if (alpha2 < 0.01f) return;
        Vec3 flight = head.subtract(mouth);
        double span = flight.length();
        // Heads within 0.5 of the mouth draw nothing.
        if (span < 0.5) return;
        Vec3 crossing = flight.cross(UP);
        crossing = crossing.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : crossing.normalize();
        int nodes = 12;
        Vec3[] lance = new Vec3[nodes];
        float[] girth = new float[nodes];
        int[] tint = new int[nodes];
        float[] glow = new float[nodes];
        for (int k = 0; k < nodes; k++) {
            // The nodes only cover the part already reached, so the lance grows out from the
            // mouth.
            float reached = (float) k / (nodes - 1) * reach;
            // The jag is scaled by sin(pi × fraction), so it is zero at both ends and widest in
            // the middle.
            double jag = Math.sin(reached * span * 3.0 - age * 4.0 + seed)
                    * 0.14 * Math.sin(Math.PI * reached);
            lance[k] = mouth.add(flight.scale(reached)).add(crossing.scale(jag));
            girth[k] = 0.26f - 0.12f * reached;
            tint[k] = FxGeometry.lerpColor(SCREAM, SHRIEK, reached);
            glow[k] = alpha2 * (k == 0 ? 0.3f : 0.75f);
        }
        FxGeometry.softStrand(b, cam, L, U, lance, girth, tint, glow);
    }

    /**
     * A ring of rising strands at radius front on the ground, about 9 strands per block of radius.
     */
    private static void screamWall(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   double underfoot, float front, float age, float alpha, int seed) {
        if (alpha < 0.01f) return;
        // Example: front 5 gives 45 strands, front 1 gives the minimum of 18, and front 20 is
        // capped at 120.
        int count = Mth.clamp((int) (front * WALL_PER_BLOCK), 18, MAX_WALL_STRANDS);
        for (int k = 0; k < count; k++) {
            // Strands whose hash falls below 0.2 are left out, which breaks up the ring.
            if (hash(k, seed, 121) < 0.2f) continue;
            // Even slots around the circle, each shifted by up to 0.7 of a slot.
            double bearing = (k + 0.7 * hash(k, seed, 122)) * TAU / count;
            Vec3 out = new Vec3(Math.cos(bearing), 0, Math.sin(bearing));
            Vec3 flank = new Vec3(-out.z, 0, out.x);
            double span = front + (hash(k, seed, 123) - 0.5) * 0.5;
            float climb = (1.8f + 1.6f * hash(k, seed, 124));
            Vec3 sill = new Vec3(at.x + out.x * span, underfoot + 0.02, at.z + out.z * span);
            Vec3[] strand = new Vec3[WALL_NODES];
            float[] girth = new float[WALL_NODES];
            int[] tint = new int[WALL_NODES];
            float[] glow = new float[WALL_NODES];
            for (int k2 = 0; k2 < WALL_NODES; k2++) {
                float along = k2 / (float) (WALL_NODES - 1);
                double wail = Math.sin(age * 2.3 + along * 6.0 + k * 1.7) * 0.16 * along;
                // Strands bow outward with along squared and wave sideways more toward the top.
                strand[k2] = sill.add(0, along * climb, 0)
                        .add(out.scale(0.55 * along * along)).add(flank.scale(wail));
                girth[k2] = (0.42f - 0.18f * along);
                tint[k2] = FxGeometry.lerpColor(SCREAM, SHRIEK, along);
                glow[k2] = alpha * (k2 == 0 ? 0.3f : 0.8f - 0.5f * along);
            }
            FxGeometry.softStrand(b, cam, L, U, strand, girth, tint, glow);
        }
    }

    private static void soulJolt(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Entity prey, Vec3 from, float age, float glare) {
        // jolt out, hold, snap back
        float struck = 4.4f;
        // Does nothing before the strike or more than 1.5 ticks after the 4.4 tick jolt ends.
        if (age < 0.0f || age > struck + 1.5f) return;
        float size = bodySize(prey);
        // After the jolt, only a fading glow at the chest remains for 1.5 ticks.
        if (age >= struck) {
            float out2 = (age - struck) / 1.5f;
            Vec3 breast = AuraProcFx.chest(prey);
            FxGeometry.puff(b, cam, L, U, breast.x, breast.y, breast.z, (0.7f + 0.4f * out2) * size,
                    SPECTER, SOUL_DEEP, 0.6f * glare * (1.0f - out2), 12);
            return;
        }
        Vec3 feet = prey.getPosition(FxClock.subTick());
        float girth = Math.max(0.4f, prey.getBbWidth());
        float tall = prey.getBbHeight();
        // Horizontal direction from the caster to the target's feet, so the soul is pushed away
        // from the caster.
        Vec3 away = flatToward(from, feet, new Vec3(1, 0, 0));
        Vec3 flank = new Vec3(-away.z, 0, away.x);
        // Jolt progress: eases out over 0.8 ticks, holds at 1 for 3 ticks, then smoothly returns
        // to 0 over 0.6 ticks, ending at 4.4.
        float via = age < JOLT_OUT ? ease(age / JOLT_OUT)
                : age < JOLT_OUT + JOLT_HOLD ? 1.0f
                : 1.0f - smooth((age - JOLT_OUT - JOLT_HOLD) / JOLT_SNAP);
        float alpha = glare * Mth.clamp(age / 0.3f, 0.0f, 1.0f);
        // How far the soul's head leaves the body: half its width plus 0.6 size. The lower spine
        // points move less, so the figure tilts out from the feet.
        double fling = (girth * 0.5 + 0.6 * size) * via;
        // A small fast shake only while held out.
        double stagger = age > JOLT_OUT && age < JOLT_OUT + JOLT_HOLD ? Math.sin(age * 9.0) * 0.04 * size : 0.0;
        float[] rung = {0.10f, 0.42f, 0.68f, 0.84f};
        float[] thick = {0.30f, 0.62f, 0.72f, 0.36f};
        Vec3[] spine = new Vec3[4];
        float[] girths = new float[4];
        int[] tint = new int[4];
        float[] glow = new float[4];
        for (int k = 0; k < 4; k++) {
            spine[k] = feet.add(away.scale(fling * (0.2 + 0.8 * rung[k]))).add(flank.scale(stagger * rung[k]))
                    .add(0, rung[k] * tall, 0);
            girths[k] = thick[k] * girth;
            tint[k] = FxGeometry.lerpColor(SOUL, SPECTER, k / 3.0f);
            glow[k] = alpha * (k == 0 ? 0.3f : 0.8f);
        }
        FxGeometry.softStrand(b, cam, L, U, spine, girths, tint, glow);
        Vec3 head = feet.add(away.scale(fling)).add(flank.scale(stagger)).add(0, 0.93 * tall, 0);
        FxGeometry.sphereBand(b, cam, head, UP, Math.max(0.12f, girth * 0.27f), -PI * 0.5f, PI * 0.5f,
                3, 8, SOUL, SPECTER, 0.8f * alpha, 0.9f * alpha);
        FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, girth * 0.6f,
                SPECTER, SOUL, 0.35f * alpha, 12);
        for (int arm = -1; arm <= 1; arm += 2) {
            Vec3 from2 = spine[2].add(flank.scale(arm * girth * 0.40));
            // The arms trail back toward the body, more as the soul moves out.
            Vec3 hand = from2.subtract(away.scale((0.15 + 0.30 * via) * tall))
                    .add(flank.scale(arm * 0.18 * girth)).add(0, 0.10 * tall * via, 0);
            FxGeometry.softStrand(b, cam, L, U,
                    new Vec3[] {from2, from2.lerp(hand, 0.5).add(0, 0.05 * tall, 0), hand},
                    new float[] {0.24f * girth, 0.20f * girth, 0.10f * girth},
                    new int[] {SOUL, SOUL, SPECTER},
                    new float[] {0.65f * alpha, 0.6f * alpha, 0.45f * alpha});
        }
    }

    /**
     * Gusts sweep out along the ground for 14 ticks, and six crouching doubles appear one after
     * another around the caster, flicker after standing 8 ticks, then fade.
     */
    private static void poltergeist(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float painter, float sc, float power, float ease, float age) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        float t = Fx.Archetype.VORTEX.duration;
        // Fades out over the last 6 ticks of VORTEX.
        float glare = glare(power, ease) * Mth.clamp((t - age) / 6.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        if (!FxGeometry.visible(at.x - 6, at.y - 2, at.z - 6, at.x + 6, at.y + 4, at.z + 6)) return;
        Entity self = AuraProcFx.anchor();
        float girth = self != null ? Math.max(0.6f, self.getBbWidth()) : 0.6f * sc;
        float tall = self != null ? self.getBbHeight() : 1.8f * sc;
        boolean it = ownEyes(Minecraft.getInstance());
        double underfoot = floorUnder(world, at.x, at.y, at.z);
        int self2 = Float.floatToIntBits(painter);
        float blow = glare * Mth.clamp(1.0f - age / 14.0f, 0.0f, 1.0f);
        if (blow > 0.01f) {
            float spread = ease(Mth.clamp(age / 6.0f, 0.0f, 1.0f));
            for (int k = 0; k < GUSTS; k++) {
                // Gusts step 2.399963 rad around from the yaw with up to 1.1 jitter, and tilt up
                // 0.15 to 0.35.
                double bearing = painter + k * 2.399963 + hash(k, self2, 13) * 1.1;
                Vec3 out = new Vec3(Math.cos(bearing), 0.15 + 0.2 * hash(k, self2, 14), Math.sin(bearing));
                float reach = (1.2f + 2.4f * spread) * (0.7f + 0.5f * hash(k, self2, 15));
                // In own view gusts start 1.5 out from the caster's axis so they do not begin
                // inside the camera.
                double throat = it ? 1.5 : 0.4;
                FxGeometry.tendrilDir(b, cam, L, U, at.x + out.x * throat, underfoot + 0.25,
                        at.z + out.z * throat, out, reach, 0.30f, age * 0.7f + k * 1.9f,
                        0.16f * sc, LILAC, VIOLET, 0.7f * blow, 7);
            }
        }
        for (int k = 0; k < DOUBLES; k++) {
            // Each double starts 0.7 ticks after the previous one.
            float cast = age - k * 0.7f;
            if (cast <= 0.0f) continue;
            double bearing = painter + k * 2.399963 + hash(k, self2, 11) * 0.8;
            Vec3 out = new Vec3(Math.cos(bearing), 0, Math.sin(bearing));
            // Doubles slide out to 2.3 to 4.0 blocks, eased over 5 ticks.
            double via = (2.3 + 1.7 * hash(k, self2, 12)) * ease(Mth.clamp(cast / 5.0f, 0.0f, 1.0f));
            // In own view, doubles still within 1.5 blocks are hidden.
            if (it && via < 1.5) continue;
            double gx = at.x + out.x * via;
            double gz = at.z + out.z * via;
            Vec3 feet = new Vec3(gx, floorUnder(world, gx, underfoot, gz), gz);
            // doubles start flickering once they have stood for a while
            float back = cast < 8.0f ? 1.0f : (Mth.sin(cast * 2.6f + k) > 0 ? 1.0f : 0.3f);
            // Fades in over 1.5 ticks and fades out from 8 to 14 ticks after it appears.
            float alpha = glare * Mth.clamp(cast / 1.5f, 0.0f, 1.0f)
                    * Mth.clamp(1.0f - (cast - 8.0f) / 6.0f, 0.0f, 1.0f) * back;
            lurker(b, cam, L, U, feet, out, girth, tall, 0.0f, 0.7f * alpha);
        }
    }

    /**
     * A crouched, clawed figure facing out. lean moves the chest and hands forward: at lean 0
     * hands are raised 0.34 of h, at lean 1 they are pushed 0.87 size forward and dropped 0.1.
     */
    static void lurker(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                       Vec3 feet, Vec3 out, float girth, float tall, float lean, float alpha) {
        if (alpha < 0.01f) return;
        Vec3 flank = new Vec3(-out.z, 0, out.x);
        float h = tall * 0.85f;
        // Width relative to 0.6, used for head, arm and claw sizes.
        float size = girth / 0.6f;
        Vec3 hip = feet.add(0, h * 0.42, 0).subtract(out.scale(0.10 * girth));
        Vec3 chest = feet.add(0, h * 0.72, 0).add(out.scale((0.18 + 0.30 * lean) * size));
        Vec3 snout = chest.add(0, h * 0.20, 0).add(out.scale(0.12 * size));
        FxGeometry.softStrand(b, cam, L, U,
                new Vec3[] {feet.add(0, 0.05, 0), hip, chest, snout.add(0, -0.1 * size, 0)},
                new float[] {0.25f * girth, 0.8f * girth, 0.95f * girth, 0.45f * girth},
                new int[] {DUSK, VIOLET, LILAC, LILAC},
                new float[] {0.15f * alpha, 0.6f * alpha, 0.75f * alpha, 0.6f * alpha});
        FxGeometry.sphereBand(b, cam, snout, UP, 0.17f * size, -PI * 0.5f, PI * 0.5f,
                3, 8, VIOLET, SPECTER, 0.75f * alpha, 0.85f * alpha);
        Vec3 gaze = snout.add(out.scale(0.15 * size));
        FxGeometry.puff(b, cam, L, U, gaze.x, gaze.y, gaze.z, 0.16f * size,
                SPECTER, LILAC, 0.8f * alpha, 10);
        for (int arm = -1; arm <= 1; arm += 2) {
            Vec3 from = chest.add(flank.scale(arm * girth * 0.45));
            Vec3 hand = chest.add(flank.scale(arm * girth * 0.6))
                    .add(0, h * 0.34 * (1.0f - lean) - 0.1 * lean, 0)
                    .add(out.scale((0.12 + 0.75 * lean) * size));
            Vec3 elbow = from.lerp(hand, 0.5).add(flank.scale(arm * 0.14 * size)).add(0, 0.06, 0);
            FxGeometry.softStrand(b, cam, L, U, new Vec3[] {from, elbow, hand},
                    new float[] {0.20f * size, 0.16f * size, 0.10f * size},
                    new int[] {VIOLET, LILAC, LILAC},
                    new float[] {0.55f * alpha, 0.65f * alpha, 0.7f * alpha});
            // Each hand gets three claws reaching along this direction, which points up at lean 0
            // and down past lean 0.55.
            Vec3 reach = out.scale(0.18).add(0, 0.3 - 0.55 * lean, 0);
            for (int finger = -1; finger <= 1; finger++) {
                Vec3 knuckle = hand.add(flank.scale(finger * 0.05 * size));
                Vec3 nail = hand.add(reach.scale(size)).add(flank.scale(finger * 0.09 * size));
                FxGeometry.fang(b, cam, knuckle, nail, out.scale(0.05 * size), 0.035f * size,
                        SPECTER, 0.85f * alpha);
            }
        }
    }

    /**
     * A soul is pulled out of the first target as a sagging rope reaching toward the caster, tears
     * free and flies to the caster, and the leftover stub snaps back into the target.
     */
    private static void soulSiphon(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float painter, float sc, float power, float ease, float age) {
        float t = Fx.Archetype.NOVA.duration;
        float glare = glare(power, ease) * Mth.clamp((t - age) / 3.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        List<Entity> struck = AuraProcFx.targets();
        // With no target nothing is drawn.
        if (struck.isEmpty()) return;
        Entity prey = struck.get(0);
        Minecraft mc = Minecraft.getInstance();
        boolean it = ownEyes(mc);
        Entity self = AuraProcFx.anchor();
        // The caster end sits in front of the eyes in own view, at the anchor's chest otherwise,
        // or 1.1 sc above at without an anchor.
        Vec3 mine = it ? beforeOwnEyes(mc, 1.3, 0.5, 0.0)
                : self != null ? AuraProcFx.chest(self) : at.add(0, 1.1 * sc, 0);
        Vec3 theirs = AuraProcFx.chest(prey);
        if (!FxGeometry.visible(Math.min(mine.x, theirs.x) - 2, Math.min(mine.y, theirs.y) - 2,
                Math.min(mine.z, theirs.z) - 2, Math.max(mine.x, theirs.x) + 2,
                Math.max(mine.y, theirs.y) + 2, Math.max(mine.z, theirs.z) + 2)) return;
        double span = mine.distanceTo(theirs);
        // Ends closer than 0.4 draw nothing, which also keeps the divide below away from a
        // near-zero length.
        if (span < 0.4) return;
        float size = bodySize(prey);
        Vec3 reel = mine.subtract(theirs).scale(1.0 / span);
        // A short cone at the target's surface facing the caster marks where the soul leaves.
        Vec3 spout = theirs.add(reel.scale(prey.getBbWidth() * 0.5 + 0.05));
        FxGeometry.cylinder(b, cam, spout, spout.add(reel.scale(0.75 * size)), 0.42f * size, 0.07f,
                10, SOUL, SOUL_DEEP, 0.55f * glare, 0.25f * glare);
        // Pull eases from age 0.5 to 7.5; the tear runs from 8.5 to 11.5.
        float pull = ease(Mth.clamp((age - 0.5f) / SIPHON_PULL, 0.0f, 1.0f));
        float tear = Mth.clamp((age - SIPHON_TEAR) / SIPHON_SNAP, 0.0f, 1.0f);
        Vec3 root = theirs.subtract(reel.scale(0.1));
        // The rope's head slides from 12% to 78% of the way to the caster as pull goes 0 to 1.
        Vec3 tip = theirs.lerp(mine, 0.12 + 0.66 * pull);
        // The sag is 0.30 plus 0.03 per block and drops to 40% at full pull; span 5 starts at
        // 0.45.
        double belly = (0.30 + 0.03 * span) * (1.0 - 0.6 * pull);
        Vec3 sag = root.lerp(tip, 0.5).add(0, -belly, 0);
        // Before the tear, one thick rope with a head hooked toward the caster.
        if (tear <= 0.0f) {
            taffy(b, cam, L, U, root, sag, tip, 0.62f * size,
                    (0.03f + 0.12f * (1.0f - pull)) * size, 0.42f * size, reel,
                    true, glare);
            return;
        }
        // once torn free, the soul flies to the caster and the stub snaps back into the target
        float recoil = ease(Math.min(1.0f, tear * 1.8f));
        // unravel starts at tear 0.556, when recoil is full, and only reaches 0.8 at tear 1; the
        // flying soul thins and fades with it.
        float unravel = Mth.clamp(tear * 1.8f - 1.0f, 0.0f, 1.0f);
        // The torn head covers the remaining distance to the caster by tear 0.556.
        Vec3 head = tip.lerp(mine, recoil);
        Vec3 tail = sag.lerp(head, 0.3 + 0.7 * recoil);
        taffy(b, cam, L, U, tail, tail.lerp(head, 0.5), head,
                0.03f * size, 0.03f * size,
                0.42f * size * (1.0f - 0.8f * unravel), reel, true, glare * (1.0f - unravel));
        // A burst at the caster as the soul arrives, peaking mid-unravel; skipped in own view.
        if (unravel > 0.0f && !it) {
            float swallow = Mth.sin(PI * unravel) * glare;
            FxGeometry.puff(b, cam, L, U, mine.x, mine.y, mine.z, 0.5f * sc,
                    SPECTER, SOUL_DEEP, 0.6f * swallow, 12);
        }
        float gone = 1.0f - tear;
        // 1 minus the cube of what remains: the stub snaps most of the way back early, then
        // settles.
        float snap = 1.0f - gone * gone * gone;
        // The stub wobbles twice during the tear, with the wobble shrinking to zero.
        Vec3 twang = sag.lerp(root, snap).add(0, Math.sin(tear * PI * 4.0f) * gone * 0.12 * size, 0);
        taffy(b, cam, L, U, root, root.lerp(twang, 0.5), twang,
                0.62f * size * (1.0f - 0.5f * tear), 0.03f * size, 0.05f * size,
                reel, false, glare * (1.0f - tear));
    }

    /**
     * A quadratic-curve rope with girth blended from three values. When hooked, the p2 end becomes
     * a small soul head with two arms reaching back along -tipDir.
     */
    private static void taffy(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 p0, Vec3 p1, Vec3 p2,
                              float girth0, float girth1, float girth2, Vec3 tipDir,
                              boolean hooked, float glare) {
        if (glare < 0.01f) return;
        Vec3[] rope = new Vec3[TAFFY_NODES];
        float[] girth = new float[TAFFY_NODES];
        float[] bright = new float[TAFFY_NODES];
        int[] tint = new int[TAFFY_NODES];
        float[] glow = new float[TAFFY_NODES];
        for (int k = 0; k < TAFFY_NODES; k++) {
            float along = k / (float) (TAFFY_NODES - 1);
            float w0 = (1 - along) * (1 - along);
            float w1 = along * along;
            rope[k] = bezier(p0, p1, p2, along);
            // girth0 weighs (1-along)^4 and girth2 along^4, with girth1 added everywhere. At along
            // 0.5 each end weighs 0.0625, so the middle is almost girth1.
            girth[k] = girth0 * w0 * w0 + girth2 * w1 * w1 + girth1;
            bright[k] = girth[k] * 0.3f;
            // The tint blends in two halves over three colours, reaching the last one at p2.
            tint[k] = along < 0.5f
                    ? FxGeometry.lerpColor(SOUL_DEEP, SOUL, along * 2.0f)
                    : FxGeometry.lerpColor(SOUL, SPECTER, along * 2.0f - 1.0f);
            glow[k] = glare * 0.85f;
        }
        FxGeometry.softStrand(b, cam, L, U, rope, girth, tint, glow);
        FxGeometry.strand(b, cam, L, U, rope, bright, tint, glow);
        // Heads thinner than 0.02 are skipped.
        if (!hooked || girth2 < 0.02f) return;
        Vec3 across = tipDir.cross(UP);
        across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
        Vec3 crown = p2.add(tipDir.scale(girth2 * 0.25));
        FxGeometry.sphereBand(b, cam, crown, UP, girth2 * 0.42f, -PI * 0.5f, PI * 0.5f,
                3, 8, SOUL, SPECTER, 0.85f * glare, 0.9f * glare);
        for (int arm = -1; arm <= 1; arm += 2) {
            Vec3 from = p2.subtract(tipDir.scale(girth2 * 0.55)).add(across.scale(arm * girth2 * 0.35))
                    .add(0, -girth2 * 0.2, 0);
            Vec3 hand = from.subtract(tipDir.scale(girth2 * 1.1)).add(across.scale(arm * girth2 * 0.5))
                    .add(0, -girth2 * 0.25, 0);
            FxGeometry.softStrand(b, cam, L, U, new Vec3[] {from, from.lerp(hand, 0.5), hand},
                    new float[] {0.30f * girth2, 0.24f * girth2, 0.10f * girth2},
                    new int[] {SOUL, SOUL, SPECTER}, new float[] {0.7f * glare, 0.6f * glare, 0.4f * glare});
        }
    }

    /**
     * Draws a fraying outline around the caster and up to 7 nearby allies. The fray reaches each
     * ally later the farther it stands from the cast spot.
     */
    private static void spiritVeil(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float painter, float sc, float power, float ease, float age) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) return;
        float t = Fx.Archetype.WARD.duration;
        float glare = glare(power, ease) * Mth.clamp((t - age) / 3.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        Entity self = AuraProcFx.anchor();
        // Needs an anchor entity; without one nothing is drawn.
        if (self == null) return;
        if (!FxGeometry.visible(at.x - VEIL_REACH - 1, at.y - 2, at.z - VEIL_REACH - 1,
                at.x + VEIL_REACH + 1, at.y + 5, at.z + VEIL_REACH + 1)) return;
        boolean it = ownEyes(mc);
        float tick = FxClock.subTick();
        List<Entity> kept = alliesNear(world, self, at);
        for (Entity ally : kept) {
            // The caster's own outline is skipped in own view.
            if (it && ally == self) continue;
            // The fray starts 0.35 ticks later per block from the cast spot; an ally 4 blocks away
            // starts 1.4 ticks late.
            float stream = ally == self ? 0.0f : (float) ally.position().distanceTo(at) * 0.35f;
            fray(b, cam, L, U, ally, tick, age - stream, glare);
        }
    }

    /**
     * Returns the caster first, then living allies within a VEIL_REACH sphere, up to MAX_VEILED
     * entities in total.
     */
    private static List<Entity> alliesNear(ClientLevel world, Entity self, Vec3 at) {
        List<Entity> kept = new ArrayList<>();
        kept.add(self);
        AABB box = new AABB(at.x - VEIL_REACH, at.y - VEIL_REACH, at.z - VEIL_REACH,
                at.x + VEIL_REACH, at.y + VEIL_REACH, at.z + VEIL_REACH);
        // The box query is narrowed to a true sphere and to live non-spectators other than the
        // caster that pass isAlly.
        for (LivingEntity near : world.getEntitiesOfClass(LivingEntity.class, box,
                c -> c != self && c.isAlive() && !c.isSpectator()
                        && c.position().distanceToSqr(at) <= VEIL_REACH * VEIL_REACH
                        && isAlly(c))) {
            // The size check runs before each add, so the list never holds more than MAX_VEILED.
            if (kept.size() >= MAX_VEILED) break;
            kept.add(near);
        }
        return kept;
    }

    /**
     * Counts any player, or a client creature entity whose owner UUID is set.
     */
    private static boolean isAlly(Entity e) {
        return e instanceof Player
                || e instanceof AbstractClientEntity mon
                && mon.getOwnerUUID() != null;
    }

    /**
     * Draws one ally's outline, facing the camera and shrinking into place, then erases it from
     * the bottom up while wisps peel off where it is erased.
     */
    private static void fray(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Entity ally, float tick, float age, float glare) {
        if (age < 0.0f) return;
        Vec3 base = ally.getPosition(tick);
        float girth = Math.max(0.45f, ally.getBbWidth());
        float tall = ally.getBbHeight();
        Vec3 centre = base.add(0, tall * 0.5, 0);
        // Horizontal direction from camera to ally; the outline's side axis lies across it, so the
        // flat shape faces the viewer.
        Vec3 sight = flatToward(cam, centre, new Vec3(0, 0, 1));
        Vec3 abeam = new Vec3(-sight.z, 0, sight.x);
        // The outline starts 30% larger and shrinks to size over 3 ticks.
        float swell = 1.0f + 0.3f * (1.0f - ease(Mth.clamp(age / 3.0f, 0.0f, 1.0f)));
        double hw = (girth * 0.5 + 0.16) * swell;
        double hh = (tall * 0.5 + 0.14) * swell;
        // the outline erases from the bottom up, shedding wisps as it goes
        float ghosting = Mth.clamp((age - FRAY_FROM) / FRAY_TICKS, 0.0f, 1.0f) * FRAY_SPAN;
        // Example: age 9.5 gives (5.5 / 11) × 1.15 = 0.575, so the outline below about 45% of its
        // height is gone and it fades between 45% and 57%. The span of 1.15 lets the erase pass
        // the top.
        gauzeOutline(b, cam, L, U, centre, abeam, hw, hh, age, ghosting,
                glare * Mth.clamp(age / 1.5f, 0.0f, 1.0f));
        int self = ally.getId();
        for (int w = 0; w < FRAY_WISPS; w++) {
            double theta = -Math.PI * 0.5 + TAU * hash(w, self, 131);
            // Each wisp leaves a fixed rim point, chosen by hash of the ally's id.
            Vec3 edge = outline(theta, hw, hh);
            float column = (float) ((edge.y + hh) / (2.0 * hh));
            // Ticks since the erase front passed this wisp's height; a wisp at the bottom starts
            // at age 4 and one at the top near 13.6.
            float wisping = age - FRAY_FROM - FRAY_TICKS * column / FRAY_SPAN;
            // Each wisp lives for FRAY_DRIFT ticks after the front passes.
            if (wisping < 0.0f || wisping > FRAY_DRIFT) continue;
            float billow = (0.35f + 0.4f * hash(w, self, 132)) * (0.6f + 0.4f * Math.min(1.0f, wisping / 3.0f));
            gauzeWisp(b, cam, L, U, centre, abeam, edge, wisping, billow,
                    age * 0.8f + w, glare * Mth.clamp(wisping * 1.5f, 0.0f, 1.0f)
                            * (1.0f - wisping / FRAY_DRIFT));
        }
    }

    /**
     * Redraws the outline while an ally's veil ends, reassembling it from the top down and drawing
     * wisps near the returning edge.
     */
    static void veilReturn(SustainFrame f) {
        if (!f.bodyShown()) return;
        // Ticks left, taking 40 as the whole span; ghosting is 0 until ending passes 0.75 and
        // reaches 1 at ending 1.
        float left = 40.0f * (1.0f - f.ending());
        float ghosting = Mth.clamp(1.0f - left / VEIL_RETURN_TICKS, 0.0f, 1.0f);
        if (ghosting <= 0.0f || f.strength() < 0.01f) return;
        Entity ally = f.body();
        float girth = Math.max(0.45f, ally.getBbWidth());
        float tall = ally.getBbHeight();
        Vec3 centre = f.at().add(0, tall * 0.5, 0);
        if (!FxGeometry.visible(centre.x - 2, centre.y - tall, centre.z - 2,
                centre.x + 2, centre.y + tall + 2, centre.z + 2)) return;
        Vec3 sight = flatToward(f.cam(), centre, new Vec3(0, 0, 1));
        Vec3 abeam = new Vec3(-sight.z, 0, sight.x);
        double hw = girth * 0.5 + 0.16;
        double hh = tall * 0.5 + 0.14;
        // The erase threshold falls from 1.15 to 0. Example: ending 0.9 gives left 4, ghosting 0.6
        // and threshold 0.46, so only the part below about 34% of the height is still hidden.
        gauzeOutline(f.b(), f.cam(), f.L(), f.U(), centre, abeam, hw, hh, f.clock(),
                FRAY_SPAN * (1.0f - ghosting), f.strength());
        int self = ally.getId();
        float culled = 5.4f;
        for (int w = 0; w < FRAY_WISPS; w++) {
            double theta = -Math.PI * 0.5 + TAU * hash(w, self, 131);
            Vec3 edge = outline(theta, hw, hh);
            float column = (float) ((edge.y + hh) / (2.0 * hh));
            // Wisps near the moving threshold are drawn until 5.4 ticks' worth away from it; for
            // column 0.2 at ghosting 0.6 this gives 2.26.
            float wisping = (1.0f - column / FRAY_SPAN - ghosting) * VEIL_RETURN_TICKS;
            if (wisping < 0.0f || wisping > culled) continue;
            gauzeWisp(f.b(), f.cam(), f.L(), f.U(), centre, abeam, edge, wisping,
                    0.35f + 0.4f * hash(w, self, 132), f.clock() * 0.8f + w,
                    f.strength() * (1.0f - wisping / culled));
        }
    }

    /**
     * Closed outline facing the camera, hidden below the ghosting height with a 0.12 soft edge,
     * and rippled slowly by clock.
     */
    private static void gauzeOutline(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                     Vec3 centre, Vec3 abeam, double hw, double hh,
                                     float clock, float ghosting, float glare) {
        // Once ghosting reaches FRAY_SPAN the whole outline is erased and nothing is drawn.
        if (ghosting >= FRAY_SPAN || glare < 0.01f) return;
        // One extra node: the angle makes a full turn, so the last point lands on the first and
        // closes the loop.
        Vec3[] rim = new Vec3[OUTLINE_NODES + 1];
        float[] girth = new float[OUTLINE_NODES + 1];
        float[] bright = new float[OUTLINE_NODES + 1];
        int[] tint = new int[OUTLINE_NODES + 1];
        float[] glow = new float[OUTLINE_NODES + 1];
        for (int k = 0; k <= OUTLINE_NODES; k++) {
            double theta = -Math.PI * 0.5 + TAU * k / (float) OUTLINE_NODES;
            double billow = 1.0 + 0.05 * Math.sin(theta * 5.0 + clock * 0.7);
            Vec3 edge = outline(theta, hw, hh);
            rim[k] = centre.add(abeam.scale(edge.x * billow)).add(0, edge.y * billow, 0);
            // Normalised height: 0 at the bottom, 1 at the top.
            float column = (float) ((edge.y + hh) / (2.0 * hh));
            girth[k] = 0.34f;
            bright[k] = 0.08f;
            tint[k] = FxGeometry.lerpColor(GAUZE, SPECTER,
                    0.5f + 0.5f * (float) Math.sin(theta * 3.0 + clock * 0.5));
            // A point is fully hidden once ghosting exceeds its height by 0.12 and fully shown
            // when ghosting is at or below it.
            glow[k] = glare * 0.85f * (1.0f - Mth.clamp((ghosting - column) / 0.12f, 0.0f, 1.0f));
        }
        FxGeometry.softStrand(b, cam, L, U, rim, girth, tint, glow);
        FxGeometry.strand(b, cam, L, U, rim, bright, tint, glow);
    }

    /**
     * A short five-point plume leaving a rim point, drifting outward on its side and upward as
     * wisping grows.
     */
    private static void gauzeWisp(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 centre, Vec3 abeam, Vec3 edge, float wisping,
                                  float billow, float phase, float glare) {
        if (glare < 0.01f) return;
        // Sign of the sideways offset, so wisps on each side drift away from the centre.
        double drift = Math.signum(edge.x);
        Vec3 start = centre.add(abeam.scale(edge.x + drift * wisping * 0.05)).add(0, edge.y + wisping * 0.16, 0);
        Vec3 steer = UP.add(abeam.scale(drift * 0.4));
        Vec3[] plume = new Vec3[5];
        float[] girth = new float[5];
        int[] tint = new int[5];
        float[] glow = new float[5];
        for (int k = 0; k < 5; k++) {
            float along = k / 4.0f;
            plume[k] = start.add(steer.scale(along * billow)).add(abeam.scale(Math.sin(phase + along * 4.0) * 0.08 * along));
            girth[k] = (0.24f - 0.16f * along);
            tint[k] = FxGeometry.lerpColor(GAUZE, SPECTER, along);
            glow[k] = glare * (0.85f - 0.5f * along);
        }
        FxGeometry.softStrand(b, cam, L, U, plume, girth, tint, glow);
    }

    /**
     * A squared-off ellipse: raising |cos| and |sin| to 0.6 pushes points toward the corners. At
     * 45 degrees a point reaches 0.81 of each half-size, where an ellipse would reach 0.71.
     */
    private static Vec3 outline(double theta, double hw, double hh) {
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        double exponent = 0.6;
        double u = hw * Math.signum(cos) * Math.pow(Math.abs(cos), exponent);
        double v = hh * Math.signum(sin) * Math.pow(Math.abs(sin), exponent);
        return new Vec3(u, v, 0);
    }

    /**
     * Streamers peel off the caster and trail behind, and a double spiral marks the pinned cast
     * spot on the ground.
     */
    private static void wraithwalk(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float painter, float sc, float power, float ease, float age) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) return;
        float t = Fx.Archetype.DASH.duration;
        float glare = glare(power, ease) * Mth.clamp((t - age) / 4.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        // Pinned with length 0: only the spot where the cast began is remembered.
        double[] seen = pinned(WALKS, FxAbilities.ANCHOR_ID_LIVE, at, 0,
                (double) world.getGameTime() + FxClock.subTick(), age);
        Vec3 landing = new Vec3(seen[0], seen[1], seen[2]);
        if (!FxGeometry.visible(Math.min(at.x, landing.x) - 4, Math.min(at.y, landing.y) - 1,
                Math.min(at.z, landing.z) - 4, Math.max(at.x, landing.x) + 4,
                Math.max(at.y, landing.y) + 3, Math.max(at.z, landing.z) + 4)) return;
        Entity self = AuraProcFx.anchor();
        float girth = self != null ? Math.max(0.6f, self.getBbWidth()) : 0.6f * sc;
        float tall = self != null ? self.getBbHeight() : 1.8f * sc;
        float size = girth / 0.6f;
        boolean it = ownEyes(mc);
        Vec3 back = forward(painter).scale(-1);
        // When the caster moves faster than 0.06 horizontally, streamers trail opposite the
        // motion; otherwise opposite the yaw.
        if (self != null) {
            Vec3 dart = self.getDeltaMovement();
            double spin = Math.sqrt(dart.x * dart.x + dart.z * dart.z);
            if (spin > 0.06) back = new Vec3(-dart.x / spin, 0, -dart.z / spin);
        }
        Vec3 flank = new Vec3(-back.z, 0, back.x);
        // streaming grows the streamers over 5 ticks; shadowing, from age 4 to 12, pulls their
        // roots back 1.3 blocks and dims them by up to 75%.
        float streaming = ease(Mth.clamp(age / 5.0f, 0.0f, 1.0f));
        float shadowing = Mth.clamp((age - 4.0f) / 8.0f, 0.0f, 1.0f);
        for (int k = 0; k < PEELS; k++) {
            // Heights step by 0.618 and wrap, spreading the 12 streamers between 0.08 and 0.92 of
            // body height.
            float wave = 0.08f + 0.84f * ((k * 0.618f) % 1.0f);
            // In own view only streamers below 0.4 of height are drawn, which keeps them out of
            // the camera.
            if (it && wave > 0.4f) continue;
            double bearing = hash(k, 0, 51) * TAU;
            Vec3 hem = at.add(Math.cos(bearing) * girth * 0.45, wave * tall, Math.sin(bearing) * girth * 0.45)
                    .add(back.scale(shadowing * 1.3));
            float reach = (1.0f + 1.4f * hash(k, 0, 52)) * size * streaming;
            // Streamers still shorter than 0.05 are skipped.
            if (reach < 0.05f) continue;
            Vec3[] hair = new Vec3[PEEL_NODES];
            float[] girth2 = new float[PEEL_NODES];
            int[] tint = new int[PEEL_NODES];
            float[] glow = new float[PEEL_NODES];
            for (int k2 = 0; k2 < PEEL_NODES; k2++) {
                float along = k2 / 6.0f;
                hair[k2] = hem.add(back.scale(along * reach))
                        .add(0, along * (0.35 * hash(k, 0, 53) - 0.1) * size, 0)
                        .add(flank.scale(Math.sin(age * 0.6 + along * 5.0 + k) * 0.18 * along * size));
                girth2[k2] = (0.22f - 0.18f * along) * size;
                tint[k2] = FxGeometry.lerpColor(SPECTER, VIOLET, along);
                glow[k2] = glare * 0.8f * (1.0f - 0.75f * shadowing) * (1.0f - 0.8f * along);
            }
            FxGeometry.softStrand(b, cam, L, U, hair, girth2, tint, glow);
        }
        if (it) return;
        // The spiral fades in over 2 ticks and out over the last 5 of DASH, and is skipped in own
        // view.
        float drop = glare * Mth.clamp(age / 2.0f, 0.0f, 1.0f) * Mth.clamp((t - age) / 5.0f, 0.0f, 1.0f);
        if (drop < 0.01f) return;
        double floor = floorUnder(world, landing.x, landing.y, landing.z);
        // Two spirals half a turn apart in different colours.
        for (int w = 0; w < 2; w++) {
            FxGeometry.spiral(b, cam, landing.x, floor + 0.05, landing.z,
                    girth * 0.9f + 0.3f, tall * 1.1f, 1.6f, age * 0.35f + w * PI, 0.22f * size,
                    w == 0 ? LILAC : VIOLET, 0.75f * drop, 24, 1.0f);
        }
    }

    /**
     * Two crossed cracks split open on the first target's front, two half-souls pull apart
     * sideways, and shreds fly up and fall.
     */
    private static void soulRend(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                 float painter, float sc, float power, float ease, float age) {
        float t = Fx.Archetype.NOVA.duration;
        float glare = glare(power, ease) * Mth.clamp((t - age) / 4.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        List<Entity> struck = AuraProcFx.targets();
        if (struck.isEmpty()) return;
        Entity foe = struck.get(0);
        float tick = FxClock.subTick();
        Vec3 body = foe.getPosition(tick);
        float girth = Math.max(0.4f, foe.getBbWidth());
        float tall = foe.getBbHeight();
        float size = bodySize(foe);
        if (!FxGeometry.visible(body.x - 3, body.y - 1, body.z - 3, body.x + 3,
                body.y + tall + 2, body.z + 3)) return;
        Entity self = AuraProcFx.anchor();
        Vec3 handler = self != null ? self.getPosition(tick) : at;
        // Horizontal direction from the target toward the caster, falling back to facing the yaw.
        Vec3 facing = flatToward(body, handler, forward(painter).scale(-1));
        Vec3 side = new Vec3(-facing.z, 0, facing.x);
        Vec3 mark = AuraProcFx.chest(foe).add(facing.scale(girth * 0.5 + 0.06));
        int self2 = foe.getId();
        // The cracks grow from the high end to the low end over 2 ticks.
        float crack = Mth.clamp(age / 2.0f, 0.0f, 1.0f);
        // The cracks stay full until 10 ticks before NOVA ends and are gone 4 ticks before.
        float seared = glare * Mth.clamp((t - age - 4.0f) / 6.0f, 0.0f, 1.0f);
        // cleave -1 and +1 draw diagonals mirrored across the centre, forming an X.
        for (int cleave = -1; cleave <= 1; cleave += 2) {
            Vec3 high = mark.add(side.scale(cleave * 0.5 * size)).add(0, 0.6 * size, 0);
            Vec3 low = mark.add(side.scale(cleave * -0.5 * size)).add(0, -0.6 * size, 0);
            Vec3 tip = high.lerp(low, crack);
            if (tip.distanceTo(high) < 0.05 || seared < 0.01f) continue;
            // A wide dim bolt and a narrow bright bolt with the same seed trace the same jagged
            // line.
            FxGeometry.bolt(b, cam, L, U, high, tip, self2 * 31L + cleave, 0.20f * size,
                    VIOLET, 0.45f * seared, 6, 0.12 * size, 2.0);
            FxGeometry.bolt(b, cam, L, U, high, tip, self2 * 31L + cleave, 0.08f * size,
                    SPECTER, 0.95f * seared, 6, 0.12 * size, 2.0);
        }
        // The halves part from age 2 to 9 and appear from age 1.5 over 1.5 ticks.
        float severed = ease(Mth.clamp((age - 2.0f) / 7.0f, 0.0f, 1.0f));
        float half = Mth.clamp((age - 1.5f) / 1.5f, 0.0f, 1.0f) * glare;
        if (half < 0.01f) return;
        // The split point moves out from the target's front by up to 0.35 as the halves separate.
        Vec3 crest = body.add(facing.scale(girth * 0.5 + 0.2 + 0.35 * severed));
        for (int s = -1; s <= 1; s += 2) {
            halfSoul(b, cam, L, U, crest, side.scale(s), facing, girth, tall,
                    severed, self2 + s, half);
        }
        // Shreds fly from age 2 to 11 and drop with flung squared.
        float flung = Mth.clamp((age - 2.0f) / 9.0f, 0.0f, 1.0f);
        if (flung <= 0.0f || flung >= 1.0f) return;
        Vec3 burst = crest.add(0, tall * 0.6, 0);
        for (int k = 0; k < SHREDS; k++) {
            // Even shreds go to one side and odd ones to the other, at 0.6 to 1.0 sideways
            // strength.
            double side2 = (k % 2 == 0 ? 1 : -1) * (0.6 + 0.4 * hash(k, self2, 61));
            Vec3 dir = side.scale(side2).add(facing.scale(0.3 * hash(k, self2, 62)))
                    .add(0, 0.3 + 0.7 * hash(k, self2, 63), 0).normalize();
            double reach = (0.5 + 1.2 * hash(k, self2, 64)) * ease(flung) * size;
            Vec3 tip = burst.add(dir.scale(reach)).add(0, -0.6 * flung * flung, 0);
            Vec3 tail = burst.add(dir.scale(reach * 0.55));
            FxGeometry.ribbon(b, cam, L, U, new Vec3[] {tail, tail.lerp(tip, 0.5), tip},
                    0.02f, 0.14f * size, SOUL, SPECTER, 0.0f, 0.85f * half * (1.0f - flung));
        }
    }

    /**
     * One half of a split soul: a spine leaning away along out, a head, a ragged bright tear along
     * the cut edge, and a hooked claw at chest height.
     */
    private static void halfSoul(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                 Vec3 crest, Vec3 out, Vec3 facing, float girth, float tall,
                                 float severed, int self, float glare) {
        // Width relative to 0.6 but never below 1.
        float size = Math.max(1.0f, girth / 0.6f);
        // The half moves 0.06 to 0.76 size away, and its top leans further than its base as
        // severed grows.
        double drift = (0.06 + 0.7 * severed) * size;
        double sag = 0.35 * severed;
        // The half fades to 25% once it is more than 60% separated.
        float fade = glare * (1.0f - 0.75f * Mth.clamp((severed - 0.6f) / 0.4f, 0.0f, 1.0f));
        float[] rung = {0.08f, 0.42f, 0.68f, 0.84f};
        float[] thick = {0.22f, 0.42f, 0.50f, 0.24f};
        Vec3[] spine = new Vec3[4];
        float[] girths = new float[4];
        int[] tint = new int[4];
        float[] glow = new float[4];
        for (int k = 0; k < 4; k++) {
            spine[k] = crest.add(out.scale(drift + sag * rung[k] * tall * 0.5 + girth * 0.18))
                    .add(0, rung[k] * tall, 0);
            girths[k] = thick[k] * girth;
            tint[k] = FxGeometry.lerpColor(SOUL, SPECTER, k / 3.0f);
            glow[k] = fade * (k == 0 ? 0.3f : 0.75f);
        }
        FxGeometry.softStrand(b, cam, L, U, spine, girths, tint, glow);
        Vec3 head = crest.add(out.scale(drift + sag * 0.93 * tall * 0.5 + girth * 0.1))
                .add(0, 0.93 * tall, 0);
        FxGeometry.sphereBand(b, cam, head, out, girth * 0.3f, 0.0f, PI * 0.5f,
                3, 8, SOUL, SPECTER, 0.8f * fade, 0.85f * fade);
        Vec3 rip = crest.add(out.scale(drift + sag * 0.1 * tall)).add(0, 0.15 * tall, 0);
        Vec3 ripEnd = crest.add(out.scale(drift + sag * 0.45 * tall)).add(0, 0.95 * tall, 0);
        FxGeometry.bolt(b, cam, L, U, rip, ripEnd, self * 17L, 0.07f * size, SPECTER,
                0.9f * fade, 7, 0.07 * size, 1.5);
        Vec3 grab = spine[2].add(out.scale(girth * 0.35));
        Vec3 hookBase = grab.add(out.scale(0.5 * size)).add(0, 0.25, 0).add(facing.scale(0.15));
        FxGeometry.fang(b, cam, hookBase, grab, out.scale(0.12).add(0, 0.12, 0),
                0.07f * size, LILAC, 0.9f * fade);
    }

    /**
     * The caster's empty body stays at the pinned cast spot and sinks into the ground, while six
     * spiralling updrafts rise around the current position.
     */
    private static void soulHarvest(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float painter, float sc, float power, float ease, float age) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) return;
        float t = Fx.Archetype.VORTEX.duration;
        float glare = glare(power, ease) * Mth.clamp((t - age) / 8.0f, 0.0f, 1.0f);
        if (glare < 0.01f) return;
        // Pinned with length 0, so the cast spot stays fixed while the caster moves.
        double[] seen = pinned(HARVESTS, FxAbilities.ANCHOR_ID_LIVE, at, 0,
                (double) world.getGameTime() + FxClock.subTick(), age);
        Vec3 standing = new Vec3(seen[0], seen[1], seen[2]);
        Entity self = AuraProcFx.anchor();
        float girth = self != null ? Math.max(0.6f, self.getBbWidth()) : 0.6f * sc;
        float tall = self != null ? self.getBbHeight() : 1.8f * sc;
        if (!FxGeometry.visible(Math.min(at.x, standing.x) - 3, Math.min(at.y, standing.y) - 3,
                Math.min(at.z, standing.z) - 3, Math.max(at.x, standing.x) + 3,
                Math.max(at.y, standing.y) + tall + 2, Math.max(at.z, standing.z) + 3)) return;
        boolean it = ownEyes(mc);
        double floor = floorUnder(world, standing.x, standing.y, standing.z);
        // the body left behind at the cast spot sinks into the ground
        float sink = ease(Mth.clamp(age / 16.0f, 0.0f, 1.0f));
        // The sinking body is drawn at full strength until age 10 and fades out by 18; it sinks
        // its full height over 16 ticks.
        float echo = glare * Mth.clamp(1.0f - (age - 10.0f) / 8.0f, 0.0f, 1.0f);
        // In own view the body is not drawn until age 4.
        if (echo > 0.01f && (!it || age >= 4.0f)) {
            afterimage(b, cam, L, U, new Vec3(standing.x, floor - sink * tall, standing.z),
                    new Vec3(1, 0, 0), girth, tall, 0.0f, echo);
            FxGeometry.disc(b, cam, new Vec3(standing.x, floor + 0.04, standing.z), UP,
                    girth * 0.9f + 0.35f, 18, LILAC, DUSK, 0.65f * echo, 0.0f);
        }
        float lift = Mth.clamp(age / 4.0f, 0.0f, 1.0f) * glare;
        // Updrafts start at the lower of the found floor and at.y.
        double feet = Math.min(floorUnder(world, at.x, at.y, at.z), at.y);
        // In own view they stop 0.2 above at and sit on a wider 1.6 ring.
        double top = at.y + (it ? 0.2 : tall + 0.8);
        float ring = it ? 1.6f : girth * 0.7f + 0.55f;
        for (int u = 0; u < UPDRAFTS; u++) {
            double bearing = u * 2.399963 + hash(u, 0, 71) * 0.6 + age * 0.08;
            double span = ring * (0.85 + 0.3 * hash(u, 0, 72));
            // A bright band climbs each updraft, wrapping to the bottom about every 11 ticks (1 /
            // 0.09).
            float climb = (age * 0.09f + hash(u, 0, 73)) % 1.0f;
            Vec3[] spine = new Vec3[8];
            float[] girths = new float[8];
            int[] tint = new int[8];
            float[] glow = new float[8];
            for (int k = 0; k < 8; k++) {
                float along = k / 7.0f;
                double turn = bearing + along * 1.4;
                double r = span * (1.0 - 0.3 * along);
                spine[k] = new Vec3(at.x + Math.cos(turn) * r, feet + (top - feet) * along,
                        at.z + Math.sin(turn) * r);
                // The band is a quarter of the height wide, widest and brightest where along
                // equals climb.
                float pulse = Math.max(0.0f, 1.0f - Math.abs(along - climb) * 4.0f);
                girths[k] = (0.16f + 0.1f * pulse) * sc;
                tint[k] = FxGeometry.lerpColor(VIOLET, SPECTER, pulse);
                glow[k] = lift * (0.45f + 0.45f * pulse) * (k != 0 && k != 7 ? 1.0f : 0.3f);
            }
            FxGeometry.softStrand(b, cam, L, U, spine, girths, tint, glow);
        }
    }

    /**
     * Mist rises from the ground in a front that spreads out from the caster, and each target's
     * soul arcs to the caster.
     */
    private static void harvestWave(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float painter, float sc, float power, float ease, float age) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel world = mc.level;
        if (world == null) return;
        float t = Fx.Archetype.STRIKE.duration;
        float glare = glare(power, ease);
        if (glare < 0.01f) return;
        List<Entity> dying = AuraProcFx.targets();
        // Base 9 plus rank (12 for an unknown rank), widened to the farthest target and capped at
        // 16.
        double reach = reachOver(at, dying,
                rankReach(FxAbilities.ANCHOR_ID_LIVE, HARVEST_NODE, 9.0, 1.0), 16.0);
        if (!FxGeometry.visible(at.x - reach - 1, at.y - 6, at.z - reach - 1,
                at.x + reach + 1, at.y + 5, at.z + reach + 1)) return;
        double underfoot = floorUnder(world, at.x, at.y, at.z);
        // Mist spawning fades over the last 2.5 ticks of STRIKE.
        float drift = glare * Mth.clamp((t - age) / 2.5f, 0.0f, 1.0f);
        if (drift > 0.01f) {
            int self = Float.floatToIntBits(painter);
            // 30 plus 7 per block of reach, capped at 120; reach 9 gives 93.
            int motes = Math.min(MAX_MIST, (int) (30 + reach * 7));
            for (int k = 0; k < motes; k++) {
                // Taking the square root spreads mote radii evenly over the disc's area rather
                // than its radius.
                double t2 = Math.sqrt((k + hash(k, self, 111)) / motes);
                // Arrival time of an eased front reaching fraction t2 of the radius; t2 0.5
                // arrives at 3.5 × (1 - cbrt(0.5)), about 0.72 ticks.
                float arrive = HARVEST_ROLL * (1.0f - (float) Math.cbrt(1.0 - Math.min(0.999, t2)));
                float timeWarp = age - arrive;
                // Each mote lives from 0.3 ticks before its arrival to MIST_LIFE after it.
                if (timeWarp < -0.3f || timeWarp > MIST_LIFE) continue;
                graveMist(b, cam, L, U, world, at, underfoot,
                        k * 2.399963 + hash(k, self, 112) * 0.9, 0.8 + (reach - 0.8) * t2,
                        timeWarp, k, self, drift);
            }
        }
        boolean it = ownEyes(mc);
        Entity self = AuraProcFx.anchor();
        // Souls fly to a point in front of the eyes in own view, otherwise to the anchor's chest.
        Vec3 sink = it ? beforeOwnEyes(mc, 1.6, 0.7, 0.0)
                : self != null ? AuraProcFx.chest(self) : at.add(0, 1.2 * sc, 0);
        for (int k = 0; k < Math.min(dying.size(), MAX_HARVESTED); k++) {
            Entity prey = dying.get(k);
            Vec3 breast = AuraProcFx.chest(prey);
            // Launches are staggered in groups of four: 0.6, 0.9, 1.2 and 1.5 ticks.
            float timeWarp = age - 0.6f - 0.3f * (k % 4);
            // The arrival burst is shown only when the body is visible.
            soulFlight(b, cam, L, U, breast, sink, timeWarp, !it, glare);
        }
    }

    /**
     * One mist plume rising from the ground at distance where along bearing, leaning inward, then
     * sinking back into the ground.
     */
    private static void graveMist(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  ClientLevel world, Vec3 at, double underfoot, double bearing,
                                  double where, float age, int k, int self, float drift) {
        // Rises from age -0.3 to 1.0; settles from age 2 to 5.5, fading with 1 minus settle
        // squared.
        float rise = ease(Mth.clamp((age + 0.3f) / 1.3f, 0.0f, 1.0f));
        float settle = Mth.clamp((age - 2.0f) / 3.5f, 0.0f, 1.0f);
        float glare = drift * rise * (1.0f - settle * settle);
        if (glare < 0.01f) return;
        Vec3 out = new Vec3(Math.cos(bearing), 0, Math.sin(bearing));
        Vec3 side = new Vec3(-out.z, 0, out.x);
        double x = at.x + out.x * where;
        double z = at.z + out.z * where;
        double ground = SustainKit.groundNear(world, x, underfoot, z);
        // Falls back to the caster's floor height if no ground is found nearby.
        if (Double.isNaN(ground)) ground = underfoot;
        float reach = (1.0f + 0.9f * hash(k, self, 113)) * (0.35f + 0.65f * rise);
        // While settling, the plume sinks up to 80% of its height below the ground.
        Vec3 sit = new Vec3(x, ground + 0.02 - settle * reach * 0.8, z);
        Vec3[] mist = new Vec3[MIST_NODES];
        float[] girth = new float[MIST_NODES];
        int[] tint = new int[MIST_NODES];
        float[] glow = new float[MIST_NODES];
        for (int k2 = 0; k2 < MIST_NODES; k2++) {
            float along = k2 / (float) (MIST_NODES - 1);
            mist[k2] = sit.add(0, along * reach, 0).add(out.scale(-0.4 * along * along * reach))
                    .add(side.scale(Math.sin(age * 0.9 + along * 4.0 + k) * 0.14 * along));
            girth[k2] = 0.62f - 0.40f * along;
            tint[k2] = FxGeometry.lerpColor(MIST_DEEP, MIST, along);
            glow[k2] = glare * (k2 == 0 ? 0.35f : 0.8f - 0.4f * along);
        }
        FxGeometry.softStrand(b, cam, L, U, mist, girth, tint, glow);
        // Even indices also get a small tendril off the plume's second-to-last node.
        if (k % 2 == 0) {
            Vec3 tip = mist[MIST_NODES - 2];
            FxGeometry.tendrilDir(b, cam, L, U, tip.x, tip.y, tip.z,
                    UP.subtract(out.scale(0.5)), 0.45f * reach, 0.12f,
                    age * 0.8f + k, 0.08f, MIST, LILAC, 0.6f * glare, 5);
        }
    }

    /**
     * A soul's trip from from to to over 5 ticks: a glow before launch, a trailing ribbon along a
     * raised arc, and an optional burst at the end.
     */
    private static void soulFlight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 from, Vec3 to, float age, boolean flare, float glare) {
        float rush = age / 5.0f;
        // Active from 1.5 ticks before launch until 3 ticks after arrival.
        if (rush < -0.3f || rush > 1.6f) return;
        if (rush < 0.0f) {
            // Brightens from 0 to full over the 1.5 ticks before launch.
            float alpha = glare * (1.0f + rush / 0.3f);
            FxGeometry.puff(b, cam, L, U, from.x, from.y, from.z, 0.7f,
                    SOUL, SOUL_DEEP, 0.6f * alpha, 12);
            return;
        }
        if (rush <= 1.0f) {
            // The arc peaks 2.2 blocks plus 0.12 per block of distance above the midpoint.
            Vec3 apex = from.add(to).scale(0.5).add(0, 2.2 + 0.12 * from.distanceTo(to), 0);
            int trail = 6;
            Vec3[] swallows = new Vec3[trail];
            for (int k = 0; k < trail; k++) {
                // Six samples, each 0.07 behind the last and clamped at the start, form a trail
                // that gets longer after launch.
                swallows[k] = bezier(from, apex, to, Math.max(0.0, rush - k * 0.07));
            }
            FxGeometry.ribbon(b, cam, L, U, swallows, 0.4f, 0.03f, SOUL, SOUL_DEEP,
                    0.85f * glare, 0.0f);
            Vec3 wisp = swallows[0];
            FxGeometry.sphereBand(b, cam, wisp, UP, 0.16f, -PI * 0.5f, PI * 0.5f,
                    3, 8, SOUL, SPECTER, 0.9f * glare, 0.95f * glare);
            FxGeometry.puff(b, cam, L, U, wisp.x, wisp.y, wisp.z, 0.45f,
                    SPECTER, SOUL_DEEP, 0.45f * glare, 10);
            return;
        }
        // After arrival the burst grows for 3 ticks and fades, but only when flare is set.
        if (!flare) return;
        float burst = (rush - 1.0f) / 0.6f;
        FxGeometry.puff(b, cam, L, U, to.x, to.y, to.z, 0.5f + 0.5f * burst,
                SPECTER, SOUL, 0.6f * glare * (1.0f - burst), 12);
    }

    /**
     * Reach for a node: base plus perRank times a rank. The rank is read only when the caster is
     * the local player, taking the higher of the two stored ranks; otherwise UNKNOWN_RANK is used.
     */
    static double rankReach(int caster, String node, double base, double perRank) {
        Minecraft mc = Minecraft.getInstance();
        int rank = 0;
        if (mc.player != null && mc.player.getId() == caster) {
            rank = Math.max(CombatClientState.rank(node), CombatClientState.secondRank(node));
        }
        return base + perRank * (rank > 0 ? rank : UNKNOWN_RANK);
    }

    /** Widens the reach to cover every struck target, up to the cap. */
    private static double reachOver(Vec3 at, List<Entity> struck, double span, double over) {
        // Starts from span and takes the largest horizontal gap to a target's near edge, then caps
        // it: span 9 with a target 10.5 out gives 10.5, capped to the given limit.
        double reach = span;
        for (Entity prey : struck) {
            double dx = prey.getX() - at.x;
            double dz = prey.getZ() - at.z;
            reach = Math.max(reach, Math.sqrt(dx * dx + dz * dz) - prey.getBbWidth() * 0.5);
        }
        return Math.min(reach, over);
    }

    /** Remembers where a caster's effect began so it stays put while the caster moves. */
    private static double[] pinned(Map<Integer, double[]> sets, int caster, Vec3 at, double span,
                                   double time, float age) {
        // The tick this cast began. Frames from one cast give nearly the same value, so they share
        // the stored entry.
        double start = time - age;
        double[] seen = sets.get(caster);
        // A new entry is made when none exists or the start differs by more than 4 ticks, meaning
        // a new cast.
        if (seen == null || Math.abs(start - seen[3]) > 4.0) {
            // When full, entries started more than 200 ticks ago are removed; if none qualify, the
            // whole map is cleared.
            if (sets.size() >= MAX_REMEMBERED) {
                sets.values().removeIf(v -> time - v[3] > 200);
                if (sets.size() >= MAX_REMEMBERED) sets.clear();
            }
            // Layout: x, y, z of the spot, the start tick, then span.
            seen = new double[] {at.x, at.y, at.z, start, span};
            sets.put(caster, seen);
        }
        return seen;
    }

    /**
     * The own-view test used throughout: the local player is the effect's anchor and SelfView
     * reports its body hidden.
     */
    private static boolean ownEyes(Minecraft mc) {
        return mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE
                && SelfView.bodyHidden(mc);
    }

    /**
     * Uses mc.player without a null check, so callers only reach it when ownEyes is true. The
     * offset goes ahead along the view, down, and sideways along the horizontal side axis.
     */
    private static Vec3 beforeOwnEyes(Minecraft mc, double ahead, double below, double aside) {
        float tick = FxClock.subTick();
        Vec3 looking = mc.player.getViewVector(tick);
        Vec3 sideways = flatToward(Vec3.ZERO, new Vec3(-looking.z, 0, looking.x),
                new Vec3(1, 0, 0));
        return mc.player.getEyePosition(tick).add(looking.scale(ahead))
                .add(sideways.scale(aside)).add(0, -below, 0);
    }

    /**
     * Horizontal unit heading for a yaw in radians: 0 gives +Z.
     */
    private static Vec3 forward(float painter) {
        return new Vec3(-Math.sin(painter), 0, Math.cos(painter));
    }

    /**
     * Horizontal axis square to forward: yaw 0 gives -X.
     */
    private static Vec3 rightOf(float painter) {
        return new Vec3(-Math.cos(painter), 0, -Math.sin(painter));
    }

    /**
     * Like forward but tilted by sky: positive sky points down, since y is -sin(sky).
     */
    private static Vec3 aim(float painter, float sky) {
        double reach = Math.cos(sky);
        return new Vec3(-Math.sin(painter) * reach, -Math.sin(sky), Math.cos(painter) * reach);
    }

    /**
     * Horizontal unit vector from from to to; closer than 1e-4 horizontally returns the fallback
     * unchanged.
     */
    private static Vec3 flatToward(Vec3 from, Vec3 to, Vec3 fallback) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double reach = Math.sqrt(dx * dx + dz * dz);
        return reach < 1.0e-4 ? fallback : new Vec3(dx / reach, 0, dz / reach);
    }

    /**
     * Quadratic curve through a and c with b as control point: t 0 gives a, t 1 gives c, and t 0.5
     * gives (a + 2b + c) / 4.
     */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        double u = 1.0 - t;
        return a.scale(u * u).add(b.scale(2.0 * u * t)).add(c.scale(t * t));
    }

    /**
     * Height relative to 1.8, kept between 0.6 and 3; null gives 1. A 0.9 tall target gives 0.6
     * and a 3.6 tall one gives 2.
     */
    private static float bodySize(Entity prey) {
        return prey == null ? 1.0f
                : Mth.clamp(prey.getBbHeight() / 1.8f, 0.6f, 3.0f);
    }

    /**
     * Opacity: ease divided by 1 - power squared, capped at 1. Example: power 0.5, ease 0.6 gives
     * 0.6 / 0.75 = 0.8. If 1 - power squared is 0.02 or less, the result is 0.
     */
    private static float glare(float power, float ease) {
        float taper = 1.0f - power * power;
        return taper > 0.02f ? Math.min(1.0f, ease / taper) : 0.0f;
    }

    /**
     * Cubic ease-out: fast start, gentle stop; 0.5 gives 0.875.
     */
    private static float ease(float t) {
        return 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
    }

    /**
     * Smoothstep: eases at both ends; 0.5 gives 0.5.
     */
    private static float smooth(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Searches for ground at nearY, then 5 below, then 5 above, and returns nearY if all three
     * fail.
     */
    private static double floorUnder(ClientLevel world, double x, double nearY, double z) {
        double y = SustainKit.groundNear(world, x, nearY, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(world, x, nearY - 5, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(world, x, nearY + 5, z);
        return Double.isNaN(y) ? nearY : y;
    }

    /**
     * Pass-through to SustainKit.hash. Callers treat the result as a fraction between 0 and 1 and
     * pass a different salt for each trait they derive.
     */
    private static float hash(int index, int cycle, int salt) {
        return SustainKit.hash(index, cycle, salt);
    }
}
