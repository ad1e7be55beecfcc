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
 * A breath-to-whirlwind move: the user draws wind in at the throat, throws it as a braided rope,
 * and a funnel stands under the target, lifts it, strikes it and then collapses, shedding its
 * grit as it falls. If the cast missed, nothing is lifted.
 */
final class TwisterFx extends AbstractMoveFx {

    // Palette — pale breath to dark storm.
    private static final int WHITE = 0xFFEAFBFF, TEAL = 0xFF3FE0D0, VIOLET = 0xFF9B5CFF, INDIGO = 0xFF4B2BB0,
        DEEP = 0xFF1B1447, GRIT = 0xFF8A7F6E, GRIT_DARK = 0xFF4A4238;

    private static final int NOMINAL = 54;
    private static final int BREATH_END = 12;     // gathering
    private static final int THROW = 14;          // the wind is thrown
    private static final int TOUCH = 21;          // the funnel stands and lifts the target
    private static final int LAND = 28;           // the strike
    private static final int COLLAPSE = 38;       // lets go — and drops
    private static final int SETTLE = 48;

    /** How many ticks before the throw the user's shove starts. */
    private static final int THRUST_LAG = 4;
    private static final int LIFT_TICKS = 16;

    private static final int STRANDS = 7;
    private static final int STRAND_STEPS = 12;
    private static final int ROPE_STRANDS = 3;
    private static final int ROPE_STEPS = 14;
    private static final double COLUMN_TURNS = 1.35;
    private static final double SPIN_RATE = 0.3;   // rad/tick
    private static final double WALL_CURVE = 1.6;
    private static final int HOOPS = 4;
    private static final int RING_ARCS = 16;
    private static final int GRITS = 26;

    private static final double BED_LIFT = 0.05;   // grit/floor sit just off the stones

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A dark-grit chip the vortex drags up its wall, then sheds on the fall. */
    private static final class Grit {
        double angle;    // starting angle, rad
        double radius;   // scale of the funnel wall it hugs (1 = the base profile)
        double height;   // 0..1 up the column
        double rise;     // 0..1 units climbed per tick
        double size;     // chip scale
        Vec3 last;       // position last tick, used for the chip's drop velocity
    }

    private final List<Grit> grits = new ArrayList<>();

    private final int breathEnd;
    private final int throwTick;
    private final int touchTick;
    private final int landTick;
    private final int collapseTick;
    private final int settleTick;

    // Per-tick measures.
    private double reachNow;     // reach measured this tick
    private Vec3 foot;           // ground under the target (lazy; null until first tick)
    private Vec3 planted;        // ground under the target when the funnel stood — null until stood
    private double[] wallFloor;  // ground height at each baked column angle
    private Vec3[] floorRing;    // the stamped ring laid on the ground, sampled to it
    private double ringR;        // its radius out from the base
    private double columnHeight; // how far the funnel reaches up the target
    private double columnTop;    // the wide cap's radius
    private double columnFoot;   // the tapered base's radius
    private float wind;   // breath visible at the throat
    private float rope;   // the wind thrown — 0 at the throat → 1 reaching the column
    private float stand;  // the funnel is up
    private float hit;    // the knockout blast

    private boolean drawn, thrown, shoved, stood, struck, released;

    TwisterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        // Each beat scales its nominal tick from a 54-tick cast to the actual duration, then is
        // forced at least a few ticks past the one before, so the acts stay in order even for very
        // short casts. With duration 27, TOUCH 21 scales to 11 (10.5 rounds up), but touchTick is
        // at least throwTick + 3.
        this.breathEnd = Math.max(3, beat(BREATH_END));
        this.throwTick = Math.max(breathEnd + 1, beat(THROW));
        this.touchTick = Math.max(throwTick + 3, beat(TOUCH));
        this.landTick = Math.max(touchTick + 2, beat(LAND));
        this.collapseTick = Math.max(landTick + 4, beat(COLLAPSE));
        // The settle beat is capped at the duration, yet it still stays at least three ticks after
        // the collapse, so on short casts it can fall past the end.
        this.settleTick = Math.max(collapseTick + 3, Math.min(duration, beat(SETTLE)));

        buildGrit();
    }

    private int beat(int nominal) {
        // The float cast keeps the ratio from truncating. For example, 28 * 30 / 54 gives about
        // 15.56, which rounds to 16. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private void buildGrit() {
        for (int g = 0; g < GRITS; g++) {
            Grit grit = new Grit();
            grit.angle = rnd.nextDouble() * Math.PI * 2;
            grit.radius = 0.55 + rnd.nextDouble() * 0.5;
            grit.height = rnd.nextDouble() * 0.4;
            grit.rise = 0.03 + rnd.nextDouble() * 0.045;
            grit.size = 0.5 + rnd.nextDouble() * 0.8;
            grits.add(grit);
        }
    }

    /** The user's posed size (largest extent), falling back to half the target's height. */
    private double measureReach() {
        AABB posed = posedUserBox();
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    /** The reach measured this tick, or a fresh measure before the first tick. */
    private double reach() {
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** The target's posed box, falling back to its hitbox. */
    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Half-width of the target's standing body — what the wall wraps around. */
    private double victimHalf() {
        AABB box = victimBox();
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private Vec3 measureFoot() {
        return groundAt(targetCenter.x, targetCenter.z);
    }

    /** Wherever the vortex stands: the planted spot once stood, otherwise the foot under the target. */
    private Vec3 base() {
        if (planted != null) return planted;
        return foot != null ? foot : measureFoot();
    }

    /**
     * Terrain height beneath a baked column angle, so wall points don't sink into sloped ground.
     * Falls back to the base height until the column is planted.
     */
    private double wallFloorAt(double angle) {
        if (wallFloor == null) return base().y;
        double turn = angle / (Math.PI * 2);
        // The angle is folded into one turn, from 0 up to but not including 1, before slotting, so
        // negative angles and angles over 2π map onto the same 16 samples. The clamp only absorbs
        // the rounding edge at a full turn.
        int slot = (int) Math.floor((turn - Math.floor(turn)) * 16);
        return wallFloor[Math.max(0, Math.min(15, slot))];
    }

    /** Wall radius at a fractional height — base column profile, before any per-grit scale. Narrow foot, wide cap. */
    private double wallAt(double h) {
        // The exponent above 1 keeps the wall narrow low down and flares it near the top. Heights
        // outside 0..1 are clamped, so they sit on the foot or cap radius.
        return columnFoot + (columnTop - columnFoot) * Math.pow(clamp01((float) h), WALL_CURVE);
    }

    /** A point on the funnel's surface at {@code angle} and fractional {@code h} up the body. */
    private Vec3 wallPoint(double angle, double h) {
        return wallPoint(angle, h, 1.0);
    }

    private Vec3 wallPoint(double angle, double h, double of) {
        double r = wallAt(h) * of;
        Vec3 at = base().add(Math.cos(angle) * r, columnHeight * h, Math.sin(angle) * r);
        double floorHere = wallFloorAt(angle) + BED_LIFT;
        // Points are only pushed up to the sampled ground plus BED_LIFT, never down. Above-ground
        // points keep their computed height.
        return at.y < floorHere ? new Vec3(at.x, floorHere, at.z) : at;
    }

    /** A point on one wind strand of the rope. {@code k} runs 0 at the throat to 1 at the standing column. */
    private Vec3 ropePoint(int strand, double k, double time) {
        Vec3 from = mouth();
        Vec3 to = base().add(0, columnHeight * 0.25, 0);
        Vec3 span = to.subtract(from);
        // If the throat and column coincide, the aim direction stands in so the frame below still
        // has an axis.
        Vec3 ax = span.lengthSqr() > 1.0E-6 ? span.normalize() : dir;
        Vec3 u = ax.cross(UP);
        // An axis pointing straight up or down has no cross product with UP, so a fixed horizontal
        // vector is used instead.
        u = u.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = u.cross(ax).normalize();
        // The braid narrows toward the column, reaching 45% of its throat radius at k = 1. The
        // extra 4π of twist over the span gives two full wraps.
        double r = reach() * 0.24 * (1.0 - k * 0.55);
        double a = time * SPIN_RATE + k * Math.PI * 4 + strand * (Math.PI * 2 / ROPE_STRANDS);
        return from.add(span.scale(k)).add(u.scale(Math.cos(a) * r)).add(v.scale(Math.sin(a) * r));
    }

    @Override
    protected void onTick() {
        // Reach is measured once per tick, and reach() reuses that value. Before the first tick it
        // falls back to a fresh measure.
        reachNow = measureReach();
        hit *= 0.88f;
        // The column must be re-measured before any act, because standAct plants using columnFoot,
        // and every wall point depends on these sizes.
        measureColumn();

        // One shove, a few ticks before the throw.
        if (!shoved && age >= throwTick - THRUST_LAG) { shoved = true; thrustSelf(0f); }
        if (age <= breathEnd) breathAct();
        if (age > breathEnd && age < touchTick) throwAct();
        // Stand, land and collapse fire only on their exact tick, so each one-shot act relies on
        // age hitting that value. The constructor gaps guarantee these ticks are distinct and
        // ordered.
        if (age == touchTick) standAct();
        if (age > touchTick && age <= collapseTick) spinAct();
        if (age == landTick) landAct();
        if (age == collapseTick) collapseAct();
        if (age > collapseTick) fallAct();

        advanceGrit();
    }

    private void measureColumn() {
        // Follow the target's foot until the column is planted; then the spot stands.
        if (planted == null) foot = measureFoot();
        AABB box = victimBox();
        // The column is at least twice the target's height, or one and a half times the user's
        // reach if that is larger.
        columnHeight = Math.max(reach() * 1.5, box.getYsize() * 2.0);
        columnTop = Math.max(reach() * 0.55, victimHalf() * 1.9);
        columnFoot = columnTop * 0.34;
    }

    private void breathAct() {
        // The breath fills linearly and reaches full strength by breathEnd. The max guard keeps
        // the divisor at least 1.
        wind = Math.min(1f, wind + 1f / Math.max(1, breathEnd));
        if (!shoved) gatherSelf(0.55f);
        if (!drawn) {
            drawn = true;
            sound(mouth(), SoundEvents.ENDER_DRAGON_GROWL, 0.55f, 0.7f);
            sound(mouth(), SoundEvents.BREEZE_INHALE, 0.6f, 0.8f);
        }

        Vec3 throat = mouth();

        // Wind drawn in from outside toward the throat.
        for (int i = 0; i < 3; i++) {
            Vec3 in = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(throat.add(in.scale(reach() * (0.35 + rnd.nextDouble() * 0.5))), in.scale(-0.07 - rnd.nextDouble() * 0.04),
                9 + rnd.nextInt(5), 0.045f * scale, rnd.nextBoolean() ? TEAL : VIOLET, WHITE, 0f, 0.94f);
        }

        // Dust pulled off the ground around the user toward the throat.
        Vec3 ground = casterGround();
        if ((age & 1) == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = reach() * (0.5 + rnd.nextDouble() * 0.6);
            Vec3 at = groundAt(ground.x + Math.cos(a) * r, ground.z + Math.sin(a) * r);
            Vec3 toward = throat.subtract(at);
            // Dust that spawns at the throat itself has no direction to pull, so it gets a random
            // drift instead.
            Vec3 pull = toward.lengthSqr() > 1.0E-6 ? toward.normalize().scale(0.05) : jitter(0.03);
            puff(at.add(0, 0.05, 0), pull.add(0, 0.04, 0), 20 + rnd.nextInt(10),
                0.22f, 0.035f, GRIT_DARK, 0.28f, 0.0016f, 0.93f);
        }

        if ((age % 3) == 0) sound(throat, SoundEvents.WIND_CHARGE_THROW, 0.22f, 0.7f + wind * 0.55f);
    }

    private void throwAct() {
        wind = Math.max(0f, wind - 0.08f);
        // The throw act starts the tick after breathEnd, but the rope only launches at throwTick.
        // Until then this act only lets the breath fade.
        if (!thrown && age >= throwTick) {
            thrown = true;
            sound(mouth(), SoundEvents.ENDER_DRAGON_FLAP, 0.8f, 0.6f);
            sound(mouth(), SoundEvents.BREEZE_SHOOT, 0.75f, 0.65f);
            sound(mouth(), SoundEvents.WIND_CHARGE_THROW, 0.6f, 0.8f);
        }
        if (!thrown) return;

        // The rope grows from 0 at throwTick to 1 at touchTick. standAct then pins it to 1.
        rope = clamp01((float) (age - throwTick) / Math.max(1, touchTick - throwTick));

        // The leading end of the first strand.
        Vec3 head = ropePoint(0, rope, age);
        for (int i = 0; i < 2; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(head.add(out.scale(reach() * 0.14)), out.scale(0.05).add(dir.scale(0.06)),
                8 + rnd.nextInt(5), 0.05f * scale, rnd.nextBoolean() ? WHITE : TEAL, VIOLET, 0f, 0.93f);
        }
        if ((age & 1) == 0) sound(head, SoundEvents.BREEZE_IDLE_AIR, 0.26f, 0.9f + rope * 0.55f);
    }

    private void standAct() {
        rope = 1f;
        stood = true;
        stand = 0.2f;
        plant();
        // The floor ring must be placed after plant(), because base() only returns the fixed spot
        // once planted is set.
        placeFloorRing();

        sound(base(), SoundEvents.BREEZE_WHIRL, 0.85f, 0.65f);
        sound(base(), SoundEvents.BREEZE_JUMP, 0.6f, 0.75f);
        sound(base(), SoundEvents.GRAVEL_BREAK, 0.5f, 0.7f);

        // Lift the target unless the cast missed.
        if (!missed) liftTarget(LIFT_TICKS);

        Vec3 f = base();
        for (int i = 0; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = columnFoot * (0.7 + rnd.nextDouble() * 0.8);
            Vec3 at = groundAt(f.x + Math.cos(a) * r, f.z + Math.sin(a) * r);
            // The velocity is tangent to the circle at angle a, so the dust swirls around the foot
            // rather than outward.
            puff(at.add(0, 0.05, 0), new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.09).add(0, 0.07, 0),
                24 + rnd.nextInt(12), 0.30f, 0.045f, GRIT_DARK, 0.32f, 0.0016f, 0.93f);
        }
    }

    private void spinAct() {
        stand = Math.min(1f, stand + 0.14f);
        pressTarget(0.4f);

        if ((age % 3) == 0) sound(base(), SoundEvents.BREEZE_IDLE_AIR, 0.34f, 0.65f + stand * 0.35f);
        if ((age & 3) == 0) sound(base(), SoundEvents.SAND_BREAK, 0.22f, 0.8f + rnd.nextFloat() * 0.5f);

        // Motes lifted out of the wall and climbing it.
        for (int i = 0; i < 2; i++) {
            double h = rnd.nextDouble();
            Vec3 at = wallPoint(age * SPIN_RATE + rnd.nextDouble() * Math.PI * 2, h);
            mote(at, new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                10 + rnd.nextInt(6), 0.05f * scale, rnd.nextBoolean() ? TEAL : WHITE, VIOLET, 0f, 0.95f);
        }
    }

    private void landAct() {
        hit = 1f;
        struck = true;
        strikeTarget(0.95f, AbstractMoveFx.React.SPIN);
        traumaNear(0.45f, 26);

        sound(targetCenter, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.8f, 1.15f);
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.65f, 0.75f);
        sound(base(), SoundEvents.WIND_CHARGE_BURST.value(), 0.7f, 0.9f);

        for (int i = 0; i < 22; i++) {
            Vec3 on = onTargetBody();
            Vec3 out = on.subtract(targetCenter);
            Vec3 whip = out.lengthSqr() > 1.0E-6
                ? new Vec3(-out.z, 0, out.x).normalize().scale(0.14) : jitter(0.08);
            mote(on, whip.add(0, 0.05, 0).add(jitter(0.04)), 12 + rnd.nextInt(8),
                0.055f * scale, rnd.nextBoolean() ? WHITE : TEAL, VIOLET, 0f, 0.94f);
        }
    }

    private void collapseAct() {
        released = true;
        // The slam only follows a strike that actually landed.
        if (struck) slamTarget();

        sound(base(), SoundEvents.BREEZE_DEATH, 0.6f, 0.85f);
        sound(base(), SoundEvents.GRAVEL_BREAK, 0.55f, 0.65f);
        sound(base(), SoundEvents.SAND_BREAK, 0.45f, 0.8f);

        for (Grit g : grits) {
            // Each chip bursts from the same wall position the render drew it at. Its velocity is
            // the last tick's step along the wall, so the grit flies off the way it was moving.
            Vec3 at = wallPoint(g.angle + age * SPIN_RATE, g.height, g.radius);
            Vec3 vel = g.last != null ? at.subtract(g.last) : jitter(0.05);
            puff(at, vel.add(0, 0.03, 0), 30 + rnd.nextInt(16), (float) (0.16 * g.size),
                0.02f, GRIT_DARK, 0.34f, 0.0022f, 0.94f);
        }
        // The chips are emptied here so that the render and advanceGrit have nothing left to draw
        // or move after the fall.
        grits.clear();
    }

    private void fallAct() {
        stand = Math.max(0f, stand - 0.1f);
        rope = Math.max(0f, rope - 0.12f);
        // The fade still runs after the settle tick, but the sound and dust stop there.
        if (age > settleTick) return;

        if ((age % 3) == 0) sound(base(), SoundEvents.BREEZE_IDLE_AIR, 0.2f, 1.2f + (age - collapseTick) * 0.05f);
        if ((age & 1) == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Dust lands from the foot radius out to 2.4 times it, drifting outward from the base.
            double r = columnFoot * (1.0 + rnd.nextDouble() * 1.4);
            Vec3 at = groundAt(base().x + Math.cos(a) * r, base().z + Math.sin(a) * r);
            puff(at.add(0, 0.05, 0), new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.04).add(0, 0.02, 0),
                26 + rnd.nextInt(12), 0.26f, 0.04f, GRIT_DARK, 0.26f, 0.0014f, 0.94f);
        }
    }

    /** Drags the grit chips up the funnel and records each one's position for its drop velocity on the fall. */
    private void advanceGrit() {
        // Chips only climb while the funnel stands. Before the stand, the wall geometry has no
        // planted base.
        if (released || !stood) return;

        for (Grit g : grits) {
            g.last = wallPoint(g.angle + age * SPIN_RATE, g.height, g.radius);
            // The climb is capped at the cap height of 1. Chips that arrive there ride the rim
            // until release.
            g.height = Math.min(1.0, g.height + g.rise);
        }
    }

    /** Fixes the column's base under the target and samples the ground height around its foot. */
    private void plant() {
        planted = measureFoot();
        wallFloor = new double[16];
        for (int j = 0; j < 16; j++) {
            // Samples are taken at the slot centres, the half-step, to match the floor() slotting
            // in wallFloorAt.
            double a = (Math.PI * 2 / 16) * (j + 0.5);
            wallFloor[j] = groundAt(planted.x + Math.cos(a) * columnFoot,
                planted.z + Math.sin(a) * columnFoot).y;
        }
    }

    /** The stamped ring laid on the ground itself, each point sampled to the terrain beneath it. */
    private void placeFloorRing() {
        Vec3 centre = base();
        ringR = columnFoot * 1.5;
        floorRing = new Vec3[16];
        for (int i = 0; i < 16; i++) {
            double a = (Math.PI * 2 / 16) * (i + 0.5);
            floorRing[i] = groundAt(centre.x + Math.cos(a) * ringR, centre.z + Math.sin(a) * ringR);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (fade <= 0.03f) return;
        drawBreath(buffer, cam, left, up, time);
        drawRope(buffer, cam, left, up, time);
        drawColumn(buffer, cam, left, up, time);
        drawFloor(buffer, cam, time);
        drawHit(buffer, cam, left, up, time);
    }

    /** The visible breath at the throat — a puff and a pressure ring along the aim. */
    private void drawBreath(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (wind <= 0.04f) return;

        Vec3 at = mouth();
        float r = (float) (reach() * 0.16) * wind;
        FxGeometry.puff(buffer, cam, left, up, at.x, at.y, at.z,
            r * 1.6f, TEAL, DEEP, 0.26f * wind * fade, 12);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir,
            r * 1.9f, r * 0.24f, VIOLET, 0.34f * wind * fade, 16);
    }

    /** The thrown wind — strands braiding from the throat out to the column. */
    private void drawRope(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (rope <= 0.03f || !thrown) return;

        float w = (float) (reach() * 0.035) * rope;
        for (int s = 0; s < ROPE_STRANDS; s++) {
            Vec3 prev = ropePoint(s, 0, time);
            int spans = Math.max(1, Math.round(13f * rope));
            for (int i = 1; i <= spans; i++) {
                double k = rope * i / (double) spans;
                Vec3 next = ropePoint(s, k, time);
                float taper = 0.55f + 0.45f * (float) (1.0 - k);
                FxGeometry.segment(buffer, cam, left, up, prev, next, w * 2.6f * taper, INDIGO, 0.22f * rope * fade);
                // Alternate core tints so the strands read apart.
                FxGeometry.segment(buffer, cam, left, up, prev, next, w * taper, s % 2 == 0 ? TEAL : WHITE, 0.62f * rope * fade);
                prev = next;
            }
        }
    }

    /** The standing funnel — spiralling strands up the wall plus hoops climbing the column. */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (stand <= 0.03f) return;

        // After release, the drawn height shrinks with stand, so the funnel folds down from the
        // top.
        float top = released ? stand : 1f;
        float w = (float) (reach() * 0.045) * stand;

        for (int s = 0; s < STRANDS; s++) {
            double phase = s * (Math.PI * 2 / STRANDS) + time * SPIN_RATE;
            Vec3 prev = null;
            for (int i = 0; i <= STRAND_STEPS; i++) {
                // The strands twist COLUMN_TURNS times around the column from foot to cap, and
                // they turn with time at the same rate as the grit.
                double h = top * i / (double) STRAND_STEPS;
                Vec3 next = wallPoint(phase + h * COLUMN_TURNS * Math.PI * 2, h);
                if (prev != null) {
                    float k = (float) h;
                    FxGeometry.segment(buffer, cam, left, up, prev, next, w * (2.4f - k), INDIGO, 0.18f * stand * fade);
                    FxGeometry.segment(buffer, cam, left, up, prev, next, w * (1.1f - k * 0.4f), s % 2 == 0 ? TEAL : WHITE, 0.55f * stand * fade * (1f - k * 0.35f));
                }
                prev = next;
            }
        }

        // Hoops climbing the column.
        for (int i = 0; i < HOOPS; i++) {
            // The hoops are spaced a quarter of the column apart and wrap from the cap back to the
            // foot. Those above the collapsing top are skipped.
            float h = (time * 0.018f + i / 4f) % 1f;
            if (h > top) continue;
            Vec3 at = base().add(0, columnHeight * h, 0);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP,
                (float) wallAt(h), (float) (wallAt(h) * 0.10), VIOLET, 0.30f * stand * fade * (1f - h * 0.5f), 22);
        }
    }

    /** The stamped ring on the floor, each arc at its own sampled ground height. */
    private void drawFloor(VertexConsumer buffer, Vec3 cam, float time) {
        if (floorRing == null || stand <= 0.03f) return;

        Vec3 centre = base();
        for (int i = 0; i < RING_ARCS; i++) {
            double a0 = (Math.PI * 2 / RING_ARCS) * i;
            double a1 = a0 + (Math.PI * 2 / RING_ARCS);
            // Each arc is drawn at the ground height sampled for its own slice, so the ring
            // follows slopes. It is centred on the base rather than on the sampled point.
            FxGeometry.ringArc(buffer, cam, centre.x, floorRing[i].y + BED_LIFT, centre.z,
                (float) ringR, (float) (ringR * 0.28), a0, a1, TEAL, 0.40f * stand * fade, 2);
        }
    }

    /** The knockout blast — impact rings + star burst at the victim. */
    private void drawHit(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (hit <= 0.04f) return;

        // The blast ring spreads from the victim's half-width to 3.2 times it as hit decays from 1
        // toward 0.
        float r = (float) (victimHalf() * (1.0 + (1f - hit) * 2.2));
        FxGeometry.ringDir(buffer, cam, targetCenter.x, targetCenter.y, targetCenter.z, UP,
            r, r * 0.14f, WHITE, 0.55f * hit * fade, 24);
        FxGeometry.ringDir(buffer, cam, targetCenter.x, targetCenter.y, targetCenter.z, UP,
            r * 0.6f, r * 0.10f, TEAL, 0.45f * hit * fade, 20);
        FxGeometry.starBurst(buffer, cam, left, up, targetCenter.x, targetCenter.y, targetCenter.z,
            r * 0.7f, r * 0.12f, 5, WHITE, VIOLET, 0.35f * hit * fade, time * 0.18f);
    }

    /** The dark storm: grit chips riding the funnel wall up while it stands. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (released || grits.isEmpty() || stand <= 0.03f || fade <= 0.03f) return;

        for (Grit g : grits) {
            double a = g.angle + time * SPIN_RATE;   // tracks the column the eye sees spin
            Vec3 at = wallPoint(a, g.height, g.radius);
            // A point slightly ahead in angle and height gives each shard its facing along the
            // spiral.
            Vec3 lead = wallPoint(a + 0.22, Math.min(1.0, g.height + 0.04), g.radius);
            Vec3 roll = new Vec3(Math.cos(a), 0, Math.sin(a));
            FxGeometry.shard(fog, cam, at, lead,
                (float) (0.09 * g.size * scale), roll, GRIT_DARK, GRIT, 0.62f * stand * fade);
        }
    }
}
