/*
 * Draws a timed smoke-and-poison visual effect that travels from a caster to a target. On each
 * tick, onTick re-measures caster reach and victim size, runs one of five phase methods chosen by
 * comparing age with beat thresholds, then ages the shared lists of ground lobes and poison
 * pockets. The phase methods spawn puffs and motes, play sounds, strike the target once and feed
 * both lists. renderCore draws the glowing layers (knot, lobe cores, pockets, hit burn) and
 * renderDark draws the occluding smoke bed and the column around the target; both scale their
 * alpha by fade and skip drawing when it is near zero.
 */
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
 * 霓烟蚕食 · SMOG — 一团灰烟从施法者身上涌出，在身前凝成毒核，随后贴地滚向目标，
 * 裹住目标身体，并在烟内鼓出毒疱。
 *
 * <p>五段节拍（标称 50 帧，按时长缩放）：
 * 0–10 聚形——烟从施法者身上涌出，身前凝成毒核。
 * 11–22 滚行——毒核爆散，烟脚贴地滚向目标，两侧分出烟团。
 * 23–25 压身——击中目标，身周铺开一圈烟团，烟沿身体攀升，开始鼓出毒疱。
 * 26–40 吞没——烟柱裹身，持续鼓泡，稠烟下渗。
 * 41– 散烟——烟柱收缩，残烟零星飘散。 */
final class SmogFx extends AbstractMoveFx {

	private static final int FUME = 0xFF2E2438;        // 烟团底灰
	private static final int FUME_DEEP = 0xFF181021;   // 浓烟 · 烟底
	private static final int MURK = 0xFF3B3324;        // 幕布体
	private static final int VENOM = 0xFF9B2FE0;       // 毒疱紫
	private static final int TOXIC = 0xFF86F03A;       // 浓稠迸光
	private static final int SICK = 0xFFC7E05A;        // 虚弱惨光
	private static final int STAIN = 0xFF1B2410;       // 贴地污渍底

	/**
	 * The *_N phase ends are written against this 50-tick length, and beat() rescales each one to
	 * the real duration.
	 */
	private static final int NOMINAL = 50;
	private static final int SEEP_END_N = 10;
	private static final int ROLL_END_N = 22;
	private static final int SWALLOW_N = 25;
	private static final int CHOKE_END_N = 40;

	/**
	 * The number of ticks before seepEnd at which thrustSelf fires.
	 */
	private static final int THRUST_TO_IMPACT = 4;
	/** 同时存在的贴地烟团上限。 */
	private static final int LOBES = 12;
	/**
	 * Cap on live pockets; burstPocket adds nothing while the list is full.
	 */
	private static final int MAX_POCKETS = 5;
	/** 烟团离地高度。 */
	private static final double BED_LIFT = 0.04;
	/**
	 * Axis for sphere bands, discs and the column, and fallback direction when a pop spark's
	 * jitter is near zero.
	 */
	private static final Vec3 UP = new Vec3(0, 1, 0);

	/** 一颗贴地烟团：紧贴地面漂移并逐渐长大。 */
	private static final class Lobe {
		Vec3 at;
		double driftX, driftZ;
		float radius, grow;
		int age, life;
	}

	/** 一颗内部毒疱：到期破裂。 */
	private static final class Pocket {
		Vec3 at;
		float radius;
		int age, life;
		long seed;
	}

	/**
	 * Lobes are kept oldest first, so seedLobe evicts index 0 when the cap is reached.
	 */
	private final List<Lobe> lobes = new ArrayList<>();
	private final List<Pocket> pockets = new ArrayList<>();

	/** 本局相位拍点（标称 50 帧按比例缩放）。 */
	private final int seepEnd, rollEnd, swallowTick, chokeEnd;

	/**
	 * Null until the first rollAct tick places it under the knot.
	 */
	private Vec3 frontAt;   // 滚动前沿
	/**
	 * Set on every seep tick; renderCore checks for null before drawing the knot.
	 */
	private Vec3 knotAt;    // 身前毒核
	/**
	 * reachNow is refreshed by onTick each tick; reach() measures afresh only while it is not
	 * positive.
	 */
	private double reachNow, bodyHalf, bodyTall;
	/**
	 * knot ramps 0 to 1 during seep, swell sets the column height factor, and burnIn is set to 1
	 * on the hit and multiplied by 0.9 every tick.
	 */
	private float knot, swell, burnIn;
	/**
	 * One-shot flags that make the belch burst, the strike and the closing sound happen once each.
	 */
	private boolean belched, swallowed, thinned;

	SmogFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		// The max chain keeps the phases ordered with minimum gaps when the duration is short. For
		// duration 10: seepEnd=max(3,2)=3, rollEnd=max(7,4)=7, swallowTick=max(9,5)=9,
		// chokeEnd=max(15,8)=15.
		this.seepEnd = Math.max(3, beat(SEEP_END_N));
		this.rollEnd = Math.max(seepEnd + 4, beat(ROLL_END_N));
		this.swallowTick = Math.max(rollEnd + 2, beat(SWALLOW_N));
		this.chokeEnd = Math.max(swallowTick + 6, beat(CHOKE_END_N));
	}

	private int beat(int nominal) {
		// Float division avoids truncation before rounding. Duration 100 gives beat(22)=44, and
		// the result is never below 1.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private double measureReach() {
		// Uses the largest side of the posed caster box. Without one, it falls back to 0.6 of the
		// target box's larger side, height or width.
		AABB posed = posedUserBox();
		if (posed == null) return Math.max(targetBox.getYsize(), targetBox.getXsize()) * 0.6;
		return Math.max(posed.getYsize(), Math.max(posed.getXsize(), posed.getZsize()));
	}

	private double reach() {
		return reachNow > 0 ? reachNow : measureReach();
	}

	private void measureVictim() {
		// Prefers the posed target box. bodyHalf is half the wider horizontal side and bodyTall is
		// the box height.
		AABB drawn = posedTargetBox();
		AABB box = drawn != null ? drawn : targetBox;
		this.bodyHalf = Math.max(box.getXsize(), box.getZsize()) * 0.5;
		this.bodyTall = box.getYsize();
	}

	/** 水平前方。 */
	private Vec3 forward() {
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		// A near-vertical dir has no horizontal part, so +X is used rather than normalizing a zero
		// vector.
		return flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
	}

	/** 贴着 (x,z) 地表的位置。 */
	private Vec3 floorAt(double x, double z, double fallbackY) {
		return new Vec3(x, surfaceUnder(x, z, fallbackY), z);
	}

	@Override
	protected void onTick() {
		// Sizes are measured before the phase runs, so every phase sees this tick's values.
		reachNow = measureReach();
		measureVictim();
		// Boundaries are inclusive: each phase owns the ticks up to and including its end beat.
		if (age <= seepEnd) seepAct();
		else if (age <= rollEnd) rollAct();
		else if (age <= swallowTick) swallowAct();
		else if (age <= chokeEnd) chokeAct();
		else thinAct();
		// Lists advance after the phase, so a lobe or pocket added this tick ages once right away.
		advanceLobes();
		advancePockets();
		burnIn *= 0.9f;
	}

	/** 0–10 聚形：烟从施法者身上涌出，身前凝成毒核。 */
	private void seepAct() {
		// At age == seepEnd this reaches 1, and the knot is drawn at full size.
		float k = (float) age / (float) seepEnd;
		knot = k;
		knotAt = mouth().add(forward().scale(reach() * 0.16));

		for (int i = 0; i < 3; i++) {
			Vec3 at = onCasterBody();
			// Three puffs per tick leave the caster's body and sink slightly while drifting
			// forward.
			puff(at, forward().scale(0.01).add(0, -0.02 - rnd.nextDouble() * 0.015, 0).add(jitter(0.012)),
					26 + rnd.nextInt(14), (float) (reach() * 0.11), 0.018f,
					rnd.nextBoolean() ? FUME : MURK, 0.30f, 0.0022f, 0.95f);
		}
		puff(knotAt.add(jitter(reach() * 0.07)), jitter(0.012), 16 + rnd.nextInt(8),
				(float) (reach() * 0.13 * k), 0.012f, FUME_DEEP, 0.34f, 0.0016f, 0.95f);

		if (age % 3 == 0) {
			mote(knotAt.add(jitter(reach() * 0.10)), jitter(0.015), 12,
					0.04f * scale, TOXIC, VENOM, 0f, 0.94f);
		}
		if (age == 1) {
			sound(source, SoundEvents.FIRE_EXTINGUISH, 0.55f, 0.55f);
			sound(source, SoundEvents.BREWING_STAND_BREW, 0.5f, 0.6f);
		}
		if (age % 4 == 0) sound(source, SoundEvents.SLIME_SQUISH, 0.3f, 0.55f + rnd.nextFloat() * 0.2f);
		// For seepEnd 10 this fires at age 6; for seepEnd 3 the floor makes it age 1.
		if (age == Math.max(1, seepEnd - THRUST_TO_IMPACT)) thrustSelf(0f);
	}

	private void rollAct() {
		// The first roll tick bursts the knot. Clearing knot and setting belched stop renderCore
		// from drawing it, and the front starts on the ground under the knot.
		if (!belched) {
			belched = true;
			knot = 0;
			frontAt = floorAt(knotAt.x, knotAt.z, casterGround().y).add(0, BED_LIFT, 0);
			sound(knotAt, SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.64f);
			sound(knotAt, SoundEvents.SPLASH_POTION_BREAK, 0.55f, 0.6f);
			sound(knotAt, SoundEvents.SLIME_ATTACK, 0.6f, 0.55f);
			traumaNear(0.10f, 20);
			for (int i = 0; i < 10; i++) {
				Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
				puff(knotAt.add(out.scale(reach() * 0.12)), out.scale(0.03).add(forward().scale(0.06)).add(0, -0.02, 0),
						26 + rnd.nextInt(12), (float) (reach() * 0.16), 0.03f,
						FUME, 0.40f, 0.0026f, 0.94f);
			}
		}

		Vec3 fwd = forward();
		// 朝目标推前沿——每拍步长至少为 距离 / 滚行拍数。
		double step = Math.max(reach() * 0.080, source.subtract(targetCenter).horizontalDistance()
				/ Math.max(1, rollEnd - seepEnd));
		// Example: a horizontal gap of 8 over 12 roll ticks gives about 0.67 per tick, unless 0.08
		// of reach is larger.
		Vec3 next = frontAt.add(fwd.scale(step));
		// 前沿跟着地形高度走。
		frontAt = floorAt(next.x, next.z, frontAt.y).add(0, BED_LIFT, 0);

		// 沿滚过的路径留下贴地团。
		seedLobe(frontAt, (float) (reach() * (0.26 + rnd.nextDouble() * 0.16)));
		// 每隔一拍在两侧分出分团。
		if (age % 2 == 0) {
			// (-z, 0, x) is the horizontal perpendicular to forward. The random factor puts split
			// lobes within ±40% of reach on either side.
			Vec3 side = new Vec3(-fwd.z, 0, fwd.x).scale((rnd.nextDouble() - 0.5) * reach() * 0.80);
			Vec3 at = frontAt.add(side);
			seedLobe(floorAt(at.x, at.z, frontAt.y).add(0, BED_LIFT, 0), (float) (reach() * 0.22));
		}

		// 前沿周围的贴地烟团。
		for (int i = 0; i < 3; i++) {
			Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1f, rnd.nextDouble() * Math.PI * 2.0);
			Vec3 at = frontAt.add(out.scale(reach() * rnd.nextDouble() * 0.5));
			puff(floorAt(at.x, at.z, frontAt.y).add(0, 0.08, 0),
					out.scale(0.025).add(fwd.scale(0.035)).add(0, 0.012, 0),
					30 + rnd.nextInt(16), (float) (reach() * 0.14), 0.026f,
					rnd.nextBoolean() ? FUME : MURK, 0.36f, 0.0018f, 0.95f);
		}
		if (age % 3 == 0) {
			mote(frontAt.add(jitter(reach() * 0.25)).add(0, reach() * 0.10, 0), jitter(0.02),
					14 + rnd.nextInt(8), 0.045f * scale, TOXIC, VENOM, 0.002f, 0.95f);
		}
		if (age % 5 == 0) sound(frontAt, SoundEvents.HONEY_BLOCK_SLIDE, 0.4f, 0.55f);
		if (age % 7 == 0) sound(frontAt, SoundEvents.BREWING_STAND_BREW, 0.35f, 0.55f);
	}

	/** 23–25 压身：击中目标，身周铺开烟团，烟沿身体攀升并鼓出毒疱。 */
	private void swallowAct() {
		// swallowAct runs only up to swallowTick, so the strike lands on that last tick. Earlier
		// ticks in the phase only climb, because swallowed stays false.
		if (!swallowed && age >= swallowTick) {
			swallowed = true;
			swell = 1f;
			burnIn = 1f;
			strikeTarget(0.85f, React.WOOZY);
			traumaNear(0.22f, 22);
			sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 0.85f, 0.55f);
			sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.64f);
			sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.7f, 0.55f);
			sound(targetCenter, SoundEvents.WITHER_AMBIENT, 0.4f, 0.6f);
			// 身周一圈贴地团。
			for (int i = 0; i < 9; i++) {
				// Nine evenly spaced angles with up to 0.3 rad of jitter, placed 1.0 to 1.7
				// bodyHalf from the centre.
				double a = i * (Math.PI * 2 / 9) + rnd.nextDouble() * 0.3;
				Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
				Vec3 at = targetCenter.add(out.scale(bodyHalf * (1.0 + rnd.nextDouble() * 0.7)));
				seedLobe(groundAt(at.x, at.z).add(0, BED_LIFT, 0), (float) (bodyHalf * 0.85));
			}
			for (int i = 0; i < 16; i++) {
				mote(onTargetBody(), new Vec3(0, 0.04, 0).add(jitter(0.03)),
						20 + rnd.nextInt(12), 0.05f * scale, TOXIC, SICK, -0.002f, 0.96f);
			}
		}
		climbBody(3);
		if (swallowed) {
			pressTarget(0.35f);
			if (age % 4 == 0) burstPocket();
		}
	}

	/** 26–40 吞没：烟柱裹身，内部持续鼓出毒疱。 */
	private void chokeAct() {
		// swell was set to 1 on the hit, so the clamp holds it at 1 during this phase.
		swell = Math.min(1f, swell + 0.03f);
		pressTarget(0.28f);
		climbBody(2);
		if (age % 3 == 0) burstPocket();
		// 稠烟从烟团上部缓缓下渗。
		if (age % 2 == 0 && !lobes.isEmpty()) {
			// Draws a stain puff falling from the top of a random lobe; it is skipped when no
			// lobes are left.
			Lobe l = lobes.get(rnd.nextInt(lobes.size()));
			Vec3 drop = l.at.add(jitter(l.radius * 0.6)).add(0, l.radius * 0.5, 0);
			puff(drop, new Vec3(0, -0.02, 0).add(jitter(0.008)), 34 + rnd.nextInt(16),
					l.radius * 0.16f, 0.004f, STAIN, 0.46f, 0.003f, 0.985f);
		}
		if (age % 5 == 0) sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.4f, 0.55f + rnd.nextFloat() * 0.25f);
		if (age % 8 == 0) sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.35f, 0.5f);
	}

	/** 41– 散烟：烟柱收缩，残烟零星飘散。 */
	private void thinAct() {
		// From 1, swell reaches 0 after 20 ticks, and renderDark stops drawing the column once it
		// drops below 0.04.
		swell = Math.max(0f, swell - 0.05f);
		if (!thinned) {
			thinned = true;
			sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.45f, 0.7f);
		}
		if (age % 4 == 0 && !lobes.isEmpty()) {
			Lobe l = lobes.get(rnd.nextInt(lobes.size()));
			mote(l.at.add(jitter(l.radius * 0.5)).add(0, l.radius * 0.4, 0), new Vec3(0, 0.03, 0).add(jitter(0.015)),
					20, 0.04f * scale, VENOM, FUME_DEEP, -0.002f, 0.96f);
		}
		if (age % 9 == 0) sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.25f, 0.6f);
	}

	// ---- 烟体行为 ----

	/** 绕身生烟并向上攀，高度封顶为体高的 0.62。 */
	private void climbBody(int n) {
		// The same 0.62 fraction caps the column height in renderDark.
		double ceiling = bodyTall * 0.62;
		for (int i = 0; i < n; i++) {
			double a = rnd.nextDouble() * Math.PI * 2.0;
			Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
			// Starts at the bottom of the target box on a ring 0.7 to 1.3 bodyHalf out, then lifts
			// up to the ceiling.
			Vec3 at = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z)
					.add(out.scale(bodyHalf * (0.7 + rnd.nextDouble() * 0.6)))
					.add(0, rnd.nextDouble() * ceiling, 0);
			puff(at, out.scale(0.012).add(0, 0.010, 0), 28 + rnd.nextInt(14),
					(float) (bodyHalf * 0.50), 0.016f,
					rnd.nextBoolean() ? FUME : FUME_DEEP, 0.38f, 0.0012f, 0.96f);
		}
	}

	// ---- 贴地团 / 毒疱管理 ----

	private void seedLobe(Vec3 at, float radius) {
		// Evicting the oldest lobe keeps the list at LOBES or fewer.
		if (lobes.size() >= LOBES) lobes.remove(0);
		Lobe l = new Lobe();
		l.at = at;
		// A lobe starts at 40% of the given radius and grows by 3.5% of it each tick. Radius 1.0
		// starts at 0.4 and reaches about 2.5 after 60 ticks.
		l.radius = radius * 0.4f;
		l.grow = radius * 0.035f;
		double a = rnd.nextDouble() * Math.PI * 2.0;
		l.driftX = Math.cos(a) * 0.012;
		l.driftZ = Math.sin(a) * 0.012;
		// It lives 60 to 89 ticks and drifts 0.012 per tick in a random horizontal direction.
		l.life = 60 + rnd.nextInt(30);
		lobes.add(l);
	}

	private void advanceLobes() {
		Iterator<Lobe> it = lobes.iterator();
		while (it.hasNext()) {
			Lobe l = it.next();
			double x = l.at.x + l.driftX;
			double z = l.at.z + l.driftZ;
			// 沿地形贴地漂移。
			l.at = floorAt(x, z, l.at.y).add(0, BED_LIFT + l.radius * 0.25, 0);
			l.radius += l.grow;
			// A lobe is removed on the tick its age reaches life.
			if (++l.age >= l.life) it.remove();
		}
	}

	/** 从一颗随机烟团中鼓出一只毒疱（有数量上限）。 */
	private void burstPocket() {
		if (lobes.isEmpty() || pockets.size() >= MAX_POCKETS) return;
		Lobe l = lobes.get(rnd.nextInt(lobes.size()));
		Pocket p = new Pocket();
		p.at = l.at.add(jitter(l.radius * 0.5)).add(0, l.radius * 0.35, 0);
		// Radius is 22% to 38% of the lobe's radius, and life is 9 to 14 ticks before it pops.
		p.radius = l.radius * (0.22f + rnd.nextFloat() * 0.16f);
		p.life = 9 + rnd.nextInt(6);
		p.seed = rnd.nextLong();
		pockets.add(p);
	}

	private void advancePockets() {
		Iterator<Pocket> it = pockets.iterator();
		while (it.hasNext()) {
			Pocket p = it.next();
			// An expired pocket pops before removal, so every pocket ends with sound and sparks.
			if (++p.age >= p.life) {
				pop(p);
				it.remove();
			}
		}
	}

	private void pop(Pocket p) {
		sound(p.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.45f, 0.55f + rnd.nextFloat() * 0.3f);
		for (int i = 0; i < 6; i++) {
			Vec3 out = jitter(1.0);
			// Jitter that is near zero falls back to straight up, which avoids normalizing a zero
			// vector.
			out = out.lengthSqr() < 1.0E-6 ? UP : out.normalize();
			mote(p.at, out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
					14 + rnd.nextInt(8), 0.045f * scale, TOXIC, SICK, 0.004f, 0.95f);
		}
		puff(p.at, new Vec3(0, 0.015, 0), 22 + rnd.nextInt(10), p.radius * 1.6f, 0.02f,
				FUME, 0.34f, 0.0014f, 0.95f);
	}

	// ====================== 画面 ======================

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Skips drawing entirely once fade is nearly zero.
		if (fade <= 0.03f) return;

		// The knot is drawn only before the belch.
		if (knot > 0.03f && knotAt != null && !belched) {
			float r = (float) (reach() * 0.16 * knot);
			FxGeometry.sphereBand(buffer, cam, knotAt, UP, r, -1.5708f, 1.5708f, 3, 10,
					VENOM, TOXIC, 0.20f * knot * fade, 0.34f * knot * fade);
			FxGeometry.starBurst(buffer, cam, camLeft, camUp, knotAt.x, knotAt.y, knotAt.z,
					r * 1.5f, r * 0.35f, 4, TOXIC, SICK, 0.22f * knot * fade, t * 0.25f);
		}

		// 贴地烟团：各色核心层。
		for (Lobe l : lobes) {
			// k is the fraction of life left; lobes in their last 5% are not drawn.
			float k = 1f - (float) l.age / (float) l.life;
			if (k <= 0.05f) continue;
			FxGeometry.puff(buffer, cam, camLeft, camUp, l.at.x, l.at.y + l.radius * 0.35, l.at.z,
					l.radius * 0.45f, TOXIC, VENOM, 0.13f * k * fade, 9);
		}

		// 内部毒疱：随寿命胀大。
		for (Pocket p : pockets) {
			float k = (float) p.age / (float) p.life;
			// A pocket swells from 0.5x to 1.3x its radius as it nears popping.
			float r = p.radius * (0.5f + 0.8f * k);
			FxGeometry.sphereBand(buffer, cam, p.at, UP, r, -1.5708f, 1.5708f, 2, 9,
					VENOM, TOXIC, 0.18f * fade, 0.30f * (0.4f + 0.6f * k) * fade);
			FxGeometry.bolt(buffer, cam, camLeft, camUp, p.at.subtract(0, r, 0), p.at.add(0, r, 0),
					p.seed, r * 0.25f, SICK, 0.22f * k * fade, 4);
		}

		// 受创：身周灼光 + 脚边灼环。
		if (burnIn > 0.04f) {
			// From 1, burnIn decays below 0.04 after about 31 ticks. The band grows from bodyHalf
			// toward 1.8 bodyHalf as burnIn drops.
			float b = burnIn * fade;
			FxGeometry.sphereBand(buffer, cam, targetCenter, UP, (float) (bodyHalf * (1.0 + (1f - burnIn) * 0.8)),
					-1.3f, 0.6f, 3, 12, VENOM, TOXIC, 0.18f * b, 0.34f * b);
			// The ring sits at 20% of body height and widens from 1.2 bodyHalf as burnIn decays.
			FxGeometry.ringDir(buffer, cam, targetCenter.x, targetBox.minY + bodyTall * 0.2, targetCenter.z,
					UP, (float) (bodyHalf * (1.2 + (1f - burnIn) * 0.9)), 0.22f * scale, TOXIC,
					0.40f * b, 24);
		}
	}

	// ====================== 遮挡体（dark） ======================

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (fade <= 0.03f) return;

		// 贴地烟幕：底灰 + 深灰烟团 + 污渍地圈。
		for (Lobe l : lobes) {
			float k = 1f - (float) l.age / (float) l.life;
			if (k <= 0.03f) continue;
			// k*1.8 stays above 1 until k is about 0.56, so lobes fade only in the last ~44% of
			// their life.
			float a = Math.min(1f, k * 1.8f) * fade;
			FxGeometry.sphereBand(fog, cam, l.at, UP, l.radius, -0.5f, 0.55f, 2, 10,
					FUME_DEEP, FUME, 0.60f * a, 0.44f * a);
			FxGeometry.puff(fog, cam, camLeft, camUp, l.at.x, l.at.y, l.at.z,
					l.radius * 1.25f, FUME, MURK, 0.34f * a, 10);
			FxGeometry.disc(fog, cam, new Vec3(l.at.x, l.at.y - l.radius * 0.25 + 0.04, l.at.z), UP,
					l.radius * 1.05f, 12, STAIN, FUME_DEEP, 0.34f * a, 0.05f * a);
		}

		// 身躯裹满：从脚下升起一截上端收窄的烟柱，高度随 swell 变化。
		if (swell > 0.04f) {
			float s = swell * fade;
			// 以目标碰撞箱底为脚下。
			Vec3 feet = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
			// The column rises from 0.04 above the box bottom to 0.62 of body height times swell,
			// narrowing from 1.45 to 1.05 bodyHalf.
			FxGeometry.cylinder(fog, cam, feet.add(0, 0.04, 0),
					feet.add(0, bodyTall * 0.62 * swell, 0),
					(float) (bodyHalf * 1.45), (float) (bodyHalf * 1.05), 14,
					FUME_DEEP, FUME, 0.52f * s, 0.20f * s);
		}
	}
}
