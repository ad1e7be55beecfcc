package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Double Shock: the user gathers charge into two cheek sockets, fires a first bolt and then a
// heavier second bolt at the target, and afterwards the spent sockets smoke and hiss.
final class DoubleShockFx extends AbstractMoveFx {
	private static final int WHITE = 0xFFFFFFF2;
	private static final int YELLOW = 0xFFFFE24A;
	private static final int VIOLET = 0xFFB07CFF;
	private static final int DEEP = 0xFF5B3BA8;
	private static final int DULL = 0xFF4E4E48;
	private static final int DEAD_HIDE = 0xFF23231F;

	private static final int NOMINAL = 58;
	private static final int GATHER_END = 20;
	private static final int FIRST_TICK = 22;
	private static final int SECOND_TICK = 34;
	private static final int COST_TICK = 44; // start of the cost phase
	private static final int MOVE_END = 58;
	private static final int BOLT_LIFE = 6;
	private static final int FILAMENTS = 12;
	private static final int FORKS_FIRST = 3;
	private static final int FORKS_SECOND = 5;
	private static final int NODE_RINGS = 2, NODE_SIDES = 10;

	private static final float POLE = 1.5708f;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	private static final class Filament { Vec3 from; int side; long seed; }
	private static final class Fork { Vec3 from; Vec3 to; long seed; Vec3[] ends; int born; float power; int branches; }

	private final Entity user;
	private final List<Filament> filaments = new ArrayList<>();
	private final List<Fork> forks = new ArrayList<>();
	private final int gatherEnd;
	private final int firstTick;
	private final int secondTick;
	private final int costTick;
	private final int moveEnd;
	private final float[] node = new float[2];
	private float drained;
	private float blast;
	private boolean firstFired;
	private boolean secondFired;

	DoubleShockFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		this.gatherEnd = beat(GATHER_END);
		// Each beat is clamped to trail the one before it, so on short durations the phases keep
		// their order and gaps even when scaling would squash them together. The gaps are gather,
		// then 2 ticks to the first bolt, 8 more to the second, 4 more to the cost phase, and at
		// least 6 ticks of smoke.
		this.firstTick = Math.max(gatherEnd + 2, beat(FIRST_TICK));
		this.secondTick = Math.max(firstTick + 8, beat(SECOND_TICK));
		this.costTick = Math.max(secondTick + 4, beat(COST_TICK));
		// The end sits 4 ticks before the scaled final beat, so the last smoke puffs stop before
		// the effect runs out.
		this.moveEnd = Math.max(costTick + 6, beat(MOVE_END) - 4);
	}

	/**
	 * Scales a tick on the nominal 58-tick timeline onto the actual duration, never below tick 1.
	 * For example, with a duration of 29, tick 20 maps to round(20 * 29 / 58) = 10.
	 */
	private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

	private AABB body() {
		// With no live user, a fixed box around the source stands in, reaching 1.0 below it and
		// 0.5 above it, so the cheeks and the veil still have somewhere to sit.
		return user == null || user.isRemoved()
				? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
				: drawnBox(user);
	}

	private Vec3 flat() {
		Vec3 f = new Vec3(dir.x, 0, dir.z);
		// A near-vertical aim has no horizontal heading, so +X is used instead of normalizing a
		// zero vector.
		return f.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : f.normalize();
	}

	private Vec3 side() {
		Vec3 s = flat().cross(UP);
		return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
	}

	// side: 0 = right cheek, 1 = left cheek.
	private Vec3 cheek(int i) {
		AABB b = body();
		Vec3 c = b.getCenter();
		double lift = b.minY + b.getYsize() * 0.78;
		double out = Math.max(0.3, Math.max(b.getXsize(), b.getZsize()) * 0.42);
		return new Vec3(c.x, lift, c.z)
				.add(flat().scale(Math.max(0.2, b.getXsize() * 0.24)))
				.add(side().scale(i == 0 ? out : -out));
	}

	private float nodeSize(int i) { return 0.1f + 0.18f * node[i]; }

	// A random point inside the user's box, kept off the very bottom and top.
	private Vec3 hidePoint() {
		AABB b = body();
		return new Vec3(
				b.minX + rnd.nextDouble() * b.getXsize(),
				b.minY + b.getYsize() * (0.15 + rnd.nextDouble() * 0.75),
				b.minZ + rnd.nextDouble() * b.getZsize());
	}

	// A point on the far side of the target's silhouette from the user, at scattered heights and
	// alternating sides so the branches don't line up.
	private Vec3 farBodyPoint(int i) {
		double[] heights = {0.84, 0.52, 0.24, 0.7, 0.38};
		double half = Math.max(0.3, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.45);
		// Even indices go to one side and odd indices to the other, and each pair sits further
		// out. For example, i=0 is at +0.55*half, i=1 at -0.55*half, and i=2 at +0.77*half.
		double lat = ((i & 1) == 0 ? 1 : -1) * half * (0.55 + 0.22 * (i / 2));
		double y = targetBox.minY + targetBox.getYsize() * heights[i % heights.length];
		return new Vec3(targetCenter.x, y, targetCenter.z).add(side().scale(lat)).add(flat().scale(half * 0.5));
	}

	@Override
	protected void onTick() {
		AABB b = body();
		if (age <= gatherEnd) {
			// gatherEnd is at least 1 from beat(), so this division is safe, and k rises to
			// exactly 1 on the last gather tick.
			float k = age / (float) gatherEnd;
			drained = k;
			node[0] = k;
			node[1] = k;
			gatherSelf(0.9f);
			if (age == 1) {
				sound(b.getCenter(), SoundEvents.VEX_CHARGE, 0.85f, 1.2f);
				sound(b.getCenter(), SoundEvents.COPPER_BULB_TURN_ON, 0.7f, 1.4f);
			}
			if (age % 2 == 0) {
				sound(b.getCenter(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.7f + k * 1.1f);
			}
			// Sparking filaments from random body points into the nearer charging cheek.
			filaments.clear();
			for (int i = 0; i < FILAMENTS; i++) {
				Filament f = new Filament();
				f.from = hidePoint();
				// Each filament goes to whichever cheek is closer to its start point.
				f.side = f.from.subtract(cheek(0)).lengthSqr() < f.from.subtract(cheek(1)).lengthSqr() ? 0 : 1;
				f.seed = rnd.nextLong();
				filaments.add(f);
			}
			// A few motes migrate from the body onto the sockets.
			for (int i = 0; i < 3; i++) {
				Vec3 at = hidePoint();
				int s = rnd.nextBoolean() ? 0 : 1;
				mote(at, cheek(s).subtract(at).normalize().scale(0.13), 8, 0.05f, WHITE, YELLOW, 0f, 0.93f);
			}
			traumaNear(0.04f + 0.06f * k, 18.0);
			return;
		}
		drained = 1;
		// Filaments only exist during the gather, so they are cleared once it ends.
		filaments.clear();

		// The flags keep each strike to one firing, even if age were to land on the same tick
		// again.
		if (age == firstTick && !firstFired) {
			firstFired = true;
			fire(0, 0.55f, FORKS_FIRST);
			strikeTarget(1.2f, React.CONVULSE);
			traumaNear(0.45f, 26.0);
			sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 1.1f);
			sound(impactPoint, SoundEvents.GLASS_BREAK, 0.7f, 1.5f);
			sound(impactPoint, SoundEvents.BLAZE_SHOOT, 0.6f, 1.6f);
			thrustSelf(0f);
		}
		if (age == secondTick && !secondFired) {
			secondFired = true;
			fire(1, 1.0f, FORKS_SECOND);
			strikeTarget(1.6f, React.CONVULSE);
			traumaNear(0.9f, 34.0);
			blast = 1.0f;
			sound(impactPoint, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.62f);
			sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.95f);
			sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.7f);
			thrustSelf(0f);
			swaySelf(2, 11.0f);
			sound(b.getCenter(), SoundEvents.COPPER_BULB_TURN_OFF, 0.8f, 0.75f);
			sound(b.getCenter(), SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.9f);
		}

		if (age < costTick) {
			// Charged sockets keep throwing off sparks.
			for (int s = 0; s < 2; s++) {
				// A socket that has fired has its node set to 0, so only sockets still holding
				// charge throw sparks. Odd ticks are skipped to halve the spawn rate.
				if (node[s] <= 0.02f || age % 2 != 0) continue;
				Vec3 c = cheek(s);
				mote(c.add(jitter(0.12)), jitter(0.05), 7, 0.05f, WHITE, YELLOW, 0f, 0.92f);
			}
			// Between the two strikes, the still-charged left cheek chirps every third tick.
			if (firstFired && age % 3 == 0 && age < secondTick) {
				sound(cheek(1), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.7f);
			}
			// After the first discharge the target keeps sparking.
			if (firstFired && age % 2 == 0) {
				mote(onTargetBody(), jitter(0.06), 8, 0.055f, WHITE, VIOLET, 0f, 0.92f);
			}
		}

		if (age >= costTick) {
			// The cost: the spent sockets hiss and smoke rises from the cheeks.
			if (age % 5 == 0) sound(b.getCenter(), SoundEvents.FIRE_EXTINGUISH, 0.28f, 1.5f + rnd.nextFloat() * 0.3f);
			if (age % 3 == 0 && age < moveEnd) {
				for (int s = 0; s < 2; s++) {
					puff(cheek(s).add(jitter(0.06)), new Vec3(0, 0.035, 0).add(jitter(0.012)), 24 + rnd.nextInt(10), 0.14f, 0.028f, DEAD_HIDE, 0.26f);
				}
			}
		}

		// Re-roll every live fork's zigzag so the bolt re-crackles.
		Iterator<Fork> it = forks.iterator();
		// Each tick a live bolt gets a new seed, so it re-renders with a new zigzag. A bolt is
		// dropped BOLT_LIFE ticks after it was born.
		while (it.hasNext()) {
			Fork f = it.next();
			f.seed = rnd.nextLong();
			if (age - f.born >= BOLT_LIFE) {
				it.remove();
			}
		}
		// The thunderclap decays geometrically, to about 0.33 after 5 ticks. The renderer stops
		// drawing it below 0.03.
		blast *= 0.8f;
	}

	// Launches a bolt from a cheek to the impact point with branches onto the target's far side,
	// empties that socket, and bursts sparks and smoke at the impact.
	private void fire(int s, float power, int branches) {
		Fork f = new Fork();
		f.from = cheek(s);
		f.to = impactPoint;
		f.seed = rnd.nextLong();
		f.born = age;
		f.power = power;
		f.branches = branches;
		f.ends = new Vec3[branches];
		for (int i = 0; i < branches; i++) f.ends[i] = farBodyPoint(i);
		forks.add(f);
		// Emptying the node hides this socket's core in renderCore and lets renderDark draw it as
		// spent.
		node[s] = 0f;

		// The spark count follows the bolt's power: 32 sparks for the first bolt at 0.55, and 42
		// for the second at 1.0.
		int count = Math.round(20 + 22 * power);
		for (int i = 0; i < count; i++) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
			mote(impactPoint, out.scale(0.18 + rnd.nextDouble() * 0.34 * power).add(0, 0.08, 0),
					12 + rnd.nextInt(12), 0.075f, rnd.nextBoolean() ? WHITE : YELLOW, VIOLET, 0.012f, 0.94f);
		}
		for (int i = 0; i < 6; i++) {
			puff(impactPoint.add(jitter(0.4)), jitter(0.03).add(0, 0.04, 0), 22 + rnd.nextInt(10), 0.3f, 0.04f, DEAD_HIDE, 0.24f);
		}
	}

	// Moves live bolts and their branch ends onto the updated impact point.
	@Override
	protected void onMissed() {
		for (Fork f : forks) {
			// Branch ends are moved by the same offset as the impact point, so the branch shape is
			// kept rather than rerolled.
			Vec3 shift = impactPoint.subtract(f.to);
			for (int i = 0; i < f.ends.length; i++) f.ends[i] = f.ends[i].add(shift);
			f.to = impactPoint;
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Charging filaments from the body into the cheeks.
		for (Filament f : filaments) {
			Vec3 to = cheek(f.side);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, f.from, to, f.seed, 0.05f, VIOLET, 0.30f * fade, 5);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, f.from, to, f.seed, 0.022f, WHITE, 0.75f * fade, 5);
		}

		// Sockets: a banded energy core with two discs around it, plus a few tiny sparking arcs.
		for (int s = 0; s < 2; s++) {
			if (node[s] <= 0.02f) continue;
			Vec3 c = cheek(s);
			Vec3 axis = side();
			float r = nodeSize(s);
			FxGeometry.sphereBand(buffer, cam, c, axis, r, -POLE, POLE,
					3, NODE_SIDES, YELLOW, WHITE, 0.55f * node[s] * fade, 0.85f * node[s] * fade);
			for (int i = 0; i < 2; i++) {
				float rr = r * (1.45f + i * 0.45f);
				FxGeometry.disc(buffer, cam, c.add(axis.scale(i == 0 ? 0.03 : -0.03)), axis, rr, 12, WHITE, VIOLET,
						0f, 0.42f * node[s] * fade);
			}
			// The seed depends only on age and socket, so every frame within a tick draws the same
			// arcs, and the arcs change only when the tick changes.
			long seed = age * 31L + s;
			Random rr = new Random(seed);
			for (int i = 0; i < 3; i++) {
				Vec3 a = c.add(new Vec3(rr.nextDouble() - 0.5, rr.nextDouble() - 0.5, rr.nextDouble() - 0.5).scale(r * 2));
				Vec3 bb = c.add(new Vec3(rr.nextDouble() - 0.5, rr.nextDouble() - 0.5, rr.nextDouble() - 0.5).scale(r * 2));
				FxGeometry.bolt(buffer, cam, camLeft, camUp, a, bb, seed + i, 0.022f, WHITE, 0.6f * node[s] * fade, 4);
			}
		}

		for (Fork f : forks) {
			// The fade runs over 5 ticks of partial time, ending before the bolt is removed at
			// BOLT_LIFE, which is 6. The 0.02 cutoff skips bolts that are close to invisible.
			float k = 1f - (t - f.born) / 5.0f;
			if (k <= 0.02f) continue;
			float w = (0.14f + 0.16f * f.power) * k;
			FxGeometry.cylinder(buffer, cam, f.from, f.to, w * 1.6f, w * 1.2f, 8, DEEP, VIOLET, 0.16f * k * fade, 0.24f * k * fade);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, f.from, f.to, f.seed, w, VIOLET, 0.45f * k * fade, 9);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, f.from, f.to, f.seed, w * 0.45f, YELLOW, 0.8f * k * fade, 11);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, f.from, f.to, f.seed, w * 0.18f, WHITE, 1.0f * k * fade, 11);
			// Branches from near the impact end onto the target's far side.
			for (int i = 0; i < f.branches; i++) {
				// Branch roots step 0.025 along the bolt from 85% of its length, capped at 95%.
				// With 5 branches the roots fall at 0.85 through 0.95.
				Vec3 root = f.from.lerp(f.to, Math.min(0.95, 0.85 + 0.025 * i));
				Vec3 end = f.ends[i];
				FxGeometry.bolt(buffer, cam, camLeft, camUp, root, end, f.seed + 311L + i, w * 0.55f, VIOLET, 0.4f * k * fade, 7);
				FxGeometry.bolt(buffer, cam, camLeft, camUp, root, end, f.seed + 311L + i, w * 0.2f, WHITE, 0.7f * k * fade, 7);
			}
		}

		// Thunderclap: expanding shells plus a camera-facing ring, all fading together.
		if (blast > 0.03f) {
			// The shell grows as blast decays, from radius 0.85 up toward 2.35. The outer shell
			// appears only after the first decay step has brought blast below 0.85.
			float r0 = 0.85f + 1.5f * (1f - blast);
			FxGeometry.sphereBand(buffer, cam, impactPoint, UP, r0, -POLE, POLE, 3, 10, DEEP, WHITE, 0.26f * blast * fade, 0.44f * blast * fade);
			if (blast < 0.85f) {
				FxGeometry.sphereBand(buffer, cam, impactPoint, UP, r0 * 1.4f, -POLE, POLE, 3, 10, VIOLET, WHITE, 0.16f * blast * fade, 0.30f * blast * fade);
			}
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, 1.0f + 2.6f * (1f - blast), 0.14f, WHITE, 0.45f * blast * fade, 22);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (drained <= 0.02f) return;
		AABB b = body();
		Vec3 c = b.getCenter();
		float r = (float) Math.max(0.4, Math.max(b.getXsize(), b.getZsize()) * 0.58);
		// The veil thins once both strikes have fired.
		float veil = firstFired && secondFired ? 0.16f : 0.30f;
		FxGeometry.cylinder(fog, cam, new Vec3(c.x, b.minY, c.z), new Vec3(c.x, b.maxY, c.z),
				r, r * 0.72f, 10, DEAD_HIDE, DULL, veil * drained * fade, veil * 0.6f * drained * fade);
		// Dark, spent sockets once a cheek has fired and its charge is gone.
		for (int s = 0; s < 2; s++) {
			// A socket is drawn dark only once its own strike has fired and its charge is empty.
			// Socket 0 fires with the first strike and socket 1 with the second.
			if (node[s] > 0.02f || (s == 0 && !firstFired) || (s == 1 && !secondFired)) continue;
			Vec3 at = cheek(s);
			FxGeometry.sphereBand(fog, cam, at, side(), 0.13f, -POLE, POLE, 2, 8, DEAD_HIDE, DULL, 0.75f * fade, 0.6f * fade);
		}
	}
}
