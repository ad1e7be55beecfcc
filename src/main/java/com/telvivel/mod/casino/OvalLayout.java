package com.telvivel.mod.casino;

import com.primeapi.mod.casino.station.StationKind;

/**
 * Where a seat, its bet and its cards sit on the felt, and where the board and the
 * pot are.
 *
 * <p>The figures come from the kind's {@code oval}, {@code angles} and
 * {@code dealer} anchors.
 */
final class OvalLayout {

   final double cx;
   final double cz;
   final double y;
   private final double seatA;
   private final double seatB;
   private final double betA;
   private final double betB;
   private final double cardA;
   private final double cardB;
   private final double[] angles;

   /** The dealer's anchor. */
   final double[] dealer;

   OvalLayout(StationKind kind) {
      double[] oval = kind.anchor("oval");
      this.cx = oval[0];
      this.cz = oval[1];
      this.y = oval[2];
      this.seatA = oval[3];
      this.seatB = oval[4];
      this.betA = oval[5];
      this.betB = oval[6];
      this.cardA = oval[7];
      this.cardB = oval[8];
      this.angles = kind.anchor("angles");
      this.dealer = kind.anchor("dealer");
   }

   /** A point on the oval with radii {@code a} and {@code b}, at the seat's angle. */
   private double[] out(int seat, double a, double b) {
      double r = Math.toRadians(this.angles[seat]);
      double fx = Math.sin(r);
      double fz = Math.cos(r);
      // Angle 0 points along +z; x is negated, so positive angles go toward -x. A and b are the
      // oval's x and z radii.
      return new double[]{this.cx - fx * a, this.y, this.cz + fz * b};
   }

   double[] seat(int seat) {
      return out(seat, this.seatA, this.seatB);
   }

   double[] bet(int seat) {
      return out(seat, this.betA, this.betB);
   }

   double[] cards(int seat) {
      return out(seat, this.cardA, this.cardB);
   }

   /** The unit direction from the table's centre out to a seat, in the plane. */
   float[] near(int seat) {
      double[] at = seat(seat);
      double dx = at[0] - this.cx;
      double dz = at[2] - this.cz;
      double d = Math.hypot(dx, dz);
      // Divides by the seat's distance from the centre, so a seat radius of zero gives NaN.
      return new float[]{(float) (dx / d), 0, (float) (dz / d)};
   }

   /** {@link #near} turned a quarter round, across the seat. */
   float[] right(int seat) {
      float[] near = near(seat);
      // A quarter turn in the x-z plane: (x, z) becomes (z, -x), still of unit length.
      return new float[]{near[2], 0, -near[0]};
   }

   /** Where the community cards are dealt, spread across the table centre. */
   double[] board(int card) {
      // Cards 0 to 4 are spread 3.5 apart with card 2 at the centre, from cx+7 to cx-7; the small
      // lift keeps them above the felt.
      double span = (card - 2) * 3.5;
      return new double[]{this.cx - span, this.y + 0.06, this.cz - 3.0};
   }

   /** Where the pot rests. */
   double[] pot() {
      return new double[]{this.cx, this.y, this.cz + 4.5};
   }
}
