// Stand-in for Pixelmon's quaternion helper: a rotation of some degrees about an axis.
package com.pixelmonmod.pixelmon.api.util.helpers;

import org.joml.Quaternionf;

public final class QuaternionHelper {
    private QuaternionHelper() {}

    public static Quaternionf fromEuler(float degrees, float x, float y, float z) {
        return new Quaternionf().rotationAxis((float) Math.toRadians(degrees), x, y, z);
    }
}
