package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Spikes: caltrops are flung from a point below the caster in ballistic arcs, a few per tick, and
 * land scattered over a field around the target. Each landing bounces up to twice, leaving a small
 * impact ring with dust and sparks. Once set, the field holds: a highlight moves from caltrop to
 * caltrop, and one random caltrop pings every few ticks.
 *
 * The {@code toxic} variant uses the same geometry with venom colours, wet landing sounds, a potion
 * sound when set, pulsing beads at the leg tips and a low haze over the field.
 */
final class SpikesFx extends AbstractMoveFx {

	// Palette
	private static final int IRON = 0xFF8A929C, IRON_DARK = 0xFF343B44,
			POINT = 0xFFEFF6FF, SPARK = 0xFFFFF0C8, DUST = 0xFF6B6055,
			VENOM = 0xFF7B2FB4, VENOM_DARK = 0xFF35104F,    // toxic variant
			TOXIC_GREEN = 0xFFA8FF4D, HAZE = 0xFF4A1A6B;

	// Timeline (ticks)
	private static final int FLING_START = 1;     // first caltrops leave at tick 1
	private static final int FLING_END = 14;      // hand brace ends, dust starts drifting over the field
	private static final int CALTROPS = 22;       // caltrops thrown
	private static final int PER_TICK = 3;        // caltrops launched per tick
	private static final int SCATTER_START = 14;
	private static final int SET_TICK = 30;       // ring/hum begins
	private static final int HOLD_END = 46;       // chimes/tap over, fade
	private static final float SET_PULSE_TICKS = 18f;
	private static final double GRAVITY = 0.055;  // per-tick² drop
	private static final double RESTITUTION = 0.42; // vertical speed kept on a bounce
	private static final double SKID = 0.55;       // horizontal speed each bounce keeps
	private static final int MAX_BOUNCES = 2;
	private static final int RING_LIFE = 12;
	private static final int GLINT_PERIOD = 4;     // the highlight moves to the next caltrop every 4 ticks

	// Shard geometry, relative to the target box
	private static final double MIN_REACH = 6.0;    // trap-field reach, never smaller than this
	private static final double REACH_SHARE = 0.45; // field out to this fraction of the range...
	private static final double PATCH_PUSH = 0.35;  // ...pushed this fraction of the reach along the throw direction
	/**
	 * Each leg is (cos·sqrt(2/3), 1/sqrt(3), sin·sqrt(2/3)), and 2/3 + 1/3 = 1, so every leg is
	 * unit length. The legs are 120° apart, which makes them a regular tetrahedron's edges from
	 * its centre.
	 */
	private static final double TRIPOD_LIFT = 0.5773502691896258; // 1/sqrt(3): apex = arm*lift, base spread = arm*spread
	private static final double LEG_SPREAD = 0.816496580927726;   // sqrt(2/3), so each leg is unit length

	private static final class Caltrop {
		Vec3 pos, prev, vel, land, spinAxis;
		double spinSpeed, spinPhase, yaw, arm;
		int launch, flight;
		int bounces;
		boolean out, resting;
	}

	private static final class Mark {
		Vec3 at;
		int born;
		float radius;
	}

	private final List<Caltrop> caltrops = new ArrayList<>();
	private final List<Mark> marks = new ArrayList<>();
	private final boolean toxic;
	private final double groundY;
	private final Vec3 field;
	private final double fieldR;
	private final int setTick, holdEnd;
	private boolean set;

	SpikesFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		this(source, target, targetFallback, scale, durationTicks, false);
	}

	SpikesFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks, boolean toxic) {
		super(source, target, targetFallback, scale, durationTicks);
		this.toxic = toxic;
		groundY = targetBox.minY;
		// The reach never goes below 6 blocks. For example, a target 20 blocks away gives max(6,
		// 9) = 9.
		double reach = Math.max(MIN_REACH, source.distanceTo(targetCenter) * REACH_SHARE);
		// the field is centred at the target's feet, pushed along the horizontal throw direction
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		// If the throw is straight up or down it has no horizontal direction, so the field is
		// pushed along +X instead of normalizing a near-zero vector.
		flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
		fieldR = reach;
		field = new Vec3(targetCenter.x, groundY, targetCenter.z).add(flat.scale(reach * PATCH_PUSH));
		// Set lands on tick 30 at the latest and tick 10 at the earliest. Otherwise it falls 14
		// ticks before the end, so a duration of 30 gives tick 16.
		setTick = Math.min(SET_TICK, Math.max(10, duration - 14));
		// The hold ends at HOLD_END or at the duration, whichever is earlier. It never ends less
		// than 4 ticks after set, even if that runs past the duration.
		holdEnd = Math.max(setTick + 4, Math.min(HOLD_END, duration));
		buildCaltrops();
	}

	private void buildCaltrops() {
		double body = Math.max(0.9, targetBox.getSize());
		for (int i = 0; i < CALTROPS; i++) {
			Caltrop c = new Caltrop();
			// scatter across the field: sqrt spreads them evenly instead of bunching near the centre
			double a = rnd.nextDouble() * Math.PI * 2.0;
			// The radius runs from 30% to 100% of fieldR, which keeps shards off the middle of the
			// field. The sqrt spreads them evenly across that ring.
			double r = fieldR * (0.30 + 0.70 * Math.sqrt(rnd.nextDouble()));
			c.land = field.add(Math.cos(a) * r, 0, Math.sin(a) * r);
			c.arm = body * (0.17 + rnd.nextDouble() * 0.07);
			// With 22 caltrops, launches run from tick 1
			// to tick 8, and the last tick sends only one.
			c.launch = FLING_START + i / PER_TICK;
			c.flight = 13 + rnd.nextInt(7);          // 13-19 ticks in the air
			c.yaw = rnd.nextDouble() * Math.PI * 2.0; // tripod orientation at rest
			c.spinAxis = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
			c.spinSpeed = 0.22 + rnd.nextDouble() * 0.30;
			c.spinPhase = rnd.nextDouble() * Math.PI * 2.0;
			caltrops.add(c);
		}
	}

	private int accent() { return toxic ? TOXIC_GREEN : POINT; }
	private int metal() { return toxic ? VENOM : IRON; }
	private int metalDark() { return toxic ? VENOM_DARK : IRON_DARK; }

	private double restHeight(Caltrop c) {
		// The centre sits one arm × 1/sqrt(3) above the ground, plus a 0.02 gap. Together with the
		// opposite arm ends, this keeps the downward half of every leg above the ground.
		return groundY + c.arm * TRIPOD_LIFT + 0.02;
	}

	/** Launch point: a little below the caster's mouth anchor. */
	private Vec3 handLow() {
		return orbAnchor(mouth()).subtract(0, 0.45 * scale, 0);
	}

	private void launch(Caltrop c) {
		Vec3 from = handLow();
		Vec3 to = c.land.add(0, restHeight(c) - groundY, 0);
		double t = c.flight;
		// This is the average per-tick displacement over the flight. The horizontal part stays
		// constant in the air, so the shard covers the full horizontal distance in exactly
		// c.flight ticks.
		Vec3 flat = to.subtract(from).scale(1.0 / t);
		c.pos = from;
		c.prev = from;
		// Solve the ballistic start velocity so the shard arrives exactly on its spot.
		c.vel = new Vec3(flat.x, flat.y + GRAVITY * (t + 1.0) * 0.5, flat.z);
		c.out = true;
	}

	private void advance(Caltrop c) {
		c.prev = c.pos;
		if (c.resting) return;
		// Gravity, then a bounce off the rest height.
		c.vel = new Vec3(c.vel.x, c.vel.y - GRAVITY, c.vel.z);
		c.pos = c.pos.add(c.vel);
		double floor = restHeight(c);
		// The shard only lands while it is falling. Without the velocity check, a shard just
		// launched below the rest height would count as a bounce on its first tick.
		if (c.pos.y <= floor && c.vel.y < 0) {
			c.pos = new Vec3(c.pos.x, floor, c.pos.z);
			c.bounces++;
			// land() runs before the velocity is scaled, so the pitch it picks already reflects
			// the updated bounce count.
			land(c);
			// Rest once exhausted or too slow to keep hopping; otherwise bounce up and out,
			// bleeding horizontal speed so each hop is lower and shorter.
			if (c.bounces > MAX_BOUNCES || c.vel.length() < 0.1) {
				c.resting = true;
				c.vel = Vec3.ZERO;
			} else {
				c.vel = new Vec3(c.vel.x * SKID, -c.vel.y * RESTITUTION, c.vel.z * SKID);
				c.spinSpeed *= SKID;
			}
		}
	}

	/** Leaves an impact ring and plays the landing clink with a small dust and spark burst. */
	private void land(Caltrop c) {
		Mark m = new Mark();
		m.at = new Vec3(c.pos.x, groundY + 0.03, c.pos.z);
		m.born = age;
		m.radius = (float) (c.arm * 1.6);
		marks.add(m);
		float pitch = 1.25f + rnd.nextFloat() * 0.6f + c.bounces * 0.15f;
		sound(c.pos, SoundEvents.COPPER_HIT, 0.45f, pitch);
		if (c.bounces == 1) sound(c.pos, SoundEvents.CHAIN_HIT, 0.35f, pitch * 0.8f);
		if (toxic) sound(c.pos, SoundEvents.SLIME_SQUISH, 0.3f, 1.3f + rnd.nextFloat() * 0.3f); // soft wet smack
		for (int i = 0; i < 3; i++) {
			double a = rnd.nextDouble() * Math.PI * 2.0;
			Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
			puff(m.at.add(out.scale(c.arm)), out.scale(0.03 + rnd.nextDouble() * 0.02).add(0, 0.02, 0),
					16 + rnd.nextInt(8), 0.18f, 0.03f, toxic ? HAZE : DUST, 0.26f);
			mote(m.at.add(0, 0.05, 0), out.scale(0.05).add(0, 0.07 + rnd.nextDouble() * 0.05, 0),
					10 + rnd.nextInt(6), 0.04f * scale, toxic ? TOXIC_GREEN : SPARK, metal(), 0.02f, 0.93f);
		}
	}

	@Override
	protected void onTick() {
		// The throw.
		if (age == FLING_START) {
			thrustSelf(0f);
			sound(handLow(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.8f);
			sound(handLow(), SoundEvents.CHAIN_PLACE, 0.8f, 0.7f);
			sound(handLow(), SoundEvents.METAL_BREAK, 0.7f, 1.1f);
			traumaNear(0.08f, 18);
		}
		if (age > FLING_START && age <= FLING_END) braceSelf(0.45f);
		boolean launchedThis = false;
		for (Caltrop c : caltrops)
			if (!c.out && age >= c.launch) {
				launch(c);
				launchedThis = true;
			}
		if (launchedThis && age % 2 == 0)
			sound(handLow(), SoundEvents.CHAIN_PLACE, 0.35f, 1.2f + rnd.nextFloat() * 0.4f);

		for (Caltrop c : caltrops) {
			if (c.out) advance(c);
			// sparks trail caltrops still in flight
			if (c.out && !c.resting && age % 3 == 0)
				mote(c.pos, jitter(0.02), 8, 0.035f * scale, accent(), metal(), 0.01f, 0.93f);
		}

		// Dust drifts over the field until it is set.
		if (age == FLING_END) sound(field, SoundEvents.METAL_BREAK, 0.5f, 1.3f);
		if (age > FLING_END && age < setTick && age % 4 == 0) {
			double a = rnd.nextDouble() * Math.PI * 2.0;
			double r = fieldR * Math.sqrt(rnd.nextDouble());
			puff(field.add(Math.cos(a) * r, 0.08, Math.sin(a) * r), new Vec3(0, 0.015, 0).add(jitter(0.01)),
					24 + rnd.nextInt(10), 0.26f, 0.03f, toxic ? HAZE : DUST, 0.2f);
		}

		// The trap is set.
		if (age >= setTick && !set) {
			set = true;
			// Once the trap is set, shards still hopping are snapped to rest where they are.
			// Shards not yet launched stay hidden.
			for (Caltrop c : caltrops)
				if (c.out && !c.resting) {
					c.resting = true;
					c.vel = Vec3.ZERO;
					// The shard is placed exactly at its rest height, so a mid-air shard drops
					// onto the ground plane when the trap is set.
					c.pos = new Vec3(c.pos.x, restHeight(c), c.pos.z);
				}
			sound(field, SoundEvents.METAL_BREAK, 0.7f, 0.6f);
			sound(field, toxic ? SoundEvents.SPLASH_POTION_BREAK : SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, toxic ? 0.8f : 1.5f);
			if (toxic) sound(field, SoundEvents.BREWING_STAND_BREW, 0.8f, 0.7f);
		}

		// The armed hold: one random caltrop pings and sparks every 6 ticks.
		if (set && age <= holdEnd) {
			if (age % 6 == 0) {
				// Shards that never launched can still be picked here. They have a null pos if the
				// hold starts before all 8 launch ticks have passed.
				Caltrop c = caltrops.get(rnd.nextInt(caltrops.size()));
				sound(c.pos, toxic ? SoundEvents.SLIME_SQUISH : SoundEvents.AMETHYST_BLOCK_CHIME, 0.28f, toxic ? 1.5f : 1.7f + rnd.nextFloat() * 0.3f);
				mote(c.pos.add(0, c.arm, 0), jitter(0.015), 12, 0.04f * scale, accent(), metal(), 0f, 0.94f);
			}
			// toxic haze keeps puffing up from the field
			if (toxic && age % 4 == 0) {
				double a = rnd.nextDouble() * Math.PI * 2.0;
				double r = fieldR * Math.sqrt(rnd.nextDouble());
				puff(field.add(Math.cos(a) * r, 0.1, Math.sin(a) * r), new Vec3(0, 0.012, 0).add(jitter(0.008)),
						30 + rnd.nextInt(14), 0.42f, 0.03f, HAZE, 0.24f);
			}
		}

		// Rings are dropped after RING_LIFE ticks. renderMarks also skips them by elapsed time, so
		// a ring never draws past its life.
		marks.removeIf(m -> age - m.born >= RING_LIFE);
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// This is the fraction of the current tick, clamped to 0..1, used to interpolate between
		// prev and pos.
		float partial = Math.max(0f, Math.min(1f, t - age));
		// The highlight moves along the caltrops, one step every GLINT_PERIOD ticks.
		double lead = (t / (float) GLINT_PERIOD) % caltrops.size();

		for (int i = 0; i < caltrops.size(); i++) {
			Caltrop c = caltrops.get(i);
			if (!c.out) continue;
			Vec3 at = c.prev.lerp(c.pos, partial);
			// highlight falls off with index distance from the lead caltrop, wrapping around
			double d = Math.abs(lead - i);
			// Distance is measured around the list as a circle, so the highlight wraps from the
			// last caltrop back to the first.
			d = Math.min(d, caltrops.size() - d);
			// The highlight is zero once the index gap reaches about 1.11. At most two
			// neighbouring caltrops are lit at a time.
			float hot = (float) Math.max(0.0, 1.0 - d * 0.9);
			float lit = (c.resting ? 0.35f : 0.6f) + 0.55f * hot;

			// glowing outer third of each arm, on both sides of the centre
			for (int k = 0; k < 3; k++) {
				Vec3 axis = armAxis(c, k, t);
				for (int s = -1; s <= 1; s += 2) {
					Vec3 tip = at.add(axis.scale(c.arm * s));
					FxGeometry.segment(buffer, cam, camLeft, camUp,
							at.add(axis.scale(c.arm * 0.66 * s)), tip,
							(float) (c.arm * 0.20), accent(), lit * 0.80f * fade);
				}
			}
			// the highlighted caltrop throws spikes out past its points
			if (hot > 0.4f) {
				for (int k = 0; k < 3; k++) {
					Vec3 axis = armAxis(c, k, t);
					for (int s = -1; s <= 1; s += 2) {
						Vec3 tip = at.add(axis.scale(c.arm * s));
						Vec3 end = at.add(axis.scale(c.arm * (1.7 + 0.5 * hot) * s));
						if (end.y <= groundY + 0.03) continue; // skip spikes that would reach into the ground
						FxGeometry.shard(buffer, cam, tip, end, (float) (c.arm * 0.16),
								accent(), POINT, 0.8f * hot * fade);
					}
				}
				Vec3 up = at.add(armAxis(c, 0, t).scale(c.arm));
				FxGeometry.starBurst(buffer, cam, camLeft, camUp, up.x, up.y, up.z,
						(float) Math.min(0.26, c.arm * 0.55), (float) Math.min(0.07, c.arm * 0.15),
						4, accent(), POINT, 0.28f * hot * fade, t * 0.15f);
			}
		}

		renderMarks(buffer, cam, t);

		if (t >= setTick) {
			// the set ring, sweeping out of the field
			float f = Math.max(0f, 1f - (t - setTick) / SET_PULSE_TICKS);
			if (f > 0.03f)
				FxGeometry.ring(buffer, cam, field.x, groundY + 0.05, field.z,
						(float) (fieldR * (0.5 + (1f - f) * 1.1)), 0.35f * scale,
						toxic ? TOXIC_GREEN : POINT, 0.45f * f * fade, 32);

		}
	}

	/** Expanding impact rings where caltrops touched down. */
	private void renderMarks(VertexConsumer buffer, Vec3 cam, float t) {
		for (Mark m : marks) {
			float life = (t - m.born) / (float) RING_LIFE;
			// This skips rings whose birth tick comes later than the render time.
			if (life < 0f || life >= 1f) continue;
			FxGeometry.ring(buffer, cam, m.at.x, m.at.y, m.at.z, m.radius * (0.6f + life * 2.4f),
					0.12f * scale, toxic ? TOXIC_GREEN : SPARK, 0.35f * (1f - life) * fade, 12);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float partial = Math.max(0f, Math.min(1f, t - age));
		// dark metal body of each arm
		for (Caltrop c : caltrops) {
			if (!c.out) continue;
			Vec3 at = c.prev.lerp(c.pos, partial);
			for (int k = 0; k < 3; k++) {
				Vec3 axis = armAxis(c, k, t);
				for (int s = -1; s <= 1; s += 2) {
					Vec3 dirV = axis.scale(s);
					FxGeometry.shard(fog, cam, at.subtract(dirV.scale(c.arm * 0.22)), at.add(dirV.scale(c.arm)),
							(float) (c.arm * 0.26), metalDark(), metal(), 0.95f * fade);
				}
			}
			// toxic variant: pulsing venom beads at the leg tips of settled caltrops
			if (toxic && c.resting) {
				double swell = 0.65 + 0.35 * Math.sin(t * 0.14 + c.spinPhase);
				for (int k = 0; k < 3; k++) {
					Vec3 tip = at.add(armAxis(c, k, t).scale(c.arm * 0.92));
					FxGeometry.sphereBand(fog, cam, tip, new Vec3(0, 1, 0), (float) (c.arm * 0.30 * swell),
							-1.57f, 1.57f, 1,
							6, VENOM_DARK, VENOM, 0.85f * fade, 0.85f * fade);
				}
			}
		}
		// toxic variant: a low haze disc and dome over the set field
		if (toxic && set) {
			float breathe = 0.7f + 0.3f * (float) Math.sin(t * 0.09);
			FxGeometry.disc(fog, cam, new Vec3(field.x, groundY + 0.07, field.z), new Vec3(0, 1, 0),
					(float) (fieldR * 1.05), 26, HAZE, VENOM_DARK, 0.20f * breathe * fade, 0f);
			FxGeometry.sphereBand(fog, cam, new Vec3(field.x, groundY + 0.05, field.z), new Vec3(0, 1, 0),
					(float) (fieldR * 0.9), 0.05f, 0.30f, 1, 22, HAZE, VENOM_DARK,
					0.16f * breathe * fade, 0.05f * breathe * fade);
		}
	}

	/** Leg directions: unit length, three legs evenly spaced 120° apart around a
	 *  vertical axis, tipped up past the horizontal; spinning while not at rest. */
	private Vec3 armAxis(Caltrop c, int k, float t) {
		double a = c.yaw + k * (Math.PI * 2.0 / 3.0);
		Vec3 rest = new Vec3(Math.cos(a) * LEG_SPREAD, TRIPOD_LIFT, Math.sin(a) * LEG_SPREAD);
		// Resting shards ignore spin, so they snap to their upright yaw pose.
		if (c.resting) return rest;
		// The angle comes from render time t, so flying shards spin smoothly between ticks. SKID
		// slows the spin after each bounce.
		return rotate(rest, c.spinAxis, c.spinPhase + t * c.spinSpeed);
	}

	/** Rodrigues rotation: v spun about the unit axis. */
	private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		// This gives the correct rotation only when axis is unit length. spinAxis is normalized
		// when the shard is built.
		return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
	}
}
