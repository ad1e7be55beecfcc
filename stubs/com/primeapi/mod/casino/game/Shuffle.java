// Stand-in for PrimeAPI's shuffleboard rules: the board, a weight's slide played out on it, the
// same on the client as on the server, and the scoring. The board is 0.36 either side of its
// middle and runs from -3.3 (where weights are sent) to 3.3 (the far end), in blocks; a weight
// slides in steps of a twelfth of a game tick. Weights are four to a player, by index.
package com.primeapi.mod.casino.game;

import net.minecraft.network.FriendlyByteBuf;

public final class Shuffle {
    public static final double HALF_WIDE = 0.36, HALF_LONG = 3.3, RADIUS = 0.07, FOUL = 1.7;
    private static final double START = -3.1, FASTEST = 0.0244, DRAG = 0.00003;
    private static final String[] NAMES = {"Shuffleboard", "Shuffleboard", "Shuffleboard doubles", "Free for all shuffleboard"};

    private Shuffle() {}

    /** The weights: where each is, whether it has been sent, and whether it has gone off the board. */
    public static final class Board {
        public final double[] x = new double[16];
        public final double[] y = new double[16];
        public final boolean[] played = new boolean[16];
        private final boolean[] off = new boolean[16];

        /** Whether the weight is on the board: sent and not gone off. */
        public boolean on(int weight) {
            return played[weight] && !off[weight];
        }

        public Board copy() {
            Board out = new Board();
            System.arraycopy(x, 0, out.x, 0, 16);
            System.arraycopy(y, 0, out.y, 0, 16);
            System.arraycopy(played, 0, out.played, 0, 16);
            System.arraycopy(off, 0, out.off, 0, 16);
            return out;
        }

        public static Board read(FriendlyByteBuf in) {
            Board b = new Board();
            for (int k = 0; k < 16; k++) {
                b.x[k] = in.readDouble();
                b.y[k] = in.readDouble();
                b.played[k] = in.readBoolean();
                b.off[k] = in.readBoolean();
            }
            return b;
        }

        public void write(FriendlyByteBuf out) {
            for (int k = 0; k < 16; k++) {
                out.writeDouble(x[k]);
                out.writeDouble(y[k]);
                out.writeBoolean(played[k]);
                out.writeBoolean(off[k]);
            }
        }
    }

    /** Told each step of a slide. */
    @FunctionalInterface
    public interface Steps {
        void step(int step, Board board);
    }

    public static String name(int game) {
        return NAMES[Math.floorMod(game, NAMES.length)];
    }

    /** The draw meter after holding this many seconds: up to full in 1.5 s, then back down, and so on. */
    public static double strength(double seconds) {
        double t = seconds / 1.5 % 2;
        return t <= 1 ? t : 2 - t;
    }

    /** Slides the weight from x along the lean (radians off straight) at this strength, knocking others; the board is changed in place. */
    public static void slide(Board board, int weight, double x, double lean, double strength, Steps steps) {
        double[] vx = new double[16];
        double[] vy = new double[16];
        board.played[weight] = true;
        board.off[weight] = false;
        board.x[weight] = x;
        board.y[weight] = START;
        vx[weight] = Math.sin(lean) * strength * FASTEST;
        vy[weight] = Math.cos(lean) * strength * FASTEST;
        for (int step = 0; step < 20 * 12 * 20; step++) {
            boolean moving = false;
            for (int k = 0; k < 16; k++) {
                if (!board.on(k)) continue;
                double speed = Math.hypot(vx[k], vy[k]);
                if (speed <= DRAG) {
                    vx[k] = 0;
                    vy[k] = 0;
                    continue;
                }
                moving = true;
                vx[k] -= vx[k] / speed * DRAG;
                vy[k] -= vy[k] / speed * DRAG;
                board.x[k] += vx[k];
                board.y[k] += vy[k];
                if (board.y[k] > HALF_LONG || Math.abs(board.x[k]) > HALF_WIDE) board.off[k] = true;
            }
            for (int a = 0; a < 16; a++) {
                for (int b = a + 1; b < 16; b++) {
                    if (!board.on(a) || !board.on(b)) continue;
                    double dx = board.x[b] - board.x[a], dy = board.y[b] - board.y[a];
                    double d = Math.hypot(dx, dy);
                    if (d >= 2 * RADIUS || d == 0) continue;
                    double nx = dx / d, ny = dy / d;
                    double closing = (vx[a] - vx[b]) * nx + (vy[a] - vy[b]) * ny;
                    if (closing <= 0) continue;
                    vx[a] -= closing * nx;
                    vy[a] -= closing * ny;
                    vx[b] += closing * nx;
                    vy[b] += closing * ny;
                }
            }
            steps.step(step, board);
            if (!moving) break;
        }
        // short of the foul line is taken off
        for (int k = 0; k < 16; k++) if (board.on(k) && board.y[k] < FOUL) board.off[k] = true;
    }

    /** Where a weight sent alone at this lean and strength comes to rest: {x, y}. */
    public static double[] stops(double lean, double strength) {
        double v = strength * FASTEST;
        // it slows evenly, so it goes v * v / (2 * drag) less the last partial step
        double run = v * v / (2 * DRAG);
        return new double[] {Math.sin(lean) * run, START + Math.cos(lean) * run};
    }

    /** What a weight at y counts: 1, 2 and 3 by zone, 4 hanging over the end, 0 short or off. */
    private static int zone(double y) {
        if (y < FOUL || y > HALF_LONG) return 0;
        if (y > HALF_LONG - RADIUS) return 4;
        return y >= 3.0 ? 3 : y >= 2.5 ? 2 : 1;
    }

    /** Who scores on this board and how much: {side, points}, or {-1, 0}; weight i is side (i / 4) % sides. */
    public static int[] score(Board board, int sides) {
        double[] farthest = new double[sides];
        java.util.Arrays.fill(farthest, Double.NEGATIVE_INFINITY);
        for (int k = 0; k < 16; k++) {
            if (board.on(k) && zone(board.y[k]) > 0) {
                int side = k / 4 % sides;
                farthest[side] = Math.max(farthest[side], board.y[k]);
            }
        }
        int lead = -1;
        for (int s = 0; s < sides; s++) {
            if (farthest[s] > Double.NEGATIVE_INFINITY && (lead < 0 || farthest[s] > farthest[lead])) lead = s;
        }
        if (lead < 0) return new int[] {-1, 0};
        double beat = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < sides; s++) if (s != lead) beat = Math.max(beat, farthest[s]);
        int points = 0;
        for (int k = 0; k < 16; k++) {
            if (board.on(k) && k / 4 % sides == lead && board.y[k] > beat) points += zone(board.y[k]);
        }
        return new int[] {lead, points};
    }
}
