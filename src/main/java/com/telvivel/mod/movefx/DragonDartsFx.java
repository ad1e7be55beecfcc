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

/**
 * Dragon Darts. Two charge cores gather at either side of the caster's mouth, then fire as two separate
 * lances in turn: the right one first, the left one a few ticks later. Each lance flies a drawn path to the
 * victim's box, strikes, and leaves a short ripple and a fading trail; the victim sheds motes afterwards.
 * Every beat is authored on a {@link #NOMINAL}-tick clock and scaled to {@code duration} by {@code beat}.
 */
final class DragonDartsFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFEAFBFF;
    private static final int TEAL = 0xFF3FE0D0;
    private static final int VIOLET = 0xFF9B5CFF;
    private static final int INDIGO = 0xFF4B2BB0;
    private static final int DEEP = 0xFF1B1447;

    /** Length of the authored clock, in ticks. */
    private static final int NOMINAL = 46;
    private static final int LOAD_NOMINAL = 12;
    private static final int FIRST_FIRE_NOMINAL = 18;
    private static final int FIRST_HIT_NOMINAL = 22;
    private static final int SECOND_HIT_NOMINAL = 27;
    private static final int WAKE_NOMINAL = 40;
    // Both contacts are kept inside this fraction of the cast's duration.
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    /** Ticks between the caster's thrust and the first volley. */
    private static final int THRUST_LAG = 4;

    // Muzzle fan: the cores sit apart from the aim line, scaled by the body's width.
    private static final double MUZZLE_SPREAD = 0.26;

    // Core and lance geometry, as fractions of the caster's reach.
    private static final double CORE_RADIUS = 0.085;
    private static final double LANCE_RADIUS = 0.055;
    private static final double LANCE_LENGTH = 0.85;
    private static final double LANCE_POINT = 0.42;

    // Flight trail: number of kept tip points and how long a spent dart's trail lingers (ticks).
    private static final int LANE_POINTS = 8;
    private static final float LANE_TICKS = 14f;
    private static final float RIPPLE_TICKS = 12f;
    private static final int RIPPLE_SIDES = 22;

    // Motion of the motes shed after the second hit.
    private static final float SHED_GRAVITY = 0.03f;
    private static final float SHED_DRAG = 0.945f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float HALF_PI = 1.5707964f;

    /** One dart: its tip glides a drawn path toward the victim and strikes at its hit tick. */
    private static final class Dart {
        final int side;
        Vec3 pos;
        Vec3 prev;
        Vec3 from;
        Vec3 along;
        /** Newest-first tip trail, for the drawn dart streak. */
        final List<Vec3> lane = new ArrayList<>();
        int firedAt = -1;
        int hitAt = -1;
        Vec3 hitPoint;
        Vec3 hitAlong = new Vec3(1, 0, 0);
        boolean flying;
        boolean spent;

        Dart(int side) {
            this.side = side;
        }
    }

    private final Dart right = new Dart(1);
    private final Dart left = new Dart(-1);
    private final int loadEnd;
    private final int firstFire;
    private final int firstHit;
    private final int secondFire;
    private final int secondHit;
    private final int thrustAt;
    private final int wakeEnd;
    private float chargeR;
    private float chargeL;
    private double reachNow;
    private AABB bodyNow;

    DragonDartsFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.loadEnd = Math.max(2, beat(LOAD_NOMINAL));
        // Each volley's contact sits in a band between CONTACT_MIN and CONTACT_MAX of the duration;
        // its launch lands as far back before the contact as the proportional spacing allows.
        final int volleyStart = Math.round(duration * CONTACT_MIN);
        // contactEnd is kept at least one tick past volleyStart, so the two hits can land on
        // different ticks even for very short casts.
        final int contactEnd = Math.max(volleyStart + 1, Math.round(duration * CONTACT_MAX));
        // Worked example at duration 46: volleyStart = round(21.16) = 21 and contactEnd =
        // round(28.52) = 29, so firstHit = 22, secondHit = 27, firstFire = 18, secondFire = 23,
        // thrustAt = 14 and wakeEnd = 40.
        firstHit = Math.max(volleyStart, Math.min(contactEnd - 1, beat(FIRST_HIT_NOMINAL)));
        // The second hit is forced at least one tick after the first and never past contactEnd.
        secondHit = Math.min(contactEnd, Math.max(firstHit + 1, beat(SECOND_HIT_NOMINAL)));
        // The first launch waits until loading has ended and, where the band allows, leaves at
        // least two ticks of flight before its hit. At duration 20 this gives loadEnd 5, fire 8,
        // hit 10.
        firstFire = Math.max(loadEnd + 1, Math.min(firstHit - 2, beat(FIRST_FIRE_NOMINAL)));
        // The left dart copies the right dart's flight time, at least two ticks, counted back from
        // its own hit. It is also kept two ticks after the first launch, so the volleys never fire
        // on the same tick.
        secondFire = Math.max(firstFire + 2, secondHit - Math.max(2, firstHit - firstFire));
        // The thrust leads the first volley by THRUST_LAG ticks but never falls on tick 0, since
        // onTick checks for equality with age.
        thrustAt = Math.max(1, firstFire - THRUST_LAG);
        // The shed window stays at least four ticks past the second hit and is capped one tick
        // short of the duration.
        wakeEnd = Math.min(duration - 1, Math.max(secondHit + 4, beat(WAKE_NOMINAL)));
    }

    /** The authored beat {@code nominal} on the {@link #NOMINAL}-tick clock, scaled to this cast's duration. */
    private int beat(int nominal) {
        // The product nominal * duration is an int, divided as a float and then rounded. The floor
        // of 1 keeps every beat off tick 0. For example, beat(12) at duration 20 is round(5.22) =
        // 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /** The largest extent of the box. */
    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    /** The caster's drawn box, or a fixed box around the source if there is no caster entity. */
    private AABB hitbox() {
        Entity user = userEntity();
        return user != null ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** The caster's posed box this tick, or the hitbox if none is available. */
    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    /** The body box snapshotted this tick, measured on demand before the first tick. */
    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    /** The body's largest extent, guarded at 1 block so a zero-size box cannot collapse the geometry. */
    private double measureReach() {
        double raw = span(body());
        // The floor of 0.001 guards against a degenerate posed box, which would otherwise shrink
        // the cores, lances and ripples to nothing.
        return raw > 0.001 ? raw : 1.0;
    }

    /** Same snapshot-versus-measure split as {@link #body()}. */
    private double reach() {
        // reachNow starts at 0, so any call made before the first tick measures live instead of
        // using the snapshot.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Flat look bearing the darts aim and lay out against. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When looking straight up or down the flat bearing vanishes, so +X is used to keep the
        // cross product and the muzzle layout defined.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** The horizontal side axis of the look bearing. */
    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 muzzle(int side) {
        AABB box = body();
        double out = box.getXsize() * MUZZLE_SPREAD;
        double clear = coreRadius() * 1.4;
        // Side is +1 for right and -1 for left, mirroring the offset across the aim line. The
        // forward clear of 1.4 core radii keeps the core sphere out in front of the mouth.
        return mouth().add(flatSide().scale(out * side)).add(flatAim().scale(clear));
    }

    private float coreRadius() {
        return (float) (reach() * CORE_RADIUS);
    }

    private float lanceRadius() {
        return (float) (reach() * LANCE_RADIUS);
    }

    private double lanceLength() {
        return reach() * LANCE_LENGTH;
    }

    /** The victim's posed box, or its plain box when missed or not posed. */
    private AABB victimBox() {
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Where a ray from {@code from} toward the victim's centre enters its slightly grown box. */
    private Vec3 aimPoint(Vec3 from) {
        AABB v = victimBox();
        // If the ray from the dart never enters the grown box, the target centre is used as the
        // aim point.
        return v.inflate(0.1).clip(from, v.getCenter()).orElse(targetCenter);
    }

    @Override
    protected void onTick() {
        // Body and reach are snapshotted once per tick, so every muzzle, core and lance size
        // computed in this tick agrees.
        bodyNow = measureBody();
        reachNow = measureReach();
        if (age == 1) {
            bodyShape();
            loadSound();
        }
        // Loading runs two ticks past loadEnd. The charge is capped at 1, so those extra ticks
        // only add motes and sound.
        if (age <= loadEnd + 2) { loadAct(); }
        if (age == thrustAt) { thrustSelf(0f); }
        if (age == firstFire) { fire(right, firstHit); }
        if (age == secondFire) { fire(left, secondHit); }
        // Advance runs on every tick. Each dart returns early until it is fired, and on its launch
        // tick, so a dart never moves on the tick it leaves.
        advance(right, firstHit, 0.7f, React.SNAP);
        advance(left, secondHit, 0.95f, React.CRUMPLE);
        if (age > secondHit && age <= wakeEnd && age % 2 == 0) { shedAct(); }
    }

    /** Gather: the cores charge up while motes are drawn into each unfired muzzle. */
    private void loadAct() {
        if (age < thrustAt) {
            gatherSelf(0.75f);
        }
        // The floor of 2 keeps the step finite. The left core fills at 0.8 of this rate, so it is
        // still short of full when loading ends unless the load is long.
        float step = 1f / Math.max(2, loadEnd);
        if (!right.flying) {
            chargeR = Math.min(1f, chargeR + step);
        }
        if (!left.flying) {
            chargeL = Math.min(1f, chargeL + step * 0.8f);
        }
        for (int s = -1; s <= 1; s += 2) {
            // A dart that is in flight or still trailing gets no gather motes at its muzzle.
            if ((s > 0 ? right : left).flying) { continue; }
            Vec3 at = muzzle(s);
            Vec3 out = jitter(1.0);
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            double r = coreRadius() * (3.0 + rnd.nextDouble() * 2.5);
            mote(at.add(out.scale(r)), out.scale(-0.055 - rnd.nextDouble() * 0.035),
                    9 + rnd.nextInt(5), 0.042f * scale,
                    s > 0 ? VIOLET : TEAL, WHITE, 0f, 0.95f);
        }
        if (age % 4 == 0) {
            sound(muzzle(1), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.85f);
        }
    }

    private void loadSound() {
        Vec3 at = mouth();
        sound(at, SoundEvents.ENDER_DRAGON_GROWL, 0.35f, 1.45f);
        sound(at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.45f, 1.7f);
    }

    /** Launch: the dart leaves its muzzle heading for the victim, with a burst of motes and sound. */
    private void fire(Dart p, int hitTick) {
        p.flying = true;
        p.firedAt = age;
        p.from = muzzle(p.side);
        p.pos = p.from;
        p.prev = p.pos;
        Vec3 aim = aimPoint(p.pos).subtract(p.pos);
        p.along = aim.lengthSqr() > 1e-6 ? aim.normalize() : flatAim();
        p.lane.add(0, p.pos);
        // Zeroing the charge hides that core in drawCore, because of its 0.04 threshold. The core
        // stays hidden because loadAct stops charging once the dart is flying.
        if (p.side > 0) { chargeR = 0f; } else { chargeL = 0f; }
        Vec3 at = p.pos;
        sound(at, SoundEvents.WIND_CHARGE_THROW, 0.8f, p.side > 0 ? 1.35f : 1.15f);
        sound(at, SoundEvents.SHULKER_SHOOT, 0.55f, p.side > 0 ? 1.55f : 1.3f);
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.45f, p.side > 0 ? 1.9f : 1.6f);
        for (int i = 0; i < 9; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(p.along.scale(0.5));
            out = out.lengthSqr() > 1e-6 ? out.normalize() : p.along;
            mote(at, out.scale(0.07 + rnd.nextDouble() * 0.09), 8 + rnd.nextInt(6), 0.045f * scale,
                    WHITE, p.side > 0 ? VIOLET : TEAL, 0f, 0.92f);
        }
        traumaNear(0.08f, 20d);
    }

    /**
     * The drawn path: the tip lerps from the muzzle to the victim over the flight, recomputing the aim point
     * from the live victim each tick. A spent dart's trail is dropped {@link #LANE_TICKS} after its hit.
     */
    private void advance(Dart p, int hitTick, float power, React how) {
        // On the launch tick the lane already holds the muzzle point, so skipping keeps from
        // storing it twice.
        if (!p.flying || age == p.firedAt) { return; }
        if (!p.spent) {
            p.prev = p.pos;
            // The fraction t is measured against the launch point, while the end point comes from
            // aimPoint(p.from) each tick, so the path bends toward a moving victim. At t = 1 the
            // tip sits on the victim's grown box.
            float t = clamp01((age - p.firedAt) / (float) Math.max(1, hitTick - p.firedAt));
            p.pos = p.from.lerp(aimPoint(p.from), t);
            Vec3 step = p.pos.subtract(p.prev);
            if (step.lengthSqr() > 1e-8) { p.along = step.normalize(); }
            p.lane.add(0, p.pos);
            // The lane is newest-first and trimmed from the end, so only the last LANE_POINTS tip
            // positions are kept.
            while (p.lane.size() > LANE_POINTS) { p.lane.remove(p.lane.size() - 1); }
            // The check uses >= so a dart whose hit tick has already passed still strikes once on
            // its first advance.
            if (age >= hitTick) { strike(p, power, how); }
        } else if (age > p.hitAt + LANE_TICKS) {
            p.lane.clear();
            p.flying = false;
        }
    }

    /** Contact: hits the target, shakes the camera, and throws sparks and smoke from the impact. */
    private void strike(Dart p, float power, React how) {
        p.spent = true;
        p.hitAt = age;
        // The hit point is taken from the previous tip position. From there the ray still lies
        // outside the box and can find the entry face.
        p.hitPoint = aimPoint(p.prev);
        p.hitAlong = p.along;
        strikeTarget(power, how);
        traumaNear(0.2f + 0.22f * power, 26d);
        Vec3 at = p.hitPoint;
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, p.side > 0 ? 1.25f : 1f);
        sound(at, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.55f, p.side > 0 ? 1.45f : 1.2f);
        sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, p.side > 0 ? 1.6f : 1.3f);
        // For power 0.7 this gives (int) 22.4 = 22 sparks, and for power 0.95 it gives 25.
        int sparks = (int) (14f + 12f * power);
        for (int i = 0; i < sparks; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35))
                    .subtract(p.hitAlong.scale(0.22));
            out = out.lengthSqr() > 1e-6 ? out.normalize() : UP;
            mote(onTargetBody(), out.scale(0.12 + rnd.nextDouble() * 0.24).add(0, 0.08, 0),
                    16 + rnd.nextInt(10), 0.05f * scale,
                    rnd.nextBoolean() ? VIOLET : TEAL, WHITE, 0.015f, 0.945f);
        }
        for (int i = 0; i < 5; i++) {
            puff(at.add(jitter(reach() * 0.14)), p.hitAlong.scale(0.035).add(jitter(0.025)).add(0, 0.02, 0),
                    20 + rnd.nextInt(10), 0.2f, 0.032f, DEEP, 0.26f);
        }
    }

    /** A slow mote falling off the victim after the second hit. */
    private void shedAct() {
        mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.014)),
                18 + rnd.nextInt(8), 0.032f * scale, TEAL, INDIGO, SHED_GRAVITY, SHED_DRAG);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) { return; }
        drawCore(buffer, cam, camLeft, camUp, t, 1, chargeR, VIOLET);
        drawCore(buffer, cam, camLeft, camUp, t, -1, chargeL, TEAL);
        drawDart(buffer, cam, camLeft, camUp, t, right, VIOLET);
        drawDart(buffer, cam, camLeft, camUp, t, left, TEAL);
        drawRipple(buffer, cam, camLeft, camUp, t, right, VIOLET);
        drawRipple(buffer, cam, camLeft, camUp, t, left, TEAL);
    }

    /** The charging core: a sphere growing with the charge, with a ring and a star around it. */
    private void drawCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          float t, int side, float charge, int tint) {
        // The core is hidden below a small charge, so a just-fired or barely charged core draws
        // nothing.
        if (charge <= 0.04f || dying) { return; }
        Vec3 at = muzzle(side);
        float r = coreRadius() * (0.45f + 0.55f * charge);
        float a = charge * fade;
        Vec3 axis = flatAim();
        FxGeometry.sphereBand(buffer, cam, at, axis, r, -HALF_PI, HALF_PI,
                3, 10, tint, WHITE, 0.32f * a, 0.62f * a);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
                r * (1.9f - 0.7f * charge), r * 0.22f,
                tint, 0.45f * a, 18);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                r * 1.5f, r * 0.30f, 4, WHITE, tint, 0.34f * a, t * 0.3f);
    }

    /** The flying dart as a tapered lance, plus its trailing ribbon. */
    private void drawDart(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, Dart p,
                          int tint) {
        if (!p.flying || p.lane.isEmpty()) { return; }
        float a = fade;
        if (!p.spent && p.pos != null) {
            // The tip is interpolated between ticks with the partial tick t - age, clamped so it
            // never overshoots pos.
            Vec3 tip = p.prev.lerp(p.pos, clamp01(t - age));
            double len = lanceLength();
            Vec3 along = p.along;
            Vec3 shoulder = tip.subtract(along.scale(len * LANCE_POINT));
            Vec3 tail = tip.subtract(along.scale(len));
            float r = lanceRadius();
            // A tapered shaft widening up to the shoulder, then a thin point ahead of it.
            FxGeometry.cylinder(buffer, cam, tail, shoulder, r * 0.2f, r, 10,
                    DEEP, tint, 0.25f * a, 0.7f * a);
            FxGeometry.cylinder(buffer, cam, shoulder, tip, r, r * 0.06f, 10,
                    tint, WHITE, 0.8f * a, 0.95f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, tail, tip, r * 0.32f, WHITE, 0.6f * a);
            // A collar ring sliding from tip to tail, fading as it goes.
            double crawl = (t * 0.22) % 1.0;
            Vec3 collar = tip.subtract(along.scale(len * crawl));
            FxGeometry.ringDir(buffer, cam, collar.x, collar.y, collar.z, along,
                    r * (1.5f + 1.2f * (float) crawl), r * 0.24f * (1f - (float) crawl) + 0.008f,
                    TEAL, 0.48f * (1f - (float) crawl) * a, 16);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                    r * 2.2f, r * 0.45f, 4, WHITE, tint, 0.38f * a, t * 0.55f);
        }
        // The trail ribbon, fading out over LANE_TICKS once the dart is spent.
        if (p.lane.size() >= 2) {
            // The ribbon's alpha and width both drop linearly to 0 over LANE_TICKS after the hit,
            // matching the tick at which advance clears the lane.
            float lane = p.spent ? 1f - clamp01((t - p.hitAt) / LANE_TICKS) : 1f;
            if (lane > 0.02f) {
                Vec3[] pts = new Vec3[p.lane.size()];
                for (int i = 0; i < pts.length; i++) {
                    // The lane is reversed here, so the ribbon receives its points oldest-first,
                    // ending at the tip.
                    pts[i] = p.lane.get(pts.length - 1 - i);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                        lanceRadius() * 0.3f, lanceRadius() * 1.1f * lane,
                        INDIGO, tint, 0.1f * lane * a, 0.46f * lane * a);
            }
        }
    }

    /** The hit ripple: rings, a disc and a dome spreading out from the impact over the ripple ticks. */
    private void drawRipple(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                            float t, Dart p, int tint) {
        if (p.hitAt < 0 || p.hitPoint == null || missed) { return; }
        float since = t - p.hitAt;
        // A ripple exists only for RIPPLE_TICKS after its hit, and drawShade uses the same window.
        if (since < 0f || since >= RIPPLE_TICKS) { return; }
        float k = since / RIPPLE_TICKS;
        float a = (1f - k) * fade;
        double r = reach();
        // The ripple is set slightly back along the dart's heading, at 0.04 of reach, so it sits
        // just outside the struck face.
        Vec3 at = p.hitPoint.subtract(p.hitAlong.scale(r * 0.04));
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, p.hitAlong,
                (float) (r * (0.1 + 0.55 * k)), (float) (r * 0.055 * (1f - k) + 0.008),
                tint, 0.6f * a, RIPPLE_SIDES);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, p.hitAlong,
                (float) (r * (0.05 + 0.3 * k)), (float) (r * 0.035 * (1f - k) + 0.006),
                WHITE, 0.4f * a, RIPPLE_SIDES);
        FxGeometry.disc(buffer, cam, at, p.hitAlong, (float) (r * (0.08 + 0.16 * k)), 14,
                WHITE, tint, 0.42f * a, 0f);
        FxGeometry.sphereBand(buffer, cam, at, p.hitAlong, (float) (r * (0.07 + 0.14 * k)),
                -HALF_PI, HALF_PI, 2, 10, tint, WHITE, 0.22f * a, 0.44f * a);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                (float) (r * 0.22 * (0.7f + k)), (float) (r * 0.05),
                4, WHITE, tint, 0.36f * a, t * 0.18f);
    }

    /** A dark disc behind each fresh impact. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) { return; }
        drawShade(fog, cam, t, right);
        drawShade(fog, cam, t, left);
    }

    private void drawShade(VertexConsumer fog, Vec3 cam, float t, Dart p) {
        if (p.hitAt < 0 || p.hitPoint == null || missed) { return; }
        float since = t - p.hitAt;
        if (since < 0f || since >= RIPPLE_TICKS) { return; }
        float k = since / RIPPLE_TICKS;
        float a = (1f - k) * 0.45f * fade;
        double r = reach();
        FxGeometry.disc(fog, cam, p.hitPoint.subtract(p.hitAlong.scale(r * 0.02)), p.hitAlong,
                (float) (r * (0.12 + 0.22 * k)), 12, DEEP, INDIGO, a, 0f);
    }

}
