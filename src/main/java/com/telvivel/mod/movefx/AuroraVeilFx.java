/*
 * Draws a curtain of thirteen vertical ribbons ahead of the user that appear a few at a time,
 * lengthen, ripple and then settle, with sounds and motes timed to those stages. The constructor
 * fixes the stage ticks and each band's start tick. onTick eases the curtain toward any screen
 * that ScreenFieldFx reports and fires one-off events when age reaches those ticks. Rendering
 * rebuilds every vertex through bandPoint, so the tick-side state (curtainAt, forward, spread,
 * standingTop, settleKick) is all the renderer reads.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class AuroraVeilFx extends AbstractSelfFx {

    private static final int GREEN = 0xFF9FF7C0;
    private static final int CYAN = 0xFF63E4FF;
    private static final int VIOLET = 0xFFB98CFF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFE8FFF4;

    private static final int BANDS = 13;
    private static final int SEED_STEP = 3;
    private static final int SEED_STAGGER = 2;
    private static final int FILL_STAGGER = 1;
    private static final float BAND_FADE = 4F;
    private static final float MIN_GROW = 4F;
    private static final float SHORT_REACH = 0.34F;
    private static final float KINDLE_AT = 0.32F;
    private static final float RIPPLE_AT = 0.68F;
    private static final int MIN_SPAN = 30;

    private static final double WAVE_K = 0.85;
    private static final double WAVE_SPEED = 0.15;
    private static final double WAVE_FALL = 2.1;
    private static final double CROSS_K = 1.9;
    private static final double CROSS_SPEED = 0.09;
    private static final double RIPPLE_AMP = 0.55;
    private static final float AMP_KINDLE = 0.22F;
    private static final float AMP_RAMP = 12F;

    private static final float PULSE_SPEED = 0.06F;
    private static final float PULSE_STAGGER = 0.11F;
    private static final float PULSE_HALF = 0.17F;

    private static final int SEGS = 9;
    private static final float SOFT_SWELL = 1.75F;
    private static final float BASE_ALPHA = 0.20F;
    private static final float PULSE_ALPHA = 0.55F;
    private static final float EDGE_BAR = 0.055F;
    private static final int EDGE_SIDES = 5;
    private static final double HEM_CLEAR = 0.35;
    private static final double STANDOFF = 1.1;

    private static final int SHIMMER_PERIOD = 7;

    private static final float SETTLE_DECAY = 0.88F;
    private static final float SETTLE_AMP = 1.10F;
    private static final float SETTLE_EDGE = 0.8F;

    private static final double FIELD_EASE = 0.18;
    private static final double ROW_IN_SLOTS = 6.42;

    /**
     * Unit horizontal facing of the curtain; followScreen turns it, and right() is derived from
     * it.
     */
    private Vec3 forward;
    private Vec3 curtainAt;
    /**
     * Multiplier on band spacing. It starts at 1 and is eased by followScreen toward the width of
     * a screen.
     */
    private double spread = 1.0;
    private double standingTop = Double.NaN;

    private final int kindleEnd;
    private final int rippleEnd;

    /**
     * Tick at which each band starts fading in, filled once by the constructor.
     */
    private final int[] born = new int[BANDS];
    private int shimmerStep;
    /**
     * Set to 1 at rippleEnd and multiplied by 0.88 every tick, so the extra ripple and edge
     * thickness die away over roughly twenty ticks.
     */
    private float settleKick;

    AuroraVeilFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.forward = facingOf(user);

        // Short effects borrow a 30-tick span for the ratios. For duration 40, kindleEnd = min(13,
        // 13) = 13 and rippleEnd = max(19, min(38, 27)) = 27. For duration 10, rippleEnd = max(12,
        // 8) = 12, so rippleEnd can pass duration.
        int span = Math.max(MIN_SPAN, duration);

        this.kindleEnd = Math.min(Math.max(6, duration / 3), Math.max(8, Math.round(span * KINDLE_AT)));
        this.rippleEnd = Math.max(kindleEnd + 6, Math.min(duration - 2, Math.round(span * RIPPLE_AT)));

        // The curtain stands half the user's wider horizontal extent plus STANDOFF in front of the
        // feet, so it clears the body.
        double ahead = Math.max(body().getXsize(), body().getZsize()) * 0.5 + STANDOFF;
        this.curtainAt = feet().add(forward.scale(ahead));

        int mid = BANDS / 2;

        // Every third band from the middle seeds early; the rest fill in after kindling
        for (int i = 0; i < BANDS; i++) {
            int out = Math.abs(i - mid);

            // Java's % keeps the sign, so i = 0, 3, 6, 9 and 12 all seed. With kindleEnd 13, band
            // 6 starts at tick 1, bands 3 and 9 at tick 3, and bands 0 and 12 at tick 5. Band 5
            // fills in at tick 15 and band 1 at tick 19.
            born[i] = (i - mid) % SEED_STEP == 0
                    ? 1 + (out / SEED_STEP) * SEED_STAGGER
                    : kindleEnd + 1 + out * FILL_STAGGER;
        }
    }

    private static Vec3 facingOf(Entity user) {
        if (user == null) {
            return new Vec3(1, 0, 0);
        }

        // Yaw in degrees maps to the horizontal vector (-sin, 0, cos). A null user or a degenerate
        // vector falls back to +X.
        double yaw = Math.toRadians(user.getYRot());

        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));

        return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    private Vec3 right() {
        // Quarter turn of forward in the horizontal plane, used as the axis across the curtain.
        return new Vec3(forward.z, 0, -forward.x);
    }

    private double spacing() {
        return Math.max(0.5, size() * 0.4) * spread;
    }

    private double halfBand() {
        return spacing() * 0.42;
    }

    private double bandU(int i) {
        // 6.0 is the middle index, so band 6 sits at u = 0 and bands 0 and 12 sit six spacings to
        // either side.
        return (i - 6.0) * spacing();
    }

    private double naturalTop() {
        return curtainAt.y + Math.max(3.0, height() * 2.3);
    }

    private double topY() {
        // A NaN standingTop means no screen has been followed yet, so the ceiling comes from the
        // user's height.
        return !Double.isNaN(standingTop) ? standingTop : naturalTop();
    }

    private double fullDrop() {
        return Math.max(1.6, Math.min(topY() - curtainAt.y - HEM_CLEAR, height() * 1.9));
    }

    private float bandAlpha(int i, float t) {
        return Math.max(0F, Math.min(1F, (t - born[i]) / BAND_FADE));
    }

    private double drop(int i, float t) {
        // The band fades in over BAND_FADE ticks and hangs to 34% of fullDrop. The other 66% grows
        // on a smoothstep that starts at kindleEnd, or at birth for later bands. With kindleEnd 13
        // and rippleEnd 27, band 6 at t = 20 has k = 0.5 and ease 0.5, giving 0.67 of fullDrop. A
        // band born after rippleEnd still grows over at least MIN_GROW ticks.
        float appear = Math.max(0F, Math.min(1F, (t - born[i]) / BAND_FADE));
        float start = Math.max(born[i], kindleEnd);
        float k = Math.max(0F, Math.min(1F, (t - start) / Math.max(MIN_GROW, rippleEnd - start)));
        float ease = k * k * (3 - 2 * k);

        return fullDrop() * (SHORT_REACH * appear + (1 - SHORT_REACH) * ease);
    }

    private double amplitude(float t) {
        // Before kindleEnd the ripple runs at 22% of RIPPLE_AMP. It reaches full strength over 12
        // ticks, and settleKick can scale it by up to 2.1.
        float k = Math.max(0F, Math.min(1F, (t - kindleEnd) / AMP_RAMP));

        return RIPPLE_AMP * (AMP_KINDLE + (1 - AMP_KINDLE) * k) * (1 + SETTLE_AMP * settleKick);
    }

    private double ripple(double u, float s, float t) {
        double a = amplitude(t);

        // The main wave travels across u over time, and the s term shifts its phase further down
        // the band. A weaker cross wave adds a second rhythm. The result pushes points along
        // forward, not sideways.
        return a * (Math.sin(u * WAVE_K - t * WAVE_SPEED + s * WAVE_FALL)
                + 0.45 * Math.sin(u * CROSS_K + t * CROSS_SPEED));
    }

    private Vec3 bandPoint(int i, float s, float t, double side) {
        double u = bandU(i) + side * halfBand();

        // s runs from 0 at the ceiling to 1 at the lowest point, and side in units of halfBand
        // offsets across the ribbon's width.
        Vec3 at = curtainAt.add(right().scale(u)).add(forward.scale(ripple(u, s, t)));

        return new Vec3(at.x, topY() - drop(i, t) * s, at.z);
    }

    private static int veilColor(float s) {
        // Violet at the top blends to cyan halfway down and to green at the hem.
        return s < 0.5F
                ? FxGeometry.lerpColor(VIOLET, CYAN, s * 2F)
                : FxGeometry.lerpColor(CYAN, GREEN, (s - 0.5F) * 2F);
    }

    private float shimmer(int i, float s, float t) {
        // p climbs through [0, 1) about every 17 ticks, and the bright spot sits where s = 1 - p,
        // so it climbs from hem to top. Each band is offset by 0.11 of a cycle, and brightness
        // falls linearly to zero at PULSE_HALF away.
        double phase = t * PULSE_SPEED + i * PULSE_STAGGER;
        double p = phase - Math.floor(phase);
        double d = Math.abs(1F - s - p);

        return (float) Math.max(0, 1 - d / PULSE_HALF);
    }

    private void followScreen() {
        // castingScreen runs every tick. Only a successful standingScreen fills real and moves the
        // curtain; otherwise all shared state stays as it was.
        ScreenFieldFx.castingScreen(curtainAt, forward, "auroraveil");

        double[] real = new double[6];

        if (!ScreenFieldFx.standingScreen(curtainAt, forward, "auroraveil", real)) {
            return;
        }

        Vec3 want = new Vec3(real[0], real[1], real[2]);

        // Every quantity moves 18% of the way to its target per tick, so jumps in the reported
        // screen arrive smoothly.
        curtainAt = curtainAt.add(want.subtract(curtainAt).scale(FIELD_EASE));

        Vec3 heading = new Vec3(-Math.sin(real[3]), 0, Math.cos(real[3]));
        Vec3 eased = forward.add(heading.subtract(forward).scale(FIELD_EASE));

        if (eased.lengthSqr() > 1.0E-6) forward = eased.normalize();

        double base = Math.max(0.5, size() * 0.4);
        // real[4] is matched against ROW_IN_SLOTS base spacings. For example, base 0.5 and real[4]
        // = 6.42 give a target spread of 2.
        double wantSpread = real[4] / (ROW_IN_SLOTS * base);
        spread += (wantSpread - spread) * FIELD_EASE;

        // The first follow eases from the height-based ceiling, so the top does not jump from NaN.
        double from = !Double.isNaN(standingTop) ? standingTop : naturalTop();
        double under = real[1] + real[5];
        standingTop = from + (under - from) * FIELD_EASE;
    }

    @Override
    protected void onTick() {
        // The decay runs before the events, so settle() leaves settleKick at exactly 1 for the
        // tick it fires. The screen follow also runs first, so this tick's sounds and motes use
        // the updated position.
        settleKick *= SETTLE_DECAY;

        followScreen();

        if (age == 1) {
            kindle();
        }

        if (age <= kindleEnd) {
            gatherSelf(0.55F);
        }

        for (int i = 0; i < BANDS; i++) {
            if (age == born[i]) {
                bandCatches(i);
            }
        }

        if (age == kindleEnd) {
            lengthen();
        }

        if (age > kindleEnd && age % SHIMMER_PERIOD == 0) {
            shimmerChime();
        }

        if (age > kindleEnd && age % 3 == 0) {
            driftMote();
        }

        if (age == rippleEnd) {
            settle();
        }
    }

    private void kindle() {
        channelSelf(rippleEnd);

        // Sounds play halfway up the curtain from its base, which follows the eased screen height.
        Vec3 c = curtainAt.add(0, (topY() - curtainAt.y) * 0.5, 0);

        sound(c, SoundEvents.AMETHYST_BLOCK_CHIME, 0.35F, 0.9F);
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.30F, 1.55F);
        sound(c, SoundEvents.SNOW_PLACE, 0.28F, 1.35F);

        traumaNear(0.06F, 14);
    }

    private void bandCatches(int i) {
        Vec3 at = bandPoint(i, 0.35F, age, 0);

        // Band index maps to 0 through 1, raising the bell pitch from 1.25 to 1.80 across the
        // curtain.
        float step = i / (float) (BANDS - 1);

        sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.16F, 1.25F + step * 0.55F);

        for (int k = 0; k < 2; k++) {
            Vec3 p = bandPoint(i, 0.2F + rnd.nextFloat() * 0.6F, age, (rnd.nextDouble() - 0.5) * 2);

            mote(p, new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.012)), 14 + rnd.nextInt(6),
                    0.045F, PALE, CYAN, -0.002F, 0.95F);
        }
    }

    private void lengthen() {
        swaySelf(3, 12F);

        Vec3 c = curtainAt.add(0, (topY() - curtainAt.y) * 0.6, 0);

        sound(c, SoundEvents.BEACON_AMBIENT, 0.22F, 1.45F);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.30F, 1.15F);
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.26F, 1.8F);

        traumaNear(0.05F, 16);
    }

    private void shimmerChime() {
        // Cycles through 1, 2, 3, 4 and 0, stepping the chime pitches in a repeating five-note
        // pattern.
        shimmerStep = (shimmerStep + 1) % 5;

        Vec3 c = curtainAt.add(0, (topY() - curtainAt.y) * 0.55, 0);

        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.14F, 1.20F + shimmerStep * 0.16F);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.10F, 1.60F + shimmerStep * 0.08F);
    }

    private void driftMote() {
        int i = rnd.nextInt(BANDS);

        // Bands that have not yet faded in are skipped, so no mote appears where no ribbon is
        // drawn.
        if (bandAlpha(i, age) <= 0.05F) return;

        Vec3 at = bandPoint(i, 0.55F + rnd.nextFloat() * 0.45F, age, (rnd.nextDouble() - 0.5) * 2);

        mote(at, new Vec3(0, 0.035 + rnd.nextDouble() * 0.03, 0).add(jitter(0.01)),
                16 + rnd.nextInt(8), 0.040F, PALE, GREEN, -0.0015F, 0.96F);
    }

    private void settle() {
        settleKick = 1F;

        swaySelf(2, 14F);

        Vec3 c = curtainAt.add(0, (topY() - curtainAt.y) * 0.5, 0);

        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.30F, 1.35F);
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.24F, 2.0F);
        sound(c, SoundEvents.SNOW_PLACE, 0.20F, 1.7F);
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (int i = 0; i < BANDS; i++) {
            float a = bandAlpha(i, t);

            if (a <= 0.02F) continue;

            // Each band is drawn twice: first a wider pass at 1.75 times the width and 30% weight
            // as a glow, then the core at full width.
            strip(b, cam, i, t, a * fade, SOFT_SWELL, 0.30F);
            strip(b, cam, i, t, a * fade, 1F, 1F);
        }

        hangingEdge(b, cam, t);
    }

    private void strip(VertexConsumer b, Vec3 cam, int i, float t, float alpha, float swell, float weight) {
        for (int k = 0; k < SEGS; k++) {
            // SEGS quads run from the ceiling down. Shimmer brightness pulls each vertex colour up
            // to 75% toward white and raises its alpha above BASE_ALPHA, and alpha drops by up to
            // 35% toward the hem.
            float s0 = k / (float) SEGS;
            float s1 = (k + 1) / (float) SEGS;

            Vec3 p00 = bandPoint(i, s0, t, -swell);
            Vec3 p01 = bandPoint(i, s1, t, -swell);
            Vec3 p11 = bandPoint(i, s1, t, swell);
            Vec3 p10 = bandPoint(i, s0, t, swell);

            float b0 = shimmer(i, s0, t);
            float b1 = shimmer(i, s1, t);

            int c0 = FxGeometry.lerpColor(veilColor(s0), WHITE, b0 * 0.75F);
            int c1 = FxGeometry.lerpColor(veilColor(s1), WHITE, b1 * 0.75F);

            float a0 = (BASE_ALPHA + PULSE_ALPHA * b0) * (1 - s0 * 0.35F) * alpha * weight;
            float a1 = (BASE_ALPHA + PULSE_ALPHA * b1) * (1 - s1 * 0.35F) * alpha * weight;

            FxGeometry.quadShaded(b, cam, p00.x, p00.y, p00.z, c0, a0, p01.x, p01.y, p01.z, c1, a1,
                    p11.x, p11.y, p11.z, c1, a1, p10.x, p10.y, p10.z, c0, a0);
        }
    }

    private void hangingEdge(VertexConsumer b, Vec3 cam, float t) {
        Vec3 prev = null;
        float prevA = 0F;

        // settleKick thickens the bar by up to 80% when the curtain settles.
        float bar = EDGE_BAR * (1 + SETTLE_EDGE * settleKick);

        for (int i = 0; i < BANDS; i++) {
            Vec3 at = bandPoint(i, 0F, t, 0);
            float a = bandAlpha(i, t) * fade;

            // A bar joins the top points of adjacent bands only when both are visible. It takes
            // the dimmer of the two alphas and the brighter of their top shimmers.
            if (prev != null && Math.min(a, prevA) > 0.02F) {
                float lit = Math.max(shimmer(i, 0F, t), shimmer(Math.max(0, i - 1), 0F, t));

                int color = FxGeometry.lerpColor(VIOLET, WHITE, lit);
                float alpha = (0.45F + lit * 0.45F) * Math.min(a, prevA);

                FxGeometry.cylinder(b, cam, prev, at, bar, bar, EDGE_SIDES, color, color, alpha, alpha);
            }

            prev = at;
            prevA = a;
        }
    }
}
