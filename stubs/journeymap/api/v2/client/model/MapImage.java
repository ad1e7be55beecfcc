// Stand-in for JourneyMap's map image: a texture with colour, opacity, display size and anchor.
package journeymap.api.v2.client.model;

import net.minecraft.resources.ResourceLocation;

public class MapImage {
    private final ResourceLocation location;
    private final int textureWidth;
    private final int textureHeight;
    private int color = 0xFFFFFF;
    private float opacity = 1.0F;
    private double displayWidth;
    private double displayHeight;
    private double anchorX;
    private double anchorY;

    public MapImage(ResourceLocation location, int textureWidth, int textureHeight) {
        this.location = location;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.displayWidth = textureWidth;
        this.displayHeight = textureHeight;
    }

    public ResourceLocation getLocation() { return location; }

    public int getColor() { return color; }

    public MapImage setColor(int color) { this.color = color; return this; }

    public MapImage setOpacity(float opacity) { this.opacity = opacity; return this; }

    public MapImage setDisplayWidth(double width) { this.displayWidth = width; return this; }

    public MapImage setDisplayHeight(double height) { this.displayHeight = height; return this; }

    public MapImage centerAnchors() {
        anchorX = displayWidth / 2.0;
        anchorY = displayHeight / 2.0;
        return this;
    }
}
