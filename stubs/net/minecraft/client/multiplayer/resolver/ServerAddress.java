// Stand-in for Minecraft's server address: host and port (25565 when none is given).
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            try {
                return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // not a port: the whole text is the host
            }
        }
        return new ServerAddress(address, 25565);
    }

    public int getPort() { return port; }
}
