/*
 * Draws world-space lightning effects for seven electric cast keys, chosen by key in draw. Each
 * effect routine reads the client level, the caster and target ids in FxAbilities and the target
 * list in AuraProcFx. It builds point chains with line, bend or skin, roughens them with crackle
 * and renders them as three-layer ribbons through current, alongside FxGeometry cylinders, discs,
 * sphere bands and puffs. Timing is driven by glow, compared against the archetype durations, and
 * glare turns progress and fade into opacity. Randomness is deterministic: seeds come from entity
 * ids, yaw bits and a cycle counter stepped from glow, so shapes hold still within a beat and
 * re-roll between beats. Three static maps remember per-caster cast starts across frames so some
 * effects stay where they began.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * World VFX for the electric cast keys.
 */
final class CastElectric {
    /**
     * Packed colour ints whose top byte is FF; they are handed to FxGeometry and current as
     * sheath, core and gradient ends, and blended with FxGeometry.lerpColor.
     */
    private static final int WHITE = 0xFFFFFFFF, WHITE_HOT = 0xFFFFFBE0, YELLOW = 0xFFFFF06A, GOLD = 0xFFFFC83C;
    private static final int AMBER = 0xFFE8B028, ION = 0xFFB8ECFF, ION_DEEP = 0xFF5AA8E8;
    private static final int STORM = 0xFF9AB0F0, STORM_DEEP = 0xFF3C4A9A;
    /**
     * Float pi for the latitude bounds passed to FxGeometry.sphereBand, which takes floats.
     */
    private static final float PI = (float) Math.PI;
    /**
     * UP is the axis for sphere bands and ground discs and the upright breadth of shove sheets;
     * DOWN makes the cloud disc face the ground; SIDE replaces a cross product with UP that
     * collapses when a direction is vertical.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0), DOWN = new Vec3(0, -1, 0), SIDE = new Vec3(1, 0, 0);
    /**
     * Cap on the entries in each per-caster map; once reached, entries older than 200 ticks are
     * pruned, and if the map is still full it is cleared.
     */
    private static final int MAX_REMEMBERED = 32;

    // Voltaic snare
    private static final int CAGE_RODS = 5;
    /**
     * Rod i starts falling at glow i * ROD_GAP and lands at FIRST_ROD + i * ROD_GAP, so with five
     * rods the last one lands at 2.2 + 4 * 0.45 = 4.0.
     */
    private static final float ROD_DROP = 2.2F, FIRST_ROD = ROD_DROP, ROD_GAP = 0.45F;
    /**
     * Start times of the two bolt pours; each pour runs for 2.5 glow units, so they cover 6 to 8.5
     * and 10 to 12.5.
     */
    private static final float[] POURS = {6.0F, 10.0F};

    // Storm strike
    private static final float SKY_HEIGHT = 15.0F;
    /**
     * Radius of the cloud disc; the cloud's cull box reaches 4 beyond it on each side.
     */
    private static final double CANOPY = 11.0;
    /**
     * MAX_STRUCK caps how many targets get a bolt; the fork loop in thunderbolt reads channel
     * nodes 4, 7 and 10, so CHANNEL_NODES must stay above 10.
     */
    private static final int LOBES = 9, MAX_STRUCK = 16, CHANNEL_NODES = 18;
    /**
     * Offsets of the stroke and its two restrikes after a bolt lands; with flash's hold of 0.7 and
     * tail of 1.3 each stroke lasts 2.0, so they cover 0 to 2, 2.6 to 4.6 and 5 to 7.
     */
    private static final float[] RESTRIKES = {0.0F, 2.6F, 5.0F};
    private static final float[] RESTRIKE_POWER = {1.0F, 0.8F, 0.6F};

    // Repulsion field
    private static final double FIELD_BASE = 4.0, FIELD_PER_RANK = 0.3, FIELD_REACH = 4.9;
    private static final String FIELD_NODE = "electric.mobility.repulsion_field";
    /**
     * Node counts per lattice row from bottom to top; the array length is the number of rows and
     * must be at least 2, since lattice divides by rows - 1.
     */
    private static final int[] LATTICE_ROWS = {10, 8, 5};
    /**
     * Latitude in radians of the top row; the upward strands from that row run on to the pole at
     * pi / 2.
     */
    private static final double LATTICE_TOP = 1.15;
    private static final int LATTICE_NODES = 5;
    /**
     * Strands whose per-beat hash exceeds this value are skipped for that beat, and lit strands
     * grow brighter as their hash approaches it.
     */
    private static final float LATTICE_LIT = 0.72F;
    /**
     * MAX_SHOVED caps the foes given a shove front; SHEET_NODES is the number of nodes across each
     * curved sheet.
     */
    private static final int MAX_SHOVED = 8, SHEET_NODES = 9;
    /**
     * Caster id to {x, y, z, start tick}, filled by pinned so the field dome stays at the spot the
     * cast began.
     */
    private static final Map<Integer, double[]> FIELDS = new HashMap<>();

    // Ionize
    private static final float ION_TRAVEL = 2.5F;
    /**
     * LEADER_NODES of 25 gives 24 segments, which split evenly into four steps ending at nodes 6,
     * 12, 18 and 24.
     */
    private static final int LEADER_STEPS = 4, LEADER_NODES = 25;
    /**
     * Flicker offsets after the leader arrives, paired index by index with ION_FLICKER_POWER.
     */
    private static final float[] ION_FLICKERS = {0.0F, 0.9F, 1.7F};
    private static final float[] ION_FLICKER_POWER = {1.0F, 0.6F, 0.85F};

    // Conduit and conduit pulse
    private static final float CONDUIT_PULSE = 3.0F;
    /**
     * MAX_CAUGHT caps how many targets the conduit arcs reach.
     */
    private static final int CONDUIT_ARCS = 5, MAX_CAUGHT = 8;
    /**
     * Caster id to the start tick of the current conduit pulse, kept by conduitPulse to show one
     * pulse per caster.
     */
    private static final Map<Integer, Double> PULSES = new HashMap<>();

    // EMP detonation
    private static final double EMP_BASE = 10.0, EMP_REACH = 11.0;
    private static final String EMP_NODE = "electric.ultimate.emp_detonation";
    /**
     * LOOP_NODES is the number of points along each field loop.
     */
    private static final int EMP_LOOPS = 6, LOOP_NODES = 17;
    /**
     * The loops hold small until glow EMP_CHARGE, then ease out over EMP_SPREAD, reaching full
     * radius at glow 9.
     */
    private static final float EMP_CHARGE = 3.0F, EMP_SPREAD = 6.0F;
    /**
     * Cap on how many caught foes get a burst and take part in the cascade arcs.
     */
    private static final int MAX_BURST = 8;
    /**
     * Caster id to {x, y, z, start tick} for the blast, filled by pinned.
     */
    private static final Map<Integer, double[]> BLASTS = new HashMap<>();

    /**
     * Only static members; the class is never instantiated.
     */
    private CastElectric() {}

    /**
     * Returns true for each of the seven handled keys even when the routine draws nothing, and
     * false for null or any other key. yaw is fed to sin and cos as radians, sc scales hand
     * offsets and fallback sizes, and glow is the effect's age.
     */
    static boolean draw(String key, FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 at, float yaw, float sc, float progress, float fade, float glow) {
        // Checked first because a switch on a null String throws a NullPointerException.
        if (key == null) return false;
        switch (key) {
            case "electric.voltaic_snare" -> voltaicSnare(style, buffer, cam, right, up, at, yaw, sc,
                    progress, fade, glow);
            case "electric.storm_strike" -> stormStrike(style, buffer, cam, right, up, at, yaw, sc,
                    progress, fade, glow);
            case "electric.repulsion_field" -> repulsionField(style, buffer, cam, right, up, at, yaw, sc,
                    progress, fade, glow);
            case "electric.ionize" -> ionize(style, buffer, cam, right, up, at, yaw, sc, progress, fade, glow);
            // The ball lightning key draws the conduit; neither conduit routine takes style or
            // yaw.
            case "electric.ball_lightning" -> conduit(buffer, cam, right, up, at, sc, progress, fade, glow);
            case "electric.conduit_pulse" -> conduitPulse(buffer, cam, right, up, at, sc, progress, fade, glow);
            case "electric.emp_detonation" -> empDetonation(style, buffer, cam, right, up, at, yaw, sc,
                    progress, fade, glow);
            default -> {
                return false;
            }
        }
        return true;
    }

    // ==========================================================================
    // VOLTAIC SNARE - a thrown spear, five rods dropping in around the foe, arcs
    // climbing between the rods, and two pours of bolts into the foe's chest.
    // ==========================================================================
    private static void voltaicSnare(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 at, float yaw, float sc, float progress, float fade, float glow) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Without a live target within 24 blocks of the anchor, as checked in foe, the snare draws
        // nothing at all.
        Entity held = foe(level, at);
        if (held == null) return;
        float life = Fx.Archetype.NOVA.duration;
        // Opacity from glare, further faded linearly over the last 4 units of the NOVA duration.
        float alpha = glare(progress, fade) * Mth.clamp((life - glow) / 4.0F, 0, 1);
        if (alpha < 0.01F) return;
        // The foe's position is interpolated with the same sub-tick fraction as the other effects,
        // so the cage follows it smoothly between ticks.
        Vec3 feet = held.getPosition(FxClock.subTick());
        // Clamped box sizes keep the cage, bolts and globe in a sane range for very small or very
        // large entities.
        float girth = Mth.clamp(held.getBbWidth(), 0.5F, 3.0F), span = Mth.clamp(held.getBbHeight(), 0.8F, 4.0F);
        // cull over both the caster's anchor and the foe
        if (!FxGeometry.visible(
                Math.min(at.x, feet.x) - 3, Math.min(at.y, feet.y) - 2, Math.min(at.z, feet.z) - 3,
                Math.max(at.x, feet.x) + 3, Math.max(at.y + 3, feet.y + span + 5),
                Math.max(at.z, feet.z) + 3)) return;
        double ground = floorUnder(level, feet.x, feet.y, feet.z);
        // a foe well off the floor: the cage stands at its feet instead
        if (feet.y - ground > 1.5 || ground > feet.y + 0.5) ground = feet.y;
        // Mixing the foe id with the yaw bits gives a different layout when the same foe is snared
        // from another facing.
        int seed = held.getId() * 31 + Float.floatToIntBits(yaw);
        // Cycle steps every half glow unit, so every crackle keyed by it keeps its shape for half
        // a unit and then re-rolls.
        int cycle = (int) (glow * 2.0F);
        // Cage radius sits 0.45 outside the foe's half width, for example 0.3 + 0.45 = 0.75 for a
        // 0.6-wide foe.
        double cage = girth * 0.5 + 0.45;
        double head = feet.y + span * 0.8;
        Vec3 crest = new Vec3(feet.x, feet.y + span + 0.55, feet.z);

        // the throw: one thick spear arcs from the hand to above the foe
        double toss = 3.0000000476837156;
        // The spear fades linearly from full at glow 0 to gone at glow 3.
        float thrown = 1.0F - Mth.clamp(glow / 3.0F, 0.0F, 1);
        if (thrown > 0.0F) {
            boolean self = ownEyes(mc);
            // In first person the throw starts further out and lower, placed ahead of the anchor
            // along the yaw direction (-sin, cos).
            double out = (self ? 0.9 : 0.45) * sc;
            Vec3 gun = at.add(-Math.sin(yaw) * out, (self ? 1.05 : 1.25) * sc, Math.cos(yaw) * out);
            Vec3 clamp = crest.add(0, toss, 0);
            // Raising the midpoint by 1.4 and using it as the Bezier handle makes the spear arc
            // upward on its way to the foe.
            Vec3 apex = gun.lerp(clamp, 0.5).add(0, 1.4, 0);
            Vec3[] pts = crackle(bend(gun, apex, clamp, 12), seed * 7L + cycle, 0.30);
            current(buffer, cam, right, up, pts, 0.14F, 0.08F, GOLD, YELLOW, 0.95F * thrown * alpha);
        }

        // rods drop in around the target one after another
        double spin = hash(0, seed, 1) * Math.PI * 2.0;
        double[] rx = new double[CAGE_RODS], rz = new double[CAGE_RODS];
        float width = 0.075F * Mth.clamp(girth, 0.8F, 1.6F);
        for (int i = 0; i < CAGE_RODS; i++) {
            // Rods sit 72 degrees apart plus a hashed offset of up to about 0.175 radians either
            // way.
            double ang = spin + i * (Math.PI * 2.0 / CAGE_RODS) + (hash(i, seed, 2) - 0.5) * 0.35;
            rx[i] = feet.x + Math.cos(ang) * cage;
            rz[i] = feet.z + Math.sin(ang) * cage;
            float drop = FIRST_ROD + i * ROD_GAP;
            // This reduces to (glow - i * ROD_GAP) / FIRST_ROD; for rod 2 it is 0 at glow 0.9 and
            // reaches 1 at glow 3.1, its drop time.
            float fall = Mth.clamp((glow - drop + FIRST_ROD) / FIRST_ROD, 0.0F, 1);
            if (fall <= 0.0F) continue;
            // Lift falls with the square of the fall fraction, so a rod starts at the full toss
            // height and speeds up as it drops to the ground.
            double lift = toss * (1.0 - fall * fall);
            Vec3 base = new Vec3(rx[i], ground - 0.10 + lift, rz[i]);
            Vec3 lock = new Vec3(rx[i], head + lift, rz[i]);
            Vec3 gun = crest.add(0, lift, 0);
            // A rod fades in over the first third of its fall.
            float shown = Mth.clamp(fall * 3.0F, 0.0F, 1) * alpha;
            // Each rod has two parts: the upright from the floor to head height, then a slimmer
            // piece converging on the point above the foe.
            rod(buffer, cam, right, up, base, lock, width, seed * 11L + i * 7L + cycle, shown);
            rod(buffer, cam, right, up, lock, gun, width * 0.8F, seed * 13L + i * 7L + cycle, shown);
            // once a rod lands, sparks run out over the ground from its foot
            float seated = fall >= 1 ? 1.0F - Mth.clamp((glow - drop) / 3.0F, 0.0F, 1) : 0.0F;
            if (seated <= 0.0F) continue;
            Vec3 ground2 = new Vec3(rx[i], ground + 0.06, rz[i]);
            for (int k = 0; k < 2; k++) {
                // Two sparks fan out either side of the rod's ring angle, each nudged by up to
                // 0.25 radians.
                double a = ang + (k == 0 ? -0.7 : 0.6) + (hash(i, k, 3) - 0.5) * 0.5;
                double rr = 0.7 + hash(i, k, 4) * 0.5;
                Vec3 after = ground2.add(Math.cos(a) * rr, 0, Math.sin(a) * rr);
                // The flat crackle keeps these sparks on the ground plane.
                Vec3[] spark = crackle(line(ground2, after, 5), seed * 17L + i * 3L + k + cycle, 0.12, true);
                current(buffer, cam, right, up, spark, 0.08F, 0.02F, GOLD, WHITE, alpha * seated);
            }
        }
        // once the last rod is down, arcs climb between neighbouring rods
        float cageStart = FIRST_ROD + ROD_GAP * (CAGE_RODS - 1);
        if (glow >= cageStart) {
            // The climbing arcs fade in over 1.2 units after the cage is complete.
            float built = Mth.clamp((glow - cageStart) / 1.2F, 0.0F, 1);
            double d0 = ground + 0.25, d1 = head;
            for (int i = 0; i < CAGE_RODS; i++) {
                // The modulo closes the ring, joining the last rod back to the first.
                int j = (i + 1) % CAGE_RODS;
                // arcs bow outward, away from the foe
                double ox = (rx[i] + rx[j]) * 0.5 - feet.x, oz = (rz[i] + rz[j]) * 0.5 - feet.z;
                // The floor of 0.001 avoids dividing by zero if a rod pair's midpoint falls on the
                // foe's centre.
                double lla = Math.max(0.001, Math.sqrt(ox * ox + oz * oz));
                for (int k = 0; k < 2; k++) {
                    // Each rod pair has two strands half a cycle apart; a strand climbs from floor
                    // to head in about 8.3 units, starting at a hashed phase.
                    float climb = frac(glow * 0.12F + hash(i, seed, 5) + k * 0.5F);
                    // A strand fades in over its first sixth of the climb and out near the top; at
                    // climb 0.5 it is at 1 * (1 - 0.0625) = 0.94 of built times alpha.
                    float alive = Math.min(1.0F, climb * 6.0F) * (1 - climb * climb * climb * climb) * built * alpha;
                    double lift = d0 + (d1 - d0) * climb;
                    double out = 0.12 + 0.18 * climb;
                    double cx = (rx[i] + rx[j]) * 0.5 + ox / lla * out, cz = (rz[i] + rz[j]) * 0.5 + oz / lla * out;
                    Vec3 left = new Vec3(rx[i], lift, rz[i]);
                    Vec3 right2 = new Vec3(rx[j], lift, rz[j]);
                    Vec3[] strand = crackle(bend(left, new Vec3(cx, lift + 0.2 + 0.25 * climb, cz), right2, 7),
                            seed * 19L + i * 5L + k + cycle, 0.06);
                    current(buffer, cam, right, up, strand, 0.09F, 0.09F, YELLOW, WHITE, alive);
                }
            }
        }

        // two pours: every rod sends a bolt into the foe's chest, which flares
        Vec3 stirrup = feet.add(0, span * 0.55, 0);
        for (int w = 0; w < POURS.length; w++) {
            // k runs from 0 to 1 over the 2.5 units after a pour's start; pours outside that
            // window are skipped.
            float k = (glow - POURS[w]) / 2.5F;
            if (k < 0 || k > 1) continue;
            // Quadratic fade, so a pour is brightest as it begins.
            float near = (1 - k) * (1 - k) * alpha;
            for (int i = 0; i < CAGE_RODS; i++) {
                // Each bolt leaves its rod at a hashed height between 30 and 70 percent of the
                // foe's height.
                Vec3 from = new Vec3(rx[i], feet.y + span * (0.3 + 0.4 * hash(i, w, 6)), rz[i]);
                Vec3[] bolt = crackle(line(from, stirrup, 6), seed * 23L + w * 101L + i * 7L + cycle, 0.10);
                current(buffer, cam, right, up, bolt, 0.11F, 0.05F, GOLD, WHITE_HOT, near);
            }
            // The globe grows with ease(k) and with the foe's girth, plus a fixed 0.10.
            float globe = (0.22F + 0.20F * ease(k)) * girth + 0.10F;
            FxGeometry.sphereBand(buffer, cam, stirrup, UP, globe, -PI / 2, PI / 2, 4, 14,
                    WHITE_HOT, YELLOW, 0.75F * near, 0.75F * near);
            FxGeometry.puff(buffer, cam, right, up, stirrup.x, stirrup.y, stirrup.z,
                    globe * 0.8F, WHITE, YELLOW, 0.8F * near, 14);
        }
    }

    // one rod: an amber glow, a gold core and a crackle along it
    private static void rod(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 a, Vec3 b, float radius, long seed, float alpha) {
        if (alpha < 0.01F) return;
        // A wide faint amber sheath at 2.8 times the radius under the bright core.
        FxGeometry.cylinder(buffer, cam, a, b, radius * 2.8F, radius * 2.8F, 6, AMBER, GOLD, 0.22F * alpha, 0.22F * alpha);
        FxGeometry.cylinder(buffer, cam, a, b, radius, radius, 6, GOLD, WHITE_HOT, 0.90F * alpha, 0.90F * alpha);
        // A thin crackle along the rod; its seed carries the cycle, so it re-rolls each half unit.
        current(buffer, cam, right, up, crackle(line(a, b, 6), seed, 0.06), 0.05F, 0.05F, YELLOW, WHITE, 0.75F * alpha);
    }

    // ==========================================================================
    // STORM STRIKE - a thunderhead over the spot, and a bolt with restrikes
    // onto every struck foe.
    // ==========================================================================
    private static void stormStrike(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 at, float yaw, float sc, float progress, float fade, float glow) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float life = Fx.Archetype.STRIKE.duration;
        // No lifetime fade here; the cloud fades through lift, and each bolt fades through its own
        // age.
        float alpha = glare(progress, fade);
        if (alpha < 0.01F) return;
        double floor = floorUnder(level, at.x, at.y, at.z);
        // The cloud sits at least 15 above the floor and at least 10 above the anchor.
        double canopyY = Math.max(floor + SKY_HEIGHT, at.y + 10.0);
        // The seed depends only on the anchor's cell at one-eighth-block resolution, so the cloud
        // keeps its layout while the anchor stays in that cell.
        int seed = Mth.floor(at.x * 8) * 73856093 ^ Mth.floor(at.z * 8) * 83492791;
        List<Entity> caught = AuraProcFx.targets();
        // Only the first MAX_STRUCK targets get bolts and count toward the sky flash.
        int caught2 = Math.min(caught.size(), MAX_STRUCK);
        float bloom = caught2 == 0 ? flash(glow) : 0.0F;   // with nobody struck, the sky flashes on its own
        // The cloud lights with the brightest of the bolts, each read at its own delayed time.
        for (int i = 0; i < caught2; i++) bloom = Math.max(bloom, flash(glow - bolt(i, seed)));
        // The cloud fades out over the last 3 units of the STRIKE duration.
        float lift = Mth.clamp((life - glow) / 3.0F, 0, 1);
        // The cloud is culled on its own box, so it can be skipped while bolts are still drawn.
        if (FxGeometry.visible(at.x - CANOPY - 4, canopyY - 5, at.z - CANOPY - 4,
                at.x + CANOPY + 4, canopyY + 2, at.z + CANOPY + 4))
            thunderhead(buffer, cam, right, up, at.x, canopyY, at.z, glow, seed, bloom, alpha * lift);
        float sub = FxClock.subTick();
        for (int i = 0; i < caught2; i++) {
            Entity target = caught.get(i);
            Vec3 feet = target.getPosition(sub);
            // Each bolt is culled on a box from just under the foe up to the cloud.
            if (!FxGeometry.visible(feet.x - 5, feet.y - 2, feet.z - 5, feet.x + 5, canopyY + 1, feet.z + 5))
                continue;
            float tall = Mth.clamp(target.getBbHeight(), 0.6F, 5.0F);
            float girth = Mth.clamp(target.getBbWidth(), 0.4F, 3.0F);
            // no ground splash for a foe off the floor
            double under = floorUnder(level, feet.x, feet.y, feet.z);
            // Ground counts as reached only when the floor lies within 1.2 below to 0.5 above the
            // feet.
            boolean reaches = feet.y - under < 1.2 && under <= feet.y + 0.5;
            // each foe's bolt lands after its own hashed delay
            float age = bolt(i, seed);
            // NaN for the floor tells thunderbolt to skip the ground splash.
            thunderbolt(buffer, cam, right, up, feet, reaches ? under : Double.NaN, girth, tall,
                    canopyY, glow - age, life - age, seed * 31 + target.getId(), alpha);
        }
    }

    // the cloud: a dark disc and overlapping lobes, with arcs under it while a bolt is bright
    private static void thunderhead(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            double x, double y, double z, float glow, int seed, float bloom, float alpha) {
        if (alpha < 0.01F) return;
        // The cloud always shows at 35 percent, and up to full brightness while a bolt is
        // flashing.
        float lit = alpha * (0.35F + 0.65F * bloom);
        FxGeometry.disc(buffer, cam, new Vec3(x, y, z), DOWN, (float) CANOPY, 32, STORM, STORM_DEEP,
                0.40F * lit, 0.0F);
        // lobes spread over the disc on a golden-angle spiral
        for (int i = 0; i < LOBES; i++) {
            // The golden angle of about 2.4 radians spreads the lobes evenly, and the slow glow
            // term turns the pattern over time.
            double ang = i * 2.399963 + hash(i, seed, 4) * 0.8 + glow * 0.015;
            // The square root spacing covers the disc area evenly, out to about 8.3 for the last
            // lobe.
            double dist = 8.5 * Math.sqrt((i + 0.5) / LOBES);
            float puff = 2.2F + 1.5F * hash(i, seed, 5);
            Vec3 dome = new Vec3(x + Math.cos(ang) * dist, y + 0.4 + hash(i, seed, 6) * 0.5,
                    z + Math.sin(ang) * dist);
            // Each lobe is the half of a sphere between latitudes -pi/2 and 0 around UP.
            FxGeometry.sphereBand(buffer, cam, dome, UP, puff, -PI / 2, 0, 3, 14,
                    STORM, STORM_DEEP, 0.55F * lit, 0.08F * lit);
        }
        // Arcs under the cloud appear only while the flash is at 0.3 or above.
        if (bloom < 0.3F) return;
        int cycle = (int) (glow * 2.0F);
        // arcs run along the underside of the cloud
        for (int k = 0; k < 4; k++) {
            double a = hash(k, cycle, 7) * Math.PI * 2.0;
            double b = a + 0.8 + hash(k, cycle, 8) * 1.4;
            // Arc end radii fall between 2 and 10, inside the 11-wide disc.
            double ra = 2.0 + hash(k, cycle, 9) * 8.0;
            double rb = 2.0 + hash(k, cycle, 10) * 8.0;
            Vec3 fork = new Vec3(x + Math.cos(a) * ra, y - 0.6, z + Math.sin(a) * ra);
            Vec3 fork2 = new Vec3(x + Math.cos(b) * rb, y - 0.6, z + Math.sin(b) * rb);
            Vec3[] vein = crackle(line(fork, fork2, 9), seed * 17L + cycle * 13L + k, 0.6);
            current(buffer, cam, right, up, vein, 0.10F, 0.05F, STORM, WHITE, bloom * alpha);
        }
    }

    // one bolt at its own age: the channel from the cloud to the head, forks and a
    // column on each stroke, a faint afterglow, and a splash on the ground below
    private static void thunderbolt(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 feet, double floor, float girth, float tall, double canopy, float age, float life, int seed, float alpha) {
        // Negative age means this foe's bolt has not landed yet.
        if (age < 0) return;
        float flare = flash(age);
        // A faint afterglow of 0.3 that falls linearly over the remaining life; the life is
        // floored at 1 to avoid dividing by zero.
        float glow = 0.3F * Mth.clamp(1.0F - age / Math.max(1.0F, life), 0.0F, 1);
        float charge = alpha * Math.min(1.0F, flare + glow);
        if (charge < 0.01F) return;

        Vec3 crown = feet.add(0, tall, 0);
        // The bolt starts up to 2 blocks off the foe in each horizontal direction, at whichever is
        // higher of just under the cloud and 6 above the head.
        Vec3 throne = new Vec3(feet.x + (hash(seed, 0, 2) - 0.5) * 4.0,
                Math.max(canopy - 0.4, crown.y + 6.0), feet.z + (hash(seed, 0, 3) - 0.5) * 4.0);
        // The channel's seed holds nothing time-based, so its shape stays the same for the whole
        // bolt and every restrike follows the same path.
        Vec3[] channel = crackle(line(throne, crown, CHANNEL_NODES), seed * 7919L, 0.9);
        current(buffer, cam, right, up, channel, 0.22F, 0.18F, GOLD, WHITE_HOT, charge);
        // forks and jitter change with each restroke
        int stroke = strokeIndex(age, RESTRIKES);

        if (flare > 0.05F) {
            // a bright stroke along the same channel
            Vec3[] ascent = crackle(channel, seed * 31L + stroke * 977L + (long) (age * 3), 0.18);
            current(buffer, cam, right, up, ascent, 0.07F, 0.07F, YELLOW, WHITE, alpha * flare);
            // three forks branch downward off the channel
            for (int fork = 0; fork < 3; fork++) {
                // Forks leave the channel at nodes 4, 7 and 10 and point downward by 1.8 to 3.4.
                Vec3 from = channel[4 + fork * 3];
                double a = hash(seed, stroke * 3 + fork, 4) * Math.PI * 2.0;
                double spread = 1.6 + 1.6 * hash(seed, fork, 5);
                Vec3 arm = from.add(Math.cos(a) * spread, -(1.8 + 1.6 * hash(seed, fork, 6)),
                        Math.sin(a) * spread);
                current(buffer, cam, right, up, crackle(line(from, arm, 7),
                        seed * 131L + stroke * 17L + fork, 0.4), 0.10F, 0.02F, GOLD, WHITE, 0.8F * alpha * flare);
            }
        }
        // the column over the struck body, lingering a little longer than the bolt
        float column = alpha * Math.min(1.0F, flare + glow * 1.5F);
        // The column tapers from 0.6 times girth at the feet to 0.45 times girth at the head.
        FxGeometry.cylinder(buffer, cam, feet, crown, girth * 0.6F, girth * 0.45F, 10,
                GOLD, WHITE_HOT, 0.38F * column, 0.50F * column);
        current(buffer, cam, right, up, crackle(line(crown, feet, 5), seed * 53L + (long) (age * 3),
                0.12 * girth), 0.12F, 0.12F, YELLOW, WHITE, column);

        // the ground splash only while a stroke is bright and the foe stands on the floor
        if (Double.isNaN(floor) || flare <= 0.05F) return;
        Vec3 land = new Vec3(feet.x, floor + 0.06, feet.z);
        FxGeometry.disc(buffer, cam, land, UP, 1.0F + girth * 0.6F, 20, WHITE_HOT, GOLD,
                0.60F * alpha * flare, 0.0F);
        for (int k = 0; k < 4; k++) {
            double a = hash(seed, stroke * 4 + k, 7) * Math.PI * 2.0;
            double arm = 1.0 + 1.4 * hash(seed, stroke * 4 + k, 8);
            Vec3 after = land.add(Math.cos(a) * arm, 0, Math.sin(a) * arm);
            Vec3[] spark = crackle(line(land, after, 6), seed * 211L + stroke * 23L + k,
                    0.15, true);
            current(buffer, cam, right, up, spark, 0.08F, 0.02F, YELLOW, WHITE, 0.9F * alpha * flare);
        }
    }

    // brightness of a storm bolt and its restrikes
    private static float flash(float t) {
        // Each stroke holds full power for 0.7 and then fades to nothing over 1.3.
        return pulses(t, RESTRIKES, RESTRIKE_POWER, 0.7F, 1.3F);
    }

    // the brightest of several strokes: each holds full power for a while, then fades linearly
    private static float pulses(float t, float[] gaps, float[] levels, float hold, float tail) {
        float brightest = 0;
        for (int i = 0; i < gaps.length; i++) {
            float dt = t - gaps[i];
            if (dt < 0) continue;
            // For example at t = 3.5 the second stroke has dt 0.9, giving 1 - 0.2 / 1.3 = 0.85
            // times 0.8 = 0.68, while the first has dt 3.5 and gives 0, so 0.68 is returned.
            float flare = dt < hold ? 1.0F : Math.max(0.0F, 1.0F - (dt - hold) / tail);
            brightest = Math.max(brightest, flare * levels[i]);
        }
        return brightest;
    }

    // which stroke of the bolt is live, for stroke-keyed forks and channel seeds
    private static int strokeIndex(float t, float[] gaps) {
        int stroke = 0;
        for (int i = 0; i < gaps.length; i++) {
            // The last offset already reached wins, and times before the first offset also report
            // stroke 0.
            if (t >= gaps[i]) stroke = i;
        }
        return stroke;
    }

    // hashed delay before a foe's bolt lands
    private static float bolt(int idx, int seed) {
        // The landing delay is the hash scaled by 1.3, so targets are struck one after another
        // rather than all at once.
        return 1.3F * hash(idx, seed, 1);
    }

    // ==========================================================================
    // REPULSION FIELD - a crackling lattice dome pinned to the cast spot, and a
    // shove front on every foe it pushes.
    // ==========================================================================
    private static void repulsionField(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 at, float yaw, float sc, float progress, float fade, float glow) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // The field is drawn where the cast began, not where the caster is now.
        Vec3 spot = pinned(FIELDS, FxAbilities.ANCHOR_ID_LIVE, at,
                (double) level.getGameTime() + FxClock.subTick(), glow);
        float life = Fx.Archetype.DASH.duration;
        // Opacity from glare, further faded over the last 3 units of the DASH duration.
        float alpha = glare(progress, fade) * Mth.clamp((life - glow) / 3.0F, 0, 1);
        if (alpha < 0.01F) return;
        int rank = ownRank(FIELD_NODE);
        // A rank of 0 means unknown, for instance when someone else cast it, and then the fixed
        // fallback radius is used.
        double radius = rank > 0 ? FIELD_BASE + FIELD_PER_RANK * rank : FIELD_REACH;
        // The cull box reaches 4 beyond the radius to take in shove streaks on foes at the edge.
        double reach = radius + 4.0;
        if (!FxGeometry.visible(spot.x - reach, spot.y - 3, spot.z - reach, spot.x + reach, spot.y + reach, spot.z + reach))
            return;
        boolean self = ownEyes(mc);
        double floor = floorUnder(level, spot.x, spot.y, spot.z);
        if (spot.y - floor > 3) floor = spot.y;    // mid-air cast: hang the dome, do not plunge it into a shaft
        int seed = FxAbilities.ANCHOR_ID_LIVE * 31 + Float.floatToIntBits(yaw);
        // The dome's outward burst eases in over the first 4 units.
        float burst = ease(Mth.clamp(glow / 4.0F, 0, 1));
        float startRadius = (self ? 1.8F : 0.9F) * sc;
        // For example in first person with sc 1, radius 4.9 and burst 0.5 the dome is 1.8 + 3.1 *
        // 0.5 = 3.35 wide.
        float live = startRadius + (float) (radius - startRadius) * burst;
        // the center sinks from chest height to the floor as the field bursts out
        double bodyTop = spot.y + 1.0 * sc;
        // The centre sinks from one scaled block above the spot down to the floor as the burst
        // completes.
        double rootY = bodyTop + (floor - bodyTop) * burst;
        Vec3 rootCenter = new Vec3(spot.x, rootY, spot.z);
        // Vividness drops by 40 percent as the burst completes, and by up to another 55 percent
        // between glow 4 and glow 9.
        float vividness = alpha * (1.0F - 0.4F * burst)
                * (1.0F - 0.55F * Mth.clamp((glow - 4.0F) / 5.0F, 0, 1));
        // dimmer in first person, where the dome surrounds the camera
        if (self) vividness *= 0.60F;
        // The lowest row's latitude rises from -1.0 radians to 0.05 as the dome bursts, so it
        // starts as most of a sphere and ends as a dome on the floor; the 1.5 boost is capped at 1
        // inside lattice.
        lattice(buffer, cam, right, up, rootCenter, live, Mth.lerp(burst, -1.0F, 0.05F),
                 glow, seed, vividness * 1.5F);

        List<Entity> held = AuraProcFx.targets();
        float sub = FxClock.subTick();
        int cold = Math.min(held.size(), MAX_SHOVED);
        for (int i = 0; i < cold; i++) {
            Entity foe = held.get(i);
            Vec3 feet = foe.getPosition(sub);
            // The push direction is the horizontal unit vector from the field's centre to the foe.
            double dx = feet.x - spot.x, dz = feet.z - spot.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // A foe standing on the centre has no direction of its own, so the caster's facing is
            // used.
            if (dist < 0.05) {
                dx = -Math.sin(yaw);
                dz = Math.cos(yaw);
            } else {
                dx /= dist;
                dz /= dist;
            }
            shove(buffer, cam, right, up, feet, dx, dz,
                    Mth.clamp(foe.getBbWidth(), 0.5F, 3.0F), Mth.clamp(foe.getBbHeight(), 0.6F, 4.0F),
                    glow, seed + foe.getId(), alpha);
        }
    }

    // one pushed foe: two curved sheets on the side facing the field, the outer one
    // drifting away, and drag streaks trailing behind in the push direction
    private static void shove(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 feet, double dx, double dz, float width, float height, float glow, int seed, float alpha) {
        float wave = 6.0F, speed = 0.8F;
        // A shove runs from glow 0.8 to glow 6.8; k is its 0 to 1 progress.
        float k = (glow - speed) / wave;
        if (k < 0 || k > 1) return;
        // Fades in over the first half unit, then falls as (1 - k) to the power 1.5; at k 0.5 that
        // is about 0.35 of alpha.
        float live = (float) Math.pow(1.0F - k, 1.5) * Math.min(1.0F, (glow - speed) * 2.0F) * alpha;
        if (live < 0.01F) return;
        // The angle pointing back toward the field, so the sheets curve around the side that faces
        // it.
        double pull = Math.atan2(-dz, -dx);
        double heart = feet.y + height * 0.5;
        for (int layer = 0; layer < 2; layer++) {
            // The inner sheet hugs the body 0.30 outside its half width; the outer one starts 0.45
            // further out and drifts another 0.6 out as k grows.
            double curtain = width * 0.5 + 0.30 + layer * (0.45 + 0.6 * k);
            float a = live * (layer == 0 ? 0.9F : 0.42F);
            Vec3[] ridge = new Vec3[SHEET_NODES];
            Vec3[] breadth = new Vec3[SHEET_NODES];
            float[] drop = new float[SHEET_NODES];
            int[] tone = new int[SHEET_NODES];
            float[] mercy = new float[SHEET_NODES];
            for (int n = 0; n < SHEET_NODES; n++) {
                float f = n / (float) (SHEET_NODES - 1);
                // Each sheet spans 2.3 radians, centred on the side facing the field.
                double sweep = pull + (f - 0.5) * 2.30;
                // arc is zero at the sheet's two ends and 1 in the middle; the 0.6 power widens
                // the full-height middle section.
                float arc = (float) Math.pow(Math.sin(Math.PI * f), 0.6);
                ridge[n] = new Vec3(feet.x + Math.cos(sweep) * curtain, heart,
                        feet.z + Math.sin(sweep) * curtain);
                breadth[n] = UP;                       // the sheets stand upright
                // Sheet height follows arc but never falls below 5 percent of it, so the ends keep
                // a sliver of height.
                drop[n] = height * (layer == 0 ? 0.62F : 0.50F) * Math.max(0.05F, arc);
                tone[n] = FxGeometry.lerpColor(layer == 0 ? YELLOW : AMBER, layer == 0 ? WHITE_HOT : YELLOW, arc);
                mercy[n] = a * arc;
            }
            FxGeometry.sheet(buffer, cam, ridge, breadth, drop, tone, mercy);
        }

        // three drag streaks at different heights behind the foe
        double sx = -dz, sz = dx;
        double rr = width * 0.5 + 0.35;
        for (int j = 0; j < 3; j++) {
            double h = feet.y + height * (0.25 + 0.25 * j);
            double off = (j - 1) * 0.30 * width;
            // Streaks start on the field-facing side of the foe and run further back toward the
            // field.
            Vec3 from = new Vec3(feet.x - dx * rr + sx * off, h, feet.z - dz * rr + sz * off);
            // Streak length is a hashed 1.3 to 2.1, scaled from 0.6 up to 1.4 as the shove
            // progresses.
            double len = (1.3 + 0.8 * hash(j, seed, 31)) * (0.6 + 0.8 * k);
            Vec3 trail = from.add(-dx * len, 0, -dz * len);
            FxGeometry.ribbon(buffer, cam, right, up, new Vec3[]{from, from.lerp(trail, 0.5), trail},
                    0.16F, 0.02F, WHITE_HOT, AMBER, 0.85F * live, 0.0F);
        }
    }

    // the dome: rows of nodes, each joined along its row and to the nearest node of
    // the row above; some strands drop out on every beat. latMin sets the lowest row.
    private static void lattice(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 center, float radius, float latMin, float glow, int seed, float alphaCap) {
        float alpha = Math.min(1.0F, alphaCap);
        if (alpha < 0.01F) return;
        int rows = LATTICE_ROWS.length;
        int cycle = (int) (glow * 2.0F);
        double twist = hash(0, seed, 25) * Math.PI * 2.0;
        // Nodes sit 1 percent outside the given radius.
        double R = radius * 1.01;
        // Strand width, node size and jitter all grow with the radius, so a large dome does not
        // look spindly.
        float tube = 0.08F + 0.01F * radius;
        float rivet = 0.12F + 0.02F * radius;
        // A running strand index, counted for dark strands too, so each strand keeps its own hash
        // and seed across frames.
        int bolt = 0;
        double jag = 0.05 + 0.02 * radius;
        for (int r = 0; r < rows; r++) {
            // Rows are spaced evenly from latMin to LATTICE_TOP; with latMin 0.05 the three rows
            // sit at 0.05, 0.6 and 1.15 radians.
            double lat = latMin + (LATTICE_TOP - latMin) * r / (double) (rows - 1);
            // The top row's upward strands aim at the pole.
            double latUp = r + 1 < rows ? latMin + (LATTICE_TOP - latMin) * (r + 1) / (double) (rows - 1) : PI / 2.0;
            for (int w = 0; w < LATTICE_ROWS[r]; w++) {
                double az = latticeAz(r, w, twist, seed);
                Vec3 node = onSphere(center, R, lat, az);
                FxGeometry.puff(buffer, cam, right, up, node.x, node.y, node.z, rivet, WHITE, YELLOW, 0.8F * alpha, 8);
                // one strand along the row, one up to the nearest node of the row above
                strandOver(buffer, cam, right, up, center, R, lat, az, lat, latticeAz(r, w + 1, twist, seed),
                        seed, cycle, bolt++, jag, tube, alpha);
                // From the top row the upward strand keeps its own azimuth, so all of them meet at
                // the pole.
                double azUp = r + 1 < rows ? nearestAz(r + 1, az, twist, seed) : az;
                strandOver(buffer, cam, right, up, center, R, lat, az, latUp, azUp,
                        seed, cycle, bolt++, jag, tube, alpha);
            }
        }
    }

    // azimuth of a node in a row, whole turns included; odd rows are offset by half a gap
    // and every node is jittered
    private static double latticeAz(int row, int col, double twist, int seed) {
        int tiles = LATTICE_ROWS[row];
        // floorDiv and the remainder map any column, negative ones included, onto a node index
        // plus a count of whole turns.
        int wrap = Math.floorDiv(col, tiles);
        int idx = col - wrap * tiles;
        double anchor = Math.PI * 2.0 / tiles;
        // Odd rows shift by half a gap, and each node moves by up to 0.225 of a gap either way.
        return twist + wrap * Math.PI * 2.0 + (idx + 0.5 * (row & 1)) * anchor
                + (hash(idx, row + seed, 27) - 0.5) * 0.45 * anchor;
    }

    /**
     * Returns the azimuth of the node in the given row closest to az, shifted by whole turns so it
     * lies within half a turn of az; this keeps upward strands from wrapping the long way round.
     */
    private static double nearestAz(int row, double az, double twist, int seed) {
        double best = az, gap = Double.MAX_VALUE;
        for (int w = 0; w < LATTICE_ROWS[row]; w++) {
            double u = latticeAz(row, w, twist, seed);
            // Math.rint rounds to the nearest number of whole turns between the two angles.
            u += Math.rint((az - u) / (Math.PI * 2.0)) * Math.PI * 2.0;   // unwrap to the nearest turn
            if (Math.abs(u - az) < gap) {
                gap = Math.abs(u - az);
                best = u;
            }
        }
        return best;
    }

    /**
     * Draws one strand between two points on the sphere, interpolating latitude and azimuth so the
     * strand follows the surface, then crackles it with a seed that changes each beat.
     */
    private static void strandOver(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, Vec3 center,
            double R, double lat0, double az0, double lat1, double az1,
            int seed, int cycle, int bolt, double jag, float tube, float live) {
        // The hash depends on the strand index and the beat, so the set of dark strands changes
        // every half glow unit.
        float heat = hash(bolt, cycle, 26);
        // strands hashed above the lit share stay dark this beat
        if (heat > LATTICE_LIT) return;
        Vec3[] strand = new Vec3[LATTICE_NODES];
        for (int n = 0; n < LATTICE_NODES; n++) {
            double f = n / (double) (LATTICE_NODES - 1);
            strand[n] = onSphere(center, R, lat0 + (lat1 - lat0) * f, az0 + (az1 - az0) * f);
        }
        Vec3[] pts = crackle(strand, seed * 29L + cycle * 7L + bolt, jag);
        // Lit strands range from 70 percent brightness at hash 0 to full at the lit limit.
        current(buffer, cam, right, up, pts, tube, tube, YELLOW, WHITE,
                live * (0.7F + 0.3F * heat / LATTICE_LIT));
    }

    // ==========================================================================
    // IONIZE - a stepped leader walks from the hand to the foe and then flickers,
    // a field rises up the foe's body, and a gem settles over its head.
    // ==========================================================================
    private static void ionize(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 at, float yaw, float sc, float progress, float fade, float glow) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float life = Fx.Archetype.STRIKE.duration;
        // Opacity from glare, faded over the last 2.5 units of the STRIKE duration.
        float alpha = glare(progress, fade) * Mth.clamp((life - glow) / 2.5F, 0, 1);
        if (alpha < 0.01F) return;
        boolean self = ownEyes(mc);
        // The horizontal facing vector from yaw.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double spawn = (self ? 0.9 : 0.45) * sc;
        // In first person the hand point sits further forward and lower than for a third-person
        // caster.
        Vec3 egun = at.add(fx * spawn, (self ? 1.10 : 1.30) * sc, fz * spawn);
        Entity foe = foe(level, at);
        Vec3 foeFeet = null;
        float wide = 0.6F, tall = 1.8F;
        Vec3 stand;
        if (foe != null) {
            foeFeet = foe.getPosition(FxClock.subTick());
            wide = Mth.clamp(foe.getBbWidth(), 0.4F, 3.0F);
            tall = Mth.clamp(foe.getBbHeight(), 0.5F, 4.0F);
            stand = foeFeet.add(0, tall * 0.55, 0);
        } else {
            // With no foe the leader aims 7 blocks straight ahead at hand height, and only the
            // leader is drawn.
            stand = egun.add(fx * 7.0, 0, fz * 7.0);
        }
        if (!FxGeometry.visible(Math.min(egun.x, stand.x) - 2, Math.min(egun.y, stand.y) - tall - 1,
                Math.min(egun.z, stand.z) - 2, Math.max(egun.x, stand.x) + 2,
                Math.max(egun.y, stand.y) + tall + 1.5, Math.max(egun.z, stand.z) + 2))
            return;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 31 + Float.floatToIntBits(yaw);
        int cycle = (int) (glow * 2.0F);
        // The leader is drawn whether or not there is a foe.
        leader(buffer, cam, right, up, egun, stand, glow, seed, sc, alpha);
        if (foeFeet == null) return;

        // the field rises from the feet until it covers the foe's height
        float rise = ease(Mth.clamp((glow - ION_TRAVEL) / 2.0F, 0.0F, 1));
        if (rise > 0.0F) {
            // The rising field fades out between glow 5.5 and glow 8.
            float compose = (1.0F - Mth.clamp((glow - 5.5F) / 2.5F, 0.0F, 1)) * alpha;
            double girth = wide * 0.5 + 0.12;
            Vec3 ground = foeFeet.add(0, 0.03, 0);
            Vec3 crest = foeFeet.add(0, tall * rise + 0.05, 0);
            FxGeometry.cylinder(buffer, cam, ground, crest, (float) girth, (float) girth, 14,
                    ION_DEEP, ION, 0.30F * compose, 0.62F * compose);
            for (int i = 0; i < 3; i++) {
                double a = hash(i, cycle, 31) * Math.PI * 2.0;
                double span = a + 1.0 + 1.4 * hash(i, cycle, 32);
                double y1 = foeFeet.y + tall * rise * hash(i, cycle, 33);
                double y2 = foeFeet.y + tall * rise * hash(i, cycle, 34);
                // Each arc runs round the field's surface between two hashed heights inside the
                // risen part.
                Vec3[] skin = skin(foeFeet, girth, a, span, y1, y2, 6);
                current(buffer, cam, right, up, crackle(skin, seed * 37L + cycle * 5L + i, 0.08),
                        0.07F, 0.07F, ION, WHITE, 0.9F * compose);
            }
        }

        // a gem drops into place above the foe's head and stays linked to it
        float settle = Mth.clamp((glow - 4.0F) / 1.2F, 0, 1);
        if (settle > 0.0F) {
            float compose = settle * alpha;
            Vec3 halo = foeFeet.add(0, tall + 0.08, 0);
            // The gem drops from 1.15 above the head and eases down to 0.45.
            Vec3 slot = halo.add(0, 0.45 + (1 - ease(settle)) * 0.70, 0);
            // The gem's facing turns slowly around the vertical with glow.
            Vec3 face = new Vec3(Math.cos(glow * 0.35), 0, Math.sin(glow * 0.35));
            FxGeometry.puff(buffer, cam, right, up, slot.x, slot.y, slot.z, 0.50F, WHITE_HOT, YELLOW, 0.5F * compose, 14);
            FxGeometry.plate(buffer, cam, slot, UP, face, 0.24F, 0.32F, 0.32F, 4,
                    YELLOW, WHITE, 0.95F * compose);
            current(buffer, cam, right, up, crackle(line(slot.add(0, -0.32, 0), halo, 4),
                    seed * 41L + cycle, 0.05), 0.05F, 0.03F, YELLOW, WHITE, 0.8F * compose);
        }
    }

    // the leader: it walks the channel in steps with forks off its tip while travelling,
    // then the finished channel keeps an afterglow and flickers
    private static void leader(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 egun, Vec3 lock, float glow, int seed, float sc, float alpha) {
        double range = egun.distanceTo(lock);
        // Too short a channel is skipped, which also keeps the division below away from zero.
        if (range < 0.3) return;
        Vec3 axis = lock.subtract(egun).scale(1.0 / range);
        // bank and bank2 form a frame across the channel for spreading the stubs; SIDE stands in
        // when the channel is vertical.
        Vec3 bank = axis.cross(UP);
        bank = bank.lengthSqr() < 1.0e-6 ? SIDE : bank.normalize();
        Vec3 bank2 = bank.cross(axis);
        // The channel's seed holds no time, so every step and flicker traces the same path; the
        // jitter grows with distance.
        Vec3[] channel = crackle(line(egun, lock, LEADER_NODES), seed * 43L, 0.10 + 0.03 * range);

        if (glow < ION_TRAVEL) {
            // The step climbs 1 to 4 across the travel; at glow 1.0 it is (int) 1.6 + 1 = 2, which
            // shows the channel up to node 12.
            int step = Math.min(LEADER_STEPS, (int) (glow * LEADER_STEPS / ION_TRAVEL) + 1);
            int vertex = (LEADER_NODES - 1) * step / LEADER_STEPS;
            Vec3 tip = channel[vertex];
            // Only the walked part of the channel is drawn, up to the tip node.
            current(buffer, cam, right, up, Arrays.copyOf(channel, vertex + 1),
                    0.08F, 0.11F, ION_DEEP, ION, 0.9F * alpha);

            // three short stubs fork off the tip
            int cycle = (int) (glow * 6.0F);
            for (int i = 0; i < 3; i++) {
                double len = 0.55 + 0.60 * hash(i, cycle, 35);
                Vec3 stub = tip.add(axis.scale(len))
                        .add(bank.scale((hash(i, cycle, 36) - 0.5) * 1.8 * len))
                        .add(bank2.scale((hash(i, cycle, 37) - 0.5) * 1.2 * len));
                current(buffer, cam, right, up, crackle(line(tip, stub, 4), seed * 47L + cycle * 5L + i, 0.08),
                        0.06F, 0.015F, ION, WHITE, 0.85F * alpha);
            }
            FxGeometry.puff(buffer, cam, right, up, tip.x, tip.y, tip.z, 0.38F * sc, WHITE, ION, 0.75F * alpha, 12);
            return;
        }

        float decay = glow - ION_TRAVEL;
        // After arrival the channel keeps a 40 percent afterglow that fades away over 4 units.
        float body = 0.40F * Mth.clamp(1.0F - decay / 4.0F, 0.0F, 1);
        current(buffer, cam, right, up, channel, 0.08F, 0.11F, ION_DEEP, ION, body * alpha);

        // Each flicker holds for 0.35 and fades over 0.55.
        float flare = pulses(decay, ION_FLICKERS, ION_FLICKER_POWER, 0.35F, 0.55F);
        if (flare < 0.02F) return;
        // The flicker index re-seeds the bright crackle, so each flicker takes a slightly
        // different path.
        int strike = strokeIndex(decay, ION_FLICKERS);
        current(buffer, cam, right, up, crackle(channel, seed * 53L + strike * 977L, 0.06),
                0.13F, 0.20F, GOLD, WHITE_HOT, flare * alpha);
    }

    // ==========================================================================
    // CONDUIT - with targets, arcs from the caster to each caught foe and over
    // their bodies; without, a short charge on the caster.
    // ==========================================================================
    private static void conduit(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 at, float sc, float progress, float fade, float glow) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        int caster = FxAbilities.ANCHOR_ID_LIVE;
        float sub = FxClock.subTick();
        double tick = (double) level.getGameTime() + sub;
        Entity self = level.getEntity(caster);
        boolean mine = ownEyes(mc);
        // Non-empty target ids choose the strike branch; in that branch nothing falls back to the
        // caster charge.
        int[] troubled = FxAbilities.TARGET_IDS_LIVE;
        if (troubled != null && troubled.length != 0) {
            // full strength for two ticks, then fading out
            float life = Fx.Archetype.STRIKE.duration;
            float alpha = glare(progress, fade) * Mth.clamp((life - glow) / 2.5F, 0, 1);
            // The arcs buzz at full strength for 2 glow units, then fade over 5.
            float buzz = (glow < 2.0F ? 1.0F : Math.max(0.0F, 1.0F - (glow - 2.0F) / 5.0F)) * alpha;
            if (buzz < 0.01F) return;
            List<Entity> held = AuraProcFx.targets();
            int bound = Math.min(held.size(), MAX_CAUGHT);
            // When the ids name targets but AuraProcFx lists none, nothing is drawn.
            if (bound == 0) return;
            Vec3 source = source(self, at, sc, mine, sub);
            // The arcs re-roll 2.5 times per glow unit.
            int cycle = (int) (glow * 2.5F);
            for (int i = 0; i < bound; i++) {
                Entity foe = held.get(i);
                Vec3 feet = foe.getPosition(sub);
                float wide = Mth.clamp(foe.getBbWidth(), 0.4F, 3.0F), tall = Mth.clamp(foe.getBbHeight(), 0.5F, 4.0F);
                Vec3 stand = feet.add(0, tall * 0.55, 0);
                // cull the whole span from the source to the foe
                if (!FxGeometry.visible(Math.min(source.x, stand.x) - 2, Math.min(source.y, feet.y) - 2,
                        Math.min(source.z, stand.z) - 2, Math.max(source.x, stand.x) + 2,
                        Math.max(source.y, feet.y + tall) + 2, Math.max(source.z, stand.z) + 2))
                    continue;
                // The seed is fixed per caster and foe pair; only the cycle term makes it change.
                int seed = caster * 43 + foe.getId();
                // the arc from the caster into the foe's chest
                current(buffer, cam, right, up, crackle(line(source, stand, 9), seed * 7L + cycle, 0.30),
                        0.15F, 0.07F, GOLD, WHITE_HOT, buzz);
                double radius = wide * 0.5 + 0.08;
                for (int k = 0; k < 3; k++) {
                    // The salt includes the foe index, so foes caught in the same cycle get
                    // different body arcs.
                    double a = hash(k, cycle, 51 + i) * Math.PI * 2.0;
                    double b = a + (hash(k, cycle, 52) - 0.5) * 3.2;
                    Vec3[] arc = skin(feet, radius, a, b, feet.y + tall * hash(k, cycle, 53), feet.y + tall * hash(k, cycle, 54), 6);
                    current(buffer, cam, right, up, crackle(arc, seed * 13L + cycle * 3L + k, 0.07),
                            0.06F, 0.06F, YELLOW, WHITE, 0.9F * buzz);
                }
            }
            return;
        }
        // no targets: a short charge on the caster
        if (glow >= CONDUIT_PULSE) return;
        float alpha = glare(progress, fade) * Mth.clamp(glow / 1.5F, 0, 1);
        charged(buffer, cam, right, up, self, at, sc, tick, caster, mine, sub, alpha);
    }

    // ==========================================================================
    // CONDUIT PULSE - a charge on the caster, one per cast.
    // ==========================================================================
    private static void conduitPulse(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 at, float sc, float progress, float fade, float glow) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        int caster = FxAbilities.ANCHOR_ID_LIVE;
        float sub = FxClock.subTick();
        double now = (double) level.getGameTime() + sub;
        // one pulse per caster: a start more than half a tick after the remembered one
        // opens a new pulse, and an older one is dropped
        double begin = now - glow;
        Double live = PULSES.get(caster);
        // A start more than half a tick later than the remembered one begins a new pulse; for
        // example a remembered start of 100 and a new 100.3 still count as the same pulse, while
        // 101 replaces it.
        if (live == null || begin > live + 0.5) {
            // Before adding a new caster, entries older than 200 ticks are pruned; if the map is
            // still full it is cleared.
            if (PULSES.size() >= MAX_REMEMBERED) {
                PULSES.values().removeIf(v -> now - v > 200.0);
                if (PULSES.size() >= MAX_REMEMBERED) PULSES.clear();
            }
            PULSES.put(caster, begin);
            live = begin;
        }
        // An instance that started more than half a tick before the remembered pulse is older, so
        // it draws nothing.
        if (begin < live - 0.5) return;
        // The pulse fades over glow 3 to 7.
        float alpha = glare(progress, fade) * Mth.clamp((7.0F - glow) / 4.0F, 0, 1);
        charged(buffer, cam, right, up, level.getEntity(caster), at, sc, now, caster, ownEyes(mc), sub, alpha);
    }

    // the charge on the caster: in first person, arcs between and off the hands;
    // otherwise a glow and arcs over the body, with two arcs running to the ground
    private static void charged(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Entity self, Vec3 at, float sc, double tick, int caster, boolean mine, float sub, float alpha) {
        if (alpha < 0.01F) return;
        // The cycle comes from the absolute game tick, not glow, so every caster's arcs re-roll
        // 2.5 times per tick.
        int cycle = (int) (tick * 2.5);
        // The hand view needs the caster's entity; without it the body view falls back to the
        // anchor.
        if (mine && self != null) {
            Vec3[] hands = hands(self, sub);
            Vec3[] arc = crackle(line(hands[0], hands[1], 9), caster * 11L + cycle, 0.09);
            current(buffer, cam, right, up, arc, 0.05F, 0.05F, YELLOW, WHITE, alpha);
            Vec3 facing = self.getViewVector(sub);
            for (int h = 0; h < 2; h++) {
                FxGeometry.puff(buffer, cam, right, up, hands[h].x, hands[h].y, hands[h].z,
                        0.12F, WHITE, YELLOW, 0.6F * alpha, 10);
                for (int k = 0; k < 2; k++) {      // short licks off each hand along the view
                    double dx = hash(k, cycle, 91 + h) - 0.5, dy = hash(k, cycle, 93 + h) - 0.5,
                            dz = hash(k, cycle, 95 + h) - 0.5;
                    Vec3 lick = hands[h].add(facing.scale(0.25)).add(dx * 0.5, dy * 0.4, dz * 0.5);
                    current(buffer, cam, right, up, crackle(line(hands[h], lick, 5),
                            caster * 19L + cycle * 3L + h * 2 + k, 0.05), 0.03F, 0.01F, YELLOW, WHITE, 0.85F * alpha);
                }
            }
            return;
        }
        Vec3 feet = self != null ? self.getPosition(sub) : at;
        // Without an entity the body is sized as a 1.8 by 0.6 figure scaled by sc.
        float tall = self != null ? Mth.clamp(self.getBbHeight(), 0.5F, 4.0F) : 1.8F * sc;
        float wide = self != null ? Mth.clamp(self.getBbWidth(), 0.4F, 3.0F) : 0.6F * sc;
        // The 2.0 margin covers the ground arcs, which reach at most girth + 1.8 = half width +
        // 1.92.
        double radius = wide * 0.5 + 2.0;
        if (!FxGeometry.visible(feet.x - radius, feet.y - 0.5, feet.z - radius,
                feet.x + radius, feet.y + tall + 0.5, feet.z + radius)) return;
        double girth = wide * 0.5 + 0.12;
        Vec3 waist = feet.add(0, tall * 0.55, 0);
        FxGeometry.puff(buffer, cam, right, up, waist.x, waist.y, waist.z,
                tall * 0.50F, GOLD, YELLOW, 0.20F * alpha, 16);
        for (int k = 0; k < 5; k++) {
            double a = hash(k, cycle, 81) * Math.PI * 2.0;
            // Each body arc sweeps up to 1.8 radians either way around the body.
            double b = a + (hash(k, cycle, 82) - 0.5) * 3.6;
            Vec3[] arc = skin(feet, girth, a, b, feet.y + tall * hash(k, cycle, 83), feet.y + tall * hash(k, cycle, 84), 7);
            current(buffer, cam, right, up, crackle(arc, caster * 13L + cycle * 3L + k, 0.08),
                    0.07F, 0.07F, YELLOW, WHITE, alpha);
        }
        for (int k = 0; k < 2; k++) {       // two arcs run from the body down to the ground
            double a = hash(k, cycle, 85) * Math.PI * 2.0;
            double out = girth + 0.6 + 1.2 * hash(k, cycle, 86);
            // Ground arcs leave the body at 30 to 70 percent of its height and land 0.6 to 1.8
            // beyond its girth.
            Vec3 from = feet.add(Math.cos(a) * girth, tall * (0.3 + 0.4 * hash(k, cycle, 87)), Math.sin(a) * girth);
            Vec3 to = feet.add(Math.cos(a) * out, 0.02, Math.sin(a) * out);
            current(buffer, cam, right, up, crackle(line(from, to, 7), caster * 17L + cycle * 5L + k, 0.18),
                    0.06F, 0.02F, YELLOW, WHITE, 0.85F * alpha);
        }
    }

    /**
     * Picks the arc origin: one scaled block above the anchor without an entity, the midpoint of
     * the hands in first person, and 60 percent of body height otherwise.
     */
    private static Vec3 source(Entity self, Vec3 at, float sc, boolean mine, float sub) {
        if (self == null) return at.add(0, 1.0 * sc, 0);
        if (mine) {
            Vec3[] hands = hands(self, sub);
            return hands[0].add(hands[1]).scale(0.5);     // between the hands
        }
        Vec3 feet = self.getPosition(sub);
        return feet.add(0, self.getBbHeight() * 0.6, 0);
    }

    // the two hands: ahead of and below the eyes, either side of the view
    private static Vec3[] hands(Entity self, float sub) {
        Vec3 forward = self.getViewVector(sub);
        // across is the view's sideways direction, with SIDE standing in when looking straight up
        // or down.
        Vec3 across = forward.cross(UP);
        across = across.lengthSqr() < 1.0e-6 ? SIDE : across.normalize();
        // crouch is the view's own up direction, so subtracting it moves the hands below the line
        // of sight.
        Vec3 crouch = across.cross(forward).normalize();
        // The hands centre sits 0.55 ahead of the eyes and 0.36 below them, with each hand 0.30 to
        // either side.
        Vec3 center = self.getEyePosition(sub).add(forward.scale(0.55)).subtract(crouch.scale(0.36));
        return new Vec3[]{center.subtract(across.scale(0.30)), center.add(across.scale(0.30))};
    }

    // ==========================================================================
    // EMP DETONATION - field loops swell out from a charged core, each foe bursts
    // as the loops reach it, and arcs hop between the burst foes.
    // ==========================================================================
    private static void empDetonation(FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 at, float yaw, float sc, float progress, float fade, float glow) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // The blast is drawn where the cast began, not where the caster is now.
        Vec3 spot = pinned(BLASTS, FxAbilities.ANCHOR_ID_LIVE, at,
                (double) level.getGameTime() + FxClock.subTick(), glow);
        float life = Fx.Archetype.VORTEX.duration;
        // Opacity from glare, faded over the last 6 units of the VORTEX duration.
        float alpha = glare(progress, fade) * Mth.clamp((life - glow) / 6.0F, 0, 1);
        if (alpha < 0.01F) return;
        List<Entity> caught = AuraProcFx.targets();
        int lit = Math.min(caught.size(), MAX_BURST);
        float sub = FxClock.subTick();
        Vec3[] bodies = new Vec3[lit];
        int vowRank = ownRank(EMP_NODE);
        double radius = vowRank > 0 ? EMP_BASE + vowRank : EMP_REACH;
        for (int i = 0; i < lit; i++) {
            bodies[i] = caught.get(i).getPosition(sub);
            // For example, with no rank and a foe 13 blocks away horizontally, the radius becomes
            // max(11, min(16, 14)) = 14.
            if (vowRank == 0)   // without a known rank, widen to cover every caught foe, up to 16
                    radius = Math.max(radius, Math.min(16.0, horizontal(spot, bodies[i]) + 1.0));
        }
        // The cull box covers the full radius plus 2, from 6 below to 8 above the spot.
        if (!FxGeometry.visible(spot.x - radius - 2, spot.y - 6, spot.z - radius - 2,
                spot.x + radius + 2, spot.y + 8, spot.z + radius + 2))
            return;
        boolean self = ownEyes(mc);
        double floor = floorUnder(level, spot.x, spot.y, spot.z);
        // For a cast more than 3 above the floor, the loops are floored at the spot's own height.
        if (spot.y - floor > 3) floor = spot.y;
        int seed = FxAbilities.ANCHOR_ID_LIVE * 31 + Float.floatToIntBits(yaw);
        Vec3 waist = spot.add(0, 1.0 * sc, 0);

        // The spread is 0 until glow 3, then eases to 1 at glow 9.
        float bleed = ease(Mth.clamp((glow - EMP_CHARGE) / EMP_SPREAD, 0, 1));
        float inner = 1.6F * sc;
        // The loops grow from 1.6 scaled blocks up to the full radius.
        double spread = inner + (radius - inner) * bleed;
        float hold = Mth.clamp(glow / EMP_CHARGE, 0, 1);
        // Loop opacity rises from 40 to 100 percent over the charge, then falls to 15 percent as
        // the loops reach full size.
        fieldLines(buffer, cam, right, up, waist, floor, spread, bleed, glow, seed,
                alpha * (0.4F + 0.6F * hold) * (1.0F - 0.85F * bleed));

        // strike runs 0 to 1 over glow 3 to 6 and drives the core's collapse and shell.
        float strike = (glow - EMP_CHARGE) / 3.0F;
        if (!self) {
            // a core gathers at the waist while charging, then bursts outward
            float grip = hold * (1.0F - Mth.clamp(strike * 3.0F, 0, 1));
            if (grip > 0.01F) {
                float cup = (0.28F + 0.30F * hold) * sc;
                FxGeometry.sphereBand(buffer, cam, waist, UP, cup, -PI / 2, PI / 2, 4, 16,
                        WHITE, ION, 0.85F * grip * alpha, 0.85F * grip * alpha);
                FxGeometry.puff(buffer, cam, right, up, waist.x, waist.y, waist.z, cup * 1.6F,
                        WHITE, ION, 0.60F * grip * alpha, 16);
            }
            if (strike >= 0.0F && strike <= 1.0F) {
                // The expanding shell fades quadratically as it grows to 2.8 scaled blocks.
                float flare = (1.0F - strike) * (1.0F - strike) * alpha;
                FxGeometry.sphereBand(buffer, cam, waist, UP, (0.6F + 2.2F * ease(strike)) * sc,
                        -PI / 2, PI / 2, 5, 22, WHITE_HOT, ION, 0.75F * flare, 0.75F * flare);
            }
        }
        // each foe bursts when the expanding loops reach its distance from the spot
        float[] bursts = new float[lit];
        for (int i = 0; i < lit; i++) {
            Entity target = caught.get(i);
            // travel is the foe's horizontal distance mapped to 0 at the inner radius and 1 at the
            // full radius; the denominator is floored at 0.1.
            double travel = Mth.clamp((horizontal(spot, bodies[i]) - inner) / Math.max(0.1, radius - inner), 0.0, 1.0);
            // This inverts ease, so a foe bursts exactly as the loops pass it; travel 0.875 gives
            // 1 - cbrt(0.125) = 0.5, a burst at glow 3 + 6 * 0.5 = 6.
            bursts[i] = EMP_CHARGE + EMP_SPREAD * (1.0F - (float) Math.cbrt(1.0 - travel));
            discharge(buffer, cam, right, up, level, bodies[i],
                    Mth.clamp(target.getBbWidth(), 0.4F, 3.0F), Mth.clamp(target.getBbHeight(), 0.5F, 4.0F),
                    glow - bursts[i], seed * 17 + target.getId(), alpha);
        }
        // The burst times are handed on so the cascade arcs wait until both foes have gone off.
        cascade(buffer, cam, right, up, caught, bursts, lit, glow, seed, alpha);
    }

    // six dipole-shaped field loops around the core, kept above the floor; they
    // flatten out as the phase grows
    private static void fieldLines(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            Vec3 center, double floor, double radius, float phase, float age, int seed, float alpha) {
        if (alpha < 0.01F) return;
        float wid = (float) (0.08 + 0.014 * radius);
        // Loops start tall, at 1.8 times their radius vertically, and flatten to 0.4 times as
        // phase reaches 1.
        double squash = 1.8 - 1.4 * phase;
        for (int i = 0; i < 6; i++) {
            // Six loops 60 degrees apart, each nudged by up to 0.3 radians; the slow turn stops as
            // phase reaches 1.
            double az = i * (Math.PI / 3.0) + (hash(i, seed, 51) - 0.5) * 0.6
                    + age * 0.05 * (1 - phase);
            double cAz = Math.cos(az), sAz = Math.sin(az);
            Vec3[] lines = new Vec3[LOOP_NODES];
            for (int n = 0; n < LOOP_NODES; n++) {
                // The polar angle stops 0.32 short of each pole, where sin squared would pull the
                // loop into the centre.
                double polar = 0.32 + (Math.PI - 0.64) * n / (LOOP_NODES - 1);
                double sPol = Math.sin(polar);
                // r = radius * sin squared of the polar angle is the shape of a dipole field line,
                // reaching the full radius at the equator.
                double r = radius * sPol * sPol;
                // No loop point dips below 0.08 above the floor.
                double y = Math.max(floor + 0.08, center.y + r * Math.cos(polar) * squash);
                lines[n] = new Vec3(center.x + cAz * r * sPol, y, center.z + sAz * r * sPol);
            }
            current(buffer, cam, right, up, lines, wid, wid, ION_DEEP, ION, alpha);
        }
    }

    /**
     * Point on a sphere around c, with lat measured up from the horizontal plane and az turning
     * around the vertical axis in the XZ plane.
     */
    private static Vec3 onSphere(Vec3 c, double r, double lat, double az) {
        double horiz = Math.cos(lat) * r;
        return new Vec3(c.x + Math.cos(az) * horiz, c.y + Math.sin(lat) * r, c.z + Math.sin(az) * horiz);
    }

    /**
     * Distance in the XZ plane only, ignoring height.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void discharge(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level,
            Vec3 feet, float wide, float tall, float flash, int seed, float alpha) {
        // Negative flash means the loops have not reached this foe yet.
        if (flash < 0) return;
        if (!FxGeometry.visible(feet.x - 3, feet.y - 2, feet.z - 3, feet.x + 3, feet.y + tall + 3, feet.z + 3)) return;
        Vec3 waist = feet.add(0, tall * 0.55, 0);

        // the burst: arcs out of the chest and a flaring globe
        float bloom = 1.0F - Mth.clamp(flash / 4.5F, 0, 1);
        if (bloom > 0.0F) {
            int cycle = (int) (flash * 2.5F);
            // The arms reach from half length up to full length over the first 1.2 units.
            float swell = 0.5F + 0.5F * ease(Mth.clamp(flash / 1.2F, 0, 1));
            // the last three arcs run to the floor when the foe stands on it
            double feetFloor = floorUnder(level, feet.x, feet.y, feet.z);
            // A foe counts as standing when the floor is within 1.5 below to 0.5 above its feet.
            boolean anchored = feet.y - feetFloor < 1.5 && feetFloor <= feet.y + 0.5;
            for (int i = 0; i < 6; i++) {
                Vec3 arm;
                // Arms 3 to 5 go to the floor when the foe stands on it; otherwise all six rise
                // out of the chest.
                if (i >= 3 && anchored) {
                    double a = hash(i, seed, 64) * Math.PI * 2.0;
                    double len = (0.8 + 1.0 * hash(i, seed, 65)) * swell + wide * 0.5;
                    arm = new Vec3(feet.x + Math.cos(a) * len, feetFloor + 0.06, feet.z + Math.sin(a) * len);
                } else {
                    // Rising arms go up by 1.2 to 2.3, scaled by the swell and lengthened for
                    // taller bodies.
                    arm = waist.add((hash(i, seed, 61) - 0.5) * 1.6 * wide, (1.2 + 1.1 * hash(i, seed, 62)) * swell * (0.7 + 0.3 * tall),
                            (hash(i, seed, 63) - 0.5) * 1.6 * wide);
                }
                Vec3[] branch = crackle(line(waist, arm, 7), seed * 71L + cycle * 13L + i, 0.25);
                current(buffer, cam, right, up, branch, 0.12F, 0.03F, GOLD, WHITE, bloom * alpha);
            }
            float fire = bloom * bloom * alpha;
            float globe = (0.3F + 0.3F * wide) * (1 + 0.7F * ease(Mth.clamp(flash / 2.0F, 0, 1)));
            FxGeometry.sphereBand(buffer, cam, waist, UP, globe, -PI / 2, PI / 2, 4, 14,
                    WHITE_HOT, YELLOW, 0.7F * fire, 0.7F * fire);
            FxGeometry.puff(buffer, cam, right, up, waist.x, waist.y, waist.z, globe * 0.8F,
                    WHITE, YELLOW, 0.75F * fire, 14);
        }

        // after the burst, slow flickering arcs stay on the body
        float latch = Mth.clamp((flash - 3.0F) / 1.5F, 0, 1);
        if (latch <= 0.0F) return;
        // The lingering arcs re-roll once every 1.33 units, and flicker resets to full at each
        // re-roll and dims to nothing before the next.
        int cycle = (int) (flash * 0.75F);
        float flicker = 1.0F - frac(flash * 0.75F);
        double girth = wide * 0.5 + 0.10;
        for (int i = 0; i < 2; i++) {
            double a = hash(i, cycle, 81) * Math.PI * 2.0;
            double b = a + (hash(i, cycle, 82) - 0.5) * 3.0;
            Vec3[] arc = skin(feet, girth, a, b, feet.y + tall * hash(i, cycle, 83), feet.y + tall * hash(i, cycle, 84), 6);
            current(buffer, cam, right, up, crackle(arc, seed * 89L + cycle * 7L + i, 0.07),
                    0.07F, 0.07F, ION, WHITE, 0.85F * latch * flicker * alpha);
        }
    }

    // up to two arcs jump between neighbouring foes once both have burst, a new pair each cycle
    private static void cascade(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up,
            List<Entity> caught, float[] bursts, int lit, float glow, int seed, float alpha) {
        if (lit < 2) return;
        // A new pair of arcs comes every 3 units, and each fades quadratically within its stage.
        int stage = (int) Math.floor(glow / 3.0F);
        float crawl = frac(glow / 3.0F);
        float shown = (1 - crawl) * (1 - crawl) * alpha;
        if (shown < 0.01F) return;
        // At most two arcs, and only one when two foes burst.
        int arcs = Math.min(2, lit - 1);
        for (int i = 0; i < arcs; i++) {
            // The pairs move round the list each stage; with five foes in stage 2 they are foes 2
            // to 3 and foes 4 to 0.
            int a = Math.floorMod(stage + i * Math.max(1, lit / 2), lit), b1 = (a + 1) % lit;
            // A pair is skipped until both of its foes burst at least 2 units ago.
            if (glow - bursts[a] < 2.0F || glow - bursts[b1] < 2.0F) continue;
            Vec3 a2 = AuraProcFx.chest(caught.get(a)), b2 = AuraProcFx.chest(caught.get(b1));
            Vec3[] arc = crackle(line(a2, b2, 10), seed * 97L + stage * 13L + i, 0.50);
            current(buffer, cam, right, up, arc, 0.12F, 0.12F, GOLD, WHITE, shown);
        }
    }

    // a bolt in three layers: a wide faint glow, the core color, and a thin white center
    private static void current(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, Vec3[] pts,
            float width, float wid1, int sheath, int core, float alpha) {
        // Alpha is capped at 1 here, so callers may pass boosted values.
        alpha = Math.min(1.0F, alpha);
        if (alpha < 0.01F || pts.length < 2) return;
        // The sheath is 2.8 times as wide at 30 percent alpha; the white centre is 0.38 times as
        // wide at full alpha.
        FxGeometry.ribbon(buffer, cam, right, up, pts, width * 2.8F, wid1 * 2.8F, sheath, sheath,
                0.30F * alpha, 0.30F * alpha);
        FxGeometry.ribbon(buffer, cam, right, up, pts, width, wid1, core, core, alpha, alpha);
        FxGeometry.ribbon(buffer, cam, right, up, pts, width * 0.38F, wid1 * 0.38F, WHITE, WHITE, alpha, alpha);
    }

    // deterministic lightning jitter: the inner nodes follow a decaying random walk,
    // the end points stay fixed and the jitter tapers toward them
    private static Vec3[] crackle(Vec3[] pts, long seed, double jitter) {
        return crackle(pts, seed, jitter, false);
    }

    // flat keeps the jitter horizontal, for arcs laid along the ground
    private static Vec3[] crackle(Vec3[] pts, long seed, double jitter, boolean flat) {
        // The same points and seed always give the same result, so a shape only changes when its
        // seed does.
        int last = pts.length;
        Vec3[] out = new Vec3[last];
        Random lapse = new Random(seed);
        double wx = 0, wy = 0, wz = 0;
        for (int i = 0; i < last; i++) {
            if (i == 0 || i == last - 1) {
                out[i] = pts[i];
                continue;
            }
            // Each offset keeps 55 percent of the last one plus a fresh draw of up to jitter
            // either way, so it stays under about 2.2 times jitter.
            wx = wx * 0.55 + (lapse.nextDouble() - 0.5) * 2.0 * jitter;
            // Flat mode draws no number for y, so the same seed gives a different horizontal path
            // than in non-flat mode.
            wy = flat ? 0.0 : wy * 0.55 + (lapse.nextDouble() - 0.5) * 2.0 * jitter;
            wz = wz * 0.55 + (lapse.nextDouble() - 0.5) * 2.0 * jitter;
            // The taper is 0 at both ends and 1 in the middle; with five points the second gets
            // sqrt(sin(pi / 4)) = 0.84.
            double pin = Math.sqrt(Math.sin(Math.PI * i / (last - 1)));
            out[i] = pts[i].add(wx * pin, wy * pin, wz * pin);
        }
        return out;
    }

    /**
     * Evenly spaced points from a to b, both ends included.
     */
    private static Vec3[] line(Vec3 a, Vec3 b, int nodes) {
        Vec3[] pts = new Vec3[nodes];
        for (int i = 0; i < nodes; i++) pts[i] = a.lerp(b, (double) i / (nodes - 1));
        return pts;
    }

    /**
     * Quadratic Bezier from a to b pulled toward handle; the middle point lands at (a + 2 * handle
     * + b) / 4, not on the handle.
     */
    private static Vec3[] bend(Vec3 a, Vec3 handle, Vec3 b, int nodes) {
        Vec3[] pts = new Vec3[nodes];
        for (int i = 0; i < nodes; i++) {
            double u = i / (double) (nodes - 1), v = 1 - u;
            pts[i] = a.scale(v * v).add(handle.scale(2 * v * u)).add(b.scale(u * u));
        }
        return pts;
    }

    /**
     * Points on a vertical cylinder of radius r around feet, with angle and height both moving
     * linearly from start to end.
     */
    private static Vec3[] skin(Vec3 feet, double r, double a0, double a1, double y0, double y1, int nodes) {
        Vec3[] pts = new Vec3[nodes];
        for (int i = 0; i < nodes; i++) {
            double f = i / (double) (nodes - 1);
            double d = a0 + (a1 - a0) * f;
            pts[i] = new Vec3(feet.x + Math.cos(d) * r, y0 + (y1 - y0) * f, feet.z + Math.sin(d) * r);
        }
        return pts;
    }

    /**
     * Returns the live target only when its id is set, it is not the caster, it is loaded and not
     * removed, and it is within 24 blocks (576 is 24 squared) of the anchor; otherwise null.
     */
    private static Entity foe(ClientLevel level, Vec3 at) {
        int dealt = FxAbilities.TARGET_ID_LIVE;
        if (dealt < 0 || dealt == FxAbilities.ANCHOR_ID_LIVE) return null;
        Entity candidate = level.getEntity(dealt);
        return candidate == null || candidate.isRemoved()
                || candidate.distanceToSqr(at) > 576.0 ? null : candidate;
    }

    // only the local caster knows its own rank; for anyone else this is 0
    private static int ownRank(String vow) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.getId() != FxAbilities.ANCHOR_ID_LIVE) return 0;
        // When the caster is the local player, the higher of the two ranks is used.
        return Math.max(CombatClientState.rank(vow), CombatClientState.secondRank(vow));
    }

    /**
     * True only when the local player is the caster and its body is hidden, which routines treat
     * as a first-person view.
     */
    private static boolean ownEyes(Minecraft mc) {
        return mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE && SelfView.bodyHidden(mc);
    }

    // holds a cast at the position where it began, keyed by the caster; a start more
    // than four ticks away from the remembered one counts as a new cast
    private static Vec3 pinned(Map<Integer, double[]> slot, int caster, Vec3 at, double tick, float glow) {
        // The tick at which this effect instance started.
        double born = tick - glow;
        double[] memory = slot.get(caster);
        // A start within 4 ticks of the remembered one is the same cast, which absorbs small
        // frame-to-frame drift; a start further off records a fresh position.
        if (memory == null || Math.abs(born - memory[3]) > 4.0) {
            // Before adding a new caster, entries older than 200 ticks are pruned; if the map is
            // still full it is cleared.
            if (slot.size() >= MAX_REMEMBERED) {
                slot.values().removeIf(v -> tick - v[3] > 200.0);
                if (slot.size() >= MAX_REMEMBERED) slot.clear();
            }
            memory = new double[]{at.x, at.y, at.z, born};
            slot.put(caster, memory);
        }
        return new Vec3(memory[0], memory[1], memory[2]);
    }

    // the fade relative to what remains of the effect's body
    private static float glare(float progress, float fade) {
        // For example progress 0.5 and fade 0.6 give a trough of 0.75 and an opacity of 0.8; once
        // the trough falls to 0.02 or less the result is 0.
        float trough = 1.0F - progress * progress;
        return trough > 0.02F ? Math.min(1.0F, fade / trough) : 0.0F;
    }

    /**
     * Cubic ease-out: it rises fast and levels off, so ease(0.5) = 0.875.
     */
    private static float ease(float t) {
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    /**
     * Fractional part in [0, 1), negative inputs included.
     */
    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Probes the ground at y, then 5 below, then 5 above, and falls back to y itself when none of
     * the probes finds ground.
     */
    private static double floorUnder(ClientLevel level, double x, double y, double z) {
        double ground = SustainKit.groundNear(level, x, y, z);
        if (Double.isNaN(ground)) ground = SustainKit.groundNear(level, x, y - 5.0, z);
        if (Double.isNaN(ground)) ground = SustainKit.groundNear(level, x, y + 5.0, z);
        return Double.isNaN(ground) ? y : ground;
    }

    /**
     * Delegates to SustainKit.hash, so every effect here shares its hashed values.
     */
    private static float hash(int i, int cycle, int salt) {
        return SustainKit.hash(i, cycle, salt);
    }
}
