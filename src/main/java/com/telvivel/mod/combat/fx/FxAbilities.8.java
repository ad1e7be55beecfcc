package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FxAbilities {

    /** Blazing dash: six staggered flame tongues trailing behind the player. */
    private static void blazingDash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // Forward unit vector on the ground plane for this yaw in radians: yaw 0 gives (0, 1), so
        // +Z is straight ahead; (cos, sin) is the sideways axis.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // trail = 6 tongues strung out along the forward axis, receding behind you
        double cy = at.y + 1.0 * sc;
        for (int i = 0; i < 6; i++) {
            // Negative distance puts each tongue behind the player: tongue 0 sits 0.3·sc back,
            // tongue 5 sits 2.3·sc back, spaced 0.4·sc apart.
            double d = -(0.3 + i * 0.4) * sc;
            // Later tongues sit lower, shorter, wider and fainter; at i = 5 the height is 0.4·sc,
            // the width 0.70·sc and the alpha 0.3·fade, so every tongue stays visible.
            FxGeometry.flameTongue(b, cam, L, U, at.x + fx * d, cy - i * 0.05, at.z + fz * d,
                    (0.9f - i * 0.10f) * sc, (0.30f + i * 0.08f) * sc, s.glow(), s.accent(), (0.7f - i * 0.08f) * fade, age * 0.7f + i);
        }
        // Spark at chest height on the player marks the start of the trail.
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, 0.4f * sc, s.accent(), s.glow(), 0.8f * fade);
    }

    /** Eternal pyre: a column of flame rising around the player. */
    private static void eternalPyre(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The eased progress drives both rings; the flame column itself does not grow with p.
        float g = ease(p);
        // column of flames rising
        for (int layer = 0; layer < 5; layer++) {
            double y = at.y + layer * 0.7 * sc;
            for (int i = 0; i < 4; i++) {
                // Four tongues per layer sit a quarter turn apart, and each layer is turned 0.4
                // rad further so the column spirals instead of stacking in straight lines.
                double a = age * 0.12 + i * (Math.PI / 2) + layer * 0.4;
                // Radius narrows as the column rises, from 0.5·sc at the bottom layer to 0.26·sc
                // at layer 4; alpha drops from 0.8 to 0.4 along with it.
                double r = (0.5 - layer * 0.06) * sc;
                FxGeometry.flameTongue(b, cam, L, U, at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r,
                        1.0f * sc, 0.35f * sc, s.glow(), s.accent(), (0.8f - layer * 0.10f) * fade, age * 0.6f + i + layer);
            }
        }
        // crown ring
        FxGeometry.ring(b, cam, at.x, at.y + 3.4 * sc, at.z, (0.5f + g * 0.4f) * sc, 0.16f * sc, s.core(), 0.6f * fade, 32);
        // horizon ring racing out
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.6f + g * 1.4f) * sc, 0.24f * sc, s.accent(), (0.5f - g * 0.3f) * fade, 40);
    }

    /**
     * Inferno wall: a sheet of flame tongues rising ahead of the player, with a
     * bright line drawn along its base.
     */
    private static void wall(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // The tongues' height scales with g, so at p = 0 the wall starts with no height and rises
        // as the cast goes on.
        float g = ease(p);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Sideways axis, at right angles to the forward vector, used to spread the wall across.
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double dist = 3.4 * sc;
        // Seventeen tongues spaced 0.64·sc apart give a wall about 10.2·sc wide, centred 3.4·sc
        // ahead.
        for (int i = -8; i <= 8; i++) {
            double bx = at.x + fx * dist + lx * (i * 0.64 * sc);
            double bz = at.z + fz * dist + lz * (i * 0.64 * sc);
            // Outer tongues are slightly lower: the end ones at |i| = 8 reach 1.8·sc against
            // 2.2·sc in the middle, before scaling by g.
            float h = (2.2f - Math.abs(i) * 0.05f) * sc * g;
            FxGeometry.flameTongue(b, cam, L, U, bx, at.y + 0.1, bz, h, 0.42f * sc,
                    s.glow(), s.accent(), 0.85f * fade, age * 0.55f + i * 1.3f);
        }
        // The base line runs 5.4·sc out to each side, just past the outermost tongues at 5.12·sc.
        Vec3 lEnd = new Vec3(at.x + fx * dist + lx * 5.4 * sc, at.y + 0.08, at.z + fz * dist + lz * 5.4 * sc);
        Vec3 rEnd = new Vec3(at.x + fx * dist - lx * 5.4 * sc, at.y + 0.08, at.z + fz * dist - lz * 5.4 * sc);
        FxGeometry.segment(b, cam, L, U, lEnd, rEnd, 0.34f * sc, s.core(), 0.7f * fade);
    }

    /**
     * Astral Sun: a bright radiant star over the player with a circle of flame
     * rays and an expanding shockwave.
     */
    private static void sun(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);   // ripen: the core and rays grow with the cast
        double cy = at.y + 1.6 * sc;
        // the star core
        FxGeometry.spark(b, cam, L, U, at.x, cy, at.z, (0.8f + g * 2.0f) * sc, s.accent(), s.glow(), 0.9f * fade);
        // slowly turning rays
        int rays = 12;
        for (int i = 0; i < rays; i++) {
            double a = age * 0.14 + i * (2 * Math.PI / rays);
            // The rays' circle opens from 1.4·sc to 2.8·sc as g goes from 0 to 1.
            double r = (1.4f + g * 1.4f) * sc;
            double bx = at.x + Math.cos(a) * r, bz = at.z + Math.sin(a) * r;
            // each ray is a flame tongue on the circle around the core
            FxGeometry.flameTongue(b, cam, L, U, bx, cy - 0.6, bz, 1.2f * sc, 0.28f * sc,
                    s.glow(), s.accent(), 0.75f * fade, age * 0.6f + i);
        }
        // expanding shockwave
        FxGeometry.ring(b, cam, at.x, cy, at.z, (1.0f + g * 2.6f) * sc, 0.5f * sc, s.glow(), 0.5f * fade, 40);
    }

    /**
     * Whirlpool: a funnel of concentric rings narrowing to a drain at the
     * feet, motes riding the current down.
     */
    private static void whirlpool(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);   // grow: the funnel opens with the cast
        // funnel rings: a stack of wide-to-narrow bands, slowly tightening
        int rings = 7;
        for (int i = 0; i < rings; i++) {
            // rings must stay above 1 or this divides by zero; with 7 rings, t steps by 1/6.
            float t = (float) i / (rings - 1);          // 0 at top (wide) → 1 at drain (narrow)
            double y = at.y + (2.4 - t * 2.4) * sc;
            // The top ring has radius (6.1 + 0.8·g)·sc and the drain ring keeps 0.5·sc whatever g
            // is.
            float r = (0.5f + (1.0f - t) * (5.6f + g * 0.8f)) * sc;
            FxGeometry.ring(b, cam, at.x, y, at.z, r, 0.20f * sc, s.glow(), (0.7f - t * 0.3f) * fade, 48);
        }
        // motes spiralling down the funnel walls
        int motes = 22;
        for (int i = 0; i < motes; i++) {
            // Each mote loops its fall every 1/0.06 ≈ 16.7 age units; the i·0.11 offset staggers
            // the motes so they don't all fall together.
            float t = (float) ((age * 0.06f + i * 0.11f) % 1.0);
            // Subtracting t·6 winds each mote about one turn as it falls; the -age term turns the
            // whole swarm.
            double ang = -age * 0.25 + i * (2 * Math.PI / motes) - t * 6.0;   // spiral inward as it falls
            // Radius and height follow the same t, so motes run from 6.2·sc at the top down to
            // 0.4·sc at the drain, roughly along the funnel walls.
            double r = (5.8 * (1.0f - t) + 0.4) * sc;
            double y = at.y + (2.4 - t * 2.4) * sc;
            FxGeometry.spark(b, cam, L, U, at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r,
                    0.18f * sc, s.core(), s.glow(), (0.8f - t * 0.5f) * fade);
        }
        // pull indicator: ground ring
        FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (1.0f + g * 1.6f) * sc, 0.34f * sc, s.accent(), 0.5f * fade, 40);
    }

    /**
     * Tremor: spike shards jutting up from the ground around the player, and
     * concentric impact waves.
     */
    private static void tremor(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        float g = ease(p);
        // slabs: spikes scattered on a ring around the epicentre
        int slabs = 20;
        for (int i = 0; i < slabs; i++) {
            // Even spacing plus a ±0.2 rad wobble that changes over time keeps the ring of spikes
            // from looking too regular.
            double ang = i * (2 * Math.PI / slabs) + 0.2 * Math.sin(age * 0.1 + i);
            // (i·53 % 100) gives each slab a fixed scatter in [0, 0.99]; for example i = 3 gives
            // 59, so that slab sits at 0.877 of the base radius.
            double r = (5.0 + g * 6.5) * sc * (0.7 + 0.3 * ((i * 53 % 100) / 100.0));
            float ph = (float) ((age * 0.05f + i * 0.09f) % 1.0);
            // sin(ph·π) rises from 0 to 1 and back to 0 over each cycle, so every spike juts up
            // and sinks again, out of phase with its neighbours.
            float lift = (float) Math.sin(ph * Math.PI);
            double h = (0.5 + lift * 1.4) * sc;
            // each slab is a spike: base on the ground, tip lifting and leaning outward
            Vec3 base = new Vec3(at.x + Math.cos(ang) * r, at.y - 0.2, at.z + Math.sin(ang) * r);
            Vec3 tip = base.add(Math.cos(ang) * 0.15 * sc, h, Math.sin(ang) * 0.15 * sc);
            FxGeometry.spike(b, cam, L, U, base, tip, 0.24f * sc, s.core(), s.glow(), (0.5f + lift * 0.4f) * fade);
        }
        // expanding impact waves
        for (int i = 0; i < 3; i++) {
            // Three waves a third apart in phase; the modulo wraps each one back to the centre
            // once it passes full size. With g = 0.8 they sit at phases 0.8, 0.13 and 0.46.
            float phase = (g + i * 0.33f) % 1.0f;
            FxGeometry.ring(b, cam, at.x, at.y + 0.05, at.z, (0.6f + phase * (6.5f + 2f * g)) * sc,
                    0.26f * sc, s.glow(), (0.7f - phase * 0.6f) * fade, 48);
        }
        // central boss
        FxGeometry.spark(b, cam, L, U, at.x, at.y + 0.3 * sc, at.z, (0.4f + g * 0.5f) * sc, s.accent(), s.glow(), 0.5f * fade);
    }

    /**
     * Water whip: a swaying whip of water arcing out ahead of the player,
     * with trailing droplets.
     */
    private static void waterLash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double cy = at.y + 1.1 * sc;
        double px = at.x + fx * 1.8 * sc, pz = at.z + fz * 1.8 * sc;
        // whip: a jointed curve swaying up and down
        float sweep = (float) Math.sin(age * 0.8) * 0.9f;
        Vec3 prev = null;
        for (int i = -3; i <= 3; i++) {
            // t runs from -1 to 1 across seven joints, which give six segments.
            double t = i / 3.0;
            // The height term peaks at 0.4·sc in the middle and drops to -0.2·sc at the ends, so
            // the whip arches; sweep lifts or drops the whole whip by up to 0.18·sc.
            Vec3 cur = new Vec3(px + lx * t * 1.4 * sc, cy + (0.4 - t * t * 0.6) * sc + sweep * 0.2 * sc, pz + lz * t * 1.4 * sc);
            // The first joint has nothing to join back to, so a segment is drawn only from the
            // second joint on.
            if (prev != null) FxGeometry.segment(b, cam, L, U, prev, cur, 0.10f * sc, s.glow(), 0.8f * fade);
            prev = cur;
        }
        // trailing droplets
        for (int i = 0; i < 5; i++) {
            double a = age * 0.5 + i * 1.3;
            // cos(a) only moves droplets back and forth along the sideways axis, within ±0.8·sc of
            // the whip's centre.
            FxGeometry.spark(b, cam, L, U, px + lx * Math.cos(a) * 0.8 * sc, cy + 0.3 * sc, pz + lz * Math.cos(a) * 0.8 * sc,
                    0.09f * sc, s.core(), s.glow(), 0.5f * fade);
        }
    }

    /**
     * Tsunami: a towering wall of crested water sweeping forward from the
     * player — layered faces, a glowing frontal lip that curls over the top,
     * spray kicked up ahead and a wake carried behind.
     */
    private static void tsunami(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        // the wall rolls in: distance sweeps out and the height rises with the cast
        double dist = 1.0 + p * 18.0;
        // The wall is at full height by p = 1/6 and stays there.
        float rise = Math.min(1.0f, p * 6.0f);
        double baseY = at.y + 0.05;

        // the face: stacked translucent sheets across the wall front…
        for (int i = -9; i <= 9; i++) {
            double off = i * 0.6;
            double bx = at.x + fx * dist + lx * off;
            double bz = at.z + fz * dist + lz * off;
            float h = (3.4f - Math.abs(i) * 0.09f) * rise;
            Vec3 base = new Vec3(bx, baseY, bz);
            // The top sits 0.5 further forward than the base, so the face leans into its travel.
            Vec3 top = new Vec3(bx + fx * 0.5, baseY + h, bz + fz * 0.5);   // leaning forward
            FxGeometry.segment(b, cam, L, U, base, top, 0.34f, s.glow(), 0.55f * fade);
            // A wide faint sheet and a narrow bright one are drawn over the same line, which gives
            // a glowing edge around a core.
            FxGeometry.segment(b, cam, L, U, base, top, 0.16f, s.core(), 0.85f * fade);
            // …curling over the lip
            Vec3 curl = new Vec3(top.x + fx * 0.9, top.y - 0.45, top.z + fz * 0.9);
            FxGeometry.segment(b, cam, L, U, top, curl, 0.14f, s.core(), 0.8f * fade);
            // churning white at the crest
            double boil = Math.sin(age * 0.9 + i * 1.7) * 0.18;
            FxGeometry.spark(b, cam, L, U, top.x, top.y + 0.15 + boil, top.z, 0.22f, 0xFFFFFF, s.glow(), 0.75f * fade);
        }
        // spray flying ahead of the wall
        for (int i = 0; i < 10; i++) {
            // (i·37 % 19) - 9 gives fixed side offsets from -9 to 9 steps of 0.55; for example i =
            // 1 gives 28 → 9·0.55 = 4.95.
            double off = ((i * 37 % 19) - 9) * 0.55;
            double lead = 1.0 + ((i * 53 % 100) / 100.0) * 2.2;
            double sy = baseY + 0.6 + ((i * 29 % 100) / 100.0) * 2.6 * rise;
            FxGeometry.spark(b, cam, L, U, at.x + fx * (dist + lead) + lx * off, sy, at.z + fz * (dist + lead) + lz * off,
                    0.13f, 0xFFFFFF, s.core(), 0.5f * fade);
        }
        // churning wake spreading behind the wall
        for (int i = 0; i < 12; i++) {
            double off = ((i * 41 % 19) - 9) * 0.55;
            double back = ((i * 61 % 100) / 100.0) * 3.5;
            double wy = baseY + 0.15 + ((i * 17 % 100) / 100.0) * 0.5;
            // The clamp keeps the wake at least 0.5 in front of the player early in the cast, when
            // dist - back would be behind them.
            FxGeometry.spark(b, cam, L, U, at.x + fx * Math.max(0.5, dist - back) + lx * off, wy,
                    at.z + fz * Math.max(0.5, dist - back) + lz * off,
                    0.16f, s.accent(), s.glow(), 0.4f * fade);
        }
        // line across the foot of the wave front
        Vec3 lEnd = new Vec3(at.x + fx * dist + lx * 5.5, baseY + 0.1, at.z + fz * dist + lz * 5.5);
        // The foot line is 11 wide, slightly wider than the face, whose outer sheets sit ±5.4 out.
        Vec3 rEnd = new Vec3(at.x + fx * dist - lx * 5.5, baseY + 0.1, at.z + fz * dist - lz * 5.5);
        FxGeometry.segment(b, cam, L, U, lEnd, rEnd, 0.4f, s.accent(), 0.55f * fade);
    }

    /**
     * Spark bolt: flickering jagged arcs flashing from the player toward the
     * aim — strobing core, bright forking branch, impact spark.
     */
    private static void sparkBolt(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        // jaggedness re-rolls on a coarse clock
        long seed = (long) (age * 4.0f) * 7331L;
        double cy = at.y + 1.2 * sc;
        float g = ease(p);   // reach: the strike races out to full length
        // main strike toward the aim
        Vec3 from = new Vec3(at.x, cy, at.z);
        Vec3 to = new Vec3(at.x + fx * (3.0 + g * 3.0) * sc, cy, at.z + fz * (3.0 + g * 3.0) * sc);
        FxGeometry.bolt(b, cam, L, U, from, to, seed, 0.08f * sc, s.core(), 0.85f * fade, 7);
        // forking branch
        Vec3 fork = new Vec3(to.x + lx * 1.2 * sc, cy - 0.3 * sc, to.z + lz * 1.2 * sc);
        // seed + 13 gives the fork a different jag pattern from the main strike in the same beat.
        FxGeometry.bolt(b, cam, L, U, to, fork, seed + 13L, 0.06f * sc, s.accent(), 0.7f * fade, 4);
        FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, 0.2f * sc, s.accent(), s.glow(), 0.8f * fade);
    }

    /**
     * Volt lash: a live whip of jagged arcs fanning out ahead of the player —
     * staccato, re-striking from the hand.
     */
    private static void voltLash(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        long seed = (long) (age * 4.0f) * 4111L;   // coarse clock re-strike: the whip flickers
        double cy = at.y + 1.1 * sc;
        Vec3 origin = new Vec3(at.x + fx * 0.4 * sc, cy, at.z + fz * 0.4 * sc);
        // the whip: one jagged arc per lane, middle lane straight ahead and highest
        for (int i = -2; i <= 2; i++) {
            // The end point rises by 0.3·sc for the middle lane, 0.15·sc for lanes ±1 and 0 for
            // lanes ±2.
            Vec3 end = new Vec3(at.x + fx * 2.0 * sc + lx * (i * 0.5) * sc,
                    cy + (2 - Math.abs(i)) * 0.15 * sc,
                    at.z + fz * 2.0 * sc + lz * (i * 0.5) * sc);
            // seed + i·7 gives each lane its own shape within a beat; negative i just moves the
            // seed down.
            FxGeometry.bolt(b, cam, L, U, origin, end, seed + i * 7, 0.06f * sc, s.core(), 0.75f * fade, 4);
        }
    }

    /**
     * Arc surge: forked lightning spearing out to a ring around the player.
     */
    private static void arcSurge(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        long seed = (long) (age * 4.0f) * 9173L;
        float g = ease(p);   // surge: the ring races out to full radius
        double cy = at.y + 1.0 * sc;
        Vec3 c = new Vec3(at.x, cy, at.z);
        // 6 forks from the player out around, re-striking each beat
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3) + age * 0.1;
            double r = (1.0 + g * 2.5) * sc;
            FxGeometry.bolt(b, cam, L, U, c, new Vec3(at.x + Math.cos(a) * r, cy, at.z + Math.sin(a) * r),
                    seed + i * 11, 0.07f * sc, s.core(), 0.8f * fade, 5);
        }
        FxGeometry.ring(b, cam, at.x, cy, at.z, (0.4f + g * 2.5f) * sc, 0.12f * sc, s.accent(), (0.5f - g * 0.3f) * fade, 32);
    }

    /**
     * Tesla ignition: eight arcs racing in from around the player and
     * converging on him, with a crackling corona on the body.
     */
    private static void teslaIgnite(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        Vec3 body = at.add(0, 1.0 * sc, 0);
        // This beat comes from wall-clock time, not age, so the corona re-strikes every 500 ms
        // whatever the effect's own time does.
        long beat = Util.getMillis() / 500L;   // re-strike 2×/s — the cloud arcs
        teslaCorona(s, b, cam, L, U, body, sc, fade, age, beat);
        for (int i = 0; i < 8; i++) {
            // The eight feet are spaced π/4 apart on a ring of radius 2.6·sc.
            double a = i * 3.1415927f / 4.0f + age * 0.05;
            Vec3 foot = new Vec3(at.x + Math.cos(a) * 2.6 * sc, at.y + 0.05, at.z + Math.sin(a) * 2.6 * sc);
            // staggered by index so the converging charge shimmers
            FxGeometry.bolt(b, cam, L, U, foot, body, i * 19L + (long) (age * 0.5f), 0.09f * sc, s.core(), 0.9f * fade, 6);
        }
    }

    /**
     * Tesla arc: a crackling arc cloud around the player's chest — short
     * jagged forks flickering around the body.
     */
    private static void teslaArc(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float sc, float p, float fade, float age) {
        Vec3 body = at.add(0, 1.0 * sc, 0);   // chest height
        // the corona is only drawn during the early part of the cast
        if (p < 5.0f / 13.0f) {
            long beat = Util.getMillis() / 500L;   // re-strike 2×/s: a live cloud, not a steady aura
            teslaCorona(s, b, cam, L, U, body, sc, fade, age, beat);
        }
    }

    /** Shared crackling corona: forked arcs flickering between body and surrounding points. */
    private static void teslaCorona(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 body, float sc, float fade, float age, long beat) {
        for (int i = 0; i < 6; i++) {
            // 2.399963 rad is the golden angle, so six points spread around the body without
            // lining up.
            double a = i * 2.399963 + age * 0.35;   // golden-angle scatter, slowly turning
            double h = Mth.sin(age * 0.6f + i * 1.7f) * 0.8;   // height jitters → crackling, not orbiting
            Vec3 from = body.add(Math.cos(a) * 0.3 * sc, h * sc, Math.sin(a) * 0.3 * sc);
            // Each arc ends 1.2 rad further round, further out (0.3 → 0.9·sc) and 0.45·sc higher
            // than where it starts.
            Vec3 to = body.add(Math.cos(a + 1.2) * 0.9 * sc, (h + 0.45) * sc, Math.sin(a + 1.2) * 0.9 * sc);
            // The seed mixes the 500 ms beat, the index and age/2, so an arc changes pattern when
            // either clock ticks.
            FxGeometry.bolt(b, cam, L, U, from, to, beat * 37L + i * 13L + (long) (age * 0.5f), 0.05f * sc, s.accent(), 0.85f * fade, 3);
        }
    }

    /**
     * Capacitor shell: a pulsing shell of arcs cycling around the player.
     */
    private static void capacitorShell(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        long seed = (long) (age * 4.0f) * 2237L;   // re-strike on the coarse clock
        double cy = at.y + 1.0 * sc;
        // 6 arcing brackets around the body that re-strike on the coarse clock
        for (int i = 0; i < 6; i++) {
            double a1 = age * 0.2 + i * (Math.PI / 3);
            // Each bracket spans 1 rad, less than the π/3 gap between brackets, so the shell is
            // broken into pieces.
            double a2 = a1 + 1.0;
            Vec3 p1 = new Vec3(at.x + Math.cos(a1) * sc, cy + Math.sin(age * 0.3 + i) * 0.5 * sc, at.z + Math.sin(a1) * sc);
            Vec3 p2 = new Vec3(at.x + Math.cos(a2) * sc, cy + Math.sin(age * 0.3 + i + 1.0) * 0.5 * sc, at.z + Math.sin(a2) * sc);
            FxGeometry.bolt(b, cam, L, U, p1, p2, seed + i * 5, 0.05f * sc, s.core(), 0.6f * fade, 4);
        }
        FxGeometry.ring(b, cam, at.x, cy, at.z, 1.0f * sc, 0.1f * sc, s.glow(), 0.4f * fade, 32);
    }

    /**
     * Lightning step: a horizontal bolt trailing from behind the player to
     * where the blink ends, with a spark at the landing point.
     */
    private static void lightningStep(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        float g = ease(p);
        double cy = at.y + 1.1 * sc;
        // the strike stretches back as the dash completes: from behind to the landing point
        long seed = (long) (age * 4.0f) * 6619L;
        // As g goes from 0 to 1 the start point slides back to 4·sc behind the player, while the
        // bolt fades from 0.85 to 0.3.
        Vec3 from = new Vec3(at.x - fx * (g * 4.0) * sc, cy, at.z - fz * (g * 4.0) * sc);
        Vec3 to = new Vec3(at.x, cy, at.z);
        FxGeometry.bolt(b, cam, L, U, from, to, seed, 0.10f * sc, s.core(), (0.3f + 0.55f * (1f - g)) * fade, 8);
        FxGeometry.spark(b, cam, L, U, to.x, to.y, to.z, (0.4f - g * 0.2f) * sc, s.accent(), s.glow(), 0.8f * fade);
    }

    /**
     * Chain reaction: six points ringing the player, each bolt leaping to
     * the next — charge racing around you.
     */
    private static void chainReaction(FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw, float sc, float p, float fade, float age) {
        long seed = (long) (age * 4.0f) * 3391L;   // coarse clock re-strike: the charge flickers
        float g = ease(p);
        double cy = at.y + 1.0 * sc;
        Vec3[] pts = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3) + age * 0.05;
            double r = (2.0 + g * 1.5) * sc;
            // Each point bobs on its own phase, so the loop of bolts is not flat.
            pts[i] = new Vec3(at.x + Math.cos(a) * r, cy + Math.sin(age * 0.2 + i) * 0.4 * sc, at.z + Math.sin(a) * r);
        }
        for (int i = 0; i < 6; i++) {
            // The modulo closes the loop: point 5 links back to point 0.
            FxGeometry.bolt(b, cam, L, U, pts[i], pts[(i + 1) % 6], seed + i * 9, 0.06f * sc, s.core(), 0.7f * fade, 5);
            FxGeometry.spark(b, cam, L, U, pts[i].x, pts[i].y, pts[i].z, 0.15f * sc, s.accent(), s.glow(), 0.6f * fade);
        }
    }

}
