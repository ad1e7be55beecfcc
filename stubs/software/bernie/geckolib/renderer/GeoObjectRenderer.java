// Stand-in for GeckoLib's GeoObjectRenderer.
package software.bernie.geckolib.renderer;

public class GeoObjectRenderer {
}
