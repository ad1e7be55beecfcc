/*
 * Defines ten short contact cues that all extend CueBase and share one pattern. Each constructor
 * fixes the anchor and rolls every random direction, length and spin once at spawn from
 * ctx.random(), so the shape stays stable from frame to frame. Each render, and renderFog where
 * present, rebuilds the geometry from scratch every frame from time (ticks elapsed), progress u (0
 * to 1 over the cue's life) and wind w (1 until stopped, then easing to 0). The value passed to
 * super as the fallback is the life in ticks only when ctx.duration() is not positive; all of them
 * pass persistent as false.
 */
package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Short bursts that mark a moment of contact.
 *
 * <p>They share one style: a fast vector flash, a few streaks or slivers
 * shooting outward, and (where the action meets a surface) a soft dust bloom.
 */
final class ContactCues {

    /**
     * Holder for the nested cue classes only; it has no instances.
     */
    private ContactCues() {}

    /** Spark burst: a flash, a spray of streaks flying outward and a few spinning sparkles. */
    static final class SparkBurst extends CueBase {
        private static final int CORE = 0xFFFFF4D6;
        private static final int GLOW = 0xFFFFC94A;
        private static final int ACCENT = 0xFFFF8A3D;
        private final Vec3 origin;
        private final Vec3[] dir;
        private final float[] reach;
        private final float[] len;
        private final float[] wid;
        /**
         * Per-streak end colour, fixed at spawn so a streak keeps its colour across frames.
         */
        private final int[] tint;
        private final Vec3[] starDir;
        private final float[] starReach;
        private final float[] starSize;
        private final float[] starSpin;

        SparkBurst(EmoteCueContext ctx) {
            super(ctx, 8, false);
            origin = ctx.anchor(1.0F);
            RandomSource r = ctx.random();
            // Rolls 12 to 16 streaks; with 12, indices 0, 3, 6 and 9 take ACCENT and the other
            // eight take GLOW.
            int n = 12 + r.nextInt(5);
            dir = new Vec3[n];
            reach = new float[n];
            len = new float[n];
            wid = new float[n];
            tint = new int[n];
            for (int i = 0; i < n; i++) {
                dir[i] = CueKit.randomUnit(r);
                reach[i] = CueKit.range(r, 0.55F, 1.05F);
                len[i] = CueKit.range(r, 0.22F, 0.38F);
                wid[i] = CueKit.range(r, 0.035F, 0.055F);
                tint[i] = i % 3 == 0 ? ACCENT : GLOW;
            }
            starDir = new Vec3[6];
            starReach = new float[6];
            starSize = new float[6];
            starSpin = new float[6];
            for (int i = 0; i < 6; i++) {
                starDir[i] = CueKit.randomUnit(r);
                starReach[i] = CueKit.range(r, 0.25F, 0.5F);
                starSize[i] = CueKit.range(r, 0.09F, 0.15F);
                starSpin[i] = CueKit.range(r, -0.4F, 0.4F);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt);
            float w = wind(ctx, pt);
            // The flash lives only for the first three ticks and dims linearly, for example t =
            // 1.5 gives alpha 0.35 * w. With the fallback life of 8, progress is time / 7, so u
            // reaches 1 at age 8.
            if (t < 3.0F) CueKit.flash(b, cam, l, up, origin, 0.45F, CORE, 0.7F * (1 - t / 3.0F) * w, ctx);
            float travel = CueKit.outCubic(u);
            // Alpha falls slowly at first and then faster: 1 at u = 0, 0.75 at u = 0.5, and 0 at u
            // = 1.
            float fade = (1 - u * u) * w;
            for (int i = 0; i < dir.length; i++) {
                // The 0.05 offset keeps the head off the origin at u = 0, so every streak starts
                // with some length even before travel grows.
                Vec3 head = origin.add(dir[i].scale(reach[i] * travel + 0.05));
                // The tail trails the head by len * (1 - u) + 0.04. At u = 0 a 0.3 streak runs
                // from 0.05 back to -0.29, crossing the origin; by u = 1 only the 0.04 stub is
                // left.
                Vec3 tail = head.subtract(dir[i].scale(len[i] * (1 - u) + 0.04));
                CueKit.streak(b, cam, l, up, tail, head, wid[i] * (1 - 0.75F * u), CORE, tint[i], fade);
            }
            for (int i = 0; i < 6; i++) {
                Vec3 c = origin.add(starDir[i].scale(starReach[i] * CueKit.outQuad(u)));
                // The sine term pulses each sparkle between 0.5 and 1.0 of its shrinking size, and
                // the + i offsets the phase so the six sparkles don't pulse in step.
                float s = starSize[i] * (1 - u) * (0.75F + 0.25F * (float) Math.sin(t * 1.7F + i));
                CueKit.sparkle(b, cam, l, up, c, s, starSpin[i] * t, CORE, GLOW, fade);
            }
        }
    }

    /** Knuckle flash: a flash and glint with four diagonal streaks on impact. */
    static final class KnuckleFlash extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFF9FD8FF;
        private final Vec3 origin;
        private final float spin;

        KnuckleFlash(EmoteCueContext ctx) {
            super(ctx, 5, false);
            origin = ctx.anchor(1.0F);
            // A spin roll taken once at spawn. It turns the glint and also tilts the four streaks
            // below by up to about 0.63 rad.
            spin = CueKit.range(ctx.random(), 0, (float) Math.PI);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt);
            float w = wind(ctx, pt);
            CueKit.flash(b, cam, l, up, origin, 0.32F, CORE, 0.6F * (1.0F - u) * w, ctx);
            // Because progress is clamped to 0..1, the sqrt(1 - u) factor never sees a negative
            // value; it shrinks the glint to zero exactly as the life ends.
            float size = 0.34F * CueKit.backOut(t / 2) * (float) Math.sqrt(1 - u);
            CueKit.glint(b, cam, l, up, origin, size, spin, CORE, GLOW, (1.0F - u * u) * w, 6, 0.5F);
            Vec3 sr = CueKit.screenRight(l);
            Vec3 su = CueKit.vec(up);
            for (int k = 0; k < 4; k++) {
                // Aims the four streaks at 45, 135, 225 and 315 degrees in the screen plane built
                // from screenRight and up, plus the small spin offset, so they always form an X
                // facing the camera.
                double a = Math.PI / 4 + k * Math.PI / 2 + spin * 0.2;
                Vec3 d = sr.scale(Math.cos(a)).add(su.scale(Math.sin(a)));
                float out = 0.12F + 0.34F * CueKit.outCubic(u);
                Vec3 head = origin.add(d.scale(out));
                // The floor of 0.05 keeps the tail clear of the centre. At u = 0 the streak runs
                // 0.05 to 0.12; at u = 1 tail and head both sit at 0.46, just as its alpha reaches
                // 0.
                Vec3 tail = origin.add(d.scale(Math.max(0.05F, out - 0.2F * (1 - u))));
                CueKit.streak(b, cam, l, up, tail, head, 0.04F * (1 - 0.6F * u), CORE, GLOW, (1 - u) * w);
            }
        }
    }

    /** Finger burst: two small fans of slivers spreading outward from the anchor. */
    static final class FingerBurst extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFFD36B;
        private final Vec3 origin;
        private final Vec3[] blades = new Vec3[10];

        FingerBurst(EmoteCueContext ctx) {
            super(ctx, 10, false);
            origin = ctx.anchor(1.0F);
            Vec3 f = ctx.forward(1.0F);
            // Forward and right are sampled once, so the fans keep the orientation the entity had
            // at spawn.
            Vec3 r = ctx.right(1.0F);
            // Two fan centers; each fan spreads five blades 20deg apart around its center.
            Vec3[] centers = {
                f.scale(0.55).add(CueKit.UP.scale(0.75)).add(r.scale(0.35)).normalize(),
                f.scale(0.55).add(CueKit.UP.scale(-0.35)).add(r.scale(0.75)).normalize()
            };
            for (int fan = 0; fan < 2; fan++) {
                Vec3 c = centers[fan];
                // The rotation axis is perpendicular to both the fan centre and forward. When they
                // are nearly parallel the cross product vanishes, so it falls back to UP rather
                // than normalising a near-zero vector.
                Vec3 axis = c.cross(f);
                axis = axis.lengthSqr() < 1.0e-6 ? CueKit.UP : axis.normalize();
                for (int k = 0; k < 5; k++) {
                    // Offsets of -40, -20, 0, 20 and 40 degrees. Blade index fan * 5 + k puts each
                    // fan's middle blade at index 2 and 7.
                    double a = Math.toRadians(-40 + 20 * k);
                    blades[fan * 5 + k] = CueKit.rotate(c, axis, a).normalize();
                }
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            // Scaling u by 1.6 and capping at 1 means the blades reach full length by u = 0.625
            // and then hold there while they fade.
            float grow = CueKit.outCubic(Math.min(1.0F, u * 1.6F));
            float fade = (1 - u) * w;
            for (int i = 0; i < blades.length; i++) {
                // Tapers each fan by position: the middle blade (i % 5 == 2) is full length, its
                // neighbours 0.85, the outer pair 0.68.
                float lenScale = (i % 5 == 2) ? 1.0F : (i % 5 == 1 || i % 5 == 3) ? 0.85F : 0.68F;
                Vec3 tail = origin.add(blades[i].scale(0.06 + 0.12 * grow));
                // At full growth the middle blade spans 0.18 to 0.60 from the anchor and an outer
                // blade spans 0.18 to 0.44.
                Vec3 head = origin.add(blades[i].scale(0.10 + 0.50 * grow * lenScale));
                CueKit.streak(b, cam, l, up, tail, head, 0.045F * (1 - 0.5F * u), CORE, GLOW, fade);
            }
        }
    }

    /** Snap spark: three short forked bolts crackling upward from the anchor, with a small glint. */
    static final class SnapSpark extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFA8E6FF;
        private final Vec3 origin;
        private final Vec3[] dir = new Vec3[3];
        private final float[] len = new float[3];
        private final long seed;

        SnapSpark(EmoteCueContext ctx) {
            super(ctx, 4, false);
            origin = ctx.anchor(1.0F);
            RandomSource r = ctx.random();
            for (int i = 0; i < 3; i++) {
                // Each bolt aims within 70 degrees of straight up, so the crackle always leans
                // upward whatever the facing.
                dir[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(70));
                len[i] = CueKit.range(r, 0.16F, 0.26F);
            }
            seed = r.nextLong();
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            float a = (1.0F - u * u) * w;
            // Adding the age changes the bolt seed once per tick, not per frame, so the crackle
            // re-jags every tick but holds steady between partial-tick frames.
            long crackle = seed + ctx.age();
            for (int i = 0; i < 3; i++) {
                Vec3 to = origin.add(dir[i].scale(len[i] * (0.6F + 0.4F * CueKit.outQuad(u * 2))));
                // The glow and core calls pass the same seed, endpoints and jag arguments and
                // differ only in width and colour, so the thin core is layered over the wider
                // glow. The i * 31 term gives each of the three bolts its own seed.
                FxGeometry.bolt(b, cam, l, up, origin, to, crackle + i * 31L, 0.014F, GLOW, a, 3, 0.05, 1.2);
                FxGeometry.bolt(b, cam, l, up, origin, to, crackle + i * 31L, 0.006F, CORE, a, 3, 0.05, 1.2);
            }
            // The glint angle is driven by the integer age, so it steps 0.7 rad per tick instead
            // of turning smoothly.
            CueKit.glint(b, cam, l, up, origin, 0.09F * (1.0F - u * 0.5F), ctx.age() * 0.7F, CORE, GLOW, a, 4, 1.0F);
        }
    }

    /** Chest burst: a ring of fast streaks bursting from the anchor, with dust rolling out at the feet. */
    static final class ChestBurst extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFFB25C;
        private static final int DUST = 0xFFCDBB9A;
        private final Vec3 origin;
        private final Vec3 ground;
        private final Vec3[] dir = new Vec3[12];
        private final float[] reach = new float[12];
        private final Vec3[] dust = new Vec3[6];

        ChestBurst(EmoteCueContext ctx) {
            super(ctx, 10, false);
            origin = ctx.anchor(1.0F);
            Vec3 feet = ctx.anchor("feet", 1.0F);
            // The dust plane sits 0.06 above the ground height found from the feet anchor within a
            // 2.0 search range, so the puffs roll along the ground instead of floating at foot
            // height.
            ground = new Vec3(feet.x, CueKit.groundY(feet, 2.0) + 0.06, feet.z);
            RandomSource r = ctx.random();
            for (int i = 0; i < 12; i++) {
                // Spaces the 12 streaks 30 degrees apart around the vertical axis, jittered by up
                // to 0.2 rad. The small random y before normalising tilts each streak slightly up
                // or down.
                double a = 2 * Math.PI * i / 12 + CueKit.range(r, -0.2F, 0.2F);
                dir[i] = new Vec3(Math.cos(a), CueKit.range(r, -0.15F, 0.15F), Math.sin(a)).normalize();
                reach[i] = CueKit.range(r, 0.5F, 0.9F);
            }
            for (int i = 0; i < 6; i++) {
                double a = 2 * Math.PI * i / 6 + CueKit.range(r, -0.4F, 0.4F);
                dust[i] = new Vec3(Math.cos(a), 0, Math.sin(a));
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            float travel = CueKit.outCubic(u);
            for (int i = 0; i < 12; i++) {
                Vec3 head = origin.add(dir[i].scale(0.10 + reach[i] * travel));
                Vec3 tail = head.subtract(dir[i].scale(0.30 * (1 - u) + 0.05));
                CueKit.streak(b, cam, l, up, tail, head, 0.05F * (1 - 0.6F * u), CORE, GLOW, (1 - u * u) * w);
            }
            // The flash shows only during the first 30 percent of progress, for example u = 0.15
            // gives alpha 0.275 * w.
            if (u < 0.3F) {
                CueKit.flash(b, cam, l, up, origin, 0.4F, CORE, 0.55F * (1 - u / 0.3F) * w, ctx);
            }
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            float roll = CueKit.outCubic(u);
            for (int i = 0; i < 6; i++) {
                // Each puff slides outward from 0.2 to 0.7 along its jittered ground direction and
                // lifts 0.08 as it grows.
                Vec3 p = ground.add(dust[i].scale(0.2 + 0.5 * roll)).add(0, 0.08 * roll, 0);
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z,
                        0.1F + 0.18F * roll, DUST, DUST, 0.55F * (1 - u) * w, 12);
            }
        }
    }

    /** Pat: three tiny motes rising from the anchor and two soft puffs spreading to either side. */
    static final class PatDust extends CueBase {
        private static final int DUST = 0xFFE9E2D4;
        private final Vec3 origin;
        private final Vec3 side;
        private final Vec3[] mote = new Vec3[3];

        PatDust(EmoteCueContext ctx) {
            super(ctx, 6, false);
            origin = ctx.anchor(1.0F);
            // The right vector is captured once, so the two side puffs spread along the axis the
            // entity faced at spawn.
            side = ctx.right(1.0F);
            RandomSource r = ctx.random();
            for (int i = 0; i < 3; i++) {
                // The three motes lift within 80 degrees of up and travel 0.08 to 0.30 from the
                // anchor.
                mote[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(80));
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            for (Vec3 d : mote) {
                Vec3 p = origin.add(d.scale(0.08 + 0.22 * CueKit.outQuad(u)));
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z,
                        0.022F, 0xFFFFFFFF, DUST, 0.7F * (1 - u) * w, 8);
            }
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            float grow = CueKit.outCubic(u);
            // s takes only -1 and +1, mirroring one puff to each side; the offset grows from 0.06
            // to 0.16.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 p = origin.add(side.scale(s * (0.06 + 0.10 * grow))).add(0, 0.05 * grow, 0);
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z,
                        0.05F + 0.09F * grow, DUST, DUST, 0.6F * (1 - u) * w, 12);
            }
        }
    }

    /** Clink: a small spray of shards arcing out of the anchor after a flash. */
    static final class ClinkSplash extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFFF0D6;
        private final Vec3 origin;
        private final Vec3[] vel = new Vec3[10];

        ClinkSplash(EmoteCueContext ctx) {
            super(ctx, 8, false);
            origin = ctx.anchor(1.0F);
            RandomSource r = ctx.random();
            for (int i = 0; i < vel.length; i++) {
                // Launch velocities lie within 75 degrees of up, with speeds of 0.10 to 0.19 per
                // tick.
                vel[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(75)).scale(CueKit.range(r, 0.10F, 0.19F));
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt);
            float w = wind(ctx, pt);
            if (t < 3.0F) CueKit.flash(b, cam, l, up, origin, 0.30F, CORE, 0.65F * (1 - t / 3.0F) * w, ctx);
            CueKit.glint(b, cam, l, up, origin, 0.30F * CueKit.backOut(t / 2) * (1 - u), 0.2F, CORE, GLOW, (1 - u) * w, 4, 1.0F);
            for (Vec3 v : vel) {
                Vec3 p = CueKit.ballistic(origin, v, 0.05, CueKit.GRAVITY, t);
                // Samples the same trajectory 0.6 ticks earlier, so p - q points along the shard's
                // current motion.
                Vec3 q = CueKit.ballistic(origin, v, 0.05, CueKit.GRAVITY, Math.max(0, t - 0.6));
                Vec3 d = p.subtract(q);
                // At t = 0 both samples take time 0 and coincide, so d falls back to the launch
                // velocity. This gives normalize a non-zero vector to work with.
                if (d.lengthSqr() < 1.0e-8) d = v;
                Vec3 tip = p.add(d.normalize().scale(0.07));
                FxGeometry.shard(b, cam, p, tip, 0.016F, CORE, GLOW, 0.9F * (1 - u * u) * w);
            }
        }
    }

    /** Beat: a quick ring of beat-lines radiating from the anchor. */
    static final class BeatLines extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFF9AE3FF;
        private final float spin;

        BeatLines(EmoteCueContext ctx) {
            super(ctx, 6, false);
            spin = CueKit.range(ctx.random(), 0, 0.6F);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            // Unlike the other cues, the centre is re-read from the anchor every frame, so the
            // ring follows a moving anchor instead of staying at the spawn point.
            Vec3 c = ctx.anchor(pt);
            Vec3 sr = CueKit.screenRight(l);
            Vec3 su = CueKit.vec(up);
            float inner = 0.5F + 0.5F * CueKit.outQuad(u);
            // At u = 0 each line spans 0.5 to 1.01 from the centre; by u = 1 it has moved out and
            // shortened to 1.0 to 1.06.
            float outer = inner + 0.45F * (1 - u) + 0.06F;
            for (int k = 0; k < 10; k++) {
                double a = spin + 2 * Math.PI * k / 10;
                // Multiplying the vertical part by 1.35 stretches the ring of ten lines into an
                // upright ellipse on screen.
                double cx = Math.cos(a), sy = Math.sin(a) * 1.35;
                Vec3 d = sr.scale(cx).add(su.scale(sy));
                CueKit.streak(b, cam, l, up, c.add(d.scale(inner)), c.add(d.scale(outer)), 0.035F, CORE, GLOW, (1 - u) * w);
            }
        }
    }

    /** Slam dust: a ring of puffs bursting at the anchor plus a few chunks kicked into the air. */
    static final class SlamDust extends CueBase {
        private static final int DUST = 0xFFD8CDB8;
        private static final int GLOW = 0xFFFFFFFF;
        private final Vec3 origin;
        private final Vec3[] puffDir = new Vec3[8];
        private final Vec3[] chipVel = new Vec3[8];
        private final Vec3[] chipRoll = new Vec3[8];

        SlamDust(EmoteCueContext ctx) {
            super(ctx, 10, false);
            origin = ctx.anchor(1.0F);
            RandomSource r = ctx.random();
            for (int i = 0; i < 8; i++) {
                double a = 2 * Math.PI * i / 8 + CueKit.range(r, -0.3F, 0.3F);
                // The y of -0.1 to 0.25 is added without normalising, so most puffs lean slightly
                // upward and travel a little farther than 1 unit per unit of spread.
                puffDir[i] = new Vec3(Math.cos(a), CueKit.range(r, -0.1F, 0.25F), Math.sin(a));
                chipVel[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(65)).scale(CueKit.range(r, 0.12F, 0.22F));
                chipRoll[i] = CueKit.randomUnit(r);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt);
            float w = wind(ctx, pt);
            if (t < 3.0F) CueKit.flash(b, cam, l, up, origin, 0.45F, GLOW, 0.6F * (1 - t / 3.0F) * w, ctx);
            // The main pass draws only the flash and glint; the puffs and the flying chips are
            // drawn in renderFog.
            CueKit.glint(b, cam, l, up, origin, 0.40F * CueKit.backOut(t / 2) * (1 - u), 0.0F, GLOW, DUST, (1 - u) * w, 4, 1.0F);
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt);
            float w = wind(ctx, pt);
            float roll = CueKit.outCubic(u);
            for (int i = 0; i < 8; i++) {
                Vec3 p = origin.add(puffDir[i].scale(0.12 + 0.55 * roll));
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z,
                        0.08F + 0.16F * roll, DUST, DUST, 0.60F * (1 - u) * w, 12);
                // Each chip follows its own launch arc. The tip points along the launch velocity
                // rather than the current motion, so chips hold a fixed orientation while they
                // fly.
                Vec3 c = CueKit.ballistic(origin, chipVel[i], 0.03, CueKit.GRAVITY, t);
                Vec3 tip = c.add(chipVel[i].normalize().scale(0.05));
                // The chipRoll vector is rolled once at spawn, so each chip's roll stays fixed
                // from frame to frame.
                FxGeometry.shard(b, cam, c, tip, 0.022F, chipRoll[i], DUST, 0xFF9C8F78, 0.9F * (1 - u) * w);
            }
        }
    }

    /** Tag: a bright pulse at the touch point with a small ring of sparkles. */
    static final class TagPop extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFFE14D;
        private final Vec3 origin;
        private final float spin;

        TagPop(EmoteCueContext ctx) {
            super(ctx, 8, false);
            origin = ctx.anchor(1.0F);
            spin = CueKit.range(ctx.random(), 0, 1.0F);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt);
            float w = wind(ctx, pt);
            // This flash lasts 2.5 ticks, slightly shorter than the 3-tick flash of the other
            // cues, and the glint's overshoot grows on the same 2.5-tick scale.
            if (t < 2.5F) CueKit.flash(b, cam, l, up, origin, 0.35F, CORE, 0.6F * (1 - t / 2.5F) * w, ctx);
            CueKit.glint(b, cam, l, up, origin, 0.32F * CueKit.backOut(t / 2.5F) * (1 - u), spin, CORE, GLOW, (1 - u * u) * w, 6, 0.55F);
            Vec3 sr = CueKit.screenRight(l);
            Vec3 su = CueKit.vec(up);
            for (int k = 0; k < 6; k++) {
                double a = spin + 2 * Math.PI * k / 6;
                // Six sparkles sit 60 degrees apart in the screen plane and ride outward from 0.12
                // to 0.50, so the ring always faces the camera.
                Vec3 p = origin.add(sr.scale(Math.cos(a)).add(su.scale(Math.sin(a))).scale(0.12 + 0.38 * CueKit.outCubic(u)));
                CueKit.sparkle(b, cam, l, up, p, 0.07F * (1 - u), t * 0.3F, CORE, GLOW, (1 - u) * w);
            }
        }
    }
}
