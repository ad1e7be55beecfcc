package com.telvivel.mod.emote;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.combat.fx.IrisCompat;
import com.telvivel.mod.cutscene.theater.WickTheater;
import com.telvivel.mod.emote.api.EmoteBody;
import com.telvivel.mod.emote.api.EmoteCue;
import com.telvivel.mod.emote.api.EmoteCueContext;
import com.telvivel.mod.emote.api.EmoteCueInstance;
import com.telvivel.mod.emote.api.EmoteCueRegistry;
import com.telvivel.mod.emote.net.S2C_EmoteMarkPacket;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live cue instances and their per-tick + render dispatch.
 *
 * <p>FX are created when a cue comes due ({@link #start}) and ticked/rendered
 * until their own {@link EmoteCueInstance#tick} declares them finished. A cue
 * owned by a playback entry is stopped when that entry ends or is stopped;
 * entity-keyed cues (the tag marker) are raised and stopped by {@link #syncMark}.
 *
 * <p>Failure containment: an exception inside a cue drops that cue with one
 * logged line — never the session, the emote, or the client tick. Likewise an
 * unknown cue id is skipped at trigger time.
 */
public final class EmoteFx {
    private static final Logger LOGGER = LoggerFactory.getLogger("TelviVel");
    /** Live-instance backstop: the oldest instance is dropped on overflow. */
    public static final int MAX_LIVE = 160;
    /** Grace ticks a `stop()`ed instance gets to wind down before force-removal. */
    private static final int STOP_GRACE = 10;
    /**
     * Default lifetimes in ticks for cues that don't declare their own. A cue with
     * an explicit {@code dur=} never consults this. Unknown ids get 20.
     */
    private static final Map<String, Integer> DEFAULT_TICKS = Map.ofEntries(
        Map.entry("spark_burst", 8), Map.entry("heart_float", 30),
        Map.entry("heart_big", 40), Map.entry("knuckle_flash", 5),
        Map.entry("finger_burst", 10), Map.entry("snap_spark", 4),
        Map.entry("sparkle_pop", 14), Map.entry("puff_small", 12),
        Map.entry("think_dots", 30), Map.entry("tear_drops", 20),
        Map.entry("zzz_float", 40), Map.entry("sneeze_spray", 8),
        Map.entry("whiff_streak", 8), Map.entry("chest_burst", 10),
        Map.entry("dust_kick", 14), Map.entry("pat_dust", 6),
        Map.entry("victory_rays", 30), Map.entry("pinky_glow", 40),
        Map.entry("clink_splash", 8), Map.entry("beat_lines", 6),
        Map.entry("rps_rock", 30), Map.entry("rps_paper", 30),
        Map.entry("rps_scissors", 30), Map.entry("win_burst", 24),
        Map.entry("wrestle_bar", 0),
        Map.entry("slam_dust", 10), Map.entry("challenge_flare", 60),
        Map.entry("tag_marker", 0), Map.entry("tag_pop", 8),
        Map.entry("confetti_burst", 50), Map.entry("photo_flash", 4),
        Map.entry("countdown_digits", 60), Map.entry("huddle_glow", 60),
        Map.entry("throw_streak", 8), Map.entry("spin_trail", 20),
        Map.entry("serious_glint", 8), Map.entry("scan_sweep", 30),
        Map.entry("badge_shine", 40), Map.entry("trainer_card_holo", 80),
        Map.entry("shiny_stars", 30), Map.entry("bobber_splash", 12),
        Map.entry("fishing_line", 40), Map.entry("roar_wave", 16),
        Map.entry("munch_crumbs", 6), Map.entry("swirl_eyes", 40),
        Map.entry("dizzy_orbit", 40), Map.entry("gg_sparkle", 40),
        Map.entry("sweat_drops", 20), Map.entry("mind_blown_puff", 10),
        Map.entry("salt_sprinkle", 20), Map.entry("flex_lines", 10),
        Map.entry("breath_glow", 60), Map.entry("rain_cloud", 0),
        Map.entry("spotlight_cone", 0), Map.entry("exclaim_mark", 20),
        Map.entry("ditto_shimmer", 20), Map.entry("kick_streak", 8),
        Map.entry("splash_droplets", 10), Map.entry("disco_sparkle", 8),
        Map.entry("robot_sparks", 4), Map.entry("music_notes", 30),
        Map.entry("cymbal_flash", 8), Map.entry("wisp_trail", 30),
        Map.entry("snow_burst", 12), Map.entry("petal_fall", 40),
        Map.entry("firework_burst", 30), Map.entry("champion_sparkle", 40),
        Map.entry("ignite_flames", 40), Map.entry("tidal_arc", 40),
        Map.entry("bloom_flowers", 60), Map.entry("overcharge_arcs", 60),
        Map.entry("ice_encase", 50), Map.entry("ice_shatter", 20),
        Map.entry("kata_shockwave", 16), Map.entry("toxic_cloud", 50),
        Map.entry("quake_crack", 30), Map.entry("gust_spiral", 40),
        Map.entry("levitate_aura", 60), Map.entry("swarm_motes", 60),
        Map.entry("stone_chips", 16), Map.entry("fade_ghost", 50),
        Map.entry("dragon_outline", 50), Map.entry("shadow_cape", 40),
        Map.entry("iron_sheen", 50), Map.entry("twirl_trail", 40),
        Map.entry("crown_of_light", 40), Map.entry("crown_crush_burst", 20),
        Map.entry("storm_cloud", 60), Map.entry("storm_bolt", 12),
        Map.entry("glitch_body", 50), Map.entry("glitch_shards", 50),
        Map.entry("magma_cracks", 60), Map.entry("ember_rise", 60),
        Map.entry("mega_rainbow", 30), Map.entry("gold_statue", 60),
        Map.entry("gold_dust", 60), Map.entry("gold_backlight", 40),
        Map.entry("trophy_glint", 30));

    private EmoteFx() {}

    /** One live instance and its context. */
    private static final class Live {
        final EmoteCueInstance instance;
        final Context ctx;
        boolean stopping;
        int stopAge;
        Live(EmoteCueInstance instance, Context ctx) {
            this.instance = instance;
            this.ctx = ctx;
        }
    }

    /** Registered cue implementations by id. */
    private static final Map<String, EmoteCue> CUES = new HashMap<>();
    private static final List<Live> LIVE = new ArrayList<>();
    /** Cue ids that failed once — we log the exception a single time per id. */
    private static final Set<String> FAILED = new HashSet<>();

    /** Registers a cue under its id; a repeated id replaces the earlier cue with a warning. */
    public static final EmoteCueRegistry REGISTRY = (id, cue) -> {
        if (id == null || cue == null) return;
        if (CUES.put(id, cue) != null) {
            LOGGER.warn("Emotes: cue '{}' was registered twice; the later one stands", id);
        }
    };

    /** True when {@code id} resolves to a registered cue. */
    public static boolean known(String id) { return CUES.containsKey(id); }
    public static java.util.Set<String> ids() { return CUES.keySet(); }

    /**
     * {@code dur} fallback when the cue didn't declare one: the table above,
     * else 20.
     */
    public static int defaultTicks(String id) {
        return DEFAULT_TICKS.getOrDefault(id, 20);
    }

    /** The ids that carry an explicit default lifetime. */
    static java.util.Set<String> defaultTickIds() {
        return DEFAULT_TICKS.keySet();
    }

    /**
     * Instantiate a cue declared in the clip. The cue's anchor/of/dur/params land
     * here as-is; {@code dur} falls back to its per-id default when not declared.
     */
    static void start(EmotePlayback.Entry entry, EmoteClip.Cue cue) {
        EmoteCue impl = CUES.get(cue.fx());
        if (impl == null) return; // unknown id → skip it
        Context ctx = new Context(entry, entry.entityId, cue.fx(), cue.at(), cue.of(),
            cue.dur() >= 0 ? cue.dur() : defaultTicks(cue.fx()), cue.params(), cue.index());
        begin(impl, ctx);
    }

    private static void begin(EmoteCue impl, Context ctx) {
        EmoteCueInstance instance;
        try {
            instance = impl.start(ctx);
        } catch (RuntimeException e) {
            fail(ctx.fx, e);
            return; // cue never existed; the session carries on
        }
        if (instance == null) return; // the cue produced nothing to run
        // Eviction happens before the add, so LIVE never exceeds MAX_LIVE; index 0 is the oldest
        // because instances are only appended. The evicted cue gets no stop() call, so it can't
        // wind down.
        if (LIVE.size() >= MAX_LIVE) LIVE.remove(0); // bounded: the oldest is dropped
        LIVE.add(new Live(instance, ctx));
    }

    /** The entry's playback stopped or was replaced → its cues stop, with the
     *  usual wind-down grace before removal. */
    static void stopEntity(EmotePlayback.Entry entry) {
        for (Live live : LIVE) {
            // Cues already stopping are skipped so their grace count isn't restarted and stop()
            // isn't called twice.
            if (live.ctx.entry == entry && !live.stopping) stop(live);
        }
    }

    private static void stop(Live live) {
        live.stopping = true;
        try {
            live.instance.stop(live.ctx);
        } catch (RuntimeException e) {
            fail(live.ctx.fx, e);
            live.stopAge = STOP_GRACE; // already broken — drop next tick
        }
    }

    /** Evicts every entry-owned cue of the given entity at once; entity-keyed cues
     *  (the tag marker) are left to {@link #syncMark}. */
    static void dropEntity(int entityId) {
        // Removal is immediate, with no stop() and no grace. Cues with entry == null are skipped
        // so the mark flag alone governs the marker.
        LIVE.removeIf(live -> live.ctx.entityId == entityId && live.ctx.entry != null);
    }

    // ---- tag mark: the entity-keyed cue ---------------------------------------
    /** Reconcile the marker cue with the entity's mark flag: flag came up → raise
     *  the cue; anything else → stop it. {@code mark} 1 = you're the mark. */
    static void syncMark(int entityId, int mark) {
        Live existing = null;
        for (Live live : LIVE) {
            if (live.ctx.entityId == entityId && live.ctx.entry == null && TAG_MARKER.equals(live.ctx.fx)
                    && !live.stopping) {
                existing = live;
                break;
            }
        }
        if (mark == S2C_EmoteMarkPacket.MARK_TAG) {
            // A marker that is still winding down does not block a new one. In that case a second
            // instance is started next to it.
            if (existing != null && !existing.stopping) return;
            EmoteCue impl = CUES.get(TAG_MARKER);
            if (impl == null) return;
            // tag_marker takes no declared params/dur — hand it an inert context.
            begin(impl, new Context(null, entityId, TAG_MARKER, "above", null, 0, Map.of(), 0));
        } else if (existing != null && !existing.stopping) {
            stop(existing);
        }
    }

    static final String TAG_MARKER = "tag_marker";

    /** Advance one 20Hz client tick on every live instance. */
    public static void tick() {
        var it = LIVE.iterator();
        while (it.hasNext()) {
            Live live = it.next();
            boolean alive;
            try {
                alive = live.instance.tick(live.ctx);
            } catch (RuntimeException e) {
                fail(live.ctx.fx, e);
                alive = false; // a broken cue is a dropped cue
            }
            // age is bumped after tick(), so the first tick() sees age 0.
            live.ctx.age++;
            // Stopping instances get a bounded grace to wind down, then go.
            if (live.stopping && ++live.stopAge > STOP_GRACE) alive = false;
            // An owned cue switches off when its entity's playback ends...
            if (!live.stopping && live.ctx.entry != null && live.ctx.entry.ending) stop(live);
            // ...and even a cue that never learns to stop dies 200 ticks past its dur.
            if (live.ctx.duration > 0 && live.ctx.age > live.ctx.duration + 200) alive = false;
            if (!alive) it.remove();
        }
        // Body-FX drivers ride the same clock.
        EmoteBodyLayer.tick();
    }

    /** Immediate-mode render of every live instance. */
    public static void render(VertexConsumer additive, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float partialTick) {
        // Nothing is drawn during an Iris shadow pass.
        if (LIVE.isEmpty() || IrisCompat.shadowPass()) return;
        var it = LIVE.iterator();
        while (it.hasNext()) {
            Live live = it.next();
            if (live.ctx.unplaced() || live.ctx.hidden()) continue; // nowhere to draw, or hidden by the theater
            try {
                live.instance.render(additive, cam, camLeft, camUp, partialTick, live.ctx);
            } catch (RuntimeException e) {
                fail(live.ctx.fx, e);
                // A cue that throws while rendering is removed at once rather than at the next
                // tick.
                it.remove();
            }
        }
    }

    /** The fog pass: every live instance's fog geometry. */
    public static void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                 float partialTick) {
        if (LIVE.isEmpty() || IrisCompat.shadowPass()) return;
        var it = LIVE.iterator();
        while (it.hasNext()) {
            Live live = it.next();
            if (live.ctx.unplaced() || live.ctx.hidden()) continue;
            try {
                live.instance.renderFog(fog, cam, camLeft, camUp, partialTick, live.ctx);
            } catch (RuntimeException e) {
                fail(live.ctx.fx, e);
                it.remove();
            }
        }
    }

    /** Removes every live cue. */
    public static void clearAll() {
        LIVE.clear();
    }

    private static void fail(String fx, RuntimeException e) {
        // The 256 cap bounds the FAILED set. Once it is full, a new failing id is still dropped by
        // its caller, but nothing is logged for it.
        if (FAILED.size() < 256 && FAILED.add(fx)) {
            // One line, one stack per cue id — then silence.
            LOGGER.error("Emotes: cue '{}' failed and was dropped", fx, e);
        }
    }

    // ---- the per-cue context ------------------------------------------------
    private static final class Context implements EmoteCueContext {
        final EmotePlayback.Entry entry; // null for an entity-keyed cue
        final int entityId;
        final String fx;
        final String at;
        final String of;
        final int duration;
        final Map<String, String> params;
        final int cueIndex;
        final RandomSource random;
        int age;
        /** Last resolved anchor point per id — the frozen-anchor fallback. */
        final Map<String, Vec3> last = new HashMap<>();
        /** Inert entry for the entity-keyed shape, so poseSource() is never null. */
        final EmotePlayback.Entry rest;

        Context(EmotePlayback.Entry entry, int entityId, String fx, String at, String of,
                int duration, Map<String, String> params, int cueIndex) {
            this.entry = entry;
            this.entityId = entityId;
            this.fx = fx;
            this.at = at;
            this.of = of;
            this.duration = duration;
            this.params = params;
            this.cueIndex = cueIndex;
            // Deterministic randomness: the same session + entity + cue index
            // gives the same draws on every client.
            int sid = (entry != null && entry.session != null) ? entry.session.id : -1;
            // The three terms are multiplied by distinct odd constants and XORed, so sessions,
            // entities and cue indexes don't cancel each other out in the seed. Entity-keyed cues
            // have no session and use -1 for it.
            long seed = ((long) sid * 0x9E3779B97F4A7C15L)
                    ^ ((long) entityId * 0xC2B2AE3D27D4EB4FL)
                    ^ ((long) cueIndex * 374761393L);
            this.random = RandomSource.create(seed);
            // Only entity-keyed contexts get a placeholder entry, so poseSource() has something to
            // pose from.
            rest = entry == null ? new EmotePlayback.Entry(entityId) : null;
        }

        private EmotePlayback.Entry poseSource() { return entry != null ? entry : rest; }

        /**
         * No entry (an entity-keyed cue) AND no player entity in the level:
         * nothing to anchor and nothing to draw against, so rendering skips it.
         */
        boolean unplaced() {
            return entry == null && player() == null;
        }

        boolean hidden() {
            AbstractClientPlayer p = player();
            return p != null && WickTheater.hides(p);
        }

        @Override public int entityId() { return entityId; }

        @Override public AbstractClientPlayer player() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return null;
            Entity e = mc.level.getEntity(entityId);
            return e instanceof AbstractClientPlayer p ? p : null;
        }

        @Override public String emoteId() {
            return entry != null && entry.session != null ? entry.session.emoteId
                : "tag_you_re_it"; // the entity-keyed cue belongs to the tag emote
        }

        @Override public int sessionId() { return entry != null && entry.session != null ? entry.session.id : -1; }

        @Override public int age() { return age; }

        @Override public int duration() { return duration; }

        @Override public Vec3 anchor(float partialTick) {
            String id = at != null ? at : "feet";
            // `of=ROLE`: attach to another participant's anchor, falling back to
            // its last resolved point, then to the participant's position.
            if (of != null && entry != null && entry.session != null) {
                S2C_EmoteSessionPacket.Participant p = entry.session.byRole(of);
                if (p != null && p.entityId() != entityId) {
                    EmotePlayback.Entry other = EmotePlayback.get(p.entityId());
                    Entity body = Minecraft.getInstance().level == null ? null
                        : Minecraft.getInstance().level.getEntity(p.entityId());
                    if (other != null && body instanceof LivingEntity living) {
                        Vec3 v = EmoteAnchors.world(other, living, id, partialTick);
                        // The key is prefixed with the role so another participant's point never
                        // overwrites this entity's own anchor of the same id.
                        if (v != null) last.put(of + ":" + id, v);
                    }
                    Vec3 kept = last.get(of + ":" + id);
                    // With no resolved point yet, the participant's packet position is used.
                    return kept != null ? kept : new Vec3(p.x(), p.y(), p.z());
                }
            }
            return anchor(id, partialTick);
        }

        @Override public Vec3 anchor(String anchorId, float partialTick) {
            AbstractClientPlayer player = player();
            if (player != null) {
                Vec3 v = EmoteAnchors.world(poseSource(), player, anchorId, partialTick);
                if (v != null) {
                    // The cap is a backstop: arbitrary anchor ids must not grow
                    // this map without bound.
                    if (last.size() < 32 || last.containsKey(anchorId)) last.put(anchorId, v);
                    return v;
                }
            }
            // Frozen-anchor fallback: an unresolvable owner → last resolved point,
            // else the session's last-known position of this slot.
            Vec3 kept = last.get(anchorId);
            if (kept != null) return kept;
            if (entry != null && entry.session != null) {
                S2C_EmoteSessionPacket.Participant p = entry.session.participant(entry.slot);
                if (p != null) return new Vec3(p.x(), p.y(), p.z());
            }
            // This is reached only when there is no player, no cached point and no session slot.
            return Vec3.ZERO; // unplaced context only — render-time guards skip it first
        }

        @Override public Vec3 forward(float partialTick) {
            AbstractClientPlayer player = player();
            // Without a player, +Z is the fallback forward and -X the fallback right.
            if (player == null) return new Vec3(0, 0, 1);
            return EmoteAnchors.forward(EmoteAnchors.bodyYaw(player, partialTick));
        }

        @Override public Vec3 right(float partialTick) {
            AbstractClientPlayer player = player();
            if (player == null) return new Vec3(-1, 0, 0);
            return EmoteAnchors.right(EmoteAnchors.bodyYaw(player, partialTick));
        }

        @Override public float param(String key, float def) {
            String v = params.get(key);
            if (v == null) return def;
            try {
                return Float.parseFloat(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        @Override public String param(String key, String def) {
            return params.getOrDefault(key, def);
        }

        @Override public int color(String key, int defaultRgb) {
            return EmoteColors.parse(params.get(key), this::sessionParam, defaultRgb);
        }

        @Override public String sessionParam(String key) {
            if (entry == null || entry.session == null) return null;
            // `bar` is computed from the session at the current time.
            if ("bar".equals(key)) return Double.toString(entry.session.bar(EmoteClient.now()));
            return entry.session.params.get(key);
        }

        @Override public boolean ownView() {
            Minecraft mc = Minecraft.getInstance();
            return mc.player != null && mc.player.getId() == entityId;
        }

        /**
         * Flashes on other players are drawn at 35% strength, and only our own view gets full
         * strength.
         */
        @Override public float flashScale() { return ownView() ? 1f : 0.35f; }

        @Override public RandomSource random() { return random; }

        @Override
        public EmoteBody body() {
            return (style, argb, strength) -> EmoteBodyLayer.request(entityId, style, argb, strength);
        }
    }

    /** Cue color values: "type:NAME" maps to that FxStyle's core, "clan" to the
     *  session's clan_color, anything else is read as "#RRGGBB"; malformed values
     *  fall back to the default. The session lookup is injected. */
    static final class EmoteColors {
        private EmoteColors() {}

        static int parse(String value, java.util.function.Function<String, String> sessionParam, int defaultRgb) {
            if (value == null || value.isEmpty()) return defaultRgb;
            // The 0xFFFFFF mask removes alpha so that only RGB reaches the caller.
            if (value.startsWith("type:")) return FxStyle.of(value.substring(5)).core() & 0xFFFFFF;
            if (value.equals("clan")) return hex(sessionParam.apply("clan_color"), defaultRgb);
            return hex(value, defaultRgb);
        }

        /** "#RRGGBB" → rgb, or the default. Anything else is rejected, not parsed
         *  partially. */
        static int hex(String value, int defaultRgb) {
            // The length-7 check rejects short forms such as "#FFF" and forms with alpha such as
            // "#AARRGGBB".
            if (value == null || value.length() != 7 || value.charAt(0) != '#') return defaultRgb;
            try {
                return Integer.parseInt(value.substring(1), 16) & 0xFFFFFF;
            } catch (NumberFormatException e) {
                return defaultRgb;
            }
        }
    }
}
