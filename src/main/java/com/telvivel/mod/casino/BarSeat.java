package com.telvivel.mod.casino;

import com.primeapi.mod.casino.station.StationKind;

/**
 * The seated drinker at a bar station, as numbers: where the feet, shoulders,
 * mouth, hands and glass sit, in station pixels. The renderer poses the model
 * from these and draws the glass from them too.
 */
final class BarSeat {

	/** Model pixels to station pixels. */
	static final double SCALE = 0.9375;
	/** Hip height above the feet. */
	static final double HIP = 11.25;
	/** Length of the arm from shoulder to elbow. */
	static final double ARM = 9.375;
	/** Extra reach from the glass's side to the hand holding it. */
	static final double HAND = 1.875;

	/** Forward lean with the glass on the counter. */
	static final double REST_LEAN = Math.toRadians(28.0);
	/** Forward lean with the glass at the mouth. */
	static final double SIP_LEAN = Math.toRadians(8.0);

	/** Leg pitch when seated, before the lean. */
	static final float SEATED_LEGS = -1.4137167F;

	static final int RIGHT = -1;
	static final int LEFT = 1;

	/** How far the feet sit below the seat. */
	private static final double RIDES_UNDER = 9.6;
	/** The mouth's offset from the head pivot: forward and up. */
	private static final double MOUTH_OUT = 4.05;
	private static final double MOUTH_UP = 1.9;
	/** Furthest the glass follows the head's yaw, in degrees. */
	private static final double FOLLOWS = 60.0;
	/** Height of the arc the glass rises through on its way up. */
	private static final double ARC = 1.0;

	/** Where a resting hand sits: out to the side, above the counter, and in. */
	private static final double REST_OUT = 5.6;
	private static final double REST_OVER = 2.3;
	private static final double REST_IN = 0.8;

	/** Seat position minus the legs' drop. */
	final double feetX, feetY, feetZ;
	/** The glass at rest on the counter. */
	final double glassX, counterY, glassZ;

	BarSeat(StationKind kind) {
		// Seat coordinates are in blocks and are turned into station pixels, 16 to a block; only
		// the first seat is used.
		this(kind.seats().get(0)[0] * 16, kind.seats().get(0)[1] * 16, kind.seats().get(0)[2] * 16, kind.anchor("glass"));
	}

	BarSeat(double seatX, double seatY, double seatZ, double[] glass) {
		feetX = seatX;
		feetY = seatY - RIDES_UNDER;
		feetZ = seatZ;
		glassX = glass[0];
		counterY = glass[1];
		glassZ = glass[2];
	}

	/** The glass in station space: its base, yaw, tilt and middle. */
	record Glass(double x, double y, double z, double turn, double tilt,
			double midX, double midY, double midZ) {
		double[] middle() {
			return new double[] { midX, midY, midZ };
		}
	}

	// ----- the timeline --------------------------------------------------

	/** Smoothstep: the drink eases off the counter and settles on the mouth. */
	static double ease(double t) {
		double k = Math.max(0, Math.min(1, t));
		return k * k * (3 - 2 * k);
	}

	/** The lean at an eased 0..1. */
	double lean(double lifted) {
		return REST_LEAN + (SIP_LEAN - REST_LEAN) * lifted;
	}

	// ----- the two frames ------------------------------------------------

	/** Model to station space: scale, then tip forward by the lean about the hips. */
	double[] toStation(double mx, double my, double mz, double lean) {
		// Model y runs downward from the hip pivot at 12, so it is flipped and measured from the
		// hips before the lean is applied.
		double oy = SCALE * (12 - my);
		double oz = -SCALE * mz;
		double c = Math.cos(lean), s = Math.sin(lean);
		return new double[] {
				feetX + SCALE * mx,
				feetY + HIP + oy * c - oz * s,
				feetZ + oz * c + oy * s,
		};
	}

	/** Station to model space: the inverse of toStation. */
	double[] toModel(double x, double y, double z, double lean) {
		double dy = y - feetY - HIP, dz = z - feetZ;
		double c = Math.cos(lean), s = Math.sin(lean);
		// Undoes the lean by rotating the other way: the transpose of the rotation in toStation.
		double oy = dy * c + dz * s, oz = dz * c - dy * s;
		return new double[] { (x - feetX) / SCALE, 12 - oy / SCALE, -oz / SCALE };
	}

	// ----- where the limbs anchor ----------------------------------------

	/** A shoulder pin, in station space: the drawn arm bends here. */
	double[] shoulder(int side, double lean) {
		return toStation(6 * side, 2, 0, lean);
	}

	/** The mouth, for a given lean, head yaw and pitch, in station space. */
	double[] mouth(double lean, double yaw, double pitch) {
		double[] pivot = toStation(0, 0, 0, lean);
		double t = Math.toRadians(pitch), w = Math.toRadians(yaw);
		// The mouth offset is turned by the head pitch in the forward-up plane, then swung round
		// by the yaw.
		double out = MOUTH_OUT * Math.cos(t) + MOUTH_UP * Math.sin(t);
		double up = -MOUTH_OUT * Math.sin(t) + MOUTH_UP * Math.cos(t);
		return new double[] { pivot[0] - out * Math.sin(w), pivot[1] + up, pivot[2] + out * Math.cos(w) };
	}

	// ----- the glass -----------------------------------------------------

	/** Degrees the head tips back to drink; more as the glass empties. */
	static double tip(double lifted, double level) {
		// A full lift on an empty glass tips the head back 35 degrees; on a full glass, 10.
		return lifted * (10 + 25 * (1 - level));
	}

	/** The glass's tilt in radians; steeper as the glass empties. */
	static double tilt(double lifted, double level) {
		// Tilt runs from 30 degrees on a full glass to 100 on an empty one at full lift.
		return Math.toRadians(lifted * (30 + 70 * (1 - level)));
	}

	/** The glass on the counter, mirrored for the left hand. */
	double[] onCounter(int side) {
		// The left-hand glass is mirrored across the 16-pixel station width.
		return new double[] { side == RIGHT ? glassX : 16 - glassX, counterY, glassZ };
	}

	/** The glass for a lift and fill level: from the counter to the mouth along an arc. */
	Glass glass(double lift, double level, double headYaw, double headPitch, int side, double radius, double height) {
		double e = ease(lift);
		// Yaw is capped so the glass never swings more than 60 degrees with the head.
		double yaw = Math.max(-FOLLOWS, Math.min(FOLLOWS, headYaw));
		double tilt = tilt(e, level);
		double[] mouth = mouth(lean(e), yaw, headPitch - tip(e, level));
		double[] axis = axis(yaw, tilt);
		double[] ahead = ahead(yaw, tilt);
		double[] rest = onCounter(side);
		// The base is placed so the glass rim, one height up the axis and one radius toward the
		// drinker, lands on the mouth at full lift.
		double x = rest[0] + (mouth[0] - axis[0] * height + ahead[0] * radius - rest[0]) * e;
		double y = rest[1] + (mouth[1] - axis[1] * height + ahead[1] * radius - rest[1]) * e
				+ ARC * Math.sin(Math.PI * e);
		double z = rest[2] + (mouth[2] - axis[2] * height + ahead[2] * radius - rest[2]) * e;
		// The drawn yaw grows with the lift, so the glass sits straight on the counter and turns
		// with the head only as it rises.
		double[] drawn = axis(yaw * e, tilt);
		return new Glass(x, y, z, yaw * e, tilt,
				x + drawn[0] * height / 2, y + drawn[1] * height / 2, z + drawn[2] * height / 2);
	}

	/** The glass's up axis for a yaw in degrees and a tilt in radians. */
	static double[] axis(double yaw, double tilt) {
		double w = Math.toRadians(yaw);
		return new double[] { Math.sin(w) * Math.sin(tilt), Math.cos(tilt), -Math.cos(w) * Math.sin(tilt) };
	}

	/** The unit vector across the glass toward the drinker, square to its axis. */
	static double[] ahead(double yaw, double tilt) {
		double w = Math.toRadians(yaw);
		return new double[] { -Math.sin(w) * Math.cos(tilt), Math.sin(tilt), Math.cos(w) * Math.cos(tilt) };
	}

	// ----- the arm -------------------------------------------------------

	/** Where the elbow goes for a hand holding a glass by its side. */
	double[] hand(int side, double[] middle, double radius, double lean) {
		double[] s = shoulder(side, lean);
		double held = radius + HAND;
		double dx = middle[0] - s[0];
		double dy = middle[1] - s[1];
		double dz = middle[2] - s[2];
		double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
		double ux = dx / d;
		double uy = dy / d;
		double uz = dz / d;
		// Within reach: the elbow sits on the ring where the two lengths meet,
		// bent out to the side, down and forward.
		if (!(d >= ARM + held) && !(d <= Math.abs(ARM - held))) {
			double along = (d * d + ARM * ARM - held * held) / (2 * d);
			double round = Math.sqrt(Math.max(0, ARM * ARM - along * along));
			double wx = 0.35 * side;
			double wy = -0.5;
			double wz = 1.0;
			// The preferred bend direction has its part along the shoulder-to-glass line removed,
			// leaving a vector square to it for the elbow ring.
			double on = wx * ux + wy * uy + wz * uz;
			double nx = wx - on * ux;
			double ny = wy - on * uy;
			double nz = wz - on * uz;
			double n = Math.sqrt(nx * nx + ny * ny + nz * nz);
			// If the bend direction lies along that line there is no sideways direction; the arm
			// is drawn straight.
			if (n < 1e-6) {
				return new double[] { s[0] + ux * ARM, s[1] + uy * ARM, s[2] + uz * ARM };
			}
			return new double[] { s[0] + ux * along + nx / n * round, s[1] + uy * along + ny / n * round,
					s[2] + uz * along + nz / n * round };
		}
		// Out of reach or folded flat: the arm points straight at the glass.
		return new double[] { s[0] + ux * ARM, s[1] + uy * ARM, s[2] + uz * ARM };
	}

	/** Where a resting hand sits. */
	double[] rest(int side) {
		return new double[] { feetX + side * REST_OUT, counterY + REST_OVER, REST_IN };
	}

	/** Pitch and yaw for the model's arm to point at a station-space target. */
	float[] arm(int side, double[] target, double lean) {
		double[] m = toModel(target[0], target[1], target[2], lean);
		double dx = m[0] - side * 6;
		double dy = m[1] - 2;
		double dz = m[2];
		double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (d < 1e-6) {
			return new float[] { 0F, 0F };
		}
		// Pitch is measured from straight down in model space, clamped so rounding cannot push
		// acos out of range.
		return new float[] { (float) -Math.acos(Math.max(-1, Math.min(1, dy / d))), (float) Math.atan2(-dx, -dz) };
	}

	/** Leg pitch for a lean, so the legs stay put while the body tips. */
	static float legs(double lean) {
		// Subtracting the lean keeps the legs fixed in station space as the torso tips forward.
		return (float) (SEATED_LEGS - lean);
	}

	/** How far forward the seated knees reach. */
	static double knees() {
		return 11.25 * Math.sin(-SEATED_LEGS) + 1.875 * Math.cos(-SEATED_LEGS);
	}

}
