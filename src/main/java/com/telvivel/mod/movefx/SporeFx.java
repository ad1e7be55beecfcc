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
 * Spore effect: clusters of two-lobed spore cells bloom around the user, bud toward the
 * target, take root once they reach its box, and spread branching threads over its surface.
 */
final class SporeFx extends AbstractMoveFx {
	private static final int SPORE_WHITE = 0xFFF6FBF0;
	private static final int SPORE_SHADE = 0xFFB9C6AE;
	private static final int THREAD = 0xFFB7CBAC;
	private static final int DAMP = 0xFFDCF2E6;
	private static final int ROT = 0xFF5C6B54;

	// Phase ends in nominal ticks out of NOMINAL, rescaled to the actual duration by beat().
	private static final int NOMINAL = 50;
	private static final int BLOOM_END = 16; // clusters seed around the user
	private static final int ADVANCE_END = 32; // clusters bud toward the target
	private static final int ROOT_END = 42; // clusters root and threads start
	private static final int MOVE_END = 50; // threads creep over the body

	// Cluster budget and budding cadence.
	private static final int CLUSTERS = 40;
	private static final int SEED_CLUSTERS = 9;
	private static final int BUD_PERIOD = 2;
	private static final int BUDS_PER_STEP = 3;
	private static final float DIVIDE_TICKS = 5.0F;

	// Lobe mesh density.
	private static final int LOBE_SIDES = 6;
	private static final int LOBE_RINGS = 3;
	private static final int PINCH_SIDES = 6;

	// Lobe split and bud spread.
	private static final double SPLIT_APART = 0.85;
	private static final double BUD_SPREAD = 0.55;
	private static final float POLE = (float) (Math.PI / 2.0);

	// Root threads.
	private static final int ROOTS = 18;
	private static final int ROOT_SEGS = 4;
	private static final int ROOT_BRANCH_SEGS = 2;
	private static final int ROOT_SIDES = 4;
	private static final float ROOT_WIDTH = 0.038F;
	private static final double ROOT_REACH = 1.25;
	private static final double ROOT_FORK_A = 0.35;
	private static final double ROOT_FORK_B = 0.70;
	private static final float ROOT_SINK_TICKS = 4.0F;

	private static final class Cluster {
		Vec3 anchor; // where it starts growing from
		Vec3 grow; // unit growth axis
		Vec3 split; // unit axis perpendicular to grow, along the lobe pair
		double reach; // how far it travels along grow
		float r; // base lobe radius
		double phase; // breathing offset
		int born; // age it was spawned
		boolean rooted;
		int rootedAt;
	}

	// A root thread on the target, kept as a direction from the target's centre so it
	// follows the target's box as it moves.
	private static final class Thread {
		Vec3 n; // unit direction from the target's centre
		Vec3 root; // where the main strand starts
		double a, b; // bends along the two tangents
		double branchA, branchB; // bends of the first / second fork
		int born;
	}

	private final List<Cluster> clusters = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();

	private final int bloomEnd, advanceEnd, rootEnd, moveEnd;
	private boolean took;

	SporeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		// Each phase end is forced past the previous one by a minimum gap, so short durations
		// still give every act at least a few ticks. For a 20-tick duration beat gives 6, 13, 17,
		// 20, but the floors push these to 7, 15, 20, 25.
		bloomEnd = Math.max(7, beat(BLOOM_END));
		advanceEnd = Math.max(bloomEnd + 8, beat(ADVANCE_END));
		rootEnd = Math.max(advanceEnd + 5, beat(ROOT_END));
		// Only this end is capped by duration, and the floor rootEnd + 5 overrides that cap, so
		// moveEnd can exceed duration on short effects.
		moveEnd = Math.max(rootEnd + 5, Math.min(duration, beat(MOVE_END)));
	}

	private int beat(int nominal) {
		// Scales a phase end from the 50-tick nominal timeline to the real duration, never below
		// 1: with a 100-tick duration, ROOT_END 42 becomes 84; with 10 ticks, BLOOM_END 16 becomes
		// 3.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float clamp01(float f) {
		return f < 0 ? 0 : f > 1 ? 1 : f;
	}

	private static double clampUnit(double d) {
		return d < -1 ? -1 : d > 1 ? 1 : d;
	}

	// ------------------------------------------------------------------ geometry

	private double floorY() {
		double below = targetBox.minY;
		// The floor is the target's bottom or the user's height, whichever is lower, but never
		// deeper than max(1, 1.6 × box size) below the user.
		return Math.max(source.y - Math.max(1.0, targetBox.getSize() * 1.6), Math.min(below, source.y));
	}

	private double userSpan() {
		return Math.max(0.9, (source.y - floorY()) * 1.1);
	}

	private double bodySpan() {
		return Math.max(0.8, targetBox.getSize());
	}

	/** A point on the target's surface for a (roughly) surface-normal direction. */
	private Vec3 onSurface(Vec3 n) {
		Vec3 c = targetBox.getCenter();
		return c.add(n.x * targetBox.getXsize() * 0.5, n.y * targetBox.getYsize() * 0.5, n.z * targetBox.getZsize() * 0.5);
	}

	/** Scale a direction so its largest component is 1, putting it on the unit box. */
	private static Vec3 onBox(Vec3 d) {
		double peak = Math.max(Math.abs(d.x), Math.max(Math.abs(d.y), Math.abs(d.z)));
		// Directions with a largest component under 0.001 fall back to straight up rather than
		// being scaled up enormously.
		return peak < 1.0E-3 ? new Vec3(0, 1, 0) : d.scale(1.0 / peak);
	}

	/** Two tangents perpendicular to n. */
	private static Vec3[] tangents(Vec3 n) {
		// Uses the x axis as the reference when n is near vertical, because the cross product with
		// an almost-parallel up vector would be close to zero.
		Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		Vec3 u = n.cross(ref);
		u = u.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : u.normalize();
		return new Vec3[]{u, n.cross(u).normalize()};
	}

	// ---------------------------------------------------------------- inflation

	/** 0..1: how far a cluster has grown and divided since it was spawned. */
	private float divide(Cluster c, float t) {
		return clamp01((t - c.born) / DIVIDE_TICKS);
	}

	private Vec3 clusterAt(Cluster c, float t) {
		float k = divide(c, t);
		float e = k * k * (3 - 2 * k); // smoothstep: eases in and out
		Vec3 at = c.anchor.add(c.grow.scale(c.reach * e));
		// Keeps the cluster centre at least 0.25 above the floor line so lobes do not sink into
		// the ground.
		return new Vec3(at.x, Math.max(floorY() + 0.25, at.y), at.z);
	}

	/**
	 * The two lobe centres of a cluster. They start together and slide apart along the
	 * split axis as the cell divides, with a slow per-cell breathing drift.
	 */
	private Vec3 lobeAt(Cluster c, float t, int side) {
		float k = divide(c, t);
		double apart = c.r * SPLIT_APART * k;
		// The breathing drift is ±10 percent of the lobe spacing, and phase offsets each cell.
		double drift = 1.0 + 0.1 * Math.sin(t * 0.25 + c.phase);
		return clusterAt(c, t).add(c.split.scale(side * apart * drift));
	}

	private float lobeRadius(Cluster c, float t) {
		float k = divide(c, t);
		float grown = 0.45f + 0.55f * k;
		// Once rooted, the radius shrinks linearly to zero over ROOT_SINK_TICKS. renderDark then
		// skips the cluster once the radius is at most 0.02.
		float sink = c.rooted ? Math.max(0f, 1 - (t - c.rootedAt) / ROOT_SINK_TICKS) : 1f;
		return c.r * grown * sink;
	}

	/** The unrooted cluster, at least BUD_PERIOD ticks old, closest to the impact point. */
	private Cluster lead() {
		Cluster best = null;
		double bestD = Double.MAX_VALUE;
		for (Cluster c : clusters) {
			// A cluster younger than BUD_PERIOD ticks is skipped, so a bud does not bud from its
			// own offspring on the next step and the chain keeps moving forward.
			if (c.rooted || age - c.born < BUD_PERIOD) continue;
			double d = clusterAt(c, age).distanceToSqr(impactPoint);
			if (d < bestD) {
				bestD = d;
				best = c;
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- the acts

	@Override
	protected void onTick() {
		if (age <= bloomEnd) bloomAct();
		else if (age <= advanceEnd) advanceAct();
		else if (age <= rootEnd) rootAct();
		else creepAct();

		takeRoots();

		// The hit lands once, as soon as a thread exists after the advance, or shortly
		// before rootEnd regardless, forcing a thread if none took.
		if (!took && age > advanceEnd && (!threads.isEmpty() || age >= rootEnd - 2)) {
			took = true;
			if (threads.isEmpty()) forceRoot();
			sound(impactPoint, SoundEvents.SCULK_CATALYST_BLOOM, 0.55f, 0.9f);
			sound(impactPoint, SoundEvents.MOSS_BREAK, 0.7f, 0.7f);
			sound(impactPoint, SoundEvents.SLIME_SQUISH, 0.45f, 0.70f);
			strikeTarget(0.4f, React.COWER);
			traumaNear(0.08f, 12.0);
		}
	}

	/** Seed clusters around the user, ramping up to SEED_CLUSTERS by bloomEnd. */
	private void bloomAct() {
		if (age == 1) {
			channelSelf(rootEnd);
			sound(source, SoundEvents.SPORE_BLOSSOM_BREAK, 0.7f, 1.0f);
			sound(source, SoundEvents.MOSS_BREAK, 0.6f, 0.8f);
			sound(source, SoundEvents.SCULK_BLOCK_CHARGE, 0.45f, 0.9f);
		}
		// The seed count ramps linearly to SEED_CLUSTERS at bloomEnd. Any shortfall from rounding
		// is filled in the same tick.
		int want = Math.round(SEED_CLUSTERS * ((float) age / bloomEnd));
		while (clusters.size() < want) seed();
		if (age % 3 == 0) sound(source, SoundEvents.SPORE_BLOSSOM_BREAK, 0.22f, 1.2f + rnd.nextFloat() * 0.5f);
		if (age % 2 == 0 && !clusters.isEmpty()) {
			Cluster c = clusters.get(rnd.nextInt(clusters.size()));
			mote(clusterAt(c, age).add(jitter(c.r)), jitter(0.01), 12, 0.03f, SPORE_WHITE, DAMP, -0.001f, 0.95f);
		}
	}

	/** Bud from the lead cluster toward the target. */
	private void advanceAct() {
		if (age == bloomEnd + 1) {
			sound(source, SoundEvents.SCULK_BLOCK_CHARGE, 0.55f, 0.8f);
			sound(source, SoundEvents.MOSS_BREAK, 0.45f, 1.1f);
		}
		if (age % BUD_PERIOD == 0) bud();
		Cluster front = lead();
		if (age % 3 == 0) {
			Vec3 at = front == null ? source : clusterAt(front, age);
			sound(at, SoundEvents.SCULK_BLOCK_CHARGE, 0.16f, 0.9f + rnd.nextFloat() * 0.4f);
		}
		if (age % 4 == 0) {
			sound(source.lerp(targetCenter, 0.6), SoundEvents.SPORE_BLOSSOM_BREAK, 0.2f,
					1.3f + rnd.nextFloat() * 0.4f);
		}
		// Rot drips off the lead cell while it advances.
		if (front != null) {
			puff(clusterAt(front, age).subtract(0, front.r * 1.1, 0), new Vec3(0, -0.006, 0).add(jitter(0.006)),
					20 + rnd.nextInt(8), 0.2f, 0.016f, ROT, 0.16f);
		}
	}

	/** Keep budding while the threads start to spread. */
	private void rootAct() {
		if (age % BUD_PERIOD == 0) bud();
		if (age % 3 == 0) {
			sound(targetCenter, SoundEvents.HANGING_ROOTS_PLACE, 0.18f, 1.25f + rnd.nextFloat() * 0.35f);
		}
		if (age % BUD_PERIOD == 0 && !threads.isEmpty()) {
			Thread th = threads.get(rnd.nextInt(threads.size()));
			mote(threadPoint(th.n, th.a, th.b, threadReach(age) * 0.9), jitter(0.02), 12, 0.028f, DAMP, SPORE_WHITE, -0.001f, 0.95f);
		}
	}

	/** The threads creep over the target; budding stops shortly before moveEnd. */
	private void creepAct() {
		if (age == rootEnd + 1) {
			sound(targetCenter, SoundEvents.HANGING_ROOTS_PLACE, 0.45f, 0.8f);
			sound(targetCenter, SoundEvents.MOSS_PLACE, 0.4f, 0.7f);
			sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.3f, 0.6f);
		}
		// Budding stops four ticks before moveEnd, so the last buds can finish growing.
		if (age % BUD_PERIOD == 0 && age < moveEnd - 4) bud();
		if (age % 4 == 0) {
			sound(targetCenter, SoundEvents.HANGING_ROOTS_BREAK, 0.16f, 1.35f + rnd.nextFloat() * 0.3f);
		}
		if (age % 7 == 0) sound(targetCenter, SoundEvents.MOSS_BREAK, 0.14f, 0.9f);
		if (age % 3 == 0 && !threads.isEmpty()) {
			Thread th = threads.get(rnd.nextInt(threads.size()));
			puff(threadPoint(th.n, th.a, th.b, threadReach(age) * 0.5), new Vec3(0, 0.008, 0), 24 + rnd.nextInt(10),
					0.16f, 0.012f, ROT, 0.14f);
		}
	}

	// ---------------------------------------------------------------- growing

	/** A cluster around the user, growing outward and partly along the aim. */
	private void seed() {
		Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() * 0.8 - 0.2, rnd.nextDouble() - 0.5);
		out = out.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : out.normalize();
		Vec3 anchor = source.add(out.scale(userSpan() * 0.45));
		add(anchor, out.add(dir.scale(0.4)).normalize(), userSpan() * 0.35);
	}

	/** Up to BUDS_PER_STEP new clusters from the lead cluster, heading for the impact point. */
	private void bud() {
		Cluster from = lead();
		// Stops when no eligible lead exists or CLUSTERS is reached, and the loop rechecks the cap
		// after each add.
		if (from == null || clusters.size() >= CLUSTERS) return;
		Vec3 at = clusterAt(from, age);
		Vec3 toward = impactPoint.subtract(at);
		double gap = toward.length();
		// Avoids normalizing a zero vector when the lead sits on the impact point.
		if (gap < 1.0E-3) return;
		Vec3 aim = toward.normalize();
		// Step size spreads the remaining gap over the generations left before advanceEnd.
		int gensLeft = Math.max(1, (advanceEnd - age) / BUD_PERIOD + 1);
		double step = Math.max(bodySpan() * 0.25, gap / gensLeft);
		for (int i = 0; i < BUDS_PER_STEP && clusters.size() < CLUSTERS; i++) {
			// The first bud of each step has zero skew and the full step, so one line always heads
			// straight for the impact point. The others fan out and fall short, at 65 to 95
			// percent of the step.
			Vec3 skew = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(i == 0 ? 0 : BUD_SPREAD);
			Vec3 grow = aim.add(skew);
			grow = grow.lengthSqr() < 1.0E-6 ? aim : grow.normalize();
			add(at, grow, step * (i == 0 ? 1.0 : 0.65 + rnd.nextDouble() * 0.3));
		}
	}

	private void add(Vec3 anchor, Vec3 grow, double reach) {
		Cluster c = new Cluster();
		c.anchor = anchor;
		c.grow = grow;
		c.reach = reach;
		c.r = (float) (Math.max(0.2, bodySpan() * 0.22) * (0.75 + rnd.nextDouble() * 0.5));
		c.phase = rnd.nextDouble() * Math.PI * 2;
		c.born = age;
		// The split axis is horizontal and perpendicular to grow; for vertical growth the cross
		// product vanishes, so x is used instead.
		Vec3 s = grow.cross(new Vec3(0, 1, 0));
		c.split = s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
		clusters.add(c);
	}

	/**
	 * Fully grown clusters inside the target's box, inflated by part of their radius, take
	 * root; each starts a thread while the thread budget allows.
	 */
	private void takeRoots() {
		for (Cluster c : clusters) {
			// Only fully divided clusters root; growth must finish first so the rooted position
			// stays fixed.
			if (c.rooted || divide(c, age) < 1f) continue;
			Vec3 at = clusterAt(c, age);
			// Inflating by 0.8 of the lobe radius lets a cluster root when its lobe touches the
			// box, even though its centre is still outside it.
			if (!targetBox.inflate(c.r * 0.8).contains(at)) continue;
			c.rooted = true;
			c.rootedAt = age;
			// Past the ROOTS budget a cluster still roots and sinks, but it starts no thread.
			if (threads.size() >= ROOTS) continue;
			Vec3 o = at.subtract(targetBox.getCenter());
			// Each offset is divided by the box half-extent and clamped to -1..1, giving a
			// box-relative direction. The floor of 0.1 avoids dividing by zero on a flat box.
			Vec3 n = new Vec3(clampUnit(o.x / Math.max(0.1, targetBox.getXsize() * 0.5)),
					clampUnit(o.y / Math.max(0.1, targetBox.getYsize() * 0.5)),
					clampUnit(o.z / Math.max(0.1, targetBox.getZsize() * 0.5)));
			Thread th = new Thread();
			th.n = n.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : n.normalize();
			th.root = at;
			th.a = (rnd.nextDouble() - 0.5) * 2.2;
			th.b = (rnd.nextDouble() - 0.5) * 1.4;
			th.branchA = (rnd.nextDouble() - 0.5) * 2.0 + 1.1;
			th.branchB = (rnd.nextDouble() - 0.5) * 2.0 - 1.1;
			th.born = age;
			threads.add(th);
			sound(at, SoundEvents.HANGING_ROOTS_PLACE, 0.3f, 1.1f + rnd.nextFloat() * 0.3f);
		}
	}

	/** Fallback when no cluster rooted: one thread pointing from the target's centre at the impact point. */
	private void forceRoot() {
		Vec3 o = impactPoint.subtract(targetBox.getCenter());
		Vec3 n = o.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : o.normalize();
		Thread th = new Thread();
		th.n = n;
		th.root = threadPoint(n, 0, 0, 0);
		th.a = (rnd.nextDouble() - 0.5) * 2.2;
		th.b = (rnd.nextDouble() - 0.5) * 1.4;
		th.branchA = (rnd.nextDouble() - 0.5) * 2.0 + 1.1;
		th.branchB = (rnd.nextDouble() - 0.5) * 2.0 - 1.1;
		th.born = age;
		threads.add(th);
	}

	// ---------------------------------------------------------------- threads

	/** The threads' length over the move: grows from advanceEnd to moveEnd. */
	private double threadReach(float t) {
		// Threads start growing right after advanceEnd, so they already lengthen during rootAct.
		// The divisor is floored at 1 so equal phase ends cannot divide by zero.
		return ROOT_REACH * clamp01((t - advanceEnd) / Math.max(1, moveEnd - advanceEnd));
	}

	/** Direction at parameter s along a thread, bent by a and b across the tangents of n. */
	private Vec3 threadDir(Vec3 n, double a, double b, double s) {
		Vec3[] f = tangents(n);
		// The a bend grows linearly with s and the b bend with s², so the thread curls more toward
		// its tip.
		Vec3 d = n.add(f[0].scale(a * s)).add(f[1].scale(b * s * s));
		return d.lengthSqr() < 1.0E-6 ? n : d.normalize();
	}

	/** The thread's point at s, on the target's box and lifted slightly off its surface. */
	private Vec3 threadPoint(Vec3 n, double a, double b, double s) {
		Vec3 d = onBox(threadDir(n, a, b, s));
		// The lift is 5 percent of bodySpan along the direction so strands sit just outside the
		// box faces.
		return onSurface(d).add(d.scale(0.05 * bodySpan()));
	}

	// ---------------------------------------------------------------- core render

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		drawSheen(buffer, cam, t);
		drawThreads(buffer, cam, t);
	}

	/** A faint shell around dividing lobes, fading out as the division completes. */
	private void drawSheen(VertexConsumer buffer, Vec3 cam, float t) {
		for (Cluster c : clusters) {
			float k = divide(c, t);
			// The sheen shows only while a cell is mid-division and fades as k nears 1.
			if (k <= 0f || k >= 1f) continue;
			float r = lobeRadius(c, t);
			for (int side = -1; side <= 1; side += 2) {
				FxGeometry.sphereBand(buffer, cam, lobeAt(c, t, side), new Vec3(0, 1, 0), r * 1.25f,
						-POLE, POLE, 3, LOBE_SIDES, DAMP, SPORE_WHITE,
						0.12f * (1 - k) * fade, 0.20f * (1 - k) * fade);
			}
		}
	}

	private void drawThreads(VertexConsumer buffer, Vec3 cam, float t) {
		double reach = threadReach(t);
		if (reach <= 0.02) return;
		float w = ROOT_WIDTH * (float) Math.max(0.8, bodySpan() * 0.7);
		for (Thread th : threads) {
			float in = clamp01((t - th.born) / 3f);
			float a = 0.85f * in * fade;
			if (a <= 0.02f) continue;
			strand(buffer, cam, th.root, th.n, th.a, th.b, reach, ROOT_SEGS, w, a);
			// The forks branch at 0.4375 and 0.875 of ROOT_REACH, the same fractions as
			// ROOT_FORK_A and ROOT_FORK_B (0.35 and 0.70 of 1.25). The first fork appears only
			// once the main strand has grown past that point.
			if (reach > 0.4375) {
				Vec3 fork = threadDir(th.n, th.a, th.b, 0.4375);
				double rest = (reach - 0.4375) * 0.7;
				strand(buffer, cam, null, fork, th.branchA, th.b * 0.5, rest, ROOT_BRANCH_SEGS,
						w * 0.7f, a * 0.85f);
			}
			if (reach > 0.875) {
				Vec3 fork = threadDir(th.n, th.a, th.b, 0.875);
				double rest = (reach - 0.875) * 0.8;
				strand(buffer, cam, null, fork, th.branchB, th.b * 0.5, rest, ROOT_BRANCH_SEGS,
						w * 0.6f, a * 0.75f);
			}
		}
	}

	private void strand(VertexConsumer buffer, Vec3 cam, Vec3 start, Vec3 n, double a, double b,
			double to, int segs, float w, float alpha) {
		if (to <= 0.01) return;
		// A branch passes a null start, so it begins on the surface at its own fork direction. The
		// main strand starts from its stored root point.
		Vec3 prev = start == null ? threadPoint(n, a, b, 0) : start;
		for (int i = 1; i <= segs; i++) {
			float k0 = (float) (i - 1) / segs;
			float k1 = (float) i / segs;
			Vec3 next = threadPoint(n, a, b, to * k1);
			// Width tapers to 40 percent and alpha to 65 percent from base to tip.
			FxGeometry.cylinder(buffer, cam, prev, next, w * (1 - k0 * 0.6f), w * (1 - k1 * 0.6f),
					ROOT_SIDES, SPORE_WHITE, THREAD, alpha * (1 - k0 * 0.35f), alpha * (1 - k1 * 0.35f));
			prev = next;
		}
	}

	// ---------------------------------------------------------------- dark mass

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		for (Cluster c : clusters) {
			// Partial-tick render time can run ahead of the tick that spawned a cluster; such
			// clusters are skipped so divide does not draw them before they exist.
			if (t < c.born) continue; // not spawned yet at this partial tick
			float r = lobeRadius(c, t);
			if (r <= 0.02f) continue;
			float a = (c.rooted ? 0.70f : 0.92f) * fade;
			for (int side = -1; side <= 1; side += 2) {
				FxGeometry.sphereBand(fog, cam, lobeAt(c, t, side), c.split, r, -POLE, POLE,
						LOBE_RINGS, LOBE_SIDES, SPORE_SHADE, SPORE_WHITE, a, a);
			}
			drawPinch(fog, cam, c, t, r, a);
		}
	}

	/** The neck joining the two lobes while the cell divides. */
	private void drawPinch(VertexConsumer fog, Vec3 cam, Cluster c, float t, float r, float a) {
		float k = divide(c, t);
		// The neck appears only after a quarter of the division, once the lobes have separated
		// enough to need a join.
		if (k <= 0.25f || k >= 1f) return;
		Vec3 low = lobeAt(c, t, -1);
		Vec3 high = lobeAt(c, t, 1);
		Vec3 mid = low.lerp(high, 0.5);
		FxGeometry.cylinder(fog, cam, low, mid, r * 0.45f, r * 0.12f, PINCH_SIDES, SPORE_SHADE, SPORE_WHITE, a, a * 0.85f);
		FxGeometry.cylinder(fog, cam, mid, high, r * 0.12f, r * 0.45f, PINCH_SIDES, SPORE_WHITE, SPORE_SHADE, a * 0.85f, a);
	}

}
