package com.telvivel.mod.combat.boss.geo;

import com.telvivel.mod.combat.fx.sovereign.SovereignFx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * One-shot attack playback for The Sovereign: a cast window per entity naming the clip to play
 * until the window ends.
 *
 * <p>If the body has no clip for an ability, {@link #onCast} declines to register and the
 * controller falls through to idle.
 */
public final class SovereignAnimState {

    /**
     * until is an absolute game tick; skip is already clamped to zero or more when stored.
     */
    private record Cast(String ability, long until, int priority, int skip) {}

    /**
     * Keyed by entity id and concurrent, so callers on other threads can register or release
     * casts.
     */
    private static final Map<Integer, Cast> CASTS = new ConcurrentHashMap<>();

    private SovereignAnimState() {
    }

    public static void onCast(int entityId, String ability, int durationTicks) {
        onCast(entityId, ability, durationTicks, 0);
    }

    /**
     * {@code priority} ranks casts: a live cast of higher priority is not replaced; at equal
     * or lower priority the new cast takes over.
     */
    public static void onCast(int entityId, String ability, int durationTicks, int priority) {
        onCast(entityId, ability, durationTicks, priority, 0);
    }

    /**
     * {@code skip} is how far into the clip playback should start; negative values count as zero.
     */
    public static void onCast(int entityId, String ability, int durationTicks, int priority, int skip) {
        // Without a clip no cast is stored, which leaves any live cast running.
        if (!clipExists(entityId, ability)) return; // idle holds
        Cast live = CASTS.get(entityId);
        // A live cast of higher priority keeps the body.
        if (live != null && now() <= live.until() && live.priority() > priority) return;
        // Example: at game time 500 with a duration of 40, the window lasts through tick 540,
        // because expiry needs now to be greater than until.
        CASTS.put(entityId, new Cast(ability, now() + durationTicks, priority, Math.max(0, skip)));
    }

    /** Remodeled bodies are checked against their clip library; every other body accepts any ability. */
    private static boolean clipExists(int entityId, String ability) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, no body can be checked, so any non-null ability passes; a null ability
        // always fails.
        if (mc.level == null || ability == null) return ability != null;
        Entity e = mc.level.getEntity(entityId);
        if (e instanceof SovereignEntity king && SovereignFx.isRemodeledType(king.getSovType())) {
            return SovereignStrikeSync.hasClip(king.getSovType(), ability);
        }
        return true;
    }

    /**
     * The requested skip for {@code clip}: &gt; 0 only while that exact clip is the body's
     * registered cast with a skip requested.
     */
    public static double skipFor(LivingEntity entity, String clip) {
        Cast cast = CASTS.get(entity.getId());
        // Skips only the exact clip stored; the window's expiry is not checked here.
        if (cast == null || cast.skip() <= 0 || clip == null || !clip.equals(cast.ability())) return 0;
        return cast.skip();
    }

    /** The ability whose cast window owns the body right now, or null for idle. */
    public static String activeAbility(LivingEntity entity) {
        Cast cast = CASTS.get(entity.getId());
        if (cast == null) return null;
        // Expired windows are removed lazily on read; bodies that are never read again keep their
        // entry until release or clear.
        if (now() > cast.until()) {
            CASTS.remove(entity.getId());
            return null;
        }
        return cast.ability();
    }

    /** Debug description of one body's registered cast. */
    public static String liveAbility(int entityId) {
        Cast cast = CASTS.get(entityId);
        return cast == null ? "none" : cast.ability() + " until " + cast.until() + " (now " + now() + ", p" + cast.priority() + ")";
    }

    public static void clear() {
        CASTS.clear();
    }

    /** Drops whatever this body was playing. */
    public static void release(int entityId) {
        CASTS.remove(entityId);
    }

    /**
     * The ability behind an animId ("boss.spine.wardnova#setup" -> "wardnova"; a "_land" suffix is
     * dropped), or null for a null or empty id.
     */
    public static String abilityKeyOf(String animId) {
        if (animId == null || animId.isEmpty()) return null;
        int hash = animId.indexOf('#');
        // Example: "boss.spine.wardnova_land#setup" becomes "boss.spine.wardnova_land", then
        // "boss.spine.wardnova", then "wardnova".
        String key = hash < 0 ? animId : animId.substring(0, hash);
        if (key.endsWith("_land")) key = key.substring(0, key.length() - "_land".length());
        int dot = key.lastIndexOf('.');
        return dot < 0 ? key : key.substring(dot + 1);
    }

    /** Level game time, the tick domain of the cast windows; 0 without a level. */
    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // Returns 0 without a level, so windows stored then measure from tick 0.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }
}
