/*
 * Carries one panel's view, meaning its id, the centre x and z, a span and an optional holder
 * UUID, and converts it to and from a FriendlyByteBuf. The holder is sent as a presence flag
 * followed by the UUID only when one is present.
 */
package com.telvivel.mod.city.atlas;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Where an atlas panel's view is centred, how wide it spans, and who holds it, if anyone.
 */
public record S2C_AtlasViewPacket(
        String id,
        double x,
        double z,
        double span,
        Optional<UUID> holder) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_AtlasViewPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "atlas_view"));
    public static final StreamCodec<FriendlyByteBuf, S2C_AtlasViewPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf));

    private static void write(FriendlyByteBuf buf, S2C_AtlasViewPacket msg) {
        // The same 32-character limit as panel ids in the atlas setup packet; read uses the same
        // limit.
        buf.writeUtf(msg.id(), 32);
        buf.writeDouble(msg.x());
        buf.writeDouble(msg.z());
        buf.writeDouble(msg.span());
        // The flag lets read know whether a UUID follows: an empty holder adds one byte, and a
        // present one adds one byte plus sixteen for the UUID's two longs.
        buf.writeBoolean(msg.holder().isPresent());
        msg.holder().ifPresent(buf::writeUUID);
    }

    private static S2C_AtlasViewPacket read(FriendlyByteBuf buf) {
        // Arguments are read left to right in write's order, and the UUID is read only after the
        // flag says one was written.
        return new S2C_AtlasViewPacket(
                buf.readUtf(32),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readBoolean() ? Optional.of(buf.readUUID()) : Optional.empty());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
