package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <p>The user hardens course by course in steel plate, braces, and lands a
 * strike marked by a glowing lozenge and a spray of sparks. Up to four rings
 * shed off after the landing, each weaker than the last, and a guard ring then
 * closes in around the user's feet.</p>
 *
 * <p>The design beats are scaled to the given duration, never slower than the
 * design pace and never faster than half of it.</p>
 */
final class SteelWingFx extends AbstractMoveFx {
    private static final int STEEL = 0xFF7FA6C6;
    private static final int STEEL_DEEP = 0xFF27394A;
    private static final int PLATE_EDGE = 0xFFF1F8FF;
    private static final int GUARD = 0xFFBCD8EC;

    private static final int HARDEN_END = 16;
    private static final int LAND_TICK = 26;
    private static final int RING_END = 36;
    private static final int GUARD_START = 36;
    private static final int MOVE_END = 46;
    private static final int COURSES = 5;
    private static final int RINGS = 4;
    private static final int RING_GAP = 3;
    private static final int LOZENGE_SIDES = 18;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;
    /** How much the design beats scale by; between 0.5 and 1. */
    private final float beatScale;

    private double floorY;
    private Vec3 landAt;

    private float harden;
    private float landGlow;
    private float guard;

    private int coursesSet;
    private int ringsOut;

    private boolean landed;
    private boolean beaten;

    SteelWingFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetBox.minY;
        // Shorter durations compress the beats, down to half; longer ones never stretch
        // them past the design pace.
        this.beatScale = Math.max(0.5F, Math.min(1.0F, duration / (float) MOVE_END));
    }

    /**
     * A design beat scaled to this cast's length, rounded and at least 1.
     */
    private int beat(int designTick) {
        // With beatScale 0.5, LAND_TICK 26 becomes 13 and RING_END 36 becomes 18. The floor of 1
        // keeps early beats from collapsing to tick 0.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    private AABB body() {
        // If the user is gone, a fixed box around the source stands in for the body, 1.2 wide and
        // 1.6 tall, with the source 0.4 below its top.
        return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double bodySize() {
        // A floor of 0.9 keeps the effects visible around small bodies.
        return Math.max(0.9, body().getSize());
    }

    private Vec3 forward() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // For a purely vertical or zero direction, +X is used so that flank, across and the floor
        // lozenge still have an axis.
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 flank() {
        Vec3 f = forward();
        return new Vec3(-f.z, 0, f.x);
    }

    /** Perpendicular to the travel direction. */
    private Vec3 across() {
        Vec3 u = dir.cross(UP);
        // When dir is nearly vertical, its cross with UP vanishes, so forward is used instead.
        return u.lengthSqr() < 1.0e-6 ? forward() : u.normalize();
    }

    @Override
    protected void onMissed() {
        // Once landed, the glow follows the updated impact point.
        if (landed) landAt = impactPoint;
    }

    @Override
    protected void onTick() {
        // The floor is re-sampled each tick so the guard rings and the lozenge clipping track the
        // terrain.
        floorY = ground().y;
        // The landing glow decays by 13% each tick. renderLand stops drawing below 0.03, which
        // takes about 25 ticks.
        landGlow *= 0.87F;

        // Harden: steel courses set one at a time over the caster.
        if (age <= beat(HARDEN_END)) {
            harden = clamp01(age / (float) beat(HARDEN_END));
            gatherSelf(0.55F);
            // Opening chord on the first tick.
            if (age == 1) {
                sound(body().getCenter(), SoundEvents.SMITHING_TABLE_USE, 0.8F, 0.7F);
                sound(body().getCenter(), SoundEvents.ANVIL_PLACE, 0.75F, 0.6F);
                sound(body().getCenter(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6F, 0.8F);
            }
            // harden reaches 1 only at the last harden beat, so the +1 means the first course is
            // set on tick 1 and all five are set before the brace; min caps it at COURSES.
            int want = Math.min(COURSES, (int) (harden * COURSES) + 1);
            while (coursesSet < want) {
                coursesSet++;
                // `want` can jump more than one at once, so the sounds and sparks
                // run per course.
                Vec3 c = onCasterBody();
                sound(c, SoundEvents.NETHERITE_BLOCK_PLACE, 0.6F, 0.72F + coursesSet * 0.085F);
                sound(c, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.35F, 1.15F - coursesSet * 0.05F);
                for (int k = 0; k < 4; k++) {
                    mote(onCasterBody(), jitter(0.035).add(0, -0.01, 0), 10 + rnd.nextInt(5),
                            0.045F * scale, PLATE_EDGE, STEEL, 0.003F, 0.94F);
                }
            }
            // Periodic tick while hardening, rising in pitch.
            if (age % 4 == 0) {
                sound(body().getCenter(), SoundEvents.COPPER_PLACE, 0.3F, 0.6F + harden * 0.5F);
            }
            return;
        }

        // Brace: the sweep sounds play once, guarded by `beaten`.
        if (age < beat(LAND_TICK)) {
            // These values are forced in case the harden phase ended before reaching them at this
            // beat scale.
            harden = 1;
            coursesSet = COURSES;
            braceSelf(0.7F);
            if (!beaten) {
                beaten = true;
                thrustSelf(0F);
                sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 0.55F);
                sound(body().getCenter(), SoundEvents.PHANTOM_FLAP, 0.75F, 0.6F);
                sound(body().getCenter(), SoundEvents.WIND_CHARGE_THROW, 0.65F, 0.7F);
            }
            // Every other tick.
            if (age % 2 == 0) {
                sound(body().getCenter(), SoundEvents.COPPER_HIT, 0.28F, 0.8F + rnd.nextFloat() * 0.35F);
            }
            for (int side = -1; side <= 1; side += 2) {
                Vec3 out = flank().scale(side);
                // Anchor each side's puff to the terrain under it.
                Vec3 c = casterGround().add(out.scale(bodySize() * 0.5));
                puff(groundAt(c.x, c.z).add(0, 0.1, 0).add(jitter(0.16)), out.scale(0.1).add(0, 0.03, 0),
                        14 + rnd.nextInt(6), 0.24F, 0.03F, STEEL_DEEP, 0.2F);
            }
            for (int i = 0; i < 4; i++) {
                mote(onCasterBody(), jitter(0.05), 8 + rnd.nextInt(5), 0.05F * scale, PLATE_EDGE, PLATE_EDGE, 0.004F, 0.94F);
            }
            return;
        }

        // Land (one-shot)
        if (!landed) {
            landed = true;
            landGlow = 1.0F;
            // The glow position is fixed here; onMissed moves it only after landing.
            landAt = impactPoint;
            strikeTarget(1.4F, React.RATTLE);
            traumaNear(0.75F, 34.0);
            sound(landAt, SoundEvents.ANVIL_LAND, 1.0F, 0.5F);
            sound(landAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.9F, 0.65F);
            sound(landAt, SoundEvents.BELL_BLOCK, 0.85F, 0.8F);
            sound(landAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7F, 0.6F);
            launchRing(1.0F);
            for (int i = 0; i < 32; i++) {
                Vec3 out = across().scale((rnd.nextDouble() - 0.5) * 2).add(dir.scale((rnd.nextDouble() - 0.5) * 1.2)).add(0, rnd.nextDouble() * 0.4, 0);
                mote(landAt.add(out.scale(bodySize() * 0.25)), out.scale(0.22 + rnd.nextDouble() * 0.3).add(0, 0.08, 0),
                        13 + rnd.nextInt(10), 0.06F * scale, rnd.nextBoolean() ? PLATE_EDGE : GUARD, STEEL, 0.02F, 0.95F);
            }
            for (int i = 0; i < 8; i++) {
                puff(landAt.add(jitter(bodySize() * 0.4)), jitter(0.04).add(0, 0.035, 0), 20 + rnd.nextInt(10),
                        0.3F, 0.04F, STEEL_DEEP, 0.24F);
            }
        }

        // Shearing rings, each weaker than the last
        if (age > beat(LAND_TICK) && age <= beat(RING_END)) {
            // Rings launch every RING_GAP ticks after the landing beat. With beatScale 1 that is
            // ticks 29, 32 and 35, plus the one from the landing itself, which fills all four
            // slots.
            if ((age - beat(LAND_TICK)) % RING_GAP == 0) {
                // Each ring loses 0.24 of amplitude: 1.0, 0.76, 0.52, 0.28. The 0.22 floor only
                // matters if more rings were allowed.
                float amp = 1.0F - ringsOut * 0.24F;
                launchRing(Math.max(0.22F, amp));
                // Each ring pitches higher than the last.
                sound(body().getCenter(), SoundEvents.COPPER_HIT, 0.40F, 1.0F + ringsOut * 0.22F);
                sound(body().getCenter(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.30F, 1.1F + ringsOut * 0.20F);
            }
            if (age % 3 == 0) {
                mote(onCasterBody(), jitter(0.04).add(0, 0.03, 0), 11, 0.04F * scale, PLATE_EDGE, GUARD, 0.004F, 0.95F);
            }
        }

        // Guard standing
        if (age >= beat(GUARD_START)) {
            // Guard ramps from 0 to 1 over the scaled span from GUARD_START to MOVE_END; the floor
            // of 2 keeps the step at most half, so the ring still fades in when both beats round
            // to the same tick.
            guard = Math.min(1, guard + 1F / Math.max(2, beat(MOVE_END) - beat(GUARD_START)));
            // The guard locks in.
            if (age == beat(GUARD_START)) {
                sound(body().getCenter(), SoundEvents.COPPER_BULB_TURN_ON, 0.5F, 0.9F);
                sound(body().getCenter(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.5F, 0.7F);
            }
            // Quiet periodic clink and spark while the guard stands.
            if (age % 4 == 0) {
                sound(body().getCenter(), SoundEvents.COPPER_HIT, 0.20F, 1.3F + rnd.nextFloat() * 0.3F);
                mote(onCasterBody(), new Vec3(0, 0.02, 0).add(jitter(0.02)),
                        12, 0.04F * scale, GUARD, PLATE_EDGE, 0F, 0.95F);
            }
        }
    }

    private void launchRing(float amp) {
        // launchRing is capped at RINGS no matter how often it is called, so the landing ring plus
        // the periodic ones can never exceed four.
        if (ringsOut >= RINGS) return;
        ringsOut++;
        // The shed count follows amplitude: 10 motes at 1.0, 9 at 0.76, 7 at 0.52 and 6 at 0.28.
        int shed = 4 + Math.round(6 * amp);
        for (int i = 0; i < shed; i++) {
            mote(onCasterBody(), jitter(0.05).add(0, 0.02, 0), 9 + rnd.nextInt(5),
                    0.045F * scale, PLATE_EDGE, GUARD, 0.002F, 0.95F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderLand(buffer, cam, camLeft, camUp, t);
        renderGuard(buffer, cam, t);
    }

    private void renderLand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (landGlow <= 0.03F || landAt == null) return;

        Vec3 u = dir.cross(UP);
        u = u.lengthSqr() < 1.0e-6 ? forward() : u.normalize();
        // v is perpendicular to both the travel direction and u, so the lozenge lies in the
        // vertical plane that contains the strike direction's sideways axis.
        Vec3 v = u.cross(dir).normalize();

        // k grows from 0 to 1 as the glow fades, so the lozenge widens by up to half its size
        // while it dims.
        float k = 1F - landGlow;
        float hu = (float) (bodySize() * (1.0 + k * 0.5));
        float hv = (float) (bodySize() * (0.26 + k * 0.16));

        // The strike-plane lozenge, pulled back along `dir` from the impact point.
        Vec3 at = landAt.subtract(dir.scale(bodySize() * 0.06));
        lozenge(buffer, cam, at, u, v, hu, hv, PLATE_EDGE, GUARD, 0.62F * landGlow * fade);
        // hot core
        lozenge(buffer, cam, at.subtract(dir.scale(bodySize() * 0.02)), u, v, hu * 0.45F, hv * 0.45F,
                PLATE_EDGE, PLATE_EDGE, 0.55F * landGlow * fade);
        // horizontal lozenge just below the landing point
        Vec3 pu = forward();
        Vec3 pv = pu.cross(UP).normalize();
        lozenge(buffer, cam, landAt.subtract(0, bodySize() * 0.05, 0), pu, pv,
                hu * 0.7F, hv * 1.1F, PLATE_EDGE, GUARD, 0.25F * landGlow * fade);

        // ribbon along the strike plane
        FxGeometry.ribbon(buffer, cam, camLeft, camUp,
                new Vec3[] { at.subtract(u.scale(hu)), at, at.add(u.scale(hu)) },
                (float) (bodySize() * 0.08), (float) (bodySize() * 0.02), PLATE_EDGE, GUARD, 0.5F * landGlow * fade, 0F);
    }

    private void lozenge(VertexConsumer buffer, Vec3 cam, Vec3 centre, Vec3 u, Vec3 v,
                         float hu, float hv, int centreColor, int rimColor, float alpha) {
        Vec3 prev = centre.add(u.scale(hu));
        for (int i = 1; i <= LOZENGE_SIDES; i++) {
            double a = (Math.PI * 2.0 / LOZENGE_SIDES) * i;
            Vec3 p = centre.add(u.scale(Math.cos(a) * hu)).add(v.scale(Math.sin(a) * hv));
            // Skip segments that sit entirely at or below the floor.
            if (prev.y > floorY + 0.06 || p.y > floorY + 0.06) {
                FxGeometry.quadShaded(buffer, cam, centre.x, centre.y, centre.z, centreColor, alpha,
                        prev.x, prev.y, prev.z, rimColor, alpha * 0.22F,
                        p.x, p.y, p.z, rimColor, alpha * 0.22F,
                        centre.x, centre.y, centre.z, centreColor, alpha);
            }
            prev = p;
        }
    }

    private void renderGuard(VertexConsumer buffer, Vec3 cam, float t) {
        if (guard <= 0.03F) return;
        AABB box = body();
        double cu = box.getCenter().x;
        double cv = box.getCenter().z;
        // The guard ring closes from 1.35 to 0.8 body sizes as guard goes from 0 to 1.
        float r = (float) (bodySize() * (1.35 - 0.55 * guard));
        // The ring is kept on whichever is higher, the body's bottom or the floor, so it never
        // sinks into the ground.
        FxGeometry.ring(buffer, cam, cu, Math.max(box.minY, floorY) + 0.05, cv, r, (float) (bodySize() * 0.14), GUARD, 0.4F * guard * fade, 28);
        FxGeometry.ring(buffer, cam, cu, Math.max(box.minY, floorY) + 0.05, cv, r * 0.62F, (float) (bodySize() * 0.07), PLATE_EDGE, 0.26F * guard * fade, 24);
    }
}
