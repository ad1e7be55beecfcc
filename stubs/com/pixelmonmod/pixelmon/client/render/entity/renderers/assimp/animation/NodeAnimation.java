// Stand-in for Pixelmon's per-node animation track: translation, rotation and scaling keys.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation;

import java.util.List;

public class NodeAnimation {
    private final String nodeName;
    private final List<VectorKey> translations;
    private final List<QuaternionKey> rotations;
    private final List<VectorKey> scaling;

    public NodeAnimation(String nodeName, List<VectorKey> translations, List<QuaternionKey> rotations, List<VectorKey> scaling) {
        this.nodeName = nodeName;
        this.translations = translations;
        this.rotations = rotations;
        this.scaling = scaling;
    }

    public String nodeName() { return nodeName; }

    public List<VectorKey> translations() { return translations; }

    public List<QuaternionKey> rotations() { return rotations; }

    public List<VectorKey> scaling() { return scaling; }
}
