package com.telvivel.mod.combat.ui;

import com.pixelmonmod.pixelmon.api.config.PixelmonServerConfig;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Experience bars under the party's name lines. Name positions are recorded between
 * {@link #begin} and {@link #end}; render() then pairs them in order with the non-null
 * entries of the party array, and any count mismatch drops the frame's bars rather than
 * guess. Fail-soft as a whole: any error just skips the bars. */
public final class PartyXpBar {
    /** Vertical shift for the stat line, making room for the bar. */
    public static final float STAT_LINE_SHIFT = 3.0F;

    /** True between {@link #begin} and {@link #end}. */
    public static boolean rendering() { return rendering; }

    /** Whether name positions are currently being recorded. */
    private static boolean rendering;

    private PartyXpBar() {}

    // Bar geometry under the name line.
    private static final int BAR_W = 73;
    private static final int BAR_H = 3;
    // Distance from the name line's draw origin down to the bar.
    private static final int NAME_TO_BAR = 9;

    // Palette: a dark track and a fill with a one-pixel top sheen; gold marks max level.
    private static final int TRACK = 0xB00E0E14;
    private static final int FILL = 0xFF6FD11A;
    private static final int SHEEN = 0xFFB9F569;
    private static final int MAX_FILL = 0xFFE0A81E;
    private static final int MAX_SHEEN = 0xFFFFE07A;

    private static final int MAX_ROWS = 6;

    /** Name positions recorded this frame, in draw order. */
    private static final List<float[]> NAME_ANCHORS = new ArrayList<>(MAX_ROWS);

    public static void begin() {
        rendering = true;
        // Anchors from a frame that was dropped are cleared on both begin and render, so stale
        // positions never pair with a new party.
        NAME_ANCHORS.clear();
    }

    public static void end() { rendering = false; }

    /** Records one drawn name's position while recording is open, up to MAX_ROWS names. */
    public static void recordName(float x, float lineY) {
        // Recording stops after MAX_ROWS names; extra names then cause a count mismatch in render,
        // which drops the frame.
        if (rendering && NAME_ANCHORS.size() < MAX_ROWS) {
            NAME_ANCHORS.add(new float[]{x, lineY});
        }
    }

    /** Paints one bar per drawn name, ONLY when the recorded names pair one-to-one with
     * the non-null entries. Any count mismatch - or any Throwable - drops the frame. */
    public static void render(GuiGraphics graphics, Pokemon[] party) {
        try {
            if (party == null || NAME_ANCHORS.isEmpty()) return;
            List<Pokemon> alive = new ArrayList<>(MAX_ROWS);
            for (Pokemon pokemon : party) {
                if (pokemon != null) alive.add(pokemon);
            }
            // Pairing is purely by order: the i-th recorded name matches the i-th non-null party
            // member, and any mismatch draws nothing.
            if (alive.size() != NAME_ANCHORS.size()) return;
            for (int i = 0; i < alive.size(); i++) {
                Pokemon pokemon = alive.get(i);
                // Eggs still use up their anchor slot, so the members after them stay paired
                // correctly.
                if (pokemon.isEgg()) continue;   // no bar for eggs
                float[] anchor = NAME_ANCHORS.get(i);
                drawBar(graphics, (int) anchor[0], (int) anchor[1] + NAME_TO_BAR, pokemon);
            }
        } catch (Throwable ignored) {
            // Drop this frame's bars.
        } finally {
            // Always cleared, even on an early return or an error, so the next frame starts empty.
            NAME_ANCHORS.clear();
        }
    }

    private static void drawBar(GuiGraphics graphics, int x, int y, Pokemon pokemon) {
        boolean full = isMaxLevel(pokemon);
        // Worked example: a fraction of 0.5 fills round(73 * 0.5) = 37 px; at max level the full
        // 73 px is drawn in gold.
        float fraction = full ? 1f : Mth.clamp(pokemon.getExperienceFraction(), 0f, 1f);
        int filled = Math.round(BAR_W * fraction);

        graphics.fill(x, y, x + BAR_W, y + BAR_H, TRACK);
        if (filled <= 0) return;

        graphics.fill(x, y, x + filled, y + BAR_H, full ? MAX_FILL : FILL);
        graphics.fill(x, y, x + filled, y + 1, full ? MAX_SHEEN : SHEEN);
    }

    private static boolean isMaxLevel(Pokemon pokemon) {
        try {
            // maxLevel is read from a static config field; if reading it throws, the fallback
            // below decides max level from experience.
            return pokemon.getPokemonLevel() >= PixelmonServerConfig.maxLevel;
        } catch (Throwable ignored) {
            // Without the config, treat almost no experience left to level up as max level.
            return pokemon.getExperienceToLevelUp() <= 1;
        }
    }
}
