package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.config.PixelmonConfigProxy;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.StatueRenderer;
import com.pixelmonmod.pixelmon.entities.pixelmon.StatueEntity;
import com.pixelmonmod.pixelmon.enums.EnumBoundingBoxMode;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Frustum test for statues that accounts for their rendered scale.
 *
 * <p>For statues without an explicit no-cull flag and with the default bounding mode,
 * the culling box is scaled by the statue's rendered size (scale factor, Pixelmon scale
 * and the optional model scale-up) and inflated before testing it against the frustum.
 * A statue is culled only if that box is not visible; otherwise the original check runs.
 * {@code require = 0}: a signature drift leaves native statue culling in place.
 */
@Mixin(value = StatueRenderer.class, remap = false)
public abstract class StatueRendererFrustumMixin {

    /**
     * Only ever sets false: a visible result leaves the original shouldRender to decide.
     */
    @Inject(method = "shouldRender(Lcom/pixelmonmod/pixelmon/entities/pixelmon/StatueEntity;"
            + "Lnet/minecraft/client/renderer/culling/Frustum;DDD)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$statueFrustum(StatueEntity entity, Frustum frustum,
                                     double camX, double camY, double camZ,
                                     CallbackInfoReturnable<Boolean> cir) {
        // Leave an explicit no-cull opt-out and any non-default bounding mode untouched.
        if (entity.noCulling || entity.getBoundingMode() != EnumBoundingBoxMode.None) {
            // Returning without setting a value lets the stock check handle these statues.
            return;
        }

        // Rendered size factor. Non-finite or at most 1 -> treat as unscaled.
        float s = entity.getScaleFactor() * entity.getPixelmonScale()
                * (PixelmonConfigProxy.getGraphics().isScaleModelsUp() ? 1.3F : 1.0F);
        // Values below 1 are raised, so the box never shrinks; e.g. 0.5 becomes 1. NaN or infinity
        // also becomes 1.
        if (!Float.isFinite(s) || s <= 1.0F) {
            s = 1.0F;
        }

        AABB base = entity.getBoundingBoxForCulling();
        AABB scaled;
        // A NaN or zero-size box cannot be scaled meaningfully.
        if (base.hasNaN() || base.getSize() == 0.0D) {
            // Degenerate box: fall back to a scaled cube around the entity.
            double r = 2.0D * s;
            // With s = 2 the cube spans 4 blocks each side of the entity position.
            scaled = new AABB(entity.getX() - r, entity.getY() - r, entity.getZ() - r,
                    entity.getX() + r, entity.getY() + r, entity.getZ() + r);
        } else {
            // Scale the horizontal extents around the entity and the height upward from the box bottom.
            double hx = base.getXsize() * 0.5 * s;
            double hz = base.getZsize() * 0.5 * s;
            // Height grows from minY, so a statue standing on the ground keeps its base there;
            // e.g. 2 tall at s = 1.5 reaches 3 above minY.
            double h = base.getYsize() * s;
            scaled = new AABB(entity.getX() - hx, base.minY, entity.getZ() - hz,
                    entity.getX() + hx, base.minY + h, entity.getZ() + hz);
        }

        // Inflate by at least 1 block, or by s when larger, to cover model parts beyond the box.
        if (!frustum.isVisible(scaled.inflate(Math.max(1.0, s)))) {
            cir.setReturnValue(false);
        }
    }
}
