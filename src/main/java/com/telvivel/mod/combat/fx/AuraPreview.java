/*
 * Shows a client-side preview that cycles through every single aura type and every unordered pair
 * of two types, drawing the fused aura a few blocks ahead of the player. A handful of static
 * fields hold the shared state: whether the preview is on, whether it is paused, the current combo
 * index and the time of the last auto-advance. `render` draws the aura and advances the index on a
 * timer unless paused. The GUI overlay reads the same index to label the combo. Scrolling and the
 * `/aurapreview` subcommands change the index and pause state.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;

/**
 * Client-only preview of the fused aura visuals, toggled with
 * {@code /aurapreview}. It cycles every single-type and two-type combination
 * in front of the player. Scroll the mouse wheel (or run
 * {@code /aurapreview next|prev}) to step, or {@code /aurapreview <typeA> [typeB]}
 * to jump — order doesn't matter.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class AuraPreview {
    /** Milliseconds to dwell on each aura combination while auto-cycling. */
    private static final int INTERVAL_MS = 2600;
    /**
     * The order here fixes the combo order; `jump` matches lowercased input against these exact
     * names.
     */
    private static final String[] TYPES = {
            "normal", "fire", "water", "electric", "grass", "ice", "fighting",
            "poison", "ground", "flying", "psychic", "bug", "rock", "ghost",
            "dragon", "dark", "steel", "fairy"
    };

    /** The 171 combos: singles first, then every unordered pair. */
    private static final List<String[]> COMBOS = build();

    /**
     * Gates rendering, the overlay and scroll handling; nothing is drawn or intercepted while
     * false.
     */
    private static boolean active;
    /**
     * Set by `step` and `jump` to hold one combo, and cleared by toggling on or by `go`.
     */
    private static boolean paused;
    /**
     * Index into COMBOS, kept within 0 to 170 by the modulo arithmetic in `render` and `step`.
     */
    private static int index;
    private static long lastAdvance;

    /**
     * A single type is stored as the pair {t, t}, so the overlay and `jump` treat a combo whose
     * two halves are equal as mono. Pairs use j > i, so each unordered pair appears once: 18
     * singles plus 18·17/2 = 153 pairs gives 171.
     */
    private static List<String[]> build() {
        List<String[]> list = new ArrayList<>();
        for (String t : TYPES) {
            list.add(new String[]{t, t});
        }
        for (int i = 0; i < TYPES.length; i++) {
            for (int j = i + 1; j < TYPES.length; j++) {
                list.add(new String[]{TYPES[i], TYPES[j]});
            }
        }
        return list;
    }

    private AuraPreview() {
    }

    public static void render(VertexConsumer buffer, Vec3 camera, Vector3f left, Vector3f up,
                              float partialTick) {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }

        long now = Util.getMillis();
        // The advance happens only inside `render`, so the timer moves only while frames are
        // drawn. From the last combo, index 170 wraps to 0.
        if (!paused && now - lastAdvance > INTERVAL_MS) {
            index = (index + 1) % COMBOS.size();
            lastAdvance = now;
        }

        // A few blocks ahead of the player's feet, along the horizontal look
        // direction.
        Vec3 base = mc.player.getPosition(partialTick);
        Vec3 look = mc.player.getViewVector(partialTick);
        Vec3 fwd = new Vec3(look.x, 0.0, look.z);
        // When looking nearly straight up or down, the horizontal look vector is almost zero and
        // cannot be normalized meaningfully, so the anchor falls back to +Z.
        if (fwd.lengthSqr() < 1.0E-4) {
            fwd = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 anchor = base.add(fwd.normalize().scale(3.5));

        String[] c = COMBOS.get(index);
        AnomalyAuraFusion.Profile profile = AnomalyAuraFusion.profile(c[0], c[1]);
        // Real elapsed clock, wrapped so it stays a precise float.
        float clock = (Util.getMillis() % 8_388_608L) / 50f;
        FusedAuras.render(buffer, camera, left, up, anchor, profile, clock,
                0f, true, 1.6f, 1.8f);
    }

    /** Overlay naming the active combo, its archetype and its position in the list. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        String[] c = COMBOS.get(index);
        AnomalyAuraFusion.Profile profile = AnomalyAuraFusion.profile(c[0], c[1]);
        // Formatting codes colour the text. {"fire","water"} becomes "Fire §7+ §fWater", and
        // {"fire","fire"} becomes "Fire §8(mono)".
        String combo = cap(c[0]) + (c[0].equals(c[1]) ? " §8(mono)" : " §7+ §f" + cap(c[1]));
        // The position is shown 1-based, so index 0 reads "(1/171)".
        String label = "§d◈ §f" + combo + " §7— §b" + profile.archetype() + " §8(" + (index + 1) + "/" + COMBOS.size() + ")";
        String hint = paused ? "§8paused · scroll to step · §7/aurapreview go §8to auto-play"
                : "§8auto-playing · scroll to step · §7/aurapreview §8to close";
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // The label and hint sit 54 and 42 scaled pixels above the bottom edge, centred
        // horizontally.
        g.drawCenteredString(mc.font, label, w / 2, h - 54, 0xFFFFFF);
        g.drawCenteredString(mc.font, hint, w / 2, h - 42, 0xFFFFFF);
    }

    /** Mouse wheel steps the combination. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Any open screen (inventory, chat, pause, settings, command mode…) owns
        // the wheel — never hijack its scrolling behind the UI.
        if (!active || mc.screen != null) {
            return;
        }
        double dy = event.getScrollDeltaY();
        if (dy == 0) {
            return;
        }
        // Scrolling up steps forward and scrolling down steps back. The event is cancelled so
        // other scroll handling does not also act on it.
        step(dy > 0 ? 1 : -1);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        // A bare `/aurapreview` toggles the preview. The literals `go`, `next`, `prev` and `off`,
        // or one or two type words, select the other actions.
        event.getDispatcher().register(Commands.literal("aurapreview")
                .executes(ctx -> {
                    toggle();
                    return 1;
                })
                // Explicitly start auto-cycling — also turns the preview on
                // if it wasn't, so a paused state can't hide it.
                .then(Commands.literal("go")
                        .executes(ctx -> {
                            paused = false;
                            // Resetting the timestamp gives the current combo a full interval
                            // before the next advance.
                            lastAdvance = Util.getMillis();
                            active = true;
                            msg("§d◈ Aura Preview §7auto-playing.");
                            return 1;
                        }))
                .then(Commands.literal("next")
                        .executes(ctx -> {
                            // `next` and `prev` turn the preview on without resetting the index,
                            // so stepping resumes from the last combo shown.
                            active = true;
                            step(1);
                            return 1;
                        }))
                .then(Commands.literal("prev")
                        .executes(ctx -> {
                            active = true;
                            step(-1);
                            return 1;
                        }))
                .then(Commands.literal("off")
                        .executes(ctx -> {
                            // `off` keeps the index and pause state. Toggling back on later still
                            // restarts from the first combo.
                            active = false;
                            msg("§d◈ Aura Preview §7closed.");
                            return 1;
                        }))
                .then(Commands.argument("typeA", StringArgumentType.word())
                        .executes(ctx -> {
                            jump(StringArgumentType.getString(ctx, "typeA"), null);
                            return 1;
                        })
                        .then(Commands.argument("typeB", StringArgumentType.word())
                                .executes(ctx -> {
                                    jump(StringArgumentType.getString(ctx, "typeA"),
                                            StringArgumentType.getString(ctx, "typeB"));
                                    return 1;
                                }))));
    }

    /**
     * Turning the preview on always restarts unpaused at combo 0 with a fresh timer.
     */
    private static void toggle() {
        active = !active;
        if (active) {
            paused = false;
            index = 0;
            lastAdvance = Util.getMillis();
            msg("§d◈ Aura Preview ON §7— auto-cycling all §f" + COMBOS.size() + "§7 combos in front of you.");
            msg("§8scroll to step · §7/aurapreview fire water §8to jump · §7/aurapreview §8to close");
        } else {
            msg("§d◈ Aura Preview §7closed.");
        }
    }

    /** Manual step pauses auto-advance so you can study one aura. */
    private static void step(int dir) {
        paused = true;
        // Adding the size before the modulo keeps the result non-negative, because Java's % keeps
        // the dividend's sign: from index 0 with dir -1, (0 − 1 + 171) % 171 = 170.
        index = (index + dir + COMBOS.size()) % COMBOS.size();
    }

    /** Jump to a combo; order-insensitive, and a single type doubles itself. */
    private static void jump(String first, String secondRaw) {
        // With one argument the type pairs with itself, matching the single-type entry {t, t}.
        String second = secondRaw == null ? first : secondRaw;
        // Locale.ROOT keeps the lowercasing independent of the user's default locale.
        String lowerFirst = first.toLowerCase(Locale.ROOT);
        String lowerSecond = second.toLowerCase(Locale.ROOT);
        for (int i = 0; i < COMBOS.size(); i++) {
            String[] c = COMBOS.get(i);
            // Both orders are checked because COMBOS stores each pair only in TYPES order. "water
            // fire" matches {fire, water}.
            if ((c[0].equals(lowerFirst) && c[1].equals(lowerSecond))
                    || (c[0].equals(lowerSecond) && c[1].equals(lowerFirst))) {
                index = i;
                active = true;
                paused = true; // hold the jumped-to combo until advanced manually
                msg("§d◈ §f" + cap(c[0]) + (c[0].equals(c[1]) ? "" : " §7+ §f" + cap(c[1])));
                return;
            }
        }
        // The error echoes the input as typed, not lowercased.
        msg("§cNo such combo: " + first + " + " + second
                + " §7(types: normal, fire, water, electric, grass, ice, fighting, poison,"
                + " ground, flying, psychic, bug, rock, ghost, dragon, dark, steel, fairy)");
    }

    /**
     * Messages are dropped when there is no player.
     */
    private static void msg(String s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal(s), false);
        }
    }

    private static String cap(String s) {
        // An empty string is returned unchanged. Otherwise only the first character is uppercased,
        // so "fire" becomes "Fire".
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
