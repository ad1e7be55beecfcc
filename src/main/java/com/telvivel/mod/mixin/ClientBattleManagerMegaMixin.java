/*
 * Intercepts canMegaEvolve on the client and forces false for a pokemon whose current form is a
 * mega form or is named primal. Otherwise no value is set and the original check decides.
 */
package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.species.Stats;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.client.gui.battles.PixelmonClientData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A pokemon that is already in a mega or primal form cannot mega evolve again.
 */
@Mixin(value = ClientBattleManager.class, remap = false)
public abstract class ClientBattleManagerMegaMixin {

    @Inject(method = "canMegaEvolve(Lcom/pixelmonmod/pixelmon/client/gui/battles/PixelmonClientData;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void prime$alreadyMega(PixelmonClientData pokemon, CallbackInfoReturnable<Boolean> cir) {
        // With missing data or species, the method returns without setting a value, so the
        // original method runs.
        if (pokemon == null || pokemon.species == null) return;
        // getForm looks up the Stats for the pokemon's current form; a null result also falls
        // through to the original method.
        Stats form = pokemon.species.getForm(pokemon.form);
        if (form != null && (form.isMegaForm() || form.isForm("primal"))) {
            cir.setReturnValue(false);
        }
    }
}
