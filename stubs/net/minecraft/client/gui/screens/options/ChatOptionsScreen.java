// Stand-in for Minecraft's chat settings screen (it returns to the screen it was opened from).
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ChatOptionsScreen extends Screen {
    private final Screen lastScreen;

    /**
     * The options argument is ignored in this stub.
     */
    public ChatOptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.chat.title"));
        this.lastScreen = lastScreen;
    }

    public Screen getLastScreen() { return lastScreen; }
}
