package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * AIR CUTTER — a pair of crescent wind blades. The air gathers into two blades ahead of the caster,
 * which are then thrown along the line to the impact point, rolling about that line and converging
 * as they fly. Where they meet the target they cut with a burst, then linger as two shrinking slots
 * while the air claps.
 *
 * <p>Plays as three beats: a short shear-gather, the throw + converge + cut, then a clap-and-settle.
 * Dust puffs are seated on the ground found under them.</p>
 */
final class AirCutterFx extends AbstractMoveFx {

    private static final int RIM_WHITE = 0xFFFFFFFF;
    private static final int PALE_SKY = 0xFFBFE4FF;     // pale sky rim
    private static final int GLASS = 0xFFE4F4FF;        // glassy trail
    private static final int SHEAR = 0xFF8CC6F2;        // shearing ring around each blade
    private static final int DUST = 0xFF6E6252;         // dust cloud kicked up from the ground

    // ---- act length in nominal ticks (beat()-scaled; shear / cut / clap are chained beats). ----
    private static final int NOMINAL = 44;
    private static final int SHEAR_END = 10;    // the gather & wind-up (the blades form in the breeze)
    private static final int CUT = 23;          // the blades reach the target and cut
    private static final int CLAP_END = 34;     // the wind-clap & settle ends; the rest is stillness

    // ---- blade geometry tuning — screen-readable knives, not faint whispers. ----
    private static final double SPAN = 2.05;        // angular span of each grazing crescent sweep
    private static final int CRESCENT_SEGS = 14;    // arc resolution of the single-sweep blade
    private static final double CORD = 0.16;        // chord depth of the blade arc → the knife belly
    private static final double R_OF_REACH = 0.55;  // blade radius as a fraction of the user's reach
    private static final double R_OF_VICTIM = 1.3;  // ...but never smaller than a multiple of the victim's girth
    private static final double OFFSET = 0.85;       // core→blade gap  (× blade radius)
    private static final double SPIN = 3.4;         // blade roll in radians over the whole flight
    private static final double CONVERGE = 0.7;     // how much each blade angles in to meet near the victim
    private static final int SLOT_POINTS = 14;      // shallow-arc ribbon stations for each follow-through slot
    private static final double SLOT_RUN = 1.6;     // half run of a stretched scar, in blade radii
    // ---- particle pacing ----
    private static final int INTAKE_PER_TICK = 3;   // vortex air-motes per tick during the shear
    private static final int GLINTS_PER_TICK = 2;   // trail glints shed by each flying blade per tick
    private static final int CLAP_MOTES = 30;       // sparse wind-cast motes on the clap
    private static final double BED_LIFT = 0.05;    // cloud rests a hair above the ground hit

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ---- derived beats (scaled off the nominal timings) ----
    private final int shearEnd;
    private final int cutTick;
    private final int clapEnd;
    private final double roll0; // per-cast phase so each cast's blades sit in different spots

    // ---- mutable state (set as the acts run). `reachNow` is re-measured every onTick; before the
    // first tick reach() measures on demand. ----
    private double reachNow;
    private Vec3 launchFrom = Vec3.ZERO;    // where the thrown blades start
    private Vec3 line = new Vec3(1, 0, 0);  // the flight axis toward the impact point
    private Vec3 u = new Vec3(0, 0, 1);     // radial frame about `line`
    private Vec3 v = new Vec3(0, 1, 0);
    private double travel = 1.0;            // how far the blades fly (at least 0.8 × reach)
    private Vec3 cutPoint = Vec3.ZERO;      // the centre of the cut, between the two blades
    private Vec3 cutFloor;                  // the surfaced ground under the cut, for the bloom
    private float wind = 0;                 // 0 idle → 1 gathered/thrown — scales the intake, hum and glow
    private float burst = 0;                // the one impact flash, decaying over a short beat
    private float clap = 0;                 // 0 → 1 through the wind-cast + report
    private boolean wound, thrown, cut, clapped;

    AirCutterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.shearEnd = Math.max(2, beat(SHEAR_END));
        // Each beat is forced at least 4 ticks after the one before, so short casts still get a
        // flight and a clap. Example: duration 8 gives shearEnd 2 and beat(CUT) 4, which is raised
        // to cutTick 6 and then clapEnd 10.
        this.cutTick = Math.max(shearEnd + 4, beat(CUT));
        this.clapEnd = Math.max(cutTick + 4, beat(CLAP_END));
        // Per-cast roll phase taken from the duration alone, so equal durations always give the
        // same blade placement. Example: duration 44 gives 1364 & 255 = 84, so roll0 = 84/255 × π
        // ≈ 1.035 rad.
        this.roll0 = (duration * 31 & 255) / 255.0 * Math.PI;
    }

    /**
     * Scale a nominal-timed beat boundary by this cast's duration (chained boundaries: anchored to
     * NOMINAL and mapped through the proportion).
     */
    private int beat(int nominalBeat) {
        // Rounds nominal × duration / NOMINAL and never returns less than 1. Example: duration 88
        // maps CUT 23 to 46.
        return Math.max(1, Math.round(nominalBeat * (float) duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    @Override
    protected void onTick() {
        // This is refreshed before any act runs, so every size in this tick uses the same reach.
        reachNow = measureReach(); // track the caster's size live so the formed/thrown blades + cut scale with it
        burst *= 0.84f; // the impact flash decays every tick
        // The act order matters here. release must run after the last shear tick and before
        // flyAct, so the flight axis is set before any blade position is read.
        if (age <= shearEnd) shearAct();
        if (age > shearEnd && !thrown) release();
        if (thrown && !cut) {
            flyAct();
            // cutAct runs in the same tick as the last flyAct, after it, so the final glints are
            // placed at the end of the flight before cut is set.
            if (age >= cutTick) cutAct();
        }
        // The clap starts in the same tick as the cut, when age equals cutTick, so clap starts at
        // 0.
        if (cut && age <= clapEnd) clapAct();
        if (age > clapEnd) stillAct();
    }

    /** On a miss while the blades are in flight, re-aim their line from the launch point. */
    @Override
    protected void onMissed() {
        // The line is re-aimed only while the blades are in flight. After the cut, cutPoint and
        // the slots stay where they were.
        if (thrown && !cut) {
            takeLine(launchFrom);
        }
    }

    /** The caster's reach: the largest extent of its posed box, or half the target's height when no
     *  posed box is available. */
    private double measureReach() {
        AABB posed = posedUserBox();
        // With no posed box, half the target's height stands in for the caster's reach.
        if (posed == null) return targetBox.getYsize() * 0.5;
        return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
    }

    private double reach() {
        // Before the first tick reachNow is still 0, so the reach is measured on demand.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** Half the horizontal girth of the target, from its posed box when available. */
    private double victimHalf() {
        AABB victim = posedTargetBox();
        AABB relative = victim != null ? victim : targetBox;
        return Math.max(relative.getXsize(), relative.getZsize()) * 0.5;
    }

    private float bladeR() {
        // The blade radius is the larger of reach × 0.55 and victim half-girth × 1.3. This keeps
        // the blades from looking tiny on large targets.
        return (float) Math.max(reach() * R_OF_REACH, victimHalf() * R_OF_VICTIM);
    }

    private double offset() {
        return bladeR() * OFFSET;
    }

    // ============ shared math ============

    /** Where the blades form during the shear: a little ahead of the caster's mouth along the aim. */
    private Vec3 formPoint() {
        return mouth().add(dir.scale(reach() * 0.45));
    }

    // ---- the acts ----

    /** SHEAR act (up to and including shearEnd): the wind builds at the cast — air motes drawn in
     *  toward the forming blades, dust puffs pulled up from the ground around the caster, and a
     *  rising wind hum. */
    private void shearAct() {
        // wind rises by 1/shearEnd each shear tick and is clamped, so it reaches 1 on the last
        // shear tick.
        wind = clamp01(wind + 1f / Math.max(1, shearEnd));

        // once: a breeze inhale + a chime as the blades form.
        if (!wound) {
            wound = true;
            sound(mouth(), SoundEvents.BREEZE_INHALE, 0.8f, 1.1f);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.9f);
        }

        float gather = 0.3f + 0.55f * wind;
        gatherSelf(gather);
        setFrame(dir);

        Vec3 form = formPoint();
        float r = bladeR() * (0.35f + 0.65f * wind);

        // the vortex intake — pale motes start on a ring around the aim and drift INWARD to the form point.
        for (int i = 0; i < INTAKE_PER_TICK; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = aroundAim(ang).add(jitter(0.35)).normalize();
            // The motes start on a ring that shrinks as the wind builds. At wind 0 they start 2.6
            // r out, at wind 1 they start 1.3 r out.
            Vec3 from = form.add(out.scale(r * (2.6 - 1.3 * wind)));
            Vec3 inward = out.scale(-(0.12 + 0.05 * wind));
            mote(from, inward, 8 + rnd.nextInt(5), 0.05f * scale, PALE_SKY, GLASS, 0.0f, 0.95f);
        }

        // dust puffs around the caster, each seated on the true surface and leaning toward the form point.
        Vec3 ground = casterGround();
        for (int i = 0; i < 2; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double rad = reach() * (0.5 + 0.5 * rnd.nextDouble());
            double px = ground.x + Math.cos(ang) * rad, pz = ground.z + Math.sin(ang) * rad;
            Vec3 seat = new Vec3(px, surfaceUnder(px, pz, ground.y), pz);
            Vec3 toForm = form.subtract(seat);
            // The guard avoids normalizing a near-zero vector when a puff lands on the form point.
            Vec3 drift = toForm.lengthSqr() > 1.0E-6
                    ? toForm.normalize().scale(0.05) : Vec3.ZERO;
            puff(seat.add(0, 0.07, 0), drift.add(0, 0.015, 0), 18 + rnd.nextInt(8),
                    0.24f, 0.035f, DUST, 0.24f, 0.0014f, 0.93f);
        }

        // a rising wind hum every third tick.
        if (age % 3 == 0) sound(form, SoundEvents.BREEZE_WHIRL, 0.35f, 0.9f + wind * 0.8f);
    }

    /** RELEASE — the two blades are thrown from the form point along the line to the impact point,
     *  with a burst of motes. Fired once; the flight axis is fixed here. */
    private void release() {
        thrown = true;
        wind = 1f;
        takeLine(formPoint());

        sound(launchFrom, SoundEvents.BREEZE_SHOOT, 1f, 1.3f);
        sound(launchFrom, SoundEvents.MACE_SMASH_AIR, 0.7f, 1.5f);
        float r = bladeR();
        for (int i = 0; i < 12; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
            Vec3 vel = out.scale(0.13 + rnd.nextDouble() * 0.1).add(line.scale(0.06));
            mote(launchFrom.add(out.scale(r * 0.8)), vel, 10 + rnd.nextInt(6), 0.055f * scale,
                    GLASS, PALE_SKY, 0.002f, 0.94f);
        }
    }

    /** Fix the throw line from `from` toward the impact point; the blades travel at least
     *  0.8 × reach. */
    private void takeLine(Vec3 from) {
        this.launchFrom = from;
        Vec3 d = impactPoint.subtract(from);
        // When the impact point sits on the launch point, the line falls back to the aim direction
        // so normalize is never given a zero vector.
        this.line = d.lengthSqr() > 1.0E-6 ? d.normalize() : dir;
        // The flight is at least 0.8 × reach, so the blades still visibly travel on a point-blank
        // cast.
        this.travel = Math.max(reach() * 0.8, d.length());
        setFrame(line);
    }

    private void setFrame(Vec3 l) {
        Vec3 t = l.cross(UP);
        // When the axis is vertical, the cross product with UP is near zero, so u falls back to
        // +X. u and v then stay perpendicular to the line.
        this.u = t.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : t.normalize();
        // This completes a right-handed frame where u × line = v. The blades roll in the u–v
        // plane.
        this.v = u.cross(l).normalize();
    }

    /** FLY act (post-release, pre-cut): each blade rolls along the line to the cut, shedding glints
     *  behind it and kicking up dust on the ground under its path when it flies low enough. */
    private void flyAct() {
        float f = flightAt(age); // 0 at launch → 1 at the cut
        for (int i = 0; i < 2; i++) {
            Vec3 b = bladeAt(i, f);
            for (int g = 0; g < GLINTS_PER_TICK; g++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.3)).normalize();
                mote(b.add(out.scale(bladeR() * 0.75)), line.scale(-0.05).add(jitter(0.03)), 8 + rnd.nextInt(5),
                        0.05f * scale, rnd.nextBoolean() ? RIM_WHITE : PALE_SKY, SHEAR, 0.003f, 0.94f);
            }
            // dust rises from the ground under the blade's path.
            Vec3 seat = groundAt(b.x, b.z);
            // Dust is kicked up only while the blade flies within 3 × reach of the ground under
            // it.
            if (b.y - seat.y < reach() * 3.0) {
                puff(seat.add(0, 0.06, 0), line.scale(0.045).add(radial(roll(i, f)).scale(0.02)).add(0, 0.018, 0),
                        16 + rnd.nextInt(8), 0.24f, 0.045f, DUST, 0.24f, 0.0014f, 0.93f);
            }
        }
        // a wind-whistle every third tick.
        if (age % 3 == 0) sound(bladeAt(0, f), SoundEvents.BREEZE_WHIRL, 0.42f, 1.7f);
    }

    /** CUT act (the impact instant): the blades meet at the end of their flight, the target is
     *  struck, sparks fly off the body along each blade's cut, and dust bursts up around the victim. */
    private void cutAct() {
        cut = true;
        burst = 1f;
        // the cut sits midway between the two blades at the end of their flight.
        float f = 1f;
        // The cut is taken at flight fraction 1 whatever the tick, so a late cutAct still lands at
        // the end of the flight.
        this.cutPoint = bladeAt(0, f).add(bladeAt(1, f)).scale(0.5);
        // cutFloor stays null until the cut. drawBurst checks for this.
        this.cutFloor = groundAt(cutPoint.x, cutPoint.z);

        sound(cutPoint, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.6f);
        sound(cutPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.8f, 1.2f);
        sound(cutPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.9f, 0.9f);

        traumaNear(0.52f, 26.0);
        strikeTarget(1.15f, React.SPIN);

        // sparks fan off the body along each blade's cut direction.
        for (int i = 0; i < 2; i++) {
            Vec3 rr = radial(roll(i, f));
            Vec3 along = rr.cross(line).normalize();
            for (int m = 0; m < 14; m++) {
                double tt = (rnd.nextDouble() - 0.5) * SPAN; // spread within the crescent's span
                Vec3 out = along.scale(Math.sin(tt)).add(line.scale(Math.cos(tt))).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.3), 12 + rnd.nextInt(10),
                        0.06f * scale, rnd.nextBoolean() ? RIM_WHITE : GLASS, PALE_SKY, 0.004f, 0.95f);
            }
        }

        // dust puffs burst outward on the ground around the victim.
        for (int i = 0; i < 8; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            double rad = victimHalf() * (0.8 + rnd.nextDouble());
            Vec3 seat = groundAt(cutFloor.x + out.x * rad, cutFloor.z + out.z * rad);
            puff(seat.add(0, 0.07, 0), out.scale(0.08).add(0, 0.03, 0), 24 + rnd.nextInt(10),
                    0.3f, 0.05f, DUST, 0.26f, 0.0016f, 0.92f);
        }
    }

    /** CLAP act (between cut and clapEnd; `clap` = 0→1): once past the midpoint the air claps —
     *  a report and a ring of motes thrown out from the cut. */
    private void clapAct() {
        // clap goes from 0 at cutTick to 1 at clapEnd. The denominator is at least 1, and the
        // constructor also keeps it at 4 or more.
        clap = clamp01((float) (age - cutTick) / Math.max(1, clapEnd - cutTick));

        // The clap fires only once, the first tick where clap is at least 0.55.
        if (!clapped && clap >= 0.55f) {
            clapped = true;
            sound(cutPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.7f, 1.4f);
            sound(cutPoint, SoundEvents.BREEZE_DEFLECT, 0.5f, 0.8f);
            traumaNear(0.2f, 20.0);
            // the wind-cast — motes thrown radially outward around the flight line.
            for (int i = 0; i < CLAP_MOTES; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = radial(ang).add(jitter(0.25)).normalize();
                mote(cutPoint.add(line.scale((rnd.nextDouble() - 0.5) * bladeR())),
                        out.scale(0.16 + rnd.nextDouble() * 0.22).add(0, 0.05, 0), 20 + rnd.nextInt(14),
                        0.055f * scale, GLASS, RIM_WHITE, 0.009f, 0.95f);
            }
        }

        if (age % 3 == 0) sound(cutPoint, SoundEvents.BREEZE_IDLE_AIR, 0.26f, 1.2f - clap * 0.5f);
    }

    /** STILL act (after the clap): the flash finishes fading, with the odd mote drifting along the
     *  flight path. */
    private void stillAct() {
        // This extra linear fade finishes the burst that is already decaying by 0.84 each tick.
        burst = Math.max(0f, burst - 0.05f);

        if (age % 3 == 0) {
            // a speck drifting somewhere along the flight path.
            Vec3 traveler = launchFrom.lerp(cutPoint, 0.3 + rnd.nextDouble() * 0.6);
            mote(traveler.add(jitter(bladeR() * 0.4)), jitter(0.018).add(0, 0.012, 0), 12 + rnd.nextInt(6),
                    0.04f * scale, PALE_SKY, GLASS, -0.002f, 0.95f);
        }
    }

    // ============ the blade + trail math ============

    /** The radial roll angle for blade `i` at flight fraction `f` — the blades sit opposite each
     *  other and both roll the same way as `f` grows. */
    private double roll(int i, double f) {
        // The π term keeps the two blades on opposite sides of the line. SPIN × f rolls both by
        // the same angle, so they stay opposite.
        return roll0 + Math.PI * i + SPIN * f;
    }

    private Vec3 radial(double roll) {
        return u.scale(Math.cos(roll)).add(v.scale(Math.sin(roll)));
    }

    /** Blade position at flight fraction `f`: along the axis toward the cut, converging a touch. */
    private Vec3 bladeAt(int i, double f) {
        Vec3 c = launchFrom.add(line.scale(f * travel));
        // At arrival the gap shrinks to 30 % of the offset. Example: with offset 1.0, the blade
        // sits 0.3 from the line at f = 1.
        double g = offset() * (1.0 - CONVERGE * f); // closing in to the victim as they fly
        return c.add(radial(roll(i, f)).scale(g));
    }

    // ============ render ============

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the effect has nearly faded.
        if (fade <= 0.03f) return;

        // ---- the two blades (formed ahead of the caster, then flying) ----
        if (!cut && wind > 0.02f) {
            float f = flightAt(t);
            for (int i = 0; i < 2; i++) drawBlade(buffer, cam, camLeft, camUp, i, f, t);
        }

        // ---- the slots left by the cut ----
        if (cut) drawSlots(buffer, cam, camLeft, camUp, t);

        // ---- the one impact flash ----
        if (burst > 0.03f) drawBurst(buffer, cam, camLeft, camUp, t);
    }

    /** 0 while the blades are gathered (formed at the wind), → 1 at the cut, after release. */
    private float flightAt(float t) {
        // Before release the blades sit at the form point and do not fly.
        if (!thrown) return 0f;
        // The flight fraction is measured from shearEnd and not from the release tick, because
        // release fires on the first tick after shearEnd. It is clamped, so render times past
        // cutTick stay at 1.
        return clamp01((t - shearEnd) / Math.max(1, cutTick - shearEnd));
    }

    /** One crescent blade: a wide soft crescent, a thin bright knife crescent, a shearing ring, and
     *  a small star glint while still forming. */
    private void drawBlade(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, int i, float f, float t) {
        Vec3 c = thrown ? bladeAt(i, f) : formPoint().add(radial(roll(i, 0)).scale(offset()));
        Vec3 point = thrown ? line : dir;
        // The blade normal is the radial direction, so the crescent opens across it.
        Vec3 r = thrown ? radial(roll(i, f)) : radial(roll(i, 0)); // re-derive u·v at draw time
        Vec3 outward = r.cross(point);
        // This is skipped when the radial lies along the axis, because there is no crescent plane.
        if (outward.lengthSqr() < 1.0E-6) return;
        outward = outward.normalize();

        float R = bladeR() * (0.4f + 0.6f * wind); // the blade grows as the wind gathers
        float a = (thrown ? 0.92f : 0.55f * wind) * fade;

        // the wide, soft outer crescent.
        crescent(buffer, cam, camLeft, camUp, c, point, outward, R, R * 0.22f, PALE_SKY, GLASS, a * 0.55f);
        // the thin sharp knife, pushed slightly forward, carries the bright leading edge.
        crescent(buffer, cam, camLeft, camUp, c.add(point.scale(R * CORD * 0.5)), point, outward, R * 0.98f,
                R * 0.07f, RIM_WHITE, PALE_SKY, a);

        // a tight shearing ring hugging the sliced air.
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, r, R * 0.55f, R * 0.1f, SHEAR, 0.3f * a, 14);

        // a little wind-glint on each blade while it is still forming; the two spin opposite ways.
        if (!thrown) FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, R * 0.45f,
                R * 0.1f, 4, GLASS, RIM_WHITE, 0.26f * a, t * 0.3f * (i == 0 ? 1 : -1));
    }

    /** A crescent drawn as two ribbon halves, thick at the middle and tapering to thin tips. */
    private void crescent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 core, Vec3 point, Vec3 outward, float R, float halfThickness,
                          int edgeColor, int backColor, float alpha) {
        int arc = CRESCENT_SEGS;
        // Both halves share the middle station at split, so the ribbons meet with no gap. With 14
        // segments each half holds 8 points.
        Vec3[] leftHalf = new Vec3[(arc / 2) + 1];
        Vec3[] rightHalf = new Vec3[(arc / 2) + 1];
        int split = arc / 2;
        // The arc is shifted back by cos(SPAN/2), so the tips lie in the core plane and the middle
        // bulges forward. With SPAN 2.05 this is cos(1.025) ≈ 0.52.
        double gap = Math.cos(SPAN * 0.5);
        for (int s = 0; s <= arc; s++) {
            double ang = -SPAN * 0.5 + SPAN * (s / (double) arc);
            double lateral = Math.sin(ang);
            double depth = Math.cos(ang);
            Vec3 side = core.add(outward.scale(lateral * R)).add(point.scale((depth - gap) * R));
            if (s <= split) leftHalf[s] = side;
            // The middle station s = split is written into both arrays.
            if (s >= split) rightHalf[s - split] = side;
        }
        float taper = 0.05f;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, leftHalf,
                halfThickness * taper, halfThickness, backColor, edgeColor, alpha * 0.2f, alpha);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, rightHalf,
                halfThickness, halfThickness * taper, edgeColor, backColor, alpha, alpha * 0.2f);
    }

    /** The slots left by each blade: a shallow bowed ribbon across the cut that shrinks in from both
     *  ends and fades as the clap proceeds. */
    private void drawSlots(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float sf = clamp01((t - cutTick) / Math.max(1, clapEnd - cutTick));
        // Once the slots are almost fully shrunk, they are no longer drawn.
        if (sf >= 0.98f) return;
        float R = bladeR();
        double run = R * SLOT_RUN;
        for (int i = 0; i < 2; i++) {
            Vec3 r = radial(roll(i, 1.0)); // re-derive u·v at draw time
            Vec3 couple = r.cross(line);
            if (couple.lengthSqr() < 1.0E-6) continue;
            couple = couple.normalize();
            Vec3 c = bladeAt(i, 1.0);
            Vec3[] segment = new Vec3[SLOT_POINTS];
            for (int s = 0; s < SLOT_POINTS; s++) {
                double along = s / (double) (SLOT_POINTS - 1) * 2.0 - 1.0;
                // This makes a parabolic bow along the line. It is deepest at the middle, R ×
                // 0.18, and zero at both ends.
                double crease = R * 0.18 * (1.0 - along * along);
                segment[s] = c.add(couple.scale(along * run)).add(line.scale(crease));
            }
            // Points are trimmed from each end as sf grows. Example: at sf 0.5 with 14 points, 3
            // are trimmed from each end and 8 remain.
            int ends = Math.round(sf * (SLOT_POINTS - 2) * 0.5f);
            int inner = SLOT_POINTS - ends * 2;
            // A ribbon needs at least two points.
            if (inner < 2) continue;
            Vec3[] spread = new Vec3[inner];
            System.arraycopy(segment, ends, spread, 0, inner);
            float a = (1.0f - sf * 0.7f) * fade;
            float w = R * 0.3f * (1.0f - sf * 0.55f);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, spread, w, w, PALE_SKY, GLASS, 0.13f * a, 0.13f * a);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, spread, w * 0.2f, w * 0.2f,
                    RIM_WHITE, PALE_SKY, 0.52f * a, 0.34f * a);
        }
    }

    /** The one impact flash — two expanding shock rings along the flight line, a disc flaring at
     *  each blade, a four-point wind star, and a ring spreading on the ground under the cut. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = burst * fade;
        // The rings grow as burst decays. Since burst × 0.84 never quite reaches 0, the growth
        // only approaches 1.
        float grow = 1f - burst; // 0 at the cut → 1 as it fades

        // the shock-rings along the flight line.
        float R = bladeR();
        FxGeometry.ringDir(buffer, cam, cutPoint.x, cutPoint.y, cutPoint.z, line,
                R * (1.0f + 3.0f * grow), R * 0.14f, PALE_SKY, 0.48f * a, 24);
        FxGeometry.ringDir(buffer, cam, cutPoint.x, cutPoint.y, cutPoint.z, line,
                R * (0.5f + 1.8f * grow), R * 0.07f, RIM_WHITE, 0.38f * a, 18);

        // a disc flaring at each blade as the flash fades.
        for (int i = 0; i < 2; i++) {
            Vec3 r = radial(roll(i, 1.0)); // re-derive u·v at draw time
            Vec3 bc = bladeAt(i, 1.0);
            FxGeometry.disc(buffer, cam, bc, r, R * (0.8f + 1.4f * grow),
                    16, GLASS, PALE_SKY, 0.26f * a, 0f);
        }
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, cutPoint.x, cutPoint.y, cutPoint.z, R * (0.6f + 0.9f * grow),
                R * 0.14f, 4, RIM_WHITE, GLASS, 0.34f * a, t * 0.12f);

        // ---- a ring spreading on the ground under the cut ----
        if (cutFloor != null) {
            FxGeometry.ring(buffer, cam, cutFloor.x, cutFloor.y + 0.05, cutFloor.z, R * (0.7f + 2.4f * grow),
                    R * 0.26f, PALE_SKY, 0.28f * a, 26);
        }
    }

}
