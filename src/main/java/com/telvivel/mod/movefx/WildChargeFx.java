/*
 * Plays a charge-and-slam effect in timed stages around a user entity. The charge stage grows an
 * electric cage over the body box. The run stage leaves one hoop per tick in a corridor trail. A
 * single slam at the impact point throws out an expanding burst, and the recoil stage sends
 * weakening straps back from the impact point to the body. onTick moves the stage state forward:
 * the cage and flash levels, the corridor, the burst directions, the strap counters and the
 * per-tick seeds. renderCore and renderDark only read that state, so every frame within a tick
 * shows what the last tick stored.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class WildChargeFx extends AbstractMoveFx {

    /**
     * Packed ARGB colours, all with a fully opaque top byte; transparency comes from the separate
     * alpha arguments passed when drawing.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CORE = 0xFFFFFBD8;
    private static final int VOLT = 0xFFFFE23A;
    private static final int AMBER = 0xFFFFA81C;
    private static final int VIOLET = 0xFFB07BFF;
    private static final int DEEP_VIOLET = 0xFF5A2BC4;
    private static final int SCORCH = 0xFF241F16;

    /**
     * Stage ends as fractions of the duration; the constructor rounds them to ticks and enforces
     * minimum gaps between them.
     */
    private static final float CHARGE_END_F = 0.24F;
    private static final float RUN_END_F = 0.52F;
    private static final float SLAM_END_F = 0.68F;

    /**
     * Each pair holds two corner indices that differ in exactly one bit, so the twelve pairs are
     * the twelve edges of the box.
     */
    private static final int[][] BOX_EDGES = {
            {0,1},{2,3},{4,5},{6,7},{0,2},{1,3},{4,6},{5,7},{0,4},{1,5},{2,6},{3,7}
    };
    private static final int CORONA_ARCS = 16;
    private static final int HOOP_ARCS = 5;
    /**
     * One hoop is added per run tick, so this cap keeps about the last sixteen ticks of travel.
     */
    private static final int CORRIDOR_MAX = 16;
    /**
     * Ticks for a hoop to fade; drawCorridor stops drawing a hoop at 12% strength, about 13.2
     * ticks, and renderDark fades the ground track over twice this.
     */
    private static final float HOOP_LIFE = 15.0F;
    private static final int BURST_ARCS = 18;
    private static final int SLAM_HOOPS = 3;
    private static final int RECOIL_STRAPS = 4;
    private static final float RECOIL_STRAP_LIFE = 7.0F;
    private static final int STRAP_PERIOD = 4;
    private static final double EDGE_LIFT = 0.5;

    /**
     * One ring of the run corridor, frozen at the tick it was made; footY keeps the body's floor
     * for the scorch track in renderDark.
     */
    private static final class Hoop {
        Vec3 center;
        Vec3 axis;
        double footY;
        float radius;
        long seed;
        int born;
    }

    private final Entity user;
    /**
     * Newest hoop at the head, oldest at the tail, which is what the trim in onTick removes first.
     */
    private final Deque<Hoop> corridor = new ArrayDeque<>();
    /**
     * Unit directions for the slam bolts, filled once by slam and read every frame by drawSlam.
     */
    private final List<Vec3> burst = new ArrayList<>();
    /**
     * Rerolled every tick, so cage and corona bolts keep the same shape across the frames of one
     * tick and jump to a new shape on the next.
     */
    private long shellSeed;
    private long coronaSeed;
    /**
     * Cage strength from 0 to 1; flash starts at 1 on the slam and decays each tick, driving both
     * the brightness and the spread in drawSlam.
     */
    private float cage;
    private float flash;
    private boolean ignited;
    private boolean slammed;
    /**
     * -1 means the strap cycle has not started; recoilAct sets it on its first call, and
     * drawRecoilStraps draws nothing until then.
     */
    private int strapBorn = -1;
    private int strapCount = RECOIL_STRAPS;
    private float strapPower = 1.0F;
    private long strapSeed;
    private int slamTick = -1;
    /**
     * Stays null until slam runs, which drawSlam checks before drawing.
     */
    private Vec3 slamAt = null;
    private Vec3 slamAxis = new Vec3(1.0, 0.0, 0.0);

    private final int chargeEnd;
    private final int runEnd;
    private final int slamEnd;

    WildChargeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        // For a 50-tick duration: chargeEnd = 12, runEnd = max(18, 26) = 26, slamEnd = max(30, 34)
        // = 34. For 10 ticks the floors win and give 4, 10 and 14, so the stages stay ordered even
        // when they run past the duration.
        this.chargeEnd = Math.max(4, Math.round(duration * CHARGE_END_F));
        this.runEnd = Math.max(chargeEnd + 6, Math.round(duration * RUN_END_F));
        this.slamEnd = Math.max(runEnd + 4, Math.round(duration * SLAM_END_F));
        this.shellSeed = rnd.nextLong();
        this.coronaSeed = rnd.nextLong();
    }

    private AABB body() {
        if (user == null || user.isRemoved()) {
            // With no live user, a one-block-wide box around the source is used, from one block
            // below it to half a block above.
            return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
        }
        return drawnBox(user);
    }

    private double span(AABB box) {
        // Floors the size at 0.8, so hoop radius (0.62 × span) never drops below about 0.5 and the
        // corona radius never below 0.4.
        return Math.max(0.8, box.getSize());
    }

    // Corner index bits pick the max side on X (1), Y (2) and Z (4).
    private static Vec3 corner(AABB box, int i) {
        return new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ);
    }

    private Vec3 bodyPoint(AABB box) {
        return new Vec3(
                box.minX + rnd.nextDouble() * box.getXsize(),
                box.minY + rnd.nextDouble() * box.getYsize(),
                box.minZ + rnd.nextDouble() * box.getZsize());
    }

    /**
     * Flattens the aim onto the ground plane; a straight-up or straight-down aim has no horizontal
     * part, so +X is used instead of normalizing a zero vector.
     */
    private Vec3 runAxis() {
        Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : flat.normalize();
    }

    /**
     * Returns two unit vectors perpendicular to the axis that span the hoop's plane; crossing with
     * up fails for a vertical axis, so +X is the fallback side there.
     */
    private static Vec3[] hoopFrame(Vec3 axis) {
        Vec3 side = axis.cross(new Vec3(0.0, 1.0, 0.0));
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        return new Vec3[]{side, side.cross(axis).normalize()};
    }

    /**
     * Raises the center so the bottom of the hoop clears the floor by 0.12; with footY 64 and
     * radius 0.8, the center y becomes at least 64.92.
     */
    private static Vec3 liftClear(Vec3 center, double footY, float radius) {
        return new Vec3(center.x, Math.max(center.y, footY + radius + 0.12), center.z);
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        shellSeed = rnd.nextLong();
        coronaSeed = rnd.nextLong();

        if (age <= chargeEnd) {
            chargeAct(box, center);
        } else if (age <= runEnd) {
            runAct(box, center);
        }

        // Fires on the first tick at or past runEnd, after that tick's runAct; the slammed flag
        // keeps it to one call.
        if (age >= runEnd && !slammed) {
            slam();
        }

        if (age > slamEnd) {
            recoilAct(box, center);
        }

        // Drops the oldest hoops once the run has added more than the cap.
        while (corridor.size() > CORRIDOR_MAX) {
            corridor.removeLast();
        }
        // Multiplied by 0.8 even on the slam tick, so flash is 0.8 after it and falls to or below
        // 0.03, where drawSlam stops, about sixteen ticks later.
        flash *= 0.8F;
    }

    private void chargeAct(AABB box, Vec3 center) {
        // The ignition sounds play once, on the first charge tick.
        if (!ignited) {
            ignited = true;
            sound(center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9F, 0.55F);
            sound(center, SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.5F);
        }

        // Adds 1/chargeEnd per tick, with chargeEnd floored at 2; with chargeEnd 12 that is about
        // 0.083 a tick, capped at 1.
        cage = Math.min(1.0F, cage + 1.0F / Math.max(2, chargeEnd));
        gatherSelf(0.9F);

        if (age % 3 == 0) {
            // Pitch climbs with the cage, from 0.85 when empty to 1.85 when full.
            sound(center, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45F, 0.85F + cage * 1.0F);
            sound(center, SoundEvents.FIREWORK_ROCKET_BLAST, 0.26F, 1.85F + cage * 0.25F);
        }

        for (int i = 0; i < 4; i++) {
            Vec3 at = bodyPoint(box);
            mote(at, jitter(0.05).add(0.0, 0.02, 0.0), 7 + rnd.nextInt(5),
                    (0.055F + rnd.nextFloat() * 0.035F) * scale,
                    rnd.nextBoolean() ? CORE : VOLT, VIOLET, -0.002F, 0.93F);
        }

        if (age % 2 == 0) {
            Vec3 foot = new Vec3(center.x, box.minY + 0.08, center.z)
                    .add(jitter(span(box) * 0.4));
            mote(foot, new Vec3(0.0, 0.09, 0.0).add(jitter(0.05)),
                    10, 0.05F * scale, VOLT, AMBER, -0.004F, 0.95F);
        }
    }

    private void runAct(AABB box, Vec3 center) {
        cage = 1.0F;
        // Launch sounds and the thrust fire only on the first run tick.
        if (age == chargeEnd + 1) {
            sound(center, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.9F, 0.75F);
            sound(center, SoundEvents.CONDUIT_ATTACK_TARGET, 0.8F, 1.5F);
            thrustSelf(0.0F);
        }

        Vec3 axis = runAxis();
        // Each hoop is sized from the current body box, so a larger body leaves wider rings.
        float radius = (float) (span(box) * 0.62);
        Hoop h = new Hoop();
        h.footY = box.minY;
        h.center = liftClear(center, box.minY, radius);
        h.axis = axis;
        h.radius = radius;
        h.seed = rnd.nextLong();
        h.born = age;
        // Pushed at the head to keep the corridor newest-first for the trim and for renderDark.
        corridor.addFirst(h);

        if (age % 2 == 0) {
            sound(center, SoundEvents.NOTE_BLOCK_BIT.value(), 0.45F, 1.7F + rnd.nextFloat() * 0.2F);
        }
        if (age % 4 == 0) {
            sound(center, SoundEvents.FIREWORK_ROCKET_BLAST, 0.35F, 2.0F);
        }

        for (int i = 0; i < 3; i++) {
            // Sparks start a little behind the body along the run axis and drift backward, so they
            // trail the motion.
            Vec3 at = bodyPoint(box).subtract(axis.scale(0.2 + rnd.nextDouble() * 0.4));
            mote(at, axis.scale(-0.12).add(jitter(0.05)),
                    10 + rnd.nextInt(6), 0.07F * scale,
                    rnd.nextBoolean() ? WHITE : VOLT, AMBER, 0.004F, 0.95F);
        }

        Vec3 scar = new Vec3(center.x, box.minY + 0.06, center.z);
        puff(scar.add(jitter(0.3)), new Vec3(0.0, 0.035, 0.0).add(jitter(0.02)),
                22 + rnd.nextInt(10), 0.3F, 0.04F, SCORCH, 0.26F);
    }

    private void slam() {
        slammed = true;
        flash = 1.0F;
        slamTick = age;
        // Stores the impact point, tick and axis, so the slam keeps drawing at that spot after the
        // user moves on.
        slamAt = impactPoint;
        slamAxis = runAxis();

        sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.15F);
        sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0F, 0.85F);
        sound(impactPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.85F, 1.25F);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7F, 0.8F);

        traumaNear(0.8F, 34.0);
        strikeTarget(1.5F, React.CONVULSE);

        for (int i = 0; i < BURST_ARCS; i++) {
            // The aim component is scaled by a random value from -0.385 to 0.715, which tilts most
            // burst bolts forward along the aim.
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                    .add(dir.scale((rnd.nextDouble() - 0.35) * 1.1))
                    .add(jitter(0.4));
            // A near-zero sum cannot be normalized, so straight up is used for it.
            out = out.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : out.normalize();
            burst.add(out);
        }

        for (int i = 0; i < 40; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.7)).normalize();
            mote(onTargetBody(), out.scale(0.28 + rnd.nextDouble() * 0.45).add(0.0, 0.14, 0.0),
                    14 + rnd.nextInt(14), 0.085F * scale,
                    rnd.nextInt(3) == 0 ? WHITE : VOLT, VIOLET, 0.02F, 0.95F);
        }

        for (int i = 0; i < 12; i++) {
            puff(ground().add(jitter(0.7)).add(0.0, 0.12, 0.0),
                    new Vec3(0.0, 0.07, 0.0).add(jitter(0.04)),
                    28 + rnd.nextInt(14), 0.46F, 0.06F, SCORCH, 0.34F);
        }
    }

    private void recoilAct(AABB box, Vec3 center) {
        // One-shot recoil sounds, shake and sparks on the first tick past slamEnd.
        if (age == slamEnd + 1) {
            recoilSelf(1.0F, 0.0F);
            sound(center, SoundEvents.BEACON_DEACTIVATE, 0.75F, 1.6F);
            sound(center, SoundEvents.CONDUIT_ATTACK_TARGET, 0.7F, 0.85F);
            sound(center, SoundEvents.PLAYER_ATTACK_CRIT, 0.55F, 0.7F);
            traumaNear(0.18F, 20.0);
            for (int i = 0; i < 18; i++) {
                mote(bodyPoint(box), jitter(0.12).add(0.0, 0.05, 0.0),
                        14 + rnd.nextInt(10), 0.07F * scale, VIOLET, DEEP_VIOLET, 0.008F, 0.95F);
            }
        }

        // The first call starts the cycle. After that, every STRAP_PERIOD ticks, while more than
        // one strap remains and at least four ticks are left, one strap is dropped and the power
        // is scaled by 0.68. Four straps become 3, 2, then 1, with power 1, 0.68, about 0.46, then
        // about 0.31.
        if (strapBorn < 0) {
            strapBorn = age;
            strapSeed = rnd.nextLong();
        } else if (strapCount > 1 && age - strapBorn >= STRAP_PERIOD && age < duration - 4) {
            strapBorn = age;
            strapSeed = rnd.nextLong();
            strapCount--;
            strapPower *= 0.68F;
            sound(center, SoundEvents.CONDUIT_ATTACK_TARGET, 0.5F * strapPower, 1.2F + strapCount * 0.15F);
            traumaNear(0.08F * strapPower, 16.0);
        }

        // Decays 8% a tick but never below 0.12, which stays above drawCage's 0.03 cut-off, so a
        // faint cage lasts through the recoil.
        cage = Math.max(0.12F, cage * 0.92F);

        if (age % 2 == 0) {
            mote(bodyPoint(box), jitter(0.05).add(0.0, 0.03, 0.0),
                    9, 0.05F * scale, rnd.nextBoolean() ? VOLT : VIOLET, DEEP_VIOLET, 0.0F, 0.93F);
        }
        if (age % 7 == 0) {
            sound(center, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.3F, 1.5F + rnd.nextFloat() * 0.5F);
        }
        if (age % 5 == 0) {
            puff(new Vec3(center.x, box.minY + 0.08, center.z).add(jitter(0.3)),
                    new Vec3(0.0, 0.04, 0.0), 22, 0.26F, 0.035F, SCORCH, 0.22F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order puts the corridor first and the straps last, so later layers are drawn over
        // earlier ones.
        AABB box = body();
        drawCorridor(buffer, cam, camLeft, camUp, t);
        drawCage(buffer, cam, camLeft, camUp, box);
        drawSlam(buffer, cam, camLeft, camUp, t);
        drawRecoilStraps(buffer, cam, camLeft, camUp, box, t);
    }

    private void drawCage(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, AABB box) {
        // Skips all cage drawing once the cage is nearly gone.
        if (cage <= 0.03F) {
            return;
        }
        float a = cage * fade;

        for (int e = 0; e < BOX_EDGES.length; e++) {
            // Corners lower than half a block above the floor are raised, so the bottom edges
            // float and the vertical edges get shorter.
            Vec3 from = liftEdge(corner(box, BOX_EDGES[e][0]), box);
            Vec3 to = liftEdge(corner(box, BOX_EDGES[e][1]), box);
            // The three passes share one seed, so they trace the same jagged path as a wide violet
            // glow, a core and a thin white centre.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, shellSeed + e * 977L,
                    0.09F * scale, VIOLET, 0.3F * a, 4);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, shellSeed + e * 977L,
                    0.04F * scale, CORE, 0.85F * a, 4);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, shellSeed + e * 977L,
                    0.02F * scale, WHITE, 0.9F * a, 4);
        }

        // Seeding from coronaSeed makes every frame in a tick pick the same sixteen arcs.
        Random cr = new Random(coronaSeed);
        double r = span(box) * 0.5;
        for (int i = 0; i < CORONA_ARCS; i++) {
            double ang = cr.nextDouble() * Math.PI * 2.0;
            Vec3 on = box.getCenter().add(aroundAim(ang).scale(r * (0.6 + cr.nextDouble() * 0.5)))
                    .add(0.0, (cr.nextDouble() - 0.5) * box.getYsize() * 0.7, 0.0);
            Vec3 off = on.add(aroundAim(ang + 0.4).scale(r * (0.8 + cr.nextDouble() * 1.1)))
                    .add(0.0, (cr.nextDouble() - 0.3) * 0.7, 0.0);
            // Arc ends are kept at least 0.1 above the floor.
            if (off.y < box.minY + 0.1) {
                off = new Vec3(off.x, box.minY + 0.1, off.z);
            }
            FxGeometry.bolt(buffer, cam, camLeft, camUp, on, off, coronaSeed + i * 613L,
                    0.05F * scale, VOLT, 0.7F * a, 3);
        }
    }

    private static Vec3 liftEdge(Vec3 p, AABB box) {
        return p.y < box.minY + EDGE_LIFT ? new Vec3(p.x, box.minY + EDGE_LIFT, p.z) : p;
    }

    private void drawCorridor(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Hoop h : corridor) {
            // Life left runs from 1 at birth to 0 after HOOP_LIFE ticks, taking t on the same
            // scale as the stored tick ages; alpha uses its square, so a hoop dims faster than it
            // ages.
            float k = 1.0F - Math.max(0.0F, Math.min(1.0F, (t - h.born) / HOOP_LIFE));
            if (k <= 0.12F) {
                continue;
            }
            Vec3[] f = hoopFrame(h.axis);
            float a = k * k * fade;
            // Starts at angle 0; steps 1 to 5 land at 72° apart and end back at 360°, so five
            // bolts close the ring.
            Vec3 prev = h.center.add(f[0].scale(h.radius));
            for (int i = 1; i <= HOOP_ARCS; i++) {
                double ang = (Math.PI * 2.0 / HOOP_ARCS) * i;
                Vec3 next = h.center.add(f[0].scale(Math.cos(ang) * h.radius))
                        .add(f[1].scale(Math.sin(ang) * h.radius));
                FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next, h.seed + i * 331L,
                        0.055F * scale, VOLT, 0.75F * a, 2);
                prev = next;
            }
            FxGeometry.disc(buffer, cam, h.center, h.axis, h.radius * 0.9F, 10,
                    DEEP_VIOLET, VOLT, 0.05F * a, 0.16F * a);
        }
    }

    private void drawSlam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03F || slamAt == null) {
            return;
        }
        // Spread grows as flash decays, so every slam shape widens while fading; at flash 0.8,
        // spread is 0.2 and the plate radius is 1.04 × scale.
        float spread = 1.0F - flash;
        float a = flash * fade;

        FxGeometry.puff(buffer, cam, camLeft, camUp, slamAt.x, slamAt.y, slamAt.z,
                1.8F * scale * flash, WHITE, VOLT, 0.65F * a, 14);

        float plate = (0.6F + spread * 2.2F) * scale;
        FxGeometry.cylinder(buffer, cam, slamAt.subtract(slamAxis.scale(0.15 * scale)),
                slamAt.add(slamAxis.scale(0.45 * scale)), plate * 0.5F, plate, 16,
                WHITE, VOLT, 0.55F * a, 0.0F);
        FxGeometry.disc(buffer, cam, slamAt, slamAxis, plate, 16, WHITE, VIOLET, 0.6F * a, 0.0F);

        // Fixed by the slam tick, so the burst bolts keep one shape for the whole flash.
        long seed = slamTick * 7919L;
        for (int i = 0; i < burst.size(); i++) {
            Vec3 out = burst.get(i);
            Vec3 tip = slamAt.add(out.scale((1.2 + spread * 3.4) * scale));
            // Bolt tips are kept 0.15 above the ground.
            if (tip.y < ground().y + 0.15) {
                tip = new Vec3(tip.x, ground().y + 0.15, tip.z);
            }
            FxGeometry.bolt(buffer, cam, camLeft, camUp, slamAt, tip, seed + i * 149L,
                    0.1F * scale, VIOLET, 0.35F * a, 5);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, slamAt, tip, seed + i * 149L,
                    0.045F * scale, CORE, 0.85F * a, 5);
        }

        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                (0.8F + spread * 4.2F) * scale, 0.45F * scale, VOLT, 0.55F * a, 32);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z,
                (0.4F + spread * 2.0F) * scale, 0.22F * scale, WHITE, 0.45F * a, 24);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, slamAt,
                (0.7F + spread * 3.0F) * scale, 0.16F * scale, CORE, 0.5F * a, 28);

        Vec3[] hf = hoopFrame(slamAxis);
        // Three hoops sit at -0.45, 0 and +0.45 scale along the slam axis; each farther index
        // grows faster, and the middle one is white.
        for (int k = 0; k < SLAM_HOOPS; k++) {
            float radius = (0.6F + spread * (2.4F + k * 1.5F)) * scale;
            Vec3 center = liftClear(slamAt.add(slamAxis.scale((k - 1) * 0.45 * scale)),
                    ground().y, radius);
            Vec3 prev = center.add(hf[0].scale(radius));
            for (int i = 1; i <= HOOP_ARCS; i++) {
                double ang = (Math.PI * 2.0 / HOOP_ARCS) * i;
                Vec3 next = center.add(hf[0].scale(Math.cos(ang) * radius))
                        .add(hf[1].scale(Math.sin(ang) * radius));
                FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next,
                        seed + k * 577L + i * 89L, 0.07F * scale,
                        k == 1 ? WHITE : VOLT, 0.8F * a, 2);
                prev = next;
            }
        }

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, slamAt.x, slamAt.y, slamAt.z,
                0.3F, 0.08F, 6, VOLT, WHITE, 0.3F * a, t * 0.2F);
    }

    private void drawRecoilStraps(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, AABB box, float t) {
        if (!slammed || strapBorn < 0) {
            return;
        }
        // Each strap refresh resets strapBorn, so the set fades over seven ticks but is replaced
        // every four until the count reaches one.
        float k = 1.0F - Math.max(0.0F, Math.min(1.0F, (t - strapBorn) / RECOIL_STRAP_LIFE));
        if (k <= 0.03F) {
            return;
        }
        // Seeding from strapSeed keeps the strap end points fixed until the next refresh.
        Random sr = new Random(strapSeed);
        for (int i = 0; i < strapCount; i++) {
            Vec3 to = box.getCenter().add(
                    (sr.nextDouble() - 0.5) * box.getXsize() * 0.8,
                    (sr.nextDouble() - 0.5) * box.getYsize() * 0.8,
                    (sr.nextDouble() - 0.5) * box.getZsize() * 0.8);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, impactPoint, to,
                    strapSeed + i * 2087L, 0.09F * scale, DEEP_VIOLET,
                    0.35F * k * strapPower * fade, 6);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, impactPoint, to,
                    strapSeed + i * 2087L, 0.04F * scale, VIOLET,
                    0.8F * k * strapPower * fade, 6);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A track segment joins two hoops, so fewer than two draw nothing.
        if (corridor.size() < 2) {
            return;
        }
        Hoop prev = null;
        for (Hoop h : corridor) {
            if (prev != null) {
                // Fades by the older hoop's age over twice HOOP_LIFE, so the scorch marks outlast
                // the hoops.
                float k = 1.0F - Math.max(0.0F, Math.min(1.0F, (t - h.born) / (HOOP_LIFE * 2.0F)));
                if (k > 0.03F) {
                    Vec3 a = new Vec3(prev.center.x, prev.footY + 0.03, prev.center.z);
                    Vec3 b = new Vec3(h.center.x, h.footY + 0.03, h.center.z);
                    Vec3 run = b.subtract(a);
                    // Hoops at the same spot, as when the user stands still, give no direction for
                    // a side vector, so the segment is skipped.
                    if (run.lengthSqr() > 1.0e-5) {
                        Vec3 side = run.normalize().cross(new Vec3(0.0, 1.0, 0.0)).normalize()
                                .scale(h.radius * 0.55);
                        FxGeometry.quadFace(fog, cam,
                                a.x - side.x, a.y, a.z - side.z,
                                a.x + side.x, a.y, a.z + side.z,
                                b.x + side.x, b.y, b.z + side.z,
                                b.x - side.x, b.y, b.z - side.z,
                                SCORCH, 0.55F * k * fade);
                    }
                }
            }
            prev = h;
        }
    }
}
