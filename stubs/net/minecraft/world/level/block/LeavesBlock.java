// Stand-in for Minecraft's LeavesBlock: a tree's leaves.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
}
