/*
 * Draws and times a two-way swap effect: during a wind-up two trinkets grow at the user's hold and
 * the target's hold, then they fly across on mirrored bowed arcs, a fan of decoys sweeps between
 * the pair, and they land, settle and fade. The onTick method runs once per tick and handles
 * sounds, motes and one-shot beats. It also fixes the launch and landing points one tick before
 * the throw. The renderCore method redraws from a partial age using the same beat ticks and falls
 * back to live hold positions while those points are still null. Until landing, onMissed re-aims
 * the target side of the throw.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Trick: the user and the target each hold a trinket, throw them across
 * along mirrored bowed arcs, a fan of white decoys sweeps between them
 * mid-flight, and the swapped trinkets land and settle in the other's
 * hold before fading out.
 */
final class TrickFx extends AbstractMoveFx {

	/**
	 * Colours are packed ARGB at full alpha; violet and gold tint the held trinkets and motes,
	 * white marks the decoys and the landing rings.
	 */
	private static final int VIOLET     = 0xFF9B5BFF;
	private static final int DEEP_VIOLET = 0xFF4B2288;
	private static final int GOLD       = 0xFFFFD264;
	private static final int WHITE      = 0xFFF6F2FF;

	// tick-locked timeline (out of 46) -- quick deceive
	private static final int NOMINAL       = 46;
	private static final int NOMINAL_THROW = 14;     // bulbs lofted
	private static final int NOMINAL_FAN_START = 20; // false-leg confusion
	private static final int NOMINAL_FAN_END   = 28; // false-leg confusion
	private static final int NOMINAL_LAND  = 32;     // swap completes
	private static final int NOMINAL_LOOK  = 38;
	private static final int NOMINAL_END   = 46;
	private static final int DECOYS        = 14;     // false-leg shards in the misdirection
	/**
	 * Multiplied by the target box size for the decoy sweep width, which is never below 5.0.
	 */
	private static final double DECOY_SWEEP = 7.0;
	private static final float OBJECT_SIZE = 0.22f;
	private static final float DECOY_SIZE = 0.17f;
	/**
	 * Sideways bow of each throw; the user's arc uses +BOW and the target's uses -BOW, so the two
	 * arcs bulge to opposite sides.
	 */
	private static final double BOW        = 1.35;
	/**
	 * The hoop array holds HOOP_POINTS + 1 points so the last point repeats the first and the loop
	 * closes.
	 */
	private static final int HOOP_POINTS   = 14;

	private final int throwTick;
	private final int fanStart, fanEnd;
	private final int landTick;
	private final int lookTick;
	private final int endTick;

	/**
	 * Stay null until onTick captures them at throwTick - 1; toUser is the landing point read by
	 * restingAtTarget, and toTarget is the one read by restingAtUser.
	 */
	private Vec3 fromUser, fromTarget, toUser, toTarget;
	/**
	 * Set to 1 on landing and multiplied by 0.86 every tick, so it falls below the 0.03 draw
	 * cutoff after about 24 ticks.
	 */
	private float landFlash;
	/**
	 * Makes the landing block fire exactly once and freezes onMissed re-aiming afterwards.
	 */
	private boolean landed;

	TrickFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		throwTick     = beat(NOMINAL_THROW);
		fanStart      = beat(NOMINAL_FAN_START);
		fanEnd        = beat(NOMINAL_FAN_END);
		landTick      = beat(NOMINAL_LAND);
		lookTick      = beat(NOMINAL_LOOK);
		endTick       = beat(NOMINAL_END);
	}

	private int beat(int nominal) {
		// Scales a tick on the 46-tick nominal timeline to the actual duration; for example, with
		// a duration of 23, NOMINAL_THROW 14 becomes 7. The floor of 1 keeps age / throwTick in
		// onTick from dividing by zero.
		return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
	}

	// ---- geometry --------------------------------------------------------

	/** The user's side: something in front of their face, a flash forward. */
	private Vec3 userHold() {
		// Starts 0.45 ahead of the source along dir and 0.15 up, then passes through orbAnchor.
		return orbAnchor(source.add(dir.scale(0.45)).add(0, 0.15, 0));
	}

	/** The target's side: just in front of the impact point, slightly raised. */
	private Vec3 targetHold() {
		// Backs off 0.35 from the impact point toward the user and rises by 12% of the target box
		// height.
		return impactPoint.subtract(dir.scale(0.35)).add(0, targetBox.getYsize() * 0.12, 0);
	}

	/** A unit across the line between them, for the throw's sideways bow. */
	private Vec3 across() {
		// Rotates dir 90 degrees in the horizontal plane; if dir is nearly vertical, that vector
		// is near zero, so the X axis is used instead of normalizing it.
		Vec3 a = new Vec3(-dir.z, 0, dir.x);
		return a.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : a.normalize();
	}

	// ---- progress --------------------------------------------------------

	/** 0-1 in flight once thrown (the bulbs are airborne until they land). */
	private float flight(float f) {
		// Linear from throwTick to landTick and clamped to 0..1; with throw 14 and land 32, f = 23
		// gives 0.5. The max(1, ...) guards against both beats rounding to the same tick.
		float u = (f - this.throwTick) / Math.max(1, this.landTick - this.throwTick);
		return u <= 0.0f ? 0.0f : Math.min(1.0f, u);
	}

	/** 0-1 fan-out window. */
	private float rake(float f) {
		// Ramps from 0 to 1 over two ticks after fanStart, holds at 1, then fades over three ticks
		// past fanEnd; with fanStart 20, f = 21 gives 0.5.
		if (f < this.fanStart || f > this.fanEnd + 3) return 0.0f;
		if (f > this.fanEnd) return 1.0f - (f - this.fanEnd) / 3.0f;
		return Math.min(1.0f, (f - this.fanStart) / 2.0f);
	}

	// ---- point on the throw arc ------------------------------------------

	private Vec3 path(Vec3 from, Vec3 to, double sway, float u) {
		// Straight interpolation, pushed sideways by sway * sin(pi u) and up by 0.85 * sin(pi u);
		// both offsets are zero at the ends and peak at u = 0.5.
		Vec3 mid = from.lerp(to, u);
		double lift = sway * Math.sin(u * Math.PI);
		return mid.add(across().scale(lift)).add(0, Math.sin(u * Math.PI) * 0.85, 0);
	}

	// ---- sim -------------------------------------------------------------

	@Override
	protected void onTick() {
		// The early return keeps every later beat from firing during the wind-up.
		if (this.age < this.throwTick) { // ambient palm-to-palm exchange
			cupSelf(Math.min(1.0f, (float) this.age / this.throwTick));
			if (this.age == 1) {
				sound(this.source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.35f);
				sound(this.targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.05f);
			}
			if (this.age % 3 == 0) {
				mote(userHold().add(jitter(0.25)), jitter(0.012), 9, 0.05f, GOLD, VIOLET, -0.003f, 0.93f);
				mote(targetHold().add(jitter(0.25)), jitter(0.012), 9, 0.05f, GOLD, VIOLET, -0.003f, 0.93f);
			}
			// Captured one tick early so the frame drawn at throwTick already has fixed endpoints.
			if (this.age == this.throwTick - 1) {
				// Capture the launch points; each throw lands at the other's hold.
				this.fromUser = userHold();
				this.fromTarget = targetHold();
				this.toUser = targetHold();
				this.toTarget = userHold();
			}
			return;
		}

		if (this.age == this.throwTick) {
			thrustSelf(0);
			sound(this.source, SoundEvents.SHULKER_SHOOT, 0.55f, 1.6f);
			sound(this.targetCenter, SoundEvents.SHULKER_SHOOT, 0.5f, 1.35f);
			sound(this.source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.4f, 1.7f);
		}
		if (this.age == this.fanStart) {
			sound(this.targetCenter, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.55f, 1.25f);
			sound(this.source, SoundEvents.WIND_CHARGE_THROW, 0.35f, 1.8f);
		}
		// Every third tick of the fan window, with a random pitch between 1.2 and 1.9.
		if (this.age >= this.fanStart && this.age <= this.fanEnd && this.age % 3 == 0) {
			sound(midpoint(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.2f + this.rnd.nextFloat() * 0.7f);
		}
		if (this.age == this.fanEnd) {
			sound(midpoint(), SoundEvents.GLASS_PLACE, 0.4f, 1.75f);
		}

		// land: settle
		if (this.age >= this.landTick && !this.landed) {
			this.landed = true;
			this.landFlash = 1.0f;
			strikeTarget(0.3f, React.SNAP);
			sound(this.targetCenter, SoundEvents.ITEM_PICKUP, 0.7f, 0.8f);
			sound(this.source, SoundEvents.ITEM_PICKUP, 0.6f, 1.15f);
			sound(this.targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.5f);
			traumaNear(0.12f, 14);
			Vec3 at = restingAtTarget();
			Vec3 sup = restingAtUser();
			// Twelve passes give 24 motes, each lasting 12 to 17 ticks, split evenly between the
			// two resting points.
			for (int i = 0; i < 12; i++) {
				mote(at.add(jitter(0.3)), jitter(0.06), 12 + this.rnd.nextInt(6), 0.055f,
						GOLD, VIOLET, 0.004f, 0.93f);
				mote(sup.add(jitter(0.3)), jitter(0.06), 12 + this.rnd.nextInt(6), 0.055f,
						GOLD, VIOLET, 0.004f, 0.93f);
			}
		}

		// beat 4: one look-through, then quiet
		if (this.age == this.lookTick) {
			sound(this.targetCenter, SoundEvents.VILLAGER_NO, 0.3f, 1.45f);
			sound(this.source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.9f);
		}
		// A gentle rising mote at each resting trinket every fifth tick after the look beat.
		if (this.age > this.lookTick && this.age % 5 == 0) {
			mote(restingAtTarget().add(jitter(0.2)), new Vec3(0, 0.012, 0), 12, 0.04f,
					VIOLET, GOLD, -0.002f, 0.95f);
			mote(restingAtUser().add(jitter(0.2)), new Vec3(0, 0.012, 0), 12, 0.04f,
					VIOLET, GOLD, -0.002f, 0.95f);
		}
		// Decays on every tick; before landing it stays at zero.
		this.landFlash *= 0.86f;
	}

	@Override
	protected void onMissed() {
		// Once landed, the endpoints stay where they are; before that, the target-side launch and
		// the user's landing point follow the target's current hold.
		if (this.landed) return;
		// Re-aim the target-side throw at the current target hold.
		this.fromTarget = targetHold();
		this.toUser = targetHold();
	}

	private Vec3 midpoint() {
		// Lies halfway between source and targetCenter, not between the two holds.
		return this.source.lerp(this.targetCenter, 0.5);
	}

	private Vec3 restingAtTarget(float f) {
		// Stays at the captured landing point until landTick, then glides to the live target hold
		// over six ticks; three ticks after landing it is halfway there.
		Vec3 to = this.toUser == null ? targetHold() : this.toUser;
		if (f < this.landTick) return to;
		return to.lerp(targetHold(), Math.min(1.0f, (f - this.landTick) / 6.0f));
	}

	/**
	 * Mirrors restingAtTarget on the user's side.
	 */
	private Vec3 restingAtUser(float f) {
		Vec3 to = this.toTarget == null ? userHold() : this.toTarget;
		if (f < this.landTick) return to;
		return to.lerp(userHold(), Math.min(1.0f, (f - this.landTick) / 6.0f));
	}

	private Vec3 restingAtTarget() {
		return restingAtTarget(this.age);
	}

	private Vec3 restingAtUser() {
		return restingAtUser(this.age);
	}

	// ---- draw ------------------------------------------------------------

	@Override
	protected void renderCore(VertexConsumer q, Vec3 cam, Vector3f L, Vector3f U, float af) {
		// Any non-zero fan progress shifts the flying trinkets from violet and gold toward white.
		float hand = rake(af);
		int item = FxGeometry.lerpColor(VIOLET, WHITE, hand);
		int sparkle = FxGeometry.lerpColor(GOLD, WHITE, hand);

		// Each trinket grows to full size over four ticks, and the two spin in opposite
		// directions. The ring pulse repeats every 7 ticks, with its radius shrinking from 0.8 to
		// 0.3.
		if (af < this.throwTick) { // trinkets growing in at each hold
			float pull = Math.min(1.0f, af / 4.0f);
			Vec3 uHold = userHold(), tHold = targetHold();
			trinket(q, cam, L, U, uHold, OBJECT_SIZE * pull, af * 0.22, VIOLET, GOLD, 0.9f * this.fade);
			trinket(q, cam, L, U, tHold, OBJECT_SIZE * pull, -af * 0.22, VIOLET, GOLD, 0.9f * this.fade);
			float tp = 1.0f - ((af % 7.0f) / 7.0f);
			MoveFxDraw.camRing(q, cam, L, U, uHold, 0.3f + tp * 0.5f, 0.045f, VIOLET, 0.45f * tp * this.fade, 18);
			MoveFxDraw.camRing(q, cam, L, U, tHold, 0.3f + tp * 0.5f, 0.045f, VIOLET, 0.4f * tp * this.fade, 18);
			return;
		}

		Vec3 u0 = this.fromUser == null ? userHold() : this.fromUser;
		Vec3 t0 = this.fromTarget == null ? targetHold() : this.fromTarget;
		Vec3 uRest = restingAtTarget(af);
		Vec3 tRest = restingAtUser(af);
		float u = flight(af);
		// Both arcs share u, and their straight-line midpoints coincide because the endpoints are
		// swapped. At u = 0.5 they pass each other 2 * BOW = 2.7 units apart sideways.
		Vec3 uA = path(u0, uRest, BOW, u);
		Vec3 tA = path(t0, tRest, -BOW, u);

		// the throw itself: a trail for each bulb as they cross over
		if (af < this.lookTick) {
			// Trails are drawn only while the bulbs are airborne, because flight reaches 1 at
			// landTick.
			if (u < 1.0f) { // bulbs in the air
				trailOf(q, cam, L, U, u0, uRest, BOW, u, item);
				trailOf(q, cam, L, U, t0, tRest, -BOW, u, item);
			}
			trinket(q, cam, L, U, uA, OBJECT_SIZE, af * 0.34, item, sparkle, 0.95f * this.fade);
			trinket(q, cam, L, U, tA, OBJECT_SIZE, -af * 0.34, item, sparkle, 0.95f * this.fade);
		}

		// confusion leg: false bulbs sweep back and forth around the midpoint, misdirection
		if (hand > 0.02f) {
			Vec3 sway = across();
			Vec3 mid = u0.lerp(uRest, 0.5);
			double sweep = Math.max(5.0, this.targetBox.getSize() * DECOY_SWEEP);
			// This is 0 at fanStart and 1 at fanEnd, and it runs a little past 1 during the
			// three-tick fade.
			float lapT = (af - this.fanStart) / Math.max(1, this.fanEnd - this.fanStart);
			double floorY = ground().y + 0.45;
			double rise = Math.max(1.0, this.targetBox.getYsize() * 0.8);

			for (int i = 0; i < DECOYS; i++) {
				// Spreads the decoys evenly, from -0.5 for the first to 0.5 for the last.
				double lane = i / (double) (DECOYS - 1) - 0.5;  // -0.5..0.5 deterministic spread
				// sweep01 runs from 0 to 2 and is folded into a triangle wave. For example, 0.25
				// gives -0.5 and 1.25 gives 0.5. Each decoy's phase is offset by 0.11, and
				// neighbouring decoys swing to opposite sides.
				double sweep01 = ((lapT + i * 0.11) % 2.0);
				double leg = sweep01 < 1.0 ? sweep01 * 2.0 - 1.0 : 3.0 - sweep01 * 2.0; // -1..1
				int side = (i % 2 == 0) ? 1 : -1;
				// Height waves with lapT but never drops below 0.45 above the ground.
				double y = Math.max(floorY, mid.y + rise * (0.25 + Math.sin(lapT * Math.PI + i) * 0.55 + lane * 0.5));
				Vec3 c = mid.add(sway.scale(leg * side * sweep * 0.5)).add(dir.scale(lane * sweep * 0.3));
				// Replaces the height after the horizontal offsets have been applied.
				c = new Vec3(c.x, y, c.z);
				trinket(q, cam, L, U, c, DECOY_SIZE, af * 0.4 + i, WHITE, WHITE, 0.75f * hand * this.fade);
			}
		}

		// As landFlash decays, r grows, so the ground ring widens from 0.6 to 2.8 while it fades.
		if (this.landFlash > 0.03f) {
			float r = 1.0f - this.landFlash;
			FxGeometry.ring(q, cam, ground().x, ground().y + 0.06, ground().z, 0.6f + r * 2.2f, 0.2f,
					GOLD, 0.55f * this.landFlash * this.fade, 24);
			MoveFxDraw.camRing(q, cam, L, U, uRest, 0.3f + r * 1.4f, 0.09f, WHITE, 0.6f * this.landFlash * this.fade, 20);
			MoveFxDraw.camRing(q, cam, L, U, tRest, 0.3f + r * 1.4f, 0.09f, WHITE, 0.5f * this.landFlash * this.fade, 20);
		}

		// held trinkets afterward, each linked to its holder, fading out before the end
		if (af >= this.lookTick) {
			// The held trinkets fade in over five ticks after the look beat and out over the last
			// four before endTick; at endTick 46, af = 44 gives out = 0.5.
			float seen = Math.min(1.0f, (af - this.lookTick) / 5.0f);
			float out = 1.0f - Math.max(0, (af - (this.endTick - 4)) / 4.0f);
			float aa = seen * Math.max(0, out) * this.fade;
			// The trinket resting at the target is beamed from the top of the target box, and the
			// one resting at the user is beamed from the source raised by 0.25.
			drawHeld(q, cam, L, U, uRest, new Vec3(this.targetCenter.x, this.targetBox.maxY, this.targetCenter.z), af, aa);
			drawHeld(q, cam, L, U, tRest, this.source.add(0, 0.25, 0), af, aa * 0.85f);
		}
	}

	/** A comet trail for one bulb along its bowed arc. */
	private void trailOf(VertexConsumer q, Vec3 cam, Vector3f L, Vector3f U,
	                     Vec3 from, Vec3 to, double sway, float u, int color) {
		// Six samples trail behind u in steps of 0.05, ordered oldest first and clamped at 0 so
		// the tail bunches at launch early in flight.
		int n = 6;
		Vec3[] pts = new Vec3[n];
		for (int i = 0; i < n; i++) {
			float ui = Math.max(0.0f, u - (n - 1 - i) * 0.05f);
			pts[i] = path(from, to, sway, ui);
		}
		FxGeometry.ribbon(q, cam, L, U, pts, 0.03f, 0.13f, DEEP_VIOLET, color, 0.0f, 0.55f * this.fade);
	}

	/** A held trinket: the item, a tilted hoop around it and a beam from the holder's eye. */
	private void drawHeld(VertexConsumer q, Vec3 cam, Vector3f L, Vector3f U,
	                      Vec3 at, Vec3 eye, float f, float aa) {
		// Skips drawing when the alpha is too faint to matter.
		if (aa <= 0.02f) return;
		trinket(q, cam, L, U, at, OBJECT_SIZE, f * 0.12, VIOLET, GOLD, 0.9f * aa);
		FxGeometry.segment(q, cam, L, U, eye, at, 0.035f, VIOLET, 0.35f * aa);
		Vec3[] hoop = new Vec3[HOOP_POINTS + 1];
		// The hoop radius is 2.4 times the trinket size, its vertical swing is squashed to 35%,
		// and it slowly rotates with f.
		double rr = OBJECT_SIZE * 2.4;
		for (int i = 0; i <= HOOP_POINTS; i++) {
			double a = f * 0.06 + (2.0 * Math.PI / HOOP_POINTS) * i;
			hoop[i] = at.add(Math.cos(a) * rr, Math.sin(a) * rr * 0.35, Math.sin(a) * rr);
		}
		FxGeometry.ribbon(q, cam, L, U, hoop, 0.05f, 0.05f, GOLD, GOLD, 0.6f * aa, 0.3f * aa);
	}

	/** A trinket: two shards along a tilted axis, a glowing band and a spark at the centre. */
	private void trinket(VertexConsumer q, Vec3 cam, Vector3f L, Vector3f U,
	                     Vec3 c, float size, double tilt, int body, int glow, float a) {
		if (a <= 0.02f || size <= 0.01f) return;
		// The axis is mostly upward, leaning 0.42 horizontally toward tilt, so a tilt that grows
		// over time swings the lean around the vertical.
		Vec3 yaw = new Vec3(Math.sin(tilt) * 0.42, 0.9, Math.cos(tilt) * 0.42).normalize();
		// The shards reach 1.7 times the size from the centre in each direction.
		Vec3 top = c.add(yaw.scale(size * 1.7));
		Vec3 bot = c.subtract(yaw.scale(size * 1.7));
		FxGeometry.shard(q, cam, c, top, size * 0.8f, body, glow, a);
		FxGeometry.shard(q, cam, c, bot, size * 0.8f, body, glow, a * 0.8f);
		FxGeometry.sphereBand(q, cam, c, yaw, size * 0.9f, -0.28f, 0.28f, 1, 6, glow, glow, a * 0.55f, a * 0.55f);
		FxGeometry.spark(q, cam, L, U, c.x, c.y, c.z, size * 0.5f, WHITE, glow, a * 0.7f);
	}
}
