package com.telvivel.mod.combat.fx;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * Which mobs the server has marked as phantoms, by world-fx keys {@code phantommob|<entityId>|1}
 * (mark) and {@code phantommob|<entityId>|0} (unmark). A marked sovereign is drawn with the
 * phantom look ({@link PhantomLook}). Marks of entities that left the level are dropped.
 */
public final class PhantomMobs {

    public static final String PREFIX = "phantommob|";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final IntOpenHashSet PHANTOMS = new IntOpenHashSet();

    private PhantomMobs() {
    }

    public static boolean accepts(String key) {
        return key.startsWith(PREFIX);
    }

    public static void accept(String key) {
        try {
            String[] t = key.split("\\|");
            int id = Integer.parseInt(t[1]);
            // Any non-zero flag marks the mob, not only 1.
            if (Integer.parseInt(t[2]) != 0) {
                PHANTOMS.add(id);
            } else {
                PHANTOMS.remove(id);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("[TelviVel] Unreadable phantom mob key {}: {}", key, e.toString());
        }
    }

    public static boolean isPhantom(Entity entity) {
        return PHANTOMS.contains(entity.getId());
    }

    /** Drops the marks of entities no longer in the level. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Entity ids only mean something within a level, so without one every mark is dropped.
        if (mc.level == null) {
            PHANTOMS.clear();
            return;
        }
        // A mark whose entity is not yet loaded on this client is also dropped on the next tick.
        PHANTOMS.removeIf(id -> mc.level.getEntity(id) == null);
    }

    public static void clearAll() {
        PHANTOMS.clear();
    }
}
