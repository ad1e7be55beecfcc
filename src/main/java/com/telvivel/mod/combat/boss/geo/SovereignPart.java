package com.telvivel.mod.combat.boss.geo;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Hurtbox for one hit zone of the king; damage taken is forwarded to the parent.
 */
public class SovereignPart extends PartEntity<SovereignEntity> {

    private EntityDimensions dims = EntityDimensions.scalable(0f, 0f);

    public SovereignPart(SovereignEntity parent) {
        super(parent);
        // Called once, while the size is still 0,0, so the part starts with no hurtbox until
        // resize is called.
        this.refreshDimensions();
    }

    /** Base-scale size (pre body-scale). 0,0 disables the box; getDimensions scales it by the king. */
    public void resize(float width, float height) {
        this.dims = EntityDimensions.scalable(width, height);
        this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The base size is multiplied by the king's current scale on every call. After the king's
        // scale changes, refreshDimensions has to run again for the box to follow.
        return this.dims.scale(this.getParent().getScale());
    }

    @Override
    public boolean isPickable() {
        // A zero width turns picking off. The box also stops being pickable once the king is
        // removed.
        return this.dims.width() > 0f && !this.getParent().isRemoved();
    }

    /** Forwards real hits to the king. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked first, then the king applies its own checks
        // inside hurt.
        if (this.isInvulnerableTo(source)) return false;
        return this.getParent().hurt(source, amount);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

}
