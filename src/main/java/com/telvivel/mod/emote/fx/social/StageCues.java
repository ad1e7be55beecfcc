/*
 * Eight emote cues built on CueBase that draw their effects with FxGeometry and CueKit primitives.
 * Each constructor fixes the cue's random or geometric layout, update (where present) adjusts
 * per-tick state, and render (with renderFog for some cues) redraws every frame from the time t
 * and wind factor returned by the base class. Most cues turn t and wind into an envelope and
 * return early once it falls to 0.003 or below. ChallengeFlare and WrestleBar share a per-session
 * claim through CueKit.SessionOnce: update takes it each tick, finish releases it, and only the
 * holder draws.
 */
package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Stage-style emote cues: a challenge flare, a spotlight, a rain cloud, fireworks, a fishing
 * line, a scan sweep, a wrestling bar and a tag marker.
 */
final class StageCues {

    /**
     * Only a namespace for the nested cue classes; it has no instances.
     */
    private StageCues() {}

    /**
     * A flame beacon rising from the ground at the anchor, with sparks spiralling up it and a
     * short burst at its base. Only one instance per session draws it, via
     * {@link CueKit.SessionOnce}.
     */
    static final class ChallengeFlare extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFF3B4E;
        private static final int ACCENT = 0xFFFFC23D;

        /**
         * NODES is the number of points up the flame column; SPARKS is the number of spiralling
         * sparks.
         */
        private static final int NODES = 12;
        private static final int SPARKS = 14;

        /**
         * Key passed with "challenge_flare" to SessionOnce, so all flares in one session compete
         * for a single draw slot.
         */
        private final int session;
        private final Vec3 base;
        private final Vec3 axisA;
        private final Vec3 axisB;
        /**
         * Per-spark start height as a fraction of the column, and start angle around it, so the
         * sparks never move in step.
         */
        private final float[] sparkPhase = new float[SPARKS];
        private final float[] sparkAngle = new float[SPARKS];
        /**
         * Eight outward directions for the opening burst.
         */
        private final Vec3[] burst = new Vec3[8];
        private boolean draws = true;

        ChallengeFlare(EmoteCueContext ctx) {
            super(ctx, 60, false);
            this.session = ctx.sessionId();
            Vec3 a = ctx.anchor(1.0F);
            // Base, forward and right are captured once here, so the flare stays where it started
            // even if the anchor moves afterwards.
            this.base = new Vec3(a.x, CueKit.groundY(a, 3.0) + 0.02, a.z);
            this.axisA = ctx.forward(1.0F);
            this.axisB = ctx.right(1.0F);
            RandomSource r = ctx.random();
            for (int i = 0; i < SPARKS; i++) {
                sparkPhase[i] = r.nextFloat();
                sparkAngle[i] = CueKit.range(r, 0.0F, 6.28F);
            }
            for (int i = 0; i < burst.length; i++) {
                double ang = Math.PI * 2.0 * i / burst.length;
                // Each vector is tilted upward, then normalised; for i = 0 it is (1, 0.35, 0) of
                // length 1.0595, giving about (0.944, 0.330, 0).
                burst[i] = new Vec3(Math.cos(ang), 0.35, Math.sin(ang)).normalize();
            }
        }

        @Override
        void update(EmoteCueContext ctx, int age) {
            // Re-evaluated every tick, so a flare that loses or gains the claim stops or starts
            // drawing on the next tick.
            this.draws = CueKit.SessionOnce.hold("challenge_flare", session, this);
        }

        @Override
        void finish(EmoteCueContext ctx) {
            // Without this release the claim would stay held and no later flare in the session
            // could draw.
            CueKit.SessionOnce.release("challenge_flare", session, this);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            if (!draws) return;
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            // Nothing is drawn when the combined envelope is 0.003 or below.
            float env = CueKit.window(t, 2, life, 15) * w;
            if (env <= 0.003F) return;

            // The column height is 6.0 times outCubic of t / 12, so the argument reaches 1 at t =
            // 12.
            double h = 6.0 * CueKit.outCubic(t / 12.0F);
            // Both sheet axes turn about UP by 0.02 radians per tick, so the crossed sheets slowly
            // rotate as the flame rises.
            double twist = t * 0.020;
            Vec3 sa = CueKit.rotate(axisA, CueKit.UP, twist);
            Vec3 sb = CueKit.rotate(axisB, CueKit.UP, twist);

            Vec3[] pts = new Vec3[NODES];
            float[] half = new float[NODES];
            float[] al = new float[NODES];
            float[] coreW = new float[NODES];
            float[] coreA = new float[NODES];
            int[] col = new int[NODES];
            int[] coreC = new int[NODES];
            Vec3[] sidesA = new Vec3[NODES];
            Vec3[] sidesB = new Vec3[NODES];
            for (int i = 0; i < NODES; i++) {
                // k runs from 0 at the base node to 1 at the top node; every profile below is
                // linear in k.
                double k = i / (double) (NODES - 1);
                pts[i] = base.add(0.0, h * k, 0.0);
                // Half-width narrows from 0.70 at the base to 0.25 at the top.
                half[i] = (float) (0.70 - 0.45 * k);
                // A hard, flickering tongue — brightest at its roots.
                float shimmer = 0.75F + 0.25F * (float) Math.sin(k * 18.0 - t * 0.6);
                // Before shimmer and envelope, alpha falls from 0.65 at the base to 0.195 at the
                // top.
                al[i] = (float) (0.65 * (1.0 - 0.70 * k)) * shimmer * env;
                col[i] = CueKit.mix(GLOW, ACCENT, (float) k * 0.6F);
                // The white core thins from 0.24 to 0.12 and its alpha falls from 0.95 to 0.30
                // toward the top.
                coreW[i] = (float) (0.24 - 0.12 * k);
                coreA[i] = (float) (0.95 - 0.65 * k) * env;
                coreC[i] = CueKit.mix(CORE, ACCENT, (float) k * 0.4F);
                // Every node shares one side axis, so each sheet is a flat plane through the
                // column.
                sidesA[i] = sa;
                sidesB[i] = sb;
            }
            // Two sheets along the two rotated axes, plus a camera-facing core strand drawn last.
            FxGeometry.sheet(b, cam, pts, sidesA, half, col, al);
            FxGeometry.sheet(b, cam, pts, sidesB, half, col, al);
            FxGeometry.softStrand(b, cam, l, up, pts, coreW, coreC, coreA);

            // Sparks spiral up the column.
            for (int i = 0; i < SPARKS; i++) {
                // Each spark climbs at 0.025 of the column per tick, taking 40 ticks per climb,
                // and wraps back to the base.
                double k = (t * 0.025 + sparkPhase[i]) % 1.0;
                double ang = sparkAngle[i] + t * 0.06;
                Vec3 p = base.add(Math.cos(ang) * 0.28, h * k, Math.sin(ang) * 0.28);
                // The sin(PI * k) alpha is zero at the base and top of the column, so a spark
                // fades out before it wraps.
                CueKit.sparkle(b, cam, l, up, p, 0.09F, (float) ang, CORE, ACCENT,
                        (float) Math.sin(Math.PI * k) * env);
            }

            // The burst plays only over the first 8 ticks; the flash only over the first 3, fading
            // linearly from 0.6.
            if (t < 8.0F) {
                float k = t / 8.0F;
                if (t < 3.0F) CueKit.flash(b, cam, l, up, base.add(0.0, 0.3, 0.0), 0.8F, GLOW,
                        0.6F * (1.0F - t / 3.0F) * w, ctx);
                for (Vec3 d : burst) {
                    // Each streak head moves from 0.15 to 1.05 along its direction, while the tail
                    // length shrinks from 0.35 to 0.05.
                    Vec3 head = base.add(d.scale(0.15 + 0.90 * CueKit.outCubic(k)));
                    CueKit.streak(b, cam, l, up, head.subtract(d.scale(0.30 * (1.0F - k) + 0.05)), head,
                            0.06F, CORE, ACCENT, (1.0F - k) * w);
                }
            }
        }
    }

    /**
     * A spotlight column over the anchor's feet, with a pool of light on the floor and motes
     * rising through it. The floor height is re-sampled every 10 ticks.
     */
    static final class SpotlightCone extends CueBase {
        private static final int CORE = 0xFFFFF9E0;
        private static final int POOL = 0xFFFFF1B8;

        /**
         * x and z in [-1, 1] are horizontal offsets; y in [0, 1) is the starting height fraction
         * up the shaft.
         */
        private final Vec3[] mote = new Vec3[10];
        private final float[] motePhase = new float[10];
        /**
         * NaN marks "not sampled yet".
         */
        private double ground = Double.NaN;

        SpotlightCone(EmoteCueContext ctx) {
            super(ctx, 0, true);
            RandomSource r = ctx.random();
            for (int i = 0; i < mote.length; i++) {
                mote[i] = new Vec3(CueKit.range(r, -1.0F, 1.0F), r.nextFloat(),
                        CueKit.range(r, -1.0F, 1.0F));
                motePhase[i] = CueKit.range(r, 0.0F, 6.28F);
            }
        }

        @Override
        void update(EmoteCueContext ctx, int age) {
            // Sampling the floor only every 10 ticks, or on the first call, keeps ground lookups
            // out of the per-frame render.
            if (age % 10 == 0 || Double.isNaN(ground)) {
                ground = CueKit.groundY(ctx.anchor("feet", 1.0F), 2.0);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            // Fades in over 10 ticks; when life is positive it also fades out over the last 10,
            // since the smooth term's argument runs from 0 at life - 10 to 1 at life.
            float env = CueKit.clamp01(t / 10.0F) * wind(ctx, pt);
            if (life > 0) env *= 1.0F - CueKit.smooth((t - (life - 10.0F)) / 10.0F);
            if (env <= 0.003F) return;

            Vec3 feet = ctx.anchor("feet", pt);
            // Falls back to the feet height when render runs before update has sampled the floor.
            double floor = Double.isNaN(ground) ? feet.y : ground;
            Vec3 bottom = new Vec3(feet.x, floor + 0.02, feet.z);
            Vec3 apex = bottom.add(0.0, 6.0, 0.0);

            // The light column, widening toward the floor.
            FxGeometry.cylinder(b, cam, apex, bottom, 0.12F, 0.95F, 28, CORE, CORE,
                    0.20F * env, 0.035F * env);
            // A hotter seam down its core.
            Vec3[] beam = { apex, apex.lerp(bottom, 0.5), bottom.add(0.0, 0.05, 0.0) };
            // Three camera-facing nodes, widening from 0.20 at the apex to 1.2 at the floor while
            // alpha falls from 0.16 to 0.06 of the envelope.
            FxGeometry.softStrand(b, cam, l, up, beam, new float[] { 0.20F, 0.75F, 1.2F },
                    new int[] { CORE, CORE, POOL }, new float[] { 0.16F * env, 0.10F * env, 0.06F * env });
            // The pool of light on the floor.
            FxGeometry.disc(b, cam, bottom.add(0.0, 0.01, 0.0), CueKit.UP, 1.05F, 28, POOL, POOL,
                    0.32F * env, 0.0F);
            // Motes drifting up through the shaft.
            for (int i = 0; i < mote.length; i++) {
                // Motes rise 0.004 of the shaft per tick, taking 250 ticks per climb, then wrap to
                // the floor.
                double k = (mote[i].y + t * 0.004) % 1.0;
                // The radius narrows with height so the motes stay inside the cone: at the floor
                // the largest offset is 0.87 * 0.7 = 0.609, and at the top it is 0.12 * 0.7 =
                // 0.084.
                double rad = 0.12 + 0.75 * (1.0 - k);
                Vec3 p = bottom.add(mote[i].x * rad * 0.7, 6.0 * k, mote[i].z * rad * 0.7);
                float tw = 0.5F + 0.5F * (float) Math.sin(t * 0.2F + motePhase[i]);
                CueKit.sparkle(b, cam, l, up, p, 0.035F, motePhase[i], CORE, POOL, 0.5F * tw * env);
            }
        }
    }

    /**
     * A small storm cloud above the head, with rain streaks falling to shoulder height and
     * splashing there.
     */
    static final class RainCloud extends CueBase {
        private static final int CLOUD = 0xFF9AA6B8;
        private static final int TOP = 0xFFB9C3D2;
        private static final int UNDER = 0xFF7A8597;
        private static final int DROP = 0xFFBFE6FF;

        /**
         * Each row is right offset, height, forward offset and radius of one puff, relative to the
         * cloud centre.
         */
        private static final double[][] PUFFS = {
                { -0.30, 0.00, 0.05, 0.200 }, { -0.10, -0.02, -0.08, 0.210 },
                { 0.10, 0.00, 0.07, 0.200 }, { 0.30, -0.01, -0.04, 0.190 },
                { -0.18, 0.13, 0.00, 0.220 }, { 0.05, 0.16, 0.04, 0.240 },
                { 0.24, 0.12, -0.02, 0.200 }, { -0.05, 0.27, -0.03, 0.180 },
                { 0.14, 0.25, 0.05, 0.160 },
        };

        private static final int DROPS = 14;
        /**
         * Drop offsets span 0.64 across and 0.32 front to back; phase staggers each drop's place
         * in its fall.
         */
        private final float[] dx = new float[DROPS];
        private final float[] dz = new float[DROPS];
        private final float[] phase = new float[DROPS];

        RainCloud(EmoteCueContext ctx) {
            super(ctx, 0, true);
            RandomSource r = ctx.random();
            for (int i = 0; i < DROPS; i++) {
                dx[i] = CueKit.range(r, -0.32F, 0.32F);
                dz[i] = CueKit.range(r, -0.16F, 0.16F);
                phase[i] = r.nextFloat();
            }
        }

        /**
         * Fade in over 8 ticks and, when life is positive, out over the last 8; renderFog and
         * render share it so the cloud and the rain fade together.
         */
        private float env(EmoteCueContext ctx, float pt) {
            float t = time(ctx, pt);
            float e = CueKit.clamp01(t / 8.0F) * wind(ctx, pt);
            if (life > 0) e *= 1.0F - CueKit.smooth((t - (life - 8.0F)) / 8.0F);
            return e;
        }

        private static Vec3 center(EmoteCueContext ctx, float pt) {
            // Read every frame, so the cloud follows the head 0.9 above its top.
            return ctx.anchor("head_top", pt).add(0.0, 0.9, 0.0);
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float env = env(ctx, pt);
            float t = time(ctx, pt);
            if (env <= 0.003F) return;
            Vec3 c = center(ctx, pt);
            Vec3 f = ctx.forward(pt);
            Vec3 r = ctx.right(pt);
            for (int i = 0; i < PUFFS.length; i++) {
                double[] q = PUFFS[i];
                // A sway of up to 0.02 sideways, out of phase by 1.7 radians between neighbouring
                // puffs.
                double wob = 0.02 * Math.sin(t * 0.06 + i * 1.7);
                Vec3 p = c.add(r.scale(q[0] + wob)).add(0.0, q[1], 0.0).add(f.scale(q[2]));
                // Lit from above, shadowed underneath.
                int col = q[1] > 0.2 ? TOP : (q[1] > 0.1 ? CLOUD : UNDER);
                // Puffs grow from 0.9 to full size as the envelope rises.
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, (float) q[3] * (0.9F + 0.1F * env),
                        col, col, 0.90F * env, 14);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float env = env(ctx, pt);
            float t = time(ctx, pt);
            if (env <= 0.003F) return;
            Vec3 c = center(ctx, pt);
            Vec3 f = ctx.forward(pt);
            Vec3 r = ctx.right(pt);
            // Drops fall from 0.10 below the cloud centre to 0.05 above the right shoulder.
            double top = c.y - 0.10;
            double bottom = ctx.anchor("right_shoulder", pt).y + 0.05;
            // The floor of 0.3 keeps the division below finite and the fall visible when the
            // shoulder comes near the cloud.
            double fall = Math.max(0.3, top - bottom);
            for (int i = 0; i < DROPS; i++) {
                // Dividing by fall keeps drop speed at 0.13 blocks per tick whatever the distance;
                // with a fall of 1.3, each drop cycles every 10 ticks.
                double k = (t * 0.13 / fall + phase[i]) % 1.0;
                Vec3 p = c.add(r.scale(dx[i])).add(f.scale(dz[i]));
                double y = top - k * fall;
                Vec3 head = new Vec3(p.x, y, p.z);
                CueKit.streak(b, cam, l, up, head.add(0.0, 0.13, 0.0), head, 0.018F, 0xFFFFFFFF, DROP,
                        0.75F * env);
                // During the last 12% of the fall a splash fades in at shoulder height; at k =
                // 0.94 its alpha is 0.5 of the envelope.
                if (k > 0.88) {
                    CueKit.sparkle(b, cam, l, up, new Vec3(p.x, bottom, p.z), 0.035F,
                            (float) k * 6.0F, 0xFFFFFFFF, DROP, (float) ((k - 0.88) / 0.12) * env);
                }
            }
        }
    }

    /**
     * A rocket rising from the anchor that bursts into a sphere of embers falling under
     * gravity, in the two colours given by the context.
     */
    static final class FireworkBurst extends CueBase {
        private static final int N = 30;
        private final int c1;
        private final int c2;
        private final Vec3 origin;
        private final Vec3 drift;
        private final double height;
        private final int rise;
        private final Vec3[] dir = new Vec3[N];

        FireworkBurst(EmoteCueContext ctx) {
            super(ctx, 30, false);
            // Both colours can be set per emote through the context; the given values are used
            // otherwise.
            this.c1 = CueKit.argb(ctx.color("color", 0xFF5C8A));
            this.c2 = CueKit.argb(ctx.color("color2", 0xFFD84A));
            // The launch point is fixed at construction, so the rocket does not follow the anchor.
            this.origin = ctx.anchor(1.0F);
            RandomSource r = ctx.random();
            this.height = CueKit.range(r, 6.0F, 8.0F);
            this.drift = new Vec3(CueKit.range(r, -0.4F, 0.4F), 0.0, CueKit.range(r, -0.4F, 0.4F));
            // The rise takes a third of life but never less than 6 ticks; a life of 30 gives 10.
            this.rise = Math.max(6, life / 3);
            // A fibonacci sphere, so the embers spread evenly instead of clumping at the poles.
            double golden = Math.PI * (3.0 - Math.sqrt(5.0));
            for (int i = 0; i < N; i++) {
                // Heights are evenly spaced from 1 - 1/N to -(1 - 1/N); for N = 30 the first is
                // 0.9667.
                double y = 1.0 - 2.0 * (i + 0.5) / N;
                double rad = Math.sqrt(1.0 - y * y);
                double a = golden * i + r.nextDouble() * 0.3;
                dir[i] = new Vec3(Math.cos(a) * rad, y, Math.sin(a) * rad);
            }
        }

        private Vec3 rocket(double t) {
            // Ease-out quadratic: at k = 0.5, e = 0.75. Past rise k is clamped to 1, so
            // rocket(rise) is the apex and the burst centre.
            double k = Math.min(1.0, t / rise);
            double e = 1.0 - (1.0 - k) * (1.0 - k); // fast off the pad, slowing into the apex
            return origin.add(drift.scale(e)).add(0.0, height * e, 0.0);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);

            // During the rise only the rocket is drawn; the return skips the burst.
            if (t < rise) {
                Vec3 head = rocket(t);
                Vec3[] trail = new Vec3[6];
                // Trail points sample the path at t - 5 through t; early times clamp to 0, so
                // those points stack at the origin.
                for (int i = 0; i < 6; i++) trail[i] = rocket(Math.max(0.0F, t - 5 + i));
                FxGeometry.ribbon(b, cam, l, up, trail, 0.0F, 0.09F, 0xFFFFC27A, 0xFFFFFFFF, 0.0F,
                        0.85F * w);
                CueKit.glint(b, cam, l, up, head, 0.14F, t * 0.4F, 0xFFFFFFFF, 0xFFFFD27A, w, 4, 1.0F);
                return;
            }

            float lt = t - rise;
            // The span is held to at least 6 ticks so k cannot jump straight to 1 when life barely
            // exceeds rise.
            float span = Math.max(6.0F, life - rise);
            float k = CueKit.clamp01(lt / span);
            Vec3 center = rocket(rise);

            if (lt < 3.0F) CueKit.flash(b, cam, l, up, center, 1.4F, CueKit.mix(c1, 0xFFFFFFFF, 0.6F),
                    0.6F * (1.0F - lt / 3.0F) * w, ctx);

            // Embers stay fully visible until k = 0.55, then fade smoothly to nothing by k = 1.
            float fade = (1.0F - CueKit.smooth((k - 0.55F) / 0.45F)) * w;
            for (int i = 0; i < N; i++) {
                Vec3 v = dir[i].scale(0.38);
                // The tail is the same trajectory sampled 2.5 ticks earlier, so each streak's
                // length follows the ember's current speed.
                Vec3 head = CueKit.ballistic(center, v, 0.12, 0.012, lt);
                Vec3 tail = CueKit.ballistic(center, v, 0.12, 0.012, Math.max(0.0, lt - 2.5));
                int base = (i % 2 == 0) ? c1 : c2;
                // Each ember goes white-hot at the burst and cools to its colour as it falls.
                int hot = CueKit.mix(0xFFFFFFFF, base, CueKit.clamp01(lt / 6.0F));
                // Streaks thin from 0.07 to 0.03 as the burst runs out.
                float width = 0.07F - 0.04F * k;
                if (k > 0.65F && (i % 2 == 1)) {
                    // Every other ember crackles late in the burst.
                    float crackle = 0.5F + 0.5F * (float) Math.sin(lt * 2.3 + i);
                    CueKit.sparkle(b, cam, l, up, head, 0.08F, lt + i, 0xFFFFFFFF, base, crackle * fade);
                }
                CueKit.streak(b, cam, l, up, tail, head, width, hot, base, fade);
            }
        }
    }

    /**
     * A line cast from the rod tip to a bobber at the landing spot, arcing out over the first
     * ticks and reeled back in once the emote stops or nears its end.
     */
    static final class FishingLine extends CueBase {
        private static final int LINE = 0xFFF2F2F2;
        private static final int BOBBER = 0xFFFF4B4B;
        private static final int BOBBER_LOW = 0xFFF4F4F4;

        /**
         * FLIGHT is the cast time and REEL the reel-in time, both in ticks.
         */
        private static final float FLIGHT = 10.0F;
        private static final float REEL = 6.0F;

        private final Vec3 landing;
        /**
         * -1 means not yet reeling; once set, it holds the age at which reeling began.
         */
        private int reelFrom = -1;

        FishingLine(EmoteCueContext ctx) {
            super(ctx, 40, false);
            // Landing spot computed once, so the bobber stays put for the whole cue.
            this.landing = FishingSpot.landing(ctx);
        }

        @Override
        void update(EmoteCueContext ctx, int age) {
            // Start reeling in once the emote stops or nears the end of its life.
            if (reelFrom < 0 && (stopped() || age >= life - 6)) reelFrom = age;
        }

        private static Vec3 tip(EmoteCueContext ctx, float pt) {
            // Rod tip sits 0.75 above the anchor and 0.45 ahead of it.
            return ctx.anchor(pt).add(0.0, 0.75, 0.0).add(ctx.forward(pt).scale(0.45));
        }

        private Vec3 bobber(EmoteCueContext ctx, float pt, Vec3 tip) {
            float t = time(ctx, pt);
            // The bobber bobs gently at its landing spot.
            Vec3 rest = landing.add(0.0, 0.04 + 0.03 * Math.sin(t * 0.25), 0.0);
            if (reelFrom >= 0) {
                float k = CueKit.clamp01((t - reelFrom) / REEL);
                // k squared makes the bobber leave slowly and speed up toward the tip, while 2.4 *
                // k * (1 - k) lifts it by up to 0.6 at k = 0.5.
                return rest.lerp(tip, k * k).add(0.0, 2.4 * k * (1.0F - k), 0.0);
            }
            if (t < FLIGHT) {
                float k = t / FLIGHT;
                // The cast lobs the bobber out along the straight line plus a 6.4 * k * (1 - k)
                // arc, 1.6 high at the midpoint.
                return tip.lerp(rest, k).add(0.0, 6.4 * k * (1.0F - k), 0.0);
            }
            return rest;
        }

        private float sag(EmoteCueContext ctx, float pt) {
            float t = time(ctx, pt);
            // Slack grows from 0.05 to 0.45 over the REEL ticks after the cast lands; during the
            // reel it drops to zero within 3 ticks.
            float s = 0.05F + 0.40F * CueKit.smooth((t - FLIGHT) / REEL);
            if (reelFrom >= 0) s *= 1.0F - CueKit.clamp01((t - reelFrom) / 3.0F);
            return s;
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float w = wind(ctx, pt);
            Vec3 tip = tip(ctx, pt);
            Vec3 bob = bobber(ctx, pt, tip);
            // The bezier control point sits below the chord by the sag; the curve itself dips only
            // half that, since at k = 0.5 the control point's weight is 0.5.
            Vec3 mid = tip.lerp(bob, 0.5).add(0.0, -sag(ctx, pt), 0.0);

            int n = 16;
            Vec3[] pts = new Vec3[n];
            float[] wid = new float[n];
            float[] al = new float[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                double k = i / (double) (n - 1);
                // Quadratic bezier from the rod tip, sagging to the bobber.
                double a = (1 - k) * (1 - k), c = 2 * k * (1 - k), d = k * k;
                pts[i] = tip.scale(a).add(mid.scale(c)).add(bob.scale(d));
                wid[i] = 0.012F;
                al[i] = 0.85F * w;
                col[i] = LINE;
            }
            FxGeometry.softStrand(b, cam, l, up, pts, wid, col, al);

            // A glint atop the bobber.
            CueKit.sparkle(b, cam, l, up, bob.add(0.0, 0.07, 0.0), 0.04F, time(ctx, pt) * 0.1F,
                    0xFFFFFFFF, BOBBER, 0.60F * w);
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float w = wind(ctx, pt);
            Vec3 bob = bobber(ctx, pt, tip(ctx, pt));
            // The two bands cover latitudes 0 to PI/2 and -PI/2 to 0, together making a full
            // sphere.
            float half = (float) (Math.PI / 2.0);
            float a = 0.97F * w;
            // The bobber ball as two hemispheres: red on top, pale underneath.
            FxGeometry.sphereBand(b, cam, bob, CueKit.UP, 0.06F, 0.0F, half, 3, 10, BOBBER, BOBBER, a, a);
            FxGeometry.sphereBand(b, cam, bob, CueKit.UP, 0.06F, -half, 0.0F, 3, 10, BOBBER_LOW, BOBBER_LOW, a, a);
        }
    }

    /**
     * A wedge of light fanning out ahead of the anchor, tilting up and down as it sweeps.
     */
    static final class ScanSweep extends CueBase {
        private static final int CORE = 0xFFC8FBFF;
        private static final int GLOW = 0xFF6CF2FF;
        private static final double LENGTH = 2.6;
        /**
         * Half-angle of the wedge to each side of forward.
         */
        private static final double SPREAD = Math.toRadians(32.0);
        private static final double PITCH = Math.toRadians(14.0); // maximum tilt of the sweep

        ScanSweep(EmoteCueContext ctx) {
            super(ctx, 30, false);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            // Nothing is drawn when the envelope is 0.003 or below.
            float env = CueKit.window(t, 4, life, 6) * w;
            if (env <= 0.003F) return;

            Vec3 f = ctx.forward(pt);
            Vec3 r = ctx.right(pt);
            // The wedge starts 0.08 above the anchor and 0.12 ahead of it.
            Vec3 origin = ctx.anchor(pt).add(0.0, 0.08, 0.0).add(f.scale(0.12));
            // The wedge tilts up and down with a 15-tick period.
            double pitch = PITCH * Math.sin(t * Math.PI * 2.0 / 15.0);
            // Reach grows to LENGTH along outCubic of t / 6.
            double reach = LENGTH * CueKit.outCubic(t / 6.0F);

            int n = 10;
            Vec3[] arc = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // Ten rays from -32 to +32 degrees in steps of 64 / 9, about 7.11 degrees.
                double yaw = -SPREAD + 2.0 * SPREAD * i / (n - 1.0);
                Vec3 d = f.scale(Math.cos(yaw) * Math.cos(pitch)).add(r.scale(Math.sin(yaw) * Math.cos(pitch)))
                        .add(0.0, Math.sin(pitch), 0.0);
                arc[i] = origin.add(d.scale(reach));
            }
            float rim = 0.05F * env;
            for (int i = 0; i < n - 1; i++) {
                Vec3 p = arc[i], q = arc[i + 1];
                // Passing q twice collapses the quad into a triangle fanning from the bright
                // origin to the faint rim.
                FxGeometry.quadShaded(b, cam, origin.x, origin.y, origin.z, CORE, 0.32F * env,
                        p.x, p.y, p.z, GLOW, rim, q.x, q.y, q.z, GLOW, rim, q.x, q.y, q.z, GLOW, rim);
            }
            // A core strand along the arc, brightest at its middle.
            float[] wid = new float[n];
            float[] al = new float[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                // k is sin(PI * i / 9): zero at both ends and about 0.985 at i = 4 and 5, since no
                // node falls exactly on the middle.
                float k = (float) Math.sin(Math.PI * i / (n - 1.0));
                wid[i] = 0.05F;
                al[i] = (0.35F + 0.55F * k) * env;
                col[i] = CueKit.mix(GLOW, CORE, k);
            }
            FxGeometry.softStrand(b, cam, l, up, arc, wid, col, al);
            // Faint edge lines out to the four corners of the wedge's full tilt range.
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 and 1 are at the lowest tilt and 2 and 3 at the highest, each pair at
                // -SPREAD then +SPREAD, so they outline the wedge's full swing.
                double yaw = ((corner % 2 == 0) ? -1 : 1) * SPREAD;
                double p = ((corner < 2) ? -1 : 1) * PITCH;
                Vec3 d = f.scale(Math.cos(yaw) * Math.cos(p)).add(r.scale(Math.sin(yaw) * Math.cos(p)))
                        .add(0.0, Math.sin(p), 0.0);
                FxGeometry.segment(b, cam, l, up, origin, origin.add(d.scale(reach)), 0.012F, GLOW,
                        0.18F * env);
            }
            CueKit.sparkle(b, cam, l, up, origin, 0.07F, t * 0.2F, CORE, GLOW, env);
        }
    }

    /**
     * A tug-of-war bar between two players, coloured by side, with a marker at the session's
     * {@code bar} value in [-1, 1]. Only one instance per session draws it, via
     * {@link CueKit.SessionOnce}.
     */
    static final class WrestleBar extends CueBase {
        private static final int STARTER = 0xFF4FC3FF;
        private static final int JOINER = 0xFFFF6B6B;
        private static final int MARKER = 0xFFFFFFFF;
        private static final int BACK = 0xFF12161C;
        private static final double HALF = 0.5;
        private static final double THICK = 0.055;
        private static final int NODES = 21;

        /**
         * Key passed with "wrestle_bar" to SessionOnce, so one bar draws per session.
         */
        private final int session;
        private final boolean selfIsStarter;
        /**
         * Remembered across frames so the bar keeps its orientation inside the dead zone; starts
         * at -1.
         */
        private int starterSide = -1;
        private boolean draws = true;

        WrestleBar(EmoteCueContext ctx) {
            super(ctx, 0, true);
            this.session = ctx.sessionId();
            // Any side value other than "joiner", including a missing one, counts as starter.
            this.selfIsStarter = !"joiner".equals(ctx.param("side", "starter"));
        }

        @Override
        void update(EmoteCueContext ctx, int age) {
            this.draws = CueKit.SessionOnce.hold("wrestle_bar", session, this);
        }

        @Override
        void finish(EmoteCueContext ctx) {
            CueKit.SessionOnce.release("wrestle_bar", session, this);
        }

        private float barValue(EmoteCueContext ctx) {
            // A missing or unparsable bar value puts the marker at the centre; parsed values are
            // clamped to [-1, 1].
            String v = ctx.sessionParam("bar");
            if (v == null) return 0.0F;
            try {
                return Math.max(-1.0F, Math.min(1.0F, Float.parseFloat(v)));
            } catch (NumberFormatException e) {
                return 0.0F;
            }
        }

        private float env(EmoteCueContext ctx, float pt) {
            // Fade in over 5 ticks, with no fade-out of its own.
            return CueKit.clamp01(time(ctx, pt) / 5.0F) * wind(ctx, pt);
        }

        /** Screen-space direction toward the starter's end; the side only flips past a dead zone. */
        private Vec3 starterDir(EmoteCueContext ctx, float pt, Vector3f l) {
            Vec3 sr = CueKit.screenRight(l);
            Vec3 self = ctx.anchor("chest", pt);
            // The other player is taken as self reflected through the "between" anchor.
            Vec3 other = ctx.anchor("between", pt).scale(2.0).subtract(self);
            // s2j points from the starter to the joiner whichever side this player is on.
            Vec3 s2j = selfIsStarter ? other.subtract(self) : self.subtract(other);
            // s is positive when the joiner lies toward screen-left of the starter, so the starter
            // end goes to screen-right; a |s| of 0.25 or less keeps the previous side and stops
            // the bar flipping when the players line up with the view.
            double s = -s2j.dot(sr);
            if (s > 0.25) {
                starterSide = 1;
            } else if (s < -0.25) {
                starterSide = -1;
            }
            return sr.scale(starterSide);
        }

        /** Width profile with rounded caps at both ends of x in [-1, 1]. */
        private double capsule(double x) {
            double cap = 0.11;
            // Width is 1 for |x| up to 0.89 and rounds off to 0 at |x| = 1; at |x| = 0.945, over =
            // 0.5 and the width is 0.866.
            double over = Math.max(0.0, Math.abs(x) - (1.0 - cap)) / cap;
            return Math.sqrt(Math.max(0.0, 1.0 - over * over));
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            if (!draws) return;
            float env = env(ctx, pt);
            if (env <= 0.003F) return;
            Vec3 c = ctx.anchor(pt).add(0.0, 0.45, 0.0);
            Vec3 d = starterDir(ctx, pt, l);
            // A dark backing slightly larger than the bar itself.
            Vec3[] pts = new Vec3[NODES];
            float[] wid = new float[NODES];
            float[] al = new float[NODES];
            int[] col = new int[NODES];
            for (int i = 0; i < NODES; i++) {
                double x = -1.0 + 2.0 * i / (NODES - 1.0);
                // The backing reaches 0.53 each side against the bar's 0.5, and is 0.17 wide
                // against 0.11.
                pts[i] = c.add(d.scale(x * 0.53));
                wid[i] = (float) ((THICK * 2.0 + 0.06) * capsule(x));
                al[i] = 0.6F * env;
                col[i] = BACK;
            }
            FxGeometry.strand(b, cam, l, up, pts, wid, col, al);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            if (!draws) return;
            float env = env(ctx, pt);
            if (env <= 0.003F) return;
            float bar = barValue(ctx);
            Vec3 c = ctx.anchor(pt).add(0.0, 0.45, 0.0);
            Vec3 d = starterDir(ctx, pt, l);
            Vec3[] pts = new Vec3[NODES];
            float[] wid = new float[NODES];
            float[] al = new float[NODES];
            int[] col = new int[NODES];
            for (int i = 0; i < NODES; i++) {
                double x = -1.0 + 2.0 * i / (NODES - 1.0);
                pts[i] = c.add(d.scale(x * HALF));
                wid[i] = (float) (THICK * 2.0 * capsule(x));
                // x = -1 is the joiner end and +1 the starter end; the colour switches between k
                // 0.4 and 0.6, that is x from -0.2 to 0.2.
                float k = CueKit.clamp01((float) (x * 0.5 + 0.5));
                col[i] = CueKit.mix(JOINER, STARTER, CueKit.smooth((k - 0.4F) / 0.2F));
                // The side currently ahead glows brighter.
                float winning = x > 0.0 ? Math.max(0.0F, bar) : Math.max(0.0F, -bar);
                al[i] = (0.6F + 0.35F * winning) * env;
            }
            FxGeometry.strand(b, cam, l, up, pts, wid, col, al);

            // At bar = 1 the marker sits on the starter end and at bar = -1 on the joiner end.
            Vec3 m = c.add(d.scale(bar * HALF));
            Vec3 su = CueKit.vec(up);
            FxGeometry.puff(b, cam, l, up, m.x, m.y, m.z, 0.16F, MARKER, bar >= 0.0F ? STARTER : JOINER,
                    0.45F * env, 14);
            // Two vertical segments along screen up: a wide faint glow, then a thin full-strength
            // core.
            FxGeometry.segment(b, cam, l, up, m.subtract(su.scale(0.1)), m.add(su.scale(0.1)), 0.09F, MARKER,
                    0.3F * env);
            FxGeometry.segment(b, cam, l, up, m.subtract(su.scale(0.09)), m.add(su.scale(0.09)), 0.035F, MARKER,
                    env);
            int lead = bar >= 0.0F ? STARTER : JOINER;
            CueKit.sparkle(b, cam, l, up, m.add(su.scale(0.12)), 0.05F, time(ctx, pt) * 0.2F, MARKER, lead,
                    0.8F * env);
        }
    }

    /**
     * A spinning, bobbing chevron marker that pops in over the anchor.
     */
    static final class TagMarker extends CueBase {
        private static final int CORE = 0xFFFFF7B0;
        private static final int GLOW = 0xFFFFE14D;

        TagMarker(EmoteCueContext ctx) {
            super(ctx, 0, true);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            // s scales both the size of the marker and the early-out test.
            float s = CueKit.backOut(t / 5.0F) * w;
            if (s <= 0.003F) return;

            // The marker bobs 0.04 either way around 0.25 above the anchor, with a period of about
            // 41.9 ticks.
            Vec3 c = ctx.anchor(pt).add(0.0, 0.25 + 0.04 * Math.sin(t * 0.15), 0.0);
            double spin = t * 0.08;
            // Horizontal axis spinning at 0.08 radians per tick; the arms spread along it.
            Vec3 h = new Vec3(Math.cos(spin), 0.0, Math.sin(spin));
            Vec3 bottom = c.add(0.0, -0.1 * s, 0.0);
            FxGeometry.puff(b, cam, l, up, c.x, c.y, c.z, 0.32F * s, GLOW, GLOW, 0.28F * w, 14);
            // Two arms meeting at the bottom point.
            for (int side = -1; side <= 1; side += 2) {
                // Arm tops sit 0.17 * s either side and 0.14 * s up, and the bottom point 0.1 * s
                // below centre, forming a V.
                Vec3 top = c.add(h.scale(0.17 * side * s)).add(0.0, 0.14 * s, 0.0);
                Vec3 mid = top.lerp(bottom, 0.5);
                // roll is horizontal and perpendicular to h, and both shards of every arm use it.
                Vec3 roll = h.cross(CueKit.UP);
                // Each arm is two shards that meet at its midpoint.
                FxGeometry.shard(b, cam, mid, top, 0.045F * s, roll, CORE, GLOW, 0.9F * w);
                FxGeometry.shard(b, cam, mid, bottom, 0.045F * s, roll, CORE, GLOW, 0.9F * w);
            }
            CueKit.sparkle(b, cam, l, up, bottom, 0.07F * s, (float) spin * 2.0F, 0xFFFFFFFF, GLOW, 0.85F * w);
        }
    }
}
