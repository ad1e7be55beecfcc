/*
 * Client-to-server payload that describes one edit to the shown city party. It carries an action
 * code, the party place it targets, two integer operands and an item id string. These go on the
 * wire as four var-ints followed by a UTF string capped at 256 characters, and the decoder reads
 * them back in the same order.
 */
package com.telvivel.mod.city;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_CityPartyEditPacket(int action, int place, int first, int second, String item) implements CustomPacketPayload {
   /**
    * Action codes for the action field. For SWAP, first is the other place; SWAP_MOVES uses first
    * and second as move indices; FORGET_MOVE uses first; HELD uses the item string.
    */
   public static final int SWAP = 0;
   public static final int HELD = 1;
   public static final int SWAP_MOVES = 2;
   public static final int FORGET_MOVE = 3;
   public static final CustomPacketPayload.Type<C2S_CityPartyEditPacket> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("prime", "city_party_edit"));
   public static final StreamCodec<FriendlyByteBuf, C2S_CityPartyEditPacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> {
      buf.writeVarInt(msg.action());
      buf.writeVarInt(msg.place());
      buf.writeVarInt(msg.first());
      buf.writeVarInt(msg.second());
      // The write order here is the wire format, so it must match the read order in the decoder
      // below field for field.
      buf.writeUtf(msg.item(), 256);
   }, buf -> new C2S_CityPartyEditPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(256)));

   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }
}
