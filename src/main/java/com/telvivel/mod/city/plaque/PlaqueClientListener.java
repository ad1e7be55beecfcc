/*
 * Registers both plaque payloads on the client: an arriving edit packet opens a PlaqueScreen, and
 * the save payload is registered as serverbound so that screen can send it.
 */
package com.telvivel.mod.city.plaque;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Both ends of the edit: the screen arriving, and the caretaker's writing going back. */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class PlaqueClientListener {
    private PlaqueClientListener() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("prime").optional();
        // setScreen runs through enqueueWork so the screen opens on the client thread rather than
        // the network thread.
        registrar.playToClient(S2C_PlaqueEditPacket.TYPE, S2C_PlaqueEditPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> Minecraft.getInstance().setScreen(new PlaqueScreen(msg))));
        registrar.playToServer(C2S_PlaqueSavePacket.TYPE, C2S_PlaqueSavePacket.STREAM_CODEC, (msg, ctx) -> {});
    }
}
