/*
 * Carries an animation id for one entity plus any number of target entity ids; the codec writes
 * the entity id, the animation string, a target count, then each target as a VarInt, and reads
 * them back in that same order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: play anim {@code animationId} on entity {@code entityId},
 * with an optional list of target entity ids.
 */
public record S2C_AbilityAnimPacket(int entityId, String animationId, int[] targetIds)
        implements CustomPacketPayload {

    public S2C_AbilityAnimPacket(int entityId, String animationId) {
        // Callers without targets get the shared zero-length EMPTY array, so encoding writes a
        // count of 0 and no ids.
        this(entityId, animationId, EMPTY);
    }

    private static final int[] EMPTY = new int[0];

    public static final CustomPacketPayload.Type<S2C_AbilityAnimPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("prime", "pc_ability_anim"));

    public static final StreamCodec<FriendlyByteBuf, S2C_AbilityAnimPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeVarInt(m.entityId());
                        buf.writeUtf(m.animationId());
                        // The count prefix tells the decoder how many ids follow; targets {5, 9}
                        // go out as VarInts 2, 5, 9.
                        buf.writeVarInt(m.targetIds().length);
                        for (int id : m.targetIds()) {
                            buf.writeVarInt(id);
                        }
                    },
                    buf -> {
                        int entityId = buf.readVarInt();
                        String anim = buf.readUtf();
                        int n = buf.readVarInt();
                        // The array is sized from the received count before the loop fills it.
                        int[] targets = new int[n];
                        for (int i = 0; i < n; i++) {
                            targets[i] = buf.readVarInt();
                        }
                        return new S2C_AbilityAnimPacket(entityId, anim, targets);
                    });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
