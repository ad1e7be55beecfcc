/*
 * Client-side timers for overdrive visuals: per-entity ascended marks that expire after 34 ticks
 * unless renewed, plus a growth lock countdown with a longer titan window. tick must run once per
 * client tick to count everything down, and clearAll resets all of it.
 */
package com.telvivel.mod.combat.fx;

import com.telvivel.mod.combat.CombatClientState;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class OverdriveClientState {
    private static final int ASCENDED_TTL = 34;
    /**
     * A concurrent map lets marks be added while tick iterates without a concurrent modification
     * exception.
     */
    private static final Map<Integer, Integer> ASCENDED = new ConcurrentHashMap<>();
    private static int growthLock;
    private static int titanGrace;

    private OverdriveClientState() {
    }

    public static void markAscended(int entityId) {
        // Marking again resets the countdown to the full 34.
        ASCENDED.put(entityId, ASCENDED_TTL);
    }

    public static boolean isAscended(int entityId) {
        return ASCENDED.containsKey(entityId);
    }

    /** Starts the growth lock; the titan view lasts 30 ticks longer. */
    public static void beginGrowthLock(int ticks) {
        growthLock = ticks;
        // For example, beginGrowthLock(20) locks growth for 20 ticks and keeps the titan view for
        // 50.
        titanGrace = ticks + 30;
    }

    public static boolean isGrowthLocked() {
        return growthLock > 0;
    }

    /**
     * True while the titan grace runs, while the overdrive state is 2, or while the local player is
     * marked ascended.
     */
    public static boolean viewerIsTitan() {
        if (titanGrace > 0 || CombatClientState.overdriveState == 2) {
            return true;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && isAscended(player.getId());
    }

    public static void tick() {
        if (growthLock > 0) {
            growthLock--;
        }
        if (titanGrace > 0) {
            titanGrace--;
        }
        Iterator<Map.Entry<Integer, Integer>> it = ASCENDED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            int left = entry.getValue() - 1;
            // A fresh mark survives 33 tick calls and is removed on the 34th, when its value
            // reaches zero.
            if (left <= 0) it.remove(); else entry.setValue(left);
        }
    }

    public static void clearAll() {
        ASCENDED.clear();
        growthLock = 0;
        titanGrace = 0;
    }
}
