/*
 * Registers the three city payloads on the optional prime channel for the client side. The two
 * server-bound types get no-op handlers. Incoming S2C_CityPartyPacket data is turned back into
 * Pokemon on the client thread and stored through CityPartyState.set.
 */
package com.telvivel.mod.city;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class CityPartyClientListener {
   private CityPartyClientListener() {
   }

   @SubscribeEvent
   public static void register(RegisterPayloadHandlersEvent event) {
      // Marking each payload optional lets the connection go ahead when the server lacks it, and
      // CityInventory.send then finds no channel.
      event.registrar("prime")
         .optional()
         .playToClient(S2C_CityPartyPacket.TYPE, S2C_CityPartyPacket.STREAM_CODEC, CityPartyClientListener::handle);
      event.registrar("prime").optional().playToServer(C2S_CitySendOutPacket.TYPE, C2S_CitySendOutPacket.STREAM_CODEC, (msg, ctx) -> {});
      event.registrar("prime").optional().playToServer(C2S_CityPartyEditPacket.TYPE, C2S_CityPartyEditPacket.STREAM_CODEC, (msg, ctx) -> {});
   }

   private static void handle(S2C_CityPartyPacket msg, IPayloadContext ctx) {
      // The work is queued onto the client thread because it reads mc.level and replaces state
      // that screens read.
      ctx.enqueueWork(() -> {
         Minecraft mc = Minecraft.getInstance();
         RegistryAccess access = mc.level != null ? mc.level.registryAccess() : null;
         List<Pokemon> party = new ArrayList<>();
         // With no level there is no registry access, so the list stays empty and set clears the
         // shown party.
         if (access != null) {
            for (CompoundTag tag : msg.party()) {
               // A tag that throws or yields null is skipped. The result can then be shorter than
               // the packet, and later entries move down to lower places.
               try {
                  Pokemon pokemon = PokemonFactory.create(tag, access);
                  if (pokemon != null) {
                     party.add(pokemon);
                  }
               } catch (Exception e) {
               }
            }
         }

         CityPartyState.set(party.toArray(new Pokemon[0]));
      });
   }
}
