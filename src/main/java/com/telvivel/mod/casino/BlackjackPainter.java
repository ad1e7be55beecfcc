package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.net.BlackjackState;
import com.primeapi.mod.casino.station.StationKind;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Draws the dealer, the chips and the cards of a blackjack table at its core block.
 *
 * <p>Cards slide in from the shoe rather than jumping there, so a player sees a card being dealt.
 */
final class BlackjackPainter {

    private BlackjackPainter() {
    }

    /**
     * Cards take seven twenty-fifths of a second to slide from the shoe to where they rest.
     */
    private static final double SLIDE = 7.0 / 25.0;
    /**
     * The dealer's reach and the hole-card flip both take seven ticks.
     */
    private static final double TURN = 7.0 / 20.0;

    /** The fixed axes the dealer's cards are laid along. */
    private static final float[] DEALER_RIGHT = {-1f, 0f, 0f};
    /**
     * The dealer's cards face the dealer, so near points toward -z whatever seat is playing.
     */
    private static final float[] DEALER_NEAR = {0f, 0f, -1f};

    /** Draws one table. */
    static void draw(BlockPos core, StationKind kind, PoseStack pose, MultiBufferSource buffers, int light) {
        PitLayout at = new PitLayout(kind);
        BlackjackView view = Views.blackjack(core);
        // One clock reading for every animation drawn this frame.
        double now = SlotView.clock();
        // The reach is 1 the moment a card goes down and falls to 0 over TURN; with no view it
        // stays at rest.
        float reach = view == null ? 0f : (float) Mth.clamp(1.0 - view.dealtFor(now) / TURN, 0.0, 1.0);
        float look = 0f;
        if (view != null && view.state.turnSeat() >= 0) {
            // The look turns toward the seat on turn, its sideways offset against a fixed depth of
            // 1.6, damped by 0.8.
            look = (float) Math.atan2(at.out(view.state.turnSeat())[0], 1.6) * -0.8f;
        }
        TableArt.dealer(pose, buffers, at.dealer[3], at.dealer[4], at.dealer[5], "dealer_croupier", reach, look, light);
        // The dealer is drawn even before any state has arrived.
        if (view == null) return;

        BlackjackState state = view.state;
        for (int seat = 0; seat < state.seats().length; seat++) {
            BlackjackState.Seat s = state.seats()[seat];
            double[] ring = at.ring(seat);

            // Before cards are dealt only the seat's bet is shown, at the ring.
            if (s.hands().length == 0) {
                TableArt.chips(pose, buffers, ring[0], ring[1], ring[2], s.bet(), state.steps(), light);
            } else {
                for (int hand = 0; hand < s.hands().length; hand++) {
                    BlackjackState.Hand h = s.hands()[hand];
                    double[] middle = at.hand(seat, hand, s.hands().length);
                    // A split hand's stake sits beside the other rather than in the same spot.
                    double aside = (hand - (s.hands().length - 1) / 2.0) * 3.0;

                    // Lost and bust stakes are gone, and so is an unpaid hand while settling; while
                    // settling the stack shows what was paid, otherwise what was bet.
                    boolean gone = state.phase() == 6 && h.paid() == 0
                            || h.result() == 6
                            || h.result() == 2;
                    if (!gone) {
                        long shown = state.phase() == 6 ? h.paid() : h.bet();
                        TableArt.chips(pose, buffers, ring[0] + at.right(seat)[0] * aside, ring[1],
                                ring[2] + at.right(seat)[2] * aside, shown, state.steps(), light);
                    }
                    for (int card = 0; card < h.cards().length; card++) {
                        double[] rest = at.card(seat, hand, s.hands().length, card);
                        slide(pose, buffers, at, rest, at.right(seat), at.near(seat), h.cards()[card], 1f,
                                view.shown(seat, hand, card, now), light);
                    }
                    if (s.insurance() > 0) {
                        // The insurance stack sits behind the hand, apart from the main bet.
                        TableArt.chips(pose, buffers, middle[0] + at.near(seat)[0] * -5.0, middle[1],
                                middle[2] + at.near(seat)[2] * -5.0, s.insurance(), state.steps(), light);
                    }
                }
            }
        }

        for (int card = 0; card < state.dealer().length; card++) {
            // At least two slots are laid out so the first card does not sit centred and then move
            // when the second comes.
            double[] rest = at.dealerCard(card, Math.max(2, state.dealer().length));
            // The hole card is -1 while face down; once it has a value it turns over.
            float turned = card == 1 && state.dealer()[card] != -1
                    ? (float) Mth.clamp(view.turnedFor(now) / TURN, 0.0, 1.0) : 1f;
            slide(pose, buffers, at, rest, DEALER_RIGHT, DEALER_NEAR, state.dealer()[card], turned,
                    view.shown(BlackjackView.DEALER, 0, card, now), light);
        }
    }

    private static void slide(PoseStack pose, MultiBufferSource buffers, PitLayout at, double[] rest,
                              float[] right, float[] near, int card, float turned, double shown, int light) {
        double k = Mth.clamp(shown / SLIDE, 0.0, 1.0);
        // Ease-out: halfway in time the card is three quarters of the way there.
        k = 1.0 - (1.0 - k) * (1.0 - k);
        double x = Mth.lerp(k, at.shoe[0], rest[0]);
        // The sine adds an arc of 0.6 that peaks mid-slide and is zero at both ends.
        double y = Mth.lerp(k, at.shoe[1], rest[1]) + Math.sin(k * Math.PI) * 0.6;
        double z = Mth.lerp(k, at.shoe[2], rest[2]);
        TableArt.card(pose, buffers, x, y, z, right, near, card, turned, light);
    }
}
