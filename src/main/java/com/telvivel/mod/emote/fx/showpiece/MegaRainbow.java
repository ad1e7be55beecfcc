/*
 * Draws a rainbow burst at the hand each frame, built from the hand anchor, an arm axis and the
 * context's right vector. A flash, seven coloured blades fanned around the plane normal, two helix
 * strands climbing the arm, a short-lived ring of sparks and a pulsing glint are layered in that
 * order. The blades, helix and glint share hold, which ramps to zero near the end, while the flash
 * and sparks follow their own curves times fade. prism() turns any phase into a colour blended
 * between neighbouring palette entries, and it is used for the flash rim, the helix and the glint.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <p><b>Mega Rainbow Beam</b> &mdash; a fan of prism-coloured blades bursts
 * from the hand, a double helix of rainbow energy climbs the arm, and
 * rainbow sparks scatter outward around a cycling glint at the hand.
 */
final class MegaRainbow extends Showpiece {

    /**
     * The palette length sets the blade count and the period over which prism() wraps.
     */
    private static final int[] PRISM = {
            0xFFFF4B4B, 0xFFFF9B3D, 0xFFFFE14D, 0xFF5CE07A,
            0xFF4FC3FF, 0xFF6F6BFF, 0xFFC77DFF };

    private static final int BLADE_NODES = 6;
    private static final int HELIX_NODES = 30;
    private static final int SPARKS = 12;

    private final long seed;
    private final boolean rightSide;

    MegaRainbow(EmoteCueContext ctx) {
        super(ctx, 30);
        seed = Kit.seed(ctx, 0x3E6AL);
        // The side is chosen once, at construction, and passed to CrownOfLight.axis on every
        // frame.
        rightSide = CrownOfLight.rightHand(ctx);
    }

    /** A colour of the prism palette at the given phase, wrapping so the
     *  colours loop seamlessly. */
    private static int prism(double phase) {
        // q is phase mod 7 and lands in [0, 7) even for a negative phase: phase -1.5 gives
        // floor(-0.21) = -1, so q = 5.5 and the colour is halfway from PRISM[5] to PRISM[6].
        double q = phase - Math.floor(phase / PRISM.length) * PRISM.length;
        int i = (int) Math.floor(q);
        // The (i + 1) index wraps, so q = 6.5 blends PRISM[6] back into PRISM[0], and the loop has
        // no seam.
        return FxGeometry.lerpColor(PRISM[i % PRISM.length],
                PRISM[(i + 1) % PRISM.length], (float) (q - i));
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        Vec3 hand = ctx.anchor(pt);
        if (!Kit.onScreen(hand, 2.5)) return;

        float t = time(pt);
        Vec3 arm = CrownOfLight.axis(ctx, rightSide, pt);
        Vec3 right = ctx.right(pt);
        // normal is the unit normal of the plane of arm and right, the axis the blades fan around;
        // ctx.forward is passed to Kit.unit as its second argument.
        Vec3 normal = Kit.unit(arm.cross(right), ctx.forward(pt));
        // hold stays at 1 until span - 12; its ratio then climbs to 1 by span - 2.
        float hold = (1f - Kit.smooth((t - (span - 12)) / 10f)) * fade;

        // the opening flash: a white core with a cycling rainbow edge
        Kit.flash(out, cam, left, up, hand, 1f, 0xFFFFFFFF, prism(t * 0.5),
                0.8f * Kit.flashCurve(t) * fade, ctx);

        // ── seven beam blades, fanning through the rainbow ───────────────
        float reach = Kit.backOut(t / 5f);
        for (int k = 0; k < PRISM.length; k++) {
            // Blade k turns (k - 3) * 16 degrees, so the fan spans -48 to +48 with blade 3 along
            // the arm.
            Vec3 dir = Kit.rotate(arm, normal, Math.toRadians((k - 3) * 16));
            Vec3 side = Kit.unit(normal.cross(dir), right);
            // Even blades reach the full 1.6 * reach and odd blades 80% of it, so the lengths
            // alternate.
            double len = 1.6 * reach * (k % 2 == 0 ? 1.0 : 0.8);
            Vec3[] pts = new Vec3[BLADE_NODES];
            Vec3[] sides = new Vec3[BLADE_NODES];
            float[] hw = new float[BLADE_NODES];
            for (int i = 0; i < BLADE_NODES; i++) {
                double f = i / (double) (BLADE_NODES - 1);
                // Each blade starts 0.15 out from the hand, so the fan leaves a gap at its root.
                pts[i] = hand.add(dir.scale(0.15 + (len - 0.15) * f));
                sides[i] = side;
                // The half-width tapers from 0.094 at the root to 0.004 at the tip.
                hw[i] = (float) (0.09 * (1 - f) + 0.004);
            }
            int c = PRISM[k];
            int hot = FxGeometry.lerpColor(c, 0xFFFFFFFF, 0.35f);
            // The faint outer sheet is 1.9 times wider in the pure colour, and a narrower,
            // brighter sheet lightened 35% toward white is drawn over it.
            FxGeometry.sheet(out, cam, pts, sides, Kit.scaled(hw, 1.9f),
                    Kit.fill(BLADE_NODES, c),
                    Kit.fill(BLADE_NODES, 0.30f * hold));
            FxGeometry.sheet(out, cam, pts, sides, hw,
                    Kit.fill(BLADE_NODES, hot),
                    Kit.fill(BLADE_NODES, 0.85f * hold));
        }

        // ── the double helix: rainbow strands spiralling up the arm ──────
        float reveal = Kit.easeOut(t / 6f);
        Vec3[] b = Kit.basis(arm, right);
        for (int k = 0; k < 2; k++) {
            // the two strands run half a turn apart
            Vec3[] pts = new Vec3[HELIX_NODES];
            float[] gw = new float[HELIX_NODES];
            float[] cw = new float[HELIX_NODES];
            float[] ga = new float[HELIX_NODES];
            float[] ca = new float[HELIX_NODES];
            int[] gc = new int[HELIX_NODES];
            int[] cc = new int[HELIX_NODES];
            for (int i = 0; i < HELIX_NODES; i++) {
                // s runs from 0 to reveal, so the helix lengthens along the arm as reveal grows.
                double s = reveal * i / (double) (HELIX_NODES - 1);
                // k * PI puts the strands half a turn apart; there are three turns per unit s, and
                // -t * 0.4 spins them over time.
                double a = k * Math.PI + s * 3.0 * Math.PI * 2 - t * 0.4;
                // Each strand climbs 2.2 along the arm while its radius widens from 0.12 to 0.37.
                pts[i] = Kit.around(hand.add(arm.scale(s * 2.2)), b, a,
                        0.12 + 0.25 * s);
                // The 1.1 factor makes the width peak near node 13 and reach zero from node 27 on,
                // so the strand tip vanishes.
                float w = (float) Math.sin(Math.PI
                        * Math.min(1, i / (double) (HELIX_NODES - 1) * 1.1));
                // k * 3.5 offsets the second strand by half the seven-colour loop.
                int c = prism(s * 3.0 - t * 0.15 + k * 3.5);
                gw[i] = 0.16f * w;          cw[i] = 0.05f * w;
                ga[i] = 0.32f * w * hold;   ca[i] = 0.90f * w * hold;
                gc[i] = c;                  cc[i] = FxGeometry.lerpColor(c, 0xFFFFFFFF, 0.40f);
            }
            FxGeometry.softStrand(out, cam, left, up, pts, gw, gc, ga);
            FxGeometry.softStrand(out, cam, left, up, pts, cw, cc, ca);
        }

        // ── rainbow sparks out into the world ────────────────────────────
        float spark = 1f - Kit.clamp01(t / 14f);
        if (spark > 0f) {
            for (int k = 0; k < SPARKS; k++) {
                // Each spark's direction is fixed by the seed: it turns up to 1.4 radians around
                // normal and tilts up to 0.4 out of the plane, and only its distance grows, from
                // 0.2 to 1.4.
                Vec3 d = Kit.rotate(arm, normal, Kit.signed(seed, k) * 1.4)
                        .add(normal.scale(Kit.signed(seed, 20 + k) * 0.4)).normalize();
                Vec3 p = hand.add(d.scale(0.2 + 1.2 * Kit.easeOut(t / 8f)));
                Kit.twinkle(out, cam, left, up, p, 0.09f,
                        0xFFFFFFFF, PRISM[k % PRISM.length],
                        0.9f * spark * fade, k);
            }
        }

        // a pulsing glint at the hand
        float glint = 0.75f + 0.25f * (float) Math.sin(t * 0.6);
        // glint ranges from 0.5 to 1.0, so the glint's size pulses between 0.06 and 0.12.
        Kit.twinkle(out, cam, left, up, hand, 0.12f * glint,
                0xFFFFFFFF, prism(t * 0.3), 0.9f * hold, t * 0.1);
    }
}
