package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** One clean sickle of water sweeping around the avatar - a single arc with a bright crest and froth. */
final class TidalArc extends Showpiece {

    private static final int NODES = 44;
    private static final int FOAM = 14;
    private static final int SPRAY = 8;
    /** Starting angle of the arc's tail. */
    private static final double START = Math.toRadians(-60);

    private static final double RADIUS = 1.0;

    private final FxStyle style = FxStyle.of("water");
    private final long seed;
    // The sweep plane is fixed when the wave starts.
    private final Vec3 fwd;
    private final Vec3 right;

    TidalArc(EmoteCueContext ctx) {
        super(ctx, 40);
        seed = Kit.seed(ctx, 122L);
        // These are read once at construction, so the arc keeps its plane even if the avatar
        // turns.
        fwd = ctx.forward(1f);
        right = ctx.right(1f);
    }

    @Override
    int linger() {
        // Spray launched just before the end still needs time to fall; droplets live 9 ticks.
        return 7;
    }

    /** Angle of the arc's tail at tick {@code t}. */
    private double tail(double t) {
        // The tail creeps forward after a delay and, when not held, drains around toward the head.
        double held = Math.toRadians(4.0) * Math.max(0, t - 8.0);
        double drain = this.held ? 0
                : Math.toRadians(300) * Kit.smooth((float) ((t - (span - 10)) / 10.0));
        return START + held + drain;
    }

    /** Angular length of the arc at tick {@code t}. */
    private double length(double t) {
        // The arc grows to 300 degrees over about 11 ticks.
        double sweep = Math.toRadians(300) * Kit.easeOut((float) (t / 11.0));
        double held = this.held ? 0
                : Math.toRadians(300) * Kit.smooth((float) ((t - (span - 10)) / 10.0));
        // Clamped so the arc never gets a negative length once draining catches up with the sweep.
        return Math.max(0, sweep - held);
    }

    /** Direction across the sickle at angle {@code theta}. */
    private Vec3 radial(double theta) {
        return fwd.scale(Math.cos(theta)).add(right.scale(Math.sin(theta)));
    }

    /** A point on the sheet's centerline: radius out with a slow ripple and a wavy height. */
    private Vec3 point(Vec3 c, double theta, double s, double t) {
        double r = RADIUS * (1.0 + 0.06 * Math.sin(s * Math.PI * 2 * 3 + t * 0.4));
        // The height waves along the arc and rises toward the head.
        double y = 0.12 * Math.sin(s * Math.PI * 2 * 1.5 - t * 0.35) + 0.15 * s * s;
        return c.add(radial(theta).scale(r)).add(0, y, 0);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 c = ctx.anchor(pt).add(0, 0.05, 0);
        if (!Kit.onScreen(c, 2)) return;
        float t = time(pt);
        double tail = tail(t);
        double len = length(t);
        float alpha = fade * Kit.smooth(t / 2f);
        // Spray is still drawn after the arc is gone, so droplets already in flight finish
        // falling.
        if (len < 0.05 || alpha <= 0.01f) {
            drawSpray(out, cam, left, up, c, t, fade);
            return;
        }

        Vec3[] pts = new Vec3[NODES];
        Vec3[] crest = new Vec3[NODES];
        Vec3[] sides = new Vec3[NODES];
        float[] hw = new float[NODES];
        float[] weight = new float[NODES];
        for (int i = 0; i < NODES; i++) {
            // s runs from 0 at the tail to 1 at the head, across 44 evenly spaced nodes.
            double s = i / (double) (NODES - 1);
            double theta = tail + s * len;
            pts[i] = point(c, theta, s, t);
            // The sheet faces up and outward.
            sides[i] = Kit.UP.scale(0.8).add(radial(theta).scale(0.6)).normalize();
            // Thin at both tips, fat through the middle.
            float body = 0.08f + 0.30f * Kit.smooth((float) s / 0.3f) * (0.6f + 0.4f * (float) s);
            // Only the last 6% of the arc tapers at the head; max(0.15) keeps a minimum width
            // there.
            float head = Kit.smooth((float) (1 - s) / 0.06f);
            hw[i] = body * Math.max(0.15f, head);
            // Weight rises over the first 8% from the tail; the +0.15 means even the tail node
            // starts partly lit.
            weight[i] = Math.max(0.05f, head) * Kit.smooth((float) s / 0.08f + 0.15f);
            // The crest is a bright lip run along the outer edge of the sheet.
            crest[i] = pts[i].add(sides[i].scale(hw[i] * 0.8));
        }

        int deep = style.glow();
        int water = style.core();
        int foam = style.accent();

        // A wide faint body, the main body and a thin foam core, then the crest as a bright ribbon.
        FxGeometry.sheet(out, cam, pts, sides, Kit.scaled(hw, 1.6f), Kit.fill(NODES, deep),
                Kit.scaled(weight, 0.40f * alpha));
        FxGeometry.sheet(out, cam, pts, sides, hw, Kit.fill(NODES, water),
                Kit.scaled(weight, 0.65f * alpha));
        FxGeometry.sheet(out, cam, pts, sides, Kit.scaled(hw, 0.4f), Kit.fill(NODES, foam),
                Kit.scaled(weight, 0.25f * alpha));
        Kit.beam(out, cam, left, up, crest, weight, 0.14f, water, 0.30f * alpha, 0.05f, -1, 0.7f * alpha);

        // Froth along the crest - short bright throws that travel with the sickle.
        for (int k = 0; k < FOAM; k++) {
            // Froth is spread evenly along the arc with up to 0.3 of a slot of seeded jitter, so
            // it stays within 0..1.
            double s = (k + 0.5 + Kit.signed(seed, k) * 0.3) / FOAM;
            int i = (int) Math.round(s * (NODES - 1));
            // Froth is skipped near the faint tips.
            if (weight[i] < 0.2f) continue;
            double theta = tail + s * len;
            float l = (0.12f + 0.08f * (float) Kit.hash(seed, k + 30))
                    * (0.6f + 0.4f * (float) Math.sin(t * 0.9 + k * 2.1));
            Vec3 base = crest[i];
            Vec3 tip = base.add(Kit.UP.scale(0.7).add(radial(theta).scale(0.5)).scale(l));
            FxGeometry.shard(out, cam, base, tip, 0.03f, foam, -1, 0.7f * alpha * weight[i]);
        }

        drawSpray(out, cam, left, up, c, t, fade);
    }

    /** Droplets flung off the head of the arc, which then fall. */
    private void drawSpray(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, Vec3 c, float t, float fade) {
        for (int k = 0; k < SPRAY; k++) {
            // Eight droplets are staggered 9/8 of a tick apart on a 9-tick loop, and each one is
            // relaunched when its age wraps.
            double age = (t + k * 9.0 / SPRAY) % 9.0;
            double born = t - age;
            // No launches in the first 2 ticks or the last 2 ticks before the end, unless held.
            if (born < 2 || (!held && born > span - 2)) continue;
            double headLen = length(born);
            if (headLen < 0.2) continue;
            // The head angle at the moment the droplet was launched, so it keeps flying even after
            // the arc moves on.
            double theta = tail(born) + headLen;
            Vec3 from = point(c, theta, 1.0, born);
            // Flung off the tip outward and up, then gravity takes over.
            Vec3 tangent = radial(theta + Math.PI / 2);
            Vec3 v = radial(theta).scale(0.06 + 0.03 * Kit.hash(seed, k + 50)).add(tangent.scale(0.05))
                    .add(0, 0.09, 0);
            // A constant 0.012 per tick squared of gravity; dir is the derivative of this, with
            // slope -0.024 times age.
            Vec3 p = from.add(v.scale(age)).add(0, -0.012 * age * age, 0);
            Vec3 dir = v.add(0, -0.024 * age, 0);
            float a = (float) (1 - age / 9.0) * 0.8f * fade;
            FxGeometry.shard(out, cam, p.subtract(Kit.unit(dir, Kit.UP).scale(0.09)), p, 0.02f,
                    style.core(), -1, a);
        }
    }
}
