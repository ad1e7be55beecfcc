/*
 * Maps each Sovereign's synced type to its geometry, texture and animation files under the
 * telvivel namespace.
 */
package com.telvivel.mod.combat.boss.geo;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Resolves each type's rig, texture and animations. */
public final class SovereignEntityModel extends GeoModel<SovereignEntity> {

    @Override
    public ResourceLocation getModelResource(SovereignEntity entity) {
        // Example: type "fire" gives telvivel:geo/sovereign/fire.geo.json.
        return rl("geo/sovereign/" + rig(entity) + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SovereignEntity entity) {
        return rl("textures/entity/sovereign/" + rig(entity) + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(SovereignEntity entity) {
        return rl("animations/sovereign/" + rig(entity) + ".animation.json");
    }

    /**
     * Any other type is used unchanged in the path; null becomes the text "null".
     */
    private static String rig(SovereignEntity entity) {
        String type = entity.getSovType();
        /* void uses the hollow king's assets */
        return "void".equals(type) ? "hollow_king" : type;
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("telvivel", path);
    }
}
