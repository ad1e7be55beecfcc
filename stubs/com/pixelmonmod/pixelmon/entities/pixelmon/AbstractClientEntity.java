// Stand-in for Pixelmon's client Pokémon entity: its form and drawn scale.
package com.pixelmonmod.pixelmon.entities.pixelmon;

public class AbstractClientEntity extends AbstractBaseEntity {
    public float scaleFactor = 1.0F;

    public AbstractClientEntity(net.minecraft.world.entity.EntityType<? extends AbstractClientEntity> type,
                                net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The form of the Pokémon shown, or null without one. */
    public com.pixelmonmod.pixelmon.api.pokemon.species.Stats getForm() {
        return pokemon == null ? null : pokemon.getForm();
    }

    public float getScaleFactor() { return scaleFactor; }
}
