package com.telvivel.mod.expedition;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import net.minecraft.client.Minecraft;

/**
 * Thread-safe holder for the expedition HUD team override.
 *
 * <p>{@code teamOrNull()} returns null whenever no team is set OR the player has
 * changed networking sessions since the team was set, so a stale expedition team
 * never bleeds onto the real party HUD after a disconnect / server swap.
 */
public final class ExpeditionHudState {

    private static volatile Pokemon[] team = null;
    private static volatile Object session = null;

    private ExpeditionHudState() {}

    public static void set(Pokemon[] t) {
        Pokemon[] next = (t == null || t.length == 0) ? null : t;
        // The connection is recorded with the team so a later reconnect can be detected by
        // identity.
        session = next == null ? null : currentSession();
        // Team is written after session, so a reader that sees the new team also sees its session.
        team = next;
    }

    public static void clear() {
        team = null;
        session = null;
    }

    /** Returns the override team, or null. Drops the stale team if the player reconnected. */
    public static Pokemon[] teamOrNull() {
        Pokemon[] current = team;
        if (current == null) return null;
        Object now = currentSession();
        // Compared by reference, because a new connection object means a new session even on the
        // same server.
        if (now != session) {
            // Connection changed since the team was set — drop it.
            clear();
            return null;
        }
        return current;
    }

    /**
     * Any failure counts as no connection, so a team set then is dropped once a connection exists.
     */
    private static Object currentSession() {
        try {
            return Minecraft.getInstance().getConnection();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
