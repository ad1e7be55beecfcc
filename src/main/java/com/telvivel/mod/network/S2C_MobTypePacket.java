/*
 * Associates an entity's network id with a type id string and a level for the client, written as
 * varint, string, varint and read back in that order.
 */
package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Tells the client what registry type id a particular entity has, together with its
 * {@code level}.
 */
public record S2C_MobTypePacket(int entityId, String typeId, int level) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_MobTypePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pc_mob_type"));

    public static final StreamCodec<FriendlyByteBuf, S2C_MobTypePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeVarInt(msg.entityId);
                        // typeId has no explicit length, so on both ends it is bounded by the
                        // default string limit of writeUtf and readUtf.
                        buf.writeUtf(msg.typeId);
                        buf.writeVarInt(msg.level);
                    },
                    buf -> new S2C_MobTypePacket(buf.readVarInt(), buf.readUtf(), buf.readVarInt())
            );

    /** Sets level to 0. */
    public S2C_MobTypePacket(int entityId, String typeId) {
        // This constructor delegates to the canonical one, so the codec needs no knowledge of it;
        // the level 0 is encoded as a one-byte varint like any other value.
        this(entityId, typeId, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
