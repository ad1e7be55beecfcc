/*
 * Encodes a clan-screen page as a network payload: header lines, title, tabs, a column count,
 * entries, buttons and a footer. write and read walk the fields in one fixed order, and each
 * string carries a length cap that read must mirror exactly. Every list is sent as a varint count
 * followed by its items. On read, count checks each count against MOST before anything is
 * allocated.
 */
package com.telvivel.mod.clan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: a full clan-screen page. */
public record S2C_ClanPagePacket(String page, int color, List<String> header, String title, List<Tab> tabs,
                                 int columns, List<Entry> entries, List<Button> buttons, String footer)
        implements CustomPacketPayload {

    public record Tab(String action, String label, boolean selected) {}

    public record Entry(String action, String icon, String title, List<String> lines, String badge, int state) {}

    public record Button(String action, String label, String hint, boolean enabled, boolean danger) {}

    public static final int PLAIN = 0, GREYED = 1, ON = 2,
            OFF = 3, ARMED = 4;

    /** The clan menu's top-level page id. */
    public static final String HOME = "clan";

    /** A framing cap on every list, so a corrupt frame can't drive an unbounded allocation. */
    private static final int MOST = 512;

    public static final Type<S2C_ClanPagePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "clan_page"));

    /**
     * StreamCodec.of takes the encoder first, then the decoder.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_ClanPagePacket> STREAM_CODEC = StreamCodec.of(S2C_ClanPagePacket::write, S2C_ClanPagePacket::read);

    /**
     * writeUtf throws if a string is over its cap; for example, a 70-character tab label fails
     * against 64. List sizes aren't checked here, so a list of more than MOST items encodes but is
     * rejected when read.
     */
    private static void write(FriendlyByteBuf buf, S2C_ClanPagePacket msg) {
        buf.writeUtf(msg.page, 64);
        buf.writeInt(msg.color);
        strings(buf, msg.header);
        buf.writeUtf(msg.title, 256);
        buf.writeVarInt(msg.tabs.size());
        for (Tab tab : msg.tabs) { buf.writeUtf(tab.action, 64); buf.writeUtf(tab.label, 64); buf.writeBoolean(tab.selected); }
        buf.writeVarInt(msg.columns);
        buf.writeVarInt(msg.entries.size());
        // Entry lines go through strings, so each line shares the 256 cap used for header lines.
        for (Entry entry : msg.entries) { buf.writeUtf(entry.action, 64); buf.writeUtf(entry.icon, 96); buf.writeUtf(entry.title, 256); strings(buf, entry.lines); buf.writeUtf(entry.badge, 64); buf.writeVarInt(entry.state); }
        buf.writeVarInt(msg.buttons.size());
        for (Button button : msg.buttons) { buf.writeUtf(button.action, 64); buf.writeUtf(button.label, 64); buf.writeUtf(button.hint, 256); buf.writeBoolean(button.enabled); buf.writeBoolean(button.danger); }
        buf.writeUtf(msg.footer, 256);
    }

    /**
     * A count outside 0..MOST throws IllegalArgumentException from count, which aborts decoding of
     * the whole frame.
     */
    private static S2C_ClanPagePacket read(FriendlyByteBuf buf) {
        String page = buf.readUtf(64);
        int color = buf.readInt();
        List<String> header = strings(buf);
        String title = buf.readUtf(256);
        int n = count(buf);
        List<Tab> tabs = new ArrayList<>(n);
        // Java evaluates constructor arguments left to right, so the reads happen in the order
        // write emitted them: action, label, selected.
        for (int i = 0; i < n; i++) tabs.add(new Tab(buf.readUtf(64), buf.readUtf(64), buf.readBoolean()));
        int columns = buf.readVarInt();
        n = count(buf);
        List<Entry> entries = new ArrayList<>(n);
        // strings(buf) must sit between the title and the badge, matching where write put the
        // lines list.
        for (int i = 0; i < n; i++) entries.add(new Entry(buf.readUtf(64), buf.readUtf(96), buf.readUtf(256), strings(buf), buf.readUtf(64), buf.readVarInt()));
        n = count(buf);
        List<Button> buttons = new ArrayList<>(n);
        for (int i = 0; i < n; i++) buttons.add(new Button(buf.readUtf(64), buf.readUtf(64), buf.readUtf(256), buf.readBoolean(), buf.readBoolean()));
        // The footer is the last constructor argument, so it is read only after all the lists.
        return new S2C_ClanPagePacket(page, color, header, title, tabs, columns, entries, buttons, buf.readUtf(256));
    }

    /**
     * Writes the count, then each line capped at 256, which is the layout the reading overload
     * expects.
     */
    private static void strings(FriendlyByteBuf buf, List<String> lines) {
        buf.writeVarInt(lines.size());
        for (String line : lines) buf.writeUtf(line, 256);
    }

    private static List<String> strings(FriendlyByteBuf buf) {
        int n = count(buf);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUtf(256));
        return out;
    }

    /**
     * The count arrives as a varint. A value of 600 or a negative value throws, while 0 gives an
     * empty list.
     */
    private static int count(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > MOST) throw new IllegalArgumentException("clan page list of " + n);
        return n;
    }

    /**
     * TYPE is the id under which the listener registered this payload's codec and handler.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
