/*
 * Builds short emote effects for droplets, sprays, dust, confetti, crumbs, salt and snow, each as
 * a CueBase subclass with its own lifetime. Most cues roll their random offsets, velocities and
 * colours once in the constructor from ctx.random() and capture their anchor there. Each frame,
 * render and renderFog then recompute every position from elapsed time, so those cues keep no
 * per-frame state. TearDrops, SweatDrops and SaltSprinkle instead create particles in update(ctx,
 * age) on tick boundaries, and their render methods read that stored state back against
 * interpolated time. Every alpha is multiplied by the wind factor, and cues with an empty render
 * draw only in the fog pass.
 */
package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Droplet and spray cues: tears, sweat, sneezes, splashes, dust, confetti, crumbs, salt and snow.
 */
final class DropletCues {
    /**
     * Private so the class serves only as a holder for the nested cue types.
     */
    private DropletCues() {}

    /** Small cluster of tinted puffs that swell, rise and fade. */
    static final class PuffSmall extends CueBase {
        private final int color;
        private final Vec3 origin;
        /**
         * Seven puff offsets and whitening amounts are fixed at construction, so the cluster keeps
         * its shape from frame to frame instead of re-rolling.
         */
        private final Vec3[] off = new Vec3[7];
        private final float[] tint = new float[7];

        PuffSmall(EmoteCueContext ctx) {
            super(ctx, 12, false);
            // Reads the "color" key, or the fallback value when absent, and passes it through
            // CueKit.argb once so each frame reuses it.
            this.color = CueKit.argb(ctx.color("color", 0x00B8B8C0));
            this.origin = ctx.anchor(1);
            var r = ctx.random();
            for (int i = 0; i < off.length; i++) {
                // Each puff sits 0.04 to 0.13 out from the anchor in a random direction; the
                // offset is later scaled up as the cluster swells.
                off[i] = CueKit.randomUnit(r).scale(CueKit.range(r, 0.04f, 0.13f));
                // Up to 25 percent of each puff's colour is blended toward white, giving the
                // cluster uneven shading.
                tint[i] = CueKit.range(r, 0f, 0.25f);
            }
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            float grow = CueKit.outCubic(u);
            // Alpha falls off slightly faster than linear. With u at 0.5, 0.5^1.2 is about 0.435,
            // which gives roughly 0.27 before wind.
            float a = 0.62f * (float) Math.pow(1 - u, 1.2) * w;
            for (int i = 0; i < off.length; i++) {
                // At full growth each offset is stretched 3.2 times and lifted 0.12, so the
                // cluster both spreads and rises. The puff radius goes from 0.08 to 0.28.
                Vec3 p = origin.add(off[i].scale(1 + 2.2 * grow)).add(0, 0.12 * grow, 0);
                int c = CueKit.mix(color, 0xFFFFFFFF, tint[i]);
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, 0.08f + 0.2f * grow, c, c, a, 12);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {}
    }

    /** Tears that roll off below the eyes, fall under gravity and splash on the floor. */
    static final class TearDrops extends CueBase {
        /**
         * A new pair of tears appears every PERIOD ticks, one per eye.
         */
        private static final int CORE = 0xFFBFE6FF, GLOW = 0xFF7CC8FF, PERIOD = 10, MAX = 12;

        /**
         * born is the spawn tick, floor is the ground height found at spawn, and land is the tick
         * count from birth until floor contact (4 cling ticks plus the fall time).
         */
        private record Drop(Vec3 start, Vec3 fwd, int born, double floor, double land) {}

        private final List<Drop> drops = new ArrayList<>();

        TearDrops(EmoteCueContext ctx) {
            super(ctx, 20, true);
        }

        @Override
        void update(EmoteCueContext ctx, int age) {
            // Removes a drop once it is 8 ticks past landing, which is 2 ticks beyond the 6-tick
            // splash drawn in render.
            drops.removeIf(d -> age - d.born > d.land + 8);
            // A life of zero or less spawns without end. Otherwise spawning stops PERIOD ticks
            // before the end, so the last tears can fall before the cue ends.
            boolean spawning = !stopped() && (life <= 0 || age < life - PERIOD);
            // Spawning is skipped when the list already holds more than 10 drops. Since each spawn
            // adds 2, the list peaks at 12.
            if (!spawning || age % PERIOD != 0 || drops.size() > 10) return;
            Vec3 eyes = ctx.anchor(1), side = ctx.right(1), fwd = ctx.forward(1);
            // The floor is measured once per pair below the feet anchor, and the whole fall is
            // timed against that height.
            double floor = CueKit.groundY(ctx.anchor("feet", 1), 2.5);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 start = eyes.add(side.scale(0.065 * s)).add(fwd.scale(0.03));
                // y0 is where the cling phase ends: 4 ticks at 0.012 per tick gives 0.048 below
                // the start point.
                double y0 = start.y - 0.048;
                // Clamped to 0.05 so that a floor at or above the eyes still yields a positive,
                // nonzero fall time.
                double drop = Math.max(0.05, y0 - floor);
                // Positive root of 0.5·g·t² + 0.012·t = drop. This is the time to cover the drop
                // when starting with the 0.012 downward speed the cling phase ends with.
                double fall = (-0.012 + Math.sqrt(0.012 * 0.012 + 2 * CueKit.GRAVITY * drop)) / CueKit.GRAVITY;
                drops.add(new Drop(start, fwd, age, floor, 4 + fall));
            }
        }

        private static Vec3 pos(Drop d, double lt) {
            // For the first 4 ticks the tear slides straight down under the eye at a constant
            // 0.012 per tick.
            if (lt < 4) return d.start.add(0, -0.012 * lt, 0);
            // After the cling phase the tear is launched from the cling end point, with a 0.012
            // push along the stored forward and the same 0.012 downward speed, so the path has no
            // jump.
            return CueKit.ballistic(d.start.add(0, -0.048, 0), d.fwd.scale(0.012).add(0, -0.012, 0), 0, CueKit.GRAVITY, lt - 4);
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), w = wind(ctx, pt);
            for (Drop d : drops) {
                double lt = t - d.born;
                // Skips drops whose birth tick is later than the interpolated time.
                if (lt < 0) continue;
                if (lt < d.land) {
                    // Fades in over the first 2 ticks, so a new tear does not pop in at full
                    // opacity.
                    float a = CueKit.clamp01((float) lt / 2) * w;
                    Vec3 p = pos(d, lt);
                    FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, 0.07f, GLOW, GLOW, 0.30f * a, 10);
                    CueKit.teardrop(b, cam, p, CueKit.UP, 0.03f, CORE, GLOW, 0.9f * a);
                } else if (lt < d.land + 6) {
                    // k runs from 0 to 1 across the 6-tick splash window after landing.
                    float k = (float) ((lt - d.land) / 6);
                    Vec3 hit = pos(d, d.land);
                    // The splash uses the landing x and z but is pinned just above the measured
                    // floor, so it sits on the ground even when the computed y differs.
                    Vec3 base = new Vec3(hit.x, d.floor + 0.02, hit.z);
                    for (int i = 0; i < 4; i++) {
                        // Four droplets spaced a quarter turn apart. Adding born rotates each
                        // splash's pattern, so consecutive splashes do not line up.
                        double a = Math.PI * 2 * i / 4 + d.born;
                        // A horizontal part of 0.8 against a vertical part of 1 tilts each splash
                        // droplet about 51 degrees above horizontal.
                        Vec3 dir = new Vec3(Math.cos(a) * 0.8, 1.0, Math.sin(a) * 0.8).normalize();
                        Vec3 p = base.add(dir.scale(0.12 * CueKit.outCubic(k)));
                        FxGeometry.shard(b, cam, p, p.add(dir.scale(0.04)), 0.010f, CORE, GLOW, 0.8f * (1 - k) * w);
                    }
                }
            }
        }
    }

    /** Cone-jittered spray shards with a gust puff pushing forward and down. */
    static final class SneezeSpray extends CueBase {
        private static final int CORE = 0xFFF2FAFF, GLOW = 0xFFBEE6FF;
        private final Vec3 origin, fwd;
        private final Vec3[] vel = new Vec3[12];

        SneezeSpray(EmoteCueContext ctx) {
            super(ctx, 8, false);
            this.origin = ctx.anchor(1);
            Vec3 f = ctx.forward(1);
            // Tilts the aim downward by subtracting 0.18 from the y part before normalizing, so
            // the spray heads forward and slightly down.
            this.fwd = f.add(0, -0.18, 0).normalize();
            var r = ctx.random();
            // Twelve shard velocities fall within 25 degrees of that aim, with speeds between 0.25
            // and 0.4.
            for (int i = 0; i < vel.length; i++) vel[i] = CueKit.cone(r, fwd, Math.toRadians(25)).scale(CueKit.range(r, 0.25f, 0.4f));
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt);
            // 1 - u² stays bright early and drops late; at u = 0.5 the factor is 0.75.
            float a = (1 - u * u) * w;
            for (Vec3 v : vel) {
                Vec3 p = CueKit.ballistic(origin, v, 0.18, 0.02, t);
                // Each shard runs from 0.06 behind the droplet along its launch direction up to
                // the droplet, so it reads as a streak in the direction of travel.
                FxGeometry.shard(b, cam, p.subtract(v.normalize().scale(0.06)), p, 0.014f, GLOW, CORE, 0.85f * a);
            }
            // The gust puff travels from 0.15 to 0.6 along the tilted aim, easing out as it goes.
            Vec3 c = origin.add(fwd.scale(0.15 + 0.45 * CueKit.outCubic(u)));
            FxGeometry.puff(b, cam, l, up, c.x, c.y, c.z, 0.12f + 0.30f * CueKit.outCubic(u), CORE, GLOW, 0.35f * (1 - u) * w, 14);
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt), w = wind(ctx, pt), g = CueKit.outCubic(u);
            for (int i = 0; i < 3; i++) {
                // Three fog puffs are staggered 0.08 apart along the aim and step from 0.04 below
                // to 0.04 above the centre line.
                Vec3 c = origin.add(fwd.scale(0.18 + 0.4 * g + 0.08 * i)).add(0, 0.04 * i - 0.04, 0);
                FxGeometry.puff(b, cam, l, up, c.x, c.y, c.z, 0.10f + 0.22f * g, CORE, CORE, 0.32f * (1 - u) * w, 12);
            }
        }
    }

    /** A ring of dust puffs plus pebbles that hop and then skid along the ground. */
    static final class DustKick extends CueBase {
        private static final int DUST = 0xFFCDBB9A, PEBBLE = 0xFF8F7F68, PEBBLE_DARK = 0xFF5C5143;
        private final Vec3 origin;
        private final Vec3[] puffDir;
        private final float[] puffReach;
        private final Vec3[] pebbleVel = new Vec3[4];
        private final long seed;

        DustKick(EmoteCueContext ctx) {
            super(ctx, 14, false);
            Vec3 a = ctx.anchor(1);
            // The origin is snapped onto the ground found below the anchor, plus 0.05, so the dust
            // rises from the floor even when the anchor sits higher.
            this.origin = new Vec3(a.x, CueKit.groundY(a, 3) + 0.05, a.z);
            var r = ctx.random();
            // nextInt(5) gives 0 to 4, so 6 to 10 dust puffs are made.
            int n = 6 + r.nextInt(5);
            puffDir = new Vec3[n];
            puffReach = new float[n];
            for (int i = 0; i < n; i++) {
                // The puffs are spread evenly around the circle, each angle jittered by up to 0.3
                // radians so the ring looks uneven.
                double ang = Math.PI * 2 * i / n + CueKit.range(r, -0.3f, 0.3f);
                puffDir[i] = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                puffReach[i] = CueKit.range(r, 0.45f, 0.8f);
            }
            for (int i = 0; i < 4; i++) {
                double ang = r.nextDouble() * Math.PI * 2;
                // Pebbles leave in random horizontal directions at 0.06, with an upward speed from
                // 0.14 to 0.20.
                pebbleVel[i] = new Vec3(Math.cos(ang) * 0.06, CueKit.range(r, 0.14f, 0.20f), Math.sin(ang) * 0.06);
            }
            // A stored seed gives each pebble the same boulder shape in every frame.
            this.seed = r.nextLong();
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt);
            float roll = CueKit.outCubic(u);
            float a = 0.60f * (float) Math.pow(1 - u, 1.3) * w;
            for (int i = 0; i < puffDir.length; i++) {
                // Each puff starts 0.15 out and rolls out a further puffReach while rising from
                // 0.05 to 0.2 above the origin.
                Vec3 p = origin.add(puffDir[i].scale(0.15 + puffReach[i] * roll)).add(0, 0.05 + 0.15 * roll, 0);
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, 0.10f + 0.22f * roll, DUST, DUST, a, 12);
            }
            for (int i = 0; i < 4; i++) {
                // 2·vy/g is the time an arc launched upward at vy takes to return to its launch
                // height under constant GRAVITY.
                double land = 2 * pebbleVel[i].y / CueKit.GRAVITY;
                double lt = Math.min(t, land);
                Vec3 p = CueKit.ballistic(origin, pebbleVel[i], 0, CueKit.GRAVITY, lt);
                // After landing, the arc stays frozen at its landing point and the pebble slides
                // on horizontally at 30 percent of its launch speed.
                if (t > land) p = p.add(pebbleVel[i].x * (t - land) * 0.3, 0, pebbleVel[i].z * (t - land) * 0.3);
                // Clamps the pebble at origin height, so it never sinks below the ground.
                p = new Vec3(p.x, Math.max(origin.y, p.y), p.z);
                FxGeometry.boulder(b, cam, p.add(0, 0.025, 0), 0.03f, 0.025f, 0.03f, 0.3f, seed + i, t * 0.4 + i,
                        PEBBLE, PEBBLE_DARK, 0.95f * (1 - CueKit.smooth((u - 0.7f) / 0.3f)) * w);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {}
    }

    /** A pop of tumbling confetti foils. */
    static final class ConfettiBurst extends CueBase {
        /**
         * Foils take these colours in turn by index, so the 40 foils use each of the 5 colours 8
         * times.
         */
        private static final int[] COLORS = { 0xFFFF5C8A, 0xFFFFD84A, 0xFF4FC3FF, 0xFF7CF29A, 0xFFB98CFF };
        private static final int N = 40;
        private final Vec3 origin;
        private final Vec3[] vel = new Vec3[N], axis = new Vec3[N], spinAxis = new Vec3[N];
        private final float[] phase = new float[N], rate = new float[N];

        ConfettiBurst(EmoteCueContext ctx) {
            super(ctx, 50, false);
            this.origin = ctx.anchor(1);
            var r = ctx.random();
            for (int i = 0; i < N; i++) {
                // Confetti launches within 50 degrees of straight up, at speeds from 0.24 to 0.42.
                vel[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(50)).scale(CueKit.range(r, 0.24f, 0.42f));
                axis[i] = CueKit.randomUnit(r);
                spinAxis[i] = CueKit.randomUnit(r);
                // The random phase offsets both the spin angle and the sideways sway, so the foils
                // do not move in step.
                phase[i] = CueKit.range(r, 0, 6.28f);
                rate[i] = CueKit.range(r, 0.25f, 0.5f);
            }
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt);
            // Fading starts at u = 0.78. Once the result is almost zero, the early return skips
            // all 40 foils.
            float fade = (1 - CueKit.smooth((u - 0.78f) / 0.22f)) * w;
            if (fade <= 0.003f) return;
            Vec3 view = CueKit.viewDir(l, up);
            for (int i = 0; i < N; i++) {
                // The sideways sway ramps in over the first 8 ticks, so the foils leave the launch
                // point cleanly before they start to flutter.
                float flutter = CueKit.clamp01(t / 8);
                Vec3 p = CueKit.ballistic(origin, vel[i], 0.25, 0.01, t)
                        .add(0.16 * flutter * Math.sin(t * 0.3 + phase[i]), 0, 0.12 * flutter * Math.cos(t * 0.26 + phase[i]));
                // The foil's long axis spins about its own spin axis at that foil's rate.
                Vec3 along = CueKit.rotate(axis[i], spinAxis[i], t * rate[i] + phase[i]).normalize();
                Vec3 across = along.cross(spinAxis[i]);
                // When the long axis is nearly parallel to the spin axis their cross product
                // vanishes, so a vector built from UP is used instead.
                across = across.lengthSqr() < 1e-6 ? CueKit.UP.cross(along) : across.normalize();
                Vec3 normal = along.cross(across);
                // Brightness ranges from 0.55 when the foil is edge-on to the view up to 1.0 when
                // it faces the viewer, which makes the tumble flicker.
                float lit = 0.55f + 0.45f * (float) Math.abs(normal.dot(view));
                // Blends from black toward the foil colour by the brightness, darkening foils that
                // turn away.
                int col = CueKit.mix(0xFF000000, COLORS[i % COLORS.length], lit);
                // Moves back half of the 0.11 length, so the kite is centred on the foil position.
                CueKit.kite(b, cam, p.subtract(along.scale(0.055)), along, across, 0.11f, 0.07f, col, col, 0.97f * fade);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {}
    }

    /**
     * Water splash at the fishing landing point: droplets hop out of a small ring, and a central
     * puff and three rippling arcs spread across the surface.
     */
    static final class BobberSplash extends CueBase {
        private static final int CORE = 0xFFFFFFFF, GLOW = 0xFF8FD3FF;
        private final Vec3 origin;
        private final Vec3[] vel = new Vec3[12];
        private final float[] rippleAt = new float[3];

        BobberSplash(EmoteCueContext ctx) {
            super(ctx, 12, false);
            this.origin = FishingSpot.landing(ctx);
            var r = ctx.random();
            for (int i = 0; i < vel.length; i++) {
                double a = Math.PI * 2 * i / vel.length + CueKit.range(r, -0.2f, 0.2f);
                // Twelve droplets spaced around the circle with up to 0.2 radians of jitter, each
                // with 0.05 outward speed and 0.13 to 0.20 upward speed.
                vel[i] = new Vec3(Math.cos(a) * 0.05, CueKit.range(r, 0.13f, 0.20f), Math.sin(a) * 0.05);
            }
            // The ripple arcs start a third of a turn apart, each shifted by up to 1 radian.
            for (int i = 0; i < 3; i++) rippleAt[i] = (float) (Math.PI * 2 * i / 3 + r.nextFloat());
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt);
            float a = (1 - u) * w;
            for (Vec3 v : vel) {
                // Each droplet starts from a ring twice its horizontal velocity out, which is 0.1
                // from the centre.
                Vec3 p = CueKit.ballistic(origin.add(v.x * 2, 0, v.z * 2), v, 0, CueKit.GRAVITY, t);
                // A droplet that has fallen back below the landing height is hidden instead of
                // being drawn under the water.
                if (p.y < origin.y) continue;
                // The tail is the droplet's position 0.8 ticks earlier, clamped to the launch, so
                // each drop draws as a short streak.
                Vec3 q = CueKit.ballistic(origin.add(v.x * 2, 0, v.z * 2), v, 0, CueKit.GRAVITY, Math.max(0, t - 0.8));
                FxGeometry.shard(b, cam, q, p, 0.014f, GLOW, CORE, 0.9f * a);
            }
            float g = CueKit.outCubic(u);
            FxGeometry.puff(b, cam, l, up, origin.x, origin.y + 0.1 + 0.15 * g, origin.z, 0.15f + 0.22f * g,
                    CORE, GLOW, 0.45f * a, 14);
            for (int i = 0; i < 3; i++) {
                // The three rings sit 0.1 apart in radius and each grows by 0.5 as the splash
                // eases out.
                float rad = 0.15f + 0.5f * g + i * 0.1f;
                FxGeometry.ringArc(b, cam, origin.x, origin.y + 0.02, origin.z, rad, 0.05f,
                        rippleAt[i], rippleAt[i] + 1.8, GLOW, 0.4f * a, 10);
            }
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt), w = wind(ctx, pt), g = CueKit.outCubic(u);
            FxGeometry.puff(b, cam, l, up, origin.x, origin.y + 0.12 + 0.2 * g, origin.z, 0.16f + 0.25f * g,
                    CORE, CORE, 0.4f * (1 - u) * w, 14);
        }
    }

    /** A few tumbling crumbs dropping from the mouth. */
    static final class MunchCrumbs extends CueBase {
        private static final int CRUMB = 0xFFE8D3A8, CRUMB_DARK = 0xFFB89F72;
        private final Vec3 origin;
        private final Vec3[] vel = new Vec3[5];
        private final long seed;

        MunchCrumbs(EmoteCueContext ctx) {
            super(ctx, 6, false);
            // Crumbs start 0.04 below the anchor.
            this.origin = ctx.anchor(1).add(0, -0.04, 0);
            Vec3 f = ctx.forward(1);
            var r = ctx.random();
            // Each crumb gets a small 0.02 push forward, up to 0.03 sideways jitter and a 0.01 to
            // 0.05 upward hop.
            for (int i = 0; i < vel.length; i++) vel[i] = f.scale(0.02).add(CueKit.range(r, -0.03f, 0.03f), CueKit.range(r, 0.01f, 0.05f), CueKit.range(r, -0.03f, 0.03f));
            this.seed = r.nextLong();
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt);
            // Crumbs stay opaque until u reaches 0.6 and fade over the remaining 40 percent.
            float a = (1 - CueKit.smooth((u - 0.6f) / 0.4f)) * w;
            for (int i = 0; i < vel.length; i++) {
                Vec3 p = CueKit.ballistic(origin, vel[i], 0, CueKit.GRAVITY, t);
                // Crumb sizes cycle through 0.022, 0.029 and 0.036 by index.
                float s = 0.022f + 0.007f * (i % 3);
                FxGeometry.boulder(b, cam, p, s, s * 0.8f, s, 0.35f, seed + i, t * 0.5 + i,
                        CRUMB, CRUMB_DARK, 0.95f * a);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {}
    }

    /** A bead of sweat at the temple plus droplets flicked off to alternating sides. */
    static final class SweatDrops extends CueBase {
        private static final int CORE = 0xFFDFF3FF, GLOW = 0xFF8FD3FF;
        private final int[] flickAt;
        private final Vec3[] flickStart;
        private final Vec3[] flickVel;

        SweatDrops(EmoteCueContext ctx) {
            super(ctx, 20, false);
            // One flick per 6 ticks of life, clamped to between 2 and 6; a life of 20 gives 3.
            int n = Math.max(2, Math.min(6, life / 6));
            flickAt = new int[n];
            flickStart = new Vec3[n];
            flickVel = new Vec3[n];
            // Flicks start at tick 2 and are spaced max(3, (life - 8) / n) apart. A life of 20
            // with 3 flicks gives ticks 2, 6 and 10.
            for (int i = 0; i < n; i++) flickAt[i] = 2 + i * Math.max(3, (life - 8) / n);
        }

        @Override
        void update(EmoteCueContext ctx, int age) {
            for (int i = 0; i < flickAt.length; i++) {
                // A flick is set only on its exact tick. If the cue has stopped by then, its slot
                // stays null and render skips it.
                if (flickAt[i] != age || stopped()) continue;
                // Flicks alternate sides: even indices go right and odd indices go left.
                int s = i % 2 == 0 ? 1 : -1;
                Vec3 side = ctx.right(1).scale(s);
                // Each flick starts 0.27 to the side of the anchor and 0.05 up, sampled at the
                // tick position.
                flickStart[i] = ctx.anchor(1).add(side.scale(0.27)).add(0, 0.05, 0);
                flickVel[i] = side.scale(0.07).add(0, 0.07, 0);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt);
            Vec3 head = ctx.anchor(pt);
            // The bead follows the head at the interpolated partial tick and slides 0.15 down the
            // temple over the cue's life.
            Vec3 temple = head.add(ctx.right(pt).scale(0.28)).add(ctx.forward(pt).scale(0.06))
                    .add(0, 0.12 - 0.15 * u, 0);
            // The bead pops in with a back-out ease over 4 ticks and shrinks away after u reaches
            // 0.8.
            float bead = CueKit.backOut(t / 4) * (1 - CueKit.smooth((u - 0.8f) / 0.2f)) * w;
            CueKit.teardrop(b, cam, temple, CueKit.UP, 0.05f * bead, CORE, GLOW, 0.9f * bead);
            for (int i = 0; i < flickAt.length; i++) {
                if (flickStart[i] == null) continue;
                float lt = t - flickAt[i];
                // Each flicked drop is drawn for 10 ticks after its flick tick and fades linearly
                // over that time.
                if (lt < 0 || lt > 10) continue;
                Vec3 p = CueKit.ballistic(flickStart[i], flickVel[i], 0, CueKit.GRAVITY, lt);
                Vec3 v = flickVel[i].add(0, -CueKit.GRAVITY * lt, 0);
                // The tail points opposite the current velocity. At the apex, where velocity is
                // about zero, it falls back to UP.
                Vec3 tail = v.lengthSqr() < 1e-8 ? CueKit.UP : v.normalize().scale(-1);
                CueKit.teardrop(b, cam, p, tail, 0.025f, CORE, GLOW, 0.85f * (1 - lt / 10) * w);
            }
        }
    }

    /** Head flash plus a starburst of streaks blasting upward. */
    static final class MindBlownPuff extends CueBase {
        private static final int CORE = 0xFFFFFFFF, GLOW = 0xFFB98CFF;
        private final Vec3 origin;
        private final Vec3[] puff = new Vec3[8];
        private final Vec3[] streak = new Vec3[10];

        MindBlownPuff(EmoteCueContext ctx) {
            super(ctx, 10, false);
            this.origin = ctx.anchor(1);
            var r = ctx.random();
            // Puff directions lie within 70 degrees of up and streaks within 80 degrees, so the
            // streaks fan out slightly wider.
            for (int i = 0; i < puff.length; i++) puff[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(70));
            for (int i = 0; i < streak.length; i++) streak[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(80));
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt), g = CueKit.outCubic(u);
            // A flash at the head for the first 3 ticks, fading linearly to zero.
            if (t < 3) CueKit.flash(b, cam, l, up, origin, 0.45f, CORE, 0.65f * (1 - t / 3) * w, ctx);
            for (Vec3 d : puff) {
                Vec3 p = origin.add(d.scale(0.10 + 0.6 * g));
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, 0.08f + 0.17f * g, CORE, GLOW, 0.6f * (1 - u) * w, 12);
            }
            for (Vec3 d : streak) {
                Vec3 head = origin.add(d.scale(0.15 + 0.9 * g));
                // The tail trails the head by 0.35·(1 - u) + 0.04, so streaks shrink from 0.39
                // long to 0.04 as the burst finishes.
                Vec3 tail = head.subtract(d.scale(0.35 * (1 - u) + 0.04));
                // Streak width narrows to 40 percent of its start by the end of the life.
                CueKit.streak(b, cam, l, up, tail, head, 0.045f * (1 - 0.6f * u), CORE, GLOW, (1 - u * u) * w);
            }
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt), w = wind(ctx, pt), g = CueKit.outCubic(u);
            // The fog pass uses only the first 5 of the 8 puff directions.
            for (int i = 0; i < 5; i++) {
                Vec3 p = origin.add(puff[i].scale(0.12 + 0.45 * g));
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, 0.10f + 0.20f * g, 0xFFEDE4FF, 0xFFEDE4FF, 0.35f * (1 - u) * w, 12);
            }
        }
    }

    /** Salt grains sprinkled from the hand, each falling for a short life. */
    static final class SaltSprinkle extends CueBase {
        private static final int SALT = 0xFFFFFFFF, SALT_DARK = 0xFFC9CCD6, GLINT = 0xFFE6F2FF;
        /**
         * Grains are kept in a ring of MAX slots; each grain is drawn for GRAIN_LIFE ticks after
         * its birth.
         */
        private static final int MAX = 28, GRAIN_LIFE = 14;

        private final Vec3[] start = new Vec3[MAX], vel = new Vec3[MAX];
        private final int[] born = new int[MAX];
        /**
         * next is the ring slot the next grain writes into.
         */
        private int next;
        private final long seed;

        SaltSprinkle(EmoteCueContext ctx) {
            super(ctx, 20, true);
            this.seed = ctx.random().nextLong();
            // Marks every slot as born long ago, so unused slots fail the lifetime check.
            Arrays.fill(born, Integer.MIN_VALUE / 2);
        }

        @Override
        void update(EmoteCueContext ctx, int age) {
            // Spawning runs without end for a life of zero or less; otherwise it stops 6 ticks
            // before the end so the last grains can fall.
            boolean spawning = !stopped() && (life <= 0 || age < life - 6);
            if (!spawning) return;
            Vec3 hand = ctx.anchor(1);
            var r = ctx.random();
            // Two grains per tick fill the 28 slots in 14 ticks, equal to GRAIN_LIFE, so a slot is
            // overwritten about when its old grain expires.
            for (int k = 0; k < 2; k++) {
                int i = next;
                next = (next + 1) % MAX;
                start[i] = hand.add(CueKit.range(r, -0.03f, 0.03f), -0.03, CueKit.range(r, -0.03f, 0.03f));
                // Grains leave with up to 0.012 sideways drift and 0 to 0.02 downward speed.
                vel[i] = new Vec3(CueKit.range(r, -0.012f, 0.012f), CueKit.range(r, -0.02f, 0f),
                        CueKit.range(r, -0.012f, 0.012f));
                born[i] = age;
            }
        }

        private float fade(float lt, float w) {
            // Linear fade over the grain's life; at lt = 7 the factor is half the wind value.
            return (1 - lt / GRAIN_LIFE) * w;
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            // Each grain is a tiny tumbling boulder.
            float t = time(ctx, pt), w = wind(ctx, pt);
            for (int i = 0; i < MAX; i++) {
                float lt = t - born[i];
                if (start[i] == null || lt < 0 || lt > GRAIN_LIFE) continue;
                // Passes 0.03 where the other cues pass CueKit.GRAVITY.
                Vec3 p = CueKit.ballistic(start[i], vel[i], 0, 0.03, lt);
                FxGeometry.boulder(b, cam, p, 0.012f, 0.012f, 0.012f, 0.05f, seed + i, lt * 0.6,
                        SALT, SALT_DARK, 0.95f * fade(lt, w));
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            // Every fourth grain also gets a sparkle.
            float t = time(ctx, pt), w = wind(ctx, pt);
            // Steps by 4, so slots 0, 4, …, 24 (seven of the 28) get a sparkle on top of their
            // boulder.
            for (int i = 0; i < MAX; i += 4) {
                float lt = t - born[i];
                if (start[i] == null || lt < 0 || lt > GRAIN_LIFE) continue;
                Vec3 p = CueKit.ballistic(start[i], vel[i], 0, 0.03, lt);
                CueKit.sparkle(b, cam, l, up, p, 0.03f, lt * 0.5f, SALT, GLINT, 0.8f * fade(lt, w));
            }
        }
    }

    /** A spray of droplets arcing up from the anchor. */
    static final class SplashDroplets extends CueBase {
        private static final int CORE = 0xFFFFFFFF, GLOW = 0xFF8FD3FF;
        private final Vec3 origin;
        private final Vec3[] vel = new Vec3[12];

        SplashDroplets(EmoteCueContext ctx) {
            super(ctx, 10, false);
            this.origin = ctx.anchor(1);
            var r = ctx.random();
            // Droplets leave within 62 degrees of up at speeds from 0.14 to 0.24.
            for (int i = 0; i < vel.length; i++) vel[i] = CueKit.cone(r, CueKit.UP, Math.toRadians(62)).scale(CueKit.range(r, 0.14f, 0.24f));
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt);
            for (Vec3 v0 : vel) {
                Vec3 p = CueKit.ballistic(origin, v0, 0.02, CueKit.GRAVITY, t);
                Vec3 v = v0.add(0, -CueKit.GRAVITY * t, 0);
                // The tail points back along the current velocity and falls back to UP at the
                // apex, where velocity is about zero.
                Vec3 tail = v.lengthSqr() < 1e-8 ? CueKit.UP : v.normalize().scale(-1);
                CueKit.teardrop(b, cam, p, tail, 0.024f, CORE, GLOW, 0.9f * (1 - u * u) * w);
            }
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt), w = wind(ctx, pt), g = CueKit.outCubic(u);
            // The fog puff rises 0.1 and widens from 0.12 to 0.32 as u eases out.
            FxGeometry.puff(b, cam, l, up, origin.x, origin.y + 0.1 * g, origin.z, 0.12f + 0.20f * g,
                    CORE, CORE, 0.35f * (1 - u) * w, 12);
        }
    }

    /** A snowy puff with a few glinting flakes drifting outward. */
    static final class SnowBurst extends CueBase {
        private static final int CORE = 0xFFFFFFFF, GLOW = 0xFFCFEFFF;
        private final Vec3 origin;
        private final Vec3[] puff = new Vec3[7];
        private final Vec3[] flake = new Vec3[10];
        private final float[] flakeSize = new float[10];

        SnowBurst(EmoteCueContext ctx) {
            super(ctx, 12, false);
            this.origin = ctx.anchor(1);
            var r = ctx.random();
            // Puff offsets of 0.05 to 0.14 are stretched up to 3.5 times in the fog pass.
            for (int i = 0; i < puff.length; i++) puff[i] = CueKit.randomUnit(r).scale(CueKit.range(r, 0.05f, 0.14f));
            for (int i = 0; i < flake.length; i++) {
                // Each flake is given a random direction and a speed from 0.08 to 0.16, plus a
                // glint size from 0.05 to 0.08.
                flake[i] = CueKit.randomUnit(r).scale(CueKit.range(r, 0.08f, 0.16f));
                flakeSize[i] = CueKit.range(r, 0.05f, 0.08f);
            }
        }

        @Override
        public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt), u = progress(ctx, pt), w = wind(ctx, pt);
            for (int i = 0; i < flake.length; i++) {
                Vec3 p = CueKit.ballistic(origin, flake[i], 0.15, 0.006, t);
                // Flakes shrink to 60 percent of their size over the life, and adding i offsets
                // each flake's glint spin.
                CueKit.glint(b, cam, l, up, p, flakeSize[i] * (1 - 0.4f * u), t * 0.15f + i, CORE, GLOW,
                        (1 - u * u) * w, 6, 1);
            }
        }

        @Override
        public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            float u = progress(ctx, pt), w = wind(ctx, pt), g = CueKit.outCubic(u);
            for (Vec3 d : puff) {
                Vec3 p = origin.add(d.scale(1 + 2.5 * g));
                // Alpha falls off slightly faster than linear. At u = 0.5 it is about 0.70 ×
                // 0.406, or roughly 0.28.
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, 0.10f + 0.24f * g, CORE, CORE, 0.70f * (float) Math.pow(1 - u, 1.3) * w, 12);
            }
        }
    }
}
