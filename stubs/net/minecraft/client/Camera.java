// Stand-in for Minecraft's Camera: position, rotation and its look/up/left vectors. A test or the
// render stage's caller places it with setPosition / setRotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(-1, 0, 0);
    private Entity entity;
    private boolean detached;
    private FogType fluid = FogType.NONE;

    public Vec3 getPosition() { return position; }

    public void setPosition(Vec3 position) { this.position = position; }

    /** Turns the camera: yaw about the vertical, then pitch, in degrees. */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0);
        forwards.set(0, 0, -1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(-1, 0, 0).rotate(rotation);
    }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }

    public Entity getEntity() { return entity; }

    public FogType getFluidInCamera() { return fluid; }

    private float roll;

    /** Places the camera for a frame: at the entity's eyes, looking its way; detached, four blocks
     *  behind (in front when reversed, turned back to face it). */
    public void setup(net.minecraft.world.level.BlockGetter area, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180.0F, -xRot);
            // This stub always backs off four blocks and ignores area; Minecraft ray-casts against
            // it and pulls the camera in front of walls.
            setPosition(position.add(-forwards.x() * 4.0, -forwards.y() * 4.0, -forwards.z() * 4.0));
        }
    }

    /** Turns the camera with a roll about its look, in degrees. */
    public void setRotation(float yRot, float xRot, float roll) {
        setRotation(yRot, xRot);
        this.roll = roll;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), (float) Math.toRadians(-roll));
        forwards.set(0, 0, -1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(-1, 0, 0).rotate(rotation);
    }

    public float getRoll() { return roll; }
}
