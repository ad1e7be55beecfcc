package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * SHADOW BALL — a dark sphere that forms in front of the caster over ~0.7s while violet
 * motes are drawn into it, then flies to the impact point on a slight arc with a violet
 * trail and murk smoke. On contact it bursts: a forward shock shell, spirit streaks,
 * a spark ring, clinging smoke and a hit reaction on the target.
 */
final class ShadowBallFx extends AbstractMoveFx {

    /**
     * Palette colors are packed ARGB ints with a fully opaque alpha byte; actual translucency
     * comes from the alpha factors passed to each draw call.
     */
    private static final int VOID_CORE = 0xFF150C1E;
    private static final int VIOLET = 0xFF9A4DFF;
    private static final int MAGENTA = 0xFFD46BFF;
    private static final int PALE = 0xFFE7CCFF;
    private static final int MURK = 0xFF241A2E;

    /**
     * Forming covers ages 0..14 and flight covers ages 15..28, so the ball lands at age 28 and
     * bursts on that same tick.
     */
    private static final int FORM_TICKS = 14;
    private static final int FLIGHT_TICKS = 14;

    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final List<Vec3> spirits = new ArrayList<>(); // burst ghost directions
    private Vec3 ballPos;
    private Vec3 launch;
    private boolean burst;
    private float burstGlow;

    ShadowBallFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The ball starts at the caster's source so it has a position before the first tick;
        // rendering reads ballPos on every frame.
        this.ballPos = source;
    }

    private Vec3 formPoint() {
        return orbAnchor(source.add(dir.scale(0.4 * scale)).subtract(0, 0.25 * scale, 0));
    }

    /**
     * Returns -1 during forming so the caller can check flight progress with the same value.
     * Example: age 21 gives (21-14)/14 = 0.5.
     */
    private float flight() { // <=0 while forming
        if (age <= FORM_TICKS) return -1f;
        return Math.min(1f, (age - FORM_TICKS) / (float) FLIGHT_TICKS);
    }

    @Override
    protected void onTick() {
        // The caster's pose is held for every forming tick, and the thrust is applied once on the
        // last forming tick, just before launch.
        if (age <= FORM_TICKS) cupSelf(0.8f);
        if (age == FORM_TICKS) thrustSelf(0f);

        if (age == 1) sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.6f);

        // -- Forming: spiral suction cup --------------------------------------
        if (age <= FORM_TICKS) {
            // Forming progress runs from 0 to 1, and the ball radius and mote spawn distance grow
            // and shrink with it.
            float f = age / (float) FORM_TICKS;
            ballPos = formPoint();
            // Violet motes pulled INTO the point — suction made visible. They are
            // placed at a shrinking radius and move inward.
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a).add(jitter(0.35)).normalize()
                        .scale((2.0 - f * 1.3) * scale);
                mote(ballPos.add(out), out.normalize().scale(-(0.13)),
                        8, 0.06f * scale, VIOLET, MAGENTA, 0f, 0.97f);
            }
            if (age % 4 == 0) {
                puff(ballPos.add(jitter(0.5)), jitter(0.02), 18, 0.3f, 0.01f, MURK, 0.22f);
                sound(source, SoundEvents.SOUL_SAND_STEP, 0.4f, 0.5f + f * 0.4f);
            }
            // Returning here keeps the flight and burst branches from running on forming ticks,
            // age == FORM_TICKS included.
            return;
        }

        // -- Flight: to the impact point with a slight arc --------------------
        float p = flight();
        // At p == 1 the code falls through to the burst, so the last flight tick and the burst
        // happen in the same pass.
        if (p < 1f) {
            if (age == FORM_TICKS + 1) {
                sound(source, SoundEvents.EVOKER_CAST_SPELL, 0.9f, 0.7f);
                // The launch point is captured once so the path stays anchored even if the caster
                // moves. It is recomputed only as a fallback.
                launch = ballPos != null ? ballPos : formPoint();
            }
            Vec3 from = launch != null ? launch : formPoint();
            // Linear travel to the target with a slight arc up (it lofts a little,
            // then descends on it).
            double arc = Math.sin(p * Math.PI) * 0.45 * scale;
            ballPos = from.add(impactPoint.subtract(from).scale(p)).add(0, arc, 0);
            trail.addFirst(ballPos);
            while (trail.size() > 12) trail.removeLast();
            for (int i = 0; i < 3; i++) {
                mote(ballPos.add(jitter(0.16 * scale)),
                        jitter(0.05).subtract(dir.scale(0.05)),
                        10 + rnd.nextInt(6), 0.06f * scale, MAGENTA, VIOLET, -0.004f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(ballPos.add(jitter(0.2)), jitter(0.015).add(0, 0.01, 0),
                        16 + rnd.nextInt(8), 0.26f, 0.025f, MURK, 0.28f);
            }
            return;
        }

        // -- Burst ------------------------------------------------------------
        if (!burst) {
            // Setting the burst flag makes the one-time effects fire only once and turns off the
            // trail and ball rendering.
            burst = true;
            burstGlow = 1f;
            ballPos = impactPoint;
            sound(impactPoint, SoundEvents.EVOKER_FANGS_ATTACK, 1.0f, 0.6f);
            sound(impactPoint, SoundEvents.SOUL_ESCAPE.value(), 1.0f, 0.45f);
            traumaNear(0.2f, 22);
            strikeTarget(1.0f, React.COWER);

            // Directions of the escaping spirits streaked out in renderCore.
            for (int i = 0; i < 8; i++) {
                // Directions are chosen once at the burst so the streaks keep a stable shape while
                // they stretch across frames.
                spirits.add(aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).add(dir.scale(0.25)).normalize());
            }
            // Shard/spark ring.
            for (int i = 0; i < 22; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.16 + rnd.nextDouble() * 0.24),
                        16 + rnd.nextInt(12), 0.08f * scale,
                        rnd.nextBoolean() ? MAGENTA : PALE, VIOLET, -0.006f, 0.95f);
            }
            // The clinging tar — shadow smoke that hugs the impact point.
            for (int i = 0; i < 8; i++) {
                puff(impactPoint.add(jitter(0.4)), jitter(0.05).add(0, 0.02, 0),
                        26 + rnd.nextInt(12), 0.36f, 0.04f, MURK, 0.3f);
            }
        }
        // The hit stays planted in the body.
        if (age % 3 == 0) {
            mote(onTargetBody(), jitter(0.04).add(0, 0.03, 0), 14, 0.05f * scale, VIOLET, MAGENTA, -0.004f, 0.96f);
        }
        // With the glow starting at 1, 0.87 per tick drops below the 0.03 render cutoff after
        // about 26 ticks.
        burstGlow *= 0.87f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // -- Long shadow whip trailing behind (only in flight) -------------------
        if (!trail.isEmpty() && !burst) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail.toArray(new Vec3[0]),
                    0.34f * scale, 0.02f * scale, VIOLET, VIOLET, 0.22f * fade, 0f);

            // -- Tapered segments along the trail, thinning toward its tail.
            Vec3 prev = null;
            int i = 0;
            for (Vec3 p : trail) {
                if (prev != null) {
                    // The taper factors run from 1 at the head toward about 1/size at the tail.
                    // Example with 12 points: segment i=1 spans 1.0 to about 0.92.
                    float f0 = 1f - (i - 1) / (float) trail.size();
                    float f = 1f - i / (float) trail.size();
                    FxGeometry.cylinder(buffer, cam, prev, p, 0.17f * scale * f0, 0.17f * scale * f,
                            6, VIOLET, MURK, 0.20f * f0 * fade, 0.10f * f * fade);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, 0.22f * scale * f, VIOLET, 0.3f * f * fade);
                }
                prev = p;
                i++;
            }
        }

        // -- The ball itself --------------------------------------------------
        if (!burst && !dying) {
            // The ball grows from radius 0.16 to 0.42, times scale, over the forming period and
            // then stays at full size.
            float f = age <= FORM_TICKS ? age / (float) FORM_TICKS : 1f;
            float r = (0.16f + 0.26f * f) * scale;
            // Latitude bands wrap the void sphere so the ball reads as a sphere,
            // not a disc facing the camera, at every angle.
            FxGeometry.sphereBand(buffer, cam, ballPos, new Vec3(0, 1, 0),
                    r * 1.7f, -1.5707964f, 1.5707964f, 4, 10, VIOLET, MAGENTA, 0.16f * f * fade, 0.22f * f * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, ballPos.x, ballPos.y, ballPos.z, r * 2.3f, VIOLET, MAGENTA, 0.34f * f * fade, 12); // outer magenta shell
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, ballPos.x, ballPos.y,
                    ballPos.z, r * 2.9f, r * 0.8f, 5, MAGENTA, PALE, 0.3f * f * fade, t * -0.22f);
            for (int i = 0; i < 4; i++) {
                double a = t * 0.24 + i * Math.PI / 2;
                FxGeometry.tendril(buffer, cam, camLeft, camUp, ballPos.x, ballPos.y - r * 0.4, ballPos.z,
                        r * 2.0f, 0.12f * scale, (float) a, 0.07f * scale, VIOLET, PALE, 0.34f * f * fade, 5);
            }
        }

        // -- Burst glow --------------------------------------------------------
        if (burstGlow > 0.03f) {
            // Shock-cone shell kicking forward.
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, (0.35f + 1.7f * burstGlow) * scale,
                    -0.5235988f, 0.5235988f, 4, 12, VIOLET, MAGENTA, 0.30f * burstGlow * fade, 0.42f * burstGlow * fade);
            // Ghost streaks: stretch outward along their directions as the glow fades.
            float esc = 1f - burstGlow;
            for (Vec3 d : spirits) {
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, new Vec3[] {
                        impactPoint,
                        impactPoint.add(d.scale(0.6 * esc)),
                        impactPoint.add(d.scale(1.5 * esc)).add(0, 0.3 * esc, 0),
                }, 0.30f * scale, 0.02f * scale, VIOLET, PALE, 0.45f * burstGlow * fade, 0f);
            }
            FxGeometry.puff(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    1.5f * scale * burstGlow, MAGENTA, VIOLET, 0.5f * burstGlow * fade, 14);
            // The ring widens from 1.0 to 2.8, times scale, as the glow falls from 1 toward 0.
            FxGeometry.ring(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z,
                    (1.0f + 1.8f * (1f - burstGlow)) * scale, 0.30f * scale, VIOLET, 0.42f * burstGlow * fade, 20);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark core of the ball, drawn only before the burst.
        if (!burst && !dying) {
            // The same radius formula as renderCore is used here so the dark core stays nested
            // inside the glow layers.
            float f = age <= FORM_TICKS ? age / (float) FORM_TICKS : 1f;
            float r = (0.16f + 0.26f * f) * scale;
            // A murk rim around the void core.
            FxGeometry.sphereBand(fog, cam, ballPos, new Vec3(0, 1, 0),
                    r * 1.35f, -1.5707964f, 1.5707964f, 3, 10,
                    MURK, MURK, 0.30f * f * fade, 0.30f * f * fade);
            // This inner band is nearly opaque and carries the solid void read of the ball; the
            // puff below fills the camera-facing center.
            FxGeometry.sphereBand(fog, cam, ballPos, new Vec3(0, 1, 0),
                    r, -1.5707964f, 1.5707964f, 4, 12, VOID_CORE, VOID_CORE, 0.92f * f * fade, 0.92f * f * fade);
            FxGeometry.puff(fog, cam, camLeft, camUp, ballPos.x, ballPos.y, ballPos.z, r * 1.25f, VOID_CORE, VOID_CORE, 0.92f * f * fade, 12);
            return;
        }
    }
}
