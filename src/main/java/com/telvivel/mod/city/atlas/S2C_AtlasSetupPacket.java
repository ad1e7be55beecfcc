/*
 * Carries the frame of one atlas, meaning a version, a size and the column and row counts, plus a
 * list of placed panels and a list of text marks, and converts it to and from a FriendlyByteBuf
 * through STREAM_CODEC. write and read must walk the fields in the same order: the four header
 * values, then a count-prefixed run of panels, then a count-prefixed run of marks. read gathers
 * each list in an ArrayList and hands unmodifiable copies to the record.
 */
package com.telvivel.mod.city.atlas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The frame for one world's atlas: its size, tile grid, and the panels and marks placed on it.
 *
 * <p>Tiles ride {@link S2C_AtlasTilePacket} separately.
 */
public record S2C_AtlasSetupPacket(
        long version,
        int size,
        int cols,
        int rows,
        List<Panel> panels,
        List<Mark> marks) implements CustomPacketPayload {

    /**
     * facing, wide and tall travel as VarInts, which stay short for small non-negative values; a
     * negative value still encodes but takes the full five bytes.
     */
    public record Panel(String id, int kind, BlockPos pos, int facing, int wide, int tall) {}

    /**
     * x and z go out as fixed four-byte ints rather than VarInts, so negative coordinates cost no
     * more than positive ones.
     */
    public record Mark(int kind, String text, int x, int z) {}

    /**
     * The payload ID that type() reports; any registration of this payload has to use this same
     * ID.
     */
    public static final CustomPacketPayload.Type<S2C_AtlasSetupPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "atlas_setup"));
    public static final StreamCodec<FriendlyByteBuf, S2C_AtlasSetupPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf));

    private static void write(FriendlyByteBuf buf, S2C_AtlasSetupPacket msg) {
        buf.writeLong(msg.version());
        buf.writeVarInt(msg.size());
        buf.writeVarInt(msg.cols());
        buf.writeVarInt(msg.rows());
        // The count goes first so read knows how many panel entries follow; an empty list writes
        // just a zero.
        buf.writeVarInt(msg.panels().size());
        for (Panel panel : msg.panels()) {
            // writeUtf rejects an id longer than 32 characters, and read applies the same limit,
            // so panel ids must stay within 32.
            buf.writeUtf(panel.id(), 32);
            buf.writeVarInt(panel.kind());
            buf.writeBlockPos(panel.pos());
            buf.writeVarInt(panel.facing());
            buf.writeVarInt(panel.wide());
            buf.writeVarInt(panel.tall());
        }
        buf.writeVarInt(msg.marks().size());
        for (Mark mark : msg.marks()) {
            buf.writeVarInt(mark.kind());
            // Mark text is held to 48 characters on both write and read.
            buf.writeUtf(mark.text(), 48);
            buf.writeInt(mark.x());
            buf.writeInt(mark.z());
        }
    }

    private static S2C_AtlasSetupPacket read(FriendlyByteBuf buf) {
        long version = buf.readLong();
        int size = buf.readVarInt();
        int cols = buf.readVarInt();
        int rows = buf.readVarInt();
        List<Panel> panels = new ArrayList<>();
        int panelCount = buf.readVarInt();
        for (int i = 0; i < panelCount; i++) {
            // Java evaluates constructor arguments left to right, so these reads consume id, kind,
            // pos, facing, wide and tall in exactly the order write produced them.
            panels.add(new Panel(
                    buf.readUtf(32), buf.readVarInt(), buf.readBlockPos(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        List<Mark> marks = new ArrayList<>();
        int markCount = buf.readVarInt();
        for (int i = 0; i < markCount; i++) {
            marks.add(new Mark(buf.readVarInt(), buf.readUtf(48), buf.readInt(), buf.readInt()));
        }
        // List.copyOf makes the decoded lists unmodifiable, so code that receives the packet
        // cannot add to or remove from them.
        return new S2C_AtlasSetupPacket(version, size, cols, rows, List.copyOf(panels), List.copyOf(marks));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
