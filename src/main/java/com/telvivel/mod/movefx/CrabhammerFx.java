/*
 * Times and draws a claw-hammer effect in four phases. Each tick, onTick compares age with three
 * phase boundaries rescaled from a 50-tick plan. The phase acts update shared state that the
 * render passes read every frame: pressure, burst, drain, the rope of tooth positions, one-shot
 * flags and the crater. Claw placement is never stored; knuckleAt recomputes it from the user's
 * box, the horizontal facing and the tick, so ticking and rendering agree. When hasHands() is
 * true, the live hand replaces the computed claw, renderDark skips the shell and a hand edge
 * replaces the rope.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Water-claw hammer effect. A shell claw rises from the user while water spirals up into it, swings
 * over in a driving arc that trails a foam rope, slams into the ground at the impact point with a
 * splash burst of jets, rings and spray, then sheds draining water sheets as it shrinks back.
 * <p>
 * Phases:
 * <ul>
 *   <li><b>Raise</b> -- the claw grows and cocks back with a slight shake; water motes and intake
 *   spirals are drawn toward it while pressure builds.</li>
 *   <li><b>Drive</b> -- the claw swings forward and down; its leading tooth leaves a ribbon trail.</li>
 *   <li><b>Hammer</b> -- the jaws snap shut, the target is struck and a water burst erupts from the crater.</li>
 *   <li><b>Sheet</b> -- water sheets drain off the claw while it shrinks.</li>
 * </ul>
 */
final class CrabhammerFx extends AbstractMoveFx {

	/**
	 * Packed colour ints: the SHELL tones feed renderDark and shellSlab, and the water and foam
	 * tones feed motes, puffs and the water geometry.
	 */
	private static final int SHELL_RED = -2736084;
	private static final int SHELL_DARK = -9758190;
	private static final int SHELL_PALE = -1007476;
	private static final int WATER = -11028225;
	private static final int WATER_DEEP = -15048792;
	private static final int FOAM = -1378049;

	/**
	 * Phase ends are set against a NOMINAL-tick timeline and rescaled to the real duration by
	 * beat().
	 */
	private static final int NOMINAL = 50;
	private static final int RAISE_END = 14;
	private static final int DRIVE_END = 24;
	private static final int HAMMER_END = 34;

	/**
	 * Radians from straight up toward forward, as armDir uses them: zero points up, negative leans
	 * back past the shoulder, and STRIKE_ANGLE points forward and down.
	 */
	private static final double READY_ANGLE = 0.45;
	private static final double COCKED_ANGLE = -1.75;
	private static final double STRIKE_ANGLE = 2.3;

	/**
	 * Claw size as a fraction of the user's span: it grows from {@code CLAW_SMALL} to {@code CLAW_FULL}
	 * during the raise and shrinks back to {@code CLAW_SMALL} after the hammer phase.
	 */
	private static final float CLAW_SMALL = 0.45f;
	private static final float CLAW_FULL = 1.55f;
	/**
	 * Total angle between the jaws; each jaw swings half of it to either side of the bite axis.
	 */
	private static final double GAPE_WIDE = 0.78;
	private static final double GAPE_SHUT = 0.05;
	private static final int SNAP_TICKS = 2;

	/**
	 * TEETH counts teeth per jaw, SPEARS the burst jets, SHEETS the drain ribbons, and ROPE_POINTS
	 * caps how many trail positions are kept.
	 */
	private static final int TEETH = 3;
	private static final int SPEARS = 14;
	private static final int SHEETS = 6;
	private static final int ROPE_POINTS = 9;
	/**
	 * Compared against a squared distance in drawRope, so the trail must span about 0.55 units
	 * before it is drawn.
	 */
	private static final double ROPE_MIN_SPAN = 0.3;
	private static final int SHELL_SIDES = 10;

	private static final int SWELL_RINGS = 3;
	private static final int SWELL_SIDES = 12;

	/**
	 * About a quarter turn; a band from -POLE to POLE spans pole to pole, and one from 0 to POLE
	 * is a dome.
	 */
	private static final float POLE = 1.5708f;

	private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0.0D, 1.0D, 0.0D);

	/**
	 * May be null or removed, in which case body() builds a box around source instead.
	 */
	private final Entity user;
	/**
	 * Positions of the leading tooth, newest first, trimmed to ROPE_POINTS during the drive and
	 * emptied at the strike.
	 */
	private final Deque<Vec3> rope = new ArrayDeque<>();
	/**
	 * Ground height taken from the fallback target point; every floor clamp and every ground-level
	 * effect uses it.
	 */
	private final double fieldY;

	/**
	 * Phase end ticks from the constructor; driveEnd and hammerEnd are forced to be at least 5 and
	 * 6 ticks past the previous end.
	 */
	private final int raiseEnd;
	private final int driveEnd;

	private final int hammerEnd;

	/**
	 * Charge level from 0 to 1; it rises in raise, is pinned at 1 in drive, and falls 0.06 per
	 * tick while sheeting.
	 */
	private float pressure;

	/**
	 * Set to 1 at the strike and multiplied by 0.86 each tick; drawBurst runs while it is above
	 * 0.03, which takes about two dozen ticks.
	 */
	private float burst;

	/**
	 * Rises 0.06 per tick while sheeting, so the sheets fade and droop out in 17 ticks.
	 */
	private float drain;
	/**
	 * One-shot flags; each phase's opening sounds play only on the first tick that sets its flag.
	 */
	private boolean flooding;
	private boolean swinging;
	private boolean struck;
	private boolean sheeting;
	/**
	 * Age at the strike; it stays -1 until hammerAct runs.
	 */
	private int strikeTick = -1;

	private Vec3 crater = Vec3.ZERO;

	/**
	 * Worked example: with durationTicks 10, beat gives raise 3, then drive max(8, 5) = 8 and
	 * hammer max(14, 7) = 14, so short effects keep minimum phase lengths.
	 */
	CrabhammerFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		this.fieldY = targetFallback.y;
		this.raiseEnd = beat(RAISE_END);
		this.driveEnd = Math.max(this.raiseEnd + 5, beat(DRIVE_END));
		this.hammerEnd = Math.max(this.driveEnd + 6, beat(HAMMER_END));
	}

	/**
	 * Rounds nominal × duration / 50, never below 1; for example, 14 over 25 ticks gives 7.
	 */
	private int beat(int nominal) {
		return Math.max(1, Math.round(nominal * this.duration / (float) NOMINAL));
	}

	/**
	 * The fallback box reaches 1.2 below and 0.4 above source and is 1.2 wide, so it sits mostly
	 * below the source point.
	 */
	private AABB body() {
		return (this.user != null && !this.user.isRemoved()) ? drawnBox(this.user) : new AABB(this.source.subtract(0.6D, 1.2D, 0.6D), this.source.add(0.6D, 0.4D, 0.6D));
	}

	/**
	 * Floored at 0.9 so that tiny users still get a visible claw.
	 */
	private double span() {
		return Math.max(0.9D, body().getSize());
	}

	/**
	 * Uses only the horizontal part of dir and falls back to +X when dir is nearly vertical.
	 */
	private Vec3 forward() {
		Vec3 flat = new Vec3(this.dir.x, 0.0D, this.dir.z);
		return (flat.lengthSqr() < 1.0E-6D) ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();
	}

	/**
	 * Horizontal side axis, perpendicular to forward; the jaws hinge about it and sheets spread
	 * along it.
	 */
	private Vec3 lateral() {
		Vec3 s = forward().cross(UP);
		return (s.lengthSqr() < 1.0E-6D) ? new Vec3(0.0D, 0.0D, 1.0D) : s.normalize();
	}

	/**
	 * Smoothstep: ease(0) = 0, ease(0.5) = 0.5 and ease(1) = 1, with zero slope at both ends.
	 */
	private static float ease(float k) {
		return k * k * (3.0f - 2.0f * k);
	}

	/**
	 * The default shoulder sits 0.45 box heights above the box centre and 0.12 span forward;
	 * orbAnchor receives it as the fallback and returns the anchor that is used.
	 */
	private Vec3 shoulder() {
		AABB box = body();
		Vec3 fallback = box.getCenter().add(0.0D, box.getYsize() * 0.45D, 0.0D).add(forward().scale(span() * 0.12D));
		return orbAnchor(fallback);
	}

	private float armLength() {
		return (float) (span() * 1.6D);
	}

	/**
	 * During raise the size eases from 0.45 to 1.55 span; at half the raise, ease gives 0.5, so
	 * the size is 1.0 span. With hands, it stays at 0.45.
	 */
	private float clawSize(float ticks) {
		if (hasHands())
			return (float) span() * CLAW_SMALL;
		float k = (ticks <= this.raiseEnd) ? ease(Math.max(0.0f, Math.min(1.0f, ticks / (float) this.raiseEnd))) : 1.0f;
		float full = CLAW_SMALL + (CLAW_FULL - CLAW_SMALL) * k;
		// Shrinking starts only after a strike and past hammerEnd, and takes max(6, 0.3 ×
		// duration) ticks to get back to CLAW_SMALL.
		float shrink = this.struck ? Math.min(1.0f, Math.max(0.0f, (ticks - this.hammerEnd) / Math.max(6.0f, this.duration * 0.3f))) : 0.0f;
		return (float) span() * (full + (CLAW_SMALL - full) * ease(shrink));
	}

	/**
	 * Raise eases back from 0.45 to -1.75 with a wobble that grows with progress; drive then
	 * swings to 2.3.
	 */
	private double armAngle(float ticks) {
		if (ticks <= this.raiseEnd) {
			float k = ease(Math.max(0.0f, Math.min(1.0f, ticks / this.raiseEnd)));
			double shake = Math.sin(ticks * 0.9D) * 0.1D * k;
			return READY_ANGLE + (COCKED_ANGLE - READY_ANGLE) * k + shake;
		}
		if (ticks <= this.driveEnd) {
			float k = Math.max(0.0f, Math.min(1.0f, (ticks - this.raiseEnd) / Math.max(1, this.driveEnd - this.raiseEnd)));
			// The squared progress makes the swing accelerate; halfway through the drive the angle
			// is -1.75 + 4.05 × 0.25 ≈ -0.74.
			return COCKED_ANGLE + (STRIKE_ANGLE - COCKED_ANGLE) * (k * k);
		}
		return STRIKE_ANGLE;
	}

	/**
	 * Mixes up and forward by cos and sin of the arm angle, so the arm stays in the vertical plane
	 * of the facing.
	 */
	private Vec3 armDir(float ticks) {
		double a = armAngle(ticks);
		return UP.scale(Math.cos(a)).add(forward().scale(Math.sin(a))).normalize();
	}

	/**
	 * A live main-hand position wins when it exists; otherwise the claw sits armLength along
	 * armDir from the shoulder.
	 */
	private Vec3 knuckleAt(float ticks) {
		Vec3 live = hasHands() ? mainHand(null) : null;
		if (live != null)
			return live;
		Vec3 at = shoulder().add(armDir(ticks).scale(armLength()));
		double clear = this.fieldY + clawSize(ticks) * 0.35D;
		// Keeps the claw 0.35 claw sizes above the ground; after the drive it also rests no lower
		// than the top of the target box, so the hammer lands on the target.
		double floor = Math.max(clear, (ticks > this.driveEnd) ? targetBox.maxY : clear);
		return (at.y < floor) ? new Vec3(at.x, floor, at.z) : at;
	}

	/**
	 * Wide until the strike, then eases shut over SNAP_TICKS; one tick after the strike, k = 0.5
	 * gives 0.78 + (0.05 − 0.78) × 0.5 = 0.415.
	 */
	private double gape(float ticks) {
		if (!this.struck)
			return GAPE_WIDE;
		float k = Math.min(1.0f, Math.max(0.0f, (ticks - this.strikeTick) / SNAP_TICKS));
		return GAPE_WIDE + (GAPE_SHUT - GAPE_WIDE) * ease(k);
	}

	private Vec3 hinge() {
		return lateral();
	}

	/**
	 * The jaw plane's up vector is hinge × axis; when the two are parallel, it falls back to UP.
	 */
	private Vec3 planeUp(Vec3 axis) {
		Vec3 u = hinge().cross(axis);
		return (u.lengthSqr() < 1.0E-6D) ? UP : u.normalize();
	}

	/**
	 * Rotates axis by a within the plane perpendicular to the hinge; a negative angle tilts toward
	 * planeUp's opposite side.
	 */
	private Vec3 swung(Vec3 axis, double a) {
		return axis.scale(Math.cos(a)).add(planeUp(axis).scale(Math.sin(a))).normalize();
	}

	private Vec3 biteAxis(float ticks) {
		return armDir(ticks);
	}

	/**
	 * Without hands this is the tip of the upper jaw: the same -gape/2 swing that renderDark uses,
	 * at 1.3 claw sizes, which is the jaw length. With hands, it offsets the hand along the sweep
	 * in either direction.
	 */
	private Vec3 leadingTooth(float ticks) {
		if (hasHands()) {
			Vec3 live = knuckleAt(ticks);
			Vec3 sweep = handSweep(1, 200L);
			if (sweep == null)
				sweep = handSweep(-1, 200L);
			return aboveFloor((sweep == null) ? live : live.add(sweep.scale((double) clawSize(ticks))));
		}
		Vec3 axis = biteAxis(ticks);
		return aboveFloor(knuckleAt(ticks).add(swung(axis, -gape(ticks) / 2.0D).scale(clawSize(ticks) * 1.3D)));
	}

	/**
	 * Keeps points 0.08 above fieldY so that trails and sheets never sink below the ground.
	 */
	private Vec3 aboveFloor(Vec3 p) {
		return (p.y < this.fieldY + 0.08D) ? new Vec3(p.x, this.fieldY + 0.08D, p.z) : p;
	}

	/**
	 * The phase calls are not exclusive: at age == driveEnd, driveAct runs and then hammerAct
	 * fires in the same tick, and sheetAct follows from hammerEnd + 1 on.
	 */
	@Override
	protected void onTick() {
		if (this.age <= this.raiseEnd) {
			raiseAct();
		} else if (this.age <= this.driveEnd) {
			driveAct();
		}
		if (this.age >= this.driveEnd && !this.struck)
			hammerAct();
		if (this.struck && this.age > this.hammerEnd)
			sheetAct();
		// Burst decays every tick, including the strike tick itself, so the first frame after the
		// strike draws it at 0.86.
		this.burst *= 0.86f;
	}

	private void raiseAct() {
		if (!this.flooding) {
			this.flooding = true;
			sound(body().getCenter(), SoundEvents.CONDUIT_ACTIVATE, 0.8f, 0.7f);
			sound(body().getCenter(), SoundEvents.BOTTLE_FILL, 0.7f, 0.55f);
			sound(body().getCenter(), SoundEvents.SHIELD_BLOCK, 0.5f, 0.6f);
		}
		gatherSelf(1.0f);
		// Step of 1/max(2, raiseEnd), so pressure reaches 1 by the end of the raise and never
		// divides by zero or one.
		this.pressure = Math.min(1.0f, this.pressure + 1.0f / Math.max(2, this.raiseEnd));
		if (this.age % 3 == 0)
			sound(knuckleAt(this.age), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.45f, 0.6f + this.pressure * 0.9f);
		Vec3 claw = knuckleAt(this.age);
		Vec3 feet = new Vec3(body().getCenter().x, this.fieldY + 0.08D, body().getCenter().z);
		for (int i = 0; i < 4; i++) {
			double a = this.rnd.nextDouble() * Math.PI * 2.0D;
			// Each mote starts on a random ground ring 0.9 to 1.7 spans from the feet, up to half
			// a span high, and is aimed at the claw.
			Vec3 from = MoveFxDraw.onFlatRing(feet, (float) (span() * (0.9D + this.rnd.nextDouble() * 0.8D)), a).add(0.0D, this.rnd.nextDouble() * span() * 0.5D, 0.0D);
			mote(from, claw.subtract(from).normalize().scale(0.16D + this.rnd.nextDouble() * 0.1D), 10 + this.rnd.nextInt(6), 0.06f * this.scale, WATER, FOAM, -0.002f, 0.96f);
		}
		traumaNear(0.05f * this.pressure, 20.0D);
	}

	private void driveAct() {
		this.pressure = 1.0f;
		if (!this.swinging) {
			this.swinging = true;
			thrustSelf(0.0f);
			sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.65f);
			sound(body().getCenter(), SoundEvents.BREEZE_WHIRL, 0.75f, 0.55f);
			sound(body().getCenter(), SoundEvents.BOAT_PADDLE_WATER, 0.6f, 0.5f);
		}
		Vec3 tooth = leadingTooth(this.age);
		// The newest tooth goes in at the head and the oldest drops off the tail, so the ribbon
		// runs from the claw backward.
		this.rope.addFirst(tooth);
		while (this.rope.size() > ROPE_POINTS)
			this.rope.removeLast();
		for (int i = 0; i < 3; i++)
			mote(tooth.add(jitter(clawSize(this.age) * 0.4D)), tooth.subtract(knuckleAt(this.age)).normalize().scale(0.06D).add(jitter(0.05D)), 10 + this.rnd.nextInt(6), 0.07f * this.scale, FOAM, WATER, 0.012f, 0.95f);
		if (this.age % 3 == 0)
			sound(tooth, SoundEvents.SPLASH_POTION_BREAK, 0.35f, 1.3f + this.rnd.nextFloat() * 0.3f);
		traumaNear(0.1f, 22.0D);
	}

	private void hammerAct() {
		this.struck = true;
		this.strikeTick = this.age;
		this.burst = 1.0f;
		// The crater is the impact point dropped to fieldY, so the burst stays on the ground even
		// when the target is raised.
		this.crater = new Vec3(this.impactPoint.x, this.fieldY, this.impactPoint.z);
		sound(this.crater, SoundEvents.IRON_GOLEM_ATTACK, 1.0f, 0.8f);
		sound(this.crater, SoundEvents.SHIELD_BLOCK, 0.9f, 0.5f);
		sound(this.crater, SoundEvents.GENERIC_SPLASH, 1.0f, 0.6f);
		sound(this.crater, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.1f);
		sound(this.crater, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 1.2f);
		traumaNear(0.8f, 36.0D);
		strikeTarget(1.5f, AbstractMoveFx.React.RATTLE);
		crushSelf();
		// The 38 ground jets fan out in random horizontal directions, with roughly one in three
		// foam-coloured.
		for (int i = 0; i < 38; i++) {
			Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, this.rnd.nextDouble() * Math.PI * 2.0D);
			mote(this.crater.add(0.0D, 0.15D, 0.0D).add(jitter(0.5D)), out.scale(0.24D + this.rnd.nextDouble() * 0.4D).add(0.0D, 0.22D + this.rnd.nextDouble() * 0.26D, 0.0D), 16 + this.rnd.nextInt(14), 0.08f + this.rnd.nextFloat() * 0.05f, (this.rnd.nextInt(3) == 0) ? FOAM : WATER, WATER_DEEP, 0.03f, 0.95f);
		}
		for (int i = 0; i < 22; i++) {
			Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, this.rnd.nextDouble() * Math.PI * 2.0D);
			mote(onTargetBody(), out.scale(0.18D + this.rnd.nextDouble() * 0.26D).add(0.0D, 0.16D, 0.0D), 14 + this.rnd.nextInt(10), 0.07f * this.scale, FOAM, WATER, 0.026f, 0.94f);
		}
		for (int i = 0; i < 10; i++)
			puff(this.crater.add(jitter(span() * 0.9D)).add(0.0D, 0.12D, 0.0D), new Vec3(0.0D, 0.06D, 0.0D).add(jitter(0.04D)), 26 + this.rnd.nextInt(12), 0.42f, 0.06f, WATER_DEEP, 0.24f);
		// Clearing the rope and setting struck both stop the trail from drawing after the hit.
		this.rope.clear();
	}

	private void sheetAct() {
		if (!this.sheeting) {
			this.sheeting = true;
			sound(body().getCenter(), SoundEvents.WATER_AMBIENT, 0.6f, 0.8f);
			sound(body().getCenter(), SoundEvents.PLAYER_SPLASH, 0.5f, 0.7f);
		}
		// Drain and pressure move in opposite directions at the same rate, so the pressure swell
		// fades as the sheets droop.
		this.drain = Math.min(1.0f, this.drain + 0.06f);
		this.pressure = Math.max(0.0f, this.pressure - 0.06f);
		Vec3 claw = knuckleAt(this.age);
		if (this.age % 2 == 0) {
			Vec3 at = claw.add(jitter(clawSize(this.age) * 0.8D));
			mote(aboveFloor(at), new Vec3(0.0D, -0.06D, 0.0D).add(jitter(0.02D)), 16 + this.rnd.nextInt(8), 0.05f * this.scale, WATER, FOAM, 0.014f, 0.97f);
		}
		if (this.age % 4 == 0)
			sound(claw, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.35f, 0.8f + this.rnd.nextFloat() * 0.5f);
	}

	/**
	 * Draw order runs pressure, intake, trail, burst, then sheets; each layer gates on its own
	 * flag or level, so several can overlap around the strike tick.
	 */
	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		drawPressure(buffer, cam, t);
		if (!this.struck)
			drawIntake(buffer, cam, t);
		if (this.swinging && !this.struck) {
			if (hasHands()) {
				drawEdge(buffer, cam, camLeft, camUp);
			} else {
				drawRope(buffer, cam, camLeft, camUp);
			}
		}
		if (this.burst > 0.03f)
			drawBurst(buffer, cam, camLeft, camUp, t);
		if (this.sheeting && this.drain < 1.0f)
			drawSheets(buffer, cam, camLeft, camUp, t);
	}

	/**
	 * Two nested swell spheres sit 0.35 claw sizes up the bite axis, with alpha scaled by pressure
	 * and fade.
	 */
	private void drawPressure(VertexConsumer buffer, Vec3 cam, float t) {
		if (this.pressure <= 0.03f)
			return;
		float size = clawSize(t);
		Vec3 knuckle = knuckleAt(t);
		Vec3 axis = biteAxis(t);
		float a = this.pressure * this.fade;
		FxGeometry.sphereBand(buffer, cam, knuckle.add(axis.scale(size * 0.35D)), axis, size * 0.86f, -POLE, POLE, SWELL_RINGS, SWELL_SIDES, WATER_DEEP, WATER, 0.22f * a, 0.34f * a);
		FxGeometry.sphereBand(buffer, cam, knuckle.add(axis.scale(size * 0.35D)), axis, size * 0.44f, -POLE, POLE, 2, SWELL_SIDES, WATER, FOAM, 0.3f * a, 0.45f * a);
	}

	private void drawIntake(VertexConsumer buffer, Vec3 cam, float t) {
		Vec3 feet = new Vec3(body().getCenter().x, this.fieldY + 0.05D, body().getCenter().z);
		Vec3 knuckle = knuckleAt(t);
		float climb = (float) Math.max(0.6D, knuckle.y - feet.y);
		// The intake fades out linearly over the 6 ticks after raiseEnd.
		float a = Math.max(0.0f, 1.0f - Math.max(0.0f, (t - this.raiseEnd) / 6.0f)) * this.fade;
		if (a <= 0.02f)
			return;
		FxGeometry.spiral(buffer, cam, feet.x, feet.y, feet.z, (float) span() * 0.95f, climb, 2.4f, t * 0.28f, (float) span() * 0.16f, WATER, 0.4f * a, 26, Math.min(1.0f, this.pressure + 0.25f));
		FxGeometry.spiral(buffer, cam, feet.x, feet.y, feet.z, (float) span() * 0.62f, climb, 3.2f, -t * 0.34f, (float) span() * 0.09f, FOAM, 0.28f * a, 26, Math.min(1.0f, this.pressure + 0.25f));
	}

	/**
	 * Tries the positive sweep direction first and draws the negative one only when edgeFlow
	 * returns false.
	 */
	private void drawEdge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
		float w = (float) span() * 0.22f;
		if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, w, WATER, FOAM, 0.85f * this.fade))
			edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, w, WATER, FOAM, 0.85f * this.fade);
	}

	/**
	 * Skips the trail until it holds at least three points and spans the minimum distance, which
	 * avoids a degenerate ribbon at the start of the swing.
	 */
	private void drawRope(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
		if (this.rope.size() < 3)
			return;
		if (this.rope.getFirst().distanceToSqr(this.rope.getLast()) < ROPE_MIN_SPAN)
			return;
		Vec3[] pts = this.rope.toArray(new Vec3[0]);
		float w = (float) span() * 0.4f;
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.12f, WATER, WATER_DEEP, 0.42f * this.fade, 0.0f);
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35f, w * 0.04f, FOAM, WATER, 0.6f * this.fade, 0.0f);
	}

	private void drawBurst(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float a = this.burst * this.fade;
		// Open runs from 0 to 1 as burst decays; at strike the ground ring has radius 0.9 span,
		// and it grows toward 5.3 spans.
		float open = 1.0f - this.burst;
		double s = span();
		Vec3 head = knuckleAt(t);

		Vec3 pad = this.crater.add(0.0D, 0.05D, 0.0D);
		FxGeometry.cylinder(buffer, cam, head, pad, (float) s * 0.7f, (float) s * 0.34f, 12, WATER_DEEP, WATER, 0.26f * a, 0.4f * a);
		FxGeometry.cylinder(buffer, cam, head, pad, (float) s * 0.3f, (float) s * 0.12f, 10, FOAM, FOAM, 0.55f * a, 0.7f * a);

		FxGeometry.ring(buffer, cam, pad.x, pad.y, pad.z, (float) (s * (0.9D + open * 4.4D)), (float) s * 0.42f, WATER, 0.5f * a, 28);

		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, this.impactPoint, (float) (s * (0.8D + open * 2.4D)), (float) s * 0.14f, FOAM, 0.45f * a, 26);

		float reach = (float) (s * (0.9D + open * 1.8D));
		for (int i = 0; i < SPEARS; i++) {
			// Fourteen steps of this angle make one full turn; strikeTick & 3 picks one of four
			// small offsets, so repeated strikes don't line up.
			double ang = i * 0.4487989505128276D + (((this.strikeTick & 3) * 0.12D));
			Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1.0f, ang);
			Vec3 base = new Vec3(this.crater.x, this.fieldY + 0.04D, this.crater.z).add(out.scale(reach));
			// Spear height scales with burst, so the jets flatten as they spread outward; the |sin
			// 2·ang| term varies their heights around the ring.
			Vec3 tip = base.add(out.scale(s * 0.55D)).add(0.0D, s * (0.9D + 0.5D * Math.abs(Math.sin(ang * 2.0D))) * this.burst, 0.0D);
			FxGeometry.shard(buffer, cam, base, tip, (float) s * 0.14f, WATER, FOAM, 0.7f * a);
		}

		FxGeometry.sphereBand(buffer, cam, new Vec3(this.crater.x, this.fieldY, this.crater.z), UP, reach * 0.95f, 0.0f, POLE, 2, 14, WATER, FOAM, 0.3f * a, 0.12f * a);
	}

	private void drawSheets(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float size = clawSize(t);
		Vec3 knuckle = knuckleAt(t);
		Vec3 axis = biteAxis(t);
		float a = (1.0f - this.drain) * this.fade;
		for (int i = 0; i < SHEETS; i++) {
			// Six sheets 60 degrees apart around the bite axis, turning slowly with t.
			double ang = i * 1.0471975511965976D + t * 0.04D;
			Vec3 out = planeUp(axis).scale(Math.cos(ang)).add(hinge().scale(Math.sin(ang)));
			Vec3[] pts = new Vec3[4];
			for (int k = 0; k < pts.length; k++) {
				double f = (double) k / (pts.length - 1);
				// Each sheet runs along the claw and outward, and drops by up to 1.9 claw sizes at
				// its far end as drain reaches 1.
				Vec3 at = knuckle.add(axis.scale(size * 0.5D * f)).add(out.scale((size * (0.75D + f * 0.25D)))).subtract(0.0D, (size * (0.4D + f * 1.5D)) * this.drain, 0.0D);
				pts[k] = aboveFloor(at);
			}
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, size * 0.34f, size * 0.05f, WATER, WATER_DEEP, 0.4f * a, 0.0F);
		}
	}

	/**
	 * The opaque shell is an arm cylinder from shoulder to knuckle, a ball at the knuckle, and two
	 * jaws swung half the gape each way.
	 */
	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (hasHands())
			return;
		float alpha = 0.94f * this.fade;
		if (alpha <= 0.02f)
			return;
		float size = clawSize(t);
		Vec3 knuckle = knuckleAt(t);
		Vec3 axis = biteAxis(t);
		double g = gape(t);
		FxGeometry.cylinder(fog, cam, shoulder(), knuckle, size * 0.28f, size * 0.46f, SHELL_SIDES, SHELL_DARK, SHELL_RED, alpha, alpha);
		FxGeometry.sphereBand(fog, cam, knuckle, axis, size * 0.52f, -POLE, POLE, 3, SHELL_SIDES, SHELL_DARK, SHELL_RED, alpha, alpha);
		drawJaw(fog, cam, knuckle, swung(axis, -g / 2.0D), size, alpha, true);
		drawJaw(fog, cam, knuckle, swung(axis, g / 2.0D), size, alpha, false);
	}

	private void drawJaw(VertexConsumer fog, Vec3 cam, Vec3 knuckle, Vec3 along, float size, float alpha, boolean upper) {
		Vec3 side = hinge();
		Vec3 up = planeUp(along);
		// The upper jaw faces down and the lower jaw faces up, so the teeth meet between them.
		Vec3 inward = upper ? up.scale(-1.0D) : up;
		float len = size * 1.3f;
		float thick = size * 0.34f;
		float wide = size * 0.42f;
		shellSlab(fog, cam, knuckle, along, up, side, len, thick, wide, 0.55f, alpha);

		// teeth point inward from each jaw toward the opposite one
		for (int i = 0; i < TEETH; i++) {
			// Teeth sit at 0.42, 0.66 and 0.90 of the jaw length and shorten from 0.34 to 0.24
			// claw sizes toward the tip.
			double k = 0.42D + i * 0.24D;
			Vec3 base = knuckle.add(along.scale(len * k)).add(inward.scale(thick * 0.55D));
			Vec3 tip = base.add(inward.scale((size * (0.34D - i * 0.05D)))).add(along.scale(size * 0.08D));
			FxGeometry.shard(fog, cam, base, tip, size * 0.1f, SHELL_PALE, SHELL_DARK, alpha);
		}
	}

	/** Draws a tapered box: bit 0 of a corner index picks root/tip, bit 1 the up side, bit 2 the lateral side. */
	private static void shellSlab(VertexConsumer fog, Vec3 cam, Vec3 root, Vec3 along, Vec3 up, Vec3 side, float length, float halfUp, float halfSide, float taper, float alpha) {
		// Corners with bit 0 set use the tip centre and are scaled by taper, so 0.55 narrows the
		// tip to 55 percent of the root.
		Vec3 tipC = root.add(along.scale(length));
		Vec3[] p = new Vec3[8];
		for (int i = 0; i < 8; i++) {
			boolean far = ((i & 1) != 0);
			float shrink = far ? taper : 1.0f;
			Vec3 base = far ? tipC : root;
			p[i] = base.add(up.scale(((i & 2) == 0) ? (-halfUp * shrink) : (halfUp * shrink))).add(side.scale(((i & 4) == 0) ? (-halfSide * shrink) : (halfSide * shrink)));
		}
		// By shared corner bits, the faces are the two lateral sides, the root and tip caps, then
		// the up side and the down side.
		int[][] faces = new int[][] { {
				0, 1, 3, 2
		}, {
				4, 6, 7, 5
		}, {
				0, 2, 6, 4
		}, {
				1, 5, 7, 3
		}, {
				2, 3, 7, 6
		}, {
				0, 4, 5, 1
		}
		};
		// Per-face blend from dark toward red, brightest on the up side and darkest underneath,
		// which gives a fixed fake lighting.
		float[] shade = new float[] { 0.55f, 0.35f, 0.85f, 0.45f, 1.0f, 0.22f };
		for (int f = 0; f < 6; f++) {
			int[] q = faces[f];
			int c = FxGeometry.lerpColor(SHELL_DARK, SHELL_RED, shade[f]);
			// The first and last vertex of each quad are darkened 30 percent toward SHELL_DARK to
			// give a gradient across the face.
			int cLow = FxGeometry.lerpColor(c, SHELL_DARK, 0.3f);
			FxGeometry.quadShaded(fog, cam, p[q[0]].x, p[q[0]].y, p[q[0]].z, cLow, alpha, p[q[1]].x, p[q[1]].y, p[q[1]].z, c, alpha, p[q[2]].x, p[q[2]].y, p[q[2]].z, c, alpha, p[q[3]].x, p[q[3]].y, p[q[3]].z, cLow, alpha);
		}
	}
}
