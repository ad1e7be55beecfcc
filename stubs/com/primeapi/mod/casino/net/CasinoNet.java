// Stand-in for PrimeAPI's casino messages: each with its type and codec. What the server does
// with them (acting, seating, searching) is a game's server and is not rebuilt.
package com.primeapi.mod.casino.net;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class CasinoNet {
    private CasinoNet() {}

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> named(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("primeapi", path));
    }

    /** A seated player's move at a station: the verb and its two arguments, by game. */
    public record Act(BlockPos core, int verb, long a, long b) implements CustomPacketPayload {
        public static final Type<Act> TYPE = named("casino_act");
        public static final StreamCodec<FriendlyByteBuf, Act> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeBlockPos(m.core);
            out.writeVarInt(m.verb);
            out.writeLong(m.a);
            out.writeLong(m.b);
        }, in -> new Act(in.readBlockPos(), in.readVarInt(), in.readLong(), in.readLong()));

        @Override
        public Type<Act> type() { return TYPE; }
    }

    /** Asks to stand up from the seat. */
    public record Leave() implements CustomPacketPayload {
        public static final Type<Leave> TYPE = named("casino_leave");
        public static final StreamCodec<FriendlyByteBuf, Leave> STREAM_CODEC = StreamCodec.unit(new Leave());

        @Override
        public Type<Leave> type() { return TYPE; }
    }

    /** Searches the guest list of the rope at core. */
    public record GuestSearch(BlockPos core, String query) implements CustomPacketPayload {
        public static final Type<GuestSearch> TYPE = named("casino_guest_search");
        public static final StreamCodec<FriendlyByteBuf, GuestSearch> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeBlockPos(m.core);
            out.writeUtf(m.query);
        }, in -> new GuestSearch(in.readBlockPos(), in.readUtf()));

        @Override
        public Type<GuestSearch> type() { return TYPE; }
    }

    /** A station's state, in the layout of its game's state. */
    public record View(BlockPos core, byte[] state) implements CustomPacketPayload {
        public static final Type<View> TYPE = named("casino_view");
        public static final StreamCodec<FriendlyByteBuf, View> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeBlockPos(m.core);
            out.writeByteArray(m.state);
        }, in -> new View(in.readBlockPos(), in.readByteArray()));

        @Override
        public Type<View> type() { return TYPE; }
    }

    /** The player sits at a station's seat; the camera looks from behind it at x, y, z. */
    public record Seated(BlockPos core, int seat, double x, double y, double z, float yaw, float pitch, float fov)
            implements CustomPacketPayload {
        public static final Type<Seated> TYPE = named("casino_seated");
        public static final StreamCodec<FriendlyByteBuf, Seated> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeBlockPos(m.core);
            out.writeVarInt(m.seat);
            out.writeDouble(m.x);
            out.writeDouble(m.y);
            out.writeDouble(m.z);
            out.writeFloat(m.yaw);
            out.writeFloat(m.pitch);
            out.writeFloat(m.fov);
        }, in -> new Seated(in.readBlockPos(), in.readVarInt(), in.readDouble(), in.readDouble(), in.readDouble(),
                in.readFloat(), in.readFloat(), in.readFloat()));

        @Override
        public Type<Seated> type() { return TYPE; }
    }

    /** How drunk an entity is: the meter, the ticks it lies down and the drink effects (bits). */
    public record Tipsy(int entity, int meter, int down, int effects) implements CustomPacketPayload {
        public static final Type<Tipsy> TYPE = named("casino_tipsy");
        public static final StreamCodec<FriendlyByteBuf, Tipsy> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeVarInt(m.entity);
            out.writeVarInt(m.meter);
            out.writeVarInt(m.down);
            out.writeVarInt(m.effects);
        }, in -> new Tipsy(in.readVarInt(), in.readVarInt(), in.readVarInt(), in.readVarInt()));

        @Override
        public Type<Tipsy> type() { return TYPE; }
    }

    /** A VIP rope's guest list: its words, the current guest and the search results. */
    public record GuestList(BlockPos core, List<String> words, boolean open, String query, Found guest, List<Found> found)
            implements CustomPacketPayload {
        public static final Type<GuestList> TYPE = named("casino_guest_list");
        public static final StreamCodec<FriendlyByteBuf, GuestList> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeBlockPos(m.core);
            Wire.list(out, m.words, FriendlyByteBuf::writeUtf);
            out.writeBoolean(m.open);
            out.writeUtf(m.query);
            Found.write(out, m.guest);
            Wire.list(out, m.found, Found::write);
        }, in -> new GuestList(in.readBlockPos(), Wire.list(in, FriendlyByteBuf::readUtf), in.readBoolean(), in.readUtf(),
                Found.read(in), Wire.list(in, Found::read)));

        @Override
        public Type<GuestList> type() { return TYPE; }

        /** A player found: id (a UUID, or empty for none), name, whether online, and skin texture. */
        public record Found(String id, String name, boolean online, String skin, String signature) {
            static void write(FriendlyByteBuf out, Found f) {
                out.writeUtf(f.id);
                out.writeUtf(f.name);
                out.writeBoolean(f.online);
                out.writeUtf(f.skin);
                out.writeUtf(f.signature);
            }

            static Found read(FriendlyByteBuf in) {
                return new Found(in.readUtf(), in.readUtf(), in.readBoolean(), in.readUtf(), in.readUtf());
            }
        }
    }
}
