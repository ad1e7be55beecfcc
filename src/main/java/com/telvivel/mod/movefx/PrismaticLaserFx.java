package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * PRISMATIC LASER - a raised prism splits a feed beam into seven spectral lasers, drawn over a nominal 66 ticks.
 *
 *   1  PRISM  a raised crystal charges while knots of light run from a ring on the floor up into it.
 *   2  SPLIT  the feed beam fires up into the prism, which re-emits it as seven diverging laser paths.
 *   3  SWEEP  the seven beams climb to a fan in the sky, then bend down and lock around the target one
 *             by one.
 *   4  MERGE  the seven lines converge into one white lance driven at the ground; coloured shock rings
 *             ripple out and seven refracting shards fly off.
 *   5  BURST  the prism cracks and shatters into splinters that fall to the floor and fade.
 */
final class PrismaticLaserFx extends AbstractMoveFx {
    /* ---------------------------------------------------------------- palette */

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GLASS = 0xFFE6F2FF;
    private static final int PALE = 0xFFBFD8F0;
    /** ROYGBIV, red first - the dispersion order used for splits, edges, and shards. */
    private static final int[] SPECTRUM = {
            0xFFFF3A2A, 0xFFFF9A20, 0xFFFFE84A, 0xFF5CFF6A, 0xFF40E8FF, 0xFF3A7BFF, 0xFFB05CFF};
    private static final int BEAMS = 7;

    /* ---------------------------------------------------------------- timebase */

    private static final int NOMINAL_TICKS = 66;
    private static final int PRISM_END_N = 16;
    private static final int SWEEP_START_N = 22;
    private static final int FOCUS_START_N = 26;
    private static final int BEAM_SPACING_N = 2;
    private static final int MERGE_N = 40;
    private static final int CRACK_START_N = 44;
    private static final int PRISM_BURST_N = 47;

    private static final int SHARD_COUNT = 30;
    private static final float SHARD_STAGGER = 2f;

    /* ---------------------------------------------------------------- geometry */

    /** The prism's 3D waist corners (the faceted crystal silhouette). */
    private static final int WAIST = 6;
    /** The charging knots' foot ring. */
    private static final double GATHER_REACH = 8.0;
    private static final int GATHER_STRANDS = 12;
    /** Where the dispersion fan re-emits, measured from the prism. */
    private static final double SKY_REACH = 15.0;
    private static final double FAN_SPREAD = 0.3; // radians around the look vector
    private static final double FAN_LIFT = 0.55;
    private static final double APPROACH_REACH = 4.5; // body radii
    /** How long each shock ring takes to sweep out, in ticks. */
    private static final float SHOCK_SPAN = 10f;
    private static final int EXIT_TICKS = 8;

    /* ---------------------------------------------------------------- state */

    private static final class Splinter {
        Vec3 pos;
        Vec3 vel;
        Vec3 axis;
        int color;
        int order;      // owning beam index - gates the staggered fadeout
        float length;
        float width;
        boolean down;
    }

    private final List<Splinter> splinters = new ArrayList<>();
    private final boolean[] landed = new boolean[BEAMS];
    private final float[] edgeGlow = new float[WAIST]; // per-edge flare when a charging knot arrives
    private final Vec3[] exitAxis = new Vec3[BEAMS];
    private final int prismEnd, splitStart, sweepStart, focusStart, beamSpacing, merge, crackStart, prismBurst;
    private final float shardStart, shardFade, prismSize;
    private final double prismRise;

    private Vec3 exitFrom;
    private float prismGlow, feedBeam, lance, floorFlash, crack;
    private boolean burst;
    private double floorY = targetBox.minY;
    private Vec3 lanceFloor;

    PrismaticLaserFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        lanceFloor = ground();
        exitFrom = targetCenter;
        prismSize = (float) Math.max(1.5, targetBox.getSize() * 1.1);
        prismRise = Math.max(3.0, targetBox.getYsize() * 1.6);
        prismEnd = beat(PRISM_END_N);
        splitStart = prismEnd;
        // Each phase start is pushed at least two ticks past the one before it. Short durations
        // would otherwise round several beats onto the same tick and the sweep divisors could
        // reach zero.
        sweepStart = Math.max(splitStart + 2, beat(SWEEP_START_N));
        focusStart = Math.max(sweepStart + 2, beat(FOCUS_START_N));
        beamSpacing = Math.max(1, beat(BEAM_SPACING_N));
        // Merge must come after the last beam lands plus two ticks, so all seven locks show before
        // the lance. Example: focusStart 26 and spacing 2 give 26 + 6 * 2 + 2 = 40, which equals
        // MERGE_N at the nominal duration.
        merge = Math.max(focusStart + (BEAMS - 1) * beamSpacing + 2, beat(MERGE_N));
        crackStart = Math.max(merge + 2, beat(CRACK_START_N));
        prismBurst = Math.max(crackStart + 2, beat(PRISM_BURST_N));
        shardStart = prismBurst + SHARD_STAGGER;
        // The fade spans whatever is left after the last shard's staggered start, with a floor of
        // 4 ticks. Example: duration 66 with prismBurst 47 gives shardStart 49, and the last shard
        // starts at 61, leaving 5 ticks.
        shardFade = Math.max(4f, duration - (shardStart + (BEAMS - 1) * SHARD_STAGGER));
    }

    /** Scale a nominal-tick beat to this instance's duration. */
    private int beat(int nominal) {
        // Maps a nominal beat onto this instance's length and never returns less than 1. Example:
        // with duration 33, beat(16) = round(16 * 33 / 66) = 8, and beat(1) would round to 1
        // rather than 0.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL_TICKS));
    }

    /* ---------------------------------------------------------------- shared geometry */

    private Vec3 prism() {
        return source.add(0, prismRise, 0);
    }

    /** When beam i reaches its lock - staggered along the ROYGBIV order. */
    private int beamLand(int i) {
        return focusStart + i * beamSpacing;
    }

    private double bodyRadius() {
        return Math.max(0.6, targetBox.getSize() * 0.55);
    }

    /** Prism body scale - grows with the charge. */
    private float prismScale() {
        return prismSize * (0.45f + 0.55f * Math.min(1f, prismGlow));
    }

    /** One prism waist corner, orbiting the prism's vertical axis. */
    private Vec3 waistPoint(int i, Vec3 at, float t) {
        double ang = i * (Math.PI * 2 / WAIST) + t * 0.07;
        float s = prismScale();
        return at.add(Math.cos(ang) * s, 0, Math.sin(ang) * s);
    }

    /** Progress of charging knot {i} at time t - it runs from the foot ring up into the prism. */
    private static double knotAt(int i, float t) {
        // Each knot runs a 0..1 loop, and the knots are phase-offset by 1/12 so they arrive in
        // turn. At 0.045 per tick one loop takes about 22 ticks.
        return (t * 0.045 + i / (double) GATHER_STRANDS) % 1.0;
    }

    /** Beam i's dispersion-fan direction from the prism, as a fixed point. ROYGBIV fans across the look vector. */
    private Vec3 skyPoint(int i) {
        // the middle beam runs straight along the look vector; the others fan out to either side
        double a = (i - (BEAMS - 1) / 2.0) * FAN_SPREAD;
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A look vector that is straight up or down has no horizontal part. In that case +X is
        // used so that normalize() never sees a zero vector.
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        Vec3 out = flat.scale(Math.cos(a)).add(side.scale(Math.sin(a))).add(0, FAN_LIFT, 0).normalize();
        return prism().add(out.scale(SKY_REACH));
    }

    /** Beam i's slow spoke around the lock-on aim - the spokes rotate together. */
    private double spokeAngle(int i, float t) {
        return i * (2 * Math.PI / BEAMS) + t * 0.035;
    }

    /** Beam i's lock point once it has landed - tightening toward the body as it holds. */
    private Vec3 cagePoint(int i, float t) {
        double bodyR = bodyRadius();
        // This divides by the whole focus-to-merge window rather than by each beam's own hold
        // time. Later beams therefore reach a smaller `held` by merge.
        float held = clamp01((t - beamLand(i)) / Math.max(1f, merge - focusStart));
        // The radius shrinks from 1.35 to 0.9 body radii as the hold runs. The max() keeps it from
        // going below 0.9, so the cage never cuts into the body.
        double r = Math.max(bodyR * 0.9, bodyR * (1.35 - 0.45 * held));
        return targetCenter.add(aroundAim(spokeAngle(i, t)).scale(r));
    }

    /** Where beam i's ray stops during the sweep - outside the body, on its spoke. */
    private Vec3 approachPoint(int i, float t) {
        return targetCenter.add(aroundAim(spokeAngle(i, t)).scale(bodyRadius() * APPROACH_REACH));
    }

    /**
     * Beam i's polyline, prism-origin first - its refraction path. The finished rig is
     * prism → sky (the dispersion bend) → approach point → cage point. Before the sweep has reached
     * the sky, the line runs straight to the current climb point.
     */
    private Vec3[] beamPath(int i, float t) {
        Vec3 from = prism();
        Vec3 sky = skyPoint(i);
        // Before the split the path is only the prism point. Callers such as beamTip still get a
        // valid last element.
        if (t <= splitStart) {
            return new Vec3[]{from};
        }
        if (t < sweepStart) {
            float f = ease(clamp01((t - splitStart) / (sweepStart - splitStart)));
            return new Vec3[]{from, from.add(sky.subtract(from).scale(f))};
        }
        Vec3 approach = approachPoint(i, t);
        if (t < beamLand(i)) {
            // Each beam's bend toward its approach point stretches over its own time until
            // landing. The max(1) guards beam 0 in case it lands on sweepStart itself.
            float f = ease(clamp01((t - sweepStart) / Math.max(1, beamLand(i) - sweepStart)));
            return new Vec3[]{from, sky, sky.add(approach.subtract(sky).scale(f))};
        }
        return new Vec3[]{from, sky, approach, cagePoint(i, t)};
    }

    /** Current free end of beam i. */
    private Vec3 beamTip(int i, float t) {
        Vec3[] path = beamPath(i, t);
        return path[path.length - 1];
    }

    /** Where the merged lance drills into the ground - the aim ray's floor hit, capped in length. */
    private Vec3 lanceFloorPoint() {
        Vec3 from = prism();
        Vec3 ray = targetCenter.subtract(from);
        // If the prism coincides with the target centre the aim ray has no direction. In that case
        // the lance falls back to the ground point.
        if (ray.lengthSqr() < 1.0e-6) {
            return ground();
        }
        double drop = from.y - floorY;
        // A ray that is flat or rising never meets the floor, and so does a prism at floor level.
        // The lance is then placed just beyond the body.
        if (ray.y >= -0.001 || drop <= 0.05) {
            // looking flat or up - plant it just past the body
            return targetCenter.add(ray.normalize().scale(1.5));
        }
        // k is how far along the ray the floor lies. It is capped so the lance reaches at most
        // about 14 blocks past the target.
        double k = Math.min(drop / -ray.y, 1.0 + 14.0 / Math.max(0.5, ray.length()));
        return from.add(ray.scale(k));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : f > 1f ? 1f : f;
    }

    private static float ease(float f) {
        return f * f * (3f - 2f * f);
    }

    /* ---------------------------------------------------------------- server tick */

    @Override
    protected void onTick() {
        // These envelopes decay every tick before any phase code runs. A value set to 1 on a
        // trigger tick therefore shows at full strength until the next tick.
        lance *= 0.8f;
        floorFlash *= 0.88f;
        feedBeam *= 0.88f;

        if (age == 1) {
            channelSelf(merge + 6f);
            // The floor height is read again once the effect starts, because the target may have
            // moved since construction.
            floorY = targetBox.minY;
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 0.7f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.7f, 1.7f);
        }

        // ---- 1 PRISM - the crystal's air, the charging knots, and the first motes
        if (age <= prismEnd) {
            prismGlow = (float) age / prismEnd;
            gatherSelf(0.5f + prismGlow * 0.4f);
            // edge flares decay; each knot that wraps into the prism this tick re-lights its edge
            for (int i = 0; i < WAIST; i++) {
                edgeGlow[i] *= 0.82f;
            }
            for (int i = 0; i < GATHER_STRANDS; i++) {
                // A smaller value than last tick means the knot wrapped past 1.0. That is the
                // moment it reaches the prism, so it re-lights the edge it targets.
                if (knotAt(i, age) < knotAt(i, age - 1)) {
                    // Twelve strands share six edges, so knots i and i + 6 light the same edge.
                    edgeGlow[i % WAIST] = 1f;
                }
            }
            Vec3 p = prism();
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = new Vec3(source.x, floorY + 0.1, source.z).add(out.scale(GATHER_REACH * (0.35 + rnd.nextDouble() * 0.65)));
                mote(at, p.subtract(at).normalize().scale(0.22), 9, 0.05f, WHITE, PALE, 0f, 0.96f);
            }
            if (age % 4 == 0) {
                sound(p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 0.9f + prismGlow * 0.9f);
                sound(p, SoundEvents.GLASS_PLACE, 0.3f, 1.6f);
            }
            // The prism phase returns early. Split, sweep and strike code can't run before
            // prismEnd.
            return;
        }

        // ---- the split - the beam hits the prism and 7 refracted paths are born
        if (age == splitStart + 1) {
            feedBeam = 1f;
            sound(source, SoundEvents.BEACON_POWER_SELECT, 1f, 1.5f);
            sound(prism(), SoundEvents.AMETHYST_CLUSTER_PLACE, 1f, 0.8f);
            sound(prism(), SoundEvents.GLASS_PLACE, 0.8f, 0.6f);
            for (int i = 0; i < 18; i++) {
                mote(prism().add(jitter(0.3)), jitter(0.16), 10, 0.055f, SPECTRUM[i % BEAMS], WHITE, 0f, 0.94f);
            }
        }

        // ---- 2 SWEEP - one spectral spark per tick along a live path
        if (age > splitStart && age < merge) {
            braceSelf(0.55f);
            prismGlow = Math.min(1.25f, prismGlow + 0.03f);
            // The beams take turns, one spark per tick. Each beam therefore gets a spark every
            // seventh tick.
            int i = age % BEAMS;
            Vec3[] path = beamPath(i, age);
            // A path with a single point has no leg to choose from, and nextInt(0) would throw.
            int leg = path.length > 1 ? rnd.nextInt(path.length - 1) : 0;
            Vec3 along = path.length > 1
                    ? path[leg].lerp(path[leg + 1], rnd.nextDouble())
                    : path[0];
            mote(along.add(jitter(0.12)), jitter(0.03), 7, 0.05f, SPECTRUM[i], WHITE, 0f, 0.93f);
        }

        // ---- beam strikes - each lock is a snap + a shower of sparks at the lock point
        for (int i = 0; i < BEAMS; i++) {
            // The landed flag makes each lock fire once even if this tick is seen again. The
            // render code also reads the flag to draw the holding spark.
            if (!landed[i] && age == beamLand(i)) {
                landed[i] = true;
                strikeTarget(0.6f, React.SNAP);
                traumaNear(0.1f, 22);
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1f + i * 0.14f);
                sound(targetCenter, SoundEvents.COPPER_BULB_TURN_ON, 0.45f, 1.3f + i * 0.08f);
                for (int k = 0; k < 6; k++) {
                    mote(cagePoint(i, age), jitter(0.13), 9, 0.05f, SPECTRUM[i], WHITE, 0.01f, 0.94f);
                }
            }
        }

        if (age > focusStart && age < merge) {
            pressTarget(0.7f);
        }

        // ---- 4 MERGE - one prismatic lance drilled into the ground, the shock ring ripples out
        if (age == merge) {
            lance = 1f;
            floorFlash = 1f;
            lanceFloor = lanceFloorPoint();
            exitFrom = targetCenter.add(dir.scale(bodyRadius()));
            for (int i = 0; i < BEAMS; i++) {
                // Each exit direction is the look vector tilted 45 degrees toward one of seven
                // evenly spaced spokes.
                exitAxis[i] = dir.scale(0.7).add(aroundAim(i * (2 * Math.PI / BEAMS)).scale(0.7)).normalize();
            }
            strikeTarget(1.7f, React.CRUMPLE);
            traumaNear(0.9f, 40);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1f, 1.25f);
            sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 1f, 1.5f);
            sound(targetCenter, SoundEvents.GLASS_BREAK, 0.9f, 0.7f);
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(targetCenter, out.scale(0.24 + rnd.nextDouble() * 0.4), 16 + rnd.nextInt(12), 0.07f,
                        SPECTRUM[i % BEAMS], WHITE, 0.02f, 0.95f);
            }
        }

        // ---- the strain - the prism fractures
        if (age >= crackStart && age < prismBurst) {
            crack = Math.min(1f, crack + 0.34f);
            if (age == crackStart) {
                sound(prism(), SoundEvents.GLASS_BREAK, 0.5f, 1.9f);
                sound(prism(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6f, 0.9f);
            }
        }

        // ---- 5 BURST - the prism shatters into falling splinters
        if (age == prismBurst && !burst) {
            burst = true;
            // The crack glow and the prism glow are cleared, so the strain filaments and the prism
            // body stop drawing.
            crack = 0f;
            prismGlow = 0f;
            sound(prism(), SoundEvents.AMETHYST_CLUSTER_BREAK, 1f, 0.7f);
            sound(prism(), SoundEvents.GLASS_BREAK, 1f, 1.1f);
            sound(prism(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.7f, 1.4f);
            traumaNear(0.22f, 26);
            spawnSplinters();
        }

        for (Splinter s : splinters) {
            advanceSplinter(s);
        }
    }

    private void spawnSplinters() {
        Vec3 p = prism();
        for (int i = 0; i < SHARD_COUNT; i++) {
            Splinter s = new Splinter();
            s.order = i % BEAMS;
            s.color = SPECTRUM[s.order];
            Vec3 out = jitter(1);
            // A near-zero jitter vector can't be normalized, so it is replaced by +X.
            out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
            s.pos = p.add(out.scale(0.4));
            s.vel = out.scale(0.22 + rnd.nextDouble() * 0.34).add(0, 0.05, 0);
            s.axis = s.vel.normalize();
            s.length = 0.45f + rnd.nextFloat() * 0.45f;
            s.width = 0.07f + rnd.nextFloat() * 0.05f;
            splinters.add(s);
        }
    }

    private void advanceSplinter(Splinter s) {
        // A landed splinter is frozen in place and no longer moves.
        if (s.down) {
            return;
        }
        // Gravity is 0.028 per tick with a 1.5% drag.
        s.vel = s.vel.add(0, -0.028, 0).scale(0.985);
        s.pos = s.pos.add(s.vel);
        // The splinter keeps its last heading when its speed nears zero, so the axis never becomes
        // NaN.
        if (s.vel.lengthSqr() > 1.0e-5) {
            s.axis = s.vel.normalize();
        }
        if (s.pos.y <= floorY + 0.06) {
            s.pos = new Vec3(s.pos.x, floorY + 0.06, s.pos.z);
            s.down = true;
            Vec3 flat = new Vec3(s.axis.x, 0, s.axis.z);
            // On landing the shard is laid flat along its horizontal heading. A vertical heading
            // falls back to +X.
            s.axis = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
            if (rnd.nextFloat() < 0.35f) {
                sound(s.pos, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.5f + rnd.nextFloat() * 0.6f);
            }
        }
    }

    /** Shard alpha: solid until its staggered start, then a long even fade. */
    private float splinterAlpha(Splinter s, float t) {
        // Shards fade in groups by beam index, with each group starting 2 ticks after the one
        // before.
        float start = shardStart + s.order * SHARD_STAGGER;
        if (t <= start) {
            return 1f;
        }
        return clamp01(1f - (t - start) / shardFade);
    }

    /* ---------------------------------------------------------------- client render */

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 p = prism();

        // charging knots - light walking from the foot ring up into the prism
        if (age <= prismEnd + 4 && !dying) {
            // Knots stay visible for 4 ticks past the prism phase. By then prismGlow has stopped
            // rising, so g stays at 1.
            float g = Math.min(1f, (float) age / prismEnd);
            for (int i = 0; i < GATHER_STRANDS; i++) {
                double a = i * (Math.PI * 2 / GATHER_STRANDS) + t * 0.018;
                Vec3 foot = new Vec3(source.x + Math.cos(a) * GATHER_REACH, floorY + 0.12, source.z + Math.sin(a) * GATHER_REACH);
                Vec3 head = waistPoint(i % WAIST, p, t);
                Vec3[] pts = new Vec3[5];
                for (int k = 0; k < 5; k++) {
                    float f = k / 4f;
                    Vec3 straight = foot.add(head.subtract(foot).scale(f));
                    // The ribbon bows upward in a half-sine arc that peaks 1.4 above the straight
                    // line at its midpoint.
                    pts[k] = straight.add(0, Math.sin(f * Math.PI) * 1.4, 0);
                }
                FxGeometry.ribbon(c, cam, camLeft, camUp, pts,
                        0.22f, 0.05f, PALE, WHITE, 0.35f * g * fade, 0.85f * g * fade);
                // the knot itself - the light being pulled
                double knot = knotAt(i, t);
                // The knot uses the same arc as its ribbon, so it travels along the drawn strand.
                Vec3 at = foot.add(head.subtract(foot).scale(knot)).add(0, Math.sin(knot * Math.PI) * 1.4, 0);
                FxGeometry.starBurst(c, cam, camLeft, camUp, at.x, at.y, at.z, 0.3f, 0.07f, 4, WHITE, WHITE, 0.3f * g * fade, t * 0.3f);
            }
        }

        // the prism - a raised double-pyramid with six faceted panels and edges that flare
        // where the charge arrives (gone once it bursts)
        if (prismGlow > 0.02f && !burst) {
            drawPrism(c, cam, camLeft, camUp, p, t);
        }

        // the feed beam - the wielder's line up into the prism (what is being REFRACTED)
        if (feedBeam > 0.03f && !dying) {
            FxGeometry.cylinder(c, cam, source, p,
                    0.16f * feedBeam, 0.26f * feedBeam, 8, PALE, WHITE, 0.3f * feedBeam * fade, 0.55f * feedBeam * fade);
            FxGeometry.segment(c, cam, camLeft, camUp, source, p, 0.07f, WHITE, 0.85f * feedBeam * fade);
        }

        // the refraction paths - 7 lasers from the prism via the sky fan to the target, white core
        // inside a coloured corona; from the MERGE tick they fade out as the lance replaces them
        if (t > splitStart && t < merge + 2 && !dying) {
            // At merge the beams fade out linearly over 2 ticks.
            float a = t < merge ? 1f : Math.max(0f, 1f - (t - merge) / 2f);
            for (int i = 0; i < BEAMS; i++) {
                Vec3[] path = beamPath(i, t);
                for (int k = 0; k + 1 < path.length; k++) {
                    Vec3 s0 = path[k], s1 = path[k + 1];
                    if (s1.distanceToSqr(s0) < 0.04) {
                        continue; // nearly coincident points would degenerate the ring frame
                    }
                    FxGeometry.cylinder(c, cam, s0, s1, 0.05f, 0.155f, 8, WHITE, SPECTRUM[i], 0.6f * a * fade, 0.42f * a * fade);
                    FxGeometry.segment(c, cam, camLeft, camUp, s0, s1, 0.055f, WHITE, 0.8f * a * fade);
                }
                // holding the lock - a coloured spark at the tip
                if (landed[i] && t < merge) {
                    Vec3 tip = path[path.length - 1];
                    FxGeometry.starBurst(c, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                            0.3f, 0.09f, 5, SPECTRUM[i], WHITE, 0.3f * fade, t * 0.22f + i);
                }
            }
            // the glass cage - a closing ring tightening around the body as they lock
            if (t >= focusStart && t < merge) {
                float cage = clamp01((t - focusStart) / 6f);
                double bodyR = bodyRadius();
                MoveFxDraw.camRing(c, cam, camLeft, camUp, targetCenter,
                        (float) (bodyR * (1.35 - 0.45 * cage)), 0.07f, WHITE, 0.3f * cage * fade, 26);
                for (int i = 0; i < BEAMS; i++) {
                    FxGeometry.segment(c, cam, camLeft, camUp, approachPoint(i, t), approachPoint((i + 1) % BEAMS, t),
                            0.06f, SPECTRUM[i], 0.3f * cage * fade);
                }
            }
        }

        // the lance - 7 rays converging into one (pale outer, white-hot spine) driven into the ground
        if (lance > 0.03f) {
            float w = lance;
            FxGeometry.cylinder(c, cam, p, lanceFloor,
                    0.42f * w, 0.62f * w, 12, WHITE, PALE, 0.55f * lance * fade, 0.3f * lance * fade);
            FxGeometry.cylinder(c, cam, p, lanceFloor,
                    0.17f * w, 0.24f * w, 10, WHITE, WHITE, 0.95f * lance * fade, 0.85f * lance * fade);
            for (int i = 0; i < BEAMS; i++) {
                double a = i * (2 * Math.PI / BEAMS) + t * 0.18;
                Vec3 off = aroundAim(a).scale(0.55 * w);
                FxGeometry.segment(c, cam, camLeft, camUp, p.add(off), lanceFloor.add(off.scale(0.3)),
                        0.05f, SPECTRUM[i], 0.45f * lance * fade);
            }
            // the drill-hole glows from within
            if (lanceFloor.y > floorY + 0.15) {
                FxGeometry.cylinder(c, cam, lanceFloor, new Vec3(lanceFloor.x, floorY + 0.02, lanceFloor.z),
                        0.2f * w, 0.2f * w, 8, WHITE, PALE, 0.7f * lance * fade, 0.4f * lance * fade);
            }
        }

        // the shock-ring - dispersion-coloured rings ripple out from the stomp, staggered
        if (t >= merge && t < merge + SHOCK_SPAN + (BEAMS - 1) * SHARD_STAGGER && !dying) {
            for (int i = 0; i < BEAMS; i++) {
                // Ring i starts 2 ticks after ring i − 1 and grows from radius 1 to 9 over 10
                // ticks.
                float k = (t - merge - i * SHARD_STAGGER) / SHOCK_SPAN;
                if (k <= 0 || k >= 1) {
                    continue;
                }
                MoveFxDraw.camRing(c, cam, camLeft, camUp, targetCenter, 1f + k * 8f,
                        0.2f, SPECTRUM[i], 0.55f * (1f - k) * fade, 30);
            }
        }

        // the merge exit - seven coloured shards fly off the body and fade
        if (t >= merge && t < merge + EXIT_TICKS && exitAxis[0] != null && !dying) {
            float k = (t - merge) / EXIT_TICKS;
            for (int i = 0; i < BEAMS; i++) {
                Vec3 a = exitFrom.add(exitAxis[i].scale(0.6 + k * 3.0));
                Vec3 b = a.add(exitAxis[i].scale(2.5 + i * 0.25));
                FxGeometry.shard(c, cam, a, b, 0.25f, SPECTRUM[i], WHITE, 0.85f * (1f - k) * fade);
            }
        }

        // the detonation - a floor splash, a fan of dispersion wedges and a starburst at the body
        if (floorFlash > 0.02f) {
            float spent = 1f - floorFlash;
            Vec3 splash = new Vec3(lanceFloor.x, floorY + 0.05, lanceFloor.z);
            FxGeometry.disc(c, cam, splash, new Vec3(0, 1, 0),
                    Math.min(2f, 0.6f + spent * 2f), 16, WHITE, PALE, 0.45f * floorFlash * fade, 0.04f * floorFlash * fade);
            for (int i = 0; i < BEAMS; i++) {
                // fan wedges spanning the body, each sliced to its colour band
                Vec3 out = aroundAim(-0.95 + 1.9 * i / (double) (BEAMS - 1));
                float len = (float) (bodyRadius() * (1.4 + spent * 3.4)
                        * (1.0 - 0.1 * Math.abs(i - BEAMS / 2)));
                Vec3 wedgeFrom = targetCenter.add(out.scale(bodyRadius() * 0.45));
                FxGeometry.shard(c, cam, wedgeFrom, targetCenter.add(out.scale(len)),
                        (float) (bodyRadius() * 0.16), WHITE, SPECTRUM[i],
                        0.75f * floorFlash * fade);
            }
            FxGeometry.starBurst(c, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                    0.26f, 0.08f, 7, WHITE, WHITE, 0.28f * floorFlash * fade, t * 0.2f);
        }

        // the strain - bright fracture filaments across the prism
        if (crack > 0.02f && !burst) {
            // A fixed seed makes the same six fracture lines appear every frame, so the cracks
            // don't flicker.
            Random cr = new Random(24301L);
            for (int i = 0; i < 6; i++) {
                Vec3 a = p.add(new Vec3(cr.nextDouble() - 0.5, cr.nextDouble() - 0.5, cr.nextDouble() - 0.5).normalize().scale(prismSize));
                Vec3 b = p.add(new Vec3(cr.nextDouble() - 0.5, cr.nextDouble() - 0.5, cr.nextDouble() - 0.5).normalize().scale(prismSize));
                FxGeometry.segment(c, cam, camLeft, camUp, a, b, 0.06f * crack, WHITE, 0.9f * crack * fade);
            }
        }

        // the shards - refracting slivers fading one by one in beam order
        for (Splinter s : splinters) {
            float a = splinterAlpha(s, t) * fade;
            if (a <= 0.02f) {
                continue;
            }
            Vec3 tip = s.pos.add(s.axis.scale(s.length));
            FxGeometry.shard(c, cam, s.pos, tip, s.width, s.color, WHITE, 0.8f * a);
        }
    }

    /**
     * The prism itself: a twin-pyramid crystal spun about the vertical - six faceted panels, a faint
     * inner shell, spectral edges that flare with edgeGlow, and a glow around the core.
     */
    private void drawPrism(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, float t) {
        float s = prismScale();
        float a = Math.min(1f, prismGlow) * fade;
        Vec3 top = at.add(0, s * 1.7, 0);
        Vec3 bottom = at.subtract(0, s * 1.7, 0);
        Vec3[] waist = new Vec3[WAIST];
        for (int i = 0; i < WAIST; i++) {
            waist[i] = waistPoint(i, at, t);
        }
        // six faceted panels - quiet translucent faces so the silhouette reads as a prism
        for (int i = 0; i < WAIST; i++) {
            Vec3 w = waist[i];
            FxGeometry.shard(c, cam, w, top, s * 0.3f, GLASS, WHITE, 0.55f * a);
            FxGeometry.shard(c, cam, w, bottom, s * 0.3f, GLASS, PALE, 0.42f * a);
        }
        // a faint inner shell - the refracting heart
        FxGeometry.sphereBand(c, cam, at, new Vec3(0, 1, 0), s * 0.52f, -1.57f, 1.57f, 2, 8,
                WHITE, GLASS, 0.3f * a, 0.45f * a);
        // waist edges flare with the charge; spines run to the top and bottom tips
        for (int i = 0; i < WAIST; i++) {
            Vec3 w0 = waist[i], w1 = waist[(i + 1) % WAIST];
            int color = SPECTRUM[i];
            // The lit factor can push alpha above 1, and min(1) caps it.
            float lit = 1f + edgeGlow[i] * 1.2f;
            FxGeometry.segment(c, cam, camLeft, camUp, w0, w1,
                    0.07f * (1f + edgeGlow[i] * 0.8f), color, Math.min(1f, 0.85f * a * lit));
            // The spine colours are offset by 3 and by 5 from the waist colour, so neighbouring
            // edges on one panel differ in hue.
            FxGeometry.segment(c, cam, camLeft, camUp, w0, top, 0.045f, SPECTRUM[(i + 3) % BEAMS], 0.55f * a);
            FxGeometry.segment(c, cam, camLeft, camUp, w0, bottom, 0.045f, SPECTRUM[(i + 5) % BEAMS], 0.45f * a);
        }
        // a soft glow around the core
        FxGeometry.puff(c, cam, camLeft, camUp,
                at.x, at.y, at.z, s * 1.1f, WHITE, GLASS, 0.22f * a, 12);
    }

}
