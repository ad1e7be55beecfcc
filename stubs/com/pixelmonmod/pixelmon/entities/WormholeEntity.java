// Stand-in for Pixelmon's WormholeEntity: a wormhole portal.
package com.pixelmonmod.pixelmon.entities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WormholeEntity extends Entity {
    public static final EntityType<WormholeEntity> TYPE = new EntityType<WormholeEntity>(WormholeEntity::new, 2.0F, 2.0F)
            .withId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("pixelmon", "wormhole"));

    public WormholeEntity(EntityType<? extends WormholeEntity> type, Level level) {
        super(type, level);
    }
}
