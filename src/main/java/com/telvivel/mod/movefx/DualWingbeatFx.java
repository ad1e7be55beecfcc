package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Twin Wingbeat: a double punch. A mantle forms over the caster while feathers
 * drift down and dust rises at the feet, then two downbeats land on the target.
 * Each downbeat plays a punch or jab gesture, strikes the target, flashes a
 * collar around the caster, opens a ground wind ring spreading from the
 * caster's feet and fires a plate at the impact point that follows the target.
 * All timings are scaled from a 50-tick nominal shape to the real duration.
 */
final class DualWingbeatFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFE9F7FF;
    private static final int SKY = 0xFFAFD9FF;
    private static final int GHOST = 0xFFC8E4FF;

    private static final int DUST = 0xFF6E6252;
    private static final int GRIT = 0xFF3E382F;

    private static final int NOMINAL = 50;
    private static final int MANTLE_END = 14;
    private static final int BEAT_ONE_NOMINAL = 24;
    private static final int BEAT_TWO_NOMINAL = 30;

    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;

    private static final int JAB_LAG = 3;
    private static final int BEAT_GAP_MIN = 4;

    private static final int WASH_SPOKES = 16;
    private static final double WASH_SPEED = 0.34;
    private static final double WASH_REACH = 3.2;
    private static final float WASH_TICKS = 24f;

    private static final float POLE = 1.5708f;

    private static final float PLATE_TICKS = 13f;
    private static final float KEEN_TICKS = 6f;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    private final Entity user;

    /** Last tick of the mantle phase. */
    private final int mantleEnd;
    /** The opening downbeat. */
    private final int beatOne;
    /** The closing downbeat. */
    private final int beatTwo;
    /** Tick the off-hand jab gesture is played. */
    private final int jabAt;
    /** +1 or -1: side of the first punch, picked from the timing parity. */
    private final int leadSide;

    /** Ground ring of the wind bank around the caster's feet. */
    private final Vec3[] wash = new Vec3[WASH_SPOKES];
    /** Current radius of the wind bank ring. */
    private double washRadius;
    /** Tick the wind bank opens, or -1. */
    private int washFrom = -1;

    /** Tick of the latest downbeat, or -1. */
    private int beatAt = -1;
    /** Impact point relative to the target centre at the latest downbeat, or null. */
    private Vec3 plateOffset;
    private Vec3 plateAxis = new Vec3(1, 0, 0);
    private boolean struckOne;
    private boolean struckTwo;
    private boolean mantled;

    /** Mantle strength 0..1 — rises over the mantle phase, decays after it. */
    private float press;
    /** Collar strength 0..1. */
    private float collar;

    private Vec3 stand;

    DualWingbeatFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        int minContact = (int) Math.ceil(duration * CONTACT_MIN);
        int maxContact = (int) Math.floor(duration * CONTACT_MAX);
        // Clamped into the contact window and leaves BEAT_GAP_MIN ticks before maxContact for the
        // second beat. For duration 50: window 23..31, beat(24) = 24, so beatOne = 24.
        this.beatOne = Math.max(minContact, Math.min(maxContact - BEAT_GAP_MIN, beat(BEAT_ONE_NOMINAL)));
        // At least BEAT_GAP_MIN ticks after beatOne, but never past maxContact. For duration 50,
        // beat(30) = 30, which lies within 28..31. For short durations the window can be narrower
        // than the gap, and then beatTwo ends less than BEAT_GAP_MIN after beatOne.
        this.beatTwo = Math.min(maxContact, Math.max(beatOne + BEAT_GAP_MIN, beat(BEAT_TWO_NOMINAL)));
        // The jab comes JAB_LAG ticks before the second beat, but always at least one tick after
        // the first. For duration 50 that is tick 27.
        this.jabAt = Math.max(beatOne + 1, beatTwo - JAB_LAG);
        // Ends the mantle at least BEAT_GAP_MIN ticks before the first beat, with a floor of 2.
        // The floor also keeps mantle() from dividing by zero. For duration 50: min(20, 7) = 7.
        this.mantleEnd = Math.max(2, Math.min(beatOne - BEAT_GAP_MIN, beat(MANTLE_END)));
        // The lead side depends only on the parity of duration + beatOne, so a given duration
        // always punches with the same side first. For duration 50: 50 + 24 is even, so the lead
        // side is +1.
        this.leadSide = ((duration + beatOne) & 1) == 0 ? 1 : -1;
    }

    private int beat(int nominal) {
        // Rescales a tick from the 50-tick shape to the real duration, with a floor of 1. For
        // example, nominal 24 at duration 30 gives round(14.4) = 14.
        return Math.max(1, java.lang.Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    private AABB body() {
        // A posed box takes priority. After that comes the live entity's drawn box, and last a
        // fixed box around source for when the caster is absent or removed.
        AABB posed = posedUserBox();
        if (posed != null) {
            return posed;
        }
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Longest axis of the caster's box — the body's own scale. */
    private double reach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // Guards against a degenerate box, so that sizes derived from reach never collapse to
        // zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the aim is near-vertical, its flat part vanishes, so this falls back to +X instead
        // of normalizing a zero vector.
        return flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        // A flat aim crossed with UP is never zero, but the fallback keeps normalize safe
        // regardless.
        return s.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private Vec3 stand() {
        if (stand == null) {
            stand = casterGround();
        }
        return stand;
    }

    private Vec3 footAt(int side) {
        // Live foot position when available, otherwise an estimate from the body box.
        Vec3 live = liveFoot(side);
        if (live != null) {
            return live;
        }
        AABB box = body();
        // Places the foot about a quarter of the box width to one side, using the sign of side.
        return stand().add(flatSide().scale(box.getXsize() * 0.26 * side));
    }

    private Vec3 floorUnder(Vec3 at) {
        return new Vec3(at.x, surfaceUnder(at.x, at.z, stand().y), at.z);
    }

    private Vec3 hub() {
        AABB box = body();
        return new Vec3(box.getCenter().x, box.minY + box.getYsize() * 0.38, box.getCenter().z);
    }

    /** Where the plate is on the target now: the impact point carried along with it. */
    private Vec3 plate() {
        // Before any downbeat, and after a miss, this is the static impact point. Otherwise the
        // offset is re-added to the current target centre each frame, so the plate moves with the
        // target.
        return plateOffset == null ? impactPoint : targetCenter.add(plateOffset);
    }

    private double victimHalf() {
        AABB posed = posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        double span = Math.max(box.getXsize(), box.getYsize());
        return (span > 0.001 ? span : 1.0) * 0.5;
    }

    /** The target entity's id ({@code -1} for a fixed point), for the rig gestures. */
    private int targetId() {
        Entity t = targetEntity();
        return t == null ? -1 : t.getId();
    }

    @Override
    protected void onTick() {
        // Refreshed every tick so that the wash and the foot effects track a moving caster.
        // stand() only fills this lazily when it is called before the first tick.
        stand = casterGround();
        if (age <= mantleEnd) {
            mantle();
        }
        // The lead punch gesture starts on the first tick and runs for the whole effect.
        if (age == 1 && user != null) {
            RigGestures.punch(user.getId(), leadSide, duration, targetId());
        }
        // The struck flags make each downbeat fire at most once, even if age is seen at the same
        // value twice.
        if (age == beatOne && !struckOne) {
            struckOne = true;
            downbeat(0.95f, React.SNAP, leadSide);
        }
        // The off-hand jab plays between the beats, leading into the second downbeat.
        if (age == jabAt && user != null) {
            RigGestures.jab(user.getId(), -leadSide, targetId());
        }
        if (age == beatTwo && !struckTwo) {
            struckTwo = true;
            // The second beat is stronger and lands from the opposite side of the lead punch.
            downbeat(1.2f, React.SPIN, -leadSide);
        }
        advanceWash();
        // The collar decays by a factor of 0.82 per tick. After a beat it drops below the 0.04
        // draw threshold in about 16 ticks.
        collar *= 0.82f;
        if (age > mantleEnd) {
            // The mantle only decays after its phase ends. During the phase, mantle() raises it
            // instead.
            press *= 0.94f;
        }
    }

    /** Mantle phase: the mantle builds up, feathers drift down and dust rises at the feet. */
    private void mantle() {
        // Reaches 1 in mantleEnd ticks. mantleEnd is at least 2, so this never divides by zero.
        press = Math.min(1f, press + (1f / mantleEnd));
        // Plays the mantle sounds once, on the first mantle tick.
        if (!mantled) {
            mantled = true;
            sound(body().getCenter(), SoundEvents.ELYTRA_FLYING, 0.55f, 0.7f);
            sound(body().getCenter(), SoundEvents.WOOL_BREAK, 0.45f, 0.6f);
        }
        // Feathers drifting slowly down around the caster's body.
        for (int i = 0; i < 2; i++) {
            Vec3 at = onCasterBody();
            mote(at.add(0, reach() * 0.45 * rnd.nextDouble(), 0),
                    new Vec3(0, -0.055 - rnd.nextDouble() * 0.04, 0).add(jitter(0.015)),
                    12 + rnd.nextInt(6), 0.045f * scale, PALE, GHOST, 0f, 0.95f);
        }
        if (age % 3 == 0) {
            // Alternates the foot by tick parity. Dust appears only every third tick, so the sides
            // change over a 6-tick cycle.
            Vec3 foot = floorUnder(footAt(age % 2 == 0 ? 1 : -1));
            puff(foot.add(jitter(0.18)).add(0, 0.04, 0), new Vec3(0, 0.02, 0).add(jitter(0.01)),
                    18 + rnd.nextInt(8), 0.18f, 0.026f, DUST, 0.2f, 0.002f, 0.94f);
        }
    }

    /**
     * A downbeat: the collar flashes, the wind bank opens, the target is struck,
     * and the plate is anchored at the impact point relative to the target.
     *
     * @param side the punching side, +1 or -1
     */
    private void downbeat(float power, React how, int side) {
        collar = 1f;
        beatAt = age;
        // Stored relative to the target so that plate() can follow the target afterwards.
        // plateAxis freezes the aim of this beat.
        plateOffset = impactPoint.subtract(targetCenter);
        plateAxis = dir;
        startWash();
        strikeTarget(power, how);
        traumaNear(0.24f + 0.26f * power, 28.0);

        Vec3 at = plate();
        // A lower pitch on the second beat. struckTwo is already set before this call for that
        // beat.
        sound(body().getCenter(), SoundEvents.PHANTOM_FLAP, 0.95f, struckTwo ? 0.75f : 0.9f);
        sound(body().getCenter(), SoundEvents.WIND_CHARGE_THROW, 0.7f, struckTwo ? 0.85f : 1.05f);
        sound(at, SoundEvents.WIND_CHARGE_BURST.value(), 0.85f, struckTwo ? 0.8f : 1.0f);
        sound(at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.85f);
        sound(at, SoundEvents.WOOL_HIT, 0.6f, 0.65f);

        // Impact bloom on the target, biased toward the punching side and the aim.
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0)
                    .add(flatSide().scale(side * 0.35)).add(dir.scale(0.22)).normalize();
            mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.3)
                            .add(0, 0.07, 0), 14 + rnd.nextInt(10), 0.055f * scale,
                    rnd.nextBoolean() ? WHITE : SKY, PALE, 0.014f, 0.95f);
        }

        // Wind puffs at the impact point, then a ring of dust on the ground below it.
        for (int i = 0; i < 9; i++) {
            puff(at.add(jitter(0.32)), dir.scale(0.05).add(jitter(0.02))
                            .add(0, 0.02, 0), 20 + rnd.nextInt(10), 0.3f, 0.045f,
                    GHOST, 0.26f, 0.001f, 0.95f);
        }
        Vec3 g = groundAt(at.x, at.z);
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(g.add(flat.scale(0.3 + rnd.nextDouble() * 0.6)).add(0, 0.05, 0),
                    flat.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                    24 + rnd.nextInt(10), 0.3f, 0.048f, DUST, 0.28f, 0.0018f, 0.94f);
        }
    }

    private void startWash() {
        washFrom = age;
        // Each beat restarts the ring at 0.35 × reach, even if the earlier wash is still
        // spreading.
        washRadius = reach() * 0.35;
        Vec3 foot = stand();
        for (int i = 0; i < WASH_SPOKES; i++) {
            double a = i * (Math.PI * 2 / WASH_SPOKES);
            double x = foot.x + Math.cos(a) * washRadius;
            double z = foot.z + Math.sin(a) * washRadius;
            wash[i] = new Vec3(x, surfaceUnder(x, z, foot.y), z);
        }
    }

    private void advanceWash() {
        // Only runs for WASH_TICKS ticks after the wash starts.
        if (washFrom < 0 || age - washFrom > WASH_TICKS) {
            return;
        }
        float k = clamp01((age - washFrom) / WASH_TICKS);
        // Growth slows as k rises, down to 30% at the end, and is capped at WASH_REACH × reach.
        washRadius = Math.min(washRadius + reach() * WASH_SPEED * (1.0 - k * 0.7), reach() * WASH_REACH);
        double r = washRadius;
        Vec3 foot = stand();
        for (int i = 0; i < WASH_SPOKES; i++) {
            double a = i * (Math.PI * 2 / WASH_SPOKES);
            double x = foot.x + Math.cos(a) * r;
            double z = foot.z + Math.sin(a) * r;
            wash[i] = new Vec3(x, surfaceUnder(x, z, foot.y), z);
            // On even ticks, only one spoke in four emits particles, and the chosen set rotates
            // each time. This spreads the particles around the ring.
            if (age % 2 == 0 && i % 4 == (age / 2) % 4) {
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(wash[i].add(0, 0.05, 0), out.scale(0.05 + rnd.nextDouble() * 0.05)
                                .add(0, 0.035, 0), 22 + rnd.nextInt(10), 0.26f, 0.04f,
                        DUST, 0.26f, 0.002f, 0.93f);
                mote(wash[i].add(0, 0.06, 0), out.scale(0.08).add(0, 0.05, 0),
                        16 + rnd.nextInt(8), 0.032f * scale, GRIT, DUST, 0.026f, 0.95f);
            }
        }
    }

    @Override
    protected void onMissed() {
        // Clearing the offset makes plate() fall back to the impact point, and hides the plate.
        plateOffset = null;
        beatAt = -1;
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, float t) {
        if (fade <= 0.03f) {
            return;
        }
        drawMantle(b, c, t);
        drawCollar(b, c);
        drawWash(b, c, L, U, t);
        drawPlate(b, c, L, U, t);
    }

    /** The mantle disc and ring over the caster's head, until the first downbeat. */
    private void drawMantle(VertexConsumer b, Vec3 c, float t) {
        // The mantle is hidden as soon as the first beat lands, even though press keeps decaying
        // afterwards.
        if (press <= 0.03f || struckOne) {
            return;
        }
        AABB box = body();
        double r = reach();
        Vec3 over = new Vec3(box.getCenter().x, box.maxY + r * 0.16, box.getCenter().z);
        float a = 0.26f * press * fade;
        FxGeometry.disc(b, c, over, UP, (float) (r * 0.7 * press), 20,
                PALE, SKY, a, 0f);
        FxGeometry.ringDir(b, c, over.x, over.y, over.z, UP, (float) (r * 0.7 * press),
                (float) (r * 0.035), GHOST, a * 1.4f, 20);
    }

    /** The collar band and hoop around the caster's hub, growing as it fades. */
    private void drawCollar(VertexConsumer b, Vec3 c) {
        if (collar <= 0.04f) {
            return;
        }
        AABB box = body();
        double r = Math.max(box.getXsize(), box.getZsize()) * 0.5;
        Vec3 canopy = hub();
        // The collar widens as it fades, from 1× up to 1.9× when collar reaches 0.
        float grow = 1f + (1f - collar) * 0.9f;
        float a = 0.34f * collar * fade;
        FxGeometry.sphereBand(b, c, canopy, UP, (float) (r * 1.25 * grow),
                -POLE, -0.35f, 2, 18, SKY, PALE, a, a * 0.35f);
        FxGeometry.ringDir(b, c, canopy.x, canopy.y, canopy.z, UP,
                (float) (r * 1.3 * grow), (float) (r * 0.16), GHOST, a * 1.2f, 20);
    }

    /** The spreading ground ring with short upright spokes at each point. */
    private void drawWash(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, float t) {
        if (washFrom < 0 || wash[0] == null) {
            return;
        }
        float since = t - washFrom;
        // Uses the frame time t, so the wash can end between ticks.
        if (since < 0 || since >= WASH_TICKS) {
            return;
        }
        float k = clamp01(since / WASH_TICKS);
        float a = (1f - k) * 0.4f * fade;
        double r = reach();
        // The spokes shrink as the wash fades.
        float lift = (float) (r * 0.1 * (1f - k));
        for (int i = 0; i < WASH_SPOKES; i++) {
            Vec3 p0 = wash[i];
            Vec3 p1 = wash[(i + 1) % WASH_SPOKES];
            // The ring is filled in startWash, so nulls only appear before that. The guard still
            // protects the wrap-around neighbour.
            if (p0 == null || p1 == null) {
                continue;
            }
            FxGeometry.segment(b, c, L, U, p0.add(0, 0.05, 0), p1.add(0, 0.05, 0),
                    (float) (r * 0.055), PALE, a);
            FxGeometry.cylinder(b, c, p0.add(0, 0.03, 0), p0.add(0, lift, 0),
                    (float) (r * 0.03), (float) (r * 0.01), 6, GHOST, PALE, a * 0.9f, 0f);
        }
    }

    /**
     * The plate at the impact point, facing along the strike direction and
     * following the target. It widens and fades after the downbeat, with a
     * short star burst at its start.
     */
    private void drawPlate(VertexConsumer b, Vec3 c, Vector3f L, Vector3f U, float t) {
        if (beatAt < 0 || missed || plateOffset == null) {
            return;
        }
        float since = t - beatAt;
        if (since < 0 || since >= PLATE_TICKS) {
            return;
        }
        float k = clamp01(since / PLATE_TICKS);
        double r = victimHalf();
        // Pulled back slightly toward the caster along the strike axis.
        Vec3 at = plate().subtract(plateAxis.scale(r * 0.14));
        float a = (1f - k) * fade;
        float wide = (float) (r * (0.55 + 1.05 * k));
        FxGeometry.disc(b, c, at, plateAxis, wide, 20, WHITE, SKY, 0.34f * a, 0f);
        FxGeometry.ringDir(b, c, at.x, at.y, at.z, plateAxis, wide,
                (float) (r * 0.13 * (1f - k) + 0.02), PALE, 0.5f * a, 22);
        // A short flared tube along the strike axis.
        FxGeometry.cylinder(b, c, at.subtract(plateAxis.scale(r * 0.1)),
                at.add(plateAxis.scale(r * 0.24)), wide * 0.55f, wide, 18, WHITE, GHOST, 0.26f * a, 0f);
        // The star burst runs only during the first KEEN_TICKS of the plate, growing from 0.5 to
        // 1.5 times its base size while fading out.
        if (since < KEEN_TICKS) {
            float kk = since / KEEN_TICKS;
            FxGeometry.starBurst(b, c, L, U, at.x, at.y, at.z, (float) (r * 0.45 * (0.5f + kk)),
                    (float) (r * 0.09), 4, WHITE, PALE, 0.4f * (1f - kk) * fade, t * 0.2f);
        }
    }

    /**
     * Dark pass: dust pools under every other point of the ground ring, and
     * while the collar is strong, a dark column from the hub down to the feet
     * with a pool under it.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 c, Vector3f L, Vector3f U, float t) {
        if (fade <= 0.03f) {
            return;
        }
        if (washFrom >= 0 && wash[0] != null) {
            float since = t - washFrom;
            if (since < 0 || since >= WASH_TICKS) {
                // Returning here also skips the collar column below, so the column only shows
                // while a wash is active.
                return;
            }
            float a = (1f - since / WASH_TICKS) * 0.34f * fade;
            double r = reach();
            // Only even spokes get pools, which gives 8 of the 16.
            for (int i = 0; i < WASH_SPOKES; i += 2) {
                Vec3 p = wash[i];
                if (p == null) {
                    continue;
                }
                FxGeometry.disc(fog, c, p.add(0, 0.02, 0), UP, (float) (r * 0.22), 10,
                        GRIT, DUST, a, 0f);
            }
            if (collar > 0.05f) {
                Vec3 foot = stand();
                FxGeometry.cylinder(fog, c, hub(), foot.add(0, 0.03, 0), (float) (r * 0.1), (float) (r * 0.52), 14,
                        GRIT, DUST, 0.16f * collar * fade, 0.30f * collar * fade);
                FxGeometry.disc(fog, c, foot.add(0, 0.02, 0), DOWN, (float) (r * 0.52), 14, GRIT, DUST,
                        0.26f * collar * fade, 0f);
            }
        }
    }
}
