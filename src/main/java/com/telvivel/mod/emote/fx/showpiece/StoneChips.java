package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fracture - the body splits along seams with a brief glow, then shatters into
 * rock chips that tumble outward, bounce once and settle into dust. All chips
 * are analytic ballistics under constant gravity, so their landing time comes
 * straight from the quadratic - each settles exactly when it meets the ground,
 * with no collision sampling.
 */
final class StoneChips extends Showpiece {
    private static final int CHIPS = 14;
    private static final int CRACKS = 4;
    private static final int DUST = 6;
    private static final double GRAVITY = 0.035;
    private static final int LINGER = 6;

    private static final int STONE_DARK = 0xFF463C2C;
    private static final int DUST_CORE = 0xFFC2B08C;
    private static final int DUST_RIM = 0xFF9A8866;

    private final FxStyle style = FxStyle.of("rock");
    private final long seed;
    private final Vec3[] root = new Vec3[CHIPS];
    private final Vec3[] vel = new Vec3[CHIPS];
    private final double[] size = new double[CHIPS];
    private final double[] spin = new double[CHIPS];
    private final double[] hitTime = new double[CHIPS];
    private final double[] bounceVy = new double[CHIPS];
    private final int[] crackLimb = new int[CRACKS];
    private final double floor;

    private final int stone;

    StoneChips(EmoteCueContext ctx) {
        super(ctx, 16);
        this.seed = ctx.random().nextLong();
        this.stone = FxGeometry.lerpColor(style.core(), 0xFF8A7E6A, 0.55F);
        Body body = new Body(ctx, 1f);
        Vec3[] normal = new Vec3[1];
        this.floor = body.ground.y;
        for (int k = 0; k < CHIPS; k++) {
            double roll = Kit.hash(seed, k);
            // Limb index 0, 1 or 2, weighted towards the first
            int limb = roll < 0.45 ? 0 : roll < 0.72 ? 1 : 2;
            root[k] = body.surface(limb, 0.15 + 0.75 * Kit.hash(seed, k + 10),
                    Kit.hash(seed, k + 20) * Math.PI * 2, 0.02, normal);
            Vec3 jitter = new Vec3(Kit.signed(seed, k + 30), Kit.signed(seed, k + 31), Kit.signed(seed, k + 32));
            vel[k] = normal[0].scale(0.10 + 0.07 * Kit.hash(seed, k + 40))
                    .add(0, 0.12 + 0.08 * Kit.hash(seed, k + 50), 0)
                    .add(jitter.scale(0.03));
            size[k] = 0.06 + 0.06 * Kit.hash(seed, k + 60);
            spin[k] = Kit.signed(seed, k + 70) * 0.4;
            // Time at which the chip's underside meets the floor, then a damped bounce
            double drop = root[k].y - (floor + size[k] * 0.7);
            // Positive root of root.y + vy*t - g*t*t/2 = floor + 0.7*size, solved for t. Clamping
            // drop at zero keeps the square root real when the chip starts below its resting
            // height, in which case it lands at t = 2*vy/g, as it comes back to that height.
            hitTime[k] = (vel[k].y + Math.sqrt(vel[k].y * vel[k].y + 2 * GRAVITY * Math.max(0, drop))) / GRAVITY;
            // Downward speed at impact is g*hitTime - vy, and the bounce keeps 35% of it. Because
            // hitTime comes from the quadratic, this equals 0.35 times sqrt(vy*vy + 2*g*drop).
            bounceVy[k] = 0.35 * (GRAVITY * hitTime[k] - vel[k].y);
        }
        // With four cracks, two seams go to limb 0 and one each to limbs 1 and 2.
        for (int c = 0; c < CRACKS; c++) crackLimb[c] =
                c == 0 ? 0 : c == 1 ? 1 : c == 2 ? 2 : 0;
    }

    @Override int linger() { return LINGER; }

    // Dust thins once the crossfade takes over
    private float tail(float t) {
        // Reaches zero at span + linger and rises to full over the five ticks before it, so the
        // chips are fully faded by the end of the linger.
        return Kit.smooth((span + linger() - t) / 5f);
    }

    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                 float pt, EmoteCueContext ctx, float fade) {
        // Culled on the first chip's root alone. A 2.5 radius is taken to cover the whole burst.
        if (!Kit.onScreen(root[0], 2.5)) return;
        float t = time(pt);
        float a = tail(t) * fade;
        for (int k = 0; k < CHIPS; k++) {
            double h = size[k] * 0.7;
            Vec3 p;
            double yaw;
            if (t < hitTime[k]) {
                p = root[k].add(vel[k].scale(t)).add(0, -0.5 * GRAVITY * t * t, 0);
                yaw = spin[k] * t;
            } else {
                double t2 = t - hitTime[k];
                // Time the bounce takes to rise and fall back to the floor. Past it the chip rests
                // at floor + h and keeps its last horizontal position and yaw.
                double up2 = 2 * bounceVy[k] / GRAVITY;
                Vec3 land = root[k].add(vel[k].scale(hitTime[k]));
                double moved = Math.min(t2, up2);
                double y = t2 < up2 ? bounceVy[k] * t2 - 0.5 * GRAVITY * t2 * t2 : 0;
                // During the bounce a chip drifts at half its launch horizontal speed. Its height
                // is floor + h, not the land point's y, so it sits on the ground wherever it
                // launched from.
                p = new Vec3(land.x + vel[k].x * 0.5 * moved, floor + h + y, land.z + vel[k].z * 0.5 * moved);
                yaw = spin[k] * (hitTime[k] + moved * 0.5);
            }
            // Drawn as the shared boulder (squashed sphere, faceted, unlit) so the
            // chips read as the rock cues' chunks, not a different mesh
            FxGeometry.boulder(fog, cam, p,
                    (float) size[k], (float) size[k] * 0.7f, (float) size[k] * 0.85f,
                    0.4f, seed + k, yaw, stone, STONE_DARK, 0.95f * a);
        }
        // Settling dust puffs on the ground
        for (int m = 0; m < DUST; m++) {
            // Only the even chips, 0 through 10, seed dust, so DUST must stay at most CHIPS / 2 or
            // this index runs off the end of the arrays.
            Vec3 from = root[m * 2];
            Vec3 d = Kit.flat(vel[m * 2], new Vec3(1, 0, 0));
            Vec3 p = from.add(d.scale(0.5 * Kit.easeOut(t / 10f))).add(0, 0.1 * Kit.easeOut(t / 10f), 0);
            float s = 0.15f + 0.30f * Kit.easeOut(t / 10f);
            FxGeometry.puff(fog, cam, left, up, p.x, p.y, p.z, s,
                    DUST_CORE, DUST_RIM, 0.35f * (1f - Kit.clamp01(t / 14f)) * fade, 12);
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        if (!Kit.onScreen(root[0], 2.5)) return;
        float t = time(pt);
        // Opening seam glow, posed live so it follows the body
        float crack = 1f - Kit.ramp(t, 0f, 6f);
        if (crack > 0f) {
            // Posed at the partial tick, unlike the roots captured once at 1f in the constructor.
            Body body = new Body(ctx, pt);
            for (int c = 0; c < CRACKS; c++) {
                double s = 0.25 + 0.40 * Kit.hash(seed, c + 80);
                double a0 = Kit.hash(seed, c + 90) * Math.PI * 2;
                Vec3 p0 = body.surface(crackLimb[c], s, a0, 0.03, null);
                Vec3 p1 = body.surface(crackLimb[c], s + 0.25, a0 + 0.6, 0.03, null);
                FxGeometry.bolt(out, cam, left, up, p0, p1, seed + c, 0.03f, style.glow(), 0.6f * crack * fade, 4, 0.04, 1.5);
                FxGeometry.bolt(out, cam, left, up, p0, p1, seed + c, 0.012f, style.accent(), 0.9f * crack * fade, 4, 0.04, 1.5);
            }
        }
        // A few chips tag their start with a spark to sell the burst
        float glint = 1f - Kit.ramp(t, 0f, 4f);
        if (glint > 0f) {
            for (int k = 0; k < 3; k++) {
                // Same free-flight path as the chips before landing. It is valid here because the
                // glint is over by t = 4, well before any typical hit time.
                Vec3 p = root[k].add(vel[k].scale(t)).add(0, -0.5 * GRAVITY * t * t, 0);
                Kit.twinkle(out, cam, left, up, p, 0.10f, 0xFFFFFFFF, style.accent(), 0.85f * glint * fade, k);
            }
        }
    }
}
