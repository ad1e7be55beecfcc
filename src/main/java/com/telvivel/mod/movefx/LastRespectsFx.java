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
 * <b>Last Respects</b> — a funeral stolen from the dirt.
 *
 * <p>Six tombstones split the ground in a fan in front of the caster, each
 * raising a slender mourning spirit that hovers above its own stone,
 * holding a little flame. On a cue the six spirits stream toward the target
 * as bowed comet-ribbons of pale lamplight and slip through it one after
 * another, each pass a hollow, winter-hued strike of sound and flash,
 * followed by a single cold slam once all of them have passed.
 *
 * <p>The tombstones and the mourners' hoods are drawn in the dark-fog pass;
 * the splits, flames, spirits, trails, flashes and the cold sting are drawn
 * in the lit pass.
 */
final class LastRespectsFx extends AbstractMoveFx {
	// ---- palette ----
	private static final int GRAVE = -6643546;       // worn headstone body
	private static final int GRAVE_DARK = -13354946; // shaded stone / carvings
	private static final int SOIL = -13359076;       // dark earth just turned
	private static final int SPIRIT = -1510657;      // mourning-mote pale rim
	private static final int CHILL = -5792001;       // cold-blue ghost flame
	private static final int CHILL_DEEP = -12372084; // violet flame core
	private static final int HOOD = -16317175;       // mourner's hoods / robes

	// ---- timeline ticks ----
	private static final int FIRST_RISE = 2, RISE_SPACING = 2, RISE_TICKS = 4;
	private static final int BREAK_END = 16;
	private static final int FIRST_WAKE = 17, WAKE_SPACING = 2, WAKE_TICKS = 4;
	private static final int GRIEF_END = 32;
	private static final int CHARGE_START = 32, RUSH_TICKS = 5;
	private static final int LAST_PASS = 40, SETTLE = 42, SINK_TICKS = 9;
	private static final int END = 58;

	// ---- graves & spirits ----
	private static final int STONES = 6;
	private static final double ARC_SPREAD = 0.95;   // radians either side of caster bearing
	private static final int TRAIL_POINTS = 5;
	private static final int HEM_TATTERS = 5;
	private static final int HOOD_RINGS = 2, HOOD_SIDES = 8, BODY_SIDES = 8;
	private static final int CROWN_SIDES = 9;
	private static final int FLASH_LIFE = 7, MAX_FLASHES = 4;
	private static final float POLE = 1.5708f;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	/** One tombstone + its mourner, precomputed frames in the ground plane. */
	private static final class Grave {
		Vec3 base;             // ground point, same y for every stone
		Vec3 face;             // inscribed side faces along this, horizontal
		Vec3 lean;             // stone's up axis, slightly tilted
		float halfWidth, height, thick;
		int rise, wake, sink;  // ticks: stone up, flame lit, stone sinks
		int launch, arrive;    // ticks the spirit leaves / reaches the target
		double bob;            // phase for hover bob & flicker
		double bow;            // signed sideways bow of the flight arc
		boolean passed;
		final Vec3[] trail = new Vec3[TRAIL_POINTS];
		int trailLen;
	}

	/** Cold sympathy flash after each pass strike. */
	private static final class Flash {
		Vec3 at;
		int born;
		float radius;
	}

	private final List<Grave> graves = new ArrayList<>(STONES);
	private final List<Flash> flashes = new ArrayList<>();
	private final Vec3 lateral;        // across the charge line (horizontal)
	private final double bodyW;        // target width from bounds
	private final double groundY;      // shared y of every stone
	private final float end;
	private float cold;                // post-last-pass winter sting, decays
	private boolean closed;

	LastRespectsFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		// Width is held to at least 1.0 so flash radii, impact offsets and the cold rings never
		// collapse for a thin or zero-size target box.
		this.bodyW = Math.max(1.0, targetBox.getSize());
		this.groundY = targetBox.minY;
		// Duration is held to 50..58 ticks, so every timeline constant up to END stays inside the
		// effect's life whatever duration the caller passes.
		this.end = Math.max(50, Math.min(END, duration));
		// Rotating the caster→target direction a quarter turn in the ground plane gives the
		// horizontal axis across the charge line. A straight-up or straight-down direction has no
		// horizontal part, so +X is used instead.
		Vec3 side = new Vec3(-dir.z, 0, dir.x);
		this.lateral = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
		buildGraveyard();
	}

	private void buildGraveyard() {
		// Horizontal distance is held to at least 3, so the reach formula below stays positive
		// when caster and target overlap.
		double span = Math.max(3.0, source.subtract(targetCenter).horizontalDistance());
		// Stones sit about a third of the way out, but never closer than 2 blocks and never past a
		// point bodyW + 1.2 short of the target. Example: span 10 and bodyW 1 give min(3.4, 7.8) =
		// 3.4.
		double reach = Math.max(2.0, Math.min(span * 0.34, span - bodyW - 1.2));
		double floor = groundY;
		for (int i = 0; i < STONES; i++) {
			Grave g = new Grave();
			// This spreads the six stones evenly over ±ARC_SPREAD: i = 0..5 gives -0.95, -0.57,
			// -0.19, 0.19, 0.57 and 0.95 radians.
			double a = -ARC_SPREAD + 2.0 * ARC_SPREAD * (i / (double) (STONES - 1));
			// Each stone's distance from the caster varies randomly between 0.82 and 1.18 times
			// reach.
			double out = reach * (0.82 + rnd.nextDouble() * 0.36);
			Vec3 at = casterFeet().add(bearing(a).scale(out));
			g.base = new Vec3(at.x, floor, at.z);
			Vec3 look = new Vec3(targetCenter.x - at.x, 0, targetCenter.z - at.z);
			g.face = look.lengthSqr() < 1.0e-6 ? dir : look.normalize();
			// The up axis gets a small random tilt both along the facing and across the charge
			// line, and is then renormalised so stone height stays g.height.
			g.lean = new Vec3(
					g.face.x * (rnd.nextDouble() - 0.5) * 0.3, 1.0, g.face.z * (rnd.nextDouble() - 0.5) * 0.3)
					.add(lateral.scale((rnd.nextDouble() - 0.5) * 0.26)).normalize();
			g.halfWidth = (float) (0.34 + rnd.nextDouble() * 0.16);
			g.height = (float) (1.05 + rnd.nextDouble() * 0.55);
			g.thick = (float) (0.10 + rnd.nextDouble() * 0.05);
			// Rises fall on ticks 2, 4, ..., 12. Each lasts RISE_TICKS, so the last stone is fully
			// up at tick 16, which is BREAK_END.
			g.rise = FIRST_RISE + i * RISE_SPACING;
			// Flames wake on ticks 17, 19, ..., 27 and are fully lit by tick 31, just inside
			// GRIEF_END.
			g.wake = FIRST_WAKE + i * WAKE_SPACING;
			// Stones sink one per tick starting at SETTLE (42..47). With SINK_TICKS = 9 the last
			// one is flat by tick 56, before END.
			g.sink = SETTLE + i;
			// i % 3 staggers launches over ticks 32..34, so arrivals fall on 37..39, all before
			// the LAST_PASS slam at 40.
			g.launch = CHARGE_START + (i % 3);
			g.arrive = g.launch + RUSH_TICKS;
			g.bob = rnd.nextDouble() * Math.PI * 2;
			g.bow = (rnd.nextDouble() - 0.5) * 0.7;
			graves.add(g);
		}
	}

	private Vec3 casterFeet() {
		return new Vec3(source.x, groundY, source.z);
	}

	/** Horizontal unit vector at {@code angle} from the caster→target bearing. */
	private Vec3 bearing(double angle) {
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flat.normalize();
		double c = Math.cos(angle), s = Math.sin(angle);
		return new Vec3(flat.x * c - flat.z * s, 0, flat.x * s + flat.z * c).normalize();
	}

	private static float clamp01(float f) {
		return f < 0 ? 0 : (f > 1 ? 1 : f);
	}

	private static float ease(float f) {
		return f * f * (3 - 2 * f);
	}

	// ---------- timeline (pure functions of {@code age}) ----------

	/** 0→1 the stone is standing, sinking back flat after its time. */
	private float standing(Grave g, float t) {
		float up = ease(clamp01((t - g.rise) / RISE_TICKS));
		// Once sinking starts, the stone flattens linearly over SINK_TICKS; before that the sink
		// factor stays at 1.
		float down = t < g.sink ? 1f : Math.max(0f, 1f - (t - g.sink) / (float) SINK_TICKS);
		return up * down;
	}

	/** Top of the standing stone, in world space. */
	private Vec3 crown(Grave g, float t) {
		return g.base.add(g.lean.scale(g.height * standing(g, t)));
	}

	/** 0→1 the flame is burning: lit once the grave wakes, out when the stone sinks. */
	private float candle(Grave g, float t) {
		float lit = clamp01((t - g.wake) / WAKE_TICKS);
		// The flame goes out over 5 ticks, quicker than the stone's 9-tick sink.
		float out = t < g.sink ? 1f : Math.max(0f, 1f - (t - g.sink) / 5f);
		return lit * out;
	}

	/** 0→1 the spirit is present (awake & not yet swallowed by the strike). */
	private float presence(Grave g, float t) {
		float in = clamp01((t - g.wake) / WAKE_TICKS);
		if (t <= g.arrive) return in;
		// After arrival the spirit fades linearly over 10 ticks, so arrivals at 37..39 are gone by
		// ticks 47..49.
		return in * Math.max(0f, 1f - (t - g.arrive) / 10f); // dissolves after the punch
	}

	/** Where the spirit floats while waiting: loose and breathing above the stone. */
	private Vec3 hover(Grave g, float t) {
		double lift = g.height * 0.75 + 0.18 * Math.sin(t * 0.18 + g.bob);
		// The hover point is pinned to the crown as it was at the sink tick, so a spirit that is
		// still visible does not drop with its sinking stone.
		return crown(g, Math.min(t, g.sink)).add(g.lean.scale(lift));
	}

	/** Where the spirit is at tick {@code t}: held, streaming, or absorbed. */
	private Vec3 spiritAt(Grave g, float t) {
		if (t <= g.launch) return hover(g, t);
		// The flight starts from the exact hover point at launch, so the position does not jump
		// when the spirit begins moving.
		Vec3 start = hover(g, g.launch);
		float k = Math.min(1f, (t - g.launch) / (float) RUSH_TICKS);
		Vec3 aim = targetCenter;
		if (k < 1f) {
			Vec3 on = start.add(aim.subtract(start).scale(k));
			// sin(kπ) is 0 at both ends of the flight, so the bow bends the path without shifting
			// its start or end points.
			double swing = Math.sin(k * Math.PI) * g.bow; // outward bow, peaks mid-flight
			return floored(on.add(lateral.scale(swing)));
		}
		// absorbed: keep drifting down the caster's line, then vanish
		double run = (t - g.arrive) * 0.55;
		return floored(aim.add(dir.scale(run)).add(lateral.scale(g.bow * 0.4)));
	}

	/** Keep a spirit point from dipping under the graveyard floor. */
	private Vec3 floored(Vec3 at) {
		double min = groundY + 0.45;
		return at.y < min ? new Vec3(at.x, min, at.z) : at;
	}

	@Override
	protected void onTick() {
		// The decay runs every tick: after 20 ticks 0.88^20 is about 0.08, and renderCold stops
		// drawing below 0.03.
		cold *= 0.88f; // winter sting cools fast

		if (age == 1) {
			channelSelf(40f);
			sound(casterFeet(), SoundEvents.WOLF_GROWL, 0.85f, 0.5f);          // ancestral howl
			sound(casterFeet(), SoundEvents.ROOTED_DIRT_BREAK, 0.8f, 0.5f);
			sound(casterFeet(), SoundEvents.SOUL_ESCAPE.value(), 0.7f, 1.25f); // the lanterns answer
			traumaNear(0.10f, 26);
		}

		// ===== 1. GROUND SPLITS — soft soil and rolling stone =====
		if (age <= BREAK_END) {
			gatherSelf(0.6f);
			for (Grave g : graves) {
				// Ground effects fire only on the one tick a stone begins to rise. Rise ticks
				// never go past 12, so all of them fall inside this branch.
				if (age != g.rise) continue;
				sound(g.base, SoundEvents.GRAVEL_BREAK, 0.85f, 0.45f + rnd.nextFloat() * 0.15f);
				sound(g.base, SoundEvents.DEEPSLATE_BREAK, 0.7f, 0.5f);
				sound(g.base, SoundEvents.STONE_FALL, 0.55f, 0.6f);
				traumaNear(0.08f, 22);
				// turned earth slides outward from the crack
				for (int i = 0; i < 5; i++) {
					Vec3 out = bearing(rnd.nextDouble() * Math.PI * 2);
					puff(g.base.add(out.scale(g.halfWidth * 1.4)).add(0, 0.08, 0),
							out.scale(0.03 + rnd.nextDouble() * 0.02).add(0, 0.035, 0),
							24 + rnd.nextInt(10), 0.26f, 0.035f, SOIL, 0.34f);
				}
				for (int i = 0; i < 4; i++) {
					mote(g.base.add(jitter(g.halfWidth)).add(0, 0.12, 0),
							new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
							14 + rnd.nextInt(6), 0.05f * scale, CHILL, CHILL_DEEP, -0.002f, 0.96f);
				}
			}
			if (age % 4 == 0) sound(casterFeet(), SoundEvents.BONE_BLOCK_BREAK, 0.4f, 0.45f + age * 0.02f);

		// ===== 2. THE GRIEVING — stones stand, flames wake, nothing moves =====
		} else if (age <= GRIEF_END) {
			gatherSelf(0.45f);
			for (Grave g : graves) {
				if (age != g.wake) continue;
				Vec3 at = crown(g, age);
				sound(at, SoundEvents.PHANTOM_AMBIENT, 0.55f, 0.75f + rnd.nextFloat() * 0.35f); // grieving murmur
				sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.6f);
				sound(at, SoundEvents.SOUL_SAND_STEP, 0.4f, 0.55f);
				traumaNear(0.05f, 24);
				for (int i = 0; i < 6; i++) { // flame lighting
					mote(at.add(jitter(0.18)), new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0)
							.add(jitter(0.02)), 14 + rnd.nextInt(8), 0.055f * scale,
							SPIRIT, CHILL, -0.002f, 0.96f);
				}
			}
			if (age % 3 == 0) {
				// The pitch of this beat climbs through the grief phase, from 0.635 at tick 18 to
				// 1.16 at tick 33.
				sound(casterFeet(), SoundEvents.BONE_BLOCK_HIT, 0.3f, 0.6f + (age - BREAK_END) * 0.035f);
			}
			// low candled shimmer drifts between the stones all grief long
			if (age % 5 == 0) {
				Grave g = graves.get(rnd.nextInt(graves.size()));
				Vec3 at = hover(g, age);
				mote(at.add(jitter(0.25)), new Vec3(0, 0.035, 0).add(jitter(0.015)), 18 + rnd.nextInt(8),
						0.05f * scale, SPIRIT, CHILL, -0.002f, 0.97f);
			}
			if (age % 6 == 0) sound(casterFeet(), SoundEvents.WOLF_GROWL, 0.35f, 0.6f); // held-breath hush
			// CHARGE_START equals GRIEF_END, so this cue plays on the last tick of the grief
			// branch, while the first launches happen that same tick.
			if (age == CHARGE_START) {
				sound(casterFeet(), SoundEvents.SOUL_ESCAPE.value(), 0.85f, 1.2f);
				sound(casterFeet(), SoundEvents.BELL_RESONATE, 0.7f, 0.65f);
				traumaNear(0.12f, 28);
			}
			// Launches begin at tick 32, which still falls in this branch, so trails must be
			// recorded here as well as in phase 3.
			rememberTrails();

		// ===== 3. THE ARCHES — spirits weave in one by one, comet after comet =====
		} else {
			if (age == GRIEF_END + 1) {
				thrustSelf(0f);
				sound(casterFeet(), SoundEvents.PHANTOM_SWOOP, 0.85f, 0.55f);          // the cry rejoins
				sound(casterFeet(), SoundEvents.SOUL_SAND_STEP, 0.7f, 0.5f);
			}
			// each spirit's own pass strike, as it reaches the target
			int passes = 0;
			for (Grave g : graves) {
				// The passed flag makes each spirit strike only once, even though age keeps going
				// past its arrive tick.
				if (g.passed || age < g.arrive) continue;
				g.passed = true;
				passes++;
				strikeTarget(0.4f, React.SNAP);
				flash(targetCenter.add(jitter(bodyW * 0.3)));
				// hollow note for the first two passes of this tick — a ghost phasing through bone
				if (passes <= 2) {
					sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 0.55f, 0.8f + rnd.nextFloat() * 0.3f);
					sound(targetCenter, SoundEvents.GLASS_HIT, 0.45f, 1.4f);
				}
				for (int i = 0; i < 6; i++) {
					Vec3 out = jitter(1.0).normalize();
					mote(targetCenter.add(out.scale(bodyW * 0.35)), out.scale(0.1 + rnd.nextDouble() * 0.12),
							12 + rnd.nextInt(6), 0.06f * scale, rnd.nextBoolean() ? SPIRIT : CHILL,
							CHILL_DEEP, 0.002f, 0.95f);
				}
			}
			if (age > GRIEF_END && age < LAST_PASS) {
				pressTarget(0.35f); // building dread while the ranks pass
			}
			// after the passes, a single furious slam
			if (age == LAST_PASS && !closed) {
				closed = true;
				cold = 1.0f;
				strikeTarget(1.3f, React.COWER);
				sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.35f); // the one real blow, dulled to fit
				sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.9f, 0.85f);      // dual voice: hollow + howl
				sound(targetCenter, SoundEvents.PLAYER_HURT_FREEZE, 0.8f, 0.55f);
				sound(targetCenter, SoundEvents.BELL_RESONATE, 0.6f, 1.5f);
				traumaNear(0.7f, 36);
				for (int i = 0; i < 30; i++) {
					Vec3 out = jitter(1.0).normalize();
					mote(targetCenter.add(out.scale(bodyW * 0.3)), out.scale(0.18 + rnd.nextDouble() * 0.24)
							.add(0, 0.06, 0), 18 + rnd.nextInt(12), 0.07f * scale,
							rnd.nextInt(3) == 0 ? CHILL : SPIRIT, CHILL_DEEP, 0.004f, 0.95f);
				}
				for (int i = 0; i < 8; i++) { // a blast of grieving dust
					puff(targetCenter.add(jitter(bodyW * 0.6)), jitter(0.04).add(0, 0.04, 0),
							26 + rnd.nextInt(12), 0.44f, 0.05f, SOIL, 0.3f);
				}
			}
			// the granite seals over the sleeping dead
			for (Grave g : graves) {
				if (age != g.sink) continue;
				sound(g.base, SoundEvents.GRAVEL_BREAK, 0.55f, 0.55f);
				sound(g.base, SoundEvents.ROOTED_DIRT_BREAK, 0.45f, 0.6f);
				for (int i = 0; i < 4; i++) {
					Vec3 out = bearing(rnd.nextDouble() * Math.PI * 2);
					puff(g.base.add(out.scale(g.halfWidth * 1.2)).add(0, 0.06, 0), out.scale(0.02)
							.add(0, 0.025, 0), 22 + rnd.nextInt(10), 0.24f, 0.03f, SOIL, 0.28f);
				}
			}
			if (age > SETTLE && age % 4 == 0) { // a last wisp from a sleeper
				Grave g = graves.get(rnd.nextInt(graves.size()));
				mote(g.base.add(jitter(g.halfWidth * 1.2)).add(0, 0.15, 0),
						new Vec3(0, 0.025, 0).add(jitter(0.012)), 20 + rnd.nextInt(8), 0.045f * scale,
						CHILL, CHILL_DEEP, -0.001f, 0.98f);
			}
			// end is a float, so it is truncated to match the integer age.
			if (age == (int) end - 4) {
				sound(casterFeet(), SoundEvents.BEACON_DEACTIVATE, 0.5f, 0.85f); // the sky can breathe now
			}
			rememberTrails();
			// Flashes older than FLASH_LIFE are dropped here; renderFlashes also skips them by
			// age, so drawing stays correct between ticks.
			flashes.removeIf(f -> age - f.born > FLASH_LIFE);
		}
	}

	private void rememberTrails() {
		for (Grave g : graves) {
			if (age < g.launch) continue;
			Vec3 at = spiritAt(g, age);
			if (g.trailLen == 0) {
				// The first sample fills every trail slot, so the ribbon begins as a single point
				// and not from null or stale points.
				for (int i = 0; i < TRAIL_POINTS; i++) g.trail[i] = at;
				g.trailLen = TRAIL_POINTS;
			} else {
				// Entries are shifted toward the end so trail[0] is always the newest position and
				// the oldest one falls off.
				for (int i = TRAIL_POINTS - 1; i > 0; i--) g.trail[i] = g.trail[i - 1];
				g.trail[0] = at;
			}
		}
	}

	private void flash(Vec3 at) {
		// Only the newest MAX_FLASHES are kept; the oldest is evicted first.
		if (flashes.size() >= MAX_FLASHES) flashes.remove(0);
		Flash f = new Flash();
		f.at = at;
		f.born = age;
		f.radius = (float) Math.max(0.8, bodyW * 0.55);
		flashes.add(f);
	}

	// ---------- lit pass: the mourners (camera-facing ground-plane geometry) ----------

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		renderSplits(buffer, cam, t);
		renderCandles(buffer, cam, camLeft, camUp, t);
		renderMourners(buffer, cam, camLeft, camUp, t);
		renderRank(buffer, cam, camLeft, camUp, t);
		renderFlashes(buffer, cam, camLeft, camUp, t);
		renderCold(buffer, cam, camLeft, camUp, t);
	}

	/** Cold rings where a stone split the ground, fading as it settles. */
	private void renderSplits(VertexConsumer buffer, Vec3 cam, float t) {
		for (Grave g : graves) {
			float s = standing(g, t);
			if (s <= 0.02f) continue;
			float a = 0.45f * s * fade;
			FxGeometry.ring(buffer, cam, g.base.x, g.base.y + 0.05, g.base.z,
					g.halfWidth * 1.9f, 0.10f * scale, CHILL, a, 14);
			FxGeometry.ring(buffer, cam, g.base.x, g.base.y + 0.07, g.base.z,
					g.halfWidth * 1.15f, 0.06f * scale, SPIRIT, a * 0.7f, 12);
		}
	}

	/** Each tombstone's own flame, flickering above the lip. */
	private void renderCandles(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		for (Grave g : graves) {
			float c = candle(g, t);
			if (c <= 0.03f) continue;
			Vec3 at = crown(g, t);
			float flick = (float) Math.sin(t * 0.3 + g.bob);
			FxGeometry.flameLick(buffer, cam, camLeft, camUp, at.x, at.y + 0.04, at.z,
					(0.34f + 0.1f * flick) * c, 0.11f * c, (float) (g.face.x * 0.05),
					(float) (g.face.z * 0.05), CHILL_DEEP, CHILL, SPIRIT, 0.85f * c * fade,
					(float) (t * 0.28 + g.bob), 5);
		}
	}

	/** The mourning figures and their comet trails. */
	private void renderMourners(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		for (Grave g : graves) {
			float p = presence(g, t) * fade;
			if (p <= 0.02f) continue;
			Vec3 at = spiritAt(g, t);
			Vec3 look = heading(g, at, t);
			float h = g.height * 0.95f;
			// robed body tapering toward the neck, faint head above
			Vec3 hem = floored(at.subtract(0, h * 0.55, 0));
			Vec3 neck = at.add(0, h * 0.24, 0);
			FxGeometry.cylinder(buffer, cam, hem, neck, h * 0.34f, h * 0.15f, BODY_SIDES, CHILL,
					SPIRIT, 0.42f * p, 0.72f * p);
			FxGeometry.cylinder(buffer, cam, hem, neck, h * 0.20f, h * 0.08f, BODY_SIDES, SPIRIT,
					SPIRIT, 0.55f * p, 0.85f * p);
			// hem tatters drag below the skirt
			for (int i = 0; i < HEM_TATTERS; i++) {
				double a = Math.PI * 2 / HEM_TATTERS * i + g.bob;
				Vec3 out = lateral.scale(Math.cos(a)).add(dir.scale(Math.sin(a)));
				Vec3 root = hem.add(out.scale(h * 0.30));
				Vec3 tip = root.add(out.scale(h * 0.10)).subtract(0, h * (0.9 + 0.1 * Math.sin(t * 0.3 + a)), 0);
				FxGeometry.shard(buffer, cam, root, hemmed(tip), h * 0.07f, CHILL, SPIRIT, 0.5f * p);
			}
			FxGeometry.sphereBand(buffer, cam, at.add(look.scale(h * 0.06)), UP, h * 0.11f,
					-POLE, POLE, HOOD_RINGS, HOOD_SIDES, SPIRIT, CHILL, 0.9f * p, 0.9f * p);
			// held lantern, dead ahead, brightest of all
			Vec3 lamp = at.add(look.scale(h * 0.28)).subtract(0, h * 0.1, 0);
			FxGeometry.flameLick(buffer, cam, camLeft, camUp, lamp.x, lamp.y, lamp.z, h * 0.34f,
					h * 0.12f, (float) (look.x * 0.04), (float) (look.z * 0.04), CHILL_DEEP, CHILL,
					SPIRIT, 0.85f * p, (float) (t * 0.34 + g.bob), 5);
			// comet trail: stretching body on the wind, head bright, tail fading
			if (g.trailLen > 0 && t > g.launch) {
				FxGeometry.ribbon(buffer, cam, camLeft, camUp, g.trail, h * 0.26f, 0, SPIRIT,
						CHILL_DEEP, 0.45f * p, 0f);
			}
		}
	}

	/** The gathered procession, drawn while the spirits are still present. */
	private void renderRank(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// stand order = grave order
		Vec3[] rank = new Vec3[STONES];
		// The ribbon's width and alpha are averages over all six spirits, so the procession fades
		// as a group rather than spirit by spirit.
		float lit = 0, h = 0;
		for (int i = 0; i < STONES; i++) {
			Grave g = graves.get(i);
			// rank is filled in grave order, left to right across the fan, so the ribbon threads
			// the spirits in stand order.
			rank[i] = spiritAt(g, t);
			lit += presence(g, t);
			h += g.height;
		}
		lit /= STONES;
		h = h / STONES * 0.95f;
		if (lit <= 0.05f) return;
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, rank, h * 0.30f, h * 0.30f, SPIRIT,
				CHILL_DEEP, 0.45f * lit * fade, 0.3f * lit * fade);
	}

	/** Facing: toward the target while waiting, along the charge line once launched. */
	private Vec3 heading(Grave g, Vec3 at, float t) {
		if (t <= g.launch) {
			Vec3 want = targetCenter.subtract(at);
			return want.lengthSqr() < 1.0e-6 ? dir : want.normalize();
		}
		return dir;
	}

	/** Expanding cold flash + ghost sigils at each pass strike. */
	private void renderFlashes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		for (Flash f : flashes) {
			float k = (t - f.born) / (float) FLASH_LIFE;
			if (k < 0 || k >= 1) continue;
			float a = (1f - k) * fade;
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, f.at,
					f.radius * (1.1f + k * 2.2f), 0.13f * (1f - k), SPIRIT, 0.75f * a, 22);
			float half = f.radius * 1.15f;
			MoveFxDraw.camArc(buffer, cam, camLeft, camUp, f.at, half, 0.16f * (1f - k),
					CHILL, 0.6f * a, 10, 0.4, 2.0);
			MoveFxDraw.camArc(buffer, cam, camLeft, camUp, f.at, half, 0.16f * (1f - k),
					CHILL, 0.6f * a, 10, 3.5, 5.1);
		}
	}

	/** The winter sting after the last pass; cools quickly. */
	private void renderCold(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (cold <= 0.03f) return;
		// grow runs from 0 at the slam toward 1 as cold decays, widening the rings while their
		// alpha drops.
		float grow = 1f - cold; // ring eases outward as the sting cools
		FxGeometry.sphereBand(buffer, cam, targetCenter, UP, (float) (bodyW * (0.6 + grow * 1.8)), -POLE, POLE,
				3, 14, CHILL_DEEP, SPIRIT, 0.45f * cold * fade, 0.3f * cold * fade);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, (float) (bodyW * 0.7 + grow * 7.0),
				0.30f, CHILL, 0.6f * cold * fade, 34);
		FxGeometry.ring(buffer, cam, targetCenter.x, groundY + 0.06, targetCenter.z,
				(float) (bodyW * 0.7 + grow * 5.5), 0.4f * scale, SPIRIT, 0.5f * cold * fade, 32);
	}

	// ---------- fog pass: the tombstones sleep on the floor ----------

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (fade <= 0.02f) return;
		for (Grave g : graves) {
			float s = standing(g, t);
			if (s > 0.02f) {
				float h = g.height * s;
				slab(fog, cam, g.base, g.lean, g.face, g.halfWidth, h, g.thick,
						GRAVE, GRAVE_DARK, 0.94f * fade);
				// domed top & a soil shadow at the foot so it reads as stone, not plank
				FxGeometry.sphereBand(fog, cam, g.base.add(g.lean.scale(h)), g.lean,
						g.halfWidth, 0f, POLE, 2, CROWN_SIDES, GRAVE_DARK, GRAVE, 0.94f * fade, 0.9f * fade);
				FxGeometry.sphereBand(fog, cam, g.base, UP, g.halfWidth * 1.7f, 0f, 0.45f, 1,
						BODY_SIDES + 2, SOIL, SOIL, 0.85f * fade, 0.55f * fade);
			}
			// mourner robes obscure the night behind them
			float p = presence(g, t) * fade;
			if (p <= 0.02f) continue;
			Vec3 at = spiritAt(g, t);
			float bh = g.height * 0.95f;
			FxGeometry.sphereBand(fog, cam, at.add(0, bh * 0.26, 0), UP, bh * 0.20f, -0.4f, POLE,
					2, HOOD_SIDES, HOOD, GRAVE_DARK, 0.94f * p, 0.8f * p);
		}
	}

	/** A box-shaped grave slab: {@code up} stands it, {@code look} faces the target. */
	private static void slab(VertexConsumer fog, Vec3 cam, Vec3 base, Vec3 up, Vec3 look,
			float halfWidth, float height, float thick, int color, int dark, float alpha) {
		// up × look gives the slab's width axis. A look parallel to up falls back to +X so the box
		// does not collapse.
		Vec3 side = up.cross(look);
		side = side.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : side.normalize();
		// front is rebuilt perpendicular to both side and up, so the box stays square even though
		// the lean tilts up away from horizontal.
		Vec3 front = side.cross(up);
		front = front.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1) : front.normalize();
		Vec3 top = base.add(up.scale(height));
		Vec3[] p = new Vec3[8];
		for (int i = 0; i < 8; i++) {
			// Bit 0 of the corner index picks base or top, bit 1 picks the width sign and bit 2
			// picks the thickness sign. The face index lists below depend on this encoding.
			Vec3 o = (i & 1) == 0 ? base : top;
			double sx = (i & 2) == 0 ? -halfWidth : halfWidth;
			double sz = (i & 4) == 0 ? -thick : thick;
			p[i] = o.add(side.scale(sx)).add(front.scale(sz));
		}
		// bottom (shadowed), top, and the four side faces
		int[][] faces = {{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}};
		// These weights line up with faces in order; the bottom gets 0.25, so it is drawn mostly
		// in the dark colour.
		float[] shade = {0.25f, 0.95f, 1.0f, 0.4f, 0.65f, 0.55f};
		for (int f = 0; f < faces.length; f++) {
			int c = FxGeometry.lerpColor(dark, color, shade[f]);
			Vec3 a = p[faces[f][0]], b = p[faces[f][1]], cc = p[faces[f][2]], d = p[faces[f][3]];
			FxGeometry.quadFace(fog, cam, a.x, a.y, a.z, b.x, b.y, b.z, cc.x, cc.y, cc.z,
					d.x, d.y, d.z, c, alpha);
		}
	}

	/** Keep a hem tatter tip just above the floor. */
	private Vec3 hemmed(Vec3 at) {
		// This floor sits lower than the one in floored, so tatters can trail almost to the ground
		// while the spirit body stays 0.45 above it.
		double min = groundY + 0.03;
		return at.y < min ? new Vec3(at.x, min, at.z) : at;
	}
}
