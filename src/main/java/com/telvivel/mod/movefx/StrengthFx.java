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
 * The Strength-type signature. The brawler braces, heaves a rock of stone wedges up
 * out of a socket in the ground in five hitching heaves, carries it a couple of
 * weighty steps, then drives it into the impact point, where it breaks: the wedges
 * and a spray of chips scatter and settle on the ground, dust bursts out, and the
 * target takes a KNOCKDOWN hit. Afterwards dust drifts down from where the rock was
 * carried and a fading shell marks it.
 *
 * <p>The socket, brace, ghost and rock are drawn in the dark phase; the dust wash
 * of the break is drawn lit.
 */
final class StrengthFx extends AbstractMoveFx {

	// ---------- relief palette ----------
	private static final int STONE      = 0xFF6E6A61; // mid grey-warm stone
	private static final int STONE_DARK = 0xFF2E2A25; // dark stone shade
	private static final int PLATE      = 0xFF565049; // heaved-up slabs
	private static final int SOCKET     = 0xFF0C0B0A; // the hole the rock comes out of
	private static final int PRESSED    = 0xFF2A241C; // the flat of the ground
	private static final int DUST       = 0xFF6E6154; // stone dust
	private static final int DUST_PALE  = 0xFFC9B99A; // chunk-dust

	// ---------- timing (nominal ticks, scaled to the move's span) ----------
	private static final int NOMINAL = 48;
	private static final int HAUL_END = 18;   // rock fully heaved
	private static final int CARRY_END = 28;  // carry ends, the drive begins
	private static final int DRIVE_END = 38;  // after this the hands are empty
	private static final int HEAVES = 5;
	private static final float SLIP = 0.25f;     // share of a heave that slips back after it
	private static final float PULL_SHARE = 0.55f;

	// ---------- the rock ----------
	private static final float ROCK_RADIUS = 0.52f; // x the body's span
	private static final int CHUNKS = 7;        // wedges that make the silhouette
	private static final float CHUNK_SPREAD = 0.55f;
	private static final float CHUNK_SIZE = 0.46f;
	private static final float ROUGH = 0.34f;   // boulder roughness
	// ---------- the socket ----------
	private static final int SOCKET_PLATES = 12;
	private static final int SOCKET_SIDES = 16;
	private static final float PLATE_TIP = 0.45f; // of the socket's radius
	// ---------- the walk ----------
	private static final int STEPS = 2;
	private static final float LURCH = 0.12f;
	private static final float LURCH_TICKS = 3f;
	private static final float DRIVE_TICKS = 2f;
	// ---------- the drive ----------
	private static final int CHIPS = 10;
	private static final float GRAVITY = 0.055f;
	// ---------- the dish ----------
	private static final int DISH_SIDES = 14;
	private static final float DISH_REACH = 0.34f;
	// ---------- the feet ----------
	private static final int FEET_SEAMS = 4;
	private static final float SEAM_REACH = 1.25f;
	private static final float WASH_TICKS = 8f;
	private static final int WASH_SIDES = 18;
	private static final float GHOST_TICKS = 8f;
	private static final int GHOST_RINGS = 3;
	private static final int GHOST_SIDES = 12;
	private static final float POLE = 1.5708f;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	/** One part of the cluster - the rock in the scene, or a chunk after it. */
	private static final class Wedge {
		Vec3 local;   // from the rock's centre
		Vec3 pos;     // once freed
		Vec3 prev;
		Vec3 vel;
		double yaw;
		double spin;
		float hx, hy, hz; // half-extents
		long seed;
		boolean free;
		boolean rested;  // a freed wedge that has settled on the ground
	}

	private final Entity user;
	private final List<Wedge> wedges = new ArrayList<>();

	// ground height, from the target's box, and the rock's socket
	private final double fieldY;
	private final Vec3 socketAt;
	private final Vec3 braceAt; // where the brace wedges dig in, under the actor
	// timing, scaled
	private final int haulEnd;
	private final int carryEnd;
	private final int driveEnd;

	// ---------- state ----------
	private boolean digging;
	private boolean walking;
	private boolean driving;
	private boolean broken;
	private boolean emptied;
	private int heavesDone;
	private int breakTick = -1;
	private int driveTick = -1;
	private Vec3 breakAt;
	private Vec3 driveFrom; // the rock's position when the drive began

	StrengthFx(Vec3 source, Entity user, Entity target,
			   Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		// the ground the rock rises from and breaks on: the target's footing
		this.fieldY = this.targetBox.minY;

		this.haulEnd = beat(HAUL_END);
		// The carry always lasts at least four ticks past the haul, even on very short moves.
		this.carryEnd = Math.max(haulEnd + 4, beat(CARRY_END));
		// the drive ends at least four ticks before the effect does
		this.driveEnd = Math.max(carryEnd + 4, Math.min(duration - 4, beat(DRIVE_END)));

		// This uses the same fallback box as body(). It is repeated here because socketAt and
		// braceAt are final and must be fixed once.
		AABB box = user != null && !user.isRemoved()
				? drawnBox(user)
				: new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
		Vec3 c = box.getCenter();
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		Vec3 f = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
		// the socket: a stride out from the brawler, not under the feet
		this.socketAt = new Vec3(c.x, fieldY + 0.02, c.z)
				.add(f.scale(Math.max(0.9, box.getSize()) * 0.55));
		this.braceAt = new Vec3(c.x, fieldY + 0.02, c.z);

		buildRock();
	}

	/**
	 * Scales a nominal tick to this move's length, never below 1. For example, a 24-tick move
	 * gives HAUL_END 18 * 24 / 48 = 9.
	 */
	private int beat(int nominal) {
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private void buildRock() {
		float r = rockRadius();
		for (int i = 0; i < CHUNKS; i++) {
			Wedge w = new Wedge();
			if (i == 0) {
				// the core
				w.local = Vec3.ZERO;
			} else {
				// The six outer wedges sit 60 degrees apart. The lift cycles through -1, 0 and +1
				// times CHUNK_SPREAD before normalising, so the cluster has some height.
				double a = Math.PI / 3.0 * (i - 1);
				double lift = ((i % 3) - 1) * CHUNK_SPREAD;
				w.local = new Vec3(Math.cos(a), lift, Math.sin(a))
						.normalize().scale(r * CHUNK_SPREAD);
			}
			// The core wedge is 1.25 times the base size. Outer wedges are randomly 0.85 to 1.15
			// times it.
			float size = r * CHUNK_SIZE * (i == 0 ? 1.25f : 0.85f + rnd.nextFloat() * 0.3f);
			w.hx = size;
			w.hy = size * (0.75f + rnd.nextFloat() * 0.35f);
			w.hz = size * (0.8f + rnd.nextFloat() * 0.3f);
			w.seed = rnd.nextLong();
			w.yaw = rnd.nextDouble() * Math.PI * 2.0;
			w.spin = 0;
			wedges.add(w);
		}
	}

	private AABB body() {
		return user != null && !user.isRemoved()
				? drawnBox(user)
				: new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
	}

	private double span() {
		return Math.max(0.9, body().getSize());
	}

	private float rockRadius() {
		return (float) span() * ROCK_RADIUS;
	}

	private Vec3 fwd() {
		Vec3 v = new Vec3(dir.x, 0, dir.z);
		return v.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : v.normalize();
	}

	private Vec3 side() {
		Vec3 v = fwd().cross(UP);
		return v.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : v.normalize();
	}

	private Vec3 feet() {
		AABB box = body();
		Vec3 c = box.getCenter();
		// This never drops below the target's ground, so dust and steps stay on the field the rock
		// rests on.
		return new Vec3(c.x, Math.max(fieldY, box.minY) + 0.03, c.z);
	}

	/** The rock rests half-buried at the socket. */
	private Vec3 restPose() {
		// Three quarters of the rock's radius sits below the socket's surface.
		return socketAt.subtract(0, rockRadius() * 0.75, 0);
	}

	/** And rides aloft, cradled over the actor, a little forward. */
	private Vec3 carryPose() {
		AABB box = body();
		return box.getCenter().add(0, box.getYsize() * 0.62 + rockRadius() * 0.55, 0)
				.add(fwd().scale(span() * 0.18));
	}

	/** The hoist: 0 at the socket, 1 cradled aloft, reached in heaves over the haul. */
	private float hoistAt(float t) {
		if (t >= haulEnd) {
			return 1;
		}
		if (t <= 0) {
			return 0;
		}
		// This is progress through the haul, in 0..1.
		float k = t / haulEnd;
		// each heave lifts it a step, then it slips back a little before the next
		float f = k * HEAVES;
		int i = (int) f;
		float p = f - i, step = 1f / HEAVES;
		// In the first 0.55 of each heave the rock rises a full step. In the rest it slips back by
		// SLIP of a step.
		float within = p < PULL_SHARE ? p / PULL_SHARE : 1f - SLIP * ((p - PULL_SHARE) / 0.45f);
		// Dividing by (1 - step * SLIP) makes the end of the last heave land exactly on 1. That
		// point is 4 * 0.2 + 0.2 * 0.75 = 0.95, and 0.95 / 0.95 = 1. Peaks inside a heave can
		// overshoot, so min clamps them.
		return Math.min(1f, (i * step + step * within) / (1f - step * SLIP));
	}

	/** The carry's weight: a brief dip at each step. */
	private double lurchAt(float t) {
		if (t <= haulEnd || t > carryEnd) {
			return 0;
		}
		double worst = 0;
		// This must match the stride in carryAct, or the dips and the step sounds fall on
		// different ticks. For example, a carry of 10 ticks gives a stride of 3, with steps at
		// haulEnd + 3 and haulEnd + 6.
		int stride = Math.max(2, (carryEnd - haulEnd) / (STEPS + 1));
		for (int s = 1; s <= STEPS; s++) {
			float at = haulEnd + stride * s;
			float k = (t - at) / LURCH_TICKS;
			if (k < 0 || k >= 1) {
				continue;
			}
			// A half-sine dip over LURCH_TICKS. Min keeps the deepest dip when windows overlap;
			// the value is always 0 or below.
			worst = Math.min(worst, -Math.sin(k * Math.PI) * span() * LURCH);
		}
		return worst;
	}

	private float driveAt(float t) {
		// Before the drive starts, and on its own start tick, this returns 0. That keeps rockAt
		// from jumping before driveFrom is captured.
		if (!driving || driveTick < 0 || t <= driveTick) {
			return 0;
		}
		return Math.min(1f, (t - driveTick) / DRIVE_TICKS);
	}

	/** Where the rock is at tick {@code t}. */
	private Vec3 rockAt(float t) {
		float hoist = hoistAt(t);
		Vec3 rest = restPose(), carry = carryPose();
		Vec3 at = new Vec3(rest.x + (carry.x - rest.x) * hoist,
				rest.y + (carry.y - rest.y) * hoist + lurchAt(t),
				rest.z + (carry.z - rest.z) * hoist);
		// A small wobble, only while the rock is in motion between the socket and the carry pose.
		if (hoist > 0.05f && hoist < 1f) {
			at = at.add(Math.sin(t * 2.7) * span() * 0.012, 0,
					Math.cos(t * 3.1) * span() * 0.012);
		}
		// the drive flies it from where it was to the break point
		float drive = driveAt(t);
		// Once the drive is under way it replaces the hoist and lurch position entirely with a
		// straight line to breakAt.
		if (drive > 0 && driveFrom != null && breakAt != null) {
			at = new Vec3(driveFrom.x + (breakAt.x - driveFrom.x) * drive,
					driveFrom.y + (breakAt.y - driveFrom.y) * drive,
					driveFrom.z + (breakAt.z - driveFrom.z) * drive);
		}
		return at;
	}

	@Override
	protected void onTick() {
		AABB box = body();
		Vec3 centre = box.getCenter();
		// The haul and carry acts are exclusive by age. The drive check below is not, so on the
		// carryEnd tick both carryAct and the drive start run.
		if (age <= haulEnd) {
			haulAct(centre);
		} else if (age <= carryEnd) {
			carryAct(centre);
		}
		// once the carry is over the drive starts, fired by our own timing
		if (age >= carryEnd && !driving) {
			driving = true;
			driveTick = age;
			driveFrom = rockAt(age);
			breakAt = impactPoint;
			crushSelf();
			sound(centre, SoundEvents.PLAYER_ATTACK_STRONG, 0.85f, 0.5f);
		}
		// With DRIVE_TICKS = 2, the break happens two ticks after the drive starts.
		if (driving && !broken && driveAt(age) >= 1f) {
			breakRock();
		}
		if (age > driveEnd) {
			emptyAct(centre);
		}
		advanceWedges();
	}

	@Override
	protected void onMissed() {
		// the rock still flies and breaks, at the current impact point
		if (!broken) {
			breakAt = impactPoint;
		}
	}

	/** The haul: the hole opens and the rock comes out, pried up heave by heave. */
	private void haulAct(Vec3 centre) {
		if (!digging) {
			digging = true;
			sound(socketAt, SoundEvents.ROOTED_DIRT_BREAK, 0.85f, 0.5f);
			sound(socketAt, SoundEvents.STONE_BREAK, 0.9f, 0.62f);
		}
		cupSelf(1.0f);

		// The heave number runs from 1 to HEAVES. The +1 makes the first heave's effects fire on
		// the first haul tick. For example, with haulEnd 18, ages 0 to 3 are heave 1.
		int heave = Math.min(HEAVES, (int) ((float) age / haulEnd * HEAVES) + 1);
		// heavesDone only grows, so each heave's sounds and dust play once. It also drives the
		// brace size in drawBrace.
		if (heave > heavesDone) {
			heavesDone = heave;
			// the prying, once per heave: the body strains with it
			Vec3 at = rockAt(age);
			sound(at, SoundEvents.GRAVEL_BREAK, 0.85f, 0.52f + heave * 0.06f);
			sound(at, SoundEvents.STONE_HIT, 0.65f, 0.5f + heave * 0.09f);
			traumaNear(0.07f, 20);
			for (int i = 0; i < 8; i++) {
				Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5);
				out = out.lengthSqr() < 1.0e-6 ? fwd() : out.normalize();
				puff(at.subtract(0, rockRadius() * 0.7, 0).add(out.scale(rockRadius() * 0.6)),
						out.scale(0.03).subtract(0, 0.02, 0), 26 + rnd.nextInt(12),
						0.30f, 0.042f, DUST, 0.32f);
			}
		}
		if (age % 3 == 0) {
			// the feet find their footing as it lifts
			sound(feet(), SoundEvents.SAND_STEP, 0.35f, 0.5f);
			puff(braceAt.add(jitter(0.3)), new Vec3(0, 0.022, 0), 22 + rnd.nextInt(8),
					0.24f, 0.032f, DUST, 0.22f);
		}
	}

	/** The walk: the body strains less now, leans forward, and takes its steps
	 *  under the weight. */
	private void carryAct(Vec3 centre) {
		cupSelf(0.85f);

		if (!walking) {
			walking = true;
			sound(centre, SoundEvents.RAVAGER_STEP, 0.8f, 0.55f);
			thrustSelf(0);
		}
		int stride = Math.max(2, (carryEnd - haulEnd) / (STEPS + 1));
		for (int s = 1; s <= STEPS; s++) {
			// This must use the same stride as lurchAt so the sound lands on the start of each
			// dip.
			if (age == haulEnd + stride * s) {
				sound(feet(), SoundEvents.STONE_FALL, 0.8f, 0.52f);
				sound(feet(), SoundEvents.SAND_STEP, 0.55f, 0.5f);
				traumaNear(0.08f, 20);
				for (int i = 0; i < 5; i++) {
					puff(feet().add(jitter(0.3)), new Vec3(0, 0.03, 0).add(jitter(0.02)),
							24 + rnd.nextInt(10), 0.26f, 0.04f, DUST,
							0.26f);
				}
			}
		}
		// the rock complains at its weight, now and then
		if (age % 4 == 0) {
			Vec3 at = rockAt(age);
			sound(at, SoundEvents.STONE_HIT, 0.3f, 0.55f);
			puff(at.subtract(0, rockRadius() * 0.8, 0).add(jitter(0.25)),
					new Vec3(0, -0.035, 0), 24 + rnd.nextInt(10),
					0.2f, 0.028f, DUST, 0.22f);
		}
	}

	/** The break: the target is struck, the rock bursts into its wedges and a
	 *  spray of chips, and dust blows out around the break point. */
	private void breakRock() {
		broken = true;
		breakTick = age;
		strikeTarget(1.5f, React.KNOCKDOWN);

		traumaNear(0.8f, 38);
		sound(breakAt, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.0f, 0.7f);
		sound(breakAt, SoundEvents.STONE_BREAK, 1.0f, 0.5f);
		sound(breakAt, SoundEvents.DEEPSLATE_BREAK, 0.95f, 0.55f);
		sound(breakAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.85f, 0.5f);

		// the wedges are freed where they were and fly outward and down
		Vec3 centre = rockAt(age);
		for (Wedge w : wedges) {
			w.free = true;
			w.pos = centre.add(w.local);
			w.prev = w.pos;
			// The core sits at zero offset and has no outward direction, so it gets a random
			// horizontal one.
			Vec3 out = w.local.lengthSqr() < 1.0e-6
					? new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5).normalize()
					: w.local.normalize();
			// The horizontal speed is 0.06 to 0.13, and the wedges are always thrown downward at
			// first.
			w.vel = new Vec3(out.x, 0, out.z).scale(0.06 + rnd.nextDouble() * 0.07)
					.add(0, -0.04 - rnd.nextDouble() * 0.05, 0);
			w.spin = (rnd.nextDouble() - 0.5) * 0.22;
		}
		// small chips thrown out faster and slightly upward
		for (int i = 0; i < CHIPS; i++) {
			Wedge c = new Wedge();
			c.local = Vec3.ZERO;
			c.pos = centre.add(jitter(rockRadius() * 0.8));
			c.prev = c.pos;
			Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5);
			out = out.lengthSqr() < 1.0e-6 ? fwd() : out.normalize();
			// Chips start faster, 0.10 to 0.20, with a small upward kick, unlike the wedges.
			c.vel = out.scale(0.10 + rnd.nextDouble() * 0.10).add(0, 0.02, 0);
			float size = rockRadius() * (0.10f + rnd.nextFloat() * 0.10f);
			c.hx = size;
			c.hy = size * 0.8f;
			c.hz = size * 0.9f;
			c.seed = rnd.nextLong();
			c.yaw = rnd.nextDouble() * Math.PI * 2.0;
			c.spin = (rnd.nextDouble() - 0.5) * 0.4;
			c.free = true;
			wedges.add(c);
		}
		// the dust bursts out around the break
		for (int i = 0; i < 20; i++) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4));
			out = out.lengthSqr() < 1.0e-6 ? UP : out.normalize();
			puff(breakAt.add(out.scale(rockRadius() * 0.9)),
					out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.02, 0),
					30 + rnd.nextInt(16), 0.46f, 0.065f, DUST, 0.42f);
		}
	}

	/** The hands empty: dust drifts down from where the rock was carried. */
	private void emptyAct(Vec3 centre) {
		if (!emptied) {
			emptied = true;
			sound(centre, SoundEvents.PLAYER_BREATH, 0.55f, 0.7f);
		}
		cupSelf(0.3f);

		if (age % 3 == 0) {
			puff(carryPose().add(jitter(0.18)), new Vec3(0, -0.045, 0).add(jitter(0.008)),
					26 + rnd.nextInt(10), 0.16f, 0.024f, DUST,
					0.22f);
		}
		if (age % 5 == 0) {
			sound(feet(), SoundEvents.GRAVEL_HIT, 0.28f, 0.52f + rnd.nextFloat() * 0.2f);
		}
	}

	/** Freed wedges fall under gravity and drag, land on the ground, lose most of
	 *  their slide on each touch, and come to rest once they barely move. */
	private void advanceWedges() {
		for (Wedge w : wedges) {
			if (w.rested) w.prev = w.pos;
			if (!w.free || w.rested) {
				continue;
			}
			w.prev = w.pos;
			// Gravity is applied first, then 3% drag on every axis each tick.
			w.vel = w.vel.add(0, -GRAVITY, 0).scale(0.97);
			w.pos = w.pos.add(w.vel);
			w.yaw += w.spin;
			// The floor is raised by the half-height so the box rests on the ground rather than
			// sinking halfway.
			double floor = fieldY + w.hy;
			if (w.pos.y <= floor) {
				w.pos = new Vec3(w.pos.x, floor, w.pos.z);
				// Each touch keeps a quarter of the slide and spin and kills vertical speed, so
				// there is no bounce.
				w.vel = new Vec3(w.vel.x * 0.25, 0, w.vel.z * 0.25);
				w.spin *= 0.25;
				// A horizontal speed under 0.01 per tick counts as settled. Rested wedges are
				// skipped and stay drawn where they stopped.
				if (w.vel.horizontalDistanceSqr() < 1.0e-4) {
					w.rested = true;
				}
			}
		}
	}

	// ---------- lit relief ----------

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (broken && breakAt != null) {
			// a spreading dust disc and ring where the rock broke
			float k = (t - breakTick) / WASH_TICKS;
			if (k < 0 || k >= 1) {
				return;
			}
			float a = (1f - k) * (1f - k) * fade;
			float r = rockRadius() * (1f + 2.1f * k);
			FxGeometry.disc(buffer, cam, breakAt, UP, r, WASH_SIDES, DUST_PALE, DUST, a * 0.26f, 0);
			FxGeometry.ring(buffer, cam, breakAt.x, fieldY + 0.04, breakAt.z, r * 1.15f,
					rockRadius() * 0.5f, DUST_PALE, a * 0.22f, 22);
		}
	}

	// ---------- dark relief ----------

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Below this fade nothing dark is drawn at all.
		if (fade <= 0.03f) {
			return;
		}
		float hoist = hoistAt(t);
		drawSocket(fog, cam, hoist);
		drawBrace(fog, cam);
		drawGhost(fog, cam, t);
		drawRock(fog, cam, t, hoist);
	}

	/** The hole in the ground the rock comes up out of. */
	private void drawSocket(VertexConsumer fog, Vec3 cam, float hoist) {
		if (hoist <= 0.01f) {
			return;
		}
		float r = rockRadius() * (0.35f + 0.7f * hoist);
		float a = 0.9f * fade;
		FxGeometry.disc(fog, cam, socketAt, UP, r, SOCKET_SIDES, SOCKET, PRESSED, a, a);
		// the plates heave up with it
		float tipOut = r * PLATE_TIP * hoist;
		if (tipOut < 0.001f) {
			return;
		}
		for (int i = 0; i < SOCKET_PLATES; i++) {
			double ang = Math.PI * 2.0 / SOCKET_PLATES * i;
			Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
			Vec3 base = socketAt.add(out.scale(r * 0.95));
			Vec3 tip = base.add(out.scale(tipOut)).add(0, tipOut, 0);
			FxGeometry.shard(fog, cam, base, tip, r * 0.22f, PLATE, STONE_DARK, a);
		}
	}

	/** A fading, shrinking shell where the rock was carried. */
	private void drawGhost(VertexConsumer fog, Vec3 cam, float t) {
		float k = (t - driveEnd) / GHOST_TICKS;
		if (k < 0 || k >= 1) {
			return;
		}
		float a = 0.35f * (1f - k) * fade;
		FxGeometry.sphereBand(fog, cam, carryPose(), UP, rockRadius() * (1f - k),
				-POLE, POLE, GHOST_RINGS, GHOST_SIDES, DUST, STONE_DARK, a, a);
	}

	/** The brace under the brawler, growing with each heave. */
	private void drawBrace(VertexConsumer fog, Vec3 cam) {
		// The brace grows in fifths, one per heave, rather than smoothly with the hoist.
		float load = Math.min(1f, heavesDone / (float) HEAVES);
		if (load <= 0.02f) {
			return;
		}
		float a = 0.7f * fade;
		float r = (float) span() * DISH_REACH * load;
		// two pressed dishes, out to either side of the stance
		Vec3 s = side().scale(span() * 0.22);
		for (int flank = -1; flank <= 1; flank += 2) {
			Vec3 at = braceAt.add(s.scale(flank));
			FxGeometry.disc(fog, cam, at, UP, r, DISH_SIDES, PRESSED, DUST, a, a * 0.25f);
		}
		// four wedge feet fanned out from under it
		float reach = (float) span() * SEAM_REACH * load;
		for (int i = 0; i < FEET_SEAMS; i++) {
			double ang = Math.PI / 2.0 * i + 0.4;
			Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
			Vec3 across = new Vec3(-out.z, 0, out.x).scale(span() * 0.05);
			Vec3 b0 = braceAt.subtract(across);
			Vec3 b1 = braceAt.add(across);
			Vec3 e1 = braceAt.add(out.scale(reach)).add(across.scale(0.25));
			Vec3 e0 = braceAt.add(out.scale(reach)).subtract(across.scale(0.25));
			FxGeometry.quadFace(fog, cam, b0.x, b0.y, b0.z, b1.x, b1.y, b1.z,
					e1.x, e1.y, e1.z, e0.x, e0.y, e0.z, SOCKET, 0.55f * fade);
		}
	}

	/** The mass itself: in the brawler's hands, freed, and after. */
	private void drawRock(VertexConsumer fog, Vec3 cam, float t, float hoist) {
		// This is the partial-tick fraction, clamped to 0..1, used to interpolate freed pieces
		// between their last two positions.
		double pt = Math.max(0, Math.min(1, t - age));
		Vec3 centre = rockAt(t);
		float alpha = 0.95f * fade;
		for (Wedge w : wedges) {
			Vec3 at;
			double yaw;
			if (w.free) {
				// Guards against a piece marked free before its position is set.
				if (w.pos == null) {
					continue;
				}
				at = w.prev.lerp(w.pos, pt);
				yaw = w.yaw + w.spin * pt;
			} else {
				at = centre.add(w.local);
				yaw = w.yaw;
				// While the rock is low, the wedges are held so they sink at most one half-height
				// below the ground.
				if (hoist < 0.2f) {
					// still low in the socket: keep the wedges from sinking too deep
					at = new Vec3(at.x, Math.max(at.y, fieldY - w.hy), at.z);
				}
			}
			FxGeometry.boulder(fog, cam, at, w.hx, w.hy, w.hz, ROUGH, w.seed, yaw,
					STONE, STONE_DARK, alpha);
		}
	}
}
