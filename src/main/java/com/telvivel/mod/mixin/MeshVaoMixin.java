package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Face;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Vertex;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.RenderedObject;
import com.telvivel.mod.client.perf.ModelGpuLedger;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attributes the GPU buffers Pixelmon's assimp {@link Mesh} creates to the
 * model that owns them, by bracketing {@code Mesh.createVAO} with the
 * {@link ModelGpuLedger}. Each hook uses {@code require = 0}, so it is skipped
 * quietly if the Pixelmon member it targets is missing.
 */
@Mixin(value = Mesh.class, remap = false)
public abstract class MeshVaoMixin {

    @Inject(method = "createVAO(Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/render/RenderedObject;Ljava/util/List;Ljava/util/List;[[Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/animation/BoneWeight;)V",
            at = @At("HEAD"), require = 0)
    private static void prime$openLedger(RenderedObject renderedObject, List<Vertex> vertexList,
                                         List<Face> faces, BoneWeight[][] bonesByVertex,
                                         CallbackInfo ci) {
        // Opens attribution under the object's VAO id, so buffers made during this build are
        // charged to it.
        ModelGpuLedger.begin(renderedObject.vaoId());
    }

    @Inject(method = "createVAO(Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/render/RenderedObject;Ljava/util/List;Ljava/util/List;[[Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/animation/BoneWeight;)V",
            at = @At("RETURN"), require = 0)
    private static void prime$closeLedger(RenderedObject renderedObject, List<Vertex> vertexList,
                                          List<Face> faces, BoneWeight[][] bonesByVertex,
                                          CallbackInfo ci) {
        // RETURN does not fire when createVAO throws, so an exception there leaves the ledger
        // open.
        ModelGpuLedger.end();
    }

    // every buffer the VAO build generates lands here: those made directly in
    // createVAO and those made through bindBufferData and bindBufferIntData
    @Redirect(method = {"createVAO(Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/render/RenderedObject;Ljava/util/List;Ljava/util/List;[[Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/animation/BoneWeight;)V",
            "bindBufferData(II[F)I", "bindBufferIntData(II[I)I"},
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL15;glGenBuffers()I"),
            require = 0)
    private static int prime$genBuffer() {
        // The ledger has to return a real buffer name, since the caller binds and fills whatever
        // id comes back here.
        return ModelGpuLedger.genBuffer();
    }
}
