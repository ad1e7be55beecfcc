// Stand-in for Minecraft's texture metadata (a .png.mcmeta "texture" section): blur and clamp.
package net.minecraft.client.resources.metadata.texture;

public class TextureMetadataSection {
    private final boolean blur;
    private final boolean clamp;

    public TextureMetadataSection(boolean blur, boolean clamp) {
        this.blur = blur;
        this.clamp = clamp;
    }

    public boolean isBlur() { return blur; }

    public boolean isClamp() { return clamp; }
}
