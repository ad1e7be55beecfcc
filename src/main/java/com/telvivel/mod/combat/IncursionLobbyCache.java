package com.telvivel.mod.combat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/** Client mirror of the server's Incursion party snapshot. */
public final class IncursionLobbyCache {

    private IncursionLobbyCache() {}

    public static final class Lobby {
        /** The party size cap (6 by default). */
        public int maxTeamSize = 6;

        public boolean inTeam;

        public boolean isLeader;

        public String state = "";

        public String leaderName = "";

        public List<String> members = new ArrayList<>();

        public List<String> invited = new ArrayList<>();

        public List<String> invitable = new ArrayList<>();

        public List<ArenaLobbyCache.KinEntry> kin = new ArrayList<>();
    }

    /** Live snapshot; replaced wholesale on each push. */
    public static Lobby lobby = new Lobby();

    private static final Gson GSON = new Gson();

    public static void accept(String json) {
        // A null result, such as from an empty payload, keeps the previous snapshot. Fields
        // missing from the JSON keep the defaults set above.
        Lobby parsed = GSON.fromJson(json, Lobby.class);
        if (parsed != null) lobby = parsed;
    }
}
