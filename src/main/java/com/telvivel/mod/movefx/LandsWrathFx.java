/*
 * Plays a timed area attack effect in phases: gather, knot, drop, burst with aftermath, then
 * settle. The constructor scales nominal beats to the declared duration, fixes the ground height
 * and seeds the strand field. Each onTick advances shared state: knot growth, the decaying column
 * and seam levels, the burst flag and point, and the thrown-chunk list. Particles and sounds come
 * out of each phase. The first three phases return early, so the later branches only run from the
 * burst on. renderCore and renderDark read that state at a fractional tick t to draw the glowing
 * and the earthen layers.
 */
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
 * Land's Wrath: root threads rise from the ground around the fight and weave
 * a turning knot of stone plates above the target. The knot then drops and
 * bursts into a ring of earth slabs with glowing seams, dust and thrown
 * chunks, knocking the target down.
 *
 * <p>Timings scale by declared duration against a 56-tick nominal:
 * gather until 18, knot until 30, a 5-tick drop, settle from 44, end at 56.</p>
 */
final class LandsWrathFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int GOLD = 0xFFFFD86B;
    private static final int GREEN_GOLD = 0xFFB6DE63;
    private static final int PALE = 0xFFF7F2CC;
    private static final int EARTH = 0xFF7B5C3A;
    private static final int EARTH_DEEP = 0xFF3C2D1C;
    private static final int PLATE = 0xFF6B675E;
    private static final int DUST = 0xFF6E6154;

    // ---- counts ----
    private static final int STRANDS = 44;
    /**
     * Six points per ribbon, so u steps 0, 0.2, …, 1 along each thread.
     */
    private static final int THREAD_POINTS = 6;
    private static final int KNOT_PLATES = 13;
    private static final int KNOT_TUBE_SIDES = 4;
    private static final int KNOT_CORE_SIDES = 12;
    private static final int KNOT_CORE_RINGS = 3;
    /**
     * COLUMN_RISE and COLUMN_LIFE are raw ticks counted from burstAt and are not scaled by beat().
     */
    private static final int COLUMN_RISE = 6;
    private static final int COLUMN_LIFE = 16;
    private static final int COLUMN_SIDES = 12;
    private static final int COLUMN_SLABS = 9;
    private static final int SEAM_SLOTS = 4;
    private static final int COLLAR_PLATES = 10;
    /**
     * Used twice: every third strand is an earth tooth, and every third gather tick plays a root
     * sound.
     */
    private static final int ROOT_EVERY = 3;
    /**
     * Cap on live chunks, checked inside throwChunk and before aftermath throws.
     */
    private static final int MAX_CHUNKS = 26;
    /**
     * Nominal ticks on the 56-tick scale, converted by beat(); DROP_TICKS is used unscaled.
     */
    private static final int GATHER_N = 18;
    private static final int KNOT_N = 30;
    private static final int DROP_TICKS = 5;
    private static final int SETTLE_N = 44;
    private static final int END_N = 56;

    // ---- tuning ----
    private static final int THREAD_GROW = 9;
    /**
     * The golden angle, about 2.4 radians, which spreads successive plates evenly around the
     * sphere.
     */
    private static final double PLATE_SPIRAL = Math.PI * (3.0 - Math.sqrt(5.0));
    private static final double SLAB_RING = 1.1;
    /**
     * Outward horizontal lean per unit of slab height.
     */
    private static final double SLAB_LEAN = 0.36;
    private static final float COLUMN_ALPHA = 0.7f;
    /**
     * Fraction of the column's life it holds full height before sinking.
     */
    private static final float COLUMN_SINK = 0.3f;
    private static final float SEAM_RADIUS = 0.1f;
    /**
     * Per-tick² acceleration shared by landingTime and drawChunks, so predicted landings match
     * drawn arcs.
     */
    private static final double CHUNK_GRAVITY = 0.048;

    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * wake is a nominal tick passed through beat(); bend lies in [-1, 1) and lean in [0.55, 1.3).
     */
    private static final class Strand {
        Vec3 root;
        int wake;
        double bend;
        float lean;
        boolean tooth;
    }

    /**
     * born is the tick of the throw; land is the ticks after born at which the fall stops; life is
     * ticks until retirement.
     */
    private static final class Chunk {
        Vec3 origin;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        float born;
        float land;
        int life;
    }

    private final List<Strand> strands = new ArrayList<>();
    private final List<Chunk> chunks = new ArrayList<>();
    /**
     * Captured once from the target box at construction, so every ground feature keeps this height
     * even if the target moves.
     */
    private final double fieldY;

    private final int gatherEnd;
    private final int knotEnd;
    private final int burstAt;
    private final int settleAt;
    private final int endTick;

    /**
     * Recomputed each tick so the knot follows the target.
     */
    private Vec3 hangAt;
    /**
     * Starts at the ground point found at construction and is re-read once at the burst tick.
     */
    private Vec3 burstAtPoint;
    /**
     * knot grows 0..1 and is zeroed at the burst; column and seam are set to 1 at the burst and
     * decay each tick after.
     */
    private float knot;
    private float column;
    private float seam;
    private boolean massed;
    private boolean burst;
    private boolean closed;

    LandsWrathFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        fieldY = targetBox.minY;
        gatherEnd = beat(GATHER_N);
        // The max() calls keep minimum gaps for short durations. With duration 28: gatherEnd 9,
        // knotEnd 15, burstAt 20, settleAt max(26, 22) = 26, endTick max(34, 28) = 34.
        knotEnd = Math.max(gatherEnd + 6, beat(KNOT_N));
        burstAt = knotEnd + DROP_TICKS;
        settleAt = Math.max(burstAt + 6, beat(SETTLE_N));
        endTick = Math.max(settleAt + 8, beat(END_N));
        hangAt = hangPoint();
        burstAtPoint = ground();
        sowField();
    }

    /** A nominal beat scaled to the declared duration. */
    private int beat(int nominal) {
        // The float division keeps fractions before rounding. With duration 28, nominal 18 gives
        // round(9.0) = 9; the result never drops below 1.
        return Math.max(1, Math.round(nominal * duration / (float) END_N));
    }

    private Vec3 hangPoint() {
        // At least two blocks above the box top. A 1.8-tall target gets lift 2.0; a 3-tall one
        // gets 3.3.
        double lift = Math.max(2.0, targetBox.getYsize() * 1.1);
        return new Vec3(targetCenter.x, targetBox.maxY + lift, targetCenter.z);
    }

    /** Seat the strand roots, scattered over a disc around the midpoint between source and target. */
    private void sowField() {
        // A fixed seed gives every instance the same layout relative to the midpoint.
        Random seeded = new Random(90210L);
        Vec3 mid = new Vec3(
                (source.x + targetCenter.x) * 0.5, fieldY,
                (source.z + targetCenter.z) * 0.5);
        // Radius is at least 9; a source 10 away gives 10 × 0.75 + 6 = 13.5.
        double reach = Math.max(9.0, source.distanceTo(targetCenter) * 0.75 + 6.0);
        for (int i = 0; i < STRANDS; i++) {
            double a = seeded.nextDouble() * Math.PI * 2;
            // The square root spreads roots evenly by area instead of crowding the centre.
            double d = reach * Math.sqrt(seeded.nextDouble());
            Strand strand = new Strand();
            strand.root = mid.add(Math.cos(a) * d, 0.02, Math.sin(a) * d);
            // Farther roots wake later. A root at the rim gets 12 plus up to 3, all within the
            // 18-tick nominal gather.
            strand.wake = (int) (d / reach * 12.6) + seeded.nextInt(4);
            strand.bend = (seeded.nextDouble() - 0.5) * 2.0;
            strand.lean = 0.55f + seeded.nextFloat() * 0.75f;
            // Strands 0, 3, …, 42 are teeth, fifteen in all.
            strand.tooth = i % ROOT_EVERY == 0;
            strands.add(strand);
        }
    }

    /** Growth 0..1 for a strand at tick t; it holds until the settle beat,
     *  then withers away. */
    private float grown(Strand strand, float t) {
        // A wake of 0 still becomes beat 1 because beat() floors at 1.
        float k = (t - beat(strand.wake)) / THREAD_GROW;
        if (k <= 0f) return 0f;
        if (k >= 1f) {
            if (t <= settleAt) return 1f;
            // Withers linearly over at least 4 ticks. With settleAt 44 and endTick 56, t = 50
            // gives 1 − 6/12 = 0.5.
            return Math.max(0f, 1f - (t - settleAt) / Math.max(4, endTick - settleAt));
        }
        return k;
    }

    /** A root ribbon from its anchor up and out to the knot, arched a touch
     *  sideways so the web reads as free-hanging threads. */
    private Vec3[] threadPath(Strand strand, Vec3 head, float grow) {
        Vec3 toward = head.subtract(strand.root);
        // Horizontal perpendicular to the root-to-head direction, giving the sideways bow; the
        // fallback covers a head straight above the root.
        Vec3 side = new Vec3(-toward.z, 0.0, toward.x);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // Vertical lead of at least 1.2, scaled by the strand's lean.
        double climb = Math.max(1.2, (head.y - fieldY) * 0.45) * strand.lean;
        Vec3[] pts = new Vec3[THREAD_POINTS];
        for (int i = 0; i < THREAD_POINTS; i++) {
            double u = i / (double) (THREAD_POINTS - 1);
            // Scaling by grow makes a half-grown thread reach only partway along its final path.
            double reach = u * grow;
            // Straight up first, then bow into the knot: climb leads, lands late.
            Vec3 straightUp = strand.root.add(0.0, climb * Math.min(1.0, reach * 2.0), 0.0);
            // The squared lerp keeps the early points near the vertical climb. At grow 1 and u =
            // 0.4, the climb is 80% done but only 16% is blended toward the head.
            Vec3 at = straightUp.lerp(head, reach * reach);
            // sin(reach·π) is 0 at both ends, so a fully grown thread ends exactly on the head.
            pts[i] = at.add(side.scale(Math.sin(reach * Math.PI) * strand.bend * 0.8));
        }
        return pts;
    }

    /** The knot's centre at tick t: it rests at the hang point, then drops
     *  onto the burst ground. */
    private Vec3 head(float t) {
        // render t is fractional, so this gives a smooth fall between ticks.
        if (t <= knotEnd) return hangAt;
        float drop = Math.min(1f, (t - knotEnd) / (float) DROP_TICKS);
        // Eases in quadratically: halfway through the drop the knot has covered a quarter of the
        // way down to 0.3 above the field.
        return hangAt.lerp(new Vec3(burstAtPoint.x, fieldY + 0.3, burstAtPoint.z), drop * drop);
    }

    @Override
    protected void onTick() {
        hangAt = hangPoint();
        // Seam loses 7% per tick, about half after 10 ticks; it stays 0 until the burst sets it.
        seam *= 0.93f;

        // ---- GATHER: strands wake one by one ----
        if (age <= gatherEnd) {
            braceSelf(0.6f);
            // The opening sounds and the channelSelf call happen once, on the first tick.
            if (age == 1) {
                channelSelf(knotEnd + 1f);
                sound(source, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.5f);
                sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.85f, 0.6f);
                sound(source, SoundEvents.DEEPSLATE_BREAK, 0.7f, 0.5f);
            }
            // The picked strand may not have woken yet; only the sound is tied to it.
            if (age % ROOT_EVERY == 0) {
                Strand strand = strands.get(rnd.nextInt(strands.size()));
                sound(strand.root, SoundEvents.ROOTED_DIRT_BREAK, 0.4f, 0.6f + rnd.nextFloat() * 0.5f);
                sound(strand.root, SoundEvents.GRAVEL_BREAK, 0.35f, 0.7f + rnd.nextFloat() * 0.4f);
            }
            for (int i = 0; i < 3; i++) {
                Strand strand = strands.get(rnd.nextInt(strands.size()));
                // Up to three picks per tick; only roots already grown past 0.02 emit motes.
                if (grown(strand, age) <= 0.02f) continue;
                // Multiplying by (1, 0, 1) flattens the jitter onto the ground plane.
                mote(strand.root.add(jitter(0.2).multiply(1, 0, 1)),
                        new Vec3(0.0, 0.10 + rnd.nextDouble() * 0.09, 0.0),
                        14 + rnd.nextInt(8), 0.055f,
                        rnd.nextBoolean() ? GOLD : GREEN_GOLD, PALE, -0.004f, 0.96f);
                // At most one dust puff per tick, and only when the first pick passed the growth
                // check.
                if (i == 0) {
                    puff(strand.root.add(0.0, 0.06, 0.0),
                            new Vec3(0.0, 0.03, 0.0), 22 + rnd.nextInt(10), 0.24f, 0.03f, DUST, 0.18f);
                }
            }
            // Shake ramps linearly up to 0.07 at gatherEnd.
            traumaNear(0.07f * (age / (float) gatherEnd), 32);
            return;
        }

        // ---- KNOT: the plates gather over the target ----
        if (age <= knotEnd) {
            braceSelf(0.6f);
            // Steps so knot reaches 1 at knotEnd; a 12-tick knot phase adds 1/12 per tick. The
            // max() guards a zero span.
            knot = Math.min(1f, knot + 1f / Math.max(1, knotEnd - gatherEnd));
            // One-shot sound cue on the first knot tick.
            if (!massed) {
                massed = true;
                sound(hangAt, SoundEvents.BEACON_ACTIVATE, 0.85f, 0.55f);
                sound(hangAt, SoundEvents.STONE_BREAK, 0.8f, 0.5f);
            }
            if (age % 4 == 0) {
                sound(hangAt, SoundEvents.TUFF_BREAK, 0.55f, 0.6f + knot * 0.5f);
                sound(hangAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f, 0.5f + knot * 0.3f);
            }
            for (int i = 0; i < 3; i++) {
                // Motes start outside at 1.6 × knot radius and fly inward, since the velocity is
                // the negated direction.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(hangAt.add(out.scale(knotRadius() * 1.6)),
                        out.scale(-0.10 - rnd.nextDouble() * 0.06),
                        10 + rnd.nextInt(6), 0.06f, GREEN_GOLD, GOLD, 0.0f, 0.95f);
            }
            traumaNear(0.10f * knot, 30);
            return;
        }

        // ---- DROP + BURST ----
        if (!burst) {
            // The first tick after the knot phase starts the fall.
            if (age == knotEnd + 1) {
                crushSelf();
                sound(hangAt, SoundEvents.BREEZE_SHOOT, 0.8f, 0.5f);
                sound(hangAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.5f);
            }
            // Ticks knotEnd+1 through burstAt−1 are the four falling ticks; the knot keeps
            // thickening as it drops.
            if (age < burstAt) {
                knot = Math.min(1f, knot + 0.04f);
                Vec3 h = head(age);
                for (int i = 0; i < 4; i++) {
                    mote(h.add(jitter(knotRadius())),
                            new Vec3(0.0, -0.22 - rnd.nextDouble() * 0.12, 0.0),
                            8 + rnd.nextInt(5), 0.07f, GOLD, GREEN_GOLD, 0.0f, 0.96f);
                }
                return;
            }

            burst = true;
            // Re-read at impact so the column and seams sit under the target where it stands now.
            burstAtPoint = ground();
            column = 1f;
            seam = 1f;
            // Zeroing knot hides both knot passes, whose thresholds are 0.03 and 0.05.
            knot = 0f;
            strikeTarget(1.6f, React.KNOCKDOWN);
            traumaNear(0.85f, 44);
            sound(burstAtPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(burstAtPoint, SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.5f);
            sound(burstAtPoint, SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.5f);
            sound(burstAtPoint, SoundEvents.STONE_BREAK, 0.95f, 0.5f);

            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(burstAtPoint.add(out.scale(rnd.nextDouble() * columnRadius()))
                                .add(0.0, 0.1, 0.0),
                        new Vec3(0.0, 0.34 + rnd.nextDouble() * 0.26, 0.0)
                                .add(out.scale(0.10)),
                        20 + rnd.nextInt(14),
                        (0.08f + rnd.nextFloat() * 0.06f) * scale,
                        rnd.nextInt(3) == 0 ? PALE : GOLD, GREEN_GOLD, 0.03f, 0.975f);
            }
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                puff(burstAtPoint.add(out.scale(columnRadius() * (0.5 + rnd.nextDouble())))
                                .add(0.0, 0.1, 0.0),
                        out.scale(0.10 + rnd.nextDouble() * 0.08).add(0.0, 0.08, 0.0),
                        30 + rnd.nextInt(16), 0.48f, 0.07f, DUST, 0.42f);
            }
            // Fourteen throws, but throwChunk refuses any beyond MAX_CHUNKS.
            for (int i = 0; i < 14; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                throwChunk(burstAtPoint.add(out.scale(columnRadius() * 0.6)),
                        out.scale(0.10 + rnd.nextDouble() * 0.12).add(0.0, 0.34 + rnd.nextDouble() * 0.24, 0.0));
            }
            // Returning here skips the column decay and chunk retirement on the burst tick itself.
            return;
        }

        // ---- AFTERMATH: falling stones and dust while the column stands ----
        if (age < burstAt + COLUMN_LIFE) {
            if (age % 2 == 0) {
                sound(burstAtPoint, SoundEvents.STONE_FALL, 0.45f, 0.5f + rnd.nextFloat() * 0.3f);
            }
            // Adds a smaller chunk every third tick while under the cap.
            if (age % 3 == 0 && chunks.size() < MAX_CHUNKS) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                throwChunk(burstAtPoint.add(out.scale(columnRadius() * 0.4)).add(0.0, 0.5, 0.0),
                        out.scale(0.08 + rnd.nextDouble() * 0.10).add(0.0, 0.22 + rnd.nextDouble() * 0.16, 0.0));
            }
            for (int i = 0; i < 2; i++) {
                puff(burstAtPoint.add(jitter(columnRadius() * 0.9).multiply(1, 0, 1)).add(0.0, 0.2, 0.0),
                        new Vec3(0.0, 0.06 + rnd.nextDouble() * 0.05, 0.0),
                        28 + rnd.nextInt(14), 0.40f, 0.06f, DUST, 0.30f);
            }
            traumaNear(0.10f, 32);
        }

        // ---- SETTLE: the field quiets down ----
        if (age >= settleAt) {
            // One-shot closing sounds on the first settle tick.
            if (!closed) {
                closed = true;
                sound(burstAtPoint, SoundEvents.SAND_FALL, 0.8f, 0.55f);
                sound(source, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.6f, 0.9f);
            }
            // Root puffs every fourth tick stop at endTick.
            if (age % 4 == 0 && age < endTick) {
                Strand strand = strands.get(rnd.nextInt(strands.size()));
                puff(strand.root.add(0.0, 0.05, 0.0), new Vec3(0.0, 0.02, 0.0),
                        24 + rnd.nextInt(10), 0.22f, 0.03f, DUST, 0.16f);
                sound(strand.root, SoundEvents.GRAVEL_BREAK, 0.28f, 0.8f + rnd.nextFloat() * 0.4f);
            }
        }
        // The column loses 4% per tick; reached only after the burst, because earlier phases
        // return.
        column *= 0.96f;
        retireChunks();
    }

    private double knotRadius() {
        // The base is at least 0.9, scaled from 35% to 100% by knot; a base of 0.9 gives 0.315 at
        // knot 0.
        return Math.max(0.9, targetBox.getSize() * 0.55) * (0.35 + 0.65 * knot);
    }

    private double columnRadius() {
        return Math.max(1.1, targetBox.getSize() * 0.8);
    }

    private void throwChunk(Vec3 at, Vec3 vel) {
        // Throws past the cap are dropped silently.
        if (chunks.size() >= MAX_CHUNKS) return;
        Chunk c = new Chunk();
        c.origin = at.add(jitter(0.2));
        c.vel = vel;
        c.size = (float) ((0.14 + rnd.nextDouble() * 0.16) * scale);
        c.seed = rnd.nextLong();
        c.yaw = rnd.nextDouble() * Math.PI * 2;
        c.spin = (rnd.nextDouble() - 0.5) * 0.4;
        c.born = age;
        c.life = 26 + rnd.nextInt(14);
        // Landing is measured to half a chunk above the field, so the chunk's centre stops resting
        // on the floor.
        c.land = landingTime(c.origin.y - (fieldY + c.size * 0.5), c.vel.y, CHUNK_GRAVITY);
        chunks.add(c);
    }

    /** Ticks until a freefall drop lands, solving 0.5·g·t² − vy·t = drop.
     *  A non-positive gravity means a chunk that never lands. */
    private static float landingTime(double drop, double vy, double gravity) {
        double a = 0.5 * gravity;
        // A zero or negative gravity gives Float.MAX_VALUE, so flight is never clamped.
        if (a <= 1.0e-9) return Float.MAX_VALUE;
        double disc = vy * vy + 4.0 * a * Math.max(0.0, drop);
        // Positive root (vy + √(vy² + 2g·drop)) / g. For drop 0.5, vy 0.4 and g 0.048: √0.208 ≈
        // 0.456, so about 17.8 ticks; a negative drop counts as 0.
        return (float) ((vy + Math.sqrt(Math.max(0.0, disc))) / (2.0 * a));
    }

    private void retireChunks() {
        // Removes a chunk once its age reaches its life.
        chunks.removeIf(c -> age - c.born >= c.life);
    }

    // ============================== core ==============================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Threads first, then knot, then seams, all read at the same fractional t.
        drawThreads(buffer, cam, camLeft, camUp, t);
        drawKnot(buffer, cam, camLeft, camUp, t);
        drawSeam(buffer, cam, camLeft, camUp, t);
    }

    private void drawThreads(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Every thread aims at the knot's current centre, so the web follows the drop.
        Vec3 h = head(t);
        for (Strand strand : strands) {
            float grow = grown(strand, t);
            if (grow <= 0.03f) continue;
            Vec3[] pts = threadPath(strand, h, grow);
            // Width runs 0.10 to 0.16 with grow and tapers to a quarter at the knot end.
            float w = 0.10f + 0.06f * grow;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.25f,
                    GREEN_GOLD, GOLD, 0.55f * grow * fade, 0.85f * grow * fade);
        }
    }

    /** How many of the knot's plates are seated; the count tracks the knot's growth. */
    private int seatedPlates() {
        // At least one plate; knot 0.5 gives round(6.5) = 7 of 13.
        return Math.max(1, Math.round(KNOT_PLATES * Math.min(1f, knot)));
    }

    /** Plate i on a spherical Fibonacci spiral around c, with a shared turn. */
    private Vec3 platePoint(Vec3 c, float r, int i, double turn) {
        // Evenly spaced heights from about 0.92 down to −0.92; plate 0 sits near the top.
        double y = 1.0 - (i + 0.5) * 2.0 / KNOT_PLATES; // 1..-1
        // Radius of the horizontal circle at that height on the unit sphere.
        double band = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double a = PLATE_SPIRAL * i + turn;
        return c.add(Math.cos(a) * band * r * 0.72, y * r * 0.72, Math.sin(a) * band * r * 0.72);
    }

    private void drawKnot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (knot <= 0.03f) return;
        Vec3 c = head(t);
        float r = (float) knotRadius();
        // Tube thickness never falls below 0.03.
        float tube = Math.max(0.03f, r * 0.05f);
        int seated = seatedPlates();
        // The same 0.035 rad per tick as drawKnotPlates, so the tube stays threaded through the
        // plates.
        double turn = t * 0.035;

        // The woven tube: the plates chained by a green→gold tongue.
        Vec3 prev = platePoint(c, r, 0, turn);
        // Chains seated plates in spiral order with seated − 1 segments; a single seated plate
        // draws no tube.
        for (int i = 1; i < seated; i++) {
            Vec3 next = platePoint(c, r, i, turn);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, KNOT_TUBE_SIDES,
                    GREEN_GOLD, GOLD, 0.9f * knot * fade, 0.7f * knot * fade);
            prev = next;
        }

        // The glowing core inside the plates.
        FxGeometry.sphereBand(buffer, cam, c, new Vec3(0.0, 1.0, 0.0), r * 0.45f,
                -HALF_PI, HALF_PI, KNOT_CORE_RINGS, KNOT_CORE_SIDES,
                GOLD, PALE, 0.55f * knot * fade, 0.8f * knot * fade);
    }

    private void drawSeam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Seam is zero before the burst, so this also hides seams during the earlier phases.
        if (seam <= 0.03f || burstAtPoint == null) return;
        // Height ramps over COLUMN_RISE ticks; a negative value before burstAt returns.
        float rise = Math.min(1f, (t - burstAt) / (float) COLUMN_RISE);
        if (rise <= 0f) return;
        float h = (float) (columnRadius() * 5.0 * rise);
        Vec3 foot = new Vec3(burstAtPoint.x, fieldY + 0.05, burstAtPoint.z);
        float slotR = (float) (columnRadius() * 1.1);

        // The four seams cracked up around the column.
        for (int i = 0; i < SEAM_SLOTS; i++) {
            // Spreads four seams over the nine slab slots: rounding 0, 2.25, 4.5 and 6.75 gives
            // slots 0, 2, 5 and 7.
            int slot = Math.round(i * COLUMN_SLABS / (float) SEAM_SLOTS);
            // The half-slot offset puts each seam between two slabs instead of on one.
            double a = (Math.PI * 2 / COLUMN_SLABS) * (slot + 0.5);
            Vec3 base = MoveFxDraw.onFlatRing(foot, slotR, a);
            FxGeometry.cylinder(buffer, cam, base, base.add(0.0, h, 0.0),
                    SEAM_RADIUS * scale, SEAM_RADIUS * 0.3f * scale, 12,
                    GOLD, GREEN_GOLD, 0.85f * seam * fade, 0);
        }
        // Crater disc and an expanding rim.
        FxGeometry.disc(buffer, cam, foot.add(0.0, 0.02, 0.0),
                new Vec3(0.0, 1.0, 0.0), (float) columnRadius() * 0.9f, 18,
                PALE, GOLD, 0.45f * seam * fade, 0.05f * seam * fade);
        // The rim widens from 1.2 to 4.6 column radii as seam decays toward 0.
        FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.03, foot.z,
                (float) (columnRadius() * (1.2 + (1f - seam) * 3.4)), 0.45f * scale,
                GREEN_GOLD, 0.55f * seam * fade, 30);

        // The breaking wave, facing the camera.
        MoveFxDraw.camArc(buffer, cam, camLeft, camUp, foot,
                (float) (columnRadius() * (1.0 + (1f - seam) * 2.4)), 0.18f * scale,
                GOLD, 0.4f * seam * fade, 22, 0.06, Math.PI - 0.06);
    }

    // ============================= dark ==============================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips the whole dark pass once the effect has nearly faded.
        if (fade <= 0.03f) return;
        drawRoots(fog, cam, t);
        drawColumn(fog, cam, t);
        drawChunks(fog, cam, t);
        drawKnotPlates(fog, cam, t);
    }

    /** Every third strand breaks the ground as a leaning earth tooth. */
    private void drawRoots(VertexConsumer fog, Vec3 cam, float t) {
        for (Strand strand : strands) {
            if (!strand.tooth) continue;
            float grow = grown(strand, t);
            if (grow <= 0.05f) continue;
            // The tooth rises 0.22 to 0.52, scaled by the strand's lean.
            float lift = (float) (0.22 + 0.3 * grow) * strand.lean;
            Vec3 base = new Vec3(strand.root.x, fieldY + 0.01, strand.root.z);
            Vec3 tip = base.add(strand.bend * 0.1, lift, strand.bend * 0.06);
            FxGeometry.shard(fog, cam, base, tip, 0.13f * grow, EARTH, EARTH_DEEP,
                    0.8f * grow * fade);
        }
    }

    /** The burst column: nine slabs in a first ring, ten wedge-chunks in a
     *  second, rising and then sinking flat as the column ends. */
    private void drawColumn(VertexConsumer fog, Vec3 cam, float t) {
        if (!burst || column <= 0.03f) return;
        // k is the fraction of the column's life elapsed; outside [0, 1) nothing is drawn.
        float k = (t - burstAt) / (float) COLUMN_LIFE;
        if (k < 0f || k >= 1f) return;
        float rise = Math.min(1f, (t - burstAt) / (float) COLUMN_RISE);
        // Holds 1 for the first 30% of the life, then falls linearly; k = 0.65 gives 1 − 0.35/0.7
        // = 0.5.
        float sink = k < COLUMN_SINK ? 1f : Math.max(0f, 1f - (k - COLUMN_SINK) / (1f - COLUMN_SINK));
        float r = (float) columnRadius();
        // Height uses rise and sink, while the decaying column field only gates visibility.
        float h = (float) (r * 4.0 * rise * sink);
        if (h <= 0.05f) return;
        Vec3 foot = new Vec3(burstAtPoint.x, fieldY + 0.02, burstAtPoint.z);
        float alpha = COLUMN_ALPHA * sink * fade;
        // A fixed seed keeps the slab heights steady from frame to frame.
        Random shape = new Random(7311L);

        // The slab ring: long tapered points leaning out from the column's foot.
        for (int i = 0; i < COLUMN_SLABS; i++) {
            double a = (Math.PI * 2 / COLUMN_SLABS) * i;
            Vec3 base = MoveFxDraw.onFlatRing(foot, (float) (r * SLAB_RING), a);
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            // Varied heights so the ring reads as one shattered pillar.
            float tall = h * (0.72f + shape.nextFloat() * 0.52f);
            Vec3 tip = base.add(out.scale(tall * SLAB_LEAN)).add(0.0, tall, 0.0);
            FxGeometry.shard(fog, cam, base, tip, (float) (r * 0.3 * sink),
                    EARTH, EARTH_DEEP, alpha);
        }

        // The collar: ten wedge-chunks around the foot, rising and sinking
        // with the column.
        for (int i = 0; i < COLLAR_PLATES; i++) {
            // The offset depends on burstAt, so the collar's rotation stays fixed across frames.
            double a = (Math.PI * 2 / COLLAR_PLATES) * i + burstAt * 0.13;
            Vec3 base = MoveFxDraw.onFlatRing(foot, r * 1.6f, a);
            Vec3 out = base.subtract(foot);
            out = out.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : out.normalize();
            Vec3 tip = base.add(out.scale(r * 0.42 * rise)).add(0.0,
                    r * (0.55 + 0.35 * ((i % 3) / 2.0)) * rise * sink, 0.0);
            FxGeometry.shard(fog, cam, base, tip, (float) (r * 0.2 * sink),
                    PLATE, EARTH_DEEP, 0.88f * sink * fade);
        }
    }

    /** The thrown tumble: rigid throws on a gravity arc, each stopping on
     *  the floor where it lands. */
    private void drawChunks(VertexConsumer fog, Vec3 cam, float t) {
        if (chunks.isEmpty()) return;
        for (Chunk c : chunks) {
            // s is ticks since the throw; chunks thrown after t are skipped.
            float s = t - c.born;
            if (s < 0f) continue;
            float left = 1f - s / (float) c.life;
            if (left <= 0.02f) continue;
            // Clamping to land freezes both position and spin at the landing spot.
            float flight = Math.min(s, c.land);
            // Ballistic position: origin + v·t − ½·g·t².
            Vec3 at = c.origin.add(c.vel.scale(flight))
                    .add(0.0, -CHUNK_GRAVITY * 0.5 * flight * flight, 0.0);
            FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.8f, c.size * 0.9f, 0.4f,
                    c.seed, c.yaw + c.spin * flight, EARTH, EARTH_DEEP, 0.88f * left * fade);
        }
    }

    /** The seated stone plates, turning with the knot's spiral. */
    private void drawKnotPlates(VertexConsumer fog, Vec3 cam, float t) {
        if (knot <= 0.05f) return;
        Vec3 c = head(t);
        float r = (float) knotRadius();
        int seated = seatedPlates();
        double turn = t * 0.035;
        // Uses the same spiral and turn as drawKnot, so plates sit on the tube's joints.
        for (int i = 0; i < seated; i++) {
            Vec3 at = platePoint(c, r, i, turn);
            double a = PLATE_SPIRAL * i + turn;
            // A fixed per-plate seed, 5150 + 37·i, keeps each plate's shape steady between frames.
            FxGeometry.boulder(fog, cam, at, r * 0.42f, r * 0.10f, r * 0.36f, 0.3f,
                    5150L + i * 37L, a, PLATE, EARTH_DEEP, 0.85f * knot * fade);
        }
    }
}
