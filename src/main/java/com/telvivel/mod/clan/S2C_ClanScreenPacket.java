/*
 * Encodes the full clan screen: header lines, buttons, guardian rows each holding an NBT compound,
 * detail lines, and gym rows that pair each guard compound with a lives string. write and read
 * share one field order. Strings use FriendlyByteBuf's default length cap, and count bounds every
 * list by the bytes still readable instead of by a fixed number. Any compound that reads back as
 * null becomes an empty CompoundTag, so consumers never see null there.
 */
package com.telvivel.mod.clan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_ClanScreenPacket(String page, int color, List<String> header, List<Button> buttons,
                                   List<Row> guardians, List<String> detail, List<GymRow> gyms, String footer)
        implements CustomPacketPayload {

    /**
     * guards and lives are parallel lists. write indexes lives by each guard's position, so lives
     * needs at least as many items as guards. With 2 guards and 3 lives, the third life is not
     * sent.
     */
    public record GymRow(String id, String name, String tier, List<CompoundTag> guards, List<String> lives) {}

    public record Button(String id, String label, String hint, boolean enabled) {}

    public record Row(int index, CompoundTag pokemon, String name, String line, boolean picked) {}

    public static final Type<S2C_ClanScreenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "clan_screen"));

    public static final StreamCodec<FriendlyByteBuf, S2C_ClanScreenPacket> STREAM_CODEC = StreamCodec.of(S2C_ClanScreenPacket::write, S2C_ClanScreenPacket::read);

    /**
     * The field order here is the contract with read. Each writeUtf without a cap uses the library
     * default maximum.
     */
    private static void write(FriendlyByteBuf buf, S2C_ClanScreenPacket msg) {
        buf.writeUtf(msg.page);
        buf.writeInt(msg.color);
        strings(buf, msg.header);
        buf.writeVarInt(msg.buttons.size());
        for (Button b : msg.buttons) {
            buf.writeUtf(b.id); buf.writeUtf(b.label); buf.writeUtf(b.hint); buf.writeBoolean(b.enabled);
        }
        // Each guardian row is its index as a varint, its compound, name, line, then the picked
        // flag.
        buf.writeVarInt(msg.guardians.size());
        for (Row r : msg.guardians) {
            buf.writeVarInt(r.index); buf.writeNbt(r.pokemon); buf.writeUtf(r.name); buf.writeUtf(r.line); buf.writeBoolean(r.picked);
        }
        strings(buf, msg.detail);
        buf.writeVarInt(msg.gyms.size());
        for (GymRow g : msg.gyms) {
            buf.writeUtf(g.id); buf.writeUtf(g.name); buf.writeUtf(g.tier);
            buf.writeVarInt(g.guards.size());
            // Guards and lives are interleaved per index, not sent as two separate lists, and read
            // rebuilds them the same way.
            for (int i = 0; i < g.guards.size(); i++) { buf.writeNbt(g.guards.get(i)); buf.writeUtf(g.lives.get(i)); }
        }
        buf.writeUtf(msg.footer);
    }

    /**
     * The counts are checked by count, but a count that passes can still run past the end of the
     * buffer later in decoding, and then the read throws.
     */
    private static S2C_ClanScreenPacket read(FriendlyByteBuf buf) {
        String page = buf.readUtf();
        int color = buf.readInt();
        List<String> header = strings(buf);
        int n = count(buf);
        List<Button> buttons = new ArrayList<>(n);
        for (int i = 0; i < n; i++) buttons.add(new Button(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readBoolean()));
        n = count(buf);
        List<Row> guardians = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The compound is read into a local so a null result can be swapped for an empty tag.
            // Left-to-right evaluation then reads name, line and picked in wire order.
            int index = buf.readVarInt(); CompoundTag nbt = buf.readNbt();
            guardians.add(new Row(index, nbt == null ? new CompoundTag() : nbt, buf.readUtf(), buf.readUtf(), buf.readBoolean()));
        }
        List<String> detail = strings(buf);
        n = count(buf);
        List<GymRow> gyms = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = buf.readUtf(); String name = buf.readUtf(); String tier = buf.readUtf();
            // The inner count is checked against the remaining bytes too. Both lists are sized k
            // and filled one item of each per step, mirroring write.
            int k = count(buf);
            List<CompoundTag> guards = new ArrayList<>(k); List<String> lives = new ArrayList<>(k);
            for (int j = 0; j < k; j++) { CompoundTag nbt = buf.readNbt(); guards.add(nbt == null ? new CompoundTag() : nbt); lives.add(buf.readUtf()); }
            gyms.add(new GymRow(id, name, tier, guards, lives));
        }
        // The footer is read last, after all gym rows.
        return new S2C_ClanScreenPacket(page, color, header, buttons, guardians, detail, gyms, buf.readUtf());
    }

    private static void strings(FriendlyByteBuf buf, List<String> lines) {
        buf.writeVarInt(lines.size());
        for (String line : lines) buf.writeUtf(line);
    }

    /**
     * Mirrors the writing overload: a checked count, then that many uncapped strings.
     */
    private static List<String> strings(FriendlyByteBuf buf) {
        int n = count(buf);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUtf());
        return out;
    }

    /** Every list element takes at least one byte, so a count beyond what is left in the frame is malformed. */
    private static int count(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // For example, with 10 readable bytes left, a count of 11 is rejected, while 10 passes
        // even if those items need more bytes than remain.
        if (n < 0 || n > buf.readableBytes()) throw new IllegalArgumentException("clan screen list of " + n);
        return n;
    }

    /**
     * TYPE keys this payload to the codec registered under it.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
