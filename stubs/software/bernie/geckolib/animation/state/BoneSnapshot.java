// Stand-in for GeckoLib's BoneSnapshot: a bone's pose at the start of a blend.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

public class BoneSnapshot {
    private final GeoBone bone;

    public BoneSnapshot(GeoBone bone) {
        this.bone = bone;
    }

    public GeoBone getBone() { return bone; }
}
