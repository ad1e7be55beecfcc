/*
 * The hand-written codec encodes an entity id, an animation id string and any number of target
 * ids, and its writer and reader visit the fields in the same order. The target array goes out as
 * a VarInt count followed by one VarInt per id.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → Client broadcast. Tells clients to start the ability
 * animation {@code animationId} on the entity with {@code entityId},
 * together with the ids of the targeted entities.
 */
public record S2C_PnAbilityAnimPacket(int entityId, String animationId, int[] targetIds) implements CustomPacketPayload {

    public static final Type<S2C_PnAbilityAnimPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pn_ability_anim"));

    public static final StreamCodec<FriendlyByteBuf, S2C_PnAbilityAnimPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.entityId());
                        buf.writeUtf(msg.animationId());
                        // The count prefix tells the reader how many ids follow; for targets {5,
                        // 7}, the bytes after the string are the VarInts 2, 5 and 7.
                        buf.writeVarInt(msg.targetIds().length);
                        for (int id : msg.targetIds()) buf.writeVarInt(id);
                    },
                    buf -> {
                        int entityId = buf.readVarInt();
                        String animationId = buf.readUtf();
                        int count = buf.readVarInt();
                        // An empty target list arrives as a zero count and decodes to a
                        // zero-length array.
                        int[] targets = new int[count];
                        for (int i = 0; i < count; i++) targets[i] = buf.readVarInt();
                        return new S2C_PnAbilityAnimPacket(entityId, animationId, targets);
                    }
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
