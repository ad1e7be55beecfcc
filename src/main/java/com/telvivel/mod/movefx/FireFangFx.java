package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FireFangFx extends AbstractMoveFx {

	/** Flame palette, hottest to darkest. */
	private static final int WHITE_HOT = 0xFFFFF4CE;
	private static final int YELLOW = 0xFFFFC33A;
	private static final int ORANGE = 0xFFFF6A14;
	private static final int DEEP_RED = 0xFFD62B08;
	/** Charred seam and smoke colours. */
	private static final int EMBER = 0xFF8E1704;
	private static final int SMOKE = 0xFF332C25;

	/* phase boundaries as fractions of total duration */
	private static final float KINDLE_END = 0.18f;
	private static final float DRIVE_END = 0.44f;
	private static final float SNAP_END = 0.57f;
	/** Delay after the drive phase before the strike, as a fraction of duration. */
	private static final float STRIKE_OFFSET = 0.045f;

	/** Flame licks painted across each cut seam. */
	private static final int LINE_FLAMES = 7;

	/** Flame tongues flanking each jaw. */
	private static final int FLANK_TONGUES = 5;

	/** Per-tick decay for the burn that lingers on the hit. */
	private static final float BURN_DECAY = 0.962f;
	/** Ticks the fangs take to fade after the jaws snap. */
	private static final float FANG_FADE_TICKS = 6f;

	/** How far the burn seam sits back from the impact point. */
	private static final double CUT_STANDOFF = 0.12;
	/** Lean of the seam's flame licks away from the target. */
	private static final float CUT_CURL = 0.2f;

	private static final float WING_SPAN = 0.45f;

	private final Entity user;

	/* phase ticks */
	private final int kindleEnd, driveEnd, strikeTick, snapEnd;

	/* phase state */
	private float grow;
	private boolean running;
	private boolean snapped;

	/* snap */
	private float snap, burn;
	/** Seam placement baked from the live target at snap time. */
	private net.minecraft.world.phys.Vec3 cutMidN, cutLateral, cutBack;
	private double cutHalf, cutRise;

	FireFangFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		// Kindle gets at least 2 ticks, so the 1f / kindleEnd growth step never divides by zero
		// and takes at least two ticks to reach full size.
		this.kindleEnd = Math.max(2, Math.round(duration * KINDLE_END));
		this.driveEnd = Math.round(duration * DRIVE_END);
		this.snapEnd = Math.round(duration * SNAP_END);
		// The strike always lands at least one tick after the drive ends. With 40 ticks the drive
		// ends at 18, the offset rounds to 2, and the strike fires at tick 20 while the jaws are
		// still closing (snapEnd is 23).
		this.strikeTick = driveEnd + Math.max(1, Math.round(duration * STRIKE_OFFSET));
	}

	/* ------------------------------------------------------------------
	   Geometry
	   ------------------------------------------------------------------ */

	/** The user's drawn box, or a box around the source once the user is gone. */
	private AABB body() {
		// The fallback box is one block wide and spans from one block below the source to half a
		// block above it. This keeps the jaw and fang sizes defined after the user is removed.
		return user == null || user.isRemoved()
				? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
				: drawnBox(user);
	}

	private double jawGap() {
		// Jaw spacing is 32% of the user's width, with a floor so small users still get visible
		// jaws. A 0.6-wide user gives 0.192, so the 0.24 floor applies.
		return Math.max(0.24, body().getXsize() * 0.32);
	}

	private double jawStagger() {
		return Math.max(0.14, body().getYsize() * 0.15);
	}

	/** Fang length scales with the user's width. */
	private double fangLength() {
		return Math.max(0.6, body().getXsize() * 0.85);
	}

	private net.minecraft.world.phys.Vec3 biteCenter() {
		// The bite point sits 45% of the way from the impact point toward the target's centre.
		return impactPoint.lerp(targetCenter, 0.45);
	}

	/** 0 = wide open over the launch face, 1 = jaws meet at the bite point. */
	private float scissor(float t) {
		// This is a smoothstep over the closing window from driveEnd to snapEnd. The window is
		// clamped to at least one tick so a short duration cannot divide by zero.
		if (t <= driveEnd) return 0f;
		float k = Math.min(1f, (t - driveEnd) / Math.max(1f, snapEnd - driveEnd));
		return k * k * (3f - 2f * k);
	}

	private net.minecraft.world.phys.Vec3 fangRoot(int side, float s) {
		net.minecraft.world.phys.Vec3 lateral = aroundAim(0);
		// The lateral offset scales by (1 - 2s), so each root swings from its own side (s=0)
		// through the centre (s=0.5) to the opposite side (s=1). This makes the two fangs cross as
		// they close.
		return mouth().lerp(biteCenter(), s)
				.add(lateral.scale(side * jawGap() * (1f - 2f * s)))
				.add(0, side * jawStagger(), 0);
	}

	/**
	 * The axis one fang grows along: mostly along the aim while open,
	 * turning inward as the jaws close.
	 */
	private net.minecraft.world.phys.Vec3 fangAxis(int side, float s) {
		net.minecraft.world.phys.Vec3 inward = aroundAim(0).scale(-side);
		// The inward weight rises from 0.3 to 2.0 while the aim weight falls from 1.0 to 0.1, so a
		// closed fang points mostly sideways.
		net.minecraft.world.phys.Vec3 v = dir.scale(1.0 - s * 0.9).add(inward.scale(0.3 + s * 1.7));
		// A near-zero vector falls back to the aim direction so normalize never sees a zero
		// length.
		return v.lengthSqr() < 1.0e-6 ? dir : v.normalize();
	}

	private double markHalfWidth() {
		// The mark overhangs each side of the target by 0.22 blocks. A 0.6-wide target gives a
		// half-width of 0.52.
		return targetBox.getXsize() * 0.5 + 0.22;
	}

	private net.minecraft.world.phys.Vec3 fromBox(net.minecraft.world.phys.Vec3 n) {
		return new net.minecraft.world.phys.Vec3(
				targetBox.minX + n.x * targetBox.getXsize(),
				targetBox.minY + n.y * targetBox.getYsize(),
				targetBox.minZ + n.z * targetBox.getZsize());
	}

	/**
	 * Stores a point as fractions of the target box so the seam follows the target as it moves.
	 * Each axis size is floored at 0.001 so a flat box cannot divide by zero.
	 */
	private net.minecraft.world.phys.Vec3 toBox(net.minecraft.world.phys.Vec3 world) {
		return new net.minecraft.world.phys.Vec3(
				(world.x - targetBox.minX) / Math.max(1.0e-3, targetBox.getXsize()),
				(world.y - targetBox.minY) / Math.max(1.0e-3, targetBox.getYsize()),
				(world.z - targetBox.minZ) / Math.max(1.0e-3, targetBox.getZsize()));
	}

	private net.minecraft.world.phys.Vec3 cutMid() {
		// Before the snap bakes the seam, it is placed just in front of the impact point. After
		// the snap it is rebuilt from the stored box fractions.
		return cutMidN == null ? impactPoint.subtract(dir.scale(CUT_STANDOFF)) : fromBox(cutMidN);
	}

	private net.minecraft.world.phys.Vec3 cutAxis() {
		return cutLateral == null ? aroundAim(0) : cutLateral;
	}

	private net.minecraft.world.phys.Vec3 cutOut() {
		return cutBack == null ? dir.scale(-1) : cutBack;
	}

	private double cutHalfWidth() {
		// A zero value means not yet baked, so the live measurements are used until the snap
		// stores them.
		return cutHalf > 0 ? cutHalf : markHalfWidth();
	}

	private double cutStagger() {
		return cutRise > 0 ? cutRise : jawStagger();
	}

	/* ------------------------------------------------------------------
	   Phases
	   ------------------------------------------------------------------ */

	@Override
	protected void onTick() {
		AABB box = body();
		net.minecraft.world.phys.Vec3 center = box.getCenter();

		/* ----- kindle: two fang-buds ignite ----- */
		if (age <= kindleEnd) {
			// Ignition sounds play only on the first tick.
			if (age == 1) {
				sound(center, SoundEvents.BLAZE_SHOOT, 0.8f, 0.7f);
				sound(center, SoundEvents.FIRE_AMBIENT, 0.6f, 0.6f);
			}
			// Growth is clamped at 1, so a kindle phase that runs past its step count cannot
			// overgrow the fangs.
			grow = Math.min(1f, grow + 1f / kindleEnd);
			gatherSelf(0.7f);

			for (int side = -1; side <= 1; side += 2) {
				net.minecraft.world.phys.Vec3 tip = fangRoot(side, 0f)
						.add(fangAxis(side, 0f).scale(fangLength() * grow));
				mote(tip.add(jitter(0.1)), new net.minecraft.world.phys.Vec3(0, 0.05, 0).add(jitter(0.02)),
						8, 0.05f * scale, rnd.nextBoolean() ? WHITE_HOT : YELLOW, ORANGE, -0.004f, 0.94f);
			}
		}

		/* ----- drive: the jaws grind closed with burned air behind them ----- */
		if (age > kindleEnd && age <= driveEnd) {
			grow = 1f;
			// The running flag makes the drive sound play once. It also turns on the backward
			// flame trail in renderCore.
			if (!running) {
				running = true;
				sound(center, SoundEvents.BREEZE_JUMP, 0.8f, 0.85f);
			}
			if (age % 2 == 0) {
				sound(center, SoundEvents.FIRE_AMBIENT, 0.55f, 0.55f + rnd.nextFloat() * 0.25f);
			}

			net.minecraft.world.phys.Vec3 back = dir.scale(-1);
			for (int side = -1; side <= 1; side += 2) {
				net.minecraft.world.phys.Vec3 tip = fangRoot(side, 0f).add(fangAxis(side, 0f).scale(fangLength()));
				mote(tip.add(jitter(0.12)), back.scale(0.12 + rnd.nextDouble() * 0.1).add(jitter(0.03)),
						10 + rnd.nextInt(6), 0.06f * scale, YELLOW, DEEP_RED, -0.003f, 0.95f);
			}

			if (age % 3 == 0) {
				puff(center.subtract(dir.scale(0.3)).add(jitter(0.2)), back.scale(0.05).add(0, 0.04, 0),
						20 + rnd.nextInt(8), 0.26f, 0.035f, SMOKE, 0.22f);
			}
		}

		/* ----- snap: the jaws meet, the pressure blooms, the bite seeds a burn ----- */
		if (age >= strikeTick && !snapped) {
			snapped = true;
			snap = 1f;
			burn = 1f;

			/* the seam lives on the target's face, bitten in from the measured impact */
			cutMidN = toBox(impactPoint.subtract(dir.scale(CUT_STANDOFF)));
			cutLateral = aroundAim(0);
			cutBack = dir.scale(-1);
			cutHalf = markHalfWidth();
			cutRise = jawStagger();

			sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1f, 0.9f);
			sound(impactPoint, SoundEvents.PHANTOM_BITE, 0.9f, 0.75f);
			sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.7f);
			traumaNear(0.5f, 26f);

			strikeTarget(1f, React.SCORCH);
			// A zero headbutt gives the user no forward lunge.
			headbuttSelf(0f);

			/* a backburst of cinders ripping sideways from the cut */
			net.minecraft.world.phys.Vec3 lateral = aroundAim(0);
			for (int i = 0; i < 26; i++) {
				int side = rnd.nextBoolean() ? 1 : -1;
				// The sideways direction is randomized with jitter and then normalized so that the
				// speed range applies to unit length.
				net.minecraft.world.phys.Vec3 out = lateral.scale(side).add(jitter(0.25)).normalize();
				mote(biteCenter().add(lateral.scale(side * markHalfWidth() * 0.5)),
						out.scale(0.26 + rnd.nextDouble() * 0.34).add(0, 0.05, 0),
						14 + rnd.nextInt(12), (0.07f + rnd.nextFloat() * 0.05f) * scale,
						rnd.nextInt(3) == 0 ? WHITE_HOT : ORANGE, DEEP_RED, 0.02f, 0.95f);
			}

			/* knock-up smoke along the bite */
			for (int i = 0; i < 10; i++) {
				int side = rnd.nextBoolean() ? 1 : -1;
				puff(biteCenter().add(lateral.scale(side * markHalfWidth() * 0.6)).add(jitter(0.25)),
						lateral.scale(side * 0.05).add(0, 0.05, 0),
						26 + rnd.nextInt(12), 0.38f, 0.05f, SMOKE, 0.32f);
			}
		}

		/* ----- afterburn: the cut keeps burning and hissing ----- */
		if (snapped) {
			// The burn decays geometrically. After 72 ticks it is about 0.06, and rendering stops
			// once it drops below 0.04.
			burn *= BURN_DECAY;
			if (age % 2 == 0) {
				int side = rnd.nextBoolean() ? 1 : -1;
				net.minecraft.world.phys.Vec3 on = cutMid()
						.add(cutAxis().scale((rnd.nextDouble() - 0.5) * 2.0 * cutHalfWidth()))
						.add(0, side * cutStagger(), 0);
				mote(on, new net.minecraft.world.phys.Vec3(0, 0.06, 0).add(jitter(0.02)),
						12, 0.05f * scale, ORANGE, YELLOW, -0.004f, 0.96f);
			}
			if (age % 6 == 0) {
				sound(cutMid(), SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.25f + rnd.nextFloat() * 0.2f);
			}
		}

		// The snap flash decays every tick and reaches the 0.03 render cutoff about 20 ticks after
		// the strike.
		snap *= 0.84f;
	}

	@Override
	protected void renderCore(VertexConsumer buffer,
							  net.minecraft.world.phys.Vec3 cam,
							  org.joml.Vector3f camLeft,
							  org.joml.Vector3f camUp,
							  float t) {
		// t is a fractional tick, so the jaws close smoothly between ticks.
		float s = scissor(t);
		// The fangs hold full alpha until snapEnd, then fade linearly over 6 ticks.
		float fangAlpha = t <= snapEnd ? 1f : Math.max(0f, 1f - (t - snapEnd) / FANG_FADE_TICKS);

		/* ----- the two fangs: molten and flickering ----- */
		if (grow > 0.02f && fangAlpha > 0.02f) {
			// Fangs stretch up to 1.5 times their length as they close, so they can reach across
			// to the bite point.
			float len = (float) fangLength() * grow * (1f + 0.5f * s);
			for (int side = -1; side <= 1; side += 2) {
				net.minecraft.world.phys.Vec3 root = fangRoot(side, s);
				net.minecraft.world.phys.Vec3 axis = fangAxis(side, s);

				/* the fang itself: a burning flame plate from deep red to a white-hot tip */
				FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
						root.x, root.y, root.z, axis, len, 0.15f * scale,
						DEEP_RED, WHITE_HOT, 0.88f * fangAlpha * fade, (float) (t * 0.8 + side));

				/* a bright core seam down the fang's spine */
				FxGeometry.cylinder(buffer, cam, root, root.add(axis.scale(len * 0.92)),
						0.10f * scale, 0.015f * scale, 7, YELLOW, WHITE_HOT,
						0.55f * fangAlpha * fade, 0.85f * fangAlpha * fade);

				/* a flame trail streaming back while the jaws drive */
				if (running && s < 0.05f) {
					FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
							root.x, root.y, root.z, dir.scale(-1), len * 1.6f, 0.12f * scale,
							ORANGE, YELLOW, 0.45f * fangAlpha * fade,
							(float) (t * 1.1 + side * 3));
				}
			}
		}

		/* ----- the bite: twin jaw-gaps tear themselves into the struck mark ----- */
		if (snap > 0.03f) {
			net.minecraft.world.phys.Vec3 c = biteCenter();
			net.minecraft.world.phys.Vec3 lateral = aroundAim(0);
			// This is the horizontal yaw of the aim direction, so the arcs lie in the plane facing
			// along the aim.
			float yaw = (float) Math.atan2(-dir.x, dir.z);
			double half = markHalfWidth();
			float r = (float) (half * 0.85);

			for (int side = -1; side <= 1; side += 2) {
				// As snap decays, each jaw-gap drifts outward, from 0.4 to 1.6 half-widths from
				// the bite centre.
				double off = half * (0.4 + (1f - snap) * 1.2);
				net.minecraft.world.phys.Vec3 at = c.add(lateral.scale(side * off))
						.add(0, side * jawStagger(), 0);
				float mid = (float) (side * Math.PI * 0.5);

				/* the jaw-gap: a burning blade arc bitten into the face */
				FxGeometry.arc(buffer, cam, at.x, at.y, at.z, yaw,
						mid - WING_SPAN, mid + WING_SPAN, r, 0.55f * scale,
						ORANGE, 0.75f * snap * fade, 14);
				FxGeometry.arc(buffer, cam, at.x, at.y, at.z, yaw,
						mid - WING_SPAN * 0.9f, mid + WING_SPAN * 0.9f, r * 0.95f, 0.15f * scale,
						WHITE_HOT, 0.7f * snap * fade, 12);

				/* a row of flame licks rolling out of each jaw-gap */
				for (int i = 0; i < FLANK_TONGUES; i++) {
					// Tongues are sampled at cell centres, so none sits exactly on an end.
					double k = (i + 0.5) / FLANK_TONGUES;
					net.minecraft.world.phys.Vec3 on = at.add(lateral.scale(side * r * 0.5))
							.add(dir.scale((k - 0.5) * half * 0.9));
					net.minecraft.world.phys.Vec3 away = lateral.scale(side)
							.add(dir.scale((k - 0.5) * 0.5)).normalize();
					FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp,
							on.x, on.y, on.z, away,
							(0.8f + 0.5f * (float) Math.sin(k * Math.PI)) * snap, 0.14f * scale,
							DEEP_RED, YELLOW, 0.75f * snap * fade, (float) (t * 0.6 + i + side));
				}
			}

			/* an expanding ring at each jaw height */
			for (int side = -1; side <= 1; side += 2) {
				FxGeometry.ring(buffer, cam, c.x, c.y + side * jawStagger(), c.z,
						(float) (half * (0.6 + (1f - snap) * 1.8)), 0.18f * scale,
						YELLOW, 0.5f * snap * fade, 24);
			}
		}

		/* ----- lingering burn: the bite seared into the hide ----- */
		if (burn > 0.04f) {
			net.minecraft.world.phys.Vec3 mid = cutMid();
			net.minecraft.world.phys.Vec3 lateral = cutAxis();
			net.minecraft.world.phys.Vec3 out = cutOut();
			double half = cutHalfWidth();
			double stagger = cutStagger();

			for (int side = -1; side <= 1; side += 2) {
				net.minecraft.world.phys.Vec3 lineMid = mid.add(0, side * stagger, 0);

				/* the scorched mark: a crisped line bitten into the hide */
				net.minecraft.world.phys.Vec3 a = lineMid.subtract(lateral.scale(half));
				net.minecraft.world.phys.Vec3 b = lineMid.add(lateral.scale(half));
				FxGeometry.cylinder(buffer, cam, a, b, 0.055f * scale, 0.055f * scale,
						6, EMBER, DEEP_RED, 0.55f * burn * fade, 0.55f * burn * fade);

				/* flame licks rolling along the seam */
				for (int i = 0; i < LINE_FLAMES; i++) {
					// Seam flames do include both endpoints. LINE_FLAMES must stay at least 2, or
					// this division is by zero.
					double u = i / (double) (LINE_FLAMES - 1);
					net.minecraft.world.phys.Vec3 at = a.lerp(b, u);
					// Flame height peaks mid-seam at 0.64 and drops to 0.30 at the ends,
					// flickering within ±20%.
					float h = (float) (0.30 + 0.34 * Math.sin(u * Math.PI)) * burn
							* (0.8f + 0.2f * (float) Math.sin(t * 0.5 + i * 1.7));
					FxGeometry.flameLick(buffer, cam, camLeft, camUp,
							at.x, at.y, at.z, h, 0.15f * scale,
							(float) (out.x * CUT_CURL), (float) (out.z * CUT_CURL),
							DEEP_RED, ORANGE, YELLOW, 0.85f * burn * fade,
							(float) (t * 0.55 + i * 1.3 + side), 6);
				}
			}
		}
	}
}
