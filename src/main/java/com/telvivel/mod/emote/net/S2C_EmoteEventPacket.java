/*
 * Carries an emote session event from server to client in one of two shapes chosen by kind: a bar
 * update holding one byte value, or a list of per-entity outcomes. The outcome and bar factories
 * fill the field the other shape ignores with 0 or an empty list. write and read branch on kind
 * the same way, and in both the session id, kind and game time always lead.
 */
package com.telvivel.mod.emote.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: one-shot gameplay outcome, or a bar value update. */
public record S2C_EmoteEventPacket(int sessionId, int kind, long gameTime, List<Outcome> outcomes, int bar)
        implements CustomPacketPayload {

    public static final int KIND_OUTCOME = 0;
    public static final int KIND_BAR = 1;

    public record Outcome(int entityId, String branch, int pick) {}

    public static final int MAX_OUTCOMES = 32;

    public static S2C_EmoteEventPacket outcome(int sessionId, long gameTime, List<Outcome> outcomes) {
        return new S2C_EmoteEventPacket(sessionId, KIND_OUTCOME, gameTime, outcomes, 0);
    }

    public static S2C_EmoteEventPacket bar(int sessionId, long gameTime, int value) {
        return new S2C_EmoteEventPacket(sessionId, KIND_BAR, gameTime, List.of(), value);
    }

    public static final Type<S2C_EmoteEventPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "emote_event"));

    public static final StreamCodec<FriendlyByteBuf, S2C_EmoteEventPacket> STREAM_CODEC =
            StreamCodec.of(S2C_EmoteEventPacket::write, S2C_EmoteEventPacket::read);

    private static void write(FriendlyByteBuf buf, S2C_EmoteEventPacket msg) {
        buf.writeVarInt(msg.sessionId);
        buf.writeByte(msg.kind);
        buf.writeLong(msg.gameTime);
        // For KIND_BAR only the bar byte follows and outcomes are not written; any other kind
        // falls through to the outcome list.
        if (msg.kind == KIND_BAR) {
            buf.writeByte(msg.bar);
            return;
        }
        buf.writeVarInt(msg.outcomes.size());
        for (Outcome o : msg.outcomes) {
            buf.writeVarInt(o.entityId());
            // Each outcome's branch is limited to 8 characters on both write and read.
            buf.writeUtf(o.branch(), 8);
            buf.writeByte(o.pick());
        }
    }

    private static S2C_EmoteEventPacket read(FriendlyByteBuf buf) {
        int sessionId = buf.readVarInt();
        int kind = buf.readByte();
        long gameTime = buf.readLong();
        if (kind == KIND_BAR) return bar(sessionId, gameTime, buf.readByte());
        // Decoding accepts only the two known kinds, and the outcome count must lie in
        // 0..MAX_OUTCOMES; a sender list of 33 entries encodes but makes read throw.
        if (kind != KIND_OUTCOME) throw new IllegalArgumentException("emote_event kind " + kind);
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_OUTCOMES) {
            throw new IllegalArgumentException("emote_event outcomes " + count);
        }
        List<Outcome> outcomes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            outcomes.add(new Outcome(buf.readVarInt(), buf.readUtf(8), buf.readByte()));
        }
        return outcome(sessionId, gameTime, outcomes);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
