// Stand-in for PrimeAPI's arcade hoops rules: the ball thrown from the player's hands flies to the
// hoop, which slides side to side after 15 seconds. Places are in blocks of the station's frame:
// the ball leaves from (0.5, 1.5, 0.3), the hoop's middle stands at (0.5 + hoopX, 2.6, 2.2).
package com.primeapi.mod.casino.game;

import java.util.ArrayList;
import java.util.List;

public final class Hoops {
    public static final double[] FROM = {0.5, 1.5, 0.3};
    public static final double HOOP_Y = 2.6, HOOP_Z = 2.2, HOOP_R = 0.23;
    private static final double GRAVITY = 0.04;

    private Hoops() {}

    /** How hard a ball set this many seconds is thrown, 0 to 1 (full after 1.2 s). */
    public static double strength(double seconds) {
        return Math.max(0, Math.min(1, seconds / 1.2));
    }

    /** How far the hoop stands off the middle at this tick of the game. */
    public static double hoopX(long tick) {
        return tick < 300 ? 0 : 0.45 * Math.sin((tick - 300) / 40.0);
    }

    /** The ball's place each tick of a throw at yaw (radians), pitch (degrees) and strength, until it falls below the floor. */
    public static List<double[]> flight(double yaw, double pitch, double strength) {
        List<double[]> out = new ArrayList<>();
        double speed = 0.25 + strength * 0.35;
        double flat = Math.cos(Math.toRadians(pitch)) * speed;
        double vx = Math.sin(yaw) * flat, vy = Math.sin(Math.toRadians(pitch)) * speed, vz = Math.cos(yaw) * flat;
        double x = FROM[0], y = FROM[1], z = FROM[2];
        for (int t = 0; t < 80 && y > 0; t++) {
            out.add(new double[] {x, y, z});
            x += vx;
            y += vy;
            z += vz;
            vy -= GRAVITY;
        }
        return out;
    }

    /** Whether the throw drops through the hoop standing hoopX off the middle. */
    public static boolean sinks(double hoopX, double yaw, double pitch, double strength) {
        List<double[]> path = flight(yaw, pitch, strength);
        for (int i = 1; i < path.size(); i++) {
            double[] a = path.get(i - 1), b = path.get(i);
            if (a[1] >= HOOP_Y && b[1] < HOOP_Y) {
                double k = (a[1] - HOOP_Y) / (a[1] - b[1]);
                double x = a[0] + (b[0] - a[0]) * k, z = a[2] + (b[2] - a[2]) * k;
                return Math.hypot(x - (FROM[0] + hoopX), z - HOOP_Z) < HOOP_R;
            }
        }
        return false;
    }

    /** The strengths that sink it at this aim, low and high of the first run of them, sampled; null when none do. */
    public static double[] band(double hoopX, double yaw, double pitch, int samples) {
        double low = -1, high = -1;
        for (int i = 0; i <= samples; i++) {
            double s = (double) i / samples;
            if (sinks(hoopX, yaw, pitch, s)) {
                if (low < 0) low = s;
                high = s;
            } else if (low >= 0) {
                break;
            }
        }
        return low < 0 ? null : new double[] {low, high};
    }
}
