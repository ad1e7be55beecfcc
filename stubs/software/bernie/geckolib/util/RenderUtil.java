// Stand-in for GeckoLib's RenderUtil: the pivot moves and turns of cubes and bones (pixels to blocks).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class RenderUtil {
    private RenderUtil() {}

    public static void translateToPivotPoint(PoseStack pose, GeoCube cube) {
        pose.translate(cube.pivot().x / 16.0, cube.pivot().y / 16.0, cube.pivot().z / 16.0);
    }

    public static void rotateMatrixAroundCube(PoseStack pose, GeoCube cube) {
        pose.mulPose(new Quaternionf().rotationZYX((float) cube.rotation().z, (float) cube.rotation().y, (float) cube.rotation().x));
    }

    public static void translateAwayFromPivotPoint(PoseStack pose, GeoCube cube) {
        pose.translate(-cube.pivot().x / 16.0, -cube.pivot().y / 16.0, -cube.pivot().z / 16.0);
    }

    public static void prepMatrixForBone(PoseStack pose, GeoBone bone) {
        pose.translate(-bone.getPosX() / 16.0, bone.getPosY() / 16.0, bone.getPosZ() / 16.0);
        pose.translate(bone.getPivotX() / 16.0, bone.getPivotY() / 16.0, bone.getPivotZ() / 16.0);
        pose.mulPose(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        pose.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        pose.translate(-bone.getPivotX() / 16.0, -bone.getPivotY() / 16.0, -bone.getPivotZ() / 16.0);
    }
}
