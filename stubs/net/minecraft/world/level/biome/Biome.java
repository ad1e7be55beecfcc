// Stand-in for Minecraft's Biome.
package net.minecraft.world.level.biome;

public class Biome {

    /** The biome's tints, at the plains colours unless set. */
    public int grassColor = 0x91BD59;
    public int foliageColor = 0x77AB2F;
    public int waterColor = 0x3F76E4;

    public int getGrassColor(double x, double z) { return grassColor; }

    public int getFoliageColor() { return foliageColor; }

    public int getWaterColor() { return waterColor; }
}
