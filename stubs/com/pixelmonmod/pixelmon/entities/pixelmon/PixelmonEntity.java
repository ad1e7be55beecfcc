// Stand-in for Pixelmon's Pokémon entity.
package com.pixelmonmod.pixelmon.entities.pixelmon;

public class PixelmonEntity extends AbstractClientEntity {
    public static final net.minecraft.world.entity.EntityType<PixelmonEntity> TYPE =
            new net.minecraft.world.entity.EntityType<PixelmonEntity>(PixelmonEntity::new, 0.6F, 1.0F)
                    .withId(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("pixelmon", "pixelmon"));

    public PixelmonEntity(net.minecraft.world.entity.EntityType<? extends PixelmonEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
