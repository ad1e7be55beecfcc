package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "psychic" levitation aura: glowing eyes, a disc and a whorl of petals
 * below the feet, a tilted ring of crystals with trails around the waist,
 * and short motes rising from the feet.
 */
final class LevitateAura extends Showpiece {

    private static final int ARMS = 4;       // petal whorl arms
    private static final int PER_ARM = 6;    // petals per arm
    private static final int CRYSTALS = 6;   // crystals in the waist ring
    private static final int TRAIL = 12;
    private static final int MOTES = 6;

    private static final double TILT = Math.toRadians(18.0); // ring tilt

    private final FxStyle style = FxStyle.of("psychic");
    private final long seed;

    LevitateAura(EmoteCueContext ctx) {
        super(ctx, 60);
        this.seed = Kit.seed(ctx, 2396L);
    }

    @Override void draw(VertexConsumer out, Vec3 cam, Vector3f left,
                        Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 waist = ctx.anchor(pt);
        // Culled on a cube of half-size 2 around the waist anchor.
        if (!Kit.onScreen(waist, 2.0)) return;

        float t = time(pt);
        float env = envelope(pt, 6f, 8f) * fade;
        // Nothing is drawn while the envelope is at or below 0.01.
        if (env <= 0.01f) return;
        Vec3 right = ctx.right(pt);
        Vec3 fwd = ctx.forward(pt);
        int core = style.core(), deep = style.glow(), pale = style.accent();

        // --- Eyes: a glow puff, a pulsing twinkle and a horizontal line ---
        Vec3 eyes = ctx.anchor("eyes", pt);
        // The pulse swings between 0.6 and 1.0.
        float pulse = 0.8f + 0.2f * (float) Math.sin(t * 0.35);
        for (int s = -1; s <= 1; s += 2) {
            // s = -1 and +1 place the two eyes 0.13 apart along right.
            Vec3 e = eyes.add(right.scale(s * 0.065));
            FxGeometry.puff(out, cam, left, up, e.x, e.y, e.z, 0.09f,
                    core, deep, 0.5f * env, 10);
            Kit.twinkle(out, cam, left, up, e, 0.11f * pulse, Kit.WHITE,
                    core, 0.95f * env, 0.0);
            FxGeometry.segment(out, cam, left, up, e.subtract(right.scale(0.17)),
                    e.add(right.scale(0.17)), 0.016f, pale, 0.75f * env * pulse);
        }

        Vec3 feet = ctx.anchor("feet", pt);
        double floor = Kit.ground(ctx, pt).y + 0.04;
        FxGeometry.disc(out, cam, feet.add(0.0, -0.25, 0.0), Kit.UP, 1.1f, 18,
                core, deep, 0.3f * env, 0.0f);

        // --- Petal whorl: spiral arms of petals below the feet ---
        for (int arm = 0; arm < ARMS; arm++) {
            for (int j = 0; j < PER_ARM; j++) {
                // u runs 0..1 across the petals of one arm. This needs PER_ARM > 1.
                double u = j / (double) (PER_ARM - 1);
                double az = Kit.TAU * arm / ARMS + u * 1.6
                        + t * 0.05; // slow rotating drift
                // Reach spreads from 0.30 to 1.10, with a 0.04 wobble.
                double reach = 0.30 + 0.80 * u
                        + 0.04 * Math.sin(t * 0.1 + arm * 7 + j);
                // Arms sink as they spread outward, with a slight bob.
                double rise = -0.05 - 0.35 * u
                        + 0.03 * Math.sin(t * 0.15 + arm + j);
                Vec3 radial = new Vec3(Math.cos(az), 0, Math.sin(az));
                Vec3 tangent = new Vec3(-Math.sin(az), 0, Math.cos(az));
                Vec3 base = feet.add(radial.scale(reach)).add(0.0, rise, 0.0);
                // Petal bases are clamped to 0.04 above the ground so sinking arms do not go
                // underground.
                if (base.y < floor) // keep above the ground
                    base = new Vec3(base.x, floor, base.z);
                // Tip points along the spiral, slightly outward and down.
                Vec3 lean = tangent.scale(0.80).add(radial.scale(0.45))
                        .add(0.0, -0.20, 0.0).normalize();
                float size = 0.20f + 0.12f * (float) u;
                Kit.petal(out, cam, base, base.add(lean.scale(size)),
                        Kit.unit(lean.cross(Kit.UP), radial),
                        size * 0.36f, deep, pale, 0.85f * env);
            }
        }

        // --- Tilted, precessing crystal ring ---
        double prec = t * 0.02;
        // A unit normal tilted 18 degrees from vertical, its lean circling as prec grows.
        Vec3 normal = new Vec3(Math.sin(TILT) * Math.cos(prec), Math.cos(TILT),
                Math.sin(TILT) * Math.sin(prec));
        Vec3[] b = Kit.basis(normal, fwd);

        for (int k = 0; k < CRYSTALS; k++) {
            double az = t * 0.09 + Kit.TAU * k / CRYSTALS;
            // Crystals orbit 0.85 from the waist anchor in the tilted plane.
            Vec3 node = Kit.around(waist, b, az, 0.85);
            Vec3 tangent = b[0].scale(-Math.sin(az)).add(b[1].scale(Math.cos(az)));
            // Two shards along the tangent: longer ahead, shorter behind.
            FxGeometry.shard(out, cam, node, node.add(tangent.scale(0.20)),
                    0.065f, normal, deep, pale, 0.8f * env);
            FxGeometry.shard(out, cam, node,
                    node.subtract(tangent.scale(0.12)), 0.065f, normal,
                    deep, core, 0.8f * env);
            // Trail along the ring behind the crystal, fading out.
            Vec3[] trail = new Vec3[TRAIL];
            float[] w = new float[TRAIL];
            for (int i = 0; i < TRAIL; i++) {
                trail[i] = Kit.around(waist, b,
                        az - 0.12 - i * 0.07, 0.85);
                // Weights drop from 1 to 1/12, so the trail never fully vanishes at its tail.
                w[i] = 1f - i / (float) TRAIL;
            }
            Kit.beam(out, cam, left, up, trail, w, 0.18f, deep,
                    0.35f * env, 0.04f, core, 0.7f * env);
        }

        // --- Motes: short streaks rising from the feet, fading in and out ---
        for (int k = 0; k < MOTES; k++) {
            // Each mote cycles every 18 ticks, with motes staggered by 1/6 of a cycle.
            double u = (t / 18.0 + k / (double) MOTES) % 1.0;
            double az = Kit.TAU * k / MOTES + t * 0.05 + Kit.hash(seed, k);
            // The streak head rises from 0.2 below the feet to 0.8 above them.
            Vec3 p = feet.add(Math.cos(az) * 0.28, -0.20 + u * 1.0,
                    Math.sin(az) * 0.28);
            float al = 0.55f * Kit.bump((float) u, 0.2f, 0.4f) * env;
            Kit.beam(out, cam, left, up, new Vec3[] {p.subtract(0.0, 0.3, 0.0), p},
                    new float[] {0.2f, 1.0f}, 0.1f, deep, 0.35f * al, 0.03f,
                    pale, al);
        }
    }
}
