/*
 * Redraws the boss bar overlay after any screen renders whose class name starts with the
 * battle-screen package prefix. It only does this while the HUD is hidden, so boss bars stay
 * visible during battle screens.
 */
package com.telvivel.mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
final public class BattleBossBars {

    private BattleBossBars() {}

    private static final String BATTLE_SCREENS = "com.pixelmonmod.pixelmon.client.gui.battles.";

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        // The check uses a class-name prefix, so it covers every screen class in that package and
        // its subpackages.
        if (screen == null || !screen.getClass().getName().startsWith(BATTLE_SCREENS)) return;
        Minecraft mc = Minecraft.getInstance();
        // The overlay is only redrawn while the hideGui option is on and a player exists.
        if (mc.player == null || !mc.options.hideGui) return;

        mc.gui.getBossOverlay().render(event.getGuiGraphics());
    }
}
