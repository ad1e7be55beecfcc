/*
 * Carries an integer slot and an ability id string from client to server. STREAM_CODEC writes the
 * slot as a VarInt, then the string, and reads them back in that order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: assign an ability to a slot. */
public record C2S_SetLoadoutPacket(int slot, String abilityId) implements CustomPacketPayload {

    public static final Type<C2S_SetLoadoutPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_set_loadout"));

    /**
     * VarInt keeps small slot numbers compact: slot 3 takes one byte, and values above 127 need
     * two or more. The string uses writeUtf's default cap of 32767 characters on both ends.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_SetLoadoutPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.slot);
                        buf.writeUtf(msg.abilityId);
                    },
                    buf -> new C2S_SetLoadoutPacket(
                            buf.readVarInt(),
                            buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
