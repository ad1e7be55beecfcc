// Stand-in for Minecraft's AreaEffectCloud: a lingering cloud of some radius.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private float radius = 3.0F;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    /**
     * Always 3.0 here, since nothing sets it, unlike Minecraft's setRadius.
     */
    public float getRadius() { return radius; }
}
