// Stand-in for GeckoLib's BakedAnimations: an animation file's clips, by name.
package software.bernie.geckolib.loading.object;

import java.util.Map;
import software.bernie.geckolib.animation.Animation;

public record BakedAnimations(Map<String, Animation> animations) {
    public Animation getAnimation(String name) { return animations.get(name); }
}
