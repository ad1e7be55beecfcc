package com.telvivel.mod.combat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Client mirror of the server's per-pokemon progression, cleared on login. */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class PokemonTreeClientCache {

    private PokemonTreeClientCache() {}

    /** One owned pokémon's tree + capabilities. */
    public static final class PokemonSync {
        public String displayName = "";
        public List<String> types = new ArrayList<>();
        public List<String> roles = new ArrayList<>();
        public String composedTreeId = "";
        public long lifetimeXp;
        public long xpToNextPoint;
        public int pointsAvailable;
        public int pointsInvested;
        /** nodeId -> rank (absent = 0). */
        public Map<String, Integer> nodeRanks = Map.of();
        public String activeUltimate = "";
        /** Active-ability loadout; may contain "" padding slots. */
        public List<String> loadout = new ArrayList<>();
        public boolean anomalous;
        public boolean volcanic;
        public boolean phantom;

        public int rank(String nodeId) {
            Integer r = nodeRanks.get(nodeId);
            return r == null ? 0 : r;
        }

        /** The loadout entries with null and "" padding stripped. */
        public List<String> loadoutPicks() {
            List<String> out = new ArrayList<>();
            for (String n : loadout) if (n != null && !n.isEmpty()) out.add(n);
            return out;
        }

        /** True when 'nodeId' is in the loadout. */
        public boolean inLoadout(String nodeId) {
            // Padding "" entries count as members here, so inLoadout("") can return true.
            return loadout.contains(nodeId);
        }
    }

    private static final Map<UUID, PokemonSync> SYNCS = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();

    public static void accept(UUID pokemonUuid, String payloadJson) {
        PokemonSync s = GSON.fromJson(payloadJson, PokemonSync.class);
        // Each push replaces that pokémon's entry wholesale. A payload that parses to null is
        // ignored.
        if (s != null) SYNCS.put(pokemonUuid, s);
    }

    public static PokemonSync get(UUID pokemonUuid) {
        return SYNCS.get(pokemonUuid);
    }

    // composed (cross-type) tree defs, assembled client-side from the two pure defs
    private static final Map<String, CombatClientState.TreeDef> COMPOSED =
            new ConcurrentHashMap<>();

    /** The skill-tree def for a synced pokémon: pure type → its base def; "a+b" → both
     *  base defs merged tier by tier (null when either base is unknown). */
    public static CombatClientState.TreeDef treeFor(PokemonSync s) {
        if (s == null || s.composedTreeId.isEmpty()) return null;
        if (!s.composedTreeId.contains("+")) return CombatClientState.defs.byId(s.composedTreeId);
        // computeIfAbsent stores nothing when the function returns null. An unknown base is
        // therefore retried on the next call rather than cached as missing.
        return COMPOSED.computeIfAbsent(s.composedTreeId, id -> {
            // Only the first two parts are read, so "fire+water" takes the fire and water defs.
            String[] parts = id.split("\\+");
            CombatClientState.TreeDef a = CombatClientState.defs.byId(parts[0]);
            CombatClientState.TreeDef b = CombatClientState.defs.byId(parts[1]);
            if (a == null || b == null) return null;
            // does base A already carry any PHANTOM-category node?
            boolean aPhantom = false;
            for (CombatClientState.TierDef at : a.tiers)
                for (CombatClientState.NodeDef an : at.nodes)
                    if ("PHANTOM".equals(an.category)) aPhantom = true;
            CombatClientState.TreeDef c = new CombatClientState.TreeDef();
            c.id = id;
            c.displayName = a.displayName + " / " + b.displayName;
            c.verb = a.verb + " + " + b.verb;
            // The tier count and thresholds come from A. Tiers of B beyond A's count are dropped.
            for (int i = 0; i < a.tiers.size(); i++) {
                CombatClientState.TierDef t = new CombatClientState.TierDef();
                t.index = a.tiers.get(i).index;
                t.threshold = a.tiers.get(i).threshold;
                // Nodes are copied into a new list so that appending B's nodes does not change A's
                // def.
                t.nodes = new ArrayList<>(a.tiers.get(i).nodes);
                if (i < b.tiers.size()) {
                    for (CombatClientState.NodeDef n : b.tiers.get(i).nodes) {
                        // when A already has PHANTOM nodes, B's PHANTOM nodes are dropped
                        if (aPhantom && "PHANTOM".equals(n.category)) continue;
                        t.nodes.add(n);
                    }
                }
                c.tiers.add(t);
            }
            return c;
        });
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        SYNCS.clear();
        // Composed defs are cleared along with the syncs because the base defs they merged may
        // differ on the next server.
        COMPOSED.clear();
    }
}
