package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Meteor Assault: a leek lance wrapped in a star.
 *
 * Four acts in one lifetime: the lance is couched while a white-gold star
 * blooms at its tip; the wielder charges and the star stretches into a comet
 * with a trail; at the impact point the lance bursts into white-hot shards and
 * leek splinters; afterwards the wielder sways with the cut stump while motes
 * and dust linger.
 */
final class MeteorAssaultFx extends AbstractMoveFx {

    private static final int WHITE_HOT = 0xFFFFFFF4;
    private static final int STAR_GOLD = 0xFFFFD86A;
    private static final int STAR_DEEP = 0xFFE49A1E;
    private static final int LEEK_PALE = 0xFFE4F0BE;
    private static final int LEEK_GREEN = 0xFFA9C97A;
    private static final int LEEK_DARK = 0xFF4E6B32;
    private static final int GRIT = 0xFF5F5847;

    /** act boundaries in ticks for a nominal 60-tick duration, rescaled by beat(). */
    private static final int NOMINAL = 60;
    private static final int COUCH_END = 16;
    private static final int CHARGE_END = 30;
    private static final int ASSAULT_END = 42;

    /** starting yaw offset of the carried lance, eased out over the couch. */
    private static final double CARRY_YAW = 1.30;
    private static final double CARRY_PITCH = 0.35;
    /** lance pitch once couched. */
    private static final double COUCH_PITCH = -0.03;

    /** spokes of the couch-held star. */
    private static final int STAR_SPOKES = 8;
    /** claw shards of the impact burst. */
    private static final int BURST_SPOKES = 16;
    /** wing shards around the comet head. */
    private static final int RAKE = 6;
    /** leek splinters thrown at impact. */
    private static final int SPLINTERS = 9;
    /** tip positions kept for the comet trail. */
    private static final int WAKE_POINTS = 9;
    /** squared distance the wake must span before the trail is drawn. */
    private static final double WAKE_MIN_SPAN = 0.30;

    private static final int SHAFT_SIDES = 10;
    private static final int CORE_RINGS = 3;
    private static final int CORE_SIDES = 12;
    private static final int PLUME_SIDES = 12;

    /** latitude limit for the sphere bands. */
    private static final float POLE = 1.5708F;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private static final class Splinter {
        Vec3 pos, prev, vel, axis;
        double spin, turn;
        float half;
        boolean resting;
    }

    private final Entity user;
    private final List<Splinter> splinters = new ArrayList<>();
    private final Deque<Vec3> wake = new ArrayDeque<>();

    private final double fieldY;
    private final int couchEnd, chargeEnd, assaultEnd;

    /** glow levels of the star, the comet and the impact flash. */
    private float star, comet, flash;
    private boolean levelled, running, shattered, exposed;
    /** captured at impact: the burst stays where the hit happened. */
    private int burstTick = -1;
    private Vec3 burstAt = Vec3.ZERO;
    private Vec3 burstAxis = new Vec3(1, 0, 0);

    MeteorAssaultFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                    float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetFallback.y;
        this.couchEnd = beat(COUCH_END);
        // Each act lasts at least 6 ticks however short the duration. With 10 ticks, beat gives
        // 3/5/7, and the guards raise these to 3/9/15.
        this.chargeEnd = Math.max(couchEnd + 6, beat(CHARGE_END));
        this.assaultEnd = Math.max(chargeEnd + 6, beat(ASSAULT_END));
    }

    // ==== geometry ========================================================

    private int beat(int nominal) {
        // Scales a nominal tick count to the real duration, rounded, never below 1. With 30 ticks,
        // 16/30/42 become 8/15/21. Since couchEnd is at least 1, the divisions by couchEnd in
        // pitch() and lanceDir() cannot divide by zero.
        return Math.max(1, Math.round(nominal * (float) duration / (float) NOMINAL));
    }

    private AABB body() {
        if (user != null && !user.isRemoved()) {
            // drawnBox follows the user's rendered scale.
            return drawnBox(user);
        }
        // Fallback box around source, 1.2 x 1.6 x 1.2. Its getSize is the mean edge, about 1.33,
        // which gives a lance of about 2.8 via lanceLength().
        return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** body size estimate, for sizing the lance against the body. */
    private double span() {
        // The 0.9 floor keeps the lance and effects visible on very small bodies.
        return Math.max(0.9, body().getSize());
    }

    /** the lance length, relative to the body. */
    private float lanceLength() {
        return (float) (span() * 2.1);
    }

    private Vec3 forward() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // When dir is nearly vertical or zero, +X is used so the horizontal direction is never
        // NaN.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** the grip point: out in front, a little above the body center, passed
     *  through orbAnchor. */
    private Vec3 forwardPoint() {
        AABB box = body();
        Vec3 eye = box.getCenter().add(forward().scale(span() * 0.7))
                .add(0.0, span() * 0.16, 0.0);
        return orbAnchor(eye);
    }

    private static float ease(float k) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends; the
        // callers clamp k to [0, 1] first.
        return k * k * (3.0F - 2.0F * k);
    }

    /** pitch eases from the raised carry to the couched level. */
    private double pitch(float age) {
        if (age >= couchEnd) return COUCH_PITCH;
        float k = ease(Math.max(0.0F, Math.min(1.0F, age / couchEnd)));
        return CARRY_PITCH + (COUCH_PITCH - CARRY_PITCH) * k;
    }

    /** the carried yaw: starts past the shoulder, settles square. */
    private Vec3 lanceDir(float age) {
        double p = pitch(age);
        float k = ease(Math.max(0.0F, Math.min(1.0F, age / couchEnd)));
        double y = CARRY_YAW * (1.0F - k);
        Vec3 f = forward();
        // Rotates forward about the vertical axis by y radians. y goes from CARRY_YAW to 0 as the
        // couch eases out.
        Vec3 out = new Vec3(f.x * Math.cos(y) - f.z * Math.sin(y), 0.0,
                f.x * Math.sin(y) + f.z * Math.cos(y));
        // Pitch is applied by mixing the horizontal direction with UP; positive pitch raises the
        // tip.
        return out.scale(Math.cos(p)).add(UP.scale(Math.sin(p))).normalize();
    }

    /** tip of the lance, kept above the field; follows the main hand when
     *  hands are drawn. */
    private Vec3 lanceTip(float age) {
        Vec3 tip = aboveFloor(forwardPoint().add(lanceDir(age).scale(lanceLength())));
        if (!hasHands()) {
            return tip;
        }
        // With hands drawn, the computed tip is handed to mainHand and clamped above the field
        // again.
        return aboveFloor(mainHand(tip));
    }

    /** end of what remains of the shaft. */
    private Vec3 stubEnd(float age) {
        Vec3 stub = forwardPoint()
                .add(lanceDir(age).scale(lanceLength() * shaftLeft()));
        if (!hasHands()) {
            return stub;
        }
        return mainHand(stub);
    }

    /** keeps a point at least 0.1 above the field level. */
    private Vec3 aboveFloor(Vec3 p) {
        // 0.1 above fieldY, which is taken from targetFallback.y at construction and never
        // changes.
        return p.y < fieldY + 0.10 ? new Vec3(p.x, fieldY + 0.10, p.z) : p;
    }

    private float shaftLeft() {
        // fraction of the shaft left after the burst.
        return shattered ? 0.22F : 1.0F;
    }

    /** stable-ish perpendicular basis at an angle, for spoke directions. */
    private static Vec3 perp(Vec3 axis, double angle) {
        // A zero axis falls back to vertical instead of normalizing to NaN.
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference vector is switched when the axis is near vertical; crossing near-parallel
        // vectors would give a zero or unstable basis.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
    }

    // ==== acts ==============================================================

    @Override
    protected void onTick() {
        // The bounds are inclusive, so at age == chargeEnd both chargeAct and assaultAct run in
        // the same tick. The !shattered guard makes assaultAct fire exactly once, even on the tick
        // where age reaches chargeEnd.
        if (age <= couchEnd) {
            couchAct();
        } else if (age <= chargeEnd) {
            chargeAct();
        }
        if (age >= chargeEnd && !shattered) {
            assaultAct();
        }
        if (age > assaultEnd) {
            exposureAct();
        }
        // Splinters keep falling through every act once they exist; this list stays empty until
        // the impact.
        advanceSplinters();
        // The flash decays by 0.85 per tick after assaultAct sets it to 1, so the first frame
        // already sees 0.85. It drops below the 0.03 draw threshold after about 22 ticks (0.85^22
        // ≈ 0.028).
        flash *= 0.85F;
    }

    /** couch: the star blooms on the lance tip. */
    private void couchAct() {
        // levelled, running and exposed make each act's opening sounds and self-motion happen
        // once.
        if (!levelled) {
            levelled = true;
            sound(body().getCenter(), SoundEvents.CROP_BREAK, 0.7F, 0.65F);
            sound(body().getCenter(), SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.35F);
            sound(body().getCenter(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 1.9F);
        }
        gatherSelf(0.85F);
        // Reaches 1 after couchEnd ticks. The floor of 2 stops a one-tick couch from jumping
        // straight to full glow.
        star = Math.min(1.0F, star + 1.0F / Math.max(2, couchEnd));
        if (age % 4 == 0) {
            sound(lanceTip(age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F,
                    0.9F + star * 0.8F);
        }
        Vec3 tip = lanceTip(age);
        for (int i = 0; i < 3; i++) {
            Vec3 start = tip.add(jitter(span() * 0.55));
            mote(start, start.subtract(tip).scale(-0.09),
                    9 + rnd.nextInt(5), (0.05F + rnd.nextFloat() * 0.04F) * scale,
                    WHITE_HOT, STAR_GOLD, 0.0F, 0.93F);
        }
    }

    /** charge: the star stretches into a comet while the wielder runs. */
    private void chargeAct() {
        star = 1.0F;
        if (!running) {
            running = true;
            thrustSelf(0.0F);
            sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.7F);
            sound(body().getCenter(), SoundEvents.BREEZE_SHOOT, 0.9F, 0.8F);
            sound(body().getCenter(), SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.6F, 0.6F);
        }
        // The max guards the divisor, although the constructor already makes the charge at least 6
        // ticks long.
        float k = (float) (age - couchEnd) / Math.max(1, chargeEnd - couchEnd);
        // The 0.15 offset makes the comet visible from the first charge tick, above the 0.02 draw
        // threshold, and the min keeps it at most 1.
        comet = Math.min(1.0F, ease(Math.min(1.0F, k)) + 0.15F);
        Vec3 tip = lanceTip(age);
        // Newest tip first; the deque is trimmed to WAKE_POINTS, so the ribbon runs from the
        // current tip back to older positions.
        wake.addFirst(tip);
        while (wake.size() > WAKE_POINTS) {
            wake.removeLast();
        }
        if (age % 4 == 0) {
            sound(tip, SoundEvents.WIND_CHARGE_THROW, 0.45F, 0.85F + rnd.nextFloat() * 0.3F);
        }
        // the tail: motes streaming back from the tip.
        Vec3 back = forward().scale(-1.0);
        for (int i = 0; i < 4; i++) {
            mote(tip.add(jitter(span() * 0.35)),
                    back.scale(0.16D + rnd.nextDouble() * 0.12D).add(jitter(0.05D)),
                    10 + rnd.nextInt(7), 0.07F * scale,
                    rnd.nextBoolean() ? WHITE_HOT : STAR_GOLD, STAR_DEEP, 0.004F, 0.95F);
        }
        // ground skid: a dusty stripe beneath the run.
        if (age % 3 == 0) {
            Vec3 under = aboveFloor(new Vec3(body().getCenter().x, fieldY + 0.08,
                    body().getCenter().z)).add(jitter(0.4));
            puff(under, back.scale(0.05D).add(0.0D, 0.035D, 0.0D),
                    20 + rnd.nextInt(10), 0.30F, 0.04F, GRIT, 0.22F);
        }
    }

    /** impact: flash, sounds, knockdown, splinters, sparks and dust. */
    private void assaultAct() {
        shattered = true;
        flash = 1.0F;
        burstTick = age;
        // Position and axis are frozen here, so later movement of the target or wielder does not
        // drag the burst along.
        burstAt = impactPoint;
        burstAxis = forward();
        sound(burstAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.9F);
        sound(burstAt, SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, 0.55F);
        sound(burstAt, SoundEvents.WARDEN_SONIC_BOOM, 0.65F, 1.45F);
        sound(burstAt, SoundEvents.BAMBOO_BREAK, 0.9F, 0.55F);
        sound(burstAt, SoundEvents.GRASS_BREAK, 0.8F, 0.5F);
        traumaNear(0.9F, 40.0D);
        strikeTarget(1.7F, AbstractMoveFx.React.KNOCKDOWN);
        Vec3 f = forward();
        for (int i = 0; i < SPLINTERS; i++) {
            Splinter s = new Splinter();
            s.pos = burstAt.add(jitter(span() * 0.35));
            s.prev = s.pos;
            // thrown forward, spread sideways and lifted.
            s.vel = f.scale(0.18D + rnd.nextDouble() * 0.24D)
                    .add(perp(f, rnd.nextDouble() * Math.PI * 2.0).scale(0.10D + rnd.nextDouble() * 0.16D))
                    .add(0.0D, 0.16D + rnd.nextDouble() * 0.14D, 0.0D);
            s.axis = perp(f, rnd.nextDouble() * Math.PI * 2.0);
            s.spin = (rnd.nextDouble() - 0.5D) * 0.5D;
            s.turn = rnd.nextDouble() * Math.PI * 2.0;
            s.half = (float) (span() * (0.16D + rnd.nextDouble() * 0.16D));
            splinters.add(s);
        }
        // sparks bursting outward from the target's body.
        for (int i = 0; i < 34; i++) {
            Vec3 out = perp(burstAxis, rnd.nextDouble() * Math.PI * 2.0)
                    .add(jitter(0.35D)).normalize();
            mote(onTargetBody(), out.scale(0.30D + rnd.nextDouble() * 0.46D)
                            .add(0.0D, 0.10D, 0.0D),
                    14 + rnd.nextInt(12), 0.09F * scale,
                    rnd.nextInt(3) == 0 ? STAR_GOLD : WHITE_HOT, STAR_DEEP, 0.022F, 0.95F);
        }
        for (int i = 0; i < 9; i++) {
            puff(new Vec3(burstAt.x, fieldY + 0.1, burstAt.z).add(jitter(0.8D)),
                    new Vec3(0.0D, 0.06D, 0.0D).add(jitter(0.04D)),
                    26 + rnd.nextInt(12), 0.40F, 0.055F, GRIT, 0.26F);
        }
        // The wake is emptied so a stale trail cannot reappear; drawComet is skipped once
        // shattered anyway.
        wake.clear();
    }

    /** aftermath: the wielder sways, the stump sheds motes and dust rises. */
    private void exposureAct() {
        if (!exposed) {
            exposed = true;
            swaySelf(3, Math.max(5.0F, duration * 0.11F));
            recoilSelf(0.8F, 2.0F);
            sound(body().getCenter(), SoundEvents.AZALEA_LEAVES_BREAK, 0.6F, 0.75F);
            sound(body().getCenter(), SoundEvents.CROP_BREAK, 0.5F, 0.5F);
        }
        if (age % 3 == 0) {
            Vec3 torn = stubEnd(age);
            mote(torn.add(jitter(span() * 0.12D)),
                    new Vec3(0.0D, -0.02D, 0.0D).add(jitter(0.02D)),
                    16 + rnd.nextInt(8), 0.05F * scale, WHITE_HOT, STAR_DEEP, 0.003F, 0.94F);
        }
        if (age % 6 == 0) {
            sound(body().getCenter(), SoundEvents.GRASS_BREAK, 0.28F,
                    0.6F + rnd.nextFloat() * 0.3F);
        }
        // dust kicked up behind the wielder's feet.
        if (age % 2 == 0) {
            Vec3 foot = new Vec3(body().getCenter().x, fieldY + 0.06, body().getCenter().z);
            puff(foot.add(forward().scale(-span() * 0.2D)).add(jitter(span() * 0.35D)),
                    forward().scale(-0.05D).add(0.0D, 0.025D, 0.0D),
                    22 + rnd.nextInt(10), 0.28F, 0.04F, GRIT, 0.24F);
        }
    }

    private void advanceSplinters() {
        for (Splinter s : splinters) {
            if (s.resting) continue;
            s.prev = s.pos;
            // gravity and drag until the splinter reaches the field.
            s.vel = s.vel.add(0.0D, -0.032D, 0.0D).scale(0.978D);
            s.pos = s.pos.add(s.vel);
            s.turn += s.spin;
            // Rests at 0.4 of the half length above the field so the shard does not sink into the
            // ground.
            if (s.pos.y <= fieldY + s.half * 0.4D) {
                s.pos = new Vec3(s.pos.x, fieldY + s.half * 0.4D, s.pos.z);
                s.vel = Vec3.ZERO;
                // landed: lay the splinter flat on the ground.
                s.axis = new Vec3(s.axis.x, 0.0D, s.axis.z);
                if (s.axis.lengthSqr() < 1.0e-6D) s.axis = forward();
                s.axis = s.axis.normalize();
                s.resting = true;
            }
        }
    }

    // ==== rendering ========================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f left, Vector3f up, float t) {
        // Star and comet stop drawing once shattered, even though their levels are never reset.
        if (star > 0.02F && !shattered) {
            drawStar(buffer, cam, left, up, t);
        }
        if (comet > 0.02F && !shattered) {
            drawComet(buffer, cam, left, up, t);
        }
        if (flash > 0.03F) {
            drawBurst(buffer, cam, left, up);
        }
        if (shattered) {
            drawStubLight(buffer, cam, t);
        }
    }

    /** the star: a glowing core with rotating spokes, a forward spike and a
     *  camera-facing star burst. */
    private void drawStar(VertexConsumer buffer, Vec3 cam,
                          Vector3f left, Vector3f up, float t) {
        Vec3 tip = lanceTip(t);
        Vec3 axis = lanceDir(t);
        float r = (float) span() * 0.22F * star;
        float a = star * fade;
        FxGeometry.sphereBand(buffer, cam, tip, axis, r, -POLE, POLE,
                3, 12, STAR_DEEP, WHITE_HOT, 0.55F * a, 0.85F * a);
        for (int i = 0; i < STAR_SPOKES; i++) {
            double ang = t * 0.1 + i * (Math.PI / 4.0);
            Vec3 out = perp(axis, ang);
            Vec3 base = tip.add(out.scale(r * 0.4));
            Vec3 mid = aboveFloor(tip.add(out.scale(r + span() * 0.55 * star)));
            FxGeometry.shard(buffer, cam, base, mid, r * 0.3F,
                    STAR_GOLD, WHITE_HOT, 0.75F * a);
        }
        // the forward spike along the lance.
        FxGeometry.shard(buffer, cam, tip, tip.add(axis.scale(span() * 0.75 * star)),
                r * 0.34F, WHITE_HOT, STAR_GOLD, 0.8F * a);
        FxGeometry.starBurst(buffer, cam, left, up, tip.x, tip.y, tip.z,
                r * 3.2F, r * 0.7F, 5, STAR_GOLD, WHITE_HOT, 0.3F * a, t * 0.16F);
    }

    /** the comet: drawn-out inner core, wing-shard head-dress, trail. */
    private void drawComet(VertexConsumer buffer, Vec3 cam,
                           Vector3f left, Vector3f up, float t) {
        Vec3 tip = lanceTip(t);
        Vec3 axis = lanceDir(t);
        Vec3 back = axis.scale(-1.0);
        double s = span();
        float a = comet * fade;
        // head: elongated inner core stretched along the flight line.
        FxGeometry.sphereBand(buffer, cam, tip, axis,
                (float) s * 0.3F * comet, -POLE, POLE,
                CORE_RINGS, CORE_SIDES, STAR_GOLD, WHITE_HOT, 0.45F * a, 0.8F * a);
        Vec3 coreBack = aboveFloor(tip.add(back.scale(s * (1.7 + 0.9 * comet))));
        FxGeometry.cylinder(buffer, cam, tip.add(axis.scale(s * 0.1)), coreBack,
                (float) s * 0.14F, (float) s * 0.92F * comet, PLUME_SIDES,
                WHITE_HOT, STAR_DEEP, 0.34F * a, 0.0F);
        FxGeometry.cylinder(buffer, cam, tip, coreBack.add(axis.scale(s * 0.55)),
                (float) s * 0.07F, (float) s * 0.44F * comet, PLUME_SIDES,
                WHITE_HOT, STAR_GOLD, 0.45F * a, 0.05F * a);
        // head-dress: wing shards sweeping back off the bright head.
        for (int i = 0; i < RAKE; i++) {
            double ang = t * 0.22 + i * (Math.PI / 3.0);
            Vec3 out = perp(axis, ang);
            Vec3 from = tip.add(out.scale(s * 0.18));
            Vec3 to = aboveFloor(tip.add(back.scale(s * (1.3 + 0.7
                            * Math.abs(Math.sin(ang + t * 0.3)))))
                    .add(out.scale(s * 0.72 * comet)));
            FxGeometry.shard(buffer, cam, from, to,
                    (float) s * 0.10F, WHITE_HOT, STAR_DEEP, 0.55F * a);
        }
        // trail: edge flow when hands are drawn, otherwise ribbons along the wake.
        if (hasHands()) {
            float w = (float) s * 0.12F;
            // If the call with side 1 returns false, side -1 is tried with the same settings.
            if (!edgeFlow(buffer, cam, left, up, 1, 260L, w,
                    STAR_GOLD, WHITE_HOT, 0.85F * a)) {
                edgeFlow(buffer, cam, left, up, -1, 260L, w,
                        STAR_GOLD, WHITE_HOT, 0.85F * a);
            }
        } else if (wake.size() > 2
                && wake.getFirst().distanceToSqr(wake.getLast()) > WAKE_MIN_SPAN) {
            Vec3[] pts = wake.toArray(new Vec3[0]);
            // wide faint sheet under a narrower bright core.
            FxGeometry.ribbon(buffer, cam, left, up, pts,
                    (float) s * 0.26F * comet, (float) s * 0.03F,
                    STAR_GOLD, STAR_DEEP, 0.40F * a, 0.0F);
            FxGeometry.ribbon(buffer, cam, left, up, pts,
                    (float) s * 0.10F * comet, (float) s * 0.01F,
                    WHITE_HOT, STAR_GOLD, 0.55F * a, 0.0F);
        }
    }

    /** the impact burst: claw shards, axis shards, a disc, a core and a
     *  camera-facing ring, all opening as the flash fades. */
    private void drawBurst(VertexConsumer buffer, Vec3 cam,
                           Vector3f left, Vector3f up) {
        float a = flash * fade;
        // open rises as the flash fades, so the shards, disc and ring grow while they dim.
        float open = 1.0F - flash;
        double s = span();
        float reach = (float) (s * (0.7 + open * 2.6));
        // claws: 16 alternating-length shards around the impact axis.
        for (int i = 0; i < BURST_SPOKES; i++) {
            // Spokes are 22.5 degrees apart (PI / 8). The low three bits of burstTick add a
            // rotation of 0 to 0.35 rad, so bursts started on different ticks do not line up.
            double ang = i * (Math.PI / (BURST_SPOKES / 2.0)) + (burstTick & 7) * 0.05;
            Vec3 out = perp(burstAxis, ang);
            // Even spokes reach full length and odd ones 62 %, giving the alternating claw
            // outline.
            float len = reach * ((i % 2 == 0) ? 1.0F : 0.62F);
            FxGeometry.shard(buffer, cam, burstAt.add(out.scale(s * 0.16)),
                    aboveFloor(burstAt.add(out.scale(len))),
                    (float) s * 0.13F, WHITE_HOT, STAR_GOLD, 0.80F * a);
        }
        // two shards along the impact axis, forward and back.
        FxGeometry.shard(buffer, cam, burstAt, burstAt.add(burstAxis.scale(reach * 1.25)),
                (float) s * 0.22F, WHITE_HOT, STAR_DEEP, 0.60F * a);
        FxGeometry.shard(buffer, cam, burstAt, burstAt.subtract(burstAxis.scale(reach * 0.55)),
                (float) s * 0.18F, STAR_GOLD, STAR_DEEP, 0.45F * a);
        FxGeometry.disc(buffer, cam, burstAt, burstAxis, reach * 0.9F,
                18, WHITE_HOT, STAR_DEEP, 0.55F * a, 0.0F);
        // a hot core at the impact point, shrinking with the flash.
        FxGeometry.sphereBand(buffer, cam, burstAt, burstAxis,
                (float) s * 0.42F * flash, -POLE, POLE, CORE_RINGS, CORE_SIDES,
                STAR_GOLD, WHITE_HOT, 0.5F * a, 0.7F * a);
        MoveFxDraw.camRing(buffer, cam, left, up, burstAt,
                (float) (s * (0.9 + open * 2.2)), (float) s * 0.1F,
                WHITE_HOT, 0.45F * a, 26);
    }

    /** a glow at the stump end that fades out after the assault. */
    private void drawStubLight(VertexConsumer buffer, Vec3 cam, float t) {
        // Clamps to 1 before assaultEnd, then fades linearly over max(6, 0.35 * duration) ticks;
        // with 60 ticks that is 21 ticks.
        float lit = Math.max(0.0F, Math.min(1.0F, 1.0F
                - (t - assaultEnd) / Math.max(6.0F, duration * 0.35F)));
        float a = lit * fade;
        if (a <= 0.02F) return;
        Vec3 axis = lanceDir(t);
        Vec3 rest = stubEnd(t);
        FxGeometry.disc(buffer, cam, rest, axis, (float) span() * 0.14F,
                10, WHITE_HOT, STAR_DEEP, 0.45F * a, 0.0F);
    }

    /** the dark layer: the leek stalk and its splinters. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam,
                              Vector3f left, Vector3f up, float t) {
        drawStalk(fog, cam, t);
        drawSplinters(fog, cam, t);
    }

    private void drawStalk(VertexConsumer fog, Vec3 cam, float t) {
        // the stalk is only drawn when no hands are drawn.
        if (hasHands()) {
            return;
        }
        float alpha = 0.92F * fade;
        if (alpha <= 0.02F) return;
        Vec3 grip = forwardPoint();
        Vec3 axis = lanceDir(t);
        // After the burst only 22 % of the shaft remains, and tipNode and end shrink with it.
        float len = lanceLength() * shaftLeft();
        float r = (float) span() * 0.11F;
        // shaft: green into pale, tapering toward the tip.
        Vec3 tipNode = aboveFloor(grip.add(axis.scale(len * 0.74)));
        Vec3 end = aboveFloor(grip.add(axis.scale(len)));
        FxGeometry.cylinder(fog, cam, grip, tipNode, r, r * 0.72F, SHAFT_SIDES,
                LEEK_GREEN, LEEK_PALE, alpha, alpha);
        if (!shattered) {
            FxGeometry.cylinder(fog, cam, tipNode, end, r * 0.72F, r * 0.05F,
                    SHAFT_SIDES, LEEK_PALE, LEEK_PALE, alpha, alpha);
        } else {
            // the cut gone ragged: three fractures.
            for (int i = 0; i < 3; i++) {
                Vec3 out = perp(axis, i * (2.0 * Math.PI / 3.0) + 0.4);
                FxGeometry.shard(fog, cam, tipNode.add(out.scale(r * 0.4)),
                        end.add(out.scale(r * 0.7)).add(axis.scale(r * 1.4)),
                        r * 0.28F, LEEK_PALE, LEEK_GREEN, alpha);
            }
        }
        // a bulb behind the grip with trailing fronds.
        Vec3 root = grip.subtract(axis.scale(span() * 0.16));
        FxGeometry.sphereBand(fog, cam, root, axis, r * 1.25F, -POLE, POLE,
                2, 8, LEEK_PALE, LEEK_PALE, alpha, alpha);
        // The fronds are dropped once shattered; the bulb stays.
        if (!shattered) {
            for (int i = 0; i < 4; i++) {
                Vec3 out = perp(axis, i * (Math.PI / 2.0) + t * 0.02);
                Vec3 hair = root.subtract(axis.scale(span() * 0.95))
                        .add(out.scale(span() * (0.45 + 0.08 * Math.sin(t * 0.18 + i))));
                FxGeometry.shard(fog, cam, root, aboveFloor(hair),
                        r * 0.45F, LEEK_DARK, LEEK_GREEN, alpha * 0.9F);
            }
        }
    }

    /** splinters, interpolated between ticks until they come to rest. */
    private void drawSplinters(VertexConsumer fog, Vec3 cam, float t) {
        if (splinters.isEmpty()) return;
        // t is the render time in ticks; the fraction past the current tick interpolates prev to
        // pos. It is clamped so a frame slightly out of step cannot extrapolate.
        double pt = Math.max(0.0, Math.min(1.0, t - age));
        float alpha = 0.9F * fade;
        for (Splinter s : splinters) {
            // Resting splinters skip interpolation because prev still holds the position from
            // before landing.
            Vec3 at = s.resting ? s.pos : s.prev.lerp(s.pos, pt);
            double turn = s.resting ? s.turn : s.turn + s.spin * pt;
            Vec3 a = perp(s.axis, turn).scale(0.45D).add(s.axis.scale(0.9D)).normalize();
            FxGeometry.shard(fog, cam, at.subtract(a.scale(s.half)), at.add(a.scale(s.half)),
                    s.half * 0.34F, LEEK_GREEN, LEEK_PALE, alpha);
        }
    }
}
