// Stand-in for NeoForge's screen events (game bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * In NeoForge the base ScreenEvent holds the screen and offers getScreen, but here each event
 * keeps its own screen field.
 */
public abstract class ScreenEvent extends Event {
    /** Posted around a screen's drawing. */
    public abstract static class Render extends ScreenEvent {
        private final net.minecraft.client.gui.screens.Screen screen;
        private final net.minecraft.client.gui.GuiGraphics guiGraphics;
        private final int mouseX;
        private final int mouseY;
        private final float partialTick;

        protected Render(net.minecraft.client.gui.screens.Screen screen, net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            this.screen = screen;
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        public net.minecraft.client.gui.screens.Screen getScreen() { return screen; }

        public net.minecraft.client.gui.GuiGraphics getGuiGraphics() { return guiGraphics; }

        public int getMouseX() { return mouseX; }

        public int getMouseY() { return mouseY; }

        public float getPartialTick() { return partialTick; }

        /** After the screen has drawn itself. */
        public static class Post extends Render {
            public Post(net.minecraft.client.gui.screens.Screen screen, net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** Posted around a mouse button press on a screen. */
    public abstract static class MouseButtonPressed extends ScreenEvent {
        private final net.minecraft.client.gui.screens.Screen screen;
        private final double mouseX;
        private final double mouseY;
        private final int button;

        protected MouseButtonPressed(net.minecraft.client.gui.screens.Screen screen, double mouseX, double mouseY, int button) {
            this.screen = screen;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.button = button;
        }

        public net.minecraft.client.gui.screens.Screen getScreen() { return screen; }

        public double getMouseX() { return mouseX; }

        public double getMouseY() { return mouseY; }

        public int getButton() { return button; }

        /** Before the screen handles the press; cancelling keeps it from the screen. */
        public static class Pre extends MouseButtonPressed implements net.neoforged.bus.api.ICancellableEvent {
            public Pre(net.minecraft.client.gui.screens.Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }
    /** Posted before a screen opens; cancelling keeps the current one. */
    public static class Opening extends ScreenEvent implements ICancellableEvent {
        /**
         * This stub stores the current screen without a getter, but NeoForge gives it through
         * getCurrentScreen.
         */
        private final Screen current;
        private Screen next;

        public Opening(Screen current, Screen next) {
            this.current = current;
            this.next = next;
        }

        public Screen getNewScreen() { return next; }

        public void setNewScreen(Screen screen) { next = screen; }
    }

    /** Posted around a mouse wheel scroll on a screen. */
    public abstract static class MouseScrolled extends ScreenEvent {
        private final Screen screen;
        private final double mouseX;
        private final double mouseY;
        private final double scrollDeltaX;
        private final double scrollDeltaY;

        protected MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
            this.screen = screen;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }

        public Screen getScreen() { return screen; }

        public double getMouseX() { return mouseX; }

        public double getMouseY() { return mouseY; }

        public double getScrollDeltaX() { return scrollDeltaX; }

        public double getScrollDeltaY() { return scrollDeltaY; }

        /** Before the screen handles the scroll; cancelling keeps it from the screen. */
        public static class Pre extends MouseScrolled implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
                super(screen, mouseX, mouseY, scrollDeltaX, scrollDeltaY);
            }
        }
    }
}
