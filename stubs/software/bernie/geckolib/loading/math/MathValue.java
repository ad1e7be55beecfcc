// Stand-in for GeckoLib's MathValue: a keyframe value, evaluated on demand.
package software.bernie.geckolib.loading.math;

@FunctionalInterface
public interface MathValue {
    double get();
}
