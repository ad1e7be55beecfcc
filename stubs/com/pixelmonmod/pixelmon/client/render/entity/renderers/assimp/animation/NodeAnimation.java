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

    /** The index of the last translation key at or before this time (0 when none is). */
    public int translationAtTime(float time) { return lastAtOrBefore(translations.stream().mapToDouble(VectorKey::time).toArray(), time); }

    public int rotationAtTime(float time) { return lastAtOrBefore(rotations.stream().mapToDouble(QuaternionKey::time).toArray(), time); }

    public int scalingAtTime(float time) { return lastAtOrBefore(scaling.stream().mapToDouble(VectorKey::time).toArray(), time); }

    private static int lastAtOrBefore(double[] times, float time) {
        int index = 0;
        for (int i = 0; i < times.length; i++) if (times[i] <= time) index = i;
        return index;
    }
}
