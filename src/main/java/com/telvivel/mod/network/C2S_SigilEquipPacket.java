/*
 * Carries an integer slot and a sigil id string from client to server under the pc_sigil_equip id.
 * The slot is written first and the string second, and the reader follows that order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: assign a sigil to a slot. */
public record C2S_SigilEquipPacket(int slot, String sigilId) implements CustomPacketPayload {

    public static final Type<C2S_SigilEquipPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_sigil_equip"));

    /**
     * The slot is a VarInt, so slots 0 to 127 cost one byte each. The sigil id uses writeUtf's
     * default 32767-character cap, and readUtf applies the same cap on the reading side.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_SigilEquipPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.slot);
                        buf.writeUtf(msg.sigilId);
                    },
                    buf -> new C2S_SigilEquipPacket(
                            buf.readVarInt(),
                            buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
