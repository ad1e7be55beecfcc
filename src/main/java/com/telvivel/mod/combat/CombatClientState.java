/*
 * Holds the client's copy of combat data received as JSON: the tree definitions in defs and the
 * player's progress in sync, plus meter, overdrive and slot-cooldown fields that the HUD reads.
 * acceptDefs and acceptSync parse a payload and swap in the whole object only when parsing
 * succeeds, so readers never see a half-filled one. The lookup helpers resolve ranks, trees and
 * ability names by linear scans over these objects. On each client login everything except defs is
 * reset to empty defaults.
 */
package com.telvivel.mod.combat;

import com.google.gson.Gson;
import com.telvivel.mod.combat.anim.ClientAnimState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class CombatClientState {

    private static final Gson GSON = new Gson();

    public static final class ResonanceComboDef {
        public String auraId, treeId, name;
        public boolean pokemon;
        public List<String> lines = new ArrayList<>();
    }

    public static final class NodeDef {
        public String id, name, category;
        public int maxRank;
        public List<String> roles = new ArrayList<>();
        public boolean isActive;
        public List<String> rankLines = new ArrayList<>();
        public List<String> reads = new ArrayList<>();
        public List<String> writes = new ArrayList<>();
    }

    public static final class TierDef {
        public int index;
        public int threshold;
        public List<NodeDef> nodes = new ArrayList<>();
    }

    public static final class TreeDef {
        public String id;
        public String displayName;
        public String verb;
        public List<TierDef> tiers = new ArrayList<>();

        /**
         * Searches tiers and their nodes in list order and returns the first node whose id equals
         * nodeId, or null when no tier holds it.
         */
        public NodeDef node(String nodeId) {
            for (TierDef tier : tiers)
                for (NodeDef node : tier.nodes)
                    if (node.id.equals(nodeId)) return node;
            return null;
        }
    }

    public static final class TreeDefs {
        public List<TreeDef> trees = new ArrayList<>();

        public TreeDef byId(String id) {
            for (TreeDef tree : trees) if (tree.id.equals(id)) return tree;
            return null;
        }

        /**
         * Reads resonanceCombos, declared below. Aura, tree and the pokemon flag must all match,
         * and the first matching combo in list order wins.
         */
        public ResonanceComboDef comboFor(String auraId, String treeId, boolean pokemon) {
            for (ResonanceComboDef combo : resonanceCombos)
                if (combo.pokemon == pokemon && combo.auraId.equals(auraId) && combo.treeId.equals(treeId)) return combo;
            return null;
        }

        public List<ResonanceComboDef> resonanceCombos = new ArrayList<>();
    }

    public static final class TreeSync {
        public String trainerType = "";
        public long lifetimeXp, xpToNextPoint;
        public int pointsAvailable, pointsInvested;
        public Map<String, Integer> nodeRanks = Map.of();
        public String activeUltimate = "";
        public List<String> loadout = new ArrayList<>();
        public List<String> builtTypes = new ArrayList<>();
        public boolean combatMode;
        public List<String> sigilsOwned = new ArrayList<>();
        public List<String> sigilsEquipped = new ArrayList<>();
        public String sigilFocus = "";
        public Map<String, Integer> ownedAuras = Map.of();
        public int trainerLevel, maxLevel;
        public boolean canPrestige, prestiged;
        public int prestigeLevel, prestigeMaxLevel;
        public long prestigeXpToNext, prestigeLevelSpan;
        public boolean xpToPrestige;
        public String secondType = "";
        public Map<String, Integer> secondRanks = Map.of();
        public String secondUltimate = "";
        public int secondPointsAvailable, secondPointsInvested;
        public List<String> secondLocked = new ArrayList<>();
        public String linkedAura = "";
    }

    /**
     * volatile makes each swapped-in object visible to other threads. Only the reference is
     * published; changes made later to the object's own fields are not covered.
     */
    public static volatile TreeDefs defs = new TreeDefs();

    public static volatile TreeSync sync = new TreeSync();

    public static volatile float overdriveMeter = 0f;

    /**
     * The HUD reads 1 as ready, 2 as apex and 3 as recharging, and shows the meter percentage for
     * any other value.
     */
    public static volatile int overdriveState = 0;

    /**
     * Displayed in the key guide only while overdriveState is 3.
     */
    public static volatile int overdriveLockSeconds = 0;

    public static volatile float bondMeter = 0f;

    public static volatile boolean bondReady = false;

    public static volatile boolean combatMode = false;

    /**
     * Indexed by loadout slot 0 to 5. The end value is compared with the level's game time in
     * ticks, and the total is the full cooldown length in ticks, which the HUD uses to size the
     * shaded part of the slot.
     */
    public static final long[] slotCooldownEnd = new long[6];
    public static final int[] slotCooldownTotal = new int[6];

    public static void acceptDefs(String json) {
        TreeDefs parsed = GSON.fromJson(json, TreeDefs.class);
        // A parse that leaves trees null is rejected, so byId and the other lookups never iterate
        // a null list.
        if (parsed != null && parsed.trees != null) CombatClientState.defs = parsed;
    }

    public static void acceptSync(String json) {
        TreeSync parsed = GSON.fromJson(json, TreeSync.class);
        if (parsed != null) {
            CombatClientState.sync = parsed;
            // The flag is copied into its own volatile field so the HUD can test it without going
            // through sync.
            CombatClientState.combatMode = parsed.combatMode;
        }
    }

    /**
     * Nodes absent from nodeRanks count as rank 0.
     */
    public static int rank(String nodeId) {
        Integer r = sync.nodeRanks.get(nodeId);
        return r == null ? 0 : r;
    }

    /**
     * Resolves a display name for an ability id, and the node is always looked up by the full id.
     * The text before the first dot picks the tree: for "fire.blaze" the tree "fire" is searched.
     * With no dot, a leading dot or an unknown prefix, the player's own tree is searched instead.
     * The method returns "" for null, empty or "aura." ids and "?" when no node is found.
     */
    public static String abilityName(String abilityId) {
        if (abilityId == null || abilityId.isEmpty()) return "";
        if (abilityId.startsWith("aura.")) return "";
        int dot = abilityId.indexOf('.');
        TreeDef tree = dot > 0 ? defs.byId(abilityId.substring(0, dot)) : null;
        if (tree == null) tree = playerTree();
        NodeDef node = tree == null ? null : tree.node(abilityId);
        return node == null ? "?" : node.name;
    }

    /**
     * Returns null when the player has no trainer type, as well as when the type has no loaded
     * tree.
     */
    public static TreeDef playerTree() {
        return sync.trainerType.isEmpty() ? null : defs.byId(sync.trainerType);
    }

    public static TreeDef secondTree() {
        // Unlike playerTree, also tolerates a null secondType.
        return sync.secondType == null || sync.secondType.isEmpty() ? null : defs.byId(sync.secondType);
    }

    public static int secondRank(String nodeId) {
        // A null secondRanks map is treated like an empty one, giving rank 0.
        Integer r = sync.secondRanks == null ? null : sync.secondRanks.get(nodeId);
        return r == null ? 0 : r;
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        combatMode = false;
        overdriveMeter = 0f;
        overdriveState = 0;
        bondMeter = 0f;
        bondReady = false;
        sync = new TreeSync();
        // The arrays are final, so they are zeroed in place instead of being replaced.
        for (int i = 0; i < slotCooldownEnd.length; i++) {
            slotCooldownEnd[i] = 0L;
            slotCooldownTotal[i] = 0;
        }
        ClientAnimState.clearAll();
    }

    private CombatClientState() {
    }
}
