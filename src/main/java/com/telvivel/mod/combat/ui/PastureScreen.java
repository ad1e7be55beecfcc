/*
 * Shows one pasture block as a paged browser. Page 0 is the stall overview: title, theme swatches,
 * description and member cards, or the field or sell panel instead. Each later page shows one
 * occupant entry as a portrait card and a details card. init builds the widgets for the current
 * page and mode. Every button turns into one C2S_PastureActionPacket through send. The pending*
 * drafts let typed text outlive rebuildWidgets. render and mouseClicked share the same layout
 * helpers, so clicks land on exactly what was drawn.
 */
package com.telvivel.mod.combat.ui;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.primeapi.mod.network.msg.C2S_PastureActionPacket;
import com.primeapi.mod.pasture.PastureActions;
import com.primeapi.mod.pasture.PastureFieldShape;
import com.primeapi.mod.pasture.PastureTheme;
import com.primeapi.mod.pasture.PastureView;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The stall page browser (also where its owner sets prices, notes, themes and
 * who may add).
 */
public class PastureScreen extends Screen {

    private static final int PANEL     = 0xE0100E14;   // dark card fill
    /**
     * Width of each of the two side-by-side cards; they sit at cx - CARD_W - 4 and cx + 4, so the
     * pair spans cx - 176 to cx + 176, the same 352 px the field and sell panels use.
     */
    private static final int CARD_W = 172;
    private static final int PORTRAIT  = 128;          // big sprite on an occupant page
    /**
     * Wrap width for the description, notes and member hint: CARD_W less an 8 px margin on each
     * side.
     */
    private static final int NOTE_W = 156;
    /**
     * Caps the note both in the editor's filter and when drawn, so accepted text always fits the
     * card.
     */
    private static final int NOTE_LINES = 3;
    private static final int LINE_H  = 10;
    private static final int HEAD    = 8;                          // member player-head size
    /**
     * Vertical pitch of one member row: the 8 px head plus spacing; mouseClicked steps by the same
     * amount.
     */
    private static final int MEMBER_ROW = 12;
    /**
     * Drawn on at most two lines; memberRowsTop measures this same string at NOTE_W to know where
     * the rows begin.
     */
    private static final String MEMBER_HINT = "§8They add their own. Yours stay yours.";

    /** How many lines fit in the blurb card's editable description. */
    private int descLines() {
        // Card height minus the 26 px header and 8 px bottom margin, in whole lines, never under
        // 3. A 202 px card gives (202 - 34) / 10 = 16 lines; an 80 px card gives 4. The filter and
        // blurb both use it, so accepted text is drawn in full.
        return Math.max(3, (stallCardH() - 26 - 8) / LINE_H);
    }

    /**
     * The snapshot every widget and drawing call reads; only update and updateQuietly replace it.
     */
    private PastureView view;

    /** 0 = the stall overview, 1+ = an occupant. */
    private int page;

    /**
     * Recreated by every init, so these fields always point at the widgets currently on screen.
     */
    private EditBox priceBox, nameBox, noteBox, titleBox, descBox;
    /** The animated backdrop, painted in the block's theme colour. */
    private AnimatedTreeBackground background;
    /**
     * -1 until init first builds the backdrop; init replaces the backdrop only when the view's
     * theme differs from this, so its animation carries on across ordinary widget rebuilds.
     */
    private int backgroundTheme = -1;

    /** The field mode: shape and size the stall's ground. */
    private boolean fieldMode;
    /** The "Sell" mode: list your Pokemon (or pull them off sale) all at once. */
    private boolean sellMode;
    /**
     * Only built while sell mode is open on page 0.
     */
    private EditBox priceAllBox;
    /** Drafts that must outlive a rebuild of the widgets. */
    private String pendingTitle, pendingDesc, pendingNote;
    /**
     * The occupant the note draft belongs to, so a draft typed on one page is not shown on another
     * occupant's page.
     */
    private UUID pendingNoteFor;
    /**
     * Sell-mode price draft, kept across rebuilds like the others.
     */
    private String pendingPriceAll;

    public PastureScreen(PastureView view) {
        // Screen title component; the visible heading is drawn by renderStall instead.
        super(Component.literal("Pasture"));
        this.view = view;
    }

    /** Replace the held view and rebuild the widgets. */
    public void update(PastureView fresh) {
        this.view = fresh;
        // Clamps the page when occupants disappeared: on page 3 with only two entries left,
        // pageCount is 3, so the page becomes 2.
        if (page >= pageCount()) page = Math.max(0, pageCount() - 1);
        // Re-runs init so buttons, labels and active flags match the new view; typed text survives
        // through the pending drafts.
        rebuildWidgets();
    }

    /** Replace the held view without rebuilding the widgets. */
    public void updateQuietly(PastureView fresh) {
        // render reads the view every frame, so drawn text follows the new data, but existing
        // widgets keep their old labels, active flags and captured entries.
        this.view = fresh;
    }

    private int panelTop() {
        // Leaves room above for the page counter drawn at y 32.
        return 46;
    }

    private int panelHeight() {
        // Screen height minus room for the bottom controls and footer, never under 100; a 360 px
        // screen gives 231.
        return Math.max(100, height - 129);
    }

    private int panelBottom() {
        return panelTop() + panelHeight();
    }

    private int cardHeight(int contentCap) {
        // Clamps to the cap and the panel, with a floor of 80; since panelHeight is at least 100,
        // the floor only matters for a cap under 80.
        return Math.max(80, Math.min(panelHeight(), contentCap));
    }

    /** An occupant card grows up to 268 px when the screen has the room. */
    private int occupantCardH() {
        // At height 300 the panel is 171, so the card is 171; at 400 it reaches the full 268.
        return cardHeight(268);
    }

    private int stallCardH() {
        // Runs from below the swatches down to the panel's bottom, at most 202 and at least 80.
        return Math.max(80, Math.min(panelBottom() - cardsTop(), 202));
    }

    /** Pages: 0 = stall overview, then one per occupant. */
    private int pageCount() {
        // Always at least 1, so the modulo in the arrow buttons never divides by zero.
        return 1 + view.entries().size();
    }

    private PastureView.Entry current() {
        // Returns null on the overview and also for a page past the end of the entries, so callers
        // must check for null.
        if (page <= 0) return null;
        var e = view.entries();
        int i = page - 1;
        return i < e.size() ? e.get(i) : null;
    }

    private int accent() {
        // The theme index from the view, mapped to its RGB colour.
        return PastureTheme.color(view.theme());
    }

    @Override
    protected void init() {
        // Rebuilds the backdrop only on the first init or after a theme change.
        if (background == null || backgroundTheme != view.theme()) {
            background = new AnimatedTreeBackground(accent());
            backgroundTheme = view.theme();
        }
        int cx = width / 2;
        // Baseline for the bottom control row, 46 px above the screen bottom; footer computes the
        // same value for its labels.
        int bottom = height - 14 - 32;

        // Arrows appear only when at least one occupant exists; both wrap around.
        if (pageCount() > 1) {
            // Adding pageCount before the modulo keeps the result non-negative, since Java's %
            // keeps the sign: on page 0 of 3, (0 - 1 + 3) % 3 = 2.
            addRenderableWidget(Button.builder(Component.literal("◀"),
                    b -> { page = (page - 1 + pageCount()) % pageCount(); rebuildWidgets(); })
                    .bounds(cx - 206, height / 2 - 10, 24, 20).build());
            addRenderableWidget(Button.builder(Component.literal("▶"),
                    b -> { page = (page + 1) % pageCount(); rebuildWidgets(); })
                    .bounds(cx + 182, height / 2 - 10, 24, 20).build());
        }

        // Exactly one of the two control sets is built, matching the page render draws.
        if (page == 0) {
            initStallControls(cx, bottom);
        } else {
            initOccupantControls(cx, bottom);
        }
    }

    /** Shape the stall's ground: a circle (by radius), a square, or an outline
     *  drawn with "Draw it yourself", which has no size to step. */
    private void initFieldControls(int cx) {
        // Same origin as renderField's panel, so the buttons land inside the drawn box.
        int x = cx - 176;
        int y = panelTop() + 40;
        var f = view.field();
        // Kinds 0 and 1 are the two fixed shapes; kind 2 is a drawn outline, reached only through
        // the draw screen.
        addRenderableWidget(shapeButton("Circle", 0, f, x + 12, y + 30));
        addRenderableWidget(shapeButton("Square", 1, f, x + 100, y + 30));
        // Decides both the draw button's label and whether the size steppers are enabled.
        boolean drawn = f.kind() == 2;
        // Opens the draw screen with this screen and the current view.
        addRenderableWidget(Button.builder(
                Component.literal(drawn ? "§a● Drawn §7- redraw" : "✎ Draw it yourself"),
                b -> minecraft.setScreen(new PastureDrawScreen(this, view)))
                .bounds(x + 188, y + 30, 152, 20).build());

        // Sizes step by 2 from the size at build time; a rebuild after the server replies
        // refreshes the value.
        var shrink = Button.builder(Component.literal("-"),
                b -> send(PastureActions.Action.FIELD_SIZE, null, f.size() - 2, ""))
                .bounds(x + 12, y + 64, 20, 20).build();
        var grow = Button.builder(Component.literal("+"),
                b -> send(PastureActions.Action.FIELD_SIZE, null, f.size() + 2, ""))
                .bounds(x + 140, y + 64, 20, 20).build();
        // A drawn field has no size to step.
        shrink.active = !drawn && f.size() > 8;
        grow.active = !drawn && f.size() < f.maxSize();
        addRenderableWidget(shrink);
        addRenderableWidget(grow);
    }

    private Button shapeButton(String label, int kind, PastureFieldShape f, int x, int y) {
        // The active shape is marked and disabled, so it cannot be sent again.
        boolean on = f.kind() == kind;
        var b = Button.builder(Component.literal(on ? "§a● " + label : label),
                btn -> send(PastureActions.Action.FIELD_SHAPE, null, kind, ""))
                .bounds(x, y, 80, 20).build();
        b.active = !on;
        return b;
    }

    private void initStallControls(int cx, int bottom) {
        // Leaves sell mode once nothing of yours remains, for example after taking back the last
        // one.
        if (sellMode && mineCount(e -> true) == 0) sellMode = false;
        // The sell toggle - but only if there is something of yours here at all.
        if (mineCount(e -> true) > 0) {
            // Turning sell mode on clears field mode, and the field toggle does the reverse, so at
            // most one panel replaces the cards.
            addRenderableWidget(Button.builder(
                    Component.literal(sellMode ? "◀ Stall" : "Sell ▶"),
                    b -> { sellMode = !sellMode; if (sellMode) fieldMode = false; rebuildWidgets(); })
                    .bounds(cx - 176, panelTop() + 21, 62, 16).build());
            if (sellMode) initSellControls(cx);
        }
        // Only managers get the field toggle; renderStall also checks canManage before drawing the
        // field panel.
        if (view.canManage()) {
            addRenderableWidget(Button.builder(
                    Component.literal(fieldMode ? "◀ Stall" : "Field ▶"),
                    b -> { fieldMode = !fieldMode; if (fieldMode) sellMode = false; rebuildWidgets(); })
                    .bounds(cx + 176 - 62, panelTop() + 21, 62, 16).build());
            if (fieldMode) initFieldControls(cx);
        }
        if (view.canManage()) {
            // Sits in the left half of the row 30 px above the deposit buttons.
            titleBox = new EditBox(font, cx - 170, bottom - 30, 110, 18, Component.literal("title"));
            // A draft wins over the saved title, so a rebuild does not wipe half-typed text.
            titleBox.setValue(pendingTitle != null ? pendingTitle : view.title());
            titleBox.setHint(Component.literal("name your stall"));
            titleBox.setMaxLength(28);
            titleBox.setResponder(t -> pendingTitle = t);
            addRenderableWidget(titleBox);
            // Clears the draft before sending, so the next rebuild shows the server's title.
            addRenderableWidget(Button.builder(Component.literal("Set"),
                    b -> { pendingTitle = null; send(PastureActions.Action.SET_TITLE, null, 0, titleBox.getValue()); })
                    .bounds(cx - 58, bottom - 31, 30, 20).build());

            // The blurb's editor; the card above shows what it holds.
            descBox = new EditBox(font, cx - 22, bottom - 30, NOTE_W, 18,
                    Component.literal("blurb"));
            // Same draft-first rule as the title.
            descBox.setValue(pendingDesc != null ? pendingDesc : view.description());
            descBox.setHint(Component.literal("type a description"));
            // The filter below also enforces the 720-character limit, together with the line
            // count.
            descBox.setMaxLength(720);
            descBox.setResponder(t -> pendingDesc = t);
            // Only accept text that still fits the card's lines.
            descBox.setFilter(s -> s.length() <= 720
                    && font.split(Component.literal(s), NOTE_W).size() <= descLines());
            addRenderableWidget(descBox);
            addRenderableWidget(Button.builder(Component.literal("Save"),
                    b -> { pendingDesc = null; send(PastureActions.Action.SET_DESC, null, 0, descBox.getValue()); })
                    .bounds(cx + 136, bottom - 31, 36, 20).build());
            // Unlike the title and description, the invite name has no draft, so a rebuild empties
            // it.
            nameBox = new EditBox(font, cx + 26, bottom + 2, 100, 18, Component.literal("player"));
            nameBox.setHint(Component.literal("invite by name"));
            addRenderableWidget(nameBox);
            // A tooltip says what trusting actually does: they add their own Pokemon, yours stay yours.
            var add = Button.builder(Component.literal("§aAllow"),
                    b -> send(PastureActions.Action.TRUST, null, 0, nameBox.getValue()))
                    .bounds(cx + 130, bottom + 1, 46, 20).build();
            // Lines are split at the newline, giving a two-line tooltip.
            add.setTooltip(Tooltip.create(Component.literal(
                    "Lets this player put THEIR OWN Pokemon in this pasture.\n"
                    + "They can never move, price, sell or take yours.")));
            addRenderableWidget(add);
        }
        // Six party-slot buttons labelled 1 to 6 at a 26 px pitch; each sends its 0-based slot,
        // captured in a final local for the lambda.
        if (view.canDeposit()) {
            for (int i = 0; i < 6; i++) {
                final int slot = i;
                addRenderableWidget(Button.builder(Component.literal(String.valueOf(i + 1)),
                        b -> send(PastureActions.Action.ADD_PARTY, null, slot, ""))
                        .bounds(cx - 170 + i * 26, bottom + 2, 22, 20).build());
            }
        }
    }

    private void initSellControls(int cx) {
        // Same origin as renderSell's panel.
        int x = cx - 176;
        int y = panelTop() + 40;

        // One price for every Pokemon of yours here.
        priceAllBox = new EditBox(font,
                x + 12, y + 31, 100, 18, Component.literal("price"));
        // Starts empty when there is no draft, since there is no single saved price to show.
        priceAllBox.setValue(pendingPriceAll != null ? pendingPriceAll : "");
        priceAllBox.setHint(Component.literal("price"));
        // Digits only, at most 12, so parsePrice never overflows a long.
        priceAllBox.setFilter(s -> s.isEmpty() || s.matches("\\d{0,12}"));
        priceAllBox.setResponder(t -> pendingPriceAll = t);
        addRenderableWidget(priceAllBox);
        // An empty box parses to 0 and is still sent.
        addRenderableWidget(Button.builder(Component.literal("Price All"),
                b -> send(PastureActions.Action.SET_PRICE_ALL, null,
                        parsePrice(priceAllBox.getValue()), ""))
                .bounds(x + 116, y + 30, 70, 20).build());

        Button list = Button.builder(Component.literal("§aList All"),
                b -> send(PastureActions.Action.SET_SALE_ALL, null, 1, ""))
                .bounds(x + 12, y + 64, 84, 20).build();
        // Enabled only when one of yours has a price but is not yet listed; value 1 lists, 0
        // unlists.
        list.active = mineCount(e -> e.price() > 0 && !e.saleEnabled()) > 0;
        Button unlist = Button.builder(Component.literal("§cUnlist All"),
                b -> send(PastureActions.Action.SET_SALE_ALL, null, 0, ""))
                .bounds(x + 102, y + 64, 84, 20).build();
        // Enabled while any of yours is listed.
        unlist.active = mineCount(PastureView.Entry::saleEnabled) > 0;
        addRenderableWidget(list);
        addRenderableWidget(unlist);
    }

    /**
     * Counts only entries marked as yours that also match p; mineCount(e -> true) is the number of
     * yours here.
     */
    private int mineCount(Predicate<PastureView.Entry> p) {
        int n = 0;
        for (var e : view.entries()) if (e.mine() && p.test(e)) n++;
        return n;
    }

    /**
     * "1500" gives 1500; null, empty or unparsable text gives 0.
     */
    private static long parsePrice(String s) {
        if (s == null || s.isEmpty()) return 0;
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }

    private void initOccupantControls(int cx, int bottom) {
        var entry = current();
        // A stale page with no entry builds no controls, and renderOccupant draws nothing for it.
        if (entry == null) return;
        if (entry.mine()) {
            // Shows the current price only when one is set, so an unpriced entry shows the hint.
            priceBox = new EditBox(font, cx + 20, bottom - 26, 80, 18, Component.literal("price"));
            priceBox.setValue(entry.price() > 0 ? Long.toString(entry.price()) : "");
            priceBox.setHint(Component.literal("price"));
            // Same 12-digit rule as the sell-all box.
            priceBox.setFilter(s -> s.isEmpty() || s.matches("\\d{0,12}"));
            addRenderableWidget(priceBox);

            addRenderableWidget(Button.builder(Component.literal("Set Price"),
                    b -> send(PastureActions.Action.SET_PRICE, entry.pokemonId(), parsePrice(priceBox.getValue()), ""))
                    .bounds(cx + 104, bottom - 27, 66, 20).build());

            // One toggle whose label and sent value follow the entry's current state: 0 disables,
            // 1 enables.
            if (entry.saleEnabled()) {
                addRenderableWidget(Button.builder(Component.literal("§cDisable Sale"),
                        b -> send(PastureActions.Action.SET_SALE, entry.pokemonId(), 0, ""))
                        .bounds(cx - 170, bottom - 27, 90, 20).build());
            } else {
                addRenderableWidget(Button.builder(Component.literal("§aEnable Sale"),
                        b -> send(PastureActions.Action.SET_SALE, entry.pokemonId(), 1, ""))
                        .bounds(cx - 170, bottom - 27, 90, 20).build());
            }

            // Sends the occupant's id with no value or text.
            addRenderableWidget(Button.builder(Component.literal("Take Back"),
                    b -> send(PastureActions.Action.TAKE, entry.pokemonId(), 0, ""))
                    .bounds(cx - 74, bottom - 27, 66, 20).build());

            // A note, placed inside the portrait card just above its bottom edge.
            int noteY = panelTop() + occupantCardH() - 24;
            // The box is PORTRAIT - 12 wide, but the filter wraps at NOTE_W, the same width note
            // uses to draw the text.
            noteBox = new EditBox(font, cx - 168, noteY, PORTRAIT - 12, 18, Component.literal("note"));
            // equals against a null pendingNoteFor is false, so with no draft the saved note is
            // used.
            boolean sameOne = entry.pokemonId().equals(pendingNoteFor);
            noteBox.setValue(sameOne && pendingNote != null ? pendingNote : entry.note());
            noteBox.setHint(Component.literal("type a note here"));
            noteBox.setMaxLength(140);
            // Records the occupant with the draft, so the draft follows only this entry.
            noteBox.setResponder(t -> { pendingNote = t; pendingNoteFor = entry.pokemonId(); });
            noteBox.setFilter(s -> s.length() <= 140
                    && font.split(Component.literal(s), NOTE_W).size() <= NOTE_LINES);
            addRenderableWidget(noteBox);
            addRenderableWidget(Button.builder(Component.literal("Save"),
                    b -> { pendingNote = null; pendingNoteFor = null;
                           send(PastureActions.Action.SET_NOTE, entry.pokemonId(), 0, noteBox.getValue()); })
                    .bounds(cx - 48, noteY - 1, 36, 20).build());
        }

        // Only other players' listed entries get a buy button.
        if (!entry.mine() && entry.forSale()) {
            // A negative balance counts as affordable and is also not shown by footer; at balance
            // 500 and price 800 the button is red and disabled.
            boolean afford = view.balance() < 0 || view.balance() >= entry.price();
            var buy = Button.builder(
                    Component.literal((afford ? "§a" : "§c") + "Buy — $" + String.format("%,d", entry.price())),
                    b -> send(PastureActions.Action.BUY, entry.pokemonId(), 0, ""))
                    .bounds(cx - 70, bottom - 27, 140, 20).build();
            buy.active = afford;
            addRenderableWidget(buy);
        }
    }

    /**
     * The action travels as its enum ordinal, so the order of PastureActions.Action must match
     * wherever the packet is read; target is null for stall-wide actions.
     */
    private void send(PastureActions.Action action, UUID target, long value, String text) {
        PacketDistributor.sendToServer(
                new C2S_PastureActionPacket(view.pos(), action.ordinal(), target, value, text));
    }

    // ---- rendering ----------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop and the cards are drawn before super.render so the widgets paint on top of
        // them.
        background.render(g, width, height, partialTick);
        int cx = width / 2;

        // Same page split as init, so cards and widgets always describe the same page.
        if (page == 0) {
            renderStall(g, cx, mouseX, mouseY, partialTick);
        } else {
            renderOccupant(g, cx);
        }
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render, so footer labels sit above the widgets.
        footer(g, cx);
    }

    private static final int TITLE_Y    = 46;
    private static final int BYLINE_Y   = 72;
    private static final int SWATCH_Y = 86;             // theme colour swatches
    private static final int SWATCH = 10;               // one colour's swatch, px
    /**
     * Grid pitch, leaving 2 px between swatches.
     */
    private static final int SWATCH_PITCH = SWATCH + 2; // a swatch's slot, px

    /** The page's first face: which stall this is, and whose. */
    private void renderStall(GuiGraphics g, int cx, int mouseX, int mouseY, float partialTick) {
        int accent = accent();
        // Drives both the count in the header and its singular or plural wording.
        int n = view.entries().size();

        g.drawCenteredString(font,
                n == 0 ? "§8Nobody is out in the field yet"
                       : "§8" + n + (n == 1 ? " Pokemon lives here" : " Pokemon live here") + " §7— ▶ to meet them",
                cx, 32, 0xFFFFFF);

        // The title, grown to fit its room and pulsing in the theme colour.
        String title = pendingTitle != null && !pendingTitle.isEmpty() ? pendingTitle : view.displayTitle();
        // The title scales to fill 336 px, between 1× and 2×: 120 px of text gives 2.8, clamped to
        // 2; 240 px gives 1.4; 400 px gives 1.
        int room = 336;
        float scale = Math.min(2.0F, Math.max(1.0F, (float) room / Math.max(1, font.width(title))));
        // A 4-second sine cycle, so the brightness factor swings between 0.7 and 1.0.
        float pulse = 0.85F + 0.15F * Mth.sin((System.currentTimeMillis() % 4000) / 4000f * (float) (Math.PI * 2));
        g.pose().pushPose();
        // Translating before scaling keeps the title centred on cx at any scale.
        g.pose().translate(cx, TITLE_Y, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawCenteredString(font, title, 0, 0, shade(accent, pulse));
        g.pose().popPose();
        g.drawCenteredString(font, "§8kept by §7" + view.blockOwnerName(), cx, BYLINE_Y, 0xFFFFFF);

        // The field and sell panels replace the swatches and cards entirely.
        if (fieldMode && view.canManage()) {
            renderField(g, cx, accent);
            return;
        }
        if (sellMode) {
            renderSell(g, cx, accent);
            return;
        }

        // Theme colour swatches - click one to pick it.
        if (view.canManage()) {
            int[] sw = swatchOrigin();
            int hovered = swatchIndexAt(mouseX, mouseY);
            for (int i = 0; i < PastureTheme.count(); i++) {
                // Eighteen swatches per row; swatch 20 lands in column 2 of row 1.
                int x = sw[0] + (i % 18) * SWATCH_PITCH;
                int y = sw[1] + (i / 18) * SWATCH_PITCH;
                boolean chosen = i == view.theme();
                boolean hot    = i == hovered;
                if (chosen || hot) {
                    // A 1 px frame, white for the chosen theme and grey for the hovered one.
                    g.fill(x - 1, y - 1, x + SWATCH + 1, y + SWATCH + 1,
                            0xFF000000 | (chosen ? 0xFFFFFF : 0x909090));
                }
                g.fill(x, y, x + SWATCH, y + SWATCH, 0xFF000000 | PastureTheme.COLORS[i]);
            }
            // Hovering previews the name; otherwise the current theme's name shows.
            String label = hovered >= 0 ? PastureTheme.name(hovered) : PastureTheme.name(view.theme());
            g.drawCenteredString(font, (hovered >= 0 ? "§f" : "§8") + label, cx, sw[1] + PastureTheme.rows() * SWATCH_PITCH + 2, 0xFFFFFF);
        }

        int top = cardsTop();
        int h = stallCardH();
        blurb(g, cx - CARD_W - 4, top, h, accent);
        members(g, cx + 4, top, h, accent, mouseX, mouseY);

        // Flag a description draft that differs from the saved one.
        if (view.canManage() && pendingDesc != null && !pendingDesc.equals(view.description())) {
            String mark = "unsaved";
            // Sits under the cards, but no higher than 88 px above the screen bottom.
            int markY = Math.max(cardsTop() + stallCardH() + 4, height - 88);
            // Right-aligned to the right card's outer edge at cx + CARD_W.
            g.drawString(font, "§6" + mark, cx + CARD_W - font.width(mark), markY, 0xFFFFFF);
        }
    }

    /** The stall's size and shape, and how much pasture it actually gives. */
    private void renderField(GuiGraphics g, int cx, int accent) {
        int x = cx - 176;
        int y = panelTop() + 40;
        int w = 352;
        int h = 130;
        // Darkened border, then the card fill, as card draws it.
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF000000 | darken(accent));
        g.fill(x, y, x + w, y + h, PANEL);
        g.drawString(font, "§lGRAZING FIELD", x + 8, y + 7, accent | 0xFF000000);
        g.fill(x + 8, y + 19, x + w - 8, y + 20, 0x40FFFFFF);

        var f = view.field();
        int sizeX = x + 12;
        // A circle shows its radius; a square shows size × 2 as its width.
        String size = f.kind() == 2 ? "§7redraw to resize"
                : f.kind() == 0 ? "radius §f" + f.size() : "width §f" + f.size() * 2;
        g.drawCenteredString(font, "§7" + size, sizeX + 74, y + 70, 0xFFFFFF);

        int area = f.area();
        // 2304 is nine 16×16 chunks, matching the limit in the text below.
        int cap = 2304;
        g.drawString(font, "§7Ground: §f" + String.format("%,d", area) + " §7/ " + String.format("%,d", cap) + " blocks",
                x + 180, y + 62, 0xFFFFFF);
        int barX = x + 180;
        int barY = y + 76;
        int barW = w - 192;
        g.fill(barX, barY, barX + barW, barY + 6, 0x50FFFFFF);
        // Fill width is barW × area / cap, held to barW: with a 160 px bar, 1152 blocks fill 80
        // px.
        g.fill(barX, barY, barX + Math.min(barW, barW * area / cap), barY + 6, 0xFF000000 | accent);

        g.drawString(font, "§7Your Pokemon roam inside this field - up to nine chunks of ground,",
                x + 12, y + 98, 0xFFFFFF);
        g.drawString(font, "§7whatever its shape. Sneak + right-click the stall to see it.", x + 12, y + 110, 0xFFFFFF);
    }

    /** The sell screen: counts for every Pokemon of yours parked here. */
    private void renderSell(GuiGraphics g, int cx, int accent) {
        int x = cx - 176;
        int y = panelTop() + 40;
        int w = 352;
        int h = 130;
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF000000 | darken(accent));
        g.fill(x, y, x + w, y + h, PANEL);
        g.drawString(font, "§lSELL YOUR POKEMON", x + 8, y + 7, accent | 0xFF000000);
        g.fill(x + 8, y + 19, x + w - 8, y + 20, 0x40FFFFFF);

        // All three counts come from mineCount, so they cover only your own entries.
        g.drawString(font, "§7Yours here: §f" + mineCount(e -> true), x + 200, y + 34, 0xFFFFFF);
        g.drawString(font, "§7Listed: §a" + mineCount(PastureView.Entry::saleEnabled), x + 200, y + 48, 0xFFFFFF);
        // Entries at price 0 or below are the ones List All would skip.
        g.drawString(font, "§7Need a price: §f" + mineCount(e -> e.price() <= 0), x + 200, y + 62, 0xFFFFFF);

        g.drawString(font, "§7Price All sets one price on every Pokemon of yours here.",
                x + 12, y + 98, 0xFFFFFF);
        g.drawString(font, "§7List All puts every priced one up for sale.",
                x + 12, y + 110, 0xFFFFFF);
    }

    private int[] swatchOrigin() {
        // 18 swatches at 12 px pitch less the last 2 px gap, so the grid is centred on the screen.
        int total = 214;
        return new int[] { width / 2 - total / 2, SWATCH_Y };
    }

    private int swatchIndexAt(double mx, double my) {
        int[] o = swatchOrigin();
        for (int i = 0; i < PastureTheme.count(); i++) {
            int x = o[0] + (i % 18) * SWATCH_PITCH;
            int y = o[1] + (i / 18) * SWATCH_PITCH;
            // Uses render's grid; a point in the 2 px gaps matches nothing and returns -1.
            if (mx >= x && mx < x + SWATCH && my >= y && my < y + SWATCH) return i;
        }
        return -1;
    }

    /**
     * Below the swatch rows and their name label, which sits at rows × pitch + 2.
     */
    private int cardsTop()   { return SWATCH_Y + PastureTheme.rows() * SWATCH_PITCH + 16; }

    /** Left: the block's own description, typed by its owner. */
    private void blurb(GuiGraphics g, int x, int y, int h, int accent) {
        card(g, x, y, h, accent);
        g.drawString(font, "§lABOUT THIS PASTURE", x + 8, y + 7, accent | 0xFF000000);
        g.fill(x + 8, y + 19, x + CARD_W - 8, y + 20, 0x40FFFFFF);

        // The draft is shown live as the owner types.
        String text = pendingDesc != null ? pendingDesc : view.description();
        if (text == null || text.isEmpty()) {
            // Managers are invited to write; visitors get a plain notice.
            wrapped(g, view.canManage()
                            ? "§8Write a blurb below. Visitors see it here."
                            : "§8This stall has no description yet.",
                    x + 8, y + 26, NOTE_W, 3, 0xFFFFFF);
            return;
        }
        // Clips to the card so long text cannot paint outside it.
        g.enableScissor(x, y, x + CARD_W, y + h);
        var lines = font.split(Component.literal(text), NOTE_W);
        // Stops at descLines, the same limit the editor's filter enforces.
        for (int i = 0; i < lines.size() && i < descLines(); i++) {
            g.drawString(font, lines.get(i), x + 8, y + 26 + i * LINE_H, 0xFFDDDDDD);
        }
        g.disableScissor();
    }

    /** Right: who may add, with their heads. */
    private void members(GuiGraphics g, int x, int y, int h, int accent, int mouseX, int mouseY) {
        card(g, x, y, h, accent);
        g.drawString(font, "§lWHO MAY ADD POKEMON", x + 8, y + 7, accent | 0xFF000000);
        g.fill(x + 8, y + 19, x + CARD_W - 8, y + 20, 0x40FFFFFF);
        // At most two lines; memberRowsTop assumes the same.
        wrapped(g, MEMBER_HINT, x + 8, y + 24, NOTE_W, 2, 0xFFFFFF);

        int rowY = memberRowsTop(y);
        g.enableScissor(x, y, x + CARD_W, y + h);
        for (var m : view.members()) {
            // Rows that would overflow the card are not drawn; mouseClicked stops at the same
            // point.
            if (rowY + MEMBER_ROW > y + h) break;
            drawHead(g, m, x + 8, rowY);
            // A missing or blank name shows as "?".
            String name = m.name() != null && !m.name().isBlank() ? m.name() : "?";
            g.drawString(font, (m.owner() ? "§f" : "§7") + name, x + 20, rowY, 0xFFFFFF);
            if (m.owner()) {
                g.drawString(font, "§6owner", x + CARD_W - 8 - font.width("owner"), rowY, 0xFFFFFF);
            } else if (view.canManage()) {
                // The remove mark is drawn only for non-owners and only for managers, with the
                // hover box mouseClicked tests.
                int bx = x + CARD_W - 8 - font.width("✕");
                boolean hover = mouseX >= bx - 2 && mouseX <= bx + font.width("✕") + 2
                        && mouseY >= rowY - 1 && mouseY <= rowY + LINE_H - 1;
                g.drawString(font, (hover ? "§c" : "§8") + "✕", bx, rowY, 0xFFFFFF);
            }
            rowY += MEMBER_ROW;
        }
        // Shown when the list has at most one row.
        if (view.members().size() <= 1) {
            g.drawString(font, "§8Nobody else yet.", x + 8, rowY + 2, 0xFFFFFF);
        }
        g.disableScissor();
    }

    /** Where the member rows start, below the hint's actual height. */
    private int memberRowsTop(int cardY) {
        // Rows start 4 px below the hint's real line count, at most two.
        int lines = Math.min(2, font.split(Component.literal(MEMBER_HINT), NOTE_W).size());
        return cardY + 24 + lines * LINE_H + 4;
    }

    /** A trusted player's head - from the tab list, else the default skin. */
    private void drawHead(GuiGraphics g, PastureView.Member m, int x, int y) {
        try {
            // Uses the tab-list skin when that player is known to the connection; otherwise the
            // default skin picked from the UUID.
            var li = minecraft == null || minecraft.getConnection() == null
                    ? null : minecraft.getConnection().getPlayerInfo(m.id());
            if (li != null) PlayerFaceRenderer.draw(g, li.getSkin(), x, y, HEAD);
            else PlayerFaceRenderer.draw(
                    g, DefaultPlayerSkin.get(m.id()), x, y, HEAD);
        } catch (Throwable ignored) {
            // A failed head isn't worth killing the screen for.
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are handled here only on the overview with swatches and cards showing.
        if (page == 0 && view.canManage() && !fieldMode && !sellMode) {
            int swatch = swatchIndexAt(mouseX, mouseY);
            if (swatch >= 0) {
                // A click on a swatch sends that theme index and consumes the click.
                send(PastureActions.Action.SET_THEME, null, swatch, "");
                return true;
            }
            // Same geometry as members(): right card at cx + 4, same row start, pitch and cut-off.
            int x = width / 2 + 4;
            int top = cardsTop();
            int h = stallCardH();
            int rowY = memberRowsTop(top);
            for (var m : view.members()) {
                if (rowY + MEMBER_ROW > top + h) break;
                if (!m.owner()) {
                    int bx = x + CARD_W - 8 - font.width("✕");
                    if (mouseX >= bx - 2 && mouseX <= bx + font.width("✕") + 2
                            && mouseY >= rowY - 1 && mouseY <= rowY + LINE_H - 1) {
                        // Sends the member's id and name together.
                        send(PastureActions.Action.UNTRUST, m.id(), 0, m.name());
                        return true;
                    }
                }
                rowY += MEMBER_ROW;
            }
        }
        // Anything else falls through to the widgets.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void renderOccupant(GuiGraphics g, int cx) {
        var entry = current();
        if (entry == null) return;
        // The Pokemon is rebuilt from the entry each frame using the client level's registries; it
        // may be null, which both cards handle.
        Pokemon pokemon = PastureView.rebuild(entry, Minecraft.getInstance().level.registryAccess());

        // The page number doubles as the occupant's 1-based position.
        g.drawCenteredString(font, "§8" + page + " §7of §8" + view.entries().size(), cx, 32, 0xFFFFFF);

        // Cards share one height so the two columns read as a pair.
        int panelY = panelTop();
        int panelH = occupantCardH();
        // LEFT: the Pokemon - name, sprite, level, owner.
        portrait(g, entry, pokemon, cx - CARD_W - 4, panelY, panelH);
        // RIGHT: species facts, held item, IVs and EVs.
        details(g, entry, pokemon, cx + 4, panelY, panelH);
    }

    /** Left card: the Pokemon herself. */
    private void portrait(GuiGraphics g, PastureView.Entry entry, Pokemon pokemon, int x, int y, int h) {
        // The theme accent is read fresh, so a theme change shows without a rebuild.
        card(g, x, y, h, accent());

        // Everything in the portrait column is clipped to the card, so a long name
        // or an unlucky note can never paint across the card's edge.
        g.enableScissor(x, y, x + CARD_W, y + h);
        if (pokemon != null) {
            // A missing sprite skips the image but keeps the text.
            ResourceLocation sprite = safe(pokemon::getSprite, null);
            if (sprite != null) {
                // The sprite, centred in the card.
                int px = x + (CARD_W - PORTRAIT) / 2;
                int py = y + 18;
                g.blit(sprite, px, py, 0, 0, PORTRAIT, PORTRAIT, PORTRAIT, PORTRAIT);
            }
        }

        // A null pokemon throws inside the lambda, and the fallback is used instead.
        String name = safe(() -> pokemon.getSpecies().getName(), "Unknown");
        String nick = safe(() -> pokemon.getNickname().getString(), "");
        // A nickname shows only when non-blank and different from the species, with the species in
        // brackets.
        String title = nick != null && !nick.isBlank() && !nick.equals(name) ? nick + " §7(" + name + ")" : name;
        g.drawCenteredString(font, "§f§l" + title, x + CARD_W / 2, y + 6, 0xFFFFFF);

        int lvl = safe(() -> pokemon.getPokemonLevel(), 0);
        boolean shiny = safe(() -> pokemon.isShiny(), false);
        // The three lines below the sprite step down by 12 px each.
        g.drawCenteredString(font, "§7Lv " + lvl + (shiny ? "  §e✦ Shiny" : ""),
                x + CARD_W / 2, y + 24 + PORTRAIT, 0xFFFFFF);
        g.drawCenteredString(font, (entry.mine() ? "§b" : "§8") + "owned by " + entry.ownerName(),
                x + CARD_W / 2, y + 36 + PORTRAIT, 0xFFFFFF);
        // Listed entries show their price; priced but unlisted and unpriced entries are told
        // apart.
        String tag = entry.forSale()
                ? "§a$" + String.format("%,d", entry.price())
                : entry.price() > 0 ? "§8priced, not listed" : "§8not for sale";
        g.drawCenteredString(font, tag, x + CARD_W / 2, y + 48 + PORTRAIT, 0xFFFFFF);

        note(g, entry, x, y, h);
        g.disableScissor();
    }

    /** A line of your own, pinned below the sale tag - separator, then centred lines. */
    private void note(GuiGraphics g, PastureView.Entry entry, int x, int y, int h) {
        boolean editable = entry.mine();
        // The editor's strip at the bottom is reserved only for the owner.
        int reserved = editable ? 26 : 4;                 // the editor claims its own strip
        int bottom = y + h - reserved;
        int top = bottom - NOTE_LINES * LINE_H;
        // With h 268 and an editor, the note spans y + 212 to y + 242, clear of y + 168; at h 171
        // it would start at y + 115, so nothing is drawn.
        if (top < y + 40 + PORTRAIT) return;              // too short a card leaves no room for the note

        // A separator, then the note or, for its owner, a hint.
        g.fill(x + 8, top - 6, x + CARD_W - 8, top - 5, 0x30FFFFFF);
        // The draft shows only when it belongs to this occupant.
        boolean draft = entry.pokemonId().equals(pendingNoteFor) && pendingNote != null;
        String text = draft ? pendingNote : entry.note();
        if (text == null || text.isEmpty()) {
            if (editable) g.drawCenteredString(font, "§8write a note below", x + CARD_W / 2, top + 10, 0xFFFFFF);
            return;
        }
        g.enableScissor(x, top - 4, x + CARD_W, bottom);
        var lines = font.split(Component.literal(text), NOTE_W);
        for (int i = 0; i < lines.size() && i < NOTE_LINES; i++) {
            var line = lines.get(i);
            // Each wrapped line is centred on the card by its own width.
            g.drawString(font, line, x + CARD_W / 2 - font.width(line) / 2, top + i * LINE_H, 0xFFE8E8E8);
        }
        g.disableScissor();
    }

    /** Right card: every detail the block holds. */
    private void details(GuiGraphics g, PastureView.Entry entry, Pokemon pokemon, int x, int y, int h) {
        card(g, x, y, h, accent());
        // With no rebuilt Pokemon, the card shows only an error line.
        if (pokemon == null) {
            // The record's Pokemon could not be rebuilt.
            g.drawString(font, "§cThis record could not be read.", x + 8, y + 8, 0xFFFFFF);
            return;
        }
        g.enableScissor(x, y, x + CARD_W, y + h);
        int row = y + 8;

        // Each line call draws one label-value row and returns the next row's y, 11 px lower.
        row = line(g, x, row, "Species", safe(() -> pokemon.getSpecies().getName(), "?"));
        row = line(g, x, row, "Form", safe(() -> pokemon.getForm().getName(), "—"));
        row = line(g, x, row, "Gender", safe(() -> pokemon.getGender().name(), "—"));
        row = line(g, x, row, "Nature", safe(() -> pokemon.getNature().getSerializedName(), "—"));
        row = line(g, x, row, "Ability", safe(() -> pokemon.getAbility().getName(), "—"));
        row = line(g, x, row, "Held", safe(() -> pokemon.getHeldItem().getHoverName().getString(), "none"));
        row = line(g, x, row, "Growth", safe(() -> pokemon.getGrowth().value().getName().getString(), "—"));
        row = line(g, x, row, "Palette", safe(() -> pokemon.getPalette().getName(), "—"));
        row = line(g, x, row, "Friendship", String.valueOf(safe(pokemon::getFriendship, 0)));
        // Eggs read "egg" first; otherwise the unbreedable flag decides no or yes.
        row = line(g, x, row, "Breedable",
                safe(pokemon::isEgg, false) ? "egg" : safe(() -> pokemon.hasFlag("unbreedable"), false)
                        ? "§cno" : "§ayes");
        row = line(g, x, row, "Original", safe(pokemon::getOriginalTrainer, "—"));

        row += 4;
        g.drawString(font, "§7§lIVs", x + 8, row, 0xFFFFFF);
        row += LINE_H + 1;
        // Any failing stat read shows 0.
        row = stats(g, x, row, s -> safe(() -> pokemon.getIVs().getStat(s), 0));
        row += 2;
        g.drawString(font, "§7§lEVs", x + 8, row, 0xFFFFFF);
        row += LINE_H + 1;
        stats(g, x, row, s -> safe(() -> pokemon.getEVs().getStat(s), 0));
        g.disableScissor();
    }

    /** HP Atk Def / SpA SpD Spe, laid out by hand. */
    private int stats(GuiGraphics g, int x, int row, StatGet get) {
        var all = new BattleStatsType[]{
                BattleStatsType.HP,
                BattleStatsType.ATTACK,
                BattleStatsType.DEFENSE,
                BattleStatsType.SPECIAL_ATTACK,
                BattleStatsType.SPECIAL_DEFENSE,
                BattleStatsType.SPEED};
        String[] names = {"HP", "Atk", "Def", "SpA", "SpD", "Spe"};
        int colW = 52;
        for (int i = 0; i < all.length; i++) {
            // Two rows of three 52 px columns: index 4 lands in column 1 of the second row.
            int cx = x + 8 + (i % 3) * colW;
            int cy = row + (i / 3) * (LINE_H + 1);
            g.drawString(font, "§8" + names[i] + " §f" + get.get(all[i]), cx, cy, 0xFFFFFF);
        }
        // Returns the y just below both rows.
        return row + 2 * (LINE_H + 1);
    }

    @FunctionalInterface
    private interface StatGet { int get(BattleStatsType type); }

    private int line(GuiGraphics g, int x, int row, String label, String value) {
        g.drawString(font, "§8" + label, x + 8, row, 0xFFFFFF);
        // Values start at a fixed 78 px column, so all the labels line up.
        g.drawString(font, "§f" + value, x + 78, row, 0xFFFFFF);
        return row + LINE_H + 1;
    }

    private int wrapped(GuiGraphics g, String text, int x, int y, int w, int maxLines, int color) {
        var lines = font.split(Component.literal(text), w);
        // Returns the y below the lines actually drawn, at most maxLines.
        int drawn = Math.min(lines.size(), maxLines);
        for (int i = 0; i < drawn; i++) g.drawString(font, lines.get(i), x, y + i * LINE_H, color);
        return y + drawn * LINE_H;
    }

    /** A framed panel with the pasture's border colour. */
    private void card(GuiGraphics g, int x, int y, int h, int accent) {
        // The 2 px border in the darkened accent, then the fill on top.
        g.fill(x - 2, y - 2, x + CARD_W + 2, y + h + 2, 0xFF000000 | darken(accent));
        g.fill(x, y, x + CARD_W, y + h, PANEL);
    }

    private void footer(GuiGraphics g, int cx) {
        // Labels over the bottom row of controls.
        int bottom = height - 14 - 32;
        if (page == 0) {
            int hy = bottom - 10;
            if (view.canDeposit()) {
                g.drawString(font, "§7Put out party slot:", cx - 170, hy, 0xFFFFFF);
            }
            if (view.canManage()) {
                g.drawString(font, "§7Let a friend add their own:", cx + 26, hy, 0xFFFFFF);
            }
        }
        // A negative balance hides the line, the same case treated as affordable for buying.
        if (view.balance() >= 0) {
            g.drawCenteredString(font, "§2Balance: §a$" + String.format("%,d", view.balance()), cx, height - 14, 0xFFFFFF);
        }
    }

    private static String tail(String id) {
        if (id == null) return null;
        int i = id.indexOf(':');
        // "a:b" gives "b"; a string without a colon comes back unchanged.
        return i < 0 ? id : id.substring(i + 1);
    }

    private static int darken(int rgb) {
        // Each channel is divided by 3 and alpha is dropped: 0x9060F0 gives 0x302050.
        int r = (rgb >> 16 & 255) / 3, g = (rgb >> 8 & 255) / 3, b = (rgb & 255) / 3;
        return r << 16 | g << 8 | b;
    }

    /** A theme colour scaled by f, each channel clamped to 255. */
    private static int shade(int rgb, float f) {
        // 0xFF8040 at 0.7 gives channels 178, 89 and 44, truncated; the clamp only matters when f
        // is above 1.
        int r = (int) ((rgb >> 16 & 0xFF) * f);
        int g = (int) ((rgb >> 8 & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * f);
        // Alpha is always set to opaque.
        return 0xFF000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    @FunctionalInterface
    private interface Get<T> { T get(); }

    private static <T> T safe(Get<T> g, T fallback) {
        try {
            // A null result or any throwable, including one from a null Pokemon, becomes the
            // fallback, so one bad field cannot stop the card.
            T v = g.get();
            return v == null ? fallback : v;
        } catch (Throwable t) {
            return fallback;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind this screen.
        return false;
    }
}
