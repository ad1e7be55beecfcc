package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Laser Focus self-cast: loose detail pieces around the user are pulled in to
 * him while a dark wall rises around the spot, then a thread of light is drawn
 * from his source point to a held aim point in front of him and narrows from
 * blue to a thin white line, with a flash when it snaps.
 */
final class LaserFocusFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int THREAD_BLUE = 0xFF7FB6FF;
    private static final int COLD = 0xFFD6E9FF;
    private static final int DIM = 0xFF0B0D12;               // wall colour
    private static final int DETAIL_GREY = 0xFF6A6E78;
    private static final int DETAIL_DARK = 0xFF2A2C33;

    // spec clocks, scaled onto the real duration by beat()/beatF()
    private static final int SPEC_TICKS = 42;
    private static final int DRAW_END = 14;       // gathering and wall build end
    private static final int LINE_END = 28;       // thread held at full width until here
    private static final int NARROW_END = 36;     // thread has narrowed to a white line
    private static final int DETAILS = 18;
    private static final float DETAIL_PULL = 3.6f;
    private static final int WALL_PANELS = 24;
    private static final double WALL_FACING_CUT = 0.15;
    private static final int TICK_SPURS = 6;

    private final double[] detailAngle = new double[DETAILS];
    private final double[] detailHeight = new double[DETAILS];
    private final double[] detailReach = new double[DETAILS];
    private final float[] detailSize = new float[DETAILS];
    private Vec3 aimPoint;     // the held end of the thread (set once the gathering ends)
    private float wall;        // the wall level (0 none .. 1 full)
    private float snap;        // release-flash envelope

    LaserFocusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // detail pieces spread around his feet at slightly jittered angles and random heights/distances
        for (int i = 0; i < DETAILS; i++) {
            // Nineteen-degree steps (π/9) times 18 pieces cover the full circle, with ±0.1 rad of
            // jitter.
            detailAngle[i] = i * (Math.PI / 9.0) + (rnd.nextDouble() - 0.5) * 0.2;
            detailHeight[i] = 0.18 + rnd.nextDouble() * 2.0;
            detailReach[i] = 2.2 + rnd.nextDouble() * 1.1;
            detailSize[i] = 0.09f + rnd.nextFloat() * 0.09f;
        }
    }

    private int beat(int specTick) {
        // Maps a spec tick onto the real duration. For example, with an 84-tick duration beat(14)
        // = round(14 × 84 / 42) = 28. It is rounded because age is compared against it as an
        // integer.
        return Math.round(specTick * this.duration / (float) SPEC_TICKS);
    }

    private float beatF(int specTick) {
        return specTick * this.duration / (float) SPEC_TICKS;
    }

    private Vec3 eye() {
        return source;                           // the thread starts at the source point
    }

    /** The user's horizontal look direction as a unit vector, or +X if there is none. */
    private Vec3 facing() {
        Entity u = targetEntity();
        if (u != null) {
            Vec3 look = u.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0.0, look.z);
            // When the user looks almost straight up or down, the flat look vector is too short to
            // normalize, so the +X fallback is used.
            if (flat.lengthSqr() > 1.0E-4) {
                return flat.normalize();
            }
        }
        return new Vec3(1, 0, 0);
    }

    /** How far detail piece i has been pulled in at elapsed ticks t: 0 = at its home, 1 = taken in.
     * Staggered so the pieces go one after another. */
    private float taken(int i, float t) {
        // Start offset is i × detailStep(), so pieces begin one after another. Each climbs from 0
        // to 1 over pull() ticks and clamps at both ends, so a piece can sit at 0 or 1 for many
        // ticks.
        float u = (t - i * this.detailStep()) / this.pull();
        return u < 0.0F ? 0.0F : Math.min(1.0F, u);
    }

    /** How long one piece takes to be pulled in, in game ticks. */
    private float pull() {
        // The 0.5 floor keeps the divisor in taken() away from zero on very short durations.
        return Math.max(0.5f, DETAIL_PULL * this.duration / (float) SPEC_TICKS);
    }

    /** Stagger step in game ticks so the last piece arrives by the end of the gathering. */
    private float detailStep() {
        // Spreads the starts so the last piece (index 17) finishes exactly at beatF(DRAW_END). For
        // example, a 42-tick duration gives pull 3.6 and (14 - 3.6) / 17 ≈ 0.61 per piece. The
        // 0.05 floor applies when pull exceeds the gathering, and then the last pieces finish
        // after it.
        return Math.max(0.05f, (beatF(DRAW_END) - this.pull()) / (float) (DETAILS - 1));
    }

    /** Home position of detail piece i around his feet. */
    private Vec3 detailHome(int i) {
        Vec3 f = feet();
        double r = detailReach[i] * Math.max(0.9, size() * 0.9);
        return MoveFxDraw.onFlatRing(f, (float) r, detailAngle[i])
                .add(0.0, detailHeight[i] * Math.max(0.9, height() * 0.8), 0.0);
    }

    private static float ease(float f) {
        f = f < 0 ? 0 : (f > 1 ? 1 : f);
        // Smoothstep on an input clamped to 0..1, so callers may pass values out of range.
        return f * f * (3 - 2 * f);
    }

    /** The thread's full radius before it narrows. */
    private float fatRadius() {
        return (float) Math.max(0.16, size() * 0.11);
    }

    /** 1 while the thread is held at full width (up to spec 28), easing to 0 by spec 36. */
    private float closing(float t) {
        if (t <= this.beatF(LINE_END)) {
            return 1.0F;
        }
        // Dividing by the real span of the narrowing turns it into 0..1. The Math.max(1, ...)
        // keeps the divisor nonzero when both beats land close together on short durations.
        return 1.0F - ease((t - this.beatF(LINE_END))
                / Math.max(1.0F, this.beatF(NARROW_END) - this.beatF(LINE_END)));
    }

    /** The thread radius at lifetime t: full width narrowing to an eighth of it. */
    private float threadRadius(float t) {
        float fat = this.fatRadius();
        // With the minimum fat radius of 0.16, the narrowed line keeps 0.02, before scale.
        float door = fat / 8f;
        return (door + (fat - door) * closing(t)) * this.scale;
    }

    /** The thread colour at lifetime t: blue up to spec 28, then easing to white. */
    private int threadColor(float t) {
        if (t <= this.beatF(LINE_END)) {
            return THREAD_BLUE;
        }
        float u = ease((t - this.beatF(LINE_END))
                / Math.max(1.0F, this.beatF(NARROW_END) - this.beatF(LINE_END)));
        return FxGeometry.lerpColor(THREAD_BLUE, WHITE, u);
    }

    @Override protected void onTick() {
        // The flash decays by 0.82 per tick: 1.0, then 0.82, then about 0.67. It is forced to 0
        // after NARROW_END.
        this.snap *= 0.82f;
        if (this.age <= this.beat(DRAW_END)) {
            this.gatherSelf(0.5F);
            if (this.age == 1) {
                sound(this.center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 0.7f);
                sound(this.center(), SoundEvents.GLASS_PLACE, 0.4f, 0.6f);
                sound(this.center(), SoundEvents.BEACON_ACTIVATE, 0.6f, 1.6f);
            }
            // a click and an inward mote for each piece whose pull starts this tick
            int total = DETAILS;
            float step = this.detailStep();
            // n - prev counts the start times passed in (age - 1, age]. When step < 1, several
            // pieces start in one tick, and each still gets its click and mote.
            int n = (int) (this.age / step);
            int prev = (int) ((this.age - 1) / step);
            // The i < total bound is needed because age / step keeps growing past the last piece
            // index.
            for (int i = prev; i < n && i < total; i++) {
                // The pitch falls 0.055 per piece, so the clicks descend through the gathering.
                sound(detailHome(i), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.7f - i * 0.055f);
                mote(detailHome(i), center().subtract(detailHome(i)).normalize().scale(0.09), 10,
                        0.04f * this.scale, COLD, DETAIL_GREY, 0f, 0.95f);
            }
            // the wall builds across the gathering
            this.wall = Math.min(1f, this.age / (float) Math.max(1, this.beat(DRAW_END)));
            return;
        }
        this.wall = 1f;
        // The aim point is fixed only once, on the first tick after the gathering. It then stays
        // put even if the user turns. renderCore draws no thread until it is set.
        if (this.aimPoint == null) {
            // fix the aim point ahead of him along his flat facing, raised by part of his height
            Vec3 e = this.eye();
            this.aimPoint = e.add(this.facing().scale(2.6 + this.size() * 0.8)).add(0, this.height() * 0.45, 0);
            sound(this.center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 1.4f);
            sound(this.center(), SoundEvents.GLASS_PLACE, 0.5f, 1.6f);
        }
        if (this.age <= this.beat(LINE_END)) {
            if (age % 4 == 0) {
                mote(this.aimPoint.add(jitter(0.10)), jitter(0.01), 8, 0.035f * this.scale, COLD, THREAD_BLUE, 0f, 0.93f);
            }
            return;
        }
        if (this.age <= this.beat(NARROW_END)) {
            // the thread starts narrowing: flash, sounds and a little screen shake
            if (this.age == this.beat(LINE_END) + 1) {
                this.snap = 1.0f;
                sound(this.center(), SoundEvents.GLASS_PLACE, 0.7f, 1.9f);
                sound(this.center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 1.7f);
                sound(this.center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.5f, 2.0f);
                this.traumaNear(0.08f, 14.0);
            }
            return;
        }
        this.snap = 0f;
    }

    @Override protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // detail pieces on their way in, shrinking as they go
        for (int i = 0; i < DETAILS; i++) {
            float a = this.taken(i, t);
            // Pieces that have not started, or are nearly taken, are skipped. The glow exists only
            // in flight, while renderDark still draws the boulder at home before it starts.
            if (a <= 0.01f || a >= 0.99f) {
                continue;
            }
            Vec3 glowAt = this.detailHome(i).add(center().subtract(this.detailHome(i)).scale(ease(a)));
            FxGeometry.sphereBand(buf, cam, glowAt, new Vec3(0.0, 1.0, 0.0), this.detailSize[i] * (1.0f - a) * 1.4f * this.scale,
                    -1.57f, 1.57f, 1, 6, COLD, DETAIL_GREY, 0.22f * this.fade, 0.05f * this.fade);
        }
        if (this.aimPoint == null) {
            return;
        }
        Vec3 e = this.eye();
        float r = this.threadRadius(t);
        int c = this.threadColor(t);
        float bright = 0.85f + 0.15f * this.snap;
        Vec3 axis = aimPoint.subtract(e);
        Vec3[] f = planeFrame(axis);
        float close = this.closing(t);
        // the thread: outer halo, core and a camera-facing glow ribbon
        FxGeometry.cylinder(buf, cam, e, aimPoint, r * 3.0f, r * 2.0f, 8, c, COLD, 0.18f * bright * this.fade,
                0.1f * bright * this.fade);
        FxGeometry.cylinder(buf, cam, e, aimPoint, r, r * 0.7f, 6, c, WHITE, 0.9f * bright * this.fade,
                0.95f * bright * this.fade);
        FxGeometry.ribbon(buf, cam, camLeft, camUp, new Vec3[] {e, e.add(aimPoint.subtract(e).scale(0.5)), aimPoint},
                r * 6.0f, r * 2.0f, c, WHITE, 0.14f * bright * this.fade, 0.08f * bright * this.fade);
        // spurs along the thread that retract as it narrows
        if (close > 0.02f) {
            for (int k = 0; k < TICK_SPURS; k++) {
                // The spurs sit at 15 %, 29 %, and so on up to 85 % along the thread, 60° apart
                // around it.
                double along = 0.15 + 0.14 * k;
                double a = k * (Math.PI / 3.0) + 0.4;
                Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
                Vec3 root = e.add(axis.scale(along));
                FxGeometry.shard(buf, cam, root.add(out.scale(r * 0.8)),
                        root.add(out.scale(r * (0.8 + 3.0 * close))), r * 0.5f, WHITE, c,
                        0.6f * close * bright * this.fade);
            }
        }
        // cross-hair at the aim point, tightening as the thread narrows
        float spur = 0.28f * this.scale;
        // The cross-hair arms shrink to 45 % of their length once the thread has fully narrowed.
        float tip = 1.0f - 0.55f * (1.0f - close);
        for (int k = 0; k < 4; k++) {
            double a = k * (Math.PI / 2.0);
            Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 from = aimPoint.add(out.scale(spur * 0.35 * tip));
            Vec3 to = aimPoint.add(out.scale(spur * tip));
            FxGeometry.cylinder(buf, cam, from, to, r * 1.2f, r * 0.3f, 5, WHITE, c, 0.7f * this.fade, 0.0f);
        }
        FxGeometry.sphereBand(buf, cam, aimPoint, axis, r * 2.4f, -1.57f, 1.57f, 2, 8, WHITE, COLD, 0.85f * this.fade,
                0.6f * this.fade);
        if (this.snap > 0.03f) {
            // The flash ring grows from 0.12 toward 1.02 × scale as snap decays.
            MoveFxDraw.camRing(buf, cam, camLeft, camUp, aimPoint, 0.12f * this.scale + 0.9f * this.scale * (1f - this.snap),
                    0.03f * this.scale, WHITE, 0.6f * this.snap * this.fade, 20);
        }
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // dark boulders for the detail pieces, with debris spikes while they are still far out
        for (int i = 0; i < DETAILS; i++) {
            float a = this.taken(i, t);
            if (a >= 0.99f) continue;
            Vec3 home = detailHome(i);
            Vec3 gp = home.add(center().subtract(home).scale(ease(a)));
            float sz = this.detailSize[i] * (1.0f - a) * this.scale;
            // The seed is fixed per piece, so each boulder keeps the same shape every frame.
            FxGeometry.boulder(fog, cam, gp, sz, sz * 0.8f, sz * 0.9f, 0.34f, 17L + i * 13L, detailAngle[i],
                    DETAIL_GREY, DETAIL_DARK, 0.9f * this.fade);
            if (a < 0.5f) {
                // Debris spikes shrink linearly to nothing by the time a piece is half taken in.
                float sp = 1.0f - a * 2.0f;
                for (int k = 0; k < 2; k++) {
                    double ta = detailAngle[i] + k * 2.1;
                    Vec3 tip = gp.add(Math.cos(ta) * sz * 2.2 * sp, sz * 1.6 * sp, Math.sin(ta) * sz * 2.2 * sp);
                    FxGeometry.shard(fog, cam, gp, tip, sz * 0.35f, DETAIL_DARK, DETAIL_GREY, 0.85f * this.fade);
                }
            }
        }
        // dark ring wall around his feet; panels facing the camera are skipped so it never blocks the view
        if (this.wall > 0.02f) {
            Vec3 c = feet();
            // The radius shrinks from 1.25× down to 1× as the wall rises. At the minimum radius of
            // 6 it starts at 7.5 and ends at 6.
            float radius = (float) Math.max(6.0, size() * 4.5) * (1.25f - 0.25f * this.wall);
            float h = (float) Math.max(2.6, height() * 2.2);
            float a = 0.3f * this.wall * this.fade;
            Vec3 toCam = new Vec3(cam.x - c.x, 0.0, cam.z - c.z);
            // If the camera sits directly above the centre, the flat direction is undefined, so +X
            // is used.
            toCam = toCam.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : toCam.normalize();
            Vec3 prev = MoveFxDraw.onFlatRing(c, radius, 0.0);
            for (int i = 1; i <= WALL_PANELS; i++) {
                Vec3 next = MoveFxDraw.onFlatRing(c, radius, i * (Math.PI * 2.0 / WALL_PANELS));
                Vec3 outw = prev.add(next).scale(0.5).subtract(c);
                // A panel is skipped when its outward midpoint direction points toward the camera
                // by more than the cut. Only the far side and the edges are drawn. prev still
                // advances, so the next panel joins correctly.
                if (outw.lengthSqr() > 1e-6 && outw.normalize().dot(toCam) > WALL_FACING_CUT) {
                    prev = next;
                } else {
                    FxGeometry.wall(fog, cam, prev, next, h, DIM, DIM, a, 0.0f);
                    prev = next;
                }
            }
        }
    }

    /**
     * Two unit vectors {u, v} perpendicular to the given axis and to each other.
     */
    private static Vec3[] planeFrame(Vec3 axis) {
        // A zero-length axis falls back to +Z, so normalize is never called on a zero vector.
        Vec3 w = axis.lengthSqr() < 1e-9 ? new Vec3(0, 0, 1) : axis.normalize();
        // When the axis is nearly vertical, X is used as the reference, so the cross product never
        // collapses to zero length.
        Vec3 ref = Math.abs(w.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = w.cross(ref).normalize();
        Vec3 v = w.cross(u).normalize();
        return new Vec3[] {u, v};
    }
}
