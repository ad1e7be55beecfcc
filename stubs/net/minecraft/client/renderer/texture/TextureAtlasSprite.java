// Stand-in for Minecraft's TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    /** The sprite's corners on its atlas: a blank placeholder spans the whole atlas. */
    public float getU0() { return 0.0F; }

    public float getU1() { return 1.0F; }

    public float getV0() { return 0.0F; }

    public float getV1() { return 1.0F; }

    /** A point across the sprite, 0 to 1, on its atlas. */
    public float getU(float u) { return getU0() + (getU1() - getU0()) * u; }

    public float getV(float v) { return getV0() + (getV1() - getV0()) * v; }

    private SpriteContents contents = new SpriteContents(net.minecraft.resources.ResourceLocation.withDefaultNamespace("missingno"));

    public TextureAtlasSprite() {}

    public TextureAtlasSprite(net.minecraft.resources.ResourceLocation name) { contents = new SpriteContents(name); }

    public SpriteContents contents() { return contents; }
}
