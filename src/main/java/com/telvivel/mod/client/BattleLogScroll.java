/*
 * Intercepts mouse-wheel events on a BattleScreen and, when the pointer is over its battle log,
 * scrolls the log one step per event. A positive delta scrolls up and a negative delta scrolls
 * down.
 */
package com.telvivel.mod.client;

import com.pixelmonmod.pixelmon.client.gui.battles.BattleScreen;
import com.pixelmonmod.pixelmon.client.gui.battles.battleScreens.BattleLogElement;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
final public class BattleLogScroll {

    private BattleLogScroll() {}

    @SubscribeEvent
    public static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (!(event.getScreen() instanceof BattleScreen screen)) return;

        BattleLogElement log = screen.battleLog;
        // A missing log, or a pointer outside its bounds, leaves the event to the screen.
        if (log == null || !log.withinBounds(event.getMouseX(), event.getMouseY())) return;

        double dy = event.getScrollDeltaY();
        if (dy > 0) {
            log.scrollBattleLogUp();
        } else if (dy < 0) {
            log.scrollBattleLogDown();
        } else {
            // A zero delta returns without cancelling, so the screen still receives the event.
            return;
        }
        // Cancelling consumes the scroll so the screen does not also handle it.
        event.setCanceled(true);
    }
}
