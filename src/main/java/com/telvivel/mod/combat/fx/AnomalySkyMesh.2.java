package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {
	private static int quads;
	private static long gen;
	private static float qx;
	private static float qy;
	private static float qz;

	private static final float[] FAN_C = new float[17];
	private static final float[] FAN_S = new float[17];
	private static final float[] LX;
	private static final float[] LY;
	private static final float[] LZ;
	private static final float[] LW;
	private static final float[] LA;
	private static final float[] SX;
	private static final float[] SY;
	private static final float[] SZ;

	// =========================================================================
	//  PRIMITIVES: annulus hoop and swept streak.
	// =========================================================================

	/**
	 * Ring with radial alpha: {@code r} is the centreline radius, {@code w} the half
	 * width, so the band spans [r-w, r+w] and fades to zero alpha at both rims.
	 * {@code seg} chord segments around, each emitted as an inner and an outer quad.
	 */
	private static void hoop(SpiritSkyMesh.Sink out, float k, float cx, float cy, float cz, float ux, float uy, float uz, float vx, float vy, float vz, float r, float w, int seg, float[] c, float alpha) {
		if (alpha < 0.004f) return;
		// The quad budget is checked before anything is emitted, so a hoop that would push the
		// total past 9000 is dropped whole rather than drawn in part.
		if (quads + 2 * seg > 9000) return;
		// FAN_C/FAN_S hold 17 points, indices 0 to 16. The last segment ends at index seg*stride,
		// so the ring closes at index 16 only when seg divides 16. For example, seg=8 gives stride
		// 2, and the last i1 is 16.
		int stride = 16 / seg;
		// The inner rim is clamped at zero so a band wider than its radius does not cross through
		// the centre. For example, r=1 and w=1.5 give ri=0 and ro=2.5.
		float ri = Math.max(0, r - w), ro = r + w;
		for (int s = 0; s < seg; s++) {
			int i0 = s * stride, i1 = (s + 1) * stride;
			float x0 = FAN_C[i0], y0 = FAN_S[i0], x1 = FAN_C[i1], y1 = FAN_S[i1];
			float ax = ux * x0 + vx * y0, ay = uy * x0 + vy * y0, az = uz * x0 + vz * y0;
			float bx = ux * x1 + vx * y1, by = uy * x1 + vy * y1, bz = uz * x1 + vz * y1;
			// The first quad runs from the transparent inner rim to the opaque centreline, and the
			// second runs from the centreline out to the transparent outer rim, which gives alpha
			// a tent profile across the band.
			put(out, k, cx + ax * ri, cy + ay * ri, cz + az * ri, c[0], c[1], c[2], 0f);
			put(out, k, cx + ax * r,  cy + ay * r,  cz + az * r,  c[0], c[1], c[2], alpha);
			put(out, k, cx + bx * r,  cy + by * r,  cz + bz * r,  c[0], c[1], c[2], alpha);
			put(out, k, cx + bx * ri, cy + by * ri, cz + bz * ri, c[0], c[1], c[2], 0f);
			put(out, k, cx + ax * r,  cy + ay * r,  cz + az * r,  c[0], c[1], c[2], alpha);
			put(out, k, cx + ax * ro, cy + ay * ro, cz + az * ro, c[0], c[1], c[2], 0f);
			put(out, k, cx + bx * ro, cy + by * ro, cz + bz * ro, c[0], c[1], c[2], 0f);
			put(out, k, cx + bx * r,  cy + by * r,  cz + bz * r,  c[0], c[1], c[2], alpha);
		}
		// Each segment adds exactly two quads, matching the 2*seg used in the budget check above.
		quads += 2 * seg;
	}

	/**
	 * Sweep a ribbon along the node line already written into LX/LY/LZ/LW/LA[0..n).
	 * The fin is perpendicular to both the node's direction and the line's tangent,
	 * scaled to LW, and the ribbon fades to zero alpha at both fin edges.
	 */
	private static void streak(SpiritSkyMesh.Sink out, int n, float[] c) {
		// Fewer than two nodes form no segment. The budget check uses the worst case of two quads
		// per segment, even though fully transparent segments are skipped later.
		if (n < 2 || quads + 2 * (n - 1) > 9000) return;
		for (int i = 0; i < n; i++) {
			// End nodes fall back to a one-sided difference because a and b are clamped into [0,
			// n-1].
			int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
			float tx = LX[b] - LX[a], ty = LY[b] - LY[a], tz = LZ[b] - LZ[a];
			// The fin is the cross product of the node position and the tangent. A zero-length
			// result, from a node parallel to the tangent or at the origin, is handled below.
			float fx = LY[i] * tz - LZ[i] * ty, fy = LZ[i] * tx - LX[i] * tz, fz = LX[i] * ty - LY[i] * tx;
			float ln = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
			// A degenerate fin gets zero width, so those vertices collapse onto the centreline
			// instead of dividing by zero.
			float s = ln < 1.0e-6f ? 0f : LW[i] / ln;
			SX[i] = fx * s; SY[i] = fy * s; SZ[i] = fz * s;
		}
		for (int i = 0; i < n - 1; i++) {
			int j = i + 1;
			float a1 = LA[i], a2 = LA[j];
			// A segment whose two ends are both below the cut-off emits nothing and does not count
			// toward quads.
			if (a1 < 0.004f && a2 < 0.004f) continue;
			put(out, 100f, LX[i] - SX[i], LY[i] - SY[i], LZ[i] - SZ[i], c[0], c[1], c[2], 0f);
			put(out, 100f, LX[i], LY[i], LZ[i], c[0], c[1], c[2], a1);
			put(out, 100f, LX[j], LY[j], LZ[j], c[0], c[1], c[2], a2);
			put(out, 100f, LX[j] - SX[j], LY[j] - SY[j], LZ[j] - SZ[j], c[0], c[1], c[2], 0f);
			put(out, 100f, LX[i], LY[i], LZ[i], c[0], c[1], c[2], a1);
			put(out, 100f, LX[i] + SX[i], LY[i] + SY[i], LZ[i] + SZ[i], c[0], c[1], c[2], 0f);
			put(out, 100f, LX[j] + SX[j], LY[j] + SY[j], LZ[j] + SZ[j], c[0], c[1], c[2], 0f);
			put(out, 100f, LX[j], LY[j], LZ[j], c[0], c[1], c[2], a2);
			quads += 2;
		}
	}

	// =========================================================================
	//  THE RACERS: trails that sweep across the sky on a repeating cycle.
	// =========================================================================

	/**
	 * @param elLo, elHi         elevation range of a trail, in degrees
	 * @param lenLo, lenHi       angular length range of a trail, in degrees
	 * @param speedLo, speedHi   azimuth travel range, in degrees per unit of age
	 * @param wLo, wHi           half-width range of a trail, in degrees
	 * @param aLo, aHi           peak alpha range
	 */
	private static void racers(SpiritSkyMesh.Sink out, long salt, int count,
			float elLo, float elHi, float lenLo, float lenHi,
			float speedLo, float speedHi, float wLo, float wHi, float aLo, float aHi, float[] c) {
		final int SEG = 9;
		for (int i = 0; i < count; i++) {
			long s = seed(salt, i, 0);
			// The seed ignores gen, so each trail's period stays in [3, 6) for every cycle.
			float T = hf(s, 1, 3f, 6f);
			float life = cycle(s, T);					// age within the current trail
			// Placement is reseeded with gen, so each new cycle puts the trail somewhere new while
			// its timing stays fixed.
			long r = seed(salt + 1, i, gen);
			float u = life / T;
			// The squared sine envelope is 0 at the start and end of a cycle and 1 at mid-life.
			// For example, u=0.25 gives about 0.5.
			float env = Mth.sin((float) Math.PI * u);
			env *= env;
			float a = hf(r, 1, aLo, aHi) * env;
			if (a < 0.004f) continue;
			// Azimuth decreases as the trail ages, so it travels at speed degrees per unit of life
			// from a random start.
			float az = hf(r, 2, 0f, 360f) - hf(r, 3, speedLo, speedHi) * life;
			float el = hf(r, 4, elLo, elHi);
			float L = hf(r, 5, lenLo, lenHi);
			float slope = hf(r, 6, -0.08f, 0.08f);
			float bow = hf(r, 7, -1.2f, 1.2f);
			// Degrees to radians, the same factor used throughout.
			float w = hf(r, 8, wLo, wHi) * 0.017453292f;
			// Cull against the trail's midpoint.
			float cosEl = Math.max(0.3f, Mth.cos(el * 0.017453292f));
			dir((az + 0.5f * L / cosEl) * 0.017453292f, el * 0.017453292f);
			// The cull radius of 0.6 times the length, taken from the midpoint, covers half the
			// trail plus some margin.
			if (!visible(qx, qy, qz, 0.6f * L * 0.017453292f)) continue;
			for (int n = 0; n < SEG; n++) {
				float f = n / (float) (SEG - 1);		// 0 at the head, 1 at the tail
				// The slope term tilts the trail linearly along its length. The bow term adds an
				// arc that is zero at both ends and peaks by up to 1.2 degrees at the middle.
				float e = el + slope * L * f + bow * Mth.sin((float) Math.PI * f);
				dir((az + f * L / cosEl) * 0.017453292f, e * 0.017453292f);
				LX[n] = qx; LY[n] = qy; LZ[n] = qz;
				// The tail ends at 40% of the head width.
				float taper = 1f - 0.6f * f;
				LW[n] = w * taper;
				// The (1 - f) factor reaches zero at the tail, so the last node is always
				// transparent.
				LA[n] = a * smooth(f / 0.08f) * (1f - f);		// fades in near the head and out toward the tail
			}
			streak(out, SEG, c);
		}
	}

	interface Ground { float top(int x, int z); }

	// =========================================================================
	//  THE DOME: latitude band edges in degrees, per-vertex positions and
	//  colours, visibility stamps, and the colour stops for each sky type.
	// =========================================================================

	private static final class Dome {
		/**
		 * Band edges are packed densely near 0 so the horizon gradient gets the finest rows. The
		 * list must rise from -90 to 90.
		 */
		static final float[] EDGE = {
			-90, -78, -66, -55, -45, -36, -28, -21, -15, -10, -6, -3, -1,
			 0, 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 66, 78, 90};
		/**
		 * ROW has one more column than COLS so the seam column is duplicated and the ring closes.
		 * That gives 26 bands, 27 rows and 97 vertices per row.
		 */
		static final int BANDS = EDGE.length - 1, COLS = 96, ROW = COLS + 1;
		/**
		 * 27 * 97 = 2619 vertices.
		 */
		static final int VERTS = (BANDS + 1) * ROW;
		static final float[] VX = new float[VERTS], VY = new float[VERTS], VZ = new float[VERTS];
		static final float[] CR = new float[VERTS], CG = new float[VERTS], CB = new float[VERTS];
		static final int[] STAMP = new int[VERTS];
		static final boolean[] VIS = new boolean[VERTS];
		static int stamp;

		// Each stop: elevation in degrees, a packed RGB colour stored as a float, then three per-stop factors.
		static final float[][] FIRE_STOPS = {
			{-90, 1.312774E06F, 0, 0.5F, 0}, {-62, 1.706503E06F, 0, 0.72F, 0}, {-38, 2.166281E06F, 0, 1.0F, 0},
			{-20, 2.757389E06F, 0, 0.92F, 0}, {-9, 3.283217E06F, 0.2F, 0.62F, 0}, {-3, 3.67823E06F, 0.6F, 0.4F, 0},
			{0, 3.941401E06F, 1.0F, 0.28F, 0.3F}, {3, 3.744025E06F, 0.6F, 0.16F, 0.34F}, {9, 3.153946E06F, 0.25F, 0.06F, 0.3F},
			{18, 2.43151E06F, 0.08F, 0, 0.22F}, {32, 1.77461E06F, 0, 0, 0.12F}, {58, 1.249038E06F, 0, 0, 0.05F},
			{90, 986124.0F, 0, 0, 0.03F}};
		static final float[][] ICE_STOPS = {
			{-90, 3.82064E06F, 0, 0.6F, 0}, {-60, 4.939378E06F, 0, 0.7F, 0}, {-34, 6.51841E06F, 0, 0.8F, 0.1F},
			{-18, 8.491942E06F, 0.1F, 0.9F, 0.35F}, {-8, 1.0268094E07F, 0.4F, 1.0F, 0.7F}, {-3, 1.125473E07F, 0.75F, 1.0F, 0.9F},
			{0, 1.1912143E07F, 1.0F, 1.0F, 1.0F}, {3, 1.1517643E07F, 0.75F, 1.0F, 0.9F}, {8, 1.0728386E07F, 0.45F, 1.0F, 0.7F},
			{17, 9.544628E06F, 0.15F, 0.9F, 0.4F}, {32, 8.229027E06F, 0, 0.8F, 0.15F}, {58, 7.044754E06F, 0, 0.7F, 0.05F},
			{90, 6.255238E06F, 0, 0.6F, 0}};
		static final float[][] GHOST_STOPS = {
			{-90, 657680.0F, 0, 0, 0}, {-60, 920853.0F, 0, 0.05F, 0}, {-34, 1.38115E06F, 0, 0.25F, 0},
			{-18, 2.038826E06F, 0.05F, 0.65F, 0}, {-8, 2.828344E06F, 0.35F, 0.95F, 0}, {-3, 3.420483E06F, 0.7F, 1.0F, 0},
			{0, 3.880779E06F, 1.0F, 1.0F, 0}, {3, 3.35469E06F, 0.7F, 0.95F, 0.05F}, {8, 2.696759E06F, 0.35F, 0.7F, 0.15F},
			{16, 1.907496E06F, 0.1F, 0.35F, 0.25F}, {30, 1.315356E06F, 0, 0.12F, 0.2F}, {58, 920852.0F, 0, 0.03F, 0.08F},
			{90, 723472.0F, 0, 0, 0}};
		static final float[][] WATER_STOPS = {
			{-90, 398366.0F, 0, 0.6F, 0}, {-60, 530982.0F, 0, 0.7F, 0}, {-34, 796210.0F, 0, 0.85F, 0},
			{-18, 1.32718E06F, 0.15F, 1.0F, 0}, {-8, 1.99025E06F, 0.45F, 1.0F, 0}, {-3, 2.651778E06F, 0.55F, 1.0F, 0},
			{0, 3.05065E06F, 0.35F, 1.0F, 0}, {3, 2.785422E06F, 0.25F, 1.0F, 0}, {8, 2.255994E06F, 0.12F, 1.0F, 0.05F},
			{17, 1.725026E06F, 0.04F, 0.9F, 0.25F}, {32, 1.32667E06F, 0, 0.8F, 0.6F}, {58, 929856.0F, 0, 0.7F, 0.9F},
			{90, 731706.0F, 0, 0.6F, 1.0F}};
		static final float[][] ELECTRIC_STOPS = {
			{-90, 790036.0F, 0, 0.3F, 0.2F}, {-60, 987673.0F, 0, 0.4F, 0.3F}, {-34, 1.448484E06F, 0, 0.6F, 0.5F},
			{-18, 2.30431E06F, 0.15F, 0.8F, 0.7F}, {-8, 3.554894E06F, 0.5F, 1.0F, 0.9F}, {-3, 4.739684E06F, 0.6F, 1.0F, 1.0F},
			{0, 5.92396E06F, 0.35F, 1.0F, 1.0F}, {3, 5.134444E06F, 0.3F, 1.0F, 1.0F}, {8, 3.949912E06F, 0.15F, 1.0F, 1.0F},
			{17, 2.896708E06F, 0.05F, 1.0F, 1.0F}, {32, 2.040882E06F, 0, 0.9F, 1.0F}, {58, 1.580072E06F, 0, 0.8F, 0.9F},
			{90, 1.3169E06F, 0, 0.7F, 0.8F}};
		static final float[][] GRASS_STOPS = {
			{-90, 1.320468E06F, 0, 0, 0}, {-60, 1.584151E06F, 0, 0.05F, 0}, {-34, 2.24259E06F, 0, 0.15F, 0},
			{-18, 3.428394E06F, 0.2F, 0.4F, 0}, {-8, 5.929534E06F, 0.5F, 0.8F, 0}, {-3, 8.165968E06F, 0.45F, 1.0F, 0},
			{0, 1.0139744E07F, 0.25F, 1.0F, 0}, {3, 9.481818E06F, 0.2F, 0.9F, 0}, {8, 8.03438E06F, 0.1F, 0.65F, 0.05F},
			{17, 5.929018E06F, 0.03F, 0.35F, 0.3F}, {32, 3.82417E06F, 0, 0.12F, 0.7F}, {58, 2.507812E06F, 0, 0.03F, 1.0F},
			{90, 1.980958E06F, 0, 0, 1.0F}};
		static final float[][] GROUND_STOPS = {
			{-90, 2.759182E06F, 0, 0, 0.3F}, {-60, 3.153424E06F, 0, 0, 0.4F}, {-34, 4.073492E06F, 0, 0.05F, 0.6F},
			{-18, 5.913632E06F, 0.2F, 0.2F, 0.8F}, {-8, 9.06911E06F, 0.5F, 0.6F, 1.0F}, {-3, 1.1565634E07F, 0.4F, 0.9F, 1.0F},
			{0, 1.3142602E07F, 0.2F, 1.0F, 1.0F}, {3, 1.2222532E07F, 0.15F, 0.85F, 1.0F}, {8, 1.0513466E07F, 0.1F, 0.55F, 1.0F},
			{17, 8.279088E06F, 0.03F, 0.25F, 1.0F}, {32, 5.913122E06F, 0, 0.08F, 0.9F}, {58, 4.401688E06F, 0, 0, 0.7F},
			{90, 3.810324E06F, 0, 0, 0.6F}};
		static final float[][] FLYING_STOPS = {
			{-90, 1.0139862E07F, 0, 0.5F, 0}, {-60, 1.0797276E07F, 0, 0.6F, 0}, {-34, 1.184893E07F, 0.1F, 0.8F, 0},
			{-18, 1.3031658E07F, 0.3F, 1.0F, 0.1F}, {-8, 1.4083314E07F, 0.35F, 1.0F, 0.4F}, {-3, 1.4872056E07F, 0.2F, 1.0F, 0.8F},
			{0, 1.5266554E07F, 0, 1.0F, 1.0F}, {3, 1.447807E07F, 0, 0.9F, 0.7F}, {8, 1.3032688E07F, 0, 0.8F, 0.35F},
			{17, 1.1060964E07F, 0, 0.65F, 0.1F}, {32, 9.08924E06F, 0, 0.5F, 0}, {58, 7.643856E06F, 0, 0.35F, 0},
			{90, 6.986442E06F, 0, 0.25F, 0}};
		static final float[][] PSYCHIC_STOPS = {
			{-90, 1.706022E06F, 0, 0.1F, 0.3F}, {-60, 1.968684E06F, 0, 0.2F, 0.4F}, {-34, 2.756154E06F, 0, 0.4F, 0.6F},
			{-18, 4.856414E06F, 0.1F, 0.7F, 0.8F}, {-8, 8.006266E06F, 0.35F, 0.9F, 0.9F}, {-3, 1.0763406E07F, 0.35F, 1.0F, 1.0F},
			{0, 1.260201E07F, 0.25F, 1.0F, 1.0F}, {3, 1.1157648E07F, 0.2F, 1.0F, 1.0F}, {8, 8.794244E06F, 0.12F, 1.0F, 1.0F},
			{17, 6.168688E06F, 0.04F, 0.9F, 1.0F}, {32, 4.068432E06F, 0, 0.75F, 0.9F}, {58, 3.149892E06F, 0, 0.6F, 0.8F},
			{90, 2.756154E06F, 0, 0.5F, 0.7F}};
		static final float[][] DARK_STOPS = {
			{-90, 131330.0F, 0, 0, 0.3F}, {-60, 197123.0F, 0, 0, 0.4F}, {-34, 393988.0F, 0, 0.05F, 0.6F},
			{-18, 918792.0F, 0.1F, 0.25F, 0.8F}, {-8, 2.230286E06F, 0.35F, 0.65F, 1.0F}, {-3, 3.279378E06F, 0.4F, 0.9F, 1.0F},
			{0, 3.803668E06F, 0.3F, 1.0F, 1.0F}, {3, 3.016976E06F, 0.25F, 0.85F, 1.0F}, {8, 1.836555E06F, 0.12F, 0.5F, 1.0F},
			{17, 918536.0F, 0.04F, 0.2F, 1.0F}, {32, 525318.0F, 0, 0.05F, 0.9F}, {58, 393989.0F, 0, 0, 0.8F},
			{90, 328454.0F, 0, 0, 0.7F}};
		static final float[][] FAIRY_STOPS = {
			{-90, 3.811914E06F, 0, 0.3F, 0}, {-60, 4.337743E06F, 0, 0.4F, 0}, {-34, 5.652574E06F, 0, 0.6F, 0},
			{-18, 8.675454E06F, 0.1F, 0.8F, 0.1F}, {-8, 1.2618414E07F, 0.35F, 1.0F, 0.4F}, {-3, 1.472276E07F, 0.3F, 1.0F, 0.8F},
			{0, 1.5907032E07F, 0.2F, 1.0F, 1.0F}, {3, 1.5117006E07F, 0.15F, 1.0F, 0.8F}, {8, 1.3144248E07F, 0.08F, 1.0F, 0.5F},
			{17, 1.0251928E07F, 0.02F, 0.9F, 0.2F}, {32, 8.017026E06F, 0, 0.8F, 0.05F}, {58, 6.571634E06F, 0, 0.7F, 0},
			{90, 5.913194E06F, 0, 0.6F, 0}};
	}
}
