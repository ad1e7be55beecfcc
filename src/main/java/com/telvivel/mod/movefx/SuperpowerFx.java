package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class SuperpowerFx extends AbstractMoveFx {
    // Two fists lock onto the target with braided cords, haul it off the
    // ground, slam it back down into a crater, then the cords snap and cost
    // rings sink over the hands. Cracks and slabs tear up around the stance.

    private static final int AURA          = 0xFFFF8A2B;  // orange strain
    private static final int AURA_DEEP     = 0xFFB4460C;  // deep orange
    private static final int AMBER         = 0xFFFFC862;
    private static final int STRAIN        = 0xFFFFF4DC;  // hot white strain at the catch
    private static final int DUST          = 0xFFB69C74;  // kicked-up ground
    private static final int DUST_DARK     = 0xFF4A3D2A;
    private static final int SOIL          = 0xFF5A4630;  // freshly torn earth
    private static final int SOIL_DARK     = 0xFF231A10;  // shadow under a cracked slab
    private static final int NOMINAL       = 56;

    // Beat map from the gesture's nominal ticks (56 total): 16 grip, 30 lift,
    // 34 slam contact, 40 free, 56 rest. Duration rescales so every beat lands
    // at the same fraction.
    private static final int GRIP_END      = 16;
    private static final int LIFT_END      = 30;
    private static final int SLAM_TICK     = 34;
    private static final int THROW_END     = 40;
    private static final int COST_RING_LIFE = 8;
    private static final int MOVE_END      = NOMINAL;
    // Nominal ticks of the two stomps during the grip.
    private static final int[] STAMPS      = {3, 10};
    // Cracks torn per stomp and at lift-off.
    private static final int STAMP_SEAMS   = 5;
    private static final int LIFT_SEAMS    = 7;
    private static final int MAX_SEAMS     = 14;
    private static final int SEAM_OPEN     = 6;       // ticks a crack takes to split
    private static final int CORD_STRANDS  = 3;
    private static final int CORD_POINTS   = 12;
    private static final float BRAID_TURNS = 2.4F;
    // How much the cords bow down between the fists, as a fraction of their
    // span, before the heave pulls them straight.
    private static final double SLACK      = 0.16;
    private static final int STRAIN_STATIONS = 4;     // snap points along a band
    private static final int HEAVE_BANDS   = 3;
    private static final int FOOT_SLABS    = 8;
    private static final int PLOUGH_SEGMENTS = 6;     // faces bitten into the dirt

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    private static final class Slab {
        Vec3 off;            // footprint on the ground, relative to the stance
        Vec3 lean;           // direction the slab rolls toward
        double yaw;
        long seed;
        float half, thick;   // half width and thickness
        float flight;        // how far it arcs before dropping
        int born, life;
    }

    // One straight crack on the ground, grown out from the stance.
    private static final class Seam {
        Vec3 off;
        double angle;       // direction it runs
        double len;         // grown length
        double wide;        // width at the root
        int born;
    }

    private final List<Slab> slabs = new ArrayList<>();
    private final List<Seam> seams = new ArrayList<>();

    private final int gripEnd;
    private final int liftEnd;
    private final int throwTick;
    private final int slamTick;
    private final int throwEnd;
    private final int costStart;
    private final int[] costRings;
    private final int moveEnd;
    private final int[] stamps;

    private double floorY;         // the standing height we lift from
    private double craterY;        // ground level at the slam: the crater rim
    private Vec3 anvil = Vec3.ZERO;           // the crater under the slam - a fixed point
    private Vec3 plantedStance;               // where the feet took root at the throw
    private double plantedY;

    private float grip;            // 0..1 - fists set into the target
    private float haul;            // 0..1 - how high the target is held
    private float shock;           // 0..1 - the slam's impact, decaying
    private float wreck;           // 0..1 - how torn up the ground is, after the slam
    private long wreckSeed;
    private boolean set, lifting, heaved, landed, gripLost;
    private long strainSeed;

    SuperpowerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.floorY = targetFallback.y;
        this.craterY = targetFallback.y;
        this.strainSeed = this.rnd.nextLong();
        this.wreckSeed = this.rnd.nextLong();

        // Each beat is clamped to sit a minimum number of ticks after the one before it, so a
        // short duration can never collapse two beats onto the same tick or reverse their order.
        // Example: with a duration of 14, beat(16) rounds to 4, which is why gripEnd is at least
        // 4.
        this.gripEnd = Math.max(4, beat(GRIP_END));
        // The lift always lasts at least 6 ticks. haul and the cord slack divide by (liftEnd -
        // gripEnd), so this span must never be zero.
        this.liftEnd = Math.max(this.gripEnd + 6, beat(LIFT_END));
        this.throwTick = this.liftEnd;
        // The slam lands at least 3 ticks after the throw, so rise() always has a nonzero drop
        // window between throwTick and slamTick.
        this.slamTick = Math.max(this.throwTick + 3, beat(SLAM_TICK));
        this.throwEnd = Math.max(this.slamTick + 4, beat(THROW_END));
        this.costStart = this.throwEnd;
        this.costRings = new int[]{this.costStart + 2, this.costStart + 8};
        // There are always at least 14 ticks after costStart, enough for the second cost ring
        // (costStart + 8) to play its full COST_RING_LIFE of 8 ticks before moveEnd.
        this.moveEnd = Math.max(this.costStart + 14, beat(MOVE_END));
        // The stomps stay inside the grip phase and never land on tick 0 or 1. With a duration of
        // 14 the grip ends at 4, so the first stomp is clamped to max(2, min(1, 1)) = 2 and the
        // second to max(3, min(3, 1)) = 3.
        this.stamps = new int[]{
                Math.max(2, Math.min(this.gripEnd - 3, beat(STAMPS[0]))),
                Math.max(3, Math.min(this.gripEnd - 1, beat(STAMPS[1])))
        };
    }

    /**
     * Maps a nominal tick onto this effect's duration at the same fraction, with a minimum of 1.
     * Example: with a duration of 112, beat(34) = round(34 * 112 / 56) = 68.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private AABB body() {
        // When the user is missing or removed, a fixed box around the source stands in, so stance,
        // hands and bulk still resolve after the user is gone.
        return this.user != null && !this.user.isRemoved() ? drawnBox(this.user)
                : new AABB(this.source.subtract(0.6, 1.0, 0.6), this.source.add(0.6, 0.5, 0.6));
    }

    private double bulk() {
        // The floor of 0.9 keeps every size derived from bulk visible on small bodies.
        return Math.max(0.9, body().getSize());
    }

    private Vec3 stance() {
        AABB b = body();
        return new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
    }

    private Vec3 hands() {
        AABB b = body();
        Vec3 center = b.getCenter().add(this.dir.scale(b.getXsize() * 0.45)).add(0, b.getYsize() * 0.1, 0);
        return orbAnchor(center);
    }

    private Vec3 flat() {
        Vec3 h = new Vec3(this.dir.x, 0.0, this.dir.z);
        // A near-vertical aim has no horizontal part, so the fallback is +X rather than
        // normalising a zero vector into NaN.
        return h.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : h.normalize();
    }

    private Vec3 lateral() {
        Vec3 side = flat().cross(UP);
        return side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    private double rise(float t) {
        // Held aloft through the heave, dropped at the slam - the grips, the
        // belt, the haul column and the shadow all follow it.
        if (t >= this.slamTick) {
            return 0.0;
        }
        // The target stays held until the throw, then drops linearly to the ground by the slam.
        // Example: with throwTick 30 and slamTick 34, t = 32 gives held = 0.5.
        float held = t <= this.throwTick ? 1.0F
                : Math.max(0.0F, 1.0F - (t - this.throwTick) / Math.max(1, this.slamTick - this.throwTick));
        return bulk() * 0.80 * this.haul * held;
    }

    private Vec3 handOf(int side) {
        return hands().add(lateral().scale(bulk() * 0.24 * (side == 0 ? 1 : -1)));
    }

    // Where a fist sits on the target right now - both fists ride it aloft.
    private Vec3 gripOf(int side, float t) {
        Vec3 on = this.targetCenter
                .add(lateral().scale(this.targetBox.getXsize() * 0.42 * (side == 0 ? 1 : -1)))
                .add(0, rise(t), 0);
        // After a lost grip the fist sits 42% of the way from the hand toward the target instead
        // of on it, so the cords visibly slip back.
        return this.gripLost ? handOf(side).lerp(on, 0.42) : on;
    }

    private double sagOf(float t) {
        // The cords' bow: full slack during the grip, pulled taut as it heaves.
        if (t >= this.liftEnd) {
            return 0.0;
        }
        if (t <= this.gripEnd) {
            return SLACK;
        }
        // Slack falls linearly from SLACK at gripEnd to 0 at liftEnd. Halfway through the lift it
        // is 0.08.
        return SLACK * (1.0 - (t - this.gripEnd) / (double) (this.liftEnd - this.gripEnd));
    }

    private float cordRadius(float t) {
        // Cords thicken as the lift builds.
        return (float) (bulk() * 0.070 * (0.7 + 0.6 * Math.min(1.0F, t / this.liftEnd)));
    }

    private static float ease(float k) {
        if (k < 0.0F) {
            return 0.0F;
        }
        if (k > 1.0F) {
            return 1.0F;
        }
        // Smoothstep on a clamped k. It gives 0 at 0, 0.5 at 0.5 and 1 at 1, with flat ends.
        return k * k * (3.0F - 2.0F * k);
    }

    // --- tick: the script, and what the world does besides -----------------

    @Override
    protected void onTick() {
        advanceSlabs();
        if (!this.landed) {
            // The floor keeps tracking the user's feet until the slam, then freezes.
            this.floorY = body().minY;
        }
        // Freeze the footing once the throw starts, so cracks and slabs stay put.
        if (this.age >= this.throwTick && this.plantedStance == null) {
            this.plantedStance = stance();
            this.plantedY = body().minY;
        }

        if (this.age <= this.gripEnd) {
            // The grip rises by 0.09 per tick, so it reaches 1 after about 12 ticks and caps
            // there.
            this.grip = Math.min(1.0F, this.grip + 0.09F);
            braceSelf(0.5F + 0.5F * this.grip);
            if (!this.set) {
                this.set = true;
                sound(stance(), SoundEvents.RAVAGER_ROAR, 0.55F, 0.55F);
                sound(hands(), SoundEvents.CHAIN_PLACE, 0.85F, 0.5F);
                sound(hands(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.6F, 0.6F);
            }
            // Two heavy stomps during the grip, cracking the ground and
            // kicking up slabs and dust.
            for (int s : this.stamps) {
                // An exact tick match, so each stomp fires once. Because the stomps are clamped to
                // at most gripEnd - 1, they always fall inside this branch.
                if (this.age == s) {
                    stompSelf(0.0F);
                    sound(stance(), SoundEvents.RAVAGER_STEP, 0.85F, 0.5F);
                    sound(stance(), SoundEvents.GRAVEL_BREAK, 0.7F, 0.55F);
                    tearSeams(STAMP_SEAMS, 1.0);
                    tipSlabs(4, bulk() * 0.9, 0.35, 22);
                    traumaNear(0.12F, 22.0);
                    for (int i = 0; i < 6; i++) {
                        Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0);
                        puff(stance().add(out.scale(bulk() * 0.5)).add(0, 0.06, 0),
                                out.scale(0.06 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                                22 + rnd.nextInt(10), 0.32F, 0.045F, DUST_DARK, 0.32F);
                    }
                }
            }
            // Chains pay out as the hands close, and the weave tightens in.
            if (this.age % 4 == 0) {
                sound(hands(), SoundEvents.GRINDSTONE_USE, 0.42F, 0.5F + this.age * 0.025F);
            }
            for (int i = 0; i < 2; i++) {
                int side = this.rnd.nextInt(2);
                double u = this.rnd.nextDouble();
                Vec3 hand = handOf(side);
                Vec3 on = hand.lerp(gripOf(side, this.age), u)
                        .subtract(0, Math.sin(u * Math.PI) * sagOf(this.age) * hand.distanceTo(gripOf(side, this.age)), 0);
                mote(on.add(jitter(0.10)), gripOf(side, this.age).subtract(hand).normalize().scale(-0.07),
                        9 + this.rnd.nextInt(5), 0.05F * this.scale, AMBER, AURA, 0.0F, 0.95F);
            }
            return;
        }

        if (this.age <= this.liftEnd) {
            this.grip = 1.0F;
            // haul runs from 0 at gripEnd to 1 at liftEnd. The divisor is at least 6 because of
            // the constructor clamp.
            this.haul = (float) (this.age - this.gripEnd) / (float) (this.liftEnd - this.gripEnd);
            braceSelf(1.0F);
            if (!this.lifting) {
                this.lifting = true;
                // The lift is asked to hold until 3 ticks past the slam, measured from gripEnd, so
                // the target is still airborne when slamTarget fires.
                liftTarget(this.slamTick - this.gripEnd + 3.0F);
                sound(this.targetCenter, SoundEvents.IRON_GOLEM_DAMAGE, 0.75F, 0.55F);
                sound(hands(), SoundEvents.CHAIN_HIT, 0.8F, 0.5F);
                // The ground tears as it rises - cracks kicked out both sides.
                sound(stance(), SoundEvents.DEEPSLATE_BREAK, 0.7F, 0.5F);
                tearSeams(LIFT_SEAMS, 1.6);
            }
            // The seed is reseeded every lift tick so the snap strokes in drawCords jump around
            // frame to frame, while staying stable within a single tick.
            this.strainSeed = this.rnd.nextLong();
            // The groaning of chains under the rising load.
            if (this.age % 3 == 0) {
                sound(hands(), SoundEvents.CHAIN_HIT, 0.45F, 0.55F + this.haul * 0.55F);
                sound(stance(), SoundEvents.STONE_BREAK, 0.4F, 0.5F + this.haul * 0.3F);
            }
            // Slabs tip up and dust rises around the stance while the target
            // is hauled up.
            if (this.age % 4 == 0) {
                tipSlabs(2, bulk() * 1.15, 0.30, 20);
                puff(stance().add(jitter(bulk() * 0.8)).add(0, 0.07, 0),
                        new Vec3(0, 0.035, 0).add(jitter(0.02)), 24 + this.rnd.nextInt(10),
                        0.34F, 0.045F, DUST, 0.30F);
            }
            traumaNear(0.05F + 0.08F * this.haul, 24.0);
            // Dust under the target's feet, and strain motes around it.
            Vec3 feet = ground();
            for (int i = 0; i < 2; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, this.rnd.nextDouble() * Math.PI * 2.0);
                puff(feet.add(out.scale(this.targetBox.getXsize() * 0.45)).add(0, 0.05, 0),
                        out.scale(0.05).add(0, 0.02, 0), 20 + this.rnd.nextInt(10),
                        0.30F, 0.045F, DUST_DARK, 0.30F);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2.0);
                mote(this.targetCenter.add(0, rise(this.age), 0).add(out.scale(this.targetBox.getSize() * 0.45)),
                        out.scale(0.05).add(0, 0.05, 0), 10 + this.rnd.nextInt(6),
                        0.055F * this.scale, STRAIN, AURA, -0.004F, 0.95F);
            }
            return;
        }

        // This fires on the tick after the last lift tick, because the lift branch returns up to
        // and including throwTick. The flag keeps it to a single firing.
        if (this.age == this.throwTick + 1 && !this.heaved) {
            this.heaved = true;
            thrustSelf(0.0F);
            crushSelf();
            sound(hands(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.5F);
            sound(hands(), SoundEvents.BREEZE_WHIRL, 0.75F, 1.0F);
            sound(this.targetCenter, SoundEvents.RAVAGER_ROAR, 0.8F, 0.7F);
            traumaNear(0.22F, 26.0);
        }

        if (this.age == this.slamTick && !this.landed) {
            this.landed = true;
            this.shock = 1.0F;
            this.wreck = 1.0F;
            // The crater height is sampled once at impact. The crater and the impact ring both use
            // it afterwards.
            this.craterY = ground().y;
            // The crater sits at the impact point, at the ground level found there.
            this.anvil = new Vec3(this.impactPoint.x, this.craterY, this.impactPoint.z);
            slamTarget();
            strikeTarget(1.6F, React.KNOCKDOWN);
            faceplantTarget(4.0F);
            sound(this.anvil, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.55F);
            sound(this.anvil, SoundEvents.ANVIL_LAND, 0.95F, 0.5F);
            sound(this.anvil, SoundEvents.GENERIC_EXPLODE.value(), 0.85F, 0.6F);
            sound(this.anvil, SoundEvents.GRAVEL_BREAK, 0.9F, 0.45F);
            traumaNear(0.85F, 40.0);
            // The blast throws sparks out across the crater.
            for (int i = 0; i < 32; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, this.rnd.nextDouble() * Math.PI * 2.0);
                mote(this.anvil.add(0, 0.12, 0).add(jitter(0.5)),
                        out.scale(0.24 + this.rnd.nextDouble() * 0.4).add(0, 0.16 + this.rnd.nextDouble() * 0.22, 0),
                        18 + this.rnd.nextInt(14), 0.08F + this.rnd.nextFloat() * 0.05F,
                        this.rnd.nextInt(3) == 0 ? STRAIN : AMBER, AURA_DEEP, 0.03F, 0.96F);
            }
            // Crater: dust thrown out around the rim.
            for (int i = 0; i < 16; i++) {
                Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, this.rnd.nextDouble() * Math.PI * 2.0);
                puff(this.anvil.add(out.scale(0.4 + this.rnd.nextDouble() * bulk())).add(0, 0.10, 0),
                        out.scale(0.09 + this.rnd.nextDouble() * 0.08).add(0, 0.055, 0),
                        30 + this.rnd.nextInt(16), 0.56F, 0.075F, DUST, 0.42F);
            }
        }
        // This also runs on the slam tick itself, straight after the burst above.
        if (this.landed && this.age < this.throwEnd) {
            braceSelf(0.55F);
            // Dust keeps hanging over the crater while the wreck settles.
            if (this.age % 3 == 0) {
                puff(this.anvil.add(jitter(bulk() * 1.4)).add(0, 0.08, 0),
                        new Vec3(0, 0.045, 0).add(jitter(0.025)), 26 + this.rnd.nextInt(12),
                        0.44F, 0.06F, DUST, 0.26F);
            }
        }

        if (this.age == this.costStart) {
            swaySelf(3, 9.0F);
            sound(hands(), SoundEvents.CHAIN_BREAK, 0.7F, 0.6F);
            sound(hands(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.55F, 0.55F);
        }
        // costStart equals throwEnd, so this phase picks up as soon as the dust phase stops.
        if (this.age >= this.costStart) {
            braceSelf(0.30F);
            for (int c : this.costRings) {
                if (this.age == c) {
                    sound(stance(), SoundEvents.BEACON_DEACTIVATE, 0.6F, 0.7F);
                    sound(stance(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45F, c == this.costRings[0] ? 0.7F : 0.55F);
                }
            }
            if (this.age % 2 == 0) {
                Vec3 at = handOf(this.rnd.nextInt(2)).add(jitter(bulk() * 0.22));
                mote(at, new Vec3(0, 0.035, 0).add(jitter(0.03)), 14 + this.rnd.nextInt(8),
                        0.05F * this.scale, AURA, AURA_DEEP, -0.004F, 0.96F);
            }
            if (this.age % 6 == 0) {
                sound(stance(), SoundEvents.SAND_FALL, 0.35F, 0.75F + this.rnd.nextFloat() * 0.25F);
            }
        }

        // shock decays every tick. It falls below the 0.03 drawing threshold after about 23 ticks.
        this.shock *= 0.86F;
    }

    @Override
    protected void onMissed() {
        // A lost grip: the cords slip partway back toward the hands and shed sparks.
        if (this.age >= this.gripEnd && !this.gripLost) {
            this.gripLost = true;
            sound(hands(), SoundEvents.CHAIN_BREAK, 0.85F, 0.75F);
            for (int i = 0; i < 14; i++) {
                int side = this.rnd.nextInt(2);
                Vec3 on = handOf(side).lerp(gripOf(side, this.age), this.rnd.nextDouble());
                mote(on.add(jitter(0.14)), jitter(0.10).add(0, 0.04, 0),
                        12 + this.rnd.nextInt(8), 0.055F * this.scale, AMBER, AURA, 0.006F, 0.95F);
            }
        }
    }

    private void tearSeams(int count, double reach) {
        // The total number of cracks is capped at MAX_SEAMS, so a later tear may add fewer than
        // count, or none.
        for (int i = 0; i < count && this.seams.size() < MAX_SEAMS; i++) {
            Seam seam = new Seam();
            // Spread the cracks around the foot, biased along the gesture so the
            // ground reads as having been struck from this side.
            double spread = (i / Math.max(1.0, (double) count - 1.0) - 0.5) * 2.4;
            seam.angle = Math.atan2(this.dir.z, this.dir.x) + spread + (this.rnd.nextDouble() - 0.5) * 0.25;
            seam.off = Vec3.ZERO;
            seam.len = bulk() * reach * (0.8 + this.rnd.nextDouble() * 0.7);
            seam.wide = bulk() * (0.07 + this.rnd.nextDouble() * 0.06);
            seam.born = this.age;
            this.seams.add(seam);
        }
    }

    private void tipSlabs(int count, double reach, double flight, int life) {
        for (int i = 0; i < count; i++) {
            double a = this.rnd.nextDouble() * Math.PI * 2.0;
            Slab p = new Slab();
            p.off = MoveFxDraw.onFlatRing(Vec3.ZERO, (float) (reach * (0.5 + this.rnd.nextDouble() * 0.7)), a);
            // The slab leans mostly upward, with a 0.35 outward tilt, so it rolls away from the
            // stance as it rises.
            p.lean = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, a).scale(0.35).add(0, 1.0, 0).normalize();
            p.yaw = a;
            p.seed = this.rnd.nextLong();
            p.half = (float) (0.20 + this.rnd.nextDouble() * 0.22);
            p.thick = (float) (0.07 + this.rnd.nextDouble() * 0.07);
            p.flight = (float) flight;
            p.born = this.age;
            p.life = life;
            this.slabs.add(p);
        }
    }

    private void advanceSlabs() {
        // Slabs are pruned at the start of each tick, once their life has elapsed. renderDark also
        // skips any slab whose life has run out between ticks.
        this.slabs.removeIf(p -> this.age - p.born >= p.life);
    }

    // The ground plane cracks and slabs sit on: frozen once the feet take
    // root, so it never drifts with the user afterwards.
    private Vec3 footing() {
        return this.plantedStance != null ? this.plantedStance : stance();
    }

    private double footingY() {
        return this.plantedStance != null ? this.plantedY : this.floorY;
    }

    // --- geometry ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (this.grip > 0.02F) {
            drawCords(buffer, cam, camLeft, camUp, t);
        }
        if (this.grip > 0.02F) {
            drawBelt(buffer, cam, camLeft, camUp, t);
        }
        if (this.haul > 0.02F && t < this.slamTick) {
            drawHaul(buffer, cam, t);
        }
        // The glow stops being drawn 2 ticks after the throw. The dark cracks in renderDark stay
        // on until the cost phase.
        if (!this.seams.isEmpty() && t < this.throwTick + 2) {
            drawFooting(buffer, cam, t);
        }
        if (this.shock > 0.03F) {
            drawSlam(buffer, cam, camLeft, camUp);
        }
        drawCost(buffer, cam, t);
    }

    private void drawCords(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // After the throw the cords fade over 6 ticks but keep a floor of 0.25, so they stay
        // visible until the cost phase starts its own fade.
        float anchor = t > this.throwTick ? Math.max(0.25F, 1.0F - (t - this.throwTick) / 6.0F) : 1.0F;
        float free = t > this.costStart ? Math.max(0.0F, 1.0F - (t - this.costStart) / 5.0F) : 1.0F;
        float energy = this.grip * anchor * free * this.fade;
        if (energy <= 0.02F) {
            return;
        }
        float w = cordRadius(t);
        float taut = Math.min(1.0F, Math.max(0.0F, (t - this.gripEnd) / (float) (this.liftEnd - this.gripEnd)));
        // A band frays after the throw: strands drop out one by one.
        int frayed = t > this.throwTick ? (int) ((t - this.throwTick) / 3.0F) : 0;
        for (int c = 0; c < 2; c++) {
            Vec3 from = handOf(c);
            Vec3 to = gripOf(c, t);
            double span = Math.max(0.4, from.distanceTo(to));
            double sag = sagOf(t) * span;
            for (int s = 0; s < CORD_STRANDS; s++) {
                if (frayed > 0 && s < Math.min(CORD_STRANDS - 1, frayed)) {
                    continue;
                }
                Vec3[] pts = braid(from, to, sag, t * 0.10 + c * 1.3, s, w);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 1.6F, w * 1.6F,
                        AURA_DEEP, AURA, 0.30F * energy, 0.30F * energy);
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.7F, w * 0.7F,
                        AMBER, STRAIN, 0.75F * energy, 0.55F * energy);
            }
            // Strain tracer: a hot knot racing the band, faster the tighter it
            // runs - the pull you can watch through the bow.
            if (taut > 0.05F && t <= this.throwTick + 2) {
                for (int b = 0; b < 3; b++) {
                    // Each of the three knots runs from the grip (k = 1) toward the hand. They are
                    // spaced a third of the cord apart and move faster as taut rises.
                    double k = 1.0 - ((t * (0.05 + 0.05 * taut) + b / 3.0) % 1.0);
                    Vec3 lo = onCord(from, to, sag, k);
                    Vec3 hi = onCord(from, to, sag, Math.max(0.0, k - 0.07));
                    FxGeometry.cylinder(buffer, cam, lo, hi, w * 2.2F, w * 2.2F, 8,
                            STRAIN, AMBER, 0.70F * taut * energy, 0.20F * taut * energy);
                }
                // Snap strokes across the cord: the weave straining under the load.
                Random sr = new Random(this.strainSeed + c * 733L);
                for (int i = 0; i < STRAIN_STATIONS; i++) {
                    // The chance of each stroke is 0.55 * taut, so none appear while the cord is
                    // slack.
                    if (sr.nextFloat() > 0.55F * taut) {
                        continue;
                    }
                    double k = 0.15 + sr.nextDouble() * 0.70;
                    Vec3 on = onCord(from, to, sag, k);
                    Vec3 across = aroundAim(sr.nextDouble() * Math.PI * 2.0).scale(w * 4.5);
                    FxGeometry.segment(buffer, cam, camLeft, camUp,
                            on.subtract(across), on.add(across), w * 0.5F, STRAIN, 0.80F * taut * energy);
                }
            }
        }
    }

    // Point along a cord: straight between the two ends, sagged down by the
    // slack. k=0 at the hand, k=1 at the grip.
    private static Vec3 onCord(Vec3 from, Vec3 to, double sag, double k) {
        k = k < 0 ? 0 : k > 1 ? 1 : k;
        return from.lerp(to, k).subtract(0, Math.sin(k * Math.PI) * sag, 0);
    }

    private Vec3[] braid(Vec3 from, Vec3 to, double sag, double phase, int strand, float radius) {
        Vec3 axis = to.subtract(from);
        // When both ends coincide, the aim direction stands in for the cord axis.
        Vec3 unit = axis.lengthSqr() < 1.0E-6 ? this.dir : axis.normalize();
        Vec3 side = unit.cross(UP);
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(unit).normalize();
        Vec3[] pts = new Vec3[CORD_POINTS];
        for (int i = 0; i < CORD_POINTS; i++) {
            double u = i / (double) (CORD_POINTS - 1);
            // Strands are offset by 120 degrees so the three twist around each other. 2.4 turns
            // span the length of the cord.
            double a = phase + u * BRAID_TURNS * Math.PI * 2.0 + strand * (Math.PI * 2.0 / 3.0);
            // The braid bulges toward the middle, reaching 1.4 times the radius, and narrows to
            // 0.9 at the ends.
            double r = radius * (0.9 + 0.5 * Math.sin(u * Math.PI));
            pts[i] = onCord(from, to, sag, u).add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
        }
        return pts;
    }

    private void drawBelt(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float anchor = t > this.throwTick ? Math.max(0.0F, 1.0F - (t - this.throwTick) / 4.0F) : 1.0F;
        float energy = this.grip * anchor * this.fade;
        if (energy <= 0.02F) {
            return;
        }
        float r = (float) Math.max(0.6, this.targetBox.getSize() * 0.52);
        Vec3 held = this.targetCenter.add(0, rise(t), 0);
        // The catch itself: a collar of strain around the target's middle,
        // deep orange fading to amber, with a ring facing the camera.
        FxGeometry.sphereBand(buffer, cam, held, UP, r, -0.42F, 0.42F, 2, 14,
                AURA_DEEP, AMBER, 0.24F * energy, 0.40F * energy);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, held, r * 1.18F,
                (float) (bulk() * 0.06), AMBER, 0.45F * energy, 26);
        // Four shards pointing in at the target, kept above its feet.
        double floor = this.targetBox.minY + rise(t) + 0.10;
        for (int i = 0; i < 4; i++) {
            double a = (Math.PI / 2.0) * i + t * 0.04;
            Vec3 out = lateral().scale(Math.cos(a)).add(this.dir.scale(Math.sin(a)));
            Vec3 base = held.add(out.scale(r * 1.25));
            Vec3 tip = held.add(out.scale(r * 0.72));
            base = new Vec3(base.x, Math.max(floor, base.y), base.z);
            tip = new Vec3(tip.x, Math.max(floor, tip.y), tip.z);
            FxGeometry.shard(buffer, cam, base, tip, (float) (bulk() * 0.07),
                    AURA, STRAIN, 0.55F * energy);
        }
    }

    private void drawHaul(VertexConsumer buffer, Vec3 cam, float t) {
        // A column from the ground up to the lifted target, fading with the haul.
        double up = rise(t);
        if (up <= 0.05) {
            return;
        }
        Vec3 feet = ground();
        float wide = (float) this.targetBox.getXsize();
        FxGeometry.cylinder(buffer, cam, feet, feet.add(0, up, 0),
                wide * 0.5F, Math.max(0.15F, wide * 0.15F), 12,
                AURA_DEEP, AMBER, 0.35F * this.haul * this.fade, 0.18F * this.haul * this.fade);
    }

    private void drawFooting(VertexConsumer buffer, Vec3 cam, float t) {
        // Glowing cracks grown out from the footing, fading once the throw starts.
        Vec3 at = footing();
        double y = footingY() + 0.05;
        for (Seam s : this.seams) {
            float open = ease((t - s.born) / (float) SEAM_OPEN);
            if (open <= 0.02F) {
                continue;
            }
            // The glowing cracks fade out over the 6 ticks after the throw.
            float live = Math.max(0.0F, 1.0F - Math.max(0.0F, t - this.throwTick) / 6.0F);
            float a = 0.55F * open * live * this.fade;
            if (a <= 0.02F) {
                continue;
            }
            Vec3 in = new Vec3(at.x + s.off.x, y, at.z + s.off.z);
            Vec3 out = in.add(Math.cos(s.angle) * s.len * open, 0, Math.sin(s.angle) * s.len * open);
            FxGeometry.cylinder(buffer, cam, in, out, (float) s.wide, (float) (s.wide * 0.2), 4,
                    AMBER, AURA_DEEP, a, 0.0F);
        }
    }

    private void drawSlam(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // The impact ring spreading from the crater; the crater itself is
        // drawn in renderDark.
        float k = 1.0F - this.shock;
        // The ring is kept at least 0.12 above the crater rim, even if the impact point sits
        // lower.
        Vec3 at = new Vec3(this.impactPoint.x, Math.max(this.craterY + 0.12, this.impactPoint.y), this.impactPoint.z);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                (float) (bulk() * (0.8 + k * 2.6)), (float) (bulk() * 0.15),
                AURA, 0.55F * this.shock * this.fade, 28);
    }

    private void drawCost(VertexConsumer buffer, Vec3 cam, float t) {
        // Nothing is drawn before the first ring or after the move ends. Each ring is visible only
        // during its own 8-tick life.
        if (t < this.costRings[0] || t > this.moveEnd) {
            return;
        }
        for (int i = 0; i < this.costRings.length; i++) {
            float life = (t - this.costRings[i]) / (float) COST_RING_LIFE;
            if (life < 0.0F || life > 1.0F) {
                continue;
            }
            float e = ease(life);
            Vec3 hand = handOf(i);
            double top = hand.y + bulk() * 0.45;
            // The ring sinks from 0.45 * bulk above the hand down to the hand, easing to a stop.
            double y = top - (top - hand.y) * e;
            float r = (float) (bulk() * (0.50 - 0.30 * e));
            float a = (1.0F - life) * this.fade;
            FxGeometry.ring(buffer, cam, hand.x, y, hand.z, r, (float) (bulk() * 0.13),
                    i == 0 ? AMBER : AURA, 0.60F * a, 26);
            FxGeometry.ring(buffer, cam, hand.x, y + 0.06, hand.z, r * 0.72F,
                    (float) (bulk() * 0.07), STRAIN, 0.35F * a, 20);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 foot = footing();
        double footY = footingY();
        // The cracks, drawn dark in the dirt.
        for (Seam s : this.seams) {
            float open = ease((t - s.born) / (float) SEAM_OPEN);
            if (open <= 0.02F) {
                continue;
            }
            // The dark cracks outlast the glow, fading over 14 ticks from the start of the cost
            // phase.
            float live = Math.max(0.0F, 1.0F - Math.max(0.0F, t - this.costStart) / 14.0F);
            float a = 0.80F * open * live * this.fade;
            if (a <= 0.02F) {
                continue;
            }
            Vec3 in = new Vec3(foot.x + s.off.x, footY + 0.03, foot.z + s.off.z);
            Vec3 tip = in.add(Math.cos(s.angle) * s.len * open, 0, Math.sin(s.angle) * s.len * open);
            Vec3 across = new Vec3(-Math.sin(s.angle), 0, Math.cos(s.angle)).scale(s.wide);
            // The last two corners coincide at the tip, so this quad draws a triangle that fades
            // from shadow at the root to nothing at the tip.
            FxGeometry.quadShaded(fog, cam, in.subtract(across).x, in.y, in.subtract(across).z, SOIL_DARK, a,
                             in.add(across).x, in.y, in.add(across).z, SOIL_DARK, a,
                             tip.x, tip.y, tip.z, SOIL, 0.0F,
                             tip.x, tip.y, tip.z, SOIL, 0.0F);
        }
        for (Slab p : this.slabs) {
            float life = (t - p.born) / (float) p.life;
            if (life < 0.0F || life >= 1.0F) {
                continue;
            }
            double arc = Math.sin(Math.min(1.0F, life) * Math.PI) * p.flight;
            Vec3 at = new Vec3(foot.x + p.off.x, footY, foot.z + p.off.z)
                    .add(p.lean.scale(arc)).add(0, p.thick, 0);
            // Keeps the slab resting on the ground plane, never below it.
            if (at.y < footY + p.thick) {
                at = new Vec3(at.x, footY + p.thick, at.z);
            }
            // Slabs arc up and back down, spinning slowly and fading a little.
            FxGeometry.boulder(fog, cam, at, p.half, p.thick, p.half * 0.85F, 0.32F, p.seed,
                    p.yaw + life * 1.2, SOIL, SOIL_DARK, 0.92F * (1.0F - life * 0.35F) * this.fade);
        }
        if (this.haul > 0.02F) {
            drawShadow(fog, cam, t);
        }
        if (this.landed) {
            drawWreck(fog, cam, t);
        }
    }

    private void drawShadow(VertexConsumer fog, Vec3 cam, float t) {
        // The lifted target's shadow on the ground beneath it.
        double up = rise(t);
        if (up <= 0.05) {
            return;
        }
        float near = (float) Math.min(1.0, up / Math.max(0.2, bulk() * 0.8));
        Vec3 feet = ground();
        float wide = (float) this.targetBox.getXsize();
        // The shadow shrinks from 0.7 * width toward 0.35 and darkens as the target rises. It
        // reaches its tightest at a lift of 0.8 * bulk.
        float r = wide * 0.7F - (wide * 0.7F - 0.35F) * near;
        FxGeometry.disc(fog, cam, new Vec3(feet.x, feet.y + 0.02, feet.z), UP, r, 20,
                SOIL_DARK, SOIL_DARK, (0.55F + 0.30F * near) * this.fade, (0.35F + 0.25F * near) * this.fade);
        FxGeometry.ring(fog, cam, feet.x, feet.y + 0.03, feet.z, wide * 0.6F, 0.20F,
                SOIL, 0.70F * near * this.fade, 24);
    }

    private void drawWreck(VertexConsumer fog, Vec3 cam, float t) {
        // The lasting crater: a dark bowl of soil with ploughed walls showing
        // the direction of the throw.
        float settle = Math.min(1.0F, Math.max(0.0F, (t - this.slamTick) / 3.0F));
        float a = 0.90F * settle * this.wreck * this.fade;
        if (a <= 0.02F) {
            return;
        }
        float open = Math.min(1.0F, Math.max(0.0F, (t - this.slamTick) / 6.0F));
        float hx = (float) (bulk() * 1.10);
        // Crater bowl, sitting just below the rim.
        FxGeometry.boulder(fog, cam, new Vec3(this.anvil.x, this.craterY - 0.10, this.anvil.z),
                hx, 0.18F, hx, 0.50F, this.wreckSeed, Math.atan2(flat().z, flat().x),
                SOIL_DARK, SOIL_DARK, a);
        // Two rows of walls ploughed along the throw axis, one on each side.
        double step = bulk() * 0.55;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 start = this.anvil.add(lateral().scale(bulk() * 0.35 * side));
            for (int i = 0; i < PLOUGH_SEGMENTS; i++) {
                double k0 = i * step * open;
                double k1 = (i + 1) * step * open;
                Vec3 p0 = new Vec3(start.x, this.craterY, start.z).add(flat().scale(k0));
                Vec3 p1 = new Vec3(start.x, this.craterY, start.z).add(flat().scale(k1));
                // Wall height tapers linearly from 0.8 * bulk at the crater down to 0.15 at the
                // last segment.
                float h = (float) (bulk() * 0.80) - ((float) (bulk() * 0.80) - 0.15F)
                        * (i / (float) (PLOUGH_SEGMENTS - 1));
                FxGeometry.wall(fog, cam, p0, p1, h * open, SOIL, SOIL_DARK, a, a * 0.45F);
            }
        }
    }
}
