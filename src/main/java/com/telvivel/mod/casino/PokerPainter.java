/*
 * Draws one poker table in the world each frame from the client's remembered view of it. The
 * dealer figure is always drawn. When a view exists, it also draws each seat's bet chips, the
 * dealer button at the button seat, hole cards sliding out from a point near the dealer, the board
 * cards turning over, and the gathered pot. Positions come from an OvalLayout built for the
 * station kind. Animation progress comes from how long ago the view recorded the deal or each
 * board card turning, read against the slot clock.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.net.PokerState;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * One Hold'em table on the oval: the dealer, the dealer button, each seat's
 * bet and hole cards, the board and the pot.
 */
final class PokerPainter {
    private static final ResourceLocation BUTTON = Draw.game("dealer_button");
    private static final float[] RIGHT = {-1F, 0F, 0F};
    private static final float[] NEAR = {0F, 0F, -1F};
    private static final float[] UP = {0F, 1F, 0F};
    /** How long a card takes to slide out, and to turn. */
    private static final double SLIDE = 0.30D;
    private static final double TURN = 0.30D;

    private PokerPainter() {
    }

    static void draw(BlockPos core, StationKind kind, PoseStack pose, MultiBufferSource buffers, int light) {
        OvalLayout at = new OvalLayout(kind);
        PokerView view = Views.poker(core);
        double now = SlotView.clock();
        // Reach is 1 at the moment of the deal and falls to 0 after 0.9 clock units, so a deal
        // 0.45 ago gives 0.5; with no view it stays 0.
        float reach = view == null ? 0F : (float) Mth.clamp(1.0D - view.dealtFor(now) / 0.90D, 0.0D, 1.0D);
        // The dealer is drawn even with no hand to show.
        TableArt.dealer(pose, buffers, at.dealer[0], at.dealer[1], at.dealer[2], "dealer_host", reach, 0F, light);
        if (view == null) {
            return;
        }
        // Chip steps run from half a big blind upward; with a big blind of 20 they are 10, 20,
        // 100, 500, 2000 and 10000.
        PokerState state = view.state;
        // Chip denominations, scaled to the big blind.
        long[] steps = {state.big() / 2, state.big(), state.big() * 5, state.big() * 25,
                state.big() * 100, state.big() * 500};
        // Every hole card starts its slide from this point, raised 3 above the table and 8 back
        // along z from the dealer.
        double[] from = {at.dealer[0], at.y + 3.0D, at.dealer[2] - 8.0D};
        // Counts the seats holding cards so far, giving each seat its place in the deal order.
        int dealing = 0;
        for (int seat = 0; seat < state.seats().length; seat++) {
            PokerState.Seat s = state.seats()[seat];
            double[] bet = at.bet(seat);
            TableArt.chips(pose, buffers, bet[0], bet[1], bet[2], s.bet(), steps, light);
            if (seat == state.button()) {
                double[] cards = at.cards(seat);
                float[] right = at.right(seat);
                pose.pushPose();
                Draw.surface(pose, cards[0] + right[0] * 5.0D, at.y + 0.05D, cards[2] + right[2] * 5.0D,
                        RIGHT, NEAR, UP);
                Draw.picture(pose, buffers.getBuffer(Draw.lit(BUTTON)),
                        -1.1F, -1.1F, 1.1F, 1.1F, 0F, 0F, 0F, 1F, 1F, -1, -1, light);
                pose.popPose();
            }
            if (s.cards().length >= 2) {
                double[] middle = at.cards(seat);
                float[] right = at.right(seat);
                float[] near = at.near(seat);
                for (int card = 0; card < 2; card++) {
                    // Dealt round-robin: every seat's first card before any second.
                    double k = Mth.clamp((view.dealtFor(now) - (dealing + card * state.seats().length) * 0.07D) / SLIDE,
                            0.0D, 1.0D);
                    // Eases out, so k = 0.5 becomes 0.75 and the card slows as it lands.
                    k = 1.0D - (1.0D - k) * (1.0D - k);
                    // The two cards sit 1.1 either side of the seat's card spot.
                    double aside = (card - 0.5D) * 2.2D;
                    double x = Mth.lerp(k, from[0], middle[0] + right[0] * aside);
                    double z = Mth.lerp(k, from[2], middle[2] + right[2] * aside);
                    double y = Mth.lerp(k, from[1], at.y + 0.06D + card * 0.03D);
                    // Cards whose slide has not started yet are not drawn.
                    if (k > 0.0D) {
                        TableArt.card(pose, buffers, x, y, z, right, near, s.cards()[card], 1F, light);
                    }
                }
                dealing++;
            }
        }
        for (int card = 0; card < state.board().length; card++) {
            double[] rest = at.board(card);
            float turned = (float) Mth.clamp(view.turnedFor(card, now) / TURN, 0.0D, 1.0D);
            // Each later board card sits 0.02 higher so that overlapping cards stack.
            TableArt.card(pose, buffers, rest[0], rest[1] + card * 0.02D, rest[2], RIGHT, NEAR,
                    state.board()[card], turned, light);
        }
        long committed = 0;
        for (PokerState.Seat s : state.seats()) {
            committed += s.bet();
        }
        double[] pot = at.pot();
        // In phase 6, where seats show their winnings, no pot chips are drawn.
        if (state.phase() != 6) {
            // The pot shows only what earlier rounds gathered; this round's bets sit before the seats.
            TableArt.chips(pose, buffers, pot[0], pot[1], pot[2], state.pot() - committed, steps, light);
        }
    }
}
