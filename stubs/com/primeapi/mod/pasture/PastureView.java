// Stand-in for PrimeAPI's pasture view: what the server tells a player about one stall (its
// title, theme, field, occupants and members) with its codec. PrimeAPI's client half hands each
// view it receives to OPENER, which the client mod sets at client setup.
package com.primeapi.mod.pasture;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.PokemonFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record PastureView(BlockPos pos, String title, String description, String blockOwnerName, int theme,
        PastureFieldShape field, boolean canManage, boolean canDeposit, long balance, List<Entry> entries,
        List<Member> members) {
    /** Where pasture views go on the client; does nothing until the client mod sets it. */
    public static Consumer<PastureView> OPENER = view -> {};

    /** A Pokemon out in the stall: its save tag, owner, sale price and note. */
    public record Entry(UUID pokemonId, CompoundTag pokemon, String ownerName, boolean mine, long price,
            boolean saleEnabled, String note) {
        /** Listed and priced. */
        public boolean forSale() { return saleEnabled && price > 0; }
    }

    /** A player who may add Pokemon; the owner is one of them. */
    public record Member(UUID id, String name, boolean owner) {}

    /** The stall's title, or its keeper's name when it has none. */
    public String displayTitle() {
        return title == null || title.isBlank() ? blockOwnerName + "'s Pasture" : title;
    }

    /** The entry's Pokemon, or null when its tag cannot be read. */
    public static Pokemon rebuild(Entry entry, HolderLookup.Provider registries) {
        try {
            return PokemonFactory.create(entry.pokemon(), registries);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static final StreamCodec<FriendlyByteBuf, PastureView> STREAM_CODEC = StreamCodec.of((out, v) -> {
        out.writeBlockPos(v.pos);
        out.writeUtf(v.title);
        out.writeUtf(v.description);
        out.writeUtf(v.blockOwnerName);
        out.writeVarInt(v.theme);
        out.writeVarInt(v.field.kind());
        out.writeVarInt(v.field.size());
        int[] points = v.field.points() == null ? new int[0] : v.field.points();
        out.writeVarInt(points.length);
        for (int p : points) out.writeInt(p);
        out.writeBoolean(v.canManage);
        out.writeBoolean(v.canDeposit);
        out.writeLong(v.balance);
        out.writeVarInt(v.entries.size());
        for (Entry e : v.entries) {
            out.writeUUID(e.pokemonId);
            out.writeNbt(e.pokemon);
            out.writeUtf(e.ownerName);
            out.writeBoolean(e.mine);
            out.writeLong(e.price);
            out.writeBoolean(e.saleEnabled);
            out.writeUtf(e.note);
        }
        out.writeVarInt(v.members.size());
        for (Member m : v.members) {
            out.writeUUID(m.id);
            out.writeUtf(m.name);
            out.writeBoolean(m.owner);
        }
    }, in -> {
        BlockPos pos = in.readBlockPos();
        String title = in.readUtf(), description = in.readUtf(), owner = in.readUtf();
        int theme = in.readVarInt(), kind = in.readVarInt(), size = in.readVarInt();
        int[] points = new int[in.readVarInt()];
        for (int i = 0; i < points.length; i++) points[i] = in.readInt();
        boolean canManage = in.readBoolean(), canDeposit = in.readBoolean();
        long balance = in.readLong();
        List<Entry> entries = new ArrayList<>();
        for (int i = in.readVarInt(); i > 0; i--) {
            entries.add(new Entry(in.readUUID(), in.readNbt(), in.readUtf(), in.readBoolean(), in.readLong(),
                    in.readBoolean(), in.readUtf()));
        }
        List<Member> members = new ArrayList<>();
        for (int i = in.readVarInt(); i > 0; i--) members.add(new Member(in.readUUID(), in.readUtf(), in.readBoolean()));
        return new PastureView(pos, title, description, owner, theme, new PastureFieldShape(kind, size, points),
                canManage, canDeposit, balance, entries, members);
    });
}
