/*
 * Plays a timed kiss effect in phases: a gathering pucker at the user's mouth, a heart flying
 * along an arc, a one-time landing burst, and a lingering glaze on the target. onTick spawns
 * motes, puffs and sounds once per tick, and renderCore draws the matching phase every frame from
 * the fractional time t. The phase ticks are rescaled from a 46-tick nominal schedule to the real
 * duration. The two phases share launchedFrom and landsAt, which freeze the arc ends once reached,
 * bodySpan, which measure() refreshes each tick, and landFlash, which is set at landing and decays
 * each tick.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Sweet Kiss: a pucker at the mouth, a spinning heart blown along a wobbling
 * arc, and a pink bloom with a sugary glaze where it lands.
 */
final class SweetKissFx extends AbstractMoveFx {
	private static final int ROSE = 0xFFFF7FB8;
	private static final int DEEP_ROSE = 0xFFE0468C;
	private static final int CREAM = 0xFFFFF2DC;
	private static final int PALE = 0xFFFFD9E8;
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * Phase points on the nominal 46-tick schedule; beat() maps each one onto the actual duration.
	 */
	private static final int NOMINAL = 46;
	private static final int N_BLOW = 12;
	private static final int N_LAND = 26;
	private static final int N_GLAZE_END = 38;
	private static final int N_END = 46;

	// Ticks before the blow at which the user leans in.
	private static final int THRUST_LAG = 4;

	/**
	 * The heart is a closed loop of this many segments, with an inner loop at 80% radius; it spins
	 * by HEART_SPIN radians per tick.
	 */
	private static final int HEART_JOINTS = 22;
	private static final double HEART_INNER = 0.8;
	private static final double HEART_SHARE = 0.26;
	private static final double HEART_GAP_CAP = 0.2;
	private static final double HEART_SPIN = 0.09;
	private static final double WOBBLE = 0.28;
	private static final double LOFT = 0.38;

	private static final int TAIL_POINTS = 7;
	private static final float TAIL_SPACING = 0.055f;

	private static final double FACE_SEAT = 0.8;
	private static final double FACE_CLEAR = 0.55;

	private static final int LAND_POWDER = 26;

	private final int blowTick;
	private final int landTick;
	private final int glazeEnd;
	private final int endTick;

	private Vec3 launchedFrom;
	private Vec3 landsAt;
	private double bodySpan = 1.0;
	private float landFlash;
	private boolean blown;
	private boolean landed;

	SweetKissFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		// The Math.max chain keeps the phases in order with minimum gaps for short durations; for
		// duration 20 it gives blow 5, land 11, glaze end 17 and end 19.
		this.blowTick = Math.max(3, beat(N_BLOW));
		this.landTick = Math.max(blowTick + 5, beat(N_LAND));
		this.glazeEnd = Math.max(landTick + 4, beat(N_GLAZE_END));
		this.endTick = Math.max(glazeEnd + 2, Math.min(duration - 1, beat(N_END)));
	}

	private int beat(int nominal) {
		// Float division before rounding, never below 1; for duration 92, beat(12) is 24.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float clamp01(float v) {
		return v < 0f ? 0f : Math.min(1f, v);
	}

	/**
	 * Smoothstep on the clamped input, so 0.25 maps to 0.15625 and 0.5 stays 0.5.
	 */
	private static float ease(float k) {
		float e = clamp01(k);
		return e * e * (3f - 2f * e);
	}

	/**
	 * Takes the largest side of the posed user box, at least 0.1; if there is no box, the previous
	 * value (initially 1.0) stays.
	 */
	private void measure() {
		AABB b = posedUserBox();
		if (b != null) {
			bodySpan = Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
		}
	}

	/**
	 * Horizontal aim, falling back to +X when dir is vertical or zero so that normalize is never
	 * given a zero vector.
	 */
	private Vec3 flat() {
		Vec3 f = new Vec3(dir.x, 0, dir.z);
		return f.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : f.normalize();
	}

	/**
	 * Turns flat() a quarter turn about the vertical axis, so (1,0,0) becomes (0,0,1).
	 */
	private Vec3 across() {
		Vec3 f = flat();
		return new Vec3(-f.z, 0, f.x);
	}

	/**
	 * On a miss it uses the unposed box at half height; otherwise it uses the posed box at 0.8 of
	 * its height.
	 */
	private Vec3 faceAt() {
		AABB posed = posedTargetBox();
		AABB b = missed || posed == null ? targetBox : posed;
		Vec3 c = b.getCenter();
		double seat = missed ? 0.5 : FACE_SEAT;
		// Pull back from the centre by the horizontal footprint so the mark sits in front of the target.
		double reach = Math.max(b.getXsize(), b.getZsize()) * FACE_CLEAR;
		return new Vec3(c.x, b.minY + b.getYsize() * seat, c.z).subtract(flat().scale(reach));
	}

	/**
	 * Radius for the ground puffs: the larger of 12% of the largest side and half the wider
	 * footprint, so a 0.6×1.8×0.6 box gives 0.3.
	 */
	private double targetSpan() {
		AABB posed = posedTargetBox();
		AABB b = posed == null ? targetBox : posed;
		double span = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
		return Math.max(span * 0.12, Math.max(b.getXsize(), b.getZsize()) * 0.5);
	}

	/**
	 * Tracks the live mouth until the launch point is frozen.
	 */
	private Vec3 from() {
		return launchedFrom == null ? mouth() : launchedFrom;
	}

	private Vec3 to() {
		return landsAt == null ? faceAt() : landsAt;
	}

	/**
	 * Flight progress from 0 at blowTick to 1 at landTick, clamped; the divisor is never below 1.
	 */
	private float flight(float t) {
		float k = (t - blowTick) / Math.max(1, landTick - blowTick);
		return k <= 0f ? 0f : Math.min(1f, k);
	}

	private Vec3 kissAt(float t) {
		return kissAt(t, flight(t));
	}

	/**
	 * A straight lerp plus a full sine period sideways, which is zero at both ends and peaks at k
	 * 0.25 and 0.75, plus a half-sine lift; with bodySpan 1.8 the lift peaks at 0.684 at k 0.5.
	 */
	private Vec3 kissAt(float t, float k) {
		Vec3 a = from();
		Vec3 b = to();
		Vec3 straight = a.lerp(b, k);
		double swell = Math.sin(k * Math.PI);
		return straight.add(across().scale(Math.sin(k * Math.PI * 2.0) * bodySpan * WOBBLE))
				.add(0, swell * bodySpan * LOFT, 0);
	}

	/**
	 * The smaller of 26% of the body span and 20% of the gap, with the gap at least half the span;
	 * bodySpan 1.8 and a distance of 3 give 0.468 before scale.
	 */
	private float heartSize() {
		double gap = Math.max(bodySpan * 0.5, from().distanceTo(to()));
		return (float) Math.min(bodySpan * HEART_SHARE, gap * HEART_GAP_CAP) * scale;
	}

	@Override
	protected void onTick() {
		// Refreshed before any position uses bodySpan.
		measure();
		if (age < blowTick) {
			if (age == 1) {
				sound(source, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.4f, 1.7f);
				sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.85f);
			}
			Vec3 jaw = mouth();
			// Three motes per tick on a ring around the mouth, each moving inward at 18% of its
			// offset per tick.
			for (int i = 0; i < 3; i++) {
				double a = rnd.nextDouble() * Math.PI * 2.0;
				double r = bodySpan * (0.4 + rnd.nextDouble() * 0.35);
				Vec3 at = jaw.add(Math.cos(a) * r, (rnd.nextDouble() - 0.3) * bodySpan * 0.3, Math.sin(a) * r);
				mote(at, jaw.subtract(at).scale(0.18).add(jitter(0.008)),
						8 + rnd.nextInt(4), 0.038f * scale, CREAM, ROSE, 0f, 0.94f);
			}
			// The lean-in fires once, four ticks before the blow, clamped to tick 1.
			if (age == Math.max(1, blowTick - THRUST_LAG)) {
				thrustSelf(0f);
			}
			// The launch point is frozen one tick before the blow so the arc start stops following
			// the user.
			if (age == blowTick - 1) {
				launchedFrom = mouth();
			}
			return;
		}

		if (!blown) {
			blown = true;
			// Fallback for when the tick before the blow did not record the launch point.
			if (launchedFrom == null) {
				launchedFrom = mouth();
			}
			sound(source, SoundEvents.PLAYER_BREATH, 0.45f, 1.55f);
			sound(source, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.34f, 1.95f);
			Vec3 jaw = mouth();
			for (int i = 0; i < 10; i++) {
				puff(jaw.add(jitter(bodySpan * 0.10)), flat().scale(0.03 + rnd.nextDouble() * 0.02).add(0, 0.008, 0),
						14 + rnd.nextInt(8), 0.14f * scale, 0.028f, PALE, 0.2f);
			}
		}

		if (age < landTick) {
			Vec3 at = kissAt(age);
			for (int i = 0; i < 2; i++) {
				mote(at.add(jitter(heartSize() * 0.9)), jitter(0.012),
						16 + rnd.nextInt(10), 0.035f * scale, CREAM, ROSE, 0.004f, 0.95f);
			}
			// A soft bell every fifth tick while the heart is in flight.
			if (age % 5 == 0) {
				sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.18f, 1.9f);
			}
		}

		// Runs once; freezing landsAt makes to() and drawLanding use a fixed impact point.
		if (age >= landTick && !landed) {
			landed = true;
			landFlash = 1f;
			landsAt = faceAt();
			strikeTarget(0.25f, React.WOOZY);
			Vec3 at = landsAt;
			sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 1.75f);
			sound(at, SoundEvents.HONEY_BLOCK_PLACE, 0.45f, 1.3f);
			sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.34f, 1.6f);
			traumaNear(0.06f, 14.0);
			for (int i = 0; i < LAND_POWDER; i++) {
				// Random outward direction, with a guard so a near-zero jitter still yields a
				// direction.
				Vec3 out = jitter(1.0).normalize();
				if (out.lengthSqr() < 1.0e-6) {
					out = across();
				}
				mote(at.add(jitter(heartSize() * 0.4)), out.scale(0.035 + rnd.nextDouble() * 0.055).add(0, 0.02, 0),
						22 + rnd.nextInt(14), 0.042f * scale, rnd.nextBoolean() ? CREAM : PALE,
						DEEP_ROSE, 0.0075f, 0.93f);
			}
		}

		// Lasts from the tick after landing through glazeEnd inclusive; drips fall only when the
		// kiss hit.
		if (age > landTick && age <= glazeEnd) {
			if (!missed) {
				for (int i = 0; i < 3; i++) {
					mote(onTargetBody(), new Vec3(0, -0.016 - rnd.nextDouble() * 0.01, 0).add(jitter(0.004)),
							20 + rnd.nextInt(12), 0.038f * scale, ROSE, PALE, 0.0016f, 0.96f);
				}
			}
			// Every third tick, a puff on the ground at 0.5 to 1.3 target spans around the ground
			// point.
			if (age % 3 == 0) {
				Vec3 f = ground();
				double a = rnd.nextDouble() * Math.PI * 2.0;
				double r = targetSpan() * (0.5 + rnd.nextDouble() * 0.8);
				Vec3 at = groundAt(f.x + Math.cos(a) * r, f.z + Math.sin(a) * r);
				puff(at.add(0, 0.05, 0), new Vec3(Math.cos(a) * 0.02, 0.012, Math.sin(a) * 0.02),
						20 + rnd.nextInt(10), 0.16f * scale, 0.024f, PALE, 0.2f, 0.001f, 0.94f);
			}
			if (age % 10 == 0) {
				sound(targetCenter, SoundEvents.HONEY_BLOCK_SLIDE, 0.24f, 1.45f);
			}
		}

		if (age == endTick) {
			sound(targetCenter, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.24f, 1.2f);
		}

		// Decays by 0.84 per tick after landing, so it passes below drawLanding's 0.03 cutoff
		// after 21 ticks.
		landFlash *= 0.84f;
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
		// Landing and glaze are drawn in every phase after the blow; each method checks its own
		// visibility.
		if (t < blowTick) {
			drawPucker(buffer, cam, left, up, t);
			return;
		}
		if (t < landTick) {
			drawTail(buffer, cam, left, up, t);
			heart(buffer, cam, left, up, kissAt(t), heartSize(), t * HEART_SPIN, 0.95f * fade);
		}

		drawLanding(buffer, cam, left, up, t);
		drawGlaze(buffer, cam, t);
	}

	private void drawPucker(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
		// The pucker heart grows with an eased 0 to 1 over the run-up.
		float in = ease(t / Math.max(1, blowTick));
		if (in <= 0.02f) {
			return;
		}
		Vec3 jaw = mouth();
		Vec3 at = jaw.add(flat().scale(bodySpan * 0.14)).add(0, bodySpan * 0.04, 0);
		heart(buffer, cam, left, up, at, heartSize() * in, t * HEART_SPIN, 0.85f * in * fade);
		// A sawtooth that falls from 1 to 0 every 7 ticks, shrinking the ring from 3.0 to 1.4
		// heart sizes as it fades.
		float close = 1f - (t % 7f) / 7f;
		FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, flat(),
				heartSize() * (1.4f + close * 1.6f), 0.05f * scale, ROSE, 0.4f * close * in * fade, 20);
	}

	private void drawTail(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
		float k = flight(t);
		if (k <= 0.02f) {
			return;
		}
		Vec3[] pts = new Vec3[TAIL_POINTS];
		for (int i = 0; i < TAIL_POINTS; i++) {
			// Each point trails the head by TAIL_SPACING of flight, clamped at the start; the last
			// point is the head, and the whole tail covers up to 0.33 of the arc.
			float kk = Math.max(0f, k - (TAIL_POINTS - 1 - i) * TAIL_SPACING);
			pts[i] = kissAt(t, kk);
		}
		FxGeometry.ribbon(buffer, cam, left, up, pts, 0.02f * scale, heartSize() * 0.55f,
				PALE, ROSE, 0f, 0.45f * fade);
	}

	private void heart(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, Vec3 at, float r, double roll, float alpha) {
		if (alpha <= 0.02f || r <= 0.01f) {
			return;
		}
		// In-plane horizontal axis, rotated between across and flat by roll, so the heart spins
		// about the vertical axis.
		Vec3 u = across().scale(Math.cos(roll)).add(flat().scale(Math.sin(roll)));
		Vec3[] outer = new Vec3[HEART_JOINTS + 1];
		Vec3[] inner = new Vec3[HEART_JOINTS + 1];
		// The loop runs to HEART_JOINTS inclusive, so the last point repeats the first and the
		// ribbon closes.
		for (int i = 0; i <= HEART_JOINTS; i++) {
			double th = Math.PI * 2.0 / HEART_JOINTS * i;
			double s = Math.sin(th);
			double hx = 16.0 * s * s * s;
			// Standard parametric heart curve; x spans ±16 and y spans -17 to about 5, so dividing
			// by 17 keeps points within a unit radius.
			double hy = 13.0 * Math.cos(th) - 5.0 * Math.cos(2.0 * th) - 2.0 * Math.cos(3.0 * th) - Math.cos(4.0 * th);
			Vec3 off = u.scale(hx / 17.0).add(0, hy / 17.0, 0);
			outer[i] = at.add(off.scale(r));
			inner[i] = at.add(off.scale(r * HEART_INNER));
		}
		FxGeometry.ribbon(buffer, cam, left, up, outer, r * 0.26f, r * 0.26f, ROSE, DEEP_ROSE, alpha, alpha * 0.75f);
		FxGeometry.ribbon(buffer, cam, left, up, inner, r * 0.1f, r * 0.1f, CREAM, WHITE, alpha * 0.85f, alpha * 0.6f);
	}

	private void drawLanding(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
		if (landFlash <= 0.03f) {
			return;
		}
		Vec3 at = to();
		Vec3 back = flat().scale(-1);
		float open = 1f - landFlash;
		// As landFlash decays, the burst opens from 0.6 to 2.8 heart sizes.
		float r = heartSize() * (0.6f + open * 2.2f);
		FxGeometry.disc(buffer, cam, at, back, r, 14, WHITE, ROSE, 0.42f * landFlash * fade, 0f);
		FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, back, r * 1.1f, 0.07f * scale, DEEP_ROSE, 0.5f * landFlash * fade, 20);
		FxGeometry.starBurst(buffer, cam, left, up, at.x, at.y, at.z,
				heartSize() * 1.4f * landFlash, 0.05f * scale, 5, CREAM, WHITE, 0.34f * landFlash * fade, t * 0.25f);
	}

	private void drawGlaze(VertexConsumer buffer, Vec3 cam, float t) {
		if (t < landTick) {
			return;
		}
		// Fades in over the 4 ticks after landing, then fades out from glazeEnd to endTick.
		float in = ease((t - landTick) / 4f);
		float out = 1f - ease((t - glazeEnd) / Math.max(1, endTick - glazeEnd));
		float alpha = in * clamp01(out) * fade;
		if (alpha <= 0.02f) {
			return;
		}
		// Uses the live face point rather than landsAt, so the glaze follows the target.
		Vec3 at = faceAt();
		Vec3 back = flat().scale(-1);
		float r = heartSize() * 1.6f;
		FxGeometry.disc(buffer, cam, at, back, r, 14, ROSE, PALE, 0.26f * alpha, 0f);
		FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, back, r * 0.85f, 0.045f * scale, PALE, 0.3f * alpha, 18);
	}
}
