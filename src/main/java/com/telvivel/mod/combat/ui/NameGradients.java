package com.telvivel.mod.combat.ui;

import net.minecraft.Util;

/**
 * Live color fields for the animated cosmetic name gradients: the colors between stops blend
 * smoothly and sweep in screen-anchored bands. Still text: never a texture, never an animated
 * backdrop.
 *
 * <p>The band anchor is the glyph's screen position, so names drawn side by side sweep along
 * the same wave. Phase comes from the Util clock ONLY (never frame order).
 */
public final class NameGradients {
    public static final int VOID_RIFT = 0xAA00FF;
    public static final int MEGA = 0xFFAA01;
    public static final int PRIMAL_MAGMA = 0xE13A1E;
    public static final int PRIMAL_TIDE = 0x1E6FE1;

    /**
     * A sweep definition: stops across one span, how many pixels per full cycle, and how fast
     * the span scrolls (fractions of a cycle per second; negative reverses the direction).
     */
    private record Gradient(float[] stops, int[] colors, float bandPx, float driftPerSecond) {}

    /** Void Rift: a violet ground with a pink crest and a pale cyan highlight. */
    private static final Gradient VOID_RIFT_GRADIENT = new Gradient(
            new float[]{0f, 0.40f, 0.62f, 0.78f, 1f},
            new int[]{0x7A1FE0, 0xFF3FD8, 0x8FF6FF, 0x7A1FE0, 0x7A1FE0},
            64f, 0.22f);     // ~4.5 s per lap rightward

    /**
     * MEGA: gold through orange into pink, with a pale flash. The band is deliberately WIDE
     * so adjacent letters don't alternate hue.
     */
    private static final Gradient MEGA_GRADIENT = new Gradient(
            new float[]{0f, 0.30f, 0.52f, 0.70f, 0.78f, 1f},
            new int[]{0xFFB21E, 0xFF7A1A, 0xFF4F9A, 0xFFB21E, 0xFFF0B0, 0xFFB21E},
            72f, 0.30f);     // ~3.3 s per lap

    /**
     * Primal Magma: a dark red ground with one hot orange-to-yellow seam passing through.
     */
    private static final Gradient PRIMAL_MAGMA_GRADIENT = new Gradient(
            new float[]{0f, 0.45f, 0.70f, 0.80f, 1f},
            new int[]{0xB3170C, 0xFF6A13, 0xFFC845, 0xB3170C, 0xB3170C},
            80f, 0.16f);     // slow simmer, ~6 s per lap

    /** Primal Tide: a deep blue ground with one rolling light crest. */
    private static final Gradient PRIMAL_TIDE_GRADIENT = new Gradient(
            new float[]{0f, 0.45f, 0.70f, 0.80f, 1f},
            new int[]{0x123A9E, 0x1E7BFF, 0x6FF0FF, 0x123A9E, 0x123A9E},
            80f, 0.16f);

    private NameGradients() {}

    /**
     * {@code key} being one of the gradient keys above; {@code x} the glyph's screen x;
     * white for any other key, so callers never branch on which cosmetic they hold.
     */
    public static int colorAt(int key, float x) {
        Gradient gradient = switch (key) {
            case VOID_RIFT -> VOID_RIFT_GRADIENT;
            case MEGA -> MEGA_GRADIENT;
            case PRIMAL_MAGMA -> PRIMAL_MAGMA_GRADIENT;
            case PRIMAL_TIDE -> PRIMAL_TIDE_GRADIENT;
            default -> null;
        };
        // Any key other than the four gradient keys gives opaque white (alpha included), while
        // gradient samples carry no alpha byte.
        return gradient == null ? 0xFFFFFFFF : sample(gradient, x);
    }

    /** One ramp sample at screen x under the gradient's live band phase. */
    private static int sample(Gradient gradient, float x) {
        // Folding the clock into one hour keeps the float seconds small enough to stay precise;
        // there is a phase jump once per hour.
        float seconds = (Util.getMillis() % 3_600_000L) / 1000f;
        float t = x / gradient.bandPx() - seconds * gradient.driftPerSecond();
        // Keeps only the fractional part, so t is in [0, 1) for negative values too (floor, not
        // truncation).
        t -= Math.floor(t);
        float[] stops = gradient.stops();
        int[] colors = gradient.colors();
        for (int i = 1; i < stops.length; i++) {
            if (t <= stops[i]) {
                float span = stops[i] - stops[i - 1];
                // A zero-width span gives f = 0 instead of dividing by zero.
                float f = span <= 0f ? 0f : (t - stops[i - 1]) / span;
                // Worked example: f = 0.5 stays 0.5, while f = 0.25 becomes 0.156, easing in and
                // out at each stop.
                f = f * f * (3f - 2f * f);   // smoothstep: soft handoffs between stops
                return lerp(colors[i - 1], colors[i], f);
            }
        }
        // Reached only if the last stop is below 1; every gradient here ends at 1.
        return colors[0];
    }

    private static int lerp(int a, int b, float f) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
        // Each channel stays within 0..255 because f is in 0..1, so no masking is needed; the
        // result has no alpha byte.
        return (r << 16) | (g << 8) | bl;
    }
}
