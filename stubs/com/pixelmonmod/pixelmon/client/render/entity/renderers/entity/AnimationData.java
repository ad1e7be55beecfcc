// Stand-in for Pixelmon's AnimationData: poses a model's bones for an animation. For each mesh it
// walks the node tree, applies the animation's keys at the entity's animation time, and keeps one
// bone matrix array per mesh.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.entity;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Node;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.NodeAnimation;
import java.util.List;
import org.joml.Matrix4f;

public class AnimationData {
    private final RenderableEntity entity;
    private Matrix4f[][] boneTransforms;
    /** The animation time the last pose was taken at. */
    public double lastTime;

    public AnimationData(RenderableEntity entity) {
        this.entity = entity;
    }

    /** The bone matrices per mesh, as last posed. */
    public Matrix4f[][] boneTransforms() { return boneTransforms; }

    public void handleAnimation(Scene scene, Animation animation, int entityAge, float limbSwing, float partialTicks) {
        double time = animation.calculateAnimationTime(entityAge);
        Matrix4f identity = new Matrix4f();
        List<Mesh> meshes = scene.meshes();
        lastTime = time;
        if (boneTransforms == null || boneTransforms.length != meshes.size()) boneTransforms = new Matrix4f[meshes.size()][];
        for (int i = 0; i < meshes.size(); i++) {
            Mesh mesh = meshes.get(i);
            Matrix4f[] bones = new Matrix4f[mesh.bones().size()];
            calculateBoneTransforms(scene, animation, mesh, scene.rootNode(), identity, bones, time, limbSwing, partialTicks);
            boneTransforms[i] = bones;
        }
    }

    public void calculateBoneTransforms(Scene scene, Animation animation, Mesh mesh, Node node, Matrix4f parent,
                                        Matrix4f[] bones, double time, float limbSwing, float partialTicks) {
        Matrix4f local = new Matrix4f(node.transformation());
        NodeAnimation track = animation.findNodeAnimation(node);
        if (track != null) {
            local.identity();
            if (!track.translations().isEmpty()) local.translate(track.translations().get(track.translationAtTime((float) time)).value());
            if (!track.rotations().isEmpty()) local.rotate(track.rotations().get(track.rotationAtTime((float) time)).value());
            if (!track.scaling().isEmpty()) local.scale(track.scaling().get(track.scalingAtTime((float) time)).value());
        }
        Matrix4f global = new Matrix4f(parent).mul(local);
        int index = findBoneWithNodeName(mesh, node.name());
        if (index >= 0) {
            Matrix4f rootInverse = new Matrix4f(scene.rootNode().transformation()).invert();
            bones[index] = rootInverse.mul(global).mul(mesh.bones().get(index).offset());
        }
        for (Node child : node.children()) {
            calculateBoneTransforms(scene, animation, mesh, child, global, bones, time, limbSwing, partialTicks);
        }
    }

    /** The index of the mesh's bone of that name, or -1. */
    public int findBoneWithNodeName(Mesh mesh, String name) {
        for (int i = 0; i < mesh.bones().size(); i++) {
            if (mesh.bones().get(i).name().equals(name)) return i;
        }
        return -1;
    }
}
