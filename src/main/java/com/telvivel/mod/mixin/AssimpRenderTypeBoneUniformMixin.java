package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.AssimpRenderType;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import com.telvivel.mod.client.perf.BoneUniformCache;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the per-mesh bone uniform upload through {@link BoneUniformCache}.
 */
@Mixin(value = AssimpRenderType.class, remap = false)
public abstract class AssimpRenderTypeBoneUniformMixin {

    @Shadow
    @Final
    private RenderContext context;

    @Shadow
    @Final
    private Supplier<ShaderInstance> shader;

    /** Uploads the mesh's bone transforms through the cache and skips the original upload. */
    @Inject(method = "setupBoneUniforms(I)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$uploadBones(int meshIndex, CallbackInfo ci) {
        // The supplier is read on every call, so the shader can change between meshes.
        ShaderInstance instance = shader.get();
        if (instance == null) {
            // No shader: leave it to the original method.
            return;
        }
        // The same supplier and context that the original upload uses.
        Matrix4f[] bones = context.boneTransformSupplier().boneTransforms(context, meshIndex);
        BoneUniformCache.uploadBones(instance, bones);
        // Cancelled only after a successful upload; the null-shader path above falls through to
        // the original.
        ci.cancel();
    }
}
