// Stand-in for Pixelmon's model locator data.
package com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator;

public class ModelData {
    /** A model entry of a species file: "model" and "texture" locations and a "scale". */
    public static final com.mojang.serialization.Codec<ModelData> MODEL_DATA_CODEC = json -> {
        // Reads only the model, texture and scale keys: emissive and normal maps, rotation,
        // offsets, animations and attachments in the entry are ignored here and take the builder's
        // defaults.
        com.google.gson.JsonObject o = json.getAsJsonObject();
        Builder b = builder().model(location(o, "model"));
        if (o.has("texture")) b.texture(com.pixelmonmod.pixelmon.api.texture.TextureProvider.resource(location(o, "texture")));
        if (o.has("scale")) b.scale(o.get("scale").getAsFloat());
        return b.build();
    };

    private final com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.EntityRenderer modelType;
    private final com.pixelmonmod.pixelmon.api.util.ResourceWithFallback model;
    private final com.pixelmonmod.pixelmon.api.texture.TextureProvider texture;
    private final com.pixelmonmod.pixelmon.api.texture.TextureProvider emissive;
    private final com.pixelmonmod.pixelmon.api.texture.TextureProvider normalMap;
    private final org.joml.Vector3f scale;
    private final org.joml.Vector3f rotateAngle;
    private final float movementThreshold;
    private final float animationIncrement;
    private final org.joml.Vector3f offsets;
    private final java.util.List<Animation> animations;
    private final java.util.List<com.pixelmonmod.pixelmon.api.pokemon.species.palette.ModelAttachment> attachments;

    public ModelData(com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.EntityRenderer modelType,
            com.pixelmonmod.pixelmon.api.util.ResourceWithFallback model, com.pixelmonmod.pixelmon.api.texture.TextureProvider texture,
            com.pixelmonmod.pixelmon.api.texture.TextureProvider emissive, com.pixelmonmod.pixelmon.api.texture.TextureProvider normalMap,
            org.joml.Vector3f scale, org.joml.Vector3f rotateAngle, float movementThreshold, float animationIncrement,
            org.joml.Vector3f offsets, java.util.List<Animation> animations,
            java.util.List<com.pixelmonmod.pixelmon.api.pokemon.species.palette.ModelAttachment> attachments) {
        this.modelType = modelType;
        this.model = model;
        this.texture = texture;
        this.emissive = emissive;
        this.normalMap = normalMap;
        this.scale = scale;
        this.rotateAngle = rotateAngle;
        this.movementThreshold = movementThreshold;
        this.animationIncrement = animationIncrement;
        this.offsets = offsets;
        this.animations = animations;
        this.attachments = attachments;
    }

    private static com.pixelmonmod.pixelmon.api.util.ResourceWithFallback location(com.google.gson.JsonObject o, String key) {
        // A missing key throws here, where a DataFixerUpper codec would give an error result
        // instead.
        if (!o.has(key)) throw new IllegalArgumentException("No key " + key + " in " + o);
        return com.pixelmonmod.pixelmon.api.util.ResourceWithFallback.from(net.minecraft.resources.ResourceLocation.parse(o.get(key).getAsString()));
    }

    public static Builder builder() { return new Builder(); }

    public com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.EntityRenderer modelType() { return modelType; }

    public com.pixelmonmod.pixelmon.api.util.ResourceWithFallback model() { return model; }

    public com.pixelmonmod.pixelmon.api.texture.TextureProvider texture() { return texture; }

    public com.pixelmonmod.pixelmon.api.texture.TextureProvider emissive() { return emissive; }

    public com.pixelmonmod.pixelmon.api.texture.TextureProvider normalMap() { return normalMap; }

    public org.joml.Vector3f scale() { return scale; }

    public org.joml.Vector3f rotateAngle() { return rotateAngle; }

    public float movementThreshold() { return movementThreshold; }

    public float animationIncrement() { return animationIncrement; }

    public org.joml.Vector3f offsets() { return offsets; }

    public java.util.List<Animation> animations() { return animations; }

    public java.util.List<com.pixelmonmod.pixelmon.api.pokemon.species.palette.ModelAttachment> attachments() { return attachments; }

    public static final class Builder {
        private com.pixelmonmod.pixelmon.api.util.ResourceWithFallback model;
        private com.pixelmonmod.pixelmon.api.texture.TextureProvider texture;
        private float scale = 1.0F;

        public Builder model(com.pixelmonmod.pixelmon.api.util.ResourceWithFallback model) { this.model = model; return this; }

        public Builder texture(com.pixelmonmod.pixelmon.api.texture.TextureProvider texture) { this.texture = texture; return this; }

        public Builder scale(float scale) { this.scale = scale; return this; }

        /** Unset parts take their defaults: no renderer type, no extra maps, no rotation or offset, no animations. */
        public ModelData build() {
            return new ModelData(null, model, texture, null, null, new org.joml.Vector3f(scale), new org.joml.Vector3f(),
                    0.0F, 1.0F, new org.joml.Vector3f(), java.util.List.of(), java.util.List.of());
        }
    }
}
