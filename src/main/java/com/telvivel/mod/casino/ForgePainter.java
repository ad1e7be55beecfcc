/*
 * Draws the volcanic forge machine's face into the world each frame from the machine's current
 * view and the time on the slot clock. When there is no round, it shows a fixed pattern of stones.
 * When a round exists, the elapsed tick picks a stage: columns dropping in, then for each cascade
 * frame a glow, a shatter and a fall into the next frame, and finally a settled grid. Around the
 * grid it draws the jackpot total, the multiplier ladder, the running win and a jackpot banner.
 * Sounds are keyed through `view.once` with a separate id per stage and cascade.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.game.Round;
import com.primeapi.mod.casino.game.VolcanicForge;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;

/** Face of the volcanic forge machine: a 6x5 grid of stones whose winners burst and cascade, with the
 * multiplier ladder along the top. */
final class ForgePainter {
    private ForgePainter() {}

    private static final float CELL = 1.85F;
    private static final float TOP = 2.3F;
    private static final float PAD = 0.08F;
    /**
     * Length of one cascade in ticks: 16 of glow, then 6 of shatter, then 10 of falling, which is
     * 16 + 6 + 10 = 32.
     */
    private static final int CYCLE = 32;
    private static final int EMBER = 0xFFFF8A1E, PALE = 0xFFFFD08A;

    /**
     * Everything between `pushPose` and `popPose` uses the pose as set up by `MachineArt.screen`,
     * so the transform does not leak to later rendering.
     */
    static void draw(BlockPos core, StationKind kind, PoseStack pose, MultiBufferSource buffer) {
        MachineView view = Views.machine(core);
        double now = SlotView.clock();
        pose.pushPose();
        float[] shape = MachineArt.screen(pose, kind);
        float w = shape[0], h = shape[1];
        // Centres the six columns: the grid is 6 × 1.85 = 11.1 wide, so on a face of width 13.1 it
        // starts at 1.0. `bottom` is 2.3 + 5 × 1.85 = 11.55.
        float left = (w - CELL * 6) / 2F;
        float bottom = TOP + CELL * 5;
        MachineArt.fill(pose, buffer, 0, 0, w, h, 0.010F, 0xFF2A0806, 0xFF0C0201);
        MachineArt.fill(pose, buffer, left - 0.15F, TOP - 0.15F, left + CELL * 6 + 0.15F,
                bottom + 0.15F, 0.015F, 0xFF3A1206, 0xFF180502);
        Round round = view == null ? null : view.round();
        // `t` is only read when a round exists, and a round needs a view, so this fallback never
        // reaches the stage timing.
        double t = view == null ? 4.4942328371557893E307 : view.tick(now);
        long bet = view == null || view.state == null ? 0 : view.state.bet();

        int cascade = 0;
        int last = 0;
        double local = -1;

        if (round == null) {
            // idle attract: stones wandering
            for (int c = 0; c < 6; c++) {
                for (int r = 0; r < 5; r++) {
                    // Each cell gets a fixed symbol from 0 to 8 based on its position. For
                    // example, column 0, row 0 gives 4, and column 1, row 0 gives 11 % 9 = 2.
                    cell(pose, buffer, (c * 7 + r * 3 + 4) % 9, left, c, r, bottom, -1);
                }
            }
        } else {
            last = round.count() - 1;
            // The first 16 ticks of a round are the reel-in of frame 0, and only after that do
            // cascades begin.
            if (t < 16.0) {
                // reel in - columns stagger and drop
                int[] grid = round.frame(0);
                for (int c = 0; c < 6; c++) {
                    // Each column starts 1.4 ticks after the one to its left and takes 9 ticks.
                    // Column 5 starts at t = 7, so its progress reaches (16 − 7) / 9 = 1 exactly
                    // when the reel-in ends.
                    double column = (t - c * 1.4) / 9.0;
                    double p = MachineArt.ease(column);
                    for (int r = 0; r < 5; r++) {
                        // At progress 0 a stone sits 6 rows above its place, and at 1 it sits in
                        // its own row.
                        cell(pose, buffer, grid[VolcanicForge.cell(c, r)], left,
                                c, r - (1 - p) * 6, bottom, -1);
                    }
                }
                if (view.once(1)) {
                    TableSounds.play(core, SoundEvents.STONE_PLACE, 0.5F, 0.7F);
                }
            } else {
                // Chooses the cascade frame from the time since the reel-in, capped at the last
                // frame. For example, t = 90 gives floor(74 / 32) = 2 and local = 90 − 80 = 10,
                // which is the glow stage of cascade 2.
                cascade = (int) Math.min(last, Math.floor((t - 16.0) / (double) CYCLE));
                local = t - (16.0 + cascade * (double) CYCLE);
                int[] grid = round.frame(cascade);
                boolean[] win = winners(grid);
                // The glow, shatter and fall stages only run for frames that have a following
                // frame. The last frame drops to the static draw below.
                if (cascade < last && local < 16.0) {
                    // hold - the payers glow
                    double hot = 0.6 + 0.4 * Math.sin(now * 10);
                    for (int i = 0; i < 30; i++) {
                        if (win[i]) {
                            int c = i / 5, r = i % 5;
                            float x = left + c * CELL;
                            float y = TOP + r * CELL;
                            MachineArt.fill(pose, buffer, x, y, x + CELL, y + CELL, 0.030F,
                                    MachineArt.alpha(EMBER, 0.55 * hot), MachineArt.alpha(0xFF2A00, 0.55 * hot));
                        }
                        // Winning cells are drawn at full brightness, while every other stone is
                        // passed `MachineArt.DIM` as its peak.
                        cell(pose, buffer, grid[i], left, i / 5, i % 5, bottom,
                                win[i] ? -1 : MachineArt.DIM);
                    }
                    String tag = "CASCADE " + (cascade + 1) + "   x" + round.marks()[cascade]
                            + "   +" + PlayScreen.money(MachineArt.paid(bet, round.pays()[cascade]));
                    MachineArt.words(pose, buffer, tag, w / 2F, bottom + 0.20F, 0.090F, EMBER, 0, w - 0.6F);
                    if (view.once(100 + cascade)) {
                        TableSounds.play(core, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6F,
                                Math.min(2F, 0.85F + 0.09F * cascade));
                    }
                } else if (cascade < last && local < 22.0) {
                    // fade - the winners shatter out
                    double p = (local - 16.0) / 6.0;
                    for (int i = 0; i < 30; i++) {
                        if (!win[i]) {
                            cell(pose, buffer, grid[i], left, i / 5, i % 5, bottom, -1);
                        } else {
                            float cx = left + (i / 5) * CELL + CELL / 2;
                            float cy = TOP + (i % 5) * CELL + CELL / 2;
                            // The stone shrinks from its padded cell size to nothing as the eased
                            // progress goes from 0 to 1.
                            float size = (float) ((CELL - 2 * PAD) * (1 - MachineArt.ease(p)));
                            MachineArt.picture(pose, buffer, MachineArt.FORGE, grid[i], 9, cx, cy,
                                    size, 0.040F, MachineArt.alpha(0xFFFFFF, 1 - p * 0.6));
                            // Four sparks fly diagonally out of the stone's centre, one toward
                            // each corner, reaching 0.9 units at the end of the shatter while
                            // fading out.
                            for (int s = 0; s < 4; s++) {
                                float dx = (s % 2 == 0 ? -1 : 1) * (float) p * 0.9F;
                                float dy = (s < 2 ? -1 : 1) * (float) p * 0.9F;
                                MachineArt.fill(pose, buffer, cx + dx - 0.10F, cy + dy - 0.10F, cx + dx + 0.10F,
                                        cy + dy + 0.10F, 0.050F,
                                        MachineArt.alpha(EMBER, 1 - p), MachineArt.alpha(EMBER, 1 - p));
                            }
                        }
                    }
                    if (view.once(200 + cascade)) {
                        TableSounds.play(core, SoundEvents.LAVA_POP, 0.8F, 1.0F);
                    }
                } else if (cascade < last) {
                    // drop - survivors fall, losses roll in
                    double p = MachineArt.ease(
                            (local - 16.0 - 6.0) / 10.0);
                    falling(pose, buffer, grid, win, round.frame(cascade + 1), p, left, bottom);
                } else {
                    // The last frame has no more cascades, so it is drawn as a settled grid for
                    // the rest of the round.
                    for (int i = 0; i < 30; i++) {
                        cell(pose, buffer, grid[i], left, i / 5, i % 5, bottom, -1);
                    }
                }
                // On the jackpot's cascade, a full-face flash fades out over the first 12 ticks of
                // that cycle. For example, at local = 6 its alpha is 0.7 × 0.5 = 0.35.
                if (round.jackpot() == cascade && local >= 0 && local < 12) {
                    MachineArt.fill(pose, buffer, 0, 0, w, h, 0.080F,
                            MachineArt.alpha(0xFFF0A0, 0.7 * (1 - local / 12)),
                            MachineArt.alpha(EMBER, 0.7 * (1 - local / 12)));
                    if (view.once(950)) {
                        TableSounds.play(core, SoundEvents.GENERIC_EXPLODE.value(), 0.5F, 1.4F);
                    }
                }
            }
        }

        float cornerFree = w - 0.6F;
        MachineArt.words(pose, buffer, "JACKPOT " + PlayScreen.money(CasinoClient.jackpot()),
                w / 2, 0.6F * 0.5F, 0.100F, MachineArt.GOLD, 0, cornerFree);
        // At the last frame, the lit step stays on `last − 1`, which is the final cascade that
        // went through the glow stage. Passing −1 leaves every step dim.
        ladder(pose, buffer, w, round == null ? -1 : (cascade < last ? cascade : last - 1));

        if (round != null && t >= 16.0) {
            // Adds the current cascade's pay to the total from `paidBy(cascade − 1)` only while
            // that cascade's stages are running. This way the figure rises at the start of each
            // glow.
            long running = round.paidBy(cascade - 1)
                    + (cascade < last && local >= 0 ? round.pays()[cascade] : 0);
            if (running > 0) {
                MachineArt.words(pose, buffer, "WIN " + PlayScreen.money(MachineArt.paid(bet, running)),
                        w / 2, bottom + 1.0F, 0.11F, MachineArt.GOLD, 0, cornerFree);
            }
            // The jackpot banner covers the round's final 80 ticks. Its progress argument grows by
            // 1 every 20 ticks.
            int settleAt = view.ticks() - 80;
            if (round.jackpot() >= 0 && t >= settleAt && view.rested(now) < 6) {
                MachineArt.banner(pose, buffer, w, 4.6F, "JACKPOT", PlayScreen.money(view.state.jackpotWon()),
                        MachineArt.GOLD, (t - settleAt) / 20);
                if (view.once(900)) {
                    TableSounds.play(core, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1F, 1F);
                }
            }
        }
        pose.popPose();
    }

    /**
     * Counts each symbol over the whole grid and marks every cell whose symbol appears at least 8
     * times. Symbols must lie from 0 to 8 to index `count`.
     */
    private static boolean[] winners(int[] grid) {
        int[] count = new int[9];
        for (int sym : grid) {
            count[sym]++;
        }
        boolean[] win = new boolean[grid.length];
        for (int i = 0; i < grid.length; i++) {
            win[i] = count[grid[i]] >= 8;
        }
        return win;
    }

    /**
     * Converts a column and a possibly fractional row into face coordinates, insetting the stone
     * by `PAD` on each side. It passes `TOP` and `bottom` along with the peak brightness.
     */
    private static void cell(PoseStack pose, MultiBufferSource buffer, int sym, float left,
                             int c, double r, float bottom, int peak) {
        float x = left + c * CELL;
        float y = TOP + (float) r * CELL;
        MachineArt.picture(pose, buffer, MachineArt.FORGE, sym, 9,
                x + PAD, y + PAD, CELL - 2 * PAD, 0.040F, peak, TOP, bottom);
    }

    /** Each survivor falls as many rows as the failures below it; the holes fill from above. */
    private static void falling(PoseStack pose, MultiBufferSource buffer, int[] before, boolean[] fail,
                                int[] after, double p, float left, float bottom) {
        // Scans each column from the bottom row up, recording surviving rows in `kept` and
        // counting failed cells in `gaps`. The bottom destinations take survivors in order, and
        // the top `gaps` destinations start above the grid. For example, if rows 1 and 3 fail,
        // `kept` is 4, 2, 0. Row 4 stays, row 2 moves to 3, row 0 moves to 2, and the new stones
        // start at rows −2 and −1. Each stone is then moved from its start row toward its
        // destination by `p`.
        for (int c = 0; c < 6; c++) {
            int[] kept = new int[5];
            int k = 0;
            int gaps = 0;
            for (int r = 4; r >= 0; r--) {
                if (fail[VolcanicForge.cell(c, r)]) {
                    gaps++;
                } else {
                    kept[k++] = r;
                }
            }
            for (int dest = 0; dest < 5; dest++) {
                double from = dest >= gaps ? kept[4 - dest] : dest - gaps;
                cell(pose, buffer, after[VolcanicForge.cell(c, dest)], left, c, from + (dest - from) * p, bottom, -1);
            }
        }
    }

    /** The multiplier ladder, lighting the current cascade's step and dimming those not reached. */
    private static void ladder(PoseStack pose, MultiBufferSource buffer, float w, int cascade) {
        int[] steps = VolcanicForge.MULTIPLIERS;
        // Clamps the lit step into the ladder. When −1 is passed, nothing is lit, and every step
        // counts as not reached.
        int alive = cascade < 0 ? -1 : Math.min(cascade, steps.length - 1);
        // Splits the face width, minus a 0.5 margin on each side, evenly among the steps. Each
        // label is centred in its slot and limited to the slot's width.
        float slot = (w - 1F) / steps.length;
        for (int i = 0; i < steps.length; i++) {
            boolean lit = i == alive;
            MachineArt.words(pose, buffer, "x" + steps[i], 0.5F + slot * (i + 0.5F),
                    lit ? 1.2F : 1.3F, lit ? 0.100F : 0.075F,
                    lit ? EMBER : i < alive ? PALE : MachineArt.DIM, 0, slot);
        }
    }
}
