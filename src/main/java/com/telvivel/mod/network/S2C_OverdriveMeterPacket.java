package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The server pushes the Overdrive meter to the client.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code meter} — current charge.</li>
 *   <li>{@code state} — the meter's state.</li>
 *   <li>{@code lockSeconds} — seconds until the lock lifts.</li>
 * </ul>
 *
 * <p>Three numbers.
 */
public record S2C_OverdriveMeterPacket(float meter, int state, int lockSeconds) implements CustomPacketPayload {

    /**
     * Its channel id is prime:s2c_overdrive_meter, and the client must register the same id.
     */
    public static final CustomPacketPayload.Type<S2C_OverdriveMeterPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "s2c_overdrive_meter"));

    public static final StreamCodec<FriendlyByteBuf, S2C_OverdriveMeterPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeFloat(msg.meter());
                        // State and lockSeconds are varints: one byte for 0..127 and five for
                        // negatives. The reader's arguments take them in this order.
                        buf.writeVarInt(msg.state());
                        buf.writeVarInt(msg.lockSeconds());
                    },
                    buf -> new S2C_OverdriveMeterPacket(buf.readFloat(), buf.readVarInt(), buf.readVarInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
