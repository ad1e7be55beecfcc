// Stand-in for GeckoLib's cache of loaded models and animation files, by resource. Nothing is
// loaded from resource packs here; the maps hold what a test or loader puts in.
package software.bernie.geckolib.cache;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = new HashMap<>();
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();

    private GeckoLibCache() {}

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() { return ANIMATIONS; }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() { return MODELS; }
}
