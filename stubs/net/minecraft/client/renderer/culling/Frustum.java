// Stand-in for Minecraft's Frustum: the view volume as joml planes (all visible until prepared).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private FrustumIntersection planes;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum() {}

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        planes = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        // With no planes, as after the no-argument constructor, every box counts as visible;
        // Minecraft's frustum has no such empty form.
        if (planes == null) return true;
        return planes.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
