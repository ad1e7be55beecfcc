package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Defense Curl: the user tucks into a ball that rocks back and forth on the
 * ground, then a bright ring outline snaps around it and pulses once.
 *
 * <p>The pieces: four LIMB ribbons drawn into the ball during the tuck; a dark
 * SHELL sphere band with a spiralling SEAM line that turns with the roll; a
 * short TRACK on the ground from the start position to the contact point; and
 * the camera-facing OUTLINE ring that appears at the snap.
 */
final class DefenseCurlFx extends AbstractSelfFx {
	private static final int TONE = 0xFFEFEFEF;         // light fill
	private static final int TONE_DEEP = 0xFFA8A8A8;    // darker shade for lines and shading
	private static final int OUTLINE = 0xFFFFFFFF;      // outline ring (white)
	private static final int AUTHORED = 40;

	private static final int TUCK_AUTHORED = 12;
	private static final int ROCK_AUTHORED = 10;
	private static final int SNAP_AUTHORED = 22;
	private static final int PULSE_AUTHORED = 34;

	private static final int LIMBS = 4;
	private static final int LIMB_POINTS = 6;

	private static final double TUCK_ROLL = 0.55;
	private static final double ROCK_SWING = 0.42;
	// Turns the roll amount into slide distance (radius * turn * ROLL_TRAVEL),
	// clamped to ROLL_CAP of the waist so the ball only shifts a little.
	private static final double ROLL_TRAVEL = 0.35;
	private static final double ROLL_CAP = 0.18;      // of waist
	private static final float SNAP_IN = 3f;
	private static final float SNAP_OVERSHOOT = .5f;
	private static final float LINE_WIDTH = .085f;
	private static final float LINE_BITE = .075f;     // brief width swell at the snap
	private static final float BITE_SPAN = 2f;
	private static final float PULSE_SPAN = 6f;
	private static final float PULSE_SWELL = .14f;
	private static final int OUTLINE_SIDES = 40;

	private static final int SHELL_RINGS = 3;
	private static final int SHELL_SIDES = 12;
	private static final int TRACK_STEPS = 6;
	// The seam spiralling over the ball from pole to pole; its phase follows
	// turn(t) so it rotates with the roll.
	private static final int SEAM_STEPS = 34;
	private static final double SEAM_TURNS = 1.6;
	private static final double OUTLINE_LIFT = .25;

	private static final Vec3 UP = new Vec3(0, 1, 0);

	private Vec3 face = new Vec3(0, 0, 1);
	private Vec3 startFoot;
	private float touchFlash;
	private boolean touched;

	/**
	 * Phase ticks are the authored beats scaled to duration, each floored so the phases stay in
	 * order even on very short durations.
	 */
	private final int tuckEnd = Math.max(4, beat(TUCK_AUTHORED));
	private final int rockStart = tuckEnd;
	private final float rockSpan = Math.max(6f, beat(ROCK_AUTHORED));
	private final int snapTick = Math.max(rockStart + 6, beat(SNAP_AUTHORED));
	/**
	 * The pulse is kept at least 5 ticks before the end, but on a short duration this cap can put
	 * it at or before snapTick + 6.
	 */
	private final int pulseTick = Math.min(Math.max(snapTick + 6, beat(PULSE_AUTHORED)), duration - 5);

	DefenseCurlFx(Entity owner, Vec3 anchor, float scale, int duration) {
		super(owner, anchor, scale, duration);
	}

	private int beat(int authored) {
		// Rescales an authored tick on a 40-tick timeline to this duration, never below 1; with
		// duration 20, beat(22) rounds 11.0 to 11.
		return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
	}

	private static float clamp01(float v) {
		return v < 0f ? 0f : Math.min(1f, v);
	}

	private static float ease(float k) {
		float e = clamp01(k);
		// Smoothstep on the clamped input: 0 at 0, 1 at 1, with flat ends, so inputs past the tuck
		// hold at 1.
		return e * e * (3f - 2f * e);
	}

	private void updateFace() {
		Entity c = targetEntity();
		if (c == null) {
			return;
		}
		double yaw = Math.toRadians(c.getYRot());
		// Horizontal forward vector from yaw; if no target entity is found the previous face is
		// kept.
		Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		if (f.lengthSqr() > 1.0e-6) {
			face = f.normalize();
		}
	}

	private Vec3 side() {
		// Horizontal perpendicular to face, used as the roll axis and the track's width direction.
		return new Vec3(-face.z, 0, face.x);
	}

	private float waist() {
		// Half the larger horizontal size, never below 0.35; used only to cap how far the ball
		// slides.
		return (float) Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.5);
	}

	// Ball size follows the body's width, limited by its height, with a minimum.
	private float ballRadius() {
		return (float) Math.max(0.30, Math.min(Math.max(body().getXsize(), body().getZsize()) * 0.52,
			height() * 0.46));
	}

	// Roll amount: eases up during the tuck, then one damped back-and-forth rock.
	private double turn(float t) {
		double roll = TUCK_ROLL * ease(t / tuckEnd);
		if (t <= rockStart) {
			return roll;
		}
		float k = clamp01((t - rockStart) / rockSpan);
		// One full sine cycle damped by (1 - k): after rockSpan the swing is zero and the roll
		// holds at TUCK_ROLL.
		return roll + ROCK_SWING * Math.sin(k * Math.PI * 2) * (1f - k);
	}

	// Ground position the ball rolls from: the feet captured on the first tick,
	// at the current feet height. The ball then slides along face by travel(t),
	// which follows the roll and is clamped to ROLL_CAP of the waist.
	private Vec3 base() {
		Vec3 f = feet();
		// Before the first tick captures startFoot the current feet stand in; after that the ball
		// stays where it started horizontally but follows the feet height.
		return startFoot == null ? f : new Vec3(startFoot.x, f.y, startFoot.z);
	}

	private double travel(float t) {
		double raw = ballRadius() * turn(t) * ROLL_TRAVEL;
		double cap = waist() * ROLL_CAP;
		// With radius 0.3 and waist 0.35, raw peaks near 0.3 * 0.97 * 0.35 ≈ 0.10 and the cap is
		// 0.063, so the slide is clipped.
		return Math.max(-cap, Math.min(cap, raw));
	}

	private Vec3 ballCenter(float t) {
		float r = ballRadius();
		// Lifted by the radius so the ball's bottom rests on the ground.
		return base().add(face.scale(travel(t))).add(0, r, 0);
	}

	private Vec3 contact(float t) {
		return ballCenter(t).subtract(0, ballRadius(), 0);
	}

	private float outlineRadius(float t) {
		// Base radius clears the ball and half the larger of width and height, scaled 12% plus a
		// small margin.
		float r = (float) Math.max(ballRadius(), Math.max(0.5 * Math.max(body().getXsize(), body().getZsize()),
			0.5 * height())) * 1.12f + 0.05f;
		float in = clamp01((t - snapTick) / SNAP_IN);
		// Starts 50% oversized at the snap and eases down to the base over SNAP_IN ticks.
		float over = (1f - ease(in)) * SNAP_OVERSHOOT;
		float pulse = 0f;
		if (t >= pulseTick) {
			float k = (t - pulseTick) / PULSE_SPAN;
			if (k <= 1f) {
				// One half-sine swell of up to 14% over PULSE_SPAN ticks, then none.
				pulse = (float) Math.sin(k * Math.PI) * PULSE_SWELL;
			}
		}
		return r * (1f + over + pulse);
	}

	private float outlineAlpha(float t) {
		if (t < snapTick) {
			return 0f;
		}
		float in = clamp01((t - snapTick) / 3f);
		float pulse = 0f;
		if (t >= pulseTick) {
			float k = (t - pulseTick) / PULSE_SPAN;
			if (k <= 1f) {
				pulse = (float) Math.sin(k * Math.PI) * 0.30f;
			}
		}
		// Opacity ramps in over three ticks, sits at 0.75 and peaks at 1.05 during the pulse
		// before the global fade.
		return (0.75f + pulse) * ease(in) * fade;
	}

	// Limb tips: four diagonals around the ball, pulled in and lowered less as the tuck eases in.
	private Vec3 limbTip(int i, float t) {
		// Angles 45, 135, 225 and 315 degrees give diagonals between face and side.
		double a = Math.PI / 4 + i * (Math.PI / 2);
		Vec3 out = face.scale(Math.cos(a)).add(side().scale(Math.sin(a)));
		// Reach shrinks from 1.65 to 0.70 ball radii and the tip drops from 0.25 to 0.55 radii
		// below the centre as the tuck completes.
		double reach = ballRadius() * (1.65 - 0.95 * ease(t / tuckEnd));
		double lift = ballRadius() * (0.75 - 0.45 * ease(t / tuckEnd));
		return ballCenter(t).add(out.scale(reach)).subtract(0, ballRadius() - lift, 0);
	}

	@Override
	protected void onTick() {
		updateFace();

		// age == 1 is used as the first tick: startFoot is set here, so the track draws nothing
		// before it.
		if (age == 1) {
			startFoot = feet();
			sound(center(), SoundEvents.ARMOR_EQUIP_TURTLE.value(), .55f, 1.30f);
			sound(center(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), .30f, 1.55f);
		}

		// tuck: limbs gather into the forming ball
		if (age <= tuckEnd) {
			gatherSelf(0.9f);
			if (age % 3 == 0) {
				sound(center(), SoundEvents.WOOL_HIT, 0.14f, 1.4f + rnd.nextFloat() * 0.4f);
			}
			if (age == tuckEnd) {
				sound(contact(age), SoundEvents.WOOL_HIT, 0.45f, 0.95f); // curled into a ball
				sound(center(), SoundEvents.RABBIT_JUMP, 0.35f, 1.35f);
				swaySelf(2, 5f);
			}
		}

		// the rock: halfway through, the ball touches down with a flash and a thud
		if (age > rockStart && age < rockStart + rockSpan) {
			float k = (age - rockStart) / rockSpan;
			// touched keeps the touchdown effects to one firing per effect, at the first tick past
			// the rock's midpoint.
			if (!touched && k >= .5f) {
				touched = true;
				touchFlash = 1f;
				sound(contact(age), SoundEvents.WOOL_FALL, 0.35f, 1.05f);
				sound(contact(age), SoundEvents.BONE_BLOCK_HIT, 0.22f, 1.5f);
				traumaNear(.05f, 12);
			}
			// The last whole tick inside the rock window.
			if (age == rockStart + (int) rockSpan - 1) {
				sound(contact(age), SoundEvents.WOOL_HIT, 0.3f, 0.85f);
			}
		}

		if (age == snapTick) {
			braceSelf(0.8f);
			sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), .50f, 1.90f);
			sound(center(), SoundEvents.GLASS_PLACE, .35f, 1.65f);
			sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, .30f, 1.80f);
			traumaNear(.06f, 14);
			Vec3 c = ballCenter(age);
			for (int i = 0; i < 10; i++) {
				double a = rnd.nextDouble() * Math.PI * 2;
				Vec3 out = new Vec3(Math.cos(a), 0.3, Math.sin(a)).normalize();
				mote(c.add(out.scale(ballRadius() * 1.05)), out.scale(.03), 10 + rnd.nextInt(5),
					0.04f * scale, OUTLINE, TONE, 0f, 0.95f);
			}
		}

		if (age > snapTick) {
			// A lighter brace keeps holding every tick after the snap.
			braceSelf(0.35f);
		}

		// the outline's pulse — a soft chime and a few rising sparkles
		if (age == pulseTick) {
			sound(center(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), .28f, 2.0f);
			sound(center(), SoundEvents.NOTE_BLOCK_HARP.value(), .22f, 1.85f);
			Vec3 c = ballCenter(age);
			for (int i = 0; i < 6; i++) {
				mote(c.add(0, ballRadius() * 0.9, 0).add(jitter(0.12)),
					new Vec3(0, 0.03, 0).add(jitter(0.008)), 12, 0.04f * scale,
					OUTLINE, TONE, -0.002f, 0.97f);
			}
		}

		// Per-tick decay; the flash ring is drawn only while this is above 0.04, roughly 18 ticks
		// after touchdown.
		touchFlash *= 0.84f;
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		drawLimbs(buffer, cam, camLeft, camUp, t);
		drawOutline(buffer, cam, camLeft, camUp, t);
		if (touchFlash > .04f) {
			Vec3 p = contact(t);
			FxGeometry.ring(buffer, cam, p.x, p.y + 0.03, p.z,
				ballRadius() * (0.35f + (1f - touchFlash) * 0.7f), 0.09f * scale, TONE,
				0.35f * touchFlash * fade, 22);
		}
	}

	// The four limbs curling into the forming ball (they fade out just after the tuck ends).
	private void drawLimbs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Limbs fade out over the three ticks after the tuck ends.
		float out = clamp01(1f - (t - tuckEnd) / 3f);
		if (out <= .03f) {
			return;
		}
		float alpha = 0.7f * out * fade;
		Vec3 c = ballCenter(t);
		for (int i = 0; i < LIMBS; i++) {
			Vec3 tip = limbTip(i, t);
			Vec3[] path = new Vec3[LIMB_POINTS];
			for (int k = 0; k < LIMB_POINTS; k++) {
				double f = k / (double) (LIMB_POINTS - 1);
				double swing = (1.0 - f) * 0.9;
				Vec3 arm = tip.subtract(c);
				// rotate the limb around the vertical, more toward the start of the path
				double ang = swing * 1.1;
				// Rotation about the vertical by up to 0.99 rad at the root and zero at the tip,
				// while the length runs from full to 30%.
				Vec3 turned = new Vec3(arm.x * Math.cos(ang) - arm.z * Math.sin(ang), arm.y,
					arm.x * Math.sin(ang) + arm.z * Math.cos(ang));
				path[k] = c.add(turned.scale(0.3 + 0.7 * (1.0 - f)));
			}
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.13f * scale, 0.03f * scale, TONE, TONE_DEEP,
				alpha, alpha * 0.5f);
		}
	}

	// The camera-facing outline ring around the ball.
	private void drawOutline(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float alpha = outlineAlpha(t);
		if (alpha <= .02f) {
			return;
		}
		Vec3 c = ballCenter(t);
		// lift the centre out toward the camera so the ring sits in front of the user
		Vec3 away = cam.subtract(c);
		if (away.lengthSqr() > 1.0e-6) {
			// Moving toward the camera keeps the ring from sinking into the shell and body.
			c = c.add(away.normalize().scale(OUTLINE_LIFT));
		}
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, outlineRadius(t), outlineWidth(t), OUTLINE, alpha,
			OUTLINE_SIDES);
	}

	// Ring width: a base width that briefly swells over BITE_SPAN ticks after the snap.
	private float outlineWidth(float t) {
		float k = (t - snapTick) / BITE_SPAN;
		// Half-sine width swell only within BITE_SPAN ticks after the snap.
		float bite = (k < 0f || k > 1f) ? 0f : (float) Math.sin(k * Math.PI);
		return (LINE_WIDTH + LINE_BITE * bite) * scale;
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// the shell: a shaded sphere band that fades in with the tuck
		float in = ease(t / tuckEnd);
		float alpha = 0.32f * in * fade;
		if (alpha > .02f) {
			float r = ballRadius();
			Vec3 c = ballCenter(t);
			FxGeometry.sphereBand(fog, cam, c, UP, r, -(float) Math.PI / 2, (float) Math.PI / 2,
				SHELL_RINGS, SHELL_SIDES, TONE_DEEP, TONE, alpha, alpha * 0.85f);
			drawSeam(fog, cam, camLeft, camUp, t, in);
		}
		drawTrack(fog, cam, t);
	}

	// One spiral line over the ball from pole to pole around the roll axis, drawn
	// as segments; its phase follows turn(t) so it rotates with the roll.
	private void drawSeam(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t, float in) {
		float alpha = 0.42f * in * fade;
		if (alpha <= .02f) {
			return;
		}
		Vec3 c = ballCenter(t);
		float r = ballRadius() * 1.01f; // just outside the shell surface
		Vec3 axis = side(); // roll axis
		double phase = turn(t) * 2.4; // winding rides the roll
		Vec3 prev = null;
		for (int i = 0; i <= SEAM_STEPS; i++) {
			double k = i / (double) SEAM_STEPS;
			// Latitude spans ±1.25 rad, stopping short of the poles at ±π/2.
			double lat = -1.25 + 2.5 * k;           // pole to pole
			double lon = phase + k * Math.PI * 2 * SEAM_TURNS;
			double w = Math.cos(lat) * r, h = Math.sin(lat) * r;
			// The sphere is parametrised around side(), so the spiral turns about the roll axis
			// and follows the facing.
			Vec3 p = c.add(axis.scale(h)).add(face.scale(Math.cos(lon) * w)).add(UP.scale(Math.sin(lon) * w));
			if (prev != null) {
				FxGeometry.segment(fog, cam, camLeft, camUp, prev, p, 0.05f * scale, TONE_DEEP, alpha);
			}
			prev = p;
		}
	}

	// A tapering ground track from the start position to the current contact
	// point, fading out after the snap.
	private void drawTrack(VertexConsumer fog, Vec3 cam, float t) {
		if (startFoot == null) {
			return;
		}
		// The track fades over eight ticks after the snap and is at full strength before it.
		float out = clamp01(1f - (t - snapTick) / 8f);
		float alpha = 0.30f * out * fade;
		if (alpha <= .02f) {
			return;
		}
		Vec3 from = base().add(0, .02, 0);
		Vec3 to = contact(t).add(0, .02, 0);
		Vec3 across = side().scale(ballRadius() * 0.28);
		Vec3 prev = from;
		for (int i = 1; i <= TRACK_STEPS; i++) {
			float k = i / (float) TRACK_STEPS;
			Vec3 next = from.lerp(to, k);
			// Half-width shrinks linearly from 1.0 to 0.4 of across along the track, and each
			// step's near edge matches the previous step's far edge.
			Vec3 a0 = prev.subtract(across.scale(1.0 - (k - 1.0 / TRACK_STEPS) * 0.6));
			Vec3 a1 = prev.add(across.scale(1.0 - (k - 1.0 / TRACK_STEPS) * 0.6));
			Vec3 b1 = next.add(across.scale(1.0 - k * 0.6));
			Vec3 b0 = next.subtract(across.scale(1.0 - k * 0.6));
			// Alpha falls toward the contact point, reaching zero at the last edge.
			FxGeometry.quadShaded(fog, cam, a0.x, a0.y, a0.z, TONE_DEEP, alpha * (1f - k) * 0.8f, a1.x, a1.y, a1.z,
				TONE_DEEP, alpha * (1f - k) * 0.8f, b1.x, b1.y, b1.z, TONE_DEEP, alpha * (1f - k), b0.x, b0.y, b0.z,
				TONE_DEEP, alpha * (1f - k));
			prev = next;
		}
	}
}
