/*
 * Carries one page of the Guardian PC from server to client as a custom payload identified by
 * TYPE. STREAM_CODEC writes the page header, then the selection's save and rarity, then an entry
 * count followed by that many entries. The reader reads the same fields back in the same order and
 * rebuilds the record.
 */
package com.telvivel.mod.guardian;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: one page of the Guardian PC. Each entry carries the box
 * index, stored UUID, a Pokemon {@link CompoundTag save} and the rarity name;
 * the selection's save and rarity are sent separately.
 */
public record S2C_GuardianPCPacket(int total, int box, int boxes, String sort, int selected,
                                   CompoundTag selectedNbt, String selectedRarity,
                                   List<Entry> entries) implements CustomPacketPayload {

    public static final Type<S2C_GuardianPCPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "guardian_pc"));

    /**
     * The writer and the reader must keep the same field order and types, because adding or moving
     * a field on one side only would shift every later read.
     */
    public static final StreamCodec<FriendlyByteBuf, S2C_GuardianPCPacket> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> {
            buf.writeVarInt(msg.total);
            buf.writeVarInt(msg.box);
            buf.writeVarInt(msg.boxes);
            buf.writeUtf(msg.sort);
            buf.writeVarInt(msg.selected);
            buf.writeNbt(msg.selectedNbt);
            buf.writeUtf(msg.selectedRarity);
            buf.writeVarInt(msg.entries.size());
            for (Entry e : msg.entries) {
                buf.writeVarInt(e.index());
                buf.writeUUID(e.id());
                buf.writeNbt(e.nbt());
                buf.writeUtf(e.rarity());
            }
        },
        buf -> {
            int total = buf.readVarInt();
            int box = buf.readVarInt();
            int boxes = buf.readVarInt();
            String sort = buf.readUtf();
            int selected = buf.readVarInt();
            CompoundTag selectedNbt = buf.readNbt();
            String selectedRarity = buf.readUtf();
            // The count prefix tells the reader how many entries follow; a count of 3 means three
            // index, UUID, NBT and rarity groups are read.
            int count = buf.readVarInt();
            List<Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(new Entry(buf.readVarInt(), buf.readUUID(),
                        buf.readNbt(), buf.readUtf()));
            }
            // A null selection save is read back as an empty CompoundTag, so selectedNbt is never
            // null after decoding.
            return new S2C_GuardianPCPacket(total, box, boxes, sort, selected,
                selectedNbt == null ? new CompoundTag() : selectedNbt, selectedRarity, entries);
        });

    public record Entry(int index, UUID id, CompoundTag nbt, String rarity) {}

    /**
     * Returns TYPE, which ties this payload to the prime:guardian_pc id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
