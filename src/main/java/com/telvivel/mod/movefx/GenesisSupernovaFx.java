package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * GENESIS SUPERNOVA.
 *
 * A star is seeded ahead of the caster, collapses into a spinning disc, is
 * carried onto the target and detonates there, leaving polar jets, a shock
 * ring running over the ground, falling cinders and a lattice of ground
 * stars around the blast point.
 *
 * The acts run on a nominal 108-tick clock scaled to the effect's duration:
 *
 *   1. SEED      strands of motes drawn in toward a growing core.
 *   2. COLLAPSE  the core grows a disc, motes spiral into it, a bell per
 *                quarter of its growth.
 *   3. CARRY     the disc eases from the hold point onto the impact point
 *                while the target is pressed.
 *   4. NOVA      the detonation: strike, flash, cinders and the lattice.
 *   5. AFTER     jets fade, the shock ring runs out, lattice stations light.
 */
final class GenesisSupernovaFx extends AbstractMoveFx {

    // Palette.
    private static final int CORE = 0xFFFFF4FF;       // white-hot core
    private static final int PINK = 0xFFFF9BDE;      // disc + lattice body
    private static final int MAGENTA = 0xFFE24BFF;   // bloom ring
    private static final int VIOLET = 0xFF8A3BFF;    // mote fade colour
    private static final int DEEP = 0xFF4A1F8C;      // disc rim
    private static final int EMBER = 0xFFFFC2EE;     // cinder sparks
    private static final int COOLED = 0xFF6B3A8C;    // settled ash
    private static final int VOID_DARK = 0xFF150A26; // dark haze
    private static final int HAZE = 0xFF2A1440;      // smoke + shadow

    // Nominal act clock, scaled to the actual duration by beat().
    private static final int NOMINAL = 108;
    private static final int SEED = 16;
    private static final int COLLAPSE = 40;
    private static final int NOVA = 62;
    private static final int JETS = 84;
    private static final int TERRAIN = 104;

    private static final double CORE_R = 0.52;
    private static final double DISC_R = 2.4;
    private static final double DISC_THICK = 0.06;
    private static final double HOLD_OUT = 0.6;
    private static final double HOLD_UP = 0.18;
    private static final int STRANDS = 10;
    private static final double INFALL_REACH = 5.6;
    private static final int HOOPS = 3;
    private static final int STREAMERS = 5;
    private static final double BLAST_R = 1.7;
    private static final double JET_LEN = 6.4;
    private static final double JET_R = 0.42;
    private static final int JET_COLLARS = 5;
    private static final int SHOCK_SIDES = 30;
    private static final double SHOCK_SPEED = 0.42;
    private static final int LATTICE_RINGS = 3;
    private static final int LATTICE_SPOKES = 12;
    private static final double LATTICE_STEP = 1.05;
    private static final int LATTICE_GAP = 6;
    private static final int CINDERS = 34;
    private static final double CINDER_FALL = 0.03;
    private static final double CINDER_DRAG = 0.979;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** One strand of the gathering: a direction on the sphere plus its own
     *  per-strand variation. */
    private static final class Strand {
        Vec3 out;         // unit direction from the centre outwards

        double phase;     // animation offset along the strand
        double pace;      // own tempo
        double tilt;      // angle offset of the strand's swirl

        float gauge;      // own thickness

        int shade;        // pink or magenta
    }

    /** One ember thrown by the blast. */
    private static final class Cinder {
        Vec3 pos, prev, vel, roll;

        float len;

        float wide;

        /** Cached ground height under the cinder; NaN until sampled. */
        double floor = Double.NaN;
        boolean resting;
        int age, life;
        int shade;
    }

    /** One station of the afterglow lattice and the station it hangs from. */
    private static final class Node {
        Vec3 at;
        Node inner;  // the station at ring-1

        int ring;
        int litAt;    // tick it lights

        double turn;  // its azimuth around the hub
    }

    private final Strand[] strands = new Strand[STRANDS];
    private final List<Cinder> cinders = new ArrayList<>();
    private final List<Node> nodes = new ArrayList<>();

    // Act boundaries, scaled from the nominal clock and clamped to stay
    // in order.
    private final int seedEnd;
    private final int collapseEnd;
    private final int novaAt;
    private final int jetEnd;
    private final int seedWorldEnd;

    // Disc axis, leaning along the lane.
    private final Vec3 axis;

    private final Vec3 lane;     // horizontal look direction

    private double reachNow;
    private Vec3 blast;    // frozen at detonation
    private float seedK, discK, carryK, flash, jetK, shockR, terrainK;
    private float spin;
    private int chimes;    // disc growth bells rung so far
    private int written;   // lattice bells rung so far
    private boolean fired;

    GenesisSupernovaFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Horizontal look direction; +X when looking straight up or down.
        Vec3 flat = new Vec3(this.dir.x, 0, this.dir.z);

        this.lane = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);

        this.axis = new Vec3(lane.x * 0.34, 0.90, lane.z * 0.34).normalize();

        // Act boundaries are pushed apart so each act lasts at least a few ticks even on short
        // durations, e.g. duration 20 gives seedEnd 3, collapseEnd 9, novaAt 13, jetEnd 19,
        // seedWorldEnd 23.
        this.seedEnd = Math.max(2, beat(SEED));
        this.collapseEnd = Math.max(seedEnd + 6, beat(COLLAPSE));
        // The nova is held at least ten ticks before the end so the after act has room, but never
        // earlier than four ticks past the collapse; on very short durations the lower bound wins.
        this.novaAt = Math.max(collapseEnd + 4, Math.min(duration - 10, beat(NOVA)));
        this.jetEnd = Math.max(novaAt + 6, beat(JETS));
        // This end may pass the duration when the earlier floors stack up, so terrainK can still
        // be short of 1 when the effect ends.
        this.seedWorldEnd = Math.max(jetEnd + 4, Math.min(duration, beat(TERRAIN)));

        buildStrands();
    }

    /** A tick on the nominal clock, scaled to this effect's duration. */
    private int beat(int authored) { return Math.max(1, Math.round(authored * duration / (float) NOMINAL)); }

    private void buildStrands() {
        // Fibonacci sphere directions, kept off the poles.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        int n = STRANDS;
        for (int i = 0; i < n; i++) {
            // y runs from 0.85 down to -0.85 across the strands, so no strand points straight up
            // or down; with 10 strands the step is 1.7/9.
            double y = 1.0 - (i / (double) (n - 1)) * 1.7 - 0.15;
            double r = Math.sqrt(Math.max(0, 1.0 - y * y));
            double theta = golden * i;
            Strand s = new Strand();
            s.out = new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r).normalize();
            s.phase = rnd.nextDouble() * Math.PI * 2;
            s.pace = 0.7 + rnd.nextDouble() * 0.7;
            s.tilt = (rnd.nextDouble() - 0.5) * 1.3;
            s.gauge = 0.7f + rnd.nextFloat() * 0.6f;
            // Every third strand (0, 3, 6, 9) is pink, the rest magenta.
            s.shade = i % 3 == 0 ? PINK : MAGENTA;
            strands[i] = s;
        }
    }

    /**
     * The caster's size: the largest extent of its posed box, or of a
     * stand-in box around the source point when no pose is captured.
     */
    private double measureReach() {
        AABB posed = posedUserBox();
        AABB box = posed != null ? posed : casterStand();
        // Floored at 0.10 so every size derived from reach stays visible when the box is
        // degenerate.
        return Math.max(0.10,
                Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize())));
    }

    /** Stand-in box around the source point. */
    private AABB casterStand() {
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Reach cached this tick, or measured fresh before the first tick. */
    private double reach() {
        // reachNow is zero until the first tick, so calls made before it (such as from the
        // constructor) measure directly.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Half-width of the victim — the blast must at least cover THEM. */
    private double victimHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        // At least 0.3 so a tiny or zero-width target still gets a blast of usable size.
        return Math.max(0.3, Math.max(box.getXsize(), box.getZsize()) * 0.5);
    }

    /**
     * Centre of the caster: its posed box, else its drawn box, else the
     * source point.
     */
    private Vec3 chest() {
        AABB posed = posedUserBox();
        if (posed != null) return posed.getCenter();

        Entity user = userEntity();
        return user != null ? drawnBox(user).getCenter() : source;
    }

    /**
     * Where the gathered star sits: ahead of the caster's chest along the
     * lane, clear of the core, and slightly raised.
     */
    private Vec3 hold() {
        double stand = reach();

        // The hold point moves with the core radius, so the star is pushed further out as it grows
        // and never overlaps the chest.
        return chest().add(lane.scale(stand * HOLD_OUT + coreRadius() * 1.1))
                .add(0, stand * HOLD_UP, 0);
    }

    /**
     * Where the star IS at tick `t`: held through the collapse, then eased
     * toward the blast point, arriving there at the nova.
     */
    private Vec3 starAt(float t) {
        if (t <= collapseEnd) return hold();
        if (t >= novaAt) return blastAt();

        // Divisor floored at 1 so equal boundaries cannot divide by zero.
        float k = (t - collapseEnd) / Math.max(1, novaAt - collapseEnd);

        k = Math.max(0f, Math.min(1f, k));

        // Squared progress starts slow and ends fast, so the star lands on the blast point at full
        // speed at novaAt.
        return hold().lerp(blastAt(), k * k); // ease-in: it only quickens
    }

    /** Where the blast is — the lattice and the shockwave hang from here. */
    private Vec3 blastAt() {
        // Before detonation this follows the live impact point; novaAct freezes it so later acts
        // stay put if the target moves.
        return blast != null ? blast : impactPoint;
    }

    private float coreRadius() {
        // The core starts at a fifth of full size and grows a further quarter as the disc forms;
        // e.g. reach 2 gives 0.208 at seedK 0 and 1.04 at seedK 1, discK 1.
        return (float) (reach() * CORE_R * (0.2 + 0.8 * ease(seedK)) * (0.75 + 0.25 * discK));
    }

    private float discRadius() {
        // Zero until discK rises, so drawing and mote spawning on the rim collapse to the centre
        // before the collapse act.
        return (float) (reach() * DISC_R * ease(discK));
    }

    /** Size of the blast, scaled off the caster but always covering the
     *  victim. */
    private float blastRadius() {
        // The 2.3 factor on the victim's half-width keeps a large target inside the blast even
        // when the caster is small.
        return (float) Math.max(reach() * BLAST_R, victimHalf() * 2.3);
    }

    private static float ease(float k) {
        float c = Math.max(0f, Math.min(1f, k));
        // Smoothstep on a clamped input: flat at 0 and 1, so inputs outside 0..1 do not overshoot.
        return c * c * (3 - 2 * c);
    }

    /** Two unit vectors spanning the plane perpendicular to the axis. */
    private Vec3[] plane() {
        Vec3 u = axis.cross(lane);

        // Falls back to other references when the axis is parallel to the lane; the axis always
        // has y 0.90 before normalising, so the first cross product is rarely degenerate.
        if (u.lengthSqr() < 1e-8) u = axis.cross(UP);
        if (u.lengthSqr() < 1e-8) u = axis.cross(new Vec3(1, 0, 0));

        u = u.normalize();

        return new Vec3[]{u, axis.cross(u).normalize()};
    }

    /** A point at (angle, radius) on the disc's face around centre `c`. */
    private Vec3 onDisc(Vec3 c, double angle, double radius) {
        Vec3[] f = plane();

        return c.add(f[0].scale(Math.cos(angle) * radius)).add(f[1].scale(Math.sin(angle) * radius));
    }

    @Override
    protected void onTick() {
        // Reach is measured once per tick and cached; every later reach() call this tick uses this
        // value.
        reachNow = measureReach();

        // Spin builds from 0.09 to 0.25 per tick as the disc grows.
        spin += 0.09f + 0.16f * discK;

        // Age counts from 1, so the opening chord plays once, on the first tick.
        if (age == 1) openAct();

        if (age <= seedEnd) seedAct();

        if (age > seedEnd && age <= collapseEnd) collapseAct();

        if (age > collapseEnd && age < novaAt) carryAct();

        // The nova fires on exactly one tick; if age ever skipped novaAt, fired and blast would
        // never be set and the lattice never laid.
        if (age == novaAt) novaAct();

        if (age > novaAt) afterAct();

        // Flash decays by 18% per tick after the detonation sets it to 1.
        flash *= 0.82f;

        // Cinders are advanced every tick, outside the act checks, so they keep falling after the
        // acts end.
        advanceCinders();
    }

    /** Opening chord at the hold point. */
    private void openAct() {
        Vec3 c = hold();

        sound(c, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.55f);
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.75f, 0.62f);
        sound(c, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55f, 1.4f);

        traumaNear(0.12f, 34);
    }

    // ── act 1: seeding ──────────────────────────────────────────────────

    private void seedAct() {
        // seedEnd is at least 2, so this never divides by zero.
        seedK = Math.min(1f, age / (float) seedEnd);

        gatherSelf(0.35f + 0.45f * seedK);

        Vec3 c = hold();

        // Motes drawn in along the strands toward the seed.
        for (int k = 0; k < 5; k++) {
            Strand s = strands[rnd.nextInt(strands.length)];
            Vec3 a = c.add(s.out.scale(reach() * INFALL_REACH * (0.45 + rnd.nextDouble() * 0.55)));
            Vec3 v = c.subtract(a);

            double d = v.length();

            // A mote spawned on the centre gets an upward direction rather than a NaN from
            // normalising a zero vector.
            v = d > 1e-4 ? v.scale(1 / d) : UP;

            mote(a, v.scale(0.10 + rnd.nextDouble() * 0.09).add(jitter(0.012)),
                    10 + rnd.nextInt(6), (float) (reach() * 0.048), s.shade, VIOLET,
                    0f, 0.96f);
        }

        // A rising bell every five ticks.
        if (age % 5 == 0) {
            sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.26f, 1.05f + seedK * 0.75f);
        }
    }

    // ── act 2: the dying-star disc ──────────────────────────────────────

    private void collapseAct() {
        seedK = 1f;

        // Progress through the collapse act, 0 at seedEnd and 1 at collapseEnd.
        discK = Math.min(1f, (age - seedEnd) / (float) Math.max(1, collapseEnd - seedEnd));

        gatherSelf(0.8f + 0.2f * discK);

        Vec3 c = hold();
        double r = discRadius();

        // Motes falling into the disc from its rim, with a sideways push so
        // the collapse reads as spinning.
        for (int k = 0; k < 4; k++) {
            double theta = rnd.nextDouble() * Math.PI * 2;
            // Spawns just inside to well beyond the rim, spread a little along the axis so the
            // infall is not one flat sheet.
            Vec3 a = onDisc(c, theta, r * (0.95 + rnd.nextDouble() * 0.45))
                    .add(axis.scale((rnd.nextDouble() - 0.5) * r * DISC_THICK * 4));
            Vec3 v = c.subtract(a);

            double d = v.length();

            v = d > 1e-4 ? v.scale(1 / d) : UP;

            // Cross with the axis gives the tangent around the disc; adding it to the inward pull
            // makes the motes spiral.
            Vec3 round = axis.cross(v);

            round = round.lengthSqr() > 1e-6 ? round.normalize() : UP;

            mote(a, v.scale(0.075 + rnd.nextDouble() * 0.055).add(round.scale(0.055)),
                    11 + rnd.nextInt(6), (float) (reach() * 0.042), PINK, MAGENTA,
                    0f, 0.96f);
        }

        // Plays once, on the first collapse tick.
        if (age == seedEnd + 1) {
            sound(c, SoundEvents.CONDUIT_AMBIENT, 0.5f, 1.5f);
        }

        // A bell each time the disc grows another quarter.
        int step = Math.round(discK * 4);

        // Only grows, so each quarter rings at most once; a jump of several quarters in one tick
        // rings only the highest.
        if (step > chimes) {
            chimes = step;

            sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.42f, 0.80f + step * 0.22f);
        }
    }

    // ── act 3: the carry ────────────────────────────────────────────────

    private void carryAct() {
        discK = 1f;

        carryK = (age - collapseEnd) / (float) Math.max(1, novaAt - collapseEnd);

        pressTarget(0.35f + 0.85f * carryK);

        if (age == collapseEnd + 1) {
            Vec3 c = hold();

            sound(c, SoundEvents.WARDEN_SONIC_CHARGE, 0.85f, 1.25f);
            sound(c, SoundEvents.ENDER_EYE_DEATH, 0.6f, 0.7f);
        }

        // Age is passed as the partial tick, so motes spawn where the star sits at the start of
        // this tick.
        Vec3 c = starAt(age);

        // Motes streaming back off the disc rim as it travels.
        for (int k = 0; k < 3; k++) {
            double theta = rnd.nextDouble() * Math.PI * 2;
            Vec3 a = onDisc(c, theta, discRadius() * (0.8 + rnd.nextDouble() * 0.3));

            mote(a, lane.scale(-(0.05 + rnd.nextDouble() * 0.06)).add(jitter(0.03)),
                    12 + rnd.nextInt(8), (float) (reach() * 0.040), MAGENTA, VIOLET,
                    0f, 0.94f);
        }

        // Motes pulled off the target toward the star.
        for (int k = 0; k < 2; k++) {
            Vec3 a = onTargetBody();
            Vec3 v = c.subtract(a);
            double d = v.length();

            // Skips a point on the star itself, which would divide by zero below.
            if (d < 1e-4) continue;

            // Dividing by d gives a speed of 0.055 toward the star whatever the distance.
            mote(a, v.scale(0.055 / d), 9 + rnd.nextInt(5), (float) (victimHalf() * 0.10),
                    CORE, PINK, 0f, 0.97f);
        }

        if (age % 4 == 0) {
            sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.34f, 0.62f + carryK * 0.55f);
        }
    }

    // ── act 4: the detonation ───────────────────────────────────────────

    private void novaAct() {
        fired = true;
        // Freezing the blast point here makes every later blastAt() ignore further target
        // movement.
        blast = impactPoint;

        carryK = 1f;
        flash = 1f;
        jetK = 1f;
        // The shock ring starts at 35% of the blast radius rather than zero, so it is visible at
        // once.
        shockR = blastRadius() * 0.35f;

        strikeTarget(2.2f, React.KNOCKDOWN);
        traumaNear(1f, 46);

        Vec3 c = blastAt();

        sound(c, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.62f);
        sound(c, SoundEvents.WARDEN_SONIC_BOOM, 1f, 1.15f);
        sound(c, SoundEvents.ELDER_GUARDIAN_CURSE, 0.85f, 1.3f);
        sound(c, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 0.68f);

        float r = blastRadius();

        // Burst of motes off the blast shell.
        for (int k = 0; k < 26; k++) {
            Vec3 out = jitter(1.0);

            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;

            mote(c.add(out.scale(r * 0.30)), out.scale(0.14 + rnd.nextDouble() * 0.18),
                    16 + rnd.nextInt(12), (float) (r * 0.055), CORE, PINK, 0f, 0.95f);
        }

        // Motes thrown along both poles of the axis.
        for (int k = 0; k < 18; k++) {
            // Even and odd indices alternate poles, nine motes each way.
            int pole = k % 2 == 0 ? 1 : -1;
            Vec3 out = axis.scale(pole).add(jitter(0.2));
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;

            mote(c, out.scale(0.26 + rnd.nextDouble() * 0.22), 18 + rnd.nextInt(14),
                    (float) (r * 0.05), CORE, MAGENTA, 0f, 0.97f);
        }

        // Cinders thrown outward and upward, then left to fall and settle.
        for (int k = 0; k < CINDERS; k++) {
            Vec3 out = jitter(1.0);

            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;

            Cinder c2 = new Cinder();

            c2.pos = c.add(out.scale(r * 0.25));
            // prev equals pos at spawn so the first interpolated frame does not streak from the
            // origin.
            c2.prev = c2.pos;

            c2.vel = out.scale(0.13 + rnd.nextDouble() * 0.20)
                    .add(0, 0.07 + rnd.nextDouble() * 0.10, 0);

            c2.len = (float) (r * (0.10 + rnd.nextDouble() * 0.16));
            c2.wide = (float) (r * (0.022 + rnd.nextDouble() * 0.028));

            Vec3 roll = jitter(1.0);

            c2.roll = roll.lengthSqr() > 1e-6 ? roll.normalize() : UP;

            c2.life = 62 + rnd.nextInt(34);
            // Every third cinder burns white-hot, the rest ember pink.
            c2.shade = k % 3 == 0 ? CORE : EMBER;

            cinders.add(c2);
        }

        // Haze puffs around the blast.
        for (int k = 0; k < 8; k++) {
            Vec3 out = jitter(1.0);

            puff(c.add(jitter(r * 0.50)), out.scale(0.05).add(0, 0.02, 0),
                    28 + rnd.nextInt(16), (float) (r * 0.36), 0.045f,
                    HAZE, 0.26f, 0.0016f, 0.94f);
        }

        // Must come after blast is frozen so the lattice is laid under the detonation point.
        layLattice();
    }

    // ── act 5: the world it leaves behind ───────────────────────────────

    private void afterAct() {
        // Jets fade linearly from novaAt to jetEnd; denominator floored at 1.
        jetK = Math.max(0f, 1f - (age - novaAt) / (float) Math.max(1, jetEnd - novaAt));

        // The shock ring keeps expanding, slowing as the jets fade.
        shockR += (float) (blastRadius() * SHOCK_SPEED * Math.max(0.15f, jetK));

        // Terrain progress runs from 0 at novaAt to 1 at seedWorldEnd.
        terrainK = Math.min(1f, (age - novaAt) / (float) Math.max(1, seedWorldEnd - novaAt));

        Vec3 c = blastAt();

        if (jetK > 0.05f) {
            // A trickle of motes out along both jets.
            for (int k = 0; k < 2; k++) {
                int pole = rnd.nextBoolean() ? 1 : -1;
                Vec3 out = axis.scale(pole).add(jitter(0.16));

                out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;

                mote(c.add(out.scale(reach() * 0.40)), out.scale(0.18 + rnd.nextDouble() * 0.16),
                        14 + rnd.nextInt(10), (float) (reach() * 0.045), CORE, VIOLET,
                        0f, 0.96f);
            }

            if (age % 5 == 0) {
                sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f * jetK, 0.62f + jetK * 0.30f);
            }
        }

        lightLattice();

        // Once the terrain act is over, stray motes rise from the stations.
        if (age >= seedWorldEnd && rnd.nextInt(3) == 0) {
            // Falls back to the ground under the blast if no station exists.
            Vec3 pick = nodes.isEmpty() ? groundAt(c.x, c.z)
                    : nodes.get(rnd.nextInt(nodes.size())).at;

            mote(pick.add(0, 0.05, 0), new Vec3(0, 0.026 + rnd.nextDouble() * 0.020, 0)
                    .add(jitter(0.01)), 18 + rnd.nextInt(12),
                    (float) (reach() * 0.032), PINK, VIOLET, 0f, 0.97f);
        }
    }

    /** Lay the lattice once on the ground under the blast: a hub and three
     *  rings of twelve stations. */
    private void layLattice() {
        // Ring spacing is the larger of 1.05 blast radii and 1.6 victim half-widths, so outer
        // rings clear a wide target.
        double step = Math.max(blastRadius() * LATTICE_STEP, victimHalf() * 1.6);
        int rings = LATTICE_RINGS;

        Vec3 centre = blastAt();
        Vec3 hub = groundAt(centre.x, centre.z);

        Node herald = new Node();
        herald.at = hub;
        herald.ring = 0;
        // The hub lights at the nova itself; lightLattice skips ring 0, so it has no bell or
        // motes.
        herald.litAt = novaAt;
        herald.turn = 0;

        nodes.add(herald);

        for (int r = 1; r <= rings; r++) {
            double rr = step * r;
            int spokes = LATTICE_SPOKES;

            for (int i = 0; i < spokes; i++) {
                // Even rings are turned half a spoke (15°) so stations alternate between rings.
                double turn = (Math.PI * 2 / spokes) * i + (r % 2 == 0 ? Math.PI / 12 : 0);
                double x = hub.x + Math.cos(turn) * rr;
                double z = hub.z + Math.sin(turn) * rr;

                Node n = new Node();

                n.at = groundAt(x, z);
                n.ring = r;
                // Rings light out from the blast, each a beat later, and
                // within a ring the spokes light with a small stagger so it
                // reads as growing rather than switching on.
                n.litAt = novaAt + r * LATTICE_GAP + (i % 3);
                n.turn = turn;

                nodes.add(n);
            }
        }

        // Done after all rings exist so innerOf can search the complete previous ring.
        for (Node n : nodes) n.inner = innerOf(n);
    }

    /** Light the stations that come due this tick, with a bell for each of
     *  the first eight. */
    private void lightLattice() {
        for (Node n : nodes) {
            // Exact match on age: a station lights on one tick only.
            if (n.ring == 0 || n.litAt != age) continue;

            // Caps the lattice bells at eight across the whole effect, however many stations come
            // due.
            if (written < 8) {
                written++;

                sound(n.at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.24f, 1.20f + n.ring * 0.22f);
            }

            for (int k = 0; k < 3; k++) {
                mote(n.at.add(jitter(0.12)), new Vec3(0, 0.028 + rnd.nextDouble() * 0.024, 0),
                        14 + rnd.nextInt(9), (float) (reach() * 0.030), CORE, MAGENTA, 0f, 0.96f);
            }
        }
    }

    /** Integrate the cinders: they fall under drag, bounce on hard
     *  landings and come to rest on soft ones. */
    private void advanceCinders() {
        Iterator<Cinder> it = cinders.iterator();

        while (it.hasNext()) {
            Cinder c = it.next();

            // prev is updated before moving, including for resting cinders, so interpolation keeps
            // them still.
            c.prev = c.pos;

            if (!c.resting) {
                // Gravity is applied before drag; e.g. a still cinder reaches -0.0294 after one
                // tick.
                c.vel = c.vel.add(0, -CINDER_FALL, 0).scale(CINDER_DRAG);

                Vec3 next = c.pos.add(c.vel);

                if (c.vel.y < 0) {
                    // Only sample the ground while falling, once per fall.
                    if (Double.isNaN(c.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);

                        // No surface below the next point leaves the floor at negative infinity,
                        // so the cinder falls without landing.
                        c.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }

                    // Rests a half-width above the surface so the shard does not sink into the
                    // ground.
                    double rest = c.floor + c.wide;

                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);

                        // Hard landings bounce and lose most of their speed;
                        // soft ones settle for good.
                        if (c.vel.y < -0.12) {
                            c.vel = new Vec3(c.vel.x * 0.42, -c.vel.y * 0.24, c.vel.z * 0.42);
                            // Re-sample the floor on the next fall.
                            c.floor = Double.NaN;
                        } else {
                            c.resting = true;
                            c.vel = Vec3.ZERO;
                        }
                    }
                }

                c.pos = next;
            }

            // Cinders are removed by age whether resting or not, so the list empties within 95
            // ticks of the nova.
            if (++c.age >= c.life) it.remove();
        }
    }

    // ── rendering ───────────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer tris, Vec3 cam, Vector3f right, Vector3f up,
                              float pt) {
        if (fade <= 0.03f) return;

        // Before detonation the star and disc draw; after, the nova, jets and shock replace them.
        if (!fired) {
            drawInfall(tris, cam, right, up, pt);
            drawDisc(tris, cam, pt);
            drawStar(tris, cam, right, up, pt);
        } else {
            drawNova(tris, cam, right, up, pt);
            drawJets(tris, cam, pt);
            drawShock(tris, cam, right, up);
        }

        drawLattice(tris, cam, right, up, pt);

        drawCinders(tris, cam, pt);
    }

    /** The Fibonacci strands as infall: segmented lines from each
     *  direction in to the star, swirling more as the disc grows. */
    private void drawInfall(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float pt) {
        if (seedK <= 0.02f) return;

        // The partial tick is used as a tick value here, so the interpolated star position is on
        // the act clock.
        Vec3 c = starAt(pt);
        Vec3[] f = plane();

        float alpha = fade * (0.34f + 0.30f * seedK) * (1f - 0.35f * discK);

        for (Strand s : strands) {
            double reach = reach() * INFALL_REACH * (0.55 + 0.45 * seedK);
            // Each strand cycles its swirl offset at its own pace and start phase, wrapping at 1.
            double draw = ((pt * 0.016 * s.pace + s.phase) % 1.0);

            Vec3 last = null;

            for (int k = 0; k <= 7; k++) {
                double e = k / 7.0;
                // Points run from far out (e = 0) in to the core (e = 1).
                double along = reach * (1 - e * e);

                Vec3 out = s.out.scale(along);
                // Swirl around the axis, growing with the disc.
                double rot = s.tilt + draw * Math.PI * 2 + e * 3.1;

                Vec3 swirl = f[0].scale(Math.cos(rot)).add(f[1].scale(Math.sin(rot)))
                        .scale(along * 0.34 * discK);

                Vec3 p = c.add(out).add(swirl);

                if (last != null) {
                    float w = (float) (reach() * 0.030 * s.gauge * (0.35 + 0.65 * e));

                    FxGeometry.segment(v, cam, right, up, last, p, w, s.shade, alpha *
                            (0.35f + 0.65f * (float) e));
                }

                last = p;
            }
        }
    }

    /** The collapsing disc: a solid face with a bright core, hairline rings
     *  and spiral arms turning with it. */
    private void drawDisc(VertexConsumer v, Vec3 cam, float pt) {
        if (discK <= 0.02f) return;

        Vec3 c = starAt(pt);
        float r = discRadius();
        float alpha = fade * (0.30f + 0.26f * discK);

        // The mass itself: a magenta disc with a pink core bloom.
        FxGeometry.disc(v, cam, c, axis, r, 30, MAGENTA, DEEP, alpha, 0f);

        FxGeometry.disc(v, cam, c, axis, r * 0.62f, 26, CORE, PINK, alpha * 1.15f, 0f);

        // Thin concentric rings on the face.
        for (int i = 0; i < 3; i++) {
            float hr = r * (0.55f + 0.22f * i);
            FxGeometry.ringDir(v, cam, c.x, c.y, c.z, axis, hr, r * 0.035f, (i % 2 == 0 ? PINK : MAGENTA),
                    fade * (0.55f - 0.10f * i) * discK, 30);
        }

        // Spiral arms around the rim, turning at spin pace.
        for (int i = 0; i < 5; i++) {
            double phase = spin * 0.10 + i * (Math.PI * 0.4);

            FxGeometry.spiralDir(v, cam, c.x, c.y, c.z, axis, r * 1.02f, r * 0.10f, 1.15f, (float) phase,
                    r * 0.045f, CORE, fade * 0.42f * discK, 26, 1.0f);
        }
    }

    /** The star core: two nested shells and a starburst. */
    private void drawStar(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float pt) {
        if (seedK <= 0.01f) return;

        Vec3 c = starAt(pt);
        float r = coreRadius();

        float alpha = fade * (0.55f + 0.35f * seedK);

        FxGeometry.sphereBand(v, cam, c, axis, r, -1.57f, 1.57f, 3, 18, CORE, PINK,
                alpha, alpha * 0.55f);

        FxGeometry.sphereBand(v, cam, c, axis, r * 1.28f, -1.57f, 1.57f, 2, 14, PINK, MAGENTA,
                alpha * 0.30f, alpha * 0.10f);

        FxGeometry.starBurst(v, cam, right, up, c.x, c.y, c.z, r * (2.2f + 0.5f * discK),
                r * 0.35f, 6, CORE, PINK, fade * 0.34f, pt * 0.05f);
    }

    /** The detonation flash: a fast-blooming shell and a climax ring. */
    private void drawNova(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float pt) {
        if (flash <= 0.02f) return;

        Vec3 c = blastAt();
        // Time since detonation in ticks; the shell grows 30% of the blast radius per tick while
        // the flash decays.
        float since = Math.max(0f, pt - novaAt);
        float r = blastRadius() * (0.55f + since * 0.30f);

        FxGeometry.sphereBand(v, cam, c, axis, r, -1.57f, 1.57f, 3, 20, CORE, PINK,
                0.46f * flash * fade, 0.18f * flash * fade);

        FxGeometry.disc(v, cam, c, axis, r * 1.55f, 28, CORE, MAGENTA, 0.30f * flash * fade, 0f);

        MoveFxDraw.camRing(v, cam, right, up, c, r * 1.30f, r * 0.10f, CORE,
                0.72f * flash * fade, 30);
    }

    /** The polar jets: two columns along the axis with rings climbing
     *  their length. */
    private void drawJets(VertexConsumer v, Vec3 cam, float pt) {
        if (jetK <= 0.03f) return;

        Vec3 c = blastAt();
        float since = Math.max(0f, pt - novaAt);

        // Jets reach full length eight ticks after the nova.
        float len = (float) (reach() * JET_LEN * Math.min(1f, since / 8f));
        float rr = (float) (reach() * JET_R * jetK);

        for (int pole = -1; pole <= 1; pole += 2) {
            Vec3 top = c.add(axis.scale(len * pole));

            FxGeometry.cylinder(v, cam, c, top, rr, rr * 0.22f, 12, CORE, MAGENTA,
                    0.55f * jetK * fade, 0f);

            // A white-hot inner core so it reads as a jet rather than a
            // smokestack.
            FxGeometry.cylinder(v, cam, c, top, rr * 0.42f, rr * 0.08f, 10, CORE, CORE,
                    0.70f * jetK * fade, 0f);

            for (int i = 0; i < JET_COLLARS; i++) {
                // Each of the five collars climbs the jet and wraps back to the base, fading as it
                // rises.
                float e = ((since * 0.09f + i / (float) JET_COLLARS) % 1f);
                Vec3 at = c.add(axis.scale(len * e * pole));

                FxGeometry.ringDir(v, cam, at.x, at.y, at.z, axis, rr * (1.2f + e * 1.8f), rr * 0.16f,
                        PINK, 0.5f * jetK * fade * (1 - e), 22);
            }
        }
    }

    /** The shockwave line, run outward along the ground and held to it. */
    private void drawShock(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up) {
        if (shockR <= 0.1f) return;

        // The ring fades to nothing by 5.5 blast radii.
        float a = Math.max(0f, 1f - shockR / (blastRadius() * 5.5f));

        if (a <= 0.02f) return;

        Vec3 c = blastAt();
        float gauge = (float) (blastRadius() * 0.10 * a);

        Vec3 last = shockPoint(c, 0, shockR);

        for (int i = 1; i <= SHOCK_SIDES; i++) {
            double t = (Math.PI * 2 / SHOCK_SIDES) * i;
            Vec3 p = shockPoint(c, t, shockR);

            FxGeometry.segment(v, cam, right, up, last, p, gauge, MAGENTA, 0.60f * a * fade);

            FxGeometry.segment(v, cam, right, up, last, p, gauge * 0.4f, CORE, 0.50f * a * fade);

            last = p;
        }
    }

    private Vec3 shockPoint(Vec3 c, double theta, double r) {
        double x = c.x + Math.cos(theta) * r;
        double z = c.z + Math.sin(theta) * r;
        // Ground is sampled from the target box's floor, so each point on the ring hugs the local
        // terrain.
        return new Vec3(x, surfaceUnder(x, z, targetBox.minY) + 0.05, z);
    }

    /** The afterglow lattice, strung between real stations, with the hub
     *  in the middle. */
    private void drawLattice(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float pt) {
        if (nodes.isEmpty()) return;

        // Grows brighter as the terrain act runs on.
        float a = fade * (0.55f + 0.30f * terrainK);

        for (Node n : nodes) {
            // Stations appear only from their lighting tick and fade in over five ticks.
            if (pt < n.litAt) continue;

            float appear = Math.min(1f, (pt - n.litAt) / 5f);
            // Outer rings are dimmer, 16% less per ring.
            float showing = a * appear * (n.ring == 0 ? 1f : 1f - 0.16f * n.ring);

            FxGeometry.glyph(v, cam, n.at.x, n.at.y + 0.04, n.at.z,
                    (float) (reach() * (n.ring == 0 ? 0.42 : 0.24)), 6,
                    (float) (reach() * 0.05), pt * 0.010 + n.turn, MAGENTA,
                    showing * 0.7f, n.ring == 0);

            // String it to ITS station at ring-1 — a ladder, not a burst.
            if (n.inner != null) {
                FxGeometry.segment(v, cam, right, up, n.at.add(0, 0.05, 0), n.inner.at.add(0, 0.05, 0),
                        (float) (reach() * 0.035), PINK, showing * 0.55f);
            }
        }

        // Ring chords: stitch adjacent lit stations in each ring.
        for (int r = 1; r <= 3; r++) {
            Node first = null, last = null;

            for (Node n : nodes) {
                if (n.ring != r || pt < n.litAt) continue;

                // Chords follow list order, which within a ring is spoke order, so adjacent lit
                // stations link around the ring.
                if (first == null) first = n;

                if (last != null) {
                    FxGeometry.segment(v, cam, right, up, last.at.add(0, 0.05, 0), n.at.add(0, 0.05, 0),
                            (float) (reach() * 0.028), MAGENTA, a * 0.40f);
                }

                last = n;
            }

            // Closes the ring only when at least two stations are lit; a single one would draw a
            // zero-length segment.
            if (first != null && last != first) {
                FxGeometry.segment(v, cam, right, up, last.at.add(0, 0.05, 0), first.at.add(0, 0.05, 0),
                        (float) (reach() * 0.028), MAGENTA, a * 0.40f);
            }
        }

        // Ring around the hub once the terrain act is under way.
        if (terrainK > 0.05f) {
            // The hub is always the first node added by layLattice.
            Vec3 hub = nodes.get(0).at;

            FxGeometry.ring(v, cam, hub.x, hub.y + 0.03, hub.z, (float) (reach() * 0.65),
                    (float) (reach() * 0.12), CORE, 0.30f * terrainK * fade, 26);
        }
    }

    /** The station at ring-1 this node hangs from — nearest azimuth IN the
     *  ring below. Ring 1 hangs off the hub (ring 0). */
    private Node innerOf(Node n) {
        if (n.ring <= 0) return null;
        // Every ring-1 station hangs from the hub, which is index 0.
        if (n.ring == 1) return nodes.get(0);

        Node best = null;
        double bd = Double.MAX_VALUE;

        for (Node c : nodes) {
            if (c.ring != n.ring - 1) continue;

            // atan2 of sin and cos wraps the angle difference into -π..π, so stations either side
            // of the 0/2π seam count as close.
            double d = Math.abs(Math.atan2(Math.sin(c.turn - n.turn), Math.cos(c.turn - n.turn)));

            if (d < bd) { bd = d; best = c; }
        }

        return best;
    }

    /** Cooling embers, interpolated between their last integrated poses for
     *  smooth motion — and drawn short when they come to rest. */
    private void drawCinders(VertexConsumer v, Vec3 cam, float pt) {
        if (cinders.isEmpty()) return;

        // Fraction of the tick since the last integration, clamped so the draw never extrapolates.
        float blend = Math.max(0f, Math.min(1f, pt - age));

        for (Cinder cd : cinders) {
            float k = 1f - cd.age / (float) cd.life;

            Vec3 p = cd.prev.lerp(cd.pos, blend);
            // A resting cinder lies along its fixed roll direction; a moving one points along its
            // velocity.
            Vec3 head = cd.resting ? cd.roll
                    : cd.vel.lengthSqr() > 1e-6 ? cd.vel.normalize() : UP;

            Vec3 tail = p.add(head.scale(cd.resting ? cd.wide * 1.6 : cd.len));

            FxGeometry.shard(v, cam, p, tail, cd.wide, cd.roll, cd.resting
                    ? COOLED : cd.shade, CORE, Math.min(1f, k * 2.2f) * 0.70f * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer v, Vec3 cam, Vector3f right, Vector3f up, float pt) {
        if (fade <= 0.03f) return;

        // Dark haze around the star before the detonation.
        if (!fired && seedK > 0.05f) {
            Vec3 c = starAt(pt);
            float r = (float) (coreRadius() * 2.6 + discRadius() * 0.55);

            FxGeometry.sphereBand(v, cam, c, axis, r, -1.57f, 1.57f, 3, 16, VOID_DARK, HAZE,
                    0.34f * seedK * fade, 0.14f * seedK * fade);
        }

        // Shadow of the blast on the ground under it.
        if (fired && !nodes.isEmpty()) {
            Vec3 under = nodes.get(0).at;
            // The shadow fades to 40% as the terrain act completes while spreading from 0.9 to 1.5
            // blast radii.
            float k = Math.max(0f, 1f - terrainK * 0.6f);

            FxGeometry.disc(v, cam, under.add(0, 0.02, 0), UP,
                    (float) (blastRadius() * (0.9 + 0.6 * terrainK)), 22, HAZE, VOID_DARK,
                    0.30f * k * fade, 0f);
        }
    }
}
