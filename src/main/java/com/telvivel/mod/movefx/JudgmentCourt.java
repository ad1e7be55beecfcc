/*
 * Static sizing helpers: a plate height scaled from body height, a plate width capped by its share
 * of a ring, a clamped bore from body size, and an opacity that fades points near the
 * camera-to-target segment.
 */
package com.telvivel.mod.movefx;

final class JudgmentCourt {
	private static final double MIN_PLATE_H = 7.0D;
	private static final double MAX_PLATE_H = 14.0D;
	private static final double PLATE_H_PER_BODY = 3.5D;
	private static final double PLATE_W_PER_H = 0.34D;
	private static final double MAX_SLOT_FILL = 0.6D;
	private static final double MIN_BORE = 1.1D;
	private static final double MAX_BORE = 6.0D;
	private static final double BORE_PER_BODY = 0.75D;
	private static final float SIGHT_FLOOR = 0.15F;

	private JudgmentCourt() {
	}

	static double plateHeight(double bodyHeight) {
		// Body height is floored at 2 before scaling, so the result stays within 7 to 14; a body
		// of 3 gives 10.5.
		return Math.min(MAX_PLATE_H, Math.max(MIN_PLATE_H, Math.max(bodyHeight, 2.0D) * PLATE_H_PER_BODY));
	}

	static double plateWidth(double plateHeight, double ringRadius, int plates) {
		// Arc length per plate; radius 10 with 8 plates gives about 7.85, capping width near 4.71.
		double slot = (Math.PI * 2D) * ringRadius / plates;
		return Math.min(plateHeight * PLATE_W_PER_H, slot * MAX_SLOT_FILL);
	}

	static float bore(double bodySize) {
		return (float) Math.min(MAX_BORE, Math.max(MIN_BORE, bodySize * BORE_PER_BODY));
	}

	// Fades a point that lies close to the camera-to-target line, between the two ends.
	static float sightFade(double camX, double camZ, double targetX, double targetZ, double footX, double footZ,
			double halfWidth) {
		double runX = targetX - camX, runZ = targetZ - camZ;
		double lengthSqr = runX * runX + runZ * runZ;
		if (lengthSqr < 1e-6D)
			return 1.0F;
		// Fraction of the way from camera to target; points beyond either end keep full opacity.
		double along = ((footX - camX) * runX + (footZ - camZ) * runZ) / lengthSqr;
		if (along <= 0.0D || along >= 1.0D)
			return 1.0F;
		double off = Math.hypot(footX - (camX + runX * along), footZ - (camZ + runZ * along));
		// With halfWidth 1, an offset of 0.5 gives 0 (opacity 0.15) and an offset of 3 gives 1
		// (full opacity).
		double clear = Math.max(0.0D, Math.min(1.0D, (off - halfWidth) / (halfWidth + 1.0D)));
		return SIGHT_FLOOR + (1.0F - SIGHT_FLOOR) * (float) clear;
	}
}
