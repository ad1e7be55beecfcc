/*
 * Plays a timed Thunder Wave effect: game ticks run four phases by age (tap at the caster's feet,
 * a rolling front toward the target, a cage climbing the target's box, then paralysis), and each
 * render frame redraws the phase shapes from the partial tick t. Tick methods spawn motes and
 * sounds and leave state for the renderer to read: reseeded stake seeds, the lock strength, and a
 * short list of live corner-to-corner jumps. The onTick pass must run before its state is useful,
 * since it pins the caster's foot anchor and span on the first call.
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
 * Thunder Wave: a tap at the caster's feet sends a front of charged stakes with
 * sparking walls across the ground toward the target; a cage then climbs the
 * target's box and arcs jump between its corners while it is paralysed.
 */
final class ThunderWaveFx extends AbstractMoveFx {

	private static final int VOLT = 0xFFFFE23A;
	private static final int WHITE = 0xFFFFFDE8;
	private static final int PALE_VIOLET = 0xFFC3A4FF;
	private static final int DULL_VOLT = 0xFF8C7A1E;
	private static final int GRIT = 0xFF2A2619;

	private static final int TAP_END = 8;
	private static final int RIPPLE_END = 24;
	private static final int CATCH_END = 32;
	private static final int MOVE_END = 44;
	private static final float TAP_FRACTION = 0.182f;
	private static final float RIPPLE_FRACTION = 0.545f;
	private static final float CATCH_FRACTION = 0.727f;

	private static final int STAKES = 11;
	private static final int FRONT_RESEED = 2;
	private static final float SHEET_HEIGHT = 0.55f;
	private static final double FLOOR_LIFT = 0.05D;

	private static final int CAGE_SIDES = 5;
	private static final int JUMP_PERIOD = 2;
	private static final int JUMP_LIFE = 3;
	private static final int MAX_JUMPS = 4;

	private static final float POLE = 1.5708F;

	private static final class Jump {
		Vec3 from;
		Vec3 to;
		long seed;
		int born;
	}

	private final List<Jump> jumps = new ArrayList<>();
	private final long[] stakeSeed = new long[STAKES];
	private final double[] stakeHeight = new double[STAKES];
	/**
	 * Field initializers run after super(...) returns, so they read the duration it stored. With a
	 * 44-tick duration: tapEnd 8, rippleEnd 24, catchEnd 32, moveEnd 44. With 10 ticks the floors
	 * win: 3, 9, 13 and 19, so a phase can outlast the duration.
	 */
	private final int tapEnd = Math.max(3, Math.min(TAP_END, Math.round(this.duration * TAP_FRACTION)));
	private final int rippleEnd = Math.max(this.tapEnd + 6, Math.min(RIPPLE_END, Math.round(this.duration * RIPPLE_FRACTION)));
	private final int climbStart = this.rippleEnd;
	private final int climbTicks;
	private final int catchEnd = Math.max(this.climbStart + 4, Math.min(CATCH_END, Math.round(this.duration * CATCH_FRACTION)));
	private final int moveEnd;

	private Vec3 feetAnchor;
	private double userSpan;
	private boolean tapped;
	private boolean caught;
	private float lock;

	ThunderWaveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.climbTicks = this.catchEnd - this.climbStart;
		this.moveEnd = Math.max(this.catchEnd + 6, Math.min(MOVE_END, this.duration));
		for (int i = 0; i < STAKES; i++) {
			this.stakeSeed[i] = this.rnd.nextLong();
			this.stakeHeight[i] = 0.55D + this.rnd.nextDouble() * 0.55D;
		}
	}

	/** Ground datum: user’s foot plane / floor under the target. */
	private double fieldY() {
		// Clamps the ground between 0.4 below the source and max(1, size*1.2) below it. Example:
		// source.y 65, box size 0.6, target minY 60 gives floor 64, and max(64, min(60, 64.6))
		// returns 64.
		double floor = this.source.y - Math.max(1.0D, this.targetBox.getSize() * 1.2D);
		return Math.max(floor, Math.min(this.targetBox.minY, this.source.y - 0.4D));
	}

	/** Span of the caster, fixed on the first tick once known. */
	private double userSpan() {
		// Until onTick stores a positive span, this recomputes it from the current ground height
		// each call.
		return this.userSpan > 0.0D ? this.userSpan : Math.max(1.0D, (this.source.y - fieldY()) * 1.6D);
	}

	private Vec3 userFeet() {
		// The anchor pins only x and z; the height is recomputed from fieldY on every call.
		return this.feetAnchor == null ? new Vec3(this.source.x, fieldY() + FLOOR_LIFT, this.source.z)
			: new Vec3(this.feetAnchor.x, fieldY() + FLOOR_LIFT, this.feetAnchor.z);
	}

	private Vec3 targetFeet() {
		return new Vec3(this.targetCenter.x, fieldY() + FLOOR_LIFT, this.targetCenter.z);
	}

	private double bodyRadius() {
		return Math.max(0.5D, this.targetBox.getSize() * 0.5D);
	}

	private double frontHalfWidth() {
		return Math.max(2.0D, Math.max(this.targetBox.getXsize(), this.targetBox.getZsize()) * 1.6D + userSpan() * 0.5D);
	}

	/** The rolling front’s centre — gliding from the caster toward the target. */
	private Vec3 frontAt(float t) {
		// Maps t linearly from tapEnd to rippleEnd onto 0..1 and clamps it there, so the front
		// waits at the caster before the ripple and parks at the target after. With 8 and 24, t =
		// 16 gives the midpoint.
		float k = Math.max(0.0F, Math.min(1.0F, (t - this.tapEnd) / (this.rippleEnd - this.tapEnd)));
		return userFeet().lerp(targetFeet(), k);
	}

	/** Stake i’s footing — arced across the front’s width, bulging forward. */
	private Vec3 stakeFoot(int i, float t) {
		// Spreads f over -1..1 across the stakes. The middle stake (i = 5, f = 0) bows forward the
		// most, and the two end stakes do not bow at all.
		double f = ((double) i / (STAKES - 1)) * 2.0D - 1.0D;
		double bow = (1.0D - f * f) * Math.max(0.3D, bodyRadius() * 0.45D);
		return frontAt(t).add(aroundAim(0.0D).scale(f * frontHalfWidth()))
			.add(new Vec3(this.dir.x, 0.0D, this.dir.z).normalize().scale(bow));
	}

	@Override
	protected void onTick() {
		// Captured once, on the first tick, so later calls to userSpan and userFeet use fixed
		// values.
		if (this.feetAnchor == null) {
			this.userSpan = Math.max(1.0D, (this.source.y - fieldY()) * 1.6D);
			this.feetAnchor = new Vec3(this.source.x, fieldY(), this.source.z);
		}
		if (this.age <= this.tapEnd) {
			tapAct();
		} else if (this.age <= this.rippleEnd) {
			rippleAct();
		} else if (this.age <= this.catchEnd) {
			climbAct();
		} else {
			paralysisAct();
		}
		// A jump is dropped once more than JUMP_LIFE ticks old. This runs after the phase action,
		// so a jump added this tick survives.
		this.jumps.removeIf(j -> this.age - j.born > JUMP_LIFE);
	}

	private void tapAct() {
		if (!this.tapped) {
			this.tapped = true;
			stompSelf(1.0F);
			sound(this.source, SoundEvents.BEACON_POWER_SELECT, 0.65F, 1.55F);
			sound(userFeet(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 0.6F);
			sound(userFeet(), SoundEvents.COPPER_BULB_TURN_ON, 0.6F, 0.75F);
		}
		// Every other tick, a mote rises from a ring whose radius widens with age, 0.4 spans at
		// age 0 plus 0.1 per tick.
		if (this.age % 2 == 0) {
			Vec3 at = MoveFxDraw.onFlatRing(userFeet(), (float) (userSpan() * (0.4D + this.age * 0.1D)),
				this.rnd.nextDouble() * Math.PI * 2.0D);
			mote(at, new Vec3(0.0D, 0.09D, 0.0D).add(jitter(0.03D)), 10, 0.048F * this.scale, VOLT, PALE_VIOLET, -0.004F, 0.95F);
		}
		if (this.age == 3) {
			sound(userFeet(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.45F, 1.65F);
		}
	}

	private void rippleAct() {
		if (this.age == this.tapEnd + 1) {
			sound(userFeet(), SoundEvents.CONDUIT_ACTIVATE, 0.55F, 1.45F);
			sound(userFeet(), SoundEvents.COPPER_HIT, 0.5F, 1.3F);
			thrustSelf(0.0F);
		}
		// Stake seeds change only on even ticks, so each bolt keeps its shape for two ticks of
		// render frames and then flickers to a new one.
		if (this.age % 2 == 0) {
			for (int i = 0; i < STAKES; i++) {
				this.stakeSeed[i] = this.rnd.nextLong();
			}
			Vec3 at = frontAt(this.age);
			sound(at, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.3F, 1.25F + this.rnd.nextFloat() * 0.5F);
			if (this.age % 6 == 0) {
				sound(at, SoundEvents.COPPER_HIT, 0.32F, 1.55F + this.rnd.nextFloat() * 0.3F);
			}
		}
		// Picks FRONT_RESEED random stakes per tick, with repeats possible, and emits a mote at
		// each one's current foot.
		for (int i = 0; i < FRONT_RESEED; i++) {
			int s = this.rnd.nextInt(STAKES);
			Vec3 foot = stakeFoot(s, this.age);
			mote(foot, new Vec3(0.0D, 0.1D + this.rnd.nextDouble() * 0.06D, 0.0D).add(jitter(0.05D)),
				9 + this.rnd.nextInt(5), 0.045F * this.scale, VOLT, WHITE, -0.004F, 0.94F);
		}
		if (this.age % 4 == 0) {
			puff(frontAt(this.age).add(jitter(frontHalfWidth() * 0.5D)).add(0.0D, 0.08D, 0.0D),
				new Vec3(0.0D, 0.03D, 0.0D), 18 + this.rnd.nextInt(8), 0.2F, 0.028F, GRIT, 0.18F);
		}
	}

	private void climbAct() {
		// The catch burst fires once, on the first climb tick after rippleEnd.
		if (!this.caught) {
			this.caught = true;
			sound(this.impactPoint, SoundEvents.CONDUIT_ATTACK_TARGET, 0.75F, 1.35F);
			sound(this.impactPoint, SoundEvents.COPPER_BULB_TURN_ON, 0.65F, 1.1F);
			sound(this.impactPoint, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.5F, 1.7F);
			traumaNear(0.18F, 20.0D);
			strikeTarget(0.4F, AbstractMoveFx.React.CONVULSE);
			for (int i = 0; i < 14; i++) {
				Vec3 out = aroundAim(this.rnd.nextDouble() * Math.PI * 2.0D).add(jitter(0.4D)).normalize();
				mote(onTargetBody(), out.scale(0.12D + this.rnd.nextDouble() * 0.18D).add(0.0D, 0.08D, 0.0D),
					13 + this.rnd.nextInt(8), 0.055F * this.scale, WHITE, VOLT, 0.01F, 0.94F);
			}
		}
		// The renderer reads lock to set the cage alpha. It ramps from 0 at climbStart to 1 at
		// catchEnd; with 24 and 8 climb ticks, age 28 gives 0.5.
		this.lock = Math.min(1.0F, (this.age - this.climbStart) / (float) this.climbTicks);
		if (this.age % FRONT_RESEED == 0) {
			mote(onTargetBody(), jitter(0.05D), 8, 0.05F * this.scale, VOLT, PALE_VIOLET, 0.0F, 0.92F);
			sound(this.targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 0.24F, 1.45F + this.rnd.nextFloat() * 0.4F);
		}
		if (this.age == this.catchEnd) {
			sound(this.targetCenter, SoundEvents.COPPER_BULB_TURN_ON, 0.55F, 1.55F);
			sound(this.targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.4F, 1.85F);
		}
	}

	private void paralysisAct() {
		// Decays the lock by 1.5% per tick but never below 0.35, so the cage stays visible through
		// paralysis.
		this.lock = Math.max(0.35F, this.lock * 0.985F);
		// corner-to-corner lightning, fitful and continuing until just before the end
		if (this.age % JUMP_PERIOD == 0 && this.jumps.size() < MAX_JUMPS && this.age < this.moveEnd - 1) {
			AABB box = this.targetBox;
			// second corner is 3 to 6 steps around from the first
			int a = this.rnd.nextInt(8);
			// The offset is 3 to 6, so b never equals a. Example: a = 6 with nextInt 2 gives
			// (6+5)%8 = 3.
			int b = (a + 3 + this.rnd.nextInt(4)) % 8;
			Jump j = new Jump();
			j.from = corner(box, a);
			j.to = corner(box, b);
			j.seed = this.rnd.nextLong();
			j.born = this.age;
			this.jumps.add(j);
			sound(this.targetCenter, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.3F, 1.5F + this.rnd.nextFloat() * 0.55F);
		}
		if (this.age % (FRONT_RESEED * 2) == 0) {
			mote(onTargetBody(), jitter(0.05D), 8, 0.045F * this.scale, PALE_VIOLET, VOLT, 0.0F, 0.92F);
		}
		if (this.age % 6 == 0) {
			Vec3 g = targetFeet();
			mote(MoveFxDraw.onFlatRing(g, (float) (bodyRadius() * 1.1D), this.rnd.nextDouble() * Math.PI * 2.0D),
				new Vec3(0.0D, 0.06D, 0.0D), 10, 0.04F * this.scale, DULL_VOLT, VOLT, -0.003F, 0.95F);
		}
	}

	/**
	 * Bit 0 picks x, bit 1 picks y and bit 2 picks z, each choosing min when clear and max when
	 * set, so indices 0..7 cover the box's eight corners.
	 */
	private static Vec3 corner(AABB box, int i) {
		return new Vec3((i & 1) == 0 ? box.minX : box.maxX,
			(i & 2) == 0 ? box.minY : box.maxY,
			(i & 4) == 0 ? box.minZ : box.maxZ);
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// All four passes run every frame, and each one returns early outside its own time window.
		drawTap(buffer, cam, t);
		drawFront(buffer, cam, camLeft, camUp, t);
		drawCage(buffer, cam, camLeft, camUp, t);
		drawFootHoop(buffer, cam, t);
	}

	private void drawTap(VertexConsumer buffer, Vec3 cam, float t) {
		// Lingers 3 ticks past tapEnd, fading out linearly over that tail.
		if (t > this.tapEnd + 3) {
			return;
		}
		// k grows the rings: at k = 1 the outer radius is 2.45 spans and the inner is 1.7.
		float k = Math.min(1.0F, t / this.tapEnd);
		float a = (1.0F - k * 0.55F) * Math.min(1.0F, Math.max(0.0F, 1.0F - (t - this.tapEnd) / 3.0F)) * this.fade;
		Vec3 f = userFeet();
		FxGeometry.ring(buffer, cam, f.x, f.y, f.z, (float) (userSpan() * (0.35D + k * 2.1D)),
			0.32F * this.scale, VOLT, 0.60F * a, 36);
		FxGeometry.ring(buffer, cam, f.x, f.y + 0.01D, f.z, (float) (userSpan() * (0.2D + k * 1.5D)),
			0.14F * this.scale, WHITE, 0.45F * a, 28);
	}

	private void drawFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Drawn from tapEnd to rippleEnd+2. It fades in over 3 ticks and out over 2, and past
		// rippleEnd the stakes sit at the target because frontAt clamps there.
		if (t < this.tapEnd || t > this.rippleEnd + 2) {
			return;
		}
		float in = Math.min(1.0F, (t - this.tapEnd) / 3.0F);
		float out = Math.min(1.0F, Math.max(0.0F, 1.0F - (t - this.rippleEnd) / 2.0F));
		float a = in * out * this.fade;
		if (a <= 0.02F) {
			return;
		}
		double stand = Math.max(0.9D, bodyRadius() * 1.1D);
		float sheet = SHEET_HEIGHT * (float) stand;
		Vec3 prev = null;
		for (int i = 0; i < STAKES; i++) {
			Vec3 foot = stakeFoot(i, t);
			// The sine factor swings the height between 0.5 and 1.0 of stand*stakeHeight, with a
			// phase set per stake so the stakes bob out of step.
			double h = stand * this.stakeHeight[i] * (0.75D + 0.25D * Math.sin(t * 0.8D + i * 1.3D));
			Vec3 tip = foot.add(0.0D, h, 0.0D);
			// staked rod: a wide glow and a bright core
			FxGeometry.bolt(buffer, cam, camLeft, camUp, foot, tip, this.stakeSeed[i],
				0.11F * this.scale, VOLT, 0.28F * a, 4);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, foot, tip, this.stakeSeed[i],
				0.045F * this.scale, WHITE, 0.80F * a, 4);
			if (prev != null) {
				// the wall between neighbours: the main sheet, a fainter sheet stacked
				// above it, and a ground strip where their feet meet
				FxGeometry.wall(buffer, cam, prev, foot, sheet, VOLT, PALE_VIOLET, 0.42F * a, 0.0F);
				FxGeometry.wall(buffer, cam, prev.add(0.0D, sheet, 0.0D), foot.add(0.0D, sheet, 0.0D),
					(float) (stand * 0.5D), VOLT, PALE_VIOLET, 0.16F * a, 0.0F);
				FxGeometry.wall(buffer, cam, prev.add(0.0D, 0.01D, 0.0D), foot.add(0.0D, 0.01D, 0.0D),
					0.06F * (float) stand, WHITE, VOLT, 0.60F * a, 0.25F * a);
				// a thin arc from the previous stake's foot to this stake's tip
				FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, tip, this.stakeSeed[i],
					0.035F * this.scale, WHITE, 0.50F * a, 3);
			}
			// Walls and arcs join each stake to the one before it, so the first stake draws only
			// its rod.
			prev = foot;
		}
	}

	private void drawCage(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (this.lock <= 0.02F) {
			return;
		}
		// Climb comes from the render time, while alpha comes from the tick-set lock, so the bars
		// can grow smoothly between ticks.
		float climb = Math.min(1.0F, Math.max(0.0F, (t - this.climbStart) / (float) this.climbTicks));
		float a = this.lock * this.fade;
		AABB box = this.targetBox;
		float bar = 0.045F * (float) Math.max(1.0D, bodyRadius()) * this.scale;
		// edges race up from the feet to the crown
		for (int i = 0; i < 4; i++) {
			// Maps i = 0..3 to corners 0, 1, 4 and 5, the four with the y bit clear; OR with 2
			// gives the top corner above each.
			int lo = (i & 1) | ((i & 2) << 1);
			Vec3 bottom = corner(box, lo);
			Vec3 top = corner(box, lo | 2);
			Vec3 grown = bottom.lerp(top, climb);
			FxGeometry.cylinder(buffer, cam, bottom, grown, bar, bar,
				CAGE_SIDES, VOLT, WHITE, 0.85F * a, 0.85F * a);
		}
		// The rings, keystones and jump bolts appear only once the edges are 92% grown.
		if (climb < 0.92F) {
			return;
		}
		// then the two box rings close and the keystones snap the cage shut
		float ring = (climb - 0.92F) / 0.08F;
		for (int level = 0; level < 2; level++) {
			int up = level == 0 ? 0 : 2;
			// 0, 1, 5 and 4 walk the four corners of one face in order around it, and up = 2 moves
			// the loop to the top face.
			int[] loop = {0 | up, 1 | up, 5 | up, 4 | up};
			for (int i = 0; i < 4; i++) {
				Vec3 from = corner(box, loop[i]);
				Vec3 to = corner(box, loop[(i + 1) % 4]);
				FxGeometry.cylinder(buffer, cam, from, from.lerp(to, ring), bar * 0.85F, bar * 0.85F,
					CAGE_SIDES, VOLT, PALE_VIOLET, 0.75F * a, 0.75F * a);
			}
		}
		for (int i = 0; i < 8; i++) {
			Vec3 c = corner(box, i);
			FxGeometry.sphereBand(buffer, cam, c, new Vec3(0.0D, 1.0D, 0.0D),
				bar * 2.6F * ring, -POLE, POLE, 1, 7, WHITE, VOLT, 0.90F * a, 0.45F * a);
		}
		// corner-to-corner bursts across the cage
		for (Jump j : this.jumps) {
			// Fades a jump out over 4 ticks from its birth, clamped at zero.
			float life = 1.0F - (t - j.born) / 4.0F;
			if (life <= 0.0F) {
				continue;
			}
			FxGeometry.bolt(buffer, cam, camLeft, camUp, j.from, j.to, j.seed,
				0.09F * this.scale, PALE_VIOLET, 0.35F * life * this.fade, 5);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, j.from, j.to, j.seed,
				0.035F * this.scale, WHITE, 0.85F * life * this.fade, 5);
		}
	}

	private void drawFootHoop(VertexConsumer buffer, Vec3 cam, float t) {
		if (t < this.catchEnd) {
			return;
		}
		// Fades in over 4 ticks after catchEnd.
		float in = Math.min(1.0F, (t - this.catchEnd) / 4.0F);
		float a = in * this.fade;
		if (a <= 0.02F) {
			return;
		}
		Vec3 g = targetFeet();
		double turn = Math.sin(t * 0.18D);
		// The outer and inner hoop radii swing in opposite directions with the same sine,
		// 1.05±0.08 and 0.72∓0.06 of the body radius.
		FxGeometry.ring(buffer, cam, g.x, g.y, g.z, (float) (bodyRadius() * (1.05D + 0.08D * turn)),
			0.22F * this.scale, DULL_VOLT, 0.55F * a, 30);
		FxGeometry.ring(buffer, cam, g.x, g.y + 0.01D, g.z, (float) (bodyRadius() * (0.72D - 0.06D * turn)),
			0.09F * this.scale, VOLT, 0.35F * a, 24);
	}
}
