package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Client-side effects of <b>The Phantom King</b> fight: the rifts, the court around
 * the King and its fall, and the reveal. Each is driven by keyed fx messages and
 * drawn in two passes, a dark fog pass and a glowing light pass.
 */
public final class PhantomKingFx {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final double TAU = Math.PI * 2;

	// =====================================================================
	//  PALETTE
	// =====================================================================
	/** A soul's glow and the wide auras (cyan). */
	private static final int SPIRIT     = 0xFF54F1FF;
	/** A soul's bright heart and the hot cores, near white. */
	private static final int WRAITH     = 0xFFE5FCFF;
	/** Pale ground mist. */
	private static final int VEIL       = 0xFFB6E2E9;
	/** Violet for the outer blooms and the wide floor seams. */
	private static final int VIOLET     = 0xFF8A4DFF;
	/** A lighter violet for the rift's heart and the throne. */
	private static final int ROYAL      = 0xFFB46CFF;
	/** Near-black for the rift's edge and the sky's dark eye. */
	private static final int INK        = 0xFF06030E;
	/** Dark violet for the rift's inner face and the eye's rim. */
	private static final int INK_VIOLET = 0xFF140726;

	// =====================================================================
	//  THE KING
	// =====================================================================
	private static final double KING_X = 0.0;
	private static final double KING_Z = -8.0;
	/** The King's heart, above his dais. */
	private static final double KING_HEART = 1.3;
	/** How far from the heart the chains end. */
	private static final double KING_REACH = 0.7;
	/** Height of the sky features above the court, and the maelstrom's reach. */
	private static final double SKY_HEIGHT = 30.0;
	private static final double SKY_REACH  = 24.0;
	/** Full height of a ghost-fire column. */
	private static final double COLUMN_HEIGHT = 42.0;
	/** The eight ghost-fire columns: four near the cardinals and four on the diagonals. */
	private static final double[][] FLAMES = {
			{13,6,7}, {7,4,13}, {-7,7,13}, {-13,5,7}, {-13,6,-7}, {-7,3,-13}, {7,7,-13}, {13,5,-7},
	};
	/** Two more columns behind the throne. */
	private static final double[][] SPIRES = {{-5.0,11.0,-14.0},{5.0,11.0,-14.0}};
	/** Lift of a column's base above its anchor. */
	private static final double FLAME_LIFT = 0.45;

	/** Reveal timeline in ticks: gathering, burst, end. */
	private static final float GATHER_END     = 120f;
	private static final float BURST_END      = 160f;
	private static final float REVEAL_END     = 480f;
	/** Ticks to fade rifts and courts in, and out once updates stop. */
	private static final float FADE_IN   = 30f;
	private static final float FADE_OUT  = 20f;
	/** Nothing is drawn beyond 160 blocks. */
	private static final double VIEW_SQ = 160.0 * 160.0;

	/** Floor veins: count, start distance and rim radius. */
	private static final int   VEINS    = 7;
	private static final double VEIN_FROM = 3.0;
	private static final double VEIN_RIM  = 16.0;
	// =====================================================================
	//  KEYS
	//
	//    kingrift|<id>|<phase>|<phaseAge>|<yaw deg>   x,y,z = the rift's foot
	//    kingcourt|<id>|<phase>|<phaseAge>            x,y,z = the court's origin
	//    kingreveal|<id>                              x,y,z = where she stood
	// =====================================================================

	/** A vertical tear standing on the ground. */
	private static final class Rift {
		double x, y, z;
		double fx, fz, rx, rz;
		int phase; float phaseAge, seenAt, born;
	}
	/** The court around the King, and its fall. */
	private static final class Court {
		double x, y, z;
		int phase; float phaseAge, seenAt, born;
	}
	/** A reveal: where it happened, and when. */
	private static final class Reveal {
		double x, y, z;
		float born;
	}

	private static final Map<Integer, Rift> RIFTS = new HashMap<>();
	private static final Map<Integer, Court> COURTS = new HashMap<>();
	private static final Map<Integer, Reveal> REVEALS = new HashMap<>();

	private PhantomKingFx() {}

	// =====================================================================
	//  KEYS
	// =====================================================================

	/** Whether the key belongs to this effect family. */
	public static boolean accepts(String key) {
		return key.startsWith("kingrift|")
				|| key.startsWith("kingcourt|")
				|| key.startsWith("kingreveal|");
	}

	/**
	 * Each key is split on '|' and read by position. A missing field or a non-integer field
	 * throws, and the catch below logs it and drops the key. An id that is already known updates
	 * its entry in place.
	 */
	public static void accept(String key, double x, double y, double z, int duration) {
		try {
			String[] t = key.split("\\|");
			float now = FxClock.ticks();
			switch (t[0]) {
				case "kingrift" -> {
					// The entry is created only on the first key for its id, so born marks that
					// first sighting and the fade-in is not restarted by later updates.
					Rift r = RIFTS.computeIfAbsent(Integer.parseInt(t[1]), id -> {
						Rift fresh = new Rift();
						fresh.born = now;
						return fresh;
					});
					r.x = x; r.y = y; r.z = z;
					r.phase = Integer.parseInt(t[2]);
					r.phaseAge = Integer.parseInt(t[3]);
					double yaw = Math.toRadians(Integer.parseInt(t[4]));
					// The yaw in degrees gives the rift's forward direction (fx, fz) and its
					// right-hand direction (rx, rz), which are perpendicular. For example, yaw 0
					// gives forward (0, 1) and right (1, 0). The tear spans the right axis, and
					// mist and souls drift along forward.
					r.fx = -Math.sin(yaw); r.fz = Math.cos(yaw);
					r.rx = Math.cos(yaw); r.rz = Math.sin(yaw);
					r.seenAt = now;
				}
				case "kingcourt" -> {
					Court c = COURTS.computeIfAbsent(Integer.parseInt(t[1]), id -> {
						Court fresh = new Court();
						fresh.born = now;
						return fresh;
					});
					c.x = x; c.y = y; c.z = z;
					c.phase = Integer.parseInt(t[2]);
					c.phaseAge = Integer.parseInt(t[3]);
					c.seenAt = now;
				}
				case "kingreveal" -> {
					// A repeated reveal id replaces the old entry with a fresh born, so its
					// 480-tick timeline starts again.
					Reveal v = new Reveal();
					v.x = x; v.y = y; v.z = z; v.born = now;
					REVEALS.put(Integer.parseInt(t[1]), v);
				}
				default -> {}
			}
		} catch (RuntimeException e) {
			LOGGER.warn("[TelviVel] Unreadable Phantom King key {}: {}", key, e.toString());
		}
	}

	/** Drops rifts and courts not refreshed for three seconds, and reveals past their run. */
	public static void tick() {
		float now = FxClock.ticks();
		// 60 ticks is three seconds at 20 ticks per second. presence() has already faded an entry
		// to zero by 50 ticks, so nothing visible is removed.
		RIFTS.values().removeIf(r -> now - r.seenAt > 60f);
		COURTS.values().removeIf(c -> now - c.seenAt > 60f);
		// Reveals get no refresh. They live only for REVEAL_END ticks after their key arrives.
		REVEALS.values().removeIf(v -> now - v.born > REVEAL_END);
	}

	/** Forgets every effect. */
	public static void clearAll() {
		RIFTS.clear();
		COURTS.clear();
		REVEALS.clear();
	}

	/** Fades in after birth, and out once updates have stopped for a while. */
	private static float presence(float now, float born, float seenAt) {
		// The fade-in runs from 0 at born to 1 after FADE_IN ticks.
		float in  = Mth.clamp((now - born) / FADE_IN, 0f, 1f);
		// The fade-out waits FADE_IN ticks after the last update, then falls over FADE_OUT ticks.
		// With a last update at tick 100, alpha is 1 until tick 130, 0.5 at tick 140 and 0 from
		// tick 150 on.
		float out = 1f - Mth.clamp((now - seenAt - FADE_IN) / FADE_OUT, 0f, 1f);
		return in * out;
	}

	// =====================================================================
	//  RENDER — a failure in either pass drops every effect rather than
	//  failing again each frame.
	// =====================================================================

	/** The dark layers: rift faces, ground mist, the sky's eye and the reveal's shadow. */
	public static void renderFog(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float partialTick) {
		// This returns before reading the clock, so an idle fight costs nothing per frame.
		if (RIFTS.isEmpty() && COURTS.isEmpty() && REVEALS.isEmpty()) {
			return;
		}
		float now = FxClock.ticks();
		try {
		for (Rift r : RIFTS.values()) {
			if (cam.distanceToSqr(r.x, r.y, r.z) > 160.0 * 160.0) {
				continue;
			}
			riftFog(b, cam, L, U, r, now);
		}
		for (Court c : COURTS.values()) {
			if (cam.distanceToSqr(c.x, c.y, c.z) > 160.0 * 160.0) {
				continue;
			}
			courtFog(b, cam, L, U, c, now);
		}
		for (Reveal v : REVEALS.values()) {
			if (cam.distanceToSqr(v.x, v.y, v.z) > 160.0 * 160.0) {
				continue;
			}
			revealFog(b, cam, L, U, v, now);
		}
		} catch (RuntimeException failure) {
			LOGGER.error("[TelviVel] The Phantom King's mist failed to draw; it is dropped", failure);
			// The whole family is cleared rather than only the failing entry. The next frame then
			// sees empty maps and returns early instead of throwing and logging again.
			clearAll();
		}
	}

	/** The glowing layers. */
	public static void render(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, float partialTick) {
		if (RIFTS.isEmpty() && COURTS.isEmpty() && REVEALS.isEmpty()) {
			return;
		}
		float now = FxClock.ticks();
		try {
		for (Rift r : RIFTS.values()) {
			if (cam.distanceToSqr(r.x, r.y, r.z) > VIEW_SQ) {
				continue;
			}
			riftLight(b, cam, L, U, r, now);
		}
		for (Court c : COURTS.values()) {
			if (cam.distanceToSqr(c.x, c.y, c.z) > VIEW_SQ) {
				continue;
			}
			courtLight(b, cam, L, U, c, now);
		}
		for (Reveal v : REVEALS.values()) {
			if (cam.distanceToSqr(v.x, v.y, v.z) > VIEW_SQ) {
				continue;
			}
			revealLight(b, cam, L, U, v, now);
		}
		} catch (RuntimeException failure) {
			LOGGER.error("[TelviVel] The Phantom King's light failed to draw; it is dropped", failure);
			clearAll();
		}
	}

	// =====================================================================
	//  THE RIFTS
	// =====================================================================

	/** open(tall, wide, age) for a rift: tall = how far up it has opened, wide = how
	 *  far apart its edges are; both scaled by its presence. */
	private static double[] riftOpen(Rift r, float now) {
		// The phase age runs on past the last update. Between server updates it grows with the
		// local clock, so animation stays smooth without a key every tick.
		float age = r.phaseAge + (now - r.seenAt);
		double tall, wide;
		if (r.phase == 0) {
			// Phase 0 is opening. The rift grows to full height over 18 ticks, and it starts to
			// part at tick 14 and is fully wide at tick 40.
			tall = smooth(Mth.clamp(age / 18f, 0f, 1f));
			wide = smooth(Mth.clamp((age - 14f) / 26f, 0f, 1f));
		} else if (r.phase == 1) {
			tall = 1.0;
			wide = 1.0;
		} else {
			// In phase 2, k runs from 0 to 1 over 30 ticks. Width closes first, by k = 0.6 (tick
			// 18). Height shrinks only from k = 0.55 to 1 (ticks 16.5 to 30), so the rift narrows
			// to a seam before it shrinks.
			double k = Mth.clamp(age / 30f, 0f, 1f);
			tall = 1.0 - smooth(Mth.clamp((float) (k - 0.55) / 0.45f, 0f, 1f));
			wide = 1.0 - smooth((float) Math.min(1.0, k / 0.6));
		}
		float fade = presence(now, r.born, r.seenAt);
		// The age is returned as a double in the third slot. Both sizes are already scaled by
		// presence, so a rift that is fading out also closes.
		return new double[] { tall * fade, wide * fade, age };
	}

	/** Half-width of a rift at fraction {@code t} of its height: a closed vesica
	 *  (pointed at both ends), ragged, and breathing with a slow swell. */
	private static double riftHalf(double t, double wide, float clock, int side) {
		// lens is 0 at both tips (t = 0 and t = 1) and 1 at the middle. The 0.75 power makes the
		// sides fuller than a plain sine. The max guards against tiny negative sines from
		// rounding.
		double lens = Math.pow(Math.max(0, Math.sin(Math.PI * t)), 0.75);
		double ragged = 1.0
				+ 0.05 * Math.sin(t * 19.0 + side * 2.1)
				+ 0.03 * Math.sin(t * 37.0 + clock * 0.21 + side);
		double breath = 1.0 + 0.07 * Math.sin(clock * 0.09 + t * 4.0);
		// ragged varies by about ±8% and breath by ±7%, so the half-width peaks near 0.95 × 1.15 ≈
		// 1.09 blocks.
		return RIFT_HALF_WIDTH * wide * lens * ragged * breath;
	}

	private static final double RIFT_HALF_WIDTH = 0.95;
	/** Height of a fully opened rift, and its lift off the ground. */
	private static final double RIFT_HEIGHT = 3.6;
	private static final double RIFT_LIFT   = 0.15;
	/** Segments along each edge of a rift. */
	private static final int RIFT_SAMPLES = 22;
	/** Ticks for a rift to open and to close. */
	private static final float RIFT_OPEN_TICKS  = 40f;
	private static final float RIFT_CLOSE_TICKS = 30f;

	private static Vec3 riftPoint(Rift r, double u, double t, double open) {
		// open scales the height about the rift's middle. At open = 0 every t lands at the mid
		// height (RIFT_LIFT + 1.8), and at open = 1 t spans from the lift up to 3.75 blocks.
		double h = RIFT_LIFT + RIFT_HEIGHT * (0.5 + (t - 0.5) * open);
		return new Vec3(r.x + r.rx * u, r.y + h, r.z + r.rz * u);
	}

	private static void riftFog(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Rift r, float now) {
		double[] open = riftOpen(r, now);
		double tall = open[0], wide = open[1];
		// A rift with no width or no height has no face to fill, so nothing is drawn.
		if (tall < 0.01 || wide < 0.01) {
			return;
		}
		float clock = now;
		Vec3 heart = riftPoint(r, 0, 0.5, tall);

		// The dark face: a fan from the heart out to both edges.
		for (int i = 0; i < RIFT_SAMPLES; i++) {
			double t0 = i / (double) RIFT_SAMPLES;
			double t1 = (i + 1) / (double) RIFT_SAMPLES;
			for (int side = -1; side <= 1; side += 2) {
				Vec3 p0 = riftPoint(r, side * riftHalf(t0, wide, clock, side), t0, tall);
				Vec3 p1 = riftPoint(r, side * riftHalf(t1, wide, clock, side), t1, tall);
				// Each quad repeats the heart as a fourth corner, which makes it a triangle fan
				// from the heart to one edge segment.
				FxGeometry.quadShaded(b, cam,
						heart.x, heart.y, heart.z, INK_VIOLET, 0.96f,
						p0.x, p0.y, p0.z, INK, 0.90f, p1.x, p1.y, p1.z, INK, 0.90f,
						heart.x, heart.y, heart.z, INK_VIOLET, 0.96f);
			}
		}
		// Eddies of mist breaking off and drifting out along the ground.
		int puffs = 9;
		for (int i = 0; i < puffs; i++) {
			// Each puff has its own phase from hash, and the clock moves it outward. At 0.006 per
			// tick a puff cycles every ≈167 ticks.
			float k = frac(clock * 0.006f + hash(i, 11));
			double a = TAU * hash(i, 12);
			double reach = 0.3 + 2.6 * k;
			double px = r.x + Math.cos(a) * reach * 0.8 + r.fx * reach * 0.6;
			double pz = r.z + Math.sin(a) * reach * 0.8 + r.fz * reach * 0.6;
			float alpha = (float) (0.16 * wide * Math.sin(Math.PI * k));
			flat(b, cam, px, r.y + 0.06 + 0.04 * i / puffs, pz,
					0.9 + 1.4 * k, VEIL, alpha, 16);
		}
	}

	private static void riftLight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Rift r, float now) {
		double[] open = riftOpen(r, now);
		double tall = open[0], wide = open[1];
		// Only height is checked here, because the seam below is drawn while the rift is still
		// zero-wide.
		if (tall < 0.01) {
			return;
		}
		float clock = now;

		// The hairline seam while the rift is opening or closing.
		double seam = r.phase == 0 ? 1.0 - wide : (r.phase == 2 ? Math.max(0, 1.0 - wide * 1.6) : 0.0);
		if (seam > 0.01) {
			Vec3 foot = riftPoint(r, 0, 0.0, tall);
			Vec3 crown = riftPoint(r, 0, 1.0, tall);
			strip(b, cam, L, U, foot, crown, 0.55f, 0.55f, WRAITH, (float) (0.9 * seam), (float) (0.9 * seam));
			strip(b, cam, L, U, foot, crown, 2.2f, 2.2f, SPIRIT, (float) (0.35 * seam), (float) (0.35 * seam));
		}
		if (wide < 0.01) {
			return;
		}

		Vec3 core = riftPoint(r, 0, 0.5, tall);

		// The rim: layered bands along both edges, flickering.
		for (int side = -1; side <= 1; side += 2) {
			for (int i = 0; i < RIFT_SAMPLES; i++) {
				double t0 = i / (double) RIFT_SAMPLES;
				double t1 = (i + 1) / (double) RIFT_SAMPLES;
				Vec3 p0 = riftPoint(r, side * riftHalf(t0, wide, clock, side), t0, tall);
				Vec3 p1 = riftPoint(r, side * riftHalf(t1, wide, clock, side), t1, tall);
				// The outward direction is measured from the rift's centre and shrunk toward the
				// tips, so the bands pinch to nothing at both ends of the vesica.
				Vec3 o0 = outward(core, p0).scale(tipTaper(t0));
				Vec3 o1 = outward(core, p1).scale(tipTaper(t1));
				// break edge
				float f0 = 0.8f + 0.2f * (float) Math.sin(clock * 0.45 + i * 0.9 + side);
				float f1 = 0.8f + 0.2f * (float) Math.sin(clock * 0.45 + (i + 1) * 0.9 + side);
				band(b, cam, p0, p1, o0, o1, -0.08, 0.0, WRAITH, 0f, 0f, 0.85f * f0, 0.85f * f1);
				// interior wire
				band(b, cam, p0, p1, o0, o1, 0.0, 0.08, WRAITH, 0.85f * f0, 0.85f * f1, 0f, 0f);
				// pigment
				band(b, cam, p0, p1, o0, o1, 0.0, 0.55, SPIRIT, 0.40f * f0, 0.40f * f1, 0f, 0f);
				// outer bloom
				band(b, cam, p0, p1, o0, o1, 0.0, 1.3, VIOLET, 0.16f, 0.16f, 0f, 0f);
				// inner glow
				band(b, cam, p0, p1, o0, o1, -0.35, 0.0, SPIRIT, 0f, 0f, 0.30f * f0, 0.30f * f1);
			}
		}

		// Sparks flicking off the edges.
		for (int i = 0; i < 5; i++) {
			// A spark is visible only for the first 35% of each 9-tick cycle.
			float life = frac(clock / 9f + hash(i, 21));
			if (life > 0.35f) {
				continue;
			}
			// The salt changes each 9-tick cycle, so every flash picks a new height and side.
			double t = 0.15 + 0.7 * hash(i, (int) (clock / 9f) + 22);
			int side = hash(i, (int) (clock / 9f) + 23) < 0.5 ? -1 : 1;
			Vec3 from = riftPoint(r, side * riftHalf(t, wide, clock, side), t, tall);
			Vec3 to = from.add(r.rx * side * 0.6, 0.25 * (hash(i, 24) - 0.5), r.rz * side * 0.6);
			float a = (1f - life / 0.35f) * 0.8f;
			strip(b, cam, L, U, from, to, 0.08f, 0.02f, WRAITH, a, 0f);
		}

		// Spiral arms turning in the opening, and its glowing heart.
		Vec3 heart = riftPoint(r, 0, 0.5, tall);
		for (int arm = 0; arm < 3; arm++) {
			Vec3 prev = heart;
			for (int k = 1; k <= 14; k++) {
				double s = k / 14.0;
				double a = arm * TAU / 3 + s * 4.2 - clock * 0.05;
				double t = 0.5 + Math.sin(a) * 0.42 * s;
				// The spiral's horizontal reach follows the local half-width, so the arms stay
				// inside the opening.
				double u = Math.cos(a) * s * riftHalf(t, wide, clock, 1) * 0.85;
				Vec3 p = riftPoint(r, u, t, tall);
				strip(b, cam, L, U, prev, p, (float) (0.22 * (1 - s) + 0.06),
						(float) (0.22 * (1 - s) + 0.06),
						k % 2 == 0 ? VIOLET : ROYAL, (float) (0.35 * (1 - s)), (float) (0.35 * (1 - s)));
				prev = p;
			}
		}
		FxGeometry.puff(b, cam, L, U, heart.x, heart.y, heart.z, (float) (0.5 * wide), ROYAL, VIOLET,
				0.35f + 0.1f * (float) Math.sin(clock * 0.12), 14);

		// Souls drifting out of the opening and rising.
		for (int i = 0; i < 10; i++) {
			// k is a soul's 0..1 progress out of the rift. Its rise grows as k², so it curls
			// upward as it leaves.
			float k = frac(clock * 0.011f + hash(i, 31));
			double t = 0.2 + 0.6 * hash(i, 32);
			double u = (hash(i, 33) - 0.5) * 0.8 * riftHalf(t, wide, clock, 1);
			Vec3 start = riftPoint(r, u, t, tall);
			double out = k * 2.8;
			double sway = Math.sin(clock * 0.07 + i) * 0.35 * k;
			Vec3 p = start.add(r.fx * out + r.rx * sway, k * k * 1.8, r.fz * out + r.rz * sway);
			float a = (float) (wide * Math.sin(Math.PI * k) * 0.85);
			soul(b, cam, L, U, p, 0.14f + 0.05f * (float) hash(i, 34), a, r.fx, r.fz);
		}

		// Glow on the ground beneath it.
		flat(b, cam, r.x, r.y + 0.04, r.z, 1.9 * wide, VIOLET, (float) (0.16 * wide), 24);
		flat(b, cam, r.x, r.y + 0.05, r.z, 1.0 * wide, SPIRIT, (float) (0.12 * wide), 20);
	}

	// =====================================================================
	//  THE COURT
	// =====================================================================

	/** The court's strength: rising through phase 1, falling away in phase 2. */
	private static float courtPower(Court c, float now) {
		float age = c.phaseAge + (now - c.seenAt);
		// The power rises from 1 to 1.35 over 40 ticks of phase 1. Fog and most light callers
		// clamp it to 1, so the extra only speeds the mantle and brightens the maelstrom.
		float p = c.phase == 1 ? 1f + 0.35f * Mth.clamp(age / 40f, 0f, 1f) : 1f;
		if (c.phase == 2) {
			// After the fall the power holds for 30 ticks, then falls to 0 over 150 ticks (zero at
			// tick 180).
			p = 1f - smooth(Mth.clamp((age - 30f) / 150f, 0f, 1f));
		}
		return p * presence(now, c.born, c.seenAt);
	}

	/** Age since the current phase began. */
	private static float courtAge(Court c, float now) {
		return c.phaseAge + (now - c.seenAt);
	}

	private static void courtFog(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Court c, float now) {
		float power = Math.min(1f, courtPower(c, now));
		if (power < 0.005f) {
			return;
		}
		float clock = now;
		double floor = c.y + 0.08;

		// Ground mist, denser toward the rim and turning faster near the centre.
		int puffs = 44;
		for (int i = 0; i < puffs; i++) {
			// The square root spreads the puffs evenly over the ring's area between radius 3 and
			// 17 instead of bunching them near the centre.
			double rr = 3.0 + 14.0 * Math.sqrt(hash(i, 41));
			// The turn rate scales with 18/rr, so inner puffs turn faster. At rr = 3 they go six
			// times faster than at rr = 18.
			double a = TAU * hash(i, 42) + clock * 0.0016 * (18.0 / rr);
			double px = c.x + KING_X + Math.cos(a) * rr;
			// The mist ring is centred 3.2 blocks toward the throne side, not on the King at z =
			// -8.
			double pz = c.z - 3.2 + Math.sin(a) * rr;
			double rim = Math.min(1.0, rr / 15.0);
			float breathe = 0.6f + 0.4f * (float) Math.sin(clock * 0.02 + i * 1.3);
			float alpha = (float) ((0.10 + 0.14 * rim) * breathe * power);
			flat(b, cam, px, floor + 0.03 * (i % 4), pz,
					1.6 + 1.4 * hash(i, 43), VEIL, alpha, 12);
		}

		// A dark eye in the sky above the King.
		double sx = c.x + KING_X, sy = c.y + SKY_HEIGHT, sz = c.z + KING_Z;
		int segs = 28;
		double eye = 7.0;
		for (int i = 0; i < segs; i++) {
			double a0 = TAU * i / segs, a1 = TAU * (i + 1) / segs;
			FxGeometry.quadShaded(b, cam,
					sx, sy + 1.5, sz, INK, 0.85f * power,
					sx + Math.cos(a0) * eye, sy, sz + Math.sin(a0) * eye, INK_VIOLET, 0f,
					sx + Math.cos(a1) * eye, sy, sz + Math.sin(a1) * eye, INK_VIOLET, 0f,
					sx, sy + 1.5, sz, INK, 0.85f * power);
		}
	}

	private static void courtLight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Court c, float now) {
		float power = courtPower(c, now);
		float age = courtAge(c, now);
		boolean fallen = c.phase == 2;
		float clock = now;
		Vec3 king = new Vec3(c.x + KING_X, c.y, c.z + KING_Z);
		Vec3 heart = king.add(0, KING_HEART, 0);

		// The ghost-fire columns, sinking once he has fallen.
		float sink = fallen ? smooth(Mth.clamp((age - 20f) / 100f, 0f, 1f)) : 0f;
		for (int i = 0; i < FLAMES.length + SPIRES.length; i++) {
			double[] f = i < FLAMES.length ? FLAMES[i] : SPIRES[i - FLAMES.length];
			Vec3 base = new Vec3(c.x + f[0], c.y + f[1] + FLAME_LIFT, c.z + f[2]);
			column(b, cam, L, U, base, i, clock, power, sink);
		}

		// The chains from each flame to the King's heart; they snap and fade when he falls.
		float snap = fallen ? Mth.clamp(age / 30f, 0f, 1f) : 0f;
		// The chains fade from tick 10 to tick 50 after the fall, while the snap animation
		// completes at tick 30.
		float chainsFade = fallen ? 1f - Mth.clamp((age - 10f) / 40f, 0f, 1f) : 1f;
		if (chainsFade > 0.01f) {
			float a = Math.min(1f, power) * chainsFade;
			for (int i = 0; i < FLAMES.length; i++) {
				Vec3 from = new Vec3(c.x + FLAMES[i][0], c.y + FLAMES[i][1] + FLAME_LIFT + 0.4, c.z + FLAMES[i][2]);
				double toward = Math.atan2(from.z - heart.z, from.x - heart.x);
				// The chain ends 0.7 blocks short of the heart, on the side facing its flame, with
				// a random vertical offset of ±0.3.
				Vec3 to = heart.add(Math.cos(toward) * 0.7, (hash(i, 62) - 0.5) * 0.6, Math.sin(toward) * 0.7);
				chain(b, cam, L, U, from, to, i, clock, a, c.phase == 1, snap);
			}
		}

		// The floor veins, flowing toward him and reversed once he falls.
		veins(b, cam, L, U, c, clock, Math.min(1f, power), fallen);

		// The souls circling him, scattering when he falls.
		mantle(b, cam, L, U, king, clock, Math.min(1f, power) + (c.phase == 1 ? 0.3f : 0f), fallen, age,
				presence(now, c.born, c.seenAt));
		// The throne's slow pulse.
		Vec3 throne = new Vec3(c.x, c.y + 4.5, c.z - 14.0);
		float beat = 0.6f + 0.4f * (float) Math.pow(0.5 + 0.5 * Math.sin(clock * 0.11), 3.0);
		FxGeometry.puff(b, cam, L, U, throne.x, throne.y, throne.z, 2.6f,
				ROYAL, VIOLET, 0.2f * beat * power, 18);
		strip(b, cam, L, U, throne.add(0, -2.5, 0), throne.add(0, 4.0, 0), 1.2f, 0.4f,
				VIOLET, 0.25f * beat * power, 0f);

		// The maelstrom overhead, stronger in phase 1.
		maelstrom(b, cam, L, U, c, clock, Math.min(1.3f, power) * (c.phase == 1 ? 1.25f : 1f));
	}

	/** One column: a swaying core with a wide aura, a flickering base bloom, and
	 *  embers rising along it. */
	private static void column(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 base, int i, float clock, float power, float sink) {
		if (power < 0.005f) {
			return;
		}
		// Each column's height is a fixed 85–100% of 42 blocks for its index, times what is left
		// after sinking.
		double height = COLUMN_HEIGHT * (1.0 - sink) * (0.85 + 0.15 * hash(i, 51));
		// The core sways around the column's own axis, fading with height.
		int bands = 10;
		Vec3 prev = base;
		for (int k = 1; k <= bands; k++) {
			double s = k / (double) bands;
			double sway = Math.sin(clock * 0.03 + i * 1.7 + s * 3.0) * 0.9 * s;
			Vec3 p = base.add(sway, height * s, Math.cos(clock * 0.027 + i + s * 2.0) * 0.9 * s);
			double s0 = (k - 1) / (double) bands;
			float a0 = (float) ((1 - s0) * (1 - s0) * 0.55 * power);
			float a1 = (float) ((1 - s) * (1 - s) * 0.55 * power);
			// the wide, soft aura
			strip(b, cam, L, U, prev, p, (float) (2.6 - 1.4 * s0), (float) (2.6 - 1.4 * s),
					SPIRIT, a0 * 0.55f, a1 * 0.55f);
			// the pale core
			strip(b, cam, L, U, prev, p, (float) (0.8 - 0.45 * s0), (float) (0.8 - 0.45 * s),
					WRAITH, a0 * 0.9f, a1 * 0.9f);
			prev = p;
		}
		// the base bloom
		float flick = 0.75f + 0.25f * (float) Math.sin(clock * 0.6 + i * 2.3);
		FxGeometry.puff(b, cam, L, U, base.x, base.y + 0.3, base.z, 1.1f * flick, WRAITH, SPIRIT,
				0.5f * Math.min(1f, power), 18);
		// embers up the column
		for (int e = 0; e < 6; e++) {
			float k = frac(clock * 0.008f + hash(i * 7 + e, 52));
			double h = height * k;
			double off = 0.5 * Math.sin(clock * 0.05 + e * 2.0 + i);
			float a = (float) (Math.sin(Math.PI * k) * 0.6 * Math.min(1f, power));
			FxGeometry.puff(b, cam, L, U, base.x + off, base.y + h, base.z + 0.5 * Math.cos(e + clock * 0.04),
					0.18f, WRAITH, SPIRIT, a, 12);
		}
	}

	/** A sagging chain of links with two pulses travelling along it. Once snapped it
	 *  breaks in the middle, drops and spreads apart. */
	private static void chain(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from, Vec3 to, int i, float clock, float alpha, boolean battle, float snap) {
		int links = 18;
		double sag = 1.6;
		double pulseSpeed = battle ? 0.022 : 0.012;   // faster pulses in phase 1
		Vec3 prev = null;
		for (int k = 0; k <= links; k++) {
			double s = k / (double) links;
			// The sag is a parabola, 0 at both ends and sag (1.6 blocks) at the middle.
			Vec3 p = lerp(from, to, s).add(0, -sag * 4.0 * s * (1 - s), 0);
			// After the snap the middle drops and the halves spread apart.
			if (snap > 0f) {
				double side = s < 0.5 ? -1 : 1;
				// fromBreak is 0 at the middle and 1 at the ends, so the middle drops most, up to
				// 3 blocks at full snap.
				double fromBreak = Math.abs(s - 0.5) * 2.0;      // 1 at the ends, 0 at the break
				p = p.add(0, -snap * snap * 3.0 * (1 - fromBreak), 0)
						.add((to.x - from.x) * 0.02 * side * snap, 0, (to.z - from.z) * 0.02 * side * snap);
			}
			// two pulses running along the chain
			float pulse = 0f;
			for (int w = 0; w < 2; w++) {
				// Two pulses half a cycle apart run along the chain. exp(-d²·180) gives each one a
				// width of about ±0.07 of the chain.
				double head = frac(clock * pulseSpeed + hash(i, 61) + w * 0.5);
				double d = Math.abs(s - head);
				pulse += (float) Math.exp(-d * d * 180.0);
			}
			float a = alpha * (0.35f + 0.65f * Math.min(1f, pulse))
					* (float) Math.min(1, (1 - s) / 0.25);     // fading out near the King
			// The gap grows from ±0.02 to ±0.08 of the chain length as snap goes from 0 to 1.
			if (snap > 0 && Math.abs(s - 0.5) < 0.06 * snap + 0.02) {
				a = 0f;   // the broken middle draws nothing
			}
			FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 0.1f + 0.1f * Math.min(1f, pulse),
					WRAITH, SPIRIT, a, 12);
			if (prev != null && a > 0f) {
				strip(b, cam, L, U, prev, p, 0.16f, 0.16f, SPIRIT, a * 0.7f, a * 0.7f);
			}
			prev = p;
		}
	}

	/** The floor: glowing seams fanning out from the King, with waves flowing toward
	 *  him, reversed once he has fallen. */
	private static void veins(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Court c, float clock, float alpha, boolean fallen) {
		if (alpha < 0.005f) {
			return;
		}
		double y = c.y + 0.04;
		for (int k = 0; k < VEINS; k++) {
			Vec3 prev = null;
			for (double d = VEIN_FROM; d < 22.0; d += 0.8) {
				// Seven seams fan out at 15°, 40° and so on up to 165°, each wobbling by about
				// ±4°.
				double va = Math.toRadians(15 + k * 25) + 0.07 * Math.sin(d * 0.5 + 1.7 * k);
				double px = KING_X + Math.cos(va) * d, pz = KING_Z + Math.sin(va) * d;
				// The rim test measures from the court origin, not from the King. Seams therefore
				// stop where they leave a 16-block circle around the origin.
				if (Math.hypot(px, pz) > VEIN_RIM) {
					break;
				}
				Vec3 p = new Vec3(c.x + px, y, c.z + pz);
				if (prev != null) {
					// a bright wave travelling the seam, its direction by phase
					double flow = fallen ? -1.0 : 1.0;
					float wave = 0.5f + 0.5f * (float) Math.sin(d * 0.8 + flow * clock * 0.18 + k);
					float a = alpha * (0.18f + 0.45f * wave * wave);
					floorBand(b, cam, prev, p, 0.55, VIOLET, a * 0.6f);
					floorBand(b, cam, prev, p, 0.2, SPIRIT, a);
				}
				prev = p;
			}
		}
	}

	/** The mantle: souls spiralling up around the King. When he falls they fly
	 *  outward and up, and a burst of further souls scatters from him. */
	private static void mantle(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 king, float clock, float power, boolean fallen, float age, float fade) {
		int souls = 16;
		// At power 1.3 or above the speed is 0.018 × 1.58. The factor 2.6/rr below keeps the
		// linear speed about the same at every radius.
		double speed = 0.018 * (0.8 + 0.6 * Math.min(1.3, power));   // circling speeds up with power
		for (int i = 0; i < souls; i++) {
			float k = frac(clock * 0.004f + hash(i, 71));
			double rr = 2.2 + 1.3 * hash(i, 72);
			// Even and odd souls circle in opposite directions.
			double a = TAU * hash(i, 73) + clock * speed * (i % 2 == 0 ? 1 : -1) * (2.6 / rr);
			double h = 0.2 + 4.8 * k;
			Vec3 p = king.add(Math.cos(a) * rr, h, Math.sin(a) * rr);
			float alpha = (float) (Math.sin(Math.PI * k) * 0.8 * Math.min(1f, power));
			if (fallen) {
				// after the fall the circling souls fly outward and up
				float out = Mth.clamp(age / 90f, 0f, 1f);
				p = p.add(Math.cos(a) * out * 10.0, out * out * 26.0, Math.sin(a) * out * 10.0);
				// The fallen souls take their fade from the court's presence, not from power,
				// which is near 0 by then.
				alpha = (float) (0.9 * (1f - out) * fade);
			}
			soul(b, cam, L, U, p, 0.17f, alpha, Math.cos(a + Math.PI / 2), Math.sin(a + Math.PI / 2));
		}
		if (fallen) {
			// ...joined by a burst of souls scattering out and up from him.
			float out = Mth.clamp(age / 80f, 0f, 1f);
			// The burst lasts 80 ticks after the fall and then stops drawing.
			if (out < 1f) {
				for (int i = 0; i < 28; i++) {
					double a = TAU * hash(i, 74);
					double lift = 0.4 + hash(i, 75);
					Vec3 p = king.add(Math.cos(a) * out * 14.0 * lift, 1.5 + out * 30.0 * lift,
							Math.sin(a) * out * 14.0 * lift);
					soul(b, cam, L, U, p, 0.2f, (1f - out) * fade, Math.cos(a), Math.sin(a));
				}
			}
		}
	}

	/** The maelstrom: spiral arms of light turning slowly high above the court. */
	private static void maelstrom(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Court c, float clock, float power) {
		if (power < 0.005f) {
			return;
		}
		double sx = c.x + KING_X, sy = c.y + SKY_HEIGHT, sz = c.z + KING_Z;
		int arms = 5;
		for (int arm = 0; arm < arms; arm++) {
			Vec3 prev = null;
			for (int k = 0; k <= 26; k++) {
				double s = k / 26.0;
				double rr = 6.5 + SKY_REACH * s;
				double a = arm * TAU / arms + s * 1.9 - clock * 0.0045;
				Vec3 p = new Vec3(sx + Math.cos(a) * rr, sy - s * 6.0, sz + Math.sin(a) * rr);
				if (prev != null) {
					// The arm is dark at both ends and brightest at about s ≈ 0.7. The extra
					// factor of s keeps the inner part faint.
					float alpha = (float) (Math.pow(Math.sin(Math.PI * s), 1.5) * s * 0.42 * power);
					strip(b, cam, L, U, prev, p, (float) (2.6 - 1.4 * s), (float) (2.6 - 1.4 * s),
							SPIRIT, alpha * 0.6f, alpha * 0.6f);
					strip(b, cam, L, U, prev, p, (float) (0.7 - 0.4 * s), (float) (0.7 - 0.4 * s),
							WRAITH, alpha, alpha);
				}
				prev = p;
			}
		}
	}

	// =====================================================================
	//  THE REVEAL — souls gather on the spot, then a shaft of light bursts up
	//  and slowly fades.
	// =====================================================================

	private static void revealFog(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Reveal v, float now) {
		float t = now - v.born;
		// The darkness grows to 1 over 120 ticks, holds until tick 160, then lifts smoothly until
		// tick 480 (REVEAL_END).
		float dark = t < BURST_END ? Mth.clamp(t / GATHER_END, 0f, 1f)
				: 1f - smooth(Mth.clamp((t - BURST_END) / 320f, 0f, 1f));
		if (dark > 0.005f) {
			// darkness gathering on the ground, then lifting
			flat(b, cam, v.x, v.y + 0.04, v.z, 7.5, INK, 0.62f * dark, 28);
		}
		if (t > GATHER_END) {
			// a ring of mist pushed outward by the burst
			float k = Mth.clamp((t - GATHER_END) / 120f, 0f, 1f);
			for (int i = 0; i < 26; i++) {
				double a = TAU * i / 26.0 + 0.3 * hash(i, 81);
				double rr = 1.0 + 10.0 * k * (0.85 + 0.3 * hash(i, 82));
				float alpha = (float) (0.32 * (1f - k) * (0.7 + 0.3 * hash(i, 83)));
				flat(b, cam, v.x + Math.cos(a) * rr, v.y + 0.07, v.z + Math.sin(a) * rr,
						1.2 + 1.5 * k, VEIL, alpha, 12);
			}
		}
	}

	private static void revealLight(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Reveal v, float now) {
		float t = now - v.born;
		Vec3 her = new Vec3(v.x, v.y, v.z);

		// Gathering: souls spiralling in from all around while a glow builds.
		if (t < BURST_END) {
			for (int i = 0; i < 36; i++) {
				// each soul starts at its own time and converges on the spot
				float start = (float) (hash(i, 91) * 120.0 * 0.8);
				float k = Mth.clamp((t - start) / 45f, 0f, 1f);
				// A soul is skipped before it starts and after it arrives, so it never sits still
				// on the spot.
				if (k <= 0f || k >= 1f) {
					continue;
				}
				double a = TAU * hash(i, 92) + k * 2.4;
				// The radius closes from 12 blocks to 0 as k² rises, so souls speed up toward the
				// end.
				double rr = 12.0 * (1.0 - k * k);
				double h = 0.8 + 3.5 * hash(i, 93) * (1.0 - k) + 0.9 * k;
				Vec3 p = her.add(Math.cos(a) * rr, h, Math.sin(a) * rr);
				soul(b, cam, L, U, p, 0.16f, (float) Math.sin(Math.PI * k) * 0.9f, -Math.sin(a), Math.cos(a));
			}
			// the growing glow at the centre
			float charge = Mth.clamp(t / GATHER_END, 0f, 1f);
			FxGeometry.puff(b, cam, L, U, v.x, v.y + 1.1, v.z, 0.6f + 0.9f * charge,
					WRAITH, SPIRIT, 0.15f + 0.45f * charge * charge, 16);
		}

		// The burst: a shaft of light shooting up, then slowly fading.
		if (t >= GATHER_END) {
			float since = t - GATHER_END;
			float rise = smooth(Mth.clamp(since / 25f, 0f, 1f));
			float fade = 1f - smooth(Mth.clamp((t - BURST_END) / 320f, 0f, 1f));
			double top = 48.0 * rise;
			// The width starts at 2.4 × 1.5 = 3.6 at the burst, eases toward 2.4, and shrinks to
			// 40% as the shaft fades.
			float width = (float) (2.4 * (1.0 + 0.5 * Math.exp(-since / 12.0))) * (0.4f + 0.6f * fade);

			Vec3 foot = her.add(0, 0.2, 0);
			strip(b, cam, L, U, foot, foot.add(0, top, 0), width, width * 0.3f, SPIRIT, 0.55f * fade, 0f);
			strip(b, cam, L, U, foot, foot.add(0, top, 0), width * 0.35f, width * 0.1f, WRAITH, 0.8f * fade, 0f);
			// the outer sheath: wider and shorter
			strip(b, cam, L, U, foot, foot.add(0, top * 0.7, 0), width * 2.2f, width, VIOLET, 0.18f * fade, 0f);

			// the flash at the shaft's foot
			float flash = (float) Math.exp(-since / 8.0);
			if (flash > 0.01f) {
				FxGeometry.puff(b, cam, L, U, v.x, v.y + 1.2, v.z, 6f * flash + 1.5f,
						WRAITH, SPIRIT, 0.7f * flash, 24);
			}
			// sparks climbing the shaft
			for (int i = 0; i < 14; i++) {
				float k = frac(t * 0.006f + hash(i, 94));
				double h = top * k;
				FxGeometry.puff(b, cam, L, U, v.x + 0.7 * Math.sin(i + t * 0.05), v.y + h,
						v.z + 0.7 * Math.cos(i * 1.3 + t * 0.04), 0.18f, WRAITH, SPIRIT,
						(float) Math.sin(Math.PI * k) * 0.7f * fade, 8);
			}
			// souls circling at its foot
			for (int i = 0; i < 8; i++) {
				double a = TAU * i / 8.0 + t * 0.03;
				Vec3 p = her.add(Math.cos(a) * 2.0, 0.6 + 1.6 * frac(t * 0.004f + hash(i, 95)), Math.sin(a) * 2.0);
				soul(b, cam, L, U, p, 0.15f, 0.7f * fade, -Math.sin(a), Math.cos(a));
			}
		}
	}

	// =====================================================================
	//  SOULS
	// =====================================================================

	private static void soul(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 p, float size, float alpha, double dx, double dz) {
		soul(b, cam, L, U, p, size, alpha, dx, dz, SPIRIT, WRAITH);
	}

	/** A soul: a soft halo, a bright heart, and a tail trailing behind the direction
	 *  {@code (dx, dz)} it travels. */
	static void soul(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 p, float size, float alpha,
					 double dx, double dz, int glow, int heart) {
		// fades out right at the camera
		alpha *= near(cam, p.x, p.y, p.z);
		if (alpha < 0.01f) {
			return;
		}
		FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, size * 3.2f, glow, glow, alpha * 0.28f, 16);
		FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, size, heart, glow, alpha, 14);
		double len = Math.sqrt(dx * dx + dz * dz);
		// With no direction of travel the tail is skipped, to avoid dividing by zero.
		if (len < 1.0e-4) {
			return;
		}
		Vec3 tail = p.add(-dx / len * size * 5f, -size * 1.5, -dz / len * size * 5f);
		strip(b, cam, L, U, p, tail, size * 1.3f, 0f, glow, alpha * 0.5f, 0f);
	}

	// =====================================================================
	//  CAMERA-FACING GEOMETRY
	// =====================================================================

	/** A camera-facing ribbon along {@code a→c}: width {@code wa} narrowing to
	 *  {@code wc}, bright along its centre line and clear at its sides. */
	private static void strip(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 a, Vec3 c, float wa, float wc, int color, float alphaA, float alphaC) {
		float fade = near(cam, (a.x + c.x) * 0.5, (a.y + c.y) * 0.5, (a.z + c.z) * 0.5);
		alphaA *= fade;
		alphaC *= fade;
		if (alphaA < 0.004f && alphaC < 0.004f) {
			return;
		}
		// side axis: the line and the view, crossed.
		double dx = c.x - a.x, dy = c.y - a.y, dz = c.z - a.z;
		// (fx, fy, fz) is L × U, the view axis from the camera's left and up vectors.
		double fx = L.y() * U.z() - L.z() * U.y();
		double fy = L.z() * U.x() - L.x() * U.z();
		double fz = L.x() * U.y() - L.y() * U.x();
		// The side axis is the line crossed with the view axis, so the ribbon lies flat to the
		// camera.
		double sx = dy * fz - dz * fy;
		double sy = dz * fx - dx * fz;
		double sz = dx * fy - dy * fx;
		double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
		// When the line runs along the view, the cross product vanishes, and the camera's up
		// vector is used instead.
		if (sl < 1.0e-6) {
			sx = U.x();
			sy = U.y();
			sz = U.z();
			sl = 1;
		}
		sx /= sl;
		sy /= sl;
		sz /= sl;

		double ha = wa * 0.5, hc = wc * 0.5;
		// Two quads, one per half, fade from the centre line to clear edges.
		FxGeometry.quadShaded(b, cam,
				a.x - sx * ha, a.y - sy * ha, a.z - sz * ha, color, 0f,
				a.x, a.y, a.z, color, alphaA,
				c.x, c.y, c.z, color, alphaC,
				c.x - sx * hc, c.y - sy * hc, c.z - sz * hc, color, 0f);
		FxGeometry.quadShaded(b, cam,
				a.x, a.y, a.z, color, alphaA,
				a.x + sx * ha, a.y + sy * ha, a.z + sz * ha, color, 0f,
				c.x + sx * hc, c.y + sy * hc, c.z + sz * hc, color, 0f,
				c.x, c.y, c.z, color, alphaC);
	}

	/** A horizontal disc, solid at its centre and fading to its rim. */
	private static void flat(VertexConsumer b, Vec3 cam, double x, double y, double z, double radius, int color, float alpha, int sides) {
		if (alpha < 0.004f) {
			return;
		}
		for (int i = 0; i < sides; i++) {
			double a0 = TAU * i / sides, a1 = TAU * (i + 1) / sides;
			FxGeometry.quadShaded(b, cam,
					x, y, z, color, alpha,
					x + Math.cos(a0) * radius, y, z + Math.sin(a0) * radius, color, 0f,
					x + Math.cos(a1) * radius, y, z + Math.sin(a1) * radius, color, 0f,
					x, y, z, color, alpha);
		}
	}

	/** Fades geometry out within a few blocks of the camera. */
	private static float near(Vec3 cam, double x, double y, double z) {
		double d = Math.sqrt(cam.distanceToSqr(x, y, z));
		// This is 0 within 1 block, rising linearly to full at 3.5 blocks.
		return (float) Mth.clamp((d - 1.0) / 2.5, 0.0, 1.0);
	}

	// =====================================================================
	//  GEOMETRY HELPERS
	// =====================================================================

	/** Narrows the rift's rim toward its tips, by the square root of a sine. */
	private static double tipTaper(double t) {
		return Math.sqrt(Math.max(0, Math.sin(Math.PI * t)));
	}

	private static Vec3 outward(Vec3 core, Vec3 p) {
		Vec3 d = p.subtract(core);
		double l = d.length();
		// A point at the core has no outward direction, so up is used instead.
		return l < 1.0e-6 ? new Vec3(0, 1, 0) : d.scale(1.0 / l);
	}

	private static void band(VertexConsumer b, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 o0, Vec3 o1, double in, double out, int color, float aIn0, float aIn1, float aOut0, float aOut1) {
		FxGeometry.quadShaded(b, cam,
				p0.x + o0.x * in, p0.y + o0.y * in, p0.z + o0.z * in, color, aIn0,
				p1.x + o1.x * in, p1.y + o1.y * in, p1.z + o1.z * in, color, aIn1,
				p1.x + o1.x * out, p1.y + o1.y * out, p1.z + o1.z * out, color, aOut1,
				p0.x + o0.x * out, p0.y + o0.y * out, p0.z + o0.z * out, color, aOut0);
	}

	private static void floorBand(VertexConsumer b, Vec3 cam, Vec3 a, Vec3 c, double width, int color, float alpha) {
		alpha *= near(cam, (a.x + c.x) * 0.5, a.y, (a.z + c.z) * 0.5);
		if (alpha < 0.004f) {
			return;
		}
		double dx = c.x - a.x, dz = c.z - a.z;
		double l = Math.sqrt(dx * dx + dz * dz);
		if (l < 1.0e-6) {
			return;
		}
		// (sx, sz) is the horizontal perpendicular to the segment, half the width long.
		double sx = -dz / l * width * 0.5, sz = dx / l * width * 0.5;
		FxGeometry.quadShaded(b, cam,
				a.x - sx, a.y, a.z - sz, color, 0f, a.x, a.y, a.z, color, alpha,
				c.x, c.y, c.z, color, alpha, c.x - sx, c.y, c.z - sz, color, 0f);
		FxGeometry.quadShaded(b, cam,
				a.x, a.y, a.z, color, alpha, a.x + sx, a.y, a.z + sz, color, 0f,
				c.x + sx, c.y, c.z + sz, color, 0f, c.x, c.y, c.z, color, alpha);
	}

	private static Vec3 lerp(Vec3 a, Vec3 c, double s) {
		return new Vec3(a.x + (c.x - a.x) * s, a.y + (c.y - a.y) * s, a.z + (c.z - a.z) * s);
	}

	private static float smooth(float t) {
		// This is the smoothstep curve, 0 at 0 and 1 at 1 with flat ends. Inputs are clamped to
		// [0, 1] by every caller.
		return t * t * (3f - 2f * t);
	}

	private static float frac(double v) {
		// This is the fractional part, in [0, 1) even for negative inputs.
		return (float) (v - Math.floor(v));
	}

	/** A stable pseudo-random value in [0, 1] for an index and a salt. */
	private static double hash(int i, int salt) {
		// Integer products wrap on overflow. That is part of the mixing and is deterministic for a
		// given index and salt.
		int h = i * 0x27D4EB2D ^ salt * 0x165667B1;
		h ^= h >>> 15;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		// Masking clears the sign bit, so the result is 0 to 1 inclusive.
		return (h & 0x7FFFFFFF) / (double) 0x7FFFFFFF;
	}
}
