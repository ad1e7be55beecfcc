/*
 * Sends an entity id and one string of serialized stack data, as a VarInt and then a string.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Stack-tag broadcast: the serialized stack list for the entity. */
public record S2C_StackSyncPacket(int entityId, String stacks) implements CustomPacketPayload {

    public static final Type<S2C_StackSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_stack_sync"));

    public static final StreamCodec<FriendlyByteBuf, S2C_StackSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.entityId());
                        // The stacks string uses the default writeUtf limit of 32767 characters,
                        // unlike the larger explicit cap in the JSON packets, and the no-argument
                        // readUtf applies the same default.
                        buf.writeUtf(msg.stacks());
                    },
                    buf -> new S2C_StackSyncPacket(buf.readVarInt(), buf.readUtf())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
