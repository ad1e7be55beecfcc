package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "fighting": ground shockwave - a ground flash, a blade ring sweeping
 * outward, three chasing crescent blades, and a fan of heaved ridges of
 * earth pushing out along the ground.
 */
final class KataShockwave extends Showpiece {

    /**
     * Even-indexed blades are drawn long (1.4) and odd ones short (1.0), so an even count keeps
     * the long/short alternation unbroken around the ring.
     */
    private static final int BLADES = 10;   // blade ring sweep
    private static final int FRONTS = 3;    // chasing crescent blades
    private static final int RIDGES = 5;    // heaved ridges fanning ahead
    private static final int RIDGE_STEPS = 4;

    private static final int DUST_CREST = 0xFFB39A7A;  // raised earth, top
    private static final int DUST_SKIRT = 0xFF8A7558;
    private static final int DUST_PUFF = 0xFFC8B08E;

    private final FxStyle style = FxStyle.of("fighting");
    private final long seed;
    private final Vec3 origin, fwd, right;
    private final double groundY;

    KataShockwave(EmoteCueContext ctx) {
        super(ctx, 16);
        this.seed = Kit.seed(ctx, 51834L);
        this.origin = ctx.anchor(1.0f);
        this.fwd = ctx.forward(1.0f);
        this.right = ctx.right(1.0f);
        this.groundY = Kit.ground(ctx, 1.0f).y;
    }

    /** Direction of one ridge: fanned 14 degrees apart, centre straight ahead. */
    private Vec3 ridgeDir(int k) {
        // For k = 0..4 the offset is (k - 2) * 14, which gives -28, -14, 0, 14 and 28 degrees. An
        // odd RIDGES keeps one ridge dead ahead.
        return Kit.rotate(fwd, Kit.UP,
                Math.toRadians((k - (RIDGES - 1) / 2.0) * 14.0));
    }

    /** How far the heaved wave has travelled along the ground at `t`. */
    private float reach(float t) {
        float grow = 8.0f; // ticks to full reach
        // The reach is 0.6 at t = 0 and 3.2 from t = 8 on, because easeOut clamps its input.
        return 0.6f + 2.6f * Kit.easeOut(t / grow);
    }

    /** Node `i` of ridge `k` on the ground, with a seeded sideways sway. */
    private Vec3 ridgeNode(int k, int i, float reach) {
        Vec3 dir = ridgeDir(k);
        // A horizontal 90-degree turn of dir. dir.y is ignored, so the sway stays on the ground
        // plane.
        Vec3 perp = new Vec3(-dir.z, 0.0, dir.x);
        // Lifted 0.005 above the ground so the ridges do not z-fight with the terrain.
        final Vec3 g = new Vec3(origin.x, groundY + 0.005, origin.z)
                .subtract(fwd.scale(0.2)); // start slightly behind the origin
        // At full reach 3.2 the nodes sit 0, 0.8, 1.6, 2.4 and 3.2 along the ridge.
        double s = reach * i / RIDGE_STEPS;
        // node 0 stays fixed so every ridge starts at the same point
        double sway = i == 0 ? 0.0 : Kit.signed(seed, k * 10L + i) * 0.15;
        return g.add(dir.scale(s)).add(perp.scale(sway));
    }

    @Override void draw(VertexConsumer out, Vec3 cam, Vector3f left,
                        Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        // Culls on a cube of half-size 3.5 centred 1.5 ahead, which covers the forward-travelling
        // wave. drawFog must use the same test so both passes appear together.
        if (!Kit.onScreen(origin.add(fwd.scale(1.5)), 3.5)) return;
        float t = time(pt);
        // Alpha falls linearly from fade to 0 over span and stays 0 afterwards.
        float a = (1.0f - Kit.clamp01(t / span)) * fade;

        // Landing flash over the first 6 ticks.
        float hit = Kit.ramp(t, 0f, 6f);
        // From tick 6 on, hit is 1 and the landing flash is skipped entirely.
        if (hit < 1f) {
            // Scaling by 1.5 brings the star to full size at tick 4, while its alpha is still
            // fading.
            float g = Kit.easeOut(hit * 1.5f);
            FxGeometry.star(out, cam, left, up, origin, Kit.camLeft(left),
                    0.3f + 0.5f * g, 0.04f, Kit.WHITE, style.accent(),
                    0.9f * (1f - hit) * fade, 8, 0.4f);
            Kit.flash(out, cam, left, up, origin, 0.45f, style.core(),
                    style.glow(), 0.5f * (1f - hit) * fade, ctx);
        }

        // Blade ring - alternating long/short blades on a 20 degree cone
        // around the forward axis, pushed outward over time.
        final double tilt = Math.toRadians(20.0);
        // Sweep grows from 0.25 to 4.45 by tick 9.
        float sweep = 0.25f + 4.2f * Kit.easeOut(t / 9f);
        for (int k = 0; k < BLADES; k++) {
            // The offset is pi/10, half of the 36-degree blade spacing, so no blade lies exactly
            // on the right or up axis.
            double az = Kit.TAU * k / BLADES + 0.3141592653589793; // off-axis
            Vec3 dir = fwd.scale(Math.cos(tilt))
                    .add(right.scale(Math.cos(az) * Math.sin(tilt)))
                    .add(Kit.UP.scale(Math.sin(az) * Math.sin(tilt)));
            float len = (k % 2 == 0) ? 1.4f : 1.0f;
            Vec3[] blade = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                double u = (i / 3.0);
                // The 0.1 floor keeps nodes from folding behind the origin. Early on, every node
                // of a blade collapses to 0.1.
                blade[i] = origin.add(dir.scale(
                        Math.max(0.1, sweep - len * (1.0 - u))));
            }
            Kit.beam(out, cam, left, up, blade,
                    new float[] {0.05f, 0.6f, 1.0f, 0.35f},
                    0.18f, style.core(), 0.35f * a,
                    0.055f, style.accent(), 0.9f * a);
        }

        // Three chasing fronts, 2 ticks apart - each a layered crescent
        // (wide glow, core, thin white edge) moving forward and widening.
        for (int k = 0; k < FRONTS; k++) {
            // Front k starts at tick 2k and lives 10 ticks, so the last front ends at tick 14.
            float age = t - 2f * k;
            if (age < 0f || age > 10f) continue;
            float u = age / 10f;
            // Moves 0.36 per tick. At age 10 the centre is 4.0 ahead and the radius is 1.7.
            Vec3 c = origin.add(fwd.scale(0.4 + 0.36 * age));
            float r = 0.4f + 0.13f * age;
            FxGeometry.crescentBlade(out, cam, c, fwd, Kit.UP, r,
                    0.08f + 0.3f * (1f - u), 250f, style.glow(),
                    0.5f * (1f - u) * fade);
            FxGeometry.crescentBlade(out, cam, c, fwd, Kit.UP, r,
                    0.05f + 0.12f * (1f - u), 250f, style.core(),
                    0.8f * (1f - u) * fade);
            FxGeometry.crescentBlade(out, cam, c, fwd, Kit.UP, r,
                    0.045f, 250f, Kit.WHITE,
                    0.6f * (1f - u) * fade);
        }

        // Glow lines along the crests of the heaved ridges drawn in drawFog.
        float reach = reach(t);
        for (int k = 0; k < RIDGES; k++) {
            Vec3[] crest = new Vec3[RIDGE_STEPS + 1];
            float[] w = new float[RIDGE_STEPS + 1];
            for (int i = 0; i <= RIDGE_STEPS; i++) {
                Vec3 n = ridgeNode(k, i, reach);
                // crest highest mid-length, lowest at both ends
                crest[i] = n.add(0.0, 0.14 * Math.sin(Math.PI * i
                        / RIDGE_STEPS) + 0.03, 0.0);
                // Weights follow sin(pi*(i+0.5)/5): about 0.31 at the ends and 1 at the middle
                // node, never zero.
                w[i] = (float) Math.sin(Math.PI * (i + 0.5) / (RIDGE_STEPS + 1));
            }
            Kit.beam(out, cam, left, up, crest, w, 0.10f, style.glow(),
                    0.30f * a, 0.03f, style.core(), 0.70f * a);
        }
    }

    @Override void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left,
                           Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(origin.add(fwd.scale(1.5)), 3.5)) return;
        float t = time(pt);
        float a = (1.0f - Kit.clamp01(t / span)) * fade;
        float reach = reach(t);

        // The ridges are wedges of lifted ground: one ridge span per step,
        // highest mid-length. Centre ridge widest.
        for (int k = 0; k < RIDGES; k++) {
            // Centre ridge 0.20 wide, its neighbours 0.176, the outer pair 0.152.
            float width = 0.20f * (1f - Math.abs(k - (RIDGES - 1) / 2f) * 0.12f);
            for (int i = 0; i < RIDGE_STEPS; i++) {
                Vec3 p = ridgeNode(k, i, reach);
                Vec3 q = ridgeNode(k, i + 1, reach);
                // Falls back to fwd when p and q coincide horizontally, so side never becomes zero
                // length.
                Vec3 d = Kit.flat(q.subtract(p), fwd);
                Vec3 side = new Vec3(-d.z, 0.0, d.x);
                // Same height profile as the glow crest in draw; change both together.
                double ra = 0.14 * Math.sin(Math.PI * i / RIDGE_STEPS) + 0.03;
                double rb = 0.14 * Math.sin(Math.PI * (i + 1) / RIDGE_STEPS)
                        + 0.03;
                FxGeometry.ridgeSpan(fog, cam, p, q,
                        side.scale(width), side.scale(width),
                        new Vec3(0.0, ra, 0.0), new Vec3(0.0, rb, 0.0),
                        DUST_CREST, DUST_SKIRT, 0.85f * a, 0.85f * a);
            }
            // dust puff at the far end of each ridge
            Vec3 tip = ridgeNode(k, RIDGE_STEPS, reach);
            // Puffs reach full size at tick 10.
            float size = 0.22f + 0.3f * Kit.easeOut(t / 10f);
            FxGeometry.puff(fog, cam, left, up, tip.x, tip.y + 0.15, tip.z,
                    size, DUST_PUFF, DUST_SKIRT, 0.4f * a, 12);
        }
        // dust cloud on the ground at the origin
        Vec3 g = new Vec3(origin.x, groundY + 0.2, origin.z);
        FxGeometry.puff(fog, cam, left, up, g.x, g.y, g.z,
                0.35f + 0.3f * Kit.easeOut(t / 8f), DUST_PUFF, DUST_SKIRT,
                0.35f * a, 12);
    }
}
