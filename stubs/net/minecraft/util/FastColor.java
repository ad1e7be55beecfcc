// Stand-in for Minecraft's FastColor: packed ARGB math.
package net.minecraft.util;

public class FastColor {

    public static class ARGB32 {
        /** Channel by channel product of two colours, alpha included. */
        public static int multiply(int a, int b) {
            return ((a >>> 24) * (b >>> 24) / 255) << 24 | ((a >> 16 & 0xFF) * (b >> 16 & 0xFF) / 255) << 16
                    | ((a >> 8 & 0xFF) * (b >> 8 & 0xFF) / 255) << 8 | (a & 0xFF) * (b & 0xFF) / 255;
        }
    }
}
