package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shadow Force - the trap opens below you. A fissure splits the ground and
 * races toward your foe, and a pool of darkness opens under them. From it a
 * column of shadow HAULS them up (liftTarget, pressTarget) as it climbs past
 * their head. Bone talons then rake them (3 strikeTarget strikes). Then the
 * column collapses, the ground HAMMERS shut (slamTarget, knockdown), and the
 * pool of lingering darkness fades out.
 */
final class ShadowForceFx extends AbstractMoveFx {

	// ground + body palette (pooled darkness over a bone-violet glow)
	private static final int VOID        = 0xFF05030A; // #05030A - the deep core
	private static final int MURK        = 0xFF140D1D; // #140D1D - the pooled darkness
	private static final int VIOLET      = 0xFF7F33E8; // #7F33E8 - body wisps
	private static final int VIOLET_DEEP = 0xFF3B1076; // #3B1076 - the dark core
	private static final int VIOLET_PALE = 0xFFC9A8FF; // #C9A8FF - gathering motes
	private static final int CUT_WHITE   = 0xFFF7EFFF; // #F7EFFF - the severing flash

	// ──────────────────────────── timeline (ticks) ────────────────────────────
	private static final int   SEAM_END    = 10;  // the fissure reaching the foe
	private static final int   ERUPT_TICK  = 10;  // the column hauls them up, climbs the body
	private static final int   ERUPT_END   = 20;  // the column tip crests around them
	private static final int   REND_TICK   = 20;  // the talon rake
	private static final int   TALON_LIFE  = 7;   // ticks each talon rules (they overlap -> multi-hit)
	private static final int   TALON_GAP   = 1;   // ticks between talon strikes
	private static final int   REND_END    = 30;
	private static final int   CLOSE_TICK = 30;   // the ground slams shut
	private static final int   POOL_SHUT  = 14;   // ticks for the pool to roil out
	private static final int   MOVE_END    = 52;

	// ───────────────────────────────── geometry ────────────────────────────────
	private static final int TALONS = 3;
	private static final int TALON_SEGS = 8;
	private static final int TENDRILS = 6;
	private static final int SEAM_STEPS = 14;
	private static final int POOL_SIDES = 24;
	private static final int SPLINTERS = 15;
	private static final int COLUMN_SIDES = 12;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	private static final class Splinter { Vec3 pos, prev, vel, axis; float len, width; int age, life; }

	private final Entity user;
	private final Vec3 origin;          // where the fissure is born (under the caster)
	private final List<Splinter> splinters = new ArrayList<>();
	private final double[] seamJag = new double[SEAM_STEPS + 1];
	private final double[] tendrilPhase = new double[TENDRILS];

	private Vec3 pool;                  // the pool anchor; settled under the foe once the column has hauled them up
	private double groundY;             // the ground under the foe
	private float cut; // the talon-cut glow

	private boolean opened, erupted, rent, closed;

	ShadowForceFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		this.groundY = targetBox.minY;
		this.origin = new Vec3(source.x, groundY, source.z);
		this.pool = ground();
		for (int i = 0; i <= SEAM_STEPS; i++) {
			seamJag[i] = (rnd.nextDouble() - 0.5) * 0.5;
		}
		for (int i = 0; i < TENDRILS; i++) {
			tendrilPhase[i] = rnd.nextDouble() * Math.PI * 2.0;
		}
	}

	private double bodyW() { return Math.max(1.0, targetBox.getSize()); }

	private double bodyH() { return Math.max(1.0, targetBox.getYsize()); }

	// the seam racing out from under you toward the foe (eased 0 -> 1)
	private float seamRun(float t) {
		// Normalized progress of the seam, clamped so ticks past SEAM_END hold at 1; smoothstep
		// f*f*(3-2f) gives an ease-in/ease-out run, e.g. t=5 gives f=0.5 and a result of 0.5,
		// t=2.5 gives 0.156.
		float f = Math.max(0f, Math.min(1f, t / SEAM_END));
		return f * f * (3f - 2f * f);
	}

	private Vec3 seamHead(float t) {
		// The seam's end follows the current pool, so while the pool is re-aimed each tick during
		// phase 1 the fissure head tracks a moving foe.
		return origin.lerp(new Vec3(pool.x, groundY, pool.z), seamRun(t));
	}

	// live pool radius: blooms, then stays wide until the ground snaps shut, then fades
	private float poolRadius(float t) {
		if (t < 8f) {
			return 0f;
		}
		// The pool blooms over 6 ticks starting at tick 8, the same tick the opening burst fires;
		// at t=11 it is half open.
		float in = Math.min(1f, (t - 8f) / 6f);
		// Once the ground slams shut, the radius shrinks linearly to zero over POOL_SHUT ticks,
		// e.g. t=37 keeps half the radius.
		float out = t < CLOSE_TICK ? 1f : Math.max(0f, 1f - (t - CLOSE_TICK) / POOL_SHUT);
		return (float) (bodyW() * 0.95) * in * out;
	}

	// 0..1 the haul column, and its current height, climbing toward the tip near the foe
	private float column(float t) {
		if (t < ERUPT_TICK) {
			return 0f;
		}
		// Smoothstep across the eruption window: the column is fully risen exactly at ERUPT_END
		// and holds at 1 through the talon rake.
		if (t < ERUPT_END) {
			float f = (t - ERUPT_TICK) / (float) (ERUPT_END - ERUPT_TICK);
			return f * f * (3f - 2f * f);
		}
		if (t < REND_END) {
			return 1f;
		}
		// After the rake the column collapses linearly over 7 ticks, reaching 0 at tick 37 and
		// clamping there.
		return Math.max(0f, 1f - (t - REND_END) / 7f);
	}

	private double columnHeight(float t) {
		// climbs from the ground up to just past the foe's head (they're lifted around it)
		return bodyH() * 1.9 * column(t);
	}

	// where the shadow column stands: beneath the user while they stay near the pool, falling back to the settled pool
	private Vec3 columnBase() {
		// With no live user, the column stands on the pool rather than reading a removed entity's
		// box.
		if (user == null || user.isRemoved()) {
			return pool;
		}
		AABB b = drawnBox(user);
		Vec3 feet = new Vec3(b.getCenter().x, pool.y, b.getCenter().z);
		double slack = bodyW() * 1.2;
		// The column follows the user's feet only within 1.2 body widths of the pool (squared
		// distance avoids a sqrt); farther away it snaps back to the pool so it never stands
		// detached from the darkness.
		return feet.distanceToSqr(pool) <= slack * slack ? feet : pool;
	}

	private int talonBorn(int i) {
		// Talons hatch one TALON_GAP apart: ticks 20, 21, 22. Each lives TALON_LIFE ticks, so
		// their lifetimes overlap.
		return REND_TICK + i * TALON_GAP;
	}

	// ────────────────────────────────── logic ─────────────────────────────────
	@Override
	protected void onTick() {
		// The cut glow decays geometrically each tick, to about 14% of its value after 10 ticks;
		// renderCutLine stops drawing below 0.03.
		cut *= 0.82f;
		// Re-read each tick so the pool, the splinter ground check and the seam follow a target
		// that is lifted or moves.
		groundY = targetBox.minY;

		// ── phase 1 · the fissure splits from under you and races the foe ──
		if (age < SEAM_END) {
			// During the fissure run the pool keeps re-aiming at the current ground point; it is
			// only settled at groundY after this phase.
			pool = ground();
			gatherSelf(0.6f);
			if (age == 1) {
				sound(origin, SoundEvents.SOUL_SAND_STEP, 0.8f, 0.4f);
				sound(origin, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.4f);
			}
			Vec3 head = seamHead(age);
			if (age % 2 == 0) {
				sound(head, SoundEvents.SOUL_SAND_STEP, 0.55f, 0.4f + seamRun(age) * 0.35f);
			}
			for (int i = 0; i < 2; i++) {
				mote(head.add(jitter(0.25)).add(0, 0.08, 0), new Vec3(0, 0.05, 0).add(jitter(0.02)),
						11, 0.05f * scale, VIOLET, VIOLET_PALE, -0.003f, 0.95f);
			}
			if (age % 3 == 0) {
				puff(head.add(jitter(0.3)).add(0, 0.1, 0), new Vec3(0, 0.02, 0), 16, 0.24f, 0.025f, MURK, 0.3f);
			}
			// The opened flag makes the opening burst fire once even if the same age were ticked
			// again.
			if (age == 8 && !opened) {
				opened = true;
				sound(pool, SoundEvents.SCULK_CATALYST_BLOOM, 0.9f, 0.4f);
				sound(pool, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.35f);
				traumaNear(0.18f, 26);
				for (int i = 0; i < 14; i++) {
					double a = rnd.nextDouble() * Math.PI * 2.0;
					Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
					mote(pool.add(out.scale(bodyW() * 0.6)).add(0, 0.1, 0), out.scale(-0.06).add(0, 0.04, 0),
							14, 0.055f * scale, VIOLET, VIOLET_PALE, -0.002f, 0.96f);
				}
			}
			// Phase 1 returns early, so the splinter update below does not run; no splinters exist
			// yet at that point anyway.
			return;
		}

		// the dark rooted under them: settle the pool beneath the foe
		pool = new Vec3(ground().x, groundY, ground().z);

		// ── phase 2 · the column erupts and HAULS them up, climbing their body ──
		if (age >= ERUPT_TICK && age < ERUPT_END) {
			// One-shot eruption hit: the first pull lifts at full strength, then every tick of the
			// window adds a lighter press.
			if (!erupted) {
				erupted = true;
				thrustSelf(0f);
				liftTarget(8.0f);   // the first pull lifts them already
				pressTarget(1.0f);  // they writhe against it - the "haul them up the column" read
				traumaNear(0.35f, 30);
				sound(pool, SoundEvents.ENDERMAN_SCREAM, 0.85f, 0.4f);
				sound(pool, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.4f);
				sound(pool, SoundEvents.PHANTOM_SWOOP, 0.9f, 0.5f);
			}
			pressTarget(0.8f);
			float k = column(age);
			if (age % 2 == 0) {
				sound(pool.add(0, columnHeight(age), 0), SoundEvents.SOUL_ESCAPE.value(), 0.6f, 0.35f + k * 0.3f);
			}
			for (int i = 0; i < 3; i++) {
				double a = rnd.nextDouble() * Math.PI * 2.0;
				Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
				mote(pool.add(out.scale(bodyW() * 0.4)).add(0, columnHeight(age) * rnd.nextDouble(), 0),
						out.scale(0.06).add(0, 0.14 + rnd.nextDouble() * 0.1, 0),
						12, 0.06f * scale, VIOLET, VIOLET_PALE, -0.004f, 0.95f);
			}
			for (int i = 0; i < 2; i++) {
				puff(pool.add(jitter(bodyW() * 0.5)).add(0, 0.2 + rnd.nextDouble() * bodyH(), 0),
						new Vec3(0, 0.06, 0).add(jitter(0.03)), 20 + rnd.nextInt(10), 0.34f, 0.04f, MURK, 0.36f);
			}
		}

		// ── phase 3 · the talon rake: cut light, splinters fly off the body ──
		if (age == REND_TICK && !rent) {
			rent = true;
			cut = 1f;
			strikeTarget(1.6f, React.SPIN);
			traumaNear(0.85f, 36);
			sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.45f);
			sound(targetCenter, SoundEvents.PHANTOM_BITE, 0.95f, 0.5f);
			sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.45f);
			sound(targetCenter, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.55f);
			for (int i = 0; i < SPLINTERS; i++) {
				Splinter s = new Splinter();
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
				// Splinters start with prev equal to pos so the first frame's interpolation does
				// not streak.
				s.pos = onTargetBody();
				s.prev = s.pos;
				s.vel = out.scale(0.22 + rnd.nextDouble() * 0.28).add(0, 0.14 + rnd.nextDouble() * 0.14, 0);
				s.axis = out;
				s.len = (float) (0.28 + rnd.nextDouble() * 0.4) * scale;
				s.width = (float) (0.045 + rnd.nextDouble() * 0.05) * scale;
				s.life = 18 + rnd.nextInt(10);
				splinters.add(s);
			}
			for (int i = 0; i < 34; i++) {
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
				mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.32).add(0, 0.1, 0),
						16 + rnd.nextInt(10), 0.075f * scale, rnd.nextInt(5) == 0 ? CUT_WHITE : VIOLET,
						VIOLET_DEEP, 0.015f, 0.95f);
			}
			for (int i = 0; i < 10; i++) {
				puff(targetCenter.add(jitter(bodyW() * 0.6)), jitter(0.05), 24 + rnd.nextInt(10),
						0.42f, 0.05f, MURK, 0.38f);
			}
		}
		// Starts after REND_TICK so talon 0, already struck above, is not struck again; talons 1
		// and 2 add lighter follow-up hits on their birth ticks.
		if (rent && age > REND_TICK && age < REND_END) {
			if (age == talonBorn(1) || age == talonBorn(2)) {
				sound(targetCenter, SoundEvents.PLAYER_ATTACK_SWEEP, 0.75f, 0.6f + rnd.nextFloat() * 0.2f);
				strikeTarget(0.5f, React.SPIN);
			}
			if (age % 3 == 0) {
				// dark runs off the open talon-wounds
				mote(onTargetBody(), new Vec3(0, -0.03, 0).add(jitter(0.02)), 14, 0.05f * scale, VIOLET,
						MURK, 0.01f, 0.96f);
			}
		}

		// ── phase 4 · the close: the ground hammers shut, dark claims the area ──
		if (age == CLOSE_TICK && !closed) {
			// The closed flag keeps the knockdown and slam to one time.
			closed = true;
			slamTarget();
			stompSelf(2.0f);
			strikeTarget(0.6f, 3.0f, React.KNOCKDOWN);
			traumaNear(0.3f, 28);
			sound(ground(), SoundEvents.GENERIC_BIG_FALL, 0.9f, 0.6f);
			sound(ground(), SoundEvents.SOUL_ESCAPE.value(), 0.8f, 0.35f);
			sound(ground(), SoundEvents.SOUL_SAND_STEP, 0.9f, 0.4f);
			for (int i = 0; i < 12; i++) {
				puff(ground().add(jitter(bodyW() * 0.7)).add(0, 0.12, 0),
						jitter(0.05).add(0, 0.03, 0), 26 + rnd.nextInt(12), 0.4f, 0.05f, MURK, 0.34f);
			}
		}

		// ── phase 5 · the lingering shadow rouses and throbs ──
		if (age > CLOSE_TICK && age < MOVE_END) {
			if (age % 3 == 0) {
				double a = rnd.nextDouble() * Math.PI * 2.0;
				// sqrt of a uniform sample spreads motes evenly over the disc area instead of
				// bunching them near the centre.
				double r = Math.sqrt(rnd.nextDouble()) * bodyW() * 1.1;
				mote(pool.add(Math.cos(a) * r, 0.08, Math.sin(a) * r),
						new Vec3(0, 0.055 + rnd.nextDouble() * 0.04, 0).add(jitter(0.015)),
						20 + rnd.nextInt(10), 0.045f * scale, VIOLET, VIOLET_PALE, -0.002f, 0.97f);
			}
			if (age % 11 == 0) {
				sound(pool, SoundEvents.SOUL_ESCAPE.value(), 0.4f, 0.6f + rnd.nextFloat() * 0.25f);
			}
		}

		// Runs after the phase logic so splinters spawned this tick take their first step on the
		// same tick.
		advanceSplinters();
	}

	private void advanceSplinters() {
		Iterator<Splinter> it = splinters.iterator();
		while (it.hasNext()) {
			Splinter s = it.next();
			// prev keeps last tick's position so renderDark can interpolate between the two at
			// partial ticks.
			s.prev = s.pos;
			// Gravity of 0.04 per tick, then 2% drag.
			s.vel = s.vel.add(0, -0.04, 0).scale(0.98);
			s.pos = s.pos.add(s.vel);
			s.age++;
			// A splinter is dropped when its life runs out or it reaches just above the foe's
			// ground, whichever comes first.
			if (s.age >= s.life || s.pos.y <= groundY + 0.08) {
				it.remove();
			}
		}
	}

	// ────────────────────────────────── render ────────────────────────────────
	// 0..1 progress of talon i through its life (outside that range it isn't drawn)
	private float talonPhase(int i, float t) {
		// Below 0 the talon is not born yet and above 1 it has expired; callers skip both cases.
		return (t - talonBorn(i)) / (float) TALON_LIFE;
	}

	private double talonLength() {
		// Takes the smaller of the two limits so talons stay in proportion on wide or tall bodies.
		return Math.min(bodyW() * 1.8, bodyH() * 1.6);
	}

	// the horizontal flank direction for talon i (fanned around the aim line)
	private Vec3 flank(int i) {
		Vec3 f = new Vec3(dir.x, 0, dir.z);
		// Falls back to +X when the aim is nearly vertical, since normalizing a near-zero
		// horizontal vector is unstable.
		f = f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
		// Talon 1 sits on the aim line, and talons 0 and 2 fan 0.9 rad to either side.
		double a = (i - 1) * 0.9;
		double c = Math.cos(a), s = Math.sin(a);
		// Rotates the horizontal aim about Y by angle a.
		return new Vec3(f.x * c - f.z * s, 0, f.x * s + f.z * c);
	}

	private Vec3 talonRoot(int i, float p) {
		double side = (i - 1) * 0.9;
		Vec3 across = aroundAim(Math.PI / 2.0 + side);
		// The root sinks as the talon rakes: p=0 sits at 1.15 body heights and p=1 at 0.75, with
		// talons staggered vertically by 0.1 height.
		double h = bodyH() * (1.15 - 0.4 * p) + bodyH() * 0.1 * (i - 1);
		Vec3 root = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z)
				.add(flank(i).scale(bodyW() * (0.85 - 1.5 * p)))
				.add(across.scale(bodyW() * 0.18 * (i - 1)))
				.add(0, h, 0);
		// Clamped to at least 20% of body height so the root never sinks under the foe's feet.
		return new Vec3(root.x, Math.max(targetBox.minY + bodyH() * 0.2, root.y), root.z);
	}

	private Vec3 talonAlong(int i) {
		return flank(i).scale(-1.0).add(0, -0.35, 0).normalize();
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Nothing is drawn while the effect is dying.
		if (dying) {
			return;
		}
		renderSeamLight(buffer, cam, t);
		renderPoolRim(buffer, cam, t);
		renderColumnSheath(buffer, cam, camLeft, camUp, t);
		renderTalonEdges(buffer, cam, camLeft, camUp, t);
		renderCutLine(buffer, cam, camLeft, camUp, t);
	}

	private void renderSeamLight(VertexConsumer buffer, Vec3 cam, float t) {
		if (t > 16f) {
			return;
		}
		// The crack stays fully lit while it races, then fades over 6 ticks, so by t=16 it is
		// gone; that matches the early return above.
		float out = t <= SEAM_END ? 1f : Math.max(0f, 1f - (t - SEAM_END) / 6f);
		groundCrack(buffer, cam, origin.add(0, 0.055, 0), seamHead(t).add(0, 0.055, 0),
				0.09 * scale, VIOLET_PALE, VIOLET, 0.7f * out * fade);
	}

	private void renderPoolRim(VertexConsumer buffer, Vec3 cam, float t) {
		float r = poolRadius(t);
		if (r <= 0.05f) {
			return;
		}
		FxGeometry.ring(buffer, cam, pool.x, pool.y + 0.06, pool.z, r, 0.2f * scale,
				VIOLET, 0.55f * fade, POOL_SIDES);
		FxGeometry.ring(buffer, cam, pool.x, pool.y + 0.07, pool.z, r * 0.62f, 0.11f * scale,
				VIOLET_DEEP, 0.4f * fade, POOL_SIDES - 4);
	}

	private void renderColumnSheath(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float k = column(t);
		// Below this column value the column is not drawn.
		if (k <= 0.03f) {
			return;
		}
		Vec3 base = columnBase();
		double h = columnHeight(t);
		float r = (float) (bodyW() * 0.42 * k);
		// the rising column, deep at the root, brighter and narrower toward the top
		FxGeometry.cylinder(buffer, cam, base.add(0, 0.05, 0), base.add(0, h, 0), r * 1.14f, r * 0.42f,
				COLUMN_SIDES, VIOLET_DEEP, VIOLET, 0.3f * k * fade, 0.5f * k * fade);
		// tendrils wrenching at its skin
		for (int i = 0; i < TENDRILS; i++) {
			double a = tendrilPhase[i] + t * 0.12;
			// (i % 3)/3 places the tendrils at three heights: 35%, 52% and 68% of the column.
			Vec3 root = base.add(Math.cos(a) * r * 1.1, h * (0.35 + 0.5 * ((i % 3) / 3.0)), Math.sin(a) * r * 1.1);
			FxGeometry.tendril(buffer, cam, camLeft, camUp, root.x, root.y, root.z,
					(float) (bodyH() * 0.8 * k), (float) (bodyW() * 0.22), (float) (t * 0.3 + i * 1.7),
					0.06f * scale, VIOLET, VIOLET_PALE, 0.55f * k * fade, 5);
		}
	}

	// the three bone talons raking across the foe
	private void renderTalonEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		for (int i = 0; i < TALONS; i++) {
			float p = talonPhase(i, t);
			if (p < 0 || p > 1) {
				continue;
			}
			Vec3 root = talonRoot(i, p);
			Vec3 along = talonAlong(i);
			Vec3 curl = aroundAim(Math.PI / 2.0 + (i - 1) * 0.9);
			talon(buffer, cam, root, along, curl, talonLength(), (float) (bodyW() * 0.055),
					VIOLET, VIOLET_PALE, 0.8f * (1f - p * 0.5f) * fade);
		}
	}

	// the talon-cut glow, then the open wounds spill dark
	private void renderCutLine(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (cut <= 0.03f) {
			return;
		}
		// the severing line along the middle talon
		Vec3 root = talonRoot(1, 0.15f);
		Vec3 tip = root.add(talonAlong(1).scale(talonLength()));
		FxGeometry.segment(buffer, cam, camLeft, camUp, root, tip, 0.09f * scale, CUT_WHITE, 0.95f * cut * fade);
		FxGeometry.segment(buffer, cam, camLeft, camUp, root, tip, 0.26f * scale, VIOLET, 0.35f * cut * fade);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
				(float) (bodyW() * (0.6 + (1f - cut) * 2.0)), 0.2f * scale, VIOLET_PALE, 0.5f * cut * fade, 28);
		// the three rent wounds along the body, dark pouring from them
		float open = 1f - cut;
		for (int i = 0; i < TALONS; i++) {
			Vec3 bite = talonRoot(i, 0.15f);
			Vec3 along = talonAlong(i);
			Vec3 mid = bite.add(along.scale(talonLength() * (0.45 + 0.25 * open)));
			Vec3 tail = bite.add(along.scale(talonLength() * (0.95 + 0.7 * open)));
			float w = (float) (bodyW() * 0.13) * (0.5f + open);
			FxGeometry.cylinder(buffer, cam, bite, mid, 0f, w, 7, VIOLET_DEEP, VIOLET_PALE, 0f, 0.8f * cut * fade);
			FxGeometry.cylinder(buffer, cam, mid, tail, w, 0f, 7, VIOLET_PALE, VIOLET, 0.8f * cut * fade, 0f);
		}
		FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y,
				targetCenter.z, 0.28f * cut, 0.07f, 5, VIOLET, CUT_WHITE, 0.28f * cut * fade, t * 0.22f);
	}

	// ─────────────────────────── shadowmatch silhouette ───────────────────────
	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (dying) {
			return;
		}
		// the fissure flooding with darkness
		if (t <= 16f) {
			float out = t <= SEAM_END ? 1f : Math.max(0f, 1f - (t - SEAM_END) / 6f);
			groundCrack(fog, cam, origin.add(0, 0.03, 0), seamHead(t).add(0, 0.03, 0),
					0.22 * scale, VOID, VOID, 0.78f * out * fade);
		}
		// the pool, solid ink
		float r = poolRadius(t);
		if (r > 0.05f) {
			FxGeometry.disc(fog, cam, pool.add(0, 0.03, 0), UP, r, POOL_SIDES, VOID, MURK, 0.92f * fade, 0.4f * fade);
		}
		// the column, a column of nothing
		float k = column(t);
		if (k > 0.03f) {
			Vec3 base = columnBase();
			double h = columnHeight(t);
			float cr = (float) (bodyW() * 0.42 * k);
			FxGeometry.cylinder(fog, cam, base.add(0, 0.04, 0), base.add(0, h, 0), cr, cr * 0.34f,
					COLUMN_SIDES, VOID, MURK, 0.92f * fade, 0.55f * fade);
			for (int i = 0; i < TENDRILS; i++) {
				double a = tendrilPhase[i] + t * 0.12;
				Vec3 root = base.add(Math.cos(a) * cr, h * (0.35 + 0.5 * ((i % 3) / 3.0)), Math.sin(a) * cr);
				Vec3 out = new Vec3(Math.cos(a), 0.35, Math.sin(a)).normalize();
				Vec3[] pts = new Vec3[4];
				for (int p = 0; p < 4; p++) {
					double u = p / 3.0;
					double wave = Math.sin(t * 0.3 + tendrilPhase[i] + u * 3.0) * bodyW() * 0.22 * u;
					pts[p] = root.add(out.scale(bodyH() * 0.75 * k * u)).add(0, wave, 0);
				}
				FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, (float) (bodyW() * 0.16), 0.02f,
						VOID, MURK, 0.8f * k * fade, 0f);
			}
		}
		// the three talons
		for (int i = 0; i < TALONS; i++) {
			float p = talonPhase(i, t);
			if (p < 0 || p > 1) {
				continue;
			}
			Vec3 root = talonRoot(i, p);
			Vec3 along = talonAlong(i);
			Vec3 curl = aroundAim(Math.PI / 2.0 + (i - 1) * 0.9);
			talon(fog, cam, root, along, curl, talonLength(), (float) (bodyW() * 0.15),
					VOID, MURK, 0.92f * (1f - p * 0.35f) * fade);
		}
		// the rent shards
		double pt = Math.max(0, Math.min(1, t - age));
		for (Splinter s : splinters) {
			float left = 1f - (float) s.age / s.life;
			Vec3 at = s.prev.lerp(s.pos, pt);
			FxGeometry.shard(fog, cam, at, at.add(s.axis.scale(s.len)), s.width, VOID, MURK, 0.85f * left * fade);
		}
	}

	// a talon: a curving chain of tapering cylinders ending in a shard point, in any color (core + silhouette).
	private static void talon(VertexConsumer buffer, Vec3 cam, Vec3 root, Vec3 along, Vec3 curl,
			double length, float width, int baseColor, int tipColor, float alpha) {
		Vec3 prev = root;
		float prevR = width;
		// Each segment starts at the previous segment's end and radius, so the chain stays
		// continuous. The last step draws a shard point instead of a cylinder.
		for (int i = 1; i <= TALON_SEGS; i++) {
			double u = i / (double) TALON_SEGS;
			// curve the talon inward as it reaches
			Vec3 at = root.add(along.scale(length * u)).add(curl.scale(length * 0.38 * u * u));
			// Radius tapers to 18% of the width at the tip.
			float r = width * (float) (1 - u * 0.82);
			if (i == TALON_SEGS) {
				FxGeometry.shard(buffer, cam, prev, at, prevR, baseColor, tipColor, alpha);
			} else {
				FxGeometry.cylinder(buffer, cam, prev, at, prevR, r, 6, baseColor,
						FxGeometry.lerpColor(baseColor, tipColor, (float) u), alpha, alpha * 0.9f);
			}
			prev = at;
			prevR = r;
		}
	}

	// a jagged ground fissure from→to — ground-flat, tapering, zigzagging.
	private void groundCrack(VertexConsumer buffer, Vec3 cam, Vec3 from, Vec3 to, double halfWidth,
			int coreColor, int edgeColor, float alpha) {
		Vec3 run = to.subtract(from);
		// A near-zero run has no direction, so there is nothing to draw.
		if (run.lengthSqr() < 1e-6) {
			return;
		}
		Vec3 along = run.normalize();
		// The horizontal perpendicular to the run, so the crack lies flat on the ground.
		Vec3 side = new Vec3(-along.z, 0, along.x);
		Vec3 prev = null;
		double prevW = 0;
		for (int i = 0; i <= SEAM_STEPS; i++) {
			double u = i / (double) SEAM_STEPS;
			// The crack widens from 35% of halfWidth at the source to 100% at the head.
			double taper = 0.35 + 0.65 * u;
			// The jag offsets are fixed at construction, so the zigzag keeps its shape while the
			// crack grows.
			Vec3 at = from.add(run.scale(u)).add(side.scale(seamJag[i] * halfWidth * 3.0));
			double w = halfWidth * taper;
			// The first point only seeds prev; every later point closes one quad, and the quads
			// alternate core and edge colors.
			if (prev != null) {
				FxGeometry.quadFace(buffer, cam,
						prev.x - side.x * prevW, prev.y, prev.z - side.z * prevW,
						prev.x + side.x * prevW, prev.y, prev.z + side.z * prevW,
						at.x + side.x * w, at.y, at.z + side.z * w,
						at.x - side.x * w, at.y, at.z - side.z * w,
						i % 2 == 0 ? coreColor : edgeColor, alpha);
			}
			prev = at;
			prevW = w;
		}
	}
}
