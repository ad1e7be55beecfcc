// Stand-in for Pixelmon's camera movement: how the camera entity is moved.
package com.pixelmonmod.pixelmon.client.camera.movement;

public abstract class CameraMovement {
}
