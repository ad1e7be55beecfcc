package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Twin beams fired from two mirrored ports beside the user. The beams cross
 * on their way in and land on opposite sides of the victim, one after the
 * other; the second hit leaves a glyph on the ground under the victim.
 */
final class TwinBeamFx extends AbstractMoveFx {

    // Palette
    private static final int WHITE = 0xFFFFF0FF;
    private static final int PINK = 0xFFFF7ED8;
    private static final int MAGENTA = 0xFFD84BFF;
    private static final int VIOLET = 0xFF8A5CFF;
    private static final int DEEP = 0xFF4A1F8C;
    private static final int HAZE = 0xFF2B1A3D;

    // Beat times — nominal ticks at a duration of 42, scaled in beat().
    private static final int NOMINAL = 42;
    private static final int OPEN_END = 9;    // ports charge up to this beat
    private static final int FIRE_ONE = 13;   // first beam fires
    private static final int FIRE_TWO = 19;   // second beam fires
    private static final int LAND_ONE = 20;   // first beam lands
    private static final int LAND_TWO = 26;   // second beam lands
    private static final int CLOSE_END = 34;  // beams dissipate after this beat

    // Ticks before the first beam fires at which the user thrusts forward.
    private static final int THRUST_LAG = 4;
    private static final int SPANS = 14;      // stacked tubes per beam
    private static final int SIDES = 8;       // cylinder facets
    private static final int HOOPS = 4;       // brighter hoops riding the beam
    private static final float HOOP_RATE = 0.055F;
    private static final double BORE = 0.055;          // beam radius as a fraction of reach
    private static final double APERTURE_OF_REACH = 0.26; // port offset from the mouth, as a fraction of reach
    private static final double CROSS_OF_VICTIM = 0.55; // landing offset cap, as a fraction of the victim's half-width
    private static final double CROSS_FAR = 2.0;      // landing offset cap, as a multiple of the port offset
    private static final double BED_LIFT = 0.05;      // glyph sits just above the ground
    private static final int GLYPH_SIDES = 6;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Beats scaled to this move's actual duration. Each beat is floored above
    // its predecessor so a very short duration still phases in order.
    private final int openEnd = Math.max(2, beat(OPEN_END));
    /**
     * Each later beat is floored at least two or three ticks past the one it depends on, so the
     * order open < fireOne < fireTwo and fireOne < landOne holds even when beat() rounds several
     * nominal values to the same tick.
     */
    private final int fireOne = Math.max(openEnd + 2, beat(FIRE_ONE));
    private final int fireTwo = Math.max(fireOne + 2, beat(FIRE_TWO));
    private final int landOne = Math.max(fireOne + 3, beat(LAND_ONE));
    /**
     * landTwo must follow both the first landing and the second firing; taking the larger floor
     * keeps the second beam's travel time at least three ticks.
     */
    private final int landTwo = Math.max(Math.max(landOne + 2, fireTwo + 3), beat(LAND_TWO));
    /**
     * Capped at duration so the close phase fits inside the move, but never earlier than three
     * ticks after the second hit; on very short durations closeEnd can exceed duration.
     */
    private final int closeEnd = Math.max(landTwo + 3, Math.min(duration, beat(CLOSE_END)));

    /** Measured reach, refreshed every tick. */
    private double reachNow;
    /** Ground spot for the glyph; cleared when the move misses. */
    private Vec3 glyphAt;

    // Live phasing state.
    private float open;        // port glow during the charge
    private float knot;        // beam crossing, swells while the beams fly, fades after
    private float hitOne;      // first arrival pulse, decays
    private float hitTwo;      // second arrival pulse, decays
    private boolean lit;       // one-shot for the charge sounds
    private boolean shoved;    // one-shot for the forward thrust
    private boolean firedOne;  // one-shot for the first beam
    private boolean firedTwo;  // one-shot for the second beam
    private boolean printed;   // the glyph has been placed

    TwinBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Scales a beat given in NOMINAL-tick terms to this move's duration.
     */
    private int beat(int nominal) {
        // Float division before rounding; with a duration of 21, beat(13) is round(6.5) = 7. The
        // floor of 1 keeps a zero-length move from putting a beat at tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : v > 1F ? 1F : v;
    }

    /**
     * The largest axis of the user's posed box, or half the target box's
     * height when no posed box is available.
     */
    private double measureReach() {
        AABB box = posedUserBox();
        if (box == null) {
            // Fallback reach is half the target's height, so beam thickness and port spacing still
            // scale with something on screen.
            return targetBox.getYsize() * 0.5;
        }
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    private double reach() {
        // Render calls can arrive before the first tick has stored a reach; measuring on demand
        // avoids a zero bore and ports collapsed onto the mouth.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Half the victim's larger horizontal extent. */
    private double victimHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private float bore() {
        return (float) (reach() * BORE);
    }

    /** Horizontal unit vector perpendicular to the aim — the twin axis. */
    private Vec3 lateral() {
        Vec3 fwd = new Vec3(dir.x, 0, dir.z);
        // When the aim is straight up or down its horizontal part vanishes; a fixed x axis keeps
        // the twin axis defined instead of normalizing a zero vector.
        fwd = fwd.lengthSqr() > 1.0E-6 ? fwd.normalize() : new Vec3(1, 0, 0);
        // Rotating the flattened aim by 90 degrees about Y gives a horizontal unit vector, so side
        // +1 and -1 sit mirrored at equal height.
        return new Vec3(-fwd.z, 0, fwd.x);
    }

    /** Port position for side -1 or +1, mirrored about the mouth. */
    private Vec3 muzzle(int side) {
        return mouth().add(lateral().scale(side * reach() * APERTURE_OF_REACH));
    }

    /**
     * Where a port's beam meets the victim: offset to the opposite side of the
     * impact point, so the two beams cross on the way in.
     */
    private Vec3 landing(int side) {
        // The sign is flipped against muzzle(): the +1 port lands on the -1 side, which is what
        // makes the beams cross.
        return impactPoint.add(lateral().scale(-side * crossOffset()));
    }

    /** Lateral offset of a landing point from the impact point, capped by reach and victim size. */
    private double crossOffset() {
        double cross = reach() * APERTURE_OF_REACH;
        // With reach 2 the port offset is 0.52, so the cap is min(1.04, 0.55 × victim half-width);
        // a narrow victim pulls both landings close to the impact point.
        return Math.min(cross * CROSS_FAR, victimHalf() * CROSS_OF_VICTIM);
    }

    /** Fraction along a beam where the two beams cross — the knot's position. */
    private double crossAt() {
        double cross = reach() * APERTURE_OF_REACH;
        // Along the lateral axis a beam travels from +cross to -crossOffset, so it passes the
        // centreline at cross / (cross + crossOffset); with 0.52 and 0.26 that is about 0.67 of
        // the way in.
        double span = cross + crossOffset();
        if (span < 1.0E-6) {
            // A zero span would divide by zero; the midpoint is used in its place.
            return 0.5;
        }
        return cross / span;
    }

    /** Point on a side's port→landing line; k 0 = port, 1 = landing. */
    private Vec3 beamPoint(int side, double k) {
        return muzzle(side).lerp(landing(side), k);
    }

    /** Head travel fraction of a side's beam at lifetime t. */
    private float headOf(int side, float t) {
        // Side +1 uses the first beat pair and side -1 the second; any other value counts as the
        // second beam.
        int fire = side > 0 ? fireOne : fireTwo;
        int land = side > 0 ? landOne : landTwo;
        // The floor of 1 on the travel time guards the division; before firing this is 0 and after
        // landing it stays 1.
        return clamp01((t - fire) / Math.max(1, land - fire));
    }

    /** Tail travel fraction — 0 while the beam grows, → 1 as it dissipates. */
    private float tailOf(float t) {
        // 0 until closeEnd, then rises to 1 at duration; when closeEnd is past duration the
        // divisor floor of 1 keeps it at 0 until age passes closeEnd.
        return clamp01((t - closeEnd) / Math.max(1, duration - closeEnd));
    }

    // ----------------------------------------------------------------- act

    @Override
    protected void onTick() {
        reachNow = measureReach();
        // Per-tick decay of the hit pulses; from 1 they drop below the 0.04 draw cutoff after
        // about 22 ticks.
        hitOne *= 0.86F;
        hitTwo *= 0.86F;

        // Thrust forward shortly before the first beam fires.
        if (!shoved && age >= fireOne - THRUST_LAG) {
            shoved = true;
            thrustSelf(0F);
        }

        // Charge first, then run the beams.
        if (age <= openEnd) {
            openAct();
        }
        // Exactly one of openAct and runAct runs each tick; the split is at openEnd.
        if (age > openEnd) {
            runAct();
        }

        // First beam lands.
        if (age == landOne) {
            landOneAct();
        }
        // Second beam lands.
        if (age == landTwo) {
            landTwoAct();
        }

        if (age > closeEnd) {
            closeAct();
        }
    }

    @Override
    protected void onMissed() {
        // Clearing the spot is enough to stop renderDark drawing the glyph.
        glyphAt = null; // no glyph on a miss
    }

    /**
     * Charge: both ports light and draw motes inward while the user gathers
     * until the thrust.
     */
    private void openAct() {
        // Fills the glow from 0 to 1 over openEnd ticks of charge.
        open = Math.min(1F, open + 1F / Math.max(1, openEnd));
        // Gathering stops once the thrust has started, even if the charge is still running.
        if (!shoved) gatherSelf(0.5F);

        if (!lit) {
            lit = true;
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55F, 1.0F);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.5F);
            sound(mouth(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.4F, 1.3F);
        }

        // Mirrored motes, the same amount at each port.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 muzzle = muzzle(s);
            Vec3 around = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
            mote(muzzle.add(around.scale(reach() * 0.22 * (0.4 + rnd.nextDouble()))),
                    around.scale(-0.05 - rnd.nextDouble() * 0.03),
                    8 + rnd.nextInt(4), 0.045F * scale, s > 0 ? PINK : VIOLET, WHITE, 0F, 0.93F);
        }

        if (age % 3 == 0) {
            sound(mouth(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.16F, 1.1F + open * 0.7F);
        }
    }

    /**
     * Holding beat: the port glow fades, the first beam (side +1) fires, the
     * second (side -1) follows, and the knot swells where they cross. The
     * victim is held once the first beam has landed.
     */
    private void runAct() {
        open = Math.max(0F, open - 0.05F);

        // Each port sounds as its beam fires.
        if (!firedOne && age >= fireOne) {
            firedOne = true;
            sound(muzzle(1), SoundEvents.VEX_CHARGE, 0.7F, 1.05F);
            sound(muzzle(1), SoundEvents.NOTE_BLOCK_PLING.value(), 0.45F, 1.0F);
        }
        if (!firedTwo && age >= fireTwo) {
            firedTwo = true;
            sound(muzzle(-1), SoundEvents.VEX_CHARGE, 0.7F, 1.55F);
            sound(muzzle(-1), SoundEvents.NOTE_BLOCK_PLING.value(), 0.45F, 1.5F);
        }

        // The knot at the beam crossing swells faster once both beams fly.
        if (firedOne && age <= closeEnd) {
            // Knot growth starts with the first beam and speeds up once both fly; the clamp holds
            // it at 1.
            knot = Math.min(1F, knot + (firedTwo ? 0.22F : 0.1F));
            // The knot sits on beam +1 at the crossing fraction; by the mirror symmetry beam -1
            // passes the same lateral position there.
            Vec3 at = beamPoint(1, crossAt());
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(at.add(out.scale(bore() * 2.0)), out.scale(0.05 + rnd.nextDouble() * 0.04),
                        9 + rnd.nextInt(5), 0.05F * scale, rnd.nextBoolean() ? MAGENTA : WHITE, VIOLET,
                        0F, 0.93F);
            }
            if (age % 3 == 0) {
                sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.22F, 1.2F + knot * 0.6F);
            }
        }

        // Hold the victim after the first hit.
        if (age > landOne && age <= closeEnd) {
            pressTarget(0.28F);
        }
    }

    /**
     * First hit: strike, trauma, sounds and a bloom at the landing point.
     */
    private void landOneAct() {
        hitOne = 1F;
        strikeTarget(0.75F);
        traumaNear(0.30F, 22);
        sound(landing(1), SoundEvents.ELDER_GUARDIAN_CURSE, 0.65F, 1.3F);
        sound(landing(1), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.55F, 1.0F);
        bloom(landing(1), 16);
    }

    /**
     * Second hit: a woozy strike, heavier trauma, sounds, a bloom, and the
     * ground glyph unless the move missed.
     */
    private void landTwoAct() {
        hitTwo = 1F;
        strikeTarget(0.85F, React.WOOZY);
        traumaNear(0.38F, 24);
        sound(landing(-1), SoundEvents.ELDER_GUARDIAN_CURSE, 0.7F, 1.55F);
        sound(landing(-1), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6F, 1.5F);
        sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 0.45F, 1.7F);
        bloom(landing(-1), 20);

        // The glyph spot and the mist flag are only set on a hit; onMissed clears the spot again
        // if the miss is reported later.
        if (!missed) {
            printed = true;
            glyphAt = groundAt(targetCenter.x, targetCenter.z);
        }
    }

    /**
     * Motes on the victim's body, pushed away from the landing point.
     */
    private void bloom(Vec3 at, int count) {
        for (int i = 0; i < count; i++) {
            Vec3 on = onTargetBody();
            Vec3 away = on.subtract(at);
            Vec3 vel = away.lengthSqr() > 1.0E-6
                    ? away.normalize().scale(0.10) : jitter(0.08);
            mote(on, vel.add(jitter(0.05)), 12 + rnd.nextInt(8), 0.055F * scale,
                    rnd.nextBoolean() ? WHITE : PINK, MAGENTA, 0F, 0.94F);
        }
    }

    private void closeAct() {
        knot = Math.max(0F, knot - 0.09F);

        // closeAct first runs at closeEnd + 1, so this plays once on the first dissipating tick.
        if (age == closeEnd + 1) {
            sound(mouth(), SoundEvents.BEACON_DEACTIVATE, 0.4F, 1.6F);
        }

        // Mist rises off the victim once the glyph has been placed.
        if (age % 4 == 0 && printed) {
            mote(onTargetBody(), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    14, 0.04F * scale, VIOLET, WHITE, -0.002F, 0.96F);
        }
    }

    // --------------------------------------------------------------- light

    @Override
    protected void renderCore(VertexConsumer tris, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (fade <= 0.03F) {
            return;
        }

        // Glow at both ports.
        drawAperture(tris, cam, left, up, t, 1);
        drawAperture(tris, cam, left, up, t, -1);

        // Both beams grow to their landing, then dissipate.
        drawBeam(tris, cam, left, up, t, 1);
        drawBeam(tris, cam, left, up, t, -1);

        // The knot where the beams cross.
        drawKnot(tris, cam, left, up, t);

        // Hit flashes at the landing points.
        drawArrivals(tris, cam, left, up, t);
    }

    /** Glow at a port while it charges or its beam flies. */
    private void drawAperture(VertexConsumer tris, Vec3 cam, Vector3f left, Vector3f up, float t, int side) {
        float headNow = headOf(side, t);
        // Ports glow at 0.7 while their beam flies before closeEnd, or at the charge level if that
        // is higher, and both dim together with the tail.
        float charge = Math.max(open, headNow > 0F && t <= closeEnd ? 0.7F : 0F)
                * (1F - tailOf(t));
        if (charge <= 0.04F) {
            return;
        }
        Vec3 muzzle = muzzle(side);
        Vec3 axis = landing(side).subtract(muzzle);
        // A zero-length port-to-landing line falls back to the aim so ring orientation stays
        // defined.
        axis = axis.lengthSqr() > 1.0E-6 ? axis.normalize() : dir;
        float r = bore() * (2.2F + 0.8F * charge);

        FxGeometry.ringDir(tris, cam, muzzle.x, muzzle.y, muzzle.z, axis,
                r, r * 0.26F, side > 0 ? PINK : VIOLET, 0.55F * charge * fade, 16);
        FxGeometry.disc(tris, cam, muzzle, axis, r * 0.72F, 14, WHITE, MAGENTA, 0.45F * charge * fade, 0F);

        // Soft haze kept faint so the ring stays the focus.
        FxGeometry.puff(tris, cam, left, up, muzzle.x, muzzle.y, muzzle.z,
                r * 1.4F, VIOLET, DEEP, 0.24F * charge * fade, SIDES + 4);
        FxGeometry.starBurst(tris, cam, left, up, muzzle.x, muzzle.y, muzzle.z,
                r * 1.3F, r * 0.22F, 4, WHITE, PINK, 0.30F * charge * fade, t * 0.22F * side);
    }

    /** One beam: head growing, tail dissipating, hoops riding along it. */
    private void drawBeam(VertexConsumer tris, Vec3 cam, Vector3f left, Vector3f up, float t, int side) {
        float head = headOf(side, t);
        if (head <= 0F) {
            return;
        }
        float tail = tailOf(t);
        if (tail >= 1F) {
            return;
        }
        float alive = 1F - tail * 0.35F; // thins as it dissipates
        float w = bore() * alive;

        Vec3 from = muzzle(side);
        Vec3 to = landing(side);

        // Stacked tubes from the tail to the head: colored sheath, white core.
        int spans = Math.max(1, Math.round(SPANS * (head - tail)));
        for (int i = 0; i < spans; i++) {
            double k0 = tail + (double) ((head - tail) * i) / spans;
            double k1 = tail + (double) ((head - tail) * (i + 1)) / spans;
            Vec3 a = from.lerp(to, k0);
            Vec3 b = from.lerp(to, k1);
            FxGeometry.cylinder(tris, cam, a, b, w * 2.3F, w * 2.3F, SIDES,
                    side > 0 ? PINK : VIOLET, MAGENTA, 0.26F * alive * fade, 0.26F * alive * fade);
            FxGeometry.cylinder(tris, cam, a, b, w * 0.8F, w * 0.8F, SIDES,
                    WHITE, WHITE, 0.85F * alive * fade, 0.85F * alive * fade);
        }

        // Brighter hoops travelling along the visible part of the beam.
        Vec3 axis = to.subtract(from);
        axis = axis.lengthSqr() > 1.0E-6 ? axis.normalize() : dir;
        for (int i = 0; i < HOOPS; i++) {
            // Hoops are evenly phased a quarter apart and cycle along the beam; ones outside the
            // visible tail-to-head stretch are skipped.
            float k = (t * HOOP_RATE + (float) i / HOOPS) % 1F;
            if (k < tail || k > head) {
                continue;
            }
            Vec3 pos = from.lerp(to, k);
            FxGeometry.ringDir(tris, cam, pos.x, pos.y, pos.z, axis,
                    w * 3.4F, w * 0.5F, WHITE, 0.4F * alive * fade, 14);
        }

        // Advancing head flare.
        if (head < 1F) {
            Vec3 front = from.lerp(to, head);
            FxGeometry.disc(tris, cam, front, axis, w * 2.6F, 14, WHITE, MAGENTA, 0.55F * fade, 0F);
        }
    }

    /**
     * The knot where the two beams cross, shown once the first beam has
     * reached the crossing.
     */
    private void drawKnot(VertexConsumer tris, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (knot <= 0.04F) {
            return;
        }
        double k = crossAt();
        // The knot waits for the first beam's head to pass the crossing fraction, even though knot
        // starts growing at firing.
        if (headOf(1, t) < k) {
            return; // the first beam hasn't reached the crossing yet
        }
        Vec3 at = beamPoint(1, k);
        float r = bore() * (3.0F + 1.6F * knot);

        // One ring around each beam's axis at the crossing.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 axis = landing(s).subtract(muzzle(s));
            axis = axis.lengthSqr() > 1.0E-6 ? axis.normalize() : dir;
            FxGeometry.ringDir(tris, cam, at.x, at.y, at.z, axis,
                    r, r * 0.20F, s > 0 ? PINK : VIOLET, 0.5F * knot * fade, 18);
        }
        // Core glow and flare.
        FxGeometry.sphereBand(tris, cam, at, UP, r * 0.55F, -1.4F, 1.4F, 2, SIDES + 4,
                MAGENTA, WHITE, 0.20F * knot * fade, 0.45F * knot * fade);
        FxGeometry.starBurst(tris, cam, left, up, at.x, at.y, at.z,
                r * 1.5F, r * 0.24F, 6, WHITE, MAGENTA, 0.42F * knot * fade, t * 0.16F);
    }

    /** Hit flashes at both landing points. */
    private void drawArrivals(VertexConsumer tris, Vec3 cam, Vector3f left, Vector3f up, float t) {
        drawArrival(tris, cam, left, up, t, 1, hitOne);
        drawArrival(tris, cam, left, up, t, -1, hitTwo);
    }

    private void drawArrival(VertexConsumer tris, Vec3 cam, Vector3f left, Vector3f up,
                             float t, int side, float hit) {
        if (hit <= 0.04F) {
            return;
        }
        Vec3 at = landing(side); // on the victim, off the centreline
        Vec3 axis = at.subtract(muzzle(side));
        axis = axis.lengthSqr() > 1.0E-6 ? axis.normalize() : dir;
        // Flash radius grows from 0.7 to 2.3 victim half-widths as the pulse decays from 1 to 0,
        // while alpha falls with it.
        float r = (float) (victimHalf() * (0.7 + (1F - hit) * 1.6));

        // Small, brief flashes that widen as the pulse decays.
        FxGeometry.ringDir(tris, cam, at.x, at.y, at.z, axis,
                r, r * 0.16F, WHITE, 0.55F * hit * fade, 20);
        FxGeometry.ringDir(tris, cam, at.x, at.y, at.z, axis,
                r * 0.6F, r * 0.12F, side > 0 ? PINK : VIOLET, 0.45F * hit * fade, 16);
        FxGeometry.starBurst(tris, cam, left, up, at.x, at.y, at.z,
                r * 0.8F, r * 0.14F, 5, WHITE, MAGENTA, 0.38F * hit * fade, t * 0.12F * side);
    }

    /**
     * The ground glyph under the victim, fading after the second hit.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (glyphAt == null || fade <= 0.03F) {
            return;
        }
        float r = (float) (victimHalf() * 1.5);
        // Glyph alpha eases from 0.24 down to 30% of that between the second hit and the end of
        // the move, scaled by fade.
        float alpha = 0.24F * fade * (1F - clamp01((t - landTwo) / Math.max(1, duration - landTwo)) * 0.7F);
        FxGeometry.glyph(fog, cam, glyphAt.x, glyphAt.y + BED_LIFT, glyphAt.z,
                r, GLYPH_SIDES, r * 0.14F, t * 0.02, HAZE, alpha, true);
    }
}
