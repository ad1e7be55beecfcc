/*
 * Server-to-client payload that carries the city party as Pokemon NBT compounds: a var-int count
 * followed by that many NBT tags. The decoder sizes the list from the count and drops any tag that
 * reads as null, so the decoded list can be shorter than the count.
 */
package com.telvivel.mod.city;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_CityPartyPacket(List<CompoundTag> party) implements CustomPacketPayload {
   public static final CustomPacketPayload.Type<S2C_CityPartyPacket> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("prime", "city_party"));
   public static final StreamCodec<FriendlyByteBuf, S2C_CityPartyPacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> {
      buf.writeVarInt(msg.party().size());

      for (CompoundTag pokemon : msg.party()) {
         buf.writeNbt(pokemon);
      }
   }, buf -> {
      // The count comes straight from the buffer and is used as the initial list capacity before
      // any tag is read.
      int count = buf.readVarInt();
      List<CompoundTag> party = new ArrayList<>(count);

      for (int i = 0; i < count; i++) {
         CompoundTag pokemon = buf.readNbt();
         if (pokemon != null) {
            party.add(pokemon);
         }
      }

      return new S2C_CityPartyPacket(party);
   });

   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }
}
