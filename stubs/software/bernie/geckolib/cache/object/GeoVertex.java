// Stand-in for GeckoLib's GeoVertex: a corner of a quad, in model units, with its texture place.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
