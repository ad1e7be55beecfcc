package com.telvivel.mod.combat.boss.geo;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Serves the Ripper's .geo / animations / texture to GeckoLib. */
public final class RipperModel extends GeoModel<RipperEntity> {

    /**
     * All paths live under the "telvivel" namespace, while the entities register under
     * "primecombat".
     */
    static final ResourceLocation GEOMETRY = rl("geo/ripper/ripper.geo.json");
    static final ResourceLocation TEXTURE = rl("textures/entity/ripper/ripper.png");
    // Emissive texture drawn by RipperRenderer's eye glow layer.
    static final ResourceLocation GLOWMASK = rl("textures/entity/ripper/ripper_glowmask.png");
    /**
     * Also read by RipperEntity.hasClip as the key into GeckoLib's baked animation cache.
     */
    static final ResourceLocation ANIMATIONS = rl("animations/ripper/ripper.animation.json");

    @Override
    public ResourceLocation getModelResource(RipperEntity entity) {
        return GEOMETRY;
    }

    @Override
    public ResourceLocation getTextureResource(RipperEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RipperEntity entity) {
        return ANIMATIONS;
    }

    /**
     * Builds a location in the "telvivel" namespace.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("telvivel", path);
    }
}
