/*
 * Sends one integer slot index from client to server under the pc_use_ability id.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: invoke the ability in the given loadout slot. */
public record C2S_UseAbilityPacket(int slot) implements CustomPacketPayload {

    public static final Type<C2S_UseAbilityPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_use_ability"));

    /**
     * The slot is encoded as a VarInt: slot 0 to 127 fits in one byte, and larger or negative
     * values take more bytes. The reader decodes it with readVarInt to match.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_UseAbilityPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeVarInt(msg.slot),
                    buf -> new C2S_UseAbilityPacket(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
