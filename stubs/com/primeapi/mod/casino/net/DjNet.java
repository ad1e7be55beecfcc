// Stand-in for PrimeAPI's DJ messages: the booth's library, and track files sent in chunks.
package com.primeapi.mod.casino.net;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class DjNet {
    private DjNet() {}

    /** One track of a booth's library; a radio station has no length (seconds 0). */
    public record Track(String id, String title, String feel, int seconds) {
        static void write(FriendlyByteBuf out, Track t) {
            out.writeUtf(t.id);
            out.writeUtf(t.title);
            out.writeUtf(t.feel);
            out.writeVarInt(t.seconds);
        }

        static Track read(FriendlyByteBuf in) {
            return new Track(in.readUtf(), in.readUtf(), in.readUtf(), in.readVarInt());
        }
    }

    /** The library of the booth at core, sent when a player opens it. */
    public record Library(BlockPos core, List<Track> tracks) implements CustomPacketPayload {
        public static final Type<Library> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("primeapi", "dj_library"));
        public static final StreamCodec<FriendlyByteBuf, Library> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeBlockPos(m.core);
            Wire.list(out, m.tracks, Track::write);
        }, in -> new Library(in.readBlockPos(), Wire.list(in, Track::read)));

        @Override
        public Type<Library> type() { return TYPE; }
    }

    /** Asks for a track's file: kind 0 is the audio, 1 its beat data. */
    public record Need(String id, int kind) implements CustomPacketPayload {
        public static final Type<Need> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("primeapi", "dj_need"));
        public static final StreamCodec<FriendlyByteBuf, Need> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeUtf(m.id);
            out.writeVarInt(m.kind);
        }, in -> new Need(in.readUtf(), in.readVarInt()));

        @Override
        public Type<Need> type() { return TYPE; }
    }

    /** A piece of a track's file: its bytes at offset, of a file of total bytes. */
    public record Chunk(String id, int kind, int offset, int total, byte[] data) implements CustomPacketPayload {
        public static final Type<Chunk> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("primeapi", "dj_chunk"));
        public static final StreamCodec<FriendlyByteBuf, Chunk> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeUtf(m.id);
            out.writeVarInt(m.kind);
            out.writeVarInt(m.offset);
            out.writeVarInt(m.total);
            out.writeByteArray(m.data);
        }, in -> new Chunk(in.readUtf(), in.readVarInt(), in.readVarInt(), in.readVarInt(), in.readByteArray()));

        @Override
        public Type<Chunk> type() { return TYPE; }
    }
}
