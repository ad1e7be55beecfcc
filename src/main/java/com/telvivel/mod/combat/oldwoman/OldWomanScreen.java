package com.telvivel.mod.combat.oldwoman;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.telvivel.mod.combat.ui.AnimatedTreeBackground;
import com.telvivel.mod.network.C2S_TrialActionPacket;
import com.telvivel.mod.network.TelviVelNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.MenuTooltipPositioner;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Old Woman's ledger, opened from the server's board packet.
 *
 * <p>Drawn as an open book: the left page holds her portrait and her words, the
 * right page her story errands and standing errands. The essence-for-catalyst
 * exchange is a plate hanging beneath the book.</p>
 */
public final class OldWomanScreen extends Screen {

    // Looked up in the item registry; if a key does not resolve, the icon is an
    // empty stack instead of a crash.
    private static final ResourceLocation ESSENCE = ResourceLocation.fromNamespaceAndPath("souls_custom_everythin", "phanom_essense");
    private static final ResourceLocation CATALYST = ResourceLocation.fromNamespaceAndPath("souls_custom_everythin", "phantom_catalyst");

    /** Tint of the animated background behind the book. */
    private static final int VEIL = 0x3FBFD4;

    // The book: boards, leather, stitching, page edges and the crease at the spine.
    private static final int COVER_OUT = 0xFF0D090F;    // outer boards
    private static final int COVER = 0xFF2B2030;        // the leather
    private static final int COVER_HI = 0xFF45364D;     // lifted top-left edge
    private static final int STITCH = 0xFF5E4C68;       // stitching along top and bottom
    private static final int PAGE = 0xFF17121B;         // page sheets
    private static final int PAGE_EDGE = 0xFF2A2230;    // bound edge of each sheet
    private static final int RULE = 0xFF1D1722;         // ruled page
    private static final int GUTTER_DARK = 0xFF07060A;  // the shadowed valley
    private static final int CREASE = 0xFF2A2030;

    // The clasps and chains: silver with its own highlight and shadow.
    private static final int SILVER_LO = 0xFF5D656A;
    private static final int SILVER = 0xFF8E979C;
    private static final int SILVER_HI = 0xFFC9D0D4;

    private static final int FRAME = 0xFF6E6074;
    private static final int PHANTOM = 0x5CE9FF;
    private static final int PHANTOM_DEEP = 0x1F9DB5;
    private static final int PHANTOM_PALE = 0xBFF6FF;
    private static final int LILAC = 0xC4B4DE;          // her name and headings

    private static final int INK = 0xD9D0E3;
    private static final int MOSS = 0x8BA36A;           // the check of a kept errand
    private static final int QUIET = 0x8E8698;          // the title of a kept errand
    private static final int SEALED = 0x5A5262;
    private static final int DIVIDER = 0x6E5C78;
    private static final int STATUS = 0x7FB4C0;         // status line of an errand without a count
    private static final int DIM_LABEL = 0x6F7C82;
    private static final int DIM_NUMBER = 0x5D6A70;

    // Sizes.
    private static final int BOOK_W = 400;
    private static final int BOOK_H = 236;
    private static final int COVER_T = 5;               // leather border
    private static final int GUTTER = 14;               // the bound spine between the pages
    private static final int PAD = 10;                  // breathing room inside a page
    private static final int PLATE_W = 224;
    private static final int PLATE_H = 30;
    private static final int PLATE_GAP = 8;
    private static final int SHORT_SCREEN = 290;

    private static final int ROW_DONE = 12;             // height of a one-line ledger row
    private static final int LINE = 10;                 // line pitch in every column
    private static final int MAX_WORD_LINES = 7;

    // The portrait's arch: how far each of the top rows is stepped in.
    private static final int[] ARCH_INSET = {6, 4, 3, 2, 1, 1};

    private static final float PORTRAIT_CENTER = 1.4375F;
    private static final float TOWNSFOLK_HEIGHT = 1.9F;

    /** Depth for the overlays drawn above the portrait model and item icons. */
    private static final float PORTRAIT_OVERLAY_Z = 200.0F;

    /** Opening animation: how long the book takes to rise and how far it rises. */
    private static final long REVEAL_MS = 350L;
    private static final int REVEAL_LIFT = 12;
    private static final float TYPE_PER_SECOND = 45.0F;
    private static final long HOLD_MS = 2500L;
    private static final long HOLD_PER_CHAR_MS = 40L;
    /** How long the plate stays locked after an exchange is sent. */
    private static final long BUSY_MS = 1500L;
    /** The lock left over once the server's answer arrives. */
    private static final long SETTLE_MS = 500L;

    /** Pixels scrolled per wheel notch. */
    private static final int SCROLL_STEP = 22;

    private static final String NAME = "The Old Woman";
    private static final String MOON = "\u263D";

    /** One entry of her board, as sent by the server. */
    private record Row(String id, String state, String title, String how, int have, int need, int reward, String status) {}

    private final long openedAt = System.currentTimeMillis();

    private final ItemStack essence;
    private final ItemStack catalyst;

    /** Motes drifting over the lit plate, laid out from a fixed seed. */
    private final int[] moteX = new int[9];
    private final float[] moteY = new float[9];
    private final float[] moteSpeed = new float[9];
    private final float[] motePhase = new float[9];

    private AnimatedTreeBackground background;

    // Her state, rewritten in place each round-trip.
    private int npc = -1;
    private List<String> lines = List.of();
    private boolean season = true;
    private int catalysts;
    private int need = 100;
    private List<Row> story = List.of();
    private List<Row> errands = List.of();

    // Metrics.
    private int bookW = BOOK_W;
    private int bookH = BOOK_H;
    private int pageW;
    private int bookX;
    private int bookY;
    private int archW;
    private int archH;
    /** Integer scale for the portrait model, derived from the arch width. */
    private int portraitScale;

    /** Her words wrapped to the page: one row list per paragraph. */
    private final List<List<String>> wrapped = new ArrayList<>();
    private int paragraph;
    /** When the current paragraph started typing. */
    private long typeStart;
    private long skippedAt = -1L;
    /** Exchange clicks are ignored until this time. */
    private long busyUntil = -1L;
    /** Ledger scroll — the book's right page, wheel-driven. */
    private double scroll;
    /** Measured while drawing the right page, read by the wheel handler. */
    private int listHeight;
    private int contentHeight;
    private int lift;
    private float fade = 1F;

    private OldWomanScreen(JsonObject root) {
        super(Component.literal(NAME));
        this.essence = stack(ESSENCE);
        this.catalyst = stack(CATALYST);
        // Fixed seed, so the motes fall in the same pattern every time the ledger opens; their x
        // stays within 40..183 of the plate's 224 width.
        Random drift = new Random(9L);
        for (int i = 0; i < moteX.length; i++) {
            moteX[i] = 40 + drift.nextInt(144);
            moteY[i] = drift.nextFloat();
            moteSpeed[i] = 3F + drift.nextFloat() * 4F;
            motePhase[i] = drift.nextFloat() * 6.28F;
        }
        read(root);
        typeStart = openedAt;
    }

    /** Promote a board packet into a live ledger, or refresh the one already open. */
    public static boolean handle(String json) {
        JsonObject root;
        try {
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ex) {
            return false;
        }
        // Only packets tagged for this screen are taken; false lets the caller try some other
        // handler.
        if (!root.has("screen") || !"old_woman".equals(root.get("screen").getAsString())) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // An open ledger is refreshed in place, which keeps its scroll, animation clock and any
        // pending exchange lock.
        if (mc.screen instanceof OldWomanScreen open) {
            open.accept(root);
        } else {
            mc.setScreen(new OldWomanScreen(root));
        }
        return true;
    }

    private static ItemStack stack(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** A fresh board arrived. If it answers a pending exchange, the lock is cut
     *  down to the settle time; an answer or changed lines restart her words. */
    private void accept(JsonObject root) {
        List<String> before = lines;
        read(root);
        long now = System.currentTimeMillis();
        // Any board arriving while the plate is locked is taken as the server's answer to the
        // pending exchange.
        boolean answered = busy(now);
        if (answered) {
            busyUntil = now + SETTLE_MS;
        }
        // A refresh that neither answers an exchange nor changes her lines keeps the current
        // paragraph and typing progress, so a routine board update does not restart her words.
        if (answered || !lines.equals(before)) {
            paragraph = 0;
            typeStart = now;
            skippedAt = -1L;
        }
        // Her lines may have changed, so rewrap them. This also clamps the paragraph index to the
        // new paragraph count.
        wrapWords();
    }

    private void read(JsonObject root) {
        // Fields are assigned in order, so an exception partway through leaves the earlier fields
        // updated and the later ones from the previous board.
        try {
            npc = root.has("npc") ? root.get("npc").getAsInt() : -1;
            List<String> said = new ArrayList<>();
            if (root.has("lines")) {
                for (JsonElement line : root.getAsJsonArray("lines")) {
                    said.add(line.getAsString());
                }
            }
            lines = said;
            season = !root.has("season") || root.get("season").getAsBoolean();
            catalysts = root.has("catalysts") ? root.get("catalysts").getAsInt() : 0;
            need = root.has("need") ? root.get("need").getAsInt() : 100;
            story = rows(root.getAsJsonArray("story"));
            errands = rows(root.getAsJsonArray("errands"));
        } catch (RuntimeException ignored) {
            // A malformed field keeps whatever was read before it.
        }
    }

    private static List<Row> rows(JsonArray array) {
        List<Row> out = new ArrayList<>();
        if (array == null) {
            return out;
        }
        for (JsonElement element : array) {
            JsonObject o = element.getAsJsonObject();
            out.add(new Row(
                text(o, "id"), text(o, "state"), text(o, "title"), text(o, "how"),
                number(o, "have"), number(o, "need"), number(o, "reward"), text(o, "status")));
        }
        return out;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static int number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    @Override
    protected void init() {
        this.background = new AnimatedTreeBackground(VEIL);
        // A narrow window shrinks the book to an even width.
        this.bookW = width < BOOK_W + 16 ? (width - 16) & ~1 : BOOK_W;
        // A short window shrinks the book's height, down to a floor.
        this.bookH = height < SHORT_SCREEN ? Math.max(190, height - 54) : BOOK_H;
        // Example: at the full 400 width, (400 - 10 - 14) / 2 = 188 per page.
        this.pageW = (bookW - PAD - GUTTER) / 2;
        this.bookX = (width - bookW) / 2;
        this.bookY = (height - (bookH + PLATE_GAP + PLATE_H)) / 2;
        // A compact book gets a smaller portrait arch.
        this.archW = bookH < 220 ? 56 : 72;
        this.archH = bookH < 220 ? 60 : 76;
        // Scales the model in proportion to the inner arch width: a 72 arch gives round(56 * 68 /
        // 68) = 56, and a 56 arch gives round(56 * 52 / 68) = 43.
        this.portraitScale = Math.round(56F * (archW - 4) / 68F);
        wrapWords();
    }

    @Override
    public void added() {
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 0.9F));
    }

    private int wordWidth() {
        return pageW - PAD * 2 - 8;
    }

    /** Re-wrap her words for the current page width, capped at MAX_WORD_LINES
     *  rows per paragraph. */
    private void wrapWords() {
        wrapped.clear();
        // Can run from the constructor before init has set the font; init calls this again once it
        // has.
        if (font == null) {
            return;
        }
        for (String line : lines) {
            List<String> rows = new ArrayList<>();
            for (FormattedText part :
                    font.getSplitter().splitLines(line, wordWidth(), Style.EMPTY.withItalic(true))) {
                // Lines past the cap are dropped, not carried into another paragraph.
                if (rows.size() < MAX_WORD_LINES) {
                    rows.add(part.getString());
                }
            }
            wrapped.add(rows);
        }
        // Keeps the index valid when the new board has fewer paragraphs. For an empty list it
        // becomes 0, and drawWords returns before reading it.
        paragraph = Math.min(paragraph, Math.max(0, wrapped.size() - 1));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        background.render(g, width, height, partialTick);
        long now = System.currentTimeMillis();

        // Enter: the book rises into place and fades in.
        float where = ease(Mth.clamp((now - openedAt) / (float) REVEAL_MS, 0F, 1F));
        this.lift = Math.round((1F - where) * REVEAL_LIFT);
        this.fade = where;

        int carried = carried();
        boolean lit = carried >= need && !essence.isEmpty() && !catalyst.isEmpty();

        // The fade rides on the shader colour, so flush what was queued before it.
        g.flush();
        RenderSystem.setShaderColor(1F, 1F, 1F, fade);

        try {
            int x0 = bookX;
            int y0 = bookY + lift;
            drawCover(g, x0, y0);
            int lx = x0 + PAD / 2;
            int rx = x0 + bookW - PAD / 2 - pageW;
            int py = y0 + PAD / 2;
            int ph = bookH - PAD;
            drawPages(g, x0, lx, rx, py, ph);
            drawLeftPage(g, lx, py, ph, mouseX, mouseY, now);
            drawRightPage(g, rx, py, ph, carried);
            drawClasps(g, x0, y0);

            int px = (width - PLATE_W) / 2;
            int plateY = y0 + bookH + PLATE_GAP;
            boolean hover = inside(mouseX, mouseY, px, plateY, PLATE_W, PLATE_H);
            // The plate shows its hover look only when a trade could actually be sent right now.
            drawPlate(g, px, plateY, lit, hover && lit && !busy(now), carried, now);
            // No tooltip while the book is still fading in.
            if (hover && fade >= 1F) {
                tooltip(px, plateY, lit, carried);
            }

            g.flush();
        } finally {
            // Leave the shader colour opaque white for whatever draws next.
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }
    }

    // --- the book -------------------------------------------------------

    private void drawCover(GuiGraphics g, int x0, int y0) {
        // Boards, the leather field, a lifted top-left edge, and stitching along
        // the top and bottom.
        g.fill(x0, y0, x0 + bookW, y0 + bookH, COVER_OUT);
        g.fill(x0 + 1, y0 + 1, x0 + bookW - 1, y0 + bookH - 1, COVER);
        g.fill(x0 + 2, y0 + 2, x0 + bookW - 2, y0 + 3, COVER_HI);
        g.fill(x0 + 2, y0 + 2, x0 + 3, y0 + bookH - 2, COVER_HI);
        for (int x = x0 + 8; x < x0 + bookW - 8; x += 3) {
            g.fill(x, y0 + 2, x + 1, y0 + 3, STITCH);
            g.fill(x, y0 + bookH - 3, x + 1, y0 + bookH - 2, STITCH);
        }
    }

    private void drawPages(GuiGraphics g, int x0, int lx, int rx, int py, int ph) {
        // The sheets, their ruling, their bound edges, and the shadow towards the spine.
        for (int px : new int[] {lx, rx}) {
            g.fill(px, py, px + pageW, py + ph, PAGE);
            for (int ry = py + 18; ry < py + ph - 8; ry += 11) {
                g.fill(px + 6, ry, px + pageW - 6, ry + 1, RULE);
            }
        }
        g.fill(lx, py, lx + 1, py + ph, PAGE_EDGE);
        g.fill(rx + pageW - 1, py, rx + pageW, py + ph, PAGE_EDGE);
        g.fill(lx, py + ph - 1, lx + pageW, py + ph, PAGE_EDGE);
        g.fill(rx, py + ph - 1, rx + pageW, py + ph, PAGE_EDGE);

        // Black strips darkening towards the gutter on both pages.
        int shades = 22;
        for (int i = 0; i < shades; i++) {
            // Alpha rises from 154/22 = 7 at the outer strip to 154 at the strip next to the
            // gutter.
            int alpha = (154 * (i + 1) / shades) << 24;
            g.fill(lx + pageW - shades + i, py, lx + pageW - shades + 1 + i, py + ph, alpha);
            g.fill(rx + shades - 1 - i, py, rx + shades - i, py + ph, alpha);
        }
        g.fill(lx + pageW, py, rx, py + ph, GUTTER_DARK);
        int spine = x0 + bookW / 2;
        g.fill(spine, py, spine + 1, py + ph, CREASE);
    }

    private void drawClasps(GuiGraphics g, int x0, int y0) {
        // A silver clasp on each corner, mirrored inward.
        int x1 = x0 + bookW;
        int y1 = y0 + bookH;
        clasp(g, x0, y0, 1, 1);
        clasp(g, x1, y0, -1, 1);
        clasp(g, x0, y1, 1, -1);
        clasp(g, x1, y1, -1, -1);
    }

    private static void clasp(GuiGraphics g, int x, int y, int fx, int fy) {
        clasp(g, x, y, fx, fy, 0, 0, 7, 1, SILVER_HI);
        clasp(g, x, y, fx, fy, 0, 1, 1, 6, SILVER_HI);
        clasp(g, x, y, fx, fy, 1, 1, 6, 1, SILVER);
        clasp(g, x, y, fx, fy, 1, 2, 1, 5, SILVER);
        clasp(g, x, y, fx, fy, 3, 3, 1, 1, SILVER);
    }

    private static void clasp(GuiGraphics g, int x, int y, int fx, int fy,
                              int i, int j, int w, int h, int color) {
        // A negative flip mirrors the piece about the corner, so each clasp grows inward from its
        // own corner.
        int ax = fx > 0 ? x + i : x - i - w;
        int ay = fy > 0 ? y + j : y - j - h;
        g.fill(ax, ay, ax + w, ay + h, color);
    }

    // --- the left page: who she is --------------------------------------

    private void drawLeftPage(GuiGraphics g, int lx, int py, int ph, int mouseX, int mouseY, long now) {
        int cx = lx + pageW / 2;
        int top = py + PAD - 1;

        drawPortrait(g, cx, top, mouseX, mouseY);
        int y = top + archH + PAD - 4;

        g.drawCenteredString(font, Component.literal(NAME)
            .withStyle(s -> s.withBold(true).withColor(LILAC)), cx, y, 0xFFFFFFFF);
        y += LINE + 1;

        g.drawCenteredString(font, Component.literal(season
            ? "The veil is thin tonight" : "The veil is quiet")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), cx, y, 0xFFFFFFFF);
        y += LINE + 3;

        divider(g, cx, y);
        drawWords(g, cx, y + 6, py + ph - 16, now);

        // Page number.
        plainCentered(g, Component.literal("\u00B7 xiii \u00B7").withStyle(ChatFormatting.DARK_GRAY), cx, py + ph - 12);
    }

    /** Her portrait in a stepped arch, following the mouse; a moon sigil
     *  stands in when she is not loaded nearby. */
    private void drawPortrait(GuiGraphics g, int cx, int top, int mouseX, int mouseY) {
        int x = cx - archW / 2;

        // The frame: a dark outline, then the frame colour.
        for (int r = 0; r < ARCH_INSET.length; r++) {
            int ins = ARCH_INSET[r];
            g.fill(x + ins - 1, r == 0 ? top - 1 : top + r, x + archW - ins + 1, top + r + 1, COVER_OUT);
        }
        g.fill(x - 1, top + ARCH_INSET.length, x + archW + 1, top + archH + 1, COVER_OUT);
        for (int r = 0; r < ARCH_INSET.length; r++) {
            int ins = ARCH_INSET[r];
            g.fill(x + ins, top + r, x + archW - ins, top + r + 1, FRAME);
        }
        g.fill(x, top + ARCH_INSET.length, x + archW, top + archH, FRAME);

        int ix = x + 2;
        int iw = archW - 4;
        int itop = top + 2;
        int ih = archH - 4;

        // Night gradient, then her, or the sigil if she is not here.
        g.fillGradient(ix, itop, ix + iw, itop + ih, 0xFF141019, 0xFF1E1824);
        LivingEntity her = her();
        if (her != null) {
            EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            // The crosshair target is cleared during the portrait render and restored afterwards,
            // together with her nameplate visibility. The finally block restores both even if
            // rendering throws.
            Entity picked = dispatcher.crosshairPickEntity;
            boolean nameShown = her.isCustomNameVisible();
            // Hide her nameplate for the portrait, then put everything back.
            her.setCustomNameVisible(false);
            dispatcher.crosshairPickEntity = null;
            try {
                InventoryScreen.renderEntityInInventoryFollowsMouse(
                    g, ix, itop, ix + iw, itop + ih, portraitScale,
                    0.4875F, mouseX, mouseY, her);
            } finally {
                her.setCustomNameVisible(nameShown);
                dispatcher.crosshairPickEntity = picked;
            }
            // Re-apply the fade after the entity render.
            RenderSystem.setShaderColor(1F, 1F, 1F, fade);
        } else {
            int w = font.width(MOON);
            g.drawString(font, MOON, cx - w / 2, itop + ih / 2 - 4, color(PHANTOM, 153), false);
        }

        // Repaint the arch's stepped corners above the model, so it is clipped
        // to the arch shape.
        g.pose().pushPose();
        // Raised above the model's depth so these corners cover any part of the model that pokes
        // out of the arch.
        g.pose().translate(0F, 0F, PORTRAIT_OVERLAY_Z);
        for (int r = 0; r < ARCH_INSET.length; r++) {
            int ins = ARCH_INSET[r];
            // Uses the inset two rows further down to find where the outer outline sits in this
            // row. Past the last row it is 0, the arch's straight side.
            int outer = r + 2 < ARCH_INSET.length ? ARCH_INSET[r + 2] : 0;
            int y = itop + r;
            span(g, ix, Math.min(ix + ins, x + outer - 1), y, PAGE);
            span(g, Math.max(ix, x + outer - 1), Math.min(ix + ins, x + outer), y, COVER_OUT);
            span(g, Math.max(ix, x + outer), ix + ins, y, FRAME);
            int right = x + archW - outer;
            span(g, ix + iw - ins, Math.min(ix + iw, right), y, FRAME);
            span(g, Math.max(ix + iw - ins, right), Math.min(ix + iw, right + 1), y, COVER_OUT);
            span(g, Math.max(ix + iw - ins, right + 1), ix + iw, y, PAGE);
        }

        // A rim that brightens with the catalysts she holds.
        int rim = color(PHANTOM, 50 + 15 * Math.min(catalysts, 10));
        for (int r = 0; r < ARCH_INSET.length; r++) {
            int ins = ARCH_INSET[r];
            int next = r + 1 < ARCH_INSET.length ? ARCH_INSET[r + 1] : 0;
            g.fill(ix + ins, itop + r, ix + ins + 1, itop + r + 1, rim);
            g.fill(ix + iw - ins - 1, itop + r, ix + iw - ins, itop + r + 1, rim);
            // Tops of the steps, closing the notches.
            g.fill(ix + next, itop + r, ix + ins + 1, itop + r + 1, rim);
            g.fill(ix + iw - ins - 1, itop + r, ix + iw - next, itop + r + 1, rim);
        }
        g.fill(ix, itop + ARCH_INSET.length, ix + 1, itop + ih, rim);
        g.fill(ix + iw - 1, itop + ARCH_INSET.length, ix + iw, itop + ih, rim);
        g.fill(ix, itop + ih - 1, ix + iw, itop + ih, rim);
        g.pose().popPose();
    }

    /** Her entity, if the packet named one that is loaded and alive. */
    private LivingEntity her() {
        Minecraft mc = Minecraft.getInstance();
        if (npc < 0 || mc.level == null) {
            return null;
        }
        return mc.level.getEntity(npc) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    private void drawWords(GuiGraphics g, int cx, int spaceTop, int spaceBottom, long now) {
        // The current paragraph types out; once complete, it is held for a time
        // that grows with its length, then the next paragraph starts.
        if (wrapped.isEmpty()) {
            return;
        }
        // Paragraph stays within range because wrapWords clamps it and turn only advances below
        // the last index.
        List<String> rows = wrapped.get(paragraph);
        int total = chars(rows);
        long end = typeEnd(total);
        boolean complete = now >= end;

        // Advances automatically only after a hold of 2.5 s plus 40 ms per character. For example,
        // a 90-character paragraph waits 6.1 s after it finishes typing. The last paragraph stays
        // on screen.
        if (complete && paragraph < wrapped.size() - 1
                && now >= end + HOLD_MS + HOLD_PER_CHAR_MS * total) {
            turn(now);
            rows = wrapped.get(paragraph);
            total = chars(rows);
            complete = false;
        }

        // Characters revealed so far, at 45 per second, spent row by row in the loop below.
        int shown = complete
            ? total
            : (int) ((now - typeStart) * TYPE_PER_SECOND / 1000F);

        int y = spaceTop + Math.max(0, (spaceBottom - spaceTop - rows.size() * LINE) / 2);
        for (String row : rows) {
            if (shown <= 0) {
                break;
            }
            String part = row.substring(0, Math.min(row.length(), shown));
            shown -= row.length();
            // Centred on the full row width, so the text does not shift sideways while it types.
            int x = cx - font.width(Component.literal(row).withStyle(s -> s.withItalic(true))) / 2;
            g.drawString(font, Component.literal(part)
                .withStyle(s -> s.withItalic(true).withColor(INK)), x, y, 0xFFFFFFFF, true);
            y += LINE;
        }

        // A pulsing marker under a finished paragraph when more follow.
        if (complete && paragraph < wrapped.size() - 1) {
            // Recomputes the vertical centring used above so the marker sits just under the last
            // row.
            y = spaceTop + Math.max(0, (spaceBottom - spaceTop - rows.size() * LINE) / 2) + rows.size() * LINE + 1;
            int alpha = (int) (120 + 135 * (0.5F + 0.5F * Mth.sin((now - openedAt) / 200F)));
            plainCentered(g, Component.literal("\u25BC").withColor(PHANTOM), cx, y, alpha);
        }
    }

    /** When this paragraph finishes typing: the skip time if it was skipped,
     *  otherwise its start plus the time to type every character. */
    private long typeEnd(int total) {
        // A skip pins the end to the moment of the click, so the paragraph counts as complete from
        // then on.
        return skippedAt >= 0
            ? skippedAt
            : typeStart + (long) Math.ceil(total * 1000F / TYPE_PER_SECOND);
    }

    private void turn(long now) {
        paragraph++;
        typeStart = now;
        skippedAt = -1L;
    }

    private static int chars(List<String> rows) {
        int total = 0;
        for (String row : rows) {
            total += row.length();
        }
        return total;
    }

    // --- the right page: her ledger -------------------------------------

    private void drawRightPage(GuiGraphics g, int rx, int py, int ph, int carried) {
        int cx = rx + pageW / 2;
        int left = rx + PAD;
        int right = rx + pageW - PAD;
        int y = py + PAD - 1;

        g.drawCenteredString(font, Component.literal(MOON + " ")
            .withColor(PHANTOM)
            .append(Component.literal("HER LEDGER").withStyle(s -> s.withBold(true).withColor(LILAC)))
            .append(Component.literal(" " + MOON).withColor(PHANTOM)), cx, y, 0xFFFFFFFF);
        y += LINE + 2;

        String subtitle = season
            ? "Errands for the thinning veil" : "Her errands wait for the cold";
        g.drawCenteredString(font, Component.literal(subtitle)
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), cx, y, 0xFFFFFFFF);
        y += LINE + 4;

        divider(g, cx, y);
        y += 9;

        // Everything below the divider scrolls, clipped to the page.
        int listTop = y;
        int listBottom = py + ph - PAD - 6;
        this.listHeight = listBottom - listTop;
        // Uses contentHeight from the previous frame, since this frame has not measured it yet.
        // The scroll is clamped so it never runs past the end.
        this.scroll = Mth.clamp(scroll, 0, Math.max(0, contentHeight - listHeight));
        g.enableScissor(rx, listTop, rx + pageW, listBottom);
        y = listTop - (int) scroll;

        // Out of season the ledger's text is drawn at half alpha.
        int alpha = season ? 255 : 128;
        y = drawStory(g, left, right, y, alpha, carried);
        y += 4;

        plainCentered(g, Component.literal("\u2014 Standing errands \u2014")
            .withStyle(ChatFormatting.DARK_GRAY), cx, y, alpha);
        y += LINE + 3;

        if (errands.isEmpty()) {
            for (FormattedCharSequence row : font.split(Component.literal(
                    "Sealed until her first errands are kept.")
                    .withStyle(s -> s.withItalic(true).withColor(SEALED)), right - left)) {
                g.drawCenteredString(font, row, cx, y, color(0xFFFFFF, alpha));
                y += LINE;
            }
        }
        for (Row errand : errands) {
            g.drawString(font, Component.literal(MOON + " ")
                .withColor(LILAC).append(Component.literal(errand.title())
                .withStyle(ChatFormatting.WHITE)), left + 2, y, color(0xFFFFFF, alpha), true);
            chip(g, right - 18, y - 2, errand.reward(), alpha);
            int ly = y + LINE + 1;
            for (FormattedCharSequence row : font.split(
                    Component.literal(errand.how()).withStyle(ChatFormatting.GRAY), right - left - 34)) {
                g.drawString(font, row, left + 12, ly, color(0xFFFFFF, alpha), true);
                ly += LINE;
            }
            bar(g, left + 12, ly + 2, right - left - 60, errand.have(), errand.need(), alpha);
            g.drawString(font, count(errand.have(), errand.need()), right - 44, ly, color(0xFFFFFF, alpha), true);
            y = ly + LINE + 4;
        }
        // Height of the content regardless of scroll, read by the next frame and by the wheel
        // handler.
        contentHeight = y + (int) scroll - listTop;

        g.disableScissor();
        plainCentered(g, Component.literal("\u00B7 xiv \u00B7").withStyle(ChatFormatting.DARK_GRAY), cx, py + ph - PAD - 2);
    }

    /** The story errands, drawn from the board; collapsed to one line once all are kept. */
    private int drawStory(GuiGraphics g, int left, int right, int y, int alpha, int carried) {
        // An empty story list is not treated as all kept; it simply draws no rows.
        boolean allKept = !story.isEmpty() && story.stream().allMatch(r -> "done".equals(r.state()));
        if (allKept) {
            done(g, left, y, "Her first errands, all kept", alpha);
            return y + ROW_DONE;
        }
        for (Row row : story) {
            switch (row.state()) {
                case "done" -> {
                    done(g, left, y, row.title(), alpha);
                    y += ROW_DONE;
                }
                case "current" -> y = current(g, left, right, y, row, alpha, carried) + 3;
                default -> {
                    // Not yet revealed.
                    g.drawString(font, Component.literal("\u25C7 ???")
                        .withColor(SEALED), left + 2, y + 1, color(0xFFFFFF, alpha), true);
                    y += ROW_DONE;
                }
            }
        }
        return y;
    }

    private void done(GuiGraphics g, int left, int y, String title, int alpha) {
        g.drawString(font, Component.literal("\u2714 ").withColor(MOSS)
            .append(Component.literal(title).withColor(QUIET)), left + 2, y + 1, color(0xFFFFFF, alpha), true);
    }

    private int current(GuiGraphics g, int left, int right, int y, Row row, int alpha, int carried) {
        List<FormattedCharSequence> how = font.split(
            Component.literal(row.how()).withStyle(ChatFormatting.GRAY), right - left - 26);
        int boxH = 16 + how.size() * LINE + 10 + 4;
        g.fill(left - 4, y, right + 4, y + boxH, color(PHANTOM, 30 * alpha / 255));
        g.fill(left - 4, y, left - 2, y + boxH, color(PHANTOM, alpha));
        g.drawString(font, Component.literal("\u25C6 ").withColor(PHANTOM)
            .append(Component.literal(row.title()).withStyle(ChatFormatting.WHITE)),
            left + 2, y + 5, color(0xFFFFFF, alpha), true);
        int ly = y + 16;
        for (FormattedCharSequence line : how) {
            g.drawString(font, line, left + 2, ly, color(0xFFFFFF, alpha), true);
            ly += LINE;
        }
        if (row.need() > 0) {
            // The arrival errand counts the essence carried right now.
            int have = "arrival".equals(row.id()) ? Math.min(carried, row.need()) : row.have();
            bar(g, left + 2, ly + 2, right - left - 52, have, row.need(), alpha);
            g.drawString(font, count(have, row.need()), right - 46, ly, color(0xFFFFFF, alpha), true);
        } else {
            g.drawString(font, Component.literal(row.status())
                .withStyle(s -> s.withItalic(true).withColor(STATUS)), left + 2, ly, color(0xFFFFFF, alpha), true);
        }
        if (row.reward() > 0) {
            chip(g, right - 18, y + 4, row.reward(), alpha);
        }
        return y + boxH;
    }

    /** Progress bar: a dark track and a highlighted fill. */
    private static void bar(GuiGraphics g, int x, int y, int w, int have, int need, int alpha) {
        g.fill(x, y, x + w, y + 3, color(0x0B090D, alpha));
        g.fill(x, y, x + w, y + 1, color(0x241D29, alpha));
        // Zero or negative need gives an empty bar rather than a division by zero. Progress past
        // the goal is capped at full width.
        int filled = need <= 0 ? 0 : (int) (w * Math.min(1F, have / (float) need));
        if (filled > 0) {
            g.fill(x, y, x + filled, y + 3, color(PHANTOM_DEEP, alpha));
            g.fill(x, y, x + filled, y + 1, color(PHANTOM, alpha));
        }
    }

    /** "have/need": count in aqua, goal in grey. */
    private static Component count(int have, int need) {
        return Component.literal(String.valueOf(have)).withStyle(ChatFormatting.AQUA)
            .append(Component.literal("/").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal(String.valueOf(need)).withStyle(ChatFormatting.GRAY));
    }

    /** The essence reward of an errand: its icon with the amount. */
    private void chip(GuiGraphics g, int x, int y, int reward, int alpha) {
        if (essence.isEmpty()) {
            return;
        }
        float shade = alpha / 255F;
        item(g, essence, x, y, shade, shade, shade);
        String n = String.valueOf(reward);
        g.pose().pushPose();
        // Draws the amount above the item icon so the icon does not hide it.
        g.pose().translate(0F, 0F, 200F);
        g.drawString(font, n, x + 17 - font.width(n), y + 9, color(0xFFFFFF, alpha), true);
        g.pose().popPose();
    }

    // --- the exchange plate ---------------------------------------------

    private void drawPlate(GuiGraphics g, int x, int y, boolean lit, boolean hover, int carried, long now) {
        // The hanging chains: two links above each side.
        for (int chain : new int[] {x + 28, x + PLATE_W - 29}) {
            for (int k = 0; k < 2; k++) {
                int ty = y - 8 + k * 4;
                g.fill(chain, ty, chain + 1, ty + 3, SILVER);
                g.fill(chain - 1, ty + 1, chain, ty + 2, SILVER_LO);
                g.fill(chain + 1, ty + 1, chain + 2, ty + 2, SILVER_LO);
            }
        }

        // Usable: a pulsing border, its plate, its motes. Otherwise a dim plate.
        int bezel;
        int face;
        int deeper;
        if (lit) {
            float glow = 0.5F + 0.5F * Mth.sin((now - openedAt) / 240F);
            bezel = hover ? 0xFFC6F7FF : color(PHANTOM, (int) (170 + 85 * glow));
            face = hover ? 0xFF134752 : 0xFF0E2E35;
            deeper = hover ? 0xFF0B2A31 : 0xFF08191D;
            g.fill(x - 2, y - 2, x + PLATE_W + 2, y + PLATE_H + 2, bezel);
            g.fillGradient(x, y, x + PLATE_W, y + PLATE_H, face, deeper);
            g.fill(x, y, x + PLATE_W, y + 1, 0x5A5CE9FF);

            float t = (now - openedAt) / 1000F;
            int span = PLATE_H - 8;
            for (int i = 0; i < moteX.length; i++) {
                // Works in hundredths of a pixel so floorMod can wrap the fall over an int span.
                // With span 22 and speed 5, after 1 s a mote has moved 5 px and wraps back to the
                // top after 4.4 s.
                float travel = Math.floorMod((int) (moteY[i] * span * 100 - t * moteSpeed[i] * 100), span * 100) / 100F;
                int alpha = (int) (60 + 90 * (0.5F + 0.5F * Mth.sin(t * 2F + motePhase[i])));
                int mx = x + moteX[i];
                int my = y + 4 + (int) travel;
                g.fill(mx, my, mx + 1, my + 1, color(PHANTOM_PALE, alpha));
            }
        } else {
            g.fill(x - 2, y - 2, x + PLATE_W + 2, y + PLATE_H + 2, 0xA034444A);
            g.fillGradient(x, y, x + PLATE_W, y + PLATE_H, 0xFF121618, 0xFF0D1012);
        }

        // The trade: what you give, what becomes yours.
        if (!essence.isEmpty()) {
            item(g, essence, x + 7, y + 7, lit ? 1F : 0.45F, lit ? 1F : 0.5F, lit ? 1F : 0.55F);
        }
        if (!catalyst.isEmpty()) {
            item(g, catalyst, x + PLATE_W - 23, y + 7, lit ? 1F : 0.45F, lit ? 1F : 0.5F, lit ? 1F : 0.55F);
        }
        int num = lit ? 0xFFFFFFFF : color(DIM_NUMBER, 255);
        // The plate shows the trade as need essence for one catalyst.
        g.drawString(font, String.valueOf(need), x + 25, y + 11, num, true);
        g.drawString(font, "1", x + PLATE_W - 25 - font.width("1"), y + 11, num, true);

        int cx = x + PLATE_W / 2;
        // While an exchange is pending the label shows a wait instead of the offer.
        MutableComponent label = busy(now)
            ? Component.literal("\u00B7 \u00B7 \u00B7").withStyle(ChatFormatting.GRAY)
            : Component.literal("EXCHANGE ESSENCE")
                .withStyle(s -> s.withBold(true).withColor(lit ? 0xFFFFFF : DIM_LABEL));
        g.drawCenteredString(font, label, cx, y + 6, 0xFFFFFFFF);
        Component sub = lit
            ? Component.literal("\u00A77You carry \u00A7b" + carried)
            : Component.literal("\u00A78You carry \u00A77" + carried + "\u00A78 of \u00A77" + need);
        g.drawCenteredString(font, sub, cx, y + 18, 0xFFFFFFFF);
    }

    private void tooltip(int x, int y, boolean lit, int carried) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Exchange Essence")
            .withStyle(s -> s.withBold(true).withColor(PHANTOM)));
        tip.add(Component.literal("\u00A77Give her \u00A7f" + need + " Phantom Essence"));
        tip.add(Component.literal("\u00A77and receive \u00A7f1 Phantom Catalyst\u00A77."));
        if (lit) {
            tip.add(Component.literal("\u00A78You carry \u00A7b" + carried + "\u00A78 Essence."));
            tip.add(Component.literal("\u00A7eClick to trade."));
        } else {
            tip.add(Component.literal("\u00A78You carry \u00A77" + carried
                + "\u00A78 of \u00A77" + need + "\u00A78 Essence."));
            if (season) {
                tip.add(Component.literal("\u00A78Gather more in Soul Sand Valleys,"));
                tip.add(Component.literal("\u00A78the Phantom Arena, and her errands."));
            } else {
                tip.add(Component.literal("\u00A78While the veil is quiet, nothing"));
                tip.add(Component.literal("\u00A78gives Essence. Wait for the cold."));
            }
        }
        List<FormattedCharSequence> rows = new ArrayList<>();
        for (Component line : tip) {
            rows.add(line.getVisualOrderText());
        }
        setTooltipForNextRenderPass(rows, new MenuTooltipPositioner(
            new ScreenRectangle(x, y, PLATE_W, PLATE_H)), true);
    }

    // --- interaction ----------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        long now = System.currentTimeMillis();

        // A click on the left page advances her words.
        int lx = bookX + PAD / 2;
        // Includes the current lift, so during the reveal the hit area follows the page where it
        // is actually drawn.
        int py = bookY + lift + PAD / 2;
        if (inside(mouseX, mouseY, lx, py, pageW, bookH - PAD)) {
            advanceWords(now);
            return true;
        }

        int x = (width - PLATE_W) / 2;
        int y = bookY + lift + bookH + PLATE_GAP;
        if (inside(mouseX, mouseY, x, y, PLATE_W, PLATE_H)) {
            // Checks the same conditions as the lit plate, and also that no exchange is pending.
            // While the plate is locked, clicks are still consumed so they do nothing else.
            if (carried() >= need && !essence.isEmpty() && !catalyst.isEmpty() && !busy(now)) {
                Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                TelviVelNetwork.sendToServer(new C2S_TrialActionPacket("oldwoman:exchange"));
                // Locks the plate for 1.5 s. An answering board shortens the remaining lock to 0.5
                // s.
                busyUntil = now + BUSY_MS;
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Finish typing the current paragraph, or, if it is already complete,
     *  turn to the next one. */
    private void advanceWords(long now) {
        if (wrapped.isEmpty()) {
            return;
        }
        int total = chars(wrapped.get(paragraph));
        if (now < typeEnd(total)) {
            skippedAt = now; // show the whole paragraph at once
        } else if (paragraph < wrapped.size() - 1) {
            turn(now);
        }
    }

    /** The wheel scrolls the ledger on the right page. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up gives a positive scrollY, which moves toward the top of the ledger. Scrolling
        // anywhere on the screen scrolls the ledger.
        scroll = Mth.clamp(scroll - scrollY * SCROLL_STEP, 0, Math.max(0, contentHeight - listHeight));
        return true;
    }

    /** Not a pause menu: the world keeps running behind the book. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private boolean busy(long now) {
        return now < busyUntil;
    }

    private int carried() {
        Minecraft mc = Minecraft.getInstance();
        // Zero when the essence item is not registered or there is no player, so the plate can
        // never light up in those cases.
        return (!essence.isEmpty() && mc.player != null)
            ? mc.player.getInventory().countItem(essence.getItem()) : 0;
    }

    // --- small helpers --------------------------------------------------

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** One-pixel-high span; empty or reversed spans draw nothing. */
    private static void span(GuiGraphics g, int x1, int x2, int y, int color) {
        if (x2 > x1) {
            g.fill(x1, y, x2, y + 1, color);
        }
    }

    /** Render an item, tinted through the shader colour when any channel is below one. */
    private void item(GuiGraphics g, ItemStack stack, int x, int y, float red, float green, float blue) {
        boolean tinted = red < 1F || green < 1F || blue < 1F;
        if (tinted) {
            // Flush first, or everything queued earlier in the frame draws in the
            // tint as well.
            g.flush();
            // Keeps the screen's fade in alpha while the item is tinted.
            RenderSystem.setShaderColor(red, green, blue, fade);
        }
        g.renderItem(stack, x, y);
        if (tinted) {
            RenderSystem.setShaderColor(1F, 1F, 1F, fade);
        }
    }

    private void plainCentered(GuiGraphics g, Component text, int cx, int y) {
        plainCentered(g, text, cx, y, 255);
    }

    private void plainCentered(GuiGraphics g, Component text, int cx, int y, int alpha) {
        g.drawString(font, text, cx - font.width(text) / 2, y, color(0xFFFFFF, alpha), false);
    }

    /** A rule with the moon glyph set in its middle. */
    private void divider(GuiGraphics g, int cx, int y) {
        int gw = font.width(MOON);
        int line = color(DIVIDER, 150);
        g.fill(cx - 56, y, cx - gw / 2 - 3, y + 1, line);
        g.fill(cx + gw - gw / 2 + 3, y, cx + 56, y + 1, line);
        g.drawString(font, MOON, cx - gw / 2, y - 4, color(PHANTOM, 255), false);
    }

    /** RGB with an explicit alpha, clamped to 4..255. */
    private static int color(int rgb, int alpha) {
        // The floor of 4 keeps the alpha above the lowest values, and 255 is the cap.
        return Mth.clamp(alpha, 4, 255) << 24 | (rgb & 0xFFFFFF);
    }

    private static float ease(float t) {
        // Cubic ease-out: 0 maps to 0, 1 maps to 1, and 0.5 maps to 0.875.
        float inv = 1F - t;
        return 1F - inv * inv * inv;
    }
}
