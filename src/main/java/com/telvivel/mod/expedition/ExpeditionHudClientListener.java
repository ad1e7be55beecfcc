/*
 * Receives the server's expedition team payload on the client, rebuilds the Pokémon from NBT and
 * stores them in ExpeditionHudState, which serves as an override of the party. The payload handler
 * is registered on the prime channel during payload registration. registerLifecycle has to be
 * handed an event bus; it then clears the stored team on log-in, log-out and player clone, so no
 * team carries over a connection change.
 */
package com.telvivel.mod.expedition;

import com.mojang.logging.LogUtils;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ExpeditionHudClientListener {

    private static final Logger LOGGER = LogUtils.getLogger();

    private ExpeditionHudClientListener() {}

    public static void registerLifecycle(IEventBus bus) {
        bus.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> ExpeditionHudState.clear());
        bus.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ExpeditionHudState.clear());
        bus.addListener((ClientPlayerNetworkEvent.Clone e) -> ExpeditionHudState.clear());
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets the connection go ahead when the other side has not registered this
        // payload, instead of refusing it.
        PayloadRegistrar registrar = event.registrar("prime").optional();
        registrar.playToClient(
            ExpeditionHudPayload.TYPE,
            ExpeditionHudPayload.STREAM_CODEC,
            ExpeditionHudClientListener::handle
        );
        LOGGER.info("[TelviVel] Expedition HUD sync receiver registered (optional, S2C).");
    }

    public static void handle(ExpeditionHudPayload msg, IPayloadContext ctx) {
        // The body runs queued on the client main thread, so reading mc.level and writing the HUD
        // state happen there rather than on the network thread.
        ctx.enqueueWork(() -> {
            CompoundTag tag = msg.data();
            // A missing tag or an Active flag of false is the signal to drop the override.
            if (tag == null || !tag.getBoolean("Active")) {
                ExpeditionHudState.clear();
                LOGGER.info("[TelviVel] Expedition HUD cleared (real party restored).");
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            RegistryAccess access = mc.level != null ? mc.level.registryAccess() : null;
            // Decoding needs registry access from the loaded level; without one the override is
            // cleared rather than left stale.
            if (access == null) {
                ExpeditionHudState.clear();
                return;
            }
            List<Pokemon> team = new ArrayList<>();
            // Count bounds the loop, and absent keys and entries that throw are skipped; Count 3
            // with Slot1 missing therefore yields at most two Pokémon, in slot order.
            int count = tag.getInt("Count");
            for (int i = 0; i < count; i++) {
                if (!tag.contains("Slot" + i)) continue;
                try {
                    CompoundTag slot = tag.getCompound("Slot" + i);
                    Pokemon p = PokemonFactory.create(slot, access);
                    if (p != null) team.add(p);
                } catch (Exception ignored) {
                    // Malformed entry — skip it.
                }
            }
            // An empty result is stored as null, which set treats as no team, so the override is
            // cleared.
            ExpeditionHudState.set(team.isEmpty() ? null : team.toArray(new Pokemon[0]));
            LOGGER.info("[TelviVel] Expedition HUD override set ({} mon).", team.size());
        });
    }
}
