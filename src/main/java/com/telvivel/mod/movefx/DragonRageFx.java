/*
 * Schedules and draws a timed roar-and-shockwave effect: every phase boundary is a nominal tick
 * count rescaled to the actual duration. onTick advances shared state each tick (swell, roaring,
 * launch, fronts, strike, pulse) and spawns particles and sounds. renderCore reads that state to
 * draw three layers in order: swell, fronts, break. launch is latched on the first roar tick and
 * then anchors both the front paths and the muzzle, so front geometry is meaningful only after
 * that tick.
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
 * Dragon rage: a roar gathers at the throat, then a succession of wind hoops
 * rolls downrange one behind the other. The first front breaks over the
 * target in a detonation, the later ones land as lighter pulses.
 */
final class DragonRageFx extends AbstractMoveFx {

    /**
     * Colour ints passed straight to the mote, puff and geometry calls; every layer picks from
     * these six.
     */
    private static final int WHITE = -1377281;
    private static final int TEAL = -12590896;
    private static final int VIOLET = -6595329;
    private static final int INDIGO = -11850832;
    private static final int DEEP = -15002553;
    private static final int GRIT = -11777727;

    /**
     * The phase constants below are ticks for a 46-tick run; beat rescales each one to the real
     * duration.
     */
    private static final int NOMINAL = 46;

    private static final int SWELL_END = 12;
    private static final int ROAR_END = 26;
    private static final int BREAK_END = 36;

    private static final int FRONT_GAP = 3;
    private static final int FRONTS = 4;
    private static final int HOOP_SIDES = 18;
    private static final int SHEATH_SIDES = 12;
    private static final int FRAY_SPURS = 8;
    private static final float OVERSHOOT = 1.4f;
    private static final int SWELL_DRAWS = 3;

    private static final float HALF_PI = (float) (Math.PI / 2);

    /**
     * Initializers run after the superclass constructor, so beat sees duration. With duration 23,
     * swellEnd is 6, roarStart 7, roarEnd 13, breakEnd 18 and frontGap round(1.5) = 2, giving
     * travel 6. The max floors keep the roar at least 6 ticks and the break at least 4 on very
     * short runs.
     */
    private final int swellEnd = beat(SWELL_END);
    private final int roarStart = swellEnd + 1;
    private final int roarEnd = Math.max(roarStart + 6, beat(ROAR_END));
    private final int breakEnd = Math.max(roarEnd + 4, beat(BREAK_END));
    private final int frontGap = Math.max(1, beat(FRONT_GAP));
    private final int travel = roarEnd - roarStart;

    /**
     * Null until the first roar tick; along and muzzle fall back to source and mouth until then.
     */
    private Vec3 launch;
    private float swell;
    private boolean roaring, struck;
    /**
     * How many fronts have been released so far, from 0 up to FRONTS.
     */
    private int fronts;
    /**
     * Both are set to 1 on an arrival and decay each tick; the draw code skips them once they fall
     * to 0.03 or below.
     */
    private float strike, pulse;

    DragonRageFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    /**
     * Scales a nominal tick by duration/46 and rounds, never below 1: nominal 3 at duration 23
     * gives round(1.5) = 2.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Falls back to a box 1 wide and 1.5 tall, reaching 1 below and 0.5 above source, when no
     * posed box is available.
     */
    private AABB userBox() {
        AABB posed = posedUserBox();
        return posed != null ? posed
                : new AABB(source.subtract(0.5, 1.0, 0.5),
                source.add(0.5, 0.5, 0.5));
    }

    /**
     * Largest box dimension, used as the size unit for nearly every offset and radius; the
     * fallback box gives 1.5.
     */
    private double reach() {
        AABB box = userBox();
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /** Where the roar gathers: a step out from the mouth along the aim. */
    private Vec3 throat() {
        return mouth().add(dir.scale(reach() * 0.16));
    }

    /** The mouth of the breath channel, a little past the launch point along the aim. */
    private Vec3 muzzle() {
        Vec3 from = launch != null ? launch : mouth();
        return from.add(dir.scale(reach() * 0.10));
    }

    /** Progress of front k: 0 when born, 1 at the impact point, above 1
     * overshooting past it. */
    private float progress(int front, float t) {
        // Front k is born frontGap ticks after the one before it. Because travel is roarEnd -
        // roarStart, front k reaches p = 1 exactly at roarEnd + k*frontGap, the tick onTick treats
        // as its arrival. With the numbers above, front 1 is born at 9 and arrives at 15.
        float born = roarStart + front * frontGap;
        return (t - born) / travel;
    }

    /**
     * Up to p = 1 this interpolates linearly from launch to impactPoint. Beyond 1 it continues
     * from impactPoint along dir, 1.4 reach per unit of overshoot.
     */
    private Vec3 along(float p) {
        Vec3 from = launch != null ? launch : source;
        if (p <= 1f) {
            return from.add(impactPoint.subtract(from).scale(p));
        }
        return impactPoint.add(dir.scale((p - 1f) * reach() * OVERSHOOT));
    }

    /** Hoop radius grows with progress, capped at a progress of 1.6. */
    private float hoopRadius(float p) {
        // With the fallback reach of 1.5, p = 1 gives 0.81 times scale; growth stops at p = 1.6.
        return (float) (reach() * (0.12 + 0.42 * Math.min(1.6f, p)) * scale);
    }

    private AABB victimBox() {
        // A miss ignores the posed target box and uses targetBox.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    private double victim() {
        AABB b = victimBox();
        // Size of the struck target, floored at 0.3 reach so a tiny target still gets a visible
        // blast.
        return Math.max(reach() * 0.3,
                Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(mouth(), SoundEvents.ENDER_DRAGON_GROWL, 0.6f, 0.75f);
        }

        // Swell phase: swell climbs linearly to 1 at swellEnd while motes stream from the caster's
        // body toward the throat.
        if (age <= swellEnd) {
            braceSelf(0.9f);
            swell = (float) age / swellEnd;
            Vec3 knot = throat();
            for (int i = 0; i < 3; i++) {
                Vec3 at = onCasterBody();
                Vec3 in = knot.subtract(at);
                double d = in.length();
                // Skips a body point that sits on the knot, since dividing by a near-zero length
                // would blow up the velocity.
                if (d < 1e-3) {
                    continue;
                }
                // in.scale(0.14 / d) normalizes the pull, so every mote heads inward at the same
                // 0.14 speed whatever its distance.
                mote(at, in.scale(0.14 / d).add(jitter(0.01)),
                        7 + rnd.nextInt(4), 0.05f * scale,
                        rnd.nextBoolean() ? VIOLET : TEAL, WHITE, 0f, 0.97f);
            }
            // The mid-swell sound falls on tick 1 when swellEnd is 1, because 1/2 rounds down to
            // 0.
            if (age == Math.max(1, swellEnd / 2)) {
                sound(knot, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 1.6f);
            }
            if (age % 2 == 0) {
                Vec3 feet = casterGround();
                double r = reach() * 0.45;
                for (int i = 0; i < 2; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    // Grit spawns at a random angle and a random fraction of 0.45 reach around the
                    // caster's feet, snapped to the ground.
                    Vec3 at = groundAt(feet.x + out.x * r * rnd.nextDouble(),
                            feet.z + out.z * r * rnd.nextDouble());
                    puff(at.add(0, 0.05, 0),
                            out.scale(0.03 + swell * 0.03).add(0, 0.03 + swell * 0.02, 0),
                            14 + rnd.nextInt(8), 0.18f, 0.02f, GRIT, 0.22f, 0.0016f, 0.94f);
                }
            }
            // No front or break logic runs until the swell is over.
            return;
        }

        // Runs once, on the first tick after the swell. Fixing launch here keeps the fronts' path
        // and the muzzle in place even if the throat moves afterward.
        if (!roaring) {
            roaring = true;
            launch = throat();
            sound(launch, SoundEvents.RAVAGER_ROAR, 0.9f, 1.15f);
            sound(launch, SoundEvents.BREEZE_SHOOT, 0.8f, 0.6f);
            traumaNear(0.12f, 20.0);
        }
        // Decays the leftover swell so drawSwell fades it out; from 1 it drops below the 0.03
        // cutoff after about 18 ticks.
        swell *= 0.82f;

        // One front is due at roarStart and another every frontGap ticks after, capped at FRONTS.
        // With gap 2 from tick 7: 1, 2, 3, 4 at ticks 7, 9, 11, 13.
        int due = Math.min(FRONTS, (age - roarStart) / frontGap + 1);
        if (due > fronts) {
            fronts = due;
            braceSelf(0.9f);
            sound(muzzle(), SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.7f + fronts * 0.08f);
        }

        // Each live front sheds a trail of motes from its leading rim.
        for (int k = 0; k < fronts; k++) {
            float p = progress(k, age);
            // Only fronts still between launch and impact shed trail motes; overshooting hoops are
            // drawn but leave no trail.
            if (p < 0f || p > 1f) {
                continue;
            }
            Vec3 h = along(p);
            float r = hoopRadius(p);
            for (int i = 0; i < 3; i++) {
                Vec3 rim = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(h.add(rim.scale(r * (0.85 + rnd.nextDouble() * 0.3))),
                        dir.scale(0.08).add(rim.scale(0.02)), 8,
                        0.05f * scale,
                        rnd.nextBoolean() ? TEAL : VIOLET, WHITE, 0f, 0.95f);
            }
        }

        // Dust kicked up from the ground beneath the first front while it
        // runs low.
        if (fronts > 0 && age % 2 == 0) {
            float p = progress(0, age);
            if (p > 0f && p < 1f) {
                Vec3 h = along(p);
                Vec3 g = groundAt(h.x, h.z);
                // Dust only while the first front's centre is within 1.2 reach of the ground
                // beneath it.
                if (h.y - g.y < reach() * 1.2) {
                    Vec3 side = aroundAim(0);
                    for (int i = 0; i < 2; i++) {
                        double s = (rnd.nextDouble() - 0.5) * reach() * 0.6;
                        Vec3 at = groundAt(g.x + side.x * s, g.z + side.z * s);
                        puff(at.add(0, 0.05, 0),
                                dir.scale(0.04).add(0, 0.05, 0).add(jitter(0.02)),
                                16 + rnd.nextInt(8), 0.2f, 0.025f, GRIT, 0.24f, 0.0018f, 0.94f);
                    }
                }
            }
        }

        // Each front arrives in turn.
        for (int k = 0; k < fronts; k++) {
            // Arrival is an exact tick match, so each front fires its arrival once; a tick skipped
            // by the caller would skip that arrival.
            if (age != roarEnd + k * frontGap) {
                continue;
            }
            if (k == 0) {
                // struck is set only by the first front and enables the rising motes below.
                struck = true;
                strike = 1f;
                sound(impactPoint, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.9f, 1.1f);
                sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.8f);
                sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, 0.7f);
                traumaNear(0.35f, 26.0);
                strikeTarget(1f, React.SNAP);
                for (int i = 0; i < 28; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                            .add(jitter(0.5)).add(dir.scale(0.3)).normalize();
                    mote(impactPoint,
                            out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.08, 0),
                            20 + rnd.nextInt(14), 0.07f * scale,
                            rnd.nextBoolean() ? VIOLET : TEAL, WHITE, 0.02f, 0.94f);
                }
                for (int i = 0; i < 8; i++) {
                    puff(impactPoint.add(jitter(0.4)),
                            jitter(0.03).add(dir.scale(0.04)).add(0, 0.02, 0),
                            24 + rnd.nextInt(10), 0.36f, 0.04f, DEEP, 0.32f, 0.0012f, 0.95f);
                }
            } else {
                // Each later arrival resets pulse to 1, so overlapping pulses restart instead of
                // adding up.
                pulse = 1f;
                sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.5f, 1f + k * 0.15f);
                traumaNear(0.08f, 20.0);
                for (int i = 0; i < 8; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                            .add(jitter(0.4)).normalize();
                    mote(impactPoint,
                            out.scale(0.1 + rnd.nextDouble() * 0.16).add(0, 0.06, 0),
                            14 + rnd.nextInt(8), 0.06f * scale,
                            VIOLET, WHITE, 0.02f, 0.94f);
                }
            }
        }

        // Motes rise off the struck target for a while after the break.
        if (struck && age % 2 == 0 && age < breakEnd + frontGap * 2) {
            // Rises for two frontGap spans past breakEnd, every other tick.
            mote(onTargetBody(), new Vec3(0, 0.04, 0).add(jitter(0.02)), 12,
                    0.05f * scale, VIOLET, TEAL, -0.003f, 0.96f);
        }

        // These decays run on the arrival tick itself, so the first render already sees strike at
        // 0.86. Strike stays drawn for about 24 ticks, pulse for about 16.
        strike *= 0.86f;
        pulse *= 0.8f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        drawSwell(buffer, cam, camLeft, camUp, t);
        drawFronts(buffer, cam, camLeft, camUp, t);
        drawBreak(buffer, cam, camLeft, camUp, t);
    }

    /** The rage gathering at the throat: a core with a shell, a glow, a star
     * and tendrils drawn in toward it. */
    private void drawSwell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the decayed swell reaches 0.03 or when dying is set.
        if (swell <= 0.03f || dying) {
            return;
        }
        Vec3 knot = throat();
        float r = (float) (reach() * 0.10 * scale) * swell;
        FxGeometry.sphereBand(buffer, cam, knot, dir, r,
                -HALF_PI, HALF_PI, 3, 10, INDIGO, TEAL, 0.35f * swell * fade, 0.55f * swell * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, knot.x, knot.y, knot.z,
                r * 2.2f, VIOLET, INDIGO, 0.4f * swell * fade, 12);
        FxGeometry.starBurst(buffer, cam, camLeft, camUp, knot.x, knot.y, knot.z,
                r * 2.4f, r * 0.5f, 4, WHITE, VIOLET, 0.28f * swell * fade, t * 0.3f);
        // Tendrils drawn in toward the throat, tightening as the swell grows.
        for (int i = 0; i < 3; i++) {
            // Tendril starts circle the aim at 0.495 reach when swell is 0, closing to 0.225 reach
            // at full swell. Each points back at the knot and covers 0.85 of the gap, so its tip
            // stops short.
            Vec3 from = aroundAim(t * 0.15 + i * 2.1)
                    .scale(reach() * 0.45 * (1.1f - swell * 0.6f));
            FxGeometry.tendrilDir(buffer, cam, camLeft, camUp,
                    knot.x + from.x, knot.y + from.y, knot.z + from.z,
                    from.scale(-1), (float) from.length() * 0.85f, r * 0.6f,
                    t * 0.4f + i * 1.9f, r * 0.35f, VIOLET, WHITE, 0.45f * swell * fade, 5);
        }
    }

    /** The fronts rolling downrange: each a hoop of two rings, a trailing
     * sleeve, a faint disc and shard teeth at the rim, plus a channel from the
     * muzzle to the leading front. */
    private void drawFronts(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // launch and fronts are meaningful only after the roar has begun.
        if (!roaring || dying) {
            return;
        }
        double reach = reach();
        // Track the leading live front for the breath channel.
        float lead = -1f;
        Vec3 leadAt = null;
        float leadR = 0f;

        for (int k = 0; k < fronts; k++) {
            // Uses the frame time t in place of age, so fronts move between ticks.
            float p = progress(k, t);
            if (p < 0f || p > 1.6f) {
                continue;
            }
            Vec3 h = along(p);
            float r = hoopRadius(p);
            // Spent past the break line, each hoop dissolves as it rolls on.
            float spent = p <= 1f ? 1f : Math.max(0f, 1f - (p - 1f) / 0.6f);
            // Later fronts are fainter: front 3 starts at 0.49 against 0.85 for front 0.
            float a = (0.85f - k * 0.12f) * spent * fade;
            if (a <= 0.02f) {
                continue;
            }
            // Older fronts have larger p, so this keeps the oldest front not yet past impact; once
            // all fronts are past 1, no channel is drawn.
            if (p <= 1f && p > lead) {
                lead = p;
                leadAt = h;
                leadR = r;
            }
            // The hoop itself: two rings, a trailing sleeve and a faint disc.
            FxGeometry.ringDir(buffer, cam, h.x, h.y, h.z, dir,
                    r, r * 0.16f, TEAL, 0.6f * a, HOOP_SIDES);
            FxGeometry.ringDir(buffer, cam, h.x, h.y, h.z, dir,
                    r * 0.72f, r * 0.1f, VIOLET, 0.4f * a, HOOP_SIDES);
            FxGeometry.cylinder(buffer, cam, h,
                    h.subtract(dir.scale(r * 0.55)), r, r * 0.8f,
                    HOOP_SIDES, TEAL, INDIGO, 0.3f * a, 0.05f * a);
            FxGeometry.disc(buffer, cam, h, dir, r * 0.95f,
                    HOOP_SIDES, INDIGO, TEAL, 0.04f * a, 0.16f * a);
            // Shard teeth around the rim, swept back against the direction
            // of travel.
            for (int i = 0; i < FRAY_SPURS; i++) {
                // Eight teeth evenly spaced, slowly turning with t and offset 0.4 radians per
                // front so consecutive hoops don't line up.
                double ang = Math.PI * 2 / FRAY_SPURS * i + t * 0.12 + k * 0.4;
                Vec3 out = aroundAim(ang);
                Vec3 base = h.add(out.scale(r * 0.92));
                // The tip sits 0.3r further out and 0.45r back against dir, giving the swept-back
                // slant.
                Vec3 tip = base.add(out.scale(r * 0.30)).subtract(dir.scale(r * 0.45));
                FxGeometry.shard(buffer, cam, base, tip, r * 0.09f, dir,
                        INDIGO, VIOLET, 0.55f * a);
                FxGeometry.spike(buffer, cam, camLeft, camUp, base, tip,
                        r * 0.06f, VIOLET, WHITE, 0.65f * a);
            }
        }

        // The channel from the muzzle to the leading hoop: a sheath, a core
        // and a ring at the muzzle.
        if (leadAt == null) {
            return;
        }
        Vec3 m = muzzle();
        float mr = (float) (reach * 0.08 * scale);
        // The sheath widens from the muzzle radius to 0.85 of the lead hoop's radius.
        FxGeometry.cylinder(buffer, cam, m, leadAt, mr, leadR * 0.85f,
                SHEATH_SIDES, VIOLET, TEAL, 0.22f * fade, 0.06f * fade);
        FxGeometry.segment(buffer, cam, camLeft, camUp, m, leadAt, mr * 0.9f, TEAL, 0.3f * fade);
        FxGeometry.ringDir(buffer, cam, m.x, m.y, m.z, dir,
                mr * 1.6f, mr * 0.5f, VIOLET, 0.45f * fade, SHEATH_SIDES);
    }

    /** The break: the first front's detonation, a shell, rings, a disc, a
     * star and a shock ring on the ground, followed by a lighter pulse for
     * each later front. */
    private void drawBreak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double victim = victim();
        // Blast sizes grow as strike decays: at 0.86 the crown radius is 0.35 + 0.14*1.8, about
        // 0.60 victim. The band spans plus and minus pi/3 around dir.
        if (strike > 0.03f) {
            // The main blast: crown, shock ring, hoop and the great scale
            // star.
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir,
                    (float) ((0.35 + (1f - strike) * 1.8) * victim * scale),
                    -1.0471976f, 1.0471976f, 4, 12, INDIGO, TEAL,
                    0.24f * strike * fade, 0.42f * strike * fade);
            float hoop = (float) ((0.4 + (1f - strike) * 1.6) * victim * scale);
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    hoop, hoop * 0.14f, VIOLET, 0.55f * strike * fade, HOOP_SIDES + 6);
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    hoop * 0.6f, hoop * 0.1f, TEAL, 0.5f * strike * fade, HOOP_SIDES + 2);
            FxGeometry.disc(buffer, cam, impactPoint, dir, hoop * 0.5f,
                    16, WHITE, VIOLET, 0.45f * strike * fade, 0f);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp,
                    impactPoint.x, impactPoint.y, impactPoint.z,
                    (float) (0.35 * victim * scale * strike),
                    (float) (0.07 * victim * scale), FRAY_SPURS / 2, WHITE, VIOLET,
                    0.3f * strike * fade, t * 0.2f);
            // The shock on the ground, rolling wide and thinning.
            Vec3 g = groundAt(targetCenter.x, targetCenter.z);
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z,
                    (float) ((0.7 + (1f - strike) * 1.8) * victim * scale),
                    (float) (0.28 * victim * scale), INDIGO, 0.4f * strike * fade, 26);
        }
        // Each later front's lighter pulse.
        if (pulse > 0.03f) {
            // The pulse ring expands from 0.3 to about 1.3 victim as pulse decays.
            float hoop = (float) ((0.3 + (1f - pulse) * 1.0) * victim * scale);
            FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, dir,
                    hoop, hoop * 0.14f, VIOLET, 0.45f * pulse * fade, 20);
            FxGeometry.disc(buffer, cam, impactPoint, dir, hoop * 0.45f,
                    12, WHITE, TEAL, 0.3f * pulse * fade, 0f);
        }
    }
}
