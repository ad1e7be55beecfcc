package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Target Foresight, a single scan in several phases:
 *   1. LOCK: a sight line reaches the target and brackets close around its
 *      (posed) box.
 *   2. CONTOUR: rings are written slice by slice up the target's height,
 *      with a sweep plane riding the write wave.
 *   3. STRIP: the brackets flash, motes rise off the body and spines link
 *      the rings, until a final mark sound.
 */
final class ForesightFx extends AbstractMoveFx {
    private static final int PLAIN_WHITE = 0xFFFFFFFF;
    private static final int WARM_WHITE = 0xFFFFF4E2;
    private static final int PALE_TRAIL = 0xFFFFE9A8;
    private static final int GOLD = 0xFFFFC53A;           // corner accent only
    private static final int SHROUD = 0xFF6A6E78;

    private static final int NOMINAL = 46;
    private static final int FIX_N = 9;          // end of the lock phase
    private static final int SWEEP_N = 24;       // end of the contour sweep
    private static final int STRIP_N = 34;       // the strip
    private static final int MARK_N = 42;        // final mark
    private static final int SLICES = 9;
    private static final int RING_SIDES = 18;
    private static final int MAX_POSES = 4;
    private static final float STAMP_W = 0.26F;   // of span (bracket arms)
    private static final float STAMP_COLLAPSE = 1.3F; // extra fling before the lock seats
    private static final float LINK_N = 0.06F;    // of span, how far the strip flash pulls the brackets in
    private static final double HALO = 0.9;       // brackets hug the box corners
    private static final double RING_GAP = 0.10;  // ring clearance, of span
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int fixEnd, sweepStart, sweepEnd, stripTick, markTick;
    private float biteFlash;  // 1→0 pulse over the strip, bites the brackets
    private float lock;

    // Per-frame memo: the frame is a pure function of the animated box, so
    // it is solved once per partial tick.
    private float memoT = Float.NaN;
    private net.minecraft.world.phys.AABB memoBox;
    private double memoHalfX, memoHalfZ, memoFloor;

    ForesightFx(Vec3 source, Entity target, Vec3 freeze, float scale, int ticks) {
        super(source, target, freeze, scale, ticks);
        fixEnd = Math.max(4, beat(FIX_N));
        sweepStart = fixEnd;
        sweepEnd = Math.max(sweepStart + 8, beat(SWEEP_N));
        stripTick = Math.max(sweepEnd + 2, beat(STRIP_N));
        // The mark must land at least 3 ticks before the end so its sounds play, even when that
        // puts it earlier than stripTick + 4.
        markTick = Math.min(duration - 3, Math.max(stripTick + 4, beat(MARK_N)));
    }

    /**
     * Scales a tick count from the 46-tick nominal timeline onto the real duration, never below 1.
     * With duration 23, FIX_N 9 gives round(4.5) = 5.
     */
    private int beat(int t) { return Math.max(1, Math.round(t * duration / (float) NOMINAL)); }

    private static float clamp01(float v) { return v < 0 ? 0 : Math.min(1, v); }
    private static float ease(float k) { float e = clamp01(k); return e * e * (3 - 2 * e); }

    /** The animated (or fallback) box; every geometry here derives from it.
     *  Memoized per partial tick; the callers only read the fields below right after this. */
    private AABB drawn(float pt) {
        // onTick (whole ticks) and rendering (partial ticks) share this memo, so any change of pt
        // recomputes it. The fields are valid only until the next call with another pt.
        if (pt != memoT) {
            memoT = pt;
            var posed = posedTargetBox();
            memoBox = posed != null ? posed : targetBox;
            // The half-widths are floored at 0.2 so rings and brackets keep a visible size on very
            // thin boxes.
            memoHalfX = Math.max(0.2, memoBox.getXsize() * 0.5);
            memoHalfZ = Math.max(0.2, memoBox.getZsize() * 0.5);
            memoFloor = groundAt(targetCenter.x, targetCenter.z).y;
        }
        return memoBox;
    }

    private double baseY(float pt) {
        drawn(pt);
        // Taking the higher of ground and box bottom keeps rings from starting below the floor
        // when the box sinks into it.
        return Math.max(memoFloor, memoBox.minY);
    }

    private double spanY(float pt) {
        drawn(pt);
        // The span is at least 0.5, so ring heights and bracket arms never collapse on a flat box.
        return Math.max(0.5, memoBox.maxY - baseY(pt));
    }

    /** Contour radius by slice height, widening towards the middle. */
    private double ringR(float pt, double k) {
        drawn(pt);
        double base = Math.max(memoHalfX, memoHalfZ) + spanY(pt) * RING_GAP;
        // The bulge peaks mid-height: k = 0.5 gives base × 1.24, and k = 0 or 1 gives base × 1.0.
        // k is clamped first, so out-of-range slices keep the base radius.
        return base * (1.0 + 0.24 * Math.sin(Math.PI * Math.min(1, Math.max(0, k))));
    }

    private Vec3 markPoint(float pt) {
        drawn(pt);
        return new Vec3(memoBox.getCenter().x, baseY(pt) + spanY(pt) * 0.62, memoBox.getCenter().z);
    }

    private float sweep(float pt) {
        return clamp01((pt - sweepStart) / (float) Math.max(1, sweepEnd - sweepStart));
    }

    /** Slices written so far; the sweep sound and the contour use the same rule, so they cannot mismatch. */
    private int written(float ageF) { return (int) Math.floor(sweep(ageF) * SLICES + 1e-4f); }

    @Override
    protected void onTick() {
        // Refreshes the memo at the whole tick so targetCenter-driven effects below match the box.
        drawn(age); // sample the live box on this tick

        // I) Opening sounds.
        if (age == 1) {
            // The self-channel lasts the effect minus 6 ticks, but never less than 6.
            channelSelf(Math.max(6F, duration - 6F));
            sound(source, SoundEvents.SCULK_CLICKING, 0.45F, 1.5F);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 1.85F);
        }

        // II) LOCK: a click train while the brackets seat.
        if (age <= fixEnd) {
            lock = ease((float) age / fixEnd);
            if (age % 2 == 0)
                sound(targetCenter, SoundEvents.COPPER_HIT, 0.32F, 1.75F + age * 0.04F);
        } else lock = 1;

        // III) CONTOUR SWEEP: each new slice ring plays a rising note, and
        //      motes trace the ring being written.
        if (age > sweepStart && age <= sweepEnd) {
            // Comparing the slice counts of the previous and current tick plays each slice note
            // once, even if a tick writes several slices.
            int before = written(age - 1), now = written(age);
            for (int h = before; h < now && h < SLICES; h++)
                sound(targetCenter, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), 0.22F, 1.3F + h * 0.055F);
            if (age == sweepStart + 1) sound(targetCenter, SoundEvents.BEACON_POWER_SELECT, 0.5F, 1.25F);
            double y = baseY(age) + spanY(age) * sweep(age);
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = ringR(age, sweep(age));
                mote(new Vec3(drawn(age).getCenter().x + Math.cos(a) * r, y,
                                drawn(age).getCenter().z + Math.sin(a) * r),
                        new Vec3(0, 0.018, 0).add(jitter(0.01)), 9 + rnd.nextInt(5), 0.042F * scale, PLAIN_WHITE, WARM_WHITE, 0, 0.95F);
            }
        }

        // IV) The strip is struck: flash, sounds and screen shake.
        if (age == stripTick) {
            biteFlash = 1;
            sound(targetCenter, net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(), 0.55F, 1.55F);
            sound(targetCenter, SoundEvents.COPPER_BULB_TURN_ON, 0.6F, 1.4F);
            traumaNear(0.05F, 14);
        }
        // V) Strip live: motes rise off the body, with a chime every 5 ticks.
        if (age >= stripTick && age < markTick) {
            for (int i = 0; i < 4; i++)
                mote(onTargetBody(),
                        new Vec3(0, 0.03 + rnd.nextDouble() * 0.025, 0).add(jitter(0.014)),
                        14 + rnd.nextInt(8), 0.05F * scale, SHROUD, PLAIN_WHITE, 0, 0.96F);
            if ((age - stripTick) % 5 == 0)
                sound(targetCenter, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(), 0.3F, 1.6F + (age - stripTick) * 0.03F);
        }

        // VI) MARK: closing sounds.
        if (age == markTick) {
            sound(targetCenter, SoundEvents.BEACON_POWER_SELECT, 0.55F, 1.95F);
            sound(source, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), 0.35F, 1.9F);
        }

        // The flash decays every tick from 1: about 0.17 after 10 ticks, and below the 0.05
        // star-burst gate after 18.
        biteFlash *= 0.84F;
    }

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f l, Vector3f u, float age) {
        drawSightLine(buf, cam, l, u, age);
        drawContour(buf, cam, age);
        drawSpines(buf, cam, l, u, age);
        drawPlane(buf, cam, age);
        drawBrackets(buf, cam, l, u, age);
    }

    // 1) the sight line from the mouth to the mark point, growing with the lock
    //    and dimming after the mark
    private void drawSightLine(VertexConsumer buf, Vec3 cam, Vector3f l, Vector3f u, float age) {
        float a = (0.2F + 0.45F * lock) * (age > markTick ? 0.45F : 1F) * fade;
        if (a <= 0.02F) return;
        Vec3 from = mouth(), to = markPoint(age);
        // While locking, the line stops short of the mark, at the lock fraction of the distance.
        Vec3 reach = from.lerp(to, lock); // settles onto the target as it locks
        FxGeometry.segment(buf, cam, l, u, from, reach, 0.035F * scale, PLAIN_WHITE, a);
        FxGeometry.segment(buf, cam, l, u, from, reach, 0.10F * scale, WARM_WHITE, a * 0.28F);
        Vec3 dir = to.subtract(from);
        // the reticle lands on the mark once the lock is complete
        if (lock >= 0.999F && dir.lengthSqr() > 1e-6)
            FxGeometry.disc(buf, cam, to, dir.normalize(), (float) (spanY(age) * 0.07), 10,
                    PLAIN_WHITE, PALE_TRAIL, a * 0.6F, 0);
    }

    // 2) the contour, written slice by slice up the target's height; after the
    //    strip the rings wash from pale to white, bottom-up
    private void drawContour(VertexConsumer buf, Vec3 cam, float age) {
        // after the sweep all slices are drawn; never more than SLICES
        int n = Math.min(SLICES, written(age) + (age > sweepEnd ? SLICES : 0));
        if (n <= 0) return;
        Vec3 c = drawn(age).getCenter();
        double base = baseY(age), span = spanY(age);
        boolean stripped = age >= stripTick;
        for (int h = 0; h < n && h < SLICES; h++) {
            double k = (h + 0.5) / SLICES;
            double y = base + span * k;
            // each ring fades in after the sweep passes it; after the strip it brightens bottom-up
            float settle = clamp01((age - (sweepStart + (float) (k * (sweepEnd - sweepStart)))) / 3F);
            // After the strip, brightening climbs bottom-up. The top ring (k ≈ 0.94) reaches full
            // brightness about 10 ticks after stripTick.
            float clean = stripped ? clamp01((age - stripTick) / 7F - (float) k * 0.5F) : 0;
            float a = (0.28F + 0.34F * clean) * settle * fade;
            if (a <= 0.02F) continue;
            float r = (float) ringR(age, k);
            FxGeometry.ringDir(buf, cam, c.x, y, c.z, UP, r, 0.045F * scale,
                    FxGeometry.lerpColor(PALE_TRAIL, PLAIN_WHITE, clean), a, RING_SIDES);
        }
    }

    // 3) spines: 4 columns linking the slice rings
    private void drawSpines(VertexConsumer buf, Vec3 cam, Vector3f l, Vector3f u, float age) {
        if (age < stripTick) return; // only shown after the strip
        float a = 0.30F * clamp01((age - stripTick) / 6F) * fade;
        if (a <= 0.02F) return;
        Vec3 c = drawn(age).getCenter();
        double base = baseY(age), span = spanY(age);
        for (int s = 0; s < MAX_POSES; s++) {
            // The columns sit on the 45° diagonals, between the bracket arms.
            double ang = s * (Math.PI / 2) + Math.PI / 4; // diagonals
            double cx = Math.cos(ang), cz = Math.sin(ang);
            Vec3 prev = null;
            for (int h = 0; h < SLICES; h++) {
                double k = (h + 0.5) / SLICES;
                double r = ringR(age, k);
                Vec3 at = new Vec3(c.x + cx * r, base + span * k, c.z + cz * r);
                if (prev != null) FxGeometry.segment(buf, cam, l, u, prev, at, 0.035F * scale, WARM_WHITE, a);
                prev = at;
            }
        }
    }

    // 4) the sweep plane: a disc and a crisp ring riding the write wave
    private void drawPlane(VertexConsumer buf, Vec3 cam, float age) {
        if (age <= sweepStart || age > sweepEnd + 2) return;
        float k = sweep(age);
        // The alpha peaks mid-sweep and keeps a 0.15 floor. During the 2 ticks past sweepEnd,
        // sweep stays at 1, so only the floor shows.
        float a = (float) Math.sin(Math.min(1, k) * Math.PI) * 0.55F * fade + 0.15F * fade;
        Vec3 c = drawn(age).getCenter();
        double y = baseY(age) + spanY(age) * k;
        float r = (float) (ringR(age, k) * 1.12);
        FxGeometry.disc(buf, cam, new Vec3(c.x, y, c.z), UP, r, 20, PLAIN_WHITE, WARM_WHITE, a * 0.16F, a * 0.55F);
        FxGeometry.ringDir(buf, cam, c.x, y, c.z, UP, r, 0.09F * scale, PLAIN_WHITE, a, 22);
    }

    // 5) corner brackets: flung wide, they close in on lock; the strip flash
    //    pulls them in further and adds a star burst at each corner. The
    //    vertical arm is gold.
    private void drawBrackets(VertexConsumer buf, Vec3 cam, Vector3f l, Vector3f u, float age) {
        float a = (0.35F + 0.35F * lock) * fade;
        if (a <= 0.02F) return;
        var b = drawn(age); // corners off the live box
        double base = baseY(age), span = spanY(age);
        double hx = Math.max(memoHalfX, memoHalfZ) + span * RING_GAP;
        // At lock 0 the brackets sit at 2.3 × hx, and they seat at hx when lock reaches 1.
        double out = hx * (STAMP_COLLAPSE * (1 - lock)) + hx;     // wide fling → seat
        double bite = biteFlash * span * LINK_N;                   // strip flash pulls the corners in
        double arm = span * STAMP_W * (0.7 + 0.3 * lock);
        Vec3 c = b.getCenter();
        // HALO × 8 = 7.2, so i runs 0..7: one pass per box corner. Bit 0 picks the x sign, bit 1
        // the z sign and bit 2 top or bottom.
        for (int i = 0; i < HALO * 8; i++) {
            int sx = (i & 1) == 0 ? 1 : -1, sz = (i & 2) == 0 ? 1 : -1,
                    sy = (i & 4) == 0 ? 1 : -1;
            double px = c.x + sx * (out - bite) * HALO, pz = c.z + sz * (out - bite) * HALO;
            // Top corners sit 4% of span above the box and bottom ones 4% below. The bite moves
            // both inward vertically.
            double py = sy > 0 ? base + span + span * 0.04 - bite : base - span * 0.04 + bite;
            Vec3 corner = new Vec3(px, py, pz);
            FxGeometry.segment(buf, cam, l, u, corner, corner.add(-sx * arm, 0, 0), 0.05F * scale, PLAIN_WHITE, a);
            FxGeometry.segment(buf, cam, l, u, corner, corner.add(0, 0, -sz * arm), 0.05F * scale, PLAIN_WHITE, a);
            FxGeometry.segment(buf, cam, l, u, corner,
                    corner.add(0, -sy * arm * 0.8, 0), 0.05F * scale, GOLD, a * 0.85F);
            if (biteFlash > 0.05F) // star burst at every corner during the flash
                FxGeometry.starBurst(buf, cam, l, u, corner.x, corner.y, corner.z,
                        (float) (span * 0.06 * biteFlash), 0.02F * scale, 4,
                        PLAIN_WHITE, PALE_TRAIL, 0.5F * biteFlash * fade, age * 0.2F);
        }
    }
}
