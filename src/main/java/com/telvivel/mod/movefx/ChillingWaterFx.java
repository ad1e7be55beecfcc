/*
 * Plays a timed water-and-frost effect from a source point to a target: onTick spawns particles,
 * sounds and the strike on whole-tick beats, and renderCore draws the gather glow, the arcing jet
 * and the frost crust against the same beats at a fractional time t. The three beat ticks are
 * fixed in the constructor by scaling a 36-tick layout to the duration. The landing tick, the jet
 * head reaching the impact and the start of crust growth all fall on the jet's midpoint between
 * gatherEnd and jetEnd. land() runs once, sets landed, strikes the target and picks the crust
 * seats that renderCore then reads every frame.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Chilling Water: cold water gathers at the mouth, a pale-blue jet arcs over to the target and
 * drenches it, and a thin frost crust creeps over the wet body while cold breath steams off.
 */
final class ChillingWaterFx extends AbstractMoveFx {

    private static final int WATER = 0xFF4FB6F0;
    private static final int WATER_DEEP = 0xFF1D5FA8;
    private static final int FROST = 0xFFDDF6FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int STEAM = 0xFFB8D4E4;

    /** Nominal timeline (ticks) the beats are tuned against; scaled to the duration. */
    private static final int NOMINAL = 36;
    private static final int GATHER_END = 6;
    private static final int JET_END = 18;
    private static final int CRUST_END = 28;
    private static final int JET_POINTS = 10;

    private final int gatherEnd;
    private final int jetEnd;
    private final int crustEnd;
    /** Frost plate seats on the body, fixed once the jet lands. */
    private final Vec3[] crust = new Vec3[7];
    private boolean landed;

    ChillingWaterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.gatherEnd = beat(GATHER_END);
        // The +4 floors keep each phase at least four ticks long on short durations: with duration
        // 9, gatherEnd is 2, the scaled jet beat 5 is lifted to 6, and the scaled crust beat 7 is
        // lifted to 10.
        this.jetEnd = Math.max(gatherEnd + 4, beat(JET_END));
        this.crustEnd = Math.max(jetEnd + 4, beat(CRUST_END));
    }

    private int beat(int nominal) {
        // Scales a tick on the 36-tick layout to the real duration and never returns less than 1;
        // with duration 18, beat(6) is 3 and beat(18) is 9.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /** A point on the jet's arc, 0 at the mouth and 1 at the impact, bowed upward. */
    private Vec3 arc(double k) {
        // The bow is a parabola that is zero at both ends and peaks at k = 0.5; with surfaceDist 5
        // the peak lift is 0.9, and it is capped at 1.2.
        double bow = Math.min(1.2, surfaceDist * 0.18) * 4 * k * (1 - k);
        return source.lerp(impactPoint, k).add(0, bow, 0);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            gatherSelf(0.6f);
            sound(source, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.5f, 1.3f);
        }
        if (age < gatherEnd) {
            Vec3 from = source.add(jitter(0.45));
            mote(from, source.subtract(from).scale(0.2), 6, 0.05f, FROST, WATER, 0f, 0.9f);
        }
        if (age == gatherEnd) {
            thrustSelf(0f);
            sound(source, SoundEvents.SQUID_SQUIRT, 0.9f, 0.8f);
            sound(source, SoundEvents.PLAYER_SPLASH, 0.6f, 1.2f);
        }
        if (age > gatherEnd && age <= jetEnd) {
            // Droplets shed along the jet and fall away under their own weight.
            Vec3 at = arc(rnd.nextDouble());
            mote(at, jitter(0.04), 10 + rnd.nextInt(6), 0.05f, WATER, FROST, 0.01f, 0.96f);
        }
        // Integer midpoint of the jet phase, 12 on the nominal layout, which is the tick at which
        // the rendered jet head reaches the impact; landed keeps land() to a single call.
        if (!landed && age >= gatherEnd + (jetEnd - gatherEnd) / 2) land();
        if (landed && age < crustEnd && age % 3 == 0) {
            Vec3 p = onTargetBody();
            puff(p, new Vec3(0, 0.03, 0), 14, 0.18f, 0.02f, STEAM, 0.35f);
            mote(p, jitter(0.02).add(0, 0.02, 0), 12, 0.04f, WHITE, FROST, -0.002f, 0.95f);
        }
        if (age == crustEnd) sound(impactPoint, SoundEvents.GLASS_HIT, 0.5f, 1.6f);
    }

    private void land() {
        landed = true;
        strikeTarget(0.7f, React.FREEZE);
        sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1.0f, 0.9f);
        sound(impactPoint, SoundEvents.POWDER_SNOW_PLACE, 0.7f, 1.1f);
        traumaNear(0.12f, 14.0);
        // Crust seats are picked once here, so the frost plates stay fixed on the body instead of
        // jumping on every frame.
        for (int i = 0; i < crust.length; i++) crust[i] = onTargetBody();
        for (int i = 0; i < 14; i++) {
            Vec3 out = jitter(1).normalize();
            mote(impactPoint, out.scale(0.12 + rnd.nextDouble() * 0.1), 14 + rnd.nextInt(6), 0.06f, WATER, FROST, 0.012f, 0.94f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (t < gatherEnd) {
            float k = clamp01(t / gatherEnd);
            FxGeometry.spark(buffer, cam, left, up, source.x, source.y, source.z, 0.12f + 0.18f * k * scale, WATER, FROST, 0.8f * fade);
        }
        if (t > gatherEnd && t < jetEnd + 4) {
            // The head runs out to the impact; the tail follows once the jet is spent.
            float head = clamp01((t - gatherEnd) / ((jetEnd - gatherEnd) * 0.5f));
            // Head and tail both hinge on the jet midpoint: on the nominal layout the head reaches
            // the impact at 12, and the tail leaves the mouth at 12 and reaches the impact at 22,
            // which is jetEnd + 4, when this block stops drawing.
            float tail = clamp01((t - (gatherEnd + jetEnd) * 0.5f) / ((jetEnd - gatherEnd) * 0.5f + 4));
            Vec3 prev = null;
            for (int i = 0; i <= JET_POINTS; i++) {
                double k = tail + (head - tail) * i / (double) JET_POINTS;
                Vec3 p = arc(k);
                if (prev != null) {
                    // The jet narrows toward the impact, down to 60% of its width at the mouth.
                    float w = 0.22f * scale * (1f - 0.4f * (float) k);
                    FxGeometry.segment(buffer, cam, left, up, prev, p, w, WATER_DEEP, 0.55f * fade);
                    FxGeometry.segment(buffer, cam, left, up, prev, p, w * 0.45f, FROST, 0.8f * fade);
                }
                prev = p;
            }
        }
        if (landed) {
            float grow = clamp01((t - (gatherEnd + jetEnd) * 0.5f) / Math.max(1, crustEnd - jetEnd));
            float a = (1f - clamp01((t - crustEnd) / 8f)) * fade;
            for (int i = 0; i < crust.length; i++) {
                Vec3 c = crust[i];
                Vec3 out = c.subtract(targetCenter);
                // A seat that lands on the target's centre has no outward direction, so its disc
                // faces straight up instead of normalising a zero vector.
                Vec3 axis = out.lengthSqr() > 1e-6 ? out.normalize() : new Vec3(0, 1, 0);
                FxGeometry.disc(buffer, cam, c, axis, (0.08f + 0.14f * grow) * scale, 6, WHITE, FROST, 0.55f * a, 0.15f * a);
            }
            FxGeometry.ring(buffer, cam, impactPoint.x, targetBox.minY + 0.05, impactPoint.z,
                    (float) (targetBox.getXsize() * (0.6 + grow)), 0.12f, WATER, 0.4f * a, 24);
        }
    }
}
