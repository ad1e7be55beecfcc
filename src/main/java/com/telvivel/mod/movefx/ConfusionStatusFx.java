/*
 * Runs a timed confusion effect on one entity, with every phase boundary scaled from its duration.
 * The constructor sets three tick boundaries that split the effect into phases. onTick plays the
 * sound and shake cues and picks spin and precession rates for the current phase. renderCore
 * rebuilds all the geometry each frame from the fractional time t. Ring size and height come from
 * the entity's box, widened by posed measurements that measure caches once per tick. Spin and
 * precession angles are stored as a base plus a rate times the ticks since the last rate change,
 * and onTick rebases them whenever a rate changes.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Confusion status effect. A ring of chips and stones orbits the target's head
 * on a tilted, precessing axis, with a spindle and a faint disc marking the
 * ring. Partway through, two offset outlines of the body split apart and slide
 * back together; then the ring leans further and spins faster for a beat before
 * slowing down and fading out.
 */
final class ConfusionStatusFx extends AbstractSelfFx {

	private static final int SICK = 0xFFD9E257, PALE_VIOLET = 0xFFBCA6F0,
			WRONG_WHITE = 0xFFF2EFD2, TRACK = 0xFF8E7BBE;

	/**
	 * Phase ends are tick positions on a 32-tick reference timeline, and beat rescales them to the
	 * real duration.
	 */
	private static final int NOMINAL = 32, TILT_END = 6, DOUBLE_END = 17, WRONG_END = 26;
	private static final int OBJECTS = 5, TUBE_SIDES = 3;
	/**
	 * The tilt reaches TILT_START plus the 0.27 lean that tiltAt adds, so 0.78 + 0.27 gives
	 * TILT_MAX of 1.05.
	 */
	private static final double TILT_START = 0.78, TILT_MAX = 1.05, PRECESS_BASE = 0.03, PRECESS_PEAK = 0.09,
			SPIN_BASE = 0.085, SPIN_PEAK = 0.18, RADIUS_FACTOR = 0.62, MIN_RADIUS = 0.6, MAX_RADIUS = 3.0,
			CLEARANCE = 0.30, HEAD_DROP = 0.10, OBJECT_SIZE = 0.22;
	private static final float OBJECT_FLOOR = 0.11F;
	private static final double CHIP_LENGTH = 1.7;
	private static final float BOULDER_ROUGH = 0.45F;
	private static final double DASH_ARC = 0.35, DASH_LAG = 0.26;
	private static final float DASH_WIDTH_MIN = 0.02F, DASH_WIDTH_FACTOR = 0.05F;

	private static final int FLOOR_SIDES = 20;
	private static final float FLOOR_RADIUS = 0.9F, FLOOR_ALPHA = 0.10F;
	private static final float SPINDLE_WIDTH = 0.045F;
	private static final double SPINDLE_REACH = 0.42;

	private static final int OUTLINE_SEGMENTS = 24;
	private static final double OUTLINE_PUSH = 1.06, OUTLINE_SPLIT = 0.26, OUTLINE_ROLL = 0.16;
	private static final float OUTLINE_WIDTH = 0.03F, OUTLINE_ALPHA = 0.75F;

	private static final float ARRIVE_STAGGER = 0.7F, ARRIVE_TICKS = 3F;
	private static final float OUT_STAGGER = 0.8F, OUT_TICKS = 2F;

	private final int tiltEnd, doubleEnd, wrongEnd;
	private final double[] objPhase = new double[OBJECTS];
	private final long[] objSeed = new long[OBJECTS];
	private final double[] tumble = new double[OBJECTS];
	private double spinBase, precessBase;
	private float spinRate, precessRate;
	private int rateSince;
	/**
	 * -1 and NaN mean no posed data: -1 never beats a box half-width, and a NaN comparison is
	 * always false, so the box value wins in both cases.
	 */
	private double posedReach = -1, posedTop = Double.NaN;
	/**
	 * The starting value can never equal age, so the first measure call always runs.
	 */
	private int measuredTick = Integer.MIN_VALUE;

	ConfusionStatusFx(Entity user, Vec3 feet, float scale, int durationTicks) {
		super(user, feet, scale, durationTicks);
		tiltEnd = beat(TILT_END);
		// Each phase lasts at least four ticks, and the divisions below never hit zero. For
		// duration 10, tiltEnd = 2, round(5.3125) = 5 is raised to 6, and round(8.125) = 8 is
		// raised to 10.
		doubleEnd = Math.max(tiltEnd + 4, beat(DOUBLE_END));
		wrongEnd = Math.max(doubleEnd + 4, beat(WRONG_END));
		for (int i = 0; i < OBJECTS; ++i) {
			// Each object's offset from its even slot stays within ±0.225 rad, which breaks up the
			// ring's regular spacing.
			objPhase[i] = (rnd.nextDouble() - 0.5) * 0.45;
			objSeed[i] = rnd.nextLong();
			tumble[i] = rnd.nextDouble() * Math.PI * 2.0;
		}
		attacker(user.getId());
	}

	private int beat(int nominal) {
		// A phase boundary is never earlier than tick 2.
		return Math.max(2, Math.round(duration * (nominal / (float) NOMINAL)));
	}

	private double halfWidth() {
		measure();
		double boxed = Math.max(body().getXsize(), body().getZsize()) * 0.5;
		// The result is the wider of the posed reach and half the box's larger horizontal side.
		return posedReach > boxed ? posedReach : boxed;
	}

	private double crownY() {
		measure();
		double lid = body().maxY;
		return posedTop > lid ? posedTop : lid;
	}

	/**
	 * Resets to the sentinels once per age, then reads reach and top from BodyVolume by the
	 * target's id. With no target, the box sizes are used.
	 */
	private void measure() {
		if (measuredTick == age)
			return;
		measuredTick = age;
		posedReach = -1;
		posedTop = Double.NaN;
		Entity e = targetEntity();
		if (e == null)
			return;
		BodyVolume.want(e.getId());
		posedReach = BodyVolume.reach(e.getId());
		posedTop = BodyVolume.top(e.getId());
	}

	private double radius() {
		// Dividing by cos(TILT_MAX) keeps the horizontal extent of the ring at full tilt clear of
		// the body. A half-width of 0.3 needs 0.6 / 0.4976 ≈ 1.21 before the clamp to [0.6, 3.0].
		double want = Math.max(size() * RADIUS_FACTOR, (halfWidth() + CLEARANCE) / Math.cos(TILT_MAX));
		return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, want));
	}

	private double tiltAt(float t) {
		double in = clamp01(t / tiltEnd);
		// The extra lean ramps in over the (doubleEnd, wrongEnd] phase. That phase is never empty,
		// thanks to the constructor's spacing.
		double lean = clamp01((t - doubleEnd) / (wrongEnd - doubleEnd));
		return TILT_START * in + 0.27 * lean;
	}

	private static double clamp01(double v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	private double precessAt(float t) {
		// The angle grows linearly from the base recorded at the last rebase.
		return precessBase + (t - rateSince) * precessRate;
	}

	private double spinAt(float t) {
		return spinBase + (t - rateSince) * spinRate;
	}

	private Vec3 axis(float t) {
		double tilt = tiltAt(t), p = precessAt(t);
		// The axis leans from +Y by the tilt, with the precession angle as its compass bearing.
		return new Vec3(Math.sin(tilt) * Math.cos(p), Math.cos(tilt), Math.sin(tilt) * Math.sin(p)).normalize();
	}

	private static Vec3[] plane(Vec3 axis) {
		// Builds two perpendicular unit vectors spanning the ring plane. It crosses with Z when
		// the axis is almost parallel to X.
		Vec3 u = axis.cross(new Vec3(1, 0, 0));
		if (u.lengthSqr() < 1.0E-6)
			u = axis.cross(new Vec3(0, 0, 1));
		u = u.normalize();
		return new Vec3[] { u, axis.cross(u).normalize() };
	}

	private Vec3 ringCenter() {
		double r = radius();
		// A shortfall is only possible once radius has hit the 3.0 clamp. The ring is then lifted
		// by that shortfall, capped at r·sin(TILT_MAX).
		double shortfall = halfWidth() + CLEARANCE - r * Math.cos(TILT_MAX);
		double lift = shortfall <= 0 ? 0 : Math.min(r * Math.sin(TILT_MAX), shortfall);
		Vec3 c = center();
		// The ring sits at the crown, lowered by 10% of the height.
		return new Vec3(c.x, crownY() + lift - height() * HEAD_DROP, c.z);
	}

	private Vec3 onTrack(Vec3 c, Vec3[] f, double r, double angle) {
		// The point at angle on a circle of radius r in the plane given by f.
		return c.add(f[0].scale(Math.cos(angle) * r)).add(f[1].scale(Math.sin(angle) * r));
	}

	@Override
	protected void onTick() {
		measure();
		if (age == 1) {
			sound(head(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.42F, 0.62F);
			sound(head(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.26F, 0.56F);
		}
		if (age == tiltEnd + 1)
			sound(head(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.24F, 0.53F);
		if (age == wrongEnd + 1)
			sound(head(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.28F, 0.58F);
		// Integer midpoint of the tilt-in phase, where the first screen shake happens.
		if (age == (tiltEnd + doubleEnd) / 2)
			traumaNear(0.07F, 12);
		if (age == wrongEnd + 1)
			traumaNear(0.05F, 12);

		// The fast phase covers ticks doubleEnd+1 through wrongEnd inclusive.
		boolean wrongTurn = age > doubleEnd && age <= wrongEnd;
		float wantSpin = (float) (wrongTurn ? SPIN_PEAK : SPIN_BASE);
		float wantPrecess = (float) (wrongTurn ? PRECESS_PEAK : PRECESS_BASE);
		// After the fast phase, spin drops to 0.051 and precession to 0.015, which is below the
		// base rates.
		if (age > wrongEnd) {
			wantSpin *= 0.6F;
			wantPrecess *= 0.5F;
		}
		// Rebase the accumulated angles so a rate change doesn't make the ring jump.
		if (wantSpin != spinRate || wantPrecess != precessRate) {
			// Because the new base is the angle at the old rate, the angle stays continuous at
			// age.
			spinBase = spinAt(age);
			precessBase = precessAt(age);
			rateSince = age;
			spinRate = wantSpin;
			precessRate = wantPrecess;
		}
		// Every sixth tick up to wrongEnd, a mote spawns at a random point on the ring.
		if (age % 6 == 0 && age <= wrongEnd) {
			Vec3 c = ringCenter();
			Vec3[] f = plane(axis(age));
			Vec3 at = onTrack(c, f, radius(), spinAt(age) + rnd.nextDouble() * Math.PI * 2.0);
			mote(at, jitter(0.012).add(0, -0.01, 0), 12 + rnd.nextInt(6), 0.016F * scale, SICK, PALE_VIOLET, 0.001F, 0.95F);
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		Vec3 c = ringCenter();
		Vec3 ax = axis(t);
		Vec3[] f = plane(ax);
		double r = radius();

		drawFloor(buffer, cam, c, ax, r, t);
		drawSpindle(buffer, cam, c, ax, r, t);
		drawDashes(buffer, cam, c, f, r, t);
		drawObjects(buffer, cam, c, f, r, t);
		drawDouble(buffer, cam, camLeft, camUp, t);
	}

	private float trackAlpha(float t) {
		float in = (float) clamp01((double) t / tiltEnd);
		// Fades in over tiltEnd ticks and out from wrongEnd to the end, over at least two ticks.
		// With duration 32 and wrongEnd 26, t = 29 gives out = 0.5.
		float out = (float) clamp01(1.0 - (double) (t - wrongEnd) / Math.max(2, duration - wrongEnd));
		return in * out * fade;
	}

	private void drawSpindle(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3 ax, double r, float t) {
		float a = trackAlpha(t);
		if (a <= 0.02F)
			return;
		// Two cones reach 0.42r along the axis each way. They are widest at the center and taper
		// to points at the ends.
		Vec3 top = c.add(ax.scale(r * SPINDLE_REACH)), bottom = c.subtract(ax.scale(r * SPINDLE_REACH));
		float w = SPINDLE_WIDTH * (float) r * scale;
		FxGeometry.cylinder(buffer, cam, bottom, c, 0, w, 5, PALE_VIOLET, WRONG_WHITE, 0.30F * a, 0.65F * a);
		FxGeometry.cylinder(buffer, cam, c, top, w, 0, 5, WRONG_WHITE, SICK, 0.65F * a, 0.30F * a);
	}

	private void drawFloor(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3 ax, double r, float t) {
		float a = trackAlpha(t);
		if (a <= 0.02F)
			return;
		FxGeometry.disc(buffer, cam, c, ax, FLOOR_RADIUS * (float) r * scale, FLOOR_SIDES, SICK, PALE_VIOLET, FLOOR_ALPHA * a, 0F);
	}

	private void drawDashes(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3[] f, double r, float t) {
		double base = spinAt(t);
		float w = Math.max(DASH_WIDTH_MIN, DASH_WIDTH_FACTOR * (float) r) * scale;
		for (int i = 0; i < OBJECTS; ++i) {
			float a = objectAlpha(i, t) * 0.75F;
			if (a <= 0.02F)
				continue;
			// Each dash ends DASH_LAG behind its object and trails DASH_ARC further back. The five
			// slots are 72° apart.
			double angle = base + objPhase[i] + i * (Math.PI * 2.0 / OBJECTS) - DASH_LAG;
			Vec3 tail = onTrack(c, f, r, angle - DASH_ARC);
			Vec3 headEnd = onTrack(c, f, r, angle);
			FxGeometry.cylinder(buffer, cam, tail, headEnd, w * 0.4F, w, TUBE_SIDES, TRACK, WRONG_WHITE, a * 0.35F, a);
		}
	}

	private float objectAlpha(int i, float t) {
		// Object i starts fading in at 0.7·i ticks over 3 ticks, and starts fading out at wrongEnd
		// + 0.8·i over 2 ticks. So object 4 is gone by wrongEnd + 5.2.
		float in = (float) clamp01((t - i * ARRIVE_STAGGER) / ARRIVE_TICKS);
		float out = (float) clamp01(1.0 - (t - (wrongEnd + i * OUT_STAGGER)) / OUT_TICKS);
		return in * out * fade;
	}

	private void drawObjects(VertexConsumer buffer, Vec3 cam, Vec3 c, Vec3[] f, double r, float t) {
		double base = spinAt(t);
		// Objects scale with the ring but never shrink below 0.11.
		float s = Math.max(OBJECT_FLOOR, (float) (r * OBJECT_SIZE));
		for (int i = 0; i < OBJECTS; ++i) {
			float a = objectAlpha(i, t);
			if (a <= 0.02F)
				continue;
			double angle = base + objPhase[i] + i * (Math.PI * 2.0 / OBJECTS);
			Vec3 p = onTrack(c, f, r, angle);
			// Indices 0, 2 and 4 are chips, and 1 and 3 are boulders.
			if ((i & 1) == 0)
				drawChip(buffer, cam, p, s, tumble[i] + t * 0.16, a, SICK);
			else
				FxGeometry.boulder(buffer, cam, p, s, s * 0.78F, s * 0.92F, BOULDER_ROUGH, objSeed[i],
						tumble[i] + t * 0.11, PALE_VIOLET, SICK, 0.80F * a);
		}
	}

	private void drawChip(VertexConsumer buffer, Vec3 cam, Vec3 p, float s, double phase, float a, int color) {
		double ca = Math.cos(phase), sa = Math.sin(phase);
		// The second angle turns at 0.63 times the rate, so the two crossed shards tumble out of
		// step.
		double cb = Math.cos(phase * 0.63 + 1.1), sb = Math.sin(phase * 0.63 + 1.1);
		Vec3 axisA = new Vec3(ca * cb, sb, sa * cb).normalize();
		Vec3 axisB = new Vec3(-sa, cb * 0.4, ca).normalize();
		float reach = (float) (s * CHIP_LENGTH);
		FxGeometry.shard(buffer, cam, p.subtract(axisA.scale(reach * 0.45)), p.add(axisA.scale(reach)), s * 0.55F,
				color, WRONG_WHITE, 0.85F * a);
		FxGeometry.shard(buffer, cam, p.subtract(axisB.scale(reach * 0.35)), p.add(axisB.scale(reach * 0.75)), s * 0.40F,
				WRONG_WHITE, color, 0.65F * a);
	}

	private void drawDouble(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// k rises and falls as a sine between tiltEnd and doubleEnd. It peaks at 1 in the middle
		// of that span.
		float k = split(t);
		if (k <= 0.02F)
			return;
		AABB b = body();
		double hw = halfWidth() * OUTLINE_PUSH;
		// The height spans from the feet to the crown, and the outline is centered at minY plus
		// half of that, slightly enlarged.
		double span = crownY() - b.minY;
		double hh = span * 0.5 * OUTLINE_PUSH;
		Vec3 c = new Vec3(center().x, b.minY + hh, center().z);
		Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
		// The two copies move in opposite directions along the camera's left vector and roll in
		// opposite directions.
		double off = hw * OUTLINE_SPLIT * k;
		float a = k * OUTLINE_ALPHA * fade;
		float w = OUTLINE_WIDTH * (float) Math.max(0.8, size()) * scale;
		outline(buffer, cam, camLeft, camUp, c.add(left.scale(off)), hw, hh, w, SICK, a, (float) (OUTLINE_ROLL * k));
		outline(buffer, cam, camLeft, camUp, c.subtract(left.scale(off)), hw, hh, w, PALE_VIOLET, a, (float) (-OUTLINE_ROLL * k));
	}

	private float split(float t) {
		if (t <= tiltEnd || t >= doubleEnd)
			return 0F;
		// With tiltEnd 6 and doubleEnd 17, t = 11.5 gives k = 0.5 and a sine of 1.
		float k = (t - tiltEnd) / (doubleEnd - tiltEnd);
		return (float) Math.sin(k * Math.PI);
	}

	private static void outline(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 c, double hw,
			double hh, float width, int color, float alpha, float roll) {
		Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
		Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
		Vec3 prev = null;
		// Running i up to OUTLINE_SEGMENTS inclusive brings the last point back to the first and
		// closes the ellipse.
		for (int i = 0; i <= OUTLINE_SEGMENTS; ++i) {
			double ang = (Math.PI * 2.0 / OUTLINE_SEGMENTS) * i + roll;
			// The ellipse lies in the camera's left/up plane, so it always faces the viewer.
			Vec3 p = c.add(left.scale(Math.cos(ang) * hw)).add(up.scale(Math.sin(ang) * hh));
			if (prev != null)
				FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p, width, color, alpha);
			prev = p;
		}
	}
}
