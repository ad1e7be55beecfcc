// Stand-in for NeoForge's screen events (game bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    /** Posted before a screen opens; cancelling keeps the current one. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        private final Screen current;
        private Screen next;

        public Opening(Screen current, Screen next) {
            this.current = current;
            this.next = next;
        }

        public Screen getCurrentScreen() { return current; }

        public Screen getNewScreen() { return next; }

        public void setNewScreen(Screen screen) { next = screen; }
    }
}
