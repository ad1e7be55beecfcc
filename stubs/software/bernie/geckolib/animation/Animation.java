// Stand-in for GeckoLib's Animation: a baked clip, its length in ticks and its bone tracks.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.BoneAnimation;

public record Animation(String name, double length, BoneAnimation[] boneAnimations) {
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }
}
