/*
 * Draws king-tier combat effects as geometry built from camera-relative shapes, written into a
 * VertexConsumer. The render method splits the kind string on underscores. The first token names
 * the family, an optional second gives a radius in tenths of a block, and a third names the look.
 * It then hands off to one method per family; sweep, gale, pull, howl and breath receive the whole
 * token array and read their own positional args. Each family method turns age and duration into
 * progress and fade values, and recreates a Random from the seed so scattered positions repeat on
 * every frame. Facing-relative ground placement goes through onGround and arcOnGround, and motifOf
 * picks the particle variety used by the directional effects.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renderers for king-tier combat animations: falls, impacts, strikes, cracks,
 * eruptions, swarms, sweeps, gales, pulls, howls and breaths. Each one is built
 * from 3D shapes through {@link FxGeometry} (flame tongues, star bursts, puffs,
 * bolts, spikes, rings) and every scattered element is drawn from a
 * {@link Random} seeded with {@link Fx#seed}, so it draws the same every frame.
 */
public final class KingDeliveries {

    /**
     * Fixed palette colors as plain 24-bit RGB with no alpha byte, passed straight to FxGeometry.
     * The style-driven colors are masked to the same 24-bit form through rgb before use.
     */
    private static final int ROCK = 0x5A4B3E;
    private static final int ROCK_LIT = 0x8A7A66;
    private static final int ROCK_DARK = 0x2E1F16;
    private static final int SMOKE = 0x2A2A2A;
    private static final int SMOKE_LIT = 0x5A4A3A;
    private static final int DUST = 0x8B7A5A;
    private static final int DUST_LIT = 0xC2A878;
    private static final int EMBER = 0xFFC060;
    private static final int EMBER_DEEP = 0xFF6020;
    private static final int FIRE = 0xFF7A1A;
    private static final int FIRE_MID = 0xFFA030;
    private static final int FIRE_TIP = 0xFFE9A0;
    private static final int SCORCH = 0x1A0F0A;
    private static final int ICE = 0xCFEFFF;
    private static final int ICE_DEEP = 0x9CD8FF;
    private static final int WHITE = 0xFFFFFF;
    private static final int MIST = 0xB8E0FF;
    private static final int STEEL = 0xD8DEE8;
    private static final int STEEL_DARK = 0xAAB2C0;
    private static final int GLINT = 0xFFF2B0;
    private static final int GLINT_DEEP = 0xFFD060;
    private static final int VIOLET = 0x6A2FD8;
    private static final int VIOLET_LIT = 0xC79BFF;
    private static final int VIOLET_PALE = 0xE0D0FF;
    private static final int STAR = 0xFFE6F5;
    private static final int STAR_PINK = 0xFF8AC8;
    private static final int STAR_GLOW = 0xFFB0DA;
    private static final int LIGHTNING = 0xE8F4FF;
    private static final int LIGHTNING_GLOW = 0x8CC8FF;
    private static final int LIGHTNING_AFTER = 0xB090FF;
    private static final int SCORCH_COLD = 0x101018;
    private static final int GRASS = 0x2E5A1E;
    private static final int GRASS_LIT = 0x7ED957;
    private static final int VINE = 0x3F7A2A;
    private static final int VINE_LIT = 0x9BE870;
    private static final int POISON = 0x6A2E8A;
    private static final int POISON_LIT = 0xB25CFF;
    private static final int POOL = 0x4A1E6A;
    private static final int GHOST = 0xC8C0E8;
    private static final int GHOST_DEEP = 0x8878C0;
    private static final int GHOST_PALE = 0xD8D0F0;
    private static final int WISP = 0x9C93B8;
    private static final int CHITIN = 0x1E1A10;
    private static final int CHITIN_LIT = 0x8AA050;
    private static final int HAZE = 0x5A6A2A;
    private static final int WIND = 0xE8EEF8;
    private static final int WIND_DEEP = 0xB0B8C8;

    /** A rendered animation: where, what, the look, the seed and the duration. */
    public record Fx(double x, double y, double z, String kind, FxStyle style, long seed, int duration) {}

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private KingDeliveries() {}

    /**
     * Render the king animation named by {@code fx.kind()} -- {@code family_radius10_look},
     * or family-specific args -- at {@code age} ticks, with {@code clock} driving flicker.
     */
    public static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock) {
        // For a kind such as kingimpact_45_meteor, the parts are kingimpact, 45 and meteor. The
        // family is kingimpact, the radius becomes 45 / 10.0 = 4.5 blocks, and the look is meteor.
        String[] parts = fx.kind().split("_");
        String family = parts[0];
        // The radius falls back to 5 blocks when there is no second token. If the second token is
        // not an integer, such as a word, the NumberFormatException is swallowed and the 5 blocks
        // stand.
        float radius = 5.0F;
        if (parts.length > 1) {
            try {
                radius = Integer.parseInt(parts[1]) / 10.0F;
            } catch (NumberFormatException ignored) {
            }
        }
        // With fewer than three tokens the look is an empty string. The look-driven switches then
        // take their default branch: fall draws nothing, while impact, strike and erupt draw their
        // generic ring-based shapes.
        String look = parts.length > 2 ? parts[2] : "";
        // Five of the families take the raw parts array rather than radius and look, because their
        // later tokens mean different things (yaw, angles, ticks) and are parsed inside those
        // methods.
        switch (family) {
            case "kingfall" -> fall(b, cam, L, U, fx, age, clock, look);
            case "kingimpact" -> impact(b, cam, L, U, fx, age, clock, radius, look);
            case "kingstrike" -> strike(b, cam, L, U, fx, age, clock, radius, look);
            case "kingcrack" -> crack(b, cam, L, U, fx, age, clock, radius);
            case "kingerupt" -> erupt(b, cam, L, U, fx, age, clock, radius, look);
            case "kingswarm" -> swarm(b, cam, L, U, fx, age, clock, radius);
            case "kingsweep" -> sweep(b, cam, L, U, fx, age, clock, parts);
            case "kinggale" -> gale(b, cam, L, U, fx, age, clock, parts);
            case "kingpull" -> pull(b, cam, L, U, fx, age, clock, parts);
            case "kinghowl" -> howl(b, cam, L, U, fx, age, clock, parts);
            case "kingbreath" -> breath(b, cam, L, U, fx, age, clock, parts);
            // An unrecognised family draws nothing, with no error.
            default -> { }
        }
    }

    /** Sine ease-in-out of {@code u}, clamped to 0..1. */
    private static double easeInOutSine(double u) {
        // The input is clamped to 0..1 before the cosine, so values outside the range hold the end
        // value. Worked values: u = 0.25 gives 0.5 - 0.5*cos(pi/4), about 0.146; u = 0.5 gives
        // 0.5; u = 1 gives 1. The slope is zero at both ends, so motion starts and stops gently.
        return 0.5 - 0.5 * Math.cos(Math.PI * Math.max(0, Math.min(1, u)));
    }

    /** Crescent sweep: a charging crescent during the wind-up, then a blade that swings
     *  across the ground between the swing ticks, leaving a fading wake and motif debris.
     *  Args: kingsweep_reach10_yaw_from_to_swingFrom_swingTo, with from/to in degrees
     *  offset by 180. */
    private static void sweep(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, String[] parts) {
        // These defaults apply for any missing or bad arg. All six are parsed in one try, so a
        // failure stops parsing at that arg. For kingsweep_180_90, reach 18.0 and yaw 90 are read,
        // and the missing third token raises an out-of-bounds exception that leaves from, to and
        // the swing ticks at their defaults.
        float reach = 18.0F; double yaw = 0; double from = -60, to = 100; int swingFrom = 20, swingTo = 30;
        try {
            reach = Integer.parseInt(parts[1]) / 10.0F; yaw = Integer.parseInt(parts[2]);
            // The angle args carry an offset of 180. An arg of 120 becomes -60 degrees and an arg
            // of 280 becomes 100 degrees, both measured from the caster's facing.
            from = Integer.parseInt(parts[3]) - 180; to = Integer.parseInt(parts[4]) - 180;
            swingFrom = Integer.parseInt(parts[5]); swingTo = Integer.parseInt(parts[6]);
        } catch (RuntimeException ignored) {}
        // The cosine and sine of the yaw are computed once and passed to every onGround and
        // arcOnGround call, which use them to rotate facing-relative offsets into world space.
        double yr = Math.toRadians(yaw), cy = Math.cos(yr), sy = Math.sin(yr);
        // every point ON the ground around the caster, deg measured from facing
        double x0 = fx.x(), y0 = fx.y() + 0.06, z0 = fx.z();
        int core = rgb(fx.style().core()), glow = rgb(fx.style().glow()), accent = rgb(fx.style().accent());
        String type = ""; int sharp = fx.kind().indexOf('#');
        java.util.Random rng = new java.util.Random(fx.seed());

        // The duration is floored at 1 tick. The fade after the swing divides by duration minus
        // swingTo, so the duration is expected to exceed swingTo.
        float duration = Math.max(1, fx.duration());
        float swingP = 0;
        double shaft;
        // The blade angle holds at from until swingFrom and at to after swingTo, and eases between
        // them. With from -60, to 100 and swing ticks 20..30, age 25 gives swingP 0.5, eased to
        // 0.5, so the shaft is at 20 degrees.
        if (age <= swingFrom) shaft = from;
        else if (age >= swingTo) { shaft = to; swingP = 1; }
        else { swingP = (float) ((age - swingFrom) / (double)(swingTo - swingFrom)); shaft = from + (to - from) * easeInOutSine(swingP); }
        // The charge amount ramps linearly from 0 to 1 across the wind-up: with swingFrom 20, age
        // 10 gives 0.5. The max with 1 avoids dividing by zero when swingFrom is 0.
        float wind = Math.min(1.0F, age / Math.max(1.0F, swingFrom));   // charge before the blade
        // The wake fade stays at 1 through the swing and then falls linearly to 0 at the duration.
        // With swingTo 30 and duration 50, age 40 gives 1 - 10/20 = 0.5.
        float after = age <= swingTo ? 1.0F : Math.max(0.0F, 1.0F - (age - swingTo) / (duration - swingTo));

        // The wind-up branch returns early, so nothing from the blade, wake or debris stages draws
        // before swingFrom.
        if (age < swingFrom) {
            // ---- WIND-UP: pulsing crescent over the whole swing range ----
            float pulse = 0.45F + 0.55F * (float) Math.abs(Math.sin(clock * (0.25 + 0.6 * wind)));
            // The pulse runs between 0.45 and 1, and its frequency rises as wind grows. Two
            // crescents span the whole swing range, at 0.97 and 0.55 of reach, with alphas that
            // grow with wind and are scaled by the pulse.
            arcOnGround(b, cam, x0, y0, z0, cy, sy, reach * 0.97, from, to, 0.45F, glow, (0.12F + 0.30F * wind) * pulse, 40);
            arcOnGround(b, cam, x0, y0, z0, cy, sy, reach * 0.55, from, to, 0.30F, core, (0.06F + 0.16F * wind) * pulse, 32);
            // telegraph: line from the caster to where the blade starts
            Vec3 tipAt = onGround(x0, y0, z0, cy, sy, reach, from);
            // The telegraph is lifted 0.10 above the ground layer so it sits over the crescents,
            // and it brightens with wind.
            FxGeometry.segment(b, cam, L, U, new Vec3(x0, y0 + 0.10, z0), tipAt, 0.35F, glow, 0.35F * wind * pulse);
            return;
        }
        // ---- BLADE + WAKE: swept-so-far fill + edge arc + the blade itself ----
        double fillTo = shaft;
        // The five bands sit at 0.28, 0.44, 0.60, 0.76 and 0.92 of reach. Each is 0.16 of reach
        // thick, so neighbours meet edge to edge. Alpha steps from 0.22 down to 0.10, colors
        // alternate between core and glow, and each band is lifted 0.01 higher to avoid overlap
        // flicker.
        for (int band = 0; band < 5; band++) {                       // wake, radial-band fill
            double r = reach * (0.28 + 0.16 * band);
            float aBand = (0.22F - 0.03F * band) * after;
            arcOnGround(b, cam, x0, y0 + 0.01 * band, z0, cy, sy, r, from, fillTo,
                    reach * 0.16F, band % 2 == 0 ? core : glow, aBand, 48);
        }
        // The accent edge at 0.98 of reach is lifted 0.06 above the bands and fades with the wake.
        arcOnGround(b, cam, x0, y0 + 0.06, z0, cy, sy, reach * 0.98, from, fillTo, 0.5F, accent, 0.55F * after, 56);
        Vec3 tipAt = onGround(x0, y0, z0, cy, sy, reach, shaft);
        // The blade stays drawn two ticks past swingTo, so it is still visible at its resting
        // angle just after the swing lands.
        if (age <= swingTo + 2) {
            FxGeometry.segment(b, cam, L, U, new Vec3(x0, y0 + 0.15, z0), tipAt, 0.6F, accent, 0.8F);   // live blade
            FxGeometry.segment(b, cam, L, U, new Vec3(x0, y0 + 0.15, z0), tipAt, 1.6F, glow, 0.3F);     // blade glow
            // All loops below draw from the same seeded rng in order, so the values any later loop
            // receives depend on how many draws came before it; adding or removing a draw here
            // moves later scattered elements. The dust spans 0.30 to 1.0 of reach and from 3
            // degrees behind to 1 degree past the blade.
            for (int i = 0; i < 12; i++) {                                                             // dust along the blade
                double r = reach * (0.30 + 0.70 * rng.nextDouble());
                Vec3 at = onGround(x0, y0, z0, cy, sy, r, shaft - 3.0 + rng.nextDouble() * 4.0);
                FxGeometry.puff(b, cam, L, U, at.x, at.y + 0.5 + rng.nextDouble() * 0.6, at.z,
                        0.7F + (float) rng.nextDouble() * 0.5F, DUST, DUST_LIT, 0.45F, 6);
            }
        }

        // ---- DEBRIS -- motif particles over the swept crescent, each born as the blade passes its angle ----
        for (int i = 0; i < 26; i++) {
            // Debris is spread only over the part of the crescent swept so far. The inverse easing
            // finds the tick the blade crossed each angle. With from -60, to 100 and swing ticks
            // 20..30, an angle of 20 is fraction 0.5, which inverts to 0.5, so that piece is born
            // at tick 25.
            double ang = from + (fillTo - from) * rng.nextDouble();
            double r = reach * (0.35 + 0.63 * rng.nextDouble());
            // The max with 1e-6 keeps the division finite when from equals to.
            float bornAt = (float) (swingFrom + (swingTo - swingFrom)
                    * easeInOutSineInv((ang - from) / Math.max(1e-6, to - from)));
            float life = age - bornAt;
            // Pieces whose angle the blade has not reached yet are skipped.
            if (life < 0) { continue; }
            // Each piece fades linearly over 22 ticks after its birth; 11 ticks in, k is 0.5.
            float k = Math.max(0.0F, 1.0F - life / 22.0F);
            Vec3 at = onGround(x0, y0, z0, cy, sy, r, ang);
            // The height grows with age over the same 22-tick span, scaled by a per-piece factor
            // between 0.5 and 1.
            double h = 0.3 + 2.2 * (life / 22.0F) * (0.5 + rng.nextDouble() * 0.5);   // rises as it ages
            switch (motifOf(fx.style())) {
                case FIRE -> FxGeometry.flameTongue(b, cam, L, U, at.x, at.y, at.z,
                        1.6F * k + 0.3F, 0.7F, core, accent, 0.85F * k, clock * 0.7F + i);
                case BOLT -> {
                    Vec3 tip = new Vec3(at.x + (rng.nextDouble() - .5) * 2.0, at.y + 1.2 + rng.nextDouble() * 1.5, at.z + (rng.nextDouble() - .5) * 2.0);
                    // Only one piece in three shows a bolt at a time, and that set shifts every
                    // half unit of clock. The bolt seed also changes with the clock, so the fork
                    // pattern redraws. The tip is rolled before the check, so hidden pieces still
                    // consume the same rng values.
                    if ((i + (int) (clock * 2.0F)) % 3 == 0) FxGeometry.bolt(b, cam, L, U, at, tip, fx.seed() + i + (long)(clock * 2.0F), 0.18F, accent, 0.9F * k, 4);
                }
                // The shard points upward from the ground, with height 0.9k + 0.3 and small
                // sideways jitter, so it sinks as k fades.
                case SHARD -> FxGeometry.spike(b, cam, L, U, at,
                        new Vec3(at.x + (rng.nextDouble() - .5) * 0.6, at.y + 0.9 * k + 0.3, at.z + (rng.nextDouble() - .5) * 0.6),
                        0.16F, core, accent, 0.9F * k);
                case SPRAY -> FxGeometry.puff(b, cam, L, U, at.x, at.y + h * 0.5, at.z, 0.5F + 0.3F * k, core, accent, 0.5F * k, 6);
                case LEAF -> FxGeometry.spark(b, cam, L, U, at.x + Math.sin(clock * 0.4 + i) * 0.4, at.y + h, at.z, 0.28F, glow, core, 0.8F * k);
                default -> FxGeometry.spark(b, cam, L, U, at.x, at.y + h, at.z, 0.26F, accent, glow, 0.85F * k);
            }
        }
    }

    /** Gale cone: an early dust gush, then a dust front rushing out across the cone with
     *  streamlines and motif sparks riding between its trailing edge and the front.
     *  Args: kinggale_reach10_yaw_halfDeg_speed10_tail. */
    private static void gale(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, String[] parts) {
        // These defaults apply on a missing or bad arg. Speed is in tenths of a block per tick:
        // kinggale_300_90_65_12_26 gives reach 30, yaw 90, a 65-degree half cone, 1.2 blocks per
        // tick and a 26-tick tail.
        float reach = 30.0F; double yaw = 0, coneHalf = 65, speed = 1.15; int tail = 26;
        try {
            reach = Integer.parseInt(parts[1]) / 10.0F; yaw = Integer.parseInt(parts[2]);
            coneHalf = Integer.parseInt(parts[3]); speed = Integer.parseInt(parts[4]) / 10.0;
            tail = Integer.parseInt(parts[5]);
        } catch (RuntimeException ignored) {}
        // The y lift of 0.05 keeps ground-level shapes just above the surface.
        double yr = Math.toRadians(yaw), cy = Math.cos(yr), sy = Math.sin(yr);
        double x0 = fx.x(), y0 = fx.y() + 0.05, z0 = fx.z();
        int core = rgb(fx.style().core()), glow = rgb(fx.style().glow()), accent = rgb(fx.style().accent());
        java.util.Random rng = new java.util.Random(fx.seed());

        // The front moves out at speed blocks per tick, capped at reach. With speed 1.15, age 10
        // puts it at 11.5 blocks.
        double front = Math.min(reach, speed * age);                 // leading wavefront distance
        // The trailing edge stays at 0 for the first tail ticks and then follows the front at the
        // same speed, so the moving column is speed times tail long: 1.15 * 26 is about 29.9
        // blocks.
        double behind = speed * Math.max(0, age - tail);             // trailing edge of the column
        // Dying stays at 1 until the front could reach full reach, at tick reach / speed (30 /
        // 1.15, about 26.1). It then fades linearly to 0 over tail ticks.
        float dying = age <= reach / speed ? 1.0F : Math.max(0.0F, 1.0F - (float)((age - reach / speed) / (double)tail));
        Motif m = motifOf(fx.style());

        // The opening gush lasts 8 ticks. Its puffs drift outward at 0.9 blocks per tick and fade
        // as k drops from 1 to 0.
        if (age < 8.0F) {                                            // opening dust gush near the caster
            float k = 1.0F - age / 8.0F;
            for (int i = 0; i < 14; i++) {
                double a = ((rng.nextDouble() * 2.0 - 1.0) * coneHalf);
                Vec3 at = onGround(x0, y0, z0, cy, sy, 2.0 + age * 0.9 + rng.nextDouble() * 2.0, a);
                FxGeometry.puff(b, cam, L, U, at.x, at.y + 0.6 + rng.nextDouble() * 1.2, at.z, 1.2F + age * 0.15F, DUST, DUST_LIT, 0.5F * k, 6);
            }
        }
        // The front shapes draw only while the front is still short of reach - 0.5, so they vanish
        // once it arrives.
        if (front < reach - 0.5) {                                   // ---- advancing cone front ----
            // The front gets one puff column per 4 degrees of half angle, with at least 6 steps. A
            // 65-degree half cone gives 16 steps, so 17 columns from edge to edge, each wobbling
            // about 1.5 degrees with the clock.
            int n = Math.max(6, (int)(coneHalf / 4.0));
            for (int i = 0; i <= n; i++) {
                double a = -coneHalf + (2.0 * coneHalf * i / n) + Math.sin(clock * 0.7 + i) * 1.5;
                Vec3 at = onGround(x0, y0, z0, cy, sy, front, a);
                FxGeometry.puff(b, cam, L, U, at.x, at.y + 0.5, at.z, 1.3F, DUST, DUST_LIT, 0.55F * dying, 6);
                FxGeometry.puff(b, cam, L, U, at.x, at.y + 1.4, at.z, 1.0F, core, glow, 0.28F * dying, 6);
            }
            // The glow arc traces the current front across the whole cone.
            arcOnGround(b, cam, x0, y0 + 0.04, z0, cy, sy, front, -coneHalf, coneHalf, 0.6F, glow, 0.35F * dying, 48);
        }

        // ---- streamlines: radial lanes inside the cone, between the trailing edge and the front ----
        for (int i = 0; i < 54; i++) {
            double a = ((rng.nextDouble() * 2.0 - 1.0) * coneHalf * 0.96);
            double phase = rng.nextDouble() * reach;
            // Each lane loops from 0 to reach at 1.35 times the gale speed, offset by a random
            // phase. The max with 1 keeps the modulo away from zero.
            double r = (speed * 1.35 * age + phase) % Math.max(1.0, reach);
            // Lanes outside the column between the trailing edge and the front are skipped, so
            // streamlines appear only inside the moving body of wind.
            if (r > front || r < behind) { continue; }
            double h = 0.4 + rng.nextDouble() * 2.6;
            double len = 2.2 + rng.nextDouble() * 1.8;
            Vec3 a0 = onGround(x0, y0, z0, cy, sy, r, a), a1 = onGround(x0, y0, z0, cy, sy, Math.min(reach, r + len), a);
            // Lanes are brightest at the front and dim with distance behind it, down to a floor of
            // 0.15. With speed 1.15 and tail 26, the divisor is 29.9, so a lane 15 blocks behind
            // gets 0.5.
            float near = (float) Math.max(0.15, 1.0 - (front - r) / Math.max(1.0, speed * tail));
            FxGeometry.segment(b, cam, L, U, new Vec3(a0.x, a0.y + h, a0.z), new Vec3(a1.x, a1.y + h, a1.z), 0.12F,
                    i % 3 == 0 ? core : WIND, 0.55F * near * dying);
        }
        // motif sparks riding the wind inside the cone
        for (int i = 0; i < 30; i++) {
            double a = ((rng.nextDouble() * 2.0 - 1.0) * coneHalf * 0.9);
            double phase = rng.nextDouble() * reach;
            // Sparks loop at 1.1 times the speed, slower than the streamlines, and use the same
            // column test. The near factor has a floor of 0.2.
            double r = (speed * 1.1 * age + phase) % Math.max(1.0, reach);
            if (r > front || r < behind) { continue; }
            double h = 0.5 + rng.nextDouble() * 2.2 + Math.sin(clock * 0.5 + i) * 0.35;
            Vec3 at = onGround(x0, y0, z0, cy, sy, r, a);
            float near = (float) Math.max(0.2, 1.0 - (front - r) / Math.max(1.0, speed * tail));
            switch (m) {
                case FIRE -> FxGeometry.spark(b, cam, L, U, at.x, at.y + h, at.z, 0.26F, EMBER, EMBER_DEEP, 0.9F * near * dying);
                // Voltage sparks flicker through the absolute sine, between half and full
                // strength, with a different phase per spark.
                case BOLT -> FxGeometry.spark(b, cam, L, U, at.x, at.y + h, at.z, 0.2F, accent, glow,
                        (0.5F + 0.5F * (float) Math.abs(Math.sin(clock * 2.1 + i))) * near * dying);
                case SHARD -> FxGeometry.spike(b, cam, L, U, new Vec3(at.x, at.y + h, at.z),
                        new Vec3(at.x + (rng.nextDouble() - 0.5) * 0.5, at.y + h + 0.35, at.z + (rng.nextDouble() - 0.5) * 0.5),
                        0.1F, core, accent, 0.85F * near * dying);
                case SPRAY -> FxGeometry.puff(b, cam, L, U, at.x, at.y + h, at.z, 0.45F, core, accent, 0.45F * near * dying, 5);
                case LEAF -> FxGeometry.spark(b, cam, L, U, at.x, at.y + h, at.z, 0.3F, glow, core, 0.85F * near * dying);
                default -> FxGeometry.spark(b, cam, L, U, at.x, at.y + h, at.z, 0.22F, accent, glow, 0.7F * near * dying);
            }
        }
    }

    /** Pull: an outward dust pulse at the start tick, then spiral arms, motif particles and
     *  rising rings drawn in toward the centre until the end tick, fading after it.
     *  Args: kingpull_range10_startTick_endTick. */
    private static void pull(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, String[] parts) {
        if (fx.kind().endsWith("_end")) { return; }   // end markers draw nothing
        // These defaults apply on a missing or bad arg: range 26 blocks, pulling from tick 12 to
        // tick 76.
        float range = 26.0F; int from = 12, to = 76;
        try {
            range = Integer.parseInt(parts[1]) / 10.0F; from = Integer.parseInt(parts[2]); to = Integer.parseInt(parts[3]);
        } catch (RuntimeException ignored) {}
        double x0 = fx.x(), y0 = fx.y() + 0.06, z0 = fx.z();
        int core = rgb(fx.style().core()), glow = rgb(fx.style().glow()), accent = rgb(fx.style().accent());
        java.util.Random rng = new java.util.Random(fx.seed());
        Motif m = motifOf(fx.style());
        // The faint pre-pull glow ramps from 0 to 1 by the start tick; the max with 1 guards a
        // start tick of 0.
        float wind = Math.min(1.0F, age / Math.max(1.0F, from));
        // Haul is 0 before the start tick and 1 through the end tick, then fades over 12 ticks.
        // With an end tick of 76, age 82 gives 0.5.
        float haul = age < from ? 0 : age > to ? Math.max(0.0F, 1.0F - (age - to) / 12.0F) : 1.0F;

        // The pulse window runs from one tick before the start to eleven after it, with k going
        // from 0 to 1. The ring radius is 1.5 + 6*ease(k): at k = 0.5, ease gives 0.75 and the
        // radius is 6.0, while alpha falls to 0.3.
        if (age >= from - 1 && age < from + 12) {                        // outward dust pulse
            float k = (age - (from - 1)) / 12.0F;
            FxGeometry.ring(b, cam, x0, y0, z0, 1.5F + 6.0F * ease(k), 0.8F, DUST, 0.6F * (1.0F - k), 40);
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI * 2 / 10;
                double r = 1.5 + 5.0F * ease(k);
                FxGeometry.puff(b, cam, L, U, x0 + Math.cos(a) * r, y0 + 0.5, z0 + Math.sin(a) * r, 0.9F + k, DUST, DUST_LIT, 0.5F * (1.0F - k), 6);
            }
        }
        // Once the start tick has passed and haul has faded, the method returns. Before the start
        // tick haul is also 0, but drawing continues at the faint wind level.
        if (haul <= 0 && age >= from) { return; }                        // the pull has faded out
        // At age 6 with a start tick of 12, wind is 0.5, so everything below draws at 0.175 alpha
        // until the pull begins.
        float a = Math.max(wind * 0.35F, haul);                          // faint before the start tick, full while pulling

        // three spiral arms turning in toward the centre
        for (int arm = 0; arm < 3; arm++) {
            // Each arm is 34 quads running from range + 1.5 blocks down to 1.5 blocks from the
            // centre.
            int n = 34;
            for (int i = 0; i < n; i++) {
                double u0 = i / (double) n, u1 = (i + 1) / (double) n;
                // The radius shrinks linearly along the arm, so u = 0 is the outer end and u = 1
                // the inner end.
                double r0 = (range * (1.0 - u0)) + 1.5, r1 = (range * (1.0 - u1)) + 1.5;   // from range in to the centre
                // The arms start 120 degrees apart, each winds 420 degrees from its outer to its
                // inner end, and the whole set turns 5 degrees per tick.
                double t0 = arm * 120 + u0 * 420.0 + age * 5.0, t1 = arm * 120 + u1 * 420.0 + age * 5.0;
                // The arm width tapers from 1.85 blocks at the outer end to 0.45 at the centre.
                double w0 = 0.45 + 1.4 * (1.0 - u0), w1 = 0.45 + 1.4 * (1.0 - u1);
                double c0 = Math.toRadians(t0), c1 = Math.toRadians(t1);
                double ix0 = x0 + Math.cos(c0) * (r0 - w0 / 2), iz0 = z0 + Math.sin(c0) * (r0 - w0 / 2);
                double ox0 = x0 + Math.cos(c0) * (r0 + w0 / 2), oz0 = z0 + Math.sin(c0) * (r0 + w0 / 2);
                double ix1 = x0 + Math.cos(c1) * (r1 - w1 / 2), iz1 = z0 + Math.sin(c1) * (r1 - w1 / 2);
                double ox1 = x0 + Math.cos(c1) * (r1 + w1 / 2), oz1 = z0 + Math.sin(c1) * (r1 + w1 / 2);
                // Alpha rises toward the centre, from 0.12 at the outer end to about 0.41 at the
                // innermost quad, before the overall scale a.
                float aa = (0.12F + 0.3F * (float) u0) * a;
                int col = i % 2 == 0 ? core : glow;
                // Each quad is emitted twice with reversed vertex order, as in arcOnGround, so
                // both windings are present.
                FxGeometry.quadFace(b, cam, ix0, y0, iz0, ox0, y0, oz0, ox1, y0, oz1, ix1, y0, iz1, col, aa);
                FxGeometry.quadFace(b, cam, ix1, y0, iz1, ox1, y0, oz1, ox0, y0, oz0, ix0, y0, iz0, col, aa);
            }
        }

        // intake particles: re-seeded at range, riding the spiral inward and lifting near the centre
        for (int i = 0; i < 44; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            double phase = rng.nextDouble();
            // Each particle loops inward once every 1 / 0.022, about 45.5 ticks, starting from a
            // random phase.
            double u = (age * 0.022 + phase) % 1.0;                      // 0 = far out, 1 = at the centre
            double r = range * (1.0 - u) + 1.2;
            double spin = ang + u * 1.6;                                 // trails curl as they near
            // The height follows a cube of the inward progress, so particles stay low most of the
            // way in and lift sharply at the end: u = 0.5 gives 0.3 + 0.625, and u = 1 gives 5.3.
            double h = 0.3 + Math.pow(u, 3.0) * 5.0 + Math.sin(clock * 0.6 + i) * 0.2;
            double mx = x0 + Math.cos(spin) * r, mz = z0 + Math.sin(spin) * r;
            switch (m) {
                case FIRE -> FxGeometry.spark(b, cam, L, U, mx, y0 + h, mz, 0.26F, EMBER, EMBER_DEEP, 0.9F * a);
                case BOLT -> {
                    if ((i + (int)(clock * 3.0F)) % 4 == 0) {
                        FxGeometry.bolt(b, cam, L, U, new Vec3(mx, y0 + h, mz), new Vec3(mx + (rng.nextDouble() - .5) * 1.5, y0 + h + 0.8, mz + (rng.nextDouble() - .5) * 1.5),
                                fx.seed() + i, 0.14F, accent, 0.85F * a, 3);
                    } else {
                        FxGeometry.spark(b, cam, L, U, mx, y0 + h, mz, 0.2F, accent, glow, 0.8F * a);
                    }
                }
                case SHARD -> FxGeometry.spike(b, cam, L, U, new Vec3(mx, y0 + h, mz),
                        new Vec3(mx + Math.cos(spin + 1.5) * 0.4, y0 + h + 0.3, mz + Math.sin(spin + 1.5) * 0.4),
                        0.09F, core, accent, 0.85F * a);
                case SPRAY -> FxGeometry.puff(b, cam, L, U, mx, y0 + h, mz, 0.42F, core, accent, 0.45F * a, 5);
                case LEAF -> FxGeometry.spark(b, cam, L, U, mx, y0 + h, mz, 0.3F, glow, core, 0.85F * a);
                default -> FxGeometry.spark(b, cam, L, U, mx, y0 + h, mz, 0.22F, accent, glow, 0.75F * a);
            }
        }
        // four rings rising and narrowing over the centre
        for (int k = 0; k < 4; k++) {
            // Each ring loops every 1 / 0.03, about 33 ticks, and the four rings are a quarter
            // cycle apart. Along one loop, the radius goes from 7 to 2.5, the height rises by 3.5
            // and alpha drops from 0.55 to 0.15.
            double u = (age * 0.03 + k * 0.25) % 1.0;
            float r = (float)(7.0 - 4.5 * u);                            // rings close in then re-form outside
            FxGeometry.ring(b, cam, x0, y0 + 0.2 + u * 3.5, z0, r, 0.3F, k % 2 == 0 ? glow : accent, (0.55F - 0.4F * (float) u) * a, 40);
        }
        // bright core at the centre
        FxGeometry.spark(b, cam, L, U, x0, y0 + 1.5, z0, 2.4F + 0.6F * (float) Math.sin(clock * 0.5), accent, glow, 0.5F * a);
    }

    /** Howl: a flare at the mouth, walls of sound rolling outward across a cone and
     *  streaks rushing out inside it. Args: kinghowl_range10_yaw_halfDeg. */
    private static void howl(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, String[] parts) {
        // These defaults apply on a missing or bad arg: range 24 blocks, a 55-degree half cone.
        float range = 24.0F; double yaw = 0, coneHalf = 55;
        try { range = Integer.parseInt(parts[1]) / 10.0F; yaw = Integer.parseInt(parts[2]); coneHalf = Integer.parseInt(parts[3]); } catch (RuntimeException ignored) {}
        double yr = Math.toRadians(yaw), cy = Math.cos(yr), sy = Math.sin(yr);
        double x0 = fx.x(), y0 = fx.y(), z0 = fx.z();
        int core = rgb(fx.style().core()), glow = rgb(fx.style().glow()), accent = rgb(fx.style().accent());
        java.util.Random rng = new java.util.Random(fx.seed());
        float duration = Math.max(1, fx.duration());
        // Progress and dying span the whole duration. With an exponent of 1.2, dying is about 0.44
        // at the halfway point.
        float prog = Math.min(1.0F, age / duration);
        float dying = (float) Math.pow(1.0F - prog, 1.2);

        if (age < 5.0F) {   // throat flare at the mouth
            // The flare starts at size 5.5 and shrinks to 1.0 by tick 5.
            FxGeometry.spark(b, cam, L, U, x0, y0, z0, 4.5F * (1.0F - age / 5.0F) + 1.0F, accent, glow, 0.9F);
        }

        // five walls of sound rolling outward across the cone, staggered in time
        for (int k = 0; k < 5; k++) {
            // Each wall starts 3.5 ticks after the previous one and moves at range / (0.7 *
            // duration), so it crosses the cone in 70% of the duration. With range 24 and duration
            // 40, that is about 0.857 blocks per tick, and wall k = 2 leaves at tick 7.
            double r = (age - k * 3.5) * (range / (duration * 0.7));
            // Walls that have not yet left the mouth (inside 0.5 blocks) or have gone past range
            // are skipped.
            if (r < 0.5 || r > range) { continue; }
            float near = 1.0F - (float)(r / range);
            float aRing = (0.5F * near + 0.10F) * dying;
            // Each wall arc gets one segment per 3 degrees of half angle, with at least 8. A
            // 55-degree half cone gives 18 segments.
            int n = Math.max(8, (int)(coneHalf / 3.0));
            for (int i = 0; i < n; i++) {
                double a0 = -coneHalf + (2.0 * coneHalf * i / n), a1 = -coneHalf + (2.0 * coneHalf * (i + 1) / n);
                Vec3 g0 = onGround(x0, y0, z0, cy, sy, r, a0), g1 = onGround(x0, y0, z0, cy, sy, r, a1);
                double lift = -y0 + fx.y() - 0.0;
                double foot = g0.y - 12.0;              // wall reaches 12 blocks below the ring
                // The wall top sits 3 to 5 blocks above the ring, higher for walls still near the
                // mouth.
                double top = g0.y + 3.0 + near * 2.0;
                if (foot < g0.y - 14.0) { foot = g0.y - 14.0; }
                int col = (k % 2 == 0) ? glow : accent;
                // The wall face is emitted with both windings at 0.22 of the ring alpha, so it
                // reads as a faint curtain between the two edge lines.
                FxGeometry.quadFace(b, cam, g0.x, foot, g0.z, g1.x, foot, g1.z, g1.x, top, g1.z, g0.x, top, g0.z, col, aRing * 0.22F);
                FxGeometry.quadFace(b, cam, g0.x, top, g0.z, g1.x, top, g1.z, g1.x, foot, g1.z, g0.x, foot, g0.z, col, aRing * 0.22F);
                // The bright edge runs at ring height, and a core-colored edge runs 11.5 blocks
                // lower, just above the foot.
                FxGeometry.segment(b, cam, L, U, new Vec3(g0.x, g0.y, g0.z), new Vec3(g1.x, g1.y, g1.z), 0.35F, col, aRing);
                FxGeometry.segment(b, cam, L, U, new Vec3(g0.x, g0.y - 11.5, g0.z), new Vec3(g1.x, g1.y - 11.5, g1.z), 0.30F, core, aRing * 0.8F);
            }
        }

        // streaks rushing outward inside the cone, fading with distance
        for (int i = 0; i < 40; i++) {
            double a = ((rng.nextDouble() * 2.0 - 1.0) * coneHalf * 0.95);
            double phase = rng.nextDouble();
            // Each streak loops outward once every 0.75 of the duration, starting from a random
            // phase, and fades as it travels.
            double u = (age / (duration * 0.75) + phase) % 1.0;
            double r = u * range;
            // The heights are spread 4.5 blocks either side of a centre 5 blocks below the mouth,
            // plus a small wobble, so the streaks fill the vertical extent of the walls.
            double h = (rng.nextDouble() - 0.5) * 9.0 + Math.sin(clock * 1.7 + i) * 0.4;
            Vec3 s0 = onGround(x0, y0, z0, cy, sy, r, a);
            // Streaks lengthen from 1.6 to 3.1 blocks as they travel, and their far end is clamped
            // at range.
            Vec3 s1 = onGround(x0, y0, z0, cy, sy, Math.min(range, r + 1.6 + u * 1.5), a);
            FxGeometry.segment(b, cam, L, U, new Vec3(s0.x, s0.y - 5.0 + h, s0.z), new Vec3(s1.x, s1.y - 5.0 + h, s1.z), 0.10F, i % 4 == 0 ? accent : WIND, 0.55F * (1.0F - (float) u) * dying);
        }
    }

    /** Breath: a stream of dark puffs that sweeps from (yaw - scan) to (yaw + scan) over the
     *  exhale, sinking as it travels, with motif particles on top, a flare at the mouth and
     *  a faint dark trail below. Args: kingbreath_range10_yaw_scanDeg_halfDeg_exhaleTicks. */
    private static void breath(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, String[] parts) {
        // These defaults apply on a missing or bad arg: range 22, scan 26 degrees either side of
        // the yaw, a 20-degree spread, and a 26-tick exhale.
        float range = 22.0F; double yaw = 0, scan = 26, half = 20; int exhale = 26;
        try {
            range = Integer.parseInt(parts[1]) / 10.0F; yaw = Integer.parseInt(parts[2]);
            scan = Integer.parseInt(parts[3]); half = Integer.parseInt(parts[4]); exhale = Integer.parseInt(parts[5]);
        } catch (RuntimeException ignored) {}
        double x0 = fx.x(), y0 = fx.y(), z0 = fx.z();
        int core = rgb(fx.style().core()), glow = rgb(fx.style().glow()), accent = rgb(fx.style().accent());
        int DARK = 0x0B0612;
        java.util.Random rng = new java.util.Random(fx.seed());
        Motif m = motifOf(fx.style());
        float duration = Math.max(1, fx.duration());
        // Dying stays at 1 through the exhale and then fades linearly to 0 at the duration, which
        // is expected to exceed the exhale.
        float dying = age <= exhale ? 1.0F : Math.max(0.0F, 1.0F - (age - exhale) / (duration - exhale));
        // nozzle aim: (yaw - scan) eases to (yaw + scan) over the exhale
        final double fYaw = yaw, fScan = scan; final int fExhale = exhale;
        // The lambda needs effectively final copies, because the originals are reassigned inside
        // the try. It clamps t to the exhale and eases the aim from yaw - scan to yaw + scan. With
        // yaw 0, scan 26 and exhale 26, t = 13 eases to 0.5, so the aim is -26 + 52*0.5 = 0
        // degrees.
        java.util.function.DoubleUnaryOperator aimAt = t ->
                fYaw + (-fScan + 2.0 * fScan * (0.5 - 0.5 * Math.cos(Math.PI * Math.max(0, Math.min(1, t / fExhale)))));
        // Puffs travel 0.95 blocks per tick, and 42 of them are emitted across the exhale.
        final double SPEED = 0.95; final int puffs = 42;

        for (int i = 0; i < puffs; i++) {
            // Puff i leaves at i/42 of the exhale; with a 26-tick exhale, puff 21 leaves at tick
            // 13.
            double born = (i / (double) puffs) * exhale;     // staggered emission
            double life = age - born;
            if (life < 0 || born > exhale) { continue; }
            // A puff is dropped once within 0.2 of range. With range 22 that happens after about
            // 21.8 / 0.95, or 23 ticks of travel.
            double r = Math.min(range, life * SPEED);
            if (r >= range - 0.2) { continue; }
            // Each puff keeps the aim from its birth tick, so earlier puffs stay on the old
            // heading and the stream bends across the scan.
            double aim = Math.toRadians(aimAt.applyAsDouble(born));
            double spread = (rng.nextDouble() * 2.0 - 1.0) * half * 0.85;
            // The random spread is scaled by r / 6, up to 1, so the stream leaves the mouth narrow
            // and reaches its full fan width 6 blocks out.
            double a = aim + Math.toRadians(spread) * Math.min(1.0, r / 6.0);  // tight muzzle, fans with reach
            double drop = Math.min(10.0, r * 0.55);          // the stream sinks as it travels
            // The heading convention matches onGround: yaw 0 points to +z and yaw 90 to -x. The
            // stream sinks 0.55 blocks per block travelled, to at most 10.
            double bx = x0 - Math.sin(a) * r, bz = z0 + Math.cos(a) * r, by = y0 - drop + Math.sin(clock * 0.3 + i) * 0.3;
            float size = (float)(1.2 + r * 0.16);            // puffs swell with distance
            // Puffs grow 0.16 per block of travel, and alpha falls from 0.62 at the mouth to 0.17
            // at range, times dying.
            float alpha = (float) Math.max(0.0, 0.62 - (r / range) * 0.45) * dying;
            // dark body puff, a smaller bright puff inside it, motif particles on top
            FxGeometry.puff(b, cam, L, U, bx, by, bz, size, 0x0B0612, core, alpha, 6);
            FxGeometry.puff(b, cam, L, U, bx + (rng.nextDouble() - 0.5) * 1.2, by + 0.4, bz + (rng.nextDouble() - 0.5) * 1.2,
                    size * 0.7F, core, glow, alpha * 0.55F, 5);
            switch (m) {
                case FIRE -> FxGeometry.flameTongue(b, cam, L, U, bx, by - 0.4, bz, 1.4F + (float) r * 0.05F, 0.8F, core, accent, 0.7F * dying, clock * 0.8F + i);
                case BOLT -> {
                    if ((i + (int)(clock * 2.0F)) % 3 == 0) { FxGeometry.bolt(b, cam, L, U, new Vec3(bx, by, bz), new Vec3(bx + (rng.nextDouble() - 0.5) * 2.5, by + (rng.nextDouble() - 0.5) * 2.0, bz + (rng.nextDouble() - 0.5) * 2.5), fx.seed() + i + (long)(clock * 2.0F), 0.15F, accent, 0.9F * dying, 4); }
                }
                // Shards point along the puff's heading, 0.9 blocks forward and slightly down.
                case SHARD -> FxGeometry.spike(b, cam, L, U, new Vec3(bx, by, bz), new Vec3(bx - Math.sin(a) * 0.9, by - 0.2, bz + Math.cos(a) * 0.9), 0.12F, accent, WHITE, 0.85F * dying);
                case SPRAY -> FxGeometry.spark(b, cam, L, U, bx, by + 0.5, bz, 0.35F, accent, glow, 0.7F * dying);
                case LEAF -> FxGeometry.spark(b, cam, L, U, bx + Math.sin(clock * 0.5 + i) * 0.5, by + 0.3, bz, 0.3F, glow, core, 0.8F * dying);
                default -> FxGeometry.spark(b, cam, L, U, bx, by, bz, 0.28F, accent, glow, 0.7F * dying);
            }
        }
        // nozzle flare -- swelling lick at the throat
        if (age <= exhale) {
            // The flare follows the aim at the current tick. Four puffs step 1.1 blocks out along
            // it and dip a quarter block per block, switching from accent to core color after the
            // first two.
            double aim = Math.toRadians(aimAt.applyAsDouble(age));
            for (int k = 0; k < 4; k++) {
                double r = 0.6 + k * 1.1;
                FxGeometry.puff(b, cam, L, U, x0 - Math.sin(aim) * r, y0 - r * 0.25, z0 + Math.cos(aim) * r, 0.7F + k * 0.35F,
                        k < 2 ? accent : core, glow, 0.7F - k * 0.12F, 6);
            }
            FxGeometry.spark(b, cam, L, U, x0, y0, z0, 2.2F + 0.4F * (float) Math.sin(clock * 0.9), accent, glow, 0.6F);
        }
        // faint dark trail laid below the stream
        for (int i = 0; i < 26; i++) {
            // Trail points use the same birth schedule as the puffs, with 26 points. Each appears
            // only once 8 ticks old.
            double born = (i / 26.0) * exhale, life = age - born;
            if (life < 8) { continue; }
            double r = Math.min(range * 0.95, life * SPEED);
            double aim = Math.toRadians(aimAt.applyAsDouble(born));
            double a = aim + Math.toRadians(((rng.nextDouble() * 2.0 - 1.0) * half * 0.9));
            // The trail stays 1.2 blocks below the sinking stream, with the drop capped at 11
            // rather than 10. Its spread is not narrowed near the mouth.
            double gx = x0 - Math.sin(a) * r, gz = z0 + Math.cos(a) * r, gy = y0 - Math.min(11.0, r * 0.55) - 1.2;
            // Trail points fade linearly over the 40 ticks after they appear; 28 ticks old gives
            // 0.5.
            float k = (float) Math.max(0, 1.0 - (life - 8) / 40.0);
            FxGeometry.puff(b, cam, L, U, gx, gy, gz, 1.6F + (float) r * 0.08F, DARK, core, 0.3F * k * dying, 6);
        }
    }

    /**
     * The particle variety the sweep, gale, pull and breath effects switch on; PLAIN is the
     * fallback for any other style motif.
     */
    private enum Motif { FIRE, BOLT, SHARD, SPRAY, LEAF, PLAIN }

    /**
     * EMBERS, VOLTAGE, SHARDS, FLOW and PETALS map one to one onto FIRE, BOLT, SHARD, SPRAY and
     * LEAF. Every other motif value becomes PLAIN.
     */
    private static Motif motifOf(FxStyle s) {
        return switch (s.motif()) {
            case EMBERS -> Motif.FIRE;
            case VOLTAGE -> Motif.BOLT;
            case SHARDS -> Motif.SHARD;
            case FLOW -> Motif.SPRAY;
            case PETALS -> Motif.LEAF;
            default -> Motif.PLAIN;
        };
    }

    /** Inverse of {@link #easeInOutSine} for the landing-tick fraction. */
    private static double easeInOutSineInv(double v) {
        // The input is clamped to 0..1 and the result is acos(1 - 2v) / pi. v = 0.5 gives 0.5, and
        // v = 0.146 gives about 0.25, which undoes the easeInOutSine worked values.
        return Math.acos(1.0 - 2.0 * Math.max(0, Math.min(1, v))) / Math.PI;
    }

    /** Point ON the ground plane at {@code r} blocks, {@code deg} degrees relative to the
     *  caster's facing (0 = straight ahead). */
    private static Vec3 onGround(double x0, double y0, double z0, double cy, double sy, double r, double deg) {
        // The angle is relative to the facing passed as cy and sy, so a deg value simply adds to
        // the yaw.
        double a = Math.toRadians(deg);
        // Facing-local axes: x is sideways and -z is straight ahead.
        double rx = Math.sin(a) * r, rz = -Math.cos(a) * r;      // facing-local → world (rotate by yaw)
        // At yaw 0 (cy 1, sy 0), deg 0 gives x0, z0 + r, so ahead is +z, and deg 90 gives x0 - r,
        // pointing to -x. At yaw 90 with deg 90 the point is x0, z0 - r. The y is left at y0, so
        // points ignore terrain.
        return new Vec3(x0 - rx * cy + rz * sy, y0, z0 - rx * sy - rz * cy);
    }

    /** A thick ring SLICE laid flat on the ground between two facing-relative angles --
     *  the crescent body for sweeps and fronts. Drawn double-sided. */
    private static void arcOnGround(VertexConsumer b, Vec3 cam, double x0, double y0, double z0, double cy, double sy,
                                    double r, double fromDeg, double toDeg, float thickness, int color, float alpha, int segments) {
        // Arcs that would be nearly invisible (alpha at most 0.003) or narrower than half a degree
        // are skipped entirely.
        if (alpha <= 0.003F) { return; }
        double span = toDeg - fromDeg;
        if (Math.abs(span) < 0.5) { return; }
        // The segment count scales with the span: 40 segments over 160 degrees gives 35, with at
        // least 2. A negative span still works, because n uses its magnitude and the angles step
        // by the signed span.
        int n = Math.max(2, (int)(segments * Math.abs(span) / 180.0));
        // The inner radius is floored at 0.05 so a thick arc near the centre does not cross
        // through it.
        double rIn = Math.max(0.05, r - thickness / 2.0F), rOut = r + thickness / 2.0F;
        for (int i = 0; i < n; i++) {
            double a0 = fromDeg + span * i / n, a1 = fromDeg + span * (i + 1) / n;
            Vec3 i0 = onGround(x0, y0, z0, cy, sy, rIn, a0), i1 = onGround(x0, y0, z0, cy, sy, rIn, a1);
            Vec3 o0 = onGround(x0, y0, z0, cy, sy, rOut, a0), o1 = onGround(x0, y0, z0, cy, sy, rOut, a1);
            FxGeometry.quadFace(b, cam, i0.x, i0.y, i0.z, o0.x, o0.y, o0.z, o1.x, o1.y, o1.z, i1.x, i1.y, i1.z, color, alpha);
            FxGeometry.quadFace(b, cam, i1.x, i1.y, i1.z, o1.x, o1.y, o1.z, o0.x, o0.y, o0.z, i0.x, i0.y, i0.z, color, alpha);
        }
    }

    /**
     * Masks off the top byte, keeping the 24-bit RGB part of a packed ARGB color.
     */
    private static int rgb(int argb) { return argb & 0xFFFFFF; }

    /**
     * A quadratic ease-out: fast at first, then settling. 0.5 gives 0.75, 1 gives 1. It is not
     * clamped, so callers pass values already in 0..1.
     */
    private static float ease(float u) { return 1.0F - (1.0F - u) * (1.0F - u); }

    // ---------------------------------------------------------------- FLIGHT

    private static void fall(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, String look) {
        // Fall progress reaches 1 at tick 20 and holds there, so the body rests at the target
        // after that.
        float u = Math.min(1.0F, age / 20.0F);
        // The path fraction is weighted toward the end: u = 0.5 gives 0.15 + 0.175 = 0.325, and u
        // = 1 gives 1, so the body covers most of the path in the later ticks.
        float s = 0.3F * u + 0.7F * u * u;                 // accelerating descent, heavy end
        java.util.Random rng = new java.util.Random(fx.seed());
        // The seeded rng fixes the approach angle and offset, so the body falls along the same
        // line on every frame.
        double ang = rng.nextDouble() * Math.PI * 2;       // where it falls from
        double lateral = 16.0 + rng.nextDouble() * 6.0;
        double height = 44.0;
        // The start point is 16 to 22 blocks to the side and 44 blocks up. Because the horizontal
        // offset is never zero, the travel direction is never vertical, and the cross product with
        // up below cannot vanish.
        Vec3 from = new Vec3(fx.x() + Math.cos(ang) * lateral, fx.y() + height, fx.z() + Math.sin(ang) * lateral);
        Vec3 to = new Vec3(fx.x(), fx.y() + 0.3, fx.z());
        Vec3 pos = from.lerp(to, s);
        Vec3 dir = to.subtract(from).normalize();           // axis of travel
        // Side is horizontal and perpendicular to travel, and side2 completes a basis at right
        // angles to both. Offsets in side and side2 therefore spread shapes around the axis of
        // travel.
        Vec3 side = dir.cross(new Vec3(0, 1, 0)).normalize();   // basis perpendicular to travel
        Vec3 side2 = dir.cross(side).normalize();
        Vec3 back = dir.scale(-1);
        switch (look) {
            case "meteor" -> {      // dense fiery rock + trailing flame plume
                for (int i = 0; i < 5; i++) {
                    double ox = (rng.nextDouble() - 0.5) * 1.1;
                    double oy = (rng.nextDouble() - 0.5) * 1.1;
                    double oz = (rng.nextDouble() - 0.5) * 1.1;
                    FxGeometry.puff(b, cam, L, U, pos.x + ox, pos.y + oy, pos.z + oz,
                            1.05F, ROCK_DARK, FIRE, 0.95F, 6);
                }
                for (int i = 0; i < 8; i++) {
                    // Flame tongues point along the reverse of travel, so the plume trails behind
                    // the rock.
                    Vec3 o = side.scale((rng.nextDouble() - 0.5) * 1.6).add(side2.scale((rng.nextDouble() - 0.5) * 1.6));
                    FxGeometry.flameTongueDir(b, cam, L, U, pos.x + o.x, pos.y + o.y, pos.z + o.z, back,
                            3.4F + rng.nextFloat() * 1.2F, 1.1F, FIRE, FIRE_TIP, 0.85F, clock * 0.6F + i);
                }
                FxGeometry.spark(b, cam, L, U, pos.x, pos.y, pos.z, 2.8F, EMBER, FIRE, 0.7F);
                for (int k = 1; k <= 14; k++) {                // smoke and ember trail
                    // Each trail point sits k*0.045 further back along the path. With s = 0.325, k
                    // runs to 7 (7*0.045 = 0.315), and k = 8 breaks, so the trail is short early
                    // in the fall.
                    float sb = s - k * 0.045F;
                    if (sb < 0) { break; }
                    Vec3 pt = from.lerp(to, sb);
                    float w = 1.0F - k / 14.0F;
                    Vec3 o = side.scale((rng.nextDouble() - 0.5) * 1.2 * k / 6.0)
                            .add(side2.scale((rng.nextDouble() - 0.5) * 1.2 * k / 6.0));
                    FxGeometry.puff(b, cam, L, U, pt.x + o.x, pt.y + o.y, pt.z + o.z, 0.9F + k * 0.14F,
                            SMOKE, SMOKE_LIT, 0.5F * w, 6);
                    FxGeometry.spark(b, cam, L, U, pt.x + o.x * 1.5, pt.y + o.y * 1.5, pt.z + o.z * 1.5,
                            0.28F * (0.5F + w), EMBER, EMBER_DEEP, 0.9F * w);
                }
            }
            case "boulder" -> {     // heavy tumbling rocks + settling dust trail
                // Spin turns 0.55 radians per tick, and the six rocks are 1.05 radians apart
                // around the travel axis.
                double spin = age * 0.55;
                for (int i = 0; i < 6; i++) {
                    double a = spin + i * 1.05;
                    Vec3 o = side.scale(Math.cos(a) * 0.8).add(side2.scale(Math.sin(a) * 0.8)).add(dir.scale((rng.nextDouble() - 0.5) * 0.8));
                    FxGeometry.puff(b, cam, L, U, pos.x + o.x, pos.y + o.y, pos.z + o.z,
                            1.25F, (i % 2 == 0) ? ROCK : ROCK_LIT, ROCK_LIT, 0.98F, 6);
                }
                for (int k = 1; k <= 10; k++) {                // dust trail behind
                    float sb = s - k * 0.05F;
                    if (sb < 0) { break; }
                    Vec3 pt = from.lerp(to, sb);
                    float w = 1.0F - k / 10.0F;
                    FxGeometry.puff(b, cam, L, U, pt.x, pt.y, pt.z, 0.8F + k * 0.18F, DUST, DUST_LIT, 0.35F * w, 6);
                }
                // The sample offset here is random rather than increasing, so the loop uses
                // continue, not break, and later samples can still be in range.
                for (int i = 0; i < 6; i++) {
                    float sb = s - rng.nextFloat() * 0.3F;
                    if (sb < 0) { continue; }
                    Vec3 pt = from.lerp(to, sb).add(side.scale((rng.nextDouble() - 0.5) * 2.5));
                    FxGeometry.spark(b, cam, L, U, pt.x, pt.y, pt.z, 0.22F, ROCK_LIT, DUST, 0.8F);
                }
            }
            case "hail" -> {        // volleys of ice shards raining down + chill trail
                for (int i = 0; i < 7; i++) {
                    Vec3 o = side.scale((rng.nextDouble() - 0.5) * 2.4)
                            .add(side2.scale((rng.nextDouble() - 0.5) * 2.4))
                            .add(dir.scale((rng.nextDouble() - 0.5) * 1.5));  // spread along the shaft too
                    Vec3 base = pos.add(o);
                    // Each shard runs from 1.7 blocks behind its base to 2.4 ahead, along the
                    // direction of travel.
                    Vec3 tail = base.subtract(dir.scale(1.7));   // shard stretched along the direction of travel
                    Vec3 point = base.add(dir.scale(2.4));
                    FxGeometry.spike(b, cam, L, U, tail, point, 0.34F, ICE_DEEP, WHITE, 0.95F);
                    // thinner second shard offset sideways
                    Vec3 edge = side.scale(0.11);
                    FxGeometry.spike(b, cam, L, U, tail.add(edge), point, 0.12F, ICE, WHITE, 0.9F);
                }
                for (int k = 1; k <= 12; k++) {
                    float sb = s - k * 0.04F;
                    if (sb < 0) { break; }
                    Vec3 pt = from.lerp(to, sb);
                    float w = 1.0F - k / 12.0F;
                    FxGeometry.puff(b, cam, L, U, pt.x, pt.y, pt.z, 0.7F + k * 0.12F, MIST, ICE, 0.3F * w, 6);
                }
            }
            case "blades" -> {      // spinning cluster of blades + sparkling wake
                // The blade ring spins 1.2 radians per tick around the travel axis.
                double spin = age * 1.2;
                for (int i = 0; i < 5; i++) {
                    double a = spin + i * 1.2566;
                    Vec3 o = side.scale(Math.cos(a) * 1.3).add(side2.scale(Math.sin(a) * 1.3));
                    Vec3 c = pos.add(o);
                    // Each blade lies mostly along the path, tilted outward by 0.3 of its offset
                    // from the axis.
                    Vec3 along = dir.scale(1.5).add(o.scale(0.3));
                    FxGeometry.segment(b, cam, L, U, c.subtract(along), c.add(along), 0.17F, STEEL, 0.95F);
                    FxGeometry.spark(b, cam, L, U, c.x, c.y, c.z, 0.35F, GLINT, WHITE, 0.6F + 0.3F * (float) Math.sin(clock * 0.9 + i));
                }
                for (int k = 1; k <= 8; k++) {
                    float sb = s - k * 0.05F;
                    if (sb < 0) { break; }
                    Vec3 pt = from.lerp(to, sb);
                    FxGeometry.spark(b, cam, L, U, pt.x, pt.y, pt.z, 0.2F, STEEL_DARK, STEEL, 0.5F * (1.0F - k / 8.0F));
                }
            }
            case "comet" -> {       // brilliant violet streak / starfall
                FxGeometry.puff(b, cam, L, U, pos.x, pos.y, pos.z, 1.1F, VIOLET, VIOLET_LIT, 0.95F, 6);
                FxGeometry.spark(b, cam, L, U, pos.x, pos.y, pos.z, 2.4F, VIOLET_PALE, VIOLET, 0.8F);
                for (int i = 0; i < 6; i++) {
                    Vec3 o = side.scale((rng.nextDouble() - 0.5) * 1.2).add(side2.scale((rng.nextDouble() - 0.5) * 1.2));
                    FxGeometry.flameTongueDir(b, cam, L, U, pos.x + o.x, pos.y + o.y, pos.z + o.z, back,
                            3.0F + rng.nextFloat(), 0.9F, VIOLET, VIOLET_PALE, 0.8F, clock * 0.7F + i);
                }
                for (int k = 1; k <= 18; k++) {                // long glittering tail
                    float sb = s - k * 0.035F;
                    if (sb < 0) { break; }
                    Vec3 pt = from.lerp(to, sb);
                    // The spiral phase rises with k and with age, and two sparks sit on opposite
                    // sides of the axis, so the tail reads as a twisting double helix.
                    double a = k * 0.8 + age * 0.4;
                    Vec3 o = side.scale(Math.cos(a) * 0.75).add(side2.scale(Math.sin(a) * 0.75));
                    float w = 1.0F - k / 18.0F;
                    FxGeometry.spark(b, cam, L, U, pt.x + o.x, pt.y + o.y, pt.z + o.z, 0.34F * (0.4F + w),
                            VIOLET_LIT, VIOLET, 0.85F * w);
                    FxGeometry.spark(b, cam, L, U, pt.x - o.x, pt.y - o.y, pt.z - o.z, 0.3F * (0.4F + w),
                            VIOLET_PALE, VIOLET, 0.75F * w);
                }
            }
            case "star" -> {        // radiant star burst + soft light trail
                // The burst rotates 0.3 per tick of age.
                FxGeometry.starBurst(b, cam, L, U, pos.x, pos.y, pos.z, 1.7F, 0.5F, 8, STAR, WHITE, 0.95F, age * 0.3F);
                FxGeometry.spark(b, cam, L, U, pos.x, pos.y, pos.z, 3.0F, STAR_GLOW, STAR_PINK, 0.6F);
                FxGeometry.puff(b, cam, L, U, pos.x, pos.y, pos.z, 1.6F, STAR_GLOW, STAR_PINK, 0.25F, 6);
                for (int k = 1; k <= 16; k++) {
                    float sb = s - k * 0.04F;
                    if (sb < 0) { break; }
                    Vec3 pt = from.lerp(to, sb);
                    float w = 1.0F - k / 16.0F;
                    Vec3 o = side.scale((rng.nextDouble() - 0.5) * 1.6).add(side2.scale((rng.nextDouble() - 0.5) * 1.6));
                    FxGeometry.spark(b, cam, L, U, pt.x + o.x, pt.y + o.y, pt.z + o.z,
                            0.3F * (0.5F + w), (k % 2 == 0) ? STAR : STAR_PINK, WHITE, 0.9F * w);
                }
            }
            default -> { }
        }
    }

    // ---------------------------------------------------------------- IMPACT

    private static void impact(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, float radius, String look) {
        // Progress, its eased outward value and the fade are computed once and shared by every
        // look. The fade is (1 - p)^1.5, so p = 0.5 gives about 0.354.
        float p = Math.min(1.0F, age / Math.max(1, fx.duration()));
        float out = ease(p);
        // Flash effects below key off raw ticks rather than p, so their length does not change
        // with the duration.
        float fade = (float) Math.pow(1.0F - p, 1.5);
        double x = fx.x(), y = fx.y() + 0.05, z = fx.z();
        java.util.Random rng = new java.util.Random(fx.seed());
        int glow = rgb(fx.style().glow());
        int accent = rgb(fx.style().accent());
        switch (look) {
            case "meteor" -> {      // fireball detonation + towering billow + rising embers
                // The scorch ring keeps 0.75 alpha at the start and 0.375 at the end, so it
                // outlasts the fire ring that fades fully.
                FxGeometry.ring(b, cam, x, y, z, radius * out, 1.3F, SCORCH, 0.75F * (1.0F - p * 0.5F), 48);
                FxGeometry.ring(b, cam, x, y + 0.02, z, radius * out * 0.9F, 0.8F, FIRE, fade, 48);
                // The flash lasts 4 ticks, shrinking from size 9 to 2.
                if (age < 4) {
                    FxGeometry.spark(b, cam, L, U, x, y + 1.0, z, 7.0F * (1.0F - age / 4.0F) + 2.0F,
                            FIRE_TIP, FIRE, 0.9F);   // flash
                }
                for (int i = 0; i < 10; i++) {      // licking flames splaying out
                    double a = i * Math.PI * 2 / 10 + rng.nextDouble() * 0.3;
                    double r = radius * 0.5 * out;
                    FxGeometry.flameLick(b, cam, L, U, x + Math.cos(a) * r, y, z + Math.sin(a) * r,
                            2.6F * (1.0F - p) + 0.6F, 0.9F, 0.2F, 0.2F, FIRE, FIRE_MID, FIRE_TIP, fade, clock * 0.7F + i, 5);
                }
                for (int i = 0; i < 24; i++) {      // embers flung out and falling
                    double a = rng.nextDouble() * Math.PI * 2;
                    double v = 0.6 + rng.nextDouble() * 0.9;
                    double r = radius * 1.3 * p * v;
                    // The height is a ballistic arc in p, scaled by the piece's speed v: it peaks
                    // near p = 0.44 at about 0.4 + 0.71v. At p = 1 it is 0.4 - 0.4v, and pieces
                    // that drop below 0.05 are skipped, so only the slow ones remain at the end.
                    double h = 0.4 + (3.2 * p - 3.6 * p * p) * v;
                    if (h < 0.05) { continue; }
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.26F, (i % 2 == 0) ? EMBER : EMBER_DEEP, FIRE, 0.9F * fade);
                }
                // The billow climbs 4 blocks over the whole effect, and the six puffs are stacked
                // 0.8 apart.
                for (int k = 0; k < 6; k++) {       // towering smoke billow
                    double ox = (rng.nextDouble() - 0.5) * 1.6, oz = (rng.nextDouble() - 0.5) * 1.6;
                    FxGeometry.puff(b, cam, L, U, x + ox, y + 1.0 + 4.0 * p + k * 0.8, z + oz,
                            1.4F + p * 1.2F + k * 0.15F, SMOKE, SMOKE_LIT, 0.45F * fade, 6);
                }
            }
            case "boulder" -> {     // crushing slam: ring + dust tufts + flung rock
                FxGeometry.ring(b, cam, x, y, z, radius * out, 1.0F, DUST, 0.6F * fade, 48);
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI * 2 / 8;
                    // These puffs spread from 1.2 to 4.4 blocks regardless of the radius arg.
                    double r = 1.2 + 3.2 * out;
                    FxGeometry.puff(b, cam, L, U, x + Math.cos(a) * r, y + 0.6 + p * 1.2, z + Math.sin(a) * r,
                            1.2F + 2.2F * p, DUST, DUST_LIT, 0.5F * fade, 6);
                }
                for (int i = 0; i < 14; i++) {      // flung rock chunks
                    double a = rng.nextDouble() * Math.PI * 2;
                    double v = 0.5 + rng.nextDouble();
                    double r = radius * 1.1 * p * v;
                    double h = 0.3 + (2.6 * p - 3.0 * p * p) * v;
                    if (h < 0.05) { continue; }
                    FxGeometry.puff(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.32F, ROCK, ROCK_LIT, 0.95F * fade, 5);
                }
                // The central rock fades linearly rather than with the curved fade.
                FxGeometry.puff(b, cam, L, U, x, y + 0.6, z, 1.5F, ROCK, ROCK_LIT, 0.9F * (1.0F - p), 6);
            }
            case "hail" -> {        // icy burst: ring + crystalline shards spraying out
                FxGeometry.ring(b, cam, x, y, z, radius * out, 0.9F, ICE, 0.55F * (1.0F - p * 0.7F), 48);
                for (int i = 0; i < 22; i++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    double v = 0.5 + rng.nextDouble();
                    double r = radius * 1.2 * p * v;
                    double h = 0.3 + (2.8 * p - 3.2 * p * p) * v;
                    if (h < 0.05) { continue; }
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.28F, (i % 3 == 0) ? WHITE : ICE, ICE_DEEP, 0.95F * fade);
                }
                for (int k = 0; k < 5; k++) {
                    double ox = (rng.nextDouble() - 0.5) * 2.0, oz = (rng.nextDouble() - 0.5) * 2.0;
                    FxGeometry.puff(b, cam, L, U, x + ox, y + 0.5 + 1.6 * p + k * 0.4, z + oz,
                            1.2F + p, MIST, ICE, 0.35F * fade, 6);
                }
                if (age < 3) {
                    FxGeometry.spark(b, cam, L, U, x, y + 0.8, z, 5.0F, WHITE, ICE_DEEP, 0.8F);
                }
            }
            case "blades" -> {      // blades stuck in the ground around the impact
                FxGeometry.ring(b, cam, x, y, z, radius * out, 0.7F, STEEL_DARK, 0.5F * fade, 48);
                // Four blades are planted between 0.6 and 0.6 + 0.5*radius from the centre, each
                // tilted 1.2 radians around the ring from its outward direction. They dim to 0.4
                // alpha instead of vanishing.
                for (int i = 0; i < 4; i++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    double r = 0.6 + rng.nextDouble() * radius * 0.5;
                    Vec3 base = new Vec3(x + Math.cos(a) * r, y, z + Math.sin(a) * r);
                    // The tip is 1.7 blocks up, offset half a block sideways.
                    Vec3 tip = base.add(Math.cos(a + 1.2) * 0.5, 1.7, Math.sin(a + 1.2) * 0.5);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.26F, STEEL_DARK, STEEL, 1.0F - p * 0.6F);
                }
                for (int i = 0; i < 18; i++) {      // flying shrapnel
                    double a = rng.nextDouble() * Math.PI * 2;
                    double v = 0.7 + rng.nextDouble();
                    double r = radius * 1.4 * p * v;
                    double h = 0.4 + (2.2 * p - 2.6 * p * p) * v;
                    if (h < 0.05) { continue; }
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.22F, GLINT, GLINT_DEEP, 0.95F * fade);
                }
            }
            case "comet" -> {       // starfall wound: violet ring + erupting streaks + spark crown
                FxGeometry.ring(b, cam, x, y, z, radius * out, 0.9F, VIOLET, fade, 48);
                FxGeometry.ring(b, cam, x, y + 0.02, z, radius * out * 0.6F, 0.5F, VIOLET_PALE, 0.8F * fade, 48);
                if (age < 4) {
                    FxGeometry.spark(b, cam, L, U, x, y + 1.0, z, 6.0F * (1.0F - age / 4.0F) + 2.0F,
                            VIOLET_PALE, VIOLET, 0.9F);
                }
                for (int i = 0; i < 9; i++) {
                    double a = i * Math.PI * 2 / 9;
                    double r = radius * 0.45 * out;
                    FxGeometry.flameLick(b, cam, L, U, x + Math.cos(a) * r, y, z + Math.sin(a) * r,
                            2.8F * (1.0F - p) + 0.6F, 0.8F, 0.25F, 0.25F, VIOLET, VIOLET_LIT, VIOLET_PALE, fade, clock * 0.8F + i, 5);
                }
                for (int i = 0; i < 20; i++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    double v = 0.6 + rng.nextDouble() * 0.9;
                    double r = radius * 1.2 * p * v;
                    double h = 0.4 + (3.0 * p - 3.4 * p * p) * v;
                    if (h < 0.05) { continue; }
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.26F, VIOLET_LIT, VIOLET, 0.9F * fade);
                }
            }
            case "star" -> {        // opening bloom: big star burst + bright bloom flash
                FxGeometry.starBurst(b, cam, L, U, x, y + 1.2, z, 1.0F + 6.0F * out, 0.3F + 1.5F * out,
                        10, STAR, WHITE, 0.9F * fade, age * 0.2F);
                FxGeometry.ring(b, cam, x, y, z, radius * out, 0.6F, STAR_PINK, 0.7F * fade, 48);
                for (int i = 0; i < 22; i++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    double r = rng.nextDouble() * radius * 1.1;
                    // Spark heights fall from up to 3.4 blocks toward 0.2 as p rises, so the bloom
                    // settles downward.
                    double h = 3.2 * (1.0F - p) * (0.5 + rng.nextDouble() * 0.5) + 0.2;
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.24F, (i % 2 == 0) ? STAR : STAR_PINK, WHITE, 0.9F * fade);
                }
                FxGeometry.puff(b, cam, L, U, x, y + 1.0, z, 2.2F * (0.4F + out), STAR_GLOW, STAR_PINK, 0.3F * fade, 6);
            }
            // Gnat sparks stay above 0.3 blocks, since the arc 1.8p - 1.6p^2 is still 0.2 at p =
            // 1; no skip test is needed.
            case "swarm" -> {       // opening scatter: gnat cloud taking shape
                FxGeometry.ring(b, cam, x, y, z, radius * out * 0.8F, 0.5F, CHITIN_LIT, 0.5F * fade, 40);
                for (int i = 0; i < 30; i++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    double v = 0.5 + rng.nextDouble();
                    double r = radius * 0.9 * out * v;
                    double h = 0.3 + (1.8 * p - 1.6 * p * p) * v;
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.16F, CHITIN, CHITIN_LIT, 0.95F * fade);
                }
            }
            // Unknown looks use the style's glow and accent colors for a plain ring and spark.
            default -> {
                FxGeometry.ring(b, cam, x, y, z, radius * out, 0.8F, glow, fade, 48);
                FxGeometry.spark(b, cam, L, U, x, y + 0.8, z, 3.0F, accent, glow, 0.8F * fade);
            }
        }
    }

    // ---------------------------------------------------------------- STRIKE

    private static void strike(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, float radius, String look) {
        float p = Math.min(1.0F, age / Math.max(1, fx.duration()));
        float out = ease(p);
        float fade = (float) Math.pow(1.0F - p, 1.4);
        double x = fx.x(), y = fx.y() + 0.05, z = fx.z();
        java.util.Random rng = new java.util.Random(fx.seed());
        int core = rgb(fx.style().core());
        int glow = rgb(fx.style().glow());
        int accent = rgb(fx.style().accent());
        switch (look) {
            case "lightning" -> {   // forking bolts + bright flash + crackling scorch
                // The flash is full for the first 3 ticks and then fades linearly to 0 at tick 9.
                float flash = age < 3 ? 1.0F : Math.max(0.0F, 1.0F - (age - 3.0F) / 6.0F);
                long seedT = fx.seed() + (long) (age / 2.0F);          // re-forks every 2 ticks
                // The top is rolled from the seeded rng, so it stays at the same spot while the
                // fork pattern changes.
                Vec3 top = new Vec3(x + (rng.nextDouble() - 0.5) * 4.0, y + 40.0, z + (rng.nextDouble() - 0.5) * 4.0);
                Vec3 foot = new Vec3(x, y, z);
                if (flash > 0) {
                    // The three layers share one seed, so the wide glow, the main bolt and the
                    // white core follow the same path.
                    FxGeometry.bolt(b, cam, L, U, top, foot, seedT, 1.7F, LIGHTNING_GLOW, 0.45F * flash, 14);
                    FxGeometry.bolt(b, cam, L, U, top, foot, seedT, 0.55F, LIGHTNING, flash, 14);
                    FxGeometry.bolt(b, cam, L, U, top, foot, seedT, 0.22F, WHITE, flash, 14);
                    // Branches leave at 30%, 48% and 66% of the way down. Their seeds are offset
                    // by 11, 22 and 33 so each forks differently while still re-forking with the
                    // main bolt.
                    for (int i = 0; i < 3; i++) {            // forked branches
                        double f = 0.3 + i * 0.18;
                        Vec3 at = top.lerp(foot, f);
                        Vec3 end = at.add((rng.nextDouble() - 0.5) * 12.0, -(6.0 + rng.nextDouble() * 6.0), (rng.nextDouble() - 0.5) * 12.0);
                        FxGeometry.bolt(b, cam, L, U, at, end, seedT + 11 * (i + 1), 0.28F, LIGHTNING, 0.85F * flash, 6);
                        FxGeometry.bolt(b, cam, L, U, at, end, seedT + 11 * (i + 1), 0.9F, LIGHTNING_GLOW, 0.3F * flash, 6);
                    }
                    FxGeometry.spark(b, cam, L, U, x, y + 1.2, z, 7.0F * flash + 1.0F, WHITE, LIGHTNING_GLOW, 0.85F * flash);
                    FxGeometry.segment(b, cam, L, U, foot, new Vec3(x, y + 40.0, z), 2.6F, LIGHTNING_GLOW, 0.22F * flash);   // glow along the shaft
                }
                if (age < 12) {     // afterimage of the bolt, fading across 12 ticks
                    // Before tick 2, seedT equals the plain seed, so the afterimage retraces the
                    // first bolt path even after the live bolt re-forks.
                    FxGeometry.bolt(b, cam, L, U, top, foot, fx.seed(), 0.3F, LIGHTNING_AFTER, 0.3F * (1.0F - age / 12.0F), 14);
                }
                FxGeometry.ring(b, cam, x, y, z, 1.2F + radius * 0.4F * out, 0.6F, SCORCH_COLD, 0.7F * (1.0F - p * 0.5F), 40);
                FxGeometry.ring(b, cam, x, y + 0.02, z, radius * out, 0.35F, LIGHTNING_GLOW, 0.8F * fade, 48);
                for (int i = 0; i < 16; i++) {      // crackling sparks along the ground
                    double a = rng.nextDouble() * Math.PI * 2;
                    // The scatter radius grows from 0.3 to the full radius over the effect.
                    double r = rng.nextDouble() * radius * (0.3 + 0.7 * p);
                    double jx = Math.cos(a) * r + Math.sin(clock * 1.3 + i) * 0.4;
                    double jz = Math.sin(a) * r + Math.cos(clock * 1.1 + i) * 0.4;
                    FxGeometry.spark(b, cam, L, U, x + jx, y + 0.15 + rng.nextDouble() * 0.5, z + jz,
                            0.22F, LIGHTNING, LIGHTNING_GLOW, (0.4F + 0.6F * flash) * fade);
                }
            }
            case "mind" -> {        // telekinetic focus: a vertical column + rising rings
                Vec3 foot = new Vec3(x, y, z);
                Vec3 top = new Vec3(x, y + 30.0, z);
                FxGeometry.segment(b, cam, L, U, foot, top, 1.8F, core, 0.35F * fade);
                FxGeometry.segment(b, cam, L, U, foot, top, 0.6F, accent, 0.65F * fade);
                for (int k = 0; k < 5; k++) {           // rising focus rings
                    // The rings climb through 30 blocks once over the effect and wrap to the
                    // bottom. At p = 0.5 they sit at 15, 21, 27, 3 and 9 blocks.
                    double h = (p * 30.0 + k * 6.0) % 30.0;
                    FxGeometry.ring(b, cam, x, y + h, z, 1.6F + 0.35F * k, 0.35F, glow, 0.6F * fade, 32);
                }
                for (int i = 0; i < 12; i++) {          // circling sparks
                    // The sparks circle at 0.45 radians per tick. They sit in four height tiers,
                    // 0.8 apart, and bob with age.
                    double a = age * 0.45 + i * 0.52;
                    double r = 2.4 + Math.sin(clock * 0.5 + i) * 0.5;
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r,
                            y + 0.4 + (i % 4) * 0.8 + Math.sin(age * 0.3 + i) * 0.4,
                            z + Math.sin(a) * r, 0.3F, accent, glow, 0.8F * fade);
                }
                FxGeometry.ring(b, cam, x, y, z, radius * out, 0.5F, glow, 0.8F * fade, 48);
                // two counter-rotating half-arcs
                FxGeometry.ringArc(b, cam, x, y + 0.03, z, radius * 0.6F * out, 0.3F, age * 0.2, age * 0.2 + Math.PI, accent, 0.7F * fade, 24);
                FxGeometry.ringArc(b, cam, x, y + 0.03, z, radius * 0.6F * out, 0.3F, -age * 0.2 + Math.PI, -age * 0.2 + Math.PI * 2, accent, 0.7F * fade, 24);
                if (age < 3) {
                    FxGeometry.spark(b, cam, L, U, x, y + 1.0, z, 5.0F, accent, glow, 0.8F);
                }
            }
            case "force" -> {       // pillar of force + pressure burst
                Vec3 foot = new Vec3(x, y, z);
                Vec3 top = new Vec3(x, y + 28.0, z);
                // The pillar fades linearly over the effect, separate from the curved fade used by
                // the rings.
                FxGeometry.segment(b, cam, L, U, foot, top, 3.0F, 0xF0F0F0, 0.28F * (1.0F - p));
                FxGeometry.ring(b, cam, x, y, z, radius * out * 1.3F, 0.9F, WHITE, fade, 48);
                FxGeometry.ring(b, cam, x, y + 0.02, z, radius * out * 0.7F, 0.5F, 0xE0E0E0, 0.6F * fade, 48);
                for (int i = 0; i < 12; i++) {          // radial pressure puffs
                    double a = i * Math.PI * 2 / 12;
                    double r = radius * out * 1.2;
                    FxGeometry.puff(b, cam, L, U, x + Math.cos(a) * r, y + 0.4 + p * 0.8, z + Math.sin(a) * r,
                            0.9F + p * 1.3F, DUST, DUST_LIT, 0.4F * fade, 6);
                }
                if (age < 3) {
                    FxGeometry.spark(b, cam, L, U, x, y + 1.0, z, 6.0F, WHITE, 0xE0E0E0, 0.9F);
                }
            }
            case "downdraft" -> {   // wind pouring down onto the spot + punishing ring
                for (int i = 0; i < 24; i++) {          // wind streaks pouring down toward the centre
                    double a = i * Math.PI * 2 / 24 + rng.nextDouble() * 0.2;
                    Vec3 hi = new Vec3(x + Math.cos(a) * 8.0, y + 22.0, z + Math.sin(a) * 8.0);
                    Vec3 lo = new Vec3(x + Math.cos(a) * 1.2, y + 0.4, z + Math.sin(a) * 1.2);
                    // Each streak loops every 1 / 0.12, about 8.3 ticks, staggered by its index.
                    // It covers 0.16 of the path from 8 blocks out and 22 up down to 1.2 blocks
                    // out near the ground.
                    double t0 = (age * 0.12 + i / 24.0) % 1.0;
                    Vec3 a0 = hi.lerp(lo, t0);
                    Vec3 a1 = hi.lerp(lo, Math.min(1.0, t0 + 0.16));
                    FxGeometry.segment(b, cam, L, U, a0, a1, 0.13F, WIND, 0.6F * (1.0F - p));
                }
                FxGeometry.ring(b, cam, x, y, z, radius * out, 0.6F, WIND_DEEP, 0.7F * fade, 48);
                for (int i = 0; i < 10; i++) {
                    double a = i * Math.PI * 2 / 10;
                    double r = radius * out;
                    FxGeometry.puff(b, cam, L, U, x + Math.cos(a) * r, y + 0.5, z + Math.sin(a) * r,
                            1.0F + p * 1.4F, WIND, WIND_DEEP, 0.45F * fade, 6);
                }
                for (int i = 0; i < 8; i++) {           // whipping squalls
                    double a = rng.nextDouble() * Math.PI * 2;
                    double r = rng.nextDouble() * radius;
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + 0.6 + p * 3.0 + Math.sin(clock * 0.6 + i) * 0.3,
                            z + Math.sin(a) * r, 0.3F, WHITE, WIND, 0.7F * fade);
                }
            }
            default -> {
                Vec3 foot = new Vec3(x, y, z);
                Vec3 top = new Vec3(x, y + 30.0, z);
                FxGeometry.segment(b, cam, L, U, foot, top, 1.6F, glow, 0.5F * fade);   // generic pillar
                FxGeometry.ring(b, cam, x, y, z, radius * out, 0.7F, accent, fade, 48);
            }
        }
    }

    // ---------------------------------------------------------------- CRACK

    private static void crack(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, float radius) {
        float p = Math.min(1.0F, age / Math.max(1, fx.duration()));
        double x = fx.x(), y = fx.y() + 0.04, z = fx.z();
        java.util.Random rng = new java.util.Random(fx.seed());
        int glow = rgb(fx.style().glow());
        float pulse = 0.5F + 0.5F * (float) Math.sin(clock * 0.35);
        // fissures radiating out, lengthening over time
        for (int i = 0; i < 7; i++) {
            // Seven fissures are spread evenly around the centre, each jittered by up to 0.5
            // radians.
            double a = i * Math.PI * 2 / 7 + rng.nextDouble() * 0.5;
            // Length grows with the eased progress, to between 0.7 and 1.0 of 0.95*radius, plus
            // 0.6.
            double len = 0.6 + radius * 0.95 * ease(p) * (0.7 + rng.nextDouble() * 0.3);
            Vec3 from = new Vec3(x, y, z);
            Vec3 to = new Vec3(x + Math.cos(a) * len, y, z + Math.sin(a) * len);
            // Both bolts use the same seed so the glow lines up with the dark tear. The glow
            // brightens with p and the pulse, while the tear stays at 0.9 alpha throughout.
            FxGeometry.bolt(b, cam, L, U, from, to, fx.seed() + i * 7,
                    0.55F, glow, 0.35F * pulse * p, 4);          // glow fill
            FxGeometry.bolt(b, cam, L, U, from, to, fx.seed() + i * 7,
                    0.22F, 0x0A0A0A, 0.9F, 4);                   // dark core -- the tear itself
        }
        // Grit appears after 55% of the duration.
        if (p > 0.55F) {                        // grit jumping in the seams
            for (int i = 0; i < 8; i++) {
                double a = rng.nextDouble() * Math.PI * 2;
                double r = rng.nextDouble() * radius * 0.7;
                // The jump height scales from 0 at p = 0.55 to 0.35 at p = 1.
                double h = 0.1 + Math.abs(Math.sin(clock * 0.9 + i)) * 0.35 * (p - 0.55F) / 0.45F;
                FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                        0.16F, ROCK_LIT, DUST, 0.7F);
            }
        }
    }

    // ---------------------------------------------------------------- ERUPT

    private static void erupt(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, float radius, String look) {
        float p = Math.min(1.0F, age / Math.max(1, fx.duration()));
        // Shapes rise over the first 6 ticks, whatever the duration.
        float rise = ease(Math.min(1.0F, age / 6.0F));          // shapes rise over the first 6 ticks
        // Fade holds at 1 until 60% of the duration and then falls as a curve to 0. At p = 0.8 it
        // is 0.5^1.3, about 0.41.
        float fade = p < 0.6F ? 1.0F : (float) Math.pow((1.0F - p) / 0.4F, 1.3);
        double x = fx.x(), y = fx.y() + 0.05, z = fx.z();
        java.util.Random rng = new java.util.Random(fx.seed());
        int core = rgb(fx.style().core());
        int glow = rgb(fx.style().glow());
        int accent = rgb(fx.style().accent());
        switch (look) {
            case "spears" -> {      // leaning rock spears bursting up + dust clouds
                for (int i = 0; i < 7; i++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    double r = rng.nextDouble() * radius * 0.7;
                    // The lean is applied along the same angle as the spear's position, so every
                    // spear tilts away from the centre.
                    double lean = 0.4 + rng.nextDouble() * 1.4;     // spears lean outward
                    float h = (3.2F + rng.nextFloat() * 2.2F) * rise;
                    Vec3 base = new Vec3(x + Math.cos(a) * r, y - 0.3, z + Math.sin(a) * r);
                    Vec3 tip = base.add(Math.cos(a) * lean, h + 0.3, Math.sin(a) * lean);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.5F + rng.nextFloat() * 0.25F, ROCK, ROCK_LIT, fade);
                    if (age < 10) {     // dust at the base
                        FxGeometry.puff(b, cam, L, U, base.x, y + 0.5, base.z, 1.2F + age * 0.1F, DUST, DUST_LIT, 0.5F * (1.0F - age / 10.0F), 6);
                    }
                }
                for (int i = 0; i < 14; i++) {      // flung rock fragments
                    double a = rng.nextDouble() * Math.PI * 2;
                    double v = 0.5 + rng.nextDouble();
                    // Fragments follow their own 12-tick arc rather than p, so their flight time
                    // does not change with the duration.
                    double r = radius * 0.9 * ease(Math.min(1.0F, age / 12.0F)) * v;
                    double h = 0.3 + (3.0 * Math.min(1.0F, age / 12.0F) - 3.2 * Math.pow(Math.min(1.0F, age / 12.0F), 2)) * v;
                    if (h < 0.05) { continue; }
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.2F, ROCK_LIT, DUST, 0.9F * fade);
                }
                FxGeometry.ring(b, cam, x, y, z, radius * ease(Math.min(1.0F, age / 8.0F)), 0.8F, DUST, 0.5F * fade, 48);
            }
            case "thorns" -> {      // thorn wall + whipping vines
                for (int i = 0; i < 10; i++) {      // dense thorn wall
                    double a = rng.nextDouble() * Math.PI * 2;
                    double r = rng.nextDouble() * radius * 0.8;
                    double lean = 0.3 + rng.nextDouble() * 1.0;
                    float h = (2.4F + rng.nextFloat() * 1.6F) * rise;
                    Vec3 base = new Vec3(x + Math.cos(a) * r, y - 0.2, z + Math.sin(a) * r);
                    // Thorns lean 0.8 radians off the outward direction, giving the wall a swirl.
                    Vec3 tip = base.add(Math.cos(a + 0.8) * lean, h + 0.2, Math.sin(a + 0.8) * lean);
                    FxGeometry.spike(b, cam, L, U, base, tip, 0.26F, GRASS, GRASS_LIT, fade);
                }
                for (int i = 0; i < 5; i++) {       // whipping vines
                    double a = i * Math.PI * 2 / 5 + rng.nextDouble() * 0.4;
                    double r = radius * 0.45;
                    FxGeometry.tendril(b, cam, L, U, x + Math.cos(a) * r, y, z + Math.sin(a) * r,
                            3.6F * rise, 0.9F, clock * 0.3F + i, 0.36F, VINE, VINE_LIT, 0.9F * fade, 8);
                }
                for (int i = 0; i < 12; i++) {      // rising motes
                    double a = rng.nextDouble() * Math.PI * 2;
                    double r = rng.nextDouble() * radius;
                    double h = 0.5 + ((age * 0.08 + i * 0.13) % 1.0) * 3.0;
                    FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r + Math.sin(clock * 0.5 + i) * 0.3,
                            y + h, z + Math.sin(a) * r, 0.22F, i % 2 == 0 ? GRASS_LIT : VINE, GRASS, 0.8F * fade);
                }
                FxGeometry.ring(b, cam, x, y, z, radius * ease(Math.min(1.0F, age / 8.0F)), 0.6F, VINE, 0.55F * fade, 48);
            }
            case "geyser" -> {      // sustained toxic geyser + mist at the rim
                // The jet reaches full height over the first 8 ticks. Both the column spacing and
                // the droplet height scale with col.
                float col = Math.min(1.0F, age / 8.0F);
                for (int k = 0; k < 8; k++) {           // jet column
                    double h = 0.4 + k * 0.8 * 0.9375 * col;
                    double ox = Math.sin(clock * 0.4 + k) * 0.25, oz = Math.cos(clock * 0.35 + k) * 0.25;
                    FxGeometry.puff(b, cam, L, U, x + ox, y + h, z + oz, 1.2F + k * 0.08F,
                            POISON, POISON_LIT, 0.6F * fade, 6);
                }
                for (int i = 0; i < 10; i++) {          // droplets rising in the jet
                    double a = rng.nextDouble() * Math.PI * 2;
                    double r = rng.nextDouble() * 0.9;
                    // Droplets loop up the jet every 10 ticks, staggered by a tenth each, to at
                    // most 5.5*col.
                    double h = ((age * 0.1 + i * 0.1) % 1.0) * 5.5 * col;
                    FxGeometry.puff(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.28F, POISON_LIT, POISON, 0.7F * fade, 5);
                }
                if (p > 0.2F) {     // spray falling off the peak
                    for (int i = 0; i < 16; i++) {
                        double a = rng.nextDouble() * Math.PI * 2;
                        double v = 0.6 + rng.nextDouble();
                        // The spray's own progress q runs from 0 at p = 0.2 to 1 at p = 1. The
                        // height 5.5(1 - q^2) falls to 0 as q reaches 1, and the reach grows with
                        // q.
                        float q = (p - 0.2F) / 0.8F;
                        double r = radius * 1.1 * q * v;
                        double h = 5.5 * (1.0F - q * q) * v * col;
                        if (h < 0.05) { continue; }
                        FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                                0.24F, POISON_LIT, POISON, 0.85F * fade);
                    }
                }
                FxGeometry.ring(b, cam, x, y, z, radius * ease(Math.min(1.0F, age / 10.0F)), 1.1F, POOL,
                        0.6F * (1.0F - p * 0.4F), 48);
                for (int i = 0; i < 6; i++) {           // mist at the rim
                    double a = i * Math.PI * 2 / 6;
                    double r = radius * 0.8 * ease(Math.min(1.0F, age / 10.0F));
                    FxGeometry.puff(b, cam, L, U, x + Math.cos(a) * r, y + 0.3, z + Math.sin(a) * r,
                            1.0F, POISON, POOL, 0.25F * fade, 6);
                }
            }
            case "fist" -> {        // rock fist heaving up + shockwave smash
                // Heave follows rise until halfway through the duration and then sinks to 0.3 of
                // rise by the end. At p = 0.75 it is 1 - 0.5*0.7 = 0.65 of rise.
                float heave = rise * (p < 0.5F ? 1.0F : 1.0F - (p - 0.5F) / 0.5F * 0.7F);
                for (int i = 0; i < 6; i++) {           // the fist -- ring of knuckle volumes
                    double a = i * Math.PI * 2 / 6;
                    double r = 0.9;
                    FxGeometry.puff(b, cam, L, U, x + Math.cos(a) * r, y + 0.4 + 2.4 * heave,
                            z + Math.sin(a) * r, 1.3F, (i % 2 == 0) ? ROCK : ROCK_LIT, ROCK_LIT, 0.95F * fade, 6);
                }
                FxGeometry.puff(b, cam, L, U, x, y + 0.6 + 2.8 * heave, z, 1.5F, ROCK, ROCK_LIT, 0.95F * fade, 6);   // knuckle crown
                float shock = ease(Math.min(1.0F, age / 10.0F));
                // The shockwave ring starts near full alpha and falls as it expands. From tick 10
                // on only 0.1 times the fade is left.
                FxGeometry.ring(b, cam, x, y, z, radius * shock * 1.2F, 1.0F, accent, (1.0F - shock) * 0.9F + 0.1F * fade, 48);
                FxGeometry.ring(b, cam, x, y + 0.02, z, radius * shock, 0.7F, DUST, 0.6F * fade, 48);
                for (int i = 0; i < 16; i++) {          // flung debris
                    double a = rng.nextDouble() * Math.PI * 2;
                    double v = 0.5 + rng.nextDouble();
                    double r = radius * 1.2 * shock * v;
                    double h = 0.3 + (3.0 * shock - 3.2 * shock * shock) * v;
                    if (h < 0.05) { continue; }
                    FxGeometry.puff(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r,
                            0.3F, ROCK, ROCK_LIT, 0.9F * fade, 5);
                }
            }
            // The hands look uses the fixed ghost palette and stays open. The grasp look takes its
            // colors from the style and closes. Both share the seeded rng, unused so far in these
            // branches.
            case "hands" -> spectralHands(b, cam, L, U, fx, age, clock, radius, rise, fade, rng,
                    GHOST, GHOST_DEEP, GHOST_PALE, WISP, glow, false);
            case "grasp" -> spectralHands(b, cam, L, U, fx, age, clock, radius, rise, fade, rng,
                    core, glow, accent, glow, accent, true);
            default -> {            // generic fallback spikes
                FxGeometry.ring(b, cam, x, y, z, radius * ease(Math.min(1.0F, age / 8.0F)), 0.8F, glow, 0.7F * fade, 48);
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI * 2 / 6;
                    double r = radius * 0.5;
                    FxGeometry.spike(b, cam, L, U, new Vec3(x + Math.cos(a) * r, y - 0.3, z + Math.sin(a) * r),
                            new Vec3(x + Math.cos(a) * r * 1.3, y + 3.5 * rise, z + Math.sin(a) * r * 1.3), 0.4F, glow, accent, fade);
                }
            }
        }
    }

    /** Six spectral hands rising from the ground, each a palm with four fingers that curl
     *  inward when {@code closing}, plus a pulsing ring and rising motes. Colors come in
     *  as arguments. */
    private static void spectralHands(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock,
                                      float radius, float rise, float fade, java.util.Random rng,
                                      int palm, int palmRim, int finger, int wisp, int ringColor, boolean closing) {
        double x = fx.x(), y = fx.y() + 0.05, z = fx.z();
        // Grip stays 0 for open hands. For closing hands it is 0 until tick 8 and reaches 1 at
        // tick 20.
        float grip = closing ? Math.min(1.0F, Math.max(0.0F, (age - 8.0F) / 12.0F)) : 0.0F;
        for (int i = 0; i < 6; i++) {
            // Six hands are spaced evenly, each jittered by up to 0.4 radians from the shared rng.
            double a = i * Math.PI * 2 / 6 + rng.nextDouble() * 0.4;
            // Open hands stay at half the radius. Closing hands start at 0.9 of the radius and
            // move in to 0.55 at full grip.
            double r = radius * (closing ? 0.9 - 0.35 * grip : 0.5);    // closing hands draw inward as they grip
            double px = x + Math.cos(a) * r, pz = z + Math.sin(a) * r;
            // The unit vector toward the centre, used both to point the fingers and, rotated, to
            // spread them.
            double inX = -Math.cos(a), inZ = -Math.sin(a);              // direction toward the centre
            // Curl is 0 until tick 6 and 0.35 by tick 16, plus 0.6 times the grip.
            double curl = 0.35 * Math.min(1.0F, Math.max(0.0F, (age - 6.0F) / 10.0F)) + 0.6 * grip; // splay, then finger curl
            double palmY = y + 0.2 + 1.3 * rise;
            FxGeometry.puff(b, cam, L, U, px, palmY, pz, 0.6F, palm, palmRim, 0.55F * fade, 6);
            for (int f = 0; f < 4; f++) {                               // fingers
                // Finger offsets are -0.42, -0.14, 0.14 and 0.42 across the line perpendicular to
                // the inward direction. They narrow by 40% at full grip.
                double spread = (f - 1.5) * 0.28 * (1.0 - 0.4 * grip);
                Vec3 base = new Vec3(px + inZ * spread, palmY + 0.2, pz - inX * spread);
                // Tips reach further toward the centre as curl and grip rise, and lower with curl,
                // so the fingers bend over.
                Vec3 tip = base.add(inX * (0.25 + curl + 0.9 * grip), 1.1 * rise - curl * 0.5 + 0.3 * grip, inZ * (0.25 + curl + 0.9 * grip));
                FxGeometry.segment(b, cam, L, U, base, tip, 0.17F, finger, 0.7F * fade);
            }
            FxGeometry.tendril(b, cam, L, U, px, y, pz, 3.0F * rise, 1.0F, clock * 0.25F + i, 0.22F, wisp, palm, 0.35F * fade, 7);
        }
        float pulse = 0.6F + 0.4F * (float) Math.sin(clock * 0.4);
        FxGeometry.ring(b, cam, x, y, z, radius * ease(Math.min(1.0F, age / 8.0F)), 0.7F, ringColor, 0.5F * pulse * fade, 48);
        // The flash and stacked rings appear only once closing hands have begun to grip, and they
        // grow with the grip.
        if (closing && grip > 0) {      // the grip lands: centre flash + stacked rings
            FxGeometry.spark(b, cam, L, U, x, y + 1.0, z, 1.2F * grip + 0.3F * (float) Math.sin(clock * 0.8), finger, palm, 0.6F * grip * fade);
            for (int k = 0; k < 3; k++) {
                FxGeometry.ring(b, cam, x, y + 0.4 + k * 0.5, z, radius * 0.55F, 0.18F, (k % 2 == 0) ? finger : palmRim, 0.5F * grip * fade, 32);
            }
        }
        for (int i = 0; i < 10; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double r = rng.nextDouble() * radius;
            // Motes loop upward every 20 ticks, staggered by a tenth each, to at most 3.3 blocks.
            double h = 0.3 + ((age * 0.05 + i * 0.1) % 1.0) * 3.0;
            FxGeometry.spark(b, cam, L, U, x + Math.cos(a) * r, y + h, z + Math.sin(a) * r, 0.2F, finger, wisp, 0.5F * fade);
        }
    }

    // ---------------------------------------------------------------- SWARM

    private static void swarm(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Fx fx, float age, float clock, float radius) {
        float p = Math.min(1.0F, age / Math.max(1, fx.duration()));
        // The swarm stays fully visible for the first half of the duration, then fades linearly to
        // 0. At p = 0.75 its alpha is 0.5.
        float a = p < 0.5F ? 1.0F : 1.0F - (p - 0.5F) * 2.0F;
        double x = fx.x(), y = fx.y() + 0.9, z = fx.z();
        java.util.Random rng = new java.util.Random(fx.seed());
        FxGeometry.puff(b, cam, L, U, x, y, z, 1.7F, HAZE, CHITIN_LIT, 0.18F * a, 6);
        for (int i = 0; i < 34; i++) {
            // Base offsets come from the seeded rng, so each gnat keeps its place in the cloud
            // across frames.
            double ox = (rng.nextDouble() - 0.5) * 2.6, oy = (rng.nextDouble() - 0.5) * 1.6, oz = (rng.nextDouble() - 0.5) * 2.6;
            // A clock-driven buzz of up to 0.32 blocks is added on top, with per-gnat phases so
            // the gnats do not move together.
            double bx = Math.sin(clock * 1.1 + i) * 0.32, by = Math.cos(clock * 1.4 + i * 0.7) * 0.22, bz = Math.cos(clock * 0.9 + i * 1.3) * 0.32;
            FxGeometry.spark(b, cam, L, U, x + ox + bx, y + oy + by, z + oz + bz, 0.15F, CHITIN, CHITIN_LIT, 0.95F * a);
        }
    }
}
