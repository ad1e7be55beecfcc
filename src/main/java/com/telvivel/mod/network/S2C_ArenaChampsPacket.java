/*
 * Sends the client a list of champion player UUIDs as a VarInt count followed by each UUID through
 * UUIDUtil.STREAM_CODEC, and rebuilds the list in the same order.
 */
package com.telvivel.mod.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record S2C_ArenaChampsPacket(List<UUID> champs) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_ArenaChampsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "arena_champs"));

    public static final StreamCodec<FriendlyByteBuf, S2C_ArenaChampsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The count prefix lets the decoder know when to stop; three champions go
                        // out as a VarInt 3 then three 16-byte UUIDs, 49 bytes in all.
                        buf.writeVarInt(msg.champs().size());
                        for (UUID id : msg.champs()) {
                            UUIDUtil.STREAM_CODEC.encode(buf, id);
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        // The list is presized to the received count and filled in wire order.
                        List<UUID> list = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            list.add(UUIDUtil.STREAM_CODEC.decode(buf));
                        }
                        return new S2C_ArenaChampsPacket(list);
                    });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
