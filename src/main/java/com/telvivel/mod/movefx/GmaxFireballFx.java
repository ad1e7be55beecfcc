package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * G-Max fireball: a ball of fire gathers at the feet, is kicked toward the target, bounces once
 * mid-way, then detonates into a blast and a rising column. Burning shards are thrown out and keep
 * smouldering on the ground until the ember field dies out.
 */
final class GmaxFireballFx extends AbstractMoveFx {

    private static final int WHITE_HOT  = 0xFFFFF7DE;
    private static final int GOLD       = 0xFFFFC945;
    private static final int ORANGE     = 0xFFFF7512;
    private static final int RED        = 0xFFD62808;
    private static final int EMBER      = 0xFF7A1204;
    private static final int SOOT       = 0xFF1F1A16;
    private static final int SOOT_PALE  = 0xFF463C34;
    private static final int CHAR       = 0xFF120D0A;

    /** Tick of the kick that launches the ball. */
    private static final int KICK_TICK = 14;
    /** Last tick of the brace after the launch. */
    private static final int LAUNCH_END = 18;
    /** How long the ground ring after the kick lasts. */
    private static final int FOOT_RING_TICKS = 14;
    /** Latest tick of the single mid-flight bounce. */
    private static final int BOUNCE_TICK = 24;
    private static final int SPLASH_TICKS = 16;
    /** Latest detonation tick. */
    private static final int DETONATE = 30;
    private static final int BLAST_TICKS = 10;
    private static final int COLUMN_TICKS = 14;
    /** Latest tick the ember field keeps smouldering. */
    private static final int EMBER_END = 76;

    /** Bands and sides of the ball shells. */
    private static final int BALL_RINGS = 3;
    private static final int BALL_SIDES = 10;
    private static final int CORONA_LICKS = 8;
    private static final int TAIL_LICKS = 3;
    private static final int TRAIL_POINTS = 13;

    private static final int SHARDS = 26;
    /** Per-tick downward pull on flying shards. */
    private static final float SHARD_GRAVITY = 0.032f;
    private static final int BLAST_SPHERE_RINGS = 3;
    private static final int BLAST_SPHERE_SIDES = 12;
    private static final int EMBER_LICKS = 10;
    /** Every Nth tick a random shard flashes. */
    private static final int SHARD_FLASH_SPACING = 8;
    private static final int SHARD_FLASH_TICKS = 6;

    /** One burning chunk thrown out by the detonation. */
    private static final class Shard {
        Vec3 pos, prev, vel, axis;
        float length, width, pulse;
        boolean resting;
        int flashAt = -1;
    }

    private final Deque<Vec3> trail = new ArrayDeque<>();
    private final List<Shard> shards = new ArrayList<>();
    /** Horizontal direction from the source toward the target. */
    private final Vec3 aimFlat;
    /** Ground level under the target. */
    private final double groundY;
    private final double bodyW, bodyH;

    private final int bounceTick, detonate, emberEnd;
    private final int endTick;

    /** Where the ball gathers: just ahead of the source along the aim. */
    private Vec3 footSpot;
    /** Where the ball touches down mid-flight. */
    private Vec3 bouncePoint;
    private int bounceAt = -1;
    private float kickFlash;
    private boolean kicked, bounced, detonated;

    GmaxFireballFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        this.aimFlat = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());

        // Start the ball just ahead of the source's feet.
        this.footSpot = feet.add(aimFlat.scale(bodyW * 0.7)).add(0, ballRadius(1), 0);
        this.endTick = duration;
        // Detonation tick is clamped to [22, 30] and kept 12 ticks before the end when the
        // duration allows; e.g. duration 60 gives 30, duration 40 gives 28, and any duration under
        // 34 still gives 22, so a short effect can detonate after duration - 12.
        this.detonate = Math.max(22, Math.min(DETONATE, duration - 12));
        // Bounce lands at most 6 ticks before detonation but never before LAUNCH_END - 1 (17);
        // e.g. detonate 30 gives 24, detonate 22 gives 17. Staying above KICK_TICK keeps the run
        // segment in ballAt from dividing by zero.
        this.bounceTick = Math.max(LAUNCH_END - 1, Math.min(BOUNCE_TICK, detonate - 6));
        // Ember field ends at most 4 ticks before the end but always at least 6 ticks after
        // detonation; e.g. duration 60 with detonate 30 gives 56, duration 100 gives the cap of
        // 76.
        this.emberEnd = Math.max(detonate + 6, Math.min(EMBER_END, duration - 4));
    }

    /** The ball grows until the kick, then keeps its full size. */
    private float ballRadius(float t) {
        // Radius grows linearly with t up to KICK_TICK, floored at 15% so the ball is visible from
        // tick 0; e.g. with bodyW 1 it is 0.1125 at t=0, 0.375 at t=7 and 0.75 from t=14 on.
        return (float) (bodyW * 0.75 * Math.min(1, Math.max(0.15, t / (double) KICK_TICK)));
    }

    /** Where the ball touches down: a little past halfway from the foot spot to the impact. */
    private Vec3 bounceSpot() {
        Vec3 from = new Vec3(footSpot.x, groundY, footSpot.z);
        Vec3 to = new Vec3(impactPoint.x, groundY, impactPoint.z);
        // Lift of 0.95 times the full radius puts the ball's centre just under one radius above
        // the ground, so it touches down. The spot depends on footSpot, so before the kick it
        // moves as footSpot follows the source.
        return from.lerp(to, 0.55).add(0, ballRadius(KICK_TICK) * 0.95, 0);
    }

    /**
     * Height during the run: 1.15 radii above the ground, dipping to 0.95 radii within 3 ticks of
     * bounceTick so the ball visibly squashes into the bounce.
     */
    private double carryY(float t) {
        float r = ballRadius(t);
        double dip = Math.max(0, 1 - Math.abs(t - bounceTick) / 3.0);
        return groundY + r * (1.15 - 0.20 * dip);
    }

    /** Ball position at time t: coiling at the foot spot, running to the bounce, then hopping onto the impact. */
    private Vec3 ballAt(float t) {
        if (t <= KICK_TICK) {
            double coil = Math.sin(t * 0.7) * ballRadius(t) * 0.08;
            return footSpot.add(0, coil, 0);
        }
        // Before the kick bouncePoint is still null, so the spot is recomputed; after the kick the
        // latched point keeps the path fixed even if the source moves.
        Vec3 skip = bouncePoint != null ? bouncePoint : bounceSpot();
        if (t <= bounceTick) {
            float u = (t - KICK_TICK) / (float) (bounceTick - KICK_TICK);
            Vec3 run = footSpot.lerp(skip, u);
            return new Vec3(run.x, carryY(t), run.z);
        }
        // Clamped to 1 so render times past detonate hold the ball at the impact point instead of
        // overshooting it.
        float u = Math.min(1, (t - bounceTick) / (float) (detonate - bounceTick));
        // A single sine arch from the bounce to the impact that peaks at 0.95 radii and returns to
        // zero at both ends.
        double hop = Math.sin(u * Math.PI) * ballRadius(t) * 0.95;
        return skip.lerp(impactPoint, u).add(0, hop, 0);
    }

    /** Direction of travel, sampled from the path around t. */
    private Vec3 ballHeading(float t) {
        // The back sample never goes before KICK_TICK, where the path is just the coil at the foot
        // spot; a zero-length difference falls back to the aim.
        Vec3 a = ballAt(Math.max(KICK_TICK, t - 0.6f));
        Vec3 b = ballAt(t + 0.6f);
        Vec3 d = b.subtract(a);
        return d.lengthSqr() < 1e-6 ? aimFlat : d.normalize();
    }

    private static Vec3 perp(Vec3 axis) {
        // Picks a reference axis that is not near-parallel to the one given, so the cross product
        // never degenerates; any result shorter than 1e-9 falls back to +X.
        Vec3 ref = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p = axis.cross(ref);
        return p.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : p.normalize();
    }

    @Override
    protected void onTick() {
        // Decays the kick flash by 16% per tick; the disc in renderFootRing stops drawing once it
        // falls below 0.03.
        kickFlash *= 0.84f;

        if (age == 1) {
            sound(footSpot, SoundEvents.FIRECHARGE_USE, 1.0f, 0.55f);
            sound(footSpot, SoundEvents.BLAZE_SHOOT, 0.9f, 0.6f);
            sound(footSpot, SoundEvents.FIRE_AMBIENT, 0.9f, 0.5f);
        }

        // GATHER: the ball charges up at the foot spot before the kick.
        if (age <= KICK_TICK) {
            gatherSelf(0.9f);

            // Keep the ball resting on the ground as it grows.
            footSpot = new Vec3(source.x, groundY, source.z).add(aimFlat.scale(bodyW * 0.7))
                    .add(0, ballRadius(age), 0);
            float f = age / (float) KICK_TICK;
            if (age % 3 == 0) sound(footSpot, SoundEvents.FIRE_AMBIENT, 0.8f, 0.5f + f * 0.4f);
            if (age % 5 == 2) sound(footSpot, SoundEvents.CAMPFIRE_CRACKLE, 0.9f, 0.6f + f * 0.4f);

            // Embers drawn inward toward the ball.
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Embers spawn 1.6 radii out and close in as charge f rises, and their inward
                // speed grows with f, so they converge on the ball near the kick.
                mote(footSpot.add(out.scale(ballRadius(age) * (1.6 - f)))
                                .add(0, rnd.nextDouble() * 0.4, 0),
                        out.scale(-0.10 * f).add(0, 0.06, 0), 10 + rnd.nextInt(8), 0.08f,
                        rnd.nextBoolean() ? GOLD : ORANGE, RED, -0.003f, 0.95f);
            }
            // Smoke rising under it.
            if (age % 2 == 0) {
                puff(footSpot.add(jitter(0.5)), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                        24 + rnd.nextInt(10), 0.40f, 0.05f, SOOT, 0.26f);
            }
        }

        // THE KICK: the ball is launched and sparks are thrown up around the foot spot.
        if (age == KICK_TICK && !kicked) {
            kicked = true;
            kickFlash = 1;
            // Latches the touchdown point using the final foot spot, so the bounce, splash and
            // scorch all use one fixed position.
            bouncePoint = bounceSpot();
            thrustSelf(0);
            stompSelf(0);
            sound(footSpot, net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.50f);
            sound(footSpot, SoundEvents.FIRECHARGE_USE, 1.0f, 0.35f);
            sound(footSpot, SoundEvents.BREEZE_SHOOT, 0.9f, 0.45f);
            traumaNear(0.35f, 32);
            // Sparks thrown outward from the foot spot.
            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(new Vec3(footSpot.x, groundY + 0.15, footSpot.z).add(out.scale(bodyW * 0.4)),
                        out.scale(0.25 + rnd.nextDouble() * 0.30).add(0, 0.12 + rnd.nextDouble() * 0.16, 0),
                        16 + rnd.nextInt(12), 0.10f, rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD, ORANGE,
                        0.02f, 0.96f);
            }
        }

        // Brace briefly after the launch.
        if (age > KICK_TICK && age <= LAUNCH_END) braceSelf(0.8f);

        // TRAJECTORY: record the trail and shed embers and smoke behind the ball.
        if (age > KICK_TICK && age < detonate) {
            Vec3 at = ballAt(age);
            trail.addFirst(at);
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
            if (age % 2 == 0) sound(at, SoundEvents.FIRE_AMBIENT, 0.8f, 0.6f + rnd.nextFloat() * 0.2f);
            if (age % 4 == 1) sound(at, SoundEvents.BLAZE_SHOOT, 0.6f, 0.65f);
            Vec3 back = ballHeading(age).scale(-1);
            for (int i = 0; i < 4; i++) {
                mote(at.add(jitter(ballRadius(age) * 0.7)),
                        back.scale(0.12 + rnd.nextDouble() * 0.12).add(jitter(0.05)),
                        12 + rnd.nextInt(8), 0.09f, rnd.nextBoolean() ? GOLD : ORANGE,
                        RED, 0.005f, 0.96f);
            }
            puff(at.add(back.scale(ballRadius(age))).add(jitter(0.3)),
                    back.scale(0.05).add(0, 0.04, 0), 26 + rnd.nextInt(12), 0.45f, 0.06f, SOOT, 0.3f);
        }

        // THE BOUNCE: a splash of sparks and smoke where it touches down.
        if (age == bounceTick && !bounced) {
            bounced = true;
            bounceAt = age;
            // Uses the latched bouncePoint from the kick. This is reached only if the kick has
            // already run, because bounceTick is at least 17.
            Vec3 at = new Vec3(bouncePoint.x, groundY + 0.05, bouncePoint.z);
            sound(at, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.9f);
            sound(at, SoundEvents.LAVA_POP, 0.9f, 0.5f);
            sound(at, SoundEvents.STONE_BREAK, 0.8f, 0.45f);
            traumaNear(0.30f, 30);
            for (int i = 0; i < 30; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Splash directions are half a random ring plus half the aim, so sparks spray
                // forward in the direction of travel.
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.6).add(aimFlat.scale(0.6));
                mote(at.add(0, 0.2, 0), out.scale(0.2 + rnd.nextDouble() * 0.4)
                                .add(0, 0.18 + rnd.nextDouble() * 0.2, 0),
                        18 + rnd.nextInt(12), 0.10f, rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD, RED, 0.03f, 0.96f);
            }
            for (int i = 0; i < 8; i++) {
                puff(at.add(jitter(0.6)).add(0, 0.3, 0), new Vec3(0, 0.09, 0).add(jitter(0.05)),
                        30 + rnd.nextInt(14), 0.5f, 0.07f, SOOT, 0.34f);
            }
        }

        // DETONATION: knock the target down, scatter the shards and throw sparks and smoke.
        if (age == detonate && !detonated) {
            detonated = true;
            // The trail is cleared at the same moment the ball stops rendering, so no stale ribbon
            // is left over.
            trail.clear();
            strikeTarget(1.6f, React.KNOCKDOWN);
            traumaNear(0.85f, 44);
            sound(impactPoint, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.4f);
            sound(impactPoint, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.75f);
            sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 0.3f);
            sound(impactPoint, SoundEvents.RAVAGER_ROAR, 0.8f, 0.4f);
            spawnShards();
            for (int i = 0; i < 50; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
                mote(impactPoint, out.scale(0.30 + rnd.nextDouble() * 0.50)
                                .add(0, 0.14, 0),
                        18 + rnd.nextInt(14), 0.11f, rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD, RED,
                        0.025f, 0.96f);
            }
            for (int i = 0; i < 16; i++) {
                puff(impactPoint.add(jitter(0.8)), new Vec3(0, 0.11, 0).add(jitter(0.06)),
                        36 + rnd.nextInt(18), 0.6f, 0.08f, FxGeometry.lerpColor(SOOT, SOOT_PALE, rnd.nextFloat()), 0.4f);
            }
        }

        // Runs every tick; the shard list stays empty until detonation, so this does nothing
        // before it.
        advanceShards();

        // EMBER FIELD: shards flash, spark and smoke until the field dies out.
        if (detonated && age < emberEnd) {
            // Every SHARD_FLASH_SPACING ticks one random shard is flashed. The isEmpty guards keep
            // nextInt from getting a bound of zero.
            if (age % SHARD_FLASH_SPACING == 0 && !shards.isEmpty()) {
                Shard s = shards.get(rnd.nextInt(shards.size()));
                s.flashAt = age;
                sound(s.pos, SoundEvents.LAVA_POP, 0.9f, 0.55f + rnd.nextFloat() * 0.4f);
                sound(s.pos, SoundEvents.CAMPFIRE_CRACKLE, 0.7f, 0.7f + rnd.nextFloat() * 0.3f);
            }
            if (age % 4 == 0 && !shards.isEmpty()) {
                Shard s = shards.get(rnd.nextInt(shards.size()));
                mote(s.pos.add(0, s.length * 0.4, 0), new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0)
                                .add(jitter(0.02)), 18 + rnd.nextInt(12), 0.06f, ORANGE, RED, -0.002f, 0.96f);
            }
            if (age % 3 == 0 && !shards.isEmpty()) {
                Shard s = shards.get(rnd.nextInt(shards.size()));
                puff(s.pos.add(0, 0.4, 0), new Vec3(0, 0.06, 0).add(jitter(0.04)),
                        34 + rnd.nextInt(16), 0.45f, 0.06f, SOOT, 0.26f);
            }
            if (age % 9 == 0) sound(impactPoint, SoundEvents.CAMPFIRE_CRACKLE, 0.8f, 0.6f + rnd.nextFloat() * 0.4f);
            if (age % 14 == 0) sound(ground(), SoundEvents.LAVA_POP, 0.6f, 0.6f + rnd.nextFloat() * 0.3f);
        }

        // Equality with emberEnd makes the extinguish sound play once, on the tick after the last
        // ember-field tick.
        if (age == emberEnd) {
            sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.7f);
        }
    }

    private void spawnShards() {
        // Thrown from the impact point at varied angles and speeds.
        float r = ballRadius(detonate);
        for (int i = 0; i < SHARDS; i++) {
            Shard s = new Shard();
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
            // Shards start 0.6 ball radii out from the impact in their own direction, so they do
            // not all overlap at one point.
            s.pos = impactPoint.add(out.scale(r * 0.6));
            s.prev = s.pos;
            // Every shard gets an upward speed of at least 0.22 so that it arcs before gravity
            // brings it down.
            s.vel = out.scale(0.30 + rnd.nextDouble() * 0.45).add(0, 0.22 + rnd.nextDouble() * 0.26, 0);
            s.axis = out;
            // Shard length is 35–80% of the detonation radius, and width is fixed at 28% of the
            // length.
            s.length = r * (0.35f + rnd.nextFloat() * 0.45f);
            s.width = s.length * 0.28f;
            s.pulse = rnd.nextFloat() * 6.2f;
            shards.add(s);
        }
    }

    private void advanceShards() {
        for (Shard s : shards) {
            if (s.resting) continue;
            s.prev = s.pos;
            // Gravity is applied before drag, so the fall speed approaches the limit where drag
            // balances gravity.
            s.vel = s.vel.subtract(0, SHARD_GRAVITY, 0).scale(0.97);
            s.pos = s.pos.add(s.vel);
            // The shard points along its velocity while flying.
            Vec3 along = s.vel.lengthSqr() < 1e-6 ? s.axis : s.vel.normalize();
            s.axis = along;
            // Landing clamps the shard to one width above the ground and freezes it. Resting
            // shards are skipped from then on, so each shard lands and puffs only once.
            if (s.pos.y <= groundY + s.width) {
                s.pos = new Vec3(s.pos.x, groundY + s.width, s.pos.z);
                s.resting = true;
                Vec3 flat = new Vec3(along.x, 0, along.z);
                // A resting shard lies flat along its last horizontal heading, or along the aim if
                // it fell straight down.
                s.axis = flat.lengthSqr() < 1e-6 ? aimFlat : flat.normalize();
                puff(s.pos.add(0, 0.2, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)),
                        24 + rnd.nextInt(10), 0.35f, 0.05f, SOOT, 0.28f);
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderFootRing(buffer, cam, t);
        // The ball and corkscrew stop drawing at detonation; the other layers gate themselves on
        // their own flags.
        if (!detonated) {
            renderBall(buffer, cam, camLeft, camUp, t);
            renderCorkscrew(buffer, cam, camLeft, camUp, t);
        }
        renderSplash(buffer, cam, camLeft, camUp, t);
        renderBlast(buffer, cam, camLeft, camUp, t);
        renderEmberField(buffer, cam, camLeft, camUp, t);
        renderShards(buffer, cam, camLeft, camUp, t);
    }

    /** The ground left burning: a glowing disc and ring with flame licks around it, fading out at the
     *  end of the effect. */
    private void renderEmberField(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!detonated) return;
        // Fades the whole field out over the last 10 ticks of the effect, after fading in over the
        // 6 ticks after detonation.
        float out = Math.min(1, Math.max(0, (endTick - t) / 10.0f));
        float a = Math.min(1, (t - detonate) / 6.0f) * out * fade;
        if (a <= 0.02f) return;
        Vec3 at = new Vec3(ground().x, groundY + 0.05, ground().z);
        float r = (float) (bodyW * 1.6);
        FxGeometry.disc(buffer, cam, at, new Vec3(0, 1, 0), r, 16, ORANGE, EMBER, 0.45f * a, 0.06f * a);
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.03, at.z, r * 0.95f, 0.5f, GOLD, 0.45f * a, 24);
        for (int i = 0; i < EMBER_LICKS; i++) {
            double ang = i * (Math.PI * 2 / EMBER_LICKS) + t * 0.04;
            Vec3 on = MoveFxDraw.onFlatRing(at, r * 0.85f, ang);
            Vec3 o = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                    (float) (bodyH * (0.35 + 0.15 * Math.sin(t * 0.25 + i))), 0.35f,
                    (float) (o.x * bodyW * 0.4), (float) (o.z * bodyW * 0.4),
                    EMBER, RED, GOLD, 0.85f * a, t * 0.5f + i * 1.7f, 6);
        }
    }

    /** Rings spreading from the foot spot after the kick, with a brief flash disc. */
    private void renderFootRing(VertexConsumer buffer, Vec3 cam, float t) {
        if (!kicked) return;
        // The ring runs from the kick for FOOT_RING_TICKS; k at or outside 0..1 means it has not
        // started or is finished.
        float k = (t - KICK_TICK) / (float) FOOT_RING_TICKS;
        if (k <= 0 || k >= 1) return;
        float a = (1 - k) * fade;
        float r = (float) (bodyW * (0.4 + k * 4.5));
        FxGeometry.ring(buffer, cam, footSpot.x, groundY + 0.06, footSpot.z, r, 0.8f, ORANGE, 0.65f * a, 36);
        FxGeometry.ring(buffer, cam, footSpot.x, groundY + 0.08, footSpot.z, r * 0.7f, 0.35f, GOLD, 0.50f * a, 28);
        if (kickFlash > 0.03f) {
            FxGeometry.disc(buffer, cam, new Vec3(footSpot.x, groundY + 0.04, footSpot.z), new Vec3(0, 1, 0),
                    (float) (bodyW * 1.2 * kickFlash), 14, WHITE_HOT, ORANGE, 0.50f * kickFlash * fade, 0);
        }
    }

    /** The ball: three nested shells, a corona of flame tongues, and a trailing flame once it is
     *  moving. */
    private void renderBall(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float r = ballRadius(t);
        Vec3 at = ballAt(t);
        Vec3 axis = new Vec3(0, 1, 0);

        // Three nested shells: dark outer glow, orange body, white-hot core.
        FxGeometry.sphereBand(buffer, cam, at, axis, r * 1.45f, -1.5707964f, 1.5707964f,
                BALL_RINGS, BALL_SIDES, EMBER, RED, 0.24f * fade, 0.30f * fade);
        FxGeometry.sphereBand(buffer, cam, at, axis, r, -1.5707964f, 1.5707964f,
                BALL_RINGS, BALL_SIDES, ORANGE, GOLD, 0.62f * fade, 0.70f * fade);
        FxGeometry.sphereBand(buffer, cam, at, axis, r * 0.55f, -1.5707964f, 1.5707964f,
                BALL_RINGS - 1, BALL_SIDES - 2, WHITE_HOT, WHITE_HOT, 0.92f * fade, 0.92f * fade);

        // Corona: flame tongues pointing off the surface, kept above the ground.
        for (int i = 0; i < CORONA_LICKS; i++) {
            double a = i * (Math.PI * 2 / CORONA_LICKS) + t * 0.18;
            double tilt = Math.sin(i * 1.9 + t * 0.12) * 0.7;
            Vec3 out = new Vec3(Math.cos(a), tilt, Math.sin(a)).normalize();
            Vec3 on = at.add(out.scale(r * 0.92));
            float want = r * (0.9f + 0.5f * (float) Math.abs(Math.sin(t * 0.3 + i)));
            // Tongue length is capped by the height above ground minus 0.2, with a minimum of 0.3,
            // so the lower tongues do not poke through the ground.
            float len = (float) Math.min(want, Math.max(0.3, on.y - groundY - 0.2));
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, out,
                    len, r * 0.22f, RED, WHITE_HOT, 0.80f * fade, t * 0.6f + i * 1.3f);
        }

        // Trailing flame once it is moving (after the kick): tongues peeling off the back.
        if (t > KICK_TICK) {
            Vec3 back = ballHeading(t).scale(-1);
            Vec3 side = perp(back);
            Vec3 other = side.cross(back);
            for (int i = 0; i < TAIL_LICKS; i++) {
                double a = i * (Math.PI * 2 / TAIL_LICKS) + t * 0.3;
                // The tail tongues sit on a circle around the heading axis, built from two axes
                // that are perpendicular to it and to each other.
                Vec3 off = side.scale(Math.cos(a) * r * 0.55).add(other.scale(Math.sin(a) * r * 0.55));
                Vec3 from = at.add(off).add(back.scale(r * 0.5));
                FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, from.x, from.y, from.z,
                        back.add(off.scale(0.25)).normalize(),
                        r * 5.5f, r * 0.40f, RED, GOLD, 0.80f * fade, t * 0.7f + i * 2.1f);
            }
        }
    }

    /** Two ribbons of fire spiralling around the trail in antiphase. */
    private void renderCorkscrew(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A ribbon needs at least three points to show a spiral; shorter trails draw nothing.
        if (trail.size() < 3) return;
        float r = ballRadius(t);
        int n = trail.size();
        Vec3[] a = new Vec3[n], b = new Vec3[n];
        int i = 0;
        Vec3 prev = null;
        for (Vec3 p : trail) {
            // The newest point uses the ball's heading, and the older ones use the direction
            // toward the point recorded after them.
            Vec3 axis = prev == null ? ballHeading(t) : prev.subtract(p);
            axis = axis.lengthSqr() < 1e-6 ? aimFlat : axis.normalize();
            Vec3 s = perp(axis);
            Vec3 o = s.cross(axis);
            double ang = i * 0.95 + t * 0.4;
            // The spiral radius tapers from 0.85 radii at the ball to about 0.45 at the oldest
            // point.
            double rad = r * 0.85 * (1 - (i / (double) n) * 0.55);
            Vec3 off = s.scale(Math.cos(ang) * rad).add(o.scale(Math.sin(ang) * rad));
            a[i] = p.add(off);
            // Ribbon b is the mirror of a, which puts the two strands in antiphase.
            b[i] = p.subtract(off);
            prev = p;
            i++;
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, a, r * 0.42f, 0.02f, WHITE_HOT, RED, 0.75f * fade, 0f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, b, r * 0.42f, 0.02f, GOLD, RED, 0.75f * fade, 0f);
    }

    /** The splash where the ball bounced: a lingering glow, expanding rings and flame licks. */
    private void renderSplash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (bounceAt < 0) return;
        float k = (t - bounceAt) / (float) SPLASH_TICKS;
        if (k <= 0) return;
        Vec3 at = new Vec3(bouncePoint.x, groundY + 0.05, bouncePoint.z);
        // The glow fades linearly from the bounce to the end of the effect; bounceAt equals
        // bounceTick, so linger reaches zero at endTick.
        float linger = Math.max(0, 1 - (t - bounceAt) / (float) (endTick - bounceTick));
        FxGeometry.disc(buffer, cam, at, new Vec3(0, 1, 0), (float) (bodyW * 1.1 * Math.min(1, k * 2)),
                14, ORANGE, EMBER, 0.50f * linger * fade, 0.06f * linger * fade);
        if (k < 1) {
            float a = (1 - k) * fade;
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.03, at.z, (float) (bodyW * (0.5 + k * 3.0)),
                    0.6f, GOLD, 0.70f * a, 32);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at.add(0, 0.6, 0),
                    (float) (bodyW * (0.4 + k * 2.0)), 0.25f, WHITE_HOT, 0.45f * a, 24);
        }
        for (int i = 0; i < 5; i++) {
            double ang = i * (Math.PI * 2 / 5) + t * 0.1;
            Vec3 on = MoveFxDraw.onFlatRing(at, (float) (bodyW * 0.8), ang);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.flameLick(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                    (float) (bodyH * 0.35 * linger), 0.30f, (float) (out.x * 0.5), (float) (out.z * 0.5),
                    EMBER, RED, GOLD, 0.80f * linger * fade, t * 0.5f + i * 1.6f, 6);
        }
    }

    /** The detonation: an expanding fireball with rings racing out, then a rising column of fire. */
    private void renderBlast(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!detonated) return;
        float k = (t - detonate) / (float) BLAST_TICKS;
        // The blast: a fat sphere core and camera rings racing out.
        if (k >= 0 && k <= 1) {
            float grow = 0.25f + 0.75f * k;
            float a = (1 - k) * fade;
            FxGeometry.sphereBand(buffer, cam, impactPoint, new Vec3(0, 1, 0),
                    (float) (bodyW * 1.1) * grow, -1.5707964f, 1.5707964f,
                    BLAST_SPHERE_RINGS, BLAST_SPHERE_SIDES, RED, ORANGE, 0.45f * a, 0.50f * a);
            FxGeometry.sphereBand(buffer, cam, impactPoint, new Vec3(0, 1, 0),
                    (float) (bodyW * 0.65) * grow, -1.5707964f, 1.5707964f,
                    BLAST_SPHERE_RINGS - 1, BLAST_SPHERE_SIDES - 2, GOLD, WHITE_HOT, 0.70f * a, 0.85f * a);
            for (int i = 0; i < 3; i++) {
                float rr = (float) (bodyW * (0.6 + i * 0.5) + k * bodyW * (5.0 - i * 1.2));
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, rr,
                        0.35f - i * 0.08f, i == 1 ? WHITE_HOT : ORANGE, 0.55f * a, 30);
            }
            // The shock sweeping out along the ground.
            FxGeometry.ring(buffer, cam, ground().x, groundY + 0.06, ground().z,
                    (float) (bodyW * 0.7 + k * bodyW * 6.0), 1.0f, ORANGE, 0.60f * a, 40);
        }
        // The column: rising, brightest mid-life.
        float col = (t - detonate) / (float) COLUMN_TICKS;
        if (col > 0 && col < 1) {
            float a = (float) Math.sin(col * Math.PI) * fade;
            Vec3 base = new Vec3(ground().x, groundY + 0.05, ground().z);
            Vec3 top = base.add(0, bodyH * (1.0 + col * 2.2), 0);
            FxGeometry.cylinder(buffer, cam, base, top, (float) (bodyW * 0.8), (float) (bodyW * 0.3),
                    12, RED, GOLD, 0.45f * a, 0.10f * a);
            FxGeometry.cylinder(buffer, cam, base, top, (float) (bodyW * 0.35), (float) (bodyW * 0.1),
                    10, GOLD, WHITE_HOT, 0.70f * a, 0.15f * a);
            for (int i = 0; i < 6; i++) {
                double ang = i * (Math.PI * 2 / 6) + t * 0.22;
                Vec3 on = MoveFxDraw.onFlatRing(base, (float) (bodyW * 0.6), ang);
                FxGeometry.flameLick(buffer, cam, camLeft, camUp, on.x, on.y, on.z,
                        (float) (bodyH * (1.0 + col * 1.4)), 0.42f, 0, 0,
                        RED, ORANGE, WHITE_HOT, 0.8f * a, t * 0.6f + i * 1.8f, 6);
            }
        }
    }

    /** Burning shards, interpolated while flying and pulsing once they rest. */
    private void renderShards(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The fraction of the current tick, clamped to 0..1, is used to interpolate flying shards
        // between their last two positions.
        float partial = Math.max(0, Math.min(1, t - age));
        for (Shard s : shards) {
            Vec3 at = s.resting ? s.pos : s.prev.lerp(s.pos, partial);
            // Resting shards pulse; flying ones glow steadily.
            float glow = s.resting ? 0.55f + 0.35f * (float) Math.abs(Math.sin(t * 0.12 + s.pulse)) : 0.95f;
            // A flashing shard turns white and swells for a moment, then settles back.
            float flash = s.flashAt < 0 ? 0 : Math.max(0, 1 - (t - s.flashAt) / (float) SHARD_FLASH_TICKS);
            Vec3 base = at.subtract(s.axis.scale(s.length * 0.5));
            Vec3 tip = at.add(s.axis.scale(s.length * 0.5));
            FxGeometry.shard(buffer, cam, base, tip, s.width * (1 + flash * 0.4f),
                    FxGeometry.lerpColor(RED, WHITE_HOT, flash), WHITE_HOT, Math.min(1, glow + flash) * fade);
            if (flash > 0.02f) {
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, 0.2f + 0.8f * (1 - flash), 0.12f,
                        WHITE_HOT, 0.70f * flash * fade, 16);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Scorch marks: one where the ball bounced and one under the detonation.
        if (bounceAt >= 0) {
            // The scorch marks grow to full size over 4 ticks at the bounce and 5 at the
            // detonation, then stay until the effect ends.
            float k = Math.min(1, (t - bounceAt) / 4.0f);
            FxGeometry.disc(fog, cam, new Vec3(bouncePoint.x, groundY + 0.02, bouncePoint.z),
                    new Vec3(0, 1, 0), (float) (bodyW * 1.4 * k), 14, CHAR, SOOT, 0.30f * fade, 0.08f * fade);
        }
        if (detonated) {
            float k = Math.min(1, (t - detonate) / 5.0f);
            FxGeometry.disc(fog, cam, new Vec3(ground().x, groundY + 0.02, ground().z),
                    new Vec3(0, 1, 0), (float) (bodyW * 1.6 * k), 18, CHAR, SOOT, 0.25f * fade, 0.06f * fade);
        }
    }
}
