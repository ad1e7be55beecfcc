// Stand-in for Minecraft's TorchBlock: a torch, a light on a stick and no full block.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
}
