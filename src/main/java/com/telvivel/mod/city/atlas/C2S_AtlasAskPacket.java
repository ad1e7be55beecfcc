/*
 * A client-to-server payload that names one map tile by a level and two indices and carries one
 * long value besides. Its stream codec is built from the private write and read pair below, and
 * the type ties the payload to its channel name.
 */
package com.telvivel.mod.city.atlas;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Asks the server for one map tile at a level. */
public record C2S_AtlasAskPacket(int level, int i, int j, long have) implements CustomPacketPayload {
    public static final Type<C2S_AtlasAskPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "atlas_ask"));

    public static final StreamCodec<FriendlyByteBuf, C2S_AtlasAskPacket> STREAM_CODEC =
            StreamCodec.of(C2S_AtlasAskPacket::write, C2S_AtlasAskPacket::read);

    private static void write(FriendlyByteBuf buf, C2S_AtlasAskPacket msg) {
        buf.writeVarInt(msg.level);
        buf.writeInt(msg.i);
        buf.writeInt(msg.j);
        buf.writeLong(msg.have);
    }

    /**
     * Read must take the fields in the exact order write puts them: a varint level, two fixed
     * four-byte ints, then the eight-byte long. Changing either side alone shifts every later
     * field.
     */
    private static C2S_AtlasAskPacket read(FriendlyByteBuf buf) {
        return new C2S_AtlasAskPacket(buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
