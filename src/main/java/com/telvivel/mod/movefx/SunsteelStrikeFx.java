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
 * Sunsteel Strike: the user gathers into a star, charges at the target leaving flame arches
 * and scorches along the path, strikes and detonates in a burst of flares, after which the
 * blast collapses into a dark pinpoint that pops and leaves smouldering ground behind.
 */
final class SunsteelStrikeFx extends AbstractMoveFx {

	private static final int WHITE_STAR = 0xFFFFFDF0;
	private static final int GOLD = 0xFFFFD24A;
	private static final int CORONA = 0xFFFF8A1E;
	private static final int DEEP = 0xFFC93B05;
	private static final int SCORCH = 0xFF1A120B;
	private static final int VOID = 0xFF070506;

	// === BEAT LOCK (frames on the age clock) ==========================================
	/** End of the gather. */
	private static final int KINDLE_END = 14;
	/** End of the charge. */
	private static final int CHARGE_END = 28;
	/** The star reaches the target. */
	private static final int CONTACT = 28;
	/** Detonation. */
	private static final int BURST = CONTACT + 2;
	/** The burst starts collapsing toward a point. */
	private static final int ECLIPSE = BURST + 8;
	/** The collapse is complete; the pinpoint starts to dim. */
	private static final int PINPOINT = ECLIPSE + 8;
	/** The pinpoint pops. */
	private static final int POP = PINPOINT + 4;
	/** Latest end of the settle. */
	private static final int SETTLE_END = 62;

	// === geometry =====================================================================
	private static final int SHELL_SIDES = 12;
	private static final int SHELL_SLICES = 6;
	private static final int SURFACE_FLARES = 10;

	private static final int ARCH_EVERY = 3;
	private static final int ARCH_LICKS = 12;
	private static final int ARCH_LIFE = 22;
	private static final int MAX_ARCHES = 6;

	private static final int CHAR_SIDES = 10;
	private static final int MAX_SCORCH = 20;
	private static final int SCORCH_LIFE = 44;

	private static final int FLARES = 18;
	private static final int PROMINENCES = 7;
	private static final int FLARE_LIFE = 16;

	/** Shells flatten to this fraction of their depth the moment impact crushes them. */
	private static final float FLATTEN = 0.32F;

	private static final Vec3 UP = new Vec3(0, 1, 0);

	/**
	 * An arc-flame coil left along the flight path, with a wall of flame standing on the
	 * ground between its footprint and the previous one.
	 */
	private static final class Arch {
		Vec3 at;
		Vec3 axis;
		Vec3 side;
		Vec3 foot;
		Vec3 prevFoot;
		float radius;
		int born;
	}

	/** A flare shooting out from the detonation point. */
	private static final class Flare {
		Vec3 out;
		double len;
		int born;
	}

	/** A burn scar on the ground. */
	private static final class Char {
		Vec3 at;
		float radius;
		int born;
	}

	private final Entity user;
	private final List<Arch> arches = new ArrayList<>();
	private final List<Flare> flares = new ArrayList<>();
	private final List<Char> chars = new ArrayList<>();

	/** Ground heights are sampled once, at cast. */
	private final double groundY;
	private final double userGroundY;
	private final float settleEnd;

	/** Where the star detonates. */
	private Vec3 deathPoint;
	private Vec3 lastFoot;
	private boolean struck;
	private boolean detonated;
	private boolean popped;

	SunsteelStrikeFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale,
		int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		this.groundY = targetBox.minY;
		// Without a live user the floor is guessed from the cast point: at least one block (or 1.2
		// target heights) below it, but no lower than needed to reach the target's floor or 0.4
		// under the source, whichever is lower.
		this.userGroundY = user != null && !user.isRemoved() ? drawnBox(user).minY
			: Math.max(source.y - Math.max(1.0, targetBox.getYsize() * 1.2),
				Math.min(targetBox.minY, source.y - 0.4));
		// The settle never ends before six ticks after the pop (52), so the afterglow and ring
		// cooling always get a window even when the move's duration is shorter; it is capped at 62
		// otherwise.
		this.settleEnd = Math.max(POP + 6, Math.min(SETTLE_END, duration));
		// Seeded with the impact point so the pinpoint and rings have a position even if drawn
		// before the detonation tick reassigns it.
		this.deathPoint = impactPoint;
	}

	private AABB body() {
		return user != null && !user.isRemoved() ? drawnBox(user)
			: new AABB(source.subtract(0.8, 1.2, 0.8), source.add(0.8, 0.8, 0.8));
	}

	private Vec3 heart() {
		return body().getCenter();
	}

	private float starRadius() {
		return (float) Math.max(1.15, body().getSize() * 0.78) * scale;
	}

	/** The star's opacity curve (fade is applied separately at each rendering site). */
	private float star(float t) {
		if (t >= BURST) {
			return 0.0F;
		}
		if (t <= KINDLE_END) {
			// Smoothstep over the gather: at t = 7 of 14, f = 0.5 gives 0.5; at t = 3.5, f = 0.25
			// gives about 0.16. The clamp keeps a negative partial tick from producing a negative
			// opacity.
			float f = Math.max(0.0F, t / KINDLE_END);
			return f * f * (3.0F - 2.0F * f);
		}
		return 1.0F;
	}

	/** Depth squash: a sphere until contact, then flattened into a lens. */
	private float squash(float t) {
		if (t <= CONTACT) {
			return 1.0F;
		}
		// Reaches full flattening two ticks after contact, exactly at the burst: depth goes 1.0 at
		// 28, 0.66 at 29, 0.32 at 30.
		float k = Math.min(1.0F, (t - CONTACT) / 2.0F);
		return 1.0F - (1.0F - FLATTEN) * k;
	}

	/** The flash over the nine ticks after the burst. */
	private float flash(float t) {
		float k = (t - BURST) / 9.0F;
		return k < 0.0F || k > 1.0F ? 0.0F : 1.0F - k;
	}

	/** 0→1 as the burst collapses into the point. */
	private float collapse(float t) {
		if (t < ECLIPSE) {
			return 0.0F;
		}
		// The collapse spans the eight ticks from ECLIPSE (38) to PINPOINT (46); halfway, at 42,
		// the value is 0.5.
		return Math.min(1.0F, (t - ECLIPSE) / (PINPOINT - ECLIPSE));
	}

	/** The pinpoint's own visibility, gone on the pop. */
	private float point(float t) {
		if (t < ECLIPSE + 2 || t >= POP) {
			return 0.0F;
		}
		// Fades in over five ticks starting two ticks into the collapse, so it is fully visible
		// from 45.
		float in = Math.min(1.0F, (t - (ECLIPSE + 2)) / 5.0F);
		// A slight dim over the last ticks before the pop.
		float hold = t > PINPOINT ? Math.max(0.0F, 1.0F - (t - PINPOINT) / (POP - PINPOINT) * 0.25F) : 1.0F;
		// Dims to at most 75% at the pop: by t = 49 of the 46 to 50 hold, hold is 1 - 0.75 * 0.25,
		// about 0.81.
		return in * hold;
	}

	// ========================= draw-time helpers =====================================

	/** An ellipsoid lens built from stacked slices along the axis — the squashed-sphere body. */
	private static void lens(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
		float radius, float halfDepth, int sides, int slices, int core, int rim,
		float alphaCore, float alphaRim) {
		// A zero axis would make normalize produce NaN, so it falls back to straight up.
		Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
		for (int i = 0; i < slices; i++) {
			float u0 = -1.0F + 2.0F * i / slices;
			float u1 = -1.0F + 2.0F * (i + 1) / slices;
			// Slice radius follows a circle profile, sqrt(1 - u^2), so the stack reads as an
			// ellipsoid; the clamp guards against tiny negatives from rounding at u = ±1.
			float r0 = radius * (float) Math.sqrt(Math.max(0.0, 1.0 - u0 * u0));
			float r1 = radius * (float) Math.sqrt(Math.max(0.0, 1.0 - u1 * u1));
			int c0 = FxGeometry.lerpColor(core, rim, Math.abs(u0));
			int c1 = FxGeometry.lerpColor(core, rim, Math.abs(u1));
			float a0 = alphaCore + (alphaRim - alphaCore) * Math.abs(u0);
			float a1 = alphaCore + (alphaRim - alphaCore) * Math.abs(u1);
			FxGeometry.cylinder(buffer, cam, center.add(a.scale(u0 * halfDepth)),
				center.add(a.scale(u1 * halfDepth)), r0, r1, sides, c0, c1, a0, a1);
		}
	}

	/** A unit direction perpendicular to {@code axis} at angle {@code angle} around it. */
	private static Vec3 around(Vec3 axis, double angle) {
		Vec3 a = axis.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : axis.normalize();
		// The reference vector is switched away from UP when the axis is nearly vertical, so the
		// cross product stays well conditioned.
		Vec3 u = a.cross(Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0));
		u = u.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : u.normalize();
		Vec3 v = a.cross(u).normalize();
		return u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
	}

	// ========================= trajectory ============================================

	/** The ground under the star: the user's until contact, the target's from then on. */
	private double starFloor(float t) {
		return t < CONTACT ? userGroundY : groundY;
	}

	private Vec3 starCenter(float t) {
		Vec3 h = heart();
		float r = starRadius();
		// Lifts the star just enough that its bottom clears the floor, but never by more than half
		// its radius, so a tall or low-floored body does not launch it far above the user.
		double want = r - (h.y - starFloor(t));
		double lift = Math.max(0.0, Math.min(want, r * 0.5));
		return lift <= 0.0 ? h : h.add(0, lift, 0);
	}

	private void burn(Vec3 at, float radius) {
		if (chars.size() >= MAX_SCORCH) {
			// Oldest scar is dropped first, so at most MAX_SCORCH (20) are live at once.
			chars.remove(0);
		}
		Char c = new Char();
		// The scar height uses the floor for the current phase, not the given point's height, and
		// sits 0.03 above it to avoid z-fighting with the ground.
		c.at = new Vec3(at.x, starFloor(age) + 0.03, at.z);
		c.radius = radius;
		c.born = age;
		chars.add(c);
	}

	// ========================= tick ==================================================

	@Override
	protected void onTick() {
		AABB box = body();
		Vec3 center = box.getCenter();
		float r = starRadius();

		// ---- Act one: the gather ------------------------------------------------------
		if (age <= KINDLE_END) {
			gatherSelf(0.9F);
			if (age == 1) {
				sound(center, SoundEvents.FIRECHARGE_USE, 1.0F, 0.55F);
				sound(center, SoundEvents.BEACON_ACTIVATE, 0.9F, 0.75F);
				sound(center, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8F, 0.6F);
				traumaNear(0.08F, 26.0);
			}
			if (age % 3 == 0) {
				sound(center, SoundEvents.FIRE_AMBIENT, 0.6F, 0.4F + age * 0.03F);
				sound(center, SoundEvents.AMETHYST_BLOCK_PLACE, 0.4F, 0.6F + age * 0.05F);
			}
			// Embers drift in toward the star from around it, kept above the ground.
			for (int i = 0; i < 5; i++) {
				Vec3 out = jitter(1.0).normalize();
				Vec3 at = center.add(out.scale(r * (1.9 + rnd.nextDouble() * 1.3)));
				// Keeps embers spawned below the star from starting inside the ground.
				if (at.y < userGroundY + 0.15) {
					at = new Vec3(at.x, userGroundY + 0.15, at.z);
				}
				mote(at, out.scale(-(0.18 + rnd.nextDouble() * 0.1)), 8 + rnd.nextInt(5),
					0.07F * scale, rnd.nextBoolean() ? WHITE_STAR : GOLD, CORONA, 0.0F, 0.95F);
			}
			// The star begins to scorch the ground it hovers over.
			if (age % 4 == 0) {
				burn(center, r * 0.9F);
				puff(new Vec3(center.x, userGroundY + 0.1, center.z).add(jitter(0.5)),
					new Vec3(0, 0.05, 0).add(jitter(0.02)), 26 + rnd.nextInt(10), 0.4F, 0.05F, SCORCH, 0.34F);
			}
			return;
		}

		// ---- Act two: the charge and the strike ---------------------------------------
		if (age <= CONTACT) {
			if (age == KINDLE_END + 1) {
				// The charge begins.
				thrustSelf(0.0F);
				sound(center, SoundEvents.BLAZE_SHOOT, 1.0F, 0.5F);
				sound(center, SoundEvents.ELYTRA_FLYING, 0.9F, 0.6F);
				sound(center, SoundEvents.FIRECHARGE_USE, 0.9F, 0.4F);
				traumaNear(0.2F, 30.0);
			}

			double footY = starFloor(age) + 0.04;
			Vec3 foot = new Vec3(center.x, footY, center.z);
			// The first footprint has no predecessor, so a virtual one is placed 1.5 star radii
			// behind along the horizontal aim; a vertical aim falls back to +X.
			if (lastFoot == null) {
				Vec3 back = new Vec3(dir.x, 0, dir.z);
				back = back.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : back.normalize();
				lastFoot = foot.subtract(back.scale(r * 1.5));
			}

			// The star leaves its arches on the flight path.
			if ((age - KINDLE_END) % ARCH_EVERY == 1) {
				if (arches.size() >= MAX_ARCHES) {
					// Only the last MAX_ARCHES (6) arches are kept; the five the charge produces
					// fit within that.
					arches.remove(0);
				}
				Arch a = new Arch();
				a.at = center;
				a.axis = dir;
				Vec3 flank = dir.cross(UP);
				a.side = flank.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : flank.normalize();
				a.foot = foot;
				// The wall for this arch spans from the previous footprint to this one, so
				// lastFoot must be advanced only after it is recorded.
				a.prevFoot = lastFoot;
				a.radius = r * 2.2F;
				a.born = age;
				arches.add(a);
				lastFoot = foot;
				sound(center, SoundEvents.BLAZE_SHOOT, 0.55F, 0.75F + rnd.nextFloat() * 0.25F);
			}

			// Ground wake: char under the column, a whistle up top.
			if (age % 2 == 0) {
				burn(center, r * 0.75F);
				sound(center, SoundEvents.FIRE_AMBIENT, 0.55F, 0.35F + rnd.nextFloat() * 0.15F);
			}
			if (age % 3 == 0) {
				sound(center, SoundEvents.ELYTRA_FLYING, 0.5F, 0.9F);
			}
			// Embers and smoke shed backward off the body.
			Vec3 back = dir.scale(-1);
			for (int i = 0; i < 4; i++) {
				mote(inBox(box), back.scale(0.12 + rnd.nextDouble() * 0.14).add(jitter(0.07)),
					10 + rnd.nextInt(6), 0.08F * scale, rnd.nextInt(3) == 0 ? WHITE_STAR : GOLD,
					CORONA, 0.004F, 0.96F);
			}
			for (int i = 0; i < 2; i++) {
				puff(new Vec3(center.x, starFloor(age) + 0.12, center.z).add(jitter(0.6)),
					back.scale(0.05).add(0, 0.05, 0), 26 + rnd.nextInt(10), 0.42F, 0.055F,
					SCORCH, 0.3F);
			}
		}

		// CONTACT equals CHARGE_END, so this runs on the last charge tick after the charge block;
		// the flag keeps it from firing twice if the same age is ticked again.
		if (age == CONTACT && !struck) {
			struck = true;
			strikeTarget(0.9F, React.RATTLE);
			sound(impactPoint, SoundEvents.ANVIL_LAND, 1.0F, 0.45F);
			sound(impactPoint, SoundEvents.IRON_GOLEM_ATTACK, 0.9F, 0.4F);
			sound(impactPoint, SoundEvents.NETHERITE_BLOCK_BREAK, 0.8F, 0.5F);
			traumaNear(0.35F, 32.0);
		}

		// ---- Act two, scene two: the detonation ---------------------------------------
		if (age == BURST && !detonated) {
			detonated = true;
			// Re-read at detonation because the impact point may have moved with the target since
			// cast.
			deathPoint = impactPoint;
			strikeTarget(1.7F, React.SCORCH);
			sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.45F);
			sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 1.25F);
			sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0F, 0.35F);
			sound(impactPoint, SoundEvents.ANVIL_PLACE, 0.8F, 0.4F);
			traumaNear(0.9F, 42.0);

			// Flares spread around the aim, kept from diving into the ground.
			for (int i = 0; i < FLARES; i++) {
				Flare f = new Flare();
				f.out = aroundAim(Math.PI * 2.0 / FLARES * i).add(jitter(0.35)).normalize();
				// Tests where the flare would be four blocks out; if that is under the ground, its
				// vertical part is flipped upward and halved, plus a 0.1 lift.
				if (deathPoint.y + f.out.y * 4.0 < groundY + 0.4) {
					f.out = new Vec3(f.out.x, Math.abs(f.out.y) * 0.5 + 0.1, f.out.z).normalize();
				}
				f.len = (2.6 + rnd.nextDouble() * 2.4) * Math.max(1.0, body().getSize() * 0.9);
				f.born = age;
				flares.add(f);
			}

			// The flash — motes thrown out from the heart.
			for (int i = 0; i < 38; i++) {
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.6)).normalize();
				mote(deathPoint, out.scale(0.3 + rnd.nextDouble() * 0.45).add(0, 0.12, 0),
					18 + rnd.nextInt(14), 0.1F * scale, rnd.nextInt(3) == 0 ? WHITE_STAR : CORONA,
					DEEP, 0.028F, 0.95F);
			}
			// Smoke rising off the ground and a wide scorch under the blast.
			for (int i = 0; i < 14; i++) {
				puff(new Vec3(deathPoint.x, groundY + 0.15, deathPoint.z).add(jitter(1.1)),
					new Vec3(0, 0.08, 0).add(jitter(0.05)), 32 + rnd.nextInt(14), 0.55F, 0.07F,
					SCORCH, 0.4F);
			}
			burn(deathPoint, (float) Math.max(2.2, body().getSize() * 1.6));
		}

		// ---- close: the collapse toward a point ----------------------------------------
		if (age == ECLIPSE) {
			sound(deathPoint, SoundEvents.BEACON_DEACTIVATE, 0.8F, 0.5F);
			sound(deathPoint, SoundEvents.FIRE_EXTINGUISH, 0.7F, 0.45F);
		}
		// While it collapses, motes slide inward toward the point.
		if (age > ECLIPSE && age < POP && age % 2 == 0) {
			Vec3 out = jitter(1.0).normalize();
			Vec3 at = deathPoint.add(out.scale(2.0 + rnd.nextDouble() * 2.2));
			if (at.y < groundY + 0.2) {
				at = new Vec3(at.x, groundY + 0.2, at.z);
			}
			mote(at, out.scale(-(0.16 + rnd.nextDouble() * 0.08)), 12 + rnd.nextInt(6),
				0.06F * scale, GOLD, CORONA, 0.0F, 0.96F);
		}
		if (age == POP && !popped) {
			popped = true;
			// The pop: a small thump and a spray of sparks.
			sound(deathPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.75F, 1.65F);
			sound(deathPoint, SoundEvents.FIRE_EXTINGUISH, 0.9F, 0.6F);
			sound(deathPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7F, 0.6F);
			traumaNear(0.3F, 28.0);
			for (int i = 0; i < 30; i++) {
				Vec3 out = jitter(1.0).normalize();
				mote(deathPoint, out.scale(0.16 + rnd.nextDouble() * 0.22).add(0, 0.1, 0),
					26 + rnd.nextInt(18), 0.08F * scale, rnd.nextBoolean() ? GOLD : CORONA, DEEP,
					0.035F, 0.97F);
			}
		}

		// ---- Act three: the afterglow — cinders rising off the scorch -------------------
		if (age > POP && age < settleEnd) {
			if (age % 4 == 0) {
				Vec3 at = new Vec3(deathPoint.x, groundY + 0.1, deathPoint.z).add(jitter(2.0));
				mote(at, new Vec3(0, 0.04, 0).add(jitter(0.02)), 18 + rnd.nextInt(10),
					0.05F * scale, CORONA, DEEP, -0.003F, 0.97F);
			}
			if (age % 9 == 0) {
				sound(deathPoint, SoundEvents.CAMPFIRE_CRACKLE, 0.45F, 0.7F + rnd.nextFloat() * 0.3F);
			}
		}

		// Pruning runs last, after new flares and scars are added this tick; renderers also skip
		// anything past its life, so the lists only bound memory.
		flares.removeIf(f -> age - f.born > FLARE_LIFE);
		chars.removeIf(c -> age - c.born > SCORCH_LIFE);
	}

	// ========================= render ================================================

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
		float t) {
		renderStar(buffer, cam, camLeft, camUp, t);
		renderArcade(buffer, cam, camLeft, camUp, t);
		renderBurst(buffer, cam, camLeft, camUp, t);
		renderEclipseRim(buffer, cam, camLeft, camUp, t);
	}

	/**
	 * The star through the gather and the charge: two nested lens shells, halo rings, a glow
	 * ring on the floor and flame tongues around its surface; it flattens on contact.
	 */
	private void renderStar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
		float t) {
		float s = star(t) * fade;
		if (s <= 0.02F) {
			return;
		}
		Vec3 center = starCenter(t);
		double floorY = starFloor(t);
		// The star grows from 35% of full size as it fades in, reaching full radius at the end of
		// the gather.
		float r = starRadius() * (0.35F + 0.65F * star(t));
		float depth = r * squash(t);

		// The outer shell: gold at the core, corona at the rim.
		lens(buffer, cam, center, dir, r * 1.16F, depth * 1.16F, SHELL_SIDES, SHELL_SLICES,
			GOLD, CORONA, 0.34F * s, 0.2F * s);
		// The inner shell: white-hot, golden at its rim.
		lens(buffer, cam, center, dir, r, depth, SHELL_SIDES, SHELL_SLICES,
			WHITE_STAR, GOLD, 0.8F * s, 0.46F * s);

		// Two camera-facing halo rings.
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, center, r * 1.42F, r * 0.1F, GOLD,
			0.45F * s, 34);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, center, r * 1.7F, r * 0.05F, CORONA,
			0.28F * s, 34);

		// A glow ring on the floor under the star.
		FxGeometry.ring(buffer, cam, center.x, floorY + 0.05, center.z, starRadius() * 1.35F,
			0.5F, CORONA, 0.5F * s, 36);

		// Surface flares circling the aim axis, skipped where they would dip into the floor.
		for (int i = 0; i < SURFACE_FLARES; i++) {
			double a = t * 0.16 + i * (Math.PI * 2.0 / SURFACE_FLARES);
			Vec3 n = around(dir, a).scale(0.85).add(dir.scale(Math.sin(t * 0.21 + i) * 0.55))
				.normalize();
			Vec3 at = center.add(n.scale(r * 0.92));
			if (at.y < floorY + 0.25) {
				continue;
			}
			float len = r * (0.75F + 0.45F * (float) Math.abs(Math.sin(a * 2.0 + t * 0.25)));
			FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, n,
				len, r * 0.14F, DEEP, WHITE_STAR, 0.82F * s, (float) (t * 0.7 + i * 1.7));
		}
	}

	/**
	 * The arches left along the flight path: rings of flame licks around each, and burning
	 * walls on both sides of the path between footprints, all fading with age.
	 */
	private void renderArcade(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
		float t) {
		if (arches.isEmpty() || fade <= 0.02F) {
			return;
		}
		for (int i = 0; i < arches.size(); i++) {
			Arch h = arches.get(i);
			// Arches live 22 ticks; the licks stop past 55% of that, while the walls last the full
			// life.
			float k = (t - h.born) / (float) ARCH_LIFE;
			if (k < 0.0F || k >= 1.0F) {
				continue;
			}
			float a = (0.85F - 0.75F * k) * fade;
			if (a <= 0.02F) {
				continue;
			}
			float rim = h.radius * (1.0F + k * 0.35F);

			// The coil: licks around the ring, the newest dense, the rest thin.
			int licks = (arches.size() - 1 - i) < 2 ? ARCH_LICKS : 4;
			for (int f = 0; k <= 0.55F && f < licks; f++) {
				double ang = t * 0.1 + f * (Math.PI * 2.0 / licks) + i * 0.4;
				Vec3 n = around(h.axis, ang);
				Vec3 at = h.at.add(n.scale(rim));
				// Licks that would fall within 0.2 of the arch's footprint are skipped rather than
				// clamped.
				if (at.y < h.foot.y + 0.2) {
					continue;
				}
				FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, n,
					h.radius * 0.5F * (1.0F - k), h.radius * 0.1F, DEEP, GOLD,
					0.85F * a, (float) (t * 0.7 + f * 1.9 + i));
			}
			// Burning walls on both sides of the path.
			float wallH = (float) (1.6 + 1.0 * Math.sin(t * 0.4 + i));
			double off = h.radius * 0.42;
			for (int e = -1; e <= 1; e += 2) {
				Vec3 shift = h.side.scale(off * e);
				FxGeometry.wall(buffer, cam, h.prevFoot.add(shift), h.foot.add(shift),
					wallH * (1.0F - k * 0.5F), CORONA, GOLD, 0.7F * a, 0.0F);
			}
		}
	}

	/**
	 * The detonation: the flash lens and its hot core, prominence arcs off the shell, a star
	 * burst, shock rings in the air and on the ground, and the flares shooting outward.
	 */
	private void renderBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
		float t) {
		if (fade <= 0.02F) {
			return;
		}
		float f = flash(t);
		if (f > 0.02F) {
			// The flash lens grows from its base size to 3.4 times that as the flash decays over
			// nine ticks.
			float size = (float) Math.max(1.4, body().getSize() * 0.8) * (1.0F + 2.4F * (1.0F - f));

			// The shell: a brief hard white lens, gold at its rim, with a small hot core.
			lens(buffer, cam, deathPoint, dir, size, size * 0.32F, SHELL_SIDES, SHELL_SLICES,
				WHITE_STAR, GOLD, 0.85F * f * fade, 0.3F * f * fade);
			lens(buffer, cam, deathPoint, dir, size * 0.55F, size * 0.55F, SHELL_SIDES, 4,
				WHITE_STAR, WHITE_STAR, 0.95F * f * fade, 0.55F * f * fade);

			// Prominence arcs looping off the shell, kept above the ground.
			for (int i = 0; i < PROMINENCES; i++) {
				double a0 = Math.PI * 2.0 / PROMINENCES * i + t * 0.05;
				Vec3 n0 = around(dir, a0);
				Vec3 n1 = around(dir, a0 + 0.85);
				Vec3 root0 = deathPoint.add(n0.scale(size * 0.95));
				Vec3 root1 = deathPoint.add(n1.scale(size * 0.95));
				Vec3 arch = n0.add(n1).normalize().scale(size * (1.15 + 0.9 * (1.0F - f)));
				Vec3[] pts = new Vec3[5];
				for (int m = 0; m < pts.length; m++) {
					double u = m / (double) (pts.length - 1);
					Vec3 on = root0.lerp(root1, u).add(arch.scale(Math.sin(u * Math.PI) * 0.75));
					// Clamped point by point so the arc bends along the ground instead of sinking
					// into it.
					pts[m] = on.y < groundY + 0.15 ? new Vec3(on.x, groundY + 0.15, on.z) : on;
				}
				FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, size * 0.1F, size * 0.1F,
					DEEP, GOLD, 0.3F * f * fade, 0.3F * f * fade);
				FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, size * 0.045F, size * 0.045F,
					GOLD, WHITE_STAR, 0.85F * f * fade, 0.85F * f * fade);
			}
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, deathPoint.x, deathPoint.y,
				deathPoint.z, 0.28F, 0.09F, 8, GOLD, WHITE_STAR, 0.28F * f * fade, t * 0.2F);

			// A camera-facing shock ring at the blast, and expanding rings on the ground.
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, deathPoint,
				size * (1.2F + 2.0F * (1.0F - f)), 0.35F, CORONA, 0.6F * f * fade, 36);
			for (int i = 0; i < 3; i++) {
				FxGeometry.ring(buffer, cam, deathPoint.x, groundY + 0.06 + i * 0.01,
					deathPoint.z, (1.6F + (1.0F - f) * (7.0F + i * 3.0F)) * scale, 0.5F - i * 0.12F,
					i == 1 ? WHITE_STAR : GOLD, (0.55F - i * 0.12F) * f * fade, 40);
			}
		}

		for (int fi = 0; fi < flares.size(); fi++) {
			Flare fl = flares.get(fi);
			float k = (t - fl.born) / (float) FLARE_LIFE;
			if (k < 0.0F || k >= 1.0F) {
				continue;
			}
			// A flare reaches full length by about 31% of its life (k = 1/3.2) and then holds
			// while it thins and fades.
			float reach = (float) (fl.len * Math.min(1.0F, k * 3.2F));
			float a = (1.0F - k) * fade;
			Vec3 heel = deathPoint.add(fl.out.scale(reach * 0.12));
			Vec3 tip = deathPoint.add(fl.out.scale(reach));
			if (tip.y < groundY + 0.15) {
				tip = new Vec3(tip.x, groundY + 0.15, tip.z);
			}
			FxGeometry.shard(buffer, cam, heel, tip, (float) (fl.len * 0.075 * (1.0F - k)),
				CORONA, WHITE_STAR, 0.85F * a);
			if (fi % 2 == 0) {
				// Every other flare also carries a flame tongue.
				FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, heel.x, heel.y, heel.z,
					fl.out, reach * 0.55F, (float) (fl.len * 0.06), DEEP, GOLD,
					0.6F * a, (float) (t * 0.8 + fl.born));
			}
		}
	}

	/**
	 * The pinpoint's halo rings while it holds, the expanding rings after the pop, and a
	 * glowing ground ring under the blast that cools away by the end of the settle.
	 */
	private void renderEclipseRim(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
		float t) {
		if (fade <= 0.02F) {
			return;
		}
		// The pinpoint: up through the hold, gone on the pop.
		float p = point(t);
		if (p > 0.02F) {
			float r = pointRadius(t);
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, deathPoint, r * 1.2F, r * 0.16F,
				GOLD, 0.85F * p * fade, 30);
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, deathPoint, r * 1.55F, r * 0.06F,
				CORONA, 0.4F * p * fade, 26);
		}
		// After the pop: an expanding ring in the air and one on the ground.
		float k = (t - POP) / 10.0F;
		if (k > 0.0F && k < 1.0F) {
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, deathPoint, 1.0F + k * 7.0F,
				0.4F * (1.0F - k), GOLD, 0.6F * (1.0F - k) * fade, 34);
			FxGeometry.ring(buffer, cam, deathPoint.x, groundY + 0.07, deathPoint.z,
				(1.2F + k * 6.0F) * scale, 0.35F, CORONA, 0.45F * (1.0F - k) * fade, 34);
		}

		// The remnant: a glowing ring over the scorch that cools away after the detonation.
		if (detonated) {
			// Cooling runs from the burst to the settle end, over at least eight ticks; with
			// settleEnd 62 it falls linearly over 32 ticks.
			float cool = Math.max(0.0F, 1.0F - Math.max(0.0F, t - BURST) / Math.max(8.0F, settleEnd - BURST));
			float ring = (float) Math.max(2.4, body().getSize() * 1.7);
			FxGeometry.ring(buffer, cam, deathPoint.x, groundY + 0.05, deathPoint.z, ring,
				0.45F, DEEP, 0.34F * cool * fade, 36);
		}
	}

	/** The pinpoint's radius, shrinking from about the body's size to a small point as it collapses. */
	private float pointRadius(float t) {
		float c = collapse(t);
		float from = (float) Math.max(1.3, body().getSize() * 0.9);
		// Linear from the body-based radius (at least 1.3) down to 0.38 as the collapse completes.
		return from * (1.0F - c) + 0.38F * c;
	}

	/**
	 * The dark layer: the fading burn scars on the ground and the pinpoint's dark core,
	 * drawn as a banded sphere.
	 */
	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
		float t) {
		// Scars are drawn even when the pinpoint is not visible; the early return below only
		// covers the dark core.
		for (Char c : chars) {
			float k = (t - c.born) / (float) SCORCH_LIFE;
			if (k < 0.0F || k >= 1.0F) {
				continue;
			}
			// Scars grow in over the first sixth of their 44-tick life, then fade to nothing.
			float in = Math.min(1.0F, k * 6.0F);
			FxGeometry.disc(fog, cam, c.at, UP, c.radius * (0.6F + 0.4F * in), CHAR_SIDES,
				SCORCH, VOID, 0.62F * in * (1.0F - k) * fade, 0.18F * in * (1.0F - k) * fade);
		}
		float p = point(t);
		if (p <= 0.02F || fade <= 0.02F) {
			return;
		}
		float r = pointRadius(t);
		FxGeometry.sphereBand(fog, cam, deathPoint, UP, r, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 3, 12,
			VOID, SCORCH, 0.96F * p * fade, 0.88F * p * fade);
	}
}
