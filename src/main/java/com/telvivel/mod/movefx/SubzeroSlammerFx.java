/*
 * Plays a timed freezing-slam effect on a target. The constructor scales fixed beats from a
 * 104-tick reference onto the cast's actual duration and lays out a seeded ring of glacier slabs.
 * onTick then picks one or more acts by age: open, front, rise, hang, slam and wreck. The acts
 * write the shared progress scalars (front, rise, drop, flash, crust, haze) that renderCore and
 * renderDark read every frame. The slam also spawns chunks, and advanceChunks steps them each tick
 * until their lifetime ends. openAct must run before frontAct, because it sets the front's origin,
 * direction and length.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Subzero Slammer: a freezing front runs from the caster to the target, ice slabs rise around the
 * target into a glacier, and at the slam they shatter into flying chunks with a freezing strike and
 * a ground shockwave.
 */
final class SubzeroSlammerFx extends AbstractMoveFx {
    private static final int CORE = 0xFFF4FEFF, ICE = 0xFF9FE8FF, DEEP = 0xFF3FA8DE, SHADOW = 0xFF1B4F86;
    /**
     * MIST and GRIT color only the dust puffs and the dark-pass haze.
     */
    private static final int RIME = 0xFFD8F6FF, MIST = 0xFF3E4A52, GRIT = 0xFF4A4F52;

    // ---- timeline (ticks in the reference 104-tick timeline) ----
    private static final int NOMINAL = 104, FRONT = 18, RISE = 48, HANG = 58, SLAM = 60;
    /** Ticks before the slam over which the glacier drops. */
    private static final int FALL_TICKS = 5;
    /** Front plates, crest teeth, glacier slabs and post-slam crust stubs. */
    private static final int PLATES = 16, TEETH = 7, SLABS = 9, CRUST = 14;
    /** Shockwave spokes and lifetime. */
    private static final int RING_SPOKES = 24, RING_TICKS = 16;
    /** Glacier height in target spans. */
    private static final double SLAB_HEIGHT = 2.0;
    /** Slab ring radius in target spans. */
    private static final double SLAB_RING = 1.15;
    /** Bore diameter in target spans. */
    private static final double BORE_GIRTH = 1.45;
    /** Front half-width in target spans. */
    private static final double FRONT_WIDTH = 0.9;
    /** Chunks flung out at the slam, with their gravity and drag. */
    private static final int CHUNKS = 50;
    /**
     * Gravity is subtracted before drag each tick, so vertical speed tends toward -0.04*0.97/0.03,
     * about -1.29 per tick.
     */
    private static final double CHUNK_FALL = 0.04;
    private static final double CHUNK_DRAG = 0.97;
    /**
     * Serves both as the vertical axis and as the fallback direction whenever a vector is too
     * short to normalize.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One standing slab in the glacier ring. */
    private static final class Slab {
        /**
         * Multiplied by span() at each use, so the ring follows the target's current box size.
         */
        double ax, az;      // anchor, units = target span, from the target center.
        /**
         * The tip shifts inward by rise height times this value.
         */
        double lean;        // lean toward the pit.
        double heightF;     // fraction of the glacier wall height.
        double girthF;      // width factor.
        /**
         * Shared with the crust stubs through stubRoll after the slam.
         */
        Vec3 roll;          // shard roll / grain direction.
        /**
         * Compared for equality with age in riseAct, so each slab's eruption burst fires on
         * exactly one tick.
         */
        int risen;          // tick this slab starts rising at.
    }

    /** One flying piece of the shattered glacier. */
    private static final class Chunk {
        /**
         * prev holds pos from the start of the tick; drawChunks blends the two by the frame's
         * partial tick.
         */
        Vec3 pos, prev, vel, roll;
        float hx, hy, hz;   // half extents.
        double yaw;
        long seed;
        boolean splinter;   // shard rather than boulder.
        /**
         * Set to negative infinity when no surface lies below the chunk, so that chunk never lands
         * and falls until its life runs out.
         */
        double floor = Double.NaN; // surface under the current drop, NaN until sampled.
        int age, life;
        /**
         * Resting chunks skip physics but still age and expire.
         */
        boolean resting;
    }

    /**
     * Filled once in the constructor from a fixed seed, so every cast gets the same slab layout.
     */
    private final Slab[] slabs = new Slab[SLABS];
    private final List<Chunk> chunks = new ArrayList<>();
    private final int frontEnd, riseEnd, hangEnd, slamAt, smashAt;

    /** Front geometry: straight along the cast, clamped to the floor. */
    private Vec3 frontFrom = Vec3.ZERO, frontRun = new Vec3(1, 0, 0);
    /**
     * Placeholder until openAct measures the real distance on the first tick.
     */
    private double frontLength = 1;
    /** Progress scalars the renderers share. */
    private float front, rise, drop, flash, crust, haze;

    /**
     * Each beat is forced to fall after the previous one. For example, with duration 52: frontEnd
     * = max(3, 9) = 9, riseEnd = max(17, 24) = 24, hangEnd = max(27, 29) = 29, slamAt = max(30,
     * min(42, 30)) = 30.
     */
    SubzeroSlammerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        frontEnd = Math.max(3, beat(FRONT));
        riseEnd = Math.max(frontEnd + 8, beat(RISE));
        hangEnd = Math.max(riseEnd + 3, beat(HANG));
        // The cap of duration - 10 leaves room for the aftermath, but if it conflicts with hangEnd
        // + 1, the outer max wins.
        slamAt = Math.max(hangEnd + 1, Math.min(duration - 10, beat(SLAM)));
        // The caster's smash gesture starts RigGestures.SMASH_TO_IMPACT ticks ahead of slamAt,
        // never earlier than tick 1.
        smashAt = Math.max(1, slamAt - RigGestures.SMASH_TO_IMPACT);

        Random seeded = new Random(8821L);
        // Eruption ticks run from frontEnd + 1 up to 55% of the remaining window. With the
        // 104-tick beats (18 and 48), slab 8 gets 19 + round(29*0.55*8/9) = 33, so every slab
        // rises before riseEnd.
        for (int i = 0; i < SLABS; i++) {
            // Nine evenly spaced angles 40 degrees apart, each nudged by up to 0.25 radians.
            double a = Math.PI * 2 / SLABS * i + seeded.nextDouble() * 0.25;
            // The radius ranges from 0.9775 to 1.38 target spans.
            double out = SLAB_RING * (0.85 + seeded.nextDouble() * 0.35);
            Slab s = new Slab();
            s.ax = Math.cos(a) * out;
            s.az = Math.sin(a) * out;
            s.lean = 0.20 + seeded.nextDouble() * 0.22;
            s.heightF = 0.7 + seeded.nextDouble() * 0.55;
            s.girthF = 0.55 + seeded.nextDouble() * 0.45;
            Vec3 roll = new Vec3(seeded.nextDouble() - 0.5, seeded.nextDouble() - 0.5, seeded.nextDouble() - 0.5);
            // The random roll vector is normalized unless it is nearly zero, in which case UP is
            // used.
            s.roll = roll.lengthSqr() > 1.0E-6 ? roll.normalize() : UP;
            // Erupt along the front, slightly staggered within it.
            s.risen = frontEnd + 1 + Math.round((riseEnd - frontEnd - 1) * 0.55f * (i / (float) SLABS));
            slabs[i] = s;
        }
    }

    /** Scale a reference-timeline tick to this cast's duration. */
    private int beat(int nominal) {
        // Example: nominal 18 at duration 52 gives round(18*52/104) = 9; the result never drops
        // below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB casterShell() {
        AABB posed = posedUserBox();
        // When no posed box is available, uses a box 1.2 wide reaching from 1.2 below the source
        // to 0.4 above it.
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB victimShell() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Largest extent of the caster's box. */
    private double reach() {
        AABB b = casterShell();
        // The floor of 0.2 keeps every size derived from reach from collapsing to zero.
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double span() {
        AABB b = victimShell();
        // Recomputed on every call, so all target-scaled sizes track the target's box from frame
        // to frame.
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double glacierHeight() {
        // Takes whichever is taller. For example, span 0.6 and reach 1.8 give max(1.44, 1.2) =
        // 1.44.
        return Math.max(reach() * 0.8, span() * SLAB_HEIGHT);
    }

    private Vec3 pit() {
        // Read fresh on each call, so the pit follows the target as it moves.
        return groundAt(targetCenter.x, targetCenter.z);
    }

    private Vec3 slabRoot(Slab s) {
        double sp = span();
        return groundAt(targetCenter.x + s.ax * sp, targetCenter.z + s.az * sp);
    }

    private double slabRise(Slab s, float t) {
        // Example: risen 25, riseEnd 48, t 36.5 gives 11.5/23 = 0.5, which eases to 0.5. Once drop
        // reaches 1, only 8% of the height remains.
        float up = Math.min(1f, Math.max(0f, (t - s.risen) / Math.max(1, riseEnd - s.risen)));
        return glacierHeight() * s.heightF * ease(up) * (1f - 0.92f * drop);
    }

    /** Smoothstep on a clamped 0..1 input. */
    private static float ease(float k) {
        float c = Math.max(0f, Math.min(1f, k));
        // Example: input 0.25 gives 0.0625*2.5 = 0.15625; the slope is zero at both ends.
        return c * c * (3f - 2f * c);
    }

    /**
     * Several acts can fire on the same tick. At age 1, openAct runs before frontAct so the
     * front's line already exists. smashAt can coincide with any earlier act.
     */
    @Override
    protected void onTick() {
        if (age == 1) {
            openAct();
        }
        if (age <= frontEnd) {
            frontAct();
        }
        if (age > frontEnd && age <= riseEnd) {
            riseAct();
        }
        // Runs strictly between riseEnd and slamAt, so it is skipped when slamAt is riseEnd + 1.
        if (age > riseEnd && age < slamAt) {
            hangAct();
        }
        if (age == smashAt) {
            smashSelf(0f);
        }
        if (age == slamAt) {
            slamAct();
        }
        if (age > slamAt) {
            wreckAct();
        }

        // drop is computed after the acts, so it reaches the renderers on the same tick. With
        // slamAt 60: age 55 gives 0, age 57 gives 0.4 and age 60 gives 1.
        drop = Math.min(1f, Math.max(0f, (age - (slamAt - FALL_TICKS)) / (float) FALL_TICKS));
        // From 1 at the slam, flash stays above drawShock's 0.03 threshold for about 15 ticks
        // (0.78^15 ≈ 0.024).
        flash *= 0.78f;
        // Runs on every tick; before the slam the list is empty.
        advanceChunks();
    }

    // ===================================================================================
    // Timeline
    // ===================================================================================

    /** The cast begins: lay out the front's line and sound the opening. */
    private void openAct() {
        Vec3 feet = casterGround();
        Vec3 run = pit().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // At least 1.5 target spans, so the front still travels visibly when the caster stands on
        // the target.
        frontLength = Math.max(span() * 1.5, flat.length());
        // If the caster is directly above the pit, the front runs along the horizontal part of
        // dir.
        frontRun = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(dir.x, 0, dir.z).normalize();
        frontFrom = feet;

        sound(feet, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.2f);
        sound(feet, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.85f, 0.66f);
        sound(feet, SoundEvents.POWDER_SNOW_BREAK, 0.7f, 0.7f);
        traumaNear(0.12f, 34.0);
    }

    /** The front creeps along the cast line, clamped to the floor's actual contour. */
    private void frontAct() {
        // Linear progress, for example 0.5 at age 9 when frontEnd is 18.
        front = Math.min(1f, age / (float) frontEnd);
        double along = frontLength * front;
        Vec3 edge = groundAt(frontFrom.x + frontRun.x * along, frontFrom.z + frontRun.z * along);
        // The horizontal run direction rotated 90 degrees, used to scatter effects sideways across
        // the front.
        Vec3 across = new Vec3(-frontRun.z, 0, frontRun.x);

        for (int i = 0; i < 5; i++) {
            // The offset stays within plus or minus 0.9 spans of the front's center line.
            double side = (rnd.nextDouble() - 0.5) * 2.0 * span() * FRONT_WIDTH;
            Vec3 at = groundAt(edge.x + across.x * side, edge.z + across.z * side);
            mote(at.add(0, 0.1, 0), new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                    12 + rnd.nextInt(7), (float) (span() * 0.055), rnd.nextInt(3) == 0 ? CORE : RIME, DEEP,
                    0.006f, 0.94f);
        }
        for (int i = 0; i < 2; i++) {
            // The mist spreads 1.4 times wider than the ice motes.
            double side = (rnd.nextDouble() - 0.5) * 2.0 * span() * FRONT_WIDTH * 1.4;
            Vec3 at = groundAt(edge.x + across.x * side, edge.z + across.z * side);
            puff(at.add(0, 0.12, 0), new Vec3(0, 0.022, 0).add(jitter(0.02)), 26 + rnd.nextInt(14),
                    (float) (span() * 0.3), 0.035f, MIST, 0.22f, 0.0012f, 0.95f);
        }
        // Fires every third tick, with pitch rising as the front advances.
        if (age % 3 == 0) {
            sound(edge, SoundEvents.SNOW_PLACE, 0.4f, 0.85f + front * 0.45f);
            sound(edge, SoundEvents.POWDER_SNOW_STEP, 0.3f, 0.7f + front * 0.35f);
        }
        // Across 18 front ticks this builds haze to 0.9.
        haze = Math.min(1f, haze + 0.05f);
    }

    /** Each slab erupts in turn while the target is pressed. */
    private void riseAct() {
        // Pins front at 1 so drawFront switches from full strength to its settling fade.
        front = 1f;
        rise = Math.min(1f, (age - frontEnd) / (float) Math.max(1, riseEnd - frontEnd));
        // Pressure grows from 0.35 to 0.9 over the rise window; hangAct then holds it at 0.95.
        pressTarget(0.35f + 0.55f * rise);

        for (Slab s : slabs) {
            // Each eruption tick lies inside the rise window, so every slab gets its sound and
            // dust burst once.
            if (age == s.risen) {
                Vec3 at = slabRoot(s);
                sound(at, SoundEvents.DEEPSLATE_BREAK, 0.6f, 0.62f + rnd.nextFloat() * 0.2f);
                sound(at, SoundEvents.GLASS_PLACE, 0.55f, 0.72f + rnd.nextFloat() * 0.25f);
                sound(at, SoundEvents.ANVIL_LAND, 0.35f, 0.55f);
                traumaNear(0.16f, 28.0);
                for (int i = 0; i < 9; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    puff(at.add(out.scale(span() * 0.16)).add(0, 0.08, 0),
                            out.scale(0.045).add(0, 0.05, 0), 20 + rnd.nextInt(12), (float) (span() * 0.22),
                            0.034f, GRIT, 0.26f, 0.0024f, 0.93f);
                }
                for (int i = 0; i < 6; i++) {
                    mote(at.add(jitter(span() * 0.2)).add(0, 0.15, 0),
                            new Vec3(0, 0.10 + rnd.nextDouble() * 0.08, 0).add(jitter(0.04)),
                            14 + rnd.nextInt(8), (float) (span() * 0.05), CORE, ICE, 0.012f, 0.95f);
                }
            }
        }
        // The holding grumble underneath.
        if (age % 4 == 0) {
            sound(pit(), SoundEvents.GLASS_HIT, 0.36f, 0.62f + rise * 0.55f);
        }
        // Two rime motes per tick form on the target's body.
        for (int i = 0; i < 2; i++) {
            mote(onTargetBody(), new Vec3(0, 0.03, 0).add(jitter(0.02)), 16 + rnd.nextInt(9),
                    (float) (span() * 0.042), RIME, ICE, 0.004f, 0.96f);
        }
        // Adds a slower haze gain on top of the front's.
        haze = Math.min(1f, haze + 0.02f);
    }

    /** The wall stands finished while the slam winds up. */
    private void hangAct() {
        rise = 1f;
        pressTarget(0.95f);
        // A one-time low sting on the first hang tick.
        if (age == riseEnd + 1) {
            sound(pit(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.75f, 0.55f);
            sound(pit(), SoundEvents.GLASS_HIT, 0.55f, 0.55f);
        }
        if (age % 3 == 0) {
            sound(pit(), SoundEvents.GLASS_HIT, 0.30f, 0.55f + rnd.nextFloat() * 0.25f);
        }
        for (int i = 0; i < 3; i++) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.018)), 18 + rnd.nextInt(10),
                    (float) (span() * 0.04), RIME, DEEP, 0.01f, 0.96f);
        }
        if (rnd.nextInt(2) == 0) {
            // The puff is set at the pit's height rather than the ground under the offset point.
            Vec3 at = pit().add(jitter(span() * 0.8));
            puff(new Vec3(at.x, pit().y + 0.1, at.z), new Vec3(0, 0.014, 0).add(jitter(0.012)),
                    28 + rnd.nextInt(14), (float) (span() * 0.32), 0.03f, MIST, 0.24f, 0.001f, 0.95f);
        }
    }

    /** The slam releases: every slab detonates at once. */
    private void slamAct() {
        // All three scalars jump to full; wreckAct begins fading them on the next tick.
        flash = 1f;
        crust = 1f;
        haze = 1f;
        strikeTarget(2.0f, React.FREEZE);
        traumaNear(0.9f, 42.0);

        Vec3 at = pit();
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.62f);
        sound(at, SoundEvents.ANVIL_LAND, 1.0f, 0.55f);
        sound(at, SoundEvents.GLASS_BREAK, 1.0f, 0.68f);
        sound(at, SoundEvents.SNOW_BREAK, 0.85f, 0.6f);
        sound(victimShell().getCenter(), SoundEvents.PLAYER_HURT_FREEZE, 0.8f, 0.62f);

        // Shrapnel: chips and shards flung out of every slab.
        double h = glacierHeight();
        // Chunks cycle through the slabs: slabs 0 to 4 supply six each and slabs 5 to 8 supply
        // five each.
        for (int i = 0; i < CHUNKS; i++) {
            Slab s = slabs[i % SLABS];
            Vec3 root = slabRoot(s);
            Vec3 out = new Vec3(s.ax, 0, s.az);
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
            // Every third chunk is a boulder, giving 17 boulders and 33 splinters.
            boolean splinter = (i % 3 != 0);
            Chunk c = new Chunk();
            // The starting height is 15% to 70% of the glacier height, plus jitter.
            c.pos = root.add(0, h * (0.15 + rnd.nextDouble() * 0.55), 0).add(jitter(span() * 0.25));
            c.prev = c.pos;
            // Outward speed is 0.13 to 0.33, plus 0.09 to 0.21 upward.
            c.vel = out.scale(0.13 + rnd.nextDouble() * 0.20).add(0, 0.09 + rnd.nextDouble() * 0.12, 0)
                    .add(jitter(0.04));
            // Splinters measure 0.05 to 0.10 spans and boulders 0.10 to 0.20; each half extent
            // then varies from 0.7 to 1.3 times that.
            float size = (float) (span() * (splinter ? 0.05 + rnd.nextDouble() * 0.05
                    : 0.10 + rnd.nextDouble() * 0.10));
            c.hx = size * (0.7f + rnd.nextFloat() * 0.6f);
            c.hy = size * (0.7f + rnd.nextFloat() * 0.6f);
            c.hz = size * (0.7f + rnd.nextFloat() * 0.6f);
            c.yaw = rnd.nextDouble() * Math.PI * 2;
            c.seed = rnd.nextLong();
            c.splinter = splinter;
            c.roll = out;
            // A chunk lives 60 to 93 ticks before removal.
            c.life = 60 + rnd.nextInt(34);
            chunks.add(c);
        }
        // Ice motes bursting outward from the pit.
        for (int i = 0; i < 24; i++) {
            // 24 motes burst out from a ring 0.3 spans around the pit.
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(out.scale(span() * 0.3)).add(0, 0.2, 0),
                    out.scale(0.14 + rnd.nextDouble() * 0.16).add(0, 0.08 + rnd.nextDouble() * 0.08, 0),
                    20 + rnd.nextInt(14), (float) (span() * 0.055), i % 3 == 0 ? CORE : RIME, ICE, 0.022f, 0.95f);
        }
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Ten ground-hugging dust puffs start 0.9 spans out from the pit.
            Vec3 where = groundAt(at.x + out.x * span() * 0.9, at.z + out.z * span() * 0.9);
            puff(where.add(0, 0.12, 0), out.scale(0.085).add(0, 0.045, 0), 30 + rnd.nextInt(16),
                    (float) (span() * 0.36), 0.048f, MIST, 0.30f, 0.0016f, 0.94f);
        }
    }

    /** The aftermath: the mist and crust fade while rime falls off the target. */
    private void wreckAct() {
        // From 1, crust lasts about 84 ticks and haze about 56.
        crust = Math.max(0f, crust - 0.012f);
        haze = Math.max(0f, haze - 0.018f);
        if (haze > 0.05f && age % 4 == 0) {
            Vec3 at = pit().add(jitter(span() * 1.2));
            // The puff's opacity scales with the remaining haze.
            puff(new Vec3(at.x, groundAt(at.x, at.z).y + 0.1, at.z), new Vec3(0, 0.012, 0).add(jitter(0.01)),
                    30 + rnd.nextInt(16), (float) (span() * 0.3), 0.028f, MIST, 0.22f * haze, 0.001f, 0.95f);
        }
        // While the crust holds, rime drips off the target on about one tick in three.
        if (crust > 0.1f && rnd.nextInt(3) == 0) {
            mote(onTargetBody(), new Vec3(0, -0.016, 0).add(jitter(0.01)), 20 + rnd.nextInt(12),
                    (float) (span() * 0.034), RIME, DEEP, 0.01f, 0.96f);
        }
        if (age % 11 == 0 && haze > 0.1f) {
            sound(pit(), SoundEvents.POWDER_SNOW_STEP, 0.22f * haze, 0.65f + rnd.nextFloat() * 0.3f);
        }
    }

    // ===================================================================================
    // Chunk physics
    // ===================================================================================

    private void advanceChunks() {
        // Uses an explicit iterator so expired chunks can be removed mid-loop.
        Iterator<Chunk> it = chunks.iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            // Setting prev before any movement means resting chunks have prev equal to pos and
            // render still.
            c.prev = c.pos;
            if (!c.resting) {
                c.vel = c.vel.add(0, -CHUNK_FALL, 0).scale(CHUNK_DRAG);
                Vec3 next = c.pos.add(c.vel);
                // The chunk spins faster the faster it moves.
                c.yaw += c.vel.length() * 0.35;
                if (c.vel.y < 0) {
                    // Sampled on the first falling tick of each drop, from the point the chunk is
                    // about to reach.
                    if (Double.isNaN(c.floor)) { // resolved once per drop, only when actually falling
                        double found = surfaceUnder(next.x, next.z, next.y);
                        c.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    // Adding hy makes the chunk rest on its bottom face rather than its center.
                    double rest = c.floor + c.hy;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // A hard impact bounces: horizontal speed is halved and 26% of the fall
                        // speed is reversed, so a fall at -0.3 leaves at 0.078 upward.
                        if (c.vel.y < -0.13) {
                            c.vel = new Vec3(c.vel.x * 0.5, -c.vel.y * 0.26, c.vel.z * 0.5);
                            c.floor = Double.NaN; // re-sample for the new drop
                        } else {
                            // A fall of 0.13 or slower settles the chunk, which stops and raises
                            // landing dust.
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                            land(next, c);
                        }
                    }
                }
                c.pos = next;
            }
            // Counts ticks whether or not the chunk is resting.
            if (++c.age >= c.life) {
                it.remove();
            }
        }
    }

    /**
     * Caps landing sounds at eight per effect; the landing dust is not capped.
     */
    private int lands;

    private void land(Vec3 at, Chunk c) {
        if (lands < 8) {
            lands++;
            sound(at, c.splinter ? SoundEvents.GLASS_HIT : SoundEvents.SNOW_BREAK, 0.26f, 1.0f + rnd.nextFloat() * 0.45f);
        }
        for (int i = 0; i < 2; i++) {
            Vec3 out = jitter(1.0);
            out = new Vec3(out.x, 0, out.z);
            // Dust is pushed along a random horizontal direction.
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : UP;
            // at.y is already floor plus hy, so the puffs start two half-heights above the floor.
            puff(at.add(0, c.hy, 0), out.scale(0.026).add(0, 0.02, 0), 16 + rnd.nextInt(9),
                    (float) (span() * 0.12), 0.018f, MIST, 0.16f, 0.0014f, 0.94f);
        }
    }

    // ===================================================================================
    // Core rendering
    // ===================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skips all geometry once the effect has almost faded.
        if (fade <= 0.03f) {
            return;
        }
        drawFront(buffer, cam, camLeft, camUp, t);
        drawGlacier(buffer, cam, t);
        drawBore(buffer, cam, t);
        drawShock(buffer, cam, t);
        drawChunks(buffer, cam, t);
    }

    /** The freezing front: pale sheets that subside as the slabs rise, with shard teeth on the advancing edge. */
    private void drawFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The front vanishes only after the glacier has fully dropped.
        if (front <= 0.01f || drop >= 1f) {
            return;
        }
        // Eases from 1 down to 0.45 across the rise window. Before frontEnd the input is negative,
        // so the factor stays at 1.
        float settled = 1f - 0.55f * ease((t - frontEnd) / (float) Math.max(1, riseEnd - frontEnd));
        float hold = fade * (front < 1f ? 1f : settled);
        double reached = frontLength * front;
        float wide = (float) (span() * FRONT_WIDTH);

        for (int i = 0; i < PLATES; i++) {
            // Plates sit at the midpoints of 16 equal steps along the distance covered so far.
            double along = reached * ((i + 0.5) / PLATES);
            Vec3 at = groundAt(frontFrom.x + frontRun.x * along, frontFrom.z + frontRun.z * along);
            float k = (float) (along / Math.max(0.01, frontLength));
            // Near the caster the radius is 0.45 of the front's width. The argument to sin is
            // capped at 1 (0.75π radians), so from k of about 0.87 onward it holds at 0.45 +
            // 0.75*0.707 ≈ 0.98.
            float r = wide * (0.45f + 0.75f * (float) Math.sin(Math.min(1, k * 1.15) * Math.PI * 0.75));
            FxGeometry.disc(buffer, cam, at.add(0, 0.04, 0), UP, r, 12, RIME, DEEP, 0.30f * hold, 0f);
            FxGeometry.ringDir(buffer, cam, at.x, at.y + 0.05, at.z, UP, r * 0.92f, r * 0.14f, CORE,
                    0.26f * hold, 14);
        }

        // Crest teeth rear up around the advancing edge.
        if (front < 1f) {
            Vec3 edge = groundAt(frontFrom.x + frontRun.x * reached, frontFrom.z + frontRun.z * reached);
            Vec3 across = new Vec3(-frontRun.z, 0, frontRun.x);
            for (int i = 0; i < TEETH; i++) {
                // Seven teeth are spread evenly from -wide to +wide across the edge.
                double side = ((i / (TEETH - 1.0)) - 0.5) * 2.0 * wide;
                Vec3 base = groundAt(edge.x + across.x * side, edge.z + across.z * side);
                // The center tooth reaches 0.36 spans; the outer ones reach 0.16 + 0.2*cos(1.4) ≈
                // 0.19.
                double h = span() * (0.16 + 0.20 * Math.cos(side / Math.max(0.01, wide) * 1.4));
                // Each tip leans 0.1 spans forward along the run.
                Vec3 tip = base.add(frontRun.scale(span() * 0.10)).add(0, h, 0);
                FxGeometry.spike(buffer, cam, camLeft, camUp, base, tip, (float) (span() * 0.05), DEEP, CORE,
                        0.65f * fade);
            }
        }
    }

    /** The glacier: standing slabs that thicken into a wall, then the full crust after the slam. */
    private void drawGlacier(VertexConsumer buffer, Vec3 cam, float t) {
        if (rise <= 0.01f) {
            return;
        }
        // Slabs are drawn until drop reaches 1; after that only the crust remains.
        if (drop < 1f) {
            Vec3 middle = pit();
            // ---- Slabs ----
            for (Slab s : slabs) {
                double up = slabRise(s, t);
                if (up <= 0.02) {
                    continue;
                }
                Vec3 base = slabRoot(s);
                Vec3 inward = middle.subtract(base);
                inward = new Vec3(inward.x, 0, inward.z);
                // If a slab root sits right at the pit, UP is used as the fallback direction.
                inward = inward.lengthSqr() > 1.0E-6 ? inward.normalize() : UP;
                Vec3 tip = base.add(0, up, 0).add(inward.scale(up * s.lean));
                float w = (float) (span() * 0.32 * s.girthF);
                // Opacity dims toward 0.5 as the glacier drops.
                float a = fade * (0.80f - 0.30f * drop);
                // The dark outer shard is rooted 0.1 spans below the ground. The paler inner shard
                // is about half as wide, and its tip is pulled back by 35% of the lean.
                FxGeometry.shard(buffer, cam, base.subtract(0, span() * 0.1, 0), tip, w, s.roll, SHADOW, CORE,
                        0.72f * a);
                FxGeometry.shard(buffer, cam, base, tip.subtract(inward.scale(up * s.lean * 0.35)), w * 0.55f,
                        s.roll, DEEP, RIME, 0.60f * a);
                FxGeometry.ringDir(buffer, cam, base.x, base.y + 0.05, base.z, UP, w * 1.5f, w * 0.45f, RIME,
                        0.36f * a, 14);
            }
        }
        // ---- Post-slam: the crust holds, then fades ----
        if (crust > 0.05f && t >= slamAt) {
            for (int i = 0; i < CRUST; i++) {
                double ang = Math.PI * 2 / CRUST * i;
                // The three radii 0.6325, 0.7925 and 0.9525 spans cycle by i % 3.
                double out = span() * (0.6325 + (i % 3) * 0.16);
                Vec3 base = groundAt(targetCenter.x + Math.cos(ang) * out, targetCenter.z + Math.sin(ang) * out);
                // (i*7) % 5 staggers the heights from 0.14 to 0.22 spans, and they sink as the
                // crust fades.
                double h = span() * (0.14 + 0.10 * ((i * 7) % 5) / 5.0) * crust;
                // Each tip leans outward by a quarter of its height.
                Vec3 tip = base.add(Math.cos(ang) * h * 0.25, h, Math.sin(ang) * h * 0.25);
                FxGeometry.shard(buffer, cam, base, tip, (float) (span() * 0.055), stubRoll(i), DEEP, CORE,
                        0.70f * crust * fade);
            }
        }
    }

    private Vec3 stubRoll(int i) {
        // Stubs reuse the slab rolls, wrapping at nine.
        return slabs[i % SLABS].roll;
    }

    /** The bore: an ice column rising over the pit until it drops away. */
    private void drawBore(VertexConsumer buffer, Vec3 cam, float t) {
        if (rise <= 0.02f || drop >= 1f) {
            return;
        }
        Vec3 base = pit();
        // The bore rises with eased rise and keeps 5% of its height at full drop.
        double h = glacierHeight() * ease(rise) * (1f - 0.95f * drop);
        if (h <= 0.05) {
            return;
        }
        float r = (float) (span() * BORE_GIRTH * 0.5);
        float a = fade * (0.34f - 0.20f * drop);
        Vec3 top = base.add(0, h, 0), mid = base.add(0, h * 0.55, 0);
        // The column tapers from 1.15r at the base to r at 55% of its height, then to 0.35r at the
        // top.
        FxGeometry.cylinder(buffer, cam, base, mid, r * 1.15f, r, 16, SHADOW, ICE, 0.30f * a, 0.55f * a);
        FxGeometry.cylinder(buffer, cam, mid, top, r, r * 0.35f, 16, ICE, CORE, 0.55f * a, 0.25f * a);
        FxGeometry.disc(buffer, cam, top, UP, r * 0.45f, 12, CORE, ICE, 0.45f * a, 0f);
        // Cold arcs racing round the rim.
        double turn = t * 0.05;
        // The two arcs turn in opposite directions at 0.05 radians per tick, sweeping 1.4π and
        // 1.2π radians.
        FxGeometry.ringArcDir(buffer, cam, base.x, base.y + h * 0.35, base.z, UP, r * 1.2f, r * 0.14f, turn,
                turn + Math.PI * 1.4, RIME, 0.45f * a, 20);
        FxGeometry.ringArcDir(buffer, cam, base.x, base.y + h * 0.72, base.z, UP, r * 0.95f, r * 0.12f, -turn,
                -turn + Math.PI * 1.2, CORE, 0.4f * a, 18);
    }

    /** The crush lands: a flat cold shockwave plus the target's rime flash. */
    private void drawShock(VertexConsumer buffer, Vec3 cam, float t) {
        float since = t - slamAt;
        // The shockwave shows for 16 ticks after the slam, measured in render time.
        if (since < 0 || since > RING_TICKS) {
            return;
        }
        float k = since / (float) RING_TICKS;
        float left = 1f - k;
        // The ring eases out from 0.6 to 6.0 target spans.
        double r = span() * (0.6 + 5.4 * ease(k));
        // Each spoke disc shrinks from 0.4 spans wide down to 0.1.
        float w = (float) (span() * 0.30 * left + span() * 0.1);
        for (int i = 0; i < RING_SPOKES; i++) {
            double ang = Math.PI * 2 / RING_SPOKES * i;
            double x = targetCenter.x + Math.cos(ang) * r;
            double z = targetCenter.z + Math.sin(ang) * r;
            Vec3 at = groundAt(x, z);
            FxGeometry.disc(buffer, cam, at.add(0, 0.05, 0), UP, w, 8, CORE, DEEP, 0.55f * left * fade, 0f);
        }
        if (flash > 0.03f) {
            Vec3 c = victimShell().getCenter();
            // Latitudes of ±1.57 radians cover the full sphere, whose radius grows by 0.5 spans
            // per tick after the slam.
            FxGeometry.sphereBand(buffer, cam, c, UP, (float) (span() * (0.9 + 0.5 * since)), -1.57f, 1.57f, 3, 16,
                    CORE, ICE, 0.4f * flash * fade, 0.18f * flash * fade);
        }
    }

    /** Chunk rendering: ice boulders and shards tumbling over the floor. */
    private void drawChunks(VertexConsumer buffer, Vec3 cam, float t) {
        if (chunks.isEmpty()) {
            return;
        }
        // The fraction of the current tick used to blend each chunk between prev and pos.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Chunk c : chunks) {
            float left = 1f - c.age / (float) c.life;
            // Opacity stays full until under 1/2.4 (about 42%) of life remains, then falls
            // linearly to zero.
            float a = Math.min(1f, left * 2.4f) * 0.85f * fade;
            Vec3 at = c.prev.lerp(c.pos, partial);
            if (c.splinter) {
                // Moving splinters point along their velocity at double length; resting ones stand
                // upright.
                Vec3 heading = (c.resting ? UP : (c.vel.lengthSqr() > 1.0E-6 ? c.vel.normalize() : UP));
                Vec3 tip = at.add(heading.scale(c.resting ? c.hy * 1.6 : c.hy * 3.2));
                FxGeometry.shard(buffer, cam, at, tip, c.hx, c.roll, c.resting ? DEEP : ICE, CORE, a * 0.85f);
            } else {
                FxGeometry.boulder(buffer, cam, at, c.hx, c.hy, c.hz, 0.3f, c.seed, c.yaw, ICE, SHADOW, a);
            }
        }
    }

    // ===================================================================================
    // Dark renderer: ground haze.
    // ===================================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fog is drawn only while haze remains above 0.04.
        if (fade <= 0.03f || haze <= 0.04f) {
            return;
        }
        Vec3 under = pit();
        float r = (float) (span() * 0.9);
        FxGeometry.disc(fog, cam, under.add(0, 0.03, 0), UP, r, 20, MIST, GRIT, 0.26f * haze * fade, 0f);
        FxGeometry.ringDir(fog, cam, under.x, under.y + 0.04, under.z, UP, r * 0.85f, r * 0.2f, GRIT,
                0.2f * haze * fade, 20);
        // Haze patches drifting round the pit.
        float patch = (float) (span() * 0.7);
        // Twelve patches on every other spoke orbit at 0.01 radians per tick, spreading from 1.4
        // to 3.0 spans as haze grows.
        for (int i = 0; i < RING_SPOKES; i += 2) {
            double ang = Math.PI * 2 / RING_SPOKES * i + t * 0.01;
            double out = span() * (1.4 + 1.6 * haze);
            Vec3 at = groundAt(targetCenter.x + Math.cos(ang) * out, targetCenter.z + Math.sin(ang) * out);
            FxGeometry.disc(fog, cam, at.add(0, 0.03, 0), UP, patch, 10, MIST, GRIT, 0.18f * haze * fade, 0f);
        }
    }
}
