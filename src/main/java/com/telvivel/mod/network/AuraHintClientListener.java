/*
 * Mirrors the player's equipped aura from the server into client state, on the main client thread.
 * When equipped is true, the aura id and level go into static fields of TelviVelEvents and under
 * the EquippedAura key in the local player's persistent data. Otherwise the fields reset to "none"
 * and 0 and the key is removed.
 */
package com.telvivel.mod.network;

import com.telvivel.mod.TelviVelEvents;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Applies {@link S2C_AuraHintPacket} payloads to {@link TelviVelEvents}'
 * statics.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AuraHintClientListener {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("prime");
        // This payload is not marked optional, so a peer that has not registered it is treated as
        // incompatible.
        r.playToClient(
                S2C_AuraHintPacket.TYPE,
                S2C_AuraHintPacket.STREAM_CODEC,
                AuraHintClientListener::handle);
    }

    public static void handle(S2C_AuraHintPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (msg.equipped()) {
                TelviVelEvents.equippedAura = msg.auraId();
                TelviVelEvents.auraLevel = msg.level();
                // The local player can be null, so the persistent-data write is skipped in that
                // case while the static fields above are still updated.
                if (Minecraft.getInstance().player != null)
                    Minecraft.getInstance().player.getPersistentData().putString("EquippedAura", msg.auraId());
            } else {
                TelviVelEvents.equippedAura = "none";
                TelviVelEvents.auraLevel = 0;
                if (Minecraft.getInstance().player != null)
                    Minecraft.getInstance().player.getPersistentData().remove("EquippedAura");
            }
        });
    }
}
