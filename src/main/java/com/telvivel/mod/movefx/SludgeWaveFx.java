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
 * Sludge wave: a pool of mud opens under the source and floods out to the target.
 *
 * <p>The effect runs in phases, timed in nominal ticks and scaled to the actual duration:
 * <ol>
 *   <li><b>Bloom (up to {@link #WELL_END_N}):</b> a lobed pool swells under the source,
 *       with rising domes and motes on its surface.</li>
 *   <li><b>Flood (up to {@link #FLOOD_REACH_N}):</b> the pool front skims outward to the
 *       target, its crest wall at knee height throwing motes and smoke.</li>
 *   <li><b>Surge (up to {@link #SURGE_END_N}):</b> at the target the pool rises in a collar,
 *       the target is struck and pressed, and a stain is left on the ground.</li>
 *   <li><b>Drain (up to {@link #DRAIN_END_N}):</b> the pool sinks back from the inside out
 *       while mud drips off the target and the soaked ground keeps smoking.</li>
 * </ol>
 */
final class SludgeWaveFx extends AbstractMoveFx {
    // Palette: dark sludge for the body of the pool, violet/magenta/toxic for the surface action.
    private static final int SLUDGE         = 0xFF4A1163;
    private static final int SLUDGE_DEEP    = 0xFF260738;
    private static final int VIOLET         = 0xFF8A34D8;
    private static final int MAGENTA        = 0xFFD252EE;
    private static final int TOXIC          = 0xFF86F03F;
    private static final int STAIN          = 0xFF321044;

    private static final int NOMINAL_DURATION = 56;
    // Phase boundaries in nominal-tick space (scaled to the actual duration).
    private static final int WELL_END_N    = 14;
    private static final int FLOOD_REACH_N = 34;
    private static final int SURGE_END_N   = 42;
    private static final int DRAIN_END_N   = 54;

    private static final int FRONT_SEGMENTS = 26;
    private static final int RIPPLE_RINGS   = 3;
    private static final int MAX_DOMES      = 20;
    private static final int DOME_SIDES     = 8;
    private static final int DOME_LIFE      = 18;
    private static final int STAIN_BLOTS    = 6;
    private static final int MAX_DRIPS      = 12;
    private static final int DRIP_LIFE      = 20;
    private static final int COLLAR_SEGMENTS = 14;

    private final Vec3 well;          // ground point under the source
    private final double groundY;
    private final double bodyW, bodyH;
    private final double poolRadius;  // initial well radius
    private final double reachRadius; // radius at which the pool reaches the target
    private final double fieldRadius; // field radius at the surge
    private final double kneeDepth;   // mud height at the knees

    private final double[] lobe = new double[FRONT_SEGMENTS + 1];
    private final double[] blot = new double[STAIN_BLOTS * 3]; // x, r, z stain blots
    private final int wellEnd, floodReach, surgeEnd, drainEnd;

    private static final class Dome { Vec3 at; double rise; float radius; int born; }
    private static final class Drip { Vec3 from; double len; int born; }
    private final List<Dome> domes = new ArrayList<>();
    private final List<Drip> drips = new ArrayList<>();

    private float surgeFlash, collar;
    private boolean surged;
    private Vec3 stainAt;

    SludgeWaveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY     = targetBox.minY;
        bodyW       = Math.max(1.0, targetBox.getSize());
        bodyH       = Math.max(1.0, targetBox.getYsize());
        well        = new Vec3(source.x, groundY, source.z);

        double run  = new Vec3(targetCenter.x - well.x, 0, targetCenter.z - well.z).length();
        poolRadius  = Math.max(1.6, bodyW * 1.2);
        // The pool must reach past the target by a little over half a body width, and never less
        // than 3 blocks beyond the well radius, so a target standing on the source still gets a
        // visible flood.
        reachRadius = Math.max(poolRadius + 3.0, run + bodyW * 0.6);
        fieldRadius = reachRadius * 1.3;
        // Knee height tracks body height but is clamped to 0.34–0.95; a 1.8-tall body gives 0.396.
        kneeDepth   = Math.min(0.95, Math.max(0.34, bodyH * 0.22));

        for (int i = 0; i <= FRONT_SEGMENTS; i++) {
            lobe[i] = 0.86 + rnd.nextDouble() * 0.26;
        }
        // Close the lobe loop: the last entry mirrors the first so the front outline meets itself
        // at seg FRONT_SEGMENTS without a seam.
        lobe[FRONT_SEGMENTS] = lobe[0];
        // Stain blots: fixed scatter offsets around the stain point, grown as the stain spreads.
        for (int i = 0; i < STAIN_BLOTS; i++) {
            double a = rnd.nextDouble() * Math.PI * 2, r = rnd.nextDouble() * bodyW * 1.7;
            blot[i * 3]     = Math.cos(a) * r;
            blot[i * 3 + 1] = bodyW * (0.32 + rnd.nextDouble() * 0.5);
            blot[i * 3 + 2] = Math.sin(a) * r;
        }

        this.wellEnd    = beat(WELL_END_N);
        this.floodReach = beat(FLOOD_REACH_N);
        this.surgeEnd   = beat(SURGE_END_N);
        this.drainEnd   = beat(DRAIN_END_N);
    }

    private int beat(int nominalTicks) {
        // Maps a nominal tick onto the real duration, rounded and held at least 1. Example:
        // duration 28 gives FLOOD_REACH_N 34 → round(34·28/56) = 17. Phase boundaries stay ordered
        // but can coincide on very short durations, which the Math.max(1, …) divisors in front()
        // and heel() guard against.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL_DURATION));
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** Pool front radius at effect-age t (zero up to the first tick). */
    private double front(float t) {
        if (t <= 1) return 0;
        if (t < wellEnd) {
            // q runs 0→1 over ticks 1..wellEnd; the Math.min keeps the bloom capped at poolRadius.
            float q = (t - 1) / Math.max(1, wellEnd - 1);
            return poolRadius * Math.min(1f, q);   // bloom only reaches the well radius
        }
        if (t < floodReach) {
            float q = (t - wellEnd) / Math.max(1, floodReach - wellEnd);
            // Smoothstep: zero slope at both ends, so the front leaves the well and arrives at the
            // target without a jump in speed.
            float e = q * q * (3 - 2 * q);         // smooth skim out to the body
            return poolRadius + (reachRadius - poolRadius) * e;
        }
        if (t < surgeEnd) {
            float q = (t - floodReach) / Math.max(1, surgeEnd - floodReach);
            return reachRadius + (fieldRadius - reachRadius) * q; // the flood rides the field out
        }
        // Clamped so ages past drainEnd give radius 0 rather than going negative.
        float q = Math.min(1f, (t - surgeEnd) / Math.max(1, drainEnd - surgeEnd));
        // Quadratic drain: slow to start, fast at the end; reaches 0 at drainEnd.
        return fieldRadius * (1f - q * q);         // the mud drains back to nothing
    }

    /** Inner edge of the pool: zero until the drain, then it chases the front inward. */
    private double heel(float t) {
        if (t < surgeEnd) return 0;
        float q = Math.min(1f, (t - surgeEnd) / Math.max(1, drainEnd - surgeEnd));
        // Same q² curve as the front's drain but held at 96% of it, so the heel always stays
        // behind the front and the band never inverts before both meet zero.
        return fieldRadius * q * q * 0.96;
    }

    private Vec3 onFront(int seg, double radius) {
        double a = Math.PI * 2 * seg / FRONT_SEGMENTS;
        // seg % FRONT_SEGMENTS lets seg == FRONT_SEGMENTS wrap to the closing point.
        double r = radius * lobe[seg % FRONT_SEGMENTS];
        return well.add(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    private void blowDome(Vec3 at, float radius) {
        // Hard cap: calls past MAX_DOMES are silently dropped, so bursts can yield fewer domes
        // than asked.
        if (domes.size() >= MAX_DOMES) return;
        Dome d = new Dome();
        d.at     = at;
        d.radius = radius;
        // Per-tick rise so that over DOME_LIFE ticks a dome climbs 0.5–1.1 knee depths in total.
        d.rise   = kneeDepth * (0.5 + rnd.nextDouble() * 0.6) / DOME_LIFE;
        d.born   = age;
        domes.add(d);
    }

    @Override
    protected void onTick() {
        // Both values decay every tick from 1 after the surge; render code stops drawing them once
        // they fall below small thresholds.
        surgeFlash *= 0.87f;
        collar     *= 0.90f;

        // ---------------------------------------------------------- phase 1: bloom
        if (age == 1) {
            // Channel runs until surgeEnd so the source stays engaged through bloom, flood and
            // surge.
            channelSelf(surgeEnd);
            sound(well, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 1.0f, 0.40f);
            sound(well, SoundEvents.SLIME_SQUISH, 1.0f, 0.35f);
            sound(well, SoundEvents.BREWING_STAND_BREW, 0.8f, 0.5f);
            traumaNear(0.14f, 28);
        }
        // Strictly between tick 1 and wellEnd; the boundary ticks have their own one-shot blocks.
        if (age > 1 && age < wellEnd) {
            gatherSelf(0.5f);
            double r = front(age);
            if (age % 3 == 0) {
                sound(well, SoundEvents.SLIME_SQUISH, 0.45f, 0.35f + rnd.nextFloat() * 0.2f);
                blowDome(surfaceSpot(r * 0.8), (float) (kneeDepth * (0.5 + rnd.nextDouble() * 0.5)));
            }
            for (int i = 0; i < 2; i++) {
                Vec3 at = surfaceSpot(r);
                mote(at.add(0, 0.05, 0), jitter(0.03).add(0, 0.05, 0),
                        12, 0.06f, MAGENTA, VIOLET, 0.008f, 0.94f);
            }
            puff(surfaceSpot(r).add(0, 0.12, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    24 + rnd.nextInt(10), 0.4f, 0.04f, STAIN, 0.24f);
        }
        if (age == wellEnd) {
            thrustSelf(0f);
            sound(well, SoundEvents.GENERIC_SPLASH, 1.0f, 0.35f);
            sound(well, SoundEvents.HONEY_BLOCK_SLIDE, 1.0f, 0.40f);
            sound(well, SoundEvents.SLIME_SQUISH, 1.0f, 0.30f);
            traumaNear(0.22f, 32);
        }

        // ------------------------------------------------------------- phase 2: flood
        if (age > wellEnd && age < floodReach) {
            double r = front(age);
            traumaNear(0.08f, 30);
            if (age % 2 == 0) {
                sound(well.add(dir.scale(r)), SoundEvents.SLIME_SQUISH, 0.45f, 0.40f + rnd.nextFloat() * 0.25f);
            }
            if (age % 4 == 0) {
                sound(well.add(dir.scale(r)), SoundEvents.SPLASH_POTION_BREAK, 0.7f, 0.45f);
                blowDome(surfaceSpot(r * 0.75), (float) (kneeDepth * (0.45 + rnd.nextDouble() * 0.55)));
            }
            // Bubble-pops riding the crest.
            for (int i = 0; i < 3; i++) {
                Vec3 at = onFront(rnd.nextInt(FRONT_SEGMENTS), r).add(0, kneeDepth, 0);
                Vec3 out = at.subtract(well);
                // Guard against normalizing a zero vector when the front point sits on the well;
                // falls back to +X.
                out = out.lengthSqr() < 1.0e-6
                        ? new Vec3(1, 0, 0) : new Vec3(out.x, 0, out.z).normalize();
                mote(at, out.scale(0.10 + rnd.nextDouble() * 0.08).add(0, 0.07, 0),
                        12, 0.07f, rnd.nextInt(4) == 0 ? TOXIC : MAGENTA,
                        VIOLET, 0.014f, 0.95f);
            }
            puff(onFront(rnd.nextInt(FRONT_SEGMENTS), r).add(0, kneeDepth * 0.7, 0),
                    new Vec3(0, 0.025, 0), 26 + rnd.nextInt(12), 0.45f, 0.05f, STAIN, 0.26f);
        }

        // ------------------------------------------------------- phase 3: surge
        if (age == floodReach && !surged) {
            surged        = true;
            stainAt       = ground();
            surgeFlash    = 1.0f;
            collar        = 1.0f;
            strikeTarget(1.2f, React.WOOZY);
            traumaNear(0.55f, 34);
            Vec3 at = ground();
            sound(at, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.35f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.4f);
            sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.9f, 0.55f);
            sound(at, SoundEvents.ELDER_GUARDIAN_CURSE, 0.7f, 0.8f);
            // The wave breaks at the target's feet — a burst of domes, motes and smoke.
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                blowDome(new Vec3(at.x + Math.cos(a) * bodyW * 0.6, groundY,
                        at.z + Math.sin(a) * bodyW * 0.6), (float) (kneeDepth * (0.6 + rnd.nextDouble() * 0.6)));
            }
            for (int i = 0; i < 34; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(at.add(out.scale(bodyW * 0.45)).add(0, kneeDepth * 0.8, 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.22)
                                .add(0, 0.16 + rnd.nextDouble() * 0.18, 0),
                        16 + rnd.nextInt(12), 0.09f, rnd.nextInt(3) == 0 ? TOXIC : MAGENTA,
                        VIOLET, 0.03f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(at.add(jitter(bodyW * 0.8)).add(0, 0.2, 0), jitter(0.04).add(0, 0.035, 0),
                        30 + rnd.nextInt(14), 0.5f, 0.06f, STAIN, 0.32f);
            }
        }
        // Pressing only starts after the surge fired, and stops at surgeEnd.
        if (surged && age < surgeEnd) {
            pressTarget(0.55f);
            if (age % 3 == 0) {
                sound(ground(), SoundEvents.SLIME_SQUISH, 0.6f, 0.6f + rnd.nextFloat() * 0.3f);
            }
        }

        // --------------------------------------------------------------- phase 4: drain
        if (age == surgeEnd) {
            sound(ground(), SoundEvents.HONEY_BLOCK_SLIDE, 0.8f, 0.35f);
            sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.5f);
        }
        if (age > surgeEnd) {
            // Spawns at most one drip every 4 ticks and never more than MAX_DRIPS alive at once.
            if (age % 4 == 0 && drips.size() < MAX_DRIPS) {
                Drip th = new Drip();
                double a = rnd.nextDouble() * Math.PI * 2;
                // Drips start just outside the wider horizontal half-extent of the target box.
                double rr = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5 + 0.06;
                th.from  = new Vec3(targetCenter.x + Math.cos(a) * rr,
                        targetBox.minY + bodyH * (0.35 + rnd.nextDouble() * 0.45),
                        targetCenter.z + Math.sin(a) * rr);
                th.len   = bodyH * (0.24 + rnd.nextDouble() * 0.30);
                th.born  = age;
                drips.add(th);
                sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.6f + rnd.nextFloat() * 0.4f);
            }
            if (age % 3 == 0) { // the soaked ground keeps sweating
                double a = rnd.nextDouble() * Math.PI * 2;
                // sqrt of a uniform value spreads points evenly over the disc area instead of
                // bunching at the centre.
                double r = Math.sqrt(rnd.nextDouble()) * bodyW * 2.0;
                puff(ground().add(Math.cos(a) * r, 0.14, Math.sin(a) * r),
                        new Vec3(0, 0.028, 0).add(jitter(0.015)), 34 + rnd.nextInt(16),
                        0.52f, 0.05f, STAIN, 0.24f);
                mote(ground().add(Math.cos(a) * r, 0.1, Math.sin(a) * r),
                        new Vec3(0, 0.04, 0), 14, 0.05f, TOXIC, VIOLET, 0f, 0.93f);
            }
            if (age % 11 == 0) {
                sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.3f + rnd.nextFloat() * 0.3f);
            }
        }

        // Domes and drips age out here every tick; drips are dropped once DRIP_LIFE ticks old.
        advanceDomes();
        drips.removeIf(t -> age - t.born >= DRIP_LIFE);
    }

    /** A random spot on the pool surface within the given radius of the well. */
    private Vec3 surfaceSpot(double radius) {
        double a = rnd.nextDouble() * Math.PI * 2;
        // Uniform over the disc area; the radius is floored at 0.2 so spots don't all sit on the
        // well at tick 2.
        double r = Math.sqrt(rnd.nextDouble()) * Math.max(0.2, radius);
        return well.add(Math.cos(a) * r, 0.04, Math.sin(a) * r);
    }

    private void advanceDomes() {
        Iterator<Dome> it = domes.iterator();
        while (it.hasNext()) {
            Dome d = it.next();
            d.at = d.at.add(0, d.rise, 0);
            // A dome pops with sound and motes on the tick it reaches DOME_LIFE, then is removed.
            if (age - d.born >= DOME_LIFE) {
                sound(d.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 1.1f + rnd.nextFloat() * 0.6f);
                for (int i = 0; i < 3; i++) {
                    mote(d.at.add(0, d.radius * 0.8, 0), jitter(0.07).add(0, 0.05, 0),
                            10, 0.05f, TOXIC, MAGENTA, 0.004f, 0.93f);
                }
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        // ---- the bright forms: magenta crest seam at the front, violet ripples inside ----
        double r = front(t);
        if (r > 0.05) {
            Vec3[] crest = new Vec3[FRONT_SEGMENTS + 1];
            for (int i = 0; i <= FRONT_SEGMENTS; i++) {
                // Same roll formula as the lip in renderDark, so the bright seam rides with the
                // dark crest.
                double roll = Math.sin(t * 0.42 + i * 0.7) * kneeDepth * 0.12;
                crest[i] = onFront(i, r * 1.03).add(0, kneeDepth * 1.1 + roll, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, crest,
                    (float) (kneeDepth * 0.16), (float) (kneeDepth * 0.16),
                    MAGENTA, VIOLET, 0.6f * fade, 0.45f * fade);
            // Ripple rings rolling out between the heel and the front.
            double inner = heel(t);
            for (int k = 0; k < RIPPLE_RINGS; k++) {
                // Each ring's phase cycles 0→1, offset by 1/RIPPLE_RINGS, so rings roll outward
                // evenly spaced and fade as they near the front.
                double phase = (t * 0.06 + k / (double) RIPPLE_RINGS) % 1.0;
                double rr = inner + (r - inner) * phase;
                // Rings too close to the heel are skipped so they don't sit on the inner edge.
                if (rr <= inner + 0.2) continue;
                FxGeometry.ring(buffer, cam, well.x, groundY + 0.07, well.z, (float) rr,
                        (float) (kneeDepth * 0.22), VIOLET, 0.22f * (1f - (float) phase) * fade, 34);
            }
        }
        // Half-rising domes — a toxic sheen over each bubble.
        for (Dome d : domes) {
            float k = Math.min(1f, (t - d.born) / (float) DOME_LIFE);
            // t can be earlier than born by less than a tick during interpolation; skip those.
            if (k < 0) continue;
            float rad = d.radius * (0.45f + 0.55f * k);
            FxGeometry.sphereBand(buffer, cam, d.at, new Vec3(0, 1, 0), rad * 1.05f,
                    0.05f, 0.35f, 1, DOME_SIDES, TOXIC, TOXIC,
                    0.5f * (1 - k * 0.4f) * fade, 0.18f * fade);
        }
        // Surge shell: a magenta bloom that punches out and dies as the mud goes dark.
        if (surgeFlash > 0.03f) {
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.08, g.z,
                    (float) (bodyW * (0.7 + (1 - surgeFlash) * 3.2)), (float) (kneeDepth * 0.5),
                    MAGENTA, 0.55f * surgeFlash * fade, 30);
            FxGeometry.disc(buffer, cam, g.add(0, 0.09, 0), new Vec3(0, 1, 0),
                    (float) (bodyW * 0.9), 20, MAGENTA, VIOLET, 0.35f * surgeFlash * fade, 0);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        double r = front(t);
        double inner = heel(t);
        // The pool sheet from the heel to the front, thinning as the band narrows.
        if (r > 0.05 && r > inner + 0.15) {
            // Walls and sheet thin out as the band narrows below three knee depths; e.g. a band of
            // 1.2 with knee 0.4 gives thin = 1.
            float thin = clamp01((float) ((r - inner) / (kneeDepth * 3.0)));
            drawSheet(fog, cam, t, inner, r, thin);
            // Crest wall along the front, undulating.
            for (int i = 0; i < FRONT_SEGMENTS; i++) {
                Vec3 a = onFront(i, r);
                Vec3 b = onFront(i + 1, r);
                float swell = 1f + 0.22f * (float) Math.sin(i * 0.9 + t * 0.4);
                FxGeometry.wall(fog, cam, a.add(0, 0.02, 0), b.add(0, 0.02, 0),
                        (float) (kneeDepth * swell * thin),
                        SLUDGE_DEEP, SLUDGE, 0.92f * thin * fade, 0.72f * thin * fade);
            }
            // Lip along the top of the crest wall.
            Vec3[] lip = new Vec3[FRONT_SEGMENTS + 1];
            for (int i = 0; i <= FRONT_SEGMENTS; i++) {
                double roll = Math.sin(t * 0.42 + i * 0.7) * kneeDepth * 0.12;
                lip[i] = onFront(i, r).add(0, kneeDepth * thin + roll, 0);
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, lip,
                    (float) (kneeDepth * 0.42), (float) (kneeDepth * 0.42),
                    SLUDGE, SLUDGE_DEEP, 0.88f * thin * fade, 0.88f * thin * fade);
        }
        // Domes goo out opaque as well.
        for (Dome d : domes) {
            float k = Math.min(1f, (t - d.born) / (float) DOME_LIFE);
            if (k < 0) continue;
            float rad = d.radius * (0.45f + 0.55f * k);
            FxGeometry.sphereBand(fog, cam, d.at, new Vec3(0, 1, 0), rad,
                    0f, (float) (Math.PI / 2), 2, DOME_SIDES, SLUDGE, SLUDGE_DEEP,
                    0.85f * fade, 0.5f * fade);
        }
        drawCollar(fog, cam, camLeft, camUp, t);
        drawStains(fog, cam, t);
        drawDrips(fog, cam, camLeft, camUp, t);
    }

    /**
     * The mud sheet: a flat ring of quads from the heel to the lobed front, alternating the two
     * sludge colours. Once the front is near full reach every third segment is left out so the
     * sheet breaks up.
     */
    private void drawSheet(VertexConsumer fog, Vec3 cam, float t, double inner, double outer,
                           float thin) {
        float a = 0.58f * thin * fade;
        double y = groundY + 0.03;
        for (int i = 0; i < FRONT_SEGMENTS; i++) {
            // Every third segment is dropped once the front passes 90% of reach, breaking the
            // sheet up.
            if (i % 3 == 2 && outer > reachRadius * 0.9) continue;
            double a0 = Math.PI * 2 * i / FRONT_SEGMENTS;
            double a1 = Math.PI * 2 * (i + 1) / FRONT_SEGMENTS;
            double o0 = outer * lobe[i] * (0.97 + 0.03 * Math.sin(t * 0.3 + i));
            double o1 = outer * lobe[(i + 1) % FRONT_SEGMENTS] * (0.97 + 0.03 * Math.sin(t * 0.3 + i + 1.0));
            // Inner edge held at least 0.05 inside the outer edge so a quad never folds over.
            double i0 = Math.min(o0 - 0.05, inner);
            double i1 = Math.min(o1 - 0.05, inner);
            FxGeometry.quadFace(fog, cam,
                    well.x + Math.cos(a0) * i0, y, well.z + Math.sin(a0) * i0,
                    well.x + Math.cos(a0) * o0, y, well.z + Math.sin(a0) * o0,
                    well.x + Math.cos(a1) * o1, y, well.z + Math.sin(a1) * o1,
                    well.x + Math.cos(a1) * i1, y, well.z + Math.sin(a1) * i1,
                    i % 2 == 0 ? SLUDGE : SLUDGE_DEEP, a);
        }
    }

    /** At the surge: a low mud wall ringing the body, marking it for the drain. */
    private void drawCollar(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                            Vector3f camUp, float t) {
        // Below 0.04 the decayed collar is invisible; skip drawing it.
        if (collar <= 0.04f) return;
        Vec3 g = ground();
        int segs = COLLAR_SEGMENTS;
        double rad = bodyW * 0.62;
        // Starts at 2.1 knee depths and settles toward one knee depth as collar decays.
        double h = kneeDepth * (1.0 + 1.1 * collar);
        for (int i = 0; i < segs; i++) {
            Vec3 a = MoveFxDraw.onFlatRing(g, (float) rad, Math.PI * 2 * i / segs);
            Vec3 b = MoveFxDraw.onFlatRing(g, (float) rad, Math.PI * 2 * (i + 1) / segs);
            float swell = 1f + 0.30f * (float) Math.sin(i * 1.4 + t * 0.5);
            FxGeometry.wall(fog, cam, a.add(0, 0.03, 0), b.add(0, 0.03, 0),
                    (float) (h * swell), SLUDGE_DEEP, SLUDGE, 0.9f * fade, 0.55f * collar * fade);
        }
        // Lip along the top of the collar, where you can see where the mud stops.
        Vec3[] lip = new Vec3[segs + 1];
        for (int i = 0; i <= segs; i++) {
            lip[i] = MoveFxDraw.onFlatRing(g, (float) rad, Math.PI * 2 * i / segs)
                    .add(0, h, 0);
        }
        FxGeometry.ribbon(fog, cam, camLeft, camUp, lip,
                (float) (kneeDepth * 0.4), (float) (kneeDepth * 0.4),
                SLUDGE, SLUDGE_DEEP, 0.85f * collar * fade, 0.85f * collar * fade);
    }

    /** The stain left at the surge point: fixed dark blots growing to discs, fading out at the end. */
    private void drawStains(VertexConsumer fog, Vec3 cam, float t) {
        if (stainAt == null || t < floodReach) return;
        // Blots grow from nothing to full size over 6 ticks after the surge.
        float k = Math.min(1f, (t - floodReach) / 6f);
        // Fades over the last few ticks of the effect.
        float out = Math.min(1f, Math.max(0f, (duration - t) / 8f));
        float a = k * out * fade;
        if (a <= 0.02f) return;
        Vec3 g = stainAt;
        for (int i = 0; i < STAIN_BLOTS; i++) {
            // A small per-blot height step keeps overlapping discs from z-fighting.
            Vec3 at = g.add(blot[i * 3] * k, 0.02 + i * 0.004, blot[i * 3 + 2] * k);
            FxGeometry.disc(fog, cam, at, new Vec3(0, 1, 0),
                    (float) (blot[i * 3 + 1] * k), 14, STAIN, SLUDGE_DEEP, 0.7f * a, 0.2f * a);
        }
    }

    /** Dripping-off columns: hang beneath the world point they started from. */
    private void drawDrips(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                           Vector3f camUp, float t) {
        Vec3[] pts = new Vec3[3];
        double floor = groundY + 0.05;
        for (Drip th : drips) {
            float k = (t - th.born) / (float) DRIP_LIFE;
            if (k < 0 || k > 1) continue;
            float a = (1f - k * k) * fade;
            // Drip reaches full length in the first third of its life.
            double hang = th.len * Math.min(1f, k * 3f);          // grows to full length
            // Past the midpoint of its life the drip falls, accelerating.
            double fall = k > 0.45f ? th.len * (k - 0.45f) * (k - 0.45f) * 8.0 : 0;
            Vec3 head = th.from.subtract(0, fall, 0);
            // Once the drip would pass through the floor, draw a landed puddle and clamp the head
            // so the tail rests on the floor, never above its start.
            if (head.y - hang < floor) {
                // Touched down: it lands and pools on the ground.
                FxGeometry.disc(fog, cam, new Vec3(head.x, floor, head.z), new Vec3(0, 1, 0),
                        (float) (bodyW * 0.1), 10, STAIN, SLUDGE_DEEP, 0.75f * a, 0.2f * a);
                head = new Vec3(head.x, Math.min(th.from.y, floor + hang), head.z);
            }
            pts[0] = head;
            pts[1] = head.subtract(0, hang * 0.5, 0);
            pts[2] = head.subtract(0, hang, 0);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                    (float) (bodyW * 0.07), (float) (bodyW * 0.025),
                    SLUDGE, SLUDGE_DEEP, 0.8f * a, 0.35f * a);
        }
    }
}
