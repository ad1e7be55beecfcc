package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Brave Bird: soar on heaven-borne updrafts, then cleave into the foe as an
 * armored comet, shattering into a storm of feathers.
 *
 * Beats:
 *   1. ASCENSION (0..climbEnd) - the caster rises on a pillar of swirling
 *      wind, feathers orbiting the plumes.
 *   2. SKY DIVE (..diveEnd) - they fold into a dive, streaming a feathered
 *      wake as the comet cone builds along the travel line.
 *   3. STRIKE (at diveEnd) - the foe is knocked down, a burst of feathers
 *      and motes flies out of the impact and dust kicks up from the ground.
 *   4. IMPACT (hitEnd..) - the caster recoils while feathers keep shedding
 *      and drifting down.
 *
 * Every beat is rescaled to the move's duration.
 */
final class BraveBirdFx extends AbstractMoveFx {

    // ---- palette: avian whites, sky blues, deep blue core, grey dust --------
    private static final int WHITE      = 0xFFF6FBFF;
    private static final int SKY        = 0xFFBFE4FF;
    private static final int AZURE      = 0xFF5CA8FF;
    private static final int DEEP       = 0xFF1C4FBE;
    private static final int DUST       = 0xFF4C4A44;

    // ---- beat pacing at the nominal 52-tick clock; rescaled by beat() ------
    private static final int NOMINAL = 52;
    private static final int CLIMB_END = 12;     // ascension on the pillar
    private static final int DIVE_END = 26;      // the cone exists; comet flies
    private static final int HIT_END = 34;       // impact + knockback land

    // ---- pacing / budget caps -----------------------------------------------
    private static final int MAX_FEATHERS = 80;
    private static final int WAKE_POINTS = 10;
    private static final double WAKE_MIN_SPAN = 0.3;
    private static final int CONE_SIDES = 12;
    private static final int PRIMARIES = 3;      // shards per wingtip fan
    private static final int BURST_FEATHERS = 40;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final Entity user;
    private final double fieldY;

    /** A feather: either orbiting the updraft or falling free with gravity, drag and flutter. */
    private static final class Feather {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 along;     // long axis
        Vec3 side;      // vane axis
        double angle;   // orbital phase (ascension feathers only)
        double radius;  // orbit distance
        double rise;    // vertical climb (ascension feathers only)
        double spin;    // flutter phase
        double spinRate;
        int age;
        int life;
        float len;
        boolean orbit;
        boolean settled;
    }

    private final List<Feather> feathers = new ArrayList<>();
    private final Deque<Vec3> wake = new ArrayDeque<>();

    // beat boundaries on this move's timeline
    private final int climbEnd;
    private final int diveEnd;
    private final int hitEnd;

    private float cone;     // comet-cone extension [0,1]
    private float climb;    // ascension plumes / orbiters fade [1 -> 0]
    private float flash;    // impact burst decay [1 -> 0]
    private boolean struck;
    private boolean broke;

    BraveBirdFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.climbEnd = beat(CLIMB_END);
        // Each later beat is held at least 4 ticks after the previous one, so short durations
        // still get a dive and an impact window. For example, with a duration of 10 the rescaled
        // beats are 2, 5 and 7, which this turns into 2, 6 and 10.
        this.diveEnd = Math.max(climbEnd + 4, beat(DIVE_END));
        this.hitEnd = Math.max(diveEnd + 4, beat(HIT_END));
    }

    /**
     * Maps a tick count on the nominal 52-tick clock onto this move's duration, rounding and never
     * returning less than 1. For example, with a duration of 26, CLIMB_END 12 becomes 6 and
     * DIVE_END 26 becomes 13.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** Where the caster stands, recomputed per frame so the body carries the motion. */
    private AABB body() {
        // Once the user is gone, a fixed box around source stands in so the effect can keep
        // drawing.
        return (user == null || user.isRemoved())
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    /** Player-sized bodies get fat plumes and blades; small mobs shrink the whole read. */
    private double girth() {
        // The 0.55 floor keeps plumes, blades and feathers readable on very small bodies.
        return Math.max(0.55, body().getSize() * 0.45);
    }

    /** The ground under the caster, floored at the target's ground height. */
    private Vec3 feet() {
        AABB b = body();
        // Taking the maximum keeps plumes and orbiters from sinking below the target's ground
        // height when the caster's box dips under it.
        return new Vec3(b.getCenter().x, Math.max(fieldY, b.minY), b.getCenter().z);
    }

    /** Latitude cutoff for a ground-sitting hemisphere burst (clamped to -60 degrees). */
    private float cutLat(Vec3 c, float r) {
        // The asin argument is clamped to [-1, 1] so a shell that has not yet reached the ground
        // does not produce NaN. A near-zero radius skips the division and uses the -60 degree
        // floor directly.
        return (r <= 0.01f) ? (float) -Math.PI / 3f
                : (float) Math.max(-Math.PI / 3.0,
                Math.asin(Math.max(-1.0, Math.min(1.0, (fieldY + 0.1 - c.y) / r))));
    }

    /** A horizontal unit vector across the flight line (wingtip axis). */
    private Vec3 lateral() {
        // When dir is vertical this vector would be zero, so the X axis is used instead.
        Vec3 l = new Vec3(-dir.z, 0.0, dir.x);
        return l.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : l.normalize();
    }

    // ---- punchy event helpers ------------------------------------------------

    /** Feather orbiting the plumes during the ascension. */
    private void orbitFeather() {
        // Requests past MAX_FEATHERS are dropped without notice, which bounds per-frame draw cost.
        if (feathers.size() >= MAX_FEATHERS) return;
        Feather f = new Feather();
        f.orbit = true;
        f.angle = rnd.nextDouble() * Math.PI * 2.0;
        f.radius = girth() * (1.1 + rnd.nextDouble() * 0.8);
        f.rise = rnd.nextDouble() * 0.6;
        f.len = (float) (girth() * (0.5 + rnd.nextDouble() * 0.4));
        f.life = 16 + rnd.nextInt(8);
        f.pos = feet().add(Math.cos(f.angle) * f.radius, f.rise,
                Math.sin(f.angle) * f.radius);
        f.prev = f.pos;
        f.vel = Vec3.ZERO;
        f.along = UP;
        f.side = new Vec3(Math.cos(f.angle), 0.0, Math.sin(f.angle));
        feathers.add(f);
    }

    /** Free feather shed off the dive and torn off the comet, fluttering to the ground. */
    private void freeFeather(Vec3 at, Vec3 vel, float len, int life) {
        if (feathers.size() >= MAX_FEATHERS) return;
        Feather f = new Feather();
        f.pos = at;
        f.prev = at;
        f.vel = vel;
        f.len = len;
        f.life = life;
        f.spin = rnd.nextDouble() * Math.PI * 2.0;
        f.spinRate = 0.22 + rnd.nextDouble() * 0.3;
        // A feather spawned with no velocity points straight up.
        f.along = (vel.lengthSqr() > 1.0E-6) ? vel.normalize() : UP;
        Vec3 s = f.along.cross(UP);
        // The same fallback applies when a feather travels straight up or down, where the cross
        // product with UP vanishes.
        f.side = (s.lengthSqr() < 1.0E-6) ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
        feathers.add(f);
    }

    private void advanceFeathers() {
        Vec3 feet = feet();
        Iterator<Feather> it = feathers.iterator();
        while (it.hasNext()) {
            Feather f = it.next();
            // prev must be captured before any movement, or the interpolation in drawFeathers
            // would have nothing to blend from.
            f.prev = f.pos;

            if (f.orbit) {
                // ride the plume spiral upward
                f.angle += 0.34;
                // With a life of 16 to 23 ticks, an orbiter climbs about 1.4 to 2 blocks above its
                // spawn height.
                f.rise += 0.085;
                Vec3 out = new Vec3(Math.cos(f.angle), 0.0, Math.sin(f.angle));
                f.pos = feet.add(out.scale(f.radius)).add(0.0, f.rise, 0.0);
                f.along = new Vec3(-Math.sin(f.angle), 0.55, Math.cos(f.angle)).normalize();
                f.side = out;
            } else if (!f.settled) {
                // tumble: flutter sway on gravity + drag, then settle on the ground
                f.spin += f.spinRate;
                Vec3 flutter = f.side.scale(Math.sin(f.spin) * 0.05);
                // Gravity is added first and drag applied after, so falling speed levels off near
                // -0.012 * 0.945 / 0.055, about -0.21 blocks per tick.
                f.vel = f.vel.add(0.0, -0.012, 0.0).scale(0.945);
                // Flutter is added to the position but never to vel, so the sway stays a bounded
                // side-to-side wobble and does not build up into drift.
                f.pos = f.pos.add(f.vel).add(flutter);
                Vec3 travel = f.vel.add(flutter);
                if (travel.lengthSqr() > 1.0E-6) f.along = travel.normalize();
                Vec3 s = f.along.cross(UP);
                f.side = (s.lengthSqr() < 1.0E-6) ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
                // A feather touching the ground is pinned just above it and marked settled. From
                // then on it stops moving but keeps ageing until its life runs out.
                if (f.pos.y <= fieldY + 0.06) {
                    f.pos = new Vec3(f.pos.x, fieldY + 0.06, f.pos.z);
                    // lay the feather flat along the horizontal of its travel
                    f.along = new Vec3(f.along.x, 0.0, f.along.z);
                    f.along = f.along.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0)
                            : f.along.normalize();
                    // along is a horizontal unit vector here, so its cross product with UP cannot
                    // be zero and normalizing it is well defined.
                    f.side = f.along.cross(UP).normalize();
                    f.settled = true;
                }
            }
            // Feathers age in every state, including orbiting and settled, and are removed once
            // age reaches life.
            if (++f.age >= f.life) it.remove();
        }
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        double w = girth();

        // ---- beat 1: ASCENSION on heaven-borne plumes -----------------------
        if (age <= climbEnd) {
            // The step of 1/climbEnd brings climb to full by the end of the ascension. The divisor
            // is already at least 1 because beat() never returns less.
            climb = Math.min(1.0f, climb + 1.0f / Math.max(1, climbEnd));
            gatherSelf(0.85f);

            // The opening sounds play on the first tick of the ascension, so they play once per
            // move.
            if (age == 1) {
                sound(center, SoundEvents.PHANTOM_FLAP, 0.9f, 0.7f);
                sound(center, SoundEvents.BREEZE_INHALE, 0.8f, 1.2f);
                sound(center, SoundEvents.ELYTRA_FLYING, 0.5f, 0.6f);
            }
            if (age % 3 == 0) {
                sound(center, SoundEvents.WIND_CHARGE_THROW, 0.55f,
                        0.9f + rnd.nextFloat() * 0.3f);
            }

            // feathers spiral around the rising plumes
            for (int i = 0; i < 2; i++) {
                orbitFeather();
            }

            // wind plumes boiling up out of the floor
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 at = feet().add(Math.cos(a) * w * 1.4,
                        rnd.nextDouble() * box.getYsize(), Math.sin(a) * w * 1.4);
                mote(at, new Vec3(0.0, 0.10 + rnd.nextDouble() * 0.06, 0.0).add(jitter(0.03)),
                        12, 0.06f * scale, rnd.nextBoolean() ? WHITE : SKY, AZURE, -0.004f, 0.96f);
            }
        }

        // ---- beat 2: SKY DIVE - comet cone along the travel line ------------
        if (age > climbEnd && age < diveEnd) {
            // Growing by 0.18 per tick, the cone reaches full extension after 6 dive ticks.
            cone = Math.min(1.0f, cone + 0.18f);
            // The newest position goes to the front and the oldest are dropped, so the wake keeps
            // at most WAKE_POINTS positions, newest first.
            wake.addFirst(center);
            while (wake.size() > WAKE_POINTS) wake.removeLast();

            if (age == climbEnd + 1) {
                thrustSelf(0.0f);
                sound(center, SoundEvents.PHANTOM_SWOOP, 1.0f, 0.85f);
                sound(center, SoundEvents.BREEZE_SHOOT, 0.9f, 0.7f);
                sound(center, SoundEvents.ELYTRA_FLYING, 1.0f, 0.5f);
            }
            if (age % 2 == 0) {
                sound(center, SoundEvents.ELYTRA_FLYING, 0.55f,
                        0.55f + rnd.nextFloat() * 0.2f);
            }

            // trailing plumes shear off the rear as the comet falls
            Vec3 back = dir.scale(-1.0);
            freeFeather(center.add(aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                            .scale(w * 0.9)),
                    back.scale(0.16 + rnd.nextDouble() * 0.1)
                            .add(jitter(0.04)).add(0.0, 0.03, 0.0),
                    (float) (w * (0.45 + rnd.nextDouble() * 0.35)), 12 + rnd.nextInt(6));

            // motes around the body, streaming back into the wake
            for (int i = 0; i < 4; i++) {
                Vec3 at = inBox(box).subtract(dir.scale(0.2 + rnd.nextDouble() * 0.5));
                mote(at, back.scale(0.16 + rnd.nextDouble() * 0.12)
                                .add(jitter(0.04)),
                        9 + rnd.nextInt(6), 0.07f * scale,
                        rnd.nextBoolean() ? WHITE : SKY, AZURE, 0.0f, 0.96f);
            }
        }

        // ---- beat 3: STRIKE - knockdown + shattering impact -----------------
        if (age >= diveEnd && !struck) {
            // struck makes the strike run exactly once, on the first tick at or after diveEnd.
            struck = true;
            // flash is decayed by 0.84 at the end of this same tick, so the first frame draws it
            // at about 0.84. drawBreak stops drawing after roughly 21 ticks, once flash falls
            // below 0.03.
            flash = 1.0f;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.9f);
            sound(impactPoint, SoundEvents.PHANTOM_BITE, 1.0f, 0.7f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.75f);
            sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.9f, 0.6f);
            traumaNear(0.85f, 38.0);
            strikeTarget(1.6f, React.KNOCKDOWN);

            // the comet shatters: orbiters vanish, remaining feathers die off quickly
            feathers.removeIf(f -> f.orbit);
            // Feathers that already exist get at most 4 more ticks to live. The burst feathers are
            // added after this line, so they keep their full life.
            for (Feather f : feathers) f.life = Math.min(f.life, f.age + 4);

            // feather fan whips out of the contact point
            for (int i = 0; i < BURST_FEATHERS; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.6)).normalize();
                freeFeather(impactPoint.add(out.scale(w * 0.4)),
                        out.scale(0.22 + rnd.nextDouble() * 0.3)
                                .add(0.0, 0.14 + rnd.nextDouble() * 0.14, 0.0),
                        (float) (w * (0.4 + rnd.nextDouble() * 0.45)),
                        26 + rnd.nextInt(16));
            }
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.28 + rnd.nextDouble() * 0.45)
                                .add(0.0, 0.12, 0.0),
                        14 + rnd.nextInt(12), 0.09f * scale,
                        rnd.nextBoolean() ? WHITE : SKY, DEEP, 0.02f, 0.95f);
            }

            // dust puffs kick up from the ground
            for (int i = 0; i < 10; i++) {
                puff(ground().add(jitter(0.7)).add(0.0, 0.15, 0.0),
                        jitter(0.05).add(0.0, 0.04, 0.0),
                        26 + rnd.nextInt(12), 0.45f, 0.055f, DUST, 0.30f);
            }
        }

        // ---- beat 4: IMPACT - feathers rain, comet burns out ----------------
        if (age >= hitEnd) {
            // broke makes the recoil, sway and landing sounds fire once. The rain that follows
            // keeps running on every tick from hitEnd on.
            if (!broke) {
                broke = true;
                recoilSelf(1.0f, 0.0f);
                swaySelf(2, 9.0f);
                sound(center, SoundEvents.GENERIC_BIG_FALL, 0.7f, 0.9f);
                sound(center, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.6f, 0.7f);
            }
            if (age % 2 == 0) {
                freeFeather(inBox(box),
                        dir.scale(0.05).add(jitter(0.06)).add(0.0, 0.05, 0.0),
                        (float) (w * (0.35 + rnd.nextDouble() * 0.3)),
                        30 + rnd.nextInt(14));
                mote(inBox(box), new Vec3(0.0, 0.05, 0.0).add(jitter(0.03)), 14,
                        0.05f * scale, SKY, AZURE, 0.004f, 0.96f);
            }
            if (age % 6 == 0) {
                puff(inBox(box), jitter(0.03).add(0.0, 0.03, 0.0),
                        22 + rnd.nextInt(10), 0.28f, 0.04f, DUST, 0.22f);
                sound(center, SoundEvents.PHANTOM_FLAP, 0.35f, 0.6f);
            }
        }

        // comet burn-out: the cone collapses after the strike
        if (struck) {
            // The cone shrinks by 0.55 each tick after the strike. Starting from 1, it falls below
            // drawArrowhead's 0.04 cutoff after 6 ticks.
            cone *= 0.55f;
            if (age % 2 == 0) {
                mote(onTargetBody(), jitter(0.06).add(0.0, 0.06, 0.0), 12,
                        0.05f * scale, SKY, WHITE, -0.003f, 0.96f);
            }
        }

        // After the ascension the plumes fade by 0.72 each tick. Starting from 1, they fall below
        // drawUpdraft's 0.03 cutoff after about 11 ticks.
        if (age > climbEnd) climb *= 0.72f;
        advanceFeathers();
        flash *= 0.84f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawUpdraft(buffer, cam, camLeft, camUp, t);
        drawArrowhead(buffer, cam, camLeft, camUp, t);
        drawWake(buffer, cam, camLeft, camUp);
        drawBreak(buffer, cam, camLeft, camUp, t);
        drawFeathers(buffer, cam, t);
    }

    /** Twin wind plumes pillaring up from under the caster. */
    private void drawUpdraft(VertexConsumer b, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp, float t) {
        if (climb <= 0.03f || dying) return;
        // climbEnd is at least 1, so this division cannot be by zero.
        float grown = Math.min(1.0f, t / climbEnd);
        Vec3 f = feet();
        float h = (float) Math.max(1.6, body().getYsize() * 1.5);

        // twin counter-spirals of the wind channel
        FxGeometry.spiral(b, cam, f.x, f.y + 0.1, f.z, (float) girth() * 1.5f, h,
                2.2f, t * 0.30f, 0.18f, SKY, 0.55f * grown * climb * fade, 30, grown);
        FxGeometry.spiral(b, cam, f.x, f.y + 0.1, f.z, (float) girth() * 1.1f,
                h * 0.9f, -1.8f, -t * 0.24f, 0.12f, WHITE, 0.45f * grown * climb * fade, 26, grown);
        // a pulsing ring at the base of the updraft
        FxGeometry.ring(b, cam, f.x, f.y + 0.05, f.z, (float) girth() * (1.6f + 0.15f * (float) Math.sin(t * 0.5)), 0.22f,
                AZURE, 0.40f * grown * climb * fade, 28);
    }

    /** The streamlined comet-spear: nose cone, tapered tail, brow disc and swept wings. */
    private void drawArrowhead(VertexConsumer b, Vec3 cam, Vector3f camLeft,
                               Vector3f camUp, float t) {
        if (cone <= 0.04f || dying) return;
        AABB box = body();
        Vec3 center = box.getCenter();
        float w = (float) girth();
        float a = cone * fade;             // comet burns out after the strike

        // the burning nose leads the dive, well out in front of the caster
        Vec3 nose = center.add(dir.scale(box.getSize() * 0.55 + w * 0.6));
        Vec3 tail = center.subtract(dir.scale(box.getSize() * 0.8));
        Vec3 lat = lateral();

        // the comet: incandescent point receding into a dark shoulder
        FxGeometry.cylinder(b, cam, nose, center, 0.02f, w * 1.15f, CONE_SIDES,
                WHITE, AZURE, 0.75f * a, 0.30f * a);
        FxGeometry.cylinder(b, cam, center, tail, w * 1.15f, w * 0.20f, CONE_SIDES,
                AZURE, DEEP, 0.30f * a, 0.0f);
        // white-hot seam riding the nose cone
        FxGeometry.cylinder(b, cam, nose, center.subtract(dir.scale(w * 0.3)),
                0.01f, w * 0.45f, 8, WHITE, WHITE, 0.95f * a, 0.45f * a);
        // reinforced plate disc at the brow
        FxGeometry.disc(b, cam, nose.subtract(dir.scale(0.05)), dir, w * 0.55f,
                CONE_SIDES + 2, WHITE, SKY, 0.85f * a, 0.0f);

        // two pinions swept back off the nape
        for (int s = -1; s <= 1; s += 2) {
            Vec3 shoulder = center.add(lat.scale(w * 0.45 * s))
                    .add(0.0, w * 0.15, 0.0);
            Vec3 wingTip = center.add(lat.scale(w * 2.40 * s))
                    .subtract(dir.scale(box.getSize() * 1.05))
                    .add(0.0, w * 0.45, 0.0);
            // the bone under the pinion, the spine running shoulder to tip
            FxGeometry.shard(b, cam, shoulder, wingTip, w * 0.34f,
                    AZURE, WHITE, 0.62f * a);
            // a bright spike along the pinion's leading edge
            FxGeometry.spike(b, cam, camLeft, camUp, shoulder, wingTip,
                    w * 0.07f, WHITE, WHITE, 0.85f * a);
            // three fanned flight feathers, lengthening down the primary row
            for (int p = 0; p < PRIMARIES; p++) {
                double spread = 0.35 + p * 0.30;
                // Each primary starts further back along the wing and reaches further out and
                // lower. This fans the three feathers instead of stacking them.
                Vec3 quill = wingTip.subtract(dir.scale(w * 0.35 * p));
                Vec3 end = quill.subtract(dir.scale(w * (1.1 + p * 0.2)))
                        .add(lat.scale(w * spread * s))
                        .add(0.0, -w * 0.12 * p, 0.0);
                FxGeometry.shard(b, cam, quill, end, w * 0.09f,
                        SKY, WHITE, 0.7f * a);
            }
        }
    }

    /** Twin ribbons trailing along the recent flight path. */
    private void drawWake(VertexConsumer b, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp) {
        // The ribbons need at least 3 points.
        if (cone <= 0.04f || wake.size() < 3) return;
        // WAKE_MIN_SPAN is compared against a squared distance, so the ribbons only appear once
        // the wake spans about 0.55 blocks. This skips a ribbon folded onto itself while the
        // caster is hardly moving.
        if (wake.getFirst().distanceToSqr(wake.getLast()) < WAKE_MIN_SPAN) return;

        Vec3 lat = lateral();
        float w = (float) girth();
        Vec3[] base = wake.toArray(new Vec3[0]);
        for (int s = -1; s <= 1; s += 2) {
            Vec3[] pts = new Vec3[base.length];
            for (int i = 0; i < base.length; i++) {
                pts[i] = base[i].add(lat.scale(w * 1.5 * s)).add(0.0, w * 0.3, 0.0);
            }
            FxGeometry.ribbon(b, cam, camLeft, camUp, pts, w * 0.35f, w * 0.03f,
                    WHITE, SKY, 0.55f * cone * fade, 0.0f);
        }
    }

    /** Impact split at the strike: burst flash, expanding shell, shock ground split. */
    private void drawBreak(VertexConsumer b, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        if (flash <= 0.03f) return;
        float spread = 1.0f - flash;
        float w = (float) Math.max(0.8, targetBox.getSize() * 0.6);

        // hot disc smashed against the foe, chasing the ram
        FxGeometry.disc(b, cam, impactPoint.subtract(dir.scale(0.1)), dir,
                w * (0.7f + spread * 2.6f), 24, WHITE, SKY, 0.75f * flash * fade, 0.0f);
        // camera-facing rings ripple out from the impact
        MoveFxDraw.camRing(b, cam, camLeft, camUp, impactPoint,
                w * (0.80f + spread * 5.0f), w * 0.22f, WHITE, 0.65f * flash * fade, 32);
        MoveFxDraw.camRing(b, cam, camLeft, camUp, impactPoint,
                w * (0.50f + spread * 3.2f), w * 0.14f, SKY, 0.55f * flash * fade, 26);
        // a compact wind shell bursting on the blow
        float shellR = w * (0.40f + spread * 1.8f);
        FxGeometry.sphereBand(b, cam, impactPoint, UP, shellR, cutLat(impactPoint, shellR),
                (float) Math.PI / 2f, 3, 12, AZURE, WHITE, 0.30f * flash * fade, 0.5f * flash * fade);
        // the shock split breaking through the floor
        Vec3 g = ground();
        FxGeometry.ring(b, cam, g.x, g.y + 0.05, g.z, w * (1.0f + spread * 4.5f), w * 0.30f,
                SKY, 0.50f * flash * fade, 30);
        FxGeometry.ring(b, cam, g.x, g.y + 0.06, g.z, w * (0.6f + spread * 3.0f), w * 0.20f,
                WHITE, 0.45f * flash * fade, 26);
        // a short shock lance through the impact point
        FxGeometry.cylinder(b, cam, impactPoint.subtract(dir.scale(0.2)),
                impactPoint.add(dir.scale(0.2)), w * 0.9f * flash, w * 0.9f * flash, 14,
                WHITE, AZURE, 0.5f * flash * fade, 0.2f * flash * fade);
    }

    /** The tumbling feather storm: orbiters, the burst fan, and the rain. */
    private void drawFeathers(VertexConsumer b, Vec3 cam, float t) {
        // This is the partial-tick fraction past the current age, clamped to [0, 1]. Feathers are
        // drawn between prev and pos so they move smoothly between ticks.
        double pt = Math.max(0.0, Math.min(1.0, t - (double) age));
        for (Feather f : feathers) {
            // This can only reach zero if a feather was created with a life of zero or less. The
            // skip keeps it from drawing with a negative alpha.
            float left = 1.0f - (float) f.age / (float) f.life;
            if (left <= 0.0f) continue;
            Vec3 at = f.prev.lerp(f.pos, pt);
            feather(b, cam, at, f.along, f.side, f.len, f.len * 0.34f,
                    WHITE, SKY, 0.85f * left * fade);
        }
    }

    /** One feather: a vane quad on each side of a thin quill shard. */
    private static void feather(VertexConsumer b, Vec3 cam, Vec3 at, Vec3 along,
                                Vec3 side, float len, float width,
                                int quill, int vane, float alpha) {
        Vec3 tip = at.add(along.scale(len));
        // The vane is widest between 24% and 58% of the length and narrows to a point at the tip.
        Vec3 quarter = at.add(along.scale(len * 0.24));
        Vec3 mid = at.add(along.scale(len * 0.58));

        for (int s = -1; s <= 1; s += 2) {
            // vane colour at the root, quill colour toward the tip, fading out at the tip
            Vec3 p1 = quarter.add(side.scale(width * 0.8 * s));
            Vec3 p2 = mid.add(side.scale(width * s));
            FxGeometry.quadShaded(b, cam,
                    at.x, at.y, at.z, vane, alpha * 0.55f,
                    p1.x, p1.y, p1.z, vane, alpha * 0.85f,
                    p2.x, p2.y, p2.z, quill, alpha * 0.65f,
                    tip.x, tip.y, tip.z, quill, alpha * 0.20f);
        }
        // the quill itself: a hair-thin center line
        FxGeometry.shard(b, cam, at, tip, width * 0.18f, quill, WHITE, alpha);
    }
}
