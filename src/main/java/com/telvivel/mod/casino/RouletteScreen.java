/*
 * Handles the seated player's roulette turn: aiming at the felt, picking a chip size, laying
 * chips, clearing, spinning and repeating the last bets. It also draws the text overlay with past
 * numbers, headline, balance, result and a hover tooltip. lay builds the buttons and points the
 * seat camera at the wheel. paint works out the hovered spot into view.hover, which
 * RoulettePainter then lights on the table. A click casts the same camera ray as hovering and
 * sends the chosen chip to the server through CasinoClient.act.
 */
package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Roulette;
import com.primeapi.mod.casino.net.RouletteState;
import com.primeapi.mod.casino.station.Place;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

/** All the interaction of the roulette table, built only on the rail's widgets and overlay. */
final class RouletteScreen extends PlayScreen {
    /** How close a click has to come to a spot to count, in cells. */
    private static final double REACH = .42;

    /**
     * Index into the state's chip steps. Every use clamps it to the last step, because a new state
     * may list fewer steps.
     */
    private int chip;
    private boolean overButton;

    /**
     * Null when the player is not seated, so every caller treats null as nothing to show.
     */
    private RouletteView view() {
        return CasinoClient.seated() ? Views.roulette(CasinoClient.core()) : null;
    }

    /**
     * Abbreviates only round amounts. 1,000,000 gives 1M and 2,500,000 gives 2.5M. 1,250,000 is
     * not a whole 100,000, so it falls to 1250K. 1,250 is not a whole 100, so it stays 1250.
     */
    private static String shortly(long v) {
        if (v >= 1_000_000 && v % 100_000 == 0) {
            return (v % 1_000_000 == 0 ? v / 1_000_000 + "" : v / 1e6 + "") + "M";
        }
        if (v >= 1_000 && v % 100 == 0) {
            return (v % 1_000 == 0 ? v / 1_000 + "" : v / 1e3 + "") + "K";
        }
        return Long.toString(v);
    }

    /** The spot under a click, by where the ray meets the felt and where the grid puts it. */
    private int spotAt(double mx, double my) {
        Place place = CasinoClient.place();
        double[] layout = CasinoClient.kind().anchor("layout");
        Vec3 eye = SeatCamera.at();
        Vec3 ray = SeatCamera.through(mx, my, width, height);
        // Layout anchors are in sixteenths of a block, so the felt height is turned into block
        // units here.
        double top = place.y() + layout[3] / 16d;
        // Rays that do not point down, or only barely, never meet the felt in front of the eye.
        // Returning early also keeps the division below well away from zero.
        if (ray.y > -1e-2) {
            return -1;
        }
        double t = (top - eye.y) / ray.y;
        double[] local = place.local(eye.x + ray.x * t, top, eye.z + ray.z * t);
        double cell = layout[2];
        // Reverses RoulettePainter's x = layout[0] - spot.x * cell, with local coordinates scaled
        // back to sixteenths.
        double u = (layout[0] - local[0] * 16) / cell; // the grid's own units, 1 per cell
        double v = (layout[1] - local[2] * 16) / cell;
        return Roulette.spotNear(u, v, REACH);
    }

    @Override
    boolean slams() {
        return true;
    }

    @Override
    void lay() {
        RouletteView view = view();
        if (view == null || view.state == null) {
            return;
        }
        RouletteState state = view.state;
        double now = SlotView.clock();
        double[] glance = CasinoClient.kind().anchor("wheel_view");
        double[] looking = CasinoClient.place().point(glance[0] / 16, glance[1] / 16, glance[2] / 16);
        // The camera holds on the wheel for 1.2 s after the ball settles, then lets go.
        boolean spinning = state.phase() == 2 && view.thrown(now) < RouletteView.LANDS + 1.2;
        SeatCamera.glance(new Vec3(looking[0], looking[1], looking[2]),
                CasinoClient.place().yaw(glance[3]), (float) glance[4], (float) glance[5], spinning);

        int you = state.you();
        // No buttons once betting closes, or when this client has no seat in the state.
        if (you < 0 || you >= state.seats().length || state.phase() >= 2) {
            return;
        }
        RouletteState.Seat mine = state.seats()[you];
        long[] steps = state.steps();
        chip = Math.min(chip, steps.length - 1);
        int middle = width / 2;
        int bottom = height - 30;

        // chip selector: one button per denomination, the picked one lit
        int each = 34;
        // Buttons are 34 wide with 2 between. For example, 4 steps take 4 × 36 - 2 = 142, starting
        // 71 left of centre.
        int across = steps.length * (each + 2) - 2;
        int start = middle - across / 2;
        for (int s = 0; s < steps.length; s++) {
            // A copy of the loop index that the lambda can capture.
            int take = s;
            Button b = button(start, bottom - 20, each, 16, shortly(steps[s]), () -> chip = take);
            b.lit = s == chip;
            start += each + 2;
        }
        if (mine.staked() > 0) {
            button(middle - 104, bottom, 50, 18, "Clear", () -> CasinoClient.act(2, 0L, 0L));
            Button spin = button(middle - 50, bottom, 100, 18, mine.ready() ? "Waiting" : "SPIN",
                    () -> CasinoClient.act(4, 0L, 0L));
            spin.lit = !mine.ready();
            // Once this seat is ready, the button stays lit off and disabled until the state
            // changes.
            spin.enabled = !mine.ready();
        } else if (mine.again()) {
            button(middle - 60, bottom, 120, 18, "Same again", () -> CasinoClient.act(3, 0L, 0L)).lit = true;
        }
    }

    @Override
    void paint(GuiGraphics g, int mx, int my) {
        RouletteView view = view();
        if (view == null || view.state == null) {
            return;
        }
        RouletteState state = view.state;
        double now = SlotView.clock();
        int you = state.you();
        int middle = width / 2;
        boolean betting = state.phase() < 2;
        // The bottom 54 pixels hold the buttons, so neither hovering nor clicking picks a spot
        // there.
        overButton = my >= height - 54;
        view.hover = betting && !overButton && you >= 0 ? spotAt(mx, my) : -1;

        // the board of winning numbers, newest first
        for (int i = 0; i < state.past().length; i++) {
            int n = state.past()[i];
            int x = 10 + i * 15;
            // Hides the newest number while the ball is still rolling, so the board does not give
            // away the result.
            boolean throwing = i == 0 && state.phase() == 2 && !view.landed(now);
            if (!throwing) {
                g.fill(x, 8, x + 14, 20, tint(n == 0 ? 0x1e9e55 : (Roulette.red(n) ? 0xb8202c : 0x15121c), 0xeb));
                centered(g, Integer.toString(n), x + 7, 10, i == 0 ? 0xffffff : 0xc8c0d8);
            }
        }

        String headline;
        if (state.phase() == 2 && !view.landed(now)) {
            headline = "No more bets";
        } else if (state.phase() >= 2 && view.number() >= 0) {
            int hit = view.number();
            headline = hit + (hit == 0 ? "" : Roulette.red(hit) ? " red" : " black");
        } else if (state.phase() == 1) {
            // The clock is in ticks and is rounded up to whole seconds: 21 ticks shows 2.
            headline = "Bets close in " + ((state.clock() + 19) / 20);
        } else {
            headline = "Place your bets: " + money(state.least()) + " to " + money(state.most()) + " a spot";
        }
        // the result shown big, the betting prompt small
        boolean shown = state.phase() >= 2 && view.landed(now);
        g.pose().pushPose();
        g.pose().translate(middle, shown ? 26 : 30, 0);
        if (shown) {
            g.pose().scale(2, 2, 1);
        }
        centered(g, headline, 0, 0, shown ? 0xffd23a : 0xffffff);
        g.pose().popPose();
        words(g, "BALANCE", 12, height - 34, 0xffd23a);
        words(g, money(Math.max(0, state.balance())), 12, height - 22, 0xfff0b0);

        if (you >= 0 && you < state.seats().length) {
            RouletteState.Seat mine = state.seats()[you];
            if (mine.staked() > 0) {
                words(g, "On the table " + money(mine.staked()), 12, height - 46, 0xffffff);
            }
            if (state.phase() == 3 && mine.staked() > 0) {
                String result = mine.won() > 0 ? "You win " + money(mine.won()) : "No win this time";
                centered(g, result, middle, 50, mine.won() > 0 ? 0xffd23a : 0xd8c8e8);
            }
            if (view.hover >= 0) {
                Roulette.Spot spot = Roulette.layout().get(view.hover);
                String what = spot.name() + ": pays " + spot.pays() + " to 1";
                long there = mine.on(view.hover);
                String hint = there > 0 ? "You have " + money(there) + " here"
                        : "Click to lay " + money(state.steps()[Math.min(chip, state.steps().length - 1)]);
                int wide = Math.max(font.width(what), font.width(hint)) + 8;
                // Keeps the tooltip on screen: it moves left of the cursor near the right edge and
                // is never less than 4 from the top.
                int x = Math.min(mx + 10, width - wide - 4);
                int y = Math.max(4, my - 30);
                g.fill(x, y, x + wide, y + 24, tint(0xffd23a, 0xdc));
                g.fill(x + 1, y + 1, x + wide - 1, y + 23, tint(0x150a22, 0xe6));
                words(g, what, x + 4, y + 3, 0xfff0b0);
                words(g, hint, x + 4, y + 13, 0xffffff);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int which) {
        // Buttons get the click first; only a click they did not take can lay a chip.
        if (super.mouseClicked(mx, my, which)) {
            return true;
        }
        RouletteView view = view();
        if (which != 0 || view == null || view.state == null || view.state.phase() >= 2 || my >= height - 54) {
            return false;
        }
        int spot = spotAt(mx, my);
        if (spot < 0) {
            return false;
        }
        long[] steps = view.state.steps();
        CasinoClient.act(1, spot, steps[Math.min(chip, steps.length - 1)]);
        return true;
    }
}
