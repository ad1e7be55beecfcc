package com.telvivel.mod.casino;

import com.primeapi.mod.casino.station.StationKind;

/**
 * Positions around a pit table, read from its kind's anchors.
 */
final class PitLayout {

    /** Centre of the seat ring. */
    final double cx;
    final double cz;
    final double y;

    /** Distance from the centre to where a player stands. */
    private final double spot;

    /** Distance from the centre to where a seat's cards are dealt. */
    private final double cards;

    private final double[] angles;
    final double[] dealer;
    final double[] shoe;

    PitLayout(StationKind kind) {
        // Index 0 to 2 is the centre and height, index 4 the standing distance, and index 5 the
        // card distance.
        double[] arc = kind.anchor("arc");
        cx = arc[0];
        cz = arc[1];
        y = arc[2];
        spot = arc[4];
        cards = arc[5];
        angles = kind.anchor("angles");
        dealer = kind.anchor("dealer");
        shoe = kind.anchor("shoe");
    }

    private double cos(int seat) {
        // Seat angles are given in degrees.
        return Math.cos(Math.toRadians(angles[seat]));
    }

    private double sin(int seat) {
        return Math.sin(Math.toRadians(angles[seat]));
    }

    /** Outward from the table at a seat, in x and z. */
    double[] out(int seat) {
        // Pointing away from the table: the centre sits along +cos/+sin from the player, so this
        // is the negation.
        return new double[] {-cos(seat), -sin(seat)};
    }

    /** Sideways at a seat: the player's right when facing the table. */
    float[] right(int seat) {
        double co = cos(seat);
        double si = sin(seat);
        // The seat direction turned a quarter-turn about the vertical axis.
        return new float[] {(float) -si, 0f, (float) co};
    }

    /** Toward the player at a seat, away from the table's centre. */
    float[] near(int seat) {
        double co = cos(seat);
        double si = sin(seat);
        return new float[] {(float) -co, 0f, (float) -si};
    }

    /** Where the player at a seat stands. */
    double[] ring(int seat) {
        return new double[] {cx - cos(seat) * spot, y, cz - sin(seat) * spot};
    }

    /** Where a seat's hand of cards is dealt, hands spread side by side. */
    double[] hand(int seat, int hand, int hands) {
        // Hands are centred on the seat, 7.5 apart; for example, three hands sit at −7.5, 0 and
        // 7.5, and two at ±3.75.
        double aside = (hand - (hands - 1) / 2.0) * 7.5;
        float[] right = right(seat);
        return new double[] {
                cx - cos(seat) * cards + right[0] * aside,
                y,
                cz - sin(seat) * cards + right[2] * aside
        };
    }

    /** Where a card in a hand lies: fanned to the side, stepping toward the player and stacked up. */
    double[] card(int seat, int hand, int hands, int card) {
        double[] at = hand(seat, hand, hands);
        float[] right = right(seat);
        float[] near = near(seat);
        // For example, card 2 shifts 2.5 sideways, 1.1 toward the player and 0.12 up, so later
        // cards lie on top.
        double fan = card * 1.25;
        double lean = card * 0.55;
        return new double[] {
                at[0] + right[0] * fan + near[0] * lean,
                at[1] + 0.06 + card * 0.03,
                at[2] + right[2] * fan + near[2] * lean
        };
    }

    /** Where the dealer's cards lie, spread evenly around the dealer's spot. */
    double[] dealerCard(int card, int count) {
        // Spread along x only; for example, three cards sit at +3.4, 0 and −3.4 from the dealer
        // spot, with the first card on the higher x.
        double aside = (card - (count - 1) / 2.0) * 3.4;
        return new double[] {dealer[0] - aside, dealer[1] + 0.06 + card * 0.03, dealer[2]};
    }
}
