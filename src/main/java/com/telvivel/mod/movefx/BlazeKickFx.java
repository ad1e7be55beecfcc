/*
 * Animates a flaming kick over a fixed number of ticks. onTick turns age into a 0..1 phase and
 * runs one stage per tick: ignite, drive, a single landing tick, then decay with fire lingering on
 * the target. renderCore draws from the fields those stages leave behind: ignition, blade, burst
 * and crescent as fading 0..1 intensities, plus the landed flag and the crescent anchor. Both
 * methods go through bladeYaw, onTick with the integer age and renderCore with t, so the ember
 * trail and the drawn blade follow the same eased sweep. The crescent can only be drawn after the
 * landing tick has stored its anchor and kickTick.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class BlazeKickFx extends AbstractMoveFx {

    private static final int WHITE_HOT = 0xFFFFF6D8;
    /**
     * GOLD is used only by the impact camera ring, and SMOKE only by the puffs.
     */
    private static final int GOLD = 0xFFFFC63C;
    private static final int ORANGE = 0xFFFF7A18;
    private static final int RED = 0xFFD62808;
    private static final int EMBER = 0xFFFFB347;

    private static final int SMOKE = 0xFF3A2C22;

    // Phase boundaries as fractions of the total duration.
    private static final float IGNITE_END = 0.154f;
    /**
     * Example with a 26-tick duration: ages up to 4 ignite (4/26 ≈ 0.1538 is still below 0.154),
     * ages 5 to 12 drive, age 13 is the landing tick, and residue starts at age 16 (16/26 ≈
     * 0.6154).
     */
    private static final float DRIVE_END = 0.462f;
    private static final float KICK_END = 0.615f;
    // The swing starts WIND_BACK behind the aim and ends FOLLOW_THROUGH past it.
    private static final float WIND_BACK = 2.35f;
    /**
     * In radians, so the whole sweep covers 2.35 + 0.55 = 2.9 rad of yaw.
     */
    private static final float FOLLOW_THROUGH = 0.55f;

    /**
     * Half-width in radians of every arc: blades run from yaw - BLADE_SPAN to yaw + BLADE_SPAN,
     * and the crescent spans the same 1.1 rad.
     */
    private static final float BLADE_SPAN = 0.55f;
    // Segments per blade arc.
    private static final int BLADE_SEGMENTS = 18;
    // Trailing afterimages of the swing.
    private static final int BLADE_WAKE = 5;
    /**
     * Each afterimage samples the sweep 1.5 ticks further back, so five of them reach 7.5 ticks
     * behind the live blade.
     */
    private static final float BLADE_WAKE_STEP = 1.5f;
    // The impact crescent: panels along an arc that sinks and fades.
    private static final int CRESCENT_PANELS = 14;
    private static final int CRESCENT_LIFE = 26;
    /**
     * The crescent's top colour is white-hot at the kick and fully orange 6 ticks later.
     */
    private static final int CRESCENT_HOT = 6;
    private static final int WAIST_LICKS = 9;
    private static final int FAN_TONGUES = 8;

    /**
     * May be null or removed, in which case body() substitutes a fixed box around source.
     */
    private final Entity user;
    /** 0..1 ignition from crackling feet to fully engulfed. */
    private float ignition;
    /** 0..1 visibility of the flame blade. */
    private float blade;
    private boolean driving;
    private boolean landed;
    /**
     * Set to 1 on landing and multiplied by 0.85 each later tick, so it drops below the 0.03 draw
     * threshold after 22 ticks.
     */
    private float burst;

    // Impact crescent, anchored at the hip with the blade's yaw at the moment
    // of the kick.
    private float crescent;
    /**
     * Stays -1 until landing. It is read only when crescentAt is non-null, and both are set on the
     * same tick.
     */
    private int kickTick = -1;
    private Vec3 crescentAt;
    private float crescentYaw;
    private float crescentRadius;

    BlazeKickFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    private float phase() {
        // Clamped so ages past the duration still read as 1.
        return Math.min(1f, age / (float) duration);
    }

    private AABB body() {
        if (user == null || user.isRemoved()) {
            // Fallback box one block wide, reaching from 1 below source to 0.5 above it.
            return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    /** Planted rear foot: the burning heel the fire climbs from at start. */
    private Vec3 rearFoot(AABB box) {
        // Half the wider horizontal extent. The foot sits 90% of that behind the centre, opposite
        // dir, and 34% of the height below it. For a 0.6 × 1.8 box that is 0.27 behind and 0.288
        // above minY.
        double reach = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        return box.getCenter().subtract(dir.scale(reach * 0.9))
                .add(0, -box.getYsize() * 0.34, 0);
    }

    /** Hip the blade sweeps from, roughly waist high. */
    private Vec3 hip(AABB box) {
        Vec3 c = box.getCenter();
        // At least 0.55 above the feet: a 1.8-tall box gives 0.828.
        return new Vec3(c.x, box.minY + Math.max(0.55, box.getYsize() * 0.46), c.z);
    }

    private float bladeRadius(AABB box) {
        // Never under 1.5, so bladeTip stays clear of the hip and small bodies still get a
        // readable arc.
        return (float) Math.max(1.5, box.getSize() * 0.95);
    }

    /** Yaw the kick strikes along, aimed at the target. */
    private float aimYaw() {
        // Matches the (-sin, cos) offset used by bladeTip and the crescent. At this yaw the offset
        // equals dir's horizontal direction, and yaw 0 points along +Z.
        return (float) Math.atan2(-dir.x, dir.z);
    }

    /** 0..1 through the sweep window of the timeline (swing phase). */
    private float swing(float t) {
        // Maps the phase window IGNITE_END..DRIVE_END onto 0..1, clamped. It takes a float so
        // partial render ticks move smoothly; p = 0.308 gives k = 0.5.
        float p = Math.min(1f, t / duration);
        float k = (p - IGNITE_END) / (DRIVE_END - IGNITE_END);
        return Math.max(0f, Math.min(1f, k));
    }

    /** The flame blade's yaw orbiting the body, sweeping with the swing. */
    private float bladeYaw(float t) {
        float k = swing(t);
        // Smoothstep: the sweep starts and ends with zero speed. k = 0 gives aim - 2.35, k = 0.5
        // gives aim - 0.9, and k = 1 gives aim + 0.55.
        float eased = k * k * (3f - 2f * k);
        // Start WIND_BACK behind the aim and end FOLLOW_THROUGH past it.
        return aimYaw() - WIND_BACK + (WIND_BACK + FOLLOW_THROUGH) * eased;
    }

    /** The swinging foot's current location during the sweep. */
    private Vec3 bladeTip(AABB box, float t) {
        // Yaw grows during the sweep, so + BLADE_SPAN is the arc end that moves ahead.
        float yaw = bladeYaw(t) + BLADE_SPAN; // foot rides the leading edge
        float r = bladeRadius(box);
        Vec3 h = hip(box);
        return new Vec3(h.x - Math.sin(yaw) * r, h.y, h.z + Math.cos(yaw) * r);
    }

    @Override
    protected void onTick() {
        float p = phase();
        AABB box = body();
        Vec3 center = box.getCenter();

        // Each branch returns, so exactly one stage runs per tick, and the decay at the bottom
        // runs only on ticks after landing.
        if (p < IGNITE_END) {
            // Ignition: cold feet catch and the legs crackle alight.
            if (age == 1) {
                sound(center, SoundEvents.BLAZE_SHOOT, 0.9f, 1.3f);
                sound(center, SoundEvents.FIRECHARGE_USE, 0.8f, 0.9f);
            }
            // Reaches 1 after six ignite ticks. A shorter ignite window still ends full, because
            // the drive stage forces ignition to 1.
            ignition = Math.min(1f, ignition + 0.18f);
            gatherSelf(0.8f);
            Vec3 foot = rearFoot(box);
            for (int i = 0; i < 4; i++) {
                mote(foot.add(jitter(0.22 * scale)),
                        new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                        10 + rnd.nextInt(6), 0.06f * scale,
                        rnd.nextBoolean() ? EMBER : ORANGE, RED, -0.004f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(foot.add(jitter(0.2)), new Vec3(0, 0.04, 0), 16, 0.2f, 0.025f, SMOKE, 0.22f);
            }
            return;
        }
        if (p < DRIVE_END) {
            // Drive: the flame blade sweeps in.
            if (!driving) {
                driving = true;
                thrustSelf(2.0f);
                sound(center, SoundEvents.BREEZE_JUMP, 0.9f, 0.9f);
                sound(center, SoundEvents.FIRECHARGE_USE, 0.7f, 0.65f);
            }
            ignition = 1f;
            // The blade fades in over five ticks (5 × 0.22 ≥ 1).
            blade = Math.min(1f, blade + 0.22f);
            // Trail embers off the sweeping foot.
            Vec3 tip = bladeTip(box, age);
            for (int i = 0; i < 5; i++) {
                mote(tip.add(jitter(0.28 * scale)),
                        jitter(0.05).add(0, 0.05 + rnd.nextDouble() * 0.05, 0), 12 + rnd.nextInt(8),
                        0.07f * scale, rnd.nextInt(3) == 0 ? WHITE_HOT : ORANGE, RED,
                        -0.003f, 0.95f);
            }
            if (age % 2 == 0) {
                sound(tip, SoundEvents.FIRE_AMBIENT, 0.7f, 0.85f + rnd.nextFloat() * 0.3f);
                puff(tip.add(jitter(0.25)), new Vec3(0, 0.05, 0).add(jitter(0.02)), 18, 0.24f, 0.03f, SMOKE, 0.2f);
            }
            return;
        }
        // The first tick at or past DRIVE_END. It freezes the hip, yaw and radius so the crescent
        // stays where the kick landed even if the user moves. It returns before the decay, so
        // burst and crescent render at full strength that tick.
        if (!landed) {
            landed = true;
            kickTick = age;
            burst = 1f;
            crescent = 1f;
            crescentAt = hip(box);
            crescentYaw = bladeYaw(age);
            crescentRadius = bladeRadius(box);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.15f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.85f);
            sound(impactPoint, SoundEvents.BLAZE_SHOOT, 0.8f, 0.6f);
            traumaNear(0.65f, 28d);
            strikeTarget(1.3f, React.SPIN);
            // Fan of fire erupting from the impact.
            for (int i = 0; i < 40; i++) {
                // A random direction around the aim with jitter, then scaled to a speed of
                // 0.24–0.64 plus a 0.14 upward lift.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.5)).normalize();
                mote(impactPoint, out.scale(0.24 + rnd.nextDouble() * 0.4).add(0, 0.14, 0),
                        16 + rnd.nextInt(14), 0.09f * scale,
                        rnd.nextBoolean() ? WHITE_HOT : ORANGE, RED, 0.028f, 0.95f);
            }
            for (int i = 0; i < 12; i++) {
                puff(impactPoint.add(jitter(0.6)), jitter(0.04).add(0, 0.07, 0), 28 + rnd.nextInt(14),
                        0.42f, 0.055f, SMOKE, 0.34f);
            }
            return;
        }
        // Residue waits until KICK_END, while the decays below run on every tick after landing.
        if (p >= KICK_END) {
            // Burning residue clings and flickers out on the target.
            if (age % 2 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.06, 0).add(jitter(0.03)),
                        14, 0.055f * scale, ORANGE, EMBER, -0.004f, 0.96f);
            }
            if (age % 6 == 0) {
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.4f, 1.15f);
            }
        }
        // With these factors, ignition falls below its 0.04 threshold after about 31 ticks and
        // crescent after about 45.
        blade *= 0.82f;
        burst *= 0.85f;
        crescent *= 0.93f;
        ignition *= 0.9f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        AABB box = body();
        float p = phase();

        // Ignition aura climbing the legs from the planted foot.
        if (ignition > 0.04f && !dying) {
            Vec3 foot = rearFoot(box);
            // The flame height tracks ignition and never drops below 0.55 × ignition. The four
            // tongues sit a quarter turn apart and lean 0.35 off vertical while slowly turning
            // with t.
            float h = (float) Math.max(0.55, box.getYsize() * 0.45) * ignition;
            for (int i = 0; i < 4; i++) {
                Vec3 rise = new Vec3(0, 1, 0).add(aroundAim(i * 1.57 + t * 0.2).scale(0.35)).normalize();
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, foot.x, foot.y, foot.z,
                        rise, h * (0.75f + 0.35f * (float) Math.abs(Math.sin(t * 0.4 + i))),
                        0.16f * scale, RED, EMBER, 0.8f * ignition * fade, t * 0.6f + i * 1.7f);
            }
        }

        // The sweeping flame blade.
        if (blade > 0.05f && !landed && !dying) {
            Vec3 h = hip(box);
            float yaw = bladeYaw(t);
            float r = bladeRadius(box);
            float a = 0.85f * blade * fade;
            float sheet = r * 0.55f;
            // Trailing afterimages: older sweep positions ghost behind the
            // live blade.
            for (int i = BLADE_WAKE; i >= 1; i--) {
                float wakeYaw = bladeYaw(t - i * BLADE_WAKE_STEP);
                // 0.4f * (i - 1) is a float before the division, so the ratio is not truncated.
                // Alpha runs from 0.5a for i = 1 down to 0.1a for i = 5. Math.max keeps the
                // divisor at least 1.
                float wa = a * (0.5f - 0.4f * (i - 1) / Math.max(1, BLADE_WAKE - 1));
                FxGeometry.arc(buffer, cam, h.x, h.y, h.z, wakeYaw, -BLADE_SPAN, BLADE_SPAN,
                        r, sheet * 0.75f, ORANGE, wa, BLADE_SEGMENTS);
            }
            // Outer edge, deep body, bright spine.
            FxGeometry.arc(buffer, cam, h.x, h.y, h.z, yaw, -BLADE_SPAN, BLADE_SPAN, r, sheet, ORANGE, a, BLADE_SEGMENTS);
            FxGeometry.arc(buffer, cam, h.x, h.y, h.z, yaw, -BLADE_SPAN * 0.92f, BLADE_SPAN * 0.92f,
                    r * 0.72f, sheet * 0.6f, RED, a * 0.7f, BLADE_SEGMENTS);
            FxGeometry.arc(buffer, cam, h.x, h.y, h.z, yaw, -BLADE_SPAN, BLADE_SPAN, r * 1.08f,
                    0.22f, WHITE_HOT, a, BLADE_SEGMENTS);
            // Flaming foot(s) riding the leading edge.
            Vec3 tip = bladeTip(box, t);
            // along is horizontal, because the tip is at hip height.
            Vec3 along = tip.subtract(h);
            // A quarter-turn of along, which points in the direction of increasing yaw. Negating
            // it in the tongue direction makes the three stacked flames trail behind the moving
            // foot.
            Vec3 tangent = new Vec3(-along.z, 0, along.x);
            // Falls back to dir if the tip coincides with the hip.
            tangent = tangent.lengthSqr() < 1e-6 ? dir : tangent.normalize();
            for (int i = 0; i < 3; i++) {
                Vec3 at = tip.add(0, (i - 1) * 0.22, 0);
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        tangent.scale(-1).add(0, 0.25, 0).normalize(), r * 0.55f, 0.17f * scale,
                        ORANGE, WHITE_HOT, 0.75f * blade * fade, t * 0.7f + i * 2.1f);
            }
        }

        // Impact: detonation petals, a sphere band, a camera ring and a ground ring.
        if (burst > 0.03f) {
            float r = (float) Math.max(0.7, targetBox.getSize() * 0.7);
            for (int i = 0; i < FAN_TONGUES; i++) {
                // The petals sit evenly around the aim, drift slowly with t, and tilt forward by
                // 0.25 of dir.
                Vec3 out = aroundAim(i * (Math.PI * 2 / FAN_TONGUES) + t * 0.08)
                        .add(dir.scale(0.25)).normalize();
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, impactPoint.x,
                        impactPoint.y, impactPoint.z, out,
                        r * (1.4f + 0.5f * (float) Math.sin(t * 0.5 + i)) * burst,
                        0.22f * scale, ORANGE, WHITE_HOT, 0.8f * burst * fade, t * 0.5f + i);
            }
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, r * 0.7f * burst, -1.57f, 1.57f,
                    4, 12, RED, WHITE_HOT, 0.45f * burst * fade, 0.7f * burst * fade);
            // Grows as burst fades: radius 0.6r at burst 1 and 1.8r at burst 0.5.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    r * (0.6f + (1f - burst) * 2.4f), 0.22f * scale, GOLD, 0.55f * burst * fade, 28);
            Vec3 g = ground();
            // The ground ring spreads from 0.8r out toward 3.6r as burst reaches zero.
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                    r * (0.8f + (1f - burst) * 2.8f), r * 0.3f, ORANGE, 0.5f * burst * fade, 28);
        }

        // The impact crescent: wall panels along an arc at the hip that sink
        // and shrink over CRESCENT_LIFE ticks, their top colour cooling from
        // white-hot to orange over CRESCENT_HOT ticks.
        if (crescent > 0.04f && crescentAt != null) {
            // Goes from 0 at the kick to 1 at 26 ticks after it. By then h has shrunk to 35% of
            // 0.75 × radius and bottom has reached 0.3 × radius.
            float life = Math.min(1f, (t - kickTick) / (float) CRESCENT_LIFE);
            int top = FxGeometry.lerpColor(WHITE_HOT, ORANGE, Math.min(1f, Math.max(0f, (t - kickTick) / (float) CRESCENT_HOT)));
            float h = crescentRadius * 0.75f * (1f - life * 0.65f);
            float bottom = 0.3f * crescentRadius * life;
            for (int i = 0; i < CRESCENT_PANELS; i++) {
                // Fourteen equal slices of the 1.1 rad arc, about 0.079 rad each, placed with the
                // same (-sin, cos) offset as the blade.
                float a0 = crescentYaw - BLADE_SPAN + (2 * BLADE_SPAN) * i / CRESCENT_PANELS;
                float a1 = crescentYaw - BLADE_SPAN + (2 * BLADE_SPAN) * (i + 1) / CRESCENT_PANELS;
                Vec3 p0 = crescentAt.add(-Math.sin(a0) * crescentRadius, bottom, Math.cos(a0) * crescentRadius);
                Vec3 p1 = crescentAt.add(-Math.sin(a1) * crescentRadius, bottom, Math.cos(a1) * crescentRadius);
                // A sine window over the panels: the end panels get about 0.11 and the middle ones
                // about 0.99, so the crescent tapers at both tips.
                float edge = (float) Math.sin((i + 0.5f) / CRESCENT_PANELS * Math.PI);
                FxGeometry.wall(buffer, cam, p0, p1, h * edge, RED, top, 0.55f * crescent * edge * fade, 0.28f * crescent * edge * fade);
                // A tongue rises from panels 0, 3, 6, 9 and 12.
                if (i % 3 == 0) {
                    FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, p0.x, p0.y + h * edge * 0.6, p0.z,
                            new Vec3(0, 1, 0), h * edge * 0.7f, 0.14f * scale, ORANGE, WHITE_HOT, 0.6f * crescent * fade, t * 0.6f + i);
                }
            }
        }

        // Waist-high fire licks biting at the target after impact.
        if (p >= KICK_END && !dying) {
            // Falls linearly from 1 at KICK_END to 0 at the end. Below 0.05, which is past a phase
            // of about 0.981, the licks are skipped.
            float waistFade = Math.max(0f, 1f - (p - KICK_END)
                    / (1f - KICK_END));
            if (waistFade > 0.05f) {
                double r = Math.max(0.5, targetBox.getSize() * 0.55);
                double y = targetBox.minY + targetBox.getYsize() * 0.35;
                for (int i = 0; i < WAIST_LICKS; i++) {
                    // Unlike the blade, this ring places points with (cos, sin). The lean
                    // arguments reuse those terms, so each lick tilts radially outward from the
                    // target.
                    double a = i * (Math.PI * 2 / WAIST_LICKS) + t * 0.05;
                    Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r, y,
                            targetCenter.z + Math.sin(a) * r);
                    FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                            (float) (targetBox.getYsize() * 0.42) * waistFade, 0.15f * scale,
                            (float) (Math.cos(a) * 0.18), (float) (Math.sin(a) * 0.18),
                            RED, ORANGE, WHITE_HOT, 0.75f * waistFade * fade, t * 0.5f + i * 1.3f, 6);
                }
            }
        }
    }
}
