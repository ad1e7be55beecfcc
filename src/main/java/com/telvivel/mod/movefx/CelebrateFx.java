/*
 * Plays a party-popper celebration around a caster, in phases timed from the effect's duration.
 * First a fuse burns along the ground toward the caster. Then a pop throws confetti chips and
 * streamers, two later volleys add more chips, and a quiet tail lets the paper settle. Each tick,
 * onTick caches the posed body box and reach, picks the phase from age, then steps chip and
 * streamer physics; each piece looks up its floor once when it first descends and freezes on
 * reaching it. renderCore draws the fuse, pop flash and hoop into one buffer, and renderDark draws
 * chips and streamers into the other, interpolated by the partial tick.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class CelebrateFx extends AbstractSelfFx {
    /**
     * Confetti colors, picked by index modulo five, so every throw cycles them in the same order
     * from the first one.
     */
    private static final int[] PAPER = {0xFFFF5D73, 0xFFFFC93C, 0xFF4FC3F7, 0xFF8BE04F, 0xFFC58BF2};
    /**
     * Dark tone mixed into paper colors, 45% for chips and 40% for streamers, to shade one side of
     * each piece.
     */
    private static final int PAPER_SHADE = 0xFF241F1A;
    private static final int CREAM = 0xFFFFF3D6;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SPARK = 0xFFFFD98A;
    private static final int GRIT = 0xFF5B554E;

    /**
     * Reference length the beat ticks below are written against; beat() rescales them to the real
     * duration, so at 44 ticks they are used unchanged.
     */
    private static final int NOMINAL = 44;
    private static final int POP_N = 13;
    private static final int CHEER_END_N = 32;
    private static final int QUIET_N = 36;

    private static final int SWAY_BEATS = 5;

    private static final int FUSE_POINTS = 12;
    /**
     * Fuse length as a multiple of reach; with a reach of 1.8 the fuse runs 3.96 blocks.
     */
    private static final double FUSE_RUN = 2.2;
    private static final double FUSE_LIFT = 0.05;

    private static final int CHIPS_POP = 30;
    private static final int CHIPS_VOLLEY = 9;
    /**
     * Upper bound on chips; the pop and two volleys add 30 + 9 + 9 = 48, under the cap.
     */
    private static final int MAX_CHIPS = 66;
    /**
     * Per-tick velocity terms: gravity is subtracted and flutter is added along the chip's side
     * direction, then drag multiplies the whole velocity.
     */
    private static final double CHIP_FALL = 0.014;
    private static final double CHIP_DRAG = 0.93;
    private static final double FLUTTER = 0.01;
    /**
     * Ticks a landed chip takes to rotate flat in drawChips.
     */
    private static final int REST_EASE = 4;

    private static final int STREAMERS = 5;
    private static final int STREAMER_NODES = 8;
    private static final double STREAMER_FALL = 0.022;
    private static final double STREAMER_DRAG = 0.95;

    private static final int RING_POINTS = 25;
    private static final int REMEASURE_N = 10;
    private static final int SPARKLES = 5;

    /**
     * Rested pieces sit FLOOR_LIFT above the found surface; restFloor starts PROBE_LIFT above a
     * piece and steps down FLOOR_STRIDE blocks up to FLOOR_STRIDES times, so its last probe is
     * 47.5 below the piece.
     */
    private static final double FLOOR_LIFT = 0.04;
    private static final double PROBE_LIFT = 0.5;
    private static final double FLOOR_STRIDE = 8;
    private static final int FLOOR_STRIDES = 7;

    /**
     * Returned when no surface is found; nothing is below negative infinity, so a piece with this
     * floor never lands and keeps falling.
     */
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * State of one confetti chip: prev holds the position from the start of the tick so drawing
     * can interpolate, landedAt stays -1 while in flight and then holds the landing age, and floor
     * stays NaN until first looked up.
     */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        /** Axis the chip tumbles around (random, constant). */
        Vec3 spin;
        /** Two directions perpendicular to the spin axis. */
        Vec3 ref;
        Vec3 side;
        /**
         * Tumble angle in radians, advanced by rate each tick until the chip lands.
         */
        float phase;
        float rate;
        float halfLong;
        float halfShort;
        int color;
        int landedAt = -1;
        double floor = Double.NaN;
    }

    /**
     * One streamer as a chain of nodes: node 0 leads and each later node is held within link of
     * the one before it. Floor and rest are kept per node so the chain settles piece by piece.
     */
    private static final class Streamer {
        Vec3[] node;
        Vec3[] vel;
        double[] floor;
        boolean[] rest;
        double link;
        float width;
        int color;
    }

    /**
     * Both lists only grow; landed pieces stay in them and so remain drawn on the ground while the
     * effect is visible.
     */
    private final List<Chip> chips = new ArrayList<>();
    private final List<Streamer> streamers = new ArrayList<>();

    /** Beat cadence: pop at POP_N, cheer ends at CHEER_END_N, quiet from QUIET_N (out of NOMINAL). */
    private final int popTick;
    private final int cheerEnd;
    private final int quietTick;

    /** Ticks (absolute) of the two cheer volleys. */
    private final int[] volleyAt = new int[2];

    /**
     * The fuse is laid once on tick 1 and stays where it was put, while the hoop array is refilled
     * in place as the caster moves.
     */
    private Vec3[] fuse;
    private Vec3[] hoop;

    /**
     * Body box and reach cached at the start of each tick so every helper in that tick measures
     * the same body; before the first tick they are null and 0 and the helpers measure directly.
     */
    private AABB posedNow;
    private double reachNow;
    /** Horizontal unit direction the caster faces this tick; the fuse is laid along it. */
    private Vec3 facing = new Vec3(0, 0, 1);

    /**
     * Set at the pop; from then on the fuse is hidden and the hoop is shown.
     */
    private boolean popped;
    /** Launch flash, decaying each tick. */
    private float flash;
    /** Hoop accent glow, set on the pop and each volley, decaying each tick. */
    private float beatGlow;

    CelebrateFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Beats are scaled to the duration, then clamped: the pop no earlier than tick 4 and where
        // possible 10 before the end, the cheer at least 6 ticks long, quiet after the cheer. For
        // 44 ticks: pop 13, cheer end 32, quiet 36.
        popTick = Math.max(4, Math.min(duration - 10, beat(POP_N)));
        cheerEnd = Math.max(popTick + 6, Math.min(duration - 4, beat(CHEER_END_N)));
        quietTick = Math.max(cheerEnd + 1, Math.min(duration - 2, beat(QUIET_N)));
        // For 44 ticks the gap is max(4, 19 / 3 = 6) = 6, giving volleys at 19 and 25; with the
        // cheer at least 6 ticks long, both volleys always fall after the pop, within the cheer
        // and on different ticks.
        int gap = Math.max(4, (cheerEnd - popTick) / 3);
        volleyAt[0] = popTick + gap;
        volleyAt[1] = Math.min(cheerEnd, popTick + gap * 2);
    }

    private int beat(int nominal) {
        // Rounds nominal × duration / 44, with a minimum of 1; for a 22-tick duration beat(13) is
        // round(6.5) = 7.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        // A nearly zero vector is replaced by the fallback, so callers always get a usable
        // direction.
        return v.lengthSqr() > 1.0e-9 ? v.normalize() : fallback;
    }

    /** Posed body box, or the plain body box when none is available. */
    private AABB measureBody() {
        AABB drawn = posedUserBox();
        return drawn != null ? drawn : body();
    }

    private AABB posed() {
        // This tick's cached box, or a fresh measurement when called before the first tick.
        return posedNow != null ? posedNow : measureBody();
    }

    private double measureReach() {
        AABB b = posed();
        // The longest side of the posed box is the size unit for the whole effect; a box under
        // 0.001 on every side falls back to 1.0.
        double longest = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Horizontal body half-width, at least 0.2. */
    private double bodyHalf() {
        AABB b = posed();
        return Math.max(0.2, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    /** Launch point just above the head. */
    private Vec3 launch() {
        AABB b = posed();
        // Centered on the box and raised 18% of reach above its top; a reach of 1.8 puts it 0.324
        // above the head.
        return new Vec3(b.getCenter().x, b.maxY + reach() * 0.18, b.getCenter().z);
    }

    private void updateFacing() {
        Entity u = userEntity();
        if (u == null) {
            return;
        }
        // Forward vector from yaw in degrees as (-sin, 0, cos); without a user the previous facing
        // is kept.
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0e-6) {
            facing = f.normalize();
        }
    }

    /**
     * Surface a falling piece settles on: scans down from PROBE_LIFT above it, one FLOOR_STRIDE at a
     * time for up to FLOOR_STRIDES strides. NO_FLOOR when nothing is found in that range.
     */
    private static double restFloor(Vec3 at) {
        double probe = at.y + PROBE_LIFT;
        for (int i = 0; i < FLOOR_STRIDES; i++) {
            // Each step asks surfaceUnder at the piece's column; a result not strictly below the
            // probe height counts as no hit, and the probe drops 8 blocks for the next try.
            double found = surfaceUnder(at.x, at.z, probe);
            if (found < probe - 1.0e-6) {
                return found;
            }
            probe -= FLOOR_STRIDE;
        }
        return NO_FLOOR;
    }

    /**
     * Lays FUSE_POINTS along the facing direction, from FUSE_RUN reach lengths out back to the caster's
     * feet, each lifted onto its column's floor. A faint sideways wave keeps it from being a dead
     * straight line.
     */
    private void layFuse() {
        Vec3 g = casterGround();
        double run = reach() * FUSE_RUN;
        fuse = new Vec3[FUSE_POINTS];
        for (int i = 0; i < FUSE_POINTS; i++) {
            // k runs from 1 at i = 0 to 0 at the last point, so fuse[0] is the far end and the
            // last point sits at the caster's feet, where burning ends.
            double k = 1.0 - (double) i / (FUSE_POINTS - 1);
            // The wander is applied perpendicular to facing through (-facing.z, facing.x); it is
            // zero at the feet, and at reach 1.8 it is sin(5.1) × 0.18 ≈ -0.17 at the far end.
            double wander = Math.sin(k * 5.1) * reach() * 0.10;
            double x = g.x + facing.x * run * k - facing.z * wander;
            double z = g.z + facing.z * run * k + facing.x * wander;
            // Each point sits FUSE_LIFT above the surface surfaceUnder reports for its column,
            // searched from the caster's ground height, so the fuse follows the terrain.
            fuse[i] = new Vec3(x, surfaceUnder(x, z, g.y) + FUSE_LIFT, z);
        }
    }

    /**
     * The hoop around the caster, re-measured every REMEASURE_N ticks so it follows the caster. Its
     * radius is 1.55 body halves.
     */
    private void measureHoop() {
        Vec3 g = casterGround();
        // A body 0.6 wide gives a half of 0.3 and a radius of 0.465.
        double r = bodyHalf() * 1.55;
        // The array is allocated once; later calls only replace its points.
        if (hoop == null) {
            hoop = new Vec3[RING_POINTS];
        }
        for (int i = 0; i < RING_POINTS; i++) {
            // Dividing by RING_POINTS - 1 puts point 24 at angle 2π, repeating point 0 so the
            // ribbon closes.
            double a = Math.PI * 2 * i / (RING_POINTS - 1);
            double x = g.x + Math.cos(a) * r;
            double z = g.z + Math.sin(a) * r;
            hoop[i] = new Vec3(x, surfaceUnder(x, z, g.y) + 0.04, z);
        }
    }

    /** How far the fuse has burnt, 0 at cast to 1 at the pop. */
    private float burn(float t) {
        // The divisor is at least 1; t may carry a partial tick, so the burn moves smoothly when
        // drawn.
        return clamp01(t / Math.max(1, popTick));
    }

    /** World point of the burning head at progress k along the fuse. */
    private Vec3 fuseAt(float k) {
        // Before the fuse is laid on tick 1, the head sits at the caster's ground.
        if (fuse == null) {
            return casterGround();
        }
        // Maps k to a fractional point index, capped at 10 so k = 1 lerps fully onto the last
        // point. For example, k = 0.5 gives f = 5.5, halfway between points 5 and 6.
        float f = clamp01(k) * (FUSE_POINTS - 1);
        int i = Math.min(FUSE_POINTS - 2, (int) f);
        return fuse[i].lerp(fuse[i + 1], f - i);
    }

    /**
     * Throws up to n chips from the launch point, each with a random tumble axis and flutter
     * direction, never exceeding MAX_CHIPS in total.
     */
    private void throwChips(int n, double power) {
        Vec3 from = launch();
        // The loop also stops once the list holds MAX_CHIPS, so a call may add fewer than n.
        for (int i = 0; i < n && chips.size() < MAX_CHIPS; i++) {
            Chip c = new Chip();
            double a = rnd.nextDouble() * Math.PI * 2;
            double lift = 0.55 + rnd.nextDouble() * 0.45;
            double out = 0.25 + rnd.nextDouble() * 0.75;
            // A horizontal part of 0.25–1 and a lift of 0.55–1 before normalizing keep every throw
            // pointing upward and outward.
            Vec3 throwDir = new Vec3(Math.cos(a) * out, lift, Math.sin(a) * out).normalize();
            c.pos = from.add(jitter(reach() * 0.12));
            c.prev = c.pos;
            // Speed is power × 0.55–1.1 × max(0.5, reach / 2); at reach 1.8 and power 1 that is
            // about 0.50 to 0.99 blocks per tick.
            c.vel = throwDir.scale(power * (0.55 + rnd.nextDouble() * 0.55)
                    * Math.max(0.5, reach() * 0.5));
            c.spin = unit(jitter(1.0), new Vec3(1, 0, 0));
            // Crossing with a seed that is not near-parallel to spin keeps ref perpendicular and
            // non-zero; side is horizontal and also perpendicular to spin, since its dot product
            // with spin cancels.
            Vec3 seed = Math.abs(c.spin.y) > 0.9 ? new Vec3(1, 0, 0) : UP;
            c.ref = unit(c.spin.cross(seed), new Vec3(1, 0, 0));
            c.side = unit(new Vec3(-c.spin.z, 0, c.spin.x), new Vec3(1, 0, 0));
            c.phase = (float) (rnd.nextDouble() * Math.PI * 2);
            c.rate = 0.24f + rnd.nextFloat() * 0.26f;
            // Chip half-length is 4.5–7% of reach, and the short side is 42–64% of that.
            c.halfLong = (float) (reach() * (0.045 + rnd.nextDouble() * 0.025));
            c.halfShort = c.halfLong * (0.42f + rnd.nextFloat() * 0.22f);
            // Color follows the loop index, so each throw starts again at the first paper color.
            c.color = PAPER[i % PAPER.length];
            chips.add(c);
        }
    }

    private void advanceChips() {
        for (Chip c : chips) {
            // prev is updated even for landed chips, so their interpolation stays still.
            c.prev = c.pos;
            if (c.landedAt >= 0) {
                continue;
            }
            c.phase += c.rate;
            // Gravity and a sideways flutter that swings with the tumble phase are added before
            // drag damps the whole velocity.
            c.vel = c.vel.add(0, -CHIP_FALL, 0)
                    .add(c.side.scale(Math.sin(c.phase) * FLUTTER))
                    .scale(CHIP_DRAG);
            c.pos = c.pos.add(c.vel);
            if (c.vel.y >= 0) {
                continue;   /* still rising -- no settle. */
            }
            // The floor is looked up once, on the first descending tick, and reused afterwards.
            if (Double.isNaN(c.floor)) {
                c.floor = restFloor(c.pos);
            }
            // Landing snaps the chip onto the floor, stops it and records the age so drawChips can
            // ease it flat; about one chip in six plays a soft hit.
            if (c.pos.y < c.floor + FLOOR_LIFT) {
                c.pos = new Vec3(c.pos.x, c.floor + FLOOR_LIFT, c.pos.z);
                c.vel = Vec3.ZERO;
                c.landedAt = age;
                if (rnd.nextInt(6) == 0) {
                    sound(c.pos, SoundEvents.WOOL_HIT, 0.16f, 1.55f + rnd.nextFloat() * 0.35f);
                }
            }
        }
    }

    /**
     * Streamer flick: a short chain of nodes thrown outward and up, trailing nodes slower, so each
     * streamer unfurls through the air.
     */
    private void throwStreamers() {
        Vec3 from = launch();
        double link = reach() * 0.16;
        for (int s = 0; s < STREAMERS; s++) {
            Streamer st = new Streamer();
            st.node = new Vec3[STREAMER_NODES];
            st.vel = new Vec3[STREAMER_NODES];
            st.floor = new double[STREAMER_NODES];
            st.rest = new boolean[STREAMER_NODES];
            st.link = link;
            st.width = (float) (reach() * 0.055);
            st.color = PAPER[s % PAPER.length];
            // Streamers start 72° apart, each with up to 0.4 rad of random offset.
            double a = Math.PI * 2 * s / STREAMERS + rnd.nextDouble() * 0.4;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Outward 0.72 against upward 0.9 before normalizing aims each streamer steeply up.
            Vec3 throwDir = out.scale(0.72).add(0, 0.9, 0).normalize();
            // Speed is 0.34–0.46 × max(0.6, reach × 0.7); a reach of 1.8 gives 0.43–0.58.
            double speed = (0.34 + rnd.nextDouble() * 0.12) * Math.max(0.6, reach() * 0.7);
            for (int i = 0; i < STREAMER_NODES; i++) {
                // Nodes start stacked behind the lead at 0.35 of the link length, so the chain
                // begins bunched.
                st.node[i] = from.subtract(throwDir.scale(link * i * 0.35));
                // Trailing nodes get less speed, from full at node 0 down to 1 − 7/8 × 0.7 ≈ 0.39
                // at node 7, so the chain stretches out as it flies.
                st.vel[i] = throwDir.scale(speed * (1.0 - i / (double) STREAMER_NODES * 0.7));
                st.floor[i] = Double.NaN;
            }
            streamers.add(st);
        }
    }

    private void advanceStreamers() {
        for (Streamer st : streamers) {
            for (int i = 0; i < STREAMER_NODES; i++) {
                if (!st.rest[i]) {
                    // Each free node moves on its own first; the links are applied afterwards.
                    st.vel[i] = st.vel[i].add(0, -STREAMER_FALL, 0).scale(STREAMER_DRAG);
                    st.node[i] = st.node[i].add(st.vel[i]);
                }
            }
            for (int pass = 0; pass < 2; pass++) {       /* relax links, twice for a stabler chain. */
                // Links only cap distance: a node farther than link from the previous one is
                // pulled back to that distance, and a closer one is left alone. Node 0 is never
                // pulled, and resting nodes are skipped so followers hang from them. Velocities
                // are not changed here.
                for (int i = 1; i < STREAMER_NODES; i++) {
                    if (st.rest[i]) {
                        continue;
                    }
                    Vec3 d = st.node[i].subtract(st.node[i - 1]);
                    double len = d.length();
                    if (len > st.link) {
                        st.node[i] = st.node[i - 1].add(d.scale(st.link / len));
                    }
                }
            }
            for (int i = 0; i < STREAMER_NODES; i++) {
                // Nodes still moving up are skipped, and each node finds its floor only once, as
                // chips do.
                if (st.rest[i] || st.vel[i].y >= 0) {
                    continue;
                }
                if (Double.isNaN(st.floor[i])) {
                    st.floor[i] = restFloor(st.node[i]);
                }
                if (st.node[i].y < st.floor[i] + FLOOR_LIFT) {
                    st.node[i] = new Vec3(st.node[i].x, st.floor[i] + FLOOR_LIFT, st.node[i].z);
                    st.vel[i] = Vec3.ZERO;
                    st.rest[i] = true;
                }
            }
        }
    }

    @Override
    protected void onTick() {
        // Facing and body measurements are refreshed first, so the acts below and rendering until
        // the next tick use this tick's values.
        updateFacing();
        posedNow = measureBody();
        reachNow = measureReach();
        // The hoop is built on the first tick and then rebuilt at every age divisible by 10.
        if (hoop == null || age % REMEASURE_N == 0) {
            measureHoop();
        }
        // Decay runs before the acts, so a glow set to 1 this tick is drawn at full strength.
        // After the pop, flash falls to 0.84^21 ≈ 0.026 and stops drawing; beatGlow is at 0.88^6 ≈
        // 0.46 when a volley 6 ticks later resets it.
        flash *= 0.84f;
        beatGlow *= 0.88f;
        // Tick 1 lays the fuse before hushAct reads it this tick; popTick is at least 4, so this
        // always runs during the hush.
        if (age == 1) {
            layFuse();
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.6f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.28f, 0.9f);
            sound(fuseAt(0), SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.5f, 1.4f);
        }
        // Ages after cheerEnd up to quietTick run no act, but chips and streamers still move.
        if (age < popTick) {
            hushAct();
        } else if (age == popTick) {
            popAct();
        } else if (age <= cheerEnd) {
            cheerAct();
        } else if (age > quietTick) {
            nothingAct();
        }
        // Physics runs after the acts, so pieces thrown this tick take their first step at once.
        advanceChips();
        advanceStreamers();
    }

    /** The hush: the fuse burns toward the pop while a rising note ticks along with it. */
    private void hushAct() {
        // age stays below popTick here, so k climbs to just under 1 before the pop.
        float k = burn(age);
        Vec3 head = fuseAt(k);
        for (int i = 0; i < 2; i++) {
            mote(head.add(jitter(reach() * 0.05)),
                    new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.025)),
                    7 + rnd.nextInt(5), (float) (reach() * 0.03), SPARK, CREAM, 0.004f, 0.93f);
        }
        /* Grit puffs drift in toward the caster from around it. */
        if (age % 2 == 0) {
            Vec3 g = casterGround();
            double a = rnd.nextDouble() * Math.PI * 2;
            // Puffs start 1.8–3.2 body halves out and move inward at 0.03–0.05 per tick; facing is
            // only a fallback for a zero offset.
            double r = bodyHalf() * (1.8 + rnd.nextDouble() * 1.4);
            double x = g.x + Math.cos(a) * r;
            double z = g.z + Math.sin(a) * r;
            Vec3 at = new Vec3(x, surfaceUnder(x, z, g.y) + 0.06, z);
            Vec3 in = unit(new Vec3(g.x - x, 0, g.z - z), facing).scale(
                    0.03 + rnd.nextDouble() * 0.02);
            puff(at, in, 14 + rnd.nextInt(6), (float) (reach() * 0.13), 0.01f, GRIT, 0.16f, 0.0012f, 0.95f);
        }
        if (age % 2 == 0) {
            // The note's pitch rises with burn, from 0.8 at the start toward 1.6 at the pop.
            sound(head, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 0.8f + k * 0.8f);
        }
    }

    /** The pop: party popper, confetti, streamer flicks, hoop flash, first sway. */
    private void popAct() {
        popped = true;
        flash = 1.0f;
        beatGlow = 1.0f;
        // Sway length is spread over the ticks left after the pop, at least 3; a 44-tick effect
        // gives 31 / 5.25 ≈ 5.9.
        swaySelf(SWAY_BEATS, Math.max(3f, (duration - popTick) / 5.25f));
        Vec3 at = launch();
        sound(at, SoundEvents.FIREWORK_ROCKET_BLAST, 1.0f, 1.1f);
        sound(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.65f, 1.25f);
        sound(at, SoundEvents.WOOL_PLACE, 0.6f, 1.6f);
        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 1.0f);
        traumaNear(0.08f, 18);
        // The pop throws the largest batch of chips at full power, together with all streamers.
        throwChips(CHIPS_POP, 1.0);
        throwStreamers();
        for (int i = 0; i < 18; i++) {
            mote(at.add(jitter(reach() * 0.18)),
                    unit(jitter(1.0), UP).scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.04, 0),
                    14 + rnd.nextInt(10), (float) (reach() * 0.035), CREAM, WHITE, 0, 0.95f);
        }
    }

    /** The cheer: staggered chip volleys and a sparkle trickle around the body. */
    private void cheerAct() {
        for (int v = 0; v < volleyAt.length; v++) {
            // Each volley fires only on its exact tick, and volley v raises its twinkle and harp
            // pitches by a per-volley step.
            if (age == volleyAt[v]) {
                beatGlow = 1.0f;
                Vec3 at = launch();
                throwChips(CHIPS_VOLLEY, 0.75);
                sound(at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.45f, 1.3f + v * 0.2f);
                sound(at, SoundEvents.WOOL_PLACE, 0.35f, 1.7f);
                sound(at, SoundEvents.NOTE_BLOCK_HARP.value(), 0.55f, 0.84f + v * 0.11f);
                sound(at, SoundEvents.NOTE_BLOCK_HARP.value(), 0.4f, 1.06f + v * 0.11f);
                sound(at, SoundEvents.NOTE_BLOCK_HARP.value(), 0.32f, 1.26f + v * 0.11f);
            }
        }
        for (int i = 0; i < SPARKLES; i++) {
            mote(onBody().add(jitter(reach() * 0.20)),
                    new Vec3(0, 0.022, 0).add(jitter(0.02)), 10 + rnd.nextInt(8),
                    (float) (reach() * 0.026), CREAM, WHITE, -0.0008f, 0.96f);
        }
        // The cheer's last tick adds a closing chime.
        if (age == cheerEnd) {
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.55f, 1.26f);
            sound(center(), SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.3f, 1.1f);
        }
    }

    /** Nothing -- bedded confetti, streamer tips and a quiet hoop keep the caster company. */
    private void nothingAct() {
        // nothingAct first runs at quietTick + 1, so this note plays once.
        if (age == quietTick + 1) {
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 0.9f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once fade is at or below 0.03.
        if (fade <= 0.03f) {
            return;
        }
        drawFuse(buffer, cam, camLeft, camUp, t);
        drawFlash(buffer, cam, camLeft, camUp, t);
        drawHoop(buffer, cam, camLeft, camUp, t);
    }

    /** The fuse: segments behind the burning head vanish, with a star and a glow disc at the head. */
    private void drawFuse(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fuse == null || popped) {
            return;
        }
        // t includes the partial tick, so the head moves smoothly between ticks.
        float k = burn(t);
        float w = (float) (reach() * 0.022);
        for (int i = 0; i + 1 < FUSE_POINTS; i++) {
            float at0 = i / (float) (FUSE_POINTS - 1);
            float at1 = (i + 1) / (float) (FUSE_POINTS - 1);
            if (at1 <= k) {
                continue;   /* behind the head -- gone. */
            }
            // The segment holding the head fades by its unburnt share; at k = 0.5, segment 5 spans
            // 0.4545–0.5455 and gets 0.30 × 0.5 = 0.15.
            float a = at0 >= k ? 0.30f : 0.30f * ((at1 - k) / Math.max(0.001f, at1 - at0));
            FxGeometry.segment(buffer, cam, camLeft, camUp, fuse[i], fuse[i + 1], w, CREAM, a * fade);
        }
        Vec3 head = fuseAt(k);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                (float) (reach() * 0.09), (float) (reach() * 0.025), 5, SPARK, WHITE, 0.55f * fade, t * 0.3f);
        FxGeometry.disc(buffer, cam, head.add(0, 0.02, 0), UP, (float) (reach() * 0.14), 10, SPARK, CREAM,
                0.28f * fade, 0);
    }

    /** Party popper over the caster's head: an expanding starburst and puff that fade out. */
    private void drawFlash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03f) {
            return;
        }
        Vec3 at = launch();
        // Radius grows as flash decays, from 0.30 reach at flash 1 to about 1.76 reach when flash
        // reaches 0.03, while alpha shrinks with flash.
        float r = (float) (reach() * (0.30 + (1.0f - flash) * 1.5));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r, r * 0.3f, 9,
                CREAM, WHITE, 0.35f * flash * fade, t * 0.12f);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.85f, CREAM, WHITE,
                0.30f * flash * fade, 12);
    }

    /** The hoop: present from the pop on, brightening on the pop and each volley. */
    private void drawHoop(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Hidden until the pop, although the hoop is measured from the first tick.
        if (hoop == null || !popped) {
            return;
        }
        // As beatGlow goes from 0 to 1, alpha runs 0.16–0.38 and width 4.5–7.5% of reach; below
        // 0.02 alpha the ribbon is skipped.
        float a = (0.16f + 0.22f * beatGlow) * fade;
        if (a <= 0.02f) {
            return;
        }
        float w = (float) (reach() * (0.045 + 0.03 * beatGlow));
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, hoop, w, w, CREAM, WHITE, a, a * 0.7f);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawChips(fog, cam, t);
        drawStreamers(fog, cam, camLeft, camUp);
    }

    /** Confetti chips tumble while falling; once resting, they ease flat over REST_EASE ticks. */
    private void drawChips(VertexConsumer fog, Vec3 cam, float t) {
        // Fraction of the tick since age, clamped to 0–1, used to blend from prev to pos.
        float partial = clamp01(t - age);
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            Vec3 a = c.spin;
            // A tumbling chip's phase was already advanced this tick, so it is wound back by the
            // part of the step not yet reached; a landed chip keeps its final phase.
            float ph = c.landedAt >= 0 ? c.phase : c.phase - c.rate * (1.0f - partial);
            // Rotates ref about spin by ph; since ref is perpendicular to spin, the result stays a
            // unit vector in the chip's plane.
            Vec3 b = c.ref.scale(Math.cos(ph)).add(c.spin.cross(c.ref).scale(Math.sin(ph)));
            // For a landed chip, both axes ease over REST_EASE ticks to horizontal directions, the
            // spin's horizontal heading and its horizontal perpendicular, so the chip ends up
            // lying flat; k is 0.5 two ticks after landing.
            if (c.landedAt >= 0) {
                float k = clamp01((t - c.landedAt) / (float) REST_EASE);
                Vec3 flat = unit(new Vec3(a.x, 0, a.z), new Vec3(1, 0, 0));
                Vec3 flatB = unit(UP.cross(flat), new Vec3(0, 0, 1));
                a = unit(a.lerp(flat, k), flat);
                b = unit(b.lerp(flatB, k), flatB);
            }
            // Corners span ±halfLong along a and ±halfShort along b; the two corners on the −a
            // side take the shaded color, so each chip has a gradient along its length.
            Vec3 la = a.scale(c.halfLong);
            Vec3 lb = b.scale(c.halfShort);
            Vec3 p0 = at.subtract(la).subtract(lb);
            Vec3 p1 = at.add(la).subtract(lb);
            Vec3 p2 = at.add(la).add(lb);
            Vec3 p3 = at.subtract(la).add(lb);
            int shade = FxGeometry.lerpColor(c.color, PAPER_SHADE, 0.45f);
            float alpha = 0.92f * fade;
            FxGeometry.quadShaded(fog, cam,
                    p0.x, p0.y, p0.z, shade, alpha,
                    p1.x, p1.y, p1.z, c.color, alpha,
                    p2.x, p2.y, p2.z, c.color, alpha,
                    p3.x, p3.y, p3.z, shade, alpha);
        }
    }

    /** Streamers drawn as tapering, shaded ribbons along their node chains. */
    private void drawStreamers(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        for (Streamer st : streamers) {
            // Streamer shade is 40% toward PAPER_SHADE; the ribbon narrows to 55% of its width,
            // and its alpha goes from 0.9 to 0.7 of fade.
            int shade = FxGeometry.lerpColor(st.color, PAPER_SHADE, 0.4f);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, st.node, st.width, st.width * 0.55f,
                    st.color, shade, 0.9f * fade, 0.7f * fade);
        }
    }
}
