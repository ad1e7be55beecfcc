/*
 * Redirects the party read made inside keyPressed of both the survival and creative extended
 * inventory screens to CityInventory.at. This is the same PlayerPartyStorage.get(StoragePosition)
 * call the sidebar mixin reroutes.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.client.gui.inventory.CreativeInventoryExtendedScreen;
import com.pixelmonmod.pixelmon.client.gui.inventory.InventoryPixelmonExtendedScreen;
import com.telvivel.mod.city.CityInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the extended inventory screens' party read on key press through
 * {@link CityInventory}.
 */
@Mixin(value = {InventoryPixelmonExtendedScreen.class, CreativeInventoryExtendedScreen.class}, remap = false)
public class InventoryScreenCityMixin {

    // With require = 0, startup continues if either screen's keyPressed contains no such call.
    @Redirect(method = { "keyPressed" }, at = @At(value = "INVOKE", target = "Lcom/pixelmonmod/pixelmon/api/storage/PlayerPartyStorage;get(Lcom/pixelmonmod/pixelmon/api/storage/StoragePosition;)Lcom/pixelmonmod/pixelmon/api/pokemon/Pokemon;"), require = 0)
    private Pokemon prime$guardianSummary(PlayerPartyStorage storage, StoragePosition position) {
        return CityInventory.at(storage, position);
    }
}
