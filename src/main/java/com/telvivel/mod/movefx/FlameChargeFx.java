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

/** Flame Charge - the caster kindles a cloak of flame tongues, runs while
 *  laying a trail of fire rings that char the ground, slams into the target
 *  with a flame burst (scorching the ground under a grounded victim), then
 *  quickens into speed streaks. All sizes follow the caster's posed body
 *  box. */
final class FlameChargeFx extends AbstractMoveFx {

    // Flame ramp: white-hot core -> yellow -> orange -> deep ember, with a
    // dark rim, smoke and char for the ground.
    private static final int WHITE_HOT = 0xFFFFF3D0;
    private static final int YELLOW    = 0xFFFFC63C;
    private static final int ORANGE    = 0xFFFF6A14;
    private static final int DEEP      = 0xFFE02C08;
    private static final int RIM       = 0xFF8E1704;
    private static final int SMOKE     = 0xFF332C25;
    private static final int CHAR      = 0xFF17120F;

    // Phase nominals on a 44-tick block, scaled to the real duration by
    // beat().
    private static final int NOMINAL = 44;
    private static final int KINDLE_NOMINAL = 10;  // cloak finishes kindling
    private static final int LAND_NOMINAL = 24;    // the slam/impact
    private static final int QUICKEN_NOMINAL = 32; // the charge gives way to speed
    // Contact is kept between these fractions of the duration.
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    // The headbutt gesture fires this many ticks before contact.
    private static final int HEADBUTT_LAG = 5;
    // Flame tongues in the caster's cloak.
    private static final int LICKS = 7;
    // Fire-trail: a mark every few ticks, each living this long, capped.
    private static final int TRACK_EVERY = 2;
    private static final float TRACK_LIFE = 34.0f;
    private static final int MAX_TRACK = 16;
    // Speed streaks after contact and their length relative to reach.
    private static final int STREAKS = 5;
    private static final double STREAK_REACH = 1.3;
    // Contact burst: lifetime, ring/band sides and flame tongues.
    private static final float BURST_TICKS = 12.0f;
    private static final int BURST_SIDES = 14;
    private static final int TONGUES = 7;
    // Lift above the ground for flat marks.
    private static final double FLOOR_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float HALF_PI = 1.5707964f;

    /** One mark in the run-line: where it landed, when, how far it bites. */
    private static final class Mark {
        Vec3 at; int born; float radius;
    }

    private final Entity user;              // may be null
    private final int kindleEnd;            // last tick of the kindle
    private final int landTick;             // the slam
    private final int gestureTick;          // the headbutt
    private final int quickenTick;          // the charge gives way to speed

    // ---- the cloak of fire (its own tongue bank) ----
    private final Vec3[] lickOff = new Vec3[LICKS];

    // ---- the fire-trail on the ground ----
    private final List<Mark> track = new ArrayList<>();

    // ---- body-shaped phases ----
    private float cloak;  // cloak strength
    private float burst;  // contact-burst opacity
    private float quick;  // speed streak strength after contact

    // ---- latches ----
    private boolean kindled, running, landed, quickening;
    private int landAt = -1;

    // ---- frame captured at impact ----
    private Vec3 hitAxis = new Vec3(1, 0, 0);
    private Vec3 hitOff;                    // impact point relative to the target center
    private Vec3 scorchAt;                  // ground point under a grounded target

    private double reachNow;                // cached per-tick body metrics
    private AABB bodyNow;

    FlameChargeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                  float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // Contact is clamped into [CONTACT_MIN, CONTACT_MAX] of the duration whatever beat()
        // gives; with duration 40 that is max(18, min(25, 22)) = 22. The outer max wins, so the
        // lower bound holds even when the window is empty.
        landTick = Math.max(Math.round(duration * CONTACT_MIN),
                Math.min(Math.round(duration * CONTACT_MAX), beat(LAND_NOMINAL)));
        // The kindle ends at least a few ticks before contact.
        kindleEnd = Math.max(2, Math.min(landTick - 4, beat(KINDLE_NOMINAL)));
        // Never below 1, so the headbutt still fires when contact comes earlier than HEADBUTT_LAG.
        gestureTick = Math.max(1, landTick - HEADBUTT_LAG);
        // At least 4 ticks after contact but capped at duration - 2; on short durations the cap
        // wins and quickening can start right at or before contact.
        quickenTick = Math.min(duration - 2, Math.max(landTick + 4, beat(QUICKEN_NOMINAL)));
    }

    // ---------- body/geometry helpers ----------

    /** A nominal tick count scaled by the duration ratio, never below 1. */
    private int beat(int nominal) {
        // Float division so short durations round instead of truncating: with duration 30,
        // beat(24) = round(16.36) = 16, and a nominal of 1 still yields at least 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    /** A direction perpendicular to the axis, spun around it by an angle. */
    private static Vec3 perp(Vec3 axis, double angle) {
        // The cross product with UP vanishes for a vertical axis, so the X axis stands in; the
        // result is always unit length and at right angles to the axis.
        Vec3 side = axis.cross(UP);
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(axis).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    /** Live entity box, or a box around the captured source when there is
     *  no live caster. */
    private AABB hitbox() {
        if (user == null || user.isRemoved()) {
            // A 1 x 1.5 x 1 box hanging mostly below the source point, used when the caster is
            // gone.
            return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    /** The posed body box for this tick, falling back to the hitbox. */
    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    /** The body box cached in onTick, or a fresh measurement before the
     *  first tick. */
    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    /** The body's longest side, so every element scales with the figure. */
    private double measureReach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate box would shrink every element to nothing, so a reach of 1 is used instead.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        // reachNow stays 0 until the first onTick, so calls made before then measure directly.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Live feet position, or the captured source. */
    private Vec3 origin() {
        return (user != null && !user.isRemoved()) ? user.position() : source;
    }

    /** The rear of the figure along the travel direction. */
    private Vec3 rear() {
        AABB box = body();
        return box.getCenter()
                .subtract(dir.scale(box.getXsize() * 0.48))
                .add(0, box.getYsize() * 0.06, 0);
    }

    /** Whether the target stands close enough to the surface below it for a
     *  ground scorch. */
    private boolean victimGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        // The scorch allowance is the larger of half a block and 35% of the target's height, so
        // tall targets may hover a little higher and still count as grounded.
        return targetBox.minY - floor
                <= Math.max(0.5, targetBox.getYsize() * 0.35);
    }

    @Override
    protected void onTick() {
        // Cache the posed body and its reach once per tick.
        bodyNow = measureBody();
        // bodyNow must be set first: measureReach reads body(), which would otherwise measure the
        // box a second time.
        reachNow = measureReach();

        // One fresh lick position per tick, cycling through the slots.
        lickOff[age % LICKS] = onCasterBody().subtract(origin());

        // ---- kindle ----
        if (age == 1) kindleAct();
        // The cloak grows while embers rise off the body.
        if (age > 1 && age <= kindleEnd) {
            // Steps the cloak toward 1 over the kindle; the max guards against dividing by a tiny
            // kindleEnd.
            cloak = Math.min(1f, cloak + 1f / Math.max(2, kindleEnd));
            for (int i = 0; i < 2; i++) {
                mote(onCasterBody(), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                        10, 0.042f * scale, ORANGE, YELLOW, -0.004f, 0.94f);
            }
            if (age % 3 == 0) {
                puff(onCasterBody(), new Vec3(0, 0.035, 0).add(jitter(0.014)),
                        16, 0.16f, 0.022f, SMOKE, 0.20f);
            }
        }
        // The run: full cloak, fire out the back.
        if (age > kindleEnd && age < landTick) {
            runAct();
        }
        // The headbutt gesture shortly before contact.
        if (age == gestureTick) headbuttSelf(0f);
        // The slam itself.
        if (age >= landTick && !landed) landAct();
        // Embers on a caught target after the slam.
        if (landed && age > landAt) {
            emberAct();
        }
        // Charge -> speed.
        if (age >= quickenTick) quickenAct();

        // Burst opacity decays by 14% a tick; drawBurst stops drawing below 0.03, about 23 ticks
        // after contact.
        burst *= 0.86f;
        // Streaks drain linearly over the rest of the effect, taking at least 6 ticks to reach 0.
        if (landed) quick = Math.max(0f, quick - 1f / Math.max(6, duration - landTick));
    }

    private void kindleAct() {
        kindled = true;
        cloak = 0.15f;
        Vec3 at = hitbox().getCenter();
        sound(at, SoundEvents.FIRECHARGE_USE, 0.55f, 0.8f);
        sound(at, SoundEvents.CAMPFIRE_CRACKLE, 0.4f, 1.2f);
        Vec3 g = casterGround();
        for (int i = 0; i < 8; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Smoke starts between 22% and 46% of reach from the feet, so the ring follows the
            // figure's size.
            Vec3 on = g.add(flat.scale(reach() * (0.22 + rnd.nextDouble() * 0.24)));
            puff(groundAt(on.x, on.z).add(0, 0.05, 0),
                    flat.scale(0.022).add(0, 0.03, 0),
                    20 + rnd.nextInt(8), 0.18f, 0.026f, SMOKE, 0.22f, 0.0014f, 0.94f);
        }
    }

    private void runAct() {
        cloak = 1f;
        if (!running) {
            running = true;
            sound(hitbox().getCenter(), SoundEvents.BREEZE_JUMP, 0.7f, 0.85f);
            sound(hitbox().getCenter(), SoundEvents.CAMPFIRE_CRACKLE, 0.45f, 0.95f);
        }
        // hot embers blown off the rear
        Vec3 back = rear();
        for (int i = 0; i < 3; i++) {
            mote(back.subtract(dir.scale(reach() * rnd.nextDouble() * 0.3))
                            .add(jitter(reach() * 0.1)),
                    dir.scale(-0.1).add(jitter(0.025)).add(0, 0.02, 0),
                    9, 0.045f * scale, YELLOW, WHITE_HOT, -0.003f, 0.95f);
        }
        // longer-lived flames rising off the rear
        if (age % 2 == 0) {
            for (int i = 0; i < 2; i++) {
                Vec3 out = dir.scale(-0.08).add(jitter(0.10)).add(0, 0.06, 0);
                mote(back.add(jitter(reach() * 0.16)), out,
                        26 + rnd.nextInt(14), 0.040f * scale, ORANGE, DEEP, 0.02f, 0.95f);
            }
        }
        if (age % 3 == 0) {
            puff(back.add(jitter(reach() * 0.14)), dir.scale(-0.04).add(0, 0.03, 0),
                    22, 0.22f, 0.030f, SMOKE, 0.24f);
        }
        // The fire-trail: a ring mark on the ground under the caster.
        if (age % TRACK_EVERY == 0) layMark();
    }

    private void layMark() {
        Mark m = new Mark();
        m.at = casterGround().add(0, FLOOR_LIFT, 0);
        m.born = age;
        m.radius = (float) (reach() * (0.28 + rnd.nextDouble() * 0.10));
        track.add(m);
        while (track.size() > MAX_TRACK) track.remove(0);
        // smoke rising where the mark was laid
        for (int i = 0; i < 2; i++) {
            puff(m.at.add(jitter(reach() * 0.16)),
                    jitter(0.018).add(0, 0.034, 0),
                    20 + rnd.nextInt(10), 0.20f, 0.030f, SMOKE, 0.24f, 0.0014f, 0.94f);
        }
    }

    private void landAct() {
        landed = true;
        landAt = age;
        burst = 1f;
        quick = 1f;
        // The hit direction is frozen here so the burst keeps its orientation after the caster
        // turns.
        hitAxis = dir;
        // Kept relative to the target center so the burst follows the
        // target; a miss leaves no burst.
        hitOff = missed ? null : impactPoint.subtract(targetCenter);
        // Scorch the ground only under a grounded target.
        scorchAt = !missed && victimGrounded()
                ? groundAt(targetCenter.x, targetCenter.z)
                : null;

        // ---- the slam ----
        strikeTarget(1f, AbstractMoveFx.React.SCORCH);
        traumaNear(0.36f, 28);

        Vec3 at = impactPoint;
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.75f, 1.0f);
        sound(at, SoundEvents.FIRECHARGE_USE, 0.85f, 1.05f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.3f);

        double r = reach();
        // the fireball: sparks of white-hot and yellow through orange, then ember
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(jitter(0.5)).add(dir.scale(0.25)).normalize();
            mote(at, out.scale(0.14 + rnd.nextDouble() * 0.28).add(0, 0.12, 0),
                    16 + rnd.nextInt(12), 0.055f * scale,
                    rnd.nextBoolean() ? WHITE_HOT : YELLOW, ORANGE, 0.022f, 0.95f);
        }
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).normalize();
            mote(at.add(jitter(r * 0.12)),
                    out.scale(0.10 + rnd.nextDouble() * 0.20).add(0, 0.2, 0),
                    30 + rnd.nextInt(16), 0.05f * scale, DEEP, ORANGE, 0.032f, 0.95f);
        }
        for (int i = 0; i < 9; i++) {
            puff(at.add(jitter(r * 0.4)), jitter(0.035).add(0, 0.055, 0),
                    26 + rnd.nextInt(12), 0.34f, 0.048f, SMOKE, 0.34f);
        }

        // ---- ground scorch under a grounded target: a hiss and smoke
        // spreading along the ground ----
        if (scorchAt != null) {
            sound(scorchAt, SoundEvents.LAVA_EXTINGUISH, 0.35f, 1.35f);
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 on = scorchAt.add(flat.scale(r * (0.16 + rnd.nextDouble() * 0.34)));
                puff(groundAt(on.x, on.z).add(0, 0.05, 0).add(jitter(0.08)),
                        flat.scale(0.04 + rnd.nextDouble() * 0.03).add(0, 0.026, 0),
                        24 + rnd.nextInt(10), 0.22f, 0.034f, SMOKE, 0.28f, 0.0016f, 0.94f);
            }
        }
    }

    private void emberAct() {
        // missed may become true after the slam, so each tick checks it again.
        if (missed) return; // a miss leaves no embers on the target
        if (age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, 0.05, 0).add(jitter(0.018)),
                    14, 0.04f * scale, ORANGE, YELLOW, -0.003f, 0.96f);
        }
        if (age % 5 == 0) {
            puff(onTargetBody(), new Vec3(0, 0.035, 0), 20, 0.18f, 0.026f, SMOKE, 0.22f);
        }
    }

    private void quickenAct() {
        if (!quickening) {
            quickening = true;
            sound(hitbox().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.55f, 1.75f);
        }
        // the cloak burns down to a low floor while quick sparks trail
        cloak = Math.max(0.3f, cloak * 0.94f);
        Vec3 back = rear();
        for (int i = 0; i < 2; i++) {
            mote(back.add(jitter(reach() * 0.12)), dir.scale(-0.14).add(jitter(0.02)),
                    7, 0.038f * scale, WHITE_HOT, YELLOW, 0f, 0.93f);
        }
        if (age % 3 == 0) {
            mote(onCasterBody(), new Vec3(0, 0.045, 0).add(jitter(0.016)),
                    12, 0.032f * scale, YELLOW, WHITE_HOT, -0.003f, 0.95f);
        }
    }

    @Override
    protected void onMissed() {
        // A miss drops the burst and the ground scorch; the trail stays.
        hitOff = null;
        scorchAt = null;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing draws before kindleAct, even if fade is already up.
        if (fade <= 0.03f || !kindled) return;
        drawCloak(buffer, cam, camLeft, camUp, t);
        drawWake(buffer, cam, camLeft, camUp);
        drawStreaks(buffer, cam, camLeft, camUp);
        drawBurst(buffer, cam, camLeft, camUp, t);
        drawTrack(buffer, cam, t);
    }

    /** The cloak: flame tongues rising off the body, with a rim band
     *  around the body center along the travel direction. */
    private void drawCloak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        // The cloak height and its band both scale with cloak, so at low strength they shrink
        // rather than just fade.
        if (cloak <= 0.04f || dying) return;
        Vec3 o = origin();
        Vec3 mid = body().getCenter();
        float h = (float) (reach() * 0.34 * cloak);
        float a = cloak * fade;
        // Each lick rises away from the body center, tilted upward.
        for (int i = 0; i < LICKS; i++) {
            Vec3 off = lickOff[i];
            if (off == null) continue;
            Vec3 at = o.add(off);
            Vec3 rise = at.subtract(mid);
            // Each lick rises away from the body center, tilted upward by adding 0.55 to its
            // height. A lick sitting on the center has no direction, so it rises straight up.
            rise = rise.lengthSqr() > 1e-6 ? rise.normalize().add(0, 0.55, 0).normalize() : UP;
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    at.x, at.y, at.z, rise, h, h * 0.36f,
                    ORANGE, WHITE_HOT, 0.7f * a, t * 0.45f + i * 1.7f);
        }
        // From -HALF_PI to HALF_PI gives a half-sphere shell around the travel axis.
        FxGeometry.sphereBand(buffer, cam, mid, dir,
                (float) (reach() * 0.5 * cloak), -HALF_PI, HALF_PI, 3, 10,
                RIM, ORANGE, 0.10f * a, 0.20f * a);
    }

    /** Fire wake off the rear while running: a tapering cone with hot
     *  streaks in it. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                          Vector3f camUp) {
        // The wake exists only between the start of the run and contact.
        if (!running || landed || cloak <= 0.05f || dying) return;
        Vec3 back = rear();
        double len = reach() * 1.15;
        float a = cloak * fade;
        FxGeometry.cylinder(buffer, cam, back, back.subtract(dir.scale(len)),
                (float) (reach() * 0.30), (float) (reach() * 0.05), 12,
                ORANGE, DEEP, 0.30f * a, 0f);
        for (int i = 0; i < 4; i++) {
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    back.add(aroundAim(i * 1.57).scale(reach() * 0.14)),
                    back.subtract(dir.scale(len * (0.55 + i * 0.14))),
                    (float) (reach() * 0.05), YELLOW, 0.38f * a);
        }
    }

    /** The charge -> speed shift: quick streaks off the rear. */
    private void drawStreaks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                             Vector3f camUp) {
        if (quick <= 0.05f || !landed || dying) return;
        Vec3 back = rear();
        // Streak length shrinks with quick, so the streaks retract as they fade instead of only
        // dimming.
        double len = reach() * STREAK_REACH * quick;
        float a = quick * fade;
        for (int i = 0; i < STREAKS; i++) {
            Vec3 off = aroundAim(i * (Math.PI * 2 / STREAKS)).scale(reach() * 0.22);
            Vec3 from = back.add(off);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from,
                    from.subtract(dir.scale(len * (0.6 + 0.4 * ((i % 3) / 2.0)))),
                    (float) (reach() * 0.035), WHITE_HOT, 0.55f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, from,
                    from.subtract(dir.scale(len * 0.45)),
                    (float) (reach() * 0.07), YELLOW, 0.30f * a);
        }
    }

    /** The contact burst: expanding ember shell, ring, and flame tongues
     *  flung from the impact point. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        // landAt < 0 means the slam has not happened yet.
        if (burst <= 0.03f || hitOff == null || landAt < 0) return;
        // t carries the partial tick, so the burst grows smoothly between ticks.
        float since = t - landAt;
        if (since >= BURST_TICKS) return;
        // Anchored to the live target center.
        Vec3 at = targetCenter.add(hitOff);
        float k = clamp01(since / BURST_TICKS);
        float a = burst * fade;
        // The shell grows from 0.34 to 1.04 of reach over BURST_TICKS, and the ring sits 25%
        // outside it.
        float r = (float) (reach() * (0.34 + 0.70 * k));
        FxGeometry.sphereBand(buffer, cam, at, hitAxis, r,
                -HALF_PI, HALF_PI, 3, BURST_SIDES, DEEP, YELLOW,
                0.22f * a, 0.60f * a);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, hitAxis,
                r * 1.25f, r * 0.2f * (1f - k) + 0.02f, ORANGE, 0.5f * a, BURST_SIDES);
        for (int i = 0; i < TONGUES; i++) {
            Vec3 out = perp(hitAxis, i * (Math.PI * 2 / TONGUES) + t * 0.08)
                    .add(hitAxis.scale(-0.3)).normalize();
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
                    at.x, at.y, at.z, out, r * 1.3f, r * 0.34f,
                    ORANGE, WHITE_HOT, 0.7f * a, t * 0.4f + i);
        }
        // a hot flame puff set back against the hit direction
        Vec3 proud = at.subtract(hitAxis.scale(r * 0.55f));
        FxGeometry.puff(buffer, cam, camLeft, camUp, proud.x, proud.y, proud.z,
                r * 0.55f, WHITE_HOT, ORANGE, 0.55f * a, 12);
    }

    /** The fire-trail rings: widening and cooling from yellow to deep ember
     *  as they fade. */
    private void drawTrack(VertexConsumer buffer, Vec3 cam, float t) {
        if (track.isEmpty()) return;
        for (Mark m : track) {
            float since = t - m.born;
            // since < 0 skips a mark whose born tick is still ahead of the interpolated time.
            if (since < 0 || since >= TRACK_LIFE) continue;
            float k = clamp01(since / TRACK_LIFE);
            // Quadratic fade: at half life the ring has a quarter of its opacity.
            float a = (1f - k) * (1f - k) * fade;
            FxGeometry.ring(buffer, cam, m.at.x, m.at.y, m.at.z,
                    m.radius * (0.7f + 0.5f * k), m.radius * 0.3f,
                    FxGeometry.lerpColor(YELLOW, DEEP, k), 0.45f * a, 18);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawChar(fog, cam, t);
        drawScorch(fog, cam, t);
    }

    /** Each trail mark leaves a dark char disc that widens and fades. */
    private void drawChar(VertexConsumer fog, Vec3 cam, float t) {
        if (track.isEmpty()) return;
        for (Mark m : track) {
            float since = t - m.born;
            if (since < 0 || since >= TRACK_LIFE) continue;
            float k = clamp01(since / TRACK_LIFE);
            FxGeometry.disc(fog, cam, m.at, UP,
                    m.radius * (0.55f + 0.35f * k), 12, CHAR, SMOKE,
                    (0.30f + 0.25f * k) * (1f - k * k) * fade, 0);
        }
    }

    /** The scorch under a grounded target: a char disc that widens and
     *  fades over the rest of the effect. */
    private void drawScorch(VertexConsumer fog, Vec3 cam, float t) {
        if (scorchAt == null || landAt < 0) return;
        // The scorch lasts until the end of the effect, measured from the scheduled landTick, and
        // at least 10 ticks.
        float life = Math.max(10, duration - landTick);
        float since = t - landAt;
        if (since < 0 || since >= life) return;
        float k = since / life;
        float a = (1f - k) * 0.45f * fade;
        FxGeometry.disc(fog, cam, scorchAt.add(0, FLOOR_LIFT, 0), UP,
                (float) (reach() * (0.30 + 0.45 * k)), 16, CHAR, SMOKE, a, 0);
    }
}
