package com.telvivel.mod.emote;

import com.telvivel.mod.emote.net.S2C_EmoteStatePacket;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The mod's view of which emotes the player may use, received from {@link S2C_EmoteStatePacket}.
 *
 * <p>This is presentation, never authority: withholding an emote here only hides it on the client.
 */
public final class EmoteStateClient {
    /** Replaced wholesale: readers iterate without copying or locking. */
    private static volatile Set<String> owned = Set.of();
    /**
     * Favourites in slot order: a fixed array filled in place by {@link #accept} and read under a
     * synchronized block.
     */
    private static final String[] FAVORITES = new String[S2C_EmoteStatePacket.FAVORITES];

    static {
        java.util.Arrays.fill(FAVORITES, "");
    }
    /** Whether the server has "hide all prompts" set. */
    private static volatile boolean hidePrompts;
    /** False until the first packet arrives. */
    private static volatile boolean received;

    private EmoteStateClient() {
    }

    /** Apply the server's state. */
    public static void accept(S2C_EmoteStatePacket msg) {
        // A fresh set is built and swapped in with one volatile write, so readers see either the
        // old or the new set whole.
        owned = Collections.unmodifiableSet(new HashSet<>(msg.owned()));
        java.util.List<String> favorites = msg.favorites();
        synchronized (FAVORITES) {
            for (int i = 0; i < FAVORITES.length; i++) {
                // Slots beyond the list, and null ids, become "", so a favourite never reads as
                // null.
                String id = i < favorites.size() ? favorites.get(i) : "";
                FAVORITES[i] = id == null ? "" : id;
            }
        }
        // Only bit 0 of the flags is read; other bits are ignored.
        hidePrompts = (msg.flags() & S2C_EmoteStatePacket.FLAG_HIDE_PROMPTS) != 0;
        // Set last, so a reader that sees received true also sees the state written before it.
        received = true;
    }

    public static boolean received() {
        return received;
    }

    public static boolean owns(String emoteId) {
        return emoteId != null && owned.contains(emoteId);
    }

    /** Emote id on {@code slot}, {@code ""} when empty or out of range. */
    public static String favorite(int slot) {
        synchronized (FAVORITES) {
            return slot >= 0 && slot < FAVORITES.length ? FAVORITES[slot] : "";
        }
    }

    public static boolean hidePrompts() {
        return hidePrompts;
    }

    public static void clear() {
        owned = Set.of();
        synchronized (FAVORITES) {
            java.util.Arrays.fill(FAVORITES, "");
        }
        hidePrompts = false;
        received = false;
    }
}
