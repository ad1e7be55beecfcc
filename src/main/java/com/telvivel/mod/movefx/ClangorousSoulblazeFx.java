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

/**
 * Clangorous Soulblaze - a bell-chord channel that ends in a hit on the victim.
 * <p>
 * The caster draws motes in while five tone rings, one per pitch, wake around them
 * one by one and fall into a chord. The cry sends a wall of light out from the
 * caster toward the victim, walking the ground ahead of it in ripples. At the break
 * the victim is struck and a humming node holds on them while echo ripples keep
 * ringing. Then the tones are called home one by one, each flaring the caster's
 * body as it lands, and a few motes linger before a last growl.
 * <p>
 * Dark tier: a smoke disc on the ground under the impact point while the node glows.
 * <p>
 * Distances scale with the caster ({@link #reach}) and the victim ({@link #victimSpan}).
 */
final class ClangorousSoulblazeFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFF9F1FF;
    private static final int PALE = 0xFFDCC4FF;
    private static final int MAGENTA = 0xFFE44DFF;
    private static final int VIOLET = 0xFF8D38FF;
    private static final int DEEP = 0xFF201B8E;
    private static final int SMOKE = 0xFF251637;

    /** Per-tone colours. */
    private static final int[] SOUL_STAT = {0xFFFF7A3C, 0xFFFFD34A, 0xFF6ED2FF, 0xFFB98CFF, 0xFF7BF08A};

    /** Bell pitch per tone. */
    private static final float[] TONE_PITCH = {0.6f, 0.75f, 0.95f, 1.2f, 1.5f};

    /* ---- timing: beats on a nominal 96-tick cast, scaled to the real duration ---- */
    private static final int NOMINAL = 96;
    private static final int INTAKE = 18;
    private static final int TONES = 44;       // chord settled
    private static final int CRY = 48;          // held chord -> the cry
    private static final int BREAK = 53;        // the wall breaks on the victim
    private static final int ECHO_END = 76;     // echo ends, tones start coming home
    private static final int SOUL_END = 92;     // tones home, residue after

    /* ---- the chord ---- */
    private static final int TONES_N = 5;
    private static final double TONE_OF_REACH = 1.35;      // innermost tone ring, in reach
    private static final double TONE_STEP = 0.18;          // next tone out, in reach
    private static final double RETURN_OF_RUN = 2.4;       // recalled tones start this far out, in runs

    /* ---- the wall ---- */
    private static final float CALL_SHARE = 0.6f;            // share of the soul window over which the tones are called home
    private static final double WALL_OVERRUN = 1.9;         // wall phase at which the wall has faded out
    private static final int WALL_BANDS = 6;
    private static final int WALL_SIDES = 26;

    /* ---- shockwave + node ---- */
    private static final int GROUND_SEGS = 16;              // ground samples around each ripple
    private static final int BEADS = 6;
    private static final int RIPPLE_LIFE = 18;
    private static final int MAX_RIPPLES = 6;
    private static final int NODE_ARCS = 12;
    private static final int ARC_RESEED = 2;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A ground ripple spreading from under the caster. */
    private static final class Ripple {
        Vec3 centre;            // ground point under the caster
        int born;
        float speed;            // blocks/tick
        float power;
        float radius;           // current and previous radius
        float prevRadius;
        final double[] floorY = new double[GROUND_SEGS];
        final double[] prevFloorY = new double[GROUND_SEGS];
    }

    /** A lightning arc across the victim, stored relative to its centre. */
    private static final class NodeArc {
        Vec3 from;
        Vec3 to;
        long seed;
    }

    private final List<Ripple> ripples = new ArrayList<>();
    private final List<NodeArc> nodeArcs = new ArrayList<>();

    /** Tone rings: a worldspace plane axis + tangent basis each. */
    private final Vec3[] toneAxis = new Vec3[TONES_N];
    private final Vec3[] toneU = new Vec3[TONES_N];
    private final Vec3[] toneV = new Vec3[TONES_N];
    private final float[] toneLit = new float[TONES_N];     // chord fill, 0..1
    private final float[] toneBack = new float[TONES_N];    // recall streak progress, 0..1 (0 = still out)

    private final Vec3 lane;                // caster to target, flat
    private final Vec3 lateral;             // lane perpendicular, flat
    private final int intakeEnd;
    private final int tonesEnd;
    private final int cryTick;
    private final int breakTick;
    private final int echoEnd;
    private final int soulEnd;

    private double reachNow;
    private float chord;                    // settled chord, 0..1
    private float surge;                    // chord surge, 0..1
    private float node;                     // node glow, 0..1
    private float rim;                      // caster rim flash, 0..1
    private boolean rung;
    private int nodeTicks;
    private int returned;

    /** Bolt seed for the wall, re-rolled every other tick so it flickers. */
    private long runSeed;

    ClangorousSoulblazeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 rawLane = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // A target straight above or below leaves no flat direction, so the lane falls back to +X
        // to keep the tone planes and the wall bolts defined.
        lane = rawLane.lengthSqr() > 1.0e-6 ? rawLane.normalize() : new Vec3(1, 0, 0);
        // This is the flat lane turned 90 degrees about the vertical, so lane, lateral and UP form
        // a right-handed basis.
        lateral = new Vec3(-lane.z, 0, lane.x);

        intakeEnd = Math.max(4, beat(INTAKE));
        tonesEnd = Math.max(intakeEnd + 5, beat(TONES));
        cryTick = Math.max(tonesEnd + 2, beat(CRY));
        // Each beat is pushed at least a few ticks past the one before, then capped a margin short
        // of the end. Because the outer max wins, a very short duration can push a beat past the
        // end. At 96 ticks nothing moves: 18, 44, 48, 53, 76, 92.
        breakTick = Math.max(cryTick + 3, Math.min(duration - 14, beat(BREAK)));
        echoEnd = Math.max(breakTick + 8, Math.min(duration - 10, beat(ECHO_END)));
        soulEnd = Math.max(echoEnd + 5, Math.min(duration - 4, beat(SOUL_END)));

        runSeed = rnd.nextLong();
        buildTones();
    }

    /** Nominal 96-tick beat, scaled to the real duration. */
    private int beat(int localTick) {
        // Scales a beat on the 96-tick plan to the real length, never below 1. For example, BREAK
        // 53 at duration 48 gives round(26.5) = 27.
        return Math.max(1, Math.round(localTick * duration / (float) NOMINAL));
    }

    private void buildTones() {
        for (int i = 0; i < TONES_N; i++) {
            // spread the harmonics across planes tilted off vertical, so the chord reads in 3D
            double tilt = Math.PI * (0.10 + 0.19 * i);
            // 2 pi / 5 spreads the five tones evenly around the vertical.
            double roll = i * 1.2566370614359172;          // evenly rolled around the vertical
            Vec3 axis = UP.scale(Math.cos(tilt))
                    .add(lane.scale(Math.sin(tilt) * Math.cos(roll)))
                    .add(lateral.scale(Math.sin(tilt) * Math.sin(roll)));
            axis = axis.lengthSqr() > 1.0e-9 ? axis.normalize() : UP;
            // If the axis is parallel to UP the cross product vanishes. The lane is then used
            // instead, and lateral is the last fallback.
            Vec3 u = axis.cross(UP);
            if (u.lengthSqr() < 1.0e-6) {
                u = axis.cross(lane);
            }
            u = u.lengthSqr() > 1.0e-9 ? u.normalize() : lateral;
            toneAxis[i] = axis;
            toneU[i] = u;
            // Normalised because the axis and u are unit and perpendicular only within rounding.
            toneV[i] = axis.cross(u).normalize();
        }
    }

    // === scaling ================================================================

    private AABB casterShell() {
        AABB posed = posedUserBox();
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureReach() {
        AABB b = casterShell();
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    private AABB victimShell() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double victimSpan() {
        AABB b = victimShell();
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private Vec3 core() {
        return casterShell().getCenter();
    }

    private double run() {
        // The run never drops below 2.5 reaches, so a victim standing close still gets a wall and
        // ripples of usable size.
        return Math.max(reach() * 2.5, core().distanceTo(victimShell().getCenter()));
    }

    private float toneRadius(int i) {
        return (float) (reach() * (TONE_OF_REACH + TONE_STEP * i));
    }

    /** The window inside the soul era over which the tones are called home. */
    private int callSpan() {
        int span = Math.max(1, soulEnd - echoEnd);
        // For example, a 16-tick soul window gives round(9.6) = 10 ticks for calling. The rest is
        // left for the last tone to travel home.
        return Math.min(span, Math.max(5, Math.round(span * CALL_SHARE)));
    }

    private float returnRate() {
        // With the 16 and 10 above, each tone advances 1/6 per tick and lands about 6 ticks after
        // its call.
        return 1.0f / Math.max(1, (soulEnd - echoEnd) - callSpan());
    }

    /** Point on tone {@code i}'s ring at angle {@code a}. */
    private Vec3 onTone(Vec3 centre, int i, float radius, double a) {
        return centre.add(toneU[i].scale(Math.cos(a) * radius)).add(toneV[i].scale(Math.sin(a) * radius));
    }

    // === timeline ===============================================================

    /** 0 -> 1 across the wall's walk, cry to break. */
    private float wallPhase(float t) {
        // Before the cry the phase stays 0. After the break it keeps climbing past 1, which
        // drawWall uses to fade the wall out.
        if (t < cryTick) {
            return 0;
        }
        return (t - cryTick) / (float) Math.max(1, breakTick - cryTick);
    }

    private float wallRadius(float t) {
        return (float) (run() * wallPhase(t));
    }

    // === behaviour ==============================================================

    @Override
    protected void onTick() {
        // Reach is measured once per tick and cached so the many reach() calls in a tick agree.
        // Before the first tick, reach() measures on every call.
        reachNow = measureReach();
        // The wall bolts re-roll every other tick so they flicker without changing every frame.
        if (age % 2 == 0) {
            runSeed = rnd.nextLong();
        }

        // The opening channel, sounds and shake fire once, on the first tick.
        if (age == 1) {
            // The channel is held until the cry, and for at least 4 ticks.
            channelSelf(Math.max(4, cryTick));
            sound(mouth(), SoundEvents.ENDER_DRAGON_GROWL, 0.8f, 0.55f);
            sound(core(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.6f);
            traumaNear(0.1f, 34);
        }

        if (age <= intakeEnd) {
            intakeAct();
        } else if (age <= tonesEnd) {
            toneAct();
        }

        if (age == cryTick) {
            cry();
        }
        if (age > cryTick && age < breakTick) {
            wallAct();
        }
        if (age == breakTick) {
            breakAct();
        }
        if (age > breakTick && age <= echoEnd) {
            echoAct();
        }
        if (age > echoEnd && age <= soulEnd) {
            soulAct();
        }
        if (age > soulEnd) {
            residueAct();
        }

        if (nodeTicks > 0) {
            nodeTicks--;
            if (age % 2 == 0) {
                reseedNodeArcs();
            }
            for (int n = 0; n < 2; n++) {
                mote(onTargetBody(), jitter(0.06), 8, (float) (victimSpan() * 0.05),
                        WHITE, MAGENTA, 0f, 0.93f);
            }
        }

        // Ripples live 18 ticks. Beyond six, the oldest are dropped first, because they were
        // appended in spawn order.
        ripples.removeIf(r -> age - r.born > RIPPLE_LIFE);
        while (ripples.size() > MAX_RIPPLES) {
            ripples.remove(0);
        }
        for (Ripple r : ripples) {
            walkRipple(r);
        }

        // These per-tick decays fade out the flashes. At 0.86 per tick, node drops below the 0.05
        // dark threshold in about 20 ticks.
        surge *= 0.9f;
        node *= 0.86f;
        rim *= 0.94f;
    }

    /** Intake: motes drawn in to the caster, smoke creeping in along the ground. */
    private void intakeAct() {
        float k = age / (float) intakeEnd;
        Vec3 centre = core();

        for (int i = 0; i < 6; i++) {
            double az = rnd.nextDouble() * Math.PI * 2.0;
            // The elevation runs from -0.4 pi to 0.6 pi, biased upward so more motes come from
            // above the caster.
            double el = (rnd.nextDouble() - 0.4) * Math.PI;
            double far = reach() * (4.0 + rnd.nextDouble() * 7.0);
            Vec3 out = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
            Vec3 from = centre.add(out.scale(far));
            Vec3 vel = centre.subtract(from).normalize().scale(0.14 + rnd.nextDouble() * 0.10);
            mote(from, vel, 10 + rnd.nextInt(6), (float) (reach() * 0.07),
                    rnd.nextBoolean() ? PALE : WHITE, MAGENTA, 0f, 0.97f);
        }

        if (age % 2 == 0) {
            Vec3 floor = casterGround();
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            double far = reach() * (2.2 + rnd.nextDouble() * 2.6);
            Vec3 at = groundAt(floor.x + Math.cos(ang) * far, floor.z + Math.sin(ang) * far);
            Vec3 vel = floor.subtract(at).normalize().scale(0.05).add(0, 0.015, 0);
            puff(at.add(0, 0.06, 0), vel, 16 + rnd.nextInt(8), (float) (reach() * 0.22),
                    0.02f, SMOKE, 0.2f, 0.0016f, 0.94f);
        }

        if (age % 4 == 0) {
            sound(centre, SoundEvents.WIND_CHARGE_THROW, 0.34f, Math.max(0.5f, 0.85f - k * 0.30f));
        }
    }

    /** Tones: the five harmonics wake and fall into the chord, one by one. */
    private void toneAct() {
        // The lit count rises evenly across the tone window and is rounded up, so tone 0 lights on
        // the first tone tick.
        int want = Math.min(TONES_N, (int) Math.ceil((age - intakeEnd) * (float) TONES_N
                / Math.max(1, tonesEnd - intakeEnd)));
        for (int i = 0; i < want; i++) {
            // toneLit is set to 1 on the lock, so each tone locks, and plays its bell, only once.
            if (toneLit[i] < 0.05f) {
                lockTone(i);
            }
        }
        chord = want / (float) TONES_N;
        surge = Math.max(surge, 0.35f + 0.35f * chord);

        Vec3 centre = core();
        for (int i = 0; i < want; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = onTone(centre, i, toneRadius(i), ang);
            Vec3 vel = at.subtract(centre).normalize().scale(0.015);
            mote(at, vel, 9 + rnd.nextInt(5), (float) (reach() * 0.06), SOUL_STAT[i], PALE, 0f, 0.95f);
        }
        if ((age - intakeEnd) % 5 == 0) {
            sound(centre, SoundEvents.AMETHYST_BLOCK_PLACE, 0.30f, Math.min(2.0f, 0.9f + chord * 0.8f));
        }
    }

    private void lockTone(int i) {
        toneLit[i] = 1.0f;
        surge = Math.max(surge, 0.75f);
        Vec3 centre = core();
        sound(centre, SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, TONE_PITCH[i]);
        sound(centre, SoundEvents.AMETHYST_BLOCK_PLACE, 0.38f, Math.min(2.0f, TONE_PITCH[i] + 0.4f));
        float r = toneRadius(i);
        for (int k = 0; k < 9; k++) {
            double ang = k * (Math.PI * 2.0 / 9.0);
            Vec3 at = onTone(centre, i, r, ang);
            Vec3 vel = at.subtract(centre).normalize().scale(0.05);
            mote(at, vel, 12 + rnd.nextInt(6), (float) (reach() * 0.07), SOUL_STAT[i], WHITE, 0f, 0.93f);
        }
    }

    /** The cry: the held chord breaks into a blow and the first ripple goes out. */
    private void cry() {
        surge = 1.0f;
        Vec3 centre = core();
        sound(mouth(), SoundEvents.RAVAGER_ROAR, 1.0f, 0.62f);
        sound(centre, SoundEvents.WARDEN_SONIC_CHARGE, 0.8f, 0.85f);
        sound(centre, SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 0.55f);
        traumaNear(0.4f, 40);
        spawnRipple(1.0f);
        for (int i = 0; i < 30; i++) {
            double az = rnd.nextDouble() * Math.PI * 2.0;
            double el = (rnd.nextDouble() - 0.3) * Math.PI;
            Vec3 out = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
            Vec3 vel = out.scale(0.18 + rnd.nextDouble() * 0.16);
            mote(centre.add(out.scale(reach() * 0.9)), vel, 16 + rnd.nextInt(12),
                    (float) (reach() * 0.08), (i % 4 == 0) ? WHITE : MAGENTA, PALE, 0.008f, 0.95f);
        }
    }

    /** The wall builds on the cast and walks out toward the victim. */
    private void wallAct() {
        float r = wallRadius(age);
        Vec3 centre = core();

        // fresh light on the growing wall
        for (int i = 0; i < 5; i++) {
            double az = rnd.nextDouble() * Math.PI * 2.0;
            double el = (rnd.nextDouble() - 0.35) * Math.PI;
            Vec3 out = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
            mote(centre.add(out.scale(r)), out.scale(0.1 + rnd.nextDouble() * 0.08), 10 + rnd.nextInt(6),
                    (float) (reach() * 0.07), MAGENTA, PALE, 0.006f, 0.95f);
        }

        if (age % 2 == 0) {
            spawnRipple(0.8f);
        }
        if (age % 3 == 0) {
            sound(centre, SoundEvents.AMETHYST_BLOCK_PLACE, 0.32f, 1.45f);
        }
    }

    /** The break: the hit lands on the victim and the node opens. */
    private void breakAct() {
        rung = true;
        node = 1.0f;
        surge = 1.0f;
        // The node holds at least 10 ticks even when the echo window is shorter.
        nodeTicks = Math.max(10, echoEnd - breakTick);
        reseedNodeArcs();

        // the hit on the victim
        strikeTarget(1.8f, AbstractMoveFx.React.CRUMPLE);
        traumaNear(1.0f, 44);
        Vec3 at = impactPoint;
        sound(at, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.6f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.52f);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.7f);

        spawnRipple(1.2f);

        AABB b = victimShell();
        Vec3 under = groundAt(b.getCenter().x, b.getCenter().z);
        for (int i = 0; i < 30; i++) {
            double az = rnd.nextDouble() * Math.PI * 2.0;
            double el = (rnd.nextDouble() - 0.3) * Math.PI;
            Vec3 out = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
            mote(at.add(out.scale(victimSpan() * 0.4)), out.scale(0.13 + rnd.nextDouble() * 0.18)
                            .add(0, 0.05, 0), 18 + rnd.nextInt(14), (float) (victimSpan() * 0.08),
                    (i % 3 == 0) ? WHITE : MAGENTA, VIOLET, 0.016f, 0.94f);
        }
        for (int i = 0; i < 8; i++) {
            puff(under.add(jitter(victimSpan() * 0.8)).add(0, 0.06, 0),
                    jitter(0.05).add(0, 0.05, 0), 26 + rnd.nextInt(14), (float) (victimSpan() * 0.55),
                    0.05f, SMOKE, 0.30f, 0.0035f, 0.94f);
        }
    }

    /** The echo: ripples and light hits keep ringing through the victim while the node is up. */
    private void echoAct() {
        // The step starts at 1 on the first echo tick, so the first ripple comes at step 3 and the
        // first light hit at step 4.
        int step = age - breakTick;
        if (step % 3 == 0) {
            spawnRipple(0.55f);
        }
        if (step % 4 == 0) {
            // A light hit lands every fourth echo tick, after the heavy hit at the break.
            strikeTarget(0.4f, AbstractMoveFx.React.WOOZY);
        }
        if (step % 5 == 0) {
            sound(victimShell().getCenter(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.30f,
                    Math.max(0.5f, 1.5f - step * 0.03f));
        }
        if (step % 6 == 0) {
            Vec3 at = victimShell().getCenter();
            puff(at.add(jitter(victimSpan() * 0.6)),
                    new Vec3(0, 0.05, 0).add(jitter(0.02)), 24 + rnd.nextInt(12),
                    (float) (victimSpan() * 0.4), 0.04f, SMOKE, 0.22f);
        }
        if (step % 2 == 0) {
            // motes rise off the floor around the impact point
            Vec3 floor = groundAt(impactPoint.x, impactPoint.z);
            mote(floor.add(jitter(victimSpan() * 1.2)).add(0, 0.2, 0),
                    new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.015)),
                    22 + rnd.nextInt(14), (float) (victimSpan() * 0.05), VIOLET, MAGENTA, 0f, 0.98f);
        }
    }

    /** The soul era: the tones are called home in order and flare the body as they land. */
    private void soulAct() {
        // call the next tone(s) home, evenly across the call span
        int due = Math.min(TONES_N, 1 + (int) ((float) ((age - echoEnd) * TONES_N) / callSpan()));
        // This catches up on any tones skipped if several fall due in the same tick, so each tone
        // is called exactly once.
        while (returned < due) {
            callTone(returned);
            returned++;
        }

        for (int i = 0; i < TONES_N; i++) {
            if (toneBack[i] > 0f && toneBack[i] < 1f) {
                toneBack[i] = Math.min(1f, toneBack[i] + returnRate());
                // The landing fires only on the tick the tone crosses 1. Later ticks skip it
                // because the check above needs a value below 1.
                if (toneBack[i] >= 1f) {
                    landTone(i);
                }
            }
        }

        Vec3 centre = core();
        if (age % 3 == 0) {
            mote(onCasterBody(), jitter(0.04).add(0, 0.03, 0), 14 + rnd.nextInt(8),
                    (float) (reach() * 0.05), PALE, MAGENTA, 0f, 0.96f);
        }
        if (age % 7 == 0) {
            sound(centre, SoundEvents.BEACON_POWER_SELECT, 0.34f, 1.3f);
        }
    }

    /** Start tone {@code i} on its way home. */
    private void callTone(int i) {
        if (i < 0 || i >= TONES_N) {
            return;
        }
        // A small non-zero value marks the tone as on its way. Both soulAct and drawTones treat
        // toneBack > 0 as recalled.
        toneBack[i] = 0.01f;
        toneLit[i] = 1.0f;
        sound(core(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, TONE_PITCH[i]);
    }

    private void landTone(int i) {
        rim = 1.0f;
        surge = Math.max(surge, 0.5f);
        Vec3 centre = core();
        sound(centre, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, Math.min(2.0f, TONE_PITCH[i] + 0.5f));
        for (int k = 0; k < 10; k++) {
            Vec3 at = onCasterBody();
            Vec3 vel = at.subtract(centre).normalize().scale(0.03).add(0, 0.02, 0);
            mote(at, vel, 16 + rnd.nextInt(8), (float) (reach() * 0.06), SOUL_STAT[i], WHITE, 0f, 0.94f);
        }
    }

    /** The residue: a few motes drift off the caster, then a last growl. */
    private void residueAct() {
        if (age % 6 == 0) {
            mote(onCasterBody(), new Vec3(0, 0.04, 0).add(jitter(0.015)), 20 + rnd.nextInt(10),
                    (float) (reach() * 0.05), VIOLET, MAGENTA, 0f, 0.98f);
        }
        // The last growl plays once. It happens only if the effect lasts at least four ticks past
        // soulEnd.
        if (age == soulEnd + 4) {
            sound(core(), SoundEvents.ENDER_DRAGON_GROWL, 0.32f, 0.52f);
        }
    }

    private void spawnRipple(float power) {
        Ripple r = new Ripple();
        r.centre = casterGround();
        r.born = age;
        // The speed makes every ripple cover one run over the cry-to-break window, whenever it is
        // spawned.
        r.speed = (float) (run() / Math.max(1, breakTick - cryTick));
        r.power = power;
        ripples.add(r);
        // The first walk is copied into prev so the ripple's first frame does not interpolate from
        // radius 0 and floor height 0.
        walkRipple(r);
        r.prevRadius = r.radius;
        System.arraycopy(r.floorY, 0, r.prevFloorY, 0, GROUND_SEGS);
    }

    /** Snapshot last tick's ring into prev, then grow it and sample the ground under it. */
    private void walkRipple(Ripple r) {
        // The snapshot must come before growing, or the render interpolation between prev and
        // current collapses into a jump.
        r.prevRadius = r.radius;
        System.arraycopy(r.floorY, 0, r.prevFloorY, 0, GROUND_SEGS);
        // The floor of 0.2 keeps a newborn ripple visible at age 0.
        r.radius = Math.max(0.2f, (age - r.born) * r.speed);
        for (int i = 0; i < GROUND_SEGS; i++) {
            // Ground is sampled at the middle of each arc segment, and drawRipples uses that
            // sample for the whole segment.
            double mid = (Math.PI * 2.0 / GROUND_SEGS) * (i + 0.5);
            r.floorY[i] = groundAt(r.centre.x + Math.cos(mid) * r.radius,
                    r.centre.z + Math.sin(mid) * r.radius).y;
        }
    }

    /** Re-roll the node's lightning arcs between random points on the victim. */
    private void reseedNodeArcs() {
        nodeArcs.clear();
        for (int i = 0; i < NODE_ARCS; i++) {
            NodeArc a = new NodeArc();
            // Arcs are stored relative to the victim's centre and re-based on targetCenter at draw
            // time, so they follow the target.
            a.from = onTargetBody().subtract(targetCenter);
            a.to = onTargetBody().subtract(targetCenter);
            a.seed = rnd.nextLong();
            nodeArcs.add(a);
        }
    }

    // === render =================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nearly faded effects skip all drawing.
        if (fade <= 0.03f) {
            return;
        }
        drawRipples(buffer, cam, t);
        drawTones(buffer, cam, camLeft, camUp, t);
        drawWall(buffer, cam, camLeft, camUp, t);
        drawNode(buffer, cam, camLeft, camUp, t);
        drawRim(buffer, cam, t);
    }

    /** The chord: a ring per tone with sparks running around it. */
    private void drawTones(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 centre = core();
        for (int i = 0; i < TONES_N; i++) {
            float lit = toneLit[i];
            if (lit <= 0.02f) {
                continue;
            }
            float r;
            if (toneBack[i] > 0f) {
                // A recalled tone starts 2.4 runs out and shrinks back to its own ring as toneBack
                // goes from 0.01 to 1.
                r = (float) (toneRadius(i) + (run() * RETURN_OF_RUN - toneRadius(i)) * (1f - toneBack[i]));
                if (toneBack[i] >= 1f) {
                    continue;      // home: the body is drawing it
                }
            } else if (t >= cryTick) {
                // Tones not yet recalled collapse into the core over the four ticks after the cry,
                // then stay hidden until they are called.
                float k = Math.min(1.0f, (t - cryTick) / 4.0f);
                r = toneRadius(i) * (1.0f - k);
                if (r <= 0.01f) {
                    continue;
                }
            } else {
                r = toneRadius(i);
            }
            float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.38 + i * 1.4);
            float a = lit * pulse * fade;

            FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, toneAxis[i],
                    r * 1.05f, r * 0.10f, DEEP, 0.20f * a, 24);
            FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, toneAxis[i],
                    r, r * 0.05f, SOUL_STAT[i], 0.62f * a, 26);
            for (int k = 0; k < BEADS; k++) {
                double ang = k * (Math.PI * 2.0 / BEADS) + t * (0.05 + 0.012 * i);
                Vec3 at = onTone(centre, i, r, ang);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        r * 0.10f, r * 0.03f, 4, SOUL_STAT[i], WHITE, 0.7f * a, (float) ang);
            }
        }
    }

    /** The wall: concentric sphere bands with pale bolts across them. */
    private void drawWall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < cryTick) {
            return;
        }
        float phase = wallPhase(t);
        // built on the cast, walked out past the victim, then thinned away
        if (phase > WALL_OVERRUN) {
            return;
        }
        Vec3 centre = core();
        float r = wallRadius(t);
        if (r <= 0.05f) {
            return;
        }
        // Alpha falls as the square of (1 - phase/1.9), so the wall is already faint when it
        // reaches the victim at phase 1.
        float thin = Math.max(0f, 1f - phase / (float) WALL_OVERRUN);
        float a = thin * thin * fade;
        if (a <= 0.02f) {
            return;
        }

        // sphere bands around the vertical, over +-90 deg
        FxGeometry.sphereBand(buffer, cam, centre, UP, r, -(float) (Math.PI / 2), (float) (Math.PI / 2),
                WALL_BANDS, WALL_SIDES, DEEP, MAGENTA, 0.10f * a, 0.16f * a);
        // a brighter inner band over +-60 deg
        FxGeometry.sphereBand(buffer, cam, centre, UP, r * 0.94f, -(float) (Math.PI / 3), (float) (Math.PI / 3),
                3, 20, MAGENTA, WHITE, 0.14f * a, 0.20f * a);

        // bolts from the flanks to the front of the wall
        for (int i = 0; i < 4; i++) {
            long seed = runSeed + i * 4211L;
            double ang = i * (Math.PI / 2.0) + t * 0.04;
            Vec3 from = centre.add(lateral.scale(Math.cos(ang) * r * 0.8)).add(0, Math.sin(ang) * r * 0.5, 0);
            Vec3 to = centre.add(lane.scale(r * 0.95)).add(0, Math.sin(ang) * r * 0.2, 0);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, seed,
                    r * 0.035f, PALE, 0.30f * a, 6);
        }
    }

    private void drawRipples(VertexConsumer buffer, Vec3 cam, float t) {
        for (Ripple rp : ripples) {
            float since = t - rp.born;
            if (since < 0f) {
                continue;
            }
            // Dividing by life + 1 keeps a ripple slightly visible on its last tick before it is
            // removed.
            float l = 1.0f - since / (RIPPLE_LIFE + 1f);
            if (l <= 0f) {
                continue;
            }
            float a = 0.5f * l * rp.power * fade;
            // The fractional part of the tick time blends from last tick's ring to this tick's
            // ring.
            float p = t - (float) Math.floor(t);
            float radius = rp.prevRadius + (rp.radius - rp.prevRadius) * p;
            float width = (float) Math.max(reach() * 0.25, radius * 0.06);
            for (int i = 0; i < GROUND_SEGS; i++) {
                double a0 = (Math.PI * 2.0 / GROUND_SEGS) * i;
                double a1 = a0 + (Math.PI * 2.0 / GROUND_SEGS);
                double y = rp.prevFloorY[i] + (rp.floorY[i] - rp.prevFloorY[i]) * p;
                FxGeometry.ringArc(buffer, cam, rp.centre.x, y + 0.05, rp.centre.z,
                        radius, width, a0, a1, MAGENTA, a, 2);
                FxGeometry.ringArc(buffer, cam, rp.centre.x, y + 0.06, rp.centre.z,
                        radius * 0.96f, width * 0.35f, a0, a1, WHITE, a * 0.8f, 2);
            }
        }
    }

    /** The node: rings and lightning on the victim while it holds, then a fading flash. */
    private void drawNode(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!rung) {
            return;
        }
        AABB b = victimShell();
        Vec3 at = b.getCenter();
        float span = (float) victimSpan();

        // The humming rings and arcs stop when the node expires or the effect is dying. The fading
        // flash below can still play.
        if (nodeTicks > 0 && !dying) {
            float hum = 0.45f + 0.25f * (float) Math.sin(t * 0.5);
            // crossed humming rings on the victim
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                    span * 0.72f, span * 0.10f, MAGENTA, hum * fade, 24);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, lane,
                    span * 0.66f, span * 0.08f, PALE, hum * 0.8f * fade, 22);
            for (NodeArc a : nodeArcs) {
                Vec3 from = targetCenter.add(a.from);
                Vec3 to = targetCenter.add(a.to);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, a.seed,
                        span * 0.04f, WHITE, 0.75f * fade, 5);
            }
        }
        if (node > 0.03f) {
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    span * (2.0f + 2.6f * (1.0f - node)), span * 0.5f, 6, MAGENTA, WHITE,
                    0.85f * node * fade, t * 0.1f);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, span * (0.7f + 3.0f * (1.0f - node)),
                    span * 0.09f, WHITE, 0.6f * node * fade, 28);
        }
    }

    /** Rim flash when a tone lands: crossed rings on the caster plus a floor ring. */
    private void drawRim(VertexConsumer buffer, Vec3 cam, float t) {
        if (rim <= 0.03f) {
            return;
        }
        Vec3 centre = core();
        float r = (float) (reach() * 0.82);
        for (int i = 0; i < 3; i++) {
            Vec3 axis = (i == 0) ? UP : (i == 1) ? lane : lateral;
            FxGeometry.ringDir(buffer, cam, centre.x, centre.y, centre.z, axis,
                    r, r * 0.07f, PALE, 0.55f * rim * fade, 24);
        }
        Vec3 floor = casterGround();
        FxGeometry.ring(buffer, cam, floor.x, floor.y + 0.05, floor.z,
                (float) (reach() * (1.0 + 0.8 * (1.0f - rim))), (float) (reach() * 0.22),
                MAGENTA, 0.35f * rim * fade, 22);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark tier shows only after the break, while the node glow is above 0.05.
        if (!rung || node <= 0.05f) {
            return;
        }
        // a smoke disc on the ground under the impact point
        Vec3 under = groundAt(impactPoint.x, impactPoint.z);
        FxGeometry.disc(fog, cam, under.add(0, 0.02, 0), UP,
                (float) (victimSpan() * (1.2 + 1.6 * (1.0f - node))), 16,
                SMOKE, SMOKE, 0.34f * node * fade, 0f);
    }
}
