// Stand-in for Minecraft's DamageSource: who dealt the damage (directly and by cause) and from where.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no damage type, which Minecraft's DamageSource always has.
 */
public class DamageSource {
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Entity directEntity, Entity causingEntity, Vec3 damageSourcePosition) {
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = damageSourcePosition;
    }

    public DamageSource(Entity directEntity, Entity causingEntity) {
        this(directEntity, causingEntity, null);
    }

    public Entity getDirectEntity() { return directEntity; }

    public Entity getEntity() { return causingEntity; }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }
}
