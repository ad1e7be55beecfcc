// Stand-in for Pixelmon's DenEntity: a raid den: the beam Pixelmon draws stands over it.
package com.pixelmonmod.pixelmon.entities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DenEntity extends Entity {
    public static final EntityType<DenEntity> TYPE = new EntityType<DenEntity>(DenEntity::new, 1.0F, 1.0F)
            .withId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("pixelmon", "den"));

    public DenEntity(EntityType<? extends DenEntity> type, Level level) {
        super(type, level);
    }
}
