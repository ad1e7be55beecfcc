/*
 * While the day care screen draws its background, its read of a box's total duration is wrapped so
 * the value shown shrinks as breeding progresses.
 */
package com.telvivel.mod.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.pixelmonmod.pixelmon.api.storage.breeding.DayCareBox;
import com.pixelmonmod.pixelmon.client.gui.daycare.DayCareScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = DayCareScreen.class, remap = false)
public abstract class DayCareCountdownMixin {

    /**
     * Makes the day care screen show the remaining time instead of the total duration.
     */
    @WrapOperation(
            method = "renderBg(Lnet/minecraft/client/gui/GuiGraphics;FII)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/pixelmonmod/pixelmon/api/storage/breeding/DayCareBox;getTotalDuration()J"
            )
    )
    private long telvivel$timeLeft(DayCareBox instance, Operation<Long> original) {
        long total = original.call(instance);
        // The percent is taken as 0 to 100: a total of 1200 at 25 percent gives a ratio of 0.75
        // and a result of 900.
        double leftRatio = 1.0 - (instance.getPercentComplete() / 100.0);
        // The clamp stops the value going negative if the percent passes 100, and the cast
        // truncates toward zero.
        return Math.max(0L, (long) (total * leftRatio));
    }
}
