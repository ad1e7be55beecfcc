// Stand-in for Pixelmon's StatueEntity: a posed Pokemon figure, with a body and head turn.
package com.pixelmonmod.pixelmon.entities.pixelmon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class StatueEntity extends LivingEntity {
    public StatueEntity(EntityType<? extends StatueEntity> type, Level level) {
        super(type, level);
    }
}
