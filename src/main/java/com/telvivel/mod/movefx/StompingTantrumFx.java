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
 * Stomping Tantrum: the wielder stamps the ground five times, each blow
 * pressing a dish of earth, then braces and drags a heel while kicking
 * loose earth back. At the plant a stone plate is anchored under the foe,
 * hinged on the side away from the wielder; the foe is knocked down, the
 * plate lifts on the wielder's side, holds, and slams back down flat with
 * a short rebound.
 */
final class StompingTantrumFx extends AbstractMoveFx {
    private static final int EARTH = 0xFF5B462E;       // dish floor, trail and clod face
    private static final int EARTH_DARK = 0xFF231A10;  // dish depth, trail base and clod shadow
    private static final int PLATE_STONE = 0xFF6E6A60; // plate top face
    private static final int PLATE_DARK = 0xFF2B2822;  // plate underside / side shadow
    private static final int DUST = 0xFF8E7B5E;
    private static final int DUST_PALE = 0xFFD9C49C;

    /** Stamp impacts as fractions of duration, 0 → 1. */
    private static final float[] STAMP_P = {0.04f, 0.10f, 0.15f, 0.22f, 0.28f};
    /** Brace ends. */
    private static final float CHARGE_END_P = 0.46f;
    /** The plate is planted under the foe and starts to rise. */
    private static final float PLATE_P = 0.52f;
    /** Ticks the plate takes to reach its full lean … */
    private static final int PLATE_RISE = 5;
    /** … then it holds at full lean until this fraction. */
    private static final float PLATE_HOLD_END_P = 0.58f;
    /** The plate slams flat at this fraction (seat cue). */
    private static final float SEAT_P = 0.72f;
    /** Dust keeps drifting off the dishes until this fraction. */
    private static final float MOVE_END_P = 0.96f;

    /** Peak lean of the plate, in radians; the slam falls from here. */
    private static final float PLATE_TILT = 0.52f;
    /** Rebound after seating, as a fraction of the peak lean. */
    private static final float PLATE_BOUNCE = 0.14f;
    private static final int BOUNCE_TICKS = 3;

    private static final int DISH_PRESS = 4;
    private static final int DISH_SIDES = 14;
    private static final int DISH_COLLAR = 9;
    private static final int MAX_DISHES = 8;

    /** Stone teeth along the plate's lifting edge. */
    private static final int PLATE_TEETH = 5;
    /** Points kept in the heel's drag trail. */
    private static final int BANK_POINTS = 6;
    private static final int MAX_CLODS = 18;
    private static final int CLOD_LIFE = 26;
    private static final double CLOD_GRAVITY = 0.038;

    private static final class Dish {
        Vec3 at;
        double r;
        int born;
        float weight;
        long seed;
    }

    private static final class Clod {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        double yaw;
        double spin;
        float size;
        long seed;
        int age;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final List<Dish> dishes = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();
    private final Deque<Vec3> bank = new ArrayDeque<>();
    private final double groundY;
    private final double hw;
    private final double bodyH;
    private final int[] stampAt = new int[STAMP_P.length];
    private final int chargeEnd;
    private final int plateAt;
    private final int holdEnd;
    private final int seatAt;
    private final int endTick;
    private Vec3 aimFlat;
    private Vec3 lateral;
    private Vec3 plateAnchor;
    /** Which side of the foe the wielder stood on at planting. */
    private int plateSide = 1;
    private int stampsDone;
    private boolean planted;
    private boolean seated;
    private float collar;

    StompingTantrumFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        this.hw = Math.max(0.55, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        int last = 0;
        for (int i = 0; i < STAMP_P.length; i++) {
            // Math.max(last + 1, ...) keeps the stamp ticks strictly increasing, so onTick, which
            // fires at most one stamp per tick, never has two stamps due on the same tick. For
            // duration 40 the stamps fall on ticks 2, 4, 6, 9 and 11.
            last = Math.max(last + 1, at(STAMP_P[i]));
            stampAt[i] = last;
        }
        // Each phase starts at least a fixed gap after the one before, and the Math.min caps keep
        // it inside the duration. When the two disagree, the cap wins. For duration 40: chargeEnd
        // 18, plateAt 21, holdEnd 27 (the rise gap beats 23), seatAt 30 (the hold gap beats 29),
        // endTick 38.
        chargeEnd = Math.min(duration - 8, Math.max(last + 2, at(CHARGE_END_P)));
        plateAt = Math.min(duration - 6, Math.max(chargeEnd + 1, at(PLATE_P)));
        holdEnd = Math.min(duration - 5, Math.max(plateAt + PLATE_RISE + 1, at(PLATE_HOLD_END_P)));
        seatAt = Math.min(duration - 2, Math.max(holdEnd + 3, at(SEAT_P)));
        endTick = Math.min(duration, Math.max(seatAt + 2, at(MOVE_END_P)));
        reaim();
        plateAnchor = new Vec3(targetCenter.x, groundY, targetCenter.z);
    }

    /**
     * Converts a fraction of the duration to a tick, never earlier than tick 1. For example, 0.04
     * of 10 rounds to 0 and becomes 1.
     */
    private int at(float p) {
        return Math.max(1, Math.round(p * duration));
    }

    @Override
    protected void onMissed() {
        // Once the plate is planted its anchor and axes stay fixed. Only before that does a miss
        // re-aim and move the anchor.
        if (!planted) { reaim(); plateAnchor = new Vec3(targetCenter.x, groundY, targetCenter.z); }
    }

    /** Re-point the wielder's broadside axis at the foe until the plate goes up. */
    private void reaim() {
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // If the wielder stands within about 0.001 of the foe horizontally, the direction is
        // undefined, so the x axis is used instead.
        aimFlat = run.lengthSqr() > 1.0e-6 ? run.normalize() : new Vec3(1, 0, 0);
        // The aim direction turned a quarter turn in the horizontal plane, giving the broadside
        // axis the plate's hinge runs along.
        lateral = new Vec3(-aimFlat.z, 0, aimFlat.x);
    }

    private AABB body() {
        // If the wielder is gone, a 1.2-wide box around the source stands in, reaching 1.2 below
        // it and 0.6 above it.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
    }

    private double userHalf() {
        AABB b = body();
        return Math.max(0.35, Math.max(b.getXsize(), b.getZsize()) * 0.5);
    }

    private double userGroundY() {
        return body().minY;
    }

    private Vec3 feet() {
        AABB b = body();
        return new Vec3(b.getCenter().x, userGroundY(), b.getCenter().z);
    }

    private Vec3 above(Vec3 at) {
        // Lifts points that would sink below the foe's ground so dust never starts under the
        // surface.
        return at.y < groundY + 0.03 ? new Vec3(at.x, groundY + 0.03, at.z) : at;
    }

    private Vec3 spread(double m) {
        return new Vec3((rnd.nextDouble() - 0.5) * 2 * m, 0, (rnd.nextDouble() - 0.5) * 2 * m);
    }

    private void press(Vec3 at, double radius, float weight) {
        // Caps the dishes at MAX_DISHES by dropping the oldest. Five stamps plus the two pressed
        // at planting make seven, so a normal run never evicts any.
        if (dishes.size() >= MAX_DISHES) dishes.remove(0);
        Dish d = new Dish();
        d.at = at;
        d.r = radius;
        d.born = age;
        d.weight = weight;
        d.seed = rnd.nextLong();
        dishes.add(d);
    }

    private float pressed(Dish d, float t) {
        // Press depth ramps 0 → 1 over DISH_PRESS ticks from birth. It is fed the partial tick, so
        // the dish sinks smoothly between ticks.
        return Math.min(1f, Math.max(0f, (t - d.born) / (float) DISH_PRESS));
    }

    private double lip(Dish d, int i) {
        // Lip height runs from 0.10 to 0.23 of the radius. The seed fixes it per dish, so the
        // ragged outline stays the same from frame to frame.
        return d.r * (0.10 + 0.13 * Math.abs(Math.sin(i * 2.7 + d.seed * 1.0e-9)));
    }

    /** One stamp's footprint: a pressed dish plus a ring of dust and thrown motes. */
    private void stamp(Vec3 at, double radius, float weight) {
        press(at, radius, weight);
        int grit = 6 + Math.round(weight * 10f);
        for (int i = 0; i < grit; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(at.add(out.scale(radius * 0.8)).add(0, 0.06, 0),
                    out.scale(0.05 + rnd.nextDouble() * 0.06 * weight).add(0, 0.02, 0),
                    18 + rnd.nextInt(12), 0.22f + weight * 0.14f, 0.045f, DUST, 0.24f + weight * 0.12f);
        }
        for (int i = 0; i < 4 + Math.round(weight * 5f); i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(out.scale(radius * 0.6)).add(0, 0.08, 0),
                    out.scale(0.07 + rnd.nextDouble() * 0.09).add(0, 0.11 + rnd.nextDouble() * 0.10, 0),
                    14 + rnd.nextInt(10), 0.045f, DUST_PALE, DUST, 0.03f, 0.96f);
        }
    }

    /**
     * Plate geometry: the plate is hinged along its edge on the far side
     * of the foe from the wielder; lying flat it covers the foe, and
     * leaning lifts the edge on the wielder's side.
     */
    private Vec3 hingeMid() {
        // The hinge sits one half-width past the anchor on the side away from the wielder. The
        // plate spans twice that toward the wielder, so lying flat it is centred on the foe.
        return plateAnchor.subtract(aimFlat.scale(plateSide * plateHalfWide()));
    }

    /**
     * hw is at least 0.55, so the plate is never narrower than about 1.7 across.
     */
    private double plateHalfWide() { return hw * 1.55; }

    private double plateHalfLong() { return hw * 1.7; }

    private double plateThick() { return Math.max(0.16, hw * 0.28); }

    /**
     * The plate's lean in radians over its lifecycle: eased rise, hold,
     * eased fall, then a short rebound after seating.
     */
    private float tilt(float t) {
        // Rise: ease-out reaches PLATE_TILT exactly when k = 1. The fall uses 1 - k², which
        // reaches 0 exactly at seatAt. The rebound is half a sine wave over BOUNCE_TICKS and peaks
        // at k = 0.5 at 0.52 × 0.14 ≈ 0.073 rad.
        if (t < plateAt) return 0f;
        if (t <= plateAt + PLATE_RISE) {
            float k = (t - plateAt) / (float) PLATE_RISE;
            return PLATE_TILT * (1f - (1f - k) * (1f - k)); // ease-out
        }
        if (t <= holdEnd) return PLATE_TILT;
        if (t <= seatAt) {
            float k = (t - holdEnd) / (float) Math.max(1, seatAt - holdEnd);
            return PLATE_TILT * (1f - k * k); // ease-in slope
        }
        float k = (t - seatAt) / (float) BOUNCE_TICKS;
        if (k >= 1f) return 0f;
        return PLATE_TILT * PLATE_BOUNCE * (float) Math.sin(k * Math.PI);
    }

    /** Point on the plate's top face: u along the broadside axis (±), d from the hinge across the plate. */
    private Vec3 plateTop(double u, double d, float tilt) {
        // The plate rotates about the hinge line, which runs along lateral. d = 0 is the hinge and
        // d = 2 × half-width is the lifting edge on the wielder's side.
        double c = Math.cos(tilt);
        double s = Math.sin(tilt);
        return hingeMid().add(lateral.scale(u))
                .add(aimFlat.scale(plateSide * d * c))
                .add(0, 0.02 + d * s, 0);
    }

    private Vec3 plateNormal(float tilt) {
        // Perpendicular to the across-plate direction (cos, sin). Their dot product is sin·cos −
        // cos·sin = 0, so the underside offset stays square to the top face at any lean.
        return UP.scale(Math.cos(tilt)).subtract(aimFlat.scale(plateSide * Math.sin(tilt))).normalize();
    }

    /** The plate slab: a six-faced box riding the lean. */
    private void drawPlate(VertexConsumer buffer, Vec3 cam, float tilt, float alpha) {
        double u = plateHalfLong();
        double w = plateHalfWide() * 2.0;
        Vec3 n = plateNormal(tilt).scale(plateThick());
        Vec3 a = plateTop(-u, 0, tilt);
        Vec3 b = plateTop(u, 0, tilt);
        Vec3 c = plateTop(u, w, tilt);
        Vec3 d = plateTop(-u, w, tilt);
        // The underside is the top face pushed back along the normal by the thickness.
        Vec3 a2 = a.subtract(n);
        Vec3 b2 = b.subtract(n);
        Vec3 c2 = c.subtract(n);
        Vec3 d2 = d.subtract(n);
        face(buffer, cam, a, b, c, d, PLATE_STONE, alpha);            // top face
        face(buffer, cam, a2, b2, c2, d2, PLATE_DARK, alpha);         // bottom face
        face(buffer, cam, d, c, c2, d2, FxGeometry.lerpColor(PLATE_DARK, PLATE_STONE, 0.75f), alpha);
        face(buffer, cam, a, b, b2, a2, FxGeometry.lerpColor(PLATE_DARK, PLATE_STONE, 0.30f), alpha);
        face(buffer, cam, a, d, d2, a2, FxGeometry.lerpColor(PLATE_DARK, PLATE_STONE, 0.55f), alpha);
        face(buffer, cam, b, c, c2, b2, FxGeometry.lerpColor(PLATE_DARK, PLATE_STONE, 0.45f), alpha);
    }

    private void face(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        FxGeometry.quadFace(buffer, cam, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z, color, alpha);
    }

    @Override
    protected void onTick() {
        // Keep aiming at the foe until the plate is planted.
        if (!planted) reaim();
        // collar starts at 1 when the plate is planted and decays by 12% per tick. renderCore
        // stops drawing below 0.03, which takes about 28 ticks.
        collar *= 0.88f;
        // STAMPING: heavier blow by blow, each pressing a dish.
        if (stampsDone < stampAt.length && age >= stampAt[stampsDone]) {
            int i = stampsDone++;
            // Weight climbs linearly from 0.35 on the first stamp to 1.0 on the fifth. Only stamps
            // 3 to 5 are above 0.6 (0.675, 0.84, 1.0) and add the anvil hit.
            float weight = 0.35f + 0.65f * ((float) i / (stampAt.length - 1));
            Vec3 at = feet().add(lateral.scale((rnd.nextDouble() - 0.5) * userHalf() * 1.4))
                    .add(aimFlat.scale((rnd.nextDouble() - 0.5) * userHalf() * 1.1));
            stompSelf(0);
            stamp(at, userHalf() * (0.85 + weight * 0.5), weight);
            traumaNear(0.08f + 0.14f * weight, 26);
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5f + 0.45f * weight, 0.50f + 0.18f * (1f - weight));
            sound(at, SoundEvents.GRAVEL_BREAK, 0.45f + 0.40f * weight, 0.55f + rnd.nextFloat() * 0.20f);
            if (weight > 0.6f) sound(at, SoundEvents.ANVIL_LAND, 0.5f + 0.35f * weight, 0.5f);
        }
        // BRACE: the heel drags a trail and kicks loose earth backward.
        if (age > stampAt[stampAt.length - 1] && age <= chargeEnd) {
            // This sound plays once, on the first brace tick after the last stamp.
            if (age == stampAt[stampAt.length - 1] + 1) sound(feet(), SoundEvents.RAVAGER_STEP, 0.85f, 0.55f);
            braceSelf(0.7f);
            AABB b = body();
            Vec3 heel = new Vec3(b.getCenter().x, userGroundY() + 0.05, b.getCenter().z)
                    .subtract(aimFlat.scale(userHalf() * 0.7));
            // A new trail point is added only after the heel has moved more than 0.05. The newest
            // point goes first, and at most BANK_POINTS are kept.
            if (bank.isEmpty() || bank.peekFirst().distanceToSqr(heel) > 0.0025) {
                bank.addFirst(heel);
                while (bank.size() > BANK_POINTS) bank.removeLast();
            }
            // Two clods spawn per brace tick until MAX_CLODS are in flight.
            for (int i = 0; i < 2 && clods.size() < MAX_CLODS; i++) {
                Clod c = new Clod();
                c.pos = heel.add(spread(userHalf() * 0.35)).add(0, 0.08, 0);
                c.prev = c.pos;
                c.vel = aimFlat.scale(-0.12 - rnd.nextDouble() * 0.06).add(spread(0.05)).add(0, 0.10 + rnd.nextDouble() * 0.08, 0);
                c.size = (float) (userHalf() * (0.14 + rnd.nextDouble() * 0.08));
                c.seed = rnd.nextLong();
                c.yaw = rnd.nextDouble() * Math.PI * 2;
                c.spin = (rnd.nextDouble() - 0.5) * 0.5;
                clods.add(c);
            }
            puff(heel.add(spread(0.25)), aimFlat.scale(-0.05).add(0, 0.045, 0), 20 + rnd.nextInt(10), 0.28f, 0.05f, DUST, 0.26f);
            if (age % 3 == 0) {
                sound(heel, SoundEvents.SAND_STEP, 0.55f, 0.55f + rnd.nextFloat() * 0.2f);
                traumaNear(0.07f, 22);
            }
            if (age % 4 == 0) sound(heel, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.55f);
        }
        // PLANT: fix the plate under the foe, hinged away from whichever
        // side the wielder stands on, and knock the foe down.
        if (age >= plateAt && !planted) {
            planted = true;
            collar = 1f;
            plateAnchor = new Vec3(targetCenter.x, groundY, targetCenter.z);
            Vec3 stand = feet();
            Vec3 off = stand.subtract(plateAnchor);
            // Which side of the foe along the aim axis the wielder stands on at planting decides
            // which way the plate hinges. Standing level with the anchor counts as side 1.
            plateSide = aimFlat.dot(off) >= 0 ? 1 : -1;
            stompSelf(0f);
            stompSelf(1f);
            strikeTarget(1.5f, AbstractMoveFx.React.KNOCKDOWN);
            traumaNear(0.8f, 42);
            sound(stand, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            sound(stand, SoundEvents.ANVIL_LAND, 0.95f, 0.45f);
            sound(stand, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.50f);
            sound(plateAnchor, SoundEvents.STONE_BREAK, 0.95f, 0.42f);
            for (int i = -1; i <= 1; i += 2) stamp(stand.add(aimFlat.scale(i * userHalf() * 0.55)), userHalf() * 1.25, 1f);
            for (int i = 0; i < 22; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(plateAnchor.add(out.scale(hw * (0.9 + rnd.nextDouble() * 0.8))).add(0, 0.10, 0),
                        out.scale(0.09 + rnd.nextDouble() * 0.09).add(0, 0.05 + rnd.nextDouble() * 0.05, 0),
                        28 + rnd.nextInt(16), 0.46f, 0.07f, DUST, 0.38f);
            }
            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(plateAnchor.add(out.scale(hw * 0.8)).add(0, 0.10, 0),
                        out.scale(0.10 + rnd.nextDouble() * 0.16).add(0, 0.18 + rnd.nextDouble() * 0.18, 0),
                        18 + rnd.nextInt(14), 0.06f, DUST_PALE, DUST, 0.035f, 0.96f);
            }
        }
        // RISE: grinding sounds and dust off the plate's lifting edge.
        if (planted && age > plateAt && age <= plateAt + PLATE_RISE) {
            if (age % 2 == 0) sound(plateAnchor, SoundEvents.TUFF_BREAK, 0.6f, 0.55f + rnd.nextFloat() * 0.15f);
            if (age % 4 == 0) sound(plateAnchor, SoundEvents.STONE_BREAK, 0.5f, 0.55f);
            Vec3 edge = plateTop((rnd.nextDouble() - 0.5) * 2 * plateHalfLong(), plateHalfWide() * 2, tilt(age));
            puff(above(edge.add(spread(0.2))), new Vec3(0, 0.05, 0).add(spread(0.03)),
                    24 + rnd.nextInt(12), 0.30f, 0.05f, DUST, 0.30f);
        }
        // SEAT: the plate slams down flat.
        if (planted && !seated && age >= seatAt) {
            seated = true;
            traumaNear(0.28f, 30);
            sound(plateAnchor, SoundEvents.STONE_BREAK, 0.9f, 0.40f);
            sound(plateAnchor, SoundEvents.GRAVEL_BREAK, 0.8f, 0.45f);
            sound(plateAnchor, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.50f);
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(plateAnchor.add(out.scale(hw * 1.2)).add(0, 0.08, 0),
                        out.scale(0.08 + rnd.nextDouble() * 0.07).add(0, 0.03, 0),
                        26 + rnd.nextInt(14), 0.42f, 0.06f, DUST, 0.34f);
            }
        }
        // After seating: dust keeps drifting off the dishes.
        if (seated && age % 3 == 0 && age < endTick) {
            // Safe to index: seated needs planted, and planting always presses two dishes first.
            Dish d = dishes.get(rnd.nextInt(dishes.size()));
            puff(d.at.add(spread(d.r * 0.6)).add(0, 0.05, 0),
                    new Vec3(0, 0.03, 0), 22 + rnd.nextInt(12), 0.24f, 0.035f, DUST, 0.20f);
        }
        // Loose earth falls on ballistic arcs.
        double floor = userGroundY() + 0.04;
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            // Gravity is applied, then 2% drag.
            c.vel = c.vel.add(0, -CLOD_GRAVITY, 0).scale(0.98);
            c.pos = c.pos.add(c.vel);
            c.yaw += c.spin;
            // A clod that drops below the wielder's ground is pinned there and stops spinning. It
            // lies still until CLOD_LIFE removes it.
            if (c.pos.y < floor) {
                c.pos = new Vec3(c.pos.x, floor, c.pos.z);
                c.vel = Vec3.ZERO;
                c.spin = 0;
            }
            if (++c.age >= CLOD_LIFE) it.remove();
        }
    }

    // -- Physical core ------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (collar <= 0.03f) return;
        // grown goes 0 → 1 as collar decays, so the ring and dust shell widen while they fade.
        float grown = 1f - collar;
        // Shock ring spreading from the plant point.
        FxGeometry.ring(buffer, cam, plateAnchor.x, plateAnchor.y + 0.06, plateAnchor.z,
                (float) (hw * (1.0 + grown * 2.6)), (float) (hw * 0.34), DUST_PALE, 0.34f * collar * fade, 26);
        // Dust shell rising around the plant point.
        FxGeometry.cylinder(buffer, cam, plateAnchor.add(0, 0.05, 0),
                plateAnchor.add(0, bodyH * 0.55 * (0.35f + 0.65f * grown), 0),
                (float) (hw * (0.90 + grown * 1.4)), (float) (hw * (1.30 + grown * 2.0)), 12,
                DUST_PALE, DUST, 0.16f * collar * fade, 0f);
    }

    // -- Dark core ----------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The heel's drag trail as a low, tapering wall.
        if (bank.size() > 1) {
            Vec3[] line = bank.toArray(new Vec3[0]);
            for (int i = 0; i < line.length - 1; i++) {
                // k runs 0 at the newest trail point toward 1 at the oldest, so the wall thins and
                // fades behind the heel.
                float k = (float) i / (line.length - 1);
                float h = (float) (userHalf() * (0.30 - 0.25 * k));
                float a = (0.62f - 0.40f * k) * fade;
                FxGeometry.wall(buffer, cam, line[i], line[i + 1], h, EARTH_DARK, EARTH, a, a * 0.35f);
            }
        }
        // Loose earth in ballistic flight.
        double pt = Math.max(0, Math.min(1, t - age));
        for (Clod c : clods) {
            Vec3 at = c.prev.lerp(c.pos, pt);
            // Clods are fully opaque for the first two thirds of their life, then fade out over
            // the last third.
            float left = 1f - c.age / (float) CLOD_LIFE;
            FxGeometry.boulder(buffer, cam, at, c.size, c.size * 0.82f, c.size * 0.94f,
                    0.35f, c.seed, c.yaw, EARTH, EARTH_DARK, Math.min(1f, left * 3f) * 0.9f * fade);
        }
        // Stamp dishes pressed into the ground, each with a ragged lip.
        for (Dish d : dishes) {
            float p = pressed(d, t);
            if (p <= 0.01f) continue;
            float alpha = (0.55f + 0.35f * d.weight) * p * fade;
            Vec3 floor = d.at.add(0, 0.02, 0);
            FxGeometry.disc(buffer, cam, floor, UP, (float) d.r, DISH_SIDES, EARTH_DARK, EARTH, alpha, alpha * 0.25f);
            FxGeometry.disc(buffer, cam, floor.add(0, 0.01, 0), UP, (float) (d.r * 0.55), DISH_SIDES, EARTH_DARK, EARTH_DARK, alpha * 0.9f, alpha * 0.5f);
            for (int i = 0; i < DISH_COLLAR; i++) {
                double a0 = 2.0 * Math.PI / DISH_COLLAR * i;
                double a1 = 2.0 * Math.PI / DISH_COLLAR * (i + 1);
                Vec3 p0 = MoveFxDraw.onFlatRing(floor, (float) (d.r * 1.04), a0);
                Vec3 p1 = MoveFxDraw.onFlatRing(floor, (float) (d.r * 1.04), a1);
                FxGeometry.wall(buffer, cam, p0, p1, (float) (lip(d, i) * p), EARTH_DARK, EARTH, alpha, alpha * 0.4f);
            }
        }
        // The plate is drawn only after it is planted.
        if (!planted) return;
        float tilt = tilt(t);
        float alpha = 0.92f * fade;
        // Below this lean the slab is either not yet up or has settled. After seating it is drawn
        // at a fixed 0.03 rad so it stays visible and does not sink into the ground.
        if (tilt > 0.002f) {
            drawPlate(buffer, cam, tilt, alpha);
            // Stone teeth standing along the ground line under the lifting edge.
            double w = plateHalfWide() * 2.0;
            for (int i = 0; i < PLATE_TEETH; i++) {
                double u = (i / (double) (PLATE_TEETH - 1) - 0.5) * 2 * plateHalfLong() * 0.85;
                // Tilt 0 puts the teeth on the ground line under the lifting edge, not on the
                // raised slab.
                Vec3 base = plateTop(u, w * 0.98, 0f).subtract(0, 0.02, 0);
                double h = plateThick() * (1.1 + 0.8 * Math.abs(Math.sin(i * 1.9)));
                // Each tooth leans a third of its height toward the wielder's side.
                Vec3 tip = base.add(aimFlat.scale(plateSide * h * 0.35)).add(0, h, 0);
                FxGeometry.shard(buffer, cam, base, tip, (float) (plateThick() * 0.45), PLATE_DARK, PLATE_STONE, alpha * 0.85f);
            }
        } else if (seated) {
            // Seated: the slab lies almost flat.
            drawPlate(buffer, cam, 0.03f, alpha * 0.80f);
        }
    }
}
