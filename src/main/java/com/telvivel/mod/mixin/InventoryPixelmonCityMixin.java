/*
 * Redirects every positional party read in the Pixelmon inventory sidebar (rendering, hit-testing,
 * slot drawing, selection and slot reloading) to CityInventory.at. While CityInventory.shown() is
 * true, slot clicks are handled here and then cancelled, and held-item handling goes to
 * CityInventory.held. The shadowed fields let these handlers drive the sidebar's own selection,
 * context menu and click cooldown.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.client.gui.inventory.InventoryPixelmon;
import com.pixelmonmod.pixelmon.client.gui.inventory.InventoryPixelmonBase;
import com.pixelmonmod.pixelmon.client.gui.widgets.ContextMenu;
import com.telvivel.mod.city.CityInventory;

import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the Pixelmon inventory sidebar's party reads, slot clicks and held
 * item handling through {@link CityInventory} while it is shown.
 */
@Mixin(value = InventoryPixelmon.class, remap = false)
public abstract class InventoryPixelmonCityMixin {

    @Shadow private EffectRenderingInventoryScreen<?> gui;
    @Shadow private ContextMenu pokeChecker;
    /**
     * selected holds the first click of a pending swap, and null means no slot has been picked
     * yet. Its order field is the slot index.
     */
    @Shadow private StoragePosition selected;
    @Shadow private int ticksTillClick;

    @Shadow
    public abstract int getSlotClicked(double mouseX, double mouseY);

    @Shadow
    private void reloadSlots() { }

    // Right-click opens the city context menu at the cursor; left-click selects
    // a slot, and a second left-click swaps with it and reloads the slots.
    @Inject(method = "handleSelectingPokemonSlots", at = @At("HEAD"), cancellable = true)
    private void prime$guardianClick(double mouseX, double mouseY, int mouseButton, CallbackInfoReturnable<Boolean> cir) {
        if (!CityInventory.shown()) return;
        final int selectedSlot = this.getSlotClicked(mouseX, mouseY);
        // Clicks that land outside any slot fall through to Pixelmon's own handler.
        if (selectedSlot < 0) return;
        if (mouseButton == 1) {
            ContextMenu menu =
                    CityInventory.menu((int) mouseX - 67, (int) mouseY, selectedSlot, this.gui);
            if (menu != null) {
                InventoryPixelmonBase screen = (InventoryPixelmonBase) this.gui;
                // The old context menu leaves the screen's widget list before the new one is
                // added, so only one is registered at a time.
                screen.getButtonList().remove(this.pokeChecker);
                this.pokeChecker = menu;
                screen.getButtonList().add(menu);
            }
        } else if (mouseButton == 0) {
            if (this.selected == null) {
                this.selected = new StoragePosition(-1, selectedSlot);
            } else {
                int oldSlot = this.selected.order;
                this.selected = null;
                // Clicking the same slot twice only clears the selection, but the slots are still
                // reloaded.
                if (oldSlot != selectedSlot) {
                    CityInventory.swap(oldSlot, selectedSlot);
                }
                this.reloadSlots();
            }
        }
        // Every click on a slot, including buttons other than left and right, returns false and
        // skips Pixelmon's handling.
        cir.setReturnValue(false);
    }

    // Party reads by position go through CityInventory.
    @Redirect(method = { "render", "getSlotClicked", "handleDrawingPokemonSlots", "handleSelectingPokemonSlots" }, at = @At(value = "INVOKE", target = "Lcom/pixelmonmod/pixelmon/api/storage/PlayerPartyStorage;get(Lcom/pixelmonmod/pixelmon/api/storage/StoragePosition;)Lcom/pixelmonmod/pixelmon/api/pokemon/Pokemon;"), require = 0)
    private Pokemon prime$guardianIn(PlayerPartyStorage storage, StoragePosition position) {
        // With require = 0, a listed method that lacks this call does not stop the mixin from
        // applying.
        return CityInventory.at(storage, position);
    }

    @Redirect(method = { "reloadSlots" }, at = @At(value = "INVOKE", target = "Lcom/pixelmonmod/pixelmon/api/storage/PlayerPartyStorage;get(I)Lcom/pixelmonmod/pixelmon/api/pokemon/Pokemon;"), require = 0)
    private Pokemon prime$guardianAt(PlayerPartyStorage storage, int slot) {
        // Applies the same routing to reads by plain slot index while the slots are rebuilt.
        return CityInventory.at(storage, slot);
    }

    // Held item handling is replaced by CityInventory while it is shown.
    @Inject(method = { "handlePokemonHeldItems" }, at = @At(value = "HEAD"), cancellable = true)
    private void prime$guardianHeldItem(StoragePosition hovered, Pokemon held, CallbackInfo ci) {
        if (!CityInventory.shown()) return;
        CityInventory.held(hovered.order);
        // Sets the sidebar's click cooldown to 10, then cancels so that Pixelmon's held-item code
        // does not run.
        this.ticksTillClick = 10;
        ci.cancel();
    }
}
