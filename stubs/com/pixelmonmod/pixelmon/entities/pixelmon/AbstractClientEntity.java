// Stand-in for Pixelmon's client Pokémon entity.
package com.pixelmonmod.pixelmon.entities.pixelmon;

public class AbstractClientEntity extends net.minecraft.world.entity.LivingEntity {
    public AbstractClientEntity(net.minecraft.world.entity.EntityType<? extends AbstractClientEntity> type,
                                net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
