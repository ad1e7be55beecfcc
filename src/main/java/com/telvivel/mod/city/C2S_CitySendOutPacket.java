/*
 * Client-to-server payload that carries only a party place index, encoded as a single var-int
 * under the id city_send_out in the prime namespace.
 */
package com.telvivel.mod.city;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record C2S_CitySendOutPacket(int place) implements CustomPacketPayload {
   public static final CustomPacketPayload.Type<C2S_CitySendOutPacket> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("prime", "city_send_out"));
   /**
    * Encoding and decoding mirror each other with one var-int each way, so a negative place takes
    * five bytes on the wire.
    */
   public static final StreamCodec<FriendlyByteBuf, C2S_CitySendOutPacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> buf.writeVarInt(msg.place()), buf -> new C2S_CitySendOutPacket(buf.readVarInt()));

   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }
}
