// Stand-in for Minecraft's DimensionType: the ambient light a dimension's lightmap is lifted by.
package net.minecraft.world.level.dimension;

public record DimensionType(float ambientLight) {
    public static final DimensionType OVERWORLD = new DimensionType(0.0F);
}
