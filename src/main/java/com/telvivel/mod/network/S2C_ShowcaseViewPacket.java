/*
 * Carries a whole showcase screen in one payload: texts, labelled rows, stat bars, move names,
 * display details of one Pokemon and its save tag. The codec hands off to write and read, which
 * walk the fields in the same order. Each list is sent as a VarInt count followed by its entries,
 * and the reader sizes its ArrayLists from that count. Any field added to the record must go in at
 * the same position in both methods.
 */
package com.telvivel.mod.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: pre-rendered showcase data. Fields are flat strings/numbers;
 * the trailing {@code pokemon} NBT is the Pokemon save tag (an empty tag when
 * none was sent).
 */
public record S2C_ShowcaseViewPacket(
        String title,
        List<Row> rows,
        String statsHeader,
        List<StatBar> stats,
        int baseMax,
        int ivMax,
        int evMax,
        String ivTotal,
        String evTotal,
        String movesHeader,
        List<String> moves,
        String footer,
        String closeLabel,
        String species,
        int dex,
        String form,
        String palette,
        String gender,
        boolean shiny,
        boolean egg,
        boolean anomalyAura,
        int auraHidden,
        CompoundTag pokemon
) implements CustomPacketPayload {

    public static final Type<S2C_ShowcaseViewPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "showcase_view"));

    /**
     * One label and value pair, sent as two strings.
     */
    public record Row(String label, String value) {}
    /**
     * A stat line with two display strings and three numbers, sent in that order as two strings
     * and then three VarInts.
     */
    public record StatBar(String label, String value, int base, int iv, int ev) {}

    public static final StreamCodec<FriendlyByteBuf, S2C_ShowcaseViewPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> write(buf, msg),
                    buf -> read(buf)
            );

    /**
     * The order here defines the wire format, and read takes the fields in exactly this sequence.
     * Reordering a line on one side only makes every later field decode as the wrong type or
     * value.
     */
    private static void write(FriendlyByteBuf buf, S2C_ShowcaseViewPacket msg) {
        buf.writeUtf(msg.title());
        // For three rows, the bytes are the VarInt 3 followed by six strings, label then value for
        // each row.
        buf.writeVarInt(msg.rows().size());
        for (Row row : msg.rows()) {
            buf.writeUtf(row.label());
            buf.writeUtf(row.value());
        }
        buf.writeUtf(msg.statsHeader());
        buf.writeVarInt(msg.stats().size());
        for (StatBar stat : msg.stats()) {
            buf.writeUtf(stat.label());
            buf.writeUtf(stat.value());
            buf.writeVarInt(stat.base());
            buf.writeVarInt(stat.iv());
            buf.writeVarInt(stat.ev());
        }
        // These three maxima are sent once, after the stat list, not once per bar.
        buf.writeVarInt(msg.baseMax());
        buf.writeVarInt(msg.ivMax());
        buf.writeVarInt(msg.evMax());
        buf.writeUtf(msg.ivTotal());
        buf.writeUtf(msg.evTotal());
        buf.writeUtf(msg.movesHeader());
        buf.writeVarInt(msg.moves().size());
        for (String move : msg.moves()) buf.writeUtf(move);
        buf.writeUtf(msg.footer());
        buf.writeUtf(msg.closeLabel());
        buf.writeUtf(msg.species());
        buf.writeVarInt(msg.dex());
        buf.writeUtf(msg.form());
        buf.writeUtf(msg.palette());
        buf.writeUtf(msg.gender());
        buf.writeBoolean(msg.shiny());
        buf.writeBoolean(msg.egg());
        buf.writeBoolean(msg.anomalyAura());
        buf.writeVarInt(msg.auraHidden());
        buf.writeNbt(msg.pokemon());
    }

    /**
     * Reads each field into a local in write's order, then builds the record, since the record
     * constructor needs all the values at once.
     */
    private static S2C_ShowcaseViewPacket read(FriendlyByteBuf buf) {
        String title = buf.readUtf();
        int rowCount = buf.readVarInt();
        List<Row> rows = new ArrayList<>(rowCount);
        // Within one call the label is read before the value, because arguments are evaluated left
        // to right, which matches write.
        for (int i = 0; i < rowCount; i++) rows.add(new Row(buf.readUtf(), buf.readUtf()));
        String statsHeader = buf.readUtf();
        int statCount = buf.readVarInt();
        List<StatBar> stats = new ArrayList<>(statCount);
        for (int i = 0; i < statCount; i++) {
            // The three VarInts land in base, iv and ev, in that order.
            stats.add(new StatBar(buf.readUtf(), buf.readUtf(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        int baseMax = buf.readVarInt();
        int ivMax = buf.readVarInt();
        int evMax = buf.readVarInt();
        String ivTotal = buf.readUtf();
        String evTotal = buf.readUtf();
        String movesHeader = buf.readUtf();
        int moveCount = buf.readVarInt();
        List<String> moves = new ArrayList<>(moveCount);
        for (int i = 0; i < moveCount; i++) moves.add(buf.readUtf());
        String footer = buf.readUtf();
        String closeLabel = buf.readUtf();
        String species = buf.readUtf();
        int dex = buf.readVarInt();
        String form = buf.readUtf();
        String palette = buf.readUtf();
        String gender = buf.readUtf();
        boolean shiny = buf.readBoolean();
        boolean egg = buf.readBoolean();
        boolean anomalyAura = buf.readBoolean();
        int auraHidden = buf.readVarInt();
        // readNbt may give null here; the constructor call below puts a new CompoundTag in its
        // place, so code that uses a decoded packet need not null-check pokemon.
        CompoundTag pokemon = buf.readNbt();
        return new S2C_ShowcaseViewPacket(title, rows, statsHeader, stats, baseMax, ivMax,
                evMax, ivTotal, evTotal, movesHeader, moves, footer, closeLabel, species,
                dex, form, palette, gender, shiny, egg, anomalyAura, auraHidden,
                pokemon == null ? new CompoundTag() : pokemon);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
