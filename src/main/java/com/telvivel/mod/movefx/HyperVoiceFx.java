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
 * HYPER VOICE. The shout gathers at the mouth, then bell-like arcs leave the
 * open jaw one every three ticks (white, then pale blue, then steel),
 * widening and weakening as they cross the field. The first arc to reach the
 * target strikes hardest: the target rattles, a bell rings and grit kicks up;
 * later arcs land lighter.
 */
final class HyperVoiceFx extends AbstractMoveFx {
	private static final int WHITE = -1;
	private static final int PALE_BLUE = -3152129;
	private static final int STEEL_BLUE = -8410920;
	private static final int GOLD = -9846;
	private static final int GRIT = -10529205;

	private static final int LIFE_NOMINAL_TICKS = 52; // 2.6s at 20 tps
	private static final int BREATH_NOMINAL = 14;     // 0.7s of gathering
	private static final int HIT_NOMINAL = 32;        // the first arc reaches the target
	private static final int LAST_ARC_NOMINAL = 29;   // the final arc leaves
	private static final int END_NOMINAL = 52;

	private static final int ARC_GAP_TICKS = 3;       // arc tempo: one per 3/20s
	private static final float CONE_HALF = 0.62F;     // rad, ~±36deg spread
	private static final float ARC_INNER = 0.0F;      // soundwaves fill solid
	private static final int ARC_SIDES = 26;
	private static final int ARC_RINGS = 3;
	private static final float CAP_POLE_ALPHA = 0.35F;
	private static final float CAP_RIM_ALPHA = 0.95F;
	private static final double OVERRUN = 2.3;        // radius / horizontal range
	private static final double FLOOR_CLEAR = 0.05;

	private static final int BREATH_ARCS = 3;
	private static final int BREATH_SEGMENTS = 22;
	private static final float PEAL_LIFE = 9.0F;
	private static final int PEAL_HOOPS = 3;
	private static final int PEAL_QUILLS = 4;

	private static final class Arc {
		Vec3 from;
		Vec3 aim;
		Vec3 lat;
		Vec3 up;
		int born;
		int index;
		float weight;
		boolean rang;
	}

	/** A bell peal left on the target when an arc reaches it. */
	private static final class Peal {
		Vec3 at;
		int born;
		float weight;
	}

	private final List<Arc> arcs = new ArrayList<>();
	private final List<Peal> peals = new ArrayList<>();
	private final int breathEnd;
	private final int shoutAt;
	private final int hitAt;  // the first arc has crossed the run: the big hit lands
	private final int lastArcAt;
	private final int endTick;
	private final int travel; // ticks for an arc to cross the horizontal run
	private double floorY;    // lowest target floor seen so far
	private double run;
	private Vec3 apex;        // mouth position the arcs leave from
	private float breath;
	private int nextArc;
	private boolean opened;

	HyperVoiceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.floorY = targetBox.minY;
		this.apex = source;
		this.breathEnd = beat(BREATH_NOMINAL);
		this.shoutAt = breathEnd + 1;
		// The beats scale independently, so the floors keep their order on short casts. The hit
		// lands at least 8 ticks after the shout, the last arc leaves at least 3 ticks after it,
		// and the effect runs at least 10 ticks past the hit.
		this.hitAt = Math.max(shoutAt + 8, beat(HIT_NOMINAL));
		this.lastArcAt = Math.max(shoutAt + 3, beat(LAST_ARC_NOMINAL));
		this.endTick = Math.max(hitAt + 10, beat(END_NOMINAL));
		// Travel is measured from the shout to the hit, so the first arc, born at shoutAt, has
		// crossed the full run exactly when hitAt arrives. The floor of 6 ticks keeps the speed
		// finite if the beats squeeze together.
		this.travel = Math.max(6, hitAt - shoutAt);
		// The run is floored at 3 blocks so a target standing on top of the caster still gets
		// visibly growing arcs and a nonzero fade range.
		this.run = Math.max(3.0, horizontalRun());
	}

	/** Scale a nominal beat to this cast's length, keeping it at least one tick. */
	private int beat(int nominal) {
		// The float cast keeps the division fractional before rounding. The floor of 1 keeps very
		// short casts from collapsing a beat to tick 0.
		return Math.max(1, Math.round(nominal * duration / (float) LIFE_NOMINAL_TICKS));
	}

	private double horizontalRun() {
		Vec3 a = new Vec3(targetCenter.x, 0, targetCenter.z);
		Vec3 b = new Vec3(source.x, 0, source.z);
		return a.subtract(b).length();
	}

	/** Horizontal blocks per tick, so an arc crosses the run in {@code travel} ticks. */
	private double speed() {
		return run / travel;
	}

	private float radius(Arc a, float t) {
		return (float) Math.max(0.0, speed() * (t - a.born));
	}

	private float arcAlpha(Arc a, float t) {
		// Alpha fades linearly to zero as the radius approaches OVERRUN times the run. With a
		// 10-block run, for example, an arc vanishes at a radius of 23 blocks.
		float spent = (float) (radius(a, t) / (run * OVERRUN));
		if (spent >= 1.0F || t < a.born) {
			return 0.0F;
		}
		// Alpha ramps in over the first 1.5 ticks so a new arc does not pop in at full strength.
		float rise = Math.min(1.0F, (t - a.born) / 1.5F);
		return a.weight * rise * (1.0F - spent) * fade;
	}

	/**
	 * When the aim is vertical, the cross product with world-up vanishes, so world X is used as a
	 * stable fallback basis.
	 */
	private Vec3 lateral() {
		Vec3 l = dir.cross(new Vec3(0, 1, 0));
		return l.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : l.normalize();
	}

	private Vec3 vertical() {
		Vec3 v = lateral().cross(dir);
		return v.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : v.normalize();
	}

	@Override
	protected void onTick() {
		floorY = Math.min(floorY, targetBox.minY);

		if (age <= breathEnd) {
			// While breathing, the run and mouth track the moving caster and target. Each arc then
			// freezes its own origin and aim at release, so arcs already in flight do not swing
			// with later movement.
			run = Math.max(3.0, horizontalRun());
			apex = mouth();
			// This runs only for ages up to breathEnd, and breathEnd is at least 1, so the
			// division is safe and breath rises linearly to 1.0.
			breath = (float) age / breathEnd;
			gatherSelf(0.4F + breath * 0.6F);
			if (age % 3 == 0) {
				// Pitch climbs with the inhale and is capped at 2.0, the highest pitch the sound
				// engine plays. The didgeridoo sits at about 0.891 times that step, slightly below
				// the bit note, and never drops under 0.5.
				float step = Math.min(2.0F, 0.75F + breath * 1.1F);
				sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.45F, step);
				sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4F,
					Math.max(0.5F, step * 0.891F));
			}
			if (age == breathEnd) {
				sound(source, SoundEvents.AMETHYST_BLOCK_PLACE, 0.75F, 1.3F);
			}
			drawnIn();
			traumaNear(0.05F * breath, 26.0);
			return;
		}

		// This runs exactly once, on the first tick after the breath. Breath is zeroed here, and
		// that is also what stops drawBreath from drawing.
		if (!opened) {
			opened = true;
			breath = 0.0F;
			apex = mouth();
			run = Math.max(3.0, horizontalRun());
			thrustSelf(0.0F);
			sound(apex, SoundEvents.RAVAGER_ROAR, 1.0F, 0.55F);
			sound(apex, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5F, 0.5F);
			sound(apex, SoundEvents.WIND_CHARGE_THROW, 1.0F, 1.05F);
			traumaNear(0.35F, 34.0);
		}

		// Arcs leave on shoutAt, shoutAt+3, shoutAt+6 and so on, up to lastArcAt. With the nominal
		// beats at full length, this gives ticks 15, 18 ... 27, or five arcs.
		if (age <= lastArcAt && (age - shoutAt) % ARC_GAP_TICKS == 0) {
			release();
		}
		if (age <= lastArcAt) {
			braceSelf(0.9F); // hold the stance while arcs are still leaving
		}

		// Each arc rings the target once its radius reaches the target's surface.
		for (Arc a : arcs) {
			// Each arc rings at most once. Index 0 is the first arc released, and because all arcs
			// share one speed it is also the first to reach surfaceDist.
			if (!a.rang && age > a.born && radius(a, age) >= surfaceDist) {
				a.rang = true;
				ring(a.index);
			}
		}
		// This fires one arc gap after the last possible release tick, whether or not an arc
		// actually left on lastArcAt.
		if (age == lastArcAt + ARC_GAP_TICKS) {
			sound(apex, SoundEvents.WIND_CHARGE_THROW, 0.45F, 0.8F); // last arc leaves the mouth
			sound(apex, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35F, 0.7F);
		}

		// Grit drifting over the field after the hit until the effect ends.
		if (age > hitAt && age < endTick && age % 4 == 0) {
			Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0F, rnd.nextDouble() * Math.PI * 2.0);
			puff(ground().add(out.scale(run * 0.4 * rnd.nextDouble())).add(0, 0.14, 0),
				dir.scale(0.08).add(0, 0.03, 0), 24 + rnd.nextInt(12), 0.32F, 0.05F, GRIT, 0.22F);
		}

		// An arc is dropped only when it is invisible and also older than travel. A freshly born
		// arc has zero alpha, so the second test keeps it from being removed before it grows.
		arcs.removeIf(a -> arcAlpha(a, age) <= 0.01F && age - a.born > travel);
		// Peals live PEAL_LIFE ticks, which matches the 0-to-1 progress range that drawPeals uses.
		peals.removeIf(p -> age - p.born > PEAL_LIFE);
	}

	private void release() {
		Arc a = new Arc();
		a.from = apex;
		a.aim = dir;
		a.lat = lateral();
		a.up = vertical();
		a.born = age;
		a.index = nextArc++;
		// Weight falls by 0.1 per arc and bottoms out at 0.42. For example, arc 3 has weight 0.7,
		// and arc 6 onward stays at 0.42.
		a.weight = Math.max(0.42F, 1.0F - a.index * 0.1F);
		arcs.add(a);

		sound(a.from, SoundEvents.WIND_CHARGE_THROW, 0.55F, 1.0F + a.index * 0.06F);
		sound(a.from, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45F, 0.9F + a.index * 0.12F);
		// The first arc's shake comes from the opening shout instead, so only the later arcs add
		// their own.
		if (a.index > 0) {
			traumaNear(0.10F, 26.0);
		}

		Vec3 jaw = mouth();
		for (int i = 0; i < 6; i++) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
			mote(jaw.add(dir.scale(0.35)).add(out.scale(0.25)),
				dir.scale(0.22 + rnd.nextDouble() * 0.1).add(out.scale(0.06)),
				8 + rnd.nextInt(5), 0.05F, WHITE, PALE_BLUE, 0.0F, 0.95F);
		}
	}

	/** An arc reaches the target: the first hits hardest, later ones land lighter. */
	private void ring(int index) {
		Peal p = new Peal();
		p.at = targetCenter;
		p.born = age;
		// Peal weight falls by 0.18 per arc and bottoms out at 0.3. For example, arc 2 gives 0.64.
		p.weight = Math.max(0.3F, 1.0F - index * 0.18F);
		peals.add(p);
		pressTarget(0.5F);
		if (index == 0) {
			// the first arc strikes hardest: rattle, bell and anvil, a burst
			// of motes and grit
			strikeTarget(1.5F, AbstractMoveFx.React.RATTLE);
			traumaNear(0.8F, 40.0);
			sound(targetCenter, SoundEvents.BELL_RESONATE, 1.0F, 1.05F);
			sound(targetCenter, SoundEvents.ANVIL_LAND, 1.0F, 0.55F);
			sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 1.0F, 0.5F);
			for (int i = 0; i < 30; i++) {
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
				mote(onTargetBody(), out.scale(0.22 + rnd.nextDouble() * 0.3).add(dir.scale(0.2)),
					14 + rnd.nextInt(10), 0.07F, rnd.nextBoolean() ? WHITE : PALE_BLUE, STEEL_BLUE, 0.01F, 0.95F);
			}
			for (int i = 0; i < 10; i++) {
				puff(ground().add(jitter(1.1)).add(0, 0.12, 0),
					dir.scale(0.1 + rnd.nextDouble() * 0.06).add(0, 0.035, 0),
					26 + rnd.nextInt(12), 0.38F, 0.055F, GRIT, 0.28F);
			}
		} else {
			strikeTarget(0.3F);
			traumaNear(Math.max(0.02F, 0.14F - index * 0.02F), 26.0);
			sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), Math.max(0.25F, 0.7F - index * 0.1F),
				0.5F + index * 0.14F);
			sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, Math.max(0.2F, 0.5F - index * 0.08F), 1.4F);
			for (int i = 0; i < 8; i++) {
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
				mote(onTargetBody(), out.scale(0.14 + rnd.nextDouble() * 0.18).add(dir.scale(0.12)),
					10 + rnd.nextInt(8), 0.055F, PALE_BLUE, WHITE, 0.006F, 0.95F);
			}
		}
	}

	/** Motes drawn in toward the mouth during the inhale. */
	private void drawnIn() {
		Vec3 jaw = mouth();
		Vec3 lat = lateral();
		Vec3 up = vertical();
		for (int i = 0; i < 3; i++) {
			double th = rnd.nextDouble() * CONE_HALF * 2.2;
			double ph = rnd.nextDouble() * Math.PI * 2.0;
			double d = body() * (1.2 + rnd.nextDouble() * 2.2);
			Vec3 at = jaw.add(dir.scale(Math.cos(th) * d))
				.add(lat.scale(Math.cos(ph) * Math.sin(th) * d))
				.add(up.scale(Math.sin(ph) * Math.sin(th) * d));
			// Inhale motes are spawned no lower than 0.12 above the lowest floor seen, so they
			// never start underground.
			if (at.y < floorY + 0.12) {
				at = new Vec3(at.x, floorY + 0.12, at.z);
			}
			Vec3 in = jaw.subtract(at);
			in = in.lengthSqr() < 1.0E-6 ? dir.scale(-1) : in.normalize();
			mote(at, in.scale(0.22 + rnd.nextDouble() * 0.1 + breath * 0.2),
				10 + rnd.nextInt(5), 0.045F, WHITE, PALE_BLUE, 0.0F, 0.94F);
		}
	}

	private double body() {
		// This returns a size scale for the target, floored at 0.9 blocks, so small targets still
		// get readable effects.
		return Math.max(0.9, targetBox.getSize() * 0.55);
	}

	private void drawArc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Arc a, float t) {
		float alpha = arcAlpha(a, t);
		if (alpha <= 0.02F) {
			return;
		}
		float r = radius(a, t);
		// Arcs smaller than 0.4 are skipped because their quads would be degenerate at the mouth.
		if (r < 0.4F) {
			return;
		}
		float w = Math.max(0.07F, r * 0.03F);
		double clear = floorY + FLOOR_CLEAR;

		// The cone cap: solid, banded from white to steel blue toward the rim.
		for (int ring = 0; ring < ARC_RINGS; ring++) {
			float k0 = ring / (float) ARC_RINGS;
			float k1 = (ring + 1) / (float) ARC_RINGS;
			double th0 = CONE_HALF * (ARC_INNER + (1.0F - ARC_INNER) * k0);
			double th1 = CONE_HALF * (ARC_INNER + (1.0F - ARC_INNER) * k1);
			int c0 = capColor(k0);
			int c1 = capColor(k1);
			float a0 = alpha * (CAP_POLE_ALPHA + (CAP_RIM_ALPHA - CAP_POLE_ALPHA) * k0);
			float a1 = alpha * (CAP_POLE_ALPHA + (CAP_RIM_ALPHA - CAP_POLE_ALPHA) * k1);
			for (int i = 0; i < ARC_SIDES; i++) {
				double p0 = Math.PI * 2.0 / ARC_SIDES * i;
				double p1 = Math.PI * 2.0 / ARC_SIDES * (i + 1);
				Vec3 q00 = conePoint(a, r, th0, p0);
				Vec3 q01 = conePoint(a, r, th0, p1);
				Vec3 q11 = conePoint(a, r, th1, p1);
				Vec3 q10 = conePoint(a, r, th1, p0);
				// A quad is dropped whole if any of its corners falls below the floor, so the cap
				// is clipped by the ground and never drawn through it.
				if (q00.y < clear || q01.y < clear || q11.y < clear || q10.y < clear) {
					continue;
				}
				FxGeometry.quadShaded(buffer, cam,
					q00.x, q00.y, q00.z, c0, a0,
					q01.x, q01.y, q01.z, c0, a0,
					q11.x, q11.y, q11.z, c1, a1,
					q10.x, q10.y, q10.z, c1, a1);
			}
		}

		// The gold rim along the cone's edge as a ribbon, split wherever it
		// dips below the floor so it never bridges underground.
		Vec3[] rim = new Vec3[ARC_SIDES + 1];
		int kept = 0;
		for (int i = 0; i <= ARC_SIDES; i++) {
			Vec3 p = conePoint(a, r, CONE_HALF, Math.PI * 2.0 / ARC_SIDES * i);
			if (p.y < clear) {
				flushRim(buffer, cam, camLeft, camUp, rim, kept, w, alpha);
				kept = 0;
			} else {
				rim[kept++] = p;
			}
		}
		flushRim(buffer, cam, camLeft, camUp, rim, kept, w, alpha);

		// A pale band on the floor under the arc, spanning the aim.
		double aim = Math.atan2(a.aim.z, a.aim.x);
		double half = Math.min(Math.PI * 0.9, CONE_HALF * 1.15);
		FxGeometry.ringArc(buffer, cam, a.from.x, floorY + FLOOR_CLEAR, a.from.z, r,
			Math.max(0.22F, r * 0.05F), aim - half, aim + half, PALE_BLUE, 0.55F * alpha, 12);
	}

	/** Stroke the kept rim points as one ribbon; runs of two or fewer points are skipped. */
	private static void flushRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
							Vec3[] rim, int kept, float w, float alpha) {
		// A ribbon needs more than two points to bend. Shorter runs left by floor clipping are
		// therefore dropped instead of drawn as stubs.
		if (kept <= 2) {
			return;
		}
		Vec3[] pts = new Vec3[kept];
		System.arraycopy(rim, 0, pts, 0, kept);
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w,
			GOLD, GOLD, 0.85F * alpha, 0.85F * alpha);
	}

	private static int capColor(float k) {
		return k < 0.5F
			? FxGeometry.lerpColor(WHITE, PALE_BLUE, k * 2.0F)
			: FxGeometry.lerpColor(PALE_BLUE, STEEL_BLUE, (k - 0.5F) * 2.0F);
	}

	private static Vec3 conePoint(Arc a, float r, double theta, double phi) {
		double along = Math.cos(theta) * r;
		double out = Math.sin(theta) * r;
		return a.from.add(a.aim.scale(along))
			.add(a.lat.scale(Math.cos(phi) * out))
			.add(a.up.scale(Math.sin(phi) * out));
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		drawBreath(buffer, cam, camLeft, camUp, t);

		for (Arc a : arcs) {
			drawArc(buffer, cam, camLeft, camUp, a, t);
		}

		drawPeals(buffer, cam, camLeft, camUp, t);
	}

	private void drawBreath(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (breath <= 0.03F || opened || dying) {
			return;
		}
		Vec3 jaw = mouth();
		Vec3 front = jaw.add(dir.scale(0.45));
		double b = body();
		// The rings cycle every 3 ticks. Subtracting the phase makes each ring's k grow toward 1,
		// expanding outward while it fades.
		double phase = (t / 3.0F) % 1.0;
		for (int i = 0; i < BREATH_ARCS; i++) {
			// Adding 1.0 before the modulo keeps k non-negative, because Java's % keeps the sign
			// of a negative dividend.
			double k = (i / (double) BREATH_ARCS + 1.0 - phase) % 1.0;
			float r = (float) (b * (0.35 + k * 1.85));
			float a = (float) (0.75 * (1.0 - k) * breath) * fade;
			MoveFxDraw.camArc(buffer, cam, camLeft, camUp, front, r, Math.max(0.06F, r * 0.055F),
				i == 0 ? WHITE : PALE_BLUE, a, BREATH_SEGMENTS, 0.06, Math.PI - 0.06);
		}
		Vec3 lens = jaw.add(dir.scale(0.35));
		float lr = (float) (0.3 + 0.35 * breath);
		FxGeometry.disc(buffer, cam, lens, dir, lr, 16, WHITE, PALE_BLUE, 0.55F * breath * fade, 0.0F);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, lens, lr * (2.2F - 1.2F * breath), 0.05F,
			GOLD, 0.35F * breath * fade, 20);
	}

	private void drawPeals(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (peals.isEmpty()) {
			return;
		}
		float b = (float) body();
		Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
		Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
		Vec3 lat = lateral();
		Vec3 vert = vertical();
		for (Peal p : peals) {
			float k = (t - p.born) / PEAL_LIFE;
			if (k <= 0.0F || k >= 1.0F) {
				continue;
			}
			float a = p.weight * (1.0F - k) * fade;
			// Bell hoops contracting onto the target and dissolving.
			for (int i = 0; i < PEAL_HOOPS; i++) {
				// Each hoop runs 0.16 ahead in progress, so the outer hoops finish first and
				// disappear once their lead reaches 1.
				float lead = k + i * 0.16F;
				if (lead >= 1.0F) {
					continue;
				}
				float r = b * (2.2F - 1.3F * lead);
				MoveFxDraw.camRing(buffer, cam, camLeft, camUp, p.at, r, Math.max(0.06F, b * 0.05F),
					GOLD, 0.75F * a * (1.0F - i * 0.22F), 26);
				// The offset by p.born gives each peal its own rotation of marks, so repeated
				// peals on the same target do not overlap exactly.
				double mark = Math.PI * 0.5 + i * 0.7 + p.born * 0.3;
				Vec3 on = MoveFxDraw.onRing(p.at, left, up, r, mark);
				Vec3 out = on.subtract(p.at);
				out = out.lengthSqr() < 1.0E-6 ? left : out.normalize();
				FxGeometry.shard(buffer, cam,
					on.subtract(out.scale(b * 0.1)),
					on.add(out.scale(b * 0.16)),
					b * 0.045F, GOLD, WHITE, 0.85F * a);
			}
			// Gold quills trailing behind the target, shrinking as the peal fades.
			float quill = 1.0F - k;
			if (quill <= 0.06F) {
				continue;
			}
			for (int i = 0; i < PEAL_QUILLS; i++) {
				double ph = Math.PI * 0.5 * i + p.born * 0.4;
				Vec3 off = lat.scale(Math.cos(ph) * b * 0.45).add(vert.scale(Math.sin(ph) * b * 0.45));
				Vec3 base = p.at.subtract(dir.scale(b * 0.35)).add(off);
				Vec3 tip = base.subtract(dir.scale(b * 0.4 * quill * (0.8 + 0.2 * Math.sin(t * 1.3 + i))));
				FxGeometry.shard(buffer, cam, base, tip, Math.max(0.02F, b * 0.05F * quill), GOLD, WHITE, 0.85F * a);
			}
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		for (Arc a : arcs) {
			float alpha = arcAlpha(a, t);
			if (alpha <= 0.04F) {
				continue;
			}
			float r = radius(a, t);
			if (r < 0.8F) {
				continue;
			}
			double aim = Math.atan2(a.aim.z, a.aim.x);
			// This matches the half-angle used for the floor band in drawArc, so the dust wall
			// follows the same span. It is capped below π to keep it short of a full circle.
			double half = Math.min(Math.PI * 0.9, CONE_HALF * 1.15);
			Vec3 base = new Vec3(a.from.x, floorY + 0.03, a.from.z);
			Vec3 prev = MoveFxDraw.onFlatRing(base, r, aim - half);
			int steps = 10;
			for (int i = 1; i <= steps; i++) {
				Vec3 next = MoveFxDraw.onFlatRing(base, r, aim - half + 2.0 * half * i / steps);
				FxGeometry.wall(fog, cam, prev, next, 0.3F, GRIT, GRIT, 0.22F * alpha, 0.0F);
				prev = next;
			}
		}
	}
}
