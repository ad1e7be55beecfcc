package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The <b>Crown of Light</b> — a gem crown formed over the emoter's hand, on
 * the forearm axis. Motes spiral in and the crown assembles as five spires
 * rising in a ring, joined by arcs around a soft inner glow.
 * <ol>
 *   <li><b>Gather (0–9 ticks)</b> — motes spiral in from afar to the crown's
 *       center, each trailing a short streak.</li>
 *   <li><b>Crest-up (from ~2)</b> — the arcs between spires unfold, and from
 *       ~3 the spires rise one after another (back-ease), all slowly
 *       rotating.</li>
 *   <li><b>Hold (&gt;10)</b> — sparks drift up along the forearm axis above
 *       the crown.</li>
 * </ol>
 */
final class CrownOfLight extends Showpiece {

    static final int CORE = 0xFFFFFFFF;
    static final int GLOW = 0xFFFFD36B;
    static final int ACCENT = 0xFFFFF2C2;

    private static final int BLADES = 5;
    private static final int ARC_NODES = 7;
    private static final int MOTES = 12;
    /** How far along the forearm axis past the hand the crown's center sits (blocks). */
    static final double LIFT = 0.45;

    private final long seed;
    private final boolean rightSide;

    CrownOfLight(EmoteCueContext ctx) {
        super(ctx, 40);
        this.seed = Kit.seed(ctx, 3104L);
        this.rightSide = rightHand(ctx);
    }

    /**
     * Whether the cue's anchor is the right hand, i.e. it lies no farther from
     * the right hand than from the left.
     */
    static boolean rightHand(EmoteCueContext ctx) {
        Vec3 at = ctx.anchor(1.0F);
        // A tie counts as the right hand.
        return at.distanceToSqr(ctx.anchor("right_hand", 1.0F))
                <= at.distanceToSqr(ctx.anchor("left_hand", 1.0F));
    }

    /** The forearm axis the crown sits on, oriented shoulder→hand. */
    static Vec3 axis(EmoteCueContext ctx, boolean rightSide, float pt) {
        Vec3 hand = ctx.anchor(pt);
        return Kit.unit(hand.subtract(ctx.anchor(rightSide ? "right_shoulder" : "left_shoulder", pt)), Kit.UP);
    }

    /**
     * Renders a 5-spire crown ring of any size — shared with
     * {@link CrownCrushBurst}, whose descending gem uses the identical
     * silhouette. {@code scale} sizes the ring and heights, {@code rot} turns
     * it, {@code grow} holds each spire's 0..1 growth (order = blade order),
     * {@code reveal} is the arc reveal progress (0–1), {@code faded} the
     * whole-crown brightness.
     */
    static void drawCrown(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
                          Vec3 c, Vec3 axis, Vec3 ref, double rot, float scale, float reveal, float[] grow,
                          float faded) {
        // Below 0.01 brightness or scale, nothing would show.
        if (faded <= 0.01F || scale <= 0.01F) return;

        // Cap the brightness slightly above 1.
        faded = Math.min(faded, 1.05F);

            Vec3[] b = Kit.basis(axis, ref);
            double r = 0.30 * scale;
            double h = 0.48 * scale;
            // Internal glow: a soft bright sun blooming inside the crown.
            FxGeometry.puff(out, cam, left, up,
                    c.x + axis.x * 0.18 * scale, c.y + axis.y * 0.18 * scale, c.z + axis.z * 0.18 * scale,
                    0.55F * scale, GLOW, GLOW, 0.26F * faded, 14);

            for (int k = 0; k < BLADES; k++) {
                double th0 = rot + Math.PI * 2.0 * k / BLADES;
                double th1 = rot + Math.PI * 2.0 * (k + 1) / BLADES;

                // Arc from this spire toward the next one.
                if (reveal > 0) {
                    // ceil(7 × reveal), at least 2 so the beam has a segment: reveal 0.5 gives 4
                    // nodes.
                    int n = Math.max(2, (int) Math.ceil(ARC_NODES * reveal));
                    Vec3[] arc = new Vec3[n];
                    for (int i = 0; i < n; i++) {
                        // s runs only from 0 to reveal, so a partly revealed arc stops short of
                        // the next spire.
                        double s = reveal * i / (n - 1.0);
                        double th = th0 + (th1 - th0) * s;
                        // Each arc dips back along the axis by up to 0.08 × scale at its middle,
                        // meeting the spires at its ends.
                        arc[i] = Kit.around(c, b, th, r)
                                .subtract(axis.scale(0.08 * scale * Math.sin(Math.PI * s)));
                    }
                    Kit.beam(out, cam, left, up, arc, null, 0.18F * scale,
                            GLOW, 0.35F * faded, 0.06F * scale, ACCENT, 0.9F * faded);
                }

                // grow must hold at least BLADES entries.
                float g = grow[k];
                if (g <= 0.01F) continue;
                Vec3 base = Kit.around(c, b, th0, r);
                Vec3 outward = Kit.unit(base.subtract(c), b[0]);
                // Even spires are full height and odd ones 72%. With five spires, 4 and 0 sit side
                // by side, both tall.
                double tall = (k % 2 == 0) ? 1.0 : 0.72;          // crest silhouette
                Vec3 tip = base.add(axis.scale(h * tall * g)).add(outward.scale(0.06 * scale * g));
                // Width is capped at g = 1; the height follows g even above 1.
                FxGeometry.shard(out, cam, base, tip, 0.075F * scale * Math.min(1, g), axis,
                        GLOW, CORE, 0.8F * faded);
                // A faint shine running up each spire.
                Kit.beam(out, cam, left, up, new Vec3[]{base, tip}, new float[]{1.0F, 0.4F}, 0.24F * scale,
                        GLOW, 0.30F * faded, 0.0F, CORE, 0.0F);
                Kit.twinkle(out, cam, left, up, tip, 0.12F * scale * Math.min(1, g),
                        CORE, GLOW, 0.95F * faded, th0);
            }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 axis = axis(ctx, rightSide, pt);
        Vec3 c = ctx.anchor(pt).add(axis.scale(LIFT));
        if (!Kit.onScreen(c, 2.0)) return;
        float t = time(pt);
        // Skip once the envelope has faded out.
        float env = envelope(pt, 0.0F, 3.0F) * fade;
        if (env <= 0.01F) return;
        Vec3 ref = ctx.forward(pt);
        double rot = t * 0.05;
        float bright = env * (0.85F + 0.15F * (float) Math.sin(t * 0.3));

        // ---- (1) motes spiral in to the crown's center ---------------------
        float gather = Kit.ramp(t, 0.0F, 9.0F);
        // The mote pass stops once gathering completes at tick 9.
        if (gather < 1.0F) {
            Vec3[] b = Kit.basis(axis, ref);
            for (int k = 0; k < MOTES; k++) {
                double a0 = Math.PI * 2.0 * k / MOTES + Kit.hash(seed, k) * 0.5;
                // The 1.15 factor lets a mote held back by up to 0.15 still arrive as gather
                // reaches 1.
                float u = Kit.clamp01(gather * 1.15F - (float) Kit.hash(seed, k + 20) * 0.15F);
                Vec3 head = mote(c, axis, b, a0, u);
                // The streak tail trails the head by 0.12 of convergence progress.
                Vec3 tail = mote(c, axis, b, a0, Math.max(0, u - 0.12F));
                float a = Kit.bump(u, 0.1F, 0.15F) * fade;
                Kit.beam(out, cam, left, up, new Vec3[]{tail, head}, new float[]{0.2F, 1.0F}, 0.1F,
                        GLOW, 0.30F * a, 0.03F, ACCENT, 0.85F * a);
                Kit.twinkle(out, cam, left, up, head, 0.06F, CORE, GLOW, 0.9F * a, k);
            }
        }

        // ---- (2) crest-up: spires rise in sequence + the arcs --------------
        float reveal = Kit.easeOut((t - 2.0F) / 6.0F);
        float[] grow = new float[BLADES];
        for (int k = 0; k < BLADES; k++) {
            // Spire k starts at tick 3 + 0.8k (3, 3.8, 4.6, 5.4, 6.2). The gate holds grow at 0
            // before that, whatever backOut returns for negative input.
            grow[k] = Kit.backOut((t - 3.0F - k * 0.8F) / 5.0F) * (t > 3.0F + k * 0.8F ? 1.0F : 0.0F);
        }
        drawCrown(out, cam, left, up, c, axis, ref, rot, 1.0F, reveal, grow, bright);

        // ---- (3) hold: sparks drifting up along the axis -------------------
        float hold = Kit.smooth((t - 10.0F) / 4.0F) * env;
        if (hold > 0.01F) {
            Vec3[] b = Kit.basis(axis, ref);
            for (int k = 0; k < 3; k++) {
                // Each spark loops every 1 / 0.06 ≈ 16.7 ticks; the three are a third of a cycle
                // apart.
                double u = (t * 0.06 + k / 3.0) % 1.0;
                Vec3 base = Kit.around(c, b, rot + k * 2.1, 0.18).add(axis.scale(0.45 + 0.7 * u));
                FxGeometry.segment(out, cam, left, up, base, base.add(axis.scale(0.30)), 0.03F,
                        ACCENT, 0.6F * Kit.bump((float) u, 0.2F, 0.4F) * hold);
            }
        }
    }

    /** A mote position at converge progress {@code u} (0 = far, 1 = arrived). */
    private static Vec3 mote(Vec3 c, Vec3 axis, Vec3[] b, double a0, float u) {
        // With inv = 1 - u, the radius runs from 1.5 far out down to 0.3 on arrival, matching the
        // crown ring at scale 1. The angle unwinds 2.5 rad and the axial offset reaches 0.
        double inv = 1.0F - u;
        return Kit.around(c, b, a0 + inv * 2.5, 0.3 + 1.2 * Math.pow(inv, 1.3))
                .add(axis.scale(0.6 * inv * Math.sin(a0 * 3.0)));
    }
}
