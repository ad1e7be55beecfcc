// Stand-in for PrimeAPI's Ferris wheel rules: the wheel turns in the station's x-y plane about
// the middle of its block, with twelve cars hanging from its rim 22 blocks out, four seats to a
// car. Its motion is told by the server; the client works out every place from it.
package com.primeapi.mod.casino.game;

import net.minecraft.network.FriendlyByteBuf;

public final class Ferris {
    public static final double RIM = 22.0;
    public static final int CARS = 12;
    /** The wheel's turn at which car 0 stands at each boarding platform (the bottom). */
    public static final double[] PLATFORMS = {-Math.PI / 2};
    /** Radians a tick at cruising speed. */
    public static final double CRUISE = 2 * Math.PI / (20 * 240);

    private Ferris() {}

    /**
     * How the wheel turns from a tick on: from an angle at a speed (radians a tick), speeding up
     * or slowing by accel until tick until, then on at the speed it reached.
     */
    public record Motion(long start, double from, double speed, double accel, long until) {
        public static Motion cruising(long start, double from) {
            return new Motion(start, from, CRUISE, 0, start);
        }

        public double angle(double t) {
            double ramp = Math.max(0, Math.min(t, until) - start);
            double after = Math.max(0, t - Math.max(start, until));
            return from + speed * ramp + accel * ramp * ramp / 2 + (speed + accel * (until - start)) * after;
        }

        public double acceleration(double t) {
            return t >= start && t < until ? accel : 0;
        }

        public static Motion read(FriendlyByteBuf in) {
            return new Motion(in.readLong(), in.readDouble(), in.readDouble(), in.readDouble(), in.readLong());
        }

        public void write(FriendlyByteBuf out) {
            out.writeLong(start);
            out.writeDouble(from);
            out.writeDouble(speed);
            out.writeDouble(accel);
            out.writeLong(until);
        }
    }

    /** Where round the rim a car hangs, in radians, at this turn of the wheel. */
    public static double carAngle(double turn, int car) {
        return turn + car * 2 * Math.PI / CARS;
    }

    /** The car's pivot on the rim, from the hub. */
    public static double[] pivot(double turn, int car) {
        double a = carAngle(turn, car);
        return new double[] {RIM * Math.cos(a), RIM * Math.sin(a), 0};
    }

    /** A point given in the car's own frame (from its pivot), swung by swing, from the hub. */
    public static double[] inCar(double turn, int car, double swing, double x, double y, double z) {
        double[] p = pivot(turn, car);
        double cos = Math.cos(swing), sin = Math.sin(swing);
        return new double[] {p[0] + x * cos - y * sin, p[1] + x * sin + y * cos, p[2] + z};
    }

    /** A seat in its car's frame: two benches facing each other across the car. */
    public static double[] seat(int seat) {
        return new double[] {seat < 2 ? -0.5 : 0.5, -2.75, seat % 2 == 0 ? -0.6 : 0.6};
    }

    /** The way a seat faces, in the station's frame (degrees): across the car. */
    public static double seatYaw(int seat) {
        return seat % 2 == 0 ? 0 : 180;
    }
}
