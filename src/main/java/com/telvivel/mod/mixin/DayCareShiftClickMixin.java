/*
 * After the day care screen handles a mouse click, a shift left-click on a selected party pokemon
 * also places it in the first free slot of the box. It does this through the screen's own setSlot.
 * The shadowed fields and methods are the screen's own state. The extra step only runs when all of
 * that state is present and the day care can take the pokemon.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.api.storage.breeding.DayCareBox;
import com.pixelmonmod.pixelmon.client.gui.daycare.DayCareScreen;
import com.pixelmonmod.pixelmon.client.gui.inventory.InventoryPixelmon;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DayCareScreen.class, remap = false)
public abstract class DayCareShiftClickMixin {

    @Shadow private InventoryPixelmon<?> inventory;
    @Shadow private PlayerPartyStorage party;
    @Shadow private DayCareBox box;
    @Shadow private int[] slots;

    @Shadow private void setSlot(int slot) { throw new AssertionError(); }
    @Shadow private boolean isTemporaryMode() { throw new AssertionError(); }

    @Inject(method = "mouseClicked(DDI)Z", at = @At("RETURN"))
    private void telvivel$shiftClickIntoBox(double mouseX, double mouseY, int mouseButton,
                                               CallbackInfoReturnable<Boolean> cir) {
        // Only button 0 with shift held counts, and any null piece of screen state stops it.
        if (mouseButton != 0 || !Screen.hasShiftDown() || inventory == null || party == null || box == null || slots == null) return;

        // Read at return, so this is the selection as it stands after the click was handled.
        StoragePosition pos = inventory.getSelected();
        if (pos == null) return;

        // Stops when the day care is full, this box already holds something, the party has two or
        // fewer pokemon, or the screen is in temporary mode.
        if (party.getDayCare().isFull() || !box.isEmpty() || party.countPokemon() <= 2 || isTemporaryMode()) return;

        Pokemon chosen = party.get(pos.order);
        // Eggs, fainted pokemon and unbreedable pokemon are never moved in.
        if (chosen == null || chosen.isEgg() || chosen.isFainted() || chosen.isUnbreedable()) return;

        // Put the selected pokemon into the first free box slot.
        for (int i = 0; i < slots.length; i++) {
            // A -1 marks an empty slot, and returning right after setSlot means at most one slot
            // is filled per click.
            if (slots[i] == -1) {
                setSlot(i);
                return;
            }
        }
    }
}
