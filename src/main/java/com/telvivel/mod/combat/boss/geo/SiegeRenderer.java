package com.telvivel.mod.combat.boss.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.AmbientAuras;
import com.telvivel.mod.combat.fx.FxRenderTypes;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.combat.fx.IrisCompat;
import com.telvivel.mod.combat.fx.SiegeFx;
import com.telvivel.mod.combat.fx.SiegeMatter;
import com.telvivel.mod.combat.fx.TypeSheen;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FastColor;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;

/**
 * Renders the siege boss from its GeckoLib model.
 *
 * <ul>
 *   <li>Body: base art tinted by the type's model tint.</li>
 *   <li>{@link TypeGlow}: the glowmask re-rendered full-bright in the type's mask color, with the
 *       matter bone drawn in the shot color.</li>
 *   <li>{@link TypeSurge}: the type's (or elite tier's) sheen over the whole body.</li>
 *   <li>{@link MatterInTheCup}: hands the matter bone's position and scale to the effects.</li>
 * </ul>
 */
public final class SiegeRenderer extends GeoEntityRenderer<SiegeEntity> {

    /** Render scale of the .geo model. */
    public static final float RENDER_SCALE = 1.0f;

    private static final String MATTER = "matter";

    /** The matter bone's color during the glow pass; zero (bones render plainly) otherwise. */
    private int matterGlow;

    public SiegeRenderer(EntityRendererProvider.Context context) {
        super(context, new SiegeModel());
        withScale(RENDER_SCALE);
        shadowRadius = 1.8f;
        addRenderLayer(new TypeGlow(this));
        addRenderLayer(new TypeSurge(this));
        addRenderLayer(new MatterInTheCup(this));
    }

    /**
     * The base color is multiplied per channel by the type tint; with no type id the body keeps
     * the untinted color.
     */
    @Override
    public Color getRenderColor(SiegeEntity siege, float partialTick, int packedLight) {
        Color color = super.getRenderColor(siege, partialTick, packedLight);
        String type = siege.typeId();
        if (type == null) return color;
        return new Color(FastColor.ARGB32.multiply(color.argbInt(), FxStyle.modelTint(type)));
    }

    @Override
    protected float getDeathMaxRotation(SiegeEntity siege) {
        return 0f; // no death tilt
    }

    /**
     * Runs for every bone on every pass, so the matter check must stay cheap and only fire while
     * matterGlow is nonzero.
     */
    @Override
    public void renderCubesOfBone(PoseStack pose, GeoBone bone, VertexConsumer buffer, int light, int overlay, int color) {
        // During the glow pass the matter bone takes the shot color; every other bone keeps the
        // color it was given.
        boolean matter = matterGlow != 0 && MATTER.equals(bone.getName());
        // The shot color replaces the pass color outright instead of multiplying with it, so the
        // mask color does not reach the matter bone.
        super.renderCubesOfBone(pose, bone, buffer, light, overlay, matter ? matterGlow : color);
    }

    /** Full-bright glowmask pass in the type's mask color. */
    private final class TypeGlow extends GeoRenderLayer<SiegeEntity> {
        /**
         * The eyes render type draws the glowmask emissive, which is why the re-render can pass
         * full-bright light.
         */
        private final RenderType glow = RenderType.eyes(SiegeModel.GLOWMASK);

        TypeGlow(GeoRenderer<SiegeEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack pose, SiegeEntity siege, BakedGeoModel model, RenderType type, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int light, int overlay) {
            // A null render type means the base pass did not draw; invisible bodies and shaderpack
            // shadow passes get no glow.
            if (type == null || siege.isInvisible() || IrisCompat.shadowPass()) return;
            String matterType = siege.typeId();
            // Set just before the re-render so renderCubesOfBone can recolor the matter bone
            // inside this one pass only.
            SiegeRenderer.this.matterGlow = SiegeMatter.shotColor(matterType);
            // Re-render the same model with the glowmask, tinted by the type's mask color.
            getRenderer().reRender(model, pose, bufferSource, siege, glow, bufferSource.getBuffer(glow),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    SiegeMatter.maskColor(matterType));
            // Cleared right after, or the next ordinary render of this renderer would keep
            // painting the matter bone in the shot color.
            SiegeRenderer.this.matterGlow = 0;
        }
    }

    /**
     * Sheen pass over the whole body, keyed by the type and the siege's id; elites use their
     * tier's sheen color instead.
     */
    private static final class TypeSurge extends GeoRenderLayer<SiegeEntity> {
        TypeSurge(GeoRenderer<SiegeEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack pose, SiegeEntity siege, BakedGeoModel model, RenderType type, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int light, int overlay) {
            // Unlike the glow layer, this layer still runs for invisible bodies and during shadow
            // passes.
            if (type == null) return;
            String typeId = siege.typeId();
            if (typeId == null) return;
            // Any tier above zero counts as elite; zero or below takes the plain per-type sheen.
            int tier = AmbientAuras.eliteTier(siege.getId());
            int color = tier > 0
                    ? TypeSheen.eliteSheenColor(typeId, siege.getId(), tier)
                    : TypeSheen.sheenColor(typeId, siege.getId());
            // Vertex color comes from the forced buffer wrapper, so the tint argument is -1
            // (opaque white) to leave it unchanged.
            getRenderer().reRender(model, pose, bufferSource, siege, FxRenderTypes.BODY_SURGE,
                    TypeSheen.forced(bufferSource.getBuffer(FxRenderTypes.BODY_SURGE), color),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        }
    }

    /**
     * While loading, the matter bone's scale is the charge: each frame its world position and
     * scale are passed to SiegeFx.
     */
    private static final class MatterInTheCup extends GeoRenderLayer<SiegeEntity> {
        MatterInTheCup(GeoRenderer<SiegeEntity> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack pose, SiegeEntity siege, GeoBone bone, RenderType type, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int light, int overlay) {
            // Runs for each bone; only the matter bone is handled.
            if (!MATTER.equals(bone.getName())) return;
            // Turns on world-position tracking for the bone, which getWorldPosition below reads.
            bone.setTrackingMatrices(true);
            // Only the X scale is read as the charge, so the animation is expected to scale the
            // bone evenly.
            float charge = bone.getScaleX();
            // Skip tiny charges, idle bodies, invisible bodies and shadow passes.
            if (charge < 0.02f || !siege.isLoading() || siege.isInvisible() || IrisCompat.shadowPass()) return;
            Vector3d at = bone.getWorldPosition();
            SiegeFx.holdMatter(siege.getId(), at.x, at.y, at.z, charge, siege.typeId());
        }
    }
}
