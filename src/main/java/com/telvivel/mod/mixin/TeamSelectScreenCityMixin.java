package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.client.gui.battles.rules.TeamSelectScreen;
import com.telvivel.mod.city.CityInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Let the Team Select screen list the Pokémon returned by {@link CityInventory#all}
 * instead of {@code PlayerPartyStorage.getAll()}.
 *
 * <p>Scoped to {@code TeamSelectScreen.init}; other {@code getAll()} calls are untouched.
 */
@Mixin(value = TeamSelectScreen.class, remap = false)
public class TeamSelectScreenCityMixin {

    /**
     * Replaces the party list only inside init; the party object is passed so CityInventory.all
     * can use it.
     */
    @Redirect(
            method = "init",
            at = @At(value = "INVOKE",
                     target = "Lcom/pixelmonmod/pixelmon/api/storage/PlayerPartyStorage;getAll()[Lcom/pixelmonmod/pixelmon/api/pokemon/Pokemon;"),
            require = 0
    )
    private Pokemon[] prime$guardianTeam(PlayerPartyStorage party) {
        return CityInventory.all(party);
    }
}
