/*
 * Carries a dimension id and its lamps from server to client. The wire form is the id, a varint
 * count, then per lamp three doubles for the position and two floats for start and reach; read
 * takes the fields back in that same order.
 */
package com.telvivel.mod.city.light;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Where the shining places of a dimension are. */
public record S2C_LighthousePacket(ResourceLocation level, List<Lamp> lamps) implements CustomPacketPayload {
    /** One lamp: where it stands and the distances at which its beams start and end. */
    public record Lamp(Vec3 at, float start, float reach) {}

    public static final Type<S2C_LighthousePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "lighthouse"));

    /** Most lamps written into one packet; the rest are dropped. */
    public static final int MOST = 8;

    public static final StreamCodec<FriendlyByteBuf, S2C_LighthousePacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf));

    private static void write(FriendlyByteBuf buf, S2C_LighthousePacket msg) {
        buf.writeResourceLocation(msg.level());
        // At most MOST lamps go out: a list of 11 writes a count of 8 and only its first eight
        // lamps, so the count and the entries agree.
        int count = Math.min(msg.lamps().size(), MOST);
        buf.writeVarInt(count);
        for (Lamp lamp : msg.lamps().subList(0, count)) {
            buf.writeDouble(lamp.at().x);
            buf.writeDouble(lamp.at().y);
            buf.writeDouble(lamp.at().z);
            buf.writeFloat(lamp.start());
            buf.writeFloat(lamp.reach());
        }
    }

    private static S2C_LighthousePacket read(FriendlyByteBuf buf) {
        ResourceLocation level = buf.readResourceLocation();
        int count = buf.readVarInt();
        List<Lamp> lamps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the reads follow the written order x, y,
            // z, start, reach.
            lamps.add(new Lamp(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(),
                    buf.readFloat()));
        }
        return new S2C_LighthousePacket(level, lamps);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
