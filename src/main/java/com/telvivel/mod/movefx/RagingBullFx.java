package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Raging bull charge. The user paws the ground while horns grow, then charges,
 * leaving hoof prints and kicked-up clods. A slatted pane rises in front of the
 * target, cracks where the horns strike it and shatters into tumbling plates,
 * and the user skids to a stop.
 */
final class RagingBullFx extends AbstractMoveFx {
    private static final int HIDE = 0xFF6B3F22;
    private static final int TAN = 0xFFC2A377;
    private static final int DUST = 0xFF77664F;
    private static final int HORN = 0xFFEADCBB;
    private static final int HORN_DARK = 0xFF8C7A57;
    private static final int GUARD = 0xFFCDB8FF;
    private static final int GUARD_CORE = 0xFFF6EEFF;
    private static final int GUARD_DEEP = 0xFF5A3F8C;
    private static final int NOMINAL = 52;
    private static final int PAW_END = 14;
    private static final int PANE_TICK = 18;
    private static final int CHARGE_END = 26;
    private static final int BREAK_TICK = 28;
    private static final int SKID_TICK = 36;
    private static final float HORN_SPAN = 0.5f; // horn length as a fraction of the body span
    private static final int HORN_SEGS = 4;
    private static final int HORN_SIDES = 8;
    /** Horizontal slats making up the pane. */
    private static final int SLATS = 7;
    private static final float SLAT_HEIGHT = 0.26f;
    private static final float SLAT_GAP = 0.04f;
    private static final float PANE_GROW = 0.22f;
    private static final float CRACK_TICKS = 2.5f; // ticks from crack to shatter
    /** Crack lines radiating from the impact point. */
    private static final int CRACKS = 12; 
    private static final int CRACK_JOINTS = 3;
    private static final float PLATE_THICK = 0.025f;
    private static final int STRIDE_PERIOD = 3; // a full hoof-plant every N ticks
    private static final int MAX_PRINTS = 12;
    private static final int PRINT_SIDES = 8;
    private static final int MAX_CLODS = 26;
    private static final double SKID_REACH = 2.6;
    private static final double SKID_GAUGE = 0.34;
    private static final int SKID_SPANS = 8;
    private static final int SKID_PANELS = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    private final double fieldY;

    /** One tumbling half-slat of the shattered pane. */
    private static final class Plate {
        Vec3 pos, prev, vel;
        /** Corners relative to {@link #pos}: [0] mid bottom, [1] outer bottom, [2] outer top, [3] mid top. */
        final Vec3[] corner = new Vec3[4];
        Vec3 axis; // tumble axis
        double spin;
        int age, life;
        boolean resting;
    }

    /** Hoof print left flat in the dust by the charge. */
    private static final class Print {
        Vec3 at; // on the ground
        int born;
    }

    /** A clod of earth kicked up by the hooves. */
    private static final class Clod {
        Vec3 pos, prev, vel;
        float hx, hy, hz; // half extents
        long seed; // this boulder's own craggy shape
        double yaw; // its lie
        int age, life;
        boolean resting;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Print> prints = new ArrayList<>();
    private final List<Clod> clods = new ArrayList<>();

    // beat table (ticks into the cast)
    private final int pawEnd, paneTick, chargeEnd, breakTick, skidTick;

    // looks (0..1) and latches
    private float horns, pane, crack, burst;
    private final long crackSeed; // keeps the crack pattern the same every frame
    private int lastAdvanced = -1;
    private boolean pawing, running, raised, cracked, broken, sliding;
    private int crackedAt = -1, brokeAt = -1;
    private Vec3 breakAt, breakAxis = new Vec3(1, 0, 0);
    private Vec3 paneFoot, paneAcross = new Vec3(1, 0, 0), paneAxis = new Vec3(0, 0, 1), crackAt, skidFrom;

    /**
     * Beats are clamped so paw < pane < charge < break < skid always hold in order, even for very
     * short durations where scaling would collapse them onto the same tick.
     */
    RagingBullFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY; // the field's floor
        this.pawEnd = beat(PAW_END);
        // The pane needs at least one tick after the pawing ends; with a duration of 10, beat(18)
        // rounds to 3, so this clamps it to pawEnd + 1.
        this.paneTick = Math.max(pawEnd + 1, beat(PANE_TICK));
        // Keeps the pane up for at least two ticks before the charge ends, so it has grown before
        // the horns reach it.
        this.chargeEnd = Math.max(paneTick + 2, beat(CHARGE_END));
        this.breakTick = Math.max(chargeEnd + 1, beat(BREAK_TICK));
        // The skid starts at least four ticks after the break. settleAct only runs once the pane
        // is broken, so a skid beat at or before the shatter would fire on its first settle tick.
        this.skidTick = Math.max(breakTick + 4, beat(SKID_TICK));
        this.crackSeed = rnd.nextLong();
    }

    /** A nominal beat scaled to this effect's duration, at least one tick. */
    private int beat(int nominal) {
        // Worked example: with a duration of 26 ticks, beat(14) = round(14 * 26 / 52) = 7; at the
        // nominal 52 ticks every beat keeps its listed value.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    // ---- the user's body ------------------------------------------------------

    private AABB body() {
        // With no live user, a box around the source stands in for the body, so the span and feet
        // stay defined.
        return user != null && !user.isRemoved()
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Body breadth, at least 0.9. */
    private double span() {
        return Math.max(0.9, body().getSize());
    }

    /** The target's drawn box, or the fallback box when there is no target entity. */
    private AABB victim() {
        Entity e = targetEntity();
        return e != null ? drawnBox(e) : targetBox;
    }

    /** Charge direction flattened to the ground; a vertical cast falls back to facing +X. */
    private Vec3 fwd() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    /** Across the charge, in the ground plane. */
    private Vec3 across() {
        Vec3 s = fwd().cross(UP);
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    /** Emission floor: under the body, clamped to the field, just above the ground. */
    private Vec3 feet() {
        AABB box = body();
        Vec3 c = box.getCenter();
        return new Vec3(c.x, Math.max(fieldY, box.minY) + 0.03, c.z);
    }

    private Vec3 skull() {
        AABB box = body();
        // The skull sits at the source, but no lower than 45% of the way up the body, so the horns
        // never start below the chest.
        return new Vec3(source.x, Math.max(source.y, box.minY + box.getYsize() * 0.45), source.z);
    }

    // ---- geometry helpers -----------------------------------------------------

    /** Horn length from the body span, with a minimum. */
    private float hornLength() {
        return (float) Math.max(0.45, span() * HORN_SPAN);
    }

    /** Point at fraction {@code f} along one horn; {@code side} -1 or +1. The horn bows outward and curls up. */
    private Vec3 hornPoint(int side, double f) {
        float len = hornLength();
        Vec3 base = skull().add(across().scale(side * len * 0.55)).add(0, len * 0.1, 0);
        // The outward bow is zero at both ends and largest mid-horn: 0.42 of the horn length at f
        // = 0.5.
        double out = Math.sin(f * Math.PI) * 0.42;
        return base.add(fwd().scale(len * f * 1.05)).add(across().scale(side * len * out))
                .add(0, len * f * f * 0.55, 0);
    }

    private float paneReach() {
        AABB v = victim();
        // Pane half-width is the smaller of 1.25× the target's width and 0.95× its height, but at
        // least 0.85.
        return (float) Math.max(0.85, Math.min(v.getXsize() * 1.25, v.getYsize() * 0.95));
    }

    private Vec3 paneCenter() {
        // Before the pane is raised, its geometry is centred on the target.
        if (paneFoot == null) return targetCenter;
        return paneFoot;
    }

    private float slatHeight() {
        return paneReach() * SLAT_HEIGHT;
    }

    /** Rise of slat {@code i} above the pane's bottom edge. */
    private double slatRise(int i) {
        // Worked example: with a reach of 1, slats are 0.26 tall with gaps of 0.04, so slat i
        // starts 0.30·i up and the seven reach 2.06 in all.
        return i * (slatHeight() + paneReach() * SLAT_GAP);
    }

    /** End of slat {@code i}: {@code side} -1 one end, +1 the other, spread by {@code grow}. */
    private Vec3 slatEnd(int i, int side, float grow) {
        return paneCenter().add(paneAxis.scale(-paneReach() + slatRise(i))).add(paneAcross.scale(side * paneReach() * grow));
    }

    private float paneRise() {
        // Total pane height, from the bottom of slat 0 to the top of the last slat.
        return (float) (slatRise(SLATS - 1) + slatHeight());
    }

    // ---- rigid-body maths ------------------------------------------------------

    /** Rodrigues: rotate {@code v} about the axis direction {@code axis} by {@code ang} radians. */
    private static Vec3 spinAbout(Vec3 v, Vec3 axis, double ang) {
        // This rotation assumes the axis is unit length. Callers normalise it or use UP.
        double c = Math.cos(ang), s = Math.sin(ang);
        return v.scale(c)
                .add(axis.cross(v).scale(s))
                .add(axis.scale(axis.dot(v) * (1 - c)));
    }

    // ---- per-tick beats ----------------------------------------------------------

    @Override
    protected void onTick() {
        // The break flash decays by 16% per tick. From 1 it falls under the 0.03 draw threshold
        // after about 20 ticks.
        burst *= 0.84f;

        if (age <= pawEnd) pawAct(); // pawing the ground while the horns grow
        else if (age <= chargeEnd) chargeAct(); // the charge

        // raiseAct keeps running until the crack, so the pane keeps growing and glinting while the
        // charge closes in.
        if (age >= paneTick && !cracked) raiseAct(); // the pane rises before the target
        if (age >= breakTick && !cracked) crackAct(); // the horns hit the pane
        // Shatter follows the crack after CRACK_TICKS. Since age is whole, 2.5 means the third
        // tick after crackedAt, which gives drawCracks time to run its reach from 0.35 to full.
        if (cracked && !broken && age >= crackedAt + CRACK_TICKS) shatterAct();
        if (broken) settleAct();
    }

    @Override
    protected void onMissed() {
        // If the cast misses after the crack, the break flash is moved to the impact point so
        // drawBreak still has a place and a facing.
        if (cracked) { breakAt = impactPoint; breakAxis = fwd(); }
    }

    private void pawAct() {
        if (!pawing) {
            pawing = true;
            sound(body().getCenter(), SoundEvents.RAVAGER_ROAR, 0.9f, 0.55f);
            sound(feet(), SoundEvents.GRAVEL_BREAK, 0.7f, 0.5f);
        }
        // Horns reach full size by the end of the pawing. The divisor is at least 2, so the growth
        // step is never more than half.
        horns = Math.min(1f, horns + 1f / Math.max(2, pawEnd));
        gatherSelf(0.6f + 0.4f * horns);
        if (age % 2 == 0) {
            scrape(1);
            scrape(-1);
            sound(feet(), SoundEvents.SAND_STEP, 0.5f, 0.5f + rnd.nextFloat() * 0.15f);
        }
        if (age % 4 == 0) {
            sound(feet(), SoundEvents.GRAVEL_HIT, 0.45f, 0.5f);
            traumaNear(0.07f, 20);
        }
        // sparks near the horn tips
        for (int side = -1; side <= 1; side += 2) {
            Vec3 emit = hornPoint(side, 0.75 + rnd.nextDouble() * 0.25);
            mote(emit.add(jitter(0.05)), jitter(0.02).add(0, 0.02, 0), 9, 0.045f * scale, HORN, TAN, 0, 0.95f);
        }
    }

    /** One hoof scrape on the given flank: clods and dust kicked back behind the body. */
    private void scrape(int flank) {
        Vec3 back = fwd().scale(-1);
        Vec3 at = feet().add(across().scale(flank * span() * 0.28)).subtract(fwd().scale(span() * 0.25));
        float s = (float) span();
        for (int i = 0; i < 2; i++) {
            throwClod(at.add(back.scale(0.2)).add(jitter(0.10)).add(0, 0.06, 0),
                    back.scale(0.09 + rnd.nextDouble() * 0.05).add(across().scale(flank * 0.03))
                            .add(0, 0.10 + rnd.nextDouble() * 0.05, 0), 0.08f * s, 0.05f * s, 0.08f * s);
        }
        for (int i = 0; i < 2; i++) {
            puff(at.add(jitter(0.18)),
                    back.scale(0.07 + rnd.nextDouble() * 0.05).add(across().scale(flank * 0.03)).add(0, 0.04, 0),
                    20 + rnd.nextInt(10), 0.26f, 0.045f, DUST, 0.15f);
        }
    }

    private void throwClod(Vec3 at, Vec3 vel, float hx, float hy, float hz) {
        // This is a ring buffer capped at MAX_CLODS (26). The oldest clod is dropped first, which
        // keeps the list bounded however long the pawing or charge lasts.
        if (clods.size() >= MAX_CLODS) clods.remove(0);
        Clod c = new Clod();
        c.pos = at;
        c.prev = at;
        c.vel = vel;
        c.hx = hx; c.hy = hy; c.hz = hz;
        c.seed = rnd.nextLong();
        c.yaw = rnd.nextDouble() * Math.PI;
        c.life = 30 + rnd.nextInt(20);
        clods.add(c);
    }

    private void chargeAct() {
        horns = 1f;
        if (!running) {
            running = true;
            thrustSelf(0f);
            sound(body().getCenter(), SoundEvents.RAVAGER_STEP, 1f, 0.5f);
            sound(body().getCenter(), SoundEvents.GENERIC_BIG_FALL, 0.7f, 0.6f);
        }
        // a full stride every third tick after the pawing ends
        if ((age - pawEnd) % STRIDE_PERIOD == 0) {
            stride();
            sound(feet(), SoundEvents.GENERIC_BIG_FALL, 0.55f, 0.55f + rnd.nextFloat() * 0.2f);
            traumaNear(0.09f, 24);
        }
        // low hoof-ticks
        if (age % 2 == 0) sound(feet(), SoundEvents.STONE_HIT, 0.4f, 0.5f + rnd.nextFloat() * 0.15f);
    }

    /** A full hoof-plant: a pair of prints left behind, and a clod thrown back from each. */
    private void stride() {
        Vec3 back = fwd().scale(-1);
        float s = (float) span();
        for (int flank = -1; flank <= 1; flank += 2) {
            // Capped at MAX_PRINTS (12), the oldest first. Prints are always added in left/right
            // pairs and 12 is even, so drawLane's even/odd pairing stays aligned.
            if (prints.size() >= MAX_PRINTS) prints.remove(0);
            Print p = new Print();
            Vec3 at = feet().add(across().scale(flank * span() * 0.24));
            p.at = new Vec3(at.x, fieldY + 0.02, at.z);
            p.born = age;
            prints.add(p);
            // clod the hoof flings opposite its travel
            Vec3 vel = back.scale(0.10 + rnd.nextDouble() * 0.07)
                    .add(across().scale(flank * 0.04))
                    .add(0, 0.13 + rnd.nextDouble() * 0.06, 0);
            throwClod(p.at.add(0, 0.08, 0), vel, 0.10f * s, 0.07f * s, 0.10f * s);
        }
    }

    private void raiseAct() {
        if (!raised) {
            raised = true;
            AABB v = victim();
            double stand = Math.max(0.8, v.getXsize() * 0.55 + span() * 0.45);
            Vec3 at = targetCenter.subtract(fwd().scale(stand));
            // the pane stands in front of the target, no lower than its mid-height
            paneFoot = new Vec3(at.x, Math.max(fieldY + paneReach() * 0.85, v.minY + v.getYsize() * 0.5), at.z);
            paneAcross = across();
            paneAxis = UP;
            sound(paneFoot, SoundEvents.BEACON_ACTIVATE, 0.5f, 1.6f);
            sound(paneFoot, SoundEvents.GLASS_PLACE, 0.6f, 1.2f);
        }
        pane = Math.min(1f, pane + PANE_GROW);
        if (age % 3 == 0) {
            // a glint somewhere along the top edge of a random slat
            int i = rnd.nextInt(SLATS);
            Vec3 edge = slatEnd(i, -1, pane).lerp(slatEnd(i, 1, pane), rnd.nextDouble())
                    .add(0, slatHeight() * pane, 0);
            mote(edge, Vec3.ZERO, 8, 0.04f * scale, GUARD_CORE, GUARD, 0, 0.92f);
        }
    }

    private void crackAct() {
        cracked = true;
        crackedAt = age;
        crack = 1f;
        // the impact point is the midpoint of the horn tips, read on the
        // pane's own axes and clamped so it stays on the pane
        Vec3 tip = hornPoint(1, 1.0).add(hornPoint(-1, 1.0)).scale(0.5);
        Vec3 off = tip.subtract(paneCenter());
        // Clamping to 0.85 of the half-width keeps the crack centre on the slats, even if the
        // horns miss the pane sideways.
        double uLim = paneReach() * 0.85;
        double u = Math.max(-uLim, Math.min(uLim, off.dot(paneAcross)));
        // The vertical offset is clamped between the bottom slat (-0.85 reach) and just under the
        // top of the pane. The top edge is paneRise - reach, measured from the foot.
        double v = Math.max(-paneReach() * 0.85, Math.min(paneRise() - paneReach() * 1.15, off.dot(paneAxis)));
        crackAt = paneCenter().add(paneAcross.scale(u)).add(paneAxis.scale(v));
        sound(crackAt, SoundEvents.GLASS_HIT, 1f, 0.55f);
        sound(crackAt, SoundEvents.SHIELD_BLOCK, 0.9f, 0.5f);
        sound(crackAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8f, 0.6f);
        traumaNear(0.30f, 26);
        headbuttSelf(0f);

        // sparks spraying out from the crack
        for (int i = 0; i < 16; i++) {
            Vec3 out = paneAcross.scale(rnd.nextDouble() - 0.5).add(paneAxis.scale(rnd.nextDouble() - 0.5));
            // A zero-length spray direction would break normalize, so it falls back to the pane's
            // across axis.
            out = out.lengthSqr() < 1e-6 ? paneAcross : out.normalize();
            mote(crackAt.add(out.scale(paneReach() * rnd.nextDouble())),
                    out.scale(0.05 + rnd.nextDouble() * 0.06).add(fwd().scale(0.04)),
                    10 + rnd.nextInt(6), 0.05f * scale, GUARD_CORE, GUARD, 0.004f, 0.94f);
        }
    }

    private void shatterAct() {
        broken = true;
        brokeAt = age;
        burst = 1f;
        pane = 0f;
        // The break is anchored at the hit point and the current charge direction. Both are copied
        // now, so later frames do not move the flash.
        breakAt = impactPoint;
        breakAxis = fwd();
        // The skid marks start from where the feet were at the moment of the shatter.
        skidFrom = feet();
        strikeTarget(1.6f, React.KNOCKDOWN);
        traumaNear(0.75f, 38);
        sound(paneCenter(), SoundEvents.GLASS_BREAK, 1f, 0.65f);
        sound(paneCenter(), SoundEvents.SHIELD_BREAK, 0.9f, 0.8f);
        sound(breakAt, SoundEvents.RAVAGER_ATTACK, 1f, 0.62f);
        sound(breakAt, SoundEvents.GENERIC_BIG_FALL, 0.95f, 0.55f);
        spawnPlates();

        // the pane bursts outward in a spray of sparks
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            out = out.add(fwd().scale(0.5)).add(jitter(0.4));
            out = out.lengthSqr() < 1e-6 ? UP : out.normalize();
            mote(paneCenter().add(jitter(paneReach() * 0.9)),
                    out.scale(0.22 + rnd.nextDouble() * 0.34).add(0, 0.1, 0),
                    14 + rnd.nextInt(12), 0.06f * scale,
                    rnd.nextBoolean() ? GUARD_CORE : GUARD, GUARD_DEEP,
                    0.022f, 0.95f);
        }
        // a ring of dust along the floor under the break
        for (int i = 0; i < 14; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            puff(new Vec3(breakAt.x, fieldY + 0.15, breakAt.z).add(out.scale(span() * rnd.nextDouble())),
                    out.scale(0.08).add(fwd().scale(0.05)).add(0, 0.04, 0),
                    28 + rnd.nextInt(14), 0.44f, 0.06f, DUST, 0.38f);
        }
    }

    /**
     * Splits every slat into two halves that fly outward and forward,
     * tumbling about an axis near the charge direction.
     */
    private void spawnPlates() {
        // Plates live until shortly before the effect ends, but never less than 16 ticks.
        int life = Math.max(16, duration - age - 2);
        float h = slatHeight();
        for (int i = 0; i < SLATS; i++) {
            Vec3 left = slatEnd(i, -1, 1f);
            Vec3 right = slatEnd(i, 1, 1f);
            Vec3 mid = left.lerp(right, 0.5);
            for (int half = -1; half <= 1; half += 2) {
                Vec3 outer = half < 0 ? left : right;
                Plate p = new Plate();
                // Each plate's origin is the middle of its half-slat. The corners are stored
                // relative to it, so spinning them about the axis tumbles the plate in place.
                p.pos = mid.lerp(outer, 0.5).add(0, h * 0.5, 0);
                p.prev = p.pos;
                // the four corners of the slat quad: mid-edge to outer, both heights
                p.corner[0] = mid.subtract(p.pos);
                p.corner[1] = outer.subtract(p.pos);
                p.corner[2] = outer.add(0, h, 0).subtract(p.pos);
                p.corner[3] = mid.add(0, h, 0).subtract(p.pos);
                // The vertical part is biased upward: the random term spans -0.35..0.65 before
                // scaling.
                Vec3 out = paneAcross.scale(half).add(paneAxis.scale((rnd.nextDouble() - 0.35) * 0.6));
                out = out.lengthSqr() < 1e-6 ? paneAcross : out.normalize();
                p.vel = out.scale(0.09 + rnd.nextDouble() * 0.14)
                        .add(fwd().scale(0.06 + rnd.nextDouble() * 0.12))
                        .add(0, 0.07 + rnd.nextDouble() * 0.09, 0);
                Vec3 axis = fwd().add(jitter(0.25));
                p.axis = axis.lengthSqr() < 1e-6 ? UP : axis.normalize();
                p.spin = (0.25 + rnd.nextDouble() * 0.35) * (rnd.nextBoolean() ? 1 : -1);
                p.life = life;
                plates.add(p);
            }
        }
    }

    private void settleAct() {
        // the skid starts once, on its beat
        if (!sliding && age >= skidTick) {
            sliding = true;
            swaySelf(1, Math.max(6f, duration * 0.12f));
            sound(feet(), SoundEvents.GRAVEL_BREAK, 0.8f, 0.45f);
            sound(feet(), SoundEvents.SAND_PLACE, 0.6f, 0.5f);
            traumaNear(0.18f, 20);
        }
        if (age % 3 == 0) {
            // the last glass bits still letting go
            sound(paneCenter(), SoundEvents.GLASS_HIT, 0.35f, 1.1f + rnd.nextFloat() * 0.4f);
            // dust torn up at the hooves
            puff(feet().add(jitter(span() * 0.4)),
                    fwd().scale(0.04).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.3f, 0.04f, DUST, 0.26f);
        }
        // loose debris landing a beat after the break
        if (age == brokeAt + 10) {
            sound(paneCenter(), SoundEvents.STONE_FALL, 0.65f, 1.3f);
        }
        if (age % 6 == 0) sound(feet(), SoundEvents.GRAVEL_HIT, 0.3f, 0.5f + rnd.nextFloat() * 0.2f);
    }

    // ---- advance (once per tick) ----

    private void advancePlates() {
        Iterator<Plate> it = plates.iterator();
        while (it.hasNext()) {
            Plate p = it.next();
            p.prev = p.pos;
            if (!p.resting) {
                p.vel = p.vel.add(0, -0.045, 0).scale(0.985);
                Vec3 next = p.pos.add(p.vel);
                double floor = fieldY + 0.06;
                if (next.y <= floor) {
                    next = new Vec3(next.x, floor, next.z);
                    // Only landings faster than 0.14 per tick bounce, keeping 30% of the upward
                    // speed. Slower landings come to rest, so every plate settles after a few
                    // bounces at most.
                    if (p.vel.y < -0.14) {
                        // hard landing: the slat bounces and loses spin
                        p.vel = new Vec3(p.vel.x * 0.45, -p.vel.y * 0.3, p.vel.z * 0.45);
                        p.spin *= 0.45;
                    } else {
                        // lies where it lands
                        p.resting = true;
                        p.vel = Vec3.ZERO;
                        p.spin = 0;
                    }
                }
                p.pos = next;
                // Corners rotate by spin radians each tick. The axis must stay unit length for the
                // Rodrigues form to keep the plate's size.
                for (int i = 0; i < 4; i++) p.corner[i] = spinAbout(p.corner[i], p.axis, p.spin);
            }
            if (++p.age >= p.life) it.remove();
        }
    }

    private void advanceClods() {
        Iterator<Clod> it = clods.iterator();
        while (it.hasNext()) {
            Clod c = it.next();
            c.prev = c.pos;
            if (!c.resting) {
                c.vel = c.vel.add(0, -0.045, 0).scale(0.985);
                Vec3 next = c.pos.add(c.vel);
                // A clod's floor is raised by its half height, so it rests on the ground instead
                // of sinking into it.
                double floor = fieldY + c.hy;
                if (next.y <= floor) {
                    next = new Vec3(next.x, floor, next.z);
                    if (c.vel.y < -0.14) {
                        // a hard landing takes a hop
                        c.vel = new Vec3(c.vel.x * 0.45, -c.vel.y * 0.3, c.vel.z * 0.45);
                    } else {
                        c.resting = true;
                        c.vel = Vec3.ZERO;
                    }
                }
                c.pos = next;
            }
            if (++c.age >= c.life) it.remove();
        }
    }

    // ---- light pass ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Plates and clods advance once per game tick, not once per frame. Rendering can run
        // several times per tick, and without this latch they would move faster at higher frame
        // rates.
        if (age != lastAdvanced) {
            lastAdvanced = age;
            advancePlates();
            advanceClods();
        }
        // The per-tick advance above still runs when the effect is faded out, so the debris
        // lifetimes keep counting down.
        if (fade <= 0.03f) return;

        drawHornEdge(buffer, cam, camLeft, camUp, t);
        drawBowWave(buffer, cam, camLeft, camUp, t);
        drawPane(buffer, cam, camLeft, camUp, t);
        drawCracks(buffer, cam, camLeft, camUp, t);
        drawBreak(buffer, cam, camLeft, camUp, t);
        drawPlateEdges(buffer, cam, camLeft, camUp, t);
    }

    /** Camera-facing arcs at the horn tips while the horns are up and the pane holds. */
    private void drawBowWave(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The arcs stop once the pane breaks, or when the effect is dying.
        if (horns <= 0.2f || broken || dying) return;
        float a = 0.55f * horns * fade;
        for (int side = -1; side <= 1; side += 2)
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, hornPoint(side, 1.0),
                    hornLength() * 0.6f, 0.05f * scale, GUARD, a, 10, -0.9, 0.9);
    }

    /** Glowing horn outlines, with a star at each tip until the pane breaks. */
    private void drawHornEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (horns <= 0.04f) return;
        // After the break the horn glow drops to 45%.
        float a = horns * fade * (broken ? 0.45f : 1f);
        for (int side = -1; side <= 1; side += 2) {
            // ribbon through five points along the horn
            Vec3[] pts = new Vec3[5];
            for (int i = 0; i <= 4; i++) pts[i] = hornPoint(side, i / 4.0);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    hornLength() * 0.10f, hornLength() * 0.02f, TAN, HORN, 0.45f * a, 0.85f * a);
            if (!dying && !broken) {
                Vec3 tip = pts[4];
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z,
                        hornLength() * 0.30f, hornLength() * 0.06f, 4, HORN, GUARD_CORE, 0.35f * a,
                        t * 0.22f + side);
            }
        }
    }

    /** The raised pane: slat walls with lit edges, inside an outer frame. */
    private void drawPane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (pane <= 0.03f || paneFoot == null) return;
        float grow = pane;
        float lit = pane * fade * (1f - crack * 0.35f);
        float ripple = 0.75f + 0.25f * (float) Math.sin(t * 0.32);
        float h = slatHeight() * grow;
        for (int i = 0; i < SLATS; i++) {
            Vec3 l = slatEnd(i, -1, grow), r = slatEnd(i, 1, grow);
            FxGeometry.wall(buffer, cam, l, r, h, GUARD_DEEP, GUARD, 0.22f * lit, 0.34f * lit);
            FxGeometry.segment(buffer, cam, camLeft, camUp, l, r, 0.05f * scale, GUARD_CORE, 0.5f * lit * ripple);
            FxGeometry.segment(buffer, cam, camLeft, camUp, l.add(0, h, 0), r.add(0, h, 0), 0.05f * scale, GUARD_CORE, 0.7f * lit * ripple);
        }
        Vec3 bl = slatEnd(0, -1, grow), br = slatEnd(0, 1, grow);
        Vec3 tl = slatEnd(SLATS - 1, -1, grow).add(0, h, 0), tr = slatEnd(SLATS - 1, 1, grow).add(0, h, 0);
        frameLine(buffer, cam, camLeft, camUp, bl, br, lit);
        frameLine(buffer, cam, camLeft, camUp, br, tr, lit);
        frameLine(buffer, cam, camLeft, camUp, tr, tl, lit);
        frameLine(buffer, cam, camLeft, camUp, tl, bl, lit);
    }

    private void frameLine(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 a, Vec3 b, float lit) {
        FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.08f * scale, GUARD, 0.55f * lit);
    }

    /** Crack lines running out from the impact point. */
    private void drawCracks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cracked || broken || crackAt == null) return;
        // k runs from 0 to 1 over CRACK_TICKS, using the fractional render time t, so the cracks
        // grow smoothly between ticks.
        float k = Math.min(1f, (t - crackedAt) / CRACK_TICKS);
        float reach = paneReach() * 1.05f * (0.35f + 0.65f * k);
        float a = fade * (0.55f + 0.45f * k);
        // fixed seed keeps the pattern stable; only the reach grows
        Random fr = new Random(crackSeed);
        for (int i = 0; i < CRACKS; i++) {
            // Twelve cracks spaced pi/6 apart make a full circle. Each gets up to 0.35 rad of
            // random spread.
            double ang = (i * (Math.PI / 6)) + fr.nextDouble() * 0.35;
            Vec3 prev = crackAt;
            for (int j = 1; j <= CRACK_JOINTS; j++) {
                double f = j / (double) CRACK_JOINTS;
                double wob = (fr.nextDouble() - 0.5) * 0.5;
                double a0 = ang + wob;
                Vec3 next = crackAt.add(paneAcross.scale(Math.cos(a0) * reach * f))
                        .add(paneAxis.scale(Math.sin(a0) * reach * f));
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (0.06f - 0.015f * j) * scale, GUARD_CORE, a * (1f - 0.22f * j));
                prev = next;
            }
        }
        // The disc normal is across × axis, the pane's own normal.
        FxGeometry.disc(buffer, cam, crackAt, paneAcross.cross(paneAxis), paneReach() * 0.5f * k, 12, GUARD_CORE, GUARD, 0.4f * a, 0);
    }

    /** The break: a flash disc at the impact, a ring around the pane and a ring on the ground, all opening out. */
    private void drawBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03f || breakAt == null) return;
        float a = burst * fade, open = 1f - burst;
        FxGeometry.disc(buffer, cam, breakAt.subtract(breakAxis.scale(0.08)), breakAxis,
                (float) span() * (0.6f + open * 2.0f), 20, GUARD_CORE, GUARD, 0.55f * a, 0);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, paneCenter(), paneReach() * (1.1f + open * 2.4f), 0.16f * scale, GUARD, 0.5f * a, 26);
        FxGeometry.ring(buffer, cam, breakAt.x, fieldY + 0.05, breakAt.z, (float) span() * (0.9f + open * 2.4f),
                0.38f * scale, TAN, 0.4f * a, 26);
    }

    /** Glowing top edge of each flying plate. */
    private void drawPlateEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (plates.isEmpty()) return;
        // pt is the partial tick, clamped to 0..1. It interpolates prev to pos so the debris moves
        // smoothly between ticks.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Plate p : plates) {
            float left = 1f - p.age / (float) p.life;
            // Plates at or past their life are removed in advance. This skip only covers a frame
            // before that removal.
            if (left <= 0f) continue;
            Vec3 at = p.prev.lerp(p.pos, pt);
            // the slat's top edge (corner[3] to corner[2])
            FxGeometry.segment(buffer, cam, camLeft, camUp, at.add(p.corner[3]), at.add(p.corner[2]),
                    0.035f * scale, GUARD_CORE, 0.6f * left * fade);
        }
    }

    // ---- dark pass ----

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        drawHorns(fog, cam);
        drawPlates(fog, cam, t);
        drawClods(fog, cam, t);
        drawLane(fog, cam, t);
        drawPrints(fog, cam, t);
        drawSkid(fog, cam, t);
    }

    private void drawHorns(VertexConsumer fog, Vec3 cam) {
        if (horns <= 0.04f) return;
        float len = hornLength();
        float a = (0.95f - (broken ? 0.15f : 0f)) * fade;
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < HORN_SEGS; i++) {
                double f0 = i / 4.0, f1 = (i + 1) / 4.0;
                float r0 = len * 0.16f * (1f - (float) f0 * 0.85f) * horns;
                float r1 = len * 0.16f * (1f - (float) f1 * 0.85f * 1f) * horns;
                FxGeometry.cylinder(fog, cam, hornPoint(side, f0), hornPoint(side, f1), r0, r1, HORN_SIDES,
                        FxGeometry.lerpColor(HORN_DARK, HORN, (float) f0),
                        FxGeometry.lerpColor(HORN_DARK, HORN, (float) f1), a, a);
            }
        }
    }

    /** Flying plates as thin two-faced slabs with rims. */
    private void drawPlates(VertexConsumer fog, Vec3 cam, float t) {
        if (plates.isEmpty()) return;
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Plate p : plates) {
            float left = 1f - p.age / (float) p.life;
            if (left <= 0f) continue;
            Vec3 at = p.prev.lerp(p.pos, pt);
            Vec3 c0 = at.add(p.corner[0]), c1 = at.add(p.corner[1]),
                    c2 = at.add(p.corner[2]), c3 = at.add(p.corner[3]);
            Vec3 n = c1.subtract(c0).cross(c3.subtract(c0));
            // A zero-area quad falls back to an upward offset, so the faces still get a thickness.
            n = n.lengthSqr() < 1e-9 ? UP.scale(PLATE_THICK) : n.normalize().scale(PLATE_THICK);
            float a = 0.72f * Math.min(1f, left * 3f) * fade;
            face(fog, cam, c0.add(n), c1.add(n), c2.add(n), c3.add(n), GUARD, a);
            face(fog, cam, c0.subtract(n), c1.subtract(n), c2.subtract(n), c3.subtract(n), GUARD_DEEP, a);
            // rims close the four edges
            rim(fog, cam, c0, c1, n, a);
            rim(fog, cam, c1, c2, n, a);
            rim(fog, cam, c2, c3, n, a);
            rim(fog, cam, c3, c0, n, a);
        }
    }

    private static void face(VertexConsumer buffer, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        FxGeometry.quadFace(buffer, cam,
                a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z, color, alpha);
    }

    private void drawClods(VertexConsumer fog, Vec3 cam, float t) {
        if (clods.isEmpty()) return;
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        for (Clod c : clods) {
            float left = 1f - c.age / (float) c.life;
            if (left <= 0f) continue;
            Vec3 at = c.prev.lerp(c.pos, pt);
            FxGeometry.boulder(fog, cam, at, c.hx, c.hy, c.hz, 0.38f,
                    c.seed, c.yaw, HIDE, DUST, 0.88f * Math.min(1f, left * 3f) * fade);
        }
    }

    /** A shaded ground strip joining each pair of prints to the next, fading with the newer pair's age. */
    private void drawLane(VertexConsumer fog, Vec3 cam, float t) {
        int pairs = prints.size() / 2;
        // Pairs are consecutive left/right prints; each strip joins pair k to pair k+1. Fewer than
        // two pairs draw nothing.
        for (int k = 0; k + 1 < pairs; k++) {
            Print l0 = prints.get(k * 2), r0 = prints.get(k * 2 + 1);
            Print l1 = prints.get(k * 2 + 2), r1 = prints.get(k * 2 + 3);
            // Strips fade over 70% of the duration, but never faster than over 20 ticks.
            float a = 0.4f * Math.max(0f, 1f - (t - l1.born) / Math.max(20f, duration * 0.7f)) * fade;
            if (a <= 0.02f) continue;
            double y = fieldY + 0.02;
            FxGeometry.quadShaded(fog, cam,
                    l0.at.x, y, l0.at.z, HIDE, a, r0.at.x, y, r0.at.z, HIDE, a,
                    r1.at.x, y, r1.at.z, DUST, a * 0.8f, l1.at.x, y, l1.at.z, DUST, a * 0.8f);
        }
    }

    private static void rim(VertexConsumer buffer, Vec3 cam,
                            Vec3 a, Vec3 b, Vec3 n, float alpha) {
        Vec3 a0 = a.add(n), a1 = a.subtract(n), b0 = b.add(n), b1 = b.subtract(n);
        FxGeometry.quadFace(buffer, cam,
                a0.x, a0.y, a0.z, b0.x, b0.y, b0.z, b1.x, b1.y, b1.z, a1.x, a1.y, a1.z,
                GUARD_CORE, alpha * 0.8f);
    }

    private void drawPrints(VertexConsumer fog, Vec3 cam, float t) {
        for (Print p : prints) {
            float age0 = t - p.born;
            float a = 0.55f * Math.max(0f, 1f - age0 / Math.max(20f, duration * 0.7f)) * fade;
            if (a <= 0.02f) continue;
            float r = (float) span() * 0.16f;
            FxGeometry.disc(fog, cam, p.at, UP, r, PRINT_SIDES, HIDE, DUST, a, a * 0.4f);
            FxGeometry.disc(fog, cam, p.at.add(0, 0.005, 0), UP, r * 0.5f, PRINT_SIDES, HIDE, HIDE, a * 0.8f, a * 0.5f);
        }
    }

    /** Skid marks: two tapering ground strips growing forward from where the skid began, with scrape ridges. */
    private void drawSkid(VertexConsumer fog, Vec3 cam, float t) {
        if (!sliding || skidFrom == null) return;
        // The skid grows over a quarter of the duration, at least 8 ticks, and reaches SKID_REACH
        // (2.6) spans.
        float k = Math.min(1f, (t - skidTick) / Math.max(8f, duration * 0.25f));
        if (k <= 0f) return;
        double reach = span() * SKID_REACH * k;
        double gauge = span() * SKID_GAUGE; // hoof-to-hoof spread
        float a = 0.55f * (1f - k * 0.5f) * fade;
        Vec3 from = new Vec3(skidFrom.x, fieldY + 0.02, skidFrom.z);
        Vec3 f = fwd(), s = across();
        for (int side = -1; side <= 1; side += 2) {
            Vec3 lane = from.add(s.scale(side * gauge));
            for (int i = 0; i < SKID_SPANS; i++) {
                double k0 = i / 8.0, k1 = (i + 1) / 8.0;
                // The strip half-width tapers from 0.22 to 0.06 spans along its length.
                double w0 = span() * (0.22 - 0.16 * k0), w1 = span() * (0.22 - 0.16 * k1);
                Vec3 p0 = lane.add(f.scale(reach * k0)), p1 = lane.add(f.scale(reach * k1));
                // the mark fades and narrows toward its far end
                float a0 = a * (1f - (float) k0 * 0.55f), a1 = a * (1f - (float) k1 * 0.55f);
                for (int edge = -1; edge <= 1; edge += 2) {
                    Vec3 e0 = p0.add(s.scale(edge * w0)), e1 = p1.add(s.scale(edge * w1));
                    FxGeometry.quadShaded(fog, cam,
                            p0.x, p0.y, p0.z, HIDE, a0, p1.x, p1.y, p1.z, HIDE, a1,
                            e1.x, e1.y, e1.z, DUST, a1 * 0.15f, e0.x, e0.y, e0.z, DUST, a0 * 0.15f);
                }
            }
            // scrape ridges angled alternately left and right, shrinking along the mark
            for (int i = 0; i < 6; i++) {
                double f0 = i / 6.0;
                double yaw = (i % 2 == 0 ? 1 : -1) * 0.21;
                Vec3 base = lane.add(f.scale(reach * f0));
                Vec3 end = base.add(f.scale(Math.cos(yaw)).add(s.scale(Math.sin(yaw))).scale(span() * 0.25));
                // Ridges shrink linearly to nothing toward the far end; ridges of 0.01 or less are
                // skipped.
                float h = (float) span() * 0.18f * (1f - (float) f0);
                if (h <= 0.01f) continue;
                FxGeometry.wall(fog, cam, base, end, h, DUST, TAN, a * 0.55f, 0f);
            }
        }
    }

}
