/*
 * Runs a move effect in two stages, both driven by onTick from the age counter. It swells while
 * age is at most swellEnd, then detonates exactly once on the first later call, guarded by blown.
 * The detonation freezes blastAt and floorY and builds the seam, plate and debris lists. Later
 * calls only advance or decay that state: flash, shell, outline and craterGlow fall toward zero,
 * plates fall and settle, and debris falls and expires. renderCore draws the glowing parts and
 * renderDark draws the dark parts. Both read the same fields, so anything changed in onTick shows
 * on both layers.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Self-destruct effect. The caster first swells into a glowing sphere while charge rings close in on it
 * and dust is thrown off the floor ([age &lt;= swellEnd]). Then it detonates once: the target is struck with
 * a knockdown, floor plates are torn up and thrown outward, splinters fly, a kinetic shell expands to reach
 * radius, a wireframe cube flashes around the blast and glowing seams crack across the floor. After the
 * shell has expanded, debris and dust rain down until [rainEnd].
 */
final class SelfDestructFx extends AbstractMoveFx {
    private static final int WHITE = 0xFFFFFFFF, PALE = 0xFFFFF2D8, EMBER = 0xFFFFB25A, RUST = 0xFFC4561C, SCORCH = 0xFF120E0B, GRIT = 0xFF3A322B;
    /**
     * The beat lengths below are authored against a cast of this many ticks, and beat() rescales
     * them to the live duration.
     */
    private static final int NOMINAL_TICKS = 54;
    private static final int SWELL_N = 10, SNAP_N = 4;
    //the floor is kept at least MIN and at most MAX below the source
    private static final double MIN_HEAD_CLEAR = 0.8, MAX_HEAD_CLEAR = 4.0;
    private static final int OUTLINE_HOLD_N = 8;
    private static final int RAIN_N = 46;
    private static final int HOOPS = 3;
    /**
     * MAX_DEBRIS caps thrown and rained splinters together, because both share the debris list.
     */
    private static final int PLATES = 16, SEAMS = 6, SEAM_JOINTS = 5, MAX_DEBRIS = 26;
    private static final int SHELL_SIDES = 22;
    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A torn-up floor plate. Once settled it is frozen in place but stays in the list, so
     * renderDark keeps drawing it for the rest of the effect.
     */
    private static final class Plate {
        Vec3 pos, vel; double yaw, spin; long seed; float hx, hz; boolean settled;
    }

    /**
     * A flying splinter. lived counts up to life, and both the render alpha and removal depend on
     * that ratio.
     */
    private static final class Debris {
        Vec3 pos, vel, axis; float length, width; int color, lived, life; boolean rock; long seed; double yaw;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Debris> debris = new ArrayList<>();
    //floor seam polylines, built at detonation
    private final List<Vec3[]> seams = new ArrayList<>();

    /**
     * These are set once in the constructor. Example with duration 54: swellEnd 10, blastEnd 10 +
     * max(3, 4) = 14, outlineTicks 8, rainEnd max(20, 46) = 46.
     */
    private final int swellEnd, blastEnd, outlineTicks, rainEnd;
    /**
     * The superclass constructor has already run when this initializer executes, so targetBox is
     * available here. seatFloor then clamps the value.
     */
    private double floorY = targetBox.minY;
    private Vec3 blastAt;

    /**
     * swell, flash, shell, outline and craterGlow are 0 to 1 intensities that scale render alpha.
     * shellRadius is a world-space length.
     */
    private float swell, flash, shell, shellRadius, outline, craterGlow;
    /**
     * This latch makes the detonation block in onTick run only once.
     */
    private boolean blown;

    SelfDestructFx(Vec3 source, Entity target, Vec3 targetFallback, float vs, int totalTicks) {
        super(source, target, targetFallback, vs, totalTicks);
        blastAt = source;
        swellEnd = beat(SWELL_N);
        blastEnd = swellEnd + Math.max(3, beat(SNAP_N));
        outlineTicks = Math.max(3, beat(OUTLINE_HOLD_N));
        // rainEnd is at least blastEnd + 6, which guarantees that the rain window exists and that
        // the blastEnd + 2 sounds fire. Example with duration 27: swellEnd 5, blastEnd 8,
        // outlineTicks 4, rainEnd max(14, 23) = 23.
        rainEnd = Math.max(blastEnd + 6, beat(RAIN_N));
        seatFloor();
    }

    //clamps the floor between MIN_HEAD_CLEAR and MAX_HEAD_CLEAR below the source
    private void seatFloor() {
        // Example with source.y 70: the floor may lie between 66 and 69.2. A targetBox.minY of
        // 69.5 becomes 69.2, and a minY of 60 becomes 66.
        floorY = Math.min(floorY, source.y - MIN_HEAD_CLEAR);
        floorY = Math.max(floorY, source.y - MAX_HEAD_CLEAR);
    }

    //authored ticks are the nominal move; the live holds stretch with the cast so no beat is ever zero
    private int beat(int nominalTicks) {
        // Example with duration 27: beat(10) = round(270 / 54) = 5, while beat(4) = round(2.0) =
        // 2. The floor of 1 keeps every divisor built from these beats non-zero.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL_TICKS));
    }

    //effect height, from the source's height above the floor
    private double castHeight() {
        // Example: a 3.0 gap gives 3.15. A 0.8 gap would give 0.84, which is raised to the 1.2
        // floor.
        return Math.max(1.2, (source.y - floorY) * 1.05);
    }

    private float reach() {
        // Example: castHeight 3.15 with a target box size of 1 gives 6.93 + 0.9 = 7.83. Small
        // casts never go below 4.
        return (float) Math.max(4.0, castHeight() * 2.2 + targetBox.getSize() * 0.9);
    }

    //lowest latitude of a sphere so it doesn't dip below the floor
    private float hemLat(double centreY, float radius) {
        // The sphere touches the floor at the latitude where centreY + radius * sin(lat) = floorY.
        // Example: a centre 1.5 above the floor with radius 3 gives sunk 0.5 and lat -asin(0.5),
        // about -0.52 rad. The radius floor of 0.1 avoids dividing by zero.
        double sunk = (centreY - floorY) / Math.max(0.1f, radius);
        // When the whole sphere clears the floor, it is drawn down to the south pole.
        if (sunk >= 1.0) return -HALF_PI;
        // A centre at or below the floor clamps sunk to 0, so the band starts at the equator.
        // Capping at 0.99 keeps the 1.0 case on the branch above.
        return (float) -Math.asin(Math.max(0, Math.min(0.99, sunk)));
    }

    @Override
    protected void onTick() {
        // Multiplying by 0.55 per call takes the flash from 1 to below drawBlast's 0.03 cutoff in
        // about six calls.
        flash *= 0.55f;
        if (age == 1) {
            seatFloor();
            sound(source, SoundEvents.WARDEN_SONIC_CHARGE, 0.85f, 1.45f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.65f, 1.6f);
            sound(source, SoundEvents.FIRECHARGE_USE, 0.6f, 0.7f);
        }

        if (age <= swellEnd) {
            // The floor is re-clamped on every swell call so it stays within the head-clearance
            // band of the current source.
            seatFloor();
            // This runs from 1/swellEnd up to exactly 1 on the last swell call.
            swell = age / (float) swellEnd;
            gatherSelf(0.5f + swell * 0.5f);
            //sparks and floor dust thrown off the swelling sphere
            double r = castHeight() * 0.62 * (1 + swell * 0.55);
            Vec3 swellAt = swellCentre();
            for (int i = 0; i < 2; i++) {
                Vec3 out = jitter(1.0);
                // A near-zero jitter falls back to UP, so every mote gets a unit direction instead
                // of a degenerate one.
                out = out.lengthSqr() < 1.0e-4 ? UP : out.normalize();
                mote(swellAt.add(out.scale(r)), out.scale(0.03 + swell * 0.04),
                        7, 0.055f, WHITE, PALE, -0.003f, 0.94f);
            }
            // On even ages, one dust puff rolls out along the floor at the sphere's radius. The
            // bell pitch also climbs from 1.1 toward 1.95 as swell reaches 1.
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(new Vec3(swellAt.x, floorY + 0.12, swellAt.z).add(out.scale(r)),
                        out.scale(0.04 + swell * 0.04), 16 + rnd.nextInt(8), 0.24f, 0.04f, GRIT, 0.2f);
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.1f + swell * 0.85f);
                sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.35f, 1.3f + swell * 0.6f);
            }
            traumaNear(0.09f * swell, 22);
        } else {
            if (!blown) {
                // The order matters here. seatFloor and blastAt must be final before buildSeams
                // and tearFloor read them, because the seams and plates keep those coordinates
                // afterward.
                blown = true;
                seatFloor();
                blastAt = source;
                // Zeroing swell, together with blown, hides drawSwell from this call on.
                swell = 0;
                flash = 1;
                shell = 1;
                outline = 1;
                craterGlow = 1;
                buildSeams();
                tearFloor();
                strikeTarget(1.6f, React.KNOCKDOWN);
                traumaNear(0.78f, 44);
                sound(blastAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.85f);
                sound(blastAt, SoundEvents.WARDEN_SONIC_BOOM, 0.85f, 0.95f);
                sound(blastAt, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f, 1.15f);
                sound(blastAt, SoundEvents.STONE_BREAK, 0.85f, 0.55f);
                sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.25f);
                //spark burst from the blast point
                for (int i = 0; i < 18; i++) {
                    Vec3 out = jitter(1.0);
                    out = out.lengthSqr() < 1.0e-4 ? UP : out.normalize();
                    mote(blastAt, out.scale(0.30 + rnd.nextDouble() * 0.55),
                            12 + rnd.nextInt(8), 0.075f, rnd.nextBoolean() ? WHITE : EMBER, PALE, 0.02f, 0.94f);
                }
                //the floor comes apart
                for (int i = 0; i < 10; i++) throwSplinter();
                for (int i = 0; i < 10; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    puff(new Vec3(blastAt.x, floorY + 0.25, blastAt.z).add(out.scale(1.0)),
                            out.scale(0.22 + rnd.nextDouble() * 0.14), 26 + rnd.nextInt(12),
                            0.45f, 0.07f, GRIT, 0.34f);
                }
            }
            // The shell grows linearly to reach() over the snap window. Example: with swellEnd 5
            // and blastEnd 8, age 6 gives a third of reach and age 8 gives all of it.
            if (age <= blastEnd) {
                float k = (age - swellEnd) / (float) Math.max(1, blastEnd - swellEnd);
                shellRadius = reach() * Math.max(0, Math.min(1, k));
            } else {
                // Multiplying by 0.74 per call drops the shell below drawBlast's 0.03 cutoff about
                // twelve calls after blastEnd.
                shell *= 0.74f;
            }
            // The strict bounds mean no rain falls on the blastEnd call or the rainEnd call.
            if (age > blastEnd && age < rainEnd) {
                //the fallout: debris rains down with drifting dust
                if (age % 3 == 0) rainSplinter();
                if (age % 4 == 0) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    puff(new Vec3(blastAt.x, floorY + 0.2, blastAt.z).add(out.scale(1.2 + rnd.nextDouble() * 1.8)),
                            out.scale(0.10 + rnd.nextDouble() * 0.06).add(0, 0.006, 0), 32 + rnd.nextInt(14),
                            0.42f, 0.085f, GRIT, 0.26f);
                }
                if (age % 7 == 0) {
                    sound(blastAt.add(jitter(3.0)), SoundEvents.GRAVEL_BREAK, 0.55f, 0.75f + rnd.nextFloat() * 0.35f);
                    sound(blastAt.add(jitter(3.0)), SoundEvents.STONE_FALL, 0.45f, 0.85f);
                }
                if (age == blastEnd + 2) {
                    sound(blastAt, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.6f);
                    sound(blastAt, SoundEvents.DEEPSLATE_BREAK, 0.6f, 0.5f);
                }
            }
        }
        advancePlates();
        advanceDebris();
        // This also runs on the detonation call, so the outline starts at 1 - 1/outlineTicks and
        // reaches 0 after outlineTicks calls. craterGlow decays every call, but it stays 0 until
        // the detonation sets it.
        if (blown) outline = Math.max(0, outline - 1.0f / outlineTicks);
        craterGlow *= 0.975f;
    }

    private void buildSeams() {
        // A private Random seeded with a single rnd.nextLong() draw shapes all the seams. This
        // keeps rnd's consumption at one value regardless of SEAMS and SEAM_JOINTS.
        Random seeded = new Random(rnd.nextLong());
        // Example: a reach of 7 gives span 4.9, so each of the 5 joints steps 0.98 outward.
        double span = Math.max(3.0, reach() * 0.7);
        for (int s = 0; s < SEAMS; s++) {
            // The seams start evenly spaced (60 degrees apart for six) with up to ±0.25 rad of
            // offset. Each joint then turns the heading by up to ±0.35 rad, so the cracks wander.
            double a = s * (Math.PI * 2 / SEAMS) + (seeded.nextDouble() - 0.5) * 0.5;
            double step = span / SEAM_JOINTS;
            double x = blastAt.x, z = blastAt.z;
            Vec3[] pts = new Vec3[SEAM_JOINTS + 1];
            // Every point is pinned at floorY + 0.05 as it was at detonation, and later floor
            // changes do not move the seams.
            pts[0] = new Vec3(x, floorY + 0.05, z);
            for (int i = 1; i <= SEAM_JOINTS; i++) {
                a += (seeded.nextDouble() - 0.5) * 0.7;
                x += Math.cos(a) * step;
                z += Math.sin(a) * step;
                pts[i] = new Vec3(x, floorY + 0.05, z);
            }
            seams.add(pts);
        }
    }

    private void tearFloor() {
        for (int i = 0; i < PLATES; i++) {
            // The sixteen plates are spaced 22.5 degrees apart, plus up to 0.2 rad of jitter, so
            // they ring the blast without bunching.
            double a = i * (Math.PI * 2 / PLATES) + rnd.nextDouble() * 0.2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Plate p = new Plate();
            // Each plate spawns 0.9 to 1.7 out from the blast, 0.12 above the floor. It leaves
            // outward at 0.22 to 0.40 per call with 0.16 to 0.28 of lift.
            p.pos = new Vec3(blastAt.x, floorY + 0.12, blastAt.z).add(out.scale(0.9 + rnd.nextDouble() * 0.8));
            p.vel = out.scale(0.22 + rnd.nextDouble() * 0.18).add(0, 0.16 + rnd.nextDouble() * 0.12, 0);
            p.yaw = rnd.nextDouble() * Math.PI * 2;
            p.spin = (rnd.nextDouble() - 0.5) * 0.28;
            p.seed = rnd.nextLong();
            p.hx = 0.38f + rnd.nextFloat() * 0.30f;
            p.hz = 0.38f + rnd.nextFloat() * 0.30f;
            plates.add(p);
        }
    }

    private void advancePlates() {
        for (Plate p : plates) {
            if (p.settled) continue;
            // The test runs before the move, so a plate can dip below the floor for one call
            // before being snapped up to floorY + 0.09 and frozen. Requiring vel.y <= 0 lets
            // freshly thrown plates leave the floor.
            if (p.pos.y <= floorY + 0.09 && p.vel.y <= 0) {
                p.pos = new Vec3(p.pos.x, floorY + 0.09, p.pos.z);
                p.vel = Vec3.ZERO;
                p.settled = true;
                continue;
            }
            // Gravity of 0.035 per call and 1% drag apply together. Example: an initial lift of
            // 0.2 turns downward after about six calls.
            p.vel = p.vel.add(0, -0.035, 0).scale(0.99);
            p.pos = p.pos.add(p.vel);
            p.yaw += p.spin;
        }
    }

    private void throwSplinter() {
        // Once the cap is reached, new splinters are silently dropped. The ten thrown at
        // detonation always fit because the list starts empty.
        if (debris.size() >= MAX_DEBRIS) return;
        Debris d = new Debris();
        Vec3 out = jitter(1.0);
        out = out.lengthSqr() < 1.0e-4 ? UP : out.normalize();
        d.pos = blastAt;
        d.vel = out.scale(0.26 + rnd.nextDouble() * 0.32).add(0, 0.16 + rnd.nextDouble() * 0.16, 0);
        d.axis = d.vel.normalize();
        // One in three thrown splinters is a rock. Rocks are drawn only in renderDark, and the
        // rest are drawn only in renderCore.
        d.rock = rnd.nextInt(3) == 0; //mostly angry shards, some stone
        d.color = d.rock ? GRIT : (rnd.nextBoolean() ? EMBER : RUST);
        d.life = 22 + rnd.nextInt(12);
        d.length = 0.28f + rnd.nextFloat() * 0.26f;
        d.width = 0.06f + rnd.nextFloat() * 0.05f;
        d.seed = rnd.nextLong();
        d.yaw = rnd.nextDouble() * Math.PI * 2;
        debris.add(d);
    }

    private void rainSplinter() {
        if (debris.size() >= MAX_DEBRIS) return;
        Debris d = new Debris();
        // Rain is centred 40% of the way from the blast toward the target. It is scattered
        // horizontally by jitter, with the vertical part zeroed, and starts 4.5 to 7 above the
        // floor.
        Vec3 mid = blastAt.lerp(targetCenter, 0.4);
        d.pos = new Vec3(mid.x, floorY, mid.z).add(jitter(reach() * 0.55).multiply(1, 0, 1))
                .add(0, 4.5 + rnd.nextDouble() * 2.5, 0);
        // The splinter falls at 0.15 to 0.21 per call with slight drift. Its axis is set from this
        // velocity so the shard points along its fall.
        d.vel = new Vec3(0, -0.15 - rnd.nextDouble() * 0.06, 0).add(jitter(0.02));
        d.axis = d.vel.normalize();
        d.rock = rnd.nextBoolean();
        d.color = d.rock ? GRIT : RUST;
        d.life = 30 + rnd.nextInt(10);
        d.length = 0.24f + rnd.nextFloat() * 0.22f;
        d.width = 0.05f + rnd.nextFloat() * 0.05f;
        d.seed = rnd.nextLong();
        d.yaw = rnd.nextDouble() * Math.PI * 2;
        debris.add(d);
    }

    private void advanceDebris() {
        Iterator<Debris> it = debris.iterator();
        while (it.hasNext()) {
            Debris d = it.next();
            // The debris gets a lighter gravity than the plates (0.020 per call) and 1.4% drag.
            d.vel = d.vel.add(0, -0.020, 0).scale(0.986);
            d.pos = d.pos.add(d.vel);
            d.yaw += 0.18;
            // When the velocity is nearly zero, the last axis is kept, so the shard never takes a
            // degenerate direction.
            if (d.vel.lengthSqr() > 1.0e-5) d.axis = d.vel.normalize();
            // Debris is removed when its life runs out or when it reaches the floor, whichever
            // comes first. The iterator's remove allows deletion while looping.
            if (++d.lived >= d.life || d.pos.y <= floorY + 0.05) it.remove();
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camL, Vector3f camU, float pt) {
        drawSwell(buffer, cam, camL, camU);
        drawBlast(buffer, cam, camL, camU);
        drawOutline(buffer, cam);
        drawCrater(buffer, cam, camL, camU);
        //hot splinters glow in the air (rock chunks are drawn in renderDark)
        for (Debris d : debris) {
            if (d.rock) continue;
            // k falls linearly from 1 at spawn to 0 at life, so the shard fades out just as it is
            // removed.
            float k = 1 - d.lived / (float) d.life;
            FxGeometry.shard(buffer, cam, d.pos, d.pos.add(d.axis.scale(d.length)),
                    d.width, d.color, PALE, 0.8f * k * fade);
        }
    }

    private Vec3 swellCentre() {
        return new Vec3(source.x, floorY + castHeight() * 0.5, source.z);
    }

    private void drawSwell(VertexConsumer buffer, Vec3 cam, Vector3f camL, Vector3f camU) {
        // On the first swell call, swell is 1/swellEnd, for example 0.2 when swellEnd is 5, so the
        // sphere is already past this cutoff.
        if (blown || swell <= 0.02f) return;
        Vec3 at = swellCentre();
        float r = (float) (castHeight() * 0.62 * (1 + swell * 0.55));
        //the swelling sphere: a pale sphere band + a white core
        FxGeometry.sphereBand(buffer, cam, at, UP, r, hemLat(at.y, r), HALF_PI, 3, 14,
                PALE, WHITE, 0.42f * swell * fade, 0.72f * swell * fade);
        FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.52f, -HALF_PI, HALF_PI, 2, 12,
                WHITE, WHITE, 0.85f * swell * fade, 0.95f * swell * fade);
        //charge rings closing in on the sphere
        for (int i = 0; i < HOOPS; i++) {
            // The phases are staggered by a third per hoop. As k runs from 0 to 1, a ring shrinks
            // from 3.2r to 0.9r while brightening, then wraps back out. Example: swell 0.5 with i
            // = 1 gives k = 0.133 and a radius of about 2.89r.
            float k = (swell * 1.6f + i / (float) HOOPS) % 1.0f;
            MoveFxDraw.camRing(buffer, cam, camL, camU, at, r * (3.2f - k * 2.3f),
                    0.1f + 0.1f * k, WHITE, (0.2f + 0.55f * k) * swell * fade, 28);
        }
        //the floor ring under the sphere
        FxGeometry.ring(buffer, cam, at.x, floorY + 0.05, at.z, r * (1.6f - 0.4f * swell), 0.26f,
                PALE, 0.35f * swell * fade, 28);
    }

    private void drawBlast(VertexConsumer buffer, Vec3 cam, Vector3f camL, Vector3f camU) {
        //supernova flash
        if (flash > 0.03f) {
            // The flash sphere widens from 0.9 to 2.3 castHeight as flash decays. This makes the
            // flash look like it expands while it fades.
            float r = (float) (castHeight() * (0.9 + 1.4 * (1 - flash)));
            FxGeometry.sphereBand(buffer, cam, blastAt, UP, r, hemLat(blastAt.y, r), HALF_PI, 2, 14,
                    WHITE, WHITE, 0.95f * flash * fade, 0.65f * flash * fade);
            MoveFxDraw.camRing(buffer, cam, camL, camU, blastAt, r * 1.6f, 0.34f, WHITE, 0.8f * flash * fade, 30);
        }
        if (shell <= 0.03f || shellRadius <= 0.3f) return;
        //KINETIC SHELL: a pale crust at reach + a bright front + a hot floor ring
        float lat = hemLat(blastAt.y, shellRadius);
        FxGeometry.sphereBand(buffer, cam, blastAt, UP, shellRadius, lat, HALF_PI, 3, SHELL_SIDES,
                PALE, WHITE, 0.34f * shell * fade, 0.16f * shell * fade);
        // This second band covers only latitudes lat to lat + 0.2, which is a bright strip where
        // the shell meets the floor.
        FxGeometry.sphereBand(buffer, cam, blastAt, UP, shellRadius * 0.99f, lat, lat + 0.2f, 1, SHELL_SIDES,
                WHITE, WHITE, 0.85f * shell * fade, 0.45f * shell * fade);
        //a low slab of force standing on the floor at the shell's edge
        Vec3 base = new Vec3(blastAt.x, floorY + 0.03, blastAt.z);
        float slabTop = (float) Math.max(0.28, castHeight() * 0.22);
        // The slab tapers from 0.98 to 0.70 of the shell radius, and its height is never below
        // 0.28.
        FxGeometry.cylinder(buffer, cam, base, base.add(0, slabTop, 0), shellRadius * 0.98f, shellRadius * 0.70f,
                SHELL_SIDES, WHITE, EMBER, 0.55f * shell * fade, 0.18f * shell * fade);
        MoveFxDraw.camRing(buffer, cam, camL, camU, base.add(0, slabTop * 0.5, 0), shellRadius * 0.98f, 0.30f,
                WHITE, 0.5f * shell * fade, 34);
        //hot disc under the shell, and the leading floor ring
        FxGeometry.disc(buffer, cam, new Vec3(blastAt.x, floorY + 0.05, blastAt.z), UP,
                shellRadius * 0.55f, 26, WHITE, EMBER, 0.28f * shell * fade, 0f);
        FxGeometry.ring(buffer, cam, blastAt.x, floorY + 0.07, blastAt.z, shellRadius, 0.7f, WHITE, 0.7f * shell * fade, 40);
    }

    //a white wireframe cube around the blast that shrinks and fades
    private void drawOutline(VertexConsumer buffer, Vec3 cam) {
        if (outline <= 0.02f) return;
        // Setting the centre h above the floor keeps the cube's bottom face on the floor while it
        // shrinks. Its size starts at 1.25 times the sphere-scale height.
        float k = 1.25f * outline;
        float h = (float) castHeight() * 0.62f * k;
        Vec3 centre = new Vec3(blastAt.x, floorY + h, blastAt.z);
        // The edge width shrinks with outline but keeps a minimum of 0.012.
        cage(buffer, cam, centre, h, h, h, 0.09f * (float) castHeight() * outline + 0.012f,
                WHITE, 0.85f * outline * fade);
    }

    private void drawCrater(VertexConsumer buffer, Vec3 cam, Vector3f camL, Vector3f camU) {
        if (craterGlow <= 0.03f || !blown) return;
        // Squaring the glow shifts the seam colour from white toward rust faster than the alpha
        // fades.
        float heat = craterGlow * craterGlow;
        int hot = FxGeometry.lerpColor(RUST, WHITE, heat);
        for (Vec3[] s : seams) {
            for (int i = 0; i < s.length - 1; i++) {
                // The width and alpha taper along each seam. With five segments, k goes from 1 to
                // 0.2, so the width drops from 0.24 to about 0.125. The first segment is always
                // white.
                float k = 1 - i / (float) (s.length - 1);
                FxGeometry.segment(buffer, cam, camL, camU, s[i], s[i + 1], 0.24f * (0.4f + k * 0.6f),
                        i == 0 ? WHITE : hot, 0.75f * k * craterGlow * fade);
            }
        }
    }

    //12-edge wire box built from thin cylinders
    private static void cage(VertexConsumer buffer, Vec3 cam, Vec3 centre, float hx, float hy, float hz,
                             float width, int color, float alpha) {
        Vec3[] c = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of the index picks the x sign, bit 1 the y sign and bit 2 the z sign.
            c[i] = centre.add((i & 1) == 0 ? -hx : hx, (i & 2) == 0 ? -hy : hy, (i & 4) == 0 ? -hz : hz);
        }
        // Each pair differs in exactly one bit. The first four edges run along x, the next four
        // along y and the last four along z.
        int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) {
            FxGeometry.cylinder(buffer, cam, c[e[0]], c[e[1]], width, width, 4, color, color, alpha, alpha);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camL, Vector3f camU, float pt) {
        if (fade <= 0.03f) return;
        if (blown) {
            // The scorch disc uses a fixed radius of 1.05 castHeight, so it does not grow with the
            // shell.
            float r = (float) (castHeight() * 1.05);
            FxGeometry.disc(fog, cam, new Vec3(blastAt.x, floorY + 0.03, blastAt.z), UP,
                    r, 26, SCORCH, GRIT, 0.88f * fade, 0.30f * fade);
            //scorched cracks along the crater seams
            for (Vec3[] s : seams) {
                for (int i = 0; i < s.length - 1; i++) {
                    float k = 1 - i / (float) (s.length - 1);
                    // The dark cracks sit 0.01 lower and are wider than the glowing seams (0.34
                    // against 0.24), so they frame the glow from beneath.
                    FxGeometry.segment(fog, cam, camL, camU, s[i].subtract(0, 0.01, 0), s[i + 1].subtract(0, 0.01, 0),
                            0.34f * (0.4f + k * 0.6f), SCORCH, 0.8f * fade);
                }
            }
        }
        for (Plate p : plates) {
            // The plates are drawn whether they are flying or settled, so they stay visible until
            // fade drops to the 0.03 cutoff.
            FxGeometry.boulder(fog, cam, p.pos, p.hx, 0.14f, p.hz, 0.30f, p.seed, p.yaw, GRIT, SCORCH, 0.88f * fade);
        }
        for (Debris d : debris) {
            if (!d.rock) continue;
            float k = 1 - d.lived / (float) d.life;
            FxGeometry.boulder(fog, cam, d.pos, d.width * 1.7f, d.width * 1.3f, d.width * 1.5f, 0.36f,
                    d.seed, d.yaw, GRIT, SCORCH, 0.85f * k * fade);
        }
    }
}
