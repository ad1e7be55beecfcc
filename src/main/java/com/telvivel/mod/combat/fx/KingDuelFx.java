package com.telvivel.mod.combat.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.boss.geo.SovereignAnimState;
import com.telvivel.mod.combat.boss.geo.SovereignEntity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Client-side effects of the king's duel: the reform, the feeding, the kneel, the bubble and
 * the escape portal. Each effect is started by an effect string from the server and drawn in
 * two passes, a light one and a dark (fog) one.
 */
public final class KingDuelFx {

    /** The measured flee silhouette that sizes the escape portal and the bubble. */
    private static final ResourceLocation SILHOUETTE = ResourceLocation.fromNamespaceAndPath("telvivel", "king/flee_silhouette.json");

    /** Sound played when the portal pops. */
    private static final ResourceLocation POP_SOUND = ResourceLocation.fromNamespaceAndPath("telvivel", "king_rite.portal_pop");

    private static final int CRIMSON = 0xE0203F, CRIMSON_HOT = 0xFF5A6E, EMBER = 0xFF8A70;
    private static final int BLOOD = 0x7A0A16, BLOOD_DEEP = 0x3A0309;
    private static final int VIOLET = 0x9A3CFF, VIOLET_HOT = 0xC98BFF, VIOLET_DEEP = 0x3A0E6E;
    private static final int PALE = 0xFFE2EA, INK = 0x040108, INK_VIOLET = 0x16062C;
    private static final int DUST = 0x3E3638, DUST_LIGHT = 0x6E6266;

    /** The mouth relative to the head bone, in model pixels. */
    private static final float[] MOUTH_FROM_HEAD = new float[] { 0f, 0.5f, -5.0f };
    private static final double MOUTH_UP = 12.58, MOUTH_AHEAD = 1.31; // fallback mouth offset when the head bone can't be read

    /** Ticks before the drink starts to flow. */
    private static final int FEED_LIFT = 40;
    /** Ticks a droplet takes along the arc. */
    private static final int BLOOD_FLIGHT = 18;
    private static final int DROPLETS = 120;
    private static final int BUBBLE_GROW = 12;
    private static final int KNEEL_TICKS = 50, POP_TICKS = 34;

    private static final class Reform {
        int king;
        long start;
        int max;
        double x, y, z;
        long ended = -1;
    }

    private static final class Feed {
        int king, victim;
        long start;
        int drain;
        long ended = -1;
        float endClock;
        double floorY = Double.NaN;
        Vec3 from = Vec3.ZERO, to = Vec3.ZERO;
    }

    private static final class Kneel {
        double x, y, z;
        long start;
        long seed;
    }

    private static final class Bubble {
        int king; // one bubble per king; a newer packet replaces its timing
        long start;
        int life;
    }

    /**
     * A flee's escape portal, one per king. Its radius is recomputed every frame from the
     * measured silhouette and the king's height above the portal floor.
     */
    private static final class Portal {
        int king;
        long start;
        int open; // ticks the portal takes to open
        double x, y, z; // the portal's centre, on its plane
        boolean seen; // the king's entity has been seen while the portal was live
        boolean snapping; // the portal is shrinking shut
        boolean popped; // the portal has closed and burst
        float snapAt; // age at which the snap began
        float r0; // radius the snap shrinks from
        float popAt; // age at the pop
        float lastR; // radius drawn last frame
        float frameR; // this frame's radius
        long goneSince = -1; // game time the king was first missing after being seen
    }

    private static final Map<Integer, Reform> REFORMS = new HashMap<>();
    private static final Map<Integer, Feed> FEEDS = new HashMap<>();
    private static final Map<Integer, Bubble> BUBBLES = new HashMap<>();
    private static final Map<Integer, Portal> PORTALS = new HashMap<>();
    private static final List<Kneel> KNEELS = new ArrayList<>();

    private static final Random SEEDS = new Random();

    private KingDuelFx() {
    }

    public static boolean accepts(String kind) {
        return kind.startsWith("kingreform_")
                || kind.startsWith("kingfeed_")
                || kind.startsWith("kingfeedend_")
                || kind.equals("kingkneel")
                || kind.startsWith("kingbubble_")
                || kind.startsWith("kingportal_");
    }

    public static void accept(String kind, double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        try {
            if (kind.equals("kingkneel")) {
                Kneel k = new Kneel();
                k.x = x; k.y = y; k.z = z; k.start = now; k.seed = SEEDS.nextLong();
                // At most eight kneels are kept; the oldest is dropped first.
                if (KNEELS.size() >= 8) KNEELS.remove(0);
                KNEELS.add(k);
                return;
            }
            if (kind.startsWith("kingfeedend_")) {
                // end all feeds of a king, or only the one of the given victim
                String[] e = kind.substring("kingfeedend_".length()).split("_");
                int king = Integer.parseInt(e[0]);
                Integer only = e.length > 1 ? Integer.parseInt(e[1]) : null;
                for (Feed f : FEEDS.values()) {
                    if (f.king == king && f.ended < 0 && (only == null || f.victim == only)) {
                        f.ended = now;
                        f.endClock = FxClock.ticks();
                    }
                }
                return;
            }
            // remaining kinds carry their ints after the prefix: _<king>_<rest…>
            String[] p = kind.substring(kind.indexOf('_') + 1).split("_");
            int king = Integer.parseInt(p[0]);
            if (kind.startsWith("kingreform_")) {
                Reform r = REFORMS.computeIfAbsent(king, id -> new Reform());
                r.king = king;
                r.max = Integer.parseInt(p[1]);
                // The packet carries the elapsed ticks, so start is set back in time; a client
                // joining mid effect sees it at the right stage.
                r.start = now - Integer.parseInt(p[2]); // the packet carries the elapsed ticks
                r.x = x; r.y = y; r.z = z;
                r.ended = -1;
            } else if (kind.startsWith("kingfeed_")) {
                int victim = Integer.parseInt(p[1]);
                Feed f = FEEDS.get(victim);
                // A feed is keyed by victim; a different king or an ended feed on the same victim
                // starts a fresh record so the fall-off of the old one is not revived.
                if (f == null || f.king != king || f.ended >= 0) {
                    f = new Feed();
                    FEEDS.put(victim, f);
                }
                f.king = king;
                f.victim = victim;
                f.drain = Integer.parseInt(p[2]);
                f.start = now - Integer.parseInt(p[3]);
            } else if (kind.startsWith("kingbubble_")) {
                Bubble b = BUBBLES.computeIfAbsent(king, id -> new Bubble());
                b.king = king;
                b.life = Math.max(1, Integer.parseInt(p[1]));
                b.start = now - Integer.parseInt(p[2]);
            } else if (kind.startsWith("kingportal_")) {
                Portal live = PORTALS.get(king);
                // A portal that is already snapping or popped ignores further packets, so a late
                // resend cannot reopen it.
                if (live != null && (live.snapping || live.popped)) return; // a closing portal is not reopened
                Portal g = live != null ? live : new Portal();
                g.king = king;
                g.open = Math.max(1, Integer.parseInt(p[1]));
                g.start = now - Integer.parseInt(p[2]);
                g.x = x; g.y = y; g.z = z;
                PORTALS.put(king, g);
            }
        } catch (RuntimeException ignored) {
            // malformed effect strings are ignored
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clearAll();
            return;
        }
        long now = mc.level.getGameTime();
        // A reform is dropped 30 ticks after its planned length, or 24 ticks after it ended, which
        // leaves room for the 18-tick burst and the 20-tick fade.
        REFORMS.values().removeIf(r -> now - r.start > r.max + 30 || r.ended >= 0 && now - r.ended > 24);
        // An ended feed lives 30 ticks for the falling droplets; a live one is dropped after lift,
        // drain and one pass of the droplet count.
        FEEDS.values().removeIf(f -> (f.ended >= 0 && now - f.ended > 30) || now - f.start > FEED_LIFT + f.drain + DROPLETS);
        BUBBLES.values().removeIf(b -> now - b.start > b.life);
        KNEELS.removeIf(k -> now - k.start > KNEEL_TICKS);
        // The 400-tick cap removes a portal whose king never finishes the ascent, whether it is
        // popped or not.
        PORTALS.values().removeIf(g -> g.popped && age(g.start, 0f) - g.popAt > POP_TICKS || now - g.start > 400);
        // a reform ends once the king's active ability is "risen"
        for (Reform r : REFORMS.values()) {
            if (r.ended >= 0) continue;
            Entity king = mc.level.getEntity(r.king);
            if (king instanceof SovereignEntity s && "risen".equals(SovereignAnimState.activeAbility(s))) r.ended = now;
        }
    }

    public static void clearAll() {
        REFORMS.clear();
        FEEDS.clear();
        BUBBLES.clear();
        PORTALS.clear();
        KNEELS.clear();
    }

    /** Ticks since game time {@code start}, including the partial tick. */
    private static float age(long start, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0f : (mc.level.getGameTime() - start) + partialTick;
    }

    private static Entity entity(int id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Entity e = mc.level.getEntity(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** Draws the light layer of every active effect. */
    public static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float partialTick) {
        if (REFORMS.isEmpty() && FEEDS.isEmpty() && BUBBLES.isEmpty() && PORTALS.isEmpty() && KNEELS.isEmpty()) return;
        float clock = FxClock.ticks();
        for (Reform r : REFORMS.values()) reformLight(b, cam, L, U, r, partialTick, clock);
        for (Feed f : FEEDS.values()) feedLight(b, cam, L, U, f, partialTick, clock);
        for (Kneel k : KNEELS) kneelLight(b, cam, L, U, k, partialTick);
        for (Bubble w : BUBBLES.values()) bubble(b, cam, w, partialTick, clock);
        for (Portal g : PORTALS.values()) {
            Silhouette s = silhouette();
            // The radius is computed here, once per frame in the light pass, and stored in frameR
            // for portalDark; the fog pass must run after this one or it draws last frame's
            // radius.
            g.frameR = s == null ? 0f : portalRadius(g, s, partialTick);
            portalLight(b, cam, L, U, g, partialTick, clock);
        }
    }

    /** Draws the dark (fog) layer of every active effect. */
    public static void renderFog(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float partialTick) {
        if (REFORMS.isEmpty() && FEEDS.isEmpty() && PORTALS.isEmpty() && KNEELS.isEmpty()) return;
        float clock = FxClock.ticks();
        for (Reform r : REFORMS.values()) reformDark(b, cam, L, U, r, partialTick, clock);
        for (Feed f : FEEDS.values()) feedDark(b, cam, L, U, f, partialTick, clock);
        for (Kneel k : KNEELS) kneelDark(b, cam, L, U, k, partialTick);
        for (Portal g : PORTALS.values()) portalDark(b, cam, L, U, g, partialTick, clock);
    }

    // ---- points on the king ----

    private static Vec3 forward(Entity king, float partialTick) {
        float yaw = king instanceof LivingEntity l ? Mth.rotLerp(partialTick, l.yBodyRotO, l.yBodyRot) : king.getYRot();
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * A point given in model pixels relative to a bone, pushed through the bone's world-space
     * matrix. Null while the bone isn't tracked yet (tracking starts for the next frame), or when
     * the result lies implausibly far from the body.
     */
    private static Vec3 bonePoint(Entity king, String bone, float[] local, float partialTick) {
        try {
            var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(king);
            if (!(renderer instanceof GeoEntityRenderer<?> geo)) return null;
            java.util.Optional<GeoBone> found = geo.getGeoModel().getBone(bone);
            if (found.isEmpty()) return null;
            GeoBone gb = found.get();
            if (!gb.isTrackingMatrices()) {
                gb.setTrackingMatrices(true);
                return null;
            }
            org.joml.Matrix4f m = gb.getWorldSpaceMatrix();
            // pixels to blocks, with x mirrored
            Vector4f v = new Vector4f(-local[0] / 16f, local[1] / 16f, local[2] / 16f, 1f);
            m.transform(v);
            // An all-zero result is taken as a matrix that was never filled, not as a real point
            // at the world origin.
            if (v.x == 0 && v.y == 0 && v.z == 0) return null;
            // The world matrix is at the entity's last tick position, so the partial-tick offset
            // is added to match the interpolated body.
            Vec3 world = new Vec3(v.x, v.y, v.z).add(king.getPosition(partialTick).subtract(king.position()));
            // a point far outside the body is a stale matrix, not a real position
            double reach = Math.max(4.0, com.telvivel.mod.combat.boss.SovereignScale.drawnHeight(king) * 1.5);
            return world.distanceToSqr(king.getPosition(partialTick)) > reach * reach ? null : world;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The mouth: a point on the head bone, or a fixed offset from the feet as fallback. */
    private static Vec3 mouth(Entity king, float partialTick) {
        Vec3 at = bonePoint(king, "head", MOUTH_FROM_HEAD, partialTick);
        if (at != null) return at;
        return king.getPosition(partialTick)
                .add(forward(king, partialTick).scale(MOUTH_AHEAD))
                .add(0, MOUTH_UP, 0);
    }

    /** A bone's world point from SovereignScale, or a point straight above the feet as fallback. */
    private static Vec3 bone(Entity king, String name, double fallbackUp, float partialTick) {
        Vec3 at = com.telvivel.mod.combat.boss.SovereignScale.bonePosition(king, name, partialTick);
        return at != null ? at : king.getPosition(partialTick).add(0, fallbackUp, 0);
    }

    // ---- deterministic 0..1 values from a seed ----

    private static float hash(long seed, int i, int k) {
        // Mixes seed, index and channel into 64 bits; the top 24 bits give a value in [0, 1), so
        // the same seed always yields the same particle.
        long h = seed + i * -7046029254386353131L + k * -4417276706812531889L;
        h ^= h >>> 31;
        h *= 9202493588570546565L;
        h ^= h >>> 27;
        h *= -9089707755183418291L;
        h ^= h >>> 33;
        return (h >>> 40) / 16777216f;
    }

    private static float smooth(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    // ---- the reform: fragments spiralling in to the bones ----

    // the bones fragments fly to, with fallback heights above the feet
    private static final String[] REFORM_BONES = { "head", "chest", "hand_l", "hand_r", "wing_root_l", "wing_root_r" };
    private static final double[] REFORM_FALLBACK = { 14, 10, 4, 4, 11, 11 };
    private static final int FRAGMENTS = 70;
    private static final int MOTES = 96;

    /**
     * One particle's position at life fraction {@code u}: a shrinking spiral rising from the
     * floor, then a hard pull to its bone.
     */
    private static Vec3 reformPath(Reform r, Vec3 floor, Vec3[] homes, int i, float u, long seed) {
        double ring = 10f + 14f * hash(seed, i, 1);
        double a0 = 2 * Math.PI * hash(seed, i, 2);
        Vec3 home = homes[i % homes.length];
        // The first 72% of life is the spiral, the rest the pull; the pull starts from exactly
        // where the spiral ends, so the two halves join.
        if (u < 0.72f) {
            float t = u / 0.72f;
            float e = t * t * (3 - 2 * t);
            double rad = ring * (1 - 0.78 * e);
            double ang = a0 + (1.6 + 0.8 * hash(seed, i, 3)) * Math.PI * 2 * e;
            double lift = 0.3 + (home.y - floor.y) * 0.75 * e + Math.sin(t * Math.PI) * 1.2;
            return new Vec3(floor.x + Math.cos(ang) * rad, floor.y + lift, floor.z + Math.sin(ang) * rad);
        }
        float t = (u - 0.72f) / 0.28f;
        float e = t * t * t; // closes hard
        double ring2 = ring * 0.22;
        double ang2 = a0 + (1.6 + 0.8 * hash(seed, i, 3)) * Math.PI * 2;
        Vec3 from = new Vec3(floor.x + Math.cos(ang2) * ring2, floor.y + 0.3 + (home.y - floor.y) * 0.75, floor.z + Math.sin(ang2) * ring2);
        return from.lerp(home, e);
    }

    /** 0..1 envelope: fades in over 20 ticks, out after the end or before the timeout. */
    private static float reformStrength(Reform r, float age, long now) {
        float in = Math.min(1f, age / 20f);
        float out = r.ended >= 0 ? Math.max(0f, 1f - (now - r.ended) / 20f)
                : Math.min(1f, Math.max(0f, (r.max - age) / 20f));
        return in * out;
    }

    private static Vec3[] reformHomes(Entity king, float partialTick) {
        Vec3[] homes = new Vec3[REFORM_BONES.length];
        for (int k = 0; k < homes.length; k++) homes[k] = bone(king, REFORM_BONES[k], REFORM_FALLBACK[k], partialTick);
        return homes;
    }

    private static void reformDark(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Reform r, float partialTick, float clock) {
        Entity king = entity(r.king);
        if (king == null) return;
        Minecraft mc = Minecraft.getInstance();
        float age = age(r.start, partialTick);
        float str = reformStrength(r, age, mc.level.getGameTime());
        if (str <= 0) return;
        Vec3 floor = king.getPosition(partialTick);
        Vec3[] homes = reformHomes(king, partialTick);
        long seed = r.king * 31L + 7;
        for (int i = 0; i < FRAGMENTS; i++) {
            float period = 64f + 34f * hash(seed, i, 4);
            // Each fragment runs its own loop of 64 to 98 ticks with a random phase, so u cycles
            // 0..1 without all fragments moving together.
            float u = ((clock + period * hash(seed, i, 5)) % period) / period;
            Vec3 p = reformPath(r, floor, homes, i, u, seed);
            // Fades in over the first eighth of the loop and out over the last 5%, so the wrap
            // from 1 back to 0 is not seen.
            float fade = Math.min(1f, u * 8f) * (u > 0.95f ? (1f - u) / 0.05f : 1f) * str;
            double spin = clock * (0.08 + 0.1 * hash(seed, i, 6)) + i;
            double len = (0.45 + 0.5 * hash(seed, i, 7)) * (1 - 0.5 * Math.max(0f, u - 0.72f) / 0.28f);
            Vec3 dir = new Vec3(Math.cos(spin) * Math.cos(spin * 0.7), Math.sin(spin * 0.9), Math.sin(spin) * Math.cos(spin * 0.7));
            Vec3 a = p.subtract(dir.scale(len * 0.5)), c = p.add(dir.scale(len * 0.5));
            FxGeometry.shard(b, cam, a, c, 0.100f + 0.08f * hash(seed, i, 8), u > 0.72f ? BLOOD_DEEP : INK_VIOLET, INK, 0.92f * fade);
        }
        if (r.ended >= 0) {
            // after the reform ends, a burst of ink from the chest
            float t = (mc.level.getGameTime() - r.ended + partialTick) / 18f;
            if (t < 1f) {
                Vec3 chest = homes[1];
                // The burst uses a fixed seed so its 26 directions stay the same every frame.
                Random rng = new Random(seed);
                for (int i = 0; i < 26; i++) {
                    double a = rng.nextDouble() * Math.PI * 2;
                    double e = (rng.nextDouble() - 0.4) * 1.2;
                    Vec3 d = new Vec3(Math.cos(a) * Math.cos(e), Math.sin(e), Math.sin(a) * Math.cos(e));
                    float out = 1 - (1 - t) * (1 - t);
                    Vec3 p = chest.add(d.scale(1.5 + 9.0f * out));
                    FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 1.0f + 2.2f * out, INK, INK, 0.75f * (1 - t), 9);
                }
            }
        }
    }

    private static void reformLight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Reform r, float partialTick, float clock) {
        Entity king = entity(r.king);
        if (king == null) return;
        Minecraft mc = Minecraft.getInstance();
        float age = age(r.start, partialTick);
        float str = reformStrength(r, age, mc.level.getGameTime());
        Vec3 floor = king.getPosition(partialTick);
        Vec3[] homes = reformHomes(king, partialTick);
        long seed = r.king * 131L + 3;
        if (str > 0) {
            for (int i = 0; i < MOTES; i++) {
                float period = 44f + 30f * hash(seed, i, 4);
                float u = ((clock + period * hash(seed, i, 5)) % period) / period;
                Vec3 p = reformPath(r, floor, homes, i, u, seed);
                float fade = Math.min(1f, u * 6f) * str;
                FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 0.100f + 0.07f * hash(seed, i, 9), CRIMSON_HOT, CRIMSON, 0.85f * fade, 8);
                if (u > 0.74f) {
                    // a short hot trail during the final pull
                    Vec3 back = reformPath(r, floor, homes, i, Math.max(0.72f, u - 0.04f), seed);
                    FxGeometry.ribbon(b, cam, L, U, new Vec3[] { back, p }, 0.02f, 0.12f, CRIMSON, CRIMSON_HOT, 0f, 0.7f * fade);
                }
                if (u > 0.975f) {
                    // a flash at the bone as the mote arrives
                    Vec3 home = homes[i % homes.length];
                    float f = (u - 0.975f) / 0.025f;
                    FxGeometry.puff(b, cam, L, U, home.x, home.y, home.z, 0.4f + 0.6f * f, PALE, CRIMSON, 0.6f * (1 - f) * str, 10);
                }
            }
        }
        if (r.ended >= 0) {
            float t = (mc.level.getGameTime() - r.ended + partialTick) / 18f;
            if (t < 1f) {
                // a glow bursting from the chest
                Vec3 chest = homes[1];
                float out = 1 - (1 - t) * (1 - t);
                FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, 2.0f + 6.0f * out, CRIMSON, VIOLET_DEEP, 0.7f * (1 - t), 16);
            }
        }
    }

    // ---- the feeding: blood drawn along an arc from the victim to the mouth ----

    private static Vec3 bez(Vec3 a, Vec3 c, Vec3 b, double u) {
        double v = 1 - u;
        return new Vec3(v * v * a.x + 2 * v * u * c.x + u * u * b.x,
                v * v * a.y + 2 * v * u * c.y + u * u * b.y,
                v * v * a.z + 2 * v * u * c.z + u * u * b.z);
    }

    /** Updates the arc's ends while both entities exist; otherwise keeps the last ones, if any. */
    private static boolean feedArc(Feed f, float partialTick) {
        if (f.ended >= 0) return true; // an ended feed draws from its last arc
        Entity king = entity(f.king);
        Entity victim = entity(f.victim);
        if (king != null && victim != null) {
            f.from = victim.getPosition(partialTick).add(0, victim.getBbHeight() * 0.5, 0);
            f.to = mouth(king, partialTick);
            return true;
        }
        // Vec3.ZERO is compared by reference: true only while from still holds the initial value.
        return f.from != Vec3.ZERO; // nothing to draw before the first measured arc
    }

    /** A droplet on the arc at {@code u}, wobbling around it. */
    private static Vec3 droplet(Feed f, Vec3 ctrl, int i, float u, float clock) {
        Vec3 p = bez(f.from, ctrl, f.to, u);
        double ph = i * 2.39996 + u * 12 - clock * 0.15;
        // no wobble at the ends, most in the middle
        double wob = 0.25 * Math.sin(Math.PI * u);
        return p.add(Math.cos(ph) * wob, Math.sin(ph * 1.3) * wob * 0.6, Math.sin(ph) * wob);
    }

    private static void feedDark(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Feed f, float partialTick, float clock) {
        if (!feedArc(f, partialTick)) return;
        Minecraft mc = Minecraft.getInstance();
        float age = age(f.start, partialTick);
        float sinceEnd = f.ended >= 0 ? (mc.level.getGameTime() - f.ended) + partialTick : -1f;
        float drink = age < FEED_LIFT ? 0f : Math.min(1f, (age - FEED_LIFT) / 8f);
        Vec3 ctrl = f.from.add(f.to).scale(0.5).add(0, 3.0, 0); // the arc rises 3 blocks above the midpoint
        if (sinceEnd < 0 && drink > 0) {
            // a blood haze drifting around the victim
            for (int i = 0; i < 14; i++) {
                double a = i * 0.449 + clock * 0.05;
                double r = 0.5 + 0.35 * Math.sin(clock * 0.07 + i);
                double y = (hash(f.victim, i, 1) - 0.5) * 0.8 + 0.25 * Math.sin(clock * 0.09 + i);
                FxGeometry.puff(b, cam, L, U, f.from.x + Math.cos(a) * r, f.from.y + y, f.from.z + Math.sin(a) * r, 0.35f + 0.2f * hash(f.victim, i, 2), BLOOD, BLOOD_DEEP, 0.32f * drink, 9);
            }
            // the dark body of the stream, waving slightly
            Vec3[] pts = new Vec3[25];
            for (int k = 0; k < pts.length; k++) {
                double u = k / (double) (pts.length - 1);
                double ph = u * 9.0 - clock * 0.3;
                pts[k] = bez(f.from, ctrl, f.to, u).add(Math.cos(ph) * 0.06, Math.sin(ph) * 0.06, Math.sin(ph) * 0.06);
            }
            FxGeometry.ribbon(b, cam, L, U, pts, 0.44f, 0.20f, BLOOD, BLOOD_DEEP, 0.75f * drink, 0.8f * drink);
        }
        if (drink <= 0) return;
        for (int i = 0; i < DROPLETS; i++) {
            // The double modulo keeps u0 in [0, 1) even when the sum is negative.
            float u0 = (((clock / 18f + i / (float) DROPLETS + 0.013f * hash(f.victim, i, 3)) % 1f) + 1f) % 1f;
            if (sinceEnd < 0) {
                // droplets appear along the arc as the stream first reaches them
                if (u0 > (age - FEED_LIFT) / (float) BLOOD_FLIGHT) continue;
                Vec3 p = droplet(f, ctrl, i, u0, clock);
                FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 0.14f + 0.07f * hash(f.victim, i, 4), BLOOD, BLOOD_DEEP, 0.9f * drink, 8);
                if (i % 9 == 0) {
                    // a drip falling off the arc
                    float fall = (clock * 0.9f + i * 7f) % 22f;
                    Vec3 d = droplet(f, ctrl, i, 0.25f + 0.4f * hash(f.victim, i, 5), clock - fall)
                            .add(0, -0.022 * fall * fall, 0);
                    FxGeometry.puff(b, cam, L, U, d.x, d.y, d.z, 0.08f, BLOOD, BLOOD_DEEP, 0.85f * (1 - fall / 22f), 7);
                }
            } else if (sinceEnd < 24) {
                // after the end, the droplets frozen at the end clock fall and fade
                float fuse = 0.9f * (1 - sinceEnd / 24f);
                float uEnd = (((f.endClock / 18f + i / (float) DROPLETS + 0.013f * hash(f.victim, i, 3)) % 1f) + 1f) % 1f;
                // Uses the same test as the live pass with the end clock, so only droplets that
                // had already appeared fall.
                if (uEnd * 18f > (f.ended - f.start) - FEED_LIFT) continue; // droplets that never appeared stay hidden
                Vec3 p = droplet(f, ctrl, i, uEnd, f.endClock).add(0, -0.03 * sinceEnd * sinceEnd, 0);
                FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 0.10f, BLOOD, BLOOD_DEEP, fuse, 8);
            }
        }
    }

    private static void feedLight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Feed f, float partialTick, float clock) {
        if (!feedArc(f, partialTick)) return;
        Minecraft mc = Minecraft.getInstance();
        float age = age(f.start, partialTick);
        float sinceEnd = f.ended >= 0 ? (mc.level.getGameTime() - f.ended) + partialTick : -1f;
        float hold = Math.min(1f, age / 10f) * (sinceEnd < 0 ? 1f : Math.max(0f, 1f - sinceEnd / 10f));
        Entity victim = entity(f.victim);
        if (hold > 0 && victim != null) {
            // the hold on the victim: a glow under the feet, two spiralling strands and rising motes
            Vec3 c = f.from;
            double w = Math.max(0.6, victim.getBbWidth() * 0.75);
            double h = Math.max(0.8, victim.getBbHeight());
            double base = c.y - h * 0.5; // the victim's feet
            float breathe = 0.5f + 0.5f * (float) Math.sin(clock * 0.12);
            for (int k = 0; k < 4; k++) {
                FxGeometry.puff(b, cam, L, U, c.x, base - 0.25 - k * 0.35, c.z, (float) (w * (1.6 - k * 0.25)) * (0.85f + 0.15f * breathe), k == 0 ? CRIMSON_HOT : CRIMSON, BLOOD, (0.45f - k * 0.08f) * hold, 16);
            }
            // two strands spiralling up in opposite directions
            for (int s = 0; s < 2; s++) {
                Vec3[] pts = new Vec3[22];
                float[] wd = new float[pts.length], al = new float[pts.length]; int[] col = new int[pts.length];
                for (int k = 0; k < pts.length; k++) {
                    double t = k / (double) (pts.length - 1);
                    double a = (s == 0 ? 1 : -1) * (t * Math.PI * 3.2 + clock * 0.07) + s * Math.PI;
                    double rr = w * (1.15 - 0.35 * Math.sin(Math.PI * t)); // narrower in the middle
                    pts[k] = new Vec3(c.x + Math.cos(a) * rr, base - 0.4 + t * (h + 0.9), c.z + Math.sin(a) * rr);
                    wd[k] = 0.11f * (1 - 0.5f * (float) t); // thinning toward the top
                    al[k] = 0.8f * hold * (float) Math.sin(Math.PI * Math.min(1, t * 1.1));
                    col[k] = FxGeometry.lerpColor(CRIMSON_HOT, VIOLET, (float) t);
                }
                FxGeometry.softStrand(b, cam, L, U, pts, wd, col, al);
            }
            // motes rising from the floor to the feet
            if (Double.isNaN(f.floorY)) f.floorY = floorBelow(victim.level(), c, 14); // scanned once
            // The motes start at least half a block below the feet, even when the scan found a
            // floor closer than that.
            double floorY = Math.min(f.floorY, base - 0.5);
            for (int i = 0; i < 18; i++) {
                float u = ((clock * 0.012f + i / 18f) % 1f);
                double a = i * 2.4 + clock * 0.02;
                double rr = w * (1.3 - 0.9 * u); // converging as they rise
                double y = floorY + (base - floorY) * u;
                FxGeometry.puff(b, cam, L, U, c.x + Math.cos(a) * rr, y, c.z + Math.sin(a) * rr, 0.07f, CRIMSON_HOT, CRIMSON, 0.7f * hold * (float) Math.sin(Math.PI * u), 6);
            }
        }
        float drink = age < FEED_LIFT ? 0f : Math.min(1f, (age - FEED_LIFT) / 8f);
        if (sinceEnd < 0 && drink > 0) {
            // the glowing core of the stream, pulsing toward the mouth
            Vec3 ctrl = f.from.add(f.to).scale(0.5).add(0, 3.0, 0);
            Vec3[] pts = new Vec3[25];
            float[] wd = new float[pts.length], al = new float[pts.length]; int[] col = new int[pts.length];
            for (int k = 0; k < pts.length; k++) {
                double u = k / (double) (pts.length - 1);
                pts[k] = bez(f.from, ctrl, f.to, u);
                float pulse = 0.5f + 0.5f * (float) Math.sin(u * 22 - clock * 0.9);
                wd[k] = 0.12f;
                al[k] = drink * (0.30f + 0.5f * pulse);
                col[k] = FxGeometry.lerpColor(CRIMSON, CRIMSON_HOT, pulse);
            }
            FxGeometry.softStrand(b, cam, L, U, pts, wd, col, al);
            for (int i = 0; i < DROPLETS; i += 2) { // every second droplet gets a bright core
                float u = (((clock / 18f + i / (float) DROPLETS + 0.013f * hash(f.victim, i, 3)) % 1f) + 1f) % 1f;
                if (u > (age - FEED_LIFT) / (float) BLOOD_FLIGHT) continue;
                Vec3 p = droplet(f, ctrl, i, u, clock);
                FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 0.08f, PALE, CRIMSON_HOT, 0.8f * drink, 6);
            }
            // the mouth pulsing as it drinks
            float gulp = 0.5f + 0.5f * (float) Math.sin(clock * 0.31);
            FxGeometry.puff(b, cam, L, U, f.to.x, f.to.y, f.to.z, 0.5f + 0.3f * gulp, CRIMSON_HOT, BLOOD, 0.55f * drink, 12);
        }
    }

    /**
     * The top of the first solid block below {@code at}, scanning at most {@code depth} blocks
     * down; {@code at.y - depth} if none is found.
     */
    private static double floorBelow(net.minecraft.world.level.Level level, Vec3 at, int depth) {
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos(
                (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
        for (int i = 0; i < depth; i++) {
            p.move(0, -1, 0);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return p.getY() + 1.0;
        }
        return at.y - depth;
    }

    // ---- the kneel: dust, debris and cracks on the ground ----

    private static void kneelDark(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Kneel k, float partialTick) {
        float t = age(k.start, partialTick) / (float) KNEEL_TICKS;
        if (t >= 1f) return;
        // The dark and light kneel passes draw their random numbers in the same order from the
        // same seed, so the glowing lines sit in the dark cracks; reordering draws in either
        // breaks that.
        Random rng = new Random(k.seed);
        // a dust ring spreading out
        float out = 1 - (1 - t) * (1 - t);
        for (int i = 0; i < 30; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double reach = 2.5 + rng.nextDouble() * 5.5;
            double rise = 0.3 + rng.nextDouble() * 1.8;
            double x = k.x + Math.cos(a) * reach * out;
            double z = k.z + Math.sin(a) * reach * out;
            double y = k.y + 0.2 + rise * out;
            FxGeometry.puff(b, cam, L, U, x, y, z, (float) (0.6 + 1.6 * out + rng.nextDouble() * 0.5),
                    i % 3 == 0 ? DUST_LIGHT : DUST, DUST, 0.55f * (1 - t) * (1 - t), 10);
        }
        // debris thrown up and falling back
        for (int i = 0; i < 16; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double v = 0.18 + rng.nextDouble() * 0.22; // outward speed
            double up = 0.08 + rng.nextDouble() * 0.12; // upward speed
            float ft = age(k.start, partialTick);
            // horizontal travel stops once the piece would land
            double flight = Math.min(ft, up / 0.012);
            double x = k.x + Math.cos(a) * v * flight, z = k.z + Math.sin(a) * v * flight;
            double y = Math.max(k.y + 0.05, k.y + up * ft - 0.012 * ft * ft);
            Vec3 base = new Vec3(x, y, z);
            Vec3 tip = base.add(Math.cos(a + ft * 0.3) * 0.5, 0.25 + 0.2 * Math.sin(ft * 0.4 + i), Math.sin(a + ft * 0.3) * 0.5);
            FxGeometry.shard(b, cam, base, tip, 0.16f, DUST_LIGHT, INK, 0.95f * (1 - t));
        }
        // dark cracks racing outward
        for (int i = 0; i < 9; i++) {
            double a = Math.PI * 2 * i / 9 + rng.nextDouble() * 0.4;
            Vec3 prev = new Vec3(k.x, k.y + 0.02, k.z);
            double len = (3.5 + rng.nextDouble() * 3.5) * Math.min(1f, t * 6f);
            for (int s = 1; s <= 6; s++) {
                double r = len * s / 6.0, j = (rng.nextDouble() - 0.5) * 0.5;
                Vec3 p = new Vec3(k.x + Math.cos(a + j) * r, k.y + 0.02, k.z + Math.sin(a + j) * r);
                flatSegment(b, cam, prev, p, 0.22f * (1 - s / 7f), INK, 0.9f * (1 - t * t));
                prev = p;
            }
        }
    }

    private static void kneelLight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Kneel k, float partialTick) {
        float t = age(k.start, partialTick) / (float) KNEEL_TICKS;
        if (t >= 1f) return;
        Random rng = new Random(k.seed);
        // glowing lines inside the cracks, same seed as the dark pass
        float glow = t < 0.15f ? t / 0.15f : (float) Math.pow(1 - (t - 0.15f) / 0.85f, 2);
        for (int i = 0; i < 9; i++) {
            double a = Math.PI * 2 * i / 9 + rng.nextDouble() * 0.4;
            Vec3 prev = new Vec3(k.x, k.y + 0.04, k.z);
            double len = (3.5 + rng.nextDouble() * 3.5) * Math.min(1f, t * 6f);
            for (int s = 1; s <= 6; s++) {
                double r = len * s / 6.0, j = (rng.nextDouble() - 0.5) * 0.5;
                Vec3 p = new Vec3(k.x + Math.cos(a + j) * r, k.y + 0.04, k.z + Math.sin(a + j) * r);
                flatSegment(b, cam, prev, p, 0.08f * (1 - s / 7f), s < 3 ? CRIMSON_HOT : CRIMSON, 0.9f * glow);
                prev = p;
            }
        }
        // a glow at the impact point
        FxGeometry.puff(b, cam, L, U, k.x, k.y + 0.4, k.z, 1.4f + 2.5f * t, EMBER, CRIMSON, 0.5f * (1 - t) * (1 - t), 14);
    }

    private static void flatSegment(VertexConsumer b, Vec3 cam, Vec3 a, Vec3 c, float width, int color, float alpha) {
        Vec3 d = c.subtract(a);
        Vec3 side = new Vec3(-d.z, 0, d.x);
        if (side.lengthSqr() < 1e-9) return;
        side = side.normalize().scale(width / 2.0);
        FxGeometry.quadFace(b, cam,
                a.x - side.x, a.y, a.z - side.z,
                a.x + side.x, a.y, a.z + side.z,
                c.x + side.x, c.y, c.z + side.z,
                c.x - side.x, c.y, c.z - side.z,
                color, alpha);
    }

    // ---- the flee: the bubble around the king ----

    private static void bubble(VertexConsumer b, Vec3 cam, Bubble w, float partialTick, float clock) {
        Entity king = entity(w.king);
        Silhouette sil = silhouette();
        if (king == null || sil == null) return;
        float age = age(w.start, partialTick);
        if (age >= w.life) return;
        // ticks relative to the bubble's release; fades between the two BUBBLE_FADE ticks
        float releaseAge = age - (w.life - (sil.liftoff + BUBBLE_GROW));
        float fade = 1f - smooth((releaseAge - sil.bubbleFade[0]) / Math.max(1f, sil.bubbleFade[1] - sil.bubbleFade[0]));
        // and fades out over the last 12 ticks of its life
        float alive = fade * Math.min(1f, Math.max(0f, (w.life - age) / 12f));
        if (alive <= 0.003f) return;
        float grow = smooth(age / (float) BUBBLE_GROW);
        float g = 1 - (1 - grow) * (1 - grow) * (1 - grow);
        // an ellipsoid behind and above the feet, sized from the silhouette file
        Vec3 feet = king.getPosition(partialTick);
        Vec3 back = forward(king, partialTick).scale(-sil.bubble[3]);
        Vec3 centre = feet.add(back).add(0, sil.bubble[2], 0);
        // it grows out of the left hand
        Vec3 palm = bone(king, "hand_l", 6.0, partialTick);
        Vec3 c = palm.lerp(centre, g);
        double rh = sil.bubble[0] * g, rv = sil.bubble[1] * g;
        if (rh < 0.05) return;
        // only the part above the feet is drawn
        double latMin = Math.asin(Math.max(-1, Math.min(1, (feet.y + 0.05 - c.y) / rv)));
        double latMax = Math.PI / 2;
        if (latMin >= latMax) return;
        final int LAT = 22, LON = 56; // grid resolution
        for (int i = 0; i < LAT; i++) {
            double l0 = latMin + (latMax - latMin) * i / LAT, l1 = latMin + (latMax - latMin) * (i + 1) / LAT;
            for (int j = 0; j < LON; j++) {
                double t0 = Math.PI * 2 * j / LON, t1 = Math.PI * 2 * (j + 1) / LON;
                double[][] q = { {l0, t0}, {l0, t1}, {l1, t1}, {l1, t0} };
                double[] px = new double[4], py = new double[4], pz = new double[4];
                int[] col = new int[4]; float[] al = new float[4];
                for (int v = 0; v < 4; v++) {
                    double la = q[v][0], th = q[v][1];
                    double nx = Math.cos(la) * Math.cos(th), ny = Math.sin(la), nz = Math.cos(la) * Math.sin(th);
                    px[v] = c.x + nx * rh; py[v] = c.y + ny * rv; pz[v] = c.z + nz * rh;
                    // brighter toward the rim as seen from the camera
                    Vec3 n = new Vec3(nx / rh, ny / rv, nz / rh).normalize();
                    Vec3 view = cam.subtract(px[v], py[v], pz[v]).normalize();
                    float fres = (float) Math.pow(1 - Math.abs(n.dot(view)), 2.2);
                    // moving vein bands plus a finer flow
                    float vein = (float) Math.max(0, Math.sin(th * 7 + Math.sin(la * 3 + clock * 0.031) * 2.2 - clock * 0.022));
                    vein = vein * vein * vein * vein;
                    float flow = (float) Math.max(0, Math.sin(la * 9 - clock * 0.05 + Math.cos(th * 3) * 1.5));
                    flow = flow * flow * flow * flow * flow * flow;
                    al[v] = alive * (0.025f + 0.62f * fres + 0.22f * vein + 0.10f * flow);
                    col[v] = FxGeometry.lerpColor(FxGeometry.lerpColor(VIOLET, CRIMSON, fres), PALE, vein * 0.6f);
                }
                FxGeometry.quadShaded(b, cam,
                        px[0], py[0], pz[0], col[0], al[0], px[1], py[1], pz[1], col[1], al[1],
                        px[2], py[2], pz[2], col[2], al[2], px[3], py[3], pz[3], col[3], al[3]);
            }
        }
    }

    // ---- the escape portal ----

    /**
     * The measured flee data: the ascent's timing, the body's radius per height slice at each
     * animation tick, its lowest point per tick, and the bubble's size and fade.
     */
    private static final class Silhouette {
        double plane, accel, vmax, margin, slice, rOpen;
        int liftoff, snap, openTicks, slices;
        float[][] ticks; // radius per height slice, per tick
        float[] low; // lowestSolidY per sampled tick
        double[] bubble = { 16, 14, 10, 0 }; // released prison: rh,rv,center-above-feet,back-to-tail
        static final int SLACK = 2;
        int[] bubbleFade = { 36, 46 };

        /** Height climbed at tick c: accelerating after liftoff up to vmax. */
        double h(double c) {
            double tau = c - liftoff;
            if (tau <= 0) return 0;
            double sw = vmax / accel, half = accel * 0.5;
            return tau <= sw ? half * tau * tau : half * sw * sw + vmax * (tau - sw);
        }

        /** Inverse of h: the tick at which the king has climbed {@code h}. */
        double tickOf(double h) {
            double sw = vmax / accel, half = accel * 0.5, hs = half * sw * sw;
            // Inverts h for both parts of the ascent: quadratic up to the switch height, linear
            // after.
            double tau = h <= hs ? Math.sqrt(h / half) : sw + (h - hs) / vmax;
            return liftoff + tau;
        }

        float at(int tick, int slice) {
            if (slice < 0 || slice >= slices) return 0f;
            return ticks[Math.max(0, Math.min(ticks.length - 1, tick))][slice];
        }

        /** Lowest solid y around tick c, widened by SLACK ticks on both sides. */
        double low(double c) {
            double m = Double.MAX_VALUE;
            for (int t = (int) Math.floor(c) - SLACK; t <= (int) Math.ceil(c) + SLACK; t++)
                m = Math.min(m, low[Math.max(0, Math.min(low.length - 1, t))]);
            return m;
        }

        /**
         * The widest radius of the body parts that will still pass through the plane from
         * {@code pose}/{@code lift} on, widened by SLACK ticks.
         */
        double ahead(double pose, double lift) {
            double m = 0;
            int end = ticks.length - 1;
            for (int k = 0; pose + k - SLACK <= end; k++) {
                double y0 = plane - h(lift + k), y1 = plane - h(lift + k + 1);
                if (Math.max(y0, y1) < 0) break; // the rest is already through
                int ka = (int) Math.floor(Math.max(0, Math.min(y0, y1)) / slice);
                int kb = (int) Math.floor(Math.max(y0, y1) / slice);
                int t0 = (int) Math.floor(pose) + k;
                for (int t = t0 - SLACK; t <= t0 + 1 + SLACK; t++) {
                    for (int sl = ka; sl <= Math.min(slices - 1, kb); sl++) m = Math.max(m, at(t, sl));
                }
            }
            return m;
        }
    }

    private static Silhouette SIL;
    private static boolean silTried;

    private static Silhouette silhouette() {
        // Loading is tried only once; after a failure SIL stays null and the portal and bubble are
        // never drawn.
        if (SIL != null || silTried) return SIL;
        silTried = true;
        try {
            var res = Minecraft.getInstance().getResourceManager().getResource(SILHOUETTE);
            if (res.isEmpty()) return null;
            try (Reader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                Silhouette s = new Silhouette();
                s.plane = o.get("PLANE").getAsDouble();
                s.accel = o.get("ASCENT_ACCEL").getAsDouble();
                s.vmax = o.get("ASCENT_MAX").getAsDouble();
                s.liftoff = o.get("LIFTOFF_CLIP_TICK").getAsInt();
                s.margin = o.get("MARGIN").getAsDouble();
                s.snap = o.get("SNAP_TICKS").getAsInt();
                s.openTicks = o.get("OPEN_TICKS").getAsInt();
                s.slice = o.get("SLICE").getAsDouble();
                s.rOpen = o.get("R_OPEN").getAsDouble();
                JsonArray ticks = o.getAsJsonArray("ticks");
                s.ticks = new float[ticks.size()][];
                for (int i = 0; i < ticks.size(); i++) {
                    JsonArray row = ticks.get(i).getAsJsonArray();
                    s.ticks[i] = new float[row.size()];
                    for (int k = 0; k < row.size(); k++) s.ticks[i][k] = row.get(k).getAsFloat();
                }
                // An empty ticks array makes this throw and the whole silhouette is dropped.
                s.slices = s.ticks[0].length;
                JsonArray low = o.getAsJsonArray("low");
                s.low = new float[low.size()];
                for (int i = 0; i < low.size(); i++) s.low[i] = low.get(i).getAsFloat();
                JsonArray bub = o.getAsJsonArray("bubble");
                for (int i = 0; i < Math.min(4, bub.size()); i++) s.bubble[i] = bub.get(i).getAsDouble();
                JsonArray fade = o.getAsJsonArray("BUBBLE_FADE");
                for (int i = 0; i < Math.min(2, fade.size()); i++) s.bubbleFade[i] = fade.get(i).getAsInt();
                SIL = s;
            }
        } catch (Exception e) {
            // without the file no portal or bubble is drawn
            org.slf4j.LoggerFactory.getLogger("TelviVel").warn("[KingDuelFx] the flee silhouette could not be read: {}", e.toString());
        }
        return SIL;
    }

    /** The portal's radius this frame; starts the snap once the body is through, and pops at its end. */
    private static float portalRadius(Portal g, Silhouette s, float partialTick) {
        float age = age(g.start, partialTick);
        if (g.popped) return 0f;
        if (g.snapping) {
            float u = Math.min(1f, (age - g.snapAt) / s.snap);
            if (u >= 1f) {
                // Popping happens from inside the light pass, which is the only caller that
                // computes the radius; the dark pass reads frameR and the popped flag afterwards.
                pop(g, age);
                return 0f;
            }
            // The shrink is quadratic: at u = 0.5 the radius is still 75% of r0, then closes fast.
            return g.r0 * (1 - u * u); // shrinks shut
        }
        Entity king = entity(g.king);
        double floor = g.y - s.plane; // the floor the king rises from
        double h;
        if (king != null) {
            g.seen = true;
            g.goneSince = -1;
            h = Math.max(0, king.getPosition(partialTick).y - floor);
        } else {
            Minecraft mc = Minecraft.getInstance();
            if (g.seen) {
                // the king was there and is gone: treat him as through
                if (g.goneSince < 0) g.goneSince = mc.level.getGameTime();
                // One block past the plane makes the through test pass, because low is never above
                // zero for a body standing on its floor.
                h = s.plane + 1;
            } else {
                // never seen: follow the measured ascent by age
                h = s.h(age);
            }
        }
        // The lift clock is derived from the measured height, not from age, so a king that rises
        // late or fast still reads the silhouette rows that match where he really is; before any
        // rise it stays at most liftoff.
        double lift = h > 0.05 ? s.tickOf(h) : Math.min(age, (double) s.liftoff);
        // The pose is never earlier than age; for example, with age 50 and a king whose height
        // maps to tick 46, the rows from tick 50 are used.
        double pose = Math.max(age, lift);
        // The body is through once the lowest solid point of the current pose, raised by the
        // height climbed, reaches the plane; the lowest point is widened by SLACK ticks so a frame
        // or two of animation drift does not snap early.
        boolean through = h > 0.05 && h + s.low(pose) >= s.plane;
        // A king that was seen and is now gone counts as through, so a despawn or teleport still
        // closes and pops the portal.
        if (through || (g.seen && king == null)) { // the body is through: start the snap
            g.snapping = true;
            g.snapAt = age;
            // The snap shrinks from last frame's radius, with 0.5 as a floor so a portal that
            // never opened still shows a visible close.
            g.r0 = Math.max(0.5f, g.lastR);
            return g.r0;
        }
        // before liftoff the portal opens to its full radius; after, it fits what still has to pass
        double r;
        if (h <= 0.05) {
            float u = Math.min(1f, age / Math.max(1, g.open));
            r = s.rOpen * (1 - (1 - u) * (1 - u) * (1 - u));
        } else {
            r = Math.min(s.rOpen, s.ahead(pose, lift) + s.margin);
            // Once fitting begins the radius may only stay or shrink, so a wider pose later in the
            // table cannot make the rim jump outward.
            r = Math.min(r, g.lastR > 0 ? g.lastR : r); // never grows back once shrinking
        }
        g.lastR = (float) r;
        return (float) r;
    }

    /** Marks the portal popped, plays the pop sound once and shakes the camera. */
    private static void pop(Portal g, float age) {
        if (g.popped) return;
        g.popped = true;
        g.popAt = age;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.level.playLocalSound(g.x, g.y, g.z, SoundEvent.createVariableRangeEvent(POP_SOUND),
                    SoundSource.HOSTILE, 4f, 1f, false);
            FxEngine.addTrauma(0.35f);
        }
    }

    /** The y of the king's open portal, or NaN when there is none or it has popped. */
    public static double cutPlane(int kingId) {
        Portal g = PORTALS.get(kingId);
        // NaN means no cut; callers see a plane only until the pop.
        return g == null || g.popped ? Double.NaN : g.y;
    }

    /** The portal's dark fill: an ink disc with violet at the lip, a swirl and rising dust. */
    private static void portalDark(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Portal g, float partialTick, float clock) {
        Silhouette s = silhouette();
        if (s == null || g.popped) {
            if (g.popped) popDark(b, cam, g, partialTick);
            return;
        }
        float r = g.frameR;
        if (r <= 0.02f) return;
        double y = g.y;
        int segs = 72;
        for (int ring = 0; ring < 4; ring++) { // ink, turning violet at the outer ring
            float rIn = r * ring / 4f, rOut = r * (ring + 1) / 4f;
            for (int i = 0; i < segs; i++) {
                double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
                int cOut = ring == 3 ? INK_VIOLET : INK;
                FxGeometry.quadShaded(b, cam,
                        g.x + Math.cos(a0) * rIn, y, g.z + Math.sin(a0) * rIn, INK, 1f,
                        g.x + Math.cos(a1) * rIn, y, g.z + Math.sin(a1) * rIn, INK, 1f,
                        g.x + Math.cos(a1) * rOut, y, g.z + Math.sin(a1) * rOut, cOut, 1f,
                        g.x + Math.cos(a0) * rOut, y, g.z + Math.sin(a0) * rOut, cOut, 1f);
            }
        }
        // five spiral arms turning just below the disc
        double ys = y - 0.12;
        for (int arm = 0; arm < 5; arm++) {
            Vec3[] pts = new Vec3[30];
            float[] wd = new float[pts.length], al = new float[pts.length]; int[] col = new int[pts.length];
            for (int k = 0; k < pts.length; k++) {
                double t = k / (double) (pts.length - 1);
                double rr = r * (0.06 + 0.86 * t); // from the centre out to the lip
                double a = arm * (Math.PI * 2 / 5) + t * 4.6 - clock * 0.05;
                pts[k] = new Vec3(g.x + Math.cos(a) * rr, ys, g.z + Math.sin(a) * rr);
                wd[k] = (float) (0.12 + 0.5 * t); // widening outward
                al[k] = 0.5f * (float) Math.sin(Math.PI * t);
                col[k] = FxGeometry.lerpColor(VIOLET_HOT, VIOLET_DEEP, (float) t);
            }
            FxGeometry.softStrand(b, cam, L, U, pts, wd, col, al);
        }
        // dust drawn up from the floor once the portal has opened
        double floor = g.y - s.plane;
        float age = age(g.start, partialTick);
        float pull = Math.min(1f, Math.max(0f, (age - g.open) / 20f));
        if (pull > 0) {
            for (int i = 0; i < 26; i++) {
                float u = ((clock * 0.006f + i / 26f) % 1f);
                double a = i * 2.39996 + clock * 0.01 + u * 2.0;
                double rr = r * 0.55 * (1 - 0.6 * u) * (0.4 + 0.6 * hash(g.king, i, 1));
                double py = floor + 0.5 + (s.plane - 1.5) * u;
                FxGeometry.puff(b, cam, L, U, g.x + Math.cos(a) * rr, py, g.z + Math.sin(a) * rr,
                        0.9f + 1.2f * (1 - u), DUST, DUST, 0.28f * pull * (float) Math.sin(Math.PI * u), 9);
            }
        }
    }

    /** The portal's light: a torn glowing rim, sparks, tendrils, rising motes and a dim glow. */
    private static void portalLight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Portal g, float partialTick, float clock) {
        Silhouette s = silhouette();
        if (s == null) return;
        if (g.popped) {
            popLight(b, cam, L, U, g, partialTick);
            return;
        }
        float r = g.frameR;
        if (r <= 0.02f) return;
        double y = g.y - 0.02;
        int segs = 96;
        float flick = 0.75f + 0.25f * (float) Math.sin(clock * 0.9);
        // the rim, with an outer band of uneven width
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            double w0 = 0.35 + 1.1 * tear(g.king, a0, clock), w1 = 0.35 + 1.1 * tear(g.king, a1, clock);
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            FxGeometry.quadShaded(b, cam,
                    g.x + c0 * r, y, g.z + s0 * r, PALE, 0.95f * flick,
                    g.x + c1 * r, y, g.z + s1 * r, PALE, 0.95f * flick,
                    g.x + c1 * (r + w1), y, g.z + s1 * (r + w1), CRIMSON, 0f,
                    g.x + c0 * (r + w0), y, g.z + s0 * (r + w0), CRIMSON, 0f);
            FxGeometry.quadShaded(b, cam,
                    g.x + c0 * r, y - 0.01, g.z + s0 * r, CRIMSON_HOT, 0.8f,
                    g.x + c1 * r, y - 0.01, g.z + s1 * r, CRIMSON_HOT, 0.8f,
                    g.x + c1 * (r + w1 * 2.2), y - 0.01, g.z + s1 * (r + w1 * 2.2), VIOLET_DEEP, 0f,
                    g.x + c0 * (r + w0 * 2.2), y - 0.01, g.z + s0 * (r + w0 * 2.2), VIOLET_DEEP, 0f);
        }
        // short bolts just outside the rim, reshuffled every 3 ticks
        Random rng = new Random(g.king * 7919L + (long) (clock / 3f));
        for (int i = 0; i < 10; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double span = 0.15 + rng.nextDouble() * 0.25;
            double rr = r + 0.3 + rng.nextDouble() * 0.9;
            Vec3 p0 = new Vec3(g.x + Math.cos(a) * rr, y - 0.05, g.z + Math.sin(a) * rr);
            Vec3 p1 = new Vec3(g.x + Math.cos(a + span) * (rr + 0.4), y - 0.05, g.z + Math.sin(a + span) * (rr + 0.4));
            FxGeometry.bolt(b, cam, L, U, p0, p1, rng.nextLong(), 0.06f, i % 2 == 0 ? VIOLET_HOT : CRIMSON_HOT, 0.85f, 5);
        }
        // tendrils hanging down and outward from the rim
        for (int i = 0; i < 14; i++) {
            double a = Math.PI * 2 * i / 14 + 0.2 * Math.sin(clock * 0.02 + i);
            double rr = r + 0.4;
            Vec3 dir = new Vec3(Math.cos(a), -0.75, Math.sin(a));
            FxGeometry.tendrilDir(b, cam, L, U, g.x + Math.cos(a) * rr, y - 0.05, g.z + Math.sin(a) * rr, dir, 1.6f + 1.2f * hash(g.king, i, 2), 0.25f, clock * 0.07f + i, 0.18f, CRIMSON, VIOLET_DEEP, 0.75f, 6);
        }
        // motes drawn up through the portal, dimmer while it snaps
        double floor = g.y - s.plane;
        float age = age(g.start, partialTick);
        float pull = Math.min(1f, Math.max(0f, (age - g.open) / 20f)) * (g.snapping ? 0.4f : 1f);
        if (pull > 0) {
            for (int i = 0; i < 40; i++) {
                float u = ((clock * 0.011f + i / 40f) % 1f);
                double a = i * 2.39996 + clock * 0.015 + u * 2.6; // twisting upward
                double rr = r * 0.7 * (1 - 0.5 * u) * (0.3 + 0.7 * hash(g.king, i, 3));
                double py = floor + 0.4 + (s.plane - 0.8) * u * u;
                FxGeometry.puff(b, cam, L, U, g.x + Math.cos(a) * rr, py, g.z + Math.sin(a) * rr,
                        0.08f + 0.06f * u, i % 3 == 0 ? VIOLET_HOT : CRIMSON_HOT, VIOLET, 0.8f * pull * (float) Math.sin(Math.PI * u), 6);
            }
        }
        FxGeometry.puff(b, cam, L, U, g.x, y - 0.4, g.z, r * 1.25f + 2.0f, VIOLET_DEEP, INK, 0.18f * flick, 32);
    }

    /** A ragged 0..1 wave around the rim, made of three sines. */
    private static double tear(int seed, double a, float clock) {
        double v = Math.sin(a * 7 + seed) * 0.5 + Math.sin(a * 13 - clock * 0.05 + seed * 0.3) * 0.3 + Math.sin(a * 29 + clock * 0.11) * 0.2;
        return Math.max(0, 0.5 + 0.5 * v);
    }

    private static void popLight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Portal g, float partialTick) {
        float t = (age(g.start, partialTick) - g.popAt) / (float) POP_TICKS;
        if (t >= 1f) return;
        float flash = t < 0.12f ? t / 0.12f : (float) Math.pow(1 - (t - 0.12f) / 0.88f, 3);
        FxGeometry.puff(b, cam, L, U, g.x, g.y, g.z, 1.5f + 9.0f * (1 - (1 - t) * (1 - t)), PALE, VIOLET, 0.95f * flash, 24);
        FxGeometry.puff(b, cam, L, U, g.x, g.y, g.z, 0.6f + 2.5f * t, 0xFFFFFF, VIOLET_HOT, flash, 16);
        // sparks flung out and falling, no lower than the floor
        Random rng = new Random(g.king * 104729L);
        float ft = age(g.start, partialTick) - g.popAt;
        // Without the silhouette the floor is taken as 30 blocks below the portal.
        double floor = g.y - (SIL != null ? SIL.plane : 30) + 0.1;
        for (int i = 0; i < 26; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double v = 0.45 + rng.nextDouble() * 0.5;
            Vec3 p = new Vec3(g.x + Math.cos(a) * v * ft, Math.max(floor, g.y - 0.02 * ft * ft), g.z + Math.sin(a) * v * ft);
            FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 0.12f, VIOLET_HOT, VIOLET, 0.9f * (1 - t), 6);
        }
    }

    private static void popDark(VertexConsumer b, Vec3 cam, Portal g, float partialTick) {
        float t = (age(g.start, partialTick) - g.popAt) / (float) POP_TICKS;
        if (t >= 1f) return;
        Random rng = new Random(g.king * 104729L);
        float ft = age(g.start, partialTick) - g.popAt;
        double floor = g.y - (SIL != null ? SIL.plane : 30) + 0.1;
        for (int i = 0; i < 26; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double v = 0.45 + rng.nextDouble() * 0.5;
            Vec3 p = new Vec3(g.x + Math.cos(a) * v * ft, Math.max(floor, g.y - 0.02 * ft * ft), g.z + Math.sin(a) * v * ft);
            Vec3 tip = p.add(Math.cos(a + ft * 0.4) * 0.7, 0.15 * Math.sin(ft * 0.5 + i), Math.sin(a + ft * 0.4) * 0.7);
            FxGeometry.shard(b, cam, p, tip, 0.18f, VIOLET_DEEP, INK, 0.95f * (1 - t));
        }
    }
}
