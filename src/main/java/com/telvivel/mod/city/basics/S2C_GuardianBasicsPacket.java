/*
 * Carries one Guardian Basics step, meaning the step number, the total, the task line and a
 * notice, and converts it to and from a FriendlyByteBuf. Both strings have length limits, and
 * write and read use the same ones.
 */
package com.telvivel.mod.city.basics;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** One Guardian Basics step for the HUD. */
public record S2C_GuardianBasicsPacket(
        int step,
        int of,
        String line,
        /** A notice to show in big letters, {@code ""} for none. */
        String notice) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2C_GuardianBasicsPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "guardian_basics"));
    public static final StreamCodec<FriendlyByteBuf, S2C_GuardianBasicsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf));

    private static void write(FriendlyByteBuf buf, S2C_GuardianBasicsPacket msg) {
        buf.writeVarInt(msg.step());
        buf.writeVarInt(msg.of());
        // Writing fails on a line over 256 characters or a notice over 4096, and read enforces the
        // same limits.
        buf.writeUtf(msg.line(), 256);
        buf.writeUtf(msg.notice(), 4096);
    }

    private static S2C_GuardianBasicsPacket read(FriendlyByteBuf buf) {
        // Arguments are read left to right, matching write: step, of, line, then notice.
        return new S2C_GuardianBasicsPacket(buf.readVarInt(), buf.readVarInt(), buf.readUtf(256), buf.readUtf(4096));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
