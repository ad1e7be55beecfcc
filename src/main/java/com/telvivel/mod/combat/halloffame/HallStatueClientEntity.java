/*
 * A client-side statue mob that stands still, faces a synced yaw and wears a player skin built
 * from a synced profile tag. Four synced values carry its state: the profile compound, a trainer
 * type, an aura and a facing angle. Each tick, every rotation is pinned to the facing value.
 * `skin()` builds a skin lookup from the profile and keeps it until `onSyncedDataUpdated` clears
 * it after a profile change. The overrides turn off goals, picking, pushing, leashing, potions and
 * attacks.
 */
package com.telvivel.mod.combat.halloffame;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class HallStatueClientEntity extends PathfinderMob {
    public static final ResourceKey<Level> HALL =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("primecombat", "hall_of_fame"));

    /**
     * Profile compound read by `skin()`. It may hold an `Id` UUID, a `Name`, a `Skin` texture
     * value and a `SkinSignature`; any absent key falls back as `skin()` describes.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_PROFILE =
            SynchedEntityData.defineId(HallStatueClientEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<String> DATA_TRAINER_TYPE =
            SynchedEntityData.defineId(HallStatueClientEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_AURA =
            SynchedEntityData.defineId(HallStatueClientEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_FACING =
            SynchedEntityData.defineId(HallStatueClientEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Cached skin supplier; null means the next `skin()` call rebuilds it from the current profile
     * tag.
     */
    private Supplier<PlayerSkin> skinLookup;

    public HallStatueClientEntity(EntityType<? extends HallStatueClientEntity> type, Level level) {
        super(type, level);
        // Persistence keeps the statue from despawning, and a zero reward means it drops no
        // experience.
        setPersistenceRequired();
        xpReward = 0;
    }

    /**
     * Zero movement speed and full knockback resistance keep the statue where it was placed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // With these defaults, `skin()` uses the entity's own UUID and an empty name,
        // `trainerType()` returns null, `aura()` returns "none" and the statue faces yaw 0.
        builder.define(DATA_PROFILE, new CompoundTag());
        builder.define(DATA_TRAINER_TYPE, "");
        builder.define(DATA_AURA, "");
        builder.define(DATA_FACING, 0f);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Only a profile change invalidates the cached skin; the other synced values are read
        // fresh on every call.
        if (DATA_PROFILE.equals(accessor)) {
            skinLookup = null;
        }
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public void tick() {
        super.tick();
        // Current and previous rotations are both set to the same value, so frame interpolation
        // has nothing to blend and the statue never turns; pitch is forced level the same way.
        float facing = facing();
        setYRot(facing);
        yRotO = facing;
        yBodyRot = facing;
        yBodyRotO = facing;
        yHeadRot = facing;
        yHeadRotO = facing;
        setXRot(0f);
        xRotO = 0f;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    public PlayerSkin skin() {
        if (skinLookup == null) {
            CompoundTag profile = entityData.get(DATA_PROFILE);
            // Without an `Id` key, the statue's own UUID stands in as the profile id.
            UUID id = profile.hasUUID("Id") ? profile.getUUID("Id") : getUUID();
            GameProfile gameProfile = new GameProfile(id, profile.getString("Name"));
            String textures = profile.getString("Skin");
            // The textures property is added only when a skin value is present; otherwise the
            // lookup has just the id and name. An empty signature becomes null rather than an
            // empty string.
            if (!textures.isEmpty()) {
                String signature = profile.getString("SkinSignature");
                gameProfile.getProperties().put("textures", new Property("textures", textures, signature.isEmpty() ? null : signature));
            }
            // The supplier itself is cached, so later calls only ask it for its current skin
            // instead of rebuilding the profile.
            skinLookup = Minecraft.getInstance().getSkinManager().lookupInsecure(gameProfile);
        }
        return skinLookup.get();
    }

    public String trainerType() {
        String type = entityData.get(DATA_TRAINER_TYPE);
        // A blank or empty trainer type is reported as null, not as an empty string.
        return type.isBlank() ? null : type;
    }

    public String aura() {
        String aura = entityData.get(DATA_AURA);
        // Lowercasing with `Locale.ROOT` gives the same result on every system locale, so "FIRE"
        // always becomes "fire".
        return aura.isBlank() ? "none" : aura.toLowerCase(Locale.ROOT);
    }

    public float facing() {
        return entityData.get(DATA_FACING);
    }
}
