/*
 * Drives a timed effect with sound in three phases on a tick counter. First a convulsion, in which
 * a lump rises from belly to throat in kicks. Then a flight, in which a spit travels from a muzzle
 * point to the impact point. Last an aftermath, in which the target is struck, the caster's rib
 * frame sags and a counter pip fades. onTick advances state once per tick and fires one-shot
 * events through the spat and landed flags, while renderCore redraws every layer each frame from
 * the same timeline fields and the shared kick, burst, wake and pipLit state. Body positions are
 * recomputed from the source, the aim and the floor rather than stored.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spit Up. A lump climbs the caster's body in three retching kicks, leaves
 * the throat as an amber spindle, bursts on the target with a cone and shards,
 * then the caster's hide slackens and the first counter pip goes out.
 */
final class SpitUpFx extends AbstractMoveFx {

    private static final int AMBER = 0xFFFF9A22;
    private static final int AMBER_HOT = 0xFFFFC24A;
    private static final int AMBER_DEEP = 0xFFB4520A;
    private static final int CORE = 0xFFFFF6E0;
    private static final int HIDE = 0xFFCBA26A;
    private static final int HIDE_SLACK = 0xFF7A6142;
    private static final int PIP = 0xFFFFF0C4;
    private static final int PIP_SOCKET = 0xFF7A5F33;
    private static final int GRIT = 0xFF4A3A26;

    /**
     * Tick marks on the nominal 48-tick timeline; beat rescales them to the real duration.
     */
    private static final int NOMINAL = 48;
    private static final int NOMINAL_CONVULSE_END = 12;
    private static final int NOMINAL_HIT = 24;
    private static final int NOMINAL_HIT_END = 36;
    private static final int NOMINAL_END = 48;

    /**
     * Counts for kicks, ribs, sample points per rib, pips, shards, skirt panels and wake length;
     * BURST_OPEN and BURST_FADE are tick spans for the impact cone opening and fading.
     */
    private static final int KICKS = 3;
    private static final int KICK_GAP = 4;
    private static final int RIBS = 6;
    private static final int RIB_POINTS = 7;
    private static final int PIPS = 3;
    private static final int SHARDS = 9;
    /**
     * Lowest y component a shard direction may have and still be drawn.
     */
    private static final double SHARD_FLOOR = -0.35;
    private static final int SKIRT_PANELS = 3;
    private static final int WAKE = 9;
    private static final int BURST_OPEN = 6;
    private static final int BURST_FADE = 12;

    /**
     * One pitch per kick, indexed by retch's kick number, so its length matches KICKS.
     */
    private static final float[] KICK_PITCH = {0.7F, 0.9F, 1.15F};
    private static final float HALF_PI = 1.5707964F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Recent spit positions, newest first, trimmed to WAKE entries during flight and cleared on
     * landing.
     */
    private final Deque<Vec3> wake = new ArrayDeque<>();
    /**
     * Shard directions are fixed once in the constructor so the burst looks the same every frame.
     */
    private final Vec3[] shardDir = new Vec3[SHARDS];
    private final int convulseEnd;
    private final int spitAt;
    private final int hitAt;
    private final int hitEnd;
    private final int endTick;
    private final int pipOutAt;

    /**
     * Lowest target box bottom seen so far; it is only ever lowered, in onTick.
     */
    private double floorY;
    private Vec3 muzzle;
    private Vec3 shot;
    /**
     * kick and burst are pulses set to 1 by events and decayed each tick, by 0.8 and 0.72
     * respectively.
     */
    private float kick;
    private float burst;
    private boolean spat;
    private boolean landed;
    private boolean pipLit = true;

    SpitUpFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;
        muzzle = source;
        shot = source;
        // Phase ticks come from beat but are clamped to stay ordered and inside the duration. With
        // duration 60: convulseEnd = max(12, 15) = 15, hitAt = min(52, max(21, 30)) = 30, hitEnd =
        // min(56, max(38, 45)) = 45, endTick = 60 and pipOutAt = min(58, 47) = 47. The convulsion
        // is at least 12 ticks long.
        convulseEnd = Math.max(NOMINAL_CONVULSE_END, beat(NOMINAL_CONVULSE_END));
        spitAt = convulseEnd;
        hitAt = Math.min(duration - 8, Math.max(spitAt + 6, beat(NOMINAL_HIT)));
        hitEnd = Math.min(duration - 4, Math.max(hitAt + 6 + 2, beat(NOMINAL_HIT_END)));
        endTick = Math.min(duration, Math.max(hitEnd + 6, beat(NOMINAL_END)));
        pipOutAt = Math.min(endTick - 2, hitEnd + 2);
        for (int i = 0; i < SHARDS; i++) {
            // Nine directions spread evenly around the aim, each turned by up to 0.3 radians at
            // random, jittered, lifted by 0.3 and normalized.
            shardDir[i] = aroundAim(6.283185307179586 * i / SHARDS + rnd.nextDouble() * 0.3).add(jitter(0.25))
                    .add(0.0, 0.3, 0.0).normalize();
        }
    }

    /** Scales a tick from the nominal 48-tick timeline to this effect's duration. */
    private int beat(int nominal) {
        // nominal * duration is an integer product before the float division; for duration 60,
        // beat(24) = round(1440 / 48.0) = 30. The result is at least 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Smoothstep: clamps k to 0..1 and eases it; smooth(0.5) = 0.5, smooth(0.25) = 0.15625.
     */
    private static float smooth(float k) {
        if (k <= 0.0F) {
            return 0.0F;
        }
        if (k >= 1.0F) {
            return 1.0F;
        }
        return k * k * (3.0F - 2.0F * k);
    }

    /**
     * Floor for body geometry, at least one block under the source, so a high target cannot lift
     * it above the caster.
     */
    private double frameFloor() {
        return Math.min(floorY, source.y - 1.0);
    }

    private double userHeight() {
        // Height from floor to source plus 0.4, at least 1.2; with the source 1 above the floor
        // this is 1.4, and userSpan gives max(0.8, 0.63) = 0.8.
        return Math.max(1.2, source.y - frameFloor() + 0.4);
    }

    private double userSpan() {
        return Math.max(0.8, userHeight() * 0.45);
    }

    /**
     * A point below the middle of that height, pushed back against the aim so the body sits behind
     * the source.
     */
    private Vec3 bodyCenter() {
        return new Vec3(source.x, source.y - userHeight() * 0.45, source.z).subtract(dir.scale(userSpan() * 0.35));
    }

    private Vec3 bellySeat() {
        Vec3 c = bodyCenter();
        return new Vec3(c.x, c.y - userHeight() * 0.11, c.z).add(dir.scale(userSpan() * 0.45));
    }

    private Vec3 throatSeat() {
        return source.subtract(dir.scale(userSpan() * 0.12)).subtract(0.0, userHeight() * 0.08, 0.0);
    }

    /** Horizontal unit vector perpendicular to the aim. */
    private Vec3 across() {
        // A perpendicular in the horizontal plane; if the aim is straight up or down this is near
        // zero length, so the x axis is used instead.
        Vec3 a = new Vec3(-dir.z, 0.0, dir.x);
        return a.lengthSqr() < 1e-06 ? new Vec3(1.0, 0.0, 0.0) : a.normalize();
    }

    private int kickTick(int i) {
        // Kicks fall at quarters of the convulsion: with convulseEnd 12 they land on ticks 3, 6
        // and 9.
        return Math.max(1, Math.round(convulseEnd * (i + 1) / 4.0F));
    }

    /** Progress of the lump from belly to throat, advancing in one step per kick. */
    private float climb(float t) {
        if (t <= 0.0F) {
            return 0.0F;
        }
        if (t >= convulseEnd) {
            return 1.0F;
        }
        // Each kick owns a third of the climb; the fraction within a third is stretched by 2.1, so
        // smooth saturates just before halfway and the lump then holds. With convulseEnd 12, t = 1
        // gives step 0.25, smooth(0.525) ≈ 0.54 and climb ≈ 0.18; t = 2 gives step 0.5 and exactly
        // one third.
        float step = t / convulseEnd * KICKS;
        int i = (int) step;
        return Math.min(1.0F, (i + smooth((step - i) * 2.1F)) / KICKS);
    }

    private Vec3 lumpAt(float t) {
        return bellySeat().lerp(throatSeat(), climb(t));
    }

    /** Flight progress from muzzle to impact, fast at first and easing near the end. */
    private float flight(float t) {
        if (t <= spitAt) {
            return 0.0F;
        }
        float k = Math.min(1.0F, (t - spitAt) / (hitAt - spitAt));
        // k * (1.6 - 0.6k) starts at slope 1.6 and ends at slope 0.4 while still reaching 1 at k =
        // 1; halfway in time it has covered 0.65 of the path.
        return k * (1.6F - 0.6F * k);
    }

    private float slack(float t) {
        // Zero up to hitEnd, rising smoothly to one over the next nine ticks.
        return smooth((t - hitEnd) / 9.0F);
    }

    private Vec3 pipSeat(int i) {
        // Sockets stack beside the body along across(): one below, one level with and one above
        // the body centre, so pip 0 is the lowest.
        return bodyCenter().add(across().scale(userSpan() * 1.05)).add(0.0, (i - 1) * userHeight() * 0.13, 0.0);
    }

    @Override
    protected void onTick() {
        // The target may move, so the floor follows its lowest point.
        floorY = Math.min(floorY, targetBox.minY);
        // Decays run first, so a retch in this same tick leaves kick at exactly 1.
        kick *= 0.8F;
        if (burst > 0.0F) {
            burst *= 0.72F;
        }
        // Convulsion phase: returns early so nothing below runs until the lump has reached the
        // throat.
        if (age <= convulseEnd) {
            gatherSelf(0.4F + 0.6F * climb(age));
            for (int i = 0; i < KICKS; i++) {
                // For any convulseEnd of 12 or more the three kick ticks are distinct, so each
                // retch fires once.
                if (age == kickTick(i)) {
                    retch(i);
                }
            }
            if (age % 3 == 0) {
                mote(lumpAt(age).add(jitter(userSpan() * 0.2)),
                        dir.scale(0.01).add(0.0, 0.05 + rnd.nextDouble() * 0.03, 0.0), 10 + rnd.nextInt(4),
                        0.05F * scale, AMBER, AMBER_HOT, -0.002F, 0.95F);
            }
            return;
        }
        // First tick after the convulsion: the muzzle is fixed just ahead of the source, and the
        // launch sounds and spray fire a single time.
        if (!spat) {
            spat = true;
            muzzle = source.add(dir.scale(userSpan() * 0.18));
            shot = muzzle;
            thrustSelf(0.0F);
            sound(muzzle, SoundEvents.BLAZE_SHOOT, 0.85F, 0.7F);
            sound(muzzle, SoundEvents.SLIME_BLOCK_BREAK, 0.7F, 0.55F);
            sound(muzzle, SoundEvents.WIND_CHARGE_THROW, 0.6F, 0.6F);
            traumaNear(0.22F, 24.0);
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
                mote(muzzle.add(out.scale(userSpan() * 0.2)),
                        dir.scale(0.28 + rnd.nextDouble() * 0.22).add(out.scale(0.07)), 10 + rnd.nextInt(6),
                        0.06F * scale, AMBER_HOT, AMBER, 0.006F, 0.94F);
            }
        }
        // Flight phase: shot is recomputed from flight(age), and each tick's position is pushed to
        // the front of the wake.
        if (age < hitAt) {
            braceSelf(0.8F);
            shot = muzzle.lerp(impactPoint, flight(age));
            wake.addFirst(shot);
            // Drops the oldest positions so the wake holds at most WAKE points.
            while (wake.size() > WAKE) {
                wake.removeLast();
            }
            for (int i = 0; i < 2; i++) {
                mote(shot.add(jitter(userSpan() * 0.12)), dir.scale(-0.05).add(jitter(0.03)), 8 + rnd.nextInt(5),
                        0.055F * scale, AMBER_HOT, AMBER_DEEP, 0.004F, 0.94F);
            }
            if (age % 3 == 0) {
                sound(shot, SoundEvents.LAVA_POP, 0.3F, 0.8F + rnd.nextFloat() * 0.4F);
            }
            return;
        }
        // First tick at or after hitAt: calls strikeTarget once, restarts the burst pulse and
        // clears the wake so the trail does not linger.
        if (!landed) {
            landed = true;
            burst = 1.0F;
            shot = impactPoint;
            wake.clear();
            strikeTarget(1.2F, AbstractMoveFx.React.KNOCKDOWN);
            traumaNear(0.5F, 30.0);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85F, 1.1F);
            sound(impactPoint, SoundEvents.STONE_BREAK, 0.85F, 0.6F);
            sound(impactPoint, SoundEvents.TUFF_BREAK, 0.7F, 0.75F);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55F, 0.55F);
            for (int i = 0; i < 30; i++) {
                // Spray directions are bent back against the aim before normalizing, so debris
                // flies back toward the caster's side.
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                        .subtract(dir.scale(0.35 + rnd.nextDouble() * 0.5)).normalize();
                mote(impactPoint, out.scale(0.18 + rnd.nextDouble() * 0.28).add(0.0, 0.05, 0.0), 14 + rnd.nextInt(10),
                        0.075F * scale, rnd.nextBoolean() ? AMBER_HOT : CORE, AMBER, 0.01F, 0.95F);
            }
            for (int i = 0; i < 8; i++) {
                puff(impactPoint.add(jitter(targetBox.getSize() * 0.4)), jitter(0.05).add(0.0, 0.01, 0.0),
                        24 + rnd.nextInt(10), 0.34F, 0.05F, GRIT, 0.26F);
            }
        }
        // From here the code runs on every tick from hitAt on; drips fall off the target every
        // third tick until hitEnd.
        if (age < hitEnd && age % 3 == 0) {
            mote(onTargetBody(), new Vec3(0.0, -0.02, 0.0).add(jitter(0.03)), 14, 0.05F * scale, AMBER, AMBER_DEEP,
                    0.008F, 0.95F);
        }
        // Exact-tick checks: emptyOut and pipOut each fire once because age passes each value
        // once.
        if (age == hitEnd) {
            emptyOut();
        }
        if (age == pipOutAt) {
            pipOut();
        }
        // After hitEnd, dust settles from the body every fourth tick, kept at least 0.1 above the
        // floor.
        if (age > hitEnd && age % 4 == 0) {
            Vec3 at = bodyCenter().add(jitter(userSpan() * 0.7));
            puff(new Vec3(at.x, Math.max(frameFloor() + 0.1, at.y), at.z), new Vec3(0.0, -0.03, 0.0).add(jitter(0.01)),
                    20 + rnd.nextInt(8), 0.22F, 0.03F, GRIT, 0.2F);
        }
    }

    /** One convulsion: recoil, sounds and a ring of motes around the body at the lump's height. */
    private void retch(int i) {
        // Sets the pulse that swells and tints the ribs and drives the widening ring in hide.
        kick = 1.0F;
        Vec3 at = lumpAt(age);
        // Later kicks recoil and shake harder: recoil 0.35, 0.5 and 0.65, trauma 0.08, 0.12 and
        // 0.16.
        recoilSelf(0.35F + 0.15F * i, 0.0F);
        sound(at, SoundEvents.SLIME_SQUISH, 0.65F, KICK_PITCH[i]);
        sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5F, KICK_PITCH[i] * 0.75F);
        sound(at, SoundEvents.HONEY_BLOCK_SLIDE, 0.35F, KICK_PITCH[i] * 1.1F);
        traumaNear(0.08F + 0.04F * i, 16.0);
        for (int k = 0; k < 10; k++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            // Motes start on a horizontal circle around the body axis at the lump's current height
            // and move outward.
            mote(new Vec3(bodyCenter().x, at.y, bodyCenter().z).add(out.scale(userSpan() * 0.95)),
                    out.scale(0.05 + rnd.nextDouble() * 0.05).add(0.0, 0.02, 0.0), 10 + rnd.nextInt(6), 0.05F * scale,
                    HIDE, AMBER, 0.004F, 0.93F);
        }
    }

    private void emptyOut() {
        Vec3 c = bodyCenter();
        sound(c, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.45F, 0.6F);
        sound(c, SoundEvents.PLAYER_BREATH, 0.4F, 0.65F);
        sound(c, SoundEvents.WOOL_FALL, 0.3F, 0.7F);
        for (int i = 0; i < 14; i++) {
            Vec3 at = c.add(jitter(userSpan() * 0.8));
            // Falling motes are kept at least 0.15 above the floor.
            mote(new Vec3(at.x, Math.max(frameFloor() + 0.15, at.y), at.z),
                    new Vec3(0.0, -0.04 - rnd.nextDouble() * 0.03, 0.0).add(jitter(0.02)), 16 + rnd.nextInt(8),
                    0.05F * scale, HIDE, AMBER_DEEP, 0.006F, 0.96F);
        }
    }

    private void pipOut() {
        // Clearing pipLit starts the five-tick fade in counter.
        pipLit = false;
        sound(pipSeat(0), SoundEvents.NOTE_BLOCK_BIT.value(), 0.25F, 0.85F);
        sound(pipSeat(0), SoundEvents.WOOL_HIT, 0.18F, 0.75F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Draw order is body, lump, spit, impact, counter; each layer returns early or draws
        // nothing when its phase is not active.
        hide(buffer, cam, camLeft, camUp, t);
        lump(buffer, cam, camLeft, camUp, t);
        spindle(buffer, cam, camLeft, camUp, t);
        burstCone(buffer, cam, camLeft, camUp, t);
        counter(buffer, cam, camLeft, camUp, t);
    }

    /** The caster's rib cage; sags once the hit is over. */
    private void hide(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float sag = slack(t);
        // Rib brightness rises with the kick pulse and drops as the hide slackens; at 0.02 or
        // below nothing is drawn.
        float lit = (0.2F + 0.4F * kick + 0.1F * (1.0F - sag)) * fade;
        if (lit <= 0.02F) {
            return;
        }
        int color = FxGeometry.lerpColor(HIDE, AMBER_HOT, kick * 0.6F);
        // Kick tint first, then the slack colour blended over it by sag.
        int slackColor = FxGeometry.lerpColor(color, HIDE_SLACK, sag);
        for (int i = 0; i < RIBS; i++) {
            Vec3[] path = new Vec3[RIB_POINTS];
            for (int p = 0; p < RIB_POINTS; p++) {
                path[p] = ribPoint(i, p, t, sag);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.05F, 0.05F, slackColor, color, lit * 0.7F, lit);
        }
        if (sag > 0.02F) {
            Vec3 c = bodyCenter();
            // A flat band around the sagging body's middle that sinks and narrows as sag grows.
            Vec3 at = new Vec3(c.x, frameFloor() + userHeight() * 0.5 - sag * userHeight() * 0.1, c.z);
            FxGeometry.sphereBand(buffer, cam, at, UP, (float) (userSpan() * (1.0 - 0.3 * sag)), -0.1F, 0.1F, 2, 18,
                    HIDE_SLACK, HIDE, 0.3F * fade, 0.3F * fade);
        }
        // The ring widens as kick decays, from one span at kick 1 toward 2.6 spans, and is drawn
        // only while the convulsion lasts.
        if (kick > 0.05F && t <= convulseEnd + 1) {
            Vec3 at = lumpAt(t);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, new Vec3(bodyCenter().x, at.y, bodyCenter().z),
                    (float) (userSpan() * (1.0 + 1.6 * (1.0F - kick))), 0.07F * scale, AMBER_HOT, 0.55F * kick * fade, 26);
        }
    }

    private Vec3 ribPoint(int i, int p, float t, float sag) {
        Vec3 c = bodyCenter();
        double fy = frameFloor();
        // Six ribs 60 degrees apart that slowly turn with t.
        double a = 1.0471975511965976 * i + t * 0.01;
        // u runs 0 to 1 across the seven points, and bow peaks in the middle so each rib bulges
        // outward; sag both flattens the bulge and narrows the whole frame.
        double u = p / 6.0;
        double bow = Math.sin(u * Math.PI) * (1.0 - 0.45 * sag);
        double r = userSpan() * (0.95 - 0.55 * sag) * (0.28 + 0.72 * bow) * (1.0 + 0.12 * kick);
        double y = c.y - userHeight() * 0.45 + userHeight() * 0.94 * u - sag * userHeight() * 0.14 * bow;
        // Rib points are kept 0.06 above the floor.
        return new Vec3(c.x + Math.cos(a) * r, Math.max(fy + 0.06, y), c.z + Math.sin(a) * r);
    }

    private void lump(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // One tick of grace after the convulsion so the lump is still drawn on the tick the spit
        // is launched.
        if (t > convulseEnd + 1) {
            return;
        }
        Vec3 at = lumpAt(t);
        // Two bands: a full sphere and a brighter cap facing the aim, with a soft puff around
        // both.
        float r = (float) (userSpan() * 0.34 * (1.0F + 0.25F * kick));
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -HALF_PI, HALF_PI, 3, 12, AMBER_DEEP, AMBER, 0.32F * fade,
                0.48F * fade);
        FxGeometry.sphereBand(buffer, cam, at, dir, r * 1.05F, 0.12F, HALF_PI, 3, 14, AMBER, AMBER_HOT, 0.55F * fade,
                0.8F * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.8F, AMBER, AMBER_DEEP, 0.18F * fade, 12);
    }

    /** The spit in flight, with its trailing wake. */
    private void spindle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!spat || landed || t <= spitAt) {
            return;
        }
        // Position comes from t rather than shot, so it moves smoothly between ticks.
        Vec3 at = muzzle.lerp(impactPoint, flight(t));
        // Spindle length shrinks from 1.75 to 1.4 spans over the first five flight ticks; nose and
        // tail sit 0.58 ahead of and 0.42 behind the centre.
        float k = Math.min(1.0F, (t - spitAt) / 5.0F);
        float len = (float) (userSpan() * (1.75 - 0.35 * k));
        float w = (float) (userSpan() * 0.3);
        Vec3 nose = at.add(dir.scale(len * 0.58));
        Vec3 waist = at.add(dir.scale(len * 0.04));
        Vec3 tail = at.subtract(dir.scale(len * 0.42));
        FxGeometry.cylinder(buffer, cam, tail, waist, 0.01F, w, 12, AMBER_DEEP, AMBER, 0.3F * fade, 0.6F * fade);
        FxGeometry.cylinder(buffer, cam, waist, nose, w, 0.01F, 12, AMBER, AMBER_HOT, 0.6F * fade, 0.85F * fade);
        FxGeometry.cylinder(buffer, cam, tail.lerp(waist, 0.4), nose.lerp(waist, 0.3), w * 0.42F, w * 0.2F, 10,
                CORE, CORE, 0.75F * fade, 0.55F * fade);
        // A ring sliding from nose to tail, repeating.
        double slide = (t - spitAt) * 0.16 % 1.0;
        // slide repeats every 6.25 ticks, and the ring grows and fades as it moves toward the
        // tail.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, nose.lerp(tail, slide), w * (1.25F + 0.5F * (float) slide),
                0.05F * scale, AMBER_HOT, 0.45F * (1.0F - (float) slide) * fade, 18);
        if (wake.size() > 1) {
            // The wake is newest first, so the ribbon tapers from 1.1 w at the spit to 0.02 and
            // fades to zero at the oldest point.
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, wake.toArray(new Vec3[0]), w * 1.1F, 0.02F, AMBER,
                    AMBER_DEEP, 0.3F * fade, 0.0F);
        }
    }

    /** The impact: a cone opening back along the aim, shards, a floor skirt and rings. */
    private void burstCone(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!landed || t < hitAt) {
            return;
        }
        // open eases from 0 to 1 over BURST_OPEN ticks; out falls linearly to 0 over BURST_FADE
        // ticks, so the burst is gone about 12 ticks after hitAt.
        float open = smooth((t - hitAt) / (float) BURST_OPEN);
        float out = Math.max(0.0F, 1.0F - (t - hitAt) / (float) BURST_FADE);
        if (out <= 0.02F) {
            return;
        }
        // The cone opens back along the aim from the impact; its length and rim scale with both
        // the target box and the caster's span.
        double len = targetBox.getSize() * 0.8 + userSpan() * 1.4;
        Vec3 back = impactPoint.subtract(dir.scale(len * open));
        float rim = (float) (targetBox.getSize() * 0.55 + userSpan() * 0.5) * open;
        FxGeometry.cylinder(buffer, cam, impactPoint, back, 0.05F, rim, 16, CORE, AMBER, 0.55F * out * fade,
                0.16F * out * fade);
        FxGeometry.cylinder(buffer, cam, impactPoint, back.lerp(impactPoint, 0.35), 0.03F, rim * 0.55F, 14, CORE,
                AMBER_HOT, 0.7F * out * fade, 0.3F * out * fade);
        FxGeometry.disc(buffer, cam, back, dir, rim * 1.05F, 18, AMBER_HOT, AMBER, 0.28F * out * fade, 0.0F);
        // burst decays by 0.72 per tick, so the flash sphere drops below the threshold after 12
        // ticks (0.72^12 ≈ 0.019).
        if (burst > 0.02F) {
            FxGeometry.sphereBand(buffer, cam, impactPoint, UP, (float) (userSpan() * 0.55 * burst), -HALF_PI,
                    HALF_PI, 2, 12, CORE, AMBER_HOT, 0.85F * burst * fade, 0.5F * burst * fade);
        }
        Vec3 g = ground();
        for (int i = 0; i < SHARDS; i++) {
            Vec3 d = shardDir[i];
            // Shards pointing too far down are skipped.
            if (!(d.y < SHARD_FLOOR)) {
                Vec3 base = impactPoint.add(d.scale(rim * 0.35));
                // Base and tip are clamped just above the ground so shards do not sink under it.
                base = new Vec3(base.x, Math.max(g.y + 0.1, base.y), base.z);
                Vec3 tip = impactPoint.add(d.scale(rim * (0.9 + 0.9 * open))).subtract(dir.scale(len * 0.25 * open));
                tip = new Vec3(tip.x, Math.max(g.y + 0.12, tip.y), tip.z);
                FxGeometry.shard(buffer, cam, base, tip, (float) (userSpan() * 0.1 * out), AMBER, CORE,
                        0.75F * out * fade);
            }
        }
        floorSkirt(buffer, cam, g, out);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                (float) (userSpan() * (0.6 + 3.0 * (1.0F - out))), 0.1F * scale, AMBER_HOT, 0.5F * out * fade, 28);
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
                (float) (targetBox.getSize() * (0.8 + 2.2 * (1.0F - out))), 0.22F * scale, AMBER,
                0.34F * out * fade, 30);
    }

    private void floorSkirt(VertexConsumer buffer, Vec3 cam, Vec3 g, float out) {
        float tall = (float) (userSpan() * 0.35);
        // Three wall panels join points on a flat ring starting at 45 degrees and stepping a third
        // of a turn, raised 0.04 above ground.
        double base = 0.7853981633974483;
        float r = (float) (targetBox.getSize() * 0.6);
        Vec3 prev = MoveFxDraw.onFlatRing(g, r, base);
        for (int i = 1; i <= SKIRT_PANELS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(g, r, base + 6.283185307179586 * i / SKIRT_PANELS);
            FxGeometry.wall(buffer, cam, prev.add(0.0, 0.04, 0.0), next.add(0.0, 0.04, 0.0), tall, AMBER, CORE,
                    0.5F * out * fade, 0.5F * out * fade);
            prev = next;
        }
    }

    /** Pip sockets beside the caster; only the first one is lit, until it goes out. */
    private void counter(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float socket = (float) (userSpan() * 0.15);
        // Fades from 1 to 0 over five ticks after pipOutAt; once lit is 0.02 or below, pip 0 draws
        // as an unlit socket.
        float lit = pipLit ? 1.0F : Math.max(0.0F, 1.0F - (t - pipOutAt) / 5.0F);
        for (int i = 0; i < PIPS; i++) {
            Vec3 at = pipSeat(i);
            // Only socket 0 can carry the lit pip; the others draw as dim sockets.
            boolean on = i == 0 && lit > 0.02F;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, socket, 0.035F * scale, on ? PIP : PIP_SOCKET,
                    (on ? 0.65F : 0.26F) * fade, 14);
            if (on) {
                FxGeometry.sphereBand(buffer, cam, at, UP, socket * 0.58F * lit, -HALF_PI, HALF_PI, 2, 10, PIP,
                        CORE, 0.62F * lit * fade, 0.82F * lit * fade);
            }
        }
    }
}
