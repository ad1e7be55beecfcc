package com.telvivel.mod.casino;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * The wheel's bulbs: where they sit and how each one is lit.
 *
 * Bulbs sit on the rim, along the spokes and around the hub, on both faces of
 * the wheel. {@link #SHOWS} light shows take turns, {@link #SHOW} seconds each,
 * and each new show fades in over the last one for {@link #FADE} seconds.
 */
final class FerrisLights {
    static final int RIM_BULBS = 96;
    static final int SPOKES = 24;
    static final int SPOKE_BULBS = 7;
    static final int HUB_BULBS = 12;

    /** The car lamp colours, picked by {@code car % LAMPS.length}. */
    static final int[] LAMPS = {
            0xFF5A5A, 0xFFE070, 0x6A9CFF, 0x70E080, 0xFFA858, 0xC27AFF
    };

    /** Radius at which the spokes leave the hub. */
    static final double FLANGE = 1.3;

    /**
     * Rim bulbs sit at 22.26, which is RIM_OUT past the wheel's 22-block rim.
     */
    static final double INNER = 21.1;              // radius at which the spokes meet the rim

    /** Each spoke's cant, alternating in direction from spoke to spoke. */
    static final double TWIST = Math.toRadians(20);

    private static final double RIM_OUT = 0.26;
    private static final double HUB_RING = 1.75;

    private static final float BULB = 0.06F;
    private static final float HUB_BULB = 0.08F;

    /** Seconds each show runs. */
    private static final double SHOW = 24;
    /** Seconds over which a new show fades in over the previous one. */
    private static final double FADE = 3;
    private static final int SHOWS = 6;

    private static final int UNLIT = 0xB4B0A6;

    private FerrisLights() {}

    /** The game time the lights are drawn at, one tick behind the current one. */
    static double drawnAt(Level level, float partial) {
        // One tick behind plus the partial tick, so the time stays between known ticks and moves
        // smoothly between frames.
        return level.getGameTime() - 1.0 + partial;
    }

    /**
     * How much of the show is on, 0..1: the star brightness, doubled and
     * clamped.
     */
    static float night(ClientLevel level, float partial) {
        // Doubling makes the show reach full strength once star brightness hits half.
        return Mth.clamp(level.getStarBrightness(partial) * 2.0F, 0.0F, 1.0F);
    }

    static double[] spokeFrom(double turn, int s) {
        double a = turn + s * Math.PI * 2 / SPOKES;
        return new double[]{FLANGE * Math.cos(a), FLANGE * Math.sin(a)};
    }

    /**
     * Where spoke {@code s} meets the rim; even spokes cant one way, odd ones
     * the other.
     */
    static double[] spokeTo(double turn, int s) {
        // Spokes leave the hub at even angles but reach the rim offset by plus or minus 20
        // degrees, so neighbouring spokes cross.
        double a = turn + s * Math.PI * 2 / SPOKES + (s % 2 == 0 ? TWIST : -TWIST);
        return new double[]{INNER * Math.cos(a), INNER * Math.sin(a)};
    }

    /** Receives one bulb: its position in the wheel, size, colour, glow and whether it spills light. */
    interface Bulb {
        void at(double x, double y, double z, float size, int color, float glow, boolean spills);
    }

    /** The colours and glow of every bulb, both faces of the wheel. */
    static final class Lit {
        /**
         * Each array holds face 0 first and then face 1; a bulb's index is face times the per-face
         * count plus its number.
         */
        final int[] rimGlass = new int[2 * RIM_BULBS];
        final int[] rimLight = new int[2 * RIM_BULBS];
        final float[] rimGlow = new float[2 * RIM_BULBS];
        final int[] spokeGlass = new int[2 * SPOKES * SPOKE_BULBS];
        final int[] spokeLight = new int[2 * SPOKES * SPOKE_BULBS];
        final float[] spokeGlow = new float[2 * SPOKES * SPOKE_BULBS];
        final int[] hubGlass = new int[2 * HUB_BULBS];
        final int[] hubLight = new int[2 * HUB_BULBS];
        final float[] hubGlow = new float[2 * HUB_BULBS];

        /** Glow-weighted mean light of {@code n} rim bulbs on face {@code s}, from bulb {@code j}. */
        int rimLight(int s, int j, int n) {
            return mean(rimLight, rimGlow, s * RIM_BULBS, j, n, RIM_BULBS);
        }

        float rimGlow(int s, int j, int n) {
            return meanGlow(rimGlow, s * RIM_BULBS, j, n, RIM_BULBS);
        }

        int spokeLight(int s, int k) {
            return mean(spokeLight, spokeGlow, (s * SPOKES + k) * SPOKE_BULBS, 0, SPOKE_BULBS, SPOKE_BULBS);
        }

        float spokeGlow(int s, int k) {
            return meanGlow(spokeGlow, (s * SPOKES + k) * SPOKE_BULBS, 0, SPOKE_BULBS, SPOKE_BULBS);
        }

        int hubLight() {
            return mean(hubLight, hubGlow, 0, 0, 2 * HUB_BULBS, 2 * HUB_BULBS);
        }

        float hubGlow() {
            return meanGlow(hubGlow, 0, 0, 2 * HUB_BULBS, 2 * HUB_BULBS);
        }

        private static int mean(int[] light, float[] glow, int base, int j, int n, int round) {
            float r = 0, g = 0, b = 0, w = 0;
            for (int i = 0; i < n; i++) {
                // floorMod wraps the run round the rim, so j near the end or negative still reads
                // n bulbs in a circle.
                int k = base + Math.floorMod(j + i, round);
                int c = light[k];
                // A small floor so unlit bulbs still count.
                float e = glow[k] + 0.001F;
                // Unlike the weighted mean, n of zero would divide by zero here and in meanGlow.
                r += (c >> 16 & 0xFF) * e;
                g += (c >> 8 & 0xFF) * e;
                b += (c & 0xFF) * e;
                w += e;
            }
            // Each weight is at least 0.001, so w is never zero when n is positive, and unlit runs
            // still yield their plain average colour.
            return (int) (r / w) << 16 | (int) (g / w) << 8 | (int) (b / w);
        }

        private static float meanGlow(float[] glow, int base, int j, int n, int round) {
            float sum = 0;
            for (int i = 0; i < n; i++) {
                sum += glow[base + Math.floorMod(j + i, round)];
            }
            return sum / n;
        }
    }

    static Lit lit(double turn, double seconds, float night) {
        Lit lit = new Lit();
        for (int s = 0; s < 2; s++) {
            // Face 0 gives side -1 and face 1 gives +1; some shows run in opposite directions on
            // the two faces.
            int side = s * 2 - 1;
            for (int j = 0; j < RIM_BULBS; j++) {
                light(lit.rimGlass, lit.rimLight, lit.rimGlow, s * RIM_BULBS + j, night, seconds, 0, side,
                        j / (double) RIM_BULBS, 1.0, 22.26, j * 2 + s);
            }
            for (int k = 0; k < SPOKES; k++) {
                double[] from = spokeFrom(turn, k);
                double[] to = spokeTo(turn, k);
                for (int b = 0; b < SPOKE_BULBS; b++) {
                    double f = spokeAlong(b);
                    double x = Mth.lerp(f, from[0], to[0]);
                    double y = Mth.lerp(f, from[1], to[1]);
                    light(lit.spokeGlass, lit.spokeLight, lit.spokeGlow, (s * SPOKES + k) * SPOKE_BULBS + b, night,
                            seconds, 1, side, k / (double) SPOKES, f, Math.hypot(x, y), 1000 + k * 31 + b * 7 + side);
                }
            }
            for (int i = 0; i < HUB_BULBS; i++) {
                light(lit.hubGlass, lit.hubLight, lit.hubGlow, s * HUB_BULBS + i, night, seconds, 2, side,
                        i / (double) HUB_BULBS, 0.0, HUB_RING, 5000 + i * 3 + side);
            }
        }
        return lit;
    }

    /** Hands every bulb, with its position in the wheel at {@code turn}, to {@code out}. */
    static void each(Lit lit, double turn, Bulb out) {
        for (int s = 0; s < 2; s++) {
            // The two faces sit 2 blocks each side of the wheel's plane; spokes sit 0.12 further
            // out and the hub 0.2.
            double z = (s * 2 - 1) * 2.0;
            for (int j = 0; j < RIM_BULBS; j++) {
                double a = turn + j * Math.PI * 2 / RIM_BULBS;
                double r = 22.26;
                int i = s * RIM_BULBS + j;
                out.at(r * Math.cos(a), r * Math.sin(a), z, BULB, lit.rimGlass[i], lit.rimGlow[i], true);
            }
            for (int k = 0; k < SPOKES; k++) {
                double[] from = spokeFrom(turn, k);
                double[] to = spokeTo(turn, k);
                for (int b = 0; b < SPOKE_BULBS; b++) {
                    double f = spokeAlong(b);
                    int i = (s * SPOKES + k) * SPOKE_BULBS + b;
                    out.at(Mth.lerp(f, from[0], to[0]), Mth.lerp(f, from[1], to[1]), z + (s * 2 - 1) * 0.12, BULB,
                            lit.spokeGlass[i], lit.spokeGlow[i], false);
                }
            }
            for (int h = 0; h < HUB_BULBS; h++) {
                double a = turn + h * Math.PI * 2 / HUB_BULBS;
                int i = s * HUB_BULBS + h;
                out.at(HUB_RING * Math.cos(a), HUB_RING * Math.sin(a), z + (s * 2 - 1) * 0.2, HUB_BULB,
                        lit.hubGlass[i], lit.hubGlow[i], true);
            }
        }
    }

    /** Where bulb {@code b} sits along its spoke, 0..1. */
    private static double spokeAlong(int b) {
        // Seven bulbs from 0.2 to 0.95 along the spoke, in steps of 0.125; the divisor 6 matches
        // SPOKE_BULBS minus one.
        return 0.2 + 0.75 * b / 6.0;
    }

    /**
     * Lights bulb {@code i}: the current show, faded in over the previous one
     * during its first {@link #FADE} seconds.
     */
    private static void light(int[] glass, int[] light, float[] glow, int i, float night, double seconds, int group,
            int side, double u, double f, double r, int id) {
        if (night <= 0.0F) {
            glass[i] = UNLIT;
            light[i] = UNLIT;
            glow[i] = 0.0F;
            return;
        }
        // At 50 seconds with SHOW of 24 this gives show 2, 2 seconds in, so it still fades from
        // show 1.
        int show = (int) Math.floor(seconds / SHOW);
        double into = seconds - show * SHOW;
        // floorMod keeps the show index in 0..5 even for negative time.
        float[] now = show(Math.floorMod(show, SHOWS), seconds, group, side, u, f, r, id);
        if (into < FADE) {
            float[] was = show(Math.floorMod(show - 1, SHOWS), seconds, group, side, u, f, r, id);
            float w = (float) smooth(into / FADE);
            for (int k = 0; k < 4; k++) {
                now[k] = Mth.lerp(w, was[k], now[k]);
            }
        }
        // Glass never goes fully dark: brightness 0 still keeps 22 percent of the colour.
        float k = 0.22F + 0.78F * now[3];
        // At weak night the glass blends back toward the unlit colour; the emitted light colour
        // stays at full strength.
        glass[i] = mixRgb(UNLIT, now[0] * k, now[1] * k, now[2] * k, night);
        light[i] = mixRgb(0, now[0], now[1], now[2], 1.0F);
        glow[i] = now[3] * night;
    }

    /**
     * One show's paint for a bulb, as red, green, blue and brightness.
     * Groups: 0 rim, 1 spokes, 2 hub.
     */
    private static float[] show(int which, double seconds, int group, int side, double u, double f, double r, int id) {
        switch (which) {
            case 0: {
                // A rainbow turning round the wheel; spokes pulse outward.
                double v = group == 1 ? 0.55 + 0.45 * Math.sin(f * 6.0 - seconds * 3.0) : 1.0;
                return hsv(u + seconds * 0.07, 0.85, 1.0, v);
            }
            case 1:
                // Three white chasers running round a gold rim.
                if (group == 0) {
                    double best = 0.0;
                    for (int c = 0; c < 3; c++) {
                        // Each of the three heads is a third of the wheel apart; side flips their
                        // direction on the two faces.
                        double head = frac(side * seconds * 0.11 + c / 3.0);
                        // Fraction of a turn a bulb trails a head; only the 0.12 behind it lights,
                        // with a squared falloff.
                        double behind = frac((head - u) * side);
                        if (behind < 0.12) {
                            best = Math.max(best, Math.pow(1.0 - behind / 0.12, 2.0));
                        }
                    }
                    float[] gold = rgb(0xFFC040, 0.18F);
                    float[] white = rgb(0xFFF4DC, (float) best);
                    return best > 0.18 ? white : gold;
                }
                return group == 1 ? rgb(0x9A4CFF, (float) (0.25 + 0.1 * Math.sin(seconds * 2.0 + f * 3.0)))
                        : rgb(0xFFF4DC, (float) (0.6 + 0.4 * Math.sin(seconds * 3.0)));
            case 2:
                // A sweep across the spokes, changing colour each turn.
                if (group == 1) {
                    double sweep = frac(seconds * 0.25);
                    double behind = frac(sweep - u);
                    double v = behind < 0.25 ? Math.pow(1.0 - behind / 0.25, 2.0) : 0.08;
                    // The hue steps by 0.17 after every full sweep of four seconds.
                    return hsv(Math.floor(seconds * 0.25) * 0.17, 0.8, 1.0, v);
                }
                return rgb(0xFFC040, (float) (0.5 + 0.5 * Math.sin(seconds * 1.5 + u * 40.0)));
            case 3: {
                // Two rings travelling outward from the hub, alternating colour.
                double travel = seconds * 7.0;
                double v = 0.1;
                int ring = 0;
                for (int k = 0; k < 2; k++) {
                    // The two rings are 15 blocks apart, each restarting every 30 blocks of
                    // travel, which is about 4.3 seconds.
                    double at = (travel + k * 15.0) % 30.0;
                    double near = Math.exp(-Math.pow((r - at) / 1.6, 2.0));
                    if (near > v) {
                        v = near;
                        // Counts rings ever launched, so consecutive rings alternate colour even
                        // across the wraparound.
                        ring = (int) Math.floor((travel + k * 15.0) / 30.0) * 2 + k;
                    }
                }
                return rgb(ring % 2 == 0 ? 0x38E0FF : 0xFF3AC8, (float) v);
            }
            case 4: {
                // Twinkle: some bulbs flash at random each beat.
                double phase = frac(seconds * 1.5);
                // The same bulb and beat always give the same chance, so frames agree; about 18
                // percent of bulbs flash per beat.
                double chance = hash(id, (int) Math.floor(seconds * 1.5));
                double v = 0.35 + (chance < 0.18 ? 0.65 * Math.sin(phase * Math.PI) : 0.0);
                return rgb(chance < 0.18 ? 0xFFD060 : 0xFFF2D8, (float) v);
            }
            default: {
                // Candy stripes running round the wheel.
                double at = frac(u + (group == 1 ? f * 0.05 : 0.0) - seconds * 0.15);
                // Eight stripes per turn, alternating colour.
                boolean even = (int) Math.floor(at * 8.0) % 2 == 0;
                return rgb(even ? 0xFF3AC8 : 0xFFC040, 1.0F);
            }
        }
    }

    private static float[] rgb(int c, float v) {
        return new float[]{(c >> 16 & 0xFF) / 255.0F, (c >> 8 & 0xFF) / 255.0F, (c & 0xFF) / 255.0F,
                Mth.clamp(v, 0.0F, 1.0F)};
    }

    private static float[] hsv(double h, double s, double value, double v) {
        int c = Mth.hsvToRgb((float) frac(h), (float) s, (float) value);
        return rgb(c, (float) v);
    }

    private static int mixRgb(int base, float r, float g, float b, float w) {
        float br = (base >> 16 & 0xFF) / 255.0F;
        float bg = (base >> 8 & 0xFF) / 255.0F;
        float bb = (base & 0xFF) / 255.0F;
        int ir = (int) (Mth.lerp(w, br, r) * 255.0F);
        int ig = (int) (Mth.lerp(w, bg, g) * 255.0F);
        int ib = (int) (Mth.lerp(w, bb, b) * 255.0F);
        // Each channel is clamped, as brightness-scaled values can stray outside 0..1.
        return Mth.clamp(ir, 0, 255) << 16 | Mth.clamp(ig, 0, 255) << 8 | Mth.clamp(ib, 0, 255);
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    private static double smooth(double x) {
        double k = Mth.clamp(x, 0.0, 1.0);
        return k * k * (3.0 - 2.0 * k);
    }

    /** A repeatable pseudo-random value in 0..1 for the pair {@code a}, {@code b}. */
    private static double hash(int a, int b) {
        int h = a * 668265261 ^ b * 374761393;
        h ^= h >>> 15;
        h *= -2048144777;
        h ^= h >>> 13;
        // Uses the low 24 bits, giving a value in 0 up to just below 1.
        return (h & 0xFFFFFF) / 16777216.0;
    }
}
