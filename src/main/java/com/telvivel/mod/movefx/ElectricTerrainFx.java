package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Electric Terrain — a charged field spread over the ground around the user.
 *
 * <ol>
 *   <li><b>Contact</b> (1..CONTACT_END_N) — a current runs from the user down
 *       to the ground mark, charging a node there.</li>
 *   <li><b>Fork</b> (..FORK_END_N) — a dendrite mat walks outward from the
 *       mark over the field, hot at its front.</li>
 *   <li><b>Settle</b> (..MOVE_END_N) — the mat fades out while a lattice of
 *       strokes and glyphs fades in across the field.</li>
 * </ol>
 */
final class ElectricTerrainFx extends AbstractSelfFx {
	private final int contactEnd, forkEnd, moveEnd;

	// Per-part hues: WHITE_HOT hot core → VOLT mid-current → VIOLET_FRINGE fringe.
	private static final int WHITE_HOT = 0xFFFFF7C8;
	private static final int VOLT = 0xFFFFE04A;
	private static final int VIOLET_FRINGE = 0xFF9A5CFF;
	private static final int NODE = 0xFFFFFDE8;
	private static final int DARK_FLOOR = 0xFF0E0B14;

	private static final int NOMINAL_TICKS = 44;
	private static final int CONTACT_END_N = 14;
	private static final int FORK_END_N = 30;
	private static final int MOVE_END_N = 44;

	// Field radius bounds, mark lift off the ground and easing toward the real field.
	private static final double FIELD_MIN_RADIUS = 7.0;
	private static final double FIELD_MAX_RADIUS = 18.0;
	private static final double LIFT = 0.04;
	private static final double FIELD_EASE = 0.18;

	// Dendrite mat: 7 trunks, at most a 2-generation fork tail.
	private static final int TRUNKS = 7;
	// Segment budget for the whole mat.
	private static final int SEGMENTS = 112;
	private static final int MAX_HEADS = 26;
	private static final int MAX_FORK_GEN = 2;
	private static final double STEP = 0.105;
	private static final double WANDER = 0.62;
	private static final double FORK_ANGLE = 0.85;
	private static final double FORK_CHANCE = 0.17;
	/** Span of tree units behind the front over which a segment cools from white. */
	private static final float HEAT_SPAN = 0.16f;

	// Lattice grid size; odd rows are offset by half a cell.
	private static final int LATTICE_GRID = 9;
	private static final float HANDOFF_ALPHA = 0.30f;

	// Segment endpoints in unit-field space, reveal position and fork generation.
	private final double[] ax = new double[SEGMENTS], az = new double[SEGMENTS];
	private final double[] bx = new double[SEGMENTS], bz = new double[SEGMENTS];
	private final float[] born = new float[SEGMENTS];
	private final int[] forkGen = new int[SEGMENTS];
	private int segments;

	/** Field centre on the ground, eased toward the standing terrain field. */
	private Vec3 mark;
	/** Eased field radius, riding with the mark's ride. */
	private double fieldRadius;
	/** Crown impulse: pinned 1.0f by a contact spark, decays per tick. */
	private float strike;

	ElectricTerrainFx(Entity user, Vec3 feet, float size, int duration) {
		super(user, feet, size, duration);
		this.contactEnd = beat(CONTACT_END_N);
		// The six-tick floors keep each act at least six ticks long, so the fork and settle ramps
		// never divide by zero even on very short durations.
		this.forkEnd = Math.max(contactEnd + 6, beat(FORK_END_N));
		this.moveEnd = Math.max(forkEnd + 6, beat(MOVE_END_N));
		growTree();
	}

	/** Scales a nominal tick to this instance's duration. */
	private int beat(int nominal) {
		// Integer math before the float divide keeps the product exact; the floor of 2 keeps every
		// beat off tick 0 and 1. Example: duration 22 gives beat(14) = 7, beat(30) = 15, beat(44)
		// = 22.
		return Math.max(2, Math.round(nominal * duration / (float) NOMINAL_TICKS));
	}

	/** Grows the whole mat in one pass from the run rng; the front only decides
	 *  when each segment is shown. */
	private void growTree() {
		double[] hx = new double[MAX_HEADS], hz = new double[MAX_HEADS];
		double[] ha = new double[MAX_HEADS];
		int[] hg = new int[MAX_HEADS];
		int heads = TRUNKS;
		// Trunks are evenly spaced around the circle with up to about ±0.275 rad of random offset,
		// so the mat never bunches all its trunks to one side.
		for (int i = 0; i < TRUNKS; i++) ha[i] = i * (Math.PI * 2.0 / TRUNKS) + (rnd.nextDouble() - 0.5) * 0.55;
		int n = 0;
		while (n < SEGMENTS) {
			boolean moved = false;
			// Heads forked during this pass are left for the next pass, so a new branch never
			// steps twice in the pass that spawned it.
			int active = heads;
			for (int i = 0; i < active && n < SEGMENTS; i++) {
				double r0 = Math.sqrt(hx[i] * hx[i] + hz[i] * hz[i]);
				// A head at or past the unit rim stops growing; once every head has stopped, the
				// moved check ends the loop below with fewer than SEGMENTS segments.
				if (r0 >= 1.0) continue;
				moved = true;
				ha[i] += (rnd.nextDouble() - 0.5) * WANDER;
				double step = STEP * (0.7 + rnd.nextDouble() * 0.7);
				double x1 = hx[i] + Math.cos(ha[i]) * step, z1 = hz[i] + Math.sin(ha[i]) * step;
				ax[n] = hx[i]; az[n] = hz[i]; bx[n] = x1; bz[n] = z1;
				// The reveal position is the head's start radius, clamped to 1, so a segment shows
				// once the front reaches where it starts.
				born[n] = (float) Math.min(1.0, r0);
				forkGen[n] = hg[i];
				n++;
				hx[i] = x1; hz[i] = z1;
				// Forking is capped three ways: the head table size, the generation limit and a
				// per-step chance. A fork starts at the new tip and turns by plus or minus
				// FORK_ANGLE.
				if (heads < MAX_HEADS && hg[i] < MAX_FORK_GEN && rnd.nextDouble() < FORK_CHANCE) {
					hx[heads] = x1; hz[heads] = z1;
					ha[heads] = ha[i] + (rnd.nextBoolean() ? FORK_ANGLE : -FORK_ANGLE);
					hg[heads] = hg[i] + 1;
					heads++;
				}
			}
			if (!moved) break;
		}
		segments = n;
	}

	private Vec3 mark() {
		// Before the first tick sets the mark, this falls back to a point just above the feet, so
		// the field follows code never sees a null mark.
		return mark == null ? feet().add(0.0, LIFT, 0.0) : mark;
	}

	/** Eases the mark and radius toward the standing terrain field, if any. */
	private void followField() {
		// The buffer holds x, y, z of the standing field and then its radius; on no field, mark
		// and radius keep their own values.
		double[] real = new double[4];
		if (!TerrainFieldFx.standingField(mark(), real)) return;
		Vec3 want = new Vec3(real[0], real[1] + LIFT, real[2]);
		// Each tick closes 18% of the gap. Example: a 10-block offset shrinks to 8.2 after one
		// tick.
		mark = mark().add(want.subtract(mark()).scale(FIELD_EASE));
		fieldRadius += (real[3] - fieldRadius) * FIELD_EASE;
	}

	/** Front position in tree units: sub-linear expansion from contact end to
	 *  fork end. */
	private float front(float t) {
		if (t <= contactEnd) return 0f;
		float k = (t - contactEnd) / (float) (forkEnd - contactEnd);
		// The square root front moves fast at first and slows later. Example: a quarter of the way
		// through the fork act, the front is already at 0.5.
		return Math.min(1f, (float) Math.sqrt(Math.max(0f, k)));
	}

	/** Settle progress: 0 through the fork act, then a linear ramp to 1 by
	 *  moveEnd. */
	private float settle(float t) {
		if (t <= forkEnd) return 0f;
		return Math.min(1f, (t - forkEnd) / (float) (moveEnd - forkEnd));
	}

	@Override
	protected void onTick() {
		if (age == 1) {
			mark = feet().add(0.0, LIFT, 0.0);
			// The radius is size × 3.6, clamped to 7..18. Example: size 3 gives 10.8, and size 1
			// is raised to 7.
			fieldRadius = Math.max(FIELD_MIN_RADIUS, Math.min(FIELD_MAX_RADIUS, size() * 3.6));
			channelSelf(contactEnd);
			stompSelf(0f);
			sound(mark(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f, 0.6f);
			sound(center(), SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 0.85f);
			sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.4f, 1.35f);
		}
		followField();

		if (age <= contactEnd) contactAct();
		else if (age <= forkEnd) forkAct();
		else settleAct();

		// The decay runs after the acts, so a spark set this tick starts drawing at 0.82 next
		// frame and is near zero after about a dozen ticks.
		strike *= 0.82f;
	}

	private void contactAct() {
		// The gather grows linearly from 0.35 to 0.9 by the end of the contact act.
		gatherSelf(0.35f + 0.55f * (age / (float) contactEnd));
		if (age % 3 == 0) {
			strike = 1f;
			// The pitch rises 0.05 per tick, so later sparks sound higher.
			sound(mark(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 0.8f + age * 0.05f);
		}
		if (age % 2 == 0) {
			// Motes spray outward and up from the contact point.
			Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0.0, rnd.nextDouble() - 0.5).normalize();
			mote(mark().add(out.scale(0.25 + rnd.nextDouble() * 0.45)),
					out.scale(0.03).add(0.0, 0.07 + rnd.nextDouble() * 0.05, 0.0),
					9 + rnd.nextInt(5), 0.05f, VOLT, WHITE_HOT, -0.004f, 0.94f);
		}
		if (age == contactEnd - 2) sound(mark(), SoundEvents.COPPER_HIT, 0.45f, 0.7f);
	}

	private void forkAct() {
		if (age == contactEnd + 1) {
			thrustSelf(0f);
			sound(mark(), SoundEvents.COPPER_BULB_TURN_ON, 0.55f, 0.7f);
			sound(mark(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.95f);
			sound(mark(), SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.35f, 1.0f);
			traumaNear(0.12f, 22.0);
		}
		if (age % 2 == 0) sound(mark(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.55f + rnd.nextFloat() * 0.45f);
		if (age % 4 == 0) sound(mark(), SoundEvents.COPPER_HIT, 0.24f, 1.4f + rnd.nextFloat() * 0.35f);
		// Outgoing shimmer riding the front.
		float f = front(age);
		for (int i = 0; i < 2; i++) {
			// Motes land in the outer quarter of the revealed disc, from 0.75 to 1 times the front
			// radius.
			double a = rnd.nextDouble() * Math.PI * 2.0, r = fieldRadius * f * (0.75 + rnd.nextDouble() * 0.25);
			mote(mark().add(Math.cos(a) * r, 0.02, Math.sin(a) * r),
					new Vec3(0.0, 0.08 + rnd.nextDouble() * 0.05, 0.0).add(jitter(0.03)),
					8 + rnd.nextInt(5), 0.045f, WHITE_HOT, VIOLET_FRINGE, -0.004f, 0.94f);
		}
	}

	private void settleAct() {
		if (age == forkEnd + 1) {
			swaySelf(2, 16f);
			sound(mark(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 0.75f);
			sound(mark(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.55f);
		}
		// A slow chorus of small crackles.
		if (age % 5 == 0 && age < moveEnd - 2) {
			sound(mark(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.6f + rnd.nextFloat() * 0.3f);
		}
		if (age % 3 == 0) {
			// The square root of a uniform radius spreads motes evenly over the disc's area
			// instead of crowding them at the centre.
			double a = rnd.nextDouble() * Math.PI * 2.0, r = fieldRadius * Math.sqrt(rnd.nextDouble());
			mote(mark().add(Math.cos(a) * r, 0.05, Math.sin(a) * r),
					new Vec3(0.0, 0.05, 0.0), 12, 0.04f, VOLT, VIOLET_FRINGE, -0.003f, 0.96f);
		}
	}

	@Override
	protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
		if (mark == null) return;
		drawContact(c, cam, left, up, t);
		drawTree(c, cam, left, up, t);
		drawLattice(c, cam, left, up, t);
	}

	// ── Contact: a current from the user down to the mark (violet tube + hot
	// core + white bolts) feeding a growing node with a collar on the ground.

	private void drawContact(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
		// The contact keeps full strength through its act, then fades over five ticks into the
		// fork.
		float out = t <= contactEnd ? 1f : Math.max(0f, 1f - ((t - contactEnd) / 5f));
		if (out <= 0.02f) return;
		float a = out * fade;
		float charge = Math.min(1f, t / (float) contactEnd);
		Vec3 from = orbAnchor(center()), at = mark();

		float wide = (float) (size() * 0.18 * (0.5 + 0.5 * charge));
		FxGeometry.cylinder(c, cam, from, at, wide, 0.05f, 7, VIOLET_FRINGE, WHITE_HOT, 0.30f * a, 0.85f * a);
		FxGeometry.cylinder(c, cam, from, at, wide * 0.35f, 0.02f, 6, VOLT, WHITE_HOT, 0.65f * a, 0.95f * a);

		// White bolts along the current.
		for (int i = 0; i < 2; i++) {
			// The seed changes every two ticks, so the bolt shape holds for two frames before it
			// reflickers.
			FxGeometry.bolt(c, cam, left, up, from, at, (long) (t / 2f) * 71 + i * 13, 0.045f,
					WHITE_HOT, 0.55f * a * charge, 5);
		}

		// The crown: a growing node over the mark, brighter with each spark.
		float hit = strike * out;
		float bead = 0.10f + 0.10f * charge + 0.10f * hit;
		// Lifting the sphere by its own radius sits its bottom on the mark as it grows.
		FxGeometry.sphereBand(c, cam, at.add(0.0, bead, 0.0), new Vec3(0, 1, 0), bead,
				-1.57f, 1.57f, 2, 9, WHITE_HOT, VOLT, 0.95f * a, 0.55f * a);
		float collar = (float) (size() * (0.45 + 0.35 * charge));
		FxGeometry.disc(c, cam, at, new Vec3(0, 1, 0), collar, 22,
				VOLT, VIOLET_FRINGE, (0.24f + 0.2f * hit) * a, 0f);
		FxGeometry.ring(c, cam, at.x, at.y + 0.01, at.z, collar * 0.8f, 0.10f,
				WHITE_HOT, (0.40f + 0.30f * hit) * a, 26);
	}

	// ── The mat: dendrite segments laid flat over the field, revealed by the
	// front and outlined in violet.

	private void drawTree(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
		float f = front(t);
		if (f <= 0f) return;
		float give = 1f - settle(t); // the whole mat withers as the settle ramps
		if (give <= 0.02f) return;
		float a = give * fade;
		Vec3 at = mark();
		double r = fieldRadius;
		for (int i = 0; i < segments; i++) {
			// A segment is drawn only once the front passes its reveal radius, so the tree's shape
			// never changes during reveal, only how much of it shows.
			if (born[i] > f) continue;
			// Heat fades over HEAT_SPAN behind the front.
			float heat = Math.max(0f, 1f - (f - born[i]) / HEAT_SPAN);
			Vec3 p0 = new Vec3(at.x + ax[i] * r, at.y, at.z + az[i] * r);
			Vec3 p1 = new Vec3(at.x + bx[i] * r, at.y, at.z + bz[i] * r);
			// Branches ride visibly thinner than the trunk bundles they spring from.
			float thin = forkGen[i] == 0 ? 1f : forkGen[i] == 1 ? 0.68f : 0.45f;
			// A violet/volt mid hue blended to white by the front's heat.
			int cool = FxGeometry.lerpColor(VIOLET_FRINGE, VOLT, 0.35f);
			int color = FxGeometry.lerpColor(cool, WHITE_HOT, heat);
			// Two layers: a wide violet outline and a core tinted by heat.
			FxGeometry.segment(c, cam, left, up, p0, p1, 0.22f * thin * (1f + heat), VIOLET_FRINGE, 0.22f * a * thin);
			FxGeometry.segment(c, cam, left, up, p0, p1, (0.055f + 0.09f * heat) * thin, color, (0.45f + 0.5f * heat) * a);
			// Hot tips near the front flash.
			if (heat > 0.75f) {
				FxGeometry.sphereBand(c, cam, p1.add(0, 0.05, 0), new Vec3(0, 1, 0),
						0.07f * thin * (1f + heat), -1.57f, 1.57f, 1, 6, WHITE_HOT, VOLT, 0.75f * a * heat, 0.35f * a * heat);
			}
		}
	}

	// ── The lattice: offset stroke rows with alternating diagonals, glyphs on
	// the intersections and a rim ring, fading in as the field settles.

	private void drawLattice(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
		// Fades in quadratically with the settle progress.
		float k = settle(t);
		if (k <= 0.01f) return;
		// The square keeps the lattice faint early. Example: halfway through the settle, the
		// lattice is at 25% of its full alpha.
		float inFx = k * k;
		float a = inFx * HANDOFF_ALPHA * fade;
		Vec3 at = mark();
		double r = fieldRadius;
		double step = r * 2.0 / LATTICE_GRID;
		final double LY = 0.005; // a whisper off the ground

		// Horizontal rows, odd rows offset by half a cell, plus diagonals on
		// alternating cells.
		for (int row = -LATTICE_GRID; row <= LATTICE_GRID; row++) {
			// Rows are half a cell apart in z, so 2·9+1 rows span plus or minus r/2 × ... equal to
			// plus or minus half the grid width.
			double z = row * step * 0.5;
			boolean odd = (row & 1) != 0;
			double rowOffset = odd ? step * 0.5 : 0.0;
			for (int col = -LATTICE_GRID; col <= LATTICE_GRID; col++) {
				double x0 = col * step + rowOffset, x1 = x0 + step;
				double d0 = Math.sqrt(x0 * x0 + z * z), d1 = Math.sqrt(x1 * x1 + z * z);
				// A stroke is skipped only when both ends are outside; one that crosses the edge
				// is kept and dimmed by edge().
				if (d0 > r && d1 > r) continue;
				float rim = edge((d0 + d1) * 0.5, r);
				if (rim <= 0.02f) continue;
				Vec3 p0 = new Vec3(at.x + x0, at.y + LY, at.z + z);
				Vec3 p1 = new Vec3(at.x + x1, at.y + LY, at.z + z);
				FxGeometry.segment(c, cam, left, up, p0, p1, 0.05f, VOLT, a * rim);
				// Diagonal edge on alternating cells (row + col parity).
				if (((row + col) & 1) == 0 && row < LATTICE_GRID) {
					Vec3 p1d = new Vec3(at.x + x0 + step * 0.5, at.y + LY, at.z + z + step * 0.5);
					if (p1d.subtract(at).horizontalDistance() <= r) {
						FxGeometry.segment(c, cam, left, up, p0, p1d, 0.04f, VIOLET_FRINGE, a * rim * 0.7f);
					}
				}
			}
		}

		// Glyphs on every other intersection, fading toward the rim.
		for (int row = -LATTICE_GRID; row <= LATTICE_GRID; row += 2) {
			double z = row * step * 0.5;
			for (int col = -LATTICE_GRID; col <= LATTICE_GRID; col += 2) {
				double x = col * step;
				double d = Math.sqrt(x * x + z * z);
				if (d > r) continue;
				FxGeometry.glyph(c, cam, at.x + x, at.y + 0.015, at.z + z, 0.14f, 4,
						0.035f, t * 0.9 + d, NODE, 1.8f * a * edge(d, r), false);
			}
		}

		// The wire boundary: a violet rim hugging the field edge.
		FxGeometry.ring(c, cam, at.x, at.y + 0.008, at.z, (float) r, 0.12f, VIOLET_FRINGE, 0.75f * a, 56);
	}

	/** 1 inside 80% of the radius, tapering linearly to 0 at the field edge. */
	private static float edge(double distance, double radius) {
		if (distance >= radius) return 0f;
		double inner = radius * 0.80;
		if (distance <= inner) return 1f;
		// Example: radius 10, distance 9 gives 0.5.
		return (float) (1.0 - (distance - inner) / (radius - inner));
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
		if (mark == null) return;
		float f = front(t);
		// The dark floor grows with the front's radius and is drawn only once the front has
		// visibly started.
		if (f <= 0.02f) return;
		// Dark floor under the front, thinning as the field settles.
		float awake = 1f - settle(t);
		float a = awake * fade * 0.20f;
		if (a <= 0.01f) return;
		Vec3 at = mark();
		FxGeometry.disc(fog, cam, at.subtract(0.0, 0.005, 0.0), new Vec3(0, 1, 0),
				(float) (fieldRadius * f), 40, DARK_FLOOR, DARK_FLOOR, a, 0f);
	}
}
