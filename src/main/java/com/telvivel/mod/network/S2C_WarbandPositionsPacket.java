package com.telvivel.mod.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: warband mate positions.
 *
 * <p>Each entry carries a mate's position and dimension, plus their pet's
 * position when they have one.
 */
public record S2C_WarbandPositionsPacket(List<Mate> mates) implements CustomPacketPayload {

    /** Maximum number of entries accepted on the wire. */
    private static final int WIRE_LIMIT = 64;

    /** Wire cap for the dimension key string. */
    private static final int DIMENSION_LIMIT = 256;

    /**
     * This type uses the "primecombat" namespace, unlike the "prime" ids of the other packets
     * here, so it registers under a different channel id.
     */
    public static final Type<S2C_WarbandPositionsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("primecombat", "warband_positions"));

    public static final StreamCodec<FriendlyByteBuf, S2C_WarbandPositionsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // The writer sends any size; lists over WIRE_LIMIT, which is 64, are rejected only
                // when the client decodes them.
                buf.writeVarInt(msg.mates().size());
                for (Mate m : msg.mates()) {
                    buf.writeUUID(m.id());
                    buf.writeDouble(m.x());
                    buf.writeDouble(m.y());
                    buf.writeDouble(m.z());
                    // A dimension key over DIMENSION_LIMIT fails encoding on the server; the read
                    // side uses the same limit.
                    buf.writeUtf(m.dimension(), DIMENSION_LIMIT);
                    buf.writeBoolean(m.hasPet());
                    if (m.hasPet()) {
                        buf.writeDouble(m.petX());
                        buf.writeDouble(m.petY());
                        buf.writeDouble(m.petZ());
                    }
                }
            },
            buf -> {
                // The count is checked before allocating, so a forged large count cannot force a
                // large ArrayList.
                int n = buf.readVarInt();
                if (n < 0 || n > WIRE_LIMIT) {
                    throw new io.netty.handler.codec.DecoderException(
                            "warband positions out of range: " + n);
                }
                List<Mate> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    UUID id = buf.readUUID();
                    double x = buf.readDouble();
                    double y = buf.readDouble();
                    double z = buf.readDouble();
                    String dimension = buf.readUtf(DIMENSION_LIMIT);
                    boolean hasPet = buf.readBoolean();
                    // Pet coordinates default to 0 when there is no pet, so a pet at 0,0,0 cannot
                    // be told apart without hasPet.
                    double px = 0, py = 0, pz = 0;
                    // Pet doubles are present on the wire only when the flag is set, mirroring the
                    // writer's branch.
                    if (hasPet) {
                        px = buf.readDouble();
                        py = buf.readDouble();
                        pz = buf.readDouble();
                    }
                    out.add(new Mate(id, x, y, z, dimension, hasPet, px, py, pz));
                }
                // Each entry costs at least 16 bytes of UUID, 24 bytes of position, the dimension
                // string, and 1 flag byte; with a pet it costs 24 more bytes.
                return new S2C_WarbandPositionsPacket(List.copyOf(out));
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * @param id          mate uuid
     * @param x,y,z       player position in world coords
     * @param dimension   dimension key string
     * @param hasPet      true when a pet position is included
     * @param petX,petY,petZ  pet position; only valid when
     *                        {@code hasPet} is true
     */
    public record Mate(UUID id, double x, double y, double z, String dimension,
                       boolean hasPet, double petX, double petY, double petZ) {}
}
