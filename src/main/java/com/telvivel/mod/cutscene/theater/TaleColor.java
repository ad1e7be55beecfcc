package com.telvivel.mod.cutscene.theater;

/**
 * Color conversions for the tale: sRGB to linear light, and linear light
 * through exposure and a tone curve back to gamma-encoded display color.
 */
final class TaleColor {

    private TaleColor() {}

    /** An 8-bit RGB color as linear light. */
    static float[] linear(int rgb) {
        // Channels are taken from bits 16-23, 8-15 and 0-7; any alpha byte above them is ignored.
        return new float[] {channel(rgb >> 16 & 0xFF), channel(rgb >> 8 & 0xFF), channel(rgb & 0xFF)};
    }

    /** Linear light scaled by the emitter's intensity. */
    static float[] light(int rgb, double intensity) {
        float[] c = linear(rgb);
        for (int i = 0; i < 3; i++) {
            c[i] *= (float) intensity;
        }
        return c;
    }

    /**
     * Standard sRGB decode: 0.0773993808 is 1/12.92, and 0.9478672986 and 0.0521327014 are 1/1.055
     * and 0.055/1.055, so 255 maps to 1.0 and 0 to 0.0.
     */
    private static float channel(int value) {
        double c = value / 255.0;
        return (float) (c < 0.04045 ? c * 0.0773993808 : Math.pow(c * 0.9478672986 + 0.0521327014, 2.4));
    }

    /**
     * Applies exposure and the ACES-style display transform to a linear
     * color and returns it gamma-encoded.
     */
    static float[] display(float[] linear, double exposure) {
        // Exposure is divided by 0.6, so an exposure of 0.6 leaves linear values unscaled before
        // the curve.
        double s = exposure / 0.6;
        double r = linear[0] * s, g = linear[1] * s, b = linear[2] * s;
        // ACES input transform, fitted.
        double ir = 0.59719 * r + 0.35458 * g + 0.04823 * b;
        double ig = 0.07600 * r + 0.90834 * g + 0.01566 * b;
        double ib = 0.02840 * r + 0.13383 * g + 0.83777 * b;
        ir = fit(ir);
        ig = fit(ig);
        ib = fit(ib);
        double or = 1.60475 * ir - 0.53108 * ig - 0.07367 * ib;
        double og = -0.10208 * ir + 1.10813 * ig - 0.00605 * ib;
        double ob = -0.00327 * ir - 0.07276 * ig + 1.07602 * ib;
        return new float[] {srgb(or), srgb(og), srgb(ob)};
    }

    private static double fit(double v) {
        // Rational fit of the tone curve; it goes slightly negative near zero, which srgb later
        // clamps.
        return (v * (v + 0.0245786) - 0.000090537) / (v * (0.983729 * v + 0.432951) + 0.238081);
    }

    private static float srgb(double c) {
        // Clamping keeps negatives out of pow and caps bright values at display white.
        c = Math.max(0.0, Math.min(1.0, c));
        return (float) (c < 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055);
    }
}
