package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Feather Dance: a cloud of feathers puffs out above the target and drifts down.
 * Some feathers come to rest on him and grow small down tufts there; the rest
 * tumble down to the ground and rest where they lie.
 *
 * Phases: lift (the cloud gathers), fall (feathers drift down), settle (once
 * enough have landed the target is struck woozy).
 */
final class FeatherDanceFx extends AbstractMoveFx {
	private static final int DOWN_WHITE = -1;
	private static final int QUILL_CREAM = -3102;
	private static final int EDGE_PINK = -18738;
	private static final int SHADOW = -11121582;

	private static final int NOMINAL_TICKS = 50;

	/** Where each phase ends on the NOMINAL clock. The beats are scaled onto the
	 *  real duration and kept in order with a minimum gap between them. */
	private static final int LIFT_END_N = 16;
	private static final int FALL_END_N = 36;
	private static final int SETTLE_END_N = 44;

	private static final int FEATHERS = 30;
	/** Roughly six in ten land on him. */
	private static final int ON_BODY = 18;

	private static final int QUILL_SEGS = 2;
	private static final int QUILL_SIDES = 3;
	private static final int VANE_STRIPS = 4;
	/** Base feather length before per-feather and body scaling. */
	private static final double FEATHER_LEN = 0.46;
	/** Barb width on the wide side of the quill and on the narrow side. */
	private static final double VANE_WIDE = 0.30;
	private static final double VANE_NARROW = 0.20;
	/** Fraction of the barb width where the pink edge begins. */
	private static final double VANE_PINK_FROM = 0.67;
	private static final float QUILL_TUBE = 0.014f;

	/** How high above him and how wide the cloud puffs out. */
	private static final double CLOUD_LIFT = 2.1;
	private static final double CLOUD_SPREAD = 1.5;
	/** Roll and sway while drifting, kept small on purpose. That is what reads as a
	 *  dance instead of a tumble. */
	private static final double SWAY = 0.34;
	private static final double SWAY_RATE = 0.2;
	private static final double ROLL_RATE = 0.16;
	/** How far each feather tips up and down in flight. */
	private static final double TILT = 0.4;

	/** The air sheet pushed out at the beat. */
	private static final int SHEET_RIBBONS = 3;
	private static final int SHEET_POINTS = 7;
	private static final float SHEET_LIFE = 9f;

	private static final int FUZZ_BARBS = 5;
	private static final int FUZZ_SIDES = 3;
	/** Cap on how many down tufts render. */
	private static final int FUZZ_MAX = 14;

	private static final int SHADOW_SIDES = 8;

	/** How far above the floor a feather comes to rest. */
	private static final double GROUND_CLEAR = 0.04;

	private static final class Feather {
		Vec3 from, to;               // seeded drop point / ground rest point
		Vec3 normalAtRest;           // out of the surface it can settle on
		boolean onBody;
		float born;
		float landsAt;
		double roll, phase;          // spin seed, swing phase
		double swayAmp;              // per-feather scale on the sway
		double swayAxis;             // heading the sway runs along
		double length;               // size scale
		double notchWide, notchNarrow; // this feather's own barb silhouette
		boolean settled;
		long seed;
	}

	private final List<Feather> feathers = new ArrayList<>();
	private final int liftEnd, fallEnd, settleEnd;

	private double bodySpan = 1;
	private double floorY;
	private int settledCount;
	private boolean beaten, softened;
	private float beatAt = -1;

	FeatherDanceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		liftEnd = beat(LIFT_END_N);
		// The later beats are pushed to at least 10 and 5 ticks past the one before, so on a short
		// duration settleEnd can run past duration and the settle phase may be cut short or never
		// reached. Example: duration 20 gives liftEnd 6, fallEnd 16, settleEnd 21.
		fallEnd = Math.max(liftEnd + 10, beat(FALL_END_N));
		settleEnd = Math.max(fallEnd + 5, beat(SETTLE_END_N));
		floorY = targetFallback.y;
		buildDrift();
	}

	private int beat(int nominal) {
		// Scales a nominal tick onto the real duration, rounded and never below 1. Example:
		// nominal 16 over a duration of 100 gives 32.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
	}

	private void buildDrift() {
		// A fixed seed gives every run the same per-feather roll, sway, size, birth and landing
		// times; only place() adds variation, and that too comes from each feather's own seed.
		Random seedRnd = new Random(16689125L);
		for (int i = 0; i < FEATHERS; i++) {
			Feather f = new Feather();
			// The first ON_BODY feathers in the list are the ones that land on him, so list order
			// decides which feathers become down tufts.
			f.onBody = i < ON_BODY;
			f.roll = seedRnd.nextDouble() * Math.PI * 2;
			f.phase = seedRnd.nextDouble() * Math.PI * 2;
			f.swayAmp = 0.55 + seedRnd.nextDouble() * 0.8;
			f.swayAxis = seedRnd.nextDouble() * Math.PI;
			f.length = 0.75 + seedRnd.nextDouble() * 0.5;
			f.notchWide = 0.78 + seedRnd.nextDouble() * 0.3;
			f.notchNarrow = 0.78 + seedRnd.nextDouble() * 0.3;
			f.seed = seedRnd.nextLong();
			// Births staggered across the lift so they don't all appear at once.
			f.born = 1 + seedRnd.nextFloat() * Math.max(1f, (float) (liftEnd - 2));
			// Landing falls between fallEnd - 4 and settleEnd, so some feathers can land a few
			// ticks before the fall phase ends and are counted then.
			f.landsAt = (float) (fallEnd - 4) + seedRnd.nextFloat() * (settleEnd - fallEnd + 4);
			feathers.add(f);
		}
	}

	private void measure() {
		// A floor of 0.8 keeps the cloud, sway and feathers a usable size around a very small
		// target.
		bodySpan = Math.max(0.8, targetBox.getSize());
		// floorY only ever moves down, so the rest height never rises back up if the target is
		// lifted.
		floorY = Math.min(floorY, targetBox.minY);
	}

	/** Where the cloud puffs out: above him. Every feather is seeded from here,
	 *  so they read as coming from one cloud and not from noise. */
	private Vec3 cloudCentre() {
		return new Vec3(targetCenter.x,
			targetBox.maxY + targetBox.getYsize() * CLOUD_LIFT * 0.5 + 1.4,
			targetCenter.z);
	}

	/** Seed one feather's drop point and landing spot, deterministically. */
	private void place(Feather f) {
		// Each feather draws from its own seed, so placing it later or in a different order still
		// gives the same drop point and rest spot.
		Random placeRnd = new Random(f.seed);
		// Drop point: a loose puff around the cloud centre.
		double a = placeRnd.nextDouble() * Math.PI * 2;
		// Taking the square root of the random draw spreads points evenly over the disc instead of
		// bunching them at the centre.
		double r = CLOUD_SPREAD * bodySpan * Math.sqrt(placeRnd.nextDouble());
		f.from = cloudCentre().add(Math.cos(a) * r,
			(placeRnd.nextDouble() - 0.5) * bodySpan * 0.7,
			Math.sin(a) * r);
		if (f.onBody) {
			// Rest on him against a random face, so no two cling to the same side.
			double lat = 0.15 + placeRnd.nextDouble() * 1.2;
			double lon = placeRnd.nextDouble() * Math.PI * 2;
			f.normalAtRest = new Vec3(Math.cos(lat) * Math.cos(lon),
				Math.sin(lat), Math.cos(lat) * Math.sin(lon)).normalize();
		} else {
			double fa = placeRnd.nextDouble() * Math.PI * 2;
			double fr = bodySpan * (0.7 + placeRnd.nextDouble() * 1.1);
			// Ground feathers rest in a ring 0.7 to 1.8 body spans from his centre; the spot is
			// fixed when the feather is placed and does not follow the target afterwards.
			f.to = new Vec3(targetCenter.x + Math.cos(fa) * fr, floorY + GROUND_CLEAR, targetCenter.z + Math.sin(fa) * fr);
			f.normalAtRest = new Vec3(0, 1, 0);
		}
	}

	/** Resolve where a feather settles, recomputed fresh: a resting point on
	 *  a moving target is only ever correct now. */
	private Vec3 landing(Feather f) {
		double rest = floorY + GROUND_CLEAR;
		if (!f.onBody) return f.to;
		Vec3 n = f.normalAtRest;
		// The half extents are pushed out 6% past the box so a resting feather sits just outside
		// his surface, with a minimum size for thin boxes.
		double hx = Math.max(0.22, targetBox.getXsize() * 0.5) * 1.06;
		double hy = Math.max(0.28, targetBox.getYsize() * 0.5) * 1.06;
		double hz = Math.max(0.22, targetBox.getZsize() * 0.5) * 1.06;
		Vec3 at = targetCenter.add(n.x * hx, n.y * hy, n.z * hz);
		// Never rest below the floor.
		return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
	}

	/** 0 in the cloud, 1 resting. Eased, so they quicken as they go and slow
	 *  again before they land. */
	private float fallOf(Feather f, float t) {
		float start = Math.max(f.born, liftEnd);
		// start is never before liftEnd, so no feather begins to fall while the cloud is still
		// gathering.
		if (t <= start) return 0;
		if (t >= f.landsAt) return 1;
		float k = (t - start) / (f.landsAt - start);
		// Smoothstep ease 3k² - 2k³. Example: k = 0.5 gives 0.5 and k = 0.25 gives about 0.16.
		return k * k * (3 - 2 * k);
	}

	/** Where a feather sits at this time: drifting from the cloud onto its place,
	 *  then resting there. */
	private Vec3 featherAt(Feather f, float t) {
		// A feather can be asked for before lift has placed it, from fall, countSettled or
		// rendering, so placing it on demand keeps from non-null.
		if (f.from == null) place(f);
		float k = fallOf(f, t);
		if (k <= 0) {
			// Still in the cloud: rises into its drop point after birth, circling gently.
			float in = Math.min(1, Math.max(0, t - f.born) / 5f);
			double ease = in * in * (3 - 2 * in);
			return f.from.subtract(0, (1 - ease) * bodySpan * 1.2, 0)
				.add(Math.sin(f.phase + t * SWAY_RATE) * bodySpan * 0.12, 0,
					Math.cos(f.phase + t * SWAY_RATE) * bodySpan * 0.12);
		}
		// landing() is read again on every call, so an on-body feather follows the target while it
		// falls and once it rests.
		Vec3 line = f.from.lerp(landing(f), k);
		if (k >= 1) return line;
		// A rest point can move under a running feather, so re-aim the run on it:
		// a drifting feather meets its surface instead of diving through it.
		// Sway fades as it nears the end so it lands square, not still tumbling.
		double swing = Math.sin(f.phase + t * SWAY_RATE) * SWAY * f.swayAmp * bodySpan * (1 - k * k);
		Vec3 across = new Vec3(Math.cos(f.swayAxis), 0, Math.sin(f.swayAxis));
		Vec3 at = line.add(across.scale(swing));
		double rest = floorY + GROUND_CLEAR;
		return at.y < rest ? new Vec3(at.x, rest, at.z) : at;
	}

	@Override
	protected void onTick() {
		// Size and floor are measured again every tick, before any phase logic, since the target
		// box can change.
		measure();
		// Phases are picked only by age; the beat and the strike run once because of their flags,
		// not because of the order of ticks.
		if (age <= liftEnd) { lift(); return; }
		if (age <= fallEnd) { fall(); return; }
		settle();
	}

	private void lift() {
		// The beat: one wing flap from the user on the first tick.
		if (!beaten) {
			beaten = true; beatAt = age;
			thrustSelf(0f);
			swaySelf(1, 10f);
			// Cloth over a hard hit: the break is felt as weight, not heard as a pop.
			sound(source, SoundEvents.PHANTOM_FLAP, 0.55f, 1.05f);
			sound(source, SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 1.4f);
			sound(source, SoundEvents.WOOL_PLACE, 0.30f, 0.85f);
		}

		for (Feather f : feathers) {
			// Feathers are placed once they are born, so their drop point uses the body span
			// measured at that time.
			if (f.from == null && age >= f.born) place(f);
		}

		// Soft high flute notes while the cloud gathers.
		if (age % 4 == 0) {
			sound(cloudCentre(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.14f,
				1.55f + rnd.nextFloat() * 0.35f);
		}
		// Down drifting out of the cloud.
		if (age % 2 == 0) {
			mote(cloudCentre().add(jitter(bodySpan * 1.5)),
				new Vec3(0, -0.012, 0).add(jitter(0.006)),
				26 + rnd.nextInt(12), 0.035f, DOWN_WHITE, EDGE_PINK, 0.0004f, 0.98f);
		}
	}

	private void fall() {
		if (age % 5 == 0) {
			sound(cloudCentre().add(jitter(1.2)), SoundEvents.WOOL_FALL, 0.13f,
				1.25f + rnd.nextFloat() * 0.4f);
		}
		if (age % 7 == 0) {
			sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.12f, 0.9f + rnd.nextFloat() * 0.3f);
		}
		// Place any feathers not yet born, then count the ones that have landed.
		for (Feather f : feathers) if (f.from == null) place(f);
		countSettled();
	}

	private void settle() {
		countSettled();

		// The strike comes only once enough feathers have actually landed, not
		// from the window running out.
		if (!softened && settledCount >= 9) {
			softened = true;
			strikeTarget(0.40f, React.WOOZY);
			// A low, soft wool thump with the flute still playing under it.
			sound(targetCenter, SoundEvents.WOOL_HIT, 0.34f, 0.72f);
			sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.26f, 0.62f);
			sound(targetCenter, SoundEvents.WOOL_PLACE, 0.28f, 0.58f);
			// A small camera jolt for nearby players.
			traumaNear(0.04f, 12.0);
		}

		if (age % 4 == 0) {
			sound(ground().add(jitter(bodySpan)), SoundEvents.WOOL_PLACE, 0.10f, 1.2f + rnd.nextFloat() * 0.5f);
		}
	}

	private void countSettled() {
		for (Feather f : feathers) {
			// Each feather is counted once; the settled flag keeps the count from growing on later
			// ticks.
			if (f.settled || age < f.landsAt) continue;
			f.settled = true;
			settledCount++;
			// A feather landing on him lands with a soft hit, not a placement click.
			if (settledCount % 3 == 0) {
				sound(featherAt(f, age), f.onBody ? SoundEvents.WOOL_HIT : SoundEvents.WOOL_PLACE,
					0.12f, 1.3f + rnd.nextFloat() * 0.5f);
			}
		}
	}

	// ---------------------------------------------------------------- rendering

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// beatAt stays -1 until the beat has fired, so the air sheet cannot draw before it.
		if (beatAt >= 0 && t - beatAt < SHEET_LIFE) airSheet(buffer, cam, camLeft, camUp, t);
		for (Feather f : feathers) {
			if (t < f.born) continue;
			drawFeather(buffer, cam, f, t);
		}
		fuzz(buffer, cam, t);
	}

	/** The gust of the wing beat: a few low bands of white fading to cream,
	 *  pushed out from the source along the shot direction and sinking towards
	 *  the ground as they fade. */
	private void airSheet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float k = (t - beatAt) / SHEET_LIFE;
		// Fades in over the first quarter of the sheet's life and out linearly after that, peaking
		// at 0.55 times fade.
		float a = (1 - k) * Math.min(1, k * 4) * 0.55f * fade;
		if (a <= 0.02f) return;

		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		// A shot straight up or down has no horizontal part, so a fixed axis is used in its place.
		flat = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : flat.normalize();
		Vec3 side = new Vec3(-flat.z, 0, flat.x);

		// It blows out over the ground rather than up into the sky.
		double span = Math.max(0.9, Math.min(3.0, bodySpan)) * 1.1;
		double rest = floorY + GROUND_CLEAR + span * 0.05;

		Vec3[] pts = new Vec3[SHEET_POINTS];
		for (int r = 0; r < SHEET_RIBBONS; r++) {
			// Spreads the ribbons evenly across -1 to 1. Example: 3 ribbons sit at -2/3, 0 and
			// 2/3.
			double u = -1 + 2 * (r + 0.5) / SHEET_RIBBONS;
			for (int i = 0; i < SHEET_POINTS; i++) {
				double j = i / (double) (SHEET_POINTS - 1);
				Vec3 p = source.add(side.scale(u * span * (0.6 + j * 1.6)))
					.add(flat.scale(span * (0.3 + j * 2.6 * (0.4 + k))));
				double y = source.y - span * (0.1 + j * j * 0.8 + k * 0.5);
				// Points are held at or above the rest height, so the sheet sinks toward the
				// ground but never goes through it.
				pts[i] = new Vec3(p.x, Math.max(rest, y), p.z);
			}
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
				(float) (span * 0.34), (float) (span * 0.05),
				DOWN_WHITE, QUILL_CREAM, a, 0f);
		}
	}

	/** One feather: quill up the middle, barbs out either side, pink at the edges,
	 *  rolling as it drifts and lying along its rest surface once it is down. A
	 *  resting feather droops more over time: it does not lie flat. */
	private void drawFeather(VertexConsumer buffer, Vec3 cam, Feather f, float t) {
		Vec3 at = featherAt(f, t);
		float k = fallOf(f, t);

		// Fade IN as well as out. Without it a feather pops to full bright the
		// instant it is born.
		float a = Math.min(1, (t - f.born) / 3f) * fade;
		if (a <= 0.02f) return;

		// Orientation: frame the live spin while drifting, frame the rest normal
		// once down.
		Vec3 along, normal;
		float droop; // how far the barbs curl down off the feather's plane
		Vec3 up = new Vec3(0, 1, 0);
		// Checking settled as well as k >= 1 keeps the rest pose once counted, even if fallOf
		// would say otherwise for that time.
		if (f.settled || k >= 1) {
			Vec3 n = f.normalAtRest == null ? up : f.normalAtRest;
			Vec3 lie = n.cross(up);
			// A rest normal that points straight up makes the cross product zero, so the feather's
			// roll chooses the direction it lies in.
			lie = lie.lengthSqr() < 1e-6 ? new Vec3(Math.cos(f.roll), 0, Math.sin(f.roll)) : lie.normalize();
			// Spin round its own normal so two settled feathers never show the
			// same face.
			along = lie.scale(Math.cos(f.roll)).add(n.cross(lie).scale(Math.sin(f.roll))).normalize();
			normal = n;
			// Flat they read as patches. Let them droop more the longer they rest:
			// that is what their weight does on his back or on the grass.
			droop = Math.min(1.4f, 0.4f + (t - f.landsAt) * 0.08f);
		} else {
			// A falling feather rounds off as it goes: a slow roll around the fall
			// axis and a tilt under it. This is most of making thirty of them read
			// as weightless rather than as thirty cards sliding down.
			double roll = f.roll + t * ROLL_RATE;
			double tip = Math.sin(f.phase + t * SWAY_RATE) * TILT;
			along = new Vec3(Math.cos(roll), tip, Math.sin(roll)).normalize();
			Vec3 edge = along.cross(up);
			edge = edge.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : edge.normalize();
			double flip = Math.sin(f.phase * 1.7 + t * SWAY_RATE * 1.3) * 1.15;
			normal = edge.cross(along).normalize().scale(Math.cos(flip))
				.add(edge.scale(Math.sin(flip))).normalize();
			droop = 0.35f;
		}

		// Length scales with the body, but clamped between 0.8 and 1.8 times, so feathers stay
		// readable on tiny or huge targets.
		float len = (float) (FEATHER_LEN * f.length * Math.max(0.8, Math.min(1.8, bodySpan)));
		quillAndVanes(buffer, cam, at, along, normal, len, droop, a, f.notchWide, f.notchNarrow);
	}

	/** The shared feather silhouette: a tapering quill and two barb bands, both
	 *  white inside, pink at the rim. Droop curls the barbs down off the plane. */
	private void quillAndVanes(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 along, Vec3 normal,
								float len, float droop, float a, double notchWide, double notchNarrow) {
		Vec3 base = at.subtract(along.scale(len * 0.5));

		// Quill: the spine, running up the middle and tapering towards the tip.
		float tube = QUILL_TUBE * len / 0.46f;
		for (int i = 0; i < QUILL_SEGS; i++) {
			Vec3 p0 = base.add(along.scale(len * i / (double) QUILL_SEGS));
			Vec3 p1 = base.add(along.scale(len * (i + 1) / (double) QUILL_SEGS));
			float r0 = tube * (1 - (i / (float) QUILL_SEGS) * 0.55f);
			float r1 = tube * (1 - ((i + 1) / (float) QUILL_SEGS) * 0.85f);
			FxGeometry.cylinder(buffer, cam, p0, p1, r0, r1, QUILL_SIDES, QUILL_CREAM, DOWN_WHITE, a, a * 0.8f);
		}

		Vec3 edge = normal.cross(along);
		edge = edge.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : edge.normalize();

		// s = -1 draws the wide vane and s = 1 the narrow one, which gives the feather its uneven
		// outline.
		for (int s = -1; s <= 1; s += 2) {
			double wide = (s < 0 ? VANE_WIDE : VANE_NARROW) * len;
			double notch = s < 0 ? notchWide : notchNarrow;
			for (int i = 0; i < VANE_STRIPS; i++) {
				double k0 = i / (double) VANE_STRIPS, k1 = (i + 1) / (double) VANE_STRIPS;
				Vec3 q0 = base.add(along.scale(len * k0));
				Vec3 q1 = base.add(along.scale(len * k1));
				double w0 = vaneWidth(k0, notch) * wide;
				double w1 = vaneWidth(k1, notch) * wide;

				// The vane belongs to the spine but curls over on its own.
				// That over-curl is what makes it read as down instead of card stock.
				Vec3 m0 = q0.add(edge.scale(s * w0 * VANE_PINK_FROM)).subtract(normal.scale(droop * w0 * 0.5));
				Vec3 m1 = q1.add(edge.scale(s * w1 * VANE_PINK_FROM)).subtract(normal.scale(droop * w1 * 0.5));
				Vec3 e0 = q0.add(edge.scale(s * w0)).subtract(normal.scale(droop * w0 * 0.75));
				Vec3 e1 = q1.add(edge.scale(s * w1)).subtract(normal.scale(droop * w1 * 0.75));

				// White inner strip, then a slightly fainter pink outer edge.
				FxGeometry.quadShaded(buffer, cam,
					q0.x, q0.y, q0.z, DOWN_WHITE, a, m0.x, m0.y, m0.z, DOWN_WHITE, a * 0.92f,
					m1.x, m1.y, m1.z, DOWN_WHITE, a * 0.92f, q1.x, q1.y, q1.z, DOWN_WHITE, a);
				FxGeometry.quadShaded(buffer, cam,
					m0.x, m0.y, m0.z, DOWN_WHITE, a * 0.92f, e0.x, e0.y, e0.z, EDGE_PINK, a * 0.8f,
					e1.x, e1.y, e1.z, EDGE_PINK, a * 0.8f, m1.x, m1.y, m1.z, DOWN_WHITE, a * 0.92f);
			}
		}
	}

	/** Barb width along the vane: a rounded swell from base to tip, with notches
	 *  cut into it whose depth depends on the feather's notch value. */
	private double vaneWidth(double k, double notch) {
		// Clamping k keeps the swell from turning negative, which would make the pow call return
		// NaN.
		double body = Math.sin(Math.max(0, Math.min(1, k)) * Math.PI);
		// Three notch cycles along the vane. A notch value of 1 leaves no cut; 0.78 takes off up
		// to 22%.
		double cut = 1 - (1 - notch) * Math.abs(Math.sin(k * Math.PI * 3));
		return Math.pow(body, 0.6) * cut;
	}

	/** Down tufts growing on him, one per feather that has landed on him, up to
	 *  a fixed cap. */
	private void fuzz(VertexConsumer buffer, Vec3 cam, float t) {
		// missed is checked so that no tufts grow when there is no hit.
		if (t < fallEnd - 4 || missed) return;
		int drawn = 0;
		for (Feather f : feathers) {
			if (!f.settled || !f.onBody || f.normalAtRest == null) continue;
			// The cap counts tufts that have been drawn, so later feathers in the list are the
			// ones left out.
			if (drawn >= FUZZ_MAX) return;
			float since = t - f.landsAt;
			if (since <= 0) continue;
			drawn++;
			// The tuft grows in after the feather lands.
			float grow = Math.min(1, since / 6f);
			float a = 0.6f * grow * fade;
			if (a <= 0.02f) continue;
			Vec3 seat = featherAt(f, t);
			Vec3 n = f.normalAtRest;
			Vec3 side = n.cross(new Vec3(0, 1, 0));
			side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
			Vec3 other = n.cross(side).normalize();
			double reach = bodySpan * 0.10 * grow;
			float tube = (float) (0.012 * bodySpan);
			for (int i = 0; i < FUZZ_BARBS; i++) {
				double ang = Math.PI * 2 / FUZZ_BARBS * i + f.roll;
				// Mostly outward off the surface so they read as fibres standing up,
				// not a flat rug.
				Vec3 lean = side.scale(Math.cos(ang)).add(other.scale(Math.sin(ang)));
				Vec3 tip = seat.add(n.scale(reach * 1.2)).add(lean.scale(reach * 0.9));
				// Down-white base, dropping to pink at the tips.
				FxGeometry.cylinder(buffer, cam, seat, tip, tube, 0f, FUZZ_SIDES, DOWN_WHITE, EDGE_PINK, a, 0f);
			}
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// A small shadow under each feather as it drifts, fading out the higher
		// the feather is.
		for (Feather f : feathers) {
			// Settled feathers leave no shadow; this also skips feathers that have not been placed
			// yet.
			if (t < f.born || f.settled || f.from == null) continue;
			float k = fallOf(f, t);
			if (k <= 0.02f) continue;
			Vec3 at = featherAt(f, t);
			double height = Math.max(0.05, at.y - (floorY + GROUND_CLEAR));
			float r = (float) (FEATHER_LEN * f.length * (0.45 + height * 0.16));
			// The shadow fades to nothing once the feather is 5 body spans above the floor.
			float a = 0.30f * (float) Math.max(0, 1 - height / (bodySpan * 5)) * fade;
			if (a <= 0.02f) continue;
			FxGeometry.disc(fog, cam, new Vec3(at.x, floorY + GROUND_CLEAR, at.z), new Vec3(0, 1, 0),
				r, SHADOW_SIDES, SHADOW, SHADOW, a, 0f);
		}
	}
}
