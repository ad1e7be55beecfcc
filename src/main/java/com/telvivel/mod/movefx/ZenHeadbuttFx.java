/*
 * Plays a three-phase headbutt effect timed by the inherited age counter against the thresholds
 * focusEnd, driveEnd and hitEnd set in the constructor. onTick runs the focus act and then the
 * drive act, fires headbutt() once when driveEnd is reached, and runs the daze act after hitEnd.
 * The tick methods write the shared fields focus, converge, focusDisc and flash, plus the Daze
 * list. The render methods only read that state to size and fade the halos, the brow disc, the hit
 * flash and the daze rings.
 */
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
 * Zen headbutt effect: tilted halo rings gather focus at the user's brow and converge into a
 * disc facing the aim, then a flash strikes the target, after which daze rings rise and spin
 * over the target's head.
 */
final class ZenHeadbuttFx extends AbstractMoveFx {
	private static final int WHITE = 0xFFFFF2FF;
	private static final int MAGENTA = 0xFFFF5CE0;
	private static final int MAG_DEEP = 0xFF7A1FA8;
	private static final int GOLD = 0xFFFFD98A;
	private static final int HAZE = 0xFF2A1638;
	/**
	 * Fractions of the duration at which the focus, drive and hit phases end. The constructor
	 * enforces minimum gaps, so short durations stretch these phases.
	 */
	private static final float FOCUS_END_F = 0.29f;
	private static final float DRIVE_END_F = 0.54f;
	private static final float HIT_END_F = 0.667f;
	private static final int HALO_SIDES = 28;
	/**
	 * Joining each of the six points to the one two steps ahead draws two overlapping triangles,
	 * 0-2-4 and 1-3-5.
	 */
	private static final int SIGIL_POINTS = 6;
	private static final int SIGIL_STRIDE = 2;
	/**
	 * Three hoops start HIT_HOOP_GAP ticks apart from driveEnd onwards, and each expands over
	 * HIT_HOOP_LIFE ticks.
	 */
	private static final int HIT_HOOPS = 3;
	private static final int HIT_HOOP_GAP = 2;
	private static final int HIT_RINGS = 4;
	private static final float HIT_HOOP_LIFE = 12f;
	/**
	 * A daze ring spawns every DAZE_PERIOD ticks after hitEnd and lives DAZE_LIFE ticks. MAX_DAZE
	 * caps how many are held at once.
	 */
	private static final int DAZE_PERIOD = 3;
	private static final float DAZE_LIFE = 16f;
	private static final int MAX_DAZE = 7;
	/**
	 * Latitude bound for the dark sphere band, so that it covers a hemisphere.
	 */
	private static final float POLE = 1.5708f;
	private static final int FOCUS_SPOKES = 8;
	private static final float BEAD_LAT = 1.3f;

	/** A daze ring spawned over the target's head after the hit. */
	private static final class Daze {
		Vec3 at;
		Vec3 axis;
		float radius;
		double wobble;
		/**
		 * Tick of spawning, used for both growth and expiry.
		 */
		int born;
	}

	private final Entity user;
	private final List<Daze> dazes = new ArrayList<>();

	private final int focusEnd;
	private final int driveEnd;
	private final int hitEnd;

	/**
	 * focus ramps 0 to 1 during the focus act and decays afterwards. converge pulls the halo axes
	 * onto the aim. focusDisc scales the brow disc. flash decays by 0.82 each tick after the hit.
	 */
	private float focus;
	private float converge;
	private float focusDisc;
	private float flash;
	private boolean drove;
	/**
	 * drove and struck make the drive sounds and the headbutt fire only once.
	 */
	private boolean struck;
	private Vec3 hitAt;

	ZenHeadbuttFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
			float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		// Example with duration 40: focusEnd = round(11.6) = 12, driveEnd = max(20, 22) = 22,
		// hitEnd = max(26, 27) = 27. With duration 10 the minimums give 6, 14 and 18, which run
		// past the duration.
		this.focusEnd = Math.max(6, Math.round(duration * FOCUS_END_F));
		this.driveEnd = Math.max(focusEnd + 8, Math.round(duration * DRIVE_END_F));
		this.hitEnd = Math.max(driveEnd + 4, Math.round(duration * HIT_END_F));
	}

	/**
	 * Falls back to a 1-wide box around source, from 1 below to 0.5 above, when the user is null
	 * or removed.
	 */
	private AABB body() {
		return user == null || user.isRemoved()
				? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
				: drawnBox(user);
	}

	private Vec3 brow() {
		AABB b = body();
		// Lifts source by 8% of the body height, but never lower than 0.4 above the box floor.
		Vec3 p = source.add(0, b.getYsize() * 0.08, 0);
		return new Vec3(p.x, Math.max(p.y, b.minY + 0.4), p.z);
	}

	private double haloSize() {
		// AABB.getSize averages the three side lengths. For a 0.6×1.8×0.6 box this gives 1.0 ×
		// 0.52 = 0.52, so the 0.55 floor applies.
		return Math.max(0.55, body().getSize() * 0.52);
	}

	/** Axis of a tilted halo ring, spinning around the aim and pulled onto it as {@code converge} rises. */
	private Vec3 haloAxis(float t, double phase, double tilt) {
		// tilt is the angle away from the aim. The sideways part spins slowly with t, and phase
		// offsets each ring.
		Vec3 side = aroundAim(t * 0.07 + phase).scale(Math.sin(tilt));
		Vec3 axis = dir.scale(Math.cos(tilt)).add(side);
		// Guards a near-zero axis before normalising.
		axis = axis.lengthSqr() < 1.0e-6 ? dir : axis.normalize();
		// Blends towards dir linearly. At converge 1 every halo faces straight along the aim.
		return axis.scale(1.0 - converge).add(dir.scale(converge)).normalize();
	}

	/** Two unit vectors spanning the plane perpendicular to {@code axis}. */
	private static Vec3[] frame(Vec3 axis) {
		Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : axis.normalize();
		// Picks a reference that is not nearly parallel to the axis, so the cross product stays
		// well-defined.
		Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		Vec3 u = a.cross(ref).normalize();
		return new Vec3[] {u, a.cross(u).normalize()};
	}

	/** Flat ring of quads around an arbitrary axis, shaded from its inner to its outer edge. */
	private static void haloRing(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
			float radius, float thick, double roll, int innerColour, int outerColour,
			float innerAlpha, float outerAlpha) {
		Vec3[] f = frame(axis);
		// Clamps the inner radius so a ring thicker than its diameter does not invert.
		float r0 = Math.max(0.02f, radius - thick / 2f);
		float r1 = radius + thick / 2f;
		for (int i = 0; i < HALO_SIDES; i++) {
			double a0 = roll + Math.PI * 2 / HALO_SIDES * i;
			double a1 = roll + Math.PI * 2 / HALO_SIDES * (i + 1);
			Vec3 d0 = f[0].scale(Math.cos(a0)).add(f[1].scale(Math.sin(a0)));
			Vec3 d1 = f[0].scale(Math.cos(a1)).add(f[1].scale(Math.sin(a1)));
			Vec3 p0 = center.add(d0.scale(r0));
			Vec3 p1 = center.add(d0.scale(r1));
			Vec3 p2 = center.add(d1.scale(r1));
			Vec3 p3 = center.add(d1.scale(r0));
			FxGeometry.quadShaded(buffer, cam,
					p0.x, p0.y, p0.z, innerColour, innerAlpha,
					p1.x, p1.y, p1.z, outerColour, outerAlpha,
					p2.x, p2.y, p2.z, outerColour, outerAlpha,
					p3.x, p3.y, p3.z, innerColour, innerAlpha);
		}
	}

	/** A point on a halo ring's line, {@code r} out from the centre at azimuth {@code a}. */
	private static Vec3 onHalo(Vec3 center, Vec3[] f, float r, double a) {
		return center.add(f[0].scale(Math.cos(a) * r)).add(f[1].scale(Math.sin(a) * r));
	}

	@Override
	protected void onTick() {
		// Decays before headbutt may set flash to 1, so the strike tick keeps its full flash.
		flash *= 0.82f;
		Vec3 brow = brow();
		if (age <= focusEnd) {
			focusAct(brow);
		} else if (age <= driveEnd) {
			driveAct(brow);
		}
		// Uses >= rather than == so the strike still happens if driveEnd is passed. It runs in the
		// same tick as the last drive act and overrides that act's converge and focusDisc with 1.
		if (age >= driveEnd && !struck) {
			headbutt();
		}
		if (age > hitEnd) {
			dazeAct();
		}
		// Expires rings older than DAZE_LIFE. drawDazes already skips them once they reach that
		// age.
		dazes.removeIf(d -> age - d.born > DAZE_LIFE);
	}

	private void focusAct(Vec3 brow) {
		// Linear 0 to 1, reaching 1 exactly at focusEnd.
		focus = (float) age / focusEnd;
		gatherSelf(0.8f);
		if (age == 1) {
			sound(brow, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.85f, 1.25f);
			sound(brow, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.8f);
		}
		if (age % 3 == 0) {
			// Bell and beacon pitches climb with focus, every third tick.
			sound(brow, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.15f + focus * 0.85f);
			sound(brow, SoundEvents.BEACON_AMBIENT, 0.28f, 1.3f + focus * 0.6f);
		}
		// The gathering radius shrinks from 1.8 to 1.1 halo sizes as focus rises. Motes start
		// there and drift inwards at 0.13 per tick towards the brow.
		double r = haloSize() * (1.8 - focus * 0.7);
		for (int i = 0; i < 3; i++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			Vec3 out = aroundAim(a).add(jitter(0.25)).normalize().scale(r);
			mote(brow.add(out), out.normalize().scale(-0.13), 9, 0.05f * scale,
					MAGENTA, WHITE, 0f, 0.96f);
		}
	}

	private void driveAct(Vec3 brow) {
		// Focus fades 6% per tick, so the halo shrinks while converge takes over.
		focus = Math.max(0, focus * 0.94f);
		// p runs 0 at focusEnd to 1 at driveEnd, and the disc grows as p², so p = 0.5 gives
		// focusDisc 0.25.
		float p = (float) (age - focusEnd) / Math.max(1, driveEnd - focusEnd);
		converge = p;
		focusDisc = p * p;
		if (!drove) {
			drove = true;
			sound(brow, SoundEvents.WARDEN_SONIC_CHARGE, 0.6f, 1.7f);
			sound(brow, SoundEvents.BEACON_POWER_SELECT, 0.55f, 0.95f);
		}
		// Fires the self animation two ticks before impact, but not before the first drive tick.
		if (age == Math.max(focusEnd + 1, driveEnd - 2)) {
			headbuttSelf(0f);
		}
		if (age % 2 == 0) {
			sound(brow, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 1.6f + p * 0.5f);
		}
		for (int i = 0; i < 2; i++) {
			// The jitter spread narrows as p rises, so motes tighten onto the brow.
			Vec3 at = brow.add(dir.scale(0.18)).add(jitter(haloSize() * 0.5 * (1.0 - p) + 0.12));
			mote(at, dir.scale(0.05).add(jitter(0.03)), 7, 0.05f * scale,
					WHITE, MAGENTA, 0f, 0.94f);
		}
	}

	private void headbutt() {
		struck = true;
		flash = 1.0f;
		converge = 1.0f;
		focusDisc = 1.0f;
		hitAt = impactPoint;
		sound(impactPoint, SoundEvents.EVOKER_FANGS_ATTACK, 0.9f, 0.8f);
		sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.45f);
		sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8f, 0.85f);
		sound(impactPoint, SoundEvents.ELDER_GUARDIAN_CURSE, 0.45f, 1.6f);
		traumaNear(0.7f, 30);
		strikeTarget(1.4f, React.CRUMPLE);
		for (int i = 0; i < 34; i++) {
			// Random directions around the aim, pushed 0.3 forwards. One mote in three on average
			// is gold.
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).add(dir.scale(0.3)).normalize();
			mote(onTargetBody(), out.scale(0.22 + rnd.nextDouble() * 0.38).add(0, 0.12, 0),
					15 + rnd.nextInt(12), 0.075f * scale,
					rnd.nextInt(3) == 0 ? GOLD : MAGENTA, WHITE, 0.014f, 0.95f);
		}
		for (int i = 0; i < 10; i++) {
			puff(ground().add(jitter(0.6)).add(0, 0.1, 0),
					new Vec3(0, 0.05, 0).add(jitter(0.03)), 24 + rnd.nextInt(12),
					0.38f, 0.05f, HAZE, 0.3f);
		}
	}

	/** After the hit: spawns daze rings over the target's head and trails motes on both bodies. */
	private void dazeAct() {
		focusDisc *= 0.86f;
		// dazeAct runs only once age exceeds hitEnd, so since starts at 1 and the first ring
		// spawns at since 3.
		int since = age - hitEnd;
		if (since % DAZE_PERIOD == 0 && dazes.size() < MAX_DAZE) {
			Daze d = new Daze();
			// Centres the ring 12% of the target height below the top of its box.
			d.at = new Vec3(targetCenter.x,
					targetBox.maxY - targetBox.getYsize() * 0.12, targetCenter.z);
			// Mostly upward axis, tilted by up to ±0.6 in x and z before normalising.
			d.axis = new Vec3((rnd.nextDouble() - 0.5) * 1.2, 1.0,
					(rnd.nextDouble() - 0.5) * 1.2).normalize();
			d.radius = (float) Math.max(0.5, targetBox.getSize() * 0.42);
			d.wobble = rnd.nextDouble() * Math.PI * 2;
			d.born = age;
			dazes.add(d);
			sound(d.at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f,
					Math.max(0.6f, 1.5f - since * 0.03f));
		}
		if (since == 3) {
			sound(targetCenter, SoundEvents.ENDER_EYE_DEATH, 0.4f, 1.5f);
		}
		if (age % 3 == 0) {
			mote(onTargetBody(), jitter(0.05).add(0, 0.04, 0), 12, 0.045f * scale,
					MAGENTA, MAG_DEEP, -0.003f, 0.96f);
		}
		if (age % 4 == 0) {
			Vec3 brow = brow();
			mote(brow.add(jitter(0.25)), jitter(0.03).add(0, 0.03, 0), 10, 0.045f * scale,
					WHITE, MAGENTA, -0.002f, 0.95f);
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Draw order is halo, brow disc, hit, dazes. Each step returns early when its state is too
		// faint.
		drawHalo(buffer, cam, camLeft, camUp, t);
		drawBrowDisc(buffer, cam, camLeft, camUp, t);
		drawHit(buffer, cam, camLeft, camUp, t);
		drawDazes(buffer, cam, t);
	}

	private void drawHalo(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (struck) {
			return;
		}
		// Taking the larger of focus and converge keeps the halo visible while focus decays during
		// the drive act.
		float g = Math.max(focus, converge);
		if (g <= 0.03f) {
			return;
		}
		Vec3 brow = brow();
		// At full converge the rings shrink to 32% of their focus-phase size.
		float span = 1.0f - converge * 0.68f;
		float a = g * fade;
		float big = (float) haloSize() * (0.55f + 0.45f * focus) * span;
		// main ring, its tilt pulled onto the aim as the focus converges
		Vec3 prim = haloAxis(t, 0.0, 0.62);
		haloRing(buffer, cam, brow, prim, big, 0.09f * scale, t * 0.05, MAGENTA, WHITE,
				0.75f * a, 0.25f * a);
		// six-point sigil of chords inside the main ring
		Vec3[] f = frame(prim);
		for (int i = 0; i < SIGIL_POINTS; i++) {
			double a0 = t * 0.05 + Math.PI * 2 / SIGIL_POINTS * i;
			double a1 = t * 0.05 + Math.PI * 2 / SIGIL_POINTS * ((i + SIGIL_STRIDE) % SIGIL_POINTS);
			FxGeometry.segment(buffer, cam, camLeft, camUp,
					onHalo(brow, f, big * 0.88f, a0), onHalo(brow, f, big * 0.88f, a1),
					0.045f * scale, GOLD, 0.55f * a);
		}
		// two narrower rings rolling in differently tilted planes
		haloRing(buffer, cam, brow, haloAxis(t, 2.1, 1.25), big * 0.62f, 0.06f * scale,
				-t * 0.09, WHITE, MAGENTA, 0.6f * a, 0.18f * a);
		haloRing(buffer, cam, brow, haloAxis(t, 4.2, 1.95), big * 0.45f, 0.05f * scale,
				t * 0.13, GOLD, MAGENTA, 0.55f * a, 0.15f * a);
		FxGeometry.puff(buffer, cam, camLeft, camUp, brow.x, brow.y, brow.z, big * 0.5f,
				MAGENTA, MAG_DEEP, 0.28f * a, 12);
	}

	private void drawBrowDisc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (focusDisc <= 0.03f) {
			return;
		}
		// The disc sits in front of the brow along the aim.
		Vec3 disc = brow().add(dir.scale(haloSize() * 0.28));
		float r = (float) haloSize() * 0.42f * (0.5f + 0.5f * focusDisc);
		float a = focusDisc * fade;
		FxGeometry.disc(buffer, cam, disc, dir, r, 20, WHITE, MAGENTA, 0.95f * a, 0.30f * a);
		haloRing(buffer, cam, disc.add(dir.scale(0.02)), dir, r * 1.08f, 0.05f * scale,
				t * 0.2, WHITE, GOLD, 0.85f * a, 0.25f * a);
		FxGeometry.puff(buffer, cam, camLeft, camUp, disc.x, disc.y, disc.z, r * 1.6f,
				MAGENTA, MAG_DEEP, 0.40f * a, 12);
		// spokes around the disc, closing in on it as the focus builds
		Vec3[] f = frame(dir);
		// Spokes start 0.95 halo sizes plus 1.2r out when focusDisc is 0 and close in to 1.2r at
		// 1. Each shard runs inwards to 0.55r.
		float launch = (float) haloSize() * 0.95f * (1.0f - focusDisc) + r * 1.2f;
		for (int i = 0; i < FOCUS_SPOKES; i++) {
			double sa = t * 0.06 + Math.PI * 2 / FOCUS_SPOKES * i;
			Vec3 o = f[0].scale(Math.cos(sa)).add(f[1].scale(Math.sin(sa)));
			FxGeometry.shard(buffer, cam, disc.add(o.scale(launch)), disc.add(o.scale(r * 0.55f)),
					r * 0.10f, MAGENTA, WHITE, 0.7f * a);
		}
		// bead bulging out of both sides of the disc face
		for (int face = 0; face < 2; face++) {
			// Face 0 covers latitudes 0 to BEAD_LAT and face 1 covers −BEAD_LAT to 0, with colours
			// and alphas swapped between the faces.
			FxGeometry.sphereBand(buffer, cam, disc, dir, r * 0.58f,
					face == 0 ? 0f : -BEAD_LAT, face == 0 ? BEAD_LAT : 0f, 2, 10,
					face == 0 ? WHITE : MAGENTA, face == 0 ? MAGENTA : WHITE,
					(face == 0 ? 0.92f : 0.22f) * a, (face == 0 ? 0.22f : 0.92f) * a);
		}
		FxGeometry.starBurst(buffer, cam, camLeft, camUp, disc.x, disc.y, disc.z,
				0.28f, 0.10f, 4, WHITE, GOLD, 0.28f * a, t * 0.22f);
	}

	private void drawHit(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (struck && hitAt != null) {
			if (flash > 0.03f) {
				// f grows towards 1 as flash decays. At 0.82 per tick, flash stays above 0.03 for
				// about 17 ticks, while the flash radius swells from 0.9 to 4.1 halo sizes.
				float f = 1.0f - flash;
				float a = flash * fade;
				float flashR = (float) (haloSize() * (0.9 + f * 3.2));
				FxGeometry.disc(buffer, cam, hitAt, dir, flashR, 22, WHITE, MAGENTA, 0.7f * a, 0);
				FxGeometry.cylinder(buffer, cam, hitAt.subtract(dir.scale(0.12 * scale)),
						hitAt.add(dir.scale(0.4 * scale)), flashR * 0.5f, flashR, 16,
						WHITE, MAG_DEEP, 0.45f * a, 0);
				for (int i = 0; i < HIT_RINGS; i++) {
					// sp is 0, 1/3, 2/3 and 1, spacing the rings forward along the aim and
					// widening the later ones.
					float sp = i / (HIT_RINGS - 1f);
					Vec3 c = hitAt.add(dir.scale(flashR * (0.1f + sp * 0.85f)));
					haloRing(buffer, cam, c, dir, flashR * (0.35f + sp * 0.75f + f * 1.2f),
							0.1f * scale, t * 0.1 + i, i % 2 == 0 ? GOLD : WHITE, MAGENTA,
							0.75f * a * (1 - sp * 0.55f), 0.12f * a);
				}
				FxGeometry.starBurst(buffer, cam, camLeft, camUp, hitAt.x, hitAt.y, hitAt.z,
						0.30f, 0.11f, SIGIL_POINTS, GOLD, WHITE, 0.3f * a, t * 0.18f);
				Vec3 g = ground();
				FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z,
						(float) (haloSize() * (1.0 + f * 3.4)), 0.34f * scale, MAGENTA, 0.45f * a, 30);
			}
			for (int i = 0; i < HIT_HOOPS; i++) {
				// Uses the partial tick t for smooth growth. For example, hoop 1 at t = driveEnd +
				// 8 has k = 6/12 = 0.5 and radius 2.3 halo sizes.
				float k = (t - (driveEnd + i * HIT_HOOP_GAP)) / HIT_HOOP_LIFE;
				if (k <= 0f || k >= 1f) {
					continue;
				}
				MoveFxDraw.camRing(buffer, cam, camLeft, camUp, hitAt,
						(float) (haloSize() * (0.6 + k * 3.4)), 0.11f * scale,
						i == 1 ? GOLD : WHITE, 0.55f * (1 - k) * (1 - k) * fade, 30);
			}
		}
	}

	private void drawDazes(VertexConsumer buffer, Vec3 cam, float t) {
		for (Daze d : dazes) {
			// k clamps to 0 to 1 over the ring's life. The ring rises 0.55 and grows 85% while
			// fading.
			float k = Math.max(0, Math.min(1, (t - d.born) / DAZE_LIFE));
			if (k >= 1) {
				continue;
			}
			float wob = (float) Math.sin(t * 0.35 + d.wobble) * 0.12f;
			Vec3 at = d.at.add(0, k * 0.55, 0);
			haloRing(buffer, cam, at, d.axis, d.radius * (1 + k * 0.85f) + wob, 0.07f * scale,
					t * 0.06 + d.wobble, MAGENTA, MAG_DEEP,
					0.5f * (1 - k) * fade, 0.10f * (1 - k) * fade);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (focusDisc <= 0.05f) {
			return;
		}
		// Dark hemisphere just behind the brow, facing away from the aim and scaled by focusDisc.
		// It is skipped at 0.05 and below.
		Vec3 disc = brow().subtract(dir.scale(haloSize() * 0.1));
		float r = (float) haloSize() * 0.36f * (0.5f + 0.5f * focusDisc);
		FxGeometry.sphereBand(fog, cam, disc, dir.scale(-1), r, 0f, POLE, 2, 12,
				HAZE, MAG_DEEP, 0.45f * focusDisc * fade, 0.2f * focusDisc * fade);
	}
}
