package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Imprison</b> &mdash; four small geometric <b>warding sigils</b> rise in
 * turn around the body, then grow outward into the bars of a cage. The cage
 * locks shut with a white flash and an inward burst of motes, the bars go dark
 * one by one, and the sealed cage holds until the effect ends. Built from shaft
 * and glyph geometry rather than any sprite.
 */
final class ImprisonFx extends AbstractSelfFx {
    // Palette: violet glyphs, pale highlight, white lock flash, a dark glyph
    // overlay and a dull rim colour for bars whose light is out.
    private static final int GLYPH_VIOLET = 0xFF8A3CFF;
    private static final int GLYPH_PALE = 0xFFD8B6FF;
    private static final int LOCK_WHITE = 0xFFFFFFFF;
    private static final int DEAD_GLYPH = 0xFF24_1A38;
    private static final int RIM_DULL = 0xFF3A_2A55;

    // Phase clock (ticks after cast).
    private static final int RISE_START = 0, RISE_END = 18;         // parade: sigils rise around the body
    private static final int[] SIGIL_TICKS = {2, 6, 10, 14};        // start tick of each bar's sigil
    private static final int RISE_TICKS = 8;                        // sigil rise time
    private static final int FLY_START = 18, BAR_STAGGER = 2, BAR_GROW = 8;
    private static final int FLY_END = 32;                          // last bar fully raised
    private static final int LOCK_TICK = FLY_END;                   // cage locks
    private static final int[] DARK_TICKS = {34, 36, 38, 40};       // each bar's light starts going out
    private static final int DARK_TICKS_EACH = 5;
    private static final int LOCK_END = 42;
    private static final int HOLD_START = 42, HOLD_END = 50;        // sealed hold

    // The cage: four bars ringing the body at 90-degree intervals, each a
    // stack of sigils.
    private static final int BARS = 4, STACK = 3;
    private static final int WIRE_SIDES = 5;
    private static final int RING_SEGS = 10;
    // Wire thickness as a share of sigil radius: lit bars, and the thicker
    // dark overlay.
    private static final float WIRE_LIT = 0.11f, WIRE_DEAD = 0.16f;

    private static final double LOCK_PULL = 0.12;

    private final double bodyR;
    private Vec3 cageCenter;
    private Vec3 cageFeet;
    private double cageTop;
    private boolean locked;
    private float lockFlash;

    ImprisonFx(Entity user, Vec3 target, float scale, int durationTicks) {
        super(user, target, scale, durationTicks);
        // Cage scales to the body, with a minimum radius.
        this.bodyR = Math.max(0.45, body().getXsize() * 0.5);
        this.cageCenter = center();
        this.cageFeet = feet();
        // Headroom above the head is 15% of the entity height, but never less than 0.25.
        this.cageTop = head().y + Math.max(0.25, height() * 0.15);
    }

    // --- phase helpers ---

    private float sigilRise(int i, float t) {
        return clamp01((t - RISE_START - SIGIL_TICKS[i]) / (float) RISE_TICKS);
    }

    private float barGrow(int i, float t) {
        return ease(clamp01((t - FLY_START - i * BAR_STAGGER) / (float) BAR_GROW));
    }

    private float barDark(int i, float t) {
        return clamp01((t - DARK_TICKS[i]) / (float) DARK_TICKS_EACH);
    }

    private double cageRadius(float t) {
        // Bars start at 1.15 body radii, flare out to 1.7 by the end of the fly phase, then shut
        // to 88% of that over 4 ticks. With bodyR 0.45 that is 0.52, then 0.77, then about 0.67.
        // The fly ramp lasts 12 ticks, so it reaches full width at tick 30, two ticks before
        // FLY_END.
        double start = bodyR * 1.15, out = bodyR * 1.7, shut = out * 0.88;
        if (t < FLY_END) return start + (out - start) * ease(clamp01((t - FLY_START) / 12f));
        return out + (shut - out) * ease(clamp01((t - FLY_END) / 4f));
    }

    private static float ease(float k) {
        // Smoothstep eases from 0 to 1 with zero slope at both ends. The input must already be
        // clamped to [0, 1].
        return k * k * (3f - 2f * k);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** The outward angle of bar {@code i} — all four bars ring the body. */
    private double barAngle(int i) {
        // The 45-degree offset places the bars diagonally, between the four axis directions. Bar i
        // + 2 sits directly opposite bar i.
        return Math.PI / 2 * i + Math.PI / 4;
    }

    @Override
    protected void onTick() {
        float t = age;

        // === CAST ===
        if (age == 1) {
            channelSelf(FLY_END);
            sound(center(), SoundEvents.EVOKER_PREPARE_ATTACK, 0.7f, 1.1f);
        }

        // === PARADE — four sigils rise in turn around the body, each with a
        // chime as it appears and a trail of motes while it climbs.
        if (age < RISE_END) {
            gatherSelf(0.35f + 0.02f * age);
            // Re-anchor the cage to the body each tick during the parade.
            cageCenter = center();
            cageFeet = feet();
            cageTop = head().y + Math.max(0.25, height() * 0.15);
            for (int i = 0; i < BARS; i++) {
                if (age == SIGIL_TICKS[i]) {
                    sound(center(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.5f, 0.9f + i * 0.17f);
                    sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 1.2f + i * 0.1f);
                }
                float r = sigilRise(i, t);
                // Motes are emitted only while a sigil is mid-climb, and only on even ticks.
                if (r > 0f && r < 1f && age % 2 == 0) {
                    double a = barAngle(i);
                    Vec3 at = cageFeet.add(Math.cos(a) * bodyR * 1.15,
                            0.1 + (cageTop - cageFeet.y) * 0.55 * r,
                            Math.sin(a) * bodyR * 1.15);
                    mote(at.add(jitter(0.12)), new Vec3(0, 0.02, 0).add(jitter(0.01)),
                            10 + rnd.nextInt(6), 0.05f, GLYPH_PALE, GLYPH_VIOLET, 0f, 0.93f);
                }
            }
        }

        // === RISE — sigils grow out into bars; each bar chimes as it reaches
        // full size.
        if (age == RISE_END) {
            sound(cageCenter, SoundEvents.ILLUSIONER_CAST_SPELL, 0.7f, 0.9f);
        }
        if (age >= RISE_END && age <= FLY_END) {
            braceSelf(0.40f);
            for (int i = 0; i < BARS; i++) {
                // A bar chimes once, on the first tick its growth reaches 1. Comparing with the
                // previous tick keeps the sound from repeating while the bar stays full. Bar i
                // finishes at tick 18 + 2i + 8, so the bars chime at ticks 26, 28, 30 and 32.
                if (barGrow(i, t) >= 1f && barGrow(i, t - 1f) < 1f) {
                    sound(cageCenter, SoundEvents.GLASS_PLACE, 0.5f, 0.8f + i * 0.12f);
                    sound(cageCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.34f, 1.1f + i * 0.1f);
                }
            }
        }

        // === LOCK — the cage shuts with a flash and an inward burst of motes.
        if (!locked && age >= LOCK_TICK) {
            locked = true;
            lockFlash = 1f;
            sound(cageCenter, SoundEvents.SHIELD_BLOCK, 0.9f, 0.6f);
            sound(cageCenter, SoundEvents.CHAIN_PLACE, 0.7f, 0.55f);
            sound(cageCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.5f);
            traumaNear(0.15f, 18.0);
            crushSelf();
            for (int k = 0; k < 20; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(cageCenter.add(out.scale(cageRadius(t))),
                        out.scale(-0.04 - rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                        12 + rnd.nextInt(8), 0.055f, LOCK_WHITE, GLYPH_VIOLET, 0.004f, 0.93f);
            }
        }

        // === SUPPRESS — the bars go dark one by one, each with a low clink.
        if (age < LOCK_END) {
            if (age >= LOCK_TICK) braceSelf(0.60f);
            for (int i = 0; i < BARS; i++) {
                if (age == DARK_TICKS[i]) {
                    sound(cageCenter, SoundEvents.DEEPSLATE_PLACE, 0.42f, 0.9f - i * 0.1f);
                    sound(cageCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.26f, 0.92f - i * 0.1f);
                }
            }
        }

        // === HOLD — the sealed cage, with a faint chain rattle every few ticks.
        if (age == LOCK_END) {
            sound(cageCenter, SoundEvents.CONDUIT_DEACTIVATE, 0.45f, 0.6f);
        }
        if (age >= LOCK_END && age < HOLD_END) {
            braceSelf(0.45f);
            if (age % 4 == 0) sound(cageCenter, SoundEvents.CHAIN_HIT, 0.16f, 0.6f + rnd.nextFloat() * 0.2f);
        }

        // The decay is applied every tick, so the lock flash falls by 15% a tick. It drops below
        // the 0.04 draw threshold after about 20 ticks.
        lockFlash *= 0.85f;
    }

    // --- rendering ---

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float radius = (float) cageRadius(t);
        float breathe = 0.75f + 0.25f * (float) Math.sin(t * 0.22);

        // Bars — drawn as sigil wireframes, fading to the dull rim colour once
        // their light is out.
        for (int i = 0; i < BARS; i++) {
            float dark = barDark(i, t);
            int live = FxGeometry.lerpColor(GLYPH_VIOLET, GLYPH_PALE, breathe * 0.5f);
            int c = FxGeometry.lerpColor(live, RIM_DULL, dark);
            // Lit bars use 0.62 alpha and fully dark bars 0.26. The dark overlay from renderDark
            // then covers them.
            float a = (0.62f * (1f - dark) + 0.26f * dark) * breathe * fade;
            drawColumn(buffer, cam, i, t, radius, c, c, WIRE_LIT, a);
        }

        // Rims — a ground ring at the feet and a ring at the top of the cage,
        // dimmed by how much light is left across the bars.
        if (age >= FLY_START) {
            float held = clamp01((t - FLY_START) / 8f) * fade;
            float lit = 1f;
            // Each darkened bar removes 22% of the rim light. The floor of 0.45 stops four dark
            // bars (1 - 0.88 = 0.12) from fading the rims almost out.
            for (int i = 0; i < BARS; i++) lit -= barDark(i, t) * 0.22f;
            lit = Math.max(0.45f, lit);
            FxGeometry.ring(buffer, cam, cageCenter.x, cageFeet.y + 0.05, cageCenter.z,
                    radius, 0.10f, GLYPH_VIOLET, 0.30f * held * lit * breathe, 22);
            FxGeometry.ring(buffer, cam, cageCenter.x, cageTop, cageCenter.z,
                    radius, 0.08f, GLYPH_VIOLET, 0.24f * held * lit * breathe, 22);
        }

        // Lock sweep — a white shockwave ring racing out along the floor and a
        // brief flash across the crown from each bar.
        if (lockFlash > 0.04f) {
            double span = cageTop - cageFeet.y;
            double crownY = cageFeet.y + span * 0.84;
            double reach = 0.35 + 0.55 * (1f - lockFlash);
            for (int i = 0; i < BARS; i++) {
                // Each crown flash runs from a bar toward the opposite bar. Reach grows from 35%
                // to 90% of that chord as lockFlash decays.
                double a0 = barAngle(i), a1 = barAngle((i + 2) % BARS);
                Vec3 from = new Vec3(cageCenter.x + Math.cos(a0) * radius, crownY, cageCenter.z + Math.sin(a0) * radius);
                Vec3 to = new Vec3(cageCenter.x + Math.cos(a1) * radius, crownY, cageCenter.z + Math.sin(a1) * radius);
                FxGeometry.shard(buffer, cam, from, from.lerp(to, reach), radius * 0.08f, LOCK_WHITE, GLYPH_PALE, 0.72f * lockFlash * fade);
            }
            FxGeometry.ring(buffer, cam, cageCenter.x, cageFeet.y + 0.06, cageCenter.z,
                    radius * (1f + 1.6f * (1f - lockFlash)), 0.22f, LOCK_WHITE, 0.45f * lockFlash * fade, 22);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float radius = (float) cageRadius(t);
        for (int i = 0; i < BARS; i++) {
            float dark = barDark(i, t);
            // Bars with almost no darkness are skipped, so the dark overlay does not draw
            // near-invisible geometry.
            if (dark <= 0.02f) continue;
            drawColumn(fog, cam, i, t, radius, DEAD_GLYPH, RIM_DULL, WIRE_DEAD, 0.92f * dark * fade);
        }
    }

    /**
     * One bar: before it starts growing it is a single sigil rising beside the
     * body; once growing, a stack of sigils pushed outward toward the cage
     * radius.
     */
    private void drawColumn(VertexConsumer out, Vec3 cam, int i, float t, float radius,
                            int color, int colorB, float wireFrac, float alpha) {
        if (alpha <= 0.01f) return;
        float grow = barGrow(i, t);
        float rise = sigilRise(i, t);
        // A bar whose sigil has not begun rising draws nothing at all, even when its growth or
        // darkness is already under way.
        if (rise <= 0.01f) return;
        double a = barAngle(i);
        Vec3 outward = new Vec3(Math.cos(a), 0, Math.sin(a));
        double r = bodyR * 1.15 + (radius - bodyR * 1.15) * grow;

        double span = cageTop - cageFeet.y;
        // The sigil radius is capped so that three stacked sigils fit the span between the feet
        // and the cage top. It never exceeds 0.85 of the body radius.
        double sigilR = Math.min(bodyR * 0.85, span / 4.800000000000001);
        float wire = (float) (sigilR * wireFrac);
        Vec3 fwd = new Vec3(-outward.z, 0, outward.x); // tangent
        Vec3 up = new Vec3(0, 1, 0);                   // vertical
        Vec3[] f = {fwd, up};

        // Before growth begins, the bar is a single sigil rising beside the body. This matches the
        // parade motes, which use the same 1.15 body-radius offset and 0.55-span climb.
        if (grow <= 0.01f) {
            // Not yet growing: a single sigil rising beside the body.
            Vec3 at = cageFeet.add(outward.scale(r)).add(0, 0.12 + span * 0.55 * rise, 0);
            sigil(out, cam, at, f, i, (float) sigilR, wire, color, colorB, alpha, rise);
            return;
        }

        // The stacked sigils up the bar — the middle one fully shown, the
        // outer two fading in and widening as the bar grows.
        for (int k = 0; k < STACK; k++) {
            // Only the middle sigil is shown as soon as growth starts. The outer two stay hidden
            // until growth passes 0.25, then scale from 70% to full size and from 55% to full
            // alpha.
            float mine = (k == 1) ? 1f : clamp01((grow - 0.25f) / 0.75f);
            if (mine <= 0.01f) continue;
            double y = cageFeet.y + span * (0.16 + 0.34 * k);
            Vec3 at = cageFeet.add(outward.scale(r)).add(0, y - cageFeet.y, 0);
            sigil(out, cam, at, f, i, (float) sigilR * (0.7f + 0.3f * mine), wire, color, colorB, alpha * (0.55f + 0.45f * mine), mine);
        }
    }

    /**
     * A warding sigil — a small geometric seal in the (tangent, up) plane, its
     * kind set by the bar. {@code reveal} draws it stroke by stroke, so the
     * glyph is visibly written as it rises.
     */
    private void sigil(VertexConsumer out, Vec3 cam, Vec3 at, Vec3[] f, int kind,
                       float r, float wire, int color, int colorB, float alpha, float reveal) {
        switch (kind) {
            case 0 -> {
                // A ring whose gap closes as it is revealed, then a cross of
                // diameters across it.
                int n = 12;
                // The reveal maps onto 12 steps, but the ring has only 10 segments. Steps 11 and
                // 12 draw the horizontal and then the vertical diameter, so the cross appears only
                // once the ring is closed. Keep n equal to RING_SEGS + 2, or the cross will never
                // be drawn.
                int drawn = Math.max(1, (int) (n * reveal));
                // The loop stops at whichever is smaller, the segment count or the drawn steps.
                // Steps past 10 fall through to the diameters below.
                for (int i = 0; i < RING_SEGS && i < drawn; i++) {
                    double a0 = Math.PI * 2 / RING_SEGS * i, a1 = Math.PI * 2 / RING_SEGS * (i + 1);
                    stroke(out, cam, at, f, Math.cos(a0) * r, Math.sin(a0) * r,
                            Math.cos(a1) * r, Math.sin(a1) * r, wire, color, colorB, alpha);
                }
                if (drawn > RING_SEGS) stroke(out, cam, at, f, -r, 0, r, 0, wire, color, colorB, alpha);
                if (drawn > RING_SEGS + 1) stroke(out, cam, at, f, 0, -r, 0, r, wire, color, colorB, alpha);
            }
            case 1 -> {
                // A triangle, then its inverted twin drawn inside it.
                double[][] tri = triangle(r, false);
                double[][] inner = triangle(r * 0.55f, true);
                // The first three reveal steps draw the outer triangle and the next three draw the
                // inner one. Because drawn is at least 1, one edge shows from the start.
                int drawn = Math.max(1, (int) (6 * reveal)); // three edges, then three
                for (int i = 0; i < 3 && i < drawn; i++) {
                    stroke(out, cam, at, f, tri[i][0], tri[i][1], tri[i][2], tri[i][3], wire, color, colorB, alpha);
                }
                for (int i = 0; i < 3 && i + 3 < drawn; i++) {
                    stroke(out, cam, at, f, inner[i][0], inner[i][1], inner[i][2], inner[i][3], wire * 0.8f, color, colorB, alpha * 0.85f);
                }
            }
            case 2 -> {
                // Three chevrons, bottom to top, each narrower than the last.
                int drawn = Math.max(1, (int) (6 * reveal));
                for (int c = 0; c < 3; c++) {
                    double y = -r * 0.75 + r * 0.75 * c;
                    double w = r * (1.0 - c * 0.22);
                    // Chevron c uses reveal steps 2c and 2c + 1, left arm first, then right arm.
                    if (c * 2 < drawn) stroke(out, cam, at, f, -w, y + r * 0.5, 0, y, wire, color, colorB, alpha);
                    if (c * 2 + 1 < drawn) stroke(out, cam, at, f, 0, y, w, y + r * 0.5, wire, color, colorB, alpha);
                }
            }
            default -> {
                // A square, then a grid of thinner lines across it.
                int drawn = Math.max(1, (int) (8 * reveal));
                double[][] box = {
                        {-r, -r, r, -r}, {r, -r, r, r}, {r, r, -r, r}, {-r, r, -r, -r},
                        {-r * 0.33, -r, -r * 0.33, r}, {r * 0.33, -r, r * 0.33, r},
                        {-r, -r * 0.33, r, -r * 0.33}, {-r, r * 0.33, r, r * 0.33}};
                // The first four entries are the square's outline, drawn at full wire width. The
                // remaining four are grid lines, drawn thinner and fainter.
                for (int i = 0; i < box.length && i < drawn; i++) {
                    stroke(out, cam, at, f, box[i][0], box[i][1], box[i][2], box[i][3],
                            i < 4 ? wire : wire * 0.75f, color, colorB, alpha * (i < 4 ? 1f : 0.85f));
                }
            }
        }
    }

    /** Three edges of an equilateral triangle, optionally inverted, in sigil-local coords. */
    private static double[][] triangle(double r, boolean inverted) {
        double s = inverted ? -1 : 1;
        // 0.866 is sin 60°, so the three vertices lie on a circle of radius r, 120 degrees apart.
        // Setting inverted flips the triangle vertically.
        double[] px = {0, r * 0.866, -r * 0.866};
        double[] py = {r * s, -r * 0.5 * s, -r * 0.5 * s};
        return new double[][] {
                {px[0], py[0], px[1], py[1]}, {px[1], py[1], px[2], py[2]}, {px[2], py[2], px[0], py[0]}};
    }

    /** One sigil stroke between two glyph-local (tangent, up) points, as a thin shaft. */
    private void stroke(VertexConsumer out, Vec3 cam, Vec3 at, Vec3[] f,
                        double x0, double y0, double x1, double y1, float wire, int color, int colorB, float alpha) {
        Vec3 a = at.add(f[0].scale(x0)).add(f[1].scale(y0));
        Vec3 b = at.add(f[0].scale(x1)).add(f[1].scale(y1));
        FxGeometry.cylinder(out, cam, a, b, wire, wire, WIRE_SIDES, color, colorB, alpha, alpha);
    }
}
