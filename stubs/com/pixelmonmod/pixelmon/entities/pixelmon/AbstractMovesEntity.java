// Stand-in for Pixelmon's AbstractMovesEntity: the Pokémon entity layer that decides whether it is
// drawn at a distance (as an entity does: its box size times 64, times the distance slider).
package com.pixelmonmod.pixelmon.entities.pixelmon;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractMovesEntity extends AbstractClientEntity {
    public AbstractMovesEntity(EntityType<? extends AbstractMovesEntity> type, Level level) {
        super(type, level);
    }

    public boolean shouldRenderAtSqrDistance(double distSqr) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0 * Minecraft.getInstance().options.entityDistanceScaling().get();
        return distSqr < size * size;
    }
}
