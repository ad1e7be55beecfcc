package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Gear Up.</b> Three bands ratchet around the caster over six clicks,
 * turning a step and tightening each time while loose filings gather on
 * them. On the release the filings fly off and a ring sweeps outward over
 * the surveyed floor; once tuned, chevrons climb around the caster's body.
 */
final class GearUpFx extends AbstractSelfFx {

    private static final int STEEL = 0xFFB9C6D4;
    private static final int DARK_STEEL = 0xFF48515C;
    private static final int BRASS = 0xFFE0A74A;
    private static final int BRASS_HOT = 0xFFFFD77A;
    private static final int COLD_BLUE = 0xFF6FC7FF;
    private static final int SPARK_WHITE = 0xFFF2FAFF;

    // Beat timings are written for a nominal 50-tick duration and scaled to
    // the actual duration.
    private static final int NOMINAL = 50;
    private static final int FIRST_CLICK_N = 4;
    private static final int CLICK_GAP_N = 4;
    private static final int CLICKS = 6;
    private static final int RELEASE_N = 30;
    private static final int TUNE_N = 40;

    private static final int BANDS = 3;
    private static final int BAND_SIDES = 26;
    private static final double STEP_ANGLE = Math.PI / 3;
    // The wrench tightens: each band tucks in towards the body.
    private static final double TIGHTEN = 0.16;
    private static final double BAND_CLEAR = 0.06;

    private static final int FILINGS = 22;
    private static final int RING_POINTS = 24;
    private static final int RING_STEPS = 5;
    private static final double DECAL_LIFT = 0.05;
    private static final double FIELD_SPAN = 3.6;
    private static final float WAVE_TRAVEL = 14F;
    private static final int CHEVRONS = 7;
    private static final int CHEVRON_LIFE = 14;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final int[] clickTick;
    private final int releaseTick;
    private final int tuneTick;

    private final double[] filingLon = new double[FILINGS];
    private final int[] filingBand = new int[FILINGS];
    private final double[] filingOut = new double[FILINGS];
    private final float[] filingSize = new float[FILINGS];
    private final int[] filingClick = new int[FILINGS];

    // Floor heights sampled along radial lines from the caster's ground, so
    // the wave follows the terrain.
    private final double[][] floor = new double[RING_POINTS][RING_STEPS + 1];
    private boolean surveyed;
    private double span;
    private Vec3 origin = Vec3.ZERO;

    private float clickFlash;
    private float loadFlash;

    // The caster's box moves with thrusts and posture, so it is sampled once
    // per frame and memoised across the renderers.
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoReach;
    private double memoGirth;

    GearUpFx(Entity caster, Vec3 at, float scale, int durationTicks) {
        super(caster, at, scale, durationTicks);
        // Clicks are kept at least two ticks apart so the two-tick easing in heading() finishes
        // before the next click starts.
        int c0 = Math.max(2, beat(FIRST_CLICK_N));
        int gap = Math.max(2, beat(CLICK_GAP_N));
        clickTick = new int[CLICKS];
        for (int i = 0; i < CLICKS; i++) {
            clickTick[i] = c0 + gap * i;
        }
        // Release waits at least two ticks after the last click but is capped eight ticks before
        // the end. With the nominal 50 ticks: clicks at 4,8,…,24, so release = max(26, 30) = 30.
        // For short durations the cap wins and can pull the release before or onto a click.
        releaseTick = Math.min(duration - 8, Math.max(clickTick[CLICKS - 1] + 2, beat(RELEASE_N)));
        // Tune follows the release by at least five ticks and sits three ticks before the end; at
        // 50 ticks it is max(35, 40) = 40.
        tuneTick = Math.min(duration - 3, Math.max(releaseTick + 5, beat(TUNE_N)));

        for (int s = 0; s < FILINGS; s++) {
            filingLon[s] = rnd.nextDouble() * Math.PI * 2;
            filingBand[s] = rnd.nextInt(BANDS);
            filingOut[s] = 1.02 + rnd.nextDouble() * 0.28;
            filingSize[s] = 0.055F + rnd.nextFloat() * 0.045F;
            // Filing click index is 1-based (1..CLICKS) to compare directly against steps(), which
            // counts clicks passed.
            filingClick[s] = 1 + rnd.nextInt(CLICKS);
        }
    }

    // ---------- timing ----------

    private int beat(int roundsAtBaseline) {
        // Scales a nominal-50 beat to the real duration, never below tick 1; e.g. 30 at 100 ticks
        // gives 60, at 20 ticks gives 12.
        return Math.max(1, Math.round(roundsAtBaseline * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : Math.min(1F, v);
    }

    private static float ease(float t) {
        float v = clamp01(t);
        return v * v * (3F - 2F * v);
    }

    // ---------- caster geometry ----------

    private void frameAt(float pt) {
        // Render passes hand in the same partial tick, so only a new time re-reads the box. The
        // NaN start never equals any value, forcing the first read.
        if (pt == memoT) {
            return;
        }
        memoT = pt;
        AABB posed = posedTargetBox();
        // Falls back to the plain body box when no posed box is available.
        memoBox = posed != null ? posed : body();
        // Reach is the largest box extent, floored at 0.8 so tiny casters still get readable
        // geometry.
        memoReach = Math.max(0.8, Math.max(memoBox.getYsize(),
            Math.max(memoBox.getXsize(), memoBox.getZsize())));
        // Girth is half the widest horizontal extent, floored at 0.3.
        memoGirth = Math.max(0.3, Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5);
    }

    private AABB drawn(float pt) {
        frameAt(pt);
        return memoBox;
    }

    private double reach(float pt) {
        frameAt(pt);
        return memoReach;
    }

    private double girth(float pt) {
        frameAt(pt);
        return memoGirth;
    }

    // ---------- the gear ----------

    private int steps(float t) {
        // Counts clicks reached, 0..CLICKS; clickTick is ascending so this equals the index of the
        // next click.
        int n = 0;
        for (int i = 0; i < CLICKS; i++) {
            if (t >= clickTick[i]) {
                n++;
            }
        }
        return n;
    }

    /** Band heading: climbs one step per click, easing into each new step
     *  over the two ticks after the click. */
    private double heading(float t) {
        int n = steps(t);
        double a = n * STEP_ANGLE;
        // Only after a click is there an easing; before the first click the heading stays at 0.
        if (n > 0 && n <= CLICKS) {
            // Over the two ticks after click n the band swings from the previous step into the new
            // one; e.g. one tick after, turn = 0.5 and ease gives half a step still to go.
            float turn = clamp01((t - clickTick[n - 1]) / 2F);
            a -= STEP_ANGLE * (1F - ease(turn));
        }
        return a;
    }

    // The wrench takes up backlash: slack falls away with every click.
    private double slack(float t) {
        // Slack goes linearly from TIGHTEN at no clicks to 0 after all six, so the bands close in
        // by TIGHTEN × reach overall.
        return TIGHTEN * (1 - steps(t) / (double) CLICKS);
    }

    private Vec3 bandCentre(int b, float t) {
        AABB box = drawn(t);
        double stack = reach(t) * 0.22;
        // Bands 0, 1, 2 sit below, at and above the box centre, spaced 22% of reach apart.
        return new Vec3(box.getCenter().x, box.getCenter().y + (b - 1) * stack, box.getCenter().z);
    }

    private float bandRadius(int b, float t) {
        // The middle band wraps the full girth, the outer two a little tighter.
        double wrap = b == 1 ? 1.0 : 0.88;
        return (float) (girth(t) * wrap + reach(t) * (BAND_CLEAR + slack(t)));
    }

    /** Where a loose filing sits: on its band, just outside the band's
     *  radius, turning with the band's heading. */
    private Vec3 filingAt(int s, float t) {
        int b = filingBand[s];
        double a = filingLon[s] + heading(t);
        Vec3 c = bandCentre(b, t);
        double r = bandRadius(b, t) * filingOut[s];
        return new Vec3(c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r);
    }

    // ---------- the survey ----------

    private void survey() {
        // Runs once. Origin, span and floor heights are frozen from the first tick, so the wave
        // stays where it was cast even if the caster moves.
        if (surveyed) {
            return;
        }
        surveyed = true;
        origin = casterGround();
        // At this point age is the first tick, so the span follows the caster's reach at that
        // moment.
        span = reach(age) * FIELD_SPAN;
        for (int d = 0; d < RING_POINTS; d++) {
            double a = d * (Math.PI * 2 / RING_POINTS);
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            for (int k = 0; k <= RING_STEPS; k++) {
                // Samples RING_STEPS + 1 heights per direction from the centre (k = 0) to the full
                // span (k = RING_STEPS).
                double r = span * k / RING_STEPS;
                floor[d][k] = surfaceUnder(origin.x + dx * r, origin.z + dz * r, origin.y);
            }
        }
    }

    private double floorAt(int d, double r) {
        // Maps a radius to a fractional sample index clamped to the sampled range. The 0.1 floor
        // on span avoids dividing by zero when reach was tiny.
        double k = Math.max(0, Math.min(RING_STEPS, r / Math.max(0.1, span) * RING_STEPS));
        int i0 = (int) k;
        // i1 is clamped so r at or beyond span reads the last sample with no out-of-range index.
        int i1 = Math.min(RING_STEPS, i0 + 1);
        double f = k - i0;
        return floor[d][i0] * (1 - f) + floor[d][i1] * f;
    }

    private Vec3 onFloor(int d, double r) {
        double a = d * (Math.PI * 2 / RING_POINTS);
        return new Vec3(origin.x + Math.cos(a) * r,
            floorAt(d, r) + DECAL_LIFT, origin.z + Math.sin(a) * r);
    }

    // ---------- the wave ----------

    /** Travel parameter of the wave: 0 at the release, 1 once it has crossed
     *  the whole field. */
    private float wave(float t) {
        // The wave always takes WAVE_TRAVEL ticks, however long the duration is.
        return clamp01((t - releaseTick) / WAVE_TRAVEL);
    }

    // ---------- beat ----------

    @Override
    protected void onTick() {
        // Survey must run before anything reads origin, span or floor; renderCore draws nothing
        // until it has.
        survey();

        if (age == 1) {
            // Channel runs a few ticks into the tune but never past two ticks before the end.
            channelSelf(Math.min(duration - 2F, tuneTick + 4F));
            sound(center(), SoundEvents.CHAIN_PLACE, 0.55F, 0.9F);
            sound(center(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6F, 0.8F);
        }

        // Gear up: one metallic click per step, pitching higher each time,
        // with an anvil on the last; the filings tied to that click kick up
        // dust around the feet.
        for (int i = 0; i < CLICKS; i++) {
            // Ticks are whole ages, so each click fires exactly once on its tick.
            if (age != clickTick[i]) {
                continue;
            }
            clickFlash = 1F;
            loadFlash = Math.min(1F, loadFlash + 0.18F);
            sound(center(), SoundEvents.COPPER_HIT, 0.45F, 1.05F + i * 0.13F);
            if (i == CLICKS - 1) {
                sound(center(), SoundEvents.ANVIL_LAND, 0.45F, 1.6F);
            }
            for (int s = 0; s < FILINGS; s++) {
                // Only filings whose click matches this one shed dust, keeping dust paired with
                // the shards that show in drawFilings.
                if (filingClick[s] != i + 1) {
                    continue;
                }
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = girth(age) * (1.2 + rnd.nextDouble() * 0.9);
                Vec3 shed = new Vec3(origin.x + Math.cos(a) * r,
                    surfaceUnder(origin.x + Math.cos(a) * r, origin.z + Math.sin(a) * r, origin.y)
                        + 0.06, origin.z + Math.sin(a) * r);
                puff(shed, new Vec3(-Math.cos(a) * 0.025, 0.03, -Math.sin(a) * 0.025),
                    12 + rnd.nextInt(6), 0.14F * scale, 0.015F, DARK_STEEL, 0.2F, 0.0012F, 0.93F);
            }
        }
        // Teeth of the wrench as it bites the next gear.
        if (age > clickTick[0] && age < releaseTick && age % 3 == 0) {
            mote(onBody(),
                new Vec3(0, 0.02, 0).add(jitter(0.02)),
                9 + rnd.nextInt(5), 0.04F * scale, COLD_BLUE, SPARK_WHITE, 0F, 0.93F);
        }

        // Unlock: every loose filing peels off at once and is flung outward
        // and slightly upward.
        if (age == releaseTick) {
            sound(center(), SoundEvents.PISTON_EXTEND, 0.8F, 0.85F);
            sound(center(), SoundEvents.ANVIL_USE, 0.65F, 1.25F);
            sound(center(), SoundEvents.SMITHING_TABLE_USE, 0.55F, 1.0F);
            traumaNear(0.12F, 20);
            for (int s = 0; s < FILINGS; s++) {
                Vec3 at = filingAt(s, age);
                Vec3 out = at.subtract(center());
                Vec3 flat = new Vec3(out.x, 0, out.z);
                // A filing straight above the centre has no horizontal direction, so it falls back
                // to +X instead of normalising a zero vector.
                Vec3 lift = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
                mote(at, lift.scale(0.12 + rnd.nextDouble() * 0.14)
                        .add(0, 0.05 + rnd.nextDouble() * 0.05, 0),
                    26 + rnd.nextInt(14), filingSize[s] * scale,
                    rnd.nextInt(3) == 0 ? BRASS : STEEL, DARK_STEEL, 0.02F, 0.97F);
            }
        }

        // Gallop: dust torn along the wave's front.
        if (age > releaseTick && wave(age) < 1F && age % 2 == 0) {
            // Dust uses eased travel from the centre, while drawWave starts the ribbon at 1.2 ×
            // girth, so early dust sits inside the ribbon.
            double r = span * ease(wave(age));
            for (int k = 0; k < 4; k++) {
                int d = rnd.nextInt(RING_POINTS);
                Vec3 at = onFloor(d, r);
                double a = d * (Math.PI * 2 / RING_POINTS);
                puff(at, new Vec3(Math.cos(a) * 0.05, 0.035, Math.sin(a) * 0.05),
                    14 + rnd.nextInt(8), 0.2F * scale, 0.025F,
                    DARK_STEEL, 0.22F, 0.0016F, 0.92F);
            }
        }

        // Tune: bells and a beacon chime, then a steady rise of sparks.
        if (age == tuneTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 1.6F);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 1.2F);
            sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.5F, 1.9F);
        }
        if (age >= tuneTick) {
            mote(onBody(),
                new Vec3(0, 0.05 + rnd.nextDouble() * 0.03, 0).add(jitter(0.012)),
                16 + rnd.nextInt(8), 0.045F * scale, SPARK_WHITE, BRASS_HOT, 0F, 0.96F);
        }

        // Per-tick decays. A click flash drops below the 0.05 burst threshold in about ten ticks;
        // the load glow builds by 0.18 per click and fades slowly.
        clickFlash *= 0.74F;
        loadFlash *= 0.985F;
    }

    // ---------- render ----------

    @Override
    protected void renderCore(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        // Origin and floor are not valid until the first tick has surveyed.
        if (!surveyed) {
            return;
        }
        drawBands(vc, cam, left, up, pt);
        drawFilings(vc, cam, pt);
        drawWave(vc, cam, left, up, pt);
        drawChevrons(vc, cam, left, up, pt);
    }

    /**
     * The gear machinery itself: three bands stacked along the caster's
     * axis, turning one step per click with a brass tooth riding each band
     * and a white flare on the click itself. On the release the outer bands
     * fade out, while the middle band stays on with a slow pulse and its
     * tooth keeps turning.
     */
    private void drawBands(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        float shear = clamp01((pt - releaseTick) / 5F);
        // Outer bands fade to nothing over the five ticks after the release.
        float out = pt <= releaseTick ? 1F : 1F - shear;

        double h = heading(pt);
        for (int b = 0; b < BANDS; b++) {
            float a;
            if (b == 1) {
                // The middle band: full until the release, then dimmer and pulsing.
                a = (pt <= releaseTick ? 0.7F : 0.34F + 0.1F * (float) Math.sin(pt * 0.16)) * fade;
            } else {
                a = 0.55F * out * fade;
            }
            // Cast-up fade-in keeps the wind-up from popping.
            if (b != 1 && pt < clickTick[0]) {
                // Outer bands ramp in from zero over the ticks before the first click.
                a *= clamp01(pt / Math.max(1, clickTick[0]));
            }
            if (a <= 0.02F) {
                continue;
            }

            Vec3 c = bandCentre(b, pt);
            float r = bandRadius(b, pt);
            FxGeometry.ringDir(vc, cam, c.x, c.y, c.z, UP, r,
                (0.10F + 0.05F * clickFlash) * scale, STEEL, a, BAND_SIDES);
            FxGeometry.ringDir(vc, cam, c.x, c.y, c.z, UP, r, 0.035F * scale, COLD_BLUE, a * 0.8F, BAND_SIDES);

            // The gear tooth riding this band's current position.
            double tooth = b == 1 && pt > releaseTick ? h + (pt - releaseTick) * 0.06 : h;
            Vec3 t = new Vec3(c.x + Math.cos(tooth) * r, c.y, c.z + Math.sin(tooth) * r);
            float ts = (0.075F + 0.06F * clickFlash) * scale;
            FxGeometry.spark(vc, cam, left, up, t.x, t.y, t.z, ts, BRASS_HOT, BRASS, a);
            if (clickFlash > 0.05F) {
                FxGeometry.starBurst(vc, cam, left, up, t.x, t.y, t.z,
                    (float) (reach(pt) * 0.10 * clickFlash), 0.03F * scale, 4,
                    SPARK_WHITE, BRASS_HOT, 0.55F * clickFlash * fade, pt * 0.30F);
            }
        }

        // Backlash being taken up: a cold sleeve between the outer bands that
        // glows with each click and is gone after the release.
        if (loadFlash > 0.04F && pt <= releaseTick) {
            Vec3 lo = bandCentre(0, pt);
            Vec3 hi = bandCentre(BANDS - 1, pt);
            FxGeometry.cylinder(vc, cam, lo, hi,
                bandRadius(0, pt) * 0.98F, bandRadius(BANDS - 1, pt) * 0.98F,
                18, COLD_BLUE, COLD_BLUE, 0.10F * loadFlash * fade, 0.04F * loadFlash * fade);
        }
    }

    /**
     * The loose filings drawn as sliver shards along their band's tangent,
     * each appearing on its click and turning with the bands until the
     * release.
     */
    private void drawFilings(VertexConsumer vc, Vec3 cam, float pt) {
        if (pt > releaseTick) {
            return;
        }
        int n = steps(pt);
        float a = 0.8F * fade;
        for (int s = 0; s < FILINGS; s++) {
            // A filing appears once its click has passed, and all of them vanish after the
            // release, when the tick flings them as motes.
            if (filingClick[s] > n) {
                continue;
            }
            Vec3 at = filingAt(s, pt);
            double tangent = filingLon[s] + heading(pt) + Math.PI / 2;
            Vec3 along = new Vec3(Math.cos(tangent), 0.18, Math.sin(tangent)).normalize()
                .scale(filingSize[s] * 2.4 * scale);
            FxGeometry.shard(vc, cam, at.subtract(along), at.add(along),
                filingSize[s] * scale, DARK_STEEL, STEEL, a);
        }
    }

    /**
     * The galloping wave: a steel-to-blue ribbon with a white core, laid on
     * the surveyed floor and sweeping out from just beyond the caster's girth
     * to the full span.
     */
    private void drawWave(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float p = wave(t);
        // The ribbon exists only while the wave is travelling; sin(pπ) also makes it fade in and
        // out at both ends.
        if (p <= 0 || p >= 1) {
            return;
        }
        double rMax = span;
        double r = girth(t) * 1.2 + (rMax - girth(t) * 1.2) * ease(p);
        float a = (float) Math.sin(p * Math.PI) * 0.7F * fade;
        if (a <= 0.02F) {
            return;
        }
        Vec3[] crest = new Vec3[RING_POINTS + 1];
        for (int i = 0; i <= RING_POINTS; i++) {
            // The closing point repeats direction 0 so the ribbon loop closes.
            crest[i] = onFloor(i % RING_POINTS, r);
        }
        FxGeometry.ribbon(vc, cam, left, up, crest, (0.26F - 0.13F * p) * scale,
            (0.26F - 0.13F * p) * scale, STEEL, COLD_BLUE, a, a * 0.6F);
        FxGeometry.ribbon(vc, cam, left, up, crest, 0.06F * scale, 0.06F * scale,
            SPARK_WHITE, SPARK_WHITE, a * 0.85F, a * 0.85F);
    }

    /**
     * Chevrons after the tune: white wedges spiralling up the caster's body,
     * each fading in and out as it climbs and widening slightly outward.
     */
    private void drawChevrons(VertexConsumer vc, Vec3 cam, Vector3f left, Vector3f up, float pt) {
        if (pt < tuneTick) {
            return;
        }
        AABB box = drawn(pt);
        double reach = reach(pt);
        for (int i = 0; i < CHEVRONS; i++) {
            // Each chevron cycles through its life phase k in [0,1), with chevrons offset by 1.7
            // ticks of phase. It climbs from 10% to 105% of the box height and fades via sin(kπ).
            float k = ((pt - tuneTick) * 0.55F + i * 1.7F) % CHEVRON_LIFE
                / (float) CHEVRON_LIFE;
            float a = (float) Math.sin(k * Math.PI) * 0.55F * fade;
            if (a <= 0.02F) {
                continue;
            }
            double az = i * (Math.PI * 2 / CHEVRONS) + pt * 0.03;
            double r = girth(pt) * (1.05 + 0.25 * k);
            double y = box.minY + box.getYsize() * (0.1 + 0.95 * k);
            Vec3 tip = new Vec3(box.getCenter().x + Math.cos(az) * r,
                y, box.getCenter().z + Math.sin(az) * r);
            double wing = reach * 0.16;
            Vec3 fwd = new Vec3(-Math.sin(az), 0, Math.cos(az)).scale(wing);
            Vec3 dn = new Vec3(0, -wing * 0.85, 0);
            FxGeometry.segment(vc, cam, left, up, tip, tip.add(fwd).add(dn),
                0.055F * scale, SPARK_WHITE, a);
            FxGeometry.segment(vc, cam, left, up, tip, tip.subtract(fwd).add(dn),
                0.055F * scale, SPARK_WHITE, a);
            // Shorter hot-brass strokes inside each chevron.
            FxGeometry.segment(vc, cam, left, up, tip, tip.add(fwd.scale(0.6)).add(dn.scale(0.6)),
                0.025F * scale, BRASS_HOT, a * 0.8F);
            FxGeometry.segment(vc, cam, left, up, tip, tip.subtract(fwd.scale(0.6)).add(dn.scale(0.6)),
                0.025F * scale, BRASS_HOT, a * 0.8F);
        }
    }
}
