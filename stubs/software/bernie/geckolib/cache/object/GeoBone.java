// Stand-in for GeckoLib's GeoBone: a model bone's pivot, pose, cubes and child bones. While
// tracking is on, rendering writes the bone's world matrix and position.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3d;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float positionX;
    private float positionY;
    private float positionZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private boolean hidden;
    private boolean trackingMatrices;
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public String getName() { return name; }

    public GeoBone getParent() { return parent; }

    public List<GeoBone> getChildBones() { return children; }

    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }

    public float getPivotY() { return pivotY; }

    public float getPivotZ() { return pivotZ; }

    public float getRotX() { return rotX; }

    public float getRotY() { return rotY; }

    public float getRotZ() { return rotZ; }

    /**
     * Only stores the value; GeckoLib's rotation setters also flag the bone's rotation as changed.
     */
    public void setRotX(float value) { rotX = value; }

    public void setRotY(float value) { rotY = value; }

    public float getPosX() { return positionX; }

    public float getPosY() { return positionY; }

    public float getPosZ() { return positionZ; }

    /**
     * Only stores the value; GeckoLib's position setters also flag the position as changed.
     */
    public void setPosY(float value) { positionY = value; }

    public void setPosZ(float value) { positionZ = value; }

    public float getScaleX() { return scaleX; }

    public float getScaleY() { return scaleY; }

    public float getScaleZ() { return scaleZ; }

    /**
     * Only stores the value; GeckoLib's scale setters also flag the scale as changed.
     */
    public void setScaleX(float value) { scaleX = value; }

    public void setScaleY(float value) { scaleY = value; }

    public void setScaleZ(float value) { scaleZ = value; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public boolean isTrackingMatrices() { return trackingMatrices; }

    public void setTrackingMatrices(boolean track) { trackingMatrices = track; }

    public Matrix4f getWorldSpaceMatrix() { return worldSpaceMatrix; }

    public void setWorldSpaceMatrix(Matrix4f matrix) { worldSpaceMatrix.set(matrix); }

    /** The bone's origin in world space, from the last tracked render. */
    public Vector3d getWorldPosition() {
        return new Vector3d(worldSpaceMatrix.m30(), worldSpaceMatrix.m31(), worldSpaceMatrix.m32());
    }
}
