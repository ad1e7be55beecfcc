package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteBodyStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Ghost effect using the {@code "ghost"} palette, which is also applied to the body. **/
final class FadeGhost extends Showpiece {

    private static final int WISPS = 8;
    private static final int WISP_LIFE = 14;
    private static final int SMOKE = 6;
    private static final int SPIRAL = 12;
    private static final double BLINK = 0.3;
    // Dark tint of the smoke puffs drawn into the fog buffer.
    private static final int SMOKE_DARK = 0xFF2A1F40;

    private final FxStyle style = FxStyle.of("ghost");
    private final long seed;
    // Where each wisp was released.
    private final Vec3[] wispFrom = new Vec3[WISPS];
    private final int[] wispBorn = new int[WISPS];
    // Where the ghost last stood; a large horizontal jump between two ticks
    // starts the blink.
    private Vec3 last;
    private int blinkAt = -1;
    private Vec3 blinkFrom;
    private Vec3 blinkTo;
    // The way the player faces, read behind them: the wisps stream that way.
    private Vec3 away;

    FadeGhost(EmoteCueContext ctx) {
        super(ctx, 50);
        this.seed = Kit.seed(ctx, 0x6057L);
        // Starting every birth tick far in the past means an empty slot fails the age < WISP_LIFE
        // test, so it draws nothing.
        Arrays.fill(wispBorn, -1000);
        away = ctx.forward(1F).scale(-1);
    }

    @Override
    void update(EmoteCueContext ctx) {
        // The body holds the pale tone the whole time.
        float strength = Kit.smooth(life / 8F)
                * (held ? 1F : Kit.smooth((span - life) / 10F)) * windDown(0F);
        if (strength > 0F) {
            ctx.body().request(EmoteBodyStyle.GHOST, style.core(), strength);
        }
        Vec3 now = ctx.anchor(1F);
        // Only one blink is ever laid per effect, because blinkAt is never reset once it is set.
        if (blinkAt < 0) {
            // Only horizontal movement counts, so jumping or falling does not trigger the blink.
            // With last still null on the first tick, no jump can be detected then.
            if (last != null && Math.hypot(now.x - last.x, now.z - last.z) > BLINK) {
                blinkAt = life;
                blinkFrom = last;
                blinkTo = now;
            } else if (!held && life >= (int) (span * 0.7F)) {
                // The fade itself, laid while the style will still show.
                blinkAt = life;
                blinkFrom = now;
                blinkTo = now;
            }
        }
        last = now;
        away = ctx.forward(1F).scale(-1);
        // A fresh wisp leaves a hand, the head or a shoulder now and then.
        if (life % 5 == 2 && !stopped() && (held || life < span - 8)) {
            int k = (life / 5) % WISPS;
            String[] from = {"right_hand", "left_hand", "head_top", "right_shoulder", "left_shoulder"};
            // Slot k takes anchor k mod 5, so slots 5 to 7 repeat the first three anchors.
            wispFrom[k] = ctx.anchor(from[k % from.length], 1F);
            wispBorn[k] = life;
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        Vec3 c = ctx.anchor(pt);
        if (!Kit.onScreen(c, 2.5)) {
            return;
        }
        float t = time(pt);
        int core = style.core();
        int pale = style.accent();

        // Wisps drift away from where they were released, rising as they go.
        for (int k = 0; k < WISPS; k++) {
            // Age is measured in partial ticks from the wisp's birth, and a wisp expires after
            // WISP_LIFE ticks.
            float age = t - wispBorn[k];
            if (age < 0 || age >= WISP_LIFE || wispFrom[k] == null) {
                continue;
            }
            float u = age / WISP_LIFE;
            Vec3 p = wispFrom[k].add(away.scale(0.015 * age)).add(0, 0.02 * age, 0);
            Vec3 rise = Kit.UP.add(away.scale(0.4));
            FxGeometry.tendrilDir(out, cam, left, up, p.x, p.y, p.z, rise,
                    0.55F + 0.3F * u, 0.08F,
                    t * 0.3F + k, 0.12F * (1F - u * 0.5F), core, pale,
                    0.6F * Kit.bump(u, 0.15F, 0.6F) * fade, 8);
        }

        // The blink: a spiral closing in where the ghost was, one opening out
        // where it arrives, and smoke at both spots.
        if (blinkAt >= 0) {
            float b = t - blinkAt;
            if (b >= 0 && b < WISP_LIFE) {
                spiral(out, cam, left, up, blinkFrom, b, true, fade);
                // The arrival spiral is skipped when both spots coincide, which is the case for
                // the fallback blink.
                if (blinkTo.distanceToSqr(blinkFrom) > 1.0E-4) {
                    spiral(out, cam, left, up, blinkTo, b, false, fade);
                }
                for (Vec3 p : spots()) {
                    for (int m = 0; m < SMOKE; m++) {
                        Vec3 q = smoke(p, m, b);
                        FxGeometry.puff(out, cam, left, up, q.x, q.y, q.z,
                                0.25F + 0.3F * Kit.easeOut(b / 10F), core, pale,
                                0.3F * (1F - b / WISP_LIFE) * fade, 10);
                    }
                }
            }
        }
    }

    private void spiral(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
                        Vec3 at, float b, boolean inward, float fade) {
        // Two ribbons circling the spot, closing in (or opening out from) it.
        float u = b / WISP_LIFE;
        // The inward spiral shrinks as u grows and the outward spiral widens, over the same 14
        // ticks.
        float reach = inward ? 1F - Kit.easeOut(u) : Kit.easeOut(u);
        for (int s = 0; s < 2; s++) {
            Vec3[] pts = new Vec3[SPIRAL];
            float[] w = new float[SPIRAL];
            for (int i = 0; i < SPIRAL; i++) {
                double f = i / (double) (SPIRAL - 1);
                // The two ribbons are half a turn apart, each sweeping 3.5 radians from end to
                // end, and they turn in opposite directions for the two spots.
                double a = s * Math.PI + f * 3.5 + b * (inward ? 0.5 : -0.5);
                double r = (0.15 + 0.85 * f) * (0.3 + 0.7 * reach);
                pts[i] = at.add(Math.cos(a) * r, (f - 0.5) * 0.5, Math.sin(a) * r);
                // The width follows a sine, so each ribbon tapers to zero at both ends.
                w[i] = (float) Math.sin(Math.PI * f);
            }
            Kit.beam(out, cam, left, up, pts, w, 0.2F, style.glow(),
                    0.4F * (1F - u) * fade, 0.06F, style.accent(), 0.8F * (1F - u) * fade);
        }
    }

    private Vec3[] spots() {
        // Where the ghost was and where it arrives; a single spot when the
        // fade itself seeded the effect.
        return blinkTo.distanceToSqr(blinkFrom) > 1.0E-4
                ? new Vec3[]{blinkFrom, blinkTo}
                : new Vec3[]{blinkFrom};
    }

    private Vec3 smoke(Vec3 at, int m, float b) {
        // The angle is jittered per puff, but by the same seed every frame, so the puffs stay put.
        double a = 2 * Math.PI * m / SMOKE + Kit.hash(seed, m);
        // A ring that opens out over time.
        double r = 0.15 + 0.4 * Kit.easeOut(b / 10F);
        return at.add(Math.cos(a) * r, -0.5 + 0.9 * Kit.hash(seed, m + 10), Math.sin(a) * r);
    }

    // Dark smoke under the blink puffs, drawn into the fog buffer.
    @Override
    void drawFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up,
                 float pt, EmoteCueContext ctx, float fade) {
        if (blinkAt < 0) {
            return;
        }
        float t = time(pt);
        float b = t - blinkAt;
        // Culling tests only the departure spot.
        if (b < 0 || b >= WISP_LIFE || !Kit.onScreen(blinkFrom, 2.5)) {
            return;
        }
        for (Vec3 p : spots()) {
            for (int m = 0; m < SMOKE; m++) {
                Vec3 q = smoke(p, m, b);
                FxGeometry.puff(fog, cam, left, up, q.x, q.y + 0.05, q.z,
                        0.35F + 0.4F * Kit.easeOut(b / 10F), SMOKE_DARK, SMOKE_DARK,
                        0.55F * (1F - b / WISP_LIFE) * fade, 12);
            }
        }
    }
}
