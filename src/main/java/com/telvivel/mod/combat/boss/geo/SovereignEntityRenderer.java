/*
 * Draws a Sovereign through GeckoLib and adds per-frame effects on top of the base model. Before
 * delegating, render records a phantom frame, which swaps in wrapped buffers and is read by the
 * PhantomGlow layer, and an optional duel cut plane, which renderCube uses to drop cubes lying
 * wholly above it. Both are cleared in a finally block, so they apply only to the entity being
 * drawn. Tint, scale and nameplate height are adjusted through their own overrides, and SurgeGlow
 * re-draws the body in the type's colour while its sheen is active.
 */
package com.telvivel.mod.combat.boss.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.BossAuras;
import com.telvivel.mod.combat.fx.FxRenderTypes;
import com.telvivel.mod.combat.fx.KingDuelFx;
import com.telvivel.mod.combat.fx.PhantomLook;
import com.telvivel.mod.combat.fx.PhantomMobs;
import com.telvivel.mod.combat.fx.TypeSheen;
import com.telvivel.mod.combat.fx.sovereign.SovereignFx;
import com.telvivel.mod.combat.fx.sovereign.SovereignPalette;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

/** Draws a Sovereign with its per-type rig and glow layers. */
public final class SovereignEntityRenderer extends GeoEntityRenderer<SovereignEntity> {

    /**
     * Phantom frame for the entity being drawn, or null otherwise; render sets it and PhantomGlow
     * reads it.
     */
    private PhantomLook.Frame phantom;

    /* --- the duel cut plane, scoped to the sovereign being drawn --- */
    /** inverse of the pose at render start, or null with no cut plane */
    private Matrix4f cutOrigin;
    /** cut plane height above the entity's feet */
    private double cutAbove;

    public SovereignEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new SovereignEntityModel());

        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.addRenderLayer(new PhantomGlow(this));
        this.addRenderLayer(new SurgeGlow(this));
    }

    @Override
    public void render(SovereignEntity entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Invisible entities never get the phantom look, even when PhantomMobs marks them as
        // phantoms.
        this.phantom = (!entity.isInvisible() && PhantomMobs.isPhantom(entity))
                ? PhantomLook.frame(entity, poseStack)
                : null;

        // NaN means there is no cut plane for this entity; cutOrigin then stays null and
        // renderCube draws everything.
        double plane = KingDuelFx.cutPlane(entity.getId());
        if (!Double.isNaN(plane)) {
            // Inverting the pose at render start lets renderCube turn any later cube pose into
            // coordinates relative to this starting frame.
            this.cutOrigin = new Matrix4f(poseStack.last().pose()).invert();
            // The height is measured from the interpolated feet. Example: a plane at y 70 with the
            // entity at 64.5 gives 5.5.
            this.cutAbove = plane - entity.getPosition(partialTick).y;
        }
        try {
            super.render(entity, yaw, partialTick, poseStack,
                    this.phantom == null ? bufferSource : PhantomLook.buffers(bufferSource, this.phantom),
                    packedLight);
        } finally {
            // Cleared even if rendering throws; cutAbove is left as it is because it is read only
            // while cutOrigin is set.
            this.phantom = null;
            this.cutOrigin = null;
        }
    }

    /** Skips whole cubes whose every vertex lies above the cut plane. */
    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
                           int packedLight, int packedOverlay, int color) {
        if (this.cutOrigin != null) {
            // The cube's own rotation is applied on a pushed pose only to measure the cube;
            // popping restores the stack, so the super call starts from the same pose.
            poseStack.pushPose();
            RenderUtil.translateToPivotPoint(poseStack, cube);
            RenderUtil.rotateMatrixAroundCube(poseStack, cube);
            RenderUtil.translateAwayFromPivotPoint(poseStack, cube);
            // The start-pose inverse times the cube pose maps model vertices into the starting
            // frame, whose y axis is compared with cutAbove.
            Matrix4f toFeet = new Matrix4f(this.cutOrigin).mul(poseStack.last().pose());
            poseStack.popPose();

            // Tracks the lowest transformed vertex, so a cube that straddles the plane is still
            // drawn whole.
            double lowest = Double.MAX_VALUE;
            Vector4f v = new Vector4f();
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) {
                    continue;
                }
                for (GeoVertex vertex : quad.vertices()) {
                    Vector3f p = vertex.position();
                    v.set(p.x(), p.y(), p.z(), 1.0F);
                    toFeet.transform(v);
                    lowest = Math.min(lowest, v.y);
                }
            }
            // A cube with no vertices leaves lowest at MAX_VALUE and is drawn. Example: with
            // cutAbove 5.5, a cube whose lowest corner is at 6.0 is skipped, and one that dips to
            // 5.0 is kept.
            if (lowest != Double.MAX_VALUE && lowest > this.cutAbove) {
                return;
            }
        }
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, color);
    }

    /** Tints the body with the void tint from {@link BossAuras} when one is active. */
    @Override
    public Color getRenderColor(SovereignEntity animatable, float partialTick, int packedLight) {
        int tint = BossAuras.voidTint(animatable.getId());
        // A negative tint means none; Color.ofOpaque forces full alpha.
        return tint >= 0 ? Color.ofOpaque(tint) : Color.WHITE;
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    SovereignEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick,
                                    int packedLight, int packedOverlay) {
        /* apply the entity's own scale on top */
        float s = animatable.getScale();
        // Example: at scale 1.5, width and height factors of 1 become 1.5 each.
        super.scaleModelForRender(widthScale * s, heightScale * s, poseStack, animatable,
                model, isReRender, partialTick, packedLight, packedOverlay);
    }

    @Override
    protected void renderNameTag(SovereignEntity entity, Component displayName,
                                 PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                 float partialTick) {
        /* lift the nameplate above the model */
        poseStack.pushPose();
        // Raises the nameplate 1.2 blocks; push and pop keep the offset from affecting anything
        // drawn later.
        poseStack.translate(0.0D, 1.2D, 0.0D);
        super.renderNameTag(entity, displayName, poseStack, buffer, packedLight, partialTick);
        poseStack.popPose();
    }

    /** Re-renders the body fullbright in the type's core colour while the sheen is active
     *  (see FxRenderTypes.BODY_SURGE). */
    private static final class SurgeGlow extends GeoRenderLayer<SovereignEntity> {

        SurgeGlow(GeoRenderer<SovereignEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, SovereignEntity sovereign, BakedGeoModel model,
                           RenderType renderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // There is nothing to re-render without a base render type, and invisible bodies get
            // no surge.
            if (renderType == null || sovereign.isInvisible()) {
                return;
            }
            float k = SovereignFx.sheen(sovereign.getId());
            if (k <= 0.0F) {
                return;
            }
            int hot = SovereignPalette.of(sovereign.getSovType()).core();
            // The sheen strength becomes the alpha byte over the core colour's RGB. Example: k 0.5
            // gives alpha 127, since 255 × 0.5 is truncated.
            int color = ((int) (255.0F * k) << 24) | (hot & 0xFFFFFF);
            // Drawn fullbright with no hurt overlay, so the glow ignores world light.
            this.getRenderer().reRender(model, poseStack, bufferSource, sovereign,
                    FxRenderTypes.BODY_SURGE,
                    TypeSheen.forced(bufferSource.getBuffer(FxRenderTypes.BODY_SURGE), color),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        }
    }

    /** Re-renders a phantom's body with its glow, fullbright. */
    private static final class PhantomGlow extends GeoRenderLayer<SovereignEntity> {

        PhantomGlow(GeoRenderer<SovereignEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, SovereignEntity sovereign, BakedGeoModel model,
                           RenderType renderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // The cast holds because this layer is only constructed by its owning renderer, and
            // frame is non-null only while SovereignEntityRenderer.render is running.
            PhantomLook.Frame frame = ((SovereignEntityRenderer) this.getRenderer()).phantom;
            if (frame == null || renderType == null) {
                return;
            }
            // The glow type is derived from the phantom body type of the base pass, so the glow
            // matches the body it covers.
            RenderType glow = FxRenderTypes.phantomGlow(PhantomLook.bodyType(renderType));
            this.getRenderer().reRender(model, poseStack, bufferSource, sovereign, glow,
                    TypeSheen.forced(PhantomLook.glow(bufferSource.getBuffer(glow), frame),
                            PhantomLook.glowColor(sovereign.getSovType())),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        }
    }
}
