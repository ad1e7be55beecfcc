// Stand-in for Minecraft's server entry: name, address, kind and resource pack choice.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String name;
    public final String ip;
    private final Type type;
    private ServerPackStatus packStatus = ServerPackStatus.PROMPT;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() { return type; }

    public void setResourcePackStatus(ServerPackStatus status) { packStatus = status; }

    public enum Type { LAN, REALM, OTHER }

    public enum ServerPackStatus { ENABLED, DISABLED, PROMPT }
}
