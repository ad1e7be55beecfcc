/*
 * Draws the Guardian's Hoard screen for the machine at core each frame, then the coins on its
 * tray. The machine view supplies the round, the current tick t, the frame number and the round
 * length. From these, draw chooses between spinning flicker and the round's stored cell values,
 * and it times the respin, win and jackpot texts. Cell values become pictures through picture().
 * Sounds are gated by view.once, each with its own key (c, 50, 60, 100 + frame, 900). The screen
 * pose is pushed and then popped before tray() runs, and tray() pushes its own pose.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.game.GuardiansHoard;
import com.primeapi.mod.casino.game.Round;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;

/**
 * Paints the Guardian's Hoard machine: the prize plates, the 5x3 reels and the coins on the tray.
 */
final class HoardPainter {

    /** Size of one reel cell, and the top edge of the reel grid. */
    private static final float CELL = 2.3F, TOP = 3.4F;
    /**
     * Indices into the PICTURES-wide HOARD picture strip. EMPTY doubles as the cell value of an
     * empty cell.
     */
    private static final int EMPTY = 0, COIN = 1, MINI = 2, MINOR = 3, MAJOR = 4, PICTURES = 5;
    /** Plate colours for MINI, MINOR, MAJOR and GRAND. */
    private static final int[] PLATES = {0xFFFFC08A, 0xFFFFFFFF, 0xFFD2B0FF, 0xFFFFD23A};
    /**
     * PRIZES[p] is the label on the plate coloured PLATES[p].
     */
    private static final String[] PRIZES = {"MINI", "MINOR", "MAJOR", "GRAND"};
    /** Cell values of the three fixed prizes. */
    private static final int[] FIXED = {2000, 5000, 10000};
    /** Coins on the tray while no hoard is shown. */
    private static final int RESTING = 4;

    private HoardPainter() {}

    static void draw(BlockPos core, StationKind kind, PoseStack pose, MultiBufferSource src) {
        MachineView view = Views.machine(core);
        double now = SlotView.clock();
        Round round = view == null ? null : view.round();
        // With no view, t is set very large so every timed check acts as if the round is long
        // over. A quarter of the maximum leaves room for the additions below.
        double t = view == null ? Double.MAX_VALUE / 4 : view.tick(now);
        long bet = view == null || view.state == null ? 0 : view.state.bet();
        int frame = round == null ? 0 : view.frame(t);
        // The hoard feature counts as triggered when the round has more than one frame or its
        // first pay is positive.
        boolean hoard = round != null && (round.count() > 1 || round.pays()[0] > 0);
        pose.pushPose();
        float[] screen = MachineArt.screen(pose, kind);
        float w = screen[0], h = screen[1];
        // Centres the five-column grid. For example, w = 14 gives left = (14 - 11.5) / 2 = 1.25.
        float left = (w - 5 * CELL) / 2F;
        /* Bottom edge of the reel grid. */
        float bottom = TOP + 3 * CELL;
        MachineArt.fill(pose, src, 0, 0, w, h, 0.01F, 0xFF1B0733, 0xFF0A0314);
        MachineArt.fill(pose, src, left - 0.15F, TOP - 0.15F, left + 5 * CELL + 0.15F,
                bottom + 0.15F, 0.015F, 0xFF2A1C3A, 0xFF120A1C);

        plates(pose, src, w, bet);

        // Cells are indexed c * 3 + r over 5 columns of 3 rows. Without a round, all 15 cells are
        // empty.
        int[] marks = round == null ? new int[15] : round.frame(frame);
        // The previous frame is kept to spot coins that just landed. It is null on the first
        // frame.
        int[] was = round == null || frame <= 0 ? null : round.frame(frame - 1);
        // Ticks elapsed since the current frame began, used for the grow-in of fresh coins.
        double into = round == null ? Double.MAX_VALUE / 4 : t - view.start(frame);
        /* The win is counted 44 ticks before the round ends, and 80 ticks earlier still when a
         * jackpot banner follows. */
        int counting = round == null ? Integer.MAX_VALUE
                : view.ticks() - (round.jackpot() >= 0 ? 80 : 0) - 44;

        for (int c = 0; c < 5; c++) {
            // Reel c stops at tick 14 + 5c: 14, 19, 24, 29 and 34. The last stop is the tick the
            // hoard banner starts.
            int stops = 14 + c * 5;
            boolean spinning = round != null && frame == 0 && t < stops;
            // A hat note sounds as each reel stops, one step higher in pitch per column.
            if (round != null && !spinning && view.once(c))
                TableSounds.play(core, SoundEvents.NOTE_BLOCK_HAT.value(), 0.45F, 0.8F + 0.1F * c);
            for (int r = 0; r < 3; r++) {
                int i = c * 3 + r;
                float cx = left + c * CELL + CELL / 2, cy = TOP + r * CELL + CELL / 2;
                if (spinning) {
                    // Changes every 2 ticks and is scattered by column and row, so about one cell
                    // in five flashes a coin. For example, t = 4, c = 1, r = 0 gives 62 + 7 = 69,
                    // and 69 mod 5 = 4, which is EMPTY.
                    int flick = (int) Math.floor(t / 2) * 31 + c * 7 + r * 13;
                    MachineArt.picture(pose, src, MachineArt.HOARD,
                            Math.floorMod(flick, PICTURES) == 0 ? COIN : EMPTY, PICTURES, cx, cy,
                            CELL - 0.25F, 0.04F, MachineArt.DIM);
                    continue;
                }
                int value = marks[i];
                boolean fresh = was != null && was[i] == EMPTY && value > 0;
                // A newly landed coin grows from 0.4 to full size over the eased fraction of six
                // ticks into the frame.
                float grow = fresh ? (float) (0.4 + 0.6 * MachineArt.ease(into / 6.0)) : 1F;
                boolean counted = hoard && t >= counting && value > 0;
                // Counted cells pulse in alpha between 0.75 and 1, offset per cell, until the
                // round's last tick.
                int colour = !counted || t >= view.ticks()
                        ? 0xFFFFFFFF
                        : MachineArt.alpha(0xFFFFFF, 0.75 + 0.25 * Math.sin(now * 9 + i));
                MachineArt.picture(pose, src, MachineArt.HOARD, picture(value), PICTURES, cx, cy,
                        (CELL - 0.25F) * grow, 0.04F, value == 0 && hoard ? MachineArt.DIM : colour);
                // The amount label appears only on plain coins that have grown past 0.9, so it
                // never sits on a shrunken coin.
                if (value > 0 && picture(value) == COIN && grow > 0.9F)
                    MachineArt.words(pose, src, MachineArt.shortMoney(MachineArt.paid(bet, value)),
                            cx, cy - 0.35F, 0.075F, counted ? 0xFF150A22 : 0xFF3A2410, 0, CELL - 0.7F);
            }
        }

        // One chime per frame that adds coins. Its pitch rises with the frame number.
        if (round != null && frame > 0 && newCoins(was, marks) && view.once(100 + frame))
            TableSounds.play(core, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 1.1F + 0.04F * frame);

        if (hoard) {
            int start = 34;
            // The feature banner shows for 36 ticks, from tick 34 to tick 70.
            if (t >= start && t < start + 36) {
                MachineArt.banner(pose, src, w, 4.3F, "THE HOARD",
                        "3 RESPINS, EVERY NEW COIN GIVES THEM BACK",
                        MachineArt.GOLD, (t - start) / 20.0);
                if (view.once(50)) TableSounds.play(core, SoundEvents.BELL_BLOCK, 0.7F, 1.2F);
            } else if (t >= start + 36 && t < counting)
                MachineArt.words(pose, src, "RESPINS " + round.marks()[frame], w / 2F, bottom + 0.45F, 0.12F, 0xFF2FE9FF, 0, w - 0.6F);
            if (t >= counting) {
                long coins = round.total();
                MachineArt.words(pose, src, "WIN " + PlayScreen.money(MachineArt.paid(bet, coins)),
                        w / 2F, bottom + 0.45F, 0.13F, MachineArt.GOLD, 0, w - 0.6F);
                if (view.once(60)) TableSounds.play(core, SoundEvents.PLAYER_LEVELUP, 0.6F, 1.1F);
            }
            // The grand banner starts 80 ticks before the round's end. It shows only while
            // view.rested(now) is under 6.
            int jackpot = view.ticks() - 80;
            if (round.jackpot() >= 0 && t >= jackpot && view.rested(now) < 6) {
                MachineArt.banner(pose, src, w, 4.3F, "THE GRAND",
                        "JACKPOT " + PlayScreen.money(view.state.jackpotWon()), MachineArt.GOLD,
                        (t - jackpot) / 20.0);
                if (view.once(900)) TableSounds.play(core, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1F, 1F);
            }
        } else if (round == null || frame == 0)
            MachineArt.words(pose, src, "SIX COINS START THE HOARD", w / 2F, bottom + 0.5F,
                    0.08F, MachineArt.GOLD_PALE, 0, w - 0.6F);
        pose.popPose();
        // The tray shows the hoard's coin count until 200 ticks after the round ends, and RESTING
        // coins otherwise.
        tray(kind, pose, src, hoard && t < view.ticks() + 200 ? GuardiansHoard.coins(marks) : RESTING);
    }

    /**
     * Only exact fixed-prize values get a prize picture; any other positive value is a coin. For
     * example, 5000 becomes MINOR and 300 becomes COIN.
     */
    private static int picture(int value) {
        if (value == EMPTY) return EMPTY;
        if (value == FIXED[0]) return MINI;
        if (value == FIXED[1]) return MINOR;
        if (value == FIXED[2]) return MAJOR;
        return COIN;
    }

    private static boolean newCoins(int[] was, int[] now) {
        if (was == null) return false;
        // A coin is new when its cell was empty in the previous frame and is positive now.
        for (int i = 0; i < now.length; i++) if (was[i] == EMPTY && now[i] > 0) return true;
        return false;
    }

    /** The four prize plates above the reels: the three fixed prizes and the jackpot. */
    private static void plates(PoseStack pose, MultiBufferSource src, float w, long bet) {
        long[] worth = {
                MachineArt.paid(bet, FIXED[0]), MachineArt.paid(bet, FIXED[1]),
                MachineArt.paid(bet, FIXED[2]), CasinoClient.jackpot()
        };
        // Four plates share the width minus 0.25 margins and three gaps. For example, w = 14 gives
        // (14 - 0.5 - 0.45) / 4 = 3.2625.
        float gap = 0.15F, plate = (w - 0.5F - 3 * gap) / 4F;
        for (int p = 0; p < 4; p++) {
            float x = 0.25F + p * (plate + gap);
            MachineArt.fill(pose, src, x, 0.3F, x + plate, 2.95F, 0.02F,
                    MachineArt.alpha(PLATES[p], 0.9), MachineArt.alpha(PLATES[p], 0.6));
            MachineArt.fill(pose, src, x + 0.1F, 0.4F, x + plate - 0.1F, 2.85F, 0.025F,
                    0xFF150A22, 0xFF0A0414);
            MachineArt.words(pose, src, PRIZES[p], x + plate / 2F, 0.65F, 0.075F, PLATES[p], 0, plate - 0.3F);
            // With no bet, the fixed plates show a multiplier instead, for example 2000 / 100
            // gives "20x". The jackpot plate always shows its amount.
            String said = p < 3 && bet == 0 ? FIXED[p] / 100 + "x" : MachineArt.shortMoney(worth[p]);
            MachineArt.words(pose, src, said, x + plate / 2F, 1.75F, 0.075F, 0xFFFFFFFF, 0, plate - 0.3F);
        }
    }

    /** Coins stacked on the machine's tray. */
    private static void tray(StationKind kind, PoseStack pose, MultiBufferSource src, int coins) {
        double[] at = kind.anchor("tray");
        // The tray's width and depth come from anchor entries 3 minus 0 and 5 minus 2.
        float w = (float) (at[3] - at[0]), d = (float) (at[5] - at[2]);
        /* A coin is never larger than the tray is deep. */
        float size = Math.min(1F, d);
        pose.pushPose();
        // Drawing starts 0.02 above the tray's top, so the coins sit on the surface.
        Draw.top(pose, at[3], at[1] + 0.02, at[5]);
        for (int n = 0; n < coins; n++) {
            // Nine coins per row. Each further layer is raised 0.03 and every odd layer is shifted
            // 0.35.
            int layer = n / 9;
            float x = 0.55F + (n % 9) * (w - 1.1F) / 8F + layer % 2 * 0.35F;
            // n * 7 % 3 - 1 cycles through -1, 0 and 1 for n = 0, 1, 2, giving offsets of -0.12, 0
            // and +0.12.
            float y = d / 2F + ((n * 7 % 3) - 1) * 0.12F;
            // Shifted coins are clamped so they stay 0.5 inside the tray's far edge.
            MachineArt.picture(pose, src, MachineArt.HOARD, COIN, PICTURES, Math.min(w - 0.5F, x), y,
                    size, 0.03F + 0.03F * layer, 0xFFFFFFFF);
        }
        pose.popPose();
    }
}
