/*
 * Sends an action string and an argument string from client to server. Each field has its own
 * length cap, applied identically when writing and reading.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: a trainer action with its argument. */
public record C2S_TrainerActionPacket(String action, String argument) implements CustomPacketPayload {

    public static final Type<C2S_TrainerActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_trainer_action"));

    /**
     * The action may have at most 32 characters and the argument at most 64. A longer value fails
     * at encode time, and the reader checks the same caps in the same field order.
     */
    public static final StreamCodec<FriendlyByteBuf, C2S_TrainerActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeUtf(msg.action, 32);
                        buf.writeUtf(msg.argument, 64);
                    },
                    buf -> new C2S_TrainerActionPacket(buf.readUtf(32), buf.readUtf(64)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
