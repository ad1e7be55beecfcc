package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.gui.ScreenHelper;
import com.pixelmonmod.pixelmon.client.gui.battles.PixelmonClientData;
import com.pixelmonmod.pixelmon.client.gui.battles.pokemonOverlays.AllyElement;
import com.telvivel.mod.combat.ui.BattleNames;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Fits ally names into a 102px line on the battle HUD. {@code renderNameGenderLevel()} draws the
 * compacted name at the fitted size; {@code renderStatus()} gets the matching drawn width from
 * {@code getStringWidth()} so the status is placed after the shrunken name.
 */
@Mixin(value = AllyElement.class, remap = false)
public abstract class AllyElementNameMixin {

    /**
     * The ally is passed to fittedSize so the fit can depend on this Pokémon's data.
     */
    @Shadow @Final private PixelmonClientData ally;

    @Redirect(method = "renderNameGenderLevel", require = 0,
            at = @At(value = "INVOKE", target = "Lcom/pixelmonmod/pixelmon/client/gui/ScreenHelper;drawScaledString(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/network/chat/Component;FFIF)V"))
    private void prime$fitName(GuiGraphics graphics, Component name, float x, float y, int color, float size) {
        Component shown = BattleNames.compact(name);
        // The stock size is an upper bound, so the name can shrink but never grow.
        float fitted = Math.min(size, BattleNames.fittedSize(shown, this.ally, 102f));
        // The y position is shifted by drop(fitted) for the reduced text size.
        ScreenHelper.drawScaledString(graphics, shown, x, y + BattleNames.drop(fitted), color, fitted);
    }

    @Redirect(method = "renderStatus", require = 0,
            at = @At(value = "INVOKE", target = "Lcom/pixelmonmod/pixelmon/client/gui/ScreenHelper;getStringWidth(Lnet/minecraft/network/chat/Component;)I"))
    private int prime$nameWidth(Component name) {
        Component shown = BattleNames.compact(name);
        // This must use the same compact call and 102px limit as prime$fitName, otherwise the
        // status is placed for a different width than the drawn name.
        return BattleNames.drawnWidth(shown, BattleNames.fittedSize(shown, this.ally, 102f));
    }
}
