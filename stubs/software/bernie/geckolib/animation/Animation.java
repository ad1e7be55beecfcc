// Stand-in for GeckoLib's Animation.
package software.bernie.geckolib.animation;

public class Animation {
}
