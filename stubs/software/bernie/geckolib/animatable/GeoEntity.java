// Stand-in for GeckoLib's GeoEntity: an entity animatable, clocked by its tick count.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).tickCount;
    }

    /** Starts a triggerable animation on this entity's controller. */
    default void triggerAnim(String controllerName, String animName) {
        // GeckoLib syncs server-side calls to clients; this doesn't.
        getAnimatableInstanceCache().getManagerForId(((Entity) this).getId()).tryTriggerAnimation(controllerName, animName);
    }
}
