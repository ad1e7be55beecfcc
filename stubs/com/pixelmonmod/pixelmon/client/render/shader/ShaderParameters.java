// Stand-in for Pixelmon's shader parameters: the shader id, flags and named uniforms a model is
// drawn with, as the builder set them.
package com.pixelmonmod.pixelmon.client.render.shader;

import com.mojang.serialization.Codec;
import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class ShaderParameters {
    public final ResourceLocation id;
    public final boolean noTexture;
    public final boolean modelAndShader;
    public final boolean fullbright;
    public final Map<String, Object> parameters;
    public final Color renderColor;
    public final String sourceFactor;
    public final String destFactor;

    private ShaderParameters(Builder b) {
        this.id = b.id;
        this.noTexture = b.noTexture;
        this.modelAndShader = b.modelAndShader;
        this.fullbright = b.fullbright;
        this.parameters = Map.copyOf(b.parameters);
        this.renderColor = b.renderColor;
        this.sourceFactor = b.sourceFactor;
        this.destFactor = b.destFactor;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private ResourceLocation id;
        private boolean noTexture;
        private boolean modelAndShader;
        private boolean fullbright;
        private final Map<String, Object> parameters = new LinkedHashMap<>();
        private Color renderColor;
        private String sourceFactor;
        private String destFactor;

        public Builder id(ResourceLocation id) {
            this.id = id;
            return this;
        }

        public Builder noTexture() {
            noTexture = true;
            return this;
        }

        public Builder modelAndShader() {
            modelAndShader = true;
            return this;
        }

        public Builder fullbright() {
            fullbright = true;
            return this;
        }

        public <T> Builder withParameter(String name, Codec<T> codec, T value) {
            parameters.put(name, value);
            return this;
        }

        public Builder renderColor(Color color) {
            renderColor = color;
            return this;
        }

        public Builder blendFactors(String source, String dest) {
            sourceFactor = source;
            destFactor = dest;
            return this;
        }

        public ShaderParameters build() { return new ShaderParameters(this); }
    }
}
