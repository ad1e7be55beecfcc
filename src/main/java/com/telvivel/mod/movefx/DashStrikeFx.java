/*
 * Drives a timed dash-strike effect from the effect's age as a fraction of its duration, in three
 * stages: coil, drive, then a single strike. onTick updates shared state each tick (crouch level,
 * a bounded deque of afterimage ghosts, the drive start point, impact intensity) and emits sounds
 * and particles. renderCore reads that same state to draw a crouch glow and launch plate, fading
 * ghost silhouettes, a speed line from the drive start to the current body, and an expanding lance
 * at the impact point. The extreme flag raises counts, sizes and sounds and adds a ground ring.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * DashStrike — a piercing rush. The caster drops, coils, then drives
 * forward leaving a vector-drawn AFTERIMAGE trail; the strike is a focused lance
 * of stars at the hit point. EXTREME adds a ground wave and more split blades.
 */
final class DashStrikeFx extends AbstractMoveFx {
	private static final int WHITE = 0xFFFFFFFF, STREAK = 0xFFF4F1E4, GOLD = 0xFFFFE6A0, DUST = 0xFF4A4A4A;
	/**
	 * Stage thresholds are fractions of duration. With duration 50, coil covers ages 0 to 8 (9/50
	 * is not below 0.18) and drive covers ages 9 to 22 (23/50 reaches 0.46).
	 */
	private static final float COIL_END = 0.18f, DRIVE_END = 0.46f;

	private static final Vec3 UP = new Vec3(0, 1, 0);

	private final Entity user;
	private final boolean extreme;
	/**
	 * The newest ghost is added at the front, and each drive tick trims from the back so at most 6
	 * (extreme) or 3 remain.
	 */
	private final Deque<Ghost> ghosts = new ArrayDeque<>();
	/**
	 * Crouch rises by 0.2 per coil tick, capped at 1, and decays by 0.8 per tick afterwards.
	 * Impact is set to 1 once and multiplied by 0.84 each tick, so it drops below the 0.03 draw
	 * cutoff after about 21 ticks.
	 */
	private float crouch, impact;
	private boolean driving, struck;
	/**
	 * Captured only on the first drive tick, so the speed line stays anchored where the dash
	 * began.
	 */
	private Vec3 driveFrom;
	/**
	 * Overwritten on every coil tick, so it holds the feet position from the last coil tick.
	 */
	private Vec3 launchSpot;

	private static final int GHOST_SIDES = 8, PLATE_SIDES = 14;

	private static final float GHOST_LIFE_EXTREME = 14f, GHOST_LIFE = 9f;
	private static final int SPLIT_BLADES_EXTREME = 8, SPLIT_BLADES = 5;

	private record Ghost(Vec3 center, double width, double height, int born) {}

	DashStrikeFx(Vec3 source, Entity user, Entity target, Vec3 fallback, float scale, int duration, boolean extreme) {
		super(source, target, fallback, scale, duration);
		this.user = user;
		this.extreme = extreme;
	}

	/**
	 * Clamped to 1, so once age passes duration every phase test keeps seeing the final stage.
	 */
	private float phase() { return Math.min(1f, (float) age / duration); }

	private AABB body() {
		return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5));
	}

	@Override
	protected void onTick() {
		float t = phase();
		AABB box = body();
		Vec3 c = box.getCenter();

		if (t < COIL_END) {
			crouch = Math.min(1f, crouch + 0.2f);
			if (age == 1) {
				sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 1.8f);
				if (extreme) sound(c, SoundEvents.BEACON_POWER_SELECT, 0.5f, 2f);
			}
			Vec3 feet = new Vec3(c.x, box.minY, c.z);
			launchSpot = feet;
			puff(feet.add(jitter(0.25)), jitter(0.02).add(0, 0.02, 0), 10, 0.2f, 0.02f, DUST, 0.22f);
			mote(c.add(jitter(0.3 * scale)), jitter(0.03), 5, 0.05f * scale, 0xFFFFFFFF, GOLD, 0f, 0.9f);
		}

		if (t >= COIL_END && t < DRIVE_END) {
			if (!driving) {
				driving = true;
				driveFrom = c;
				sound(c, SoundEvents.PHANTOM_SWOOP, 0.9f, extreme ? 1.9f : 1.5f);
				if (extreme) sound(c, SoundEvents.WIND_CHARGE_BURST.value(), 0.7f, 1.8f);
			}
			// One ghost is added per drive tick, taking the body's current centre and size.
			ghosts.addFirst(new Ghost(c, box.getXsize(), box.getYsize(), age));
			while (ghosts.size() > (extreme ? 6 : 3)) ghosts.removeLast();
			for (int i = 0; i < (extreme ? 6 : 3); i++) {
				mote(c.subtract(dir.scale(rnd.nextDouble() * 0.6)).add(jitter(0.2)), dir.scale(-0.25).add(jitter(0.02)),
						6, 0.06f * scale, STREAK, 0xFFFFFFFF, 0f, 0.94f);
			}
		}

		// The struck flag makes this block run exactly once, even though t stays at or above
		// DRIVE_END for the rest of the effect.
		if (t >= DRIVE_END && !struck) {
			struck = true;
			impact = 1f;
			sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1f, extreme ? 1.1f : 1.5f);
			sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.7f, extreme ? 0.8f : 1.2f);
			if (extreme) {
				sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.5f);
				sound(impactPoint, SoundEvents.BREEZE_SHOOT, 0.8f, 0.7f);
			}
			traumaNear(extreme ? 0.42f : 0.2f, 26);
			strikeTarget(extreme ? 1.1f : 0.8f, extreme ? React.KNOCKDOWN : React.SNAP);

			int n = extreme ? 30 : 16;
			for (int i = 0; i < n; i++) {
				// Burst mostly forward/out from the lance for a focused, not random, look.
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).add(dir.scale(0.3)).normalize();
				mote(impactPoint, out.scale(0.15 + rnd.nextDouble() * 0.3).add(0, 0.1, 0), 12 + rnd.nextInt(10), 0.07f * scale, 0xFFFFFFFF, GOLD, 0.03f, 0.94f);
			}
			for (int i = 0; i < (extreme ? 12 : 6); i++) {
				puff(ground().add(jitter(0.5)), jitter(0.05).add(0, 0.05, 0), 22, 0.4f, 0.05f, DUST, 0.32f);
			}
		}

		// With a life of 9, a ghost born at age 10 is dropped at age 20, when 20 - 10 = 10 exceeds
		// 9.
		ghosts.removeIf(g -> age - g.born() > (extreme ? GHOST_LIFE_EXTREME : GHOST_LIFE));
		impact *= 0.84f;
		// The factor is 1 during coil, so crouch is only held there and only decays once coil is
		// over.
		crouch *= (t >= COIL_END ? 0.8f : 1f);
	}

	@Override
	protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float time) {
		AABB box = body();
		Vec3 c = box.getCenter();

		// Drawn a quarter of the way up the body, with size and alpha both scaled by crouch.
		if (crouch > 0.03f && !dying) {
			Vec3 low = new Vec3(c.x, box.minY + box.getYsize() * 0.25, c.z);
			FxGeometry.puff(b, cam, l, u, low.x, low.y, low.z, (float) box.getXsize() * 0.5f * crouch, GOLD, WHITE, 0.35f * crouch * fade, 10);
			// The plate shows only before the drive starts and only once the coil has recorded
			// launchSpot.
			if (!driving && launchSpot != null) {
				FxGeometry.disc(b, cam, launchSpot.add(0, 0.03, 0), UP, (float) box.getXsize() * 0.7f * crouch, PLATE_SIDES, GOLD, WHITE, 0.3f * crouch * fade, 0f);
			}
		}

		for (Ghost g : ghosts) {
			// Linear fade: a ghost 3 ticks old with a life of 9 gets f = 1 - 3/9 ≈ 0.67.
			float f = Math.max(0, 1f - (age - g.born()) / (extreme ? GHOST_LIFE_EXTREME : GHOST_LIFE));
			if (f <= 0) continue;
			float alpha = (extreme ? 0.42f : 0.3f) * f * fade;
			// Afterimage reads as a vector-filled body (tapered torso + head), not a box.
			float gw = (float) Math.max(0.25, g.width() * 0.45);
			Vec3 foot = g.center().subtract(0, g.height() * 0.45, 0);
			Vec3 crown = g.center().add(0, g.height() * 0.45, 0);
			FxGeometry.cylinder(b, cam, foot, g.center(), gw * 0.35f, gw, GHOST_SIDES, WHITE, STREAK, alpha * 0.5f, alpha);
			FxGeometry.cylinder(b, cam, g.center(), crown, gw, gw * 0.3f, GHOST_SIDES, STREAK, WHITE, alpha, alpha * 0.4f);
			FxGeometry.puff(b, cam, l, u, g.center().x, g.center().y, g.center().z, (float) Math.max(g.width(), g.height()) * 0.55f, STREAK, WHITE, alpha, GHOST_SIDES);
		}

		if (driving && driveFrom != null && !struck) {
			// Fading speed-line dash travelling toward the strike.
			float girth = (extreme ? 0.55f : 0.33f) * scale;
			FxGeometry.cylinder(b, cam, driveFrom, c, girth * 0.25f, girth,
					GHOST_SIDES, STREAK, WHITE, 0f, 0.34f * fade);
			FxGeometry.segment(b, cam, l, u, driveFrom, c, (extreme ? 0.5f : 0.3f) * scale, STREAK, 0.45f * fade);
			FxGeometry.segment(b, cam, l, u, driveFrom, c, (extreme ? 0.2f : 0.12f) * scale, 0xFFFFFFFF, 0.7f * fade);
		}

		if (impact > 0.03f) {
			// Lance: filled cone + split blades + star + halo.
			float cone = (extreme ? 1.8f : 1f) * scale;
			// The cone grows as impact decays: at impact 1 its length is 0.4 × cone, approaching
			// 1.4 × cone as impact nears zero.
			FxGeometry.cylinder(b, cam, impactPoint, impactPoint.add(dir.scale(cone * (1.4f - impact))), 0.12f * scale, cone * (0.4f + (1f - impact) * 0.5f), GHOST_SIDES, WHITE, GOLD, 0.5f * impact * fade, 0f);

			int blades = extreme ? SPLIT_BLADES_EXTREME : SPLIT_BLADES;
			float open = 1f - impact;
			for (int i = 0; i < blades; i++) {
				// Blades are spaced evenly around the aim. The non-extreme set is rotated by 0.4
				// rad.
				Vec3 out = aroundAim((Math.PI * 2 / blades) * i + (extreme ? 0 : 0.4));
				Vec3 root = impactPoint.add(out.scale(0.18 * scale));
				Vec3 edge = impactPoint.add(out.scale((0.55 + open * (extreme ? 2.1 : 1.1)) * scale)).add(dir.scale((0.25 + open * 0.9) * scale));
				FxGeometry.shard(b, cam, root, edge, (extreme ? 0.2f : 0.13f) * scale, GOLD, WHITE, 0.55f * impact * fade);
			}
			// The star radius is capped at 0.28 regardless of scale.
			float star = Math.min(0.28f, (extreme ? 0.24f : 0.16f) * scale * impact);
			FxGeometry.starBurst(b, cam, l, u, impactPoint.x, impactPoint.y, impactPoint.z, star, star * 0.2f, 4, WHITE, GOLD, 0.28f * impact * fade, time * 0.25f);
			// The ring radius grows from 0.3 × scale as impact fades, expanding twice as fast in
			// extreme.
			MoveFxDraw.camRing(b, cam, l, u, impactPoint, (0.3f + (1f - impact) * (extreme ? 2.4f : 1.2f)) * scale, 0.2f * scale, STREAK, 0.5f * impact * fade, 24);

			if (extreme) {
				Vec3 g = ground();
				FxGeometry.ring(b, cam, g.x, g.y + 0.04, g.z, (0.6f + (1f - impact) * 2.4f) * scale, 0.3f * scale, GOLD, 0.45f * impact * fade, 26);
			}
		}
	}
}
