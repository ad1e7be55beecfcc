/*
 * Drives a pink mist effect: per-tick sound and particle acts, plus translucent geometry drawn
 * each frame. The constructor scales the phase beats to the effect's duration and seeds 48 haze
 * nuclei in a unit disc. On its first tick, onTick anchors the mark and radius. After that, each
 * tick eases them toward whatever TerrainFieldFx.standingField reports and runs one of three acts
 * chosen by age. Ticks and rendering read the same mark, fieldRadius and phase curves (thickness,
 * fall, level, bank), so particles and geometry share one height profile. Both render passes draw
 * nothing until the first tick has set the mark.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Misty Terrain</b>: a pink mist field spreads around the caster, thickens, sinks and settles
 * into a level misty surface over the field.
 * <ul>
 *   <li><b>Mark</b> — the mist is anchored to a mark that eases toward the standing terrain field
 *       each tick; the field's radius sets the mist radius.</li>
 *   <li><b>Thicken (0–16)</b> — haze nuclei grow in over the field, pink puffs rise at scattered
 *       points, with dripstone drips and bubble pops.</li>
 *   <li><b>Gather (16–32)</b> — deep mist puffs sink while pale motes hang at the bank height;
 *       bubble pop and amethyst place on entry.</li>
 *   <li><b>Level (32–44)</b> — the mist levels into a surface with expanding ripples, drifting
 *       sparkles and a pink floor ring.</li>
 * </ul>
 * The phase beats are nominal tick counts scaled to the effect's duration.
 */
final class MistyTerrainFx extends AbstractSelfFx {

    /**
     * Colours are opaque ARGB; every draw and spawn passes its own alpha separately.
     */
    private static final int MIST_PALE = 0xFFFFF0F6;
    private static final int MIST_PINK = 0xFFFFC9DE;
    private static final int MIST_DEEP = 0xFFE59ABE;
    private static final int LILAC = 0xFFD9B8F0;

    /**
     * Beats are authored against a 44-tick run and rescaled by beat(); with a 22-tick duration,
     * THICKEN_END_N 16 becomes round(16*22/44) = 8.
     */
    private static final int NOMINAL_TICKS = 44;
    private static final int THICKEN_END_N = 16;
    private static final int GATHER_END_N = 32;
    private static final int MOVE_END_N = 44;
    /**
     * Bounds for the starting radius size()*3.6, so size 3 gives 10.8 and size 1 is raised to 7.
     */
    private static final double FIELD_MIN_RADIUS = 7.0;
    private static final double FIELD_MAX_RADIUS = 18.0;
    private static final double LIFT = 0.03;
    /**
     * Fraction of the remaining gap closed per tick, so mark and radius approach the field
     * geometrically.
     */
    private static final double FIELD_EASE = 0.18;
    /**
     * Bank heights are fractions of fieldRadius; the three bank weights sum to 1, so the bank
     * never exceeds 0.30 of the radius.
     */
    private static final float BANK_HEIGHT = 0.30f;
    private static final float MIN_CAP = 0.015f;
    private static final int CAP_RINGS = 4;
    private static final int CAP_SIDES = 40;
    private static final int NUCLEI = 48;
    /**
     * Each nucleus starts at 0.1 to 0.4 of fieldRadius above the mark.
     */
    private static final double CEILING = 0.30;
    private static final float NUCLEUS_GROW_TICKS = 7f;
    private static final int NUCLEUS_RINGS = 2;
    private static final int NUCLEUS_SIDES = 7;
    /**
     * Sines of the belt's lower and upper latitudes, converted with asin in renderDark.
     */
    private static final double HAZE_LOW = 0.10;
    private static final double HAZE_HIGH = 0.48;
    private static final int HAZE_SIDES = 28;
    private static final int RIPPLES = 3;
    private static final int SPARKLES = 18;

    /**
     * Scaled beats; each later beat sits at least 6 ticks past the one before, so the divisions in
     * fall and level never hit zero.
     */
    private final int thickenEnd;
    private final int gatherEnd;
    private final int moveEnd;
    /**
     * Per-nucleus data, one slot per nucleus; nx and nz lie in the unit disc and are multiplied by
     * fieldRadius wherever they are used.
     */
    private final double[] nx = new double[NUCLEI];
    private final double[] nz = new double[NUCLEI];
    private final double[] high = new double[NUCLEI];
    private final float[] born = new float[NUCLEI];
    private final float[] swell = new float[NUCLEI];
    private final float[] phase = new float[NUCLEI];

    /**
     * Null until the first tick; mark() falls back to the lifted feet position until then.
     */
    private Vec3 mark;
    private double fieldRadius;

    MistyTerrainFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // With duration 4, thickenEnd = max(2, round(1.45)) = 2, gatherEnd = max(8, 3) = 8,
        // moveEnd = max(14, 4) = 14.
        thickenEnd = beat(THICKEN_END_N);
        gatherEnd = Math.max(thickenEnd + 6, beat(GATHER_END_N));
        moveEnd = Math.max(gatherEnd + 6, beat(MOVE_END_N));
        // Must run after the beats are set, because birth ticks are drawn up to thickenEnd.
        condense();
    }

    private int beat(int phaseTicks) {
        // Never below 2, so thickenEnd keeps born in a non-empty range.
        return Math.max(2, Math.round(phaseTicks * duration / (float) NOMINAL_TICKS));
    }

    private void condense() {
        for (int i = 0; i < NUCLEI; i++) {
            // The square root spreads points evenly by area rather than bunching them at the
            // centre.
            double r = Math.sqrt(rnd.nextDouble());
            double a = rnd.nextDouble() * Math.PI * 2;
            nx[i] = Math.cos(a) * r;
            nz[i] = Math.sin(a) * r;
            high[i] = 0.1 + rnd.nextDouble() * CEILING;
            // Birth ticks fall in [1, thickenEnd), so every nucleus starts growing during the
            // thicken act.
            born[i] = 1f + rnd.nextFloat() * (thickenEnd - 1f);
            swell[i] = rnd.nextFloat();
            phase[i] = rnd.nextFloat() * (float) Math.PI * 2f;
        }
    }

    private float nucleusGirth(int i) {
        // Girth ranges from 0.28 to 0.63 times size().
        return (float) (size() * (0.28 + swell[i] * 0.35));
    }

    private Vec3 mark() {
        return mark == null ? feet().add(0, LIFT, 0) : mark;
    }

    /** Ease the mark and radius toward the standing terrain field under it. */
    private void followField() {
        double[] real = new double[4];
        // The array receives x, y, z and radius; when no field is reported, mark and radius stay
        // as they are.
        if (!TerrainFieldFx.standingField(mark(), real)) return;
        Vec3 want = new Vec3(real[0], real[1] + LIFT, real[2]);
        mark = mark().add(want.subtract(mark()).scale(FIELD_EASE));
        fieldRadius += (real[3] - fieldRadius) * FIELD_EASE;
    }

    private float thickness(float t) {
        return Math.min(1f, Math.max(0f, t / thickenEnd));
    }

    private float fall(float t) {
        if (t <= thickenEnd) return 0f;
        float k = Math.min(1f, (t - thickenEnd) / (gatherEnd - thickenEnd));
        // Ease-out curve: halfway through the gather, k = 0.5 gives 0.75.
        return k * (2f - k);
    }

    private float level(float t) {
        if (t <= gatherEnd) return 0f;
        return Math.min(1f, (t - gatherEnd) / (moveEnd - gatherEnd));
    }

    private float bank(float t) {
        // At t = 0 this yields the 0.015 floor; at gatherEnd thickness and fall are 1, giving
        // 0.30*0.85 = 0.255.
        return Math.max(MIN_CAP, BANK_HEIGHT * (0.15f * thickness(t) + 0.7f * fall(t) + 0.15f * level(t)));
    }

    private Vec3 nucleusAt(int i, float t) {
        double y0 = high[i] * fieldRadius;
        // Resting height is 0.2 to 0.65 of the bank, picked by the nucleus's phase, so sunk nuclei
        // stay layered.
        double y1 = bank(t) * fieldRadius * (0.2 + 0.45 * (phase[i] / (Math.PI * 2)));
        double drift = Math.sin(t * 0.03 + phase[i]) * 0.08;
        // Linear blend from the start height to the resting height as fall goes from 0 to 1.
        double y = y0 + (y1 - y0) * fall(t);
        return mark().add(nx[i] * fieldRadius + drift, y, nz[i] * fieldRadius + drift * 0.6);
    }

    @Override
    protected void onTick() {
        // Setup runs once, on the first tick only, before followField reads the mark.
        if (age == 1) {
            mark = feet().add(0, LIFT, 0);
            // The radius is only seeded here; followField then eases it toward the reported field.
            fieldRadius = Math.max(FIELD_MIN_RADIUS, Math.min(FIELD_MAX_RADIUS, size() * 3.6));
            channelSelf(gatherEnd);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.55f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.30f, 1.7f);
        }
        followField();
        // Acts are exclusive: age up to thickenEnd thickens, up to gatherEnd gathers, and
        // everything later levels.
        if (age <= thickenEnd) thickenAct();
        else if (age <= gatherEnd) gatherAct();
        else levelAct();
    }

    /** Thicken: pink puffs rise over the field while drips and bubble pops sound from the ground. */
    private void thickenAct() {
        // The argument ramps from 0.2 to 0.5 across the thicken act.
        cupSelf(0.2f + 0.3f * ((float) age / thickenEnd));
        // Drips sound every third tick, pops every sixth, and puffs spawn every second tick.
        if (age % 3 == 0) {
            sound(scatterPoint(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.2f,
                    1.2f + rnd.nextFloat() * 0.6f);
        }
        if (age % 6 == 0) {
            sound(scatterPoint(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.16f,
                    1.35f + rnd.nextFloat() * 0.5f);
        }
        if (age % 2 == 0) {
            puff(scatterPoint(), jitter(0.006), 26 + rnd.nextInt(10), 0.34f, 0.01f, MIST_PINK, 0.10f);
        }
    }

    /** Gather: deep mist puffs sink while pale motes hang at the bank height. */
    private void gatherAct() {
        // Entry sounds play only on the first gather tick.
        if (age == thickenEnd + 1) {
            sound(center(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.55f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.3f, 0.7f);
        }
        if (age % 4 == 0) {
            sound(scatterPoint(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.18f, 0.85f + rnd.nextFloat() * 0.4f);
        }
        // Each gather tick spawns two sinking puffs, each paired with a mote at 0.6 of the current
        // bank height above the same point.
        for (int i = 0; i < 2; i++) {
            Vec3 at = scatterPoint();
            Vec3 inward = new Vec3(0, -0.018, 0);
            puff(at, inward, 22 + rnd.nextInt(10), 0.40f, 0.014f, MIST_DEEP, 0.13f);
            mote(new Vec3(at.x, mark().y + bank(age) * fieldRadius * 0.6, at.z), jitter(0.008),
                    18 + rnd.nextInt(8), 0.045f, MIST_PALE, LILAC, 0.0006f, 0.97f - 0.01f);
        }
    }

    /** Level: the mist settles over the field, pale motes drifting within the bank. */
    private void levelAct() {
        // Sway and entry sounds fire only on the first level tick.
        if (age == gatherEnd + 1) {
            swaySelf(2, 22f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 1.15f);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 1.75f);
        }
        if (age % 7 == 0) {
            sound(scatterPoint(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.14f,
                    1.45f + rnd.nextFloat() * 0.4f);
        }
        if (age % 3 == 0) {
            Vec3 at = scatterPoint();
            // Motes sit between 0.3 and 0.8 of the bank height.
            mote(new Vec3(at.x, mark().y + bank(age) * fieldRadius * (0.3 + rnd.nextDouble() * 0.5), at.z),
                    jitter(0.006), 24, 0.040f, MIST_PALE, MIST_PINK, 0.0004f, 0.97f);
        }
    }

    private Vec3 scatterPoint() {
        // Uniform over the disc, with height from 0.15 up to 0.15 + 0.3*fieldRadius above the
        // mark.
        double r = fieldRadius * Math.sqrt(rnd.nextDouble());
        double a = rnd.nextDouble() * Math.PI * 2;
        return mark().add(Math.cos(a) * r, 0.15 + rnd.nextDouble() * 0.3 * fieldRadius,
                Math.sin(a) * r);
    }

    // ---- render ------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the first tick has anchored the mark.
        if (mark == null) return;
        drawNuclei(buffer, cam, t);
        drawSurface(buffer, cam, t);
    }

    /** Haze nuclei over the field, growing in, sinking with the fall and breathing slowly. */
    private void drawNuclei(VertexConsumer buffer, Vec3 cam, float t) {
        float sunk = fall(t);
        for (int i = 0; i < NUCLEI; i++) {
            // Growth runs from 0 to 1 over 7 ticks after the nucleus's birth tick; barely started
            // nuclei are skipped.
            float g = Math.min(1f, (t - born[i]) / NUCLEUS_GROW_TICKS);
            if (g <= 0.02f) continue;
            Vec3 at = nucleusAt(i, t);
            // Horizontal distance from the mark; edge() thins nuclei across the outer fifth of the
            // field.
            double d = Math.sqrt(nx[i] * nx[i] + nz[i] * nz[i]) * fieldRadius;
            float rim = edge(d, fieldRadius);
            if (rim <= 0.02f) continue;
            float breathe = 1f + 0.1f * (float) Math.sin(t * 0.06 + phase[i]);
            // As the mist sinks, nuclei widen up to 1.5 times their girth while alpha drops from
            // 0.32 to 0.14.
            float r = nucleusGirth(i) * g * breathe * (1f + sunk * 0.5f);
            float a = (0.32f - 0.18f * sunk) * g * rim * fade;
            if (a <= 0.005f) continue;
            // Raises the sphere so its bottom never dips below the mark.
            if (at.y - r < mark().y) at = new Vec3(at.x, mark().y + r, at.z);
            FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r,
                    -1.57f, 1.57f, NUCLEUS_RINGS, NUCLEUS_SIDES, LILAC, MIST_PALE, a, a * 0.3f);
        }
    }

    /** The level act's misty surface, with its expanding ripples and drift flecks. */
    private void drawSurface(VertexConsumer buffer, Vec3 cam, float t) {
        float k = level(t);
        if (k <= 0.01f) return;
        float a = k * fade;
        Vec3 at = mark();
        double top = at.y + bank(t) * fieldRadius;
        for (int i = 0; i < RIPPLES; i++) {
            // Three ripples, offset by a third, each sweep the radius every 20 ticks; 10 ticks
            // into the level act p is 0.5, 0.833 and 0.167.
            float p = ((t - gatherEnd) * 0.05f + i / (float) RIPPLES) % 1f;
            float r = (float) (fieldRadius * p);
            if (r < 0.4f) continue;
            // Ripples fade in at the centre and fade out at the rim.
            float soft = (float) Math.sin(p * Math.PI);
            FxGeometry.ring(buffer, cam, at.x, at.y + 0.02, at.z, r, 0.16f, MIST_PALE, 0.20f * a * soft, 44);
        }
        for (int i = 0; i < SPARKLES; i++) {
            // Because 7 and 48 share no factor, the 18 indices 0, 7, 14, ... mod 48 are all
            // distinct nuclei.
            int n = (i * 7) % NUCLEI;
            double dx = nx[n] * fieldRadius;
            double dz = nz[n] * fieldRadius;
            float rim = edge(Math.sqrt(dx * dx + dz * dz), fieldRadius);
            if (rim <= 0.02f) continue;
            // Sparkles bob between 0.20 and 0.64 above the mark, capped at the bank top.
            double bob = Math.sin(t * 0.022 + phase[n]) * 0.22 + 0.42;
            FxGeometry.sphereBand(buffer, cam, new Vec3(at.x + dx, Math.min(top, at.y + bob), at.z + dz),
                    new Vec3(0, 1, 0), 0.055f + 0.03f * swell[n], -1.57f, 1.57f, 1, 6,
                    MIST_PALE, MIST_PALE, 0.55f * a * rim, 0.20f * a * rim);
        }
        FxGeometry.ring(buffer, cam, at.x, at.y + 0.008, at.z, (float) fieldRadius, 0.18f, MIST_PINK, 0.22f * a, 52);
    }

    /**
     * Returns 1 inside 80% of the radius, then falls linearly to 0; with radius 10, distance 9
     * gives 0.5.
     */
    private static float edge(double distance, double radius) {
        if (distance >= radius) return 0f;
        double inner = radius * 0.8;
        if (distance <= inner) return 1f;
        return (float) (1 - (distance - inner) / (radius - inner));
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (mark == null) return;
        Vec3 at = mark();
        float thick = thickness(t);
        float drained = fall(t);

        // A dark belt around the mist's reach while it is still live cloud, fading as it falls.
        float belt = thick * (1f - drained) * fade;
        if (belt > 0.01f) {
            // asin turns the sine bounds into band latitudes.
            FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0), (float) fieldRadius,
                    (float) Math.asin(HAZE_LOW), (float) Math.asin(HAZE_HIGH), 2, HAZE_SIDES,
                    MIST_PINK, MIST_PALE, 0.14f * belt, 0.06f * belt);
        }

        float h = bank(t);
        // Once the cloud has fallen, whichever of fall and level is larger keeps the body at full
        // weight.
        float body = (0.3f * thick + 0.7f * Math.max(drained, level(t))) * fade;
        if (body <= 0.01f) return;
        // The deep alpha drops from 0.28 to 0.16 as the surface levels.
        float deep = 0.28f - 0.12f * level(t);
        cap(fog, cam, at, fieldRadius, h, CAP_RINGS, CAP_SIDES, MIST_DEEP, MIST_PINK,
                deep * body, 0.08f * body);
        // A second, narrower and taller cap layered inside the first.
        cap(fog, cam, at, fieldRadius * 0.72, h * 1.15f, 3, 28, MIST_DEEP, MIST_PALE,
                deep * 0.65f * body, 0.06f * body);
    }

    private static void cap(VertexConsumer fog, Vec3 cam, Vec3 at, double radius, float height, int rings,
                            int sides, int low, int high, float alphaLow, float alphaHigh) {
        // The cap is the top of a sphere whose rim meets the mark's plane at foot; with radius 10
        // and height 0.3, foot is about 7.14, top is 3 and sphere = (51 + 9)/6 = 10.
        double foot = radius * Math.sqrt(0.51f);
        // The floor keeps the division by top finite.
        double top = Math.max(0.001, height * radius);
        double sphere = (foot * foot + top * top) / (2 * top);
        // Rim latitude, where sphere*cos equals foot; min guards against rounding above 1. The
        // centre is lowered by sphere - top so the crown sits exactly top above the mark.
        float latFrom = (float) Math.acos(Math.min(1.0, foot / sphere));
        FxGeometry.sphereBand(fog, cam, new Vec3(at.x, at.y - (sphere - top), at.z), new Vec3(0, 1, 0),
                (float) sphere, latFrom, (float) (Math.PI / 2), rings, sides, low, high, alphaLow, alphaHigh);
    }
}
