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
 * The seismic toss. First the ground gathers under the caster (rings, a low
 * cylinder, dust drawn inward); then the target is gripped; then it is carried
 * once around a vertical circle in front of the caster, a glowing head with a
 * trail, until it comes down at the bottom of the circle. There the ground is
 * struck: a flash of discs, rings and a burst, a dark soil stain, dust and
 * thrown stones that fall, skid and come to rest.
 */
final class SeismicTossFx extends AbstractMoveFx {

    private static final int AURA      = 0xFFFF8A2B;
    private static final int AURA_DEEP = 0xFFB4460C;
    private static final int AMBER     = 0xFFFFC862;
    private static final int STRAIN    = 0xFFFFF4DC;
    private static final int DUST      = 0xFFB69C74;
    private static final int SOIL      = 0xFF5A4630;
    private static final int SOIL_DARK = 0xFF231A10;

    /** Measured cast the moment is laid out to. */
    private static final int   NOMINAL      = 54;
    private static final int   SET_END      = 20;   // the set-down: the ground is drawn in
    private static final int   TAKE_NOMINAL = 26;   // the grip settles; the wind-up begins
    private static final int   SLAM_NOMINAL = 33;   // the head is planted
    private static final int   SINK_NOMINAL = 46;   // the swing's traces have sunk away
    private static final float CONTACT_MIN  = 0.46f; // the grip and slam are kept inside this
    private static final float CONTACT_MAX  = 0.62f; // share of the cast

    /** Ticks before the slam at which the caster's crush fires. */
    private static final int   CRUSH_LAG    = 4;
    /** Delay handed to the target's faceplant on the slam. */
    private static final float FACEPLANT_DELAY = 3f;

    private static final double TWO_PI    = Math.PI * 2;
    /** Straight down. The swing is planned from where the head starts to this
     *  angle, a full turn plus the way round to the bottom. */
    private static final double BOTTOM    = Math.PI * 1.5;

    private static final int     HOOP_SIDES     = 40;
    private static final int     TRACE_POINTS   = 22;
    private static final int     SHARDS         = 6;
    private static final double  GROUND_CLEAR   = 0.5;
    private static final double  FLOOR_LIFT     = 0.05;  // dust rides this far clear of the surface it lies on
    private static final int     SLAM_STONES    = 12;
    private static final double  STONE_GRAVITY  = 0.036;
    private static final double  STONE_DRAG     = 0.952;
    private static final double  STONE_SKID     = 0.30;  // horizontal share kept on landing — the stones SLIDE
    private static final double  STONE_REST     = 0.05;
    private static final Vec3    UP       = new Vec3(0, 1, 0);
    private static final float   HALF_PI  = (float) (Math.PI * 0.5);

    /** A stone the slam threw outward. */
    private final static class Stone {
        Vec3  pos;
        Vec3  prev;
        Vec3  vel;          // negative y while falling, gravity tick by tick
        Vec3  roll;         // the orientation the shard is drawn with
        float size;
        int   age;
        int   life;
        double floor = Double.NaN;   // the surface it falls onto; NaN until read while falling
        boolean resting;
    }

    private final Entity user;

    /** The acts on measured time, scaled from the nominal schedule to the
     *  real duration. */
    private final int setEnd;
    private final int takeTick;
    private final int slamTick;
    private final int crushTick;
    private final int sinkEnd;

    // ---- act one: the set-down (the ground gathered under the caster) ----
    private final List<Stone> stones = new ArrayList<>();
    private float pull;
    private Vec3  setGround;

    // ---- the grip + the wind-up ----
    private AABB   bodyNow;      // re-measured every tick
    private double reachNow;
    private boolean took;
    private boolean slammed;
    private final Deque<Vec3> trace = new ArrayDeque<>();

    // ---- the swing circle, in world space, planned once at the grip ----

    /** Centre of the swing circle; null until the grip. */
    private Vec3  wheelAt;
    private Vec3  wheelAxis  = new Vec3(0, 0, 1);
    private Vec3  wheelFwd   = new Vec3(1, 0, 0);
    private double wheelRadius = 1;
    private double wheelStart;
    private double wheelSweep = TWO_PI;

    // ---- climax ----
    private int   slamAt = -1;
    private float impact;
    private Vec3  pan;

    SeismicTossFx(Vec3 source, Entity user, Entity target,
                  Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // The grip is clamped into the contact window: never before CONTACT_MIN of the cast, and
        // at least 2 ticks before the window's end so the swing has room. Example: duration 54
        // gives takeTick = max(25, min(31, 26)) = 26.
        takeTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX) - 2, beat(TAKE_NOMINAL)));
        // The slam comes at least 3 ticks after the grip, so turn() always has a nonzero span, and
        // otherwise no later than the end of the contact window. With duration 54: max(29, min(33,
        // 33)) = 33.
        slamTick  = Math.max(takeTick + 3, Math.min(Math.round(duration * CONTACT_MAX), beat(SLAM_NOMINAL)));
        // Kept at 1 or more so the age == crushTick test can still fire on a very short cast.
        crushTick = Math.max(1, slamTick - CRUSH_LAG);
        // The set-down ends at least 2 ticks before the grip, leaving closeAct a gap to run in,
        // and never below 2.
        setEnd = Math.max(2, Math.min(takeTick - 2, beat(SET_END)));
        // The sinking lasts at least 6 ticks past the slam but ends 2 ticks before the cast does,
        // so the last tick or two belong to the settled drift.
        sinkEnd   = Math.min(duration - 2, Math.max(slamTick + 6, beat(SINK_NOMINAL)));
    }

    /**
     * Rescales a tick on the 54-tick layout to the real duration, rounded and at least 1. For
     * duration 108, beat(20) = 40.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    // ---- measure ----

    private AABB hitbox() {
        // A removed or absent caster is stood in for by a box around the source point: 1.2 wide,
        // from 1.2 below to 0.4 above.
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    /** The caster's box: the posed box when there is one, the hitbox
     *  otherwise. */
    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private double measureReach() {
        AABB b = body();
        // The largest side of the caster's box sets the scale of every ring, puff and stone; a
        // degenerate box falls back to 1.
        double r = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        return r > 1e-3 ? r : 1;
    }

    private AABB body() {
        // Prefers the box measured this tick, so draw calls between ticks reuse it instead of
        // measuring again.
        return bodyNow != null ? bodyNow : measureBody();
    }

    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Radius of the swing: most of the caster's reach, widened to match a
     *  target bigger than they are. */
    private double carryRadius() {
        double r = reach() * 0.9;
        AABB v = posedTargetBox();
        if (v != null) {
            // A target whose largest side times 0.55 beats the caster's reach widens the circle,
            // so a big target still fits on it.
            double vr = Math.max(v.getYsize(), Math.max(v.getXsize(), v.getZsize())) * 0.55;
            if (vr > r) r = vr;
        }
        return r;
    }

    /** The aim flattened to the ground. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // Aiming straight up or down leaves no ground direction; +x is used then so the circle
        // still has a plane.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 side = flatAim().cross(UP);
        return side.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : side.normalize();
    }

    private Vec3 floorUnder(double x, double z) {
        // Searched from the target's feet, so floors under the target's side of the swing are
        // found, not the caster's.
        return new Vec3(x, surfaceUnder(x, z, targetBox.minY), z);
    }

    /** The surface at x/z, searched from the caster's ground height. */
    private Vec3 casterFloorUnder(double x, double z, double fallbackY) {
        return new Vec3(x, surfaceUnder(x, z, fallbackY), z);
    }

    /** Whether the target stands on (or close above) the surface under it. */
    private boolean targetGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        // Counts as grounded up to 0.5 blocks, or 35% of the target's height when larger, above
        // the surface.
        return targetBox.minY - floor <= Math.max(0.5, targetBox.getYsize() * 0.35);
    }

    /**
     * The circle stands upright: wheelFwd is its horizontal direction and UP its vertical, so
     * angle 0 is forward and BOTTOM straight down.
     */
    private Vec3 onWheel(double angle, double radius) {
        return wheelAt
                .add(wheelFwd.scale(Math.cos(angle) * radius))
                .add(UP.scale(Math.sin(angle) * radius));
    }

    private float turn(float t) {
        if (wheelAt == null) return 0;
        // Swing progress from 0 at the grip to 1 at the slam; stays 0 until the circle is planned.
        return clamp01((t - takeTick) / Math.max(1, slamTick - takeTick));
    }

    private double headAngle(float t) {
        return wheelStart + wheelSweep * turn(t);
    }

    private Vec3 bottom() {
        // Before the grip there is no circle, so the slam site falls back to the impact point.
        return wheelAt == null ? impactPoint : onWheel(BOTTOM, wheelRadius);
    }

    @Override
    protected void onTick() {
        // Re-measured first each tick so every act below sees the caster's current pose.
        bodyNow = measureBody();
        reachNow = measureReach();
        if (age <= setEnd) setAct();
        if (age > setEnd && age < takeTick) closeAct();
        // Fires once, on the first tick at or past takeTick, even if the acts before were skipped
        // on a short cast.
        if (age >= takeTick && !took) takeAct();
        if (age == crushTick) crushSelf();
        if (took && age > takeTick && age < slamTick) turnAct();
        if (age >= slamTick && !slammed) slamAct();
        if (slammed && age > slamTick) settleAct();
        // The flash decays by 14% per tick; from 1 it is below the 0.03 draw cutoff after about 23
        // ticks.
        impact *= 0.86f;
        // Runs every tick, after the slam too, so stones keep falling and ageing while the other
        // acts are idle.
        advanceStones();
    }

    // ---- act one: the ground is gathered under the caster ----

    private void setAct() {
        // The pull reaches 1 over the set-down; the divisor is at least 2 so a tiny setEnd still
        // takes two steps.
        pull = Math.min(1, pull + 1f / Math.max(2, setEnd));
        setGround = casterGround();
        Vec3 g = setGround;

        if (age == 1) {
            sound(hitbox().getCenter(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.55f, 0.7f);
            sound(g, SoundEvents.GRAVEL_STEP, 0.5f, 0.65f);
        }
        if (age % 4 == 0) {
            // Pitch rises 0.05 with every fourth tick, so the steps climb as the ground gathers.
            sound(g, SoundEvents.STONE_STEP, 0.35f, 0.6f + 0.05f * (age / 4f));
        }

        double r = reach();

        // dust and motes drawn inward across the ground around the caster
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * TWO_PI;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            // the surface is sampled around the caster's own ground height
            Vec3 on = g.add(flat.scale(r * (0.55 + rnd.nextDouble() * 0.85)));
            Vec3 at = casterFloorUnder(on.x, on.z, g.y).add(0, FLOOR_LIFT, 0);
            puff(at.add(jitter(0.1)),
                    flat.scale(-(0.035 + rnd.nextDouble() * 0.025)).add(0, 0.03, 0),
                    20 + rnd.nextInt(10), 0.17f, 0.024f, DUST, 0.24f, 0.002f, 0.93f);
            mote(at, flat.scale(-0.05).add(0, 0.045, 0), 14 + rnd.nextInt(8),
                    0.04f * scale, AMBER, AURA, -0.002f, 0.95f);
        }

        // motes rising off the caster's body
        if (age % 2 == 0) {
            mote(onCasterBody(), new Vec3(0, 0.035, 0).add(jitter(0.015)), 12,
                    0.04f * scale, AURA, STRAIN, -0.002f, 0.95f);
        }
    }

    // ---- closing in on the target ----

    private void closeAct() {
        pull = 1;
        if (age == setEnd + 1) {
            sound(hitbox().getCenter(), SoundEvents.BREEZE_JUMP, 0.7f, 0.75f);
        }
        if (age % 2 == 0) {
            mote(onCasterBody(), dir.scale(0.05).add(jitter(0.02)), 9,
                    0.042f * scale, AMBER, AURA, 0, 0.94f);
        }
    }

    // ---- act two's beat: the grip settles, and the wind-up begins ----

    private void takeAct() {
        took = true;
        // Clearing the pull hides the set-down rings from here on, together with the took check in
        // drawSet.
        pull = 0;

        // The swing circle is planned here, once: it stands upright along the
        // flattened aim.
        wheelRadius = carryRadius();
        wheelAxis = flatSide();
        wheelFwd = flatAim();

        // A grounded target gets a circle whose bottom touches the floor under
        // it; an airborne one is swung around the impact point itself.
        if (targetGrounded()) {
            Vec3 g = floorUnder(impactPoint.x, impactPoint.z);
            // Centre placed one radius above the floor, so the bottom of the circle rests on the
            // ground.
            wheelAt = new Vec3(g.x, g.y + wheelRadius, g.z);
        } else {
            wheelAt = impactPoint;
        }

        // The head starts at the impact point's angle on the circle (0 when it
        // sits on the centre) and sweeps a full turn plus the way to the bottom.
        Vec3 off = impactPoint.subtract(wheelAt);
        double along = off.dot(wheelFwd);
        double up = off.y;
        // When the impact point is the centre itself its angle is undefined, so the head starts at
        // 0.
        wheelStart = (Math.abs(along) + Math.abs(up) < 1e-4) ? 0 : Math.atan2(up, along);
        double toBottom = BOTTOM - wheelStart;
        // Brings the remaining angle into [0, 2π). Example: a start at 0 gives toBottom = 1.5π, so
        // the sweep is 3.5π.
        toBottom -= Math.floor(toBottom / TWO_PI) * TWO_PI;   // wrapped into one turn
        // A full extra turn is always added, so the head never lands without circling once.
        wheelSweep = TWO_PI + toBottom;                       // up, over, and down again

        trace.clear();
        // Seeded with the start point so the ribbon has a tail on the first turn tick.
        trace.addFirst(onWheel(wheelStart, wheelRadius));

        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.85f);
        sound(impactPoint, SoundEvents.BEACON_POWER_SELECT, 0.55f, 0.65f);
        sound(impactPoint, SoundEvents.BREEZE_WHIRL, 0.7f, 0.7f);
        traumaNear(0.18f, 24);
        // the target stays lifted through the wind-up and a little past the slam
        liftTarget(slamTick - takeTick + 4f);

        for (int i = 0; i < 16; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * TWO_PI).add(jitter(0.3)).normalize();
            mote(onTargetBody(), out.scale(0.1 + rnd.nextDouble() * 0.18).add(0, 0.08, 0),
                    14 + rnd.nextInt(10), 0.052f * scale, STRAIN, AURA, 0.02f, 0.95f);
        }
    }

    // ---- the wind-up: one long turn around the circle ----

    private void turnAct() {
        float k = turn(age);
        Vec3 head = onWheel(headAngle(age), wheelRadius);
        trace.addFirst(head);
        while (trace.size() > TRACE_POINTS) trace.removeLast();

        if (age % 3 == 0) {
            sound(head, SoundEvents.PHANTOM_SWOOP, 0.45f, 1.1f + 0.55f * k);
        }

        // The head moves along the circle's tangent; the motes trail behind it.
        Vec3 tangent = onWheel(headAngle(age) + 0.1, wheelRadius).subtract(head);
        Vec3 drift = tangent.lengthSqr() > 1e-6 ? tangent.normalize() : dir;

        for (int i = 0; i < 3; i++) {
            mote(head.add(jitter(0.14 * scale)),
                    drift.scale(-0.1).add(jitter(0.03)),
                    10 + rnd.nextInt(6), 0.052f * scale, STRAIN, AURA, 0.004f, 0.94f);
        }

        // dust kicked up where the head passes low over the ground
        if (age % 2 == 0 && head.y - surfaceUnder(head.x, head.z, head.y) < wheelRadius * 0.9) {
            Vec3 at = floorUnder(head.x, head.z).add(0, FLOOR_LIFT, 0);
            puff(at.add(jitter(0.12)), wheelFwd.scale(0.03).add(0, 0.04, 0),
                    20 + rnd.nextInt(10), 0.19f, 0.03f, DUST, 0.26f, 0.0018f, 0.93f);
        }
    }

    // ---- the plant: the head comes down at the bottom of the circle ----

    private void slamAct() {
        slammed = true;
        slamAt = age;
        impact = 1;

        // Read before any target effects, so the slam site is the bottom of the planned circle.
        Vec3 at = bottom();
        slamTarget();
        strikeTarget(1.5f, React.KNOCKDOWN);
        faceplantTarget(FACEPLANT_DELAY);
        traumaNear(0.66f, 30);
        sound(at, SoundEvents.ANVIL_LAND, 0.9f, 0.62f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.72f);
        sound(at, SoundEvents.STONE_BREAK, 0.95f, 0.68f);
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.85f, 0.8f);

        double r = reach();

        // a burst off the target's body
        for (int i = 0; i < 24; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * TWO_PI).add(jitter(0.4)).normalize();
            mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.12, 0),
                    16 + rnd.nextInt(12), 0.06f * scale, rnd.nextBoolean() ? STRAIN : AMBER,
                    AURA, 0.028f, 0.94f);
        }

        // the stain, dust and stones only when the target is on the ground, so
        // an airborne slam throws nothing at the bare ground below it
        if (targetGrounded()) {
            // The pan doubles as the flag that turns on the stain, the later dust and the stones.
            pan = floorUnder(at.x, at.z);
            sound(pan, SoundEvents.GRAVEL_BREAK, 0.7f, 0.85f);
            for (int i = 0; i < 14; i++) {
                double a = rnd.nextDouble() * TWO_PI;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 on = pan.add(flat.scale(r * (0.2 + rnd.nextDouble() * 0.7)));
                puff(floorUnder(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.12)),
                        flat.scale(0.07 + rnd.nextDouble() * 0.055).add(0, 0.052, 0),
                        26 + rnd.nextInt(12), 0.28f, 0.044f, DUST, 0.32f, 0.0018f, 0.94f);
            }
            throwStones(pan, r);
        }
    }

    private void settleAct() {
        if (age <= sinkEnd) {
            // a last drift of dust around the stain
            if (pan != null && age % 2 == 0) {
                double a = rnd.nextDouble() * TWO_PI;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 on = pan.add(flat.scale(reach() * (0.15 + rnd.nextDouble() * 0.45)));
                puff(floorUnder(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.1)),
                        flat.scale(0.025).add(0, 0.026, 0),
                        22 + rnd.nextInt(10), 0.16f, 0.026f, DUST, 0.22f, 0.002f, 0.93f);
            }
        } else if (age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.012)),
                    16, 0.03f * scale, AMBER, AURA_DEEP, 0.014f, 0.96f);
        }
    }

    // ---- the thrown stones ----

    private void throwStones(Vec3 from, double r) {
        for (int i = 0; i < SLAM_STONES; i++) {
            double a = rnd.nextDouble() * TWO_PI;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            Stone s = new Stone();
            // Stones start 12% of a reach out from the centre and 0.1 up, so they don't begin
            // inside the floor.
            s.pos = from.add(flat.scale(r * 0.12)).add(0, 0.1, 0);
            s.prev = s.pos;
            s.vel = flat.scale(0.12 + rnd.nextDouble() * 0.14)
                    .add(0, 0.13 + rnd.nextDouble() * 0.14, 0);
            Vec3 seed = jitter(1.0);
            // A random unit axis for the shard; a near-zero sample falls back to UP.
            s.roll = seed.lengthSqr() > 1e-6 ? seed.normalize() : UP;
            s.size = (float) (r * (0.034 + rnd.nextDouble() * 0.03));
            // Each stone lasts 58 to 85 ticks, then is dropped whether it has settled or not.
            s.life = 58 + rnd.nextInt(28);
            stones.add(s);
        }
    }

    private void advanceStones() {
        Iterator<Stone> it = stones.iterator();
        while (it.hasNext()) {
            Stone s = it.next();
            // prev is recorded every tick, also for resting stones, so interpolation doesn't jump.
            s.prev = s.pos;
            if (!s.resting) {
                s.vel = s.vel.add(0, -STONE_GRAVITY, 0).scale(STONE_DRAG);
                s.pos = s.pos.add(s.vel);
                if (s.vel.y < 0) {
                    if (Double.isNaN(s.floor)) {
                        // The floor is read once per descent, at the first falling tick, and held
                        // until the stone rises again.
                        s.floor = surfaceUnder(s.pos.x, s.pos.z, s.pos.y);
                    }
                    if (s.pos.y < s.floor + STONE_REST) {
                        s.pos = new Vec3(s.pos.x, s.floor + STONE_REST, s.pos.z);
                        // Landing kills the vertical speed and keeps only a share
                        // of the horizontal: the stone skids to a stop.
                        s.vel = new Vec3(s.vel.x * STONE_SKID, 0, s.vel.z * STONE_SKID);
                        // Below 0.01 blocks per tick the stone stops; with a 0.30 keep per landing
                        // that takes a few bounces.
                        if (s.vel.lengthSqr() < 1e-4) s.resting = true;
                    }
                } else {
                    s.floor = Double.NaN;   // rising again: re-read the floor on the way down
                }
            }
            if (++s.age >= s.life) it.remove();
        }
    }

    // ---- draw ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below 3% fade nothing is drawn, so a finishing cast stops emitting geometry.
        if (fade <= 0.03f) return;

        drawSet(buffer, cam, camLeft, camUp, t);
        drawWheel(buffer, cam, camLeft, camUp, t);
        drawDownbeat(buffer, cam, camLeft, camUp, t);
    }

    private void drawSet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (pull <= 0.04f || took || dying || setGround == null) return;

        Vec3 g = setGround;
        double r = reach();
        float close = 1 - 0.45f * pull;

        // rings and a low wall closing in on the caster as the pull builds
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                (float) (r * 1.35 * close), (float) (r * 0.10), AURA, 0.38f * pull * fade, 28);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                (float) (r * 0.80 * close), (float) (r * 0.06), AMBER, 0.30f * pull * fade, 22);
        FxGeometry.cylinder(buffer, cam, g.add(0, 0.05, 0), g.add(0, r * 0.26 * pull, 0),
                (float) (r * 1.35 * close), (float) (r * 1.05 * close), 24,
                AURA, AMBER, 0.20f * pull * fade, 0);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                g.x, g.y + r * 0.10, g.z, (float) (r * 0.30 * pull), (float) (r * 0.06),
                4, STRAIN, AMBER, 0.20f * pull * fade, t * 0.18f);
    }

    // ---- draw: the swing, in the world ----

    private void drawWheel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (wheelAt == null) return;
        // Sinks over at least 4 ticks after the slam, so the fade is never instant on a short
        // cast.
        float sink = slamAt < 0 ? 0 : clamp01((t - slamAt) / Math.max(4f, sinkEnd - slamAt));
        float a = (1 - sink) * fade;
        if (a <= 0.02f) return;

        float k = turn(t);

        // the path it is running
        double r = wheelRadius;
        FxGeometry.ringDir(buffer, cam, wheelAt.x, wheelAt.y, wheelAt.z, wheelAxis,
                (float) r, (float) (r * 0.035), AURA_DEEP, 0.22f * a, HOOP_SIDES);

        // what is already swept
        int steps = Math.max(3, (int) (HOOP_SIDES * Math.max(0.05f, k)));
        Vec3 prev = onWheel(wheelStart, r);
        for (int i = 1; i <= steps; i++) {
            double ang = wheelStart + wheelSweep * k * (i / (double) steps);
            Vec3 next = onWheel(ang, r);
            float heat = i / (float) steps;
            // brighter and wider toward the head
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                    (float) (r * (0.030 + 0.055 * heat)), AMBER, (0.20f + 0.45f * heat) * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                    (float) (r * 0.018 * heat), STRAIN, 0.55f * heat * a);
            prev = next;
        }

        // after the slam, arcs of the circle sink away and thin out
        if (sink > 0.02f) {
            for (int s = 0; s < 6; s++) {
                double a0 = s * (Math.PI / 3);
                // Each of the six arcs starts 60 degrees apart and spans 42, leaving gaps between
                // them.
                double a1 = a0 + 0.7330382858376183;  // +42deg
                // The drop grows with the square of sink: slow at first, then fast, up to 1.2
                // radii.
                Vec3 p0 = onWheel(a0, r).subtract(0, r * 1.2 * sink * sink, 0);
                Vec3 p1 = onWheel(a1, r).subtract(0, r * 1.2 * sink * sink, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, p0, p1,
                        (float) (r * 0.045 * (1 - sink)), AURA, 0.35f * (1 - sink) * fade);
            }
        }

        // The head and chain vanish at the slam or once progress reaches 1, leaving the sinking
        // arcs.
        if (slammed || k >= 1) return;

        // the head, its glow and its trail
        Vec3 head = onWheel(headAngle(t), r);
        float hr = (float) (r * 0.16);
        FxGeometry.sphereBand(buffer, cam, head, wheelAxis, hr, -HALF_PI, HALF_PI, 3, 10,
                AURA, STRAIN, 0.26f * a, 0.62f * a);
        FxGeometry.puff(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                hr * 1.7f, AMBER, AURA_DEEP, 0.42f * a, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, head.x, head.y, head.z,
                hr * 1.6f, hr * 0.3f, 4, STRAIN, AMBER, 0.30f * a, t * 0.35f);
        if (trace.size() >= 2) {
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, trace.toArray(new Vec3[0]),
                    (float) (r * 0.13), (float) (r * 0.01), STRAIN, AURA, 0.48f * a, 0);
        }
        // the chain from our hands to it
        AABB b = body();
        // The chain starts at the front face of the caster's box, 12% of its height above the
        // centre.
        Vec3 from = mainHand(b.getCenter().add(flatAim().scale(b.getXsize() * 0.5))
                .add(0, b.getYsize() * 0.12, 0));
        FxGeometry.segment(buffer, cam, camLeft, camUp, from, head,
                (float) (r * 0.030), AURA, 0.30f * a);
    }

    // ---- draw: the slam flash ----

    private void drawDownbeat(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (impact <= 0.03f || slamAt < 0) return;

        Vec3 at = bottom();
        double r = reach();
        // k grows from 0 to 1 as the flash decays, so the discs and rings widen while they fade.
        float k = 1 - impact;
        float a = impact * fade;

        FxGeometry.disc(buffer, cam, at.add(0, 0.05, 0), UP,
                (float) (r * (0.30 + 0.85 * k)), 20, STRAIN, AURA, 0.46f * a, 0);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.05, at.z,
                (float) (r * (0.45 + 1.7 * k)), (float) (r * 0.16), AMBER, 0.50f * a, 30);
        // a widening wall rising from the impact
        FxGeometry.cylinder(buffer, cam, at.add(0, 0.05, 0), at.add(0, r * (0.30 + 0.60 * k), 0),
                (float) (r * (0.40 + 1.2 * k)), (float) (r * (0.55 + 1.6 * k)), 22,
                AURA, AMBER, 0.28f * a, 0);
        FxGeometry.ringDir(buffer, cam, at.x, at.y + r * 0.2, at.z, wheelAxis,
                (float) (r * (0.30 + 1.1 * k)), (float) (r * 0.05 * impact + 0.01), STRAIN, 0.40f * a, 24);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                at.x, at.y + r * 0.12, at.z, (float) (r * 0.34 * (0.6f + k)),
                (float) (r * 0.065), 4, STRAIN, AMBER, 0.34f * a, t * 0.14f);
    }

    // ---- draw: the aftermath soil ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawPan(fog, cam, t);
        drawStones(fog, cam, camLeft, camUp, t);
    }

    private void drawPan(VertexConsumer fog, Vec3 cam, float t) {
        if (pan == null || slamAt < 0) return;

        // The stain fades over the time left after the slam, at least 10 ticks.
        float life = Math.max(10, duration - slamTick);
        float k = clamp01((t - slamAt) / life);
        float a = (1 - k) * 0.58f * fade;
        if (a <= 0.02f) return;

        double r = reach();
        FxGeometry.disc(fog, cam, pan.add(0, 0.05, 0), UP,
                (float) (r * (0.32 + 0.24 * k)), 18, SOIL_DARK, SOIL, a, 0);
        FxGeometry.ring(fog, cam, pan.x, pan.y + 0.05, pan.z,
                (float) (r * (0.40 + 0.75 * k)), (float) (r * 0.18), SOIL, 0.36f * a, 24);
    }

    private void drawStones(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // t's fractional part past the current tick, used to place each stone between its last two
        // positions.
        float partial = clamp01(t - age);
        for (Stone s : stones) {
            float k = (float) s.age / s.life;
            // Stays near full strength for most of its life and falls off quickly at the end.
            float a = (1 - k * k) * 0.85f * fade;
            if (a <= 0.02f) continue;
            Vec3 at = s.prev.lerp(s.pos, partial);
            Vec3 along = s.vel.lengthSqr() > 1e-6 ? s.vel.normalize() : UP;
            Vec3 tip = at.add(along.scale(s.size * 1.7));
            FxGeometry.shard(fog, cam, at, tip, s.size, s.roll, SOIL_DARK, SOIL, a);
            FxGeometry.spike(fog, cam, camLeft, camUp, at, tip, s.size * 0.7f,
                    SOIL_DARK, SOIL, a * 0.5f);
        }
    }
}
