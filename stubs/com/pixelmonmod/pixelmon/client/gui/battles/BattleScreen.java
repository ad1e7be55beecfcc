// Stand-in for Pixelmon's battle screen: the battle log it shows.
package com.pixelmonmod.pixelmon.client.gui.battles;

import com.pixelmonmod.pixelmon.client.gui.battles.battleScreens.BattleLogElement;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BattleScreen extends Screen {
    public BattleLogElement battleLog;

    public BattleScreen() {
        super(Component.literal("Battle"));
    }
}
