package com.telvivel.mod.mixin;

import com.google.common.collect.MapMaker;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Bone;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.AnimationData;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cuts allocation and lookup work in the bone transform calculation: the root inverse is cached,
 * bone indices are resolved through a per-mesh hash map, and the per-mesh bone arrays are reused
 * instead of being allocated fresh on every call.
 */
@Mixin(value = AnimationData.class, remap = false)
public abstract class AnimationDataBoneCacheMixin {

    /**
     * Descriptor of handleAnimation(Scene, Animation, int, float, float); the hooks below silently
     * skip if it stops matching, because require is 0.
     */
    @Unique
    private static final String SCENE_ANIMATION =
            "handleAnimation(Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/Scene;Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/animation/Animation;IFF)V";
    /**
     * Descriptor of calculateBoneTransforms; both redirects bind to it and apply nothing if it no
     * longer matches.
     */
    @Unique
    private static final String BONE_TRANSFORMS =
            "calculateBoneTransforms(Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/Scene;Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/animation/Animation;Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/Mesh;Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/Node;Lorg/joml/Matrix4f;[Lorg/joml/Matrix4f;DFF)V";

    /** The array pixelmon already keeps for the result, one row per mesh. */
    @Shadow
    private Matrix4f[][] boneTransforms;

    /** The last matrix that was inverted, paired with its inverse. */
    @Unique
    private static volatile Matrix4f[] prime$rootInverse;

    /** Bone name to array index, keyed weakly by the mesh's bone list. */
    @Unique
    private static final Map<List<Bone>, Object2IntMap<String>> prime$BONE_INDEX = new MapMaker().weakKeys().makeMap();

    /** Which mesh we are on while handleAnimation walks them. Reset at the top of every call. */
    @Unique
    private int prime$mesh;

    /** Reuses the last inverse when the matrix to invert is unchanged; otherwise inverts and remembers the pair. */
    @Redirect(method = BONE_TRANSFORMS,
            at = @At(value = "INVOKE", target = "Lorg/joml/Matrix4f;invert()Lorg/joml/Matrix4f;"),
            require = 0)
    private Matrix4f prime$cachedInverse(Matrix4f fresh) {
        // Read the volatile once so the pair tested and the inverse returned come from the same
        // array, even if another thread swaps it in between.
        Matrix4f[] held = prime$rootInverse;
        // The properties check is a cheap early reject before the full element-wise equals.
        if (held == null || held[0].properties() != fresh.properties() || !held[0].equals(fresh)) {
            // Both matrices are copies, so later writes to fresh cannot corrupt the cached pair.
            held = new Matrix4f[]{new Matrix4f(fresh), new Matrix4f(fresh).invert()};
            prime$rootInverse = held;
        }
        // Writes into fresh and returns it, matching invert(), which mutates its receiver and
        // returns this.
        return fresh.set(held[1]);
    }

    /** Looks the bone index up in a map built once per bone list; -1 when the name is unknown. */
    @Redirect(method = BONE_TRANSFORMS,
            at = @At(value = "INVOKE", target = "Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/entity/AnimationData;findBoneWithNodeName(Lcom/pixelmonmod/pixelmon/client/render/entity/renderers/assimp/Mesh;Ljava/lang/String;)I"),
            require = 0)
    private int prime$cachedBoneIndex(AnimationData self, Mesh mesh, String name) {
        // The map is keyed by the list object itself, so a mesh that hands back a new list gets a
        // new index.
        List<Bone> bones = mesh.bones();
        Object2IntMap<String> index = prime$BONE_INDEX.get(bones);
        if (index == null) {
            // Sized at twice the bone count, with a floor of 4: 10 bones gives 20, an empty list
            // gives 4.
            index = new Object2IntOpenHashMap<>(Math.max(4, bones.size() * 2));
            // Unknown names then read as -1 instead of fastutil's default of 0, which would alias
            // bone 0.
            index.defaultReturnValue(-1);
            for (int i = 0; i < bones.size(); i++) {
                // First index wins on a duplicate name.
                index.putIfAbsent(bones.get(i).name(), i);
            }
            prime$BONE_INDEX.put(bones, index);
        }
        // A name not in the list returns -1.
        return index.getInt(name);
    }

    /** Resets the mesh counter at the start of each handleAnimation call. */
    @Inject(method = SCENE_ANIMATION, at = @At("HEAD"), require = 0)
    private void prime$firstMesh(Scene scene, Animation animation, int entityAge, float limbSwing,
                                 float partialTicks, CallbackInfo ci) {
        // Without this reset the counter would keep climbing across frames and stop matching rows
        // of boneTransforms.
        prime$mesh = 0;
    }

    /** Hands back the mesh's existing bone array when it fits, instead of the freshly allocated one. */
    @ModifyVariable(method = SCENE_ANIMATION, at = @At("STORE"), index = 12, require = 0)
    private Matrix4f[] prime$reuseBoneArray(Matrix4f[] fresh) {
        // Incremented on every store, including those that fall back to fresh, so the counter
        // stays in step with the mesh order.
        int mesh = prime$mesh++;
        Matrix4f[][] all = boneTransforms;
        // No row for this mesh yet: keep the new array.
        if (all == null || mesh >= all.length) {
            return fresh;
        }
        Matrix4f[] held = all[mesh];
        // A length mismatch means the bone count differs, so the held row cannot be reused.
        if (held == null || held.length != fresh.length) {
            return fresh;
        }
        // Nulled so a bone that no channel touches this frame cannot keep matrices from the last one.
        Arrays.fill(held, null);
        // From here on the caller writes into the same array that boneTransforms already holds for
        // this mesh.
        return held;
    }
}
