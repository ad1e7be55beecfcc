// Stand-in for GeckoLib's BoneAnimation: one bone's rotation keyframes in a clip.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.loading.math.MathValue;

public record BoneAnimation(String boneName, KeyframeStack<Keyframe<MathValue>> rotationKeyFrames) {
}
