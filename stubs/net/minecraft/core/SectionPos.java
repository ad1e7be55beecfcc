// Stand-in for Minecraft's SectionPos: 16-block sections of the world.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int sectionToBlockCoord(int section) { return section << 4; }
}
