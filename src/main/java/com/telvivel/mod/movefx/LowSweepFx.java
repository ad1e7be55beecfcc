/*
 * Drives a timed low-sweep visual effect in phases keyed to the elapsed fraction of the duration:
 * a crouch that gathers dust at the ankles, a forward drive that lays a ground wake behind the
 * lead foot, one knockdown hit with a dust burst, then a lingering ring around the fallen target.
 * onTick advances the phase state and spawns particles and sounds, while renderCore and renderDark
 * read the shared fields (crouch, blade, shock, wake, fellAt, felledTick) to draw arcs, rings,
 * ribbons and dust walls. The crouch and drive phases return early, so the hit, shackle and wake
 * trimming run only after DRIVE_END. One-shot sounds and the hit are guarded by boolean flags.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class LowSweepFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFF6E6;
    private static final int TAN = 0xFFD9C29B;
    private static final int DEEP_TAN = 0xFF9A7E4E;
    private static final int GREY = 0xFF9BA1A8;
    private static final int DARK_GREY = 0xFF4C4F53;
    private static final int DUST = 0xFF6B5F4E;
    private static final int DARK_DUST = 0xFF3C342A;

    /**
     * Thresholds are fractions of duration compared with phase(). SWEEP_AT sits just past
     * DRIVE_END, so a short gap between them spawns nothing before the hit lands.
     */
    private static final float DROP_END = 0.17f;
    private static final float DRIVE_END = 0.458f;
    private static final float SWEEP_AT = 0.47f;
    private static final float SWEEP_END = 0.625f;
    private static final float SWEEP_SPAN = 1.55f;
    private static final float SHACKLE_LIFE = 0.42f;
    private static final int WAKE_POINTS = 10;
    private static final int SHACKLE_SPURS = 3;
    private static final int ARC_SEGMENTS = 18;
    private static final int FALL_CURTAIN = 16;

    /**
     * May be null or removed, in which case body() falls back to a box around source.
     */
    private final Entity user;
    /**
     * Newest point first, capped at WAKE_POINTS during the drive.
     */
    private final Deque<Vec3> wake = new ArrayDeque<>();

    /**
     * Intensities in 0..1 that scale size and alpha when rendering. They are ramped or decayed in
     * onTick and read by both render passes.
     */
    private float crouch;
    private float blade;
    private float shock;

    private boolean driving;
    private boolean felled;
    private boolean shackled;
    /**
     * Stays -1 until the hit lands. renderCore draws the shackle only once it is set.
     */
    private int felledTick = -1;
    private Vec3 fellAt = Vec3.ZERO;

    LowSweepFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    /**
     * Capped at 1 so ticks past the duration stay in the final phase.
     */
    private float phase() {
        return Math.min(1.0f, (float) age / duration);
    }

    /**
     * The fallback box is 1 block wide and runs from 1 below to 0.5 above source.
     */
    private AABB body() {
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /**
     * Sits low on the box, at most 0.30 up. For a box 1.8 tall, that is 1.8 * 0.14 = 0.252 above
     * minY.
     */
    private Vec3 ankle(AABB box) {
        return new Vec3(
                box.getCenter().x,
                box.minY + Math.min(0.30, box.getYsize() * 0.14),
                box.getCenter().z);
    }

    /**
     * Pushed half the box width along dir, so the wake and drive dust start in front of the body.
     */
    private Vec3 leadFoot(AABB box) {
        return ankle(box).add(dir.scale(box.getXsize() * 0.5));
    }

    /**
     * Horizontal distance from the body centre to the target, never below 1, so the sweep always
     * reaches at least one block.
     */
    private double span(AABB box) {
        Vec3 c = box.getCenter();
        return Math.max(1.0, Math.hypot(targetCenter.x - c.x, targetCenter.z - c.z));
    }

    /**
     * Divides t by duration, so t is in the same units as age. The angle sweeps from -1.55 to
     * +1.55 rad over phases 0.17 to 0.77; at SWEEP_AT (0.47), k = 0.30 / 0.6 = 0.5, giving angle
     * 0, straight ahead on the hit.
     */
    private float sweepAngle(float t) {
        float p = Math.min(1.0f, t / duration);
        float k = Math.max(0.0f, Math.min(1.0f, (p - DROP_END) / 0.6f));
        return -SWEEP_SPAN + (2.0f * SWEEP_SPAN) * k;
    }

    /**
     * Grows from the near radius to span() twice as fast as the angle. It reaches full span at
     * phase 0.17 + 0.30 = 0.47, exactly when the hit lands.
     */
    private float sweepRadius(float t, AABB box) {
        float p = Math.min(1.0f, t / duration);
        float k = Math.max(0.0f, Math.min(1.0f, (p - DROP_END) / 0.30f));
        double near = Math.max(0.80, box.getXsize() * 0.9);
        return (float) (near + (span(box) - near) * k);
    }

    /**
     * At least 12 ticks. With duration 20, 8.4 becomes 12; with duration 40, it is 16.8.
     */
    private float shackleLife() {
        return Math.max(12f, duration * SHACKLE_LIFE);
    }

    @Override
    protected void onTick() {
        float t = phase();
        AABB box = body();
        Vec3 foot = leadFoot(box);

        // Crouch: gather dust around the ankles.
        if (t < DROP_END) {
            // Ramps 0.20 per tick, so the crouch is full after five ticks.
            crouch = Math.min(1.0f, crouch + 0.20f);
            gatherSelf(0.9f);
            if (age == 1) {
                sound(box.getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 0.7f);
                sound(box.getCenter(), SoundEvents.RAVAGER_STEP, 0.5f, 1.4f);
            }
            // Three puffs per tick on a random point of a circle of half the body width around the
            // ankle, drifting outward and slightly up.
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                puff(ankle(box).add(out.scale(box.getXsize() * 0.5)),
                        out.scale(0.035 + rnd.nextDouble() * 0.03).add(0.0, 0.015, 0.0),
                        16 + rnd.nextInt(8), 0.24f, 0.035f, DUST, 0.26f);
            }
            return;
        }

        // Drive: slide forward, leaving a ground wake behind the lead foot.
        if (t < DRIVE_END) {
            crouch *= 0.90f;
            blade = Math.min(1.0f, blade + 0.20f);
            // The flag lets the thrust and swoop sound fire on the first drive tick only.
            if (!driving) {
                driving = true;
                thrustSelf(0.0f);
                sound(box.getCenter(), SoundEvents.PHANTOM_SWOOP, 0.7f, 1.1f);
            }
            // The newest point is added at the front and the oldest dropped, keeping WAKE_POINTS
            // samples just above the floor.
            wake.addFirst(new Vec3(foot.x, box.minY + 0.06, foot.z));
            while (wake.size() > WAKE_POINTS) {
                wake.removeLast();
            }
            for (int i = 0; i < 3; i++) {
                puff(foot.subtract(dir.scale(rnd.nextDouble() * 0.6)).add(jitter(0.20)),
                        dir.scale(-0.05).add(0.0, 0.025, 0.0), 18 + rnd.nextInt(8),
                        0.26f, 0.04f, DUST, 0.30f);
            }
            mote(foot.add(jitter(0.15)), dir.scale(-0.08).add(0.0, 0.02, 0.0), 8,
                    0.05f, WHITE, TAN, 0.0f, 0.95f);
            if (age % 3 == 0) {
                sound(foot, SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 1.5f);
            }
            return;
        }

        // Runs every tick after the drive. On the hit tick, shock is reset to 1 right after, so
        // the decay shows from the next tick.
        shock *= 0.87f;

        // Sweep lands once: knock the target down and burst dust outward.
        if (t >= SWEEP_AT && !felled) {
            felled = true;
            felledTick = age;
            shock = 1.0f;
            // Fixed at the hit, so the shock rings and dust curtain stay put even if the target
            // moves.
            fellAt = ground();
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.65f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.9f);
            sound(fellAt, SoundEvents.RAVAGER_STEP, 0.7f, 1.45f);
            traumaNear(0.5f, 26.0);
            strikeTarget(1.1f, React.KNOCKDOWN);
            for (int i = 0; i < 22; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                puff(fellAt.add(out.scale(rnd.nextDouble() * 0.8)).add(0.0, 0.06, 0.0),
                        out.scale(0.09 + rnd.nextDouble() * 0.08).add(0.0, 0.03, 0.0),
                        26 + rnd.nextInt(14), 0.42f, 0.06f, DUST, 0.40f);
            }
            for (int i = 0; i < 24; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                mote(fellAt.add(0.0, 0.12, 0.0), out.scale(0.18 + rnd.nextDouble() * 0.3).add(0.0, 0.06, 0.0),
                        14 + rnd.nextInt(10), 0.06f, rnd.nextBoolean() ? WHITE : TAN, DEEP_TAN, 0.02f, 0.94f);
            }
        }

        // After the sweep: a chain-like shackle lingers around the fallen target.
        if (t >= SWEEP_END) {
            if (!shackled) {
                shackled = true;
                sound(shackleCenter(), SoundEvents.CHAIN_PLACE, 0.45f, 0.6f);
                sound(shackleCenter(), SoundEvents.RAVAGER_STEP, 0.3f, 1.6f);
            }
            if (age % 4 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 on = MoveFxDraw.onFlatRing(shackleCenter(), shackleRadius(), a);
                mote(on, new Vec3(0.0, 0.015, 0.0), 16, 0.045f, GREY, DARK_GREY, -0.001f, 0.97f);
                puff(fellAt.add(jitter(0.45)).add(0.0, 0.05, 0.0), new Vec3(0.0, 0.02, 0.0),
                        20 + rnd.nextInt(10), 0.28f, 0.035f, DUST, 0.18f);
            }
        }

        // No points are added after the drive, so the wake empties one point per tick, within
        // WAKE_POINTS ticks.
        if (!wake.isEmpty()) {
            wake.removeLast();
        }
        // Before the hit, blade keeps growing; after it, blade decays by 0.88 per tick until
        // renderCore stops drawing it below 0.03.
        blade = felled ? blade * 0.88f : Math.min(1.0f, blade + 0.20f);
    }

    private Vec3 shackleCenter() {
        // Sits just above the target box floor, so it follows the target rather than fellAt.
        return new Vec3(targetCenter.x, targetBox.minY + 0.07, targetCenter.z);
    }

    private float shackleRadius() {
        return (float) Math.max(0.55, targetBox.getXsize() * 0.75);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        AABB box = body();
        // Yaw is chosen so that the direction (-sin(yaw), 0, cos(yaw)) equals the horizontal part
        // of dir. The tip maths below relies on this.
        float yaw = (float) Math.atan2(-dir.x, dir.z);

        // Both the crouch and blade are hidden once dying is set, while the shock rings still
        // draw.
        if (crouch > 0.03f && !dying) {
            Vec3 a = ankle(box);
            double floorY = box.minY;
            FxGeometry.disc(buffer, cam, new Vec3(a.x, floorY + 0.04, a.z), new Vec3(0.0, 1.0, 0.0),
                    (float) box.getXsize() * 0.7f * crouch, 18, TAN, DEEP_TAN, 0.30f * crouch * fade, 0.0f);
            FxGeometry.ring(buffer, cam, a.x, floorY + 0.05, a.z,
                    (float) box.getXsize() * (0.5f + 0.7f * (1.0f - crouch)), 0.16f, WHITE, 0.45f * crouch * fade, 22);
        }

        if (blade > 0.03f && !dying) {
            Vec3 hub = ankle(box);
            float ang = sweepAngle(t);
            float radius = sweepRadius(t, box);
            // If the ground is higher than the ankle, the arc is raised to 0.20 above it. The arc
            // is never lowered below the ankle.
            float lift = (float) (ground().y + 0.20 - hub.y);
            double y = hub.y + Math.max(0.0, lift);

            // Two layered arcs, each trailing the current angle: a wide tan band and a thinner
            // white edge slightly higher and further out.
            FxGeometry.arc(buffer, cam, hub.x, y, hub.z, yaw, ang - 0.55f, ang + 0.20f, radius, 0.34f,
                    TAN, 0.55f * blade * fade, ARC_SEGMENTS);
            FxGeometry.arc(buffer, cam, hub.x, y + 0.04, hub.z, yaw, ang - 0.34f, ang + 0.12f, radius * 1.02f, 0.14f,
                    WHITE, 0.85f * blade * fade, ARC_SEGMENTS);

            Vec3 tipHub = new Vec3(hub.x, y, hub.z);
            // This is the point at the sweep radius along yaw + ang. The shard then points 0.35
            // rad further along the sweep, 0.55 long.
            Vec3 tip = tipHub.add(new Vec3(-Math.sin(yaw + ang), 0.0, Math.cos(yaw + ang)).scale(radius));
            FxGeometry.shard(buffer, cam,
                    tip.subtract(0.0, 0.02, 0.0),
                    tip.add(new Vec3(-Math.sin(yaw + ang + 0.35), 0.0, Math.cos(yaw + ang + 0.35)).scale(0.55)),
                    0.10f, WHITE, TAN, 0.80f * blade * fade);
        }

        if (shock > 0.03f) {
            // As shock decays from 1, open grows, so the rings widen. The outer one goes from 0.6
            // to 4.0 while fading.
            float open = 1.0f - shock;
            FxGeometry.ring(buffer, cam, fellAt.x, fellAt.y + 0.05, fellAt.z,
                    0.6f + open * 3.4f, 0.34f, WHITE, 0.60f * shock * fade, 28);
            FxGeometry.ring(buffer, cam, fellAt.x, fellAt.y + 0.05, fellAt.z,
                    0.3f + open * 1.8f, 0.22f, TAN, 0.50f * shock * fade, 22);
            FxGeometry.ring(buffer, cam, fellAt.x, fellAt.y + 0.07, fellAt.z,
                    0.5f + open * 2.0f, 0.55f, WHITE, 0.60f * shock * fade, 28);
        }

        if (felledTick >= 0) {
            // This is tick-based progress since the hit. Alpha falls as 1 - life², so life 0.5
            // gives 0.75, and nothing draws at life 1 or later.
            float life = (t - felledTick) / shackleLife();
            if (life >= 0.0f && life < 1.0f) {
                float a = (1.0f - life * life) * fade;
                Vec3 c = shackleCenter();
                float r = shackleRadius();
                // Crawl rotates the partial ring and its spurs slowly over time.
                double crawl = t * 0.09;
                FxGeometry.ringArc(buffer, cam, c.x, c.y, c.z, r, 0.15f,
                        crawl, crawl + 3.6128315516282616, GREY, 0.75f * a, 16);
                // The spurs are 0.52 rad apart, starting at the ring's leading angle, and their
                // heights bob between 0.20 and 0.40.
                for (int i = 0; i < SHACKLE_SPURS; i++) {
                    double sa = crawl + i * 0.52;
                    Vec3 on = MoveFxDraw.onFlatRing(c, r, sa);
                    FxGeometry.shard(buffer, cam, on,
                            on.add(0.0, 0.30 + 0.10 * Math.sin(t * 0.3 + i), 0.0),
                            0.07f, DARK_GREY, GREY, 0.80f * a);
                }
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A ribbon needs at least two points, so one remaining sample draws nothing.
        if (wake.size() >= 2) {
            // Full strength through the drive, then fading to zero by phase DRIVE_END + 0.35.
            float settle = Math.max(0.0f, 1.0f - Math.max(0.0f, phase() - DRIVE_END) / 0.35f);
            if (settle > 0.0f) {
                // Copied in deque order, newest first, because the ribbon takes an array.
                Vec3[] pts = new Vec3[wake.size()];
                int i = 0;
                for (Vec3 p : wake) {
                    pts[i++] = p;
                }
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.55f, 0.06f, DUST, DARK_DUST,
                        0.45f * settle * fade, 0.0f);
                FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, 0.22f, 0.03f, DARK_DUST, DARK_DUST,
                        0.35f * settle * fade, 0.0f);
            }
        }
        if (shock > 0.03f) {
            // The curtain widens from radius 1.0 to 3.6 and shrinks in height as shock decays.
            float rad = 1.0f + (1.0f - shock) * 2.6f;
            float h = 0.45f * shock;
            float a = 0.5f * shock * fade;
            // These are FALL_CURTAIN wall segments joining adjacent points around a full circle,
            // each spanning 2π / 16 rad.
            for (int i = 0; i < FALL_CURTAIN; i++) {
                double a0 = (Math.PI * 2 / FALL_CURTAIN) * i;
                double a1 = (Math.PI * 2 / FALL_CURTAIN) * (i + 1);
                Vec3 p0 = new Vec3(fellAt.x + Math.cos(a0) * rad, fellAt.y + 0.04, fellAt.z + Math.sin(a0) * rad);
                Vec3 p1 = new Vec3(fellAt.x + Math.cos(a1) * rad, fellAt.y + 0.04, fellAt.z + Math.sin(a1) * rad);
                FxGeometry.wall(fog, cam, p0, p1, h, DUST, DARK_DUST, a, 0.0f);
            }
        }
    }
}
