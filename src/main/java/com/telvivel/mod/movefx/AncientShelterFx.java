package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * ancient shelter - living bamboo walls.
 *
 * nine slender leaves rise out of the ground in a staggered ring around the
 * caster, then spin up and roll inward while they shed motes and dust. a smoke
 * curtain then veils the ring, the wall holds while the spin eases, and the
 * leaves keep glinting and hazing until the effect ends.
 */
final class AncientShelterFx extends AbstractSelfFx {

    // ===== palette (packed ARGB) =====
    private static final int WHITE   = 0xFFFFFFFF;
    private static final int SILVER  = 0xFFE1E8EE;   // bamboo edge
    private static final int STEEL   = 0xFF9FB2C2;   // bamboo body
    private static final int GUNMETAL = 0xFF55636F;  // vertical stone grain
    private static final int DUST    = 0xFF4A4A4A;

    // ===== authored times on a 50-tick choreography =====
    private static final int AUTHORED = 50;
    private static final int SETTLE_AUTHORED = 8;  // gather ring + first charge
    private static final int LIFT_AUTHORED = 10;   // leaves begin to pull out
    private static final int LIFT_STEP_AUTHORED = 2; // staggered emergence
    private static final int RISE_AUTHORED = 4;    // each leaf's climb
    private static final int SPIN_AUTHORED = 26;   // full wind and acceleration
    private static final int ROLL_AUTHORED = 8;    // leaves roll inward
    private static final int VEIL_AUTHORED = 34;   // smoke curtain is laid
    private static final int VEIL_RISE_AUTHORED = 6; // smoke surface thickens
    private static final int HOLD_AUTHORED = 44;   // spin eases, shelter holds

    // ===== living form =====
    private static final int LEAVES = 9;
    private static final int LEAF_SLICES = 3;
    private static final int CURTAIN_POINTS = 18;
    private static final double RING_OUT = 0.30;        // ring radius off the body, of body reach
    private static final double LEAF_HEIGHT = 0.52;     // of body reach
    private static final double LEAF_WIDTH = 0.19;      // of body reach, capped by the ring gap
    private static final double LEAF_TAPER = 0.46;      // tip width as a fraction of the root
    private static final double[] LEAF_STATION = { 0.14, 0.40, 0.66 };
    private static final double LEAF_BOB = 0.03;        // bob of each station, of body reach
    private static final double ROLL_MAX = Math.toRadians(62);
    private static final double CURTAIN_IN = 0.86;     // pulled in at the veil
    private static final double CURTAIN_HEIGHT = 0.34;

    private static final float SPIN_SLOW = 0.030f;     // rad/tick, gathering
    private static final float SPIN_FAST = 0.165f;     // rad/tick, full wind
    private static final float SPIN_KEEP = 0.075f;     // rad/tick, final guard
    private static final float SPIN_EASE = 0.18f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Leaf {
        Vec3 root;      // ground foot while hidden
        int station;    // which of the vertical stations it rows the wall at
        double phase;   // own breath
        double lean;    // little extra roll so no two leaves match
    }

    private final Leaf[] leaves = new Leaf[LEAVES];
    private final Vec3[] curtain = new Vec3[CURTAIN_POINTS];

    private float angle;          // accumulated ring turn
    private float spinRate = SPIN_SLOW;
    private float veilFlash;      // shared material flash when the wall makes
    private float memoT = Float.NaN;
    private Vec3 memoGround;      // caster's stance
    private double memoReach;     // body reach (length)
    private double memoRing;      // current ring radius
    private double memoLeafHeight;
    private double memoLeafHalf;
    private double memoRoll;      // inward roll

    private final int settleEnd;
    private final int liftStart;
    private final int liftStep;
    private final int riseTicks;
    private final int spinTick;
    private final float rollTicks;
    private final int veilTick;
    private final float veilRise;
    private final int holdTick;

    AncientShelterFx(Entity caster, Vec3 at, float size, int life) {
        super(caster, at, size, life);
        // Every stage tick is an authored tick scaled to the real duration, then clamped so stages
        // keep their order; settle ends by tick 2 at the earliest and never past a fifth of the
        // effect.
        settleEnd = Math.max(2, Math.min(beat(SETTLE_AUTHORED), duration / 5));
        // Lifting starts at least one tick after settle ends, so the first leaf never lifts while
        // the caster is still gathering.
        liftStart = Math.max(settleEnd + 1, Math.min(beat(LIFT_AUTHORED), duration / 4));
        riseTicks = Math.max(2, beat(RISE_AUTHORED));
        // Ticks left for staggering the leaves after the first lift, one rise and a ten-tick tail;
        // floored at 8 so a short effect still spaces its leaves.
        int room = Math.max(8, duration - liftStart - riseTicks - 10);
        // With duration 50 this is 2 ticks between leaves, so the ninth leaf lifts 16 ticks after
        // the first; shorter effects compress the stagger down to one tick.
        liftStep = Math.max(1, Math.min(beat(LIFT_STEP_AUTHORED), room / (LEAVES - 1)));
        // The last leaf must still have a complete visible arc before full wind.
        int lastLift = liftStart + liftStep * (LEAVES - 1);
        // Full wind never starts before the last leaf lifts, even if that runs past the authored
        // tick or the ten-tick tail.
        spinTick = Math.max(lastLift, Math.min(beat(SPIN_AUTHORED), duration - 10));
        // Kept as a float so the roll and wind fractions divide without integer truncation.
        rollTicks = Math.max(2, Math.min(beat(ROLL_AUTHORED), duration - spinTick - 4));
        // The veil comes at least two ticks after the wind, yet no later than four ticks before
        // the end; on very short effects the end cap wins.
        veilTick = Math.min(duration - 4, Math.max(spinTick + 2, beat(VEIL_AUTHORED)));
        veilRise = Math.max(2, Math.min(beat(VEIL_RISE_AUTHORED), duration - veilTick - 2));
        // The hold waits for the veil to finish rising but stays inside the last tick, so the hold
        // branch runs at least once whenever the effect lasts that long.
        holdTick = Math.min(duration - 1, Math.max(veilTick + (int) veilRise, beat(HOLD_AUTHORED)));
    }

    private int beat(int authored) {
        // The float divide keeps the fraction, e.g. duration 30 and 26 authored gives 15.6,
        // rounded to 16; never below 1, so no stage collapses onto tick 0.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Smoothstep on the clamped input: 0 at 0, 0.5 at 0.5, 1 at 1, flat at both ends, so each
     * stage starts and stops without a jump.
     */
    private static float ease(float k) {
        float c = clamp01(k);
        return c * c * (3f - 2f * c);
    }

    /** Re-memo the render frame; recomputed only when t changes. */
    private void frameAt(float t) {
        // Tick and render each call this many times per frame; comparing t skips the box and
        // ground lookups after the first call. NaN never equals itself, so the first call always
        // computes.
        if (t == memoT) return;
        memoT = t;
        memoGround = casterGround();
        AABB b = posedUserBox();
        // Falls back to the plain body box when there is no posed box.
        if (b == null) b = body();
        // Reach is the longest side of the box, so every size, height and width below scales with
        // the caster.
        memoReach = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // Half the horizontal width puts the ring at the body's edge, then RING_OUT of reach
        // pushes it outward.
        memoRing = Math.max(b.getXsize(), b.getZsize()) * 0.5 + memoReach * RING_OUT;
        memoLeafHeight = memoReach * LEAF_HEIGHT;
        // The ring circumference split over nine leaves, trimmed to 92%, caps the width so
        // neighbouring leaves never overlap on a small ring.
        memoLeafHalf = Math.min(memoReach * LEAF_WIDTH,
                memoRing * Math.PI / LEAVES * 0.92); // never wider than an arc can hold
        // Negative before the wind starts, so the ease holds the roll at 0 until spinTick.
        memoRoll = ROLL_MAX * ease((t - spinTick) / rollTicks);
    }

    private int liftTick(int i) { return liftStart + i * liftStep; }

    private float risen(int i, float t) {
        if (leaves[i] == null) return 0f;
        return ease((t - liftTick(i)) / riseTicks);
    }

    private float veil(float t) {
        if (t < veilTick) return 0f;
        return ease((t - veilTick) / veilRise);
    }

    // ================================================================== at birth

    private void liftLeaf(int i) {
        frameAt(age);
        // Uses the ring's current turn, so a late leaf rises at its own slot of the spinning ring
        // instead of where slot i sat at the start.
        double a = angle + (Math.PI * 2 / LEAVES) * i;
        Leaf lf = new Leaf();
        // root in the crack it came from: on the ring, on the stone
        lf.root = groundAt(memoGround.x + Math.cos(a) * memoRing,
                memoGround.z + Math.sin(a) * memoRing);
        // Stations cycle 0, 1, 2 around the ring, so neighbouring leaves stand at different
        // heights.
        lf.station = i % LEAF_STATION.length;
        lf.phase = rnd.nextDouble() * Math.PI * 2;
        // A random extra roll of up to about ±0.125 rad, added to the shared roll.
        lf.lean = (rnd.nextDouble() - 0.5) * 0.25;
        leaves[i] = lf;
    }

    /** leaf root at time t: its own gentle breath, eased along the ring's turn. */
    private Vec3 leafFoot(int i, float t) {
        frameAt(t);
        Leaf lf = leaves[i];
        // A leaf that has not lifted yet sits at the caster's stance.
        if (lf == null) return memoGround;
        // Extrapolates the turn between ticks with the current rate, so rendering between ticks
        // moves smoothly.
        double a = angle + (t - age) * spinRate + (Math.PI * 2 / LEAVES) * i;
        double h = memoGround.y + memoReach * LEAF_STATION[lf.station]
                + Math.sin(t * 0.11 + lf.phase) * memoReach * LEAF_BOB;
        Vec3 station = new Vec3(memoGround.x + Math.cos(a) * memoRing, h,
                memoGround.z + Math.sin(a) * memoRing);
        // rise from the crack to its station on the turning ring
        return lf.root.lerp(station, risen(i, t));
    }

    /** the leaf's width axis: tangent to the ring, rolled outward by the spin
     *  roll plus the leaf's own lean. */
    private Vec3 leafWidthAxis(int i, Vec3 foot, float t) {
        frameAt(t);
        Vec3 out = new Vec3(foot.x - memoGround.x, 0, foot.z - memoGround.z);
        // A foot on the centre axis has no outward direction; the +X fallback keeps normalize from
        // dividing by zero.
        out = out.lengthSqr() > 1.0e-6 ? out.normalize() : new Vec3(1, 0, 0);
        Vec3 tang = new Vec3(-out.z, 0, out.x);
        double th = memoRoll + (leaves[i] == null ? 0 : leaves[i].lean);
        // At zero roll the width runs along the ring's tangent; at ROLL_MAX (62°) it turns mostly
        // outward.
        return tang.scale(Math.cos(th)).add(out.scale(Math.sin(th)));
    }

    /** a point on one blade edge: k 0 (root) -> 1 (tip), side -1/+1 for the two
     *  wound edges of the bamboo. */
    private Vec3 leafEdge(int i, int side, double k, float t) {
        Vec3 foot = leafFoot(i, t);
        Vec3 w = leafWidthAxis(i, foot, t);
        // taper: full width at the root, narrowing toward the cut tip
        double hw = memoLeafHalf * (1 - 0.54 * k);
        // Height grows with the same rise fraction as the foot, so the blade starts flat and
        // stands up as it climbs.
        double h = memoLeafHeight * risen(i, t);
        return foot.add(w.scale(hw * side)).add(0, h * k, 0);
    }

    private Vec3 outward(Vec3 at) {
        Vec3 out = new Vec3(at.x - memoGround.x, 0, at.z - memoGround.z);
        return out.lengthSqr() > 1.0e-6 ? out.normalize() : new Vec3(1, 0, 0);
    }

    /** the finished wall, laid once as the veil rises: a closed ring of ground
     *  points just inside the leaves. */
    private void layCurtain() {
        frameAt(age);
        // 86% of the ring radius puts the curtain just inside the leaves; the points are fixed
        // once laid and do not follow the spin.
        double r = memoRing * CURTAIN_IN;
        for (int i = 0; i < CURTAIN_POINTS; i++) {
            double a = (Math.PI * 2 / CURTAIN_POINTS) * i;
            curtain[i] = groundAt(memoGround.x + Math.cos(a) * r,
                    memoGround.z + Math.sin(a) * r).add(0, 0.02, 0);
        }
    }

    private void throwHaze(int n) {
        frameAt(age);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Between 75% and 115% of the ring radius, so the haze straddles the wall.
            double r = memoRing * (0.75 + rnd.nextDouble() * 0.4);
            Vec3 at = groundAt(memoGround.x + out.x * r, memoGround.z + out.z * r)
                    .add(0, memoReach * (0.1 + rnd.nextDouble() * 0.55), 0);
            // the dust blooms outward: a travelling veil, not a ground disc
            puff(at, out.scale(0.035 + rnd.nextDouble() * 0.05)
                            .add(0, 0.045 + rnd.nextDouble() * 0.04, 0),
                    26 + rnd.nextInt(14), (float) (memoReach * 0.24),
                    0.028f, DUST, 0.44f, 0.0045f, 0.93f);
        }
    }

    // ==================================================================== tick

    @Override
    protected void onTick() {
        frameAt(age);
        if (age == 1) {
            sound(memoGround, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.55f, 0.62f);
            sound(memoGround, SoundEvents.GRAVEL_BREAK, 0.40f, 0.58f);
        }

        // ---- the spin: slow gather, hard wind, held guard, then release churn.
        float target = age < spinTick ? SPIN_SLOW
                : (age < holdTick ? SPIN_FAST : SPIN_KEEP);
        // The rate moves 18% of the way to the target each tick, so the changes from slow to fast
        // and fast to guard ease rather than snap.
        spinRate += (target - spinRate) * SPIN_EASE;
        angle += spinRate;

        // ---- settle: gather in while dust stirs around the caster.
        if (age <= settleEnd) {
            // Rises from 0.45 to 0.9 as settle goes on; settleEnd is at least 2, so the divide is
            // safe.
            gatherSelf(0.45f + 0.45f * ((float) age / settleEnd));
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = memoRing * (0.40 + rnd.nextDouble() * 0.7);
            Vec3 at = groundAt(memoGround.x + Math.cos(a) * r, memoGround.z + Math.sin(a) * r).add(0, 0.05, 0);
            puff(at, new Vec3(Math.cos(a) * 0.05, 0.03, Math.sin(a) * 0.05),
                    24 + rnd.nextInt(10), (float) (memoReach * 0.17),
                    0.020f, DUST, 0.32f, 0.0060f, 0.92f);
            if (age % 3 == 0) sound(memoGround, SoundEvents.GRAVEL_STEP, 0.28f, 0.62f + rnd.nextFloat() * 0.2f);
        }

        // ---- each leaf rows out of its crack
        for (int i = 0; i < LEAVES; i++) {
            // Each leaf lifts exactly once, on its own tick; the effects below read leaves[i],
            // which liftLeaf has just set.
            if (age == liftTick(i)) {
                liftLeaf(i);
                Vec3 at = leaves[i].root;
                sound(at, SoundEvents.CHAIN_BREAK, 0.42f, 0.72f + i * 0.045f);
                sound(at, SoundEvents.STONE_BREAK, 0.34f, 0.66f + i * 0.035f);
                traumaNear(0.035f, 14);
                // stone pries loose under it: dust curls up and away
                for (int k = 0; k < 4; k++) {
                    Vec3 d = jitter(memoReach * 0.05);
                    puff(at.add(d).add(0, 0.06, 0),
                            jitter(0.035).add(0, 0.055 + rnd.nextDouble() * 0.04, 0),
                            22 + rnd.nextInt(10), (float) (memoReach * 0.16),
                            0.025f, DUST, 0.36f, 0.0055f, 0.925f);
                }
                for (int k = 0; k < 3; k++) {
                    mote(at.add(jitter(memoReach * 0.05)).add(0, 0.05, 0),
                            jitter(0.05).add(0, 0.09 + rnd.nextDouble() * 0.05, 0),
                            12 + rnd.nextInt(8), 0.040f * scale,
                            SILVER, STEEL, 0.011f, 0.94f);
                }
            }
        }

        // ---- hold: pulled close to guard the body while it gathers itself
        if (age > settleEnd && age < spinTick) gatherSelf(0.85f);

        // ---- the wind builds. The stone is not pulled into a dome; the living
        // stalks stand and only rotate their long axes of resistance.
        if (age == spinTick) {
            sound(memoGround, SoundEvents.CHAIN_PLACE, 0.48f, 0.78f);
            sound(memoGround, SoundEvents.COPPER_BULB_TURN_ON, 0.35f, 0.90f);
        }
        if (age >= spinTick && age < veilTick) {
            braceSelf(0.85f);
            if (age % 3 == 0) {
                // Wind goes from 0 to 1 over the roll, raising the hit pitch as the leaves turn.
                float wind = clamp01((age - spinTick) / rollTicks);
                sound(memoGround, SoundEvents.COPPER_HIT, 0.26f, 0.92f + wind * 0.60f);
            }
            // motes birth at the leaf edges and cast off along the bamboo, not
            // a perfect shell scraping around the player.
            for (int i = 0; i < LEAVES; i++) if (leaves[i] != null) {
                // About one leaf in three sheds a mote each tick, which keeps the count low and
                // uneven.
                if (rnd.nextInt(3) != 0) continue;
                Vec3 at = leafEdge(i, rnd.nextBoolean() ? 1 : -1, 0.55 + rnd.nextDouble() * 0.45, age);
                mote(at, outward(at).scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                        9 + rnd.nextInt(6), 0.038f * scale, SILVER, WHITE, 0f, 0.93f);
            }
        }

        // ---- veil: the curtain is laid and smoke finishes the volume.
        if (age == veilTick) {
            veilFlash = 1f;
            // Runs only on veilTick; the track and curtain check curtain[0] and draw nothing until
            // this point.
            layCurtain();
            braceSelf(1.0f);
            sound(memoGround, SoundEvents.NETHERITE_BLOCK_PLACE, 0.68f, 0.58f);
            sound(memoGround, SoundEvents.BREEZE_WHIRL, 0.50f, 0.70f);
            sound(memoGround, SoundEvents.FIRE_EXTINGUISH, 0.40f, 0.62f);
            traumaNear(0.12f, 22);
            throwHaze(18); // the instant blast, knocking the air outward
        }
        if (age > veilTick && age < holdTick) {
            braceSelf(0.75f);
            if (age % 2 == 0) throwHaze(3);
            if (age % 5 == 0) sound(memoGround, SoundEvents.SAND_STEP, 0.22f, 0.58f + rnd.nextFloat() * 0.18f);
        }

        // ---- hold: the finished wall stands; a breath of stone and a soft
        // mechanical settle as the wind eases to the guard.
        if (age == holdTick) {
            braceSelf(0.55f);
            sound(memoGround, SoundEvents.IRON_GOLEM_REPAIR, 0.55f, 0.88f);
            sound(memoGround, SoundEvents.CHAIN_PLACE, 0.34f, 0.80f);
        }
        if (age > holdTick) {
            braceSelf(0.40f);
            if (age % 6 == 0) {
                int i = rnd.nextInt(LEAVES);
                if (leaves[i] != null) {
                    Vec3 at = leafEdge(i, 1, 0.8, age);
                    sound(at, SoundEvents.CHAIN_HIT, 0.22f, 1.55f + rnd.nextFloat() * 0.25f);
                    mote(at, jitter(0.02).add(0, 0.03, 0), 12 + rnd.nextInt(6),
                            0.042f * scale, WHITE, SILVER, 0f, 0.95f);
                }
            }
            if (age % 4 == 0) throwHaze(1);
        }

        // Decays after every tick, so the flash that starts at 1 on the veil falls below the 0.04
        // disc cutoff after about 21 ticks.
        veilFlash *= 0.86f;
    }

    // ================================================================== render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        frameAt(t);
        drawRims(buffer, cam, camLeft, camUp, t);
        drawTrack(buffer, cam, camLeft, camUp, t);
        if (veilFlash > 0.04f) {
            // a brief shock ring on the ground when the wall forms.
            FxGeometry.disc(buffer, cam,
                    new Vec3(memoGround.x, memoGround.y + 0.03, memoGround.z),
                    UP, (float) (memoRing * (1.0 + (1f - veilFlash) * 1.2)), 24,
                    SILVER, STEEL, 0.26f * veilFlash * fade, 0);
        }
    }

    /** each leaf as a tapered blade outline: a bright cut edge, a dimmer
     *  wound edge, the tip line and a spark at the tip. */
    private void drawRims(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp, float t) {
        float hidden = veil(t);
        float w = (float) (memoReach * 0.040) * scale;
        for (int i = 0; i < LEAVES; i++) {
            if (leaves[i] == null) continue;
            float g = risen(i, t);
            if (g <= 0.02f) continue;
            // As the veil rises it dims the rims by up to 62%, so the smoke reads as in front of
            // the leaves.
            float alpha = (0.55f + 0.35f * veilFlash) * g * (1f - hidden * 0.62f) * fade;
            if (alpha <= 0.02f) continue;

            Vec3 f0 = leafEdge(i, -1, 0, t);
            Vec3 f1 = leafEdge(i, 1, 0, t);
            Vec3 c0 = leafEdge(i, -1, 1, t);
            Vec3 c1 = leafEdge(i, 1, 1, t);
            FxGeometry.segment(buffer, cam, camLeft, camUp, f1, c1, w * 1.5f,
                    FxGeometry.lerpColor(SILVER, WHITE, veilFlash), alpha); // bright cut edge
            FxGeometry.segment(buffer, cam, camLeft, camUp, f0, c0, w,
                    STEEL, alpha * 0.72f);                        // protected wound edge
            FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1, w * 1.1f,
                    SILVER, alpha * 0.85f);                       // blunt tip
            Vec3 tip = c1.lerp(c0, 0.18);
            FxGeometry.spark(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                    (float) (memoReach * 0.055) * scale, WHITE, SILVER,
                    alpha * 0.55f);                               // the cut shines
        }
    }

    /** a thin stone track knitted between the curtain points; a lit stretch
     *  follows the ring's turn, reinforcing that the wall lives. */
    private void drawTrack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        if (curtain[0] == null) return;
        // The track fades in over five ticks from the veil, apart from the veil's own rise time.
        float in = clamp01((t - veilTick) / 5f);
        float alpha = 0.38f * in * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (memoReach * 0.05) * scale;
        // The current turn as a position in curtain-point units, so the lit stretch runs with the
        // leaves.
        double lead = ((angle + (t - age) * spinRate) / (Math.PI * 2)) * CURTAIN_POINTS;
        for (int i = 0; i < CURTAIN_POINTS; i++) {
            Vec3 a = curtain[i];
            Vec3 b = curtain[(i + 1) % CURTAIN_POINTS];
            // Double modulo keeps the distance in 0 up to 18 even when i - lead is negative.
            double d = ((i - lead) % CURTAIN_POINTS + CURTAIN_POINTS) % CURTAIN_POINTS;
            // Only the three segments just ahead of the lead light up, brightest at the lead.
            float lit = d < 3 ? 1f - (float) d / 3f : 0f;
            FxGeometry.segment(buffer, cam, camLeft, camUp, a, b,
                    w * (1f + lit * 0.9f),
                    FxGeometry.lerpColor(STEEL, WHITE, lit), alpha * (0.65f + 0.65f * lit));
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        frameAt(t);
        drawLeaves(fog, cam, t);
        drawCurtain(fog, cam, t);
    }

    /** one translucent bamboo surface: its stations darken at the root and brighten
     *  only at the cut tip, giving living material depth instead of a paint strip. */
    private void drawLeaves(VertexConsumer fog, Vec3 cam, float t) {
        for (int i = 0; i < LEAVES; i++) {
            if (leaves[i] == null) continue;
            float g = risen(i, t);
            if (g <= 0.02f) continue;
            float alpha = 0.90f * g * fade;
            for (int s = 0; s < LEAF_SLICES; s++) {
                // Three slices from root to tip, each shaded from gunmetal toward steel by height.
                double k0 = s / (double) LEAF_SLICES, k1 = (s + 1) / (double) LEAF_SLICES;
                Vec3 p00 = leafEdge(i, -1, k0, t), p01 = leafEdge(i, 1, k0, t);
                Vec3 p11 = leafEdge(i, 1, k1, t), p10 = leafEdge(i, -1, k1, t);
                int c0 = FxGeometry.lerpColor(GUNMETAL, STEEL, (float) k0);
                int c1 = FxGeometry.lerpColor(GUNMETAL, STEEL, (float) k1);
                FxGeometry.quadShaded(fog, cam,
                        p00.x, p00.y, p00.z, c0, alpha, p01.x, p01.y, p01.z, c0, alpha,
                        p11.x, p11.y, p11.z, c1, alpha, p10.x, p10.y, p10.z, c1, alpha);
            }
        }
    }

    /** the veil: smoke thickens the wall between the curtain points into one
     *  dense, drifting surface. */
    private void drawCurtain(VertexConsumer fog, Vec3 cam, float t) {
        if (curtain[0] == null) return;
        float v = veil(t);
        if (v <= 0.02f) return;
        // The curtain's height grows with the veil fraction, to 34% of reach at full.
        float h = (float) (memoReach * CURTAIN_HEIGHT * v);
        float alpha = 0.66f * v * fade;
        for (int i = 0; i < CURTAIN_POINTS; i++) {
            Vec3 a = curtain[i], b = curtain[(i + 1) % CURTAIN_POINTS];
            FxGeometry.wall(fog, cam, a, b, h, GUNMETAL, DUST, alpha, alpha * 0.18f);
        }
    }

}
