/*
 * Plays a timed psychic-bite effect. A jaw forms at the user and charges toward the target while a
 * translucent screen rises in front of the target. The screen then shatters into falling shards,
 * and the bite lands with shockwave rings and lingering residue discs. onTick uses age to move
 * one-shot flags and eased levels (press, grow, screen, close, shatter), and renderCore reads
 * those same fields plus the pane and residue lists every frame. The flags make each phase's
 * sounds and bursts fire once, and the shard lifetime is fixed when the screen breaks.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class PsychicFangsFx extends AbstractMoveFx {
	private static final int CORE = 0xFFFFF2FF;
	private static final int PINK = 0xFFFF86D8;
	private static final int MAGENTA = 0xFFE24BFF;
	private static final int VIOLET = 0xFF9A5CFF;
	private static final int PALE = 0xFFF6DCFF;
	private static final int GLASS = 0xFFDCA8FF;
	/**
	 * Timeline in ticks: forming 0–7, charging 8–19, screen rising 14–19 (overlapping the charge),
	 * break at 20, bite at 24, residue from 30 onward.
	 */
	private static final int FORM_END_TICK = 8;
	private static final int SCREEN_RAISE_TICK = 14;
	private static final int SCREEN_BREAK_TICK = 20;
	private static final int BITE_TICK = 24;
	private static final int BITE_END_TICK = 30;
	private static final int SCREEN_PANELS = 5;
	private static final int SCREEN_SHARDS = 20;
	private static final int PULSES = 3;
	/**
	 * Spaces the bite's shockwave rings and also sets how often residue spawns after the bite.
	 */
	private static final int PULSE_GAP = 3;
	private static final int PULSE_LIFE = 12;
	private static final int RESIDUE_MAX = 10;
	private static final int RESIDUE_LIFE = 22;
	private static final int BREAK_WEDGES = 10;

	private final Entity user;

	// Point on the screen plane at the given angle and radius around mid
	private static Vec3 onPane(Vec3 mid, Vec3 across, double radius, double angle) {
		// Cosine moves along the horizontal across axis and sine moves straight up, so the circle
		// lies in the upright plane of the screen; angle 0 lands at mid + across·radius.
		return mid.add(across.scale(Math.cos(angle) * radius)).add(0.0, Math.sin(angle) * radius, 0.0);
	}

	private float press;
	private float grow;
	private float screen;
	private float close;
	private float shatter;
	/**
	 * Keeps this placeholder until breakScreen sets the real lifetime; no panes exist before that.
	 */
	private int shardLife = SCREEN_BREAK_TICK;
	private boolean formed;
	private boolean driving;
	private boolean raised;
	private boolean broken;
	private boolean bitten;
	/**
	 * -1 means the bite has not landed yet; renderCore draws shockwaves only once this is 0 or
	 * more.
	 */
	private int biteTick = -1;

	PsychicFangsFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
	}

	private AABB body() {
		// Without a live user, falls back to a one-wide box spanning from 1 below to 0.5 above
		// source.
		return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
	}

	private AABB victim() {
		Entity e = targetEntity();
		return e != null ? drawnBox(e) : targetBox;
	}

	private Vec3 clearFloor(Vec3 at) {
		// Lifts a point to 0.4 above the lower of the two boxes' bottoms; with minY 64 and 63 the
		// floor is 63.4, so y 63.1 becomes 63.4 while x and z stay.
		double floor = Math.min(targetBox.minY, body().minY) + 0.4;
		return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
	}

	private Vec3 bitePoint() {
		return clearFloor(impactPoint);
	}

	private Vec3 jaw() {
		return clearFloor(mouth());
	}

	private float jawRadius() {
		// At least 0.18 or 30% of the user's width, scaled from 55% at grow 0 up to full size at
		// grow 1; a width of 1.0 gives 0.165 at the start and 0.3 when grown.
		return (float) Math.max(0.18, body().getXsize() * 0.30) * (0.55F + 0.45F * grow);
	}

	// Base of the screen, placed between the user and the target on the target's floor
	private Vec3 screenFoot() {
		// A 0.6×0.6 box gives stand = 0.3 + 0.3 + 0.55 = 1.15, so the foot sits 0.575 from
		// targetCenter against dir, just above the target's floor.
		double stand = targetBox.getZsize() * 0.5 + targetBox.getXsize() * 0.5 + 0.55;
		Vec3 at = targetCenter.subtract(dir.scale(stand * 0.5));
		return new Vec3(at.x, targetBox.minY + 0.02, at.z);
	}

	private float screenHalfWidth() {
		// Half-width is never below 0.9, and height (next method) never below 1.4, so small
		// targets still get a visible screen.
		return (float) Math.max(0.9, victim().getXsize() * 1.25);
	}

	private float screenHeight() {
		return (float) Math.max(1.4, victim().getYsize() * 1.45);
	}

	@Override
	protected void onTick() {
		// Decays every tick regardless of phase; from 1 it falls under the 0.03 draw threshold
		// after 24 ticks.
		shatter *= 0.86F;
		// Forming and charging exclude each other, but raiseScreen runs alongside charging on
		// ticks 14–19.
		if (age < FORM_END_TICK) {
			form();
		} else if (age < SCREEN_BREAK_TICK) {
			drive();
		}
		if (age >= SCREEN_RAISE_TICK && age < SCREEN_BREAK_TICK && !broken) {
			raiseScreen();
		}
		// breakScreen sets broken, so it runs once and also stops raiseScreen from resuming.
		if (age >= SCREEN_BREAK_TICK && !broken) {
			breakScreen();
		}
		if (age >= SCREEN_BREAK_TICK) {
			// Rising 0.18 per tick, close reaches 1 six ticks after the break, while the screen
			// fades by 30% each tick.
			close = Math.min(1F, close + 0.18F);
			screen *= 0.7F;
		}
		if (age >= BITE_TICK && !bitten) {
			bite();
		}
		if (age >= BITE_END_TICK) {
			press *= 0.84F;
			// Adds a residue disc every third tick once the bite ends, unless missed, keeping at
			// most 10 alive.
			if (!missed && age % PULSE_GAP == 0 && residue.size() < RESIDUE_MAX) {
				AABB v = victim();
				Vec3 p = onTargetBody().subtract(targetCenter);
				Vec3 flat = new Vec3(p.x, 0, p.z);
				// Gives the horizontal direction from the target centre to a body point; a point
				// straight above or below the centre falls back to the reverse of dir.
				flat = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : dir.scale(-1);
				Residue r = new Residue();
				// Pushes the disc just past the side of the box, at a height from −14% to +26% of
				// the box height.
				r.offset = flat.scale(v.getXsize() * 0.5 + 0.08).add(0, (rnd.nextDouble() - 0.35) * v.getYsize() * 0.40, 0);
				r.born = age;
				r.radius = (0.14F + rnd.nextFloat() * 0.16F) * scale;
				residue.add(r);
			}
		}
		advancePanes();
		// Discs older than RESIDUE_LIFE ticks are dropped here.
		residue.removeIf(r -> age - r.born > RESIDUE_LIFE);
	}

	@Override
	protected void onMissed() {
		// Spawning is already gated on missed, so clearing here removes the residue left before
		// the miss.
		residue.clear();
	}

	private void form() {
		if (!formed) {
			formed = true;
			sound(mouth(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.7F, 1.3F);
			sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45F, 1.9F);
		}
		press = Math.min(1F, press + 0.22F);
		grow = Math.min(1F, grow + 0.15F);
		Vec3 jaw = jaw();
		for (int i = 0; i < 2; ++i) {
			// Spawns motes on a ring 1.6 jaw radii out, with velocity pointing back at the jaw so
			// they converge inward.
			Vec3 off = aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(jawRadius() * 1.6).add(jitter(0.08));
			mote(jaw.add(off), off.scale(-0.12), 9, 0.05F * scale, MAGENTA, PALE, 0F, 0.95F);
		}
		if (age % 3 == 0) {
			// Rings every third tick, with pitch rising from 1.5 toward 1.95 as grow fills.
			sound(mouth(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F, 1.5F + grow * 0.45F);
		}
	}

	private void drive() {
		if (!driving) {
			driving = true;
			sound(body().getCenter(), SoundEvents.BEACON_POWER_SELECT, 0.55F, 1.6F);
			sound(body().getCenter(), SoundEvents.PHANTOM_SWOOP, 0.6F, 1.3F);
		}
		press = 1F;
		grow = 1F;
		Vec3 jaw = jaw();
		for (int i = 0; i < 2; ++i) {
			// Puts motes along the first 45% of the path from jaw to bite point.
			Vec3 at = jaw.lerp(bitePoint(), rnd.nextDouble() * 0.45);
			mote(at.add(jitter(0.08)), dir.scale(-0.10).add(jitter(0.02)), 8, 0.05F * scale, PINK, PALE, 0F, 0.95F);
		}
	}

	private void raiseScreen() {
		if (!raised) {
			raised = true;
			sound(screenFoot(), SoundEvents.BEACON_ACTIVATE, 0.45F, 1.7F);
		}
		// Climbing 0.22 per tick, the screen reaches full strength on its fifth rising tick.
		screen = Math.min(1F, screen + 0.22F);
		if (age % 2 == 0) {
			Vec3 foot = screenFoot();
			Vec3 across = aroundAim(0);
			Vec3 u = across.scale((rnd.nextDouble() * 2.0 - 1.0) * screenHalfWidth());
			mote(foot.add(u).add(0, rnd.nextDouble() * screenHeight(), 0), Vec3.ZERO, 8, 0.04F * scale, PINK, MAGENTA, 0F, 0.92F);
		}
	}

	private void breakScreen() {
		broken = true;
		shatter = 1F;
		// Shards last until 2 ticks before the effect ends, but never less than 12; duration 40
		// breaking at age 20 gives 18.
		shardLife = Math.max(12, duration - age - 2);
		sound(screenFoot(), SoundEvents.GLASS_BREAK, 1F, 0.8F);
		sound(screenFoot(), SoundEvents.SHIELD_BREAK, 0.8F, 1.2F);
		sound(screenFoot(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7F, 1.4F);
		traumaNear(0.18F, 22.0);
		Vec3 foot = screenFoot();
		Vec3 across = aroundAim(0);
		for (int i = 0; i < SCREEN_SHARDS; ++i) {
			Pane p = new Pane();
			double u = (rnd.nextDouble() * 2.0 - 1.0) * screenHalfWidth();
			double v = 0.15 + rnd.nextDouble() * (screenHeight() - 0.2);
			p.pos = foot.add(across.scale(u)).add(0, v, 0);
			// Each shard flies toward the side it spawned on, backward against dir, and upward.
			p.vel = across.scale(u >= 0 ? 1.0 : -1.0).scale(0.09 + rnd.nextDouble() * 0.13)
					.add(dir.scale(-(0.04 + rnd.nextDouble() * 0.08))).add(0, 0.05 + rnd.nextDouble() * 0.10, 0);
			p.axis = across.scale(rnd.nextDouble() - 0.5).add(0, rnd.nextDouble() - 0.5, 0).add(dir.scale(rnd.nextDouble() - 0.5));
			// Guards against normalizing a near-zero vector.
			if (p.axis.lengthSqr() < 1.0E-6) {
				p.axis = new Vec3(0, 1, 0);
			}
			p.axis = p.axis.normalize();
			p.len = (0.22F + rnd.nextFloat() * 0.30F) * scale;
			p.w = (0.05F + rnd.nextFloat() * 0.05F) * scale;
			panes.add(p);
		}
		for (int i = 0; i < SCREEN_SHARDS; ++i) {
			Vec3 u = across.scale((rnd.nextDouble() * 2.0 - 1.0) * screenHalfWidth());
			Vec3 outDir = u.lengthSqr() > 1.0E-6 ? u.normalize() : across;
			mote(foot.add(u).add(0, rnd.nextDouble() * screenHeight(), 0), outDir.scale(0.10 + rnd.nextDouble() * 0.14).add(0, 0.06, 0),
					16 + rnd.nextInt(10), 0.055F * scale, PALE, MAGENTA, 0.012F, 0.95F);
		}
	}

	private void bite() {
		bitten = true;
		biteTick = age;
		sound(impactPoint, SoundEvents.EVOKER_FANGS_ATTACK, 1F, 0.9F);
		sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.5F, 1.6F);
		sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.75F, 1.1F);
		traumaNear(0.55F, 26.0);
		headbuttSelf(0F);
		strikeTarget(1.2F, React.SPIN);
		for (int i = 0; i < 28; ++i) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
			mote(bitePoint(), out.scale(0.18 + rnd.nextDouble() * 0.30).add(0, 0.12, 0), 14 + rnd.nextInt(12), 0.07F * scale,
					rnd.nextBoolean() ? MAGENTA : CORE, VIOLET, 0.02F, 0.95F);
		}
	}

	private void advancePanes() {
		Iterator<Pane> it = panes.iterator();
		while (it.hasNext()) {
			Pane p = it.next();
			// Applies gravity of 0.022 per tick, then 3% drag; on reaching the floor the vertical
			// speed is zeroed and horizontal speed cut to 35%.
			p.vel = p.vel.add(0, -0.022, 0).scale(0.97);
			p.pos = p.pos.add(p.vel);
			double floor = targetBox.minY + 0.04;
			if (p.pos.y < floor) {
				p.pos = new Vec3(p.pos.x, floor, p.pos.z);
				p.vel = new Vec3(p.vel.x * 0.35, 0, p.vel.z * 0.35);
			}
			// Age increments before the check, so each shard is removed on its shardLife-th tick
			// and drawn life stays above 0.
			if (++p.age >= shardLife) {
				it.remove();
			}
		}
	}

	private final List<Pane> panes = new ArrayList<>();
	private final List<Residue> residue = new ArrayList<>();

	private static final class Pane {
		Vec3 pos;
		Vec3 vel;
		Vec3 axis;
		float len;
		float w;
		int age;
	}

	private static final class Residue {
		Vec3 offset;
		int born;
		float radius;
	}

	private void renderBite(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
		float a = press * fade;
		// Skips drawing once press or fade leave the jaw nearly invisible.
		if (a <= 0.03F) {
			return;
		}
		Vec3 jaw = jaw();
		float r = jawRadius();
		// As close goes 0→1 the outer ring shrinks from 1.1r to 0.6r and the inner ring from 0.68r
		// to 0.40r, so the jaw clamps shut.
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, jaw, r * (1.1F - 0.5F * close), 0.085F * scale, MAGENTA, 0.6F * a, 22);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, jaw, r * (0.68F - 0.28F * close), 0.055F * scale, PINK, 0.5F * a, 18);
		FxGeometry.disc(buffer, cam, jaw, dir, r * 0.8F, 14, CORE, VIOLET, 0.30F * a, 0F);
		// A parabola that is 0 at close 0 and 1 and peaks at 1 when close is 0.5, so the
		// jaw-to-target beam flashes only mid-closing.
		float shut = close * (1F - close) * 4F;
		if (shut > 0.04F) {
			FxGeometry.cylinder(buffer, cam, jaw, bitePoint(), r * 0.75F, r * 0.20F, 10, VIOLET, MAGENTA, 0.22F * shut * a, 0.40F * shut * a);
		}
	}

	private void renderScreen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		Vec3 foot = screenFoot();
		Vec3 across = aroundAim(0);
		float half = screenHalfWidth();
		float h = screenHeight();
		float a = 0.30F * screen * fade;
		Vec3 prev = foot.add(across.scale(-half));
		for (int i = 1; i <= SCREEN_PANELS; ++i) {
			// Splits the width into equal panels; half 0.9 with five panels gives a 0.36 step.
			double u = -half + (half * 2.0F) * i / (double) SCREEN_PANELS;
			Vec3 next = foot.add(across.scale(u));
			FxGeometry.wall(buffer, cam, prev, next, h, VIOLET, PINK, a * 0.55F, a);
			prev = next;
		}
		Vec3 left = foot.add(across.scale(-half));
		Vec3 right = foot.add(across.scale(half));
		// Makes the top edge pulse between 10% and 100% opacity, while the bottom edge stays
		// steady.
		float ripple = 0.55F + 0.45F * (float) Math.sin(t * 0.4);
		FxGeometry.segment(buffer, cam, camLeft, camUp, left.add(0, h, 0), right.add(0, h, 0), 0.09F * scale, PINK, 0.75F * screen * ripple * fade);
		FxGeometry.segment(buffer, cam, camLeft, camUp, left.add(0, 0.05, 0), right.add(0, 0.05, 0), 0.09F * scale, PINK, 0.65F * screen * fade);
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		renderBite(buffer, cam, camLeft, camUp);

		if (screen > 0.04F) {
			renderScreen(buffer, cam, camLeft, camUp, t);
		}

		// The ring widens as shatter decays: radius 0.6·scale at the break, growing toward
		// 3.2·scale.
		if (shatter > 0.03F) {
			Vec3 foot = screenFoot();
			Vec3 mid = foot.add(0, screenHeight() * 0.5, 0);
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid,
					(0.6F + (1F - shatter) * 2.6F) * scale, 0.16F * scale, PALE, 0.55F * shatter * fade, 24);
			Vec3 across = aroundAim(0);
			float open = 1F - shatter;
			// Wedges spread outward as the break opens; half-width 0.9 at shatter 1 gives an inner
			// radius of 0.108 and outer of 0.405.
			double rIn = screenHalfWidth() * (0.12 + open * 0.25);
			double rOut = screenHalfWidth() * (0.45 + open * 1.25);
			// Each wedge spans π/12, and all ten turn slowly with t.
			double halfWedge = Math.PI / 24.0;
			for (int i = 0; i < BREAK_WEDGES; ++i) {
				double a = i * (Math.PI * 2.0 / BREAK_WEDGES) + t * 0.05;
				Vec3 p0 = onPane(mid, across, rIn, a - halfWedge);
				Vec3 p1 = onPane(mid, across, rOut, a - halfWedge);
				Vec3 p2 = onPane(mid, across, rOut, a + halfWedge);
				Vec3 p3 = onPane(mid, across, rIn, a + halfWedge);
				// Inner corners are opaque CORE and outer corners fully transparent, so each wedge
				// fades outward.
				FxGeometry.quadShaded(buffer, cam,
						p0.x, p0.y, p0.z, CORE, 0.55F * shatter * fade,
						p1.x, p1.y, p1.z, PINK, 0F,
						p2.x, p2.y, p2.z, PINK, 0F,
						p3.x, p3.y, p3.z, CORE, 0.55F * shatter * fade);
			}
			// Makes four tapering spikes, one at each top and bottom corner, pointing inward as
			// open grows.
			for (int e = 0; e <= 1; ++e) {
				double y = e == 0 ? 0.05 : screenHeight();
				for (int s = -1; s <= 1; s += 2) {
					Vec3 outer = foot.add(across.scale(s * screenHalfWidth())).add(0, y, 0);
					Vec3 inner = foot.add(across.scale(s * screenHalfWidth() * (0.12 + open * 0.55))).add(0, y, 0);
					FxGeometry.cylinder(buffer, cam, outer, inner, 0.09F * scale * shatter, 0.01F, 6, PINK, CORE, 0.8F * shatter * fade, 0F);
				}
			}
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
					0.30F, 0.11F, 6, PINK, CORE, 0.30F * shatter * fade, t * 0.3F);
		}

		for (Pane p : panes) {
			float life = 1F - (float) p.age / shardLife;
			if (life <= 0F) {
				continue;
			}
			Vec3 tip = p.pos.add(p.axis.scale(p.len));
			FxGeometry.shard(buffer, cam, p.pos, tip, p.w, GLASS, CORE, 0.6F * life * fade);
		}

		if (biteTick >= 0) {
			for (int i = 0; i < PULSES; ++i) {
				// Rings start PULSE_GAP apart and each lasts PULSE_LIFE; at t = biteTick + 9 the
				// second ring has k = (9 − 3)/12 = 0.5.
				float k = (t - biteTick - i * PULSE_GAP) / (float) PULSE_LIFE;
				if (k <= 0F || k >= 1F) {
					continue;
				}
				Vec3 at = bitePoint();
				MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
						(0.35F + k * 2.6F) * scale, (0.22F - k * 0.14F) * scale, i == 0 ? CORE : PINK, 0.65F * (1F - k) * fade, 26);
			}
			Vec3 g = ground();
			// A single violet ground ring expands over 24 ticks after the bite.
			float k0 = (t - biteTick) / 24.0F;
			if (k0 > 0F && k0 < 1F) {
				FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z, (0.7F + k0 * 2.4F) * scale, 0.28F * scale,
						VIOLET, 0.40F * (1F - k0) * fade, 24);
			}
		}

		for (Residue r : residue) {
			float life = 1F - (t - r.born) / (float) RESIDUE_LIFE;
			// The upper bound skips discs while t is still before their birth tick.
			if (life <= 0F || life > 1F) {
				continue;
			}
			// As life runs out, a disc drifts up to 45% farther out and 0.55 higher while growing
			// and fading.
			Vec3 at = targetCenter.add(r.offset.scale(1.0 + (1F - life) * 0.45)).add(0, (1F - life) * 0.55, 0);
			Vec3 axis = r.offset.lengthSqr() > 1.0E-6 ? r.offset.normalize() : dir;
			FxGeometry.disc(buffer, cam, at, axis, r.radius * (0.6F + (1F - life) * 1.1F), 12, CORE, MAGENTA, 0F, 0.50F * life * fade);

		}
	}
}
