/*
 * Keeps the latest arena lobby snapshot, delivered as JSON and turned by Gson into the nested
 * plain data classes below. Each call to accept replaces the whole static Lobby at once instead of
 * merging into it, so readers see either the old snapshot or the new one. Fields missing from the
 * JSON keep the defaults set in their declarations.
 */
package com.telvivel.mod.combat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class ArenaLobbyCache {

    private static final Gson GSON = new Gson();

    public static final class TypeEntry {
        public String id, name, tagline, map;
        public boolean endless;
    }

    public static final class DifficultyEntry {
        public String id, label, tagline;
    }

    public static final class KinEntry {
        public String name = "", tier = "", next = "";
        public int pct, value;
        public boolean self;
        public String gift = "";
    }

    public static final class Lobby {
        public List<TypeEntry> types = new ArrayList<>();
        public List<DifficultyEntry> difficulties = new ArrayList<>();
        public int maxTeamSize = 6;
        public boolean inTeam, isLeader;
        public String state = "", arenaType = "", difficulty = "medium";
        public String leaderName = "";
        public List<String> members = new ArrayList<>();
        public List<String> invited = new ArrayList<>();
        public List<String> invitable = new ArrayList<>();
        public List<KinEntry> kin = new ArrayList<>();
        public long startCost;
        public boolean passHeld;
    }

    /**
     * Public and reassigned by accept, so a reader that takes several fields should take one local
     * reference first and read them all from it.
     */
    public static Lobby lobby = new Lobby();

    public static void accept(String json) {
        Lobby parsed = GSON.fromJson(json, Lobby.class);
        // Gson returns null for empty input, and the old snapshot is kept in that case. Malformed
        // JSON throws out of this method before any assignment, so the previous lobby also stays
        // in place.
        if (parsed != null) lobby = parsed;
    }

    private ArenaLobbyCache() {
    }
}
