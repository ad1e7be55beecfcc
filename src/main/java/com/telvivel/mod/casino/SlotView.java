package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.TripleCrown;
import com.primeapi.mod.casino.net.SlotState;

/** Where the three reels and the wheel are and where they're going. The server only states
 *  positions, so the spins between them are computed here. */
final class SlotView {

    /**
     * The spin of the reels that counts as the jackpot spin; callers compare against it.
     */
    static final int JACKPOT_SPIN = 3;

    /**
     * Every stop must map to the crown symbol; an empty array counts as three crowns.
     */
    static boolean threeCrowns(int[] stops) {
        // symbol 6 is the crown
        for (int s : stops) if (TripleCrown.symbol(s) != 6) return false;
        return true;
    }

    /** Outside the wheel game, the round is in phase 2 and its reels show three crowns. */
    boolean awaitingJackpotSpin(boolean wheel) {
        return !wheel && state != null && state.phase() == 2
                && threeCrowns(state.stops());
    }
    /** Seconds a nudged reel takes to move. */
    private static final double STEP = 0.3;
    /** Seconds from the spin to each reel's stop. */
    private static final double[] REST = {0.75, 1.25, 1.75};
    /** Seconds after the spin before the wheel starts turning. */
    private static final double WHEEL_AFTER = 2.0;
    /** Seconds the wheel takes to slow down to its number. */
    private static final double WHEEL_TAKES = 5.5;
    /** Full turns before the wheel comes around to its number. */
    private static final int WHEEL_TURNS = 4;
    /** A state at least this many ticks old is shown at rest, not animated. */
    private static final int STALE_TICKS = 60;

    SlotState state;
    /**
     * Pot amount from before the spin, with -1 meaning none has been recorded.
     */
    long potBefore = -1;

    private final double[] from = new double[3], to = new double[3], takes = new double[3];
    private final boolean[] landed = new boolean[3];
    private double began, wheelFrom, wheelTo;
    /** Whether the wheel turns toward its number, rather than standing at it. */
    private boolean wheelTurns;
    /**
     * Starts below any real sequence so the first state is always taken as new.
     */
    private int seq = Integer.MIN_VALUE;
    /** The jackpot has been celebrated. A state that arrives stale lands cheered, so an old round is
     *  not celebrated again. */
    boolean cheered = true;
    /** The lever sound has played. Only a live state that spins all three reels clears it. */
    boolean pulled = true;
    /** The reel position last sounded for. */
    int ticked = Integer.MIN_VALUE;

    SlotView() {}

    static double clock() { return System.nanoTime() / 1_000_000_000.0; }

    /** Takes a new state: the reels turn from wherever they stand, and land on what the server
     *  says. */
    void accept(SlotState next) {
        double now = clock();
        // The first state has no prior position to continue from, so reels start at its stops and
        // nothing animates.
        boolean first = state == null;

        if (first || next.seq() != seq) {
            // A state of STALE_TICKS or more ticks is shown at rest, so joining late does not
            // replay an old spin.
            boolean live = !first && next.age() < STALE_TICKS;
            for (int i = 0; i < 3; i++) {
                // The reel's position right now, wrapped to one turn of 36 faces, so a new spin
                // carries on from where the last one is.
                double at = first ? next.stops()[i]
                        : Math.floorMod((long) Math.floor(at(i, now)), 36) + frac(at(i, now));
                boolean turns = (next.spun() >> i & 1) != 0;
                if (live && turns && next.nudged() != 0) {
                    // A nudge moves the reel only by the nudged number of faces.
                    to[i] = next.stops()[i];
                    from[i] = to[i] - next.nudged();
                    takes[i] = STEP;
                    landed[i] = false;
                } else if (live && turns) {
                    from[i] = at;
                    // Whole turns past the current spot, plus two more and one more per reel, so
                    // later reels spin longer. From 30 to stop 10 on reel 0: ceil(20/36)=1, plus 2
                    // is 3 turns, landing at 118.
                    double turn = Math.ceil((from[i] - next.stops()[i]) / 36) + 2 + i;
                    to[i] = next.stops()[i] + turn * 36;
                    takes[i] = REST[i];
                    landed[i] = false;
                } else {
                    from[i] = to[i] = next.stops()[i];
                    takes[i] = 0.0;
                    landed[i] = true;
                }
            }
            // The wheel carries on from its current angle, reduced to one turn.
            double wheelAt = first ? 0.0 : wheel(now) % 360.0;
            if (next.wheel() >= 0) {
                wheelTurns = live;
                wheelFrom = wheelAt;
                // The server gives the wheel angle in hundredths of a degree.
                wheelTo = next.wheel() / 100.0;
                // Add whole turns so the wheel goes around at least WHEEL_TURNS times.
                while (live && wheelTo < wheelFrom + WHEEL_TURNS * 360.0) wheelTo += 360.0;
                if (!live) wheelFrom = wheelTo;
            } else {
                wheelTurns = false;
                wheelTo = wheelFrom = wheelAt;
            }
            // Start the clock as far back as the state is old.
            began = now - (live ? next.age() / 20.0 : 0.0);
            seq = next.seq();
            cheered = !live;
            // The lever sounds only when all three reel bits (7) are spun in a live state.
            pulled = !live || next.spun() != 7;
        }
        state = next;
    }

    private static double frac(double v) { return v - Math.floor(v); }

    /** Where reel {@code i} is, in faces, at {@code now}. Eases out, overruns, and settles. */
    double at(int i, double now) {
        if (takes[i] <= 0) return to[i];
        double t = now - began;
        if (t >= takes[i]) {
            double r = t - takes[i];
            // After landing, a damped wobble of up to 0.2 faces for half a second, then exact
            // rest.
            return to[i] + (r < 0.5 ? 0.20 * Math.exp(-14 * r) * Math.sin(30 * r) : 0);
        }
        // Clamped at zero so a clock read before began does not push the reel behind its start.
        double p = 1.0 - Math.max(0.0, t / takes[i]);
        // Eases out: with exponent 1.6, halfway through the time the reel has covered about 67% of
        // the way.
        return to[i] - (to[i] - from[i]) * Math.pow(p, 1.6);
    }

    /** True once per reel, when it comes to rest. */
    boolean lands(int i, double now) {
        // Reports only once, and never before the reel's time is up.
        if (landed[i] || now - began < takes[i]) return false;
        landed[i] = true;
        return true;
    }

    /** The wheel's angle: a cubic ease-out to its number, or the number when it does not turn. */
    double wheel(double now) {
        if (!wheelTurns) return wheelTo;
        double t = (now - began - WHEEL_AFTER) / WHEEL_TAKES;
        if (t <= 0) return wheelFrom;
        if (t >= 1) return wheelTo;
        double p = 1.0 - t;
        return wheelTo - (wheelTo - wheelFrom) * p * p * p;
    }

    /** While the wheel's turn is worth looking at. */
    boolean wheelWatched(double now) {
        double t = now - began;
        return wheelTurns && t > 1.3 && t < 9.7;
    }

    private double longest() {
        double s = 0;
        for (double t : takes) s = Math.max(s, t);
        // When the wheel turns, settling waits for its 2.0 s delay plus 5.5 s slowdown, 7.5 s in
        // all.
        return wheelTurns ? Math.max(s, WHEEL_AFTER + WHEEL_TAKES) : s;
    }

    /** Everything has come to its answer. */
    boolean settled(double now) { return now - began >= longest(); }

    /** The reels alone have stopped, whatever the wheel is doing. */
    boolean reelsSettled(double now) {
        for (int i = 0; i < 3; i++) if (takes[i] > 0 && now - began < takes[i]) return false;
        return true;
    }

    /** Seconds since everything settled. */
    double rested(double now) { return now - began - longest(); }

    /** Seconds since the spin began. */
    double since(double now) { return now - began; }
}
