/*
 * Keeps the client-side record of sovereign boss effect shots sent by the server as pipe-separated
 * keys. accept parses a key into a SovereignFxKit.Shot, stores it in the bounded LIVE list and the
 * RECENT arrival log, and starts sheen, gesture and camera-shake side effects; shakes tied to a
 * travelling shot are deferred in IMPACT_PENDING. tick, called per client tick, expires state by
 * level game time and fires those deferred shakes, and render/renderFog draw every live shot
 * through one reused context. Package-level queries read LIVE and RECENT for the drawing code, and
 * all state is static and wiped by clearAll when there is no level.
 */
package com.telvivel.mod.combat.fx.sovereign;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.boss.geo.SovereignEntity;
import com.telvivel.mod.combat.boss.geo.SovereignStrikeSync;
import com.telvivel.mod.combat.fx.TypeSheen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds only static state and methods; the private constructor blocks instances.
 */
public final class SovereignWorldFx {
    private SovereignWorldFx() {
    }

    /**
     * Becomes true once any well-formed key passes accept, and stays true until clearAll.
     */
    public static boolean serverSpeaks() {
        return serverSpeaks;
    }

    /**
     * Scans RECENT newest-first and stops at the first arrival more than one tick old, so with
     * game time 100 only arrivals from ticks 99 and 100 count. Matches a shared shot (empty
     * suffix) of this entity whose act is not a static_ charge or discharge.
     */
    public static boolean justSpoke(int eid) {
        long t = now();
        for (int i = RECENT.size() - 1; i >= 0; i--) {
            Arrival a = RECENT.get(i);
            if (a.tick() < t - 1) {
                break;
            }
            if (a.eid() == eid && a.suffix().isEmpty() && !a.act().startsWith("static_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes keys shaped "name#type" and answers true only after the server has spoken, when name
     * is one of LEGACY_ECHOES, the type is remodeled, and a SovereignEntity of that type stands
     * near the point.
     */
    public static boolean isLegacyEcho(String rawKey, double x, double y, double z) {
        if (!serverSpeaks || rawKey == null) {
            return false;
        }
        int hash = rawKey.indexOf('#');
        if (hash < 0 || !LEGACY_ECHOES.contains(rawKey.substring(0, hash))) {
            return false;
        }
        String type = rawKey.substring(hash + 1);
        if (!SovereignFx.isRemodeledType(type)) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        // A zero-size box inflated by ECHO_RANGE is a 32-block cube around the point, not a
        // sphere.
        AABB box = new AABB(x, y, z, x, y, z).inflate(ECHO_RANGE);
        for (SovereignEntity king : mc.level.getEntitiesOfClass(SovereignEntity.class, box)) {
            if (type.equals(king.getSovType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Level game time, or 0 when no level is loaded; every bornTick and tick comparison uses this
     * clock.
     */
    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /**
     * Expected fields: [1] version, [2] type, [3] part, [4..12] nine integers, and an optional
     * [13] full life; fields[0] is not read. The -1 limit keeps trailing empty fields so the count
     * is exact.
     */
    public static void accept(String rawKey, double x, double y, double z, int duration) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || rawKey == null) {
            return;
        }
        String[] fields = rawKey.split("\\|", -1);
        // && binds tighter than ||, so this rejects a wrong field count or a wrong version.
        if (fields.length != FIELDS && fields.length != FIELDS_WITH_LIFE || !VERSION.equals(fields[1])) {
            return;
        }
        String type = fields[2];
        String part = fields[3];
        if (!SovereignFx.isRemodeledType(type) || !validPart(part)) {
            return;
        }

        // nums holds radius in tenths, yaw in degrees, the from-offset x/y/z in tenths, flight
        // ticks, seed, phase with bonus, and entity id.
        int[] nums = new int[9];
        int fullLife = duration;
        try {
            for (int i = 0; i < nums.length; i++) {
                nums[i] = Integer.parseInt(fields[4 + i]);
            }
            if (fields.length == FIELDS_WITH_LIFE) {
                fullLife = Integer.parseInt(fields[13]);
            }
        } catch (NumberFormatException e) {
            return;
        }
        // Set only after every number parsed, so a malformed key never flips the flag.
        serverSpeaks = true;

        // Shared parts keep the whole part as act with an empty suffix; others split at the last
        // underscore, so "wyrmbreath_cone" gives act "wyrmbreath" and suffix "cone", while a
        // leading or missing underscore is rejected.
        boolean shared = part.startsWith("rage_") || SHARED.contains(part);
        String act;
        String suffix;
        if (shared) {
            act = part;
            suffix = "";
        } else {
            int us = part.lastIndexOf('_');
            if (us <= 0) {
                return;
            }
            act = part.substring(0, us);
            suffix = part.substring(us + 1);
            if (!SUFFIXES.contains(suffix)) {
                return;
            }
        }

        // For non-shared shots the Shot's part field holds just the suffix, which is why later
        // checks compare o.part with "hold", "pulse" or "cone".
        SovereignFxKit.Shot s = new SovereignFxKit.Shot(type, act, shared ? part : suffix);
        s.at = new Vec3(x, y, z);
        s.from = s.at.add(nums[2] / 10.0, nums[3] / 10.0, nums[4] / 10.0);
        // Radius has a floor of half a block: 3 gives 0.5 and 25 gives 2.5.
        s.r = Math.max(0.5f, nums[0] / 10.0f);
        s.yaw = (float) (nums[1] * Math.PI / 180.0);
        s.flight = nums[5];
        s.seed = nums[6];
        // The units digit is the phase and 10 or more marks a bonus: 13 gives phase 3 with bonus,
        // 7 gives phase 7 without.
        s.phase = nums[7] % 10;
        s.bonus = nums[7] >= 10;
        s.eid = nums[8];
        // Life is at least one tick and covers both the sent duration and the optional full life.
        s.life = Math.max(1, Math.max(duration, fullLife));
        s.bornMs = Util.getMillis();
        s.bornTick = now();
        // Refreshed at partial tick 0 so the shot has derived state before its first frame.
        SovereignFxKit.refresh(s, 0f);

        // A flurry path resets the entity's count; each hit then stores its ordinal in flight, so
        // the third hit carries flight 3, which actTrauma reads.
        if ("flurryrush".equals(act)) {
            if ("path".equals(suffix)) {
                FLURRY_COUNT.put(s.eid, 0);
            }
            if ("hit".equals(suffix)) {
                int k = FLURRY_COUNT.getOrDefault(s.eid, 0) + 1;
                FLURRY_COUNT.put(s.eid, k);
                s.flight = k;
            }
        }

        if ("static_charge".equals(part)) {
            // A charge lives at least as long as its flight; a newer charge
            // with the same seed replaces the older one.
            s.life = Math.max(s.life, s.flight);
            LIVE.removeIf(o -> "static_charge".equals(o.part) && o.seed == s.seed);
        } else if ("static_discharge".equals(part)) {
            // A discharge ends any live charge with the same seed.
            LIVE.removeIf(o -> "static_charge".equals(o.part) && o.seed == s.seed);
        }
        s.life = Math.max(s.life, SovereignFxMystics.minLife(s));

        if (isCrownBolt(s)) {
            SovereignFx.sheenFor(s.eid, CROWN_BOLT_SHEEN_TICKS);
        }

        // A break adds itself to COLLAPSES when the entity has a live overcharge hold, then clears
        // that entity's breakable shots before the break itself is added.
        if ("break".equals(part)) {
            for (SovereignFxKit.Shot other : LIVE) {
                if (other.eid == s.eid && "overcharge".equals(other.act) && "hold".equals(other.part)) {
                    COLLAPSES.add(s);
                }
            }
            LIVE.removeIf(o -> o.eid == s.eid && breakable(o));
            SovereignFx.onBreak(s.eid);
        }

        // Drop the oldest shot once the live buffer is full.
        if (LIVE.size() >= MAX_LIVE) {
            LIVE.remove(0);
        }
        LIVE.add(s);

        // The arrival log stores flight clamped to zero and outlives the shot in LIVE.
        RECENT.add(new Arrival(s.eid, type, act, suffix, s.at, s.from, s.r, Math.max(0, s.flight), s.bornTick));
        if (RECENT.size() > RECENT_CAP) {
            RECENT.remove(0);
        }

        // Shared shots latch the gesture and use the shared shake table; non-shared shots shake on
        // cone and hit, and on path only when the act has no separate hit, either now or after the
        // flight via tick. fall, wake, pulse and hold add no shake here.
        if (shared) {
            SovereignStrikeSync.latchGesture(s.eid, type, part);
            if ("fury".equals(part)) {
                SovereignFx.fury(s.eid);
            }
            sharedTrauma(s);
        } else {
            if ("forgeguard".equals(act) && "hold".equals(suffix)) {
                SovereignFx.sheenFor(s.eid, s.life);
            }
            if ("cone".equals(suffix) || "hit".equals(suffix)) {
                actTrauma(s);
            } else if ("path".equals(suffix) && !PATH_WITH_HIT.contains(act)) {
                if (s.flight <= 0) {
                    actTrauma(s);
                } else {
                    IMPACT_PENDING.put(s, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Shots a break removes: holds, pulses, three rage parts, and wyrmbreath cones.
     */
    private static boolean breakable(SovereignFxKit.Shot o) {
        return "hold".equals(o.part) || "pulse".equals(o.part)
                || "rage_seize".equals(o.part) || "rage_jawfall".equals(o.part)
                || "rage_breath".equals(o.part)
                || ("cone".equals(o.part) && "wyrmbreath".equals(o.act));
    }

    /**
     * Accepts only a non-empty run of lowercase a-z and underscores; digits and capitals fail.
     */
    private static boolean validPart(String part) {
        if (part.isEmpty()) {
            return false;
        }
        for (int i = 0; i < part.length(); i++) {
            char ch = part.charAt(i);
            if ((ch < 'a' || ch > 'z') && ch != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Shake for non-shared shots, starting from the act's tier; an unknown act yields nothing.
     */
    private static void actTrauma(SovereignFxKit.Shot s) {
        SovereignFx.Act a = SovereignFx.spec(s.type, s.act);
        if (a == null) {
            return;
        }
        int tier = a.tier();
        if ("flurryrush".equals(s.act) && "hit".equals(s.part)) {
            // Only the later blows of a flurry shake the camera.
            if (s.flight >= 4) {
                SovereignFxKit.trauma(s.at, SovereignFxKit.TRAUMA_SIGNATURE);
            }
            return;
        }
        if ("wyrmbreath".equals(s.act) && "pulse".equals(s.part)) {
            // Breath pulses add no trauma.
            return;
        }
        if (isCrownBolt(s)) {
            // Crown bolts shake at a fixed strength, without throttling.
            SovereignFxKit.trauma(s.at, SovereignFxKit.TRAUMA_SIGNATURE);
            return;
        }
        // A bonus raises the tier by one, capped at 5, so tier 5 stays 5.
        if (s.bonus) {
            tier = Math.min(5, tier + 1);
        }
        float amount = SovereignFxKit.traumaFor(tier);
        // A bonus verdict overrides the tier table with a fixed 0.7.
        if ("verdict".equals(s.act) && s.bonus) {
            amount = 0.7f;
        }
        if (!throttled(s)) {
            SovereignFxKit.trauma(s.at, amount);
        }
    }

    /**
     * Maps each shared part to a shake; unlisted parts such as heralds and the static parts get 0
     * and no shake.
     */
    private static void sharedTrauma(SovereignFxKit.Shot s) {
        float amount = switch (s.part) {
            case "crownstrike", "enrage", "rise", "surge", "rage_charge", "rage_wingstorm",
                    "rage_gale", "rage_breath", "rage_volley" -> SovereignFxKit.TRAUMA_STRONG;
            case "fury", "rage_cleave", "rage_talondive", "rage_tail", "rage_jawfall",
                    "rage_burrow" -> SovereignFxKit.TRAUMA_HEAVY;
            case "rage_seize" -> SovereignFxKit.TRAUMA_SIGNATURE;
            case "takeoff", "rage_molt", "rage_eruption" -> SovereignFxKit.TRAUMA_LIGHT;
            case "break" -> BREAK_TRAUMA;
            default -> 0;
        };
        // A travelling skyfall waits in IMPACT_PENDING and tick gives it heavy shake on landing;
        // one with no flight shakes heavy at once.
        if ("rage_skyfall".equals(s.part)) {
            if (s.flight > 0) {
                IMPACT_PENDING.put(s, Boolean.TRUE);
            } else {
                amount = SovereignFxKit.TRAUMA_HEAVY;
            }
        }
        if (amount > 0f && !throttled(s)) {
            SovereignFxKit.trauma(s.at, amount);
        }
    }

    /**
     * Limits one shake per entity and act per TRAUMA_THROTTLE_TICKS, using arrival ticks. A
     * throttled call leaves the stored tick alone, so after a shake at 10 a try at 14 is blocked
     * and one at 15 passes.
     */
    private static boolean throttled(SovereignFxKit.Shot s) {
        String k = s.eid + "|" + s.act;
        Long last = LAST_TRAUMA.get(k);
        long t = s.bornTick;
        if (last != null && t - last < TRAUMA_THROTTLE_TICKS) {
            return true;
        }
        LAST_TRAUMA.put(k, t);
        return false;
    }

    /**
     * A crown bolt is an electric thundercall hit whose flight is exactly CROWN_BOLT_FLIGHT.
     */
    private static boolean isCrownBolt(SovereignFxKit.Shot s) {
        return "electric".equals(s.type) && "thundercall".equals(s.act) && "hit".equals(s.part)
                && s.flight == CROWN_BOLT_FLIGHT;
    }

    /**
     * Shots of one lash arrive for the same entity in the same tick with equal type, act and part.
     */
    private static boolean sameLash(SovereignFxKit.Shot o, SovereignFxKit.Shot s) {
        return o.eid == s.eid && o.bornTick == s.bornTick
                && o.type.equals(s.type) && o.act.equals(s.act) && o.part.equals(s.part);
    }

    /**
     * Counts the same-lash shots ahead of s in LIVE, so three matching hits in one tick get 0, 1
     * and 2; a shot not in LIVE gets 0.
     */
    static int hopOf(SovereignFxKit.Shot s) {
        int k = 0;
        for (SovereignFxKit.Shot o : LIVE) {
            if (o == s) {
                return k;
            }
            if (sameLash(o, s)) {
                k++;
            }
        }
        return 0;
    }

    /**
     * True when a non-bonus discharge of the same entity arrived within GROUND_THROUGH_TICKS and
     * lies within GROUND_THROUGH_RADIUS horizontally; height is ignored.
     */
    static boolean groundedThrough(SovereignFxKit.Shot s) {
        for (SovereignFxKit.Shot o : LIVE) {
            if ("static_discharge".equals(o.part) && !o.bonus && o.eid == s.eid
                    && Math.abs(o.bornTick - s.bornTick) <= GROUND_THROUGH_TICKS
                    && flatDistSqr(o.at, s.at) <= GROUND_THROUGH_RADIUS * GROUND_THROUGH_RADIUS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seeds of live static charges, narrowed to int, in LIVE order.
     */
    static List<Integer> chargedIds() {
        List<Integer> out = new ArrayList<>();
        for (SovereignFxKit.Shot o : LIVE) {
            if ("static_charge".equals(o.part)) {
                out.add((int) o.seed);
            }
        }
        return out;
    }

    /**
     * Returns the oldest matching live hold, or null.
     */
    static SovereignFxKit.Shot liveHold(int eid, String act) {
        for (SovereignFxKit.Shot o : LIVE) {
            if (o.eid == eid && "hold".equals(o.part) && act.equals(o.act)) {
                return o;
            }
        }
        return null;
    }

    static boolean collapses(SovereignFxKit.Shot s) {
        return COLLAPSES.contains(s);
    }

    /**
     * Looks for an arrival of this entity and act within tick ± window, scanning newest-first and
     * stopping below the lower bound.
     */
    static boolean hasPart(int eid, String act, long tick, int window) {
        for (int i = RECENT.size() - 1; i >= 0; i--) {
            Arrival a = RECENT.get(i);
            if (a.tick() < tick - window) {
                break;
            }
            if (a.tick() <= tick + window && a.eid() == eid && a.act().equals(act)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A break is shared, so its act is "break" and this finds any break at or after since.
     */
    static boolean brokeSince(int eid, long since) {
        for (int i = RECENT.size() - 1; i >= 0; i--) {
            Arrival a = RECENT.get(i);
            if (a.tick() < since) {
                break;
            }
            if (a.eid() == eid && "break".equals(a.act())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Path arrivals widen the lower bound by their flight, since a path lands later than it
     * arrived; the bound differs per arrival, so the scan continues rather than stopping. Reach is
     * the larger of radius and the arrival's radius plus COVER_SLACK: radius 1 with r 2 gives 3.5,
     * accepting squared distances up to 12.25.
     */
    static boolean recentHit(String type, String act, Vec3 at, long tick, int window, double radius) {
        for (int i = RECENT.size() - 1; i >= 0; i--) {
            Arrival a = RECENT.get(i);
            int span = "path".equals(a.suffix()) ? a.flight() : 0;
            if (a.tick() < tick - window - span) {
                continue;
            }
            if (a.tick() > tick + window || !COVERING.contains(a.suffix())
                    || !a.type().equals(type) || !a.act().equals(act)) {
                continue;
            }
            double reach = Math.max(radius, a.r() + COVER_SLACK);
            // Paths measure to the from-to-at segment, cones to their origin, hits and pulses to
            // their landing point, all on the horizontal plane.
            double d2 = "path".equals(a.suffix())
                    ? segmentDistSqr(at, a.from(), a.at())
                    : flatDistSqr(at, "cone".equals(a.suffix()) ? a.from() : a.at());
            if (d2 <= reach * reach) {
                return true;
            }
        }
        return false;
    }

    // Suffixes whose arrivals count as covering a hit in recentHit.
    private static final java.util.Set<String> COVERING = java.util.Set.of("hit", "path", "pulse", "cone");
    private static final double COVER_SLACK = 1.5;

    private static double flatDistSqr(Vec3 p, Vec3 q) {
        double dx = p.x - q.x;
        double dz = p.z - q.z;
        return dx * dx + dz * dz;
    }

    /**
     * Squared horizontal distance from p to segment ab, with the projection clamped to the ends.
     * For a=(0,0), b=(10,0), p=(4,3): t=0.4, closest point (4,0), result 9. A segment shorter than
     * 0.001 uses a.
     */
    private static double segmentDistSqr(Vec3 p, Vec3 a, Vec3 b) {
        double abx = b.x - a.x;
        double abz = b.z - a.z;
        double len2 = abx * abx + abz * abz;
        double t = len2 < 1.0e-6 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * abx + (p.z - a.z) * abz) / len2));
        double cx = a.x + abx * t - p.x;
        double cz = a.z + abz * t - p.z;
        return cx * cx + cz * cz;
    }

    /**
     * Without a level everything is cleared. A shot born at 100 with life 20 leaves LIVE at tick
     * 120.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clearAll();
            return;
        }
        long t = now();
        LIVE.removeIf(s -> t - s.bornTick >= s.life);
        COLLAPSES.removeIf(s -> t - s.bornTick >= s.life);
        RECENT.removeIf(a -> t - a.tick() > RECENT_WINDOW_TICKS);
        LAST_TRAUMA.entrySet().removeIf(e -> t - e.getValue() > RECENT_WINDOW_TICKS);
        // Deferred shakes fire once the flight has elapsed; an entry whose life ends first is
        // dropped without shaking. Rage parts get heavy shake without throttling; others go
        // through actTrauma.
        IMPACT_PENDING.entrySet().removeIf(e -> {
            SovereignFxKit.Shot s = e.getKey();
            if (t - s.bornTick >= s.life) {
                return true;
            }
            if (t - s.bornTick < s.flight) {
                return false;
            }
            if (s.part.startsWith("rage_")) {
                SovereignFxKit.trauma(s.at, SovereignFxKit.TRAUMA_HEAVY);
            } else {
                actTrauma(s);
            }
            return true;
        });
    }

    /**
     * Drops every live and recorded shot and resets serverSpeaks.
     */
    public static void clearAll() {
        serverSpeaks = false;
        LIVE.clear();
        RECENT.clear();
        LAST_TRAUMA.clear();
        FLURRY_COUNT.clear();
        IMPACT_PENDING.clear();
        COLLAPSES.clear();
    }

    /**
     * Additive pass: TypeSheen.SINK fills the fog slot.
     */
    public static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        if (LIVE.isEmpty()) {
            return;
        }
        draw(b, TypeSheen.SINK, false, cam, L, U, pt);
    }

    /**
     * Fog pass: the same drawing with the consumers swapped and fogPass set.
     */
    static void renderFog(VertexConsumer fog, Vec3 cam, Vector3f L, Vector3f U, float pt) {
        if (LIVE.isEmpty()) {
            return;
        }
        draw(TypeSheen.SINK, fog, true, cam, L, U, pt);
    }

    /**
     * One shared Ctx is refilled per call and reused for every shot. Each shot is refreshed to the
     * partial tick, then rage and shared parts go to SovereignRageFx and the rest to
     * SovereignFx.family.
     */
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
        for (int i = 0; i < LIVE.size(); i++) {
            SovereignFxKit.Shot s = LIVE.get(i);
            try {
                SovereignFxKit.refresh(s, pt);
                if (s.part.startsWith("rage_") || SHARED.contains(s.part)) {
                    SovereignRageFx.draw(c, s);
                } else {
                    SovereignFx.family(c, s, SovereignFx.Mode.PART);
                }
            } catch (RuntimeException e) {
                // A shot that throws is dropped, and i-- keeps the loop on the shot that slid into
                // its place.
                LIVE.remove(i--);
                SovereignFx.reportOnce(e);
            }
        }
    }

    /**
     * Flat snapshot of an accepted shot, kept in RECENT up to RECENT_WINDOW_TICKS after it may
     * have left LIVE.
     */
    private record Arrival(int eid, String type, String act, String suffix, Vec3 at, Vec3 from, float r,
            int flight, long tick) {
    }

    public static final String PREFIX = "primesov|";
    private static final String VERSION = "v1";
    private static final int FIELDS = 13;
    private static final int FIELDS_WITH_LIFE = 14;
    private static final double ECHO_RANGE = 16.0;
    private static final java.util.Set<String> LEGACY_ECHOES = java.util.Set.of(
            "reaction.breath", "reaction.stomp");
    /**
     * At this size accept evicts index 0, the earliest shot still held.
     */
    public static final int MAX_LIVE = 96;
    private static final int RECENT_CAP = 256;
    private static final int TRAUMA_THROTTLE_TICKS = 5;
    /**
     * Lifetime of RECENT entries and stored throttle ticks in tick; well above the 5-tick
     * throttle.
     */
    private static final long RECENT_WINDOW_TICKS = 40;
    private static final float BREAK_TRAUMA = 0.30f;
    /**
     * Parts that skip the act_suffix split; every rage_ part is treated the same way.
     */
    private static final java.util.Set<String> SHARED = java.util.Set.of("crownstrike", "break", "enrage", "fury", "heralds", "surge",
            "rise", "takeoff", "static_charge", "static_discharge");
    private static final String STATIC_CHARGE = "static_charge";
    private static final String STATIC_DISCHARGE = "static_discharge";
    private static final int CROWN_BOLT_FLIGHT = 1;
    private static final int CROWN_BOLT_SHEEN_TICKS = 20;
    private static final int GROUND_THROUGH_TICKS = 2;
    private static final double GROUND_THROUGH_RADIUS = 1.5;
    private static final java.util.Set<String> SUFFIXES = java.util.Set.of("cone", "fall", "wake", "path", "hit", "pulse", "hold");
    /**
     * Path shots of these acts never shake; their separate hit shots do.
     */
    private static final java.util.Set<String> PATH_WITH_HIT = java.util.Set.of("flurryrush",
            "spectralgrasp");

    /**
     * Both lists grow in arrival order, which the newest-first scans rely on to stop early.
     */
    private static final List<SovereignFxKit.Shot> LIVE = new ArrayList<>();
    private static final List<Arrival> RECENT = new ArrayList<>();
    /**
     * Keyed by "eid|act", holding the tick of the last shake that passed.
     */
    private static final Map<String, Long> LAST_TRAUMA = new HashMap<>();
    private static final Map<Integer, Integer> FLURRY_COUNT = new HashMap<>();
    /**
     * Used as a set of shots awaiting a landing shake.
     */
    private static final Map<SovereignFxKit.Shot, Boolean> IMPACT_PENDING = new HashMap<>();
    /**
     * Break shots that struck a live overcharge hold; expired with the same life rule as LIVE.
     */
    private static final Set<SovereignFxKit.Shot> COLLAPSES = new HashSet<>();
    private static final SovereignFxKit.Ctx CTX = new SovereignFxKit.Ctx();

    private static boolean serverSpeaks;
}
