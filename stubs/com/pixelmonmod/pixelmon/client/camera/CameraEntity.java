// Stand-in for Pixelmon's battle camera entity: its mode and movement in plain fields.
package com.pixelmonmod.pixelmon.client.camera;

import com.pixelmonmod.pixelmon.client.camera.movement.CameraMovement;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Mode, movement and target are only stored here; nothing moves or aims the camera from them.
 */
public class CameraEntity extends Entity {
    public static final EntityType<CameraEntity> TYPE = new EntityType<>(CameraEntity::new, 0.1F, 0.1F);

    public CameraMode mode;
    private CameraMovement movement;

    public CameraEntity(EntityType<? extends CameraEntity> type, Level level) {
        super(type, level);
    }

    public CameraMovement getMovement() { return movement; }

    public void setMovement(CameraMovement movement) { this.movement = movement; }

    private com.pixelmonmod.pixelmon.client.camera.target.CameraTarget cameraTarget;

    public com.pixelmonmod.pixelmon.client.camera.target.CameraTarget getCameraTarget() { return cameraTarget; }

    public void setTarget(com.pixelmonmod.pixelmon.client.camera.target.CameraTarget target) { this.cameraTarget = target; }
}
