package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.gui.ScreenHelper;
import com.pixelmonmod.pixelmon.client.gui.battles.battleScreens.PokemonMenuButton;
import com.telvivel.mod.combat.ui.BattleNames;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Shows the compact form of Pokémon names ({@link BattleNames#compact}) on
 * {@code PokemonMenuButton}.
 *
 * <p>Two independent {@code @Redirect}s: the draw swaps the name component for its
 * compact form, and {@code getStringWidth} measures the same compact form so the
 * width used for positioning stays in sync. Both are {@code require = 0}, so a
 * signature drift leaves the original behaviour.
 */
@Mixin(value = PokemonMenuButton.class, remap = false)
public abstract class PokemonMenuButtonNameMixin {

    /**
     * Redirects every matching drawScaledString call in renderWidget, so all Component names drawn
     * this way become compact.
     */
    @Redirect(method = "renderWidget", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/pixelmonmod/pixelmon/client/gui/ScreenHelper;"
                            + "drawScaledString(Lnet/minecraft/client/gui/GuiGraphics;"
                            + "Lnet/minecraft/network/chat/Component;FFIF)V"))
    private void prime$compactName(GuiGraphics graphics, Component name,
                                   float x, float y, int color, float scale) {
        // Arguments other than the name are passed through unchanged so position, colour and scale
        // match the original call.
        ScreenHelper.drawScaledString(graphics, BattleNames.compact(name), x, y, color, scale);
    }

    /**
     * Must compact the same way as the draw redirect; otherwise widths are measured for the long
     * name and the layout misaligns.
     */
    @Redirect(method = "renderWidget", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/pixelmonmod/pixelmon/client/gui/"
                            + "ScreenHelper;getStringWidth(Lnet/minecraft/network/chat/Component;)I"))
    private int prime$compactWidth(Component name) {
        return ScreenHelper.getStringWidth(BattleNames.compact(name));
    }
}
