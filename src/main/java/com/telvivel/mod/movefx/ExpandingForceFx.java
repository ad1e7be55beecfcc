package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Expanding Force: a lens-shaped shell forms ahead of the caster, flies to the
 * target while growing in fixed steps, passes over the target with a flash and
 * a strike, then carries on down range and thins out.
 *
 *   - up to FORM_END: the shell forms in front of the caster while motes are
 *     drawn in from a ring around the aim.
 *   - up to ARRIVE_AT: the shell eases from its launch point to the hit point;
 *     at each step tick it grows and leaves an expanding edge ring.
 *   - at ARRIVE_AT: flash, sounds, camera trauma, the target strike and
 *     ground dust.
 *   - after: the shell keeps moving down range and fades out past PASS_END.
 */
final class ExpandingForceFx extends AbstractMoveFx {

    private static final int CORE_WHITE = 0xFFFFF4FF;
    private static final int VIOLET = 0xFF8A5CFF;
    /** Rim colour of the shell. */
    private static final int VIOLET_DEEP = 0xFF4B2390;
    private static final int ROSE = 0xFFFF6FB0;
    /** Dust colour for ground puffs. */
    private static final int GRIT = 0xFF2C2438;

    private static final int FORM_END = 16;
    private static final int ARRIVE_AT = 32;
    private static final int PASS_END = 42;
    private static final int MOVE_END = 52;

    /** Ticks at which the shell steps up in size. */
    private static final int[] STEP_TICKS = {18, 22, 26, 30, 36, 44};
    /** Per-step growth factor. */
    private static final float[] STEP_GROWTH = {1.9F, 1.75F, 1.6F, 1.5F, 1.45F, 1.35F};
    /** Ticks over which each step's growth eases in. */
    private static final float STEP_SNAP = 1.6F;
    /** Ticks over which a stamped edge ring fades out. */
    private static final float EDGE_LIFE = 18f;

    private static final int LENS_RINGS = 3;
    private static final int LENS_SIDES = 20;
    private static final int HOOP_SIDES = 24;
    private static final int STAMP_SHELLS = 3;
    /** Half pi: latitude limit for the sphere bands. */
    private static final float POLE = 1.5708F;

    private static final class Edge {
        final Vec3 at;
        final float radius;
        final int born;
        final Vec3 axis;

        Edge(Vec3 at, float radius, int born, Vec3 axis) {
            this.at = at;
            this.radius = radius;
            this.born = born;
            this.axis = axis;
        }
    }

    private final List<Edge> edges = new ArrayList<>();

    private final double floorY;
    private final int end;
    private final float startRadius;
    // Impact flash strength (decays each tick).
    private float flash;
    /** Where the shell leaves the caster; set on the first tick after forming. */
    private Vec3 launch;
    private boolean passed;

    ExpandingForceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        // Capped by the move length, so a short duration cuts the down-range fade short.
        this.end = Math.min(MOVE_END, durationTicks);
        // Start size scales with the target's size, clamped.
        this.startRadius = (float) Math.max(0.26, Math.min(0.60, targetBox.getSize() * 0.22));
    }

    private double bodyR() {
        return Math.max(0.7, targetBox.getSize() * 0.5);
    }

    /** Keep a point at least {@code clearance} above the floor. */
    private Vec3 aboveFloor(Vec3 p, double clearance) {
        double min = floorY + clearance;
        return p.y >= min ? p : new Vec3(p.x, min, p.z);
    }

    private double clearance(float t) {
        // The lift grows with the shell so its lower half clears the floor. With radius 1.0 the
        // centre is kept at least 1.13 above floorY.
        return radius(t) * 0.78 + 0.35;
    }

    private Vec3 formPoint(float t) {
        return aboveFloor(source.add(dir.scale(1.1)), clearance(t));
    }

    /** The impact point, lifted so the shell at time t stays clear of the floor. */
    private Vec3 hitPoint(float t) {
        return aboveFloor(impactPoint, clearance(t));
    }

    private Vec3 lensAt(float t) {
        // The launch == null check keeps the shell at the form point until onTick has recorded the
        // launch point on the first tick after FORM_END. Without it lerp would be called on null.
        if (t <= FORM_END || launch == null) {
            return formPoint(t);
        }
        Vec3 home = hitPoint(t);
        if (t <= ARRIVE_AT) {
            // Smoothstep from the launch point to the hit point, then carry
            // on down range past it.
            float k = (t - FORM_END) / (float) (ARRIVE_AT - FORM_END);
            // Smoothstep 3k² − 2k³ starts and ends with zero speed. At k = 0.5 it gives 0.5, and
            // at k = 0.25 it gives about 0.156.
            k = k * k * (3f - 2f * k);
            return launch.lerp(home, k);
        }
        // Drift past the hit point grows linearly after arrival. With bodyR 0.7 that is about 0.12
        // blocks per tick.
        double past = (t - ARRIVE_AT) * bodyR() * 0.17;
        return aboveFloor(home.add(dir.scale(past)), clearance(t));
    }

    private float radius(float t) {
        float r = startRadius;
        for (int i = 0; i < STEP_TICKS.length; i++) {
            // Each step's growth eases in quadratically over STEP_SNAP ticks from its step tick,
            // and the factors multiply. With startRadius 0.4, the radius is about 0.4 × 1.9 = 0.76
            // from tick 19.6 and about 0.76 × 1.75 = 1.33 from 23.6. Before 18 every k is 0, so
            // the radius stays at startRadius.
            float k = Math.max(0f, Math.min(1f, (t - STEP_TICKS[i]) / STEP_SNAP));
            r *= 1f + (STEP_GROWTH[i] - 1f) * k * k;
        }
        return r;
    }

    /** Fade-out envelope (1 until PASS_END, then down to 0 by the end). */
    private float thin(float t) {
        if (t <= PASS_END) {
            return 1f;
        }
        // The divisor is held at least 1 so a duration at or below PASS_END fades at once instead
        // of dividing by zero or a negative.
        return Math.max(0f, 1f - (t - PASS_END) / (float) Math.max(1, end - PASS_END));
    }

    /** Containment bubble strength: 1 at arrival, fading to 0 over six ticks. */
    private float engulf(float t) {
        if (t < ARRIVE_AT || t > ARRIVE_AT + 6) {
            return 0f;
        }
        // Falls linearly from 1 at ARRIVE_AT to 0 six ticks later. At three ticks in it is 0.5.
        return 1f - (t - ARRIVE_AT) / 6f;
    }

    // ---- shell frames ----------------------------------------------------

    /** Two unit vectors perpendicular to {@code axis} and to each other. */
    private static Vec3[] frame(Vec3 axis) {
        // A zero-length axis falls back to straight up so normalize never divides by zero.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference axis is switched near vertical so the cross product with it never
        // collapses to zero length.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        // a and u are unit length and perpendicular, so v is already unit length. u and v together
        // span the plane around the axis.
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    // ---- tick ------------------------------------------------------------

    @Override
    protected void onTick() {
        if (age <= FORM_END) {
            formAct();
            return;
        }
        // This runs once, on the first tick past FORM_END. It freezes the launch point, because
        // formPoint depends on the growing radius and would drift otherwise.
        if (launch == null) {
            launch = formPoint(age);
            thrustSelf(0f);
            sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.75f, 0.9f);
            sound(launch, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 1.2f);
        }
        for (int i = 0; i < STEP_TICKS.length; i++) {
            if (age == STEP_TICKS[i]) {
                stepUp(i);
            }
        }
        // The passed flag makes the arrival burst fire exactly once, even if age skips past
        // ARRIVE_AT rather than landing on it.
        if (age >= ARRIVE_AT && !passed) {
            passOver();
        }
        if (age > ARRIVE_AT) {
            wakeAct();
        }
        if (age == PASS_END) {
            sound(lensAt(age), SoundEvents.BEACON_DEACTIVATE, 0.40f, 1.15f);
        }
        // Decays by 20% per tick, so the flash drops below the 0.03 draw cut in about 16 ticks.
        flash *= 0.80f;
        // Rings are dropped after 20 ticks. drawEdges already stops drawing them just short of
        // EDGE_LIFE (18), so the extra two ticks only keep removal behind the visible fade.
        edges.removeIf(e -> age - e.born > 20f);
    }

    /** Charge: the shell forms in front of the caster while motes are drawn in
     *  from a ring around the aim. */
    private void formAct() {
        if (age == 1) {
            channelSelf(32f);
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.65f, 1.3f);
            sound(source, SoundEvents.GLASS_PLACE, 0.55f, 1.45f);
        }
        cupSelf(0.85f);
        gatherSelf(0.6f);
        Vec3 at = formPoint(age);
        for (int i = 0; i < 2; i++) {
            // Motes start on a shrinking ring around the aim and move inward.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.2)).normalize().scale(1.4 - age * 0.06);
            mote(at.add(out), out.normalize().scale(-0.13), 8, 0.045f,
                    ROSE, VIOLET, 0, 0.95f);
        }
        if (age % 3 == 0) {
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.25f + age * 0.035f);
        }
    }

    /** Edge step: an edge ring is stamped at the live radius, with sounds,
     *  camera trauma and a burst of motes around the grown shell. */
    private void stepUp(int step) {
        Vec3 at = lensAt(age);
        edges.add(new Edge(at, radius(age), age, dir));
        // Pitch falls with each step, from 1.35 at step 0 to 0.65 at step 5. The last two steps
        // also play at 55% weight.
        float pitch = 1.35f - step * 0.14f;
        float weight = step < 4 ? 1f : 0.55f;
        sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f * weight, pitch);
        sound(at, SoundEvents.GLASS_PLACE, 0.45f * weight, pitch * 0.9f);
        sound(at, SoundEvents.WIND_CHARGE_THROW, 0.5f * weight, pitch * 0.85f);
        traumaNear(0.10f * weight, 24);
        // Motes spread out from the radius the shell reaches once this step is done.
        float r = radius(age + STEP_SNAP);
        for (int i = 0; i < 8; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(at.add(out.scale(r * 0.9)),
                    out.scale(0.1 + rnd.nextDouble() * 0.1).add(dir.scale(0.05)),
                    10 + rnd.nextInt(6), 0.05f, rnd.nextBoolean() ? ROSE : CORE_WHITE, VIOLET, 0, 0.94f);
        }
    }

    /** Arrival: flash, impact sounds, camera trauma, the target strike, a burst
     *  of motes off the target's body and dust blown along the ground. */
    private void passOver() {
        passed = true;
        flash = 1f;

        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.7f);
        sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.7f, 1.3f);
        sound(impactPoint, SoundEvents.MACE_SMASH_AIR, 0.8f, 0.75f);
        traumaNear(0.8f, 34);
        strikeTarget(1.5f, React.CRUMPLE);
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.4)).normalize();
            mote(onTargetBody(), dir.scale(0.26 + rnd.nextDouble() * 0.30)
                            .add(out.scale(0.1)), 14 + rnd.nextInt(10), 0.07f,
                    rnd.nextInt(3) == 0 ? CORE_WHITE : ROSE, VIOLET, 0.008f, 0.95f);
        }
        // Dust blown forward along the ground.
        for (int i = 0; i < 10; i++) {
            Vec3 g = ground().add(aroundAim(0).scale((rnd.nextDouble() - 0.5) * bodyR() * 1.4));
            puff(new Vec3(g.x, floorY + 0.1, g.z),
                    dir.scale(0.10 + rnd.nextDouble() * 0.08).add(0, 0.03, 0),
                    24 + rnd.nextInt(12), 0.34f, 0.045f, GRIT, 0.28f);
        }
    }

    /** After the pass: a falling tone every four ticks and motes trailing off
     *  the shell's rim. */
    private void wakeAct() {
        if (age % 4 == 0) {
            Vec3 at = lensAt(age);
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 0.75f - Math.min(0.2f, age * 0.003f));
        }
        // No new trailing motes are spawned once the effect is dying.
        if (age % 2 == 0 && !dying) {
            Vec3 at = lensAt(age);
            float r = radius(age);
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            // Held at least 0.30 above the floor so rim motes on the lower side are not spawned
            // into the ground.
            mote(aboveFloor(at.add(out.scale(r)), 0.30), out.scale(0.05).add(dir.scale(0.08)),
                    12, 0.05f, VIOLET, ROSE, 0, 0.96f);
        }
    }

    // ---- render ----------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        drawEdges(buffer, cam, camLeft, camUp, age);
        drawLens(buffer, cam, camLeft, camUp, age);
        drawEngulf(buffer, cam, camLeft, camUp, age);
        drawFlash(buffer, cam, camLeft, camUp, age);
    }

    /** The flying shell: the lens body, a front disc, two rim hoops and a small
     *  bright core. */
    private void drawLens(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float a = fade * thin(age);
        if (a <= 0.02f) {
            return;
        }
        Vec3 c = lensAt(age);
        float r = radius(age);
        lensShell(buffer, cam, c, r, r * 0.3f, 0.22f * a, 0.34f * a);
        FxGeometry.disc(buffer, cam, c.add(dir.scale(r * 0.12)), dir, r * 0.9f, 20,
                CORE_WHITE, VIOLET, 0.18f * a, 0f);
        hoop(buffer, cam, camLeft, camUp, c, dir, r, r * 0.075f, ROSE,
                0.85f * a, HOOP_SIDES);
        hoop(buffer, cam, camLeft, camUp, c, dir, r * 0.97f, r * 0.03f, CORE_WHITE,
                0.55f * a, HOOP_SIDES);
        float core = r * 0.22f;
        FxGeometry.sphereBand(buffer, cam, c, dir, core, -POLE, POLE, 2, 10,
                CORE_WHITE, CORE_WHITE, 0.9f * a, 0.55f * a);
    }

    /** The stamped edge rings: each widens and fades over {@link #EDGE_LIFE} ticks. */
    private void drawEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        for (Edge e : edges) {
            float k = 1f - (age - e.born) / EDGE_LIFE;
            // The k > 1 check skips a ring whose born tick is ahead of the render age, which would
            // otherwise draw shrunken. The 0.03 floor skips rings too faint to see.
            if (k <= 0.03f || k > 1f) {
                continue;
            }
            // The ring widens up to 35% as it fades. At k = 0.5 a ring of radius 1.0 is drawn at
            // 1.175.
            float r = e.radius * (1f + 0.35f * (1f - k));
            hoop(buffer, cam, camLeft, camUp, e.at, e.axis, r,
                    e.radius * 0.055f, ROSE, 0.55f * k * fade, HOOP_SIDES);
            hoop(buffer, cam, camLeft, camUp, e.at, e.axis, r * 0.88f,
                    e.radius * 0.03f, VIOLET, 0.30f * k * fade, HOOP_SIDES);
        }
    }

    /** Contact containment: a translucent dome over the target and a ring above
     *  it, fading out shortly after arrival. */
    private void drawEngulf(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        float k = engulf(age);
        if (k <= 0.03f) {
            return;
        }
        FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0),
                (float) (bodyR() * 1.15), -0.2f, POLE, 3, 14,
                VIOLET_DEEP, VIOLET, 0.30f * k * fade, 0.14f * k * fade);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                aboveFloor(targetCenter, bodyR() * 1.3), (float) (bodyR() * 1.3),
                0.10f, ROSE, 0.40f * k * fade, 26);
    }

    /** The impact flash: nested shells expanding from the hit point, a forward
     *  blast cone, a star burst and a widening ground ring. */
    private void drawFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float age) {
        if (flash <= 0.03f) {
            return;
        }
        // flash decays from 1, so spread climbs toward 1 and pushes the shells and cone outward as
        // the flash fades.
        float spread = 1f - flash; // 0 just after pass -> 1 as it fades
        float r = radius(age);
        Vec3 at = hitPoint(age);

        for (int i = 0; i < STAMP_SHELLS; i++) {
            // The three nested shells sit at one third, two thirds and the full live radius. Inner
            // shells are dimmer because alpha scales by k.
            float k = (i + 1) / (float) STAMP_SHELLS;
            float rr = r * k * (1f + 0.35f * spread);
            lensShell(buffer, cam, at, rr, rr * 0.30f, 0.60f * flash * fade * k, 0.16f * flash * fade);
            hoop(buffer, cam, camLeft, camUp, at, dir, rr, rr * 0.06f, ROSE,
                    0.85f * flash * fade * k, HOOP_SIDES);
            if (i == 2) {
                // Forward blast cone off the outermost shell.
                FxGeometry.cylinder(buffer, cam, at.add(dir.scale(rr * 0.1)),
                        at.add(dir.scale(rr * (0.45 + 0.55 * spread))),
                        rr, 0f, 20, CORE_WHITE, ROSE, 0.75f * flash * fade, 0f);
            }
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.26f * flash,
                0.08f, 6, ROSE, CORE_WHITE, 0.28f * flash * fade, age * 0.2f);
        // Ground ring under the target, widening as the flash fades.
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, floorY + 0.06, g.z,
                (float) (bodyR() * (1.1 + spread * 2.4)),
                (float) (bodyR() * 0.22), VIOLET, 0.35f * flash * fade, 30);
    }

    /** The lens body: {@link #LENS_RINGS} rings from the centre out, each a
     *  double-sided strip whose half-thickness follows an ellipse, shading from
     *  white at the centre to deep violet at the rim. */
    private void lensShell(VertexConsumer buffer, Vec3 cam, Vec3 center, float radius, float thickness,
                           float alphaIn, float alphaRim) {
        Vec3[] f = frame(dir);
        for (int ring = 0; ring < LENS_RINGS; ring++) {
            float k0 = ring / (float) LENS_RINGS;
            float k1 = (ring + 1) / (float) LENS_RINGS;
            float r0 = radius * k0;
            float r1 = radius * k1;
            // The half-thickness follows a quarter ellipse, full at the centre and zero at the
            // rim. For ring 1 of 3 it is thickness × √(1 − 1/9) ≈ 0.94 × thickness.
            float h0 = thickness * (float) Math.sqrt(Math.max(0f, 1f - k0 * k0));
            float h1 = thickness * (float) Math.sqrt(Math.max(0f, 1f - k1 * k1));
            int c0 = FxGeometry.lerpColor(CORE_WHITE, VIOLET_DEEP, k0);
            int c1 = FxGeometry.lerpColor(CORE_WHITE, VIOLET_DEEP, k1);
            float a0 = alphaIn + (alphaRim - alphaIn) * k0;
            float a1 = alphaIn + (alphaRim - alphaIn) * k1;
            for (int s = 0; s < LENS_SIDES; s++) {
                double w0 = Math.PI * 2 / LENS_SIDES * s;
                double w1 = Math.PI * 2 / LENS_SIDES * (s + 1);
                Vec3 u0 = f[0].scale(Math.cos(w0)).add(f[1].scale(Math.sin(w0)));
                Vec3 u1 = f[0].scale(Math.cos(w1)).add(f[1].scale(Math.sin(w1)));
                // Each quad is emitted twice, once on each side of the midplane along dir, to make
                // both faces of the lens.
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 p00 = center.add(u0.scale(r0)).add(dir.scale(h0 * side));
                    Vec3 p01 = center.add(u1.scale(r0)).add(dir.scale(h0 * side));
                    Vec3 p11 = center.add(u1.scale(r1)).add(dir.scale(h1 * side));
                    Vec3 p10 = center.add(u0.scale(r1)).add(dir.scale(h1 * side));
                    FxGeometry.quadShaded(buffer, cam,
                            p00.x, p00.y, p00.z, c0, a0,
                            p01.x, p01.y, p01.z, c0, a0,
                            p11.x, p11.y, p11.z, c1, a1,
                            p10.x, p10.y, p10.z, c1, a1);
                }
            }
        }
    }

    /** A closed ring of segments around {@code axis}; skipped when nearly
     *  invisible or tiny. */
    private void hoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 center, Vec3 axis,
                      float radius, float width, int color, float alpha, int sides) {
        if (alpha <= 0.02f || radius <= 0.02f) {
            return;
        }
        Vec3[] f = frame(axis);
        Vec3 prev = null;
        // This uses sides + 1 points so the last segment closes back onto the first point.
        for (int i = 0; i <= sides; i++) {
            double w = Math.PI * 2 / sides * i;
            Vec3 p = center.add(f[0].scale(Math.cos(w) * radius)).add(f[1].scale(Math.sin(w) * radius));
            if (prev != null) {
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, width, color, alpha);
            }
            prev = p;
        }
    }
}
