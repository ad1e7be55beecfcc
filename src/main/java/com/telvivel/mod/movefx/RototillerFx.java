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

final class RototillerFx extends AbstractSelfFx {
	// Surface palette: earth tones for the trench, ridges, stones, dust and the fresh seam.
	private static final int EARTH = 0xFF7A5630;
	private static final int DARK_EARTH = 0xFF3A2A18;
	private static final int STONE = 0xFF6E655A;
	private static final int DUST = 0xFF9C8767;
	private static final int PALE_DUST = 0xFFD8C39B;
	private static final int SEAM = 0xFFC08A3C;
	// Beat ticks are authored against this nominal duration and scaled to the actual one.
	private static final int NOMINAL = 54;
	// The stomp digs in: earth cracks away, clods fly and dust bursts from the feet.
	// The self-stomp is scheduled STOMP_TO_IMPACT ticks ahead of the dig.
	private static final int DIG_TICK = 6;
	private static final int STOMP_TO_IMPACT = 5;
	// Tilling: cuts are planted along the spiral between these beats.
	private static final int TILL_START = 8;
	private static final int TILL_END = 38;
	// After tilling, the row settles and dust keeps rising until this beat.
	private static final int END_AT = 54;
	// ---- The trench: one long outward spiral from the feet, a dark furrow with a
	// ridge of mound beside it ----
	private static final double TURNS = 2.25; // a couple of loose rings
	private static final double START_R = 0.7;
	private static final double END_R = 1.9;
	private static final double STEP = 0.22;
	private static final int MAX_POINTS = 220;
	private static final double TRENCH_W = 0.16; // furrow width as a fraction of reach
	private static final double RIDGE_W = 0.15;
	private static final double RIDGE_RISE = 0.11;
	private static final int FRESH = 5; // number of most recent segments that show the fresh seam
	// How far the ridges sink once tilling ends
	private static final float SETTLE = 0.18F;
	// ---- Thrown dirt: chunky clods that hop out and drop back ----
	private static final int MAX_CLODS = 64;
	private static final double CLOD_SKID = 0.4;
	private static final double PROBE_LIFT = 0.5;
	private static final double NO_FLOOR = Double.NEGATIVE_INFINITY;
	private static final int LUMP_EVERY = 3;
	// ---- Cuts rest on the terrain under their own position, lifted slightly ----
	private static final double GROUND_LIFT = 0.04;
	private static final int BOWL_SEGS = 16;
	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

	private static final class Clod {
		Vec3 pos, prev, vel;
		double yaw, spin;
		float size;
		long seed;
		double floor = Double.NaN;
		boolean resting;
	}

	private static final class Cut {
		Vec3 at, out; // planted point + outward unit direction from the spiral centre
		float notch; // per-cut rise jitter so the row reads as dug, not extruded
	}

	private final List<Clod> clods = new ArrayList<>();
	private final List<Cut> cuts = new ArrayList<>();
	// Precomputed spiral, sampled once at tillStart.
	private final double[] planA = new double[MAX_POINTS];
	private final double[] planR = new double[MAX_POINTS];
	private int planned;
	// Beat ticks scaled to this instance's duration, fixed at construction.
	private final int digTick, tillStart, tillEnd, endAt;
	private float bowl; // dig-in bowl growth (grows after the stomp)
	private int soundStep;
	// Pose box memoized per frame time.
	private float memoT = Float.NaN;
	private AABB memoShell;

	RototillerFx(Entity user, Vec3 feet, float scale, int durationTicks) {
		super(user, feet, scale, durationTicks);
		// Beats are clamped so the schedule stays ordered even for short durations: dig leaves 12
		// ticks, till keeps at least 8 ticks, and endAt is at least 2 past tillEnd and at most
		// duration - 1.
		this.digTick = Math.max(DIG_TICK, Math.min(duration - 12, beat(DIG_TICK)));
		this.tillStart = Math.max(digTick + 2, beat(TILL_START));
		this.tillEnd = Math.max(tillStart + 8, Math.min(duration - 6, beat(TILL_END)));
		this.endAt = Math.max(tillEnd + 2, Math.min(duration - 1, beat(END_AT)));
	}

	private void plan(double span) {
		double r0 = span * START_R, r1 = span * END_R;
		double thetaMax = TURNS * 2.0 * Math.PI, theta = 0;
		int n = 0;
		// Points advance by a roughly constant arc length (span * STEP) rather than a fixed angle,
		// so outer rings do not spread cuts apart; MAX_POINTS caps the arrays if the step gets
		// small.
		while (theta <= thetaMax && n < MAX_POINTS) {
			double rad = r0 + (r1 - r0) * (theta / thetaMax);
			planA[n] = theta;
			planR[n] = rad;
			n++;
			// rad is at least span * START_R and span is at least 0.1, so this never divides by
			// zero.
			theta += (span * STEP) / rad;
		}
		this.planned = n;
	}

	private int beat(int nominal) {
		// Scales a nominal beat to this duration, never below 1. Example: a 27-tick effect maps
		// TILL_END 38 to round(38 * 27 / 54) = 19.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float clamp01(float v) {
		return v < 0 ? 0 : Math.min(1, v);
	}

	private static float ease(float k) {
		k = clamp01(k);
		return k * k * (3 - 2 * k);
	}

	// The caster's posed box for this frame, falling back to body(); computed
	// once per frame time.
	private void frameAt(float t) {
		// Skipped when the time matches and a box exists, so onTick and both render passes at the
		// same t share one posed box.
		if (t == memoT && memoShell != null) return;
		memoT = t;
		AABB posed = posedUserBox();
		memoShell = posed != null ? posed : body();
	}

	private AABB shell() {
		// Lets reach() work before any frame has been computed, e.g. from throwClod.
		if (memoShell == null) frameAt(age);
		return memoShell;
	}

	// Physical span: the body's longest axis, so the effect stays in proportion
	// with whoever is casting.
	private double reach() {
		AABB b = shell();
		// Never below 0.1 so all span-scaled sizes stay positive and plan() never divides by zero.
		return Math.max(0.1D, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
	}

	// Ridge height factor: full while tilling, then eased down by SETTLE until endAt.
	private float settle(float t) {
		if (t <= tillEnd) return 1.0F;
		// Ridges drop to 1 - SETTLE = 82% of full height; the max(1, ...) guards a zero-length
		// settle window.
		return 1.0F - SETTLE * ease((t - tillEnd) / Math.max(1, endAt - tillEnd));
	}

	private Vec3 floor() {
		return casterGround();
	}

	@Override
	protected void onTick() {
		frameAt(age);
		double span = reach();
		// 1) DIG IN: the stomp is scheduled at age 1, then on the dig tick the
		// earth breaks at the feet, clods fly, dust bursts and nearby cameras shake.
		if (age == 1) stompSelf(Math.max(0, digTick - 1 - STOMP_TO_IMPACT));
		if (age == digTick) {
			Vec3 g = floor();
			Vec3 c = g;
			sound(c, SoundEvents.ROOTED_DIRT_BREAK, 0.80F, 0.75F);
			sound(c, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.50F, 0.6F); // kick
			sound(c, SoundEvents.GRAVEL_BREAK, 0.5F, 0.8F);
			traumaNear(0.1F, 18.0D);
			for (int k = 0; k < 8; k++) {
				double a = rnd.nextDouble() * Math.PI * 2;
				Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
				throwClod(c.add(out.scale(span * 0.25D * rnd.nextDouble())).add(0, 0.04D, 0),
						out.scale(0.030D + rnd.nextDouble() * 0.05D).add(0, 0.16D + rnd.nextDouble() * 0.10D, 0));
			}
			for (int k = 0; k < 8; k++) {
				double a = rnd.nextDouble() * Math.PI * 2;
				Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
				puff(c.add(out.scale(span * 0.3D)).add(0, 0.05D, 0),
						out.scale(0.04D + rnd.nextDouble() * 0.03D).add(0, 0.03D, 0), 16 + rnd.nextInt(8), 0.16F * scale,
						0.012F, DUST, 0.32F, 0.0025F, 0.93F);
			}
		}
		// Reaches full size four ticks after the dig.
		if (age >= digTick) bowl = Math.min(1, bowl + 0.25F);
		// 2) PLAN the spiral once the tines are in the ground.
		if (age == tillStart) plan(span);
		// 3) TILL: plant cuts along the outward spiral, each throwing dust and
		// sometimes a clod.
		if (age >= tillStart && age <= tillEnd && planned > 0) {
			// Maps the till window linearly onto spiral indices, so the last point is reached
			// exactly at tillEnd. Example: 100 points over a 30-tick window gives want = round(99
			// * 15 / 30) = 50 at the midpoint.
			int want = (int) Math.round((double) (planned - 1) * (age - tillStart) / Math.max(1, tillEnd - tillStart));
			Vec3 g = floor();
			// Catches up on every index up to want in one tick, so skipped ticks still plant each
			// point once and in order.
			while (cuts.size() <= want && cuts.size() < planned) {
				int i = cuts.size();
				double x = g.x + Math.cos(planA[i]) * planR[i], z = g.z + Math.sin(planA[i]) * planR[i];
				Cut c = new Cut();
				// Every cut rides the terrain under its own (x,z).
				c.at = groundAt(x, z).add(0, GROUND_LIFT, 0);
				c.out = new Vec3(Math.cos(planA[i]), 0, Math.sin(planA[i]));
				c.notch = 0.75F + rnd.nextFloat() * 0.5F;
				cuts.add(c);
				workAt(c, span);
			}
			// drum tear: two alternating voices at the head of the spiral
			if (age % 5 == 0 && !cuts.isEmpty()) {
				Vec3 head = cuts.get(cuts.size() - 1).at;
				if ((soundStep++ & 1) == 0) sound(head, SoundEvents.ROOTED_DIRT_BREAK, 0.45F, 0.85F + rnd.nextFloat() * 0.2F);
				else sound(head, SoundEvents.GRAVEL_BREAK, 0.35F, 0.9F + rnd.nextFloat() * 0.2F);
			}
		}
		// settle note: the row sets as the drums stop
		if (age == tillEnd + 1) {
			Vec3 g = floor();
			sound(g, SoundEvents.ROOTED_DIRT_PLACE, 0.6F, 0.7F);
			sound(g, SoundEvents.MUD_BREAK, 0.4F, 0.75F);
			sound(g, SoundEvents.NOTE_BLOCK_BASS.value(), 0.35F, 0.8F);
		}
		// 4) SETTLE: dust keeps rising from random cuts until endAt.
		if (age > tillEnd && age <= endAt && !cuts.isEmpty() && age % 2 == 0)
			for (int k = 0; k < 2; k++) {
				// Requires cuts to be non-empty, which the enclosing condition checks.
				Cut c = cuts.get(rnd.nextInt(cuts.size()));
				mote(c.at.add(jitter(span * 0.05D)).add(0, 0.03D, 0),
						new Vec3(0, 0.010D + rnd.nextDouble() * 0.008D, 0).add(jitter(0.004D)), 18 + rnd.nextInt(10),
						0.03F * scale, PALE_DUST, DUST, -0.0004F, 0.98F);
			}
		advanceClods();
	}

	// Per-cut debris the instant the tine plants: maybe a clod, a directional dust
	// puff and a mote.
	private void workAt(Cut c, double span) {
		Vec3 lip = c.at.add(c.out.scale(span * TRENCH_W * 0.5D));
		if (rnd.nextBoolean()) throwClod(lip,
				c.out.scale(0.03D + rnd.nextDouble() * 0.05D).add(0, 0.10D + rnd.nextDouble() * 0.08D, 0).add(jitter(0.015D)));
		puff(lip.add(0, 0.04D, 0), c.out.scale(0.025D + rnd.nextDouble() * 0.02D).add(0, 0.035D, 0), 14 + rnd.nextInt(8),
				0.14F * scale, 0.012F, DUST, 0.30F, 0.0025F, 0.93F);
		mote(lip.add(jitter(span * 0.04D)), c.out.scale(0.03D).add(0, 0.05D + rnd.nextDouble() * 0.04D, 0),
				16 + rnd.nextInt(10), 0.03F * scale, PALE_DUST, DUST, 0.010F, 0.95F);
	}

	// A dirt clod flung out and simulated tick by tick until it rests on the terrain.
	private void throwClod(Vec3 at, Vec3 vel) {
		// Clods past the cap are silently dropped, so later cuts may throw none.
		if (clods.size() >= MAX_CLODS) return;
		Clod c = new Clod();
		c.pos = at;
		c.prev = at;
		c.vel = vel;
		c.yaw = rnd.nextDouble() * Math.PI * 2;
		c.spin = (rnd.nextDouble() - 0.5D) * 0.6D;
		c.size = (float) (reach() * (0.045D + rnd.nextDouble() * 0.035D));
		// The seed depends on list index and age, so each clod keeps a stable boulder shape across
		// frames.
		c.seed = 7100L + clods.size() * 31L + age;
		clods.add(c);
	}

	private void advanceClods() {
		for (Clod c : clods) {
			// prev is set even for resting clods, so interpolation between prev and pos holds them
			// still.
			c.prev = c.pos;
			if (c.resting) continue;
			c.vel = c.vel.add(0, -0.022D, 0).scale(0.97D);
			c.pos = c.pos.add(c.vel);
			c.yaw += c.spin;
			// Collision is tested only while descending, so a clod launched from below its floor
			// still rises first.
			if (c.vel.y >= 0) continue;
			// The floor is probed only once, on the first descending tick, and cached; later drift
			// in x/z does not re-probe, so a clod lands at the height found under that first
			// descending point.
			if (Double.isNaN(c.floor)) c.floor = clodFloor(c.pos) + c.size * 0.7D; // settle onto the real ground under its landing
			if (c.pos.y <= c.floor) {
				if (c.vel.y < -0.06D && rnd.nextInt(4) == 0)
					sound(c.pos, SoundEvents.ROOTED_DIRT_PLACE, 0.16F, 1.2F + rnd.nextFloat() * 0.3F); // faint dirt plop on some hard landings
				c.pos = new Vec3(c.pos.x, c.floor, c.pos.z);
				// Landing zeroes vertical speed and cuts horizontal speed to 40%, so a clod skids
				// a few times before the squared-speed threshold puts it to rest.
				c.vel = new Vec3(c.vel.x * CLOD_SKID, 0, c.vel.z * CLOD_SKID);
				c.spin *= 0.3D;
				if (c.vel.lengthSqr() < 1.0E-4D) {
					c.vel = Vec3.ZERO;
					c.spin = 0;
					c.resting = true;
				}
			}
		}
	}

	// The resting height a flung clod settles onto: the surface under where it
	// sets down, probed from slightly above it.
	private static double clodFloor(Vec3 at) {
		double probe = at.y + PROBE_LIFT;
		double found = surfaceUnder(at.x, at.z, probe);
		// A result at the probe height means no surface was found: the clod gets no floor.
		return found >= probe - 1.0E-6D ? NO_FLOOR : found;
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		frameAt(t);
		// Fresh seam along the ridge tops of the last few segments; it fades with
		// age along the row and over five ticks once tilling ends.
		int n = cuts.size();
		// The seam needs at least one segment and disappears five ticks after tilling ends,
		// matching the fade-out below.
		if (n < 2 || t > tillEnd + 5) return;
		double span = reach();
		double ridgeOut = span * ((TRENCH_W * 0.5D) + (RIDGE_W * 0.5D));
		final float rise = (float) (span * RIDGE_RISE);
		// Starts at the FRESH most recent segments; the newest segment gets freshness 1 and the
		// oldest drawn one 1/FRESH.
		int from = Math.max(0, n - 1 - FRESH);
		for (int i = from; i + 1 < n; i++) {
			float freshness = 1.0F - ((n - 2 - i) / (float) FRESH);
			// Linear fade over five ticks past tillEnd, on top of the age fade along the row.
			if (t > tillEnd) freshness *= (1.0F - clamp01((t - tillEnd) / 5.0F));
			// Near-invisible segments are skipped instead of drawn.
			if (freshness <= 0.02F) continue;
			Cut a = cuts.get(i), b = cuts.get(i + 1);
			// a whisker (0.03) above the ridge top
			Vec3 ca = a.at.add(a.out.scale(ridgeOut)).add(0, rise * a.notch + 0.03D, 0);
			Vec3 cb = b.at.add(b.out.scale(ridgeOut)).add(0, rise * b.notch + 0.03D, 0);
			FxGeometry.segment(buffer, cam, camLeft, camUp, ca, cb, 0.060F * scale, SEAM, 0.45F * freshness * fade);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		frameAt(t);
		double span = reach();
		// the contact bowl at the caster's feet, growing after the stomp
		if (bowl > 0.02F) {
			Vec3 g = floor().add(0, GROUND_LIFT, 0);
			float r = (float) (span * 0.45D * ease(bowl));
			FxGeometry.disc(fog, cam, g, UP, r, BOWL_SEGS, DARK_EARTH, EARTH, 0.85F * fade, 0.0F);
		}
		// The tilled row, per pair of adjacent cuts: a dark furrow quad with a
		// ridge of mound on its outward side, sinking as the row settles.
		int n = cuts.size();
		double halfT = span * TRENCH_W * 0.5D, ridgeOut = span * ((TRENCH_W * 0.5D) + (RIDGE_W * 0.5D)),
				halfR = span * RIDGE_W * 0.5D;
		// Cuts store unsettled positions; sinking is applied only here, at render time, through
		// settle(t).
		final float rise = (float) (span * RIDGE_RISE) * settle(t);
		for (int i = 0; i + 1 < n; i++) {
			Cut a = cuts.get(i), b = cuts.get(i + 1);
			Vec3 ia = a.at.subtract(a.out.scale(halfT)), oa = a.at.add(a.out.scale(halfT));
			Vec3 ib = b.at.subtract(b.out.scale(halfT)), ob = b.at.add(b.out.scale(halfT));
			FxGeometry.quadFace(fog, cam, ia.x, ia.y, ia.z, oa.x, oa.y, oa.z, ob.x, ob.y, ob.z, ib.x, ib.y, ib.z,
					DARK_EARTH, 0.88F * fade);
			Vec3 ra = a.at.add(a.out.scale(ridgeOut)), rb = b.at.add(b.out.scale(ridgeOut));
			FxGeometry.ridgeSpan(fog, cam, ra, rb, a.out.scale(halfR), b.out.scale(halfR),
					new Vec3(0, rise * a.notch, 0), new Vec3(0, rise * b.notch, 0), EARTH, DARK_EARTH, 0.92F * fade,
					0.92F * fade);
			// One stone every third segment; its seed and yaw come from the index, so stones stay
			// put across frames.
			if (i % LUMP_EVERY == 0) { // a stone lump poking up through the mound
				float s = (float) (halfR * 0.9D);
				FxGeometry.boulder(fog, cam, ra.add(0, rise * a.notch * 0.8D, 0), s, s * 0.6F, s * 0.8F, 0.36F,
						5200L + i * 17L, planA[i], STONE, DARK_EARTH, 0.9F * fade);
			}
		}
		// thrown clods, interpolated between the last two ticks
		float pt = clamp01(t - age);
		for (Clod c : clods) {
			Vec3 at = c.prev.lerp(c.pos, pt);
			FxGeometry.boulder(fog, cam, at, c.size, c.size * 0.8F, c.size * 0.9F, 0.4F, c.seed,
					c.yaw + (c.resting ? 0 : c.spin * pt), EARTH, DARK_EARTH, 0.9F * fade);
		}
	}
}
