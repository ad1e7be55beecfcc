// Stand-in for PrimeAPI's darts rules: the board, the games (0 501 and 1 301 double-in counting
// down to a double, 2 cricket, 3 round the clock), the ways out, and how a throw is drawn and packed.
package com.primeapi.mod.casino.game;

import java.util.ArrayList;
import java.util.List;

public final class Darts {
    /** The numbers round the board from the top, clockwise. */
    public static final int[] SECTORS = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5};
    /** The numbers cricket is played on; 25 is the bull. */
    public static final int[] CRICKET_NUMBERS = {20, 19, 18, 17, 16, 15, 25};
    private static final String[] NAMES = {"501", "301 double in", "Cricket", "Round the Clock"};
    /** Seconds a dart takes to draw back fully. */
    private static final double FULL_DRAW = 1.2;

    private Darts() {}

    /** Where a dart lands: a number (50 the bull, 25 the ring round it) and single, double or treble. */
    public record Hit(int number, int times) {
        public int score() {
            return number * times;
        }

        public String said() {
            if (number == 50) return "the bull";
            return switch (times) {
                case 3 -> "treble " + number;
                case 2 -> "double " + number;
                default -> String.valueOf(number);
            };
        }

        public String shortSaid() {
            if (number == 50) return "Bull";
            return switch (times) {
                case 3 -> "T" + number;
                case 2 -> "D" + number;
                default -> String.valueOf(number);
            };
        }
    }

    public static String name(int game) {
        return NAMES[Math.floorMod(game, NAMES.length)];
    }

    /** Whether the game counts a score down to zero. */
    public static boolean countsDown(int game) {
        return game == 0 || game == 1;
    }

    /** How far a dart held this many seconds is drawn, 0 to 1. */
    public static double charge(double seconds) {
        return Math.max(0, Math.min(1, seconds / FULL_DRAW));
    }

    /** The hand's sway off the aim, in mm, for a draw begun with this seed; the drunker, the wider. */
    public static double[] sway(long seed, double seconds, int tipsy) {
        double wide = 3 + Math.max(0, tipsy) * 0.4 + seconds * 4;
        double phase = (seed & 1023) / 1023.0 * Math.PI * 2;
        return new double[] {wide * Math.sin(seconds * 2.3 + phase), wide * Math.cos(seconds * 1.7 + phase * 1.3)};
    }

    /** Two signed whole numbers (mm, or thousandths) in one int, 16 bits each. */
    public static int pack(double x, double y) {
        return ((int) Math.round(x) & 0xFFFF) << 16 | (int) Math.round(y) & 0xFFFF;
    }

    /** A throw's charge (thousandths) and draw time (milliseconds) in one long. */
    public static long packThrow(double charge, double seconds) {
        return Math.round(charge * 1000) << 32 | Math.round(seconds * 1000) & 0xFFFFFFFFL;
    }

    private static List<Hit> board() {
        List<Hit> all = new ArrayList<>();
        for (int times = 3; times >= 1; times--) {
            for (int n = 20; n >= 1; n--) all.add(new Hit(n, times));
        }
        all.add(new Hit(25, 1));
        all.add(new Hit(50, 1));
        return all;
    }

    private static boolean finishes(Hit hit) {
        return hit.times() == 2 || hit.number() == 50;
    }

    /** A way out from this count in at most this many darts, the last a double or the bull; empty when none. */
    public static List<String> checkout(int count, int darts) {
        List<Hit> way = way(count, darts);
        List<String> said = new ArrayList<>();
        for (Hit hit : way) said.add(hit.shortSaid());
        return said;
    }

    /** The first dart of a way out, or null when there is none. */
    public static Hit nextOut(int count, int darts) {
        List<Hit> way = way(count, darts);
        return way.isEmpty() ? null : way.get(0);
    }

    private static List<Hit> way(int count, int darts) {
        List<Hit> board = board();
        for (int n = 1; n <= darts; n++) {
            List<Hit> found = search(board, count, n);
            if (found != null) return found;
        }
        return List.of();
    }

    private static List<Hit> search(List<Hit> board, int count, int darts) {
        if (darts == 1) {
            for (Hit hit : board) if (finishes(hit) && hit.score() == count) return new ArrayList<>(List.of(hit));
            return null;
        }
        for (Hit hit : board) {
            if (hit.score() >= count) continue;
            List<Hit> rest = search(board, count - hit.score(), darts - 1);
            if (rest != null) {
                rest.add(0, hit);
                return rest;
            }
        }
        return null;
    }
}
