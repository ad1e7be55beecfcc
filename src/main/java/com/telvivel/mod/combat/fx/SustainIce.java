/*
 * Draws client-side procedural ice effects for three sustained abilities, each entered through a
 * SustainFrame: rimeblood grows blood-ice crystals on the body, throws spatter that lands and
 * frosts over, and pours an ice stream at a non-player attacker; fimbulwinter drops waves of
 * spears from a fixed height onto ground sites, lays floes and a ring, and hangs overcast bands
 * and driving snow over the area; frostAegis keeps three hexagonal columns around the body that
 * crack toward the blow when it is hurt. Each entry point culls against a bounding box through
 * FxGeometry.visible, then derives fade factors from strength and ending before emitting
 * FxGeometry primitives. Variation comes from SustainKit.hash keyed by entity ids and cycle
 * numbers, so shapes are recomputed identically each frame without stored state. Timing comes from
 * f.clock() and the body's hurtTime and hurtDuration.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.CombatClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static drawing routines; the private constructor blocks instances.
 */
final class SustainIce {

	private static final Vec3 UP = new Vec3(0, 1, 0);

	/**
	 * Radius kept clear around the body's middle whenever the body is not drawn, applied to
	 * spatter in flight, the pour start, chips, the winter site spiral and snow.
	 */
	private static final float CLEAR_OF_OWN_EYES = 1.5F;

	private static final int RIME = 0xFFE8F8FF;
	private static final int FROST = 0xFFA6E2FF;
	private static final int ICE_PALE = 0xFFC4ECFF;
	private static final int ICE_DEEP = 0xFF4C9CF0;
	private static final int FROZEN_BLOOD = 0xFFC8344E;
	private static final int BLOOD_GLOW = 0xFFFF6A80;


	/**
	 * Pulse period in clock ticks: crystals jolt once per beat, and the three spatter batches are
	 * offset from each other by one beat.
	 */
	private static final float BEAT = 10F;

	/**
	 * Per-crystal lengths for the three crystals of a shoulder cluster; index 0 is the central one
	 * and is the longest.
	 */
	private static final float[] SHOULDER_LEN = {0.55F, 0.38F, 0.32F};

	private static final float[] FOREARM_LEN = {0.42F, 0.30F, 0.26F};
	/**
	 * Offsets added to a cluster's outward direction per crystal: crystal 0 points straight out,
	 * crystal 1 tips forward and up, crystal 2 tips back and down.
	 */
	private static final double[] SPLAY_FWD = {0.0, 0.45, -0.40};
	private static final double[] SPLAY_UP = {0.0, 0.15, -0.25};

	/**
	 * Nine drops, each repeating a 30-tick cycle: the first FLIGHT_TICKS of it in the air, the
	 * rest lying as a splat; THROW sets how far past the inner radius they can land.
	 */
	private static final int SPATTER = 9;
	private static final float SPATTER_TICKS = 30F;
	private static final float FLIGHT_TICKS = 4F;
	private static final float THROW = 1.6F;

	private static final String FIMBULWINTER_NODE = "ice.ultimate.fimbulwinter";
	/**
	 * The timed phase runs elapsed = 56 - 40 * (1 - ending), so elapsed goes from 16 at ending 0
	 * to 56 at ending 1, and the WAVES landing times 20, 35 and 50 all fall inside that window.
	 */
	private static final float WINTER_TICKS = 56F;

	private static final float[] WAVES = {20F, 35F, 50F};

	/**
	 * Fraction of the sites each wave strikes: a site takes wave k when its hash is below
	 * WAVE_SHARE[k], so later waves hit more sites.
	 */
	private static final float[] WAVE_SHARE = {0.40F, 0.60F, 0.85F};

	/**
	 * The winter radius is WINTER_BASE plus the rank, with UNKNOWN_RANK standing in when no
	 * positive rank is found; a body without a rank therefore gets 12.
	 */
	private static final float WINTER_BASE = 9F;
	private static final int UNKNOWN_RANK = 3;

	/**
	 * Height above the floor where spears start and the overcast hangs; FALL_TICKS is how long a
	 * spear is visible before it lands, and SHATTER_TICKS how long its debris lasts afterwards.
	 */
	private static final float SKY = 9F;

	private static final float FALL_TICKS = 4F;

	private static final float SHATTER_TICKS = 8F;

	/**
	 * In untimed mode the glowing crest sweeps from the centre out to the full reach over this
	 * many ticks after a pulse.
	 */
	private static final float CREST_TICKS = 7F;

	private static final int SITES = 20;
	private static final int SHARDS_PER_SPEAR = 2;

	/**
	 * Horizontal offset per block of height, upwind of the target, for spears (SPEAR_SLANT) and
	 * for snow (SNOW_SLANT).
	 */
	private static final double SPEAR_SLANT = 0.3;
	private static final double SNOW_SLANT = 0.45;


	/**
	 * Overcast and snow reach LID_MARGIN blocks past the winter radius; three veils each cross the
	 * area once per VEIL_TICKS, staggered by a third of that period.
	 */
	private static final float LID_MARGIN = 2.5F;
	private static final int BANDS = 7;
	private static final int BAND_NODES = 9;
	private static final int VEILS = 3;
	private static final int VEIL_NODES = 5;
	private static final float VEIL_TICKS = 110F;
	private static final int VEIL_FLAKES = 8;
	private static final int LOOSE_FLAKES = 14;
	private static final float SNOW_TICKS = 16F;
	private static final int CLOUD = 0xFFB4D2F2;
	private static final int SLATE = 0xFF5F7FA8;


	private static final int SENTINELS = 3;
	/**
	 * Per-crystal values for one sentinel cluster: index 0 is the main column, and indices 1 and 2
	 * are shorter, thinner side crystals set across and outward, hanging lower along the axis.
	 */
	private static final float[] COLUMN_LEN = {1.00F, 0.72F, 0.58F};
	private static final float[] COLUMN_R = {1.00F, 0.82F, 0.72F};

	private static final double[] COLUMN_ACROSS = {0.0, 1.3, -1.2};
	private static final double[] COLUMN_OUT = {0.0, 0.4, 0.5};
	private static final double[] COLUMN_DROP = {0.0, 0.20, 0.28};
	/**
	 * Sentinel bearings in radians from the forward direction: plus and minus 60 degrees and
	 * straight behind when the body is drawn, and a narrower ±0.73 with the same rear post
	 * otherwise.
	 */
	private static final double[] POSTS = {Math.PI / 3, -Math.PI / 3, Math.PI};
	private static final double[] OWN_POSTS = {0.73, -0.73, Math.PI};
	private static final int CHIPS = 7;

	private static final float DRIP_TICKS = 12F;

	private static final int GLACIER = 0xFF2C6CD4;

	/**
	 * EAST serves as the fallback reference axis in columnFrame; LIGHT is a fixed unit direction
	 * that shades the prism faces.
	 */
	private static final Vec3 EAST = new Vec3(1, 0, 0);
	private static final Vec3 LIGHT =
			new Vec3(0.45, 0.75, -0.48).normalize();

	private SustainIce() {
	}

	static void rimeblood(SustainFrame f) {
		Entity body = f.body();
		Vec3 at = f.at();
		// Width is floored at 0.6 so that scale is 1 for a player-sized body; for a 1.2-wide body
		// scale is 2.
		float girth = Math.max(0.6F, body.getBbWidth());
		float tall = body.getBbHeight();
		float scale = girth / 0.6F;
		// When the body is drawn, spatter starts just outside it (0.76 for a width of 0.6);
		// otherwise it starts at 1.6, past CLEAR_OF_OWN_EYES. For a 1.2-wide drawn body, inner =
		// 1.12 and outer = 1.12 + 1.6 * sqrt(2) ≈ 3.38.
		float inner = f.bodyShown() ? girth * 0.6F + 0.4F : 1.6F;
		float outer = inner + THROW * Math.max(1F, Mth.sqrt(scale));

		LivingEntity foe = striker(f);
		// The cull box has to reach the attacker, so its half-width grows to the attacker's larger
		// horizontal offset plus its width plus one; without this the pour would vanish whenever
		// the body itself was off screen.
		double span = outer + 1.2;
		if (foe != null) {
			span = Math
					.max(span, Math.max(Math.abs(foe.getX() - at.x), Math.abs(foe.getZ() - at.z))
							+ foe.getBbWidth() + 1);
		}
		if (!FxGeometry.visible(at.x - span, at.y - 3, at.z - span, at.x + span,
				at.y + tall + 3, at.z + span)) {
			return;
		}

		float strength = f.strength();
		// Crystals and spatter fade to 60% of their strength as ending reaches 1.
		float life = strength * (1F - 0.4F * f.ending());
		double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
		// If no ground is found below the body, its own height serves as the floor from which
		// every landing search starts.
		double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;
		double yaw = bodyYaw(body, f.partialTick());
		// Forward follows the yaw convention in which yaw 0 faces +z; side is forward turned a
		// quarter turn in the horizontal plane.
		Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 side = new Vec3(-fwd.z, 0, fwd.x);

		// Crystals sit on the body, so they are drawn only while the body is shown; spatter and
		// pour are drawn either way.
		if (f.bodyShown()) {
			crystals(f, at, fwd, side, girth, tall, scale, life);
		}
		spatter(f, at, fwd, side, floor, girth, tall, scale, inner, outer, life);
		if (foe != null) {
			pour(f, at, girth, tall, foe, strength);
		}
	}

	private static void crystals(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 side,
			float girth, float tall, float scale, float life) {
		float ending = f.ending();
		// Growth is capped at three times player size, and the size shrinks to 40% as ending
		// rises; below 0.02 nothing is drawn.
		float grown = Math.min(3F, scale);
		float size = grown * f.strength() * (1F - 0.6F * ending);
		if (size <= 0.02F) {
			return;
		}
		int id = f.body().getId();

		// s = -1 and 1 choose the two sides and part 0 or 1 chooses shoulder or forearm, giving
		// four clusters.
		for (int s = -1; s <= 1; s += 2) {
			for (int part = 0; part < 2; part++) {
				boolean shoulder = part == 0;
				Vec3 root = anchor(at, fwd, side, girth, tall, s, shoulder);
				Vec3 out = shoulder
						? side.scale(s * 0.70).add(UP.scale(0.70)).add(fwd.scale(-0.10)).normalize()
						: side.scale(s * 0.80).add(UP.scale(-0.10)).add(fwd.scale(-0.55)).normalize();
				// Ticks since the last beat, with forearms lagging 1.2 ticks; the jolt decays as
				// exp(-since / 2.2), so it is 1 on the beat and about 0.37 after 2.2 ticks, and it
				// dies out completely as ending reaches 1.
				float since = Mth.positiveModulo(f.clock() - (shoulder ? 0F : 1.2F), BEAT);
				float jolt = (float) Math.exp(-since / 2.2F) * (1F - ending);
				float surge = 0.8F + 0.3F * jolt;
				// Colour brightens toward the glow on each jolt, then shifts toward rime as ending
				// rises.
				int base = FxGeometry.lerpColor(
						FxGeometry.lerpColor(FROZEN_BLOOD, BLOOD_GLOW, 0.55F * jolt), RIME, 0.75F * ending);
				// Since s + 1 is 0 or 2 and part is 0 or 1, each entity's four clusters get four
				// consecutive seeds (id * 4 up to id * 4 + 3).
				int cluster = id * 4 + s + 1 + part;
				for (int k = 0; k < 3; k++) {
					// Per-crystal jitter of up to ±0.12 on the forward and up splay, fixed for the
					// entity.
					double jx = (SustainKit.hash(k, cluster, 21) - 0.5) * 0.24;
					double jy = (SustainKit.hash(k, cluster, 22) - 0.5) * 0.24;
					Vec3 dir = out.add(fwd.scale(SPLAY_FWD[k] + jx)).add(UP.scale(SPLAY_UP[k] + jy)).normalize();
					float len = (shoulder ? SHOULDER_LEN : FOREARM_LEN)[k] * size * surge;
					// The flicker only appears while ending: with ending at 0 the factor stays at
					// 1.
					float flicker = 1F - 0.45F * ending
							* (0.5F + 0.5F * Mth.sin(f.clock() * 1.7F + k * 2.1F + cluster));
					// The crystal root is sunk 0.06 * grown back along its direction so that it
					// appears to grow out of the body.
					FxGeometry.shard(f.b(), f.cam(), root.subtract(dir.scale(0.06 * grown)),
							root.add(dir.scale(len)), len * 0.26F, base, ICE_PALE, 0.88F * life * flicker);
				}

				FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), root.x, root.y, root.z,
						(0.20F + 0.10F * jolt) * size, BLOOD_GLOW, FROZEN_BLOOD,
						(0.30F + 0.25F * jolt) * life, 12);
			}
		}
	}

	/**
	 * Shoulder anchors sit at 80% of the height, 0.52 widths out to the side; forearm anchors sit
	 * at half height, 0.62 widths out and slightly forward.
	 */
	private static Vec3 anchor(Vec3 at, Vec3 fwd, Vec3 side, float girth, float tall, int s,
			boolean shoulder) {
		return shoulder
				? at.add(side.scale(s * girth * 0.52)).add(0, tall * 0.80, 0)
				: at.add(side.scale(s * girth * 0.62)).add(fwd.scale(girth * 0.10)).add(0, tall * 0.50, 0);
	}

	private static void spatter(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 side, double floor,
			float girth, float tall, float scale, float inner, float outer, float life) {
		// Drop size runs from 1 to 2 as the scale grows to 4.
		float drop = Mth.sqrt(Math.min(4F, scale));
		Vec3 mid = at.add(0, tall * 0.5, 0);
		float ending = f.ending();
		int id = f.body().getId();

		for (int i = 0; i < SPATTER; i++) {
			// Drop i belongs to batch i / 3, delayed one BEAT per batch, and is staggered 0.7
			// ticks within its batch. For example, at clock 47 drop 4 gets (47 - 10 - 0.7) / 30 =
			// 1.21, so it is in cycle 1 at t = 6.3 and already in its splat phase.
			float turn = (f.clock() - (i / 3) * BEAT - (i % 3) * 0.7F) / SPATTER_TICKS;
			int cycle = Mth.floor(turn);
			float t = (turn - cycle) * SPATTER_TICKS;
			// Mixing the cycle number into the seed gives each throw a new landing spot and shape.
			int c = cycle * 7919 + id;
			// With ending at 0 the value is at least 1, so every drop is drawn; as ending rises,
			// drops with lower hashes thin out first. At ending 1 only hashes above 0.75 survive,
			// so a hash of 0.8 gives 0.33.
			float thin =
					Mth.clamp((SustainKit.hash(i, c, 10) + 0.15F - 0.9F * ending) / 0.15F, 0F, 1F);
			if (thin <= 0F) {
				continue;
			}

			double a = SustainKit.hash(i, c, 11) * Math.PI * 2;
			Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
			// The square root of the hash biases landing points toward the outer radius.
			double r = inner + (outer - inner)
					* Math.sqrt(SustainKit.hash(i, c, 12));
			double x = at.x + dir.x * r;
			double z = at.z + dir.z * r;
			double ground = SustainKit.groundNear(f.level(), x, floor, z);
			// Drops with no ground near their landing point are skipped for this cycle.
			if (Double.isNaN(ground)) {
				continue;
			}
			Vec3 land = new Vec3(x, ground + 0.02, z);

			if (t < FLIGHT_TICKS) {
				// The throw starts at the forearm on the side facing its landing point.
				Vec3 from = anchor(at, fwd, side, girth, tall, dir.dot(side) >= 0 ? 1 : -1, false);
				flight(f, from, land, mid, t / FLIGHT_TICKS, drop, life * thin,
						SustainKit.hash(i, c, 13));
			} else {
				splat(f, land, dir, drop, (t - FLIGHT_TICKS) / (SPATTER_TICKS - FLIGHT_TICKS),
						Math.min(1F, (t - FLIGHT_TICKS) / 1.5F), life * thin,
						SustainKit.hash(i, c, 14), SustainKit.hash(i, c, 15));
			}
		}
	}

	private static void flight(SustainFrame f, Vec3 from, Vec3 land, Vec3 mid, float u, float drop,
			float alpha, float lob) {
		// The arc height is lift * 4u(1 - u), which peaks at lift when u = 0.5; lift ranges from
		// 0.45 to 0.75 times the drop size.
		double lift = (0.45 + 0.30 * lob) * drop;
		Vec3 pos = from.lerp(land, u).add(0, lift * 4 * u * (1 - u), 0);
		if (!f.bodyShown() && pos.distanceTo(mid) < CLEAR_OF_OWN_EYES) {
			return;
		}

		// Derivative of the arc with respect to u, used only for its direction; the check below
		// avoids normalising a zero vector.
		Vec3 vel = land.subtract(from).add(0, lift * 4 * (1 - 2 * u), 0);
		double speed = vel.length();
		if (speed < 1e-4) {
			return;
		}
		Vec3 dir = vel.scale(1 / speed);
		Vec3 tail = pos.subtract(dir.scale(0.30 * drop));
		Vec3 roll = new Vec3(land.x - from.x, 0, land.z - from.z);
		FxGeometry.shard(f.b(), f.cam(), pos, tail, 0.08F * drop, roll,
				BLOOD_GLOW, FROZEN_BLOOD, 0.9F * alpha);
		FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(),
				new Vec3[]{tail.subtract(dir.scale(0.45 * drop)), tail}, 0.02F, 0.10F * drop,
				FROZEN_BLOOD, BLOOD_GLOW, 0F, 0.5F * alpha);
	}

	private static void splat(SustainFrame f, Vec3 land, Vec3 dir, float drop, float k,
			float spread, float alpha, float bulk, float fling) {
		// The splat stays whole for the first 80% of its time, then crumbles linearly to nothing;
		// frost is a smoothstep of k that whitens it as it ages.
		float crumble = k < 0.8F ? 1F : (1F - k) / 0.2F;
		float a = 0.9F * alpha * crumble;
		if (a < 0.02F) {
			return;
		}
		float frost = k * k * (3 - 2 * k);
		int color = FxGeometry.lerpColor(FROZEN_BLOOD, RIME, 0.8F * frost);
		int crest = FxGeometry.lerpColor(BLOOD_GLOW, RIME, frost);
		// Spread rises from 0 to 1 over 1.5 ticks after landing, so the bead and streak splash
		// outward instead of popping in.
		float bead = (0.20F + 0.08F * bulk) * drop * spread * (0.6F + 0.4F * crumble);
		float length = (0.45F + 0.30F * fling) * drop * spread;
		Vec3 across = new Vec3(-dir.z, 0, dir.x);

		FxGeometry.plate(f.b(), f.cam(), land, UP, dir, bead, 0.07F * drop, 0F, 7, color, crest, a);

		Vec3 from = land.add(dir.scale(bead * 0.4));
		Vec3 to = from.add(dir.scale(length));
		FxGeometry.ridgeSpan(f.b(), f.cam(), from, to, across.scale(bead * 0.75),
				across.scale(0.015), UP.scale(0.06 * drop), UP.scale(0.01), crest, color, a,
				0.55F * a);
		// Only throws with a fling above 0.35 leave a second small bead beyond the end of the
		// streak.
		if (fling > 0.35F) {
			FxGeometry.plate(f.b(), f.cam(), to.add(dir.scale(0.10 * drop)), UP, dir, bead * 0.35F,
					0.035F * drop, 0F, 5, color, crest, 0.9F * a);
		}
	}

	private static void pour(SustainFrame f, Vec3 at, float girth, float tall, LivingEntity foe,
			float strength) {
		// Hit runs from 1 at the moment of the blow to 0, so t runs from 0 to 1; fade stays full
		// while hit is at least 0.4 and falls off over the last 40% of the hurt time.
		float hit = struck(f);
		if (hit <= 0F) {
			return;
		}
		float t = 1F - hit;
		float fade = Math.min(1F, hit * 2.5F) * strength;
		float foeTall = foe.getBbHeight();
		Vec3 foeAt = foe.getPosition(f.partialTick());
		Vec3 target = foeAt.add(0, foeTall * 0.55, 0);
		Vec3 chest = at.add(0, tall * 0.64, 0);
		Vec3 toFoe = target.subtract(chest);
		double dist = toFoe.length();

		// The stream starts just outside the drawn body, or CLEAR_OF_OWN_EYES out when it is not
		// drawn; if the target is within 0.3 of that start, no stream is drawn.
		double startOff = f.bodyShown() ? girth * 0.6 : CLEAR_OF_OWN_EYES;
		if (dist > startOff + 0.3) {
			Vec3 dir = toFoe.scale(1 / dist);
			Vec3 from = chest.add(dir.scale(startOff));
			double sideLen = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
			// A stream pointing straight up or down has no horizontal side, so the twist is
			// dropped instead of dividing by zero.
			Vec3 side =
					sideLen < 1e-4 ? Vec3.ZERO : new Vec3(-dir.z / sideLen, 0, dir.x / sideLen);
			// The stream tip reaches the foe over the first 35% of t.
			float arrive = Math.min(1F, t / 0.35F);

			int n = BAND_NODES;
			Vec3[] pts = new Vec3[n];
			float[] widths = new float[n];
			float[] glowWidths = new float[n];
			int[] colors = new int[n];
			float[] alphas = new float[n];
			float[] glowAlphas = new float[n];
			for (int j = 0; j < n; j++) {
				// The nodes span from the start to the current tip; each is arched up to 0.45 at
				// mid-span, and the twist fades to zero at the tip.
				float u = arrive * j / (n - 1F);

				double twist = Math.sin(u * 9 - f.clock() * 0.8) * 0.1 * (1 - u);
				pts[j] = from.lerp(target, u)
						.add(0, Math.sin(Math.PI * u) * 0.45, 0).add(side.scale(twist));
				widths[j] = 0.28F - 0.12F * u;
				glowWidths[j] = 0.75F - 0.35F * u;
				colors[j] = FxGeometry.lerpColor(RIME, FROST, u);
				alphas[j] = 0.85F * fade;
				glowAlphas[j] = 0.35F * fade;
			}
			// The wide soft glow is emitted before the narrow core strand along the same points.
			FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, glowWidths, colors, glowAlphas);
			FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, widths, colors, alphas);
		}

		// Ice on the foe starts growing at t = 0.3 and is full at 0.5.
		float grow = Mth.clamp((t - 0.30F) / 0.20F, 0F, 1F);
		if (grow <= 0F) {
			return;
		}
		float foeGirth = Math.max(0.5F, foe.getBbWidth());
		float foeScale = foeGirth / 0.6F;
		int id = foe.getId();
		// Five shards sit at half the foe's width from its centre, between 30% and 90% of its
		// height, pointing outward and upward; seeding by the foe's id keeps their places the same
		// on every hit.
		for (int j = 0; j < 5; j++) {
			double a = SustainKit.hash(id, j, 1) * Math.PI * 2;
			double h = foeTall * (0.30 + 0.60 * SustainKit.hash(id, j, 2));
			double r = foeGirth * 0.50;
			Vec3 base = new Vec3(foeAt.x + Math.cos(a) * r, foeAt.y + h, foeAt.z + Math.sin(a) * r);
			Vec3 out = new Vec3(Math.cos(a), 0.6, Math.sin(a)).normalize();
			float len = (0.30F + 0.20F * SustainKit.hash(id, j, 3)) * foeScale * grow;
			FxGeometry.shard(f.b(), f.cam(), base, base.add(out.scale(len)), 0.10F * foeScale,
					ICE_DEEP, ICE_PALE, 0.85F * fade);
		}
		FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), target.x, target.y, target.z,
				0.70F * foeScale, ICE_PALE, ICE_DEEP, 0.35F * fade * grow, 12);
	}

	static void fimbulwinter(SustainFrame f) {
		Entity body = f.body();
		Vec3 at = f.at();
		float reach = winterReach(body);

		double span = reach + LID_MARGIN + 1.0;
		if (!FxGeometry.visible(at.x - span, at.y - 5.0, at.z - span, at.x + span,
				at.y + SKY + 3.0, at.z + span)) {
			return;
		}

		float strength = f.strength();
		// A positive ending marks the timed run. landed counts the waves already past; release
		// peaks when a wave's spears leave the sky (FALL_TICKS before landing), and arrival peaks
		// one tick after a landing. At elapsed 36, landed is 2 and arrival is 1.
		boolean timed = f.ending() > 0F;
		float elapsed = WINTER_TICKS - 40F * (1F - f.ending());
		int landed = 0;
		float release = 0F;
		float arrival;
		if (timed) {
			arrival = 0F;
			for (float wave : WAVES) {
				if (elapsed >= wave) {
					landed++;
				}
				float r = (elapsed - (wave - FALL_TICKS)) / 2F;
				release = Math.max(release, (float) Math.exp(-r * r));
				float g = (elapsed - wave - 1F) / 2.5F;
				arrival = Math.max(arrival, (float) Math.exp(-g * g));
			}
		} else {
			// Without a timer, arrival follows the pulse instead and peaks 7 ticks after it, when
			// the floe crest reaches the edge.
			float g = (f.sincePulse() - 7F) / 1.5F;
			arrival = (float) Math.exp(-g * g);
		}
		// VEILS - 1 indexes the last wave (50), so the winter fades from elapsed 51 to 56.
		float spent = timed
				? Mth.clamp((elapsed - WAVES[VEILS - 1] - 1F) / 5F, 0F, 1F)
				: 0F;
		float life = strength * (1F - 0.5F * spent);
		double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
		double floor = Double.isNaN(ownFloor) ? at.y : ownFloor;
		int id = body.getId();
		Vec3 wind = wind(id, f.clock());
		// Sites start 1.2 out when the body is drawn, or 3.2 out to keep clear of the viewpoint
		// when it is not.
		float inner = f.bodyShown() ? 1.2F : CLEAR_OF_OWN_EYES + 1.7F;

		double[] sx = new double[SITES];
		double[] sy = new double[SITES];
		double[] sz = new double[SITES];
		double[] sr = new double[SITES];
		for (int i = 0; i < SITES; i++) {
			// Golden-angle spiral: a step of about 2.4 radians per site, plus a little jitter. The
			// radius follows sqrt((i + 0.5) / SITES) for even area coverage out to reach - 0.7,
			// with ±6% jitter; sites without ground keep NaN heights and are skipped downstream.
			double a = i * 2.399963 + SustainKit.hash(i, id, 1) * 0.6;
			double r = inner + (reach - 0.7 - inner) * Math.sqrt((i + 0.5) / SITES)
					* (0.94 + 0.12 * SustainKit.hash(i, id, 2));
			sx[i] = at.x + Math.cos(a) * r;
			sz[i] = at.z + Math.sin(a) * r;
			sr[i] = r;
			sy[i] = SustainKit.groundNear(f.level(), sx[i], floor, sz[i]);
		}

		// spears writes per-site flare and floes reads it, so the spears must be drawn first.
		float[] flare = new float[SITES];
		if (timed) {
			spears(f, floor, sx, sy, sz, flare, wind, elapsed, life, id);
		}
		floes(f, sx, sy, sz, sr, flare, reach, strength, life, timed, id);

		FxGeometry.ring(f.b(), f.cam(), at.x, floor + 0.06, at.z, reach, 0.45F, ICE_DEEP,
				Math.min(1F, 0.35F + 0.5F * arrival) * life, 72);

		// The sky thickens by 0.1 for each landed wave, then fades with spent; the overcast also
		// brightens by up to half during a release.
		float winter = life * (0.7F + 0.1F * landed) * (1F - spent);
		overcast(f, at, floor, reach, wind, winter * (1F + 0.5F * release));
		snow(f, at, floor, reach, wind, winter, id);
	}

	private static float winterReach(Entity body) {
		int rank = 0;
		// Only the local player's rank is known here; every other body falls back to UNKNOWN_RANK.
		// For rank 2 the reach is 11.
		if (body == Minecraft.getInstance().player) {
			rank = Math.max(CombatClientState.rank(FIMBULWINTER_NODE),
					CombatClientState.secondRank(FIMBULWINTER_NODE));
		}
		return WINTER_BASE + (rank > 0 ? rank : UNKNOWN_RANK);
	}

	private static Vec3 wind(int id, float clock) {
		// Each entity has a fixed wind heading, which swings slowly by up to 0.12 radians.
		double a = SustainKit.hash(id, 0, 9) * Math.PI * 2 + 0.12 * Math.sin(clock * 0.013);
		return new Vec3(Math.cos(a), 0, Math.sin(a));
	}

	private static void floes(SustainFrame f, double[] sx, double[] sy, double[] sz, double[] sr,
			float[] flare, float reach, float strength, float life, boolean timed, int id) {

		// In untimed mode the crest radius grows from 0 to reach over CREST_TICKS after a pulse;
		// in timed mode -100 puts it so far off that only spear flare lights the floes.
		float crest = timed ? -100F : f.sincePulse() / CREST_TICKS * reach;
		for (int i = 0; i < SITES; i++) {
			if (Double.isNaN(sy[i])) {
				continue;
			}
			// A site appears once strength * (reach + 1.5) passes its radius and is fully grown
			// 1.5 blocks later, so the field spreads outward as strength rises. With reach 12 and
			// strength 0.5, a site at radius 6 gets 0.5.
			float grow = Mth.clamp((float) ((strength * (reach + 1.5F) - sr[i]) / 1.5), 0F, 1F);
			if (grow <= 0F) {
				continue;
			}
			float d = (float) (sr[i] - crest) / 1.4F;
			float glow = Math.max(flare[i], (float) Math.exp(-(d * d)));
			float size = (0.80F + 0.55F * SustainKit.hash(i, id, 3)) * grow;
			double turn = SustainKit.hash(i, id, 4) * Math.PI;
			Vec3 roll = new Vec3(Math.cos(turn), 0, Math.sin(turn));
			// Floes have five, six or seven sides.
			int sides = 5 + (int) (SustainKit.hash(i, id, 5) * 3F);
			FxGeometry.plate(f.b(), f.cam(), new Vec3(sx[i], sy[i] + 0.03, sz[i]), UP,
					roll, size, 0.16F * size, 0F, sides,
					ICE_DEEP, FxGeometry.lerpColor(ICE_PALE, RIME, glow),
					Math.min(1F, 0.55F + 0.35F * glow) * life * grow);
		}
	}

	private static void spears(SustainFrame f, double floor, double[] sx, double[] sy, double[] sz,
			float[] flare, Vec3 wind, float elapsed, float life, int id) {
		VertexConsumer b = f.b();
		Vec3 cam = f.cam();
		double skyY = floor + SKY;
		for (int k = 0; k < WAVES.length; k++) {
			// Each later wave has longer, wider spears, and its seed is offset by 7919 * k, so
			// waves choose different subsets of sites.
			float length = 1.5F + 0.55F * k;
			float width = 0.20F + 0.06F * k;
			int wave = id + k * 7919;
			for (int i = 0; i < SITES; i++) {
				if (Double.isNaN(sy[i]) || SustainKit.hash(i, wave, 7) >= WAVE_SHARE[k]) {
					continue;
				}
				// Each site lands up to 2 ticks after its wave time; a spear is drawn only from
				// FALL_TICKS before its landing to SHATTER_TICKS after it.
				float since = elapsed - (WAVES[k] + 2F * SustainKit.hash(i, wave, 8));
				if (since < -FALL_TICKS || since > SHATTER_TICKS) {
					continue;
				}

				Vec3 ground = new Vec3(sx[i], sy[i], sz[i]);
				// A spear starts upwind of its site, offset 0.3 per block of height, so it falls
				// slanted along the wind.
				double lean = SPEAR_SLANT * (skyY - sy[i]);
				Vec3 start = new Vec3(
						sx[i] - wind.x * lean, skyY, sz[i] - wind.z * lean);
				Vec3 dir = ground.subtract(start).normalize();

				if (since < 0F) {
					// fall runs from 0 at the sky to 1 at the ground over FALL_TICKS; form fades
					// the spear in over its first 0.6 ticks.
					float fall = 1F + since / FALL_TICKS;
					float form = Mth.clamp((since + FALL_TICKS) / 0.6F, 0F, 1F);
					Vec3 tip = start.lerp(ground, fall);
					Vec3 tail = tip.subtract(dir.scale(length));
					FxGeometry.shard(b, cam, tail, tip, width, ICE_DEEP, ICE_PALE,
							0.9F * life * form);

					FxGeometry.ribbon(b, cam, f.L(), f.U(),
							new Vec3[]{tail, tail.subtract(dir.scale(2.6))}, width * 2.2F, 0.04F,
							ICE_PALE, CLOUD, 0.5F * life * form, 0F);
				} else {
					float gone = since / SHATTER_TICKS;
					// The landing flare peaks at 1 on impact and decays over the shatter time;
					// floes take the larger of this and their crest glow.
					flare[i] = Math.max(flare[i], 1F - gone);
					// For 2 ticks a stub stays sunk 0.35 along the fall direction, fading out.
					if (since < 2F) {
						Vec3 buried = ground.add(dir.scale(0.35));
						FxGeometry.shard(b, cam, buried.subtract(dir.scale(length)), buried, width,
								ICE_DEEP, ICE_PALE, 0.9F * life * (1F - since / 2F));
					}
					for (int j = 0; j < SHARDS_PER_SPEAR; j++) {
						// For j in 0..1 and k in 0..2, salts 20, 21, 23, 24, 26 and 27 never
						// repeat, and the +40 and +80 offsets keep the speed and lift draws apart
						// from the angle.
						int salt = 20 + j + 3 * k;
						double a = SustainKit.hash(i, id, salt) * Math.PI * 2;
						double speed = 0.12 + 0.10 * SustainKit.hash(i, id, salt + 40);
						double lift = 0.22 + 0.14 * SustainKit.hash(i, id, salt + 80);
						// Debris follows a parabola with 0.035 of downward pull per tick squared,
						// and is never lower than 0.05 above the ground.
						double y = Math.max(
								sy[i] + 0.05, sy[i] + 0.20 + lift * since - 0.035 * since * since);
						Vec3 c = new Vec3(sx[i] + Math.cos(a) * speed * since, y,
								sz[i] + Math.sin(a) * speed * since);
						double spin = since * 0.9 + a * 3;
						Vec3 axis = new Vec3(Math.cos(a) * Math.cos(spin), Math.sin(spin),
								Math.sin(a) * Math.cos(spin));
						float half = 0.24F + 0.08F * k;
						FxGeometry.shard(b, cam, c.subtract(axis.scale(half)),
								c.add(axis.scale(half)), 0.10F + 0.02F * k,
								new Vec3(-Math.sin(a), 0, Math.cos(a)), ICE_DEEP, ICE_PALE,
								0.85F * life * (1F - gone));
					}
					FxGeometry.puff(b, cam, f.L(), f.U(), sx[i], sy[i] + 0.35, sz[i],
							(0.9F + 0.3F * k) * (1F - 0.5F * gone), ICE_PALE, ICE_DEEP,
							0.4F * life * (1F - gone), 10);
				}
			}
		}
	}

	private static void overcast(SustainFrame f, Vec3 at, double floor, float reach, Vec3 wind,
			float skyLife) {
		if (skyLife <= 0.01F) {
			return;
		}
		double skyY = floor + SKY;
		// Bands run downwind, evenly spaced across the lid disc. With reach 12 the lid is 14.5,
		// and band 0 lies at c = -12.43 with half-chord sqrt(14.5² - 12.43²) ≈ 7.47. Their
		// half-width of lid / 7 * 1.25 (about 2.59) makes neighbouring bands overlap.
		float lid = reach + LID_MARGIN;
		Vec3 across = new Vec3(-wind.z, 0, wind.x);
		float half = lid / BANDS * 1.25F;

		for (int j = 0; j < BANDS; j++) {
			double c = lid * (-1 + 2 * (j + 0.5) / BANDS);
			double chord = Math.sqrt(Math.max(0, lid * lid - c * c));
			// Bands that would be shorter than one block at the rim are skipped.
			if (chord < 1) {
				continue;
			}
			Vec3[] pts = new Vec3[BAND_NODES];
			Vec3[] sides = new Vec3[BAND_NODES];
			float[] widths = new float[BAND_NODES];
			int[] colors = new int[BAND_NODES];
			float[] alphas = new float[BAND_NODES];
			for (int n = 0; n < BAND_NODES; n++) {
				float u = n / (float) (BAND_NODES - 1);
				double s = chord * (2 * u - 1);
				// A roll wave travels along each band over time, dipping it by up to 0.35,
				// widening it and shifting it from slate to cloud.
				float roll =
						0.5F + 0.5F * Mth.sin((float) (s * 0.55) - f.clock() * 0.09F + j * 2.3F);
				pts[n] = new Vec3(at.x + wind.x * s + across.x * c, skyY - 0.35 * roll,
						at.z + wind.z * s + across.z * c);
				sides[n] = across;
				widths[n] = half * (0.85F + 0.3F * roll);
				colors[n] = FxGeometry.lerpColor(SLATE, CLOUD, roll);

				// The square root of sin(πu) fades the ends of each band to zero while keeping the
				// middle nearly solid.
				float edge = (float) Math.sqrt(Math.max(0, Math.sin(Math.PI * u)));
				alphas[n] = Math.min(1F, (0.42F + 0.30F * roll) * skyLife) * edge;
			}
			FxGeometry.sheet(f.b(), f.cam(), pts, sides, widths, colors, alphas);
		}
	}

	private static void snow(SustainFrame f, Vec3 at, double floor, float reach, Vec3 wind,
			float snowLife, int id) {
		if (snowLife <= 0.01F) {
			return;
		}
		// lean spans from the floor to 0.4 below sky height, tilted upwind. Flakes travel path,
		// its lower 6.8 of 8.6 blocks, over SNOW_TICKS, and fall is that per-tick motion.
		double drop = SKY - 0.4;
		float lid = reach + LID_MARGIN;
		Vec3 across = new Vec3(-wind.z, 0, wind.x);

		Vec3 lean = new Vec3(-wind.x * SNOW_SLANT * drop, drop, -wind.z * SNOW_SLANT * drop);
		Vec3 path = lean.scale((drop - 1.8) / drop);
		Vec3 fall = path.scale(-1.0 / SNOW_TICKS);
		// A veil crosses 2 * reach every VEIL_TICKS, so veil flakes streak along their fall plus
		// this sweep, while loose flakes streak along the fall alone.
		float sweepSpeed = 2 * reach / VEIL_TICKS;
		Vec3 gust = fall.add(wind.scale(sweepSpeed)).normalize();
		Vec3 loose = fall.normalize();

		float clock = f.clock();
		for (int v = 0; v < VEILS; v++) {
			// Each veil's phase p goes from 0 to 1 as it travels from -reach to +reach downwind,
			// with a fresh crosswind offset of up to 0.7 * reach every cycle; sweep fades it in
			// and out across the pass.
			float turn = (clock + v * VEIL_TICKS / VEILS) / VEIL_TICKS;
			int cycle = Mth.floor(turn);
			float p = turn - cycle;
			double along = reach * (2 * p - 1);
			double off = reach * 0.7
					* (2 * SustainKit.hash(v, cycle * 13 + id, 41) - 1);
			float sweep = Math.max(0F, Mth.sin(Mth.PI * p));

			Vec3 foot = new Vec3(at.x + wind.x * along + across.x * off, floor,
					at.z + wind.z * along + across.z * off);
			veil(f, at, foot, lean, lid, sweep * snowLife);

			float carried = snowLife * Mth.sqrt(sweep);
			for (int k = 0; k < VEIL_FLAKES; k++) {
				// Veil flakes are staggered 2 ticks apart and scattered ±1.8 across and ±0.8 along
				// the wind around the veil's foot.
				float t = (clock + k * 2F + v * 5.3F) / SNOW_TICKS;
				int n = Mth.floor(t);
				int salt = n * 31 + v * 7 + id;
				Vec3 spot = foot.add(
						across.scale((SustainKit.hash(k, salt, 51) - 0.5) * 3.6))
						.add(wind.scale((SustainKit.hash(k, salt, 52) - 0.5) * 1.6));
				streak(f, at, spot, path, gust, lid, t - n, SustainKit.hash(k, salt, 53),
						carried);
			}
		}
		for (int k = 0; k < LOOSE_FLAKES; k++) {
			// Loose flakes are evenly staggered across one fall cycle and re-placed each cycle
			// uniformly over a disc of radius reach.
			float t = (clock + k * (SNOW_TICKS / LOOSE_FLAKES)) / SNOW_TICKS;
			int n = Mth.floor(t);
			int salt = n * 31 + id;
			double a = SustainKit.hash(k, salt, 54) * Math.PI * 2;
			double r = reach * Math.sqrt(SustainKit.hash(k, salt, 55));
			Vec3 spot = new Vec3(at.x + Math.cos(a) * r, floor, at.z + Math.sin(a) * r);
			streak(f, at, spot, path, loose, lid, t - n, SustainKit.hash(k, salt, 56), snowLife);
		}
	}

	private static void veil(SustainFrame f, Vec3 at, Vec3 foot, Vec3 lean, float lid, float alpha) {
		if (alpha <= 0.01F) {
			return;
		}
		Vec3[] pts = new Vec3[VEIL_NODES];
		float[] widths = new float[VEIL_NODES];
		int[] colors = new int[VEIL_NODES];
		float[] alphas = new float[VEIL_NODES];
		for (int n = 0; n < VEIL_NODES; n++) {
			float u = n / (float) (VEIL_NODES - 1);

			// Node 0 is at the top of the lean and node VEIL_NODES - 1 at the foot; the veil
			// widens and whitens toward the ground.
			Vec3 p = foot.add(lean.scale(1 - u));
			pts[n] = p;
			widths[n] = 3.2F + 1.4F * u;
			colors[n] = FxGeometry.lerpColor(CLOUD, RIME, u);
			double d = Math.hypot(p.x - at.x, p.z - at.z);
			// The veil fades within 2 blocks of the lid edge and when near the camera, and, if the
			// body is not drawn, within its own half-width plus a block of the centre.
			float keep = Mth.clamp((float) (lid - d) / 2F, 0F, 1F)
					* Mth.clamp((float) (p.distanceTo(f.cam()) - widths[n] * 0.5F - 0.5) / 2F, 0F,
					1F);
			if (!f.bodyShown()) {
				keep *= Mth.clamp((float) (d - widths[n] * 0.5F - 1.0) / 2F, 0F, 1F);
			}

			// Both ends are softened: the top starts at 0.35 strength and the foot ends at 0.25.
			float ends = Math.min(1F, 0.35F + 1.3F * u) * Math.min(1F, (1F - u) * 2.5F + 0.25F);
			alphas[n] = 0.42F * alpha * ends * keep;
		}
		FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, widths, colors, alphas);
	}

	private static void streak(SustainFrame f, Vec3 at, Vec3 spot, Vec3 path, Vec3 heading,
			float lid, float t, float size, float alpha) {
		// At t = 0 the head sits at the top of the path and at t = 1 it reaches the spot on the
		// floor; alpha fades in and out over the first and last 10% of the fall.
		Vec3 head = spot.add(path.scale(1 - t));
		Vec3 tail = head.subtract(heading.scale(1.3 + 0.8 * size));
		float a = 0.75F * alpha
				* Math.min(1F, t / 0.10F)
				* Math.min(1F, (1F - t) / 0.10F)
				* clearance(f, at, head, tail, lid);
		if (a < 0.02F) {
			return;
		}
		FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{tail, head}, 0.02F,
				0.09F + 0.05F * size, CLOUD, RIME, 0F, a);
	}

	/**
	 * Returns the product of three ramps: fading over 1.5 blocks inside the lid edge, fading
	 * between 1 and 2.5 blocks from the camera, and, when the body is not drawn, fading in between
	 * 2.0 and 3.0 blocks from the centre.
	 */
	private static float clearance(SustainFrame f, Vec3 at, Vec3 p, Vec3 q, float lid) {
		double dp = Math.hypot(p.x - at.x, p.z - at.z);
		double dq = Math.hypot(q.x - at.x, q.z - at.z);
		Vec3 m = p.add(q).scale(0.5);
		double near = Math.min(m.distanceTo(f.cam()),
				Math.min(p.distanceTo(f.cam()), q.distanceTo(f.cam())));
		float keep = Mth
				.clamp((float) (lid - Math.max(dp, dq)) / 1.5F, 0F, 1F)
				* Mth.clamp((float) (near - 1.0) / 1.5F, 0F, 1F);
		if (!f.bodyShown()) {
			keep *= Mth.clamp((float) (Math.min(dp, dq) - CLEAR_OF_OWN_EYES - 0.5) / 1F, 0F, 1F);
		}
		return keep;
	}

	static void frostAegis(SustainFrame f) {
		Entity body = f.body();
		Vec3 at = f.at();
		// Size is the larger of the width and height ratios to a 0.6 × 1.8 player, held between
		// 0.7 and 3. For a player, size is 1, column is min(1.15, 1.35) = 1.15, and post = 0.3 +
		// 0.5 + 0.5175 ≈ 1.32.
		float girth = Math.max(0.6F, body.getBbWidth());
		float tall = Math.max(0.6F, body.getBbHeight());
		float size = Mth.clamp(Math.max(girth / 0.6F, tall / 1.8F), 0.7F, 3F);
		float column = Math.max(0.6F, Math.min(1.15F * size, tall * 0.75F));
		boolean shown = f.bodyShown();
		double post = shown ? girth * 0.5 + 0.5 + column * 0.45
				: 1.95;

		float hit = struck(f);
		// A hit widens the cull box to take in flying chips.
		double span = post + column * 1.3 + (hit > 0F ? 3.0 : 0.5);
		if (!FxGeometry.visible(at.x - span, at.y - 1.5, at.z - span, at.x + span,
				at.y + tall + column + 0.5, at.z + span)) {
			return;
		}

		float ending = f.ending();
		// thaw is a smoothstep of ending, and life fades to 60% as thaw reaches 1.
		float thaw = ending * ending * (3 - 2 * ending);
		float life = f.strength() * (1F - 0.4F * thaw);

		// When the body is not drawn the posts follow the view yaw, so they keep their places
		// relative to the view.
		double yaw = shown ? bodyYaw(body, f.partialTick()) : viewYaw(body, f.partialTick());
		Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
		sentinels(f, at, fwd, side, tall, column, post, thaw, life, hit,
				hit > 0F ? blowFrom(f) : null, shown);
	}

	private static void sentinels(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 side, float tall,
			float column, double post, float thaw, float life, float hit, Vec3 blow, boolean shown) {
		float clock = f.clock();

		// Columns grow from 45% to full size with strength, shrink by 35% as they thaw, sink and
		// tilt outward by up to 0.5 radians.
		float grown = (0.45F + 0.55F * f.strength()) * (1F - 0.35F * thaw);
		float radius = column * 0.20F;
		double lift = (shown ? tall * 0.48 : tall * 0.38) * (1 - 0.55 * thaw);

		double lean = 0.5 * thaw;

		// tickCount rises while hurtTime counts down, so their sum holds steady through a hurt and
		// each hit keeps one set of cracks and chips.
		int hitSeed = f.body() instanceof LivingEntity living
				? living.tickCount + living.hurtTime
				: 0;
		Vec3[] outs = new Vec3[SENTINELS];
		// Without a blow direction a hit picks post 0 or 1 at random; with one, the post whose
		// base bearing best matches the blow is chosen, with best starting below any possible
		// cosine.
		int struckAt = hit <= 0F ? -1 : SustainKit.hash(hitSeed, 0, 90) < 0.5F ? 0 : 1;
		double best = -2;
		for (int k = 0; k < SENTINELS; k++) {
			double base = shown ? POSTS[k] : OWN_POSTS[k];
			double a = base + 0.12 * Math.sin(clock * 0.031 + k * 2.1);
			outs[k] = fwd.scale(Math.cos(a)).add(side.scale(Math.sin(a)));
			if (hit > 0F && blow != null) {
				double d = Math.cos(base) * fwd.dot(blow) + Math.sin(base) * side.dot(blow);
				if (d > best) {
					best = d;
					struckAt = k;
				}
			}
		}

		// Cracks start 35% grown and spread fully once 13% of the hurt time has passed.
		float reveal = Math.min(1F, (1F - hit) * 5F + 0.35F);
		Vec3 mid = at.add(0, tall * 0.5, 0);
		for (int k = 0; k < SENTINELS; k++) {
			boolean hitHere = k == struckAt;

			float flare = hitHere ? hit : 0.25F * hit;
			int pale = FxGeometry.lerpColor(ICE_PALE, RIME, flare);
			Vec3 out = outs[k];
			Vec3 impact = blow != null ? blow : out;
			Vec3 across = new Vec3(-out.z, 0, out.x);
			Vec3 axis = UP.scale(Math.cos(lean)).add(out.scale(Math.sin(lean)));
			double bob = 0.07 * column * Math.sin(clock * 0.07 + k * 2.4) * (1 - thaw);
			double knock = hitHere ? 0.12 * column * hit : 0;
			// Thawing pushes a column outward by up to 30% of its length, and the struck column is
			// knocked inward by up to 12%.
			Vec3 c = at.add(out.scale(post + column * 0.30 * thaw - knock))
					.add(0, lift + bob, 0);

			Vec3 foot = c;
			for (int j = 0; j < COLUMN_LEN.length; j++) {
				double len = column * COLUMN_LEN[j] * grown;

				Vec3 middle = c.add(across.scale(COLUMN_ACROSS[j] * radius))
						.add(out.scale(COLUMN_OUT[j] * radius))
						.subtract(axis.scale(COLUMN_DROP[j] * column));
				Vec3 dir = axis.add(across.scale(COLUMN_ACROSS[j] * 0.10))
						.add(out.scale(COLUMN_OUT[j] * 0.18)).normalize();
				Vec3 lo = middle.subtract(dir.scale(len * 0.5));
				Vec3 hi = middle.add(dir.scale(len * 0.5));
				float r = radius * COLUMN_R[j];
				// The middle column spins the other way from the outer two.
				double spin = clock * (0.022 + 0.009 * j) * (k == 1 ? -1 : 1) + k * 1.3 + j * 0.7;
				prism(f, lo, hi, r, spin, pale, hitHere ? 0.65F * hit : 0F, 0.82F * life);
				if (hitHere) {
					fracture(f, lo, hi, r, spin, impact, hitSeed * 3 + j, reveal,
							0.95F * life * Math.min(1F, hit * 1.8F));
				}
				// The bottom of the main crystal is where meltwater drips from.
				if (j == 0) {
					foot = lo;
				}
			}
			FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), c.x, c.y, c.z, column * (0.45F + 0.30F * flare), FROST, ICE_DEEP, (0.22F + 0.40F * flare) * life, 12);
			if (hitHere) {
				chips(f, c.add(impact.scale(radius * 1.3)), impact, mid, column, hit, hitSeed,
						life, shown);
			}
			if (thaw > 0.02F) {
				melt(f, foot, at, column, k, thaw, life);
			}
		}
	}

	/**
	 * Returns two unit vectors at right angles to the unit axis a. EAST is the reference unless a
	 * is nearly along x, where UP is used so the cross product never collapses.
	 */
	private static Vec3[] columnFrame(Vec3 a) {
		Vec3 u = a.cross(Math.abs(a.x) < 0.9 ? EAST : UP).normalize();
		return new Vec3[]{u, a.cross(u)};
	}

	private static void prism(SustainFrame f, Vec3 lo, Vec3 hi, float r, double spin, int pale,
			float white, float alpha) {
		if (alpha < 0.02F) {
			return;
		}
		Vec3 axis = hi.subtract(lo);
		if (axis.lengthSqr() < 1e-8) {
			return;
		}
		Vec3[] frame = columnFrame(axis.normalize());
		Vec3 u = frame[0];
		Vec3 v = frame[1];
		Vec3[] bottom = new Vec3[6];
		Vec3[] top = new Vec3[6];
		// Hexagon corners are placed at 60-degree steps from spin, and each side face is shaded by
		// its mid-angle normal against LIGHT.
		for (int i = 0; i < 6; i++) {
			double t = spin + i * (Math.PI / 3);
			Vec3 d = u.scale(Math.cos(t) * r).add(v.scale(Math.sin(t) * r));
			bottom[i] = lo.add(d);
			top[i] = hi.add(d);
		}
		VertexConsumer b = f.b();
		Vec3 cam = f.cam();
		for (int i = 0; i < 6; i++) {
			int n = (i + 1) % 6;
			double t = spin + (i + 0.5) * (Math.PI / 3);
			Vec3 normal = u.scale(Math.cos(t)).add(v.scale(Math.sin(t)));
			float lit = (float) (0.5 + 0.5 * normal.dot(LIGHT));
			int low = FxGeometry.lerpColor(FxGeometry.lerpColor(GLACIER, ICE_DEEP, lit), RIME,
					0.7F * white);
			// Tops blend to rime for strong highlights (lit to the fourth power) or when struck.
			int high = FxGeometry.lerpColor(FxGeometry.lerpColor(ICE_DEEP, pale, lit), RIME,
					Math.max(white, lit * lit * lit * lit));
			float face = alpha * (0.6F + 0.4F * lit);
			FxGeometry.quadShaded(b, cam,
					bottom[i].x, bottom[i].y, bottom[i].z, low, face,
					bottom[n].x, bottom[n].y, bottom[n].z, low, face,
					top[n].x, top[n].y, top[n].z, high, face,
					top[i].x, top[i].y, top[i].z, high, face);
		}
		hexCap(b, cam, top, RIME, alpha * 0.8F);
		hexCap(b, cam, bottom, FROST, alpha * 0.5F);
	}

	/**
	 * Fills the hexagon with two quads, corners 0-1-2-3 and 3-4-5-0.
	 */
	private static void hexCap(VertexConsumer b, Vec3 cam, Vec3[] p, int color, float alpha) {
		FxGeometry.quadFace(b, cam, p[0].x, p[0].y, p[0].z, p[1].x, p[1].y, p[1].z,
				p[2].x, p[2].y, p[2].z, p[3].x, p[3].y, p[3].z, color, alpha);
		FxGeometry.quadFace(b, cam, p[3].x, p[3].y, p[3].z, p[4].x, p[4].y, p[4].z,
				p[5].x, p[5].y, p[5].z, p[0].x, p[0].y, p[0].z, color, alpha);
	}

	private static void melt(SustainFrame f, Vec3 foot, Vec3 at, float column, int k, float thaw,
			float life) {
		// Ground is searched from the body's height; no ground means no drips or puddle.
		double ground = SustainKit.groundNear(f.level(), foot.x, at.y, foot.z);
		if (Double.isNaN(ground)) {
			return;
		}
		float alpha = 0.85F * life * Math.min(1F, thaw * 3F);
		// Two drips per column run half a cycle apart, and each column is offset 0.31 in phase
		// from the last.
		drop(f, foot, ground, column, k * 0.31F, alpha);
		drop(f, foot, ground, column, k * 0.31F + 0.5F, alpha);
		FxGeometry.disc(f.b(), f.cam(), new Vec3(foot.x, ground + 0.03, foot.z), UP,
				column * (0.25F + 0.45F * thaw), 12, FROST, ICE_DEEP, 0.45F * thaw * life,
				0F);
	}

	private static void drop(SustainFrame f, Vec3 from, double ground, float bulk, float phase,
			float alpha) {
		double fall = from.y - ground;
		if (fall < 0.1 || alpha < 0.02F) {
			return;
		}
		// Each drip falls fall * t² for an accelerating drop, its tail stretches as t grows, and
		// it fades during the last sixth of its cycle.
		float t = Mth.frac(f.clock() / DRIP_TICKS + phase);

		Vec3 head = new Vec3(from.x, from.y - fall * t * t, from.z);
		Vec3 tail = head.add(0, bulk * (0.12 + 0.30 * t), 0);
		FxGeometry.ribbon(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{tail, head}, 0.01F,
				bulk * 0.10F, FROST, RIME, 0F, alpha * Math.min(1F, (1F - t) * 6F));
	}

	private static void fracture(SustainFrame f, Vec3 lo, Vec3 hi, float r, double spin, Vec3 facing,
			int seed, float reveal, float alpha) {
		if (reveal <= 0.02F || alpha < 0.02F) {
			return;
		}
		Vec3 axis = hi.subtract(lo);
		if (axis.lengthSqr() < 1e-8) {
			return;
		}
		Vec3[] frame = columnFrame(axis.normalize());
		Vec3 u = frame[0];
		Vec3 v = frame[1];

		// hitEdge is the blow's bearing around the prism in face units, so 1.0 means one face
		// along from the spin angle.
		double hitEdge = (Math.atan2(facing.dot(v), facing.dot(u)) - spin)
				/ (Math.PI / 3);
		double hitAlong = 0.4 + 0.25 * SustainKit.hash(seed, 0, 87);
		float width = r * 0.36F;
		// Three cracks start at the same point, 40% to 65% of the way up: crack 0 runs up to 96%,
		// crack 1 down to 4%, and crack 2 sideways by 1.5 faces in either direction.
		for (int c = 0; c < 3; c++) {
			float h = SustainKit.hash(seed, c, 88);
			double toEdge = hitEdge + (c == 2 ? (h < 0.5F ? -1.5 : 1.5) : (h - 0.5) * 1.4);
			double toAlong = c == 0 ? 0.96
					: c == 1 ? 0.04
					: hitAlong + (SustainKit.hash(seed, c, 89) - 0.5) * 0.30;
			Vec3[] pts = new Vec3[4];
			float[] widths = new float[4];
			int[] colors = new int[4];
			float[] alphas = new float[4];
			for (int i = 0; i < 4; i++) {
				// Each crack extends from the hit point as reveal goes from 0 to 1, with a jog
				// that shrinks toward its tip and a taper in width.
				double t = reveal * i / 3;
				double jog = i == 0 ? 0 : (SustainKit.hash(i, seed * 3 + c, 83) - 0.5) * 0.6
						* (1 - 0.5 * t);
				pts[i] = onColumn(lo, hi, u, v, r, spin, hitEdge + (toEdge - hitEdge) * t + jog,
						hitAlong + (toAlong - hitAlong) * t);
				widths[i] = width * (1F - 0.55F * (float) t);
				colors[i] = RIME;
				alphas[i] = alpha;
			}
			FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, widths, colors, alphas);
		}
	}

	private static Vec3 onColumn(Vec3 lo, Vec3 hi, Vec3 u, Vec3 v, float r, double spin,
			double edge, double along) {
		// The edge wraps into [0, 6); for example -0.5 becomes 5.5, so face 5 at its middle.
		// Capping i at 5 covers a wrap that rounds up to exactly 6.
		double e = edge % 6;
		if (e < 0) {
			e += 6;
		}
		int i = Math.min(5, (int) e);
		double s = e - i;
		double t0 = spin + i * (Math.PI / 3);
		double t1 = t0 + Math.PI / 3;
		// The point is interpolated along the straight face between two corners, 6% outside the
		// prism so that the crack sits on its surface.
		double skin = r * 1.06;
		double cu = (Math.cos(t0) * (1 - s) + Math.cos(t1) * s) * skin;
		double cv = (Math.sin(t0) * (1 - s) + Math.sin(t1) * s) * skin;
		return lo.lerp(hi, along).add(u.scale(cu)).add(v.scale(cv));
	}

	private static void chips(SustainFrame f, Vec3 origin, Vec3 blow, Vec3 mid, float column,
			float hit, int hitSeed, float life, boolean shown) {
		if (!(f.body() instanceof LivingEntity living)) {
			return;
		}
		// since is the ticks elapsed in the hurt. Chips scale with the square root of column /
		// 1.15 (1 for a player), fly out along the blow with a sideways spread, and fall 0.025 per
		// tick squared.
		float since = (1F - hit) * Math.max(1, living.hurtDuration);
		double fling = Math.sqrt(column / 1.15F);
		Vec3 across = new Vec3(-blow.z, 0, blow.x);
		float alpha = 0.9F * life * Math.min(1F, hit * 2F);
		for (int i = 0; i < CHIPS; i++) {
			float h1 = SustainKit.hash(i, hitSeed, 61);
			float h2 = SustainKit.hash(i, hitSeed, 62);
			float h3 = SustainKit.hash(i, hitSeed, 63);
			Vec3 v = blow.scale(0.12 + 0.10 * h1)
					.add(across.scale((h2 - 0.5) * 0.34))
					.add(0, 0.08 + 0.12 * h3, 0).scale(fling);
			Vec3 p = origin.add(v.scale(since)).add(0, -0.025 * since * since, 0);
			if (!shown && p.distanceTo(mid) < CLEAR_OF_OWN_EYES) {
				continue;
			}
			double spin = since * (0.6 + 0.5 * h2) + i * 1.7;
			Vec3 axis = blow.scale(Math.cos(spin)).add(0, Math.sin(spin), 0);
			float half = (0.08F + 0.07F * h3) * column;
			FxGeometry.shard(f.b(), f.cam(), p.subtract(axis.scale(half)),
					p.add(axis.scale(half)), 0.07F * column, across, ICE_DEEP, RIME, alpha);
		}

		// The burst puff grows as the hit ages while fading as hit².
		FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), origin.x, origin.y, origin.z,
				(0.25F + 0.35F * (1F - hit)) * column, RIME, FROST,
				0.55F * hit * hit * life, 12);
	}

	private static Vec3 blowFrom(SustainFrame f) {
		// Returns the horizontal unit direction from the body toward the direct attacker, or
		// toward the source entity when there is no direct one. It is null when not hurt, with no
		// source, for self-damage, or when the two are nearly on top of each other.
		if (!(f.body() instanceof LivingEntity living) || living.hurtTime <= 0) {
			return null;
		}
		DamageSource source = living.getLastDamageSource();
		if (source == null) {
			return null;
		}
		Entity from = source.getDirectEntity() != null ? source.getDirectEntity()
				: source.getEntity();
		if (from == null || from == living) {
			return null;
		}
		Vec3 d = new Vec3(from.getX() - living.getX(), 0, from.getZ() - living.getZ());
		return d.lengthSqr() < 1e-6 ? null : d.normalize();
	}

	private static float struck(SustainFrame f) {
		if (!(f.body() instanceof LivingEntity living) || living.hurtTime <= 0) {
			return 0F;
		}
		// Subtracting partialTick smooths the value between ticks: hurtTime 10, duration 10 and
		// partial tick 0.5 give 0.95.
		return Mth.clamp((living.hurtTime - f.partialTick()) / Math.max(1, living.hurtDuration), 0F,
				1F);
	}

	private static LivingEntity striker(SustainFrame f) {
		if (!(f.body() instanceof LivingEntity living) || living.hurtTime <= 0) {
			return null;
		}
		DamageSource source = living.getLastDamageSource();
		// Only a living, non-player direct attacker other than the body itself, and still alive,
		// gets a pour.
		if (source == null || !(source.getDirectEntity() instanceof LivingEntity foe)
				|| foe instanceof Player || foe == living || !foe.isAlive()) {
			return null;
		}
		return foe;
	}

	private static double bodyYaw(Entity body, float partialTick) {
		// Living bodies use their interpolated body rotation; other entities use their current yaw
		// without interpolation.
		float degrees = body instanceof LivingEntity living
				? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
				: body.getYRot();
		return Math.toRadians(degrees);
	}

	private static double viewYaw(Entity body, float partialTick) {
		return Math.toRadians(Mth.rotLerp(partialTick, body.yRotO, body.getYRot()));
	}
}
