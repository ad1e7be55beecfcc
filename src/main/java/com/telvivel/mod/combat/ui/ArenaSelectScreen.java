package com.telvivel.mod.combat.ui;

import com.telvivel.mod.combat.ArenaLobbyCache;
import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.network.C2S_ArenaActionPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The arena-type select screen.
 *
 * Each mode (map) gets its own column of cards, drawn opaque over the animated backdrop.
 * A card shows the type's name and a call to action; clicking it sends a SELECT action.
 *
 * Hovering a card shows the type's tagline beneath the cards.
 */
public class ArenaSelectScreen extends Screen {
    private static final int CARD_MAX_W = 190;
    private static final int CARD_H = 46;
    private static final int GAP = 12;
    private static final int SIDE_MARGIN = 4;
    private static final int LINE_H = 11;
    private static final int TALE_GAP = 12;
    /**
     * Room kept for up to three wrapped tagline lines. Both the drawing code and layout() use this
     * value.
     */
    private static final int TALE_LINES = 3;       // the tagline hangs here, below the grid

    private static final int ACCENT = 0xE28B2E;    // warm orange accent
    private static final int NAME = 0xFFAA00;      // gold type name
    /** The phantom mode wears the "ghost" effect style's colours. */
    private static final String PHANTOM_MAP = "phantom";
    /**
     * & 0xFFFFFF drops the alpha byte so these work like the other 0xRRGGBB constants.
     */
    private static final int PHANTOM_ACCENT = FxStyle.of("ghost").core() & 0xFFFFFF;
    private static final int PHANTOM_NAME = FxStyle.of("ghost").accent() & 0xFFFFFF;

    private AnimatedTreeBackground background;

    public ArenaSelectScreen() {
        super(Component.literal("Choose an Arena"));
    }

    @Override
    protected void init() {
        background = new AnimatedTreeBackground(ACCENT);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawn first so everything else sits on top of it.
        background.render(g, width, height, partialTick);
        g.drawCenteredString(font, "§l§6⚔ CHOOSE YOUR ARENA ⚔", width / 2, 28, 0xFFFFFF);
        g.drawCenteredString(font, "§7Form a team, summon your allies, and hold the sands.", width / 2, 42, 0xFFFFFF);

        // This return also keeps layout() from running with zero columns, which would divide by
        // zero.
        if (ArenaLobbyCache.lobby.types.isEmpty()) {
            g.drawCenteredString(font, "§cNo arenas synced — rejoin the server.", width / 2, height / 2, 0xFFFFFF);
            return;
        }

        // Layout is rebuilt every frame from the lobby cache, so cards follow both resizes and
        // lobby changes.
        List<Card> cards = layout();
        Card hovered = null;
        // Grid bounds start inverted and are narrowed by the loop. They set the tagline's wrap
        // width and its y position.
        int gLeft = width, gRight = 0, gBottom = 0;
        for (Card c : cards) {
            boolean hot = c.contains(mouseX, mouseY);
            if (hot) hovered = c;
            renderCard(g, c, hot);
            gLeft = Math.min(gLeft, c.x());
            gRight = Math.max(gRight, c.x() + c.w());
            gBottom = Math.max(gBottom, c.y() + CARD_H);
        }

        // hovered type's tagline, centred beneath the grid, wrapped + bounded to the grid width
        // (long taglines spill onto extra lines rather than running off-screen)
        if (hovered != null && hovered.type().tagline != null) {
            List<FormattedCharSequence> tale = font.split(
                    Component.literal(hovered.type().tagline).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    gRight - gLeft);
            // Lines beyond TALE_LINES are dropped so the tagline stays inside the reserved footer.
            for (int i = 0; i < Math.min(TALE_LINES, tale.size()); i++) {
                g.drawCenteredString(font, tale.get(i), width / 2, gBottom + TALE_GAP + i * LINE_H, 0xFFFFFF);
            }
        }
    }

    /**
     * A solid, tinted card with the name in gold and a "CLICK TO FORM YOUR TEAM"
     * call to action.
     */
    private void renderCard(GuiGraphics g, Card c, boolean hot) {
        // the phantom mode uses the ghost tint; every other arena uses the orange accent
        int col = PHANTOM_MAP.equals(c.type().map) ? PHANTOM_ACCENT : ACCENT;
        // When hovered, the border alpha pulses between 170 and 255 over a period of about 1.26 s.
        // Otherwise the border is an opaque darkened tint.
        int border = hot
                ? TypeColors.withAlpha(TypeColors.brighten(col, 0.4F), (int) (170 + 85 * (0.5F + 0.5F * Mth.sin(System.currentTimeMillis() / 200F))))
                : 0xFF000000 | TypeColors.darken(col, 0.45F);
        g.fill(c.x() - 2, c.y() - 2, c.x() + c.w() + 2, c.y() + CARD_H + 2, border);
        // solid fill so the backdrop barely shows through
        g.fill(c.x(), c.y(), c.x() + c.w(), c.y() + CARD_H, 0xE8121016);
        // thin tinted top bar
        g.fill(c.x(), c.y(), c.x() + c.w(), c.y() + 3, 0xFF000000 | col);

        // name (may wrap to two lines)
        List<FormattedCharSequence> name = font.split(
                Component.literal(c.type().name).withStyle(Style.EMPTY.withColor(PHANTOM_MAP.equals(c.type().map) ? PHANTOM_NAME : NAME)),
                c.w() - 16);
        // Names are capped at two lines. One line sits at y+14, two lines start at y+9 so they are
        // centred together.
        int nLines = Math.min(2, name.size());
        int ny1 = c.y() + (nLines == 1 ? 14 : 9);
        for (int i = 0; i < nLines; i++) {
            g.drawCenteredString(font, name.get(i), c.x() + c.w() / 2, ny1 + i * LINE_H, 0xFFFFFF);
        }

        // call to action, brightens on hover
        String cta = hot ? "§e▶ CLICK TO FORM YOUR TEAM" : "§8▶ select";
        g.drawCenteredString(font, cta, c.x() + c.w() / 2, c.y() + CARD_H - 12, 0xFFFFFF);
    }

    private record Card(int x, int y, int w, ArenaLobbyCache.TypeEntry type) {
        boolean contains(double mx, double my) {
            // Edges are half-open, so cards separated by GAP never both claim the same pixel.
            return mx >= x && mx < x + w && my >= y && my < y + CARD_H;
        }
    }

    /** Each mode (map) is its own column; extra types stack downward. Cards are centred. */
    private List<Card> layout() {
        // LinkedHashMap keeps columns in the order maps first appear in the lobby. A null map is
        // grouped under "".
        Map<String, List<ArenaLobbyCache.TypeEntry>> byMap = new LinkedHashMap<>();
        for (var t : ArenaLobbyCache.lobby.types) {
            byMap.computeIfAbsent(Objects.requireNonNullElse(t.map, ""), k -> new ArrayList<>()).add(t);
        }
        int cols = byMap.size();
        int depth = 0;
        for (var s : byMap.values()) depth = Math.max(depth, s.size());

        // Example: width 640 with 3 columns gives (640-8-24)/3 = 202, which is capped to 190.
        // total is then 594 and x0 is 23.
        int w = Math.min(CARD_MAX_W, (width - SIDE_MARGIN * 2 - GAP * (cols - 1)) / cols);
        int total = w * cols + GAP * (cols - 1);
        int x0 = (width - total) / 2;
        // reserve room below the cards for the hovered tagline
        int footerReserve = TALE_GAP + TALE_LINES * LINE_H;
        int groupH = depth * CARD_H + (depth - 1) * GAP + footerReserve;
        // Never above y=64, which keeps the cards clear of the title lines at 28 and 42.
        int y0 = Math.max(64, (height - groupH) / 2);

        List<Card> out = new ArrayList<>();
        int col = 0;
        for (List<ArenaLobbyCache.TypeEntry> stack : byMap.values()) {
            for (int row = 0; row < stack.size(); row++) {
                out.add(new Card(x0 + col * (w + GAP), y0 + row * (CARD_H + GAP), w, stack.get(row)));
            }
            col++;
        }
        return out;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && !ArenaLobbyCache.lobby.types.isEmpty()) {
            // Recomputes the same layout as render() so that clicks hit the cards as drawn.
            for (Card c : layout()) {
                if (c.contains(mouseX, mouseY)) {
                    // Only the left button is handled. The first card that contains the click
                    // sends SELECT with that type's id and consumes the event.
                    TelviVelNetwork.sendToServer(new C2S_ArenaActionPacket("SELECT", c.type().id));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
