// Stand-in for GeckoLib's MathValue.
package software.bernie.geckolib.loading.math;

public interface MathValue {
}
