package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Baby Doll Eyes: a pink bloom opens at the user's face and a widening gaze cone reaches the
 *  target. When the gaze lands the target cowers under falling motes and puffs, cloud marks are
 *  laid on the ground around it, and the cone then clears from the user's end while the marks fade. */
final class BabyDollEyesFx extends AbstractMoveFx {

    private static final int PINK = 0xFFFF9AD5, HOT = 0xFFFF4FB0, WHITE = 0xFFFFF4FA;
    private static final int CLOUD = 0xFFF2D0E6, SPENT = 0xFFB9AEB4;

    private static final int NOMINAL = 40;        // reference duration in ticks
    private static final int OPEN_N = 2;          // the gaze snaps open
    private static final int HOLD_N = 16;         // end of the held gaze
    private static final int GIVE_N = 20;         // the gaze lands on the target
    private static final int SOFT_N = 28;         // the cone starts to clear
    private static final int SOFT_TRAVEL_N = 8;   // time for the cone to clear

    private static final int STATIONS = 9;        // gaze-cone depth slices
    private static final int DRIFT_MARKS = 14;    // ground marks around the target

    private static final double CONE_NEAR = 0.16; // cone radius at the user, in user extents
    private static final double CONE_FAR = 0.62;  // cone radius at the target, in target extents
    private static final double CONE_OPEN = 1.6;  // minimum far/near radius ratio
    private static final double CONE_TIGHTEN = 0.22; // narrows slightly over the hold
    private static final double BLOOM_SIZE = 0.13; // the bloom at the user's face
    private static final double DRIFT_OUT = 0.85; // mark spread, in target extents
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int openTicks, holdEnd, giveTick, softTick;
    private final float softTravel;

    private final Vec3[] drift = new Vec3[DRIFT_MARKS]; // ground marks; laid once when the gaze lands
    private final float[] driftSize = new float[DRIFT_MARKS];

    private float giveFlash;
    private float memoT = Float.NaN;
    private double memoFar, memoNear;
    private Vec3 memoFace;

    BabyDollEyesFx(Vec3 user, Entity target, Vec3 point, float scale, int durationTicks) {
        super(user, target, point, scale, durationTicks);
        // Every phase tick is beat() of its nominal value, then clamped so the order open <
        // holdEnd < giveTick < softTick still holds on short durations. E.g. duration 40 gives
        // open 2, holdEnd 16, giveTick 20, softTick 28, softTravel 8.
        this.openTicks = Math.max(1, Math.min(beat(OPEN_N), duration / 8));
        this.holdEnd = Math.max(openTicks + 2, Math.min(beat(HOLD_N), duration - 8));
        // giveTick is capped at duration - 5 so the landing and its burst fit before the effect
        // ends. On very short durations this cap wins over holdEnd + 1.
        this.giveTick = Math.min(duration - 5, Math.max(holdEnd + 1, beat(GIVE_N)));
        this.softTick = Math.min(duration - 3, Math.max(giveTick + 2, beat(SOFT_N)));
        // softTravel is at least 3 ticks even when fewer remain, so released() never divides by a
        // tiny span. For duration 40 it is min(8, 40 - 28 - 1) = 8.
        this.softTravel = Math.max(3.0F, Math.min(beat(SOFT_TRAVEL_N), duration - softTick - 1));
    }

    private int beat(final int ticks) {
        // Scales a nominal tick count to this duration, never below 1. E.g. ticks 16 at duration
        // 20 gives round(16 * 20 / 40) = 8.
        return Math.max(1, Math.round(ticks * duration / (float) NOMINAL));
    }

    private static float clamp01(final float x) {
        return x < 0.0F ? 0.0F : Math.min(1.0F, x);
    }

    /** smoothstep on a clamped input */
    private static float ease(final float k) {
        final float e = clamp01(k);
        return e * e * (3.0F - 2.0F * e);
    }

    /** Per-frame derived geometry, memoised by exact frame time. */
    private void frameAt(final float t) {
        // Exact float comparison. The starting NaN never equals t, so the first call always
        // computes. onTick and renderCore pass different times and recompute each other's values.
        if (t == memoT) return;
        memoT = t;
        final AABB posedFar = posedTargetBox();
        final AABB far = posedFar != null ? posedFar : targetBox;
        // Both extents are the largest side of the posed box, so the cone and marks scale with the
        // biggest dimension of each entity.
        memoFar = Math.max(far.getYsize(), Math.max(far.getXsize(), far.getZsize()));
        final AABB posedNear = posedUserBox();
        memoNear = posedNear != null
            ? Math.max(posedNear.getYsize(), Math.max(posedNear.getXsize(), posedNear.getZsize())) : memoFar;
        memoFace = mouth();
    }

    /** how far the gaze has opened, 0 → 1 over the opening ticks */
    private float open(final float t) {
        return ease(t / openTicks);
    }

    /** 0 → 1 as the cone clears */
    private float released(final float t) {
        if (t < softTick) return 0.0F;
        return clamp01((t - softTick) / softTravel);
    }

    private float coneRadius(final double k, final float t) {
        // Shrinks the cone by up to 22% between openTicks and holdEnd. The divisor is at least 1,
        // so openTicks == holdEnd cannot divide by zero.
        final double tighten = 1.0 - CONE_TIGHTEN * ease((t - openTicks) / Math.max(1.0F, (float) (holdEnd - openTicks)));
        final double near = memoNear * CONE_NEAR;
        // Keeps the far end at least 1.6 times the near radius, so a small target still gets a
        // widening cone.
        final double far = Math.max(near * CONE_OPEN, memoFar * CONE_FAR);
        return (float) ((near + (far - near) * k) * tighten * open(t));
    }

    /** a point k along the live gaze */
    private Vec3 coneAt(final double k, final float t) {
        // The cone starts just past the bloom, offset along the aim by the near radius, rather
        // than inside the face.
        final Vec3 from = memoFace.add(dir.scale(coneRadius(0, t) * 1.05F));
        return from.lerp(impactPoint, k);
    }

    private float stationAlpha(final double k, final float t) {
        final float gone = released(t);
        if (gone <= 0) return 1.0F;
        // Station k stays hidden until k is 0.35 past the release front, so the user's end (k = 0)
        // clears first. The target end (k = 1) fades last.
        return clamp01(((float) k - gone) / 0.35F);
    }

    private void layDrift() {
        for (int i = 0; i < DRIFT_MARKS; i++) {
            // The base step is a fixed angular spacing with up to 0.3 rad of jitter, so the marks
            // spread around the target instead of bunching.
            final double a = i * 0.4487989505128276 + rnd.nextDouble() * 0.3;
            // The radius is 45% to 100% of DRIFT_OUT target extents, which keeps marks off the
            // target's centre.
            final double r = memoFar * DRIFT_OUT * (0.45 + rnd.nextDouble() * 0.55);
            // The marks are lifted 0.03 above the ground height so the flat discs don't sit level
            // with the surface.
            drift[i] = groundAt(targetCenter.x + Math.cos(a) * r, targetCenter.z + Math.sin(a) * r).add(0, 0.03, 0);
            driftSize[i] = (float) (memoFar * (0.1 + rnd.nextDouble() * 0.1));
        }
    }

    /** Opening burst, motes along the cone, the landing burst, then slow motes rising off the marks. */
    @Override
    protected void onTick() {
        // Refreshes the memoised geometry at integer tick time before the phases below read
        // memoFace, memoNear and memoFar.
        frameAt(age);

        // ---- 1) SNAP OPEN: chimes and a burst of motes at the user's face ----
        if (age == 1) {
            sound(memoFace, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 1.7F);
            sound(memoFace, SoundEvents.NOTE_BLOCK_HARP.value(), 0.38F, 1.8F);
            sound(memoFace, SoundEvents.ALLAY_ITEM_GIVEN, 0.3F, 1.4F);
            for (int i = 0; i < 12; i++) {
                final Vec3 at = memoFace.add(dir.scale(memoNear * BLOOM_SIZE * 0.6))
                    .add(jitter(memoNear * BLOOM_SIZE * 0.8));
                mote(at, dir.scale(0.020 + rnd.nextDouble() * 0.018).add(jitter(0.010)),
                    16 + rnd.nextInt(8), 0.045F * scale, PINK, WHITE, 0.0F, 0.950F);
            }
        }

        // the user braces, building over the hold
        if (age <= holdEnd) {
            // The brace ramps from 0.45 to 0.9 over the hold. holdEnd is at least openTicks + 2,
            // so the division is safe.
            braceSelf(0.45F + 0.45F * clamp01(age / (float) holdEnd));
        }

        // ---- 2) THE HELD GAZE: motes travel down the cone toward the target, turning
        // from cloud to pink ----
        if (age > openTicks && age < giveTick) {
            for (int i = 0; i < 2; i++) {
                final double k = 0.15 + rnd.nextDouble() * 0.7;
                final Vec3 axis = coneAt(k, age);
                final double a = rnd.nextDouble() * Math.PI * 2.0;
                final double r = coneRadius(k, age) * (0.4 + rnd.nextDouble() * 0.6);
                final Vec3 at = axis.add(aroundAim(a).scale(r));
                mote(at, dir.scale(0.05 + rnd.nextDouble() * 0.04).add(jitter(0.008)),
                    12 + rnd.nextInt(7), 0.038F * scale, CLOUD, PINK, 0.0F, 0.955F);
            }
            if (age % 6 == 0) {
                sound(coneAt(0.5, age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.22F, 1.45F + rnd.nextFloat() * 0.25F);
            }
        }

        // ---- 3) THE GAZE LANDS: the target cowers, motes and puffs fall off its body and
        // the ground marks are laid ----
        if (age == giveTick) {
            giveFlash = 1.0F;
            // Called once, at giveTick. Until then drift[0] is null, which keeps both the rising
            // motes and renderDark idle.
            layDrift();
            strikeTarget(0.4F, React.COWER);
            sound(ground(), SoundEvents.WOOL_FALL, 0.42F, 0.82F);
            sound(ground(), SoundEvents.BONE_MEAL_USE, 0.34F, 0.9F);
            sound(ground(), SoundEvents.SPORE_BLOSSOM_BREAK, 0.30F, 1.15F);
            for (int i = 0; i < 26; i++) {
                mote(onTargetBody(), new Vec3(0, -0.018 - rnd.nextDouble() * 0.020, 0).add(jitter(0.024)),
                    24 + rnd.nextInt(14), 0.046F * scale, rnd.nextInt(3) == 0 ? SPENT : PINK,
                    CLOUD, 0.0055F, 0.940F);
            }
            for (int i = 0; i < 8; i++) {
                puff(onTargetBody(), new Vec3(0, -0.020, 0).add(jitter(0.018)),
                    24 + rnd.nextInt(12), (float) (memoFar * 0.17), 0.026F,
                    CLOUD, 0.32F, 0.0035F, 0.945F);
            }
        }

        // ---- 4) AFTER THE LANDING: motes keep falling off the target's body ----
        if (age > giveTick && age < softTick) {
            braceSelf(0.60F);
            if ((age % 2) == 0) {
                mote(onTargetBody(), new Vec3(0, -0.016 - rnd.nextDouble() * 0.016, 0).add(jitter(0.018)),
                    22 + rnd.nextInt(10), 0.040F * scale, SPENT, CLOUD, 0.005F, 0.945F);
            }
        }

        // ---- 5) THE LIFT: the cone starts to clear ----
        if (age == softTick) {
            braceSelf(0.35F);
            sound(memoFace, SoundEvents.SPORE_BLOSSOM_BREAK, 0.28F, 1.35F);
            sound(ground(), SoundEvents.SNOW_PLACE, 0.26F, 1.05F);
        }

        // ---- 6) AFTERWARD: motes rising off random ground marks ----
        if (age > softTick) {
            braceSelf(0.20F);
            // The null check matters if the effect reaches this phase without having run the
            // giveTick branch.
            if ((age % 3) == 0 && drift[0] != null) {
                final int i = rnd.nextInt(DRIFT_MARKS);
                mote(drift[i].add(jitter(driftSize[i] * 0.7)).add(0, 0.04, 0),
                    new Vec3(0, 0.016 + rnd.nextDouble() * 0.014, 0).add(jitter(0.006)),
                    16 + rnd.nextInt(8), 0.034F * scale, CLOUD, SPENT, -0.001F, 0.970F);
            }
        }

        // The landing flash decays 13% per tick: after 5 ticks it is about 0.5, after 17 about
        // 0.09.
        giveFlash *= 0.87F;
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        frameAt(t);
        drawBloom(buffer, cam, camLeft, camUp, t);
        drawCone(buffer, cam, camLeft, camUp, t);
    }

    /** the bloom at the user's face: a pink-to-white hemisphere facing the aim, a spark and a ring */
    private void drawBloom(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                           final Vector3f camUp, final float t) {
        final float o = open(t);
        final float shed = 1.0F - released(t) * 0.85F;
        final float alpha = 0.80F * o * shed * fade;
        // Skipping drawing at near-zero alpha avoids emitting invisible geometry.
        if (alpha <= 0.02F) return;
        final float r = (float) (memoNear * BLOOM_SIZE) * scale;
        final Vec3 at = memoFace.add(dir.scale(r * 1.05F));
        FxGeometry.sphereBand(buffer, cam, at, dir, r, -((float) Math.PI) / 2.0F, ((float) Math.PI) / 2.0F, 2, 12,
            PINK, WHITE, alpha * 0.55F, alpha * 0.80F);
        FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.15F, WHITE, PINK, alpha * 0.75F);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.45F, r * 0.30F,
            HOT, alpha * 0.50F, 18);
    }

    /** the gaze cone: discs at each depth station facing the aim, joined by tubes; discs go
     *  white to pink along the cone. Stations fade out from the user's end as the cone clears */
    private void drawCone(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft,
                          final Vector3f camUp, final float t) {
        final float o = open(t);
        if (o <= 0.02F) return;
        Vec3 prev = null;
        float prevR = 0.0F, prevA = 0.0F;
        for (int i = 0; i < STATIONS; i++) {
            // k runs from 0 at the user to 1 at the target over the 9 stations.
            final double k = i / (double) (STATIONS - 1);
            final float a = stationAlpha(k, t) * o;
            // Clearing prev means no tube bridges across a hidden station, so cleared segments
            // leave no connector behind.
            if (a <= 0.01F) { prev = null; continue; }
            final Vec3 at = coneAt(k, t);
            final float r = coneRadius(k, t);
            final int core = FxGeometry.lerpColor(WHITE, PINK, (float) k);
            // Rings grow more opaque toward the target, from 0.30 to 0.62 of the station alpha.
            final float ring = (0.30F + 0.32F * (float) k) * a * fade;
            FxGeometry.disc(buffer, cam, at, dir, r, 18, core, CLOUD, ring * 0.45F, ring * 0.10F);
            if (prev != null) {
                FxGeometry.cylinder(buffer, cam, prev, at, prevR, r, 18,
                    PINK, FxGeometry.lerpColor(PINK, CLOUD, (float) k), prevA * 0.28F, ring * 0.28F);
            }
            prev = at;
            prevR = r;
            prevA = ring;
        }
        // the ring and spark at the target end, flaring when the gaze lands
        final float hide = stationAlpha(1.0, t) * o;
        if (hide > 0.02F) {
            final float r = coneRadius(1.0, t);
            final Vec3 at = coneAt(1.0, t);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * (1.0F + giveFlash * 0.7F), r * 0.18F,
                HOT, (0.40F + 0.45F * giveFlash) * hide * fade, 22);
            FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * (0.35F + giveFlash * 0.40F), WHITE, PINK, (0.30F + 0.45F * giveFlash) * hide * fade);
        }
    }

    /** the ground marks around the target: flat discs that fade in after the gaze lands and
     *  fade out, shifting from cloud to spent, once the cone clears */
    @Override
    protected void renderDark(final VertexConsumer fog, final Vec3 cam, final Vector3f camLeft,
                              final Vector3f camUp, final float t) {
        if (drift[0] == null) return;
        // The marks fade in over 5 ticks after giveTick. Before giveTick, ease clamps the negative
        // input to 0.
        final float in = ease((t - giveTick) / 5.0F);
        // The fade-out span is the rest of the duration, but at least 6 ticks, so a late softTick
        // still fades gradually.
        final float out = t < softTick ? 1.0F : clamp01(1.0F - (t - softTick) / Math.max(6.0F, duration - softTick));
        final float alpha = 0.46F * in * out * fade;
        if (alpha <= 0.02F) return;
        for (int i = 0; i < DRIFT_MARKS; i++) {
            final Vec3 at = drift[i];
            // Each mark grows from 55% to full size as it fades in.
            final float r = driftSize[i] * (0.55F + 0.45F * in) * scale;
            FxGeometry.disc(fog, cam, at, UP, r, 14, FxGeometry.lerpColor(CLOUD, SPENT, 1.0F - out), SPENT, alpha, alpha * 0.10F);
        }
    }
}
