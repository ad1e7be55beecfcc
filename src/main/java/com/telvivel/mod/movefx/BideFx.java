/*
 * Plays a scripted effect around one entity over a fixed run, with all timing stretched from a
 * nominal 46-tick plan to the actual duration. onTick sends each tick to one of four phase
 * handlers by age: plant, soak, fill, lock. These handlers play one-shot sounds, spawn particles
 * and update shared state: anchors, blows taken, and the easing values closed, flex and heat. The
 * render methods only read that state to draw the ground ring, lattice shell, blow strikes and
 * stored band, plus a dark shell pass. The anchor arrays exist only after the first plant tick, so
 * the renderers check for them.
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
 * Bide: the user plants anchors on the ground, is wrapped in a lattice shell, takes four
 * blows that each add to a stored band around the body, then the shell fills and locks.
 */
final class BideFx extends AbstractSelfFx {
	/**
	 * Colours are packed 0xAARRGGBB with full alpha; several renderers blend IRON toward STORE by
	 * the fraction of blows stored.
	 */
	private static final int CREAM = 0xFFFFF4DE;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int STORE = 0xFFFFC24A;
	private static final int IRON = 0xFF9A8A66;
	private static final int SHELL = 0xFF3A2E1C;
	private static final int SHELL_DEEP = 0xFF17110A;
	private static final int GRIT = 0xFF5A4E44;

	/**
	 * Phase ends are given against NOMINAL ticks and rescaled by beat(), so a 92-tick run doubles
	 * them to 16/60/76/92.
	 */
	private static final int NOMINAL = 46;
	private static final int PLANT_END = 8;
	private static final int SOAK_END = 30;
	private static final int FILL_END = 38;
	private static final int MOVE_END = 46;
	private static final int CHANNEL_TAIL = 6;

	private static final int BLOWS = 4;
	/**
	 * Nominal ticks of the four blows; the constructor clamps each into the soak window.
	 */
	private static final int[] BLOW_AT = {12, 17, 22, 27};
	private static final int BLOW_LIFE = 9;
	private static final int ANCHORS = 4;
	private static final int MERIDIANS = 6;
	private static final int LATITUDES = 3;
	private static final int SHELL_RINGS = 4;
	private static final int SHELL_SIDES = 14;
	private static final int RING_POINTS = 24;
	private static final int STRAND_POINTS = 6;
	/**
	 * About half of pi; sphereBand gets -POLE and POLE as its lower and upper limits.
	 */
	private static final float POLE = 1.5708f;

	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
	/**
	 * One landed blow: its travel direction, the age it landed at and its order (0..3).
	 */
	private static final class Blow {
		Vec3 in;
		int born;
		int index;
	}

	/**
	 * Grows by one entry per blow, so it holds at most BLOWS entries; drawBlows replays each one
	 * for BLOW_LIFE ticks.
	 */
	private final List<Blow> blows = new ArrayList<>();
	private final int plantEnd;
	private final int soakEnd;
	private final int fillEnd;
	private final int moveEnd;

	private final int[] blowTick = new int[BLOWS];

	/**
	 * Set together on the first plant tick and null before it.
	 */
	private Vec3[] anchorOut;
	private Vec3[] ringPts;
	private Vec3 anchorHub;

	/**
	 * closed rises 0.1 per tick to 1. flex and heat jump to 1 on a hit, then decay by 0.78 and 0.9
	 * each tick.
	 */
	private float closed;
	private float flex;
	private float heat;

	/**
	 * taken counts blows from 0 to BLOWS; the three flags make each phase's opening burst run
	 * once.
	 */
	private int taken;
	private boolean planted;
	private boolean filled;
	private boolean locked;

	BideFx(Entity user, Vec3 feet, float scale, int durationTicks) {
		super(user, feet, scale, durationTicks);
		// The floors keep phases in order on short runs. With duration 23: plantEnd max(3,4)=4,
		// soakEnd max(16,15)=16, fillEnd max(20,19)=20, moveEnd max(24,23)=24, which can pass the
		// duration.
		this.plantEnd = Math.max(3, beat(PLANT_END));
		this.soakEnd = Math.max(plantEnd + BLOWS * 2 + 4, beat(SOAK_END));
		this.fillEnd = Math.max(soakEnd + 4, beat(FILL_END));
		this.moveEnd = Math.max(fillEnd + 4, beat(MOVE_END));
		for (int i = 0; i < BLOWS; i++) {
			// Each blow lands at least 2 ticks after the previous floor and before soakEnd. For
			// duration 23 this gives 6, 9, 11, 14.
			blowTick[i] = Math.min(soakEnd - 1, Math.max(plantEnd + 2 + i * 2, beat(BLOW_AT[i])));
		}
	}

	/**
	 * Rounds the scaled tick and never returns below 1; beat(12) with duration 23 is 6.
	 */
	private int beat(int nominal) {
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float clamp01(float f) {
		return f < 0.0f ? 0.0f : f > 1.0f ? 1.0f : f;
	}

	/**
	 * Smoothstep 3c²−2c³ on the clamped input; 0.5 maps to 0.5, and 0.25 maps to 0.15625.
	 */
	private static float smooth(float k) {
		float c = clamp01(k);
		return c * c * (3.0f - 2.0f * c);
	}

	/**
	 * Prefers the posed target box when one is available, otherwise the body box.
	 */
	private AABB drawn() {
		AABB posed = posedTargetBox();
		return posed != null ? posed : body();
	}

	/** the widest span of the drawn box. */
	private double reach() {
		AABB b = drawn();
		return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
	}

	/**
	 * Shell centre, at 52% of the box height.
	 */
	private Vec3 hull() {
		AABB b = drawn();
		return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.52, b.getCenter().z);
	}

	/**
	 * Base radius is 0.58 of reach. Before closing it is scaled up to 1.45×, a fresh hit dents it
	 * by 9%, and it shrinks by up to 14% between fillEnd and moveEnd. With reach 2, closed 1 and
	 * flex 0 before the fill, the radius is 1.16.
	 */
	private float shellRadius(float t) {
		double base = reach() * 0.58;
		float clamp = t <= fillEnd ? 0.0f : smooth((t - fillEnd) / Math.max(1, moveEnd - fillEnd));
		return (float) (base * (1.0 - 0.14 * clamp) * (1.45 - 0.45 * closed) * (1.0 - 0.09 * flex));
	}

	/**
	 * The band sits at 40% of the height, below the shell centre.
	 */
	private Vec3 bandAt() {
		AABB b = drawn();
		return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.4, b.getCenter().z);
	}

	private float stored() {
		return taken / (float) BLOWS;
	}

	/** direction of blow i: quarter-turn steps around the user's facing, offset by an eighth turn. */
	private Vec3 blowLine(int i) {
		Entity u = targetEntity();
		double yaw = u != null ? Math.toRadians(u.getYRot()) : 0.0;
		double a = yaw + (Math.PI / 2.0) * i + Math.PI / 4.0;
		return new Vec3(-Math.sin(a), 0.0, Math.cos(a)).normalize();
	}

	@Override
	protected void onTick() {
		if (age <= plantEnd) {
			plant();
		} else if (age <= soakEnd) {
			soak();
		} else if (age <= fillEnd) {
			fill();
		} else {
			lock();
		}
		closed = Math.min(1.0f, closed + 0.1f);
		flex *= 0.78f;
		heat *= 0.9f;
	}

	private void plant() {
		// The channel lasts the duration minus CHANNEL_TAIL, but never less than CHANNEL_TAIL
		// ticks.
		if (!planted) {
			planted = true;
			channelSelf(Math.max((float) CHANNEL_TAIL, duration - CHANNEL_TAIL));
			Vec3 f = feet();
			anchorHub = groundAt(f.x, f.z);
			anchorOut = new Vec3[ANCHORS];
			Entity u = targetEntity();
			double yaw = u != null ? Math.toRadians(u.getYRot()) : 0.0;
			double span = reach() * 0.7;
			// Anchors stand at quarter turns from the user's yaw, 0.7 of reach out, dropped onto
			// the ground.
			for (int i = 0; i < ANCHORS; i++) {
				double a = yaw + (Math.PI / 2.0) * i;
				anchorOut[i] = groundAt(anchorHub.x + Math.cos(a) * span, anchorHub.z + Math.sin(a) * span);
			}
			// The extra entry repeats angle 2π, the start point, so segments i→i+1 close the loop.
			ringPts = new Vec3[RING_POINTS + 1];
			for (int i = 0; i <= RING_POINTS; i++) {
				double a = Math.PI * 2.0 * i / RING_POINTS;
				ringPts[i] = groundAt(anchorHub.x + Math.cos(a) * span, anchorHub.z + Math.sin(a) * span)
					.add(0.0, 0.04, 0.0);
			}
			sound(anchorHub, SoundEvents.DEEPSLATE_PLACE, 0.85f, 0.55f);
			sound(anchorHub, SoundEvents.GRAVEL_STEP, 0.9f, 0.55f);
			sound(center(), SoundEvents.CHAIN_PLACE, 0.6f, 0.7f);
		}
		// Every other tick, grit rises within ±0.2 of a random anchor.
		if (age % 2 == 0 && anchorHub != null) {
			Vec3 out = anchorOut[rnd.nextInt(ANCHORS)];
			Vec3 at = groundAt(out.x + (rnd.nextDouble() - 0.5) * 0.4, out.z + (rnd.nextDouble() - 0.5) * 0.4);
			puff(at.add(0.0, 0.06, 0.0), new Vec3(0.0, 0.028, 0.0).add(jitter(0.015)), 16 + rnd.nextInt(6), 0.19f,
				0.024f, GRIT, 0.22f, 0.0016f, 0.94f);
			mote(at.add(0.0, 0.1, 0.0), new Vec3(0.0, 0.035, 0.0).add(jitter(0.01)), 10, 0.045f * scale, IRON, CREAM,
				-0.002f, 0.95f);
		}
	}

	private void soak() {
		// At most one blow lands per tick. The >= test lets a blow whose tick has passed still
		// land on the next soak tick.
		if (taken < BLOWS && age >= blowTick[taken]) {
			Blow b = new Blow();
			b.in = blowLine(taken);
			b.born = age;
			b.index = taken;
			blows.add(b);
			taken++;
			flex = 1.0f;
			heat = 1.0f;
			Vec3 hull = hull();
			Vec3 at = hull.subtract(b.in.scale(shellRadius(age)));
			// step runs 0, 1/3, 2/3, 1 over the four blows, so the anvil pitch falls from 1.15 to
			// 0.75 while shake and charge pitch rise.
			float step = (taken - 1) / (float) (BLOWS - 1);
			sound(at, SoundEvents.ANVIL_LAND, 0.75f, 1.15f - 0.4f * step);
			sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f + 0.2f * step);
			sound(center(), SoundEvents.SCULK_BLOCK_CHARGE, 0.55f, 0.9f + 0.25f * step);
			traumaNear(0.14f + 0.08f * step, 22.0);
			// across is perpendicular to the blow and to UP; the fallback covers a vertical blow.
			// across and in×across span the plane normal to the blow, so the ten motes fan out in
			// a disc around the hit.
			Vec3 across = b.in.cross(UP);
			across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
			for (int k = 0; k < 10; k++) {
				double a = rnd.nextDouble() * Math.PI * 2.0;
				Vec3 fan = across.scale(Math.cos(a)).add(b.in.cross(across).scale(Math.sin(a)));
				mote(at, fan.scale(0.1 + rnd.nextDouble() * 0.16).add(0.0, 0.06, 0.0), 14 + rnd.nextInt(8), 0.05f * scale,
					WHITE, STORE, 0.022f, 0.94f);
			}
		}
		// Once any blow is stored, every other tick drops a mote at a random point on the band
		// ring.
		if (taken > 0 && age % 2 == 0) {
			Vec3 band = bandAt();
			double r = shellRadius(age);
			double a = rnd.nextDouble() * Math.PI * 2.0;
			Vec3 on = band.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
			mote(on, new Vec3(0.0, -0.012, 0.0), 12, 0.04f * scale, STORE, CREAM, 0.0f, 0.96f);
		}
	}

	private void fill() {
		// One burst of 20 motes in a ring within ±r/4 of band height, each moving inward toward
		// the band centre at 0.05 and upward slightly.
		if (!filled) {
			filled = true;
			heat = 1.0f;
			sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.85f);
			sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.55f, 0.65f);
			sound(anchorHub == null ? feet() : anchorHub, SoundEvents.ANVIL_PLACE, 0.6f, 0.7f);
			Vec3 band = bandAt();
			double r = shellRadius(age);
			for (int k = 0; k < 20; k++) {
				double a = rnd.nextDouble() * Math.PI * 2.0;
				Vec3 on = band.add(Math.cos(a) * r, (rnd.nextDouble() - 0.5) * r * 0.5, Math.sin(a) * r);
				mote(on, on.subtract(band).normalize().scale(-0.05).add(0.0, 0.02, 0.0), 16 + rnd.nextInt(8), 0.05f * scale,
					STORE, WHITE, 0.0f, 0.95f);
			}
		}
		if (age % 3 == 0) {
			mote(onBody(), new Vec3(0.0, 0.03, 0.0).add(jitter(0.012)), 14, 0.045f * scale, STORE, CREAM, -0.002f,
				0.96f);
		}
	}

	private void lock() {
		if (!locked) {
			locked = true;
			sound(center(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.75f, 0.55f);
			sound(center(), SoundEvents.CHAIN_PLACE, 0.65f, 0.55f);
		}
		// A last bass note fires when age is exactly three ticks before the earlier of moveEnd and
		// the duration.
		if (age == Math.min(moveEnd, duration) - 3) {
			sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.55f);
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Ground first, then shell, strikes and band, so later layers are drawn over earlier ones.
		drawGround(buffer, cam, camLeft, camUp);
		drawLattice(buffer, cam, t);
		drawBlows(buffer, cam, camLeft, camUp, t);
		drawBand(buffer, cam, t);
	}

	private void drawGround(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
		// The ringPts check also covers anchorOut and anchorHub, since plant() sets all three
		// together.
		if (ringPts == null || closed <= 0.03f) {
			return;
		}
		// Alpha grows from 0.45 to 0.8 as blows are stored, scaled by closed and fade.
		float a = (0.45f + 0.35f * stored()) * closed * fade;
		if (a <= 0.02f) {
			return;
		}
		int color = FxGeometry.lerpColor(IRON, STORE, stored());
		for (int i = 0; i < RING_POINTS; i++) {
			FxGeometry.segment(buffer, cam, camLeft, camUp, ringPts[i], ringPts[i + 1], 0.06f * scale, color, a);
		}
		for (Vec3 out : anchorOut) {
			Vec3 in = anchorHub.add(0.0, 0.05, 0.0);
			Vec3 tip = out.add(0.0, 0.05, 0.0);
			// Each spoke is a wide coloured line with a thin white core along the same line.
			FxGeometry.segment(buffer, cam, camLeft, camUp, in, tip, 0.11f * scale, color, a);
			FxGeometry.segment(buffer, cam, camLeft, camUp, in, tip, 0.04f * scale, WHITE, a * 0.8f);
		}
	}

	/** the lattice itself: great circles running pole to pole plus ringed latitudes. */
	private void drawLattice(VertexConsumer buffer, Vec3 cam, float t) {
		// Skipped entirely while dying is set, though the dark shell in renderDark still draws.
		if (closed <= 0.03f || dying) {
			return;
		}
		Vec3 c = hull();
		float r = shellRadius(t);
		float a = (0.42f + 0.28f * stored() + 0.2f * heat) * closed * fade;
		if (a <= 0.02f) {
			return;
		}
		int color = FxGeometry.lerpColor(IRON, STORE, Math.min(1.0f, stored() + heat * 0.4f));
		for (int i = 0; i < MERIDIANS; i++) {
			// Ring axes step 30° through a half turn in the horizontal plane, so six rings through
			// the top and bottom cover the sphere.
			double ang = Math.PI / MERIDIANS * i;
			Vec3 axis = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
			FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, axis, r, 0.045f * scale, color, a, RING_POINTS - 2);
		}
		for (int i = 1; i <= LATITUDES; i++) {
			// k is -0.25, 0, 0.25, so the rings sit at -0.5r, 0 and +0.5r with radii 0.866r, r and
			// 0.866r; the 0.05 floor stops a zero radius.
			double k = -0.5 + i / (double) (LATITUDES + 1);
			double y = c.y + r * k * 2.0;
			float rr = (float) (r * Math.sqrt(Math.max(0.05, 1.0 - (k * 2.0) * (k * 2.0))));
			FxGeometry.ringDir(buffer, cam, c.x, y, c.z, UP, rr, 0.045f * scale, color, a * 0.85f, RING_POINTS - 2);
		}
	}

	/** each blow strikes the shell from its line, then a ribbon runs from the hit point to the band. */
	private void drawBlows(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		Vec3 c = hull();
		Vec3 band = bandAt();
		float r = shellRadius(t);
		for (Blow b : blows) {
			// k is the blow's life fraction over BLOW_LIFE ticks; outside [0,1) it draws nothing.
			float k = (t - b.born) / (float) BLOW_LIFE;
			if (k < 0.0f || k >= 1.0f) {
				continue;
			}
			float alive = 1.0f - k;
			Vec3 at = c.subtract(b.in.scale(r));
			// in reaches 1 at k=0.4, so the incoming cylinder shrinks to zero length and width by
			// then, while the impact ring widens from 0.25r to 0.95r.
			float in = clamp01(k * 2.5f);
			Vec3 from = at.subtract(b.in.scale(reach() * 1.1 * (1.0f - in)));
			FxGeometry.cylinder(buffer, cam, from, at, (float) (reach() * 0.1 * (1.0f - in)), 0.02f * scale, 12, CREAM,
				WHITE, 0.45f * alive * fade, 0.7f * alive * fade);
			FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, b.in, (float) (r * (0.25 + 0.7 * k)), 0.09f * scale, WHITE,
				0.75f * alive * fade, 20);
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, 0.22f * scale * alive, 0.05f * scale, 4,
				WHITE, STORE, 0.3f * alive * fade, t * 0.3f + b.index);
			// The ribbon starts at k=0.25 and extends until it reaches the band at k=1.
			float run = clamp01((k - 0.25f) / 0.75f);
			if (run <= 0.0f) {
				continue;
			}
			Vec3[] path = new Vec3[STRAND_POINTS];
			for (int i = 0; i < STRAND_POINTS; i++) {
				double u = i / (double) (STRAND_POINTS - 1) * run;
				// Each point is lerped from the hit toward the band height on the same side, then
				// pushed out horizontally to radius r around the band axis, so the ribbon hugs the
				// shell surface; the length guard handles points on the axis.
				Vec3 mid = at.lerp(band.subtract(b.in.scale(r)), u);
				Vec3 off = mid.subtract(band);
				double len = Math.sqrt(off.x * off.x + off.z * off.z);
				double sx = len > 1.0e-4 ? off.x / len * r : 0.0;
				double sz = len > 1.0e-4 ? off.z / len * r : 0.0;
				path[i] = new Vec3(band.x + sx, mid.y, band.z + sz);
			}
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.13f * scale, 0.03f * scale, WHITE, STORE,
				0.7f * alive * fade, 0.0f);
		}
	}

	/** the stored band around the body, with one orbiting pip per blow taken. */
	private void drawBand(VertexConsumer buffer, Vec3 cam, float t) {
		if (taken == 0 || closed <= 0.03f) {
			return;
		}
		Vec3 band = bandAt();
		float r = shellRadius(t);
		float full = stored();
		float a = (0.55f + 0.35f * full) * closed * fade;
		// The ring sits at 1.02r, just outside the shell, and thickens from 0.07 to 0.16 of scale
		// as blows fill.
		FxGeometry.ringDir(buffer, cam, band.x, band.y, band.z, UP, r * 1.02f, (0.07f + 0.09f * full) * scale,
			FxGeometry.lerpColor(STORE, WHITE, full * 0.4f), a, RING_POINTS + 2);
		for (int i = 0; i < taken; i++) {
			// Pips sit a quarter turn apart and orbit at 0.035 radians per tick; the four possible
			// pips fill all four quarters.
			double ang = t * 0.035 + (Math.PI / 2.0) * i;
			Vec3 pip = band.add(Math.cos(ang) * r * 1.02, 0.0, Math.sin(ang) * r * 1.02);
			FxGeometry.sphereBand(buffer, cam, pip, UP, (float) (reach() * 0.055), -POLE, POLE, 2, 8, STORE, WHITE,
				0.8f * a, 0.95f * a);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (closed <= 0.03f) {
			return;
		}
		Vec3 c = hull();
		float r = shellRadius(t);
		float a = (0.22f + 0.12f * stored()) * closed * fade;
		if (a <= 0.02f) {
			return;
		}
		// The shell is filled with dark colour whenever closed is above 0.03, including while
		// dying.
		FxGeometry.sphereBand(fog, cam, c, UP, r, -POLE, POLE, SHELL_RINGS, SHELL_SIDES, SHELL_DEEP, SHELL, a,
			0.55f * a);
		if (anchorHub == null) {
			return;
		}
		for (Vec3 out : anchorOut) {
			// Wall height along each spoke is 0.09 of reach, grows with closed, and its alpha is
			// 1.6 times the shell's.
			FxGeometry.wall(fog, cam, anchorHub.add(0.0, 0.02, 0.0), out.add(0.0, 0.02, 0.0),
				(float) (reach() * 0.09) * closed, SHELL_DEEP, SHELL, 1.6f * a, 0.0f);
		}
	}
}
