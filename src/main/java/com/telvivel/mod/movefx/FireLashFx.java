package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// A flaming whip lash, played in three beats:
//   1. UNCOIL, the lash pays out from the grip and hangs slack, sagging and
//      licking flame along its length.
//   2. THE SNAP, a wave crest rolls from the grip to the tip while the cord
//      swings onto the target, and cracks there with a flash, rings, blades
//      and a starburst.
//   3. THE SMOULDER, the cord is hauled back in, a burning scar stays on the
//      target, and sparks and smoke rise along it while it dies down.
final class FireLashFx extends AbstractMoveFx {

    private static final int WHITE_HOT = 0xFFFFF6E0;
    private static final int YELLOW = 0xFFFFC23A;
    private static final int ORANGE = 0xFFFF6A16;
    private static final int DEEP = 0xFFD62B06;
    private static final int CORD_DARK = 0xFF6B1C04;
    private static final int STRIPE = 0xFF0D0805;
    private static final int SMOKE = 0xFF33291F;

    /**
     * Nominal beats, re-timed by {@link #beat} onto the actual {@link #duration}.
     * {@link #NOMINAL} is the duration they are measured against.
     */
    private static final int NOMINAL = 50;
    private static final int UNCOIL_END_N = 16;
    private static final int CRACK_N = 26;
    private static final int CRACK_END_N = 36;
    private static final int MOVE_END_N = 50;

    private static final int CORD_POINTS = 16;
    private static final int LICK_EVERY = 3;
    private static final double WAVE_WIDTH = 0.26;
    private static final double WAVE_CYCLES = 1.35;
    private static final double FRONT_FROM = -0.25;
    private static final double FRONT_TO = 1.1;
    /** The wave is damped to nothing over this final stretch before the tip. */
    private static final double TIP_PIN = 0.15;
    private static final int TUBE_SIDES = 6;
    private static final int FLASH_RINGS = 3;
    private static final int FLASH_SIDES = 10;
    private static final int BLADES = 7;
    private static final int STRIPE_PANELS = 5;
    /** Lift of the scar strip above the target. */
    private static final double STRIPE_LIFT = 0.07;
    /** The lowest the cord is allowed to lie, held just clear of the ground. */
    private static final double FLOOR_CLEARANCE = 0.08;
    /** Upper limit of a sphere-cap dome, which is half a sphere. */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final int uncoilEnd;
    private final int crackAt;
    private final int crackEnd;
    private final int moveEnd;

    private float flash;
    private float burn;
    private boolean thrown;
    private boolean cracked;

    /** Surface-track centre, as an offset so the scar rides a target that moves. */
    private Vec3 stripeOffset;
    private Vec3 stripeAxis;
    private Vec3 stripeOut;
    private double stripeLen;

    FireLashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // Each beat is at least a few ticks after the one before, so on a very short duration the
        // phases still come in order and never share a tick; the guaranteed gaps are 6, 6, 4 and 6
        // ticks.
        this.uncoilEnd = Math.max(6, beat(UNCOIL_END_N));
        this.crackAt = Math.max(uncoilEnd + 6, beat(CRACK_N));
        this.crackEnd = Math.max(crackAt + 4, beat(CRACK_END_N));
        this.moveEnd = Math.max(crackEnd + 6, beat(MOVE_END_N));
    }

    /** A nominal beat, re-timed onto this swing's duration (reference {@link #NOMINAL}). */
    private int beat(int nominal) {
        // Scales a nominal tick by duration/NOMINAL and rounds, never below 1. With a duration of
        // 100, CRACK_N 26 becomes 52; with 20 it becomes round(10.4) = 10.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Smoothstep: 0 at u=0, 1 at u=1, with zero slope at both ends, so each phase eases in and
     * out. Input is expected to be clamped to 0..1 first.
     */
    private static float smooth(float u) {
        return u * u * (3f - 2f * u);
    }

    private AABB body() {
        // Without a live user, a box around the source stands in, one block wide, running from one
        // block below it to half a block above.
        if (user == null || user.isRemoved()) {
            return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    /** Horizontal ground direction, the way the player is facing. */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // When the aim is nearly vertical its flat part has no usable length, so a fixed direction
        // is used rather than normalizing near-zero.
        return f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** Where the lash leaves the hand, at the user's flank. */
    private Vec3 grip() {
        AABB box = body();
        Vec3 hip = box.getCenter()
                .add(flatAim().scale(box.getXsize() * 0.30))
                .add(flatSide().scale(box.getXsize() * 0.28))
                .add(0, box.getYsize() * 0.12, 0);
        // The hip point is an offset from the box centre, forward by 0.30 and sideways by 0.28 of
        // the box width and up by 0.12 of its height, before being passed to orbAnchor.
        return orbAnchor(hip);
    }

    private double cordGirth() {
        return Math.max(0.10, body().getSize() * 0.13);
    }

    /** 0 while coiled under the hand, 1 once fully paid out. */
    private float payOut(float t) {
        return smooth(clamp01(t / uncoilEnd));
    }

    /** Length of the cord while it hangs slack, in blocks. */
    private double hangLength() {
        return Math.max(1.8, body().getSize() * 2.2);
    }

    /** Length at which the tip just reaches the target, never shorter than the slack length. */
    private double reachLength() {
        // The slack length is the floor, so a target closer than that never shortens the cord
        // while it swings out.
        return Math.max(hangLength(), grip().distanceTo(impactPoint));
    }

    private float swing(float t) {
        if (t <= uncoilEnd) return 0f;
        // The divisor is at least 2 ticks, so a squeezed throw phase cannot divide by zero or jump
        // straight to full swing.
        return smooth(clamp01((t - uncoilEnd) / Math.max(2, crackAt - uncoilEnd)));
    }

    private float haul(float t) {
        if (t <= crackAt) return 0f;
        // Runs from the crack to the end of the move over at least 4 ticks; it is 0 up to and
        // including the crack tick.
        return smooth(clamp01((t - crackAt) / Math.max(4, moveEnd - crackAt)));
    }

    /** The travelling crest, 0 = the grip, 1 = the tip of the lash. */
    private double waveFront(float t) {
        // Before the crack the crest travels from -0.25 (behind the grip) to 1.1 (past the tip),
        // so its Gaussian envelope enters and leaves the cord fully rather than starting or ending
        // mid-cord.
        if (t <= crackAt) {
            return FRONT_FROM + (FRONT_TO - FRONT_FROM) * swing(t);
        }
        // After the crack the crest rolls back from 1.1 to -0.25 as the cord is hauled, since
        // FRONT_TO - (FRONT_TO + 0.25) reaches -0.25 at haul 1.
        return FRONT_TO - (FRONT_TO + 0.25) * haul(t);
    }

    /** Direction the cord runs from the grip, swinging from its slack hang toward the impact. */
    private Vec3 cordAxis(float t) {
        // The slack hang leans mostly sideways, a little behind the user and slightly down.
        Vec3 hang = flatSide().scale(0.85).subtract(flatAim().scale(0.45)).subtract(0, 0.22, 0).normalize();
        Vec3 aim = impactPoint.subtract(grip());
        aim = aim.lengthSqr() < 1.0E-6 ? flatAim() : aim.normalize();
        // The blend rises to the aim during the swing, then eases back only three quarters of the
        // way during the haul, so the cord never returns fully to the hang.
        float k = swing(t) * (1f - haul(t) * 0.75f);
        Vec3 mix = hang.scale(1f - k).add(aim.scale(k));
        return mix.lengthSqr() < 1.0E-6 ? aim : mix.normalize();
    }

    /** The axis the wave humps off, to the side of the cord and tilted upward. */
    private Vec3 waveAxis(float t) {
        Vec3 ax = cordAxis(t);
        Vec3 lat = ax.cross(UP);
        lat = lat.lengthSqr() < 1.0E-6 ? flatSide() : lat.normalize();
        // The wave direction is mostly sideways, 0.88, with an upward tilt of 0.48, renormalized.
        return lat.scale(0.88).add(0, 0.48, 0).normalize();
    }

    /** Wave amplitude at arc fraction s, growing toward the tip. */
    private double waveAmp(double s, float t) {
        // Amplitude grows with the square of s, from 0.18 at the grip to 1.73 at the tip.
        double grow = 0.18 + 1.55 * s * s;
        // At full strength until the crack, then at 45% fading to nothing with the haul.
        double power = t <= crackAt ? 1.0 : 0.45 * (1f - haul(t));
        return cordGirth() * 3.4 * grow * power;
    }

    /** Points along the cord. Index 0 is the hand, the last is the tip. */
    private Vec3[] cordPoints(float t) {
        Vec3 g = grip();
        Vec3 ax = cordAxis(t);
        Vec3 wa = waveAxis(t);
        // Near the end of the swing the exact grip-to-impact distance is used without the
        // slack-length floor, so the tip lands on the impact point even when it is closer than the
        // slack length.
        double reach = swing(t) >= 0.98f ? g.distanceTo(impactPoint) : reachLength();
        // The cord reels back in as it is hauled after the crack.
        double len = (hangLength() + (reach - hangLength()) * swing(t))
                * payOut(t) * (1f - haul(t) * 0.82f);
        double front = waveFront(t);
        double girth = cordGirth();
        double sag = girth * 4.5 * (1f - swing(t));
        // No sample may dip below the floor.
        double floorY = body().minY + FLOOR_CLEARANCE;
        Vec3[] pts = new Vec3[CORD_POINTS + 1];
        for (int i = 0; i <= CORD_POINTS; i++) {
            double s = i / (double) CORD_POINTS;
            double d = (s - front) / WAVE_WIDTH;
            double env = Math.exp(-d * d);
            // This factor is 1 over most of the cord and drops linearly to 0 at s=1. With TIP_PIN
            // 0.15 it begins falling at s=0.85, so the tip itself never humps.
            double tipHold = Math.min(1.0, (1.0 - s) / TIP_PIN);
            // A Gaussian envelope times a sine carrying WAVE_CYCLES periods across one envelope
            // width. At d=0 the sine is 0, so the crest point itself is not displaced.
            double hump = waveAmp(s, t) * env * Math.sin(d * Math.PI * WAVE_CYCLES) * tipHold;
            Vec3 p = g.add(ax.scale(s * len))
                    .add(wa.scale(hump))
                    .subtract(0, sag * Math.sin(s * Math.PI), 0);
            // Only the height is clamped, so a point that would dip below the floor slides along
            // it instead of being dropped.
            pts[i] = p.y < floorY ? new Vec3(p.x, floorY, p.z) : p;
        }
        return pts;
    }

    private Vec3 tip(float t) {
        Vec3[] pts = cordPoints(t);
        // Index CORD_POINTS is the last sample, since the array holds CORD_POINTS + 1 points.
        return pts[CORD_POINTS];
    }

    /** Tube radius at arc fraction s. The thong tapers to a thin switch at the tip. */
    private float cordRadius(double s) {
        // The radius falls to 6% of the girth at the tip and is never zero, so the tube does not
        // collapse there.
        return (float) (cordGirth() * (1.0 - s * 0.94));
    }

    // ---- tick ----------------------------------------------------------------

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(grip(), SoundEvents.FIRE_AMBIENT, 0.7f, 0.9f);
            sound(grip(), SoundEvents.FIRECHARGE_USE, 0.9f, 0.7f);
        }
        if (age <= uncoilEnd) {
            uncoilAct();
        } else if (age <= crackAt) {
            throwAct();
        }
        // The cracked flag keeps the impact to a single call even if crackAt is reached again.
        if (age == crackAt && !cracked) {
            crack();
        }
        if (cracked) {
            smoulderAct();
        }
        flash *= 0.78f;
        // After the crack the burn decays 3.5% a tick but is held at 0.25 or more, so the scar
        // keeps glowing until the effect ends.
        burn = cracked ? Math.max(0.25f, burn * 0.965f) : burn;
    }

    private void uncoilAct() {
        gatherSelf(0.35f + 0.5f * (age / (float) uncoilEnd));
        if (age % LICK_EVERY == 0) {
            sound(grip(), SoundEvents.LAVA_POP, 0.4f, 0.85f + rnd.nextFloat() * 0.5f);
        }
        // The sounds and self pose above still play when hands are drawn; only the world-space
        // particles are skipped.
        if (hasHands()) return;
        Vec3[] pts = cordPoints(age);
        // Tongues licking along the part already paid out.
        for (int i = 0; i < 3; i++) {
            // The index runs from 1 to CORD_POINTS, skipping the grip point.
            int j = 1 + rnd.nextInt(CORD_POINTS);
            mote(pts[j].add(jitter(cordGirth() * 0.6)),
                    new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    10 + rnd.nextInt(6), (0.05f + rnd.nextFloat() * 0.03f) * scale,
                    rnd.nextBoolean() ? YELLOW : ORANGE, DEEP, -0.004f, 0.95f);
        }
        if (age % 2 == 0) {
            // pts[8] is the cord midpoint, since CORD_POINTS is 16.
            puff(pts[8].add(jitter(0.2)), new Vec3(0, 0.045, 0), 20 + rnd.nextInt(10),
                    0.24f, 0.03f, SMOKE, 0.18f);
        }
    }

    private void throwAct() {
        // The one-shot setup runs on the first throw tick only.
        if (!thrown) {
            thrown = true;
            thrustSelf(0f);
            sound(grip(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 0.7f);
            sound(grip(), SoundEvents.BLAZE_SHOOT, 0.75f, 0.85f);
            traumaNear(0.14f, 22.0);
        }
        braceSelf(0.75f);
        Vec3[] pts = cordPoints(age);
        double front = waveFront(age);
        // The crest fraction is clamped to 0..1 before it becomes a point index, since the front
        // runs from -0.25 to 1.1.
        int at = (int) Math.round(Math.max(0, Math.min(1, front)) * CORD_POINTS);
        boolean drawn = !hasHands();
        // Flame thrown off the crest, along the tube.
        if (drawn) for (int i = 0; i < 4; i++) {
            int j = Math.max(0, Math.min(CORD_POINTS, at + rnd.nextInt(3) - 1));
            mote(pts[j].add(jitter(cordGirth() * 0.5)), waveAxis(age).scale((rnd.nextDouble() - 0.5) * 0.22)
                            .add(0, 0.05, 0), 9 + rnd.nextInt(6), (0.06f + rnd.nextFloat() * 0.04f) * scale,
                    WHITE_HOT, ORANGE, -0.002f, 0.95f);
        }
        if (age % 2 == 0) {
            sound(pts[at], SoundEvents.LAVA_POP, 0.45f, 1.1f + rnd.nextFloat() * 0.5f);
            if (drawn) {
                puff(pts[at].add(jitter(0.25)), new Vec3(0, 0.05, 0), 18 + rnd.nextInt(8),
                        0.22f, 0.035f, SMOKE, 0.2f);
            }
        }
    }

    private void crack() {
        cracked = true;
        flash = 1f;
        burn = 1f;
        // The seat is the cord tip on this tick, which the throw has brought to the impact point.
        Vec3 seat = tip(age);
        sound(seat, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 1.7f);
        sound(seat, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 1.55f);
        sound(seat, SoundEvents.WIND_CHARGE_BURST.value(), 0.85f, 1.8f);
        sound(seat, SoundEvents.FIRECHARGE_USE, 0.8f, 1.35f);
        traumaNear(0.55f, 30.0);
        strikeTarget(1.3f, React.SCORCH);
        recoilSelf(0.5f, 2.0f);

        // The scar lies along the sweep of the wave and faces back toward the user.
        Vec3 sweep = waveAxis(age);
        stripeAxis = sweep.add(flatSide().scale(0.35)).normalize();
        stripeOut = dir.scale(-1);
        stripeLen = Math.max(0.9, Math.min(targetBox.getYsize() * 0.85, targetBox.getSize() * 1.1));
        // This is kept as an offset from the target centre, not a world point, so stripeAt follows
        // the target after it moves.
        stripeOffset = seat.subtract(targetCenter);

        Vec3 back = stripeOut;
        for (int i = 0; i < 26; i++) {
            Vec3 out = stripeAxis.scale((rnd.nextDouble() - 0.5) * 2.0).add(back.scale(0.5)).add(jitter(0.3));
            mote(seat, out.normalize().scale(0.22 + rnd.nextDouble() * 0.36)
                            .add(0, 0.10, 0), 16 + rnd.nextInt(14),
                    (0.07f + rnd.nextFloat() * 0.05f) * scale, rnd.nextInt(3) == 0 ? WHITE_HOT : ORANGE,
                    DEEP, 0.03f, 0.95f);
        }
        for (int i = 0; i < 8; i++) {
            puff(seat.add(jitter(0.35)), back.scale(0.04).add(0, 0.07, 0).add(jitter(0.03)),
                    28 + rnd.nextInt(14), 0.36f, 0.05f, SMOKE, 0.32f);
        }
    }

    private void smoulderAct() {
        // These tick checks are exact, so each sound fires once.
        if (age == crackAt + 2) {
            sound(grip(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.35f);
        }
        if (age <= crackAt + 4) {
            braceSelf(0.35f);
        }
        if (age == crackEnd) {
            sound(stripeAt(), SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.85f);
        }
        if (age % 4 == 0) {
            sound(stripeAt(), SoundEvents.LAVA_POP, 0.35f, 0.75f + rnd.nextFloat() * 0.4f);
        }
        Vec3 seat = stripeAt();
        // Sparks along the scar.
        for (int i = 0; i < 2; i++) {
            double u = rnd.nextDouble() - 0.5;
            Vec3 on = seat.add(stripeAxis.scale(u * stripeLen));
            mote(on, new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    14 + rnd.nextInt(10), 0.045f * scale * burn, ORANGE, DEEP, -0.004f, 0.96f);
        }
        if (age % 2 == 0) {
            double u = rnd.nextDouble() - 0.5;
            puff(seat.add(stripeAxis.scale(u * stripeLen)).add(jitter(0.12)),
                    new Vec3(0, 0.055, 0), 26 + rnd.nextInt(12), 0.26f, 0.045f, SMOKE, 0.26f * burn);
        }
        // Embers drop off near the tip of the cord as it is hauled in.
        if (age > crackEnd && age % LICK_EVERY == 0 && !hasHands()) {
            Vec3[] pts = cordPoints(age);
            // Picks one of the last few points before the tip, never the grip.
            mote(pts[Math.max(1, CORD_POINTS - 1 - rnd.nextInt(4))].add(jitter(0.12)),
                    new Vec3(0, 0.045, 0), 12, 0.04f * scale, DEEP, CORD_DARK, -0.003f, 0.96f);
        }
    }

    private Vec3 stripeAt() {
        // Falls back to the impact point until crack() has set the offset.
        return stripeOffset == null ? impactPoint : targetCenter.add(stripeOffset);
    }

    // ---- render: core --------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCord(buffer, cam, camLeft, camUp, t);
        drawCrack(buffer, cam, camLeft, camUp, t);
        drawEmbers(buffer, cam, camLeft, camUp, t);
    }

    private void drawCord(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float out = payOut(t) * (1f - haul(t));
        // Nothing is drawn while the cord is barely paid out or almost fully hauled in.
        if (out <= 0.03f) return;
        if (hasHands()) {
            // With hands drawn, the cord flows along an edge of the arm, trying one
            // side and then the other.
            float w = (float) Math.max(0.05, body().getSize() * 0.055);
            float a = 0.9f * out * fade;
            // The other side is tried only when the first edgeFlow reports it drew nothing.
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, w, ORANGE, WHITE_HOT, a)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, w, ORANGE, WHITE_HOT, a);
            }
            return;
        }
        Vec3[] pts = cordPoints(t);

        for (int i = 0; i < CORD_POINTS; i++) {
            double s0 = i / (double) CORD_POINTS;
            double s1 = (i + 1) / (double) CORD_POINTS;
            float r0 = cordRadius(s0) * out;
            float r1 = cordRadius(s1) * out;
            int c0 = FxGeometry.lerpColor(CORD_DARK, ORANGE, (float) s0);
            int c1 = FxGeometry.lerpColor(CORD_DARK, YELLOW, (float) s1);

            // Outer glow, cord body, hot core.
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], r0 * 2.1f, r1 * 2.1f,
                    TUBE_SIDES, DEEP, ORANGE, 0.20f * fade, 0.16f * fade);
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], r0, r1, TUBE_SIDES,
                    c0, c1, 0.85f * fade, 0.9f * fade);
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1], r0 * 0.34f, r1 * 0.34f,
                    TUBE_SIDES, YELLOW, WHITE_HOT, 0.85f * fade, 0.95f * fade);
        }
        // Flame tongues rising off the cord.
        Vec3 rise = waveAxis(t).add(0, 0.6, 0).normalize();
        for (int i = 3; i < CORD_POINTS; i += LICK_EVERY) {
            double s = i / (double) CORD_POINTS;
            Vec3 on = pts[i];
            float h = (float) (cordGirth() * (3.2 - 1.6 * s)) * out;
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, rise,
                    h, cordRadius(s) * 0.9f, DEEP, YELLOW, 0.8f * fade, t * 0.6f + i);
        }
        // The handle glows where it is held.
        FxGeometry.sphereBand(buffer, cam, pts[0], UP, (float) cordGirth() * 1.5f,
                -POLE, POLE, 1, TUBE_SIDES, DEEP, YELLOW, 0.35f * out * fade, 0.5f * out * fade);
    }

    private void drawCrack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Needs the scar frame, which only crack() sets.
        if (flash <= 0.03f || stripeAxis == null) return;
        Vec3 at = stripeAt();
        float r = (float) cordGirth() * 3.2f;
        // Core flash.
        FxGeometry.sphereBand(buffer, cam, at, stripeAxis, r * flash,
                -POLE, POLE, FLASH_RINGS, FLASH_SIDES, WHITE_HOT, YELLOW, 0.75f * flash * fade, 0.55f * flash * fade);
        // Expanding shock ring and disc.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (0.8f + 3.4f * (1f - flash)),
                r * 0.24f, WHITE_HOT, 0.65f * flash * fade, 22);
        FxGeometry.disc(buffer, cam, at, stripeAxis, r * (1f + 1.8f * (1f - flash)),
                14, WHITE_HOT, ORANGE, 0.5f * flash * fade, 0);
        // Blades fanning out from the impact.
        Vec3 across = stripeAxis.cross(stripeOut);
        // If the scar axis runs parallel to stripeOut, the cross product vanishes and UP is used
        // instead.
        across = across.lengthSqr() < 1.0E-6 ? UP : across.normalize();
        for (int i = 0; i < BLADES; i++) {
            // The blades fan evenly over about ±1.1 radians, roughly ±63 degrees, around the scar
            // axis.
            double a = -1.1 + 2.2 * i / (double) (BLADES - 1);
            Vec3 out = stripeAxis.scale(Math.cos(a)).add(across.scale(Math.sin(a)))
                    .add(stripeOut.scale(0.35)).normalize();
            Vec3 base = at.add(out.scale(r * 0.35));
            FxGeometry.shard(buffer, cam, base, base.add(out.scale(r * (1.4f + 1.2f * flash))),
                    r * 0.14f, WHITE_HOT, YELLOW, 0.6f * flash * fade);
        }
        // Twin cones of flame opening out of the impact.
        {
            // As the flash decays toward 0 the cones open wider and longer while fading out.
            float open = 1f - flash;
            Vec3 apex = at.subtract(stripeOut.scale(r * 0.2));
            Vec3 mouth = at.add(stripeOut.scale(r * (1.6 + 4.2 * open)));
            FxGeometry.cylinder(buffer, cam, apex, mouth, r * 0.05f, r * (1.1f + 2.2f * open),
                    10, WHITE_HOT, ORANGE, 0.7f * flash * fade, 0f);
            FxGeometry.cylinder(buffer, cam, apex, mouth.lerp(apex, 0.45), r * 0.04f,
                    r * (0.55f + 1.0f * open), 10, WHITE_HOT, YELLOW, 0.85f * flash * fade, 0f);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.3f, 0.08f, 5,
                WHITE_HOT, YELLOW, 0.3f * flash * fade, t * 0.2f);
    }

    private void drawEmbers(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cracked || stripeAxis == null || burn <= 0.05f) return;
        Vec3 at = stripeAt();
        // Flickering ember edges and flame tongues along the scar.
        Vec3 across = stripeAxis.cross(stripeOut);
        across = across.lengthSqr() < 1.0E-6 ? UP : across.normalize();
        float half = (float) (stripeLen * 0.5);
        for (int i = 0; i <= STRIPE_PANELS; i++) {
            double u = (i / (double) STRIPE_PANELS) * 2.0 - 1.0;
            Vec3 on = at.add(stripeAxis.scale(u * half)).add(stripeOut.scale(bow(u)));
            float flick = 0.5f + 0.5f * (float) Math.sin(t * 0.4 + i * 1.7);
            for (int e = -1; e <= 1; e += 2) {
                Vec3 edge = on.add(across.scale(e * stripeHalfWidth()));
                FxGeometry.cylinder(buffer, cam, edge, edge.add(stripeAxis.scale(half * 0.28)),
                        (float) stripeHalfWidth() * 0.35f, (float) stripeHalfWidth() * 0.12f, 4,
                        DEEP, ORANGE, 0.55f * burn * flick * fade, 0f);
            }
            if (i % 2 == 0) {
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                        stripeOut.add(0, 0.8, 0).normalize(), (float) stripeHalfWidth() * 3f * burn * flick,
                        (float) stripeHalfWidth() * 0.6f, DEEP, YELLOW, 0.6f * burn * fade, t * 0.5f + i);
            }
        }
    }

    private double stripeHalfWidth() {
        return Math.max(0.09, cordGirth() * 0.9);
    }

    /** Outward lift of the scar at position u along it, growing toward its ends. */
    private double bow(double u) {
        return STRIPE_LIFT + 0.18 * u * u;
    }

    // ---- render: darkness ----------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cracked || stripeAxis == null) return;
        Vec3 at = stripeAt();
        Vec3 across = stripeAxis.cross(stripeOut);
        across = across.lengthSqr() < 1.0E-6 ? UP : across.normalize();
        float half = (float) (stripeLen * 0.5);
        // The dark strip opens outward from its centre after the crack.
        float open = clamp01((t - crackAt) * 0.5f);
        for (int i = 0; i < STRIPE_PANELS; i++) {
            double u0 = (i / (double) STRIPE_PANELS) * 2.0 - 1.0;
            double u1 = ((i + 1) / (double) STRIPE_PANELS) * 2.0 - 1.0;
            if (Math.min(Math.abs(u0), Math.abs(u1)) > open) continue;
            // Each panel narrows toward the ends, down to 15% of the half-width at u = ±1.
            double w0 = stripeHalfWidth() * (1.0 - Math.abs(u0) * 0.85);
            double w1 = stripeHalfWidth() * (1.0 - Math.abs(u1) * 0.85);
            Vec3 a = at.add(stripeAxis.scale(u0 * half)).add(stripeOut.scale(bow(u0)));
            Vec3 b = at.add(stripeAxis.scale(u1 * half)).add(stripeOut.scale(bow(u1)));
            Vec3 a0 = a.subtract(across.scale(w0));
            Vec3 a1 = a.add(across.scale(w0));
            Vec3 b0 = b.subtract(across.scale(w1));
            Vec3 b1 = b.add(across.scale(w1));
            FxGeometry.quadFace(fog, cam, a0.x, a0.y, a0.z, a1.x, a1.y, a1.z,
                    b1.x, b1.y, b1.z, b0.x, b0.y, b0.z, STRIPE, 0.88f * fade);
        }
    }
}
