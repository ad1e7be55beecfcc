package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sleep status effect: a dark pocket rises out of the ground around the body, hugging its measured silhouette.
 *
 * <p>Each sector of the pocket is sized from the body's {@code BodyVolume.Shape} along a horizontal ray, so the pocket
 * follows the actual outline. The pocket rises, breathes softly while resting, stirs and bulges, then drains away. Small
 * Z marks drift up from above the body's top, and pale motes rise off the rim.
 *
 * <p>The dark layer draws a ground shadow, the flank walls, a dome surface and short cords; the core layer draws glowing
 * seams along the rim and the Z marks.
 */
final class SleepStatusFx extends AbstractSelfFx {

    // Night palette: a deep violet body, a darker base, a muted blue gleam and a pale lavender highlight.
    private static final int MIRE = 0xFF241C3E;
    private static final int MIRE_DEEP = 0xFF0E0A1C;
    private static final int GLEAM = 0xFF5A78A8;
    private static final int PALE = 0xFFB9AEDC;

    // The nominal timeline is authored against this reference length and scaled to `duration`.
    private static final int NOMINAL = 30;
    private static final int GIVE_END = 9;     // the pocket rises until here
    private static final int LEVEL_END = 21;   // it rests at its level until here, breathing softly
    private static final int STIR_END = 26;    // it stirs until here
    private static final double LEVEL_TOP = 0.52;       // rest level as a fraction of the rise
    private static final double LEVEL_DEEP = 0.6;       // level reached by the end of the stir

    // Rise curve split and first-stage height, crest bulge, dome proportions and stir curve shape.
    private static final double HEAVE_SPLIT = 0.45;
    private static final double HEAVE_FIRST = 0.62, CREST = 0.10;
    private static final double DOME_MID = 0.80, DOME_RIM = 0.45, DOME_SHOULDER = 0.5;
    private static final double STIR_PEAK = 0.55, STIR_DROP = 0.25;
    // Fraction of the level-to-stir span at which the collapse beat lands.
    private static final double COLLAPSE_AT = 0.7000000000000001;

    private static final double BREATH_SWELL = 0.018;   // breath amplitude as a fraction of the rise
    private static final double BREATH_RATE = 0.22;
    private static final double BREATH_HUB_RATE = 0.30;

    // Sectors sampled around the body. Each stores the body's horizontal extent along that ray, clamped relative to the
    // bounding box footprint and capped by the body's girth.
    private static final int SECTORS = 16;
    private static final int TUBE_SIDES = 3;   // sides of the glowing seam tubes
    private static final int CLING_SIDES = 5;   // sides of the cords
    private static final double RIM_MIN = 0.45, RIM_MAX = 1.80;
    private static final double CLEARANCE = 0.22;   // the rim stands off the body by twice this fraction of the girth
    private static final double RIM_FLOOR = 0.30;
    private static final double RIM_CAP = 2.2;
    // The base ring flares wider than the rim; each sector gets a fixed random lobe for an irregular outline.
    private static final double BASE_SPREAD = 1.42;
    private static final double LOBE = 0.14;

    // Short cords reaching up from the lip at a few evenly spaced sectors.
    private static final int CLINGS = 4;
    private static final double CLING_REACH = 0.16;
    private static final double CLING_LIFT = 0.22;
    private static final double CLING_SAG = 1.07;
    private static final float CLING_WIDTH = 0.085f;

    // Z marks drifting up from above the body's top.
    private static final int ZEES = 3;
    private static final int ZEE_FIRST = 10, ZEE_GAP = 7;
    private static final int ZEE_LIFE = 18;
    private static final double ZEE_SIZE = 0.19, ZEE_RISE = 0.8, ZEE_CLEAR = 0.08, ZEE_DRIFT = 0.16, ZEE_WOBBLE = 0.62, ZEE_WOBBLE_RATE = 0.11;
    private static final float ZEE_WIDTH = 0.115f;
    private static final int ZEE_SIDES = 3;
    private static final float ZEE_ALPHA = 0.46f;

    // Glowing seams along the lip, brightened by the stir.
    private static final float LINE_WIDTH = 0.022f, LINE_ALPHA = 0.20f, LINE_STIR = 0.12f;

    // Dark layer alphas: flank walls and cords, dome surface, ground shadow.
    private static final float MIRE_ALPHA = 0.62f;
    private static final float SURFACE_ALPHA = 0.50f;
    private static final float SHADOW_ALPHA = 0.34f;

    private static final float RISE_TICKS = 3f;
    private static final float TRAUMA = 0.05f;
    private static final double TRAUMA_RANGE = 12.0;
    private static final float FOLD_POWER = 0.9f, HANG_POWER = 0.8f;
    private static final int MOTE_PERIOD = 3, MOTES_PER_BEAT = 2;

    // Phase ticks, scaled from the reference timeline to `duration`.
    private final int giveEnd, levelEnd, stirEnd, collapseTick, drainStart, drainSpan;
    // Fixed per-sector rim lobe so the rim has an irregular outline.
    private final double[] lobe = new double[SECTORS];
    // Cached per-sector body extent along its horizontal ray, refreshed once per tick; -1 until measured.
    private final double[] hideR = new double[SECTORS];
    private int measuredTick = Integer.MIN_VALUE;
    // Top of the body, raised to the tracked rig top when that is higher.
    private double crownY;
    // Sectors the cords rise from: evenly spaced from a random offset.
    private final int[] clingAt = new int[CLINGS];

    SleepStatusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Each phase end is pushed past the previous one, so the later divisions by (giveEnd),
        // (stirEnd - levelEnd) and (levelEnd - giveEnd) never see zero.
        int g = Math.max(3, beat(GIVE_END));
        int l = Math.max(g + 4, beat(LEVEL_END));
        int s = Math.max(l + 3, beat(STIR_END));
        // Clamp the stir end so at least two ticks remain for the drain, but keep it one tick past
        // the rest end. With duration 10, the nominal stir end of 9 is pulled back to 8.
        if (s > duration - 2) s = Math.max(l + 1, duration - 2);
        this.giveEnd = g;
        this.levelEnd = l;
        this.stirEnd = s;
        // The collapse lands 70% into the stir span, at least one tick after the rest ends and
        // never after the stir ends. With levelEnd 21 and stirEnd 26, the collapse lands at 21 +
        // round(3.5) = 25.
        this.collapseTick = Math.min(s, l + Math.max(1, (int) Math.round((s - l) * COLLAPSE_AT)));
        this.drainStart = s;
        // The drain runs from the stir end to the end of the duration and is never shorter than 2
        // ticks, so presence() never divides by zero.
        this.drainSpan = Math.max(2, duration - s);

        this.crownY = body().maxY;
        for (int i = 0; i < SECTORS; i++) {
            lobe[i] = 1.0 + (rnd.nextDouble() - 0.5) * 2.0 * LOBE;
            // The -1 is overwritten by measure(), which runs before any render reads the array.
            hideR[i] = -1; // unmeasured until the first measure
        }
        // With 16 sectors and 4 cords the step is 4, so the cords sit a quarter turn apart
        // starting from the random offset.
        int step = SECTORS / CLINGS;
        int offset = rnd.nextInt(SECTORS);
        for (int i = 0; i < CLINGS; i++) clingAt[i] = (offset + i * step) % SECTORS;
    }

    // Scale a nominal tick to this effect's duration.
    private int beat(int nominalTick) { return Math.max(2, Math.round(duration * (nominalTick / (float) NOMINAL))); }

    private double span() { return Math.max(0.6, this.size()); }
    private double girth() { AABB b = body(); return Math.max(0.30, Math.min(b.getXsize(), b.getZsize()) * 0.5); }
    private double rise() { return Math.max(0.8, crownY - body().minY); }

    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    // Smoothstep.
    private static double ease(double k) { double c = clamp01(k); return c * c * (3.0 - 2.0 * c); }

    // Two-stage rise: a quick eased climb to HEAVE_FIRST, then an eased tail to 1.0.
    private static double heave(double k) {
        if (k < HEAVE_SPLIT) return HEAVE_FIRST * ease(k / HEAVE_SPLIT);
        // Both stages are continuous at the split, where the first ends at HEAVE_FIRST and the
        // second starts there. The curve reaches 1.0 at k = 1.
        return HEAVE_FIRST + (1.0 - HEAVE_FIRST) * ease((k - HEAVE_SPLIT) / (1.0 - HEAVE_SPLIT));
    }

    // Surface height as a fraction of the rise: climbs to LEVEL_TOP, breathes while resting, then eases up to LEVEL_DEEP
    // while stirring.
    private double level(float t) {
        // At giveEnd this returns exactly LEVEL_TOP, and breath() is zero there, so the climb
        // joins the rest with no jump.
        if (t <= giveEnd) return LEVEL_TOP * heave(t / (double) giveEnd);
        if (t <= levelEnd) return LEVEL_TOP + breath(t, BREATH_RATE);
        // The stir eases from LEVEL_TOP to LEVEL_DEEP and holds LEVEL_DEEP after the stir, through
        // the drain.
        double s = clamp01((t - levelEnd) / (double) (stirEnd - levelEnd));
        return LEVEL_TOP + (LEVEL_DEEP - LEVEL_TOP) * ease(s);
    }

    // Resting breath, tapering out across the rest phase; zero outside it.
    private double breath(double t, double rate) {
        if (t <= giveEnd || t > levelEnd) return 0;
        // The taper falls from 1 at the start of the rest to 0 at its end, so the breath dies out
        // before the stir begins.
        double taper = 1.0 - clamp01((t - giveEnd) / Math.max(1, levelEnd - giveEnd));
        return BREATH_SWELL * Math.sin((t - giveEnd) * rate) * taper;
    }

    // Stir amount: 0 -> 1 at STIR_PEAK -> back to 0 over STIR_DROP; zero outside the stir phase.
    private double stir(float t) {
        if (t <= levelEnd || t > stirEnd) return 0;
        double s = clamp01((t - levelEnd) / (double) (stirEnd - levelEnd));
        if (s <= STIR_PEAK) return ease(s / STIR_PEAK);
        // The stir falls back to 0 at s = STIR_PEAK + STIR_DROP, which is 0.80. It stays at 0 for
        // the rest of the phase because ease() clamps.
        return 1.0 - ease((s - STIR_PEAK) / STIR_DROP);
    }

    // World y of the pocket's surface at a tick.
    private double surfaceY(float t) { return body().minY + rise() * level(t); }
    // Extra bulge over the surface at a tick, driven by the stir.
    private double crest(float t) { return rise() * CREST * stir(t); }
    // The visible rim line, a little above the surface.
    private double lip(float t) { return surfaceY(t) + crest(t) * 0.45; }

    // Fades in over RISE_TICKS and out across the drain span, scaled by the base fade.
    private float presence(float t) {
        float in = (float) clamp01(t / RISE_TICKS);
        // The output is full until the drain starts, then falls linearly to 0 at drainStart +
        // drainSpan.
        float out = t <= drainStart ? 1f : (float) clamp01(1.0 - (t - drainStart) / (double) drainSpan);
        return in * out * fade;
    }

    private static double angle(int i) { return 2.0 * Math.PI / SECTORS * i; }

    // Once per tick: update the body top and each sector's horizontal extent from the body shape at the surface height.
    // Each extent is clamped relative to the bounding box footprint along the ray and capped by the girth.
    private void measure() {
        // The method is called from onTick and from both render passes. Guarding on age keeps the
        // sector rays to one pass per tick, however many frames are drawn.
        if (measuredTick == age) return;
        measuredTick = age;
        BodyVolume.Shape s = bodyShape(); AABB b = body();
        double lid = b.maxY; Entity e = targetEntity();
        if (e != null) { double top = BodyVolume.top(e.getId()); if (top > lid) lid = top; }
        crownY = lid;
        // The surface height is taken at the integer age, not the partial tick, so all frames in a
        // tick share the same extents.
        Vec3 c = center(); double y = surfaceY(age);
        double cap = girth() * 2.0 * RIM_CAP;
        for (int i = 0; i < SECTORS; i++) {
            double a = angle(i); double dx = Math.cos(a), dz = Math.sin(a);
            // Fallback: the axis-aligned footprint along this ray.
            double ref = Math.max(RIM_FLOOR, Math.sqrt(dx * dx * b.getXsize() * b.getXsize() + dz * dz * b.getZsize() * b.getZsize()) * 0.5);
            double r = ref;
            if (s != null) {
                double m = s.extent(c.x, y, c.z, dx, 0, dz, null); // distance to the body wall along this ray; not positive on a miss
                // A hit is clamped to between 0.45 and 1.8 times the footprint along the ray. A
                // miss (m <= 0) keeps the footprint itself.
                if (m > 0) r = Math.max(ref * RIM_MIN, Math.min(ref * RIM_MAX, m));
            }
            // This cap applies after the clamp, so a wide bounding box cannot push the rim beyond
            // 4.4 times the girth.
            hideR[i] = Math.min(cap, r);
        }
    }

    // World point at sector i's body extent times a scale factor, at world height y.
    private Vec3 onHide(int i, double y, double push) {
        Vec3 c = center(); double a = angle(i); double r = hideR[i] * push;
        return new Vec3(c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r);
    }

    // World point on the pocket's rim for sector i: the body extent plus a girth-based clearance, scaled by the spread and
    // the sector's lobe, at world height y.
    private Vec3 onRim(int i, double y, double spread) {
        Vec3 c = center(); double a = angle(i);
        // The rim stands off the body extent by 2 × 0.22 × girth. For a girth of 0.3, that adds
        // 0.132 before the spread and the lobe.
        double r = (hideR[i] + 2 * CLEARANCE * girth()) * spread * lobe[i];
        return new Vec3(c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r);
    }

    @Override
    protected void onTick() {
        measure();
        // Age 1 is used rather than 0, which assumes the age has been advanced before onTick runs.
        if (age == 1) { // opening sounds
            sound(feet(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.34f, 0.50f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.30f, 0.52f);
        }
        if (age == 2) {
            strikeTarget(FOLD_POWER, 0.0f, AbstractMoveFx.React.CRUMPLE); // crumple into the sleeping slump
            // The lift is held until two ticks before the stir ends.
            liftTarget(stirEnd - 2);
        }
        if (age == collapseTick) {                                   // the collapse beat
            strikeTarget(HANG_POWER, 0.0f, AbstractMoveFx.React.WOOZY);
            traumaNear(TRAUMA, TRAUMA_RANGE);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.26f, 0.50f);
        }
        // Pale motes drift up off the rim until the stir ends.
        if (age <= stirEnd && age % MOTE_PERIOD == 0) {
            for (int m = 0; m < MOTES_PER_BEAT; m++) {
                int i = rnd.nextInt(SECTORS);
                Vec3 at = onRim(i, lip(age), 0.72).add(jitter(span() * 0.050));
                mote(at, new Vec3(0, 0.014 + rnd.nextDouble() * 0.008, 0).add(jitter(0.004)),
                        16 + rnd.nextInt(6), (float) Math.max(0.018, span() * 0.024) * scale,
                        PALE, GLEAM, 0.0016f, 0.930f);
            }
        }
    }

    // Dark layer: ground shadow, flank walls, dome surface and cords.
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        measure();
        // Below 2% presence, nothing is drawn in this pass.
        float p = presence(t); if (p <= 0.02f) return;
        double y = surfaceY(t), floorY = body().minY, lipY = lip(t);
        drawShadow(fog, cam, floorY, p);
        drawFlank(fog, cam, lipY, floorY, p);
        drawSurface(fog, cam, y, crest(t), t, p);
        drawClings(fog, cam, lipY, t, p);
    }

    // Ground disc sized to the average radius of the flared base ring.
    private void drawShadow(VertexConsumer fog, Vec3 cam, double floorY, float p) {
        // This averages the same radius that onRim gives at BASE_SPREAD, without the lobe.
        double r = 0; for (int i = 0; i < SECTORS; i++) r += (hideR[i] + 2 * CLEARANCE * girth()) * BASE_SPREAD;
        Vec3 c = center();
        FxGeometry.disc(fog, cam, new Vec3(c.x, floorY + 0.02, c.z), new Vec3(0, 1, 0),
                (float) (r / SECTORS) * scale, 16, MIRE_DEEP, MIRE, SHADOW_ALPHA * p, 0f);
    }

    // Side walls: quads from the flared base ring up to the rim ring, with a varied shade per sector at the top.
    private void drawFlank(VertexConsumer fog, Vec3 cam, double y, double floorY, float p) {
        for (int i = 0; i < SECTORS; i++) {
            int j = (i + 1) % SECTORS;
            Vec3 b0 = onRim(i, floorY, BASE_SPREAD), b1 = onRim(j, floorY, BASE_SPREAD);
            Vec3 t0 = onRim(i, y, 1.0), t1 = onRim(j, y, 1.0);
            // Multiplying by 7, which has no common factor with 16, spreads the shades over all
            // sectors in a scrambled order. The range runs from 0.30 to 0.80.
            float shade = 0.30f + 0.50f * ((i * 7 % SECTORS) / (float) (SECTORS - 1));
            int face = FxGeometry.lerpColor(MIRE_DEEP, MIRE, shade);
            float a = MIRE_ALPHA * p;
            // darkest at the base, lighter toward the top.
            FxGeometry.quadShaded(fog, cam, b0.x, b0.y, b0.z, MIRE_DEEP, a, b1.x, b1.y, b1.z, MIRE_DEEP, a,
                    t1.x, t1.y, t1.z, face, a * 0.88f, t0.x, t0.y, t0.z, face, a * 0.88f);
        }
    }

    // Dome from a central hub down through a shoulder ring to the rim. The hub breathes while resting and the crest bulges
    // while stirring.
    private void drawSurface(VertexConsumer fog, Vec3 cam, double y, double crest, float t, float p) {
        // The hub breathes at its own rate, so it drifts out of step with the surface level.
        Vec3 c = center(); Vec3 hub = new Vec3(c.x, y + crest + rise() * breath(t, BREATH_HUB_RATE), c.z);
        double midY = y + crest * DOME_MID, rimY = y + crest * DOME_RIM;
        int shoulder = FxGeometry.lerpColor(MIRE_DEEP, MIRE, (float) DOME_SHOULDER);
        float a = SURFACE_ALPHA * p;
        for (int i = 0; i < SECTORS; i++) {
            int j = (i + 1) % SECTORS;
            Vec3 m0 = onRim(i, midY, 0.50), m1 = onRim(j, midY, 0.50);
            Vec3 r0 = onRim(i, rimY, 1.0), r1 = onRim(j, rimY, 1.0);
            // The hub is repeated as the fourth vertex, so each inner quad collapses into a
            // triangle fan around the center.
            FxGeometry.quadShaded(fog, cam, hub.x, hub.y, hub.z, MIRE, a, m0.x, m0.y, m0.z, shoulder, a * 0.96f,
                    m1.x, m1.y, m1.z, shoulder, a * 0.96f, hub.x, hub.y, hub.z, MIRE, a);
            FxGeometry.quadShaded(fog, cam, m0.x, m0.y, m0.z, shoulder, a * 0.96f, r0.x, r0.y, r0.z, MIRE_DEEP, a * 0.92f,
                    r1.x, r1.y, r1.z, MIRE_DEEP, a * 0.92f, m1.x, m1.y, m1.z, shoulder, a * 0.96f);
        }
    }

    // Cords rising from the lip and tapering to a point; they reach higher while stirring.
    private void drawClings(VertexConsumer fog, Vec3 cam, double y, float t, float p) {
        double reach = rise() * (CLING_REACH + CLING_LIFT * stir(t));
        float w = (float) (span() * CLING_WIDTH) * scale;
        float a = MIRE_ALPHA * p;
        for (int i = 0; i < CLINGS; i++) {
            int s = clingAt[i];
            Vec3 root = onHide(s, y, 1.02);
            Vec3 mid = onHide(s, y + reach * 0.45, CLING_SAG);
            Vec3 tip = onHide(s, y + reach, 0.94);
            FxGeometry.cylinder(fog, cam, root, mid, w, w * 0.62f, CLING_SIDES, MIRE_DEEP, MIRE, a, a * 0.85f);
            // The upper segment narrows to zero width, so each cord ends in a point.
            FxGeometry.cylinder(fog, cam, mid, tip, w * 0.62f, 0f, CLING_SIDES, MIRE, MIRE_DEEP, a * 0.85f, a * 0.55f);
        }
    }

    // Glowing lines at the lip: seams just outside the body on every other sector and a fainter ring along the rim,
    // brightened by the stir; then the Z marks.
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        measure();
        float p = presence(t); if (p <= 0.02f) return;
        double y = lip(t);
        float lit = (LINE_ALPHA + LINE_STIR * (float) stir(t)) * p;
        float w = (float) (span() * LINE_WIDTH) * scale;
        for (int i = 0; i < SECTORS; i++) {
            int j = (i + 1) % SECTORS;
            // seam segments hugging the body, every other sector.
            if ((i & 1) == 0) FxGeometry.cylinder(buffer, cam, onHide(i, y, 1.03), onHide(j, y, 1.03),
                    w, w, TUBE_SIDES, GLEAM, PALE, lit, lit * 0.8f);
            // the fainter, thinner rim ring.
            FxGeometry.cylinder(buffer, cam, onRim(i, y, 1.00), onRim(j, y, 1.00),
                    w * 0.72f, w * 0.72f, TUBE_SIDES, GLEAM, GLEAM, lit * 0.55f, lit * 0.55f);
        }
        drawZees(buffer, cam, t, p);
    }

    // Z marks staggered in time, each rising and drifting outward from above the body's top while it fades in and out.
    private void drawZees(VertexConsumer buffer, Vec3 cam, float t, float p) {
        double s = span();
        // The gap and life are at least 1, so the phase division below never divides by zero.
        int first = beat(ZEE_FIRST), gap = Math.max(1, beat(ZEE_GAP)), life = Math.max(1, beat(ZEE_LIFE));
        Vec3 c = center();
        for (int i = 0; i < ZEES; i++) {
            double a = (t - (first + i * gap)) / (double) life;
            // Each mark is drawn only strictly inside its own life window.
            if (a <= 0 || a >= 1) continue;
            // The mark fades in over the first quarter of its life and out over the remaining
            // three quarters.
            float fade = (float) (a < 0.25 ? a / 0.25 : 1.0 - (a - 0.25) / 0.75);
            float alpha = ZEE_ALPHA * fade * p; if (alpha <= 0.01f) continue;
            // A step of 2.4 radians per mark spreads the drift directions apart.
            double lean = i * 2.4;
            double size = s * ZEE_SIZE * (0.72 + 0.46 * a);
            double drift = s * ZEE_DRIFT * a;
            Vec3 at = new Vec3(c.x + Math.cos(lean) * drift, crownY + s * (ZEE_CLEAR + ZEE_RISE * a), c.z + Math.sin(lean) * drift);
            double turn = lean + ZEE_WOBBLE * Math.sin(t * ZEE_WOBBLE_RATE + i);
            Vec3 u = new Vec3(Math.cos(turn), 0, Math.sin(turn)), v = new Vec3(0, 1, 0);
            float w = (float) (size * ZEE_WIDTH) * scale;
            Vec3 tl = corner(at, u, v, -0.5, 0.5, size);
            Vec3 tr = corner(at, u, v, 0.5, 0.5, size);
            Vec3 bl = corner(at, u, v, -0.5, -0.5, size);
            Vec3 br = corner(at, u, v, 0.5, -0.5, size);
            // These are three strokes: the top bar, the diagonal from top right to bottom left,
            // and the bottom bar.
            FxGeometry.cylinder(buffer, cam, tl, tr, w, w, ZEE_SIDES, PALE, PALE, alpha, alpha);
            FxGeometry.cylinder(buffer, cam, tr, bl, w, w, ZEE_SIDES, PALE, GLEAM, alpha, alpha * 0.85f);
            FxGeometry.cylinder(buffer, cam, bl, br, w, w, ZEE_SIDES, GLEAM, GLEAM, alpha * 0.85f, alpha * 0.85f);
        }
    }

    // Point offset from `at` by (x, y) along the axes u and v, scaled by size.
    private static Vec3 corner(Vec3 at, Vec3 u, Vec3 v, double x, double y, double size) {
        return at.add(u.scale(x * size)).add(v.scale(y * size));
    }
}
