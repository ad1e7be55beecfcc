/*
 * Draws lightning on and around the body and, on each update, asks for a SHELL body style tinted
 * with the electric core colour. Every random choice comes from Kit.hash or Kit.signed on the
 * shared seed with keys built from time buckets, so frames within a bucket redraw the same bolts
 * and a new set appears when the bucket changes. Surface arcs and surface forks change every 2
 * time units, hand forks every unit, and leg forks every 3. surging() sets the rhythm for both
 * passes: update adds to the shell intensity, and draw brightens the arcs and adds hand-to-hand
 * bolts through a point in front of the chest.
 */
package com.telvivel.mod.emote.fx.showpiece;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.emote.api.EmoteBodyStyle;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <p><b>Overcharge Arcs</b> &mdash; crackling lightning races over the
 * body-hugging shell ({@link EmoteBodyStyle#SHELL}) on every surface: short
 * runs along the limbs and forks shooting off them. Hands hurl short forks,
 * the feet bite the floor, and on a steady rhythm a <em>surge</em> flares
 * the whole charge up at once, arcing from hand to hand across the chest.
 */
final class OverchargeArcs extends Showpiece {

    private static final int ARCS = 9;
    private static final int DISCHARGES = 4;
    private static final int FORKS = 3;
    private static final int LEGS = 3;
    /** The surge rhythm: a flare on the first three ticks of every period of this many. */
    private static final int SURGE_EVERY = 12;

    /**
     * The style supplies the core and glow colours used by the shell request and by every bolt.
     */
    private final FxStyle style = FxStyle.of("electric");
    private final long seed;

    OverchargeArcs(EmoteCueContext ctx) {
        super(ctx, 60);
        seed = Kit.seed(ctx, 0xE1L);
    }

    private boolean surging(int tick) {
        // The first three ticks of each 12 surge, except ticks 0 to 2, because tick must be at
        // least 4; the first surge is ticks 12 to 14.
        return tick % SURGE_EVERY < 3 && tick >= 4;
    }

    @Override
    void update(EmoteCueContext ctx) {
        float env = envelope(0F, 3F, 6F) * windDown(0);
        // When the envelope is zero, no shell is requested for this tick.
        if (env <= 0F) return;
        // The charge hugs the body, its intensity jittering every tick
        // so the shell crackles instead of glowing flat.
        float flicker = 0.22F + 0.25F * (float) Kit.hash(seed, life * 31L + 5) +
                (surging(life) ? 0.3F : 0F);
        // The strength is a 0.22 base, plus 0.25 times a hash keyed on life, plus 0.3 while
        // surging, all times env, so it changes every tick.
        ctx.body().request(EmoteBodyStyle.SHELL, style.core(), flicker * env);
    }

    @Override
    void draw(VertexConsumer out, Vec3 cam, Vector3f left, Vector3f up,
              float pt, EmoteCueContext ctx, float fade) {
        // Body is rebuilt from ctx and pt each frame, and the draw is skipped when its centre
        // fails Kit.onScreen with margin 1.8.
        Body body = new Body(ctx, pt);
        if (!Kit.onScreen(body.center(), 1.8)) return;

        float t = time(pt);
        float env = envelope(pt, 3F, 6F) * fade;
        if (env <= 0.01F) return;

        // re-fired arcs: each bolt is re-struck every other tick, so the
        // lightning flickers
        int epoch = (int) t / 2;
        // This applies the same surge rule as update, but to the truncated frame time rather than
        // life.
        boolean surge = surging((int) t);
        // bright lifts the surface arcs and forks to full strength during a surge; the hand and
        // leg bolts ignore it.
        float bright = surge ? 1F : 0.8F;

        // ── arcs racing the surfaces ──
        for (int j = 0; j < ARCS; j++) {
            // Arc keys take epoch * 64 plus j, with offsets up to +7, so they stay below epoch *
            // 64 + 16, clear of the fork keys at +40 to +49.
            long key = epoch * 64L + j;
            // Any arc whose hash falls below 0.15 is left out of this epoch.
            if (Kit.hash(seed, key + 7) < 0.15) continue; // gaps in the storm
            int limb = Body.limbFor(Kit.hash(seed, key));
            // A short run along and around one limb.
            double s0 = Kit.hash(seed, key + 1) * 0.55;
            // Each run covers 0.3 plus up to 0.4 more along the limb, starting somewhere in the
            // first 0.55.
            double s1 = s0 + 0.3 + Kit.hash(seed, key + 2) * 0.4;
            double a0 = Kit.hash(seed, key + 3) * Math.PI * 2;
            // The end angle swings up to 1.4 radians either way around the limb.
            double a1 = a0 + Kit.signed(seed, key + 4) * 1.4;

            Vec3 prev = body.surface(limb, s0, a0, 0.05, null);
            FxGeometry.puff(out, cam, left, up, prev.x, prev.y, prev.z, 0.10F,
                    style.core(), style.glow(), 0.45F * env * bright, 8);
            // Three hops split the run, each stepping position and angle by a third, and a glow
            // bolt and a core bolt are drawn per hop.
            for (int h = 1; h <= 3; h++) {
                double k = h / 3.0;
                Vec3 next = body.surface(limb, s0 + (s1 - s0) * k,
                        a0 + (a1 - a0) * k, 0.05, null);
                // The hop index is mixed in so each hop gets its own seed, and the glow and the
                // white core are drawn from that same seed.
                long boltSeed = seed ^ (key * 131L + h);
                FxGeometry.bolt(out, cam, left, up, prev, next, boltSeed,
                        0.060F, style.glow(), 0.6F * env * bright, 4, 0.06, 1.5);
                FxGeometry.bolt(out, cam, left, up, prev, next, boltSeed,
                        0.020F, 0xFFFFFFFF, 0.95F * env * bright, 4, 0.06, 1.5);
                prev = next;
            }
            FxGeometry.puff(out, cam, left, up, prev.x, prev.y, prev.z, 0.10F,
                    style.core(), style.glow(), 0.45F * env * bright, 8);
        }

        // ── forks shooting off the surface ──
        Vec3[] normal = new Vec3[1];
        for (int d = 0; d < DISCHARGES; d++) {
            long key = epoch * 64L + 40 + d;
            int limb = Body.limbFor(Kit.hash(seed, key));
            // surface writes the outward normal into normal[0], which the next lines use to aim
            // the fork.
            Vec3 from = body.surface(limb, 0.15 + 0.7 * Kit.hash(seed, key + 1),
                    Kit.hash(seed, key + 2) * Math.PI * 2, 0.05, normal);
            Vec3 jitter = new Vec3(Kit.signed(seed, key + 3),
                    Kit.signed(seed, key + 4), Kit.signed(seed, key + 5));
            // The fork heads along the normal plus 0.6 times a random jitter, with normal passed
            // to Kit.unit as its second argument, and has a length of 0.35 to 0.7.
            Vec3 to = from.add(Kit.unit(normal[0].add(jitter.scale(0.6)), normal[0])
                    .scale(0.35 + 0.35 * Kit.hash(seed, key + 6)));
            FxGeometry.bolt(out, cam, left, up, from, to, seed ^ key, 0.050F,
                    style.glow(), 0.6F * env * bright, 5, 0.10, 1.5);
            FxGeometry.bolt(out, cam, left, up, from, to, seed ^ key, 0.018F,
                    0xFFFFFFFF, 0.95F * env * bright, 5, 0.10, 1.5);
            Kit.twinkle(out, cam, left, up, to, 0.09F, 0xFFFFFFFF, style.core(),
                    0.9F * env * bright, key);
        }

        // ── hand discharges ──
        int tick = (int) t;
        for (int hand = 0; hand < 2; hand++) {
            boolean r = hand == 0;
            Vec3 tip = body.hand(r);
            Vec3 dir = body.armDir(r);
            for (int f = 0; f < FORKS; f++) {
                // Hand keys use the whole tick rather than the epoch, so the hand forks re-strike
                // every time unit.
                long key = tick * 16L + hand * 4 + f;
                Vec3 jitter = new Vec3(Kit.signed(seed, key + 11),
                        Kit.signed(seed, key + 12), Kit.signed(seed, key + 13));
                // The forks lean along the arm (0.8 weight) against a 0.75 jitter and reach 0.30
                // to 0.55 from the tip.
                Vec3 to = tip.add(Kit.unit(dir.scale(0.8).add(jitter.scale(0.75)), dir)
                        .scale(0.30 + 0.25 * Kit.hash(seed, key + 14)));
                FxGeometry.bolt(out, cam, left, up, tip, to, seed ^ key, 0.045F,
                        style.glow(), 0.55F * env, 4, 0.07, 1.5);
                FxGeometry.bolt(out, cam, left, up, tip, to, seed ^ key, 0.016F,
                        0xFFFFFFFF, 0.95F * env, 4, 0.07, 1.5);
                Kit.twinkle(out, cam, left, up, to, 0.10F, 0xFFFFFFFF, style.core(),
                        0.9F * env, key);
            }
        }

        // ── leg forks biting the floor ──
        int groundEpoch = (int) t / 3;
        for (int g = 0; g < LEGS; g++) {
            long key = groundEpoch * 8L + g + 9000;
            // About 40% of the leg slots are skipped whenever the hash falls below 0.4.
            if (Kit.hash(seed, key) < 0.4) continue;
            // g = 0 and 2 use the right foot and g = 1 the left.
            boolean r = g % 2 == 0;
            Vec3 foot = r ? body.rFoot : body.lFoot;
            double a = Kit.hash(seed, key + 1) * Math.PI * 2;
            // The strike lands 0.55 from the foot in a hashed direction, 0.02 above the ground.
            Vec3 hit = new Vec3(foot.x + Math.cos(a) * 0.55,
                    body.ground.y + 0.02, foot.z + Math.sin(a) * 0.55);
            FxGeometry.bolt(out, cam, left, up, foot.add(0, 0.05, 0), hit,
                    seed ^ key, 0.045F, style.glow(), 0.7F * env, 4, 0.10, 1.5);
            FxGeometry.bolt(out, cam, left, up, foot.add(0, 0.05, 0), hit,
                    seed ^ key, 0.016F, 0xFFFFFFFF, 0.9F * env, 4, 0.10, 1.5);
        }

        // ── the surge: the whole charge flares taut at once ──
        if (surge) {
            // The bow point sits 0.25 in front of the chest, and the surge arcs right hand to bow
            // to left hand.
            Vec3 bow = body.chest.add(body.fwd.scale(0.25));
            long key = (long) t * 7L + 77L;
            FxGeometry.bolt(out, cam, left, up, body.rHand, bow, seed ^ key,
                    0.070F, style.glow(), 0.7F * env, 5, 0.12, 1.5);
            // Since + binds tighter than ^, this seed is seed ^ (key + 1), separate from the first
            // half's seed ^ key.
            FxGeometry.bolt(out, cam, left, up, bow, body.lHand, seed ^ key + 1,
                    0.070F, style.glow(), 0.7F * env, 5, 0.12, 1.5);
            FxGeometry.bolt(out, cam, left, up, body.rHand, bow, seed ^ key,
                    0.024F, 0xFFFFFFFF, env, 5, 0.12, 1.5);
            FxGeometry.bolt(out, cam, left, up, bow, body.lHand, seed ^ key + 1,
                    0.024F, 0xFFFFFFFF, env, 5, 0.12, 1.5);
        }
    }
}
