package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Ferris;
import com.primeapi.mod.casino.net.FerrisState;

import net.minecraft.util.Mth;

/**
 * The client's view of one Ferris wheel: the latest state from the server, and the swing of each car,
 * which is simulated here from the wheel's acceleration.
 */
final class FerrisView {
    /** The motion used until the server's state arrives. */
    static final Ferris.Motion UNTOLD = Ferris.Motion.cruising(0, Ferris.PLATFORMS[0]);

    /** Car swing tuning: the wheel's acceleration leans each car, which springs back and settles. */
    private static final double GRAVITY = 0.08;
    private static final double LEAN = 3.0;
    private static final double ROCK = 0.2; // spring rate
    private static final double DAMP = 0.15; // damping

    FerrisState state;

    /**
     * One slot per car: the current and previous swing angles, and the swing rate.
     */
    private final double[] swing = new double[12], swingO = new double[12], spin = new double[12];

    void accept(FerrisState next) { state = next; }

    Ferris.Motion motion() { return state == null ? UNTOLD : state.motion(); }

    /** Advances every car's swing by one tick, springing toward the lean the wheel's acceleration gives it. */
    void tick(long t) {
        Ferris.Motion m = motion();
        double turn = m.angle(t);
        // The wheel's angular acceleration times its rim radius of 22 blocks.
        double push = m.acceleration(t) * 22.0; // tangential acceleration at the rim
        for (int car = 0; car < 12; car++) {
            // The lean is greatest where the car's angle sin is 1 and 0 where it is 0.
            double rest = LEAN * push * Math.sin(Ferris.carAngle(turn, car)) / GRAVITY;
            swingO[car] = swing[car];
            // A spring of stiffness ROCK squared, 0.04, pulls toward rest; the 0.06 factor bleeds
            // off speed. DAMP is not used here.
            spin[car] += -ROCK * ROCK * (swing[car] - rest) - 0.06 * spin[car];
            swing[car] += spin[car];
        }
    }

    /** A car's swing angle between the last two ticks. */
    double swing(int car, float partial) { return Mth.lerp(partial, swingO[car], swing[car]); }
}
