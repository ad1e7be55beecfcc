package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Entrainment: two pendulum bobs swing on opposite sides of the fight, the caster's steady and the
 * foe's faster and out of phase. Each timed re-key pulls the foe's frequency and phase toward the
 * caster's, drifting its bob from blue toward gold with a chain clink and a bell, until the two lock
 * in unison with a bell, an anvil and a beacon note. Shortly after the lock the foe's clock sinks
 * out in a puff of dross. A catenary link joins the two bobs, sagging with the remaining phase and
 * rate error, and a drum score marks the downbeats under the caster throughout. A miss skips
 * everything on the foe's side.
 */
final class EntrainmentFx extends AbstractMoveFx {

    // Tuning (nominal ticks on a 50-tick cast, rescaled to the real duration by beat()).
    private static final int    END           = 50;   // nominal end of the cast
    private static final int    NOMINAL       = 50;   // sim-tick pacing reference
    private static final int    FIGURE_USER   = 6;    // your bob begins its swing
    private static final int    FIGURE_FOE    = 12;   // the foe's conjured bob begins
    private static final int[]  CORRECT       = {18, 26, 34}; // the timed taps the aim tracks (re-keys)
    private static final int    LOCK          = 40;   // phases match → the bob flares and locks
    private static final int    SINK          = 44;   // the bob sinks out into dross
    private static final int    BEATS         = 6;    // the drum score

    // Colour — warm caster gold against the foe's blue, cream accents, and dark dross for the powder.
    private static final int    PLAIN         = 0xFFFFFFFF; // the struck bell's brightness
    private static final int    CREAM         = 0xFFF2E6C4; // arc filament, ring edge
    private static final int    CREAM_DIM     = 0xFFBFB08A; // link, still-blue powder
    private static final int    BEAT_GOLD     = 0xFFFFD27A; // the caster's clock, the link at lock
    private static final int    OFF_BLUE      = 0xFF7FA8D8; // the foe's clock, disarrayed
    private static final int    DROSS         = 0xFF3A362C; // the foe's powder

    // The aim. Your bob swings true; the foe's conjured bob swings faster (1.42x) and is closed in
    // on by each re-key until the lock.
    private static final double AMP = Math.toRadians(34.0);
    private static final float  OFF_RATE = 1.42f;
    private static final float  PULL = 0.62f;              // omega/phase closure per correct tap
    private static final double ARM = 0.30;                // bob arm length, fraction of body reach
    private static final double BOB = 0.085;               // bob radius, fraction of body reach
    private static final int    ARC_POINTS = 13;
    private static final int    LINK_POINTS = 8;
    private static final double LINK_SAG = 0.26;           // catenary droop, fraction of span
    private static final double REST_LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Phases and playback state. {@code period} is the fractional beat of the cast's count.
    private final float period;
    private final int[] downbeat = new int[BEATS];
    private final int[] correctAt = new int[CORRECT.length];
    private final int  userUp;
    private final int  foeUp;
    private final int  lockAt;
    private final int  sinkAt;
    private final double[] linkFloor = new double[LINK_POINTS + 1];

    private final float userOmega;     // fixed: the aim is vs your honest reference
    private float foeOmega;            // closes as the aim re-keys the foe
    private float userPhase;
    private float foePhase;

    private float tint;                // 0..1 — the lock-toward-caster colour drift
    private float pullFlash = 0f, lockFlash = 0f;

    private float ringAge = 99f;
    private Vec3  ringAt;
    private boolean ringOnFoe;

    private int     pulls = 0;         // correct taps landed
    private boolean locked = false;
    private boolean sunk = false;

    EntrainmentFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The fractional beat of the cast's count.
        this.period = (duration - 1) / 6.25f;
        // The first downbeat is always tick 1, which lines up with the opening drum hit in onTick.
        for (int i = 0; i < BEATS; i++) downbeat[i] = Math.max(1, Math.round(1 + i * period));

        // The aim's beats fall at fixed fractions of the cast, clamped monotone so a short duration
        // keeps every phase's events distinct.
        userUp = beat(FIGURE_USER);
        // Each later event is forced at least two ticks after the one before it. On a very short
        // cast, beat() could otherwise collapse several events onto the same tick, and the order
        // foeUp < re-keys < lock < sink would break.
        foeUp = Math.max(userUp + 2, beat(FIGURE_FOE));
        // The "+ i" keeps the three re-key ticks strictly increasing, because onTick treats them
        // as a sequence: re-key i only fires if pulls is not yet past i.
        for (int i = 0; i < CORRECT.length; i++) correctAt[i] = Math.max(foeUp + 2 + i, beat(CORRECT[i]));
        lockAt = Math.max(correctAt[CORRECT.length - 1] + 2, beat(LOCK));
        sinkAt = Math.max(lockAt + 2, beat(SINK));

        this.userOmega = (float) (2 * Math.PI / period);
        this.foeOmega = userOmega * OFF_RATE;
        // The foe's bob starts out of phase with yours.
        this.foePhase = (float) (0.8 * Math.PI);
    }

    /**
     * This rescales a nominal tick to the real duration and rounds it, never below tick 1. For
     * example, nominal 40 on a 25-tick cast gives 20.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * This brings an angle into -pi..pi by whole turns. The loops stay short because the phase
     * differences passed in are already close to that range.
     */
    private static float wrap(float angle) {
        while (angle >  (float) Math.PI) angle -= 2f * (float) Math.PI;
        while (angle < -(float) Math.PI) angle += 2f * (float) Math.PI;
        return angle;
    }

    // ---------------------------------------------------------------- boxes

    /** The held pose's posed box, falling back to a box around {@code source} when no pose is available. */
    private AABB userBox() {
        AABB posed = posedUserBox();
        // The fallback box spans 1.6 above-to-below around the source, reaching further down than
        // up, so it approximates a body standing below the source point.
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB foeBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** A body's effective reach across its three axes — the bob is sized to the bounds, never assumed. */
    private static double reachOf(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double armOf(AABB b) { return reachOf(b) * ARM; }

    /** Where a bob hangs for a body: beside it toward {@code dir*side}, above the body's centre. */
    private Vec3 pivot(AABB b, int side) {
        Vec3 c = b.getCenter();
        double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // The pivot is pushed past the body's horizontal half-width, plus 1.6 bob radii and a 0.10
        // margin, so the bob disc clears the body's side.
        double out = half + reachOf(b) * BOB * 1.6 + 0.10;
        // dir*side puts the caster's bob toward the foe and the foe's bob toward the caster, so
        // both bobs hang inside the gap between them.
        return new Vec3(c.x, c.y + b.getYsize() * 0.26, c.z).add(dir.scale(out * side));
    }

    private Vec3 userPivot() { return pivot(userBox(), 1); }
    private Vec3 foePivot() { return pivot(foeBox(), -1); }

    /** The swing's side axis — horizontal and perpendicular to the live {@code dir}. */
    private Vec3 swingSide() {
        Vec3 s = dir.cross(UP);
        // When dir is vertical, the cross product vanishes, so a fixed x axis keeps the swing
        // plane defined.
        return s.lengthSqr() > 1.0E-6 ? s.normalize() : new Vec3(1, 0, 0);
    }

    /** A bob's position: a lever arm swung by {@code theta} off the vertical. */
    private Vec3 bobAt(Vec3 pivot, double arm, double theta) {
        return pivot.add(swingSide().scale(Math.sin(theta) * arm)).subtract(0, Math.cos(theta) * arm, 0);
    }

    /** Each swing's angle at an interpolated tick. */
    private double userTheta(float t) { return AMP * Math.sin(userPhase + (t - age) * userOmega); }
    private double foeTheta(float t) { return AMP * Math.sin(foePhase + (t - age) * foeOmega); }

    private Vec3 userBob(float t) { AABB b = userBox(); return bobAt(userPivot(), armOf(b), userTheta(t)); }
    private Vec3 foeBob(float t) { AABB b = foeBox(); return bobAt(foePivot(), armOf(b), foeTheta(t)); }

    /** Aim error, 0 (locked) .. 1 (anti-phase): the angle between the two phases or the discrepancy
     *  between the two frequencies — whichever is larger. Drives the catenary's sag. */
    private float error() {
        // The wrapped difference gives the shortest angle between the two phases, so anti-phase
        // reads as 1 and in-phase reads as 0, however many turns either phase has run.
        float phase = Math.abs(wrap(foePhase - userPhase)) / (float) Math.PI;
        // The rate error is normalised by the starting gap, userOmega*(OFF_RATE-1). That makes it
        // 1 before any re-key and about 0.38, 0.14, 0.05 after each one. The 0.0001 floor guards
        // the division if userOmega were ever zero.
        float rate = Math.abs(foeOmega - userOmega) / Math.max(0.0001f, userOmega * (OFF_RATE - 1f));
        return clamp01(Math.max(phase, rate));
    }

    // ---------------------------------------------------------------- the simulation

    @Override
    protected void onTick() {
        pullFlash *= 0.80f;
        lockFlash *= 0.88f;
        ringAge += 1f;
        // Phases accumulate without bound. Every consumer reads them through sin or wrap, so only
        // the difference between the two phases matters.
        userPhase += userOmega;
        foePhase += foeOmega;

        // Cast: the caster sways and the first drum beat sounds, the downbeats follow, and each
        // clock chimes as it starts swinging.
        if (age == 1) {
            swaySelf(FIGURE_USER, period);
            sound(casterGround(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.48f, 1.0f);
        }
        for (int i = 0; i < BEATS; i++) if (age == downbeat[i]) strikeDownbeat(i);
        if (age == userUp) {
            sound(userPivot(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.40f, 1.45f);
            sound(userPivot(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.28f, 1.60f);
        }
        if (age == foeUp && !missed) {
            sound(foePivot(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.36f, 1.05f);
            sound(foePivot(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 1.15f);
        }

        // Each clock ticks as its bob crosses rest.
        if (age >= userUp) tock(userPhase, userOmega, userPivot(), 1.6f, 0.26f);
        if (age >= foeUp && !missed && !locked)
            // The foe's clock ticks lower while it is still blue and pitches up as the tint turns gold.
            tock(foePhase, foeOmega, foePivot(), 1.6f - 0.42f * (1f - tint), 0.22f);

        // The re-keys: each closes both omega and phase toward yours (closure on the wrapped
        // difference, so there is no snap), drifts the foe's tint toward gold, and rings a bell.
        for (int i = 0; i < correctAt.length; i++) {
            // "pulls > i" stops a re-key from firing twice, and a miss skips every re-key.
            if (age != correctAt[i] || pulls > i || missed) continue;
            pulls = i + 1;
            pullFlash = 1f;
            // Each re-key removes 62% of the remaining rate gap. With userOmega as 1, the gap goes
            // 0.42, 0.16, 0.06 over the three re-keys, so the rate never quite matches until the
            // lock pins it.
            foeOmega += (userOmega - foeOmega) * PULL;
            // Closing on the wrapped difference keeps the phase from jumping a full turn: the
            // remaining offset, taken in -pi..pi, shrinks by PULL, so an offset of 0.8*pi becomes
            // about 0.30*pi after the first re-key.
            foePhase = userPhase + wrap(foePhase - userPhase) * (1f - PULL);
            tint = Math.min(1f, tint + 1f / CORRECT.length);
            Vec3 b = foeBob(age);
            sound(b, SoundEvents.CHAIN_PLACE, 0.44f, 1.05f + i * 0.16f);
            sound(b, SoundEvents.NOTE_BLOCK_BELL.value(), 0.32f, 1.05f + i * 0.18f);
            for (int k = 0; k < 9; k++)            // a bright scatter around the bob
                mote(b.add(jitter(bobR(foeBox()) * 1.3)),
                        jitter(0.035).add(0, 0.02, 0),
                        14 + rnd.nextInt(8), 0.040f * scale,
                        FxGeometry.lerpColor(OFF_BLUE, BEAT_GOLD, tint), CREAM, 0.004f, 0.94f);
        }

        // The lock: phases and rates coincide; the gold flash and the bell, anvil and beacon notes
        // carry it.
        if (age == lockAt && !locked && !missed) {
            locked = true;
            lockFlash = 1f;
            tint = 1f;
            // The lock overwrites the remaining rate and phase gap, which the geometric pulls
            // never fully close, so error() reads exactly 0 and the link hangs taut.
            foeOmega = userOmega;   // pin it exactly
            foePhase = userPhase;
            Vec3 b = foeBob(age);
            sound(b, SoundEvents.NOTE_BLOCK_BELL.value(), 0.72f, 1.20f); // the lock's own note
            sound(b, SoundEvents.ANVIL_LAND, 0.42f, 1.30f);
            sound(b, SoundEvents.BEACON_POWER_SELECT, 0.46f, 1.50f);
            strikeTarget(0.35f, React.RATTLE);
            traumaNear(0.09f, 18);
            for (int k = 0; k < 16; k++)               // the gold shiver around the bob
                mote(b.add(jitter(bobR(foeBox()) * 1.6)),
                        aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.05 + rnd.nextDouble() * 0.05),
                        18 + rnd.nextInt(10), 0.045f * scale, BEAT_GOLD, PLAIN, 0.006f, 0.94f);
            markRing(groundAt(targetCenter.x, targetCenter.z), true); // the gold ring under the foe
        }

        // The sink: a low bass note and a puff of dross where the foe's clock hung.
        if (age == sinkAt && locked && !sunk) {
            sunk = true;
            Vec3 at = foePivot();
            sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.38f, 0.90f);
            puff(at.add(jitter(0.12)), dir.scale(-0.02), 22, 0.16f, 0.014f, DROSS, 0.16f);
        }

        // Foe-side shiver: a thin spark every third tick while the foe's bob is active, coloured by
        // the current tint.
        if (age >= foeUp && !missed && !sunk && age % 3 == 0)
            mote(foeBob(age).add(jitter(bobR(foeBox()) * 0.9)),
                    jitter(0.012), 10 + rnd.nextInt(6), 0.032f * scale,
                    FxGeometry.lerpColor(OFF_BLUE, BEAT_GOLD, tint), CREAM_DIM, 0f, 0.95f);

        // The link floor keeps each segment from sagging into the terrain under its span; it is
        // refreshed while the foe's bob is active.
        if (age >= foeUp && !missed && !sunk) buildLinkFloor();
    }

    /** The pendulum tock: clicks on the tick where the bob crosses its rest. The spacing of the
     *  ticks is the frequency, so the rate can be heard closing. */
    private void tock(float phase, float omega, Vec3 at, float pitch, float volume) {
        float before = phase - omega;
        // A sign change of sin between the previous phase and this one means the bob crossed rest
        // during the tick. Both crossings of a cycle click, so each cycle gives two tocks. This
        // relies on omega staying below pi per tick, or a crossing could be skipped.
        if (Math.signum(Math.sin(before)) == Math.signum(Math.sin(phase))) return;
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), volume, Math.max(0.55f, pitch));
    }

    /** One downbeat: the drum under the caster, a quieter lower bass on the odd beats, a ring on the
     *  ground, and five dust puffs scattered around the caster. */
    private void strikeDownbeat(int index) {
        Vec3 g = casterGround();
        markRing(g, false);
        sound(g, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.42f, 1.0f);
        if (index % 2 == 1) sound(g, SoundEvents.NOTE_BLOCK_BASS.value(), 0.24f, 0.72f);
        double spread = Math.max(userBox().getXsize(), userBox().getZsize()) * 0.9;
        for (int k = 0; k < 5; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = spread * (0.7 + rnd.nextDouble() * 0.8);
            double x = g.x + Math.cos(a) * r, z = g.z + Math.sin(a) * r;
            Vec3 at = groundAt(x, z).add(0, 0.05, 0);
            puff(at, new Vec3(Math.cos(a) * 0.02, 0.025, Math.sin(a) * 0.02),
                    16 + rnd.nextInt(8), 0.14f, 0.018f, DROSS, 0.18f, 0.0014f, 0.93f);
        }
    }

    private void markRing(Vec3 at, boolean onFoe) { ringAt = at; ringAge = 0f; ringOnFoe = onFoe; }

    /** A bob's radius for a body, as a fraction of the body's reach. */
    private float bobR(AABB b) { return (float) (reachOf(b) * BOB); }

    /** Rebuild the link's per-segment floors from terrain under its span. */
    private void buildLinkFloor() {
        Vec3 a = userBob(age), b = foeBob(age);
        for (int i = 0; i <= LINK_POINTS; i++) {
            Vec3 p = a.lerp(b, i / (double) LINK_POINTS);
            linkFloor[i] = groundAt(p.x, p.z).y + REST_LIFT;
        }
    }

    private Vec3 linkPoint(int i, float t, double sag) {
        double s = i / (double) LINK_POINTS;
        Vec3 p = userBob(t).lerp(foeBob(t), s).subtract(0, sag * Math.sin(Math.PI * s), 0);
        // This clamps only downward sag to the terrain floor. A link above the ground is left as
        // it is.
        return p.y < linkFloor[i] ? new Vec3(p.x, linkFloor[i], p.z) : p;
    }

    // ---------------------------------------------------------------- the bobs, the link, the ring

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawRing(buffer, cam, t);
        if (t >= userUp) drawClock(buffer, cam, camLeft, camUp, userBox(), userPivot(),
                userTheta(t), BEAT_GOLD, CREAM, 1f);
        if (t >= foeUp && !missed) {
            // The foe's clock fades out after the sink.
            float out = 1f - clamp01((t - sinkAt) / Math.max(1f, beat(4)));
            // Below this threshold nothing is drawn, which also stops the link from drawing once
            // the foe's clock is gone.
            if (out > 0.02f) {
                drawClock(buffer, cam, camLeft, camUp, foeBox(), foePivot(),
                        foeTheta(t), FxGeometry.lerpColor(OFF_BLUE, BEAT_GOLD, tint), CREAM_DIM, out);
                drawLink(buffer, cam, camLeft, camUp, t, out);
            }
        }
    }

    /** The expanding ground ring: a gold one under the foe at the lock, a dimmer cream one under the
     *  caster on each downbeat. */
    private void drawRing(VertexConsumer buffer, Vec3 cam, float t) {
        if (ringAt == null) return;
        // A ring lives for just under one beat, at least two ticks, then stops drawing. ringAge
        // starts at 99 so no ring shows before the first markRing.
        float life = (ringAge + (t - age)) / Math.max(2f, period * 0.9f);
        if (life < 0 || life > 1) return;
        AABB b = ringOnFoe ? foeBox() : userBox();
        float half = (float) (Math.max(b.getXsize(), b.getZsize()) * 0.5);
        float r = half * (0.30f + 0.7f * life);
        float a = (1f - life) * (ringOnFoe ? 0.62f : 0.40f) * fade;
        FxGeometry.ring(buffer, cam, ringAt.x, ringAt.y + 0.05, ringAt.z, r, half * 0.22f,
                ringOnFoe ? BEAT_GOLD : CREAM, a, 24);
    }

    /** One clock: a faded arc of its swing, the rod and bright bob disc, and — at the lock — a star
     *  flare. {@code out} fades and shrinks the whole clock as it winds down. */
    private void drawClock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           AABB body, Vec3 pivot, double theta, int hot, int cool, float out) {
        double arm = armOf(body);
        float r = bobR(body) * out;
        float gauge = (float) (reachOf(body) * 0.018);
        float a = (0.80f + 0.20f * lockFlash) * out * fade;
        Vec3 plane = dir;       // the bob discs face along the duel line

        // The swept arc of the swing's full amplitude.
        Vec3 prev = bobAt(pivot, arm, -AMP);
        // The arc is sampled at ARC_POINTS+1 evenly spaced angles from -AMP to +AMP, so it traces
        // the whole swing whatever the current angle.
        for (int i = 1; i <= ARC_POINTS; i++) {
            double th = -AMP + 2 * AMP * i / ARC_POINTS;
            Vec3 at = bobAt(pivot, arm, th);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, gauge * 0.8f, cool, a * 0.22f);
            prev = at;
        }

        Vec3 bob = bobAt(pivot, arm, theta);
        FxGeometry.ringDir(buffer, cam, pivot.x, pivot.y, pivot.z, plane, r * 0.85f, r * 0.30f, cool, a * 0.75f, 14);
        FxGeometry.cylinder(buffer, cam, pivot, bob, gauge * 1.1f, gauge * 0.8f, 5, cool, hot, a * 0.85f, a);
        FxGeometry.disc(buffer, cam, bob, plane, r, 16, hot, cool, a, a * 0.45f);
        FxGeometry.ringDir(buffer, cam, bob.x, bob.y, bob.z, plane, r * 1.2f, r * 0.26f, hot, a * 0.9f, 18);
        if (lockFlash > 0.03f)
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, bob.x, bob.y, bob.z,
                    r * 2.6f * lockFlash, r * 0.5f, 6, PLAIN, hot, 0.35f * lockFlash * fade, 0f);
    }

    /** The catenary thread between the two bobs: sagging with the aim's error, straight and taut in the
     *  lock; brighter as the foe's tint turns gold. */
    private void drawLink(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float out) {
        double span = userBob(t).distanceTo(foeBob(t));
        // The sag scales with both span and error. A fully out-of-phase link droops 26% of its
        // length, and a locked one is a straight line.
        double sag = span * LINK_SAG * error();
        float w = (float) (Math.max(reachOf(userBox()), reachOf(foeBox())) * 0.016);
        float a = (0.55f + 0.45f * Math.max(pullFlash, lockFlash)) * out * fade;
        int c = FxGeometry.lerpColor(CREAM_DIM, PLAIN, Math.max(tint, lockFlash));
        Vec3 prev = linkPoint(0, t, sag);
        for (int i = 1; i <= LINK_POINTS; i++) {
            Vec3 at = linkPoint(i, t, sag);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w * 2.2f, CREAM_DIM, a * 0.25f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, at, w, c, a);
            prev = at;
        }
    }
}
