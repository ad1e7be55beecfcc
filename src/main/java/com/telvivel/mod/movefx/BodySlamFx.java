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
 * A leap-and-crush body slam.
 *
 * <ol>
 *   <li><b>Coil.</b> Earth packs into a dish under the user's haunches while the body gathers.</li>
 *   <li><b>Leap.</b> The user thrusts forward, laying a dust wake on both sides of its path and a
 *       ribbon along it.</li>
 *   <li><b>Slam.</b> The target is struck and knocked down; squashed shells mark the contact, a
 *       gravel sheet spreads over the field and a dish with a dirt collar is left behind.</li>
 *   <li><b>Roll.</b> The user recoils and sways off; the collar leans toward the roll side and
 *       clumps settle into the dish.</li>
 * </ol>
 */
final class BodySlamFx extends AbstractMoveFx {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int PALE = 0xFFF2E9D8;      // contact flash: pale cream
	private static final int TAN = 0xFFC9AE86;       // packed dust at the seam / dish
	private static final int TAN_DEEP = 0xFF8C7351;  // shell and dish shadow earth
	private static final int DUST = 0xFF6E6154;      // streaming earth / wake dust
	private static final int PRESSED = 0xFF352C22;   // dish core

	private static final int NOMINAL = 48;           // nominal duration the beats are laid out against
	private static final float COIL_END = 0.18F;     // fraction of the duration spent coiling
	private static final int LEAP_N = 24;
	private static final int SLAM_N = 24;

	/** The acting entity; it may be removed before the effect ends. */
	private final Entity user;
	private static final int PRESS_TICKS = 5;        // ticks the target stays pressed after landing
	private static final int ROLL_N = 34;
	private static final int END_N = 48;

	private static final int WAKE_LIFE = 12;          // ticks a wake rib lives
	private static final int MAX_WAKE = 24;
	private static final double WAKE_SPLAY = 1.4;     // rib lateral spread, × body girth

	private static final int COLLAR_SIDES = 20;
	private static final int SHELL_RINGS = 3;
	private static final int SHELL_SIDES = 16;
	private static final float SQUASH = 0.42F;        // shell flatness at first contact
	private static final int SHEET_TICKS = 12;        // the gravel sheet's flight
	private static final double SHEET_REACH = 4.2;    // how far the sheet spreads, × girth
	private static final int SHEET_SIDES = 22;
	private static final int PRINT_TICKS = 22;        // ticks for the footprint to fade to its floor alpha
	private static final float HALF_PI = (float) (Math.PI / 2);

	/** One wake rib: where it was laid, its lateral axis, birth tick and side. */
	private static final class Rib {
		Vec3 at;
		Vec3 lat;
		int born;
		int side;            // +1/-1: which wake edge this rib trails
	}

	private final List<Rib> wake = new ArrayList<>();

	private final double fieldY;                      // ground height under the target

	// Timeline, in fx ticks for THIS cast (scaled off the nominal).
	private final int loadEnd, leapEnd, slamTick, rollTick, endTick;

	private final int rollSide;                       // ±1: the body-lateral side the user rolls to

	// Live state, set by the tick.
	private float load;
	private float slam;
	private float dish;
	private float shells;
	private Vec3 loadAt;
	private Vec3 dishAt;
	private Vec3 seamAt;
	private boolean leaping, landed, rolled;
	private int landedAt;

	BodySlamFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
		super(source, target, targetFallback, scale, durationTicks);
		this.user = user;
		this.fieldY = targetBox.minY;
		this.rollSide = rnd.nextBoolean() ? 1 : -1;

		// Every later beat is clamped to sit strictly after the one before, so even a very short
		// cast keeps the phases in order. With a duration of 48 the beats land at 9 (coil), 24
		// (leap), 25 (slam), 34 (roll) and 48 (end).
		this.loadEnd = Math.max(1, Math.round(COIL_END * duration));
		// The leap gets at least 5 ticks after the coil, even when scaling would squeeze it
		// shorter.
		this.leapEnd = Math.max(loadEnd + 5, beat(LEAP_N));
		// The slam must come after the leap ends, because the leap branch returns early and a slam
		// tick inside the leap would never be reached.
		this.slamTick = Math.max(leapEnd + 1, beat(LEAP_N) + 1);
		// The roll waits until the press hold (PRESS_TICKS) plus 2 ticks has passed, so the shells
		// are drawn out before the user rolls off.
		this.rollTick = Math.max(slamTick + PRESS_TICKS + 2, beat(ROLL_N));
		this.endTick = Math.max(rollTick + 6, beat(END_N));
	}

	/**
	 * Scales a beat laid out against NOMINAL to this cast's duration, never below 1. With a
	 * duration of 24, beat(34) = round(17.0) = 17.
	 */
	private int beat(int nominal) {
		return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
	}

	/** The user's drawn box while it is still in the world, else a fixed box around the source. */
	private AABB body() {
		// A removed or null user falls back to a fixed box around the source, so the girth and
		// placement helpers keep working after the user leaves the world.
		return user != null && !user.isRemoved() ? drawnBox(user)
				: new AABB(source.subtract(0.7, 1.3, 0.7), source.add(0.7, 0.4, 0.7));
	}

	/** Half the body's size, at least 0.6 - the yardstick everything else hangs off. */
	private double girth() {
		// The 0.6 floor stops a tiny or collapsed box from shrinking every girth-scaled size
		// toward zero.
		return Math.max(0.6, body().getSize() * 0.5);
	}

	/** Horizontal axis perpendicular to the effect direction. */
	private Vec3 lateral() {
		Vec3 l = new Vec3(-dir.z, 0, dir.x);
		// When dir is vertical or zero the perpendicular has no length, so it falls back to +X
		// instead of normalizing a zero vector.
		return l.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : l.normalize();
	}

	/** The point on the field behind the body's centre, where the coil dish packs. */
	private Vec3 haunches() {
		AABB box = body();
		Vec3 back = box.getCenter().subtract(dir.scale(box.getXsize() * 0.34));
		// The dish is kept at or above fieldY so it never sinks below the target's ground when the
		// user stands lower.
		return new Vec3(back.x, Math.max(fieldY, box.minY) + 0.03, back.z);
	}

	/** A point ahead of and slightly above the body's centre. */
	private Vec3 chest() {
		AABB box = body();
		return box.getCenter().add(dir.scale(box.getXsize() * 0.3)).add(0, box.getYsize() * 0.1, 0);
	}

	@Override
	protected void onTick() {
		AABB box = body();
		Vec3 centre = box.getCenter();
		// Expires ribs first, so the MAX_WAKE cap below counts only ribs still alive.
		wake.removeIf(r -> age - r.born >= WAKE_LIFE);

		// ---- Coil: the earth dish gathers under the haunches. ----
		if (age <= loadEnd) {
			// The dish position is fixed on the first coil tick; later coil ticks and the launch
			// reuse it even as the body moves.
			if (loadAt == null) loadAt = haunches();
			// load rises to exactly 1 on the last coil tick, because loadEnd is at least 1.
			load = (float) age / loadEnd;
			gatherSelf(0.35F + 0.65F * load);
			if (age == 1) {
				sound(centre, SoundEvents.RAVAGER_STEP, 0.9F, 0.5F);
				sound(centre, SoundEvents.ROOTED_DIRT_BREAK, 0.8F, 0.5F);
				sound(centre, SoundEvents.SAND_BREAK, 0.7F, 0.55F);
			}
			// The ground grinds every third tick, louder and higher as the load builds; two dust
			// wisps a tick keep the hold from reading as stillness.
			if (age % 3 == 0) {
				sound(loadAt, SoundEvents.GRAVEL_BREAK, 0.45F + load * 0.25F, 0.5F + load * 0.2F);
			}
			Vec3 heel = loadAt;
			for (int i = 0; i < 2; i++) {
				Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
				puff(heel.add(out.scale(girth() * (0.5 + rnd.nextDouble() * 0.5))).add(0, 0.05, 0),
						out.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.02, 0), 20 + rnd.nextInt(10),
						0.26F, 0.04F, DUST, 0.26F * (0.4F + load));
			}
			traumaNear(0.05F * load, 22);
			// Each phase returns early, so only one phase's logic runs in a tick until landing.
			return;
		}

		// ---- Leap: the load drains while a wake is laid on both sides of the path. ----
		if (age <= leapEnd) {
			// The load drains by 0.18 a tick, so the coil dish is gone about 6 ticks into the
			// leap.
			load = Math.max(0, load - 0.18F);
			// Launch effects fire once, on the first leap tick.
			if (!leaping) {
				leaping = true;
				// Launch thrust.
				thrustSelf(0);
				sound(centre, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.55F);
				sound(centre, SoundEvents.BREEZE_JUMP, 0.9F, 0.5F);
				sound(centre, SoundEvents.GENERIC_BIG_FALL, 0.6F, 1.25F);
				sound(centre, SoundEvents.BREEZE_WHIRL, 0.55F, 0.8F);
				// Launch discharge: the coil dish bursts in a flat fan behind the body.
				Vec3 heel = loadAt != null ? loadAt : haunches();
				for (int i = 0; i < 16; i++) {
					Vec3 back = dir.scale(-1);
					puff(heel.add(jitter(girth() * 0.6).multiply(1, 0, 1)).add(0, 0.08, 0),
							back.scale(0.08 + rnd.nextDouble() * 0.1).add(0, 0.05 + rnd.nextDouble() * 0.04, 0),
							24 + rnd.nextInt(14), 0.36F, 0.055F, DUST, 0.34F);
				}
			}
			// Each leap tick lays one rib per side (up to MAX_WAKE), below the body's centre and
			// never lower than just above the field.
			Vec3 lat = lateral();
			// Each pass adds one rib per side, in the order -1 then +1, until the cap. This
			// alternation is what lets drawWake pair a rib with the one two places later on the
			// same side.
			for (int s = -1; s <= 1 && wake.size() < MAX_WAKE; s += 2) {
				Rib rib = new Rib();
				rib.at = new Vec3(centre.x, Math.max(fieldY + 0.04, centre.y - box.getYsize() * 0.35), centre.z);
				rib.lat = lat;
				rib.born = age;
				rib.side = s;
				wake.add(rib);
			}
			// A rising whistle across the leap.
			if (age % 2 == 0) {
				// k runs from 0 to 1 across the leap; the max(1, …) keeps the division safe.
				float k = (float) (age - loadEnd) / Math.max(1, leapEnd - loadEnd);
				sound(centre, SoundEvents.WIND_CHARGE_THROW, 0.4F, 1.2F + 0.6F * k);
			}
			for (int i = 0; i < 2; i++) {
				puff(centre.subtract(dir.scale(girth() * (0.5 + rnd.nextDouble()))).add(jitter(girth() * 0.5)),
						dir.scale(-0.07).add(0, 0.02, 0), 18 + rnd.nextInt(10), 0.30F, 0.05F, DUST, 0.24F);
			}
			traumaNear(0.06F, 20);
			return;
		}

		// ---- Landing: strike the target, crush the user, throw the gravel. ----
		if (!landed && age >= slamTick) {
			landed = true;
			landedAt = age;
			slam = 1F;
			dish = 1F;
			shells = 1F;
			// The dish sits on the ground; the seam sits a little above the target's centre.
			dishAt = ground();
			// The seam is clamped to the top of the target box, so a flat target does not push it
			// above itself.
			seamAt = new Vec3(targetCenter.x, Math.min(targetBox.maxY, targetCenter.y + targetBox.getYsize() * 0.22),
					targetCenter.z);
			strikeTarget(1.6F, React.KNOCKDOWN);
			crushSelf();
			traumaNear(0.85F, 40);
			sound(seamAt, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.6F);
			sound(seamAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.5F);
			sound(seamAt, SoundEvents.SLIME_SQUISH, 0.85F, 0.5F);
			sound(dishAt, SoundEvents.GRAVEL_BREAK, 0.95F, 0.5F);
			// Fan blast: gravel thrown out flat across the field.
			for (int i = 0; i < 34; i++) {
				Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
				puff(dishAt.add(out.scale(girth() * (0.4 + rnd.nextDouble() * 0.9))).add(0, 0.06, 0),
						out.scale(0.16 + rnd.nextDouble() * 0.14).add(0, 0.025 + rnd.nextDouble() * 0.03, 0),
						26 + rnd.nextInt(16), 0.46F, 0.07F, DUST, 0.44F);
			}
			for (int i = 0; i < 18; i++) {
				Vec3 out = MoveFxDraw.onFlatRing(Vec3.ZERO, 1, rnd.nextDouble() * Math.PI * 2);
				mote(dishAt.add(out.scale(girth() * 0.5)).add(0, 0.12, 0),
						out.scale(0.22 + rnd.nextDouble() * 0.26).add(0, 0.14 + rnd.nextDouble() * 0.1, 0),
						16 + rnd.nextInt(10), 0.06F * scale, PALE, TAN, 0.035F, 0.95F);
			}
			return;
		}
		// Press hold: the target stays pinned for a few ticks after landing.
		if (landed && age <= landedAt + PRESS_TICKS) {
			pressTarget(0.9F);
			braceSelf(0.9F);
			if (age == landedAt + 2) sound(seamAt, SoundEvents.SLIME_SQUISH, 0.5F, 0.6F);
		}

		// ---- Roll: the user recoils off the target while gravel settles into the dish. ----
		if (landed && age >= rollTick) {
			if (!rolled) {
				rolled = true;
				recoilSelf(0.7F, 0);
				swaySelf(2, 12);
				sound(body().getCenter(), SoundEvents.PLAYER_ATTACK_WEAK, 0.65F, 0.55F);
				sound(dishAt, SoundEvents.SAND_FALL, 0.7F, 0.6F);
				for (int i = 0; i < 12; i++) settleIntoBowl(0.32F, 0.26F);
			}
			// Gravel keeps settling into the bowl until the end beat.
			if (age % 4 == 0 && age < endTick) {
				settleIntoBowl(0.26F, 0.18F);
				sound(dishAt, SoundEvents.STONE_FALL, 0.3F, 0.7F + rnd.nextFloat() * 0.3F);
			}
		}

		if (landed) {
			// The slam decays right away; the dish and shells hold at full strength until the
			// press ends.
			slam *= 0.86F;
			if (age > landedAt + PRESS_TICKS) {
				dish *= 0.97F;
				shells *= 0.7F;
			}
		}
	}

	/** One clump spawned above and around the dish, drifting inward and down into it. */
	private void settleIntoBowl(float size, float peak) {
		Vec3 at = dishAt.add(jitter(girth() * 1.4).multiply(1, 0, 1))
				.add(0, 0.3 + rnd.nextDouble() * 0.45, 0);
		Vec3 inward = dishAt.subtract(at);
		// A clump spawned straight above the dish has no horizontal offset to normalize, so it
		// just sinks.
		inward = inward.lengthSqr() < 1.0E-6 ? new Vec3(0, -0.03, 0)
				: inward.normalize().scale(0.035 + rnd.nextDouble() * 0.025);
		puff(at, inward, 26 + rnd.nextInt(12), size, 0.035F, DUST, peak);
	}

	// -------------------------------------------------------------------------
	// Shared geometry
	// -------------------------------------------------------------------------

	/** A torn dirt collar around a point on the field. Radius and wall height vary per segment,
	 * deterministically from the seed. {@code bias}/{@code biasAmount} raise the walls facing along
	 * the bias direction. */
	private void dirtCollar(VertexConsumer fog, Vec3 cam, Vec3 centre, double radius, double height, long seed,
			int low, int high, float alpha, Vec3 bias, double biasAmount) {
		// A fixed seed gives the same collar shape every frame; fresh randomness would make it
		// flicker.
		Random shape = new Random(seed);
		Vec3 base = new Vec3(centre.x, fieldY + 0.02, centre.z);
		Vec3 prev = MoveFxDraw.onFlatRing(base, (float) radius, 0);
		for (int i = 1; i <= COLLAR_SIDES; i++) {
			// The loop starts at 1 and reaches COLLAR_SIDES, so the last segment ends at 2π and
			// closes the ring back to prev's start at angle 0.
			double a = Math.PI * 2 / COLLAR_SIDES * i;
			Vec3 next = MoveFxDraw.onFlatRing(base, (float) (radius * (0.88 + shape.nextDouble() * 0.24)), a);
			// Only segments facing along the bias get taller.
			double lean = biasAmount <= 0 ? 0 : Math.max(0, Math.cos(a) * bias.x + Math.sin(a) * bias.z) * biasAmount;
			float h = (float) (height * (0.45 + shape.nextDouble() * 0.75) * (1 + lean));
			FxGeometry.wall(fog, cam, prev, next, h, low, high, alpha, alpha * 0.25F);
			prev = next;
		}
	}

	/** A squashed spherical band between two latitudes: heights are scaled by {@code squashY},
	 * colour and alpha blend from the first latitude to the second. */
	private static void squashShell(VertexConsumer fog, Vec3 cam, Vec3 centre, float radius, float squashY,
			float latFrom, float latTo, int low, int high, float alphaLow, float alphaHigh) {
		for (int r = 0; r < SHELL_RINGS; r++) {
			float l0 = latFrom + (latTo - latFrom) * r / SHELL_RINGS;
			float l1 = latFrom + (latTo - latFrom) * (r + 1) / SHELL_RINGS;
			float k0 = r / (float) SHELL_RINGS, k1 = (r + 1) / (float) SHELL_RINGS;
			int c0 = FxGeometry.lerpColor(low, high, k0);
			int c1 = FxGeometry.lerpColor(low, high, k1);
			float a0 = alphaLow + (alphaHigh - alphaLow) * k0;
			float a1 = alphaLow + (alphaHigh - alphaLow) * k1;
			// Heights are scaled by squashY and widths are not, which flattens the sphere band
			// into a dish-like shell.
			double h0 = Math.sin(l0) * radius * squashY, h1 = Math.sin(l1) * radius * squashY;
			double w0 = Math.cos(l0) * radius, w1 = Math.cos(l1) * radius;
			for (int i = 0; i < SHELL_SIDES; i++) {
				double t0 = Math.PI * 2 / SHELL_SIDES * i, t1 = Math.PI * 2 / SHELL_SIDES * (i + 1);
				Vec3 p00 = centre.add(Math.cos(t0) * w0, h0, Math.sin(t0) * w0);
				Vec3 p01 = centre.add(Math.cos(t1) * w0, h0, Math.sin(t1) * w0);
				Vec3 p11 = centre.add(Math.cos(t1) * w1, h1, Math.sin(t1) * w1);
				Vec3 p10 = centre.add(Math.cos(t0) * w1, h1, Math.sin(t0) * w1);
				FxGeometry.quadShaded(fog, cam, p00.x, p00.y, p00.z, c0, a0, p01.x, p01.y, p01.z, c0, a0,
						p11.x, p11.y, p11.z, c1, a1, p10.x, p10.y, p10.z, c1, a1);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Draw
	// -------------------------------------------------------------------------

	@Override
	protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Impact rings: one at the seam, one spreading over the field, and a camera-facing arc.
		if (slam > 0.03F && seamAt != null) {
			float spread = 1 - slam;
			float r = (float) Math.max(0.9, targetBox.getSize() * 0.62);
			FxGeometry.ring(buffer, cam, seamAt.x, seamAt.y, seamAt.z, r * (1 + spread * 1.3F),
					0.26F * scale, WHITE, 0.8F * slam * fade, 28);
			FxGeometry.ring(buffer, cam, dishAt.x, fieldY + 0.06, dishAt.z, r * (1.2F + spread * 3.6F),
					0.42F * scale, PALE, 0.5F * slam * fade, 32);
			// The arc covers about 0.06 to just under π radians, roughly a half circle.
			MoveFxDraw.camArc(buffer, cam, camLeft, camUp, new Vec3(dishAt.x, fieldY + 0.06, dishAt.z),
					r * (1.0F + spread * 2.6F), 0.16F * scale, WHITE, 0.35F * slam * fade, 22, 0.06, 3.081592653589793);
		}
		// A ribbon along the leap path while in the air.
		if (!landed && wake.size() > 4) {
			// Spine from the positive-side ribs, newest first.
			List<Vec3> spine = new ArrayList<>();
			// Only positive-side ribs are kept, so the spine follows one wake edge newest first.
			for (int i = wake.size() - 1; i >= 0; i--) if (wake.get(i).side > 0) spine.add(wake.get(i).at);
			if (spine.size() > 2) {
				float w = (float) girth() * 0.22F;
				FxGeometry.ribbon(buffer, cam, camLeft, camUp, spine.toArray(new Vec3[0]),
						w, w * 0.1F, PALE, TAN, 0.3F * fade, 0);
			}
		}
	}

	@Override
	protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
		// Skips all dark geometry once the effect has almost faded out.
		if (fade <= 0.03F) return;
		drawLoadDish(fog, cam, t);
		drawWake(fog, cam, t);
		drawContact(fog, cam, t);
		drawSheet(fog, cam, t);
	}

	/** Coil: a dark dish with a low collar under the haunches, growing with the load. */
	private void drawLoadDish(VertexConsumer fog, Vec3 cam, float t) {
		if (load <= 0.03F || loadAt == null) return;
		double r = girth() * (0.7 + 0.35 * load);
		FxGeometry.disc(fog, cam, new Vec3(loadAt.x, fieldY + 0.03, loadAt.z), new Vec3(0, 1, 0),
				(float) r, 18, PRESSED, TAN_DEEP, 0.6F * load * fade, 0);
		dirtCollar(fog, cam, loadAt, r * 1.08, girth() * 0.16 * load, 1701L, TAN_DEEP, TAN,
				0.55F * load * fade, Vec3.ZERO, 0);
	}

	/** The wake: same-side ribs joined into walls that splay outward and fade as they age. */
	private void drawWake(VertexConsumer fog, Vec3 cam, float t) {
		if (wake.size() < 3) return;
		double g = girth();
		for (int i = 0; i + 2 < wake.size(); i++) {
			Rib a = wake.get(i), b = wake.get(i + 2);
			// Both sides are interleaved in the list, so i and i+2 normally share a side. The
			// check guards against pairs that fall out of step once the cap drops one side's rib.
			if (a.side != b.side) continue;
			// The fade uses the partial tick t, so ribs fade smoothly between ticks.
			float ka = Math.max(0, 1 - (t - a.born) / (float) WAKE_LIFE);
			float kb = Math.max(0, 1 - (t - b.born) / (float) WAKE_LIFE);
			if (ka <= 0.02F && kb <= 0.02F) continue;
			// Older ribs sit further out to their side.
			double outA = g * WAKE_SPLAY * (1 - ka), outB = g * WAKE_SPLAY * (1 - kb);
			Vec3 pa = new Vec3(a.at.x, fieldY + 0.03, a.at.z).add(a.lat.scale(outA * a.side));
			Vec3 pb = new Vec3(b.at.x, fieldY + 0.03, b.at.z).add(b.lat.scale(outB * b.side));
			// Walls grow taller as they age.
			float h = (float) (g * (0.7 + 0.9 * (1 - ka)));
			FxGeometry.wall(fog, cam, pa, pb, h, DUST, TAN, 0.3F * ka * fade, 0);
		}
	}

	/** Contact: two squashed shells at the seam right after landing, then the dish and its collar,
	 * which widen and lean toward the roll side once the user rolls off. */
	private void drawContact(VertexConsumer fog, Vec3 cam, float t) {
		if (dish <= 0.03F || seamAt == null) return;
		// press runs from 0 at landing to 1 once PRESS_TICKS ticks have passed; the shells flatten
		// less as it grows.
		float press = Math.min(1, Math.max(0, (t - landedAt) / (float) PRESS_TICKS));
		// The shells are drawn only for 2 ticks past the press hold, whatever their remaining
		// strength.
		if (shells > 0.03F && age <= landedAt + PRESS_TICKS + 2) {
			float squash = SQUASH + 0.22F * press;
			float rUser = (float) Math.max(0.8, girth() * 1.15);
			float rVictim = (float) Math.max(0.8, targetBox.getSize() * 0.55);
			// The user's shell is the upper hemisphere and the target's shell is the lower one,
			// both centred on the seam.
			squashShell(fog, cam, seamAt, rUser, squash, 0, HALF_PI, TAN_DEEP, TAN,
					0.55F * shells * fade, 0.3F * shells * fade);
			squashShell(fog, cam, seamAt, rVictim, squash * 0.85F, -HALF_PI, 0, PRESSED, TAN_DEEP,
					0.45F * shells * fade, 0.25F * shells * fade);
		}
		// The footprint fades down to a floor alpha; after the roll it darkens and widens.
		Vec3 floor = new Vec3(dishAt.x, fieldY + 0.03, dishAt.z);
		// With PRINT_TICKS 22 the print reaches its 0.35 floor about 14 ticks after landing and
		// stays there.
		float print = Math.max(0.35F, 1 - (t - landedAt) / (float) PRINT_TICKS);
		// peel ramps from 0 to 1 over the 10 ticks after the roll.
		float peel = rolled ? Math.min(1, (t - rollTick) / 10F) : 0;
		FxGeometry.disc(fog, cam, floor, new Vec3(0, 1, 0), (float) (girth() * (1.5 + 0.3 * peel)), 22,
				PRESSED, FxGeometry.lerpColor(TAN_DEEP, PRESSED, peel),
				(0.62F + 0.22F * peel) * print * fade, 0);
		// The collar's height follows the dish, held up by the peel after the roll, and leans
		// toward the roll side.
		dirtCollar(fog, cam, floor, girth() * (1.62 + 0.28 * peel), girth() * 0.26
				* Math.max(dish, 0.45F * peel), 4242L, TAN_DEEP, TAN,
				(0.5F + 0.18F * peel) * print * fade, lateral().scale(rollSide), 0.9 * peel);
	}

	/** The gravel sheet: a flat disc with a low ring wall sweeping outward and dissolving. */
	private void drawSheet(VertexConsumer fog, Vec3 cam, float t) {
		if (!landed || dishAt == null) return;
		float k = (t - landedAt) / (float) SHEET_TICKS;
		// The sheet exists only strictly inside its 12-tick flight, so it is skipped on the
		// landing tick itself.
		if (k <= 0 || k >= 1) return;
		float r = (float) (girth() * 1.2 + k * girth() * SHEET_REACH);
		// The wall height rises over the first quarter of the flight, then sinks to 30% at the
		// end. At k = 0.5 the height is girth × 0.34 × 0.65.
		float h = (float) (girth() * 0.34 * (k < 0.25F ? k / 0.25F : 1) * (1 - k * 0.7F));
		float alpha = 0.5F * (1 - k) * fade;
		Vec3 base = new Vec3(dishAt.x, fieldY + 0.02, dishAt.z);
		FxGeometry.disc(fog, cam, base.add(0, 0.015, 0), new Vec3(0, 1, 0), r, SHEET_SIDES,
				DUST, TAN, alpha * 0.55F, 0);
		Vec3 prev = MoveFxDraw.onFlatRing(base, r, 0);
		for (int i = 1; i <= SHEET_SIDES; i++) {
			Vec3 next = MoveFxDraw.onFlatRing(base, r, Math.PI * 2 / SHEET_SIDES * i);
			FxGeometry.wall(fog, cam, prev, next, h, DUST, TAN, alpha, 0);
			prev = next;
		}
	}

}
