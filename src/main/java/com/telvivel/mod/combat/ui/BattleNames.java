package com.telvivel.mod.combat.ui;

import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.client.gui.battles.PixelmonClientData;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.PlainTextContents;

/**
 * Helpers for drawing a creature's name in battle: swapping a gradient or "Volcanic" prefix for a
 * compact {@code ✦} mark, and fitting the name into the space left beside gender, level and status.
 */
public final class BattleNames {

    /** Shown in place of a gradient name's text. */
    private static final String MARK = "✦ ";

    /** The "Volcanic" name prefix, and the compact form it is replaced with. */
    private static final String VOLCANIC = "§c§lVolcanic ";
    private static final String VOLCANIC_MARK = "§c§l" + MARK;

    /** Default name draw size; widths are measured at this size. */
    private static final float NAME_SIZE = 16f;
    /** Smallest size a long name is shrunk to. */
    private static final float MIN_SIZE = 9f;

    /** Draw size of the "Lv.NN" label. */
    private static final float LEVEL_SIZE = 12f;

    /** Gap between the name and the level label. */
    private static final float GAP = 3f;

    /** Room reserved for the status icon when the creature has a status. */
    private static final float STATUS = 12.5f;

    /** Width available for the opposing creature's name line. */
    public static final float OPPONENT_SPAN = 97f;
    /** Width available for an ally's name line. */
    public static final float ALLY_SPAN = 102f;

    /** Room reserved for the gender symbol. */
    private static final float GENDER = 7f;

    private BattleNames() {
    }

    /** Returns the name with its prefix compacted, or the name itself when nothing matches. */
    public static Component compact(Component name) {
        if (name == null) {
            return null;
        }
        Component swapped = replacePrefix(name);
        return swapped != null ? swapped : name;
    }

    /** Size at which the whole name fits the span beside gender, level and status, never below MIN_SIZE. */
    public static float fittedSize(Component shown, PixelmonClientData pokemon, float span) {
        Minecraft mc = Minecraft.getInstance();
        // Font widths are measured at 16, so this scales to NAME_SIZE. While NAME_SIZE is 16, that
        // is a factor of 1.
        float full = mc.font.width(shown) * NAME_SIZE / 16f;
        float room = span - gender(pokemon) - levelWidth(pokemon) - GAP
                - (pokemon == null || pokemon.status == -1 ? 0f : STATUS);
        // Scales down in proportion to fit the room, with MIN_SIZE as the floor. For example, full
        // 120 and room 90 give 16*90/120 = 12. A name at the floor can still overflow.
        return full <= room || full <= 0f ? NAME_SIZE : Math.max(MIN_SIZE, NAME_SIZE * room / full);
    }

    /** Vertical offset that keeps a shrunk name centred on its line. */
    public static float drop(float size) {
        // Half of the height lost by shrinking. At size 8 with a line height of 9, that is 9 * 0.5
        // / 2 = 2.25 px.
        return Minecraft.getInstance().font.lineHeight * (1f - size / NAME_SIZE) / 2f;
    }

    /** Width in screen pixels of the name drawn at the given size. */
    public static int drawnWidth(Component shown, float size) {
        return Math.round(Minecraft.getInstance().font.width(shown) * size / 16f);
    }

    private static float gender(PixelmonClientData pokemon) {
        return pokemon == null || pokemon.getGender() == Gender.NONE ? 0f : GENDER;
    }

    /** Width of the level label; nothing is reserved for an unknown creature. */
    private static float levelWidth(PixelmonClientData pokemon) {
        if (pokemon == null) {
            return 0f;
        }
        return Minecraft.getInstance().font.width("Lv." + pokemon.level) * LEVEL_SIZE / 16f;
    }

    /**
     * Replaces gradient-colored leading text, or the "Volcanic" prefix, with the compact mark and
     * keeps the siblings. An empty root descends into its first sibling. Returns null when nothing applies.
     */
    private static Component replacePrefix(Component part) {
        // Only plain literal text is checked. Translated or other contents are left unchanged.
        String text = part.getContents() instanceof PlainTextContents plain ? plain.text() : null;
        if (text == null) {
            return null;
        }
        TextColor color = part.getStyle().getColor();
        // A color known to NameGradients marks a gradient name.
        MutableComponent marker = !text.isEmpty() && color != null
                && NameGradients.colorAt(color.getValue(), 0f) >= 0
                ? Component.literal(MARK).setStyle(part.getStyle())
                : text.startsWith(VOLCANIC)
                ? Component.literal(VOLCANIC_MARK + text.substring(VOLCANIC.length())).setStyle(part.getStyle())
                : null;
        List<Component> siblings = part.getSiblings();
        if (marker != null) {
            for (Component sibling : siblings) {
                // Siblings are copied before they are appended, so the input component is never
                // changed.
                marker.append(sibling.copy());
            }
            return marker;
        }
        // Recurses only into the first sibling. A prefix found in a later sibling is not replaced.
        if (text.isEmpty() && !siblings.isEmpty()) {
            Component inner = replacePrefix(siblings.get(0));
            if (inner == null) {
                return null;
            }
            // The empty root's style is kept, so styles the siblings inherit still apply.
            MutableComponent flat = Component.literal("").setStyle(part.getStyle());
            flat.append(inner);
            for (int i = 1; i < siblings.size(); i++) {
                flat.append(siblings.get(i).copy());
            }
            return flat;
        }
        return null;
    }
}
