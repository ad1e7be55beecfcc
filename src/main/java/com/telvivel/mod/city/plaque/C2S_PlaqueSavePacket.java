/*
 * Encodes a plaque edit for the server as the id, the words, width, height, look and remove flag,
 * and decodes them in the same order.
 */
package com.telvivel.mod.city.plaque;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The caretaker's edit of a plaque, sent to the server; {@code remove} takes the plaque down. */
public record C2S_PlaqueSavePacket(UUID id, String words, float wide, float tall, String look, boolean remove)
        implements CustomPacketPayload {
    public static final Type<C2S_PlaqueSavePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "plaque_save"));

    public static final StreamCodec<FriendlyByteBuf, C2S_PlaqueSavePacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf));

    private static void write(FriendlyByteBuf buf, C2S_PlaqueSavePacket msg) {
        buf.writeUUID(msg.id());
        // writeUtf and readUtf refuse strings longer than their limits, 2048 characters for the
        // words and 16 for the look; the screen caps its words at 800.
        buf.writeUtf(msg.words(), 2048);
        buf.writeFloat(msg.wide());
        buf.writeFloat(msg.tall());
        buf.writeUtf(msg.look(), 16);
        buf.writeBoolean(msg.remove());
    }

    private static C2S_PlaqueSavePacket read(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, matching the write order field for field.
        return new C2S_PlaqueSavePacket(buf.readUUID(), buf.readUtf(2048), buf.readFloat(), buf.readFloat(),
                buf.readUtf(16), buf.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
