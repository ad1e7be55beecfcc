// Stand-in for PrimeAPI's machines and the timing of their rounds as the client plays them back:
// the tick each frame starts at and how long the whole round runs.
package com.primeapi.mod.casino.game;

public enum Machine {
    ANOMALY_RIFT, VOLCANIC_FORGE, GUARDIANS_HOARD;

    public static Machine of(String game) {
        return valueOf(game.toUpperCase(java.util.Locale.ROOT));
    }

    /** The tick a rift reel stops at, from its spin's start; free spins run quicker. */
    public static int riftStop(int reel, boolean free) {
        return free ? 12 + reel * 5 : 20 + reel * 8;
    }

    /** The tick each frame of the round starts at. */
    public int[] starts(Round round) {
        int[] starts = new int[round.count()];
        for (int frame = 1; frame < starts.length; frame++) {
            starts[frame] = switch (this) {
                // each spin lands, shows its win, and the first free spin waits for the rift banner
                case ANOMALY_RIFT -> starts[frame - 1] + riftStop(4, frame > 1) + 4
                        + (round.pays()[frame - 1] > 0 ? 26 : 0) + (frame == 1 ? 40 : 6);
                // a cascade runs 16 ticks of reel-in, then 32 a step
                case VOLCANIC_FORGE -> 16 + (frame - 1) * 32;
                // the columns stop by tick 34, the banner shows 36, then a respin every 20
                case GUARDIANS_HOARD -> frame == 1 ? 70 : starts[frame - 1] + 20;
            };
        }
        return starts;
    }

    /** Ticks from the spin to the round's end, its jackpot banner (80) included. */
    public int ticks(Round round) {
        int last = round.count() - 1;
        int start = starts(round)[last];
        int jackpot = round.jackpot() >= 0 ? 80 : 0;
        return switch (this) {
            case ANOMALY_RIFT -> start + riftStop(4, last > 0) + 4 + (round.pays()[last] > 0 ? 22 : 0)
                    + (last > 0 ? 44 : 0) + jackpot;
            case VOLCANIC_FORGE -> 16 + last * 32 + 20 + jackpot;
            case GUARDIANS_HOARD -> (last == 0 ? 34 : start + 20) + (round.total() > 0 ? 44 : 0) + jackpot;
        };
    }
}
