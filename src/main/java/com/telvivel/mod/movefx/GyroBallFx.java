/*
 * Draws and sounds a spinning toothed steel wheel on a gimbal over the user, driven one tick at a
 * time. onTick advances the spin and precession angles, records the axle tip into a short trail,
 * and passes control to one of four acts chosen by comparing age with beat ticks scaled from the
 * duration. The acts set the shared rig, grind, bite, heave, tilt and rate fields, and fire
 * one-shot sounds and strikes guarded by boolean latches. renderCore draws the glowing parts and
 * renderDark the solid wheel, gimbal and filings. Both interpolate between ticks through spinAt,
 * precessAt and hubAt, and draw nothing until rig rises above 0.03.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A steel toothed wheel on an open gimbal over the user: it grinds up to speed,
 * heaves and precesses, bites the target twice while shedding sparks and
 * filings, then spins down and topples.
 */
final class GyroBallFx extends AbstractMoveFx {

    /**
     * Colour ints used as core and edge colours for the FxGeometry, mote, puff and camRing draws
     * below.
     */
    private static final int STEEL       = 0xFF8C959E;
    private static final int STEEL_DARK  = 0xFF2B3138;
    private static final int GUNMETAL    = 0xFF171B20;
    private static final int GRIND_BLUE  = 0xFFB4DEFF;
    private static final int WHITE_GRIND = 0xFFF0F8FF;
    private static final int FILING      = 0xFF5A646E;

    /** Story beats (on a 50-tick base), scaled with the effect's duration. */
    private static final int NOMINAL = 50;
    /**
     * Tick thresholds on a 50-tick timeline; beat() rescales each one to the real duration, and
     * the constructor then keeps minimum gaps between them.
     */
    private static final int NOMINAL_GRIND_END = 18;
    private static final int NOMINAL_GYRO_END  = 30;
    private static final int NOMINAL_CHEW_END  = 40;
    private static final int NOMINAL_END       = 50;

    /** Spin and precession rates per tick and axis tilts (radians) for each act. */
    private static final double SPIN_STALLED = 0.030;
    private static final double SPIN_LABOURED = 0.110;
    private static final double SPIN_HEAVY = 0.150;
    private static final double SPIN_CHEW = 0.090;
    private static final double SPIN_GAIN = 0.010;
    /**
     * A catch tick subtracts this from spinRate but never drops it below SPIN_STALLED; the other
     * grind ticks add SPIN_GAIN, up to SPIN_LABOURED.
     */
    private static final double CATCH_COST = 0.020;
    private static final int CATCH_GATE = 5;         // the spin catches every Nth tick
    private static final double TILT_GRIND = 0.040;
    private static final double TILT_GYRO = 0.500;
    private static final double TILT_CHEW = 0.270;
    private static final double TILT_TOPPLE = 1.120; // lists over as it spins down
    private static final double PRECESS_GRIND = 0.050;
    private static final double PRECESS_GYRO = 0.260;
    private static final double PRECESS_CHEW = 0.170;
    private static final double PRECESS_DYING = 0.460;
    /**
     * Angular rate per tick of the shared sine that sways the hub, wobbles the tilt during the
     * gyro act and pulses the gimbal radius.
     */
    private static final double HEAVE_RATE = 0.550;
    private static final double HEAVE_SWING = 0.080;

    private static final int TEETH = 12;
    private static final int WHEEL_SIDES = 14;
    private static final int GIMBAL_SEGMENTS = 18;
    private static final int GIMBAL_SIDES = 5;
    private static final int TRACE_POINTS = 16;
    private static final int GROOVE_SEGMENTS = 10;
    /**
     * The groove arc starts at bearing minus this value and takes GROOVE_SEGMENTS steps of 0.18
     * rad (10 × 0.18 = 1.8), so it ends at bearing plus 0.9 and is centred on the cut.
     */
    private static final double GROOVE_SPAN = 0.9;
    /**
     * grindOff stops spawning filings at 20 live ones; advanceFilings removes each one 16 ticks
     * after it spawns.
     */
    private static final int MAX_FILINGS = 20;
    private static final int FILING_LIFE = 16;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A metal filing thrown off by the grind; it falls and lies flat on the floor. */
    private static final class Filing {
        /**
         * prev holds the position from before the last step so renderDark can interpolate; once
         * down is set, pos stays fixed and lean is flattened to a near-horizontal direction.
         */
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 lean;
        float size;
        int age;
        boolean down;
    }

    private final Entity user;
    /**
     * Axle-tip positions with the newest first, trimmed to TRACE_POINTS in onTick.
     */
    private final Deque<Vec3> trace = new ArrayDeque<>();
    private final List<Filing> filings = new ArrayList<>();

    /**
     * Last ticks of the grind, gyro and chew acts and of the whole effect, fixed at construction.
     */
    private final int grindEnd, gyroEnd, chewEnd, endTick;

    /**
     * spin and precess are angles that grow by their rates on each tick; the acts change only the
     * rates, so the motion stays continuous when an act changes.
     */
    private double spin;
    private double spinRate = SPIN_STALLED;
    private double precess;
    private double precessRate = PRECESS_GRIND;
    private double tilt = TILT_GRIND;
    /**
     * rig (0..1) gates and fades every render; grind scales the teeth glow; bite is the cut glow,
     * set to 1 on each bite and decayed in onTick; heave scales the hub sway.
     */
    private float rig;
    private float grind;
    private float bite;
    private float heave;
    /**
     * Starts at the fallback target height and only moves down, to the user box's bottom, until
     * the chew act begins.
     */
    private double floorY;

    /**
     * One-shot latches, each set the first time its act or event runs so that act's opening sounds
     * and strikes fire only once.
     */
    private boolean started;
    private boolean heaving;
    private boolean chewing;
    private boolean bitTwice;
    private boolean dyingDown;
    private boolean fell;

    GyroBallFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetFallback.y;
        // Example with duration 25: grindEnd = 9, gyroEnd = max(13, 15) = 15, chewEnd = max(21,
        // 20) = 21, endTick = min(25, max(27, 25)) = 25.
        this.grindEnd = beat(NOMINAL_GRIND_END);
        this.gyroEnd = Math.max(grindEnd + 4, beat(NOMINAL_GYRO_END));
        this.chewEnd = Math.max(gyroEnd + 6, beat(NOMINAL_CHEW_END));
        // endTick is capped at duration, so for short effects the spin-down can be shorter than
        // the 6 ticks kept for the earlier gaps.
        this.endTick = Math.min(duration, Math.max(chewEnd + 6, beat(NOMINAL_END)));
    }

    /**
     * Scales a 50-tick beat by duration/50 using float division, rounds it and keeps it at least
     * 1; with duration 50 every beat keeps its nominal value.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** The user's drawn box, or a box around the source when the user is gone. */
    private AABB body() {
        // The fallback box is 1.2 wide and deep and runs from 1.2 below the source to 0.5 above
        // it.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.5, 0.6))
                : drawnBox(user);
    }

    private double bulk() {
        // The wheel, collar and stroke sizes below all scale from this value, which never drops
        // below 0.9, so a small body still gets a visible wheel.
        return Math.max(0.9, body().getSize());
    }

    /**
     * At the minimum bulk of 0.9 this gives a radius of about 0.558, a half-width of about 0.117
     * and a collar of about 0.725.
     */
    private float wheelRadius() {
        return (float) (bulk() * 0.62);
    }

    private float wheelHalfWidth() {
        return (float) (bulk() * 0.13);
    }

    private float collarRadius() {
        return wheelRadius() * 1.3f;
    }

    private Vec3 hub() {
        return hubAt(age);
    }

    /** The hub centre over the body, with the heave sway applied at time tt. */
    private Vec3 hubAt(float tt) {
        AABB b = body();
        // The hub sits at the box's centre height, but is lifted if needed so the collar and axle
        // cap clear the box's bottom by the added margin.
        double seat = Math.max(b.getCenter().y, b.minY + collarRadius() * 1.22 + bulk() * 0.16 + 0.10);
        Vec3 c = new Vec3(b.getCenter().x, seat, b.getCenter().z);
        // With heave near zero the sway is skipped, so the hub sits still on the seat.
        if (heave <= 0.01f) {
            return c;
        }
        Vec3[] f = frameAt(tt);
        // The sway runs along the first wheel-plane vector with an amplitude of up to 0.1 × bulk
        // at full heave.
        return c.add(f[0].scale(Math.sin(tt * HEAVE_RATE) * bulk() * 0.1 * heave));
    }

    /**
     * tilt is the angle away from vertical and the precession angle is the azimuth, so tilt 0
     * points the axle straight up whatever the precession.
     */
    private Vec3 axisAt(float tt) {
        double p = precessAt(tt);
        return new Vec3(Math.sin(tilt) * Math.cos(p), Math.cos(tilt),
                Math.sin(tilt) * Math.sin(p)).normalize();
    }

    /**
     * Adds the fraction of a tick that tt lies past age, clamped to 0..1, so frames drawn between
     * ticks turn smoothly instead of jumping once per tick.
     */
    private double spinAt(float tt) {
        return spin + spinRate * Math.max(0, Math.min(1, tt - age));
    }

    private double precessAt(float tt) {
        return precess + precessRate * Math.max(0, Math.min(1, tt - age));
    }

    private Vec3 tipAt(float tt) {
        return hubAt(tt).add(axisAt(tt).scale(collarRadius() * 1.22));
    }

    /** Two unit vectors spanning the wheel plane at time tt. */
    private Vec3[] frameAt(float tt) {
        double pr = precessAt(tt);
        // q is horizontal and at right angles to the precession azimuth, and so to the axle; p =
        // axis × q completes a unit pair spanning the wheel plane.
        Vec3 q = new Vec3(-Math.sin(pr), 0, Math.cos(pr));
        Vec3 p = axisAt(tt).cross(q).normalize();
        return new Vec3[]{p, q};
    }

    /**
     * A general basis around any axis; a near-zero axis falls back to UP, and the helper switches
     * to x when the axis is nearly vertical so the cross product does not collapse.
     */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 h = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 e1 = a.cross(h).normalize();
        Vec3 e2 = a.cross(e1).normalize();
        return new Vec3[]{e1, e2};
    }

    private static Vec3 onCircle(Vec3 center, Vec3[] f, double radius, double ang) {
        return center.add(f[0].scale(Math.cos(ang) * radius))
                .add(f[1].scale(Math.sin(ang) * radius));
    }

    @Override
    protected void onTick() {
        // The floor stops moving once the chew act begins, so filings that land later settle on
        // one fixed height.
        if (!chewing) {
            floorY = Math.min(floorY, body().minY);
        }
        spin += spinRate;
        precess += precessRate;

        trace.addFirst(tipAt(age));
        while (trace.size() > TRACE_POINTS) {
            trace.removeLast();
        }

        // The ranges include their upper beats; heave decays by 0.8 on every tick outside the gyro
        // act, so the sway dies away after the gyro act ends.
        if (age <= grindEnd) {
            grindAct();
            heave *= 0.8f;
        } else if (age <= gyroEnd) {
            gyroAct();
        } else if (age <= chewEnd) {
            chewAct();
            heave *= 0.8f;
        } else {
            spinDownAct();
            heave *= 0.8f;
        }

        advanceFilings();
        // The bite glow holds at full strength on the first chewing tick. It decays on every
        // other tick, before, during and after the chew act.
        if (!chewing || age > gyroEnd + 1) {
            bite *= 0.84f;
        }
    }

    private void grindAct() {
        // The rig fades in over about 0.6 × grindEnd ticks; with grindEnd 18 the step is 1/10.8,
        // so it is full after 11 ticks.
        rig = Math.min(1, rig + 1.0f / Math.max(2f, grindEnd * 0.6f));
        grind = Math.min(1, grind + 0.10f);
        gatherSelf(0.8f);
        tilt = TILT_GRIND;
        precessRate = PRECESS_GRIND;
        if (!started) {
            started = true;
            sound(hub(), SoundEvents.GRINDSTONE_USE, 0.95f, 0.55f);
            sound(hub(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.70f, 0.50f);
            sound(hub(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.80f, 0.5f);
            traumaNear(0.10f, 22);
        }
        // Every fifth age the spin catches and loses speed. From 0.03 it climbs 0.01 a tick toward
        // 0.11, and each catch takes 0.02 off.
        boolean caught = age % CATCH_GATE == 0;
        if (caught) {
            spinRate = Math.max(SPIN_STALLED, spinRate - CATCH_COST);
            sound(hub(), SoundEvents.ANVIL_LAND, 0.35f, 0.55f);
        } else {
            spinRate = Math.min(SPIN_LABOURED, spinRate + SPIN_GAIN);
        }
        if (age % 3 == 0) {
            // The pitch follows the spin speed: at SPIN_LABOURED it is 0.55 + 0.35 = 0.9.
            sound(hub(), SoundEvents.COPPER_HIT, 0.32f,
                    Math.min(2.0f, 0.55f + (float) (spinRate / SPIN_LABOURED) * 0.35f));
        }
        if (age % 4 == 0) {
            sound(hub(), SoundEvents.TUFF_BREAK, 0.22f, 0.55f + rnd.nextFloat() * 0.20f);
        }
        seatSparks(caught ? 5 : 2);
    }

    private void gyroAct() {
        rig = 1;
        grind = 0.75f;
        braceSelf(0.8f);
        // k ramps from 0 to 1 across the gyro window; the divisor is at least 2, so equal beats
        // cannot divide by zero.
        float k = clamp01((float) (age - grindEnd) / Math.max(2, gyroEnd - grindEnd));
        spinRate = SPIN_LABOURED + (SPIN_HEAVY - SPIN_LABOURED) * k;
        // Besides the ramp toward TILT_GYRO, the tilt rocks by ±0.08 rad on the heave sine.
        tilt = TILT_GRIND + (TILT_GYRO - TILT_GRIND) * k + Math.sin(age * HEAVE_RATE) * HEAVE_SWING;
        precessRate = PRECESS_GRIND + (PRECESS_GYRO - PRECESS_GRIND) * k;
        // Heave rises 0.25 per tick, so the sway reaches full strength within four gyro ticks.
        heave = Math.min(1.0f, heave + 0.25f);
        if (!heaving) {
            heaving = true;
            sound(hub(), SoundEvents.NETHERITE_BLOCK_BREAK, 0.75f, 0.5f);
            sound(hub(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.5f);
            swaySelf(2, Math.max(5, duration * 0.13f));
        }
        if (age % 3 == 0) {
            sound(hub(), SoundEvents.CHAIN_HIT, 0.26f, 0.5f + rnd.nextFloat() * 0.25f);
        }
        if (age % 5 == 0) {
            sound(hub(), SoundEvents.COPPER_HIT, 0.28f, 0.6f + rnd.nextFloat() * 0.20f);
        }
        traumaNear(0.09f, 22);
        seatSparks(3);
    }

    private void chewAct() {
        rig = 1;
        grind = 1;
        tilt = TILT_CHEW;
        precessRate = PRECESS_CHEW;
        spinRate = SPIN_CHEW;
        // The first chew tick sets the bite glow to full and makes the strongest strike, trauma
        // and sound burst of the effect, plus a large grindOff.
        if (!chewing) {
            chewing = true;
            bite = 1.0f;
            thrustSelf(0f);
            strikeTarget(1.5f, React.RATTLE);
            traumaNear(0.80f, 34);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.60f);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.90f, 0.55f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.75f, 0.50f);
            sound(impactPoint, SoundEvents.METAL_BREAK, 0.85f, 0.60f);
            grindOff(10);
        }
        // These run on every chew tick, the first one included.
        pressTarget(1.0f);
        traumaNear(0.10f, 24);
        if (age % 2 == 0) {
            sound(impactPoint, SoundEvents.COPPER_HIT, 0.34f, 0.50f + rnd.nextFloat() * 0.25f);
        }
        if (age % 3 == 0) {
            sound(impactPoint, SoundEvents.LAVA_POP, 0.24f, 0.55f + rnd.nextFloat() * 0.35f);
        }
        grindOff(4);
        // The second bite comes halfway through the chew window but at least 3 ticks after
        // gyroEnd; with gyroEnd 30 and chewEnd 40 it fires at age 35.
        if (!bitTwice && age >= gyroEnd + Math.max(3, (chewEnd - gyroEnd) / 2)) {
            bitTwice = true;
            bite = 1.0f;
            strikeTarget(0.7f, React.RATTLE);
            traumaNear(0.32f, 28);
            sound(impactPoint, SoundEvents.ANVIL_LAND, 0.65f, 0.75f);
            sound(impactPoint, SoundEvents.TUFF_BREAK, 0.50f, 0.55f);
            grindOff(8);
        }
    }

    private void spinDownAct() {
        rig = 1;
        grind = Math.max(0, grind - 0.06f);
        if (!dyingDown) {
            dyingDown = true;
            sound(hub(), SoundEvents.CHAIN_BREAK, 0.55f, 0.55f);
            sound(hub(), SoundEvents.COPPER_HIT, 0.45f, 0.60f);
            swaySelf(2, Math.max(6, duration * 0.17f));
        }
        // k runs from 0 to 1 across the spin-down, again with a divisor of at least 2.
        float k = clamp01((float) (age - chewEnd) / Math.max(2, endTick - chewEnd));
        // At k = 1 the rate would be 6% of SPIN_CHEW (0.0054), so the floor of 0.015 keeps the
        // wheel turning visibly to the end.
        spinRate = Math.max(0.015, SPIN_CHEW * (1 - k * 0.94f));
        // The tilt eases in with k², so the wheel leans slowly at first and then topples faster
        // toward TILT_TOPPLE.
        tilt = TILT_CHEW + (TILT_TOPPLE - TILT_CHEW) * (k * k);
        precessRate = PRECESS_CHEW + (PRECESS_DYING - PRECESS_CHEW) * k;
        if (age % 3 == 0) {
            sound(hub(), SoundEvents.COPPER_HIT, 0.24f, Math.max(0.5f, 0.85f - k * 0.34f));
        }
        if (age % 5 == 0) {
            sound(hub(), SoundEvents.CHAIN_HIT, 0.20f, Math.max(0.5f, 0.80f - k * 0.28f));
        }
        // The topple thud fires once, when the spin-down is more than 82% done.
        if (!fell && k > 0.82f) {
            fell = true;
            sound(hub(), SoundEvents.ANVIL_LAND, 0.55f, 0.50f);
            sound(hub(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.5f);
            traumaNear(0.14f, 20);
        }
        if (age % 2 == 0) {
            seatSparks(1);
        }
    }

    /**
     * Sparks start at random angles on the collar circle and move along its tangent, so they look
     * flung off by the rotation.
     */
    private void seatSparks(int n) {
        Vec3[] f = frameAt(age);
        Vec3 c = hub();
        for (int i = 0; i < n; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 at = onCircle(c, f, collarRadius(), ang);
            // This is the derivative of onCircle with respect to the angle, which gives the
            // circle's tangent at that point.
            Vec3 dir = f[0].scale(-Math.sin(ang)).add(f[1].scale(Math.cos(ang))).normalize();
            mote(at, dir.scale(0.1 + rnd.nextDouble() * 0.14).add(jitter(0.04)),
                    10 + rnd.nextInt(7), 0.05f + rnd.nextFloat() * 0.025f,
                    rnd.nextInt(3) == 0 ? WHITE_GRIND : GRIND_BLUE, STEEL,
                    0.014f, 0.94f);
        }
    }

    /**
     * Sprays grind sparks from impactPoint, scattered within a square of the wheel's width in the
     * wheel plane. About one in three may also become a filing while under the cap. Calls with n
     * of 8 or more (the bite bursts) add smoke puffs, which the per-tick call with 4 does not.
     */
    private void grindOff(int n) {
        Vec3[] f = frameAt(age);
        for (int i = 0; i < n; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 dir = f[0].scale(-Math.sin(ang)).add(f[1].scale(Math.cos(ang))).normalize();
            Vec3 at = impactPoint
                    .add(f[0].scale((rnd.nextDouble() - 0.5) * wheelHalfWidth() * 2))
                    .add(f[1].scale((rnd.nextDouble() - 0.5) * wheelHalfWidth() * 2));
            mote(at, dir.scale(0.26 + rnd.nextDouble() * 0.34).add(jitter(0.05)),
                    14 + rnd.nextInt(10), 0.06f + rnd.nextFloat() * 0.035f,
                    rnd.nextInt(4) == 0 ? WHITE_GRIND : GRIND_BLUE, STEEL_DARK,
                    0.026f, 0.95f);
            if (filings.size() < MAX_FILINGS && rnd.nextInt(3) == 0) {
                Filing fl = new Filing();
                fl.pos = at;
                fl.prev = at;
                // Filings leave along the spark's tangent with an extra upward kick of 0.05 per
                // tick, before gravity pulls them down.
                fl.vel = dir.scale(0.16 + rnd.nextDouble() * 0.18).add(0, 0.05, 0);
                fl.lean = jitter(0.7).add(0, 1, 0).normalize();
                fl.size = (float) (0.06 + rnd.nextDouble() * 0.05);
                filings.add(fl);
            }
        }
        if (n >= 8) {
            for (int i = 0; i < 5; i++) {
                puff(impactPoint.add(jitter(0.45)), jitter(0.03).add(0, 0.04, 0),
                        22 + rnd.nextInt(10), 0.30f, 0.04f, GUNMETAL, 0.26f);
            }
        }
    }

    /** Integrate the filings and let them settle flat on the floor. */
    private void advanceFilings() {
        Iterator<Filing> it = filings.iterator();
        while (it.hasNext()) {
            Filing f = it.next();
            // prev is saved before the step so renderDark can blend from the old to the new
            // position.
            f.prev = f.pos;
            if (!f.down) {
                // Gravity of 0.032 per tick is added first, then 3% drag scales the whole
                // velocity.
                f.vel = f.vel.add(0, -0.032, 0).scale(0.97);
                f.pos = f.pos.add(f.vel);
                // A landed filing rests 0.3 × size above the floor and leans along its last
                // horizontal travel with a slight rise; with no horizontal speed it points along
                // x.
                if (f.pos.y <= floorY + f.size * 0.3) {
                    f.pos = new Vec3(f.pos.x, floorY + f.size * 0.3, f.pos.z);
                    f.down = true;
                    Vec3 horiz = new Vec3(f.vel.x, 0, f.vel.z);
                    f.lean = horiz.lengthSqr() < 1.0e-6
                            ? new Vec3(1, 0.12, 0).normalize()
                            : horiz.normalize().add(0, 0.12, 0).normalize();
                }
            }
            // Age counts on whether or not the filing has landed, so landed filings also vanish 16
            // ticks after they spawn.
            f.age++;
            if (f.age >= FILING_LIFE) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float tt) {
        if (rig <= 0.03f) {
            return;
        }
        Vec3 c = hubAt(tt);
        Vec3 axis = axisAt(tt);
        Vec3[] f = frameAt(tt);

        // Axle — bright steel through the gimbal.
        Vec3 aCap0 = c.add(axis.scale(collarRadius() * 1.22));
        Vec3 aCap1 = c.subtract(axis.scale(collarRadius() * 1.22));
        FxGeometry.cylinder(buffer, cam, aCap1, aCap0,
                (float) (bulk() * 0.028), (float) (bulk() * 0.028), 6,
                GRIND_BLUE, WHITE_GRIND, 0.45f * rig * fade, 0.70f * rig * fade);

        double sRot = spinAt(tt);
        // The teeth glow runs from 0.55 with no grind to 0.9 at full grind.
        float whiteHot = 0.55f + 0.35f * grind;
        // Twelve glowing teeth around the wheel.
        for (int i = 0; i < TEETH; i++) {
            double ang = sRot + i * (Math.PI * 2 / TEETH);
            Vec3 root = onCircle(c, f, wheelRadius() * 1.0, ang);
            Vec3 tip = onCircle(c, f, wheelRadius() * 1.19, ang);
            FxGeometry.shard(buffer, cam, root, tip, (float) (bulk() * 0.035),
                    STEEL, WHITE_GRIND, whiteHot * rig * fade);
        }

        // Tapering ribbon along the recent axle-tip positions.
        if (trace.size() > 2) {
            // The array keeps the deque order, newest tip first.
            Vec3[] pts = trace.toArray(new Vec3[0]);
            float w = (float) (bulk() * 0.060);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.15f,
                    GRIND_BLUE, STEEL_DARK, 0.55f * rig * fade, 0f);
        }

        // Hot grooves at the cut, radiating strokes and a camera-facing ring.
        if (bite > 0.03f || (chewing && age <= chewEnd)) {
            float e = Math.max(bite, chewing && age <= chewEnd ? 0.45f : 0f);
            // The cut centre sits just off impactPoint, moved back along dir by 4% of bulk.
            Vec3 cutCentre = impactPoint.subtract(dir.scale(bulk() * 0.04));
            Vec3 rel = cutCentre.subtract(c);
            // The bearing is the cut centre's angle in the wheel frame, so both grooves are
            // centred on the rim point nearest the cut.
            double bearing = Math.atan2(rel.dot(f[1]), rel.dot(f[0]));
            track(buffer, cam, c, f, bearing, wheelRadius(), (float) (bulk() * 0.050),
                    WHITE_GRIND, GRIND_BLUE, 0.85f * e * fade);
            track(buffer, cam, c, f, bearing, wheelRadius() * 1.19f, (float) (bulk() * 0.030),
                    GRIND_BLUE, STEEL, 0.50f * e * fade);
            for (int i = 0; i < 8; i++) {
                double ang = sRot * 0.6 + i * (Math.PI / 4);
                Vec3 at = onCircle(cutCentre, f, bulk() * 0.34, ang);
                Vec3 tangent = f[0].scale(-Math.sin(ang)).add(f[1].scale(Math.cos(ang))).normalize();
                FxGeometry.shard(buffer, cam, at, at.add(tangent.scale(bulk() * (0.5 + 0.9 * e))),
                        (float) (bulk() * 0.040), WHITE_GRIND, GRIND_BLUE, 0.70f * e * fade);
            }
            // The ring widens as the bite fades, from 0.7 × bulk at full bite to 2.5 × bulk at
            // none, while its alpha falls with the bite.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, cutCentre,
                    (float) (bulk() * (0.70 + (1 - bite) * 1.8)),
                    (float) (bulk() * 0.070), GRIND_BLUE, 0.45f * bite * fade, 22);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float tt) {
        if (rig <= 0.03f) {
            return;
        }
        Vec3 c = hubAt(tt);
        Vec3 axis = axisAt(tt);
        Vec3[] f = frameAt(tt);
        // One opacity shared by every solid part, so the whole rig fades in and out together.
        float a = 0.92f * rig * fade;

        // The wheel — rim plus both faces, then the teeth.
        float rw = wheelRadius();
        float hw = wheelHalfWidth();
        // The rim cylinder spans ±hw along the axle, and the two discs close its faces at those
        // same offsets.
        FxGeometry.cylinder(fog, cam, c.subtract(axis.scale(hw)), c.add(axis.scale(hw)),
                rw, rw, WHEEL_SIDES, STEEL, STEEL_DARK, a, a);
        FxGeometry.disc(fog, cam, c.add(axis.scale(hw)), axis, rw, WHEEL_SIDES,
                STEEL_DARK, STEEL, a, a);
        FxGeometry.disc(fog, cam, c.subtract(axis.scale(hw)), axis, rw, WHEEL_SIDES,
                STEEL_DARK, STEEL, a, a);
        double sRot = spinAt(tt);
        for (int i = 0; i < TEETH; i++) {
            double ang = sRot + i * (Math.PI * 2 / TEETH);
            // The solid teeth run from just inside the rim (0.96) to 1.20, a little past the
            // glowing shards' 1.19, so the glow sits on the metal.
            Vec3 root = onCircle(c, f, rw * 0.96, ang);
            Vec3 tip = onCircle(c, f, rw * 1.20, ang);
            FxGeometry.cylinder(fog, cam, root.subtract(axis.scale(hw * 0.8)),
                    root.add(axis.scale(hw * 0.8)), rw * 0.07f, rw * 0.07f, 4,
                    STEEL_DARK, STEEL, a, a);
            FxGeometry.cylinder(fog, cam, root, tip, rw * 0.06f, rw * 0.04f, 4,
                    STEEL, STEEL_DARK, a, a);
        }
        // Open gimbal — two rings, one around the axle and one across it.
        float nod = (float) (collarRadius() * (1 + HEAVE_SWING * heave * Math.sin(tt * HEAVE_RATE)));
        torus(fog, cam, c, axis, nod, (float) (bulk() * 0.055),
                GIMBAL_SEGMENTS, GIMBAL_SIDES, STEEL, STEEL_DARK, a);
        // The second ring turns about the wheel-plane vector f[0], so it crosses the axle instead
        // of circling it.
        torus(fog, cam, c, f[0], nod * 0.9f, (float) (bulk() * 0.045),
                GIMBAL_SEGMENTS, GIMBAL_SIDES, STEEL_DARK, GUNMETAL, a);
        // The axle shaft with a pointed cap at each end.
        Vec3 aCap0 = c.add(axis.scale(collarRadius() * 1.10));
        Vec3 aCap1 = c.subtract(axis.scale(collarRadius() * 1.10));
        FxGeometry.cylinder(fog, cam, aCap1, aCap0, (float) (bulk() * 0.050),
                (float) (bulk() * 0.05), 6, STEEL_DARK, STEEL, a, a);
        FxGeometry.cylinder(fog, cam, aCap0, aCap0.add(axis.scale(bulk() * 0.16)),
                (float) (bulk() * 0.050), 0f, 6, STEEL, GUNMETAL, a, a);
        FxGeometry.cylinder(fog, cam, aCap1, aCap1.subtract(axis.scale(bulk() * 0.16)),
                (float) (bulk() * 0.050), 0f, 6, STEEL, GUNMETAL, a, a);

        // Filings — small needles fading out over their life.
        double out = Math.max(0, Math.min(1, tt - age));
        for (Filing fl : filings) {
            float alpha = 1f - fl.age / (float) FILING_LIFE;
            if (alpha <= 0f) {
                continue;
            }
            Vec3 at = fl.prev.lerp(fl.pos, out);
            FxGeometry.shard(fog, cam, at, at.add(fl.lean.scale(fl.size * 1.9)),
                    fl.size * 0.45f, FILING, GUNMETAL, 0.85f * alpha * fade);
        }
    }

    /** A tapered arc along the wheel circle, centred on a bearing in the wheel plane. */
    private static void track(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3[] f,
            double bearing, float rad, float halfWidth, int coreColor, int edgeColor, float alpha) {
        // Faint or degenerate arcs are skipped before any geometry is built.
        if (alpha <= 0.01f || rad <= 0.01f) {
            return;
        }
        double step = 0.18;
        Vec3 prev = onCircle(c, f, rad, bearing - GROOVE_SPAN);
        for (int i = 1; i <= GROOVE_SEGMENTS; i++) {
            Vec3 cur = onCircle(c, f, rad, bearing - GROOVE_SPAN + step * i);
            float k = i / (float) GROOVE_SEGMENTS;
            // The arc is hottest at the middle segment (k = 0.5 gives 1.0) and thinner and dimmer
            // toward the ends, down to 0.52 at k = 0.1 and 0.4 at k = 1.
            float hot = 1f - Math.abs(k - 0.5f) * 1.2f;
            FxGeometry.cylinder(buffer, cam, prev, cur, halfWidth * hot, halfWidth * hot, 4,
                    coreColor, edgeColor, alpha * hot, alpha * hot);
            prev = cur;
        }
    }

    /** A ring of cylinder segments around an axis, alternating colors per segment. */
    private static void torus(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
            float majorRadius, float tube, int segments, int sides, int coreColor,
            int edgeColor, float alpha) {
        if (alpha <= 0.01f || majorRadius <= 0.01f) {
            return;
        }
        // frame() gives the ring's plane at right angles to the given axis; the loop returns to
        // angle 2π, so the last segment closes the ring.
        Vec3[] f = frame(axis);
        Vec3 prev = onCircle(center, f, majorRadius, 0);
        for (int i = 1; i <= segments; i++) {
            double ang = Math.PI * 2 / segments * i;
            Vec3 cur = onCircle(center, f, majorRadius, ang);
            FxGeometry.cylinder(buffer, cam, prev, cur, tube, tube, sides,
                    (i % 2 == 0) ? coreColor : edgeColor, coreColor, alpha, alpha);
            prev = cur;
        }
    }
}
