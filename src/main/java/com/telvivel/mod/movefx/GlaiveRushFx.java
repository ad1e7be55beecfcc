package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Glaive Rush: the user hones a body-long blade during the wind-up,
 * rushes along the ground at the foe, drives a single sweeping cut through
 * it that throws off tumbling slabs, and is then left sprawled and
 * breathing in a spent pool while the effect fades.
 */
final class GlaiveRushFx extends AbstractMoveFx {

	// a restrained palette: cold violet and void over the dark, with bone
	// as the hairline read along the edge and grit for the ground debris.
	/** true void: the deep of the edge and the rubble. */
	private static final int VOID_VIOLET = 0xFF2A1140;
	/** shadow passage: the low read of the honed body. */
	private static final int SHADOW = 0xFF120820;
	/** the main violet of the blade and its wake. */
	private static final int DRAGON_PURPLE = 0xFF7B3CD6;
	/** the pale violet of the flare and the cut. */
	private static final int PALE_VIOLET = 0xFFC79EFF;
	/** structural bone: the hairline read along the honed edge. */
	private static final int BONE = 0xFFF4EEDC;
	/** the rubble and the grit under the dragging steel. */
	private static final int GRIT = 0xFF3A3038;

	/**
	 * The duration the beat constants below are written against; beat() rescales them to the real
	 * duration.
	 */
	private static final int NOMINAL = 56;
	/**
	 * Nominal tick ends of the hone, the rush and the drive; the sprawl runs from the drive end to
	 * the finish.
	 */
	private static final int WINDUP_END = 14;
	private static final int RUSH_END = 28;
	private static final int HIT_END = 38;

	private static final double NOSE_REACH = 1.10;
	private static final double TAIL_REACH = 0.95;
	private static final float EDGE_RISE = 0.22f;
	private static final float FLANK_SPREAD = 0.62f;
	/** dragging contrails: a short trail of where the nose has been. */
	private static final int WAKE_POINTS = 10;
	private static final double WAKE_MIN_SPAN = 0.30;
	/** slabs thrown off by the cut. */
	private static final int SLABS = 4;
	/** ticks for the cut to close. */
	private static final int CUT_TICKS = 10;
	/** cadence of the spent breathing. */
	private static final int BREATH_PERIOD = 9;
	private static final int SPRAWL_SPANS = 6;
	private static final int FURROW_SPANS = 6;
	private static final int HONE_SLIVERS = 3;
	private static final double SLIVER_REACH = 0.22;
	/** precision constellation at the nose during the hone. */
	private static final float GLINT_R = 0.24f;
	private static final float GLINT_A = 0.28f;

	/** a detached honed slab tumbling down. */
	private static final class Slab {
		Vec3 pos, prev, vel;
		double yaw, spin;
		float size;
		long seed;
		boolean down;
	}

	private final Entity user;
	private final Deque<Vec3> wake = new ArrayDeque<>();
	private final List<Slab> slabs = new ArrayList<>();

	private final int windupEnd, rushEnd, hitEnd;
	private double floorY;

	/** how far the blade has grown: rises through the wind-up to full length. */
	private float blade;
	/** the honed-edge contrast on the body: follows the blade, flares on launch. */
	private float edge;
	/** the single-cut open: decays as the slash closes. */
	private float cut;
	/** spent: the dispersing sprawl on the ground. */
	private float pool;

	private boolean honed, launched, drove, sprawled;

	GlaiveRushFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
				 float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		// Phase ends are the nominal beats scaled to the real duration, each forced at least a few
		// ticks past the one before so no phase collapses to nothing on a short run; at 28 ticks
		// the beats are 7, 14 and 19, and at 8 ticks the floors give 5, 11 and 16.
		this.windupEnd = Math.max(5, beat(WINDUP_END));
		this.rushEnd = Math.max(windupEnd + 6, beat(RUSH_END));
		this.hitEnd = Math.max(rushEnd + 5, beat(HIT_END));
		// Starting floor for the slabs; onTick only ever lowers it as the user's box drops.
		this.floorY = targetBox.minY;
	}

	/**
	 * Rescales a beat set for a 56-tick run to the actual duration, never below one tick; the
	 * float divide keeps the fraction so 14 of 56 over 30 ticks rounds to 8.
	 */
	private int beat(int nominal) {
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float clamp01(float v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	private AABB body() {
		// A removed or absent user falls back to a fixed box hung around the source, so every
		// drawing step still has a body to measure.
		if (user != null && !user.isRemoved()) return drawnBox(user);
		return new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
	}

	private Vec3 bodyPoint(AABB box) {
		return new Vec3(box.minX + rnd.nextDouble() * box.getXsize(),
				box.minY + rnd.nextDouble() * box.getYsize(),
				box.minZ + rnd.nextDouble() * box.getZsize());
	}

	private Vec3 nose(AABB box) {
		return box.getCenter().add(dir.scale(box.getSize() * NOSE_REACH));
	}

	private Vec3 heel(AABB box) {
		return box.getCenter().subtract(dir.scale(box.getSize() * TAIL_REACH));
	}

	/** The four honed anchors of the body-long edge: nose, crest, butt, keel. */
	private Vec3[] anchors(AABB box) {
		Vec3 point = nose(box);
		// the butt slides from the nose back to the heel as the blade grows
		Vec3 butt = heel(box).lerp(point, 1f - blade);
		Vec3 mid = point.lerp(butt, 0.45);
		// The crest rises EDGE_RISE of the box height above the top, giving the edge its arch over
		// the body.
		Vec3 crest = new Vec3(mid.x, box.maxY + box.getYsize() * EDGE_RISE, mid.z);
		Vec3 keel = new Vec3(mid.x, box.getCenter().y, mid.z);
		return new Vec3[]{ point, crest, butt, keel };
	}

	/** The sideways half-span of the blade face, off the heading. */
	private Vec3 flank(AABB box) {
		float half = (float) (box.getXsize() * FLANK_SPREAD);
		Vec3 side = new Vec3(-dir.z, 0, dir.x);
		// A heading straight up or down has no horizontal sideways axis, so the world X axis
		// stands in with the same half-span.
		return side.lengthSqr() > 1.0e-6 ? side.normalize().scale(half) : new Vec3(half, 0, 0);
	}

	@Override
	protected void onTick() {
		AABB box = body();
		Vec3 centre = box.getCenter();
		// Kept at the lowest box floor seen, so slabs land at the lowest ground reached, not on a
		// body that has lifted.
		this.floorY = Math.min(floorY, box.minY);

		// the dragging wake of the nose, recorded only once the wind-up ends
		if (age > windupEnd) {
			wake.addFirst(nose(box));
			while (wake.size() > WAKE_POINTS) wake.removeLast();
		}
		// The cut closes by 0.10 a tick whatever the phase, so it lasts ten ticks after it opens
		// at 1, matching CUT_TICKS.
		if (cut > 0) cut = Math.max(0, cut - 0.10f);

		// Phases are picked by age alone; each phase's first tick runs its one-shot burst behind
		// its own flag, so the burst fires once even if a phase is entered late.
		if (age <= windupEnd) {
			honeTick(box, centre);
		} else if (age <= rushEnd) {
			rushTick(box, centre);
		} else if (age <= hitEnd) {
			driveTick(box);
		} else {
			exposedTick(box, centre);
		}

		// Slabs keep falling and the pool keeps fading every tick, whatever phase is active.
		advanceSlabs();
		// Before the sprawl the pool only decays toward zero; once sprawled, exposedTick holds it
		// at 0.18 or more.
		if (!sprawled) pool *= 0.9f;
	}

	private void honeTick(AABB box, Vec3 centre) {
		if (!honed) {
			honed = true;
			sound(centre, SoundEvents.ENDER_DRAGON_GROWL, 0.7f, 0.7f);
			sound(centre, SoundEvents.NETHERITE_BLOCK_BREAK, 0.6f, 0.5f);
			sound(centre, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 0.85f);
		}
		// The blade fills over about windupEnd - 2 ticks, never faster than four, so it is full a
		// little before the wind-up ends; with windupEnd 14 it gains 0.1 a tick.
		blade = Math.min(1f, blade + 1f / Math.max(4, windupEnd - 2));
		edge = blade; // the contrast and the hum grow with the hone, never laggard
		gatherSelf(0.6f + 0.4f * blade);
		Vec3 point = nose(box);
		// slivers gathering along the growing blade toward the tip
		if (!hasHands()) {
			for (int i = 0; i < HONE_SLIVERS; i++) {
				Vec3 at = point.subtract(dir.scale(rnd.nextDouble() * box.getSize() * blade * 1.2))
						.add(jitter(SLIVER_REACH));
				mote(at, dir.scale(0.06).add(jitter(0.03)),
						10 + rnd.nextInt(6), 0.055f * scale,
						rnd.nextInt(3) == 0 ? BONE : DRAGON_PURPLE, VOID_VIOLET, -0.002f, 0.95f);
			}
		}
		// a rising bell and the whetstone grind, with a little shadow off the body
		if (age % 2 == 0) {
			// The bell pitch climbs from 0.6 to 1.6 as the blade fills.
			sound(point, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 0.6f + blade * 1.0f);
		}
		if (age % 4 == 0) {
			sound(point, SoundEvents.GRINDSTONE_USE, 0.4f, 0.7f + blade * 0.5f);
			puff(bodyPoint(box), new Vec3(0, 0.03, 0).add(jitter(0.02)),
					20 + rnd.nextInt(8), 0.26f, 0.03f, SHADOW, 0.22f);
		}
		traumaNear(0.02f + 0.03f * blade, 24);
	}

	private void rushTick(AABB box, Vec3 centre) {
		if (!launched) {
			launched = true;
			edge = 1f; // the whole edge flares at once
			sound(centre, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.5f);
			sound(centre, SoundEvents.BREEZE_WHIRL, 0.85f, 0.75f);
			thrustSelf(0f);
			traumaNear(0.18f, 28);
		}
		// Forces full length in case the wind-up ended before the hone filled the blade.
		blade = 1f;
		// grit kicked back off the ground behind the rush
		for (int i = 0; i < 2; i++) {
			Vec3 at = new Vec3(centre.x, box.minY + 0.08, centre.z)
					.add(jitter(0.45));
			puff(at, dir.scale(-0.09).add(0, 0.045, 0).add(jitter(0.03)),
					24 + rnd.nextInt(12), 0.34f, 0.05f, GRIT, 0.30f);
		}
		// motes streaming back off the nose
		if (!hasHands()) {
			for (int i = 0; i < 3; i++) {
				Vec3 at = nose(box).subtract(dir.scale(rnd.nextDouble() * 1.2))
						.add(jitter(0.20));
				mote(at, dir.scale(-0.10).add(jitter(0.04)),
						9 + rnd.nextInt(6), 0.06f * scale,
						rnd.nextInt(4) == 0 ? BONE : DRAGON_PURPLE, VOID_VIOLET, 0.002f, 0.95f);
			}
		}
		if (age % 2 == 0) {
			// Rush progress from 0 to 1; the whoosh pitch drops from 1.15 to 0.70 across it, and
			// the max guards a zero-length rush.
			float k = clamp01((age - windupEnd) / (float) Math.max(1, rushEnd - windupEnd));
			sound(centre, SoundEvents.BREEZE_SHOOT, 0.5f, 1.15f - 0.45f * k);
		}
	}

	private void driveTick(AABB box) {
		if (!drove) {
			drove = true;
			cut = 1f;
			// The drive's first tick lands the strike, opens the cut and throws the slabs, then
			// returns so the blade starts withdrawing only on the next tick.
			strikeTarget(1.6f, React.SPIN);
			recoilSelf(1.2f, 4.0f);
			sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.65f);
			sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.6f);
			sound(impactPoint, SoundEvents.NETHERITE_BLOCK_BREAK, 0.85f, 0.45f);
			sound(impactPoint, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.7f, 1.1f);
			traumaNear(0.85f, 38);
			// the whole edge lands at once: a burst of motes fanning around the aim
			for (int i = 0; i < 30; i++) {
				// Directions fan around the aim and are normalized so the spread comes only from
				// the random speed.
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
				mote(impactPoint, out.scale(0.22 + rnd.nextDouble() * 0.36).add(dir.scale(0.10))
								.add(0, 0.12, 0),
						16 + rnd.nextInt(14), 0.08f * scale,
						rnd.nextInt(3) == 0 ? BONE : PALE_VIOLET, DRAGON_PURPLE, 0.026f, 0.95f);
			}
			for (int i = 0; i < 9; i++) {
				puff(impactPoint.add(jitter(0.6)), dir.scale(0.05).add(0, 0.06, 0)
						.add(jitter(0.04)), 26 + rnd.nextInt(12), 0.44f, 0.055f,
						SHADOW, 0.32f);
			}
			shatter(box);
			return;
		}
		// the blade withdraws after the cut
		blade = Math.max(0f, blade - 0.22f);
		edge = blade;
		if (age % 2 == 0) {
			mote(onTargetBody(), jitter(0.05).add(0, 0.04, 0),
					12, 0.055f * scale, PALE_VIOLET, DRAGON_PURPLE, -0.003f, 0.95f);
		}
	}

	private void exposedTick(AABB box, Vec3 centre) {
		if (!sprawled) {
			sprawled = true;
			pool = 1f;
			swaySelf(3, 18);
			sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.8f, 0.55f);
			sound(centre, SoundEvents.GRAVEL_BREAK, 0.7f, 0.5f);
			for (int i = 0; i < 10; i++) {
				Vec3 at = new Vec3(centre.x, box.minY + 0.06, centre.z)
						.add(jitter(0.7));
				puff(at, jitter(0.04).add(0, 0.035, 0),
						28 + rnd.nextInt(14), 0.42f, 0.05f, GRIT, 0.34f);
			}
		}
		blade = 0f;
		edge = 0f;
		// The pool sheds 0.012 a tick but holds at 0.18, so the spent glow stays visible until the
		// effect's own fade ends.
		pool = Math.max(0.18f, pool - 0.012f);
		// the spent breathing: a slow inhale with shadow puffs at the source
		if ((age - hitEnd) % BREATH_PERIOD == 0) {
			sound(source, SoundEvents.BREEZE_INHALE, 0.35f, 0.55f);
			for (int i = 0; i < 3; i++) {
				puff(source.add(dir.scale(0.25)).add(jitter(0.22)),
						dir.scale(0.05).add(0, 0.02, 0).add(jitter(0.02)),
						18 + rnd.nextInt(8), 0.24f, 0.035f, SHADOW, 0.26f);
			}
		}
		if (age % 5 == 0) {
			// the spent cloud: bruised motes settling over the sprawl
			mote(new Vec3(centre.x, box.minY + 0.15, centre.z).add(jitter(0.6)),
					new Vec3(0, 0.03, 0).add(jitter(0.02)),
					18 + rnd.nextInt(8), 0.05f * scale, DRAGON_PURPLE, VOID_VIOLET, -0.002f, 0.96f);
		}
	}

	/** Throws slabs forward along the heading from the impact point, each
	 *  with a random spin, to tumble down onto the floor. */
	private void shatter(AABB box) {
		double reach = box.getSize();
		Vec3 side = new Vec3(-dir.z, 0, dir.x);
		side = side.lengthSqr() > 1.0e-6 ? side.normalize() : new Vec3(1, 0, 0);
		for (int i = 0; i < SLABS; i++) {
			Slab s = new Slab();
			// Slabs are staggered ahead along the heading, half a body size apart, starting 0.6 of
			// a body past the impact, with a little sideways and vertical scatter.
			s.pos = impactPoint.add(dir.scale(reach * (0.6 + i * 0.50)))
					.add(side.scale((rnd.nextDouble() - 0.5) * reach * 0.25))
					.add(0, rnd.nextDouble() * 0.2, 0);
			s.prev = s.pos;
			s.vel = dir.scale(0.10 + rnd.nextDouble() * 0.16)
					.add(side.scale((rnd.nextDouble() - 0.5) * 0.10))
					.add(0, 0.14 + rnd.nextDouble() * 0.14, 0);
			s.size = (float) (reach * (0.10 + rnd.nextDouble() * 0.09));
			s.seed = rnd.nextLong();
			s.yaw = rnd.nextDouble() * Math.PI * 2;
			s.spin = (rnd.nextDouble() - 0.5) * 0.5;
			slabs.add(s);
		}
		sound(impactPoint, SoundEvents.GLASS_BREAK, 0.8f, 0.55f);
	}

	private void advanceSlabs() {
		for (Slab s : slabs) {
			if (s.down) continue;
			// prev is taken before the move so rendering can interpolate across this tick's step.
			s.prev = s.pos;
			// Gravity 0.052 a tick with a 1.5 percent drag each tick.
			s.vel = s.vel.add(0, -0.052, 0).scale(0.985);
			s.pos = s.pos.add(s.vel);
			s.yaw += s.spin;
			// A slab lands when its centre falls within 0.6 of its size of the floor; it is
			// snapped there, prev matched so it does not smear, and its spin stopped.
			if (s.pos.y <= floorY + s.size * 0.6) {
				s.pos = new Vec3(s.pos.x, floorY + s.size * 0.6, s.pos.z);
				s.prev = s.pos;
				s.down = true;
				s.spin = 0;
				sound(s.pos, SoundEvents.STONE_BREAK, 0.4f, 0.8f + rnd.nextFloat() * 0.5f);
			}
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
							  Vector3f camUp, float t) {
		AABB box = body();

		// hand layers show the blade as two plumes flowing along the edge;
		// shaped bodies get the honed edge and contrails instead
		if (hasHands() && blade > 0.03f) {
			float ew = (float) box.getSize() * 0.055f;
			float ea = 0.95f * blade * fade;
			edgeFlow(buffer, cam, camLeft, camUp, +1, 260L, ew, DRAGON_PURPLE, BONE, ea);
			edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, ew, DRAGON_PURPLE, BONE, ea);
		}

		// the honed body-long edge and the dragging wake beyond it
		drawHonedEdge(buffer, cam, camLeft, camUp, box, t);
		drawContrails(buffer, cam, camLeft, camUp, box);

		// the single cut and the foe's line opening across the terrain
		drawCut(buffer, cam, camLeft, camUp, t);

		// the spent pool and its breathing over the sprawl
		drawSpent(buffer, cam, camLeft, camUp, box, t);
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
							  Vector3f camUp, float t) {
		AABB box = body();

		// the body-long blade as a thick double wedge while it is drawn,
		// and the dark sprawl on the ground
		if (blade > 0.03f) drawBladeBody(fog, cam, box);
		drawSprawl(fog, cam, box);

		// the tumbling slabs, interpolated between ticks until they land
		for (Slab s : slabs) {
			// Landed slabs draw at rest; airborne ones lerp by the tick fraction t - age, clamped
			// so a stale or early t cannot push them past either end.
			double pt = s.down ? 1.0 : Math.max(0, Math.min(1, t - age));
			Vec3 at = s.prev.lerp(s.pos, pt);
			FxGeometry.boulder(fog, cam, at, s.size, s.size * 0.35f, s.size * 0.8f,
					0.30f, s.seed, s.yaw, VOID_VIOLET, SHADOW, 0.9f * fade);
		}
	}

	/** The blade itself as body: two faces off the flank axis plus four
	 *  side quads, so the edge reads as steel from every angle. */
	private void drawBladeBody(VertexConsumer fog, Vec3 cam, AABB box) {
		// hand layers show the blade through the edge flow instead
		if (hasHands()) return;
		// Anchors order is point, crest, butt, keel as built in anchors().
		Vec3[] a = anchors(box);
		Vec3 point = a[0], crest = a[1], butt = a[2], keel = a[3];
		Vec3 side = flank(box);
		// the two faces, the densest read a face can carry
		for (int s = -1; s <= 1; s += 2) {
			Vec3 off = side.scale(s);
			wedgeFace(fog, cam, point.add(off), crest.add(off),
					butt.add(off), keel.add(off));
		}
		// the slab's four sides bridging the two faces into a solid
		faceQuad(fog, cam, point.add(side), crest.add(side),
				crest.subtract(side), point.subtract(side), SHADOW, VOID_VIOLET);
		faceQuad(fog, cam, crest.add(side), butt.add(side),
				butt.subtract(side), crest.subtract(side), SHADOW, VOID_VIOLET);
		faceQuad(fog, cam, point.add(side), keel.add(side),
				keel.subtract(side), point.subtract(side), SHADOW, SHADOW);
		faceQuad(fog, cam, keel.add(side), butt.add(side),
				butt.subtract(side), keel.subtract(side), SHADOW, SHADOW);
	}

	/** The spent sprawl: a heavy dark oval slab under the body line, the
	 *  blade having dragged itself out into the ground and lain there. */
	private void drawSprawl(VertexConsumer fog, Vec3 cam, AABB box) {
		if (pool <= 0.03f) return;
		Vec3 side = new Vec3(-dir.z, 0, dir.x);
		side = side.lengthSqr() > 1.0e-6 ? side.normalize() : new Vec3(1, 0, 0);
		Vec3 centre = box.getCenter();
		double y = box.minY + 0.02;
		// The lens runs from a quarter length behind the centre to three quarters ahead.
		double length = box.getSize() * 1.4; // the heavy line runs past the frame
		double wide = box.getXsize() * 0.9 * 0.5;
		Vec3 heel = new Vec3(centre.x, y, centre.z).subtract(dir.scale(length * 0.25));
		Vec3 prevL = null, prevR = null;
		float alpha = 0.7f * pool * fade;
		for (int i = 0; i <= SPRAWL_SPANS; i++) {
			double u = i / (double) SPRAWL_SPANS;
			// sin tapers the width to zero at both ends, so the first and last spans are
			// triangles.
			double half = wide * Math.sin(u * Math.PI); // lens taper at the ends
			Vec3 on = heel.add(dir.scale(length * u));
			Vec3 l = on.add(side.scale(half)), r = on.subtract(side.scale(half));
			if (prevL != null) {
				FxGeometry.quadShaded(fog, cam, prevL.x, prevL.y, prevL.z, SHADOW, alpha,
						l.x, l.y, l.z, SHADOW, alpha, r.x, r.y, r.z, VOID_VIOLET, alpha,
						prevR.x, prevR.y, prevR.z, VOID_VIOLET, alpha);
			}
			prevL = l;
			prevR = r;
		}
	}

	private void wedgeFace(VertexConsumer fog, Vec3 cam, Vec3 point, Vec3 crest,
						   Vec3 butt, Vec3 keel) {
		FxGeometry.quadShaded(fog, cam, point.x, point.y, point.z, SHADOW,
				0.94f * fade, crest.x, crest.y, crest.z, VOID_VIOLET, 0.94f * fade,
				butt.x, butt.y, butt.z, SHADOW, 0.94f * fade,
				keel.x, keel.y, keel.z, SHADOW, 0.94f * fade);
	}

	private void faceQuad(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, Vec3 c,
						  Vec3 d, int low, int high) {
		FxGeometry.quadShaded(fog, cam, a.x, a.y, a.z, low, 0.92f * fade,
				b.x, b.y, b.z, high, 0.92f * fade,
				c.x, c.y, c.z, high, 0.92f * fade,
				d.x, d.y, d.z, low, 0.92f * fade);
	}

	/** The body-long blade's shining edge: a double hairline from the nose
	 *  over the crest to the butt, a flaring sliver at the point, and the
	 *  honing sparks drifting down the edge during the wind-up. */
	private void drawHonedEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
							   Vector3f camUp, AABB box, float t) {
		// hand layers show the blade through the edge flow instead
		if (hasHands()) return;
		if (edge <= 0.03f) return;
		Vec3[] a = anchors(box);
		Vec3 point = a[0], crest = a[1], butt = a[2];
		// How far the crest stands above the body centre; the sparks arch by 0.9 of it.
		double rise = crest.y - box.getCenter().y;
		Vec3[] hone = {
				point, point.lerp(crest, 0.55), crest, crest.lerp(butt, 0.55), butt };
		// a wide violet shoulder under a thin bone core
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, hone, 0.30f * edge,
				0.10f * edge, DRAGON_PURPLE, VOID_VIOLET, 0.55f * edge * fade, 0.15f * edge * fade);
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, hone, 0.09f * edge,
				0.03f * edge, BONE, PALE_VIOLET, 0.95f * edge * fade, 0.35f * edge * fade);
		// the sliver flaring off the nose toward the foe
		FxGeometry.shard(buffer, cam, point.lerp(crest, 0.35), point,
				(float) (box.getXsize() * 0.10) * blade, DRAGON_PURPLE, BONE, 0.8f * edge * fade);
		// the hone sparks whirling off the edge in the wind-up
		if (age <= windupEnd) {
			Vec3 across = new Vec3(-dir.z, 0, dir.x);
			across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
			for (int i = 0; i < FURROW_SPANS / 2; i++) {
				// Each spark slides from nose to butt on its own phase, a third apart, looping
				// every 1/0.09 ticks.
				double u = (t * 0.09 + i * 0.33) % 1.0;
				Vec3 at = point.lerp(butt, u).add(0, rise * 0.9 * Math.sin(u * Math.PI), 0);
				for (int s = -1; s <= 1; s += 2) {
					Vec3 fly = across.scale(s * 0.75).add(0, 0.55 + 0.35 * Math.sin(u * 6 + i), 0)
							.subtract(dir.scale(0.35)).normalize();
					float len = (float) (box.getSize() * SLIVER_REACH
							* (0.6 + 0.4 * Math.abs(Math.sin(u * 5 + i * 2))));
					FxGeometry.shard(buffer, cam, at, at.add(fly.scale(len)),
							len * 0.16f, BONE, PALE_VIOLET, 0.85f * edge * fade);
				}
				// the precision constellation: small glints riding each spark point
				FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
						GLINT_R * edge, GLINT_R * 0.30f,
						4, PALE_VIOLET, BONE, GLINT_A * edge * fade, t * 0.3f);
			}
		}
	}

	/** Dragging contrails: where the nose has been, streamed back along the
	 *  ground. Skipped while the wake is too short to read. */
	private void drawContrails(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
							   Vector3f camUp, AABB box) {
		// hand layers have no edge for the wake to ride off
		if (hasHands()) return;
		// Needs a blade and at least three wake points for a ribbon.
		if (blade <= 0.03f || wake.size() < 3) return;
		// A wake that has barely moved would fold into a smear, so it waits until the ends sit
		// WAKE_MIN_SPAN apart.
		if (wake.getFirst().distanceToSqr(wake.getLast()) < WAKE_MIN_SPAN * WAKE_MIN_SPAN) return;
		Vec3[] pts = wake.toArray(new Vec3[0]);
		float w = (float) Math.max(0.35, box.getSize() * 0.32) * blade;
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.10f,
				DRAGON_PURPLE, VOID_VIOLET, 0.35f * fade, 0f);
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.22f, w * 0.04f,
				BONE, PALE_VIOLET, 0.7f * fade, 0f);
	}

	/** The single cut: the foe's line opens at contact, a lens of light
	 *  that widens as it fades. */
	private void drawCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
						  Vector3f camUp, float t) {
		if (cut <= 0.03f) return;
		float p = cut;
		// Cut runs 1 down to 0, so open grows 0 to 1 while the lens, shock and ring widen and
		// every alpha falls with cut.
		float open = 1f - p; // how far the cut has spread
		// A floor of 1.6 keeps the slash readable on tiny targets.
		double span = Math.max(1.6, targetBox.getSize() * 1.6);
		double height = Math.max(0.8, targetBox.getYsize() * 0.55) * (0.5f + 0.9f * open);
		Vec3 in = impactPoint.subtract(dir.scale(span * 0.5));
		Vec3 out = impactPoint.add(dir.scale(span * (0.7 + 0.5 * open)));
		Vec3 up = new Vec3(0, height * 0.5, 0);
		// the lens of glowing apart
		FxGeometry.quadShaded(buffer, cam, in.x, in.y - up.y * 0.4, in.z, VOID_VIOLET, 0f,
				in.x, in.y + up.y * 0.4, in.z, DRAGON_PURPLE, 0.10f * p * fade,
				out.x, out.y + up.y, out.z, BONE, 0.55f * p * fade,
				out.x, out.y - up.y, out.z, PALE_VIOLET, 0.30f * p * fade);
		Vec3[] slash = {in, impactPoint, out};
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, slash, 0.10f, 0.28f,
				PALE_VIOLET, BONE, 0.45f * p * fade, 0.85f * p * fade);
		// the violet shock washing out from the cut
		FxGeometry.sphereBand(buffer, cam, impactPoint, dir,
				(float) (targetBox.getSize() * (0.35 + 1.5 * open)),
				-1.0472f, 1.0472f,
				3, 12, VOID_VIOLET, DRAGON_PURPLE, 0.22f * p * fade, 0.40f * p * fade);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
				(float) (targetBox.getSize() * (0.5 + 2.2 * open)),
				0.22f, PALE_VIOLET, 0.50f * p * fade, 26);
		// the furrow the cut leaves along the ground under the foe
		Vec3 fIn = new Vec3(in.x, targetBox.minY + 0.04, in.z);
		Vec3 fOut = new Vec3(out.x, targetBox.minY + 0.04, out.z);
		Vec3 side = new Vec3(-dir.z, 0, dir.x);
		side = side.lengthSqr() > 1.0e-6 ? side.normalize() : new Vec3(1, 0, 0);
		double wide = targetBox.getXsize() * 0.8 * 0.5;
		Vec3 prevL = null, prevR = null, prevMid = null;
		for (int i = 0; i <= FURROW_SPANS; i++) {
			double u = i / (double) FURROW_SPANS;
			Vec3 on = fIn.lerp(fOut, u);
			double half = wide * Math.sin(u * Math.PI);
			Vec3 l = on.add(side.scale(half)), r = on.subtract(side.scale(half));
			if (prevL != null) {
				float a = 0.35f * p * fade;
				// dark down the rim, the hot core lifting through the middle
				FxGeometry.quadShaded(buffer, cam, prevL.x, prevL.y, prevL.z,
						VOID_VIOLET, a * 0.35f, l.x, l.y, l.z, VOID_VIOLET, a * 0.35f,
						on.x, on.y, on.z, DRAGON_PURPLE, a, prevMid.x, prevMid.y, prevMid.z,
						DRAGON_PURPLE, a);
				FxGeometry.quadShaded(buffer, cam, prevMid.x, prevMid.y, prevMid.z,
						DRAGON_PURPLE, a, on.x, on.y, on.z, DRAGON_PURPLE, a,
						r.x, r.y, r.z, VOID_VIOLET, a * 0.35f, prevR.x, prevR.y, prevR.z,
						VOID_VIOLET, a * 0.35f);
			}
			prevL = l;
			prevR = r;
			prevMid = on;
		}
	}

	/** The spent stillness: the controlled purple under the sprawl, the
	 *  exhale brightening and dimming on a slow breath. */
	private void drawSpent(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
						   Vector3f camUp, AABB box, float t) {
		if (pool <= 0.03f) return;
		// One breath cycle every BREATH_PERIOD ticks, swinging the size 14 percent either way.
		float breath = 1f + 0.14f * (float) Math.sin(t * 2 * Math.PI / BREATH_PERIOD);
		Vec3 centre = box.getCenter();
		Vec3 at = new Vec3(centre.x, box.minY + 0.05, centre.z);
		float r = (float) Math.max(1.0, box.getSize() * 1.1) * (0.8f + 0.25f * pool) * breath;
		// the spent pool: dark veined with deep void
		FxGeometry.disc(buffer, cam, at.add(0, 0.02, 0), new Vec3(0, 1, 0), r, 18,
				DRAGON_PURPLE, VOID_VIOLET, 0.26f * pool * fade, 0f);
		FxGeometry.ring(buffer, cam, at.x, at.y, at.z, r * 1.05f, 0.30f,
				PALE_VIOLET, 0.3f * pool * fade, 24);
		// two tendrils circling over the pool, shrinking as it fades
		for (int i = 0; i < 2; i++) {
			double a = t * 0.05 + i * Math.PI;
			Vec3 foot = at.add(Math.cos(a) * r * 0.4, 0.08, Math.sin(a) * r * 0.4);
			FxGeometry.tendril(buffer, cam, camLeft, camUp, foot.x, foot.y, foot.z,
					(float) (box.getYsize() * 0.5) * pool * breath, 0.18f * breath,
					(float) (t * 0.1 + i * 2.2), 0.10f, DRAGON_PURPLE, PALE_VIOLET,
					0.35f * pool * fade, 5);
		}
	}
}
