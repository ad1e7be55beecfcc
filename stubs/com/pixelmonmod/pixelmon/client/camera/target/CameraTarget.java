// Stand-in for Pixelmon's camera target: what the battle camera looks at.
package com.pixelmonmod.pixelmon.client.camera.target;

public class CameraTarget {
    private final Object targetData;

    public CameraTarget(Object targetData) {
        this.targetData = targetData;
    }

    /** The entity or place looked at. */
    public Object getTargetData() { return targetData; }
}
