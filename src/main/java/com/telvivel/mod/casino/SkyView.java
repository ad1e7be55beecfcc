package com.telvivel.mod.casino;

import com.primeapi.mod.casino.net.SkyState;

import java.util.Arrays;

/** What the screen needs beyond the latest state: when things happened, so
    summons and seat changes can be animated on the local clock. */
final class SkyView {
    /* seconds to extend fully, and to fold back */
    static final double UNFOLD = 1.2;
    static final double FOLD = 1.0;

    SkyState state;

    private int seq = Integer.MIN_VALUE;
    private int seat = -1;
    /** when each seat's summon began on the local clock, NaN when none */
    private double[] summonBegan = new double[0];

    private boolean[] out = new boolean[0];
    private double[] from = new double[0];
    private double[] since = new double[0];

    /** when our last join was answered by a new state for the same seat */
    double joinedAt = Double.NEGATIVE_INFINITY;

    void accept(SkyState next) {
        double now = SlotView.clock();
        int seats = next.sitters().length;
        // All per-seat arrays are rebuilt when the seat count changes.
        boolean first = state == null || summonBegan.length != seats;

        if (first) {
            summonBegan = new double[seats];
            java.util.Arrays.fill(summonBegan, Double.NaN);
            out = new boolean[seats];
            from = new double[seats];
            since = new double[seats];
        }

        for (int i = 0; i < seats; i++) {
            /* begin when the reported age (in ticks) says it began, so a screen
               opened mid-summon joins it in progress; once begun, keep it */
            if (next.summoning()[i] < 0) {
                summonBegan[i] = Double.NaN;
            } else if (Double.isNaN(summonBegan[i]) || first || state.summoning()[i] < 0) {
                // Age is in ticks at 20 per second. For example, age 40 backdates the start by 2
                // seconds.
                summonBegan[i] = now - next.age()[i] / 20.0;
            }

            boolean taken = next.taken(i);
            if (first) {
                out[i] = taken;
                from[i] = taken ? 1 : 0;
                // An infinitely old start means extended() returns the settled value at once.
                since[i] = Double.NEGATIVE_INFINITY; /* already settled */
            } else if (taken != out[i]) {
                // The new move starts from the current extension, so reversing mid-way carries on
                // without a jump.
                from[i] = extended(i, now);
                out[i] = taken;
                since[i] = now;
            }
        }

        /* a new sequence for the same seat with a last join means our join
           was answered */
        if (first || next.seq() != seq || next.seat() != seat) {
            // A change in sequence or seat on the first state, or after a seat switch, does not
            // count as an answer.
            if (!first && next.seat() == seat && next.last() >= 0) joinedAt = now;
            seq = next.seq();
            seat = next.seat();
        }

        state = next;
    }

    /** Ticks since the seat's summon began, or negative when there is none. */
    double summoned(int seat, double now) {
        return seat >= 0 && seat < summonBegan.length && !Double.isNaN(summonBegan[seat])
            ? (now - summonBegan[seat]) * 20.0 : -1;
    }

    double summoned(double now) {
        return state == null ? -1 : summoned(state.seat(), now);
    }

    /** Extension in [0, 1] of a seat at the given time. */
    double extended(int seat, double now) {
        if (seat < 0 || seat >= out.length) return 0;
        // For example, 0.6 seconds into an unfold from 0 gives k = 0.5 and an extension of 0.5.
        double k = Math.min(1, Math.max(0, (now - since[seat]) / (out[seat] ? UNFOLD : FOLD)));
        return from[seat] + ((out[seat] ? 1.0 : 0.0) - from[seat]) * k;
    }

    /** When the seat last started moving in or out. */
    double movedAt(int seat) {
        return seat >= 0 && seat < since.length ? since[seat] : Double.NEGATIVE_INFINITY;
    }

    boolean outward(int seat) {
        return seat >= 0 && seat < out.length && out[seat];
    }
}
