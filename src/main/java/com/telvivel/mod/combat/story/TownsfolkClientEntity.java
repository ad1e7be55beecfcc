/*
 * A client-side mob that loops one GeckoLib idle animation and carries a single synced string
 * variant. The variant defaults to "villager" until the server syncs another value, and getVariant
 * reads it. The constructor marks the mob persistent, and GeckoLib reaches the controller and
 * cache through the GeoEntity overrides.
 */
package com.telvivel.mod.combat.story;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A townsperson on the client: a GeckoLib figure whose synced variant picks its texture (the
 * "old_woman" variant stoops and opens her ledger). Attributes are the storyteller's.
 */
public class TownsfolkClientEntity extends PathfinderMob implements GeoEntity {

    /**
     * Defined against this class so the id follows PathfinderMob's own entries; reading it needs
     * the define in defineSynchedData.
     */
    private static final EntityDataAccessor<String> DATA_VARIANT =
            SynchedEntityData.defineId(TownsfolkClientEntity.class, EntityDataSerializers.STRING);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TownsfolkClientEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The super call comes first so the inherited entries are defined before this one.
        super.defineSynchedData(builder);
        builder.define(DATA_VARIANT, "villager");
    }

    public String getVariant() {
        // Returns the last synced value, or "villager" when none has arrived.
        return entityData.get(DATA_VARIANT);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 5, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
