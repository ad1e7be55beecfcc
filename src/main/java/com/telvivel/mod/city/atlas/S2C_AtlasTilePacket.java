/*
 * Carries one tile's pixel bytes with its level, its grid coordinates i and j and a version, and
 * converts it to and from a FriendlyByteBuf. The pixel array is length-prefixed when written, and
 * on read any array longer than MOST bytes is refused.
 */
package com.telvivel.mod.city.atlas;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * One atlas tile's pixel data, addressed by level and tile coordinates {@code i} and {@code j}.
 */
public record S2C_AtlasTilePacket(
        int level,
        int i,
        int j,
        long version,
        byte[] pixels) implements CustomPacketPayload {

    /** Largest pixel array accepted when reading. */
    public static final int MOST = 1024 * 1024;

    public static final CustomPacketPayload.Type<S2C_AtlasTilePacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "atlas_tile"));
    public static final StreamCodec<FriendlyByteBuf, S2C_AtlasTilePacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf));

    private static void write(FriendlyByteBuf buf, S2C_AtlasTilePacket msg) {
        buf.writeVarInt(msg.level());
        // i and j are fixed four-byte ints, so negative tile coordinates cost no extra bytes.
        buf.writeInt(msg.i());
        buf.writeInt(msg.j());
        buf.writeLong(msg.version());
        // writeByteArray puts the array length before the bytes, which is what lets read know
        // where the pixels end.
        buf.writeByteArray(msg.pixels());
    }

    private static S2C_AtlasTilePacket read(FriendlyByteBuf buf) {
        // Arguments are read left to right in write's order; MOST is 1024 * 1024 = 1,048,576
        // bytes, and a longer length prefix makes readByteArray throw instead of allocating the
        // array.
        return new S2C_AtlasTilePacket(
                buf.readVarInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readLong(),
                buf.readByteArray(MOST));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
