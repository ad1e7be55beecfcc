/*
 * Plays a timed swap effect in which a gold shell around the user and a violet shell around the
 * target fly to each other's bodies. All phase marks are rescaled from a 48-tick plan to the
 * cast's duration. Each tick, onTick re-measures both bodies and fires sounds, motes and one-shot
 * flashes at phase boundaries. At liftEnd it freezes each shell's radii and start seat into fields
 * that renderCore then flies from. renderCore also re-measures, then moves each shell along an
 * arc, morphs its radii toward the body it reached, and draws wakes and flashes. Every seat and
 * arc keeps a shell's lower pole above the shared floorY set by trackBodies.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The user and their foe trade places.
 *
 * A gold shell grows around the user and a violet shell around the target.
 * The gold shell arcs high toward the target while the violet one travels low
 * toward the user; they pass each other mid-flight, then each shell clamps
 * and refits around the body it arrived at.
 */
final class GuardSwapFx extends AbstractMoveFx {

    // ── Timeline ─────────────────────────────────────────────────────────────
    private static final int NOMINAL = 48;
    /**
     * Marks are ticks of the 48-tick nominal cast; beat rescales each to the real duration before
     * use.
     */
    private static final int LIFT_N = 16;       // shells grow around both bodies
    private static final int PASS_N = 23;       // shells pass each other
    private static final int CROSS_N = 30;      // arrival + clamp
    private static final int SETTLE_N = 40;   // shells refit to their new bodies
    private static final int END_N = 48;

    // ── Palette ──────────────────────────────────────────────────────────────
    private static final int GOLD = 0xFFFFD766;        // user's shell
    private static final int GOLD_DEEP = 0xFF8A5A10;
    private static final int VIOLET = 0xFFA96BFF;      // target's shell
    private static final int VIOLET_DEEP = 0xFF3E1C77;
    private static final int WHITE = 0xFFF8F4FF;

    // ── Geometry ─────────────────────────────────────────────────────────────
    private static final int PASS_BAR_TICKS = 4;
    private static final int PASS_RUNGS = 4;
    /**
     * These latitudes are radians fed to sin and cos in band. The gap between plus and minus
     * SEAM_LAT leaves an equatorial seam where the belt ribbon lies, and CAP_LAT stops short of
     * pi/2, so the poles stay open.
     */
    private static final float SEAM_LAT = 0.13F;       // latitude where each half-shell starts
    private static final float CAP_LAT = 1.46F;        // latitude where each half-shell ends
    private static final int SHELL_BANDS = 4;
    private static final int SHELL_SIDES = 12;
    private static final int BELT_POINTS = 20;
    private static final int CLASPS = 4;
    private static final int PEEL_LINES = 6;
    /**
     * Shell half-extents are the body's half-extents times this factor, plus a fixed 0.12 margin.
     */
    private static final float SHELL_CLEAR = 1.18F;
    /**
     * The drawn cap ends sin(CAP_LAT)·ry, about 0.994·ry, below the center, so dropping a center
     * by 0.995·ry brings that rim down to the floor.
     */
    private static final double CAP_DROP = 0.995;  // pole touches the resolved floor
    private static final double FLOOR_CLEAR = 0.06;
    /**
     * This is the vertical gap that highLevel leaves between the top of the low violet shell and
     * the bottom of the high gold shell at mid-flight.
     */
    private static final double PASS_DAYLIGHT = 0.6;
    private static final float BITE_SPLAY = 0.34F;
    /**
     * This is the half-size of the search cube around the cast origin that probeUser scans.
     */
    private static final double USER_PROBE = 3.5;

    // ── Phase boundaries (ticks, scaled to the cast's `duration`) ────────────
    private final int liftEnd;
    private final int passTick;
    private final int crossEnd;
    private final int settleEnd;
    private final int endTick;

    // ── Tracked bodies ───────────────────────────────────────────────────────
    private Entity user;
    /**
     * Set on the first call so probeUser runs only once, even when it finds nobody.
     */
    private boolean userSought;
    private Vec3 userCenter;
    private double userSpan = 1.0;
    private double userHeight = 1.4;
    private double floorY;

    // Sampled at the end of the lift phase.
    private Vec3 goldFrom;
    /**
     * Both stay null until onTick reaches liftEnd; midpoint and renderCore fall back to live seats
     * until then.
     */
    private Vec3 violetFrom;
    /**
     * Radii stay 0 until liftEnd, and readers treat any value of 0 or less as unset and recompute
     * from live sizes.
     */
    private float goldRx;
    private float goldRy;
    private float violetRx;
    private float violetRy;

    // Decaying one-shot flash strengths.
    private float passFlash;
    /**
     * Each is set to 1 once and multiplied down every tick. At 0.85 per tick, clampFlash drops
     * under the 0.03 draw threshold after 22 ticks; passFlash, at 0.80, does so after 16.
     */
    private float clampFlash;
    /**
     * Keeps the clamp burst to a single tick, since the age >= crossEnd test stays true
     * afterwards.
     */
    private boolean clamped;

    GuardSwapFx(Vec3 source, Entity target, Vec3 targetFallback,
            float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);

        liftEnd = beat(LIFT_N);
        // Each boundary is forced a few ticks past the previous one, so short casts keep every
        // phase non-empty and ordered. With duration 12, beat gives 4, 6, 8, 10 and 12, but the
        // floors make them 4, 6, 9, 13 and 15, which can run past the duration.
        passTick = Math.max(liftEnd + 2, beat(PASS_N));
        crossEnd = Math.max(passTick + 3, beat(CROSS_N));
        settleEnd = Math.max(crossEnd + 4, beat(SETTLE_N));
        endTick = Math.max(settleEnd + 2, beat(END_N));

        userCenter = source;
        floorY = targetFallback.y;
        trackBodies();
    }

    private int beat(int nominal) {
        // Rounds nominal·duration/48 and never returns less than 1; nominal 16 in a 30-tick cast
        // gives 10.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0F ? 0F : (f > 1F ? 1F : f);
    }

    /** Looks up the user once, then refreshes both bodies' measurements. */
    private void trackBodies() {
        if (!userSought) {
            userSought = true;
            user = probeUser();
        }

        // A removed user falls through to the fallback branch on the next call, without being
        // probed again.
        if (user != null && !user.isRemoved()) {
            AABB b = drawnBox(user);
            userCenter = b.getCenter();
            // Span is the wider horizontal side, floored at 0.8 so small bodies still get a
            // visible shell.
            userSpan = Math.max(0.8, Math.max(b.getXsize(), b.getZsize()));
            userHeight = Math.max(0.8, b.getYsize());
        } else {
            // No user body: borrow the target's proportions and hang the
            // shell just below the cast origin.
            userSpan = Math.max(0.8, targetBox.getSize());
            userHeight = Math.max(0.8, targetBox.getYsize());
            userCenter = new Vec3(source.x, source.y - userHeight * 0.22,
                    source.z);
        }

        // floorY is the lower of the user's and the target's box bottoms, so shells clear the
        // footing of both bodies.
        floorY = Math.min(userCenter.y - userHeight * 0.5, targetBox.minY);
    }

    /** Picks the largest non-target living entity whose box holds the cast origin. */
    private Entity probeUser() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;

        Entity foe = targetEntity();
        Entity best = null;
        double bestSize = -1;
        // A cheap cube query comes first; only bodies whose drawn box, grown by 0.75 on each side,
        // contains the origin stay candidates.
        AABB probe = new AABB(source.subtract(USER_PROBE, USER_PROBE,
                USER_PROBE), source.add(USER_PROBE, USER_PROBE, USER_PROBE));
        for (Entity e : level.getEntities(null, probe)) {
            if (e.isRemoved() || e == foe || !(e instanceof LivingEntity)) {
                continue;
            }
            AABB eb = drawnBox(e);
            if (!eb.inflate(0.75).contains(source)) continue;
            // AABB.getSize averages the three sides. The strict comparison keeps the first of any
            // equal-sized bodies.
            double size = eb.getSize();
            if (size > bestSize) {
                bestSize = size;
                best = e;
            }
        }
        return best;
    }

    private float shellRx(double span) {
        // Span 0.8 gives 0.4·1.18+0.12 = 0.592.
        return (float) (span * 0.5 * SHELL_CLEAR + 0.12);
    }

    private float shellRy(double height) {
        return (float) (height * 0.5 * SHELL_CLEAR + 0.12);
    }

    /** Raises a shell center so its lower pole clears the floor. */
    private Vec3 seat(Vec3 center, double ry) {
        // Only ever raises a center. With floorY 64 and ry 1.0, the center y must be at least
        // 64+0.995+0.06 = 65.055.
        return new Vec3(center.x,
                Math.max(center.y, floorY + ry * CAP_DROP + FLOOR_CLEAR), center.z);
    }

    private Vec3 userSeat(double ry) {
        return seat(userCenter, ry);
    }

    private Vec3 targetSeat(double ry) {
        return seat(targetCenter, ry);
    }

    private Vec3 userSeat() {
        return userSeat(shellRy(userHeight));
    }

    private Vec3 targetSeat() {
        return targetSeat(shellRy(targetBox.getYsize()));
    }

    private double lowLevel(double vRy) {
        // This is the center height of a shell of radius vRy resting on the floor, the same rule
        // seat uses.
        return floorY + vRy * CAP_DROP + FLOOR_CLEAR;
    }

    private double highLevel(double vRy, double gRy) {
        // Stacks the gold center above the violet top: with floorY 64 and both radii 1, low is
        // 65.055 and high is 65.055+1+1+0.6 = 67.655.
        return lowLevel(vRy) + vRy + gRy + PASS_DAYLIGHT;
    }

    private Vec3 arcAt(Vec3 from, Vec3 to, float k, double level,
            double radius) {
        // Position is lerped along the straight line, then y is pulled toward level by sin(kπ).
        // That pull is 0 at both ends and full at k 0.5, so the endpoints stay exact and the
        // midpoint reaches level.
        Vec3 flat = from.lerp(to, k);
        double y = flat.y + (level - flat.y) * Math.sin(k * Math.PI);
        // Keep the shell's lower pole above the floor along the whole arc.
        double lowest = floorY + radius * CAP_DROP + 0.03;
        return new Vec3(flat.x, Math.max(lowest, y), flat.z);
    }

    private float flight(float t) {
        // Stays 0 through lift, then climbs linearly to 1 at crossEnd; with liftEnd 16 and
        // crossEnd 30, t 23 gives 0.5, the arcs' extreme.
        if (t <= liftEnd) return 0F;
        return clamp01((t - liftEnd) / (float) Math.max(1, crossEnd - liftEnd));
    }

    private float fitting(float t) {
        // Stays 0 until arrival, then reaches 1 at settleEnd; the max(1, …) guards against
        // dividing by zero.
        if (t <= crossEnd) return 0F;
        return clamp01((t - crossEnd) / (float) Math.max(1, settleEnd - crossEnd));
    }

    // ── Sounds and motes ────────────────────────────────────────────────────
    @Override
    protected void onTick() {
        // Decay runs before any trigger below resets a flash to 1, so the triggering tick keeps
        // full strength.
        passFlash *= 0.80F;
        clampFlash *= 0.85F;
        // Re-measured every tick so seats and motes follow bodies that move.
        trackBodies();

        if (age == 1) {
            channelSelf(crossEnd);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55F, 1.45F);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.5F, 0.95F);
            sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35F, 1.7F);
        }

        // The lift phase returns early, so the flight code below never runs before the radii and
        // start seats are captured at liftEnd.
        if (age <= liftEnd) {
            gatherSelf(Math.min(1F, (float) age / liftEnd));
            // On every third tick, the pitch climbs from 1.25 toward 1.80 as age nears liftEnd.
            if (age % 3 == 0) {
                sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.18F,
                        1.25F + 0.55F * ((float) age / liftEnd));
                mote(userSeat().add(jitter(userSpan * 0.45)), new Vec3(0, 0.02, 0),
                        10, 0.05F, GOLD, WHITE, -0.002F, 0.94F);
                mote(targetSeat().add(jitter(targetBox.getSize() * 0.4)),
                        new Vec3(0, 0.02, 0), 10, 0.05F, VIOLET, WHITE,
                        -0.002F, 0.94F);
            }
            // The start seats are taken once here, while destination seats keep tracking the live
            // bodies, so each arc runs from a fixed start to a moving end.
            if (age == liftEnd) {
                goldRx = shellRx(userSpan);
                goldRy = shellRy(userHeight);
                violetRx = shellRx(Math.max(targetBox.getXsize(),
                        targetBox.getZsize()));
                violetRy = shellRy(targetBox.getYsize());
                goldFrom = userSeat(goldRy);
                violetFrom = targetSeat(violetRy);
                thrustSelf(0F);
                sound(source, SoundEvents.GLASS_PLACE, 0.55F, 1.35F);
                sound(targetCenter, SoundEvents.GLASS_PLACE, 0.5F, 1.05F);
                sound(source, SoundEvents.GLASS_PLACE, 0.45F, 1.9F);
            }
            return;
        }

        if (age < crossEnd) {
            if (age % 4 == 0) {
                sound(midpoint(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.16F,
                        1.35F + rnd.nextFloat() * 0.55F);
            }
            float k = flight(age);
            // Motes follow the arcs renderCore draws: gold at the high level, violet at the low
            // level, each aimed at the other body's seat at its own frozen radius.
            mote(arcAt(goldFrom, targetSeat(goldRy), k,
                    highLevel(violetRy, goldRy), goldRy).add(jitter(0.18)),
                    jitter(0.01), 8, 0.05F, GOLD, WHITE, 0F, 0.93F);
            mote(arcAt(violetFrom, userSeat(violetRy), k,
                    lowLevel(violetRy), violetRy).add(jitter(0.18)),
                    jitter(0.01), 8, 0.05F, VIOLET, WHITE, 0F, 0.93F);
        }

        // With nominal timing, flight is 0.5 at passTick, so this burst fires where the shells are
        // farthest apart vertically.
        if (age == passTick) {
            passFlash = 1F;
            sound(passPoint(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.55F);
            sound(passPoint(), SoundEvents.GLASS_PLACE, 0.5F, 1.9F);
            sound(passPoint(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45F, 1.85F);
            for (int i = 0; i < 10; i++) {
                Vec3 at = passPoint().add(jitter(0.5));
                mote(at, jitter(0.06), 12 + rnd.nextInt(6), 0.055F,
                        WHITE, WHITE, 0F, 0.92F);
            }
        }

        if (age >= crossEnd && !clamped) {
            clamped = true;
            clampFlash = 1F;
            strikeTarget(0.30F, React.RATTLE);
            traumaNear(0.08F, 14);
            sound(targetCenter, SoundEvents.COPPER_BULB_TURN_ON, 0.60F, 0.85F);
            sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.55F, 1.15F);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.40F, 0.70F);
            for (int i = 0; i < 9; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // One random angle serves both motes of each pair, so gold and violet sparks
                // appear at matching bearings on the two destination shells.
                mote(MoveFxDraw.onFlatRing(targetSeat(goldRy), goldRx, a),
                        jitter(0.05), 12, 0.05F, GOLD, WHITE, 0.003F, 0.93F);
                mote(MoveFxDraw.onFlatRing(userSeat(violetRy), violetRx, a),
                        jitter(0.05), 12, 0.05F, VIOLET, WHITE, 0.003F, 0.93F);
            }
        }

        if (age > crossEnd && age < settleEnd && age % 3 == 0) {
            // The pitch rises from 0.80 to 1.40 as fitting goes from 0 to 1.
            sound(targetCenter, SoundEvents.CHAIN_HIT, 0.22F,
                    0.80F + fitting(age) * 0.60F);
        }

        if (age == settleEnd) {
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55F, 0.95F);
            sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.50F, 1.25F);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.40F, 1.15F);
        }

        // Trailing motes now swap colors: gold rises at the target and violet at the user.
        if (age > settleEnd && age < endTick && age % 6 == 0) {
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14F, 1.10F);
            mote(targetSeat().add(jitter(0.4)), new Vec3(0, 0.014, 0), 12,
                    0.04F, GOLD, WHITE, -0.002F, 0.95F);
            mote(userSeat().add(jitter(0.4)), new Vec3(0, 0.014, 0), 12,
                    0.04F, VIOLET, WHITE, -0.002F, 0.95F);
        }
    }

    private Vec3 midpoint() {
        // Before liftEnd, the live seats stand in for the frozen starts.
        Vec3 a = goldFrom == null ? userSeat() : goldFrom;
        Vec3 b = violetFrom == null ? targetSeat() : violetFrom;
        return a.lerp(b, 0.5);
    }

    private Vec3 passPoint() {
        // The height is halfway between the violet top (low+vRy) and the gold bottom
        // (low+vRy+0.6), so it sits 0.3 above the violet shell.
        Vec3 flat = midpoint();
        float vRy = violetRy <= 0 ? shellRy(targetBox.getYsize()) : violetRy;
        float gRy = goldRy <= 0 ? shellRy(userHeight) : goldRy;
        double lowTop = lowLevel(vRy) + vRy;
        double highBottom = highLevel(vRy, gRy) - gRy;
        return new Vec3(flat.x, (lowTop + highBottom) * 0.5, flat.z);
    }

    // ── Rendering ───────────────────────────────────────────────────────────
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
            Vector3f camLeft, Vector3f camUp, float t) {
        // Measured again per frame, not only per tick.
        trackBodies();

        // During lift, the shells grow in place at their own bodies, with no arc.
        if (t <= liftEnd) {
            drawLifting(buffer, cam, camLeft, camUp, t);
            return;
        }

        float k = flight(t);
        float fit = fitting(t);
        // Frozen values win once set; zeros mean lift end has not been captured yet.
        float gRx = goldRx <= 0 ? shellRx(userSpan) : goldRx;
        float gRy = goldRy <= 0 ? shellRy(userHeight) : goldRy;
        float vRx = violetRx <= 0 ? shellRx(targetBox.getSize()) : violetRx;
        float vRy = violetRy <= 0 ? shellRy(targetBox.getYsize()) : violetRy;

        // As fitting runs from 0 to 1, each shell's radii move from its own body's size to that of
        // the body it reached: gold toward the target, violet toward the user.
        float gRxNow = gRx + (shellRx(Math.max(targetBox.getXsize(),
                targetBox.getZsize())) - gRx) * fit;
        float gRyNow = gRy + (shellRy(targetBox.getYsize()) - gRy) * fit;
        float vRxNow = vRx + (shellRx(userSpan) - vRx) * fit;
        float vRyNow = vRy + (shellRy(userHeight) - vRy) * fit;
        // bite is 1 at both ends of fitting and peaks at 1+BITE_SPLAY at fit 0.5. It widens rx and
        // flattens ry by the same amount; fit 0.25 gives bite 1.17, so rx×1.17 and ry×0.83.
        float bite = 1F + Math.min(fit, 1F - fit) * 2F * BITE_SPLAY;
        gRxNow *= bite;
        vRxNow *= bite;
        gRyNow *= 2F - bite;
        vRyNow *= 2F - bite;

        // Arc heights use the unmorphed radii so the flight levels stay fixed while the radii
        // change.
        double lowY = lowLevel(vRy);
        double highY = highLevel(vRy, gRy);
        // Destination seats use the current morphed radius, so a shell still clears the floor as
        // it refits.
        Vec3 goldSeat = targetSeat(gRyNow);
        Vec3 violetSeat = userSeat(vRyNow);
        Vec3 goldAt = arcAt(goldFrom == null ? userSeat(gRy) : goldFrom,
                goldSeat, k, highY, gRyNow);
        Vec3 violetAt = arcAt(violetFrom == null ? targetSeat(vRy) : violetFrom,
                violetSeat, k, lowY, vRyNow);
        // Once flight is over, landed shells sit exactly on their live seats.
        if (k >= 1F) {
            goldAt = goldSeat;
            violetAt = violetSeat;
        }

        if (k < 1F) {
            wake(buffer, cam, camLeft, camUp,
                    goldFrom == null ? userSeat(gRy) : goldFrom,
                    goldSeat, k, highY, gRyNow, GOLD_DEEP, GOLD);
            wake(buffer, cam, camLeft, camUp,
                    violetFrom == null ? targetSeat(vRy) : violetFrom,
                    violetSeat, k, lowY, vRyNow, VIOLET_DEEP, VIOLET);
        }

        // While fitting, rx wobbles by up to ±3.5% with time.
        float grind = fit > 0F && fit < 1F ? 1F + (float) Math.sin(t * 1.9) * 0.035F : 1F;
        carapace(buffer, cam, camLeft, camUp, goldAt,
                gRxNow * grind, gRyNow, t * 0.035, GOLD, GOLD_DEEP, 0.85F * fade);
        carapace(buffer, cam, camLeft, camUp, violetAt,
                vRxNow * grind, vRyNow, -t * 0.035, VIOLET, VIOLET_DEEP,
                0.85F * fade);

        if (fit > 0F && fit < 1F) {
            catches(buffer, cam, goldAt, gRxNow, t * 0.035, fit, GOLD, WHITE);
            catches(buffer, cam, violetAt, vRxNow, -t * 0.035, fit,
                    VIOLET, WHITE);
        }

        // The bar joins the violet top to the gold bottom, and only for a few ticks after passTick
        // while the flash is still visible.
        if (passFlash > 0.03F && t < passTick + PASS_BAR_TICKS + 2) {
            Vec3 lowTop = violetAt.add(0, vRyNow, 0);
            Vec3 highBottom = goldAt.subtract(0, gRyNow, 0);
            FxGeometry.cylinder(buffer, cam, lowTop, highBottom, 0.10F * passFlash,
                    0.10F * passFlash, 8, WHITE, WHITE, 0.85F * passFlash * fade,
                    0.85F * passFlash * fade);
            Vec3 mid = lowTop.lerp(highBottom, 0.5);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid,
                    0.5F + (1F - passFlash) * 2.6F, 0.11F, WHITE,
                    0.60F * passFlash * fade, 26);
            Vec3 along = highBottom.subtract(lowTop);
            Vec3 across = aroundAim(0);
            for (int i = 0; i < PASS_RUNGS; i++) {
                // Rungs sit at 1/8, 3/8, 5/8 and 7/8 of the bar and are widest mid-bar; the lower
                // half takes violet and the upper half gold, matching the shell below and above.
                float up = (i + 0.5F) / PASS_RUNGS;
                Vec3 on = lowTop.add(along.scale(up));
                double half = (0.28 + 0.26 * Math.sin(up * Math.PI)) * passFlash;
                FxGeometry.cylinder(buffer, cam, on.subtract(across.scale(half)),
                        on.add(across.scale(half)), 0.05F * passFlash,
                        0.05F * passFlash, 6, up < 0.5F ? VIOLET : GOLD,
                        WHITE, 0.85F * passFlash * fade,
                        0.85F * passFlash * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                    0.28F, 0.10F, 4, WHITE, WHITE, 0.30F * passFlash * fade,
                    t * 0.3F);
        }

        if (clampFlash > 0.03F) {
            // grow rises as clampFlash decays, so the rings expand while they fade.
            float grow = 1F - clampFlash;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, goldAt,
                    gRxNow * (1.05F + grow * 1.10F), 0.09F, WHITE,
                    0.55F * clampFlash * fade, 22);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, violetAt,
                    vRxNow * (1.05F + grow * 1.10F), 0.09F, WHITE,
                    0.50F * clampFlash * fade, 22);
            // Ground rings lie just above floorY under each destination seat.
            FxGeometry.ring(buffer, cam, goldSeat.x, floorY + 0.06,
                    goldSeat.z, gRxNow * (1.20F + grow * 1.60F), 0.16F,
                    GOLD, 0.35F * clampFlash * fade, 24);
            FxGeometry.ring(buffer, cam, violetSeat.x, floorY + 0.06,
                    violetSeat.z, vRxNow * (1.20F + grow * 1.60F), 0.16F,
                    VIOLET, 0.32F * clampFlash * fade, 24);
        }
    }

    private void drawLifting(VertexConsumer buffer, Vec3 cam,
            Vector3f camLeft, Vector3f camUp, float t) {
        float grow = clamp01(t / liftEnd);
        // ease is a smoothstep of grow, and ry starts at a quarter of full size. At grow 0.5, ease
        // is 0.5 and ry is 0.625 of full, so shells open out from flat discs. carapace skips a
        // shell while rx is 0.02 or less.
        float ease = grow * grow * (3F - 2F * grow);
        float gRx = shellRx(userSpan) * ease;
        float gRy = shellRy(userHeight) * (0.25F + 0.75F * ease);
        float vRx = shellRx(Math.max(targetBox.getXsize(), targetBox.getZsize())) * ease;
        float vRy = shellRy(targetBox.getYsize()) * (0.25F + 0.75F * ease);
        // Seats use the full-size radii, so centers stay put while the shells grow.
        Vec3 gAt = userSeat();
        Vec3 vAt = targetSeat();

        carapace(buffer, cam, camLeft, camUp, gAt, gRx, gRy, t * 0.05,
                GOLD, GOLD_DEEP, 0.80F * ease * fade);
        carapace(buffer, cam, camLeft, camUp, vAt, vRx, vRy, -t * 0.05,
                VIOLET, VIOLET_DEEP, 0.80F * ease * fade);
        peelLines(buffer, cam, camLeft, camUp, gAt, gRx, gRy, t, GOLD, ease);
        peelLines(buffer, cam, camLeft, camUp, vAt, vRx, vRy, -t, VIOLET, ease);
    }

    private void peelLines(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, Vec3 center, float rx, float ry, float t, int color,
            float ease) {
        // Lines fade out as the shell finishes growing and are skipped once nearly invisible. Each
        // runs from 35% of rx out to the rim, bobbing with sin.
        float alpha = 0.50F * (1F - ease) * fade;
        if (alpha <= 0.02F) return;
        for (int i = 0; i < PEEL_LINES; i++) {
            double a = t * 0.06 + Math.PI * 2 / PEEL_LINES * i;
            double lift = Math.sin(a * 1.7) * ry * 0.45;
            Vec3 hide = center.add(Math.cos(a) * rx * 0.35, lift * 0.4,
                    Math.sin(a) * rx * 0.35);
            Vec3 belt = center.add(Math.cos(a) * rx, lift, Math.sin(a) * rx);
            FxGeometry.segment(buffer, cam, camLeft, camUp, hide, belt,
                    0.045F, color, alpha);
        }
    }

    private void catches(VertexConsumer buffer, Vec3 cam, Vec3 center,
            float rx, double spin, float fit, int body, int tipColor) {
        // Alpha follows sin(fit·π), so the clasps are visible only mid-fit. Their radii slide
        // inward from 1.55–1.30·rx toward 1.05–0.92·rx, at bearings a quarter turn between
        // carapace's own clasps.
        float alpha = 0.70F * (float) Math.sin(fit * Math.PI) * fade;
        if (alpha <= 0.02F || rx <= 0.02F) return;
        float outer = 1.55F - 0.50F * fit;
        float inner = 1.30F - 0.38F * fit;
        for (int i = 0; i < CLASPS; i++) {
            double a = spin * 3 + Math.PI * 0.5 * i + Math.PI * 0.25;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            FxGeometry.shard(buffer, cam, center.add(out.scale(rx * outer)),
                    center.add(out.scale(rx * inner)), rx * 0.13F, body,
                    tipColor, alpha);
        }
    }

    private void wake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, Vec3 from, Vec3 to, float k, double level,
            double radius, int deep, int hot) {
        Vec3[] pts = new Vec3[6];
        for (int i = 0; i < pts.length; i++) {
            // Six points trail behind k in steps of 0.055, clamped at 0; k 0.5 gives 0.225 through
            // 0.5 on the same arc.
            float kk = Math.max(0F, k - (pts.length - 1 - i) * 0.055F);
            pts[i] = arcAt(from, to, kk, level, radius);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05F,
                (float) radius * 0.7F, deep, hot, 0F, 0.45F * fade);
    }

    private void carapace(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, Vec3 center, float rx, float ry, double spin,
            int body, int deep, float alpha) {
        if (alpha <= 0.02F || rx <= 0.02F) return;
        // The shell axis leans about 0.16 off vertical, and the lean's direction turns with spin.
        Vec3 axis = new Vec3(Math.sin(spin) * 0.16, 1, Math.cos(spin) * 0.16).normalize();
        band(buffer, cam, center, axis, rx, ry, SEAM_LAT, CAP_LAT, body, deep, alpha);
        // Negative latitudes mirror the top half-shell below the equator, because sin is negative
        // there.
        band(buffer, cam, center, axis, rx, ry, -SEAM_LAT, -CAP_LAT, body, deep, alpha);

        Vec3[] f = perpFrame(axis);
        // Holds BELT_POINTS+1 points, so the last point repeats the first and closes the ribbon
        // loop.
        Vec3[] belt = new Vec3[BELT_POINTS + 1];
        for (int i = 0; i <= BELT_POINTS; i++) {
            double a = spin * 3 + Math.PI * 2 / BELT_POINTS * i;
            belt[i] = center.add(f[0].scale(Math.cos(a) * rx)).add(f[1].scale(Math.sin(a) * rx));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, belt, ry * 0.11F,
                ry * 0.11F, body, body, alpha, alpha * 0.75F);

        for (int i = 0; i < CLASPS; i++) {
            // Clasps sit every quarter turn, spinning at three times the axis rate, and stick out
            // from 0.92 to 1.30 of rx.
            double a = spin * 3 + Math.PI * 0.5 * i;
            Vec3 out = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            Vec3 root = center.add(out.scale(rx * 0.92));
            Vec3 tip = center.add(out.scale(rx * 1.30));
            FxGeometry.shard(buffer, cam, root, tip, rx * 0.11F, deep, body,
                    alpha * 0.95F);
        }
    }

    private void band(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
            float rx, float ry, float latFrom, float latTo, int body, int deep,
            float alpha) {
        for (int i = 0; i < SHELL_BANDS; i++) {
            // Splits the latitude range into SHELL_BANDS truncated cones, each with radius
            // cos(lat)·rx at height sin(lat)·ry along the axis. Color shades from body toward
            // deep, and alpha falls from 0.55 to 0.30 toward the cap.
            float l0 = latFrom + (latTo - latFrom) * i / SHELL_BANDS;
            float l1 = latFrom + (latTo - latFrom) * (i + 1) / SHELL_BANDS;
            Vec3 a = center.add(axis.scale(Math.sin(l0) * ry));
            Vec3 b = center.add(axis.scale(Math.sin(l1) * ry));
            float ra = (float) (Math.cos(l0) * rx);
            float rb = (float) (Math.cos(l1) * rx);
            float k0 = i / (float) SHELL_BANDS;
            float k1 = (i + 1) / (float) SHELL_BANDS;
            FxGeometry.cylinder(buffer, cam, a, b, ra, rb, SHELL_SIDES,
                    FxGeometry.lerpColor(body, deep, k0),
                    FxGeometry.lerpColor(body, deep, k1),
                    alpha * (0.55F - k0 * 0.25F),
                    alpha * (0.55F - k1 * 0.25F));
        }
    }

    private static Vec3[] perpFrame(Vec3 axis) {
        // A near-zero axis falls back to straight up.
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // Switches the reference to x when the axis is near vertical, so the cross product does
        // not degenerate.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] { u, v };
    }
}
