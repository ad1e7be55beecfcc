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

/**
 * Bug Bite — a pair of curved chitin pincers unfolds from the user, snaps shut
 * at the target and takes a berry hanging beside it. The berry is carried back
 * to the jaws, bursts into flung pulp wedges with a juice pool on the floor, and
 * a swallow blob travels down into the user's body while flush bands march over
 * it, ending in a burp.
 */
final class BugBiteFx extends AbstractMoveFx {
	// The bug's palette: chitin + sheen, berry red + pale core.
	private static final int CHITIN = 0xFF5FA03A; // segment wrap
	private static final int CHITIN_DARK = 0xFF23401A; // silhouette carapace
	private static final int SHEEN = 0xFFCDE89A; // carapace edge glints
	private static final int BERRY = 0xFFE03A4C; // juicy berry red
	private static final int BERRY_PALE = 0xFFFF8E9C; // berry pulp core
	private static final int LEAF = 0xFF4FA83C; // berry stem and leaf
	private static final int WHITE = 0xFFFFF4E4; // bone-white strike flash
	private static final int JUICE_DARK = 0xFF5A1018; // spilt/spent pulp wash

	// --- timeline (beats off the effect's real duration) ---
	private static final float OPEN_END = 0.27F; // mandibles unfold + yawn
	private static final float BITE_AT = 0.50F; // jaws snap — the strike tick
	private static final float EAT_END = 0.73F; // berry dismantled

	// --- geometry anchored to the user's box ---
	private static final int MANDIBLE_JOINTS = 4; // curvature sample count
	private static final int SERRATIONS = 4; // inner-edge teeth
	private static final double GAPE_OPEN = 0.85; // max yaw of each mandible out
	private static final double GAPE_SHUT = 0.10; // closed alignment with aim
	private static final int BERRY_SIDES = 10; // berry sphere tessellation
	private static final int BERRY_RINGS = 3;
	private static final float POLE = 1.5708F;
	private static final int CARRY_TICKS = 4; // max ticks for the pluck

	private static final int WEDGES = 8; // pulp chunks flung at the burst
	private static final int FLUSH_BANDS = 3; // marching swallow bands

	private final Entity user;

	/** A flung chunk of the burst berry. */
	private static final class Wedge {
		Vec3 pos;
		Vec3 prev;
		Vec3 vel;
		Vec3 spinAxis;
		double turn;
		double spin;
		float size;
		int age;
		int life;
	}

	private final List<Wedge> wedges = new ArrayList<>();
	private final int openEnd;
	private final int biteTick;
	private final int eatEnd;

	// --- running state ---
	private float pincers; // hinge-out 0..1
	private float gape; // yaw open 0..1
	private float flash; // bite flash, decaying off the bite
	private float carry; // 0..1 plucked + held
	private float pulp; // 0..1 chewed
	private float flush; // 0..1 marching swallow bands
	private float swallow; // 0..1 swallowed blob down the body
	private boolean unfolded;
	private boolean bitten;
	private boolean burst;
	private boolean burped;
	private Vec3 takenFrom = Vec3.ZERO; // where the berry hung at the snap

	BugBiteFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		openEnd = beat(OPEN_END);
		biteTick = beat(BITE_AT);
		eatEnd = beat(EAT_END);
	}

	private int beat(float f) {
		// Clamped to at least 2 so a short effect still gets distinct beats and the per-beat rates
		// below never divide by zero. Example: duration 20 gives openEnd 5, biteTick 10, eatEnd
		// 15; duration 4 gives 2, 2, 3, so the open beat swallows the bite tick.
		return Math.max(2, java.lang.Math.round(duration * f));
	}

	// ----- user geometry -----

	/** The user's body box (falls back to a box around the source point). */
	private AABB body() {
		// A removed or absent user falls back to a fixed box of 1 wide, 1.5 tall around the source
		// point, so every size derived from body() stays positive.
		return user != null && !user.isRemoved() ? drawnBox(user)
				: new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
	}

	private double floorY() {
		// Uses the lower of the two feet so effects between user and target never sink below
		// whichever stands lower.
		return java.lang.Math.min(targetBox.minY, body().minY);
	}

	/** Keep a point at least {@code room} blocks above the lower of the two feet. */
	private Vec3 clearFloor(Vec3 at, double room) {
		double floor = floorY() + room;
		return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
	}

	/** Pincer reach, sized off the user's body box. */
	private double reach() {
		// Floored at 0.4 so a thin or tiny user still gets visible pincers. Example: a 0.6-wide
		// box gives 0.33, raised to 0.4.
		return java.lang.Math.max(0.4, body().getXsize() * 0.55);
	}

	/** Where the mandibles hinge: a little forward of the mouth, kept above the floor. */
	private Vec3 hinge() {
		return clearFloor(mouth().add(dir.scale(reach() * 0.35)), reach() * 0.5);
	}

	/**
	 * One mandible's path: a polyline from the hinge outward, each segment
	 * curving inward toward the aim, opened wider with the gape.
	 * {@code side} is -1 (left) / +1 (right).
	 */
	private Vec3[] pincer(int side) {
		Vec3 out = aroundAim(0.0).scale(side);
		Vec3[] pts = new Vec3[MANDIBLE_JOINTS + 1];
		// Gape maps linearly from GAPE_SHUT to GAPE_OPEN. Example: gape 0.5 gives 0.475 radians
		// out from the aim.
		double open = GAPE_SHUT + (GAPE_OPEN - GAPE_SHUT) * gape;
		double seg = reach() / MANDIBLE_JOINTS;
		pts[0] = hinge().add(out.scale(reach() * 0.22)); // root set out to the side of the hinge
		for (int i = 0; i < MANDIBLE_JOINTS; i++) {
			// Each joint yaws further in toward the aim.
			double turn = open - (open + 0.55) * ((double) i / MANDIBLE_JOINTS);
			Vec3 step = dir.scale(java.lang.Math.cos(turn)).add(out.scale(java.lang.Math.sin(turn)));
			// Every joint is pushed above the floor on its own, so a jaw near the ground flattens
			// out rather than passing through it.
			pts[i + 1] = clearFloor(pts[i].add(step.normalize().scale(seg)), reach() * 0.35);
		}
		return pts;
	}

	/** The berry's live center: hanging beside the target, pulled toward the jaws as it is carried. */
	private Vec3 berryAt() {
		Vec3 out = aroundAim(0.0);
		Vec3 hung = targetCenter.add(out.scale(targetBox.getXsize() * 0.55))
				.subtract(0, targetBox.getYsize() * 0.14, 0).subtract(dir.scale(targetBox.getXsize() * 0.15));
		hung = clearFloor(hung, 0.3); // the berry stays above the floor
		if (carry <= 0.0F) return hung;
		Vec3 held = hinge().add(dir.scale(reach() * 0.45));
		// Carry is clamped to 1 here, so the berry never overshoots the held point.
		return hung.lerp(held, Math.min(1.0F, carry));
	}

	/** Berry radius, shrinking as it is carried and chewed. */
	private float berryRadius() {
		float shrink = 1.0F - 0.35F * carry;
		// Shrinks to 65% while carried and reaches zero as pulp reaches 1. The 0.16 floor keeps
		// the berry visible beside a thin target.
		return (float) (Math.max(0.16, targetBox.getXsize() * 0.14) * shrink * (1.0F - pulp));
	}

	// ----- simulation -----

	@Override
	protected void onTick() {
		flash *= 0.70F;
		// The beats are checked in order, so when openEnd reaches biteTick (very short durations)
		// the bite branch never runs and nothing sets bitten or carry.
		if (age <= openEnd) {
			open();
		} else if (age < biteTick) {
			drive();
		} else if (age == biteTick) {
			// The bite is an equality test, so it fires on exactly one tick; the eat beat relies
			// on it having run first to set gape and takenFrom.
			bite();
		} else if (age <= eatEnd) {
			eat();
		} else {
			finish();
		}
		// Wedges are advanced every tick regardless of beat, so wedges flung late in the eat beat
		// keep flying through the finish beat until their own life runs out.
		advanceWedges();
	}

	/** Beat 1: unfold and open the jaws. */
	private void open() {
		// The step 1.6/openEnd overshoots so pincers reach 1 at about 60% of the open beat, not on
		// its last tick. Example: openEnd 5 adds 0.32 a tick, full on the fourth tick.
		pincers = Math.min(1.0F, pincers + 1.6F / openEnd);
		gape = Math.min(1.0F, gape + 1.3F / openEnd);
		gatherSelf(0.7F); // the draw-back before the strike
		if (!unfolded) {
			unfolded = true;
			sound(hinge(), SoundEvents.BONE_BLOCK_HIT, 0.6F, 1.4F);
			sound(hinge(), SoundEvents.BEE_STING, 0.5F, 1.3F);
		}
		if (age % 3 == 0) {
			sound(hinge(), SoundEvents.BONE_BLOCK_HIT, 0.35F, 1.6F + rnd.nextFloat() * 0.3F);
		}
		// Glints at the tip of a random pincer.
		for (int i = 0; i < 2; i++) {
			Vec3[] p = pincer(rnd.nextBoolean() ? 1 : -1);
			mote(p[p.length - 1].add(jitter(0.06)), jitter(0.02), 8,
					0.045F * scale, SHEEN, CHITIN, 0.0F, 0.95F);
		}
	}

	/** Beat 2: full gape, bracing for the snap. */
	private void drive() {
		pincers = 1.0F;
		gape = 1.0F;
		braceSelf(0.6F); // set the feet hard — the snap is coming
		if (age % 3 == 0) {
			sound(body().getCenter(), SoundEvents.PHANTOM_FLAP, 0.45F, 1.5F);
			// Juice motes rising off the hanging berry.
			mote(berryAt().add(jitter(0.12)), new Vec3(0, 0.02, 0), 10, 0.04F * scale,
					BERRY_PALE, BERRY, -0.002F, 0.96F);
		}
	}

	/**
	 * THE BITE — the strike tick. The jaws snap shut: flash, sounds, screen
	 * trauma, the target reaction and a spray of chitin motes.
	 */
	private void bite() {
		bitten = true;
		flash = 1.0F;
		gape = 0.0F;
		// Captured at the snap, before carry starts moving the berry, so the dark mark stays where
		// the berry hung.
		takenFrom = berryAt();
		sound(impactPoint, SoundEvents.PHANTOM_BITE, 1.0F, 1.25F);
		sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.9F, 1.1F);
		sound(impactPoint, SoundEvents.BONE_BLOCK_BREAK, 0.8F, 1.4F);
		traumaNear(0.7F, 26.0);
		strikeTarget(1.3F, React.SNAP);
		headbuttSelf(0.0F);
		// The chomp spray around the aim.
		for (int i = 0; i < 26; i++) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
					.add(jitter(0.4)).normalize();
			mote(impactPoint, out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.1, 0),
					12 + rnd.nextInt(10), 0.06F * scale,
					rnd.nextBoolean() ? WHITE : SHEEN, CHITIN,
					0.022F, 0.94F);
		}
		for (int i = 0; i < 8; i++) {
			puff(impactPoint.add(jitter(0.4)), jitter(0.04), 16 + rnd.nextInt(8),
					0.26F, 0.03F, CHITIN_DARK, 0.3F);
		}
	}

	/** Beat 3: the berry is carried to the jaws, bursts, and juice flushes over the body. */
	private void eat() {
		gape = Math.min(0.45F, gape + 0.08F); // opened partway while chewing
		// Carry eases toward 1 over at most CARRY_TICKS ticks.
		carry = Math.min(1.0F, carry + 1.0F / Math.max(2, Math.min(CARRY_TICKS, (eatEnd - biteTick) / 3)));
		// The burst fires once, on the first tick carry reaches 1. Wedges are created only here.
		if (carry >= 1.0F && !burst) {
			burst = true;
			// A small non-zero pulp starts the juice pool disc without visibly shrinking the berry
			// yet.
			pulp = 0.01F;
			sound(hinge(), SoundEvents.SLIME_SQUISH, 0.9F, 1.15F);
			sound(hinge(), SoundEvents.HONEY_DRINK, 0.8F, 1.1F);
			sound(hinge(), SoundEvents.SPLASH_POTION_BREAK, 0.5F, 1.5F);
			// THE BURST: pulp wedges flung out around the aim.
			Vec3 at = berryAt();
			for (int i = 0; i < WEDGES; i++) {
				Wedge w = new Wedge();
				w.pos = at;
				w.prev = at;
				// Eight wedges at 45-degree steps give one full ring around the aim. The small
				// forward bias along dir throws them past the jaws.
				Vec3 out = aroundAim(i * (Math.PI / 4)).add(dir.scale(0.2)).normalize();
				w.vel = out.scale(0.10 + rnd.nextDouble() * 0.09).add(0, 0.05, 0);
				w.spinAxis = aroundAim(rnd.nextDouble() * Math.PI * 2);
				w.turn = rnd.nextDouble() * Math.PI * 2;
				w.spin = (rnd.nextDouble() - 0.5) * 0.5;
				w.size = (0.09F + rnd.nextFloat() * 0.05F) * scale;
				w.life = 18 + rnd.nextInt(10);
				wedges.add(w);
			}
			// A spray of berry motes.
			for (int i = 0; i < 18; i++) {
				mote(at, aroundAim(rnd.nextDouble() * Math.PI * 2)
								.scale(0.10 + rnd.nextDouble() * 0.16)
								.add(0, 0.04, 0),
						14 + rnd.nextInt(10), 0.05F * scale,
						BERRY_PALE, BERRY, 0.02F, 0.95F);
			}
		}
		if (burst) {
			pulp = Math.min(1.0F, pulp + 0.16F);
			// The juice flush builds over the rest of the eat beat.
			flush = Math.min(1.0F, flush + 1.4F / Math.max(4, eatEnd - biteTick));
			if (age % 3 == 0) {
				sound(hinge(), SoundEvents.SLIME_SQUISH, 0.4F, 1.3F);
				// Juice dripping off a random pincer tip.
				Vec3[] p = pincer(rnd.nextBoolean() ? 1 : -1);
				mote(p[MANDIBLE_JOINTS], new Vec3(0, -0.06, 0), 16, 0.05F * scale,
						BERRY, JUICE_DARK, 0.012F, 0.98F);
			}
		}
	}

	/** Beat 4: the swallow — blob down the body, jaws slowly closing, a burp. */
	private void finish() {
		gape = Math.max(0.0F, gape - 0.10F);
		pincers = Math.max(0.0F, pincers - 0.07F);
		// Forces the berry fully consumed even if the eat beat was cut short, but only when it
		// actually burst.
		if (burst) pulp = 1.0F; // the berry is fully chewed by now
		// At least 4 ticks across. The 1.2 factor lets swallow reach 1 before the end, which stops
		// the swallow band from drawing.
		swallow = Math.min(1.0F, swallow + 1.2F / Math.max(4, duration - eatEnd));
		flush = Math.max(0.0F, flush - 0.05F);
		// The burp fires once, partway down the swallow.
		if (!burped && swallow > 0.45F) {
			burped = true;
			sound(body().getCenter(), SoundEvents.PLAYER_BURP, 0.55F, 1.1F);
			sound(body().getCenter(), SoundEvents.BONE_BLOCK_HIT, 0.35F, 1.2F);
			swaySelf(1, 6.0F); // a satisfied shiver
		}
		if (age % 4 == 0) {
			mote(body().getCenter().add(jitter(0.3)), new Vec3(0, 0.03, 0), 12,
					0.04F * scale, BERRY_PALE, BERRY, -0.002F, 0.96F);
		}
	}

	private void advanceWedges() {
		Iterator<Wedge> it = wedges.iterator();
		while (it.hasNext()) {
			Wedge w = it.next();
			// The previous position is kept for interpolation between ticks in renderCore.
			w.prev = w.pos;
			w.vel = w.vel.add(0, -0.028, 0).scale(0.97);
			Vec3 next = w.pos.add(w.vel);
			double floor = floorY() + 0.05;
			// Wedges are clamped onto the floor plus a small lift rather than bounced. Velocity is
			// not zeroed, so they slide until removed.
			w.pos = next.y < floor ? new Vec3(next.x, floor, next.z) : next;
			w.turn += w.spin;
			if (++w.age >= w.life) it.remove();
		}
	}

	// ----- render: the bright camera-facing pass -----

	@Override
	protected void renderCore(
			VertexConsumer buffer,
			Vec3 cam,
			Vector3f camLeft,
			Vector3f camUp,
			float t
	) {
		// Mandibles — two bright strands per jaw: an outer edge strand and a thinner raised one.
		if (pincers > 0.03F) {
			for (int side = -1; side <= 1; side += 2) {
				Vec3[] p = pincer(side);
				Vec3 out = aroundAim(0.0).scale(side * reach() * 0.2);
				Vec3 top = new Vec3(0, reach() * 0.19, 0);
				for (int i = 0; i < MANDIBLE_JOINTS; i++) {
					float w0 = (float) (reach() * 0.07 * (1.0 - i * 0.15));
					FxGeometry.segment(buffer, cam, camLeft, camUp, p[i].add(out), p[i + 1].add(out),
							w0, SHEEN, 0.7F * pincers * fade); // the outer edge strand
					FxGeometry.segment(buffer, cam, camLeft, camUp, p[i].add(top), p[i + 1].add(top),
							w0 * 0.5F, SHEEN, 0.7F * pincers * fade); // the raised strand
				}
			}
		}
		// The berry with its stem and leaf.
		float br = berryRadius();
		// Skips the berry once it is almost fully chewed or the effect is dying, so no zero-size
		// geometry is drawn.
		if (br > 0.01F && pulp < 0.99F && !dying) {
			Vec3 at = berryAt();
			FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), br, -POLE, POLE, BERRY_RINGS, BERRY_SIDES,
					JUICE_DARK, BERRY, 0.65F * fade, 0.85F * fade);
			FxGeometry.cylinder(buffer, cam, at.add(0, br * 0.8, 0), at.add(0, br * 1.5, 0),
					br * 0.12F, br * 0.09F, 5, LEAF, LEAF, 0.85F * fade, 0.65F * fade);
			// A leaf tip off the stem.
			FxGeometry.shard(buffer, cam, at.add(0, br * 1.3, 0),
					at.add(aroundAim(0).scale(br * 1.1)).add(0, br * 1.7, 0),
					br * 0.2F, LEAF, SHEEN, 0.7F * fade);
		}
		// Bite flash — a chomp, not a blast: quick ring + jaw-line seam + short teeth + a small star.
		if (flash > 0.04F) {
			// The ring grows from 0.35 to 1.95 as the flash decays from 1 to 0. Because flash is
			// multiplied by 0.7 each tick, this happens within a few ticks.
			float grow = 0.35F + (1.0F - flash) * 1.6F;
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, grow * scale,
					0.14F * scale, WHITE, 0.6F * flash * fade, 22);
			Vec3 out = aroundAim(0.0);
			float halfSeam = (float) Math.max(0.5, targetBox.getXsize() * 0.55) * (0.6F + 0.4F * (1.0F - flash));
			Vec3 left = impactPoint.subtract(out.scale(halfSeam));
			Vec3 right = impactPoint.add(out.scale(halfSeam));
			float fat = (float) reach() * 0.16F * flash;
			// The seam is thickest at the impact point and thins as the flash decays.
			FxGeometry.cylinder(buffer, cam, left, impactPoint, 0.01F, fat, 6, SHEEN, WHITE, 0.0F, 0.9F * flash * fade);
			FxGeometry.cylinder(buffer, cam, impactPoint, right, fat, 0.01F, 6, WHITE, SHEEN, 0.9F * flash * fade, 0.0F);
			// Four teeth along the seam, alternating sides, growing as the flash decays.
			for (int i = 0; i < 4; i++) {
				// Spreads the four teeth evenly from -0.75 to 0.75 of the half-seam: -0.75, -0.25,
				// 0.25, 0.75.
				double u = -0.75 + 1.5 * i / 3;
				Vec3 root = impactPoint.add(out.scale(halfSeam * u));
				Vec3 nick = root.add(aroundAim(Math.PI / 2)
						.scale((i % 2 == 0 ? 1 : -1) * reach() * (0.22 + 0.35 * (1.0F - flash))));
				FxGeometry.shard(buffer, cam, root, nick, 0.05F * scale * flash,
						WHITE, SHEEN, 0.7F * flash * fade);
			}
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
					0.30F * scale * flash, 0.09F * scale, 4, WHITE, SHEEN, 0.28F * flash * fade,
					t * 0.3F);
		}
		// Pulp wedges tumbling through the air.
		float pt = java.lang.Math.max(0.0F, java.lang.Math.min(1.0F, t - age));
		for (Wedge w : wedges) {
			Vec3 at = w.prev.lerp(w.pos, pt);
			float left = 1.0F - (float) w.age / w.life;
			Vec3 axis = w.spinAxis.scale(java.lang.Math.cos(w.turn + w.spin * pt))
					.add(new Vec3(0, 1, 0).scale(java.lang.Math.sin(w.turn + w.spin * pt)));
			// Guards against a zero axis before normalize.
			if (axis.lengthSqr() < 1.0E-6) axis = new Vec3(0, 1, 0);
			FxGeometry.shard(buffer, cam, at.subtract(axis.normalize().scale(w.size)),
					at.add(axis.normalize().scale(w.size * 1.6)), w.size * 0.7F,
					JUICE_DARK, BERRY, 0.8F * left * fade);
		}
		// Flush bands — berry-colored rings marching down the body.
		if (flush > 0.03F) {
			AABB box = body();
			float r = (float) java.lang.Math.max(0.5, java.lang.Math.max(box.getXsize(), box.getZsize()) * 0.62);
			for (int i = 0; i < FLUSH_BANDS; i++) {
				// The three bands are spaced a third of a cycle apart and wrap from the top of the
				// box to the bottom, completing a cycle every 20 time units.
				float phase = ((t * 0.05F) + i / 3.0F) % 1.0F;
				double y = box.maxY - phase * box.getYsize();
				Vec3 at = new Vec3(box.getCenter().x, y, box.getCenter().z);
				// Later bands and bands lower on the body draw fainter. Example: band 2 at phase
				// 0.5 is drawn at 0.5 * 0.8 = 0.4 of the flush.
				float band = flush * (1.0F - i * 0.25F) * (1.0F - phase * 0.4F);
				FxGeometry.sphereBand(buffer, cam, at, new Vec3(0, 1, 0), r * (0.92F + 0.1F * phase),
						-0.2F, 0.2F, 1, 12, BERRY, BERRY_PALE, 0.4F * band * fade, 0.25F * band * fade);
			}
		}
		// The swallow — a band travelling from the jaws down into the body.
		if (swallow > 0.02F && swallow < 1.0F) {
			Vec3 from = swallowFrom(), to = swallowTo();
			Vec3 at = from.lerp(to, swallow);
			FxGeometry.sphereBand(buffer, cam, at, to.subtract(from), swallowRadius(), -0.22F, 0.22F, 1, 12,
					BERRY, BERRY_PALE, 0.45F * fade, 0.30F * fade);
		}
	}

	/** The swallow starts at the jaws' hinge and ends low in the user's body. */
	private Vec3 swallowFrom() {
		return hinge();
	}

	private Vec3 swallowTo() {
		AABB box = body();
		return new Vec3(box.getCenter().x, box.minY + box.getYsize() * 0.35, box.getCenter().z);
	}

	private float swallowRadius() {
		return (float) java.lang.Math.max(0.35, body().getXsize() * 0.62) * (1.0F - swallow * 0.25F);
	}

	// ----- render: the dark pass -----

	@Override
	protected void renderDark(
			VertexConsumer fog,
			Vec3 cam,
			Vector3f camLeft,
			Vector3f camUp,
			float t
	) {
		// Mandibles as solid tapering dark chitin bars.
		if (pincers > 0.03F) {
			for (int side = -1; side <= 1; side += 2) {
				Vec3[] p = pincer(side);
				for (int i = 0; i < MANDIBLE_JOINTS; i++) {
					float r0 = (float) (reach() * 0.16 * (1.0 - i * 0.18));
					float r1 = (float) (reach() * 0.16 * (1.0 - (i + 1) * 0.18));
					FxGeometry.cylinder(fog, cam, p[i], p[i + 1], r0, java.lang.Math.max(0.02F, r1), 6,
							CHITIN, CHITIN_DARK, 0.92F * pincers * fade, 0.88F * pincers * fade);
				}
				// Serrations — inner teeth jutting off the bar.
				Vec3 inward = aroundAim(0.0).scale(-side);
				for (int i = 0; i < SERRATIONS; i++) {
					double f = 0.25 + 0.7 * i / (SERRATIONS - 1);
					// Clamped so j + 1 stays inside the joint array. Example: f 0.95 with 4 joints
					// gives j 3, which lerps 0.8 of the way along the last segment.
					int j = java.lang.Math.min(MANDIBLE_JOINTS - 1, (int) (f * MANDIBLE_JOINTS));
					Vec3 root = p[j].lerp(p[j + 1], f * MANDIBLE_JOINTS - j);
					FxGeometry.shard(fog, cam, root, root.add(inward.scale(reach() * 0.2)),
							(float) (reach() * 0.055), SHEEN, SHEEN, 0.9F * pincers * fade);
				}
			}
		}
		// Juice pool on the floor under the hinge.
		if (burst) {
			Vec3 spot = new Vec3(hinge().x, floorY() + 0.03, hinge().z);
			FxGeometry.disc(fog, cam, spot, new Vec3(0, 1, 0),
					(float) java.lang.Math.max(0.2, reach() * 0.35) * pulp, 10, JUICE_DARK, JUICE_DARK,
					0.6F * fade, 0.1F * fade);
		}
		// The dark body of the swallow band.
		if (swallow > 0.02F && swallow < 1.0F) {
			Vec3 from = swallowFrom(), to = swallowTo();
			Vec3 at = from.lerp(to, swallow);
			FxGeometry.sphereBand(fog, cam, at, to.subtract(from), swallowRadius() * 0.95F, -0.22F, 0.22F, 1, 12,
					JUICE_DARK, BERRY, 0.5F * fade, 0.5F * fade);
		}
		// A dark mark where the berry was taken from the target.
		if (bitten && takenFrom.lengthSqr() > 1.0E-9 && !missed) {
			FxGeometry.disc(fog, cam, takenFrom, dir.scale(-1), java.lang.Math.max(0.1F, berryRadius() + 0.06F), 10,
					CHITIN_DARK, JUICE_DARK, 0.45F * fade, 0.0F);
		}
	}

}
