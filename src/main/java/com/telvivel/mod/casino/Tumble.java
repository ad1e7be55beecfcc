package com.telvivel.mod.casino;

/**
 * The stumble: falling over backwards and getting back up, as two separate
 * curves rather than one curve played in reverse.
 */
final class Tumble {
    // limb and body lengths, in blocks
    static final double LEG = 0.703125;
    static final double THIN = 0.1171875;
    static final double SHOULDERS = 0.5859375;
    static final double TRUNK = 0.703125;
    static final double ARM = 0.5859375;
    static final double EYES = 0.2137500000000001;

    // phase timings, in ticks
    static final int FALLING = 15;
    static final int SETTLING = 6;
    static final int SAT_UP_BY = 26;
    static final int RISING_FROM = 22;
    static final int RISEN_BY = 62;
    static final int FOOTED = 14;

    // a quarter turn: lying flat
    private static final double QUARTER = Math.PI / 2.0;

    private Tumble() {}

    record Figure(double hipAhead, double hipUp, double lean, double legsSwing,
                  double armsSwing, double armsOut, double headTurn,
                  double headNod, double free) {
        /** Limb angles from straight down, including the body's lean. */
        double legsAhead() { return -(legsSwing + lean); }
        /**
         * Negated so a swing adds to the lean: limbs hanging with the lean have a swing equal to
         * minus the lean.
         */
        double armsAhead() { return -(armsSwing + lean); }

        double[] shoulders() {
            return new double[] { hipAhead + SHOULDERS * Math.sin(lean),
                                  hipUp + SHOULDERS * Math.cos(lean) };
        }

        double[] hands() {
            double[] s = shoulders();
            return new double[] { s[0] + SHOULDERS * Math.sin(armsAhead()),
                                  s[1] - SHOULDERS * Math.cos(armsAhead()) };
        }

        double[] feet() {
            return new double[] { hipAhead + LEG * Math.sin(legsAhead()),
                                  hipUp - LEG * Math.cos(legsAhead()) };
        }

        /**
         * Where the eyes are: up the trunk along the lean, then out along the
         * head's angle, which is the lean plus the nod.
         */
        double[] eyes() {
            double head = lean + headNod;
            return new double[] { hipAhead + TRUNK * Math.sin(lean)
                                           + EYES * Math.sin(head),
                                  hipUp + TRUNK * Math.cos(lean)
                                        + EYES * Math.cos(head) };
        }

        /** The head's pitch in degrees, kept just short of straight up or down. */
        float look() {
            // Clamped to plus or minus 86 degrees so the pitch never reaches straight up or down.
            return (float) Math.max(-86.0, Math.min(86.0, Math.toDegrees(lean + headNod)));
        }
    }

    private static final double LYING_NOD = Math.toRadians(30.0);
    private static final double ROLLS = Math.toRadians(22.0);
    private static final double ROLL_PACE = 0.07;

    private static final double HEAD_UP = 0.45;

    /** The figure outside the animation. */
    private static final Figure STANDING = new Figure(0, LEG, 0, 0, 0,
            Math.toRadians(3), 0, 0, 0);

    static int ticks() {
        return 200;
    }

    static Figure at(double t) {
        // Outside 0..200 ticks, the plain standing figure is used, so the animation starts and
        // ends from it.
        if (t <= 0 || t >= ticks()) return STANDING;
        // The first 120 ticks fall and lie; the get-up runs over the remaining 80, counted from
        // zero.
        if (t < 120.0) return down(t);
        return up(t - 120.0);
    }

    private static Figure down(double t) {
        double back;
        if (t < FALLING) {
            double k = t / FALLING;
            // At half of the 15-tick fall, k = 0.5 gives only a quarter of the quarter turn.
            back = QUARTER * k * k; // gravity: the fall accelerates
        } else if (t < FALLING + SETTLING) {
            double k = (t - FALLING) / SETTLING;
            // a small bounce on landing
            back = QUARTER - Math.toRadians(6.0) * Math.sin(Math.PI * k) * (1.0 - k);
        } else {
            back = QUARTER;
        }

        double fallen = Math.min(1.0, t / FALLING);
        double flung = t < FALLING ? Math.sin(Math.PI * fallen) : 0.0;

        // a dazed head roll that fades in after landing
        double groggy = Math.max(0.0, Math.min(1.0, (t - FALLING - SETTLING) / 20.0));

        return new Figure(
                -LEG * Math.sin(back),
                Math.max(THIN, LEG * Math.cos(back)),
                -back,
                0,                                 // legs hang exactly with the lean
                -Math.toRadians(95.0) * flung,     // thrown back over the head
                Math.toRadians(3.0 + 72.0 * BarSeat.ease(fallen)),
                ROLLS * Math.sin(t * ROLL_PACE) * groggy,
                LYING_NOD * BarSeat.ease(fallen),
                groggy);
    }

    private static Figure up(double r) {
        double sat = BarSeat.ease(r / SAT_UP_BY);
        // Rising spans ticks 22 to 62 of the get-up; the ease is fed values outside 0..1 before
        // and after.
        double risen = BarSeat.ease((r - RISING_FROM) / (RISEN_BY - RISING_FROM));

        // sit up, swing forward while rising, then settle slightly back
        double lean = -QUARTER + Math.toRadians(98.0) * sat
                + Math.toRadians(52.0) * Math.sin(Math.PI * risen)
                - Math.toRadians(8.0) * risen;

        double legs = QUARTER * (1.0 - risen); // from lying flat to under the body
        double hipAhead = -LEG * Math.sin(legs);
        double hipUp = Math.max(THIN, LEG * Math.cos(legs));

        // arms prop against the floor while sitting up, then hang as the body rises
        double in = BarSeat.ease(r / 12.0);
        double propped = Math.toRadians(18.0) * Math.sin(Math.PI * sat);
        double hanging = -(Math.max(0, lean) + Math.toRadians(12.0) * Math.sin(Math.PI * risen));
        double toFloor = Math.min(1.0, risen * 4.0);
        double out = Math.toRadians(75.0 - 65.0 * in - 7.0 * risen);

        // the head roll carries on from the fall and dies out early in the get-up
        double moving = BarSeat.ease(r / 10.0);
        // Offsets the phase by 120 so the roll continues smoothly from where the fall's roll left
        // off.
        double turn = ROLLS * Math.sin((120.0 + r) * ROLL_PACE) * (1.0 - moving);
        double nod = LYING_NOD * (1.0 - sat) - Math.max(0, lean) * HEAD_UP;

        return new Figure(hipAhead, hipUp, lean,
                -(legs + lean),
                propped + (hanging - propped) * toFloor,
                out, turn, nod, 1.0 - moving);
    }
}
