/*
 * Draws and times a self-centred shadow effect in three tick phases: up to SPREAD_END a pool grows
 * at the caster's feet, up to SINK_END it sinks with tendrils and teeth, and afterwards a crack
 * extends along the caster's horizontal facing. onTick copies the feet position and facing into
 * mark and heading each tick, spawns particles and sounds, and records pulse start ticks. The
 * render passes read those fields and derive every size from age through spread, sunk, poolRadius,
 * holeRadius, standing and seamHead. Random tendril phases, leans and crack jags are fixed in the
 * constructor, so shapes stay steady between frames. renderCore draws the light layers and
 * renderDark the dark ones; both stop once dying is set.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shadow Vanish: a dark pool spreads at the caster's feet, sinks away with curling tendrils
 * and teeth, then a glowing seam tears out along the caster's facing direction and fades.
 */
final class ShadowVanishFx extends AbstractSelfFx {
    private static final int VOID = 0xFF040209, MURK = 0xFF110A1B, VIOLET = 0xFF6A21C8,
            VIOLET_PALE = 0xFF8A5CC8, SEAM_GLOW = 0xFF9E6BFF;
    /**
     * Phase boundaries in ticks: spread runs over ages 1..10, sink over 11..26, and the tear after
     * 26. SEAM_END only sets when the seam finishes fading, through seamOut.
     */
    private static final int SPREAD_END = 10, SINK_START = 10, SINK_END = 26, SEAM_END = 36;
    /**
     * Counts of tendrils, points per tendril, rim teeth and seam-lip teeth; SEAM_STEPS splits the
     * crack into 12 quads over 13 points, and POOL_SIDES is the ring and disc resolution.
     */
    private static final int CURLS = 9, CURL_POINTS = 6, TEETH = 9, SEAM_TEETH = 8,
            SEAM_STEPS = 12, POOL_SIDES = 22;
    /**
     * A pulse lasts PULSE_TICKS ticks while crawling from mark to the seam head, and a new one
     * starts every PULSE_GAP ticks, so at most two overlap.
     */
    private static final int PULSE_TICKS = 4, PULSE_GAP = 3;
    /**
     * Full seam length as a multiple of size(): with size 2 the tip ends 5.2 blocks out.
     */
    private static final double SEAM_CRAWL = 2.6;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    /**
     * Per-tendril random values: curlPhase lies in [0, 2π) and offsets both the sway and the root
     * angle, while curlLean lies in [0.7, 1.2) and scales the tendril's reach.
     */
    private final double[] curlPhase = new double[CURLS];
    private final double[] curlLean = new double[CURLS];
    /**
     * One sideways jag per crack point, in [-0.25, 0.25); groundCrack multiplies it by three times
     * the width.
     */
    private final double[] seamJag = new double[SEAM_STEPS + 1];
    /**
     * Ticks at which live pulses started; entries older than PULSE_TICKS are dropped in onTick.
     */
    private final List<Integer> pulses = new ArrayList<>();
    /**
     * Effect centre, refreshed from feet() every tick; all rendering is placed relative to it.
     */
    private Vec3 mark;
    /**
     * Last usable horizontal facing, starting at +X; it is kept whenever the look vector has no
     * horizontal part.
     */
    private Vec3 heading = new Vec3(1, 0, 0);

    ShadowVanishFx(Entity user, Vec3 casterFeet, float size, int shrinkFrom) {
        super(user, casterFeet, size, shrinkFrom);
        this.user = user;
        this.mark = casterFeet;
        for (int i = 0; i < CURLS; i++) {
            curlPhase[i] = rnd.nextDouble() * Math.PI * 2;
            curlLean[i] = 0.7 + rnd.nextDouble() * 0.5;
        }
        for (int i = 0; i <= SEAM_STEPS; i++) seamJag[i] = (rnd.nextDouble() - 0.5) * 0.5;
    }

    /**
     * Flattens the look vector onto the ground plane. If the user is gone, or looks straight up or
     * down (squared horizontal length below 1e-6), the previous heading is returned instead of
     * normalising a near-zero vector.
     */
    private Vec3 facing() {
        if (user != null && !user.isRemoved()) {
            Vec3 l = user.getLookAngle();
            Vec3 f = new Vec3(l.x, 0, l.z);
            return f.lengthSqr() < 1.0E-6 ? heading : f.normalize();
        }
        return heading;
    }

    /** Ring spread (0..1). */
    private float spread(float age) {
        // Linear ramp: at age 5 it gives 0.5, and from age 10 it stays at 1.
        return Math.max(0f, Math.min(1f, age / (float) SPREAD_END));
    }

    /** Sink progress (0..1). */
    private float sunk(float age) {
        if (age <= SINK_START) return 0f;
        // Smoothstep over ticks 10..26: at age 18, p = 0.5 and the result is 0.5; at age 14, p =
        // 0.25, giving 0.156.
        float p = Math.min(1f, (age - SINK_START) / (float) (SINK_END - SINK_START));
        return p * p * (3 - 2 * p);
    }

    /**
     * Pool radius grows to 0.95·size() with spread, holds through the sink, then shrinks linearly
     * to zero over 10 ticks: with size 2, age 31 gives 1.9·0.5 = 0.95.
     */
    private float poolRadius(float age) {
        float r = (float) (size() * 0.95) * spread(age);
        if (age <= SINK_END) return r;
        float tail = Math.max(0f, 1f - (age - SINK_END) / 10f);
        return r * tail;
    }

    private float holeRadius(float age) {
        // The hole starts at 55% of the pool and closes to 3% of that (0.0165 of the pool) once
        // sunk reaches 1.
        return poolRadius(age) * 0.55f * (1f - sunk(age) * 0.97f);
    }

    /** Height the ring sits above the origin — rides the descent. */
    private double standing(float age) {
        // Falls from height() to 0 along the sink curve; the ring, tendril pit and teeth all ride
        // this value.
        return height() * (1.0 - sunk(age));
    }

    @Override
    protected void onTick() {
        // mark and heading are refreshed before any phase branch, so each branch and the later
        // render passes use this tick's position and facing.
        mark = feet();
        heading = facing();

        if (age <= SPREAD_END) {
            // One-off channel and opening sounds on the first tick only; age 0 never reaches this
            // branch's check.
            if (age == 1) {
                channelSelf(12f);
                sound(mark, SoundEvents.SOUL_ESCAPE.value(), 0.85f, 0.4f);
                sound(mark, SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 0.45f);
                sound(mark, SoundEvents.SOUL_SAND_STEP, 0.8f, 0.4f);
            }
            float sp = spread(age);
            if (age % 3 == 0) sound(mark, SoundEvents.SOUL_SAND_STEP, 0.5f, 0.35f + 0.25f * sp);
            // Motes and smoke along the spreading rim.
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Three rim points per tick at random angles, placed on the current pool radius,
                // each getting a rising mote and a smoke puff whose alpha grows with the spread.
                Vec3 p = MoveFxDraw.onFlatRing(mark, poolRadius(age), a);
                mote(p.add(0, 0.06, 0), new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        12, 0.05f * scale, VIOLET, VIOLET_PALE, -0.003f, 0.95f);
                puff(p.add(0, 0.08, 0), jitter(0.02).add(0, 0.02, 0), 16 + rnd.nextInt(8), 0.26f,
                        0.03f, MURK, 0.3f * sp);
            }
            return;
        }

        // Sink phase covers ticks 11..26 because the spread branch has already returned for age
        // 10.
        if (age <= SINK_END) { // Recede: the rim sinks fast, motes streaming down.
            gatherSelf(0.85f);
            float k = sunk(age);
            if (age == SINK_START + 1) {
                sound(mark, SoundEvents.PHANTOM_SWOOP, 0.75f, 0.5f);
                sound(mark, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.5f);
                traumaNear(0.14f, 20);
            }
            if (age % 4 == 0) {
                sound(mark, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.5f + 0.2f * k);
            }
            if (age % 5 == 0) sound(mark, SoundEvents.GLASS_HIT, 0.45f, 0.5f);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Motes start just outside the shrinking hole at a random height up to the current
                // standing value and move downward.
                Vec3 p = MoveFxDraw.onFlatRing(mark, holeRadius(age) * 1.05f, a).add(0,
                        standing(age) * rnd.nextDouble(), 0);
                mote(p, new Vec3(0, -0.07 - rnd.nextDouble() * 0.05, 0), 10, 0.05f * scale,
                        VIOLET, VIOLET_PALE, 0f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(mark.add(jitter(size() * 0.35)).add(0, 0.15, 0),
                        new Vec3(0, -0.02, 0).add(jitter(0.02)), 14 + rnd.nextInt(8), 0.28f,
                        0.025f, MURK, 0.4f);
            }
            if (age == SINK_END) { // End of the sink: a burst of motes out of the hole before the seam tears.
                sound(mark, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.45f, 0.6f);
                sound(mark, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.3f);
                sound(mark, SoundEvents.WARDEN_HEARTBEAT, 0.6f, 0.35f);
                traumaNear(0.1f, 18);
                // Twelve motes leave radially from the nearly closed hole, each with outward speed
                // 0.05 and a slight lift.
                for (int i = 0; i < 12; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(mark.add(out.scale(holeRadius(age))).add(0, 0.08, 0), out.scale(0.05).add(0, 0.03, 0),
                            16 + rnd.nextInt(8), 0.045f * scale, VIOLET, VIOLET_PALE, -0.002f, 0.96f);
                }
            }
            return;
        }

        // Tear: the seam rips away from the pit along the facing direction, pulses crawling its length.
        pulses.removeIf(t -> age - t > PULSE_TICKS);
        // The first pulse starts at age 29, because (age - 26) % 3 is zero there and age 26 itself
        // returned in the sink branch.
        if ((age - SINK_END) % PULSE_GAP == 0) {
            pulses.add(age);
            sound(mark, SoundEvents.SOUL_ESCAPE.value(), 0.45f, 0.3f + rnd.nextFloat() * 0.1f);
        }
        if (age % 5 == 0) {
            sound(seamHead(age), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.3f);
        }
        if (age % 6 == 0) {
            sound(seamHead(age), SoundEvents.SOUL_SAND_STEP, 0.35f, 0.45f + rnd.nextFloat() * 0.15f);
        }
        if (age % 2 == 0) {
            // Every other tick a glow mote spawns at a random fraction along the straight line
            // from mark to the current seam tip.
            double u = rnd.nextDouble();
            Vec3 p = mark.lerp(seamHead(age), u).add(0, 0.05, 0);
            mote(p, new Vec3(0, 0.03, 0).add(jitter(0.01)), 14, 0.04f * scale, SEAM_GLOW,
                    VIOLET, -0.002f, 0.97f);
        }
    }

    /** Seam tip, racing out along the facing direction. */
    private Vec3 seamHead(float age) {
        // The tip reaches full length 10 ticks after the sink ends: at age 31, p = 0.5, so with
        // size 2 it sits 2.6 blocks along heading.
        float p = Math.max(0f, Math.min(1f, (age - SINK_END) / 10f));
        return mark.add(heading.scale(size() * SEAM_CRAWL * p));
    }

    /** Tendril point path: rises from the pool rim, then is drawn in toward the sinking centre. */
    private Vec3[] curlPath(int i, float age) {
        float sp = spread(age);
        // Same smoothstep as sunk(); below SINK_START it clamps to 0, so tendrils stand free
        // during the spread.
        float sink = Math.max(0f, Math.min(1f, (age - SINK_START) / (float) (SINK_END - SINK_START)));
        sink = sink * sink * (3 - 2 * sink);
        double radius = poolRadius(age);
        // Roots are evenly spaced, 40° apart for nine tendrils, each nudged by up to about 0.63
        // rad from its phase.
        double a = (Math.PI * 2 / CURLS) * i + curlPhase[i] * 0.1;
        Vec3 root = MoveFxDraw.onFlatRing(mark, (float) radius, a).add(0, 0.03, 0);
        Vec3 inward = mark.subtract(root);
        inward = inward.lengthSqr() < 1.0E-6 ? heading : inward.normalize();
        // Reach shrinks to a quarter as the pool sinks: with size 2, lean 1 and full spread it is
        // 1.9, dropping to 0.475 at full sink.
        double reach = size() * 0.95 * curlLean[i] * sp * (1 - 0.75 * sink);
        // Sink target near the descending ring, lifted 0.12·size() above it.
        Vec3 pitBottom = mark.add(0, standing(age) * 0.95 + size() * 0.12, 0);
        Vec3[] pts = new Vec3[CURL_POINTS];
        for (int p = 0; p < CURL_POINTS; p++) {
            double t = p / (double) (CURL_POINTS - 1);
            double sway = Math.sin(age * 0.26 + curlPhase[i] + t * 2.6) * size() * 0.12 * t
                    * (1 - sink);
            // Free shape: the point curls inward quadratically while rising to about 0.98·reach at
            // the tip, with sway growing toward the tip and vanishing as sink nears 1.
            Vec3 free = root.add(inward.scale(reach * 0.55 * t * t + sway))
                    .add(0, reach * Math.sin(t * 1.35), 0);
            Vec3 sunkPt = root.lerp(pitBottom, t * t);
            // Blend weight sink·t keeps the root (t = 0) on the rim while the tip follows the sink
            // target fully once sink reaches 1.
            pts[p] = free.lerp(sunkPt, sink * t);
        }
        return pts;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float age) {
        // Draw order is rim, descending ring, seam glow, then pulses; each helper returns early
        // outside its own phase.
        if (dying) return;
        renderRim(buffer, cam, left, up, age);
        renderDescendingRing(buffer, cam, age);
        renderSeamLight(buffer, cam, age);
        renderSeamPulses(buffer, cam, left, up, age);
    }

    /** Core pass: the pool rim, the inner hole ring and the violet tendrils. */
    private void renderRim(VertexConsumer buf, Vec3 c, Vector3f left, Vector3f up, float age) {
        float radius = poolRadius(age);
        // Radius 0.05 is the cutoff below which rings are skipped; after the sink the rim ring
        // keeps shrinking with poolRadius until it falls under this.
        if (radius <= 0.05f) return;
        FxGeometry.ring(buf, c, mark.x, mark.y + 0.05, mark.z, radius, 0.16f * scale, VIOLET,
                0.45f * fade, POOL_SIDES);
        float hole = holeRadius(age);
        if (hole > 0.05f) {
            // Pale inner line around the sinking hole.
            FxGeometry.ring(buf, c, mark.x, mark.y + 0.06, mark.z, hole, 0.13f * scale,
                    VIOLET_PALE, 0.6f * fade, POOL_SIDES - 4);
        }
        // Tendrils are drawn only up to SINK_END; the dark pass uses the same cutoff for its wider
        // tendrils.
        if (age > SINK_END) return;
        for (int i = 0; i < CURLS; i++) {
            Vec3[] pts = curlPath(i, age);
            FxGeometry.ribbon(buf, c, left, up, pts, 0.07f * scale, 0.015f * scale, VIOLET,
                    VIOLET_PALE, 0.55f * fade, 0f);
        }
    }

    /** The descending pale ring following the rift down, shrinking and thinning as it sinks. */
    private void renderDescendingRing(VertexConsumer buf, Vec3 c, float age) {
        if (age < SINK_START) return;
        // Drawn from tick 10 to tick 28; after 26, k is 1 and standing is 0, so the ring holds
        // small at ground level for two extra ticks.
        if (age <= SINK_END + 2) {
            float k = sunk(age);
            double y = mark.y + standing(age);
            // Radius falls from 0.5·size() to 4% of that. A wider, dimmer second ring sits
            // 0.12·size() below it.
            float r = (float) (size() * 0.5 * (1 - k * 0.92f));
            FxGeometry.ring(buf, c, mark.x, y, mark.z, r, 0.14f * scale, VIOLET_PALE,
                    0.7f * (1 - k * 0.35f) * fade, 20);
            FxGeometry.ring(buf, c, mark.x, y - size() * 0.12, mark.z, r * 1.25f,
                    0.09f * scale, VIOLET, 0.35f * (1 - k * 0.5f) * fade, 20);
        }
    }

    /** Seam strength (0..1), fading out over the last ticks. */
    private float seamOut(float age) {
        // Stays 1 until age 29, then falls linearly: 0.5 at age 32 and 0 at age 35.
        return Math.max(0f, Math.min(1f, ((SEAM_END - 1f) - age) / 6f));
    }

    /** The seam: a glowing jagged crack from the feet to the seam head. */
    private void renderSeamLight(VertexConsumer buf, Vec3 c, float age) {
        // At exactly SINK_END the seam head equals mark, so groundCrack draws nothing until the
        // head moves out.
        if (age < SINK_END) return;
        float out = seamOut(age);
        if (out <= 0.01f) return;
        groundCrack(buf, c, mark.add(0, 0.055, 0), seamHead(age).add(0, 0.055, 0), size() * 0.12,
                SEAM_GLOW, VIOLET, 0.75f * out * fade);
    }

    /** Bright segments crawling the length of the tear. */
    private void renderSeamPulses(VertexConsumer buf, Vec3 c, Vector3f left, Vector3f up, float age) {
        if (age < SINK_END || pulses.isEmpty()) return;
        Vec3 head = seamHead(age);
        Vec3 along = head.subtract(mark);
        if (along.lengthSqr() < 1.0E-6) return;
        Vec3 dir = along.normalize();
        double len = size() * 0.25;
        for (int start : pulses) {
            // A pulse crawls from the feet to the head over four ticks: started at 29, at age 31
            // it sits halfway, t = 0.5. Starts outside [0, 1] are skipped.
            float t = (age - start) / (float) PULSE_TICKS;
            if (t < 0 || t > 1) continue;
            Vec3 p = mark.lerp(head, t).add(0, 0.075, 0);
            // Each pulse is a segment 0.5·size() long, centred on its crawl point and aligned with
            // the seam.
            FxGeometry.segment(buf, c, left, up, p.subtract(dir.scale(len)), p.add(dir.scale(len)),
                    (float) (size() * 0.18), SEAM_GLOW, 0.9f * seamOut(age) * fade);
        }
    }

    /** Dark pass: a black pool, the tendrils, the teeth and a black crack under the seam. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 c, Vector3f left, Vector3f up, float age) {
        if (dying) return;
        float radius = poolRadius(age);
        if (radius > 0.05f) {
            // Outer disc fades from VOID at the centre to MURK at the edge, under a fully dark
            // hole disc drawn slightly higher.
            FxGeometry.disc(fog, c, mark.add(0, 0.02, 0), UP, radius, POOL_SIDES, VOID,
                    MURK, 0.88f * fade, 0.45f * fade);
            float hole = holeRadius(age);
            if (hole > 0.05f) {
                FxGeometry.disc(fog, c, mark.add(0, 0.035, 0), UP, hole, POOL_SIDES - 4,
                        VOID, VOID, 0.95f * fade, 0.9f * fade);
            }
        }
        if (age <= SINK_END) {
            for (int i = 0; i < CURLS; i++) {
                Vec3[] pts = curlPath(i, age);
                // Dark tendrils share the glow tendrils' paths but are much wider (0.4·size()),
                // forming a shadow under the violet ribbons.
                FxGeometry.ribbon(fog, c, left, up, pts, (float) (size() * 0.4), 0.03f, VOID,
                        MURK, 0.82f * fade, 0f);
            }
        }
        renderTeeth(fog, c, age);
        if (age >= SINK_END) {
            float out = seamOut(age);
            if (out > 0.01f) {
                // The dark crack is more than twice as wide as the glowing one (0.28 vs 0.12 of
                // size()) and sits lower, so it frames the glow.
                groundCrack(fog, c, mark.add(0, 0.03, 0), seamHead(age).add(0, 0.03, 0),
                        size() * 0.28, VOID, VOID, 0.8f * out * fade);
                renderSeamLip(fog, c, age, out);
            }
        }
    }

    /** Dark shards standing around the sinking rim — the maw's teeth. */
    private void renderTeeth(VertexConsumer fog, Vec3 c, float age) {
        double standing = standing(age);
        // Teeth appear only from SINK_START and vanish once standing falls to 0.05 or less, as the
        // sink completes.
        if (age < SINK_START || standing <= 0.05) return;
        float radius = poolRadius(age) * 0.8f;
        if (radius <= 0.05f) return;
        for (int i = 0; i < TEETH; i++) {
            // Nine teeth, 40° apart with a 0.35 rad offset, rooted at 80% of the pool radius.
            double a = (Math.PI * 2 / TEETH) * i + 0.35;
            Vec3 base = MoveFxDraw.onFlatRing(mark, radius, a).add(0, 0.04, 0);
            Vec3 inward = mark.subtract(base);
            inward = inward.lengthSqr() < 1.0E-6 ? heading : new Vec3(inward.x, 0, inward.z).normalize();
            // Each tip leans over the centre, a quarter size() inward from mark, at 90% of
            // standing, so the teeth shorten as the pool sinks.
            Vec3 tip = mark.add(inward.scale(size() * 0.25)).add(0, standing * 0.9, 0);
            FxGeometry.shard(fog, c, base, tip, (float) (size() * 0.1), VOID, MURK, 0.9f * fade);
        }
    }

    /** Dark shards alternating along both edges of the seam, shrinking as it fades. */
    private void renderSeamLip(VertexConsumer fog, Vec3 c, float age, float out) {
        Vec3 start = mark.add(0, 0.03, 0);
        Vec3 along = seamHead(age).subtract(mark);
        if (along.lengthSqr() < 1.0E-6) return;
        // Horizontal unit vector perpendicular to the seam; the sign s alternates teeth between
        // the two edges.
        Vec3 side = new Vec3(-along.z, 0, along.x).normalize();
        for (int i = 0; i < SEAM_TEETH; i++) {
            // Teeth sit at segment midpoints, 1/16, 3/16 and so on along the seam, and their
            // height scales with out, so they flatten as the seam fades.
            double t = (i + 0.5) / SEAM_TEETH;
            double s = (i % 2 == 0) ? 1.0 : -1.0;
            Vec3 base = start.add(along.scale(t)).add(side.scale(s * size() * 0.12));
            Vec3 tip = base.add(side.scale(s * size() * 0.1)).add(0, size() * 0.25 * out, 0);
            FxGeometry.shard(fog, c, base, tip, (float) (size() * 0.07), VOID, MURK, 0.8f * out * fade);
        }
    }

    /**
     * A jagged ground crack between two world points: a zigzag strip tapered at both ends,
     * its segments alternating between the two colours.
     */
    private void groundCrack(VertexConsumer buf, Vec3 c, Vec3 from, Vec3 to, double width,
            int colorA, int colorB, float alpha) {
        Vec3 line = to.subtract(from);
        if (line.lengthSqr() < 1.0E-6) return;
        Vec3 dir = line.normalize();
        // Horizontal perpendicular used both for the jag offset and for the strip's half-width.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        Vec3 prev = null;
        double prevHalf = 0;
        for (int i = 0; i <= SEAM_STEPS; i++) {
            double t = i / (double) SEAM_STEPS;
            // The taper gives a half-width of 0.2·width at both ends, rising to the full width at
            // the middle.
            double taper = Math.sin(t * Math.PI) * 0.8 + 0.2;
            Vec3 p = from.add(line.scale(t)).add(side.scale(seamJag[i] * width * 3));
            double half = width * taper;
            if (prev != null) {
                // Each quad joins the previous point's two edge corners to the current point's, so
                // 13 points give 12 quads. Its colour is chosen by whether the current index is
                // even.
                FxGeometry.quadFace(buf, c,
                        prev.x - side.x * prevHalf, prev.y, prev.z - side.z * prevHalf,
                        prev.x + side.x * prevHalf, prev.y, prev.z + side.z * prevHalf,
                        p.x + side.x * half, p.y, p.z + side.z * half,
                        p.x - side.x * half, p.y, p.z - side.z * half,
                        (i % 2 == 0) ? colorA : colorB, alpha);
            }
            prev = p;
            prevHalf = half;
        }
    }
}
