package com.telvivel.mod.clan;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.telvivel.mod.guardian.GuardianPCScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The clan screen: tabs for Guardians, the clan and gyms, plus menu-driven sub-pages.
 * Labels and contents arrive from the server; this class only draws boxes and forwards clicks.
 */
public final class ClanScreen extends Screen {

    private static final int W = 380;
    private static final int H = 236;

    // Tab strip.
    private static final int TAB_W = 84;
    private static final int TAB_H = 16;

    private static final int ROW_H = 22;               // two lines per row
    private static final int GYM_H = 30;               // two lines per row plus a gap
    private static final int SPRITE = 20;

    private static final int PANEL = 0xE8100E18;
    private static final int PANEL_LIGHT = 0xFF1C1A28;
    private static final int TEXT = 0xFFF0EEF8;
    private static final int GREY = 0xFF7A7690;
    private static final int DIM = 0x99000000;
    private static final int ON_GREEN = 0xFF55FF55;
    private static final int ARMED_RED = 0xFFFF5555;
    private static final int CELL = 0xFF141220;
    private static final int CELL_OVER = 0xFF2C2840;
    private static final int CELL_ARMED = 0xFF4A1820;

    // The tab strip: id and label.
    private static final String[][] TABS = {{"guardians", "Guardians"}, {"clan", "Clan"}, {"gyms", "Gyms"}};

    // Which buttons sit in which column of the clan page.
    private static final String[] LEFT = {"members", "invite", "advertise", "chat"};
    private static final String[] RIGHT = {"settings", "upgrades", "permissions", "colors"};

    private S2C_ClanScreenPacket page;
    private S2C_ClanPagePacket sub;

    private final Map<String, int[]> buttons = new HashMap<>();  // key -> {x, y, w, h, enabled}
    // Where each cell ended up this frame, so a hover can find the entry it is over.
    private record Cell(int x, int y, int w, int h, S2C_ClanPagePacket.Entry entry) {}

    private final List<Cell> cells = new ArrayList<>();
    // Cached item stacks for `item:` icons, by id.
    private final Map<String, net.minecraft.world.item.ItemStack> icons = new HashMap<>();

    // Guardians and gym guards rebuilt as Pokemon so they can be drawn as sprites.
    private final List<Pokemon> guardians = new ArrayList<>();
    private final List<List<Pokemon>> guards = new ArrayList<>();

    private int scroll;
    private EditBox search;
    private String query = "";

    /** A clan, Guardians or gyms page. */
    ClanScreen(S2C_ClanScreenPacket page) {
        super(Component.literal("Clan"));
        accept(page);
    }

    /** A menu-driven sub-page. */
    ClanScreen(S2C_ClanPagePacket sub) {
        super(Component.literal("Clan"));
        show(sub);
    }

    /** Called with a fresh view whenever the server sends one. */
    void accept(S2C_ClanScreenPacket next) {
        // Scroll resets when leaving a sub-page, on the first page, or on a change of page; a
        // refresh of the same page keeps its place.
        if (sub != null || page == null || !page.page().equals(next.page())) {
            scroll = 0; // a new page starts at the top; a refresh of the same one keeps its place
        }
        sub = null;
        page = next;
        guardians.clear();
        for (S2C_ClanScreenPacket.Row r : next.guardians()) {
            guardians.add(GuardianPCScreen.pokemon(r.pokemon()));
        }
        guards.clear();
        for (S2C_ClanScreenPacket.GymRow g : next.gyms()) {
            List<Pokemon> ps = new ArrayList<>();
            for (CompoundTag nbt : g.guards()) {
                // An empty tag marks a gym slot with no guard; it stays as a null so later indexes
                // still line up with the gym's lives list.
                ps.add(nbt.isEmpty() ? null : GuardianPCScreen.pokemon(nbt));
            }
            guards.add(ps);
        }
    }

    /**
     * Opening or refreshing a sub-page leaves the main page in place, so closing the sub-page can
     * fall back to it.
     */
    void show(S2C_ClanPagePacket next) {
        if (sub == null || !sub.page().equals(next.page())) {
            scroll = 0;
        }
        sub = next;
    }

    @Override
    protected void init() {
        int left = left(), top = top();
        // The filter box is made for every page but shown only on the Guardian list; render
        // toggles its visibility each frame.
        search = new EditBox(font, left + 10, top + 58, 176, 14, Component.literal("Search species"));
        search.setHint(Component.literal("Search species").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        search.setMaxLength(32);
        // Restoring the saved query keeps the filter across a resize, since init runs again then.
        search.setValue(query);
        search.setResponder(s -> {
            query = s.trim().toLowerCase(java.util.Locale.ROOT);
            // A new filter starts the list at the top, because the old offset may point past the
            // shorter match list.
            scroll = 0;
        });
        addRenderableWidget(search);
    }

    private int left() {
        return (width - W) / 2;
    }

    private int top() {
        return (height - H) / 2;
    }

    private int frame() {
        // The server colour is opaque-forced here, so a colour sent without alpha still shows.
        return 0xFF000000 | (sub != null ? sub.color() : page.color());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, DIM);
        int left = left();
        int top = top();
        g.fill(left, top, left + W, top + H, PANEL);
        // A colored frame rectangle for the clan.
        g.renderOutline(left, top, W, H, frame());

        // Hit boxes are rebuilt on every draw; clicks and hover text only see what the last frame
        // drew.
        buttons.clear();
        cells.clear();

        // The tab strip sits across the top. The active tab is the clan screen while a
        // menu-driven sub-page is up, since that page belongs under the clan.
        String lit = sub != null ? "clan" : page.page();
        int tabY = top + 6;
        for (int i = 0; i < TABS.length; i++) {
            // Centres the strip: three 84-wide tabs with two 6 gaps make 264, so the first tab
            // starts 132 left of the middle.
            int x = left + W / 2 - (TABS.length * TAB_W + (TABS.length - 1) * 6) / 2 + i * (TAB_W + 6);
            box(g, "tab:" + TABS[i][0], x, tabY, TAB_W, TAB_H, TABS[i][1], true,
                    TABS[i][0].equals(lit), mx, my);
        }

        // Header block, server-worded, centred.
        int y = top + 28;
        for (String line : sub != null ? sub.header() : page.header()) {
            g.drawCenteredString(font, line, left + W / 2, y, TEXT);
            y += 11;
        }
        g.fill(left + 10, top + 52, left + W - 10, top + 53, frame());

        if (sub != null) {
            subPage(g, left, top, mx, my);
        } else {
            switch (page.page()) {
                case "guardians" -> guardians(g, left, top, mx, my);
                case "gyms" -> gyms(g, left, top, mx, my);
                default -> clan(g, left, top, mx, my);
            }
        }

        String footer = sub != null ? sub.footer() : page.footer();
        if (!footer.isEmpty()) {
            g.drawCenteredString(font, footer, left + W / 2, top + H - 12, GREY);
        }

        hint(g, mx, my);
        // The filter box only belongs to the Guardian list.
        search.visible = sub == null && "guardians".equals(page.page());
        if (!search.visible) {
            search.setFocused(false);
        }
        // Drawn last so the filter box lands on top of the panel.
        super.render(g, mx, my, partial); // the filter box draws itself
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // Nothing: render dims the world itself.
    }

    // === Clan page =============================================================================

    private S2C_ClanScreenPacket.Button button(String id) {
        for (S2C_ClanScreenPacket.Button b : page.buttons()) {
            if (b.id().equals(id)) return b;
        }
        return null;
    }

    private void clan(GuiGraphics g, int left, int top, int mx, int my) {
        int bw = 92, bh = 18, gap = 6;
        int y0 = top + 62;
        for (int i = 0; i < LEFT.length; i++) {
            place(g, LEFT[i], left + 16, y0 + i * (bh + gap), bw, bh, mx, my);
        }
        for (int i = 0; i < RIGHT.length; i++) {
            place(g, RIGHT[i], left + W - 16 - bw, y0 + i * (bh + gap), bw, bh, mx, my);
        }
        // The homeworld button stands between the columns.
        place(g, "homeworld", left + W / 2 - 60, y0 + 18, 120, 46, mx, my);
        // Boss and war sit side by side under the columns, with leaving below them.
        int below = y0 + 4 * (bh + gap) + 4;
        place(g, "boss", left + W / 2 - bw - gap / 2, below, bw, bh, mx, my);
        place(g, "war", left + W / 2 + gap / 2, below, bw, bh, mx, my);
        place(g, "leave", left + W / 2 - 40, below + bh + gap, 80, 16, mx, my);
    }

    /** Places one button from the payload at the given spot. */
    private void place(GuiGraphics g, String id, int x, int y, int w, int h, int mx, int my) {
        S2C_ClanScreenPacket.Button b = button(id);
        // A button the server leaves out is neither drawn nor clickable.
        if (b == null) return; // absent from the payload
        box(g, "press:" + id, x, y, w, h, b.label(), b.enabled(), false, mx, my);
    }

    private void box(GuiGraphics g, String key, int x, int y, int w, int h, String label, boolean enabled,
                     boolean lit, int mx, int my) {
        box(g, key, x, y, w, h, label, enabled, lit, mx, my, frame());
    }

    // Same, with an explicit edge color instead of the clan's frame color.
    private void box(GuiGraphics g, String key, int x, int y, int w, int h, String label, boolean enabled,
                     boolean lit, int mx, int my, int edge) {
        boolean over = enabled && inside(mx, my, x, y, w, h);
        // A lit box takes the edge colour at about 40% alpha instead of the hover or plain fill.
        g.fill(x, y, x + w, y + h, lit ? (edge & 0xFFFFFF) | 0x66000000 : over ? CELL_OVER : PANEL_LIGHT);
        g.renderOutline(x, y, w, h, enabled ? edge : 0xFF3A3648);
        g.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2, enabled ? TEXT : GREY);
        // Disabled boxes are still recorded, with a 0 in the last slot, so hover text works on
        // them while clicks skip them.
        buttons.put(key, new int[]{x, y, w, h, enabled ? 1 : 0});
    }

    // === Guardian set-up page ==================================================================

    private void guardians(GuiGraphics g, int left, int top, int mx, int my) {
        // The picker: every Guardian, server-ordered, marked when picked.
        int lx = left + 10;
        int ly = top + 76;   // below the filter box
        int lw = 176;
        int rows = 6;
        g.fill(lx, ly, lx + lw, ly + rows * ROW_H, CELL);

        // Filter by species name, client-side, over the rows the server listed.
        List<Integer> matching = new ArrayList<>();
        // Matches hold indexes into the server list, so the sprite list and the row's own index
        // stay paired with the row.
        for (int i = 0; i < page.guardians().size(); i++) {
            if (matches(i)) matching.add(i);
        }
        // A filter that matches nothing gets a line instead of a silent blank.
        if (matching.isEmpty() && !page.guardians().isEmpty()) {
            g.drawCenteredString(font, "No Guardians match.", lx + lw / 2, ly + 8, GREY);
        }
        // Clamps to the last full page of matches, 0 to size minus 6; this also catches wheel
        // scrolling past the end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, matching.size() - rows)));
        for (int i = 0; i < rows && i + scroll < matching.size(); i++) {
            int at = matching.get(i + scroll);
            S2C_ClanScreenPacket.Row r = page.guardians().get(at);
            int y = ly + i * ROW_H;
            boolean over = inside(mx, my, lx, y, lw, ROW_H);
            if (r.picked()) {
                g.fill(lx, y, lx + lw, y + ROW_H, (frame() & 0xFFFFFF) | 0x55000000);
            } else if (over) {
                g.fill(lx, y, lx + lw, y + ROW_H, 0xFF221F30);
            }
            Pokemon p = guardians.get(at);
            if (p != null) GuardianPCScreen.sprite(g, p, lx + 2, y + 1, SPRITE);
            int tx = lx + SPRITE + 6;
            g.drawString(font, r.name(), tx, y + 3, TEXT);
            g.drawString(font, r.line(), tx, y + 12, GREY);
            // The key carries the row's server index, not its place in the filtered list, so
            // picking still names the right Guardian.
            buttons.put("pick:" + r.index(), new int[]{lx, y, lw, ROW_H, 1});
        }

        // The chosen Guardian's detail lines.
        int rx = lx + lw + 12;
        int ry = top + 58;
        for (String line : page.detail()) {
            g.drawString(font, line, rx, ry, TEXT);
            ry += 10;
        }

        // The editors in a 3-column grid, with the wide sort button above it.
        String[] editors = {"moves", "evs", "ability", "nature", "held_item"};
        int bw = 56, bh = 16, by = top + H - 58;
        for (int i = 0; i < editors.length; i++) {
            S2C_ClanScreenPacket.Button b = button(editors[i]);
            if (b == null) continue;
            // Five editors make a grid of three then two; index 4 lands on row 1, column 1.
            int x = rx + (i % 3) * (bw + 4);
            int y = by + (i / 3) * (bh + 4);
            box(g, "edit:" + editors[i], x, y, bw, bh, b.label(), b.enabled(), false, mx, my);
        }
        S2C_ClanScreenPacket.Button sort = button("sort");
        if (sort != null) {
            // Spans the width of the editor grid.
            int sw = 3 * bw + 8;
            box(g, "edit:sort", rx, by - bh - 8, sw, bh, sort.label(), sort.enabled(), false, mx, my);
        }
    }

    /** True when the filter is empty, or the species or name holds it. */
    private boolean matches(int row) {
        if (query.isEmpty()) return true;
        Pokemon p = guardians.get(row);
        // A row without a sprite matches on its name alone.
        String species = p == null ? "" : p.getSpecies().getName().toLowerCase(java.util.Locale.ROOT);
        return species.contains(query)
                || page.guardians().get(row).name().toLowerCase(java.util.Locale.ROOT).contains(query);
    }

    // === Gym page ==============================================================================

    private void gyms(GuiGraphics g, int left, int top, int mx, int my) {
        int y0 = top + 58;
        int rows = 5;
        // Same clamp as the Guardian list, over five gym rows per screen.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, page.gyms().size() - rows)));
        for (int i = 0; i < rows && i + scroll < page.gyms().size(); i++) {
            S2C_ClanScreenPacket.GymRow gym = page.gyms().get(i + scroll);
            int y = y0 + i * GYM_H;
            g.fill(left + 10, y, left + W - 10, y + GYM_H - 3, CELL);

            // The tier, then the name, then the Guardians with their lives.
            g.drawString(font, gym.tier(), left + 16, y + 4, GREY);
            g.drawString(font, gym.name(), left + 16, y + 15, TEXT);

            List<Pokemon> on = guards.get(i + scroll);
            for (int k = 0; k < on.size(); k++) {
                int gx = left + 150 + k * 28;
                if (on.get(k) != null) GuardianPCScreen.sprite(g, on.get(k), gx, y + 1, SPRITE);
                // Lives are read by the same index as guards, so the server must send one per
                // guard.
                g.drawCenteredString(font, gym.lives().get(k), gx + SPRITE / 2, y + SPRITE + 1, TEXT);
            }

            // The Go button.
            box(g, "go:" + gym.id(), left + W - 56, y + 5, 40, 16, "Go", true, false, mx, my);
        }
    }

    // === Sub-page ==============================================================================

    /** A menu-driven sub-page: a title, an optional tab strip, an entry grid with hover text,
     *  a scroll bar when it runs long, and the server's buttons. */
    private void subPage(GuiGraphics g, int left, int top, int mx, int my) {
        int y = top + 57;
        g.drawCenteredString(font, sub.title(), left + W / 2, y, frame());
        y += 12;

        // Tabs of equal width, centred.
        if (!sub.tabs().isEmpty()) {
            int tw = 84, gap = 6;
            int total = sub.tabs().size() * tw + (sub.tabs().size() - 1) * gap;
            int x = left + (W - total) / 2;
            for (S2C_ClanPagePacket.Tab t : sub.tabs()) {
                box(g, "act:" + t.action(), x, y, tw, 14, t.label(), true, t.selected(), mx, my);
                x += tw + gap;
            }
            y += 18;
        }

        // The item grid, filling the space between here and the footer button.
        int cols = Math.max(1, sub.columns());
        int gap = 6;
        // Cells share the width less margins and gaps; two columns give (380 - 20 - 6) / 2 = 177.
        int cellW = (W - 20 - (cols - 1) * gap) / cols;
        int cellH = 20;
        // At least one row always shows, even if tabs push the grid past the footer.
        int rows = Math.max(1, (top + H - 40 - y) / (cellH + 2));
        // Rounds up so a part-filled last row counts.
        int totalRows = (sub.entries().size() + cols - 1) / cols;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, totalRows - rows)));

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int idx = (r + scroll) * cols + c;
                // Break only ends this row; the rows after it also start past the end, so nothing
                // more is drawn.
                if (idx >= sub.entries().size()) break;
                entry(g, sub.entries().get(idx), left + 10 + c * (cellW + gap), y + r * (cellH + 2),
                        cellW, cellH, mx, my);
            }
        }

        // A plain scroll bar when the list runs longer than the space.
        if (totalRows > rows) {
            int barX = left + W - 7;
            int trackTop = y, trackH = rows * (cellH + 2) - 2;
            // The knob shrinks with the share of rows on screen but never below 8 pixels.
            int knob = Math.max(8, trackH * rows / totalRows);
            // Knob offset is proportional to scroll; the divide is kept at least 1.
            int at = trackTop + (trackH - knob) * scroll / Math.max(1, totalRows - rows);
            g.fill(barX, trackTop, barX + 2, trackTop + trackH, 0xFF221F30);
            g.fill(barX, at, barX + 2, at + knob, frame());
        }

        // The server's own buttons, a centred row above the footer.
        int bw = 80, bh = 16, bgap = 8;
        int bcount = sub.buttons().size();
        // With no buttons the width comes out at minus 8, but the loop draws nothing.
        int bx = left + (W - (bcount * bw + (bcount - 1) * bgap)) / 2;
        int by = top + H - 34;
        for (S2C_ClanPagePacket.Button b : sub.buttons()) {
            box(g, "btn:" + b.action(), bx, by, bw, bh, b.label(), b.enabled(), false, mx, my,
                    b.danger() ? ARMED_RED : frame());
            bx += bw + bgap;
        }
    }

    /** One item-grid entry: the icon the server named, title, lines, and badge, then a state. */
    private void entry(GuiGraphics g, S2C_ClanPagePacket.Entry e, int x, int y, int w, int h,
                       int mx, int my) {
        // State 1 is locked and gets no hit box; an empty action is also display-only.
        boolean pressable = !e.action().isEmpty() && e.state() != S2C_ClanPagePacket.GREYED; // locked greys stay still
        boolean over = inside(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h,
                e.state() == S2C_ClanPagePacket.ARMED ? CELL_ARMED
                        : over && pressable ? CELL_OVER
                        : CELL);
        if (e.state() == S2C_ClanPagePacket.ON) g.fill(x, y, x + 2, y + h, ON_GREEN);
        if (e.state() == S2C_ClanPagePacket.ARMED) g.renderOutline(x, y, w, h, ARMED_RED);

        // The icon the server named.
        icon(g, e.icon(), x + 3, y + (h - 16) / 2);
        int tx = x + 23;

        // The badge takes a fixed slice on the right and the title clips to what is left,
        // so neither can run under the other.
        int badgeW = e.badge().isEmpty() ? 0 : font.width(e.badge()) + 6;
        int color = e.state() == S2C_ClanPagePacket.GREYED ? GREY : TEXT;
        // 27 is the 23-pixel icon column plus a margin on the right.
        g.drawString(font, font.plainSubstrByWidth(e.title(), w - 27 - badgeW), tx,
                y + (e.lines().isEmpty() ? (h - 8) / 2 : 2), color);
        if (!e.lines().isEmpty()) {
            g.drawString(font, font.plainSubstrByWidth(e.lines().get(0), w - 27), tx, y + 11, GREY);
        }
        if (badgeW > 0) {
            int badgeColor = switch (e.state()) {
                case S2C_ClanPagePacket.GREYED -> GREY;
                case S2C_ClanPagePacket.ON -> ON_GREEN;
                case S2C_ClanPagePacket.ARMED -> ARMED_RED;
                case S2C_ClanPagePacket.OFF -> GREY;
                default -> TEXT;
            };
            g.drawString(font, e.badge(), x + w - badgeW + 2, y + 2, badgeColor);
        }

        // Cells with the same action share one key, so only the last one drawn gets the click.
        if (pressable) buttons.put("act:" + e.action(), new int[]{x, y, w, h, 1});
        // Every cell is recorded, pressable or not, so locked entries still show hover text.
        cells.add(new Cell(x, y, w, h, e));
    }

    /** Draws one icon id: an item stack, a colour swatch, or a player head. */
    private void icon(GuiGraphics g, String icon, int x, int y) {
        if (icon.startsWith("item:")) {
            // Stacks are cached per id so the registry lookup runs once, not every frame.
            g.renderItem(icons.computeIfAbsent(icon, i -> stack(i.substring(5))), x, y);
        } else if (icon.startsWith("color:")) {
            int rgb;
            try {
                // A bad hex string falls back to grey rather than failing the frame.
                rgb = Integer.parseInt(icon.substring(6), 16);
            } catch (NumberFormatException ex) {
                rgb = 0x808080;
            }
            g.fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
            g.renderOutline(x, y, 16, 16, 0xFF000000);
        } else if (icon.startsWith("head:")) {
            // The player's own skin when they are in the tab list here; the generic head otherwise.
            PlayerInfo info = null;
            try {
                if (minecraft != null && minecraft.getConnection() != null) {
                    // A malformed UUID falls through to the generic head.
                    info = minecraft.getConnection().getPlayerInfo(UUID.fromString(icon.substring(5)));
                }
            } catch (IllegalArgumentException ignored) {
            }
            if (info != null) {
                net.minecraft.client.gui.components.PlayerFaceRenderer.draw(g, info.getSkin(), x, y, 16);
            } else {
                g.renderItem(icons.computeIfAbsent("item:minecraft:player_head",
                        k -> stack(k.substring(5))), x, y);
            }
        }
    }

    private static net.minecraft.world.item.ItemStack stack(String id) {
        net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.tryParse(id);
        // An unparsable or unknown id shows a barrier item.
        return new net.minecraft.world.item.ItemStack(
                key == null ? net.minecraft.world.item.Items.BARRIER
                        : net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getOptional(key).orElse(net.minecraft.world.item.Items.BARRIER));
    }

    /** Hover text for whatever under the cursor carries one. */
    private void hint(GuiGraphics g, int mx, int my) {
        // On a sub-page a grid cell wins over a button, and nothing else gives hover text.
        if (sub != null) {
            for (Cell c : cells) {
                if (!inside(mx, my, c.x(), c.y(), c.w(), c.h())) continue;
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(c.entry().title()));
                for (String line : c.entry().lines()) lines.add(Component.literal(line));
                g.renderComponentTooltip(font, lines, mx, my);
                return;
            }
            for (S2C_ClanPagePacket.Button b : sub.buttons()) {
                int[] r = buttons.get("btn:" + b.action());
                if (r != null && !b.hint().isEmpty() && inside(mx, my, r[0], r[1], r[2], r[3])) {
                    g.renderTooltip(font, Component.literal(b.hint()), mx, my);
                    return;
                }
            }
            return;
        }
        for (Map.Entry<String, int[]> e : buttons.entrySet()) {
            int[] r = e.getValue();
            if (!inside(mx, my, r[0], r[1], r[2], r[3])) continue;
            // Only clan and editor buttons carry server hints; tabs, picks and Go boxes do not.
            if (!e.getKey().startsWith("press:") && !e.getKey().startsWith("edit:")) continue;
            String id = e.getKey().substring(e.getKey().indexOf(':') + 1);
            S2C_ClanScreenPacket.Button b = button(id);
            if (b != null && !b.hint().isEmpty()) {
                g.renderTooltip(font, Component.literal(b.hint()), mx, my);
            }
            return; // at most one button sits under the cursor
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Right-clicking the sort button asks for sort_back.
        int[] sortBox = buttons.get("edit:sort");
        // Checked before the left-click path, which right-clicks never reach.
        if (button == 1 && sortBox != null && sortBox[4] == 1
                && inside((int) mx, (int) my, sortBox[0], sortBox[1], sortBox[2], sortBox[3])) {
            net.minecraft.client.Minecraft.getInstance().getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            send("edit", "sort_back");
            return true;
        }
        if (button != 0) return super.mouseClicked(mx, my, button);
        for (Map.Entry<String, int[]> e : buttons.entrySet()) {
            int[] r = e.getValue();
            if (r[4] == 0 || !inside((int) mx, (int) my, r[0], r[1], r[2], r[3])) continue;
            String key = e.getKey();
            // Every key holds a colon, so the kind is the part before it and the argument all
            // after it.
            String kind = key.substring(0, key.indexOf(':'));
            String arg = key.substring(key.indexOf(':') + 1);
            // The vanilla button click sound.
            net.minecraft.client.Minecraft.getInstance().getSoundManager().play(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            switch (kind) {
                case "tab" -> send("page", arg);
                // These kinds pass through as the action with their argument unchanged.
                case "press", "pick", "edit", "act" -> send(kind, arg);
                case "btn" -> {
                    // Back to the clan page asks for that page; an action runs in place.
                    if (arg.equals("clan")) send("page", arg); else send("act", arg);
                }
                // The screen closes on Go, since that action leaves the menu.
                case "go" -> { send("go", arg); onClose(); } // leave the menu
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // The top is clamped here; the bottom is clamped by the page's own draw.
        scroll = Math.max(0, scroll - (int) Math.signum(dy));
        return true;
    }

    private static void send(String action, String argument) {
        PacketDistributor.sendToServer(new C2S_ClanScreenActionPacket(action, argument));
    }

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // The right and bottom edges are left out, so boxes that touch never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean isPauseScreen() {
        return false; // single player keeps running under it
    }
}
