/*
 * Keeps the live invasion rifts in one static map keyed by rift id. accept fills the map from
 * world-fx keys, tick ages and removes entries, and the two render passes draw every entry. Each
 * rift's opening factor eases in over OPEN_TICKS from its birth and out over OPEN_TICKS from
 * closeAt, and both passes scale size and alpha by it. A rift that goes unrefreshed for more than
 * STALE_TICKS is marked closing by tick, then removed once its fade has run.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Invasion rifts: tears hanging over the ground where invaders come through, placed by world-fx
 * keys {@code invasionrift|<id>|<radiusTenths>} (open or refresh) and
 * {@code invasionrift|<id>|close}. Each is a dark churning cloud (fog pass) around a ring of
 * crackling light (light pass). A rift not refreshed for three seconds closes by itself.
 */
public final class InvasionRiftFx {

    public static final String PREFIX = "invasionrift|";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Length of the open and close fades, and how long a closing rift stays in the map before tick
     * removes it.
     */
    private static final float OPEN_TICKS = 20.0F;
    private static final float STALE_TICKS = 60.0F;
    private static final int CLOUD = 0xFF1A0E26;
    private static final int CLOUD_LIT = 0xFF4A2A66;
    private static final int LIGHT = 0xFFB98CFF;
    private static final int CORE = 0xFFF0E6FF;

    private static final class Rift {
        final long seed;
        double x, y, z;
        float radius = 3.0F;
        final float born;
        float seenAt;
        float closeAt = Float.NaN;

        Rift(int id, float now) {
            // The seed depends only on the id, so a rift's puff spread and arc positions stay the
            // same while it lives.
            this.seed = id * 0x9E3779B97F4A7C15L + 17;
            this.born = now;
            this.seenAt = now;
        }

        float open(float now) {
            float in = SpiritStrip.smooth((now - born) / OPEN_TICKS);
            // While closeAt is NaN the rift is not closing and out stays 1. For example, with
            // closeAt 100 and now 110, out is 1 minus smooth(0.5).
            float out = Float.isNaN(closeAt) ? 1.0F : 1.0F - SpiritStrip.smooth((now - closeAt) / OPEN_TICKS);
            return Math.max(0.0F, in * out);
        }
    }

    private static final Map<Integer, Rift> RIFTS = new HashMap<>();

    private InvasionRiftFx() {
    }

    public static boolean accepts(String key) {
        return key.startsWith(PREFIX);
    }

    /** Opens, moves or closes a rift. An unreadable key is logged and dropped. */
    public static void accept(String key, double x, double y, double z) {
        try {
            // A key with too few parts throws an index exception, which the catch below turns into
            // a warning.
            String[] t = key.split("\\|");
            int id = Integer.parseInt(t[1]);
            float now = FxClock.ticks();
            if ("close".equals(t[2])) {
                Rift r = RIFTS.get(id);
                // Only the first close sets closeAt, so repeated closes do not restart the fade.
                // Closes for unknown ids are ignored.
                if (r != null && Float.isNaN(r.closeAt)) r.closeAt = now;
                return;
            }
            // Radius is sent in tenths, so "45" gives 4.5.
            float radius = Integer.parseInt(t[2]) / 10.0F;
            Rift r = RIFTS.computeIfAbsent(id, i -> new Rift(i, now));
            r.x = x;
            r.y = y;
            r.z = z;
            // A radius under one block falls back to 3, so "5" gives 0.5 and then 3.0.
            r.radius = radius < 1.0F ? 3.0F : radius;
            r.seenAt = now;
            // A refresh cancels a pending close. Because born is unchanged, an old rift jumps back
            // to fully open.
            r.closeAt = Float.NaN;
        } catch (RuntimeException e) {
            LOGGER.warn("[TelviVel] Unreadable invasion rift key {}: {}", key, e.toString());
        }
    }

    public static void tick() {
        float now = FxClock.ticks();
        for (Iterator<Rift> it = RIFTS.values().iterator(); it.hasNext(); ) {
            Rift r = it.next();
            // For example, a rift with seenAt 0 starts closing at tick 61 and is removed at tick
            // 81.
            if (Float.isNaN(r.closeAt) && now - r.seenAt > STALE_TICKS) r.closeAt = now;
            // Removal goes through the iterator so the map is not changed under the loop.
            if (!Float.isNaN(r.closeAt) && now - r.closeAt >= OPEN_TICKS) it.remove();
        }
    }

    public static void clearAll() {
        RIFTS.clear();
    }

    /** The churning cloud around each rift. */
    public static void renderFog(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        float now = FxClock.ticks() + partialTick;
        for (Rift r : RIFTS.values()) {
            float open = r.open(now);
            if (open <= 0.003F) continue;
            for (int k = 0; k < 14; k++) {
                // Fourteen puffs sit evenly around the ring. Even puffs drift one way and odd
                // puffs the other, at 0.01 radians per tick.
                double a = Math.PI * 2.0 * k / 14.0 + now * 0.01 * (k % 2 == 0 ? 1 : -1);
                double rr = r.radius * (0.8 + 0.4 * SpiritStrip.hash01(r.seed, k)) * open;
                FxGeometry.puff(buffer, cam, camLeft, camUp, r.x + Math.cos(a) * rr, r.y + 0.4 * SpiritStrip.sin(now / 40.0 + k),
                        r.z + Math.sin(a) * rr, r.radius * 0.45F * open, CLOUD, CLOUD_LIT, 0.7F * open, 8);
            }
        }
    }

    /** The ring of light and the arcs crackling across it. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        float now = FxClock.ticks() + partialTick;
        for (Rift r : RIFTS.values()) {
            float open = r.open(now);
            if (open <= 0.003F) continue;
            FxGeometry.ring(buffer, cam, r.x, r.y, r.z, r.radius * open, 0.35F, LIGHT, 0.8F * open, 48);
            FxGeometry.ring(buffer, cam, r.x, r.y, r.z, r.radius * open * 0.6F, 0.15F, CORE, 0.6F * open, 32);
            // The epoch steps every three ticks, so the arcs hold still and then jump to new
            // hashed positions.
            long epoch = r.seed + (long) Math.floor(now / 3.0);
            for (int k = 0; k < 3; k++) {
                double a0 = Math.PI * 2.0 * SpiritStrip.hash01(epoch, k);
                // Each arc spans half a turn plus a hashed extra angle of up to half a turn more.
                double a1 = a0 + Math.PI * (0.5 + SpiritStrip.hash01(epoch, k + 10));
                Vec3 from = new Vec3(r.x + Math.cos(a0) * r.radius * open, r.y, r.z + Math.sin(a0) * r.radius * open);
                Vec3 to = new Vec3(r.x + Math.cos(a1) * r.radius * open, r.y, r.z + Math.sin(a1) * r.radius * open);
                FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, epoch + k, 0.12F, CORE, 0.8F * open, 5, 0.5, 2.0);
            }
        }
    }

    static int live() {
        return RIFTS.size();
    }
}
