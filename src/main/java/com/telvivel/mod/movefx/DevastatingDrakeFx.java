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
 * Devastating Drake — the dragon forges a lance of destruction, then drops it on the target.
 *
 * <p>A patient preparation followed by a single violent result, in four turns:
 * <ol>
 *   <li><b>Pressure</b> — rings travel out along the lane between the caster and the target,
 *       and a low ground fog creeps along it.</li>
 *   <li><b>Forge</b> — embers fold INWARD out of the surrounding air into the forge point while
 *       a long lance condenses there.</li>
 *   <li><b>The fall</b> — the lance is released and falls into the target, accelerating, while a
 *       shrinking mark sits on the ground under the impact point.</li>
 *   <li><b>The wound</b> — the ground opens in cracks that run outward from the point, rock is
 *       thrown into the air and falls back, and a column stands over the impact and fades.</li>
 * </ol>
 */
final class DevastatingDrakeFx extends AbstractMoveFx {

    // ---- palette ---------------------------------------------------------------------------------
    private static final int WHITE = -396801;
    private static final int PALE = -2308865;
    private static final int MAGENTA = -1815041;
    private static final int VIOLET = -7522049;
    private static final int DEEP = -14673010;
    private static final int SMOKE = -14346697;
    private static final int STONE = -11910840;

    // ---- timeline, as % of the move ------------------------------------------------------------
    private static final int NOMINAL = 100;
    private static final int PRESSURE = 20;    // end of the moat of pressure
    private static final int FORGE = 44;       // end of the forge - full lance, released
    private static final int LAND = 58;        // impact
    private static final int EMBERS = 76;      // end of the wound, start of the embers

    // ---- the lance: a fixed length scaled off what this dragon and this target actually are -----
    /** lance length in multiples of the larger of the caster and target spans */
    private static final double LANCE_OF_BODY = 2.6;
    /** lance width, as a multiple of its own length - it is a lance, not a sword */
    private static final double LANCE_GIRTH = 0.17;
    /** strands braided into the lance core */
    private static final int BRAID_STRANDS = 3;
    /** braid turns along the lance */
    private static final float BRAID_TURNS = 2.6f;

    /** how far back along the lane the drop starts, in lane lengths (plus one lance length) */
    private static final double FALL_RUN = 1.15;
    /** height of the drop start per block of run back - a slanted dive, not a vertical stab */
    private static final double FALL_RISE = 0.55;

    // ---- the moat of pressure ------------------------------------------------------------------
    private static final int HOOPS = 7;
    private static final int HOOP_SPACING = 3;   // ticks between one ring and the next
    /** blocks/tick a ring travels out (1.6 times that on its way back) */
    private static final double HOOP_SPEED = 1.9;

    // ---- the wound ------------------------------------------------------------------------------
    private static final int FISSURES = 4;
    /** how far a crack runs before it stops, as a multiple of lance length */
    private static final double FISSURE_REACH = 1.5;
    /** ticks the cracks take to finish running */
    private static final int FISSURE_STEPS = 9;
    /** downward acceleration for a thrown fragment, blocks/tick^2 */
    private static final double RUBBLE_FALL = 0.036;
    /** per-tick drag on a fragment's velocity */
    private static final double RUBBLE_DRAG = 0.976;
    /** cap on live fragments */
    private static final int MAX_RUBBLE = 48;

    /** world up */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** one ring of the moat, anchored ON the lane line and travelling along it */
    private static final class Hoop {
        double along;             // blocks out from the lane start
        double station;           // how far it parks (further hoops park further out)
        float radius;
        boolean returning;
    }

    /** one crack in the ground, grown outward from the impact point */
    private static final class Fissure {
        final List<Vec3> pts = new ArrayList<>();
        Vec3 heading;             // outward direction, a quarter turn apart from the other cracks
        Vec3 side;
        float heat = 1f;          // 1 = live incandescent segment, 0 = cooled dark stone
    }

    /** one throw of rubble out of the wound */
    private static final class Rubble {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        double yaw;
        long seed;
        /** the y of the floor it lands on - sampled once per fall, NaN until then */
        double floor = Double.NaN;
        int age, life;
        boolean resting;
    }

    private final List<Hoop> hoops = new ArrayList<>();
    private final List<Fissure> fissures = new ArrayList<>();
    private final List<Rubble> rubble = new ArrayList<>();

    /** horizontal unit lane, caster to target */
    private final Vec3 lane, lateral;

    // ---- phase boundaries (ticks) ---------------------------------------------------------------
    private final int pressureEnd, forgeEnd, landTick, emberTick;

    // ---- geometry state -------------------------------------------------------------------------
    /** caster reach, measured once per tick */
    private double reachNow;
    /** the lance's launch line, frozen the tick it is released — everything falls along it */
    private Vec3 fallFrom, fallAxis;
    private Vec3 strikeAt;
    private double fallDist;
    private float forged;          // lance length fraction, 0..1
    private float dropped;         // fall progress, 0..1
    private float column;          // standing column strength, 0..1
    private float quake;           // impact trauma fall-off, 1..0
    private boolean landed;        // the lance is GONE - stop drawing it

    private int growlsHeard;

    DevastatingDrakeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        Vec3 run = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        // When caster and target share a column, the horizontal run is near zero and normalising
        // would fail, so the lane defaults to +x.
        lane = run.lengthSqr() > 1.0E-6 ? run.normalize() : new Vec3(1, 0, 0);
        // lateral is the lane turned a quarter turn about vertical, a horizontal unit vector
        // perpendicular to it.
        lateral = new Vec3(-lane.z, 0, lane.x);

        // The Math.max chain keeps phases in order even for short durations: at least 6 ticks of
        // forge, 5 of fall, and 8 of wound.
        pressureEnd = Math.max(4, beat(PRESSURE));
        forgeEnd = Math.max(pressureEnd + 6, beat(FORGE));
        // Landing is held at least 16 ticks before the end so the wound and embers have room; the
        // max with forgeEnd + 5 wins if the two conflict.
        landTick = Math.max(forgeEnd + 5, Math.min(duration - 16, beat(LAND)));
        emberTick = Math.max(landTick + 8, Math.min(duration - 6, beat(EMBERS)));
    }

    /** a nominal timeline point scaled to this move's duration, rounded, at least one tick */
    private int beat(int nominal) {
        // Example: with a 60-tick duration, FORGE 44 maps to round(44 * 60 / 100) = round(26.4) =
        // 26.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /** the caster's posed box, or a default box around the source */
    private AABB casterShell() {
        AABB posed = posedUserBox();
        return posed != null ? posed : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureReach() {
        AABB b = casterShell();
        // The reach is the largest dimension of the caster box, floored at 0.2 so lance sizes
        // never collapse to zero.
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double reach() {
        // Before the first tick sets reachNow, reach is measured on demand.
        return reachNow > 0 ? reachNow : measureReach();
    }

    private AABB victimShell() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double victimSpan() {
        AABB b = victimShell();
        return Math.max(0.2, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /** the lance's length, large relative to both bodies - derived from their real sizes */
    private double lanceLength() {
        return Math.max(reach(), victimSpan()) * LANCE_OF_BODY;
    }

    private float lanceGirth() {
        return (float) (lanceLength() * LANCE_GIRTH);
    }

    // ---- shared trajectory ----------------------------------------------------------------------

    /** start of the lane, partway up the caster */
    private Vec3 laneFrom() {
        return casterGround().add(0, reach() * 0.55, 0);
    }

    private Vec3 laneTo() {
        return victimShell().getCenter();
    }

    private double laneLength() {
        return Math.max(reach() * 2.0, laneFrom().distanceTo(laneTo()));
    }

    /** the MARK: where the lance lands, fixed once the drop is aimed */
    private Vec3 mark() {
        // Once aim() has stored strikeAt, the mark no longer follows the target, so everything
        // after release lands on one fixed spot even if the target moves.
        if (strikeAt != null) return strikeAt;
        Vec3 c = laneTo();
        Vec3 floor = groundAt(c.x, c.z);
        // At the body, no higher than half the victim's span above the floor.
        return new Vec3(c.x, Math.min(c.y, floor.y + victimSpan() * 0.5), c.z);
    }

    /** Commit the drop trajectory. Called once, at release — from then on the lance and its
     * falling position are a PURE FUNCTION of the mark, never re-derived from a moving target. */
    private void aim() {
        Vec3 m = mark();
        double run = laneLength() * FALL_RUN + lanceLength();
        // Worked example: a 10-block lane and 5-block lance give run = 10 * 1.15 + 5 = 16.5, so
        // the drop starts 16.5 blocks back down the lane and 16.5 * 0.55 = 9.075 blocks higher.
        Vec3 from = m.subtract(lane.scale(run)).add(0, run * FALL_RISE, 0);
        fallFrom = from;
        Vec3 line = m.subtract(from);
        // The drop distance is floored at 1 block so the axis normalisation below never divides by
        // zero.
        fallDist = Math.max(1.0, line.length());
        fallAxis = line.scale(1.0 / fallDist);
        strikeAt = m;
    }

    /** where the lance forms: the start of the drop line */
    private Vec3 forgePoint() {
        if (fallFrom != null) return fallFrom;
        // thrown line not committed yet: the would-be drop point, which the fall will then reuse
        Vec3 m = mark();
        // This repeats the formula in aim() so the lance forms exactly where the committed fall
        // will start; both must change together or the lance jumps at release.
        double run = laneLength() * FALL_RUN + lanceLength();
        return m.subtract(lane.scale(run)).add(0, run * FALL_RISE, 0);
    }

    private Vec3 aimAxis() {
        return fallAxis != null ? fallAxis : mark().subtract(forgePoint()).normalize();
    }

    /** where the lance's POINT is at tick t - rides the held axis through forge+release, then
     * falls along the committed line. One formula, so there is no seam to animate: the lance is
     * always the lance, only WHERE it is moves. */
    private Vec3 lanceTip(float t) {
        Vec3 held = forgePoint().add(aimAxis().scale(lanceLength()));
        // Before release, or if aim() never ran, the tip is held at the forge point plus one full
        // lance length along the aim axis, regardless of how far the lance has condensed.
        if (t <= forgeEnd || fallAxis == null) return held;
        // k runs 0..1 over the fall window; the divisor is clamped to at least 1 tick, though the
        // constructor already keeps landTick at least 5 ticks after forgeEnd.
        float k = Math.max(0f, Math.min(1f, (t - forgeEnd) / Math.max(1, landTick - forgeEnd)));
        // accelerates - a weapon dropped, not lifted
        double travel = Math.max(0.0, fallDist - lanceLength()) * (k * k);
        return held.add(fallAxis.scale(travel));
    }

    /** where the lance's BUTT is - it trails the point along the aim by the forged length. */
    private Vec3 lanceBack(float t) {
        // The butt trails by the forged fraction, so while condensing the lance grows backward
        // from a fixed point rather than forward toward the target.
        return lanceTip(t).subtract(aimAxis().scale(lanceLength() * forged));
    }

    /** the braid's own little frame - perpendicular to the aim, stable as the lance spins */
    private Vec3[] braidBasis() {
        Vec3 a = aimAxis();
        Vec3 u = a.cross(UP);
        // If the aim is vertical, crossing with UP gives a zero vector, so the x axis is used
        // instead to keep the basis defined.
        if (u.lengthSqr() < 1.0E-8) u = a.cross(new Vec3(1, 0, 0));
        u = u.normalize();
        return new Vec3[]{u, a.cross(u).normalize()};
    }

    // ======================================================================================
    // TICK
    // ======================================================================================

    @Override
    protected void onTick() {
        // Reach is measured once per tick and cached so every derived size in this tick agrees.
        reachNow = measureReach();

        if (age == 1) {
            channelSelf(Math.max(4, forgeEnd));
            sound(laneFrom(), SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 0.85f);       // the entrance
            sound(laneFrom(), SoundEvents.WARDEN_SONIC_BOOM, 0.55f, 0.75f);
            traumaNear(0.18f, 40.0);
        }

        if (age <= pressureEnd) pressureAct();
        if (age > pressureEnd && age <= forgeEnd) forgeAct();
        // Release runs on the same tick as the last forgeAct call, after it, so forged ends at
        // exactly 1 and the trajectory is committed before fallAct first runs on the next tick.
        if (age == forgeEnd) release();
        if (age > forgeEnd && age < landTick) fallAct();
        // The phase checks use strict and inclusive bounds so each tick runs exactly one phase
        // act, with release and breakFloor as single-tick events on the boundaries.
        if (age == landTick) breakFloor();
        if (age > landTick && age <= emberTick) woundAct();
        if (age > emberTick) emberAct();

        advanceHoops();
        advanceRubble();
        // Cracks cool by 3.5% per tick, but growFissures resets heat to 1 each time a segment is
        // added, so they only cool once growth stops.
        for (Fissure f : fissures) f.heat *= 0.965f;
        quake *= 0.9f;
    }

    // ---- O pressure: the moat of rings and ground fog ------------------------------------------

    private void pressureAct() {
        // Hoops launch out along the lane on their own spacing, parking further out each time.
        if ((age - 1) % HOOP_SPACING == 0 && hoops.size() < HOOPS) {
            int i = hoops.size();
            Hoop h = new Hoop();
            h.along = 0;
            // Each later hoop parks 13% of the lane further out, e.g. the first at 22% and the
            // seventh at 100% of the lane length.
            h.station = laneLength() * (0.22 + 0.13 * i);
            h.radius = (float) (Math.max(reach(), victimSpan()) * (0.9 + 0.16 * i));
            hoops.add(h);
            sound(laneFrom(), SoundEvents.BREEZE_SHOOT, 0.5f, 0.7f + rnd.nextFloat() * 0.25f);
        }

        // Dry ground fog creeps along the lane.
        for (int i = 0; i < 3; i++) {
            double along = rnd.nextDouble() * laneLength();
            double side = (rnd.nextDouble() - 0.5) * Math.max(reach(), victimSpan()) * 3.0;
            Vec3 at = laneFrom().add(lane.scale(along)).add(lateral.scale(side));
            // Snap onto the real surface under it - a fixed caster floor is wrong the moment the
            // lane runs uphill, off an overhang, or over a gap.
            Vec3 on = groundAt(at.x, at.z).add(0, 0.08, 0);
            puff(on, lane.scale(0.10 + rnd.nextDouble() * 0.08).add(0, 0.02, 0), 18 + rnd.nextInt(10),
                    (float) (reach() * 0.22), 0.03f, SMOKE, 0.22f, 0.004f, 0.95f);
        }

        if (age % 4 == 0) sound(laneTo(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 0.55f + rnd.nextFloat() * 0.2f);
    }

    // ---- O forge: embers fold inward, the lance condenses at the forge point -------------------

    private void forgeAct() {
        float k = (float) (age - pressureEnd) / Math.max(1, forgeEnd - pressureEnd);
        // Forging starts at 15% and is clamped to 1, so the lance is visible from the first forge
        // tick and reaches full length slightly before release.
        forged = Math.min(1f, 0.15f + k * 0.95f);
        Vec3 at = forgePoint();

        if (age == pressureEnd + 1) {
            sound(at, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8f, 0.7f);             // core building
            sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 0.6f);
        }

        // Embers come INWARD: spawned in a ring out in the space around, told to arrive at the forge point.
        Vec3[] f = braidBasis();
        for (int i = 0; i < 4; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang)));
            double far = lanceLength() * (1.2 + rnd.nextDouble() * 1.6);
            Vec3 from = at.add(out.scale(far)).add(aimAxis().scale(lanceLength() * rnd.nextDouble()));
            Vec3 v = at.subtract(from).normalize().scale(0.12 + rnd.nextDouble() * 0.09);
            mote(from, v, 10 + rnd.nextInt(6), lanceGirth() * 0.22f,
                    rnd.nextBoolean() ? MAGENTA : PALE, DEEP, 0f, 0.97f);
        }

        // The tone climbs as the weapon takes shape.
        if (age % 3 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, Math.min(2.0f, 0.75f + k * 0.9f));
        if (age == pressureEnd + 6) sound(laneTo(), SoundEvents.ENDER_DRAGON_AMBIENT, 0.4f, 0.65f);
    }

    // ---- O release ------------------------------------------------------------------------------

    private void release() {
        aim();
        forged = 1f;
        sound(forgePoint(), SoundEvents.ENDER_DRAGON_SHOOT, 0.9f, 0.65f);
        sound(forgePoint(), SoundEvents.BREEZE_SHOOT, 0.7f, 0.55f);
        traumaNear(0.22f, 38.0);
    }

    // ---- O the fall -----------------------------------------------------------------------------

    private void fallAct() {
        float k = (float) (age - forgeEnd) / Math.max(1, landTick - forgeEnd);
        dropped = k;
        Vec3 tip = lanceTip(age);
        Vec3[] f = braidBasis();

        for (int i = 0; i < 5; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = f[0].scale(Math.cos(ang)).add(f[1].scale(Math.sin(ang)));
            mote(tip.subtract(aimAxis().scale(lanceLength() * rnd.nextDouble() * 0.8))
                            .add(out.scale(lanceGirth() * 0.9)),
                    out.scale(0.04).subtract(aimAxis().scale(0.10 + rnd.nextDouble() * 0.10)),
                    12 + rnd.nextInt(8), lanceGirth() * 0.28f,
                    i % 2 == 0 ? MAGENTA : WHITE, DEEP, 0f, 0.95f);
        }
        if (age % 2 == 0) sound(tip, SoundEvents.BREEZE_SHOOT, 0.38f, Math.min(2.0f, 0.7f + k * 0.7f));
        // This fires once, on the tick halfway through the fall window, using integer division.
        if (age == forgeEnd + Math.max(1, (landTick - forgeEnd) / 2))
            sound(mark(), SoundEvents.WIND_CHARGE_BURST.value(), 0.45f, 0.7f);
    }

    // ---- O impact -------------------------------------------------------------------------------

    private void breakFloor() {
        dropped = 1f;
        column = 1f;
        quake = 1f;
        // landed stops the lance being drawn from this tick on; the column and cracks replace it.
        landed = true;
        Vec3 at = mark();

        // The impact hits the target on the landing tick, not at release, because the lance only
        // reaches the mark now.
        strikeTarget(1.8f, AbstractMoveFx.React.CRUMPLE);         // burst into the body now it lands
        traumaNear(1.0f, 44.0);

        sound(at, SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.0f, 0.6f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.55f);
        sound(at, SoundEvents.MACE_SMASH_GROUND, 0.9f, 0.55f);
        sound(at, SoundEvents.RAVAGER_ROAR, 0.7f, 0.6f);

        // Cracks start running the moment the ground does: four, a quarter turn apart.
        for (int i = 0; i < FISSURES; i++) {
            Fissure f = new Fissure();
            // The cracks sit a quarter turn apart, offset by the lane angle plus 0.4 radians so
            // none runs straight back along the lane.
            double ang = (Math.PI / 2) * i + Math.atan2(lane.z, lane.x) + 0.4;
            f.heading = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            f.side = new Vec3(-f.heading.z, 0, f.heading.x);
            f.pts.add(groundAt(at.x, at.z).add(0, 0.05, 0));
            fissures.add(f);
        }

        // Spray, not collapse: a fast rising plume of cast-colour motes, and several clouds of
        // dust left where the ground was thrown up.
        for (int i = 0; i < 26; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            mote(at.add(jitter(lanceGirth())),
                    out.scale(0.14 + rnd.nextDouble() * 0.16).add(0, 0.16 + rnd.nextDouble() * 0.18, 0),
                    18 + rnd.nextInt(14), lanceGirth() * 0.30f,
                    i % 3 == 0 ? WHITE : MAGENTA, DEEP, 0.016f, 0.95f);
        }
        for (int i = 0; i < 8; i++) {
            puff(at.add(jitter(lanceGirth() * 1.5)), jitter(0.06).add(0, 0.05, 0),
                    28 + rnd.nextInt(16), (float) (lanceGirth() * 1.6), 0.05f, SMOKE, 0.32f);
        }
    }

    // ---- O the wound: cracks grow, rock throws, the column stands ------------------------------

    private void woundAct() {
        float k = (float) (age - landTick) / Math.max(1, emberTick - landTick);
        column = 1f - k * 0.35f;        // still towering, already quieting
        pressTarget(0.9f - k * 0.4f);

        // Cracks advance outward from the point, in small steps, each leaving its own segment.
        int step = age - landTick;
        // Each crack gains at most FISSURE_STEPS segments, reaching about FISSURE_REACH lance
        // lengths out; the wander and ground snapping make the true length vary.
        if (step <= FISSURE_STEPS) {
            growFissures(step);
        }

        // Step 0 never occurs here because woundAct starts the tick after landing, so the first
        // snap falls on step 5.
        if (step % 5 == 0) {
            strikeTarget(0.5f, AbstractMoveFx.React.SNAP);
        }

        // The glow burns itself out - a short echo, not a light show.
        if (age % 3 == 0) {
            Vec3 on = mark().add(jitter(lanceGirth() * 0.8));
            mote(on, new Vec3(0, 0.12 + rnd.nextDouble() * 0.12, 0).add(jitter(0.05)),
                    22 + rnd.nextInt(14), lanceGirth() * 0.26f, MAGENTA, DEEP, 0f, 0.96f);
        }
        if (step % 6 == 0) sound(mark(), SoundEvents.TUFF_BREAK, 0.45f, 0.6f + rnd.nextFloat() * 0.25f);
    }

    /** Extend every crack by one segment, throwing stone as it runs.
     * Reads the ground under each NEW segment and throws from THERE, not from the impact point,
     * so the line can climb a step or run under a ledge. */
    private void growFissures(int step) {
        double reachOut = lanceLength() * FISSURE_REACH;
        for (Fissure f : fissures) {
            Vec3 last = f.pts.get(f.pts.size() - 1);
            double stride = reachOut / FISSURE_STEPS;
            // Mostly along the heading, with a little wander so it is not ruled.
            Vec3 next = last.add(f.heading.scale(stride)).add(f.side.scale((rnd.nextDouble() - 0.5) * stride * 0.4));
            // Keep the crack ON the ground it is growing over.
            Vec3 on = groundAt(next.x, next.z).add(0, 0.05, 0);
            f.pts.add(on);
            f.heat = 1f;

            // Rock throws itself out of the line as it opens - sparse, not at every link.
            if (rubble.size() < MAX_RUBBLE && rnd.nextInt(3) != 0) throwRubble(on);

            // and a thin rising dust where it opened
            puff(on.add(jitter(stride * 0.3)), new Vec3(0, 0.06, 0).add(jitter(0.03)),
                    24 + rnd.nextInt(14), (float) (stride * 0.45), 0.04f, SMOKE, 0.26f, 0.004f, 0.94f);
        }
        // Muffled stone noises along the line.
        if (step == 1) sound(mark(), SoundEvents.DEEPSLATE_BREAK, 0.6f, 0.6f);
        else if (step % 2 == 0) sound(mark(), SoundEvents.TUFF_BREAK, 0.5f, 0.6f + rnd.nextFloat() * 0.25f);
    }

    private void throwRubble(Vec3 at) {
        // Fragment SIZE mirrors the crack's own scale - this is the ground it came out of.
        double s = lanceGirth() * (0.30 + rnd.nextDouble() * 0.35);
        Rubble r = new Rubble();
        r.pos = at;
        r.prev = at;
        r.vel = jitter(0.09).add(0, 0.16 + rnd.nextDouble() * 0.12, 0);   // thrown UP first
        r.hx = (float) s;
        r.hy = (float) (s * (0.4 + rnd.nextDouble() * 0.4));              // plates, not blocks
        r.hz = (float) (s * (0.7 + rnd.nextDouble() * 0.6));
        r.yaw = rnd.nextDouble() * Math.PI;
        r.seed = rnd.nextLong();
        r.life = 70 + rnd.nextInt(34);
        rubble.add(r);
    }

    // ---- O embers: the column settles, dark ground holds ---------------------------------------

    private void emberAct() {
        column = Math.max(0f, column - 0.05f);

        // A little residual heat from the lance in the ground itself.
        for (int i = 0; i < 2; i++) {
            Vec3 on = mark().add(jitter(lanceGirth() * 1.2));
            mote(on, new Vec3(0, 0.05 + rnd.nextDouble() * 0.06, 0).add(jitter(0.03)),
                    30 + rnd.nextInt(20), lanceGirth() * 0.20f, VIOLET, MAGENTA, 0f, 0.99f);
        }

        // Hoops are recalled only now; until then they stay parked at their stations.
        if (age == emberTick + 2) {
            // Dismissal, never a burst: rings are recalled back down the lane.
            for (Hoop h : hoops) h.returning = true;
            // The counter keeps this growl from playing more than twice.
            if (growlsHeard < 2) {
                growlsHeard++;
                sound(laneTo(), SoundEvents.ENDER_DRAGON_GROWL, 0.55f, 0.55f);
            }
        }
        if (age == emberTick + 4) sound(mark(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.35f, 0.6f);
    }

    // ---- continuous updates ---------------------------------------------------------------------

    private void advanceHoops() {
        Iterator<Hoop> it = hoops.iterator();
        while (it.hasNext()) {
            Hoop h = it.next();
            if (h.returning) {
                h.along -= HOOP_SPEED * 1.6;
                // A returning hoop is removed once it is one body span behind the lane start.
                if (h.along < -Math.max(reach(), victimSpan())) {
                    it.remove();
                    continue;
                }
            } else {
                h.along = Math.min(h.station, h.along + HOOP_SPEED);
            }

            // The moat leaves ground fog where each ring passes, like weather clearing a road.
            if (!h.returning && h.along < h.station && age % 2 == 0) {
                Vec3 c = laneFrom().add(lane.scale(h.along));
                Vec3 on = groundAt(c.x, c.z);
                puff(on.add(jitter(h.radius * 0.6)).add(0, 0.06, 0),
                        lane.scale(0.06).add(0, 0.03, 0), 16 + rnd.nextInt(8),
                        h.radius * 0.28f, 0.03f, SMOKE, 0.18f, 0.004f, 0.94f);
            }
        }
    }

    private void advanceRubble() {
        Iterator<Rubble> it = rubble.iterator();
        while (it.hasNext()) {
            Rubble r = it.next();
            // prev is copied every tick, resting or not, so drawRubble can interpolate prev to
            // pos; for a resting fragment both are equal and it holds still.
            r.prev = r.pos;
            if (!r.resting) {
                r.vel = r.vel.add(0, -RUBBLE_FALL, 0).scale(RUBBLE_DRAG);
                Vec3 next = r.pos.add(r.vel);
                // The floor is only consulted while descending, so a fragment thrown up through a
                // ledge never snaps onto it on the way up.
                if (r.vel.y < 0) {
                    // Sample the floor under the fragment once per fall.
                    if (Double.isNaN(r.floor)) {
                        double found = surfaceUnder(next.x, next.z, next.y);
                        // A surface that is not below it counts as none: it keeps falling.
                        r.floor = found < next.y ? found : Double.NEGATIVE_INFINITY;
                    }
                    // The fragment rests with its centre one half-height above the floor, so hy
                    // doubles as the resting offset; flatter plates settle lower.
                    double rest = r.floor + r.hy;
                    if (next.y <= rest) {
                        next = new Vec3(next.x, rest, next.z);
                        // Only a landing faster than 0.14 blocks/tick downward bounces; anything
                        // slower settles for good, which guarantees a fragment stops after a few
                        // bounces since each one keeps only 22% of the vertical speed.
                        if (r.vel.y < -0.14) {
                            // A damped bounce. A boulder does not skip.
                            r.vel = new Vec3(r.vel.x * 0.4, -r.vel.y * 0.22, r.vel.z * 0.4);
                            // Clearing the floor back to NaN forces a fresh surfaceUnder sample on
                            // the next downward tick, because the bounce has moved the fragment
                            // horizontally and the floor it will land on may differ from the one
                            // it just hit.
                            r.floor = Double.NaN;   // the surface under the NEW position is different
                        } else {
                            r.resting = true;
                            r.vel = Vec3.ZERO;
                        }
                    }
                }
                r.pos = next;
            }
            // Age advances and fragments expire even while resting, so every fragment is removed
            // within 70 to 103 ticks of being thrown.
            if (++r.age >= r.life) it.remove();
        }
    }

    // ======================================================================================
    // DRAW — transparent pass
    // ======================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        drawHoops(buffer, cam, t);
        if (forged > 0.02f && !landed) drawLance(buffer, cam, camLeft, camUp, t);
        drawMark(buffer, cam, t);
        drawFissures(buffer, cam, camLeft, camUp);
        if (column > 0.02f) drawColumn(buffer, cam, camLeft, camUp, t);
    }

    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        if (hoops.isEmpty()) return;
        // partial is the fraction of the current tick elapsed, clamped to 0..1, used to
        // interpolate between tick states.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Hoop h : hoops) {
            // interpolate each ring's own motion, so the drift stays smooth at any fps
            double along = h.returning ? h.along - HOOP_SPEED * 1.6 * partial
                    : Math.min(h.station, h.along + HOOP_SPEED * partial);
            Vec3 c = laneFrom().add(lane.scale(along));
            float a = (h.returning ? 0.30f : 0.55f) * fade;
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, lane, h.radius, h.radius * 0.16f, MAGENTA, a, 28);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, lane, h.radius * 0.78f, h.radius * 0.07f, WHITE, a * 0.7f, 24);
            FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, lane, h.radius * 1.22f, h.radius * 0.26f, DEEP, a * 0.35f, 24);
        }
    }

    private void drawLance(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 tip = lanceTip(t);
        Vec3 back = lanceBack(t);
        Vec3 ax = aimAxis();
        float g = lanceGirth() * forged;                       // it thickens as it condenses
        float len = (float) (lanceLength() * forged);
        float a = fade * (0.55f + 0.45f * forged);

        // shaft: a hot core inside a heavier sheath, so it reads as metal not smoke
        float spin = t * 0.22f;
        FxGeometry.cylinder(buffer, cam, back, tip.subtract(ax.scale(g * 1.6)),
                g * 0.55f, g * 0.22f, 14, DEEP, MAGENTA, 0.45f * a, 0.6f * a);
        FxGeometry.cylinder(buffer, cam, back, tip, g * 0.26f, 0.02f, 12, WHITE, PALE,
                0.85f * a, 0.95f * a);

        // the braid - strands woven around the shaft, spinning
        for (int s = 0; s < BRAID_STRANDS; s++) {
            float start = spin + (float) (Math.PI * 2.0 / BRAID_STRANDS) * s;
            FxGeometry.spiralDir(buffer, cam, back.x, back.y, back.z, ax, g * 0.95f, len,
                    BRAID_TURNS, start, g * 0.20f, MAGENTA, 0.65f * a, 40, forged);
            FxGeometry.spiralDir(buffer, cam, back.x, back.y, back.z, ax, g * 0.95f, len,
                    BRAID_TURNS, start, g * 0.08f, WHITE, 0.80f * a, 40, forged);
        }

        // banding rings, so the length reads at a glance
        for (int i = 0; i < 3; i++) {
            Vec3 on = back.add(ax.scale(len * (0.2 + 0.28 * i)));
            FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, ax, g * (1.0f - 0.18f * i),
                    g * 0.14f, PALE, 0.45f * a, 20);
        }

        // the point burns
        FxGeometry.spark(buffer, cam, camLeft, camUp, tip.x, tip.y, tip.z, g * 0.7f, WHITE, MAGENTA, 0.85f * a);

        // on the drop, a falling ribbon of light trails behind
        if (dropped > 0.02f && fallAxis != null) {
            Vec3[] pts = new Vec3[6];
            for (int i = 0; i < 6; i++) {
                double d = len * (1.0 + i * 0.7);
                pts[i] = back.subtract(ax.scale(d))
                        .add(lateral.scale(Math.sin(t * 0.4 + i) * g * (0.3 + 0.25 * i)));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, g * 0.8f, 0.02f, MAGENTA, VIOLET, 0.45f * a, 0f);
        }
    }

    private void drawMark(VertexConsumer buffer, Vec3 cam, float t) {
        if (fallAxis == null || dropped <= 0) return;
        // Once the fall completes, the mark is no longer drawn.
        if (dropped >= 1f) return;                       // the crack takes over from here
        Vec3 m = mark();
        // Seat the mark on the surface the lance is ACTUALLY falling toward, not a fixed caster
        // floor: otherwise it floats above a pit or sinks into a rise.
        Vec3 on = groundAt(m.x, m.z).add(0, 0.06, 0);
        // Two counter-turning glyphs, shrinking as the impact arrives.
        float r = (float) (lanceGirth() * (5.0 - 3.6 * dropped));
        FxGeometry.glyph(buffer, cam, on.x, on.y, on.z, r, 3, r * 0.14f, t * 0.06, MAGENTA, 0.5f * fade, true);
        FxGeometry.glyph(buffer, cam, on.x, on.y, on.z, r * 0.55f, 3, r * 0.10f, -t * 0.09, WHITE, 0.4f * fade, false);
    }

    private void drawFissures(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        if (fissures.isEmpty()) return;
        for (Fissure f : fissures) {
            for (int i = 1; i < f.pts.size(); i++) {
                Vec3 a = f.pts.get(i - 1);
                Vec3 b = f.pts.get(i);
                // Width tapers by a tenth per segment, so a segment at index 10 or more gets zero
                // or negative width; the default reach of 9 steps stays within that.
                float w = lanceGirth() * 0.5f * (1f - i / 10f);
                // the ridge walls - DARK stone, so the crack reads as ground shattering not drawn on
                FxGeometry.ridgeSpan(buffer, cam, a, b, f.side.scale(w * 1.8), f.side.scale(w * 1.8),
                        UP.scale(w * 0.5), UP.scale(w * 0.5), STONE, SMOKE, 0.55f * fade, 0.45f * fade);
                // the line of light still burning in it
                FxGeometry.segment(buffer, cam, camLeft, camUp, a.add(0, 0.03, 0), b.add(0, 0.03, 0),
                        w * 0.8f, f.heat > 0.5f ? WHITE : MAGENTA, (0.25f + 0.55f * f.heat) * fade);
            }
        }
    }

    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 m = mark();
        Vec3 base = groundAt(m.x, m.z).add(0, 0.04, 0);   // settle onto the impact surface
        float r = lanceGirth() * (1.5f + 0.5f * column);
        float h = (float) (lanceLength() * (0.9 + 0.8 * column));
        Vec3 top = base.add(0, h, 0);
        float a = column * fade;

        // the standing pillar: a dark heavy stem with a bright throat
        FxGeometry.cylinder(buffer, cam, base, top, r * 1.5f, r * 0.5f, 16, DEEP, MAGENTA, 0.30f * a, 0.1f * a);
        FxGeometry.cylinder(buffer, cam, base, top, r * 0.7f, r * 0.2f, 14, MAGENTA, PALE, 0.55f * a, 0.15f * a);
        FxGeometry.cylinder(buffer, cam, base, base.add(0, h * 0.7, 0), r * 0.26f, r * 0.08f, 10, WHITE, PALE,
                0.9f * a, 0.25f * a);

        // rings climbing it - the energy walking up, not a filter
        for (int i = 0; i < 4; i++) {
            // Each climbing ring loops base to top every 20 ticks, the four spaced a quarter cycle
            // apart, and fades as it rises.
            float k = (float) ((t * 0.05 + i * 0.25) % 1.0);
            Vec3 on = base.add(0, h * k, 0);
            FxGeometry.ringDir(buffer, cam, on.x, on.y, on.z, UP,
                    r * (1.6f - 1.0f * k), r * 0.16f, PALE, 0.4f * (1f - k) * a, 22);
        }

        // the braid, wrapping the column
        FxGeometry.spiralDir(buffer, cam, base.x, base.y, base.z, UP, r * 1.3f, h * 0.9f,
                2.2f, t * 0.16f, r * 0.2f, MAGENTA, 0.4f * a, 40, 1f);

        // tendrils curling up off the column
        for (int i = 0; i < 5; i++) {
            double ang = t * 0.1 + i * 1.25;
            Vec3 on = base.add(Math.cos(ang) * r * 0.9, h * 0.5, Math.sin(ang) * r * 0.9);
            FxGeometry.tendrilDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, UP, h * 0.45f,
                    r * 0.30f, (float) (t * 0.22 + i), r * 0.22f, MAGENTA, VIOLET, 0.4f * a, 7);
        }

        // the heart of the pillar
        FxGeometry.spark(buffer, cam, camLeft, camUp, base.x, base.y + h * 0.05, base.z,
                r * 1.1f, WHITE, MAGENTA, 0.6f * a);

        // and a ground wave spreading outward as the column quiets
        groundRing(buffer, cam, base, r * (1.8f + 5.0f * (1f - column)), r * 0.6f, MAGENTA, 0.35f * a);
    }

    /** one ground wave: a ring laid flat ON the ground under it. Segmented so it can drape over
     * rolling terrain instead of floating at a single height through the centre. */
    private void groundRing(VertexConsumer buffer, Vec3 cam, Vec3 centre, float radius, float thickness,
                            int color, float alpha) {
        if (alpha <= 0.01f || radius <= 0.05f) return;
        int wedges = 18;
        double step = Math.PI * 2.0 / wedges;
        for (int i = 0; i < wedges; i++) {
            double a0 = step * i;
            double mx = centre.x + Math.cos(a0 + step * 0.5) * radius;
            double mz = centre.z + Math.sin(a0 + step * 0.5) * radius;
            // Each wedge takes one height sampled at its mid angle, so the ring steps with the
            // terrain wedge by wedge.
            double y = surfaceUnder(mx, mz, centre.y) + 0.05;
            FxGeometry.ringArc(buffer, cam, centre.x, y, centre.z, radius, thickness,
                    a0, a0 + step, color, alpha, 3);
        }
    }

    // ======================================================================================
    // DARK PASS — impact dust and thrown rubble
    // ======================================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawRubble(fog, cam, t);

        // the impact dust, spreading and fading with the quake
        if (quake > 0.05f) {
            Vec3 m = mark();
            Vec3 base = groundAt(m.x, m.z);   // dust rises off the surface it hit
            FxGeometry.disc(fog, cam, base.add(0, 0.02, 0), UP,
                    (float) (lanceGirth() * (2.0 + 6.0 * (1f - quake))), 18,
                    SMOKE, SMOKE, 0.3f * quake * fade, 0f);
        }
    }

    private void drawRubble(VertexConsumer fog, Vec3 cam, float t) {
        if (rubble.isEmpty()) return;
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Rubble r : rubble) {
            // Fragments fade only in the last portion of their life, since opacity stays at full
            // until left drops below about 0.38.
            float left = 1f - r.age / (float) r.life;
            Vec3 at = r.prev.lerp(r.pos, partial);
            // tumbles in the air, holds its last roll once it lands
            double yaw = r.resting ? r.yaw : r.yaw + r.age * 0.16;
            FxGeometry.boulder(fog, cam, at, r.hx, r.hy, r.hz, 0.32f, r.seed, yaw,
                    STONE, SMOKE, Math.min(1f, left * 2.6f) * 0.85f * fade);
        }
    }
}
