// Stand-in for NeoForge's ids of the vanilla GUI layers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/**
 * Only three of NeoForge's many vanilla layer ids.
 */
public final class VanillaGuiLayers {
    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");

    private VanillaGuiLayers() {}
}
