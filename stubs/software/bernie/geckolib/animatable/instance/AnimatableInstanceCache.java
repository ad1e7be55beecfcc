// Stand-in for GeckoLib's animatable cache.
package software.bernie.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
