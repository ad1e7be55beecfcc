// Stand-in for GeckoLib's BoneAnimation.
package software.bernie.geckolib.animation.keyframe;

public class BoneAnimation {
}
