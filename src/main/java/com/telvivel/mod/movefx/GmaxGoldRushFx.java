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
 * G-Max Gold Rush.
 *
 * <p>A giant coin is flicked up from the source and bursts at its apex into a rain of coins that
 * bounce, settle into mounds and pelt the target. A jackpot coin then crashes down onto the target,
 * throwing out a payout of coins, and a halo of coins circles the target's head while it is dazed.
 *
 * <p>Timing is authored on the nominal 84-tick template and scaled to {@link #duration} by
 * {@link #beat}.
 */
final class GmaxGoldRushFx extends AbstractMoveFx {

    private static final int GOLD = 0xFFFFD34A, PALE_GOLD = 0xFFFFEFA8, BRASS = 0xFFC28B2E,
            DEEP_BRASS = 0xFF7C5516, WHITE = 0xFFFFFBE8, DUST = 0xFF4A3A1C;

    private static final int FLICK_TICK = 2, BURST_TICK = 14, STORM_END = 48,
            COINS_PER_TICK = 4, MAX_COINS = 48, PELT_EVERY = 8, PELT_FROM = 22, PELT_TO = 46,
            JACKPOT_DROP = 50, JACKPOT_LAND = 56, JACKPOT_REST = 12, DAZE_START = 60, HALO_COINS = 6,
            NOMINAL = 84;

    private static final int COIN_SIDES = 5, GIANT_SIDES = 20, STAMP_SIDES = 10, STAMP_RIDGES = 6,
            RIM_STREAKS = 4, SHRAPNEL = 12, PAYOUT_COINS = 10, MOUNDS = 6, MOUND_LAYERS = 5;

    private static final float COIN_GRAVITY = 0.052f;
    private static final int CLINK_LIFE = 5, MAX_CLINKS = 12;

    private final List<Coin> coins = new ArrayList<>();
    private final List<Mound> mounds = new ArrayList<>();
    private final List<Clink> clinks = new ArrayList<>();

    private final Vec3 axis, lateral;
    private final double fieldLength, groundY;
    private final Vec3 giantSpinU, giantSpinV, jackpotSpinU, jackpotSpinV;

    private final int flickTick, burstTick, stormEnd, peltFrom, peltTo, jackpotDrop, jackpotLand, dazeStart;

    private Vec3 flickFrom, apex;
    private float burstFlash, jackpotFlash;
    private boolean burst, cashed;

    GmaxGoldRushFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        Vec3 self = new Vec3(source.x, groundY, source.z);
        Vec3 line = ground().subtract(self);
        Vec3 flat = new Vec3(line.x, 0, line.z);
        // When the source stands over the target, the flat line has no direction, so +X is used as
        // the axis.
        this.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        this.lateral = new Vec3(-axis.z, 0, axis.x);
        // Kept at least 6 blocks long, so the apex and the storm spread stay sensible at
        // point-blank range.
        this.fieldLength = Math.max(6.0, flat.length());
        Vec3[] giant = spinFrame();
        this.giantSpinU = giant[0];
        this.giantSpinV = giant[1];
        Vec3[] jackpot = spinFrame();
        this.jackpotSpinU = jackpot[0];
        this.jackpotSpinV = jackpot[1];

        // Each beat is clamped after the one before it, so short durations still keep the order
        // flick < burst < storm end ≤ jackpot drop < land < daze with minimum gaps; at a 10-tick
        // duration burst becomes 5 and storm end 11.
        flickTick = beat(FLICK_TICK);
        burstTick = Math.max(flickTick + 4, beat(BURST_TICK));
        stormEnd = Math.max(burstTick + 6, beat(STORM_END));
        peltFrom = Math.max(burstTick + 2, beat(PELT_FROM));
        peltTo = Math.max(peltFrom, beat(PELT_TO));
        jackpotDrop = Math.max(stormEnd, beat(JACKPOT_DROP));
        jackpotLand = Math.max(jackpotDrop + 3, beat(JACKPOT_LAND));
        dazeStart = Math.max(jackpotLand + 2, beat(DAZE_START));
    }

    private int beat(int nominal) {
        // Scales a tick from the 84-tick template to this effect's duration, rounded and never
        // below 1; e.g. 50 at a 42-tick duration gives 25, and 2 at a 10-tick duration gives 1.
        return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
    }

    private double bodyW() {
        return Math.max(1.0, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    private double stormRadius() {
        return Math.max(6.0, bodyW() * 2.2 + fieldLength * 0.25);
    }

    private float giantRadius() {
        return (float) Math.max(1.5, bodyW() * 0.8);
    }

    private int dazeEnd() {
        // The daze lasts at least 14 ticks, even when the timeline runs past duration.
        return Math.max(dazeStart + 14, this.duration - 2);
    }

    /** A fresh orthonormal tumble frame for one flipping coin. */
    private Vec3[] spinFrame() {
        Vec3 u = jitter(1.0);
        // Falls back to +X when the jitter is near zero, so normalize never divides by zero.
        u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
        // Picks a reference axis that is not nearly parallel to u, so the cross product stays
        // non-degenerate.
        Vec3 ref = Math.abs(u.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 v = u.cross(ref).normalize();
        return new Vec3[] {u, v};
    }

    /** Unit coin face direction at a given spin phase. */
    private static Vec3 tumble(Vec3 u, Vec3 v, double angle) {
        return u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
    }

    /** Where the flick-thrown giant coin sits mid-climb. */
    private Vec3 giantAt(float t) {
        // Before the flick tick these are unset, so the giant coin is placed at the source.
        if (flickFrom == null || apex == null) {
            return source;
        }
        // Climb progress is clamped to 0..1; burstTick is always at least flickTick + 4, so the
        // divisor is never zero.
        float k = Math.max(0, Math.min(1, (t - flickTick) / (float) (burstTick - flickTick)));
        // An ease-out curve: k = 0.5 gives 0.75 of the climb.
        float ease = 1 - (1 - k) * (1 - k); // quick heave, settles as it crests
        Vec3 flat = flickFrom.lerp(apex, ease);
        double arc = flickFrom.y + (apex.y - flickFrom.y) * ease;
        return new Vec3(flat.x, arc, flat.z);
    }

    /** Where the jackpot coin is as it crashes down onto the target, falling ease-in then resting. */
    private Vec3 jackpotAt(float t) {
        // jackpotLand is always at least jackpotDrop + 3, so this divisor is never zero; before
        // the drop the coin sits at the top and after landing it stays at rest.
        float k = Math.max(0, Math.min(1, (t - jackpotDrop) / (float) (jackpotLand - jackpotDrop)));
        float ease = k * k; // falls from a great height, accelerating into the chest
        double top = targetBox.maxY + 20.0, rest = targetBox.maxY + giantRadius() * 0.35;
        return new Vec3(targetCenter.x, top + (rest - top) * ease, targetCenter.z);
    }

    private void rainCoin() {
        // Caps live coins at MAX_COINS. Further calls, including the handful after the jackpot
        // crash, add nothing until coins settle.
        if (coins.size() >= MAX_COINS) {
            return;
        }
        Coin c = new Coin();
        // Spreads coins across ±stormRadius to each side, and from -0.15 to 0.75 of the radius
        // along the axis, centred on the target's feet.
        double side = (rnd.nextDouble() - 0.5) * 2.0 * stormRadius();
        double along = (rnd.nextDouble() * 0.9 - 0.15) * stormRadius();
        c.pos = ground().add(lateral.scale(side)).add(axis.scale(along))
                .add(0, 14 + rnd.nextDouble() * 5, 0);
        c.prev = c.pos;
        c.vel = new Vec3(0, -0.18 - rnd.nextDouble() * 0.12, 0).add(jitter(0.03));
        c.radius = (float) (0.28 + rnd.nextDouble() * 0.22);
        Vec3[] f = spinFrame();
        c.spinU = f[0];
        c.spinV = f[1];
        c.spinSpeed = 0.25 + rnd.nextDouble() * 0.3;
        c.spinPhase = rnd.nextDouble() * Math.PI * 2;
        coins.add(c);
    }

    /** The small scattered piles the storm fills up. */
    private void buildMounds() {
        for (int i = 0; i < MOUNDS; i++) {
            Mound m = new Mound();
            double a = i * (Math.PI * 2 / MOUNDS) + rnd.nextDouble() * 0.4;
            double d = bodyW() * (1.3 + rnd.nextDouble() * 1.1);
            m.at = new Vec3(ground().x + Math.cos(a) * d, groundY + 0.04, ground().z + Math.sin(a) * d);
            m.phase = (float) (rnd.nextDouble() * Math.PI * 2);
            mounds.add(m);
        }
    }

    /**
     * Adds 0.055 to the nearest mound's pile, capped at 1.0, so about 19 settled coins fill a
     * mound. A coin that settles before the mounds are built adds to no pile.
     */
    private void settle(Coin c) {
        Mound best = null;
        double bestD = Double.MAX_VALUE;
        for (Mound m : mounds) {
            double d = m.at.distanceToSqr(c.pos);
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        if (best != null) {
            best.pile = Math.min(1.0f, best.pile + 0.055f);
        }
        if (rnd.nextInt(3) == 0) {
            sound(c.pos, SoundEvents.COPPER_PLACE, 0.6f, 1.3f + rnd.nextFloat() * 0.5f);
        }
        for (int i = 0; i < 2; i++) {
            mote(c.pos.add(0, 0.1, 0), jitter(0.05).add(0, 0.04, 0), 10, 0.05f, PALE_GOLD, GOLD,
                    0.008f, 0.94f);
        }
    }

    /**
     * Keeps at most MAX_CLINKS rings, dropping the oldest first. Rings also expire after
     * CLINK_LIFE ticks at the end of onTick.
     */
    private void clink(Vec3 at) {
        if (clinks.size() >= MAX_CLINKS) {
            clinks.remove(0);
        }
        Clink k = new Clink();
        k.at = at;
        k.born = age;
        clinks.add(k);
    }

    private void advanceCoins() {
        Iterator<Coin> it = coins.iterator();
        while (it.hasNext()) {
            Coin c = it.next();
            c.prev = c.pos;
            c.vel = c.vel.add(0, -COIN_GRAVITY, 0).scale(0.995);
            c.pos = c.pos.add(c.vel);
            // Coins are clamped to just above the ground plane. The first contact bounces the coin
            // and the second settles it into a mound and removes it, so each coin touches down at
            // most twice.
            if (c.pos.y <= groundY + 0.06) {
                c.pos = new Vec3(c.pos.x, groundY + 0.06, c.pos.z);
                if (c.bounces == 0) {
                    // First bounce: damped rebound with a little sideways scatter, and the coin spins faster.
                    c.bounces = 1;
                    // The rebound reverses and damps the vertical speed to 40%; e.g. a coin
                    // landing at -0.4 per tick leaves at 0.16.
                    c.vel = new Vec3(c.vel.x * 0.4, -c.vel.y * 0.4, c.vel.z * 0.4)
                            .add(lateral.scale((rnd.nextDouble() - 0.5) * 0.06));
                    double faster = c.spinSpeed * 1.35;
                    // Rebasing the phase keeps spinPhase + age * spinSpeed unchanged at this tick,
                    // so the face does not snap when the speed rises; e.g. speed 0.4 → 0.54 at age
                    // 30 shifts the phase by −4.2.
                    c.spinPhase += (c.spinSpeed - faster) * age; // keep phase continuous
                    c.spinSpeed = faster;
                    clink(c.pos);
                    if (rnd.nextInt(2) == 0) {
                        sound(c.pos, SoundEvents.COPPER_HIT, 0.5f, 1.4f + rnd.nextFloat() * 0.6f);
                    }
                    mote(c.pos.add(0, 0.12, 0), new Vec3(0, 0.06, 0).add(jitter(0.04)), 9,
                            0.05f, WHITE, GOLD, 0.01f, 0.95f);
                } else {
                    settle(c);
                    it.remove();
                }
            }
        }
    }

    @Override
    protected void onTick() {
        burstFlash *= 0.87f;
        jackpotFlash *= 0.88f;

        if (age == 1) {
            channelSelf(stormEnd);
            gatherSelf(0.7f);
        }

        // The flick — the giant coin is thrown out to a height that towers over the whole scene.
        if (age == flickTick) {
            flickFrom = orbAnchor(source.add(dir.scale(0.4)).add(0, 0.2, 0));
            apex = new Vec3(source.x, groundY, source.z).add(axis.scale(fieldLength * 0.55))
                    .add(0, 17 + bodyW(), 0);
            thrustSelf(0.0f);
            sound(flickFrom, SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 1.8f);
            sound(flickFrom, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 1.4f);
            sound(flickFrom, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.9f);
        }
        // The ride up is glittering metal, not a star trail: bright coin chips peeling off the
        // giant as it climbs, with the occasional bell ticking on its edge.
        if (age > flickTick && age < burstTick) {
            Vec3 at = giantAt(age);
            if (age % 3 == 0) {
                sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.6f + rnd.nextFloat() * 0.3f);
            }
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(giantRadius() * 0.9)), jitter(0.04), 10 + rnd.nextInt(6), 0.06f,
                        rnd.nextBoolean() ? GOLD : WHITE, PALE_GOLD, 0.004f, 0.96f);
            }
        }

        // Burst at the apex: the giant coin bursts and the mounds are laid out.
        if (age == burstTick && !burst) {
            burst = true;
            burstFlash = 1.0f;
            buildMounds();
            Vec3 at = giantAt(age);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.5f);
            sound(at, SoundEvents.METAL_BREAK, 1.0f, 1.2f);
            sound(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 0.9f);
            sound(at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f, 1.6f);
            traumaNear(0.30f, 34.0);
            for (int i = 0; i < 44; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(at, out.scale(0.30 + rnd.nextDouble() * 0.5), 18 + rnd.nextInt(12), 0.08f,
                        rnd.nextInt(3) == 0 ? WHITE : GOLD, PALE_GOLD, 0.02f, 0.96f);
            }
        }

        // The storm: coins rain over the field and pile up, with a light constant shake.
        if (age >= burstTick && age < stormEnd) {
            for (int i = 0; i < COINS_PER_TICK; i++) {
                rainCoin();
            }
            if (age % 4 == 0) {
                sound(ground(), SoundEvents.CHAIN_HIT, 0.5f, 1.3f + rnd.nextFloat() * 0.6f);
            }
            // Paired with chain rattle: the pile settling and shifting under the rain.
            if (age % 7 == 0) {
                sound(ground(), SoundEvents.GRINDSTONE_USE, 0.35f, 1.5f + rnd.nextFloat() * 0.4f);
            }
            traumaNear(0.02f, 28.0);
        }

        // The steady pelting: repeated small knocks land on the target.
        if (age >= peltFrom && age <= peltTo && (age - peltFrom) % PELT_EVERY == 0) {
            strikeTarget(0.6f, React.RATTLE);
            sound(targetCenter, SoundEvents.ANVIL_LAND, 0.45f, 1.8f);
            // A little ping under the anvil.
            sound(targetCenter, SoundEvents.COPPER_HIT, 0.7f, 1.1f);
            traumaNear(0.12f, 26.0);
            for (int i = 0; i < 8; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).normalize();
                mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.18).add(0, 0.1, 0), 14 + rnd.nextInt(8),
                        0.06f, GOLD, WHITE, 0.015f, 0.95f);
            }
        }

        // Trigger — the jackpot coin from nowhere. The drop begins here; impact lands at jackpotLand.
        if (age == jackpotDrop) {
            sound(targetCenter.add(0, 14, 0), SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 0.7f);
            sound(targetCenter.add(0, 14, 0), SoundEvents.BEACON_ACTIVATE, 0.9f, 1.4f);
        }

        // Impact — the jackpot coin crashes onto the target's chest.
        if (age == jackpotLand && !cashed) {
            cashed = true;
            jackpotFlash = 1.0f;
            strikeTarget(1.4f, React.KNOCKDOWN);
            traumaNear(0.7f, 38.0);
            Vec3 at = jackpotAt(age);
            sound(at, SoundEvents.ANVIL_LAND, 1.0f, 0.7f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.2f);
            sound(at, SoundEvents.METAL_BREAK, 1.0f, 0.8f);
            sound(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 0.7f);
            for (int i = 0; i < 40; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(at.add(jitter(giantRadius() * 0.6)), out.scale(0.25 + rnd.nextDouble() * 0.4)
                        .add(0, 0.12 + rnd.nextDouble() * 0.2, 0), 18 + rnd.nextInt(12), 0.09f,
                        rnd.nextInt(3) == 0 ? WHITE : GOLD, PALE_GOLD, 0.02f, 0.95f);
            }
            // Coin dust kicked up where it hit.
            for (int i = 0; i < 10; i++) {
                puff(ground().add(jitter(bodyW() * 0.8)).add(0, 0.1, 0), jitter(0.04).add(0, 0.03, 0),
                        24 + rnd.nextInt(10), 0.4f, 0.05f, DUST, 0.26f);
            }
            // A final handful of coins rains down after the crash.
            for (int i = 0; i < 10; i++) {
                rainCoin();
            }
        }

        // Daze — bells ring over the target and the piles give off the odd sparkle.
        if (age == dazeStart) {
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.3f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.1f);
        }
        if (age > dazeStart && age < dazeEnd() && age % 5 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 0.9f + rnd.nextFloat() * 0.4f);
            // Guarded because mounds only exist after the burst tick.
            if (!mounds.isEmpty()) {
                Mound m = mounds.get(rnd.nextInt(mounds.size()));
                mote(m.at.add(0, moundHeight(m) + 0.1, 0), new Vec3(0, 0.03, 0), 14, 0.05f,
                        WHITE, GOLD, -0.001f, 0.97f);
            }
        }

        advanceCoins();
        // Runs after the coins advance, so a clink made this tick lives for CLINK_LIFE more ticks.
        clinks.removeIf(k -> age - k.born > CLINK_LIFE);
    }

    private double moundHeight(Mound m) {
        return 0.25 + m.pile * bodyW() * 0.55;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, float t) {
        renderCoinGlints(buffer, cam, right, up, t);
        renderBounceRings(buffer, cam, t);
        renderGiantStamp(buffer, cam, right, up, t);
        renderBurst(buffer, cam, right, up, t);
        renderJackpotLight(buffer, cam, right, up, t);
        renderMoundGleam(buffer, cam, right, up, t);
        renderHalo(buffer, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, float t) {
        // Fraction of a tick since the last update, clamped to 0..1, used to interpolate coin
        // positions between ticks.
        float fi = Math.max(0, Math.min(1, t - age));
        for (Coin c : coins) {
            Vec3 at = c.prev.lerp(c.pos, fi);
            Vec3 face = tumble(c.spinU, c.spinV, c.spinPhase + t * c.spinSpeed);
            coin(buffer, cam, at, face, c.radius, c.radius * 0.16f, COIN_SIDES, GOLD, BRASS, 0.95f * fade);
        }
        // The flying giant coin, until just after the burst.
        if (flickFrom != null && t < burstTick + 1) {
            Vec3 at = giantAt(t);
            Vec3 face = tumble(giantSpinU, giantSpinV, t * 0.42);
            drawGiant(buffer, cam, at, face, 0.95f * fade);
        }
        // The jackpot coin in flight and resting on the chest.
        if (t >= jackpotDrop) {
            float rest = t - jackpotLand;
            // Fully opaque while falling, then fades linearly over JACKPOT_REST ticks after
            // landing; it is skipped below 0.02.
            float alpha = rest < 0 ? 1.0f : Math.max(0, 1.0f - rest / (float) JACKPOT_REST);
            if (alpha > 0.02f) {
                Vec3 at = jackpotAt(t);
                // After landing the coin lies flat, face up.
                Vec3 face = rest < 0 ? tumble(jackpotSpinU, jackpotSpinV, t * 0.5) : new Vec3(0, 1, 0);
                drawGiant(buffer, cam, at, face, 0.95f * alpha * fade);
            }
        }
        renderMounds(buffer, cam);
    }

    /** One thick tumbling coin: a rim band and two flat faces. */
    private static void coin(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 face, float radius,
            float half, int sides, int faceColor, int rimColor, float alpha) {
        // Skips nearly invisible coins to save geometry.
        if (alpha <= 0.02f) {
            return;
        }
        Vec3 d = face.scale(half);
        FxGeometry.cylinder(buffer, cam, at.subtract(d), at.add(d), radius, radius, sides,
                rimColor, rimColor, alpha, alpha);
        FxGeometry.disc(buffer, cam, at.add(d), face, radius, sides, faceColor, rimColor, alpha, alpha);
        FxGeometry.disc(buffer, cam, at.subtract(d), face, radius, sides, faceColor, rimColor, alpha, alpha);
    }

    /** The flick-thrown / jackpot giant coin: a thick coin with a raised inner disc on both faces. */
    private void drawGiant(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 face, float alpha) {
        float r = giantRadius();
        coin(buffer, cam, at, face, r, r * 0.14f, GIANT_SIDES, GOLD, DEEP_BRASS, alpha);
        Vec3 half = face.scale(r * 0.15);
        FxGeometry.disc(buffer, cam, at.add(half), face, r * 0.62f, GIANT_SIDES, PALE_GOLD, GOLD, alpha, alpha);
        FxGeometry.disc(buffer, cam, at.subtract(half), face, r * 0.62f, GIANT_SIDES, PALE_GOLD, GOLD, alpha, alpha);
    }

    /** A glint streak across the face of every live coin. */
    private void renderCoinGlints(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, float t) {
        float fi = Math.max(0, Math.min(1, t - age));
        for (Coin c : coins) {
            Vec3 at = c.prev.lerp(c.pos, fi);
            Vec3 face = tumble(c.spinU, c.spinV, c.spinPhase + t * c.spinSpeed);
            Vec3 ref = Math.abs(face.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 across = face.cross(ref);
            // Skips the coin when the face and the reference are parallel, so normalize is not
            // applied to a zero vector.
            if (across.lengthSqr() < 1.0e-6) {
                continue;
            }
            across = across.normalize().scale(c.radius * 0.92);
            FxGeometry.segment(buffer, cam, right, up, at.subtract(across), at.add(across),
                    c.radius * 0.12f, PALE_GOLD, 0.5f * fade);
        }
    }

    /** Short expanding rings flashed on the ground where a coin bounced. */
    private void renderBounceRings(VertexConsumer buffer, Vec3 cam, float t) {
        for (Clink k : clinks) {
            // Progress through the ring's life, 0..1; rings outside that window are not drawn.
            float u = (t - k.born) / (float) CLINK_LIFE;
            if (u < 0 || u > 1) {
                continue;
            }
            FxGeometry.ring(buffer, cam, k.at.x, groundY + 0.05, k.at.z,
                    0.25f + u * 0.65f, 0.12f, PALE_GOLD, 0.6f * (1 - u) * fade, 16);
        }
    }

    /** An orthonormal pair of axes spanning the plane of a coin face. */
    private static Vec3[] faceFrame(Vec3 face) {
        // A near-zero face falls back to +Y so the frame is always defined.
        Vec3 n = face.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : face.normalize();
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.cross(ref).normalize();
        return new Vec3[] {u, n.cross(u).normalize()};
    }

    /** A coin stamp: a raised disc on each face with a ring of ridges around it. */
    private static void stamp(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 face, float radius, float alpha) {
        Vec3 n = face.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : face.normalize();
        Vec3[] f = faceFrame(n);
        // s = -1 and s = +1 stamp both faces of the coin.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 proud = at.add(n.scale(s * radius * 0.18));
            FxGeometry.disc(buffer, cam, proud, n, radius * 0.42f, STAMP_SIDES, WHITE, PALE_GOLD,
                    alpha, alpha * 0.35f);
            for (int i = 0; i < STAMP_RIDGES; i++) {
                double a = i * (Math.PI * 2 / STAMP_RIDGES);
                Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
                FxGeometry.shard(buffer, cam, proud.add(out.scale(radius * 0.4)),
                        proud.add(out.scale(radius * 0.86)), radius * 0.07f, PALE_GOLD, WHITE, alpha * 0.9f);
            }
        }
    }

    /** The jackpot coin's blaze: a glowing band at its rim and streaks rising from its edge. */
    private static void rimBlaze(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 face,
            float radius, float t, float alpha) {
        Vec3 n = face.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : face.normalize();
        Vec3[] f = faceFrame(n);
        Vec3 half = n.scale(radius * 0.16);
        FxGeometry.cylinder(buffer, cam, at.subtract(half), at.add(half),
                radius * 1.04f, radius * 1.04f, GIANT_SIDES, GOLD, WHITE, alpha, alpha);
        for (int i = 0; i < RIM_STREAKS; i++) {
            double a = i * (Math.PI / 2) + t * 0.18;
            Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 root = at.add(out.scale(radius * 1.02));
            FxGeometry.shard(buffer, cam, root, root.add(0, radius * 1.6, 0), radius * 0.1f,
                    WHITE, PALE_GOLD, alpha * 0.75f);
        }
    }

    private void renderGiantStamp(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, float t) {
        // The flying coin is stamped, with a star burst and a camera ring around it as it climbs.
        if (flickFrom != null && t >= flickTick && t < burstTick + 1) {
            Vec3 at = giantAt(t);
            Vec3 face = tumble(giantSpinU, giantSpinV, t * 0.42);
            stamp(buffer, cam, at, face, giantRadius(), 0.85f * fade);
            FxGeometry.starBurst(buffer, cam, right, up, at.x, at.y, at.z, 0.30f, 0.08f, 6,
                    PALE_GOLD, WHITE, 0.3f * fade, t * 0.3f);
            MoveFxDraw.camRing(buffer, cam, right, up, at, giantRadius() * 1.15f, 0.14f, GOLD, 0.45f * fade, 24);
        }
        // The falling jackpot coin blazes at its rim.
        if (t >= jackpotDrop && t < jackpotLand) {
            Vec3 at = jackpotAt(t);
            rimBlaze(buffer, cam, at, tumble(jackpotSpinU, jackpotSpinV, t * 0.5), giantRadius(), t, 0.85f * fade);
            FxGeometry.starBurst(buffer, cam, right, up, at.x, at.y, at.z, 0.30f, 0.08f, 8,
                    GOLD, WHITE, 0.3f * fade, t * 0.4f);
        }
    }

    /** The burst flash at the apex: expanding rings, outward shards and a star burst. */
    private void renderBurst(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, float t) {
        if (burstFlash > 0.03f && apex != null) {
            float f = burstFlash;
            float spread = 1 - f;
            MoveFxDraw.camRing(buffer, cam, right, up, apex, giantRadius() + spread * 14.0f, 0.32f,
                    GOLD, 0.65f * f * fade, 36);
            MoveFxDraw.camRing(buffer, cam, right, up, apex, giantRadius() * 0.6f + spread * 9.0f, 0.2f,
                    WHITE, 0.55f * f * fade, 28);
            // Shards flung outward in the plane of the giant coin's face.
            Vec3[] fr = faceFrame(tumble(giantSpinU, giantSpinV, t * 0.42));
            float r = giantRadius();
            for (int i = 0; i < SHRAPNEL; i++) {
                double a = i * (Math.PI * 2 / SHRAPNEL) + t * 0.05;
                Vec3 out = fr[0].scale(Math.cos(a)).add(fr[1].scale(Math.sin(a)));
                Vec3 root = apex.add(out.scale(r * (0.50 + spread * 5.0)));
                FxGeometry.shard(buffer, cam, root, root.add(out.scale(r * (0.80f + f * 0.7f))),
                        r * 0.22f * f + 0.04f, GOLD, PALE_GOLD, 0.85f * f * fade);
            }
            FxGeometry.starBurst(buffer, cam, right, up, apex.x, apex.y, apex.z, 0.30f, 0.08f, 8,
                    PALE_GOLD, WHITE, 0.3f * f * fade, t * 0.2f);
            return;
        }
    }

    private void renderJackpotLight(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, float t) {
        if (jackpotFlash <= 0.03f) {
            return;
        }
        float f = jackpotFlash;
        float spread = 1 - f;
        Vec3 at = jackpotAt(t);
        // A big impact shockwave around the coin plus a spreading ring on the ground.
        for (int i = 0; i < 3; i++) {
            MoveFxDraw.camRing(buffer, cam, right, up, at,
                    (float) (giantRadius() * (0.8 + i * 0.5) + spread * (5.0 + i * 3.5)),
                    0.24f, i == 1 ? WHITE : GOLD, 0.6f * f * fade, 30);
        }
        FxGeometry.ring(buffer, cam, ground().x, groundY + 0.07, ground().z,
                (float) (bodyW() * 0.8 + spread * 11), 0.8f, GOLD, 0.5f * f * fade, 40);
        // The payout: coins tumbling up and out of the crash.
        renderPayout(buffer, cam, t, f);
        FxGeometry.starBurst(buffer, cam, right, up, at.x, at.y + 0.4, at.z, 0.30f, 0.08f, 10,
                PALE_GOLD, WHITE, 0.3f * f * fade, t * 0.25f);
    }

    /** The payout shower riding the jackpot flash: PAYOUT_COINS coins fountain up and out from
     *  the top of the body and arc back down, fading with the flash.
     *  @param t    the smooth tick
     *  @param f    the jackpot flash intensity, 1 -> 0 */
    private void renderPayout(VertexConsumer buffer, Vec3 cam, float t, float f) {
        float k = 1 - f; // 0 at the crash, 1 once the burst has thinned
        // Draws nothing at the exact crash frame or once the flash has fully decayed.
        if (k <= 0 || k >= 1) {
            return;
        }
        float alpha = 0.9f * f * fade;
        Vec3 from = new Vec3(targetCenter.x, targetBox.maxY, targetCenter.z);
        double w = bodyW();
        for (int i = 0; i < PAYOUT_COINS; i++) {
            double a = i * (Math.PI * 2 / PAYOUT_COINS) + 0.4;
            double fly = k * w * (1.6 + 0.6 * (i % 3));
            // Hump the path up and over so coins launch away from the body.
            double rise = k * w * 2.4 - k * k * w * 3.2;
            Vec3 at = from.add(Math.cos(a) * fly, rise, Math.sin(a) * fly);
            Vec3 face = tumble(jackpotSpinU, jackpotSpinV, i * 1.7 + t * 0.5);
            coin(buffer, cam, at, face, (float) (w * 0.13), (float) (w * 0.025), COIN_SIDES,
                    PALE_GOLD, GOLD, alpha);
        }
    }

    /** Gentle reflective sparkle on the piles — they keep catching the light. */
    private void renderMoundGleam(VertexConsumer buffer, Vec3 cam, Vector3f right, Vector3f up, float t) {
        for (Mound m : mounds) {
            if (m.pile <= 0.02f) {
                continue;
            }
            float r = (float) (0.8 + m.pile * bodyW() * 0.7);
            FxGeometry.ring(buffer, cam, m.at.x, m.at.y + 0.05, m.at.z, r, 0.3f, GOLD, 0.4f * m.pile * fade, 12);
            float glint = 0.35f + 0.35f * (float) Math.sin(t * 0.22 + m.phase);
            Vec3 crown = m.at.add(0, moundHeight(m) + 0.06, 0);
            // Two glinting coin edges on the pile's crown.
            for (int s = -1; s <= 1; s += 2) {
                double a = m.phase + (s > 0 ? 0.0 : Math.PI * 0.62);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                FxGeometry.shard(buffer, cam, crown.subtract(out.scale(r * 0.2)),
                        crown.add(out.scale(r * 0.34)).subtract(0, r * 0.06, 0), r * 0.09f,
                        PALE_GOLD, WHITE, 0.55f * glint * m.pile * fade);
            }
            FxGeometry.starBurst(buffer, cam, right, up, crown.x, crown.y + 0.09, crown.z, 0.28f, 0.07f, 5,
                    PALE_GOLD, WHITE, 0.28f * glint * m.pile * fade, t * 0.12f);
        }
    }

    /** The coin piles, stacked in tapering layers from a dark brass base to a gold tip. */
    private void renderMounds(VertexConsumer buffer, Vec3 cam) {
        for (Mound m : mounds) {
            if (m.pile <= 0.02f) {
                continue;
            }
            float base = (float) (0.75 + m.pile * bodyW() * 0.6);
            double h = moundHeight(m);
            // Layer count grows with the pile, from 1 to MOUND_LAYERS; e.g. pile 0.5 gives 3
            // layers.
            int layers = Math.max(1, Math.min(MOUND_LAYERS, 1 + (int) (m.pile * MOUND_LAYERS)));
            for (int k = 0; k < layers; k++) {
                float k0 = (float) k / layers;
                float k1 = (float) (k + 1) / layers;
                Vec3 a = m.at.add(0, h * k0, 0);
                Vec3 b = m.at.add(0, h * k1, 0);
                // Each layer tapers to 20% of the base radius at the top.
                FxGeometry.cylinder(buffer, cam, a, b, base * (1 - k0 * 0.8f), base * (1 - k1 * 0.8f),
                        9, FxGeometry.lerpColor(DEEP_BRASS, BRASS, k0), FxGeometry.lerpColor(BRASS, GOLD, k1),
                        0.95f * fade, 0.95f * fade);
            }
            FxGeometry.disc(buffer, cam, m.at.add(0, h, 0), new Vec3(0, 1, 0),
                    base * 0.22f, 9, GOLD, BRASS, 0.95f * fade, 0.95f * fade);
        }
    }

    /** The daze halo: a ring of tumbling coins circling the target's head. */
    private void renderHalo(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < dazeStart) {
            return;
        }
        // Progress through the daze, 0..1; nothing is drawn after it ends.
        float k = (t - dazeStart) / (float) (dazeEnd() - dazeStart);
        if (k > 1) {
            return;
        }
        float in = Math.min(1f, (t - dazeStart) / 6f);
        // Fades in over 6 ticks and fades out over the last 15% of the daze.
        float out = Math.max(0f, 1f - Math.max(0f, k - 0.85f) / 0.15f);
        float alpha = 0.95f * in * out * fade;
        Vec3 head = new Vec3(targetCenter.x, targetBox.maxY + bodyW() * 0.3, targetCenter.z);
        double r = bodyW() * 0.65;
        for (int i = 0; i < HALO_COINS; i++) {
            double a = t * 0.12 + i * (Math.PI * 2 / HALO_COINS);
            Vec3 at = head.add(Math.cos(a) * r, Math.sin(t * 0.2 + i) * 0.18, Math.sin(a) * r);
            // The face is tangent to the circle and tilted upward, so the coins appear to roll
            // around the head.
            Vec3 face = new Vec3(-Math.sin(a), 0.35, Math.cos(a)).normalize();
            coin(buffer, cam, at, face, (float) (bodyW() * 0.12), (float) (bodyW() * 0.02),
                    COIN_SIDES, PALE_GOLD, GOLD, alpha);
        }
    }

    /** One falling coin: world position, velocity and a tumble orientation. */
    private static final class Coin {
        Vec3 pos, prev, vel;
        Vec3 spinU, spinV;
        double spinSpeed, spinPhase;
        float radius;
        int bounces;
    }

    /** A small scattered pile the storm builds up. */
    private static final class Mound {
        Vec3 at;
        float pile;
        float phase;
    }

    /** A momentary ring flashed where a coin bounced. */
    private static final class Clink {
        Vec3 at;
        int born;
    }
}
