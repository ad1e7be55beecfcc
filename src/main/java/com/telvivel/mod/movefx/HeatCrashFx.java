/*
 * Plays a leap-and-slam fire effect: the user's body glows while heating, a glowing sphere arcs
 * from the user onto the target, and the landing spreads a ring of fire on the ground. The
 * constructor scales two beat ticks, heatEnd and crash, from a 44-tick layout. body() and
 * ringRadius() give positions and sizes from time alone, so onTick at whole ticks and renderCore
 * at fractional t agree. Up to the crash renderCore draws the glowing body, and after it draws the
 * expanding fire ring.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Heat Crash: the user's body heats to a glowing red, it leaps high and comes down on the
 * target like a falling furnace, and the landing throws a ring of fire and molten sparks across
 * the ground while smoke rolls off.
 */
final class HeatCrashFx extends AbstractMoveFx {

    private static final int GLOW = 0xFFFF5A1E;
    private static final int GLOW_HOT = 0xFFFFC25A;
    private static final int EMBER = 0xFFFFE0A0;
    private static final int FIRE = 0xFFFF8A1E;
    private static final int SMOKE = 0xFF3A2E26;

    private static final int NOMINAL = 44;
    private static final int HEAT_END = 12;
    private static final int CRASH = 24;
    private static final float RING_TICKS = 12f;

    private final int heatEnd;
    private final int crash;

    HeatCrashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        contactMove();
        this.heatEnd = beat(HEAT_END);
        // The floor keeps the leap at least four ticks long; with duration 22, heatEnd is 6 and
        // crash is 12.
        this.crash = Math.max(heatEnd + 4, beat(CRASH));
    }

    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /** The falling furnace: the user's body while it glows, arced from its spot onto the target. */
    private Vec3 body(float t) {
        Entity u = userEntity();
        // The arc starts from the user's current box centre, read on each call, or from source
        // when there is no user entity.
        Vec3 from = u != null ? u.getBoundingBox().getCenter() : source;
        if (t <= heatEnd) return from;
        float k = clamp01((t - heatEnd) / (float) (crash - heatEnd));
        double apex = Math.max(2.0, targetBox.getYsize() * 1.8);
        // The body travels toward a point half the target's height above its centre and is lifted
        // by a parabola peaking at k = 0.5; with a target 1 block tall, apex is 2 and the midpoint
        // lift is 2.
        return from.lerp(targetCenter.add(0, targetBox.getYsize() * 0.5, 0), k).add(0, apex * 4 * k * (1 - k), 0);
    }

    private double ringRadius(float t) {
        // The ring grows from 0.6 to 3.0 times the target's width (at least 1) over RING_TICKS
        // after the crash.
        return Math.max(1.0, targetBox.getXsize()) * (0.6 + 2.4 * clamp01((t - crash) / RING_TICKS)) * scale;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            braceSelf(0.9f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.8f, 0.6f);
            sound(source, SoundEvents.LAVA_AMBIENT, 0.6f, 0.8f);
        }
        if (age < crash) {
            Entity u = userEntity();
            // With a user entity, embers rise from its body; without one, they scatter around the
            // arc position so the heating still shows.
            Vec3 p = u != null ? onCasterBody() : body(age).add(jitter(0.4));
            mote(p, new Vec3(0, 0.05, 0).add(jitter(0.02)), 10, 0.05f, EMBER, GLOW, -0.002f, 0.95f);
        }
        if (age == heatEnd) {
            stompSelf(0f);
            sound(source, SoundEvents.GOAT_PREPARE_RAM, 0.8f, 0.6f);
        }
        if (age == crash) {
            slamTarget();
            strikeTarget(1.0f, React.SCORCH);
            sound(targetCenter, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.2f, 0.8f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.9f);
            traumaNear(0.55f, 24.0);
            Vec3 g = ground();
            for (int i = 0; i < 20; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0.6 + rnd.nextDouble(), Math.sin(a));
                mote(g.add(0, 0.1, 0), out.scale(0.15), 14 + rnd.nextInt(8), 0.07f, GLOW_HOT, FIRE, 0.02f, 0.95f);
            }
            for (int i = 0; i < 8; i++) {
                puff(g.add(jitter(0.8)).add(0, 0.3, 0), new Vec3(0, 0.04, 0), 30, 0.4f, 0.03f, SMOKE, 0.4f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The glow builds linearly from nothing to full by heatEnd.
        float heat = clamp01(t / heatEnd);
        if (t <= crash) {
            Vec3 b = body(t);
            float r = (float) (userEntity() != null ? drawnWidth(userEntity()) * 0.7 : 0.6) * scale;
            FxGeometry.sphereBand(buffer, cam, b, new Vec3(0, 1, 0), r, -1.4f, 1.4f, 3, 14, GLOW, GLOW_HOT,
                    0.3f * heat * fade, 0.45f * heat * fade);
            FxGeometry.spark(buffer, cam, left, up, b.x, b.y, b.z, r * 0.8f, GLOW_HOT, GLOW, 0.6f * heat * fade);
        }
        if (t > crash) {
            Vec3 g = ground();
            float k = clamp01((t - crash) / RING_TICKS);
            float a = (1f - k) * fade;
            float r = (float) ringRadius(t);
            // The ring's line width shrinks from 0.6 to 0.1 as it fades.
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, r, 0.5f * (1 - k) + 0.1f, FIRE, 0.7f * a, 36);
            for (int i = 0; i < 10; i++) {
                // Ten flame tongues are spaced 36 degrees apart on the ring edge, offset by 0.3
                // radians, and shrink as the ring fades.
                double ang = i * (Math.PI * 2 / 10) + 0.3;
                FxGeometry.flameTongue(buffer, cam, left, up, g.x + Math.cos(ang) * r, g.y, g.z + Math.sin(ang) * r,
                        0.8f * scale * (1 - k), 0.2f * scale, FIRE, GLOW_HOT, 0.8f * a, t * 0.7f + i);
            }
            FxGeometry.disc(buffer, cam, g.add(0, 0.03, 0), new Vec3(0, 1, 0), r * 0.6f, 20, GLOW_HOT, GLOW, 0.5f * a, 0f);
        }
    }
}
