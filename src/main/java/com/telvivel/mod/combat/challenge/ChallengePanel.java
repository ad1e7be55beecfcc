/*
 * Renders the rules panel over the battle accept/deny screen from reports the server sends, and
 * turns the viewer's clicks into requests back to the server. accept parses a report's JSON into a
 * Copy and replaces the single volatile State, and render and click each read that snapshot once.
 * They act only when its query ID matches the open screen's battle query. A click never changes
 * local state: it computes the requested bits or level and sends them, and the panel only changes
 * when the server's next report arrives. A report flagged as reset also unticks the viewer's
 * accept.
 */
package com.telvivel.mod.combat.challenge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.pixelmonmod.pixelmon.client.gui.battles.AcceptDenyScreen;
import com.pixelmonmod.pixelmon.client.gui.battles.rules.BattleRulesScreen;
import com.telvivel.mod.mixin.VersusScreenAccessor;
import com.telvivel.mod.network.C2S_ChallengeTogglesPacket;
import com.telvivel.mod.network.TelviVelNetwork;
import com.telvivel.mod.network.S2C_ChallengeTogglesPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;

/**
 * The rules panel on the battle accept/deny screen: a grid of toggles, an optional
 * level box and an all-on/all-off button.
 *
 * <p>Authority is entirely server-side: this class only renders the server's
 * report and forwards the viewer's click as a request to the server.
 * The layout lives in {@link ChallengePanelLayout}; every string (labels,
 * tooltips, the allOff/allOn pair) comes from the server's JSON.
 */
public final class ChallengePanel {
    private ChallengePanel() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pixel width at which tooltip explanations wrap onto further lines.
     */
    private static final int TOOLTIP_WIDTH = 200;
    /**
     * Colors are packed ARGB ints passed straight to fill, renderOutline and drawString.
     */
    private static final int ON_FILL = -534558162;
    private static final int ON_EDGE = -10502289;
    private static final int OFF_FILL = -533193180;
    private static final int OFF_EDGE = -7715248;
    private static final int HOVER = 822083583;
    private static final int BAR_FILL = -1072427236;
    private static final int BAR_EDGE = -9814910;
    private static final int BUTTON_FILL = -532405672;
    private static final int BUTTON_EDGE = -4162848;
    private static final int TITLE = -34817;
    private static final int NOTE = -5197648;
    private static final int TEXT_ON = -1;
    private static final int TEXT_OFF = -2064256;

    /** One rendered panel: its query, toggle bits, level, whether the viewer may edit, and the server's strings. */
    private record State(UUID query, int bits, int level, boolean editable, Copy copy) {}

    /** Strings and settings from the server's JSON. */
    private record Copy(
            String title, String note, String allOff, String allOn, String on, String off,
            List<String> labels, List<String> tips, int boosts,
            String levelLabel, String levelTip, List<Integer> steps) {}

    /** Set from incoming packets, read while rendering. */
    private static volatile State state;

    /** Stores the server's report; a reset report also clears the viewer's accept. */
    public static void accept(S2C_ChallengeTogglesPacket msg) {
        // A malformed report is dropped and the previous State stays in place, so the panel keeps
        // showing the last report that parsed.
        Copy copy = parse(msg.json());
        if (copy == null) return;
        // Replacing the whole record in one write lets render and click see bits, level and
        // strings that all came from the same report.
        state = new State(msg.query(), msg.bits(), msg.level(), msg.editable(), copy);
        if (msg.reset()) {
            // The warning is read from the raw JSON in a second parse; it is null when the key is
            // absent or the JSON is unreadable.
            clearAccept(msg.query(), warning(msg.json()));
        }
    }

    /**
     * True only while the open screen is the accept screen for the same battle query as the stored
     * report; a report for another battle hides the panel.
     */
    public static boolean shows(Screen screen) {
        State s = state;
        return s != null && screen instanceof AcceptDenyScreen ads
                && s.query().equals(ads.getBattleQueryID());
    }

    public static void render(AcceptDenyScreen screen, GuiGraphics g, int mouseX, int mouseY) {
        // Reading the volatile field once keeps the whole frame on one snapshot even if a packet
        // replaces it mid-render.
        State s = state;
        if (s == null || !s.query().equals(screen.getBattleQueryID())) return;
        Font font = Minecraft.getInstance().font;
        VersusScreenAccessor anchors = (VersusScreenAccessor) screen;
        int leftX = anchors.telvivel$leftX();
        // Anchors come from the screen through the accessor and from its height, computed the same
        // way as in click, so hit tests line up with what is drawn.
        int gridTop = ChallengePanelLayout.gridTop(anchors.telvivel$topY(), screen.height);
        int hovered = -1;
        // Toggle index i is also bit i of the bits mask and cell i of the grid.
        int count = toggles(s);
        for (int i = 0; i < count; i++) {
            boolean on = on(s.bits(), i);
            // Toggles that are off are drawn struck through.
            String label = s.copy().labels().get(i);
            ChallengePanelLayout.Rect r = ChallengePanelLayout.cell(leftX, gridTop, i);
            // The last cell under the cursor is remembered, and its tooltip is drawn after
            // everything else so it sits on top.
            if (drawCell(g, font, s, r, label, on, !on, mouseX, mouseY)) hovered = i;
        }
        if (hasLevel(s)) {
            // Level box in its own slot; clicking it cycles through the steps.
            ChallengePanelLayout.Rect r = ChallengePanelLayout.cell(leftX, gridTop, ChallengePanelLayout.LEVEL_SLOT);
            // The level box shows as on whenever the level is non-zero and is never struck
            // through.
            if (drawCell(g, font, s, r, levelText(s), s.level() != 0, false, mouseX, mouseY)) {
                hovered = ChallengePanelLayout.LEVEL_SLOT;
            }
        }
        ChallengePanelLayout.Rect bar = ChallengePanelLayout.bar(leftX, gridTop);
        g.fill(bar.x(), bar.y(), bar.right(), bar.bottom(), BAR_FILL);
        g.renderOutline(bar.x(), bar.y(), bar.w(), bar.h(), BAR_EDGE);
        // Sizing the button for the wider of the two words keeps it from changing size when its
        // word flips; click repeats this to get the same rectangle.
        int wordWidth = Math.max(font.width(s.copy().allOff()), font.width(s.copy().allOn()));
        ChallengePanelLayout.Rect button = ChallengePanelLayout.button(leftX, gridTop, wordWidth);
        // Only viewers who may edit see the button.
        if (s.editable()) {
            g.fill(button.x(), button.y(), button.right(), button.bottom(), BUTTON_FILL);
            g.renderOutline(button.x(), button.y(), button.w(), button.h(), BUTTON_EDGE);
            if (button.contains(mouseX, mouseY)) {
                g.fill(button.x() + 1, button.y() + 1, button.right() - 1, button.bottom() - 1, HOVER);
            }
            // The BUTTON does the opposite of its current state, named as a verb.
            String word = boostsOff(s) ? s.copy().allOn() : s.copy().allOff();
            g.drawString(font, word, button.x() + (button.w() - font.width(word)) / 2,
                    button.y() + (button.h() - 9) / 2 + 1, TEXT_ON, true);
        }
        // The button rectangle is computed even for viewers who cannot edit, so the room left for
        // title and note is the same for everyone.
        int side = ChallengePanelLayout.sideText(button.w());
        // 9 is the font's line height, so this centers one line of text vertically in the bar, one
        // pixel lower.
        int textY = bar.y() + (bar.h() - 9) / 2 + 1;
        g.drawString(font, clip(font, s.copy().title(), side),
                bar.x() + 3, textY, TITLE, true);
        String note = clip(font, s.copy().note(), side);
        g.drawString(font, note, bar.right() - 3 - font.width(note), textY, NOTE, true);
        if (hovered >= 0) tooltip(g, font, s, hovered, mouseX, mouseY);
    }

    /** Draws one cell at {@code r}; returns whether the cursor hovers it. */
    private static boolean drawCell(
            GuiGraphics g, Font font, State s, ChallengePanelLayout.Rect r,
            String label, boolean on, boolean strike, int mouseX, int mouseY) {
        // ON and OFF cells use their own fill and edge colors; editable cells highlight on hover.
        g.fill(r.x(), r.y(), r.right(), r.bottom(), on ? ON_FILL : OFF_FILL);
        g.renderOutline(r.x(), r.y(), r.w(), r.h(), on ? ON_EDGE : OFF_EDGE);
        boolean over = r.contains(mouseX, mouseY);
        if (over && s.editable()) {
            g.fill(r.x() + 1, r.y() + 1, r.right() - 1, r.bottom() - 1, HOVER);
        }
        // Centered both ways inside the cell.
        String clipped = clip(font, label, r.w() - 6);
        Component text = strike
                ? Component.literal(clipped).withStyle(ChatFormatting.STRIKETHROUGH)
                : Component.literal(clipped);
        g.drawString(font, text, r.x() + (r.w() - font.width(text)) / 2,
                r.y() + (r.h() - 9) / 2 + 1, on ? TEXT_ON : TEXT_OFF, true);
        return over;
    }

    /** Returns whether the click fell on the panel (and was consumed). */
    public static boolean click(AcceptDenyScreen screen, double mouseX, double mouseY, int button) {
        State s = state;
        // Only left clicks from editors on the matching battle are handled; returning false lets
        // the screen handle the click itself.
        if (button != 0 || s == null || !s.editable() || !s.query().equals(screen.getBattleQueryID())) {
            return false;
        }
        VersusScreenAccessor anchors = (VersusScreenAccessor) screen;
        int leftX = anchors.telvivel$leftX();
        int gridTop = ChallengePanelLayout.gridTop(anchors.telvivel$topY(), screen.height);
        int count = toggles(s);
        for (int i = 0; i < count; i++) {
            if (ChallengePanelLayout.cell(leftX, gridTop, i).contains(mouseX, mouseY)) {
                // XOR flips only bit i: with bits 0b0101, clicking cell 1 requests 0b0111.
                send(s, s.bits() ^ (1 << i), s.level());
                return true;
            }
        }
        // The level box is tested after the toggle cells, so a toggle wins wherever the two would
        // overlap.
        if (hasLevel(s) && ChallengePanelLayout.cell(leftX, gridTop, ChallengePanelLayout.LEVEL_SLOT)
                .contains(mouseX, mouseY)) {
            send(s, s.bits(), nextLevel(s));
            return true;
        }
        Font font = Minecraft.getInstance().font;
        int wordWidth = Math.max(font.width(s.copy().allOff()), font.width(s.copy().allOn()));
        ChallengePanelLayout.Rect buttonRect = ChallengePanelLayout.button(leftX, gridTop, wordWidth);
        if (buttonRect.contains(mouseX, mouseY)) {
            int boosts = s.copy().boosts();
            // Only bits in the boosts mask change: with boosts 0b0110 and bits 0b1010, some boost
            // is on, so the request is 0b1010 & ~0b0110 = 0b1000; with bits 0b1000 it would be
            // 0b1110.
            send(s, boostsOff(s) ? (s.bits() | boosts) : (s.bits() & ~boosts), s.level());
            return true;
        }
        return false;
    }

    /**
     * Plays the UI click at once as feedback, then sends the requested bits and level under the
     * panel's battle query.
     */
    private static void send(State s, int bits, int level) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        TelviVelNetwork.sendToServer(
                new C2S_ChallengeTogglesPacket(s.query(), bits, level));
    }

    private static void tooltip(GuiGraphics g, Font font, State s, int slot, int mouseX, int mouseY) {
        // Same tooltip schema for every cell: Name: [value], the explanation,
        // and for viewers who cannot edit, the note.
        boolean level = slot == ChallengePanelLayout.LEVEL_SLOT;
        // The level slot is recognized by its index, so its on/off and value come from the level
        // rather than from a bit.
        boolean on = level ? s.level() != 0 : on(s.bits(), slot);
        String label = level ? s.copy().levelLabel() : s.copy().labels().get(slot);
        String value = level
                ? (on ? String.valueOf(s.level()) : s.copy().off())
                : (on ? s.copy().on() : s.copy().off());
        // A missing tip yields an empty string, and an empty tip adds no explanation lines.
        String tip = level ? s.copy().levelTip()
                : (slot < s.copy().tips().size() ? s.copy().tips().get(slot) : "");
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(Component.literal(label + ": ")
                .append(Component.literal(value).withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED))
                .getVisualOrderText());
        if (!tip.isEmpty()) {
            lines.addAll(font.split(Component.literal(tip).withStyle(ChatFormatting.GRAY), TOOLTIP_WIDTH));
        }
        // Viewers who cannot edit get the note as a last, darker line.
        if (!s.editable()) {
            lines.add(Component.literal(s.copy().note()).withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
        }
        g.renderTooltip(font, lines, mouseX, mouseY);
    }

    /** Server changed the settings: drop the viewer's accept and show the warning, if any. */
    private static void clearAccept(UUID query, String warning) {
        Screen screen = Minecraft.getInstance().screen;
        // The accept screen is either the open screen or the parent of the battle rules screen
        // opened over it.
        AcceptDenyScreen accept = screen instanceof AcceptDenyScreen ads ? ads
                : screen instanceof BattleRulesScreen rules ? rules.getParent() : null;
        // Nothing is cleared when neither screen is open or the report belongs to another battle.
        if (accept == null || !query.equals(accept.getBattleQueryID())) return;
        accept.accepted = false;
        if (warning != null) {
            Component line = Component.literal(warning);
            // The warning goes to whichever of the two screens is actually visible.
            if (screen instanceof BattleRulesScreen rules) rules.setWarning(line);
            else accept.setWarning(line);
        }
    }

    private static int toggles(State s) {
        // Capping at LEVEL_SLOT keeps toggle indexes below the index reserved for the level box.
        return Math.min(ChallengePanelLayout.LEVEL_SLOT, s.copy().labels().size());
    }

    private static boolean hasLevel(State s) {
        // The level box exists only when the server sent at least one step.
        return !s.copy().steps().isEmpty();
    }

    private static String levelText(State s) {
        // Level 0 is shown with the server's off word instead of a number.
        return s.copy().levelLabel() + ": " + (s.level() == 0 ? s.copy().off() : s.level());
    }

    /** The step after the current level, wrapping around. */
    private static int nextLevel(State s) {
        List<Integer> steps = s.copy().steps();
        // indexOf gives -1 when the current level is not a listed step, so the next step is then
        // the first; with steps [0, 50, 100] and level 100 the index 2 wraps to step 0.
        int at = steps.indexOf(s.level());
        return steps.get((at + 1) % steps.size());
    }

    private static boolean on(int bits, int index) {
        return (bits & (1 << index)) != 0;
    }

    private static boolean boostsOff(State s) {
        // True when no boost bit is set; the button then offers the all-on word. With a zero
        // boosts mask this is always true.
        return (s.bits() & s.copy().boosts()) == 0;
    }

    private static String clip(Font font, String text, int width) {
        // Text that fits is returned unchanged; otherwise it is cut so that the text plus the
        // three dots fit the width.
        if (font.width(text) <= width) return text;
        String dots = "...";
        // Math.max keeps the substring width from going negative in very narrow slots, which
        // leaves only the dots.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(dots))) + dots;
    }

    /** Returns null on malformed JSON. */
    private static Copy parse(String json) {
        try {
            // Any missing toggles array, missing label or wrongly typed value throws and is caught
            // below, so the report is dropped rather than half-read.
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            List<String> labels = new ArrayList<>();
            List<String> tips = new ArrayList<>();
            JsonArray toggles = o.getAsJsonArray("toggles");
            for (JsonElement e : toggles) {
                JsonObject t = e.getAsJsonObject();
                labels.add(t.get("label").getAsString());
                // A tip is stored for every label, empty when absent, so tips and labels stay the
                // same length.
                tips.add(t.has("tip") ? t.get("tip").getAsString() : "");
            }
            // Without a boosts mask every toggle counts as a boost.
            int boosts = o.has("boosts") ? o.get("boosts").getAsInt() : (1 << labels.size()) - 1;
            // The level box is optional.
            String levelLabel = "";
            String levelTip = "";
            List<Integer> steps = new ArrayList<>();
            if (o.has("level")) {
                JsonObject level = o.getAsJsonObject("level");
                levelLabel = text(level, "label");
                levelTip = text(level, "tip");
                // When a level object is present its steps array is required; without it parsing
                // fails.
                for (JsonElement step : level.getAsJsonArray("steps")) steps.add(step.getAsInt());
            }
            // Missing top-level strings become empty strings, and the lists are copied into
            // unmodifiable ones.
            return new Copy(text(o, "title"), text(o, "note"), text(o, "allOff"), text(o, "allOn"),
                    text(o, "on"), text(o, "off"), List.copyOf(labels), List.copyOf(tips), boosts,
                    levelLabel, levelTip, List.copyOf(steps));
        } catch (RuntimeException e) {
            LOGGER.warn("[Challenge] Bad Prime rules panel from the server: {}", e.toString());
            return null;
        }
    }

    /** The optional warning shown when the accept is cleared; null if absent. */
    private static String warning(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // A missing or unreadable warning returns null, so clearAccept shows no warning.
            return o.has("warning") ? o.get("warning").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject o, String key) {
        // Missing keys read as empty strings; a present key holding a non-string value may throw,
        // which parse catches.
        return o.has(key) ? o.get(key).getAsString() : "";
    }
}
