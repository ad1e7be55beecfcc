// Stand-in for GeckoLib's GeoCube: a box of quads, with its pivot and rotation.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size) {
}
