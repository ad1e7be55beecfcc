package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>Speed Swap</b> — two groups of boids trade places between the user and the target.
 *
 * <p>A FAST pale-cyan group stacks up at the user and a SLOW cyan group at the target. After the
 * stack phase both groups run along bowed lanes to the opposite side, the fast group arriving first.
 * Each arrival flashes a ring, and the ground dashes swap over to match the new tempo.
 *
 * <p>Beats are authored against {@link #NOMINAL} ticks and scaled to the actual duration.
 */
final class SpeedSwapFx extends AbstractMoveFx {
	private static final int PALE_CYAN      = 0xFFA8E9FF;
	private static final int CYAN           = 0xFF4FD6FF;
	private static final int CYAN_DEEP      = 0xFF1B6C9C;
	private static final int WHITE          = 0xFFF2FDFF;

	/** Beats authored at this base duration; scaled proportionally. */
	private static final int NOMINAL = 46;
	private static final int STACK_N = 14;
	private static final int FAST_HOME_N = 22;
	private static final int SLOW_HOME_N = 28;
	private static final int SETTLE_N = 38;
	private static final int END_N    = 46;

	private static final int FAST_COUNT = 5;
	private static final int SLOW_COUNT = 2;
	private static final int FAST_STAGGER = 1;
	private static final int SLOW_STAGGER = 3;
	/** Spacing of the fast group's ranks, in body spans. */
	private static final double FAST_GAP = 0.55;
	/** Spacing of the slow group's ranks, in body spans. */
	private static final double SLOW_GAP = 0.95;
	/** Widest sideways bow of a run path, in body spans. */
	private static final double LANE_OUT = 0.95;

	private static final float FAST_PERIOD = 2.2f;
	private static final float SLOW_PERIOD = 7.5f;

	/** Comb look: bars stacked up the body, each a bent polyline. */
	private static final int COMB_BARS = 5;
	private static final int BAR_POINTS = 5;
	private static final double CHEVRON = 0.42;     // how far each bar bends back at its middle

	private static final int DASH_STEPS = 4;
	private static final double USER_PROBE = 3.5;

	private final int stackEnd;
	private final int fastHome, slowHome, settleTick, endTick;

	private Entity user;   // the entity found at the source position
	private boolean userSought;
	private Vec3 userCenter;          // last-known center
	private double userSpan = 1.0;
	private double userHeight = 1.4;

	private final Vec3[] fastFrom = new Vec3[FAST_COUNT];
	private final Vec3[] slowFrom = new Vec3[SLOW_COUNT];

	private float fastFlash, slowFlash;
	private boolean fastArrived, slowArrived;

	SpeedSwapFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.stackEnd = beat(STACK_N);
		this.fastHome = Math.max(stackEnd + 4, beat(FAST_HOME_N));
		this.slowHome = Math.max(fastHome + 4, beat(SLOW_HOME_N));
		this.settleTick = Math.max(slowHome + 4, beat(SETTLE_N));
		// The Math.max chain keeps the beats strictly ordered with gaps of at least 4 ticks (2
		// before the end), even when a short duration would round several beats onto the same
		// tick; endTick can then exceed the nominal share of the duration.
		this.endTick = Math.max(settleTick + 2, beat(END_N));
		this.userCenter = source;
		trackBodies();
	}

	/**
	 * Scales a nominal beat to the real duration, rounded and never below tick 1. Example:
	 * duration 23 gives beat(14) = round(14 * 23 / 46) = 7.
	 */
	private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL)); }
	private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

	/** Follows the user's live box; without a user, derives a body around the source position. */
	private void trackBodies() {
		// The entity probe runs only once; later calls reuse the result, so a user that is removed
		// stays lost and the fallback body is used from then on.
		if (!userSought) {
			userSought = true;
			user = probeUser();
		}
		if (user != null && !user.isRemoved()) {
			AABB b = drawnBox(user);
			userCenter = b.getCenter();
			userSpan = Math.max(0.8, Math.max(b.getXsize(), b.getZsize()));
			userHeight = Math.max(0.8, b.getYsize());
		} else {
			// Without a user, the body size is borrowed from the target's box, and the center sits
			// a little below the source so the derived feet land near the ground.
			userSpan = Math.max(0.8, targetBox.getSize());
			userHeight = Math.max(0.8, targetBox.getYsize());
			userCenter = new Vec3(source.x, source.y - userHeight * 0.22, source.z);
		}
	}

	/** Nearest entity whose box touches the source position, excluding the target. */
	@SuppressWarnings("null")
	private Entity probeUser() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return null;
		Entity foe = targetEntity();
		Entity best = null;
		double bestD = Double.MAX_VALUE;
		AABB probe = new AABB(source.subtract(USER_PROBE, USER_PROBE, USER_PROBE), source.add(USER_PROBE, USER_PROBE, USER_PROBE));
		for (Entity e : level.getEntities((Entity) null, probe)) {
			if (e.isRemoved() || e == foe) continue;
			// The box is inflated by 0.75 so an entity whose edge is just short of the source
			// still counts as touching it.
			if (!drawnBox(e).inflate(0.75).contains(source)) continue;            // must be touching the source
			double d = drawnBox(e).getCenter().distanceToSqr(source);
			if (d < bestD) { bestD = d; best = e; }
		}
		return best;
	}

	/** Unit vector perpendicular to the thrust, in the ground plane. */
	private Vec3 across() {
		Vec3 a = new Vec3(-dir.z, 0, dir.x);
		return a.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : a.normalize();
	}

	/** Horizontal span of the target's box. */
	private double targetSpan() { return Math.max(0.8, Math.max(targetBox.getXsize(), targetBox.getZsize())); }

	/** Ground points under the user and the target. */
	private Vec3 userFeet() { return new Vec3(userCenter.x, userCenter.y - userHeight * 0.5, userCenter.z); }
	private Vec3 targetFeet() { return new Vec3(targetCenter.x, targetBox.minY, targetCenter.z); }

	/** Parked homes: fast boids at the USER, slow boids at the TARGET. */
	private Vec3 fastHomeAt(int i) { return userFeet().subtract(dir.scale(userSpan * FAST_GAP * (i + 1))); }
	private Vec3 slowHomeAt(int i) { return targetFeet().add(dir.scale(targetSpan() * SLOW_GAP * (i + 1))); }
	/** Post-swap destinations: fast boids end at the target, slow boids at the user. */
	private Vec3 fastDestAt(int i) { return targetFeet().add(dir.scale(targetSpan() * FAST_GAP * (i + 1))); }
	private Vec3 slowDestAt(int i) { return userFeet().subtract(dir.scale(userSpan * SLOW_GAP * (i + 1))); }

	/**
	 * Births spread evenly over the stack phase, each at least one tick apart. Example: stackEnd
	 * 14 gives fast births at 1, 3, 5, 7, 9 and slow births at 1, 7.
	 */
	private int fastBirth(int i) { return 1 + i * Math.max(1, (stackEnd - 1) / FAST_COUNT); }
	private int slowBirth(int i) { return 1 + i * Math.max(1, (stackEnd - 1) / SLOW_COUNT); }
	/**
	 * Departures start the tick after the stack phase, so the latch below never sees a tick
	 * already consumed by the early return.
	 */
	private int fastDepart(int i) { return stackEnd + 1 + i * FAST_STAGGER; }
	private int slowDepart(int i) { return stackEnd + 1 + i * SLOW_STAGGER; }
	private int fastArrive(int i) { return fastHome + 1 + i * FAST_STAGGER; }
	private int slowArrive(int i) { return slowHome + 1 + i * SLOW_STAGGER; }

	/** 0..1 progress through a boid's run window. */
	private float run(int depart, int arrive, float t) {
		// Until the departure tick the boid stays at rest; the Math.max keeps a zero or negative
		// window from dividing by zero.
		if (t <= depart) return 0f;
		return clamp01((t - depart) / Math.max(1, arrive - depart));
	}

	/**
	 * A run position: the chord between start and destination, bowed sideways by {@code laneSign} —
	 * positive bows to {@code +across}, negative to {@code -across}. The bow is scaled by the given
	 * span.
	 */
	private Vec3 running(Vec3 a, Vec3 b, float k, double laneSign, double span) {
		Vec3 flat = a.lerp(b, k);
		// sin(k * PI) is 0 at both ends, so the path starts and ends exactly on the chord and bows
		// widest at the midpoint.
		double bow = Math.sin(k * Math.PI) * span * LANE_OUT * laneSign;
		return flat.add(across().scale(bow));
	}

	/** Idle-breathe flicker, phase-offset per boid. */
	private float strobe(float t, float period, int seat) {
		// The 1.7-tick seat offset keeps neighbouring boids from blinking together; each is bright
		// for 72% of its period and dim for the rest.
		float phase = ((t + seat * 1.7f) % period) / period;
		return phase < 0.72f ? 1f : 0.15f;
	}

	@Override
	protected void onTick() {
		trackBodies();

		// This block fires once on the first tick, so the sustained channel lasts until the slow
		// group's home beat.
		if (age == 1) {
			channelSelf(slowHome);
			sound(source, SoundEvents.BREEZE_WHIRL, 0.45f, 1.75f);
			sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.32f, 1.92f);
		}

		// ------- GATHER: boids appear one by one at their homes -------
		if (age <= stackEnd) {
			gatherSelf(Math.min(1f, age / (float) stackEnd));
			for (int i = 0; i < FAST_COUNT; i++) {
				if (age == fastBirth(i)) {
					sound(source, SoundEvents.WIND_CHARGE_THROW, 0.24f, 1.45f + i * 0.11f);
					spray(fastHomeAt(i), userSpan, userHeight, 4);
				}
			}
			for (int i = 0; i < SLOW_COUNT; i++) {
				if (age == slowBirth(i)) {
					sound(targetCenter, SoundEvents.WIND_CHARGE_THROW, 0.2f, 0.85f + i * 0.08f);
					spray(slowHomeAt(i), targetSpan(), targetBox.getYsize(), 3);
				}
			}
			if (age == stackEnd) {
				thrustSelf(0f);
				sound(source, SoundEvents.BREEZE_SHOOT, 0.55f, 1.62f);
				sound(source, SoundEvents.WIND_CHARGE_THROW, 0.45f, 1.95f);
				sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 1.98f);
			}
			// During the stack phase nothing below runs, so no run motes, arrivals or latching can
			// happen before stackEnd.
			return;
		}

		// latch departure origins (where they were standing when the run began)
		for (int i = 0; i < FAST_COUNT; i++) if (age == fastDepart(i)) fastFrom[i] = fastHomeAt(i);
		for (int i = 0; i < SLOW_COUNT; i++) if (age == slowDepart(i)) slowFrom[i] = slowHomeAt(i);

		// ------- RUN: both groups cross over, each at its own tempo -------
		if (age <= slowArrive(1)) {
			// marching blips
			if (age % 3 == 0) {
				float k = run(stackEnd, fastHome, age);
				sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.45f + k * 0.45f);
			}
			for (int i = 0; i < FAST_COUNT; i++) {
				float k = run(fastDepart(i), fastArrive(i), age);
				// Motes are emitted only while a boid is mid-run; parked and arrived boids draw
				// their comb in renderCore instead.
				if (k <= 0f || k >= 1f) continue;
				// The home position is the fallback in case the latch tick was skipped, for
				// example when the ticks are resumed past it.
				Vec3 at = running(fastFrom[i] == null ? fastHomeAt(i) : fastFrom[i], fastDestAt(i), k, 1.0, userSpan);
				mote(at.add(0, userHeight * 0.45, 0).add(jitter(0.2)),
						dir.scale(0.05), 7, 0.05f, PALE_CYAN, WHITE, 0f, 0.93f);
			}
			for (int i = 0; i < SLOW_COUNT; i++) {
				float k = run(slowDepart(i), slowArrive(i), age);
				if (k <= 0f || k >= 1f) continue;
				Vec3 at = running(slowFrom[i] == null ? slowHomeAt(i) : slowFrom[i], slowDestAt(i), k, -1.0, targetSpan());
				mote(at.add(0, targetBox.getYsize() * 0.45, 0).add(jitter(0.2)),
						dir.scale(-0.03), 9, 0.05f, CYAN, WHITE, 0f, 0.94f);
			}
		}

		// ------- SWAP moment: the two groups land -------
		if (age >= fastArrive(FAST_COUNT - 1) && !fastArrived) {
			fastArrived = true;
			fastFlash = 1f;
			traumaNear(0.05f, 12.0);
			sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.55f, 1.95f);
			sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.40f, 1.90f);
			spray(targetFeet(), targetSpan(), targetBox.getYsize(), 8);
		}
		if (age >= slowArrive(SLOW_COUNT - 1) && !slowArrived) {
			slowArrived = true;
			slowFlash = 1f;
			sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 0.85f);
			sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 0.72f);
			spray(userFeet(), userSpan, userHeight, 5);
		}

		// ------- SETTLE pluck -------
		if (age == settleTick) {
			sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.55f);
			sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.36f, 0.80f);
		}

		// ------- close: occasional chaff under the target -------
		if (age > settleTick && age < endTick && age % 4 == 0) {
			mote(targetFeet().add(jitter(targetSpan() * 0.5)).add(0, 0.12, 0),
					dir.scale(-0.07), 10, 0.045f, PALE_CYAN, WHITE, -0.002f, 0.95f);
		}

		// Flashes decay geometrically each tick; the fast ring fades quicker (0.84) than the slow
		// one (0.90). The rings stop drawing below 0.03.
		fastFlash *= 0.84f;
		slowFlash *= 0.90f;
	}

	/** A small cheap puff of chaff shards at a feet position. */
	private void spray(Vec3 feet, double span, double height, int n) {
		for (int i = 0; i < n; i++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
			mote(feet.add(out.scale(span * 0.45)).add(0, 0.08 + rnd.nextDouble() * height * 0.5, 0),
					out.scale(0.05).add(0, 0.04, 0), 10 + rnd.nextInt(6), 0.045f, PALE_CYAN, WHITE, -0.002f, 0.94f);
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		trackBodies();
		// After the settle beat everything fades linearly to zero over the last 8 ticks before
		// endTick.
		float out = t >= settleTick ? clamp01((endTick - t) / 8f) : 1f;

		// ------- boid silhouettes: combs -------
		for (int i = 0; i < FAST_COUNT; i++) {
			// Each boid fades in over 3 ticks after its birth (4 for slow boids) and is skipped
			// entirely before then.
			float born = clamp01((t - fastBirth(i)) / 3f);
			if (born <= 0f) continue;
			float k = run(fastDepart(i), fastArrive(i), t);
			Vec3 at = k <= 0f ? fastHomeAt(i)
					: running(fastFrom[i] == null ? fastHomeAt(i) : fastFrom[i], fastDestAt(i), k, 1.0, userSpan);
			// Snaps to the exact destination once the run completes, as running() at k = 1 equals
			// the chord end.
			if (k >= 1f) at = fastDestAt(i);
			float rank = 1f - (i / (float) FAST_COUNT) * 0.55f;     // nearest boid is drawn fully solid
			float alpha = 0.85f * born * rank * out * strobe(t, FAST_PERIOD, i) * fade;
			comb(buffer, cam, camLeft, camUp, at, userSpan, userHeight, PALE_CYAN, alpha);
			if (k > 0f && k < 1f) {
				streak(buffer, cam, camLeft, camUp, fastFrom[i] == null ? fastHomeAt(i) : fastFrom[i],
						fastDestAt(i), k, 1.0, userSpan, userHeight, 0.10f, alpha);
			}
		}
		for (int i = 0; i < SLOW_COUNT; i++) {
			float born = clamp01((t - slowBirth(i)) / 4f);
			if (born <= 0f) continue;
			float k = run(slowDepart(i), slowArrive(i), t);
			Vec3 at = k <= 0f ? slowHomeAt(i)
					: running(slowFrom[i] == null ? slowHomeAt(i) : slowFrom[i], slowDestAt(i), k, -1.0, targetSpan());
			if (k >= 1f) at = slowDestAt(i);
			float alpha = 0.62f * born * out * strobe(t, SLOW_PERIOD, i + 3) * fade;
			comb(buffer, cam, camLeft, camUp, at, targetSpan(), targetBox.getYsize(), CYAN, alpha);
			if (k > 0f && k < 1f) {
				streak(buffer, cam, camLeft, camUp, slowFrom[i] == null ? slowHomeAt(i) : slowFrom[i],
						slowDestAt(i), k, -1.0, targetSpan(), targetBox.getYsize(), 0.05f, alpha);
			}
		}

		// ------- arrival rings -------
		if (fastFlash > 0.03f) {
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
					targetFeet().add(0, targetBox.getYsize() * 0.5, 0),
					(float) (targetSpan() * (0.5 + (1f - fastFlash) * 1.6)), 0.09f, WHITE, 0.55f * fastFlash * fade, 22);
		}
		if (slowFlash > 0.03f) {
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
					userFeet().add(0, userHeight * 0.5, 0),
					(float) (userSpan * (0.5 + (1f - slowFlash) * 0.9)), 0.07f, PALE_CYAN, 0.4f * slowFlash * fade, 22);
		}

		// ------- ground dashes: fast and slow sets trade places once the fast group lands -------
		float swap = clamp01((t - fastArrive(FAST_COUNT - 1)) / 4f);
		if (swap < 1f) {
			dashes(buffer, cam, camLeft, camUp, userFeet(), userSpan, t, FAST_COUNT, 0.42f, out * (1f - swap));
			dashes(buffer, cam, camLeft, camUp, targetFeet(), targetSpan(), t, SLOW_COUNT, 0.11f, out * (1f - swap));
		}
		if (swap > 0f) {
			dashes(buffer, cam, camLeft, camUp, targetFeet(), targetSpan(), t, FAST_COUNT, 0.42f, out * swap);
			dashes(buffer, cam, camLeft, camUp, userFeet(), userSpan, t, SLOW_COUNT, 0.11f, out * swap);
		}
	}

	/** One boid drawn as a stack of bars bent back along the thrust. */
	private void comb(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
			Vec3 feet, double span, double height, int color, float alpha) {
		if (alpha <= 0.03f) return;
		Vec3 side = across();
		Vec3 back = dir;
		for (int b = 0; b < COMB_BARS; b++) {
			double hk = (b + 0.5) / COMB_BARS;
			double y = feet.y + height * hk;
			double half = span * 0.5 * (0.4 + 0.6 * Math.sin(Math.PI * hk));   // end bars taper
			Vec3[] pts = new Vec3[BAR_POINTS];
			for (int p = 0; p < BAR_POINTS; p++) {
				// u runs from -1 to 1 across the bar; the bend peaks at u = 0, so the middle point
				// trails furthest behind the thrust, giving the chevron.
				double u = (p / (double) (BAR_POINTS - 1)) * 2 - 1;
				double bend = half * CHEVRON * (1 - Math.abs(u));
				pts[p] = new Vec3(feet.x, y, feet.z).add(side.scale(u * half)).add(back.scale(-bend));
			}
			float w = (float) (span * 0.10);
			float aBar = alpha * (float) (0.55 + 0.45 * Math.sin(Math.PI * hk));
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w, color, CYAN_DEEP, aBar, aBar * 0.55f);
		}
	}

	/** A short trail behind a running boid, following its bowed path. */
	private void streak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
			Vec3 from, Vec3 to, float k, double laneSign, double span, double height, float length, float alpha) {
		if (alpha <= 0.03f) return;
		Vec3[] pts = new Vec3[4];
		for (int i = 0; i < pts.length; i++) {
			// The trail points step back along the path from k by up to length, clamped at 0 so
			// the trail never reaches behind the start.
			float kk = Math.max(0f, k - (pts.length - 1 - i) * length / (pts.length - 1));
			pts[i] = running(from, to, kk, laneSign, span).add(0, height * 0.5, 0);
		}
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.02f, (float) (span * 0.16),
				CYAN_DEEP, WHITE, 0f, alpha * 0.8f);
	}

	/** Little dashes that drift along the ground around a feet position. */
	private void dashes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
			Vec3 feet, double span, float t, int count, float rate, float out) {
		float alpha = 0.45f * out * fade;
		if (alpha <= 0.03f) return;
		Vec3 side = across();
		for (int i = 0; i < count; i++) {
			// Dashes are spread across 1.5 spans sideways; Math.max keeps a count of 1 from
			// dividing by zero, which places that one dash half a span to one side.
			double lane = ((i / (double) Math.max(1, count - 1)) - 0.5) * span * 1.5;
			double phase = (t * rate + i * 0.37) % 1.0;
			double along = span * 2.2 * (0.5 - phase);     // drifting back along the thrust
			Vec3 head = feet.add(side.scale(lane)).add(dir.scale(along)).add(0, 0.05, 0);
			Vec3 tail = head.subtract(dir.scale(span * 4 * 0.12));
			// sin(phase * PI) fades each dash in and out over its drift cycle, hiding the jump
			// when the phase wraps from 1 back to 0.
			float a = alpha * (float) Math.sin(phase * Math.PI);
			FxGeometry.segment(buffer, cam, camLeft, camUp, head, tail, (float) (span * 0.07), PALE_CYAN, a);
		}
	}
}
