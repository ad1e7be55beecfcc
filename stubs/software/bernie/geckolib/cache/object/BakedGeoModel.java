// Stand-in for GeckoLib's BakedGeoModel: a loaded model's top-level bones.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    /** The blank placeholder drawn while a model's file is not loaded. */
    public static final BakedGeoModel EMPTY = new BakedGeoModel(List.of());

    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = find(bone, name);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static GeoBone find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
