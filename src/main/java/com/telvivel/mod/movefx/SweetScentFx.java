/*
 * Plays a source-to-target effect on a 44-tick nominal timeline that beat() stretches to the real
 * duration. From driftStart, six wisps follow winding paths from source to targetCenter, and their
 * heads reach the target at arrive. At arrive the target is struck with React.WOOZY, and from then
 * on petals, rings and haze swirl around its box. wisp(i, k) is the one path function shared by
 * onTick's puffs and motes and renderCore's trails, so particles appear along the drawn lines.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sweet Scent: a pink haze of fragrance billows from the user and drifts to the target on a
 * lazy, winding path, wrapping it in a slow swirl of petals and sparkles until it sways, dazed
 * and easier to hit.
 */
final class SweetScentFx extends AbstractMoveFx {

    private static final int PINK = 0xFFFFA6D0;
    private static final int BLUSH = 0xFFFFD4E8;
    private static final int PETAL = 0xFFFF7EB6;
    private static final int CREAM = 0xFFFFF5E6;
    private static final int HAZE = 0xFFE8A0C0;

    private static final int NOMINAL = 44;
    private static final int DRIFT_START = 4;
    private static final int ARRIVE = 22;
    private static final int WISPS = 6;

    private final int driftStart;
    private final int arrive;
    private final double[] wispPhase = new double[WISPS];

    SweetScentFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.driftStart = beat(DRIFT_START);
        // arrive stays at least 6 ticks after driftStart, which keeps the divisors in onTick and
        // renderCore positive. Duration 22 gives driftStart 2 and arrive max(8, 11) = 11.
        this.arrive = Math.max(driftStart + 6, beat(ARRIVE));
        for (int i = 0; i < WISPS; i++) wispPhase[i] = rnd.nextDouble() * Math.PI * 2;
    }

    private int beat(int nominal) {
        // Scales a nominal tick by duration/44 and rounds, never going below 1. Nominal 22 at
        // duration 88 gives 44.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float x) { return x < 0f ? 0f : (x > 1f ? 1f : x); }

    /** A wisp's point along its winding path to the target; k runs 0 to 1. */
    private Vec3 wisp(int i, double k) {
        // Because of sin(kπ), the sideways offset is zero at both ends and largest mid-path, and
        // the 0.3 lift follows the same arch. The angle passed to aroundAim advances 3 radians
        // over the trip from each wisp's random phase.
        Vec3 side = aroundAim(wispPhase[i] + k * 3.0).scale(0.5 * scale * Math.sin(k * Math.PI));
        return source.lerp(targetCenter, k).add(side).add(0, 0.3 * Math.sin(k * Math.PI), 0);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            swaySelf(2, 8f);
            sound(source, SoundEvents.BEE_POLLINATE, 0.6f, 1.3f);
            sound(source, SoundEvents.SPORE_BLOSSOM_BREAK, 0.5f, 1.2f);
        }
        if (age >= driftStart && age < arrive) {
            // k is the drift fraction: driftStart 4, arrive 22 and age 13 give 0.5. Each tick puts
            // two haze puffs and one petal mote at the head of randomly chosen wisps.
            float k = clamp01((age - driftStart) / (float) (arrive - driftStart));
            for (int i = 0; i < 2; i++) {
                Vec3 p = wisp(rnd.nextInt(WISPS), k);
                puff(p, dir.scale(0.02).add(0, 0.005, 0), 20, 0.22f * scale, 0.015f, HAZE, 0.28f);
            }
            mote(wisp(rnd.nextInt(WISPS), k), jitter(0.02), 14, 0.05f, PETAL, BLUSH, 0.001f, 0.96f);
        }
        if (age == arrive) {
            strikeTarget(0.3f, React.WOOZY);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.5f);
            sound(targetCenter, SoundEvents.HONEY_BLOCK_SLIDE, 0.4f, 1.4f);
        }
        // After arrival, every other tick spawns a mote on a circle around the target's centre
        // with radius at least 0.5. Its angle advances 0.3 rad per tick plus a random part, its
        // height is random within the box, and it moves tangentially.
        if (age > arrive && age % 2 == 0) {
            double a = age * 0.3 + rnd.nextDouble();
            double r = Math.max(0.5, targetBox.getXsize() * 0.7);
            Vec3 p = new Vec3(targetCenter.x + Math.cos(a) * r, targetBox.minY + targetBox.getYsize() * rnd.nextDouble(), targetCenter.z + Math.sin(a) * r);
            mote(p, new Vec3(-Math.sin(a) * 0.04, 0.01, Math.cos(a) * 0.04), 16, 0.05f, CREAM, PINK, 0f, 0.96f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Each wisp draws the last 0.35 of its path behind k as four segments, with alpha rising
        // from a quarter to full toward the head. Before driftStart, k is 0 and every point sits
        // on source, so the segments have no length. After arrive, k stays 1.
        float k = clamp01((t - driftStart) / (arrive - driftStart));
        for (int i = 0; i < WISPS; i++) {
            Vec3 prev = wisp(i, Math.max(0, k - 0.35));
            for (int s = 1; s <= 4; s++) {
                Vec3 p = wisp(i, Math.max(0, k - 0.35 + 0.35 * s / 4));
                FxGeometry.segment(buffer, cam, left, up, prev, p, 0.12f * scale, PINK, 0.25f * s / 4f * fade);
                prev = p;
            }
        }
        if (t > arrive) {
            // wrap ramps over six ticks. The three rings at 25%, 55% and 85% of the box height
            // grow their arcs to 3.5 rad as it does, while each start angle turns 0.1 rad per
            // tick.
            float wrap = clamp01((t - arrive) / 6f);
            double r = Math.max(0.5, targetBox.getXsize() * 0.7);
            for (int ring = 0; ring < 3; ring++) {
                double y = targetBox.minY + targetBox.getYsize() * (0.25 + ring * 0.3);
                FxGeometry.ringArc(buffer, cam, targetCenter.x, y, targetCenter.z, (float) r, 0.08f,
                        t * 0.1 + ring, t * 0.1 + ring + 3.5 * wrap, BLUSH, 0.35f * wrap * fade, 18);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer dark, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // The haze on the dark layer appears only after arrive and fades in with the same six-tick
        // ramp as the rings.
        if (t <= arrive) return;
        float a = clamp01((t - arrive) / 6f) * fade;
        FxGeometry.puff(dark, cam, left, up, targetCenter.x, targetCenter.y, targetCenter.z,
                (float) Math.max(0.8, targetBox.getSize()) * scale, HAZE, PINK, 0.18f * a, 10);
    }
}
