package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Skill Swap" effect: a star mark near the caster and a spiral mark near the target rise,
 * trade places along a lit rail with a click at the midpoint, then settle into each other's
 * seat while the lamp colours swap.
 *
 * <p>Phases: LIFT (marks rise and draw themselves in) → CROSSING (marks weave past each other
 * along the rail, click at the midpoint) → SEATED (marks sink and shrink, lamp hues swap,
 * followed by a toll).
 */
final class SkillSwapFx extends AbstractMoveFx {

    // ---- identity palette ----------------------------------------------------------------
    private static final int MINE = 0xFF4BE6D0;
    private static final int MINE_DEEP = 0xFF0E6E5E;
    private static final int THEIRS = 0xFFFFA83C;
    private static final int THEIRS_DEEP = 0xFF8A4808;
    private static final int RAIL = 0xFFB08CFF;
    private static final int RAIL_DEEP = 0xFF3C2270;
    private static final int CLICK = 0xFFFFFFFF;

    // ---- spec ticks ----------------------------------------------------------------------
    private static final int END = 46;
    private static final int NOMINAL = 46;
    private static final int LIFT_END = 16;
    private static final int CLICK_TICK = 23;     // midpoint of the crossing
    private static final int CROSS_END = 30;
    private static final int SEAT_END = 40;

    // ---- geometry constants ---------------------------------------------------------------
    private static final int TOLL = 3;
    private static final int STAR_POINTS = 5;
    private static final int STAR_STROKES = STAR_POINTS * 2;     // pentagram: skip-2 + hull
    private static final int SPIRAL_ARMS = 3;
    private static final int ARM_SEGMENTS = 5;
    private static final int SPIRAL_STROKES = SPIRAL_ARMS * ARM_SEGMENTS;
    private static final double ARM_TWIST = 0.62;     // rad per segment
    private static final double USER_STANDOFF = 0.62;
    private static final double USER_DROP = 0.26;
    private static final double RAIL_SWING = 0.62;    // sideways bulge of the crossing paths
    private static final int CLICK_STROKES = 6;

    private float lamp, railLight, click, spinKick, toll, tint;
    private boolean railed, clicked, seated, tolled;

    SkillSwapFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    private int beat(int specTick) {
        // Scales a tick from the nominal timeline onto the actual duration and rounds it, so tick
        // comparisons in onTick match whole ages. With a duration of 23, CLICK_TICK 23 becomes
        // round(11.5) = 12; nearby beats can round to the same tick.
        return Math.round(specTick * this.duration / (float) NOMINAL);
    }

    /**
     * Unrounded version of beat, used for smooth progress values and for render-time comparisons
     * against a fractional t.
     */
    private float beatF(int specTick) {
        return specTick * this.duration / (float) NOMINAL;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private double bodySize() {
        return Math.max(0.8, targetBox.getSize());
    }

    private double markRadius() {
        return Math.max(0.26, Math.min(0.70, bodySize() * 0.18)) * scale;
    }

    private Vec3 targetChest() {
        return targetCenter.add(0, targetBox.getYsize() * 0.12, 0);
    }

    /** Point just in front of the target's chest, on the caster's side. */
    private Vec3 targetChestFront() {
        double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        return targetChest().subtract(dir.scale(half + 0.18));
    }

    /** The caster's end of the rail, slightly ahead of and below the source. */
    private Vec3 userHome() {
        return source.add(dir.scale(USER_STANDOFF)).subtract(0, USER_DROP, 0);
    }

    /** Low point near the caster where the star starts and the spiral finally settles. */
    private Vec3 userSeat() {
        return source.add(dir.scale(0.30)).subtract(0, 0.40, 0);
    }

    private float liftU(float t) {
        // The Math.max(1f, …) floor keeps the divisor from reaching zero on very short durations,
        // where the phase would otherwise divide by zero; the phase then completes after at most
        // one tick.
        return clamp01(t / Math.max(1f, beatF(LIFT_END)));
    }

    private float crossU(float t) {
        float a = beatF(LIFT_END);
        return clamp01((t - a) / Math.max(1f, beatF(CROSS_END) - a));
    }

    private float seatU(float t) {
        float a = beatF(CROSS_END);
        return clamp01((t - a) / Math.max(1f, beatF(SEAT_END) - a));
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            // Runs only on the first tick and channels for the whole timeline up to SEAT_END,
            // scaled to the actual duration.
            channelSelf(beatF(SEAT_END));
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.7f, 1.15f);
            sound(targetChestFront(), SoundEvents.BEACON_POWER_SELECT, 0.35f, 1.45f);
        }
        // These pulses decay every tick whatever the phase, so a value set to 1 fades by a factor
        // per tick; click drops below the 0.03 draw cutoff after about 16 ticks.
        click *= 0.80f;
        spinKick *= 0.86f;
        toll *= 0.84f;

        // The early return keeps the rail, crossing and seat logic from running during LIFT.
        // Because beat rounds, the phase boundaries here can differ by up to half a tick from the
        // beatF boundaries used in renderCore.
        if (age <= beat(LIFT_END)) { // ---- LIFT ----
            lamp = liftU(age);
            gatherSelf(0.45f);
            if (age % 3 == 0) {
                float k = lamp; // the two pitches converge as the lamps light
                sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.28f, 1.05f + 0.55f * k);
                sound(targetChestFront(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.24f, 1.85f - 0.55f * k);
            }
            if (age % 2 == 0) {
                mote(userSeat().add(jitter(0.18)), dir.scale(0.035).add(0, 0.02, 0), 9, 0.045f * scale, MINE, MINE_DEEP, -0.002f, 0.94f);
                mote(targetChestFront().add(jitter(0.20)), dir.scale(-0.03).add(0, 0.02, 0), 9, 0.045f * scale, THEIRS, THEIRS_DEEP, -0.002f, 0.94f);
            }
            return;
        }
        // From here on the lamps stay fully lit; lamp only ramps during LIFT.
        lamp = 1f;

        // Latched so the rail lights and its sounds play once, on the first tick after LIFT, and
        // not on every later tick.
        if (!railed) {
            railed = true;
            railLight = 1f;
            Vec3 mid = userHome().lerp(targetChestFront(), 0.5);
            sound(mid, SoundEvents.GLASS_PLACE, 0.60f, 1.55f);
            sound(mid, SoundEvents.CHAIN_HIT, 0.45f, 0.75f);
        }

        if (age <= beat(CROSS_END)) { // ---- CROSSING ----
            float u = crossU(age);
            // Holds the rail at least half lit for the whole crossing; the decay at line 175 only
            // starts once CROSSING ends.
            railLight = Math.max(0.55f, railLight);
            if (age % 2 == 0) {
                Vec3 on = userHome().lerp(targetChestFront(), u);
                sound(on, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.30f + 0.5f * u);
                mote(on.add(jitter(0.12)), aroundAim(u * 6.0).scale(0.04), 7, 0.04f * scale, RAIL, CLICK, 0f, 0.93f);
            }
            // The equality test needs beat(CLICK_TICK) to fall inside the CROSSING range of ages;
            // the flag makes sure the click fires at most once.
            if (age == beat(CLICK_TICK) && !clicked) {
                clicked = true;
                click = 1f;
                spinKick = 1f;
                Vec3 mid = userHome().lerp(targetChestFront(), 0.5);
                sound(mid, SoundEvents.CHAIN_HIT, 0.95f, 1.50f);
                sound(mid, SoundEvents.AMETHYST_BLOCK_PLACE, 0.85f, 1.90f);
                sound(mid, SoundEvents.NOTE_BLOCK_BIT.value(), 0.60f, 2.00f);
                traumaNear(0.10f, 18);
                for (int i = 0; i < 18; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    mote(mid.add(out.scale(0.10)), out.scale(0.10 + rnd.nextDouble() * 0.10), 12 + rnd.nextInt(6),
                            0.05f * scale, (i % 2 == 0) ? MINE : THEIRS, CLICK, 0.002f, 0.93f);
                }
            }
            return;
        }
        // Runs every tick after CROSSING, so the rail fades geometrically and stops being drawn
        // once it falls to 0.03.
        railLight *= 0.72f;

        // tint goes from 0 to 1 over SEATED and drives the lamp hue swap in renderCore; it stays
        // at 1 afterwards.
        tint = seatU(age);
        if (age % 3 == 0) {
            mote(userSeat().add(jitter(0.16)), jitter(0.02).add(0, 0.025, 0), 10, 0.04f * scale, THEIRS, CLICK, -0.002f, 0.95f);
            mote(targetChestFront().add(jitter(0.18)), jitter(0.02).add(0, 0.025, 0), 10, 0.04f * scale, MINE, CLICK, -0.002f, 0.95f);
        }
        // Equality plus the latch makes the seat sounds fire once. If age skips that exact tick,
        // they never play.
        if (age == beat(SEAT_END) && !seated) {
            seated = true;
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.70f, 0.95f);
            sound(targetChestFront(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.70f, 1.15f);
            sound(targetChestFront(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.50f, 1.25f);
        }
        if (age > beat(SEAT_END)) {
            // The toll delay is scaled on its own, and the sum of two rounded beats can differ
            // from beat(SEAT_END + TOLL) by one tick. If this tick is past the end of the effect,
            // the toll never sounds.
            if (age == beat(SEAT_END) + beat(TOLL) && !tolled) {
                tolled = true;
                toll = 1f;
                sound(userHome(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 0.90f);
                sound(targetChestFront(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.35f);
            }
            if (age % 4 == 0) {
                mote(userHome().add(jitter(0.12)), new Vec3(0, 0.03, 0), 12, 0.035f * scale, THEIRS, CLICK, -0.002f, 0.95f);
                mote(targetChestFront().add(jitter(0.14)), new Vec3(0, 0.03, 0), 12, 0.035f * scale, MINE, CLICK, -0.002f, 0.95f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 home = userHome();
        Vec3 far = targetChestFront();
        double r = markRadius();

        // ---- the rail: dark outer cylinder with a lighter core, fading once seated ----
        if (railLight > 0.03f) {
            // The rail width follows the mark radius, so the rail scales with the target's size
            // and the effect scale.
            float w = (float) (r * 0.10);
            FxGeometry.cylinder(buffer, cam, home, far, w, w, 8, RAIL_DEEP, RAIL_DEEP, 0.30f * railLight * fade, 0.30f * railLight * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, home, far, w * 0.55f, RAIL, 0.55f * railLight * fade);
        }

        // ---- lamps at both rail ends; their hues swap as the marks settle ----
        int userLit = FxGeometry.lerpColor(MINE, THEIRS, tint);
        int targetLit = FxGeometry.lerpColor(THEIRS, MINE, tint);
        drawLamp(buffer, cam, camLeft, camUp, home, userLit, r, t);
        drawLamp(buffer, cam, camLeft, camUp, far, targetLit, r, t);
        if (toll > 0.03f) {
            float ring = (float) (r * (1.22 + (1f - toll) * 0.68));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, home, ring, (float) (r * 0.09), userLit, 0.40f * toll * fade, 22);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, far, ring, (float) (r * 0.09), targetLit, 0.40f * toll * fade, 22);
        }

        // ---- star / spiral marks: rise to the rail ends, cross in weaving arcs, then sink
        //      into the opposite seat while shrinking ----
        float shrink = 1f;
        Vec3 starAt, spiralAt;
        float starReveal, spiralReveal;
        // These ranges use the fractional t and beatF, so the motion between ticks stays smooth,
        // unlike the rounded tick boundaries in onTick.
        if (t <= beatF(LIFT_END)) {
            float u = liftU(t);
            // Smoothstep eases the rise in and out: u = 0.5 gives 0.5, and u = 0.25 gives about
            // 0.156.
            float ease = u * u * (3f - 2f * u); // smoothstep
            starAt = userSeat().lerp(home, ease);
            spiralAt = targetChest().lerp(far, ease);
            starReveal = u; // the marks draw themselves in while rising
            spiralReveal = u;
        } else if (t <= beatF(CROSS_END)) {
            float u = crossU(t);
            // The sideways bulge is sin(u·π), so it is zero at both rail ends and largest at the
            // midpoint. The two marks take opposite sides of the aim because their phases differ
            // by π.
            double swing = RAIL_SWING * Math.sin(u * Math.PI) * markRadius() * 1.6;
            double phase = u * Math.PI;
            starAt = home.lerp(far, u).add(aroundAim(phase).scale(swing));
            spiralAt = home.lerp(far, 1f - u).add(aroundAim(phase + Math.PI).scale(swing));
            starReveal = 1f; spiralReveal = 1f;
        } else {
            float u = seatU(t);
            float ease = u * u * (3f - 2f * u);
            starAt = far.lerp(targetChest(), ease);
            spiralAt = home.lerp(userSeat(), ease);
            starReveal = 1f; spiralReveal = 1f;
            // The marks shrink to nothing as they settle. Below 0.05 they are skipped entirely, so
            // they vanish at the end of SEATED.
            shrink = 1f - ease;
        }
        if (shrink >= 0.05f) {
            double spin = t * 0.055 + spinKick * 0.9;
            // The alpha keeps a floor of a quarter of its value while the marks shrink, so they
            // fade less steeply than they shrink.
            float a = 0.80f * fade * (0.25f + 0.75f * shrink);
            drawStar(buffer, cam, starAt, r * shrink, spin, MINE, a, starReveal);
            drawSpiral(buffer, cam, spiralAt, r * shrink, -spin * 1.25, THEIRS, a, spiralReveal);
        }

        // ---- CLICK at the rail midpoint: expanding ring, sleeves and radial strokes ----
        if (click > 0.03f) {
            Vec3 mid = home.lerp(far, 0.5);
            // The ring grows as the click decays, from 0.5r at the pulse to 4.5r when it is gone.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid, (float) (r * (0.5 + (1f - click) * 4.0)),
                    (float) (r * 0.14), CLICK, 0.65f * click * fade, 26);
            float spread = 1f - click; // grows as the click decays
            Vec3 toHome = home.subtract(mid);
            Vec3 toFar = far.subtract(mid);
            float sleeve = (float) (r * 0.34 * click);
            FxGeometry.cylinder(buffer, cam, mid, mid.add(toHome.scale(0.10 + spread * 0.35)), sleeve, 0f, 8,
                    CLICK, RAIL, 0.55f * click * fade, 0f);
            FxGeometry.cylinder(buffer, cam, mid, mid.add(toFar.scale(0.10 + spread * 0.35)), sleeve, 0f, 8,
                    CLICK, RAIL, 0.55f * click * fade, 0f);
            for (int i = 0; i < CLICK_STROKES; i++) {
                Vec3 out = aroundAim(i * (Math.PI * 2 / CLICK_STROKES) + t * 0.05);
                stroke(buffer, cam, mid.add(out.scale(r * 0.30)), mid.add(out.scale(r * (0.55 + spread * 1.45))),
                        (float) (r * 0.07), (i % 2 == 0) ? MINE : THEIRS, 0.75f * click * fade, 1f);
            }
            float glint = (float) Math.min(0.30, r * 0.18) * click;
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                    glint, glint * 0.3f, 4, RAIL, CLICK, 0.28f * click * fade, (float) (t * 0.3));
            FxGeometry.disc(buffer, cam, mid, dir, (float) (r * 1.4 * click), 14, CLICK, RAIL, 0.35f * click * fade, 0f);
        }
    }

    /** Breathing camera-facing ring with a faint disc behind it. */
    private void drawLamp(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, int color, double r, float t) {
        // Before LIFT brightens the lamps, nothing is drawn, so the first ticks show no lamp.
        if (lamp <= 0.03f) return;
        float breathe = 1f + 0.08f * (float) Math.sin(t * 0.22);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (r * 1.22 * breathe), (float) (r * 0.07), color, 0.34f * lamp * fade, 22);
        FxGeometry.disc(buffer, cam, at, cam.subtract(at), (float) (r * 1.0), 16, color, color, 0.12f * lamp * fade, 0f);
    }

    /** A capsule stroke grown from {@code a} towards {@code b} by {@code reveal}, tipped with
     *  a rounded cap at its current end. */
    private void stroke(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, float width, int color, float alpha, float reveal) {
        if (reveal <= 0.01f) return;
        // Any reveal of 1 or more snaps exactly to b, avoiding rounding drift at the tip.
        Vec3 end = reveal >= 1f ? b : a.add(b.subtract(a).scale(reveal));
        FxGeometry.cylinder(buffer, cam, a, end, width, width, 6, color, color, alpha, alpha);
        FxGeometry.sphereBand(buffer, cam, end, new Vec3(0, 1, 0), width * 1.7f, -1.57f, 1.57f, 2, 6,
                CLICK, color, alpha * 0.7f, alpha * 0.35f);
    }

    /** Vertex {@code k} of a five-point star in the {@code f} plane basis. */
    private static Vec3 starPoint(Vec3 at, Vec3[] f, double r, double spin, int k) {
        double a = spin + k * (Math.PI * 2 / STAR_POINTS);
        return at.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
    }

    /** Pentagram mark at {@code at}: five skip-2 braces plus the outer hull, with a small glow
     *  at the centre. {@code reveal} in [0,1] grows the figure stroke by stroke. */
    private void drawStar(VertexConsumer buffer, Vec3 cam, Vec3 at, double r, double spin, int color, float alpha, float reveal) {
        if (alpha <= 0.01f || r <= 0.01) return;
        // The figure lies in the plane facing the camera, so it always reads face-on.
        Vec3[] f = planeFrame(cam.subtract(at));
        Vec3[] p = new Vec3[STAR_POINTS];
        for (int k = 0; k < STAR_POINTS; k++) p[k] = starPoint(at, f, r, spin, k);
        float w = (float) (r * 0.085);
        for (int k = 0; k < STAR_POINTS; k++) // pentagram braces
            stroke(buffer, cam, p[k], p[(k + 2) % STAR_POINTS], w, color, alpha, strokeReveal(reveal, k, STAR_STROKES));
        for (int k = 0; k < STAR_POINTS; k++) // outer hull
            stroke(buffer, cam, p[k], p[(k + 1) % STAR_POINTS], w * 0.75f, color, alpha * 0.8f,
                    strokeReveal(reveal, STAR_POINTS + k, STAR_STROKES));
        FxGeometry.sphereBand(buffer, cam, at, cam.subtract(at), (float) (r * 0.30), -1.2f, 1.2f, 2, 9,
                color, CLICK, 0.20f * alpha, 0.10f * alpha);
    }

    /** Spiral mark: {@code SPIRAL_ARMS} evenly offset, tapering arms twisting outward from the
     *  centre, with a small glow at the eye. {@code reveal} in [0,1] grows it stroke by stroke. */
    private void drawSpiral(VertexConsumer buffer, Vec3 cam, Vec3 at, double r, double spin, int color, float alpha, float reveal) {
        if (alpha <= 0.01f || r <= 0.01) return;
        Vec3[] f = planeFrame(cam.subtract(at));
        int idx = 0; // stroke index in growth order
        for (int arm = 0; arm < SPIRAL_ARMS; arm++) {
            double base = spin + arm * (Math.PI * 2 / SPIRAL_ARMS);
            Vec3 prev = at;
            for (int s = 0; s < ARM_SEGMENTS; s++) {
                double rad = r * (s + 1) / (double) ARM_SEGMENTS;
                double ang = base + ARM_TWIST * (s + 1);
                Vec3 next = at.add(f[0].scale(Math.cos(ang) * rad)).add(f[1].scale(Math.sin(ang) * rad));
                // Each arm segment gets thinner toward the outside: 0.10r at the centre down to
                // 0.052r at the fifth segment.
                float w = (float) (r * (0.10 - 0.012 * s));
                stroke(buffer, cam, prev, next, w, color, alpha, strokeReveal(reveal, idx++, SPIRAL_STROKES));
                prev = next;
            }
        }
        FxGeometry.sphereBand(buffer, cam, at, cam.subtract(at), (float) (r * 0.26), -1.2f, 1.2f, 2, 9,
                color, CLICK, 0.24f * alpha, 0.12f * alpha);
    }

    /** Reveal of stroke {@code i} out of {@code strokes}: strokes ramp in one after another as
     *  {@code reveal} goes from 0 to 1. */
    private static float strokeReveal(float reveal, int i, int strokes) {
        // Each stroke gets an equal 1/strokes slice of reveal. With 10 strokes and reveal 0.35,
        // stroke 3 is half drawn and strokes 4 and above are hidden.
        return clamp01(reveal * strokes - i);
    }

    /** Orthonormal pair spanning the plane perpendicular to {@code axis}. */
    private static Vec3[] planeFrame(Vec3 axis) {
        // A zero-length axis, as when the camera sits exactly on the point, falls back to +Z so
        // that normalize never sees a zero vector.
        Vec3 a = axis.lengthSqr() < 1e-9 ? new Vec3(0, 0, 1) : axis.normalize();
        // The reference axis switches away from +Y when the axis is nearly vertical, so the cross
        // product does not collapse to near zero.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] {u, v};
    }
}
