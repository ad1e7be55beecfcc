// Stand-in for Minecraft's FogRenderer: the fog modes the fog event names.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }
}
