package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fiery Wrath: a black-fire head with violet eyes forms over the user, swims to the target and bites
 * it, holds the bite, then melts away into embers and ash.
 */
final class FieryWrathFx extends AbstractMoveFx {
    private static final int BLACK_FLAME = 0xFF120A16;
    private static final int EMBER_DARK = 0xFF2C0E14;
    private static final int BLOOD_RED = 0xFFB2160E;
    private static final int CORE_RED = 0xFFFF5A22;
    private static final int VIOLET_EYE = 0xFFA45CFF;
    private static final int VIOLET_PALE = 0xFFE0C4FF;
    private static final int ASH = 0xFF3A2A33;
    private static final int HOLLOW = 0xFF05030A;

    private static final int NOMINAL = 54;
    private static final int FIELD_TICK = 4;    // the face starts to appear
    private static final int MOUTH_TICK = 8;    // the mouth appears
    private static final int EYE_TICK = 14;
    private static final int FORM_END = 18;     // head fully formed; it starts to travel
    private static final int COME_END = 32;
    private static final int BITE_TICK = 32;    // the head bites the target
    private static final int HOLD_END = 44;     // the bite holds the target until here
    private static final int MOVE_END = 54;

    private static final int FACE_LICKS = 15;   // flame tongues around the face outline
    private static final int HOLES = 3;         // L, R, mouth
    private static final int HOLE_RIM = 12;     // rim vertices per hole
    private static final int JAW_LICKS = 5;     // flame tongues per jaw in the bite flash

    // Angular half-span of each bite jaw.
    private static final double JAW_HALF = 0.9;
    private static final int BEAD_SIDES = 8;
    private static final float GLINT_R = 0.28F;
    private static final float GLINT_A = 0.28F;
    private static final int TRAIL_POINTS = 14;
    private static final int TRUNK_SIDES = 8;
    // The head starts turned away from the aim and eases toward it while forming.
    private static final double TURN_FROM = 1.25;
    private static final double TURN_RATE = 0.13;
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final double[] lickPhase = new double[FACE_LICKS];
    private final double[] wreck = new double[HOLES * HOLE_RIM];   // per-vertex rim jag of each hole
    private final Vec3[] drift = new Vec3[6];   // scatter directions for parts as the head melts

    private final int formEnd, comeEnd, biteTick, holdEnd;
    private final float headSize;
    /** The target's feet level; the effect is kept above it. */
    private final double floorY;

    private Vec3 head;     // the head's live position
    private Vec3 look;     // its facing, easing toward the aim while forming
    private float built, glow, flash;    // face builds out; eyes/ring/bite flash
    private boolean kindled, eyed, launched, bitten, guttering;

    FieryWrathFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The head size follows the taller of the user and the target.
        double userTall = Math.max(1.0, source.y - targetBox.minY);
        // The head is 1.5 times the taller of the two, and never under 2.2. Example: a 1.8-tall
        // target next to a lower user gives max(2.2, 2.7) = 2.7.
        headSize = (float) Math.max(2.2, Math.max(userTall, targetBox.getYsize()) * 1.5);
        head = source.add(0.0, headSize * 0.75, 0.0);
        // The head starts turned TURN_FROM radians off the level aim, and onTick eases it back
        // into line while it forms.
        look = turn(aimFlat(), TURN_FROM);
        for (int i = 0; i < FACE_LICKS; i++) lickPhase[i] = rnd.nextDouble() * Math.PI * 2.0;
        // Each rim vertex gets a fixed jag in [-1, 1), so a hole keeps its ragged shape from frame
        // to frame instead of flickering.
        for (int i = 0; i < wreck.length; i++) wreck[i] = (rnd.nextDouble() - 0.5) * 2.0;
        for (int i = 0; i < drift.length; i++) {
            // The vertical part lies in [-0.15, 0.45) before normalising, so melting parts drift
            // mostly sideways and slightly upward.
            drift[i] = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.6 - 0.15,
                    rnd.nextDouble() - 0.5).normalize();
        }
        formEnd = beat(FORM_END);
        // The travel phase keeps at least 6 ticks even when scaling squeezes the beats together.
        // Example: with duration 10, beat(18) = 3 and beat(32) = 6, so comeEnd becomes 9.
        comeEnd = Math.max(formEnd + 6, beat(COME_END));
        // The bite is never earlier than the end of travel, so the head has arrived before it
        // strikes.
        biteTick = Math.max(comeEnd, beat(BITE_TICK));
        // The hold lasts at least 4 ticks after the bite however short the duration is.
        holdEnd = Math.max(biteTick + 4, beat(HOLD_END));
        // Every position helper clamps against this level so that no part of the effect sinks
        // below the target's feet.
        this.floorY = targetBox.minY;
    }

    // ---- Beat scaling ----

    private int beat(int nominal) {
        // Scales a tick from the 54-tick nominal plan onto the real duration, never below 1.
        // Example: with duration 27, beat(32) = round(32 * 27 / 54) = 16, and beat(4) = 2.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0.0F ? 0.0F : Math.min(k, 1.0F);
    }

    private static float ease(float k) {
        return k * k * (3.0F - 2.0F * k);
    }

    // ---- Geometry helpers ----

    /** Where the head hovers while forming: above the user, nudged along the aim. */
    private Vec3 perch() {
        return source.add(0.0, headSize * 0.75, 0.0).add(dir.scale(headSize * 0.25));
    }

    /** Where the head stops to bite: just short of the target's centre, kept above the floor. */
    private Vec3 bitePoint() {
        Vec3 at = targetCenter.subtract(dir.scale(headSize * 0.30));
        // The bite point is held high enough that the lower jaw, at about 0.62 head sizes down,
        // stays above the floor.
        return new Vec3(at.x, Math.max(floorY + headSize * 0.62, at.y), at.z);
    }

    private Vec3 aboveFloor(Vec3 p) {
        return new Vec3(p.x, Math.max(floorY + 0.05, p.y), p.z);
    }

    // ---- Motion ----

    private float travel(float t) {
        if (t <= formEnd) return 0.0F;
        // Time is measured from the end of forming up to the bite, not to comeEnd. The divisor is
        // at least 1, so a zero-length span cannot divide by zero.
        return ease(clamp01((t - formEnd) / Math.max(1, biteTick - formEnd)));
    }

    /** The head's position: hovering at the perch, then swimming toward the bite point. */
    private Vec3 headAt(float t) {
        float k = travel(t);
        Vec3 from = perch();
        Vec3 to = bitePoint();
        Vec3 on = from.lerp(to, k);
        // Gives about 0.8 of a wave as k goes from 0 to 1. The swing shrinks to half by arrival,
        // so the head dips while swimming and settles at the bite point.
        double swim = Math.sin(k * Math.PI * 1.6) * headSize * 0.22 * (1.0 - k * 0.5);
        double sway = Math.sin(t * 0.18) * headSize * 0.06;
        Vec3 side = dir.cross(UP);
        // When the aim is vertical the cross product with UP collapses, so a fixed x axis is used
        // instead.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        Vec3 p = on.subtract(0.0, swim, 0.0).add(side.scale(sway));
        // Uses the same floor margin as bitePoint so the swimming dip cannot carry the head into
        // the ground.
        return new Vec3(p.x, Math.max(floorY + headSize * 0.62, p.y), p.z);
    }

    /** Mouth opening: nearly shut while forming, opens before the bite, snaps shut after it. */
    private float gape(float t) {
        // Opening begins 3 ticks before forming ends and is complete 6 ticks later. If the bite
        // comes sooner, the mouth is only part-open when it snaps shut.
        if (t < formEnd - 3) return 0.05F;
        if (t < biteTick) return ease(clamp01((t - (formEnd - 3)) / 6.0F)); // opens on the way in
        // Snaps shut within a few ticks of the bite.
        return Math.max(0.04F, 1.0F - ease(clamp01((t - biteTick) / 3.0F)) * 0.94F);
    }

    private float melt(float t) {
        // Runs from the end of the hold to the scaled full duration. It stays 0 before holdEnd and
        // 1 after the end, with the span floored at 1.
        return ease(clamp01((t - holdEnd) / Math.max(1, beat(NOMINAL) - holdEnd)));
    }

    // ---- Ticking ----

    @Override
    protected void onTick() {
        head = headAt(age);
        // While forming, the facing eases toward the aim; after that it follows the aim directly.
        Vec3 want = aimFlat();
        // The lerp runs every tick, so the facing closes about 13% of the remaining angle per
        // tick. After forming, the facing snaps to the aim.
        Vec3 turned = age <= formEnd ? look.lerp(want, TURN_RATE) : want;
        // If the lerp passes near zero length, as when the start and the aim point almost opposite
        // ways, the aim is used directly so normalize never divides by zero.
        look = turned.lengthSqr() < 1.0E-6 ? want : turned.normalize();
        // The flash decays geometrically, about 15% per tick. renderCore stops drawing it once it
        // falls under 0.03.
        flash *= 0.85F;

        if (age <= formEnd) {
            formAct();
        } else if (age < biteTick) {
            comeAct();
        }
        // The bite fires once.
        if (age >= biteTick && !bitten) biteAct();
        // Strictly after biteTick, so holding starts on the tick after the bite.
        if (age > biteTick && age <= holdEnd) holdAct();
        if (age > holdEnd && age < beat(NOMINAL)) gutterAct();

        // Record the head's path while it travels and bites.
        if (age > formEnd && age <= holdEnd) {
            // The newest point goes at the front, so pts[0] in the renderers is the head end of
            // the trail and its tail is the last element.
            trail.addFirst(head);
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
        }
    }

    // ---- Acts ----

    /** Forming: the head builds up over the user, embers drawn into it. */
    private void formAct() {
        gatherSelf(0.85F);
        // formEnd is at least 1 because of beat, so this division is safe.
        built = clamp01((float) age / formEnd);
        glow = 0.3F + 0.4F * built;
        if (!kindled) {
            kindled = true;
            sound(head, SoundEvents.FIRECHARGE_USE, 0.9F, 0.5F);
            sound(head, SoundEvents.WITHER_AMBIENT, 0.8F, 0.5F);
            sound(head, SoundEvents.SOUL_ESCAPE.value(), 0.6F, 0.35F);
            traumaNear(0.14F, 24.0);
        }
        if (age % 3 == 0) sound(head, SoundEvents.LAVA_POP, 0.4F, 0.5F + built * 0.4F);
        if (age % 5 == 0) sound(head, SoundEvents.BLAZE_SHOOT, 0.45F, 0.5F);
        // An equality test: this fires only if forming covers that exact tick. When beat(EYE_TICK)
        // is past formEnd, as it cannot be with the nominal ratios, the eye ignition would be
        // skipped.
        if (age == beat(EYE_TICK) && !eyed) {
            eyed = true;
            flash = 0.7F;
            sound(head, SoundEvents.ENDER_EYE_DEATH, 0.8F, 0.5F);   // the eyes ignite
            sound(head, SoundEvents.FIRECHARGE_USE, 0.6F, 1.4F);
            traumaNear(0.18F, 26.0);
        }
        // Embers drawn from the user toward the forming head.
        for (int i = 0; i < 4; i++) {
            Vec3 from = source.add(jitter(headSize * 0.22));
            Vec3 toward = head.subtract(from).normalize();
            mote(from, toward.scale(0.12 + rnd.nextDouble() * 0.1).add(jitter(0.03)),
                    12 + rnd.nextInt(6), 0.07F * scale, rnd.nextInt(3) == 0 ? CORE_RED : BLOOD_RED,
                    EMBER_DARK, -0.004F, 0.95F);
        }
        // Ash rising off the forming head.
        if (age % 2 == 0) {
            puff(head.add(jitter(headSize * 0.4)), new Vec3(0.0, 0.03, 0.0).add(jitter(0.03)),
                    24 + rnd.nextInt(10), 0.4F, 0.05F, ASH, 0.34F);
        }
    }

    /** Travel: the head flies toward the target, trailing embers and ash. */
    private void comeAct() {
        built = 1.0F;
        glow = 0.75F;
        braceSelf(0.7F);
        if (!launched) {
            launched = true;
            // The launch sounds and thrust fire once, on the first tick of travel.
            thrustSelf(0.0F);
            sound(head, SoundEvents.WITHER_SHOOT, 0.9F, 0.5F);
            sound(head, SoundEvents.ENDER_DRAGON_FLAP, 0.9F, 0.5F);
            sound(head, SoundEvents.FIRECHARGE_USE, 0.8F, 0.6F);
            traumaNear(0.22F, 28.0);
        }
        if (age % 2 == 0) sound(head, SoundEvents.LAVA_POP, 0.35F, 0.55F + rnd.nextFloat() * 0.3F);
        if (age % 4 == 0) sound(head, SoundEvents.BLAZE_SHOOT, 0.5F, 0.45F);
        // Embers streaming back off the head.
        Vec3 back = look.scale(-1.0);
        for (int i = 0; i < 4; i++) {
            mote(head.add(jitter(headSize * 0.35)), back.scale(0.10 + rnd.nextDouble() * 0.10).add(jitter(0.05)),
                    11 + rnd.nextInt(7), 0.075F * scale, rnd.nextBoolean() ? CORE_RED : BLOOD_RED,
                    EMBER_DARK, 0.004F, 0.96F);
        }
        if (age % 2 == 0) {
            puff(head.add(jitter(headSize * 0.3)), back.scale(0.05).add(0.0, 0.04, 0.0),
                    26 + rnd.nextInt(12), 0.44F, 0.06F, ASH, 0.34F);
        }
    }

    /** The bite: strikes the target with a flash, heavy sounds and a burst of embers and ash. */
    private void biteAct() {
        bitten = true;
        flash = 1.0F;            // the bite flare
        glow = 1.0F;
        strikeTarget(1.5F, AbstractMoveFx.React.COWER);
        traumaNear(0.8F, 36.0);
        sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.45F);
        sound(targetCenter, SoundEvents.RAVAGER_ROAR, 1.0F, 0.5F);
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.6F);
        sound(targetCenter, SoundEvents.FOX_BITE, 0.9F, 0.5F);
        // A spray of embers off the target's body.
        for (int i = 0; i < 36; i++) {
            // Each ember points in a random direction around the aim axis, gets a random jitter
            // and then has its length normalised, so the speed comes only from the scale that
            // follows.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.26 + rnd.nextDouble() * 0.4).add(0.0, 0.18, 0.0), 18 + rnd.nextInt(12),
                    (0.08F + rnd.nextFloat() * 0.05F) * scale, rnd.nextInt(3) == 0 ? CORE_RED : BLOOD_RED,
                    EMBER_DARK, 0.03F, 0.955F);
        }
        for (int i = 0; i < 14; i++) {
            puff(targetCenter.add(jitter(headSize * 0.45)), new Vec3(0.0, 0.07, 0.0).add(jitter(0.05)),
                    30 + rnd.nextInt(16), 0.5F, 0.07F, ASH, 0.38F);
        }
    }

    /** The hold: the target stays pressed while embers and ash rise off it. */
    private void holdAct() {
        pressTarget(0.7F);
        glow = Math.max(0.5F, glow * 0.96F);
        if (age % 3 == 0) {
            sound(targetCenter, SoundEvents.LAVA_POP, 0.4F, 0.45F + rnd.nextFloat() * 0.25F);
            mote(onTargetBody(), new Vec3(0.0, 0.07, 0.0).add(jitter(0.03)), 14, 0.06F * scale, CORE_RED,
                    BLOOD_RED, -0.004F, 0.96F);
        }
        if (age % 4 == 0) {
            puff(onTargetBody(), new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)),
                    24 + rnd.nextInt(10), 0.34F, 0.045F, ASH, 0.28F);
        }
    }

    /** Melt: the head gutters out, its parts drifting apart and dropping embers. */
    private void gutterAct() {
        if (!guttering) {
            guttering = true;
            sound(head, SoundEvents.FIRE_EXTINGUISH, 0.8F, 0.5F);
            sound(head, SoundEvents.CANDLE_EXTINGUISH, 0.6F, 0.4F);
        }
        glow *= 0.9F;
        if (age % 4 == 0) sound(head, SoundEvents.LAVA_POP, 0.35F, 0.45F + rnd.nextFloat() * 0.3F);
        if (age % 7 == 0) sound(head, SoundEvents.CANDLE_EXTINGUISH, 0.45F, 0.6F);
        float m = melt(age);
        // Embers falling off the melting head.
        for (int i = 0; i < 3; i++) {
            mote(head.add(jitter(headSize * (0.4 + m * 0.6))), new Vec3(0.0, -0.05 - rnd.nextDouble() * 0.05, 0.0)
                            .add(jitter(0.03)), 16 + rnd.nextInt(10), 0.06F * scale, BLOOD_RED,
                    EMBER_DARK, 0.02F, 0.97F);
        }
        if (age % 2 == 0) {
            puff(head.add(jitter(headSize * 0.5)), new Vec3(0.0, 0.03, 0.0).add(jitter(0.03)), 26 + rnd.nextInt(12),
                    0.38F, 0.05F, ASH, 0.26F);
        }
    }

    // ---- Orientation helpers ----

    /** The aim direction flattened to the horizontal. */
    private Vec3 aimFlat() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    private static Vec3 turn(Vec3 flat, double ang) {
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        return new Vec3(flat.x * c - flat.z * s, 0.0, flat.x * s + flat.z * c);
    }

    /** The level "right" axis of the head's facing. */
    private Vec3 right() {
        Vec3 r = look.cross(UP);
        return r.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : r.normalize();
    }

    /** A part's drift away from the head as it melts, along a seeded direction. */
    private Vec3 stray(int part, float t) {
        float m = melt(t);
        // The modulo lets any part index reuse one of the six seeded directions. Parts with
        // indexes 0, 6, 12 and so on drift together.
        return m <= 0.0F ? Vec3.ZERO : drift[part % drift.length].scale(m * headSize * 0.55);
    }

    private float partIn(int bornTick, float t) {
        // Each part fades in over 4 ticks from its own scaled birth tick.
        return ease(clamp01((t - beat(bornTick)) / 4.0F));
    }

    // ---- The core pass ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 h = headAt(t);
        // The core pass keeps 25% strength at full melt, so the alive test below never hides it.
        // The dark pass in renderDark fades further, to 15%.
        float alive = 1.0F - melt(t) * 0.75F;
        if (alive > 0.03F) {
            drawOutline(buffer, cam, camLeft, camUp, h, t, alive);
            drawSeams(buffer, cam, camLeft, camUp, h, t, alive);
            drawThroat(buffer, cam, camLeft, camUp, h, t, alive);
            drawEyes(buffer, cam, camLeft, camUp, h, t);
        }
        drawTrunkFire(buffer, cam, camLeft, camUp, t);

        if (flash > 0.03F) {
            // The flash: a widening ring, two closing flame jaws, a throat glow and a starburst.
            Vec3 at = bitten ? targetCenter : h; // jaws bite on the foe once struck
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, headSize * (0.5F + (1.0F - flash) * 2.2F),
                    0.18F * scale, CORE_RED, 0.65F * flash * fade, 28);
            float shut = 1.0F - flash;     // the jaws close as the flash fades
            // The two crescent jaws: the upper one drives down, the lower one up.
            Vec3 jawSide = right();
            float bite = headSize * 0.34F;
            for (int jaw = 0; jaw < 2; jaw++) {
                double mid = jaw == 0 ? 0.0 : Math.PI;   // centre of each crescent
                for (int i = 0; i < JAW_LICKS; i++) {
                    // The licks spread evenly across plus or minus JAW_HALF around each crescent's
                    // centre, and the spread narrows by up to 45% as the jaws shut. JAW_LICKS must
                    // be at least 2, or this divides by zero.
                    double a = mid + JAW_HALF * (-1.0 + 2.0 * i / (double) (JAW_LICKS - 1))
                            * (1.0 - shut * 0.45);
                    double prof = faceProfile(a) * bite;
                    Vec3 on = at.add(jawSide.scale(Math.sin(a) * prof * 0.42))
                            .add(0.0, Math.cos(a) * prof * 0.55 * (1.0 - shut * 0.7), 0.0);
                    // Each jaw draws back as it closes.
                    Vec3 seat = aboveFloor(on.subtract(look.scale(headSize * 0.10 * shut)));
                    // The upper jaw, at angle 0 (the top), drives forward and down; the lower jaw
                    // drives forward and up.
                    Vec3 drive = look.scale(0.9).add(0.0, jaw == 0 ? -0.6 : 0.6, 0.0).normalize();
                    FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, seat.x, seat.y, seat.z,
                            drive, headSize * (0.44F - 0.22F * shut), 0.15F * scale, EMBER_DARK, CORE_RED,
                            0.85F * flash * fade, (float) (t * 0.7 + i * 1.6 + jaw * 3.1));
                }
            }
            // The throat glow behind the bite.
            Vec3 gullet = at.subtract(look.scale(headSize * 0.30));
            FxGeometry.cylinder(buffer, cam, gullet, at.add(look.scale(headSize * 0.16)), headSize * 0.05F,
                    headSize * 0.30F * (0.45F + 0.55F * flash), 16, CORE_RED, BLOOD_RED, 0.9F * flash * fade,
                    0.25F * flash * fade);
            FxGeometry.disc(buffer, cam, at.add(look.scale(headSize * 0.04)), look, headSize * 0.22F * flash,
                    16, CORE_RED, BLOOD_RED, 0.8F * flash * fade, 0.12F * flash * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, GLINT_R * flash,
                    GLINT_R * 0.3F * flash, 6, BLOOD_RED, CORE_RED, GLINT_A * flash * fade, t * 0.2F);
        }
    }

    /** Flame tongues licking off the face outline. */
    private void drawOutline(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3 h, float t, float alive) {
        float in = partIn(FIELD_TICK, t) * built;
        if (in <= 0.05F) return;
        Vec3 c = h.add(stray(0, t));
        Vec3 back = look.scale(-1.0);
        for (int i = 0; i < FACE_LICKS; i++) {
            // Angle 0 is the top of the face and the angle runs toward right(); faceProfile uses
            // the same convention.
            double a = (Math.PI * 2.0 / FACE_LICKS) * i;
            Vec3 at = aboveFloor(facePoint(c, a, in).add(stray(i + 1, t)));
            // Tongues point outward from the centre, tilted back and up.
            Vec3 outward = at.subtract(c);
            // Falls back to UP when a point sits on the centre, for example at a very small scale.
            Vec3 rise = outward.lengthSqr() < 1.0E-6 ? UP : outward.normalize();
            rise = rise.add(back.scale(0.22)).add(0.0, 0.18, 0.0).normalize();
            float len = headSize * (0.34F + 0.18F * (float) Math.abs(Math.sin(a * 2.0 + t * 0.22))) * in;
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, rise, len, 0.16F * scale,
                    EMBER_DARK, CORE_RED, 0.85F * in * alive * glow * fade, (float) (t * 0.7 + lickPhase[i]));
        }
    }

    /** A pulsing seam around the face outline, plus two slanted scorch strokes across the face. */
    private void drawSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 h, float t, float alive) {
        float in = partIn(FIELD_TICK, t) * built;
        if (in <= 0.05F) return;
        Vec3 c = h.add(stray(0, t));
        float pulse = 0.6F + 0.4F * (float) Math.sin(t * 0.3);
        // The loop holds n + 1 points, and the last one repeats point 0 through i % n so that the
        // ribbon closes without a gap.
        int n = 30;
        Vec3[] loop = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = (Math.PI * 2.0 / n) * (i % n);
            loop[i] = aboveFloor(facePoint(c, a, in));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, loop, headSize * 0.05F, headSize * 0.05F,
                CORE_RED, BLOOD_RED, 0.75F * in * alive * glow * pulse * fade, 0.45F * in * alive * fade);
        // Two strokes slanting from high near the centre down and out toward the cheeks.
        Vec3 r = right();
        for (int s = -1; s <= 1; s += 2) {
            // faceFront is applied to the already strayed centre c, so the strokes drift with the
            // face as it melts.
            Vec3 from = faceFront(c).add(r.scale(headSize * 0.07 * s)).add(0.0, headSize * 0.44, 0.0);
            Vec3 to = faceFront(c).add(r.scale(headSize * 0.30 * s)).subtract(0.0, headSize * 0.06, 0.0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, aboveFloor(from), aboveFloor(to), 0.08F * scale, CORE_RED,
                    0.7F * in * alive * glow * fade);
        }
    }

    /** The glowing throat pushing out of the mouth as it opens. */
    private void drawThroat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            Vec3 h, float t, float alive) {
        float g = gape(t);
        float in = partIn(MOUTH_TICK, t);
        if (g <= 0.08F || in <= 0.05F) return;
        Vec3 c = h.add(stray(1, t));
        Vec3 mouth = holeAt(c, 2);
        Vec3 out = mouth.add(look.scale(headSize * 0.44));
        // The mouth radius follows the gape, so the throat tube widens as the mouth opens.
        float rOut = mouthHole(t) * in;
        FxGeometry.cylinder(buffer, cam, mouth.subtract(look.scale(headSize * 0.20)), out, headSize * 0.04F * in,
                rOut, 16, CORE_RED, BLOOD_RED, 0.85F * g * in * alive * fade, 0.2F * g * in * alive * fade);
        FxGeometry.disc(buffer, cam, mouth.add(look.scale(headSize * 0.02)), look, rOut * 0.55F, 16,
                CORE_RED, BLOOD_RED, 0.75F * g * in * alive * fade, 0.1F * g * in * alive * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, mouth.x, mouth.y, mouth.z, headSize * 0.22F * g * in,
                CORE_RED, BLOOD_RED, 0.55F * g * in * alive * fade, 12);
    }

    /** The two violet eyes, glowing in their sockets. */
    private void drawEyes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 h, float t) {
        float in = partIn(EYE_TICK, t);
        if (in <= 0.03F) return;
        Vec3 c = h.add(stray(2, t));
        float burn = in * (0.7F + 0.3F * (float) Math.sin(t * 0.4));
        for (int s = 0; s < 2; s++) {
            Vec3 eye = holeAt(c, s).add(look.scale(headSize * 0.03));
            // Spans latitudes minus to plus POLE, about plus or minus pi/2, with 1 band, so each
            // eye is a full bead facing along the look direction.
            FxGeometry.sphereBand(buffer, cam, eye, look, headSize * 0.075F, -POLE, POLE, 1, BEAD_SIDES,
                    VIOLET_EYE, VIOLET_PALE, 0.95F * burn * fade, 0.95F * burn * fade);
            FxGeometry.puff(buffer, cam, camLeft, camUp, eye.x, eye.y, eye.z, headSize * 0.20F * burn, VIOLET_EYE,
                    VIOLET_PALE, 0.45F * burn * fade, 10);
        }
    }

    /** Fire along the head's trail. */
    private void drawTrunkFire(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The ribbons and tongues need at least 3 points. Before travel starts, and for the first
        // two travel ticks, no trunk is drawn.
        if (trail.size() < 3) return;
        Vec3[] pts = trail.toArray(new Vec3[0]);
        float w = headSize * 0.5F * (1.0F - melt(t) * 0.8F);
        // Two tapering ribbons: a wide dark-red body and a hotter core.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.12F,
                BLOOD_RED, EMBER_DARK, 0.4F * glow * fade, 0.0F);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35F, w * 0.05F,
                CORE_RED, BLOOD_RED, 0.55F * glow * fade, 0.0F);
        // Flame licks rising off the trail, alternating sides.
        Vec3 back = look.scale(-1.0);
        Vec3 r = right();
        for (int i = 1; i < pts.length; i++) {
            // k runs from 0 at the head end toward 1 at the tail, so the tongues shrink and dim
            // along the trail.
            float k = (float) i / pts.length;
            Vec3 rise = back.scale(0.45).add(0.0, 1.0, 0.0).add(r.scale(i % 2 == 0 ? 0.35 : -0.35)).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, pts[i].x, pts[i].y, pts[i].z, rise,
                    headSize * 0.34F * (1.0F - k * 0.7F), 0.13F * scale, EMBER_DARK, CORE_RED, 0.5F * glow * (1.0F - k) * fade,
                    (float) (t * 0.6 + i));
        }
    }

    // ---- The dark pass: the face and the trail body ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 h = headAt(t);
        float alive = 1.0F - melt(t) * 0.85F;
        if (alive > 0.03F) drawFace(fog, cam, h, t, alive);
        // A dark tube along the trail, tapering toward its tail.
        if (trail.size() >= 3) {
            Vec3[] pts = trail.toArray(new Vec3[0]);
            float w = headSize * 0.40F * (1.0F - melt(t) * 0.9F);
            for (int i = 1; i < pts.length; i++) {
                float k0 = (float) (i - 1) / pts.length;
                float k1 = (float) i / pts.length;
                // Neighbouring segments share their joint radius, so the tube reads seamless.
                FxGeometry.cylinder(fog, cam, pts[i - 1], pts[i], w * (1.0F - k0 * 0.75F),
                        w * (1.0F - k1 * 0.75F), TRUNK_SIDES, BLACK_FLAME, EMBER_DARK, 0.85F * fade, 0.7F * fade);
            }
        }
    }

    /**
     * The dark head: a front and a back plate following the face outline, joined by a side band,
     * with the eye and mouth holes laid over the front.
     */
    private void drawFace(VertexConsumer fog, Vec3 cam, Vec3 h, float t, float alive) {
        float in = partIn(FIELD_TICK, t) * built;
        if (in <= 0.05F) return;
        Vec3 c = h.add(stray(0, t));
        float a = 0.92F * alive * fade;
        int n = 30;
        // The front plate sits slightly ahead of the centre, the back plate further behind it.
        Vec3 front = look.scale(headSize * 0.10);
        Vec3 back = look.scale(-headSize * 0.18);
        Vec3 fc = aboveFloor(c.add(front)), bc = aboveFloor(c.add(back));
        Vec3[] fp = new Vec3[n], bp = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double ang = (Math.PI * 2.0 / n) * i;
            Vec3 on = facePoint(c, ang, in);
            // Outline points are pushed only 55% as far as the plate centres, which bevels each
            // plate into a shallow cone.
            fp[i] = aboveFloor(on.add(front.scale(0.55)));
            bp[i] = aboveFloor(on.add(back.scale(0.55)));
        }
        // The index j wraps to 0 so that the last wedge and the last side quad close the ring.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Front plate.
            FxGeometry.quadShaded(fog, cam, fc.x, fc.y, fc.z, BLACK_FLAME, a, fp[i].x, fp[i].y, fp[i].z, EMBER_DARK,
                    a * 0.92F, fp[j].x, fp[j].y, fp[j].z, EMBER_DARK, a * 0.92F, fc.x, fc.y, fc.z, BLACK_FLAME, a);
            // Back plate.
            FxGeometry.quadShaded(fog, cam, bc.x, bc.y, bc.z, BLACK_FLAME, a * 0.85F, bp[i].x, bp[i].y, bp[i].z,
                    EMBER_DARK, a * 0.8F, bp[j].x, bp[j].y, bp[j].z, EMBER_DARK, a * 0.8F, bc.x, bc.y, bc.z, BLACK_FLAME,
                    a * 0.85F);
            // Side band joining the two plates.
            FxGeometry.quadShaded(fog, cam, fp[i].x, fp[i].y, fp[i].z, EMBER_DARK, a, fp[j].x, fp[j].y, fp[j].z,
                    EMBER_DARK, a, bp[j].x, bp[j].y, bp[j].z, BLACK_FLAME, a * 0.88F, bp[i].x, bp[i].y, bp[i].z, BLACK_FLAME,
                    a * 0.88F);
        }
        // The eyes and the mouth, each appearing on its own beat.
        float mouthIn = partIn(MOUTH_TICK, t), eyeIn = partIn(EYE_TICK, t);
        for (int i = 0; i < HOLES; i++) {
            // Index 2 is the mouth and uses the mouth beat. Indexes 0 and 1 are the eyes, and all
            // holes are further scaled by the face's own build.
            float k = (i == 2 ? mouthIn : eyeIn) * in;
            if (k <= 0.05F) continue;
            drawHole(fog, cam, holeAt(c, i), i, holeSize(i, t) * k, t, a);
        }
    }

    /** One dark hole: a fan from its centre out to a jagged, wobbling rim. */
    private void drawHole(VertexConsumer fog, Vec3 cam, Vec3 centre, int h, float radius, float t, float alpha) {
        // Each hole owns HOLE_RIM consecutive jag values in wreck, so h must be below HOLES.
        int base = h * HOLE_RIM;
        Vec3 r = right();
        // Nudged ahead of the front plate so the holes sit on top of it and do not z-fight with
        // it.
        Vec3 mid = centre.add(look.scale(headSize * 0.015));
        Vec3[] rim = new Vec3[HOLE_RIM];
        for (int i = 0; i < HOLE_RIM; i++) {
            double ang = (Math.PI * 2.0 / HOLE_RIM) * i;
            // The fixed jag changes the rim radius by up to plus or minus 32%, and a slow wobble
            // adds up to plus or minus 8% more.
            double wob = 1.0 + wreck[base + i] * 0.32 + Math.sin(t * 0.22 + i * 1.7) * 0.08;
            rim[i] = aboveFloor(mid.add(r.scale(Math.cos(ang) * radius * wob))
                    .add(0.0, Math.sin(ang) * radius * wob, 0.0));
        }
        for (int i = 0; i < HOLE_RIM; i++) {
            Vec3 p0 = rim[i], p1 = rim[(i + 1) % HOLE_RIM];
            // A wedge from the hole's centre out to its rim.
            FxGeometry.quadShaded(fog, cam, mid.x, mid.y, mid.z, HOLLOW, alpha, p0.x, p0.y, p0.z, HOLLOW,
                    alpha * 0.85F, p1.x, p1.y, p1.z, HOLLOW, alpha * 0.85F, mid.x, mid.y, mid.z, HOLLOW, alpha);
        }
    }

    private Vec3 holeAt(Vec3 c, int h) {
        if (h == 2) {
            // The mouth sits below the face centre.
            return aboveFloor(faceFront(c).subtract(0.0, headSize * 0.22, 0.0));
        }
        // The eyes sit left and right, a little above the centre.
        double s = h == 0 ? -1.0 : 1.0;
        return aboveFloor(faceFront(c).add(right().scale(headSize * 0.19 * s))
                .add(0.0, headSize * 0.13, 0.0));
    }

    /** Mouth hole radius, from 0.10 (shut) to 0.45 (full gape) of the head size. */
    private float mouthHole(float t) {
        return headSize * (0.10F + 0.35F * gape(t));
    }

    private float holeSize(int h, float t) {
        return h == 2 ? mouthHole(t) : headSize * 0.13F;
    }

    /**
     * Relative outline radius at ring angle {@code a} (0 = top): a taller crown, bulging cheeks and a
     * narrower jaw.
     */
    private static double faceProfile(double a) {
        double up = Math.cos(a);
        double side = Math.abs(Math.sin(a));
        // The crown stretches up to 16% when the angle faces upward.
        double r = 1.0 + 0.16 * Math.max(0.0, up);
        // A Gaussian bump peaking where |sin a| = 0.88 adds up to 20% at the cheeks.
        r += 0.2 * Math.exp(-Math.pow((side - 0.88) * 3.2, 2.0));
        // The chin pulls in by up to 26% straight down, and by less toward the sides. Example: at
        // a = pi the radius is 1 - 0.26 = 0.74.
        r -= 0.26 * Math.max(0.0, -up) * (1.0 - side * 0.6);
        return r;
    }

    /** A point on the face outline at ring angle {@code a}, scaled by {@code k}. */
    private Vec3 facePoint(Vec3 c, double a, float k) {
        double r = faceProfile(a) * k;
        // The outline is an ellipse 0.42 head sizes wide and 0.55 tall before the profile and k
        // are applied, which makes the face taller than it is wide.
        return c.add(right().scale(Math.sin(a) * headSize * 0.42 * r))
                .add(0.0, Math.cos(a) * headSize * 0.55 * r, 0.0);
    }

    /** The face's front plane, where the holes sit. */
    private Vec3 faceFront(Vec3 c) {
        return c.add(look.scale(headSize * 0.10));
    }
}
