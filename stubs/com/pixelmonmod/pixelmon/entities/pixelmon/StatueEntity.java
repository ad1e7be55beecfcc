// Stand-in for Pixelmon's StatueEntity: a posed Pokemon figure, with a body and head turn.
package com.pixelmonmod.pixelmon.entities.pixelmon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class StatueEntity extends LivingEntity {
    public StatueEntity(EntityType<? extends StatueEntity> type, Level level) {
        super(type, level);
    }

    public com.pixelmonmod.pixelmon.enums.EnumBoundingBoxMode boundingMode = com.pixelmonmod.pixelmon.enums.EnumBoundingBoxMode.None;
    public float scaleFactor = 1.0F;
    public float pixelmonScale = 1.0F;

    public com.pixelmonmod.pixelmon.enums.EnumBoundingBoxMode getBoundingMode() { return boundingMode; }

    public float getScaleFactor() { return scaleFactor; }

    public float getPixelmonScale() { return pixelmonScale; }
}
