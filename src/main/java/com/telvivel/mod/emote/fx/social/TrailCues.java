/*
 * Groups the trail-style emote cues, each a CueBase subclass that renders from a progress, time
 * and wind envelope and returns early once alpha drops to 0.003 or below. MotionTrail and
 * WispTrail record anchor positions once per tick in update and smooth them into strands at render
 * time, using the partial tick pt to extend or drift the newest points. SpinTrail and FlexLines
 * derive every point from elapsed time. RoarWave fixes its origin, its directions and its dust
 * ring at construction, then expands them with progress in render and renderFog.
 */
package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class TrailCues {

	private TrailCues() {
	}

	/** Tapered trail following the anchor over the last few ticks. */
	static class MotionTrail extends CueBase {
		/**
		 * A sample is dropped once it is more than 6 ticks old, so at most 7 samples remain.
		 */
		private static final int KEEP = 6;
		private final int core;
		private final int glow;
		private final float width;
		private final ArrayDeque<Vec3> path = new ArrayDeque<>();
		/**
		 * Runs parallel to path and holds the tick each point was recorded, so both deques are
		 * always pushed and popped together.
		 */
		private final ArrayDeque<Integer> stamp = new ArrayDeque<>();

		MotionTrail(EmoteCueContext ctx, int fallback, int core, int glow, float width) {
			super(ctx, fallback, false);
			this.core = core;
			this.glow = glow;
			this.width = width;
		}

		@Override
		void update(EmoteCueContext ctx, int age) {
			// After stopping, no samples are added but old ones keep expiring, so the trail
			// retracts into its head.
			if (!stopped()) {
				path.addLast(ctx.anchor(1.0F));
				stamp.addLast(age);
			}
			while (!stamp.isEmpty() && age - stamp.peekFirst() > KEEP) {
				stamp.pollFirst();
				path.pollFirst();
			}
		}

		@Override
		public void render(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
				org.joml.Vector3f left, org.joml.Vector3f up, float pt, EmoteCueContext ctx) {
			if (path.isEmpty()) {
				return;
			}
			float u = progress(ctx, pt);
			float w = wind(ctx, pt);
			// Stays at full strength until u reaches 0.45, then (u - 0.45) / 0.55 maps the rest of
			// the progress onto the fade-out curve.
			float fade = (1F - CueKit.smooth((u - 0.45F) / 0.55F)) * w;
			if (fade <= 0.003F) {
				return;
			}
			List<Vec3> raw = new ArrayList<>(path);
			// While running, the head follows the interpolated anchor, and it is appended only if
			// it lies more than 0.001 from the last recorded sample.
			Vec3 head = stopped() ? raw.get(raw.size() - 1) : ctx.anchor(pt);
			if (raw.get(raw.size() - 1).distanceToSqr(head) > 1.0E-6) {
				raw.add(head);
			}
			if (raw.size() < 2) {
				return;
			}
			Vec3[] pts = CueKit.smooth(raw, 3);
			int n = pts.length;
			float[] glowW = new float[n];
			float[] coreW = new float[n];
			float[] glowA = new float[n];
			float[] coreA = new float[n];
			int[] glowC = new int[n];
			int[] coreC = new int[n];
			for (int i = 0; i < n; i++) {
				// k runs from 0 at the oldest point to 1 at the head; the k * k taper makes the
				// midpoint a quarter of full width.
				float k = i / (n - 1F);
				float taper = k * k;
				glowW[i] = width * 2.6F * taper;
				coreW[i] = width * taper;
				glowA[i] = 0.35F * k * fade;
				coreA[i] = k * fade;
				glowC[i] = glow;
				coreC[i] = CueKit.mix(glow, core, k);
			}
			// The glow strand goes first so the core strand lies over it.
			FxGeometry.softStrand(buffer, cam, left, up, pts, glowW, glowC, glowA);
			FxGeometry.strand(buffer, cam, left, up, pts, coreW, coreC, coreA);
		}
	}

	/** three glowing arcs orbiting the anchor */
	static final class SpinTrail extends CueBase {
		private static final int CORE = 0xFFFFFFFF;
		private static final int GLOW = 0xFFFF6B6B;

		SpinTrail(EmoteCueContext ctx) {
			super(ctx, 20, false);
		}

		@Override
		public void render(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
				org.joml.Vector3f left, org.joml.Vector3f up, float pt, EmoteCueContext ctx) {
			float t = time(ctx, pt);
			float w = wind(ctx, pt);
			float a = CueKit.window(t, 3, life, 6) * w;
			if (a <= 0.003F) {
				return;
			}
			Vec3 c = ctx.anchor(pt).add(0, 0.14, 0);
			for (int k = 0; k < 3; k++) {
				// Three arcs sit 120 degrees apart and rotate 0.9 radians per tick.
				double base = t * 0.9 + k * (Math.PI * 2 / 3);
				int n = 8;
				Vec3[] pts = new Vec3[n];
				for (int i = 0; i < n; i++) {
					// Each arc spans 70 degrees and ends at base, so pts[n - 1] is the leading
					// end.
					double ang = base - Math.toRadians(70) * (1.0 - i / (n - 1.0));
					// The radius wobbles between 0.155 and 0.185, with a small vertical wave along
					// the arc.
					double rad = 0.17 + 0.015 * Math.sin(t * 0.7 + k);
					pts[i] = c.add(Math.cos(ang) * rad, 0.02 * Math.sin(ang * 2 + k), Math.sin(ang) * rad);
				}
				// The first pass is a wide, faint glow band and the second a narrow band fading
				// from glow toward the white core.
				FxGeometry.ribbon(buffer, cam, left, up, pts, 0F, 0.07F, GLOW, GLOW, 0F, 0.4F * a);
				FxGeometry.ribbon(buffer, cam, left, up, pts, 0F, 0.028F, GLOW, CORE, 0.2F * a, a);
				// a bright fleck chasing the leading end
				CueKit.sparkle(buffer, cam, left, up, pts[n - 1], 0.04F, (float) base,
						CORE, GLOW, 0.8F * a);
			}
		}
	}

	/** short motion trail for a whiff */
	static final class WhiffStreak extends MotionTrail {
		/**
		 * The streak presets differ only in glow color and width; each records the anchor through
		 * MotionTrail.
		 */
		WhiffStreak(EmoteCueContext ctx) {
			super(ctx, 8, 0xFFFFFFFF, 0xFFCFE8FF, 0.1F);
		}
	}

	static final class ThrowStreak extends MotionTrail {
		ThrowStreak(EmoteCueContext ctx) {
			super(ctx, 8, 0xFFFFFFFF, 0xFFCFE8FF, 0.12F);
		}
	}

	static final class KickStreak extends MotionTrail {
		KickStreak(EmoteCueContext ctx) {
			super(ctx, 8, 0xFFFFFFFF, 0xFFFFB25C, 0.12F);
		}
	}

	static final class FlexLines extends CueBase {
		private static final int CORE = 0xFFFFFFFF;
		private static final int GLOW = 0xFFFFB25C;

		FlexLines(EmoteCueContext ctx) {
			super(ctx, 10, false);
		}

		@Override
		public void render(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
				org.joml.Vector3f left, org.joml.Vector3f up, float pt, EmoteCueContext ctx) {
			float t = time(ctx, pt);
			float u = progress(ctx, pt);
			float w = wind(ctx, pt);
			// pop eases over the first 3 ticks and scales the arc radii, so the lines spring
			// outward.
			float pop = CueKit.backOut(t / 3F);
			// Fades out over the last 45% of progress.
			float a = (1F - CueKit.smooth((u - 0.55F) / 0.45F)) * w;
			if (a <= 0.003F || pop <= 0F) {
				return;
			}
			Vec3 sr = CueKit.screenRight(left);
			Vec3 su = CueKit.vec(up);
			Vec3 right = ctx.right(pt);
			String[] shoulder = {"right_shoulder", "left_shoulder"};
			for (int side = 0; side < 2; side++) {
				int sign = side == 0 ? 1 : -1;
				// The arc centre is 0.30 along the body's right axis, mirrored for the left
				// shoulder, and 0.20 up.
				Vec3 bicep = ctx.anchor(shoulder[side], pt)
						.add(right.scale(0.30 * sign)).add(0, 0.20, 0);
				// Viewed from behind, mirrored local-right still lands on screen right.
				double out = Math.atan2(0.55, (right.scale(sign).dot(sr) >= 0 ? 1 : -1));
				for (int j = 0; j < 2; j++) {
					// Two concentric arcs per arm, with radii 0.20 and 0.28 before pop.
					double rad = (0.20 + 0.08 * j) * pop;
					int n = 9;
					Vec3[] pts = new Vec3[n];
					float[] wid = new float[n];
					float[] al = new float[n];
					int[] col = new int[n];
					for (int i = 0; i < n; i++) {
						double k = i / (n - 1.0);
						double ang = out - 0.6 + 1.2 * k;
						pts[i] = bicep.add(sr.scale(Math.cos(ang) * rad)).add(su.scale(Math.sin(ang) * rad));
						// A sine profile gives zero width and alpha at both ends, with the peak
						// and the most core color at the middle.
						float profile = (float) Math.sin(Math.PI * k);
						wid[i] = 0.05F * profile;
						al[i] = a * profile;
						col[i] = CueKit.mix(GLOW, CORE, profile);
					}
					FxGeometry.strand(buffer, cam, left, up, pts, wid, col, al);
				}
			}
		}
	}

	/** spirit wisps trailing both hands, with loose wisps that rise and fade */
	static final class WispTrail extends CueBase {
		private static final int CORE = 0xFFE6E0FF;
		private static final int GLOW = 0xFFB6A8FF;
		/**
		 * Each hand keeps up to 12 samples; loose wisps fill a ring of 6 slots and each lives 20
		 * ticks.
		 */
		private static final int KEEP = 12;
		private static final int LOOSE = 6;
		private static final int LOOSE_LIFE = 20;

		private final String[] hands = {"right_hand", "left_hand"};
		private final List<ArrayDeque<Vec3>> trails = List.of(new ArrayDeque<>(), new ArrayDeque<>());
		private final Vec3[] loose = new Vec3[LOOSE];
		private final int[] looseBorn = new int[LOOSE];
		private int nextLoose;

		private final float phase;

		WispTrail(EmoteCueContext ctx) {
			super(ctx, 30, true);
			// A random phase keeps the wobble of separate instances out of step.
			this.phase = CueKit.range(ctx.random(), 0F, 6.28F);
		}

		@Override
		void update(EmoteCueContext ctx, int age) {
			for (int h = 0; h < 2; h++) {
				ArrayDeque<Vec3> trail = trails.get(h);
				if (!stopped()) {
					trail.addLast(ctx.anchor(hands[h], 1.0F));
				} else {
					// Once stopped, the trail shrinks from its oldest end.
					trail.pollFirst();
				}
				while (trail.size() > KEEP) {
					trail.pollFirst();
				}
			}
			// One loose wisp every 8 ticks, alternating hands: age 0 uses the right hand and age 8
			// the left. The seventh overwrites the oldest slot.
			if (!stopped() && age % 8 == 0) {
				loose[nextLoose] = ctx.anchor(hands[(age / 8) % 2], 1.0F);
				looseBorn[nextLoose] = age;
				nextLoose = (nextLoose + 1) % LOOSE;
			}
		}

		@Override
		public void render(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
				org.joml.Vector3f left, org.joml.Vector3f up, float pt, EmoteCueContext ctx) {
			float t = time(ctx, pt);
			float w = wind(ctx, pt);
			// Fades in over the first 4 ticks; when life is 0 or less there is no timed fade-out,
			// only wind.
			float env = CueKit.clamp01(t / 4F) * w;
			if (life > 0) {
				// Fade out over the last 8 ticks of life.
				env *= 1F - CueKit.smooth((t - (life - 8F)) / 8F);
			}
			if (env <= 0.003F) {
				return;
			}

			for (ArrayDeque<Vec3> trail : trails) {
				if (trail.size() < 2) {
					continue;
				}
				List<Vec3> raw = new ArrayList<>(trail.size());
				int n0 = trail.size();
				int i0 = 0;
				for (Vec3 p : trail) {
					// The newest sample has age pt and older ones one tick more each; the lift of
					// 0.025 per tick raises the oldest of 12 samples about 0.28 above where it was
					// recorded.
					double age = (n0 - 1 - i0) + pt;
					// spirit wisps drift UP as they fade — the trail
					// rises off the hand as if it boils off the body
					raw.add(p.add(0.03 * Math.sin(age * 0.5 + phase + i0),
							0.025 * age,
							0.03 * Math.cos(age * 0.4 + i0)));
					i0++;
				}
				Vec3[] pts = CueKit.smooth(raw, 2);
				int n = pts.length;
				float[] wid = new float[n];
				float[] al = new float[n];
				float[] coreW = new float[n];
				int[] col = new int[n];
				for (int i = 0; i < n; i++) {
					float k = i / (n - 1F);
					// the whole wisp glows soft and fades evenly along its length
					wid[i] = 0.16F - 0.10F * k;
					coreW[i] = 0.05F * k;
					al[i] = 0.5F * k * env;
					col[i] = CueKit.mix(GLOW, CORE, k);
				}
				// the wide translucent layer IS the light
				FxGeometry.softStrand(buffer, cam, left, up, pts, wid, col, al);
				// a thin spine along the same path carries the form
				FxGeometry.softStrand(buffer, cam, left, up, pts, coreW, col, al);
			}

			// loose wisps rise and fade
			for (int i = 0; i < LOOSE; i++) {
				if (loose[i] == null) {
					continue;
				}
				// lt is measured on the cue's own clock; wisps not yet born or more than 20 ticks
				// old are skipped.
				float lt = t - looseBorn[i];
				if (lt < 0 || lt > LOOSE_LIFE) {
					continue;
				}
				float k = lt / LOOSE_LIFE;
				// Rises 0.8 with easing, and its alpha follows sin(pi * k), peaking at half life.
				Vec3 p = loose[i].add(0, 0.8 * CueKit.outQuad(k), 0);
				FxGeometry.tendril(buffer, cam, left, up, p.x, p.y, p.z,
						0.3F, 0.06F, phase + lt * 0.3F, 0.06F,
						GLOW, CORE, 0.55F * (float) Math.sin(Math.PI * k) * env, 6);
			}
		}
	}

	/** forward roar — radiating streaks, crescent slashes and ground dust */
	static final class RoarWave extends CueBase {
		private static final int CORE = 0xFFFFFFFF;
		private static final int GLOW = 0xFFDDEBFF;
		private static final int DUST = 0xFFCDBB9A;

		private final Vec3 origin, dir;
		private final Vec3 ground;
		private final Vec3[] blade = new Vec3[10];
		private final Vec3[] dust = new Vec3[6];

		RoarWave(EmoteCueContext ctx) {
			super(ctx, 16, false);
			// Origin and direction are captured once, so the wave does not follow the emoter
			// afterwards.
			this.origin = ctx.anchor(1.0F);
			// Tilting forward by 0.14 upward before normalizing aims the roar slightly above
			// level.
			this.dir = ctx.forward(1.0F).add(0, 0.14, 0).normalize();
			Vec3 body = ctx.anchor("partner", 1.0F);
			// The dust centre sits under the "partner" anchor at the height CueKit.groundY
			// returns, lifted 0.05.
			double gy = CueKit.groundY(body, 4.0) + 0.05;
			this.ground = new Vec3(body.x, gy, body.z);
			RandomSource r = ctx.random();
			for (int i = 0; i < blade.length; i++) {
				// Ten streak directions are drawn at random within a 30 degree cone of dir.
				blade[i] = CueKit.cone(r, dir, Math.toRadians(30));
			}
			for (int i = 0; i < dust.length; i++) {
				// Six dust directions sit 60 degrees apart, each jittered by up to 0.3 rad.
				double a = Math.PI * 2 * i / dust.length + CueKit.range(r, -0.3F, 0.3F);
				dust[i] = new Vec3(Math.cos(a), 0, Math.sin(a));
			}
		}

		@Override
		public void render(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
				org.joml.Vector3f left, org.joml.Vector3f up, float pt, EmoteCueContext ctx) {
			float u = progress(ctx, pt);
			float w = wind(ctx, pt);
			float g = CueKit.outCubic(u);
			float a = (1F - u * u) * w;
			for (Vec3 d : blade) {
				// Heads travel from 0.3 to 2.2 along their direction while the tail length shrinks
				// from 0.7 to 0.1.
				Vec3 head = origin.add(d.scale(0.3 + 1.9 * g));
				Vec3 tail = head.subtract(d.scale(0.6 * (1F - u) + 0.1));
				CueKit.streak(buffer, cam, left, up, tail, head,
						0.07F * (1F - 0.5F * u), CORE, GLOW, a);
			}
			for (int k = 0; k < 3; k++) {
				// Crescents are staggered by 0.15 of progress; scaling by 1.3 makes them finish at
				// u of about 0.77, 0.88 and 1.0.
				float kg = CueKit.outCubic(CueKit.clamp01(u * 1.3F - k * 0.15F));
				if (kg <= 0F) {
					continue;
				}
				Vec3 c = origin.add(dir.scale(0.35 + 1.6 * kg));
				// Each crescent fades from 0.6 alpha to zero as its own kg reaches 1.
				FxGeometry.crescentBlade(buffer, cam, c, dir, CueKit.UP,
						0.22F + 0.55F * kg, 0.07F, 150F, GLOW, 0.6F * (1F - kg) * w);
			}
		}

		@Override
		public void renderFog(VertexConsumer buffer, net.minecraft.world.phys.Vec3 cam,
				org.joml.Vector3f left, org.joml.Vector3f up, float pt, EmoteCueContext ctx) {
			float u = progress(ctx, pt);
			float w = wind(ctx, pt);
			float g = CueKit.outCubic(u);
			for (Vec3 d : dust) {
				// The dust ring spreads from radius 0.3 to 1.0 and rises from 0.06 to 0.18 while
				// its alpha falls with 1 - u.
				Vec3 p = ground.add(d.scale(0.3 + 0.7 * g)).add(0, 0.06 + 0.12 * g, 0);
				FxGeometry.puff(buffer, cam, left, up, p.x, p.y, p.z,
						0.12F + 0.24F * g, DUST, DUST, 0.55F * (1F - u) * w, 12);
			}
		}
	}

}
