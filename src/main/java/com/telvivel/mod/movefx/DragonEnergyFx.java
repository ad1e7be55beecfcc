package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The dragon breathes <b>tangible dragon-energy</b>: a wash of molten light
 * that floods toward the opponent and rises into a crest that breaks over them.
 *
 * <p>Four phases: the dragon draws a knot of energy at its maw, fed by cords
 * from its chest; the knot breaks into a torrent that pours out along the aim
 * and reaches the target; the torrent surges into a crest that breaks on the
 * target and knocks it down; finally the stream drains away, the cords retract
 * and the dragon's dimmed heart gutters.
 */
final class DragonEnergyFx extends AbstractMoveFx {
	/** Duration the nominal phase ticks are written against. */
	private static final int NOMINAL = 60;
	/** Nominal tick the knot finishes condensing and the pour begins. */
	private static final int DRAW_END = 18;
	/** Nominal tick the torrent stops growing and the crest begins to build. */
	private static final int POUR_END = 36;
	/** Nominal tick the surge ends and the energy drains away. */
	private static final int SURGE_END = 46;

	private final int drawEnd, pourEnd, surgeEnd;

	// --- palette ---
	private static final int WHITE_CORE = 0xFFFFF6D6;
	private static final int GOLD = 0xFFFFC742;
	private static final int AMBER = 0xFFFF8E12;
	private static final int RIM = 0xFFA85606;
	private static final int HAZE = 0xFF3A2708;

	private static final int CORDS = 5; // energy ropes linking body to knot
	private static final int CORD_POINTS = 6;

	private float knot, torrent, front, crest, crestPower;
	private float heart = 1f, retract;
	private Vec3 nodeAt;
	private final Vec3[][] topMesh = new Vec3[13][9];
	private final Vec3[][] lowMesh = new Vec3[13][9];

	/** Random angle offset per cord around the chest. */
	private final double[] cordPhase = new double[CORDS];

	private boolean opened, poured, broke, swept, guttering;

	DragonEnergyFx(Vec3 source, Entity target, Vec3 fallback, float scale, int duration) {
		super(source, target, fallback, scale, duration);
		// Phase ends are rescaled from the 60-tick nominal timeline, then forced apart so each
		// phase keeps a minimum length on short durations: draw at least 6 ticks, pour at least 8
		// after draw, surge at least 4 after pour. With duration 30, DRAW_END 18 scales to 9,
		// POUR_END 36 to 18 (already 9 past draw) and SURGE_END 46 to 23.
		this.drawEnd = Math.max(6, phaseEnd(DRAW_END));
		this.pourEnd = Math.max(drawEnd + 8, phaseEnd(POUR_END));
		this.surgeEnd = Math.max(pourEnd + 4, phaseEnd(SURGE_END));
		// Each cord gets a random angular offset once, so its attach point stays put from frame to
		// frame instead of jumping.
		for (int i = 0; i < CORDS; i++) {
			cordPhase[i] = rnd.nextDouble() * Math.PI * 2d;
		}
	}

	private int phaseEnd(int nominal) {
		// Scales a nominal tick to the actual duration and rounds it, never below 1. Nominal 18 at
		// duration 90 gives 27.
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	private static float clamp01(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}

	private static float smooth(float t) {
		// Smoothstep: 0 at t=0, 1 at t=1, with zero slope at both ends. The callers clamp or bound
		// t to 0..1 first.
		return t * t * (3f - 2f * t);
	}

	private double floorY() {
		return targetBox.minY;
	}

	private Vec3 chest() {
		return source.subtract(0, 0.42, 0).add(dir.scale(0.35));
	}

	private double bodyW() {
		// Body width is 0.9 of the source's height above the floor, but at least 1.2, so a source
		// near the floor still gets visible rings.
		return Math.max(1.2, (source.y - floorY()) * 0.9);
	}

	private Vec3 node() {
		// Falls back to the live position only until the first tick has cached it.
		return nodeAt != null ? nodeAt : liveNode();
	}

	private Vec3 liveNode() {
		return orbAnchor(source.add(dir.scale(1.15)).subtract(0, 0.25, 0));
	}

	private Vec3 lateral() {
		// Horizontal perpendicular to the aim. When the aim is straight up or down it has no
		// length, so world X is used instead.
		Vec3 l = new Vec3(-dir.z, 0, dir.x);
		return l.lengthSqr() > 1.0e-6 ? l.normalize() : new Vec3(1, 0, 0);
	}

	private double washReach() {
		// The wash runs past the target surface by three target sizes, or at least 4 blocks.
		return surfaceDist + Math.max(4.0, targetBox.getSize() * 3.0);
	}

	private float washHalf() {
		return (float) Math.max(2.4, targetBox.getSize() * 2.6f);
	}

	@Override
	protected void onTick() {
		// The node is re-anchored every tick so the knot and stream follow the moving source;
		// render calls during the tick see this cached value.
		nodeAt = liveNode();
		if (age <= drawEnd) {
			drawTick();
		} else if (age <= pourEnd) {
			pourTick();
		} else if (age <= surgeEnd) {
			surgeTick();
		} else {
			costTick();
		}
		// Decays every tick, so the crest bulge fades unless a surge tick pushes it back up.
		crestPower *= 0.93f;
	}

	/** Condense the knot at the maw and hold, heavy, while the dragon gathers. */
	private void drawTick() {
		// The opening sounds and the self-channel fire only once, on the first draw tick.
		if (!opened) {
			opened = true;
			sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.85f, 0.55f);
			sound(chest(), SoundEvents.WARDEN_HEARTBEAT, 0.8f, 0.6f);
			sound(chest(), SoundEvents.BEACON_ACTIVATE, 0.5f, 0.55f);
			sound(chest(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 0.7f);
			channelSelf(drawEnd + 6f);
		}
		// This is 0..1 across the draw phase, since age never exceeds drawEnd here.
		float t = age / (float) drawEnd;
		knot = smooth(t);
		// The heart dims as its energy drains into the knot.
		heart = 1f - 0.374f * t;
		gatherSelf(0.5f + 0.45f * t);
		Vec3 c = chest();
		Vec3 n = node();

		// Motes drawn from around the chest into the knot.
		for (int i = 0; i < 2; i++) {
			double ang = rnd.nextDouble() * Math.PI * 2;
			Vec3 off = aroundAim(ang).scale(0.55);
			Vec3 from = c.add(off);
			Vec3 vel = n.subtract(from).normalize().scale(0.06 + rnd.nextDouble() * 0.05).add(jitter(0.02));
			mote(from, vel, 10 + rnd.nextInt(6), 0.055f * scale,
				rnd.nextBoolean() ? GOLD : WHITE_CORE, AMBER, -0.002f, 0.95f);
		}
		// Bell pitch climbs with the charge.
		if (age % 3 == 0) {
			sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.4f, 0.55f + t * 0.7f);
		}
		if (age % 5 == 0) {
			sound(n, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 0.7f + rnd.nextFloat() * 0.3f);
			puff(c.add(jitter(0.3)), new Vec3(0, 0.03, 0).add(jitter(0.02)), 22 + rnd.nextInt(10),
				0.24f, 0.03f, HAZE, 0.18f);
		}
		// The shake grows with the charge, from 0.02 to 0.05.
		traumaNear(0.02f + 0.03f * t, 26);
	}

	/** The wall floods out and climbs; the dragon stands rooted, braced, pouring. */
	private void pourTick() {
		// Runs once when the phase changes. The knot then shrinks by 0.14 a tick and is gone after
		// about 8 ticks.
		if (!broke) {
			broke = true;
			sound(node(), SoundEvents.ENDER_DRAGON_FLAP, 0.9f, 0.5f);
			sound(node(), SoundEvents.BREEZE_SHOOT, 0.9f, 0.45f);
			sound(node(), SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.4f);
			thrustSelf(0f);
			traumaNear(0.22f, 30);
		}
		knot = Math.max(0f, knot - 0.14f);
		// The stream widens while its front runs out toward the target.
		torrent = Math.min(1f, torrent + 0.16f);
		// The front reaches full reach in about 55% of the pour phase, and in no fewer than 4
		// ticks. A 20-tick pour gives a step of 1/11.
		front = Math.min(1f, front + 1f / Math.max(4f, (pourEnd - drawEnd) * 0.55f));
		// The heart keeps dimming while it pours.
		heart = Math.max(0.32f, heart - 0.020399999f);
		braceSelf(0.9f);

		// The target only starts being pressed once the front reaches the fraction of the wash
		// where the target's surface lies.
		if (front >= headFraction()) {
			pressTarget(0.8f); // drowning under the wash
			if (!poured) {
				poured = true;
				sound(impactPoint, SoundEvents.GENERIC_SPLASH, 0.7f, 0.5f);
			}
		}
		spray();

		if (age % 2 == 0) {
			// Rushing breath along the stream.
			sound(centre(front * 0.8f), SoundEvents.BREEZE_SHOOT, 0.45f, 0.6f + rnd.nextFloat() * 0.4f);
		}
		if (age % 4 == 0) {
			sound(centre(front), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.4f + rnd.nextFloat() * 0.4f);
		}
		traumaNear(0.05f, 30);
	}

	/** Heave — the wall builds into a towering crest, then breaks on the target. */
	private void surgeTick() {
		// Pinned to full so a pour phase that ended early still leaves the stream whole for the
		// surge.
		torrent = 1f;
		front = 1f;
		heart = Math.max(0.32f, heart - 0.0238f);
		braceSelf(1f);
		pressTarget(1f);

		// Progress through the surge, with the divisor kept at least 1.
		float t = (age - pourEnd) / (float) Math.max(1, surgeEnd - pourEnd);
		// The crest climbs along the wash and swells as it goes.
		crest = clamp01(t * (1f + headFraction()));
		// The crest reaches full power after the first 40% of the surge.
		crestPower = Math.max(crestPower, smooth(clamp01(t / 0.4f)));

		// The break fires once, a third of the way into the surge (at least 2 ticks in). The crest
		// is snapped onto the target so the drop geometry renders at the impact.
		if (!swept && age >= breakTick()) {
			swept = true;
			crest = Math.max(crest, headFraction());
			crestPower = 1f;
			// The drop: the crest breaks over the target.
			sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
			sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.85f, 0.7f);
			sound(impactPoint, SoundEvents.RAVAGER_ROAR, 0.8f, 0.5f);
			traumaNear(0.85f, 40);
			strikeTarget(1.6f, React.KNOCKDOWN);
			burst();
		}
		spray();

		if (age % 3 == 0) {
			sound(centre(crest), SoundEvents.BREEZE_SHOOT, 0.55f, 0.5f);
		}
		traumaNear(0.06f, 32);
	}

	/** Dry out on the cooldown — the drip, the dying light, the dragon settling. */
	private void costTick() {
		if (!guttering) {
			guttering = true;
			sound(source, SoundEvents.BEACON_DEACTIVATE, 0.6f, 0.7f);
			sound(source, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.5f, 0.85f);
			swaySelf(2, 16f);
		}
		torrent = Math.max(0f, torrent - 0.085f);
		heart = Math.max(0.32f, heart - 0.01f);
		// Retraction spans the ticks left after the surge, but at least 4, so it can't divide by
		// zero or jump in one tick.
		retract = Math.min(1f, retract + 1f / Math.max(4, duration - surgeEnd));
		// Below this level the spray is skipped, while the wash itself stops rendering at 0.04.
		if (torrent > 0.04f) {
			spray();
		}
		if (age % 4 == 0) {
			// Stray embers off the guttering field.
			Vec3 c = chest().add(jitter(0.35));
			mote(c, new Vec3(0, -0.02, 0).add(jitter(0.02)), 16 + rnd.nextInt(8),
				0.05f * scale, AMBER, RIM, 0.004f, 0.95f);
			puff(centre(0.35f + rnd.nextFloat() * 0.5f).add(jitter(0.6)),
				new Vec3(0, 0.035, 0).add(jitter(0.02)), 26 + rnd.nextInt(12), 0.34f, 0.045f, HAZE, 0.2f);
		}
		if (age % 6 == 0) {
			sound(source, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 0.6f);
		}
	}

	private int breakTick() {
		// The surge lasts at least 4 ticks, so this always lands inside the surge phase.
		return pourEnd + Math.max(2, (surgeEnd - pourEnd) / 3);
	}

	private float headFraction() {
		// Fraction of the wash length at which the target's surface sits, in 0..1. The reach has a
		// floor of 0.5 so the division stays finite.
		return clamp01((float) (surfaceDist / Math.max(0.5, washReach())));
	}

	/** Sparks thrown forward off the surface of the wash, with a little haze. */
	private void spray() {
		Vec3 lat = lateral();
		for (int i = 0; i < 3; i++) {
			// Spray points are taken only along the part of the wash that has already been poured.
			float f = rnd.nextFloat() * front;
			float uu = (float) (rnd.nextDouble() * 2 - 1);
			Vec3 at = centre(f).add(lat.scale(halfWidth(f) * uu)).add(0, 0.12, 0);
			mote(at, dir.scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.05, 0).add(jitter(0.04)),
				10 + rnd.nextInt(8), 0.06f * scale, rnd.nextInt(3) == 0 ? WHITE_CORE : GOLD, AMBER, -0.003f, 0.96f);
		}
		if (age % 3 == 0) {
			puff(centre(front * 0.9f).add(jitter(0.8)), dir.scale(0.05).add(0, 0.04, 0), 24 + rnd.nextInt(12),
				0.36f, 0.05f, HAZE, 0.22f);
		}
	}

	/** Embers and smoke flung out of the impact point when the crest breaks. */
	private void burst() {
		for (int i = 0; i < 26; i++) {
			Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
			mote(impactPoint, out.scale(0.2 + rnd.nextDouble() * 0.34).add(0, 0.2 + rnd.nextDouble() * 0.2, 0),
				18 + rnd.nextInt(14), 0.085f * scale, rnd.nextInt(3) == 0 ? WHITE_CORE : GOLD, AMBER, 0.022f, 0.95f);
		}
		for (int i = 0; i < 8; i++) {
			puff(impactPoint.add(jitter(0.7)), new Vec3(0, 0.07, 0).add(jitter(0.04)), 28 + rnd.nextInt(14),
				0.46f, 0.06f, HAZE, 0.3f);
		}
	}

	// -------------------------------------------------------- wash geometry --

	/** Spine of the wash at normalised distance {@code f} — it meets the target's
	 *  centre height at the head, then sinks toward the floor past it. */
	private Vec3 centre(float f) {
		Vec3 out = node().add(dir.scale(washReach() * f));
		double head = headFraction();
		double desired = targetCenter.y;
		double drop;
		if (f <= head) {
			// Before the head the spine eases from the node height to the target centre. The span
			// is floored at 0.05 so u stays finite when the head is near 0 or 1.
			float u = (float) (f / Math.max(0.05, head));
			drop = (desired - node().y) * smooth(u);
		} else {
			float u = (float) ((f - head) / Math.max(0.05, 1.0 - head));
			// Past the head it eases down from the target centre to 0.35 above the floor.
			drop = (desired - node().y) - (desired - floorY() - 0.35) * smooth(u);
		}
		double y = node().y + drop;
		// The spine never dips below 0.2 above the floor.
		return new Vec3(out.x, Math.max(floorY() + 0.2, y), out.z);
	}

	private float halfWidth(float f) {
		float w = 0.4f + (washHalf() - 0.4f) * f;
		// The width grows from 0.4 at the maw to washHalf at the far end. While the stream builds,
		// width scales with torrent, but never below 15%.
		return w * Math.max(0.15f, torrent);
	}

	/** Cross-section dome: thickest at the axis, it flattens through the shoulders. */
	private float belly(float f, float u) {
		// The thickness is a parabola across the width, zero at the edges (u = ±1), and 55%
		// thicker at the far end than at the maw.
		return 0.36f * torrent * (1f - u * u) * (0.55f + 0.45f * f);
	}

	/** A ripple travelling along the wash, plus the crest's own swell. */
	private float swell(float f, float u, float t) {
		float wave = 0.34f * torrent
			* (float) Math.sin(t * 0.42f - f * 7.5f + u * 1.4) * (1f - 0.35f * Math.abs(u));
		float d = f - crest;
		// A triangular bump 0.26 wide on each side of the crest; squaring it gives a softer peak.
		float bump = Math.max(0f, 1f - Math.abs(d) / 0.26f);
		float crestBulge = 1.15f * crestPower * bump * bump;
		return wave + crestBulge;
	}

	// ---------------------------------------------------------------- render --

	@Override
	protected void renderCore(VertexConsumer buf, Vec3 c, Vector3f l, Vector3f u, float t) {
		renderHeart(buf, c, l, u, t);
		renderCords(buf, c, l, u, t);
		renderKnot(buf, c, l, u, t);
		renderTorrent(buf, c, l, u, t);
		renderCrest(buf, c, l, u, t);
		renderSpent(buf, c);
	}

	/** Its own body, read as the source: the heart over the chest, pulsing and
	 *  dimming as the dragon spends itself. */
	private void renderHeart(VertexConsumer buf, Vec3 c, Vector3f l, Vector3f u, float t) {
		Vec3 core = chest();
		float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.25);
		float r = 0.55f * pulse * heart;
		float a = 0.7f * heart;
		FxGeometry.sphereBand(buf, c, core, new Vec3(0, 1, 0), r, -1.5708f, 1.5708f,
			3, 10, AMBER, WHITE_CORE, 0.45f * heart * fade, a * fade);
		FxGeometry.sphereBand(buf, c, core, dir, r * 1.15f, -1.5708f, 1.5708f,
			3, 10, GOLD, AMBER, 0.18f * heart * fade, 0.18f * heart * fade);
		FxGeometry.puff(buf, c, l, u, core.x, core.y, core.z, r * 1.25f, GOLD, AMBER, 0.2f * heart * fade, 12);
		FxGeometry.starBurst(buf, c, l, u, core.x, core.y, core.z,
			0.3f, 0.11f, 5, GOLD, WHITE_CORE, Math.min(0.3f, 0.22f * heart) * fade, t * 0.12f);
	}

	/** The charge strands: live cords linking the body to the gathering knot
	 *  while it draws, then — with the knot gone — the same cords rewinding,
	 *  dimming, and slipping away as the energy sinks back into the dragon. */
	private void renderCords(VertexConsumer buf, Vec3 c, Vector3f l, Vector3f u, float t) {
		float reach = 1f; // how far toward the knot the cords extend
		float intensity = knot; // cord brightness, also tightens the sag
		float spread = 0.2f * knot; // ribbon width
		float gaugeX = 0.07f * knot; // ribbon thickness
		if (intensity <= 0.03f) {
			// With the knot spent, the cords retract and fade as the cost phase runs.
			if (retract <= 0f) {
				return;
			}
			intensity = 1f - retract;
			if (intensity <= 0.01f) {
				return;
			}
			reach = intensity;
			spread = 0.04f + 0.16f * intensity;
			gaugeX = 0.02f + 0.05f * intensity;
		}
		Vec3 core = chest();
		Vec3 n = node();
		Vec3 lat = lateral();
		Vec3[] pts = new Vec3[CORD_POINTS];
		for (int i = 0; i < CORDS; i++) {
			double ang = cordPhase[i] + i * (Math.PI * 2 / CORDS);
			Vec3 attach = core.add(aroundAim(ang).scale(0.55 * 0.9));
			Vec3 tip = attach.add(n.subtract(attach).scale(reach));
			for (int p = 0; p < CORD_POINTS; p++) {
				float f = p / (float) (CORD_POINTS - 1);
				Vec3 straight = attach.add(tip.subtract(attach).scale(f));
				// Brighter cords sag less.
				double sag = Math.sin(f * Math.PI) * (0.35 - 0.25 * intensity) * reach;
				double drift = Math.sin(t * 0.22 + i * 1.7 + f * 3.1) * 0.16 * reach;
				pts[p] = straight.subtract(0, sag, 0).add(lat.scale(drift));
			}
			FxGeometry.ribbon(buf, c, l, u, pts, spread, gaugeX, AMBER, WHITE_CORE,
				0.55f * intensity * fade, 0.85f * intensity * fade);
		}
	}

	/** Shrinking floor rings under the dragon while the spent energy retracts. */
	private void renderSpent(VertexConsumer buf, Vec3 c) {
		if (retract <= 0f) {
			return;
		}
		float a = 1f - retract;
		float r = (float) bodyW() * a;
		if (r <= 0.08f) {
			return;
		}
		FxGeometry.ring(buf, c, source.x, floorY() + 0.05, source.z, r, 0.34f, GOLD, 0.45f * a * fade, 12);
		FxGeometry.ring(buf, c, source.x, floorY() + 0.06, source.z, r * 0.62f, 0.18f, AMBER, 0.3f * a * fade, 12);
	}

	/** The hovering knot: a plasma sun held at the maw. */
	private void renderKnot(VertexConsumer buf, Vec3 c, Vector3f l, Vector3f u, float t) {
		if (knot <= 0.03f) {
			return;
		}
		Vec3 n = node();
		float r = 0.3f + 0.34f * knot;
		FxGeometry.sphereBand(buf, c, n, new Vec3(0, 1, 0), r, -1.5708f, 1.5708f,
			4, 12, AMBER, WHITE_CORE, 0.4f * knot * fade, 0.72f * knot * fade);
		FxGeometry.sphereBand(buf, c, n, dir, r * 1.15f, -1.5708f, 1.5708f,
			3, 10, GOLD, AMBER, 0.18f * knot * fade, 0.18f * knot * fade);
		FxGeometry.puff(buf, c, l, u, n.x, n.y, n.z, r * 1.25f, GOLD, AMBER, 0.2f * knot * fade, 14);
		// Crown shards turning in the knot.
		for (int i = 0; i < 4; i++) {
			double ang = t * 0.14 + i * (Math.PI / 2);
			Vec3 out = aroundAim(ang);
			Vec3 tip = n.add(out.scale(r * 2.5)).add(dir.scale(r * 0.4));
			Vec3 base = n.add(out.scale(r * 1.35));
			FxGeometry.shard(buf, c, base, tip, r * 0.3f, RIM, GOLD, 0.65f * knot * fade);
		}
	}

	private void renderTorrent(VertexConsumer buf, Vec3 c, Vector3f l, Vector3f u, float t) {
		if (torrent <= 0.04f || front <= 0.02f) {
			return;
		}
		Vec3 lat = lateral();
		Vec3 up = new Vec3(0, 1, 0);
		// Segment count follows the front, from 2 to 12 rows; the reused 13×9 meshes fit at most
		// 12 segments and 8 strides.
		int L = Math.max(2, Math.min(12, Math.round(12 * front)));
		int stride = 8;
		Vec3[][] top = topMesh;
		Vec3[][] low = lowMesh;
		for (int j = 0; j <= L; j++) {
			float f = front * j / L;
			Vec3 ctr = centre(f);
			float half = halfWidth(f);
			for (int i = 0; i <= stride; i++) {
				float uu = -1f + 2f * i / stride;
				Vec3 p = ctr.add(lat.scale(half * uu)).add(0, swell(f, uu, t), 0);
				float bl = belly(f, uu);
				// The meshes are reused every frame, and only rows 0..L are written and read.
				top[j][i] = p.add(up.scale(bl));
				// The belly hangs below too, never under the floor.
				low[j][i] = new Vec3(p.x, Math.max(floorY() + 0.12, p.y - bl * 0.7), p.z);
			}
		}
		for (int j = 0; j < L; j++) {
			float v0 = (float) j / L;
			float v1 = (float) (j + 1) / L;
			for (int i = 0; i < stride; i++) {
				float uu0 = Math.abs(-1f + 2f * i / stride);
				float uu1 = Math.abs(-1f + 2f * (i + 1) / stride);
				// White along the centre line, gold toward the edges.
				int ca0 = FxGeometry.lerpColor(WHITE_CORE, GOLD, uu0);
				int ca1 = FxGeometry.lerpColor(WHITE_CORE, GOLD, uu1);
				float a00 = surfaceAlpha(v0, uu0);
				float a11 = surfaceAlpha(v1, uu1);
				float a01 = surfaceAlpha(v0, uu1);
				float a10 = surfaceAlpha(v1, uu0);
				// Crown.
				Vec3 t00 = top[j][i], t01 = top[j][i + 1], t11 = top[j + 1][i + 1], t10 = top[j + 1][i];
				FxGeometry.quadShaded(buf, c,
					t00.x, t00.y, t00.z, ca0, a00, t01.x, t01.y, t01.z, ca1, a01,
					t11.x, t11.y, t11.z, ca1, a11, t10.x, t10.y, t10.z, ca0, a10);
				// Underside, smouldering.
				Vec3 l00 = low[j][i], l01 = low[j][i + 1], l11 = low[j + 1][i + 1], l10 = low[j + 1][i];
				FxGeometry.quadShaded(buf, c,
					l00.x, l00.y, l00.z, FxGeometry.lerpColor(GOLD, AMBER, uu0), a00 * 0.55f,
					l01.x, l01.y, l01.z, FxGeometry.lerpColor(GOLD, AMBER, uu1), a01 * 0.55f,
					l11.x, l11.y, l11.z, FxGeometry.lerpColor(GOLD, AMBER, uu1), a11 * 0.55f,
					l10.x, l10.y, l10.z, FxGeometry.lerpColor(GOLD, AMBER, uu0), a10 * 0.55f);
			}
			// Sides, fading to the edge.
			for (int side = 0; side < 2; side++) {
				int i = side == 0 ? 0 : stride;
				Vec3 a = top[j][i], b = top[j + 1][i], cc = low[j + 1][i], d = low[j][i];
				FxGeometry.quadShaded(buf, c,
					a.x, a.y, a.z, AMBER, surfaceAlpha(v0, 1f) * 0.9f,
					b.x, b.y, b.z, AMBER, surfaceAlpha(v1, 1f) * 0.9f,
					cc.x, cc.y, cc.z, RIM, surfaceAlpha(v1, 1f) * 0.35f,
					d.x, d.y, d.z, RIM, surfaceAlpha(v0, 1f) * 0.35f);
			}
		}
		// Bright seam along the centre line.
		Vec3[] spine = new Vec3[L + 1];
		for (int j = 0; j <= L; j++) {
			// The centre column (index 4) forms the seam.
			spine[j] = top[j][stride / 2].add(0, 0.04, 0);
		}
		FxGeometry.ribbon(buf, c, l, u, spine, 0.4f * torrent, 0.16f * torrent,
			WHITE_CORE, GOLD, 0.7f * torrent * fade, 0.25f * torrent * fade);
	}

	private float surfaceAlpha(float f, float uu) {
		// Alpha falls off toward the edges (45% at the rim) and toward the far end (65% at f=1).
		float fade = 1f - 0.55f * uu * uu;
		float tail = 1f - 0.35f * f;
		return 0.55f * torrent * fade * tail * this.fade;
	}

	/** The crest: a bright ridge riding along the wash; once it reaches the
	 *  target it breaks there as a shock shell, spreading rings and a curling
	 *  lip around the impact. */
	private void renderCrest(VertexConsumer buf, Vec3 c, Vector3f l, Vector3f u, float t) {
		if (crestPower <= 0.03f) {
			return;
		}
		Vec3 lat = lateral();
		// The standing wall, stepping the cross-section.
		Vec3[] ridge = new Vec3[9];
		float half = halfWidth(crest);
		Vec3 ctr = centre(crest);
		for (int i = 0; i < ridge.length; i++) {
			float uu = -1f + 2f * i / 8;
			ridge[i] = ctr.add(lat.scale(half * uu)).add(0, swell(crest, uu, t) + belly(crest, uu) + 0.1, 0);
		}
		FxGeometry.ribbon(buf, c, l, u, ridge, 0.55f, 0.55f, WHITE_CORE, WHITE_CORE,
			0.3f * crestPower * fade, 0.3f * crestPower * fade);
		// The drop effects render only once the crest has come within 0.05 of the head fraction.
		if (crest < headFraction() - 0.05f) {
			return;
		}
		// --- the drop ---
		float f = crestPower;
		float hw = (float) Math.max(1.2, targetBox.getSize() * 0.9);
		// Shock shell bursting from the impact point.
		FxGeometry.sphereBand(buf, c, impactPoint, dir, hw * (0.9f + 2.4f * (1f - f)),
			-1.0472f, 1.0472f, 3, 12, AMBER, WHITE_CORE, 0.28f * f * fade, 0.45f * f * fade);
		// Rings spreading out from the impact.
		MoveFxDraw.camRing(buf, c, l, u, impactPoint, hw * (1.2f + 3.2f * (1f - f)), 0.26f, GOLD, 0.5f * f * fade, 28);
		FxGeometry.ring(buf, c, targetCenter.x, floorY() + 0.05, targetCenter.z,
			hw * (1f + 4.0f * (1f - f)), 0.55f, AMBER, 0.45f * f * fade, 30);
		// The rolling lip: an arc on the floor around the target whose top rises
		// and leans back toward the dragon, highest at the middle of the arc.
		double reachBack = hw * (0.75 + (1f - f) * 1.4);
		double curl = hw * (0.85 + 0.55 * f);
		Vec3 foot = new Vec3(targetCenter.x, floorY() + 0.06, targetCenter.z);
		Vec3[] lipA = new Vec3[9];
		Vec3[] lipB = new Vec3[9];
		for (int i = 0; i <= 8; i++) {
			// Sweeps from -1.2 to 1.2 radians, about ±69°, across the aim in 9 steps.
			double th = -1.2 + 0.3 * i; // sweeps across the lane
			double sinb = Math.cos(th / 1.2 * Math.PI / 2); // 1 in the middle, 0 at the ends
			Vec3 base = foot.add(dir.scale(Math.cos(th) * reachBack)).add(lat.scale(Math.sin(th) * reachBack));
			lipA[i] = base;
			lipB[i] = base.add(0, curl * (0.35 + 0.65 * sinb), 0).subtract(dir.scale(curl * 0.25 * sinb));
		}
		// The lip's face, amber at the foot fading to white at the top, plus a bright band along the top.
		for (int i = 0; i < 8; i++) {
			FxGeometry.quadShaded(buf, c,
				lipA[i].x, lipA[i].y, lipA[i].z, AMBER, 0.55f * f * fade,
				lipA[i + 1].x, lipA[i + 1].y, lipA[i + 1].z, AMBER, 0.55f * f * fade,
				lipB[i + 1].x, lipB[i + 1].y, lipB[i + 1].z, WHITE_CORE, 0.15f * f * fade,
				lipB[i].x, lipB[i].y, lipB[i].z, WHITE_CORE, 0.15f * f * fade);
		}
		FxGeometry.ribbon(buf, c, l, u, lipB, 0.26f, 0.26f, WHITE_CORE, GOLD, 0.7f * f * fade, 0.35f * f * fade);
		FxGeometry.starBurst(buf, c, l, u, impactPoint.x, impactPoint.y, impactPoint.z,
			0.3f, 0.11f, 6, GOLD, WHITE_CORE, 0.28f * f * fade, t * 0.22f);
	}

}
