/*
 * Runs a timed ground-trap effect in phases: the constructor fixes four beat ticks (crack, mouth,
 * bite, settle), and onTick compares the running age against them, firing one-shot acts guarded by
 * boolean flags and per-tick acts while age sits inside a window. The open act seats the pit
 * geometry (centre, rim ring, spiral arms) that every later act and both render passes read, so
 * rendering does nothing until the rim exists. The floats mouth, grip, biteFlash, spin and turn
 * are stepped on ticks and read by the render methods, which scale size and alpha by them and by
 * fade. onMissed drops the seated geometry and rebuilds it if the pit had already opened.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sand Tomb. The caster stomps, a crack runs through the ground to the target, a sand pit opens under her with spiral
 * grooves feeding it, then it bites: the target crumples, a turning sleeve of sand grips her legs and grinds, and
 * finally the pit settles back into the floor.
 */
final class SandTombFx extends AbstractMoveFx {
    private static final int SAND = 0xFFD8B36A;
    private static final int SAND_DARK = 0xFF8A6A34;
    private static final int OCHRE = 0xFFF0C878;
    private static final int DEEP_BROWN = 0xFF4A3618;
    private static final int PALE = 0xFFFFE9C0;

    /** Nominal placements every beat is scaled against from one place, so a retune touches one number. */
    private static final int NOMINAL = 56;
    /**
     * Beat placements on the 56-tick NOMINAL timeline; beat rescales them and the constructor
     * clamps them against each other.
     */
    private static final int CRACK_NOMINAL = 6;
    private static final int MOUTH_NOMINAL = 14;
    private static final int BITE_NOMINAL = 29;
    private static final int SETTLE_NOMINAL = 48;

    /** Bite window, as a fraction of the cast. */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    /** Ticks before the crack at which the caster stomps. */
    private static final int STOMP_LAG = 5;

    /**
     * RIM_POINTS is the rim ring's point count, ARMS the number of spiral arms and ARM_POINTS the
     * points per arm; seat, onArm and the render loops all index with these.
     */
    private static final int RIM_POINTS = 20;
    private static final int ARMS = 6;
    private static final int ARM_POINTS = 7;
    /** Radians each arm twists from its outer end to its inner end. */
    private static final double ARM_SWIRL = 1.35;
    private static final int SLEEVE_BANDS = 3;
    private static final int SLEEVE_SIDES = 16;
    /** Height above the ground at which floor effects are drawn. */
    private static final double FLOOR_LIFT = 0.05;

    /**
     * Sound periods in ticks, tested against age, so each fires when age is a multiple of its
     * period.
     */
    private static final int GRIND_EVERY = 14;
    private static final int GRIT_EVERY = 9;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Fixed in the constructor; ordered crack < mouth < bite < settle whenever duration leaves
     * room for the clamps.
     */
    private final int crackTick;
    private final int mouthTick;
    private final int biteTick;
    private final int settleTick;

    /** The pit on the ground under the target, its rim and the spiral arms leading into it. */
    private Vec3 pit;
    private Vec3[] rim;
    private Vec3[][] arms;
    private double pitR;

    /**
     * One-shot latches, so each act in onTick runs once however many ticks age stays past its
     * threshold.
     */
    private boolean cracked;
    private boolean opened;
    private boolean bitten;

    /** How far the pit has opened and how tight the hold is, each from 0 to 1. */
    private float mouth;
    private float grip;
    /** The instant of the bite, bright at first contact and gone by the time she is held. */
    private float biteFlash;
    /** Per-tick rotation speed of the bands. */
    private float spin;
    /** Rotation accumulated from the spin. */
    private float turn;

    SandTombFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Clamps the scaled bite beat into the contact window; with duration 40, beat(29) is 21
        // and the window is 18 to 25, so biteTick is 21. With duration 56 it is exactly 29.
        this.biteTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(BITE_NOMINAL)));
        // Crack sits at least 8 ticks before the bite, but Math.max wins last, so a very short
        // cast still cracks at tick 1 even if that overshoots the gap.
        this.crackTick = Math.max(1, Math.min(biteTick - 8, beat(CRACK_NOMINAL)));
        // Mouth opens at least 2 ticks after the crack and at most 4 before the bite; for duration
        // 56 this is 14.
        this.mouthTick = Math.max(crackTick + 2, Math.min(biteTick - 4, beat(MOUTH_NOMINAL)));
        // Settle follows the bite by at least 8 ticks, but the outer min keeps it 2 ticks inside
        // the cast; for duration 56 it is 48.
        this.settleTick = Math.min(duration - 2, Math.max(biteTick + 8, beat(SETTLE_NOMINAL)));
    }

    /** A nominal placement scaled by how long this cast actually runs, floored at one tick. */
    private int beat(int nominal) {
        // nominal * duration is an int product, divided as a float and rounded; for duration 40
        // and nominal 6 that is 240 / 56 = 4.29, giving 4.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Largest horizontal extent of the target box, preferring the posed box; a near-zero extent
     * falls back to 1.0 so the pit never collapses.
     */
    private double victimSpan() {
        AABB box = posedTargetBox();
        if (box == null) {
            box = targetBox;
        }
        double span = Math.max(box.getXsize(), box.getZsize());
        return span > 0.001 ? span : 1.0;
    }

    private double sleeveHeight() {
        AABB box = posedTargetBox();
        if (box == null) {
            box = targetBox;
        }
        // Sleeve reaches 42 percent of the box height, with 0.42 as the fallback when the height
        // is near zero.
        double h = box.getYsize() * 0.42;
        return h > 0.001 ? h : 0.42;
    }

    /** Places the pit, its rim and the spiral arms on the ground under the target. */
    private void seat() {
        // cover is the outer radius of each arm as a multiple of pitR, so arms start outside the
        // rim.
        final double cover = 1.28;
        // A victim 0.6 wide gives a pit radius of 0.93.
        this.pitR = victimSpan() * 1.55;
        this.pit = groundAt(targetCenter.x, targetCenter.z);

        rim = new Vec3[RIM_POINTS];
        for (int i = 0; i < RIM_POINTS; i++) {
            // Rim points are spaced evenly, 18 degrees apart for 20 points, each dropped through
            // groundAt so the ring follows the terrain.
            double ang = (2 * Math.PI / RIM_POINTS) * i;
            double x = pit.x + Math.cos(ang) * pitR;
            double z = pit.z + Math.sin(ang) * pitR;
            rim[i] = groundAt(x, z);
        }

        arms = new Vec3[ARMS][ARM_POINTS];
        // A random start angle per seating, so a reseat in onMissed also reorients the arms.
        double lean = rnd.nextDouble() * Math.PI * 2;
        for (int a = 0; a < ARMS; a++) {
            double a0 = lean + (Math.PI * 2 / ARMS) * a;
            for (int p = 0; p < ARM_POINTS; p++) {
                double k = p / (double) (ARM_POINTS - 1);
                // Radius falls from 1.28 pitR at the outer end (k = 0) to 0.18 pitR at the inner
                // end (k = 1); with pitR 0.93 that is 1.19 down to about 0.17.
                double r = pitR * (cover - 1.1 * k);
                double ang = a0 + ARM_SWIRL * k;
                double x = pit.x + Math.cos(ang) * r;
                double z = pit.z + Math.sin(ang) * r;
                arms[a][p] = groundAt(x, z);
            }
        }
    }

    /** A point a fraction of the way along one arm. */
    private Vec3 onArm(int a, double k) {
        Vec3[] arm = arms[a];
        // Maps k in 0..1 onto the segment index; k = 0.85 gives f = 5.1, so it blends 10 percent
        // from point 5 to point 6. Any k of 1 or more returns the inner end.
        double f = k * (ARM_POINTS - 1);
        int i = (int) f;
        if (i >= ARM_POINTS - 1) {
            return arm[ARM_POINTS - 1];
        }
        return arm[i].lerp(arm[i + 1], f - i);
    }

    @Override
    protected void onTick() {
        // Decays every tick, so a flash of 1 falls below drawBite's 0.04 cutoff after about 22
        // ticks.
        biteFlash *= 0.86f;

        // Equality test fires the stomp on a single tick, five ticks before the crack, or at tick
        // 1 if the crack comes earlier.
        if (age == Math.max(1, crackTick - STOMP_LAG)) {
            stompSelf(0f);
        }

        // The acts are checked in phase order, so if several thresholds are reached on one tick,
        // open still runs before bite and the pit exists when the bite reads it.
        if (age >= crackTick && !cracked) {
            crackAct();
        }
        if (age >= mouthTick && !opened) {
            openAct();
        }
        if (opened && age < biteTick) {
            mouthAct();
        }
        if (age >= biteTick && !bitten) {
            biteAct();
        }
        if (bitten && age < settleTick) {
            grindAct();
        }
        if (age >= settleTick) {
            settleAct();
        }

        if (opened) {
            // Before the bite spin creeps up 0.004 per tick to 0.05, reaching it after 13 ticks;
            // after the bite it climbs 0.006 per tick to 0.12; from settle on it decays by 10
            // percent per tick.
            spin = bitten ? (age < settleTick ? Math.min(0.12f, spin + 0.006f) : spin * 0.9f) : Math.min(0.05f, spin + 0.004f);
            turn += spin;
            // Arms are null-checked because onMissed clears them; grains are fed on even ticks
            // until the settle.
            if (arms != null && age < settleTick && age % 2 == 0) {
                feedGrooves();
            }
        }
    }

    private void crackAct() {
        cracked = true;
        // The crack starts at the caster's lead foot, lifted just above the ground.
        Vec3 foot = leadFoot(casterGround());
        Vec3 origin = groundAt(foot.x, foot.z).add(0, FLOOR_LIFT, 0);
        sound(origin, SoundEvents.STONE_BREAK, 0.7f, 0.7f);
        sound(origin, SoundEvents.GRAVEL_BREAK, 0.8f, 0.6f);
        traumaNear(0.14f, 20);

        // Ten dust puffs scattered 0.10 to 0.45 from the foot in random directions.
        final int fissures = 10;
        for (int i = 0; i < fissures; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 tipHoriz = origin.add(dir.scale(0.10 + rnd.nextDouble() * 0.35));
            Vec3 tip = groundAt(tipHoriz.x, tipHoriz.z).add(0, FLOOR_LIFT, 0);
            puff(tip, dir.scale(0.035 + rnd.nextDouble() * 0.03).add(0, 0.045, 0), 18 + rnd.nextInt(10),
                    0.19f, 0.03f, DEEP_BROWN, 0.28f, 0.0018f, 0.93f);
        }

        // Horizontal vector from the foot to the target; the seven steps at k = 1/7 .. 1 lay puffs
        // along it, the last one under the target.
        Vec3 heave = new Vec3(targetCenter.x - origin.x, 0, targetCenter.z - origin.z);
        int steps = 7;
        for (int i = 1; i <= steps; i++) {
            double k = i / (double) steps;
            Vec3 at = origin.add(heave.scale(k));
            Vec3 ground = groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0);
            puff(ground.add(jitter(0.1)), new Vec3(0, 0.03 + rnd.nextDouble() * 0.02, 0), 14 + rnd.nextInt(8),
                    0.15f, 0.028f, SAND_DARK, 0.24f, 0.0015f, 0.94f);
            mote(ground, new Vec3(0, 0.045, 0).add(jitter(0.012)), 10, 0.03f * scale, SAND, OCHRE, 0.006f, 0.95f);
        }
    }

    private void openAct() {
        opened = true;
        // Geometry must be seated before the sounds and rim puffs below read pit and rim.
        seat();
        sound(pit, SoundEvents.SAND_BREAK, 0.85f, 0.6f);
        sound(pit, SoundEvents.ROOTED_DIRT_BREAK, 0.65f, 0.55f);
        for (Vec3 r : rim) {
            puff(r.add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                    new Vec3(0, 0.035 + rnd.nextDouble() * 0.025, 0).add(jitter(0.014)), 22 + rnd.nextInt(12),
                    0.22f, 0.032f, SAND_DARK, 0.30f, 0.0016f, 0.94f);
        }
    }

    private void mouthAct() {
        // Steps mouth so it reaches 1 at the bite; for duration 56 mouthAct runs ages 14 to 28,
        // fifteen steps of 1/15. The floor of 2 avoids a zero or negative divisor.
        mouth = Math.min(1f, mouth + 1f / Math.max(2, biteTick - mouthTick));
        if (age % GRIT_EVERY == 0) {
            sound(pit, SoundEvents.GRAVEL_HIT, 0.4f, 0.7f + rnd.nextFloat() * 0.15f);
        }
        for (int i = 0; i < 2; i++) {
            Vec3 r = rim[rnd.nextInt(RIM_POINTS)];
            Vec3 inward = new Vec3(pit.x - r.x, 0, pit.z - r.z);
            // Skips a rim point lying on the pit centre, where the inward vector could not be
            // normalized.
            if (inward.lengthSqr() < 1.0e-6) {
                continue;
            }
            mote(r.add(0, FLOOR_LIFT, 0).add(jitter(0.08)),
                    inward.normalize().scale(0.035 + rnd.nextDouble() * 0.03).add(0, 0.01, 0),
                    16 + rnd.nextInt(8), 0.03f * scale, SAND, OCHRE, 0.01f, 0.95f);
        }
    }

    private void biteAct() {
        // Returns before setting bitten, so onTick tries again on the next tick.
        if (pit == null) {
            return;
        }
        bitten = true;
        biteFlash = 1f;
        // The hold starts fully tight at the moment of contact.
        grip = 1f;
        strikeTarget(0.9f, React.CRUMPLE);
        traumaNear(0.34f, 28);
        sound(pit, SoundEvents.SAND_BREAK, 1.0f, 0.6f);
        sound(pit, SoundEvents.GRAVEL_BREAK, 0.9f, 0.55f);
        sound(pit, SoundEvents.STONE_BREAK, 0.6f, 0.65f);
        sound(pit, SoundEvents.PLAYER_ATTACK_STRONG, 0.55f, 0.75f);

        // 26 grains spray outward and up from 0.4 to 0.9 pitR, then 14 heavier puffs from 0.6 to
        // 1.3 pitR.
        for (int i = 0; i < 26; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = pit.add(dir.scale(pitR * (0.4 + rnd.nextDouble() * 0.5)));
            Vec3 ground = groundAt(at.x, at.z).add(0, 0.05 + rnd.nextDouble() * 0.2, 0);
            mote(ground, dir.scale(0.1 + rnd.nextDouble() * 0.18).add(0, 0.13 + rnd.nextDouble() * 0.1, 0),
                    22 + rnd.nextInt(14), 0.04f * scale, rnd.nextBoolean() ? SAND : OCHRE, PALE, 0.03f, 0.94f);
        }
        for (int i = 0; i < 14; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = pit.add(dir.scale(pitR * (0.6 + rnd.nextDouble() * 0.7)));
            Vec3 ground = groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0);
            puff(ground, dir.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.05, 0),
                    26 + rnd.nextInt(14), 0.30f, 0.04f, DEEP_BROWN, 0.34f, 0.0018f, 0.93f);
        }
    }

    private void grindAct() {
        if (pit == null) {
            return;
        }
        // Keeps grip capped at 1 while the hold continues.
        grip = Math.min(1f, grip + 0.04f);
        pressTarget(0.7f);
        if (age % GRIND_EVERY == 0) {
            sound(pit, SoundEvents.SAND_STEP, 0.55f, 0.55f + rnd.nextFloat() * 0.12f);
        }
        if (age % GRIT_EVERY == 0) {
            sound(pit, SoundEvents.GRAVEL_HIT, 0.35f, 0.65f + rnd.nextFloat() * 0.15f);
        }
        double h = sleeveHeight();
        for (int i = 0; i < 2; i++) {
            double ang = turn * 2 + rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Grains rise from a ring at 0.55 pitR, starting anywhere up the sleeve height.
            Vec3 at = pit.add(out.scale(pitR * 0.55)).add(0, rnd.nextDouble() * h, 0);
            mote(at, out.scale(0.035).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
                    20 + rnd.nextInt(10), 0.032f * scale, OCHRE, PALE, 0.016f, 0.95f);
        }
        // Every third tick a puff lands at 0.8 pitR in the direction of turn, so successive puffs
        // trace the rotation.
        if (age % 3 == 0) {
            Vec3 out = new Vec3(Math.cos(turn), 0, Math.sin(turn));
            Vec3 at = pit.add(out.scale(pitR * 0.8));
            puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.1)),
                    new Vec3(0, 0.025, 0).add(jitter(0.012)), 22 + rnd.nextInt(10),
                    0.20f, 0.028f, DEEP_BROWN, 0.24f, 0.0014f, 0.94f);
        }
    }

    private void settleAct() {
        if (pit == null) {
            return;
        }
        // From the settle the hold and mouth fade geometrically; grip drops below 0.03 after about
        // 34 ticks and mouth after about 57, so the drift and grooves outlast the sleeve.
        grip *= 0.9f;
        mouth *= 0.94f;
        // The closing sounds play only on the settle tick itself.
        if (age == settleTick) {
            sound(pit, SoundEvents.SAND_PLACE, 0.75f, 0.8f);
            sound(pit, SoundEvents.GRAVEL_BREAK, 0.4f, 0.75f);
        }
        if (age % 2 == 0) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 at = pit.add(dir.scale(pitR * (0.5 + rnd.nextDouble() * 0.6)));
            // Puffs start three lifts up and drift slightly downward, reading as sand falling
            // back.
            Vec3 ground = groundAt(at.x, at.z).add(0, FLOOR_LIFT * 3, 0);
            puff(ground, dir.scale(0.025).add(0, -0.01, 0), 24 + rnd.nextInt(10),
                    0.22f, 0.024f, SAND_DARK, 0.26f, 0.002f, 0.92f);
        }
    }

    /** Sends a grain of sand along a random arm toward the pit. */
    private void feedGrooves() {
        int a = rnd.nextInt(ARMS);
        // k stays below 0.85 so the look-ahead point 0.16 further along still lies on the arm;
        // higher k is nearer the pit, so the direction runs inward.
        double k = rnd.nextDouble() * 0.85;
        Vec3 at = onArm(a, k);
        Vec3 next = onArm(a, Math.min(1.0, k + 0.16));
        Vec3 tilt = next.subtract(at);
        if (tilt.lengthSqr() < 1.0e-6) {
            return;
        }
        mote(at.add(0, FLOOR_LIFT, 0).add(jitter(0.06)),
                tilt.normalize().scale(0.045 + rnd.nextDouble() * 0.035).add(0, 0.008, 0),
                14 + rnd.nextInt(8), 0.028f * scale, SAND, PALE, 0.008f, 0.95f);
    }

    @Override
    protected void onMissed() {
        // Geometry is cleared first; if the pit never opened, openAct seats it later.
        pit = null;
        rim = null;
        arms = null;
        if (opened) {
            // Reseat the pit under the target's current position.
            seat();
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 camPos, Vector3f cR, Vector3f cU, float t) {
        // Skips drawing when nearly faded out or before the pit is seated.
        if (fade <= 0.03f || rim == null) {
            return;
        }
        drawDrift(fog, camPos);
        drawChannels(fog, camPos, cR, cU);
        drawSleeve(fog, camPos);
    }

    /** A raised ridge of sand along the rim and a dark disc over the pit. */
    private void drawDrift(VertexConsumer fog, Vec3 camPos) {
        // Uses the larger of mouth and grip, so the drift stays open through the bite and fades
        // only when both have decayed.
        float open = Math.max(mouth, grip);
        if (open <= 0.03f) {
            return;
        }
        float a = 0.55f * open * fade;
        // The ridge rises 0.05 pitR when barely open and 0.15 pitR fully open.
        double lift = pitR * 0.1 * (0.5 + open);
        double reach = pitR * 0.16;
        for (int i = 0; i < RIM_POINTS; i++) {
            Vec3 p0 = rim[i];
            // The modulo joins the last rim point back to the first, closing the ring.
            Vec3 p1 = rim[(i + 1) % RIM_POINTS];
            Vec3 o0 = outward(p0).scale(reach);
            Vec3 o1 = outward(p1).scale(reach);
            FxGeometry.ridgeSpan(fog, camPos,
                    p0.add(0, FLOOR_LIFT, 0), p1.add(0, FLOOR_LIFT, 0), o0, o1,
                    UP.scale(lift), UP.scale(lift), SAND, SAND_DARK, a, a);
        }
        FxGeometry.disc(fog, camPos, pit.add(0, FLOOR_LIFT * 0.6, 0), UP, (float) (pitR * 0.62 * open), 16,
                DEEP_BROWN, SAND_DARK, 0.7f * open * fade, 0f);
    }

    private Vec3 outward(Vec3 at) {
        Vec3 out = new Vec3(at.x - pit.x, 0, at.z - pit.z);
        // Falls back to +X for a point on the pit centre, where there is no outward direction.
        return out.lengthSqr() > 1.0e-6 ? out.normalize() : new Vec3(1, 0, 0);
    }

    /** Dark grooves along the arms. */
    private void drawChannels(VertexConsumer fog, Vec3 camPos, Vector3f cR, Vector3f cU) {
        float open = Math.max(mouth, grip);
        if (arms == null || open <= 0.03f) {
            return;
        }
        float a = 0.45f * open * fade;
        float w = (float) (pitR * 0.13);
        for (Vec3[] arm : arms) {
            Vec3[] pts = new Vec3[arm.length];
            for (int i = 0; i < arm.length; i++) {
                // Each arm is copied with a half lift, leaving the seated points unchanged.
                pts[i] = arm[i].add(0, FLOOR_LIFT * 0.5, 0);
            }
            // Width tapers from w at the outer end to 0.3 w at the inner end, and alpha rises
            // toward the pit.
            FxGeometry.ribbon(fog, camPos, cR, cU, pts, w, w * 0.3f, SAND_DARK, DEEP_BROWN, a * 0.6f, a);
        }
    }

    /** The sand sleeve standing up around the target's legs. */
    private void drawSleeve(VertexConsumer fog, Vec3 camPos) {
        if (grip <= 0.03f) {
            return;
        }
        // Sleeve height grows with grip, and its radius narrows from 0.72 pitR at the foot to 0.40
        // pitR at the top.
        double h = sleeveHeight() * grip;
        Vec3 foot = pit.add(0, FLOOR_LIFT, 0);
        Vec3 top = foot.add(0, h, 0);
        float a = 0.8f * grip * fade;
        FxGeometry.cylinder(fog, camPos, foot, top,
                (float) (pitR * 0.72), (float) (pitR * 0.40), SLEEVE_SIDES,
                SAND, SAND_DARK, a, a * 0.5f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 camPos, Vector3f cR, Vector3f cU, float t) {
        if (fade <= 0.03f || rim == null) {
            return;
        }
        drawRimSeam(buffer, camPos, cR, cU);
        drawGrooveLight(buffer, camPos, cR, cU, t);
        drawBands(buffer, camPos);
        drawBite(buffer, camPos, cR, cU, t);
    }

    /** A bright seam along the rim, stronger as the pit opens. */
    private void drawRimSeam(VertexConsumer buffer, Vec3 camPos, Vector3f cR, Vector3f cU) {
        float open = Math.max(mouth, grip);
        if (open <= 0.03f) {
            return;
        }
        float a = 0.45f * open * fade;
        float w = (float) (pitR * 0.05);
        for (int i = 0; i < RIM_POINTS; i++) {
            // An extra 0.02 lift keeps the seam above the dark drift ridge.
            Vec3 p0 = rim[i].add(0, FLOOR_LIFT + 0.02, 0);
            Vec3 p1 = rim[(i + 1) % RIM_POINTS].add(0, FLOOR_LIFT + 0.02, 0);
            FxGeometry.segment(buffer, camPos, cR, cU, p0, p1, w, OCHRE, a);
        }
    }

    /** Pulsing light along each arm. */
    private void drawGrooveLight(VertexConsumer buffer, Vec3 camPos, Vector3f cR, Vector3f cU, float t) {
        float open = Math.max(mouth, grip);
        if (arms == null || open <= 0.03f) {
            return;
        }
        float w = (float) (pitR * 0.05);
        for (int g = 0; g < arms.length; g++) {
            // A 1.9 radian phase step per arm keeps the arms from pulsing together; alpha swings
            // between 0.25 and 0.6 of open times fade.
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.18 + g * 1.9);
            float a = (0.25f + 0.35f * pulse) * open * fade;
            Vec3[] pts = new Vec3[arms[g].length];
            for (int i = 0; i < arms[g].length; i++) {
                pts[i] = arms[g][i].add(0, 0.08, 0);
            }
            FxGeometry.ribbon(buffer, camPos, cR, cU, pts, w * 0.4f, w, OCHRE, PALE, a * 0.3f, a);
        }
    }

    /** Broken rings stacked up the sleeve, turning with the spin. */
    private void drawBands(VertexConsumer buffer, Vec3 camPos) {
        if (grip <= 0.03f) {
            return;
        }
        double h = sleeveHeight() * grip;
        for (int b = 0; b < SLEEVE_BANDS; b++) {
            // Three bands sit at 1/6, 1/2 and 5/6 of the sleeve height with radii 0.67, 0.57 and
            // 0.47 pitR.
            double k = (b + 0.5) / SLEEVE_BANDS;
            double y = pit.y + FLOOR_LIFT + h * k;
            double r = pitR * (0.72 - 0.3 * k);
            // Alternate bands turn the opposite way.
            double lean = turn * ((b % 2 == 0) ? 1.0 : -1.4) + b * 1.1;
            // Alpha falls 0.5, 0.4, 0.3 up the stack.
            float a = (0.5f - b * 0.1f) * grip * fade;
            // The inner loop also runs SLEEVE_BANDS times, drawing three 1.35 radian arcs spaced
            // 2π/3 apart, which leaves a gap of about 0.74 radians between arcs.
            for (int s = 0; s < SLEEVE_BANDS; s++) {
                double from = lean + s * (Math.PI * 2 / SLEEVE_BANDS);
                FxGeometry.ringArcDir(buffer, camPos, pit.x, y, pit.z, UP, (float) r,
                        (float) (pitR * 0.11), from, from + 1.35, OCHRE, a, 16);
                FxGeometry.ringArcDir(buffer, camPos, pit.x, y, pit.z, UP, (float) (r * 0.82),
                        (float) (pitR * 0.05), from + 0.2, from + 1.15, PALE, a * 0.7f, 16);
            }
        }
    }

    /** The flash of the bite: a widening column, a star burst over the pit and shards thrown up from the rim. */
    private void drawBite(VertexConsumer buffer, Vec3 camPos, Vector3f cR, Vector3f cU, float t) {
        if (biteFlash <= 0.04f) {
            return;
        }
        float a = biteFlash * fade;
        // k rises from 0 to 1 as the flash decays, so the column grows from 0.4 to 1.3 sleeve
        // heights and widens from 0.8 to 1.35 pitR while fading.
        float k = 1f - biteFlash;
        Vec3 top = pit.add(0, FLOOR_LIFT, 0);
        FxGeometry.cylinder(buffer, camPos, top, top.add(0, sleeveHeight() * (0.4 + k * 0.9), 0),
                (float) (pitR * (0.8 + k * 0.55)), (float) (pitR * 0.3), SLEEVE_SIDES,
                PALE, OCHRE, 0.5f * a, 0f);
        FxGeometry.starBurst(buffer, camPos, cR, cU, pit.x, pit.y + FLOOR_LIFT + 0.1, pit.z,
                (float) (pitR * 0.55), (float) (pitR * 0.14), ARMS, PALE, OCHRE,
                0.3f * a, t * 0.14f);
        for (int i = 0; i < RIM_POINTS; i++) {
            Vec3 p = rim[i];
            Vec3 out = outward(p);
            Vec3 root = p.add(0, FLOOR_LIFT, 0);
            // Each rim point throws a shard outward and upward whose length and width shrink with
            // biteFlash.
            FxGeometry.shard(buffer, camPos, root,
                    root.add(out.scale(pitR * 0.14 * biteFlash)).add(0, pitR * 0.34 * biteFlash, 0),
                    (float) (pitR * 0.06 * biteFlash), SAND, PALE, 0.65f * a);
        }
    }
}
