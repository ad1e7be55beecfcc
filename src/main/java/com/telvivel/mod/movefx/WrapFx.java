/*
 * Runs a wrap attack effect whose tick logic and rendering share one set of phase fields. Each
 * tick, `onTick` re-measures the victim box and caster reach, then picks acts by age. The opening
 * plays at age 1, ground dust runs until `climbStart`, the climb runs through `climbEnd`, the
 * cinch fires once, and the hold repeats after it. The tick acts set `climb`, the radius easing
 * fields, `spin` and the phase flags, which `renderCore` and `renderDark` read to draw the helix,
 * head, barrel or loose coil. After a miss only the opening runs, and `onMissed` stamps `slipAt`
 * so the loose coil widens and fades over `SLIP_TICKS`.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A coil that circles the target along the ground, climbs its body as a helix, then cinches tight
 * into a held barrel around it. On a miss the coil slips loose and fades out.
 */
final class WrapFx extends AbstractMoveFx {
    /**
     * Packed colours with an opaque top byte; each draw call supplies its own alpha factor
     * alongside them.
     */
    private static final int FLASH = 0xFFFFFFFF;
    private static final int PALE = 0xFFF0E9DA;
    private static final int BONE = 0xFFCDC2A8;
    private static final int TAN = 0xFFB9A688;
    private static final int HIDE = 0xFF5C5145;
    private static final int HIDE_DARK = 0xFF2A2420;
    private static final int DUST = 0xFF6E6154;

    /** Reference duration the tick beats are tuned for. */
    private static final int NOMINAL = 54;
    /**
     * Nominal tick at which ground dust stops; it is rescaled by beat and kept at least two ticks
     * before climbStart.
     */
    private static final int CIRCUIT_END = 13;
    /**
     * Fractions of the duration. At 54 ticks, climbStart = ceil(24.84) = 25 and climbEnd =
     * floor(33.48) = 33.
     */
    private static final float CLIMB_START_F = 0.46F;
    private static final float CLIMB_END_F = 0.62F;
    /**
     * openAct thrusts the caster for climbStart - 1 - THRUST_LAG ticks, which is 20 ticks at
     * duration 54.
     */
    private static final int THRUST_LAG = 4;
    /**
     * Turn count of every spiral; drawHead uses it too, so the glint sweeps the same number of
     * turns as climb goes from 0 to 1.
     */
    private static final float TURNS = 3.1F;
    private static final int HELIX_SEGMENTS = 44;
    private static final double HELIX_RISE = 0.94;
    /**
     * Radius multipliers applied to victimRadius; the cinch eases from the current value to
     * HELD_RADIUS over CINCH_TICKS.
     */
    private static final float OPEN_RADIUS = 1.62F;
    private static final float HELD_RADIUS = 1.08F;
    private static final float CINCH_TICKS = 5.0F;
    /**
     * Added to spin once per hold tick; spin is used as an angle in radians by drawHead and as the
     * phase of every spiral.
     */
    private static final float TURN_RATE = 0.035F;
    private static final int HEAD_HOOP_SIDES = 24;
    private static final int BARREL_RINGS = 3;
    private static final int BARREL_SIDES = 16;
    private static final float BARREL_LAT = 0.8F;
    private static final int CREAK_EVERY = 10;
    private static final float SLIP_TICKS = 9.0F;
    private static final double FLOOR_LIFT = 0.05;
    /**
     * The victim counts as grounded when its bottom is within max(0.5, 35% of its height) of the
     * surface below.
     */
    private static final double GROUND_CLEAR = 0.5;
    private static final float GRIT_FALL = 0.0026F;
    private static final float GRIT_DRAG = 0.93F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final Entity user;
    private final int circuitEnd;
    private final int climbStart;
    private final int climbEnd;
    private float climb;
    private float radFrom = OPEN_RADIUS;
    private float radTo = OPEN_RADIUS;
    /**
     * Until climbAct runs, radFrom equals radTo, so coilRadius returns OPEN_RADIUS whatever the
     * ease factor is.
     */
    private int radAt = -100;
    private float spin;
    private boolean circling;
    private boolean climbing;
    private boolean cinched;
    private boolean slipped;
    private int slipAt = -100;
    /**
     * Caches refreshed at the start of every tick; victim() and reach() measure afresh while they
     * are unset, e.g. if a render comes before the first tick.
     */
    private AABB victimNow;
    private double reachNow;

    WrapFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        // With duration 54, circuitEnd = max(1, min(23, beat(13) = 13)) = 13. climbEnd stays at
        // least three ticks past climbStart, so the climb always spans at least four ticks.
        climbStart = Math.max(2, (int) Math.ceil(duration * CLIMB_START_F));
        climbEnd = Math.max(climbStart + 3, (int) Math.floor(duration * CLIMB_END_F));
        circuitEnd = Math.max(1, Math.min(climbStart - 2, beat(CIRCUIT_END)));
    }

    /** Scales a tick count tuned for {@link #NOMINAL} to this effect's duration. */
    private int beat(int nominal) {
        // Rounds after scaling: at duration 27, 13 * 27 / 54 = 6.5 rounds to 7. The result never
        // drops below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0.0F ? 0.0F : k > 1.0F ? 1.0F : k;
    }

    /** Cubic ease-out. */
    private static float ease(float k) {
        return 1.0F - (1.0F - k) * (1.0F - k) * (1.0F - k);
    }

    private AABB casterBox() {
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        // With no posed box and no live user, uses a 1.2-wide box around source that reaches 1.2
        // below it and 0.4 above it.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double measureReach() {
        AABB box = casterBox();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // A degenerate caster box falls back to a reach of 1.0, so lap never divides a near-zero
        // size.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() {
        return reachNow > 0.0 ? reachNow : measureReach();
    }

    /** Coil thickness factor: the caster's size relative to the victim's height. */
    private double lap() {
        // Example: reach 2.0 against a 1.8-tall victim gives about 1.11. Heights under 0.6 are
        // treated as 0.6, and the result is clamped to 0.45–1.6.
        return Math.min(1.6, Math.max(0.45, reach() / Math.max(0.6, victim().getYsize())));
    }

    private AABB measureVictim() {
        // Once missed, any posed target box is ignored and the stored targetBox is used instead.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    private double victimRadius() {
        AABB v = victim();
        // Half of the wider horizontal extent, floored at 0.05 so thin boxes still get a visible
        // coil.
        return Math.max(0.05, Math.max(v.getXsize(), v.getZsize()) * 0.5);
    }

    private Vec3 coilFoot() {
        AABB v = victim();
        Vec3 c = v.getCenter();
        return new Vec3(c.x, v.minY, c.z);
    }

    private double coilHeight() {
        return victim().getYsize() * HELIX_RISE;
    }

    /** Radius multiplier, easing from {@code radFrom} to {@code radTo} after {@code radAt}. */
    private float coilRadius(float t) {
        // t may be a fractional render time. With radAt 33 and t 35.5, the ratio is 0.5 and the
        // eased factor is 1 - 0.5³ = 0.875.
        float k = ease(clamp01((t - radAt) / CINCH_TICKS));
        return radFrom + (radTo - radFrom) * k;
    }

    private boolean victimGrounded() {
        AABB v = victim();
        double floor = surfaceUnder(v.getCenter().x, v.getCenter().z, v.minY);
        return v.minY - floor <= Math.max(GROUND_CLEAR, v.getYsize() * 0.35);
    }

    @Override
    protected void onTick() {
        // Refreshing here first means every act on this tick reads the same victim box and reach.
        victimNow = measureVictim();
        reachNow = measureReach();
        if (age == 1) {
            openAct();
        }
        if (missed) {
            return;
        }
        // At age == climbEnd, climbAct (with climb reaching 1), cinchAct and holdAct all run on
        // the same tick, in that order.
        if (age > 1 && age < climbStart) {
            circuitAct();
        }
        if (age >= climbStart && age <= climbEnd) {
            climbAct();
        }
        if (age >= climbEnd && !cinched) {
            cinchAct();
        }
        if (cinched) {
            holdAct();
        }
    }

    private void openAct() {
        circling = true;
        sound(casterBox().getCenter(), SoundEvents.BREEZE_WHIRL, 0.55F, 0.85F);
        // The thrust length ends THRUST_LAG ticks before the climb begins and is never negative.
        thrustSelf(Math.max(0.0F, climbStart - 1 - THRUST_LAG));
    }

    /** Ground dust swept around the victim while the coil circles it. */
    private void circuitAct() {
        if (age <= circuitEnd && victimGrounded()) {
            AABB v = victim();
            Vec3 c = v.getCenter();
            double r = victimRadius();
            // The sweep angle advances 0.9 rad per tick; three puffs trail it at 0.35 rad steps
            // with a little random spread.
            double lead = age * 0.9;
            for (int i = 0; i < 3; i++) {
                double a = lead + i * 0.35 + rnd.nextDouble() * 0.25;
                Vec3 flat = new Vec3(Math.cos(a), 0.0, Math.sin(a));
                // The tangent is perpendicular to the outward direction, so the dust velocity
                // swirls around the victim with a slight inward pull.
                Vec3 tangent = new Vec3(-flat.z, 0.0, flat.x);
                Vec3 at = c.add(flat.scale(r * (1.25 + rnd.nextDouble() * 0.4)));
                puff(groundAt(at.x, at.z).add(0.0, FLOOR_LIFT, 0.0).add(jitter(0.09)),
                        tangent.scale(0.075 + rnd.nextDouble() * 0.05).add(flat.scale(-0.02)).add(0.0, 0.028, 0.0),
                        20 + rnd.nextInt(10), 0.18F, 0.026F, DUST, 0.26F, 0.0018F, GRIT_DRAG);
            }
        }
    }

    private void climbAct() {
        // First climb tick only: pins both radii to OPEN_RADIUS, stamps radAt, and plays the
        // strike and impact sounds once.
        if (!climbing) {
            climbing = true;
            radFrom = OPEN_RADIUS;
            radTo = OPEN_RADIUS;
            radAt = age;
            strikeTarget(0.5F, AbstractMoveFx.React.CRUMPLE);
            traumaNear(0.22F, 24.0);
            Vec3 at = victim().getCenter();
            sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7F, 0.9F);
            sound(at, SoundEvents.WOOL_PLACE, 0.65F, 0.7F);
        }
        // Example with climbStart 25 and climbEnd 33: at age 29, climb = 4 / 8 = 0.5. The max(1,
        // …) guards the divisor.
        climb = clamp01((float) (age - climbStart) / Math.max(1, climbEnd - climbStart));
        AABB v = victim();
        double headY = v.minY + coilHeight() * climb;
        double r = victimRadius();
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 flat = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 at = new Vec3(v.getCenter().x, headY, v.getCenter().z).add(flat.scale(r * 0.92));
            mote(at.add(jitter(r * 0.1)), flat.scale(0.045 + rnd.nextDouble() * 0.05).add(0.0, 0.03, 0.0),
                    24 + rnd.nextInt(14), (float) (r * 0.085), BONE, TAN, GRIT_FALL, GRIT_DRAG);
        }
        // Wool hit every fifth climb tick; its pitch rises from 0.7 to 1.25 as climb goes from 0
        // to 1.
        if ((age - climbStart) % 5 == 0) {
            sound(new Vec3(v.getCenter().x, headY, v.getCenter().z), SoundEvents.WOOL_HIT, 0.55F, 0.7F + 0.55F * climb);
        }
    }

    private void cinchAct() {
        cinched = true;
        climb = 1.0F;
        // Starting from the current eased radius avoids a jump when the cinch retargets to
        // HELD_RADIUS.
        radFrom = coilRadius(age);
        radTo = HELD_RADIUS;
        radAt = age;
        Vec3 at = victim().getCenter();
        strikeTarget(0.45F, AbstractMoveFx.React.CRUMPLE);
        traumaNear(0.2F, 22.0);
        sound(at, SoundEvents.PISTON_CONTRACT, 0.85F, 0.65F);
        sound(at, SoundEvents.WOOL_BREAK, 0.7F, 0.6F);
        sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.5F, 0.75F);
        double r = victimRadius();
        for (int i = 0; i < 20; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
            mote(onTargetBody(), out.scale(0.08 + rnd.nextDouble() * 0.14).add(0.0, 0.05, 0.0), 26 + rnd.nextInt(16),
                    (float) (r * 0.09), BONE, TAN, GRIT_FALL, GRIT_DRAG);
        }
        // The ground dust ring is skipped when the victim is airborne; the body motes above are
        // still emitted.
        if (!victimGrounded()) {
            return;
        }
        Vec3 c = victim().getCenter();
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 flat = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            Vec3 p = c.add(flat.scale(r * (0.9 + rnd.nextDouble() * 0.8)));
            puff(groundAt(p.x, p.z).add(0.0, FLOOR_LIFT, 0.0).add(jitter(0.1)),
                    flat.scale(0.065 + rnd.nextDouble() * 0.05).add(0.0, 0.045, 0.0), 24 + rnd.nextInt(12), 0.23F,
                    0.036F, DUST, 0.3F, 0.002F, GRIT_DRAG);
        }
    }

    private void holdAct() {
        // spin only advances while held, so spirals drawn before the cinch keep a phase of zero.
        spin += TURN_RATE;
        pressTarget(0.7F);
        if (age % CREAK_EVERY == 0) {
            sound(victim().getCenter(), SoundEvents.ROOTED_DIRT_BREAK, 0.4F, 0.6F);
        }
        if (age % 3 == 0) {
            double r = victimRadius();
            mote(onTargetBody(), new Vec3(0.0, -0.014, 0.0).add(jitter(0.01)), 26, (float) (r * 0.06), TAN,
                    HIDE, GRIT_FALL, GRIT_DRAG);
        }
    }

    @Override
    protected void onMissed() {
        // Guard so repeated miss notifications do not restart the slip timer or replay its sounds.
        if (slipped) {
            return;
        }
        slipped = true;
        slipAt = age;
        sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6F, 0.85F);
        sound(targetCenter, SoundEvents.WOOL_BREAK, 0.45F, 1.25F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // circling is only set by openAct, so nothing draws before the first tick has run.
        if (!circling || fade <= 0.03F) {
            return;
        }
        if (slipped) {
            drawSlip(buffer, cam, t);
            return;
        }
        // climb stays 0 until climbAct runs, so during the circuit phase only the dust particles
        // show.
        if (climb <= 0.0F) {
            return;
        }
        drawHelix(buffer, cam, t);
        drawHead(buffer, cam, camLeft, camUp, t);
        if (cinched) {
            drawBarrel(buffer, cam);
        }
    }

    private void drawHelix(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 foot = coilFoot();
        double r = victimRadius();
        float rad = (float) (r * coilRadius(t));
        float h = (float) coilHeight();
        float a = fade;
        double lap = lap();
        // Draws the coil twice: a wider tan strand (0.13 r × lap) under a thinner, brighter pale
        // core (0.045 r × lap).
        FxGeometry.spiralDir(buffer, cam, foot.x, foot.y, foot.z, UP, rad, h, TURNS, spin, (float) (r * 0.13 * lap),
                TAN, 0.5F * a, HELIX_SEGMENTS, climb);
        FxGeometry.spiralDir(buffer, cam, foot.x, foot.y, foot.z, UP, rad, h, TURNS, spin, (float) (r * 0.045 * lap),
                PALE, 0.68F * a, HELIX_SEGMENTS, climb);
    }

    /** Hoop and glint at the climbing end of the coil; fades out once cinched. */
    private void drawHead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // After the cinch the head fades linearly over CINCH_TICKS; at 2.5 ticks past radAt, lead
        // is 0.5.
        float lead = cinched ? 1.0F - clamp01((t - radAt) / CINCH_TICKS) : 1.0F;
        if (lead <= 0.03F) {
            return;
        }
        double r = victimRadius();
        AABB v = victim();
        float rad = (float) (r * coilRadius(t) * 1.06);
        double y = v.minY + coilHeight() * climb;
        Vec3 at = new Vec3(v.getCenter().x, y, v.getCenter().z);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, rad, (float) (r * 0.13), PALE, 0.5F * lead * fade,
                HEAD_HOOP_SIDES);
        // The angle grows by TURNS full turns as climb goes from 0 to 1, offset by spin.
        double a = spin + Math.PI * 2.0 * TURNS * climb;
        Vec3 rim = at.add(new Vec3(Math.cos(a), 0.0, Math.sin(a)).scale(rad));
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, rim.x, rim.y, rim.z, (float) (r * 0.3), (float) (r * 0.07), 4,
                FLASH, PALE, 0.45F * lead * fade, t * 0.2F);
    }

    private void drawBarrel(VertexConsumer buffer, Vec3 cam) {
        AABB v = victim();
        double r = victimRadius();
        // The barrel is centred at half the coil height above the victim's feet.
        Vec3 c = new Vec3(v.getCenter().x, v.minY + coilHeight() * 0.5, v.getCenter().z);
        FxGeometry.sphereBand(buffer, cam, c, UP, (float) (r * 1.22F), -BARREL_LAT, BARREL_LAT, BARREL_RINGS,
                BARREL_SIDES, PALE, BONE, 0.14F * fade, 0.22F * fade);
    }

    /** Loose coil widening and fading after a miss. */
    private void drawSlip(VertexConsumer buffer, Vec3 cam, float t) {
        // Example with slipAt 10 and t 14.5: k = 0.5, so the radius is r × (1.62 + 0.45) = 2.07 r
        // and alpha is halved.
        float k = clamp01((t - slipAt) / SLIP_TICKS);
        if (k >= 1.0F) {
            return;
        }
        float a = (1.0F - k) * fade;
        Vec3 foot = coilFoot();
        double r = victimRadius();
        FxGeometry.spiralDir(buffer, cam, foot.x, foot.y, foot.z, UP, (float) (r * (OPEN_RADIUS + 0.9 * k)),
                (float) coilHeight(), TURNS, spin, (float) (r * 0.12), TAN, 0.35F * a, HELIX_SEGMENTS,
                Math.max(climb, 0.4F));
    }

    /** Shadowed coil that darkens as the radius tightens onto the body. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark pass starts once the climb has begun and never draws after a slip.
        if (!climbing || slipped || fade <= 0.03F) {
            return;
        }
        float rad = coilRadius(t);
        // At OPEN_RADIUS (1.62), bite clamps to 0, so no shadow shows. At HELD_RADIUS (1.08) it is
        // 0.27 / 0.35 ≈ 0.77, and it reaches 1 at a multiplier of 1.0 or less.
        float bite = clamp01((1.35F - rad) / 0.35F);
        if (bite <= 0.02F) {
            return;
        }
        Vec3 foot = coilFoot();
        double r = victimRadius();
        double lap = lap();
        // The radius is capped at 1.01 victim radii, so the shadow hugs the body even while the
        // coil is still easing in.
        FxGeometry.spiralDir(fog, cam, foot.x, foot.y, foot.z, UP, (float) (r * Math.min(rad, 1.01F)),
                (float) coilHeight(), TURNS, spin, (float) (r * 0.16 * lap), HIDE_DARK, 0.5F * bite * fade,
                HELIX_SEGMENTS, climb);
        FxGeometry.spiralDir(fog, cam, foot.x, foot.y, foot.z, UP, (float) (r * Math.min(rad, 1.01F) * 1.05),
                (float) coilHeight(), TURNS, spin, (float) (r * 0.07 * lap), HIDE, 0.28F * bite * fade,
                HELIX_SEGMENTS, climb);
    }
}
