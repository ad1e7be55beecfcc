/*
 * Keeps lists of the den and wormhole entities in the client world, so callers can walk them
 * without scanning every entity. Join and leave events add and remove entries, and logout clears
 * both lists. Each query first prunes stale entries and then hands back the pruned list itself.
 */
package com.telvivel.mod.client.perf;

import com.pixelmonmod.pixelmon.entities.DenEntity;
import com.pixelmonmod.pixelmon.entities.WormholeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class DenWormholeRoster {
    private static final List<Entity> DENS = new ArrayList<>();
    private static final List<Entity> WORMHOLES = new ArrayList<>();

    private DenWormholeRoster() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Entities joining a server-side level are ignored, so only client-side instances are
        // listed.
        if (!event.getLevel().isClientSide()) return;
        Entity entity = event.getEntity();
        if (entity instanceof DenEntity) {
            // The contains check keeps an entity listed once, even if it joins again without
            // leaving first.
            if (!DENS.contains(entity)) DENS.add(entity);
        } else if (entity instanceof WormholeEntity && !WORMHOLES.contains(entity)) {
            WORMHOLES.add(entity);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) return;
        Entity entity = event.getEntity();
        if (entity instanceof DenEntity) {
            DENS.remove(entity);
        } else if (entity instanceof WormholeEntity) {
            WORMHOLES.remove(entity);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout drops every entity from the old connection at once.
        DENS.clear();
        WORMHOLES.clear();
    }

    public static boolean hasDens(ClientLevel level) {
        prune(DENS, level);
        return !DENS.isEmpty();
    }

    public static Iterable<Entity> dens(ClientLevel level) {
        prune(DENS, level);
        return DENS;
    }

    public static Iterable<Entity> wormholes(ClientLevel level) {
        prune(WORMHOLES, level);
        return WORMHOLES;
    }

    /**
     * Walks backwards so remove(i) never shifts an entry not yet visited. An entry is dropped if
     * it was removed, sits in another level, or the level now maps its id to a different instance.
     */
    private static void prune(List<Entity> list, ClientLevel level) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Entity entity = list.get(i);
            if (entity.isRemoved()
                    || entity.level() != level
                    || level.getEntity(entity.getId()) != entity) {
                list.remove(i);
            }
        }
    }
}
