package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cotton Spore. A burst of downy seeds shakes from the user, drifts in a
 * fan toward the target and settles on it as matted crowns tethered to
 * the ground by loose threads; a few of those threads part during the
 * final act.
 *
 * <p>Four acts: {@code shake} sheds motes off the user's body;
 * {@code drift} launches the seeds along a spread fan of lanes;
 * {@code settle} lands them on the target and mats the crowns;
 * {@code drag} parts the marked threads and throws off fluff.
 */
final class CottonSporeFx extends AbstractMoveFx {

	// Palette: a cream field, paler cotton, a shade rim and a pale green
	// accent, with white used only for the landing flash.
	private static final int CREAM = 0xFFFDF6E6;
	private static final int COTTON = 0xFFEDE4CE;
	private static final int SHADE = 0xFFB0A68E;
	private static final int PALE_GREEN = 0xFFC7E8B0;
	private static final int GLOW = 0xFFFFFFFF;

	// ---- timeline (frames) ----
	private static final int NOMINAL = 48;
	private static final int SHAKE_END = 10;
	private static final int DRIFT_END = 26;
	private static final int SETTLE_END = 38;
	private static final int MOVE_END = 48;
	private static final int SEEDS = 26;
	/**
	 * Integer math: 26 * 2 / 3 = 17, so seeds 0 to 16 are low.
	 */
	private static final int LOW_SEEDS = SEEDS * 2 / 3;
	// low seeds seat no higher than this fraction of the target's height;
	// they re-pick up to LOW_TRIES times before being clamped to it
	private static final double LOW_SEAT = 0.55;
	private static final int LOW_TRIES = 4;
	// ---- fan: seeds spread across the lane, not one beam.
	private static final double LANE_SPAN = 1.1; // half-width of the fan
	private static final double LANE_LIFT = 0.55;
	// ---- bloom / mat timings (frames) ----
	private static final float OPEN_TICKS = 7F; // crown opening after launch
	private static final float MAT_TICKS = 5F; // seed flattens just after seating
	private static final int CROWN_ARMS = 5; // fluff arms in the crown
	// ---- seed body ----
	private static final int CORE_SIDES = 6;
	private static final int CORE_RINGS = 2;
	private static final float CORE_LAT = 1.35F; // band latitude while in flight
	private static final float MAT_LAT = 0.55F; // band latitude once fully matted
	private static final float MAT_SPREAD = 1.9F; // matted seed widens on the surface
	// ---- threads: seated seeds tether to the ground ----
	private static final int THREAD_SEGS = 5; // segments per thread
	private static final double THREAD_SWAY = 0.09; // sideways breeze on the threads
	private static final double THREAD_SAG = 0.22; // downward belly of a thread
	// ---- thread parting ----
	private static final float PART_TICKS = 6F;
	private static final int PARTS = 3; // seeds whose threads part in the drag act
	private static final float FLUFF_FALL = 0.0014F;
	private static final float FLUFF_DRAG = 0.955F;

	private static final Vec3 UP = new Vec3(0, 1, 0);

	// ---- one cotton seed ----
	private static final class Seed {
		Vec3 from = Vec3.ZERO; // where this seed sheds from
		double lateral; // signed offset off the lane centreline -> fan spread
		double lift; // bell-arc height factor, scaled by target reach
		double bob; // gentle bob phase
		double spin; // crown arm turn, rad/tick (signed)
		double rk; // base seed size as a fraction of target reach
		int bornAt; // tick it flies (staggered burst)
		int landsAt; // tick it settles on the target
		boolean low; // seat is kept below the low-seat ceiling
		boolean seated; // settled on the target
		Vec3 flat = new Vec3(1, 0, 0); // outward unit on the ground plane
		double heightF; // seat height as a fraction of the target box height
		double outK; // how far out the seat sits, as a fraction of the box's half-width
		// ground point under the seat, fixed once when the seed is seated
		Vec3 anchor;
		int matAt = -1; // tick the crown mats out
		int partAt = -1; // tick the thread parts (-1 = never, -2 = marked to part when the drag act starts)
	}

	private final List<Seed> seeds = new ArrayList<>();

	// pacing scaled to this move's duration
	private final int shakeEnd;
	private final int driftEnd;
	private final int settleEnd;
	private final int moveEnd;

	private boolean fouled; // the first landing strikes the target once
	private float landFlash;

	CottonSporeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.shakeEnd = Math.max(4, Math.min(beat(SHAKE_END), duration / 4));
		// With the nominal 48-tick duration the acts end at 10, 26, 38 and 48; at 16 ticks the
		// floors give 4, 12, 18 and 22, so the later floors can run past the duration itself.
		this.driftEnd = Math.max(shakeEnd + 8, beat(DRIFT_END)); // floor keeps the drift span > 0 at any timescale
		this.settleEnd = Math.max(driftEnd + 6, Math.min(beat(SETTLE_END), duration - 6));
		this.moveEnd = Math.max(settleEnd + 4, Math.min(duration, beat(MOVE_END)));
		buildSeeds();
	}

	/**
	 * Rescales a nominal frame to this duration, never below 1. For example, 26 at 24 ticks gives
	 * round(26 * 24 / 48) = 13.
	 */
	private int beat(int nominal) {
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float cl(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}

	private static float ease(float k) {
		float e = cl(k);
		return e * e * (3f - 2f * e);
	}

	private AABB drawnUser() {
		AABB posed = posedUserBox();
		if (posed != null) {
			return posed;
		}
		Entity u = userEntity();
		return u != null ? drawnBox(u) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
	}

	private AABB drawnTarget() {
		// A missed move keeps the stored box, so seeds do not follow a posed target.
		if (missed) {
			return targetBox;
		}
		AABB posed = posedTargetBox();
		return posed != null ? posed : targetBox;
	}

	private static double reachOf(AABB b) {
		return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
	}

	private double userReach() {
		// The 0.6 floor stops tiny boxes from shrinking the seeds and arcs to nothing.
		return Math.max(0.6, reachOf(drawnUser()));
	}

	private double targetReach() {
		return Math.max(0.6, reachOf(drawnTarget()));
	}

	/**
	 * Distance from the user's centre at which seeds shed, so they leave
	 * from outside the body.
	 */
	private double clearance() {
		AABB b = drawnUser();
		return Math.max(b.getXsize(), b.getZsize()) * 0.5 + userReach() * 0.18;
	}

	/** Flight lane on the ground plane (target side). */
	private Vec3 lane() {
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		// A straight-up or straight-down dir has no ground component, so +X stands in.
		return flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
	}

	private Vec3 across() {
		Vec3 f = lane();
		// The lane turned 90 degrees on the ground plane; it stays horizontal because lane() is.
		return new Vec3(-f.z, 0, f.x);
	}

	// ---- setup ----

	private void buildSeeds() {
		// Launches fill the drift window minus its last 6 ticks. At nominal pacing, span = 26 - 10
		// - 6 = 10, and with integer division the seeds launch on ticks 10 to 19.
		int span = Math.max(1, driftEnd - shakeEnd - 6);
		for (int i = 0; i < SEEDS; i++) {
			Seed s = new Seed();
			// fan: even spread across the lane with jitter so the spread
			// is irregular
			double k = (i + 0.5) / SEEDS; // 0..1 across
			// The centred fraction k runs from 0.5/26 to 25.5/26, so the base offset spans about
			// ±1.06, with ±0.09 of jitter added.
			s.lateral = (k - 0.5) * 2.0 * LANE_SPAN + (rnd.nextDouble() - 0.5) * 0.18;
			// Biased upward: the range is about -0.19 to +0.36, so some seeds dip below the
			// straight line instead of arcing over it.
			s.lift = (rnd.nextDouble() - 0.35) * LANE_LIFT;
			s.bob = rnd.nextDouble() * (Math.PI * 2.0);
			// Spin is within ±0.11 rad per tick, in either direction.
			s.spin = (rnd.nextDouble() - 0.5) * 0.22;
			// Seed size is 5.5% to 8.5% of the target's reach.
			s.rk = 0.055 + rnd.nextDouble() * 0.03;
			s.bornAt = shakeEnd + i * span / SEEDS; // staggered drift-off
			// landings are spread across the settle window, each at least
			// a few ticks after its launch
			s.landsAt = Math.max(s.bornAt + 6, driftEnd + i * Math.max(1, settleEnd - driftEnd) / SEEDS);
			s.low = i < LOW_SEEDS;
			seeds.add(s);
		}
		// mark every fifth seed, PARTS of them, to part its thread in the drag act
		for (int i = 0; i < PARTS; i++) {
			// This picks indices 0, 5 and 10, so it needs (PARTS - 1) * 5 < SEEDS. The -2 sentinel
			// keeps parted() at 0 until dragAct turns it into a real tick.
			seeds.get(i * 5).partAt = -2;
		}
	}

	private Vec3 shedPoint() {
		// shed from a point on the user's body, pushed out past the body's edge
		Vec3 on = onCasterBody();
		Vec3 mid = drawnUser().getCenter();
		Vec3 out = new Vec3(on.x - mid.x, 0, on.z - mid.z);
		// A body point directly above the centre has no outward direction, so the fan's side axis
		// is used.
		out = out.lengthSqr() > 1e-6 ? out.normalize() : across();
		return new Vec3(mid.x, on.y, mid.z).add(out.scale(clearance()));
	}

	private Vec3 aimFor(Seed s) {
		// spread across the target's face at about a third of its reach
		Vec3 c = drawnTarget().getCenter();
		double reach = targetReach();
		return new Vec3(c.x, drawnTarget().minY + reach * 0.3, c.z).add(across().scale(s.lateral * reach * 0.8));
	}

	private float crossing(Seed s, float t) {
		// Progress from 0 to 1 between launch and landing; the divisor is floored at 1 in case
		// both ticks coincide.
		return cl((t - s.bornAt) / (float) Math.max(1, s.landsAt - s.bornAt));
	}

	private float opened(Seed s, float t) {
		return ease((t - s.bornAt) / OPEN_TICKS);
	}

	private float matted(Seed s, float t) {
		return s.matAt < 0 ? 0f : ease((t - s.matAt) / MAT_TICKS);
	}

	private float parted(Seed s, float t) {
		return s.partAt < 0 ? 0f : ease((t - s.partAt) / PART_TICKS);
	}

	private float seedRadius(Seed s) {
		return (float) (targetReach() * s.rk);
	}

	/**
	 * Where a seated seed sits, recomputed from the target's current box so
	 * the seed follows the target as it moves.
	 */
	private Vec3 seatOf(Seed s) {
		AABB b = drawnTarget();
		Vec3 c = b.getCenter();
		double r = Math.max(b.getXsize(), b.getZsize()) * 0.5 * s.outK + seedRadius(s) * 0.5;
		// The seat is stored as fractions of the box and rebuilt every call. The half-radius push
		// keeps the seed on the surface instead of inside it.
		return new Vec3(c.x + s.flat.x * r, b.minY + b.getYsize() * s.heightF, c.z + s.flat.z * r);
	}

	private Vec3 seedAt(Seed s, float t) {
		// Before landsAt a seated seed still flies, now homing on its seat instead of the aim
		// point.
		if (s.seated && t >= s.landsAt) {
			return seatOf(s);
		}
		float k = crossing(s, t);
		// eased path toward the aim point (or the seat once seated), with
		// a bob and a bell arc that both fade out on arrival
		Vec3 to = s.seated ? seatOf(s) : aimFor(s);
		Vec3 straight = s.from.lerp(to, ease(k));
		// Both the bob and the sideways spread scale by (1 - k), so they are gone at arrival and
		// the seed meets its target exactly.
		double bob = Math.sin(t * 0.22 + s.bob) * targetReach() * 0.06 * (1f - k);
		double ride = Math.sin(k * Math.PI) * s.lift * targetReach() * 0.5;
		return straight.add(across().scale(s.lateral * targetReach() * 0.25 * (1f - k))).add(0, bob + ride, 0);
	}

	private float seedAlpha(Seed s, float t) {
		if (t <= s.bornAt) {
			return 0f;
		}
		// Fades in at 0.45 per tick, reaching full about 2.2 ticks after launch. It stays 0 up to
		// bornAt, so the unset start point is never drawn.
		return cl((t - s.bornAt) * 0.45f);
	}

	private void takeSeat(Seed s) {
		AABB b = drawnTarget();
		double ceiling = b.minY + b.getYsize() * LOW_SEAT;
		Vec3 at = onTargetBody();
		if (s.low) {
			// bounded re-picks, the last one clamped onto the ceiling
			int i = 0;
			// At most LOW_TRIES extra picks; whatever is still too high is then pinned to the
			// ceiling below.
			while (i < LOW_TRIES && at.y > ceiling) {
				at = onTargetBody();
				i++;
			}
			if (at.y > ceiling) {
				at = new Vec3(at.x, ceiling, at.z);
			}
		}
		Vec3 c = b.getCenter();
		Vec3 flat = new Vec3(at.x - c.x, 0, at.z - c.z);
		// store the seat relative to the box: outward fraction, direction
		// and height fraction
		double half = Math.max(b.getXsize(), b.getZsize()) * 0.5;
		// Capped at 1.15 so an off-box pick cannot float the seat far from the body; a zero-width
		// box gives 0.
		s.outK = half > 1e-6 ? Math.min(1.15, flat.length() / half) : 0.0;
		s.flat = flat.lengthSqr() > 1e-6 ? flat.normalize() : across();
		// A flat box has no height to divide by, so the seat falls back to 30% up.
		s.heightF = b.getYsize() > 1e-6 ? (at.y - b.minY) / b.getYsize() : 0.3;
		s.seated = true;
		// The ground point is taken once, so the thread's foot stays put while the seat follows
		// the target.
		s.anchor = groundAt(at.x, at.z);
	}

	/**
	 * A point at fraction {@code k} along a seed's thread, from the seed
	 * down to its ground anchor. A parted thread reaches only part of the
	 * way; the thread sags more as the seed mats and sways in the breeze.
	 */
	private Vec3 threadPoint(Seed s, float k, float t) {
		Vec3 top = s.seated ? seatOf(s) : seedAt(s, t);
		Vec3 foot = s.anchor == null ? groundAt(top.x, top.z) : s.anchor;
		// A fully parted thread reaches only 45% of the way down.
		double reach = 1.0 - 0.55 * parted(s, t);
		Vec3 run = top.lerp(foot, k * reach);
		double sag = Math.sin(k * Math.PI) * targetReach()
				* THREAD_SAG * (0.4 + 0.6 * matted(s, t));
		double sway = Math.sin(t * 0.14 + s.bob + k * 3.1) * targetReach() * THREAD_SWAY * (1.0 - k * 0.6);
		return run.subtract(0, sag, 0).add(across().scale(sway));
	}

	// ---- tick ----

	@Override
	protected void onTick() {
		// 0.85 per tick drops below renderCore's 0.03 cut-off about 22 ticks after the last
		// landing.
		landFlash *= 0.85f;
		if (age == 1) {
			swaySelf(3, Math.max(3f, (driftEnd - 1) / 3.25f));
			sound(source, SoundEvents.WOOL_HIT, 0.45f, 1.15f);
			sound(source, SoundEvents.GRASS_BREAK, 0.35f, 0.85f);
		}
		if (age <= shakeEnd) {
			shakeAct();
		} else if (age <= driftEnd) {
			driftAct();
		} else if (age <= settleEnd) {
			settleAct();
		} else {
			dragAct();
		}
		// Runs after the act so a seed's start point is set on its bornAt tick, before land() can
		// seat it. Landing comes last so this tick's drawing sees the seat.
		launch();
		land();
	}

	/** The shaking: short-lived cream motes shed off the body. */
	private void shakeAct() {
		for (int i = 0; i < 3; i++) {
			Vec3 on = onCasterBody();
			// outward from the drawn body's centre
			Vec3 mid = drawnUser().getCenter();
			Vec3 out = new Vec3(on.x - mid.x, 0, on.z - mid.z);
			out = out.lengthSqr() > 1e-6 ? out.normalize() : across();
			mote(on, out.scale(0.018 + rnd.nextDouble() * 0.02).add(0, 0.012, 0), 16 + rnd.nextInt(8),
					0.035f * scale, CREAM, PALE_GREEN, -0.0015f, 0.96f);
		}
		if (age % 3 == 0) {
			sound(source, SoundEvents.WOOL_HIT, 0.2f, 1.3f - 0.2f * (age / (float) shakeEnd));
		}
		if (age == shakeEnd) {
			sound(source, SoundEvents.WOOL_FALL, 0.4f, 1.05f);
			sound(source, SoundEvents.SPORE_BLOSSOM_BREAK, 0.35f, 1.2f);
		}
	}

	/** The drift: soft wool sounds and a fluff puff off a random seed in flight. */
	private void driftAct() {
		if (age == shakeEnd + 1) {
			sound(source, SoundEvents.GRASS_BREAK, 0.3f, 1.35f);
		}
		if (age % 4 == 0) {
			sound(source.lerp(targetCenter, 0.5), SoundEvents.WOOL_HIT, 0.16f, 1.4f + rnd.nextFloat() * 0.4f);
		}
		if (age % 2 == 0 && !seeds.isEmpty()) {
			Seed s = seeds.get(rnd.nextInt(seeds.size()));
			// The strict bornAt < age check skips seeds whose start point is not set yet.
			if (s.bornAt < age && !s.seated) {
				puff(seedAt(s, age).add(jitter(seedRadius(s))), lane().scale(0.012).add(0, -0.006, 0).add(jitter(0.008)),
						30 + rnd.nextInt(12), seedRadius(s) * 1.5f, 0.01f, COTTON, 0.22f, FLUFF_FALL, FLUFF_DRAG);
			}
		}
	}

	/** The settle: seeds land and mat, with quiet wool sounds. */
	private void settleAct() {
		if (age % 3 == 0) {
			sound(targetCenter, SoundEvents.WOOL_PLACE, 0.22f, 1.05f + rnd.nextFloat() * 0.3f);
		}
		// a mote off the first seated seed that is still matting
		if (age % 2 == 0) {
			for (Seed s : seeds) {
				if (s.seated && matted(s, age) < 1f) {
					mote(seatOf(s).add(jitter(seedRadius(s) * 1.2)), jitter(0.01).add(0, -0.008, 0),
							14 + rnd.nextInt(6), 0.03f * scale, CREAM, PALE_GREEN, 0.001f, 0.95f);
					// Only the first matching seed sheds, so at most one mote per even tick.
					break;
				}
			}
		}
	}

	/**
	 * The drag: the marked seeds get a parting tick shortly after the act
	 * starts; when it comes their thread parts with a burst of fluff.
	 */
	private void dragAct() {
		if (age == settleEnd + 1) {
			for (Seed s : seeds) {
				if (s.partAt == -2) {
					// Each marked seed gets its own tick 0 to 3 after the act starts, staggering
					// the partings.
					s.partAt = age + rnd.nextInt(4);
				}
			}
			sound(targetCenter, SoundEvents.WOOL_FALL, 0.5f, 0.72f);
			sound(targetCenter, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 0.3f, 0.8f);
		}
		if (age % 5 == 0 && age < moveEnd) {
			sound(targetCenter, SoundEvents.WOOL_HIT, 0.14f, 0.8f + rnd.nextFloat() * 0.2f);
		}
		for (Seed s : seeds) {
			// The sentinel -2 and never -1 both fail the >= 0 test, so only assigned ticks fire.
			if (s.partAt >= 0 && age == s.partAt) {
				sound(s.anchor == null ? targetCenter : s.anchor, SoundEvents.WOOL_BREAK, 0.28f, 1.55f);
				for (int k = 0; k < 4; k++) {
					puff(threadPoint(s, 0.5f + rnd.nextFloat() * 0.3f, age),
							jitter(0.012).add(0, -0.01, 0), 26 + rnd.nextInt(10), seedRadius(s) * 1.1f, 0.008f,
							COTTON, 0.2f, FLUFF_FALL, FLUFF_DRAG);
				}
			}
		}
	}

	private void launch() {
		for (Seed s : seeds) {
			if (age != s.bornAt) {
				continue;
			}
			s.from = shedPoint();
		}
	}

	private void land() {
		boolean any = false;
		for (Seed s : seeds) {
			if (!s.seated && age >= s.landsAt) {
				takeSeat(s);
				s.matAt = age;
				any = true;
			}
		}
		if (!any) {
			return;
		}
		landFlash = 1f;
		// Only the first landing tick strikes and plays the heavy sounds; later landings just
		// refresh the flash.
		if (!fouled) {
			fouled = true;
			sound(targetCenter, SoundEvents.WOOL_PLACE, 0.55f, 0.9f);
			sound(targetCenter, SoundEvents.SNOW_PLACE, 0.35f, 0.75f);
			sound(targetCenter, SoundEvents.SPORE_BLOSSOM_BREAK, 0.4f, 0.8f);
			strikeTarget(0.35f, React.WOOZY);
			traumaNear(0.05f, 12);
		}
	}

	// ---- render ----

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// a brief flash on recently landed seeds
		if (landFlash <= 0.03f) {
			return;
		}
		float alpha = 0.26f * landFlash * fade;
		for (Seed s : seeds) {
			// Only seeds that landed in the last 5 ticks flash.
			if (!s.seated || t - s.landsAt > 5f) {
				continue;
			}
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, seatOf(s).x, seatOf(s).y, seatOf(s).z,
					seedRadius(s) * 2.6f, seedRadius(s) * 0.7f, 6, PALE_GREEN, GLOW, alpha, t * 0.08f);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// each visible seed, then its thread once seated
		for (Seed s : seeds) {
			float a = seedAlpha(s, t);
			if (a <= 0.03f) {
				continue;
			}
			drawSeed(fog, cam, camLeft, camUp, s, t, a * 0.92f * fade);
			if (s.seated) {
				drawThread(fog, cam, camLeft, camUp, s, t, a * 0.8f * fade);
			}
		}
	}

	/**
	 * One seed: a sphere band for the body plus a crown of fluff arms.
	 * As the seed mats, the band flattens and widens, the axis tilts
	 * outward from the target's centre and the crown lies down.
	 */
	private void drawSeed(VertexConsumer f, Vec3 cam, Vector3f camLeft, Vector3f camUp, Seed s, float t, float alpha) {
		Vec3 at = seedAt(s, t);
		float mat = matted(s, t);
		float open = opened(s, t);
		float r = seedRadius(s) * (0.6f + 0.4f * open) * (1f + MAT_SPREAD * mat * 0.5f);
		float lat = CORE_LAT + (MAT_LAT - CORE_LAT) * mat;
		// seated seeds tilt their axis outward as they mat
		Vec3 axis = UP;
		// Seeds still flying keep an upright axis; only seated, matting seeds lean away from the
		// target centre.
		if (mat > 0f && s.seated) {
			Vec3 mid = drawnTarget().getCenter();
			Vec3 out = seatOf(s).subtract(mid);
			if (out.lengthSqr() > 1e-6) {
				axis = UP.lerp(out.normalize(), mat);
			}
		}
		FxGeometry.sphereBand(f, cam, at, axis, r, -lat, lat, CORE_RINGS, CORE_SIDES, SHADE, CREAM, alpha, alpha);
		// A fully matted crown keeps 45% of its size and is skipped once nearly closed.
		float crown = open * (1f - mat * 0.55f);
		if (crown <= 0.04f) {
			return;
		}
		Vec3[] pf = planeOf(axis);
		// Arm rise falls from 0.85 to 0.2 of full as the seed mats.
		double lean = 0.85 - 0.65 * mat; // the crown lies down as the seed mats
		for (int i = 0; i < CROWN_ARMS; i++) {
			double a = s.spin * t + Math.PI * 2.0 / CROWN_ARMS * i;
			Vec3 out = pf[0].scale(Math.cos(a)).add(pf[1].scale(Math.sin(a)));
			// arms rise from the top of the seed along the axis and splay outward
			Vec3 root = at.add(axis.scale(r * 0.5));
			Vec3 tip = root.add(out.scale(r * 2.3 * crown)).add(axis.scale(r * 2.0 * crown * lean));
			FxGeometry.segment(f, cam, camLeft, camUp, root, tip, r * 0.22f, COTTON, alpha * 0.75f);
			FxGeometry.segment(f, cam, camLeft, camUp, root.lerp(tip, 0.55), tip, r * 0.12f, CREAM, alpha * 0.55f);
		}
	}

	/**
	 * A seated seed's thread: a chain of segments from the seed down to its
	 * ground anchor, with a disc where it meets the ground. It fades in as
	 * the seed mats and dims once parted.
	 */
	private void drawThread(VertexConsumer f, Vec3 cam, Vector3f camLeft, Vector3f camUp, Seed s, float t,
			float alpha) {
		float mat = matted(s, t);
		// The thread appears only after the seed starts matting, so landing and tethering read as
		// two steps.
		if (mat <= 0.05f) {
			return; // not matted yet - no thread
		}
		float a = alpha * mat * (1f - parted(s, t) * 0.7f);
		if (a <= 0.02f) {
			return;
		}
		Vec3 prev = threadPoint(s, 0f, t);
		for (int i = 1; i <= THREAD_SEGS; i++) {
			Vec3 next = threadPoint(s, i / (float) THREAD_SEGS, t);
			// thicker at the seed, thinner toward the ground
			FxGeometry.segment(f, cam, camLeft, camUp, prev, next,
					seedRadius(s) * (0.26f - 0.12f * (i / (float) THREAD_SEGS)), COTTON, a);
			prev = next;
		}
		// Before an anchor is fixed, the last thread point stands in as the foot.
		Vec3 foot = s.anchor == null ? prev : s.anchor;
		// the anchor disc widens as the seed mats
		FxGeometry.disc(f, cam, foot.add(0, 0.02, 0), UP, seedRadius(s) * (1.4f + 1.2f * mat), 10, CREAM, SHADE,
				a * 0.8f, 0f);
	}

	// ---- plane helpers ----

	private static Vec3[] planeOf(Vec3 axis) {
		Vec3 n = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
		// A reference near the axis would give a near-zero cross product, so near-vertical axes
		// use +X instead of UP.
		Vec3 ref = Math.abs(n.y) < 0.9 ? UP : new Vec3(1, 0, 0);
		Vec3 u = n.cross(ref);
		// Fallback for a degenerate cross product, so the crown arms always get a plane.
		u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
		return new Vec3[]{u, n.cross(u).normalize()};
	}
}
