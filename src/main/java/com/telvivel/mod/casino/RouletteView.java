package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Roulette;
import com.primeapi.mod.casino.net.RouletteState;

/** Client-side view of a roulette table: the turning wheel, the thrown ball's path and the latest round state. */
final class RouletteView {
    /** How fast the wheel turns, in degrees a second. */
    private static final double ROTOR_SPEED = 28;
    /** Seconds from the throw until the ball rests in its pocket. */
    static final double LANDS = 7.6;
    /** Degrees the ball still travels from the throw to the pocket. */
    private static final double RUNS = 1980;
    /** Degrees per pocket. */
    private static final double STEP = 360.0 / 37;
    /** Where the ball rides, and where it drops once it is in a pocket. */
    private static final double RIM = .97;
    private static final double POCKETS = .74;

    RouletteState state;
    /** The spot under the cursor, -1 for none. Purely the client's own business. */
    int hover = -1;
    private double threw = -1e6;
    private int round = Integer.MIN_VALUE;
    boolean dropped = true;

    void accept(RouletteState next) {
        double now = SlotView.clock();
        // A new throw is recognised by its round number, so repeated states for the same round do
        // not restart the ball.
        if (next.phase() == 2 && next.round() != round) {
            // the throw started over there; we join it where we are, by how old the state says it is
            round = next.round();
            // The state's age is in ticks; the throw is dated back by that many twentieths of a
            // second so a late arrival picks up the ball mid-run.
            threw = now - next.age() / 20.0;
            dropped = false;
        } else if (state == null) {
            // On the very first state, the round already under way is taken on without a throw, so
            // a player joining later does not see the ball thrown again.
            round = next.round();
        }
        state = next;
    }

    /** The wheel's angle this instant: it turns whether or not a ball is on it. */
    static double rotor(double now) {
        // Degrees in 0..360 for a clock that is not negative.
        return now * ROTOR_SPEED % 360;
    }

    /** The number to show: this round's result, else the last one on the board. */
    int number() {
        if (state == null) {
            return -1;
        }
        return state.result() >= 0 ? state.result() : state.past().length > 0 ? state.past()[0] : -1;
    }

    /** Seconds since the throw left the hand, past {@link #LANDS} once it is in the pocket. */
    double thrown(double now) {
        return now - threw;
    }

    boolean landed(double now) {
        return thrown(now) >= LANDS;
    }

    /**
     * Where the ball is: {@code {angle, radius}}, in the wheel's own frame, the angle in degrees.
     * {@code null} while there is no number to show.
     */
    double[] ball(double now) {
        int hit = number();
        if (hit < 0) {
            return null;
        }
        double pocket = Roulette.pocket(hit) * STEP;
        double t = thrown(now);
        if (t >= LANDS) {
            return new double[] {rotor(now) + pocket, POCKETS};
        }
        // Starts with the thrower's turns left, slowing as it goes.
        double t1 = 1 - Math.max(0, t) / LANDS;
        // The end point is set so that at LANDS the angle equals the rotor plus the pocket, the
        // same as the landed pose; the extra RUNS degrees drop off as the square of the time left.
        double angle = rotor(threw + LANDS) + pocket + RUNS * t1 * t1;
        // it drops in through the last stretch of the run, bouncing as it settles
        double land = Math.max(0, (t / LANDS - .55) / .45);
        double bounce = land > 0 ? Math.abs(Math.sin(land * Math.PI * 2.5)) * (1 - land) * .05 : 0;
        // The radius eases from the rim in to the pockets with smoothstep; the bounce fades to 0
        // by the landing, so it meets the landed radius without a jump.
        return new double[] {angle, RIM + (POCKETS - RIM) * land * land * (3 - 2 * land) + bounce};
    }
}
