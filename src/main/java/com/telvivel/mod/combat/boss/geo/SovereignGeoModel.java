package com.telvivel.mod.combat.boss.geo;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Resolves the active type's rig, texture and animations:
 *  `geo/sovereign/<type>.geo.json`, `textures/entity/sovereign/<type>.png`,
 *  `animations/sovereign/<type>.animation.json`. The type is read from the shared slot
 *  ({@link SovereignAnimatable#currentType}), not from the animatable. */
public final class SovereignGeoModel extends GeoModel<SovereignAnimatable> {

    @Override
    public ResourceLocation getModelResource(SovereignAnimatable animatable) {
        // currentType is read unchecked, so a null type yields a path containing "null".
        return rl("geo/sovereign/" + SovereignAnimatable.currentType + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SovereignAnimatable animatable) {
        return rl("textures/entity/sovereign/" + SovereignAnimatable.currentType + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(SovereignAnimatable animatable) {
        return rl("animations/sovereign/" + SovereignAnimatable.currentType + ".animation.json");
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("telvivel", path);
    }
}
