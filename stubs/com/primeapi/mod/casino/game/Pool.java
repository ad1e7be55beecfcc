// Stand-in for PrimeAPI's pool table rules: the rack and the shot played out on it, the same on
// the client as on the server. The felt is 1.56 wide and 3.12 long (blocks, from its middle, y
// along its length); ball 0 is the cue ball. A shot runs in steps of a twelfth of a game tick.
package com.primeapi.mod.casino.game;

import net.minecraft.network.FriendlyByteBuf;

public final class Pool {
    public static final double HALF_WIDE = 0.78, HALF_LONG = 1.56, RADIUS = 0.05;
    /** Speed of a full-power shot and the felt's slowing, in blocks per step (and per step squared). */
    private static final double FASTEST = 0.025, DRAG = 0.00004, CUSHION = 0.8;
    private static final int LONGEST = 20 * 12 * 15;
    private static final double[][] POCKETS = {
            {-HALF_WIDE, -HALF_LONG, 0.11}, {HALF_WIDE, -HALF_LONG, 0.11}, {-HALF_WIDE, HALF_LONG, 0.11},
            {HALF_WIDE, HALF_LONG, 0.11}, {-HALF_WIDE, 0, 0.095}, {HALF_WIDE, 0, 0.095}};

    private Pool() {}

    /** Where the balls are, and which are down. */
    public static final class Rack {
        public final double[] x = new double[16];
        public final double[] y = new double[16];
        public final boolean[] down = new boolean[16];

        public Rack copy() {
            Rack out = new Rack();
            System.arraycopy(x, 0, out.x, 0, 16);
            System.arraycopy(y, 0, out.y, 0, 16);
            System.arraycopy(down, 0, out.down, 0, 16);
            return out;
        }

        public static Rack read(FriendlyByteBuf in) {
            Rack r = new Rack();
            for (int k = 0; k < 16; k++) {
                r.x[k] = in.readDouble();
                r.y[k] = in.readDouble();
                r.down[k] = in.readBoolean();
            }
            return r;
        }

        public void write(FriendlyByteBuf out) {
            for (int k = 0; k < 16; k++) {
                out.writeDouble(x[k]);
                out.writeDouble(y[k]);
                out.writeBoolean(down[k]);
            }
        }
    }

    /** Told each step of a shot as it plays out. */
    @FunctionalInterface
    public interface Steps {
        void step(int tick, Rack rack);
    }

    /** A fresh rack: the cue ball on the head string, the triangle's apex on the foot spot. */
    public static Rack racked() {
        int[][] rows = {{1}, {9, 2}, {10, 8, 3}, {11, 7, 14, 4}, {5, 13, 15, 6, 12}};
        Rack r = new Rack();
        r.y[0] = -HALF_LONG / 2;
        for (int row = 0; row < rows.length; row++) {
            for (int i = 0; i < rows[row].length; i++) {
                int ball = rows[row][i];
                r.x[ball] = (i - row / 2.0) * 2 * RADIUS * 1.01;
                r.y[ball] = HALF_LONG / 2 + row * Math.sqrt(3) * RADIUS * 1.01;
            }
        }
        return r;
    }

    /** How hard a cue drawn back this many seconds strikes, 0 to 1 (full after 1.5 s). */
    public static double power(double seconds) {
        return Math.max(0, Math.min(1, seconds / 1.5));
    }

    /** The middle of a pocket: the near corners, the far corners, then the sides. */
    public static double[] pocket(int pocket) {
        return new double[] {POCKETS[pocket][0], POCKETS[pocket][1]};
    }

    /** Whether the cue ball may be put down here: on the felt, clear of the others (and behind the head string if asked). */
    public static boolean placeable(Rack rack, double x, double y, boolean behindHead) {
        if (Math.abs(x) > HALF_WIDE - RADIUS || Math.abs(y) > HALF_LONG - RADIUS) return false;
        if (behindHead && y > -HALF_LONG / 2) return false;
        for (int k = 1; k < 16; k++) {
            if (!rack.down[k] && Math.hypot(rack.x[k] - x, rack.y[k] - y) < 2 * RADIUS) return false;
        }
        return true;
    }

    /** Plays a shot of the cue ball at angle (atan2 of x over y) and power out, step by step; returns the rack at rest. */
    public static Rack shoot(Rack before, double angle, double power, Steps steps) {
        Rack r = before.copy();
        double[] vx = new double[16];
        double[] vy = new double[16];
        vx[0] = Math.sin(angle) * power * FASTEST;
        vy[0] = Math.cos(angle) * power * FASTEST;
        for (int tick = 0; tick < LONGEST; tick++) {
            boolean moving = false;
            for (int k = 0; k < 16; k++) {
                if (r.down[k]) continue;
                double speed = Math.hypot(vx[k], vy[k]);
                if (speed <= DRAG) {
                    vx[k] = 0;
                    vy[k] = 0;
                    continue;
                }
                moving = true;
                vx[k] -= vx[k] / speed * DRAG;
                vy[k] -= vy[k] / speed * DRAG;
                r.x[k] += vx[k];
                r.y[k] += vy[k];
                if (Math.abs(r.x[k]) > HALF_WIDE - RADIUS) {
                    r.x[k] = Math.copySign(HALF_WIDE - RADIUS, r.x[k]);
                    vx[k] = -vx[k] * CUSHION;
                }
                if (Math.abs(r.y[k]) > HALF_LONG - RADIUS) {
                    r.y[k] = Math.copySign(HALF_LONG - RADIUS, r.y[k]);
                    vy[k] = -vy[k] * CUSHION;
                }
            }
            for (int a = 0; a < 16; a++) {
                for (int b = a + 1; b < 16; b++) {
                    if (r.down[a] || r.down[b]) continue;
                    double dx = r.x[b] - r.x[a], dy = r.y[b] - r.y[a];
                    double d = Math.hypot(dx, dy);
                    if (d >= 2 * RADIUS || d == 0) continue;
                    double nx = dx / d, ny = dy / d;
                    double closing = (vx[a] - vx[b]) * nx + (vy[a] - vy[b]) * ny;
                    if (closing <= 0) continue;
                    // equal balls trade the part of their speed along the line between them
                    vx[a] -= closing * nx;
                    vy[a] -= closing * ny;
                    vx[b] += closing * nx;
                    vy[b] += closing * ny;
                }
            }
            for (int k = 0; k < 16; k++) {
                if (r.down[k]) continue;
                for (double[] p : POCKETS) {
                    if (Math.hypot(r.x[k] - p[0], r.y[k] - p[1]) < p[2]) {
                        r.down[k] = true;
                        vx[k] = 0;
                        vy[k] = 0;
                    }
                }
            }
            steps.step(tick, r);
            if (!moving) break;
        }
        return r;
    }
}
