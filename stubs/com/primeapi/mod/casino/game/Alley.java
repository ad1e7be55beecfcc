// Stand-in for PrimeAPI's alley roller rules: a ball rolled up the lane (x 0.14 to 1.86, z 0 to
// 3.7 in blocks of the station's frame) jumps the hump onto the tilted target board and drops into
// the cup or ring it lands in. The board is 0.86 either side of its middle (u) and 1.95 up (w).
package com.primeapi.mod.casino.game;

import java.util.ArrayList;
import java.util.List;

public final class Alley {
    /** The cups: {score, u, w, radius}. */
    public static final double[][] CUPS = {
            {100, -0.62, 1.72, 0.1}, {100, 0.62, 1.72, 0.1}, {50, 0, 1.58, 0.11}};
    /** The rings round the middle cup, smallest first: {score, u, w, radius}. */
    public static final double[][] RINGS = {{40, 0, 0.9, 0.14}, {30, 0, 0.9, 0.34}, {20, 0, 0.9, 0.56}, {10, 0, 0.9, 0.8}};
    private static final double LANE_END = 3.7, HUMP = 0.25, MIDDLE = 1.0, WALL = 0.86;
    private static final double SLOPE = Math.toRadians(58);

    private Alley() {}

    /** A roll: the ball's place each tick, the tick it sank, and where on the board it landed (NaN for short). */
    public record Roll(List<double[]> ticks, int sunkAt, double u, double w) {}

    /** The lane's height at z. */
    public static double laneY(double z) {
        return 0.05 + 0.008 * z;
    }

    /** A point on the board (u across, w up it, lifted by depth off it) in the station's frame. */
    public static double[] onBoard(double u, double w, double depth) {
        double baseY = laneY(LANE_END) + 0.1;
        double baseZ = LANE_END + HUMP;
        return new double[] {MIDDLE + u,
                baseY + w * Math.sin(SLOPE) + depth * Math.cos(SLOPE),
                baseZ + w * Math.cos(SLOPE) - depth * Math.sin(SLOPE)};
    }

    /** How hard a ball held this many seconds is rolled, 0 to 1 (full after 1.5 s). */
    public static double strength(double seconds) {
        return Math.max(0, Math.min(1, seconds / 1.5));
    }

    /** What a ball landing at u, w scores: a cup, else the smallest ring round it, else nothing. */
    public static int score(double u, double w) {
        if (Double.isNaN(u)) return 0;
        for (double[] c : CUPS) if (Math.hypot(u - c[1], w - c[2]) <= c[3]) return (int) c[0];
        for (double[] r : RINGS) if (Math.hypot(u - r[1], w - r[2]) <= r[3]) return (int) r[0];
        return 0;
    }

    /** The ball rolled at yaw (radians off straight up the lane) and strength, played out. */
    public static Roll roll(double yaw, double strength) {
        List<double[]> ticks = new ArrayList<>();
        double x = MIDDLE, z = 0.2;
        double speed = 0.06 + strength * 0.2;
        double vx = Math.sin(yaw) * speed, vz = Math.cos(yaw) * speed;
        while (z < LANE_END) {
            ticks.add(new double[] {x, laneY(z) + 0.085, z});
            vz -= 0.003;
            if (vz <= 0) {
                // too soft: it stops short and rolls back to the gully
                return new Roll(ticks, ticks.size() - 1, Double.NaN, Double.NaN);
            }
            x += vx;
            z += vz;
            if (Math.abs(x - MIDDLE) > WALL) {
                x = MIDDLE + Math.copySign(WALL, x - MIDDLE);
                vx = -vx * 0.6;
            }
        }
        // off the hump it flies up the board as far as its speed carries it
        double u = Math.max(-WALL, Math.min(WALL, x - MIDDLE));
        double w = Math.min(1.95, vz * vz * 40);
        double[] from = {x, laneY(LANE_END) + 0.085, LANE_END};
        double[] to = onBoard(u, w, 0.085);
        int flight = 6;
        for (int i = 1; i <= flight; i++) {
            double k = (double) i / flight;
            ticks.add(new double[] {from[0] + (to[0] - from[0]) * k,
                    from[1] + (to[1] - from[1]) * k + Math.sin(k * Math.PI) * 0.3, from[2] + (to[2] - from[2]) * k});
        }
        // it drops into the hole
        double[] sunk = onBoard(u, w, -0.1);
        ticks.add(sunk);
        return new Roll(ticks, ticks.size() - 1, u, w);
    }

    /** What a roll at this yaw scores at each of a number of even strengths, for the aim band. */
    public static int[] scores(double yaw, int samples) {
        int[] out = new int[samples];
        for (int i = 0; i < samples; i++) {
            Roll r = roll(yaw, (i + 0.5) / samples);
            out[i] = score(r.u(), r.w());
        }
        return out;
    }
}
