// Stand-in for Minecraft's Button, with its builder.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** The narration a button gets when none is given: its message. */
    public static final CreateNarration DEFAULT_NARRATION = message -> message.get();

    /**
     * The narration argument is dropped here, unlike Minecraft's Button, which keeps it to build
     * its narration.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this(x, y, width, height, message, onPress);
    }

    @FunctionalInterface
    public interface CreateNarration {
        Component createNarrationMessage(java.util.function.Supplier<Component> message);
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mx, double my) {
        onPress();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only the message is drawn, always white; Minecraft's Button also draws its background
        // sprite and greys its text when inactive.
        g.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFF);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
