/*
 * Builds a quest board screen from a JSON payload and draws it as a scrollable panel clipped to
 * its list area. The constructor reads the header fields and quest rows in one parse and the
 * basics chapter in a second, so a failure in one leaves the other intact. Each render draws the
 * frame and header, then the basics chapter, whose returned y is where the act rows or the
 * not-started hint begin, and records the unscrolled list height in contentHeight. mouseScrolled
 * uses that height to bound scroll, which render subtracts from every list y. With the tale flag
 * set, init adds a replay button in a reserved footer.
 */
package com.telvivel.mod.combat.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvivel.mod.client.StoryToast;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * In-game quest board for The Nineteenth Vigil — a dark scrolling panel
 * rendered in the client. Quest data arrives as a JSON string.
 */
public class QuestBoardScreen extends Screen {

    /** One quest line; state is "done", "current" or anything else for a hidden slot. */
    private record Row(String state, String title, List<String> lore,
                       String progress, String how, int act) {}

    /**
     * Quest rows in payload order; render opens a new act heading whenever a row's act differs
     * from the previous row's, so rows of one act are expected to arrive together.
     */
    private final List<Row> rows = new ArrayList<>();
    private String wickName = "";
    private String actTitle = "THE HUM";
    private int wickColor = 0x8A8A8A;
    /**
     * Number of sovereigns felled; at 18 or more the header shows its closing line instead of the
     * count.
     */
    private int felled;
    /**
     * When false, render shows the muttering hint instead of any quest rows.
     */
    private boolean started;
    /**
     * Turns on the replay button and its footer reservation; a missing tale key means false.
     */
    private boolean tale;
    private net.minecraft.client.gui.components.Button replay;
    /**
     * Scroll offset in pixels, subtracted from every list y in render and kept between 0 and the
     * overflow bound computed in mouseScrolled.
     */
    private double scroll;
    /**
     * Unscrolled list height measured by the latest render; it is 0 until the first frame, which
     * pins scroll at 0.
     */
    private int contentHeight;

    /** Living basics chapter currently in front of the player. */
    private String basicsTitle = "";
    /**
     * Index of the current basics line: lines before it are ticked and the line at it is
     * highlighted. A step at or past the line count ticks every line and highlights none.
     */
    private int basicsStep;
    private final List<String> basics = new ArrayList<>();

    /**
     * Each read below throws on a missing or mistyped required field and the catch swallows it.
     * Fields and rows set before the failing read keep their values, and the rest keep their
     * defaults.
     */
    public QuestBoardScreen(String json) {
        super(Component.literal("The Nineteenth Vigil"));
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            this.wickName = root.get("wick").getAsString();
            this.wickColor = root.get("wickColor").getAsInt();
            this.felled = root.get("felled").getAsInt();
            this.started = root.get("started").getAsBoolean();
            // actTitle and tale are optional; every other header field is required.
            if (root.has("actTitle")) this.actTitle = root.get("actTitle").getAsString();
            this.tale = root.has("tale") && root.get("tale").getAsBoolean();
            JsonArray quests = root.getAsJsonArray("quests");
            for (int i = 0; i < quests.size(); i++) {
                JsonObject q = quests.get(i).getAsJsonObject();
                String state = q.get("state").getAsString();
                String title = q.has("title") ? q.get("title").getAsString() : null;
                List<String> lore = new ArrayList<>();
                if (q.has("lore")) {
                    for (JsonElement line : q.getAsJsonArray("lore")) {
                        lore.add(line.getAsString());
                    }
                }
                String progress = q.has("progress") ? q.get("progress").getAsString() : null;
                String how = q.has("how") ? q.get("how").getAsString() : null;
                // title, lore, progress and how may be absent, giving null, an empty list, null
                // and null; act is required.
                rows.add(new Row(state, title, lore, progress, how, q.get("act").getAsInt()));
            }
        } catch (Exception e) {
            // Malformed payload — render an empty (but still closable) board.
        }
        // Parsed apart from the story fields so a broken basics chapter
        // leaves the quest rows intact.
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // With no basics key the list stays empty and drawBasics draws nothing.
            if (root.has("basics")) {
                JsonObject chain = root.getAsJsonObject("basics");
                this.basicsTitle = chain.get("title").getAsString();
                this.basicsStep = chain.get("step").getAsInt();
                for (JsonElement line : chain.getAsJsonArray("lines")) {
                    basics.add(line.getAsString());
                }
            }
        } catch (Exception e) {
            // Drops any lines added before the failure so a half-read chapter never shows;
            // basicsTitle may still be set, but drawBasics ignores it while the list is empty.
            basics.clear();
        }
    }

    /**
     * Draws the living basics chapter as the board's first section: the
     * current step highlighted with a gold rail and a ➤, its steps ticked
     * off above. Returns the y the act chapters start under; with no basics
     * path the y is returned unchanged.
     */
    private int drawBasics(GuiGraphics g, int left, int panelW, int y) {
        if (basics.isEmpty()) return y;

        g.drawString(font, Component.literal("§6§l— " + basicsTitle + " —"),
                left + 6, y, 0xFFFFFF);
        y += 13;

        // Each line is wrapped to panelW - 24 so the text, drawn from left + 10, stays inside the
        // panel.
        for (int i = 0; i < basics.size(); i++) {
            String mark;
            if (i < basicsStep) {
                mark = "§6✔ §7";
            } else if (i == basicsStep) {
                mark = "§e§l➤ §r§f";
            } else {
                mark = "§8✦ ";
            }
            List<FormattedCharSequence> wrapped =
                    font.split(Component.literal(mark + basics.get(i)), panelW - 24);

            // The highlight is filled before its text so the text lands on top. Its height is 11
            // per wrapped line plus 3, e.g. two wrapped lines give a 25-pixel band starting 3
            // above y. The second fill is the 2-pixel rail on the left edge.
            if (i == basicsStep) {
                g.fill(left + 4, y - 3, left + panelW - 4,
                        y + wrapped.size() * 11, 0x33E9C46A);
                g.fill(left + 4, y - 3, left + 6,
                        y + wrapped.size() * 11, 0xFFE9C46A);
            }
            for (FormattedCharSequence row : wrapped) {
                g.drawString(font, row, left + 10, y, 0xFFFFFF);
                y += 11;
            }
            // The current line gets 4 pixels of gap below instead of 1 to clear its highlight.
            y += i == basicsStep ? 4 : 1;
        }
        // Breathing room before the act chapters.
        y += 6;
        return y;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the board in single-player.
        return false;
    }

    /** Height reserved for the tale replay row. */
    private static final int REPLAY_H = 24;

    /** Footer reservation: the replay row only exists when the tale closed. */
    private int footer() {
        // Both render and mouseScrolled subtract this from the list area, so the two agree on the
        // visible height.
        return tale ? REPLAY_H : 0;
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the field is reset and a fresh button is built for
        // the new layout.
        replay = null;
        if (!tale) return;
        int bottom = this.height - 18;
        // The 120 by 20 button is centred horizontally and spans bottom - 20 to bottom, inside the
        // 24-pixel footer below listBottom.
        replay = net.minecraft.client.gui.components.Button.builder(
                        Component.literal("Replay the Tale"), b -> replayTale())
                .bounds(this.width / 2 - 60, bottom - 20, 120, 20)
                .build();
        addRenderableWidget(replay);
    }

    /** Closes the board and asks the server to run the tale again. */
    private void replayTale() {
        // The board closes first, and with no player it simply closes. sendCommand takes the
        // command text without a leading slash.
        onClose();
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.connection.sendCommand("quests tale");
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // render never calls super.render, so the base class does not draw registered widgets; the
        // replay button is drawn explicitly after the list.
        this.renderBackground(g, mouseX, mouseY, pt);

        // The panel is at most 300 wide and keeps 20 pixels of margin on each side in narrow
        // windows, e.g. a width of 200 gives panelW 160 and left 20.
        int panelW = Math.min(300, this.width - 40);
        int left = (this.width - panelW) / 2;
        int top = 18;
        int bottom = this.height - 18;
        int listBottom = bottom - footer();

        // Board frame
        g.fill(left - 8, top - 8, left + panelW + 8, bottom + 8, 0xE8090612);
        // The four 1-pixel fills trace a border 8 pixels outside the panel on every side.
        g.fill(left - 8, top - 8, left + panelW + 8, top - 7, 0xFF8A5CD8);
        g.fill(left - 8, bottom + 7, left + panelW + 8, bottom + 8, 0xFF8A5CD8);
        g.fill(left - 8, top - 8, left - 7, bottom + 8, 0xFF8A5CD8);
        g.fill(left + panelW + 7, top - 8, left + panelW + 8, bottom + 8, 0xFF8A5CD8);

        // Header: act title, keeper name, sovereigns felled
        g.drawCenteredString(font, Component.literal("§5§l" + actTitle),
                this.width / 2, top, 0xFFFFFF);
        // wickColor is masked to its low 24 bits, so only the RGB part reaches withColor.
        g.drawCenteredString(font, Component.literal("§7Keeper: ")
                        .copy().append(Component.literal(wickName).withColor(wickColor & 0xFFFFFF)),
                this.width / 2, top + 12, 0xFFFFFF);
        g.drawCenteredString(font,
                Component.literal(felled >= 18 ? "§4The Vigil is all that remains"
                        : "§d(" + felled + "/18) §7Sovereigns Felled"),
                this.width / 2, top + 23, 0xFFFFFF);

        // Must match the 18 + 38 that mouseScrolled uses for the top of the list.
        int listTop = top + 38;
        g.fill(left, listTop - 3, left + panelW, listTop - 2, 0x66FFFFFF);

        // Scrollable chapter list, clipped to the panel.
        g.enableScissor(left, listTop, left + panelW, listBottom);
        // Everything in the list is drawn at its unscrolled position minus scroll. drawBasics
        // returns the y just below its chapter, or listTop + 4 - scroll unchanged when there are
        // no basics.
        int y = drawBasics(g, left, panelW, listTop + 4 - (int) scroll);
        int lastAct = 0;

        if (!started) {
            g.drawCenteredString(font,
                    Component.literal("§8Someone at the edge of town is muttering"),
                    this.width / 2, y + 8, 0xFFFFFF);
            g.drawCenteredString(font,
                    Component.literal("§8about a hum. Perhaps hear him out."),
                    this.width / 2, y + 20, 0xFFFFFF);
            // Adding scroll back cancels the offset, so contentHeight measures the list as if
            // unscrolled; the 40 covers the two hint lines.
            contentHeight = (y + 40 + (int) scroll) - listTop;
        } else {
            for (Row row : rows) {
                // lastAct starts at 0, so the first row always opens a heading unless its act is
                // 0.
                if (row.act() != lastAct) {
                    lastAct = row.act();
                    y += 6;
                    g.drawString(font, Component.literal("§5§l— ACT " + roman(lastAct) + " —"),
                            left + 6, y, 0xFFFFFF);
                    y += 13;
                }
                // Any state other than done or current draws a hidden ??? slot, whatever its
                // title.
                switch (row.state()) {
                    case "done" -> {
                        g.drawString(font, Component.literal("§6✔ §7" + row.title()),
                                left + 10, y, 0xFFFFFF);
                        y += 12;
                    }
                    case "current" -> {
                        // Wrap the flavor into lines first so the card can be
                        // sized before anything is drawn into it.
                        List<FormattedCharSequence> howLines = row.how() == null
                                ? List.of()
                                : font.split(StoryToast.expandKeybinds(row.how()), panelW - 32);

                        // Active objective card: a purple rule, the title, the
                        // lore — then the lines on how to do it.
                        int boxTop = y - 3;
                        // boxH adds up the parts drawn below: 16 for the title, 11 per lore line,
                        // 12 for progress, and 14 plus 10 per how line. Two lore lines, a progress
                        // line and three how lines give 16 + 22 + 12 + 44 = 94 pixels.
                        int boxH = 16 + row.lore().size() * 11
                                + (row.progress() != null ? 12 : 0)
                                + (howLines.isEmpty() ? 0 : 14 + howLines.size() * 10);
                        g.fill(left + 4, boxTop, left + panelW - 4, boxTop + boxH, 0x338A5CD8);
                        g.fill(left + 4, boxTop, left + 6, boxTop + boxH, 0xFF8A5CD8);
                        g.drawString(font, Component.literal("§d§l➤ " + row.title()),
                                left + 10, y, 0xFFFFFF);
                        y += 13;
                        for (String line : row.lore()) {
                            g.drawString(font, Component.literal(line), left + 16, y, 0xFFFFFF);
                            y += 11;
                        }
                        if (!howLines.isEmpty()) {
                            y += 3;
                            // A thin rule separates the lore from the how section.
                            g.fill(left + 14, y - 1, left + panelW - 10, y, 0x338A5CD8);
                            y += 3;
                            g.drawString(font, Component.literal("§6§lHOW"),
                                    left + 16, y, 0xFFFFFF);
                            y += 10;
                            for (FormattedCharSequence line : howLines) {
                                g.drawString(font, line, left + 16, y, 0xFFE9C46A);
                                y += 10;
                            }
                        }
                        if (row.progress() != null) {
                            g.drawString(font, Component.literal("§b" + row.progress()),
                                    left + 16, y, 0xFFFFFF);
                            y += 12;
                        }
                        y += 4;
                    }
                    default -> {
                        g.drawString(font, Component.literal("§8✦ ???"), left + 10, y, 0xFFFFFF);
                        y += 12;
                    }
                }
            }
            // Measured as in the not-started case, from listTop to the end of the last row with
            // scroll added back.
            contentHeight = (y + (int) scroll) - listTop;
        }
        // Clipping ends before the replay button is drawn, so the list area never cuts it off.
        g.disableScissor();

        // The footer button sits outside the clip, under the list.
        if (replay != null) replay.render(g, mouseX, mouseY, pt);
    }

    /**
     * Acts 1 to 7 become numerals, and any other number, including 0 or a negative, is printed in
     * decimal, e.g. 8 gives "8".
     */
    private static String roman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            default -> String.valueOf(n);
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Same visible region render() clips to — the replay row is not
        // part of the scrolling list.
        int listHeight = (this.height - 18) - footer() - (18 + 38);
        // Each wheel notch moves 22 pixels, and a positive dy scrolls toward the top. The upper
        // bound leaves 10 pixels past the end: a height of 240 with the tale gives listHeight 142,
        // so a contentHeight of 300 caps scroll at 168. Content shorter than the list caps it at
        // 0.
        scroll = Mth.clamp(scroll - dy * 22,
                0, Math.max(0, contentHeight - listHeight + 10));
        return true;
    }
}
