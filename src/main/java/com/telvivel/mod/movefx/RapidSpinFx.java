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
 * Rapid Spin: the caster winds up a whirl, sweeps through the target, rips up
 * floor chips that land as skidding shards, and the effect settles afterwards.
 *
 * <p>Beats: WIND (the spin builds, dust swirls at his feet) → SPIN (hoops,
 * spiral strands and a floor scour around him) → SWEEP (the strike, a grit
 * burst and a chip shower that lands as skidding shards) → UNWIND (settle
 * rings climbing off the floor and pale motes rising).
 */
final class RapidSpinFx extends AbstractMoveFx {

	// Nominal tick timings (scaled to the effect's duration).
	private static final int NOMINAL = 40;
	private static final int WIND_END = 8;
	private static final int SPIN_END = 18;
	private static final int SWEEP = 20;
	private static final int UNWIND = 24;
	private static final int THRUST_TO_IMPACT = 4;
	private static final int HOOPS = 3;
	private static final int HOOP_SIDES = 22;
	private static final int STRANDS = 4;
	private static final int STRAND_SEGMENTS = 14;
	private static final int PLATE_SIDES = 20;
	private static final int CONE_SIDES = 12;
	private static final int SCOUR_SIDES = 20;
	private static final int CHIPS = 16;
	private static final float CHIP_FALL = 0.030f;
	private static final float CHIP_DRAG = 0.965f;
	private static final double CHIP_REST = 0.045;      // floats above the stone it lands on
	private static final double CHIP_SKID = 0.55;       // grounded shards skid on, slower
	private static final float SCUFF_FALL = 0.028f;
	private static final double FLOOR_LIFT = 0.06;
	private static final float PASS_REACH = 1.6f;
	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

	// Palette.
	private static final int WHITE = 0xFFFFFFFF;
	private static final int PALE = 0xFFEDF1F6;
	private static final int GREY = 0xFFB6BBC2;
	private static final int DUST = 0xFF5A5148;
	private static final int DARK_DUST = 0xFF362F28;

	/** A floor shard thrown out by the sweep. */
	private static final class Chip {
		Vec3 at;
		Vec3 vel;
		Vec3 head;          // length direction; follows the velocity until it rests
		Vec3 roll;          // shard width-axis, tangent to the launch ring
		float len;
		float wide;
		double floor = Double.NaN;
		boolean rest;
	}

	private final Entity user;

	private final List<Chip> chips = new ArrayList<>();
	private final int windEnd;
	private final int spinEnd;
	private final int sweepTick;
	private final int unwindTick;

	private double reachNow;            // largest box extent, measured each tick
	private double wideNow;
	private Vec3 casterFloor;
	private Vec3 wipeAt;                // impact point of the sweep
	private Vec3 wipeAxis = new Vec3(1, 0, 0);

	// Beat levels (0..1).
	private float spin;
	private float wipe;
	private float scour;
	private float lift;

	private boolean opened;
	private boolean swept;
	private boolean unwound;

	RapidSpinFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
			float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		// Each beat is clamped to sit after the previous one, so the order WIND < SPIN < SWEEP <
		// UNWIND holds even for very short durations where rounding would collapse the scaled
		// ticks together.
		this.windEnd = Math.max(2, beat(WIND_END));
		this.spinEnd = Math.max(windEnd + 2, beat(SPIN_END));
		// The sweep must come strictly after the spin ends, so the spin has begun decaying when
		// the strike lands.
		this.sweepTick = Math.max(spinEnd + 1, beat(SWEEP));
		this.unwindTick = Math.max(sweepTick + 2, beat(UNWIND));
		contactMove();
	}

	private int beat(int nominal) {
		// Scales a nominal tick to the real duration, at least 1; e.g. with duration 20, SWEEP
		// (20) becomes round(20*20/40) = 10.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	// -------------------------------------------------------------------------
	// Measurements
	// -------------------------------------------------------------------------

	/** The caster's drawn box, or a fallback box around the source when the caster is gone. */
	private AABB body() {
		if (user == null || user.isRemoved()) {
			return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
		}
		return drawnBox(user);
	}

	/** The posed caster box if one is available, else the body box. */
	private AABB drawn() {
		AABB posed = posedUserBox();
		return posed != null ? posed : body();
	}

	private double measureReach() {
		AABB box = drawn();
		return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
	}

	private double measureWide() {
		AABB box = drawn();
		return Math.max(box.getXsize(), box.getZsize()) * 0.5;
	}

	private double reach() { return reachNow > 0 ? reachNow : measureReach(); }
	private double wide() { return wideNow > 0 ? wideNow : measureWide(); }

	private Vec3 centre() { return drawn().getCenter(); }

	// -------------------------------------------------------------------------
	// Beats
	// -------------------------------------------------------------------------

	@Override
	protected void onTick() {
		// The wipe decays every tick, so it has to be reset to 1 by sweepAct rather than built up.
		wipe *= 0.86f;
		// Sizes are re-measured before anything uses them this tick; reach() and wide() fall back
		// to a fresh measurement only while these are still zero.
		reachNow = measureReach();
		wideNow = measureWide();
		casterFloor = casterGround();
		// Chips are advanced before the beats run, so chips spawned by sweepAct this tick first
		// move on the next tick.
		driveChips();

		if (age == 1) {
			open();
		}
		if (age <= spinEnd) {
			windAct();
		}
		if (age > spinEnd) {
			spin *= 0.94f;
		}
		// The sweep runs once; the swept flag stops later ticks from striking again.
		if (age >= sweepTick && !swept) {
			sweepAct();
		}
		if (age >= unwindTick) {
			unwindAct();
		}
		scour *= 0.97f;
	}

	@Override
	protected void onMissed() {
		// After the sweep, follow the impact point.
		if (swept) {
			wipeAt = impactPoint;
		}
	}

	/** WIND — opening sounds and a thrust timed to land just before the sweep. */
	private void open() {
		opened = true;
		sound(centre(), SoundEvents.ELYTRA_FLYING, 0.55f, 1.35f);
		sound(centre(), SoundEvents.BREEZE_SHOOT, 0.45f, 1.7f);
		// The thrust is timed to finish THRUST_TO_IMPACT ticks before the tick preceding the
		// sweep; e.g. sweepTick 20 gives a delay of 15. It is clamped at 0 for short effects.
		thrustSelf(Math.max(0, (sweepTick - 1) - THRUST_TO_IMPACT));
	}

	/** WIND → SPIN — the whirl builds; dust gathers around his feet. */
	private void windAct() {
		// Ramps linearly to 1 by windEnd; e.g. with windEnd 8, age 4 gives 0.5. It is held at 1
		// until spinEnd.
		float target = age <= windEnd ? age / (float) Math.max(1, windEnd) : 1f;
		// The value only rises here, so spin never drops while the whirl is building.
		spin = Math.max(spin, target);
		scour = Math.max(scour, spin * 0.9f);

		if (age % 5 == 0) {
			sound(centre(), SoundEvents.BREEZE_DEFLECT, 0.34f, 1.25f + spin * 0.55f);
		}
		// Dust swirling at his feet as the spin builds.
		for (int i = 0; i < 2; i++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, a);
			Vec3 tangent = UP.cross(out).normalize();
			Vec3 at = casterFloor.add(out.scale(wide() * (0.9 + rnd.nextDouble() * 0.6)));
			puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.08)),
					tangent.scale(0.075 * spin).add(out.scale(0.03)).add(0, 0.035, 0),
					18 + rnd.nextInt(8), 0.18f, 0.026f, DUST, 0.24f, 0.0016f, 0.94f);
		}
		// Pale motes whirling off his body as the rotation winds up.
		if (age % 2 == 0) {
			Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2);
			Vec3 tangent = UP.cross(out).normalize();
			mote(onCasterBody(), tangent.scale(0.09 * spin).add(0, 0.02, 0),
					8 + rnd.nextInt(5), 0.045f * scale, PALE, WHITE, 0.028f, 0.93f);
		}
	}

	/** SWEEP — the surge goes out, the floor breaks, a chip wave skids on. */
	private void sweepAct() {
		swept = true;
		wipe = 1f;
		scour = 1f;
		// Flattens the aim onto the ground plane. When the aim is close to vertical, the raw
		// direction is kept so normalize never divides by near-zero.
		wipeAxis = new Vec3(dir.x, 0, dir.z).lengthSqr() > 1.0e-6
				? new Vec3(dir.x, 0, dir.z).normalize() : dir;
		wipeAt = impactPoint;

		strikeTarget(1f, React.SPIN);
		traumaNear(0.34f, 26.0);
		sound(wipeAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.95f, 1.25f);
		sound(wipeAt, SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 1.2f);
		sound(casterFloor, SoundEvents.GRAVEL_BREAK, 0.65f, 1.05f);
		sound(casterFloor, SoundEvents.SAND_BREAK, 0.5f, 0.85f);
		// Grit thrown out around the aim, biased along the sweep.
		for (int i = 0; i < 24; i++) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
					.add(wipeAxis.scale(0.5)).add(jitter(0.3));
			// A near-zero sum would normalize to NaN, so the sweep axis is used instead.
			out = out.lengthSqr() < 1.0e-6 ? wipeAxis : out.normalize();
			mote(onTargetBody(), out.scale(0.16 + rnd.nextDouble() * 0.3),
					12 + rnd.nextInt(9), 0.062f * scale, rnd.nextBoolean() ? WHITE : PALE, GREY,
					SCUFF_FALL, 0.95f);
		}
		clearFloor();
	}

	/** The stone he rips up, thrown out in a ring around him. */
	private void clearFloor() {
		double r = wide() * 1.1;
		for (int i = 0; i < CHIPS; i++) {
			// The chips are spread evenly round the ring with a small random offset, so no two
			// overlap even after jitter (0.25 rad is less than the 2π/16 spacing of about 0.39).
			double a = (Math.PI * 2 / CHIPS) * i + rnd.nextDouble() * 0.25;
			Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, a);
			Vec3 at = casterFloor.add(out.scale(r * (0.7 + rnd.nextDouble() * 0.5)));
			Chip c = new Chip();
			// Chips start a tenth of the body reach above the ground sampled at their spot.
			c.at = new Vec3(at.x, groundAt(at.x, at.z).y + reach() * 0.1
					, at.z);
			c.vel = out.scale(0.26 + rnd.nextDouble() * 0.16)
					.add(0, 0.16 + rnd.nextDouble() * 0.1, 0);
			// The head and roll axes are set at launch. Roll stays fixed for the chip's life,
			// while the head tracks velocity only until the chip rests.
			c.head = c.vel.normalize();
			c.roll = UP.cross(out).normalize();
			c.len = (float) (reach() * (0.10 + rnd.nextDouble() * 0.07));
			c.wide = c.len * 0.42f;
			chips.add(c);
			puff(groundAt(at.x, at.z).add(0, FLOOR_LIFT, 0).add(jitter(0.08)),
					out.scale(0.06).add(0, 0.03, 0), 20 + rnd.nextInt(10), 0.2f, 0.03f, DUST,
					0.26f, 0.0016f, 0.94f);
		}
	}

	/** Ballistic shards — they arc, bite into the stone, then skid to a rest. */
	private void driveChips() {
		for (Chip c : chips) {
			if (c.rest) {
				// Grounded and skidding: bleed speed along the stone.
				if (c.vel.lengthSqr() > 1.0e-6) {
					c.vel = c.vel.scale(0.7);
					c.at = c.at.add(c.vel);
				}
				continue;
			}
			// Gravity is applied before drag, so the fall itself is also damped.
			c.vel = c.vel.add(0, -CHIP_FALL, 0).scale(CHIP_DRAG);
			c.at = c.at.add(c.vel);
			if (c.vel.lengthSqr() > 1.0e-6) {
				c.head = c.vel.normalize();
			}
			// Bite into the floor: snap to the stone surface, flatten, kill the rise.
			if (c.vel.y < 0) {
				// The surface under the chip is looked up once, at the first descending tick, and
				// then reused; a skidding chip keeps that height even over uneven ground.
				if (Double.isNaN(c.floor)) {
					c.floor = surfaceUnder(c.at.x, c.at.z,
							casterFloor != null ? casterFloor.y : c.at.y);
				}
				// On landing the chip is lifted to CHIP_REST above the stone, loses vertical speed
				// and keeps CHIP_SKID of its horizontal speed. Its head is flattened unless it was
				// falling straight down.
				if (c.at.y < c.floor + CHIP_REST) {
					c.at = new Vec3(c.at.x, c.floor + CHIP_REST, c.at.z);
					c.vel = new Vec3(c.vel.x * CHIP_SKID, 0, c.vel.z * CHIP_SKID);
					Vec3 flat = new Vec3(c.head.x, 0, c.head.z);
					c.head = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : c.head;
					c.rest = true;
				}
			}
		}
	}

	/** UNWIND — he's stopped; the effect settles around him. */
	private void unwindAct() {
		// The unwind sounds and the lift reset happen once. The motes after this keep spawning
		// every other tick until the effect ends.
		if (!unwound) {
			unwound = true;
			lift = 1f;
			sound(casterFloor, SoundEvents.BREEZE_LAND, 0.48f, 1.3f);
			sound(casterFloor, SoundEvents.WOOL_FALL, 0.34f, 1.5f);
		}
		// Pale motes rising off his body.
		if (age % 2 == 0) {
			mote(onCasterBody(), new Vec3(0, 0.075, 0).add(jitter(0.02)),
					14 + rnd.nextInt(7), 0.048f * scale, PALE, WHITE, -0.0022f, 0.95f);
		}
		lift *= 0.95f;
	}

	// -------------------------------------------------------------------------
	// Rendering — glow layer
	// -------------------------------------------------------------------------

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
			float t) {
		// Nothing is drawn before open() has run on the first tick.
		if (fade <= 0.03f || !opened) {
			return;
		}
		drawSpin(buffer, cam, t);
		drawScour(buffer, cam, camLeft, camUp, t);
		drawWipe(buffer, cam, camLeft, camUp);
		drawChips(buffer, cam);
		drawLift(buffer, cam, t);
	}

	/** The rotating field: hoops at body height and spiral strands climbing it. */
	private void drawSpin(VertexConsumer buffer, Vec3 cam, float t) {
		if (spin <= 0.04f) {
			return;
		}
		AABB box = drawn();
		Vec3 mid = box.getCenter();
		float w = (float) wide();
		float a = spin * fade;
		// Three wobbling hoops at body height.
		for (int i = 0; i < HOOPS; i++) {
			double y = box.minY + box.getYsize() * (0.28 + 0.24 * i);
			float r = w * (1.14f + 0.10f * (float) Math.sin(t * 0.3 + i * 1.4));
			FxGeometry.ringDir(buffer, cam, mid.x, y, mid.z, UP, r, w * 0.15f,
					PALE, 0.40f * a, HOOP_SIDES);
			FxGeometry.ringDir(buffer, cam, mid.x, y, mid.z, UP, r * 1.06f, w * 0.06f,
					WHITE, 0.26f * a, HOOP_SIDES);
		}
		// Four spiral strands climbing the field.
		for (int i = 0; i < STRANDS; i++) {
			float phase = t * 0.36f + i * (float) (Math.PI / 2);
			FxGeometry.spiralDir(buffer, cam, mid.x, box.minY + box.getYsize() * 0.18, mid.z,
					UP, w * 1.18f, (float) (box.getYsize() * 0.7), 1.1f, phase,
					w * 0.09f, PALE, 0.30f * a, STRAND_SEGMENTS, 1f);
		}
	}

	/** The scoured floor: two widening rings and a small star burst. */
	private void drawScour(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
			float t) {
		if (scour <= 0.04f || casterFloor == null) {
			return;
		}
		float w = (float) wide();
		// The ring widens as the scour fades; e.g. with scour 0.5 it sits at 1.375 times the
		// half-width.
		float r = w * (1.05f + (1f - scour) * 0.65f);
		FxGeometry.ring(buffer, cam, casterFloor.x, casterFloor.y + FLOOR_LIFT,
				casterFloor.z, r, w * 0.28f, PALE, 0.28f * scour * fade, SCOUR_SIDES);
		FxGeometry.ring(buffer, cam, casterFloor.x, casterFloor.y + FLOOR_LIFT * 0.5,
				casterFloor.z, r * 0.62f, w * 0.18f, GREY, 0.2f * scour * fade, SCOUR_SIDES);
		FxGeometry.starBurst(buffer, cam, camLeft, camUp, casterFloor.x,
				casterFloor.y + reach() * 0.05, casterFloor.z, w * 0.45f * scour, w * 0.11f,
				4, WHITE, PALE, 0.16f * scour * fade, t * 0.4f);
	}

	/** SWEEP — the broad plate rakes up the lane, capped by the cone of grit he throws. */
	private void drawWipe(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
		if (wipe <= 0.03f || wipeAt == null) {
			return;
		}
		float open = 1f - wipe;
		float a = wipe * fade;
		// The plate grows as the wipe decays, up to twice its size as wipe approaches 0.
		float r = (float) (wide() * 0.85) * (1f + open * 1.0f);
		// The plate of force.
		FxGeometry.disc(buffer, cam, wipeAt, wipeAxis, r, PLATE_SIDES, WHITE, PALE,
				0.52f * a, 0.08f * a);
		FxGeometry.ringDir(buffer, cam, wipeAt.x, wipeAt.y, wipeAt.z, wipeAxis,
				r * (1.05f + open * 1.4f), r * 0.18f, PALE, 0.48f * a, PLATE_SIDES);
		// The grit cone he's throwing forward of the plate.
		Vec3 through = wipeAt.add(wipeAxis.scale(r * PASS_REACH * (0.4f + open)));
		FxGeometry.cylinder(buffer, cam, wipeAt, through, r * 0.68f, r * 0.14f, CONE_SIDES,
				PALE, GREY, 0.30f * a, 0f);
		FxGeometry.starBurst(buffer, cam, camLeft, camUp, wipeAt.x, wipeAt.y, wipeAt.z,
				r * 0.58f, r * 0.13f, 4, WHITE, PALE, 0.34f * a, wipe * 0.6f);
	}

	/** Shards in flight, drawn darker once they rest. */
	private void drawChips(VertexConsumer buffer, Vec3 cam) {
		for (Chip c : chips) {
			// The shard runs from its position along the head for its length, so a chip's position
			// is its tail.
			Vec3 tip = c.at.add(c.head.scale(c.len));
			FxGeometry.shard(buffer, cam, c.at, tip, c.wide, c.roll,
					c.rest ? DARK_DUST : DUST, c.rest ? DUST : GREY, 0.7f * fade);
		}
	}

	/** UNWIND — slow settle rings climbing off the floor he left. */
	private void drawLift(VertexConsumer buffer, Vec3 cam, float t) {
		if (lift <= 0.05f || casterFloor == null) {
			return;
		}
		float w = (float) wide();
		// The rings climb as the lift decays, up to 0.55 of the body reach.
		double climb = reach() * 0.55 * (1f - lift);
		FxGeometry.ringDir(buffer, cam, casterFloor.x, casterFloor.y + FLOOR_LIFT + climb,
				casterFloor.z, UP, w * (1f + (1f - lift) * 0.5f), w * 0.1f, WHITE,
				0.34f * lift * fade, HOOP_SIDES);
		FxGeometry.ringDir(buffer, cam, casterFloor.x,
				casterFloor.y + FLOOR_LIFT + climb * 0.55, casterFloor.z, UP,
				w * (0.8f + (1f - lift) * 0.4f), w * 0.07f, PALE,
				0.22f * lift * fade * (0.7f + 0.3f * (float) Math.sin(t * 0.4)), HOOP_SIDES);
	}

	// -------------------------------------------------------------------------
	// Rendering — fog layer
	// -------------------------------------------------------------------------

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
			float t) {
		// The fog layer stops as soon as the effect is dying, while the glow layer keeps fading
		// out.
		if (dying || fade <= 0.03f) {
			return;
		}
		if (scour > 0.04f && casterFloor != null) {
			float w = (float) wide();
			FxGeometry.disc(fog, cam, casterFloor.add(0, 0.03, 0), UP,
					w * (0.90f + (1f - scour) * 0.5f), SCOUR_SIDES,
					DARK_DUST, DUST, 0.34f * scour * fade, 0f);
		}
		for (Chip c : chips) {
			Vec3 tip = c.at.add(c.head.scale(c.len));
			FxGeometry.shard(fog, cam, c.at, tip, c.wide * 1.1f, c.roll, DARK_DUST, DUST,
					0.6f * fade);
		}
	}
}
