package com.telvivel.mod.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: the player's warband roster.
 *
 * <p>Each row carries the member's name + HP/shield fractions and (if they
 * have a pet) their pet's sprite reference + bars.
 *
 * <p>The roster is bounded to {@link #MAX_ROWS} per packet.
 */
public record S2C_WarbandPacket(List<Mate> mates, int hidden) implements CustomPacketPayload {

    /** Hard cap on roster length. */
    public static final int MAX_ROWS = 7;
    /**
     * Cap on each mate name in characters, used on both write and read.
     */
    private static final int NAME_LIMIT = 16;

    public static final Type<S2C_WarbandPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "warband"));

    public static final StreamCodec<FriendlyByteBuf, S2C_WarbandPacket> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // The writer does not check MAX_ROWS, so a roster longer than seven encodes but
                // the client decoder rejects it.
                buf.writeVarInt(msg.mates().size());
                for (Mate m : msg.mates()) {
                    buf.writeUUID(m.id());
                    buf.writeUtf(m.name(), NAME_LIMIT);
                    // writeByte keeps only the low 8 bits, and the reader uses readUnsignedByte,
                    // so fractions survive only in the range 0–255; for example, 300 arrives as
                    // 44.
                    buf.writeByte(m.hpFrac());
                    buf.writeByte(m.shieldFrac());
                    buf.writeBoolean(m.hasPet());
                    // Pet fields are written only when hasPet is true; the reader branches on the
                    // same flag, so the two must stay in step.
                    if (m.hasPet()) {
                        buf.writeResourceLocation(m.petSprite());
                        buf.writeByte(m.petHpFrac());
                        buf.writeByte(m.petShieldFrac());
                    }
                }
                // Count of mates not included in the list above.
                buf.writeVarInt(msg.hidden());
            },
            buf -> {
                // Count validated against MAX_ROWS so a malicious packet
                // can't blow up the client with a billion-row roster.
                int n = buf.readVarInt();
                // A negative or oversized count is rejected before the list is allocated, so the
                // ArrayList capacity is at most 7.
                if (n < 0 || n > MAX_ROWS) throw new io.netty.handler.codec.DecoderException(
                        "warband roster out of range: " + n);
                List<Mate> rows = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    UUID id = buf.readUUID();
                    String name = buf.readUtf(NAME_LIMIT);
                    int hp = buf.readUnsignedByte();
                    int shield = buf.readUnsignedByte();
                    boolean hasPet = buf.readBoolean();
                    // Without a pet the sprite is null and both pet bars are 0; consumers must
                    // check hasPet before using these fields.
                    ResourceLocation sprite = hasPet ? buf.readResourceLocation() : null;
                    int petHp = hasPet ? buf.readUnsignedByte() : 0;
                    int petShield = hasPet ? buf.readUnsignedByte() : 0;
                    rows.add(new Mate(id, name, hp, shield, hasPet, sprite, petHp, petShield));
                }
                // hidden is read after all rows, matching the writer, which sends it last.
                int hidden = buf.readVarInt();
                // The decoded list is an unmodifiable copy, so handlers cannot add or remove rows.
                return new S2C_WarbandPacket(List.copyOf(rows), hidden);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public record Mate(UUID id, String name, int hpFrac, int shieldFrac,
                       boolean hasPet, ResourceLocation petSprite,
                       int petHpFrac, int petShieldFrac) {}
}
