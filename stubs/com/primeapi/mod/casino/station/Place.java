// Stand-in for PrimeAPI's Place: where a station stands and how many quarter turns it is turned.
// Its own frame turns about the middle of its block, as the station renderer draws it.
package com.primeapi.mod.casino.station;

public record Place(int x, int y, int z, int quarters) {
    /** A point in the station's frame (blocks from its corner) in the world. */
    public double[] point(double lx, double ly, double lz) {
        double turn = Math.toRadians(-90.0 * quarters);
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        double dx = lx - 0.5;
        double dz = lz - 0.5;
        return new double[] {x + 0.5 + dx * cos + dz * sin, y + ly, z + 0.5 - dx * sin + dz * cos};
    }

    /** A world point in the station's frame: the inverse of point. */
    public double[] local(double wx, double wy, double wz) {
        double turn = Math.toRadians(-90.0 * quarters);
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        double dx = wx - x - 0.5;
        double dz = wz - z - 0.5;
        return new double[] {0.5 + dx * cos - dz * sin, wy - y, 0.5 + dx * sin + dz * cos};
    }

    /** The world cell of a cell offset in the station's frame. */
    public int[] cell(int[] offset) {
        double[] w = point(offset[0] + 0.5, offset[1], offset[2] + 0.5);
        return new int[] {(int) Math.floor(w[0]), (int) Math.round(w[1]), (int) Math.floor(w[2])};
    }

    /** A yaw in the station's frame as a world yaw. */
    public float yaw(double local) {
        return (float) (local + 90.0 * quarters);
    }
}
