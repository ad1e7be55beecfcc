package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shadow Bone &mdash; a bone wreathed in ghost flame, raised and then swung down onto the target.
 *
 * <ul>
 *   <li><b>Raise.</b> The bone is lifted with ghost flame licking from both ends; a skull face
 *       flickers in briefly ahead of the head.</li>
 *   <li><b>Swing.</b> The head whips down onto the strike point, trailing a ghost wake.</li>
 *   <li><b>Impact.</b> The bone splinters, a shock ring spreads from the strike, and the spirit is
 *       driven from the strike point through and out past the target.</li>
 *   <li><b>Tear.</b> The guard sheet strung between the target and the spirit rips apart.</li>
 *   <li><b>Gutter.</b> The flame burns out.</li>
 * </ul>
 */
final class ShadowBoneFx extends AbstractMoveFx {

    // Bone and ghost-flame palette.
    private static final int BONE_PALE = 0xFFF0E8D2;
    private static final int BONE_DARK = 0xFF8A8168;
    private static final int GHOST = 0xFF4CE8C8;
    private static final int GHOST_DEEP = 0xFF0E5A56;
    private static final int GHOST_PALE = 0xFFD2FFF8;
    private static final int CORE_BLACK = 0xFF060A07;
    // The guard sheet the spirit tears through.
    private static final int GUARD = 0xFF141A16;
    private static final int GUARD_EDGE = 0xFF2C3A30;

    // Beat timings at a nominal 50-tick cast; scaled proportionally for any other length.
    private static final int NOMINAL_TICKS = 50;
    private static final int RAISE_END = 14;        // bone raised, flame climbs (0..RAISE_END)
    private static final int FACE_IN = 4;           // face fades in
    private static final int FACE_OUT = 13;         // ...and out
    private static final float FACE_RAMP = 2f;      // ticks a fade-in / fade-out takes
    private static final int SWING_START = 14;      // the whip begins the instant it's raised
    private static final int CONTACT_TICK = 26;     // the strike lands
    private static final int PASS_TICKS = 9;        // spirit flung outward to its resting point
    private static final int TEAR_AT = 31;          // the guard tears
    private static final int TEAR_TICKS = 7;        // how long the tear ring lasts
    private static final int GUTTER_START = 36;     // the flame starts to gutter
    private static final int MOVE_END = 48;         // clamped to the cast length
    // Ticks the follow-through over-swing takes after contact.
    private static final float FOLLOW_TICKS = 7;
    private static final int END_TONGUES = 4;       // flame tongues at each end of the bone
    private static final int TEETH = 7;
    private static final int COWL_TENDRILS = 5;
    private static final int STRIPS = 7;            // guard sheet strips
    private static final int STRIP_POINTS = 4;
    private static final int WAKE_POINTS = 8;
    private static final double WAKE_MIN_SPAN_SQ = 0.1D; // degenerate-ribbon guard
    private static final int KNOB_SIDES = 8;
    private static final int SHAFT_SIDES = 7;
    private static final int SPLINTERS = 7;
    private static final int SPLINTER_LIFE = 26;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    private static float ease(float l) { return l * l * (3f - 2f * l); }

    /** Rotate {@code v} about the unit {@code axis} by {@code ang} radians (Rodrigues). */
    private static Vec3 turn(Vec3 v, Vec3 axis, double ang) {
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        return v.scale(c).add(axis.cross(v).scale(s))
                .add(axis.scale(axis.dot(v) * (1 - c)));
    }

    private final Deque<Vec3> wake = new ArrayDeque<>();

    /** One shard of the shattered bone; flies under light gravity and tumbles. */
    private static final class Splinter {
        Vec3 from = Vec3.ZERO;
        Vec3 vel = Vec3.ZERO;
        Vec3 lie = new Vec3(1, 0, 0);
        Vec3 turnAxis = UP;
        double spin;
        float len;
        float wide;
        int born;
    }

    private final List<Splinter> splinters = new ArrayList<>();
    private final Entity user;
    private final int raiseEnd;
    private final int swingStart;
    private final int contactTick;
    private final int passTicks;
    private final int tearAt;
    private final int tearTicks;
    private final int gutterStart;
    private final int moveEnd;
    private boolean lit;
    private boolean swung;
    private boolean landed;
    private boolean torn;
    private boolean guttering;
    /** The strike point, locked when the swing starts. */
    private Vec3 swingPoint;
    private Vec3 spiritFrom = Vec3.ZERO;
    private Vec3 spiritTo = Vec3.ZERO;
    private Vec3 sheetAxis = new Vec3(1, 0, 0);
    private Vec3 guardOff = Vec3.ZERO;
    /** The guard's last world position while the target is tracked; used to re-anchor it on a miss. */
    private Vec3 guardWorld = Vec3.ZERO;
    /** Half-width of the guard sheet, sized from the target's box at the strike. */
    private double guardHalf = 1.0D;
    private float shock;
    private int tornAt = -1;

    ShadowBoneFx(Vec3 from, Entity user, Entity impactEntity, Vec3 impactFallback, float scale, int ticks) {
        super(from, impactEntity, impactFallback, scale, ticks);
        this.user = user;
        this.raiseEnd = beat(RAISE_END);
        // Every scaled beat is clamped against the one before it, so short casts still run raise,
        // swing, contact, tear and gutter in order. Example: a 10-tick cast gives raiseEnd 3,
        // swingStart 3, and contactTick max(7, 5) = 7.
        this.swingStart = Math.max(this.raiseEnd, beat(SWING_START));
        // The swing is given at least 4 ticks, so swingK's quadratic ramp is never cut to a single
        // frame.
        this.contactTick = Math.max(this.swingStart + 4, beat(CONTACT_TICK));
        this.passTicks = Math.max(4, beat(PASS_TICKS));
        // The tear comes at least 2 ticks after contact, so land() has already run and filled in
        // the spirit and guard fields.
        this.tearAt = Math.max(this.contactTick + 2, beat(TEAR_AT));
        this.tearTicks = Math.max(3, beat(TEAR_TICKS));
        // Guttering cannot start before the spirit has finished its pass, so passK has reached 1
        // by then.
        this.gutterStart = Math.max(this.contactTick + this.passTicks, beat(GUTTER_START));
        // The end is capped at the cast length but forced at least 6 ticks past gutterStart, so
        // flameLive's fade-out never divides by a zero-length window. On very short casts this can
        // end past duration.
        this.moveEnd = Math.max(this.gutterStart + 6, Math.min(this.duration, beat(MOVE_END)));
    }

    /** A nominal tick of the 50-tick baseline, scaled to this cast's length. */
    private int beat(int nominal) {
        // Rounds to the nearest tick and never returns below 1. Example: a 30-tick cast maps
        // CONTACT_TICK 26 to round(26*30/50) = round(15.6) = 16.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL_TICKS));
    }

    /** World-Y floor the bone and its spirit may never sink below. */
    private double fieldY() {
        // The floor is the lower of the target's feet and a point just under the source, but never
        // more than max(1, 1.5*bulk) below the source. Example: with bulk 1.0 and the source at
        // y=70, the floor lies between 68.5 and 69.6.
        double ceiling = this.source.y - Math.max(1.0D, bulk() * 1.5D);
        return Math.max(ceiling, Math.min(this.targetBox.minY, this.source.y - 0.4D));
    }

    private Vec3 above(Vec3 p) {
        // Points within 0.12 of the floor are lifted to exactly floor+0.12; higher points are
        // returned unchanged.
        return p.y < fieldY() + 0.12D ? new Vec3(p.x, fieldY() + 0.12D, p.z) : p;
    }

    /** The grip point: the orb anchor, kept above the field floor. */
    private Vec3 grip() {
        Vec3 g = orbAnchor(this.source);
        // The grip sits at least 0.7 above the floor, so the butt, which trails 0.22 bone lengths
        // behind it, stays clear of the ground.
        return new Vec3(g.x, Math.max(fieldY() + 0.7D, g.y), g.z);
    }

    /** The user's drawn box, or a stand-in box around the source once the user is gone. */
    private AABB body() {
        return this.user != null && !this.user.isRemoved() ? drawnBox(this.user)
                : new AABB(this.source.subtract(0.6D, 1.1D, 0.6D), this.source.add(0.6D, 0.5D, 0.6D));
    }

    /** The user's visible bulk, so the bone reads as sized against the body that wields it. */
    private double bulk() {
        return Math.max(0.85D, body().getSize());
    }

    private double boneLength() {
        return Math.max(1.6D, bulk() * 1.55D);
    }

    private float shaftRadius() {
        return (float) Math.max(0.09D, boneLength() * 0.055D);
    }

    private Vec3 hit() {
        return this.swingPoint != null ? this.swingPoint : this.impactPoint;
    }

    /** Up and back &mdash; the bone resting up over the shoulder. */
    private Vec3 restAxis() {
        Vec3 a = new Vec3(-this.dir.x * 0.5D, 1, -this.dir.z * 0.5D);
        // A near-zero axis cannot be normalized, so it falls back to straight up. The same guard
        // is used for every axis below.
        return a.lengthSqr() < 1.0E-6D ? UP : a.normalize();
    }

    /** From the grip down to the strike point. */
    private Vec3 strikeAxis() {
        Vec3 a = hit().subtract(grip());
        // If the grip sits on the strike point, the axis falls back to the facing direction tipped
        // downward.
        return a.lengthSqr() < 1.0E-6D ? new Vec3(this.dir.x, -0.45D, this.dir.z).normalize() : a.normalize();
    }

    /** 0 while raised, 1 at contact. Quadratic so it ARRIVES &mdash; the bone whips down and the stop is
     *  hard. A tiny over-swing rides past the strike line before settling back to it. */
    private float swingK(float age) {
        if (age <= this.swingStart) {
            return 0;
        }
        if (age < this.contactTick) {
            // Progress is squared, so the head starts slowly and moves fastest at contact.
            // Example: halfway through the swing k=0.25.
            float l = (age - this.swingStart) / Math.max(1, this.contactTick - this.swingStart);
            return l * l;
        }
        // After contact k rises to 1.10 and returns to 1 over FOLLOW_TICKS, tracing half a sine
        // wave, then stays at 1.
        float over = Math.min(1f, (age - this.contactTick) / FOLLOW_TICKS);
        return 1f + 0.10f * (float) Math.sin(over * Math.PI);
    }

    /** The bone's LONG axis, blended from {@link #restAxis} to {@link #strikeAxis} as the swing runs. */
    private Vec3 boneAxis(float age) {
        float k = swingK(age);
        // A linear blend that is renormalized. When the two axes point opposite ways at k near 0.5
        // it falls back to UP.
        Vec3 a = restAxis().scale(1 - k).add(strikeAxis().scale(k));
        return a.lengthSqr() < 1.0E-6D ? UP : a.normalize();
    }

    /** Distance from the grip to the bone's HEAD: the rest length while raised, stretching out to the
     *  strike point as the swing runs. */
    private double boneReach(float age) {
        double rest = boneLength();
        // The reach never shrinks below the rest length, even if the strike point is closer than
        // the bone.
        double far = Math.max(rest, hit().distanceTo(grip()));
        // The over-swing (k up to 1.1) is clamped here, so the reach stops at the strike point
        // while only the angle overshoots.
        double k = Math.max(0f, Math.min(1f, swingK(age)));
        return rest + (far - rest) * k;
    }

    private Vec3 headAt(float age) {
        return above(grip().add(boneAxis(age).scale(boneReach(age))));
    }

    private Vec3 buttAt(float age) {
        return above(grip().subtract(boneAxis(age).scale(boneLength() * 0.22D)));
    }

    private float flameLive(float age) {
        float rise = ease(clamp01(age / Math.max(1, this.raiseEnd)));
        // This term is 1 until gutterStart and drops linearly to 0 at moveEnd. Negative ages are
        // clamped, so it never goes above 1.
        float gut = 1f - clamp01((age - this.gutterStart) / Math.max(1, this.moveEnd - this.gutterStart));
        return rise * gut;
    }

    private float faceLive(float age) {
        // The face is visible from FACE_IN through FACE_OUT+FACE_RAMP. Its fade-in and fade-out
        // each take FACE_RAMP ticks.
        if (age < beat(FACE_IN) || age > beat(FACE_OUT) + FACE_RAMP) {
            return 0f;
        }
        float on = clamp01((age - beat(FACE_IN)) / FACE_RAMP);
        float off = 1f - clamp01((age - beat(FACE_OUT)) / FACE_RAMP);
        return on * off;
    }

    private float passK(float age) {
        if (!this.landed) {
            return 0f;
        }
        // The value is 0 until land() sets landed, then runs from 0 to 1 over passTicks.
        return clamp01((age - this.contactTick) / this.passTicks);
    }

    private Vec3 spiritAt(float age) {
        return above(this.spiritFrom.lerp(this.spiritTo, ease(passK(age))));
    }

    @Override
    protected void onTick() {
        // Decays every tick. drawShock stops drawing once shock reaches 0.03, roughly 21 ticks
        // after contact.
        this.shock *= 0.85f;
        AABB box = body();

        if (this.age <= this.raiseEnd) { // raise: the flame kindles
            gatherSelf(0.8f);
            if (!this.lit) {
                this.lit = true;
                sound(box.getCenter(), SoundEvents.BONE_BLOCK_BREAK, 0.85f, 0.58f);
                sound(box.getCenter(), SoundEvents.WARDEN_TENDRIL_CLICKS, 0.55f, 0.55f);
                sound(box.getCenter(), SoundEvents.FIRECHARGE_USE, 0.5f, 0.62f);
            }
            // An exact equality check, so this fires once, and only if the FACE_IN beat falls
            // inside the raise.
            if (this.age == beat(FACE_IN)) {
                sound(headAt(this.age), SoundEvents.PHANTOM_AMBIENT, 0.55f, 0.6f);
                sound(headAt(this.age), SoundEvents.WOLF_GROWL, 0.4f, 0.5f);
            }
            if (this.age % 4 == 0) {
                sound(headAt(this.age), SoundEvents.BONE_BLOCK_HIT, 0.3f, 0.7f + this.age * 0.03f);
            }
            if (!hasHands()) {
                for (int side = 0; side < 2; side++) {
                    Vec3 at = side == 0 ? headAt(this.age) : buttAt(this.age);
                    mote(at.add(jitter(shaftRadius() * 2.2D)),
                            new Vec3(0, 0.05, 0).add(jitter(0.03D)),
                            11 + this.rnd.nextInt(6), 0.05f * this.scale, GHOST, GHOST_DEEP, -0.004f, 0.94f);
                }
            }
            return;
        }

        if (!this.swung) { // the swing begins
            this.swung = true;
            // The strike point is locked here; from this tick on, hit() and the swing geometry
            // ignore any movement of the impact point.
            this.swingPoint = this.impactPoint; // lock the strike spot before anything reads hit()
            thrustSelf(0f);
            sound(grip(), SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.55f);
            sound(grip(), SoundEvents.BREEZE_WHIRL, 0.75f, 0.5f);
            sound(grip(), SoundEvents.BONE_BLOCK_HIT, 0.55f, 0.55f);
        }

        if (this.age < this.contactTick) { // swing: the head leaves a wake
            Vec3 head = headAt(this.age);
            // Newest point first. The deque holds at most WAKE_POINTS head positions, which
            // drawWake renders as a ribbon.
            this.wake.addFirst(head);
            while (this.wake.size() > WAKE_POINTS) {
                this.wake.removeLast();
            }
            if (this.age % 3 == 0) {
                sound(head, SoundEvents.WIND_CHARGE_THROW, 0.35f, 0.7f + (this.age - this.swingStart) * 0.05f);
            }
            if (!hasHands()) {
                for (int i = 0; i < 2; i++) {
                    mote(head.add(jitter(shaftRadius() * 3D)),
                            boneAxis(this.age).scale(-0.09D).add(jitter(0.04D)),
                            9 + this.rnd.nextInt(5), 0.05f * this.scale, GHOST_PALE, GHOST_DEEP, 0.004f, 0.94f);
                }
            }
            return;
        }

        // Contact runs land() and returns, so the spirit and guard phase starts on the next tick.
        if (!this.landed) {
            land();
            return;
        }

        if (this.age < this.gutterStart) { // the spirit passes through and the guard tears
            braceSelf(0.4f);
            // Checked against >= rather than ==, so the tear still fires once even if the exact
            // tick is skipped.
            if (!this.torn && this.age >= this.tearAt) {
                this.torn = true;
                this.tornAt = this.age;
                traumaNear(0.45f, 30D);
                pressTarget(0.9f);
                sound(spiritAt(this.age), SoundEvents.WOOL_BREAK, 0.95f, 0.5f);
                sound(spiritAt(this.age), SoundEvents.SOUL_ESCAPE.value(), 0.85f, 0.55f);
                sound(spiritAt(this.age), SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.75f);
                sound(spiritAt(this.age), SoundEvents.SHIELD_BREAK, 0.65f, 0.75f);
                for (int i = 0; i < 16; i++) {
                    Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(jitter(0.5D)).normalize();
                    mote(guardFace().add(jitter(this.guardHalf * 0.5D)), out.scale(0.12D + this.rnd.nextDouble() * 0.18D)
                            .subtract(0D, 0.02D, 0D), 16 + this.rnd.nextInt(10), 0.05f * this.scale, GHOST,
                            GHOST_DEEP, 0.014f, 0.95f);
                }
            }
            // Lighter pushes follow for tearTicks ticks after the tear tick.
            if (this.torn && this.age > this.tearAt && this.age <= this.tearAt + this.tearTicks) {
                pressTarget(0.3f);
            }
            if (this.age % 3 == 0) { // dark motes shed from the passing spirit
                sound(spiritAt(this.age), SoundEvents.WOOL_FALL, 0.22f, 0.6f + this.rnd.nextFloat() * 0.3f);
                mote(spiritAt(this.age).add(jitter(bulk() * 0.4D)),
                        this.dir.scale(-0.04D).add(0, 0.03, 0).add(jitter(0.03D)),
                        12 + this.rnd.nextInt(6), 0.055f * this.scale, GHOST, CORE_BLACK, -0.003f, 0.95f);
            }
            if (this.age % 5 == 0) {
                puff(guardFace().add(jitter(0.5D)), jitter(0.03D), 18 + this.rnd.nextInt(8), 0.26f,
                        0.03f, CORE_BLACK, 0.3f);
            }
            // While the target is tracked, its last guard position is recorded so onMissed can
            // freeze the guard there.
            if (!this.missed) {
                this.guardWorld = this.targetCenter.add(this.guardOff); // track the target every tick it lives
            }
            return;
        }

        if (!this.guttering) {
            this.guttering = true;
            sound(grip(), SoundEvents.CANDLE_EXTINGUISH, 0.6f, 0.8f);
            sound(grip(), SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.9f);
        }
        if (this.age % 3 == 0) { // the flame gutters out
            sound(grip(), SoundEvents.BONE_BLOCK_HIT, 0.26f, 1.05f + this.rnd.nextFloat() * 0.3f);
            if (!hasHands()) {
                mote(headAt(this.age).add(jitter(shaftRadius() * 2D)), new Vec3(0, -0.03, 0).add(jitter(0.02D)),
                        12 + this.rnd.nextInt(6), 0.045f * this.scale, GHOST_DEEP, GHOST, 0.012f, 0.95f);
            }
        }
        if (!this.missed) {
            this.guardWorld = this.targetCenter.add(this.guardOff); // track the target every tick it lives
        }
    }

    private void land() {
        this.landed = true;
        this.shock = 1f;
        // Only reached if the swing branch never ran on an earlier tick.
        if (this.swingPoint == null) {
            // Fall back to the live impact point if the swing never locked one.
            this.swingPoint = this.impactPoint;
        }

        // The spirit travels from the strike point through and out past the target.
        this.spiritFrom = hit();
        double settle = Math.max(1.2D, this.targetBox.getSize() * 1.25D);
        // The spirit comes to rest past the impact point along dir, at max(1.2, 1.25*size)+1.
        // Example: a size 0.8 target gives 2.2 blocks, raised by 12% of the target's height.
        this.spiritTo = this.impactPoint.add(this.dir.scale(settle + 1D))
                .add(0D, this.targetBox.getYsize() * 0.12D, 0D);
        // The guard sheet's span axis.
        Vec3 side = aroundAim(0);
        this.sheetAxis = side.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : side.normalize();
        this.guardHalf = Math.max(0.55D, this.targetBox.getSize() * 0.5D);
        // The guard is stored as an offset from the target centre, so it moves with the target.
        this.guardOff = this.impactPoint.subtract(this.targetCenter);
        // Set here as well as in onTick, so a miss before the next tick does not freeze the guard
        // at the zero vector.
        this.guardWorld = this.impactPoint; // the guard spawns AT the strike point this same tick

        strikeTarget(1.5f, React.CRUMPLE);
        traumaNear(0.8f, 34D);
        sound(hit(), SoundEvents.BONE_BLOCK_BREAK, 1f, 0.45f);
        sound(hit(), SoundEvents.MACE_SMASH_GROUND, 0.9f, 0.65f);
        sound(hit(), SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.55f);
        sound(hit(), SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.7f);

        breakBone();
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(jitter(0.6D)).normalize();
            mote(onTargetBody(), out.scale(0.2D + this.rnd.nextDouble() * 0.34D).add(0D, 0.12D, 0D),
                    14 + this.rnd.nextInt(12), 0.065f * this.scale, this.rnd.nextInt(3) == 0 ? BONE_PALE : GHOST,
                    GHOST_DEEP, 0.022f, 0.95f);
        }
        for (int i = 0; i < 10; i++) {
            puff(ground().add(jitter(0.7D)).add(0D, 0.1D, 0D), new Vec3(0, 0.05, 0).add(jitter(0.04D)),
                    24 + this.rnd.nextInt(12), 0.36f, 0.045f, CORE_BLACK, 0.3f);
        }
    }

    /** The shaft dies at the strike: it bursts outward around the strike point in a spray of shards. */
    private void breakBone() {
        float r = shaftRadius();
        for (int i = 0; i < SPLINTERS; i++) {
            Splinter s = new Splinter();
            // Shards are spread evenly around the aim with a small random offset, so they never
            // all bunch on one side.
            double around = (i / (double) SPLINTERS) * Math.PI * 2 + this.rnd.nextDouble() * 0.5D;
            Vec3 out = aroundAim(around).add(this.dir.scale(0.25D + this.rnd.nextDouble() * 0.35D)).normalize();
            s.from = hit().add(out.scale(r * 1.6D));
            s.vel = out.scale(0.16D + this.rnd.nextDouble() * 0.24D).add(0D, 0.13D + this.rnd.nextDouble() * 0.1D, 0D);
            Vec3 lie = out.add(jitter(0.7D));
            // A jitter that cancels the direction entirely falls back to dir.
            s.lie = lie.lengthSqr() < 1.0E-6D ? this.dir : lie.normalize();
            Vec3 axis = aroundAim(this.rnd.nextDouble() * Math.PI * 2).add(jitter(0.4D));
            s.turnAxis = axis.lengthSqr() < 1.0E-6D ? UP : axis.normalize();
            s.spin = (this.rnd.nextDouble() - 0.5D) * 0.8D;
            s.len = (float) (boneLength() * (0.14D + this.rnd.nextDouble() * 0.12D));
            s.wide = r * (0.3f + this.rnd.nextFloat() * 0.25f);
            s.born = this.age;
            this.splinters.add(s);
        }
    }

    @Override
    protected void onMissed() {
        // Before landing, only the strike point is pinned. After landing, the guard offset is
        // rebuilt from its last world position.
        if (!this.landed) {
            // Not landed yet: strike at the current impact point.
            this.swingPoint = this.impactPoint;
            return;
        }
        this.guardOff = this.guardWorld.subtract(this.targetCenter); // keep the guard where it last was
    }

    /** Where the guard hangs in world space: the target centre plus its offset, kept above the floor. */
    private Vec3 guardFace() {
        return above(this.targetCenter.add(this.guardOff));
    }

    @Override
    protected void renderCore(VertexConsumer addl, Vec3 cam, Vector3f left, Vector3f up, float age) {
        drawFire(addl, cam, left, up, age);
        drawWake(addl, cam, left, up, age);
        drawFace(addl, cam, left, up, age);
        drawSpiritLight(addl, cam, left, up, age);
        drawShock(addl, cam, left, up, age);
    }

    /**
     * The ghost flame: tongues licking from both ends of the bone, leaning back against the swing, with
     * a glow pooled at each end. With hands drawn it flows along both edges instead.
     */
    private void drawFire(VertexConsumer addl, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float flame = flameLive(age);
        if (flame <= 0.03f) {
            return;
        }
        float a = flame * this.fade;
        if (hasHands()) {
            float rx = (float) bulk() * 0.12f;
            edgeFlow(addl, cam, left, up, +1, 260L, rx, GHOST_DEEP, GHOST_PALE, 0.95f * a);
            edgeFlow(addl, cam, left, up, -1, 260L, rx, GHOST_DEEP, GHOST_PALE, 0.95f * a);
            return;
        }
        Vec3 axis = boneAxis(age);
        float swing = Math.max(0f, Math.min(1f, swingK(age)));
        float length = (float) boneLength() * (0.36f + 0.10f * swing) * flame;
        for (int side = 0; side < 2; side++) {
            Vec3 at = side == 0 ? headAt(age) : buttAt(age);
            Vec3 out = side == 0 ? axis : axis.scale(-1);
            for (int i = 0; i < END_TONGUES; i++) {
                double around = i * (Math.PI / 2) + age * 0.18D;
                Vec3 ring = aroundAim(around);
                // Raked outward off the end, leaning back against the swing.
                Vec3 rake = out.scale(0.85D).add(ring.scale(0.45D)).subtract(axis.scale(swing * 0.55D)).normalize();
                Vec3 base = above(at.add(ring.scale(shaftRadius() * 1.4D)));
                float reach = length * (0.8f + 0.35f * (float) Math.abs(Math.sin(around * 2 + age * 0.3D)));
                FxGeometry.flameTongueDir(addl, cam, left, up, base.x, base.y, base.z, rake,
                        reach, shaftRadius() * 1.1f, GHOST_DEEP, GHOST_PALE, 0.80f * a, age * 0.7f + i * 2.1f);
            }
            // A glow pooled at each end so the flame does not end where the tongues thin.
            FxGeometry.sphereBand(addl, cam, at, axis, shaftRadius() * 2.6f * flame, -POLE, POLE, 2, 8,
                    GHOST_DEEP, GHOST, 0.22f * a, 0.35f * a);
        }
    }

    /** The smear the swinging head leaves: a ghost ribbon with a pale inner core. */
    private void drawWake(VertexConsumer addl, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (hasHands()) {
            return;
        }
        // The wake needs at least 3 points, and it lingers only 6 ticks past contact, fading
        // linearly.
        if (this.wake.size() < 3 || age > this.contactTick + 6) {
            return;
        }
        // A wake collapsed onto one spot has no direction to draw along.
        if (this.wake.getFirst().distanceToSqr(this.wake.getLast()) < WAKE_MIN_SPAN_SQ) {
            return;
        }
        float live = Math.max(0f, 1f - Math.max(0f, age - this.contactTick) / 6f);
        Vec3[] pts = this.wake.toArray(new Vec3[0]);
        float w = shaftRadius() * 5f;
        FxGeometry.ribbon(addl, cam, left, up, pts, w, w * 0.1f, GHOST, GHOST_DEEP, 0.45f * live * this.fade, 0f);
        FxGeometry.ribbon(addl, cam, left, up, pts, w * 0.32f, w * 0.04f, GHOST_PALE, GHOST, 0.60f * live * this.fade, 0f);
    }

    /**
     * The skull face. While raised it flickers in ahead of the bone's head; once the strike lands it
     * rides the spirit, dimming as the spirit passes.
     */
    private void drawFace(VertexConsumer addl, Vec3 cam, Vector3f left, Vector3f up, float age) {
        float live = faceLive(age);
        // After landing the face stays at no less than 55% strength as the spirit passes.
        float held = this.landed ? Math.max(0f, 1f - passK(age) * 0.45f) : 0f;
        float show = Math.max(live, held);
        if (show <= 0.03f) {
            return;
        }
        Vec3 center = this.landed
                ? spiritAt(age).add(this.dir.scale(bulk() * 0.10D))
                : above(mainHand(headAt(age)).add(this.dir.scale(bulk() * 0.35D)));
        float size = (float) bulk() * (this.landed ? 0.6f : 0.55f) * show;
        drawSkullFace(addl, cam, left, up, center, size, show * this.fade);
    }

    private void drawSkullFace(VertexConsumer addl, Vec3 cam, Vector3f left, Vector3f up,
                               Vec3 at, float r, float a) {
        Vec3 side = aroundAim(0); // across the face
        Vec3 look = this.dir;     // the strike direction
        // The skull dome &mdash; a spherical cap over the brow.
        FxGeometry.sphereBand(addl, cam, at, UP, r * 1.05f, -0.3f, POLE, 2, 10, GHOST_DEEP, GHOST,
                0.18f * a, 0.30f * a);
        for (int e = -1; e <= 1; e += 2) {
            Vec3 eye = at.add(side.scale(r * 0.42D * e)).add(look.scale(r * 0.55D)).add(0D, r * 0.16D, 0D);
            // Empty socket.
            FxGeometry.disc(addl, cam, eye, look, r * 0.34f, 10, CORE_BLACK, GHOST_PALE, 0f, 0.85f * a);
            MoveFxDraw.camRing(addl, cam, left, up, eye, r * 0.30f, r * 0.07f, GHOST, 0.75f * a, 14);
            // Browline bar above the socket.
            Vec3 brow = eye.add(0D, r * 0.30D, 0D).subtract(side.scale(r * 0.06D * e));
            FxGeometry.shard(addl, cam, brow, brow.add(side.scale(r * 0.52D * e)).add(0D, r * 0.13D, 0D),
                    r * 0.09f, GHOST_DEEP, GHOST_PALE, 0.80f * a);
            // A streak running down from the socket.
            Vec3 cheek = eye.subtract(0D, r * 0.30D, 0D);
            FxGeometry.segment(addl, cam, left, up, cheek,
                    cheek.add(side.scale(r * 0.3D * e)).subtract(0D, r * 0.34D, 0D), r * 0.07f, GHOST, 0.60f * a);
        }
        // TEETH &mdash; a row of little bone fangs hanging along the jaw line.
        Vec3 jaw = at.add(look.scale(r * 0.52D)).subtract(0D, r * 0.62D, 0D);
        for (int i = 0; i < TEETH; i++) {
            // t spans -1..1 across the jaw. The 1-t² lift raises the middle teeth, curving the jaw
            // row.
            double t = (i / (double) (TEETH - 1)) * 2D - 1D;
            Vec3 root = jaw.add(side.scale(r * 0.46D * t)).add(0D, r * 0.10D * (1D - t * t), 0D);
            FxGeometry.shard(addl, cam, root, root.subtract(0D, r * 0.22D, 0D), r * 0.055f,
                    BONE_PALE, GHOST_PALE, 0.85f * a);
        }
        FxGeometry.segment(addl, cam, left, up, jaw.subtract(side.scale(r * 0.5D)).add(0D, r * 0.12D, 0D),
                jaw.add(side.scale(r * 0.5D)).add(0D, r * 0.12D, 0D), r * 0.06f, GHOST_PALE, 0.70f * a);
    }

    /**
     * Once landed, the spirit glows as it passes: a dome of light ringed by tendrils, with a ribbon
     * trailing back toward the strike point.
     */
    private void drawSpiritLight(VertexConsumer addl, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (!this.landed) {
            return;
        }
        float k = passK(age);
        float a = (1f - k * 0.65f) * this.fade;
        if (a <= 0.03f) {
            return;
        }
        Vec3 at = spiritAt(age);
        Vec3 behind = this.spiritFrom.subtract(this.spiritTo);
        behind = behind.lengthSqr() < 1.0E-6D ? this.dir.scale(-1) : behind.normalize();
        float r = (float) bulk() * 0.55f;

        // The spirit's glowing dome.
        FxGeometry.sphereBand(addl, cam, at, UP, r, -0.2f, POLE, 2, 12, GHOST_DEEP, GHOST, 0.28f * a, 0.45f * a);
        // Tendrils around the sphere.
        for (int i = 0; i < COWL_TENDRILS; i++) {
            Vec3 root = above(at.add(aroundAim((i / 5.0D) * Math.PI * 2 + age * 0.12D).scale(r * 0.7D)));
            FxGeometry.tendril(addl, cam, left, up, root.x, root.y, root.z, -r * 1.6f, 0.16f,
                    age * 0.3f + i * 1.7f, r * 0.14f, GHOST, GHOST_DEEP, 0.6f * a, 5);
        }
        // The trailing ribbon, back toward where the spirit came from.
        FxGeometry.ribbon(addl, cam, left, up, new Vec3[]{
                at, above(at.add(behind.scale(r * 1.2D))),
                above(at.add(behind.scale(r * 2.4D))), above(at.add(behind.scale(r * 3.6D)))
        }, r * 0.9f, r * 0.08f, GHOST, GHOST_DEEP, 0.4f * a, 0f);
    }

    private void drawShock(VertexConsumer addl, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (this.shock <= 0.03f) {
            return;
        }
        // The ring grows as shock decays. Example: at shock 0.5 the radius is size*(0.45+1.2).
        float u = 1f - this.shock; // fresh at the strike, expanding as it fades
        MoveFxDraw.camRing(addl, cam, left, up, hit(),
                (float) (this.targetBox.getSize() * (0.45D + u * 2.4D)),
                (float) (this.targetBox.getSize() * 0.09D), GHOST_PALE, 0.7f * this.shock * this.fade, 28);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float age) {
        drawBone(fog, cam, age);
        drawSplinters(fog, cam, age);
        drawSpiritCore(fog, cam, age);
        drawGuard(fog, cam, left, up, age);
        drawTear(fog, cam, left, up, age);
    }

    private void drawSplinters(VertexConsumer fog, Vec3 cam, float age) {
        for (Splinter s : this.splinters) {
            // Each shard lives SPLINTER_LIFE ticks, and its alpha falls off as 1-l².
            float l = (age - s.born) / (float) SPLINTER_LIFE;
            if (l < 0 || l >= 1) {
                continue;
            }
            double lived = age - s.born;
            // Drift plus a quadratic drop of 0.01*lived² gives a simple gravity arc. Example:
            // after 10 ticks the shard has fallen 1 block.
            Vec3 at = above(s.from.add(s.vel.scale(lived)).subtract(0D, 0.01D * lived * lived, 0D));
            Vec3 lie = turn(s.lie, s.turnAxis, s.spin * lived);
            FxGeometry.shard(fog, cam, at, at.add(lie.scale(s.len)), s.wide, BONE_DARK, BONE_PALE,
                    (1f - l * l) * 0.95f * this.fade);
        }
    }

    private void drawTear(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (this.tornAt < 0) {
            return;
        }
        float k = clamp01((age - this.tornAt) / (float) this.tearTicks);
        if (k >= 1) {
            return;
        }
        // A ring spreading from the guard as it tears.
        float a = (1f - k) * 0.85f * this.fade;
        MoveFxDraw.camRing(fog, cam, left, up, guardFace(),
                (float) (this.targetBox.getSize() * (0.4D + k * 1.6D)), (float) (this.targetBox.getSize() * 0.12D),
                GUARD_EDGE, a, 26);
    }

    /**
     * The bone: a shaft from butt to head, dark at the butt and pale at the head, with twin joint knobs
     * at each end.
     */
    private void drawBone(VertexConsumer fog, Vec3 cam, float age) {
        if (hasHands()) {
            return;
        }
        float a = 0.95f * this.fade;
        Vec3 axis = boneAxis(age);
        Vec3 head = headAt(age);
        Vec3 butt = buttAt(age);
        float r = shaftRadius();
        Vec3 side = aroundAim(0);

        // The shaft &mdash; a cylinder from the butt to the head.
        FxGeometry.cylinder(fog, cam, butt, head, r * 0.95f, r * 0.85f, SHAFT_SIDES, BONE_DARK, BONE_PALE, a, a);

        // Twin knobs at each end, tucked back along the shaft.
        for (int end = 0; end < 2; end++) {
            Vec3 at = end == 0 ? head : butt;
            Vec3 inward = end == 0 ? axis.scale(-1) : axis;
            Vec3 pulled = at.add(inward.scale(r * 1.1D));
            for (int s = -1; s <= 1; s += 2) {
                Vec3 knob = pulled.add(side.scale(r * 1.15D * s));
                FxGeometry.sphereBand(fog, cam, knob, axis, r * 1.45f, -POLE, POLE, 2, KNOB_SIDES,
                        BONE_DARK, BONE_PALE, a, a);
            }
        }
    }

    /** The spirit's dark core, a half-dome just behind the glowing spirit, fading as it passes. */
    private void drawSpiritCore(VertexConsumer fog, Vec3 cam, float age) {
        if (!this.landed) {
            return;
        }
        float k = passK(age);
        float a = (1f - k * 0.55f) * 0.85f * this.fade;
        if (a <= 0.03f) {
            return;
        }
        Vec3 at = spiritAt(age).subtract(this.dir.scale(bulk() * 0.3D));
        FxGeometry.sphereBand(fog, cam, at, this.dir.scale(-1), (float) bulk() * 0.46f,
                -POLE, 0f, 2, 12, CORE_BLACK, GUARD, a, a * 0.8f);
    }

    /**
     * The guard sheet strung from the guard point out to the passing spirit. Intact it is drawn as
     * solid panels; once the tear begins it frays into sagging, dropping ribbons.
     */
    private void drawGuard(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float age) {
        if (!this.landed) {
            return;
        }
        float k = passK(age);                                  // spawn &rarr; stretch out to the spirit
        float tear = clamp01((age - this.tearAt) / (float) this.tearTicks); // opens from the tear beat on
        // k*4 brings the sheet in over the first quarter of the pass. The tear then fades it to
        // 15% strength.
        float a = (1f - tear * 0.85f) * 0.9f * this.fade * Math.min(1f, k * 4f);
        if (a <= 0.03f) {
            return;
        }
        // Panels are drawn between STRIPS by STRIP_POINTS lattice points. Once the tear starts,
        // each strip becomes its own ribbon.
        if (tear <= 0.01f) { // intact: solid panels
            for (int s = 0; s < STRIPS - 1; s++) {
                for (int t = 0; t < STRIP_POINTS - 1; t++) {
                    Vec3 p00 = guardPoint(s,     t,     age, tear);
                    Vec3 p10 = guardPoint(s + 1, t,     age, tear);
                    Vec3 p11 = guardPoint(s + 1, t + 1, age, tear);
                    Vec3 p01 = guardPoint(s,     t + 1, age, tear);
                    int c = t == 0 ? GUARD_EDGE : GUARD;     // the anchored edge row reads brighter
                    float e = t == 0 ? 1f : 0.65f;
                    FxGeometry.quadFace(fog, cam, p00.x, p00.y, p00.z, p10.x, p10.y, p10.z,
                            p11.x, p11.y, p11.z, p01.x, p01.y, p01.z, c, a * e);
                }
            }
            return;
        }
        // Torn: each strip drawn as its own ribbon, fraying and sagging away.
        Vec3[] run = new Vec3[STRIP_POINTS];
        for (int s = 0; s < STRIPS; s++) {
            for (int t = 0; t < STRIP_POINTS; t++) {
                run[t] = guardPoint(s, t, age, tear);
            }
            float w = (float) (this.guardHalf * 0.30D);
            FxGeometry.ribbon(fog, cam, left, up, run, w, w * 0.35f, GUARD_EDGE, GUARD, a, a * 0.55f);
        }
    }

    /**
     * One lattice point of the guard sheet (strip {@code strip} of {@link #STRIPS}, row {@code row} of
     * {@link #STRIP_POINTS}). Row 0 sits at the guard point, the last row reaches toward the spirit;
     * {@code tear} deepens the sag and drops the far rows.
     */
    private Vec3 guardPoint(int strip, int row, float age, float tear) {
        double u = strip / (double) (STRIPS - 1) * 2D - 1D;   // -1..1 across the sheet
        double v = row / (double) (STRIP_POINTS - 1);         // 0 at the guard, 1 toward the spirit
        Vec3 spirit = spiritAt(age);
        Vec3 anchor = guardFace().add(this.sheetAxis.scale(u * this.guardHalf));
        Vec3 far = spirit.add(this.sheetAxis.scale(u * this.guardHalf * 1.45D));
        // Each strip reaches 82-100% of the way to the spirit, varying over time so the far edge
        // looks ragged.
        double fray = 0.82D + 0.18D * Math.sin(strip * 2.3D + age * 0.25D);
        Vec3 at = anchor.lerp(far, v * fray);
        // The sag is zero at both ends and deepest mid-row, and it grows with the tear. The drop
        // grows with tear² toward the far rows.
        double sag = this.guardHalf * (0.22D + 0.45D * tear) * Math.sin(v * Math.PI);
        double drop = this.guardHalf * 1.3D * tear * tear * v;
        return above(at.subtract(0D, sag + drop, 0D));
    }
}
