// Stand-in for PrimeAPI's photo booth messages and the booth's state.
package com.primeapi.mod.casino.net;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class PhotoNet {
    private PhotoNet() {}

    /** Asks for the picture of a strip by its id. */
    public record Ask(String id) implements CustomPacketPayload {
        public static final Type<Ask> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("primeapi", "photo_ask"));
        public static final StreamCodec<FriendlyByteBuf, Ask> STREAM_CODEC = StreamCodec.of((out, m) -> out.writeUtf(m.id),
                in -> new Ask(in.readUtf()));

        @Override
        public Type<Ask> type() { return TYPE; }
    }

    /** A strip's picture as PNG bytes; empty when the server has no such strip. */
    public record Picture(String id, byte[] png) implements CustomPacketPayload {
        public static final Type<Picture> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("primeapi", "photo_picture"));
        public static final StreamCodec<FriendlyByteBuf, Picture> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeUtf(m.id);
            out.writeByteArray(m.png);
        }, in -> new Picture(in.readUtf(), in.readByteArray()));

        @Override
        public Type<Picture> type() { return TYPE; }
    }

    /** One piece of a finished strip sent from the booth at core. */
    public record Upload(BlockPos core, int piece, int pieces, byte[] data) implements CustomPacketPayload {
        public static final Type<Upload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("primeapi", "photo_upload"));
        public static final StreamCodec<FriendlyByteBuf, Upload> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeBlockPos(m.core);
            out.writeVarInt(m.piece);
            out.writeVarInt(m.pieces);
            out.writeByteArray(m.data);
        }, in -> new Upload(in.readBlockPos(), in.readVarInt(), in.readVarInt(), in.readByteArray()));

        @Override
        public Type<Upload> type() { return TYPE; }
    }

    /** A booth's state: who is being photographed and the game time the shoot began, or -1. */
    public record State(UUID subject, long startedAt) {
        public static State read(FriendlyByteBuf in) {
            return new State(in.readBoolean() ? in.readUUID() : null, in.readLong());
        }

        public void write(FriendlyByteBuf out) {
            out.writeBoolean(subject != null);
            if (subject != null) out.writeUUID(subject);
            out.writeLong(startedAt);
        }
    }
}
