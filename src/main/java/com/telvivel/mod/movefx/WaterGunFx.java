/*
 * Plays a timed water-gun effect: onTick advances the state on each tick, and renderCore and
 * renderDark draw that state at a partial tick t. All phase ticks are rescaled from a nominal
 * 44-tick plan to the real duration. The tank fills first, then pumps launch slugs that advance
 * each tick. A slug that reaches the target becomes a Break and a batch of Wet spots, and both
 * lists are pruned by age. The fields fill, thread, slugs, breaks and wet are written by the tick
 * methods and only read by the draw methods.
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
 * Water gun move effect: a tank fills at the mouth, three pumps send slugs of water down a
 * wandering hose toward the target, and each slug bursts into a splash that leaves wet spots
 * on the ground.
 */
final class WaterGunFx extends AbstractMoveFx {

    private static final int FOAM   = 0xFFF2FCFF;
    private static final int PALE   = 0xFFA8E4FF;
    private static final int WATER  = 0xFF3F9BE8;
    private static final int DEEP   = 0xFF1A5FB4;
    private static final int SPRAY  = 0xFF57707E;
    private static final int SOAK   = 0xFF2B3A44;

    /**
     * Length of the plan that the nominal tick constants refer to; beat maps those ticks onto the
     * real duration.
     */
    private static final int NOMINAL     = 44;
    private static final int FILL_END    = 9;    // charge: tank fills at your mouth
    private static final int[] PUMP_NOMINAL = {10, 17, 24};  // three pumps, each one a bigger slug
    private static final int FLIGHT_NOMINAL = 4;  // ticks a slug takes to reach its aim point
    private static final int THREAD_END  = 30;   // end of the hose phase
    /**
     * Strike strength for each pump, indexed by slug index; the last entry also marks the heavy
     * burst.
     */
    private static final float[] PUMP_POWER = {0.45f, 0.55f, 0.95f};
    private static final float HEAVY_TRAUMA = 0.34f;
    private static final int THREAD_JOINTS = 6;
    private static final int FAN_SIDES   = 18;
    private static final int SPOUTS      = 7;
    /**
     * Lifetime of a break in ticks, used both for pruning in onTick and for the fade fraction in
     * drawBreaks.
     */
    private static final float BREAK_TICKS = 11f;
    /**
     * Roughly pi/2, used as the band limits when drawing the tank and the slug tails.
     */
    private static final float POLE       = 1.5708f;
    private static final int SLUG_SIDES = 9;
    private static final int SLEEVE_SEGS = 10;

    /**
     * Each burst adds five spots, and soak keeps the list at no more than MAX_WET by dropping the
     * oldest.
     */
    private static final int WET_PER_BREAK = 5;
    private static final int MAX_WET       = 18;
    private static final float WET_TICKS    = 34f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * at and prev are the positions on this tick and the last one, blended when drawing; vel is a
     * fixed step per tick; side and lift come from planeOf(axis); phase turns the spray and the
     * spiral.
     */
    private static final class Slug {
        Vec3 at, prev, vel, axis, side, lift;
        float radius;
        double phase;
        int index;
    }

    private static final class Break {
        Vec3 at, axis;
        float radius;
        int born;
    }

    private static final class Wet {
        Vec3 at;
        float radius;
        int born;
    }

    private final List<Slug> slugs = new ArrayList<>();
    private final List<Break> breaks = new ArrayList<>();
    private final List<Wet> wet = new ArrayList<>();

    private final int fillEnd;
    private final int[] pumpAt = new int[PUMP_NOMINAL.length];

    private final int flight;
    private final int threadEnd;

    /**
     * Starts at 1 and is measured again on every tick, so sizes follow the user's current pose.
     */
    private double reach = 1;
    private float fill;
    private float thread; // hose width factor: width = bore * this, tapered along its length.

    /**
     * The max calls keep the phases strictly ordered when the duration is short. With duration 22:
     * fillEnd 5, flight 2, pumps at 7, 9 and 12, and threadEnd max(14, 15) = 15.
     */
    WaterGunFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        fillEnd = Math.max(2, beat(FILL_END));
        flight = Math.max(2, beat(FLIGHT_NOMINAL));
        int prev = fillEnd;
        for (int i = 0; i < PUMP_NOMINAL.length; i++) {
            pumpAt[i] = Math.max(prev + 2, beat(PUMP_NOMINAL[i]));
            prev = pumpAt[i];
        }
        threadEnd = Math.max(prev + flight, beat(THREAD_END));
    }

    private int beat(int nominal) {
        // Rounds nominal * duration / 44 with a floor of 1; a duration of 44 returns nominal
        // unchanged, and beat(9) at duration 22 rounds 4.5 to 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0 ? 0 : (k > 1 ? 1 : k);
    }

    /**
     * Takes the longest side of the posed user box, falling back to the user's drawn box and then
     * to the target box. A side of 1e-3 or less counts as degenerate and yields 1.
     */
    private double measureReach() {
        net.minecraft.world.phys.AABB box = posedUserBox();
        if (box == null) {
            Entity user = userEntity();
            box = user != null ? drawnBox(user) : null;
        }
        if (box == null) {
            double aim = Math.max(targetBox.getYsize(), Math.max(targetBox.getXsize(), targetBox.getZsize()));
            return aim > 1.0E-3 ? aim : 1;
        }
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        return longest > 1.0E-3 ? longest : 1;
    }

    // base thickness, scaled to the user's measured size.
    private double bore() {
        // With reach 1.8 and scale 1 this gives 0.198, the unit for every thickness, offset and
        // mote size below.
        return reach * 0.110 * scale;
    }

    /**
     * Half of the larger of X width and height, ignoring Z; a 0.6 by 1.8 box gives 0.9.
     */
    private double victimHalf() {
        net.minecraft.world.phys.AABB posed = posedTargetBox();
        net.minecraft.world.phys.AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getXsize(), box.getYsize());
        return (span > 1.0E-3 ? span : 1) * 0.5;
    }

    /** Axis-perpendicular plane: {u, v}, both unit length. */
    private static Vec3[] planeOf(Vec3 axis) {
        // A zero axis falls back to UP. The reference switches to the x axis when the axis is
        // nearly vertical, so the cross product never collapses, and v = a x u is perpendicular to
        // both.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? UP : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    @Override
    protected void onTick() {
        reach = measureReach();

        if (age == 1) {
            sound(mouth(), SoundEvents.WATER_AMBIENT, 0.55f, 1.3f);
        }

        // During ticks 1 to fillEnd, fill rises by 1/fillEnd per tick and reaches 1 at fillEnd.
        // The early return skips pumping, drips, slug movement and pruning.
        if (age <= fillEnd) { // --- TANK FILL -----------------------------------------------------
            fill = Math.min(1, fill + 1f / fillEnd);
            // drops drawn in toward the mouth.
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                Vec3 from = mouth().add(dir.scale(bore() * (1.2 + rnd.nextDouble() * 1.6)))
                        .add(out.scale(bore() * (1.4 + rnd.nextDouble() * 1.8)));
                mote(from, from.subtract(mouth()).scale(-0.16),
                        7 + rnd.nextInt(4), (float) (bore() * 0.34), PALE, WATER, 0, 0.94f);
            }
            if (age == fillEnd) {
                sound(mouth(), SoundEvents.BOTTLE_FILL, 0.55f, 0.85f);
            }
            return;
        }

        if (age <= threadEnd) { // --- PUMPS -----------------------------------------------------------
            braceSelf(0.55f);
            // thread starts at 0, so on the first pump-phase tick it jumps to the 0.28 floor.
            // After that it decays by 14% per tick until a pump resets it to 1.
            thread = Math.max(0.28f, thread * 0.86f);
            fill = Math.max(0.30f, fill * 0.92f);
            for (int i = 0; i < pumpAt.length; i++) {
                // Each pump fires only on the tick whose age equals its pumpAt entry.
                if (age == pumpAt[i]) {
                    pump(i);
                }
            }
            // water streaming forward from the mouth along the aim.
            if (age % 2 == 0) {
                Vec3 on = mouth().add(dir.scale(reach * (0.20 + rnd.nextDouble() * 0.50)));
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(on.add(out.scale(bore() * 0.7)), dir.scale(0.16).add(out.scale(0.05)),
                        10 + rnd.nextInt(6), (float) (bore() * 0.32), PALE, WATER, 0.020f, 0.96f);
            }
            if (age == fillEnd + 1) {
                sound(mouth(), SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.45f, 1.2f);
            } else if (age % 5 == 0) {
                sound(mouth(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.26f, 1.25f + rnd.nextFloat() * 0.45f);
            }
        } else { // hose and tank fade out.
            // Past threadEnd there is no floor, so from 0.28 the hose falls under drawThread's
            // 0.04 cutoff after 8 ticks (0.28 * 0.78^8 is about 0.038).
            thread *= 0.78f;
            fill *= 0.86f;
        }

        // water dripping off the target once the first pump has fired.
        if (age > pumpAt[0] && age % 2 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.02, 0).add(jitter(0.01)),
                    18 + rnd.nextInt(10), (float) (bore() * 0.30), PALE, WATER, 0.030f, 0.97f);
        }

        // Moving slugs before pruning lets a break born this tick survive; a break born at tick 20
        // is removed at tick 31.
        advance();
        breaks.removeIf(b -> age - b.born >= BREAK_TICKS);
        wet.removeIf(w -> age - w.born >= WET_TICKS);
    }

    /** Launches a slug from the mouth toward a point near the impact. */
    private void pump(int index) {
        Slug s = new Slug();
        s.index = index;
        // The slug radius is 1.0 bore for pump 0, 1.12 for pump 1 and 1.55 for the last pump.
        s.radius = (float) (bore() * (index == PUMP_NOMINAL.length - 1 ? 1.55 : 1.0 + index * 0.12));
        Vec3 lips = mouth().add(dir.scale(s.radius * 0.8));
        // The aim point is scattered around impactPoint by 7% of reach, so slugs do not all land
        // on one spot.
        Vec3 aim = impactPoint.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(reach * 0.07));
        s.at = lips;
        s.prev = lips;
        // Dividing by flight makes the slug cover the distance to its aim point in flight ticks
        // unless it bursts sooner.
        s.vel = aim.subtract(lips).scale(1.0 / flight);
        // If launch and aim coincide, the aim direction dir is used so the plane stays defined.
        Vec3 axis = s.vel.lengthSqr() > 1.0E-8 ? s.vel.normalize() : dir;
        s.axis = axis;
        Vec3[] plane = planeOf(axis);
        s.side = plane[0];
        s.lift = plane[1];
        s.phase = rnd.nextDouble() * Math.PI * 2;
        slugs.add(s);

        thread = 1f; // hose and tank snap back to full with each pump.
        fill = 1f;

        // Pitch is 1.30 and 1.22 for the first two pumps and 1.05 for the heavy last one.
        sound(mouth(), SoundEvents.BUCKET_EMPTY, 0.7f, index == PUMP_NOMINAL.length - 1 ? 1.05f : 1.30f - index * 0.08f);
        sound(mouth(), SoundEvents.SPLASH_POTION_BREAK, 0.40f, 1.55f - index * 0.15f);
        for (int i = 0; i < 6; i++) { // spit ring around the launch
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(lips.add(out.scale(s.radius * 0.8)), out.scale(0.09 + rnd.nextDouble() * 0.06).subtract(dir.scale(0.04)),
                    9 + rnd.nextInt(6), (float) (bore() * 0.30), FOAM, PALE, 0.024f, 0.95f);
        }
    }

    private void advance() {
        Iterator<Slug> it = slugs.iterator();
        while (it.hasNext()) {
            Slug s = it.next();
            s.prev = s.at;
            s.phase += 0.44;
            s.at = s.at.add(s.vel);
            Vec3 out = s.side.scale(Math.cos(s.phase)).add(s.lift.scale(Math.sin(s.phase)));
            // spray trailing off a helical path around the slug.
            mote(s.at.add(out.scale(s.radius * 0.9)), s.axis.scale(0.10).add(out.scale(0.07)),
                    12 + rnd.nextInt(8), (float) (bore() * 0.32), PALE, WATER, 0.026f, 0.96f);

            // The slug bursts when it is inside the target box inflated by 0.6 radius, or once it
            // has passed impactPoint along dir (positive dot product).
            boolean inside = targetBox.inflate(s.radius * 0.6).contains(s.at);
            boolean past = s.at.subtract(impactPoint).dot(dir) > 0;
            if (!inside && !past) {
                continue;
            }
            burst(s);
            // Removing through the iterator keeps the loop valid while the list shrinks.
            it.remove();
        }
    }

    /** The slug lands: a splash break, a hit on the target, and wet spots on the ground. */
    private void burst(Slug s) {
        boolean heavy = s.index == PUMP_POWER.length - 1;

        Break b = new Break();
        b.at = s.at;
        b.axis = s.axis;
        // The splash is sized to whichever is larger, the slug or the victim. A heavy slug of
        // radius 0.307 gives 0.675, but a victimHalf of 0.9 gives 0.765, so 0.765 wins.
        b.radius = (float) Math.max(s.radius * 2.2, victimHalf() * (heavy ? 0.85 : 0.50));
        b.born = age;
        breaks.add(b);

        // the last pump crumples the target, the others snap it.
        strikeTarget(PUMP_POWER[s.index], heavy ? React.CRUMPLE : React.SNAP);
        pressTarget(heavy ? 0.70f : 0.40f);
        if (heavy) {
            // camera trauma for viewers near the heavy hit.
            traumaNear(HEAVY_TRAUMA, 26);
            sound(b.at, SoundEvents.GENERIC_SPLASH, 0.95f, 1.45f);
            sound(b.at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.80f, 1.20f);
        }

        sound(b.at, SoundEvents.SPLASH_POTION_BREAK, heavy ? 0.70f : 0.50f, 1.2f + rnd.nextFloat() * 0.35f);
        int drops = heavy ? 20 : 10;
        for (int i = 0; i < drops; i++) { // droplets thrown back against the slug's travel.
            // The backward bias plus jitter throws the droplets mostly back toward the shooter;
            // normalize keeps speed set only by the scale that follows.
            Vec3 out = s.axis.scale(-0.45).add(jitter(1.0)).normalize();
            mote(b.at.add(out.scale(s.radius * 0.8)), out.scale(0.12 + rnd.nextDouble() * (heavy ? 0.28 : 0.15)).add(0, 0.06, 0),
                    14 + rnd.nextInt(10), (float) (bore() * 0.36), FOAM, PALE, 0.028f, 0.95f);
        }
        for (int i = 0; i < (heavy ? 6 : 2); i++) { // spray sheets after the impact
            puff(b.at.add(jitter(s.radius * 1.1)), jitter(0.02).add(0, 0.026, 0),
                    20 + rnd.nextInt(10), (float) (s.radius * 1.4), 0.035f, SPRAY, 0.2f);
        }

        soak(b.at, heavy);
    }

    /** Wet spots on the ground around the impact; the oldest are dropped past the cap. */
    private void soak(Vec3 at, boolean heavy) {
        double spread = victimHalf() * (heavy ? 1.7 : 1.0);
        for (int i = 0; i < WET_PER_BREAK; i++) {
            // The check runs before each add and removes index 0, the oldest spot, since spots are
            // appended in time order.
            if (wet.size() >= MAX_WET) {
                wet.remove(0);
            }
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads the points evenly over the disc's area instead of bunching
            // them at the centre.
            double r = spread * Math.sqrt(rnd.nextDouble());
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            Wet w = new Wet();
            w.at = groundAt(x, z);
            w.radius = (float) (spread * (0.28 + rnd.nextDouble() * 0.34));
            w.born = age;
            wet.add(w);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once fade is at or below 0.03; otherwise the tank, hose, slugs and
        // breaks are drawn in that order.
        if (fade <= 0.03f) {
            return;
        }
        drawFill(buffer, cam, camLeft, camUp);
        drawThread(buffer, cam, camLeft, camUp, t);
        drawSlugs(buffer, cam, t);
        drawBreaks(buffer, cam, t);
    }

    /** The tank at your mouth: a water dome that grows with the fill. */
    private void drawFill(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (fill <= 0.03f) {
            return;
        }
        // The dome grows from 0.9 to 1.8 bore as fill goes from 0 to 1, and it is centred one
        // radius ahead of the source.
        float r = (float) (bore() * (0.9 + 0.9 * fill));
        Vec3 at = source.add(dir.scale(r));
        FxGeometry.sphereBand(buffer, cam, at, dir, r, -POLE, POLE, 2, 9, DEEP, WATER, 0.24f * fill * fade, 0.34f * fill * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5f, PALE, WATER, 0.30f * fill * fade, 9);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.15f, r * 0.2f, FOAM, 0.40f * fill * fade, 14);
    }

    /**
     * The hose: a jointed tube from the source to the impact point whose run wanders in slow
     * sine waves and whose width tapers toward the far end.
     */
    private void drawThread(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (thread <= 0.04f) {
            return;
        }
        // The hose runs straight from source to impactPoint in THREAD_JOINTS steps, with f running
        // from 1/6 to 1; the first segment starts at the unshifted source.
        Vec3 ray = impactPoint.subtract(source);
        Vec3 prev = source;
        float w = (float) bore() * thread;
        for (int i = 1; i <= THREAD_JOINTS; i++) {
            float f = i / (float) THREAD_JOINTS;
            // two sine waves make the hose wander sideways, one more lifts it.
            double wander = Math.sin(t * 0.33 + f * 5.4) * 0.28 + Math.sin(t * 0.71 + f * 9.1) * 0.11;
            double lift = Math.cos(t * 0.27 + f * 4.1) * 0.18;
            // aroundAim(0) is the sideways direction for the wander, and the lift is pure
            // vertical; both are scaled by bore so the sway grows with the user.
            Vec3 next = source.add(ray.scale(f))
                    .add(aroundAim(0).scale(wander * bore() * 2.4))
                    .add(0, lift * bore() * 2.0, 0);
            // Width goes from full at the source to 45% at the far end.
            float taper = 1f - f * 0.55f;
            // Three nested strokes at 1.9, 1 and 0.42 times the width give a dark edge, a body and
            // a bright core.
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * 1.9f * taper, DEEP, 0.16f * thread * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * taper, WATER, 0.34f * thread * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * 0.42f * taper, FOAM, 0.55f * thread * fade);
            prev = next;
        }
    }

    private void drawSlugs(VertexConsumer buffer, Vec3 cam, float t) {
        // t minus age, clamped to 0..1, blends each slug from prev toward at so motion stays
        // smooth between ticks.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Slug s : slugs) {
            Vec3 at = s.prev.lerp(s.at, pt);
            float r = s.radius;
            // the slug: a half-sphere at the tail, a body tapering to the nose, and a fainter sleeve around it.
            Vec3 tail = at.subtract(s.axis.scale(r * 0.9));
            Vec3 nose = at.add(s.axis.scale(r * 2.3));
            FxGeometry.sphereBand(buffer, cam, tail, s.axis, r, -POLE, 0, 1, SLUG_SIDES, DEEP, WATER, 0.28f * fade, 0.40f * fade);
            FxGeometry.cylinder(buffer, cam, tail, nose, r, r * 0.12f, SLUG_SIDES, WATER, FOAM, 0.42f * fade, 0.70f * fade);
            FxGeometry.cylinder(buffer, cam, tail.subtract(s.axis.scale(r * 0.2)), nose, r * 1.6f, r * 0.3f, SLUG_SIDES, DEEP, PALE, 0.14f * fade, 0.10f * fade);
            // a spiral around the body, turned by the slug's phase.
            FxGeometry.spiralDir(buffer, cam, tail.x, tail.y, tail.z, s.axis, r * 1.25f, (float) (r * 3.2), 1.6f, (float) s.phase, r * 0.28f, PALE, 0.38f * fade, 10, 1f);
        }
    }

    private void drawBreaks(VertexConsumer buffer, Vec3 cam, float t) {
        for (Break b : breaks) {
            // k runs from 0 to 1 over the break's life; breaks with t before their born tick are
            // skipped.
            float k = clamp01((t - b.born) / BREAK_TICKS);
            if (t < b.born) {
                continue;
            }
            float a = (1f - k) * fade;
            // petals open outward and bend back against the slug's travel.
            float open = (float) Math.sin(Math.min(1f, k * 1.3f) * Math.PI * 0.6);
            // The disc widens from half the break radius to twice it.
            float wide = b.radius * (0.5f + 1.5f * k);
            Vec3 at = b.at.subtract(b.axis.scale(b.radius * 0.16));
            FxGeometry.disc(buffer, cam, at, b.axis, wide, FAN_SIDES, FOAM, PALE, 0.42f * a, 0);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, b.axis, wide, b.radius * 0.18f * (1f - k) + 0.02f, PALE, 0.50f * a, FAN_SIDES);
            Vec3[] plane = planeOf(b.axis);
            int petals = SPOUTS;
            for (int i = 0; i < petals; i++) {
                // The petals are evenly spaced, and the offset from born turns each break's fan
                // differently.
                double ang = (Math.PI * 2 / petals) * i + b.born * 0.27;
                Vec3 out = plane[0].scale(Math.cos(ang)).add(plane[1].scale(Math.sin(ang)));
                Vec3 base = at.add(out.scale(b.radius * 0.55));
                // Tips push outward and back against the slug's travel, both in step with open.
                Vec3 tip = base.add(out.scale(b.radius * 1.2 * open))
                        .subtract(b.axis.scale(b.radius * 0.7 * open));
                FxGeometry.shard(buffer, cam, base, tip, b.radius * 0.24f, WATER, FOAM, 0.70f * a);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn when fade is at or below 0.03 or when no wet spots remain.
        if (fade <= 0.03f || wet.isEmpty()) {
            return;
        }
        for (Wet w : wet) {
            float k = clamp01((t - w.born) / WET_TICKS);
            if (t < w.born) {
                continue;
            }
            // spreads over the first few ticks, lingers, and fades out quadratically.
            float r = w.radius * (0.55f + 0.45f * Math.min(1f, k * 3f));
            // Alpha starts at 0.40 * fade and falls as 1 - k^2; at k = 0.5 it is 0.30 * fade.
            float a = (1f - k * k) * 0.40f * fade;
            // The disc is lifted 0.02 above the ground point.
            FxGeometry.disc(fog, cam, w.at.add(0, 0.02, 0), UP, r, 12, SOAK, SPRAY, a, 0);
        }
    }
}
