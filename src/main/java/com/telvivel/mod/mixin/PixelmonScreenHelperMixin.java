package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.gui.ScreenHelper;
import com.telvivel.mod.combat.ui.PartyXpBar;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes room for the party XP bar in Pixelmon's party entries.
 *
 * ScreenHelper.drawString is a shared string drawer, so the String overload's y is
 * only shifted while PartyXpBar reports that it is rendering, and the position of
 * names drawn through the Component overload is recorded for the XP bar.
 */
@Mixin(ScreenHelper.class)
public class PixelmonScreenHelperMixin {

    /** Shift the stat lines down while the party XP bar is rendering. */
    @ModifyVariable(
            method = "drawString(Lnet/minecraft/client/gui/GuiGraphics;Ljava/lang/String;FFIZZ)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 1, require = 0)
    private static float prime$shiftPartyStatLine(float y) {
        // ordinal = 1 picks the second float parameter, which is y; ordinal 0 would be x. The 3
        // pixel shift applies only while PartyXpBar.rendering() is true, so other screens using
        // this drawer keep their layout.
        return PartyXpBar.rendering() ? y + 3f : y;
    }

    /**
     * Record where the Component name is drawn so the XP bar can be placed relative to it.
     */
    @Inject(
            method = "drawString(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;"
                    + "Lnet/minecraft/network/chat/Component;FFIZZ)V",
            at = @At("HEAD"), require = 0)
    private static void prime$recordPartyName(GuiGraphics guiGraphics, Font font, Component text,
                                              float x, float y, int color, boolean drawCenter,
                                              boolean doLineWrap, CallbackInfo ci) {
        // Runs for every Component drawString call, not only party names, so the recorded position
        // is whatever was drawn last before the XP bar reads it.
        PartyXpBar.recordName(x, y);
    }
}
