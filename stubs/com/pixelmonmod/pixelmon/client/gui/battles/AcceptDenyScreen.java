// Stand-in for Pixelmon's battle challenge screen: accept or deny the challenge with this query id.
package com.pixelmonmod.pixelmon.client.gui.battles;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public class AcceptDenyScreen extends VersusScreen {
    private final UUID battleQueryID;
    public boolean accepted;
    private Component warning;

    public AcceptDenyScreen(UUID battleQueryID) {
        super(Component.translatable("gui.acceptdeny.challenge"));
        this.battleQueryID = battleQueryID;
    }

    public UUID getBattleQueryID() { return battleQueryID; }

    public Component getWarning() { return warning; }

    public void setWarning(Component warning) { this.warning = warning; }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Clicks only reach the base screen here, so no accept or deny is handled.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
