package com.telvivel.mod.combat.fx.sovereign;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.boss.geo.SovereignEntity;
import com.telvivel.mod.combat.fx.TypeSheen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side runtime for the remodeled Sovereign attack effects. It tracks
 * live casts and landings, drops a re-delivery of the same
 * {@code (entity, animation)} within {@link #DEDUPE_TICKS}, lets a cast stand
 * down once a world part for it appears, and applies camera trauma by cast
 * age in {@link #tick}.
 */
public final class SovereignFx {

    /** Re-delivery of the same (entity, animation) within this many ticks is dropped. */
    public static final int DEDUPE_TICKS = 2;
    /** A recent world hit within this many ticks and this radius makes a landing draw its reduced form. */
    public static final int LAND_SUPPRESS_TICKS = 3;
    public static final double LAND_SUPPRESS_RADIUS = 4.0D;
    /** Search range for the Sovereign that owns a landing. */
    public static final double LAND_OWNER_RANGE = 48.0D;

    /** Cap on live casts and landings; the oldest is dropped first. */
    private static final int MAX_LIVE = 64;
    private static final int CAST_LIFE_MIN = 10;
    private static final int LAND_LIFE = 16;

    /** The remodeled Sovereign types. */
    private static final Set<String> TYPES = Set.of("fire", "normal", "fighting", "ground", "rock",
            "steel", "water", "grass", "flying", "dragon", "bug", "poison", "electric", "ice",
            "psychic", "ghost", "dark", "fairy");

    /** Types drawn by {@link SovereignFxBrutes}. */
    private static final Set<String> BRUTES = Set.of("fire", "normal", "fighting", "ground", "rock", "steel");

    /** Types drawn by {@link SovereignFxWilds}; the rest go to {@link SovereignFxMystics}. */
    private static final Set<String> WILDS = Set.of("water", "grass", "flying", "dragon", "bug", "poison");

    /** Standard gesture lifetimes in ticks. */
    static final int LIFE_CONE = 14;
    static final int LIFE_ROAR = 18;
    static final int LIFE_SLAM = 16;
    static final int LIFE_HOLD = 30;
    static final int LIFE_REMOTE = 20;
    /** Roar radius added to the performer's half width when an ability gives none. */
    static final float ROAR_BASE = 11.0F;

    /** Gesture shape of an ability's cast. */
    static enum Kind { CONE, ROAR, SLAM, CENTROID, DUEL, HOLD, CHANNEL, PULSES, PATH, REMOTE }

    /** Shape, radius, half-angle, life and trauma tier of one ability. */
    record Act(Kind kind, float r, int halfDeg, int life, int tier) {
        /**
         * Delayed kinds land on a later step. They skip the cast-age trauma in tick and are not
         * instant unless isInstant names an exception.
         */
        boolean delayed() { return kind == Kind.PATH || kind == Kind.REMOTE || kind == Kind.CHANNEL || kind == Kind.PULSES; }
        boolean dash() { return kind == Kind.PATH; }
    }

    /** key = "type.act". */
    private static final Map<String, Act> ACTS = new HashMap<>();

    /** Abilities that move the Sovereign to its target. */
    private static final Set<String> GAP_CLOSERS = Set.of("cinderrush", "stampede", "flurryrush", "sentence",
            "tidalrush", "divebomb", "dragonsnatch", "skitterlunge");

    static {
        act("fire", "magmawave", Kind.CONE, 11.0F, 55, 14, 4);
        act("fire", "meteorrain", Kind.REMOTE, 3.0F, 0, 20, 3);
        act("fire", "cinderrush", Kind.PATH, 1.4F, 0, 16, 3);
        act("fire", "forgeguard", Kind.HOLD, 5.0F, 0, 140, 1);
        act("fire", "eruption", Kind.CENTROID, 4.5F, 0, 16, 3);
        act("fire", "resurgence", Kind.CHANNEL, 0.0F, 0, 60, -1);
        act("normal", "trample", Kind.CONE, 9.0F, 50, 14, 4);
        act("normal", "stampede", Kind.PATH, 2.5F, 0, 16, 3);
        act("normal", "bellow", Kind.ROAR, 0.0F, 0, 18, 1);
        act("normal", "gorehook", Kind.DUEL, 4.5F, 0, 16, 4);
        act("normal", "wildheart", Kind.CHANNEL, 0.0F, 0, 60, -1);
        act("normal", "guardherd", Kind.HOLD, 0.0F, 0, 100, -1);
        act("fighting", "flurryrush", Kind.PATH, 3.5F, 0, 16, 3);
        act("fighting", "quadbreaker", Kind.SLAM, 5.5F, 0, 16, 4);
        act("fighting", "kiai", Kind.ROAR, 0.0F, 0, 18, 1);
        act("fighting", "ironstance", Kind.HOLD, 0.0F, 0, 30, -1);
        act("fighting", "risingfury", Kind.CHANNEL, 0.0F, 0, 60, -1);
        act("fighting", "sweepingfists", Kind.CONE, 8.0F, 60, 14, 4);
        act("ground", "burrowambush", Kind.REMOTE, 4.5F, 0, 20, 4);
        act("ground", "fissure", Kind.PATH, 1.6F, 0, 16, 3);
        act("ground", "dustveil", Kind.HOLD, 6.0F, 0, 30, 1);
        act("ground", "quakestomp", Kind.SLAM, 6.5F, 0, 16, 4);
        act("ground", "sandblast", Kind.CONE, 11.0F, 40, 14, 3);
        act("ground", "tectonicgrip", Kind.ROAR, 0.0F, 0, 18, 1);
        act("rock", "avalanche", Kind.REMOTE, 5.0F, 0, 20, 4);
        act("rock", "boulderhurl", Kind.REMOTE, 3.8F, 0, 20, 4);
        act("rock", "landslide", Kind.CONE, 9.0F, 55, 14, 4);
        act("rock", "stoneskin", Kind.HOLD, 0.0F, 0, 160, -1);
        act("rock", "spirefield", Kind.REMOTE, 3.5F, 0, 20, 3);
        act("rock", "mountainroar", Kind.ROAR, 0.0F, 0, 18, 1);
        act("steel", "verdict", Kind.DUEL, 2.5F, 0, 16, 4);
        act("steel", "sentence", Kind.PATH, 1.2F, 0, 16, 3);
        act("steel", "gavelshock", Kind.CONE, 9.0F, 50, 14, 3);
        act("steel", "shieldwall", Kind.HOLD, 0.0F, 0, 30, -1);
        act("steel", "magnetgrip", Kind.ROAR, 0.0F, 0, 18, 1);
        act("steel", "tribunal", Kind.ROAR, 0.0F, 0, 18, 1);
        act("water", "riptide", Kind.ROAR, 0.0F, 0, 18, 1);
        act("water", "depthsurge", Kind.CENTROID, 5.0F, 0, 16, 3);
        act("water", "tidalrush", Kind.PATH, 1.5F, 0, 16, 3);
        act("water", "brinemist", Kind.HOLD, 6.0F, 0, 30, -1);
        act("water", "crushwave", Kind.PATH, 5.0F, 0, 16, 3);
        act("water", "drownedgrip", Kind.DUEL, 1.5F, 0, 16, 4);
        act("grass", "rootlash", Kind.CONE, 9.0F, 55, 14, 4);
        act("grass", "thorncage", Kind.CENTROID, 5.0F, 0, 16, 3);
        act("grass", "siphonbloom", Kind.CHANNEL, 0.0F, 0, 60, 1);
        act("grass", "barkshell", Kind.HOLD, 0.0F, 0, 30, -1);
        act("grass", "seedvolley", Kind.REMOTE, 2.5F, 0, 20, 3);
        act("grass", "vinehaul", Kind.PATH, 0.45F, 0, 16, 1);
        act("flying", "divebomb", Kind.PATH, 1.5F, 0, 16, 3);
        act("flying", "cyclonecage", Kind.ROAR, 0.0F, 0, 18, 1);
        act("flying", "tempestcall", Kind.REMOTE, 3.0F, 0, 20, 3);
        act("flying", "galewall", Kind.HOLD, 6.0F, 0, 30, 1);
        act("flying", "wingscythe", Kind.CONE, 10.0F, 50, 14, 4);
        act("flying", "skyshriek", Kind.ROAR, 0.0F, 0, 18, 1);
        act("dragon", "wyrmbreath", Kind.CONE, 12.0F, 40, 26, 3);
        act("dragon", "skyfall", Kind.REMOTE, 3.0F, 0, 20, 3);
        act("dragon", "tailquake", Kind.SLAM, 7.0F, 0, 16, 3);
        act("dragon", "dragonsnatch", Kind.PATH, 1.5F, 0, 16, 4);
        act("dragon", "ancientscale", Kind.HOLD, 0.0F, 0, 30, -1);
        act("dragon", "doomroar", Kind.ROAR, 0.0F, 0, 18, 1);
        act("bug", "broodcall", Kind.SLAM, 3.0F, 0, 18, -1);
        act("bug", "acidspray", Kind.CONE, 10.0F, 45, 14, 4);
        act("bug", "cocoonsnare", Kind.CENTROID, 4.5F, 0, 16, 3);
        act("bug", "chitinshell", Kind.HOLD, 0.0F, 0, 30, -1);
        act("bug", "swarmfeast", Kind.CHANNEL, 0.0F, 0, 60, 1);
        act("bug", "skitterlunge", Kind.PATH, 1.5F, 0, 16, 3);
        act("poison", "plaguebreath", Kind.CONE, 10.0F, 45, 14, 4);
        act("poison", "blightpool", Kind.CENTROID, 5.0F, 0, 16, 3);
        act("poison", "miasmashroud", Kind.HOLD, 6.0F, 0, 30, -1);
        act("poison", "venomlash", Kind.PATH, 0.5F, 0, 16, 3);
        act("poison", "pandemicwail", Kind.ROAR, 15.0F, 0, 18, 1);
        act("poison", "leechrot", Kind.CHANNEL, 0.0F, 0, 60, -1);
        act("electric", "stormlash", Kind.PATH, 0.5F, 0, 16, 4);
        act("electric", "ionfield", Kind.CENTROID, 5.0F, 0, 16, 3);
        act("electric", "thundercall", Kind.REMOTE, 2.2F, 0, 20, 3);
        act("electric", "staticveil", Kind.HOLD, 5.0F, 0, 30, -1);
        act("electric", "overcharge", Kind.CHANNEL, 9.0F, 0, 24, 3);
        act("electric", "railburst", Kind.PATH, 1.6F, 0, 16, 3);
        act("ice", "wintersedict", Kind.ROAR, 0.0F, 0, 18, 1);
        act("ice", "glacialtomb", Kind.DUEL, 1.6F, 0, 16, 3);
        act("ice", "hoarfrostmarch", Kind.PATH, 2.6F, 0, 16, 3);
        act("ice", "mirrorshell", Kind.HOLD, 5.0F, 0, 30, 1);
        act("ice", "permafrost", Kind.PULSES, 7.0F, 0, 50, 0);
        act("ice", "coldsnap", Kind.ROAR, 0.0F, 0, 18, 3);
        act("psychic", "mindspike", Kind.DUEL, 1.5F, 0, 16, 3);
        act("psychic", "gravitywell", Kind.PULSES, 10.0F, 0, 30, 3);
        act("psychic", "psywave", Kind.ROAR, 0.0F, 0, 18, 1);
        act("psychic", "dronesurge", Kind.REMOTE, 1.5F, 0, 20, 3);
        act("psychic", "nullfield", Kind.HOLD, 0.0F, 0, 30, -1);
        act("psychic", "thoughtsteal", Kind.PATH, 0.5F, 0, 16, 3);
        act("ghost", "spectralgrasp", Kind.PATH, 1.5F, 0, 16, 4);
        act("ghost", "soulflay", Kind.DUEL, 1.5F, 0, 16, 3);
        act("ghost", "hauntwave", Kind.CONE, 10.0F, 50, 14, 3);
        act("ghost", "crownveil", Kind.HOLD, 5.0F, 0, 30, 1);
        act("ghost", "dreadmarch", Kind.PATH, 0.85F, 0, 16, 3);
        act("ghost", "gravecall", Kind.SLAM, 4.0F, 0, 18, -1);
        act("dark", "crossslash", Kind.CONE, 8.0F, 45, 14, 3);
        act("dark", "shadowstep", Kind.PATH, 0.8F, 0, 16, 3);
        act("dark", "executionersmark", Kind.DUEL, 1.5F, 0, 16, 3);
        act("dark", "nightfall", Kind.PULSES, 10.0F, 0, 30, 0);
        act("dark", "duskveil", Kind.HOLD, 0.0F, 0, 30, -1);
        act("dark", "terrorwail", Kind.ROAR, 12.0F, 0, 18, 1);
        act("fairy", "starfall", Kind.REMOTE, 2.5F, 0, 20, 3);
        act("fairy", "charmweave", Kind.CONE, 10.0F, 45, 14, 3);
        act("fairy", "pixieburst", Kind.SLAM, 4.5F, 0, 16, 3);
        act("fairy", "gossamershield", Kind.HOLD, 0.0F, 0, 30, -1);
        act("fairy", "dreamdust", Kind.PULSES, 6.0F, 0, 50, 0);
        act("fairy", "radiantdecree", Kind.ROAR, 6.0F, 0, 18, 3);
    }

    /**
     * Keys are "type.key". A second call with the same pair would replace the first.
     */
    private static void act(String type, String key, Kind kind, float r, int halfDeg, int life, int tier) {
        ACTS.put(type + "." + key, new Act(kind, r, halfDeg, life, tier));
    }

    static Act spec(String type, String key) {
        return ACTS.get(type + "." + key);
    }

    /** Life in ticks of an ability's cast; 16 for an unmapped one. */
    public static int lifeOf(String type, String key) {
        Act a = spec(type, key);
        return a == null ? 16 : a.life();
    }

    /** True when an ability's effect lands on cast rather than on a later step. */
    public static boolean isInstant(String type, String key) {
        Act a = spec(type, key);
        if (a == null) return false;
        // These two wait for their release.
        if ("wyrmbreath".equals(key) || "spirefield".equals(key)) return false;
        // The electric dashes land at once despite being paths.
        if ("electric".equals(type) && ("stormlash".equals(key) || "railburst".equals(key))) return true;
        return !a.delayed();
    }

    public static boolean isRemodeledType(String type) {
        return type != null && TYPES.contains(type);
    }

    /** True when the entity is a Sovereign of a remodeled type. */
    public static boolean isRemodeledPerformer(Entity e) {
        return e instanceof SovereignEntity s && isRemodeledType(s.getSovType());
    }

    /** Whether a landing of this type draws the remodeled landing. The victim's
     *  nearest Sovereign within {@link #LAND_OWNER_RANGE} decides; convergence,
     *  hollow_king and void owners do not count, and no owner means no. */
    public static boolean isRemodeledLanding(String type, Entity victim) {
        if (!isRemodeledType(type) || victim == null) return false;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no level there are no entities to search, so any remodeled type counts as a
        // remodeled landing.
        if (mc.level == null) return true; // no level: type alone decides
        net.minecraft.world.phys.AABB box = victim.getBoundingBox().inflate(LAND_OWNER_RANGE);
        SovereignEntity nearest = null;
        double best = Double.MAX_VALUE;
        // The nearest Sovereign is taken by squared distance inside the inflated box. The box is a
        // cube, so a Sovereign in a corner up to about 83 blocks away (48 times the square root of
        // 3) can still win.
        for (SovereignEntity s : mc.level.getEntitiesOfClass(SovereignEntity.class, box)) {
            double d = s.distanceToSqr(victim);
            if (d < best) { best = d; nearest = s; }
        }
        if (nearest == null) return false; // no live Sovereign to own it
        String t = nearest.getSovType();
        return !"convergence".equals(t) && !"hollow_king".equals(t) && !"void".equals(t);
    }

    // ------------------------------------------------------------------ //
    // State
    // ------------------------------------------------------------------ //

    /** A live cast gesture over its performer, or a landing. */
    private static final class Cast {
        final SovereignFxKit.Shot shot;
        final Act act;
        final int[] targetIds;
        boolean superseded;
        boolean traumaDone;
        /** A landing rather than a cast; it has no {@link Act}. */
        boolean land;
        boolean landDecided;

        Cast(SovereignFxKit.Shot shot, Act act, int[] targetIds) {
            this.shot = shot;
            this.act = act;
            this.targetIds = targetIds;
        }
    }

    private static final List<Cast> LIVE = new ArrayList<>();
    /** "entity|animation" → last game tick, for the dedupe. */
    private static final Map<String, Long> RECENT = new HashMap<>();
    /** Entity → game tick at which its sheen ends. */
    private static final Map<Integer, Long> SHEEN_UNTIL = new HashMap<>();
    /** Entities in fury; their sheen holds while they are at or below half health. */
    private static final Set<Integer> FURY = new HashSet<>();
    private static final float FURY_HEALTH_FRACTION = 0.5F;

    /** One render context reused every frame. */
    private static final SovereignFxKit.Ctx CTX = new SovereignFxKit.Ctx();

    private SovereignFx() {
    }

    private static long now() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    // ------------------------------------------------------------------ //
    // Public hooks
    // ------------------------------------------------------------------ //

    /** @return true when this (entity, animation) already fired within
     *  {@link #DEDUPE_TICKS}; otherwise records it and returns false. */
    public static boolean isDuplicate(int entityId, String animationId) {
        long t = now();
        String k = entityId + "|" + animationId;
        Long last = RECENT.get(k);
        // Prune occasionally so the map cannot grow without bound.
        if (RECENT.size() > 256) RECENT.entrySet().removeIf(e -> t - e.getValue() > DEDUPE_TICKS);
        // The window is inclusive. With DEDUPE_TICKS at 2, a delivery at tick 100 blocks repeats
        // at ticks 100, 101 and 102, and the next one is accepted at 103. A duplicate does not
        // refresh the timestamp, so a steady stream gets through once every 3 ticks.
        if (last != null && t - last <= DEDUPE_TICKS) return true;
        RECENT.put(k, t);
        return false;
    }

    /** Starts a personal cast gesture over the performer; false for an unmapped ability. */
    public static boolean cast(Entity king, String type, String key, int[] targetIds) {
        Act a = spec(type, key);
        if (a == null) return false;

        SovereignFxKit.Shot s = new SovereignFxKit.Shot(type, key, "cast");
        s.eid = king.getId();
        s.at = king.position();
        s.from = s.at;
        s.yaw = (float) Math.toRadians(king.getYRot());
        s.bornMs = net.minecraft.Util.getMillis();
        s.bornTick = now();
        s.seed = king.getRandom().nextLong();
        s.H = Math.max(1.5F, king.getBbHeight());
        s.hw = Math.max(0.5F, king.getBbWidth() * 0.5F);
        // Live at least as long as the ability's body effect.
        s.life = Math.max(Math.max(CAST_LIFE_MIN, a.life()),
                SovereignFxMystics.bodyLife(type, key));
        s.r = a.r();
        s.flight = a.halfDeg();
        s.king = s.at;
        s.targets = resolve(targetIds);

        // The list is capped at MAX_LIVE. The oldest entry is evicted before the new one is added,
        // so the size never goes past 64.
        if (LIVE.size() >= MAX_LIVE) LIVE.remove(0);
        // A null target list is stored as an empty array, which keeps the later code free of null
        // checks. If the level is missing, the targets resolve to an empty array.
        LIVE.add(new Cast(s, a, targetIds == null ? new int[0] : targetIds));
        return true;
    }

    /** True for gap-closing abilities. */
    public static boolean isDash(String type, String key) {
        // This checks the key alone and ignores type. An ability key in GAP_CLOSERS counts as a
        // dash under any type.
        return GAP_CLOSERS.contains(key);
    }

    /** Starts a landing effect at the victim; a trailing {@code _land} is
     *  stripped from the key. */
    public static void land(String type, String key, Entity victim) {
        // This strips the suffix only. For example, "fissure_land" becomes "fissure", while
        // "fissure" stays as it is.
        String act = key.endsWith("_land") ? key.substring(0, key.length() - "_land".length()) : key;

        SovereignFxKit.Shot s = new SovereignFxKit.Shot(type, act, "land");
        // An eid of -1 makes sheenFor ignore this shot. It also means no cast's eid matches it in
        // hasPart or onBreak.
        s.eid = -1; // landings are keyed to a position, not an entity
        s.at = victim.position();
        s.from = s.at;
        s.r = 1.8F;
        s.life = LAND_LIFE;
        s.bornMs = net.minecraft.Util.getMillis();
        s.bornTick = now();
        s.seed = victim.getRandom().nextLong();
        s.H = Math.max(1.5F, victim.getBbHeight());

        // This is the same cap as for casts. Casts and landings share one list, so a burst of
        // landings can evict live casts.
        if (LIVE.size() >= MAX_LIVE) LIVE.remove(0);
        Cast c = new Cast(s, null, new int[]{ victim.getId() });
        c.land = true;
        LIVE.add(c);
    }

    private static Vec3[] resolve(int[] ids) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (ids == null || mc.level == null) return new Vec3[0];
        List<Vec3> out = new ArrayList<>();
        for (int id : ids) {
            Entity e = mc.level.getEntity(id);
            if (e != null) out.add(e.position());
        }
        return out.toArray(new Vec3[0]);
    }

    /** Keeps the entity's sheen alive for at least the given ticks. */
    static void sheenFor(int eid, int ticks) {
        if (eid < 0) return;
        long until = now() + ticks;
        // Merge keeps the later end tick. A shorter request never cuts short a sheen that is
        // already running.
        SHEEN_UNTIL.merge(eid, until, Math::max);
    }

    static void fury(int eid) {
        if (eid >= 0) FURY.add(eid);
    }

    // ------------------------------------------------------------------ //
    // Sheen
    // ------------------------------------------------------------------ //

    /** Sheen strength for an entity: full while in fury, otherwise fading over
     *  the last 6 ticks of its sheen. */
    public static float sheen(int eid) {
        if (FURY.contains(eid)) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            Entity e = mc.level == null ? null : mc.level.getEntity(eid);
            // Fury ends once the entity is back above half health.
            if (!(e instanceof LivingEntity living)
                    || !(living.getMaxHealth() > 0.0F)
                    || !(living.getHealth() / living.getMaxHealth() > FURY_HEALTH_FRACTION)) {
                return 1F;
            }
            // Above half health, fury is dropped for good. The timed sheen then decides the
            // strength.
            FURY.remove(eid);
        }
        Long until = SHEEN_UNTIL.get(eid);
        if (until == null) return 0F;
        long left = until - now();
        if (left <= 0) {
            SHEEN_UNTIL.remove(eid);
            return 0F;
        }
        // The sheen fades linearly over the last 6 ticks. With 3 ticks left the strength is 0.5,
        // and with 6 or more it is 1.
        return Math.min(1F, left / 6F);
    }

    /** Retires expired casts, marks superseded ones and applies trauma by cast age. */
    public static void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the level drops all state, including the world effects, so nothing carries
            // over into the next level.
            clearAll();
            return;
        }
        long t = now();
        // A cast lives while its age is at most its life, so a life of 16 stays for ticks 0
        // through 16, which is 17 ticks. A landing is handled the same way.
        LIVE.removeIf(c -> t - c.shot.bornTick > c.shot.life);
        for (Cast c : LIVE) {
            if (c.land || c.superseded) continue;

            // A world part for this caster and ability takes over the cast.
            if (SovereignWorldFx.hasPart(c.shot.eid, c.shot.act, c.shot.bornTick, LAND_SUPPRESS_TICKS)) {
                c.superseded = true;
                continue;
            }

            // Instant casts shake once they are a few ticks old; delayed ones do not.
            if (!c.traumaDone && t - c.shot.bornTick >= LAND_SUPPRESS_TICKS && !c.act.delayed()) {
                c.traumaDone = true;
                SovereignFxKit.trauma(c.shot.at, SovereignFxKit.traumaFor(c.act.tier()));
            }
        }
        // Fury entries for entities that are gone get pruned here. Otherwise, sheen only removes
        // them when it is queried.
        FURY.removeIf(id -> mc.level.getEntity(id) == null);
    }

    public static void clearAll() {
        LIVE.clear();
        RECENT.clear();
        SHEEN_UNTIL.clear();
        FURY.clear();
        SovereignWorldFx.clearAll();
    }

    // ------------------------------------------------------------------ //
    // Rendering
    // ------------------------------------------------------------------ //

    /** Additive pass for the live casts. */
    public static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        if (LIVE.isEmpty()) return;
        // The additive pass sends fog output to TypeSheen.SINK, and the fog pass sends additive
        // output there as well. Each pass writes to only one real buffer.
        draw(b, TypeSheen.SINK, false, cam, L, U, pt);
    }

    /** Fog pass for the live casts, then the world effects. */
    public static void renderFog(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        if (!LIVE.isEmpty()) draw(TypeSheen.SINK, fog, true, cam, L, U, pt);
        SovereignWorldFx.renderFog(fog, cam, L, U, pt);
    }

    private static void draw(VertexConsumer add, VertexConsumer fog, boolean fogPass,
                             Vec3 cam, Vector3f L, Vector3f U, float pt) {
        SovereignFxKit.Ctx c = CTX;
        c.add = add;
        c.fog = fog;
        c.fogPass = fogPass;
        c.cam = cam;
        c.L = L;
        c.U = U;
        c.pt = pt;
        // A cast that throws is dropped; the first such error is logged.
        for (int i = 0; i < LIVE.size(); i++) {
            Cast cast = LIVE.get(i);
            try {
                drawCast(c, cast, pt);
            } catch (RuntimeException e) {
                LIVE.remove(i--);
                reportOnce(e);
            }
        }
    }

    /**
     * This is set once and never reset, so only the first render error in the session gets logged.
     */
    private static boolean reported;

    static void reportOnce(RuntimeException e) {
        if (reported) return;
        reported = true;
        com.mojang.logging.LogUtils.getLogger()
                .error("Sovereign effect dropped after a render error", e);
    }

    /** An owner break drops its sheen and its held, channelled, pulsing and
     *  wyrmbreath casts. */
    static void onBreak(int eid) {
        SHEEN_UNTIL.remove(eid);
        // Landings are skipped before c.act is read, because a landing's act is null. Wyrmbreath
        // is matched by name even though its kind is CONE.
        LIVE.removeIf(c -> !c.land && c.shot.eid == eid && c.act != null
                && (c.act.kind() == Kind.HOLD || c.act.kind() == Kind.CHANNEL
                        || c.act.kind() == Kind.PULSES || "wyrmbreath".equals(c.shot.act)));
    }

    /** Draws a landing, or a cast's body and, until superseded, its fallback part. */
    private static void drawCast(SovereignFxKit.Ctx c, Cast cast, float pt) {
        SovereignFxKit.Shot s = cast.shot;
        SovereignFxKit.refresh(s, pt);

        if (cast.land) {
            // Full unless a world hit already landed nearby; settled once a tick old.
            if (!cast.landDecided) {
                // This is recomputed every frame until the landing is at least one tick old. A
                // world hit that arrives in that first tick still reduces the landing. After that,
                // s.full stays fixed even if hits come in later.
                s.full = !SovereignWorldFx.recentHit(s.type, s.act, s.at, s.bornTick,
                        LAND_SUPPRESS_TICKS, LAND_SUPPRESS_RADIUS);
                if (s.age >= 1F) cast.landDecided = true;
            }
            family(c, s, Mode.LAND);
            return;
        }

        family(c, s, Mode.BODY);

        // Stop the fallback once a world part for this cast appears.
        if (!cast.superseded
                && SovereignWorldFx.hasPart(s.eid, s.act, s.bornTick, LAND_SUPPRESS_TICKS)) {
            cast.superseded = true;
        }
        if (cast.superseded) return;

        fallback(c, cast);
    }

    enum Mode { PART, BODY, LAND, CROWN }

    /** Route a shot to the renderer for its type family. */
    static void family(SovereignFxKit.Ctx c, SovereignFxKit.Shot s, Mode mode) {
        if (BRUTES.contains(s.type)) SovereignFxBrutes.draw(c, s, mode);
        else if (WILDS.contains(s.type)) SovereignFxWilds.draw(c, s, mode);
        else SovereignFxMystics.draw(c, s, mode);
    }

    /** Draws a generic part for the cast's kind; remote casts draw none. */
    private static void fallback(SovereignFxKit.Ctx c, Cast cast) {
        SovereignFxKit.Shot base = cast.shot;
        Act a = cast.act;
        SovereignFxKit.Shot s = new SovereignFxKit.Shot(base.type, base.act, partFor(a.kind()));
        s.eid = base.eid;
        s.seed = base.seed;
        s.bornMs = base.bornMs;
        s.bornTick = base.bornTick;
        s.life = base.life;
        s.age = base.age;
        s.H = base.H;
        s.hw = base.hw;
        s.king = base.king;
        s.yaw = base.yaw;
        s.phase = 1;
        Vec3 feet = base.at;
        // With no resolved target, the point falls 4 blocks ahead along the cast's yaw.
        Vec3 first = base.targets.length > 0 ? base.targets[0]
                : feet.add(SovereignFxKit.fwd(base.yaw).scale(4.0));
        switch (a.kind()) {
            case CONE -> {
                s.at = feet; s.from = feet; s.r = a.r(); s.flight = a.halfDeg();
            }
            case ROAR -> {
                s.at = feet; s.from = feet;
                // A radius of 0 means the roar uses ROAR_BASE plus the half width. For example, 11
                // plus 1.5 gives 12.5. The literal 11F here equals ROAR_BASE.
                s.r = a.r() > 0 ? a.r() : 11F + base.hw;
            }
            case SLAM -> {
                s.at = feet; s.from = feet; s.r = a.r();
            }
            case CENTROID -> {
                s.at = centroid(base.targets, feet); s.from = feet; s.r = a.r();
            }
            case DUEL -> {
                s.at = first; s.from = feet; s.r = a.r();
            }
            case HOLD, CHANNEL -> {
                s.at = feet; s.from = feet; s.r = a.r();
            }
            case PULSES -> {
                // Dreamdust is centred on its targets and other pulses on the performer. With no
                // targets it also falls back to the performer's feet.
                s.at = "dreamdust".equals(base.act) ? centroid(base.targets, feet) : feet;
                s.from = feet; s.r = a.r(); s.flight = 0;
            }
            case PATH -> {
                s.at = first; s.from = feet; s.r = a.r(); s.flight = 0;
            }
            case REMOTE -> {
                // Remote casts draw no fallback part. Their effect comes only from the world
                // parts.
                return;
            }
        }
        family(c, s, Mode.PART);
    }

    private static String partFor(Kind k) {
        return switch (k) {
            case CONE -> "cone";
            case ROAR -> "hit";
            case SLAM -> "hit";
            case CENTROID -> "hit";
            case DUEL -> "hit";
            case HOLD, CHANNEL -> "hold";
            case PULSES -> "pulse";
            case PATH -> "path";
            case REMOTE -> "fall";
        };
    }

    static Vec3 centroid(Vec3[] pts, Vec3 fallback) {
        if (pts == null || pts.length == 0) return fallback;
        double x = 0, y = 0, z = 0;
        for (Vec3 p : pts) { x += p.x; y += p.y; z += p.z; }
        // This is the plain average of the points. For example, (0,0,0) and (4,2,0) give (2,1,0).
        // The caller guarantees the array is not empty, so there is no division by zero.
        return new Vec3(x / pts.length, y / pts.length, z / pts.length);
    }
}
