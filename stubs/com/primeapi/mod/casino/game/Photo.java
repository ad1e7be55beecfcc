// Stand-in for PrimeAPI's photo booth rules: four shots on a 284 by 1114 strip, 256 pixels square
// and 266 apart from the top, taken at fixed ticks into the shoot.
package com.primeapi.mod.casino.game;

public final class Photo {
    private Photo() {}

    /** The tick into the shoot the shot is taken at. */
    public static long shotAt(int shot) {
        return 80L + shot * 60L;
    }

    /** The top pixel of the shot's frame on the strip. */
    public static int frameTop(int shot) {
        return 14 + shot * 266;
    }

    /** Whether this is a photo id: 1 to 64 lower-case letters and digits. */
    public static boolean id(String id) {
        return id != null && id.matches("[a-z0-9]{1,64}");
    }
}
