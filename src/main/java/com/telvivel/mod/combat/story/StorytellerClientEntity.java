/*
 * A client-side mob that stays in place, loops one GeckoLib idle animation and reports its
 * interpolated head look for rendering. Its attributes give zero movement speed and full knockback
 * resistance, and the constructor marks it persistent so it does not despawn. GeckoLib reaches the
 * controller and the per-instance cache through the two GeoEntity overrides.
 */
package com.telvivel.mod.combat.story;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The storyteller NPC on the client: a GeckoLib figure that stands idle and turns its head to its
 * synced look. Townsfolk share its attributes.
 */
public class StorytellerClientEntity extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public StorytellerClientEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /** The head's look at this partial tick: {yaw relative to the body, pitch}, in degrees. */
    public float[] look(float partialTick) {
        // Head and body yaw are each lerped with rotLerp, which takes the short way round, so the
        // difference is wrapped into [-180, 180): head 170 and body -170 give -340, wrapped to 20.
        float head = Mth.rotLerp(partialTick, yHeadRotO, yHeadRot);
        float body = Mth.rotLerp(partialTick, yBodyRotO, yBodyRot);
        // Pitch uses a plain lerp because it does not wrap the way yaw does.
        return new float[] {Mth.wrapDegrees(head - body), Mth.lerp(partialTick, xRotO, getXRot())};
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with a 5-tick transition; setAndContinue keeps IDLE playing on every
        // frame.
        controllers.add(new AnimationController<>(this, "main", 5, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
