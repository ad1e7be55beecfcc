/*
 * Sends the client its owned emote ids, a fixed row of FAVORITES slots and a flag byte. Writing
 * caps owned at MAX_OWNED and always emits exactly eight favorite strings. Reading mirrors that
 * layout, so both sides depend on the same FAVORITES value.
 */
package com.telvivel.mod.emote.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: owned emote ids, favorites, and flags. */
public record S2C_EmoteStatePacket(List<String> owned, List<String> favorites, int flags)
        implements CustomPacketPayload {

    public static final int MAX_OWNED = 512;
    public static final int FAVORITES = 8;
    public static final int ID_MAX = 64;

    /**
     * flags is a bit set: FLAG_HIDE_PROMPTS is bit 0 (1) and FLAG_OPEN_MENU is bit 1 (2), so 3
     * means both.
     */
    public static final int FLAG_HIDE_PROMPTS = 1;
    public static final int FLAG_OPEN_MENU = 1 << 1;

    public static final Type<S2C_EmoteStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("prime", "emote_state"));

    public static final StreamCodec<FriendlyByteBuf, S2C_EmoteStatePacket> STREAM_CODEC =
            StreamCodec.of(S2C_EmoteStatePacket::write, S2C_EmoteStatePacket::read);

    private static void write(FriendlyByteBuf buf, S2C_EmoteStatePacket msg) {
        // Ids past the first 512 are dropped rather than failing the encode.
        int count = Math.min(MAX_OWNED, msg.owned.size());
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeUtf(msg.owned.get(i), ID_MAX);
        }
        for (int i = 0; i < FAVORITES; i++) {
            // Missing or null favorite slots go out as empty strings and entries after the eighth
            // are dropped; e.g. ["a", null] becomes "a" plus seven empty strings.
            String fav = i < msg.favorites.size() && msg.favorites.get(i) != null ? msg.favorites.get(i) : "";
            buf.writeUtf(fav, ID_MAX);
        }
        buf.writeByte(msg.flags);
    }

    private static S2C_EmoteStatePacket read(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_OWNED) throw new IllegalArgumentException("emote_state owned count " + count);
        List<String> owned = new ArrayList<>(count);
        for (int i = 0; i < count; i++) owned.add(buf.readUtf(ID_MAX));
        List<String> favorites = new ArrayList<>(FAVORITES);
        // The decoded favorites list always has eight entries, with empty strings where the sender
        // had none.
        for (int i = 0; i < FAVORITES; i++) favorites.add(buf.readUtf(ID_MAX));
        int flags = buf.readByte();
        return new S2C_EmoteStatePacket(owned, favorites, flags);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
