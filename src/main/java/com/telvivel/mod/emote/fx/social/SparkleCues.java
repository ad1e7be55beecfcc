/*
 * Nine visual emote cues, each a subclass of CueBase, that draw sparks, rays, glints, flashes and
 * arcs around a point on the emoting player. Each constructor draws its random layout once from
 * the context's random source into final fields, and render only reads those fields, so a cue
 * keeps the same shape on every frame. On each frame render derives time, progress and a wind
 * factor from the context and partial tick, shapes alpha envelopes from them, and sends the
 * geometry to the CueKit and FxGeometry helpers. Some cues fix their anchor at construction
 * (sampled at partial tick 1.0) and stay in place, while VictoryRays, SeriousGlint, BadgeShine and
 * ShinyStars read the anchor on each frame and follow the player.
 */
package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sparkle, glint and flash cues anchored on the emoting player's own body.
 */
final class SparkleCues {

    /**
     * Only a holder for the nested cue classes, so it cannot be instantiated.
     */
    private SparkleCues() {
    }

    /** A handful of sparks popping out in a wide upward cone, tinted by the optional "color" param. */
    static final class SparklePop extends CueBase {
        /**
         * When no "color" param is given the core is a fixed pale tint; otherwise it is the glow
         * mixed toward white by 0.65 so the centre stays lighter than the halo.
         */
        private final int core;
        private final int glow;
        /**
         * Sampled once at partial tick 1.0, so the sparks stay where they spawned and do not
         * follow the player.
         */
        private final Vec3 origin;
        private final Vec3[] dir;
        private final float[] reach;
        private final float[] size;
        /**
         * One random angle in [0, 6.28) per spark, so the twinkle and spin of each spark start at
         * a different point.
         */
        private final float[] phase;

        SparklePop(EmoteCueContext ctx) {
            super(ctx, 14, false);
            this.glow = CueKit.argb(ctx.color("color", 0xFFD84A));
            this.core = ctx.param("color", (String) null) == null ? 0xFFFFF7C2 : CueKit.mix(glow, 0xFFFFFFFF, 0.65f);

            this.origin = ctx.anchor(1.0f);
            RandomSource r = ctx.random();
            // Gives between 5 and 8 sparks; every per-spark array is sized to this count and
            // indexed together.
            int n = 5 + r.nextInt(4);
            this.dir = new Vec3[n];
            this.reach = new float[n];
            this.size = new float[n];
            this.phase = new float[n];
            for (int i = 0; i < n; i++) {
                // fan upward within a wide cone
                this.dir[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(100));
                this.reach[i] = CueKit.range(r, 0.25f, 0.5f);
                this.size[i] = CueKit.range(r, 0.08f, 0.14f);
                this.phase[i] = CueKit.range(r, 0f, 6.28f);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            // The smooth argument is 0 at u = 0.5 and 1 at u = 1, so the fade-out is confined to
            // the second half of the cue.
            float fade = (1f - CueKit.smooth((u - 0.5f) / 0.5f)) * w;
            for (int i = 0; i < dir.length; i++) {
                // The argument crosses zero at t = 0.45·i ticks (spark 4 at t = 1.8), so the
                // sparks pop in one after another and are skipped until then.
                float grow = CueKit.backOut(t / 3f - i * 0.15f); // staggered pop-in per spark
                if (grow <= 0f) {
                    continue;
                }
                // Each spark moves out along its direction to its own reach, eased over roughly
                // the first six ticks.
                Vec3 c = origin.add(dir[i].scale(reach[i] * CueKit.outCubic(t / 6f)));
                // Varies between 0.4 and 1.0 of full size, offset per spark by its phase.
                float twinkle = 0.7f + 0.3f * (float) Math.sin(t * 1.3f + phase[i]);
                CueKit.sparkle(b, cam, l, up, c, size[i] * grow * twinkle,
                        phase[i] + t * 0.08f, core, glow, fade);
            }
        }
    }

    /** Rays fanning up from the hand, with motes rising alongside. */
    static final class VictoryRays extends CueBase {
        private static final int CORE = 0xFFFFF6D1;
        private static final int GLOW = 0xFFFFC23D;
        /**
         * One random length per ray in [1.25, 1.7); the six entries also fix the number of rays
         * drawn.
         */
        private final float[] bladeLen = new float[6];
        /**
         * Sideways offset factor per mote in [-0.45, 0.45), paired by index with motePhase.
         */
        private final float[] moteSide = new float[10];
        private final float[] motePhase = new float[10];

        VictoryRays(EmoteCueContext ctx) {
            super(ctx, 30, false);
            RandomSource r = ctx.random();
            for (int i = 0; i < bladeLen.length; i++) {
                bladeLen[i] = CueKit.range(r, 1.25f, 1.7f);
            }
            for (int i = 0; i < moteSide.length; i++) {
                moteSide[i] = CueKit.range(r, -0.45f, 0.45f);
                motePhase[i] = r.nextFloat();
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            float env = CueKit.window(t, 4f, life, 9f) * w;
            // Below this envelope nothing is drawn, which skips the rays, the puff and all motes
            // at once.
            if (env <= 0.003f) {
                return;
            }

            Vec3 hand = ctx.anchor(pt);
            // Rays and motes spread along this sideways axis, derived from the view, so the fan
            // opens across the screen.
            Vec3 side = CueKit.flat(CueKit.screenRight(l));

            for (int i = 0; i < bladeLen.length; i++) {
                // Base angles are -50, -30, -10, 10, 30 and 50 degrees from straight up for i =
                // 0..5, a fan symmetric about the vertical, each swaying by up to 0.06 rad.
                double a = Math.toRadians(-50 + 20 * i) + Math.sin(t * 0.15 + i) * 0.06;
                Vec3 d = CueKit.UP.scale(Math.cos(a)).add(side.scale(Math.sin(a)));
                // Length breathes between 70% and 100% of the ray's base length and grows in over
                // the first ticks through outCubic(t / 6).
                float len = bladeLen[i] * (0.85f + 0.15f * (float) Math.sin(t * 0.3f + i * 1.7f))
                        * CueKit.outCubic(t / 6f);
                // Four points along the ray at 0.08 and at 35%, 72% and 100% of its length; the
                // width, colour and alpha arrays below are matched to them by index.
                Vec3[] pts = {
                        hand.add(d.scale(0.08)),
                        hand.add(d.scale(len * 0.35)),
                        hand.add(d.scale(len * 0.72)),
                        hand.add(d.scale(len)),
                };
                // A wide soft stroke that narrows to 0.02 and fades to zero alpha at the tip,
                // drawn before the thin bright core so the core sits on top.
                FxGeometry.softStrand(b, cam, l, up, pts,
                        new float[] {0.05f, 0.26f, 0.32f, 0.02f},
                        new int[] {CORE, GLOW, GLOW, GLOW},
                        new float[] {0.7f * env, 0.5f * env, 0.30f * env, 0f});
                // A white-hot inner slit down the middle of each ray.
                FxGeometry.strand(b, cam, l, up, pts,
                        new float[] {0.02f, 0.07f, 0.06f, 0f},
                        new int[] {CORE, CORE, GLOW, GLOW},
                        new float[] {0.95f * env, 0.80f * env, 0.45f * env, 0f});
            }
            FxGeometry.puff(b, cam, l, up, hand.x, hand.y, hand.z, 0.35f, CORE, GLOW, 0.4f * env, 14);

            // Motes rising from the hand, fading in and out as they climb.
            for (int i = 0; i < moteSide.length; i++) {
                // Each mote loops every 18 ticks, with its own phase as a head start; for example
                // phase 0.5 at t = 9 gives c = 0.
                float c = (t / 18f + motePhase[i]) % 1f;
                // Over one loop a mote climbs from 0.1 to 1.7 above the hand while its sideways
                // offset widens from 0.3 to 1.3 times its side factor.
                Vec3 p = hand.add(side.scale(moteSide[i] * (0.3f + c))).add(CueKit.UP.scale(0.1 + 1.6 * c));
                // sin(πc) is zero at both ends of the loop, so the jump from the top back to the
                // hand is never visible.
                float a = (float) Math.sin(Math.PI * c) * env;
                CueKit.sparkle(b, cam, l, up, p, 0.07f, t * 0.1f + i, CORE, GLOW, a);
            }
        }
    }

    /** A shower of sparks, two spirals rising from the feet, and an opening flash. */
    static final class WinBurst extends CueBase {
        private static final int CORE = 0xFFFFF4C4;
        private static final int GLOW = 0xFFFFC23D;
        private static final int ACCENT = 0xFFFF6B4A;
        private final Vec3 origin;
        private final Vec3 base;
        /**
         * Eighteen initial velocities for the shower, one per spark, paired by index with size.
         */
        private final Vec3[] vel = new Vec3[18];
        private final float[] size = new float[18];
        private final float phase;

        WinBurst(EmoteCueContext ctx) {
            super(ctx, 24, false);
            this.origin = ctx.anchor(1.0f);
            this.base = ctx.anchor("feet", 1.0f);
            RandomSource r = ctx.random();
            for (int i = 0; i < vel.length; i++) {
                // Directions lie within 28 degrees of straight up with speeds between 0.20 and
                // 0.32, so the shower rises in a narrow column before falling.
                vel[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(28)).scale((double) CueKit.range(r, 0.20f, 0.32f));
                size[i] = CueKit.range(r, 0.10f, 0.16f);
            }
            // Random starting angle for the spirals, so each burst's spirals begin at a different
            // bearing.
            this.phase = CueKit.range(r, 0f, 6.28f);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);

            // The shower, thrown up from the anchor and pulled back down by gravity.
            float fade = (1f - CueKit.smooth((u - 0.55f) / 0.45f)) * w;
            for (int i = 0; i < vel.length; i++) {
                Vec3 p = CueKit.ballistic(origin, vel[i], 0.03, 0.026, t);
                // Every third spark (i = 2, 5, 8, 11, 14, 17) uses the accent colour, six of the
                // eighteen.
                int glow = (i % 3 == 2) ? ACCENT : GLOW;
                CueKit.sparkle(b, cam, l, up, p, size[i] * (0.75f + 0.25f * (float) Math.sin(t * 1.4f + i)),
                        t * 0.12f + i, CORE, glow, fade);
            }

            // Two interleaved spirals rising from the feet, tightening as they climb.
            float reveal = CueKit.outCubic(u * 1.6f);
            for (int k = 0; k < 2; k++) {
                int n = 22;
                Vec3[] pts = new Vec3[n];
                for (int i = 0; i < n; i++) {
                    // s runs from 0 to reveal along the spiral, so only the revealed part of its
                    // height is laid out; all 22 points bunch near the base while reveal is small.
                    double s = reveal * i / (double) (n - 1);
                    // The second spiral (k = 1) is offset by π so the two interleave, and at full
                    // reveal each makes 1.1 turns while slowly rotating with t.
                    double a = phase + k * Math.PI + s * Math.PI * 2.0 * 1.1 + t * 0.12;
                    // The radius shrinks from 0.6 at the base to 0.35 at the top while the height
                    // rises from 0.15 to 2.55.
                    double rad = 0.6 - 0.25 * s;
                    pts[i] = base.add(Math.cos(a) * rad, 0.15 + s * 2.4, Math.sin(a) * rad);
                }
                FxGeometry.ribbon(b, cam, l, up, pts, 0.10f, 0.03f, GLOW,
                        k == 0 ? ACCENT : CORE, 0.85f * fade, 0.2f * fade);
            }

            // The flash fades linearly over the first three ticks: alpha 0.6·w at t = 0, 0.3·w at
            // t = 1.5, none from t = 3.
            if (t < 3f) {
                CueKit.flash(b, cam, l, up, origin, 0.5f, CORE, 0.6f * (1f - t / 3f) * w, ctx);
            }
        }
    }

    /** A short camera-style flash with an eight-point glint. */
    static final class PhotoFlash extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFEAF4FF;
        private final Vec3 origin;

        PhotoFlash(EmoteCueContext ctx) {
            super(ctx, 4, false);
            this.origin = ctx.anchor(1.0f);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            // Full strength for the first two ticks, then fades out over the rest of the life.
            float s = t < 2f ? 1f : CueKit.clamp01(1f - (t - 2f) / Math.max(1f, life - 2f));
            s *= w;
            CueKit.flash(b, cam, l, up, origin, 0.75f, CORE, 0.8f * s, ctx);
            // Glint size shrinks from 0.6 toward 0.36 as s falls, and its alpha is further scaled
            // by the context's flash scale.
            CueKit.glint(b, cam, l, up, origin, 0.6f * (0.6f + 0.4f * s), 0.3f, CORE, GLOW,
                    0.8f * s * ctx.flashScale(), 8, 0.4f);
        }
    }

    /** A lens glint at the eye that pops in and fades while slowly turning. */
    static final class SeriousGlint extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFBFE3FF;

        SeriousGlint(EmoteCueContext ctx) {
            super(ctx, 8, false);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            // The glint sits 0.06 to the right and 0.05 forward of the anchor, recomputed each
            // frame so it follows the head.
            Vec3 eye = ctx.anchor(pt).add(ctx.right(pt).scale(0.06)).add(ctx.forward(pt).scale(0.05));
            // backOut pops it in over about two ticks, and the second factor starts shrinking it
            // at u = 0.4, reaching its end at u = 1.
            float size = 0.42f * CueKit.backOut(t / 2f) * (1f - CueKit.smooth((u - 0.4f) / 0.6f));
            // Adds up to 0.5 rad, about 29 degrees, of turn by the end of the cue.
            double a = u * 0.5; // the glint rotates slowly over the cue's life
            CueKit.glint(b, cam, l, up, eye, size, (float) (Math.PI / 2 + a), CORE, GLOW, w, 4, 0.45f);
            // A smaller companion glint at 35% size, turned 45 degrees from the main one, with a
            // different final shape argument.
            CueKit.glint(b, cam, l, up, eye, size * 0.35f, (float) (Math.PI / 4 + a), CORE, GLOW, 0.7f * w, 4, 1.0f);
        }
    }

    /** A light sweep across the chest with twinkling points. */
    static final class BadgeShine extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFFE38A;
        /**
         * One random phase in [0, 1) per twinkling point; eight entries make two rows of four.
         */
        private final float[] phase = new float[8];

        BadgeShine(EmoteCueContext ctx) {
            super(ctx, 40, false);
            RandomSource r = ctx.random();
            for (int i = 0; i < phase.length; i++) {
                phase[i] = r.nextFloat();
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            float env = CueKit.window(t, 4f, life, 6f) * w;
            if (env <= 0.003f) {
                return;
            }

            // One sweep across the chest every 13 ticks.
            Vec3 c = ctx.anchor(pt).add(ctx.forward(pt).scale(-0.04));
            Vec3 sr = CueKit.screenRight(l);
            Vec3 su = CueKit.vec(up);
            // sweep runs 0 to 1 every 13 ticks, moving x from -0.55 to 0.55 across the chest.
            float sweep = (t % 13f) / 13f;
            double x = -0.55 + 1.1 * sweep;
            // The stroke is a short diagonal from (x - 0.12, -0.3) to (x + 0.12, 0.3) in screen
            // space, leaning right as it rises.
            Vec3 a = c.add(sr.scale(x - 0.12)).add(su.scale(-0.3));
            Vec3 m = c.add(sr.scale(x)).add(su.scale(0.0));
            Vec3 e = c.add(sr.scale(x + 0.12)).add(su.scale(0.3));
            // sin(π·sweep) is zero at both ends of a pass, so the jump back to the left edge is
            // not seen.
            float sa = (float) Math.sin(Math.PI * sweep) * env;
            // Only the middle point carries alpha, so the stroke tapers to nothing at both ends.
            FxGeometry.softStrand(b, cam, l, up, new Vec3[] {a, m, e},
                    new float[] {0.05f, 0.14f, 0.05f},
                    new int[] {GLOW, CORE, GLOW}, new float[] {0f, 0.55f * sa, 0f});

            // Two rows of twinkling points on the chest.
            for (int i = 0; i < phase.length; i++) {
                // Columns sit at -0.3, -0.1, 0.1 and 0.3; points 0 to 3 form the upper row at 0.1
                // and 4 to 7 the lower row at -0.12.
                double gx = -0.3 + 0.2 * (i % 4);
                double gy = i < 4 ? 0.1 : -0.12;
                Vec3 p = c.add(sr.scale(gx)).add(su.scale(gy));
                // Each point runs a 20-tick cycle offset by its phase.
                float cycle = (t / 20f + phase[i]) % 1f;
                // Clamping the sine at zero keeps each point dark for half of its cycle, and tw
                // scales both size and alpha.
                float tw = (float) Math.max(0, Math.sin(cycle * Math.PI * 2)) * env;
                CueKit.sparkle(b, cam, l, up, p, 0.08f * tw, phase[i] * 6, CORE, GLOW, tw);
            }
        }
    }

    /** Three staggered waves of stars spreading out in a ring, each in its own colour. */
    static final class ShinyStars extends CueBase {
        /**
         * One halo colour per wave, indexed by the wave number 0 to 2.
         */
        private static final int[] WAVE_GLOW = {0xFFFF4B4B, 0xFFFFFFFF, 0xFFC9D3E0};
        private static final int CORE = 0xFFFFFFFF;
        private final float spin;

        ShinyStars(EmoteCueContext ctx) {
            super(ctx, 30, false);
            this.spin = CueKit.range(ctx.random(), 0f, 1f);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            Vec3 c = ctx.anchor(pt);
            Vec3 sr = CueKit.screenRight(l);
            Vec3 su = CueKit.vec(up);
            // Each wave lasts span ticks, and starts are spaced gap apart so the third wave ends
            // exactly at life (2·gap + span = life); with life 30, span is 13.5 and waves start at
            // 0, 8.25 and 16.5.
            float span = Math.max(12f, life * 0.45f);
            float gap = (life - span) / 2f;

            for (int wave = 0; wave < 3; wave++) {
                float lt = t - wave * gap;
                // Waves that have not started or have finished are skipped, so at most the
                // overlapping waves are drawn.
                if (lt < 0f || lt > span) {
                    continue;
                }
                float k = lt / span;
                // Pops in over about three ticks and starts shrinking once the wave is 45% through
                // its span.
                float pop = CueKit.backOut(lt / 3f) * (1f - CueKit.smooth((k - 0.45f) / 0.55f));
                int glow = WAVE_GLOW[wave];
                // Each wave is turned 0.52 rad, about 30 degrees, from the last, on top of a
                // random base spin in [0, 1).
                double rot = spin + wave * 0.52;

                for (int i = 0; i < 6; i++) {
                    // Six stars 60 degrees apart around the ring.
                    double a = rot + Math.PI * 2 * i / 6.0;
                    // Out on a ring that widens as the wave ages.
                    Vec3 p = c.add(sr.scale(Math.cos(a)).add(su.scale(Math.sin(a)))
                            .scale(0.20 + 0.55 * CueKit.outCubic(k)));
                    CueKit.sparkle(b, cam, l, up, p, 0.17f * pop, (float) a, CORE, glow, w);
                }

                // A glint at the centre of each wave.
                CueKit.glint(b, cam, l, up, c, 0.3f * pop, (float) rot, CORE, glow, 0.8f * w, 4, 1.0f);
            }
        }
    }

    /** A small burst of sparks in three colours around a central glint. */
    static final class DiscoSparkle extends CueBase {
        private static final int[] COLORS = {0xFFFF5CF0, 0xFF4FC3FF, 0xFFFFD84A};
        private final Vec3 origin;
        private final Vec3[] dir = new Vec3[6];
        /**
         * In 0..2; picks the glint colour and shifts which colour each spark gets.
         */
        private final int shift;

        DiscoSparkle(EmoteCueContext ctx) {
            super(ctx, 8, false);
            this.origin = ctx.anchor(1.0f);
            RandomSource r = ctx.random();
            for (int i = 0; i < dir.length; i++) {
                dir[i] = CueKit.randomUnit(r);
            }
            this.shift = r.nextInt(3);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            // The glint's halo uses the colour chosen by shift.
            int main = COLORS[shift % 3];

            // Glint alpha falls as 1 - u², slower than the sparks' linear 1 - u, so the centre
            // lingers after the sparks dim.
            CueKit.glint(b, cam, l, up, origin, 0.3f * CueKit.backOut(t / 2f) * (1f - u), t * 0.2f,
                    0xFFFFFFFF, main, (1f - u * u) * w, 4, 1.0f);
            for (int i = 0; i < dir.length; i++) {
                // Sparks fly from 0.10 to 0.55 out along their random directions, eased by
                // outCubic over the cue.
                Vec3 p = origin.add(dir[i].scale(0.10 + 0.45 * CueKit.outCubic(u)));
                // With six sparks and three colours, (i + shift) % 3 gives each colour to exactly
                // two sparks.
                CueKit.sparkle(b, cam, l, up, p, 0.09f * (1f - u), t * 0.25f + i,
                        0xFFFFFFFF, COLORS[(i + shift) % 3], (1f - u) * w);
            }
        }
    }

    /** Three short electric arcs with small forks, reshaped every tick. */
    static final class RobotSparks extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFF6CF2FF;
        private final Vec3 origin;
        private final Vec3[] dir = new Vec3[3];
        /**
         * Base for the bolt seeds, drawn once so the arcs differ between cues.
         */
        private final long seed;

        RobotSparks(EmoteCueContext ctx) {
            super(ctx, 4, false);
            this.origin = ctx.anchor(1.0f);
            RandomSource r = ctx.random();
            for (int i = 0; i < dir.length; i++) {
                dir[i] = CueKit.randomUnit(r);
            }
            this.seed = r.nextLong();
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            float a = (1f - u * u) * w;
            // The seed changes only with the integer age, so the bolt shapes stay fixed within a
            // tick across partial frames and change on the next tick.
            long s = seed + ctx.age() * 7L;

            for (int i = 0; i < dir.length; i++) {
                Vec3 to = origin.add(dir[i].scale(0.2));
                // A one-tine fork stabbing off the main arc.
                Vec3 mid = origin.lerp(to, 0.55);
                // The fork leaves the arc 55% along its length, in the arc direction rotated 0.9
                // rad about UP, and reaches 0.09 out.
                Vec3 fork = mid.add(CueKit.rotate(dir[i], CueKit.UP, 0.9).scale(0.09));
                FxGeometry.bolt(b, cam, l, up, origin, to, s + i, 0.012f, GLOW, a, 3, 0.04, 1.2);
                // The seed offset of 11 keeps the fork seeds (s + 11 to s + 13) apart from the
                // main arc seeds (s to s + 2).
                FxGeometry.bolt(b, cam, l, up, mid, fork, s + i + 11L, 0.009f, GLOW, a * 0.8f, 2, 0.03, 1.2);
                // A bright inner core so the bolt reads as plasma, not a neon line.
                FxGeometry.bolt(b, cam, l, up, origin, to, s + i, 0.005f, CORE, a, 3, 0.04, 1.2);
            }
            // The rotation steps with the integer age rather than the partial tick.
            CueKit.glint(b, cam, l, up, origin, 0.08f, ctx.age() * 0.9f, CORE, GLOW, a, 4, 1.0f);
        }
    }

    /** A flash and glint in front of the hand with a shimmering, wobbling arc. */
    static final class CymbalFlash extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFFE38A;
        /**
         * Centre and axes are fixed at construction from partial tick 1.0, so the arc stays where
         * the hand was when the cue began.
         */
        private final Vec3 center;
        private final Vec3 axisA;
        private final Vec3 axisB;

        CymbalFlash(EmoteCueContext ctx) {
            super(ctx, 8, false);
            Vec3 hand = ctx.anchor(1.0f);
            Vec3 f = ctx.forward(1.0f);
            Vec3 r = ctx.right(1.0f);
            // Placed 0.12 above and 0.18 in front of the hand.
            this.center = hand.add(CueKit.UP.scale(0.12)).add(f.scale(0.18));
            // The arc's plane is tilted 22 degrees about the right axis.
            Vec3 normal = CueKit.rotate(CueKit.UP, r, Math.toRadians(22)).normalize();
            this.axisA = r;
            // axisB is perpendicular to both the tilted normal and the right axis, so axisA and
            // axisB together span the tilted plane of the arc.
            this.axisB = normal.cross(r).normalize();
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);

            // Same three-tick linear flash as the burst, here at 0.7 strength.
            if (t < 3f) {
                CueKit.flash(b, cam, l, up, center, 0.5f, CORE, 0.7f * (1f - t / 3f) * w, ctx);
            }
            // A six-point starburst at the centre.
            CueKit.glint(b, cam, l, up, center, 0.45f * CueKit.backOut(t / 2f) * (1f - u), 0.15f,
                    CORE, GLOW, (1f - u) * w, 6, 0.5f);

            // The resonance: a golden arc of strokes wobbling as the metal rings.
            int n = 24;
            Vec3[] pts = new Vec3[n];
            float[] wid = new float[n];
            float[] al = new float[n];
            int[] col = new int[n];
            // The arc covers 220 degrees; at a = 0 the point lies rad along -axisB, and at ±110
            // degrees it sits about 0.94·rad to either side and 0.34·rad along +axisB.
            double from = Math.toRadians(-110);
            double to = Math.toRadians(110);
            // The wobble amplitude starts at 0.035 and dies out with progress, oscillating with
            // sin(5t).
            double wobble = 0.035 * (1f - u) * Math.sin(t * 5.0);
            for (int i = 0; i < n; i++) {
                double s = i / (double) (n - 1);
                double a = from + (to - from) * s;
                // sin(9s) ripples the wobble along the arc, so the radius bends in waves rather
                // than the whole arc pulsing together.
                double rad = 0.34 + wobble * Math.sin(s * 9.0);
                pts[i] = center
                        .add(axisA.scale(Math.sin(a) * rad))
                        .add(axisB.scale(-Math.cos(a) * rad));
                // shimmer ranges from 0.1 to 1.0 and its pattern travels along the arc over time.
                float shimmer = 0.55f + 0.45f * (float) Math.sin(s * 14.0 - t * 2.6);
                wid[i] = 0.05f;
                // sin(πs) is zero at both ends, so the arc fades out at its tips.
                al[i] = (float) Math.sin(Math.PI * s) * shimmer * (1f - u) * w;
                // The colour is blended between GLOW and CORE by the same shimmer that drives the
                // alpha.
                col[i] = CueKit.mix(GLOW, CORE, shimmer);
            }
            FxGeometry.softStrand(b, cam, l, up, pts, wid, col, al);
        }
    }
}
