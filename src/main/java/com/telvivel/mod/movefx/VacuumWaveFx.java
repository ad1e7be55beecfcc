package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Vacuum Wave: air is drawn into a lens at the striker's hand, then released as a curved wave that
 * flies to the target, closes around them in an implosion and finally pops outward.
 * <p>
 * Phases: <b>Charge</b> (motes stream inward to the lens at the hand), <b>Cut</b> (the wave is
 * launched from the hand toward the impact point), <b>Impact</b> (the wave strikes, debris is
 * driven inward and a dark pocket forms under the target), <b>Pop</b> (the implosion bursts
 * outward), <b>Settle</b> (a few motes drift off the target's body).
 */
final class VacuumWaveFx extends AbstractMoveFx {

    // ==================================================================================
    // Palette.
    // ==================================================================================
    private static final int CORE = 0xFFFFFFFF;
    private static final int GLOW = 0xFFBFE9FF;
    private static final int AURA = 0xFF4FB8FF;
    private static final int BLUE = 0xFF1E6FFF;
    private static final int DEEP = 0xFF0E3A99;
    private static final int HAZE = 0xFF1F4F8F;
    private static final int VOID_DARK = 0xFF0A1420;
    private static final int GRIT_DARK = 0xFF4A4238;

    private static final int NOMINAL = 30;

    // ==================================================================================
    // The clock, in ticks of a NOMINAL-tick run; scaled to the real duration by beat().
    // ==================================================================================
    private static final int DRAW_END = 5;   // end of the intake into the lens
    private static final int CUT = 7;         // the wave is launched
    private static final int LAND = 15;       // the wave hits the target
    private static final int POP = 19;        // the implosion bursts outward
    private static final int IMPLODE_END = 22;

    private static final int THRUST_LAG = 4;
    private static final long SWEEP_MS = 240L;

    /** Segments along the wave's arc. */
    private static final int ARC_STEPS = 22;
    /** Angular width of the wave's arc in radians (about 300°). */
    private static final double ARC_SPAN = 5.215043804959056;

    /** Reach multiples for the wave's radius and the lens radius. */
    private static final double WAVE_OF_REACH = 0.62;
    private static final double LENS_OF_REACH = 0.26;
    /** Number of motes driven inward on impact, and their start radius as a multiple of the victim's half width. */
    private static final int INRUSH = 26;
    private static final double INRUSH_OF_VICTIM = 2.4;

    private static final double BED_LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ==================================================================================
    // Resolved beats.
    // ==================================================================================
    private final int drawEnd = Math.max(2, beat(DRAW_END));
    /**
     * Each resolved beat is forced strictly after the one before, so the phases keep their order
     * on short durations; in a 10-tick run drawEnd is 2, cutTick 3, landTick 7, popTick 9 and
     * implodeEnd 10.
     */
    private final int cutTick = Math.max(drawEnd + 1, beat(CUT));
    /**
     * The flight is given at least 4 ticks, which keeps run() from jumping straight from 0 to 1.
     */
    private final int landTick = Math.max(cutTick + 4, beat(LAND));
    private final int popTick = Math.max(landTick + 2, beat(POP));
    /**
     * implodeEnd is capped at duration so settleAct can start inside the run, but it is never less
     * than popTick + 2, so on a short duration it can pass the end and settleAct never runs.
     */
    private final int implodeEnd = Math.max(popTick + 2, Math.min(duration, beat(IMPLODE_END)));

    // ==================================================================================
    // State.
    // ==================================================================================
    private double reachNow;
    private Vec3 flightAxis, flightFrom, flightTo;
    /** Orthonormal basis perpendicular to the flight axis, spanning the wave's arc. */
    private Vec3 arcUp, arcSide;
    /** Ground point under the target where the dark pocket is drawn; null on a miss. */
    private Vec3 holeFloor;

    private float lens, wave, suck, pop;

    private boolean drew, shoved;
    private boolean cut;
    private boolean landed, popped;

    VacuumWaveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    private int beat(int tuned) {
        // Scales a NOMINAL-tick beat to the real duration and rounds it, never below 1; with
        // duration 60, LAND (15) becomes 30.
        return Math.max(1, Math.round(tuned * duration / (float) NOMINAL));
    }

    // ==================================================================================
    // Geometry — taken from the posed hitboxes.
    // ==================================================================================

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** The striker's largest posed box extent; half the target box height if no posed box is available. */
    private double measureReach() {
        AABB posed = posedUserBox();
        // With no posed striker box, half the target box height stands in for the reach.
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() {
        // Uses the value measured this tick; before the first tick, when reachNow is still 0, it
        // measures on demand so render calls still get a radius.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Half the victim's horizontal footprint. */
    private double victimHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        return Math.max(box.getXsize(), box.getZsize()) * 0.5;
    }

    private double waveRadius() {
        return reach() * WAVE_OF_REACH;
    }

    private double lensRadius() {
        return reach() * LENS_OF_REACH;
    }

    /**
     * A point at chest height of the striker, pushed forward just past the edge of their box.
     */
    private Vec3 frontOfChest() {
        AABB posed = posedUserBox();
        if (posed == null) return source.add(dir.scale(lensRadius()));
        // Push it out along the horizontal facing so the lens clears the striker's box.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // If the aim is almost straight up or down, its flat part cannot be normalized, so a fixed
        // x axis is used instead.
        Vec3 fwd = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        // Half the striker's widest horizontal extent plus the lens radius, so the lens rim sits
        // just outside the box.
        double clear = Math.max(posed.getXsize(), posed.getZsize()) * 0.5 + lensRadius();
        return new Vec3(posed.getCenter().x, posed.minY + posed.getYsize() * 0.62, posed.getCenter().z)
                .add(fwd.scale(clear));
    }

    private Vec3 grip() {
        return mainHand(frontOfChest());
    }

    // ==================================================================================
    // The wave's flight — linearly interpolated from the hand to the impact point
    // between cutTick and landTick.
    // ==================================================================================

    private float run(float t) {
        // Maps t from cutTick to landTick onto 0..1 and clamps it; with cutTick 7 and landTick 15,
        // t = 11 gives 0.5. The divisor is kept at 1 or more.
        return clamp01((t - cutTick) / (float) Math.max(1, landTick - cutTick));
    }

    private Vec3 waveAt(float t) {
        // Before the launch there is no flight, so the wave stays at the hand.
        if (flightFrom == null) return grip();
        float k = run(t);
        return flightFrom.lerp(flightTo, k);
    }

    /** A point on the wave's arc at angle a, r out from the centre. */
    private Vec3 arcPoint(Vec3 centre, double r, double a) {
        // At a = 0 the point is straight below the centre (-arcUp); as |a| grows it swings round
        // through arcSide. The arc therefore opens upward, and the gap of about 60° is at the top.
        return centre
                .add(arcSide.scale(Math.sin(a) * r))
                .add(arcUp.scale(-Math.cos(a) * r));
    }

    // ==================================================================================

    @Override
    protected void onTick() {
        // Re-measured every tick so the radii follow the striker's posed box as it animates.
        reachNow = measureReach();

        // The pop flash decays every tick.
        pop *= 0.82f;

        // The striker's forward thrust, THRUST_LAG ticks before the launch.
        if (!shoved && age >= cutTick - THRUST_LAG) {
            shoved = true;
            thrustSelf(0.0f);
        }

        // The act tests are disjoint, so exactly one act runs per tick; cutAct and landAct only
        // run on the exact tick that age equals their beat.
        if (age <= drawEnd) intakeAct();
        if (age > drawEnd && age < cutTick) windAct();
        if (age == cutTick) cutAct();
        if (age > cutTick && age < landTick) flyAct();
        if (age == landTick) landAct();
        if (age > landTick && age <= implodeEnd) implodeAct();
        if (age > implodeEnd) settleAct();
    }

    @Override
    protected void onMissed() {
        holeFloor = null;
    }

    // ---------------------------------------------------------------------- charge

    private void intakeAct() {
        lens = Math.min(1f, lens + 1f / Math.max(1, drawEnd));

        // The striker gathers before the thrust.
        if (age < cutTick - THRUST_LAG) gatherSelf(0.35f);

        if (!drew) {
            drew = true;
            sound(grip(), SoundEvents.BREEZE_INHALE, 0.55f, 1.4f);
            sound(grip(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.8f);
        }

        Vec3 palm = grip();
        for (int i = 0; i < 4; i++) {
            // Each mote starts 0.4 to 0.9 reach out from the palm and travels back toward it.
            Vec3 in = aroundAim(rnd.nextDouble() * Math.PI * 2);
            Vec3 start = palm.add(in.scale(reach() * (0.4 + rnd.nextDouble() * 0.5)));
            mote(start, in.scale(-(0.10 + rnd.nextDouble() * 0.05)),
                    6 + rnd.nextInt(3), 0.04f * scale, rnd.nextBoolean() ? GLOW : AURA, CORE, 0f, 0.92f);
        }
    }

    private void windAct() {
        lens = 1f;
        // Bright motes jittering around the lens while it holds.
        mote(grip().add(jitter(lensRadius() * 0.4)), jitter(0.02),
                5, 0.04f * scale, CORE, GLOW, 0f, 0.92f);
    }

    // ---------------------------------------------------------------------- launch

    private void cutAct() {
        cut = true;
        lens = 0.6f;
        wave = 1f;

        flightFrom = grip();
        flightTo = impactPoint;
        Vec3 span = flightTo.subtract(flightFrom);
        // If the hand and the impact point coincide, the aim direction is used as the flight axis.
        flightAxis = span.lengthSqr() > 1e-6 ? span.normalize() : dir;

        // Basis perpendicular to the flight axis, with arcUp as close to world up as possible.
        Vec3 up = UP.subtract(flightAxis.scale(UP.dot(flightAxis)));
        arcUp = up.lengthSqr() > 1e-6 ? up.normalize() : new Vec3(0, 0, 1);
        Vec3 side = flightAxis.cross(arcUp);
        arcSide = side.lengthSqr() > 1e-6 ? side.normalize() : new Vec3(1, 0, 0);

        sound(flightFrom, SoundEvents.MACE_SMASH_AIR, 0.75f, 1.55f);
        sound(flightFrom, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.45f);
        sound(flightFrom, SoundEvents.BREEZE_SHOOT, 0.6f, 1.3f);
    }

    private void flyAct() {
        lens = Math.max(0f, lens - 0.22f);

        // Motes shed off the wave's arc, trailing back along the flight.
        Vec3 centre = waveAt(age);
        for (int i = 0; i < 3; i++) {
            // Picks a random angle across the arc, centred on its midpoint, between -ARC_SPAN/2
            // and +ARC_SPAN/2.
            double a = rnd.nextDouble() * ARC_SPAN - ARC_SPAN * 0.5;
            Vec3 at = arcPoint(centre, waveRadius(), a);
            // Motes drift back along the flight axis, so they trail behind the wave.
            mote(at, flightAxis.scale(-0.07).add(jitter(0.03)),
                    6 + rnd.nextInt(4), 0.045f * scale, rnd.nextBoolean() ? CORE : GLOW, AURA, 0f, 0.92f);
        }
        if (age % 2 == 0) sound(centre, SoundEvents.WIND_CHARGE_THROW, 0.26f, 1.6f);
    }

    // ---------------------------------------------------------------------- impact

    private void landAct() {
        landed = true;
        wave = 0f;
        suck = 1f;

        strikeTarget(0.95f, React.SPIN);
        traumaNear(0.36f, 22.0);
        sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.8f, 1.35f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.65f, 1.2f);
        sound(impactPoint, SoundEvents.BREEZE_INHALE, 0.7f, 0.85f);

        // The pocket is only placed on a hit; onMissed clears it again.
        if (!missed) holeFloor = groundAt(targetCenter.x, targetCenter.z);

        // Motes driven inward toward the impact point from a ring around the victim.
        double r = victimHalf() * INRUSH_OF_VICTIM;
        for (int i = 0; i < INRUSH; i++) {
            // Jitter is added before normalizing, so the ring directions lean off the aim plane
            // while keeping unit length.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            Vec3 start = impactPoint.add(out.scale(r));
            mote(start, out.scale(-(0.20 + rnd.nextDouble() * 0.12)),
                    8 + rnd.nextInt(4), 0.05f * scale, rnd.nextBoolean() ? GLOW : AURA, CORE, 0f, 0.95f);
        }

        // Dust puffs on the ground, drawn inward toward the target.
        Vec3 floor = holeFloor != null ? holeFloor : groundAt(targetCenter.x, targetCenter.z);
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = floor.add(out.scale(victimHalf() * 1.6)).add(0, 0.05, 0);
            puff(at, out.scale(-0.11).add(0, 0.05, 0),
                    22 + rnd.nextInt(10), 0.22f, 0.03f, GRIT_DARK, 0.3f, 0.0018f, 0.93f);
        }
    }

    private void implodeAct() {
        suck = Math.max(0f, suck - 0.12f);
        pressTarget(0.3f);

        if (age < popTick) {
            // Pitch rises by 0.14 per tick after the landing, building up toward the pop.
            if (age % 2 == 0) sound(impactPoint, SoundEvents.BEACON_DEACTIVATE, 0.24f, 1.1f + (age - landTick) * 0.14f);
            // Pale motes still drawn inward until the pop.
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                mote(impactPoint.add(out.scale(victimHalf() * (0.8 + rnd.nextDouble()))), out.scale(-(0.16)),
                        6 + rnd.nextInt(4), 0.045f * scale, GLOW, CORE, 0f, 0.94f);
            }
            return;
        }
        // The pop burst runs only on the first implode tick at or after popTick.
        if (!popped) {
            popped = true;
            pop = 1f;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.6f);
            sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.55f, 1.85f);
            // The pop: motes thrown outward from the target's body.
            for (int i = 0; i < 18; i++) {
                Vec3 at = onTargetBody();
                Vec3 out = at.subtract(impactPoint);
                // A body point at the impact point has no outward direction, so a random push is
                // used.
                Vec3 away = out.lengthSqr() > 1e-6 ? out.normalize().scale(0.16) : jitter(0.10);
                mote(at, away.add(jitter(0.05)),
                        10 + rnd.nextInt(7), 0.05f * scale, rnd.nextBoolean() ? CORE : GLOW, BLUE, 0f, 0.93f);
            }
        }
    }

    private void settleAct() {
        suck = 0f;
        // Settling motes only come from a landed wave.
        if (age % 3 == 0 && landed) {
            mote(onTargetBody(), new Vec3(0, 0.02, 0).add(jitter(0.02)),
                    12, 0.035f * scale, AURA, GLOW, 0f, 0.96f);
        }
    }

    // ==================================================================================
    // Glow pass
    // ==================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawEdge(buffer, cam, camLeft, camUp, t);
        drawLens(buffer, cam, camLeft, camUp, t);
        drawWave(buffer, cam, camLeft, camUp, t);
        drawImplosion(buffer, cam, camLeft, camUp, t);
    }

    private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The edge fades out 1.6 times faster than the flight, reaching 0 when the flight is about
        // 62% done.
        float k = 1f - clamp01((t - cutTick) / (float) Math.max(1, landTick - cutTick) * 1.6f);
        // Starts 3 ticks before the launch, which matches the thrust lead.
        if (t < cutTick - 3 || k <= 0.03f) return;
        float w = (float) (reach() * 0.09);
        float a = 0.70f * k * fade;
        // Try the edge flow in one direction; fall back to the other if nothing was drawn.
        if (!edgeFlow(buffer, cam, camLeft, camUp, 1, SWEEP_MS, w, AURA, CORE, a)) {
            edgeFlow(buffer, cam, camLeft, camUp, -1, SWEEP_MS, w, AURA, CORE, a);
        }
    }

    private void drawLens(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (lens <= 0.04f) return;
        Vec3 at = grip();
        float r = (float) lensRadius() * (0.5f + 0.5f * lens);

        // The lens: two rings facing the aim and a rotating star at the hand.
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, r * 0.16f, CORE, 0.65f * lens * fade, 22);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.28f, r * 0.08f, AURA, 0.35f * lens * fade, 22);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 0.9f, r * 0.14f,
                4, GLOW, CORE, 0.28f * lens * fade, t * 0.3f);
    }

    /**
     * The flying wave: an arc of segments around the wave centre, thickest in the middle,
     * with a trailing wake arc behind it, drawn from the launch until it lands.
     */
    private void drawWave(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!cut || arcUp == null) return;
        float k = run(t);
        // Stops drawing once the flight is complete or the wave has been cleared by landAct.
        if (k >= 1f || wave <= 0.03f) return;

        Vec3 centre = waveAt(t);
        double r = waveRadius();
        // Offset of the wake arc, back along the flight axis.
        Vec3 wake = flightAxis.scale(-r * 0.45);

        Vec3 prev = arcPoint(centre, r, -ARC_SPAN * 0.5);
        Vec3 prevWake = prev.add(wake);
        for (int i = 1; i <= ARC_STEPS; i++) {
            double a = -ARC_SPAN * 0.5 + ARC_SPAN * i / ARC_STEPS;
            Vec3 next = arcPoint(centre, r, a);
            // Rises from 0 at the ends of the arc to 1 at its middle. It tapers both width (down
            // to 25%) and alpha, so the tips fade away.
            float horn = (float) Math.sin(Math.PI * i / ARC_STEPS);
            float w = (float) (r * 0.10) * (0.25f + 0.75f * horn);

            // Wide blue halo and bright core on the leading arc.
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * 3.2f, BLUE, 0.20f * fade * horn);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w, CORE, 0.85f * fade * horn);

            // The wake arc and the struts joining it to the leading arc.
            Vec3 nextWake = next.add(wake);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prevWake, nextWake, w * 1.4f, AURA, 0.18f * fade * horn);
            FxGeometry.segment(buffer, cam, camLeft, camUp, next, nextWake, w * 0.7f, GLOW, 0.14f * fade * horn);

            prev = next;
            prevWake = nextWake;
        }
    }

    /**
     * The shrinking rings after LAND and the expanding burst at POP.
     */
    private void drawImplosion(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (suck > 0.04f) {
            // Shrinks from 2.7 to 0.5 victim half-widths as suck falls from 1 to 0.
            float r = (float) (victimHalf() * (0.5 + suck * 2.2));
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    r, r * 0.12f, GLOW, 0.50f * suck * fade, 24);
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, UP,
                    r * 0.8f, r * 0.09f, AURA, 0.32f * suck * fade, 22);
        }
        if (pop > 0.04f) {
            // Grows from 0.6 to 2.4 victim half-widths as pop decays from 1 toward 0.
            float r = (float) (victimHalf() * (0.6 + (1f - pop) * 1.8));
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    r, r * 0.14f, CORE, 0.55f * pop * fade, 22);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    r * 0.8f, r * 0.14f, 5, CORE, HAZE, 0.38f * pop * fade, t * 0.16f);
        }
    }

    // ==================================================================================
    // Dark pass
    // ==================================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;

        // Dark disc behind the lens.
        if (lens > 0.04f) {
            Vec3 at = grip();
            float r = (float) lensRadius() * (0.5f + 0.5f * lens) * 0.82f;
            FxGeometry.disc(fog, cam, at, dir, r, 18, VOID_DARK, DEEP, 0.55f * lens * fade, 0.10f * lens * fade);
        }
        // Dark band around the impact point while the implosion shrinks.
        if (suck > 0.04f) {
            // Shrinks to nothing as suck falls, so the dark band closes in with the implosion
            // rings.
            float r = (float) (victimHalf() * 0.9 * suck);
            FxGeometry.sphereBand(fog, cam, impactPoint, dir, r, -1.4f, 1.4f, 2, 12, VOID_DARK, DEEP,
                    0.40f * suck * fade, 0.14f * suck * fade);
        }
        // Dark pocket on the ground under the target, fading out over the rest of the effect.
        if (holeFloor != null) {
            float r = (float) (victimHalf() * 1.3);
            // The pocket fades linearly from the landing to the end of the effect; the divisor is
            // kept at 1 or more.
            float a = 0.20f * fade * (1f - clamp01((t - landTick) / (float) Math.max(1, duration - landTick)));
            FxGeometry.disc(fog, cam, holeFloor.add(0, BED_LIFT, 0), UP, r, 18, HAZE, HAZE, a, a * 0.15f);
        }
    }
}
