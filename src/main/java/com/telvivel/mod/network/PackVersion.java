/*
 * On client login, sends the server this mod's version as a C2S_PackVersionPacket, but only when
 * the connection reports that channel.
 */
package com.telvivel.mod.network;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class PackVersion {

    private PackVersion() {}

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        ClientPacketListener conn = event.getPlayer().connection;
        // Skipping servers without the channel keeps the packet from going to a side that never
        // registered it.
        if (conn == null || !conn.hasChannel(C2S_PackVersionPacket.TYPE)) {
            return;
        }
        // Falls back to "0" if no mod with id telvivel is loaded.
        String ver = ModList.get().getModContainerById("telvivel")
                .map(mc -> mc.getModInfo().getVersion().toString())
                .orElse("0");
        conn.send(new C2S_PackVersionPacket(ver).toVanillaServerbound());
    }
}
