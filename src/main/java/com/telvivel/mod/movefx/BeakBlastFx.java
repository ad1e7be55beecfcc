/*
 * Plays a timed heat-and-strike effect in four phases, heating, jab, burn and cool-down, whose
 * tick boundaries come from a 58-tick reference timeline rescaled to the real duration. onTick
 * advances the state once per tick: the announced, snapped and seared flags each fire once, the
 * jab pushes beak-tip positions into the wake deque, and the first tick after the jab fixes the
 * brand's frame. The render methods read that same state together with heat(t) and brandHeat(t) to
 * set colours and alphas. The brand fields stay null until seared is set, so every brand drawer
 * checks seared first.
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
 * Beak Blast: the beak heats from a dull grey to a white forge glow, jabs
 * forward, and sears a glowing brand onto the target that slowly cools to char,
 * with smoke, embers and sparks along the way.
 */
final class BeakBlastFx extends AbstractMoveFx {
	private static final int WHITE_HOT = 0xFFFFF6DE;
	private static final int ORANGE = 0xFFFF8A1E;
	private static final int DULL_RED = 0xFF9E2206;
	private static final int GREY = 0xFF6E6A63;
	private static final int CHAR = 0xFF181410;
	private static final int SMOKE = 0xFF2E2923;

	/**
	 * Tick marks on the 58-tick reference timeline; the constructor turns them into real ticks
	 * through beat.
	 */
	private static final int NOMINAL = 58;
	private static final int HEAT_END = 24;
	private static final int JAB_END = 36;
	private static final int BURN_END = 44;
	private static final int MOVE_END = 58;

	private static final int SHIMMER = 6;
	private static final int SHIMMER_POINTS = 6;
	private static final int WAKE_POINTS = 8;
	private static final int CRACKS = 5;
	private static final int CRACK_JOINTS = 3;
	private static final int BRAND_TONGUES = 4;
	private static final int SPALL = 6;
	private static final float GLINT_R = 0.28f;
	private static final float GLINT_A = 0.28f;
	private static final int JAB_WEDGES = 3;
	private static final double BRAND_STANDOFF = 0.1;

	private final Entity user;
	private final int heatEnd, jabEnd, burnEnd, moveEnd;
	private final Deque<Vec3> wake = new ArrayDeque<>();
	private boolean announced, snapped, seared;
	private float flash;

	private Vec3 brandN;
	private Vec3 brandOut;
	private Vec3 brandSide;
	private double brandRadius;

	BeakBlastFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		this.heatEnd = beat(HEAT_END);
		// Minimum gaps keep the phases in order and non-empty for short durations. For example,
		// with duration 10, heatEnd=4, jabEnd=max(10,6)=10, burnEnd=max(14,8)=14 and
		// moveEnd=max(22,10)=22, so moveEnd can run past the duration.
		this.jabEnd = Math.max(heatEnd + 6, beat(JAB_END));
		this.burnEnd = Math.max(jabEnd + 4, beat(BURN_END));
		this.moveEnd = Math.max(burnEnd + 8, beat(MOVE_END));
	}

	private int beat(int nominal) {
		// Scales a reference tick to the real duration and never returns less than 1. For example,
		// with duration 116, beat(24) returns 48.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private AABB body() {
		// Without a live user, a 1-wide box around source is used, spanning from 1 below it to 0.5
		// above it.
		if (user == null || user.isRemoved()) {
			return new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
		}
		return drawnBox(user);
	}

	private static float ramp(float x) {
		if (x <= 0f)
			return 0f;
		if (x >= 1f)
			return 1f;
		// Clamped smoothstep: 0.5 maps to 0.5 and 0.25 maps to 0.15625, so changes start and end
		// gently.
		return x * x * (3f - 2f * x);
	}

	/** Beak heat: ramps up while heating, holds through the burn, then cools off. */
	private float heat(float t) {
		// heatEnd is at least 1, so this never divides by zero. After moveEnd the cooling ramp
		// clamps to 0.
		if (t <= heatEnd)
			return ramp(t / heatEnd);
		if (t <= burnEnd)
			return 1f;
		return ramp(1f - (t - burnEnd) / Math.max(1, moveEnd - burnEnd));
	}

	/**
	 * Three equal bands of heat: grey to dull red, dull red to orange, orange to white. For
	 * example, h=0.5 falls in the second band at fraction 0.16/0.34, about 0.47.
	 */
	private static int forgeColor(float h) {
		if (h <= 0.34f)
			return FxGeometry.lerpColor(GREY, DULL_RED, h / 0.34f);
		if (h <= 0.68f)
			return FxGeometry.lerpColor(DULL_RED, ORANGE, (h - 0.34f) / 0.34f);
		return FxGeometry.lerpColor(ORANGE, WHITE_HOT, (h - 0.68f) / 0.32f);
	}

	private double beakLength() {
		// Recomputed from the live body box on every call, so the beak follows the user. Its
		// length is 0.55 of the box's x-width, held within 0.4 to 1.1.
		return Math.max(0.4, Math.min(1.1, body().getXsize() * 0.55));
	}

	private float beakWidth() {
		return (float) Math.max(0.055, body().getXsize() * 0.11);
	}

	private Vec3 beakRoot() {
		// The root sits 0.45 of the length behind source along dir, so the tip ends 0.55 of the
		// length ahead of it.
		return source.subtract(dir.scale(beakLength() * 0.45));
	}

	private Vec3 beakPoint() {
		return beakRoot().add(dir.scale(beakLength()));
	}

	private Vec3 fromBox(Vec3 n) {
		// Inverse of toBox: turns 0..1 fractions of targetBox back into world coordinates, using
		// targetBox as it is at call time.
		return new Vec3(targetBox.minX + n.x * targetBox.getXsize(),
				targetBox.minY + n.y * targetBox.getYsize(),
				targetBox.minZ + n.z * targetBox.getZsize());
	}

	private Vec3 toBox(Vec3 world) {
		// Each axis size is floored at 0.001, so a flat box gives large fractions instead of a
		// division by zero.
		return new Vec3((world.x - targetBox.minX) / Math.max(0.001, targetBox.getXsize()),
				(world.y - targetBox.minY) / Math.max(0.001, targetBox.getYsize()),
				(world.z - targetBox.minZ) / Math.max(0.001, targetBox.getZsize()));
	}

	private Vec3 brandAt() {
		// Before the sear there is no stored position, so the brand sits BRAND_STANDOFF back from
		// impactPoint along dir.
		return brandN == null ? impactPoint.subtract(dir.scale(BRAND_STANDOFF)) : fromBox(brandN);
	}

	/** Heat of the brand: full until the burn ends, then cooling off. */
	private float brandHeat(float t) {
		if (!seared)
			return 0f;
		if (t <= burnEnd)
			return 1f;
		return ramp(1f - (t - burnEnd) / Math.max(1, moveEnd - burnEnd));
	}

	private static double hash(int a, int b) {
		// Deterministic noise in [-1,1) from two ints, so the crack shapes stay the same every
		// frame instead of flickering.
		double s = Math.sin(a * 41.7913 + b * 17.3271) * 24571.4513;
		return (s - Math.floor(s)) * 2.0 - 1.0;
	}

	@Override
	protected void onTick() {
		AABB box = body();
		Vec3 center = box.getCenter();
		float h = heat(age);

		// The heating phase returns early, so the jab and brand steps cannot run in the same tick.
		if (age <= heatEnd) {
			gatherSelf(0.85f);
			if (!announced) {
				announced = true;
				sound(center, SoundEvents.COPPER_BULB_TURN_ON, 0.7f, 0.6f);
				sound(center, SoundEvents.FIRE_AMBIENT, 0.5f, 0.75f);
			}
			// Crackle cadence: a pop every 3 ticks and a ring every 5, with pitch rising as the
			// beak heats.
			if (age % 3 == 0)
				sound(beakPoint(), SoundEvents.LAVA_POP, 0.4f, 0.7f + h * 1.1f);
			if (age % 5 == 0)
				sound(beakPoint(), SoundEvents.COPPER_HIT, 0.32f, 0.9f + h * 0.9f);
			// Fires once, 3 ticks before heating ends, and never earlier than tick 1.
			if (age == Math.max(1, heatEnd - 3))
				sound(beakPoint(), SoundEvents.BLAZE_SHOOT, 0.8f, 1.2f);

			// Embers start only above a quarter of full heat; smoke needs more heat and comes
			// every other tick.
			if (h > 0.25f) {
				Vec3 at = beakRoot().add(dir.scale(beakLength() * (0.4 + rnd.nextDouble() * 0.6)));
				mote(at.add(jitter(0.05)), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.015)),
						10 + rnd.nextInt(6), 0.045f * scale, forgeColor(h), ORANGE, -0.003f, 0.95f);
			}
			if (h > 0.45f && age % 2 == 0) {
				puff(beakPoint().add(jitter(0.12)), new Vec3(0, 0.05, 0).add(jitter(0.01)),
						20 + rnd.nextInt(10), 0.18f, 0.03f, SMOKE, 0.2f);
			}
			traumaNear(0.03f * h, 18);
			return;
		}

		if (age <= jabEnd) {
			// The guard makes the lunge and its sounds fire only on the first jab tick.
			if (!snapped) {
				snapped = true;
				thrustSelf(0f);
				headbuttSelf(0f);
				sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.15f);
				sound(center, SoundEvents.BREEZE_JUMP, 0.8f, 0.95f);
				sound(center, SoundEvents.WIND_CHARGE_BURST.value(), 0.6f, 1.3f);
			}
			// The newest tip goes to the front and the oldest is dropped past WAKE_POINTS, so the
			// deque holds at most 8 points.
			wake.addFirst(beakPoint());
			while (wake.size() > WAKE_POINTS)
				wake.removeLast();
			if (age % 3 == 0)
				sound(center, SoundEvents.LAVA_POP, 0.3f, 1.5f + rnd.nextFloat() * 0.3f);
			mote(beakPoint().add(jitter(0.06)), dir.scale(-0.09).add(jitter(0.03)),
					8 + rnd.nextInt(5), 0.05f * scale, WHITE_HOT, ORANGE, 0.002f, 0.94f);
			return;
		}

		// The brand.
		if (!seared) {
			// Runs once, on the first tick after jabEnd. The brand position is stored as box
			// fractions so brandAt tracks the target box afterwards.
			seared = true;
			flash = 1f;
			brandN = toBox(impactPoint.subtract(dir.scale(BRAND_STANDOFF)));
			brandOut = dir.scale(-1);
			brandSide = aroundAim(0.0);
			// The radius is 0.22 of the target box's average edge, but never less than 0.28.
			brandRadius = Math.max(0.28, targetBox.getSize() * 0.22);
			sound(impactPoint, SoundEvents.FIRECHARGE_USE, 1.0f, 1.0f);
			sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.85f);
			sound(impactPoint, SoundEvents.LAVA_EXTINGUISH, 0.85f, 0.8f);
			sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.75f);
			traumaNear(0.8f, 30);
			strikeTarget(1.5f, React.SCORCH);
			for (int i = 0; i < 28; i++) {
				// Adding a sideways unit vector scaled by 0.9 to the outward normal and
				// normalizing the sum sprays the embers in a wide cone about brandOut.
				Vec3 out = brandOut.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.9)).normalize();
				mote(brandAt(), out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.06, 0),
						14 + rnd.nextInt(12), (0.06f + rnd.nextFloat() * 0.04f) * scale,
						rnd.nextInt(3) == 0 ? WHITE_HOT : ORANGE, DULL_RED, 0.02f, 0.95f);
			}
			for (int i = 0; i < 9; i++) {
				puff(brandAt().add(jitter(0.3)), new Vec3(0, 0.06, 0).add(jitter(0.02)),
						28 + rnd.nextInt(14), 0.32f, 0.045f, SMOKE, 0.32f);
			}
		}

		if (age <= burnEnd) {
			if (age % 2 == 0)
				sound(brandAt(), SoundEvents.LAVA_POP, 0.35f, 1.35f + rnd.nextFloat() * 0.3f);
		} else {
			if (age % 4 == 0)
				sound(beakPoint(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.35f, 0.9f + heat(age) * 0.6f);
			if (age == burnEnd + 1)
				sound(brandAt(), SoundEvents.LAVA_EXTINGUISH, 0.5f, 1.3f);
			if (age == moveEnd - 2) {
				sound(beakPoint(), SoundEvents.COPPER_BULB_TURN_OFF, 0.5f, 0.8f);
				sound(beakPoint(), SoundEvents.CALCITE_HIT, 0.35f, 0.7f);
			}
		}
		// Smoke keeps rising only while the brand is still above 5% heat.
		if (age % 3 == 0 && brandHeat(age) > 0.05f) {
			puff(brandAt().add(jitter(0.18)), new Vec3(0, 0.05, 0).add(jitter(0.012)),
					24 + rnd.nextInt(10), 0.22f, 0.035f, SMOKE, 0.24f);
		}
		// Decays by 16% per tick, so the beak flare (drawn only above 0.04) lasts 19 ticks, since
		// 0.84^19 is about 0.036.
		flash *= 0.84f;
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Drawn in this order: the beak first, the brand last.
		drawBeak(buffer, cam, camLeft, camUp, t);
		drawShimmer(buffer, cam, camLeft, camUp, t);
		drawJabAir(buffer, cam, t);
		drawWake(buffer, cam, camLeft, camUp, t);
		drawBrand(buffer, cam, camLeft, camUp, t);
	}

	/** Jabbing air curling off the beak — the knife-wave that tracks it in. */
	private void drawJabAir(VertexConsumer buffer, Vec3 cam, float t) {
		if (t <= heatEnd || t > jabEnd + 2)
			return;
		// k is the jab's progress from 0 to 1 and widens the wedge spread; left fades the wedges
		// out over the 2 ticks after jabEnd.
		float k = Math.min(1f, Math.max(0f, (t - heatEnd) / Math.max(1, jabEnd - heatEnd)));
		float left = t <= jabEnd ? 1f : Math.max(0f, 1f - (t - jabEnd) / 2f);
		float a = left * fade;
		if (a <= 0.02f)
			return;
		Vec3 point = beakPoint();
		Vec3 tail = point.subtract(dir.scale(beakLength() * 1.4));
		float w = beakWidth() * 0.9f;
		for (int rank = 0; rank < JAB_WEDGES; rank++) {
			double spread = 1.2 + rank * 0.35 + k * 0.5;
			// side takes 1 and then -1, mirroring each wedge across the aim axis.
			for (int side = 1; side >= -1; side -= 2) {
				Vec3 base = point.add(aroundAim(side * spread).scale(beakWidth() * 2.2));
				FxGeometry.shard(buffer, cam, base, tail, w,
						GREY, WHITE_HOT, 0.35f * a * (1f - rank * 0.25f));
			}
		}
	}

	/** The beak itself: a hot cone, cooler at the root, with a glowing tip. */
	private void drawBeak(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float h = heat(t);
		float a = fade;
		int hot = forgeColor(h);
		// The root uses 55% of the heat, so it glows a cooler colour than the tip.
		int rootHot = forgeColor(h * 0.55f);
		float w = beakWidth();
		// An outer cone and a thinner bright core. Every alpha scales with h, so a cold beak draws
		// nothing.
		FxGeometry.cylinder(buffer, cam, beakRoot(), beakPoint(), w * 0.95f, w * 0.30f,
				9, rootHot, hot, 0.30f * h * a, 0.60f * h * a);
		FxGeometry.cylinder(buffer, cam, beakRoot(), beakPoint(), w * 0.30f, w * 0.06f,
				6, rootHot, WHITE_HOT, 0.45f * h * a, 0.90f * h * a);
		FxGeometry.sphereBand(buffer, cam, beakPoint(), dir, w * (0.5f + 0.6f * h),
				(float) (-Math.PI / 2), (float) (Math.PI / 2), 3, 10,
				hot, WHITE_HOT, 0.40f * h * a, 0.85f * h * a);
		if (flash > 0.04f) {
			Vec3 point = beakPoint();
			// Six tongues, 60 degrees apart, turning with t. As flash decays they reach further
			// out and further back along the beak.
			for (int i = 0; i < BRAND_TONGUES + 2; i++) {
				double ang = 2 * Math.PI / 6.0 * i + t * 0.12;
				Vec3 out = aroundAim(ang);
				Vec3 root = point.add(out.scale(w * 1.2));
				Vec3 tip = root.add(out.scale(beakLength() * (0.3 + 0.45 * (1f - flash))))
						.subtract(dir.scale(beakLength() * (0.25 + 0.5 * (1f - flash))));
				FxGeometry.shard(buffer, cam, root, tip, w * 0.45f, WHITE_HOT, DULL_RED, 0.8f * flash * a);
			}
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, point.x, point.y, point.z,
					GLINT_R * flash, GLINT_R * 0.3f * flash, 5, ORANGE, WHITE_HOT, GLINT_A * flash * a, t * 0.2f);
		}
	}

	/** Heat rising off the beak: shimmering ribbons climbing above it. */
	private void drawShimmer(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		float h = heat(t);
		if (h <= 0.2f || dying)
			return;
		Vec3 up = aroundAim(Math.PI / 2);
		Vec3 side = aroundAim(0.0);
		Vec3[] pts = new Vec3[SHIMMER_POINTS];
		// The pts array is refilled for each strand before that strand's ribbon is drawn.
		for (int i = 0; i < SHIMMER; i++) {
			// Each strand climbs from a different point down the beak, different phase.
			double along = (i + 0.5) / SHIMMER;
			Vec3 root = beakRoot().add(dir.scale(beakLength() * along));
			double rise = beakLength() * (0.5 + 0.7 * h);
			for (int k = 0; k < SHIMMER_POINTS; k++) {
				double u = k / (double) (SHIMMER_POINTS - 1);
				// Sway is multiplied by u, so each strand's base stays on the beak while its top
				// wanders.
				double sway = Math.sin(t * 0.34 + i * 1.9 + u * 4.2) * beakLength() * 0.10 * u;
				pts[k] = root.add(up.scale(rise * u)).add(side.scale(sway));
			}
			FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
					beakWidth() * 0.55f, 0.01f, forgeColor(h), WHITE_HOT, 0.22f * h * fade, 0f);
		}
	}

	/** The smear of heat the beak leaves behind as it jabs in. */
	private void drawWake(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (wake.size() < 3 || dying)
			return;
		// The wake is not cleared after the jab; it fades over 6 ticks instead, and a ribbon needs
		// at least 3 points.
		float left = t <= jabEnd ? 1f : Math.max(0f, 1f - (t - jabEnd) / 6f);
		if (left <= 0.02f)
			return;
		// The points run from newest to oldest, so the ribbon starts at the beak tip.
		Vec3[] pts = wake.toArray(new Vec3[0]);
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
				beakWidth() * 0.9f, 0.01f, WHITE_HOT, ORANGE, 0.55f * left * fade, 0f);
	}

	/** The scar: a hot disc with a white core, cracks and flame tongues. */
	private void drawBrand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (!seared)
			return;
		float bh = brandHeat(t);
		if (bh <= 0.03f)
			return;
		Vec3 c = brandAt();
		float r = (float) brandRadius;
		int hot = forgeColor(bh);
		float a = fade;
		// The disc is largest while hot, shrinking from 1.2r to 0.8r as it cools.
		FxGeometry.disc(buffer, cam, c, brandOut, r * (0.8f + 0.4f * bh), 16,
				WHITE_HOT, hot, 0.75f * bh * a, 0.15f * bh * a);
		MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c, r * 1.15f, r * 0.14f, hot, 0.55f * bh * a, 18);

		// Together with brandSide, this gives two axes spanning the brand's plane, both
		// perpendicular to brandOut.
		Vec3 up = brandSide.cross(brandOut).normalize();
		// Jagged cracks radiating out from the scar.
		for (int k = 0; k < CRACKS; k++) {
			// Cracks are evenly spaced with up to 0.35 rad of jitter. Each one runs in three
			// jointed segments from 0.75r out to 2.35r, thinning and fading as it goes.
			double base = Math.PI * 2 * k / CRACKS + hash(k, 0) * 0.35;
			Vec3 from = c.add(onBrand(base, r * 0.75, up));
			for (int j = 1; j <= CRACK_JOINTS; j++) {
				float f = j / (float) CRACK_JOINTS;
				double ang = base + hash(k, j) * 0.4;
				Vec3 to = c.add(onBrand(ang, r * (0.75 + 1.6 * f), up));
				FxGeometry.cylinder(buffer, cam, from, to, r * 0.10f * (1f - f * 0.6f),
						r * 0.07f * (1f - f * 0.6f), 4,
						hot, DULL_RED, 0.7f * bh * a * (1f - f * 0.35f), 0.35f * bh * a);
				from = to;
			}
		}
		// Draft tongues licking up off the scar while it's hot.
		for (int i = 0; i < BRAND_TONGUES; i++) {
			double ang = Math.PI * 2 * i / BRAND_TONGUES + t * 0.05;
			Vec3 at = c.add(onBrand(ang, r * 0.9, up));
			// Each tongue points outward along brandOut but leans 0.7 toward its own spot on the
			// rim.
			Vec3 away = brandOut.add(onBrand(ang, 0.7, up)).normalize();
			FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, at.x, at.y, at.z, away,
					r * (1.1f + 0.7f * bh), r * 0.28f,
					DULL_RED, WHITE_HOT, 0.65f * bh * a, (float) (t * 0.6 + i * 1.7));
		}
	}

	private Vec3 onBrand(double angle, double radius, Vec3 up) {
		// A point in the brand plane at the given angle and radius, relative to the brand centre.
		return brandSide.scale(Math.cos(angle) * radius).add(up.scale(Math.sin(angle) * radius));
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (!seared)
			return;
		// The char disc is the inverse of the brand heat: it appears as the glow cools and is full
		// once the brand is cold.
		float cooled = 1f - brandHeat(t);
		if (cooled <= 0.05f)
			return;
		// Moved 0.01 along brandOut so it does not lie in the same plane as the hot disc.
		Vec3 c = brandAt().add(brandOut.scale(0.01));
		float r = (float) brandRadius;
		FxGeometry.disc(fog, cam, c, brandOut, r * (0.9f + 0.5f * cooled), 16,
				CHAR, SMOKE, 0.8f * cooled * fade, 0.12f * cooled * fade);
	}
}
