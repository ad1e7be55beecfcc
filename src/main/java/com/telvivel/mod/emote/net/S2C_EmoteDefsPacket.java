/*
 * Carries one chunk of emote definition data from server to client. Each chunk is encoded as a
 * fixed four-byte hash, then varint index, count and rawLength, then the data bytes with a varint
 * length prefix.
 */
package com.telvivel.mod.emote.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: one chunk of the emote definitions data. */
public record S2C_EmoteDefsPacket(int hash, int index, int count, int rawLength, byte[] data)
        implements CustomPacketPayload {

    /** Payload cap guard. */
    public static final int MAX_CHUNK = 256 * 1024;
    /**
     * 32 chunks of MAX_CHUNK bytes (262,144 each) total 8,388,608 bytes, which equals MAX_RAW.
     */
    public static final int MAX_CHUNKS = 32;
    public static final int MAX_RAW = 8 * 1024 * 1024;

    public static final Type<S2C_EmoteDefsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "emote_defs"));

    public static final StreamCodec<FriendlyByteBuf, S2C_EmoteDefsPacket> STREAM_CODEC =
            StreamCodec.of(S2C_EmoteDefsPacket::write, S2C_EmoteDefsPacket::read);

    private static void write(FriendlyByteBuf buf, S2C_EmoteDefsPacket msg) {
        buf.writeInt(msg.hash);
        buf.writeVarInt(msg.index);
        buf.writeVarInt(msg.count);
        buf.writeVarInt(msg.rawLength);
        buf.writeByteArray(msg.data);
    }

    private static S2C_EmoteDefsPacket read(FriendlyByteBuf buf) {
        int hash = buf.readInt();
        int index = buf.readVarInt();
        int count = buf.readVarInt();
        int rawLength = buf.readVarInt();
        // Decoding rejects a data array longer than MAX_CHUNK; index, count and rawLength are
        // returned as read, with no range checks in this method.
        byte[] data = buf.readByteArray(MAX_CHUNK);
        return new S2C_EmoteDefsPacket(hash, index, count, rawLength, data);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
