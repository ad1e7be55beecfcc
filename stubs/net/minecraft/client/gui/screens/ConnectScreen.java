// Stand-in for Minecraft's connecting screen: it keeps the server it was asked to join (no network here).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    public final Screen parent;
    public final ServerAddress address;
    public final ServerData server;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData server) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.server = server;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
            boolean quickPlay, Object transferState) {
        // Only shows this screen; unlike Minecraft, no connection starts, and quickPlay and
        // transferState are ignored.
        minecraft.setScreen(new ConnectScreen(parent, address, server));
    }
}
