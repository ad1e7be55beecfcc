package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.gui.battles.AcceptDenyScreen;
import com.telvivel.mod.combat.challenge.ChallengePanel;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the challenge panel onto Pixelmon's battle request prompt: the panel is drawn after the
 * screen renders and gets the first chance to consume mouse clicks.
 */
@Mixin(value = AcceptDenyScreen.class, remap = false)
public abstract class AcceptDenyScreenChallengeMixin {

    /**
     * The panel is drawn at TAIL so it lies over everything the stock screen rendered.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void telvivel$drawPanel(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        ChallengePanel.render((AcceptDenyScreen) (Object) this, g, mouseX, mouseY);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void telvivel$clickPanel(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // A click the panel consumes returns true and skips the stock handler. Otherwise the stock
        // mouseClicked runs as usual.
        if (ChallengePanel.click((AcceptDenyScreen) (Object) this, mouseX, mouseY, button)) {
            cir.setReturnValue(true);
        }
    }
}
