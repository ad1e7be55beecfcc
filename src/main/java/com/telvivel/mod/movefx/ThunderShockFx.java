package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Thunder Shock. Charge builds at the mouth, branching leaders grope toward the target, the
// main leader carries the stroke, two weaker re-strikes follow, then arcs twitch over the
// victim while a scorch mark smolders under it. Sizes follow caster reach and victim size.
final class ThunderShockFx extends AbstractMoveFx {

	private static final int WHITE        = 0xFFFFFFFF;
	private static final int CORE         = 0xFFFFFDE8;
	private static final int VOLT         = 0xFFFFE23A;
	private static final int PALE_VIOLET  = 0xFFC3A4FF;
	private static final int DEEP_VIOLET  = 0xFF5F32B8;
	private static final int SCORCH       = 0xFF262019;

	/*
	 * Beat plan at the 36-tick nominal run. Every beat rescales by `duration / 36`
	 * via {@link #beat(int)}.
	 */
	private static final int NOMINAL   = 36;
	private static final int CHARGE_END = 8;     // charge brightens, caster leans in
	private static final int LEADER_END = 16;    // five leaders grope one step at a time
	private static final int SNAP       = 17;    // the main leader strikes
	private static final int STUTTER_END = 25;   // two re-strikes
	private static final int TWITCH_END = 34;    // limb arcs re-roll while it fades
	private static final int THRUST_LAG = 4;     // ticks before the snap that the caster is thrust

	private final int chargeEnd;
	private final int leaderEnd;
	private final int snapTick;
	private final int stutterEnd;
	private final int twitchEnd;

	/*
	 * Each leader step sits at a fraction `along` of the way from mouth to impact, offset
	 * sideways in two lanes (u, v) scaled by the spread. Leader 0 runs the full length, is
	 * pulled toward the axis and ends exactly on the impact point - the stroke rides it.
	 */
	private static final int LEADERS   = 5;
	private static final int LEADER_STEPS = 7;
	private static final int JOINTS    = 2;
	private static final double SHORT_MIN  = 0.35;
	private static final double SHORT_SPAN = 0.40;   // dies: 0.35 + rand * 0.40
	private static final float[] RESTRIKE = {0.30f, 0.70f};  // re-strike at these fractions of the stutter phase
	private static final int TWITCHES  = 7;
	private static final int TWITCH_LIFE = 5;        // ticks an arc lingers before it may re-roll
	private static final double TWITCH_STEP = 0.90;  // max arc length, in victim halves
	private static final double BORE = 0.045;
	private static final double BED_LIFT = 0.05;
	private static final Vec3 UP = new Vec3(0, 1, 0);

	private static final class Leader {
		double[] along = new double[LEADER_STEPS];
		double[] u = new double[LEADER_STEPS];
		double[] v = new double[LEADER_STEPS];
		double dies;
		long seed;
	}

	private static final class Twitch {
		Vec3 from;   // arc start, relative to the victim center
		Vec3 to;     // arc end, relative to the victim center
		int born;
		long seed;
	}

	private final List<Leader> leaders = new ArrayList<>();
	private final List<Twitch> twitches = new ArrayList<>();
	private final Leader winner;

	private double reachNow;     // caster reach this tick
	private Vec3 scorchAt;       // floor point under the victim, latched at the snap
	private float charge;        // charge brightness, 0..1
	private float grope;         // leader extension, 0..1
	private float stroke;        // 1 on the strike, decays fast after
	private long jagSeed = rnd.nextLong();   // bolt jag, re-rolled each tick
	private boolean gathered;
	private boolean shoved;
	private boolean struck;
	private int nextRestrike;

	ThunderShockFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		// Each beat rescales linearly, e.g. a 72-tick run puts CHARGE_END at 16 and SNAP at 34.
		// The max() chain then keeps the phases strictly ordered with minimum gaps on short runs.
		chargeEnd = Math.max(2, beat(CHARGE_END));
		leaderEnd = Math.max(chargeEnd + 3, beat(LEADER_END));
		snapTick = Math.max(leaderEnd + 1, beat(SNAP));
		stutterEnd = Math.max(snapTick + 3, beat(STUTTER_END));
		// The twitch phase is capped at the run length, but the floor of stutterEnd + 2 wins over
		// that cap on very short runs.
		twitchEnd = Math.max(stutterEnd + 2, Math.min(duration, beat(TWITCH_END)));
		buildLeaders();
		// Leader 0 is the winner. buildLeaders gives it the full length and a zero final offset,
		// so the stroke always ends on the impact point.
		winner = leaders.get(0);
	}

	private int beat(int nominal) {
		// Rounds nominal * duration / 36 and never returns less than 1. At duration 18, beat(17) =
		// round(8.5) = 9.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float clamp01(float t) {
		return t < 0f ? 0f : (t > 1f ? 1f : t);
	}

	private void buildLeaders() {
		for (int i = 0; i < LEADERS; i++) {
			Leader l = new Leader();
			l.seed = rnd.nextLong();
			// Only the winner reaches the target. Side leaders die between 35% and 75% of the way,
			// so they never touch the impact.
			l.dies = i == 0 ? 1.0 : SHORT_MIN + rnd.nextDouble() * SHORT_SPAN;
			double u = 0, v = 0;
			for (int s = 0; s < LEADER_STEPS; s++) {
				double k = (s + 1) / (double) LEADER_STEPS;
				// The winner's sideways drift is damped as it nears the end. The pull falls from
				// about 0.88 at the first step to 0.15 at the last.
				double pull = i == 0 ? 1.0 - k * 0.85 : 1.0;
				// Offsets accumulate across steps, so each leader is a random walk. Each step adds
				// up to ±0.275 of the spread per lane.
				u += (rnd.nextDouble() - 0.5) * 0.55 * pull;
				v += (rnd.nextDouble() - 0.5) * 0.55 * pull;
				l.along[s] = k * l.dies;
				l.u[s] = u;
				l.v[s] = v;
			}
			if (i == 0) {
				// the winner lands exactly on the impact point
				l.u[LEADER_STEPS - 1] = 0;
				l.v[LEADER_STEPS - 1] = 0;
			}
			leaders.add(l);
		}
	}

	/** Caster reach proxy: the largest extent of the posed caster box. */
	private double measureReach() {
		AABB posed = posedUserBox();
		if (posed == null) {
			// This is used only when no posed caster box is available. Half the target height
			// keeps sizes proportional to the scene.
			return targetBox.getYsize() * 0.5;   // fallback: half the target box height
		}
		return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
	}

	/** Reach measured this tick, or a fresh measurement before the first tick. */
	private double reach() {
		// reachNow stays 0 until the first tick has measured it. Before that, each call measures
		// fresh.
		return reachNow > 0 ? reachNow : measureReach();
	}

	/** The victim's posed half-width, falling back to the target box. */
	private double victimHalf() {
		AABB victim = posedTargetBox();
		AABB box = victim != null ? victim : targetBox;
		return Math.max(box.getXsize(), box.getZsize()) * 0.5;
	}

	private float bore() {
		return (float) (reach() * BORE);
	}

	private double spread() {
		// The spread is the larger of a reach share and 16% of the mouth-to-impact distance.
		// Leaders on a long shot therefore still fan out visibly.
		return Math.max(reach() * 0.45, mouth().distanceTo(impactPoint) * 0.16);
	}

	private Vec3 leaderPoint(Leader l, int step) {
		Vec3 from = mouth();
		Vec3 span = impactPoint.subtract(from);
		// Falls back to the aim direction when mouth and impact coincide, because normalizing a
		// zero vector would yield NaN.
		Vec3 ax = span.lengthSqr() > 1.0e-6 ? span.normalize() : dir;
		Vec3 u = ax.cross(UP);
		// A vertical axis makes the cross product with UP zero, so any horizontal unit vector is
		// used as the u lane instead.
		u = (u.lengthSqr() < 1.0e-6) ? new Vec3(1, 0, 0) : u.normalize();
		Vec3 v = u.cross(ax).normalize();
		double r = spread();
		// along scales the axis span, while u and v scale the spread. The sideways offsets are
		// therefore absolute distances, not a share of the span.
		return from.add(span.scale(l.along[step])).add(u.scale(l.u[step] * r)).add(v.scale(l.v[step] * r));
	}

	@Override
	protected void onTick() {
		reachNow = measureReach();
		// The stroke loses 18% per tick. After about 16 ticks it is under the 0.04 draw threshold
		// unless a re-strike resets it.
		stroke *= 0.82f;
		jagSeed = rnd.nextLong();

		// The thrust fires once, THRUST_LAG ticks before the snap. The shoved flag also ends the
		// lean in chargeAct.
		if (!shoved && age >= snapTick - THRUST_LAG) {
			shoved = true;
			thrustSelf(0f);   // launch the caster shortly before the snap
		}

		if (age <= chargeEnd) {
			chargeAct();
		}
		if (age > chargeEnd && age < snapTick) {
			leaderAct();
		}
		// The snap runs only on the exact tick. The max() chain in the constructor keeps snapTick
		// after leaderEnd, so it is never skipped by the phase tests.
		if (age == snapTick) {
			snapAct();
		}
		if (age > snapTick && age <= stutterEnd) {
			stutterAct();
		}
		if (age > stutterEnd && age <= twitchEnd) {
			twitchAct();
		}
		if (age > twitchEnd) {
			coolAct();
		}
	}

	@Override
	protected void onMissed() {
		twitches.clear();
		// Clearing scorchAt suppresses renderDark. Clearing twitches empties drawTwitches and
		// makes twitchAct stop early.
		scorchAt = null;   // charge and strike still play; nothing twitches or scorches
	}

	private void chargeAct() {
		// Ramps the charge to 1 over chargeEnd ticks. max(1, …) guards against division by zero.
		charge = Math.min(1f, charge + 1f / Math.max(1, chargeEnd));
		if (!shoved) {
			gatherSelf(0.45f);   // the caster leans into the charge until the thrust
		}
		if (!gathered) {
			gathered = true;
			sound(mouth(), SoundEvents.COPPER_BULB_TURN_ON, 0.45f, 0.95f);
			sound(casterGround(), SoundEvents.BEACON_POWER_SELECT, 0.30f, 1.2f);
		}
		// motes gathering in toward the caster
		for (int i = 0; i < 3; i++) {
			Vec3 on = onCasterBody();
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
			mote(on.add(out.scale(reach() * 0.26 * (0.4 + rnd.nextDouble()))),
					out.scale(-0.055 - rnd.nextDouble() * 0.030),
					7 + rnd.nextInt(4), 0.045F * scale, rnd.nextBoolean() ? VOLT : PALE_VIOLET, CORE,
					0f, 0.94f);
		}
		if (age % 3 == 0) {
			// tone tick, rising as the charge builds
			sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.18f, 0.9f + charge * 0.85f);
		}
	}

	private void leaderAct() {
		charge = Math.max(0f, charge - 0.07f);
		// Grope reaches 1 at leaderEnd. Ticks between leaderEnd and the snap hold it at 1.
		grope = clamp01((age - chargeEnd) / (float) Math.max(1, leaderEnd - chargeEnd));
		if (age % 2 == 0) {
			// a random point on a random leader flickers
			Leader l = leaders.get(rnd.nextInt(LEADERS));
			Vec3 at = leaderPoint(l, rnd.nextInt(LEADER_STEPS));
			mote(at, jitter(0.03), 6, 0.035F * scale, PALE_VIOLET, DEEP_VIOLET, 0f, 0.93f);
			sound(at, SoundEvents.COPPER_BULB_TURN_OFF, 0.16f, 1.3f + grope * 0.55f);
		}
	}

	private void snapAct() {
		grope = 1f;
		stroke = 1f;
		struck = true;
		nextRestrike = 0;
		strikeTarget(0.95f, React.CONVULSE);
		traumaNear(0.34f, 22.0);
		sound(impactPoint, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.45f);
		sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.7f, 1.9f);
		sound(mouth(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.55f, 1.55f);
		if (!missed) {
			// The floor point is latched once here, so the scorch stays put if the victim moves
			// afterward.
			scorchAt = groundAt(targetCenter.x, targetCenter.z);
			placeTwitches();
		}
		// strike burst spraying off the victim's body
		for (int i = 0; i < 22; i++) {
			Vec3 on = onTargetBody();
			Vec3 out = on.subtract(targetCenter);
			Vec3 lean = out.lengthSqr() > 1.0e-6 ? out.normalize().scale(0.11) : jitter(0.08);
			mote(on, lean.add(jitter(0.05)), 10 + rnd.nextInt(8), 0.055F * scale,
					rnd.nextBoolean() ? WHITE : VOLT, PALE_VIOLET, 0f, 0.93f);
		}
		// scorch puffs radiating from ground zero
		Vec3 floor = scorchAt != null ? scorchAt : groundAt(targetCenter.x, targetCenter.z);
		for (int i = 0; i < 9; i++) {
			double a = rnd.nextDouble() * Math.PI * 2.0;
			Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
			puff(floor.add(out.scale(victimHalf() * 0.7)).add(0, 0.07, 0),
					out.scale(0.05).add(0, 0.045 + rnd.nextDouble() * 0.035, 0),
					22 + rnd.nextInt(10), 0.22f, 0.04f, SCORCH, 0.26f, 0.0016f, 0.93f);
		}
	}

	private void stutterAct() {
		pressTarget(0.22f);
		// k is the progress through the stutter phase. Each RESTRIKE fraction fires once, in
		// order, as k passes it.
		float k = (age - snapTick) / (float) Math.max(1, stutterEnd - snapTick);
		if (nextRestrike < RESTRIKE.length && k >= RESTRIKE[nextRestrike]) {
			// a weaker re-strike, each one dimmer than the last
			nextRestrike++;
			// The first re-strike sets the stroke to 0.46 and the second to 0.30, both below the
			// snap's 1.
			stroke = 0.62f - nextRestrike * 0.16f;
			sound(impactPoint, SoundEvents.FIREWORK_ROCKET_BLAST, 0.4f, 2.0f);
			sound(impactPoint, SoundEvents.COPPER_HIT, 0.28f, 1.7f + rnd.nextFloat() * 0.25f);
			for (int i = 0; i < 8; i++) {
				mote(onTargetBody(), jitter(0.07), 9 + rnd.nextInt(5), 0.045F * scale, VOLT, CORE, 0f, 0.93f);
			}
		}
	}

	private void twitchAct() {
		if (age % 3 == 0) {
			// afterglow sparks on the victim with a falling tone
			Vec3 on = onTargetBody();
			mote(on, jitter(0.025), 10, 0.04F * scale, VOLT, PALE_VIOLET, 0f, 0.95f);
			// The pitch falls 0.06 per tick after the stutter. A long twitch phase can drive it
			// low.
			sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f, 1.7f - (age - stutterEnd) * 0.06f);
		}
		if (missed || twitches.isEmpty()) {
			return;
		}
		if (age % 2 == 0) {
			Twitch t = twitches.get(rnd.nextInt(twitches.size()));
			// The random extra life of 0–3 ticks keeps the arcs from re-rolling in lockstep.
			if (age - t.born > TWITCH_LIFE + rnd.nextInt(4)) {
				reseat(t);   // re-roll one arc that has lived long enough
			}
		}
	}

	private void coolAct() {
		// the occasional violet spark on the target while everything fades
		if (age % 4 == 0 && struck) {
			mote(onTargetBody(), jitter(0.02), 12, 0.035F * scale, PALE_VIOLET, CORE, 0f, 0.96f);
		}
	}

	private void placeTwitches() {
		for (int i = 0; i < TWITCHES; i++) {
			Twitch t = new Twitch();
			reseat(t);
			twitches.add(t);
		}
	}

	/** Picks a new arc between two points on the victim's body, stored relative to its center. */
	private void reseat(Twitch t) {
		Vec3 a = onTargetBody();
		Vec3 b = onTargetBody();
		Vec3 run = b.subtract(a);
		double step = victimHalf() * TWITCH_STEP;
		// Caps the arc at 0.9 victim half-widths by pulling b toward a along the same direction.
		if (run.lengthSqr() > step * step) {
			b = a.add(run.normalize().scale(step));   // cap the arc length
		}
		// Arcs are stored relative to the center, so they follow the victim as it moves.
		t.from = a.subtract(targetCenter);
		t.to = b.subtract(targetCenter);
		t.born = age;
		t.seed = rnd.nextLong();
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (fade <= 0.03f) {
			return;
		}
		drawCharge(buffer, cam, camLeft, camUp, t);
		drawLeaders(buffer, cam, camLeft, camUp, t);
		drawStroke(buffer, cam, camLeft, camUp, t);
		drawTwitches(buffer, cam, camLeft, camUp, t);
	}

	private void drawCharge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (charge <= 0.04f) {
			return;
		}
		Vec3 at = mouth();
		float r = (float) (reach() * 0.13) * charge;
		// swelling cloud, a ring around the aim and a spinning star at the mouth
		FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.5f, PALE_VIOLET, DEEP_VIOLET,
				0.26f * charge * fade, 12);
		FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.7f, r * 0.24f, VOLT, 0.36f * charge * fade, 16);
		FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 1.0f, r * 0.18f, 4,
				CORE, WHITE, 0.28f * charge * fade, t * 0.25f);
	}

	private void drawLeaders(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (grope <= 0.02f) {
			return;
		}
		// the leaders fade over three ticks after the snap
		float dim = struck ? Math.max(0f, 1f - (t - snapTick) / 3f) : 1f;
		if (dim <= 0.02f) {
			return;
		}
		float w = bore() * 0.5f;
		for (Leader l : leaders) {
			// After the snap the winner is drawn by drawStroke, so skipping it here avoids drawing
			// it twice.
			if (struck && l == winner) {
				continue;   // the stroke itself is drawn by drawStroke
			}
			Vec3 prev = mouth();
			for (int s = 0; s < LEADER_STEPS; s++) {
				// Steps appear in order as grope passes their along value. Short leaders finish
				// early because their along values top out at dies.
				if (l.along[s] > grope) {
					break;
				}
				Vec3 next = leaderPoint(l, s);
				FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next, l.seed + s * 41L, w, DEEP_VIOLET,
						0.30f * dim * fade, JOINTS);
				FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next, l.seed + s * 41L, w * 0.4f, PALE_VIOLET,
						0.45f * dim * fade, JOINTS);
				prev = next;
			}
		}
	}

	private void drawStroke(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (stroke <= 0.04f) {
			return;
		}
		float w = bore() * (0.8f + 0.7f * stroke);
		// the stroke rides the winner's path, tapering toward the target
		Vec3 prev = mouth();
		for (int s = 0; s < LEADER_STEPS; s++) {
			Vec3 next = leaderPoint(winner, s);
			// The taper runs from 1.0 at the mouth to about 0.66 at the last step.
			float taper = 0.6f + 0.4f * (1f - s / (float) LEADER_STEPS);
			FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, w * 3.0f * taper, DEEP_VIOLET,
					0.22f * stroke * fade);                                          // glow
			FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next, jagSeed + s * 59L, w * taper, VOLT,
					0.80f * stroke * fade, JOINTS);                                  // the hot body
			FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next, jagSeed + s * 59L, w * 0.38f * taper, CORE,
					0.95f * stroke * fade, JOINTS);                                  // white-hot center
			prev = next;
		}
		// shock ring and star at the impact, widening as the stroke fades
		Vec3 in = impactPoint.subtract(leaderPoint(winner, LEADER_STEPS - 2));
		Vec3 axis = in.lengthSqr() > 1.0e-6 ? in.normalize() : dir;
		// The ring grows from 0.8 to 2.2 half-widths as the stroke decays.
		float r = (float) (victimHalf() * (0.8 + (1f - stroke) * 1.4));
		FxGeometry.ringDir(buffer, cam, impactPoint.x, impactPoint.y, impactPoint.z, axis,
				r, r * 0.16f, WHITE, 0.5f * stroke * fade, 18);                     // shock ring
		FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
				r * 0.85f, r * 0.15f, 5, WHITE, VOLT, 0.4f * stroke * fade, t * 0.14f);
	}

	private void drawTwitches(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (twitches.isEmpty()) {
			return;
		}
		float w = bore() * 0.45f;
		for (Twitch tw : twitches) {
			// each arc fades out over eight ticks after it was placed
			float left = 1f - clamp01((t - tw.born) / 8f);
			if (left <= 0.03f) {
				continue;
			}
			Vec3 a = targetCenter.add(tw.from);
			Vec3 b = targetCenter.add(tw.to);
			// the jag re-rolls every two ticks while the arc lives
			FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, tw.seed + (long) (t / 2f) * 17L, w, VOLT,
					0.55f * left * fade, JOINTS);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, tw.seed + (long) (t / 2f) * 17L, w * 0.4f, CORE,
					0.7f * left * fade, JOINTS);
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (scorchAt == null || fade <= 0.03f) {
			return;
		}
		// seared ground under the victim, fading over the rest of the run
		float r = (float) (victimHalf() * 1.25);
		// The scorch darkens to 0.22 at the snap and loses up to 60% of that by the end of the
		// run.
		float a = 0.22f * fade * (1f - clamp01((t - snapTick) / Math.max(1, duration - snapTick)) * 0.6f);
		FxGeometry.disc(fog, cam, scorchAt.add(0, BED_LIFT, 0), UP, r, 18, SCORCH, SCORCH, a, a * 0.15f);
	}
}
