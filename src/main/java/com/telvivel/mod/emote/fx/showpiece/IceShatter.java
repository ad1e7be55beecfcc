package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The frozen shell bursts off the body: 40 shards are created at the body's surface and launched
 * with an analytic ballistic integrator (drag + gravity), each tumbling; they settle on the ground
 * once their fall crosses it. A spray of frost smoke and a ring of streaks then scatter outward and
 * dissipate.
 */
final class IceShatter extends Showpiece {

    private static final int SHARDS = 40;
    private static final int SMOKE = 10;
    private static final int STREAKS = 6;
    private static final double DRAG = 0.93;
    private static final double GRAVITY = 0.03;

    private final FxStyle style = FxStyle.of("ice");
    private final long seed;
    private final Vec3 burst;
    private final double floor;

    // Parallel shard state arrays.
    private final Vec3[] from = new Vec3[SHARDS];
    private final Vec3[] vel = new Vec3[SHARDS];
    private final Vec3[] axis = new Vec3[SHARDS];
    private final Vec3[] spinAxis = new Vec3[SHARDS];
    private final double[] len = new double[SHARDS];
    private final double[] wid = new double[SHARDS];
    private final double[] spin = new double[SHARDS];

    private final Vec3 right;
    private final Vec3 fwd;

    IceShatter(EmoteCueContext ctx) {
        super(ctx, 20);
        this.seed = Kit.seed(ctx, 462);
        IceShell shell = new IceShell(seed);
        Body body = new Body(ctx, 1f);
        this.burst = ctx.anchor(1f);
        this.floor = body.ground.y + 0.03;
        this.right = body.right;
        this.fwd = body.fwd;
        // Reused one-slot buffer that root() overwrites on each call, so read it before the next
        // call.
        Vec3[] nBuf = new Vec3[1];
        // Shards index IceShell's arrays by k, so SHARDS must not exceed IceShell.CRYSTALS (40 ≤
        // 44).
        for (int k = 0; k < SHARDS; k++) {
            Vec3 p = shell.root(body, k, nBuf);
            len[k] = shell.length[k];
            wid[k] = shell.width[k];
            // The launch point is the crystal's midpoint: half its length out from the root along
            // its direction.
            from[k] = p.add(nBuf[0].scale(len[k] * 0.5));
            axis[k] = nBuf[0];
            // Burst outward: away from the waist, plus a seeded tangential kick and a lift.
            Vec3 outward = Kit.flat(p.subtract(body.waist), nBuf[0]);
            Vec3 jitter = new Vec3(Kit.signed(seed, k + 900), Kit.signed(seed, k + 901),
                    Kit.signed(seed, k + 902));
            vel[k] = outward.scale(0.16 + 0.14 * Kit.hash(seed, k + 903))
                    .add(0, 0.06 + 0.08 * Kit.hash(seed, k + 904), 0)
                    .add(jitter.scale(0.05));
            // If the jitter runs parallel to the normal, the cross product is near zero and the
            // body's right is used instead.
            spinAxis[k] = Kit.unit(jitter.cross(nBuf[0]), right);
            spin[k] = 0.2 + 0.3 * Kit.hash(seed, k + 905);
        }
    }

    @Override
    void draw(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float pt,
              EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(burst, 4.0)) return;
        float t = time(pt);
        // The argument runs from span/6 down to 0, so the shards dim and shrink only over the last
        // 6 ticks.
        float flight = Kit.smooth((span - t) / 6f); // shards fade in their last moments
        // 1. The detonation flash at the burst point.
        Kit.flash(c, cam, left, up, burst, 1.2f, 0xFFFFFFFF, style.glow(),
                0.8f * Kit.flashCurve(t) * fade, ctx);
        // 2. The shards in flight, tumbling.
        double d = (1.0 - Math.pow(DRAG, t)) / (1.0 - DRAG);
        for (int k = 0; k < SHARDS; k++) {
            // Closed-form drag plus gravity: d is the sum of DRAG^i over the first t ticks, so at
            // t = 10, d = (1 - 0.93^10) / 0.07 ≈ 7.4 ticks' worth of launch velocity. Gravity is
            // added undamped as 0.5 * GRAVITY * t².
            Vec3 pos = from[k].add(vel[k].scale(d)).add(0, -GRAVITY * 0.5 * t * t, 0);
            // Clamping y to the floor holds a landed shard there, and a zero angle stops its
            // tumble at its original axis.
            boolean settled = pos.y < floor;
            if (settled) pos = new Vec3(pos.x, floor, pos.z);
            double ang = settled ? 0 : spin[k] * t;
            Vec3 dir = Kit.rotate(axis[k], spinAxis[k], ang);
            // A fully faded shard is drawn at 60% of its length.
            double half = len[k] * 0.5 * (0.6 + 0.4 * flight);
            FxGeometry.shard(c, cam, pos.subtract(dir.scale(half)), pos.add(dir.scale(half)), (float) wid[k],
                    spinAxis[k], style.glow(), style.core(), 0.75f * flight * fade);
        }
        // 3. A brief ring of streaks scattering away.
        float s = Kit.ramp(t, 0, 6);
        // Streaks are drawn only until the 0–6 tick ramp completes.
        if (s < 1f) {
            for (int i = 0; i < STREAKS; i++) {
                // The 0.3 rad offset keeps no streak exactly on the horizontal right axis.
                double a = 2 * Math.PI * i / STREAKS + 0.3;
                Vec3 r = right.scale(Math.cos(a)).add(Kit.UP.scale(Math.sin(a) * 0.8))
                        .add(fwd.scale(Math.sin(a * 2) * 0.3)).normalize();
                double r0 = 0.25 + 1.0 * Kit.easeOut(s);
                // The streak length shrinks from 0.5 to 0 as s reaches 1, while its inner end
                // keeps moving outward.
                double r1 = r0 + 0.5 * (1f - s);
                FxGeometry.segment(c, cam, left, up, burst.add(r.scale(r0)), burst.add(r.scale(r1)),
                        0.035f, style.core(), 0.8f * (1f - s) * fade);
            }
        }
    }

    @Override
    void drawFog(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float pt,
                 EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(burst, 3.0)) return;
        float t = time(pt);
        // This rises from 0 to 1 over the span, so smoke opacity falls linearly to zero by the
        // end.
        float fade2 = Kit.clamp01(t / span);
        // Frost smoke: a bloom at the burst point that billows out and dissipates.
        for (int i = 0; i < SMOKE; i++) {
            // A seeded offset of up to 1 rad breaks up the even spacing of the puffs.
            double a = 2 * Math.PI * i / SMOKE + Kit.hash(seed, i + 950);
            Vec3 dir = right.scale(Math.cos(a)).add(fwd.scale(Math.sin(a))).add(0, 0.2 + 0.4 * Kit.hash(seed, i + 960), 0);
            Vec3 p = burst.add(dir.scale(0.2 + 1.1 * Kit.easeOut(t / 12f)));
            float r = 0.2f + 0.45f * Kit.easeOut(t / 10f);
            FxGeometry.puff(c, cam, left, up, p.x, p.y, p.z, r, 0xFFEAF8FF, 0xFFBFEFFF, 0.34f * (1f - fade2) * fade, 12);
        }
    }
}
