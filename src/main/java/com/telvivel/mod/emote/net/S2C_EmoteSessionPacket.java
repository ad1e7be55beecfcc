/*
 * Carries an emote session update from server to client as either a full Snapshot or an end
 * notice, selected by op. The snapshot and end factories set the fields the other shape ignores to
 * null or zero. write and read branch on op the same way after the varint session id. A snapshot
 * holds the emote id, phase with its timing, a join flag, participant poses, a partner entity id
 * and a string parameter map; an end carries only a reason code and a time.
 */
package com.telvivel.mod.emote.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: full session snapshot, or session end. */
public record S2C_EmoteSessionPacket(
        int sessionId, int op, @Nullable Snapshot snapshot, int reason, long endTime)
        implements CustomPacketPayload {

    public static final int OP_SNAPSHOT = 0;
    public static final int OP_END = 1;

    public static final int PHASE_WAITING = 0;
    public static final int PHASE_ALIGNING = 1;
    public static final int PHASE_PLAYING = 2;

    /**
     * The REASON_ codes travel in the end notice's reason byte.
     */
    public static final int REASON_COMPLETE = 0;
    public static final int REASON_STOP = 1;
    public static final int REASON_INTERRUPT = 2;

    public record Participant(int entityId, String role, double x, double y, double z, float yaw) {}

    public record Snapshot(
            String emoteId,
            int phase,
            long phaseStart,
            long playStart,
            int waitTicks,
            boolean canJoin,
            List<Participant> participants,
            int partnerEntityId,
            Map<String, String> params) {}

    public static final int MAX_PARTICIPANTS = 32;
    public static final int MAX_PARAMS = 16;

    public static S2C_EmoteSessionPacket snapshot(int sessionId, Snapshot snapshot) {
        return new S2C_EmoteSessionPacket(sessionId, OP_SNAPSHOT, snapshot, 0, 0L);
    }

    public static S2C_EmoteSessionPacket end(int sessionId, int reason, long endTime) {
        return new S2C_EmoteSessionPacket(sessionId, OP_END, null, reason, endTime);
    }

    public static final Type<S2C_EmoteSessionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "emote_session"));

    public static final StreamCodec<FriendlyByteBuf, S2C_EmoteSessionPacket> STREAM_CODEC =
            StreamCodec.of(S2C_EmoteSessionPacket::write, S2C_EmoteSessionPacket::read);

    private static void write(FriendlyByteBuf buf, S2C_EmoteSessionPacket msg) {
        buf.writeVarInt(msg.sessionId);
        buf.writeByte(msg.op);
        // Only OP_END takes the short path; every other op is encoded as a snapshot, so snapshot
        // must be non-null there or s.emoteId() throws a NullPointerException.
        if (msg.op == OP_END) {
            buf.writeByte(msg.reason);
            buf.writeLong(msg.endTime);
            return;
        }
        Snapshot s = msg.snapshot;
        buf.writeUtf(s.emoteId(), 64);
        buf.writeByte(s.phase());
        buf.writeLong(s.phaseStart());
        buf.writeLong(s.playStart());
        buf.writeVarInt(s.waitTicks());
        buf.writeBoolean(s.canJoin());
        // Participant and param counts are written unchecked; the reader throws unless
        // participants are 1..MAX_PARTICIPANTS and params are 0..MAX_PARAMS.
        buf.writeVarInt(s.participants().size());
        for (Participant p : s.participants()) {
            buf.writeVarInt(p.entityId());
            buf.writeUtf(p.role(), 16);
            buf.writeDouble(p.x());
            buf.writeDouble(p.y());
            buf.writeDouble(p.z());
            // Each participant costs a varint, a role of at most 16 characters, three 8-byte
            // doubles and a 4-byte float.
            buf.writeFloat(p.yaw());
        }
        buf.writeVarInt(s.partnerEntityId());
        buf.writeVarInt(s.params().size());
        for (Map.Entry<String, String> e : s.params().entrySet()) {
            buf.writeUtf(e.getKey(), 32);
            buf.writeUtf(e.getValue(), 1024);
        }
    }

    private static S2C_EmoteSessionPacket read(FriendlyByteBuf buf) {
        int sessionId = buf.readVarInt();
        int op = buf.readByte();
        if (op == OP_END) {
            int reason = buf.readByte();
            long endTime = buf.readLong();
            return end(sessionId, reason, endTime);
        }
        // Any op other than OP_END and OP_SNAPSHOT is refused while decoding.
        if (op != OP_SNAPSHOT) throw new IllegalArgumentException("emote_session op " + op);
        String emoteId = buf.readUtf(64);
        int phase = buf.readByte();
        long phaseStart = buf.readLong();
        long playStart = buf.readLong();
        int waitTicks = buf.readVarInt();
        boolean canJoin = buf.readBoolean();
        int count = buf.readVarInt();
        // At least one participant is required, so a snapshot with an empty participant list
        // cannot be decoded.
        if (count < 1 || count > MAX_PARTICIPANTS) {
            throw new IllegalArgumentException("emote_session participants " + count);
        }
        List<Participant> participants = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            participants.add(new Participant(
                    buf.readVarInt(), buf.readUtf(16), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));
        }
        int partner = buf.readVarInt();
        int params = buf.readVarInt();
        if (params < 0 || params > MAX_PARAMS) {
            throw new IllegalArgumentException("emote_session params " + params);
        }
        // LinkedHashMap keeps params in wire order; a repeated key overwrites the earlier value,
        // so e.g. 3 entries with two sharing a key decode to a map of 2.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < params; i++) {
            // Keys are capped at 32 characters and values at 1024.
            map.put(buf.readUtf(32), buf.readUtf(1024));
        }
        return snapshot(
                sessionId,
                new Snapshot(emoteId, phase, phaseStart, playStart, waitTicks, canJoin, participants, partner, map));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
