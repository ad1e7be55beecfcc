package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The Ripper's bleed: an entity cut by it drips dark blood for a while. A world-fx key
 * {@code ripperbleed|<entityId>|<ticks>} starts or extends the bleed; {@code ripperbleed|<entityId>|0}
 * stops it. The drops fall from the body in the second fog pass; {@link RipperBleedVignette}
 * shows the local player's own bleed on screen.
 */
public final class RipperBleedFx {

    public static final String PREFIX = "ripperbleed|";
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Ticks over which a bleed's strength eases out at its end. */
    private static final float FADE_TICKS = 20.0F;
    private static final int BLOOD = 0xFF5A0608;
    private static final int BLOOD_LIT = 0xFF9A1414;

    /** Bleeding entities: the tick each bleed ends. */
    private static final Map<Integer, Float> BLEEDS = new HashMap<>();

    private RipperBleedFx() {
    }

    public static boolean accepts(String key) {
        return key.startsWith(PREFIX);
    }

    public static void accept(String key) {
        try {
            String[] t = key.split("\\|");
            int id = Integer.parseInt(t[1]);
            int ticks = Integer.parseInt(t[2]);
            // A tick count of 0 or less stops the bleed at once, whatever time it had left.
            if (ticks <= 0) {
                BLEEDS.remove(id);
            } else {
                // The end is stored as an absolute tick. Taking the max means a shorter new bleed
                // never cuts a longer one short.
                BLEEDS.merge(id, FxClock.ticks() + ticks, Math::max);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("[TelviVel] Unreadable ripper bleed key {}: {}", key, e.toString());
        }
    }

    /** How strongly an entity bleeds now, 0..1: full until the last second, then easing out. */
    public static float bleeding(int entityId) {
        Float end = BLEEDS.get(entityId);
        if (end == null) return 0.0F;
        // With 10 ticks left this gives 0.5. Anything past FADE_TICKS is clamped to 1, and a bleed
        // already past its end gives 0.
        return SpiritStrip.clamp01((end - FxClock.ticks()) / FADE_TICKS);
    }

    public static void tick() {
        float now = FxClock.ticks();
        // A bleed is removed when its end tick arrives, by which time its strength is already 0.
        BLEEDS.values().removeIf(end -> end <= now);
    }

    public static void clearAll() {
        BLEEDS.clear();
    }

    /** Drops falling from each bleeding body, each on its own cycle. */
    public static void renderFog(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a level, but the bleeds are kept.
        if (mc.level == null || BLEEDS.isEmpty()) return;
        float now = FxClock.ticks() + partialTick;
        for (Map.Entry<Integer, Float> e : BLEEDS.entrySet()) {
            Entity body = mc.level.getEntity(e.getKey());
            // An entity not loaded on this client is skipped this frame, but its bleed stays until
            // it ends.
            if (body == null) continue;
            float k = SpiritStrip.clamp01((e.getValue() - now) / FADE_TICKS);
            Vec3 at = body.getPosition(partialTick);
            double half = body.getBbWidth() * 0.5;
            for (int i = 0; i < 6; i++) {
                // The seed depends only on the entity and the drop index, so each drop keeps its
                // angle and phase from frame to frame.
                long seed = e.getKey() * 31L + i;
                // Each drop repeats on a 16-tick cycle, offset per drop so they do not fall
                // together.
                double life = SpiritStrip.frac(now / 16.0 + SpiritStrip.hash01(seed, 1));
                double a = Math.PI * 2.0 * SpiritStrip.hash01(seed, 2);
                // A drop starts at 40 to 80% of the body's height and falls life² × 1.5 blocks:
                // 0.375 at half cycle and 1.5 at the end.
                double y = at.y + body.getBbHeight() * (0.4 + 0.4 * SpiritStrip.hash01(seed, 3)) - life * life * 1.5;
                // A drop fades as it falls and with the bleed's strength, and it is invisible once
                // the bleed ends.
                float alpha = (float) (1.0 - life) * 0.9F * k;
                // The drops sit on a circle of half the bounding-box width, so they fall from
                // around the body's edge.
                FxGeometry.puff(buffer, cam, camLeft, camUp, at.x + Math.cos(a) * half, y, at.z + Math.sin(a) * half,
                        0.07F + 0.05F * (float) life, BLOOD, BLOOD_LIT, alpha, 6);
            }
        }
    }
}
