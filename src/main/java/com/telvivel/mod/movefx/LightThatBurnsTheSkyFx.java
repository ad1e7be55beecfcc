/*
 * Plays a timed strike effect on one target: the constructor turns the duration into fixed tick
 * marks, and onTick compares the inherited age against them. Each phase gets a 0..1 progress
 * value: dusk, sky gathering, the fall, the burn and the erase. onTick also spawns motes, puffs,
 * sounds, shaft sleeves and cinders. The render methods only read that progress and geometry
 * state, so whatever onTick last wrote is what gets drawn. measure() runs in the constructor and
 * again at the start of every tick, so the mark, sky height and rim follow the caster and victim
 * boxes as they move.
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
 * "Light That Burns The Sky" — dusk gathers, a disc of light forms high above the mark, a shaft falls onto the
 * target and burns it, then a final shockwave erases it, leaving a scorched scar and drifting cinders.
 */
final class LightThatBurnsTheSkyFx extends AbstractMoveFx {

    private static final int CORE = 0xFFFFF2FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MAGENTA = 0xFFE24BFF;
    private static final int VIOLET = 0xFF8A3BFF;
    private static final int DUSK = 0xFF160A28;
    private static final int ASH = 0xFF2A1A3A;
    /**
     * Six-entry palette. The sky ghost rings and shaft ghost cylinders index it by i below GHOSTS,
     * and renderShear indexes it for its six rings, so GHOSTS must not exceed its length.
     */
    private static final int[] SPECTRUM = {0xFFFF5A6E, 0xFFFFA23A, 0xFFFFF07A,
            0xFF7CFFA8, 0xFF5AC8FF, 0xFFB47CFF};

    /**
     * beat() scales a tick count tuned for this many ticks to the real duration.
     */
    private static final int NOMINAL = 108;
    /**
     * The landing tick and the erase tick are placed at these fractions of the duration.
     */
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    private static final int DARK_N = 16;
    private static final int SKY_N = 42;
    private static final int ACCENTS = 3;

    private static final double SKY_LIFT = 6.5;
    private static final double SKY_SPAN = 2.6;
    private static final double SHAFT_SPAN = 0.55;
    private static final double GHOST_SPREAD = 0.42;

    private static final int SKY_RIMS = 3;
    private static final int SKY_SIDES = 26;
    private static final int GHOSTS = 6;
    private static final int RIM_SEGMENTS = 28;

    private static final int SLEEVE_LIFE = 8;

    private static final int MAX_CINDERS = 26;
    private static final int CINDER_LIFE = 44;
    private static final double CINDER_FALL = 0.026;
    private static final double CINDER_DRAG = 0.972;
    private static final double REST_LIFT = 0.05;
    private static final double SKID = 0.32;
    /**
     * Marks a cinder with no surface found below it; it then never lands and just expires.
     */
    private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
    private static final double PROBE_LIFT = 0.5;
    /**
     * Small lift above the sampled ground so ground-level geometry sits above the surface.
     */
    private static final double SKIN = 0.04;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /**
     * Ring left at the shaft head on each tick of the fall; born records the age at creation,
     * which is used for both the fade and the removal.
     */
    private static final class Sleeve {
        double y;
        float radius;
        int born;
    }

    /**
     * Falling debris shard. floor starts as NaN, meaning not yet probed, and is filled in once the
     * cinder first moves downward.
     */
    private static final class Cinder {
        Vec3 pos;
        Vec3 vel;
        Vec3 roll;
        float len;
        float w;
        int age;
        int life;
        double floor = Double.NaN;
        boolean landed;
    }

    private final List<Sleeve> sleeves = new ArrayList<>();
    private final List<Cinder> cinders = new ArrayList<>();
    /**
     * Timeline marks, fixed at construction. For a 108-tick duration they come out as darkEnd 16,
     * skyFull 42, landTick 50 and eraseTick 66.
     */
    private final int darkEnd;
    private final int skyFull;
    private final int landTick;
    private final int eraseTick;
    /**
     * Ticks on which the victim takes the smaller strikes, spread between landTick and eraseTick.
     */
    private final int[] accents = new int[ACCENTS];

    /**
     * Geometry refreshed by measure() each tick: span is the larger of the two boxes' longest
     * sides, and rim holds ground points around the mark at the front radius.
     */
    private AABB victimNow;
    private double span = 1.0;
    private double victimHalf = 0.5;
    private Vec3 markAt = Vec3.ZERO;
    private Vec3 skyAt = Vec3.ZERO;
    private final Vec3[] rim = new Vec3[RIM_SEGMENTS];

    /**
     * Phase progress values, each kept in 0..1. onTick writes them and the render methods read
     * them.
     */
    private float dusk;
    private float sky;
    private float drop;
    private float burn;
    private float shear;
    private float cool;
    private float cooled;
    private boolean fell;
    private boolean erased;
    private float front;

    /**
     * Worked example: duration 108 gives band0 = ceil(49.68) = 50 and band1 = max(53, 66) = 66.
     * The accent spread is 16 / 3 = 5, so accents land on 50, 55 and 60. Duration 20 gives
     * landTick 10, eraseTick max(13, 12) = 13, darkEnd max(3, min(2, 3)) = 3, skyFull 7 and
     * accents 10, 11 and 12.
     */
    LightThatBurnsTheSkyFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        int band0 = (int) Math.ceil(duration * CONTACT_MIN);
        // Forcing at least ACCENTS ticks between landing and erase leaves room for the accent
        // strikes even on short durations.
        int band1 = Math.max(band0 + ACCENTS, (int) Math.floor(duration * CONTACT_MAX));
        this.landTick = band0;
        this.eraseTick = band1;
        this.darkEnd = Math.max(3, Math.min(landTick - 8, beat(DARK_N)));
        this.skyFull = Math.max(darkEnd + 2, Math.min(landTick - 3, beat(SKY_N)));
        int spread = Math.max(1, (eraseTick - landTick) / Math.max(1, ACCENTS));
        for (int i = 0; i < ACCENTS; i++) {
            accents[i] = Math.min(eraseTick - 1, landTick + spread * i);
        }
        measure();
    }

    /**
     * The multiplication is done in int before the float division. For duration 20, beat(16) =
     * round(320 / 108f) = round(2.96) = 3. The result is never below 1.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    /**
     * Smoothstep 3e² − 2e³ on the clamped input; for example ease(0.25) = 0.15625.
     */
    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /**
     * Fraction of the way from tick from to tick to, clamped. An empty or reversed interval counts
     * as already complete.
     */
    private static float phase(float t, int from, int to) {
        return to <= from ? 1f : clamp01((t - from) / (float) (to - from));
    }

    private static double longest(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /**
     * Falls back in order: the posed user box, then the user entity's drawn box, then a box around
     * source reaching 1.2 below and 0.4 above it, 0.6 to each side.
     */
    private AABB casterBox() {
        AABB posed = posedUserBox();
        if (posed != null) return posed;
        Entity user = userEntity();
        if (user != null) return drawnBox(user);
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /**
     * The rim radius comes from front as it stood before this tick's update, because onTick calls
     * measure() before it changes front.
     */
    private void measure() {
        AABB caster = casterBox();
        victimNow = victimBox();
        span = Math.max(longest(caster), longest(victimNow));
        // Half of the wider horizontal side, never below 0.1, so radii built on it keep a visible
        // size.
        victimHalf = Math.max(0.1, Math.max(victimNow.getXsize(), victimNow.getZsize()) * 0.5);

        Vec3 mark = ground();
        markAt = groundAt(mark.x, mark.z).add(0, SKIN, 0);
        skyAt = new Vec3(markAt.x, markAt.y + span * SKY_LIFT, markAt.z);

        double r = frontRadius();
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            double a = (2 * Math.PI * i) / RIM_SEGMENTS;
            rim[i] = groundAt(markAt.x + r * Math.cos(a), markAt.z + r * Math.sin(a)).add(0, SKIN, 0);
        }
    }

    /**
     * Grows from 20% to 100% with sky. For span 2, the radius runs from 1.04 at sky 0 to 5.2 at
     * sky 1.
     */
    private float skyRadius() {
        return (float) (span * SKY_SPAN * (0.2 + 0.8 * sky));
    }

    /**
     * The base is the larger of a slightly widened victim half-width and 0.55 span; it is scaled
     * from 35% to 100% as burn rises.
     */
    private float shaftRadius() {
        return (float) (Math.max(victimHalf * 1.15, span * SHAFT_SPAN) * (0.35 + 0.65 * burn));
    }

    /**
     * Starts at 0.7 span and grows to 4.1 span as front reaches 1, but never falls below 1.1 times
     * the victim half-width. For span 2 and front 0.5 the radius is 4.8.
     */
    private double frontRadius() {
        return Math.max(victimHalf * 1.1, span * (0.7 + 3.4 * front));
    }

    /**
     * Before the fall the head stays at sky height. During the fall it moves down with eased drop,
     * and from the first tick where burn is positive it is pinned to the mark.
     */
    private double headY() {
        if (!fell) return skyAt.y;
        double top = skyAt.y;
        double floor = markAt.y;
        return burn > 0f ? floor : top + (floor - top) * ease(drop);
    }

    /**
     * Taking the square root of the uniform sample spreads the points evenly over the disc's area
     * instead of crowding them at the centre.
     */
    private Vec3 overGround(Vec3 centre, double radius, double lift) {
        double a = rnd.nextDouble() * Math.PI * 2;
        double d = radius * Math.sqrt(rnd.nextDouble());
        return groundAt(centre.x + Math.cos(a) * d, centre.z + Math.sin(a) * d).add(0, lift, 0);
    }

    private void sleeve(double y, float radius) {
        Sleeve s = new Sleeve();
        s.y = y;
        s.radius = radius;
        s.born = age;
        sleeves.add(s);
    }

    /**
     * Spawns are dropped silently once MAX_CINDERS are alive. The shard length scales with span at
     * 0.05 to 0.12 of it, and the width is 45% of the length.
     */
    private void cinder(Vec3 at, Vec3 vel) {
        if (cinders.size() >= MAX_CINDERS) return;
        Cinder c = new Cinder();
        c.pos = at;
        c.vel = vel;
        c.len = (float) (span * (0.05 + rnd.nextDouble() * 0.07));
        c.w = c.len * 0.45f;
        Vec3 roll = vel.cross(UP);
        // The roll axis is horizontal and perpendicular to the velocity; a purely vertical
        // velocity has no such axis, so the x axis is used instead.
        c.roll = roll.lengthSqr() > 1e-6 ? roll.normalize() : new Vec3(1, 0, 0);
        // Lifetimes run from 44 to 57 ticks.
        c.life = CINDER_LIFE + rnd.nextInt(14);
        cinders.add(c);
    }

    /**
     * Probes from half a block above the cinder. A result at or above the probe height is treated
     * as no floor.
     */
    private static double restFloor(Vec3 at) {
        double probe = at.y + PROBE_LIFT;
        double found = surfaceUnder(at.x, at.z, probe);
        return found >= probe - 1e-6 ? NO_FLOOR : found;
    }

    /**
     * Airborne cinders get gravity and then drag each tick; for example a vertical velocity of 0.2
     * becomes (0.2 − 0.026) × 0.972 ≈ 0.169. Landed cinders slide, losing 36% of their speed per
     * tick until it is negligible. Every cinder ages and is removed at its life.
     */
    private void advanceCinders() {
        Iterator<Cinder> it = cinders.iterator();
        while (it.hasNext()) {
            Cinder c = it.next();
            if (!c.landed) {
                c.vel = c.vel.subtract(0, CINDER_FALL, 0).scale(CINDER_DRAG);
                c.pos = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    // The floor is probed only once, at the first descending position, and later
                    // horizontal drift does not re-probe it.
                    if (Double.isNaN(c.floor)) c.floor = restFloor(c.pos);
                    if (c.pos.y < c.floor + REST_LIFT) {
                        // On landing the cinder snaps to the rest height, loses vertical speed and
                        // keeps 32% of its horizontal speed as a skid.
                        c.pos = new Vec3(c.pos.x, c.floor + REST_LIFT, c.pos.z);
                        c.vel = new Vec3(c.vel.x * SKID, 0, c.vel.z * SKID);
                        c.landed = true;
                    }
                }
            } else if (c.vel.lengthSqr() > 1e-5) {
                c.vel = c.vel.scale(0.64);
                c.pos = c.pos.add(c.vel);
            }
            if (++c.age >= c.life) it.remove();
        }
    }

    @Override
    protected void onTick() {
        // Measuring first means every spawn and sound this tick uses current positions. Sleeves
        // older than SLEEVE_LIFE ticks are pruned before new ones are pushed.
        measure();
        sleeves.removeIf(s -> age - s.born > SLEEVE_LIFE);

        // Runs on the first tick only; channelSelf receives eraseTick, the tick on which erase()
        // runs.
        if (age == 1) {
            channelSelf(eraseTick);
            sound(source, SoundEvents.BEACON_DEACTIVATE, 0.7f, 0.55f);
            sound(markAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8f, 0.55f);
        }

        // Dusk phase: dusk eases up to 1 at darkEnd. Each tick one mote rises from each body, and
        // a dark puff appears on the ground around either the caster or the mark.
        if (age <= darkEnd) {
            dusk = ease(age / (float) darkEnd);
            for (int i = 0; i < 2; i++) {
                Vec3 on = i == 0 ? onCasterBody() : onTargetBody();
                mote(on, new Vec3(0, 0.16 + rnd.nextDouble() * 0.12, 0).add(jitter(0.02)),
                        14 + rnd.nextInt(8), (float) (span * 0.02), MAGENTA, VIOLET, -0.004f, 0.97f);
            }
            Vec3 feet = rnd.nextBoolean() ? casterGround() : markAt;
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = span * (0.4 + rnd.nextDouble() * 0.9);
            Vec3 at = groundAt(feet.x + Math.cos(a) * d, feet.z + Math.sin(a) * d);
            puff(at.add(0, 0.05, 0), new Vec3(0, 0.014, 0).add(jitter(0.012)),
                    26 + rnd.nextInt(14), (float) (span * 0.16), 0.03f, DUSK, 0.3f * dusk, 0.001f, 0.95f);
            if (age % 5 == 0) {
                sound(markAt, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.34f, 0.55f + dusk * 0.4f);
            }
        }

        // Sky phase: sky eases from 0 at darkEnd to 1 at skyFull, and motes drift down from inside
        // the growing disc.
        if (age > darkEnd && age <= skyFull) {
            sky = ease(phase(age, darkEnd, skyFull));
            if (age == darkEnd + 1) {
                sound(skyAt, SoundEvents.BEACON_ACTIVATE, 0.85f, 0.55f);
                sound(skyAt, SoundEvents.CONDUIT_ACTIVATE, 0.7f, 0.7f);
            }
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double d = skyRadius() * (0.3 + rnd.nextDouble() * 0.9);
                Vec3 at = skyAt.add(Math.cos(a) * d, (rnd.nextDouble() - 0.5) * span * 0.2, Math.sin(a) * d);
                mote(at, new Vec3(0, -0.02, 0).add(jitter(0.02)),
                        12 + rnd.nextInt(8), (float) (span * 0.024), CORE, MAGENTA, 0f, 0.96f);
            }
            if (age % 4 == 0) {
                sound(skyAt, SoundEvents.AMETHYST_BLOCK_CHIME, 0.42f, 0.7f + sky * 1.0f);
            }
        }

        // Holds the disc at full strength between gathering and the erase; after the erase the
        // decay below takes over.
        if (age > skyFull && !erased) sky = 1f;

        // The fall starts on the tick after the sky is full, and fell stays true from then on.
        if (age == skyFull + 1) {
            fell = true;
            sound(skyAt, SoundEvents.WARDEN_SONIC_CHARGE, 0.85f, 0.6f);
        }

        // Fall phase: drop runs from 0 at skyFull + 1 to 1 at landTick. Each tick leaves a sleeve
        // at the head, wider early in the fall (up to 2.8 times the shaft radius), and motes
        // stream down around the shaft.
        if (fell && age <= landTick) {
            drop = phase(age, skyFull + 1, landTick);
            double y = headY();
            sleeve(y, shaftRadius() * (1.6f + 1.2f * (1 - drop)));
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = new Vec3(markAt.x + Math.cos(a) * shaftRadius() * 0.9, y,
                        markAt.z + Math.sin(a) * shaftRadius() * 0.9);
                mote(at, new Vec3(0, -0.18 - rnd.nextDouble() * 0.16, 0).add(jitter(0.03)),
                        8 + rnd.nextInt(5), (float) (span * 0.026), WHITE, MAGENTA, 0f, 0.95f);
            }
        }

        if (age >= landTick && age < eraseTick) {
            // Burn reaches full strength within max(2, beat(5)) ticks of landing. The front widens
            // across the whole stretch from landing to the erase.
            burn = ease(phase(age, landTick, landTick + Math.max(2, beat(5))));
            front = ease(phase(age, landTick, eraseTick));
            drop = 1f;

            // Landing moment: the sounds and a ring of 16 cinders thrown outward and upward from
            // just inside the victim's width.
            if (age == landTick) {
                traumaNear(0.55f, 40);
                sound(markAt, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.75f);
                sound(markAt, SoundEvents.CONDUIT_ATTACK_TARGET, 0.9f, 0.6f);
                sound(markAt, SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.55f);
                for (int i = 0; i < 16; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    cinder(markAt.add(out.scale(victimHalf * 0.8)).add(0, span * 0.08, 0),
                            out.scale(0.08 + rnd.nextDouble() * 0.14)
                                    .add(0, 0.14 + rnd.nextDouble() * 0.16, 0));
                }
            }
            // The victim is pressed in proportion to burn.
            pressTarget(0.95f * burn);

            for (int i = 0; i < 3; i++) {
                mote(onTargetBody(), new Vec3(0, 0.1 + rnd.nextDouble() * 0.1, 0).add(jitter(0.04)),
                        14 + rnd.nextInt(10), (float) (span * 0.022),
                        rnd.nextBoolean() ? CORE : SPECTRUM[rnd.nextInt(SPECTRUM.length)], MAGENTA, -0.003f, 0.95f);
            }
            double fr = frontRadius();
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 edge = groundAt(markAt.x + Math.cos(a) * fr, markAt.z + Math.sin(a) * fr);
            puff(edge.add(0, 0.06, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                    28 + rnd.nextInt(14), (float) (span * 0.18), 0.04f, ASH, 0.26f, 0.0012f, 0.94f);

            if (age % 3 == 0) {
                sound(markAt, SoundEvents.BEACON_AMBIENT, 0.4f, 0.55f + burn * 0.5f);
            }
        }

        for (int k = 0; k < ACCENTS; k++) {
            // An accent whose tick equals the previous one is skipped, so no tick delivers two
            // strikes. The last accent uses CONVULSE and the others SNAP, and the strength and
            // sound pitch rise with k.
            if (k > 0 && accents[k] == accents[k - 1]) continue;
            if (age == accents[k]) {
                strikeTarget(0.8f + k * 0.22f, k == ACCENTS - 1 ? React.CONVULSE : React.SNAP);
                traumaNear(0.24f, 34);
                sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.55f, 1.05f + k * 0.18f);
                sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.5f, 0.8f + k * 0.2f);
            }
        }

        if (age == eraseTick) erase();

        // After the erase, shear fades over about 24 ticks at 0.042 per tick, while burn and sky
        // fade in 10 ticks at 0.1 per tick.
        if (erased) {
            shear = Math.max(0f, shear - 0.042f);
            burn = Math.max(0f, burn - 0.1f);
            sky = Math.max(0f, sky - 0.1f);
            // cool rises over max(2, beat(4)) ticks after the erase and falls to 0 over the last
            // max(4, beat(12)) ticks. cooled runs from 0 to 1 across the whole tail and moves the
            // front color from WHITE to VIOLET.
            cool = ease(phase(age, eraseTick, eraseTick + Math.max(2, beat(4))))
                    * (1 - phase(age, duration - Math.max(4, beat(12)), duration));
            cooled = ease(phase(age, eraseTick, duration));

            if (rnd.nextInt(2) == 0) {
                mote(onTargetBody(), new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                        24 + rnd.nextInt(16), (float) (span * 0.016),
                        SPECTRUM[rnd.nextInt(SPECTRUM.length)], VIOLET, 0f, 0.93f);
            }
            if (age % 3 == 0) {
                puff(overGround(markAt, frontRadius() * 0.75, span * 0.12),
                        new Vec3(0, 0.02, 0).add(jitter(0.02)),
                        34 + rnd.nextInt(16), (float) (span * 0.2), 0.04f, ASH, 0.24f * cool, 0.0014f, 0.94f);
            }
        }

        advanceCinders();
    }

    /**
     * Runs once, at eraseTick. It sets shear and front to full, delivers the knockdown and bursts
     * motes, ten cinders and ten ash puffs around the mark and the victim.
     */
    private void erase() {
        erased = true;
        shear = 1f;
        front = 1f;
        strikeTarget(1.9f, React.KNOCKDOWN);
        traumaNear(1.0f, 46);
        sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 1f, 0.6f);
        sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.55f);
        sound(targetCenter, SoundEvents.CONDUIT_DEACTIVATE, 0.8f, 0.55f);
        sound(markAt, SoundEvents.DEEPSLATE_BREAK, 0.85f, 0.55f);

        for (int i = 0; i < 36; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Jittering and then normalizing tilts each burst direction slightly off the
            // horizontal while keeping its speed set by the scale below.
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).add(jitter(0.25)).normalize();
            mote(targetCenter.add(out.scale(victimHalf * 0.7)),
                    out.scale(0.26 + rnd.nextDouble() * 0.3).add(0, (rnd.nextDouble() - 0.5) * 0.05, 0),
                    18 + rnd.nextInt(14), (float) (span * 0.03),
                    rnd.nextBoolean() ? WHITE : SPECTRUM[i % SPECTRUM.length], MAGENTA, 0f, 0.95f);
        }
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            cinder(markAt.add(out.scale(victimHalf)).add(0, span * 0.1, 0),
                    out.scale(0.12 + rnd.nextDouble() * 0.18).add(0, 0.18 + rnd.nextDouble() * 0.18, 0));
        }
        for (int i = 0; i < 10; i++) {
            puff(overGround(markAt, victimHalf * 1.6, span * 0.08), new Vec3(0, 0.07, 0).add(jitter(0.05)),
                    36 + rnd.nextInt(18), (float) (span * 0.24), 0.05f, ASH, 0.32f, 0.0014f, 0.94f);
        }
    }

    /**
     * Draw order: sky disc, shaft, sleeves, ground front, then the shear wave.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSky(buffer, cam, t);
        renderShaft(buffer, cam, t);
        renderSleeves(buffer, cam);
        renderFront(buffer, cam, t);
        renderShear(buffer, cam);
    }

    /**
     * Draws nothing until sky passes 0.03. The alpha follows sky times the inherited fade, and the
     * disc, rims, ghost rings and ground ring all scale from the same sky radius.
     */
    private void renderSky(VertexConsumer buffer, Vec3 cam, float t) {
        if (sky <= 0.03f) return;
        float a = sky * fade;
        float r = skyRadius();

        FxGeometry.disc(buffer, cam, skyAt, UP, r, SKY_SIDES, CORE, MAGENTA, 0.55f * a, 0.05f * a);
        FxGeometry.disc(buffer, cam, skyAt, UP, r * 0.34f, SKY_SIDES, WHITE, CORE, 0.9f * a, 0.35f * a);

        for (int i = 0; i < SKY_RIMS; i++) {
            float k = (i + 1) / (float) SKY_RIMS;
            FxGeometry.ringDir(buffer, cam, skyAt.x, skyAt.y, skyAt.z, UP,
                    r * (0.45f + 0.62f * k), r * (0.035f), i == 0 ? WHITE : CORE, 0.7f * a, SKY_SIDES);
        }

        for (int i = 0; i < GHOSTS; i++) {
            float off = (float) (span * GHOST_SPREAD * (i + 1) / (float) GHOSTS);
            FxGeometry.ringDir(buffer, cam, skyAt.x, skyAt.y + off * 0.25f, skyAt.z, UP,
                    r * 1.07f + off, r * (0.022f), SPECTRUM[i], 0.34f * a * (1f - i / 7f), SKY_SIDES);
        }

        FxGeometry.ring(buffer, cam, markAt.x, markAt.y + 0.02, markAt.z,
                r * 0.8f, (float) (span * 0.22), VIOLET, 0.16f * a, 30);

        // The pulsing rim is drawn only while the sky is still gathering.
        if (fell) return;
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.18);
        FxGeometry.ringDir(buffer, cam, skyAt.x, skyAt.y, skyAt.z, UP,
                r * (0.9f + 0.18f * pulse), r * 0.05f, MAGENTA, 0.45f * a * pulse, SKY_SIDES);
    }

    /**
     * The shaft runs from sky height down to headY on the mark's vertical line. It is hidden
     * before the fall and, after the erase, once burn has decayed to 0.03 or less.
     */
    private void renderShaft(VertexConsumer buffer, Vec3 cam, float t) {
        if (!fell) return;
        if (erased && burn <= 0.03f) return;
        double y = headY();
        float r = shaftRadius();
        Vec3 head = new Vec3(markAt.x, y, markAt.z);
        Vec3 top = new Vec3(markAt.x, skyAt.y, markAt.z);

        // Before the erase the shaft draws at full strength; after it, alpha follows the decaying
        // burn.
        float a = fade * (erased ? burn : 1f);
        FxGeometry.cylinder(buffer, cam, top, head, r * 0.86f, r, 4, MAGENTA, WHITE, 0.3f * a, 0.62f * a);
        FxGeometry.cylinder(buffer, cam, top, head, r * 0.34f, r * 0.4f, 4, CORE, WHITE, 0.75f * a, 0.95f * a);
        FxGeometry.disc(buffer, cam, head, DOWN, r * 1.05f, 4, WHITE, CORE, 0.95f * a, 0.45f * a);

        // Ghost cylinders circle the shaft at different offsets, and the angle advances with t so
        // they turn over time.
        for (int i = 0; i < GHOSTS; i++) {
            double ang = (2 * Math.PI * i) / GHOSTS + t * 0.03;
            double off = span * GHOST_SPREAD * (0.35 + 0.65 * (i + 1) / (float) GHOSTS);
            Vec3 shift = new Vec3(Math.cos(ang) * off, 0, Math.sin(ang) * off);
            FxGeometry.cylinder(buffer, cam, top.add(shift), head.add(shift),
                    r * 0.1f, r * 0.14f, 4, SPECTRUM[i], SPECTRUM[i], 0.16f * a, 0.34f * a);
        }

        for (int i = 0; i < 4; i++) {
            double ang = (Math.PI / 2) * i;
            Vec3 out = new Vec3(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            FxGeometry.cylinder(buffer, cam, top.add(out), head.add(out),
                    r * 0.05f, r * 0.07f, 4, WHITE, CORE, 0.4f * a, 0.7f * a);
        }
    }

    private void renderSleeves(VertexConsumer buffer, Vec3 cam) {
        for (Sleeve s : sleeves) {
            // A sleeve fades and widens over its life; for example 4 ticks after birth, k = 0.5,
            // the ring is 1.4 times its radius at half alpha.
            float k = clamp01((age - s.born) / (float) SLEEVE_LIFE);
            float a = (1f - k) * fade;
            if (a <= 0.02f) continue;
            FxGeometry.ringDir(buffer, cam, markAt.x, s.y, markAt.z, UP,
                    s.radius * (1f + 0.8f * k), s.radius * 0.1f, CORE, 0.4f * a, 18);
        }
    }

    /**
     * The front shows while either burn or cool is above 0.03, so it survives the erase and fades
     * with cool.
     */
    private void renderFront(VertexConsumer buffer, Vec3 cam, float t) {
        float live = Math.max(burn, cool);
        if (live <= 0.03f) return;
        float a = 0.6f * live * fade;
        float r = (float) frontRadius();
        double step = (2 * Math.PI) / RIM_SEGMENTS;
        int hot = FxGeometry.lerpColor(WHITE, VIOLET, cooled);

        for (int i = 0; i < RIM_SEGMENTS; i++) {
            double from = step * i;
            float pulse = 0.72f + 0.28f * (float) Math.sin(t * 0.22 + i * 0.9);
            // Each arc takes its height from the rim sample at its angle, so the ring follows
            // uneven ground.
            FxGeometry.ringArc(buffer, cam, markAt.x, rim[i].y + 0.01, markAt.z,
                    r, (float) (span * 0.16), from, from + step, hot, a * pulse, 2);
            FxGeometry.ringArc(buffer, cam, markAt.x, rim[i].y + 0.012, markAt.z,
                    r * 1.06f, (float) (span * 0.05), from, from + step,
                    SPECTRUM[i % SPECTRUM.length], a * 0.55f, 2);
        }
        FxGeometry.ring(buffer, cam, markAt.x, markAt.y + 0.015, markAt.z,
                r * 0.45f, (float) (span * 0.26), MAGENTA, a * 0.45f, 26);
    }

    /**
     * The wave expands as shear decays: the radius is victimHalf + span × (0.6 + 5.2 × (1 −
     * shear)). For span 2, victimHalf 0.5 and shear 0.5, that gives 6.9.
     */
    private void renderShear(VertexConsumer buffer, Vec3 cam) {
        if (shear <= 0.03f) return;
        float k = 1f - shear;
        float r = (float) (victimHalf + span * (0.6 + 5.2 * k));
        Vec3 at = new Vec3(targetCenter.x, targetCenter.y, targetCenter.z);
        FxGeometry.disc(buffer, cam, at, UP, r, 34, WHITE, CORE, 0.3f * shear * fade, 0f);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r, (float) (span * 0.14), WHITE, 0.8f * shear * fade, 34);
        for (int i = 0; i < 6; i++) {
            float off = (float) (span * 0.16 * (i + 1));
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r - off, (float) (span * 0.05),
                    SPECTRUM[i], 0.45f * shear * fade * (1f - i / 7f), 30);
        }
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, r * 0.5f, (float) (span * 0.1), MAGENTA, 0.4f * shear * fade, 28);
    }

    /**
     * Scar and cinders go to the separate fog buffer.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderScar(fog, cam);
        renderCinders(fog, cam);
    }

    private void renderScar(VertexConsumer fog, Vec3 cam) {
        float live = Math.max(burn, cool);
        if (live <= 0.03f) return;
        float a = 0.55f * live * fade;
        double dip = Math.min(0.024, span * 0.02);
        for (int i = 0; i < RIM_SEGMENTS; i++) {
            // Each fan point sits 42% of the way from its rim sample toward the mark, so the scar
            // covers the inner 58% of the front radius.
            Vec3 p0 = rim[i].lerp(markAt, GHOST_SPREAD);
            Vec3 p1 = rim[(i + 1) % RIM_SEGMENTS].lerp(markAt, GHOST_SPREAD);
            // Repeating the mark as the fourth vertex turns the quad into a triangle from the
            // sunken centre to two neighbouring rim points.
            FxGeometry.quadShaded(fog, cam,
                    markAt.x, markAt.y - dip, markAt.z, DUSK, a,
                    p0.x, p0.y - dip * 0.25, p0.z, ASH, a * 0.6f,
                    p1.x, p1.y - dip * 0.25, p1.z, ASH, a * 0.6f,
                    markAt.x, markAt.y - dip, markAt.z, DUSK, a);
        }
    }

    private void renderCinders(VertexConsumer fog, Vec3 cam) {
        for (Cinder c : cinders) {
            // Cinders fade out over their last 16 ticks; with life 50 and age 42, k = 1 − 8 / 16 =
            // 0.5.
            float k = 1f - clamp01((c.age - (c.life - 16)) / 16f);
            float a = 0.88f * k * fade;
            if (a <= 0.02f) continue;
            // A landed cinder lies along its roll axis; an airborne one points along its velocity,
            // or straight up when barely moving.
            Vec3 axis = c.landed ? c.roll : (c.vel.lengthSqr() > 1e-6 ? c.vel.normalize() : UP);
            FxGeometry.shard(fog, cam, c.pos, c.pos.add(axis.scale(c.len)), c.w, c.roll, DUSK, ASH, a);
        }
    }
}
