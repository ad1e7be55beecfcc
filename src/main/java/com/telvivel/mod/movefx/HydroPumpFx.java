package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Hydro Pump: a winding-up swell of water at the muzzle, then a solid column of high-pressure water lancing down the aim line and
 *  splashing on the target — a churning pale-to-deep body, foamy white core and a bright impact burst. */
final class HydroPumpFx extends AbstractMoveFx {

    private static final int FOAM = 0xFFF2FCFF;
    private static final int PALE = 0xFFA8E4FF;
    private static final int WATER = 0xFF3F9BE8;
    private static final int DEEP = 0xFF1A5FB4;
    private static final int SPRAY = 0xFF57707E;

    private static final int WIND_UP = 6;

    /**
     * Derived from the superclass duration, which is already set when this initializer runs. With
     * a duration of 40, the jet fires through age 26 and leaves 14 ticks for the tail.
     */
    private int jetEnd = duration - 14;
    private boolean landed;
    private float impactGlow;

    HydroPumpFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /** Jet endpoint with a touch of wander so the column never lands twice the same way. */
    private Vec3 aimPoint(float t) {
        // The sine terms have unrelated frequencies, so the wander does not visibly repeat. The
        // side sway peaks near 0.77 × scale and the lift near 0.49 × scale.
        double swayR = Math.sin(t * 0.31) * 0.55 + Math.sin(t * 0.73 + 1.1) * 0.22;
        double liftR = Math.cos(t * 0.27 + 0.6) * 0.34 + Math.sin(t * 0.61) * 0.15;
        // Both onTick (integer age) and renderCore (partial t) call this, so the particles and the
        // drawn column agree on the same endpoint.
        return impactPoint.add(aroundAim(0.0).scale(swayR * scale)).add(0.0, liftR * scale, 0.0);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(source, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.7f, 0.6f);
        }

        // The wind-up returns early, so no jet, strike or glow happens before age 7.
        if (age <= WIND_UP) {
            // Water gathering at the muzzle: motes drawn inward.
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.55 * scale);
                // The velocity points back toward the muzzle, so the motes converge inward.
                mote(source.add(out), out.normalize().scale(-0.12), 5, 0.07f * scale, PALE, WATER, 0.0f, 0.94f);
            }
            return;
        }

        boolean firing = age <= jetEnd;
        if (firing) {
            Vec3 aim = aimPoint(age);
            Vec3 ray = aim.subtract(source);
            // Fall back to the travel direction if the aim line collapses.
            Vec3 jetDir = ray.lengthSqr() > 1.0e-6 ? ray.normalize() : dir;

            if (age == WIND_UP + 1) {
                sound(source, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 1.0f, 0.55f);
                traumaNear(0.14f, 20.0);
            }
            if (age % 3 == 0) {
                sound(source.add(jetDir.scale(surfaceDist * 0.4)), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.75f,
                        0.5f + rnd.nextFloat() * 0.25f);
            }

            // The water column: fast splashing shot along the whole aim line.
            for (int i = 0; i < 3; i++) {
                double along = 0.15 + rnd.nextDouble() * 0.8;
                Vec3 on = source.add(ray.scale(along));
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(on.add(out.scale(0.18 * scale)),
                        jetDir.scale(0.32).add(out.scale(0.14)).add(0.0, -0.02, 0.0),
                        10 + rnd.nextInt(8), 0.075f * scale, PALE, WATER, 0.022f, 0.97f);
            }
            if (age % 2 == 0) {
                Vec3 on = source.add(ray.scale(0.3 + rnd.nextDouble() * 0.6));
                puff(on.add(jitter(0.28)), new Vec3(0.0, 0.045, 0.0).add(jitter(0.015)),
                        18 + rnd.nextInt(10), 0.30f, 0.035f, SPRAY, 0.2f);
            }

            // The splash at the point of impact.
            if (!landed) {
                // The strike and splash sound fire only on the first firing tick, while the press
                // and brace repeat every tick.
                landed = true;
                sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1.0f, 0.7f);
                strikeTarget(0.8f, React.CRUMPLE);
            }
            // The glow rises by 0.3 and then decays by 0.88 on the same tick. Starting from 0, it
            // reaches 0.264 after one tick and settles at about 1.0 × 0.88 while firing.
            impactGlow = Math.min(1.0f, impactGlow + 0.3f);
            pressTarget(0.6f);
            braceSelf(0.7f);
            for (int i = 0; i < 4; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(aim, out.scale(0.3 + rnd.nextDouble() * 0.2).subtract(jetDir.scale(0.12)).add(0.0, 0.08, 0.0),
                        12 + rnd.nextInt(8), 0.08f * scale, FOAM, PALE, 0.03f, 0.96f);
            }
            if (age % 2 == 0) {
                puff(aim.add(jitter(0.35)), new Vec3(0.0, 0.05, 0.0), 22 + rnd.nextInt(10), 0.36f, 0.04f, SPRAY, 0.24f);
            }
        } else if (age == jetEnd + 1) {
            // A single softer, higher splash marks the jet cutting off.
            sound(impactPoint, SoundEvents.GENERIC_SPLASH, 0.6f, 1.1f);
        }

        impactGlow *= 0.88f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The wind-up: a gathering swell at the muzzle.
        if (age <= WIND_UP && !dying) {
            // This grows from 1/6 at age 1 to 1 at age 6.
            float f = age / (float) WIND_UP;
            FxGeometry.puff(buffer, cam, camLeft, camUp, source.x, source.y, source.z,
                    (0.12f + 0.24f * f) * scale, PALE, WATER, 0.5f * f * fade, 9);
        }

        float env = envelope(t);
        // A near-zero envelope skips all column geometry, including during wind-up and after
        // dying.
        if (env <= 0.02f) {
            return;
        }
        Vec3 aim = aimPoint(t);
        Vec3 ray = aim.subtract(source);
        Vec3 jetDir = ray.lengthSqr() > 1.0e-6 ? ray.normalize() : dir;
        int joints = 7;

        Vec3 prev = source;
        for (int i = 1; i <= joints; i++) {
            float f = (float) i / joints;
            Vec3 straight = source.add(ray.scale(f));
            // A violent column: strong side-to-side churn increasing toward the impact.
            double churn = Math.sin(t * 0.9 + f * 8.0) * 0.09 * f * scale;
            double churn2 = Math.cos(t * 0.7 + f * 6.3) * 0.07 * f * scale;
            // The last joint snaps exactly to aim, so the column meets the splash without churn
            // offset.
            Vec3 next = i == joints ? aim
                    : straight.add(aroundAim(0.0).scale(churn)).add(aroundAim(1.57).scale(churn2));
            float girth = (0.30f + 0.22f * f) * scale;
            // This matches the previous joint's girth, so adjacent cylinder pieces join without
            // steps.
            float girthPrev = (0.30f + 0.22f * ((float) (i - 1) / joints)) * scale;

            // Deep-blue body, churning, with a foamy white core running down the middle.
            FxGeometry.cylinder(buffer, cam, prev, next, girthPrev * 1.9f, girth * 1.9f, 10, DEEP, WATER,
                    0.14f * env * fade, 0.10f * env * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, girth * 1.9f, DEEP, 0.12f * env * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, girth, WATER, 0.30f * env * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, girth * 0.45f, FOAM, 0.62f * env * fade);
            prev = next;
        }

        // The splash at the point of impact: a glow, a ring and a disc facing the jet.
        if (impactGlow > 0.03f) {
            FxGeometry.puff(buffer, cam, camLeft, camUp, aim.x, aim.y, aim.z, 0.75f * scale * impactGlow, FOAM, PALE, 0.42f * impactGlow * fade, 10);
            FxGeometry.ring(buffer, cam, aim.x, aim.y, aim.z, (0.7f + 0.5f * impactGlow) * scale, 0.28f * scale, PALE, 0.35f * impactGlow * fade, 18);
            FxGeometry.disc(buffer, cam, aim.add(jetDir.scale(-0.05 * scale)), jetDir, (0.8f + 0.6f * impactGlow) * scale, 16, FOAM, PALE, 0.30f * impactGlow * fade, 0.0f);
        }
    }

    private float envelope(float t) {
        // Dying hides the column immediately, with no fade-out.
        if (dying || t <= WIND_UP) return 0.0f;
        // Ramps in over 3 ticks after wind-up, for example t = 7.5 gives 0.5.
        float in = Math.min(1.0f, (t - WIND_UP) / 3.0f);
        // Fades over 4 ticks after jetEnd. With jetEnd at 26, t = 28 gives 0.5 and t = 30 gives 0.
        float out = t >= jetEnd ? Math.max(0.0f, 1.0f - (t - jetEnd) / 4.0f) : 1.0f;
        return in * out;
    }
}
