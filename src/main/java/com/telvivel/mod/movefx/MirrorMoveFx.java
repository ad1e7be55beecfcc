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
 * A mirror pane forms between the caster and the victim, facing the victim.
 * Shards of the victim's image leave their body and settle on the glass; the
 * pane then turns about a vertical axis to face the caster, and the shards
 * leave it again, one by one, to land on the caster's body. When the last one
 * lands, a ring flares on the ground at the caster's feet.
 */
final class MirrorMoveFx extends AbstractMoveFx {

	/**
	 * Rims, glare lines, sparks and trail heads.
	 */
	private static final int RIM_WHITE = 0xFFFFFFFF;
	/** The reflections and their landing flashes. */
	private static final int PALE_SKY = 0xFFBFE4FF;
	/** The mirror surface and its small bright stars. */
	private static final int GLASS = 0xFFE4F4FF;
	/** The shadow tone of the glass and the trails. */
	private static final int SHEAR = 0xFF8CC6F2;

	/**
	 * The length, in ticks, that the nominal timeline below is written for.
	 */
	private static final int NOMINAL = 46;
	/** Nominal tick the pane has finished forming. */
	private static final int PANE_N = 10;
	/** Nominal tick the taking phase ends and the pane starts to turn. */
	private static final int TAKE_N = 24;
	/** Nominal tick the pane has finished turning. */
	private static final int FLIP_N = 30;
	/** Nominal tick the last shards are returned. */
	private static final int RETURN_N = 42;

	/** Number of shards carried across. */
	private static final int STROKES = 8;
	/** Minimum ticks a shard takes to cross. */
	private static final float TRAVEL_MIN = 4f;
	/**
	 * Share of the taking window that one crossing lasts.
	 */
	private static final float TRAVEL_SHARE = 0.45f;
	/** How far out from the pane's centre shards may sit, in radius units. */
	private static final double FACE_INSET = 0.72d;

	private static final int RIPPLE_TICKS = 6;
	private static final int PANE_SIDES = 26;
	private static final int RIPPLE_SIDES = 16;
	private static final int TRAIL_POINTS = 5;
	/** Pane radius as a share of the longest side of the larger body box. */
	private static final double PANE_SHARE = 0.55d;
	private static final double FOOT_CLEAR = 0.08d;

	private static final Vec3 UP = new Vec3(0, 1, 0);

	/** A shard of the victim's image, beaming across. */
	private static final class Stroke {
		/** Where on the pane's face it sits, centre-out, in radius units. */
		double pu, pv;
		/** How its long axis lies on the face. */
		double tilt;
		/**
		 * Half-length of the shard as a share of the pane radius.
		 */
		float len;
		/** When it leaves the victim. */
		int born;
		/** When it leaves the pane for the caster. */
		int leaves;
		/** Offsets from the victim's and the caster's box centres. */
		Vec3 fromOff, toOff;
	}

	private final List<Stroke> strokes = new ArrayList<>();

	private final int paneEnd, takeEnd, flipEnd, returnEnd;
	private final float travel;

	// --- events fired once ------------------------------------------------
	private int landed, returned;
	private float landFlash;
	private float glint;
	private float ringFlash;
	private boolean flipped;

	// --- memo: centre, aim and radius are derived once per distinct t ------
	private float memoT = Float.NaN;
	private Vec3 memoCenter;
	private Vec3 memoAim;
	private float memoRadius;

	MirrorMoveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		// Each phase keeps a minimum length after the one before, so short durations still give
		// every phase some ticks. returnEnd stays two ticks short of the end so the final landing
		// and ring fire before the move finishes.
		paneEnd = Math.max(4, beat(PANE_N));
		takeEnd = Math.max(paneEnd + 8, beat(TAKE_N));
		flipEnd = Math.max(takeEnd + 4, beat(FLIP_N));
		returnEnd = Math.min(duration - 2, Math.max(flipEnd + 6, beat(RETURN_N)));
		// Crossing time is 45% of the taking window, never under 4 ticks. For example, paneEnd 10
		// and takeEnd 24 give 14 * 0.45 = 6.3 ticks.
		travel = Math.max(TRAVEL_MIN, (takeEnd - paneEnd) * TRAVEL_SHARE);

		for (int i = 0; i < STROKES; i++) {
			Stroke s = new Stroke();
			// Taking the square root of the uniform radius spreads shards evenly over the disc's
			// area rather than bunching them at the centre.
			double a = rnd.nextDouble() * Math.PI * 2, r = Math.sqrt(rnd.nextDouble()) * FACE_INSET;
			s.pu = Math.cos(a) * r;
			s.pv = Math.sin(a) * r;
			s.tilt = rnd.nextDouble() * Math.PI;
			s.len = 0.18f + rnd.nextFloat() * 0.22f;
			// Shards leave the victim one after another, spread evenly from paneEnd + 1 so the
			// last can finish its crossing of travel ticks by takeEnd. If the window is shorter
			// than travel, every shard leaves at paneEnd + 1.
			s.born = paneEnd + 1 + Math.round(i * Math.max(0, takeEnd - paneEnd - 1 - travel) / (float) (STROKES - 1));
			// Departures spread from flipEnd so the last shard lands near returnEnd. With STROKES
			// = 8 the divisor is 7, so shard 0 leaves at flipEnd and shard 7 at flipEnd plus the
			// whole spare window.
			s.leaves = flipEnd + Math.round(i * Math.max(0, returnEnd - flipEnd - travel) / (float) (STROKES - 1));
			strokes.add(s);
		}
	}

	private int beat(int nominal) {
		// Scales a tick on the 46-tick nominal timeline to the real duration, never below 1. For
		// example, tick 24 at a duration of 23 maps to 12.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float clamp01(float v) {
		return v < 0 ? 0 : Math.min(1, v);
	}

	private static float ease(float k) {
		float e = clamp01(k);
		return e * e * (3 - 2 * e);
	}

	private static Vec3 rotY(Vec3 v, double a) {
		double c = Math.cos(a), s = Math.sin(a);
		return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
	}

	private static double longest(AABB box) {
		return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
	}

	private AABB userBox() {
		AABB posed = posedUserBox();
		// Without a posed box, fall back to a rough body box around the source.
		return posed != null ? posed : new AABB(source.subtract(0.5, 0.9, 0.5), source.add(0.5, 0.5, 0.5));
	}

	private AABB victimBox() {
		AABB posed = posedTargetBox();
		return posed != null ? posed : targetBox;
	}

	/**
	 * Derives the pane's centre, aim and radius from the caster's and the
	 * victim's boxes. Memoised per distinct t.
	 */
	private void frameAt(float t) {
		// Many helpers call this during one tick or frame. The early return reuses the boxes read
		// for that t. NaN never equals itself, so the first call always computes.
		if (t == memoT) return;
		memoT = t;
		AABB u = userBox(), v = victimBox();
		Vec3 uc = u.getCenter(), vc = v.getCenter();
		// Face the victim in the horizontal plane.
		Vec3 flat = new Vec3(vc.x - uc.x, 0, vc.z - uc.z);
		// Degenerate on top of the victim: fall back to the move's direction.
		if (flat.lengthSqr() < 1e-6) flat = new Vec3(dir.x, 0, dir.z);
		// Covers the case where dir also has no horizontal part, so normalize never sees a zero
		// vector.
		memoAim = flat.lengthSqr() > 1e-6 ? flat.normalize() : new Vec3(1, 0, 0);
		memoRadius = (float) (Math.max(longest(u), longest(v)) * PANE_SHARE);
		double x = (uc.x + vc.x) * 0.5d, z = (uc.z + vc.z) * 0.5d;
		// Centred between them, lifted so the face stays clear of the ground.
		double y = (uc.y + vc.y) * 0.5d, floor = groundAt(x, z).y;
		// A lift of 1.08 radii keeps the lowest point of the disc slightly above the ground under
		// the centre.
		y = Math.max(y, floor + memoRadius * 1.08d);
		memoCenter = new Vec3(x, y, z);
	}

	/** The pane's centre. */
	private Vec3 paneCenter(float t) {
		frameAt(t);
		return memoCenter;
	}

	/** The pane's radius. */
	private float paneRadius(float t) {
		frameAt(t);
		return memoRadius;
	}

	// --- the pane's attitude and presence ---------------------------------

	/** How far it has turned: 0 facing the victim, 1 facing back. */
	private float flip(float t) {
		if (t <= takeEnd) return 0f;
		return ease((t - takeEnd) / Math.max(1, flipEnd - takeEnd));
	}

	/** The pane's facing, in the horizontal plane. It turns about a vertical
	 * axis, so it never rolls or leans. */
	private Vec3 paneAxis(float t) {
		frameAt(t);
		// A half turn of pi over the whole flip makes the face end up pointing back at the caster.
		return rotY(memoAim, Math.PI * flip(t));
	}

	/** A point given as (u, v) across the face, both in radius units. */
	private Vec3 onFace(float t, double pu, double pv) {
		Vec3 axis = paneAxis(t);
		Vec3 across = rotY(axis, Math.PI / 2d);
		float r = paneRadius(t);
		return paneCenter(t).add(across.scale(pu * r)).add(UP.scale(pv * r));
	}

	/** The shard's own long axis, in face units. */
	private Vec3 alongFace(float t, double tilt) {
		Vec3 across = rotY(paneAxis(t), Math.PI / 2d);
		return across.scale(Math.cos(tilt)).add(UP.scale(Math.sin(tilt)));
	}

	private float pane(float t) {
		// paneEnd is at least 4, so the division is always defined.
		float in = ease(t / paneEnd);
		// After the turn the pane fades most of the way out.
		float out = t <= flipEnd ? 1f : 1f - ease((t - flipEnd) / Math.max(1, returnEnd - flipEnd)) * 0.85f;
		return in * out;
	}

	/** How far a shard has got from the victim to the pane. */
	private float taken(Stroke s, float t) {
		return ease((t - s.born) / travel);
	}

	/** How far a shard has got from the pane to the caster. */
	private float given(Stroke s, float t) {
		if (t <= s.leaves) return 0f;
		return ease((t - s.leaves) / travel);
	}

	private Vec3 victimPoint(Stroke s) {
		return victimBox().getCenter().add(s.fromOff);
	}

	private Vec3 userPoint(Stroke s) {
		return userBox().getCenter().add(s.toOff);
	}

	@Override
	protected void onTick() {
		// Computes the frame at the integer tick before the one-shot flashes below read it.
		frameAt(age);
		// Each flash decays geometrically every tick and is drawn only while above 0.04.
		landFlash *= 0.82f;
		glint *= 0.8f;
		ringFlash *= 0.86f;

		if (age == 1) {
			channelSelf(Math.max(6f, returnEnd));
			sound(paneCenter(age), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.45f, 1.35f);
			sound(source, SoundEvents.BREEZE_IDLE_AIR, 0.4f, 1.5f);
		}

		// The glass forming: motes drawn in from beyond the rim.
		if (age <= paneEnd) {
			if (age % 3 == 0) {
				sound(paneCenter(age), SoundEvents.GLASS_PLACE, 0.22f, 1.5f + age * 0.04f);
			}
			Vec3 c = paneCenter(age);
			float r = paneRadius(age);
			for (int i = 0; i < 2; i++) {
				double a = rnd.nextDouble() * Math.PI * 2;
				Vec3 at = onFace(age, Math.cos(a) * 1.3d, Math.sin(a) * 1.3d);
				mote(at, c.subtract(at).normalize().scale(0.04 + r * 0.02), 7,
						0.04f * scale, GLASS, PALE_SKY, 0f, 0.93f);
			}
		}

		// The taking: each shard leaves the victim for the glass.
		if (age > paneEnd && age <= flipEnd) {
			for (Stroke s : strokes) {
				if (s.born == age) {
					// The landing offset on the victim is chosen at departure. Until then fromOff
					// stays null, and the draw and count code skip the shard.
					s.fromOff = onTargetBody().subtract(victimBox().getCenter());
					sound(victimPoint(s), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 1.2f + rnd.nextFloat() * 0.5f);
				}
			}
			int home = 0;
			// Counts every shard that has arrived, so a single flash still fires if several land
			// on the same tick.
			for (Stroke s : strokes) if (s.fromOff != null && taken(s, age) >= 1f) home++;
			if (home > landed) {
				landed = home;
				landFlash = 1f;
				sound(paneCenter(age), SoundEvents.GLASS_HIT, 0.3f, 1.4f + landed * 0.06f);
				Vec3 at = paneCenter(age);
				for (int k = 0; k < 3; k++) {
					mote(at.add(jitter(paneRadius(age) * 0.4)), jitter(0.02), 8,
							0.04f * scale, RIM_WHITE, PALE_SKY, 0f, 0.94f);
				}
			}
		}

		// The pane starts to turn.
		if (age == takeEnd + 1) {
			sound(paneCenter(age), SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.5f, 1.25f);
			sound(paneCenter(age), SoundEvents.PHANTOM_FLAP, 0.35f, 1.6f);
		}
		// Fires once, halfway through the turn. This is also the only place toOff is set, so the
		// return phase cannot draw a shard before this point.
		if (!flipped && flip(age) >= 0.5f) {
			flipped = true;
			glint = 1f;
			sound(paneCenter(age), SoundEvents.GLASS_PLACE, 0.6f, 1.9f);
			sound(paneCenter(age), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 1.8f);
			traumaNear(0.05f, 14);
			// Pick each shard's landing point on the caster now.
			for (Stroke s : strokes) s.toOff = onCasterBody().subtract(userBox().getCenter());
		}

		// The return: the shards leave the pane for the caster, one by one.
		if (age > flipEnd) {
			for (Stroke s : strokes) {
				if (s.leaves == age) {
					sound(paneCenter(age), SoundEvents.WIND_CHARGE_THROW, 0.2f,
							1.5f + rnd.nextFloat() * 0.3f);
				}
			}
			int home = 0;
			// A shard whose toOff is still null counts as not returned, even after its leave tick.
			for (Stroke s : strokes) if (s.toOff != null && given(s, age) >= 1f) home++;
			if (home > returned) {
				returned = home;
				// Uses the most recently counted shard as the sound and mote position. Because
				// shards leave in index order, this is the one that just landed.
				Vec3 at = userPoint(strokes.get(Math.min(STROKES - 1, returned - 1)));
				// Each landing chimes a little higher than the last.
				sound(at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.22f, 1.3f + returned * 0.06f);
				for (int k = 0; k < 4; k++) {
					mote(at.add(jitter(0.08d * scale)), new Vec3(0, 0.008, 0).add(jitter(0.006d)),
							12 + rnd.nextInt(6), 0.045f * scale, RIM_WHITE, PALE_SKY, 0f, 0.96f);
				}
				// The ground ring fires only when all eight shards have landed, not on a partial
				// count.
				if (returned == STROKES) {
					ringFlash = 1f;
					sound(casterGround(), SoundEvents.BREEZE_WHIRL, 0.4f, 1.6f);
				}
			}

			// The fading pane sheds motes off its face.
			if (age % 2 == 0) {
				double a = rnd.nextDouble() * Math.PI * 2, r = Math.sqrt(rnd.nextDouble());
				Vec3 at = onFace(age, Math.cos(a) * r, Math.sin(a) * r);
				mote(at, paneAxis(age).scale(-0.02).add(0, 0.01, 0).add(jitter(0.01d)),
						10 + rnd.nextInt(6), 0.04f * scale, GLASS, SHEAR, 0f, 0.95f);
			}
		}
	}

	// --- the look ----------------------------------------------------------

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		drawPane(buffer, cam, camLeft, camUp, t);
		drawImage(buffer, cam, t);
		drawCrossing(buffer, cam, camLeft, camUp, t);
		drawLanding(buffer, cam, t);
	}

	/** The mirror: a filled disc with a white rim and one sliding glare line. */
	private void drawPane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float p = pane(t);
		if (p <= 0.02f) return;
		Vec3 c = paneCenter(t);
		Vec3 axis = paneAxis(t);
		// The pane grows from 60% to full radius as it forms and shrinks again as it fades.
		float r = paneRadius(t) * (0.6f + 0.4f * p);
		float a = p * fade;

		FxGeometry.disc(buffer, cam, c, axis, r, PANE_SIDES, GLASS, SHEAR, 0.10f * a, 0.22f * a);

		FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, r, 0.06f * scale, RIM_WHITE, 0.55f * a, PANE_SIDES);

		// One diagonal glare line, sliding across the face and clipped to the disc.
		Vec3 across = rotY(axis, Math.PI / 2d);
		double phi = 0.7d;
		Vec3 along = across.scale(Math.cos(phi)).add(UP.scale(Math.sin(phi)));
		Vec3 perp = across.scale(-Math.sin(phi)).add(UP.scale(Math.cos(phi)));
		// The glare line slides within 80% of the radius. Its half-length is the chord half-width
		// at offset d, so its ends stay on the rim.
		double d = r * 0.8d * Math.sin(t * 0.22d), half = Math.sqrt(Math.max(0, r * r - d * d));
		Vec3 mid = c.add(perp.scale(d));
		FxGeometry.segment(buffer, cam, camLeft, camUp, mid.subtract(along.scale(half)),
				mid.add(along.scale(half)), 0.08f * scale, RIM_WHITE, 0.30f * a);

		// A star-burst when the pane turns past halfway.
		if (glint > 0.04f) {
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
					r * 0.9f * glint, 0.04f * scale, 4, RIM_WHITE, GLASS, 0.55f * glint * fade, t * 0.1f);
		}
		if (landFlash > 0.04f) {
			FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, r * (1f + 0.15f * (1f - landFlash)),
					0.05f * scale, PALE_SKY, 0.35f * landFlash * fade, PANE_SIDES);
		}
	}

	/** The reflections held on the glass: each a flat shard lying in the
	 * plane of the pane, fading with it, with a short ripple when it lands. */
	private void drawImage(VertexConsumer buffer, Vec3 cam, float t) {
		float p = pane(t);
		if (p <= 0.02f) return;
		Vec3 axis = paneAxis(t);
		float r = paneRadius(t);
		for (Stroke s : strokes) {
			if (s.fromOff == null) continue;
			float in = taken(s, t);
			// Only shards that have arrived and not yet left are held.
			if (in < 1f) continue;
			float out = given(s, t);
			if (out > 0f) continue;
			// The number of ticks since the shard reached the glass, which drives its landing
			// ripple.
			float since = t - (s.born + travel);
			float a = 0.7f * p * fade;
			Vec3 at = onFace(t, s.pu, s.pv);
			Vec3 along = alongFace(t, s.tilt).scale(s.len * r);
			FxGeometry.shard(buffer, cam, at.subtract(along), at.add(along),
					0.05f * r, PALE_SKY, RIM_WHITE, a);
			if (since < RIPPLE_TICKS) {
				float k = since / RIPPLE_TICKS;
				FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis,
						r * 0.35f * k, 0.04f * scale, RIM_WHITE, 0.5f * (1f - k) * fade, RIPPLE_SIDES);
			}
		}
	}

	/** The crossing: each shard in flight draws a short trail with a bright
	 * spark at its head, victim to pane and pane to caster. */
	private void drawCrossing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float r = paneRadius(t);
		for (Stroke s : strokes) {
			if (s.fromOff != null) {
				float k = taken(s, t);
				// Drawn only in flight. At k = 0 or k = 1 the shard is either not yet started or
				// already held or landed.
				if (k > 0 && k < 1) arc(buffer, cam, camLeft, camUp, victimPoint(s), onFace(t, s.pu, s.pv), k, r, s.tilt);
			}
			if (s.toOff != null) {
				float k = given(s, t);
				if (k > 0 && k < 1) arc(buffer, cam, camLeft, camUp, onFace(t, s.pu, s.pv), userPoint(s), k, r, s.tilt);
			}
		}
	}

	private void arc(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
					 Vec3 from, Vec3 to, float head, float r, double tilt) {
		Vec3[] pts = new Vec3[TRAIL_POINTS];
		// The trail covers the last quarter of the path behind the head, cut off at the start.
		float tail = Math.max(0, head - 0.25f);
		for (int i = 0; i < TRAIL_POINTS; i++) {
			float k = tail + (head - tail) * i / (float) (TRAIL_POINTS - 1);
			// A small lift along the way, scaled by the shard's tilt.
			double lift = Math.sin(k * Math.PI) * r * 0.35d * Math.cos(tilt);
			pts[i] = from.lerp(to, k).add(0, lift, 0);
		}
		// Darker tail fading into a bright head.
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.02f * scale, 0.09f * scale,
				SHEAR, RIM_WHITE, 0.15f * fade, 0.75f * fade);
		Vec3 h = pts[pts.length - 1];
		FxGeometry.spark(buffer, cam, camLeft, camUp,
				h.x, h.y, h.z, 0.07f * scale, RIM_WHITE, PALE_SKY, 0.8f * fade);
	}

	private void drawLanding(VertexConsumer buffer, Vec3 cam, float t) {
		if (ringFlash <= 0.04f) return;
		Vec3 g = casterGround();
		// The ring spreads from half to 1.4 times the caster box's longest side as the flash
		// decays.
		float r = (float) (longest(userBox()) * (0.5d + 0.9d * (1f - ringFlash)));
		FxGeometry.ring(buffer, cam, g.x, g.y + 0.04d, g.z,
				r, 0.12f * scale, PALE_SKY, 0.45f * ringFlash * fade, 24);
	}
}
