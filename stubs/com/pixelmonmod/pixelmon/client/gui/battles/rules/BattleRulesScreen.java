// Stand-in for Pixelmon's battle rules screen, opened over a challenge screen.
package com.pixelmonmod.pixelmon.client.gui.battles.rules;

import com.pixelmonmod.pixelmon.client.gui.battles.AcceptDenyScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Keeps only its parent and warning; no rule controls are shown.
 */
public class BattleRulesScreen extends Screen {
    private final AcceptDenyScreen parent;
    private Component warning;

    public BattleRulesScreen(AcceptDenyScreen parent) {
        super(Component.translatable("gui.battlerules.title"));
        this.parent = parent;
    }

    public AcceptDenyScreen getParent() { return parent; }

    public Component getWarning() { return warning; }

    public void setWarning(Component warning) { this.warning = warning; }
}
