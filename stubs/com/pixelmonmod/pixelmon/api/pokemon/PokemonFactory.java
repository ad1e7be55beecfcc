// Stand-in for Pixelmon's PokemonFactory: builds a Pokemon from the stand-in's save tag keys
// (UUID, Species, Level, Shiny, Nature, Ability, IVs); a tag without a species is refused.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.pixelmon.api.pokemon.ability.Ability;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.pixelmonmod.pixelmon.api.pokemon.stats.IVStore;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class PokemonFactory {
    public static Pokemon create(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.getString("Species").isEmpty()) throw new IllegalArgumentException("No species in " + tag);
        int[] ivs = new int[BattleStatsType.values().length];
        CompoundTag iv = tag.getCompound("IVs");
        for (BattleStatsType t : BattleStatsType.values()) ivs[t.ordinal()] = iv.getInt(t.name());
        Nature nature = tag.contains("Nature") ? Nature.valueOf(tag.getString("Nature")) : Nature.HARDY;
        Pokemon pokemon = new Pokemon(tag.hasUUID("UUID") ? tag.getUUID("UUID") : UUID.randomUUID(), new Species(tag.getString("Species")),
                Math.max(1, tag.getInt("Level")), tag.getBoolean("Shiny"), nature, new Ability(tag.getString("Ability")), new IVStore(ivs));
        pokemon.setEgg(tag.getBoolean("isEgg"));
        pokemon.setExperience(tag.getInt("EXP"));
        return pokemon;
    }

    /** A new Pokemon of the species at level 1, with no IVs. */
    public static Pokemon create(Species species) {
        return new Pokemon(UUID.randomUUID(), species, 1, false, Nature.HARDY, new Ability(""), new IVStore(new int[BattleStatsType.values().length]));
    }

    /** A Pokemon with the same species, form, level, nature, ability and IVs. */
    public static Pokemon copy(Pokemon source) {
        Pokemon pokemon = new Pokemon(source.getUUID(), source.getSpecies(), source.getPokemonLevel(), source.isShiny(),
                source.getNature(), source.getAbility(), source.getIVs());
        pokemon.setForm(source.getForm());
        pokemon.setEgg(source.isEgg());
        return pokemon;
    }
}
