// Stand-in for Minecraft's LightTexture: packed block/sky light values and the brightness curve.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 15;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 15;
    }

    /** Light level 0..15 to brightness, lifted by the dimension's ambient light. */
    public static float getBrightness(DimensionType type, int level) {
        float f = level / 15.0F;
        float curve = f / (4.0F - 3.0F * f);
        return curve + (1.0F - curve) * type.ambientLight();
    }
}
