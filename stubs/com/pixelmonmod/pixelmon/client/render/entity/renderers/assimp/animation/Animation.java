// Stand-in for Pixelmon's assimp animation: its tracks by node name.
package com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Node;
import java.util.Map;

public class Animation {
    private final String name;
    private final Map<String, NodeAnimation> nodeAnimations;

    public Animation(String name, Map<String, NodeAnimation> nodeAnimations) {
        this.name = name;
        this.nodeAnimations = nodeAnimations;
    }

    public String name() { return name; }

    public Map<String, NodeAnimation> nodeAnimations() { return nodeAnimations; }

    public NodeAnimation findNodeAnimation(Node node) { return nodeAnimations.get(node.name()); }
}
