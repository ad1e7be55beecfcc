/*
 * Plays a timed belly-drum effect: seven beats and a final beat are set as ticks by scaling a
 * 52-tick authored timeline to the real duration, and onTick fires sounds, motes, shake and body
 * poses when age reaches each. From the fourth beat on, each beat pulls the top belt off the body
 * into a Piece that flies, tumbles and lands flat. After the final beat, flood ramps from 0 to 1
 * and turns the drawing red. onTick writes levels, pieces, shocks, hit and flood, and renderCore
 * and renderDark only read them. updateFace runs first each tick, so belly() follows the user's
 * current yaw.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Belly Drum: drum beats on the belly shed belts one by one and end in a red flood over the body. */
final class BellyDrumFx extends AbstractSelfFx {

	private static final int HEART_GOLD = 0xFFFFD98A;
	private static final int PALE_GOLD = 0xFFFFF0C4;
	private static final int RING_WHITE = 0xFFFFFDF4;
	private static final int BLOOD_RED = 0xFFE22A20;
	private static final int DEEP_RED = 0xFF7E1410;
	private static final int DUST = 0xFF3B2E26;
	private static final int TORN_GREY = 0xFF8C8577;

	/**
	 * Length of the authored timeline that every other authored tick is scaled against.
	 */
	private static final int AUTHORED = 52;
	private static final int[] BEAT_AUTHORED = { 2, 7, 12, 16, 20, 24, 28 };
	/**
	 * Index into BEAT_AUTHORED, so beats 3 to 6 spill four belts and leave four of the eight
	 * levels.
	 */
	private static final int FIRST_SPILL_BEAT = 3;

	private static final int LEVELS = 8;
	private static final int FINAL_AUTHORED = 32;
	private static final int FLOOD_AUTHORED = 8;
	private static final int VEINS = 6;
	private static final int SETTLE_AUTHORED = 42;
	private static final int RING_LIFE = 12;
	private static final int MAX_RINGS = 4;

	private static final double BELT_GRAVITY = 0.034;
	private static final int HOOP_SEGMENTS = 8;
	/**
	 * Arc that each torn belt piece covers.
	 */
	private static final double HOOP_SPAN = Math.toRadians(210);
	private static final Vec3 UP = new Vec3(0, 1, 0);

	private record Shock(int born, float weight) {}

	/**
	 * A torn belt: pos and vel drive its flight, u and v span its arc plane, and it spins by angle
	 * about chord until down, after which yaw lays it flat.
	 */
	private static final class Piece {
		Vec3 pos, vel, chord, u, v;
		double angle, spin, yaw, shadowYaw;
		float radius;
		boolean down;
	}

	private final List<Shock> shocks = new ArrayList<>();
	private final List<Piece> pieces = new ArrayList<>();
	/**
	 * Horizontal facing. It keeps its last value, +Z at first, while there is no target.
	 */
	private Vec3 face = new Vec3(0, 0, 1);

	/**
	 * Belts still on the body. drawBelts draws indices below it, and spillBelt takes the top one.
	 */
	private int levels = LEVELS;
	private int spills;
	private int landed;
	/**
	 * Beat impulse: set to 1 on each beat and multiplied by 0.78 every tick. The dish stays drawn
	 * while it is above 0.04, about 13 ticks, since 0.78^13 is about 0.04.
	 */
	private float hit;
	/**
	 * Stays 0 until after the final beat, then rises linearly to 1 over floodSpan ticks.
	 */
	private float flood;

	private final int[] beatTick = new int[BEAT_AUTHORED.length];
	private final int finalBeat;
	private final float floodSpan;
	private final int settleTick;

	BellyDrumFx(Entity user, Vec3 feet, float scale, int durationTicks) {
		super(user, feet, scale, durationTicks);
		for (int i = 0; i < BEAT_AUTHORED.length; i++) {
			beatTick[i] = beat(BEAT_AUTHORED[i]);
		}
		// The final beat comes at least one tick after the last beat, even when scaling rounds
		// them together.
		finalBeat = Math.max(beatTick[BEAT_AUTHORED.length - 1] + 1, beat(FINAL_AUTHORED));
		floodSpan = Math.max(3, duration * FLOOD_AUTHORED / (float) AUTHORED);
		// Settle comes at least two ticks after the final beat but no later than four ticks before
		// the end. With duration 52 this gives min(max(34, 42), 48) = 42.
		settleTick = Math.min(Math.max(finalBeat + 2, beat(SETTLE_AUTHORED)), duration - 4);
	}

	private int beat(int authored) {
		// Scales an authored tick to the real duration, never below tick 1. With duration 26,
		// authored 7 gives round(3.5) = 4, and authored 2 gives 1.
		return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
	}

	private void updateFace() {
		var u = targetEntity();
		if (u == null) {
			return;
		}
		double yaw = Math.toRadians(u.getYRot());
		// Minecraft yaw to a forward vector: yaw 0 faces +Z, and yaw 90 degrees faces -X.
		var f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		if (f.lengthSqr() > 1.0E-6) {
			face = f.normalize();
		}
	}

	private float waist() {
		// At least 0.35, otherwise 55% of the larger horizontal size of body().
		return (float) Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.55);
	}

	private Vec3 belly() {
		// At 42% of the height, pushed out 1.15 waists along face, so it sits just past the widest
		// belt at 1.05 waists.
		return new Vec3(center().x, feet().y + height() * 0.42, center().z)
				.add(face.scale(waist() * 1.15));
	}

	private double beltY(int i) {
		// Belts run from 14% of the height at index 0 to 84% at index 7.
		return feet().y + height() * (0.14 + 0.70 * i / (double) (LEVELS - 1));
	}

	private float beltRadius(int i) {
		// Radius tapers from 1.05 waists at the bottom belt to 0.95 at the top.
		return waist() * (1.05F - 0.10F * i / (LEVELS - 1));
	}

	private float beltHeight() {
		return (float) (height() * 0.055);
	}

	private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
		var k = axis.normalize();
		double c = Math.cos(ang);
		double s = Math.sin(ang);
		// Rodrigues rotation of v about the unit axis by ang radians.
		return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
	}

	private void spillBelt() {
		int top = levels - 1;
		// Once all belts are gone, further spill beats remove nothing.
		if (top < 0) {
			return;
		}
		double a = rnd.nextDouble() * Math.PI * 2;
		var out = new Vec3(Math.cos(a), 0, Math.sin(a));
		var p = new Piece();
		// Starts at 80% of the top belt's radius in a random horizontal direction. The second add
		// moves y from center height to the belt's height.
		p.pos = center().add(out.scale(beltRadius(top) * 0.8)).add(0, beltY(top) - center().y, 0);
		p.vel = out.scale(0.09 + rnd.nextDouble() * 0.06).add(0, 0.13 + rnd.nextDouble() * 0.05, 0);
		p.u = out;
		p.v = UP;
		// Runs from the arc's start point (angle 0) to its end (HOOP_SPAN), so spinning about it
		// tumbles the piece around the line through its torn ends.
		var chord = p.u.scale(Math.cos(HOOP_SPAN) - 1).add(p.v.scale(Math.sin(HOOP_SPAN)));
		p.chord = chord.lengthSqr() < 1.0E-6 ? UP : chord.normalize();
		p.angle = rnd.nextDouble() * Math.PI;
		p.spin = 0.22 + rnd.nextDouble() * 0.16;
		p.yaw = rnd.nextDouble() * Math.PI;
		// A small yaw offset keeps the shadow from lining up exactly with the piece.
		p.shadowYaw = p.yaw + rnd.nextDouble() * 0.1;
		p.radius = beltRadius(top) * 0.55F;
		pieces.add(p);
		levels--;
		// spills lowers the bell pitch on each later spill.
		spills++;
	}

	private Vec3 hoopPoint(Piece p, Vec3 u, Vec3 v, double a) {
		double lift = 0;
		if (p.down) {
			// k goes from 0 to 1 along the arc. Landed pieces curl up toward the far end, by up to
			// 0.06.
			double k = a / HOOP_SPAN;
			lift = 0.06 * k * k;
		}
		return p.pos.add(u.scale(Math.cos(a) * p.radius)).add(v.scale(Math.sin(a) * p.radius)).add(0, lift, 0);
	}

	private static int tornColor(float k) {
		// e is 0 at mid-arc and 1 at both ends, so the colour greys toward the torn ends. At k =
		// 0.25, e = 0.5 and the blend is 0.25.
		float e = Math.abs(k * 2 - 1);
		return FxGeometry.lerpColor(PALE_GOLD, TORN_GREY, e * e);
	}

	@Override
	protected void onTick() {
		updateFace();
		if (age == 1) {
			swaySelf(4, 6);
			sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4F, 0.75F);
			sound(feet(), SoundEvents.RAVAGER_STEP, 0.4F, 0.7F);
		}

		// The body is braced every tick until the final beat.
		if (age < finalBeat) {
			braceSelf(0.85F);
		}
		for (int i = 0; i < beatTick.length; i++) {
			if (age != beatTick[i]) {
				continue;
			}
			// Later beats hit harder: weight 0.45 at index 0 up to 0.99 at index 6, and drum pitch
			// falls from 1.05 to 0.63.
			float weight = 0.45F + i * 0.09F;
			hit = 1;
			crushSelf();
			// Beat rings are skipped while four are alive, whereas the final beat evicts the
			// oldest instead.
			if (shocks.size() < MAX_RINGS) {
				shocks.add(new Shock(age, weight));
			}
			sound(belly(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5F + i * 0.05F, 1.05F - i * 0.07F);
			// The strong hit sounds only on beats 0, 2, 4 and 6.
			if (i % 2 == 0) {
				sound(belly(), SoundEvents.PLAYER_ATTACK_STRONG, 0.42F, 0.8F - i * 0.03F);
			}
			traumaNear(0.05F + i * 0.02F, 18);
			for (int k = 0; k < 8; k++) {
				var out = jitter(1).normalize();
				mote(belly().add(jitter(0.12 * scale)), out.scale(0.07 + rnd.nextDouble() * 0.09 * weight),
						10 + rnd.nextInt(6), 0.05F * scale, RING_WHITE, HEART_GOLD, 0.01F, 0.93F);
			}
			if (i >= FIRST_SPILL_BEAT) {
				spillBelt();
				// Pitch drops 0.09 per spill: 0.86 for the first and 0.59 for the fourth.
				sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.34F, 0.95F - spills * 0.09F);
				sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.22F, 0.75F);
			}
			if (i >= 2) {
				puff(feet().add(jitter(waist() * 0.6)).add(0, 0.08, 0), new Vec3(0, 0.02, 0),
						20, 0.24F, 0.025F, DUST, 0.2F);
			}
		}

		// Simple Euler step: move, then add gravity and 1% drag. Landed pieces are frozen.
		for (var p : pieces) {
			if (p.down) {
				continue;
			}
			p.pos = p.pos.add(p.vel);
			p.vel = p.vel.add(0, -BELT_GRAVITY, 0).scale(0.99);
			p.angle += p.spin;
			double groundY = feet().y + 0.04;
			// Clamps the piece to just above the feet and marks it down. Only the first four
			// landings play a sound, each a little higher in pitch.
			if (p.pos.y <= groundY) {
				p.pos = new Vec3(p.pos.x, groundY, p.pos.z);
				p.down = true;
				if (landed < 4) {
					landed++;
					sound(p.pos, SoundEvents.CHAIN_HIT, 0.3F, 1.35F + landed * 0.12F);
				}
				puff(p.pos.add(0, 0.04, 0), new Vec3(0, 0.01, 0), 16, 0.16F, 0.018F, DUST, 0.16F);
			}
		}

		if (age == finalBeat) {
			hit = 1;
			crushSelf();
			stompSelf(0);
			// Evicts the oldest ring, so the heavy final ring always appears.
			if (shocks.size() >= MAX_RINGS) {
				shocks.remove(0);
			}
			shocks.add(new Shock(age, 2.2F));
			sound(belly(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.8F, 0.5F);
			sound(feet(), SoundEvents.MACE_SMASH_GROUND, 0.6F, 0.6F);
			sound(center(), SoundEvents.RAVAGER_ROAR, 0.5F, 0.62F);
			traumaNear(0.18F, 14);
			for (int k = 0; k < 26; k++) {
				mote(onBody(), jitter(1).normalize().scale(0.08 + rnd.nextDouble() * 0.1),
						16 + rnd.nextInt(10), 0.06F * scale, BLOOD_RED, RING_WHITE, 0.008F, 0.95F);
			}
		}

		if (age > finalBeat) {
			// With floodSpan 8, four ticks after the final beat gives flood 0.5.
			flood = Math.min(1, (age - finalBeat) / floodSpan);
			braceSelf(1);
			// Rising blood motes on every third tick until settle.
			if (age % 3 == 0 && age < settleTick) {
				mote(onBody(), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
						18 + rnd.nextInt(8), 0.05F * scale, BLOOD_RED, DEEP_RED, -0.002F, 0.97F);
			}
		}
		if (age == settleTick) {
			swaySelf(2, 10);
			sound(center(), SoundEvents.WARDEN_HEARTBEAT, 0.55F, 0.72F);
			sound(center(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.38F, 0.55F);
		}

		// A ring born at tick 10 is kept through tick 22. drawShocks has already faded it to zero
		// by then.
		shocks.removeIf(s -> age - s.born() > RING_LIFE);
		hit *= 0.78F;
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
			float t) {
		drawBelts(buffer, cam, t);
		drawShocks(buffer, cam, t);
		drawSpentBelts(buffer, cam, t);
		// Veins appear only once the flood has visibly begun.
		if (flood > 0.02F) {
			drawVeins(buffer, cam, camLeft, camUp, t);
		}
		if (hit > 0.04F) {
			var b = belly();
			float dish = waist() * (0.55F + 0.45F * hit);
			// Dents the belly inward, against face, by up to 0.55 waists scaled by hit. The second
			// cylinder draws a wider lip just in front of it.
			var into = face.scale(-waist() * 0.55 * hit);
			FxGeometry.cylinder(buffer, cam, b, b.add(into), dish, dish * 0.12F, 16,
					PALE_GOLD, RING_WHITE, 0.55F * hit * fade, 0.85F * hit * fade);
			FxGeometry.cylinder(buffer, cam, b.subtract(into.scale(0.18)), b, dish * 1.16F, dish, 12,
					RING_WHITE, PALE_GOLD, 0.6F * hit * fade, 0.25F * hit * fade);
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, b.x, b.y, b.z, 0.28F, 0.1F, 5,
					RING_WHITE, PALE_GOLD, 0.28F * hit * fade, t * 0.25F);
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, b, waist() * (0.8F + (1 - hit) * 1.2F),
					0.12F * scale, RING_WHITE, 0.5F * hit * fade, 22);
		}
	}

	private void drawBelts(VertexConsumer buffer, Vec3 cam, float t) {
		var c = center();
		// Breathing scales alpha between 0.64 and 1.0.
		float breath = 0.82F + 0.18F * (float) Math.sin(t * 0.35);
		int color = FxGeometry.lerpColor(HEART_GOLD, BLOOD_RED, flood);
		int rim = FxGeometry.lerpColor(PALE_GOLD, RING_WHITE, flood * 0.5F);
		for (int i = 0; i < levels; i++) {
			double y = beltY(i);
			float r = beltRadius(i);
			float alpha = 0.55F * breath * fade * (1 + 0.25F * hit);
			FxGeometry.cylinder(buffer, cam, new Vec3(c.x, y, c.z), new Vec3(c.x, y + beltHeight(), c.z),
					r, r * 0.97F, 12, color, rim, alpha, alpha * 0.45F);
			// Only the current top belt gets the rim ring, so the ring steps down as belts spill.
			if (i == levels - 1) {
				FxGeometry.ring(buffer, cam, c.x, y + beltHeight() * 0.5, c.z, r * 1.05F, 0.07F * scale,
						rim, 0.65F * breath * fade, 18);
			}
		}
	}

	private void drawShocks(VertexConsumer buffer, Vec3 cam, float t) {
		var c = center();
		double y = feet().y + height() * 0.42;
		for (var s : shocks) {
			// Uses the partial tick t, so rings grow smoothly between ticks from waist to waist +
			// 2 × size × weight.
			float k = (t - s.born()) / RING_LIFE;
			if (k < 0 || k > 1) {
				continue;
			}
			float r = waist() + k * (float) size() * 2 * s.weight();
			// Quadratic fade: at k = 0.5, alpha is 0.25 of its start.
			float alpha = (1 - k) * (1 - k) * 0.75F * fade;
			FxGeometry.ring(buffer, cam, c.x, y, c.z, r, 0.22F * scale * s.weight(), RING_WHITE, alpha, 30);
			FxGeometry.ring(buffer, cam, c.x, y, c.z, r * 0.88F, 0.10F * scale,
					FxGeometry.lerpColor(PALE_GOLD, BLOOD_RED, flood), alpha * 0.7F, 26);
		}
	}

	private void drawSpentBelts(VertexConsumer buffer, Vec3 cam, float t) {
		float alpha = 0.85F * fade;
		float th = waist() * 0.05F;
		for (var p : pieces) {
			Vec3 u;
			Vec3 v;
			// Landed pieces lie flat at their yaw. Flying ones rotate their arc plane about chord
			// by angle.
			if (p.down) {
				u = new Vec3(Math.cos(p.yaw), 0, Math.sin(p.yaw));
				v = new Vec3(-Math.sin(p.yaw), 0, Math.cos(p.yaw));
			} else {
				u = rotate(p.u, p.chord, p.angle);
				v = rotate(p.v, p.chord, p.angle);
			}
			Vec3 prev = hoopPoint(p, u, v, 0);
			for (int s = 1; s <= HOOP_SEGMENTS; s++) {
				Vec3 next = hoopPoint(p, u, v, HOOP_SPAN * s / HOOP_SEGMENTS);
				FxGeometry.cylinder(buffer, cam, prev, next, th, th, 6,
						tornColor((s - 1) / (float) HOOP_SEGMENTS), tornColor(s / (float) HOOP_SEGMENTS),
						alpha, alpha);
				prev = next;
			}
			Vec3 endA = hoopPoint(p, u, v, 0);
			Vec3 endB = hoopPoint(p, u, v, HOOP_SPAN);
			// Each torn end gets a red shard pointing outward along the arc's direction there.
			var outA = endA.subtract(hoopPoint(p, u, v, 0.2));
			var outB = endB.subtract(hoopPoint(p, u, v, HOOP_SPAN - 0.2));
			FxGeometry.shard(buffer, cam, endA, endA.add(outA.scale(0.8)), th * 1.3F,
					BLOOD_RED, HEART_GOLD, alpha);
			FxGeometry.shard(buffer, cam, endB, endB.add(outB.scale(0.8)), th * 1.3F,
					BLOOD_RED, HEART_GOLD, alpha);
		}
	}

	private void drawVeins(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		var c = center();
		float pulse = 0.65F + 0.35F * (float) Math.sin(t * 0.45);
		float alpha = 0.7F * flood * pulse * fade;
		for (int i = 0; i < VEINS; i++) {
			// Six veins are spaced evenly around the body, offset by 0.3 radians.
			double a = i * (Math.PI * 2 / VEINS) + 0.3;
			var out = new Vec3(Math.cos(a), 0, Math.sin(a));
			var path = new Vec3[7];
			for (int k = 0; k < path.length; k++) {
				double f = k / (double) (path.length - 1);
				// Veins bulge from 0.6 waists at the feet and head to 1.05 waists at mid-height.
				double bulge = waist() * (0.6 + 0.45 * Math.sin(Math.PI * f));
				path[k] = new Vec3(c.x, feet().y + 0.08 + f * height() * 0.94, c.z).add(out.scale(bulge));
			}
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.12F * scale, 0.04F * scale,
					DEEP_RED, BLOOD_RED, alpha, alpha * 0.4F);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (pieces.isEmpty()) {
			return;
		}
		for (var p : pieces) {
			float w = p.radius * (p.down ? 1.15F : 0.9F);
			double y = feet().y + 0.02;
			// The shadow fades as the piece rises, by 0.12 per block. It is skipped above about
			// 2.75 blocks, when alpha falls to 0.02.
			double drop = p.down ? 0 : Math.min(0.5, (p.pos.y - y) * 0.12);
			float alpha = (float) (0.35 - drop) * fade;
			if (alpha <= 0.02F) {
				continue;
			}
			// u and v are perpendicular half-widths, so the four corners form a square rotated by
			// shadowYaw on the ground.
			var u = new Vec3(Math.cos(p.shadowYaw) * w, 0, Math.sin(p.shadowYaw) * w);
			var v = new Vec3(-Math.sin(p.shadowYaw) * w, 0, Math.cos(p.shadowYaw) * w);
			FxGeometry.quadFace(fog, cam, p.pos.x + u.x, y, p.pos.z + u.z, p.pos.x + v.x, y, p.pos.z + v.z,
					p.pos.x - u.x, y, p.pos.z - u.z, p.pos.x - v.x, y, p.pos.z - v.z, DUST, alpha);
		}
	}
}
