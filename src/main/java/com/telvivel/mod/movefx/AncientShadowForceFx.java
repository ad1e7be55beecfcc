/*
 * Drives a timed two-rift visual effect around a user and a target. A per-tick state machine
 * spawns motes, smoke, sounds and bone splinters, and two render passes draw each frame's
 * geometry. The constructor scales the authored tick beats to the real duration and seeds
 * per-instance random jag, fibre and tendril tables. Every later draw reuses those tables, so each
 * rim keeps the same shape from frame to frame. onTick moves both hole centres, picks the act for
 * the current age and advances splinters; renderCore and renderDark then read that same state
 * (flash, fibre counts, rent flag, hole centres) at fractional time t. Rim, fibre, lip and tooth
 * geometry is built on a vertical plane derived from the aim direction and kept above the target's
 * floor.
 */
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
 * Ancient Shadow Force, authored at 54 ticks nominal.
 *
 * A ragged void opening tears open beside the user, breathes through a hang,
 * then a second rift opens at the impact point. The force returns through it
 * as a smoke hose, rends the target with bone splinters and blood motes, and
 * the exit rift pinches shut behind bone teeth. All beats scale to the actual
 * cast duration.
 */
final class AncientShadowForceFx extends AbstractMoveFx {

    // colour ladder: void → violet → bone → blood
    private static final int VOID = 0xFF06040B;
    private static final int MURK = 0xFF1A1029;
    private static final int VIOLET = 0xFF7A2FD4;
    private static final int VIOLET_DEEP = 0xFF3A0F72;
    private static final int BONE = 0xFFF3EADA;
    private static final int BLOOD = 0xFF9E1410;
    private static final int BLOOD_HOT = 0xFFE8461C;

    // authored beats at the nominal 54-tick cast
    private static final int NOMINAL = 54;
    private static final int TEAR_START = 2;   // entry wound starts to split
    private static final int TEAR_OPEN = 7;    // ticks for the tear to open wide
    private static final int TEAR_END = 16;    // tear finished
    private static final int HANG_END = 28;    // breathing hang ends
    /**
     * Equal to HANG_END, and the constructor also forces exitTick to be no earlier than hangEnd,
     * so the exit never opens during the hang.
     */
    private static final int EXIT_TICK = 28;   // exit opens on the hang beat
    private static final int EXIT_OPEN = 5;
    private static final int REND_TICK = 33;   // detonation at the target
    private static final int RETURN_END = 40;  // return phase ends
    private static final int SCAR_END = 50;    // exit pinched shut
    private static final int MOVE_END = 54;

    /**
     * Number of points around each rim; entryJag, exitJag and every rim loop index modulo it, so
     * consecutive points are 20 degrees apart.
     */
    private static final int RIM = 18;
    private static final int FIBRES = 7;
    private static final int TENDRILS = 6;
    private static final int SPLINTERS = 16;
    private static final int TEAR_RUNS = 5;
    private static final int MASS_SIDES = 10;
    private static final int MASS_SEGS = 5;
    /**
     * Sideways skew, as a fraction of half-width, that the exit rim's upper half and teeth take on
     * as the exit shuts.
     */
    private static final float KINK = 0.55f;
    /**
     * Passed negated and positive as the bounds of every sphereBand cap.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // beats scaled to the actual duration
    private final int tearStart, tearEnd, hangEnd;
    /**
     * Kept as a float because it is a divisor in entryOpen; floored at 2 ticks so the tear never
     * opens instantly.
     */
    private final float tearOpen;
    private final int exitTick, rendTick, returnEnd, scarEnd;
    /**
     * Read from the target box once at construction and never updated; seats, rim points, lips,
     * cracks and splinter removal all clamp or test against it.
     */
    private final double floorY;

    // plane axes: u/n lie horizontal (facing ring), v is world-up — so the
    // maw stands as a vertical disc facing the aim, not flat on the ground.
    private Vec3 planeFor = Vec3.ZERO;
    private Vec3 rimU = new Vec3(1, 0, 0);
    private Vec3 rimN = new Vec3(0, 0, 1);

    // entry hole — glued to the user, placed before the first frame
    private Vec3 entryAt;
    private Vec3 entryHome;   // un-breathed hang centre
    /**
     * Per-point radial noise in [-1, 1), fixed for the instance so the entry silhouette does not
     * flicker.
     */
    private final double[] entryJag = new double[RIM];
    /**
     * Fractions in [0, 1) that pick each fibre's starting rim point in drawFibres; both holes
     * share them.
     */
    private final double[] fibreAt = new double[FIBRES];
    private final double[] tendrilPhase = new double[TENDRILS];
    /**
     * Entry fibres still drawn; tearAct and hangAct decrement it, each decrement paired with a
     * snapFibre burst.
     */
    private int fibresLeft = FIBRES;
    /**
     * Set to 0.8, 0.9 or 1.0 on the big beats and multiplied by 0.84 every tick; renderCore draws
     * the ring, cracks and star only while it exceeds 0.03.
     */
    private float flash;
    /**
     * One-shot flags, so each beat's opening sounds and bursts fire on the first qualifying tick
     * only.
     */
    private boolean torn, hanging, rent;

    // exit hole — follows the impact point until the rend, then frozen
    private Vec3 exitAt;
    private final double[] exitJag = new double[RIM];
    /**
     * Exit fibres still drawn; returnAct snaps it down but never below one.
     */
    private int exitFibres = FIBRES;
    private boolean opened, scarred;

    /**
     * A bone shard simulated on the tick clock; prev holds the position from the tick before, so
     * renderDark can interpolate between ticks.
     */
    private static final class Splinter {
        Vec3 pos, prev, vel, axis;
        float len, width;
        int age, life;
    }

    private final List<Splinter> splinters = new ArrayList<>();
    private final Entity user;

    /**
     * Beats are computed in order, each floored against the one before, so the sequence stays
     * ordered at short durations; e.g. duration 27 gives tearStart 1, tearOpen 4, tearEnd 8,
     * hangEnd 14, exitTick 14, rendTick 17, returnEnd 21, scarEnd 27.
     */
    AncientShadowForceFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int duration) {
        super(source, target, targetFallback, scale, duration);
        this.user = user;
        tearStart = beat(TEAR_START);
        tearOpen = Math.max(2f, beat(TEAR_OPEN));
        tearEnd = Math.max(tearStart + 4, beat(TEAR_END));
        hangEnd = Math.max(tearEnd + 4, beat(HANG_END));
        exitTick = Math.max(hangEnd, beat(EXIT_TICK));
        // These floors keep rendTick at least 3 ticks after exitTick and at least 4 before
        // returnEnd, so the one-shot rend in returnAct always lands on a tick that act runs.
        rendTick = Math.max(exitTick + 3, beat(REND_TICK));
        returnEnd = Math.max(rendTick + 4, beat(RETURN_END));
        scarEnd = Math.max(returnEnd + 6, beat(SCAR_END));
        floorY = targetBox.minY;
        for (int i = 0; i < RIM; i++) {
            // Values land in [-1, 1); rimPoint turns them into at most ±30% radius wobble.
            entryJag[i] = (rnd.nextDouble() - 0.5) * 2.0;
            exitJag[i] = (rnd.nextDouble() - 0.5) * 2.0;
        }
        for (int i = 0; i < FIBRES; i++) fibreAt[i] = rnd.nextDouble();
        for (int i = 0; i < TENDRILS; i++) tendrilPhase[i] = rnd.nextDouble() * Math.PI * 2;
        // Both holes are seated before the first frame so the render passes always have a centre;
        // entryHome starts equal to entryAt.
        entryAt = ripSeat(userBox().getCenter(), entryHalfV());
        entryHome = entryAt;
        exitAt = ripSeat(impactPoint, exitHalfV());
    }

    /** Scale a 54-tick nominal beat to the actual cast clock (floor 1). */
    private int beat(int nominal) {
        // Multiplying before dividing rounds only once, e.g. at duration 27 beat(33) is
        // round(16.5) = 17; the result never drops below 1 however short the cast.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB userBox() {
        // With no live user, falls back to a box 1.2 wide and 1.8 tall whose bottom sits 1.2 below
        // source.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6)) : drawnBox(user);
    }

    private double bodyW() {
        // AABB.getSize averages the three edge lengths; the 1.0 floor keeps every bodyW-scaled
        // crack, sheath and plume readable around small targets.
        return Math.max(1.0, targetBox.getSize());
    }

    private Vec3 ripSeat(Vec3 at, float halfV) {
        // Raises the centre so the lower rim clears the floor: with halfV 1.1 the centre is at
        // least floorY + 1.795, otherwise the given height is kept.
        return new Vec3(at.x, Math.max(floorY + halfV * 1.45 + 0.2, at.y), at.z);
    }

    private float entryHalfV() {
        // Half-height of the entry: 62% of the user box height, never below 1.1; a 1.8-tall box
        // gives about 1.116.
        return (float) Math.max(1.1, userBox().getYsize() * 0.62);
    }

    private float exitHalfV() {
        // Half-height of the exit: 55% of the target box height, floored at 1.0.
        return (float) Math.max(1.0, targetBox.getYsize() * 0.55);
    }

    /** The rim plane: wide horizontal, tall vertical, facing the aim. */
    private void refreshPlane() {
        // Vec3.equals compares components, so an unchanged aim skips the rebuild even if dir is a
        // new object.
        if (dir.equals(planeFor)) return;
        planeFor = dir;
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // An aim pointing nearly straight up or down has no horizontal part, so fixed world axes
        // are used instead of normalising a near-zero vector; otherwise rimN is the flattened aim
        // and rimU its horizontal perpendicular.
        if (flat.lengthSqr() < 1.0E-6) { rimU = new Vec3(1, 0, 0); rimN = new Vec3(0, 0, 1); }
        else { rimN = flat.normalize(); rimU = rimN.cross(UP).normalize(); }
    }

    private Vec3 planeU() { refreshPlane(); return rimU; }

    /**
     * No refresh is needed here because the vertical axis is always world-up.
     */
    private Vec3 planeV() { return UP; }

    private Vec3 planeN() { refreshPlane(); return rimN; }

    private static float clamp01(float k) {
        return k < 0f ? 0f : Math.min(k, 1f);
    }

    private static float ease(float k) {
        // Smoothstep: 0 and 1 map to themselves with zero slope; k = 0.5 gives 0.5 and k = 0.25
        // gives 0.15625.
        return k * k * (3f - 2f * k);
    }

    /** Wound open at the tear, collapsing away once the exit opens. */
    private float entryOpen(float t) {
        if (t < tearStart) return 0f;
        float in = ease(clamp01((t - tearStart) / tearOpen));
        if (t <= exitTick) return in;
        // Once the exit opens, the entry shrinks linearly to nothing over 6 ticks regardless of
        // cast scale; at exitTick + 3 it is half its opened size.
        return in * Math.max(0f, 1f - (t - exitTick) / 6f);
    }

    /** The mass leaving through the entry wound over the tear. */
    private float entryRun(float t) {
        // The run starts three ticks after the tear begins and ends at tearEnd; the divisor is
        // floored at 1 so a short tear cannot divide by zero or go negative.
        return ease(clamp01((t - (tearStart + 3)) / (float) Math.max(1, tearEnd - tearStart - 3)));
    }

    /** The far-side rift opens on the exit beat and stays open. */
    private float exitOpen(float t) {
        if (t < exitTick) return 0f;
        // EXIT_OPEN is used unscaled, so the exit always takes five ticks to open whatever the
        // duration.
        return ease(clamp01((t - exitTick) / (float) EXIT_OPEN));
    }

    /** The rift pinches shut after the return phase. */
    private float exitShut(float t) {
        // Stays 0 until returnEnd and reaches 1 at scarEnd.
        return ease(clamp01((t - returnEnd) / (float) Math.max(1, scarEnd - returnEnd)));
    }

    /** Progress of the return phase from the exit opening to its end. */
    private float returnRun(float t) {
        // Starts at exitTick rather than rendTick, so the mass is already part way back when the
        // rend fires; at 54 ticks it is ease(5/12), about 0.38, on the rend tick.
        return ease(clamp01((t - exitTick) / (float) Math.max(1, returnEnd - exitTick)));
    }

    /** One jagged rim point on the {@code u}/{@code v} plane, tear-axis skewed. */
    private Vec3 rimPoint(Vec3 center, double[] jag, int i, float halfU, float halfV, float t, float kink) {
        double a = Math.PI * 2.0 / RIM * i;
        // The jag term gives a fixed ±30% per point and the sine adds a slow ±7% ripple, so the
        // radius factor stays between 0.63 and 1.37.
        double wob = 1.0 + jag[i] * 0.30 + Math.sin(t * 0.20 + i * 1.7) * 0.07;
        double cu = Math.cos(a) * halfU * wob;
        double cv = Math.sin(a) * halfV * wob;
        // Only the upper half is shifted, by kink times the half-width, which leans the top of the
        // opening sideways; kink 0 leaves the shape unskewed.
        if (cv > 0) cu += kink * halfU;
        Vec3 p = center.add(planeU().scale(cu)).add(planeV().scale(cv));
        // Clamped to 0.1 above the floor so low rim points never sink below the target's ground
        // level.
        return new Vec3(p.x, Math.max(floorY + 0.1, p.y), p.z);
    }

    @Override
    protected void onTick() {
        // Decays before the acts run, so a beat that sets flash this tick starts at its full
        // value.
        flash *= 0.84f;
        // Through the tear the entry tracks the user; after that entryHome stays frozen and
        // hangAct sways around it.
        if (age <= tearEnd) { entryAt = ripSeat(userBox().getCenter(), entryHalfV()); entryHome = entryAt; }
        // The exit follows the impact point up to and including the rend tick, then freezes so
        // splinters, teeth and scar stay where the blow landed.
        if (age <= rendTick) exitAt = ripSeat(impactPoint, exitHalfV());

        // Dispatch by age: tear up to tearEnd, hang until exitTick, return from exitTick through
        // returnEnd, scar after that until the scaled end of the move; hangEnd does not gate
        // anything here.
        if (age <= tearEnd) tearAct();
        else if (age < exitTick) hangAct();
        if (age >= exitTick && age <= returnEnd) returnAct();
        if (age > returnEnd && age < beat(MOVE_END)) scarAct();
        // Runs every tick, so splinters keep flying and landing after returnAct stops.
        advanceSplinters();
    }

    /** The tear: fibres snap one by one while the wound widens. */
    private void tearAct() {
        gatherSelf(0.7f);
        // The opening sounds and shake fire once, on the first tick at or after tearStart.
        if (!torn && age >= tearStart) {
            torn = true;
            flash = 0.8f;
            sound(entryAt, SoundEvents.WITHER_BREAK_BLOCK, 0.95f, 0.45f);
            sound(entryAt, SoundEvents.BONE_BLOCK_BREAK, 0.8f, 0.4f);
            sound(entryAt, SoundEvents.CHAIN_BREAK, 0.7f, 0.5f);
            traumaNear(0.16f, 24f);
        }
        // a slow tearing crackle every third tick
        if (age % 3 == 0 && age > tearStart) {
            sound(entryAt, SoundEvents.AZALEA_LEAVES_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.2f);
        }
        // one fibre per even tick (keeping at least one), plus one extra as the
        // mass run crosses 0.45 and 0.7
        if (age > tearStart + 2 && age % 2 == 0 && fibresLeft > 1) {
            fibresLeft--;
            snapFibre(entryAt, entryHalfV());
        }
        // Comparing the previous tick's run with this one finds the single tick where it crosses
        // each threshold, so each extra snap fires only once.
        float wasIn = entryRun(age - 1), isIn = entryRun(age);
        if (fibresLeft > 0 && ((wasIn < 0.45f && isIn >= 0.45f) || (wasIn < 0.7f && isIn >= 0.7f))) {
            fibresLeft--;
            snapFibre(entryAt, entryHalfV());
            sound(entryAt, SoundEvents.BONE_BLOCK_BREAK, 0.55f, 0.55f);
        }

        float k = entryOpen(age);
        for (int i = 0; i < 3; i++) {
            // Motes spawn at random rim points at the current open size, so the spray widens as
            // the wound does.
            Vec3 on = rimPoint(entryAt, entryJag, rnd.nextInt(RIM), entryHalfV() * 0.48f * k, entryHalfV() * k, age, 0f);
            mote(on, planeN().scale((rnd.nextDouble() - 0.5) * 0.10).add(jitter(0.05)),
                    11 + rnd.nextInt(6), 0.050f * scale, BONE, VIOLET, 0.004f, 0.94f);
        }
        if (age % 2 == 0) {
            puff(entryAt.add(jitter(entryHalfV() * 0.5)), jitter(0.03).add(0, 0.02, 0),
                    18 + rnd.nextInt(8), 0.30f, 0.035f, MURK, 0.32f);
        }
        // Closing sounds play only on the last tear tick.
        if (age == tearEnd) {
            sound(entryAt, SoundEvents.ENDERMAN_TELEPORT, 0.9f, 0.45f);
            sound(entryAt, SoundEvents.CHAIN_BREAK, 0.6f, 0.35f);
        }
    }

    /** The hang: the open mouth breathes, seeping blood-motes. */
    private void hangAct() {
        // Sways by up to 0.06 along the plane normal around the frozen home, with a period of
        // about 35 ticks.
        entryAt = entryHome.add(planeN().scale(Math.sin(age * 0.18) * 0.06));
        if (!hanging) {
            hanging = true;
            sound(entryAt, SoundEvents.WARDEN_HEARTBEAT, 0.7f, 0.45f);
        }
        if (age % 5 == 0) sound(entryAt, SoundEvents.BONE_BLOCK_HIT, 0.32f, 0.4f + rnd.nextFloat() * 0.15f);
        if (age % 7 == 0) sound(entryAt, SoundEvents.CHAIN_HIT, 0.35f, 0.5f);
        // Every sixth tick another fibre goes, continuing the count the tear left and stopping at
        // zero.
        if (age % 6 == 0 && fibresLeft > 0) {
            fibresLeft--;
            snapFibre(entryAt, entryHalfV());
        }
        if (age % 2 == 0) {
            // Blood motes start at full-size rim points with an upward starting velocity.
            Vec3 on = rimPoint(entryAt, entryJag, rnd.nextInt(RIM), entryHalfV() * 0.48f, entryHalfV(), age, 0f);
            mote(on, new Vec3(0, 0.03, 0).add(jitter(0.02)), 16, 0.045f * scale,
                    BLOOD_HOT, BLOOD, -0.002f, 0.96f);
        }
        if (age % 3 == 0) {
            puff(entryAt.add(jitter(entryHalfV() * 0.6)), new Vec3(0, 0.015, 0).add(jitter(0.02)),
                    22 + rnd.nextInt(10), 0.32f, 0.030f, MURK, 0.26f);
        }
    }

    /** The exit rift rips open, then the force rends the target. */
    private void returnAct() {
        // First return tick only: flash, sounds, shake and an 18-mote ring out of the exit.
        if (!opened) {
            opened = true;
            flash = 0.9f;
            sound(exitAt, SoundEvents.WITHER_BREAK_BLOCK, 1.0f, 0.4f);
            sound(exitAt, SoundEvents.BONE_BLOCK_BREAK, 0.9f, 0.45f);
            sound(exitAt, SoundEvents.SOUL_ESCAPE.value(), 0.85f, 0.4f);
            traumaNear(0.30f, 30f);
            for (int i = 0; i < 18; i++) {
                // Directions from aroundAim at random angles are jittered and renormalised; motes
                // start half a hole-height out from the exit centre.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                mote(exitAt.add(out.scale(exitHalfV() * 0.5)), out.scale(0.10 + rnd.nextDouble() * 0.12),
                        14 + rnd.nextInt(8), 0.055f * scale, BONE, BLOOD, 0.006f, 0.95f);
            }
        }

        pressTarget(0.9f);
        // a crackle rising in pitch over the return
        if (age % 2 == 0) sound(exitAt, SoundEvents.AZALEA_LEAVES_BREAK, 0.4f, 0.4f + returnRun(age) * 0.3f);
        // exit fibres snap on odd ticks, keeping at least one
        if (age % 2 == 1 && exitFibres > 1) {
            exitFibres--;
            snapFibre(exitAt, exitHalfV());
        }

        // The rend lasts a single tick; rent guards it and later moves the flash to the exit and
        // enables the dripping below.
        if (age == rendTick && !rent) {
            rent = true;
            flash = 1.0f;
            strikeTarget(1.7f, React.CRUMPLE);
            traumaNear(0.90f, 40f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.42f);
            sound(targetCenter, SoundEvents.ENDERMAN_SCREAM, 1.0f, 0.5f);
            sound(targetCenter, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.35f);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.55f);
            // the detonation: bone splinters out the exit axis
            for (int i = 0; i < SPLINTERS; i++) {
                // The dir term biases each shard against the aim before renormalising, so the
                // spray leans opposite the aim direction.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).add(dir.scale(-0.45)).normalize();
                Splinter s = new Splinter();
                s.pos = exitAt.add(out.scale(exitHalfV() * 0.4));
                s.prev = s.pos;
                // Outward speed 0.24–0.50 per tick plus an upward kick of 0.16–0.30; each shard
                // lives 20–29 ticks.
                s.vel = out.scale(0.24 + rnd.nextDouble() * 0.26).add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
                s.axis = out;
                s.len = (float) (0.30 + rnd.nextDouble() * 0.45) * scale;
                s.width = (float) (0.045 + rnd.nextDouble() * 0.05) * scale;
                s.life = 20 + rnd.nextInt(10);
                splinters.add(s);
            }
            // motes and smoke bursting off the target's body
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                // About one mote in four is bone and the rest violet, chosen by rnd.nextInt(4) ==
                // 0.
                mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.34).add(0, 0.12, 0),
                        16 + rnd.nextInt(12), 0.075f * scale,
                        rnd.nextInt(4) == 0 ? BONE : VIOLET, BLOOD, 0.018f, 0.95f);
            }
            for (int i = 0; i < 12; i++) {
                puff(targetCenter.add(jitter(bodyW() * 0.6)), jitter(0.05).add(0, 0.03, 0),
                        26 + rnd.nextInt(12), 0.42f, 0.05f, MURK, 0.38f);
            }
        }
        // From the tick after the rend until returnEnd, a mote with a downward start leaves the
        // target's body every third tick.
        if (rent && age > rendTick && age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.04, 0).add(jitter(0.03)),
                    14, 0.05f * scale, BLOOD_HOT, MURK, 0.012f, 0.96f);
        }
    }

    /** The exit rift pinches itself shut. */
    private void scarAct() {
        // First scar tick only.
        if (!scarred) {
            scarred = true;
            sound(exitAt, SoundEvents.SHIELD_BREAK, 0.7f, 0.45f);
            sound(exitAt, SoundEvents.CHAIN_BREAK, 0.6f, 0.55f);
            sound(exitAt, SoundEvents.BONE_BLOCK_BREAK, 0.5f, 0.5f);
        }
        if (age % 5 == 0) sound(exitAt, SoundEvents.CHAIN_HIT, 0.32f, 0.6f + rnd.nextFloat() * 0.2f);
        if (age % 3 == 0) {
            // As exitShut rises, the sampled rim narrows to 15% of its width and its top leans by
            // up to KINK, close to the shape renderCore draws.
            Vec3 on = rimPoint(exitAt, exitJag, rnd.nextInt(RIM),
                    exitHalfV() * 0.45f * (1f - exitShut(age) * 0.85f), exitHalfV(), age, KINK * exitShut(age));
            mote(on, new Vec3(0, 0.035, 0).add(jitter(0.02)), 18, 0.040f * scale,
                    BLOOD_HOT, VIOLET, -0.002f, 0.97f);
        }
    }

    /** A fibre snaps: a chain-break sound and a splatter of motes. */
    private void snapFibre(Vec3 center, float halfV) {
        // The snap point is spread vertically over ±70% of halfV around the centre.
        Vec3 at = center.add(planeV().scale((rnd.nextDouble() - 0.5) * halfV * 1.4));
        sound(at, SoundEvents.CHAIN_BREAK, 0.5f, 0.85f + rnd.nextFloat() * 0.5f);
        for (int i = 0; i < 4; i++) {
            // Motes fly sideways along the rim plane with a small random upward part.
            mote(at.add(jitter(0.15)), planeU().scale((rnd.nextDouble() - 0.5) * 0.24).add(0, rnd.nextDouble() * 0.06, 0),
                    12 + rnd.nextInt(6), 0.050f * scale, BONE, VIOLET, 0.005f, 0.94f);
        }
    }

    private void advanceSplinters() {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            // Saved before moving so renderDark can lerp between the last two tick positions.
            s.prev = s.pos;
            // Gravity of 0.038 per tick is added, then the whole velocity loses 2% to drag.
            s.vel = s.vel.add(0, -0.038, 0).scale(0.98);
            s.pos = s.pos.add(s.vel);
            s.age++;
            // Removed by age or on reaching the floor, whichever comes first; removing through the
            // iterator avoids a concurrent modification.
            if (s.age >= s.life || s.pos.y <= floorY + 0.08) it.remove();
        }
    }

    // --- main pass: the solid read, lit --------------------------------------

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // rims, throats and fibres at both holes
        float e = entryOpen(t);
        // Below 2% open nothing is drawn, which skips degenerate geometry at the tear's first
        // instant.
        if (e > 0.02f) {
            float halfV = entryHalfV() * e;
            // Throat, edge and fibres share one size so they line up; the width is always 48% of
            // the height.
            drawThroat(b, cam, entryAt, entryJag, halfV * 0.48f, halfV, t, 0f, 0.55f * e * fade);
            drawEdge(b, cam, left, up, entryAt, entryJag, halfV * 0.48f, halfV, t, 0f, 0.85f * e * fade);
            drawFibres(b, cam, left, up, entryAt, entryJag, fibresLeft, halfV * 0.48f, halfV, t, 0f, 0.75f * e * fade);
        }
        float x = exitOpen(t);
        if (x > 0.02f) {
            float shut = exitShut(t);
            float halfV = exitHalfV() * x;
            // The exit narrows to 12% of its open width as it shuts, and out drops to 0.45 to dim
            // it.
            float halfU = halfV * 0.45f * (1f - shut * 0.88f);
            float out = 1f - shut * 0.55f; // fades as the exit shuts
            drawThroat(b, cam, exitAt, exitJag, halfU, halfV, t, KINK * shut, 0.6f * out * fade);
            drawEdge(b, cam, left, up, exitAt, exitJag, halfU, halfV, t, KINK * shut, 0.9f * out * fade);
            drawFibres(b, cam, left, up, exitAt, exitJag, exitFibres, halfU, halfV, t, KINK * shut, 0.7f * out * fade);
            // Teeth appear only once shutting is past 15%.
            if (shut > 0.15f) drawStitches(b, cam, left, up, halfU, halfV, t, shut, 0.8f * out * fade);
        }
        // the returning mass
        float run = returnRun(t);
        // returnRun holds at 1 after returnEnd, so the sheath stays at full reach for four more
        // ticks, then vanishes.
        if (run > 0.02f && t < returnEnd + 4) drawMassSheath(b, cam, left, up, run, t);
        // the wound flash + shatter plume
        if (flash > 0.03f) {
            // Before the rend the flash marks the entry; from the rend on, the exit.
            Vec3 wound = rent ? exitAt : entryAt;
            // The ring grows as flash decays: at flash 1 its radius is 0.5 bodyW, and five ticks
            // later (flash about 0.42) about 2.0 bodyW.
            MoveFxDraw.camRing(b, cam, left, up, wound, (float) (bodyW() * (0.5 + (1f - flash) * 2.6)),
                    0.16f * scale, BONE, 0.7f * flash * fade, 26);
            float ran = 1f - flash;
            float gauge = (float) (bodyW() * 0.09) * flash;
            for (int i = 0; i < TEAR_RUNS; i++) {
                // Five cracks evenly spaced around the plane; the 0.6 versus 0.2 radian offset
                // rotates the pattern after the rend.
                double a = Math.PI * 2 / TEAR_RUNS * i + (rent ? 0.6 : 0.2);
                Vec3 out = planeU().scale(Math.cos(a)).add(planeV().scale(Math.sin(a)));
                Vec3 kink = planeU().scale(-Math.sin(a)).add(planeV().scale(Math.cos(a)));
                double side = (i % 2 == 0) ? 1 : -1;
                // The (i * 7) % 5 term gives length factors 0.7, 0.85, 1.0, 0.775 and 0.925 for
                // cracks 0 to 4; all lengthen as ran grows.
                double len = bodyW() * (0.55 + 1.5 * ran) * (0.7 + 0.3 * ((i * 7) % 5) / 4.0);
                Vec3 p0 = floored(wound.add(out.scale(bodyW() * 0.35)));
                // Each crack bends sideways at p1 by 18% of its length, to alternating sides per
                // crack, then partly back by 10% at p2, and every point stays above the floor.
                Vec3 p1 = floored(p0.add(out.scale(len * 0.55)).add(kink.scale(len * 0.18 * side)));
                Vec3 p2 = floored(p1.add(out.scale(len * 0.45)).subtract(kink.scale(len * 0.10 * side)));
                FxGeometry.cylinder(b, cam, p0, p1, gauge, gauge * 0.55f, 4, BONE, BONE, 0.85f * flash * fade, 0.6f * flash * fade);
                // The second segment tapers to zero radius and zero end alpha, giving each crack a
                // pointed tip.
                FxGeometry.cylinder(b, cam, p1, p2, gauge * 0.55f, 0f, 4, BONE, VIOLET, 0.6f * flash * fade, 0f);
            }
            FxGeometry.starBurst(b, cam, left, up, wound.x, wound.y, wound.z,
                    0.26f * flash, 0.08f, 5, BLOOD_HOT, BONE, 0.28f * flash * fade, t * 0.2f);
        }
    }

    /** Lit throat: a ring of glowing facets inside the rim. */
    private void drawThroat(VertexConsumer b, Vec3 cam, Vec3 center, double[] jag,
                            float halfU, float halfV, float t, float kink, float alpha) {
        // Scales the centre alpha between 0.3 and 1.0 over time.
        float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.28);
        for (int i = 0; i < RIM; i++) {
            // The fan sits at 72% of the rim size so the bone edge frames it.
            Vec3 p0 = rimPoint(center, jag, i, halfU * 0.72f, halfV * 0.72f, t, kink);
            Vec3 p1 = rimPoint(center, jag, (i + 1) % RIM, halfU * 0.72f, halfV * 0.72f, t, kink);
            // The centre is passed twice, so each quad is a triangle fanning from the hot centre
            // to a dimmer pair of rim points.
            FxGeometry.quadShaded(b, cam, center.x, center.y, center.z, BLOOD_HOT, alpha * pulse,
                    p0.x, p0.y, p0.z, BLOOD, alpha * 0.22f,
                    p1.x, p1.y, p1.z, BLOOD, alpha * 0.22f,
                    center.x, center.y, center.z, BLOOD_HOT, alpha * pulse);
        }
    }

    /** Bone rim + a wider, faint violet rim around it. */
    private void drawEdge(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, Vec3 center, double[] jag,
                          float halfU, float halfV, float t, float kink, float alpha) {
        Vec3[] loop = new Vec3[RIM + 1];
        // RIM + 1 points, the last repeating index 0, close the ribbon into a loop.
        for (int i = 0; i <= RIM; i++) loop[i] = rimPoint(center, jag, i % RIM, halfU, halfV, t, kink);
        FxGeometry.ribbon(b, cam, left, up, loop, 0.18f * scale, 0.18f * scale, BONE, BONE, alpha, alpha);
        // A wider, far fainter ribbon over the same loop.
        FxGeometry.ribbon(b, cam, left, up, loop, 0.30f * scale, 0.30f * scale, VIOLET, VIOLET_DEEP, alpha * 0.18f, alpha * 0.1f);
    }

    /** Sagging sinew bridges across the opening. */
    private void drawFibres(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, Vec3 center, double[] jag,
                            int count, float halfU, float halfV, float t, float kink, float alpha) {
        // The min keeps i inside fibreAt whatever count is passed.
        for (int i = 0; i < Math.min(count, FIBRES); i++) {
            int a = (int) (fibreAt[i] * RIM) % RIM;
            // The far end sits about halfway round the rim, plus i; for fibreAt 0.3 and i = 2, a =
            // 5 and c = (5 + 9 + 2) % 18 = 16.
            int c = (a + RIM / 2 + i) % RIM;
            Vec3 p0 = rimPoint(center, jag, a, halfU, halfV, t, kink);
            Vec3 p1 = rimPoint(center, jag, c, halfU, halfV, t, kink);
            // The midpoint sags by 10% of halfV and sways along the normal by up to 12% of halfU;
            // the two segments draw the bent fibre.
            Vec3 sag = p0.lerp(p1, 0.5).subtract(0, halfV * 0.1, 0).add(planeN().scale(Math.sin(t * 0.3 + i) * halfU * 0.12));
            FxGeometry.segment(b, cam, left, up, p0, sag, 0.045f * scale, BONE, alpha);
            FxGeometry.segment(b, cam, left, up, sag, p1, 0.045f * scale, BONE, alpha);
        }
    }

    /** Teeth on the exit rim as it shuts: six shards reaching across it. */
    private void drawStitches(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float halfU, float halfV,
                              float t, float shut, float alpha) {
        Vec3 u = planeU(), v = planeV();
        for (int i = 0; i < 6; i++) {
            // Heights (i + 0.5)/6 spread the six teeth from -0.75 to +0.75 of halfV around the
            // exit centre.
            double k = (i + 0.5) / 6.0;
            double side = (i % 2 == 0) ? 1 : -1;
            // Alternate teeth root on opposite sides; the upper three take the same kink shift
            // rimPoint gives the top half, so they stay on the skewed rim.
            Vec3 on = exitAt.add(v.scale((k - 0.5) * 2.0 * halfV * 0.9)).add(u.scale(side * halfU * 0.6 + halfU * KINK * shut * (k > 0.5 ? 1 : 0)));
            // Tips extend a further 1.5 half-widths plus 0.1 in the same sideways direction as the
            // root, with a small sway along the normal.
            Vec3 tip = on.add(u.scale(side * halfU * 1.5 + 0.10)).add(planeN().scale(Math.sin(t * 0.2 + i) * 0.06));
            FxGeometry.shard(b, cam, on, tip, 0.045f * scale, BONE, VIOLET, alpha);
        }
    }

    private Vec3 floored(Vec3 p) {
        // Same floor margin as rimPoint.
        return new Vec3(p.x, Math.max(floorY + 0.1, p.y), p.z);
    }

    /**
     * The dark mass drawn into the entry hole: a tapering smoke column behind
     * the hole with trailing tendrils, shrinking as {@code in} rises.
     */
    private void drawEntryMass(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float in, float t) {
        // The column starts 1.35 body widths behind the frozen home, against the plane normal, and
        // ends at the current entry centre.
        Vec3 chest = entryHome.subtract(planeN().scale(bodyW() * 1.35));
        Vec3 nose = entryAt;
        // The tail slides toward the nose as in rises, so the column shortens and its radius falls
        // to 55% by in = 1.
        Vec3 tail = chest.lerp(nose, in);
        float r = (float) (bodyW() * 0.40 * (1.0 - in * 0.45));
        for (int i = 0; i < MASS_SEGS; i++) {
            double k0 = i / (double) MASS_SEGS, k1 = (i + 1) / (double) MASS_SEGS;
            // Five segments widen from 0.6 r at the tail to r at the nose.
            FxGeometry.cylinder(fog, cam, floored(tail.lerp(nose, k0)), floored(tail.lerp(nose, k1)),
                    r * (float) (0.6 + k0 * 0.4), r * (float) (0.6 + k1 * 0.4), MASS_SIDES, VOID, MURK, 0.92f * fade, 0.85f * fade);
        }
        // The nose cap shrinks to nothing as in reaches 1.
        FxGeometry.sphereBand(fog, cam, floored(nose), planeN(), r * 0.8f * (1f - in), -POLE, POLE, 2, 10, VOID, MURK, 0.92f * fade, 0.8f * fade);
        for (int i = 0; i < TENDRILS; i++) {
            // Phases turn over time with the opposite sign from the sheath's tendrils.
            double a = tendrilPhase[i] - t * 0.15;
            Vec3 root = tail.add(planeU().scale(Math.cos(a) * r)).add(planeV().scale(Math.sin(a) * r));
            Vec3 out = planeU().scale(Math.cos(a)).add(planeV().scale(Math.sin(a))).subtract(planeN().scale(0.45)).normalize();
            Vec3[] pts = new Vec3[4];
            for (int p = 0; p < 4; p++) {
                double u = p / 3.0;
                double wave = Math.sin(t * 0.32 + tendrilPhase[i] + u * 3.0) * bodyW() * 0.18 * u;
                // Sway and reach grow along each tendril, and the reach drops to zero at in = 1.
                pts[p] = floored(root.add(out.scale(bodyW() * 0.6 * (1f - in) * u)).add(0, wave, 0));
            }
            FxGeometry.ribbon(fog, cam, left, up, pts, (float) (bodyW() * 0.13), 0.02f, VOID, MURK, 0.8f * (1f - in) * fade, 0f);
        }
    }

    /**
     * The lit sheath of the returning mass: a violet cylinder from the target
     * to the nose, tendrils at the nose, and a cap band.
     */
    private void drawMassSheath(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float run, float t) {
        Vec3 back = dir.scale(-1.0);
        // The nose starts at the exit and moves back against the aim by up to 1.45 body widths as
        // run reaches 1.
        Vec3 nose = exitAt.add(back.scale(bodyW() * 1.45 * run));
        Vec3 tail = targetCenter.add(dir.scale(bodyW() * 0.30));
        // Radius grows from 40% to all of 0.40 bodyW as run goes from 0 to 1.
        float r = (float) (bodyW() * 0.40 * (0.4f + 0.6f * run));
        FxGeometry.cylinder(b, cam, tail, nose, r * 1.15f, r * 0.55f, 10, VIOLET_DEEP, VIOLET, 0.30f * fade, 0.55f * fade);
        for (int i = 0; i < TENDRILS; i++) {
            double a = tendrilPhase[i] + t * 0.15;
            Vec3 root = nose.add(planeU().scale(Math.cos(a) * r * 1.1)).add(planeV().scale(Math.sin(a) * r * 1.1));
            FxGeometry.tendril(b, cam, left, up, root.x, root.y, root.z, (float) (bodyW() * 0.7 * run), (float) (bodyW() * 0.2),
                    (float) (t * 0.32 + i * 1.7), 0.055f * scale, VIOLET, BONE, 0.55f * run * fade, 5);
        }
        FxGeometry.sphereBand(b, cam, nose, back, r * 0.85f, -POLE, POLE, 2, 10, VIOLET_DEEP, BLOOD_HOT, 0.28f * fade, 0.4f * fade);
    }

    // --- dark pass ---------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float in = entryRun(t);
        // True only strictly inside the run, so the mass column disappears and the lips stop
        // spreading once in reaches 1.
        boolean going = !dying && in > 0f && in < 1f;
        // While dying, the entry hole and its mass are skipped and the exit is still drawn; the
        // return below is cut off by the early return, and so are the splinters.
        if (!dying) {
            float e = entryOpen(t);
            if (e > 0.02f) {
                float halfV = entryHalfV() * e;
                drawHole(fog, cam, entryAt, entryJag, halfV * 0.48f, halfV, t, 0f, 0.92f * fade);
                // spread grows from 1 to 1.8 while the mass is drawn in.
                drawLips(fog, cam, entryAt, entryJag, halfV * 0.48f, halfV, t, 0f, going ? 1f + 0.8f * in : 1f, 0.88f * fade);
            }
            if (going) drawEntryMass(fog, cam, left, up, in, t);
        }
        float x = exitOpen(t);
        if (x > 0.02f) {
            float shut = exitShut(t);
            float halfV = exitHalfV() * x;
            float halfU = halfV * 0.45f * (1f - shut * 0.88f);
            // The dark exit fades to half as it shuts, a little less than the lit pass's 0.45.
            float out = 1f - shut * 0.50f;
            drawHole(fog, cam, exitAt, exitJag, halfU, halfV, t, KINK * shut, 0.92f * out * fade);
            drawLips(fog, cam, exitAt, exitJag, halfU, halfV, t, KINK * shut, 1f, 0.88f * out * fade);
        }
        if (dying) return;

        // the returning mass: dark smoke cylinder and tendrils
        float run = returnRun(t);
        if (run > 0.02f && t < returnEnd + 4) {
            Vec3 back = dir.scale(-1.0);
            // Same nose, tail and radius as drawMassSheath, so the dark mass lines up with the lit
            // sheath.
            Vec3 nose = exitAt.add(back.scale(bodyW() * 1.45 * run));
            Vec3 tail = targetCenter.add(dir.scale(bodyW() * 0.30));
            float r = (float) (bodyW() * 0.40 * (0.4f + 0.6f * run));
            for (int i = 0; i < MASS_SEGS; i++) {
                double k0 = i / (double) MASS_SEGS, k1 = (i + 1) / (double) MASS_SEGS;
                // Segments taper from r at the tail to 0.55 r at the nose.
                FxGeometry.cylinder(fog, cam, tail.lerp(nose, k0), tail.lerp(nose, k1),
                        r * (float) (1.0 - k0 * 0.45), r * (float) (1.0 - k1 * 0.45),
                        MASS_SIDES, VOID, MURK, 0.92f * fade, 0.85f * fade);
            }
            FxGeometry.sphereBand(fog, cam, nose, back, r * 0.8f, -POLE, POLE, 2, 10, VOID, MURK, 0.92f * fade, 0.8f * fade);
            for (int i = 0; i < TENDRILS; i++) {
                double a = tendrilPhase[i] + t * 0.15;
                Vec3 root = nose.add(planeU().scale(Math.cos(a) * r)).add(planeV().scale(Math.sin(a) * r));
                // Tendrils flare backward against the aim.
                Vec3 out = planeU().scale(Math.cos(a)).add(planeV().scale(Math.sin(a))).add(back.scale(0.45)).normalize();
                Vec3[] pts = new Vec3[4];
                for (int p = 0; p < 4; p++) {
                    double u = p / 3.0;
                    double wave = Math.sin(t * 0.32 + tendrilPhase[i] + u * 3.0) * bodyW() * 0.20 * u;
                    pts[p] = root.add(out.scale(bodyW() * 0.7 * run * u)).add(0, wave, 0);
                }
                FxGeometry.ribbon(fog, cam, left, up, pts, (float) (bodyW() * 0.15), 0.02f, VOID, MURK, 0.8f * run * fade, 0f);
            }
        }
        // splinter silhouettes, interpolated between ticks
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Splinter s : splinters) {
            // Alpha falls linearly to zero over each splinter's life.
            float left_ = 1f - (float) s.age / s.life;
            Vec3 at = s.prev.lerp(s.pos, pt);
            // Each shard runs from its interpolated position along its launch direction for its
            // length.
            FxGeometry.shard(fog, cam, at, at.add(s.axis.scale(s.len)), s.width, MURK, BONE, 0.85f * left_ * fade);
        }
    }

    /** A dark jagged disc filling the hole. */
    private void drawHole(VertexConsumer fog, Vec3 cam, Vec3 center, double[] jag,
                          float halfU, float halfV, float t, float kink, float alpha) {
        // Fan of VOID quads, with rim vertices at 90% of the centre alpha.
        for (int i = 0; i < RIM; i++) {
            Vec3 p0 = rimPoint(center, jag, i, halfU, halfV, t, kink);
            Vec3 p1 = rimPoint(center, jag, (i + 1) % RIM, halfU, halfV, t, kink);
            FxGeometry.quadShaded(fog, cam, center.x, center.y, center.z, VOID, alpha,
                    p0.x, p0.y, p0.z, VOID, alpha * 0.90f,
                    p1.x, p1.y, p1.z, VOID, alpha * 0.90f,
                    center.x, center.y, center.z, VOID, alpha);
        }
    }

    /** Lips peeled off the hole rim; {@code spread} widens them while the mass is drawn in. */
    private void drawLips(VertexConsumer fog, Vec3 cam, Vec3 center, double[] jag,
                          float halfU, float halfV, float t, float kink, float spread, float alpha) {
        Vec3 n = planeN();
        for (int i = 0; i < RIM; i++) {
            Vec3 p0 = rimPoint(center, jag, i, halfU, halfV, t, kink);
            Vec3 p1 = rimPoint(center, jag, (i + 1) % RIM, halfU, halfV, t, kink);
            double side = (i % 2 == 0) ? 1 : -1;
            // Peel is 30–50% of halfU depending on that point's jag, times spread; alternate lips
            // go to opposite sides of the plane.
            double peel = halfU * (0.30 + 0.2 * Math.abs(jag[i])) * spread;
            // Each lip edge also pushes outward from the centre by 40% of the peel, then is kept
            // above the floor.
            Vec3 q0 = floored(p0.add(n.scale(side * peel)).add(p0.subtract(center).normalize().scale(peel * 0.4)));
            Vec3 q1 = floored(p1.add(n.scale(side * peel)).add(p1.subtract(center).normalize().scale(peel * 0.4)));
            FxGeometry.quadShaded(fog, cam, p0.x, p0.y, p0.z, VOID, alpha,
                    p1.x, p1.y, p1.z, VOID, alpha, q1.x, q1.y, q1.z, MURK, alpha * 0.65f,
                    q0.x, q0.y, q0.z, MURK, alpha * 0.65f);
        }
    }
}
