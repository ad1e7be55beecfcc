package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Lava plume — a rock dome swells over a vent just behind the target, splits open,
 * and a lava column rises with dripping strands, then washes down over the target
 * (scorch strike) before the vent cools into a crust. CORE draws the emissive lava;
 * DARK draws the opaque rock dome, the earth plates, the cooling rind on the
 * runnels and the final crust.
 */
final class LavaPlumeFx extends AbstractMoveFx {

    // -------- palette (packed 0xAARRGGBB) --------
    private static final int WHITE_HOT  = 0xFFFFF4D2;
    private static final int MOLTEN     = 0xFFFFA327;
    private static final int ORANGE     = 0xFFFF6E12;
    private static final int UNDER_RED  = 0xFFB8260A;
    private static final int CRUST      = 0xFF17130F;
    private static final int ROCK       = 0xFF2E2621;
    private static final int HAZE       = 0xFFFFE4C6;
    private static final int SMOKE      = 0xFF241E19;

    // -------- 54-beat timeline (scaled to the move duration) --------
    private static final int NOMINAL = 54;
    private static final int SWELL_END_N  = 18;
    private static final int PLUME_END_N = 34;
    private static final int WASH_N       = 40;
    private static final int WASH_END_N   = 44;
    private static final int MOVE_END_N   = 54;
    /**
     * Rescales a nominal beat to the real duration, never below tick 1; e.g. a 27-tick move maps
     * beat 18 to tick 9.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL)); }

    private final int swellEnd = beat(SWELL_END_N);
    /**
     * Each later mark is forced a few ticks past the previous one, so short durations still give
     * every stage a non-empty window and the divisions in the phase curves stay positive.
     */
    private final int plumeEnd = Math.max(swellEnd + 8, beat(PLUME_END_N));
    private final int washTick = Math.max(plumeEnd + 3, beat(WASH_N));
    private final int washEnd  = Math.max(washTick + 3, beat(WASH_END_N));
    private final int moveEnd  = Math.max(washEnd + 6, beat(MOVE_END_N));

    // -------- counts --------
    private static final int SPLITS          = 7;   // glowing crack bolts radiating from the vent
    private static final int PLATES          = 8;   // surrounding earth shards around the vent
    private static final int SHIMMER_RIBBONS = 9;   // heat-haze flame curves over the dome
    private static final int SHIMMER_POINTS  = 5;

    // -------- lava column (the overhead pillar) --------
    private static final int COLUMN_SEGS    = 7;
    private static final int COLUMN_SIDES   = 12;
    private static final int RUNNELS        = 10;
    private static final int RUNNEL_POINTS  = 5;
    // -------- drip ropes that cling to the column --------
    private static final int STRAND_POINTS  = 5;
    private static final int MAX_STRANDS    = 10;
    private static final int MAX_DROPS      = 12;
    private static final int CLING_ROPES    = 9;
    private static final int STRANDS_PER_TICK = 1;

    // -------- lifecycle geometry --------
    private static final double HULL = 0.6;         // runnel anchors sit this fraction of the box size out from its centre
    // The dome is a band of a sphere whose centre sits below the floor: the band's
    // lower latitude meets the floor, the upper latitude closes the top.
    private static final float DOME_LAT_LOW  = 0.78f;  // lower band latitude, at the floor
    private static final float DOME_LAT_HIGH = 1.45f;  // upper band latitude, the top of the dome
    private static final double DOME_COS_LOW = Math.cos(DOME_LAT_LOW);
    private static final double DOME_SIN_LOW = Math.sin(DOME_LAT_LOW);
    // Dome height per unit of floor spread: D*(sin(HIGH)-sin(LOW)) / (D*cos(LOW)).
    private static final double DOME_CAP_RATIO = (Math.sin(DOME_LAT_HIGH) - DOME_SIN_LOW) / DOME_COS_LOW;
    private static final double DOME_BODY_FRACTION = 0.22;   // dome never rises above this fraction of the target's height

    private static final float STRAND_MAX   = 1.5f;
    private static final double DROP_GRAVITY = 0.035;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final List<Strand> strands = new ArrayList<>();
    private final List<Drop> drops = new ArrayList<>();

    private static final class Strand {
        double ang;       // outward angle from the column axis
        float len;        // current drawn length
        float grow;       // per-tick growth
        boolean gone;
    }

    private static final class Drop {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float size;
        int age;
    }

    // -------- anchors --------
    private final Vec3 vent;        // the boiling vent, on the floor just behind the target
    private final double ventR;     // vent footprint
    private final double domeR;     // dome footprint (radius)
    private final double columnH;   // column rise height
    private final double floorY = targetBox.minY;  // the ground plane every piece is clipped to

    // -------- randomized crack shapes --------
    private final Plate[] plates = new Plate[PLATES];          // surrounding earth pieces
    private final double[] splitAng = new double[SPLITS];      // crack-bolt directions
    private final long[] splitSeed = new long[SPLITS];
    private final float[] shimmerPhase = new float[SHIMMER_RIBBONS];

    // -------- latch flags --------
    private boolean swelling;
    private boolean split;
    private boolean washed;
    private boolean crusting;
    private float washGlow;

    private static final class Plate {
        double ang;       // launch angle around the vent
        long seed;        // boulder shape seed
        float w, h;
        double lag;       // opening delay behind the others (staggered pop-up)
    }

    LavaPlumeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Footprint floored at 0.9 so tiny targets still get a readable vent.
        double span = Math.max(0.9, Math.max(targetBox.getXsize(), targetBox.getZsize()));

        ventR  = span * 0.85 + 0.35;
        domeR  = ventR * 1.55;
        columnH = Math.max(3.2, targetBox.getYsize() * 2.1);

        // The vent sits behind the target (opposite `dir`), just outside its box.
        Vec3 back = new Vec3(-dir.x, 0, -dir.z);
        // A vertical or zero aim leaves no horizontal component; a fixed -X direction keeps the
        // vent placement defined.
        back = back.lengthSqr() < 1.0e-6 ? new Vec3(-1, 0, 0) : back.normalize();
        vent = new Vec3(targetCenter.x + back.x * (targetBox.getXsize() * 0.5 + ventR * 0.7),
                floorY, targetCenter.z + back.z * (targetBox.getZsize() * 0.5 + ventR * 0.7));

        for (int i = 0; i < PLATES; i++) {
            Plate p = new Plate();
            // Even ring around the vent with seeded phase jitter.
            p.ang = (Math.PI * 2.0 / PLATES) * i + (rnd.nextDouble() - 0.5) * 0.18;
            p.seed = rnd.nextLong();
            // Plate size scales with the vent.
            p.w = (float) (ventR * 0.44);
            p.h = (float) (ventR * 0.20 + 0.06);
            p.lag = rnd.nextDouble() * 0.35;
            plates[i] = p;
        }
        for (int i = 0; i < SPLITS; i++) {
            splitAng[i] = (Math.PI * 2.0 / SPLITS) * i + (rnd.nextDouble() - 0.5) * 0.3;
            splitSeed[i] = rnd.nextLong();
        }
        for (int i = 0; i < SHIMMER_RIBBONS; i++) {
            shimmerPhase[i] = rnd.nextFloat() * 6.2f;
        }
    }

    // =================================================================
    //  Timeline helpers
    // =================================================================

    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }
    private static float ease(float k) { return k * k * (3f - 2f * k); }

    /** 0..1 vent swell — the vent boiling up. */
    private float swell(float t) { return ease(clamp01(t / swellEnd)); }
    /** 0..1 dome hollowing after the split. */
    private float open(float t) {
        if (t <= swellEnd) { return 0f; }
        // Scaled by 1.6 so the dome is fully open after about 62% of the plume window, before the
        // column reaches full height.
        return ease(clamp01(((t - swellEnd) / Math.max(1, plumeEnd - swellEnd)) * 1.6f));
    }
    /** 0..1 column rise/presence. */
    private float rise(float t) {
        if (t <= swellEnd) { return 0f; }
        if (t <= plumeEnd) { return ease(clamp01((t - swellEnd) / (plumeEnd - swellEnd))); }
        if (t <= washEnd)  { return 1f; }
        // After the wash the column sinks at 1.4 times the remaining window's rate, so it is gone
        // before moveEnd; the window is floored at 4 ticks.
        return Math.max(0f, 1f - (t - washEnd) / Math.max(4, moveEnd - washEnd) * 1.4f);
    }
    /** 0..1 lava wash pouring over the target. */
    private float wash(float t) {
        if (t <= plumeEnd) { return 0f; }
        return ease(clamp01((t - plumeEnd) / Math.max(1, washEnd - plumeEnd)));
    }
    /** 0..1 post-wash crusting. */
    private float crust(float t) { return clamp01((t - washEnd) / Math.max(6, moveEnd - washEnd)); }

    /** A point up the overhead pillar: 0 = at the vent floor, 1 = at the plume head. */
    private Vec3 columnPoint(float f, float t) {
        float r = rise(t);
        // During the wash the upper column bends toward the target.
        double lean = wash(t) * ventR * 1.15 * f * f;
        Vec3 toBody = new Vec3(targetCenter.x - vent.x, 0, targetCenter.z - vent.z);
        // If the target stands right over the vent the direction is undefined, so the aim
        // direction is used instead.
        toBody = toBody.lengthSqr() < 1.0e-4 ? dir : toBody.normalize();
        return vent.add(toBody.scale(lean)).add(0, 0.05 + columnH * r * f, 0);
    }

    /** Column radius at fraction `f` of its height at time `t`. */
    private float columnRadius(float f, float t) {
        float body = (float) (ventR * (0.86f - 0.34f * f + 0.62f * f * f)); // wide base, pinched middle, wider head
        // Radius never drops below a quarter of its shape, keeping the column visible while it is
        // still rising or sinking.
        return body * Math.max(0.25f, rise(t));
    }

    /** A point on the target's box side at angle `ang`, `ny` of the way up its height. */
    private Vec3 hull(double ang, double ny) {
        Vec3 c = targetBox.getCenter();
        return new Vec3(c.x + Math.cos(ang) * targetBox.getXsize() * HULL, targetBox.minY + ny * targetBox.getYsize(),
                c.z + Math.sin(ang) * targetBox.getZsize() * HULL);
    }

    // =================================================================
    //  Per-tick sim
    // =================================================================

    @Override
    protected void onTick() {
        // The strike glow decays by 10% per tick, e.g. from 1.0 it falls under the 0.03 draw
        // threshold after about 34 ticks.
        washGlow *= 0.9f;

        // Stages are picked by age against the scaled marks; each stage method latches its
        // one-time burst with its own flag, so the burst fires on the first tick of that stage
        // only.
        if (age <= swellEnd)       { swellTick(); }
        else if (age <= plumeEnd)  { plumeTick(); }
        else if (age <= washEnd)   { washingTick(); }
        else                       { crustTick(); }

        advanceStrands();
        advanceDrops();
    }

    // -------- stages --------

    private void swellTick() {
        if (!swelling) {
            swelling = true;
            // Channel until a little past the plume.
            channelSelf(plumeEnd + 4.0f);
            sound(vent, SoundEvents.RAVAGER_STEP, 0.85f, 0.5f);
            sound(vent, SoundEvents.TUFF_BREAK, 0.65f, 0.5f);
            sound(vent, SoundEvents.LAVA_AMBIENT, 0.55f, 0.5f);
        }
        // Ramps from near 0 to 1 across the swell stage, driving the gather strength and shake.
        float f = (float) age / swellEnd;
        gatherSelf(0.35f + 0.5f * f);

        // Lava motes welling up across the swelling dome.
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = domeR * (0.25 + rnd.nextDouble() * 0.7);
            Vec3 at = MoveFxDraw.onFlatRing(vent, (float) r, a).add(0, 0.08 + swell(age) * 0.35, 0);
            mote(at, new Vec3(0, 0.06 + rnd.nextDouble() * 0.07, 0).add(jitter(0.02)),
                    16 + rnd.nextInt(10), 0.055f, MOLTEN, UNDER_RED, -0.003f, 0.96f);
        }

        // Periodic rock groans and lava pops.
        if ((age % 3) == 0) {
            sound(vent, SoundEvents.STONE_BREAK, 0.5f, 0.5f + rnd.nextFloat() * 0.14f);
        }
        if ((age % 4) == 0) {
            sound(vent, SoundEvents.LAVA_POP, 0.45f, 0.55f + rnd.nextFloat() * 0.35f);
            puff(MoveFxDraw.onFlatRing(vent, (float) (domeR * 0.9), rnd.nextDouble() * Math.PI * 2).add(0, 0.15, 0),
                    new Vec3(0, 0.045, 0).add(jitter(0.02)),
                    26 + rnd.nextInt(12), 0.28f, 0.04f, SMOKE, 0.22f);
        }
        traumaNear(0.06f * f, 26);
    }

    private void plumeTick() {
        if (!split) {
            split = true;
            // THE SPLIT: the dome breaks open, debris and sparks burst outward.
            braceSelf(0.5f);
            sound(vent, SoundEvents.STONE_BREAK, 1.0f, 0.5f);
            sound(vent, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.5f);
            sound(vent, SoundEvents.CALCITE_BREAK, 0.65f, 0.5f);
            sound(vent, SoundEvents.CAMPFIRE_CRACKLE, 0.6f, 0.6f);
            traumaNear(0.35f, 30);
            for (int i = 0; i < 24; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(vent.add(out.scale(ventR * 0.8)).add(0, 0.2, 0),
                        out.scale(0.1 + rnd.nextDouble() * 0.14).add(0, 0.18 + rnd.nextDouble() * 0.18, 0),
                        18 + rnd.nextInt(12), 0.08f, rnd.nextBoolean() ? WHITE_HOT : MOLTEN,
                        ORANGE, 0.024f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(vent.add(jitter(ventR * 0.9).multiply(1, 0, 1)).add(0, 0.25, 0),
                        new Vec3(0, 0.08, 0).add(jitter(0.03)),
                        30 + rnd.nextInt(16), 0.42f, 0.06f, SMOKE, 0.34f);
            }
        }
        braceSelf(0.45f);

        // Column rises; lava drip ropes grow from near its head and detach into
        // drops falling back to the ground.
        float r = rise(age);
        Vec3 head = columnPoint(1f, age);
        // The cap counts strands still in the list, so a new strand appears only after an old one
        // has detached and been removed.
        for (int i = 0; i < STRANDS_PER_TICK && strands.size() < MAX_STRANDS; i++) {
            Strand s = new Strand();
            s.ang = rnd.nextDouble() * Math.PI * 2;
            s.len = 0.15f;
            s.grow = 0.055f + rnd.nextFloat() * 0.045f;
            strands.add(s);
        }

        for (int i = 0; i < 2; i++) {
            Vec3 at = columnPoint(rnd.nextFloat(), age).add(jitter(ventR * 0.4));
            mote(at, new Vec3(0, 0.1 + rnd.nextDouble() * 0.1, 0).add(jitter(0.03)),
                    14 + rnd.nextInt(10), 0.07f, MOLTEN, ORANGE, 0.01f, 0.95f);
        }
        if ((age % 2) == 0) {
            sound(head, SoundEvents.LAVA_POP, 0.55f, 0.5f + rnd.nextFloat() * 0.4f);
        }
        if ((age % 5) == 0) {
            sound(head, SoundEvents.TUFF_BREAK, 0.45f, 0.55f + rnd.nextFloat() * 0.3f);
            puff(head.add(jitter(0.5)), new Vec3(0, 0.11, 0).add(jitter(0.04)),
                    30 + rnd.nextInt(16), 0.48f, 0.07f, SMOKE, 0.32f);
        }
        traumaNear(0.1f * r, 28);
    }

    private void washingTick() {
        // The wash stage starts at plumeEnd+1 but the strike waits for washTick, which is at least
        // 3 ticks after plumeEnd.
        if (!washed && age >= washTick) {
            washed = true;
            washGlow = 1.0f;
            // THE STRIKE: the lava wash slams the target (scorch).
            strikeTarget(1.5f, React.SCORCH);
            traumaNear(0.8f, 34);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.55f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.LAVA_POP, 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.85f);

            for (int i = 0; i < 32; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.2).add(0, 0.14 + rnd.nextDouble() * 0.18, 0),
                        20 + rnd.nextInt(14), 0.085f, rnd.nextBoolean() ? WHITE_HOT : MOLTEN,
                        UNDER_RED, 0.028f, 0.95f);
            }
        }

        pressTarget(0.5f);

        if ((age % 3) == 0) {
            sound(targetCenter, SoundEvents.LAVA_POP, 0.75f, 0.6f + rnd.nextFloat() * 0.4f);
            puff(onTargetBody().add(0, targetBox.getYsize() * 0.4, 0),
                    new Vec3(0, 0.09, 0).add(jitter(0.03)),
                    30 + rnd.nextInt(14), 0.36f, 0.05f, SMOKE, 0.3f);
        }
        if ((age % 6) == 0) {
            sound(targetCenter, SoundEvents.BLAZE_SHOOT, 0.4f, 0.7f + rnd.nextFloat() * 0.3f);
        }

        // Lava motes sliding down the lower part of the target's sides.
        if ((age % 2) == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = hull(a, 0.15 + rnd.nextDouble() * 0.5);
            mote(at, new Vec3(0, -0.07 - rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                    14 + rnd.nextInt(8), 0.065f, WHITE_HOT, ORANGE, 0.01f, 0.95f);
        }
    }

    private void crustTick() {
        if (!crusting) {
            crusting = true;
            sound(vent, SoundEvents.CALCITE_HIT, 0.7f, 0.5f);
            sound(vent, SoundEvents.NETHERITE_BLOCK_BREAK, 0.55f, 0.5f);
        }
        if ((age % 4) == 0) {
            sound(vent, SoundEvents.LAVA_POP, 0.35f, 0.7f + rnd.nextFloat() * 0.5f);
        }
        if ((age % 7) == 0) {
            sound(vent, SoundEvents.STONE_FALL, 0.4f, 0.5f + rnd.nextFloat() * 0.3f);
        }
        if ((age % 2) == 0) {
            puff(MoveFxDraw.onFlatRing(vent, (float) (ventR * 0.7), rnd.nextDouble() * Math.PI * 2).add(0, 0.2, 0),
                    new Vec3(0, 0.07, 0).add(jitter(0.02)),
                    34 + rnd.nextInt(16), 0.4f, 0.055f, SMOKE, 0.3f);
        }
        if ((age % 3) == 0) {
            Vec3 at = MoveFxDraw.onFlatRing(vent, (float) (ventR * (0.3 + rnd.nextDouble() * 0.6)),
                    rnd.nextDouble() * Math.PI * 2).add(0, 0.1, 0);
            mote(at, new Vec3(0, 0.035, 0).add(jitter(0.015)), 16 + rnd.nextInt(10), 0.045f,
                    ORANGE, UNDER_RED, 0.004f, 0.96f);
        }
    }

    private void advanceStrands() {
        Iterator<Strand> it = strands.iterator();
        while (it.hasNext()) {
            Strand s = it.next();
            // Removal is deferred one tick after detaching; renderStrands skips gone strands in
            // between.
            if (s.gone) { it.remove(); continue; }
            s.len += s.grow;
            if (s.len >= STRAND_MAX) {
                // Detach into a falling drop from the strand's tip.
                s.gone = true;
                // When the drop list is full the strand still detaches, only without spawning a
                // drop.
                if (drops.size() < MAX_DROPS) {
                    Drop d = new Drop();
                    d.pos = strandTip(s, age);
                    // Setting prev to pos makes the first interpolated frame sit still instead of
                    // streaking from the origin.
                    d.prev = d.pos;
                    d.vel = new Vec3(0, -0.04, 0);
                    d.size = 0.16f + rnd.nextFloat() * 0.10f;
                    drops.add(d);
                }
                sound(vent, SoundEvents.LAVA_POP, 0.35f, 0.9f + rnd.nextFloat() * 0.5f);
            }
        }
    }

    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            d.prev = d.pos;
            d.vel = d.vel.add(0, -DROP_GRAVITY, 0);
            d.pos = d.pos.add(d.vel);
            d.age++;
            // Drops end on reaching the floor band or after 50 ticks, whichever is first, so a
            // drop that misses the floor still expires.
            if (d.pos.y <= floorY + 0.12 || d.age > 50) {
                // Splatter into a few fading motes on the ground.
                for (int i = 0; i < 4; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                    // Splatter is placed on the floor plane even if the drop overshot below it
                    // this tick.
                    mote(new Vec3(d.pos.x, floorY + 0.12, d.pos.z),
                            out.scale(0.05 + rnd.nextDouble() * 0.06).add(0, 0.1, 0),
                            12 + rnd.nextInt(8), 0.05f, MOLTEN, ORANGE, 0.02f, 0.95f);
                }
                it.remove();
            }
        }
    }

    /** A drip strand's growing tip point (hangs below its root). */
    private Vec3 strandTip(Strand s, float t) {
        Vec3 root = strandRoot(s, t);
        return root.subtract(0, s.len, 0);
    }

    private Vec3 strandRoot(Strand s, float t) {
        Vec3 head = columnPoint(0.92f, t);
        double r = columnRadius(0.92f, t) * 0.95;
        return head.add(Math.cos(s.ang) * r, 0, Math.sin(s.ang) * r);
    }

    // =================================================================
    //  CORE render
    // =================================================================

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        renderSplits(buf, cam, left, up, pt);
        renderShimmer(buf, cam, left, up, pt);
        renderColumn(buf, cam, left, up, pt);
        renderStrands(buf, cam, left, up, pt);
        renderRunnels(buf, cam, left, up, pt);
        renderPool(buf, cam, left, up, pt);
    }

    /** Glowing crack bolts running from the dome top out to its rim, plus a glowing ring at the rim. */
    private void renderSplits(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f upv, float t) {
        float s = swell(t);
        float showing = t <= plumeEnd ? 1f : Math.max(0f, 1f - (t - plumeEnd) / 6f);
        // After the plume the cracks fade out over 6 ticks, then reappear at up to 55% as the
        // crust forms.
        float glow = Math.max(s * showing, crust(t) * 0.55f); // cracks glow again through the cooling crust
        if (glow <= 0.03f) { return; }

        double lift = domeHeight(t);
        for (int i = 0; i < SPLITS; i++) {
            // From near the vent centre at dome height out to the dome's edge on the floor.
            Vec3 a = MoveFxDraw.onFlatRing(vent, (float) (ventR * 0.12), splitAng[i]).add(0, lift + 0.05, 0);
            Vec3 b = MoveFxDraw.onFlatRing(vent, (float) (domeR * 0.98), splitAng[i]).add(0, 0.06, 0);
            FxGeometry.bolt(buf, cam, left, upv, a, b, splitSeed[i], (float) (0.06 + 0.16 * s), UNDER_RED, 0.55f * glow * fade, 5);
            FxGeometry.bolt(buf, cam, left, upv, a, b, splitSeed[i], (float) (0.03 + 0.07 * s), MOLTEN, 0.85f * glow * fade, 5);
        }
        // A glowing ring around the dome's base.
        FxGeometry.ring(buf, cam, vent.x, floorY + 0.04, vent.z, (float) (domeR * 0.85), (float) (0.22 + 0.20 * s), UNDER_RED, 0.30f * glow * fade, 26);
    }

    /** Faint heat-haze flame curves rising over the dome, swaying over time. */
    private void renderShimmer(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f upv, float t) {
        // Shimmer stops 4 ticks after the plume, when its own fade reaches zero, and while the
        // effect is dying.
        if (t > plumeEnd + 4 || dying) { return; }
        float in = clamp01(t / Math.max(1, swellEnd) * 1.4f);
        float out = t <= plumeEnd ? 1f : Math.max(0f, 1f - (t - plumeEnd) / 4f);
        float alpha = in * out * fade;
        if (alpha <= 0.02f) { return; }

        Vec3[] pts = new Vec3[SHIMMER_POINTS];
        for (int i = 0; i < SHIMMER_RIBBONS; i++) {
            double a = (Math.PI * 2.0 / SHIMMER_RIBBONS) * i + shimmerPhase[i] * 0.2;
            // (i*3)%4 cycles 0,3,2,1, spreading neighbouring ribbons across four radii from 30% to
            // 90% of the dome.
            double r = domeR * (0.30 + 0.60 * (((i * 3) % 4) / 3.0));
            Vec3 foot = MoveFxDraw.onFlatRing(vent, (float) r, a).add(0, domeHeight(t) * 0.60 + 0.05, 0);
            // Each ribbon sways along its own fixed direction, more toward the top.
            Vec3 lean = new Vec3(Math.cos(shimmerPhase[i]), 0, Math.sin(shimmerPhase[i]));
            for (int p = 0; p < SHIMMER_POINTS; p++) {
                double k = p / (double) (SHIMMER_POINTS - 1);
                double sway = Math.sin(t * 0.34 + shimmerPhase[i] + k * 4.8) * 0.55 * k;
                pts[p] = foot.add(lean.scale(sway)).add(0, k * columnH * 0.55, 0);
            }
            FxGeometry.ribbon(buf, cam, left, upv, pts, 0.20f, 0.03f, HAZE, WHITE_HOT, 0.28f * alpha, 0f);
        }
    }

    /** The overhead lava pillar: a glowing outer sheath around a core shading from molten at the vent
     *  to white-hot at the top, crowned by a glowing head globe with licking flame tongues. */
    private void renderColumn(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f upv, float t) {
        float r = rise(t);
        if (r <= 0.03f) { return; }
        float alpha = fade;

        Vec3 prev = columnPoint(0f, t);
        for (int i = 1; i <= COLUMN_SEGS; i++) {
            float f0 = (i - 1) / (float) COLUMN_SEGS, f1 = i / (float) COLUMN_SEGS;
            Vec3 next = columnPoint(f1, t);
            float r0 = columnRadius(f0, t), r1 = columnRadius(f1, t);
            // Wider faint outer sheath, then the bright core.
            FxGeometry.cylinder(buf, cam, prev, next, r0 * 1.45f, r1 * 1.45f, COLUMN_SIDES, UNDER_RED, ORANGE, 0.20f * r * alpha, 0.16f * r * alpha);
            FxGeometry.cylinder(buf, cam, prev, next, r0, r1, COLUMN_SIDES,
                    FxGeometry.lerpColor(MOLTEN, WHITE_HOT, f0), FxGeometry.lerpColor(MOLTEN, WHITE_HOT, f1), 0.52f * r * alpha, 0.44f * r * alpha);
            prev = next;
        }

        // The head globe.
        Vec3 head = columnPoint(1f, t);
        float hr = columnRadius(1f, t);
        FxGeometry.sphereBand(buf, cam, head, UP, hr * 1.15f, -1.5708f, 1.5708f, 3, COLUMN_SIDES, ORANGE, WHITE_HOT, 0.38f * r * alpha, 0.55f * r * alpha);
        // Four slowly circling flame tongues licking up from the head.
        for (int i = 0; i < 4; i++) {
            double a = t * 0.08 + i * (Math.PI / 2.0);
            Vec3 at = head.add(Math.cos(a) * hr * 0.85, -hr * 0.2, Math.sin(a) * hr * 0.85);
            Vec3 lean = new Vec3(Math.cos(a) * 0.45, 1, Math.sin(a) * 0.45).normalize();
            FxGeometry.flameTongueDir(buf, cam, left, upv, at.x, at.y, at.z, lean, hr * 1.6f, hr * 0.18f, ORANGE, WHITE_HOT,
                    0.5f * r * alpha, (float) (t * 0.45 + i * 1.9));
        }
    }

    /** Lava strands hanging below the column head, plus detached falling drops. */
    private void renderStrands(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f upv, float t) {
        float r = rise(t);
        if (r > 0.03f) {
            Vec3[] pts = new Vec3[STRAND_POINTS];
            for (Strand s : strands) {
                if (s.gone) { continue; }
                Vec3 root = strandRoot(s, t);
                Vec3 outDir = new Vec3(Math.cos(s.ang), 0, Math.sin(s.ang));
                for (int p = 0; p < STRAND_POINTS; p++) {
                    double k = p / (double) (STRAND_POINTS - 1);
                    // Hangs down only (small sideways curl near the top).
                    pts[p] = root.add(outDir.scale(s.len * 0.22 * (1.0 - k * k)))
                            .subtract(0, s.len * k, 0);
                }
                FxGeometry.ribbon(buf, cam, left, upv, pts, 0.16f, 0.05f, WHITE_HOT, ORANGE, 0.75f * r * fade, 0.45f * r * fade);
                // Rounded tip so each strand ends in a drop.
                Vec3 tip = pts[STRAND_POINTS - 1];
                FxGeometry.sphereBand(buf, cam, tip, UP, 0.10f + s.len * 0.05f, -1.5708f, 1.5708f, 2, 8, ORANGE, MOLTEN, 0.55f * r * fade, 0.7f * r * fade);
            }
        }
        // Detached falling drops with molten streaks.
        float pt = Math.max(0f, Math.min(1f, t - age));
        for (Drop d : drops) {
            Vec3 at = d.prev.lerp(d.pos, pt);
            // A still drop has no direction; UP keeps the normalize from dividing by zero.
            Vec3 v = d.vel.lengthSqr() < 1.0e-6 ? UP : d.vel.normalize();
            FxGeometry.sphereBand(buf, cam, at, v, d.size, -1.5708f, 1.5708f, 1, 6, UNDER_RED, WHITE_HOT, 0.45f * fade, 0.7f * fade);
            FxGeometry.cylinder(buf, cam, at.subtract(v.scale(d.size * 2.4)), at, d.size * 0.2f, d.size * 0.8f, 4, ORANGE, MOLTEN, 0.2f * fade, 0.45f * fade);
        }
    }

    /** Lava runnels pouring from the column head down the target's sides to the floor. */
    private void renderRunnels(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f upv, float t) {
        float w = wash(t);
        if (w <= 0.03f) { return; }
        float out = t <= washEnd + 6 ? 1f : Math.max(0f, 1f - (t - (washEnd + 6)) / 8f);
        float alpha = w * out * fade;
        if (alpha <= 0.02f) { return; }

        Vec3 head = columnPoint(1f, t);
        Vec3[] pts = new Vec3[RUNNEL_POINTS];
        for (int i = 0; i < RUNNELS; i++) {
            double a = (Math.PI * 2.0 / RUNNELS) * i + 0.21;
            // Runnels unroll from the head downward as the wash grows, slightly staggered.
            double reveal = clamp01(w * 1.4f - ((i % 3) * 0.08f));
            if (reveal <= 0.05) { continue; }
            pts[0] = head;
            pts[1] = hull(a, 0.94);                 // top of the target
            pts[2] = hull(a, 0.62);
            pts[3] = hull(a, 0.28);
            pts[4] = new Vec3(hull(a, 0.0).x, floorY + 0.08, hull(a, 0.0).z);
            Vec3[] shown = revealPath(pts, reveal);
            FxGeometry.ribbon(buf, cam, left, upv, shown, 0.30f, 0.14f, WHITE_HOT, ORANGE, 0.85f * alpha, 0.55f * alpha);
            FxGeometry.ribbon(buf, cam, left, upv, shown, 0.62f, 0.30f, ORANGE, UNDER_RED, 0.22f * alpha, 0.14f * alpha);
        }
    }

    /** Reveal a polyline by segment count: show fraction `k` (clamped to 0.05..1) of its segments,
     *  the last one partially, so it unrolls from its first point toward its last. */
    private static Vec3[] revealPath(Vec3[] path, double k) {
        // Fraction k of the segments is kept, floored at 0.05; e.g. 5 points and k=0.6 give span
        // 2.4: points 0..2 plus a point 40% along segment 2→3.
        double span = (path.length - 1) * Math.min(1.0, Math.max(0.05, k));
        int whole = (int) span;
        // A fully revealed path is returned as the same array, not a copy.
        if (whole >= path.length - 1) { return path; }
        double frac = span - whole;
        int n = Math.min(path.length - 1, whole);
        Vec3[] out = new Vec3[n + 2];
        System.arraycopy(path, 0, out, 0, n + 1);
        // The tail point is interpolated inside the last whole segment, so the shown path ends
        // mid-segment.
        out[n + 1] = (n + 1 < path.length) ? path[n].lerp(path[n + 1], frac) : path[path.length - 1];
        return out;
    }

    /** The molten pool at the vent — a widening white-hot disc with a molten rim and licking flames,
     *  fading as the vent crusts — plus the impact splash while the wash glow lasts. */
    private void renderPool(VertexConsumer buf, Vec3 cam, Vector3f left, Vector3f upv, float t) {
        float w = wash(t);
        float c = crust(t);
        // The pool heats with the wash and cools to 10% brightness by full crust rather than
        // vanishing.
        float hot = Math.max(0f, w * (1f - c * 0.9f));
        if (hot > 0.03f) {
            // White-hot centre fading to a dark red edge.
            FxGeometry.disc(buf, cam, new Vec3(vent.x, floorY + 0.06, vent.z), UP, (float) (ventR * (0.7 + 0.5 * w)), 20, WHITE_HOT, UNDER_RED, 0.45f * hot * fade, 0.06f * hot * fade);
            // Molten rim.
            FxGeometry.ring(buf, cam, vent.x, floorY + 0.07, vent.z, (float) (ventR * (0.9 + 0.6 * w)), 0.30f, MOLTEN, 0.45f * hot * fade, 26);
            // A rotating inner eddy — flames licking so the pool visibly boils.
            for (int i = 0; i < 3; i++) {
                double a = t * 0.12 + i * 2.1;
                Vec3 at = MoveFxDraw.onFlatRing(vent, (float) (ventR * 0.6), a).add(0, 0.06, 0);
                FxGeometry.flameLick(buf, cam, left, upv, at.x, at.y, at.z, (float) (ventR * 0.8 * hot), 0.16f,
                        (float) Math.cos(a) * 0.18f, (float) Math.sin(a) * 0.18f, UNDER_RED, ORANGE, WHITE_HOT, 0.55f * hot * fade, (float) (t * 0.5 + i * 2.0), 5);
            }
        }

        // Impact splash: an expanding ring at the hit, a ring on the floor, 9 sagging lava
        // runs off the body, and a small star burst.
        if (washGlow > 0.03f) {
            // grow runs from 0 at the strike toward 1 as the glow decays, driving the rings
            // outward.
            float p = washGlow, grow = 1f - p;
            float r = (float) Math.max(1.0, targetBox.getSize() * 0.75);
            MoveFxDraw.camRing(buf, cam, left, upv, impactPoint, r * (1f + 3.2f * grow), 0.28f, MOLTEN, 0.5f * p * fade, 26);
            FxGeometry.ring(buf, cam, vent.x, floorY + 0.08, vent.z, r * (1.1f + 3.8f * grow), 0.50f, ORANGE, 0.45f * p * fade, 30);
            for (int i = 0; i < CLING_ROPES; i++) {
                double a = (Math.PI * 2.0 / CLING_ROPES) * i + 0.4;
                Vec3 out = aroundAim(a);
                Vec3 root = impactPoint.add(out.scale(r * (0.35f + 0.25f * grow)));
                double sag = r * (0.5 + 1.5 * grow) * (0.72 + 0.14 * (i % 3));
                Vec3 end = root.add(out.scale(r * 0.18f)).subtract(0, sag, 0);
                // Runs are clamped to just above the floor so they pool on the ground.
                if (end.y < floorY + 0.10) { end = new Vec3(end.x, floorY + 0.10, end.z); } // run-off ends at the ground
                FxGeometry.cylinder(buf, cam, root, end, r * 0.14f * 1f, r * 0.07f, 7, MOLTEN, WHITE_HOT, 0.8f * p * fade, 0.55f * p * fade);
                FxGeometry.sphereBand(buf, cam, end, UP, r * 0.13f * (0.5f + grow), -1.5708f, 1.5708f, 1, 7, ORANGE, WHITE_HOT, 0.8f * p * fade, 0.8f * p * fade);
            }
            FxGeometry.starBurst(buf, cam, left, upv, impactPoint.x, impactPoint.y, impactPoint.z, 0.28f * p, 0.07f, 6, MOLTEN, WHITE_HOT, 0.28f * p * fade, t * 0.26f);
        }
    }

    // =================================================================
    //  DARK render — the opaque stone dome + plates + runnel rind + crust
    // =================================================================

    // The dome is a latitude band of a sphere centred below the floor: the band's
    // lower edge sits on the floor at the dome's spread, its upper edge closes the top.
    /** Radius of the dome's footprint on the floor. */
    private double domeSpread(float t) { return domeR * (0.45 + 0.55 * swell(t)) * (1.0 - open(t) * 0.75); }
    /** Dome height above the floor, capped to a fraction of the target's height. */
    private double domeHeight(float t) {
        // The cap keeps a wide vent under a short target from producing a dome taller than
        // DOME_BODY_FRACTION of its height, e.g. a 1.8-high box caps the dome at about 0.40.
        return Math.min(DOME_CAP_RATIO * domeSpread(t), targetBox.getYsize() * DOME_BODY_FRACTION);
    }
    /** Radius of the sphere whose band has the current spread and height. */
    private double domeSphere(float t) {
        double w = domeSpread(t), l = domeHeight(t);
        // With no height the band degenerates to a flat ring; R = w / cos(LOW) keeps the floor
        // circle at the spread instead of dividing by a near-zero height.
        if (l <= 1.0e-4) { return w / DOME_COS_LOW; }
        double a = Math.sin(DOME_LAT_HIGH), k = 1.0 - a * a;
        // Closed form for the sphere radius R such that the band's floor circle has radius w and
        // its top sits l above the floor: solving R*sqrt(1-(sin(HIGH)-l/R)^2) = w gives this
        // quadratic root, with k = cos²(HIGH) as its leading coefficient.
        return (-a * l + Math.sqrt(a * a * l * l + k * (w * w + l * l))) / k;
    }
    /** Latitude at which the dome sphere meets the floor. */
    private float domeLatLow(float t) {
        double s = domeSphere(t);
        // Clamped to 1 so acos never sees a value above 1 from rounding; a vanishing sphere yields
        // acos(0), a latitude of pi/2.
        double c = s <= 1.0e-4 ? 0.0 : Math.min(1.0, domeSpread(t) / s);
        return (float) Math.acos(c);
    }

    @Override
    protected void renderDark(VertexConsumer dark, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float s = swell(t), o = open(t), c = crust(t);

        // -------- the opaque rock dome, fading as it opens --------
        if (s > 0.03f && o < 0.98f) {
            float hold = 1f - o;
            double sphere = domeSphere(t);
            float lat = domeLatLow(t);
            // The sphere centre is dropped by sin(lat)*R so the band's lower edge lands just above
            // the floor, matching the floor-contact latitude computed for this tick.
            Vec3 seat = new Vec3(vent.x, floorY + 0.02 - Math.sin(lat) * sphere, vent.z);
            FxGeometry.sphereBand(dark, cam, seat, UP, (float) sphere, lat, DOME_LAT_HIGH, 3, 16, ROCK, CRUST, 0.9f * hold * fade, 0.85f * hold * fade);
        }

        // -------- earth plates thrown outward as the dome opens --------
        if (o > 0.02f) {
            for (Plate p : plates) {
                // Each plate starts its pop once the opening passes its lag; the remaining range
                // is floored at 0.15 so a late plate still completes.
                double k = Math.min(1.0, Math.max(0, (o - p.lag) / Math.max(0.15, 1.0 - p.lag)));
                if (k <= 0.02) { continue; }
                double outR = ventR * (0.95 + 0.55 * k);
                // sin(k*pi) rises to its peak at k=0.5 and returns to zero, so plates land back at
                // rest height.
                double lift = ventR * 0.35 * Math.sin(k * Math.PI); // pops up then settles
                Vec3 at = MoveFxDraw.onFlatRing(vent, (float) outR, p.ang).add(0, p.h + lift, 0);
                FxGeometry.boulder(dark, cam, at, p.w, p.h, p.w * 0.75f, 0.4f, p.seed, p.ang + k * 1.4, ROCK, CRUST, 0.92f * fade);
            }
        }

        // -------- dark rind over every other runnel --------
        float w = wash(t);
        if (w > 0.05f) {
            // Same fade-out as the molten runnels: full for 6 ticks after the wash, then gone 8
            // ticks later.
            float out = t <= washEnd + 6 ? 1f : Math.max(0f, 1f - (t - (washEnd + 6)) / 8f);
            Vec3 head = columnPoint(1f, t);
            Vec3[] pts = new Vec3[RUNNEL_POINTS];
            // Only even runnels get the dark rind; angles and reveal must stay identical to
            // renderRunnels so the rind lines up with its molten core.
            for (int i = 0; i < RUNNELS; i += 2) {
                double a = (Math.PI * 2.0 / RUNNELS) * i + 0.21;
                double reveal = clamp01(w * 1.4f - ((i % 3) * 0.08f));
                if (reveal <= 0.05) { continue; }
                pts[0] = head;
                pts[1] = hull(a, 0.94);
                pts[2] = hull(a, 0.62);
                pts[3] = hull(a, 0.28);
                pts[4] = new Vec3(hull(a, 0.0).x, floorY + 0.08, hull(a, 0.0).z);
                Vec3[] shown = revealPath(pts, reveal);
                // A dark cooling rind around the molten core.
                FxGeometry.ribbon(dark, cam, left, up, shown, 0.46f, 0.22f, CRUST, ROCK, 0.72f * out * fade, 0.55f * out * fade);
            }
        }

        // -------- cooling crust re-closing over the vent --------
        if (c > 0.03f) {
            FxGeometry.disc(dark, cam, new Vec3(vent.x, floorY + 0.05, vent.z), UP, (float) (ventR * (0.4 + 0.8 * c)), 18, CRUST, ROCK, 0.88f * c * fade, 0.55f * c * fade);
            // A low crust dome re-covers the vent.
            double sphere = ventR * (0.35 + 0.55 * c) / DOME_COS_LOW;
            Vec3 seat = new Vec3(vent.x, floorY + 0.03 - DOME_SIN_LOW * sphere, vent.z);
            // 0.78 is the same latitude as DOME_LAT_LOW, which the seat offset above assumes.
            FxGeometry.sphereBand(dark, cam, seat, UP, (float) sphere, 0.78f, DOME_LAT_HIGH, 2, 14, ROCK, CRUST, 0.85f * c * fade, 0.8f * c * fade);
        }
    }
}
