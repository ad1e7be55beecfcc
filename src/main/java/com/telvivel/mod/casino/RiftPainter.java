/*
 * Draws one Anomaly Rift machine face per frame from the machine view at the current clock. It
 * works out which frame of the round is on show and how far into it the reels are. It then spins
 * or settles each of the five reels, and once all have landed it lights and strokes the paying
 * lines or the rift symbols. Headlines, the running win and the timed banners come last. Each
 * sound is gated by view.once under its own integer key, with ranges kept apart: below 100 per
 * reel, 100 plus frame, 500, 600 and 900.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.game.AnomalyRift;
import com.primeapi.mod.casino.game.Machine;
import com.primeapi.mod.casino.game.Round;
import com.primeapi.mod.casino.station.StationKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;

/**
 * Draws the Anomaly Rift machine screen: a 5x3 reel grid, its win lines, headlines and banners.
 */
final class RiftPainter {

    private RiftPainter() {}

    private static final float CELL = 2.3f;
    private static final float TOP = 3.2f;
    private static final float PAD = 0.12f;

    /**
     * Stops shown on the five reels when there is no round.
     */
    private static final int[] IDLE = {0, 6, 12, 18, 24};

    private static final int PINK = 0xFFFF2FD0, PALE_VOID = 0xFFD2B0FF;
    /**
     * Indexed by line number, one colour for each of the 20 lines.
     */
    private static final int[] LINE_COLORS = {
            PINK, 0xFF2FE9FF, 0xFFFFD23A, 0xFF39FF6A, 0xFFFF8A1E,
            PALE_VOID, 0xFFFF3344, 0xFF4F8CFF, 0xFFFFF0B0, 0xFF8CF0A0,
            0xFFFF9AE8, 0xFFB8F8FF, 0xFFE8C252, 0xFF9A4CFF, 0xFFFFB040,
            0xFF2FD860, 0xFFFF6A9A, 0xFF6AE0FF, 0xFFF0F0F0, 0xFFC86AFF
    };
    /**
     * Indexed by the winning symbol of a line.
     */
    private static final String[] NAMES = {"WILDS", "RIFTS", "CROWNS", "KEYS", "LANTERNS",
            "SHARDS", "GOLD", "MAGENTA", "CYAN", "VIOLET"};

    static void draw(BlockPos core, StationKind kind, PoseStack pose, MultiBufferSource buffers) {
        MachineView view = Views.machine(core);
        double now = SlotView.clock();
        pose.pushPose();
        float[] face = MachineArt.screen(pose, kind);
        float width = face[0], height = face[1];
        // Centres the five-cell grid across the screen width.
        float left = (width - 5 * CELL) / 2f;
        float bottom = TOP + 3 * CELL + 0.15f;

        MachineArt.fill(pose, buffers, 0, 0, width, height, 0.01f, 0xFF1B0733, 0xFF07020F);
        MachineArt.fill(pose, buffers, left - 0.15f, TOP - 0.15f,
                left + 5 * CELL + 0.15f, bottom + 0.15f, 0.015f, 0xFF2A0F4A, 0xFF12061F);

        Round round = view == null ? null : view.round();
        // Without a view, the time is a huge value, so every timing check below reads as long
        // finished.
        double tick = view == null ? Double.MAX_VALUE / 4 : view.tick(now);
        int frame = round == null ? 0 : view.frame(tick);
        boolean free = frame > 0;
        double rel = round == null ? Double.MAX_VALUE / 4 : tick - view.start(frame);
        int[] stops = round == null ? IDLE : round.frame(frame);
        // The whole grid counts as landed 4 ticks after the last reel's stop time; with no round
        // it is always landed.
        int last = Machine.riftStop(4, free) + 4;
        boolean landed = round == null || rel >= last;
        long stake = view == null || view.state == null ? 0 : view.state.bet();

        // Light the cells of every paying line
        List<AnomalyRift.Win> wins = new ArrayList<>();
        boolean[][] lit = new boolean[5][3];
        // Lines are only evaluated once the shown frame has landed and actually pays.
        boolean settle = round != null && landed && round.pays()[frame] > 0;
        if (settle) {
            for (int line = 0; line < 20; line++) {
                AnomalyRift.Win win = AnomalyRift.line(stops, line);
                if (win.pays() == 0) continue;
                wins.add(win);
                // Only the first run reels of a line are lit, each at the row that line takes on
                // that reel.
                for (int reel = 0; reel < win.run(); reel++) {
                    lit[reel][AnomalyRift.LINE_ROWS[line][reel]] = true;
                }
            }
        }
        // When the rift opens, the rift symbols on the grid light up
        boolean opened = round != null && landed && frame == 0
                && AnomalyRift.opens(AnomalyRift.rifts(stops));
        if (opened) {
            for (int reel = 0; reel < 5; reel++) {
                for (int row = 0; row < 3; row++) {
                    // Rift symbols are the ones shown as symbol 1; the OR keeps any cells already
                    // lit by lines.
                    lit[reel][row] |= AnomalyRift.shown(reel, stops[reel], row) == 1;
                }
            }
        }
        boolean lineWon = !wins.isEmpty();
        // During any event, cells that are not lit are drawn dimmed.
        boolean eventing = lineWon || opened;

        for (int reel = 0; reel < 5; reel++) {
            int at = Machine.riftStop(reel, free);
            double position;
            if (round == null || rel >= at) {
                // Stopped: a small damped wobble after landing
                double since = rel - at;
                // The wobble starts at 0, shrinks by a factor of e every 2.5 ticks and is cut off
                // after 10 ticks.
                position = stops[reel] + (round == null || since >= 10 ? 0
                        : 0.12 * Math.exp(-since / 2.5) * Math.sin(since * 1.6));
                // The key frame*8+reel stays distinct for each frame and reel, since reel is below
                // 8.
                if (round != null && view.once(frame * 8 + reel)) {
                    TableSounds.play(core, SoundEvents.NOTE_BLOCK_HAT.value(), 0.45f, 0.8f + 0.1f * reel);
                }
            } else {
                // Negative times count as the start of the spin.
                double spun = Math.max(0, rel) / at;
                // At spun 0 the reel sits (3+reel)*30 symbols past its stop, for example 90 for
                // reel 0 and 210 for reel 4; the power curve eases this to exactly the stop at
                // spun 1.
                position = stops[reel] + (3 + reel) * 30 * Math.pow(1 - spun, 1.6);
            }
            float cx = left + reel * CELL;
            long near = (long) Math.floor(position);
            // Six slots cover the three visible rows plus partial cells above and below while
            // moving; picture is given TOP and bottom as its limits.
            for (long slot = near - 2; slot <= near + 3; slot++) {
                // When position equals the stop, slot stop-1 sits at TOP, so the stop itself fills
                // the middle row.
                float cy = TOP + (float) (slot - position + 1) * CELL;
                // Reel strips are 30 symbols long.
                int symbol = AnomalyRift.symbol(reel, (int) Math.floorMod(slot, 30L));
                int row = (int) (slot - stops[reel] + 1);
                // Slots outside rows 0 to 2 never count as won.
                boolean won = landed && row >= 0 && row < 3 && lit[reel][row];
                int colour = eventing && !won ? MachineArt.DIM : 0xFFFFFFFF;
                MachineArt.picture(pose, buffers, MachineArt.RIFT, symbol, 10,
                        cx + PAD, cy + PAD, CELL - 2f * PAD, 0.04f, colour, TOP, bottom);
            }
        }

        if (lineWon) {
            // Stroke each winning line across the grid
            double pulse = 0.65 + 0.35 * Math.sin(now * 8);
            for (AnomalyRift.Win win : wins) {
                int[] rows = AnomalyRift.LINE_ROWS[win.line()];
                int colour = MachineArt.alpha(LINE_COLORS[win.line()], pulse);
                // A line with a run of n reels gets n-1 segments joining the centres of
                // consecutive cells.
                for (int reel = 0; reel + 1 < win.run(); reel++) {
                    MachineArt.stroke(pose, buffers,
                            left + reel * CELL + CELL / 2, TOP + rows[reel] * CELL + CELL / 2,
                            left + (reel + 1) * CELL + CELL / 2, TOP + rows[reel + 1] * CELL + CELL / 2,
                            0.16f, 0.06f, colour);
                }
            }
        }

        if (settle && view.once(100 + frame)) {
            // A win is big when the frame pays at least 2000 or is the jackpot frame.
            boolean big = round.pays()[frame] >= 2000 || round.jackpot() == frame;
            TableSounds.play(core, big ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
                    big ? 0.7f : 0.55f, big ? 1.2f : 0.9f + 0.05f * frame);
        }

        // Headlines
        MachineArt.words(pose, buffers, "JACKPOT " + PlayScreen.money(CasinoClient.jackpot()),
                width / 2, 0.35f, 0.1f, MachineArt.GOLD, 0, width - 0.6f);
        if (free) {
            MachineArt.words(pose, buffers, "FREE SPIN " + frame + " OF 10"
                    + "    x" + round.marks()[frame],
                    width / 2, 1.45f, 0.085f, PINK, 0, width - 0.6f);
        } else {
            MachineArt.words(pose, buffers, "20 LINES",
                    width / 2, 1.45f, 0.08f, PALE_VOID, 0, width - 0.6f);
        }
        if (round != null) {
            // The running total adds the current frame's pay only once it has landed.
            long running = round.paidBy(frame - 1) + (landed ? round.pays()[frame] : 0);
            if (running > 0) {
                MachineArt.words(pose, buffers, "WIN " + PlayScreen.money(MachineArt.paid(stake, running)),
                        width / 2, bottom + 0.55f, 0.13f, MachineArt.GOLD, 0, width - 0.6f);
            }
            if (lineWon) {
                AnomalyRift.Win lead = wins.get(0);
                // The highest-paying line leads, and the earliest line wins a tie.
                for (AnomalyRift.Win w : wins) if (w.pays() > lead.pays()) lead = w;
                long lineGain = MachineArt.paid(stake,
                        lead.pays() * 5L * round.marks()[frame]);
                MachineArt.words(pose, buffers, lead.run() + " " + NAMES[lead.symbol()]
                        + "  " + PlayScreen.money(lineGain), width / 2, bottom + 2.05f, 0.08f,
                        LINE_COLORS[lead.line()], 0, width - 0.6f);
            } else if (opened) {
                MachineArt.words(pose, buffers, AnomalyRift.rifts(stops) + " RIFTS",
                        width / 2, bottom + 2.05f, 0.08f, PINK, 0, width - 0.6f);
            }
            banners(core, view, round, tick, pose, buffers, width, stake);
        }
        pose.popPose();
    }

    /** Banners for the free spins opening, their total, and a jackpot. */
    private static void banners(BlockPos core, MachineView view, Round round, double tick,
                                PoseStack pose, MultiBufferSource buffers, float width, long stake) {
        int frames = round.count();
        // More than one frame means free spins follow the base spin.
        if (frames > 1) {
            // The opening banner waits 26 extra ticks when the base spin paid, then shows until
            // the first free spin starts.
            int opened = Machine.riftStop(4, false) + 4 + (round.pays()[0] > 0 ? 26 : 0);
            if (tick >= opened && tick < view.start(1)) {
                MachineArt.banner(pose, buffers, width, 5f, "THE RIFT OPENS",
                        "10 FREE SPINS, EVERY WIN RAISES THE MULTIPLIER",
                        PINK, (tick - opened) / 20.0);
                if (view.once(500)) TableSounds.play(core, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.3f);
            }
            int finalFrame = frames - 1, runStart = view.start(finalFrame);
            // The closing banner starts once the last free spin lands, 22 ticks later if it paid,
            // and lasts 44 ticks.
            int ends = runStart + Machine.riftStop(4, true) + 4
                    + (round.pays()[finalFrame] > 0 ? 22 : 0);
            if (tick >= ends && tick < ends + 44) {
                // The free-spin total excludes the base spin's pay.
                long free = round.total() - round.pays()[0];
                MachineArt.banner(pose, buffers, width, 5f, "THE RIFT PAID",
                        PlayScreen.money(MachineArt.paid(stake, free)), MachineArt.GOLD, (tick - ends) / 20.0);
                if (view.once(600)) TableSounds.play(core, free > 0 ? SoundEvents.PLAYER_LEVELUP
                        : SoundEvents.BEACON_DEACTIVATE, 0.6f, 1f);
            }
        }
        // The jackpot banner begins 80 ticks before the view's end tick and shows while the
        // machine has rested for less than 6.
        int posted = view.ticks() - 80;
        if (round.jackpot() >= 0 && tick >= posted && view.rested(SlotView.clock()) < 6) {
            MachineArt.banner(pose, buffers, width, 5f, "JACKPOT",
                    PlayScreen.money(view.state.jackpotWon()), MachineArt.GOLD, (tick - posted) / 20.0);
            if (view.once(900)) TableSounds.play(core, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }
    }
}
