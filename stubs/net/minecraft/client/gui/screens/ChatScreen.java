// Stand-in for Minecraft's chat screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    /**
     * The initial text is dropped, unlike Minecraft's ChatScreen, which puts it in the input box.
     */
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }
}
