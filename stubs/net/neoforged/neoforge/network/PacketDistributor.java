// Stand-in for NeoForge's PacketDistributor (client side): payloads go to the client connection,
// which keeps what is sent to the server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send " + payload.type().id() + " while not connected");
        connection.send(payload);
        for (CustomPacketPayload p : payloads) connection.send(p);
    }
}
