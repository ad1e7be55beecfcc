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
 * Server → client payload: the player's current Guardian party. Each entry
 * carries the stored Pokemon UUID and a Pokemon {@link CompoundTag save}.
 *
 * <p>{@code ids} and {@code pokemon} are parallel lists; {@code note} is a
 * short server message shown for a few seconds.
 */
public record S2C_GuardianPartyPacket(List<UUID> ids, List<CompoundTag> pokemon, String note)
        implements CustomPacketPayload {

    public static final Type<S2C_GuardianPartyPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "guardian_party"));

    public static final StreamCodec<FriendlyByteBuf, S2C_GuardianPartyPacket> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> {
            // Writes the count, then UUID and save pairs interleaved. Every id needs a save at the
            // same position, because pokemon is read by the ids index.
            buf.writeVarInt(msg.ids.size());
            for (int i = 0; i < msg.ids.size(); i++) {
                buf.writeUUID(msg.ids.get(i));
                buf.writeNbt(msg.pokemon.get(i));
            }
            // The note comes after all the entries, so the reader takes it last.
            buf.writeUtf(msg.note);
        },
        buf -> {
            int count = buf.readVarInt();
            List<UUID> ids = new ArrayList<>(count);
            List<CompoundTag> pokemon = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ids.add(buf.readUUID());
                CompoundTag nbt = buf.readNbt();
                // A missing save becomes an empty tag, so the two lists keep the same length and
                // stay aligned.
                pokemon.add(nbt == null ? new CompoundTag() : nbt);
            }
            return new S2C_GuardianPartyPacket(ids, pokemon, buf.readUtf());
        });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
