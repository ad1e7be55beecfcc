/*
 * Plays a charged electric discharge around the user, in four phases keyed to age: a build-up that
 * gathers sparks into a core, a one-time burst of rays with one ray landing on the impact point, a
 * web of arcs joining the ray tips, and a lingering twitch of small arcs on both bodies. onTick
 * advances the phase values and seeds, and renderCore reads them each frame. Nothing is drawn from
 * the rays until discharge has filled them, and the draw methods rebuild their random shapes from
 * the stored seeds, so shapes only change when a tick reseeds them.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class DischargeFx extends AbstractMoveFx {
	/**
	 * One burst ray: its end point and the seed for its bolt shape.
	 */
	private static final class Ray {
		Vec3 tip;
		long seed;
	}

	private static final int WHITE = 0xFFFFFFFF;
	private static final int CORE = 0xFFFFFDE8;
	private static final int VOLT = 0xFFFFE23A;
	private static final int PALE_VIOLET = 0xFFC3A4FF;
	private static final int DEEP_VIOLET = 0xFF5F32B8;
	private static final int SCORCH = 0xFF262019;

	private static final float BUILD_END_F = 0.27F;
	private static final float BURST_END_F = 0.46F;
	private static final float WEB_END_F = 0.69F;

	private static final int RAYS = 24;
	private static final int WEB_STRIDE = 9;
	private static final int WEB_RESEED = 2;
	private static final int EARTH_ARCS = 5;
	private static final int TWITCH_ARCS = 3;
	private static final int GROUND_ARCS = 2;
	private static final double GROUND_ARC_LIFT = 0.45D;
	private static final float POLE = 1.5708F;

	private final List<Ray> rays = new ArrayList<>();
	/**
	 * These initializers run after the super constructor, so they read the duration it set. Each
	 * later phase is kept at least 6 ticks after the one before. For example, duration 40 gives
	 * 11, 18 and 28; duration 10 gives 6, 12 and 18.
	 */
	private final int buildEnd = Math.max(6, Math.round(duration * BUILD_END_F));
	private final int burstEnd = Math.max(buildEnd + 6, Math.round(duration * BURST_END_F));
	private final int webEnd = Math.max(burstEnd + 6, Math.round(duration * WEB_END_F));

	private float build;
	private float burst;
	private float web;
	/**
	 * The draw methods build a new Random from these seeds, so every render frame within a tick
	 * draws the same arcs.
	 */
	private long earthSeed = rnd.nextLong();
	private long webSeed = rnd.nextLong();
	private long twitchSeed = rnd.nextLong();
	private boolean fired;
	private double userSpan;
	private Vec3 feetAnchor;

	DischargeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
	}

	private double bodySpan() {
		return Math.max(1.0D, targetBox.getSize());
	}

	private double fieldY() {
		// The floor stays within 1.2 body spans (at least 1 block) below the source. With source.y
		// 65 and a target box of size 1, the floor is 63.8. A target at minY 64 gives 64, and a
		// target at minY 60 is clamped up to 63.8.
		double floor = source.y - Math.max(1.0D, bodySpan() * 1.2D);
		return Math.max(floor, Math.min(targetBox.minY, source.y - 0.4D));
	}

	private double userSpan() {
		// Until onTick caches the span on the first tick, it is recomputed from fieldY. For
		// source.y 65 and field 64 it is 1.6.
		return userSpan > 0.0D ? userSpan : Math.max(1.0D, (source.y - fieldY()) * 1.6D);
	}

	private Vec3 core() {
		// With field 64 and span 1.6 this gives max(64.56, 64.68) = 64.68: the core sits just
		// below the source but never sinks into the lower third of the span.
		return new Vec3(source.x, Math.max(fieldY() + userSpan() * 0.35D, source.y - userSpan() * 0.2D), source.z);
	}

	private Vec3 userFeet() {
		// The x and z stay fixed at the first tick's source, while y follows the current fieldY.
		return feetAnchor == null
				? new Vec3(source.x, fieldY(), source.z)
				: new Vec3(feetAnchor.x, fieldY(), feetAnchor.z);
	}

	private AABB userBox() {
		Vec3 c = core();
		double h = userSpan() * 0.45D;
		return new AABB(c.x - h, Math.max(fieldY(), c.y - h), c.z - h, c.x + h, c.y + h, c.z + h);
	}

	// Spreads ray directions over a sphere by the golden angle; downward ones are folded up toward the horizon.
	private Vec3 raySpread(int i) {
		// For 24 rays, y runs from 0.958 at i=0 to -0.958 at i=23. The fold turns y=-0.958 into
		// 0.481 before normalizing, so no ray points far below the horizon. The result depends
		// only on i, which lets the burst rays, the aim search and the shards share directions.
		double y = 1.0D - (i + 0.5D) * 2.0D / RAYS;
		double r = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
		double a = i * 2.39996D;
		Vec3 d = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
		if (d.y < -0.12D) {
			d = new Vec3(d.x, -d.y * 0.45D + 0.05D, d.z);
		}
		return d.normalize();
	}

	@Override
	protected void onTick() {
		earthSeed = rnd.nextLong();
		twitchSeed = rnd.nextLong();
		// Caches the span and foot position once, so later moves of the source do not shift the
		// effect's ground anchor.
		if (feetAnchor == null) {
			userSpan = Math.max(1.0D, (source.y - fieldY()) * 1.6D);
			feetAnchor = new Vec3(source.x, fieldY(), source.z);
		}
		// The build phase returns early, so discharge runs on the first tick after buildEnd.
		if (age <= buildEnd) {
			buildAct();
			return;
		}
		if (!fired) {
			discharge();
		}
		if (age <= burstEnd) {
			// burst falls linearly and web rises over the burst phase. burst reaches exactly 0 at
			// burstEnd, because the gap is always at least 6.
			burst = Math.max(0.0F, 1.0F - (float) (age - buildEnd) / Math.max(2, burstEnd - buildEnd));
			web = Math.min(1.0F, (float) (age - buildEnd) / Math.max(2, burstEnd - buildEnd));
		}
		if (age > burstEnd && age <= webEnd) {
			// web falls from 1 to 0 by webEnd. Its arcs are reshaped only every WEB_RESEED ticks,
			// each time with a crackle.
			web = 1.0F - (float) (age - burstEnd) / Math.max(2, webEnd - burstEnd);
			if (age % WEB_RESEED == 0) {
				webSeed = rnd.nextLong();
				sound(targetCenter, SoundEvents.CONDUIT_ATTACK_TARGET, 0.3F, 1.55F + rnd.nextFloat() * 0.3F);
			}
			for (int i = 0; i < 2; i++) {
				mote(onTargetBody(), jitter(0.07D), 7, 0.06F * scale, VOLT, PALE_VIOLET, 0.0F, 0.92F);
			}
		} else if (age > webEnd) {
			web *= 0.82F;
			twitchAct();
		}
	}

	private void buildAct() {
		// build reaches 1.0 at age == buildEnd and drives the radii and alphas in drawBuild.
		build = (float) age / buildEnd;
		gatherSelf(0.9F);
		if (age == 1) {
			sound(source, SoundEvents.CONDUIT_ACTIVATE, 0.85F, 0.75F);
			sound(source, SoundEvents.BEACON_ACTIVATE, 0.65F, 1.55F);
		}
		if (age % 2 == 0) {
			sound(source, SoundEvents.BEACON_AMBIENT, 0.4F, 0.9F + build * 1.1F);
		}
		// The charge sound plays 3 ticks before the burst, but never earlier than tick 2.
		if (age == Math.max(2, buildEnd - 3)) {
			sound(source, SoundEvents.WARDEN_SONIC_CHARGE, 0.55F, 1.85F);
		}
		for (int i = 0; i < 3; i++) {
			// Sparks start 1.9 spans out at build 0 and only 0.6 spans out at build 1, with
			// velocity toward the core, so the gathering tightens as charge rises.
			Vec3 out = jitter(1.0D).normalize().scale(userSpan() * (1.9D - build * 1.3D));
			Vec3 at = core().add(out);
			if (at.y < fieldY() + 0.1D) {
				at = new Vec3(at.x, fieldY() + 0.1D, at.z);
			}
			mote(at, core().subtract(at).normalize().scale(0.16D), 8,
					0.055F * scale, rnd.nextBoolean() ? CORE : WHITE, VOLT, 0.0F, 0.96F);
		}
		if (age % 2 == 0) {
			Vec3 foot = userFeet().add(jitter(userSpan() * 0.6D));
			mote(new Vec3(foot.x, fieldY() + 0.08D, foot.z),
					new Vec3(0.0D, 0.11D, 0.0D).add(jitter(0.03D)), 10,
					0.05F * scale, VOLT, PALE_VIOLET, -0.005F, 0.96F);
		}
	}

	private void discharge() {
		fired = true;
		burst = 1.0F;
		web = 0.0F;
		// Rays reach at least 10 blocks, and 7 past the target's surface distance. Each tip is
		// then scaled by a random 0.78 to 1.22.
		double reach = Math.max(10.0D, surfaceDist + 7.0D);
		for (int i = 0; i < RAYS; i++) {
			Ray r = new Ray();
			Vec3 d = raySpread(i);
			Vec3 tip = core().add(d.scale(reach * (0.78D + rnd.nextDouble() * 0.44D)));
			r.tip = new Vec3(tip.x, Math.max(fieldY() + 0.25D, tip.y), tip.z);
			r.seed = rnd.nextLong();
			rays.add(r);
		}
		// The ray closest to the aim direction is redirected onto the impact point.
		int best = 0;
		// -2 is below any dot product of unit vectors, so the first ray always replaces it.
		double bestDot = -2.0D;
		for (int i = 0; i < RAYS; i++) {
			double d = raySpread(i).dot(dir);
			if (d > bestDot) {
				bestDot = d;
				best = i;
			}
		}
		// The ray whose direction best matches dir now ends on the impact point, so one bolt
		// visibly hits the target.
		rays.get(best).tip = impactPoint;
		sound(core(), SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.25F);
		sound(core(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.95F, 1.15F);
		sound(core(), SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9F, 1.0F);
		sound(core(), SoundEvents.BEACON_DEACTIVATE, 0.7F, 1.8F);
		traumaNear(0.7F, 36.0D);
		strikeTarget(1.3F, React.CONVULSE);
		thrustSelf(0.0F);
		for (int i = 0; i < 46; i++) {
			// i % RAYS cycles through the 24 directions, so the first 22 get two sparks and the
			// last 2 get one.
			Vec3 d = raySpread(i % RAYS).add(jitter(0.35D)).normalize();
			mote(core(), d.scale(0.3D + rnd.nextDouble() * 0.5D), 14 + rnd.nextInt(12),
					0.08F * scale, rnd.nextInt(3) == 0 ? WHITE : VOLT, PALE_VIOLET, 0.012F, 0.95F);
		}
		for (int i = 0; i < 10; i++) {
			puff(userFeet().add(jitter(userSpan() * 0.8D)).add(0.0D, 0.12D, 0.0D),
					new Vec3(0.0D, 0.06D, 0.0D).add(jitter(0.04D)), 26 + rnd.nextInt(12),
					0.42F, 0.055F, SCORCH, 0.3F);
		}
		for (int i = 0; i < 14; i++) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0D).add(jitter(0.5D)).normalize();
			mote(onTargetBody(), out.scale(0.22D + rnd.nextDouble() * 0.3D).add(0.0D, 0.12D, 0.0D),
					14 + rnd.nextInt(10), 0.07F * scale, WHITE, VOLT, 0.02F, 0.94F);
		}
	}

	private void twitchAct() {
		// Each kind of residue uses its own tick interval (3, 4, 6, 5), so they rarely all fire on
		// the same tick.
		if (age % 3 == 0) {
			mote(onTargetBody(), jitter(0.06D), 8, 0.05F * scale, VOLT, PALE_VIOLET, 0.0F, 0.92F);
		}
		if (age % 4 == 0) {
			mote(inBox(userBox()), jitter(0.06D), 8, 0.05F * scale, PALE_VIOLET, DEEP_VIOLET, 0.0F, 0.92F);
		}
		if (age % 6 == 0) {
			sound(targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.28F, 1.4F + rnd.nextFloat() * 0.6F);
		}
		if (age % 5 == 0) {
			puff(ground().add(jitter(bodySpan() * 0.7D)).add(0.0D, 0.08D, 0.0D),
					new Vec3(0.0D, 0.035D, 0.0D), 22, 0.28F, 0.035F, SCORCH, 0.2F);
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Each draw method checks its own phase value, so calling all four every frame is fine.
		drawBuild(buffer, cam, camLeft, camUp, t);
		drawBurst(buffer, cam, camLeft, camUp, t);
		drawWeb(buffer, cam, camLeft, camUp);
		drawTwitch(buffer, cam, camLeft, camUp, t);
	}

	private void drawBuild(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Hidden once fired, even though build keeps its last value.
		if (build <= 0.03F || fired) {
			return;
		}
		Vec3 c = core();
		Vec3 f = userFeet();
		float a = build * fade;
		// The sphere radius grows from 0.55 to 1.0 of half a span as build goes from 0 to 1.
		float r = (float) (userSpan() * 0.5D) * (0.55F + 0.45F * build);
		FxGeometry.sphereBand(buffer, cam, c, new Vec3(0.0D, 1.0D, 0.0D), r, -POLE, POLE,
				3, 12, PALE_VIOLET, WHITE, 0.22F * a, 0.45F * a);
		FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z, r * 1.5F, WHITE, VOLT, 0.35F * a, 14);
		Random er = new Random(earthSeed);
		for (int i = 0; i < EARTH_ARCS; i++) {
			double ang = er.nextDouble() * Math.PI * 2.0D;
			Vec3 from = c.add(aroundAim(ang).scale(r * 0.8D));
			// Each earth arc leaves the core sphere and lands on a ring around the feet at the
			// same angle, so it falls roughly straight outward and down.
			Vec3 to = MoveFxDraw.onFlatRing(f, (float) (userSpan() * (0.5D + er.nextDouble() * 0.8D)), ang)
					.add(0.0D, 0.08D, 0.0D);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to,
					earthSeed + i * 733L, 0.05F * scale, VOLT, 0.7F * a, 4);
		}
		// The ground ring contracts from 2.4 to 0.8 spans while charging.
		FxGeometry.ring(buffer, cam, f.x, f.y + 0.05D, f.z, (float) (userSpan() * (2.4D - build * 1.6D)),
				0.3F * scale, VOLT, 0.55F * a, 34);
		// Every fourth direction gives 6 shards, clamped above the field so they do not pierce the
		// ground.
		for (int i = 0; i < RAYS; i += 4) {
			Vec3 d = raySpread(i);
			Vec3 tip = c.add(d.scale(r * (0.9D + 0.7D * build)));
			if (tip.y < fieldY() + 0.2D) {
				tip = new Vec3(tip.x, fieldY() + 0.2D, tip.z);
			}
			FxGeometry.shard(buffer, cam, c, tip, r * 0.16F * build, WHITE, VOLT, 0.55F * a);
		}
		FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
				0.3F, 0.08F, 5, WHITE, CORE, 0.3F * a, t * 0.3F);
	}

	private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (burst <= 0.03F || rays.isEmpty()) {
			return;
		}
		Vec3 c = core();
		float a = burst * fade;
		// spread rises as burst fades, so the shell, rings and shards expand outward while they
		// dim.
		float spread = 1.0F - burst;
		for (int i = 0; i < rays.size(); i++) {
			Ray r = rays.get(i);
			// The wide dim violet bolt and the thin bright core bolt share the ray's seed, so both
			// layers draw the same ray.
			FxGeometry.bolt(buffer, cam, camLeft, camUp, c, r.tip, r.seed, 0.13F * scale, DEEP_VIOLET, 0.22F * a, 6);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, c, r.tip, r.seed, 0.05F * scale, CORE, 0.9F * a, 6);
		}
		float shell = (float) (userSpan() * (0.6D + spread * 1.4D));
		FxGeometry.sphereBand(buffer, cam, c, new Vec3(0.0D, 1.0D, 0.0D), shell, -POLE, POLE,
				3, 14, VOLT, WHITE, 0.3F * a, 0.55F * a);
		FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z, shell * 1.6F, WHITE, VOLT, 0.55F * a, 16);
		Vec3 f = userFeet();
		// The outer ring widens by up to 14 blocks and the inner one by up to 8 as spread reaches
		// 1.
		FxGeometry.ring(buffer, cam, f.x, f.y + 0.06D, f.z, (float) (userSpan() * 1.0D + spread * 14.0D),
				0.6F * scale, VOLT, 0.55F * a, 44);
		FxGeometry.ring(buffer, cam, f.x, f.y + 0.07D, f.z, (float) (userSpan() * 0.6D + spread * 8.0D),
				0.3F * scale, WHITE, 0.45F * a, 36);
		for (int i = 0; i < RAYS; i += 2) {
			Vec3 d = raySpread(i);
			Vec3 tip = c.add(d.scale(userSpan() * (0.75D + 0.9D * spread)));
			if (tip.y < fieldY() + 0.2D) {
				tip = new Vec3(tip.x, fieldY() + 0.2D, tip.z);
			}
			FxGeometry.shard(buffer, cam, c, tip, (float) (userSpan() * 0.16D) * burst, WHITE, VOLT, 0.8F * a);
		}
		FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
				0.3F, 0.08F, 8, VOLT, WHITE, 0.3F * a, t * 0.18F);
	}

	private void drawWeb(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
		// Requires all 24 tips, since the links index around the full ring.
		if (web <= 0.03F || rays.size() < RAYS) {
			return;
		}
		// Squaring web makes the arcs fade in and out more sharply at the edges.
		float a = web * web * fade;
		// Links each ray tip to its neighbour, and every other tip to one across the ring.
		for (int i = 0; i < RAYS; i++) {
			Vec3 from = rays.get(i).tip;
			// The modulo links tip 23 back to tip 0, closing the ring.
			Vec3 to = rays.get((i + 1) % RAYS).tip;
			FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to,
					webSeed + i * 271L, 0.05F * scale, VOLT, 0.55F * a, 4);
			if (i % 2 == 0) {
				// With stride 9, tip 0 links to 9 and tip 22 wraps to 7.
				Vec3 across = rays.get((i + WEB_STRIDE) % RAYS).tip;
				FxGeometry.bolt(buffer, cam, camLeft, camUp, from, across,
						webSeed + i * 619L, 0.04F * scale, PALE_VIOLET, 0.4F * a, 4);
			}
		}
	}

	private void drawTwitch(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Starts only after the burst has faded to 0.2, which is 80% of the way through the burst
		// phase.
		if (!fired || burst > 0.2F) {
			return;
		}
		// Before webEnd the value is above 1 and is clamped to 1. After webEnd it falls linearly
		// to 0 at duration. If webEnd is at or past duration, it stays at 1.
		float decay = webEnd >= duration ? 1.0F
				: 1.0F - (float) (age - webEnd) / Math.max(1, duration - webEnd);
		float a = 0.7F * Math.max(0.0F, Math.min(1.0F, decay)) * fade;
		if (a <= 0.02F) {
			return;
		}
		Random tr = new Random(twitchSeed);
		double fy = fieldY();
		Vec3 uFeet = userFeet();
		Vec3 tFeet = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
		// Index 0 holds the target's values and index 1 the user's, so the parallel arrays give
		// both bodies the same arc pattern with their own sizes and colors.
		Vec3[] feet = {tFeet, uFeet};
		Vec3[] tops = {
				new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.3D, targetCenter.z),
				new Vec3(uFeet.x, uFeet.y + userSpan() * 0.3D, uFeet.z)
		};
		float[] reach = {(float) Math.max(0.5D, targetBox.getSize() * 0.45D), (float) (userSpan() * 0.45D)};
		int[] colors = {VOLT, PALE_VIOLET};
		for (int b = 0; b < 2; b++) {
			for (int i = 0; i < TWITCH_ARCS; i++) {
				double ang = tr.nextDouble() * Math.PI * 2.0D;
				Vec3 from = tops[b].add(Math.cos(ang) * reach[b] * 0.45D,
						(tr.nextDouble() - 0.5D) * reach[b] * 0.5D, Math.sin(ang) * reach[b] * 0.45D);
				// Each arc starts near the body's lower third and lands on a ground ring at the
				// same angle.
				Vec3 to = MoveFxDraw.onFlatRing(feet[b], reach[b] * (0.6F + (float) tr.nextDouble() * 0.6F), ang)
						.add(0.0D, 0.05D, 0.0D);
				long seed = twitchSeed + b * 409L + i * 811L;
				FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, seed, 0.05F * scale, colors[b], a, 4);
				FxGeometry.bolt(buffer, cam, camLeft, camUp, from, to, seed, 0.02F * scale, WHITE, a * 0.9F, 4);
				FxGeometry.ring(buffer, cam, to.x, to.y + 0.02D, to.z,
						(float) (0.5D + 0.25D * Math.sin(t * 0.3D + i)) * scale, 0.12F * scale, VOLT, a * 0.55F, 16);
			}
		}
		Vec3 gA = new Vec3(uFeet.x, fy + GROUND_ARC_LIFT, uFeet.z);
		Vec3 gB = new Vec3(ground().x, fy + GROUND_ARC_LIFT, ground().z);
		for (int i = 0; i < GROUND_ARCS; i++) {
			// The two ground arcs run from the user's feet to ground() along opposite sides of the
			// aim (angles 0 and π), lifted 0.45 above the field.
			Vec3 off = aroundAim(i == 0 ? 0.0D : Math.PI).scale(0.6D + tr.nextDouble() * 0.9D);
			long seed = twitchSeed + 1301L + i * 97L;
			FxGeometry.bolt(buffer, cam, camLeft, camUp, gA.add(off), gB.add(off),
					seed, 0.05F * scale, VOLT, a * 0.8F, 5);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, gA.add(off), gB.add(off),
					seed, 0.02F * scale, WHITE, a * 0.9F, 5);
		}
	}
}
