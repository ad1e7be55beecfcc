package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.Arrays;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * An ignite: the fist catches in a cone of flame tongues, then carries a layered plume of licking
 * flame whose tail curls against its travel, a ribbon smear along its recent path, and a stream of
 * embers that drift up and cool out.
 */
final class IgniteFlames extends Showpiece {

    private static final int HISTORY = 8;
    private static final int EMBERS = 24;
    private static final int TONGUES = 7;
    private static final int LICKS = 5;
    private static final int EMBER_LIFE = 18;

    private final FxStyle style = FxStyle.of("fire");
    private final long seed;
    private final boolean rightSide;
    private final RandomSource random;

    /**
     * Slot 0 is the newest point, and slots stay null until enough ticks have passed.
     */
    private final Vec3[] trail = new Vec3[HISTORY];
    private final Vec3[] emberPos = new Vec3[EMBERS];
    private final Vec3[] emberVel = new Vec3[EMBERS];
    private final int[] emberBorn = new int[EMBERS];
    private int emberNext;

    // The burning side is whichever hand lies nearer to the cue anchor.
    IgniteFlames(EmoteCueContext ctx) {
        super(ctx, 40);
        this.random = ctx.random();
        this.seed = random.nextLong();
        Vec3 fist = ctx.anchor(1f);
        // On a tie the right hand is chosen.
        rightSide = fist.distanceToSqr(ctx.anchor("right_hand", 1f))
                <= fist.distanceToSqr(ctx.anchor("left_hand", 1f));
        // Unused slots get an age far past EMBER_LIFE, so draw skips them.
        java.util.Arrays.fill(emberBorn, -1000);
    }

    @Override int linger() {
        return 12;
    }

    @Override
    void update(EmoteCueContext ctx) {
        Vec3 fist = ctx.anchor(1f);
        // The shift drops the oldest point. It runs before the early return below, so the trail
        // keeps tracking after emission stops.
        System.arraycopy(trail, 0, trail, 1, trail.length - 1);
        trail[0] = fist;
        // Unless held, emission stops 6 ticks before the span ends so the last embers can cool
        // out.
        if (stopped() || !held && life > span - 6) return;

        // Embers stream off the fist while it is still wrapped in flame.
        int toss = life < 4 ? 3 : 2;
        // This is the fist's motion over the last tick, and embers inherit 30% of it.
        Vec3 drift = trail[1] == null ? Vec3.ZERO : fist.subtract(trail[1]);
        for (int i = 0; i < toss; i++) {
            int slot = emberNext;
            // Ring buffer: once full, each new ember overwrites the oldest slot.
            emberNext = (emberNext + 1) % EMBERS;
            emberPos[slot] = fist.add((random.nextDouble() - 0.5) * 0.12, (random.nextDouble() - 0.5) * 0.10,
                    (random.nextDouble() - 0.5) * 0.12);
            emberVel[slot] = new Vec3((random.nextDouble() - 0.5) * 0.04, 0.035 + random.nextDouble() * 0.04,
                    (random.nextDouble() - 0.5) * 0.04).add(drift.scale(0.30));
            emberBorn[slot] = life;
        }
    }

    @Override
    void draw(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float pt, EmoteCueContext ctx, float fade) {
        Vec3 fist = ctx.anchor(pt);
        if (!Kit.onScreen(fist, 2.0)) return;
        float t = time(pt);
        float env = envelope(pt, 2f, 6f) * fade;
        int core = style.accent();
        int body = style.core();
        int rim = style.glow();

        Vec3 armDir = Kit.unit(fist.subtract(ctx.anchor(rightSide ? "right_shoulder" : "left_shoulder", pt)), Kit.UP);

        // 1. Ignite: a forward cone of tongues catches as the palm cocks out ahead of the arm.
        float ig = Kit.ramp(t, 0f, 7f);
        if (ig < 1f) {
            float brief = (0.95f - 0.60f * ig);
            Vec3[] basis = Kit.basis(armDir, Kit.UP);
            double half = Math.toRadians(58);
            for (int i = 0; i < TONGUES; i++) {
                double around = 2 * Math.PI * i / TONGUES + Kit.hash(seed, i) * 0.5;
                Vec3 d = armDir.scale(Math.cos(half)).add(Kit.around(Vec3.ZERO, basis, around, Math.sin(half)));
                float len = brief * (0.8f + 0.4f * (float) Kit.hash(seed, i + 20));
                FxGeometry.flameTongueDir(c, cam, left, up, fist.x, fist.y, fist.z, d, len, 0.09f,
                        core, rim, 0.9f * (1f - ig) * fade, t * 0.9f + i);
            }
            Kit.flash(c, cam, left, up, fist, 0.5f, core, rim, 0.5f * (1f - ig) * fade, ctx);
        }

        // 2. The plume: strokes lick up out of the palm; its tail sways against the direction of travel.
        Vec3 swing = trail[1] == null || trail[2] == null ? Vec3.ZERO : trail[1].subtract(trail[2]);
        // The lean is the last completed tick's motion (trail[1] - trail[2]), reversed and clamped
        // to ±0.25. trail[0] is skipped because it is the current tick.
        float ax = (float) Math.max(-0.25, Math.min(0.25, -swing.x * 2.2));
        float az = (float) Math.max(-0.25, Math.min(0.25, -swing.z * 2.2));
        float swell = Kit.backOut(t / 4f) * env;
        if (swell > 0.01f) {
            // Outer layer: hot licks at the rim, burning up out of the palm edge.
            for (int i = 0; i < LICKS; i++) {
                double ang = 2 * Math.PI * i / LICKS + t * 0.05;
                double ox = fist.x + Math.cos(ang) * 0.09;
                double oz = fist.z + Math.sin(ang) * 0.09;
                float len = (0.42f + 0.24f * (float) Kit.hash(seed, i + 40))
                        * swell;
                FxGeometry.flameLick(c, cam, left, up, ox, fist.y - 0.04, oz, len, 0.17f,
                        ax, az, core, body, rim, 0.85f * env, t * 0.75f + i * 1.3f, 7);
            }
            // Core layer: taller, riding a stronger lean.
            FxGeometry.flameLick(c, cam, left, up, fist.x, fist.y - 0.06, fist.z,
                    0.80f * swell, 0.28f, ax * 1.4f, az * 1.4f, core, body, rim, 0.9f * env, t * 0.6f, 9);
            FxGeometry.puff(c, cam, left, up, fist.x, fist.y + 0.10, fist.z,
                    0.55f, body, rim, 0.22f * env, 14);
            FxGeometry.puff(c, cam, left, up, fist.x, fist.y, fist.z,
                    0.17f, 0xFFFFFFFF, core, 0.65f * env, 10);
        }

        // 3. The smear: the trail drawn as a ribbon, fist first.
        int n = 1;
        Vec3[] pts = new Vec3[trail.length];
        pts[0] = fist;
        for (int i = 1; i < trail.length && trail[i] != null; i++) {
            // Points within 0.01 blocks (squared distance 1e-4) of the previous kept point are
            // skipped, so no ribbon segment has zero length.
            if (trail[i].distanceToSqr(pts[n - 1]) < 1e-4) continue;
            pts[n++] = trail[i];
        }
        // The ribbon is drawn only once at least three distinct points exist, the fist included.
        if (n >= 3) {
            Vec3[] ribbon = java.util.Arrays.copyOf(pts, n);
            FxGeometry.ribbon(c, cam, left, up, ribbon, 0.55f, 0.05f, rim, rim, 0.22f * env, 0f);
            FxGeometry.ribbon(c, cam, left, up, ribbon, 0.26f, 0.02f, body, rim, 0.62f * env, 0f);
        }

        // 4. Embers thrown off the striking hand, drifting upward and cooling out.
        for (int i = 0; i < EMBERS; i++) {
            // Age is in ticks, compared against the interpolated time t, so embers move smoothly
            // between ticks.
            float age = t - emberBorn[i];
            if (age < 0 || age >= EMBER_LIFE || emberPos[i] == null) continue;
            float u = age / EMBER_LIFE;
            Vec3 v0 = emberVel[i];
            // The upward term grows with age², reaching 0.0016 * 18² ≈ 0.52 by the end of an
            // ember's life.
            Vec3 head = emberPos[i].add(v0.scale(age)).add(Math.sin(age * 0.6 + i) * 0.03, 0.0016 * age * age, 0);
            // The tail trails 1.8 ticks of velocity behind the head and sits 0.04 lower.
            Vec3 tail = head.subtract(v0.scale(1.8)).subtract(0, 0.04, 0);
            int col = FxGeometry.lerpColor(core, rim, u);
            FxGeometry.segment(c, cam, left, up, tail, head, 0.036f * (1f - u * 0.5f), col, 0.9f * (1f - u) * fade);
        }
    }
}
