// Stand-in for Pixelmon's camera modes.
package com.pixelmonmod.pixelmon.client.camera;

public enum CameraMode {
    Battle
}
