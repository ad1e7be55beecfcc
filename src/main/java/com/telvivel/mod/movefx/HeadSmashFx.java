package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Head smash effect: the user's skull hardens under stone plate armour, charges forward with dust kicked up behind
 * it and slams the target with its head. Afterwards the plates crack one at a time and tumble to the floor, while
 * an impact burst, ground ring and dust ball mark the strike. Beats are scaled to {@link #duration} through
 * {@link #beat(int)}.
 */
final class HeadSmashFx extends AbstractMoveFx {

	// Quake palette - granite head, pale stone, cracked seams and dust.
	private static final int WHITE = 0xFFFFFFFF;
	private static final int PALE_STONE = 0xFFCFCBC0;
	private static final int STONE = 0xFF8E8C85;
	private static final int DARK_STONE = 0xFF35322D;
	private static final int CRACK = 0xFFB03318;
	private static final int DUST = 0xFF6B6055;

	// Nominal beats in ticks: harden the head, then charge forward, then smash.
	private static final int NOMINAL = 58;
	private static final int HARDEN_END = 14;
	private static final int CHARGE_END = 26;
	private static final int SMASH_END = 36;
	private static final int PLATES = 7; // plate segments across the front of the skull
	private static final int CRACK_WARN = 3; // ticks between a plate cracking and it tumbling off
	private static final int MAX_CHIPS = 30;
	private static final int CURTAIN_PANELS = 4; // the dust wall's panel count
	private static final int STRIDE_PERIOD = 3; // ticks between charging strides
	private static final int STRIDE_LIFE = 10; // fading lifetime of a laid-down dust-scar ring
	private static final int MAX_STRIDES = 6;
	private static final float DUST_BALL = 1.6F; // dust ball radius as a multiple of the target's size
	private static final float DUST_TICKS = 6F; // ticks the dust ball takes to billow to full size

	private static final float HALF_PI = (float) (Math.PI / 2D);
	private static final Vec3 UP = new Vec3(0, 1, 0);

	private final Entity user;
	private final List<Plate> armour = new ArrayList<>(); // plate segments on the front of the skull
	private final List<Chip> chips = new ArrayList<>(); // pooled gravel that flies out and lands flat
	private final List<Stride> strides = new ArrayList<>(); // dust-scar rings left behind the charge
	private final double fieldY; // floor the loose plates and chips settle on

	private final int hardenEnd;
	private final int chargeEnd;
	private final int smashEnd;
	private final int crackPeriod; // ticks between one plate cracking and the next

	private final long burstSeed = rnd.nextLong();
	private float harden; // 0..1 skin hardening along the harden window
	private float flash; // impact-burst brightness, decays after the strike
	private float curtain; // dust-wall intensity across the charge
	private long skullSeed; // re-rolled while the plates collapse for the crack pattern
	private boolean driving;
	private boolean struck;
	private boolean paid;
	private int nextCrack;
	private int struckAt;
	private Vec3 smashAt; // the spot the head plows into, fixed at the strike
	private Vec3 smashDir; // forward, fixed at the strike
	private Vec3 smashGround; // the floor at the strike, fixed so the dust ball stays planted

	// One armour plate on the skull.
	private static final class Plate {

		int index;
		double angle; // around the forward axis
		double theta; // off the forward axis, radians
		float w, h, thick; // half-extents relative to the user's girth
		long seed;
		int splitAt; // tick a crack opens on the plate, Integer.MAX_VALUE while intact
		boolean loose; // broken off and tumbling
		boolean settled; // landed flat on the floor
		Vec3 pos;
		Vec3 vel;
		double yaw;
		double spin;
	}

	// loose gravel that flies from the impact and the collapsing skull and lands flat
	private static final class Chip {

		Vec3 pos;
		Vec3 vel;
		Vec3 axis; // long axis the chip lies along
		float length, width;
		long seed;
		boolean settled;
	}

	// one charging stride's dust scar, ringed at the feet
	private static final class Stride {

		Vec3 at;
		double back; // heading opposite the charge - the ring's arc trails behind
		int born;
	}

	HeadSmashFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		this.fieldY = targetBox.minY;
		this.hardenEnd = beat(HARDEN_END);
		// Each window gets at least 6 ticks after the one before, so short durations still charge
		// and smash in order instead of collapsing the beats onto one tick.
		this.chargeEnd = Math.max(hardenEnd + 6, beat(CHARGE_END));
		this.smashEnd = Math.max(chargeEnd + 6, beat(SMASH_END));
		// Spread PLATES cracks across the window left after the smash ends.
		this.crackPeriod = Math.max(1, (duration - smashEnd - CRACK_WARN) / PLATES);
		this.skullSeed = rnd.nextLong();
		buildArmour();
	}

	/** Scales a nominal beat to this effect's duration. */
	private int beat(int nominal) {
		// The float divide rounds instead of truncating. For a 29-tick duration, nominal 14 gives
		// round(7.0) = 7 and nominal 26 gives 13. The floor of 1 keeps later divisions by a beat
		// away from zero.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private void buildArmour() {
		for (int i = 0; i < PLATES; i++) {
			Plate p = new Plate();
			p.index = i;
			p.angle = (2D * Math.PI / PLATES) * i + rnd.nextDouble() * 0.3D; // rough, not a crown
			// Plate 0 sits on the forward axis. The others alternate between 0.62 and 0.94 radians
			// off it by parity, which forms two rings.
			p.theta = (i == 0) ? 0D : 0.62D + (i % 2) * 0.32D; // centre apex, then two rings under it
			p.w = 0.26F + rnd.nextFloat() * 0.10F;
			p.h = 0.20F + rnd.nextFloat() * 0.10F;
			p.thick = 0.07F + rnd.nextFloat() * 0.04F;
			p.seed = rnd.nextLong();
			// Integer.MAX_VALUE is the intact marker. Every crack check compares against it, so a
			// plate must start with it.
			p.splitAt = Integer.MAX_VALUE;
			armour.add(p);
		}
	}

	private AABB body() {
		// This fallback box sits around the source, offset downward, and is used once the user is
		// missing or removed, so the head keeps a position to draw from.
		return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.6D, 1.2D, 0.6D), source.add(0.6D, 0.4D, 0.6D));
	}

	private double girth() {
		// The 0.55 floor keeps plates, chips and dust visible on small users.
		return Math.max(0.55D, body().getSize() * 0.42D);
	}

	/** The front of the head, pushed out along the aim. */
	private Vec3 front() {
		AABB box = body();
		Vec3 head = new Vec3(source.x, Math.max(source.y, box.minY + box.getYsize() * 0.45D), source.z);
		return head.add(dir.scale(girth() * 0.3D));
	}

	/** Lower latitude at which a sphere band around {@code centreY} meets the floor. */
	private float hemLat(double centreY, float radius) {
		// sunk is the centre's height above the floor in radii. The 0.1 floor on radius stops the
		// division from blowing up while the ball is still tiny.
		double sunk = (centreY - fieldY) / Math.max(0.1F, radius);
		// If the centre is a full radius or more above the floor, the band reaches the bottom
		// pole.
		if (sunk >= 1D) {
			return -HALF_PI;
		}
		// The clamp at 0.99 keeps asin finite. A centre below the floor is treated as level with
		// it, which gives the equator.
		return (float) -Math.asin(Math.max(0D, Math.min(0.99D, sunk)));
	}

	/** World-space normal a plate sits along on the skull. */
	private Vec3 plateNormal(Plate p) {
		return dir.scale(Math.cos(p.theta)).add(aroundAim(p.angle).scale(Math.sin(p.theta))).normalize();
	}

	/** Orthonormal in-plane frame for a plate facing {@code axis}. */
	private static Vec3[] frame(Vec3 axis) {
		// A zero-length axis falls back to UP so that normalize never divides by zero.
		Vec3 a = axis.lengthSqr() < 1.0E-9D ? UP : axis.normalize();
		// The reference vector must not be parallel to the axis, or the cross product would
		// vanish. Steep axes use X instead.
		Vec3 ref = Math.abs(a.y) < 0.9D ? UP : new Vec3(1, 0, 0);
		Vec3 u = a.cross(ref).normalize();
		return new Vec3[] { u, a.cross(u).normalize() };
	}

	@Override
	protected void onTick() {
		AABB box = body();
		Vec3 centre = box.getCenter();
		flash *= 0.84F;
		// Scars are dropped here at exactly STRIDE_LIFE, which matches the point where
		// drawStrides' fade reaches zero.
		strides.removeIf(stride -> age - stride.born >= STRIDE_LIFE);

		if (age <= hardenEnd) {
			// hardenEnd is at least 1 because beat() clamps it, so this division is safe. At age
			// == hardenEnd harden reaches 1.
			harden = (float) age / hardenEnd;
			gatherSelf(0.4F + 0.5F * harden);
			if (age == 1) {
				sound(centre, SoundEvents.DEEPSLATE_BREAK, 0.9F, 0.45F);
				sound(centre, SoundEvents.CALCITE_HIT, 0.8F, 0.5F);
				sound(centre, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.6F, 0.6F);
			}
			// Grinding scrape and dust sifting off the hardening skull.
			if (age % 2 == 0) {
				sound(front(), SoundEvents.CALCITE_HIT, 0.5F, 0.55F + harden * 0.45F);
				puff(
					front().add(jitter(girth() * 0.6D)).subtract(0, girth() * 0.4D, 0),
					new Vec3(0, -0.02D, 0).add(jitter(0.015D)),
					18 + rnd.nextInt(8), 0.20F, 0.03F, DUST, 0.22F);
			}
			// Flecks of stone hardening onto the skull.
			for (int i = 0; i < 2; i++) {
				mote(front().add(jitter(girth() * 0.7D)), jitter(0.02D), 8, 0.045F * scale, PALE_STONE, WHITE, 0.01F, 0.94F);
			}
			// The early return keeps the later phases and the plate and chip physics from running
			// during hardening.
			return;
		}

		if (age <= chargeEnd) {
			harden = 1F;
			// driving latches on the first charge tick, so the thrust and lunge sounds play once.
			// It also stays true afterwards, which lets renderDark keep fading the dust wall.
			if (!driving) {
				driving = true;
				thrustSelf(0F); // the forward heave toward the impact
				// The lunge: heavy steps and a rush of air as the charge starts.
				sound(centre, SoundEvents.RAVAGER_STEP, 1.0F, 0.55F);
				sound(centre, SoundEvents.BREEZE_SHOOT, 0.8F, 0.55F);
				sound(centre, SoundEvents.GRINDSTONE_USE, 0.7F, 0.50F);
			}
			// Dust kicked up off the floor behind the charging feet.
			Vec3 feet = new Vec3(centre.x, Math.max(fieldY, box.minY) + 0.06D, centre.z);
			Vec3 back = dir.scale(-1D);
			for (int i = 0; i < 3; i++) {
				puff(
					feet.add(back.scale(rnd.nextDouble() * girth())).add(jitter(girth() * 0.5D).multiply(1D, 0, 1D)),
					back.scale(0.07D + rnd.nextDouble() * 0.05D).add(0, 0.035D, 0),
					24 + rnd.nextInt(12), 0.34F, 0.055F, DUST, 0.30F);
			}
			// Grit thrown back from the feet.
			mote(feet.add(back.scale(0.3D)), back.scale(0.08D).add(0, 0.05D, 0), 10, 0.05F * scale, DUST, PALE_STONE, 0.01F, 0.95F);
			// The dust wall rising behind the charge.
			curtain = 1F;
			if (age % STRIDE_PERIOD == 0) {
				// The cap only limits how many scars exist at once. Expired ones are removed
				// above, so new scars can form later in a long charge.
				if (strides.size() < MAX_STRIDES) { // a fresh scar at the feet
					Stride s = new Stride();
					s.at = feet;
					s.back = Math.atan2(back.z, back.x);
					s.born = age;
					strides.add(s);
				}
				// One thud per stride.
				sound(centre, SoundEvents.RAVAGER_STEP, 0.6F, 0.6F + rnd.nextFloat() * 0.2F);
			}
			traumaNear(0.07F, 24D); // light camera shake near the charge
			return;
		}

		// This runs on the first tick past chargeEnd. The impact point, direction and ground are
		// frozen here, so the smash visuals stay put even if the user or target moves afterwards.
		if (!struck) { // impact - chips scatter, a dust ball mushrooms off the spot and the world trembles
			struck = true;
			struckAt = age;
			flash = 1F;
			smashAt = impactPoint;
			smashDir = dir;
			smashGround = ground();
			headbuttSelf(0F);
			strikeTarget(1.6F, React.RATTLE);
			traumaNear(0.9F, 40D);
			sound(smashAt, SoundEvents.STONE_BREAK, 1.0F, 0.40F);
			sound(smashAt, SoundEvents.ANVIL_LAND, 1.0F, 0.55F);
			sound(smashAt, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 1.1F);
			sound(smashAt, SoundEvents.IRON_GOLEM_DAMAGE, 0.8F, 0.6F);
			// Stone chips bursting out all around the impact.
			for (int i = 0; i < 16; i++) {
				// Because the MAX_CHIPS pool is shared, these 16 chips plus 8 more, plus 3 per
				// broken plate, hit the cap of 30. Plates broken late may spawn no chips.
				chip(smashAt, aroundAim(rnd.nextDouble() * Math.PI * 2D));
			}
			// Stone sheared off the skull, thrown back off its flanks.
			for (int i = 0; i < 8; i++) {
				chip(front(), aroundAim(rnd.nextDouble() * Math.PI * 2D).add(dir.scale(-0.4D)).normalize());
			}
			// The flash - white and pale stone sparks pelting outward.
			for (int i = 0; i < 30; i++) {
				Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2D).add(jitter(0.6D)).normalize();
				mote(
					onTargetBody(), out.scale(0.24D + rnd.nextDouble() * 0.40D).add(0, 0.16D, 0),
					16 + rnd.nextInt(12), 0.075F * scale, rnd.nextBoolean() ? WHITE : PALE_STONE, WHITE, 0.03F, 0.94F);
			}
			// The dust mushrooming off the floor.
			for (int i = 0; i < 14; i++) {
				puff(
					ground().add(jitter(0.8D)).add(0, 0.12D, 0), jitter(0.06D).add(0, 0.05D, 0),
					28 + rnd.nextInt(14), 0.45F, 0.06F, DUST, 0.36F);
			}
		}

		// smashEnd is past chargeEnd, so struck has always been set by this point.
		if (age >= smashEnd) { // plates collapsing, cracks seaming open, dust pluming
			if (!paid) {
				paid = true;
				// The first crack falls on this same tick. Later cracks follow crackPeriod apart.
				nextCrack = age;
				recoilSelf(1.4F, 0F); // staggers back from the hit
				swaySelf(2, 10F); // tipping sideways as the skull comes apart
				sound(centre, SoundEvents.STONE_BREAK, 0.9F, 0.45F);
				sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.7F, 0.8F);
			}

			// The skull splitting - one plate cracking at a time down the window.
			if (age >= nextCrack) {
				Plate next = null;
				for (Plate p : armour) {
					// Plates crack in list order, starting with the apex. Once all have split,
					// next stays null and the cracking stops.
					if (!p.loose && p.splitAt == Integer.MAX_VALUE) {
						next = p;
						break;
					}
				}
				if (next != null) {
					next.splitAt = age;
					nextCrack = age + crackPeriod;
					sound(front(), SoundEvents.CALCITE_HIT, 0.6F, 0.6F + rnd.nextFloat() * 0.3F);
				}
			}

			// A cracked plate tumbles off once its crack warning has run.
			for (Plate p : armour) {
				// With CRACK_WARN at 3, a plate split at tick 40 comes loose at tick 43.
				if (!p.loose && p.splitAt != Integer.MAX_VALUE && age - p.splitAt >= CRACK_WARN) {
					breakOff(p);
				}
			}

			if (age % 3 == 0) {
				// Re-rolling the seed every third tick makes drawSkullCracks redraw a different
				// set of lines, which reads as a flicker.
				skullSeed = rnd.nextLong();
				// Fault lines climbing the face as the skin gives.
				mote(front().add(jitter(girth() * 0.6D)), new Vec3(0, 0.04D, 0).add(jitter(0.02D)), 14, 0.045F * scale, CRACK, DARK_STONE, -0.002F, 0.96F);
				puff(front().add(jitter(girth() * 0.5D)), new Vec3(0, 0.03D, 0), 22, 0.24F, 0.035F, DUST, 0.20F);
			}
			if (age % 6 == 0) { // the plates grinding as they give
				sound(centre, SoundEvents.GRAVEL_BREAK, 0.45F, 0.6F + rnd.nextFloat() * 0.25F);
			}
		}

		advancePlates();
		advanceChips();
		if (struck) {
			// The dust wall only starts to decay after the strike. During the charge it is held at
			// 1.
			curtain *= 0.82F;
		}
	}

	/** Breaks a plate off the skull and sends it tumbling with a spray of chips. */
	private void breakOff(Plate p) {
		Vec3 n = plateNormal(p);
		p.loose = true;
		p.pos = front().add(n.scale(girth() * 0.55D));
		p.vel = n.scale(0.09D + rnd.nextDouble() * 0.05D).add(0, 0.09D + rnd.nextDouble() * 0.05D, 0);
		p.yaw = rnd.nextDouble() * Math.PI * 2D;
		p.spin = (rnd.nextDouble() - 0.5D) * 0.3D;
		sound(p.pos, SoundEvents.STONE_BREAK, 0.7F, 0.65F + rnd.nextFloat() * 0.30F);
		for (int i = 0; i < 3; i++) {
			chip(p.pos, n.add(jitter(0.5D)).normalize());
		}
	}

	/** Tumbles the loose plates down to the floor, where they settle. */
	private void advancePlates() {
		for (Plate p : armour) {
			if (!p.loose || p.settled) {
				continue;
			}
			// The resting height lifts the plate by its scaled thickness so the boulder drawn in
			// renderDark sits on the floor instead of sinking through it.
			double rest = fieldY + p.thick * girth() * 1.4D + 0.02D;
			// The plate settles only while it is falling. That way a plate launched from below the
			// rest height still rises first.
			if (p.pos.y <= rest && p.vel.y <= 0D) {
				p.pos = new Vec3(p.pos.x, rest, p.pos.z);
				p.vel = Vec3.ZERO;
				p.settled = true;
				// The floor takes the weight.
				sound(p.pos, SoundEvents.STONE_FALL, 0.55F, 0.70F + rnd.nextFloat() * 0.3F);
				continue;
			}
			p.vel = p.vel.add(0D, -0.032D, 0D).scale(0.987D);
			p.pos = p.pos.add(p.vel);
			p.yaw += p.spin;
		}
	}

	private void chip(Vec3 at, Vec3 out) {
		// Past the cap, new chips are dropped silently instead of evicting old ones, so the ones
		// already landed stay put.
		if (chips.size() >= MAX_CHIPS) {
			return;
		}
		Chip c = new Chip();
		c.pos = at;
		c.vel = out.scale(0.16D + rnd.nextDouble() * 0.24D).add(0, 0.14D + rnd.nextDouble() * 0.12D, 0);
		// The chip's vel always has a positive y term from the launch, so it is never zero here
		// and normalize is safe.
		c.axis = c.vel.normalize();
		c.length = (float) (girth() * (0.22D + rnd.nextDouble() * 0.22D));
		c.width = (float) (girth() * (0.06D + rnd.nextDouble() * 0.05D));
		c.seed = rnd.nextLong();
		chips.add(c);
	}

	/** Arcs the gravel out, then topples it to lie flat on the floor. */
	private void advanceChips() {
		for (Chip c : chips) {
			if (c.settled) {
				continue;
			}
			if (c.pos.y <= fieldY + c.width + 0.02D && c.vel.y <= 0D) {
				c.pos = new Vec3(c.pos.x, fieldY + c.width + 0.02D, c.pos.z);
				c.vel = Vec3.ZERO;
				// Lie along its last travel line, flat on the floor.
				Vec3 flat = new Vec3(c.axis.x, 0D, c.axis.z);
				// A chip that landed falling straight down has no horizontal heading, so it falls
				// back to lying along X.
				c.axis = flat.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : flat.normalize();
				c.settled = true;
				continue;
			}
			c.vel = c.vel.add(0D, -0.03D, 0D).scale(0.985D);
			c.pos = c.pos.add(c.vel);
			// Near the top of the arc the velocity is almost zero. The axis keeps its last heading
			// there instead of normalizing noise.
			if (c.vel.lengthSqr() > 1.0E-5D) {
				c.axis = c.vel.normalize();
			}
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		drawRims(buffer, cam, camLeft, camUp, t);
		drawStrides(buffer, cam, t);
		drawSkullCracks(buffer, cam, camLeft, camUp);
		drawSmash(buffer, cam, camLeft, camUp, t);
	}

	private void drawStrides(VertexConsumer buffer, Vec3 cam, float t) {
		for (Stride s : strides) {
			// t is interpolated, so k can fall below zero slightly before the scar is removed. The
			// clamp and skip handle that.
			float k = Math.max(0F, 1F - (t - s.born) / (float) STRIDE_LIFE);
			if (k <= 0F) {
				continue;
			}
			// The scar widens as it fades; its arc trails behind the charge.
			FxGeometry.ringArc(
				buffer, cam, s.at.x, fieldY + 0.04D, s.at.z,
				(float) girth() * (1.2F + (1F - k) * 0.7F), 0.30F,
				s.back - 0.9D, s.back + 0.9D, PALE_STONE, 0.55F * k * fade, 12);
		}
	}

	/** The hardening plates' rims with their cracks, and the glowing edges of plates that broke off. */
	private void drawRims(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (harden <= 0.03F) {
			return;
		}
		Vec3 head = front();
		float r = (float) girth();
		for (Plate p : armour) {
			float w = p.w * r;
			float h = p.h * r;
			if (!p.loose) {
				// Plates lock on in a stagger. Plate 0 is fully seated at harden 1/7, while plate
				// 6 starts at about 0.51 and is fully seated around 0.66.
				float seat = Math.min(1F, harden * 7F - p.index * 0.6F); // plates lock on one by one
				if (seat <= 0.02F) {
					continue;
				}
				Vec3 n = plateNormal(p);
				Vec3[] f = frame(n);
				// At seat 0 the plate sits 1.8 times farther out than it does at seat 1, so it
				// slides inward as it locks.
				Vec3 centre = head.add(n.scale(r * 0.55D * (1D + (1F - seat) * 0.8D))); // slides in, then seats flush
				Vec3 e0 = f[0].scale(w * seat);
				Vec3 e1 = f[1].scale(h * seat);
				float rim = 0.09F * (float) girth();
				FxGeometry.segment(buffer, cam, camLeft, camUp, centre.add(e0).add(e1), centre.subtract(e0).add(e1), rim, PALE_STONE, 0.85F * seat * fade);
				FxGeometry.segment(buffer, cam, camLeft, camUp, centre.add(e0).add(e1), centre.add(e0).subtract(e1), rim, PALE_STONE, 0.85F * seat * fade);
				if (p.splitAt != Integer.MAX_VALUE) { // the crack across the plate, flaring as it opens
					// The crack glow ramps up over the CRACK_WARN ticks, reaching full brightness
					// just as the plate breaks off.
					float heat = Math.min(1F, (t - p.splitAt) / (float) CRACK_WARN);
					FxGeometry.bolt(buffer, cam, camLeft, camUp, centre.subtract(e0).subtract(e1), centre.add(e0).add(e1), p.seed, 0.045F * scale, CRACK, 0.85F * heat * fade, 4);
				}
				continue;
			}
			// A loose plate's broken edge cools over time.
			float heat = Math.max(0F, 1F - (t - p.splitAt) / 26F);
			if (heat <= 0.02F) {
				continue;
			}
			Vec3 along = new Vec3(Math.cos(p.yaw), 0D, Math.sin(p.yaw)).scale(w);
			FxGeometry.shard(buffer, cam, p.pos.subtract(along), p.pos.add(along), p.thick * r * 0.6F, CRACK, DARK_STONE, 0.6F * heat * fade);
		}
	}

	/** Faint fault lines flickering over the skull's face as the plates give. */
	private void drawSkullCracks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
		if (!paid) {
			return;
		}
		Vec3 head = front();
		float r = (float) girth();
		for (int i = 0; i < 4; i++) {
			// Seeding per line from skullSeed keeps the cracks stable between frames until the
			// seed is re-rolled in onTick.
			Random seeded = new Random(skullSeed + i * 733L);
			Vec3 a = head.add(unit(seeded).scale(r * 0.5D));
			Vec3 b = head.add(unit(seeded).scale(r * 0.5D));
			FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, skullSeed + i, 0.035F * scale, CRACK, 0.55F * fade, 4);
		}
	}

	private static Vec3 unit(Random r) {
		double a = r.nextDouble() * Math.PI * 2D;
		double y = r.nextDouble() * 2D - 1D;
		// Picking y uniformly in [-1, 1] and a random azimuth gives points spread evenly over the
		// unit sphere. The clamp guards the square root against rounding below zero.
		double w = Math.sqrt(Math.max(0D, 1D - y * y));
		return new Vec3(Math.cos(a) * w, y, Math.sin(a) * w);
	}

	/** The strike: a flash disc and ring at the impact, a shockwave and a split seam on the floor. */
	private void drawSmash(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// smashAt is null until the strike, and flash is 0 before it, so nothing is drawn ahead of
		// the impact.
		if (flash <= 0.03F || smashAt == null) {
			return;
		}
		// As the flash decays, spread grows toward 1, which widens the ring, disc and seam while
		// they dim.
		float spread = 1F - flash;
		float a = flash * fade;
		float r = (float) Math.max(0.8D, targetBox.getSize() * 0.55D);

		// Impact flash at the spot the head lands.
		FxGeometry.disc(buffer, cam, smashAt.subtract(smashDir.scale(0.08D)), smashDir, r * (0.7F + spread * 2.2F), 20, WHITE, PALE_STONE, 0.85F * a, 0F);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, smashAt, r * (0.8F + spread * 3.6F), 0.16F * scale, WHITE, 0.55F * a, 28);

		// The shockwave rolling out along the ground.
		Vec3 g = smashGround;
		FxGeometry.ring(buffer, cam, g.x, g.y + 0.05D, g.z, r * (0.9F + spread * 3.0F), 0.42F * scale, PALE_STONE, 0.50F * a, 30);

		// The seam split open in the floor along the charge line.
		Vec3 flat = new Vec3(smashDir.x, 0D, smashDir.z);
		flat = flat.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : flat.normalize();
		Vec3 seamA = new Vec3(g.x, g.y + 0.05D, g.z).subtract(flat.scale(r * (0.6D + spread * 1.6D)));
		Vec3 seamB = new Vec3(g.x, g.y + 0.05D, g.z).add(flat.scale(r * (0.6D + spread * 1.6D)));
		FxGeometry.bolt(buffer, cam, camLeft, camUp, seamA, seamB, burstSeed, 0.10F * (float) girth(), CRACK, 0.70F * a, 5);
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (fade <= 0.03F) {
			return;
		}
		Vec3 head = front();
		float r = (float) girth();

		// The hardened plates over the skull - slabs while seated, boulders once they break off.
		for (Plate p : armour) {
			float w = p.w * r;
			float h = p.h * r;
			float th = p.thick * r;
			if (!p.loose) {
				float seat = Math.min(1F, harden * 7F - p.index * 0.6F);
				if (seat <= 0.02F) {
					continue;
				}
				Vec3 n = plateNormal(p);
				Vec3[] f = frame(n);
				Vec3 centre = head.add(n.scale(r * 0.55D * (1D + (1F - seat) * 0.8D)));
				slab(fog, cam, centre, n, f[0].scale(w * seat), f[1].scale(h * seat), th, STONE, DARK_STONE, 0.92F * fade);
				continue;
			}
			FxGeometry.boulder(fog, cam, p.pos, w, th * 1.4F, h, 0.28F, p.seed, p.yaw, STONE, DARK_STONE, 0.92F * fade);
		}

		// The dust ball mushrooming off the spot: it billows outward across its first few ticks, a hemisphere
		// resting on the floor, so it reads as a blast rather than popping in.
		if (struck && smashAt != null && flash > 0.03F) {
			// The dust ball's size is tied to ticks since the strike, while its lifetime follows
			// flash. Once flash drops below 0.03, about 20 ticks after the hit, it disappears.
			float k = Math.min(1F, (t - struckAt) / DUST_TICKS);
			float ball = (float) targetBox.getSize() * DUST_BALL * k;
			// Sizes under 0.2 are skipped, so nothing is drawn on the strike tick itself, where k
			// is 0.
			if (ball > 0.2F) {
				float a = flash * fade;
				FxGeometry.sphereBand(fog, cam, smashAt, UP, ball, hemLat(smashAt.y, ball), HALF_PI, 3, 18, DUST, DARK_STONE, 0.75F * a, 0.25F * a);
			}
		}

		// The dust wall behind the charge - panels trailing back from the feet.
		if (driving && curtain > 0.02F) {
			AABB box = body();
			Vec3 feet = new Vec3(box.getCenter().x, Math.max(fieldY, box.minY) + 0.02D, box.getCenter().z);
			// This is the horizontal perpendicular to the aim. An aim pointing straight up or down
			// has none, so it falls back to X.
			Vec3 lat = new Vec3(-dir.z, 0D, dir.x);
			lat = lat.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : lat.normalize();
			Vec3 back = dir.scale(-1D);
			for (int i = 0; i < CURTAIN_PANELS; i++) {
				double d0 = girth() * (0.6D + i * 0.75D);
				double d1 = girth() * (0.6D + (i + 1) * 0.75D);
				// Panels farther back are shorter and fainter. k runs 1, 0.75, 0.5, 0.25.
				float k = 1F - i / (float) CURTAIN_PANELS;
				Vec3 a = feet.add(back.scale(d0)).add(lat.scale(girth() * (0.6D + i * 0.25D)));
				Vec3 b = feet.add(back.scale(d1)).subtract(lat.scale(girth() * (0.6D + i * 0.25D)));
				FxGeometry.wall(fog, cam, a, b, (float) girth() * 0.75F * k * curtain, DUST, DUST, 0.30F * k * curtain * fade, 0F);
			}
		}

		// The flung gravel mid-flight and where it lies.
		for (Chip c : chips) {
			FxGeometry.boulder(fog, cam, c.pos, c.length, c.width, c.width * 1.2F, 0.34F, c.seed, Math.atan2(c.axis.z, c.axis.x), STONE, DARK_STONE, 0.9F * fade);
		}
	}

	/** One solid armour plate as a closed slab: near and far faces plus the four edges between them. */
	private static void slab(VertexConsumer fog, Vec3 cam, Vec3 centre, Vec3 n, Vec3 e0, Vec3 e1, float thick, int color, int dark, float alpha) {
		Vec3 out = n.scale(thick * 0.5D);
		Vec3[] o = corners(centre.add(out), e0, e1);
		Vec3[] in = corners(centre.subtract(out), e0, e1);
		face(fog, cam, o[0], o[1], o[2], o[3], color, alpha);
		face(fog, cam, in[0], in[1], in[2], in[3], dark, alpha);
		int side = FxGeometry.lerpColor(dark, color, 0.5F);
		for (int i = 0; i < 4; i++) {
			// Wrapping j back to 0 closes the fourth side, joining corner 3 to corner 0.
			int j = (i + 1) % 4;
			face(fog, cam, o[i], o[j], in[j], in[i], side, alpha);
		}
	}

	private static Vec3[] corners(Vec3 centre, Vec3 e0, Vec3 e1) {
		// The corners go in winding order around the rectangle. slab depends on that order to pair
		// the near and far faces edge by edge.
		return new Vec3[] {
			centre.subtract(e0).subtract(e1), centre.add(e0).subtract(e1),
			centre.add(e0).add(e1), centre.subtract(e0).add(e1),
		};
	}

	private static void face(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
		FxGeometry.quadShaded(
			fog, cam,
			a.x, a.y, a.z, color, alpha,
			b.x, b.y, b.z, color, alpha * 0.82F,
			c.x, c.y, c.z, color, alpha,
			d.x, d.y, d.z, color, alpha * 0.82F);
	}
}
