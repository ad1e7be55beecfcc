package com.telvivel.mod.combat.boss.geo;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renders a geo Sovereign through GeckoLib's object renderer. The entity and type being
 *  drawn are passed through {@link SovereignAnimatable}'s static slots. */
public final class SovereignGeoRenderer extends GeoObjectRenderer<SovereignAnimatable> {

    /** Shared renderer instance. */
    private static final SovereignGeoRenderer RENDERER = new SovereignGeoRenderer();

    public SovereignGeoRenderer() {
        super(new SovereignGeoModel());
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /** Keyed on the entity currently being drawn, or 0 when there is none. */
    @Override
    public long getInstanceId(SovereignAnimatable animatable) {
        // Keying on the entity id gives each entity its own animation state despite the single
        // animatable.
        return SovereignAnimatable.current == null ? 0L : SovereignAnimatable.current.getId();
    }

    @Override
    public ResourceLocation getTextureLocation(SovereignAnimatable animatable) {
        return this.getGeoModel().getTextureResource(animatable);
    }

    /**
     * Renders the rig of {@code typeId} for {@code entity}. The entity slot is cleared
     * after the render; the type slot keeps the last type.
     */
    public static void render(LivingEntity entity, String typeId, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight, float partialTick) {
        SovereignAnimatable.current = entity;
        SovereignAnimatable.currentType = typeId;
        try {
            RENDERER.render(poseStack, SovereignAnimatable.INSTANCE, buffer, null, null,
                    packedLight, partialTick);
        } finally {
            // Only the entity slot is cleared; currentType stays set to the last type drawn.
            SovereignAnimatable.current = null;
        }
    }
}
