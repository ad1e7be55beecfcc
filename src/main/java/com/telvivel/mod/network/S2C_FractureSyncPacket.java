/*
 * Packs one fracture's id, event code, type, position, crack height, radius, three varint counters
 * and a list of block positions into a fixed-order record for clients. write and read must walk
 * the fields in exactly the same sequence. The point list is the only variable-length part, and
 * both sides cap it at MAX_POINTS.
 */
package com.telvivel.mod.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** One fracture's state, pushed to clients. The packet leads with an {@code event}
 *  (one of the constants below) and ends with up to {@link #MAX_POINTS} block positions. */
public record S2C_FractureSyncPacket(int fractureId, int event, int typeId,
                                     double x, double groundY, double z, float crackY,
                                     float radius, int age, int openTicks, int nextWaveIn,
                                     List<BlockPos> points)
        implements CustomPacketPayload {

    /**
     * Event codes go over the wire as a single byte, so any new code must stay within -128..127 to
     * be read back unchanged.
     */
    public static final int STATE = 0;
    public static final int WAVE = 1;
    public static final int SEAL = 2;
    public static final int REMOVE = 3;
    public static final int RECALL = 4;

    /** Most points written; a packet claiming more is rejected on read. */
    public static final int MAX_POINTS = 64;

    public static final CustomPacketPayload.Type<S2C_FractureSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "pn_fracture_sync"));

    public static final StreamCodec<FriendlyByteBuf, S2C_FractureSyncPacket> STREAM_CODEC =
            StreamCodec.of(S2C_FractureSyncPacket::write, S2C_FractureSyncPacket::read);

    private static void write(FriendlyByteBuf buf, S2C_FractureSyncPacket msg) {
        buf.writeVarInt(msg.fractureId());
        buf.writeByte(msg.event());
        buf.writeVarInt(msg.typeId());
        buf.writeDouble(msg.x());
        buf.writeDouble(msg.groundY());
        buf.writeDouble(msg.z());
        buf.writeFloat(msg.crackY());
        buf.writeFloat(msg.radius());
        buf.writeVarInt(msg.age());
        buf.writeVarInt(msg.openTicks());
        buf.writeVarInt(msg.nextWaveIn());

        // A null list is sent as zero points, and a longer list is cut to its first MAX_POINTS
        // entries, so the writer never exceeds the reader's limit; for example, 70 points are sent
        // with count 64.
        var pts = msg.points() == null ? List.<BlockPos>of() : msg.points();
        int count = Math.min(pts.size(), MAX_POINTS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) buf.writeBlockPos(pts.get(i));
    }

    private static S2C_FractureSyncPacket read(FriendlyByteBuf buf) {
        int fractureId = buf.readVarInt();
        int event = buf.readByte();
        int typeId = buf.readVarInt();
        double x = buf.readDouble();
        double groundY = buf.readDouble();
        double z = buf.readDouble();
        float crackY = buf.readFloat();
        float radius = buf.readFloat();
        int age = buf.readVarInt();
        int openTicks = buf.readVarInt();
        int nextWaveIn = buf.readVarInt();

        int count = buf.readVarInt();
        // A count outside 0..MAX_POINTS is rejected before the ArrayList is sized, so a corrupt
        // varint cannot force a large allocation.
        if (count < 0 || count > MAX_POINTS) {
            throw new DecoderException(
                    "Fracture packet carries " + count + " points; the limit is " + MAX_POINTS);
        }
        List<BlockPos> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) points.add(buf.readBlockPos());

        // List.copyOf gives the record an unmodifiable list, so code that receives the packet
        // cannot change the decoded points.
        return new S2C_FractureSyncPacket(fractureId, event, typeId, x, groundY, z, crackY, radius,
                age, openTicks, nextWaveIn, List.copyOf(points));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
