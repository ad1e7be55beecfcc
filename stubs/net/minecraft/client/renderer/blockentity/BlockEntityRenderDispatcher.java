// Stand-in for Minecraft's block entity render dispatcher.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
