// Stand-in for Minecraft's network Connection: the remote end it is connected to.
package net.minecraft.network;

import java.net.SocketAddress;

public class Connection {
    private final SocketAddress remoteAddress;

    public Connection(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /**
     * Fixed at construction; Minecraft's Connection learns the address from its channel.
     */
    public SocketAddress getRemoteAddress() { return remoteAddress; }
}
