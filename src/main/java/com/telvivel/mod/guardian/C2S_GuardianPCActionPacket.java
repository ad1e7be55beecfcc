/*
 * Defines the client-to-server message for a storage PC action. It carries an action code, a box
 * number, a slot index and a Pokémon UUID, encoded as three varints followed by the UUID and
 * decoded in the same order.
 */
package com.telvivel.mod.guardian;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client→server storage-PC actions. */
public record C2S_GuardianPCActionPacket(int action, int box, int index, UUID id)
        implements CustomPacketPayload {

    /**
     * The action field carries one of these values.
     */
    public static final int OPEN_BOX = 0;
    public static final int SELECT = 1;
    public static final int DELETE = 2;
    public static final int SORT_NEXT = 3;
    public static final int SORT_PREVIOUS = 4;

    /**
     * Registered under prime:guardian_pc_action; both sides must use this id for the payload to be
     * recognised.
     */
    public static final Type<C2S_GuardianPCActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("prime", "guardian_pc_action"));

    public static final StreamCodec<FriendlyByteBuf, C2S_GuardianPCActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The field order here must match the reader below (action, box, index,
                        // then the UUID), or every field after the mismatch decodes wrongly.
                        buf.writeVarInt(msg.action());
                        buf.writeVarInt(msg.box());
                        buf.writeVarInt(msg.index());
                        buf.writeUUID(msg.id());
                    },
                    buf -> new C2S_GuardianPCActionPacket(
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
