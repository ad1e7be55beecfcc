package com.telvivel.mod.client.perf;

import com.pixelmonmod.pixelmon.api.pokemon.boss.BossTier;
import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.client.gui.battles.PixelmonClientData;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.mod.combat.fx.WorldBossGiant;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Tracks when a Pokemon entity was last drawn, and which entities must always be treated
 * as visible.
 */
public final class PokemonSeen {

    /** Ticks of slack before "not drawn" is believed. */
    private static final int GRACE = 2;

    /**
     * Stays true once set, never reset.
     */
    private static boolean rendererHooked;

    private PokemonSeen() {
    }

    /** Records a draw reported by the renderer and arms {@link #skipArmed()}. */
    public static void markRendered(AbstractClientEntity entity) {
        // Only renderer reports arm skipping; markDrawn() alone does not.
        rendererHooked = true;
        markDrawn(entity);
    }

    /** Stamps the entity with its current tick as the last draw. */
    public static void markDrawn(AbstractClientEntity entity) {
        if (entity instanceof Stamp s) {
            s.prime$lastDrawn(entity.tickCount);
        }
    }

    /** False until the renderer has reported a draw at least once. */
    public static boolean skipArmed() {
        return rendererHooked;
    }

    public static boolean seenRecently(AbstractClientEntity entity) {
        // Entities without the stamp are never seen recently. The long cast avoids int overflow
        // when the stamp is far back, e.g. MIN_VALUE.
        return entity instanceof Stamp s
                && (long) entity.tickCount - s.prime$lastDrawn() <= GRACE;
    }

    /**
     * Whether an entity is always treated as visible: giants, bosses, the local player's
     * vehicle or passenger, entities not tracked by the client level, and Pokemon in the
     * current battle.
     */
    public static boolean exempt(AbstractClientEntity entity) {
        if (entity instanceof PixelmonEntity pe) {
            if (WorldBossGiant.isGiant(pe) || WorldBossGiant.alwaysDraw(pe)) {
                return true;
            }
        } else if (WorldBossGiant.isGiant(entity)) {
            return true;
        }
        // A null tier is treated as not a boss.
        BossTier tier = entity.getBossTier();
        if (tier != null && !tier.isNotBoss()) {
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null) {
            Entity vehicle = player.getVehicle();
            if (vehicle == entity || entity.getVehicle() == player) {
                return true;
            }
        }
        // Also the safe default for an entity the level does not know.
        ClientLevel level = mc.level;
        // An entity the level maps to a different instance, or no level at all, also counts as
        // exempt.
        if (level == null || level.getEntity(entity.getId()) != entity) {
            return true;
        }
        return inBattle(entity.getUUID());
    }

    /** Whether the client battle manager shows this Pokemon in a running battle. */
    public static boolean inBattle(UUID id) {
        ClientBattleManager bm = ClientProxy.battleManager;
        // An ended battle exempts nobody, even if display arrays are still filled.
        return bm != null && !bm.battleEnded() && (
                holds(bm.displayedOurPokemon, id)
                        || holds(bm.displayedAllyPokemon, id)
                        || holds(bm.displayedEnemyPokemon, id));
    }

    private static boolean holds(PixelmonClientData[] entries, UUID id) {
        if (entries == null) {
            return false;
        }
        for (PixelmonClientData d : entries) {
            // Null slots in the display arrays are skipped.
            if (d != null && id.equals(d.pokemonUUID)) {
                return true;
            }
        }
        return false;
    }

    /** Per-entity draw state. */
    public interface Stamp {
        /** Tick of the last recorded draw. */
        int prime$lastDrawn();

        void prime$lastDrawn(int tick);

        boolean prime$stale();

        void prime$stale(boolean stale);
    }
}
