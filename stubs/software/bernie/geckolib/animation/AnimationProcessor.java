// Stand-in for GeckoLib's AnimationProcessor.
package software.bernie.geckolib.animation;

public class AnimationProcessor {
}
