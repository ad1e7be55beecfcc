// Stand-in for GeckoLib's BoneSnapshot.
package software.bernie.geckolib.animation.state;

public class BoneSnapshot {
}
