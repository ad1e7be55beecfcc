package com.telvivel.mod.combat.boss.geo;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model for the siege boss: fixed geometry, texture and animation files. */
public final class SiegeModel extends GeoModel<SiegeEntity> {

    /**
     * All four paths sit under the "telvivel" namespace via rl; GLOWMASK is not returned by the
     * model and is read only by the renderer's glow layer.
     */
    static final ResourceLocation GEOMETRY = rl("geo/siege/siege.geo.json");
    static final ResourceLocation TEXTURE = rl("textures/entity/siege/siege.png");
    static final ResourceLocation GLOWMASK = rl("textures/entity/siege/siege_glowmask.png");
    static final ResourceLocation ANIMATIONS = rl("animations/siege/siege.animation.json");

    /**
     * Every siege shares the same geometry, texture and animations, so the animatable argument is
     * ignored.
     */
    @Override
    public ResourceLocation getModelResource(SiegeEntity animatable) {
        return GEOMETRY;
    }

    @Override
    public ResourceLocation getTextureResource(SiegeEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SiegeEntity animatable) {
        return ANIMATIONS;
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("telvivel", path);
    }
}
