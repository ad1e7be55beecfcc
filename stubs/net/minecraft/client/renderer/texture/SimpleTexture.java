// Stand-in for Minecraft's SimpleTexture: a texture loaded from a resource pack's PNG (its pixels
// are read; the upload is GL's and is not done here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    public void load(ResourceManager resourceManager) throws IOException {
        try (TextureImage image = getTextureImage(resourceManager)) {
            image.throwIfError();
        }
    }

    protected TextureImage getTextureImage(ResourceManager resourceManager) {
        return TextureImage.load(resourceManager, location);
    }

    /** A texture's pixels as read, or the error reading them gave. */
    public static class TextureImage implements Closeable {
        private final IOException exception;
        private final NativeImage image;
        private final TextureMetadataSection metadata;

        public TextureImage(IOException exception) {
            this(exception, null, null);
        }

        public TextureImage(TextureMetadataSection metadata, NativeImage image) {
            this(null, image, metadata);
        }

        private TextureImage(IOException exception, NativeImage image, TextureMetadataSection metadata) {
            this.exception = exception;
            this.image = image;
            this.metadata = metadata;
        }

        /**
         * The .png.mcmeta texture section is never read here, so the metadata is always null,
         * unlike Minecraft.
         */
        public static TextureImage load(ResourceManager resourceManager, ResourceLocation location) {
            try (InputStream in = resourceManager.open(location)) {
                return new TextureImage(null, NativeImage.read(in));
            } catch (IOException e) {
                return new TextureImage(e);
            }
        }

        public TextureMetadataSection getTextureMetadata() { return metadata; }

        public NativeImage getImage() throws IOException {
            if (exception != null) throw exception;
            return image;
        }

        public void throwIfError() throws IOException {
            if (exception != null) throw exception;
        }

        @Override
        public void close() {
            if (image != null) image.close();
        }
    }
}
