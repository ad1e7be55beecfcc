/*
 * Turns a status kind string into rig gestures on an entity plus a timed overlay effect handed to
 * MoveFxRenderer. play handles leech first, because its kind carries an id suffix that no switch
 * case can match exactly, then sends each fixed kind to its gestures and to draw with that kind's
 * tick length. draw and drawLeech both look the entity up in the client level and silently add
 * nothing when there is no level or the entity is missing or removed. Unknown kinds trigger no
 * gesture and no overlay.
 */
package com.telvivel.mod.movefx;

import com.telvivel.mod.rig.RigGestures;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Status reactions: a rig gesture plus a status overlay on the affected
 * entity. Kinds: burn, poison, toxic, paralysis, freeze, confusion, sleep,
 * and {@code leech.<recipientId>}.
 */
public final class StatusReactions {
    private StatusReactions() {}

    private static final int BURN_TICKS = 28;
    private static final int FREEZE_TICKS = 30;
    private static final int PARALYSIS_TICKS = 26;
    private static final int CONFUSION_TICKS = 32;
    private static final int POISON_TICKS = 26;
    private static final int TOXIC_TICKS = 32;
    private static final int SLEEP_TICKS = 30;
    private static final int LEECH_TICKS = 32;

    /**
     * Plays the reaction for {@code kind} on the entity. For leech the
     * recipient's entity id follows the dot: {@code "leech.<entityId>"};
     * an unparsable id means no recipient.
     */
    public static void play(int entityId, String kind) {
        // Any kind beginning with "leech" takes this path, with or without a dot, so it must run
        // before the exact-match switch.
        if (kind.startsWith("leech")) {
            int recipient = -1; // -1: no recipient
            int dot = kind.indexOf('.');
            // Worked cases: "leech.42" gives dot 5 and recipient 42, and "leech. 7 " trims to 7.
            // "leech" alone has no dot, and "leech.abc" fails to parse, so both keep -1.
            if (dot > 0) {
                try {
                    recipient = Integer.parseInt(kind.substring(dot + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            }
            // The gesture is issued before drawLeech, so it still plays when drawLeech finds no
            // entity and adds no overlay.
            RigGestures.press(entityId, -1, 0.5f);
            drawLeech(entityId, recipient);
            return;
        }
        switch (kind) {
            case "burn" -> {
                // Gestures in every case run before draw, so they fire even when draw bails out
                // for a missing or removed entity.
                RigGestures.hit(entityId, -1, 0.8f, 0f);
                RigGestures.hit(entityId, -1, 0.5f, 4f);
                draw(entityId, kind, BURN_TICKS);
            }
            case "poison" -> {
                RigGestures.press(entityId, -1, 0.5f);
                draw(entityId, kind, POISON_TICKS);
            }
            case "toxic" -> {
                RigGestures.press(entityId, -1, 0.7f);
                RigGestures.hit(entityId, -1, 0.45f, 14f);
                draw(entityId, kind, TOXIC_TICKS);
            }
            case "paralysis" -> {
                RigGestures.press(entityId, -1, 0.6f);
                draw(entityId, kind, PARALYSIS_TICKS);
            }
            case "freeze" -> {
                RigGestures.press(entityId, -1, 0.35f);
                draw(entityId, kind, FREEZE_TICKS);
            }
            case "confusion" -> {
                RigGestures.hit(entityId, -1, 0.5f, 0f);
                RigGestures.hit(entityId, -1, 0.5f, 5f);
                RigGestures.hit(entityId, -1, 0.5f, 10f);
                draw(entityId, kind, CONFUSION_TICKS);
            }
            case "sleep" -> {
                RigGestures.press(entityId, -1, 0.75f);
                draw(entityId, kind, SLEEP_TICKS);
            }
            default -> {
            }
        }
    }

    /**
     * Builds the overlay for one fixed kind; the caller supplies the tick length from the matching
     * constant.
     */
    private static void draw(int entityId, String kind, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity body = mc.level.getEntity(entityId);
        if (body == null || body.isRemoved()) return;
        // anchored at the body's feet position
        Vec3 feet = body.position();
        // These labels must match play's cases. Any other kind yields null, and nothing is added.
        AbstractSelfFx fx = switch (kind) {
            case "burn" -> new BurnStatusFx(body, feet, 1f, ticks);
            case "poison" -> new PoisonStatusFx(body, feet, 1f, ticks);
            case "toxic" -> new ToxicStatusFx(body, feet, 1f, ticks);
            case "paralysis" -> new ParalysisStatusFx(body, feet, 1f, ticks);
            case "freeze" -> new FreezeStatusFx(body, feet, 1f, ticks);
            case "confusion" -> new ConfusionStatusFx(body, feet, 1f, ticks);
            case "sleep" -> new SleepStatusFx(body, feet, 1f, ticks);
            default -> null;
        };
        if (fx != null) MoveFxRenderer.add(fx);
    }

    /**
     * Leech overlay on the entity; the recipient is dropped (-1) when it is
     * the entity itself or is not present in the level.
     */
    private static void drawLeech(int entityId, int recipientEntityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity body = mc.level.getEntity(entityId);
        if (body == null || body.isRemoved()) return;
        int recipient = recipientEntityId;
        // The recipient ends up as -1 if it is the entity itself or is no longer in the level. A
        // negative id is passed through unchanged.
        if (recipient == entityId) {
            recipient = -1;
        } else if (recipient >= 0) {
            Entity to = mc.level.getEntity(recipient);
            if (to == null || to.isRemoved()) recipient = -1;
        }
        MoveFxRenderer.add(new LeechSeedStatusFx(body, body.position(), 1f, LEECH_TICKS, recipient));
    }
}
