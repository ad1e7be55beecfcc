/*
 * Carries a level ID and a list of eye placements, each a position, a facing, four float measures
 * and a box, and converts them to and from a FriendlyByteBuf. write caps the list at MOST entries
 * and sends that capped count, so the count read back matches the entries that follow.
 */
package com.telvivel.mod.city.eyes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Every eye watching one player, in one level. */
public record S2C_HollowEyesPacket(
        ResourceLocation level,
        List<Gaze> eyes) implements CustomPacketPayload {

    /** At most this many eyes are written; the rest are dropped. */
    public static final int MOST = 16;

    public record Gaze(
            Vec3 at,
            Direction facing,
            float apart,
            float wide,
            float tall,
            float nose,
            AABB hall) {}

    public static final CustomPacketPayload.Type<S2C_HollowEyesPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("prime", "hollow_eyes"));
    public static final StreamCodec<FriendlyByteBuf, S2C_HollowEyesPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf));

    private static void write(FriendlyByteBuf buf, S2C_HollowEyesPacket msg) {
        buf.writeResourceLocation(msg.level());
        // Twenty eyes give a count of 16 and the last four are never sent; three eyes give 3.
        int count = Math.min(msg.eyes().size(), MOST);
        buf.writeVarInt(count);
        // Each eye takes 3 doubles, one enum, 4 floats and 6 doubles: 24 + 1 + 16 + 48 = 89 bytes,
        // the enum being a single VarInt byte for Direction's six values.
        for (Gaze eye : msg.eyes().subList(0, count)) {
            buf.writeDouble(eye.at().x);
            buf.writeDouble(eye.at().y);
            buf.writeDouble(eye.at().z);
            // writeEnum sends the constant's ordinal, so both sides must have the same Direction
            // order for readEnum to map it back.
            buf.writeEnum(eye.facing());
            buf.writeFloat(eye.apart());
            buf.writeFloat(eye.wide());
            buf.writeFloat(eye.tall());
            buf.writeFloat(eye.nose());
            AABB hall = eye.hall();
            // The box goes out as its minimum corner and then its maximum corner.
            buf.writeDouble(hall.minX);
            buf.writeDouble(hall.minY);
            buf.writeDouble(hall.minZ);
            buf.writeDouble(hall.maxX);
            buf.writeDouble(hall.maxY);
            buf.writeDouble(hall.maxZ);
        }
    }

    private static S2C_HollowEyesPacket read(FriendlyByteBuf buf) {
        ResourceLocation level = buf.readResourceLocation();
        // read takes exactly as many entries as this count gives.
        int count = buf.readVarInt();
        List<Gaze> eyes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so x, y and z come back in the order they
            // were written.
            Vec3 at = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            Direction facing = buf.readEnum(Direction.class);
            float apart = buf.readFloat();
            float wide = buf.readFloat();
            float tall = buf.readFloat();
            float nose = buf.readFloat();
            // The six doubles fill the AABB constructor as minX, minY, minZ, maxX, maxY, maxZ, the
            // same order write used.
            AABB hall = new AABB(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble());
            eyes.add(new Gaze(at, facing, apart, wide, tall, nose, hall));
        }
        // The eye list stays a plain ArrayList here, unlike the copied lists in the atlas setup
        // packet.
        return new S2C_HollowEyesPacket(level, eyes);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
