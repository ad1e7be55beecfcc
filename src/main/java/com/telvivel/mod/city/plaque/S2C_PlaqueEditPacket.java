/*
 * Carries a plaque's id, words, width, height and look from the server to open the edit screen;
 * its wire layout matches the save packet without the remove flag, and read takes the fields in
 * write order.
 */
package com.telvivel.mod.city.plaque;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Opens the caretaker's screen on a plaque, carrying its current words, size
 * and look.
 */
public record S2C_PlaqueEditPacket(UUID id, String words, float wide, float tall, String look)
        implements CustomPacketPayload {
    public static final Type<S2C_PlaqueEditPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "plaque_edit"));

    public static final StreamCodec<FriendlyByteBuf, S2C_PlaqueEditPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf));

    private static void write(FriendlyByteBuf buf, S2C_PlaqueEditPacket msg) {
        buf.writeUUID(msg.id());
        // The same 2048 and 16 character limits as the save packet apply to the words and the
        // look.
        buf.writeUtf(msg.words(), 2048);
        buf.writeFloat(msg.wide());
        buf.writeFloat(msg.tall());
        buf.writeUtf(msg.look(), 16);
    }

    private static S2C_PlaqueEditPacket read(FriendlyByteBuf buf) {
        return new S2C_PlaqueEditPacket(buf.readUUID(), buf.readUtf(2048), buf.readFloat(), buf.readFloat(),
                buf.readUtf(16));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
