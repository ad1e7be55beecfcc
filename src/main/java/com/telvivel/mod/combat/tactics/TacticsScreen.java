/*
 * Decodes page JSON from the server into view-model records and paints one of five page kinds into
 * a centred panel on every frame. Each render pass rebuilds the list of click areas and the
 * tooltip, so mouseClicked acts on the areas painted in the latest frame, checking the last-drawn
 * ones first. Scroll offsets live in a map keyed by region name that outlasts frames: begin clamps
 * the stored offset and opens a scissor, and end records the measured content height and draws the
 * scrollbar. When a new page arrives, accept reconciles the selection, sub-tab and reveal state.
 * Actions go back to the server as strings through TacticsClientListener.send.
 */
package com.telvivel.mod.combat.tactics;

import com.google.gson.Gson;
import com.telvivel.mod.combat.ui.TypeColors;
import com.telvivel.mod.network.TacticsClientListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The single screen the server-driven Tactics wizard renders into. It paints whatever
 * {@link TacticsViewModel.Page} it is handed; the wizard's logic lives on the server, what is
 * here is layout, scrolling and the house palette.
 *
 * <p>Every scrolling region is a {@link #begin}/{@link #end} pair that clips and measures in
 * the same pass; nothing computes heights in advance.
 */
public final class TacticsScreen extends Screen {
    /**
     * Shared decoder, used only by show to turn a page's JSON into a TacticsViewModel.Page.
     */
    private static final Gson GSON = new Gson();

    // House palette; type accents aside, every page draws from these.
    private static final int PANEL = 0xE8090612;
    /** Accent for a page whose header names no type or colour. */
    private static final int DEFAULT_ACCENT = 0x8A5CD8;
    /**
     * Values written with six hex digits are 24-bit RGB and go through argb or withAlpha before
     * drawing. PANEL, WELL, SEALED_EDGE, SEALED_FILL and INK already carry an alpha byte and are
     * passed to fill or drawString as they are.
     */
    private static final int TEXT = 0xE6E1EE;
    private static final int BRIGHT = 0xFFFFFF;
    private static final int DIM = 0x8E8698;
    private static final int FAINT = 0x5A5262;
    private static final int GOLD = 0xE9C46A;
    private static final int GREEN = 0x7CD67C;
    private static final int MOSS = 0x8BA36A;
    private static final int AQUA = 0x5CE9FF;
    private static final int LILAC = 0xC4B4DE;
    private static final int CAPACITY = 0x9FD3E0;
    /**
     * Fill for empty slot tiles, enabled loadout tabs that are not active, and sub-tabs that are
     * not active.
     */
    private static final int WELL = 0xC0120F18;
    private static final int SEALED_EDGE = 0xFF2A2531;
    private static final int SEALED_FILL = 0xD00F0C13;
    private static final int INK = 0xFF1A1206;

    /** The largest panel; a smaller window gets a smaller panel. */
    private static final int DESIGN_W = 480;
    /**
     * drawPage caps the panel at DESIGN_W by DESIGN_H and otherwise uses the window less MARGIN on
     * each side; a 400 by 240 window gives a 384 by 224 panel.
     */
    private static final int DESIGN_H = 300;
    private static final int MARGIN = 8;
    /**
     * Space between the panel edge and the header, footer and body.
     */
    private static final int PAD = 7;
    /**
     * Inner padding of scrolling regions and list rows; contentWidth and the end() content sums
     * both count it.
     */
    private static final int INSET = 3;
    /**
     * Vertical advance per wrapped line. The measuring methods multiply wrapped line counts by it,
     * and text() advances by it, so measured heights match drawn heights.
     */
    private static final int LINE = 10;
    private static final int GAP = 4;
    /**
     * Minimum button height; buttonSize grows a button past this when its label wraps onto more
     * lines.
     */
    private static final int BUTTON_H = 16;
    private static final int MIN_BUTTON_W = 44;
    /** Below this a slot tile row drops a column instead of shrinking further. */
    private static final int MIN_TILE_W = 60;
    /**
     * Floor for slot tile height, applied both per tile in tileHeight and per row in tiles.
     */
    private static final int MIN_TILE_H = 36;
    /** Below this a type tile reflows onto fewer columns instead of shrinking further. */
    private static final int MIN_TYPE_W = 58;
    /**
     * Fixed height of compare-page type tiles; types() places rows from this constant without
     * measuring text.
     */
    private static final int TYPE_H = 28;
    private static final int TYPE_GAP = 6;
    /**
     * Three 4-pixel pips on a 6-pixel pitch end 16 pixels from their start, which is the width
     * marksWidth reserves for them.
     */
    private static final int PIPS_W = 16;
    /**
     * Vertical thickness of the capacity pips and bar.
     */
    private static final int BAR_W = 5;
    /**
     * Wrap width for the disabled-reason tooltip built in hit().
     */
    private static final int TOOLTIP_W = 200;
    /** Under this the compare page stacks the type detail below the grid instead of beside it. */
    private static final int WIDE = 400;
    /** Below this height the slot page moves its intro, headline and footer into the detail pane. */
    private static final int COMPACT = 170;
    /**
     * Pixels scrolled per wheel notch; mouseScrolled multiplies the wheel delta by this.
     */
    private static final int SCROLL_STEP = 20;

    /**
     * The toast shows for this long after pageAt. Any page update restarts the timer, even one
     * that repeats the same toast.
     */
    private static final long TOAST_MS = 7000L;
    /**
     * Length of the linear fade at the end of the toast's lifetime.
     */
    private static final long TOAST_FADE_MS = 1000L;

    /** A screen-space rectangle. */
    private record Box(int x, int y, int w, int h) {
        /**
         * Exclusive right edge. Hit tests use half-open ranges, so a point at right() is outside
         * the box.
         */
        int right() { return x + w; }
        int bottom() { return y + h; }
        /**
         * Moves a box that flow laid out at origin 0,0 to its final place, keeping its size.
         */
        Box shift(int dx, int dy) { return new Box(x + dx, y + dy, w, h); }
    }

    /**
     * A click area already clipped to the region it was drawn in. A null run still makes the area
     * take a left click, but nothing happens.
     */
    private record Hit(int x1, int y1, int x2, int y2, Runnable run) {}

    /** { label, shelf colour, level (0 = none), tail } */
    private record Badge(String name, int color, int level, String tail) {}

    /**
     * Per-region scroll state that persists across frames. offset is in pixels, content is the
     * height measured at the last end(), x, y, w and h are the rectangle from the last begin(),
     * and frame says which frame last drew the region.
     */
    private static final class Scroll {
        double offset;
        int content;
        int x;
        int y;
        int w;
        int h;
        long frame;
    }

    /**
     * Phase origin for wave(), so pulses start from the same point each time the screen opens.
     */
    private final long openedAt = System.currentTimeMillis();
    /**
     * Keyed by region name ("body", "list", "detail", "grid"). accept clears the map when the page
     * kind or slot changes, so each region restarts at offset 0.
     */
    private final Map<String, Scroll> scrolls = new HashMap<>();
    /**
     * Kept in draw order, so later entries sit over earlier ones; mouseClicked walks the list
     * backwards.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Set by the constructor through accept and replaced on each update; drawing code reads it
     * without a null check.
     */
    private TacticsViewModel.Page page;
    /**
     * Arrival time of the current page; footer measures the toast's age from this value.
     */
    private long pageAt;
    /** Option id behind the detail pane; never outlives its page. */
    private String selected = "";
    /** Active wizard sub-tab, mirrored from the page's slot body so {@link #shownOptions} can
     *  filter the option list without a round trip. */
    private String tab = "";
    /** An item to bring into view on the next frame. */
    private String reveal = "";
    /**
     * Set once the close has been reported, or when the server closed the screen itself;
     * tellClosed checks it so "close" is sent at most once.
     */
    private boolean leaving;
    /**
     * Incremented at the start of each render; begin stamps every region it opens with this value.
     */
    private long frame;

    // All recomputed per frame inside render().
    private int mouseX;
    private int mouseY;
    /**
     * The currently visible rectangle. hovered and hit intersect boxes with it, so parts of a row
     * scrolled out of its region neither highlight nor take clicks.
     */
    private int clipX1, clipY1, clipX2, clipY2;
    /**
     * Count of enableScissor calls not yet matched by disableScissor; render drains it after
     * drawing.
     */
    private int scissors;
    /**
     * Reason text of the last disabled item under the mouse this frame, already wrapped; null
     * means no tooltip.
     */
    private List<FormattedCharSequence> tooltip;

    private TacticsScreen(TacticsViewModel.Page page) {
        super(Component.literal(page.title()));
        // fresh = true makes accept treat the page as new: all scroll state is cleared and the
        // selection is emptied before focus is applied.
        accept(page, true);
    }

    // ------------------------------------------------------------------
    //  Opening and updating
    // ------------------------------------------------------------------

    /**
     * Shows a page sent by the server: opens the screen, updates the one already open, or
     * closes it when the page is {@code "close"}.
     */
    public static void show(String json) {
        try {
            // Malformed JSON throws here and lands in the catch below, leaving the current screen
            // untouched.
            TacticsViewModel.Page page = GSON.fromJson(json, TacticsViewModel.Page.class);
            // Gson returns null for empty input, so an empty message does nothing.
            if (page == null) return;
            Minecraft mc = Minecraft.getInstance();
            // A "close" page only acts when a TacticsScreen is open; otherwise it is dropped.
            if ("close".equals(page.page())) {
                if (mc.screen instanceof TacticsScreen open) {
                    open.leaving = true; // this close was the server's doing
                    mc.setScreen(null);
                }
                return;
            }
            // Updating in place lets accept keep scroll positions and the selection when the kind
            // and slot are unchanged.
            if (mc.screen instanceof TacticsScreen open) {
                open.accept(page, false);
            } else {
                mc.setScreen(new TacticsScreen(page));
            }
        } catch (Throwable ignored) {
            // A bad page must never take the player's screen with it.
        }
    }

    /**
     * Adopts a new page and decides what carries over. With the same page kind and slot, scroll
     * offsets and the pick survive. Any other change resets them. Focus is applied last and
     * ensureSelection repairs the pick.
     */
    private void accept(TacticsViewModel.Page next, boolean fresh) {
        TacticsViewModel.Page before = page;
        // Pages without a slot body both give "" from slotId, so two consecutive "main" pages
        // count as the same page.
        boolean same = !fresh && before != null
                && before.page().equals(next.page())
                && slotId(before).equals(slotId(next));
        if (!same) {
            // Dropping the map removes every region; begin recreates each one at offset 0 on its
            // next draw.
            scrolls.clear();
            selected = "";
        }
        // A new sub-tab is a different list over the same slot, so its column is back at the
        // top. Read from `next` before anything else, since `page` is still the old one.
        String nextTab = next.slot() == null ? "" : next.slot().tab();
        if (same && !tab.equals(nextTab)) {
            resetScroll("list");
            resetScroll("detail");
        }
        // tab must be set before ensureSelection runs, because shownOptions filters on it.
        tab = nextTab;
        // page is replaced before ensureSelection, which reads the new slot body.
        page = next;
        pageAt = System.currentTimeMillis();

        TacticsViewModel.Focus focus = next.focus();
        // Focus is applied only when the page is new or the focus key changed. Re-sending an
        // identical focus does not pull the pick back after the player has clicked another option.
        if (focus != null && !focus.option().isEmpty()
                && (!same || !focusKey(before).equals(focusKey(next)))) {
            selected = focus.option();
            // The reveal makes the next frame scroll the list so the focused option is visible;
            // render clears it after that frame.
            reveal = focus.option();
        }
        // Runs on every update, so a pick that the new page no longer lists falls back to a shown
        // option.
        ensureSelection();
    }

    private static String slotId(TacticsViewModel.Page p) {
        // Empty when the page has no slot body, so pages without one compare as the same slot.
        return p.slot() == null ? "" : p.slot().slot();
    }

    private static String focusKey(TacticsViewModel.Page p) {
        TacticsViewModel.Focus f = p == null ? null : p.focus();
        // Joins the option with the highlightEquip flag, so turning only the flag on, for example
        // "opt|false" becoming "opt|true", counts as a change.
        return f == null ? "" : f.option() + "|" + f.highlightEquip();
    }

    /** Keeps the detail pane on something real: the current pick if it is still shown, else
     *  what is equipped, else the first shown option. */
    private void ensureSelection() {
        // Only slot pages have an option list; on other pages selected is left as it is.
        if (!"slot".equals(page.page()) || page.slot() == null) return;
        List<TacticsViewModel.Option> shown = shownOptions();
        // The current pick survives if it is still in the filtered list.
        for (TacticsViewModel.Option o : shown) {
            if (o.id().equals(selected)) return;
        }
        // Cleared first, so an empty list leaves no stale id behind.
        selected = "";
        for (TacticsViewModel.Option o : shown) {
            // Falls back to the first option whose state is "equipped".
            if ("equipped".equals(o.state())) { selected = o.id(); return; }
        }
        // Then to the first shown option; with nothing shown, selected stays "".
        if (!shown.isEmpty()) selected = shown.get(0).id();
    }

    /** The slot's options narrowed to the active sub-tab. Options with no tab are always
     *  shown; a slot with no tabs at all shows everything. */
    private List<TacticsViewModel.Option> shownOptions() {
        TacticsViewModel.SlotBody s = page.slot();
        if (s == null) return List.of();
        // Returns the body's own list unfiltered; callers only iterate over it.
        if (tab.isEmpty() || s.tabs().isEmpty()) return s.options();
        List<TacticsViewModel.Option> out = new ArrayList<>();
        for (TacticsViewModel.Option o : s.options()) {
            // Options with an empty tab appear under every sub-tab.
            if (o.tab().isEmpty() || o.tab().equals(tab)) out.add(o);
        }
        return out;
    }

    private TacticsViewModel.Option selectedOption() {
        // Searches the filtered list, so a pick hidden by the sub-tab yields null and the detail
        // pane draws no option.
        for (TacticsViewModel.Option o : shownOptions()) {
            if (o.id().equals(selected)) return o;
        }
        return null;
    }

    // ------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Advanced before drawing so that regions opened in this frame carry the new number that
        // mouseScrolled compares against.
        frame++;
        // Emptied so that only areas drawn in this frame take clicks.
        hits.clear();
        // Cleared so that a tooltip appears only while its item is hovered in this frame.
        tooltip = null;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        renderBackground(g, mouseX, mouseY, partialTick);

        // Header and footer draw outside every region, so the clip starts as the whole screen.
        clip(0, 0, width, height);
        try {
            drawPage(g);
        } catch (Throwable ignored) {
            // A page that fails to draw leaves this frame partly drawn instead of crashing.
        } finally {
            // Every begin() is paired with an end(); keep that true even when a page throws,
            // or one bad page would leave the scissor stack unbalanced.
            while (scissors > 0) {
                g.disableScissor();
                scissors--;
            }
            reveal = ""; // a reveal is for the frame that carried it
        }
        if (tooltip != null) {
            // Passes the tooltip to the screen to draw on the next render pass, after and over the
            // page content drawn above.
            setTooltipForNextRenderPass(tooltip);
        }
    }

    private void drawPage(GuiGraphics g) {
        // The panel is the window less MARGIN on each side, capped at the design size.
        int panelW = Math.min(width - 2 * MARGIN, DESIGN_W);
        int panelH = Math.min(height - 2 * MARGIN, DESIGN_H);
        // Centred; on odd leftover sizes the extra pixel falls to the right or bottom.
        int px = (width - panelW) / 2;
        int py = (height - panelH) / 2;

        int accent = accent();
        g.fill(px, py, px + panelW, py + panelH, PANEL);
        outline(g, px, py, panelW, panelH, argb(accent));

        int x = px + PAD;
        int w = panelW - 2 * PAD;
        // header returns the y below its divider and footer returns the y above its own. The body
        // fills the gap between them, with zero height if they overlap.
        int top = header(g, x, py + PAD, w, accent);
        int bottom = footer(g, x, py + panelH - PAD, w, accent);
        Box body = new Box(x, top, w, Math.max(0, bottom - top));

        // Unknown page kinds get only the panel, header and footer.
        switch (page.page()) {
            case "main" -> main(g, body, accent);
            case "slot" -> slot(g, body, accent);
            case "compare" -> compare(g, body, accent);
            case "lessons" -> lessons(g, body, accent);
            case "confirm" -> confirm(g, body, accent);
            default -> { }
        }
    }

    /**
     * Priority order: an explicit header colour (0 means unset), then the colour of the header's
     * type, then DEFAULT_ACCENT.
     */
    private int accent() {
        TacticsViewModel.Header h = page.header();
        if (h == null) return DEFAULT_ACCENT;
        if (h.color() != 0) return h.color();
        return h.type().isEmpty() ? DEFAULT_ACCENT : TypeColors.rgb(h.type());
    }

    /** Title plus the identity strip. One line when both fit abreast; otherwise the title
     *  takes its own lines and the badges flow beneath it. */
    private int header(GuiGraphics g, int x, int y, int w, int accent) {
        Component title = bold(page.title());
        // The title uses the accent brightened by 35 percent.
        int titleColor = TypeColors.brighten(accent, 0.35f);

        List<Badge> badges = badges();
        int badgesW = 0;
        // Badges are separated by 10-pixel gaps; widths of 50 and 40 give a total of 100.
        for (Badge b : badges) badgesW += badgeWidth(b) + (badgesW > 0 ? 10 : 0);

        int titleW = font.width(title);
        // The one-line layout needs at least one badge, plus the title, a 12-pixel gap and all
        // badges within w. With no badges, the title goes through the wrapping branch.
        if (!badges.isEmpty() && titleW + 12 + badgesW <= w) {
            g.drawString(font, title, x, y, argb(titleColor), true);
            // Badges are right-aligned against the header's right edge.
            int bx = x + w - badgesW;
            for (Badge b : badges) {
                drawBadge(g, b, bx, y, true);
                bx += badgeWidth(b) + 10;
            }
            // One text line plus 3 pixels before the subtitle.
            y += LINE + 3;
        } else {
            y = text(g, title, x, y, w, titleColor);
            // The 2-pixel gap is added only when a title exists; an empty title has zero width.
            if (titleW > 0) y += 2;
            // A badge whose tail cannot sit on one line gets the tail wrapped beneath it.
            int bx = x;
            for (Badge b : badges) {
                int bw = badgeWidth(b);
                // whole means the badge, tail included, fits the width. Otherwise only the name
                // and level are measured, and the tail wraps below.
                boolean whole = bw <= w;
                int need = whole ? bw : badgeWidth(new Badge(b.name(), b.color(), b.level(), ""));
                // Wrap to a new row only when this badge is not already at the row's start, so a
                // single oversized badge does not produce an empty row.
                if (bx > x && bx + need > x + w) {
                    bx = x;
                    y += LINE + 2;
                }
                drawBadge(g, b, bx, y, whole);
                bx += need + 10;
                if (!whole) {
                    // Keeps y one step of LINE + 2 above the next free line. The forced wrap on
                    // the next badge, or the final LINE + 3, then lands below the tail. One tail
                    // line starting at y0 + 12 ends at y0 + 22 and leaves y at y0 + 10.
                    y = text(g, b.tail(), x, y + LINE + 2, w, DIM) - (LINE + 2);
                    // Pushing bx to the right edge forces the next badge onto a new row below the
                    // wrapped tail.
                    bx = x + w;
                }
            }
            // Moves y past the last badge row.
            if (!badges.isEmpty()) y += LINE + 3;
        }

        y = text(g, page.subtitle(), x, y, w, DIM);
        y += 2;
        // A divider in the accent colour at alpha 0x66.
        g.fill(x, y, x + w, y + 1, withAlpha(accent, 0x66));
        // The body starts 5 pixels below the divider.
        return y + 5;
    }

    /**
     * Builds at most three badges in a fixed order: the primary type, the secondary, then the
     * attuned one. Each is added only when its name is non-empty.
     */
    private List<Badge> badges() {
        TacticsViewModel.Header h = page.header();
        List<Badge> out = new ArrayList<>();
        if (h == null) return out;
        if (!h.typeName().isEmpty()) {
            // The primary badge's tail is the header signature.
            out.add(new Badge(h.typeName(), typeColor(h.color(), h.type()), h.level(), h.signature()));
        }
        TacticsViewModel.Secondary s = h.secondary();
        if (s != null && !s.name().isEmpty()) {
            out.add(new Badge(s.name(), typeColor(s.color(), s.type()), s.level(), s.source()));
        }
        TacticsViewModel.Attuned a = h.attuned();
        if (a != null && !a.name().isEmpty()) {
            // Level 0 means the attuned badge draws no level pill.
            out.add(new Badge(a.name() + " Attuned", typeColor(a.color(), a.type()), 0, a.source()));
        }
        return out;
    }

    /**
     * Measures exactly what drawBadge draws: the bold name, then 3 pixels and the level pill, then
     * 5 pixels and the tail.
     */
    private int badgeWidth(Badge b) {
        int w = font.width(bold(b.name()));
        if (b.level() > 0) w += 3 + pillWidth(String.valueOf(b.level()));
        if (!b.tail().isEmpty()) w += 5 + font.width(b.tail());
        return w;
    }

    private void drawBadge(GuiGraphics g, Badge b, int x, int y, boolean withTail) {
        Component name = bold(b.name());
        // The name is drawn in the badge colour brightened by 20 percent.
        g.drawString(font, name, x, y, argb(TypeColors.brighten(b.color(), 0.2f)), true);
        x += font.width(name);
        if (b.level() > 0) {
            String level = String.valueOf(b.level());
            // One pixel up so the 10-pixel pill frames the 9-pixel text line.
            pill(g, level, x + 3, y - 1, b.color());
            x += 3 + pillWidth(level);
        }
        // With withTail false the tail is skipped; header has already decided to draw it wrapped
        // on its own lines.
        if (withTail && !b.tail().isEmpty()) {
            g.drawString(font, b.tail(), x + 5, y, argb(DIM), true);
        }
    }

    /** Buttons along the bottom edge, the toast above them. Returns where the body may end. */
    private int footer(GuiGraphics g, int x, int bottom, int w, int accent) {
        // Builds upward from the panel's bottom padding: buttons first, then the toast above them,
        // then the divider.
        int y = bottom;

        List<TacticsViewModel.Button> buttons = page.buttons();
        if (!buttons.isEmpty()) {
            // Laid out at y = 0 so extent gives the total height, then each box is shifted to its
            // final y.
            List<Box> boxes = flow(sizes(buttons, w), x, 0, w, true);
            y -= extent(boxes);
            for (int i = 0; i < buttons.size(); i++) {
                button(g, buttons.get(i), boxes.get(i).shift(0, y), accent, false);
            }
            // Leaves 6 pixels between the buttons and whatever sits above them.
            y -= GAP + 2;
        }

        TacticsViewModel.Line toast = page.toast();
        long age = System.currentTimeMillis() - pageAt;
        if (toast != null && !toast.text().isEmpty() && age < TOAST_MS) {
            // Full alpha until the last second, then linear: at an age of 6500 ms, 255 × 500 /
            // 1000 gives alpha 127.
            int alpha = age > TOAST_MS - TOAST_FADE_MS
                    ? (int) (255 * (TOAST_MS - age) / TOAST_FADE_MS) : 255;
            // Four pixels narrower than the strip, leaving a margin at each side of the centred
            // text.
            List<FormattedCharSequence> lines = wrap(toast.text(), w - 8);
            int th = lines.size() * LINE + GAP;
            y -= th;
            // The strip's alpha is capped at 0xC8 so it stays translucent while its text reaches
            // full alpha.
            g.fill(x, y, x + w, y + th, withAlpha(TypeColors.darken(accent, 0.7f), Math.min(0xC8, alpha)));
            int ly = y + 2;
            for (FormattedCharSequence line : lines) {
                g.drawCenteredString(font, line, x + w / 2, ly, withAlpha(color(toast.color(), TEXT), alpha));
                ly += LINE;
            }
            y -= GAP;
        }

        // The divider sits 1 pixel above the highest footer element.
        g.fill(x, y - 1, x + w, y, withAlpha(accent, 0x66));
        // The body may end 5 pixels above the divider.
        return y - 5;
    }

    // ------------------------------------------------------------------
    //  Main: loadouts, the slot board, the accords
    // ------------------------------------------------------------------

    private void main(GuiGraphics g, Box r, int accent) {
        TacticsViewModel.MainBody m = page.main();
        if (m == null) return;
        // begin returns the region's top shifted up by the scroll offset; everything in this
        // region is drawn relative to that value.
        int top = begin(g, "body", r);
        int x = r.x() + INSET;
        int w = contentWidth(r);
        int y = top + INSET;

        y = loadouts(g, m, x, y, w, accent);

        List<TacticsViewModel.SlotTile> build = new ArrayList<>();
        List<TacticsViewModel.SlotTile> techniques = new ArrayList<>();
        TacticsViewModel.SlotTile attuned = null;
        // Tiles are split by slot id: ids starting with "tech" form the technique rows (at most 5
        // columns), "attuned" becomes a single centred tile, and the rest form the build rows (at
        // most 4 columns). With several "attuned" tiles, the last one wins.
        for (TacticsViewModel.SlotTile t : m.slots()) {
            if (t.slot().startsWith("tech")) techniques.add(t);
            else if (t.slot().equals("attuned")) attuned = t;
            else build.add(t);
        }

        if (!build.isEmpty()) y = tiles(g, build, x, y + GAP + 2, w, 4, accent);
        if (!techniques.isEmpty()) y = tiles(g, techniques, x, y + GAP + 2, w, 5, accent);
        if (attuned != null) {
            // The attuned tile takes the width of a technique tile so it lines up beneath them.
            // With no techniques, tileWidth(1, …) gives one column, so the tile spans the full
            // width w.
            int tw = tileWidth(Math.max(1, techniques.size()), w, 5);
            int at = y + GAP + 2;
            int th = tileHeight(attuned, tw);
            tile(g, attuned, new Box(x + (w - tw) / 2, at, tw, th), accent);
            y = at + th;
        }

        if (!m.accords().isEmpty()) {
            y += PAD;
            for (TacticsViewModel.Line line : m.accords()) {
                // A bullet in the line's colour, with the wrapped text indented 10 pixels beside
                // it.
                g.drawString(font, "◆", x, y, argb(color(line.color(), TEXT)), true);
                y = text(g, line.text(), x + 10, y, w - 10, TEXT);
            }
        }
        if (m.lesson() != null) {
            // The lesson bar draws only when the body carries one; lessonBar returns y unchanged
            // when it has nothing to show.
            y = lessonBar(g, m.lesson(), x, y + GAP + 3, w, accent);
        }
        // The content height counts from the scrolled top to the last drawn y, plus the bottom
        // inset.
        end(g, "body", y - top + INSET, accent);
    }

    /** Loadout tabs on the left, their capacity meter on the right (pips at small caps, a
     *  fluid bar at large ones). */
    private int loadouts(GuiGraphics g, TacticsViewModel.MainBody m, int x, int y, int w, int accent) {
        TacticsViewModel.Capacity cap = m.capacity();
        // The meter is wide enough for its caption or its bar, whichever is wider, capped at w; it
        // is 0 without a capacity.
        int capW = cap == null ? 0 : Math.min(w, Math.max(font.width(cap.text()), barWidth(cap.max())));
        // Beside, when the tabs and the meter both fit; otherwise the meter takes its own row
        // under the tabs.
        boolean beside = capW > 0 && w - capW - 10 >= 120;
        // Beside the meter, the tabs must keep at least 120 pixels. With w = 300 and capW = 80,
        // 210 pixels remain, so they sit side by side.
        int tabsW = beside ? w - capW - 10 : w;

        List<int[]> sizes = new ArrayList<>();
        for (TacticsViewModel.LoadoutTab t : m.loadouts()) {
            // Each tab is its label plus 12 pixels, 14 pixels tall, and never wider than the tab
            // area.
            sizes.add(new int[]{Math.min(tabsW, font.width(t.label()) + 12), 14});
        }
        List<Box> boxes = flow(sizes, x, y, tabsW, false);
        for (int i = 0; i < boxes.size(); i++) {
            loadoutTab(g, m.loadouts().get(i), boxes.get(i), accent);
        }
        // Height of the tab rows alone; 0 when there are no loadouts.
        int h = extentFrom(boxes, y);
        if (capW > 0) {
            if (beside) {
                capacity(g, cap, x + w - capW, y, capW);
                // The meter needs a caption line, 2 pixels and the bar (17 pixels); LINE + 8
                // reserves 18.
                h = Math.max(h, LINE + 8);
            } else {
                // Below the tabs, with a GAP only when tabs exist, centred horizontally.
                int cy = y + h + (h > 0 ? GAP : 0);
                capacity(g, cap, x + (w - capW) / 2, cy, capW);
                h = cy + LINE + 8 - y;
            }
        }
        return y + h;
    }

    private void loadoutTab(GuiGraphics g, TacticsViewModel.LoadoutTab t, Box b, int accent) {
        // Earned loadouts use a gold tint instead of the accent.
        int tint = t.earned() ? GOLD : accent;
        // The active tab and disabled tabs get no action; clicking them does nothing but still
        // takes the click.
        boolean clickable = t.enabled() && !t.active();
        boolean hover = clickable && hovered(b);

        // Edge colour: brightened when active, sealed grey when disabled, full tint on hover, and
        // darkened otherwise.
        int edge = t.active() ? argb(TypeColors.brighten(tint, 0.3f))
                : !t.enabled() ? SEALED_EDGE
                : hover ? argb(tint) : argb(TypeColors.darken(tint, 0.45f));
        g.fill(b.x() - 1, b.y() - 1, b.right() + 1, b.bottom() + 1, edge);
        g.fill(b.x(), b.y(), b.right(), b.bottom(),
                t.active() ? withAlpha(TypeColors.darken(tint, 0.5f), 0xEB) : WELL);
        if (t.active()) g.fill(b.x(), b.bottom() - 2, b.right(), b.bottom(), argb(tint));

        int textColor = !t.enabled() ? FAINT : t.active() ? BRIGHT : TEXT;
        fitCentered(g, Component.literal(t.label()), b.x() + b.w() / 2, b.y() + INSET,
                b.w() - 4, textColor);
        // Only disabled tabs carry a tooltip, which explains why.
        hit(b, clickable ? () -> act(t.action()) : null,
                t.enabled() ? "" : t.why());
    }

    /** Pips at small caps, a bar at large ones. */
    private static int barWidth(int max) {
        // Up to 24 pips on a 6-pixel pitch, less the trailing gap; a max of 10 gives 59. Larger
        // caps and caps of 0 or less use a fixed 80-pixel bar.
        return max > 0 && max <= 24 ? max * 6 - 1 : 80;
    }

    private void capacity(GuiGraphics g, TacticsViewModel.Capacity c, int x, int y, int w) {
        // The caption is right-aligned over the meter.
        g.drawString(font, c.text(), x + w - font.width(c.text()), y, argb(TEXT), true);
        int bw = Math.min(w, barWidth(c.max()));
        int bx = x + w - bw;
        int by = y + LINE + 2;
        // The pip branch uses the same bounds as barWidth, so the pips fill exactly the width it
        // returned.
        if (c.max() > 0 && c.max() <= 24) {
            for (int i = 0; i < c.max(); i++) {
                int cx = bx + i * 6;
                // Pips below used are coloured. A used count above max simply colours every pip.
                g.fill(cx, by, cx + 5, by + BAR_W, i < c.used() ? argb(CAPACITY) : 0x40FFFFFF);
            }
        } else {
            g.fill(bx, by, bx + bw, by + BAR_W, 0x40FFFFFF);
            // The ratio is clamped at 1 so an overfull meter stays within the bar, and a max of 0
            // or less draws it empty. Thirty used of 40 on an 80-pixel bar fills 60 pixels.
            int filled = c.max() <= 0 ? 0 : (int) (bw * Math.min(1f, c.used() / (float) c.max()));
            if (filled > 0) g.fill(bx, by, bx + filled, by + BAR_W, argb(CAPACITY));
        }
    }

    /**
     * Lays the tiles out in centred rows of one tile width, using as many columns as fit.
     * Each row is as tall as its tallest tile. Returns the y below the last row.
     */
    private int tiles(GuiGraphics g, List<TacticsViewModel.SlotTile> tiles, int x, int y, int w,
                      int maxCols, int accent) {
        int n = tiles.size();
        // Columns that fit at MIN_TILE_W with GAP between; w = 300 gives 304 / 64 = 4.
        int fit = Math.max(1, (w + GAP) / (MIN_TILE_W + GAP));
        int cols = Math.min(maxCols, fit);
        // Rows from the capped column count, then columns recomputed to spread the tiles evenly.
        // Five tiles with 4 columns become 2 rows of 3 and 2 rather than 4 and 1.
        int rows = (n + cols - 1) / cols;
        cols = (n + rows - 1) / rows;

        // tileWidth repeats the same column arithmetic, so every tile shares one width.
        int tw = tileWidth(n, w, maxCols);
        for (int row = 0; row < rows; row++) {
            int from = row * cols;
            int to = Math.min(n, from + cols);
            int th = MIN_TILE_H;
            // Each row is as tall as its tallest tile, and never less than MIN_TILE_H.
            for (int i = from; i < to; i++) th = Math.max(th, tileHeight(tiles.get(i), tw));
            int rowW = (to - from) * tw + (to - from - 1) * GAP;
            // Rows are centred, so a short last row sits in the middle.
            int tx = x + (w - rowW) / 2;
            for (int i = from; i < to; i++) {
                tile(g, tiles.get(i), new Box(tx, y, tw, th), accent);
                tx += tw + GAP;
            }
            y += th + GAP;
        }
        // Drops the GAP added after the last row.
        return y - GAP;
    }

    private static int tileWidth(int n, int w, int maxCols) {
        int fit = Math.max(1, (w + GAP) / (MIN_TILE_W + GAP));
        int cols = Math.min(maxCols, fit);
        // n is clamped to 1, so an empty list yields one full-width column instead of a division
        // by zero.
        int rows = (Math.max(1, n) + cols - 1) / cols;
        cols = (Math.max(1, n) + rows - 1) / rows;
        // w = 300, n = 5 and maxCols = 4 give 3 columns of (300 − 8) / 3 = 97 pixels.
        return (w - (cols - 1) * GAP) / cols;
    }

    /**
     * Mirrors tile()'s drawing step by step. A change to tile() that this leaves out makes rows
     * clip or overlap their content.
     */
    private int tileHeight(TacticsViewModel.SlotTile t, int w) {
        int iw = w - 2 * GAP;
        // The label wraps in the width left beside the gold badge, as tile() draws it.
        int h = GAP + 1 + wrap(t.label(), iw - badgeWidth(t.badge())).size() * LINE + 1;
        switch (t.state()) {
            case "locked" -> h += wrap(t.lock(), iw).size() * LINE;
            // An empty tile reserves at least one line for the "+" drawn when it has no sub text.
            case "empty" -> h += Math.max(1, wrap(t.sub(), iw).size()) * LINE;
            default -> {
                h += wrap(bold(t.piece()), iw).size() * LINE;
                // Each chip row is 12 pixels.
                h += chipRows(t, iw) * 12;
                h += wrap(t.sub(), iw).size() * LINE;
            }
        }
        return Math.max(MIN_TILE_H, h + GAP);
    }

    private void tile(GuiGraphics g, TacticsViewModel.SlotTile t, Box b, int accent) {
        boolean locked = "locked".equals(t.state());
        boolean empty = "empty".equals(t.state());
        // The tile uses its style colour when set, or the page accent otherwise.
        int tint = t.style() != null && t.style().color() != 0 ? t.style().color() : accent;
        boolean clickable = !t.action().isEmpty();
        boolean hover = clickable && hovered(b);

        // Locked tiles get the sealed edge whether or not they are hovered.
        int edge = locked ? SEALED_EDGE
                : hover ? argb(TypeColors.brighten(tint, 0.4f))
                : argb(TypeColors.darken(tint, empty ? 0.6f : 0.25f));
        g.fill(b.x() - 1, b.y() - 1, b.right() + 1, b.bottom() + 1, edge);
        // Filled tiles take a darkened tint at alpha 0xEB.
        int fill = locked ? SEALED_FILL : empty ? WELL : withAlpha(TypeColors.darken(tint, 0.78f), 0xEB);
        g.fill(b.x(), b.y(), b.right(), b.bottom(), fill);
        // A 2-pixel tint strip marks a tile that holds a piece.
        if (!locked && !empty) g.fill(b.x(), b.y(), b.right(), b.y() + 2, argb(tint));

        int ix = b.x() + GAP;
        int iw = b.w() - 2 * GAP;
        int bw = badgeWidth(t.badge());
        // Label lines stop short of the badge's width; the +1 matches tileHeight.
        int y = text(g, t.label(), ix, b.y() + GAP + 1, iw - bw, locked ? FAINT : DIM) + 1;

        if (locked) {
            text(g, t.lock(), ix, y, iw, DIM);
        } else if (empty) {
            if (t.sub().isEmpty()) {
                // An empty tile without sub text shows a centred "+".
                g.drawCenteredString(font, "+", b.x() + b.w() / 2, y, argb(DIM));
            } else {
                text(g, t.sub(), ix, y, iw, FAINT);
            }
        } else {
            y = text(g, bold(t.piece()), ix, y, iw, BRIGHT);
            int rows = chipRows(t, iw);
            if (rows > 0) {
                if (t.style() != null && !t.style().label().isEmpty()) {
                    pill(g, t.style().label(), ix, y + 1, tint);
                }
                // The marks sit right-aligned on the chip's row, or on a row of their own when
                // the chip leaves no room beside it.
                int mw = marksWidth(t);
                // With two chip rows the marks drop to the second row. They are right-aligned
                // either way and moved GAP pixels down.
                if (mw > 0) marks(g, t, ix + iw - mw, (rows == 2 ? y + 12 : y) + GAP);
                y += rows * 12;
            }
            text(g, t.sub(), ix, y, iw, DIM);
        }

        // The badge is drawn last, over the top-right corner.
        if (bw > 0) badge(g, t.badge(), b.right() - bw, b.y());
        // A tile without an action still takes the click.
        hit(b, clickable ? () -> act(t.action()) : null, "");
    }

    /** Rows the style chip and the rank pips need, and whether they fit beside each other. */
    private int chipRows(TacticsViewModel.SlotTile t, int iw) {
        int chip = t.style() != null && !t.style().label().isEmpty() ? pillWidth(t.style().label()) : 0;
        int marks = marksWidth(t);
        if (chip == 0 && marks == 0) return 0;
        // A chip 40 pixels wide and marks 35 pixels wide in iw = 70 need 40 + 4 + 35 = 79 pixels,
        // so they take two rows.
        return chip > 0 && marks > 0 && chip + GAP + marks > iw ? 2 : 1;
    }

    /** Width of the rank pips and cost ticks together, or 0 for a piece that has neither. */
    private static int marksWidth(TacticsViewModel.SlotTile t) {
        // A cost of 3 with pips gives 16 + 4 + 11 = 31 pixels; ticks are capped at 8.
        int w = (t.rank() > 0 || t.rankCap() > 0) ? PIPS_W : 0;
        if (t.cost() > 0) w += (w > 0 ? GAP : 0) + Math.min(t.cost(), 8) * 4 - 1;
        return w;
    }

    private void marks(GuiGraphics g, TacticsViewModel.SlotTile t, int x, int y) {
        if (t.rank() > 0 || t.rankCap() > 0) {
            pips(g, x, y, t.rank(), t.rankCap());
            x += PIPS_W + GAP;
        }
        // Each tick is 3 pixels on a 4-pixel pitch, matching the width marksWidth counted.
        for (int i = 0; i < Math.min(t.cost(), 8); i++) {
            g.fill(x + i * 4, y + 1, x + i * 4 + 3, y + 4, argb(CAPACITY));
        }
    }

    /** Three pips: filled is attained, hollow is within the cap, sealed is beyond it. */
    private void pips(GuiGraphics g, int x, int y, int rank, int cap) {
        // Rank 1 with cap 2 draws a gold pip, then an outlined one, then a small faint dot.
        for (int i = 1; i <= 3; i++) {
            int px = x + (i - 1) * 6;
            if (i <= rank) g.fill(px, y, px + 4, y + 4, argb(GOLD));
            else if (i <= cap) outline(g, px, y, 4, 4, argb(DIM));
            else g.fill(px + 1, y + 1, px + 3, y + 3, argb(FAINT));
        }
    }

    /** The lesson hint bar, with its button on the right when it has one. */
    private int lessonBar(GuiGraphics g, TacticsViewModel.LessonBar l, int x, int y, int w, int accent) {
        TacticsViewModel.Button b = l.button();
        // The button may take up to two fifths of the bar, but no less than MIN_BUTTON_W.
        int[] bs = b == null ? null : buttonSize(b, Math.max(MIN_BUTTON_W, w * 2 / 5));
        // The text width leaves PAD on each side, plus the button and a 6-pixel gap when there is
        // a button.
        int tw = w - 2 * PAD - (bs == null ? 0 : bs[0] + 6);

        List<FormattedCharSequence> text = wrap(bold(l.text()), tw);
        List<FormattedCharSequence> sub = wrap(l.sub(), tw);
        // With nothing to show, the bar takes no height.
        if (text.isEmpty() && sub.isEmpty() && b == null) return y;
        // Tall enough for the text lines or the button, whichever is taller, plus 10 pixels.
        int h = Math.max((text.size() + sub.size()) * LINE + 10, bs == null ? 0 : bs[1] + 10);

        int tint = l.ready() ? GOLD : accent;
        g.fill(x, y, x + w, y + h, withAlpha(TypeColors.darken(tint, 0.8f), 0xE1));
        outline(g, x, y, w, h, l.ready()
                ? withAlpha(GOLD, (int) (140 + 115 * wave())) : argb(TypeColors.darken(tint, 0.4f)));
        // A 2-pixel stripe on the left, gold when ready and in the accent otherwise.
        g.fill(x, y, x + 2, y + h, argb(tint));

        // Centres the text block vertically within the bar.
        int ty = y + (h - (text.size() + sub.size()) * LINE) / 2 + 1;
        for (FormattedCharSequence line : text) {
            g.drawString(font, line, x + 8, ty, argb(BRIGHT), true);
            ty += LINE;
        }
        for (FormattedCharSequence line : sub) {
            g.drawString(font, line, x + 8, ty, argb(DIM), true);
            ty += LINE;
        }
        if (bs != null) {
            // The button is right-aligned 6 pixels in and centred vertically.
            button(g, b, new Box(x + w - 6 - bs[0], y + (h - bs[1]) / 2, bs[0], bs[1]), accent, false);
        }
        return y + h;
    }

    // ------------------------------------------------------------------
    //  Slot: list + detail
    // ------------------------------------------------------------------

    private void slot(GuiGraphics g, Box r, int accent) {
        TacticsViewModel.SlotBody s = page.slot();
        if (s == null) return;
        // In a short body, the intro, headline and footer move into the detail pane's scroll.
        boolean compact = r.h() < COMPACT;

        int y = r.y();
        if (!compact) {
            y = text(g, s.intro(), r.x(), y, r.w(), DIM);
            y = text(g, s.headline(), r.x(), y, r.w(), GOLD);
            // A gap follows only if the intro or headline drew anything.
            if (y > r.y()) y += GAP;
        }

        // Sub-tabs sit above both columns.
        if (!s.tabs().isEmpty()) y = tabs(g, s, r.x(), y + 1, r.w(), accent) + GAP + 1;

        // The footer note takes its room from the bottom of the list and the detail.
        int bottom = r.bottom();
        if (!compact && !s.footer().isEmpty()) {
            List<FormattedCharSequence> lines = wrap(s.footer(), r.w());
            // The footer's lines are taken from the bottom of the area before the list and detail
            // are sized.
            bottom -= lines.size() * LINE + INSET;
            int fy = bottom + INSET;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, r.x(), fy, argb(FAINT), true);
                fy += LINE;
            }
        }

        // The list takes two fifths of the width, clamped to 100–180 pixels; w = 460 gives 184,
        // clamped to 180.
        int listW = Mth.clamp(r.w() * 2 / 5, 100, 180);
        int h = Math.max(0, bottom - y);
        Box list = new Box(r.x(), y, listW, h);
        // The detail pane takes the rest after a 6-pixel gutter.
        Box detail = new Box(r.x() + listW + 6, y, r.w() - listW - 6, h);
        // A 1-pixel divider in the gutter.
        g.fill(list.right() + 2, y, list.right() + 3, y + h, withAlpha(accent, 0x44));

        options(g, list, accent);
        detail(g, detail, s, compact, accent);
    }

    private int tabs(GuiGraphics g, TacticsViewModel.SlotBody s, int x, int y, int w, int accent) {
        List<Component> labels = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        for (TacticsViewModel.Tab t : s.tabs()) {
            MutableComponent label = Component.literal(t.label()).withStyle(ChatFormatting.BOLD);
            if (!t.note().isEmpty()) {
                // The note is appended unbolded and dim after two spaces.
                label.append(Component.literal("  " + t.note()).withStyle(st -> st.withBold(false).withColor(DIM)));
            }
            labels.add(label);
            // Each tab is its label plus 14 pixels, capped at the full width.
            sizes.add(new int[]{Math.min(w, font.width(label) + 14), 14});
        }
        List<Box> boxes = flow(sizes, x, y, w, false);
        for (int i = 0; i < boxes.size(); i++) {
            TacticsViewModel.Tab t = s.tabs().get(i);
            Box b = boxes.get(i);
            // The active tab comes from the mirrored tab field, so a click highlights at once,
            // before the server replies.
            boolean active = t.id().equals(tab);
            boolean hover = !active && hovered(b);
            int edge = active ? argb(TypeColors.brighten(accent, 0.3f))
                    : hover ? argb(accent) : argb(TypeColors.darken(accent, 0.45f));
            g.fill(b.x() - 1, b.y() - 1, b.right() + 1, b.bottom() + 1, edge);
            g.fill(b.x(), b.y(), b.right(), b.bottom(),
                    active ? withAlpha(TypeColors.darken(accent, 0.5f), 0xEB) : WELL);
            if (active) g.fill(b.x(), b.bottom() - 2, b.right(), b.bottom(), argb(accent));
            fitCentered(g, labels.get(i), b.x() + b.w() / 2, b.y() + INSET, b.w() - 4,
                    active ? BRIGHT : TEXT);
            // The state changes here on the client, and then the page is requested. The reply has
            // the same kind, slot and tab, so accept keeps this state.
            hit(b, active ? null : () -> {
                click();
                tab = t.id();
                // A different list is a different page of the same book — the old page's scroll does not apply — and the old pick is not in it.
                resetScroll("list");
                resetScroll("detail");
                selected = "";
                // The old pick is cleared first, so ensureSelection chooses the equipped option or
                // the first one in the new tab.
                ensureSelection();
                // The request has the form page:slot:<slot>:<tab>.
                TacticsClientListener.send("page:slot:" + s.slot() + ":" + t.id());
            }, "");
        }
        // Returns the y below the last row of tabs.
        return y + extentFrom(boxes, y);
    }

    /** The option list for the open slot, filtered to the active sub-tab. */
    private void options(GuiGraphics g, Box r, int accent) {
        int top = begin(g, "list", r);
        int x = r.x() + INSET;
        int w = contentWidth(r);
        int y = top + INSET;
        for (TacticsViewModel.Option o : shownOptions()) {
            int h = optionHeight(o, w);
            Box b = new Box(x, y, w, h);
            // Called before drawing. A change to the offset shows from the next frame, because
            // this frame's y values were computed from the old top.
            revealIf(o.id(), "list", y, h);
            boolean sel = o.id().equals(selected);
            if (sel) {
                // The selected row gets a translucent accent fill and a 2-pixel accent bar on its
                // left.
                g.fill(b.x(), b.y(), b.right(), b.bottom(), withAlpha(accent, 0x40));
                g.fill(b.x(), b.y(), b.x() + 2, b.bottom(), argb(accent));
            } else if (hovered(b)) {
                g.fill(b.x(), b.y(), b.right(), b.bottom(), 0x18FFFFFF);
            }

            int sc = stateColor(o.state());
            g.drawString(font, glyph(o.state()), x + INSET + 1, y + INSET, argb(sc), true);
            // The name column starts 11 pixels after the glyph and is 10 pixels narrower than the
            // row less its insets.
            int nx = x + INSET + 11;
            int nw = w - 2 * INSET - 10;
            int bw = badgeWidth(o.badge());
            // Locked and waiting options read dim.
            boolean dim = "locked".equals(o.state()) || "waiting".equals(o.state());
            // ly is the y under the wrapped name, where the state line starts.
            int ly = text(g, o.name(), nx, y + INSET, nw - bw, dim ? DIM : BRIGHT);

            // The option's style chip sits at the right of the state line; a chip wider than
            // half the line is left out.
            int chip = optionChip(o, nw);
            if (chip > 0) {
                pill(g, o.style().label(), x + w - 2 - chip, ly, styleColor(o, accent));
            }
            // The state text wraps short of the chip when there is one.
            text(g, o.stateText(), nx, ly, nw - (chip > 0 ? chip + GAP : 0), sc);

            // The badge is drawn over the row's top-right corner.
            if (bw > 0) badge(g, o.badge(), b.right() - bw, y);
            // Selecting is local and sends nothing to the server.
            hit(b, () -> select(o.id()), "");
            // Rows are 2 pixels apart.
            y += h + 2;
        }
        end(g, "list", y - top + INSET, accent);
    }

    /**
     * Mirrors options(): name lines beside the badge, then state lines beside the chip. A line
     * that has only a chip still gets 11 pixels for it.
     */
    private int optionHeight(TacticsViewModel.Option o, int w) {
        int nw = w - 2 * INSET - 10;
        int h = INSET + wrap(o.name(), nw - badgeWidth(o.badge())).size() * LINE;
        int chip = optionChip(o, nw);
        int state = wrap(o.stateText(), nw - (chip > 0 ? chip + GAP : 0)).size() * LINE;
        return h + Math.max(state, chip > 0 ? 11 : 0) + INSET;
    }

    /** Width of an option's chip on its line — 0 when the label is too long for the space. */
    private int optionChip(TacticsViewModel.Option o, int nw) {
        if (o.style() == null || o.style().label().isEmpty()) return 0;
        int w = pillWidth(o.style().label());
        // With nw = 100, a 55-pixel pill exceeds half and yields 0.
        return w <= nw / 2 ? w : 0;
    }

    /** The chip's colour, or the page accent when the style names none. */
    private static int styleColor(TacticsViewModel.Option o, int accent) {
        return o.style() != null && o.style().color() != 0 ? o.style().color() : accent;
    }

    private void select(String id) {
        // Clicking the selected row again is a no-op, with no sound and no scroll reset.
        if (id.equals(selected)) return;
        click();
        selected = id;
        // A new option is a different page of the same book; the old page's scroll is meaningless.
        resetScroll("detail");
    }

    private void detail(GuiGraphics g, Box r, TacticsViewModel.SlotBody s, boolean compact, int accent) {
        TacticsViewModel.Option o = selectedOption();
        List<TacticsViewModel.Button> buttons = o == null ? List.of() : o.buttons();
        int iw = contentWidth(r);
        // Buttons are laid out at the origin to measure them, then shifted into place by
        // optionButtons.
        List<Box> boxes = flow(sizes(buttons, iw), 0, 0, iw, false);
        int bh = extent(boxes);

        // Buttons stay pinned under the detail when the pane has room left for the detail;
        // otherwise they scroll along with it.
        boolean pinned = bh > 0 && r.h() - bh - GAP - 2 >= 40;
        Box area = pinned ? new Box(r.x(), r.y(), r.w(), r.h() - bh - GAP - 2) : r;

        // The region covers only area, so pinned buttons fall outside its scissor.
        int top = begin(g, "detail", area);
        int x = r.x() + INSET;
        int y = top + INSET;

        if (compact) {
            // In a short pane the intro and headline scroll with the detail.
            int before = y;
            y = text(g, s.intro(), x, y, iw, DIM);
            y = text(g, s.headline(), x, y, iw, GOLD);
            // The rule is drawn only if the intro or headline drew anything.
            if (y > before) y = rule(g, x, y + 2, iw, accent);
        }

        if (o != null) {
            y = optionDetail(g, o, x, y, iw, accent);
            // Unpinned buttons flow inline after the detail and scroll with it.
            if (!pinned && bh > 0) {
                y += GAP + 2;
                optionButtons(g, o, boxes, x, y, accent);
                y += bh;
            }
        }
        if (compact && !s.footer().isEmpty()) {
            y = text(g, s.footer(), x, y + GAP, iw, FAINT);
        }
        // end comes before the pinned buttons, so they draw unclipped and their hit areas use the
        // whole-screen clip.
        end(g, "detail", y - top + INSET, accent);

        if (pinned) {
            // o is not null here, because pinned needs bh > 0, which needs buttons, which needs an
            // option.
            optionButtons(g, o, boxes, x, area.bottom() + GAP + 2, accent);
        }
    }

    private void optionButtons(GuiGraphics g, TacticsViewModel.Option o, List<Box> boxes, int x, int y, int accent) {
        // The boxes are index-aligned with o.buttons(), because detail built them from that same
        // list.
        for (int i = 0; i < boxes.size(); i++) {
            TacticsViewModel.Button b = o.buttons().get(i);
            button(g, b, boxes.get(i).shift(x, y), accent, equipPulse(o, b));
        }
    }

    /** Pulses the equip button of the option the page focuses with highlightEquip. */
    private boolean equipPulse(TacticsViewModel.Option o, TacticsViewModel.Button b) {
        TacticsViewModel.Focus f = page.focus();
        // The pulse needs focus on this option with highlightEquip set, and a button action
        // starting with "equip:".
        return f != null && f.highlightEquip() && f.option().equals(o.id())
                && b.action().startsWith("equip:");
    }

    /** Returns the y drawing stopped at. */
    private int optionDetail(GuiGraphics g, TacticsViewModel.Option o, int x, int y, int w, int accent) {
        // The bold name, in the accent brightened by 35 percent.
        y = text(g, bold(o.name()), x, y, w, TypeColors.brighten(accent, 0.35f)) + 1;

        boolean chip = o.style() != null && !o.style().label().isEmpty();
        if (chip || !o.moment().isEmpty() || !o.badge().isEmpty()) {
            int cx = x;
            if (chip) {
                pill(g, o.style().label(), cx, y, styleColor(o, accent));
                // The moment text starts after the chip and a GAP.
                cx += pillWidth(o.style().label()) + GAP;
            }
            int bw = badgeWidth(o.badge());
            if (bw > 0) badge(g, o.badge(), x + w - bw, y);
            // The moment text wraps between the chip and the badge rather than running under
            // either.
            int ty = o.moment().isEmpty() ? y + LINE + 1
                    : text(g, o.moment(), cx, y + 1, x + w - cx - bw - 2, DIM);
            // The chip row is at least LINE + 2 tall, even when the moment text is short or empty.
            y = Math.max(y + LINE + 2, ty + 1);
        }
        y = text(g, o.stateText(), x, y, w, stateColor(o.state()));

        // The rule is drawn only when rows or ranks follow.
        if (!o.rows().isEmpty() || !o.ranks().isEmpty()) y = rule(g, x, y + 2, w, accent);

        // Labels stack above their text on a narrow pane where a column would leave the text
        // too narrow to read.
        int labelW = 0;
        for (TacticsViewModel.Row row : o.rows()) labelW = Math.max(labelW, font.width(row.label()));
        // Labels get a column only if they fit in two fifths of the pane. With w = 200, a 70-pixel
        // label plus 6 is 76, within 80, so the column is used.
        boolean column = labelW > 0 && labelW + 6 <= w * 2 / 5;
        for (TacticsViewModel.Row row : o.rows()) {
            int c = color(row.color(), TEXT);
            if (column) {
                g.drawString(font, row.label(), x, y, argb(DIM), true);
                // Each row is as tall as its label line or its wrapped text, whichever is taller.
                y = Math.max(y + LINE, text(g, row.text(), x + labelW + 6, y, w - labelW - 6, c));
            } else {
                // Stacked layout: the label on its own line, with the text indented 6 pixels below
                // it.
                y = text(g, row.label(), x, y, w, DIM);
                y = text(g, row.text(), x + 6, y, w - 6, c);
            }
            y += 2;
        }

        if (!o.ranks().isEmpty()) {
            y += 2;
            // The cap is raised to at least the current rank, so the current rank never reads as
            // sealed.
            int cap = Math.max(o.rankCap(), o.rank());
            for (int i = 0; i < o.ranks().size(); i++) {
                int n = i + 1;
                boolean current = n == o.rank();
                boolean open = n <= cap;
                List<FormattedCharSequence> lines = wrap(o.ranks().get(i), w - 18);
                // An empty rank line still takes one line.
                int h = Math.max(1, lines.size()) * LINE;
                // The current rank gets a translucent accent band.
                if (current) g.fill(x - 1, y - 1, x + w, y + h, withAlpha(accent, 0x38));
                int pip = current ? GOLD : open ? DIM : FAINT;
                // Rank n draws n small bars: gold when current, dim within the cap, and faint
                // beyond it.
                for (int k = 0; k < n; k++) g.fill(x + 1 + k * 4, y + 1, x + 4 + k * 4, y + 7, argb(pip));
                int ly = y;
                for (FormattedCharSequence line : lines) {
                    g.drawString(font, line, x + 16, ly, argb(current ? BRIGHT : open ? TEXT : FAINT), true);
                    ly += LINE;
                }
                y += h + 1;
            }
        }
        return y;
    }

    // ------------------------------------------------------------------
    //  Compare: the type grid and the selected type's detail
    // ------------------------------------------------------------------

    private void compare(GuiGraphics g, Box r, int accent) {
        TacticsViewModel.CompareBody c = page.compare();
        if (c == null) return;

        if (r.w() >= WIDE) {
            // The grid takes 9/20 of the width; at 460 pixels that is 207.
            int gw = r.w() * 9 / 20;
            Box grid = new Box(r.x(), r.y(), gw, r.h());
            Box detail = new Box(r.x() + gw + 6, r.y(), r.w() - gw - 6, r.h());

            int top = begin(g, "grid", grid);
            // The region key is passed on so revealIf scrolls the region the tile is actually
            // drawn in.
            int y = types(g, c.types(), grid.x() + INSET, top + INSET, contentWidth(grid), "grid");
            end(g, "grid", y - top + INSET, accent);

            // The divider sits in the 6-pixel gutter between the grid and the detail.
            g.fill(grid.right() + 2, r.y(), grid.right() + 3, r.bottom(), withAlpha(accent, 0x44));

            top = begin(g, "detail", detail);
            y = typeDetail(g, c.detail(), detail.x() + INSET, top + INSET, contentWidth(detail));
            end(g, "detail", y - top + INSET, accent);
        } else {
            int top = begin(g, "body", r);
            int x = r.x() + INSET;
            int w = contentWidth(r);
            int y = types(g, c.types(), x, top + INSET, w, "body");
            if (c.detail() != null) {
                // Narrow layout: the type detail follows the grid after a rule, in the same
                // scroll.
                y = typeDetail(g, c.detail(), x, rule(g, x, y + GAP + 2, w, accent) + 2, w);
            }
            end(g, "body", y - top + INSET, accent);
        }
    }

    /** Type tiles in as many columns as fit the width, the last row centred. */
    private int types(GuiGraphics g, List<TacticsViewModel.TypeTile> types, int x, int y, int w, String key) {
        int n = types.size();
        // With no types, nothing is drawn and y is unchanged.
        if (n == 0) return y;
        int cols = 1;
        // Tries 6, 3, then 2 columns and falls back to 1. With w = 200, six columns give 28
        // pixels, too narrow, while three give (200 − 12) / 3 = 62, which is at least 58.
        for (int c : new int[]{6, 3, 2}) {
            if ((w - (c - 1) * TYPE_GAP) / c >= MIN_TYPE_W) { cols = c; break; }
        }
        int tw = (w - (cols - 1) * TYPE_GAP) / cols;
        int rows = (n + cols - 1) / cols;
        y += 2;
        for (int i = 0; i < n; i++) {
            int row = i / cols;
            int inRow = Math.min(cols, n - row * cols);
            // A short row shifts right by half the missing tiles; one tile in a 3-column row moves
            // one whole tile pitch, which centres it.
            int tx = x + (cols - inRow) * (tw + TYPE_GAP) / 2 + i % cols * (tw + TYPE_GAP);
            int ty = y + row * (TYPE_H + TYPE_GAP);
            typeTile(g, types.get(i), new Box(tx, ty, tw, TYPE_H));
            // Runs after drawing. Any new offset applies from the next frame.
            revealIf(types.get(i).type(), key, ty, TYPE_H);
        }
        // Adds the 2-pixel lead-in back and drops the trailing TYPE_GAP.
        return y + rows * (TYPE_H + TYPE_GAP) - TYPE_GAP + 2;
    }

    private void typeTile(GuiGraphics g, TacticsViewModel.TypeTile t, Box b) {
        int c = typeColor(t.color(), t.type());

        // The player's own type gets a pulsing edge.
        boolean clickable = !t.action().isEmpty() && !t.selected();
        boolean hover = clickable && hovered(b);
        int edge;
        // The player's own type pulses with an edge alpha between 170 and 255, and this takes
        // precedence over selected and hover styling.
        if (t.you()) edge = withAlpha(TypeColors.brighten(c, 0.5f), (int) (170 + 85 * wave()));
        else edge = t.selected() || hover ? argb(TypeColors.brighten(c, 0.4f)) : argb(TypeColors.darken(c, 0.4f));

        // A 2-pixel border, thicker than the 1-pixel edge on slot tiles.
        g.fill(b.x() - 2, b.y() - 2, b.right() + 2, b.bottom() + 2, edge);
        g.fill(b.x(), b.y(), b.right(), b.bottom(),
                withAlpha(TypeColors.darken(c, t.selected() ? 0.5f : 0.72f), 0xEB));
        // A 3-pixel colour strip along the top, plus a 2-pixel one along the bottom when selected.
        g.fill(b.x(), b.y(), b.right(), b.y() + 3, argb(c));
        if (t.selected()) g.fill(b.x(), b.bottom() - 2, b.right(), b.bottom(), argb(c));

        int cx = b.x() + b.w() / 2;
        // The name and signature are centred, each shrinking to fit the tile.
        fitCentered(g, bold(t.name()), cx, b.y() + 6, b.w() - 4, TypeColors.brighten(c, 0.25f));
        fitCentered(g, Component.literal(t.signature()), cx, b.y() + 17, b.w() - 4, DIM);
        hit(b, clickable ? () -> act(t.action()) : null, "");
    }

    private int typeDetail(GuiGraphics g, TacticsViewModel.TypeDetail d, int x, int y, int w) {
        if (d == null) return y;
        int c = typeColor(d.color(), d.type());
        int bright = TypeColors.brighten(c, 0.35f);

        Component name = bold(d.name());
        // The name is drawn at 1.5 times size through the pose stack when it fits. The pop sits in
        // finally so an exception cannot leave the matrix scaled.
        if (font.width(name) * 3 / 2 <= w) {
            g.pose().pushPose();
            try {
                g.pose().translate(x, y, 0);
                g.pose().scale(1.5f, 1.5f, 1f);
                g.drawString(font, name, 0, 0, argb(bright), true);
            } finally {
                g.pose().popPose();
            }
            // LINE + 5 allows for the text line made taller by the 1.5 scale.
            y += LINE + 5;
        } else {
            y = text(g, name, x, y, w, bright);
        }
        // An underline at most 40 pixels wide, in the type colour.
        g.fill(x, y, x + Math.min(w, 40), y + 1, argb(c));
        y += GAP + 1;

        if (!d.signature().isEmpty()) {
            // A gold star marks the signature line, with the text indented 10 pixels.
            g.drawString(font, "✦", x, y, argb(GOLD), true);
            y = text(g, bold(d.signature()), x + 10, y, w - 10, BRIGHT);
        }
        // holds is indented under the signature, with 3 pixels after it.
        y = text(g, d.holds(), x + 10, y, w - 10, DIM) + 3;
        y = text(g, Component.literal(d.playstyle()).withStyle(ChatFormatting.ITALIC), x, y, w, TEXT);
        y = text(g, d.differs(), x, y, w, DIM);

        if (!d.fuels().isEmpty()) {
            y = rule(g, x, y + 3, w, c);
            for (TacticsViewModel.FuelInfo f : d.fuels()) {
                Component fn = bold(f.name());
                g.drawString(font, fn, x, y, argb(f.learned() ? BRIGHT : DIM), true);
                int nx = x + font.width(fn) + GAP;
                // The role sits as a pill beside the fuel name when it fits; otherwise it wraps on
                // the next line.
                if (!f.role().isEmpty() && nx + pillWidth(f.role()) <= x + w) {
                    pill(g, f.role(), nx, y - 1, c);
                    y += LINE + 1;
                } else {
                    y += LINE;
                    if (!f.role().isEmpty()) y = text(g, f.role(), x + 6, y, w - 6, c);
                }
                // Unlearned fuels show their rule faint.
                y = text(g, f.rule(), x + 6, y, w - 6, f.learned() ? TEXT : FAINT) + 3;
            }
        }

        if (!d.stances().isEmpty()) {
            y = rule(g, x, y + 1, w, c);
            List<int[]> sizes = new ArrayList<>();
            // Stance chips are 11 pixels tall, flow-wrapped, and never wider than the pane.
            for (TacticsViewModel.NamedChip s : d.stances()) sizes.add(new int[]{Math.min(w, stanceWidth(s)), 11});
            List<Box> boxes = flow(sizes, x, y, w, false);
            for (int i = 0; i < boxes.size(); i++) {
                stanceChip(g, d.stances().get(i), boxes.get(i), c);
            }
            // Moves y below the chip rows plus 2 pixels.
            y += extentFrom(boxes, y) + 2;
        }

        if (!d.paths().isEmpty()) {
            y = rule(g, x, y + 1, w, c);
            for (TacticsViewModel.PathInfo p : d.paths()) {
                // The role sits beside the name as a pill when it fits, on its own line otherwise.
                Component pn = bold(p.name());
                g.drawString(font, pn, x, y, argb(bright), true);
                int nx = x + font.width(pn) + GAP;
                if (!p.role().isEmpty() && nx + pillWidth(p.role()) <= x + w) {
                    pill(g, p.role(), nx, y - 1, c);
                    y += LINE + 1;
                } else {
                    y += LINE;
                    if (!p.role().isEmpty()) y = text(g, p.role(), x + 6, y, w - 6, c);
                }

                // Known pieces read bright, missing ones dim.
                y = text(g, pathPieces(p), x + 6, y, w - 6, TEXT);
                // The path's line is set in italics and dim, with 4 pixels after it.
                y = text(g, Component.literal(p.line()).withStyle(ChatFormatting.ITALIC), x + 6, y, w - 6, DIM) + 4;
            }
        }
        return y;
    }

    /** The path's pieces joined by faint commas, learned ones bright and the rest dim; empty
     *  pieces are skipped. */
    private static Component pathPieces(TacticsViewModel.PathInfo p) {
        // The learned flags are indexed by position in this list: fuel, stance, each technique,
        // then creed.
        List<String> pieces = new ArrayList<>();
        pieces.add(p.fuel());
        pieces.add(p.stance());
        pieces.addAll(p.techniques());
        pieces.add(p.creed());

        MutableComponent out = Component.empty();
        boolean first = true;
        for (int i = 0; i < pieces.size(); i++) {
            String piece = pieces.get(i);
            // Blank pieces are skipped after the index is counted, so the flags stay aligned with
            // their positions.
            if (piece == null || piece.isEmpty()) continue;
            // A flag list shorter than the pieces leaves the extra pieces dim.
            boolean learned = i < p.learned().size() && Boolean.TRUE.equals(p.learned().get(i));
            // Commas go only between shown pieces.
            if (!first) out.append(Component.literal(", ").withColor(FAINT));
            out.append(Component.literal(piece).withColor(learned ? BRIGHT : DIM));
            first = false;
        }
        return out;
    }

    private int stanceWidth(TacticsViewModel.NamedChip s) {
        // 8 pixels covers the 5-pixel bullet and a 3-pixel gap.
        return 8 + font.width(s.name());
    }

    private void stanceChip(GuiGraphics g, TacticsViewModel.NamedChip s, Box b, int typeColor) {
        int c = s.style() != null && s.style().color() != 0 ? s.style().color() : typeColor;
        // A 5-pixel square bullet in the stance colour, or the type colour when its style sets
        // none.
        g.fill(b.x(), b.y() + 2, b.x() + 5, b.y() + 7, argb(c));
        Component name = Component.literal(s.name());
        if (font.width(name) > b.w() - 8) {
            // The bullet says where the name starts; centring must allow for it or every
            // overflowing chip drifts half a bullet right of everything beside it.
            fitCentered(g, name, b.x() + 8 + (b.w() - 8) / 2, b.y(), b.w() - 8,
                    s.learned() ? BRIGHT : DIM);
        } else {
            g.drawString(font, name, b.x() + 8, b.y(), argb(s.learned() ? BRIGHT : DIM), true);
        }
    }

    // ------------------------------------------------------------------
    //  Lessons: grouped rows
    // ------------------------------------------------------------------

    private void lessons(GuiGraphics g, Box r, int accent) {
        TacticsViewModel.LessonsBody body = page.lessons();
        if (body == null) return;
        int top = begin(g, "body", r);
        int x = r.x() + INSET;
        int w = contentWidth(r);
        int y = top + INSET;

        // The focused option id picks a lesson row to outline; empty means no row is outlined.
        String focus = page.focus() == null ? "" : page.focus().option();
        for (TacticsViewModel.LessonGroup group : body.groups()) {
            y = text(g, bold(group.title()), x, y, w, TypeColors.brighten(accent, 0.35f));
            // The group note is followed by an INSET before its rows.
            y = text(g, group.note(), x, y, w, DIM) + INSET;
            for (TacticsViewModel.LessonRow row : group.rows()) {
                y = lessonRow(g, row, x, y, w, accent, focus) + 2;
            }
            // Space between groups.
            y += GAP + 3;
        }
        end(g, "body", y - top, accent);
    }

    private int lessonRow(GuiGraphics g, TacticsViewModel.LessonRow row, int x, int y, int w, int accent, String focus) {
        // The number column is at least 16 pixels wide, or the number plus 6.
        int numW = Math.max(16, font.width(row.number()) + 6);
        TacticsViewModel.Button b = row.button();
        int[] bs = b == null ? null : buttonSize(b, Math.max(MIN_BUTTON_W, w * 2 / 5));
        int tx = x + numW + INSET + 6;
        // The text runs from x + numW + 9 to 4 pixels short of the row end, less the button. With
        // w = 300, numW = 16 and no button, tw = 271.
        int tw = w - numW - 13 - (bs == null ? 0 : bs[0] + 6);

        MutableComponent head = Component.literal(row.piece()).withStyle(ChatFormatting.BOLD);
        if (!row.kind().isEmpty()) {
            head.append(Component.literal("  " + row.kind()).withStyle(st -> st.withBold(false).withColor(DIM)));
        }
        List<FormattedCharSequence> heads = wrap(head, tw);
        List<FormattedCharSequence> states = wrap(row.stateText(), tw);
        List<FormattedCharSequence> needs = wrap(row.needs(), tw);
        // The row is tall enough for all its text lines or its button, whichever is taller.
        int h = Math.max((heads.size() + states.size() + needs.size()) * LINE + 6,
                bs == null ? 0 : bs[1] + 6);
        // At least 18 pixels, so the 12-pixel number chip at y + 3 fits.
        h = Math.max(h, 18);

        int sc = stateColor(row.state());
        // Rows in the next and active states get a tinted fill and a state-coloured stripe.
        boolean live = "next".equals(row.state()) || "active".equals(row.state());
        g.fill(x, y, x + w, y + h, live ? withAlpha(TypeColors.darken(accent, 0.6f), 0xC8) : 0x60120F18);
        if (live) g.fill(x, y, x + 2, y + h, argb(sc));
        if (!focus.isEmpty() && focus.equals(row.id())) {
            // The focused row gets a gold outline pulsing between alpha 120 and 255.
            outline(g, x, y, w, h, withAlpha(GOLD, (int) (120 + 135 * wave())));
        }
        revealIf(row.id(), "body", y, h);

        // The number chip is a darkened state-colour plate with the number centred on it.
        g.fill(x + 4, y + 3, x + 4 + numW, y + 15, withAlpha(TypeColors.darken(sc, 0.65f), 0xE6));
        g.drawCenteredString(font, row.number(), x + 4 + numW / 2, y + 5, argb(sc));

        boolean dim = "locked".equals(row.state()) || "waiting".equals(row.state());
        int ly = y + 4;
        for (FormattedCharSequence line : heads) { g.drawString(font, line, tx, ly, argb(dim ? DIM : BRIGHT), true); ly += LINE; }
        for (FormattedCharSequence line : states) { g.drawString(font, line, tx, ly, argb(sc), true); ly += LINE; }
        for (FormattedCharSequence line : needs) { g.drawString(font, line, tx, ly, argb(dim ? FAINT : DIM), true); ly += LINE; }

        if (bs != null) {
            // The button is right-aligned 4 pixels in and centred vertically.
            button(g, b, new Box(x + w - 4 - bs[0], y + (h - bs[1]) / 2, bs[0], bs[1]), accent, false);
        }
        return y + h;
    }

    // ------------------------------------------------------------------
    //  Confirm: a centred card with its text and buttons
    // ------------------------------------------------------------------

    private void confirm(GuiGraphics g, Box r, int accent) {
        TacticsViewModel.ConfirmBody c = page.confirm();
        if (c == null) return;

        // The card leaves 11 pixels for the region's inset and scrollbar and is capped at 280
        // pixels; its content is inset 10 pixels on each side.
        int cw = Math.min(r.w() - 11, 280);
        int iw = cw - 20;
        List<FormattedCharSequence> lines = wrap(c.text(), iw);

        List<TacticsViewModel.Button> buttons = new ArrayList<>();
        // Yes comes before no; either may be absent.
        if (c.yes() != null) buttons.add(c.yes());
        if (c.no() != null) buttons.add(c.no());
        // Buttons are centred within the card's inner width.
        List<Box> boxes = flow(sizes(buttons, iw), 0, 0, iw, true);
        int bh = extent(boxes);

        // Padding above the text, the text lines, and 10 pixels plus the buttons, then 10 below.
        // Two lines and one 16-pixel button give 14 + 20 + 26 + 10 = 70.
        int ch = PAD * 2 + lines.size() * LINE + (bh > 0 ? 10 + bh : 0) + 10;
        int top = begin(g, "body", r);
        int cx = r.x() + (r.w() - 5 - cw) / 2;
        // Centred vertically but at least INSET from the top; a card taller than the body scrolls.
        int cy = top + Math.max(INSET, (r.h() - ch) / 2);

        g.fill(cx, cy, cx + cw, cy + ch, withAlpha(TypeColors.darken(accent, 0.8f), 0xF0));
        outline(g, cx, cy, cw, ch, argb(accent));
        g.fill(cx, cy, cx + cw, cy + 2, argb(accent));

        int ly = cy + PAD * 2;
        for (FormattedCharSequence line : lines) {
            g.drawCenteredString(font, line, cx + cw / 2, ly, argb(BRIGHT));
            ly += LINE;
        }
        int by = ly + 10;
        for (int i = 0; i < buttons.size(); i++) {
            // Boxes laid out at the origin are shifted into the card's inner area.
            button(g, buttons.get(i), boxes.get(i).shift(cx + 10, by), accent, false);
        }
        // The content height reaches the card's bottom relative to the scrolled top.
        end(g, "body", cy - top + ch + INSET, accent);
    }

    // ------------------------------------------------------------------
    //  Drawing parts
    // ------------------------------------------------------------------

    private List<int[]> sizes(List<TacticsViewModel.Button> buttons, int maxW) {
        List<int[]> out = new ArrayList<>();
        for (TacticsViewModel.Button b : buttons) out.add(buttonSize(b, maxW));
        return out;
    }

    private int[] buttonSize(TacticsViewModel.Button b, int maxW) {
        // Width is the label plus 14, at least MIN_BUTTON_W and at most maxW, and maxW wins if it
        // is below the minimum. An 80-pixel label gives 94.
        int bw = Math.min(maxW, Math.max(MIN_BUTTON_W, font.width(b.label()) + 14));
        // A capped label wraps. The height is lines × LINE + 6, but never under BUTTON_H.
        int lines = Math.max(1, wrap(b.label(), bw - 2 * (INSET + 1)).size());
        return new int[]{bw, Math.max(BUTTON_H, lines * LINE + 2 * INSET)};
    }

    /**
     * One button renderer for the footer, the slot detail, the lesson rows and the confirm
     * card; a disabled button greys out and shows its reason as a tooltip.
     */
    private void button(GuiGraphics g, TacticsViewModel.Button b, Box box, int accent, boolean pulse) {
        boolean on = b.enabled();
        boolean hover = on && hovered(box);
        // Only enabled buttons can glow; pulse or the button's own highlight flag sets it.
        boolean glow = on && (pulse || b.highlight());

        // A highlighted or pulsing button gets a breathing gold halo.
        if (glow) {
            // The halo's alpha swings between 30 and 110.
            g.fill(box.x() - 3, box.y() - 3, box.right() + 3, box.bottom() + 3,
                    withAlpha(GOLD, (int) (30 + 80 * wave())));
        }
        // Edge order: disabled grey, then the gold pulse, then brightened accent on hover, then
        // plain accent.
        int edge = !on ? 0xFF332D3B
                : glow ? withAlpha(GOLD, (int) (150 + 105 * wave()))
                : hover ? argb(TypeColors.brighten(accent, 0.45f)) : argb(accent);
        int fill = !on ? 0xD0141019 : withAlpha(TypeColors.darken(accent, hover ? 0.45f : 0.7f), 0xEB);
        g.fill(box.x() - 1, box.y() - 1, box.right() + 1, box.bottom() + 1, edge);
        g.fill(box.x(), box.y(), box.right(), box.bottom(), fill);

        List<FormattedCharSequence> lines = wrap(b.label(), box.w() - 2 * (INSET + 1));
        // The wrapped label is centred vertically in the box.
        int ly = box.y() + (box.h() - lines.size() * LINE) / 2 + 1;
        for (FormattedCharSequence line : lines) {
            g.drawCenteredString(font, line, box.x() + box.w() / 2, ly, argb(on ? BRIGHT : FAINT));
            ly += LINE;
        }
        // A disabled button still takes the click through a null run, and it shows its reason on
        // hover.
        hit(box, on ? () -> act(b.action()) : null, on ? "" : b.why());
    }

    private int pillWidth(String text) {
        // 3 pixels of padding on each side of the text.
        return font.width(text) + 6;
    }

    private void pill(GuiGraphics g, String text, int x, int y, int color) {
        int w = pillWidth(text);
        // The pill is 10 pixels tall, with a 1-pixel top edge in the full colour.
        g.fill(x, y, x + w, y + 10, withAlpha(TypeColors.darken(color, 0.55f), 0xE6));
        g.fill(x, y, x + w, y + 1, argb(color));
        g.drawString(font, text, x + 3, y + 1, argb(TypeColors.brighten(color, 0.5f)), false);
    }

    private int badgeWidth(String text) {
        // An empty badge measures 0, so callers test bw > 0 to skip drawing it.
        return text.isEmpty() ? 0 : font.width(text) + 4;
    }

    private void badge(GuiGraphics g, String text, int x, int y) {
        g.fill(x, y, x + badgeWidth(text), y + 10, argb(GOLD));
        // INK already has alpha and is passed without argb.
        g.drawString(font, text, x + 2, y + 1, INK, false);
    }

    private int rule(GuiGraphics g, int x, int y, int w, int color) {
        g.fill(x, y + 2, x + w, y + 3, withAlpha(color, 0x55));
        return y + GAP + 3;
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // A 1-pixel border drawn inside the box, with the side strips skipping the corners the top
        // and bottom already cover.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    private List<FormattedCharSequence> wrap(String text, int w) {
        // Empty text yields no lines, so empty fields take no height anywhere.
        return text.isEmpty() ? List.of() : wrap(Component.literal(text), w);
    }

    private List<FormattedCharSequence> wrap(Component text, int w) {
        if (text.getString().isEmpty()) return List.of();
        // The width is floored at 8 so a squeezed column never asks the font to split at zero or a
        // negative width.
        return font.split(text, Math.max(8, w));
    }

    private int text(GuiGraphics g, String text, int x, int y, int w, int color) {
        // Empty text returns y unchanged.
        return text.isEmpty() ? y : text(g, Component.literal(text), x, y, w, color);
    }

    private int text(GuiGraphics g, Component text, int x, int y, int w, int color) {
        // Returns the y after the last line drawn.
        for (FormattedCharSequence line : wrap(text, w)) {
            g.drawString(font, line, x, y, argb(color), true);
            y += LINE;
        }
        return y;
    }

    /** Centres on {@code cx} and shrinks (down to half size) rather than crops. */
    private void fitCentered(GuiGraphics g, Component text, int cx, int y, int maxW, int color) {
        int tw = font.width(text);
        if (tw <= maxW) {
            g.drawString(font, text, cx - tw / 2, y, argb(color), true);
            return;
        }
        // The scale never drops below half. A 300-pixel label in 80 pixels is drawn at 0.5 and
        // still overflows; 120 in 80 gives about 0.667.
        float s = Math.max(0.5f, maxW / (float) tw);
        g.pose().pushPose();
        try {
            // Shifting down by 4.5 × (1 − s) keeps the shrunken line centred on where a full-size
            // 9-pixel line would sit.
            g.pose().translate(cx, y + 4.5f * (1 - s), 0);
            g.pose().scale(s, s, 1f);
            // In scaled space, the text is centred on the translated origin.
            g.drawString(font, text, -tw / 2, 0, argb(color), true);
        } finally {
            g.pose().popPose();
        }
    }

    private static Component bold(String text) {
        return Component.literal(text).withStyle(ChatFormatting.BOLD);
    }

    // ------------------------------------------------------------------
    //  Geometry, scrolling, reveal
    // ------------------------------------------------------------------

    /** Flow-lay sized cells left to right, wrapping rows at {@code maxW}. */
    private static List<Box> flow(List<int[]> sizes, int x, int y, int maxW, boolean center) {
        List<Box> out = new ArrayList<>();
        int cy = y;
        for (int i = 0; i < sizes.size();) {
            int j = i, rowW = 0, rowH = 0;
            for (; j < sizes.size(); j++) {
                // Cells are spaced GAP + 2 pixels apart.
                int add = sizes.get(j)[0] + (j > i ? GAP + 2 : 0);
                // The first cell in a row is always placed even if it is wider than maxW, so the
                // loop always advances.
                if (j > i && rowW + add > maxW) break;
                rowW += add;
                rowH = Math.max(rowH, sizes.get(j)[1]);
            }
            // Centred rows split their leftover width evenly; other rows start at x.
            int cx = center ? x + (maxW - rowW) / 2 : x;
            for (int k = i; k < j; k++) {
                int[] s = sizes.get(k);
                out.add(new Box(cx, cy, s[0], s[1]));
                cx += s[0] + GAP + 2;
            }
            // The next row starts below the tallest cell.
            cy += rowH + GAP + 2;
            i = j;
        }
        return out;
    }

    private static int extent(List<Box> boxes) {
        return extentFrom(boxes, 0);
    }

    private static int extentFrom(List<Box> boxes, int y) {
        int bottom = y;
        for (Box b : boxes) bottom = Math.max(bottom, b.bottom());
        // The height from y to the lowest bottom; 0 for an empty list.
        return bottom - y;
    }

    /** Inner width of a scrolling region, leaving room for the inset and the scrollbar. */
    private static int contentWidth(Box r) {
        // The 11 pixels cover the 3-pixel inset on the left and a right margin that holds the
        // 2-pixel scrollbar drawn at the region's right edge.
        return r.w() - 11;
    }

    private int begin(GuiGraphics g, String key, Box r) {
        // A region is created on first use with offset 0.
        Scroll s = scrolls.computeIfAbsent(key, k -> new Scroll());
        s.x = r.x();
        s.y = r.y();
        s.w = r.w();
        s.h = r.h();
        s.frame = frame;
        // The offset is clamped against the content measured last frame, so shrinking content
        // pulls it back. A new region has content 0 and stays at offset 0.
        s.offset = Mth.clamp(s.offset, 0, Math.max(0, s.content - s.h));
        g.enableScissor(r.x(), r.y(), r.right(), r.bottom());
        // Each begin adds one to the count that render drains if drawing throws before end.
        scissors++;
        clip(r.x(), r.y(), r.right(), r.bottom());
        // Callers add INSET to this top and draw downward from it.
        return r.y() - (int) s.offset;
    }

    private void end(GuiGraphics g, String key, int content, int accent) {
        Scroll s = scrolls.get(key);
        // The clip returns to the whole screen, not to an enclosing region; every page here opens
        // its regions one after another.
        g.disableScissor();
        scissors--;
        clip(0, 0, width, height);
        // Nothing more happens for a key that begin never opened.
        if (s == null) return;
        s.content = content;
        // No scrollbar is drawn when the content fits or the region has no height.
        if (s.content <= s.h || s.h <= 0) return;

        int tx = s.x + s.w - 2;
        g.fill(tx, s.y, tx + 2, s.y + s.h, 0x33FFFFFF);
        // The thumb is proportional with a 12-pixel minimum; h = 100 with content 400 gives 25.
        int thumb = Math.max(12, s.h * s.h / s.content);
        // The thumb's position follows the offset's fraction of the scrollable range.
        int ty = s.y + (int) ((s.h - thumb) * Mth.clamp(s.offset / (s.content - s.h), 0, 1));
        g.fill(tx, ty, tx + 2, ty + thumb, withAlpha(TypeColors.brighten(accent, 0.3f), 0xCC));
    }

    private void resetScroll(String key) {
        Scroll s = scrolls.get(key);
        // A region not yet opened needs nothing, because begin creates it at 0.
        if (s != null) s.offset = 0;
    }

    /** Scrolls the region so the item with {@code id} is on screen, if that is what this
     *  frame carried. Safe to call for every item every frame. */
    private void revealIf(String id, String key, int drawY, int h) {
        // reveal is cleared at the end of each frame, so only draws in the frame that carried it
        // scroll anything.
        if (reveal.isEmpty() || !reveal.equals(id)) return;
        Scroll s = scrolls.get(key);
        if (s == null) return;
        // Converts the screen y back to content coordinates, since drawY = s.y − offset +
        // contentY.
        int contentY = drawY - s.y + (int) s.offset;
        // Above the view, it scrolls up to the item less GAP. Below, it scrolls until the item's
        // bottom plus GAP is visible: with h = 100 and offset 0, an item at 150 that is 20 tall
        // moves the offset to 74. The next begin clamps the result.
        if (contentY < s.offset) s.offset = Math.max(0, contentY - GAP);
        else if (contentY + h > s.offset + s.h) s.offset = contentY + h - s.h + GAP;
    }

    private void clip(int x1, int y1, int x2, int y2) {
        // Set by begin and end; hovered and hit read it.
        clipX1 = x1; clipY1 = y1; clipX2 = x2; clipY2 = y2;
    }

    private boolean hovered(Box b) {
        // Half-open on both axes, and limited to the current clip.
        return mouseX >= Math.max(b.x(), clipX1) && mouseX < Math.min(b.right(), clipX2)
                && mouseY >= Math.max(b.y(), clipY1) && mouseY < Math.min(b.bottom(), clipY2);
    }

    private void hit(Box b, Runnable run, String tip) {
        int x1 = Math.max(b.x(), clipX1);
        int y1 = Math.max(b.y(), clipY1);
        int x2 = Math.min(b.right(), clipX2);
        int y2 = Math.min(b.bottom(), clipY2);
        // A box wholly outside the clip adds no area.
        if (x2 <= x1 || y2 <= y1) return;
        hits.add(new Hit(x1, y1, x2, y2, run));

        if (!tip.isEmpty() && mouseX >= x1 && mouseX < x2 && mouseY >= y1 && mouseY < y2) {
            // A later hovered item's tooltip replaces an earlier one's.
            tooltip = font.split(Component.literal(tip), TOOLTIP_W);
        }
    }

    // ------------------------------------------------------------------
    //  Input
    // ------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Topmost area first; a left click on any hit area is consumed, even one without an action.
        if (button == 0) {
            // Backwards, so the last-drawn area wins where areas overlap.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (mouseX >= h.x1() && mouseX < h.x2() && mouseY >= h.y1() && mouseY < h.y2()) {
                    if (h.run() != null) h.run().run();
                    return true;
                }
            }
        }
        // Other buttons, and clicks outside every area, go to the base screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (Scroll s : scrolls.values()) {
            // Only regions drawn in the latest frame respond. Regions left in the map from an
            // earlier layout, such as "grid" after the window narrows, are ignored. The first
            // region containing the pointer takes the scroll.
            if (s.frame == frame && mouseX >= s.x && mouseX < s.x + s.w
                    && mouseY >= s.y && mouseY < s.y + s.h) {
                // A positive scrollY lowers the offset, scrolling the content up into view; the
                // offset is clamped to the last measured content.
                s.offset = Mth.clamp(s.offset - scrollY * SCROLL_STEP, 0, Math.max(0, s.content - s.h));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void act(String action) {
        // An empty action does nothing, not even a sound.
        if (action.isEmpty()) return;
        click();
        // "close" is handled locally; onClose reports it to the server through tellClosed.
        if ("close".equals(action)) {
            onClose();
            return;
        }
        // Any other action string is sent to the server as it is.
        TacticsClientListener.send(action);
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    @Override
    public void onClose() {
        // Both onClose and removed call tellClosed, so "close" is reported however the screen goes
        // away, and the leaving flag keeps it to one message.
        tellClosed();
        super.onClose();
    }

    @Override
    public void removed() {
        // This also covers the screen being replaced by another screen.
        tellClosed();
        super.removed();
    }

    /** Tells the server once that the screen went away, unless the server closed it itself. */
    private void tellClosed() {
        if (leaving) return;
        leaving = true;
        TacticsClientListener.send("close");
    }

    // ------------------------------------------------------------------
    //  Small shared visuals
    // ------------------------------------------------------------------

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the wizard is open.
        return false;
    }

    /** Slow breathing 0..1 for live-state pulses, phase-locked to the open. */
    private float wave() {
        // Period is 2π × 180 ≈ 1131 ms; the value swings between 0 and 1.
        return 0.5f + 0.5f * Mth.sin((System.currentTimeMillis() - openedAt) / 180f);
    }

    private static int stateColor(String state) {
        // Unknown and locked states fall through to FAINT.
        return switch (state) {
            case "equipped" -> GREEN;
            case "set", "learned" -> TEXT;
            case "next" -> GOLD;
            case "active" -> AQUA;
            case "learnable" -> LILAC;
            case "done" -> MOSS;
            case "waiting" -> DIM;
            default -> FAINT;
        };
    }

    private static String glyph(String state) {
        // Unknown and locked states fall through to a small square.
        return switch (state) {
            case "equipped" -> "◆";
            case "learned" -> "◇";
            case "learnable" -> "✦";
            case "next", "active" -> "➤";
            case "done" -> "✔";
            case "waiting" -> "◇";
            default -> "▪";
        };
    }

    private static int typeColor(int color, String type) {
        // A non-zero colour wins. With no colour and no type, TEXT is used.
        if (color != 0) return color;
        return type.isEmpty() ? TEXT : TypeColors.rgb(type);
    }

    private static int color(int color, int fallback) {
        // Zero is treated as unset.
        return color == 0 ? fallback : color;
    }

    /** Opaque ARGB from a 24-bit palette value. */
    private static int argb(int rgb) {
        // Discards any alpha in rgb and forces it opaque.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** A 24-bit palette value at an alpha clamped to 4..255. */
    private static int withAlpha(int rgb, int alpha) {
        // The alpha is clamped to 4..255, so 0 becomes 4 and 300 becomes 255.
        return TypeColors.withAlpha(rgb, Mth.clamp(alpha, 4, 255));
    }
}
