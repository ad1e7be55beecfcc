package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Poison breathed forward into a drifting cloud. */
final class ToxicCloud extends Showpiece {

    private static final int PUFFS = 22;
    private static final int BUBBLES = 10;
    private static final int DRIPS = 4;
    private static final int HISTORY = 64;
    /**
     * One puff every 0.6 ticks, so all 22 puffs are out by tick 12.6.
     */
    private static final float EMIT = 0.6f;
    /** Toxic smoke is never one colour: it is sampled between these two shades per puff. */
    private static final int SMOKE_DARK = 0xFF5A2A78;
    private static final int SMOKE_LIGHT = 0xFF8A44B0;
    private static final int STREAM = 8;

    private final FxStyle style = FxStyle.of("poison");
    private final long seed;
    /** Where the breath came from, per tick - the cloud is born here and drifts away from this point. */
    private final Vec3[] mouth = new Vec3[HISTORY];
    private final Vec3[] facing = new Vec3[HISTORY];
    private final double groundY;

    ToxicCloud(EmoteCueContext ctx) {
        super(ctx, 50);
        seed = Kit.seed(ctx, 1804L);
        // Slot 0 is filled at construction; every lookup falls back to it, so it must never be
        // null.
        record(ctx, 0);
        groundY = Kit.ground(ctx, 1f).y;
    }

    private void record(EmoteCueContext ctx, int tick) {
        // Ticks past 63 are not recorded; puff() clamps to slot 63 or falls back to slot 0.
        if (tick < 0 || tick >= HISTORY) return;
        Vec3 f = ctx.forward(1f);
        mouth[tick] = ctx.anchor(1f).add(f.scale(0.05)).add(0, -0.06, 0);
        facing[tick] = f;
    }

    @Override
    void update(EmoteCueContext ctx) {
        // Record every tick so each puff starts where the mouth was when it was born.
        record(ctx, life);
    }

    private float born(int i) {
        return i * EMIT;
    }

    private float lifetime(int i) {
        // When not held, a puff lives for whatever time is left in the span, between 8 and 30
        // ticks, so late puffs still fade out properly.
        return held ? 30f : Math.max(8f, Math.min(30f, span - born(i)));
    }

    /**
     * Where puff {@code i} is at {@code t}: released at the mouth of its moment going forward, it
     * moves out quickly, slows, grows and wanders sideways.
     */
    private Vec3 puff(int i, float t, float[] sizeOut) {
        // Truncating the birth time picks the record for the tick in which the puff was emitted.
        int b = Math.min(HISTORY - 1, (int) born(i));
        Vec3 m = mouth[b] != null ? mouth[b] : mouth[0];
        Vec3 f = facing[b] != null ? facing[b] : facing[0];
        // A horizontal perpendicular to the facing, used as this puff's sideways axis.
        Vec3 r = new Vec3(-f.z, 0, f.x);
        double a = t - born(i);
        // Exponential arrival: fast at first, then the puff settles.
        double drift = 1 - Math.exp(-a / 7.0);
        double spread = Math.sin(i * 1.7) * 0.6 * (1 - Math.exp(-a / 9.0));
        // A height offset that belongs to this puff, not to the shared breath line.
        double y = -0.15 * (1 - Math.exp(-a / 5.0)) + 0.009 * a
                + Math.sin(i * 2.3) * 0.20 * drift;
        if (sizeOut != null) {
            sizeOut[0] = (float) (0.15 + 0.85 * (1 - Math.exp(-a / 9.0)) + 0.004 * a);
        }
        // Each puff travels 1.3 to 2.6 blocks forward in total as drift approaches 1.
        return m.add(f.scale((1.3 + 1.3 * Kit.hash(seed, i + 90)) * drift))
                .add(r.scale(spread)).add(0, y, 0);
    }

    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        if (mouth[0] == null || !Kit.onScreen(mouth[0], 3)) return;
        float t = time(pt);
        float[] size = new float[1];

        for (int i = 0; i < PUFFS; i++) {
            float age = t - born(i);
            if (age < 0) continue;
            float u = age / lifetime(i);
            if (u >= 1f) continue;
            Vec3 p = puff(i, t, size);
            // Each puff gets its own shade between the two smoke colours.
            int c = FxGeometry.lerpColor(SMOKE_DARK, SMOKE_LIGHT, (float) Kit.hash(seed, i) * 0.6f);
            // Fades in quickly and dissolves as it ages - never a hard spawn edge.
            FxGeometry.puff(fog, cam, left, up, p.x, p.y, p.z, size[0], c, c,
                    0.60f * Kit.bump(u, 0.05f, 0.5f) * fade, 14);
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        if (mouth[0] == null || !Kit.onScreen(mouth[0], 3)) return;
        float t = time(pt);
        float[] size = new float[1];

        // The breath itself: a faint glowing filament while it is being drawn out.
        float breath = 1f - Kit.clamp01(t / 14f);
        if (breath > 0) {
            Vec3 m = mouth[0];
            Vec3 f = facing[0];
            Vec3[] pts = new Vec3[STREAM];
            float[] w = new float[STREAM];
            float[] ga = new float[STREAM];
            float[] ca = new float[STREAM];
            int[] gc = new int[STREAM];
            int[] cc = new int[STREAM];
            double reach = 1.2 * Kit.easeOut(t / 6f);
            for (int i = 0; i < STREAM; i++) {
                double k = i / 7.0;
                pts[i] = m.add(f.scale(reach * k))
                        .add(0, -0.08 * k * k + 0.03 * Math.sin(t * 0.8 + k * 6), 0);
                w[i] = (float) (0.08 + 0.30 * k);
                ga[i] = 0.30f * breath * (float) (1 - 0.6 * k) * fade;
                ca[i] = 0.50f * breath * (float) (1 - k) * fade;
                gc[i] = style.glow();
                cc[i] = style.core();
            }
            FxGeometry.softStrand(out, cam, left, up, pts, Kit.scaled(w, 1.8f), gc, ga);
            FxGeometry.softStrand(out, cam, left, up, pts, w, cc, ca);
        }

        // Every third puff also gets a faint glowing core.
        for (int i = 0; i < PUFFS; i += 3) {
            float age = t - born(i);
            if (age < 0) continue;
            float u = age / lifetime(i);
            if (u >= 1f) continue;
            Vec3 p = puff(i, t, size);
            FxGeometry.puff(out, cam, left, up, p.x, p.y, p.z, size[0] * 0.55f,
                    style.core(), style.glow(), 0.12f * Kit.bump(u, 0.1f, 0.5f) * fade, 12);
        }

        // Bubbles rise inside the puffs, wobble, and pop.
        for (int k = 0; k < BUBBLES; k++) {
            // Bubbles appear every 1.3 ticks starting at tick 2, and each one lives 14 ticks.
            float b = 2f + k * 1.3f;
            float age = t - b;
            if (age < 0 || age >= 14f) continue;
            // A bubble only lives inside a puff that is already born.
            int host = Math.min(PUFFS - 1, k * 2);
            if (b < born(host)) continue;
            // The bubble is tied to where its host puff was when the bubble was born, not where it
            // is now.
            Vec3 p = puff(host, b, null).add(Math.sin(age * 0.5 + k) * 0.06, 0.018 * age,
                    Math.cos(age * 0.4 + k) * 0.06);
            // Swells and fades out over its last ticks.
            float pop = Kit.ramp(age, 11f, 14f);
            float r = (float) (0.05 + Kit.hash(seed, k + 60) * 0.05) * (1f + 0.6f * pop);
            float a = (1f - pop) * Kit.smooth(age / 2f) * fade;
            FxGeometry.sphereBand(out, cam, p, Kit.UP, r, -(float) (Math.PI / 2),
                    (float) (Math.PI / 2), 3, 8, style.glow(), style.accent(), 0.30f * a, 0.60f * a);
        }

        // And droplets of poison falling out of it onto the ground beneath.
        for (int k = 0; k < DRIPS; k++) {
            float b = 8f + k * 5f;
            float age = t - b;
            if (age < 0) continue;
            int host = Math.min(PUFFS - 1, 4 + k * 4);
            if (b < born(host)) continue;
            Vec3 start = puff(host, b, null).add(0, -0.20, 0);
            // The drop falls as 0.02 times age squared, which matches an acceleration of 0.04.
            double y = start.y - 0.02 * age * age;
            if (y > groundY + 0.04) {
                Vec3 p = new Vec3(start.x, y, start.z);
                FxGeometry.sphereBand(out, cam, p, Kit.UP, 0.035f, -(float) (Math.PI / 2),
                        (float) (Math.PI / 2), 2, 6, style.core(), style.accent(), 0.7f * fade,
                        0.7f * fade);
                // A short fading streak above the drop.
                FxGeometry.cylinder(out, cam, p.add(0, 0.02, 0), p.add(0, 0.10, 0), 0.03f, 0f,
                        5, style.core(), style.glow(), 0.6f * fade, 0f);
                continue;
            }
            // Landed: a splash spreads on the ground and fades.
            double fall = Math.sqrt(Math.max(0, 2 * (start.y - groundY - 0.04) / 0.04));
            float since = (float) (age - fall);
            // A splash lasts 6 ticks after landing.
            if (since > 6f) continue;
            float u = since / 6f;
            Vec3 g = new Vec3(start.x, groundY + 0.03, start.z);
            FxGeometry.disc(out, cam, g, Kit.UP, 0.06f + 0.14f * Kit.easeOut(u), 8, style.core(),
                    style.glow(), 0.5f * (1f - u) * fade, 0f);
            // A few drops splash up and out.
            for (int s = 0; s < 3; s++) {
                double a = Math.PI * 2 * s / 3.0 + k;
                Vec3 tip = g.add(Math.cos(a) * 0.12 * Kit.easeOut(u), 0.08 * Math.sin(Math.PI * u),
                        Math.sin(a) * 0.12 * Kit.easeOut(u));
                FxGeometry.shard(out, cam, g, tip, 0.015f, style.glow(), style.accent(),
                        0.6f * (1f - u) * fade);
            }
        }
    }
}
