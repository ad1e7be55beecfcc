// Stand-in for PrimeAPI's air hockey rules: the rink (0.86 either side, 1.82 each way, goals 0.27
// either side of the middle at each end; seat 0 defends the -y end), the mallets' reach, and a
// step of the puck, the same on the client as on the server.
package com.primeapi.mod.casino.game;

public final class AirHockey {
    public static final double HALF_WIDE = 0.86, HALF_LONG = 1.82, GOAL = 0.27;
    public static final double PUCK = 0.08, MALLET = 0.12;
    /** Blocks a mallet moves in a second, at most. */
    private static final double MALLET_SPEED = 6.0;

    private AirHockey() {}

    /** The puck and both mallets, with the puck's speed in blocks a second. */
    public static final class Rink {
        public double px, py, vx, vy;
        public final double[] mx = new double[2];
        public final double[] my = new double[2];
    }

    /** A mallet place kept on its seat's half of the rink. */
    public static double[] keep(int seat, double x, double y) {
        double kx = Math.max(-HALF_WIDE + MALLET, Math.min(HALF_WIDE - MALLET, x));
        double ky = seat == 0 ? Math.max(-HALF_LONG + MALLET, Math.min(-MALLET, y))
                : Math.max(MALLET, Math.min(HALF_LONG - MALLET, y));
        return new double[] {kx, ky};
    }

    /** A mallet place in one long: x and y in thousandths of a block, 32 bits each. */
    public static long pack(double x, double y) {
        return (long) (int) Math.round(x * 1000) << 32 | (int) Math.round(y * 1000) & 0xFFFFFFFFL;
    }

    /** Where a mallet gets to in dt seconds, heading for goX, goY at its top speed. */
    public static double[] reach(double mx, double my, double goX, double goY, double dt) {
        double dx = goX - mx, dy = goY - my;
        double d = Math.hypot(dx, dy);
        double most = MALLET_SPEED * dt;
        if (d <= most) return new double[] {goX, goY};
        return new double[] {mx + dx / d * most, my + dy / d * most};
    }

    /**
     * Moves the puck dt seconds: off the rails, struck by the mallets (which moved from fromX,
     * fromY). Returns the seat that scored, or -1.
     */
    public static int step(Rink r, double[] fromX, double[] fromY, double dt) {
        r.px += r.vx * dt;
        r.py += r.vy * dt;
        if (Math.abs(r.px) > HALF_WIDE - PUCK) {
            r.px = Math.copySign(HALF_WIDE - PUCK, r.px);
            r.vx = -r.vx;
        }
        if (Math.abs(r.py) > HALF_LONG - PUCK) {
            if (Math.abs(r.px) < GOAL) {
                int scored = r.py < 0 ? 1 : 0;
                r.px = 0;
                r.py = 0;
                r.vx = 0;
                r.vy = 0;
                return scored;
            }
            r.py = Math.copySign(HALF_LONG - PUCK, r.py);
            r.vy = -r.vy;
        }
        for (int k = 0; k < 2; k++) {
            double dx = r.px - r.mx[k], dy = r.py - r.my[k];
            double d = Math.hypot(dx, dy);
            if (d >= PUCK + MALLET || d == 0) continue;
            double nx = dx / d, ny = dy / d;
            // the puck is pushed clear and bounces off the mallet, taking on its speed
            r.px = r.mx[k] + nx * (PUCK + MALLET);
            r.py = r.my[k] + ny * (PUCK + MALLET);
            double mvx = (r.mx[k] - fromX[k]) / dt, mvy = (r.my[k] - fromY[k]) / dt;
            double rel = (r.vx - mvx) * nx + (r.vy - mvy) * ny;
            if (rel < 0) {
                r.vx -= 2 * rel * nx;
                r.vy -= 2 * rel * ny;
            }
        }
        r.vx *= 0.995;
        r.vy *= 0.995;
        return -1;
    }
}
