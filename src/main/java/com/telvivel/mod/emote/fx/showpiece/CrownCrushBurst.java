package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fist Bump — a gem crown sinks onto the fist and bursts.
 * <ol>
 *   <li><b>Descent (0–4 ticks)</b> — the crown moves from its resting spot over
 *       the hand onto the fist, accelerating and shrinking as it goes, while
 *       streaks converge on the fist.</li>
 *   <li><b>Implosion (4 ticks)</b> — on impact a white-to-gold flash fires at
 *       the fist.</li>
 *   <li><b>Gem eruption (after)</b> — a shell of crown shards flies out,
 *       slowing under drag, falling slightly and tumbling in flight; long
 *       streaks shoot outward and small twinkle embers follow.</li>
 * </ol>
 */
final class CrownCrushBurst extends Showpiece {

    private static final int GOLD = 0xFFFFC23D;
    private static final float IMPLODE = 4.0F;
    private static final int INFLOW = 8;
    private static final int SHARDS = 30;
    private static final int STREAKS = 12;
    private static final int EMBERS = 10;
    private static final double DRAG = 0.88;

    private final long seed;
    private final boolean rightSide;
    private final Vec3 crownFrom;
    private final Vec3 crownRef;

    // Shard trajectories, fixed at creation.
    private final Vec3[] dir = new Vec3[SHARDS];
    private final Vec3[] spinAxis = new Vec3[SHARDS];
    private final double[] speed = new double[SHARDS];
    private final double[] spinRate = new double[SHARDS];
    private Vec3 origin;

    CrownCrushBurst(EmoteCueContext ctx) {
        super(ctx, 20);
        this.seed = Kit.seed(ctx, 3105L);
        this.rightSide = CrownOfLight.rightHand(ctx);
        // The crown starts where the Crown of Light floats it over the hand.
        Vec3 to = ctx.anchor(1.0F).add(CrownOfLight.axis(ctx, rightSide, 1.0F).scale(CrownOfLight.LIFT));
        this.crownFrom = to;
        // The crown's reference direction is also fixed, so the ring does not swing with later
        // turns of the body.
        this.crownRef = ctx.forward(1.0F);
        for (int k = 0; k < SHARDS; k++) {
            // Upward-biased burst: gems mostly fly up and out.
            double z = Kit.signed(seed, k);
            double a = Kit.hash(seed, k + 50) * Math.PI * 2.0;
            double s = Math.sqrt(1.0 - z * z);
            dir[k] = new Vec3(Math.cos(a) * s, z * 0.8 + 0.2, Math.sin(a) * s).normalize();
            speed[k] = 0.22 + 0.20 * Kit.hash(seed, k + 100);
            // Crossing dir with a jittered near-up vector gives each shard its own tumble axis
            // perpendicular to its flight.
            spinAxis[k] = Kit.unit(dir[k].cross(new Vec3(Kit.signed(seed, k + 150), 1.0, Kit.signed(seed, k + 151))), Kit.UP);
            spinRate[k] = 0.3 + 0.4 * Kit.hash(seed, k + 200);
        }
    }

    @Override
    void update(EmoteCueContext ctx) {
        // Latch the impact point once, from the first update at or after IMPLODE, so the burst
        // stays where the fist was then instead of trailing the hand.
        if (origin == null && life >= IMPLODE) {
            origin = ctx.anchor(1.0F);   // pop lands on the fist
        }
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 fist = ctx.anchor(pt);
        if (!Kit.onScreen(fist, 3.5)) return;
        float t = time(pt);

        // ---- (1) descent: crown sinking onto the fist ----------------------
        if (t < IMPLODE) {
            float u = Kit.clamp01(t / IMPLODE);
            // With u squared, the crown covers only 25% of the path by mid-descent and the rest in
            // the second half.
            float in = u * u;                       // accelerating ease-in
            Vec3 c = Kit.lerp(crownFrom, fist, in);
            // Points from the fist back toward the start, so the crown keeps the same tilt for the
            // whole descent.
            Vec3 axis = Kit.unit(crownFrom.subtract(fist), Kit.UP);
            // All five spires stay fully grown while the crown descends.
            float[] grow = {1, 1, 1, 1, 1};
            // Scale shrinks to 0.1 at impact, and brightness rises toward 1.4 × fade; drawCrown
            // caps it at 1.05.
            CrownOfLight.drawCrown(out, cam, left, up, c, axis, crownRef,
                    t * 0.25, 1.0F - 0.9F * in, 1.0F, grow, (1.0F + 0.4F * u) * fade);
            // Streaks converging on the fist.
            for (int k = 0; k < INFLOW; k++) {
                double a = Math.PI * 2.0 * k / INFLOW;
                Vec3 d = new Vec3(Math.cos(a), Math.sin(a * 2.0) * 0.5, Math.sin(a)).normalize();
                // Radius goes from 1.0 at the start to 0.1 at impact, so the streak heads close in
                // on the fist.
                double r = (0.9 * (1.0F - u)) + 0.1;
                Vec3 head = fist.add(d.scale(r));
                Vec3 tail = fist.add(d.scale(r + 0.35));
                Kit.beam(out, cam, left, up, new Vec3[]{tail, head}, new float[]{0.2F, 1.0F}, 0.1F,
                        GOLD, 0.30F * fade, 0.03F, CrownOfLight.ACCENT, 0.85F * fade);
            }
        }

        // Before the first update past IMPLODE has run, the live fist stands in for the latched
        // origin.
        Vec3 o = origin != null ? origin : fist;
        float b = t - IMPLODE;
        // Descent and burst never overlap: nothing past this point draws before impact.
        if (b < 0) return;

        // ---- (2) implosion: hot core ---------------------------------------
        Kit.flash(out, cam, left, up, o, 1.3F, CrownOfLight.CORE, GOLD,
                0.80F * Kit.flashCurve(b) * fade, ctx);

        // span - IMPLODE - b equals span - t, so shards and embers fade over the final 6 ticks of
        // the span.
        float tail = Kit.smooth((span - IMPLODE - b) / 6.0F) * fade;
        // Sum of per-tick steps that shrink by DRAG: 1 at b = 1, about 3.94 at b = 5, never past 1
        // / 0.12 ≈ 8.33. The farthest reach is therefore speed × 8.33, about 1.8 to 3.5 blocks.
        double travel = (1.0 - Math.pow(DRAG, b)) / (1.0 - DRAG);

        // ---- (3) gem eruption ----------------------------------------------
        for (int k = 0; k < SHARDS; k++) {
            // The sag grows with b squared: 0.6 blocks down at b = 10.
            Vec3 p = o.add(dir[k].scale(speed[k] * travel))
                    .add(0.0, -0.006 * b * b, 0.0);
            Vec3 d = Kit.rotate(dir[k], spinAxis[k], spinRate[k] * b);
            // Shard half-length falls from 0.11 to 0.055 over the first 16 ticks after impact,
            // then holds.
            double half = 0.11 * (1.0 - 0.5 * Kit.clamp01(b / 16.0F));
            FxGeometry.shard(out, cam, p.subtract(d.scale(half)), p.add(d.scale(half)), 0.06F,
                    spinAxis[k], GOLD, CrownOfLight.CORE, 0.85F * tail);
        }

        // Streaks shooting out along a subset of the shard directions.
        float rays = 1.0F - Kit.clamp01(b / 9.0F);
        if (rays > 0) {
            for (int k = 0; k < STREAKS; k++) {
                Vec3 d = dir[(k * 5) % SHARDS];
                double r1 = 0.25 + 2.8 * Kit.easeOut(b / 6.0F);
                // The floor of 0.1 keeps the tail from starting inside the flash.
                double r0 = Math.max(0.1, r1 - 1.2 * rays);   // tail shortens as the rays fade
                Kit.beam(out, cam, left, up, new Vec3[]{o.add(d.scale(r0)), o.add(d.scale(r1))},
                        new float[]{0.3F, 1.0F}, 0.24F, GOLD, 0.32F * rays * fade,
                        0.07F, CrownOfLight.ACCENT, 0.9F * rays * fade);
            }
        }

        // Embers drift out along shard directions and sink slowly.
        for (int k = 0; k < EMBERS; k++) {
            // Embers start IMPLODE ticks after impact, each delayed further by its own hash × 3.
            float age = b - IMPLODE - (float) Kit.hash(seed, k + 300) * 3.0F;
            if (age < 0) continue;
            // For k = 0..9 this picks shards 1, 4, ..., 28, all distinct.
            Vec3 d = dir[(k * 3 + 1) % SHARDS];
            Vec3 p = o.add(d.scale(0.6 + 0.5 * Kit.easeOut(age / 6.0F)))
                    .add(Math.sin(age * 0.3 + k) * 0.05, -0.02 * age, 0.0);
            Kit.twinkle(out, cam, left, up, p, 0.10F * (0.6F + 0.4F * (float) Math.sin(age * 0.8 + k)),
                    CrownOfLight.CORE, GOLD, 0.85F * tail, k);
        }
    }
}
