package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.screens.OverlayScreenState;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.client.gui.PixelmonOverlayScreen;
import com.telvivel.mod.city.CityPartyState;
import com.telvivel.mod.combat.ui.PartyXpBar;
import com.telvivel.mod.expedition.ExpeditionHudState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands Pixelmon's own party hud the expedition's team while one is out, or
 * else the city party, lets the party scroll keys step through the city party,
 * and draws XP bars with the party rows.
 */
@Mixin(PixelmonOverlayScreen.class)
public class PixelmonPartyHudMixin {

    // draw the shown team in place of the real party when there is one
    @Redirect(
            method = "renderPartyOnLeftSideOfScreen",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/pixelmonmod/pixelmon/api/storage/PlayerPartyStorage;getAll()[Lcom/pixelmonmod/pixelmon/api/pokemon/Pokemon;"
            ),
            require = 0
    )
    private Pokemon[] prime$expeditionTeam(PlayerPartyStorage party) {
        // Expedition team first, then city party, else the stored party.
        Pokemon[] show = prime$shownTeam();
        return show != null ? show : party.getAll();
    }

    // the hud reads the selected slot off the real storage; with an expedition
    // team shown the highlight is always slot 0
    @Redirect(
            method = "renderPartyOnLeftSideOfScreen",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/pixelmonmod/pixelmon/api/storage/PlayerPartyStorage;getSelectedSlot()I"
            ),
            require = 0
    )
    private int prime$expeditionSlot(PlayerPartyStorage party) {
        // Expedition wins over the city party here, in the same order as prime$shownTeam.
        if (ExpeditionHudState.teamOrNull() != null) return 0;
        // city: the city party's own selection steers the hud's highlight
        return CityPartyState.partyOrNull() != null ? CityPartyState.selected() : party.getSelectedSlot();
    }

    // with a city party shown and no expedition team, the scroll keys step
    // through the city party; otherwise Pixelmon's own handlers run
    @Inject(method = "selectNextPixelmon", at = @At("HEAD"), cancellable = true, require = 0)
    private static void prime$nextGuardian(CallbackInfo ci) {
        // An expedition team blocks city stepping, so the scroll keys fall through to Pixelmon's
        // handlers.
        if (ExpeditionHudState.teamOrNull() == null && CityPartyState.partyOrNull() != null) {
            CityPartyState.step(1);
            ci.cancel();
        }
    }

    @Inject(method = "selectPreviousPixelmon", at = @At("HEAD"), cancellable = true, require = 0)
    private static void prime$previousGuardian(CallbackInfo ci) {
        if (ExpeditionHudState.teamOrNull() == null && CityPartyState.partyOrNull() != null) {
            CityPartyState.step(-1);
            ci.cancel();
        }
    }

    // the team the hud should draw: the expedition team if one is out, else
    // the city party, else null (the real party is used)
    @Unique
    private static Pokemon[] prime$shownTeam() {
        // Null from both sources means the real party is drawn.
        Pokemon[] team = ExpeditionHudState.teamOrNull();
        return team != null ? team : CityPartyState.partyOrNull();
    }

    // bracket the party draw for the XP bars, then draw the bars
    @Redirect(
            method = "renderPartyOnLeftSideOfScreen",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/pixelmonmod/pixelmon/api/screens/OverlayScreenState;renderParty(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/Minecraft;I[Lcom/pixelmonmod/pixelmon/api/pokemon/Pokemon;)V"
            ),
            require = 0
    )
    private void prime$partyWithXpBars(OverlayScreenState state, GuiGraphics gfx, Minecraft mc,
                                       int selected, Pokemon[] team) {
        // The finally makes sure end pairs with begin even when renderParty throws; the bars are
        // drawn only after a normal return.
        PartyXpBar.begin();
        try {
            state.renderParty(gfx, mc, selected, team);
        } finally {
            PartyXpBar.end();
        }
        PartyXpBar.render(gfx, team);
    }
}
