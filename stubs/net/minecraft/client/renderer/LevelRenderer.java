// Stand-in for Minecraft's LevelRenderer: the packed light at a position (full sky, no block light
// here, as the level keeps no light).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(0, 15);
    }

    /** How many times every chunk was marked for rebuilding. */
    public int allChanged;
    /** The boxes of blocks marked for rebuilding (x0, y0, z0, x1, y1, z1), in order. */
    public final java.util.List<int[]> dirty = new java.util.ArrayList<>();

    public void allChanged() { allChanged++; }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirty.add(new int[] {minX, minY, minZ, maxX, maxY, maxZ});
    }
}
