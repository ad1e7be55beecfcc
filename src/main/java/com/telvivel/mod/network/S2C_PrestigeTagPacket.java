/*
 * Carries an entity id, a prestige number and a short type string. The two integers go out as
 * VarInts, and the string uses a 32-character cap that both sides apply.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Prestige-tag broadcast — like StackSync, but for the prestige + secondary type. */
public record S2C_PrestigeTagPacket(int entityId, int prestige, String secondType) implements CustomPacketPayload {

    public static final Type<S2C_PrestigeTagPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_prestige_tag"));

    public static final StreamCodec<FriendlyByteBuf, S2C_PrestigeTagPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.entityId());
                        buf.writeVarInt(msg.prestige());
                        // A longer secondType is rejected during encoding, and the reader enforces
                        // the same limit of 32, so callers must keep this value within it.
                        buf.writeUtf(msg.secondType(), 32);
                    },
                    buf -> new S2C_PrestigeTagPacket(buf.readVarInt(), buf.readVarInt(), buf.readUtf(32))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
