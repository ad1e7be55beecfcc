// Stand-in for GeckoLib's Keyframe: a span of ticks from one value to another.
package software.bernie.geckolib.animation.keyframe;

public record Keyframe<T>(double length, T startValue, T endValue) {
}
