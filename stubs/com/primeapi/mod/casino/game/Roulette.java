// Stand-in for PrimeAPI's roulette rules: the single-zero wheel and the betting layout. The grid
// is in cells: 1..36 in columns of three (x = (n - 1) / 3, y = 2 - (n - 1) % 3, 1 at the bottom),
// 0 one cell left of it, three rows tall; streets and lines on the edge by 1, dozens on the other
// side at y -0.5, even-money bets at y -1.5, and the columns past the right end.
package com.primeapi.mod.casino.game;

import java.util.ArrayList;
import java.util.List;

public final class Roulette {
    /** The pockets in wheel order. */
    private static final int[] WHEEL = {0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5,
            24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26};
    private static final long REDS = bits(1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36);
    private static final List<Spot> LAYOUT = build();

    private Roulette() {}

    /** A place to bet: its name, what it pays to one, its middle in cells and the numbers it covers. */
    public record Spot(String name, int pays, double x, double y, long covers) {
        public boolean wins(int number) {
            return number >= 0 && number < 37 && (covers >> number & 1) != 0;
        }
    }

    public static List<Spot> layout() {
        return LAYOUT;
    }

    /** The spot whose middle is nearest (u, v), within reach; -1 when none is. */
    public static int spotNear(double u, double v, double reach) {
        int best = -1;
        double bestDistance = reach;
        for (int i = 0; i < LAYOUT.size(); i++) {
            Spot s = LAYOUT.get(i);
            double d = Math.hypot(s.x() - u, s.y() - v);
            if (d <= bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    public static boolean red(int number) {
        return number > 0 && number < 37 && (REDS >> number & 1) != 0;
    }

    /** The number's place round the wheel, counted from 0. */
    public static int pocket(int number) {
        for (int i = 0; i < WHEEL.length; i++) if (WHEEL[i] == number) return i;
        throw new IllegalArgumentException("No pocket " + number);
    }

    private static long bits(int... numbers) {
        long covers = 0;
        for (int n : numbers) covers |= 1L << n;
        return covers;
    }

    private static double column(int n) { return (n - 1) / 3 + 0.5; }

    private static double row(int n) { return 2 - (n - 1) % 3 + 0.5; }

    private static void add(List<Spot> out, String name, int... numbers) {
        double x = 0;
        double y = 0;
        for (int n : numbers) {
            x += n == 0 ? -0.5 : column(n);
            y += n == 0 ? 1.5 : row(n);
        }
        out.add(new Spot(name, 36 / numbers.length - 1, x / numbers.length, y / numbers.length, bits(numbers)));
    }

    /** A bet across whole columns of three (a street or a line) lies on the grid's edge by 1. */
    private static void edge(List<Spot> out, String name, int... numbers) {
        add(out, name, numbers);
        Spot s = out.remove(out.size() - 1);
        out.add(new Spot(s.name(), s.pays(), s.x(), 3.0, s.covers()));
    }

    private static List<Spot> build() {
        List<Spot> out = new ArrayList<>();
        for (int n = 0; n <= 36; n++) add(out, String.valueOf(n), n);
        for (int n = 1; n <= 36; n++) {
            if (n % 3 != 0) add(out, n + "/" + (n + 1), n, n + 1);
            if (n <= 33) add(out, n + "/" + (n + 3), n, n + 3);
        }
        for (int n = 1; n <= 34; n += 3) edge(out, "street " + n + "-" + (n + 2), n, n + 1, n + 2);
        for (int n = 1; n <= 32; n++) {
            if (n % 3 != 0) add(out, n + "/" + (n + 1) + "/" + (n + 3) + "/" + (n + 4), n, n + 1, n + 3, n + 4);
        }
        for (int n = 1; n <= 31; n += 3) edge(out, "line " + n + "-" + (n + 5), n, n + 1, n + 2, n + 3, n + 4, n + 5);
        String[] dozens = {"1st 12", "2nd 12", "3rd 12"};
        String[] columns = {"column 1", "column 2", "column 3"};
        for (int k = 0; k < 3; k++) {
            long dozen = 0;
            long column = 0;
            for (int n = 1; n <= 36; n++) {
                if ((n - 1) / 12 == k) dozen |= 1L << n;
                if ((n - 1) % 3 == k) column |= 1L << n;
            }
            out.add(new Spot(dozens[k], 2, 4 * k + 2, -0.5, dozen));
            out.add(new Spot(columns[k], 2, 12.5, 2 - k + 0.5, column));
        }
        long low = 0, high = 0, even = 0, odd = 0, black = 0;
        for (int n = 1; n <= 36; n++) {
            if (n <= 18) low |= 1L << n; else high |= 1L << n;
            if (n % 2 == 0) even |= 1L << n; else odd |= 1L << n;
            if (!red(n)) black |= 1L << n;
        }
        long[] outside = {low, even, REDS, black, odd, high};
        String[] names = {"1 to 18", "even", "red", "black", "odd", "19 to 36"};
        for (int k = 0; k < 6; k++) out.add(new Spot(names[k], 1, 2 * k + 1, -1.5, outside[k]));
        return List.copyOf(out);
    }
}
