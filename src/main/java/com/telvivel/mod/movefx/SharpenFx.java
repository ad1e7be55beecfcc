package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sharpen: a ring of hoops traces the user's shell, three grinds hone the rings into a
 * six-cornered star while sparks fly off the corners, then gold edge lines light up along
 * every corner and hold until the effect fades.
 */
final class SharpenFx extends AbstractSelfFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int CREAM = 0xFFFFF8E4;
    private static final int PALE_GOLD = 0xFFFFEFB4;
    private static final int GOLD = 0xFFFFD866;

    private static final int NOMINAL = 44;         // total ticks
    private static final int TRACE_END = 8;        // hoops fade in
    private static final int GRINDS = 3;           // whetstone sharpens three times
    private static final int[] GRIND_AT = {8, 17, 26}; // when each grind begins
    private static final int GRIND_TICKS = 6;      // each grind's duration
    private static final int EDGE_TICK = 34;       // edge lines light up
    private static final int EDGE_RISE = 3;        // edge lines fade in
    private static final int END_AT = 44;          // hold then gentle retract

    private static final int HOOPS = 6;            // rings up the body
    private static final double SHELL_LOW = 0.08;
    private static final double SHELL_HIGH = 0.94;
    private static final double TAPER = 0.42;      // flank = (1-TAPER + TAPER*sin(πu))*PROUD
    private static final double PROUD = 1.1;       // subtle outward stand from the body
    private static final int RING_STEPS = 48;      // samples around the closed ring
    private static final int CORNERS = 6;          // star corners
    private static final double STAR_IN = 0.94;    // radius factor between corners
    private static final double STAR_OUT = 0.34;   // tip extra beyond STAR_IN
    private static final int STAR_POWER = 3;       // the needle point
    private static final double TURN = 0.035;      // ring spin per tick

    private final int traceEnd;
    private final int[] grindAt = new int[GRINDS];
    private final int grindTicks;
    private final int edgeTick;
    private final int endAt;

    /** Grinds completed so far. */
    private int honed;
    private float chirpFlash;
    private float edgeFlash;

    // Per-frame shell memo — bounds are constant across draw calls within a render tick.
    private float memoT = Float.NaN;
    private AABB memoShell;

    SharpenFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        traceEnd = Math.max(3, beat(TRACE_END));
        grindTicks = Math.max(3, beat(GRIND_TICKS));
        for (int i = 0; i < GRINDS; i++) {
            // Grinds never start before the trace has finished, so on short durations several
            // grinds may collapse onto the same tick and overlap.
            grindAt[i] = Math.max(traceEnd, beat(GRIND_AT[i]));
        }
        int lastGrind = grindAt[GRINDS - 1] + grindTicks;
        // Edge lines wait for the last grind to finish, but stay four ticks before the end when
        // the duration allows; the outer max wins, so very short durations push the edge past
        // duration - 4.
        edgeTick = Math.max(lastGrind + 1, Math.min(duration - 4, beat(EDGE_TICK)));
        // The hold window after the edge rise is at least zero ticks long, and ends one tick
        // before the duration where possible.
        endAt = Math.max(edgeTick + EDGE_RISE, Math.min(duration - 1, beat(END_AT)));
    }

    private int beat(int nominal) {
        // Scales a nominal tick count to the actual duration, never below 1. At duration 22, the
        // edge tick of 34 maps to 17.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    /** Hermite ease. */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /** Recompute the posed shell at coordinate {@code t}. */
    private void frameAt(float t) {
        // Render can be called several times with the same partial tick; the shell is only
        // re-probed when t changes.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB probe = posedUserBox();
        // Falls back to the body box when no posed box is available, so memoShell is never null
        // after this call.
        memoShell = probe != null ? probe : body();
    }

    private AABB shell() {
        // The first access before any tick or render probes at the current age.
        if (memoShell == null) frameAt(age);
        return memoShell;
    }

    /** Largest dimension of the shell. */
    private double reach() {
        AABB b = shell();
        // The 0.1 floor keeps widths and sizes visible on a near-zero box.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** Ring radius at height fraction {@code u}, widest at mid-body. */
    private double flank(double u) {
        AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // TAPER 0.42 gives 0.58 of the half-width at the ends and 1.0 at mid-body, both times
        // PROUD.
        return Math.max(0.1,
                wide * ((1.0 - TAPER) + TAPER * Math.sin(Math.PI * clamp01((float) u))) * PROUD);
    }

    /** Point on the shell's vertical axis at height fraction {@code u}. */
    private Vec3 axisAt(double u) {
        AABB b = shell();
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * clamp01((float) u), b.getCenter().z);
    }

    /** Axial station u_i = interpolate between SHELL_LOW and SHELL_HIGH. */
    private double hoopU(int i) {
        // Six hoops spread evenly from 0.08 to 0.94, so the spacing is 0.172 of the shell height.
        return SHELL_LOW + (SHELL_HIGH - SHELL_LOW) * i / (double) (HOOPS - 1);
    }

    /** Index of the grind running at {@code t}, or -1. */
    private int liveGrind(float t) {
        for (int i = 0; i < GRINDS; i++) {
            // Returns the first grind whose window holds t; when windows overlap, the earliest one
            // wins.
            if (t >= grindAt[i] && t < grindAt[i] + grindTicks) return i;
        }
        return -1;
    }

    /** Continuous sharpness 0..1. */
    private float sharpness(float t) {
        int i = liveGrind(t);
        // Between grinds, sharpness holds at the completed fraction, which only moves in onTick.
        float kept = honed / (float) GRINDS;
        if (i < 0) return kept;
        // During grind i, sharpness climbs from i/3 to (i+1)/3. Halfway through grind 1 it is 1/3
        // + 0.5/3 = 0.5.
        return i / (float) GRINDS + ease((t - grindAt[i]) / grindTicks) / GRINDS;
    }

    private float pull(float t) {
        int i = liveGrind(t);
        if (i < 0) return 0f;
        // A sine bump rises from 0 to 1 and back over each grind; it is zero outside grinds.
        return (float) Math.sin(Math.PI * clamp01((t - grindAt[i]) / grindTicks));
    }

    private float hold(float t) {
        int from = edgeTick + EDGE_RISE;
        // The max(1, ...) guards the division when endAt equals the end of the edge rise.
        return ease((t - from) / Math.max(1, endAt - from));
    }

    /** Raw ring phase — continuous spin, no discrete steps. */
    private double phase(float t) {
        return t * TURN;
    }

    /** Star radius factor at angle α. */
    private double star(double a, float t) {
        // Clamping cos at zero leaves six lobes; cubing them makes narrow points, so a tip reaches
        // 0.94 + 0.34 = 1.28 and the gaps sit at 0.94.
        double c = Math.max(0.0, Math.cos(CORNERS * (a - phase(t))));
        return STAR_IN + STAR_OUT * Math.pow(c, STAR_POWER);
    }

    /** Outline point at (u,α), blended toward the star by sharpness {@code k}. */
    private Vec3 outlineAt(double u, double a, float t, float k) {
        // k = 0 keeps a round ring of radius flank; k = 1 applies the full star factor.
        double r = flank(u) * (1.0 + k * (star(a, t) - 1.0));
        return axisAt(u).add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
    }

    private double cornerAngle(int j, float t) {
        return phase(t) + j * (2.0 * Math.PI / CORNERS);
    }

    @Override
    protected void onTick() {
        frameAt(age);

        if (age == 1) {
            // Channels at least six ticks, ending two ticks before the edge lights up.
            channelSelf(Math.max(6, edgeTick - 2));
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.2f);
            sound(center(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.30f, 1.5f);
        }

        // Trace ticks — ascending notes while the hoops fade in.
        if (age <= traceEnd && age % 2 == 0) {
            // The pitch rises 0.1 per note: 1.2 at age 4 and 1.4 at age 8 with the nominal timing.
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 1.0f + age * 0.05f);
        }

        // Grinds — each strikes, then completes.
        for (int i = 0; i < GRINDS; i++) {
            if (age == grindAt[i]) {
                switch (i) {
                    case 0:
                        sound(center(), SoundEvents.GRINDSTONE_USE, 0.6f, 1.1f);
                        break;
                    case 1:
                        sound(center(), SoundEvents.DEEPSLATE_BREAK, 0.5f, 1.3f);
                        break;
                    default:
                        sound(center(), SoundEvents.CALCITE_HIT, 0.5f, 1.4f);
                        sound(center(), SoundEvents.TUFF_BREAK, 0.4f, 1.3f);
                        break;
                }
            }

            // Completion fires on the first tick after the window, which bumps honed. If grinds
            // overlap, honed follows whichever one completes last.
            if (age == grindAt[i] + grindTicks) {
                honed = i + 1;
                chirpFlash = 1f;
                // The completing strike's ring rises a notch.
                sound(axisAt(1.0), SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, 1.2f + i * 0.25f);
                sound(axisAt(1.0), SoundEvents.NOTE_BLOCK_BIT.value(), 0.25f, 0.8f + i * 0.25f);
            }
        }

        // Friction sparks off the corners while grinding.
        float p = pull(age);
        // Sparks are skipped near the start and end of each grind bump, where the pull is weak.
        if (p > 0.15f) {
            float k = sharpness(age);
            if (age % 2 == 0) {
                sound(center(), SoundEvents.GLASS_HIT, 0.18f, 1.6f + rnd.nextFloat() * 0.3f);
            }
            for (int j = 0; j < CORNERS; j++) {
                // Each corner throws its spark from a random hoop, giving one spark per corner per
                // tick.
                int h = rnd.nextInt(HOOPS);
                double u = hoopU(h);
                double a = cornerAngle(j, age);
                Vec3 at = outlineAt(u, a, age, k);
                // throw sparks outward along the corner direction
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // Speed grows with pull; the lifetime is 6 to 11 ticks.
                mote(at, out.scale(0.03 + rnd.nextDouble() * 0.05 * p).add(jitter(0.015)), 6 + rnd.nextInt(6),
                        0.03f * scale, WHITE, CREAM, 0f, 0.9f);
            }
        }

        // The edge — every corner of every hoop bursts outward.
        if (age == edgeTick) {
            edgeFlash = 1f;
            sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.7f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.3f);
            traumaNear(0.06f, 16.0);
            for (int j = 0; j < CORNERS; j++) {
                double a = cornerAngle(j, age);
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                for (int h = 0; h < HOOPS; h++) {
                    // The burst uses full sharpness, so sparks leave from the star tips even if
                    // the rings are not fully honed.
                    Vec3 at = outlineAt(hoopU(h), a, age, 1f);
                    mote(at, out.scale(0.04).add(0.0, 0.015, 0.0).add(jitter(0.01)), 10 + rnd.nextInt(6),
                            0.036f * scale, WHITE, PALE_GOLD, 0f, 0.93f);
                }
            }
        }

        // Both flashes decay per tick. The chirp halves in about three ticks and the edge flash in
        // about five.
        chirpFlash *= 0.8f;
        edgeFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        float k = sharpness(t);
        // The hoops fade in over the trace window and stay at full strength afterwards.
        float in = ease(t / traceEnd);
        drawHoops(buffer, cam, camLeft, camUp, t, k, in);
        drawCorners(buffer, cam, camLeft, camUp, t, k);
        drawEdges(buffer, cam, camLeft, camUp, t, k);
    }

    /** Closed rings around the body, blending from cream to pale gold as they sharpen. */
    private void drawHoops(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float k,
            float in) {
        // Hoops brighten as they sharpen and briefly with each completion chirp; near-invisible
        // passes are skipped.
        float alpha = (0.32f + 0.28f * k + 0.20f * chirpFlash) * in * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (reach() * (0.018 + 0.012 * k));
        int color = FxGeometry.lerpColor(CREAM, PALE_GOLD, k);
        for (int h = 0; h < HOOPS; h++) {
            double u = hoopU(h);
            // Hoops near mid-body draw brighter than those at the ends, from 0.6 up to 1.0.
            float body = 0.6f + 0.4f * (float) Math.sin(Math.PI * u);
            // There are RING_STEPS + 1 points so the last point repeats angle 2π and closes the
            // ring.
            Vec3[] pts = new Vec3[RING_STEPS + 1];
            for (int s = 0; s <= RING_STEPS; s++) {
                double a = 2.0 * Math.PI / RING_STEPS * s;
                pts[s] = outlineAt(u, a, t, k);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w, color, color, alpha * body, alpha * body);
        }
    }

    /** Sparks on every star corner of every hoop. */
    private void drawCorners(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float k) {
        float p = pull(t);
        // Corner sparks dim to a quarter of their strength across the hold, leaving the edge lines
        // to carry the end.
        float alpha = (0.25f * k + 0.55f * p + 0.3f * chirpFlash) * (1f - 0.75f * hold(t)) * fade;
        if (alpha <= 0.02f) return;
        float size = (float) (reach() * (0.02 + 0.025 * k)) * (1f + 0.6f * p);
        for (int h = 0; h < HOOPS; h++) {
            double u = hoopU(h);
            for (int j = 0; j < CORNERS; j++) {
                Vec3 at = outlineAt(u, cornerAngle(j, t), t, k);
                FxGeometry.spark(buffer, cam, camLeft, camUp, at.x, at.y, at.z, size, WHITE, PALE_GOLD, alpha);
            }
        }
    }

    /** Vertical gold edge lines along each corner, from the edge tick on. */
    private void drawEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float k) {
        if (t < edgeTick) return;
        // Edge lines fade in over EDGE_RISE ticks, using the constant rather than a scaled beat.
        float in = ease((t - edgeTick) / (float) EDGE_RISE);
        float alpha = (0.55f + 0.45f * edgeFlash) * in * fade;
        if (alpha <= 0.02f) return;
        float w = (float) (reach() * 0.03) * (1f + 0.8f * edgeFlash);
        for (int j = 0; j < CORNERS; j++) {
            double a = cornerAngle(j, t);
            // One point per hoop, so each edge line joins the matching corner on all six hoops
            // from bottom to top.
            Vec3[] pts = new Vec3[HOOPS];
            for (int h = 0; h < HOOPS; h++) {
                pts[h] = outlineAt(hoopU(h), a, t, k);
            }
            // gold glow
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w, GOLD, GOLD, alpha, alpha);
            // bright core
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.4f, w * 0.4f, WHITE, WHITE,
                    alpha * (0.6f + 0.4f * edgeFlash), alpha * (0.6f + 0.4f * edgeFlash));
        }
    }
}
