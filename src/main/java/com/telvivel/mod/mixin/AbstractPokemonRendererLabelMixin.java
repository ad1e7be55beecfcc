package com.telvivel.mod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.api.config.PixelmonConfigProxy;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.AbstractPokemonRenderer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.perf.PokemonLabelCache;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces {@code renderLabel} with a version that takes the nameplate text and widths from
 * {@link PokemonLabelCache} and only issues the draw calls. The fallback-warning line is checked
 * every frame outside the cache.
 */
@Mixin(value = AbstractPokemonRenderer.class, remap = false)
public abstract class AbstractPokemonRendererLabelMixin implements PokemonLabelCache.Tags {

    /**
     * These shadowed fields are shared with the stock renderer and filled lazily with translated
     * text on first use.
     */
    @Shadow protected String lvlTag;
    @Shadow protected String bossTag;

    @Override
    public String prime$lvlTag() {
        if (lvlTag == null) lvlTag = I18n.get("gui.screenpokechecker.lvl");
        return lvlTag;
    }

    @Override
    public String prime$bossTag() {
        if (bossTag == null) bossTag = I18n.get("gui.boss.text");
        return bossTag;
    }

    @Inject(method = "renderLabel(Lcom/pixelmonmod/pixelmon/entities/pixelmon/AbstractClientEntity;" +
            "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IZF)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$cachedLabel(AbstractClientEntity entity, PoseStack matrix, MultiBufferSource buffer,
                                   int light, boolean owned, float partialTicks, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, the callback is not cancelled and the stock renderLabel runs unchanged.
        if (mc.player == null) return;
        Font font = mc.font;

        PokemonLabelCache.Entry label = PokemonLabelCache.get(entity, owned, this, font, mc);
        // From here on the stock body never runs, so every draw below must stand in for it.
        ci.cancel();

        matrix.pushPose();
        // The label uses a 1.3 multiplier when models are scaled up, so it follows the larger
        // model.
        float scaleFactor = PixelmonConfigProxy.getGraphics().isScaleModelsUp() ? 1.3f : 1.0f;
        float scale = entity.getPixelmonScale() * scaleFactor * entity.getScaleFactor();
        Vec3 vec3 = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getViewYRot(partialTicks));
        matrix.translate(vec3.x(), vec3.y() * scale, vec3.z());
        matrix.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // Negative Y flips the text upright in world space. 0.025 is the usual nameplate scale
        // from font units to blocks.
        matrix.scale(0.025f, -0.025f, 0.025f);

        Matrix4f mat4f;

        int lineHeight = 9;
        int lines = label.lines;
        int line2Width = label.line2Width;
        // This is minus half the width of line 2, so lines 1 and 3 and the flags line up with the
        // centred line 2. A width of 60 gives -30.
        int line2Start = line2Width / 2 * -1; // Start location for the second line
        int backgroundColor = 0;

        // Warning line shown when the model palette uses its fallback.
        if (entity.getPalette().usingFallback() && !entity.isSpriteModel() && !PixelmonConfigProxy.getGraphics().isGlobalSpriteToggle()) {
            // Raising lines shifts every later line up by 9 more units, so the warning sits above
            // the rest.
            lines++;
            matrix.pushPose();
            matrix.translate(-line2Width, -14 - (lines * lineHeight), 0);
            font.drawInBatch(PokemonLabelCache.FALLBACK_WARNING, 0f, 0f, Color.RED.getRGB(), false,
                    matrix.last().pose(), buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
            matrix.popPose();
        }

        matrix.pushPose();
        matrix.translate(-2.5 + line2Start, -4.5 - (lines * lineHeight), 0);
        // Line 1 is drawn at half scale.
        matrix.scale(0.5f, 0.5f, 0.5f);
        mat4f = matrix.last().pose();
        font.drawInBatch(label.line1, 0f, 0f, label.color1, false, mat4f, buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
        matrix.popPose();

        matrix.pushPose();
        matrix.translate(0, 2.5f - (lines * lineHeight), 0);
        mat4f = matrix.last().pose();
        // Line 2 is drawn at full scale, centred by starting at minus half its cached width.
        font.drawInBatch(label.line2, -line2Width / 2f, 0f, label.color2, false, mat4f, buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
        matrix.popPose();

        String line3 = label.line3;
        // line3 is optional. When it is present, the flags move right by 2.5 and down by 7 units.
        if (line3 != null) {
            matrix.pushPose();
            matrix.translate(2.5 + line2Start, 13 - (lines * lineHeight), 0);
            matrix.scale(0.5f, 0.5f, 0.5f);
            font.drawInBatch(line3, 0f, 0f, label.color1, false, matrix.last().pose(), buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
            matrix.popPose();
        }

        // flagText must not be null. An empty array draws no flag rows.
        String[] flags = label.flagText;
        for (int positionCounter = 0; positionCounter < flags.length; ++positionCounter) {
            matrix.pushPose();
            // Each flag row sits 9 units below the previous one.
            matrix.translate((line3 != null ? 5.0 : 2.5) + line2Start, (line3 != null ? 20 : 13) + (positionCounter * 9) - (lines * lineHeight), 0);
            matrix.scale(0.5f, 0.5f, 0.5f);
            font.drawInBatch(flags[positionCounter], 0f, 0f, label.color1, false, matrix.last().pose(), buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
            matrix.popPose();
        }

        if (label.lensAbility != null) {
            matrix.pushPose();
            // The lens block uses a fixed offset that does not depend on lines. Its rows are 10
            // units apart at half scale.
            matrix.translate(30.0, -4.5, 0);
            matrix.scale(0.5f, 0.5f, 0.5f);
            Matrix4f mat = matrix.last().pose();
            font.drawInBatch(label.lensAbility, 0f, 0f, -1, false, mat, buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
            font.drawInBatch(label.lensNature, 0f, 10f, -1, false, mat, buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
            font.drawInBatch(label.lensIvs, 0f, 20f, -1, false, mat, buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
            // Gender is the only optional lens row.
            if (label.lensGender != null) {
                font.drawInBatch(label.lensGender, 0f, 30f, -1, false, mat, buffer, Font.DisplayMode.NORMAL, backgroundColor, light);
            }
            matrix.popPose();
        }

        // This pop matches the outer pushPose before the transforms. Every inner push has its own
        // pop, so the stack stays balanced.
        matrix.popPose();
    }
}
