// Stand-in for Minecraft's ItemBlockRenderTypes: fluids draw in the translucent layer.
package net.minecraft.client.renderer;

import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    public static RenderType getRenderLayer(FluidState fluid) { return RenderType.translucent(); }
}
