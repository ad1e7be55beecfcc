package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * FALSE SURRENDER. The caster bows while a curtain of dark strands falls from
 * its crown and draws in (0-16 t). A lance then drives from the strands, low
 * along the floor, into the target's near side, with three fainter follower
 * lances arriving just after. On contact the target is struck and a red chain
 * climbs around its body; on withdrawal the red fades, the sheen dims and the
 * strands close fully.
 */
final class FalseSurrenderFx extends AbstractMoveFx {
	/** Dark strand colours. */
	private static final int HAIR = 0xFF14101F, HAIR_LIT = 0xFF463466;
	/** Pale sheen, the red mark and the floor dust. */
	private static final int SHEEN = 0xFFCFC3E8, RED = 0xFFE01830, RED_DEEP = 0xFF5E0812, DUST = 0xFF241E2A;

	/** Total duration this was designed for; every beat scales off this. */
	private static final int NOMINAL = 48;
	/** Bow of surrender: the strands draw in.*/
	private static final int BOW_END = 16;
	/** The first lance bites the flank at this beat. */
	private static final int CONTACT_TICK = 26;
	/** Ticks after contact before the first follower lance is fully out. */
	private static final int FOLLOW_DELAY = 2;
	/** Withdrawal: lances pull back along their path. */
	private static final int WITHDRAW_TICK = 36;
	private static final int MOVE_END = 48;

	/** The dark strands falling from the crown. */
	private static final int STRANDS = 14, STRAND_SEGMENTS = 6, STRAND_SIDES = 4;
	private static final int LANCE_SEGMENTS = 9;
	/** Follower lances beside the main one. */
	private static final int FOLLOWERS = 3;
	private static final int RED_POINTS = 5;

	/** Angle in radians the red chain turns around the target while it climbs. */
	private static final double RED_LEAN = 0.9;
	private static final double RED_TOP = 0.55;
	/** Fraction of the lance path spent dropping from the root to floor height. */
	private static final double DROP_FRAC = 0.16;
	private static final double HOOK_FRAC = 0.74;
	/** Upper limit for the lance height above the floor. */
	private static final double KNEE_MAX = 0.42;
	private static final double FLOOR_CLEAR = 0.12;
	private static final double ENTRY_RISE = 0.12;
	private static final double ENTRY_STANDOFF = 0.55;

	private final Entity user;

	/** Per-strand phase offsets so the fall ripples rather than pendulums. */
	private final double[] strandPhase = new double[STRANDS];

	private final int bowEnd;
	private final int contactTick;
	private final int withdrawTick;
	private final int moveEnd;

	/** Strand closure amount: 0 = spread open, 1 = drawn in. */
	private float closed;
	/** Sheen strength on the strands and lance. */
	private float sheen = 1f;
	/** Strength of the red mark on the target. */
	private float red;

	/** Lance root and entry point, frozen at contact. */
	private Vec3 cutRoot, cutEntry;
	private boolean bowed;
	private boolean driving;
	private boolean landed;

	FalseSurrenderFx(
			Vec3 source,
			Entity user,
			Entity target,
			Vec3 targetFallback,
			float scale,
			int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		this.bowEnd = Math.max(6, beat(BOW_END));
		// Each beat is held at least six ticks after the one before it (eight for the end), so a
		// very short duration still keeps bow, drive, hold and withdrawal in that order with room
		// for each; contactTick is then never the same tick as bowEnd.
		this.contactTick = Math.max(bowEnd + 6, beat(CONTACT_TICK));
		this.withdrawTick = Math.max(contactTick + 6, beat(WITHDRAW_TICK));
		this.moveEnd = Math.max(withdrawTick + 8, beat(MOVE_END));
		for (int i = 0; i < STRANDS; i++) strandPhase[i] = rnd.nextDouble() * Math.PI * 2.0;
	}

	private int beat(int nominal) {
		// Rescales a nominal beat to the actual duration, never below 1. For a 24-tick run,
		// CONTACT_TICK 26 becomes round(26 * 24 / 48) = 13, before the minimum spacing above is
		// applied.
		return Math.max(1, Math.round(nominal * (float) duration / (float) NOMINAL));
	}

	private static float clamp01(float f) {
		return f < 0f ? 0f : (f > 1f ? 1f : f);
	}

	private static float smooth(float k) {
		float c = clamp01(k);
		return c * c * (3f - 2f * c);
	}

	private AABB body() {
		if (user == null || user.isRemoved()) {
			return new AABB(source.subtract(0.6, 1.3, 0.6), source.add(0.6, 0.5, 0.6));
		}
		return drawnBox(user);
	}

	private double userHeight() {
		return Math.max(1.0, body().getYsize());
	}

	private double userHalf() {
		AABB b = body();
		return Math.max(0.35, Math.max(b.getXsize(), b.getZsize()) * 0.5);
	}

	private double userFloor() {
		return body().minY;
	}

	private double victimFloor() {
		return victimBox().minY;
	}

	private double anyFloor() {
		return Math.min(userFloor(), victimFloor());
	}

	/** The horizontal axis the strands stand apart along, perpendicular to the aim. */
	private Vec3 lateral() {
		Vec3 side = dir.cross(new Vec3(0, 1, 0));
		// When the aim is vertical the cross product vanishes, so the world X axis is used
		// instead.
		return side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
	}

	/** The crown the strands fall from, high on the caster and pushed forward. */
	private Vec3 crown() {
		AABB b = body();
		return new Vec3(b.getCenter().x, b.minY + userHeight() * 0.72, b.getCenter().z)
				.add(dir.scale(userHalf() * 0.62));
	}

	/**
	 * One strand's top anchor. Open, the curtain spans wide across the crown;
	 * closed, the spread narrows. Outer strands sit slightly further back.
	 */
	private Vec3 strandRoot(int i, float t) {
		// u runs from -0.5 to +0.5 across the strands, so the middle strands stay centred on the
		// crown and the outer ones are pushed back the most.
		double u = (i / (double) (STRANDS - 1)) - 0.5;
		double spread = userHalf() * (1.55 - 0.70 * closedAt(t));
		return crown()
				.add(lateral().scale(u * spread))
				.subtract(dir.scale(userHalf() * 0.10 * Math.abs(u) * 2.0));
	}

	/**
	 * The closure the strands render with: during the bow it follows the
	 * smoothed bow progress at time {@code t}, afterwards the ticked {@link #closed}.
	 */
	private float closedAt(float t) {
		// Up to bowEnd the strands use the smoothed bow progress at the render time t, so
		// rendering between ticks stays smooth. After that they use the ticked closed, which only
		// the withdrawal raises further.
		return t <= bowEnd ? smooth(t / bowEnd) : closed;
	}

	/** Strand length from the crown down to just above the caster's floor. */
	private double curtainDrop() {
		return Math.max(0.4, crown().y - (userFloor() + FLOOR_CLEAR));
	}

	/**
	 * A point on a strand at fraction {@code s} (0 = root, 1 = tip): falling,
	 * leaning forward toward the tip and swaying sideways. The sway shrinks as
	 * the strands close; points never go below the floor.
	 */
	private Vec3 strandPoint(int i, double s, float t) {
		Vec3 root = strandRoot(i, t);
		double drop = curtainDrop() * s;
		double lean = userHalf() * 0.30 * s * s;
		double sway = Math.sin(strandPhase[i] + t * 0.11 + s * 2.4)
				* userHalf() * 0.10 * s * (1.0 - 0.7 * closedAt(t));
		Vec3 at = root
				.subtract(0.0, drop, 0.0)
				.add(dir.scale(lean))
				.add(lateral().scale(sway));
		double floor = userFloor() + 0.06;
		if (at.y < floor) at = new Vec3(at.x, floor, at.z);
		return at;
	}

	/** Lance height above the floor, scaled to the target and clamped. */
	private double knee() {
		return Math.min(KNEE_MAX, Math.max(0.18, victimBox().getYsize() * 0.18));
	}

	private AABB victimBox() {
		Entity v = targetEntity();
		// After a miss, or with no target entity, the fixed targetBox is used, so the lance aims
		// at the last known spot.
		return v != null && !missed ? drawnBox(v) : targetBox;
	}

	/** Where the lance strikes: low on the target's near side. */
	private Vec3 entryPoint() {
		if (landed && cutEntry != null) return cutEntry;
		AABB b = victimBox();
		Vec3 c = b.getCenter();
		return new Vec3(c.x, b.minY + b.getYsize() * ENTRY_RISE, c.z)
				.subtract(dir.scale(b.getZsize() * ENTRY_STANDOFF));
	}

	/** The lance's root: the middle strand's anchor. */
	private Vec3 lanceRoot(float t) {
		if (landed && cutRoot != null) return cutRoot;
		return strandRoot(STRANDS / 2, t);
	}

	/**
	 * A point along a lance: from the root it drops to floor height in front
	 * of the caster, runs low to just short of the target, then curves into
	 * the entry point. {@code lateralOffset} and {@code height} (a multiple of
	 * the knee height) give the followers their parallel, shifted lines.
	 */
	private Vec3 lancePoint(double s, float t, double lateralOffset, double height) {
		Vec3 root = lanceRoot(t);
		Vec3 entry = entryPoint().add(lateral().scale(lateralOffset));
		double rise = knee() * height;
		Vec3 low = new Vec3(root.x, userFloor() + rise, root.z).add(dir.scale(userHalf() * 0.45));
		Vec3 under = new Vec3(entry.x, victimFloor() + rise, entry.z)
				.subtract(dir.scale(victimBox().getZsize() * 0.15));
		Vec3 at;
		// The path drops from the root over 0-0.16, runs low over 0.16-0.74 (the 0.58 span), then
		// hooks in over the last 0.26.
		if (s <= DROP_FRAC) {
			at = root.lerp(low, s / DROP_FRAC);
		} else if (s <= HOOK_FRAC) {
			double k = (s - DROP_FRAC) / 0.58;
			at = low.lerp(under, k);
		} else {
			double k = (s - 0.74) / 0.26;
			Vec3 straight = under.lerp(entry, k);
			// The sine bulge is zero at both ends of the hook, so the curve still starts at under
			// and ends exactly at entry.
			at = straight.add(dir.scale(Math.sin(k * Math.PI)
					* victimBox().getXsize() * 0.14));
		}
		// The floor clamp uses the lower of the two floors. This lets the path go down toward a
		// target standing below the caster without dipping under either floor.
		double floor = anyFloor() + 0.06;
		if (at.y < floor) at = new Vec3(at.x, floor, at.z);
		return at;
	}

	/** Lead lance progress: eases in after the bow, holds until withdrawal, then pulls back. */
	private float lanceRun(float t) {
		if (t < bowEnd) return 0f;
		if (t <= contactTick) return smooth((t - (float) bowEnd) / Math.max(1, contactTick - bowEnd));
		if (t <= withdrawTick) return 1f;
		return Math.max(0f, 1f - (t - (float) withdrawTick) / Math.max(1, moveEnd - withdrawTick));
	}

	/** Follower lance {@code n} shoots out after contact, one tick later per follower, then withdraws with the lead. */
	private float followRun(int n, float t) {
		// Follower n is fully out at contactTick + 2 + n, after a 2-tick rise. Follower 0
		// therefore starts right at contact and follower 2 finishes 4 ticks after it.
		float lead = contactTick + FOLLOW_DELAY + n;
		if (t < lead - FOLLOW_DELAY) return 0f;
		if (t <= lead) return smooth((t - (lead - (float) FOLLOW_DELAY)) / (float) FOLLOW_DELAY);
		if (t <= withdrawTick) return 1f;
		return Math.max(0f, 1f - (t - (float) withdrawTick) / Math.max(1, moveEnd - withdrawTick));
	}

	@Override
	protected void onTick() {
		braceSelf(0.95f);

		// The bow branch returns early, so nothing from the drive, contact or withdrawal runs
		// until age passes bowEnd, and the drive sounds start on the first tick after it.
		if (age <= bowEnd) {
			// BOW OF SURRENDER: the strands draw in and the sheen dims,
			// with a ring of dust at the caster's feet.
			closed = smooth((float) age / (float) bowEnd);
			sheen = Math.max(0.1f, 1f - closed * 0.92f);
			if (!bowed && age >= 2) {
				bowed = true;
				sound(crown(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.65f, 0.7f);
				sound(crown(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, 0.55f);
				for (int i = 0; i < 8; i++) {
					Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0);
					puff(new Vec3(body().getCenter().x, userFloor() + 0.06, body().getCenter().z)
									.add(out.scale(userHalf() * 0.8)).add(jitter(0.15)),
							out.scale(0.025).add(0, 0.015, 0),
							22 + rnd.nextInt(10), 0.20f, 0.028f, DUST, 0.24f);
				}
			}
			if (age % 7 == 0) {
				sound(body().getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.28f, 0.52f);
			}
			return;
		}

		if (!driving) {
			driving = true;
			sound(crown(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 0.55f);
			sound(crown(), SoundEvents.WIND_CHARGE_THROW, 0.55f, 1.3f);
		}

		// DRIVE: the lead lance's tip runs along the floor toward the target.
		if (age < contactTick) {
			float p = lanceRun(age);
			Vec3 tip = lancePoint(p, age, 0, 1);
			if (age % 2 == 0) {
				sound(tip, SoundEvents.TUFF_BREAK, 0.22f, 0.6f + rnd.nextFloat() * 0.25f);
				puff(tip.add(jitter(0.14)).add(0, 0.04, 0),
						dir.scale(0.02).add(0, 0.02, 0),
						16 + rnd.nextInt(8), 0.16f, 0.025f, DUST, 0.22f);
			}
			mote(tip.add(jitter(0.08)), jitter(0.02), 7 + rnd.nextInt(4),
					0.045f, SHEEN, HAIR_LIT, 0.004f, 0.93f);
		}

		// Contact fires on exactly one tick. The landed flag keeps it from firing again, and from
		// then on the lance root and entry point are frozen. The target can then move without the
		// lances bending after it.
		if (age == contactTick && !landed) {
			landed = true;
			red = 1f;
			sheen = 1f;
			// The root is taken at the contact tick. After the bow the strand spread depends only
			// on closed, which doesn't change until withdrawal, so this matches the root drawn
			// just before contact.
			cutRoot = strandRoot(STRANDS / 2, age);
			cutEntry = entryPoint();
			strikeTarget(1.5f, React.CRUMPLE);
			traumaNear(0.7f, 36);
			sound(cutEntry, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 0.6f);
			sound(cutEntry, SoundEvents.CHAIN_HIT, 0.75f, 0.62f);
			sound(cutEntry, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f, 0.5f);
			sound(cutEntry, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.9f);
			for (int i = 0; i < 26; i++) {
				Vec3 out = lateral().scale((rnd.nextDouble() - 0.5) * 1.4)
						.add(dir.scale((rnd.nextDouble() - 0.4) * 0.9))
						.add(0, 0.9 + rnd.nextDouble() * 0.6, 0).normalize();
				mote(cutEntry.add(jitter(0.22)), out.scale(0.16 + rnd.nextDouble() * 0.3),
						14 + rnd.nextInt(10), 0.06f, rnd.nextInt(4) == 0 ? SHEEN : RED,
						RED_DEEP, 0.022f, 0.94f);
			}
			for (int i = 0; i < 6; i++) {
				puff(cutEntry.add(jitter(0.3)).subtract(0, 0.15, 0),
						new Vec3(0, 0.035, 0).add(jitter(0.02)),
						22 + rnd.nextInt(10), 0.24f, 0.035f, DUST, 0.26f);
			}
		}

		if (landed && age < withdrawTick) {
			pressTarget(0.3f);
			if (age % 3 == 0) {
				mote(entryPoint().add(jitter(0.12)), new Vec3(0, -0.03, 0).add(jitter(0.015)),
						12, 0.05f, RED, RED_DEEP, 0.012f, 0.95f);
			}
		}

		// WITHDRAWAL: the red mark fades, the sheen dims and the strands
		// close the rest of the way.
		if (age >= withdrawTick) {
			// The red falls linearly from 1 to 0 across the withdrawal, but over at least 2 ticks,
			// so the fade never takes just one tick.
			red = Math.max(0f, red - 1f / Math.max(2f, moveEnd - withdrawTick));
			sheen = Math.max(0.12f, sheen - 0.07f);
			// An increase of 0.08 per tick takes the strands from any remaining gap to fully
			// closed within about 13 ticks. Values are clamped at 1.
			closed = Math.min(1f, closed + 0.08f);
			if (age == withdrawTick) {
				sound(entryPoint(), SoundEvents.CHAIN_HIT, 0.45f, 1.3f);
				sound(crown(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.4f, 0.95f);
			}
			if (age % 4 == 0) sound(crown(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.18f, 0.6f);
			if (age == moveEnd - 3) sound(body().getCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55f, 0.5f);
		}
	}

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		renderSheen(buffer, cam, camLeft, camUp, t);
		renderRed(buffer, cam, camLeft, camUp, t);
	}

	// ---------------------------------------------------------------------------
	// THE SHEEN (caster): sheen along the strands and the lead lance.
	// ---------------------------------------------------------------------------

	private void renderSheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		if (sheen <= 0.04f) return;
		float a = 0.55f * sheen * fade;
		for (int i = 0; i < STRANDS; i++) {
			Vec3 prev = strandPoint(i, 0.0, t);
			for (int s = 1; s <= STRAND_SEGMENTS; s++) {
				Vec3 next = strandPoint(i, s / (double) STRAND_SEGMENTS, t);
				float taper = 1f - 0.65f * (s / (float) STRAND_SEGMENTS);
				FxGeometry.segment(buffer, cam, camLeft, camUp,
						prev.add(dir.scale(strandWidth() * 0.7)), next.add(dir.scale(strandWidth() * 0.7)),
						strandWidth() * 0.45f * taper, SHEEN, a * taper);
				prev = next;
			}
		}
		float run = lanceRun(t);
		if (run <= 0.02f) return;
		float w = lanceWidth();
		// Sheen trail along the lead lance, lagging behind its tip.
		float trail = Math.max(0f, run - 0.18f);
		Vec3 prev = lancePoint(0.0, t, 0, 1);
		for (int i = 1; i <= LANCE_SEGMENTS; i++) {
			double s = trail * i / (double) LANCE_SEGMENTS;
			Vec3 next = lancePoint(s, t, 0, 1);
			FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
					w * 0.55f, SHEEN, 0.6f * sheen * fade);
			prev = next;
		}
		renderSheath(buffer, cam, run, w, t);
	}

	/**
	 * Once the lance has run past {@link #HOOK_FRAC}, a wider translucent
	 * sheath covers its final stretch up to the current run.
	 */
	private void renderSheath(VertexConsumer buffer, Vec3 cam, float run, float w, float t) {
		// The sheath only exists once the run has passed the hook fraction, so run - HOOK_FRAC is
		// always positive in the loop.
		if (run <= HOOK_FRAC) return;
		Vec3 prev = lancePoint(HOOK_FRAC, t, 0, 1);
		int steps = 4;
		for (int i = 1; i <= steps; i++) {
			double s = HOOK_FRAC + (run - HOOK_FRAC) * i / steps;
			Vec3 next = lancePoint(s, t, 0, 1);
			float r0 = lanceRadius(w, HOOK_FRAC + (run - HOOK_FRAC) * (i - 1) / steps) * 1.35f;
			float r1 = lanceRadius(w, s) * 1.35f;
			FxGeometry.cylinder(buffer, cam, prev, next, r0, r1, 6, SHEEN, SHEEN, 0.35f * fade, 0.35f * fade);
			prev = next;
		}
	}

	// ---------------------------------------------------------------------------
	// THE RED (target): the red chain climbing around the target.
	// ---------------------------------------------------------------------------

	private void renderRed(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Red is only drawn after contact, because entryPoint and the knot depend on the frozen
		// entry point.
		if (red <= 0.03f || !landed) return;
		float a = red * fade;
		AABB b = victimBox();
		Vec3 c = b.getCenter();
		Vec3 entry = entryPoint();
		// Ellipse around the target, starting at the strike side; the chain
		// climbs and turns around the target's body.
		double hx = b.getXsize() * 0.55, hz = b.getZsize() * 0.55;
		// The chain starts at the angle from the target centre to the entry point, so its foot
		// sits on the struck side.
		double ang0 = Math.atan2(entry.z - c.z, entry.x - c.x);
		double foot = b.minY + b.getYsize() * 0.12;
		double top = b.minY + b.getYsize() * RED_TOP;
		// While red is 0.8 or higher the chain reaches RED_TOP. As red fades, it shrinks back down
		// toward its foot.
		double climb = Math.min(1.0, red * 1.25); // full height until red falls below 0.8
		Vec3[] line = new Vec3[RED_POINTS];
		for (int i = 0; i < RED_POINTS; i++) {
			double k = (i / (double) (RED_POINTS - 1)) * climb;
			double ang = ang0 + k * RED_LEAN;
			line[i] = new Vec3(c.x + Math.cos(ang) * hx, foot + (top - foot) * k, c.z + Math.sin(ang) * hz);
		}
		float rr = (float) Math.max(0.06 * b.getSize(), 0.07);
		for (int i = 1; i < RED_POINTS; i++) {
			FxGeometry.cylinder(buffer, cam, line[i - 1], line[i], rr, rr * 0.75f, 6,
					RED_DEEP, RED, 0.6f * a, 0.95f * a);
			FxGeometry.segment(buffer, cam, camLeft, camUp, line[i - 1], line[i], rr, RED, a);
		}
		FxGeometry.ribbon(buffer, cam, camLeft, camUp, line, (float) Math.max(0.14, b.getSize() * 0.1),
				(float) Math.max(0.10, b.getSize() * 0.07), RED, RED_DEEP, 0.9f * a, 0.45f * a);
		// A red knot at the foot of the climb, pushed slightly outward.
		Vec3 n = new Vec3(Math.cos(ang0) * hx, 0, Math.sin(ang0) * hz);
		// If the box has no horizontal size the normal falls back to facing the caster, so the
		// knot still gets an outward push and normalize is never given a zero vector.
		n = n.lengthSqr() < 1e-6 ? dir.scale(-1) : n.normalize();
		Vec3 knot = new Vec3(c.x + Math.cos(ang0) * hx, foot, c.z + Math.sin(ang0) * hz).add(n.scale(0.05));
		FxGeometry.sphereBand(buffer, cam, knot, new Vec3(0, 1, 0), (float) (0.1 * b.getSize()) * red,
				-1.5708f, 1.5708f, 2, 8, RED_DEEP, RED, 0.55f * a, 0.95f * a);
	}

	private float strandWidth() {
		return (float) Math.max(0.05, userHalf() * 0.115);
	}

	private float lanceWidth() {
		return (float) Math.max(0.16, userHeight() * 0.1);
	}

	/** Lance radius at shaft position {@code s}, tapering toward the tip. */
	private float lanceRadius(float w, double s) {
		return w * (1f - 0.55f * (float) Math.min(1.0, s));
	}

	// ---------------------------------------------------------------------------
	// THE DARK (fog): tapered strands, the bow wave and the lances.
	// ---------------------------------------------------------------------------

	@Override
	protected void renderDark(
			VertexConsumer fog,
			Vec3 cam,
			Vector3f camLeft,
			Vector3f camUp,
			float t) {
		float w = strandWidth();
		float a = 0.95f * fade;

		for (int i = 0; i < STRANDS; i++) {
			Vec3 prev = strandPoint(i, 0.0, t);
			for (int s = 1; s <= STRAND_SEGMENTS; s++) {
				double k = s / (double) STRAND_SEGMENTS;
				Vec3 next = strandPoint(i, k, t);
				// r0 is the radius at the start of this segment, which keeps neighbouring segments
				// joined without a step.
				float r0 = w * (1f - 0.55f * (float) ((k - 1.0 / STRAND_SEGMENTS)));
				float r1 = w * (1f - 0.55f * (float) k);
				FxGeometry.cylinder(fog, cam, prev, next, Math.max(0.02f, r0), Math.max(0.015f, r1),
						STRAND_SIDES, HAIR, FxGeometry.lerpColor(HAIR, HAIR_LIT, (float) k * 0.5f), a, a);
				prev = next;
			}
		}

		float lw = lanceWidth();
		renderBowWave(fog, cam, t, lw);
		drawLance(fog, cam, lanceRun(t), t, 0, 1.0, lw, a, true);
		for (int n = 0; n < FOLLOWERS; n++) {
			float run = followRun(n, t);
			if (run <= 0.02f) continue;
			// n - 1 centres the three followers on the lead line, at offsets -0.26, 0 and +0.26 of
			// the target's width.
			double off = ((double) (n - 1)) * victimBox().getXsize() * 0.26;
			// Followers spread across the target, run lower, are thinner and
			// stop short of the full reach.
			drawLance(fog, cam, run, t, off, 0.72 + n * 0.10, lw * 0.6f, a * 0.9f, false);
		}
	}

	/** A dark wall trailing under the lead lance's tip while it drives in. */
	private void renderBowWave(VertexConsumer fog, Vec3 cam, float t, float w) {
		// The bow wave is only drawn during the drive. It stops at contact even if lanceRun is
		// still 1.
		if (landed || t >= contactTick) return;
		float p = lanceRun(t);
		if (p <= 0.05f) return;
		int steps = 4;
		for (int i = 0; i < steps; i++) {
			double s1 = p - 0.15 * (i / (double) steps);
			double s0 = p - 0.15 * ((i + 1) / (double) steps);
			// Wall pieces that would reach behind the lance root are skipped, so early in the
			// drive fewer than four pieces are drawn.
			if (s0 <= 0) break;
			Vec3 a0 = lancePoint(s0, t, 0, 1).subtract(0, w * 0.8, 0);
			Vec3 a1 = lancePoint(s1, t, 0, 1).subtract(0, w * 0.8, 0);
			float k = 1f - (float) i / steps;
			FxGeometry.wall(fog, cam, a0, a1, w * 2.2f * k, DUST, HAIR, 0.35f * fade, 0.05f * fade);
		}
	}

	/** Tapered dark lance with a barb at its tip. */
	private void drawLance(VertexConsumer fog, Vec3 cam, float run, float t,
			double off, double height, float w, float a, boolean lead) {
		if (run <= 0.02f) return;
		// Followers reach only 92% of the path, so their tips stop just short of the entry point.
		double reach = lead ? 1.0 : 0.92;
		Vec3 prev = lancePoint(0.0, t, off, height);
		for (int i = 1; i <= LANCE_SEGMENTS; i++) {
			double s0 = run * reach * (i - 1) / LANCE_SEGMENTS;
			double s1 = run * reach * i / LANCE_SEGMENTS;
			Vec3 next = lancePoint(s1, t, off, height);
			FxGeometry.cylinder(fog, cam, prev, next, lanceRadius(w, s0), lanceRadius(w, s1), 6,
					HAIR, HAIR_LIT, a, a);
			prev = next;
		}
		// Dark barb at the tip, pointing along the lance's last direction.
		Vec3 back = lancePoint(Math.max(0, run * reach - 0.06), t, off, height);
		Vec3 axis = prev.subtract(back);
		// The barb falls back to pointing straight up if the last two path points match. That
		// happens when run * reach is at most 0.06, and normalize would otherwise be given a zero
		// vector.
		Vec3 point = axis.lengthSqr() < 1e-8 ? prev.add(0, w * 4, 0) : prev.add(axis.normalize().scale(w * 4));
		FxGeometry.shard(fog, cam, prev, point, w * 1.2f, HAIR_LIT, HAIR, a);
	}
}
