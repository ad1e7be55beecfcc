// Stand-in for Pixelmon's player-controlled camera orbit: keeps the position it starts from.
package com.pixelmonmod.pixelmon.client.camera.movement;

import com.pixelmonmod.pixelmon.client.camera.CameraEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PlayerControlledMovement extends CameraMovement {
    public final CameraEntity camera;
    public Vec3 initialPosition;

    public PlayerControlledMovement(Level level, CameraEntity camera) {
        this.camera = camera;
    }

    public void applyInitialPosition(Vec3 at) { initialPosition = at; }
}
