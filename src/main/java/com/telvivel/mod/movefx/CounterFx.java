/*
 * Plays a timed counter-attack effect whose phases (arrive, soak, split, merge, load, hit, spend)
 * sit on a tick scale derived from the effect's duration. The constructor fixes those beat ticks
 * once; onTick compares age against them to fire one-shot events and per-tick work, and renderCore
 * compares the partial tick t against the same beats to pick what to draw. Tick and render share
 * the charge level store, the two decaying flashes, the wake of recent fist positions and the
 * fragment list. Chest, fist and rail positions are recomputed on every call from the user's box
 * and the aim direction, so the effect follows a moving user.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Counter: takes the incoming blow into a knot at the chest, splits and merges it, then carries it along the arm to the fist and releases it into the target. */
final class CounterFx extends AbstractMoveFx {

	private static final int DEEP_RED = 0xFF8E0C1C;
	private static final int RED = 0xFFE0243C;
	private static final int BRIGHT_RED = 0xFFFF5A64;
	private static final int WHITE = 0xFFFFF0F0;

	/**
	 * Length of the reference timeline; every *_N constant is a tick on it and is rescaled by
	 * beat().
	 */
	private static final int NOMINAL = 50;
	private static final int ARRIVE_N = 3;
	private static final int TAKE_END_N = 18;
	private static final int SPLIT_N = 20;
	private static final int MERGE_N = 24;
	private static final int LOADED_N = 28;
	private static final int HIT_N = 34;
	private static final int CROSS_END_N = 38;
	private static final int LAST_BEAT_N = 44;
	private static final int SOAK_STRANDS = 7;
	private static final int STRAND_POINTS = 6;
	private static final int KNOT_RINGS = 3;
	private static final int KNOT_SIDES = 12;
	private static final int CAGE_MERIDIANS = 6;
	private static final int CAGE_SEGMENTS = 5;
	private static final int GAUNTLET_SPIKES = 4;
	private static final int RAIL_POINTS = 7;
	private static final int WAKE_POINTS = 8;
	private static final int FRAGMENTS = 14;
	private static final int BLADES_IN = 3;
	private static final int BLADES_OUT = 6;
	private static final int SHED_FLAKES = 8;

	private static final float CAGE_BAR = 0.026F;
	private static final float HALF_PI = 1.5708F;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	/**
	 * Factor the knot radius jumps by at the merge; knot() divides by it to size the two split
	 * halves.
	 */
	private static final float DOUBLED = 1.55F;

	private static final double FIST_OFFSET = 0.22;
	/**
	 * Compared against a squared distance, so the wake's ends must be more than about 0.55 blocks
	 * apart.
	 */
	private static final double WAKE_MIN_SPAN = 0.3;

	private final Entity user;

	private final Deque<Vec3> wake = new ArrayDeque<>();

	/**
	 * One falling shard; prev and pos bracket the last tick so pieces() can interpolate, and ash
	 * marks flakes that spin about the vertical axis.
	 */
	private static final class Fragment {
		Vec3 pos;
		Vec3 prev;
		Vec3 vel;
		Vec3 axis;
		float len;
		float width;
		double spin;
		boolean ash;
		int age;
		int life;
	}

	private final List<Fragment> fragments = new ArrayList<>();

	private final int arriveAt;
	private final int takeEnd;
	private final int splitAt;
	private final int mergeAt;
	private final int loadedAt;
	private final int hitAt;
	private final int crossEnd;
	private final int lastBeat;

	/**
	 * Charge from 0 to 1, built during the soak window and never lowered; it sets the knot's base
	 * size.
	 */
	private float store;
	private float mergeFlash;
	private float hitFlash;

	CounterFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;

		// Beats are solved backwards from hitAt, each capped below the next so the order holds.
		// With duration 50 this gives arrive 3, takeEnd 18, split 20, merge 24, loaded 28, hit 34,
		// crossEnd 38, lastBeat 44; with duration 20 it gives 1, 6, 7, 9, 11, 14, 18, 19.
		hitAt = Math.min(duration - 6, Math.max(8, beat(HIT_N)));
		loadedAt = Math.min(hitAt - 3, Math.max(5, beat(LOADED_N)));
		mergeAt = Math.min(loadedAt - 2, Math.max(4, beat(MERGE_N)));
		splitAt = Math.min(mergeAt - 2, Math.max(3, beat(SPLIT_N)));
		takeEnd = Math.min(splitAt - 1, Math.max(2, beat(TAKE_END_N)));
		arriveAt = Math.min(takeEnd - 4, Math.max(1, beat(ARRIVE_N)));
		crossEnd = Math.min(duration - 2, hitAt + 4);
		lastBeat = Math.min(duration - 1, Math.max(crossEnd + 2, beat(LAST_BEAT_N)));
	}

	/**
	 * Rescales a nominal tick by duration/50 and rounds, with 1 as the floor; for example nominal
	 * 3 at duration 20 gives 1.2, so 1.
	 */
	private int beat(int nominal) {
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	/**
	 * Without a live user, falls back to a box 1.2 wide around source, reaching 1.2 below and 0.6
	 * above it.
	 */
	private AABB userBox() {
		return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
	}

	private double span() {
		// AABB.getSize is the mean edge length; the 0.9 floor keeps every span-scaled size visible
		// on small users.
		return Math.max(0.9, userBox().getSize());
	}

	private Vec3 flat() {
		Vec3 f = new Vec3(dir.x, 0, dir.z);
		// Horizontal part of dir, with +X as fallback when the aim is nearly vertical.
		return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0);
	}

	private Vec3 side() {
		Vec3 f = flat();
		// Flat forward turned a quarter turn about the vertical axis.
		return new Vec3(-f.z, 0, f.x);
	}

	private double halfDepth() {
		AABB b = userBox();
		return Math.max(b.getXsize(), b.getZsize()) * 0.5;
	}

	private Vec3 chestAt(double clearance) {
		AABB b = userBox();
		// Point 62% up the box, pushed forward past the front face by half the box's wider
		// horizontal extent plus the given clearance.
		return new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.62, b.getCenter().z).add(flat().scale(halfDepth() + clearance));
	}

	private Vec3 chest() {
		// Clearance of 1.15 knot radii keeps the knot outside the body; it uses age, not the
		// partial tick, so it moves in whole-tick steps as the knot grows.
		return chestAt(knotRadius(age) * 1.15);
	}

	private Vec3 fist() {
		AABB b = userBox();
		Vec3 fallback = new Vec3(b.getCenter().x, b.minY + b.getYsize() * 0.55, b.getCenter().z).add(flat().scale(halfDepth() + span() * 0.2));
		// The fallback sits 55% up and 0.2 span in front; the result is then shifted sideways by
		// 0.22 span.
		return orbAnchor(fallback).add(side().scale(span() * FIST_OFFSET));
	}

	/**
	 * Smoothstep from 0 at mergeAt to 1 at loadedAt. With merge 24 and loaded 28, t = 25 gives k =
	 * 0.25 and 0.156, t = 26 gives 0.5.
	 */
	private float armFlow(float t) {
		if (t <= mergeAt) return 0;
		float k = Math.min(1, (t - mergeAt) / Math.max(1, loadedAt - mergeAt));
		return k * k * (3 - 2 * k);
	}

	/**
	 * Chest-to-fist curve whose sine bulge, 0.16 span sideways and 0.12 span up, vanishes at both
	 * ends and peaks at u = 0.5.
	 */
	private Vec3 rail(double u) {
		Vec3 a = chest();
		Vec3 b = fist();
		return a.lerp(b, u).add(side().scale(Math.sin(u * Math.PI) * span() * 0.16)).add(0, Math.sin(u * Math.PI) * span() * 0.12, 0);
	}

	/**
	 * Base runs from 0.09 span at no charge to 0.24 at full. After the merge it is scaled by 1.55
	 * and then shrinks by up to 75% as the flow reaches the fist: with span 1 and full charge,
	 * 0.372 at the merge and 0.093 once loaded.
	 */
	private float knotRadius(float t) {
		float base = (float) (span() * (0.09 + 0.15 * store));
		if (t <= mergeAt) return base;
		return base * DOUBLED * (1 - armFlow(t) * 0.75F);
	}

	/**
	 * Linear 0 to 1 across the split window, 0 outside it.
	 */
	private float splitOpen(float t) {
		if (t < splitAt || t > mergeAt) return 0;
		return Math.min(1, (t - splitAt) / Math.max(1, mergeAt - splitAt));
	}

	@Override
	protected void onTick() {
		// Decay runs before this tick's events, so a flash set this tick renders at full strength.
		// From 1, mergeFlash drops under the 0.03 draw threshold after about 18 ticks and hitFlash
		// after about 22.
		mergeFlash *= 0.82F;
		hitFlash *= 0.85F;

		if (age == arriveAt) takeTheBlow();

		if (age > arriveAt && age <= takeEnd) {
			// Adds 1/(takeEnd - arriveAt) per tick, so store reaches 1 at takeEnd; with beats 3
			// and 18 that is 15 steps of 1/15.
			store = Math.min(1, store + 1.0F / Math.max(1, takeEnd - arriveAt));
			braceSelf(0.35F + 0.55F * store);
			if (age % 3 == 0) sound(chest(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.18F, 0.5F);
			soakMotes();
		}

		if (age == splitAt) split();

		if (age > splitAt && age < mergeAt) gatherSelf(0.8F);

		if (age == mergeAt) merge();

		if (age > mergeAt && age <= loadedAt) {
			gatherSelf(0.9F);
			railMotes();
		}

		if (age == loadedAt) load();

		// Records the fist path between loading and the hit, newest first, keeping the last 8
		// points for the trail ribbon.
		if (age > loadedAt && age < hitAt) {
			wake.addFirst(fist());
			while (wake.size() > WAKE_POINTS) wake.removeLast();
		}

		if (age == hitAt) give();

		// Runs every tick after crossEnd; spend() itself triggers its one-off flake burst on the
		// first of them.
		if (age > crossEnd) spend();

		if (age == lastBeat) sound(chest(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.3F, 0.5F);

		// Runs after this tick's spawns, so new fragments already move on their first tick.
		advanceFragments();
	}

	private void takeTheBlow() {
		Vec3 c = chest();
		sound(c, SoundEvents.PLAYER_ATTACK_STRONG, 0.9F, 0.7F);
		sound(c, SoundEvents.SHIELD_BLOCK, 0.55F, 0.7F);
		sound(c, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6F, 0.5F);
		traumaNear(0.22F, 20);
		braceSelf(1.0F);
		recoilSelf(0.9F, 0);
		for (int i = 0; i < 16; i++) {
			// Motes start 0.35 span in front of the chest and drift back toward it, drawing the
			// blow inward.
			Vec3 at = c.add(flat().scale(span() * 0.35)).add(jitter(span() * 0.28));
			mote(at, flat().scale(-0.06).add(jitter(0.03)), 10 + rnd.nextInt(6), 0.05F, RED, DEEP_RED, 0.004F, 0.93F);
		}
	}

	private void soakMotes() {
		Vec3 c = chest();
		for (int i = 0; i < 2; i++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			// Random direction on the circle spanned by side and up, so motes converge on the
			// chest from around the facing plane.
			Vec3 out = side().scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
			Vec3 at = c.add(out.scale(span() * 0.42));
			mote(at, c.subtract(at).normalize().scale(0.07), 9 + rnd.nextInt(5), 0.04F, BRIGHT_RED, DEEP_RED, 0, 0.95F);
		}
	}

	private void split() {
		Vec3 c = chest();
		sound(c, SoundEvents.BEACON_POWER_SELECT, 0.5F, 0.7F);
		sound(c, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4F, 0.6F);
		// s = -1 and s = 1 throw one cluster to each side, matching the two halves knot() draws.
		for (int s = -1; s <= 1; s += 2) {
			Vec3 at = c.add(side().scale(s * span() * 0.2));
			for (int i = 0; i < 5; i++) mote(at.add(jitter(0.06)), side().scale(s * 0.05).add(jitter(0.02)), 10 + rnd.nextInt(5), 0.045F, RED, WHITE, 0, 0.94F);
		}
	}

	private void merge() {
		mergeFlash = 1;
		Vec3 c = chest();
		sound(c, SoundEvents.PLAYER_ATTACK_CRIT, 0.8F, 0.9F);
		sound(c, SoundEvents.BEACON_POWER_SELECT, 0.6F, 1.3F);
		sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F, 0.7F);
		traumaNear(0.2F, 22);
		for (int i = 0; i < 22; i++) {
			// Jitter normalized to a unit vector gives a random burst direction around the chest.
			Vec3 out = jitter(1).normalize();
			mote(c, out.scale(0.1 + rnd.nextDouble() * 0.16), 12 + rnd.nextInt(8), 0.05F, rnd.nextInt(3) == 0 ? WHITE : RED, DEEP_RED, 0.006F, 0.94F);
		}
	}

	private void railMotes() {
		double u = armFlow(age);
		Vec3 at = rail(u);
		for (int i = 0; i < 2; i++) {
			mote(at.add(jitter(span() * 0.08)), jitter(0.03).add(0, -0.01, 0), 9 + rnd.nextInt(5), 0.04F, BRIGHT_RED, DEEP_RED, 0.006F, 0.94F);
		}
	}

	private void load() {
		thrustSelf(0);
		Vec3 f = fist();
		sound(f, SoundEvents.NOTE_BLOCK_BASS.value(), 0.45F, 0.8F);
		sound(f, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85F, 0.6F);
		sound(f, SoundEvents.WIND_CHARGE_THROW, 0.55F, 0.7F);
	}

	private void give() {
		hitFlash = 1;
		strikeTarget(1.4F, React.KNOCKDOWN);
		traumaNear(0.8F, 34);
		sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.75F);
		sound(impactPoint, SoundEvents.ANVIL_LAND, 0.8F, 0.6F);
		sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.8F);
		sound(impactPoint, SoundEvents.MACE_SMASH_GROUND, 0.7F, 0.9F);

		for (int i = 0; i < FRAGMENTS; i++) {
			// aroundAim with a random angle plus jitter gives outward directions spread around the
			// aim; fragments also get an upward kick.
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).normalize();
			Fragment f = new Fragment();
			f.pos = impactPoint.add(out.scale(span() * 0.22));
			f.prev = f.pos;
			f.vel = out.scale(0.22 + rnd.nextDouble() * 0.26).add(0, 0.14 + rnd.nextDouble() * 0.12, 0);
			// Tilting each axis toward forward makes the shards lean along the punch.
			f.axis = out.add(flat().scale(0.5)).normalize();
			f.len = (float) (span() * (0.26 + rnd.nextDouble() * 0.26));
			f.width = f.len * 0.2F;
			f.life = 14 + rnd.nextInt(8);
			fragments.add(f);
		}

		for (int i = 0; i < 34; i++) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.6)).normalize();
			mote(impactPoint, out.scale(0.26 + rnd.nextDouble() * 0.4).add(flat().scale(0.12)), 14 + rnd.nextInt(12), 0.07F, rnd.nextInt(4) == 0 ? WHITE : RED, DEEP_RED, 0.02F, 0.95F);
		}
	}

	private void spend() {
		// Eight flakes on the first spending tick, then one flake and a falling mote every third
		// tick.
		if (age == crossEnd + 1) shedFlakes(SHED_FLAKES);
		if (age % 3 == 0) {
			shedFlakes(1);
			Vec3 f = fist();
			mote(f.add(jitter(span() * 0.12)), new Vec3(0, -0.02, 0).add(jitter(0.015)), 16 + rnd.nextInt(8), 0.04F, DEEP_RED, RED, 0.012F, 0.97F);
		}
		if (age % 6 == 0) sound(chest(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.12F, 0.5F);
	}

	private void shedFlakes(int count) {
		Vec3 f = fist();
		for (int i = 0; i < count; i++) {
			Vec3 out = side().scale((rnd.nextDouble() - 0.5) * 1.4).add(flat().scale((rnd.nextDouble() - 0.5) * 0.8)).add(0, rnd.nextDouble() * 0.5, 0);
			// A zero-length offset would make normalize() useless, so UP stands in for it.
			out = out.lengthSqr() < 1.0e-6 ? UP : out.normalize();
			Fragment a = new Fragment();
			a.pos = f.add(out.scale(span() * 0.12));
			a.prev = a.pos;
			a.vel = out.scale(0.04 + rnd.nextDouble() * 0.05).add(0, 0.02, 0);
			a.axis = out;
			a.len = (float) (span() * 0.12);
			a.width = (float) (span() * 0.03);
			a.spin = (rnd.nextDouble() - 0.5) * 0.35;
			a.ash = true;
			a.life = 26 + rnd.nextInt(10);
			fragments.add(a);
		}
	}

	private void advanceFragments() {
		Iterator<Fragment> it = fragments.iterator();
		while (it.hasNext()) {
			Fragment f = it.next();
			f.prev = f.pos;
			// Gravity of 0.032 per tick, then 3% drag.
			f.vel = f.vel.add(0, -0.032, 0).scale(0.97);
			f.pos = f.pos.add(f.vel);
			if (f.ash) {
				double c = Math.cos(f.spin);
				double s = Math.sin(f.spin);
				// Turns the axis by spin radians about the vertical, so ash flakes tumble while
				// falling.
				f.axis = new Vec3(f.axis.x * c - f.axis.z * s, f.axis.y, f.axis.x * s + f.axis.z * c);
			}
			// The floor sits 0.6 widths above ground so a landed shard is not buried; landing
			// zeroes vertical speed, keeps 55% of horizontal speed and damps spin.
			double floor = ground().y + f.width * 0.6;
			if (f.pos.y < floor) {
				f.pos = new Vec3(f.pos.x, floor, f.pos.z);
				f.vel = new Vec3(f.vel.x * 0.55, 0, f.vel.z * 0.55);
				f.spin *= 0.4;
			}
			// Removed once age reaches life, so each fragment lives exactly life ticks.
			if (++f.age >= f.life) it.remove();
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		incomingBlades(buffer, cam, t);
		soakStrands(buffer, cam, camLeft, camUp, t);
		knot(buffer, cam, camLeft, camUp, t);
		if (mergeFlash > 0.03F) mergeBurst(buffer, cam, camLeft, camUp, t);
		railAndFist(buffer, cam, camLeft, camUp, t);
		discharge(buffer, cam, camLeft, camUp, t);
		hollow(buffer, cam, t);
		pieces(buffer, cam, t);
	}

	private void incomingBlades(VertexConsumer buffer, Vec3 cam, float t) {
		if (t > arriveAt + 3) return;
		// k slides the blade tips from 0.42 to 0.08 span in front of the chest by arriveAt; a then
		// fades them out over the next 3 ticks.
		float k = Math.min(1, t / Math.max(1, arriveAt));
		float a = Math.min(1, Math.max(0, 1 - (t - arriveAt) / 3.0F));
		Vec3 c = chest();
		for (int i = 0; i < BLADES_IN; i++) {
			// Gives angles -0.55, 0 and 0.55, fanning the three blades sideways with the middle
			// one highest.
			double s = (i - (BLADES_IN - 1) * 0.5) * 0.55;
			Vec3 off = side().scale(Math.sin(s) * span() * 0.32).add(0, Math.cos(s) * span() * 0.12, 0);
			Vec3 tip = c.add(off).add(flat().scale(span() * (0.42 - 0.34 * k)));
			Vec3 base = tip.add(flat().scale(span() * 1.15));
			FxGeometry.shard(buffer, cam, base, tip, (float) (span() * 0.1), DEEP_RED, BRIGHT_RED, 0.75F * a * fade);
		}
	}

	private void soakStrands(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (t < arriveAt || t > takeEnd) return;
		float run = Math.min(1, (t - arriveAt) / Math.max(1, takeEnd - arriveAt));
		Vec3 c = chest();
		for (int i = 0; i < SOAK_STRANDS; i++) {
			double a = i * (Math.PI * 2 / SOAK_STRANDS) + 0.3;
			Vec3 out = side().scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
			Vec3 start = c.add(out.scale(span() * 0.55));
			Vec3[] pts = new Vec3[STRAND_POINTS];
			for (int k = 0; k < STRAND_POINTS; k++) {
				// Points run from u = run to u = 1, so each strand shortens toward the chest as
				// the soak proceeds; at run 0.5 they sit at 0.5, 0.6, up to 1.0.
				double u = run + (1.0 - run) * k / (double) (STRAND_POINTS - 1);
				pts[k] = start.lerp(c, u).add(out.scale(Math.sin(u * Math.PI) * span() * 0.1));
			}
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (span() * 0.06), (float) (span() * 0.015), RED, WHITE, 0.7F * (1 - run * 0.4F) * fade, 0);
		}
	}

	private void knot(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (store <= 0.02F || t > loadedAt) return;
		float r = knotRadius(t);
		if (r <= 0.01F) return;
		float open = splitOpen(t);
		Vec3 c = chest();
		// While split, two half-size cores move apart by up to 0.3 span each; at and after mergeAt
		// a single core is drawn.
		if (open > 0.01F && t < mergeAt) {
			// Before the merge knotRadius returns its base, so each half is base/1.55.
			float half = r / DOUBLED;
			for (int s = -1; s <= 1; s += 2) {
				Vec3 at = c.add(side().scale(s * span() * 0.3 * open));
				core(buffer, cam, camLeft, camUp, at, half);
			}
			return;
		}
		core(buffer, cam, camLeft, camUp, c, r);
	}

	private void core(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 at, float r) {
		// An outer shell, a brighter inner sphere at 45% radius and a soft puff of twice the
		// radius.
		FxGeometry.sphereBand(buffer, cam, at, UP, r, -HALF_PI, HALF_PI, KNOT_RINGS, KNOT_SIDES, DEEP_RED, RED, 0.55F * fade, 0.75F * fade);
		FxGeometry.sphereBand(buffer, cam, at, UP, r * 0.45F, -HALF_PI, HALF_PI, 2, 10, RED, WHITE, 0.8F * fade, 0.95F * fade);
		FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 2, RED, DEEP_RED, 0.28F * fade, 12);
	}

	private void railAndFist(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (t <= mergeAt || t > crossEnd) return;
		float flow = armFlow(t);
		// Here flow is already within 0 to 1, so load equals it.
		float load = Math.min(1, flow);

		if (flow > 0.01F && t < hitAt) {
			Vec3[] pts = new Vec3[RAIL_POINTS];
			// Rail points span u from 0 to flow, so the ribbon grows from chest to fist as the
			// charge travels.
			for (int i = 0; i < RAIL_POINTS; i++) pts[i] = rail(flow * i / (double) (RAIL_POINTS - 1));
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, (float) (span() * 0.05), (float) (span() * 0.13), DEEP_RED, RED, 0.25F * fade, 0.7F * fade);
		}

		if (load <= 0.02F) return;
		Vec3 f = fist();
		float r = (float) (span() * 0.17) * load;

		FxGeometry.sphereBand(buffer, cam, f, UP, r, -HALF_PI, HALF_PI, 2, 10, RED, WHITE, 0.7F * fade, 0.9F * fade);

		for (int i = 0; i < GAUNTLET_SPIKES; i++) {
			// Four spikes at quarter turns, rotating 0.1 rad per tick and raked forward 0.3 span.
			double a = i * (Math.PI / 2) + t * 0.1;
			Vec3 out = side().scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
			FxGeometry.shard(buffer, cam, f.add(out.scale(r * 0.8)), f.add(out.scale(r * 1.1)).add(flat().scale(span() * 0.3)), r * 0.42F, DEEP_RED, BRIGHT_RED, 0.75F * fade);
		}

		FxGeometry.cylinder(buffer, cam, f.subtract(flat().scale(span() * 0.12)), f.add(flat().scale(span() * 0.46)), r * 0.9F, 0.01F, 10, RED, WHITE, 0.55F * fade, 0);

		// Needs more than two points and ends far enough apart, so a fist that barely moved draws
		// no trail.
		if (wake.size() > 2 && wake.getFirst().distanceToSqr(wake.getLast()) > WAKE_MIN_SPAN) {
			Vec3[] pts = wake.toArray(new Vec3[0]);
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 1.6F, r * 0.15F, RED, DEEP_RED, 0.5F * fade, 0);
		}
	}

	private void discharge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (hitFlash <= 0.03F) return;
		// spread rises from 0 to 1 as hitFlash decays, widening the rings and lengthening the
		// blades while they fade.
		float spread = 1 - hitFlash;
		// Reach scales with the target box, but never under 1.4 blocks.
		double reach = Math.max(1.4, targetBox.getSize() * 1.3);

		FxGeometry.cylinder(buffer, cam, impactPoint.subtract(flat().scale(0.5)), impactPoint.add(flat().scale(reach * (0.5 + spread))), (float) (span() * 0.3) * hitFlash, 0.02F, 12, WHITE, RED, 0.7F * hitFlash * fade, 0);

		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (span() * (0.5 + 2.6 * spread)), 0.2F, WHITE, 0.7F * hitFlash * fade, 30);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, (float) (span() * (0.3 + 1.6 * spread)), 0.12F, RED, 0.65F * hitFlash * fade, 26);

		for (int i = 0; i < BLADES_OUT; i++) {
			Vec3 out = aroundAim(Math.PI * 2 / BLADES_OUT * i + 0.4);
			Vec3 base = impactPoint.add(out.scale(span() * 0.16)).add(flat().scale(reach * 0.15));
			Vec3 tip = base.add(out.scale(span() * 0.45)).add(flat().scale(reach * (0.55 + 0.85 * spread)));
			FxGeometry.shard(buffer, cam, base, tip, (float) (span() * 0.13) * hitFlash, DEEP_RED, WHITE, 0.8F * hitFlash * fade);
		}

		FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z, 0.28F * hitFlash, 0.08F, 6, RED, WHITE, 0.28F * hitFlash * fade, t * 0.24F);

		Vec3 g = ground();
		FxGeometry.ring(buffer, cam, g.x, g.y + 0.05, g.z, (float) (span() * (0.7 + 2.2 * spread)), 0.3F, DEEP_RED, 0.4F * hitFlash * fade, 28);
	}

	private void mergeBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		Vec3 c = chest();
		float spread = 1 - mergeFlash;
		float r = knotRadius(t);

		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, (float) (span() * (0.2 + 1.0 * spread)), 0.08F, WHITE, 0.75F * mergeFlash * fade, 24);

		// A thin band within ±0.18 rad of the equator around the side axis reads as a
		// sideways-expanding disc.
		FxGeometry.sphereBand(buffer, cam, c, side(), r * (1.25F + 1.1F * spread), -0.18F, 0.18F, 2, 14, WHITE, RED, 0.75F * mergeFlash * fade, 0.45F * mergeFlash * fade);

		for (int s = -1; s <= 1; s += 2) {
			// Shards on each side point inward to the chest, as if the two halves are slamming
			// together.
			Vec3 from = c.add(side().scale(r * (1.6F + 1.4F * spread) * s));
			FxGeometry.shard(buffer, cam, from, c.add(side().scale(r * 0.2 * s)), r * 0.45F, DEEP_RED, WHITE, 0.7F * mergeFlash * fade);
		}

		FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, 0.24F * mergeFlash, 0.07F, 4, WHITE, RED, 0.28F * mergeFlash * fade, t * 0.2F);
	}

	private void hollow(VertexConsumer buffer, Vec3 cam, float t) {
		if (t <= crossEnd) return;
		// Runs from 0 at crossEnd to 1 at the effect's end, shrinking the cage from 0.3 to 0.1
		// span while fading it.
		float run = Math.min(1, (t - crossEnd) / Math.max(1, duration - crossEnd));
		float left = 1 - run;
		if (left <= 0.02F) return;

		float r = (float) (span() * (0.3 - 0.2 * run));
		// Offset by the cage radius, so the cage sits just in front of the chest.
		Vec3 c = chestAt(r * 1.05);

		FxGeometry.sphereBand(buffer, cam, c, UP, r * 0.96F, -HALF_PI, HALF_PI, 2, 10, DEEP_RED, DEEP_RED, 0.2F * left * fade, 0.2F * left * fade);

		for (int i = 0; i < CAGE_MERIDIANS; i++) {
			// Meridians cover a full turn, because each one runs pole to pole on one side only.
			double a = i * (2 * Math.PI / CAGE_MERIDIANS);
			Vec3 axis = side().scale(Math.cos(a)).add(flat().scale(Math.sin(a)));
			Vec3 prev = c.add(UP.scale(r));
			for (int k = 1; k <= CAGE_SEGMENTS; k++) {
				// Steps p from 0 to π in five segments, so each meridian traces a half circle from
				// top pole to bottom pole.
				double p = Math.PI * k / (double) CAGE_SEGMENTS;
				Vec3 next = c.add(UP.scale(Math.cos(p) * r)).add(axis.scale(Math.sin(p) * r));
				FxGeometry.cylinder(buffer, cam, prev, next, CAGE_BAR, CAGE_BAR, 4, DEEP_RED, RED, 0.75F * left * fade, 0.55F * left * fade);
				prev = next;
			}
		}
	}

	private void pieces(VertexConsumer buffer, Vec3 cam, float t) {
		if (fragments.isEmpty()) return;
		// Fraction of the current tick, clamped to 0..1, used to interpolate each fragment between
		// its last two positions.
		double pt = Math.max(0, Math.min(1, t - age));
		for (Fragment f : fragments) {
			Vec3 at = f.prev.lerp(f.pos, pt);
			// Alpha falls linearly with age, reaching 0 as the fragment is removed.
			float left = 1 - (float) f.age / f.life;
			FxGeometry.shard(buffer, cam, at, at.add(f.axis.scale(f.len)), f.width, DEEP_RED, f.ash ? RED : BRIGHT_RED, 0.7F * left * fade);
		}
	}
}
