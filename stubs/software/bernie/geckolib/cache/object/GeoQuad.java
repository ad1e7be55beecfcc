// Stand-in for GeckoLib's GeoQuad.
package software.bernie.geckolib.cache.object;

public class GeoQuad {
}
