// Stand-in for PrimeAPI's stance message: the player takes (or lets go of) a stance at a game.
package com.primeapi.mod.casino.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class StanceNet {
    private StanceNet() {}

    /**
     * The stance at the game at core: the facing and how far it may turn, and the camera that
     * watches from outside.
     */
    public record Stance(BlockPos core, String game, boolean on, float yaw, float pitch, float yawRange, float pitchRange,
            double camX, double camY, double camZ, float camYaw, float camPitch, float fov) implements CustomPacketPayload {
        public static final Type<Stance> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("primeapi", "stance"));
        public static final StreamCodec<FriendlyByteBuf, Stance> STREAM_CODEC = StreamCodec.of((out, m) -> {
            out.writeBlockPos(m.core);
            out.writeUtf(m.game);
            out.writeBoolean(m.on);
            out.writeFloat(m.yaw);
            out.writeFloat(m.pitch);
            out.writeFloat(m.yawRange);
            out.writeFloat(m.pitchRange);
            out.writeDouble(m.camX);
            out.writeDouble(m.camY);
            out.writeDouble(m.camZ);
            out.writeFloat(m.camYaw);
            out.writeFloat(m.camPitch);
            out.writeFloat(m.fov);
        }, in -> new Stance(in.readBlockPos(), in.readUtf(), in.readBoolean(), in.readFloat(), in.readFloat(), in.readFloat(),
                in.readFloat(), in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat(), in.readFloat()));

        @Override
        public Type<Stance> type() { return TYPE; }
    }
}
