package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Grass Pledge. A seed is pressed into the floor; stalks lash upward in quick
 * succession, the outer ones cage the target in a squeeze, and then the whole
 * field withers, topples and scatters in dust.
 *
 * <p><b>Editable bits.</b> The stalk silhouette is {@code thick[]}/{@code height[]}
 * (taper + sway curve); the growth order is {@code sproutTick()}; the cage hinge
 * is {@code squeeze()}; the wither order is {@code topple()}.
 *
 * <p><b>Geometry note.</b> Stalks are one stable spine (base -> tip) per stalk with
 * scalar {@code thick}/{@code height} fields, so the stem, its grain seam and the
 * wither darkening all follow the same curve. The cage hinge bends a stalk's tail
 * past a fixed fraction toward a hook point near the target, so cage stems curl
 * inward instead of tangling.
 */
final class GrassPledgeFx extends AbstractMoveFx {
	// ── palette: living green, straw gold, dark-earth stems ──────────────────
	private static final int STEM             = 0xFF2F7A2C;   // stem green
	private static final int STEM_DARK       = 0xFF14420F;   // stem shadow
	private static final int LEAF             = 0xFF57B23E;   // leaf green
	private static final int SEAM            = 0xFF9BE84F;   // live seam glow
	private static final int SAP             = 0xFFE8F27A;   // pale gold highlight
	private static final int STRAIN         = 0xFFFDFFE4;   // squeeze-strain tint
	private static final int HUSK            = 0xFF6E5A2C;   // seedpod core
	private static final int HUSK_DARK      = 0xFF33290F;   // seedpod shadow
	private static final int DEAD            = 0xFF6B5A30;   // withered stubble
	private static final int DEAD_DARK     = 0xFF3B3119;   // withered stem shadow
	private static final int SOIL            = 0xFF3A2C1E;   // overturned earth
	private static final int DUST           = 0xFF6B5B46;   // departing dust

	// ── authored beats at the 54-tick reference; every clock scales from here ──
	private static final int NOMINAL        = 54;
	private static final int SEED_END    = 14;   // pressed into the soil
	private static final int GROW_END    = 34;   // last stalk done
	private static final int CAGE_END      = 44;   // squeeze releases
	private static final int PRESS_TICK   = 11;   // seed hits the ground
	private static final int STALKS         = 9;
	private static final int RISE              = 6;   // ticks for one stalk to emerge
	private static final int CAGE_STALKS   = 4;   // outer ring that hooks in
	/** Along-stem fraction where a cage stalk starts curling. */
	private static final double CAGE_HINGE = 0.45;
	private static final int CAGE_CLOSE        = 8;
	private static final int SQUEEZE_HIT       = 8;
	private static final double MAX_TOPPLE     = 1.35;
	private static final int BLADES_PER_HINGE  = 3;
	private static final int STALK_SIDES        = 5;   // spine-cylinder segments sides
	private static final int LEAVES_PER_STALK = 2;

	/** One planted stalk: a stable spine from {@code base} straight up by {@code height},
	 *  swaying with {@code phase}, hooking with {@code cage}, falling in {@code fallDir}. */
	private final Vec3[] base = new Vec3[STALKS];
	private final Vec3[] fallDir = new Vec3[STALKS];
	private final double[] height = new double[STALKS];
	private final double[] phase = new double[STALKS];
	/** Base radius in blocks; tapers to 28% at the tip. */
	private final double[] thick = new double[STALKS];
	private final boolean[] cage = new boolean[STALKS];
	private final boolean[] sprouted = new boolean[STALKS];

	/** Reused scratch for stalk spines and blade paths. */
	private final Vec3[] scratch = new Vec3[POINTS];
	private final Vec3[] bladePath = new Vec3[BLADE_POINTS];

	private final double floorY;
	private final Vec3 plantAt;
	private final long seedSeed;
	// authored beats, scaled to this cast's duration via beat()
	private final int seedEnd;
	private final int growEnd;
	private final int cageEnd;
	private final int pressAt;
	private final float stalkStep;
	/** Unit run axis (seed -> target on the ground) and its cross, set in layout(). */
	private Vec3 runAxis = new Vec3(1, 0, 0);
	private Vec3 lateral = new Vec3(0, 0, 1);
	private boolean planted, squeezed;
	private float squeezeFlash;

	GrassPledgeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.floorY = targetBox.minY;
		this.plantAt = new Vec3(source.x, floorY, source.z);
		this.seedEnd = beat(SEED_END);
		// Floor keeps the last sprout at least RISE ticks past seedEnd even on short casts: the
		// last stalk sprouts near seedEnd + (STALKS - 5) ... and still has time to finish before
		// the cage phase starts.
		this.growEnd = Math.max(seedEnd + RISE + STALKS - 5, beat(GROW_END));
		// The cage needs CAGE_CLOSE ticks to close plus two ticks of hold, so cageEnd is never
		// earlier than growEnd + 10, however short the duration.
		this.cageEnd = Math.max(growEnd + CAGE_CLOSE + 2, beat(CAGE_END));
		// Clamped to 2..seedEnd-1 so the press always lands inside the seed phase and after the
		// first tick's setup; the press branch in onTick only runs while age <= seedEnd.
		this.pressAt = Math.max(2, Math.min(seedEnd - 1, beat(PRESS_TICK)));
		// spread the sprouts so the last stalk starts `RISE` ticks before growEnd
		this.stalkStep = Math.max(1f, (growEnd - seedEnd - RISE) / (float) (STALKS - 1));
		this.seedSeed = rnd.nextLong();
		layout();
	}

	/** A NOMINAL-clock beat scaled to this cast's duration. */
	private int beat(int nominal) {
		// Example: a 27-tick cast maps SEED_END 14 to round(7.0) = 7. The floor of 1 keeps every
		// beat after tick 0.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private double bodyW() {
		return Math.max(1, targetBox.getSize());
	}

	private double bodyH() {
		return Math.max(1, targetBox.getYsize());
	}

	private static float clamp01(float v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	// ── layout ────────────────────────────────────────────────────────────────

	/**
	 * Plants the stalk bases along the run from the seed toward the target's feet,
	 * with a seeded lateral scatter, and sets their heights, sway phases and fall
	 * directions.
	 */
	private void layout() {
		Vec3 feet = ground();
		Vec3 toT = new Vec3(feet.x - plantAt.x, 0, feet.z - plantAt.z);
		// A target standing on the plant point gives no direction, so the run falls back to +X
		// instead of normalizing a zero vector.
		runAxis = toT.lengthSqr() > 1e-6 ? toT.normalize() : new Vec3(1, 0, 0);
		lateral = new Vec3(-runAxis.z, 0, runAxis.x);
		// A minimum run of 3 blocks keeps the row spread out even when the target is right beside
		// the caster.
		double run = Math.max(3, toT.length());
		// stalks reach along the run to just short of the body, and none may be
		// planted closer than `free` to the target's center
		double reserve = Math.max(1.0, run - bodyW() * 0.75);
		double free    = bodyW() * 0.7;
		// stalk height scales with the target's body
		double stem  = Math.max(2, bodyH() * 1.25);
		Random r = new Random(seedSeed);
		for (int i = 0; i < STALKS; i++) {
			// Stalks sit from 14% to 100% of the reserved run, so stalk 0 is never on the seed
			// itself.
			double f = 0.14 + 0.86 * (i / (double) (STALKS - 1));
			double side = (r.nextDouble() - 0.5) * bodyW() * 0.55;
			base[i] = plantAt.add(runAxis.scale(reserve * f)).add(lateral.scale(side));
			base[i] = new Vec3(base[i].x, floorY + 0.02, base[i].z);
			double dx = base[i].x - targetCenter.x, dz = base[i].z - targetCenter.z;
			// Any base that falls inside the clearance circle is moved to the circle's edge on the
			// caster's side, along the run axis. Several stalks can end up sharing that point.
			if (dx * dx + dz * dz < free * free) {
				Vec3 clear = new Vec3(targetCenter.x, floorY + 0.02, targetCenter.z)
						.subtract(runAxis.scale(free));
				base[i] = new Vec3(clear.x, floorY + 0.02, clear.z);
			}
			// Height grows with index from 0.5x to 2.1x of the base stem, so the outer cage stalks
			// are the tallest.
			height[i] = stem * (0.5 + 1.6 * (i / (double) (STALKS - 1)));
			thick[i] = 0.16 + height[i] * 0.035;
			phase[i] = r.nextDouble() * Math.PI * 2;
			double a = r.nextDouble() * Math.PI * 2;
			fallDir[i] = new Vec3(Math.cos(a), 0, Math.sin(a));
			// The last CAGE_STALKS indices form the cage. drawSqueeze and the hold motes assume
			// the cage occupies exactly this tail range.
			cage[i] = i >= STALKS - CAGE_STALKS;
		}
	}

	/** Replant the stalk row while the seed is still being pressed; grown stalks stay put. */
	@Override
	protected void onMissed() {
		// Layout re-draws from seedSeed, so scatter, phases and fall directions repeat; only the
		// bases follow the target's new position. Once stalks have grown, their bases are left
		// where they are.
		if (age <= seedEnd) layout();
	}

	// ── growth, squeeze, wither ──────────────────────────────────────────────

	private int sproutTick(int i) {
		return seedEnd + Math.round(i * stalkStep);
	}

	/** 0..1 how grown stalk {@code i} is at tick {@code age}. */
	private float grown(int i, float age) {
		return clamp01((age - sproutTick(i)) / (float) RISE);
	}

	/** Cage squeeze strength - ramps in after growth ends and eases off over six
	 *  ticks once the hold is over. */
	private float squeeze(float age) {
		float in = clamp01((age - growEnd) / (float) CAGE_CLOSE);
		float out = clamp01((age - cageEnd) / 6f);
		// Example: at growEnd + 4 the squeeze is 0.5. At cageEnd + 3 it is multiplied by 0.5, and
		// it reaches zero at cageEnd + 6.
		return in * (1f - out);
	}

	/** 0..1 toppled fraction (collapsed to the floor) for stalk {@code i}. */
	private float topple(int i, float age) {
		float done = cageEnd + i * 0.7f;
		// The topple ramp takes at least 4 ticks, so it never divides by zero or snaps when
		// cageEnd sits at or past duration.
		return clamp01((age - done) / Math.max(4, duration - cageEnd));
	}

	/** Wither front for stalk {@code i}, staggered by stalk index; runs up to 1.15. */
	private float wither(int i, float age) {
		// Scaling the result by 1.15 lets the wither front pass the tip (s = 1), so the colour
		// lerps in drawStalks finish turning dead at the top.
		return clamp01((age - (cageEnd + i * 0.7f)) / Math.max(4f, (duration - cageEnd) * 0.7f)) * 1.15f;
	}

	/** The curl target for cage stalk {@code i}: a hook point on the target's flank. */
	private Vec3 hook(int i, float q) {
		Vec3 in = new Vec3(base[i].x - targetCenter.x, 0, base[i].z - targetCenter.z);
		in = in.lengthSqr() > 1e-6 ? in.normalize() : runAxis;
		// the cage radius tightens with the squeeze (0.85 -> 0.23 of body width),
		// but never closes below 0.55 body widths
		double radius = Math.max(0.55 * bodyW(), bodyW() * (0.85 - 0.62 * q));
		return new Vec3(targetCenter.x, targetBox.minY + bodyH() * 0.88, targetCenter.z)
				.add(in.scale(radius));
	}

	// ── geometry core: one curve, several readings ───────────────────────────

	private static final int POINTS = 8;
	private static final int BLADE_POINTS = 4;

	/**
	 * The stalk's spine point at height fraction {@code s} (0=root,1=tip). The stem
	 * sways laterally, grows straight up by {@code height * s}, bends into the cage
	 * near the tip, and topples past {@code topple} - every field reads this one path.
	 */
	private Vec3 stalkPoint(int i, double s, float age) {
		float g = grown(i, age);
		// Before a stalk sprouts, every spine point collapses onto its base, so ribbons and
		// cylinders have zero length.
		if (g <= 0) return base[i];
		double rise = height[i] * g;                                           // emerges as it grows
		double sway = Math.sin(phase[i] + age * 0.11 + s * 2.4) * rise * 0.05; // lateral sway
		Vec3 p = base[i].add(lateral.scale(sway)).add(0, rise * s, 0);

		// cage hook: the tail past CAGE_HINGE curls toward the target's flank
		float q = squeeze(age);
		if (cage[i] && q > 0 && s > CAGE_HINGE) {
			// Example: with s = 1 and the hinge at 0.45, sCage = 0.55 / 0.55 = 1, so at full
			// squeeze the tip lands exactly on the hook point. Changing CAGE_HINGE means changing
			// 0.55 to match.
			double sCage = (s - CAGE_HINGE) / 0.55;
			Vec3 target = hook(i, q);
			p = p.lerp(target, sCage * q);
		}

		// topple: the spine tips over along fallDir
		float fall = topple(i, age);
		if (fall > 0) {
			Vec3 rel = p.subtract(base[i]);
			// Rotation is about the base, applied to the height component only, so the horizontal
			// sway and cage offsets survive the fall.
			double ang = fall * MAX_TOPPLE;   // ~77 degrees at most
			double cosA = Math.cos(ang), sinA = Math.sin(ang);
			p = base[i].add(rel.x, 0, rel.z)
					.add(fallDir[i].scale(rel.y * sinA))
					.add(0, rel.y * cosA, 0);
		}

		// keep the spine above the floor
		return new Vec3(p.x, Math.max(floorY + 0.03, p.y), p.z);
	}

	/** Fill {@link #scratch} with stalk {@code i}'s spine at tick {@code age}. */
	private void fillStalk(int i, float age) {
		// This overwrites scratch. drawSeams then shifts those points in place, so each caller
		// must refill before reading the spine.
		for (int k = 0; k < POINTS; k++) scratch[k] = stalkPoint(i, k / (double) (POINTS - 1), age);
	}

	/** Stem radius at along fraction {@code s}: linear taper from the root to 28% at the tip. */
	private float stalkRadius(int i, float s) {
		return (float) (thick[i] * (1.0 - 0.72 * s));
	}

	/** The seed's world position: carried from the caster until the press moment,
	 *  then resting on the ground at the plant point. */
	private Vec3 seedAt(float age) {
		// From the press tick onward, the seed rests just above the plant point, so the drawSeal
		// and drawSeed reads at blockT always agree with the tick logic.
		if (age >= pressAt) return plantAt.add(0, 0.1, 0);
		Vec3 held = orbAnchor(source);
		float f = clamp01(age / (float) pressAt);
		Vec3 floor = plantAt.add(0, 0.1, 0);
		// Squaring f eases the seed in: it has covered only 25% of the drop at the halfway time.
		return held.lerp(floor, f * f);   // accelerates down into the ground
	}

	// ── per-tick: channel, seed press, emerge, squeeze, wither ───────────────

	@Override
	protected void onTick() {
		// The decay runs every tick, ahead of any early return, so the flash fades in every phase.
		squeezeFlash *= 0.88f;

		if (age <= seedEnd) {
			if (age == 1) {
				// the caster channels until just after the stalks finish growing
				channelSelf(growEnd + 2f);
				sound(source, SoundEvents.BONE_MEAL_USE, 0.85f, 0.9f);
				sound(source, SoundEvents.GRASS_PLACE, 0.6f, 0.7f);
			}
			gatherSelf(0.6f);
			// channel: the seed travels from the caster and presses into the floor
			if (age < pressAt && age % 3 == 0) {
				Vec3 at = seedAt(age);
				mote(at.add(jitter(0.2)), jitter(0.03).add(0, 0.02, 0),
						12 + rnd.nextInt(6), 0.045f * scale, SEAM, STEM, -0.002f, 0.94f);
			}
			// The planted flag makes the press fire once, even if age hits pressAt again.
			if (age == pressAt && !planted) {
				planted = true;
				crushSelf();   // the press is the peak of the wind-up
				sound(plantAt, SoundEvents.ROOTED_DIRT_PLACE, 1f, 0.6f);
				sound(plantAt, SoundEvents.GRAVEL_BREAK, 0.7f, 0.5f);
				sound(plantAt, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.5f);
				traumaNear(0.1f, 22);   // ground ram
				// dirt kicked out around the press
				for (int i = 0; i < 8; i++) {
					double ang = rnd.nextDouble() * Math.PI * 2;
					Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
					puff(plantAt.add(out.scale(0.35)).add(0, 0.1, 0),
							out.scale(0.04).add(0, 0.03, 0), 22 + rnd.nextInt(10), 0.26f, 0.035f, SOIL, 0.3f);
				}
			}
			// once pressed, sap motes keep rising from the planted seed
			if (planted && age % 2 == 0) {
				mote(plantAt.add(jitter(0.35)).add(0, 0.06, 0),
						new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
						14 + rnd.nextInt(8), 0.05f * scale, SEAM, SAP, -0.003f, 0.95f);
			}
			// Each phase returns early, so exactly one phase body runs per tick.
			return;
		}

		if (age <= growEnd) {
			// the caster braces while the stalks rise
			braceSelf(0.6f);
			// emergence: stalks rise in quick succession
			for (int i = 0; i < STALKS; i++) {
				// Catch-up check with >=: if a tick is skipped, every overdue stalk still sprouts,
				// once each.
				if (!sprouted[i] && age >= sproutTick(i)) {
					sprouted[i] = true;
					sprout(i);
				}
			}
			// a steady creak from the soil under the stalks
			if (age % 4 == 2) {
				sound(base[rnd.nextInt(STALKS)], SoundEvents.CAVE_VINES_BREAK,
						0.4f, 0.6f + rnd.nextFloat() * 0.3f);
			}
			// growing stalks shed motes from their tips
			for (int k = 0; k < 2; k++) {
				int i = rnd.nextInt(STALKS);
				float g = grown(i, age);
				// Only stalks still mid-rise shed tip motes. Fully grown and barely started stalks
				// are skipped, and the loop tries again with another random index.
				if (g <= 0.05f || g >= 1f) continue;
				Vec3 tip = stalkPoint(i, g * 0.98, age);   // top of the emerged rise
				mote(tip.add(jitter(0.12)), jitter(0.03).add(0, 0.05, 0),
						12 + rnd.nextInt(8), 0.055f * scale, SAP, SEAM, -0.004f, 0.95f);
			}
			traumaNear(0.02f, 24);   // gentle rustle as the field rises
			return;
		}

		if (age <= cageEnd) {
			// ── the squeeze: the cage snaps inward onto the target (one hit) ──
			if (age == growEnd + 1) {
				sound(targetCenter, SoundEvents.BAMBOO_BREAK, 0.9f, 0.45f);
				sound(targetCenter, SoundEvents.CAVE_VINES_BREAK, 0.9f, 0.5f);
				sound(targetCenter, SoundEvents.WOOD_BREAK, 0.7f, 0.4f);
				thrustSelf(0f);   // the lash-out toward the target
			}
			// strain creaks on the two ticks before the cage closes
			if (age == growEnd + CAGE_CLOSE - 2 || age == growEnd + CAGE_CLOSE - 1) {
				sound(targetCenter, SoundEvents.BAMBOO_WOOD_HIT, 0.7f, 0.42f);
				sound(targetCenter, SoundEvents.CAVE_VINES_BREAK, 0.5f, 0.45f);
			}
			// The squeezed flag means the hit lands once. With cageEnd >= growEnd + 10, this tick
			// always falls inside the cage phase.
			if (age == growEnd + CAGE_CLOSE && !squeezed) {
				squeezed = true;
				squeezeFlash = 1f;
				strikeTarget(1.5f, (AbstractMoveFx.React.CRUMPLE));
				traumaNear(0.8f, 34);   // full mesh closing
				sound(impactPoint, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.55f);
				sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 1f, 0.5f);
				sound(impactPoint, SoundEvents.WOOD_BREAK, 0.9f, 0.4f);
				sound(impactPoint, SoundEvents.CROP_BREAK, 0.8f, 0.45f);
				// the squeeze: leaf and sap bursting off the target's body
				for (int i = 0; i < 34; i++) {
					Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
					mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.28).add(0, 0.16, 0),
							18 + rnd.nextInt(12), 0.08f * scale, rnd.nextInt(3) == 0 ? SAP : LEAF, SEAM, 0.024f, 0.96f);
				}
				// soil kicked up under the target
				for (int i = 0; i < 10; i++) {
					puff(ground().add(jitter(bodyW() * 0.9)).add(0, 0.25, 0),
							jitter(0.05).add(0, 0.07, 0), 28 + rnd.nextInt(14), 0.42f, 0.055f, SOIL, 0.34f);
				}
			}
			// hold: stalks strain, sap motes bleed through the crush
			if (age <= cageEnd) {
				pressTarget(0.7f);   // the cage keeps its grip
				if (age % 4 == 0) {
					sound(targetCenter, SoundEvents.BAMBOO_WOOD_HIT, 0.5f, 0.4f + rnd.nextFloat() * 0.2f);
				}
				for (int k = 0; k < 2; k++) {
					// Picks only from the cage tail, indices STALKS - CAGE_STALKS through STALKS -
					// 1.
					int i = STALKS - 1 - rnd.nextInt(CAGE_STALKS);
					Vec3 inside = stalkPoint(i, 0.6 + rnd.nextDouble() * 0.35, age);
					mote(inside.add(jitter(0.12)), jitter(0.04),
							10 + rnd.nextInt(6), 0.05f * scale, STRAIN, SEAM, 0.006f, 0.94f);
				}
				return;
			}
		}

		// ── wither: stalks topple to the floor and crumble into dust ─────────────
		if (age == cageEnd + 1) {
			// wilt groan as the cage lets go
			sound(ground(), SoundEvents.VINE_BREAK, 0.9f, 0.45f);
			sound(ground(), SoundEvents.GRASS_BREAK, 0.8f, 0.5f);
			recoilSelf(0.4f, 0f);
			swaySelf(2, 14f);
		}
		if (age % 3 == 0) {
			int i = rnd.nextInt(STALKS);
			// rustle and crumble as the stalks keel over
			sound(base[i], SoundEvents.CROP_BREAK, 0.45f, 0.4f + rnd.nextFloat() * 0.25f);
			puff(base[i].add(jitter(0.3)).add(0, 0.12, 0), new Vec3(0, 0.035, 0).add(jitter(0.02)),
					24 + rnd.nextInt(12), 0.28f, 0.04f, i % 2 == 0 ? SOIL : DUST, 0.26f);
		}
		if (age % 2 == 1) {
			int i = rnd.nextInt(STALKS);
			float w = wither(i, age);
			// Skips stalks the front hasn't reached, and those whose front is past the tip. The
			// sample point is capped at 0.95 so motes shed from the stem, not the exact tip.
			if (w > 0.05f && w < 1.1f) {
				mote(stalkPoint(i, Math.min(0.95, w), age).add(jitter(0.12)),
						new Vec3(0, -0.03, 0).add(jitter(0.03)),
						16 + rnd.nextInt(10), 0.05f * scale, DEAD, SOIL, 0.012f, 0.96f);
			}
		}
	}

	/** One stalk breaking the floor: sounds, kicked-out soil and rising sap. */
	private void sprout(int i) {
		// later stalks sound higher and shake harder
		float surge = i / (float) (STALKS - 1);
		sound(base[i], SoundEvents.CROP_BREAK, 0.8f, 0.72f + surge * 0.85f);
		sound(base[i], SoundEvents.ROOTED_DIRT_BREAK, 0.55f, 0.55f + surge * 0.4f);
		if (i % 3 == 0) sound(base[i], SoundEvents.GRASS_BREAK, 0.5f, 0.8f + surge * 0.5f);
		traumaNear(0.04f + 0.05f * surge, 26);   // stems snapping through the floor
		// soil kicked out around the breaking point
		for (int k = 0; k < 6; k++) {
			double ang = rnd.nextDouble() * Math.PI * 2;
			Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
			puff(base[i].add(out.scale(thick[i] * 1.6)).add(0, 0.08, 0),
					out.scale(0.035).add(0, 0.04, 0), 20 + rnd.nextInt(10), 0.24f, 0.035f, SOIL, 0.3f);
		}
		// sap rising from the stalk's base as it breaks the soil
		for (int k = 0; k < 5; k++) {
			mote(base[i].add(jitter(thick[i] * 1.4)).add(0, 0.1, 0),
					new Vec3(0, 0.08 + rnd.nextDouble() * 0.07, 0).add(jitter(0.03)),
					12 + rnd.nextInt(8), 0.05f * scale, SEAM, SAP, -0.003f, 0.95f);
		}
	}

	// ── rendering ─────────────────────────────────────────────────────────────
	// The rendered geometry reads the same spines as the per-tick effects: the
	// grain seam is the spine offset just past the stem surface toward the camera.
	// Tune surfaces: stalkPoint() (shape + cage hinge + topple), thick[] (silhouette).

	/** Glowing layer: the seed seal, the grain seams and the squeeze. */
	@Override
	protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float blockT) {
		// seed ring, then the living ring where the stalks root
		drawSeal(c, cam, camLeft, camUp, blockT);
		// grain seams (the stems themselves live in renderDark)
		drawSeams(c, cam, camLeft, camUp, blockT);
		drawSqueeze(c, cam, camLeft, camUp, blockT);
	}

	/**
	 * A ring around the seed while it travels, then a living ring and disc on the
	 * floor once pressed, fading out after growth ends.
	 */
	private void drawSeal(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float blockT) {
		if (!planted) {
			Vec3 at = seedAt(blockT);
			float f = clamp01(blockT / (float) pressAt);
			MoveFxDraw.camRing(c, cam, camLeft, camUp, at, 0.26f * scale * (0.5f + f), 0.05f * scale, SEAM,
					0.55f * fade, 16);
			return;
		}
		// The floor ring fades over 16 ticks after growth ends.
		float settle = Math.max(0f, 1f - clamp01((blockT - growEnd) / 16f));
		if (settle <= 0.03f) return;
		// a low living ring around the plant point
		FxGeometry.ring(c, cam, plantAt.x, floorY + 0.04, plantAt.z,
				(float) (0.55 + 0.35 * Math.sin(blockT * 0.18)), 0.12f * scale, SEAM, 0.45f * settle * fade, 24);
		// a faint disc under the ring
		FxGeometry.disc(c, cam, new Vec3(plantAt.x, floorY + 0.03, plantAt.z), new Vec3(0, 1, 0),
				0.42f * scale, 14, SAP, STEM, 0.30f * settle * fade, 0f);
	}

	/**
	 * Grain seam ribbon along each grown stalk, offset just past the stem surface
	 * toward the camera, plus a glowing shoot at each still-growing tip. The seam
	 * and stem read the same spine.
	 */
	private void drawSeams(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float blockT) {
		for (int i = 0; i < STALKS; i++) {
			float g = grown(i, blockT);
			if (g <= 0.02f) continue;
			float wither = wither(i, blockT);
			// seam colours fade toward dead as the stalk withers
			int liveStem  = FxGeometry.lerpColor(SEAM, DEAD, clamp01(wither));
			int liveShade = FxGeometry.lerpColor(STEM, DEAD_DARK, clamp01(wither));
			fillStalk(i, blockT);
			// the grain seam: the spine pushed out by the stem radius toward the camera
			Vec3 toCam = new Vec3(cam.x - base[i].x, 0, cam.z - base[i].z);
			toCam = toCam.lengthSqr() > 1e-6 ? toCam.normalize() : lateral;
			for (int k = 0; k < POINTS; k++) {
				float s = k / (float) (POINTS - 1);
				scratch[k] = scratch[k].add(toCam.scale(stalkRadius(i, s) * 1.08));
			}
			FxGeometry.ribbon(c, cam, camLeft, camUp, scratch,
					0.12f * scale, 0.04f * scale, liveShade, liveStem, 0.75f * fade, 1f * fade);
			// glow at the growing tip
			if (g < 1f) {
				Vec3 tip = stalkPoint(i, g * 0.98, blockT);
				FxGeometry.puff(c, cam, camLeft, camUp, tip.x, tip.y, tip.z,
						(float) (thick[i] * 1.5), SAP, SEAM, 0.55f * fade, 10);
				// the new shoot just past the visible tip
				FxGeometry.shard(c, cam, tip, tip.add(0, thick[i] * 2.4, 0),
						(float) (thick[i] * 0.5), SEAM, SAP, 0.7f * fade);
			}
		}
	}

	/**
	 * Cage strain during the hold, then the release flash: the ring of hooks, the
	 * blades folding down from the hinges, and the impact rings.
	 */
	private void drawSqueeze(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float blockT) {
		float s = squeeze(blockT);
		// the hold: cage stalks keep gripping
		if (s > 0.03f && blockT <= cageEnd) {
			for (int i = STALKS - CAGE_STALKS; i < STALKS; i++) {
				if (grown(i, blockT) <= 0.5f) continue;
				// strain-tinted segment over the hinge
				Vec3 hingeBase = stalkPoint(i, CAGE_HINGE, blockT);
				Vec3 hingeTip = stalkPoint(i, CAGE_HINGE + 0.14, blockT);
				FxGeometry.segment(c, cam, camLeft, camUp, hingeBase, hingeTip,
						(float) (thick[i] * (1.6 + 1.6 * s)), STRAIN, 0.55f * s * fade);
			}
			// crush ring around the target's feet, tightening with the hold
			FxGeometry.ring(c, cam, targetCenter.x, targetBox.minY + 0.05, targetCenter.z,
					(float) (bodyW() * (1.2 - 0.45 * s)), 0.22f * scale, SEAM, 0.40f * s * fade, 28);
		}
		if (squeezeFlash <= 0.03f) return;
		// the instant after: the hinges swing outward and the blades fold down
		float u = squeezeFlash;                 // decays from 1 each tick
		float open = 1f - u;                    // how far the mesh has given
		// The flash adds up to 0.35 of squeeze, so the hooks stay drawn inward while the real
		// squeeze is easing off.
		float s2 = Math.min(1f, squeeze(blockT) + 0.35f * u);

		// the cage ring: a closed polygon of strained hooks around the target
		int cageFirst = STALKS - CAGE_STALKS;
		for (int k = 0; k < CAGE_STALKS; k++) {
			int i = cageFirst + k;
			// Wraps the last cage stalk back to the first, which closes the polygon.
			int j = cageFirst + (k + 1) % CAGE_STALKS;
			if (grown(i, blockT) <= 0.5f || grown(j, blockT) <= 0.5f) continue;
			float ri = (float) (thick[i] * (0.8 + 0.9 * u));
			float rj = (float) (thick[j] * (0.8 + 0.9 * u));
			FxGeometry.cylinder(c, cam, hook(i, s2), hook(j, s2), ri, rj, 6,
					STRAIN, SEAM, 0.85f * u * fade, 0.6f * u * fade);
		}
		// toppled blades: each cage stalk sheds blades from its hinge that fold
		// outward and drop toward the floor
		for (int i = cageFirst; i < STALKS; i++) {
			if (grown(i, blockT) <= 0.5f) continue;
			Vec3 hingePt = stalkPoint(i, CAGE_HINGE, blockT);
			Vec3 fw = new Vec3(base[i].x - targetCenter.x, 0, base[i].z - targetCenter.z);
			fw = fw.lengthSqr() > 1e-6 ? fw.normalize() : runAxis;
			Vec3 fwRight = new Vec3(-fw.z, 0, fw.x);
			// The fall scales with how far the mesh has opened, and the blade tips drop by
			// fell*f*f, so at open = 1 the tips reach the floor.
			double fell = Math.max(0, hingePt.y - floorY) * open;
			for (int b = 0; b < BLADES_PER_HINGE; b++) {
				double side = (b - 1.0) * 0.55;
				// each blade sweeps out along the stalk's own radial
				Vec3 dir = fw.scale(0.30).add(fwRight.scale(side)).scale(bodyW() * 0.32);
				for (int pi = 0; pi < BLADE_POINTS; pi++) {
					double f = pi / (double) (BLADE_POINTS - 1);
					double bow = Math.sin(f * 2.0 + b + i) * thick[i] * 1.8 * open;
					Vec3 p = hingePt.add(dir.scale(f * open)).add(fwRight.scale(bow))
							.add(0, -fell * f * f, 0);   // drops the tip hardest
					bladePath[pi] = new Vec3(p.x, Math.max(floorY + 0.04, p.y), p.z);
				}
				// a blade tapering from a heavy butt to a fine point
				FxGeometry.ribbon(c, cam, camLeft, camUp, bladePath, (float) (thick[i] * 1.7),
						(float) (thick[i] * 0.35), LEAF, DEAD, 0.80f * u * fade, 0.25f * u * fade);
			}
		}
		// a short glint at the impact point
		float glint = (float) Math.min(0.30, bodyW() * 0.12 * u);
		FxGeometry.starBurst(c, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
				glint, glint * 0.3f, 8, SAP, STRAIN, 0.28f * u * fade, blockT * 0.18f);
		// the squeeze rebounding: rings racing out from the impact and across the floor
		MoveFxDraw.camRing(c, cam, camLeft, camUp, impactPoint, (float) (bodyW() * (0.7 + open * 4.0)),
				0.24f * scale, SEAM, 0.55f * u * fade, 28);
		FxGeometry.ring(c, cam, targetCenter.x, targetBox.minY + 0.06, targetCenter.z,
				(float) (bodyW() * 0.9 + open * 7.0), 0.55f * scale, LEAF, 0.45f * u * fade, 34);
	}

	// ── darkened fog ──────────────────────────────────────────────────────────
	// Solid geometry: the seed and the tapered stalk spines with their leaves.

	@Override
	protected void renderDark(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float blockT) {
		drawSeed(c, cam, blockT);
		drawStalks(c, cam, camLeft, camUp, blockT);
	}

	/** The seed until shortly after the press: a tumbling grain with a sprout quill,
	 *  riding the same seedAt() arc as the glow ring. */
	private void drawSeed(VertexConsumer c, Vec3 cam, float blockT) {
		// Drawn for two ticks past the press so the grain visibly sinks in before it vanishes.
		if (blockT > pressAt + 2) return;   // pressed into the soil
		Vec3 at = seedAt(blockT);
		double spin = blockT * 0.22;
		// an oblate grain
		FxGeometry.boulder(c, cam, at, 0.15f * scale, 0.11f * scale, 0.12f * scale,
				0.22f, seedSeed, spin, HUSK, HUSK_DARK, 0.95f * fade);
		// a short green sprout quill piercing above the grain
		Vec3 leafTip = at.add(Math.cos(spin) * 0.16, 0.3, Math.sin(spin) * 0.16);
		FxGeometry.shard(c, cam, at.add(0, 0.08, 0), leafTip, 0.06f * scale, HUSK_DARK, LEAF, 0.9f * fade);
	}

	/**
	 * Each emerged stalk as a tapered dark cylinder-chain plus two leaf shards
	 * angled out and up, following the same spine as the seams.
	 */
	private void drawStalks(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float blockT) {
		for (int i = 0; i < STALKS; i++) {
			float g = grown(i, blockT);
			if (g <= 0.02f) continue;
			float wither = wither(i, blockT);
			fillStalk(i, blockT);
			// taper radius = thick[i] * (1 - 0.72*f), darkening from the base up as it withers
			for (int k = 0; k < POINTS - 1; k++) {
				float f0 = k / (float) (POINTS - 1);
				float f1 = (k + 1) / (float) (POINTS - 1);
				// Each segment turns dead once the wither front passes it; the *3 makes the blend
				// complete within a third of the stalk.
				int c0 = FxGeometry.lerpColor(STEM_DARK, DEAD_DARK, clamp01((wither - f0) * 3f));
				int c1 = FxGeometry.lerpColor(STEM, DEAD, clamp01((wither - f1) * 3f));
				FxGeometry.cylinder(c, cam, scratch[k], scratch[k + 1],
						stalkRadius(i, f0), stalkRadius(i, f1), STALK_SIDES, c0, c1, 0.96f * fade, 0.96f * fade);
			}
			// leaf shards angled out and up, on alternating sides
			for (int L = 0; L < LEAVES_PER_STALK; L++) {
				double f = 0.38 + 0.30 * L;   // 38% and 68% up the stem
				// For POINTS = 8 this picks spine indices 3 and 5.
				int k = Math.min(POINTS - 1, (int) Math.round(f * (POINTS - 1)));
				Vec3 at = scratch[k];
				int side = (L % 2 == 0) ? 1 : -1;
				Vec3 outward = lateral.scale(side * 0.85).add(runAxis.scale(side * 0.35))
						.add(0, 0.45, 0).normalize();   // out and up
				Vec3 tip = at.add(outward.scale(thick[i] * 5.5 + 0.35));
				// Leaves on a toppled stalk can point below ground, so the tip is clamped to just
				// above the floor.
				if (tip.y < floorY + 0.05) tip = new Vec3(tip.x, floorY + 0.05, tip.z);
				// the leaf withers in step with the stem
				int fresh = FxGeometry.lerpColor(LEAF, DEAD, clamp01((wither - (float) f) * 3f));
				FxGeometry.shard(c, cam, at, tip, (float) (thick[i] * 0.7), STEM_DARK, fresh, 0.93f * fade);
			}
		}
	}

}
