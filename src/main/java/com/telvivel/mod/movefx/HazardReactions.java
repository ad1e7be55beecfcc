/*
 * Turns a hazard payload for an entity into rig gestures plus a matching self-effect on the
 * client. play splits the payload into a kind and an optional layer count, scales some gesture
 * strengths by layers, and passes the kind to draw, which finds the entity in the current client
 * level and registers the effect with MoveFxRenderer. Unknown kinds produce nothing.
 */
package com.telvivel.mod.movefx;

import com.telvivel.mod.rig.RigGestures;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class HazardReactions {

    private static final int STEALTH_ROCK_TICKS = 30;
    private static final int SPIKES_TICKS = 26;
    private static final int TOXIC_SPIKES_TICKS = 32;
    private static final int STICKY_WEB_TICKS = 30;

    private HazardReactions() {
    }

    // Payload is "kind" or "kind|layers".
    public static void play(int entityId, String payload) {
        if (payload == null || payload.isEmpty()) return;
        String kind = payload;
        int layers = 1;
        // Requiring the bar past index 0 means a payload starting with '|' is taken whole as the
        // kind.
        int bar = payload.lastIndexOf('|');
        if (bar > 0) {
            kind = payload.substring(0, bar);
            try {
                // Layers clamp to 1..3, and a missing or unparsable number leaves 1: "spikes|9"
                // gives 3, "spikes|x" gives 1.
                layers = Math.max(1, Math.min(3, Integer.parseInt(payload.substring(bar + 1).trim())));
            } catch (NumberFormatException ignored) {
            }
        }
        // Each extra layer adds 20%: three layers give 1.4, so spikes hit at min(1, 0.84) = 0.84
        // and press at 0.49.
        float weight = 1f + 0.2f * (layers - 1);

        switch (kind) {
            case "stealthrock" -> {
                RigGestures.hit(entityId, -1, 0.90f, 0f);
                RigGestures.hit(entityId, -1, 0.45f, 6f);
                draw(entityId, kind, STEALTH_ROCK_TICKS);
            }
            case "spikes" -> {
                RigGestures.hit(entityId, -1, Math.min(1f, 0.60f * weight), 0f);
                RigGestures.press(entityId, -1, Math.min(1f, 0.35f * weight));
                draw(entityId, kind, SPIKES_TICKS);
            }
            case "toxicspikes" -> {
                RigGestures.hit(entityId, -1, 0.45f, 0f);
                RigGestures.press(entityId, -1, Math.min(1f, 0.70f * weight));
                draw(entityId, kind, TOXIC_SPIKES_TICKS);
            }
            case "stickyweb" -> {
                RigGestures.press(entityId, -1, 0.85f);
                draw(entityId, kind, STICKY_WEB_TICKS);
            }
            default -> {
            }
        }
    }

    /**
     * Does nothing without a loaded level or when the entity is missing or removed; the effect is
     * anchored at the entity's position at this moment, with scale 1.
     */
    private static void draw(int entityId, String kind, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity body = mc.level.getEntity(entityId);
        if (body == null || body.isRemoved()) return;
        Vec3 feet = body.position();
        AbstractSelfFx fx = switch (kind) {
            case "stealthrock" -> new StealthRockBiteFx(body, feet, 1.0f, ticks);
            case "spikes" -> new SpikesBiteFx(body, feet, 1.0f, ticks);
            case "toxicspikes" -> new ToxicSpikesBiteFx(body, feet, 1.0f, ticks);
            case "stickyweb" -> new StickyWebBiteFx(body, feet, 1.0f, ticks);
            default -> null;
        };
        if (fx != null) MoveFxRenderer.add(fx);
    }
}
