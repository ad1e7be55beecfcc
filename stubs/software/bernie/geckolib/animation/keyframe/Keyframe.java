// Stand-in for GeckoLib's Keyframe.
package software.bernie.geckolib.animation.keyframe;

public class Keyframe {
}
