package com.telvivel.mod.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The server pushes the Bond meter to the client.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code meter} — current charge.</li>
 *   <li>{@code ready} — whether the meter is ready.</li>
 * </ul>
 *
 * <p>One float + one boolean.
 */
public record S2C_BondMeterPacket(float meter, boolean ready) implements CustomPacketPayload {

    /**
     * Its channel id is prime:s2c_bond_meter, and the client must register the same id.
     */
    public static final CustomPacketPayload.Type<S2C_BondMeterPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "s2c_bond_meter"));

    public static final StreamCodec<FriendlyByteBuf, S2C_BondMeterPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        // The write order is the wire layout: four bytes of float, then one byte
                        // of boolean. The reader below relies on Java's left-to-right argument
                        // evaluation to read them in this same order.
                        buf.writeFloat(msg.meter());
                        buf.writeBoolean(msg.ready());
                    },
                    buf -> new S2C_BondMeterPacket(buf.readFloat(), buf.readBoolean())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
