// Stand-in for GeckoLib's BakedAnimations.
package software.bernie.geckolib.loading.object;

public class BakedAnimations {
}
