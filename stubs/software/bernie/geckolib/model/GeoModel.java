// Stand-in for GeckoLib's GeoModel: an animatable's model, texture and animation resources, its
// baked model (a blank one until loaded) and the per-frame animation pass.
package software.bernie.geckolib.model;

import java.util.Map;
import java.util.Optional;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** The loaded model at that resource, or the blank placeholder. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // A resource missing from the cache gives the blank model in this stub, where GeckoLib
        // throws.
        BakedGeoModel model = GeckoLibCache.getBakedModels().getOrDefault(location, BakedGeoModel.EMPTY);
        if (model != currentModel) {
            processor.setActiveModel(model);
            currentModel = model;
        }
        return model;
    }

    public Optional<GeoBone> getBone(String name) { return Optional.ofNullable(processor.getBone(name)); }

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    /** Runs every controller of the instance for this frame, then the model's own bone changes. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animatable) + state.getPartialTick();
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(this, state, processor.getRegisteredBones(), Map.of(), tick, false);
        }
        setCustomAnimations(animatable, instanceId, state);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {}
}
