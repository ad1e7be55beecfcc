package com.telvivel.mod.mixin;

import com.pixelmonmod.pixelmon.client.gui.battles.VersusScreen;
import com.telvivel.mod.combat.challenge.ChallengePanel;
import com.telvivel.mod.combat.challenge.ChallengePanelLayout;

import net.minecraft.client.gui.screens.Screen;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Reserve room for {@link ChallengePanel} while the Versus screen shows it.
 *
 * <p>{@link #telvivel$roomForPanel} replaces the reads of {@code this.height} inside
 * {@code updateAnchors} with the height minus the band reserved by
 * {@link ChallengePanelLayout#reserved}. The gate is {@link ChallengePanel#shows}.
 */
@Mixin(value = VersusScreen.class, remap = false)
public abstract class VersusScreenChallengeSpaceMixin {

    /**
     * Every GETFIELD of height inside updateAnchors is redirected, so all anchors use the reduced
     * height.
     */
    @Redirect(method = "updateAnchors",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lcom/pixelmonmod/pixelmon/client/gui/battles/VersusScreen;height:I"))
    private int telvivel$roomForPanel(VersusScreen screen) {
        // Cast through Screen reads the real field and does not recurse into this redirect.
        int h = ((Screen) screen).height;
        return ChallengePanel.shows(screen)
                ? h - ChallengePanelLayout.reserved(h) : h;
    }
}
