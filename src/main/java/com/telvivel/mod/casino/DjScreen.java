/*
 * Shows the booth's library as a filterable, scrollable list beside a panel of the booth's current
 * state, and turns button presses into action packets aimed at the booth's position. Typing in the
 * search box rewrites the filter and rebuilds the shown list through refilter, which also drops a
 * pick that no longer matches; clicking a list row sets the pick that the Queue, Play Next and
 * Tune In buttons send. Each tick closes the screen once the player leaves reach, and otherwise
 * refreshes the buttons from the pick and from the state Views.dj returns for the booth, which
 * render also reads every frame. A library whose entries all have zero seconds switches the whole
 * screen to a radio layout with one action button and no queue.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Dj;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.net.DjNet;
import com.primeapi.mod.casino.net.DjState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/** The music catalogue. Search, pick a track, read the queue, see what's playing. */
final class DjScreen extends Screen {

    /**
     * Panel size in GUI pixels; init centres it, so left and top go negative when the window is
     * smaller than 440 by 252.
     */
    private static final int W = 440;
    private static final int H = 252;
    /**
     * The list shows ROWS rows of ROW pixels, 168 pixels in all; clicks, scroll clamping and the
     * scroll bar all assume that height.
     */
    private static final int ROW = 12;
    private static final int ROWS = 14;
    private static final int LIST_W = 250;
    /**
     * At most seven queue entries are drawn; any beyond that are summed up as a count.
     */
    private static final int QUEUE_ROWS = 7;
    private static final int GLASS = 0xF0120A1E;
    private static final int PANEL = 0xF01C1030;
    private static final int ROW_HOT = 0x40FF4FD8;
    private static final int ROW_PICKED = 0x70FF4FD8;
    private static final int LINE = 0xFFC9A227;
    private static final int PINK = 0xFF4FD8;
    private static final int GOLD = 0xF2D27A;
    private static final int PALE = 0xE8E0F0;
    private static final int DIM = 0x8C7FA0;
    /** How far from the booth the screen stays open. */
    private static final double REACH = 6;

    /**
     * Made immutable so the reach check and every packet use a fixed position.
     */
    private final BlockPos core;
    /**
     * Fixed at construction; refilter reads it but never changes it.
     */
    private final List<DjNet.Track> library;
    /**
     * The filtered subset in library order, rebuilt by refilter and indexed by scroll and by
     * clicks.
     */
    private final List<DjNet.Track> shown = new ArrayList<>();
    /** Whether the library lists radio stations rather than tracks. */
    private final boolean radio;

    /**
     * Widgets are rebuilt by every init, which runs again on resize; filter, scroll and picked are
     * fields, so they survive it and the box refills with the old text.
     */
    private EditBox search;
    /**
     * In radio mode next and skip stay null, so tick returns before touching them.
     */
    private Button queue;
    private Button next;
    private Button skip;
    private String filter = "";
    /**
     * Index in shown of the first visible row.
     */
    private int scroll;
    /**
     * The row the player last clicked, matched with equals; cleared when the filter hides it.
     */
    private DjNet.Track picked;

    /**
     * Top-left corner of the panel, set in init and used by every draw and hit test.
     */
    private int left;
    private int top;

    DjScreen(BlockPos core, List<DjNet.Track> library) {
        super(Component.literal("DJ Booth"));
        this.core = core.immutable();
        // An empty library fails the radio test below, so it gets the track layout and the
        // empty-library message.
        this.library = List.copyOf(library);
        // A library made only of zero-length entries is a list of stations.
        this.radio = !library.isEmpty() && library.stream().allMatch(t -> t.seconds() == 0);
    }

    @Override
    protected void init() {
        // Centres the panel; in a 900-pixel-wide window, left is (900 - 440) / 2 = 230.
        left = (width - W) / 2;
        top = (height - H) / 2;

        search = new EditBox(font, left + 8, top + 22, LIST_W - 8, 14, Component.literal("Search"));
        search.setHint(Component.literal(radio ? "Search the stations" : "Search by title or feel").withColor(DIM));
        search.setValue(filter);
        // Every edit resets scroll to the top so the view cannot sit past the end of a shorter
        // list.
        search.setResponder(text -> {
            filter = text;
            scroll = 0;
            refilter();
        });
        addRenderableWidget(search);

        // The action buttons sit 4 pixels under the list: top + 40 + 12 * 14 + 4 = top + 212.
        int y = top + 40 + ROW * ROWS + 4;
        // The right column starts 14 pixels past the list and is 440 - 250 - 22 = 168 wide; render
        // recomputes the same two values.
        int rx = left + LIST_W + 14;
        int rw = W - LIST_W - 22;
        if (radio) {
            // A station has no queue and no skip; tuning in is the only action.
            queue = addRenderableWidget(Button.builder(Component.literal("Tune In"), b -> send(5))
                .bounds(left + 8, y, LIST_W - 8, 18).build());
        } else {
            queue = addRenderableWidget(Button.builder(Component.literal("Queue"), b -> send(1))
                .bounds(left + 8, y, 120, 18).build());
            next = addRenderableWidget(Button.builder(Component.literal("Play Next"), b -> send(2))
                .bounds(left + 8 + 126, y, 116, 18).build());
            // Skipping sends code 3 with a zero argument, so it needs no pick.
            skip = addRenderableWidget(Button.builder(Component.literal("Vote to Skip"), b -> act(3, 0))
                .bounds(rx, top + 98, rw, 18).build());
        }
        // Only operators may switch the music for everyone; anyone may mute it for themselves.
        boolean power = minecraft != null && minecraft.player != null && minecraft.player.hasPermissions(2);
        // Operators split the bottom row: mute takes 74 pixels and the toggle gets 168 - 74 - 6 =
        // 88; everyone else gets a full-width mute button.
        int muteW = power ? 74 : rw;
        // The label is reset after toggling so it shows the new muted state.
        addRenderableWidget(Button.builder(muteLabel(), b -> {
            DjClient.mute(!DjClient.muted());
            b.setMessage(muteLabel());
        }).bounds(rx, top + H - 26, muteW, 18).build());
        if (power) {
            // Sends code 4 with a zero argument; no pick is needed.
            addRenderableWidget(Button.builder(Component.literal("Music On / Off"), b -> act(4, 0))
                .bounds(rx + muteW + 6, top + H - 26, rw - muteW - 6, 18).build());
        }
        // setValue ran before the responder was attached, so shown is built here explicitly.
        refilter();
        setInitialFocus(search);
    }

    private static Component muteLabel() {
        return Component.literal(DjClient.muted() ? "Unmute" : "Mute for Me");
    }

    private void refilter() {
        shown.clear();
        // A case-insensitive substring test on title or feel; a blank or whitespace-only filter
        // keeps every entry, and "chill" matches a feel of "Chill Jazz".
        String words = filter.trim().toLowerCase(Locale.ROOT);
        for (DjNet.Track t : library) {
            if (words.isEmpty()
                || t.title().toLowerCase(Locale.ROOT).contains(words)
                || t.feel().toLowerCase(Locale.ROOT).contains(words)) {
                shown.add(t);
            }
        }
        // Drops a pick the filter hid, so the buttons cannot send a row the player no longer sees.
        if (picked != null && !shown.contains(picked)) picked = null;
    }

    private void send(int action) {
        // Does nothing without a pick; tick greys these buttons out in that case as well.
        if (picked != null) act(action, Dj.number(picked.id()));
    }

    private void act(int action, long a) {
        // Every action leaves as one packet carrying the booth position, the code, one argument
        // and a trailing zero.
        PacketDistributor.sendToServer(new CasinoNet.Act(core, action, a, 0L));
    }

    @Override
    public void tick() {
        // Closes when the player is more than REACH blocks from the block's bottom centre,
        // comparing squared distances against 36 to avoid a square root; a missing player also
        // closes it.
        if (minecraft == null || minecraft.player == null
            || minecraft.player.distanceToSqr(core.getX() + 0.5, core.getY(), core.getZ() + 0.5) > REACH * REACH) {
            onClose();
            return;
        }
        // Button states are recomputed every tick, so they follow both the pick and the booth
        // state without waiting for a click.
        queue.active = picked != null;
        if (radio) return;
        next.active = picked != null;
        DjState state = Views.dj(core);
        // Skip is active only while something plays; once a vote exists the label adds the tally,
        // such as "Vote to Skip  2 of 3".
        skip.active = state.playing();
        skip.setMessage(Component.literal(
            state.votes() > 0 ? "Vote to Skip  " + state.votes() + " of " + state.needed() : "Vote to Skip"));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        super.renderBackground(g, mx, my, partialTick);
        // The border is drawn first one pixel larger, then the gradient covers all of it except
        // that outer ring.
        g.fill(left - 1, top - 1, left + W + 1, top + H + 1, LINE);
        g.fillGradient(left, top, left + W, top + H, GLASS, PANEL);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        super.render(g, mx, my, partialTick);

        g.drawString(font, radio ? "PRIME RADIO" : "PRIME DJ", left + 8, top + 7, PINK, false);
        String count = shown.size() + " of " + library.size() + (radio ? " stations" : " tracks");
        // Right-aligned against the list's right edge.
        g.drawString(font, count, left + LIST_W - font.width(count), top + 7, DIM, false);

        // The library, scrolled.
        int listTop = top + 40;
        g.fill(left + 7, listTop - 1, left + LIST_W + 1, listTop + ROW * ROWS + 1, 0x60000000);
        // Clamped every frame because shown can shrink; with 20 entries, scroll stays between 0
        // and 6.
        scroll = Mth.clamp(scroll, 0, Math.max(0, shown.size() - ROWS));
        for (int i = 0; i < ROWS && scroll + i < shown.size(); i++) {
            DjNet.Track t = shown.get(scroll + i);
            int y = listTop + i * ROW;
            // Hover uses the same bounds as mouseClicked; a picked row keeps its stronger
            // highlight even when hovered.
            boolean hot = mx >= left + 8 && mx < left + LIST_W && my >= y && my < y + ROW;
            if (t.equals(picked)) {
                g.fill(left + 8, y, left + LIST_W, y + ROW, ROW_PICKED);
            } else if (hot) {
                g.fill(left + 8, y, left + LIST_W, y + ROW, ROW_HOT);
            }
            // Stations have no length, so they show their feel; tracks show their duration, and
            // the title gets whatever room remains.
            String side = radio ? fit(t.feel(), 104) : clock(t.seconds());
            g.drawString(font, fit(t.title(), LIST_W - 16 - font.width(side)), left + 11, y + 2, PALE, false);
            g.drawString(font, side, left + LIST_W - 3 - font.width(side), y + 2, DIM, false);
        }
        if (shown.isEmpty()) {
            g.drawString(font, library.isEmpty() ? "The library is empty." : "No track matches.", left + 12, listTop + 4, DIM, false);
        }
        if (shown.size() > ROWS) {
            // Scroll bar beside the list.
            int bar = Math.max(8, (ROW * ROWS * ROWS) / shown.size());
            int travel = ROW * ROWS - bar;
            // Maps scroll from 0 to size - ROWS onto that travel; this branch only runs with more
            // than ROWS entries, so the divisor is at least 1.
            int at = listTop + travel * scroll / Math.max(1, shown.size() - ROWS);
            g.fill(left + LIST_W + 2, at, left + LIST_W + 4, at + bar, LINE);
        }

        // The booth's state.
        int rx = left + LIST_W + 14;
        int rw = W - LIST_W - 22;
        DjState state = Views.dj(core);

        g.drawString(font, radio ? "ON THE RADIO" : "NOW PLAYING", rx, top + 22, GOLD, false);
        if (radio) {
            radioPanel(g, state, rx, rw);
        } else {
            if (state.playing()) {
                g.drawString(font, fit(state.title(), rw), rx, top + 34, PALE, false);
                // Elapsed seconds are game ticks since the start divided by 20, smoothed by
                // partialTick, never below zero and capped at the track length.
                double at = minecraft != null && minecraft.level != null
                    ? Math.max(0.0, (minecraft.level.getGameTime() + partialTick - state.started()) / 20.0)
                    : 0.0;
                at = Math.min(at, state.seconds());
                g.fill(rx, top + 48, rx + rw, top + 51, 0x60FFFFFF);
                // The filled width is elapsed over length, so 90 of 180 seconds fills 84 of 168
                // pixels; PINK has no alpha byte, so an opaque one is ORed in.
                g.fill(rx, top + 48, rx + (int) (rw * at / Math.max(1, state.seconds())), top + 51, 0xFF000000 | PINK);
                String times = clock((int) at) + " / " + clock(state.seconds());
                g.drawString(font, times, rx + rw - font.width(times), top + 55, DIM, false);
                if (DjClient.muted()) g.drawString(font, "Muted for you", rx, top + 55, PINK, false);
                // At most three credit lines, ending at top + 93, above the skip button at top +
                // 98.
                java.util.List<FormattedCharSequence> credit = font.split(Component.literal(state.credit()), rw);
                for (int i = 0; i < credit.size() && i < 3; i++) {
                    g.drawString(font, credit.get(i), rx, top + 66 + i * 9, DIM, false);
                }
            } else {
                g.drawString(font, state.on() ? "Starting..." : "The music is off.", rx, top + 34, DIM, false);
            }

            g.drawString(font, "UP NEXT", rx, top + 124, GOLD, false);
            java.util.List<String> queued = state.queue();
            if (queued.isEmpty()) {
                g.drawString(font, "Nothing queued; the booth picks.", rx, top + 136, DIM, false);
            }
            for (int i = 0; i < queued.size() && i < QUEUE_ROWS; i++) {
                // Entries are numbered from 1 and trimmed to the column width.
                g.drawString(font, fit((i + 1) + ". " + queued.get(i), rw), rx, top + 136 + i * 10, PALE, false);
            }
            if (queued.size() > QUEUE_ROWS) {
                // With 10 queued, this reads "and 3 more".
                g.drawString(font, "and " + (queued.size() - QUEUE_ROWS) + " more", rx, top + 136 + QUEUE_ROWS * 10, DIM, false);
            }
        }
    }

    /**
     * Draws the right column in radio mode; the song line comes from DjClient, not from the booth
     * state.
     */
    private void radioPanel(GuiGraphics g, DjState state, int rx, int rw) {
        if (!state.playing()) {
            g.drawString(font, state.on() ? "Tuning in..." : "The music is off.", rx, top + 34, DIM, false);
            return;
        }
        // The station reads as LIVE, not with a bar that fills, because it has no end.
        String live = "LIVE";
        g.drawString(font, fit(state.title(), rw - font.width(live) - 6), rx, top + 34, PALE, false);
        g.drawString(font, live, rx + rw - font.width(live), top + 34, PINK, false);

        String song = DjClient.song();
        // Shows the song title when DjClient has one; otherwise "Between songs" while DjClient
        // reports the radio playing, else "Tuning in...". The text is gold only when a song is
        // named.
        String said = !song.isEmpty() ? song
            : DjClient.radioPlaying() ? "Between songs" : "Tuning in...";
        java.util.List<FormattedCharSequence> lines = font.split(Component.literal(said), rw);
        for (int i = 0; i < lines.size() && i < 2; i++) {
            g.drawString(font, lines.get(i), rx, top + 48 + i * 10, song.isEmpty() ? DIM : GOLD, false);
        }
        if (DjClient.muted()) g.drawString(font, "Muted for you", rx, top + 70, PINK, false);
        java.util.List<FormattedCharSequence> credit = font.split(Component.literal(state.credit()), rw);
        for (int i = 0; i < credit.size() && i < 2; i++) {
            g.drawString(font, credit.get(i), rx, top + 84 + i * 9, DIM, false);
        }

        g.drawString(font, "LIVE RADIO", rx, top + 124, GOLD, false);
        java.util.List<FormattedCharSequence> how = font.split(Component.literal(
            "The station picks the songs. Pick a station and Tune In to change it for the whole floor."), rw);
        for (int i = 0; i < how.size() && i < 4; i++) {
            g.drawString(font, how.get(i), rx, top + 136 + i * 10, DIM, false);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int listTop = top + 40;
        if (button == 0 && mx >= left + 8 && mx < left + LIST_W && my >= listTop && my < listTop + ROW * ROWS) {
            // The row comes from the offset inside the list plus scroll: a click 30 pixels down
            // with scroll 5 picks shown index 7.
            int i = scroll + (int) ((my - listTop) / ROW);
            // Clicks below the last entry fall through to the widgets.
            if (i < shown.size()) {
                picked = shown.get(i);
                if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel step moves three rows, up for positive dy, under the same clamp as render;
        // super is never called, so widgets get no scroll events.
        scroll = Mth.clamp(scroll - (int) Math.signum(dy) * 3, 0, Math.max(0, shown.size() - ROWS));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the screen is open.
        return false;
    }

    private String fit(String text, int room) {
        if (font.width(text) <= room) return text;
        // Cuts the text so that it plus the ellipsis fits in room pixels.
        return font.plainSubstrByWidth(text, room - font.width("...")) + "...";
    }

    private static String clock(int seconds) {
        // Minutes are unpadded and seconds are two digits: 125 gives 2:05.
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
