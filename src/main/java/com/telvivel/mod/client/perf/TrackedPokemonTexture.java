package com.telvivel.mod.client.perf;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * SimpleTexture that remembers when it was last drawn and falls back to the
 * missing-texture placeholder once it has been closed.
 *
 * The first {@link #load} uploads the image; later loads only mark the texture
 * stale, and the next {@link #getId} re-uploads it. If the upload is requested
 * off the render thread, it is queued as a render call.
 */
public final class TrackedPokemonTexture extends SimpleTexture {

    private boolean loaded;
    private boolean stale;
    private boolean closed;

    /** Stamp of the last getId() that handed out a real texture. */
    long lastUse;

    public TrackedPokemonTexture(ResourceLocation location) {
        super(location);
    }

    /**
     * Uploads the texture the first time; any later call only marks it stale
     * so the next getId() uploads it again.
     */
    public void load(ResourceManager resourceManager) throws IOException {
        if (loaded) {
            stale = true;
            return;
        }
        upload(resourceManager);
    }

    @Override
    public int getId() {
        // A stale texture is re-uploaded before its id is handed out; a closed one is never
        // refreshed, so close() wins over a pending reload.
        if (stale && !closed) {
            refresh();
        }
        if (closed) {
            // After close() callers get the placeholder's id, and lastUse is not advanced.
            return MissingTextureAtlasSprite.getTexture().getId();
        }
        lastUse = PokemonTextures.now();
        return super.getId();
    }

    public void close() {
        closed = true;
    }

    private void refresh() {
        // Cleared before the upload, so a failing reload is tried once and not on every draw.
        stale = false;
        try {
            upload(Minecraft.getInstance().getResourceManager());
        } catch (IOException e) {
            // A failed reload is passed to PokemonTextures.evict with this texture's location.
            PokemonTextures.evict(location, e);
        }
    }

    private void upload(ResourceManager resourceManager) throws IOException {
        TextureImage image = getTextureImage(resourceManager);
        image.throwIfError();
        TextureMetadataSection metadata = image.getTextureMetadata();
        boolean blur = metadata != null && metadata.isBlur();
        boolean clamp = metadata != null && metadata.isClamp();
        NativeImage base = image.getImage();
        int mipLevels = PokemonTextures.mipLevels(base.getWidth(), base.getHeight());
        // Off the render thread the upload is queued, but loaded is still set below, before the
        // queued call has run.
        if (!RenderSystem.isOnRenderThreadOrInit()) {
            RenderSystem.recordRenderCall(() -> doUpload(base, mipLevels, blur, clamp));
        } else {
            doUpload(base, mipLevels, blur, clamp);
        }
        // Set after any failure above has thrown, so a failed first load is retried in full on the
        // next load().
        loaded = true;
    }

    private void doUpload(NativeImage base, int mipLevels, boolean blur, boolean clamp) {
        // With zero mip levels only the base image is uploaded.
        NativeImage[] mips = mipLevels > 0
                ? MipmapGenerator.generateMipLevels(new NativeImage[]{base}, mipLevels)
                : new NativeImage[]{base};
        // The max level passed is the count of extra levels, so one image gives 0.
        TextureUtil.prepareImage(super.getId(), mips.length - 1, base.getWidth(), base.getHeight());
        // Mipmap filtering is requested only when more than the base level exists.
        boolean mipmap = mips.length > 1;
        for (int i = 0; i < mips.length; i++) {
            NativeImage img = mips[i];
            img.upload(i, 0, 0, 0, 0, img.getWidth(), img.getHeight(), blur, clamp, mipmap, true);
        }
    }
}
