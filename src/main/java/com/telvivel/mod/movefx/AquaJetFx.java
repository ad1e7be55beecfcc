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
 * Crush the target with liquid force.
 *
 * <p>On cast the user's own body is sheathed in a streamlined hull of water that tightens
 * around the body. Then the whole thing is launched forward, leaving a bore of water and
 * ripples on the ground behind it. The target is hit with the weight of a wall of water:
 * tumbling plates fly out from the struck point, a tidal beam and shock ring burst through it,
 * a ring of droplets flies from the blow, and a lane of water panels runs along the ground.
 */
final class AquaJetFx extends AbstractMoveFx {

	// Palette: deep blue, water, pale cyan, foam, wet stone.
	private static final int DEEP_BLUE = 0xff1c5fd8;
	private static final int WATER = 0xff3fa6ff;
	private static final int PALE_CYAN = 0xffa8e8ff;
	private static final int FOAM = 0xfff2ffff;
	private static final int WET = 0xff2a3e4c;

	private static final float SHEATH_END_F = 0.20F; // water gathers over the user
	private static final float SHOT_END_F = 0.55F; // the launched shot - strike at the end
	private static final float BURST_END_F = 0.70F; // impact plates and spray
	// Afterwards: the water drips off and the effect fades.

	private static final int HULL_SIDES = 12; // roundness of the torpedo forms
	private static final int HULL_PLATES = 8; // plates thrown out from the struck point
	private static final int LANE_PANELS = 6; // segments of the ground lane
	private static final int MAX_DROPS = 22;
	private static final int MAX_RIPPLES = 14;
	private static final float POLE = 1.5708F;

	private static final Vec3 UP = new Vec3(0D, 1D, 0D);

	private static final class Drop {
		Vec3 pos, prev, vel;
		float size;
		int age, life;
	}

	/** One ripple ring left on the ground. */
	private static final class Ripple {
		Vec3 at;
		int born;
	}

	/** One tumbling plate of the crown on the struck body. */
	private static final class Plate {
		// geometry computed at burst; motion computed per frame
		Vec3 out, axisA, axisB;
		double phase;
		int born;
	}

	private final Entity user;
	private final double floorY;
	private final int sheathEnd, shotEnd, burstEnd;

	/** Recent centers of the user while launched, oldest first. */
	private final List<Vec3> bore = new ArrayList<>();

	private final List<Drop> drops = new ArrayList<>();
	private final List<Ripple> ripples = new ArrayList<>();
	private final List<Plate> plates = new ArrayList<>();

	/** 0-1 envelope of the whole torpedo. */
	private float hull;
	/** 0-1 envelope of the struck crown. */
	private float crown;
	/** Spread radius of the crown on the struck body. */
	private float plateRadius;

	private boolean launched;
	private boolean broken;

	AquaJetFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		// The floor is taken once from the target's box at construction, so droplets land at that
		// height even if the target moves afterwards.
		this.floorY = targetBox.minY;
		// At least 2 ticks, so the per-tick hull step 1/sheathEnd is at most one half and the
		// sheath never completes on its first tick.
		this.sheathEnd = Math.max(2, Math.round(duration * SHEATH_END_F));
		// Each phase is at least a few ticks longer than the one before, so a short duration still
		// keeps sheath, shot and burst in order. With duration 10, the rounded ends would be 2, 6
		// and 7, but the minimums push them to 2, 6 and 9.
		this.shotEnd = Math.max(sheathEnd + 4, Math.round(duration * SHOT_END_F));
		this.burstEnd = Math.max(shotEnd + 3, Math.round(duration * BURST_END_F));
	}

	private AABB body() {
		if (user != null && !user.isRemoved()) {
			return drawnBox(user);
		}
		return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
	}

	/** Horizontal radius that fits the torpedo snugly over the body. */
	private float hullRadius(AABB box) {
		return (float) Math.max(0.55, Math.max(box.getXsize(), box.getZsize()) * 0.62);
	}

	@Override
	protected void onTick() {
		AABB box = body();
		Vec3 center = box.getCenter();
		float r = hullRadius(box);
		boolean justBroke = false;

		// After the shot ends one point is dropped per tick, so a full 16-point trail is gone 16
		// ticks later. The emptiness check keeps remove(0) from throwing.
		if (age > shotEnd && !bore.isEmpty()) {
			bore.remove(0); // the trail shrinks away once the shot is over
		}

		if (age <= sheathEnd) {
			// SHEATHING: water gathers onto the body, tightening into a smooth hull.
			hull = Math.min(1F, hull + 1F / sheathEnd);
			braceSelf(0.5F);
			if (age == 1) {
				sound(center, SoundEvents.WATER_AMBIENT, 0.8F, 0.6F);
				sound(center, SoundEvents.BOAT_PADDLE_WATER, 0.7F, 0.7F);
			}
			// Bright streaks circling in toward the body.
			int streaks = 5;
			for (int i = 0; i < streaks; i++) {
				double a = age * 0.8 + i * 1.26;
				Vec3 on = center.add(aroundAim(a).scale(r * (1.9 - hull * 0.9)));
				mote(on, center.subtract(on).normalize().scale(0.10 + rnd.nextDouble() * 0.06),
					7 + rnd.nextInt(4), 0.07F * scale, PALE_CYAN, WATER, 0.008F, 0.93F);
			}
			if (age % 3 == 0) {
				sound(center, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.45F, 1.3F);
			}
		} else if (age <= shotEnd) {
			hull = 1F;
			braceSelf(0.8F);
			if (!launched) {
				launched = true;
				thrustSelf(0F);
				sound(center, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.85F);
				sound(center, SoundEvents.DOLPHIN_SPLASH, 0.8F, 1.25F);
			}
			// THE BORE: the torpedo holds its form and leaves a trail of water behind it.
			bore.add(center);
			// The trail is capped at 16 points, oldest first, so the render cost of the bore stays
			// bounded however long the shot lasts.
			while (bore.size() > 16) {
				bore.remove(0);
			}
			// A ripple spills from the tail onto the ground.
			addRipple(new Vec3(center.x, box.minY + 0.03, center.z));
			// Water tears off the trailing edge, flung back behind the shot.
			int torn = 4;
			for (int i = 0; i < torn; i++) {
				double a = rnd.nextDouble() * Math.PI * 2;
				Vec3 on = center.add(aroundAim(a).scale(r * 1.05)).subtract(dir.scale(rnd.nextDouble() * 0.8));
				mote(on,
					dir.scale(-0.10).add(aroundAim(a).scale(0.05)),
					10 + rnd.nextInt(6), 0.07F * scale, (rnd.nextInt(3) == 0) ? FOAM : PALE_CYAN, WATER,
					0.014F, 0.94F);
			}
			if (age % 2 == 0) {
				puff(new Vec3(center.x, box.minY + 0.08, center.z).add(jitter(0.3)),
					dir.scale(-0.04).add(0, 0.035, 0), 20, 0.26F, 0.035F, WET, 0.24F);
				sound(center, SoundEvents.WATER_AMBIENT, 0.5F, 1.4F);
			}
		} else if (!broken) {
			// THE STRIKE: the flood breaks over the struck body and parts around it in plates.
			broken = true;
			// This marks the tick when crown is set to 1, so the decay at the end of onTick skips
			// it and the crown starts its first frame at full strength.
			justBroke = true;
			crown = 1F;
			hull = 0.5F;
			// The crown spread is fixed at the hull radius from the strike tick. Later changes in
			// body size do not move the plates.
			plateRadius = r;
			strikeTarget(1.2F, React.SNAP);
			traumaNear(0.55F, 28);
			sound(impactPoint, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.55F);
			sound(impactPoint, SoundEvents.ANVIL_LAND, 0.5F, 1.9F);
			sound(impactPoint, SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 0.7F, 0.8F);
			// The crown: plates around the hit bearing, each with a slightly jittered phase.
			int panels = HULL_PLATES;
			for (int i = 0; i < panels; i++) {
				Plate p = new Plate();
				p.phase = (2D * Math.PI / panels) * i + (rnd.nextDouble() - 0.5) * 0.25;
				p.out = aroundAim(p.phase);
				// Chord axes perpendicular to the outward bearing; fall back to a quarter turn
				// when the bearing is parallel to the flow.
				Vec3 a = p.out.cross(dir);
				p.axisA = a.lengthSqr() < 1e-6 ? aroundAim(p.phase + 1.5708) : a.normalize();
				// axisA and axisB are perpendicular to out and to each other, so the chord in
				// render spins in the plane across the bearing.
				p.axisB = p.out.cross(p.axisA).normalize();
				p.born = age;
				plates.add(p);
			}
			// The ring of droplets flung from the blow.
			int drop = 22;
			for (int i = 0; i < drop; i++) {
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
				Drop d = new Drop();
				d.pos = impactPoint.add(out.scale(0.2));
				d.prev = d.pos;
				d.vel = out.scale(0.20 + rnd.nextDouble() * 0.26).add(0, 0.22 + rnd.nextDouble() * 0.18, 0);
				d.size = (0.10F + rnd.nextFloat() * 0.09F) * scale;
				d.life = 18 + rnd.nextInt(10);
				drops.add(d);
			}
			// Spray blasted outward and up from the strike.
			int skirt = 34;
			for (int i = 0; i < skirt; i++) {
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
				mote(impactPoint, out.scale(0.26 + rnd.nextDouble() * 0.40).add(0, 0.14, 0),
					14 + rnd.nextInt(12), 0.08F * scale, rnd.nextBoolean() ? FOAM : PALE_CYAN,
					WATER, 0.030F, 0.95F);
			}
			addRipple(ground().add(0, 0.03, 0));
		} else if (age <= burstEnd) {
			// Plates fly in rendering while the torpedo thins out.
			hull *= 0.72F;
			// Water runs down the struck body.
			for (int i = 0; i < 3; i++) {
				mote(onTargetBody(),
					jitter(0.06).add(0, -0.03, 0), 12, 0.06F * scale, PALE_CYAN, DEEP_BLUE,
					0.020F, 0.94F);
			}
		} else {
			// RECEDING: the hull fades, drops fall back, dripping off.
			hull *= 0.86F;
			if (age % 2 == 0) {
				Vec3 at = onTargetBody();
				mote(at, new Vec3(0, -0.05 - rnd.nextDouble() * 0.05, 0), 14,
					0.055F * scale, PALE_CYAN, WATER, 0.022F, 0.96F);
			}
			if (age % 5 == 0) {
				sound(ground(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45F,
					1.1F + rnd.nextFloat() * 0.4F);
			}
		}

		advanceDrops();
		if (!justBroke) {
			// Crown decays geometrically, by 0.88 per tick. Rendering stops once it drops below
			// 0.03, roughly 27 ticks after the strike.
			crown *= 0.88F;
		}
	}

	private void addRipple(Vec3 at) {
		Ripple r = new Ripple();
		r.at = at;
		r.born = age;
		ripples.add(r);
		// Oldest ripples are dropped first, so at most MAX_RIPPLES rings and the walls linking
		// them are ever drawn.
		while (ripples.size() > MAX_RIPPLES) {
			ripples.remove(0);
		}
	}

	private void advanceDrops() {
		Iterator<Drop> it = drops.iterator();
		while (it.hasNext()) {
			Drop d = it.next();
			d.prev = d.pos;
			// Gravity is applied before drag: a vertical speed of 0.22 becomes (0.22 - 0.042) *
			// 0.985, or about 0.175, after one tick.
			d.vel = d.vel.add(0, -0.042, 0).scale(0.985);
			d.pos = d.pos.add(d.vel);
			// Drops never sink below the floor. On landing they lose all vertical speed and keep
			// 35% of their horizontal speed, so they skid and stop.
			if (d.pos.y < floorY + 0.06) {
				d.pos = new Vec3(d.pos.x, floorY + 0.06, d.pos.z);
				d.vel = new Vec3(d.vel.x * 0.35, 0, d.vel.z * 0.35);
			}
			// Age is counted after the move, so a drop with life 18 takes 18 steps and is removed
			// on the last one.
			if (++d.age >= d.life) {
				it.remove();
			}
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		AABB box = body();
		Vec3 center = box.getCenter();
		float r = hullRadius(box);

		// The torpedo: a rounded nose over the body, a tapering tail, and pale seams along it.
		if (hull > 0.04F) {
			float rad = r * hull;
			// The tail is at least 1.6 blocks long and scales with the hull envelope, so it
			// shrinks together with the radius as the hull fades.
			float tail = (float) Math.max(1.6, box.getSize() * 1.5) * hull;
			Vec3 nose = center.add(dir.scale(rad * 0.55));
			// The nose cap: a hemisphere facing the flight direction.
			FxGeometry.sphereBand(buffer, cam, nose, dir, rad, 0F, POLE, 3,
				HULL_SIDES, WATER, FOAM,
				0.34F * hull * fade, 0.46F * hull * fade);
			FxGeometry.cylinder(buffer, cam, nose, center.subtract(dir.scale(tail)), rad, rad * 0.06F,
				HULL_SIDES, WATER, DEEP_BLUE, 0.34F * hull * fade, 0F);
			// Three stepped highlight bands receding down the flanks.
			for (int i = 1; i <= 3; i++) {
				double back = tail * (i / 4.0);
				Vec3 a = center.subtract(dir.scale(back));
				Vec3 b = center.subtract(dir.scale(back + 0.08));
				// The seams taper toward the tail end. At back = tail * 3/4 the seam is rad * (1 -
				// 0.75/1.3), about 0.42 of rad, and it never reaches zero within the tail.
				float seam = rad * (1F - (float) (back / (tail * 1.3)));
				FxGeometry.cylinder(buffer, cam, a, b, seam * 1.06F, seam * 1.06F, HULL_SIDES,
					FOAM, PALE_CYAN, 0.45F * hull * fade, 0.25F * hull * fade);
			}
			// A bright disc at the bow.
			FxGeometry.disc(buffer, cam, nose.add(dir.scale(rad * 0.35)), dir, rad * 0.55F,
				10, FOAM, PALE_CYAN, 0.40F * hull * fade, 0F);
		}

		// The bore trailing behind the user, widening toward the newest point.
		if (bore.size() > 1) {
			for (int i = 1; i < bore.size(); i++) {
				// k goes from 0 at the oldest segment to 1 at the newest, so the bore is widest
				// and brightest near the user. bore.size() > 1 keeps the divisor from being zero.
				float k = (float) i / (bore.size() - 1);
				float w = r * (0.55F + 0.45F * k);
				FxGeometry.cylinder(buffer, cam, bore.get(i - 1), bore.get(i), w * 0.96F, w,
					10, DEEP_BLUE, PALE_CYAN, (0.04F + 0.10F * k) * fade, (0.06F + 0.16F * k) * fade);
			}
			// A camera-facing ribbon along the same trail.
			Vec3[] pts = bore.toArray(new Vec3[0]);
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, r * 0.10F, r * 0.55F,
				DEEP_BLUE, FOAM, 0.05F * fade, 0.40F * fade);
		}

		// Ground ripples, fading as they spread, linked to the previous one by a low wall.
		for (int i = 0; i < ripples.size(); i++) {
			Ripple rip = ripples.get(i);
			// Each ripple lives 16 ticks measured from its birth in partial-tick time. Expired
			// ones are skipped but stay in the list until MAX_RIPPLES pushes them out.
			float k = Math.min(1F, (t - rip.born) / 16F);
			if (k >= 1F) {
				continue;
			}
			float rad = 0.35F + k * 1.5F;
			FxGeometry.ring(buffer, cam, rip.at.x, rip.at.y, rip.at.z, rad, 0.2F, PALE_CYAN,
				0.35F * (1F - k) * fade, 20);
			// The linking wall joins consecutive ripples even when the previous one has expired;
			// its height follows the current ripple's fade.
			if (i > 0) {
				Vec3 a = ripples.get(i - 1).at;
				FxGeometry.wall(buffer, cam, a, rip.at, 0.16F * (1F - k), FOAM, PALE_CYAN,
					0.30F * (1F - k) * fade, 0F);
			}
		}

		// The crown on the target.
		if (crown > 0.03F) {
			float reach = (float) Math.max(0.8, targetBox.getSize() * 0.55);
			float span = (float) Math.max(1.0, targetBox.getSize());
			// PLATES: each flies outward and along the flow, tumbling and falling under gravity.
			for (Plate p : plates) {
				float pa = Math.max(0F, t - p.born);
				// Plates move outward linearly and forward with the flow, and fall by 0.012 * pa
				// squared. After 10 ticks a plate has dropped 1.2 blocks.
				Vec3 at = impactPoint.add(p.out.scale(plateRadius + reach * (0.5 + 0.25 * pa)))
					.add(dir.scale(pa * reach * 0.14)).subtract(0, pa * pa * 0.012, 0);
				double roll = p.phase + pa * 0.26;
				Vec3 chord = p.axisA.scale(Math.cos(roll)).add(p.axisB.scale(Math.sin(roll)));
				float half = reach * (0.34F + 0.10F * (float) Math.sin(p.phase * 3));
				float girth = reach * 0.10F * crown;
				// Two-tone shards, one each way along the chord, fading with the crown.
				FxGeometry.shard(buffer, cam, at, at.add(chord.scale(half)), girth,
					WATER, FOAM, 0.70F * crown * fade);
				FxGeometry.shard(buffer, cam, at, at.subtract(chord.scale(half)), girth,
					DEEP_BLUE, PALE_CYAN, 0.60F * crown * fade);
			}
			// A tidal beam through the impact, widening along the flow, and a band around
			// the struck point that grows as the crown fades.
			FxGeometry.cylinder(buffer, cam, impactPoint, impactPoint.add(dir.scale(span * 2.5)),
				reach * 0.15F, reach * 1.20F, 12, WATER, FOAM, 0.45F * crown * fade, 0F);
			FxGeometry.sphereBand(buffer, cam, impactPoint, dir, reach * 0.8F * (0.6F + 0.6F * (1F - crown)),
				-0.5F, 0.5F, 2, 12, WATER, FOAM, 0.30F * crown * fade, 0.55F * crown * fade);
			// The shock ring, facing the camera.
			MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
				reach * (1F + 2.4F * (1F - crown)), 0.18F * scale, PALE_CYAN, 0.50F * crown * fade, 24);
			// The lane along the ground through the impact.
			renderLane(buffer, cam, span);
		}

		// Water jets falling around the target's body.
		if (broken && hull > 0.05F) {
			int jets = 5;
			for (int i = 0; i < jets; i++) {
				double a = (2D * Math.PI / jets) * i + t * 0.08;
				Vec3 side = MoveFxDraw.onFlatRing(targetCenter, (float) (targetBox.getXsize() * 0.55), a);
				Vec3 top = side.add(0, targetBox.getYsize() * 0.30, 0);
				Vec3 low = new Vec3(side.x, targetBox.minY + 0.05, side.z);
				FxGeometry.cylinder(buffer, cam, top, low, 0.14F * scale, 0.03F * scale, 6, PALE_CYAN,
					WATER, 0.35F * hull * fade, 0F);
			}
		}

		// The droplet ring: water in flight, stretched along its velocity.
		if (!drops.isEmpty()) {
			// The interpolation factor is clamped to 0-1, so a render frame that lags or leads the
			// tick never extrapolates a drop past its stored positions.
			double pt = Math.max(0, Math.min(1, t - age));
			for (Drop d : drops) {
				Vec3 at = d.prev.lerp(d.pos, pt);
				float left = 1F - (float) d.age / d.life;
				// A drop that has come to rest on the floor has almost no velocity, so it points
				// up instead of normalizing a zero vector.
				Vec3 heading = (d.vel.lengthSqr() > 1e-6) ? d.vel.normalize() : UP;
				Vec3 tip = at.add(heading.scale(d.size * 3D));
				FxGeometry.shard(buffer, cam, at, tip, d.size * 0.55F, WATER, FOAM, 0.65F * left * fade);
			}
		}
	}

	/** Two rails of low panels along the ground in the horizontal flow direction, fading forward. */
	private void renderLane(VertexConsumer buffer, Vec3 cam, float span) {
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		// Straight up or down flight has no ground heading, so no lane is drawn.
		if (flat.lengthSqr() < 1e-6) {
			return;
		}
		flat = flat.normalize();
		Vec3 side = new Vec3(-flat.z, 0, flat.x);
		Vec3 start = ground().add(0, 0.03, 0).subtract(flat.scale(span * 0.8));
		double run = span * 0.8 + 3.0;
		float width = (float) Math.max(0.35, span * 0.35);
		// r is -1 and then 1, which places one rail on each side of the flow, width away from the
		// center line.
		for (int r = -1; r <= 1; r += 2) {
			Vec3 rail = start.add(side.scale(width * r));
			Vec3 prev = rail;
			for (int i = 1; i <= LANE_PANELS; i++) {
				Vec3 next = rail.add(flat.scale(run * i / LANE_PANELS));
				// The first panel is drawn at full strength and each later one fades by
				// 1/LANE_PANELS, down to 1/6 for the last.
				float k = 1F - (float) (i - 1) / LANE_PANELS;
				FxGeometry.wall(buffer, cam, prev, next, 0.30F * crown, FOAM, PALE_CYAN,
					0.45F * crown * k * fade, 0F);
				prev = next;
			}
		}
	}
}
