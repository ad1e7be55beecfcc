// Stand-in for GeckoLib's Color: a packed ARGB colour.
package software.bernie.geckolib.util;

public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public static Color ofOpaque(int rgb) { return new Color(0xFF000000 | rgb); }

    public int argbInt() { return argb; }
}
