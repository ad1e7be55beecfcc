/*
 * Defines the two ragdoll payloads with their wire encodings, registers them on the client, and
 * relays falls in both directions. Stumbled carries a heading, two lean angles, a velocity and a
 * flag for caught feet; Fell wraps one Stumbled with an entity id and a world position. Incoming
 * Fell packets are deferred to the client's main work queue and passed to Ragdolls.start
 * unchanged, except for the local player's own. Outgoing Stumbled packets leave through went,
 * which first checks that the server has the channel.
 */
package com.telvivel.mod.casino;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The client half of the ragdoll packets. When our own player falls, {@code prime:stumbled} goes
 * to the server; when another player falls, {@code prime:fell} arrives and {@link Ragdolls} starts
 * the same simulation here from the same inputs.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class Stumbles {
    private Stumbles() {}

    public record Stumbled(float yaw, float leanAhead, float leanLeft,
                           float vx, float vy, float vz, boolean feetCaught) implements CustomPacketPayload {
        public static final Type<Stumbled> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "stumbled"));
        /**
         * Writes six floats then the boolean, 25 bytes in all; the reader must consume them in
         * exactly this order, since the fields are not tagged.
         */
        public static final StreamCodec<FriendlyByteBuf, Stumbled> CODEC =
                StreamCodec.of((buf, p) -> {
                            buf.writeFloat(p.yaw);
                            buf.writeFloat(p.leanAhead);
                            buf.writeFloat(p.leanLeft);
                            buf.writeFloat(p.vx);
                            buf.writeFloat(p.vy);
                            buf.writeFloat(p.vz);
                            buf.writeBoolean(p.feetCaught);
                        },
                        buf -> new Stumbled(
                                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Fell(int entity, double x, double y, double z, Stumbled how)
            implements CustomPacketPayload {
        public static final Type<Fell> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "fell"));
        /**
         * The id goes out as a VarInt, so small entity ids take fewer bytes; the nested Stumbled
         * is encoded last and must be decoded last.
         */
        public static final StreamCodec<FriendlyByteBuf, Fell> CODEC =
                StreamCodec.of((buf, p) -> {
                            buf.writeVarInt(p.entity);
                            buf.writeDouble(p.x);
                            buf.writeDouble(p.y);
                            buf.writeDouble(p.z);
                            Stumbled.CODEC.encode(buf, p.how);
                        },
                        buf -> new Fell(
                                buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                                Stumbled.CODEC.decode(buf)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional payloads let the connection proceed when the other side lacks this channel,
        // which is why went checks hasChannel before sending.
        PayloadRegistrar registrar = event.registrar("prime").optional();
        // This side only sends Stumbled, so its handler here does nothing.
        registrar.playToServer(Stumbled.TYPE, Stumbled.CODEC, (payload, ctx) -> {});
        // The ragdoll is started from enqueued work rather than directly inside the packet
        // handler.
        registrar.playToClient(Fell.TYPE, Fell.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            // Our own player's fall is already simulated locally; don't start a second one.
            Minecraft mc = Minecraft.getInstance();
            // With no local player yet, nothing is skipped and every fall is simulated.
            if (mc.player != null && payload.entity() == mc.player.getId()) return;
            Stumbled how = payload.how();
            Ragdolls.start(payload.entity(), payload.x(), payload.y(), payload.z(),
                    how.yaw(), how.leanAhead(), how.leanLeft(),
                    how.vx(), how.vy(), how.vz(), how.feetCaught());
        }));
    }

    /** Our own player went down: tell the server, if it listens on this channel. */
    static void went(Stumbled how) {
        Minecraft mc = Minecraft.getInstance();
        // Returns quietly when not connected or when the server never registered the channel, so a
        // fall on such a server simply isn't shared.
        if (mc.getConnection() == null || !mc.getConnection().hasChannel(Stumbled.TYPE)) return;
        PacketDistributor.sendToServer(how);
    }
}
