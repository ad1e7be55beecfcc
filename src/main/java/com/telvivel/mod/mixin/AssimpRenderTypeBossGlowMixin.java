/*
 * Adds the BossGlowDraw interface to AssimpRenderType and intercepts its draw, so BossTierGlowFx
 * decides for each render context whether a mesh part draws now, is dropped, or is held. A held
 * instance is passed to BossTierGlowFx.hold. prime$drawBossGlow later draws it through the
 * shadowed _drawWithShader with whatever projection the caller supplies.
 */
package com.telvivel.mod.mixin;

import com.mojang.blaze3d.vertex.MeshData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.AssimpRenderType;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import com.telvivel.mod.combat.fx.BossGlowDraw;
import com.telvivel.mod.combat.fx.BossTierGlowFx;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets {@link BossTierGlowFx} drop or hold a mesh part's {@code draw} and redraw it later with a given projection. */
@Mixin(value = AssimpRenderType.class, remap = false)
public abstract class AssimpRenderTypeBossGlowMixin implements BossGlowDraw {

    @Shadow
    @Final
    private RenderContext context;

    @Shadow
    @Final
    private Supplier<ShaderInstance> shader;

    /**
     * Shadow stub: the body only runs if the mixin did not bind it to the target method.
     */
    @Shadow
    private void _drawWithShader(Matrix4f projectionMatrix, ShaderInstance shader) {
        throw new AssertionError();
    }

    // Route 0 draws normally; any other route skips the draw, and route 2 also holds this part for later.
    @Inject(method = "draw(Lcom/mojang/blaze3d/vertex/MeshData;)V", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void prime$holdBossGlow(MeshData meshData, CallbackInfo ci) {
        int route = BossTierGlowFx.route(context);
        if (route == BossTierGlowFx.DRAW) return;
        // The mesh data is closed on both skip routes, because the cancelled original draw no
        // longer receives it.
        meshData.close();
        if (route == BossTierGlowFx.HOLD) {
            BossTierGlowFx.hold(this);
        }
        ci.cancel();
    }

    @Override
    public void prime$drawBossGlow(Matrix4f projection) {
        ShaderInstance shader = this.shader.get();
        // When the shader supplier yields null, the later redraw does nothing.
        if (shader != null) _drawWithShader(projection, shader);
    }
}
