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

    /** Length in animation ticks, and how many of those a second holds. */
    public double duration;
    public double ticksPerSecond = 24.0;

    public double duration() { return duration; }

    public double ticksPerSecond() { return ticksPerSecond; }

    /** Where an entity of this age is in the animation, in animation ticks (game ticks are 1/20 s). */
    public double calculateAnimationTime(int entityAge) {
        return duration > 0 ? (entityAge * ticksPerSecond / 20.0) % duration : 0.0;
    }
}
