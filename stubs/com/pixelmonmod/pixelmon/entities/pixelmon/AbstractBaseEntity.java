// Stand-in for Pixelmon's base Pokémon entity: the Pokémon it shows, its owner and its size, in
// plain fields that a test sets.
package com.pixelmonmod.pixelmon.entities.pixelmon;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class AbstractBaseEntity extends LivingEntity {
    public Pokemon pokemon;
    public UUID ownerUUID;
    public float pixelmonScale = 1.0F;

    public AbstractBaseEntity(EntityType<? extends AbstractBaseEntity> type, Level level) {
        super(type, level);
    }

    public Pokemon getPokemon() { return pokemon; }

    public UUID getOwnerUUID() { return ownerUUID; }

    public float getPixelmonScale() { return pixelmonScale; }
}
