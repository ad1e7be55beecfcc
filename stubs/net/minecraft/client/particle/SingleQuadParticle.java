// Stand-in for Minecraft's SingleQuadParticle: its ways of turning a quad to face the camera.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle {
    public interface FacingCameraMode {
        /** Faces the camera on every axis: the camera's own rotation. */
        FacingCameraMode LOOKAT_XYZ = (rotation, camera, partialTick) -> rotation.set(camera.rotation());
        /** Turns about the vertical only, toward the camera. */
        FacingCameraMode LOOKAT_Y = (rotation, camera, partialTick) ->
                rotation.set(0.0F, camera.rotation().y, 0.0F, camera.rotation().w).normalize();

        void setRotation(Quaternionf rotation, Camera camera, float partialTick);
    }
}
