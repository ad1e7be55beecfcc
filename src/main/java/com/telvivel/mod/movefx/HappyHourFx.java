package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Happy hour: the caster sways and a rising fanfare calls up a glowing lamp that hangs high above them.
 * Coins then rain out of the lamp, each a small tumbling cylinder that skips once on the ground (leaving a
 * ring and a few motes) before settling flat, while a gold ring on the ground opens around the caster.
 * When the rain ends a toast plays, settled coins glint now and then, and the ground ring widens and fades.
 */
final class HappyHourFx extends AbstractSelfFx {

    // --- palette --------------------------------------------------------------------------------
    private static final int GOLD = 0xFFFFD34A;         // lamp, ground ring, falling coin faces
    private static final int PALE_GOLD = 0xFFFFEFA8;    // lamp edge, impact rings, motes
    private static final int BRASS = 0xFFC28B2E;        // falling coin rims, settled coin faces
    private static final int DEEP_BRASS = 0xFF7C5516;   // settled coin rims
    private static final int WHITE = 0xFFFFFBE8;        // lamp core, glints
    // --- timing (beats; scaled to the ability's total duration) ----------------------------------
    private static final int NOMINAL = 56;
    private static final int CALL_END = 10;             // the ground ring has opened by here
    private static final int LAMP_AT = 14;              // the lamp snaps on
    private static final int RAIN_END = 42;             // the last coins drop
    private static final int END_AT = 56;               // everything has rolled off by here
    private static final int SWAY_BEATS = 6;            // sways of the caster
    // --- coins ------------------------------------------------------------------------------------
    private static final int COINS = 26;
    private static final int COIN_SIDES = 6;
    private static final int DROP_PER_TICK = 2;         // coins dropped per tick during the rain
    private static final float COIN_FALL = 0.042F;
    private static final float COIN_DRAG = 0.985F;
    private static final double SKIP_KEEP = 0.3;        // share of velocity kept after the floor skip
    private static final double REST_LIFT = 0.05;       // resting height above the floor
    private static final double TUMBLE_TILT = 0.8;      // how cocked off vertical the tumbling axis wanders
    // --- the staged world ------------------------------------------------------------------------
    private static final double FIELD = 2.6;            // rain radius, in caster sizes
    private static final double SKY = 4.2;              // lamp height above the caster, in caster sizes
    private static final int LAMP_SIDES = 20;
    private static final int GROUND_SEGS = 28;
    private static final double GROUND_LIFT = 0.04;
    private static final int CLINK_LIFE = 7;
    private static final int MAX_CLINKS = 8;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A coin: a small tumbling cylinder. */
    private static final class Coin {
        Vec3 pos, prev, vel;
        /** The face direction spins in the plane of these two axes. */
        Vec3 turnU, turnV;
        double turnSpeed, turnPhase;
        float radius;
        boolean skipped, rested;
        int bornAt;
        double floor = Double.NaN;
    }

    /** A short-lived ring where a coin first hits the floor. */
    private record Clink(Vec3 at, int born) {}

    private final List<Coin> coins = new ArrayList<>();
    private final List<Clink> clinks = new ArrayList<>();
    private final int callEnd, lampAt, rainEnd, endAt;
    private final float swayPeriod;
    private int dropped;
    private int fanfare;
    private float lampFlash;
    private Vec3[] platePts;
    private boolean toasted;
    private float memoT = Float.NaN;
    private AABB memoShell;

    HappyHourFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        callEnd = Math.max(4, beat(CALL_END));
        lampAt = Math.max(callEnd + 2, beat(LAMP_AT));
        rainEnd = Math.max(lampAt + 10, beat(RAIN_END));
        // Each stage is kept a few ticks after the one before it, so short durations still play
        // every stage in order. With a duration of 20: callEnd 4, lampAt 6, rainEnd 16, endAt 19
        // after capping at duration - 1 and flooring at rainEnd + 4.
        endAt = Math.max(rainEnd + 4, Math.min(duration - 1, beat(END_AT)));
        // Fits a little over SWAY_BEATS sways into the ticks before the rain ends, never quicker
        // than 4 ticks a sway. For example, with rainEnd 42 the period is 41 / 6.25, about 6.56
        // ticks.
        swayPeriod = Math.max(4.0F, (rainEnd - 1) / (SWAY_BEATS + 0.25F));
    }

    private int beat(int nominal) {
        // Rescales a beat on the nominal 56-beat timeline to ticks of this ability's duration,
        // never below 1. For example, with a duration of 28, beat 14 becomes 7 ticks and beat 1
        // rounds to 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) { return v < 0.0F ? 0.0F : Math.min(1.0F, v); }

    private static float ease(float k) { float e = clamp01(k); return e * e * (3.0F - 2.0F * e); }

    private void frameAt(float t) {
        // Caches the pose box for each distinct instant, so the tick and the several helpers
        // called in one frame do not query the pose again.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        // Falls back to the plain body box when no posed box is available, so shell() never
        // returns null.
        memoShell = posed != null ? posed : body();
    }

    private AABB shell() {
        if (memoShell == null) frameAt(age);
        return memoShell;
    }

    /** Largest extent of the caster's pose box. */
    private double reach() {
        AABB b = shell();
        // The 0.1 floor keeps the field, the lamp height and coin sizes above zero even for a
        // degenerate box.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    private double field() { return reach() * FIELD; }

    /** The lamp hangs directly over the caster. */
    private Vec3 lampCentre() {
        Vec3 g = casterGround();
        return new Vec3(g.x, g.y + reach() * SKY, g.z);
    }

    /** A coin's face direction at an instant: its axis spinning in the plane of its two turn axes. */
    private static Vec3 faceOf(Coin c, float t) {
        double a = c.turnPhase + c.turnSpeed * t;
        Vec3 n = c.turnU.scale(Math.cos(a)).add(c.turnV.scale(Math.sin(a)));
        // The turn axes are unit length and orthogonal, so n is normally unit length. The
        // near-zero check guards against bad axes so the face never becomes NaN.
        return n.lengthSqr() < 1.0e-9 ? UP : n.normalize();
    }

    /** One coin: a random spot beneath the lamp, tumbling on an axis held tilted off vertical. */
    private void drop() {
        double a = rnd.nextDouble() * Math.PI * 2.0;
        // The square root spreads coins evenly over the disc's area. Without it they would crowd
        // toward the centre.
        double r = field() * Math.sqrt(rnd.nextDouble());
        Vec3 g = casterGround();
        Coin c = new Coin();
        // Coins start between 72% and 100% of the lamp height, so they appear to pour out of the
        // lamp rather than from a single plane.
        c.pos = new Vec3(g.x + Math.cos(a) * r, g.y + reach() * SKY * (0.72 + rnd.nextDouble() * 0.28), g.z + Math.sin(a) * r);
        c.prev = c.pos;
        c.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.020, -0.04 - rnd.nextDouble() * 0.03, (rnd.nextDouble() - 0.5) * 0.020);
        // the spin plane holds a random horizontal direction and one tilted up toward vertical
        double yaw = rnd.nextDouble() * Math.PI * 2.0;
        c.turnU = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        double tilt = TUMBLE_TILT * (0.6 + rnd.nextDouble() * 0.4);
        Vec3 side = new Vec3(-c.turnU.z, 0.0, c.turnU.x); // horizontal, ⟂ turnU
        // turnV is a unit horizontal vector scaled by sqrt(1 - tilt²) plus tilt upward. Its length
        // is already 1 when tilt ≤ 1, and tilt stays within 0.48 to 0.8. The normalize only guards
        // rounding.
        c.turnV = side.scale(Math.sqrt(1.0 - tilt * tilt)).add(0.0, tilt, 0.0).normalize();
        c.turnSpeed = (rnd.nextBoolean() ? 1 : -1) * (0.26 + rnd.nextDouble() * 0.22);
        c.turnPhase = rnd.nextDouble() * Math.PI * 2.0;
        c.radius = (float) (reach() * (0.055 + rnd.nextDouble() * 0.022)) * scale;
        c.bornAt = age;
        coins.add(c);
    }

    /** A coin comes to rest: lying flat, face up, at resting height above the floor. */
    private void settle(Coin c) {
        c.rested = true;
        c.pos = new Vec3(c.pos.x, c.floor + REST_LIFT, c.pos.z);
        c.vel = Vec3.ZERO;
        double yaw = rnd.nextDouble() * Math.PI * 2.0;
        // With turnU = UP and a phase of 0, faceOf returns straight up at every instant. This lays
        // the coin flat whatever t is passed.
        c.turnU = UP;
        c.turnV = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        c.turnSpeed = 0.0;
        c.turnPhase = 0.0;
    }

    private void advanceCoins() {
        for (Coin c : coins) {
            if (c.rested) continue;
            c.prev = c.pos;
            c.vel = c.vel.add(0.0, -COIN_FALL, 0.0).scale(COIN_DRAG);
            c.pos = c.pos.add(c.vel);
            // Only a descending coin can hit the floor. This lets the skip rise freely and reach
            // its peak before any floor test runs.
            if (c.vel.y >= 0.0) continue;
            // The floor under a coin is looked up once, on its first descent, then reused. Coins
            // drift only a little sideways, so the floor stays at the first spot.
            if (Double.isNaN(c.floor)) c.floor = surfaceUnder(c.pos.x, c.pos.z, casterGround().y);
            if (c.pos.y > c.floor + REST_LIFT) continue;
            if (!c.skipped) {
                // first strike: skip once (losing most of the energy) — a clink sound, motes, an impact ring
                c.skipped = true;
                c.pos = new Vec3(c.pos.x, c.floor + REST_LIFT, c.pos.z);
                // The vertical velocity is reflected and all parts keep 30%. For example, a fall
                // of -0.4 per tick bounces up at 0.12.
                c.vel = new Vec3(c.vel.x * SKIP_KEEP, -c.vel.y * SKIP_KEEP, c.vel.z * SKIP_KEEP);
                c.turnSpeed *= 0.55;
                if (clinks.size() < MAX_CLINKS) clinks.add(new Clink(c.pos, age));
                // A clink sounds only on even ticks, which limits how many sounds a dense rain
                // stacks up.
                if (age % 2 == 0) sound(c.pos, SoundEvents.COPPER_HIT, 0.26F, 1.3F + rnd.nextFloat() * 0.45F);
                for (int k = 0; k < 2; k++) {
                    mote(c.pos, new Vec3((rnd.nextDouble() - 0.5) * 0.05, 0.03 + rnd.nextDouble() * 0.03,
                            (rnd.nextDouble() - 0.5) * 0.05), 10 + rnd.nextInt(6), 0.032F * scale, PALE_GOLD, GOLD, 0.006F, 0.92F);
                }
            } else {
                // The second touch settles the coin, so each coin bounces exactly once.
                settle(c);
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        frameAt(age);
        if (age == 1) {
            swaySelf(SWAY_BEATS, swayPeriod);
            sound(casterGround(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.38F, 1.3F);
        }

        // The call: three plings, each higher, spread up to the lamp.
        if (age <= lampAt && fanfare < 3) {
            // The three plings fall at ticks 1, 1 + (lampAt-1)/3 and 1 + 2(lampAt-1)/3. With
            // lampAt 14 that gives ticks 1, 5 and 10.
            int due = 1 + (int) Math.round((lampAt - 1) * fanfare / 3.0);
            if (age >= due) {
                fanfare++;
                sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.42F, 0.9F + fanfare * 0.22F);
            }
        }
        // The lamp snaps on.
        if (age == lampAt) {
            lampFlash = 1.0F;
            sound(lampCentre(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55F, 1.05F);
            sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.4F, 1.2F);
            traumaNear(0.05F, 20.0);
        }
        // The rain: two coins a tick, sometimes a third, until all are dropped.
        if (age > lampAt && age <= rainEnd) {
            int want = DROP_PER_TICK + (rnd.nextFloat() < 0.4F ? 1 : 0);
            // The dropped counter caps the rain at COINS. About 2.4 coins a tick empties 26 coins
            // in roughly 11 ticks, usually before rainEnd.
            for (int k = 0; k < want && dropped < COINS; k++) { drop(); dropped++; }
            if (age % 5 == 0) sound(lampCentre(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.20F, 1.55F + rnd.nextFloat() * 0.3F);
        }

        // The ground ring: opens to the full field during the call, then widens after the rain.
        if (age <= endAt) {
            Vec3 g = casterGround();
            double open;
            if (age <= callEnd) open = 0.35 + 0.65 * ease((float) age / callEnd);
            else open = 1.0 + 0.35 * ease((float) (age - rainEnd) / Math.max(1, endAt - rainEnd));
            double r = field() * open;
            Vec3[] pts = new Vec3[GROUND_SEGS + 1];
            for (int i = 0; i <= GROUND_SEGS; i++) {
                double a = i * (2.0 * Math.PI / GROUND_SEGS);
                // Segment GROUND_SEGS repeats angle 2π, which closes the ribbon loop.
                pts[i] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r).add(0, GROUND_LIFT, 0);
            }
            platePts = pts;
        }

        advanceCoins();

        // The pay-off: a toast once the rain ends, then glints from settled coins.
        if (age >= rainEnd && !toasted) {
            toasted = true;
            sound(casterGround(), SoundEvents.PLAYER_LEVELUP, 0.5F, 1.15F);
            sound(casterGround(), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.45F, 1.45F);
        }
        // A random coin is checked every third tick. When the pick has not yet rested, that glint
        // is skipped instead of retried.
        if (age > rainEnd && age % 3 == 0 && !coins.isEmpty()) {
            Coin c = coins.get(rnd.nextInt(coins.size()));
            if (c.rested) {
                sound(c.pos, SoundEvents.ITEM_PICKUP, 0.18F, 1.6F + rnd.nextFloat() * 0.3F);
                mote(c.pos.add(0, c.radius, 0), new Vec3(0, 0.035, 0).add(jitter(0.010)), 14 + rnd.nextInt(8),
                        0.034F * scale, WHITE, PALE_GOLD, -0.0008F, 0.96F);
            }
        }

        // Clinks older than CLINK_LIFE ticks are dropped here. Their count stays at or below
        // MAX_CLINKS, so later impacts get no ring while the list is full.
        clinks.removeIf(c -> age - c.born() > CLINK_LIFE);
        // The flash decays by 14% a tick. It falls below the 0.03 star-burst threshold after about
        // 24 ticks.
        lampFlash *= 0.86F;
    }

    // ------------------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        drawLamp(buffer, cam, camLeft, camUp, t);
        drawPlate(buffer, cam, camLeft, camUp, t);
        drawCoins(buffer, cam, camLeft, camUp, t);
        drawClinks(buffer, cam, t);
    }

    private void drawLamp(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        if (t < lampAt - 1) return; // the lamp starts lighting one tick ahead of the snap-on
        // The lamp eases in over 4 ticks, then fades out linearly between rainEnd and endAt.
        float on = ease((t - (lampAt - 1)) / 4.0F) * (1.0F - clamp01((t - rainEnd) / Math.max(1, endAt - rainEnd)));
        float alpha = (0.22F + 0.35F * lampFlash) * on * fade;
        if (alpha <= 0.02F) return;
        Vec3 at = lampCentre();
        float r = (float) field() * (0.75F + 0.35F * on);
        FxGeometry.disc(b, cam, at, UP, r, LAMP_SIDES, PALE_GOLD, GOLD, alpha, 0.0F);
        FxGeometry.ringDir(b, cam, at.x, at.y, at.z, UP, r * 0.82F, 0.18F * scale, WHITE, alpha * 0.8F, LAMP_SIDES);
        if (lampFlash > 0.03F) {
            FxGeometry.starBurst(b, cam, l, u, at.x, at.y, at.z, r * 0.45F * lampFlash, r * 0.08F, 8, GOLD, WHITE, 0.30F * lampFlash * fade, t * 0.1F);
        }
    }

    private void drawPlate(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        if (platePts == null) return;
        float out = t <= rainEnd ? 1.0F : 1.0F - clamp01((t - rainEnd) / Math.max(1, endAt - rainEnd));
        float alpha = (0.34F + 0.22F * lampFlash) * out * fade;
        if (alpha <= 0.02F) return;
        FxGeometry.ribbon(b, cam, l, u, platePts, 0.22F * scale, 0.22F * scale, GOLD, PALE_GOLD, alpha, alpha * 0.5F);
    }

    private void drawCoins(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float t) {
        for (Coin c : coins) {
            // A coin added during a tick is not drawn at partial times before its birth tick.
            if (t < c.bornAt) continue;
            // Moving coins are interpolated from the last tick's position by the fraction of the
            // tick. Settled coins are drawn at their fixed rest spot.
            Vec3 at = c.rested ? c.pos : c.prev.lerp(c.pos, clamp01(t - age));
            Vec3 face = faceOf(c, c.rested ? 0.0F : t);
            // a small cylinder: the rim, capped by a disc on each face
            Vec3 off = face.scale(c.radius * 0.11);
            float alpha = (c.rested ? 0.72F : 0.92F) * fade;
            int rim = c.rested ? DEEP_BRASS : BRASS;
            int plate = c.rested ? BRASS : GOLD;
            FxGeometry.cylinder(b, cam, at.subtract(off), at.add(off), c.radius, c.radius, COIN_SIDES, rim, rim, alpha, alpha);
            FxGeometry.disc(b, cam, at.add(off), face, c.radius, COIN_SIDES, plate, rim, alpha, alpha);
            FxGeometry.disc(b, cam, at.subtract(off), face, c.radius, COIN_SIDES, plate, rim, alpha, alpha);
            // stamp highlight on both faces
            FxGeometry.disc(b, cam, at.add(off.scale(1.6)), face, c.radius * 0.42F, COIN_SIDES, WHITE, plate, alpha * 0.9F, alpha * 0.6F);
            FxGeometry.disc(b, cam, at.subtract(off.scale(1.6)), face, c.radius * 0.42F, COIN_SIDES, WHITE, plate, alpha * 0.9F, alpha * 0.6F);
            if (!c.rested) FxGeometry.spark(b, cam, l, u, at.x, at.y, at.z, c.radius * 0.55F, WHITE, PALE_GOLD, 0.35F * fade);
        }
    }

    private void drawClinks(VertexConsumer b, Vec3 cam, float t) {
        for (Clink k : clinks) {
            float life = (t - k.born()) / (float) CLINK_LIFE;
            if (life < 0.0F || life > 1.0F) continue;
            float alpha = (1.0F - life) * (1.0F - life) * 0.45F * fade;
            if (alpha <= 0.02F) continue;
            // Impact rings grow from 6% to 32% of reach while their alpha falls off quadratically.
            float r = (float) (reach() * (0.06 + 0.26 * ease(life))) * scale;
            FxGeometry.ring(b, cam, k.at().x, k.at().y + 0.02, k.at().z, r, 0.05F * scale, PALE_GOLD, alpha, 14);
        }
    }
}
