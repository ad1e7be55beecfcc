package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the fused aura in four layers, each of which can be hidden:
 * <ol>
 *   <li><b>core field</b> — two gently breathing tinted rings at the feet.</li>
 *   <li><b>primary motif</b> — the first type's elemental form.</li>
 *   <li><b>secondary motif</b> — the second type's form for hybrids, otherwise a weaker
 *       copy of the first offset by half a turn.</li>
 *   <li><b>signature phenomenon</b> — one effect chosen by the profile's archetype.</li>
 * </ol>
 */
public final class FusedAuras {

    /**
     * Full turn in radians as a float, so angle sums like i * (TAU / n) stay in float until they
     * meet a double phase.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    private FusedAuras() {
    }

    /**
     * Convenience overload that draws every piece; it forwards 0 as the hidden mask.
     */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                              Vec3 at, AnomalyAuraFusion.Profile profile, float age,
                              float motion, boolean detail, float scale, float height) {
        render(buffer, cam, left, up, at, profile, age, motion, detail, scale, height, 0);
    }

    /** Renders every layer except the pieces flagged in {@code hidden}. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                              Vec3 at, AnomalyAuraFusion.Profile profile, float age,
                              float motion, boolean detail, float scale, float height,
                              int hidden) {
        // Feet height; every ground ring and rising mote is measured up from here.
        final double baseY = at.y;
        // Half the body height above the feet. For example, height 1.8 puts mid 0.9 above at.y.
        final double mid = at.y + (double) height * 0.5;
        // Slow breathing scale for the core rings.
        final float breathe = 1f + 0.06f * Mth.sin(age * 0.08f);

        // ---- core field (piece 0): two tinted rings low on the body -----------------
        if (PokeAuraPieces.shows(hidden, 0)) {
            // Wide faint outer ring under a narrow brighter inner ring (alpha 0.13 against 0.50).
            // Both scale with breathe, so they swell together by up to ±6%.
            FxGeometry.ring(buffer, cam, at.x, baseY + 0.02, at.z, 1.14f * scale * breathe,
                    0.30f * scale, profile.primary(), 0.13f, 44);
            FxGeometry.ring(buffer, cam, at.x, baseY + 0.03, at.z, 0.92f * scale * breathe,
                    0.14f * scale, profile.primary(), 0.50f, 40);
        }

        // ---- nature motifs (pieces 1 and 2): the elemental body language -----------
        final int colA = AnomalyAuraFusion.mix(profile.typeA(), profile.primary(), 0.45f);
        // The motif colour leans 45% towards the profile's primary colour, so the element hue
        // still carries the aura's own tint.
        if (PokeAuraPieces.shows(hidden, 1)) {
            motif(profile.nameA(), buffer, cam, left, up, at, baseY, mid, height, scale,
                    age, detail, colA, profile.accent(), 1.0f, 0f);
        }
        // Piece 2 always renders at phase π, half a turn from piece 1, so its forms fall in the
        // gaps between the first motif's forms.
        if (PokeAuraPieces.shows(hidden, 2)) {
            // The age offsets (13.7 for hybrids, 7.3 otherwise) shift every sine and rise cycle,
            // so the two layers do not breathe, flicker or climb in step.
            if (profile.dual()) {
                // The second nature offset by half a turn, in its own colour and slightly
                // weaker, so each element keeps its own read.
                final int colB = AnomalyAuraFusion.mix(profile.typeB(), profile.secondary(), 0.45f);
                // Weight 0.82 scales down both the count, through scaleCount, and the alpha of the
                // second nature against the first.
                motif(profile.nameB(), buffer, cam, left, up, at, baseY, mid, height, scale,
                        age + 13.7f, detail, colB, profile.accent(), 0.82f, (float) Math.PI);
            } else {
                // Single nature: the same element cast again as a weaker counterpart.
                motif(profile.nameA(), buffer, cam, left, up, at, baseY, mid, height, scale,
                        age + 7.3f, detail, colA, profile.accent(), 0.7f, (float) Math.PI);
            }
        }

        // ---- signature phenomenon (piece 3) -----------------------------------------
        if (PokeAuraPieces.shows(hidden, 3)) {
            // The phenomenon takes the whole profile rather than one colour because each archetype
            // picks its own mix of primary, secondary and accent.
            phenomenon(buffer, cam, left, up, at, baseY, mid, height, scale, age,
                    detail, profile);
        }
    }

    // ======================================================================
    // Elemental motifs — one form per type, placed in a band around the body.
    // ======================================================================

    /** Dispatch a motif by type id. Unknown / {@code normal} falls back to a gentle
     *  neutral halo so an unmapped type still reads as a tidy field. */
    private static void motif(String type, VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                              Vec3 at, double baseY, double mid, float height, float scale, float age,
                              boolean detail, int color, int accent, float weight, float phase) {
        // A String switch throws NullPointerException on a null type, so nameA and nameB must be
        // non-null; any unlisted string, including "normal", falls to mNormal.
        switch (type) {
            case "fire" -> mFire(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "water" -> mWater(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "electric" -> mElectric(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "grass" -> mGrass(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "ice" -> mIce(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "fighting" -> mFighting(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "poison" -> mPoison(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "ground" -> mGround(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "flying" -> mFlying(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "psychic" -> mPsychic(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "bug" -> mBug(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "rock" -> mRock(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "ghost" -> mGhost(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "dragon" -> mDragon(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "dark" -> mDark(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "steel" -> mSteel(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            case "fairy" -> mFairy(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
            default -> mNormal(buffer, cam, left, up, at, baseY, mid, height, scale, age, detail, color, accent, weight, phase);
        }
    }

    /** Brief deliberate punctuation (beat), 0 in the quiet gap. */
    private static float pulse(float age, float period) {
        // The phase within the period, in 0..1 for non-negative age. A negative age gives a
        // negative t, which reads as the quiet gap and returns 0.
        float t = ((age) % period) / period;
        // Silent for the first 85% of each period, then one half-sine from 0 up to 1 and back over
        // the last 15%. For example, period 24 beats while age mod 24 lies between 20.4 and 24.
        return t < 0.85f ? 0f : Mth.sin((t - 0.85f) / 0.15f * (float) Math.PI);
    }

    /** Looping 0→1 progress, staggered per index so motes never move as one. */
    private static float rise(float age, float speed, int i, float per) {
        // Each index starts per further along the cycle, so with per = 1/n the n motes sit evenly
        // over one loop. For example, age 10, speed 0.05, i = 1, per 0.25 gives 0.75. A negative
        // age can make the result negative.
        return (age * speed + i * per) % 1f;
    }

    /**
     * Weight thins the count but never below 2. For example, base 7 at weight 0.7 gives 5, and
     * base 3 at weight 0.5 rounds to 2.
     */
    private static int scaleCount(int base, float weight) {
        // Math.round on a float returns an int, so no cast is needed.
        return Math.max(2, Math.round(base * weight));
    }

    // ---- fire: gentle licking FLAMES (upright curled tongues, never projectiles) --

    private static void mFire(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                              Vec3 at, double baseY, double mid, float height, float scale,
                              float age, boolean detail, int color, int accent, float weight, float phase) {
        // Flames licking UPWARD around the body's lower ring — the leans curl sideways so
        // they read as fire, not as shards.
        final int n = scaleCount(detail ? 7 : 5, weight);
        // Flames are spaced evenly around the turn, and each base angle wobbles by up to ±0.2 rad
        // so the ring never looks rigid.
        for (int i = 0; i < n; i++) {
            double a = phase + i * (TAU / n) + Mth.sin(age * 0.04f + i) * 0.2;
            // The radius cycles through three values (0.46, 0.52 and 0.58 times scale) by index.
            double r = (0.46 + (i % 3) * 0.06) * scale;
            // i * 31 % 5 equals i % 5, so heights step 0.17, 0.205, 0.24, ... and repeat every
            // five flames. The weight factor keeps a weak copy at least 70% as tall.
            float h = (0.17f + (i * 31 % 5) * 0.035f) * (0.7f + 0.3f * weight);
            // The flicker multiplier stays within 0.4..1.0, so a flame never goes fully dark.
            float lick = 0.7f + 0.3f * Mth.sin(age * 0.85f + i * 2.7f);
            // The curl runs along the tangent (-sin a, cos a), so tongues bend around the body
            // rather than outward.
            float curlX = (float) (-Math.sin(a) * 0.12 * scale);
            float curlZ = (float) ( Math.cos(a) * 0.12 * scale);
            // The mid colour is the halfway blend of color and accent. The final 7 is passed
            // through to FxGeometry.flameLick.
            FxGeometry.flameLick(buffer, cam, left, up,
                    at.x + Math.cos(a) * r, baseY + 0.02, at.z + Math.sin(a) * r,
                    h * scale, 0.27f * scale, curlX, curlZ, color,
                    FxGeometry.lerpColor(color, accent, 0.5f), accent,
                    0.85f * weight * lick, age * 0.5f + i * 2.1f, 7);
        }
    }

    // ---- water: gently orbiting wavy ribbon + falling droplets ------------------------

    private static void mWater(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                               Vec3 at, double baseY, double mid, float height, float scale,
                               float age, boolean detail, int color, int accent, float weight, float phase) {
        // The ribbon uses segs segments, so the loop below visits segs + 1 points.
        final int segs = detail ? 14 : 9;
        Vec3 prev = null;
        // The inclusive bound makes the last point land a full turn after the first, which closes
        // the ribbon. The first pass only records prev and draws nothing.
        for (int i = 0; i <= segs; i++) {
            double a = phase + age * 0.06 + i * (TAU / segs);
            double y = mid + Mth.sin(age * 0.10f + i * 0.8f) * 0.28 * scale;
            // The ribbon's horizontal radius is fixed at 0.82 * scale; only its height waves.
            Vec3 pt = new Vec3(at.x + Math.cos(a) * 0.82 * scale, y, at.z + Math.sin(a) * 0.82 * scale);
            if (prev != null) {
                FxGeometry.segment(buffer, cam, left, up, prev, pt, 0.07f * scale, color, 0.55f * weight);
            }
            prev = pt;
        }
        // A few slow droplets falling from the ribbon, never a spray.
        final int drips = detail ? 4 : 2;
        // Droplets fall on the ribbon's radius from mid down to 0.6 * scale below it, fading to
        // zero as they land.
        for (int i = 0; i < drips; i++) {
            float t = rise(age, 0.05f, i, 1f / drips);
            double a = phase + i * (TAU / drips) + age * 0.03;
            FxGeometry.spark(buffer, cam, left, up,
                    at.x + Math.cos(a) * 0.82 * scale, mid - t * 0.6 * scale,
                    at.z + Math.sin(a) * 0.82 * scale, 0.07f * scale, color, accent,
                    (1f - t) * 0.60f * weight);
        }
    }

    // ---- electric: small discharge hopping the body, jagged bolts + sparks ----------

    private static void mElectric(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                  Vec3 at, double baseY, double mid, float height, float scale,
                                  float age, boolean detail, int color, int accent, float weight, float phase) {
        // A discharge that hops between a few nodes orbiting the body's mid-height.
        final int nodes = detail ? 5 : 3;
        // Node positions are computed first because each bolt needs the next node as well.
        Vec3[] pts = new Vec3[nodes];
        for (int i = 0; i < nodes; i++) {
            double a = phase + age * 0.11 + i * (TAU / nodes);
            // The bob amplitude scales with body height, so tall bodies get taller discharges.
            double y = mid + Mth.sin(age * 0.20f + i * 1.6f) * height * 0.35;
            pts[i] = new Vec3(at.x + Math.cos(a) * 0.72 * scale, y,
                    at.z + Math.sin(a) * 0.72 * scale);
        }
        // (i + 1) % nodes links the last node back to the first, so the bolts form a closed loop.
        for (int i = 0; i < nodes; i++) {
            // The seed changes six times per unit of age, so a bolt keeps its jagged shape between
            // steps. i * 31 gives each link its own shape.
            FxGeometry.bolt(buffer, cam, left, up, pts[i], pts[(i + 1) % nodes],
                    (long) (age * 6f) + i * 31L, 0.045f * scale, color,
                    (0.50f + 0.35f * Mth.sin(age * 0.9f + i)) * weight, 4);
            FxGeometry.spark(buffer, cam, left, up, pts[i].x, pts[i].y, pts[i].z,
                    0.09f * scale, accent, color, 0.7f * weight);
        }
    }

    // ---- grass: slow rising VINES & floating leaves ----------------------------------

    private static void mGrass(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                               Vec3 at, double baseY, double mid, float height, float scale,
                               float age, boolean detail, int color, int accent, float weight, float phase) {
        // Vines coil up around the body's base, while leaves drift up around it.
        final int v = scaleCount(detail ? 5 : 3, weight);
        // Vines turn very slowly (0.015 per unit of age) and are spaced evenly, whatever the
        // count.
        for (int i = 0; i < v; i++) {
            double a = phase + i * (TAU / v) + age * 0.015;
            // Each vine is 0.30 * scale taller than the body, so its tips clear the head.
            FxGeometry.tendril(buffer, cam, left, up, at.x + Math.cos(a) * 0.52 * scale,
                    baseY + 0.05, at.z + Math.sin(a) * 0.52 * scale, height + 0.30f * scale,
                    0.18f * scale, age * 0.18f + i * 1.3f, 0.08f * scale, color, accent,
                    0.55f * weight, 9);
        }
        final int leaves = detail ? 5 : 3;
        // Leaves are placed by index step (0.9 rad) rather than by an even split, so they cluster
        // on one side and sweep around over time.
        for (int i = 0; i < leaves; i++) {
            float t = rise(age, 0.02f, i, 1f / leaves);
            double a = phase + i * 0.9 + age * 0.04;
            double drift = Math.sin(age * 0.2f + i) * 0.3 * scale;
            // Drift is applied to the x radius only, which bends each leaf's path into an oval.
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * (0.5 * scale + drift),
                    baseY + t * (height + 0.5 * scale), at.z + Math.sin(a) * 0.5 * scale,
                    0.07f * scale, accent, color, (1f - t) * 0.6f * weight);
        }
    }

    // ---- ice: crystalline SPIKES jutting around the lower body -----------------------

    private static void mIce(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                             Vec3 at, double baseY, double mid, float height, float scale,
                             float age, boolean detail, int color, int accent, float weight, float phase) {
        // Icicles/crystals standing around the lower body, leaning outward.
        final int s = scaleCount(detail ? 9 : 6, weight);
        // Crystals are fixed in angle; only phase rotates them.
        for (int i = 0; i < s; i++) {
            double a = phase + i * (TAU / s);
            Vec3 base = new Vec3(at.x + Math.cos(a) * 0.55 * scale, baseY + 0.05,
                    at.z + Math.sin(a) * 0.55 * scale);
            // i * 29 % 4 equals i % 4, so lengths cycle 0.35, 0.45, 0.55 and 0.65 (times scale).
            float len = 0.35f + (i * 29 % 4) * 0.10f;
            // The tip moves 0.24 * scale further out along the same angle, so every crystal leans
            // away from the body.
            Vec3 tip = new Vec3(base.x + Math.cos(a) * 0.24 * scale, base.y + len * scale,
                    base.z + Math.sin(a) * 0.24 * scale);
            FxGeometry.spike(buffer, cam, left, up, base, tip, 0.055f * scale,
                    color, 0xFFFFFFFF, 0.72f * weight);
        }
    }

    // ---- fighting: measured energy knuckles hugging the body + a slow shockwave ------

    private static void mFighting(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                  Vec3 at, double baseY, double mid, float height, float scale,
                                  float age, boolean detail, int color, int accent, float weight, float phase) {
        // A periodic shockwave ripple, then energy knuckles orbiting at mid-height.
        float p = pulse(age + phase * 4f, 24f);
        // The ring sits at 0.4 * scale between beats and grows to 1.7 * scale at the peak of the
        // pulse. The phase * 4 offset, about 12.6 for the π counterpart, puts the second layer's
        // beat roughly half a period (24) away.
        FxGeometry.ring(buffer, cam, at.x, baseY + 0.05, at.z, (0.4f + p * 1.3f) * scale,
                0.16f * scale, color, (0.3f + 0.4f * p) * weight, 40);
        // The knuckle count does not scale with weight.
        final int knuckles = detail ? 5 : 3;
        for (int i = 0; i < knuckles; i++) {
            double a = phase + age * 0.06 + i * (TAU / knuckles);
            double y = mid + Mth.sin(age * 0.10f + i * 1.5f) * height * 0.30;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.7 * scale, y,
                    at.z + Math.sin(a) * 0.7 * scale, 0.12f * scale, color, accent, 0.55f * weight);
        }
    }

    // ---- poison: rising toxic bubbles -------------------------------------------------

    private static void mPoison(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                Vec3 at, double baseY, double mid, float height, float scale,
                                float age, boolean detail, int color, int accent, float weight, float phase) {
        // Bubbles rise around the body, swelling mid-way and fading as they climb.
        final int bub = scaleCount(detail ? 8 : 5, weight);
        // Bubbles rise from the feet to 0.5 * scale above the head.
        for (int i = 0; i < bub; i++) {
            float t = rise(age, 0.028f, i, 1f / bub);
            double a = phase + i * 0.8 + age * 0.02;
            double r = (0.55 + 0.14 * Mth.sin(age * 0.09f + i)) * scale;
            // The swell is a triangle over the climb: 0.05 at both ends and 0.11 at t = 0.5.
            float swell = 0.05f + 0.06f * (1f - Math.abs(t * 2f - 1f));
            FxGeometry.spark(buffer, cam, left, up,
                    at.x + Math.cos(a) * r, baseY + t * (height + 0.5 * scale),
                    at.z + Math.sin(a) * r, swell * scale, color, accent,
                    (1f - t) * 0.6f * weight);
        }
    }

    // ---- ground: stone shards jutting from the floor + rising dust --------------------

    private static void mGround(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                Vec3 at, double baseY, double mid, float height, float scale,
                                float age, boolean detail, int color, int accent, float weight, float phase) {
        // Splinters ring the lower body, jutting straight up from the floor.
        final int sh = scaleCount(detail ? 7 : 4, weight);
        // Shards keep a fixed radius of 0.65 * scale and wobble by ±0.1 rad in angle.
        for (int i = 0; i < sh; i++) {
            double a = phase + i * (TAU / sh) + Mth.sin(age * 0.03f + i) * 0.10;
            double r = 0.65 * scale;
            // i * 23 % 3 runs 0, 2, 1, 0, ..., so heights cycle 0.30, 0.56 and 0.43 before the
            // weight factor.
            float h = (0.30f + (i * 23 % 3) * 0.13f) * (0.7f + 0.3f * weight);
            Vec3 base = new Vec3(at.x + Math.cos(a) * r, baseY + 0.02, at.z + Math.sin(a) * r);
            // The tip is straight above the base, unlike ice, which leans outward.
            Vec3 tip = new Vec3(base.x, base.y + h * scale, base.z);
            FxGeometry.spike(buffer, cam, left, up, base, tip, 0.10f * scale, color, accent, 0.6f * weight);
        }
        final int dust = detail ? 5 : 3;
        for (int i = 0; i < dust; i++) {
            // Dust rises only to 60% of the body plus 0.3 * scale, lower than the other rising
            // motes.
            float t = rise(age, 0.02f, i, 1f / dust);
            double a = phase + i * 1.1 + age * 0.02;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.6 * scale,
                    baseY + t * (height * 0.6 + 0.3 * scale), at.z + Math.sin(a) * 0.6 * scale,
                    0.06f * scale, accent, color, (1f - t) * 0.4f * weight);
        }
    }

    // ---- flying: slow rising WIND swirls around the body --------------------------------

    private static void mFlying(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                Vec3 at, double baseY, double mid, float height, float scale,
                                float age, boolean detail, int color, int accent, float weight, float phase) {
        // Wind arcs drift UP through the body in staggered lanes.
        final int arcs = scaleCount(detail ? 5 : 3, weight);
        // Each arc climbs from the feet to 0.5 * scale above the head, narrowing from 0.85 to 0.55
        // times scale and fading as it goes.
        for (int i = 0; i < arcs; i++) {
            float t = rise(age, 0.05f, i, 1f / arcs);
            double y = baseY + t * (height + 0.5 * scale);
            // The yaw is a float: phase is added to a float expression here, unlike the double
            // angles used elsewhere.
            float yaw = phase + age * 0.10f + i * 1.2f;
            // The arc spans ±1.3 rad about yaw, a little under half a turn.
            FxGeometry.arc(buffer, cam, at.x, y, at.z, yaw, -1.3f, 1.3f,
                    (0.85f - t * 0.3f) * scale, 0.08f * scale, color, (1f - t) * 0.5f * weight, 12);
        }
    }

    // ---- psychic: slowly turning rune glyphs at the feet, waist and above -------------

    private static void mPsychic(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                 Vec3 at, double baseY, double mid, float height, float scale,
                                 float age, boolean detail, int color, int accent, float weight, float phase) {
        // A large rune at the feet, a counter-turning one at mid-height, and with detail
        // a small one above the head.
        FxGeometry.glyph(buffer, cam, at.x, baseY + 0.04, at.z, 0.9f * scale, 6, 0.06f * scale,
                phase + age * 0.04f, color, 0.45f * weight, true);
        // A negative angular rate turns the waist rune against the foot rune. It has 3 points to
        // the foot rune's 6, and the last argument differs (false against true).
        FxGeometry.glyph(buffer, cam, at.x, mid, at.z, 0.6f * scale, 3, 0.05f * scale,
                phase - age * 0.05f, color, 0.4f * weight, false);
        // The crown rune above the head is drawn only in detail mode.
        if (detail) {
            FxGeometry.glyph(buffer, cam, at.x, baseY + height + 0.35 * scale, at.z,
                    0.34f * scale, 6, 0.04f * scale, phase + age * 0.06f, accent, 0.45f * weight, false);
        }
    }

    // ---- bug: a jittering SWARM of buzzing specks, each with fluttering wings --------

    /**
     * Specks as tiny streaked <em>darts</em> that flit erratically around the body. Each
     * fleck layers two sine frequencies so its path jitters rather than glides, and carries
     * a pair of small starburst wings that flutter in size and brightness.
     */
    private static void mBug(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                             Vec3 at, double baseY, double mid, float height, float scale,
                             float age, boolean detail, int color, int accent, float weight, float phase) {
        final int bugs = scaleCount(detail ? 8 : 5, weight);
        // Each bug orbits at one of three speeds (0.05, 0.062 or 0.074 per unit of age), and bugs
        // start 2.399 rad apart so that neighbours do not line up.
        for (int i = 0; i < bugs; i++) {
            double baseA = phase + age * (0.05 + (i % 3) * 0.012) + i * 2.399;
            // erratic flutter: two sine layers → a jittery, never-gliding path
            double dart = Math.sin(age * 0.9 + i * 3.1) * 0.06 * scale
                        + Math.sin(age * 0.37 + i) * 0.05 * scale;
            // The radius breathes between 0.66 and 0.94 times scale.
            double r = (0.80 + 0.14 * Mth.sin(age * 0.09f + i * 1.3f)) * scale;
            // The dart offset goes fully into x but only 60% into z, so the jitter is skewed
            // rather than purely radial.
            double x = at.x + Math.cos(baseA) * r + dart;
            double z = at.z + Math.sin(baseA) * r + dart * 0.6;
            // A large slow bob (±40% of height) plus a small fast shiver (±0.05 * scale).
            double y = mid + Math.sin(age * 0.5f + i * 2.3f) * height * 0.4
                           + Math.sin(age * 1.2 + i * 2.2) * 0.05 * scale;
            // a tiny streaked dart pointing along the orbit tangent
            double hx = -Math.sin(baseA) * 0.05 * scale, hz = Math.cos(baseA) * 0.05 * scale;
            // Head and tail lie ±0.05 * scale along the orbit tangent. The tail also dips 0.012 *
            // scale, which gives the streak a slight tilt.
            Vec3 head = new Vec3(x + hx, y, z + hz);
            Vec3 tail = new Vec3(x - hx, y - 0.012 * scale, z - hz);
            FxGeometry.segment(buffer, cam, left, up, tail, head, 0.04f * scale, color, 0.9f * weight);
            FxGeometry.spark(buffer, cam, left, up, head.x, head.y, head.z, 0.042f * scale, accent, color, 0.9f * weight);
            // a wing on each side of the body, flapping in size and brightness
            float wing = Mth.sin(age * 2.4f + i * 1.7f) * 0.5f + 0.5f;
            // (hz, -hx) is perpendicular to the tangent, so the two wings sit on either side of
            // the line of flight, 0.09 * scale from the centre.
            for (int side = 0; side < 2; side++) {
                double wx = x + (side == 0 ? hz : -hz) * 1.8;
                double wz = z + (side == 0 ? -hx : hx) * 1.8;
                // Wing alpha swings between 0.35 and 0.9, and wing size between 0.05 and 0.08,
                // times scale.
                FxGeometry.starBurst(buffer, cam, left, up, wx, y + 0.02 * scale, wz,
                        (0.05f + wing * 0.03f) * scale, 0.02f * scale, 4, accent, color,
                        (0.35f + wing * 0.55f) * weight, (float) (age * 0.5 + side));
            }
        }
    }

    // ---- rock: a few edged guardian PLATES orbiting the body --------------------------

    private static void mRock(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                              Vec3 at, double baseY, double mid, float height, float scale,
                              float age, boolean detail, int color, int accent, float weight, float phase) {
        // Edged plates orbiting at waist height, laid along the orbit as a guardian halo.
        final int r = scaleCount(detail ? 5 : 3, weight);
        // Plates share one slow orbit (0.03 per unit of age), evenly spaced.
        for (int i = 0; i < r; i++) {
            double a = phase + age * 0.03 + i * (TAU / r);
            double y = mid + Mth.sin(age * 0.06f + i) * height * 0.22;
            double cx = at.x + Math.cos(a) * 0.78 * scale, cz = at.z + Math.sin(a) * 0.78 * scale;
            // The tangent is a unit vector, so each plate is 0.34 * scale long along the orbit.
            double tx = -Math.sin(a), tz = Math.cos(a);   // tangent (plate long axis)
            Vec3 inb = new Vec3(cx - tx * 0.17 * scale, y, cz - tz * 0.17 * scale);
            Vec3 out = new Vec3(cx + tx * 0.17 * scale, y, cz + tz * 0.17 * scale);
            // The plate is drawn as a spike from one end to the other, 0.16 * scale wide.
            FxGeometry.spike(buffer, cam, left, up, inb, out, 0.16f * scale, color, accent, 0.6f * weight);
        }
    }

    // ---- ghost: drifting spirit WISPS + haunting motes --------------------------------

    private static void mGhost(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                               Vec3 at, double baseY, double mid, float height, float scale,
                               float age, boolean detail, int color, int accent, float weight, float phase) {
        // Wispy tendrils curl up around the body like smoke.
        final int wi = scaleCount(detail ? 5 : 3, weight);
        // Wisps start 0.1 above the feet and reach 0.5 * scale past the head.
        for (int i = 0; i < wi; i++) {
            double a = phase + i * (TAU / wi) + age * 0.02;
            FxGeometry.tendril(buffer, cam, left, up, at.x + Math.cos(a) * 0.5 * scale, baseY + 0.1,
                    at.z + Math.sin(a) * 0.5 * scale, height + 0.5f * scale, 0.24f * scale,
                    age * 0.35f + i * 1.6f, 0.08f * scale, color, accent, 0.5f * weight, 8);
        }
        final int orbs = detail ? 3 : 2;
        for (int i = 0; i < orbs; i++) {
            // Orbs turn the opposite way to the wisps (a negative rate).
            double a = phase - age * 0.025 + i * (TAU / orbs);
            double r = (0.75 + 0.15 * Mth.sin(age * 0.08f + i)) * scale;
            double y = mid + Mth.sin(age * 0.10f + i * 2.1f) * height * 0.4;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r, y,
                    at.z + Math.sin(a) * r, 0.11f * scale, color, accent, 0.5f * weight);
        }
    }

    // ---- dragon: slow rising coils of elemental light -------------------------------------

    private static void mDragon(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                Vec3 at, double baseY, double mid, float height, float scale,
                                float age, boolean detail, int color, int accent, float weight, float phase) {
        // Spiral coils rising around the body, spaced evenly around it and alternating
        // colour, fading in and out over their climb.
        final int n = scaleCount(detail ? 6 : 4, weight);
        // Coils are spread evenly both around the body and through the climb.
        for (int i = 0; i < n; i++) {
            float t = rise(age, 0.035f, i, 1f / n);
            // The fade is 0 at the bottom and top of the climb and full halfway up, so coils
            // appear and vanish without popping.
            float fade = Mth.sin(t * (float) Math.PI);
            double a = phase + i * (TAU / n) + age * 0.05;
            double y = baseY + 0.1 + t * (height + 0.35f * scale);
            // (i & 1) alternates colour and accent. An odd count puts two colour coils next to
            // each other where the loop wraps.
            FxGeometry.spiral(buffer, cam, at.x, y, at.z, (0.80f - 0.16f * t) * scale,
                    0.14f * scale, 0.30f, (float) a, 0.085f * scale,
                    (i & 1) == 0 ? color : accent, 0.34f * weight * fade, 7, 1f);
        }
        // The crown glyph sits 0.6 * scale above the head and is drawn only in detail mode.
        if (detail) FxGeometry.glyph(buffer, cam, at.x, baseY + height + 0.6 * scale, at.z,
                0.4f * scale, 6, 0.05f * scale, phase + age * 0.05f, accent, 0.4f * weight, true);
    }

    // ---- dark: a dark ground ring + sinking smoke motes -----------------------------------

    private static void mDark(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                              Vec3 at, double baseY, double mid, float height, float scale,
                              float age, boolean detail, int color, int accent, float weight, float phase) {
        // This ring adds to the core rings when piece 0 is also shown.
        FxGeometry.ring(buffer, cam, at.x, baseY + 0.02, at.z, 0.85f * scale, 0.22f * scale,
                color, 0.4f * weight, 36);
        final int smoke = scaleCount(detail ? 7 : 4, weight);
        for (int i = 0; i < smoke; i++) {
            // Smoke falls from 80% of body height to the feet, widening from 0.52 to 0.74 times
            // scale and shrinking as it sinks.
            float t = rise(age, 0.02f, i, 1f / smoke);
            double a = phase + i * (TAU / smoke) + age * 0.02;
            double r = (0.52 + 0.22 * t) * scale;
            double y = baseY + (1f - t) * (height * 0.8);
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r, y,
                    at.z + Math.sin(a) * r, (0.10f - 0.04f * t) * scale, color, accent,
                    (0.5f - t * 0.3f) * weight);
        }
    }

    // ---- steel: orbiting metal PLATES + a slow shimmer -------------------------------------

    private static void mSteel(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                               Vec3 at, double baseY, double mid, float height, float scale,
                               float age, boolean detail, int color, int accent, float weight, float phase) {
        // Upright metal blades standing around the waist, with a soft star shimmer.
        final int pl = scaleCount(detail ? 5 : 3, weight);
        // The blades rotate with the orbit but stay upright, from 0.25 * scale below mid to 0.25 *
        // scale above it.
        for (int i = 0; i < pl; i++) {
            double a = phase + age * 0.05 + i * (TAU / pl);
            double cx = at.x + Math.cos(a) * 0.8 * scale, cz = at.z + Math.sin(a) * 0.8 * scale;
            double y = mid - 0.25 * scale;
            Vec3 base = new Vec3(cx, y, cz), tip = new Vec3(cx, y + 0.5 * scale, cz);
            FxGeometry.spike(buffer, cam, left, up, base, tip, 0.10f * scale, color, accent, 0.55f * weight);
            // tw ranges from -0.2 to 1.0. It is clamped at zero below, so the shimmer is fully off
            // for part of each cycle.
            float tw = 0.4f + 0.6f * Mth.sin(age * 1.3f + i * 2.1f);
            FxGeometry.starBurst(buffer, cam, left, up, cx, y + 0.5 * scale, cz, 0.10f * scale,
                    0.025f * scale, 4, 0xFFFFFFFF, color, 0.6f * weight * Math.max(0f, tw), age * 0.5f + i);
        }
    }

    // ---- fairy: twinkling star-motes bobbing around the body --------------------------------

    private static void mFairy(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                               Vec3 at, double baseY, double mid, float height, float scale,
                               float age, boolean detail, int color, int accent, float weight, float phase) {
        // Sparkle star-motes orbiting and bobbing up and down through the body.
        final int st = scaleCount(detail ? 8 : 5, weight);
        // Stars bob from 0.3 * scale above the feet up to that plus the full body height.
        for (int i = 0; i < st; i++) {
            double a = phase + age * 0.04 + i * (TAU / st);
            double r = (0.7 + 0.15 * Mth.sin(age * 0.10f + i)) * scale;
            double y = baseY + 0.3 * scale + (Mth.sin(age * 0.13f + i * 1.9f) * 0.5f + 0.5f) * height;
            // Like steel, the twinkle goes negative and is clamped off for part of its cycle.
            float tw = 0.4f + 0.6f * Mth.sin(age * 1.1f + i * 2.7f);
            FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.cos(a) * r, y,
                    at.z + Math.sin(a) * r, 0.12f * scale, 0.035f * scale, 5, color, 0xFFFFFFFF,
                    0.6f * weight * Math.max(0f, tw), age * 0.3f + i);
        }
    }

    // ---- normal: the gentle neutral halo for unmapped / normal types ------------------------

    private static void mNormal(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                Vec3 at, double baseY, double mid, float height, float scale,
                                float age, boolean detail, int color, int accent, float weight, float phase) {
        // A pulsing main ring low on the body, an accent ring higher up, and slow motes —
        // the neutral type's clean, non-elemental presence.
        float p = pulse(age + phase * 3f, 28f);
        // The main ring widens from 0.55 to 1.05 times scale on each beat of a 28-unit pulse.
        // phase * 3 shifts the counterpart's beat by about 9.4.
        FxGeometry.ring(buffer, cam, at.x, baseY + 0.06, at.z,
                (0.55f + p * 0.5f) * scale, 0.10f * scale, color, (0.35f + 0.3f * p) * weight, 40);
        // The accent ring is at a fixed 0.9 * scale above the feet, not tied to body height.
        FxGeometry.ring(buffer, cam, at.x, baseY + 0.9 * scale, at.z,
                0.55f * scale, 0.08f * scale, accent, 0.4f * weight, 36);
        // The mote count does not scale with weight.
        final int motes = detail ? 5 : 3;
        for (int i = 0; i < motes; i++) {
            double a = phase + age * 0.05 + i * (TAU / motes);
            double y = mid + Mth.sin(age * 0.10f + i * 1.7f) * height * 0.3;
            FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.7 * scale, y,
                    at.z + Math.sin(a) * 0.7 * scale, 0.08f * scale, color, accent, 0.45f * weight);
        }
    }

    // ======================================================================
    // Signature phenomenon: one effect per aura, chosen by the profile's archetype.
    // ======================================================================

    private static void phenomenon(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
                                   Vec3 at, double baseY, double mid, float height, float scale,
                                   float age, boolean detail, AnomalyAuraFusion.Profile profile) {
        // Phenomenon alphas are constants and are not scaled by any weight; there is one
        // phenomenon per aura.
        final int pri = profile.primary();
        final int sec = profile.secondary();
        final int acc = profile.accent();

        // A switch on a null archetype throws NullPointerException. Archetypes without a case take
        // the default breathing ring.
        switch (profile.archetype()) {
            case STEAM -> {
                // A low steam ring with puffs rising and widening as they fade.
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.03, at.z, 0.46f * scale, 0.20f * scale, pri, 0.45f, 32);
                final int n = detail ? 5 : 3;
                for (int i = 0; i < n; i++) {
                    float t = rise(age, 0.03f, i, 1f / n);
                    double a = i * (TAU / n) + age * 0.03;
                    double r = (0.35 + 0.2 * t) * scale;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r,
                            baseY + t * (height + 1.0 * scale), at.z + Math.sin(a) * r,
                            (0.08f + 0.06f * t) * scale, sec, sec, (1f - t) * 0.5f);
                }
            }
            // Each arc jumps 1.5 rad ahead around the ring from a bobbing start point to a
            // fixed-height end point.
            case PLASMA -> {
                // Short arcs flicking between points orbiting at mid-height, around a
                // pulsing white core.
                int n = detail ? 4 : 2;
                for (int i = 0; i < n; i++) {
                    double a1 = age * 0.22 + i * (TAU / n);
                    double a2 = a1 + 1.5;
                    Vec3 f = new Vec3(at.x + Math.cos(a1) * 0.60 * scale,
                            mid + Math.sin(age * 0.30f + i) * 0.30 * scale,
                            at.z + Math.sin(a1) * 0.60 * scale);
                    Vec3 t = new Vec3(at.x + Math.cos(a2) * 0.60 * scale,
                            mid, at.z + Math.sin(a2) * 0.60 * scale);
                    // The seed steps seven times per unit of age, so the arcs re-jag often.
                    FxGeometry.bolt(buffer, cam, left, up, f, t, (long) (age * 7f) + i * 13L,
                            0.040f * scale, sec, 0.50f, 4);
                }
                // The core's alpha and size follow pu, which goes from 0 to 1.
                float pu = 0.5f + 0.5f * Mth.sin(age * 0.6f);
                FxGeometry.spark(buffer, cam, left, up, at.x, mid, at.z, (0.11f + 0.06f * pu) * scale,
                        0xFFFFFFFF, acc, 0.5f * pu);
            }
            case MAGMA -> {
                // Glowing molten cracks radiating at the feet, plus a few rising embers.
                int n = detail ? 6 : 4;
                for (int i = 0; i < n; i++) {
                    // Cracks run from radius 0.15 to 0.9 times scale, and each one's glow cycles
                    // on its own offset.
                    double a = i * (TAU / n) + Mth.sin(age * 0.03f + i) * 0.12;
                    float glow = 0.5f + 0.5f * Mth.sin(age * 0.30f + i * 1.5f);
                    Vec3 in = new Vec3(at.x + Math.cos(a) * 0.15 * scale, baseY + 0.03, at.z + Math.sin(a) * 0.15 * scale);
                    Vec3 out = new Vec3(at.x + Math.cos(a) * 0.9 * scale, baseY + 0.03, at.z + Math.sin(a) * 0.9 * scale);
                    FxGeometry.segment(buffer, cam, left, up, in, out, 0.07f * scale, pri, 0.35f + 0.35f * glow);
                }
                // Spacing is fixed at thirds even when only two embers are drawn, so in that case
                // they sit a third of a cycle apart.
                for (int i = 0; i < (detail ? 3 : 2); i++) {
                    float t = rise(age, 0.028f, i, 1f / 3f);
                    double a = i * 2.1 + age * 0.03;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.5 * scale,
                            baseY + t * (height + 0.6 * scale), at.z + Math.sin(a) * 0.5 * scale,
                            0.06f * scale, acc, pri, (1f - t) * 0.55f);
                }
            }
            case WILDFIRE -> {
                // Drifting embers rising high, shrinking and fading as they climb.
                int n = detail ? 7 : 4;
                for (int i = 0; i < n; i++) {
                    float t = rise(age, 0.035f, i, 1f / n);
                    // Ember angle steps by 0.9 rad per index, so embers bunch rather than spread
                    // evenly.
                    double a = i * 0.9 + age * 0.06;
                    double drift = Math.sin(age * 0.25f + i) * 0.4 * scale;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * (0.45 * scale + drift),
                            baseY + t * (height + 1.0 * scale), at.z + Math.sin(a) * 0.45 * scale,
                            (0.05f + 0.03f * (1f - t)) * scale, acc, pri, (1f - t) * 0.55f);
                }
            }
            // Two opposed arcs of ±1 rad each leave gaps between them; the spark rides a quarter
            // turn from sweep, in one of those gaps.
            case THERMAL -> {
                // Heat shimmer: two opposed sweeping arcs plus a flickering spark on the seam
                // between them.
                float sweep = age * 0.04f;
                FxGeometry.arc(buffer, cam, at.x, mid, at.z, sweep, -1f, 1f, 0.7f * scale, 0.10f * scale, pri, 0.4f, 10);
                FxGeometry.arc(buffer, cam, at.x, mid, at.z, sweep + (float) Math.PI, -1f, 1f, 0.7f * scale, 0.10f * scale, sec, 0.4f, 10);
                double seam = sweep + Math.PI / 2;
                float fl = 0.5f + 0.5f * Mth.sin(age * 1.1f);
                FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(seam) * 0.7 * scale, mid,
                        at.z + Math.sin(seam) * 0.7 * scale, 0.10f * scale, 0xFFFFFFFF, acc, 0.45f * fl);
            }
            // Tongues start 0.35 * scale up, and their angles swing by up to ±0.5 rad.
            case WILLOWISP -> {
                // A few low swaying flame tongues around the body.
                int n = detail ? 4 : 3;
                for (int i = 0; i < n; i++) {
                    double a = i * (TAU / n) + Mth.sin(age * 0.06f + i) * 0.5;
                    // Flame alpha stays within 0.1..0.7.
                    float fl = 0.4f + 0.3f * Mth.sin(age * 0.7f + i * 2.9f);
                    FxGeometry.flameTongue(buffer, cam, left, up, at.x + Math.cos(a) * 0.45 * scale,
                            baseY + 0.35 * scale, at.z + Math.sin(a) * 0.45 * scale,
                            0.5f * scale, 0.13f * scale, pri, acc, fl, age * 0.4f + i * 1.9f);
                }
            }
            case FORGE -> {
                // Forge cadence: sparks thrown outward that brighten on each periodic strike,
                // and a single hard spark at the core while the strike lasts.
                float strike = pulse(age, 30f);
                int n = detail ? 6 : 4;
                for (int i = 0; i < n; i++) {
                    double a = i * (TAU / n) + age * 0.06;
                    // Sparks fly from radius 0.35 out to 0.95 times scale while climbing 0.3 *
                    // scale, on top of a ±0.2 * scale tilt set by their angle.
                    float t = rise(age, 0.07f, i, 1f / n);
                    double r = (0.35 + t * 0.6) * scale;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r,
                            mid + Math.sin(a) * 0.2 * scale + t * 0.3 * scale, at.z + Math.sin(a) * r,
                            0.05f * scale, acc, pri, (1f - t) * (0.4f + 0.5f * strike));
                }
                // The threshold skips the core spark near the start and end of the strike curve,
                // where it would be nearly invisible.
                if (strike > 0.15f) {
                    FxGeometry.spark(buffer, cam, left, up, at.x, mid, at.z, 0.14f * scale * strike,
                            0xFFFFFFFF, acc, 0.55f * strike);
                }
            }
            case TEMPEST -> {
                // Motes whirling up a narrowing vortex, and at intervals a bolt striking
                // down the body's axis.
                int n = detail ? 6 : 4;
                for (int i = 0; i < n; i++) {
                    float t = rise(age, 0.06f, i, 1f / n);
                    double a = age * 0.16 + i * (TAU / n);
                    double r = (0.8 - t * 0.4) * scale;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r,
                            baseY + t * (height + 0.5 * scale), at.z + Math.sin(a) * r,
                            0.05f * scale, sec, acc, (1f - t) * 0.5f);
                }
                // (int) (age * 0.4) steps every 2.5 units of age, so the bolt shows for one window
                // in three: 2.5 on, 5 off.
                if (((int) (age * 0.4f)) % 3 == 0) {
                    // The bolt runs down the body's axis from 0.5 * scale above the head to just
                    // above the feet. Its seed steps twice per unit of age.
                    FxGeometry.bolt(buffer, cam, left, up, new Vec3(at.x, baseY + height + 0.5 * scale, at.z),
                            new Vec3(at.x, baseY + 0.1, at.z), (long) (age * 2f), 0.045f * scale, acc, 0.6f, 5);
                }
            }
            case FROSTMIST -> {
                // A faint low mist ring plus twinkling crystal stars drifting around the body.
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.28 * scale, at.z, 0.6f * scale, 0.14f * scale, sec, 0.22f, 32);
                int n = detail ? 5 : 3;
                for (int i = 0; i < n; i++) {
                    double a = age * 0.025 + i * (TAU / n);
                    double r = (0.5 + 0.2 * Mth.sin(age * 0.06f + i)) * scale;
                    double y = mid + Mth.sin(age * 0.05f + i * 1.6f) * height * 0.35;
                    // Twinkle clamped at zero, as in the fairy motif.
                    float tw = 0.4f + 0.6f * Mth.sin(age * 0.9f + i * 2.3f);
                    FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.cos(a) * r, y,
                            at.z + Math.sin(a) * r, 0.09f * scale, 0.02f * scale, 4,
                            0xFFFFFFFF, acc, 0.4f * Math.max(0f, tw), age * 0.3f + i);
                }
            }
            case BOG -> {
                // A murky ring near the feet with swelling bubbles rising slowly.
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.22 * scale, at.z, 0.62f * scale, 0.18f * scale, pri, 0.24f, 32);
                int n = detail ? 5 : 3;
                for (int i = 0; i < n; i++) {
                    float t = rise(age, 0.02f, i, 1f / n);
                    double a = i * 0.9 + age * 0.02;
                    float sw = 0.05f + 0.05f * (1f - Math.abs(t * 2f - 1f));
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.4 * scale,
                            baseY + t * (height * 0.7 + 0.4 * scale), at.z + Math.sin(a) * 0.4 * scale,
                            sw * scale, sec, acc, (1f - t) * 0.5f);
                }
            }
            case TIDEPOOL -> {
                // A breathing pool ring at the feet with droplets falling back into it.
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.03, at.z, (0.55f + 0.12f * Mth.sin(age * 0.15f)) * scale, 0.12f * scale, sec, 0.4f, 36);
                // Spacing assumes four droplets, so two droplets cover only half the cycle and
                // half the turn.
                for (int i = 0; i < (detail ? 4 : 2); i++) {
                    // Droplets fall from 0.55 * scale down to the feet.
                    float t = rise(age, 0.05f, i, 1f / 4f);
                    double a = i * (TAU / 4) + age * 0.03;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.6 * scale,
                            baseY + (1f - t) * 0.55 * scale, at.z + Math.sin(a) * 0.6 * scale,
                            0.05f * scale, acc, sec, 0.5f * (1f - t));
                }
            }
            case VERDANT -> {
                // A low grove ring with petals drifting slowly upward.
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.03, at.z, 0.5f * scale, 0.14f * scale, pri, 0.35f, 32);
                int n = detail ? 6 : 4;
                for (int i = 0; i < n; i++) {
                    // Petals rise slowly (0.022), reaching 0.7 * scale above the head.
                    float t = rise(age, 0.022f, i, 1f / n);
                    double a = i * 0.85 + age * 0.03;
                    double drift = Math.sin(age * 0.15f + i) * 0.3 * scale;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * (0.45 * scale + drift),
                            baseY + t * (height + 0.7 * scale), at.z + Math.sin(a) * 0.45 * scale,
                            0.05f * scale, acc, sec, (1f - t) * 0.5f);
                }
            }
            case CRYSTALLINE -> {
                // Six-pointed crystal stars twinkling as they drift around the body.
                int n = detail ? 6 : 4;
                for (int i = 0; i < n; i++) {
                    double a = age * 0.04 + i * (TAU / n);
                    double r = (0.6 + 0.12 * Mth.sin(age * 0.10f + i)) * scale;
                    double y = mid + Mth.sin(age * 0.12f + i * 1.9f) * height * 0.35;
                    float tw = 0.4f + 0.6f * Mth.sin(age * 1.0f + i * 2.4f);
                    FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.cos(a) * r, y,
                            at.z + Math.sin(a) * r, 0.10f * scale, 0.025f * scale, 6,
                            0xFFFFFFFF, acc, 0.45f * Math.max(0f, tw), age * 0.2f + i);
                }
            }
            case MAGNETIC -> {
                // Two flat rune rings turning at different speeds, plus sparks orbiting fast
                // at mid-height.
                for (int r = 0; r < 2; r++) {
                    double y = mid + (r == 0 ? -0.2 : 0.3) * scale;
                    FxGeometry.glyph(buffer, cam, at.x, y, at.z, (0.7f - r * 0.1f) * scale, 12,
                            0.04f * scale, age * (0.03f + r * 0.02f), pri, 0.35f, false);
                }
                // Angles are spaced by fifths, so without detail the three sparks fill only part
                // of the turn.
                for (int i = 0; i < (detail ? 5 : 3); i++) {
                    double a = age * 0.14 + i * (TAU / 5);
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.75 * scale, mid,
                            at.z + Math.sin(a) * 0.75 * scale, 0.05f * scale, acc, sec, 0.5f);
                }
            }
            case VENOM -> {
                // A low toxic ring with swelling bubbles rising through the body.
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.25 * scale, at.z, 0.6f * scale, 0.16f * scale, pri, 0.26f, 32);
                int n = detail ? 6 : 4;
                for (int i = 0; i < n; i++) {
                    float t = rise(age, 0.025f, i, 1f / n);
                    double a = i * 0.8 + age * 0.02;
                    // The bubble swell peaks halfway up, the same triangle shape as the poison
                    // motif.
                    float sw = 0.05f + 0.05f * (1f - Math.abs(t * 2f - 1f));
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.4 * scale,
                            baseY + t * (height + 0.5 * scale), at.z + Math.sin(a) * 0.4 * scale,
                            sw * scale, sec, acc, (1f - t) * 0.55f);
                }
            }
            case HAUNT -> {
                // A faint spectral ring plus a few phantom motes bobbing around the body.
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.03, at.z, 0.55f * scale, 0.10f * scale, pri, 0.28f, 32);
                // Spacing by thirds, so two motes sit a third of a turn apart.
                for (int i = 0; i < (detail ? 3 : 2); i++) {
                    double a = age * 0.02 + i * (TAU / 3);
                    double r = (0.6 + 0.15 * Mth.sin(age * 0.08f + i)) * scale;
                    double y = mid + Mth.sin(age * 0.10f + i * 2.1f) * height * 0.4;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r, y,
                            at.z + Math.sin(a) * r, 0.10f * scale, sec, pri, 0.4f);
                }
            }
            case PRIMAL -> {
                // An upward light spiral around the body, crowned by one pulsing star.
                FxGeometry.spiral(buffer, cam, at.x, baseY + 0.1, at.z, 0.6f * scale,
                        height + 0.5f * scale, 2.4f, age * 0.1f, 0.08f * scale, acc, 0.4f, 40, 1f);
                float pu = 0.5f + 0.5f * Mth.sin(age * 0.5f);
                // The star is placed at the spiral's top; the y value is cast to float for this
                // call.
                FxGeometry.starBurst(buffer, cam, left, up, at.x, (float) (baseY + height + 0.5 * scale), at.z,
                        0.16f * scale, 0.04f * scale, 6, 0xFFFFFFFF, acc, 0.5f * pu, age * 0.2f);
            }
            case TWILIGHT -> {
                // Dusk motes sinking from above while small stars rise on the opposite turn.
                for (int i = 0; i < (detail ? 3 : 2); i++) {
                    float t = rise(age, 0.02f, i, 1f / 3f);
                    double a = i * (TAU / 3) + age * 0.02;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.5 * scale,
                            baseY + (1f - t) * height * 0.8, at.z + Math.sin(a) * 0.5 * scale,
                            0.07f * scale, pri, pri, 0.4f - t * 0.2f);
                }
                for (int i = 0; i < (detail ? 4 : 2); i++) {
                    float t = rise(age, 0.03f, i, 1f / 4f);
                    // A negative angular rate turns the rising stars against the sinking motes.
                    double a = -age * 0.03 + i * (TAU / 4);
                    FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.cos(a) * 0.6 * scale,
                            baseY + 0.3 * scale + t * height, at.z + Math.sin(a) * 0.6 * scale,
                            0.08f * scale, 0.02f * scale, 5, sec, 0xFFFFFFFF, (1f - t) * 0.45f,
                            age + i);
                }
            }
            case PSIONIC -> {
                // A slow rune at the heart plus small star motes bobbing around it.
                FxGeometry.glyph(buffer, cam, at.x, mid, at.z, 0.6f * scale, 3, 0.04f * scale, age * 0.05f, pri, 0.3f, false);
                // Fifth spacing; without detail only three of the five slots are filled.
                for (int i = 0; i < (detail ? 5 : 3); i++) {
                    double a = age * 0.03 + i * (TAU / 5);
                    double y = mid + Mth.sin(age * 0.10f + i * 1.7f) * height * 0.4;
                    FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.cos(a) * 0.65 * scale,
                            y, at.z + Math.sin(a) * 0.65 * scale, 0.08f * scale, 0.02f * scale, 4, acc, 0xFFFFFFFF, 0.4f, age * 0.2f + i);
                }
            }
            case TECTONIC -> {
                // A ground ring that periodically jolts outward, with dust rising around it.
                float q = pulse(age, 38f);
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.04, at.z,
                        (0.55f + q * 0.6f) * scale, 0.12f * scale, pri, 0.3f + 0.25f * q, 36);
                for (int i = 0; i < (detail ? 5 : 3); i++) {
                    float t = rise(age, 0.02f, i, 1f / 5f);
                    double a = i * 1.1 + age * 0.02;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.55 * scale,
                            baseY + t * (height * 0.6 + 0.3 * scale), at.z + Math.sin(a) * 0.55 * scale,
                            0.05f * scale, acc, sec, (1f - t) * 0.4f);
                }
            }
            case SWARM -> {
                // A pulsing waist ring with specks spiralling inward, brightening as they close.
                float pu = 0.5f + 0.5f * Mth.sin(age * 0.4f);
                FxGeometry.ring(buffer, cam, at.x, mid, at.z, 0.55f * scale, 0.08f * scale, pri, 0.3f * pu, 32);
                for (int i = 0; i < (detail ? 5 : 3); i++) {
                    // Specks close in from 0.95 to 0.2 times scale, and their alpha grows with t,
                    // the reverse of the fading risers.
                    float t = rise(age, 0.06f, i, 1f / 5f);
                    double a = i * (TAU / 5) + age * 0.05;
                    double r = (0.95 - t * 0.75) * scale;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r,
                            mid + Math.sin(age * 0.3f + i) * 0.15 * scale, at.z + Math.sin(a) * r,
                            0.045f * scale, acc, pri, t * 0.55f);
                }
            }
            case GALE -> {
                // Motes swept up a twisting, narrowing gust around the body.
                int n = detail ? 6 : 4;
                for (int i = 0; i < n; i++) {
                    float t = rise(age, 0.06f, i, 1f / n);
                    // The t * 3.0 term twists each mote about half a turn further as it climbs.
                    double a = age * 0.10 + i * (TAU / n) + t * 3.0;
                    double r = (0.7 - t * 0.3) * scale;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * r,
                            baseY + t * (height + 0.6 * scale), at.z + Math.sin(a) * r,
                            0.045f * scale, sec, acc, (1f - t) * 0.5f);
                }
            }
            case AEGIS -> {
                // A ground ring that periodically pulses outward, plus a steady waist ring.
                float im = pulse(age, 30f);
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.06, at.z,
                        (0.5f + im * 1.2f) * scale, 0.14f * scale, acc, 0.28f + 0.35f * im, 40);
                FxGeometry.ring(buffer, cam, at.x, mid, at.z, 0.7f * scale, 0.06f * scale, pri, 0.3f, 36);
            }
            case RADIANT -> {
                // A halo ring near the top of the body plus twinkling stars bobbing around it.
                FxGeometry.ring(buffer, cam, at.x, baseY + height * 0.9, at.z, 0.5f * scale, 0.06f * scale, acc, 0.4f, 32);
                for (int i = 0; i < (detail ? 6 : 4); i++) {
                    // Sixth spacing; without detail four stars fill two thirds of the turn.
                    double a = age * 0.04 + i * (TAU / 6);
                    double r = (0.65 + 0.12 * Mth.sin(age * 0.10f + i)) * scale;
                    double y = baseY + 0.3 * scale + (Mth.sin(age * 0.13f + i * 1.9f) * 0.5f + 0.5f) * height;
                    // Twinkle clamped at zero for part of each cycle.
                    float tw = 0.4f + 0.6f * Mth.sin(age * 1.1f + i * 2.7f);
                    FxGeometry.starBurst(buffer, cam, left, up, at.x + Math.cos(a) * r, y,
                            at.z + Math.sin(a) * r, 0.09f * scale, 0.025f * scale, 5, 0xFFFFFFFF, acc,
                            0.5f * Math.max(0f, tw), age * 0.3f + i);
                }
            }
            default -> {
                // Any other archetype: a quiet breathing ring with soft rising motes.
                float pu = 0.5f + 0.5f * Mth.sin(age * 0.15f);
                // The ring breathes only between 0.5 and 0.58 times scale.
                FxGeometry.ring(buffer, cam, at.x, baseY + 0.04, at.z, (0.5f + 0.08f * pu) * scale,
                        0.12f * scale, pri, 0.4f, 36);
                for (int i = 0; i < (detail ? 5 : 3); i++) {
                    // Fifth spacing for both counts, so three motes cover only part of the cycle.
                    float t = rise(age, 0.025f, i, 1f / 5f);
                    double a = i * 1.1 + age * 0.04;
                    FxGeometry.spark(buffer, cam, left, up, at.x + Math.cos(a) * 0.45 * scale,
                            baseY + t * (height + 0.7 * scale), at.z + Math.sin(a) * 0.45 * scale,
                            0.06f * scale, acc, pri, (1f - t) * 0.5f);
                }
            }
        }
    }
}
