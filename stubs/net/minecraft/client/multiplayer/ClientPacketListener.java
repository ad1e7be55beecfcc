// Stand-in for the client's connection to a server: it keeps what is sent and the channels the
// server offers; the players it lists are those the start or a test adds.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    /** Every payload sent to the server, in order. */
    public final List<CustomPacketPayload> sent = new ArrayList<>();
    private final Set<ResourceLocation> channels;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    /** A connection to a server that offers the given channels. */
    public ClientPacketListener(Set<ResourceLocation> channels) {
        this.channels = channels;
    }

    public void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    /** A vanilla packet carrying a payload: its payload is kept. */
    public void send(net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket packet) {
        sent.add(packet.payload());
    }

    /** Every chat command sent to the server (without the slash), in order. */
    public final List<String> commands = new ArrayList<>();

    public void sendCommand(String command) {
        commands.add(command);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().getId(), info);
    }

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo p : players.values()) if (p.getProfile().getName().equals(name)) return p;
        return null;
    }

    /** The commands sent unsigned (clicked in chat rather than typed). */
    public final List<String> unsignedCommands = new ArrayList<>();

    /** Sends a command without signing it; here always allowed. */
    public boolean sendUnsignedCommand(String command) {
        unsignedCommands.add(command);
        return true;
    }

    /** The server's time packet sets the level's game and day time. */
    public void handleSetTime(net.minecraft.network.protocol.game.ClientboundSetTimePacket packet) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        level.setGameTime(packet.getGameTime());
        level.setDayTime(packet.getDayTime());
    }
}
