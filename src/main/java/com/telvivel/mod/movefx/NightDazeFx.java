/*
 * Plays a timed darkness-wave effect from a caster position to a target. onTick advances per-tick
 * state off the inherited age counter: sounds, particle emissions, one-shot release and hit
 * events, and shard physics. renderCore and renderDark draw each frame from the partial tick t,
 * using the same timeline helpers chargeRadius, front, band and haze. Fields written by onTick
 * (origin, reach, groundY, burst, the released and landed flags, the shard list) are read by the
 * renderers, which therefore show the latest ticked state. Crack and spear angles and crack jitter
 * are drawn once in the constructor, so those shapes stay fixed across frames.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Night Daze" — a wave of darkness spreading out from the caster that overruns the target.
 * <p><b>0–14 GATHER:</b> a shrinking crimson ring and ground cracks around the caster while motes
 * stream inward and smoke gathers.
 * <p><b>14–28 SPREAD:</b> a black band and curtain radiate outward from the caster while the camera
 * shakes.
 * <p><b>28 HIT:</b> the wave reaches the target and overruns it; dark shards, motes and smoke burst
 * off the target and spears erupt around it.
 * <p><b>28–52 SETTLE:</b> black smoke rises off the ground and a dark haze lingers over the target.
 */
final class NightDazeFx extends AbstractMoveFx {

    /**
     * Opaque ARGB colours; the renderers pass alpha separately, and the afterimages blend CRIMSON
     * into DULL_RED with lerpColor.
     */
    private static final int BLACK = 0xFF070309;
    private static final int SMOKE = 0xFF150A11;
    private static final int CRIMSON = 0xFFE01030;
    private static final int CRIMSON_HOT = 0xFFFF5A6E;
    private static final int DULL_RED = 0xFF7A0A1C;

    /**
     * Ticks of the timeline. CHARGE_END equals WAVE_TICK and WAVE_END equals HIT_TICK, so the
     * spread starts the tick the gather stops, and the hit fires the tick the front first reaches
     * the target. HIT_END is where the band starts fading, and DARK_END ends the settle and haze.
     */
    private static final int CHARGE_END = 14;
    private static final int WAVE_TICK = 14;
    private static final int WAVE_END = 28;
    private static final int HIT_TICK = 28;
    private static final int HIT_END = 36;
    private static final int DARK_END = 52;

    /**
     * BAND_SEGMENTS is used both for the flat band and for the curtain walls, so their edges meet
     * on the same angles.
     */
    private static final int BAND_SEGMENTS = 34;
    private static final int CRACKS = 6;
    private static final int CRACK_STEPS = 9;
    private static final int SPEARS = 8;
    private static final int SHARDS = 16;
    /**
     * Three afterimage rings, each cycling over 14 ticks, with births staggered by 14/3 ticks.
     */
    private static final int AFTERIMAGES = 3;
    private static final int AFTERIMAGE_LIFE = 14;

    /** Extra fraction of the reach the wave travels past the target. */
    private static final double OVERRUN = 0.7;

    /**
     * Normal passed to the disc and sphereBand draws, so both lie on or rise from the horizontal
     * ground.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * One thrown piece from the hit. prev keeps the position from before the last tick step so
     * renderDark can interpolate, axis is the fixed outward direction it is drawn along with
     * length len, and age counts up to life.
     */
    private static final class Shard {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;
        float len;
        float width;
        int age;
        int life;
    }

    /**
     * Filled only on the hit tick and emptied by advanceShards as pieces expire or land.
     */
    private final List<Shard> shards = new ArrayList<>();

    /** Sideways jitter for each step of each ground crack. */
    private final double[] crackJag = new double[CRACKS * (CRACK_STEPS + 1)];
    /**
     * Base angle of each crack: i times 60 degrees plus up to 0.5 rad of random spread.
     */
    private final double[] crackAngle = new double[CRACKS];
    /**
     * Read as the compass angle of each spear base around the target: i times 45 degrees plus up
     * to 0.3 rad.
     */
    private final double[] spearLean = new double[SPEARS];

    /** Ground height taken from the bottom of the target's box. */
    private double groundY;
    /**
     * The caster's position dropped to groundY. It is rewritten every gather tick and then frozen
     * once the wave is released.
     */
    private Vec3 origin;
    /**
     * Horizontal caster-to-target distance, floored at 4 blocks.
     */
    private double reach;
    private double bandWidth;
    private double curtainHeight;
    /**
     * Set to 1 at release and at the hit, then multiplied by 0.86 each tick. After 10 ticks it is
     * about 0.22, and it falls below the 0.03 spear cutoff after 24 ticks.
     */
    private float burst;

    /**
     * One-shot guard for the release burst.
     */
    private boolean released;
    /**
     * One-shot guard for the hit. It also gates spear rendering, so the release burst never draws
     * spears.
     */
    private boolean landed;

    NightDazeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        this.origin = new Vec3(source.x, groundY, source.z);
        // Only the XZ distance counts. The 4-block floor keeps the wave visible when the target is
        // close: a target 3 blocks away still gets reach 4.
        this.reach = Math.max(4.0, new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z).length());
        sizeBand();
        for (int i = 0; i < CRACKS; i++) {
            crackAngle[i] = (Math.PI * 2 / 6) * i + rnd.nextDouble() * 0.5;
            for (int k = 0; k <= CRACK_STEPS; k++) {
                // Jitter lies in [-0.3, 0.3). Each crack owns CRACK_STEPS + 1 = 10 consecutive
                // slots starting at i * 10.
                crackJag[i * (CRACK_STEPS + 1) + k] = (rnd.nextDouble() - 0.5) * 0.6;
            }
        }
        for (int i = 0; i < SPEARS; i++) {
            spearLean[i] = (Math.PI / 4) * i + rnd.nextDouble() * 0.3;
        }
    }

    /**
     * AABB.getSize is the average of the box's three dimensions. The 1.0 floor keeps every radius
     * derived from it readable on small targets.
     */
    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    private void sizeBand() {
        // Example: a 0.6 × 1.8 × 0.6 box averages 1.0, giving curtainHeight = max(2.25, 1.3) =
        // 2.25 and bandWidth = 1.5.
        this.curtainHeight = Math.max(targetBox.getYsize() * 1.25, bodyW() * 1.3);
        this.bandWidth = bodyW() * 1.5;
    }

    // ----- timeline ---------------------------------------------------------

    private float chargeRadius(float t) {
        // Clamped progress, so the radius goes from 3.4 × bodyW at t = 0 down to 0.8 × bodyW at t
        // = 14 and stays there.
        float f = Math.max(0f, Math.min(1f, t / CHARGE_END));
        return (float) (bodyW() * (3.4 - 2.6 * f));
    }

    /**
     * Zero before the spread. During ticks 14–28 a smoothstep eases the front out to reach: at t =
     * 21, p = 0.5 gives 0.5 × reach. After tick 28 it grows linearly to 1.7 × reach by tick 36, so
     * the wave overruns the target.
     */
    private double front(float t) {
        if (t < WAVE_TICK) return 0;
        if (t < WAVE_END) {
            float p = (t - WAVE_TICK) / (WAVE_END - WAVE_TICK);
            return reach * (p * p * (3 - 2 * p));
        }
        float p = Math.min(1f, (t - WAVE_END) / 8f);
        return reach * (1 + OVERRUN * p);
    }

    /**
     * Fades in over 3 ticks from 14, holds at 1 until 36, then fades out over 8 ticks. At t = 40
     * it is 0.5, and it is 0 from tick 44.
     */
    private float band(float t) {
        if (t < CHARGE_END) return 0;
        float in = Math.min(1f, (t - CHARGE_END) / 3f);
        float out = t < HIT_END ? 1f : Math.max(0f, 1f - (t - HIT_END) / 8f);
        return in * out;
    }

    /**
     * Rises over 5 ticks from 28, then decays linearly from tick 33 to zero at 52. At t = 42.5 it
     * is 0.5.
     */
    private float haze(float t) {
        if (t < HIT_TICK) return 0;
        float in = Math.min(1f, (t - HIT_TICK) / 5f);
        float out = Math.max(0f, 1f - (t - (HIT_TICK + 5)) / (DARK_END - (HIT_TICK + 5)));
        return in * out;
    }

    @Override
    protected void onTick() {
        // Decays before this tick's events, so a burst set to 1 below is drawn at full strength.
        burst *= 0.86f;
        // Refreshed every tick, so the shard floor, settle smoke and origin follow the target's
        // current feet.
        groundY = targetBox.minY;

        // The gather branch returns early, so nothing below runs before tick 14. advanceShards is
        // skipped too, which is harmless because shards exist only after the hit.
        if (age < CHARGE_END) {
            origin = new Vec3(source.x, groundY, source.z);
            gatherSelf(0.9f);
            // These calls fire only on age 1.
            if (age == 1) {
                channelSelf(16f);
                sound(origin, SoundEvents.WARDEN_HEARTBEAT, 0.75f, 0.55f);
                sound(origin, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.5f, 0.45f);
                sound(origin, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.7f, 0.5f);
            }
            // Gather progress from 0 to 13/14. It drives the didgeridoo pitch (0.45 rising towards
            // 0.95) and the smoke alpha.
            float f = (float) age / CHARGE_END;
            if (age % 3 == 0) {
                sound(origin, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, 0.45f + f * 0.5f);
            }
            // motes drawn inward from the shrinking ring
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(origin, chargeRadius(age), a).add(0, 0.08, 0);
                Vec3 inward = origin.subtract(at);
                // Falls back to +x when the ring point coincides with origin, so normalize never
                // receives a zero vector.
                inward = inward.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : inward.normalize();
                mote(at, inward.scale(0.1 + rnd.nextDouble() * 0.06).add(0, 0.03, 0), 10,
                        0.05f * scale, CRIMSON, CRIMSON_HOT, 0f, 0.95f);
            }
            // smoke gathering at the caster
            if (age % 2 == 0) {
                // Alpha is 0.34 × f, so the first puffs are nearly invisible and the pool thickens
                // as the gather ends.
                puff(origin.add(jitter(bodyW() * 0.6)).add(0, 0.12, 0),
                        new Vec3(0, 0.02, 0).add(jitter(0.015)),
                        18 + rnd.nextInt(8), 0.3f, 0.03f, SMOKE, 0.34f * f);
            }
            return;
        }

        // release
        if (!released) {
            released = true;
            thrustSelf(0f);
            burst = 1f;
            // Reach is measured again from the frozen origin to where the target stands now, and
            // the band is resized, so the wave aims at the target's position at release.
            reach = Math.max(4.0, new Vec3(targetCenter.x - origin.x, 0, targetCenter.z - origin.z).length());
            sizeBand();
            sound(origin, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.4f);
            sound(origin, SoundEvents.ELDER_GUARDIAN_CURSE, 0.85f, 0.6f);
            sound(origin, SoundEvents.ENDER_EYE_DEATH, 0.7f, 0.45f);
            traumaNear(0.3f, 28);
            for (int i = 0; i < 26; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(origin.add(out.scale(bodyW() * 0.5)).add(0, 0.15, 0),
                        out.scale(0.26 + rnd.nextDouble() * 0.2).add(0, 0.05, 0),
                        14 + rnd.nextInt(10), 0.07f * scale, CRIMSON_HOT, CRIMSON, 0.01f, 0.95f);
            }
        }

        // Ticks 14–27: particles and sounds ride the current front radius.
        if (age < WAVE_END) {
            double f = front(age);
            if (age % 2 == 0) {
                // Pitch climbs from 0.35 to 0.55 as the front approaches reach.
                sound(MoveFxDraw.onFlatRing(origin, (float) f, rnd.nextDouble() * Math.PI * 2),
                        SoundEvents.SOUL_ESCAPE.value(), 0.5f, 0.35f + (float) (f / reach) * 0.2f);
            }
            if (age % 2 == 0) traumaNear(0.06f, 30);
            // wave body churn — rising smoke + crimson motes along the band
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(origin, (float) f, a).add(0, 0.1 + rnd.nextDouble() * 0.5, 0);
                mote(at, new Vec3(Math.cos(a), 0.05, Math.sin(a)).scale(0.14), 10,
                        0.055f * scale, CRIMSON, DULL_RED, 0.004f, 0.95f);
                // Only the first of the three points also gets smoke, so there is one puff per
                // tick along the band.
                if (i == 0) {
                    puff(at, new Vec3(Math.cos(a), 0.03, Math.sin(a)).scale(0.08),
                            20 + rnd.nextInt(10), 0.36f, 0.04f, SMOKE, 0.34f);
                }
            }
        }

        // HIT — overrun now
        if (age == HIT_TICK && !landed) {
            // The flag keeps the strike, sounds and bursts from repeating if age is 28 again.
            landed = true;
            burst = 1f;
            strikeTarget(1.4f, React.COWER);
            traumaNear(0.7f, 32);
            sound(targetCenter, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1f, 0.55f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.5f);
            sound(targetCenter, SoundEvents.ENDERMAN_SCREAM, 0.6f, 0.45f);
            sound(targetCenter, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6f, 0.5f);
            // point blast — throw dark shards out of the target
            for (int i = 0; i < SHARDS; i++) {
                Shard s = new Shard();
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                s.pos = onTargetBody();
                s.prev = s.pos;
                // An outward speed of 0.2–0.5 plus an upward 0.16–0.30 makes the shards arc before
                // advanceShards' gravity pulls them down.
                s.vel = out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.16 + rnd.nextDouble() * 0.14, 0);
                s.axis = out;
                s.len = (float) (0.25 + rnd.nextDouble() * 0.4) * scale;
                s.width = (float) (0.04 + rnd.nextDouble() * 0.05) * scale;
                // Lifetime of 18–27 ticks, though ground contact can remove a shard sooner.
                s.life = 18 + rnd.nextInt(10);
                shards.add(s);
            }
            for (int i = 0; i < 32; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.12, 0),
                        16 + rnd.nextInt(10), 0.07f * scale, rnd.nextInt(3) == 0 ? CRIMSON_HOT : CRIMSON,
                        DULL_RED, 0.016f, 0.95f);
            }
            // smoke blooms around the target
            for (int i = 0; i < 12; i++) {
                puff(targetCenter.add(jitter(bodyW() * 0.7)),
                        jitter(0.05).add(0, 0.02, 0), 26 + rnd.nextInt(12), 0.45f, 0.05f, SMOKE, 0.4f);
            }
        }

        // SETTLE — creeping darkness
        if (age > HIT_TICK && age < DARK_END) {
            // Settle runs on ticks 29–51. Every third tick it places smoke on a disc of radius 2.4
            // × bodyW around ground().
            if (age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The square root of a uniform sample spreads points evenly by area instead of
                // bunching them at the centre.
                double r = Math.sqrt(rnd.nextDouble()) * bodyW() * 2.4;
                Vec3 at = new Vec3(ground().x + Math.cos(a) * r, groundY + 0.12, ground().z + Math.sin(a) * r);
                puff(at, new Vec3(0, 0.018, 0).add(jitter(0.015)),
                        34 + rnd.nextInt(16), 0.55f, 0.045f, BLACK, 0.3f);
            }
            if (age % 5 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                        18, 0.045f * scale, DULL_RED, CRIMSON, -0.002f, 0.97f);
            }
            // Within ticks 29–51 this fires only at 36 and 48.
            if (age % 12 == 0) {
                sound(targetCenter, SoundEvents.WARDEN_HEARTBEAT, 0.45f, 0.45f + rnd.nextFloat() * 0.15f);
            }
        }

        // Runs every tick from 14 onward, after any shards spawned this tick, so new shards take
        // their first step immediately.
        advanceShards();
    }

    private void advanceShards() {
        Iterator<Shard> it = shards.iterator();
        while (it.hasNext()) {
            Shard s = it.next();
            // prev is saved before moving, so renderDark can blend from the old position to the
            // new one.
            s.prev = s.pos;
            // Gravity of 0.042 per tick, then 2% drag on the whole velocity.
            s.vel = s.vel.add(0, -0.042, 0).scale(0.98);
            s.pos = s.pos.add(s.vel);
            s.age++;
            // A shard is removed on age or when it comes within 0.08 of groundY, so none sink into
            // the floor.
            if (s.age >= s.life || s.pos.y <= groundY + 0.08) it.remove();
        }
    }

    // ----- rendering --------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;
        renderCharge(buffer, cam, t);
        renderFrontRing(buffer, cam, t);
        renderSpears(buffer, cam, camLeft, camUp, t);
        renderAfterimages(buffer, cam, camLeft, camUp, t);
    }

    /** Charge: shrinking crimson ring + ground cracks radiating below the caster. */
    private void renderCharge(VertexConsumer buffer, Vec3 cam, float t) {
        // Charge visuals linger 3 ticks past the release while `out` fades them from 1 to 0.
        if (t > WAVE_TICK + 3) return;
        float f = Math.min(1f, t / CHARGE_END);
        float out = t <= CHARGE_END ? 1f : Math.max(0f, 1f - (t - CHARGE_END) / 3f);
        FxGeometry.ring(buffer, cam, origin.x, origin.y + 0.06, origin.z, chargeRadius(t),
                0.26f * scale, CRIMSON, (0.25f + 0.4f * f) * out * fade, 30);
        for (int i = 0; i < CRACKS; i++) {
            // Crack length grows with f from 0.6 to 2.5 × bodyW, while the ring from chargeRadius
            // shrinks.
            Vec3 tip = MoveFxDraw.onFlatRing(origin, (float) (bodyW() * (0.6 + 1.9 * f)), crackAngle[i]);
            groundCrack(buffer, cam, origin.add(0, 0.055, 0), tip.add(0, 0.055, 0), i,
                    0.07 * scale, CRIMSON_HOT, CRIMSON, (0.3f + 0.5f * f) * out * fade);
        }
    }

    /** Crimson rings at the wave front. */
    private void renderFrontRing(VertexConsumer buffer, Vec3 cam, float t) {
        float b = band(t);
        // Below 0.02 the band is effectively invisible, so nothing is drawn.
        if (b <= 0.02f) return;
        float r = (float) front(t);
        FxGeometry.ring(buffer, cam, origin.x, origin.y + 0.1, origin.z, r, (float) (bodyW() * 0.45),
                CRIMSON, 0.7f * b * fade, 46);
        // A narrower hot ring sits at 0.99 of the radius and slightly higher, so it lies over the
        // broad ring.
        FxGeometry.ring(buffer, cam, origin.x, origin.y + 0.14, origin.z, r * 0.99f,
                (float) (bodyW() * 0.15), CRIMSON_HOT, 0.55f * b * fade, 46);
    }

    /** Impact eruption: spears around the target plus expanding shock rings, fading with the burst. */
    private void renderSpears(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (burst <= 0.03f || !landed) return;
        Vec3 g = ground();
        // rise grows as burst decays, so the rings widen while they fade and the spears first
        // stretch and then shrink.
        float rise = 1f - burst;
        for (int i = 0; i < SPEARS; i++) {
            Vec3 base = g.add(Math.cos(spearLean[i]) * bodyW() * 0.85, 0.04, Math.sin(spearLean[i]) * bodyW() * 0.85);
            // At burst 1 a spear is 0.9 × the target's height. At burst 0.5 it is (0.9 + 0.4) ×
            // 0.5 = 0.65 × the height.
            double h = targetBox.getYsize() * (0.9 + 0.8 * rise) * burst;
            FxGeometry.cylinder(buffer, cam, base, base.add(0, h, 0),
                    (float) (bodyW() * 0.09) * burst, 0.01f, 7, CRIMSON, CRIMSON_HOT, 0.7f * burst * fade, 0f);
        }
        // expanding crimson shockwave on the ground + a camera-plane shock ring
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (bodyW() * (0.6 + rise * 2.2)), 0.22f * scale, CRIMSON_HOT, 0.6f * burst * fade, 30);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z, (float) (bodyW() * (0.9 + rise * 2.6)),
                0.4f * scale, CRIMSON, 0.5f * burst * fade, 28);
    }

    /** Fading rings drifting off the target after the hit. */
    private void renderAfterimages(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < HIT_TICK || t > DARK_END) return;
        float out = Math.max(0f, Math.min(1f, (DARK_END - t) / 10f));
        for (int i = 0; i < AFTERIMAGES; i++) {
            // Births fall at ticks 28, 32.67 and 37.33.
            float born = HIT_TICK + i * (AFTERIMAGE_LIFE / 3f);
            // k is the 0–1 phase within the 14-tick cycle. It is negative before birth, which the
            // next line skips.
            float k = ((t - born) % AFTERIMAGE_LIFE) / (float) AFTERIMAGE_LIFE;
            if (t < born) continue;
            // Each ring drifts outward up to 0.6 × bodyW and upward a quarter of the target's
            // height as k rises, turning slowly with t.
            Vec3 at = targetCenter.add(aroundAim(i * 2.1 + t * 0.05).scale(bodyW() * 0.6 * k))
                    .add(0, targetBox.getYsize() * 0.25 * k, 0);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, (float) (bodyW() * (0.45 + 0.5 * k)),
                    0.1f * scale, FxGeometry.lerpColor(CRIMSON, DULL_RED, k), 0.4f * (1f - k) * out * fade, 24);
        }
    }

    @Override
    protected void renderDark(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) return;

        // gathering pool of black smoke under the caster
        if (t <= WAVE_TICK + 3) {
            // The disc radius grows with gather progress to 1.7 × bodyW. Outer and inner alphas
            // differ, so the pool is darker at one edge.
            float f = Math.min(1f, t / CHARGE_END);
            float out = t <= CHARGE_END ? 1f : Math.max(0f, 1f - (t - CHARGE_END) / 3f);
            FxGeometry.disc(buffer, cam, origin.add(0, 0.025, 0), UP,
                    (float) (bodyW() * 1.7 * f), 26, BLACK, SMOKE, 0.8f * out * fade, 0.1f * out * fade);
        }

        // the dark wave band itself
        float b = band(t);
        if (b > 0.02f) {
            double f = front(t);
            // The inner edge trails the front by bandWidth. The 0.2 floor stops the annulus from
            // inverting while the front is still small.
            double inner = Math.max(0.2, f - bandWidth);
            flatBand(buffer, cam, origin.add(0, 0.045, 0), inner, f, BAND_SEGMENTS, BLACK, SMOKE,
                    0.9f * b * fade, 0.25f * b * fade);
            // The curtain rises and sinks with the band's strength.
            double h = curtainHeight * b;
            // The curtain is a ring of wall pieces between consecutive points on the front,
            // starting at angle 0 and closing back on it after BAND_SEGMENTS steps.
            Vec3 prev = MoveFxDraw.onFlatRing(origin.add(0, 0.04, 0), (float) f, 0.0);
            for (int i = 1; i <= BAND_SEGMENTS; i++) {
                Vec3 next = MoveFxDraw.onFlatRing(origin.add(0, 0.04, 0), (float) f,
                        (Math.PI * 2 / BAND_SEGMENTS) * i);
                FxGeometry.wall(buffer, cam, prev, next, (float) h, BLACK, SMOKE, 0.88f * b * fade, 0.3f * b * fade);
                prev = next;
            }
        }

        // dark haze dome over the target's ground
        float hz = haze(t);
        if (hz > 0.02f) {
            Vec3 g = ground();
            // The dome's centre is lowered 1.2 × bodyW below the ground, so only its upper band
            // shows over the target.
            FxGeometry.sphereBand(buffer, cam, new Vec3(g.x, g.y - bodyW() * 1.2, g.z), UP,
                    (float) (bodyW() * 3.0), 0.45f, 1.05f, 2, 20, BLACK, SMOKE, 0.3f * hz * fade, 0.05f * hz * fade);
        }

        // tumbling dark shards from the hit
        double pt = Math.max(0, Math.min(1, t - age));
        for (Shard s : shards) {
            // Alpha falls linearly with the shard's remaining life.
            float k = 1f - (float) s.age / s.life;
            Vec3 at = s.prev.lerp(s.pos, pt);
            FxGeometry.shard(buffer, cam, at, at.add(s.axis.scale(s.len)), s.width, BLACK, SMOKE, 0.85f * k * fade);
        }
    }

    /** A flat annulus band between two radii on a horizontal plane. */
    private static void flatBand(VertexConsumer buffer, Vec3 cam, Vec3 center, double rIn, double rOut,
                                 int segments, int frontColor, int backColor, float alphaFront, float alphaBack) {
        // Each segment is one quad: its inner corners take backColor and alphaBack, and its outer
        // corners take frontColor and alphaFront.
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 / segments * i;
            double a1 = Math.PI * 2 / segments * (i + 1);
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            FxGeometry.quadShaded(buffer, cam,
                    center.x + c0 * rIn, center.y, center.z + s0 * rIn, backColor, alphaBack,
                    center.x + c0 * rOut, center.y, center.z + s0 * rOut, frontColor, alphaFront,
                    center.x + c1 * rOut, center.y, center.z + s1 * rOut, frontColor, alphaFront,
                    center.x + c1 * rIn, center.y, center.z + s1 * rIn, backColor, alphaBack);
        }
    }

    /** A jagged ribbon from→to lying FLAT on the ground plane. */
    private void groundCrack(VertexConsumer buffer, Vec3 cam, Vec3 from, Vec3 to, int index,
                             double halfWidth, int coreColor, int edgeColor, float alpha) {
        Vec3 run = to.subtract(from);
        // A near-zero run has no direction, so the crack is skipped.
        if (run.lengthSqr() < 1e-6) return;
        Vec3 along = run.normalize();
        // Horizontal perpendicular to the run, used both for jitter and for the ribbon width.
        Vec3 side = new Vec3(-along.z, 0, along.x);
        int base = index * (CRACK_STEPS + 1);
        Vec3 prev = null;
        double prevW = 0;
        for (int i = 0; i <= CRACK_STEPS; i++) {
            double u = i / (double) CRACK_STEPS;
            // Jitter shifts each point sideways by up to ±1.05 × halfWidth.
            Vec3 p = from.add(run.scale(u)).add(side.scale(crackJag[base + i] * halfWidth * 3.5));
            // Width tapers linearly to a quarter of halfWidth at the tip.
            double w = halfWidth * (1.0 - u * 0.75);
            // The first point only seeds prev. Each later point closes a quad, with colours
            // alternating per step and alpha fading to 40% at the tip.
            if (prev != null) {
                FxGeometry.quadFace(buffer, cam,
                        prev.x - side.x * prevW, prev.y, prev.z - side.z * prevW,
                        prev.x + side.x * prevW, prev.y, prev.z + side.z * prevW,
                        p.x + side.x * w, p.y, p.z + side.z * w,
                        p.x - side.x * w, p.y, p.z - side.z * w,
                        i % 2 == 0 ? coreColor : edgeColor, alpha * (float) (1.0 - u * 0.6));
            }
            prev = p;
            prevW = w;
        }
    }
}
