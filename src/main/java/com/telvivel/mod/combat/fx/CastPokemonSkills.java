package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.SelfView;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Visual effects for pokemon-model skills ({@code mon.*}).
 *
 * Casts are remembered by key, caster and start time so that follow-up effects (drops,
 * ruptures, binds, bombs) can find the cast they belong to, and so that the shared effect
 * for the same cast can be suppressed.
 */
final class CastPokemonSkills {
	/**
	 * The strings below are the keys draw() matches; cue() only records a cast when its derived
	 * key equals one that sharedVerb() maps.
	 */
	private static final String STONEFALL = "mon.anomalous_stonefall_barrage";
	private static final String STONEFALL_DROP = "mon.anomalous_stonefall_barrage_drop";
	private static final String TREMOR = "mon.anomalous_tremor_line";
	private static final String CYCLONE = "mon.anomalous_cyclone_vortex";
	private static final String CYCLONE_HOLD = "mon.anomalous_cyclone_vortex_hold";
	private static final String CYCLONE_CRASH = "mon.anomalous_cyclone_vortex_crash";
	private static final String THORNLASH = "mon.anomalous_thornlash_coil";
	private static final String THORNLASH_BIND = "mon.anomalous_thornlash_coil_bind";
	private static final String THORNLASH_DRAIN = "mon.anomalous_thornlash_coil_drain";
	private static final String TEPHRA = "mon.volcanic_tephra_volley";
	private static final String PYROCLASTIC = "mon.volcanic_pyroclastic_front";
	private static final String OVERCLOCK = "mon.anomalous_overclock_sweep";
	private static final String RAKE = "mon.anomalous_spectral_rake";
	private static final String RAKE_CLAW = "mon.anomalous_spectral_rake_claw";

	/**
	 * World up; also the normal for flat discs and spheres. Do not mutate it: it is shared by
	 * every call.
	 */
	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
	private static final float HALF_PI = (float) (Math.PI * 0.5);
	private static final double TAU = Math.PI * 2.0;

	/** How far apart two records of the same cast may be when pairing them. */
	private static final long SAME_CAST_MS = 150L;

	/** How far apart two anchors of one effect may be and still count as the same run. */
	private static final long SAME_EFFECT_MS = 80L;

	// ---- Anomalous Stonefall Barrage ----

	private static final int STONE_PALE = -1056066;
	private static final int STONE = -4021140;
	private static final int STONE_DARK = -10728910;
	private static final int GRIT = -2571110;
	private static final int RIFT = -4617473;
	private static final int RIFT_WHITE = -726273;

	/** Stones per barrage, each launching STONE_STAGGER after the previous one. */
	private static final int STONEFALL_STONES = 5;
	/**
	 * With 5 stones the last one starts at 4 × 0.55 = 2.2 ticks and is gone at 2.2 + STONE_RISE =
	 * 7.2 ticks.
	 */
	private static final float STONE_STAGGER = 0.55F;
	/** Ticks a stone takes to climb out of sight. */
	private static final float STONE_RISE = 5.0F;
	/** How high a barrage stone climbs. */
	private static final double STONE_CLIMB = 15.0;

	// ---- Stonefall Barrage Drop ----

	private static final double DROP_HEIGHT = 11.0;
	/** The boulder crosses sideways as it falls. */
	private static final double DROP_SWERVE = 4.0;
	/** Where along its path the falling boulder is first drawn. */
	private static final float DROP_CAUGHT = 0.55F;
	/** Ticks until the boulder lands. */
	private static final float DROP_LAND = 1.6F;

	// ---- Anomalous Tremor Line ----

	private static final int EARTH = -4157350;
	private static final int EARTH_DARK = -10600410;
	private static final int DUST = -2309484;
	/** Distance between ruptures along the line. */
	private static final double FAULT_STEP = 2.5;
	/** Number of ruptures along the line. */
	private static final int FAULT_RUPTURES = 5;
	/**
	 * Ticks between ruptures.
	 */
	private static final float FAULT_GAP = 6.0F;
	/** Foes this close to a rupture get thrown. */
	private static final double FAULT_BLAST = 2.6;
	/**
	 * Pitch of the ridge slabs.
	 */
	private static final double RIDGE_PITCH = 0.5;
	/** Gravity per squared tick on thrown slabs and rocks. */
	private static final double FAULT_DROP = 0.085;

	// ---- Anomalous Cyclone Vortex ----

	private static final int GALE_WHITE = -853249;
	private static final int GALE_SKY = -5318401;
	private static final int GALE_BLUE = -10576661;
	private static final int GALE_GRAY = -3749162;
	/**
	 * Length each cyclone arm grows to, in blocks.
	 */
	private static final double CYCLONE_REACH = 7.0;
	private static final int CYCLONE_ARMS = 5;
	/**
	 * Radians an arm turns over its full length; a point at radius r is turned CYCLONE_CURL × r /
	 * CYCLONE_REACH.
	 */
	private static final double CYCLONE_CURL = 1.7;

	/** How long the crash's ground effects last after landing. */
	private static final float CRASH_SPLASH = 7.0F;
	/** Run age at which an unlanded crash fades out. */
	private static final float CRASH_LATEST = 16.0F;

	// ---- Anomalous Thornlash Coil ----

	private static final int VINE = -12142514;
	private static final int VINE_DARK = -14782930;
	private static final int VINE_LIGHT = -5837190;
	private static final int THORN = -1772918;
	private static final int LIFE = -45466;
	private static final int LIFE_HOT = -18272;
	private static final int SOIL = -6522296;
	private static final int SOIL_DARK = -11782624;
	private static final double THORN_REACH = 10.0;
	/** Ticks for the vine to lash onto the foe. */
	private static final float THORN_WHIP = 3.0F;
	private static final double COIL_TURNS = 2.6;
	/** Height of the coil's bottom above the feet. */
	private static final double COIL_FOOT = 0.12;
	/**
	 * Run age after which the bind fades out over 1.5 ticks.
	 */
	private static final float BIND_HOLD = 12.0F;
	/**
	 * Run age after which the drain fades out over 1.5 ticks.
	 */
	private static final float DRAIN_HOLD = 11.5F;
	/** Look-back for pairing a drain with the cast that bound the foe. */
	private static final long DRAIN_WINDOW = 2600L;

	// ---- Volcanic Tephra Volley ----

	private static final int MAGMA = -39912;
	private static final int EMBER = -20926;
	private static final int SULFUR = -9134;
	private static final int CRUST = -8509424;
	private static final int ASH = -8029584;
	private static final int ASH_LIGHT = -4937058;
	/**
	 * Largest caster-to-target distance at which a bomb cue is paired with a volley cast.
	 */
	private static final double TEPHRA_REACH = 13.0;
	/** Bomb i lands at TEPHRA_FIRST + TEPHRA_GAP * i. */
	private static final float TEPHRA_FIRST = 5.0F;
	/**
	 * Example: bomb 4 leaves at 4 × 1.2 = 4.8 and lands at 5 + 4 × 4 = 21, a flight of 16.2 ticks.
	 */
	private static final float TEPHRA_GAP = 4.0F;
	/** Bomb i leaves the mouth at i * TEPHRA_STAGGER. */
	private static final float TEPHRA_STAGGER = 1.2F;
	/** How long a bomb's burst lasts. */
	private static final float TEPHRA_BURST = 5.0F;

	// ---- Volcanic Pyroclastic Front ----

	private static final int SURGE_HOT = -16284;
	private static final int SURGE_GLOW = -30156;
	private static final int SURGE_SMOKE = -5727604;
	private static final int SURGE_DEEP = -9807282;
	private static final int CINDER = -44000;
	/** Surge time already elapsed when a surge cue arrives. */
	private static final float SURGE_START = 4.0F;
	/** Surge time at which the wave reaches full size and fades. */
	private static final float SURGE_TICKS = 28.0F;
	/** Rollers around the wave's ring. */
	private static final int ROLLERS = 26;

	// ---- Anomalous Overclock Sweep ----

	private static final int STEEL_WHITE = -1116929;
	private static final int STEEL = -5259048;
	private static final int STEEL_DARK = -11115396;
	private static final int HEAT_ORANGE = -27082;
	private static final int HEAT_RED = -48096;
	private static final int HEAT_WHITE = -6468;
	private static final int SPARK = -11144;
	/**
	 * Outer radius of the rotor blades, and the radius foes are gathered from.
	 */
	private static final float OVERCLOCK_REACH = 6.5F;
	/** Per-sweep start tick, duration and number of turns. */
	private static final float[] SWEEP_AT = {1.0F, 8.0F, 16.0F};
	private static final float[] SWEEP_SPAN = {5.0F, 4.5F, 4.0F};
	private static final float[] SWEEP_TURNS = {1.0F, 1.0F, 1.5F};
	/** Where around the caster each sweep's plate settles. */
	private static final double[] PLATE_ANGLE = {0.7, 2.9, 4.8};

	// ---- Anomalous Spectral Rake ----

	private static final int SOUL_PALE = -1514241;
	private static final int SOUL = -5597953;
	private static final int SOUL_DEEP = -10862396;
	private static final int BEYOND = -10949918;
	private static final int BONE = -2238736;
	/**
	 * Largest caster-to-foe distance at which a claw cue is paired with a rake cast.
	 */
	private static final double RAKE_REACH = 8.0;
	/** Tilt of the tear off level. */
	private static final double TEAR_TILT = 0.35;
	/** Run age at which the claw lets go. */
	private static final float CLAMP_END = 22.0F;

	/** One remembered cast of a skill. */
	private static final class Cast {
		/**
		 * Matched with equals() against the constants above, so any key string works, not just
		 * interned ones.
		 */
		final String key;
		/**
		 * Entity id of the caster.
		 */
		final int caster;
		/**
		 * Wall-clock start in ms, from Util.getMillis() directly or back-dated by born().
		 */
		final long born;
		/**
		 * The caster's position when the cast was first recorded; later records of the same run
		 * never replace it.
		 */
		final Vec3 origin;
		/**
		 * Radians.
		 */
		final float yaw;
		/** The foe first paired with this cast, or -1. */
		int foe = -1;

		Cast(String key, int caster, long born, Vec3 origin, float yaw) {
			this.key = key;
			this.caster = caster;
			this.born = born;
			this.origin = origin;
			this.yaw = yaw;
		}
	}

	/** A position read once and shared by later frames of the same run. */
	private static final class Pin {
		/**
		 * Entity id the pin belongs to.
		 */
		final int anchor;
		/**
		 * Run start in ms; pins are matched with SAME_EFFECT_MS slack.
		 */
		final long born;
		/**
		 * Separates several pins of one run: 0 for a crash landing or a surge origin, i + 1 for
		 * tephra bomb i.
		 */
		final int slot;
		/**
		 * The position pinned the first time; it is never updated.
		 */
		final Vec3 pos;
		/**
		 * Run age, in ticks, at which the pin was made.
		 */
		final float when;

		Pin(int anchor, long born, int slot, Vec3 pos, float when) {
			this.anchor = anchor;
			this.born = born;
			this.slot = slot;
			this.pos = pos;
			this.when = when;
		}
	}

	/**
	 * Ring buffer: the 33rd cast overwrites the oldest. A pairing lookup for a cast that has been
	 * overwritten finds nothing and takes its fallback path.
	 */
	private static final Cast[] CASTS = new Cast[32];
	private static int castCursor;
	/**
	 * Ring buffer of 64 pins. Once a pin is overwritten, the next frame re-pins from the live
	 * position.
	 */
	private static final Pin[] PINS = new Pin[64];
	private static int pinCursor;

	private CastPokemonSkills() {
	}

	/** Draw the pokemon-model effect, or report that this key isn't one of ours. */
	static boolean draw(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		// A null key is reported as not ours, not treated as an error.
		if (key == null)
			return false;
		switch (key) {
			case STONEFALL -> stonefall(b, cam, L, U, at, yaw, sc, p, fade, age);
			case STONEFALL_DROP -> stonefallDrop(b, cam, L, U, at, yaw, sc, p, fade, age);
			case TREMOR -> tremorLine(b, cam, L, U, at, yaw, sc, p, fade, age);
			// Rupture keys carry their step number: rupture n sits n × FAULT_STEP along the line
			// from the cast origin.
			case "mon.anomalous_tremor_line_1" -> tremorRupture(1, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.anomalous_tremor_line_2" -> tremorRupture(2, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.anomalous_tremor_line_3" -> tremorRupture(3, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.anomalous_tremor_line_4" -> tremorRupture(4, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.anomalous_tremor_line_5" -> tremorRupture(5, b, cam, L, U, at, yaw, sc, p, fade, age);
			case CYCLONE -> cycloneVortex(b, cam, L, U, at, yaw, sc, p, fade, age);
			case CYCLONE_HOLD -> cycloneHold(b, cam, L, U, at, yaw, sc, p, fade, age);
			case CYCLONE_CRASH -> cycloneCrash(b, cam, L, U, at, yaw, sc, p, fade, age);
			case THORNLASH -> thornlash(b, cam, L, U, at, yaw, sc, p, fade, age);
			case THORNLASH_BIND -> thornlashBind(b, cam, L, U, at, yaw, sc, p, fade, age);
			case THORNLASH_DRAIN -> thornlashDrain(b, cam, L, U, at, yaw, sc, p, fade, age);
			case TEPHRA -> tephraVolley(b, cam, L, U, at, yaw, sc, p, fade, age);
			// The suffix is the number of bombs drawn; a volley with a _3 cue shows bombs 0 to 2.
			case "mon.volcanic_tephra_volley_2" -> tephraBombs(2, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_tephra_volley_3" -> tephraBombs(3, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_tephra_volley_4" -> tephraBombs(4, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_tephra_volley_5" -> tephraBombs(5, b, cam, L, U, at, yaw, sc, p, fade, age);
			case PYROCLASTIC -> pyroclasticFront(b, cam, L, U, at, yaw, sc, p, fade, age);
			// The suffix is twice the surge radius in blocks; _12 spreads to 6 blocks.
			case "mon.volcanic_pyroclastic_front_12" -> pyroclasticSurge(12, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_pyroclastic_front_13" -> pyroclasticSurge(13, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_pyroclastic_front_14" -> pyroclasticSurge(14, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_pyroclastic_front_15" -> pyroclasticSurge(15, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_pyroclastic_front_16" -> pyroclasticSurge(16, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_pyroclastic_front_17" -> pyroclasticSurge(17, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_pyroclastic_front_18" -> pyroclasticSurge(18, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_pyroclastic_front_19" -> pyroclasticSurge(19, b, cam, L, U, at, yaw, sc, p, fade, age);
			case "mon.volcanic_pyroclastic_front_20" -> pyroclasticSurge(20, b, cam, L, U, at, yaw, sc, p, fade, age);
			case OVERCLOCK -> overclockSweep(b, cam, L, U, at, yaw, sc, p, fade, age);
			case RAKE -> spectralRake(b, cam, L, U, at, yaw, sc, p, fade, age);
			case RAKE_CLAW -> spectralRakeClaw(b, cam, L, U, at, yaw, sc, p, fade, age);
			// Unknown keys return false so the caller can try other handlers.
			default -> {
				return false;
			}
		}
		return true;
	}

	/** A pokemon animation just played: record the cast if it maps to one of these skills. */
	static void cue(int entityId, String animationId) {
		if (animationId == null)
			return;
		// Only the text after the last '.' is used, lowercased with ROOT so the result does not
		// depend on the locale; "a.b.Anomalous_Tremor_Line" gives "mon.anomalous_tremor_line". A
		// string with no '.' is used whole.
		String key = "mon." + animationId.substring(animationId.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		// Only skills with a shared verb are worth remembering.
		if (sharedVerb(key).isEmpty())
			return;
		ClientLevel level = Minecraft.getInstance().level;
		// A missing level or an unknown entity drops the cue: no cast is recorded.
		Entity caster = level == null ? null : level.getEntity(entityId);
		if (caster == null)
			return;
		// Recorded with the current time and the caster's current yaw, converted to radians to
		// match the yaw that draw() passes in.
		remember(key, entityId, Util.getMillis(), caster.position(),
				(float) Math.toRadians(caster.getYRot()));
	}

	/**
	 * True when this shared-effect burst belongs to a cast just recorded for the same entity
	 * with the same verb, so the shared effect is skipped instead of drawn on top of ours.
	 */
	static boolean replacesShared(int entityId, String verb) {
		// Only verbs with these two prefixes can have a match in sharedVerb(), so other verbs
		// return early without scanning.
		if (verb == null || !(verb.startsWith("anom_") || verb.startsWith("volc_")))
			return false;
		long now = Util.getMillis();
		for (Cast c : CASTS) {
			// Any cast in the buffer counts, so the same cast can suppress several shared bursts
			// inside the window.
			if (c == null || c.caster != entityId || !verb.equals(sharedVerb(c.key)))
				continue;
			// Only casts up to SAME_CAST_MS old count; a later burst from the same entity is drawn
			// normally.
			if (now - c.born <= SAME_CAST_MS)
				return true;
		}
		return false;
	}

	/** The shared-effect verb each skill replaces, or an empty string. */
	private static String sharedVerb(String key) {
		return switch (key) {
			// Three skills share one verb, so a cast of any of them suppresses an anom_bloom burst
			// from that entity.
			case STONEFALL, TREMOR, OVERCLOCK -> "anom_bloom";
			case CYCLONE -> "anom_launch";
			case THORNLASH -> "anom_tether";
			case RAKE -> "anom_strike";
			case TEPHRA -> "volc_lob";
			case PYROCLASTIC -> "volc_front";
			default -> "";
		};
	}

	// ---- Anomalous Stonefall Barrage ----

	private static void stonefall(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
			float sc, float p, float fade, float age) {
		// Recorded before every early return, so later lookups of this cast still work when the
		// effect is off screen or faded out.
		remember(STONEFALL, FxAbilities.ANCHOR_ID_LIVE, born(age), at, yaw);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float alpha = glare(p, fade);
		if (alpha < 0.01F)
			return;

		Entity mon = live(level, FxAbilities.ANCHOR_ID_LIVE);
		// Without a live caster the width falls back to 0.6 × sc.
		float wide = mon != null ? Math.max(0.6F, mon.getBbWidth()) : 0.6F * sc;
		double floor = floorUnder(level, at.x, at.y, at.z);
		// Culled against the space the stones pass through: 4 blocks around the caster and up to
		// the climb height.
		if (!FxGeometry.visible(at.x - 4.0, floor - 1, at.z - 4.0, at.x + 4.0,
				floor + STONE_CLIMB + 2, at.z + 4.0))
			return;

		// A fixed seed per caster keeps stone placement the same on every frame of a run.
		int seed = FxAbilities.ANCHOR_ID_LIVE * 977 + 13;
		// Half-size of a stone, with the scale clamped to 1 to 1.8 times; sc = 2 gives 0.28 × 1.6
		// = 0.448.
		float half = 0.28F * Mth.clamp(sc * 0.8F, 1.0F, 1.8F);
		for (int i = 0; i < STONEFALL_STONES; i++) {
			// Stones launch in turn; before its start time a stone and its socket are skipped.
			float t = age - i * STONE_STAGGER;
			if (t < 0.0F)
				continue;
			// Golden-angle spread around the caster; the jitter keeps stones apart.
			double around = yaw + i * 2.399963 + hash(i, seed, 1) * 0.7;
			double r = wide * 0.5 + 0.7 + 0.8 * hash(i, seed, 2);
			double sx = at.x + Math.cos(around) * r;
			double sz = at.z + Math.sin(around) * r;
			Vec3 socket = new Vec3(sx, floorUnder(level, sx, floor, sz), sz);
			// The socket burst runs even after its stone has climbed away; it winds down on its
			// own after 3.5 ticks.
			socketBurst(b, cam, L, U, socket, around, t, seed + i, alpha);

			float u = t / STONE_RISE;
			if (u >= 1.0F)
				continue; // stone gone out of sight
			Vec3 peak = new Vec3(at.x + Math.cos(around) * 0.8,
					floor + STONE_CLIMB, at.z + Math.sin(around) * 0.8);
			Vec3 from = socket.add(0.0, 0.2, 0.0);
			// Slow off the socket, quickening toward the peak.
			float e = u * (0.45F + 0.55F * u);
			Vec3 head = from.lerp(peak, e);
			// The tail lags the head by 0.3 of the path, clamped at the socket.
			Vec3 tail = from.lerp(peak, Math.max(0.0F, e - 0.3F));
			Vec3 dir = peak.subtract(from).normalize();
			// The stone fades only over the last quarter of its rise.
			float left = alpha * (1.0F - smooth((u - 0.75F) / 0.25F));
			FxGeometry.ribbon(b, cam, L, U, new Vec3[] {tail, tail.lerp(head, 0.5), head},
					0.1F, half * 1.9F, GRIT, STONE_PALE, 0.0F, 0.6F * left);
			spearhead(b, cam, L, U, head, dir, half * (1.0F + 0.15F * hash(i, seed, 3)), left);
		}
	}

	/** Ring, dust puff and chips at one socket as its stone launches. */
	private static void socketBurst(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 socket,
			double around, float t, int seed, float alpha) {
		// After 3.5 ticks nothing at the socket is drawn.
		if (t > 3.5F) // wound down: nothing left to draw here
			return;
		float k = t / 3.5F;
		float left = (1.0F - k) * alpha;
		FxGeometry.disc(b, cam, socket.add(0.0, 0.03, 0.0), UP, 0.5F, 10,
				RIFT, STONE_DARK, 0.55F * left, 0.0F);
		FxGeometry.puff(b, cam, L, U, socket.x, socket.y + 0.3 + 0.5 * k, socket.z,
				0.5F + 0.5F * k, GRIT, STONE_DARK, 0.4F * left, 12);
		// Chips kicked out of the socket.
		for (int j = 0; j < 4; j++) {
			double a = around + j * 1.7 + hash(j, seed, 4) * 1.2;
			double out = (0.3 + 0.5 * hash(j, seed, 5)) * k * 2.0;
			// Parabolic hop that starts at 0, peaks near k = 0.38 and is negative after k ≈ 0.77,
			// where the max() below keeps chips on the ground.
			double up = (2.0 * k - 2.6 * k * k) * (0.8 + 0.5 * hash(j, seed, 6));
			Vec3 chip = socket.add(Math.cos(a) * out, 0.1 + Math.max(0.0, up), Math.sin(a) * out);
			float w = 0.07F + 0.04F * hash(j, seed, 7);
			// Boulder seeds are long products so every chip gets its own stable shape.
			FxGeometry.boulder(b, cam, chip, w, w * 0.8F, w, 0.4F, 7919L * (seed * 5L + j + 1L),
					a + t, STONE, STONE_DARK, 0.85F * left);
		}
	}

	/** The stone's head: a glowing halo puff and a pointed plate along {@code dir}. */
	private static void spearhead(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 center,
			Vec3 dir, float size, float alpha) {
		// Below this alpha nothing would show, so no geometry is emitted.
		if (alpha < 0.01F)
			return;
		FxGeometry.puff(b, cam, L, U, center.x, center.y, center.z, size * 2.4F, RIFT, STONE_DARK,
				0.3F * alpha, 12);
		FxGeometry.plate(b, cam, center, dir, null, size, size * 3.2F, size * 1.2F, 5, STONE, STONE_PALE,
				0.92F * alpha);
	}

	// ---- Anomalous Stonefall Barrage Drop ----

	private static void stonefallDrop(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
			float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float alpha = glare(p, fade);
		if (alpha < 0.01F)
			return;

		// The anchor here is the struck foe. Without a live foe, default size values are used.
		Entity foe = live(level, FxAbilities.ANCHOR_ID_LIVE);
		float tall = foe != null ? foe.getBbHeight() : 1.8F;
		float wide = foe != null ? Math.max(0.5F, foe.getBbWidth()) : 0.6F;
		double floor = floorUnder(level, at.x, at.y, at.z);
		// Culled against a box 2 blocks wider than the usual 4 to allow for the sideways swerve.
		if (!FxGeometry.visible(at.x - 4.0 - 2, floor - 1, at.z - 4.0 - 2, at.x + 4.0 + 2,
				floor + tall + DROP_HEIGHT + 2, at.z + 4.0 + 2))
			return;

		// Total length of the impact phase; the ground effects scale by landed / (life −
		// DROP_LAND).
		float life = Fx.Archetype.STRIKE.duration;
		// The seed mixes in the yaw bits, so two drops on the same foe with different yaws land
		// differently.
		int seed = FxAbilities.ANCHOR_ID_LIVE * 31 + Float.floatToIntBits(yaw);
		double side = hash(1, seed, 1) * TAU;
		// The strike lands within the target's footprint.
		Vec3 ground = new Vec3(at.x + Math.cos(side) * wide * 0.4,
				floor, at.z + Math.sin(side) * wide * 0.4);
		// Cross the sky sideways: the apex sits off to one side of the landing.
		double swing = side + 1.6 + hash(2, seed, 2) * 2.0;
		Vec3 high = ground.add(Math.cos(swing) * DROP_SWERVE, tall + DROP_HEIGHT,
				Math.sin(swing) * DROP_SWERVE);
		// Control point of the fall curve, sitting just to the swerve side of the landing and 4.95
		// above the foe's height.
		Vec3 bend = ground.add(Math.cos(swing) * 0.6, tall + 4.95, Math.sin(swing) * 0.6);
		float size = (0.4F + 0.06F * hash(3, seed, 3)) * Mth.clamp(wide / 0.6F, 1.0F, 2.0F);
		float fore = size * 3.2F;

		// The boulder is already 55% of the way down when first drawn and reaches u = 1 at age =
		// DROP_LAND (0.55 + 0.45 = 1).
		float u = Math.min(1.0F, DROP_CAUGHT + 0.45F * age / DROP_LAND);
		// The curve's tangent at u is the flight direction.
		Vec3 tangent = bend.subtract(high).scale(2.0 * (1.0 - u))
				.add(ground.subtract(bend).scale(2.0 * u));
		// Falls back to straight down when the tangent has no length.
		Vec3 dir = tangent.lengthSqr() < 1e-6 ? new Vec3(0.0, -1.0, 0.0) : tangent.normalize();
		float landed = age - DROP_LAND;
		// After landing the nose is pushed 0.55 along the last flight direction, easing in over
		// 0.6 ticks.
		Vec3 nose = landed < 0.0F ? bezier(high, bend, ground, u)
				: ground.add(dir.scale(0.55 * smooth(landed / 0.6F)));

		// The trail fades over 3 ticks after landing; before landing, landed < 0 keeps it at full
		// strength.
		float trail = alpha * (1.0F - smooth(landed / 3.0F));
		if (trail > 0.01F) {
			Vec3[] pts = new Vec3[7];
			// The trail covers at most the last 0.55 of the curve.
			double t0 = Math.max(0.0, u - 0.55);
			for (int n = 0; n < pts.length; n++)
				pts[n] = bezier(high, bend, ground, t0 + (u - t0) * n / (pts.length - 1));
			FxGeometry.ribbon(b, cam, L, U, pts, 0.15F, size * 2.0F,
					GRIT, STONE_PALE, 0.0F, 0.6F * trail);
			FxGeometry.ribbon(b, cam, L, U, pts, 0.05F, size * 0.7F,
					RIFT, RIFT_WHITE, 0.0F, 0.85F * trail);
		}

		Vec3 center = nose.subtract(dir.scale(fore));
		// The spearhead starts crumbling at age 5.5 and is gone by 9.
		float crumble = smooth((age - 5.5F) / 3.5F);
		if (crumble < 0.98F)
			spearhead(b, cam, L, U, center, dir, size, alpha * (1.0F - crumble));
		if (landed < 0.0F)
			return;

		// 0 at touchdown and 1 at the end of the strike archetype's duration; clamped to 1.
		float k = Math.min(1.0F, landed / (life - DROP_LAND));
		float left = (1.0F - k) * alpha;
		if (crumble > 0.01F) {
			// The spearhead cracking apart into loose fragments that settle on the ground.
			float gone = 1.0F - smooth((crumble - 0.6F) / 0.4F);
			for (int j = 0; j < 3; j++) {
				double a = side + j * 2.1 + hash(j, seed, 4);
				double spread = 0.3 + 0.4 * hash(j, seed, 5);
				Vec3 rest = ground.add(Math.cos(a) * spread, 0.12, Math.sin(a) * spread);
				Vec3 c = center.lerp(nose, j / 3.0).lerp(rest, crumble);
				float w = size * (0.55F - 0.1F * j);
				FxGeometry.boulder(b, cam, c, w, w * 0.8F, w * 0.9F, 0.4F,
						1301L * (seed + j * 7L + 1L), a, STONE, STONE_DARK, 0.9F * gone * alpha);
			}
		}

		// Fracture rays racing across the ground.
		for (int j = 0; j < 4; j++) {
			double a = side + j * 1.75 + hash(j, seed, 6) * 0.9;
			double len = (0.8 + 1.1 * hash(j, seed, 7)) * (0.8 + wide * 0.3)
					* smooth(k * 4.0F);
			if (len < 0.1)
				continue;
			Vec3 out = heading(a);
			Vec3 perp = new Vec3(-out.z, 0.0, out.x);
			Vec3[] pts = new Vec3[5];
			for (int n = 0; n < pts.length; n++) {
				double zig = n == 0 ? 0.0 : (hash(n, seed + j, 8) - 0.5) * 0.3;
				pts[n] = ground.add(out.scale(len * n / (pts.length - 1)))
						.add(perp.scale(zig)).add(0.0, 0.03, 0.0);
			}
			groundBand(b, cam, pts, 0.24F, 0.04F, RIFT_WHITE, RIFT, 0.85F * left, 0.0F);
		}
		for (int j = 0; j < 6; j++) {
			double a = hash(j, seed, 9) * TAU;
			double d = (0.4 + 1.0 * hash(j, seed, 10)) * ease(k) * 1.5;
			// The same kind of parabolic hop: it peaks near k = 0.37, and max() keeps rocks on the
			// ground from k ≈ 0.73.
			double y = (2.2 * k - 3.0 * k * k) * (0.6 + 0.6 * hash(j, seed, 11));
			Vec3 c = ground.add(Math.cos(a) * d, 0.1 + Math.max(0.0, y), Math.sin(a) * d);
			float w = 0.08F + 0.06F * hash(j, seed, 12);
			FxGeometry.boulder(b, cam, c, w, w * 0.8F, w, 0.4F, 5557L * (seed + j + 1L),
					a + k * 5.0F, STONE, STONE_DARK, 0.9F * left);
		}
		for (int j = 0; j < 5; j++) {
			double a = side + j * 1.26 + hash(j, seed, 13) * 0.6;
			double r = 0.4 + 1.5 * ease(k);
			FxGeometry.puff(b, cam, L, U, ground.x + Math.cos(a) * r, ground.y + 0.3,
					ground.z + Math.sin(a) * r, 0.6F, GRIT, STONE_DARK, 0.45F * left, 12);
		}

		// A flash at the struck foe's chest.
		if (foe != null && !ownEyes(foe)) {
			float flash = 1.0F - smooth(k * 3.0F);
			if (flash > 0.01F) {
				Vec3 chest = AuraProcFx.chest(foe);
				FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, wide * 0.5F + 0.3F,
						STONE_PALE, RIFT, 0.55F * flash * alpha, 12);
			}
		}
	}

	// ---- Anomalous Tremor Line ----

	private static void tremorLine(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
			float sc, float p, float fade, float age) {
		// Rupture cues look this cast up by caster to find the line's origin and direction.
		remember(TREMOR, FxAbilities.ANCHOR_ID_LIVE, born(age), at, yaw);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float alpha = glare(p, fade);
		if (alpha < 0.01F)
			return;

		Entity mon = live(level, FxAbilities.ANCHOR_ID_LIVE);
		float wide = mon != null ? Math.max(0.6F, mon.getBbWidth()) : 0.6F * sc;
		double floor = floorUnder(level, at.x, at.y, at.z);
		Vec3 origin = new Vec3(at.x, floor, at.z);
		if (!FxGeometry.visible(origin.x - 4.0, floor - 1, origin.z - 4.0, origin.x + 4.0, floor + 3,
				origin.z + 4.0))
			return;
		Vec3 fwd = forward(yaw);
		Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
		// Yaw of the forward vector in heading() convention, so boulders line up with the line.
		double facing = Math.atan2(fwd.z, fwd.x);
		int seed = FxAbilities.ANCHOR_ID_LIVE * 613 + 5;

		// Fades out from age 6.5 to 9.
		float a = alpha * (1.0F - smooth((age - 6.5F) / 2.5F));
		// Rises over 1.2 ticks, then sinks from age 4 to 8.
		float heave = smooth(age / 1.2F) * (1.0F - smooth((age - 4.0F) / 4.0F));
		for (int j = -1; j <= 1; j++) {
			Vec3 c = origin.add(fwd.scale(wide * 0.5 + 0.45 + 0.15 * Math.abs(j)))
					.add(side.scale(j * 0.6)).add(0.0, 0.05 + 0.3 * heave, 0.0);
			// Slabs heaved up in front of the caster, with dust around them.
			FxGeometry.boulder(b, cam, c, 0.45F, 0.13F, 0.35F, 0.35F, 2203L * (seed + j + 2L),
					facing + j * 0.4, EARTH, EARTH_DARK, 0.9F * a);
			FxGeometry.puff(b, cam, L, U, c.x, floor + 0.3 + 0.4 * heave, c.z, 0.55F, DUST,
					EARTH_DARK, 0.4F * heave * alpha, 12);
		}
		// The ridge front grows to one FAULT_STEP over the first 6 ticks, reaching exactly where
		// rupture 1 sits.
		ridge(b, cam, L, U, level, origin, fwd, FAULT_STEP * Math.min(1.0F, age / 6.0F),
				floor, age, seed, a);
	}

	/** One rupture along the tremor line, {@code index} steps out from the cast's origin. */
	private static void tremorRupture(int index, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
			Vec3 at, float yaw, float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float alpha = glare(p, fade);
		if (alpha < 0.01F)
			return;

		// Searches casts from up to 2.5 s before this run. Without a match the rupture stands at
		// its own anchor and uses its own yaw, so the line may not be straight.
		Cast cast = castBy(TREMOR, FxAbilities.ANCHOR_ID_LIVE, born(age), 2500L);
		Vec3 origin = cast != null ? cast.origin : at;
		Vec3 fwd = forward(cast != null ? cast.yaw : yaw);
		// Ground at the cast origin; used below as the height to search from so each rupture snaps
		// to its own floor.
		double floor0 = floorUnder(level, origin.x, origin.y, origin.z);
		Vec3 spot = origin.add(fwd.scale(FAULT_STEP * index));
		Vec3 base = new Vec3(spot.x, floorUnder(level, spot.x, floor0, spot.z), spot.z);
		if (!FxGeometry.visible(base.x - 4, base.y - 1, base.z - 4, base.x + 4, base.y + 5,
				base.z + 4))
			return;
		// Seeded by caster and index so each rupture differs but stays stable over frames.
		int seed = FxAbilities.ANCHOR_ID_LIVE * 613 + index * 97;
		float a = alpha * (1.0F - smooth((age - 6.5F) / 2.5F));

		// Rupture FAULT_RUPTURES is the last; any higher index would also skip the ridge.
		if (index < FAULT_RUPTURES) // the last rupture ends the line: no onward ridge
			ridge(b, cam, L, U, level, base, fwd,
					FAULT_STEP * Math.min(1.0F, age / 6.0F), floor0, age, seed, a);
		blowout(b, cam, L, U, level, live(level, FxAbilities.ANCHOR_ID_LIVE), base, fwd,
				age, seed, a);
	}

	/**
	 * Slabs vaulting up along the line behind the spreading {@code front}, each pair leaning
	 * apart, venting and throwing clods, then flattening back as the run settles.
	 */
	private static void ridge(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level,
			Vec3 from, Vec3 fwd, double front, double floorRef, float age, int seed, float alpha) {
		// A front under 0.05 blocks has no slab to show yet.
		if (front < 0.05 || alpha < 0.01F)
			return;
		Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
		// The slabs flatten as the run winds down.
		float settle = 1.0F - 0.75F * smooth((age - 6.0F) / 3.0F);
		// Slabs sit every 0.5 blocks from 0.5 to 2.0, four in all; the 2.2 bound stops the loop
		// just short of the next rupture at FAULT_STEP = 2.5.
		for (int k = 0; (k + 1) * 0.5 <= 2.2; k++) {
			double d = (k + 1) * 0.5;
			// A slab rises over the 0.9 blocks after the front passes it; d = 1.0 with front =
			// 1.45 gives lift = smooth(0.5) = 0.5.
			float lift = smooth((float) ((front - d) / 0.9));
			if (lift <= 0.01F)
				break; // the front hasn't reached this far yet
			double jog = (hash(k, seed, 11) - 0.5) * 0.24;
			double x = from.x + fwd.x * d + side.x * jog;
			double z = from.z + fwd.z * d + side.z * jog;
			Vec3 c = new Vec3(x, floorUnder(level, x, floorRef, z), z);
			float r = 0.44F + 0.12F * hash(k, seed, 12);

			// The two halves lean apart about an axis running along the line.
			double tilt = (0.9 + 0.25 * hash(k, seed, 13)) * lift * settle;
			for (int s = -1; s <= 1; s += 2) {
				double lean = tilt * (0.85 + 0.3 * hash(k, seed + s, 14));
				// A normal tilted by lean toward ±side; both halves hinge at the slab's centre
				// line.
				Vec3 normal = UP.scale(Math.cos(lean)).add(side.scale(s * Math.sin(lean)));
				Vec3 center = c.add(side.scale(s * r * Math.cos(lean) * 0.95))
						.add(0.0, r * Math.sin(lean) - 0.03, 0.0);
				FxGeometry.plate(b, cam, center, normal, fwd, r, 0.08F,
						0.06F, 5, EARTH_DARK, EARTH, 0.92F * alpha);
			}

			// A glowing seam venting between the halves while they lift, and clods thrown off.
			float vent = 4.0F * lift * (1.0F - lift);
			if (vent < 0.03F)
				continue;
			FxGeometry.ribbon(b, cam, L, U, new Vec3[] {c, c.add(0.0, 0.5 + 0.5 * vent, 0.0), c.add(0.0, 0.8 + vent, 0.0)},
					0.5F, 0.06F, RIFT, RIFT_WHITE, 0.85F * vent * alpha, 0.0F);
			FxGeometry.puff(b, cam, L, U, c.x, c.y + 0.3, c.z, 0.55F, RIFT_WHITE, RIFT,
					0.4F * vent * alpha, 12);
			for (int s = -1; s <= 1; s += 2) {
				double up = 0.1 + 1.4 * lift * (1.0F - lift);
				Vec3 clod = c.add(side.scale(s * (0.35 + 0.55 * lift)))
						.add(fwd.scale((hash(k, seed + s, 15) - 0.5) * 0.4)).add(0.0, up, 0.0);
				float w = 0.08F + 0.05F * hash(k, seed + s, 16);
				FxGeometry.boulder(b, cam, clod, w, w * 0.8F, w, 0.4F,
						3881L * (seed + k * 2L + s + 3L), lift * 4.0F + k, EARTH, EARTH_DARK,
						0.9F * vent * alpha);
			}
		}
	}

	/**
	 * The blowout at one rupture: twisting columns out of the rent, a glowing vent, slabs and
	 * rocks thrown clear, and foes standing in it lifted by jets of light.
	 */
	private static void blowout(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level,
			Entity caster, Vec3 base, Vec3 fwd, float age, int seed, float alpha) {
		if (alpha < 0.01F)
			return;
		double facing = Math.atan2(fwd.z, fwd.x);

		// Three twisting columns corkscrewing out of the rent around a glowing core.
		float rise = ease(Math.min(1.0F, age / 1.6F));
		// Columns stay full until age 2.5, then fade by 6.5.
		float jet = 1.0F - smooth((age - 2.5F) / 4.0F);
		if (jet > 0.01F) {
			double h = 3.6 * rise;
			int n = 10;
			for (int m = 0; m < 3; m++) {
				Vec3[] pts = new Vec3[n];
				float[] w = new float[n];
				int[] c = new int[n];
				float[] al = new float[n];
				for (int i = 0; i < n; i++) {
					float f = (float) i / (n - 1);
					// Three columns 120° apart, twisting 4.2 rad from bottom to top and rotating
					// with age.
					double ang = facing + m * (TAU / 3.0) + f * 4.2 - age * 0.8;
					double rad = (0.42 - 0.3 * f) * (0.7 + 0.3 * jet);
					pts[i] = base.add(Math.cos(ang) * rad, h * f, Math.sin(ang) * rad);
					w[i] = (0.42F - 0.32F * f) * (0.6F + 0.4F * jet);
					c[i] = FxGeometry.lerpColor(RIFT, RIFT_WHITE, f);
					al[i] = jet * alpha * (0.9F - 0.5F * f);
				}
				FxGeometry.strand(b, cam, L, U, pts, w, c, al);
			}
			Vec3[] core = new Vec3[n];
			float[] cw = new float[n];
			int[] cc = new int[n];
			float[] ca = new float[n];
			for (int i = 0; i < n; i++) {
				float f = (float) i / (n - 1);
				core[i] = base.add(0.0, h * f, 0.0);
				cw[i] = 1.5F - f;
				cc[i] = RIFT;
				ca[i] = 0.45F * jet * alpha * (1.0F - 0.6F * f);
			}
			FxGeometry.softStrand(b, cam, L, U, core, cw, cc, ca);
		}

		// The glowing vent where the ground split.
		float vent = 1.0F - smooth((age - 3.0F) / 4.0F);
		if (vent > 0.01F)
			FxGeometry.disc(b, cam, base.add(0.0, 0.04, 0.0), UP, 0.7F + 0.35F * rise, 12,
					RIFT_WHITE, RIFT, 0.85F * vent * alpha, 0.15F * vent * alpha);

		// Slabs thrown sideways, tumbling end over end until they land.
		for (int j = 0; j < 5; j++) {
			Vec3 out = heading(facing + j * 2.4 + (hash(j, seed, 21) - 0.5) * 0.9);
			double vy = 0.62 + 0.18 * hash(j, seed, 22);
			// Time at which y = 0.25 + vy·t − FAULT_DROP·t² returns to 0; 0.17 is 2 × FAULT_DROP.
			// For vy = 0.62: (0.62 + √0.4694) / 0.17 ≈ 7.7 ticks.
			double land = (vy + Math.sqrt(vy * vy + FAULT_DROP)) / 0.17;
			// Motion stops at the landing time; the slab then rests where it landed.
			double tt = Math.min(age, land);
			double reach = 1.3 + 1.1 * hash(j, seed, 23);
			double y = 0.25 + vy * tt - FAULT_DROP * tt * tt;
			double spin = 0.9 + (0.25 + 0.2 * hash(j, seed, 24)) * tt;
			Vec3 axis = UP.scale(Math.cos(spin)).add(out.scale(Math.sin(spin)));
			// The slab moves outward linearly from 0.45 to reach over its flight time.
			Vec3 c = base.add(out.scale(0.45 + (reach - 0.45) * tt / land))
					.add(0.0, Math.max(0.06, y), 0.0);
			float r = 0.5F + 0.15F * hash(j, seed, 25);
			FxGeometry.plate(b, cam, c, axis, new Vec3(-out.z, 0.0, out.x), r, 0.09F,
					0.07F, 5, EARTH_DARK, EARTH, 0.92F * alpha);
		}

		// Rocks lofted up out of the rent.
		for (int j = 0; j < 6; j++) {
			// Each rock starts up to one tick late, so they leave at different times.
			float tt = age - hash(j, seed, 26);
			if (tt <= 0.0F)
				continue;
			double vy = 0.75 + 0.3 * hash(j, seed, 28);
			double y = 0.2 + vy * tt - FAULT_DROP * tt * tt;
			if (y < 0.0)
				continue; // back in the ground
			double a = hash(j, seed, 27) * TAU;
			double drift = (0.05 + 0.1 * hash(j, seed, 29)) * tt;
			Vec3 c = base.add(Math.cos(a) * drift, y, Math.sin(a) * drift);
			float w = 0.1F + 0.1F * hash(j, seed, 30);
			FxGeometry.boulder(b, cam, c, w, w * 0.85F, w, 0.4F, 6271L * (seed + j + 1L),
					a + tt * 0.6, EARTH, EARTH_DARK, 0.9F * alpha);
		}

		// Foes in the blast: jets shooting up their sides and a slab kicked under their feet.
		float heave = 1.0F - smooth((age - 1.0F) / 3.0F);
		// The foe effects end at age 4; nothing below is drawn after that.
		if (heave < 0.01F)
			return;
		float sub = FxClock.subTick();
		float shot = ease(Math.min(1.0F, age / 1.5F));
		// Gathers at most 8 foes within FAULT_BLAST of this rupture. The caster is passed so it
		// can be told apart from the foes.
		for (LivingEntity foe : SustainKit.foesNear(level, caster, base, FAULT_BLAST, 8)) {
			Vec3 f = foe.getPosition(sub);
			float ft = foe.getBbHeight();
			float fw = Math.max(0.5F, foe.getBbWidth());
			// Points away from the rupture; when the foe stands right on it, this falls back to
			// the line's direction.
			Vec3 away = flat(f.subtract(base), fwd);
			Vec3 across = new Vec3(-away.z, 0.0, away.x);
			double ground = floorUnder(level, f.x, base.y, f.z);
			for (int s = -1; s <= 1; s += 2) {
				Vec3 low = new Vec3(f.x, ground, f.z).add(across.scale(s * fw * 0.4));
				// Jets rise from the ground to 0.8 above the foe's head over the first 1.5 ticks.
				Vec3 high = low.add(away.scale(0.15)).add(0.0, (f.y - ground + ft + 0.8) * shot, 0.0);
				FxGeometry.ribbon(b, cam, L, U, new Vec3[] {low, low.lerp(high, 0.5), high}, 0.34F, 0.04F,
						RIFT, RIFT_WHITE, 0.85F * heave * alpha, 0.2F * heave * alpha);
			}
			FxGeometry.plate(b, cam, f.add(0.0, 0.08, 0.0), UP.scale(0.8).add(away.scale(0.6)), across,
					fw * 0.45F + 0.2F, 0.08F, 0.06F, 5, EARTH_DARK, EARTH, 0.9F * heave * alpha);
		}
	}

	// ---- Anomalous Cyclone Vortex ----

	/** Five wind arms curling out from the caster along the ground, whirling as they grow. */
	private static void cycloneVortex(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		remember(CYCLONE, FxAbilities.ANCHOR_ID_LIVE, born(age), at, yaw);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		// The vortex fades out from age 6.5 to 9.
		float alpha = glare(p, fade) * (1.0F - smooth((age - 6.5F) / 2.5F));
		if (alpha < 0.01F)
			return;

		double floor = floorUnder(level, at.x, at.y, at.z);
		// Cull box 8 blocks wide, just over CYCLONE_REACH.
		double reach = 8.0;
		if (!FxGeometry.visible(at.x - reach, floor - 1, at.z - reach, at.x + reach,
				floor + 4, at.z + reach))
			return;
		float head = (float) (CYCLONE_REACH * ease(Math.min(1.0F, age / 4.5F)));
		// The inner end holds at 0.5 until age 3, then moves out to the head by 8.5, so the arms
		// shrink toward their tips and disappear.
		float tail = 0.5F + (head - 0.5F) * smooth((age - 3.0F) / 5.5F);
		int seed = FxAbilities.ANCHOR_ID_LIVE * 389 + 7;
		double spin = age * 0.12;
		for (int k = 0; k < CYCLONE_ARMS; k++) {
			// Five arms evenly spaced around yaw, each jittered by up to ±0.3 rad.
			double start = yaw + k * (TAU / CYCLONE_ARMS) + (hash(k, seed, 1) - 0.5) * 0.6;
			float end = head * (0.88F + 0.12F * hash(k, seed, 2));
			// Arms too short to see are skipped.
			if (end - tail < 0.3F)
				continue;
			int n = 10;
			Vec3[] pts = new Vec3[n];
			// The outer end of each arm curls up off the ground.
			double curl = Math.min(1.6, end - tail);
			for (int i = 0; i < n; i++) {
				float r = tail + (end - tail) * i / (n - 1);
				double ang = start + spin + CYCLONE_CURL * r / CYCLONE_REACH;
				double x = at.x + Math.cos(ang) * r;
				double z = at.z + Math.sin(ang) * r;
				double over = r - (end - curl);
				// Quadratic rise over the curl; for curl = 1.6 the tip is lifted 1.9 blocks.
				double lift = over > 0.0 ? over * over / (curl * curl) * 1.9 * curl / 1.6 : 0.0;
				pts[i] = new Vec3(x, floorUnder(level, x, floor, z) + 0.2 + lift, z);
			}
			groundBand(b, cam, pts, 1.1F, 0.5F, GALE_BLUE, GALE_SKY,
					0.6F * alpha, 0.75F * alpha);
			FxGeometry.ribbon(b, cam, L, U, pts, 0.12F, 0.2F, GALE_SKY, GALE_WHITE,
					0.6F * alpha, 0.95F * alpha);
			// Debris whirling around the arm's tip.
			Vec3 tip = pts[n - 1];
			for (int j = 0; j < 3; j++) {
				double ga = start + j * 2.1 + age * 0.9;
				Vec3 g = tip.add(Math.cos(ga) * 0.35, 0.2 * j, Math.sin(ga) * 0.35);
				FxGeometry.shard(b, cam, g, g.add(Math.cos(ga + 1.5) * 0.18, 0.12, Math.sin(ga + 1.5) * 0.18),
						0.05F, GALE_GRAY, GALE_WHITE, 0.85F * alpha);
			}
		}
	}

	// ---- Anomalous Cyclone Vortex Hold ----

	/** The wind cage held around the lifted foe, with a funnel down to the ground beneath it. */
	private static void cycloneHold(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		// The anchor is the held foe; with no live foe nothing is drawn.
		Entity foe = live(level, FxAbilities.ANCHOR_ID_LIVE);
		if (foe == null)
			return;
		// Fades in over 1.2 ticks and out from age 20 to 25.
		float alpha = glare(p, fade) * smooth(age / 1.2F) * (1.0F - smooth((age - 20.0F) / 5.0F));
		if (alpha < 0.01F)
			return;
		float tall = foe.getBbHeight();
		float wide = Math.max(0.5F, foe.getBbWidth());
		double floor = floorUnder(level, at.x, at.y, at.z);
		if (!FxGeometry.visible(at.x - 3, floor - 1, at.z - 3, at.x + 3,
				at.y + tall + 3, at.z + 3))
			return;
		Vec3 mid = at.add(0.0, tall * 0.5, 0.0);
		double half = tall * 0.5 + 0.55;
		double girth = wide * 0.6 + 0.45;
		// The shell starts 2.5 times wider and tightens to normal over 3 ticks.
		double snatch = 1.0 + 1.5 * (1.0 - smooth(age / 3.0F));
		double spin = age * 0.5;
		// In first person only the funnel is drawn, so the cage does not fill the screen.
		if (!ownEyes(foe)) {
			// Strands wrapping the body, tucked to an ellipsoid so nothing pokes outside it.
			for (int m = 0; m < 4; m++) {
				int n = 11;
				Vec3[] pts = new Vec3[n];
				float[] w = new float[n];
				int[] c = new int[n];
				float[] al = new float[n];
				for (int i = 0; i < n; i++) {
					double v = -1.0 + 2.0 * i / (n - 1);
					// The profile of a unit circle along v, so strand points never leave the
					// ellipsoid.
					double bulge = Math.sqrt(Math.max(0.0, 1.0 - v * v));
					double ang = spin + m * (Math.PI / 2.0) + v * 1.1;
					double r = girth * snatch * bulge * (0.9 + 0.1 * Math.sin(age * 0.8 + i + m));
					pts[i] = mid.add(Math.cos(ang) * r, v * half, Math.sin(ang) * r);
					w[i] = (float) (0.08 + 0.32 * bulge); // wide at the equator, thin at the poles
					c[i] = FxGeometry.lerpColor(GALE_BLUE, GALE_WHITE, (float) bulge);
					al[i] = alpha * (float) (0.45 + 0.45 * bulge);
				}
				FxGeometry.strand(b, cam, L, U, pts, w, c, al);
			}
			// A band spiralling over the shell the other way.
			Vec3[] band = new Vec3[16];
			for (int i = 0; i < band.length; i++) {
				double t = (double) i / (band.length - 1);
				double v = -0.6 + 1.2 * t;
				double ang = -spin * 1.3 + t * 1.5 * TAU;
				// 1 − v² stays positive because v only spans −0.6 to 0.6.
				double r = girth * snatch * Math.sqrt(1.0 - v * v) + 0.06;
				band[i] = mid.add(Math.cos(ang) * r, v * half, Math.sin(ang) * r);
			}
			FxGeometry.ribbon(b, cam, L, U, band, 0.14F, 0.14F, GALE_SKY, GALE_WHITE, 0.7F * alpha, 0.7F * alpha);
			// Debris riding the shell.
			for (int j = 0; j < 4; j++) {
				double ang = spin * 1.6 + j * 1.9;
				double v = Math.sin(age * 0.3 + j * 1.7) * 0.55;
				double r = girth * snatch * 0.8;
				Vec3 c = mid.add(Math.cos(ang) * r, v * half, Math.sin(ang) * r);
				Vec3 along = new Vec3(-Math.sin(ang), 0.2, Math.cos(ang));
				FxGeometry.plate(b, cam, c, along, UP, 0.09F, 0.14F, 0.1F, 4, GALE_GRAY, GALE_WHITE,
						0.85F * alpha);
			}
		}
		// A funnel from under the foe down to the ground.
		double bottom = mid.y - half;
		// No funnel when the foe is within 0.3 of the ground.
		if (bottom - floor > 0.3) {
			int n = 8;
			Vec3[] pts = new Vec3[n];
			for (int i = 0; i < n; i++) {
				double t = (double) i / (n - 1);
				double wob = 0.08 + 0.35 * t;
				double ang = -age * 0.7 + t * 5.0;
				pts[i] = new Vec3(at.x + Math.cos(ang) * wob, bottom + (floor - bottom) * t,
						at.z + Math.sin(ang) * wob);
			}
			FxGeometry.ribbon(b, cam, L, U, pts, 0.32F, 0.14F, GALE_WHITE, GALE_SKY, 0.85F * alpha, 0.55F * alpha);
			for (int j = 0; j < 3; j++) {
				double ga = age * 0.9 + j * 2.1;
				Vec3 g = new Vec3(at.x + Math.cos(ga) * 0.55, floor + 0.15 + 0.1 * j, at.z + Math.sin(ga) * 0.55);
				FxGeometry.shard(b, cam, g, g.add(Math.cos(ga + 1.5) * 0.16, 0.1, Math.sin(ga + 1.5) * 0.16),
						0.05F, GALE_GRAY, GALE_WHITE, 0.8F * alpha);
			}
			FxGeometry.puff(b, cam, L, U, at.x, floor + 0.25, at.z, 0.7F, GALE_GRAY, GALE_SKY,
					0.3F * alpha, 12);
		}
	}

	// ---- Anomalous Cyclone Vortex Crash ----

	/**
	 * The foe driven down by a falling squall; on landing, wind arms, dust and debris spread
	 * out from the impact. The landing spot is pinned once, where the foe first touches down.
	 */
	private static void cycloneCrash(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		Entity foe = live(level, FxAbilities.ANCHOR_ID_LIVE);
		// The anchor is the foe; once it is gone nothing is drawn.
		if (foe == null) // nothing left to ride down
			return;
		float tall = foe.getBbHeight();
		float wide = Math.max(0.5F, foe.getBbWidth());
		double floor = floorUnder(level, at.x, at.y, at.z);
		long born = born(age);
		int id = FxAbilities.ANCHOR_ID_LIVE;
		// Slot 0 of this run's pins marks the landing.
		Pin landed = pinned(id, born, 0);
		// Lands the first frame the anchor is within 0.35 of its floor or the foe reports being on
		// the ground; later frames reuse that pin even if the foe bounces.
		if (landed == null && (at.y - floor <= 0.35 || foe.onGround()))
			landed = pin(id, born, 0, new Vec3(at.x, floor, at.z), age);
		// After landing the run fades 2 ticks before landing time + 7. An unlanded crash fades
		// from 14 to 16.
		float end = landed != null ? landed.when + CRASH_SPLASH : CRASH_LATEST;
		float alpha = glare(p, fade) * (1.0F - smooth((age - end + 2.0F) / 2.0F));
		if (alpha < 0.01F)
			return;
		if (!FxGeometry.visible(at.x - 4, floor - 1, at.z - 4, at.x + 4, at.y + tall + 4, at.z + 4))
			return;

		int seed = id * 157 + 11;
		// The falling squall fades over 2 ticks after landing.
		float falling = landed == null ? 1.0F : 1.0F - smooth((age - landed.when) / 2.0F);
		if (falling > 0.01F && !ownEyes(foe)) {
			double top = at.y + tall + 0.2;
			for (int s = 0; s < 3; s++) {
				int n = 12;
				Vec3[] pts = new Vec3[n];
				float[] w = new float[n];
				int[] c = new int[n];
				float[] al = new float[n];
				for (int i = 0; i < n; i++) {
					float t = (float) i / (n - 1);
					double r = 0.35 + 0.45 * (1.0 - t);
					double ang = s * TAU / 3.0 - age * 0.9 + t * 4.0;
					pts[i] = new Vec3(at.x + Math.cos(ang) * r, top + 3.2 * (1.0 - t),
							at.z + Math.sin(ang) * r);
					float flow = 0.5F + 0.5F * Mth.sin(t * 9.0F + age * 2.6F);
					w[i] = 0.12F + 0.18F * t;
					c[i] = FxGeometry.lerpColor(GALE_SKY, GALE_WHITE, t);
					al[i] = alpha * falling * (0.35F + 0.55F * flow) * (0.4F + 0.6F * t);
				}
				FxGeometry.strand(b, cam, L, U, pts, w, c, al);
			}
			// Wind lanes streaking down around the falling foe.
			for (int j = 0; j < 4; j++) {
				Vec3 out = heading(hash(j, seed, 1) * 0.6 + j * (Math.PI / 2.0));
				Vec3 lane = at.add(out.scale(wide * 0.5 + 0.35));
				FxGeometry.ribbon(b, cam, L, U, new Vec3[] {
						lane.add(0.0, tall + 1.6, 0.0), lane.add(0.0, tall * 0.5, 0.0), lane.add(0.0, 0.2, 0.0)},
						0.04F, 0.16F, GALE_SKY, GALE_WHITE, 0.0F, 0.7F * falling * alpha);
			}
		}
		if (landed == null)
			return;
		// The splash lasts CRASH_SPLASH ticks from the landing time.
		float k = Math.min(1.0F, (age - landed.when) / CRASH_SPLASH);
		float left = (1.0F - k) * alpha;
		Vec3 g = landed.pos;
		// Ground arms running out from the impact.
		for (int j = 0; j < 3; j++) {
			double a = hash(j, seed, 2) * TAU;
			double len = (0.6 + 2.0 * ease(k)) * (0.8 + 0.4 * hash(j, seed, 3));
			Vec3[] pts = new Vec3[6];
			for (int i = 0; i < 6; i++) {
				double d = 0.3 + len * i / 5.0;
				// Arms alternate bend direction by index parity.
				double bend = a + 0.5 * i / 5.0 * (j % 2 == 0 ? 1 : -1);
				double x = g.x + Math.cos(bend) * d;
				double z = g.z + Math.sin(bend) * d;
				pts[i] = new Vec3(x, floorUnder(level, x, g.y, z) + 0.08, z);
			}
			groundBand(b, cam, pts, 0.9F, 0.3F, GALE_WHITE, GALE_SKY, 0.75F * left, 0.0F);
		}
		// The dust it kicked off the ground.
		for (int j = 0; j < 4; j++) {
			double a = hash(j, seed, 4) * TAU;
			double r = 0.4 + 1.2 * ease(k);
			FxGeometry.puff(b, cam, L, U, g.x + Math.cos(a) * r, g.y + 0.3, g.z + Math.sin(a) * r,
					0.55F, GALE_GRAY, GALE_SKY, 0.35F * left, 12);
		}
		// Debris scattered by the impact.
		for (int j = 0; j < 5; j++) {
			double a = hash(j, seed, 5) * TAU;
			double d = (0.4 + 0.8 * hash(j, seed, 6)) * ease(k) * 1.6;
			double y = (1.8 * k - 2.6 * k * k) * (0.6 + 0.6 * hash(j, seed, 7));
			Vec3 c = g.add(Math.cos(a) * d, 0.1 + Math.max(0.0, y), Math.sin(a) * d);
			FxGeometry.shard(b, cam, c, c.add(Math.cos(a) * 0.16, 0.08, Math.sin(a) * 0.16),
					0.05F, GALE_GRAY, GALE_WHITE, 0.85F * left);
		}
	}

	// ---- Anomalous Thornlash Coil ----

	/** The lash leaving the caster: vines and thorns spraying off its chest toward the foe. */
	private static void thornlash(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
			float sc, float p, float fade, float age) {
		// The returned cast is kept: its paired foe, set by a bind cue, steers the aim below.
		Cast cast = remember(THORNLASH, FxAbilities.ANCHOR_ID_LIVE, born(age), at, yaw);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float alpha = glare(p, fade);
		if (alpha < 0.01F)
			return;

		// The anchor is the caster here.
		Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
		if (caster == null)
			return;
		Vec3 chest = AuraProcFx.chest(caster);
		if (!FxGeometry.visible(chest.x - 3, chest.y - 3, chest.z - 3, chest.x + 3, chest.y + 3, chest.z + 3))
			return;
		// cast.foe is -1 until a bind cue pairs a foe through castWith().
		Entity foe = cast.foe >= 0 ? live(level, cast.foe) : null;
		// Aim at the paired foe if there is one, otherwise straight ahead; kept horizontal.
		Vec3 aim = foe != null ? flat(AuraProcFx.chest(foe).subtract(chest), forward(yaw))
				: forward(yaw);
		float k = Math.min(1.0F, age / 7.0F);
		// The spray fades as 1 − k² over 7 ticks.
		float a = alpha * (1.0F - k * k);
		int seed = FxAbilities.ANCHOR_ID_LIVE * 307 + 19;
		for (int j = 0; j < 6; j++) {
			// Six pieces fanned over ±0.8 rad around the aim, reaching out as they relax.
			Vec3 dir = turn(aim, (hash(j, seed, 1) - 0.5) * 1.6)
					.add(0.0, hash(j, seed, 2) * 0.6 - 0.1, 0.0);
			double out = (0.3 + 1.4 * ease(k)) * (0.6 + 0.4 * hash(j, seed, 3));
			// Tips droop as they slow.
			Vec3 c = chest.add(dir.scale(out)).add(0.0, -0.6 * k * k, 0.0);
			if (j % 2 == 0) {
				FxGeometry.plate(b, cam, c, dir.add(0.0, 0.3, 0.0), UP, 0.12F, 0.2F, 0.12F, 4,
						VINE, VINE_LIGHT, 0.9F * a);
			} else {
				FxGeometry.shard(b, cam, c, c.add(dir.scale(0.22)), 0.06F, VINE, THORN, 0.95F * a);
			}
		}
		FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, 0.55F, VINE_LIGHT, VINE,
				0.45F * (1.0F - k) * alpha, 12);
	}

	/** The bind on the foe: the vine from the caster, the coil winding up the body, and roots. */
	private static void thornlashBind(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
			float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		// The anchor is the bound foe.
		Entity foe = live(level, FxAbilities.ANCHOR_ID_LIVE);
		if (foe == null)
			return;
		float alpha = glare(p, fade) * (1.0F - smooth((age - BIND_HOLD) / 1.5F));
		if (alpha < 0.01F)
			return;

		// Pairs this foe with the nearest thornlash caster within THORN_REACH. Drain cues later
		// find the same cast through that pairing.
		Cast cast = castWith(level, THORNLASH, foe, born(age), THORN_REACH);
		Entity caster = cast != null ? live(level, cast.caster) : null;
		Vec3 chest = caster != null ? AuraProcFx.chest(caster) : null;
		float tall = foe.getBbHeight();
		float wide = Math.max(0.5F, foe.getBbWidth());
		// Culled over the span from foe to caster, or over the foe's height when the caster is
		// unknown.
		if (!seen(at, chest != null ? chest : at.add(0.0, tall, 0.0), 3))
			return;
		// Seeded by the foe, so bind and drain draw the same vine and coil.
		int seed = foe.getId() * 211 + 9;
		float coilR = wide * 0.55F + 0.16F;
		// In first person the coil sits lower so it stays in frame.
		double topY = ownEyes(foe) ? tall * 0.45 : tall * 0.8;
		// The coil starts on the side facing the caster, so the vine meets it there.
		double start = chest != null ? Math.atan2(chest.z - at.z, chest.x - at.x) : yaw;
		Vec3 coilTop = at.add(Math.cos(start) * coilR, topY, Math.sin(start) * coilR);

		// The vine lashes from the caster's chest onto the top of the coil.
		float lash = ease(Math.min(1.0F, age / THORN_WHIP));
		if (chest != null)
			vine(b, cam, L, U, chest, coilTop, lash, 1.0F - lash, -1.0F, seed, alpha);
		// The coil starts winding at age 2.5 and is fully wound by 7.
		coil(b, cam, L, U, at, topY, coilR, start, smooth((age - 3.0F + 0.5F) / 4.5F), 0.0F, seed, alpha);
		// Roots grow from age 7 to 10.
		roots(b, cam, level, at, start, coilR, smooth((age - 7.0F) / 3.0F), seed, alpha);
	}

	/** The drain: the coil tightening while the vine carries life back to the caster. */
	private static void thornlashDrain(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
			float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		Entity foe = live(level, FxAbilities.ANCHOR_ID_LIVE);
		if (foe == null)
			return;
		// Fades in over 0.8 ticks and out from DRAIN_HOLD to DRAIN_HOLD + 1.5.
		float alpha = glare(p, fade) * smooth(age / 0.8F) * (1.0F - smooth((age - DRAIN_HOLD) / 1.5F));
		if (alpha < 0.01F)
			return;

		// Finds the cast through the foe it was paired with, up to DRAIN_WINDOW = 2.6 s back,
		// since the bind came earlier.
		Cast cast = castOnFoe(THORNLASH, foe.getId(), born(age), DRAIN_WINDOW);
		Entity caster = cast != null ? live(level, cast.caster) : null;
		Vec3 chest = caster != null ? AuraProcFx.chest(caster) : null;
		float tall = foe.getBbHeight();
		float wide = Math.max(0.5F, foe.getBbWidth());
		if (!seen(at, chest != null ? chest : at.add(0.0, tall, 0.0), 3))
			return;
		// Must stay in step with thornlashBind's seed, radius and top height so the drain picks up
		// the same coil.
		int seed = foe.getId() * 211 + 9;
		float coilR = wide * 0.55F + 0.16F;
		double topY = ownEyes(foe) ? tall * 0.45 : tall * 0.8;
		double start = chest != null ? Math.atan2(chest.z - at.z, chest.x - at.x) : yaw;
		// The coil cinches in and back out over the first three ticks.
		float squeeze = Mth.sin(Mth.PI * Mth.clamp(age / 3.0F, 0.0F, 1.0F));
		double r = coilR * (1.0 - 0.20 * squeeze);
		Vec3 coilTop = at.add(Math.cos(start) * r, topY, Math.sin(start) * r);

		// A bead of life travelling along the vine from the coil to the caster.
		float pulse = age < 1.0F || age > 6.5F ? -1.0F : Math.min(1.0F, (age - 1.0F) / 5.0F);
		if (chest != null)
			vine(b, cam, L, U, chest, coilTop, 1.0F, 0.0F, pulse, seed, alpha);
		coil(b, cam, L, U, at, topY, coilR, start, 1.0F, squeeze, seed, alpha);
		roots(b, cam, level, at, start, coilR, 1.0F, seed, alpha);
		// Drops of life squeezed out of the coil, staggered.
		for (int j = 0; j < 4; j++) {
			float t = age - 0.4F - j * 0.4F;
			// Each drop lives 4 ticks, starting 0.4 ticks after the one before.
			if (t <= 0.0F || t > 4.0F)
				continue;
			double a = start + j * 1.6 + hash(j, seed, 31);
			double out = r + 0.05 + 0.06 * t;
			Vec3 drop = at.add(Math.cos(a) * out, topY * (0.3 + 0.17 * j) + 0.12 * t - 0.07 * t * t,
					Math.sin(a) * out);
			float d = (1.0F - t / 4.0F) * alpha;
			FxGeometry.sphereBand(b, cam, drop, UP, 0.075F, -HALF_PI, HALF_PI, 3, 8,
					LIFE, LIFE_HOT, 0.9F * d, 0.9F * d);
		}
		if (chest == null)
			return;
		if (pulse >= 0.0F && pulse < 1.0F) {
			// The pulse runs coil → caster, so it is evaluated at 1 − pulse on the caster → coil
			// curve. The swing of 0 matches the vine drawn here.
			Vec3 bead = bezier(chest, vineBend(chest, coilTop, 0.0F), coilTop, 1.0 - pulse);
			FxGeometry.puff(b, cam, L, U, bead.x, bead.y, bead.z, 0.45F, LIFE, LIFE, 0.4F * alpha, 12);
			FxGeometry.sphereBand(b, cam, bead, UP, 0.16F, -HALF_PI, HALF_PI, 4, 10, LIFE, LIFE_HOT,
					0.95F * alpha, 0.95F * alpha);
		}
		// The caster glows as the life arrives.
		float drink = smooth(age - 6.0F) * (1.0F - smooth((age - 8.0F) / 3.0F));
		if (drink > 0.01F) {
			FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, 0.8F, LIFE, LIFE_HOT, 0.35F * drink * alpha, 14);
			FxGeometry.sphereBand(b, cam, chest, UP, 0.22F + 0.18F * drink, -HALF_PI, HALF_PI, 4, 12, LIFE, LIFE_HOT,
					0.6F * drink * alpha, 0.75F * drink * alpha);
		}
	}

	/** The vine's bowed midpoint: raised with distance and pushed sideways by {@code swing}. */
	private static Vec3 vineBend(Vec3 from, Vec3 to, float swing) {
		Vec3 line = to.subtract(from);
		double dist = line.length();
		// When the ends coincide any side will do, so +x is used.
		Vec3 side = dist < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : across(line.scale(1.0 / dist));
		// A 5-block vine is raised 0.35 + 0.4 = 0.75 at its middle.
		return from.lerp(to, 0.5).add(0.0, 0.35 + 0.08 * dist, 0.0).add(side.scale(swing * 1.4));
	}

	/**
	 * The thorn vine from {@code from} to {@code to}, shown up to {@code reveal}; {@code swing}
	 * bows it sideways and a non-negative {@code pulse} runs a glow along it.
	 */
	private static void vine(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from, Vec3 to,
			float reveal, float swing, float pulse, int seed, float alpha) {
		// Nothing is drawn for a vine shorter than 0.2 blocks.
		if (reveal <= 0.01F || alpha < 0.01F || to.distanceToSqr(from) < 0.04)
			return;
		Vec3 bend = vineBend(from, to, swing);
		int n = 14;
		Vec3[] pts = new Vec3[n];
		float[] w = new float[n];
		int[] c = new int[n];
		float[] al = new float[n];
		for (int i = 0; i < n; i++) {
			float f = (float) i / (n - 1);
			// reveal scales the whole curve parameter, so a half-revealed vine ends at the curve's
			// midpoint, not at the target.
			pts[i] = bezier(from, bend, to, reveal * f);
			// The glow of the pulse where it currently sits on the vine.
			float glow = pulse < 0.0F ? 0.0F
					: Math.max(0.0F, 1.0F - Math.abs(f - (1.0F - pulse)) * 6.0F);
			w[i] = 0.26F - 0.08F * f + 0.08F * glow;
			c[i] = FxGeometry.lerpColor(
					FxGeometry.lerpColor(VINE_DARK, VINE, 0.5F + 0.5F * Mth.sin(f * 11.0F)),
					LIFE, glow);
			al[i] = alpha * (0.85F + 0.15F * glow);
		}
		FxGeometry.strand(b, cam, L, U, pts, w, c, al);
		// A light stripe down the vine, then thorns along its length.
		FxGeometry.ribbon(b, cam, L, U, pts, 0.07F, 0.05F, VINE_LIGHT, VINE_LIGHT, 0.8F * alpha, 0.8F * alpha);
		for (int i = 1; i < n - 1; i += 2) {
			Vec3 d = pts[i + 1].subtract(pts[i - 1]);
			if (d.lengthSqr() < 1e-6)
				continue;
			d = d.normalize();
			Vec3 out = across(d);
			// out and normal are both perpendicular to d, so each thorn turns around the vine.
			Vec3 normal = d.cross(out);
			// Each thorn points a different way around the vine.
			double turn = i * 2.1 + hash(i, seed, 41) * 1.5;
			Vec3 dir = out.scale(Math.cos(turn)).add(normal.scale(Math.sin(turn)));
			FxGeometry.shard(b, cam, pts[i], pts[i].add(dir.scale(0.24)).add(d.scale(-0.06)),
					0.06F, VINE, THORN, 0.95F * alpha);
		}
	}

	/**
	 * The vine coiled around the foe from {@code topY} down to its feet, wound in as
	 * {@code wrap} grows; {@code squeeze} cinches it and heats the thorns.
	 */
	private static void coil(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 feet, double topY,
			float radius, double start, float wrap, float squeeze, int seed, float alpha) {
		if (wrap <= 0.01F || alpha < 0.01F)
			return;
		int n = 30;
		// A partial coil is the top part of the full 30-point spiral, not a compressed one,
		// because t below divides by n − 1 rather than by shown − 1. At least 2 points are drawn.
		int shown = Math.max(2, Math.round(n * wrap));
		// Squeezing pulls the coil in by up to 20%.
		double r = radius * (1.0 - 0.20 * squeeze);
		Vec3[] pts = new Vec3[shown];
		float[] w = new float[shown];
		int[] c = new int[shown];
		float[] al = new float[shown];
		// A spiral from the top of the coil down to the feet.
		for (int i = 0; i < shown; i++) {
			double t = (double) i / (n - 1);
			double ang = start + t * COIL_TURNS * TAU;
			pts[i] = feet.add(Math.cos(ang) * r, topY + (COIL_FOOT - topY) * t, Math.sin(ang) * r);
			w[i] = 0.22F;
			c[i] = FxGeometry.lerpColor(VINE_DARK, VINE, 0.5F + 0.5F * Mth.sin((float) t * 17.0F));
			al[i] = 0.9F * alpha;
		}
		FxGeometry.strand(b, cam, L, U, pts, w, c, al);
		// Thorns biting inward, longer and hotter as the coil squeezes.
		int tip = FxGeometry.lerpColor(THORN, LIFE_HOT, squeeze);
		// Every third point from index 2 gets a thorn.
		for (int i = 2; i < shown; i += 3) {
			Vec3 in = new Vec3(feet.x - pts[i].x, 0.0, feet.z - pts[i].z);
			// Skipped when a point lies on the axis, where there is no inward direction.
			if (in.lengthSqr() < 1e-6)
				continue;
			Vec3 bite = in.normalize().scale(0.16 + 0.14 * squeeze)
					.add(0.0, (hash(i, seed, 33) - 0.5) * 0.1, 0.0);
			FxGeometry.shard(b, cam, pts[i], pts[i].add(bite), 0.055F, VINE, tip, alpha);
		}
	}

	/** Roots curling out over the ground from the foot of the coil, grown by {@code grip}. */
	private static void roots(VertexConsumer b, Vec3 cam, ClientLevel level, Vec3 feet, double start,
			float radius, float grip, int seed, float alpha) {
		if (grip <= 0.01F || alpha < 0.01F)
			return;
		// Roots snap to the floor under the foe's feet, not to the feet.
		double floor = floorUnder(level, feet.x, feet.y, feet.z);
		for (int j = 0; j < 3; j++) {
			double a = start + 1.3 + j * 2.0 + hash(j, seed, 51) * 0.9;
			double len = (0.55 + 0.6 * hash(j, seed, 52)) * grip;
			Vec3[] pts = new Vec3[5];
			for (int i = 0; i < 5; i++) {
				double d = radius + len * i / 4.0;
				// The middle root bends the other way from its neighbours.
				double bend = a + 0.35 * (i / 4.0) * (j == 1 ? -1 : 1);
				pts[i] = new Vec3(feet.x + Math.cos(bend) * d, floor + 0.04, feet.z + Math.sin(bend) * d);
			}
			groundBand(b, cam, pts, 0.22F, 0.05F, VINE, VINE_DARK, 0.85F * alpha, 0.5F * alpha);
			FxGeometry.boulder(b, cam, pts[4].add(0.0, 0.06, 0.0), 0.08F, 0.05F, 0.07F, 0.4F,
					9001L * (seed + j + 1L), a, SOIL, SOIL_DARK, 0.8F * alpha);
		}
	}

	// ---- Volcanic Tephra Volley ----

	/** The volley's mouth: a glowing maw spitting embers and coughing smoke. */
	private static void tephraVolley(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
			float sc, float p, float fade, float age) {
		// Bomb cues are paired with this cast to find the mouth they launch from.
		remember(TEPHRA, FxAbilities.ANCHOR_ID_LIVE, born(age), at, yaw);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float alpha = glare(p, fade);
		if (alpha < 0.01F)
			return;

		// The mouth uses the live caster's eye height and width when there is one; otherwise sc
		// scales the defaults.
		Vec3 maw = muzzle(live(level, FxAbilities.ANCHOR_ID_LIVE), at, yaw, sc);
		if (!FxGeometry.visible(maw.x - 3, maw.y - 3, maw.z - 3, maw.x + 3, maw.y + 3, maw.z + 3))
			return;
		Vec3 fwd = forward(yaw);
		int seed = FxAbilities.ANCHOR_ID_LIVE * 709 + 3;

		// The maw glowing, then dimming.
		FxGeometry.puff(b, cam, L, U, maw.x, maw.y, maw.z, 0.55F, EMBER, MAGMA,
				0.65F * (1.0F - smooth((age - 5.0F) / 4.0F)) * alpha, 14);

		// Embers spat out ahead.
		for (int j = 0; j < 7; j++) {
			// Embers start up to 1.5 ticks late and each lives 7 ticks.
			float t = age - hash(j, seed, 1) * 1.5F;
			if (t <= 0.0F || t > 7.0F)
				continue;
			Vec3 dir = turn(fwd, (hash(j, seed, 2) - 0.5) * 1.2);
			double speed = 0.18 + 0.12 * hash(j, seed, 3);
			double vy = 0.25 + 0.2 * hash(j, seed, 4);
			Vec3 pos = maw.add(dir.scale(speed * t)).add(0.0, vy * t - 0.06 * t * t, 0.0);
			float d = (1.0F - t / 7.0F) * alpha;
			FxGeometry.sphereBand(b, cam, pos, UP, 0.07F + 0.04F * hash(j, seed, 5), -HALF_PI, HALF_PI, 3, 8,
					MAGMA, SULFUR, 0.95F * d, 0.95F * d);
		}
		// Smoke rising from the mouth.
		for (int j = 0; j < 2; j++) {
			float t = age - j * 1.5F;
			if (t <= 0.0F)
				continue;
			FxGeometry.puff(b, cam, L, U, maw.x, maw.y + 0.2 + 0.25 * t, maw.z, 0.35F + 0.08F * t,
					ASH_LIGHT, ASH, 0.35F * (1.0F - t / 9.0F) * alpha, 12);
		}
	}

	/**
	 * The first {@code count} bombs of the volley, arcing from the caster's mouth and bursting
	 * where the target is expected to be when they land.
	 */
	private static void tephraBombs(int count, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		// The anchor for bomb cues is the target.
		Entity target = live(level, FxAbilities.ANCHOR_ID_LIVE);
		if (target == null)
			return; // nothing to aim at
		float alpha = glare(p, fade);
		if (alpha < 0.01F)
			return;

		long born = born(age);
		int id = FxAbilities.ANCHOR_ID_LIVE;
		Cast cast = castWith(level, TEPHRA, target, born, TEPHRA_REACH);
		Entity caster = cast != null ? live(level, cast.caster) : null;
		// Without a paired cast the bombs start 7 blocks out along the yaw and 3 up.
		Vec3 from = cast != null ? muzzle(caster, cast.origin, cast.yaw, 1.0F)
				: at.add(forward(yaw).scale(7.0)).add(0.0, 3.0, 0.0);
		if (!seen(from, at, 5))
			return;
		float sub = FxClock.subTick();
		// Once the target or caster is dead no new bombs are drawn; bursts already pinned finish.
		boolean called = dead(target) || (caster != null && dead(caster));
		Vec3 drift = drift(target);
		int seed = id * 389 + 41;
		for (int i = 0; i < count; i++) {
			// Bomb i lands at 5 + 4i and launches at 1.2i; bombs at or past count are never drawn.
			float land = TEPHRA_FIRST + TEPHRA_GAP * i;
			float launch = i * TEPHRA_STAGGER;
			if (age < launch)
				continue;
			if (age >= land) {
				// The landing spot is pinned once so every later frame agrees on it.
				Pin spot = pinned(id, born, i + 1);
				if (spot == null) {
					if (called)
						continue;
					// The spot is fixed the first frame a bomb lands. Before that it follows the
					// target every frame.
					spot = pin(id, born, i + 1, landing(level, target, sub, drift, 0.0F), age);
				}
				float k = (age - land) / TEPHRA_BURST;
				if (k < 1.0F)
					bombBurst(b, cam, L, U, spot.pos, k, age, i, seed, alpha);
			} else {
				if (called)
					continue;
				Vec3 spot = landing(level, target, sub, drift, land - age);
				float u = (age - launch) / (land - launch);
				// Arc height grows with flight time: bomb 0 flies 5 ticks and peaks 1.4 + 1.0 =
				// 2.4 above its straight path.
				bomb(b, cam, L, U, from, spot, 1.4 + 0.2 * (land - launch), u, age, i, seed, alpha);
			}
		}
	}

	/** Where the volley leaves the caster: just under eye height, a little in front. */
	private static Vec3 muzzle(Entity caster, Vec3 feet, float yaw, float sc) {
		float eye = caster != null ? caster.getEyeHeight() : 1.2F * sc;
		float wide = caster != null ? Math.max(0.6F, caster.getBbWidth()) : 0.6F * sc;
		return feet.add(0.0, eye * 0.92, 0.0).add(forward(yaw).scale(wide * 0.45));
	}

	/** Where this moving target is expected to stand after {@code flight} ticks, on the ground. */
	private static Vec3 landing(ClientLevel level, Entity target, float sub, Vec3 drift, float flight) {
		Vec3 feet = target.getPosition(sub);
		// Leads the target by 80% of its drift over the flight time.
		double x = feet.x + drift.x * flight * 0.8;
		double z = feet.z + drift.z * flight * 0.8;
		return new Vec3(x, floorUnder(level, x, feet.y, z), z);
	}

	/** Last tick's horizontal motion, damped by ground or air friction. */
	private static Vec3 drift(Entity e) {
		// Per-tick damping: 0.91 in the air, 0.546 (0.6 × 0.91) on the ground.
		double friction = e.onGround() ? 0.546 : 0.91;
		return new Vec3((e.getX() - e.xo) * friction, 0.0, (e.getZ() - e.zo) * friction);
	}

	/**
	 * A bomb in flight at fraction u of its arc, with a trail reaching back up to 0.3 of the arc.
	 */
	private static void bomb(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from, Vec3 to,
			double lift, float u, float age, int id, int seed, float alpha) {
		Vec3 head = arc(from, to, lift, u);
		// Smoke trail with a hot core.
		float tailU = Math.max(0.0F, u - 0.3F);
		Vec3[] pts = new Vec3[7];
		for (int n = 0; n < pts.length; n++)
			pts[n] = arc(from, to, lift, tailU + (u - tailU) * n / 6.0);
		FxGeometry.ribbon(b, cam, L, U, pts, 0.6F, 0.2F, ASH, ASH_LIGHT, 0.0F, 0.45F * alpha);
		FxGeometry.ribbon(b, cam, L, U, pts, 0.03F, 0.12F, MAGMA, EMBER, 0.0F, 0.85F * alpha);

		float size = 0.24F + 0.05F * hash(id, seed, 61);
		FxGeometry.puff(b, cam, L, U, head.x, head.y, head.z, size * 2.2F, EMBER, MAGMA, 0.5F * alpha, 12);
		FxGeometry.boulder(b, cam, head, size, size * 0.85F, size * 0.95F, 0.4F,
				3301L * (id + 1) + seed, age * 0.7 + id, MAGMA, CRUST, 0.95F * alpha);
	}

	/** A bomb bursting at {@code spot}: scorched disc, fire licks, thrown rocks and smoke. */
	private static void bombBurst(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 spot, float k,
			float age, int id, int seed, float alpha) {
		float left = (1.0F - k) * alpha;
		// Rises to full over the first 20% of the burst, then shrinks to 0.3 at the end.
		float rise = k < 0.2F ? k / 0.2F : 1.0F - 0.7F * (k - 0.2F) / 0.8F;
		int s = seed + id * 13;
		FxGeometry.disc(b, cam, spot.add(0.0, 0.04, 0.0), UP, 0.5F + 0.8F * ease(k), 14,
				FxGeometry.lerpColor(SULFUR, MAGMA, k), CRUST, 0.85F * left, 0.1F * left);

		// Three licks of fire leaning outward.
		for (int j = 0; j < 3; j++) {
			double a = id * 1.9 + j * 2.2 + hash(j, s, 62) * 0.8;
			double r = 0.25 * hash(j, s, 63);
			float h = (0.6F + 0.5F * hash(j, s, 64)) * rise;
			FxGeometry.flameLick(b, cam, L, U, spot.x + Math.cos(a) * r, spot.y + 0.05,
					spot.z + Math.sin(a) * r, h, 0.35F, (float) (Math.cos(a) * h * 0.3),
					(float) (Math.sin(a) * h * 0.3), SULFUR, EMBER, MAGMA,
					0.85F * (1.0F - k * k) * alpha, age * 0.9F + j * 2.1F + id, 6);
		}

		// Rocks thrown clear of the crater, falling back under gravity.
		for (int j = 0; j < 5; j++) {
			double a = hash(j, s, 65) * TAU;
			double d = (0.5 + 0.9 * hash(j, s, 66)) * ease(k) * 1.6;
			double y = (1.6 * k - 2.2 * k * k) * (0.6 + 0.6 * hash(j, s, 67));
			Vec3 c = spot.add(Math.cos(a) * d, 0.1 + Math.max(0.0, y), Math.sin(a) * d);
			float w = 0.06F + 0.05F * hash(j, s, 68);
			FxGeometry.boulder(b, cam, c, w, w * 0.8F, w, 0.4F, 7717L * (id * 7L + j + 1L),
					a + k * 6.0F, EMBER, CRUST, 0.9F * left);
		}

		// Rising smoke.
		for (int j = 0; j < 2; j++) {
			FxGeometry.puff(b, cam, L, U, spot.x + (j - 0.5) * 0.4, spot.y + 0.4 + 1.3 * k + 0.3 * j, spot.z,
					0.45F + 0.45F * k, ASH_LIGHT, ASH, 0.42F * left, 12);
		}
	}

	// ---- Volcanic Pyroclastic Front ----

	/**
	 * The eruption at the caster: a column of fire and smoke that rises and slumps, smoke
	 * spilling out around it, embers flying and cracks opening in the ground.
	 */
	private static void pyroclasticFront(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
			float sc, float p, float fade, float age) {
		// Surge cues look this cast up by caster to find the ring's centre.
		remember(PYROCLASTIC, FxAbilities.ANCHOR_ID_LIVE, born(age), at, yaw);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		float alpha = glare(p, fade);
		if (alpha < 0.01F)
			return;

		Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
		float wide = caster != null ? Math.max(0.6F, caster.getBbWidth()) : 0.6F * sc;
		double floor = floorUnder(level, at.x, at.y, at.z);
		Vec3 base = new Vec3(at.x, floor, at.z);
		if (!FxGeometry.visible(base.x - 4, floor - 1, base.z - 4, base.x + 4, floor + 6,
				base.z + 4))
			return;
		int seed = FxAbilities.ANCHOR_ID_LIVE * 443 + 1;

		// Fades out from age 6 to 9.
		float a = alpha * (1.0F - smooth((age - 6.0F) / 3.0F));
		float rise = ease(Math.min(1.0F, age / 2.5F));
		// The column sinks and spreads at the top as it slumps.
		float slump = smooth((age - 3.0F) / 5.0F);
		// Climbs to 3.8 blocks by age 2.5, then slumps to 35% of that height by age 8.
		float height = 3.8F * rise * (1.0F - 0.65F * slump);
		float girth = wide * 0.6F + 0.45F;
		if (height > 0.05F) {
			FxGeometry.cylinder(b, cam, base, base.add(0.0, height, 0.0), girth,
					girth * (1.35F + 0.8F * slump), 16, SURGE_HOT, SURGE_SMOKE, 0.65F * a,
					0.25F * a);

			FxGeometry.cylinder(b, cam, base, base.add(0.0, height * 0.7, 0.0),
					girth * 0.45F, girth * 0.3F, 12, SULFUR, SURGE_GLOW, 0.8F * a,
					0.2F * a);
		}

		// Smoke spilling out around the column.
		for (int j = 0; j < 7; j++) {
			// Golden-angle spacing again, so the seven puffs spread evenly.
			double ang = j * 2.399963 + hash(j, seed, 1) * 0.6;
			double r = girth + 1.3 * slump * (0.8 + 0.4 * hash(j, seed, 2));
			Vec3 c = base.add(heading(ang).scale(r)).add(0.0, 0.5 + 0.3 * hash(j, seed, 3), 0.0);
			FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, 0.6F + 0.3F * slump, SURGE_SMOKE, SURGE_DEEP, 0.45F * slump * a, 12);
		}

		// Embers flying up and out.
		for (int j = 0; j < 6; j++) {
			// Each ember starts up to 2 ticks late and lives 6 ticks.
			float t = age - hash(j, seed, 4) * 2.0F;
			if (t <= 0.0F || t > 6.0F)
				continue;
			Vec3 out = heading(hash(j, seed, 5) * TAU);
			Vec3 c = base.add(out.scale(0.2 + 0.25 * t)).add(0.0, 0.3 + 0.9 * t - 0.05 * t * t, 0.0);
			Vec3 tail = c.add(out.scale(-0.25)).add(0.0, -0.6, 0.0);
			FxGeometry.ribbon(b, cam, L, U, new Vec3[] {tail, c}, 0.02F, 0.12F, CINDER, SURGE_HOT, 0.0F,
					0.9F * (1.0F - t / 6.0F) * alpha);
		}

		// Glowing cracks opening out from the column.
		for (int j = 0; j < 3; j++) {
			double len = (0.8 + 0.6 * hash(j, seed, 7)) * smooth(age / 2.0F);
			if (len < 0.1)
				continue;
			Vec3 out = heading(hash(j, seed, 6) * TAU);
			Vec3 perp = new Vec3(-out.z, 0.0, out.x);
			Vec3[] pts = new Vec3[4];
			for (int n = 0; n < pts.length; n++) {
				double zig = n == 0 ? 0.0 : (hash(n, seed + j, 8) - 0.5) * 0.3;
				pts[n] = base.add(out.scale(girth * 0.6 + len * n / (pts.length - 1)))
						.add(perp.scale(zig)).add(0.0, 0.04, 0.0);
			}
			groundBand(b, cam, pts, 0.30F, 0.06F, SURGE_HOT, CINDER, 0.85F * a, 0.0F);
		}
	}

	// ---- Volcanic Pyroclastic Front surge ----

	/**
	 * The surge ring spreading out from the front's origin to {@code halfBlocks} / 2 blocks:
	 * a hot bank of rolling smoke lobes, cinders thrown off its edge, and fire on any foe the
	 * ring is passing over.
	 */
	private static void pyroclasticSurge(int halfBlocks, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
		// The anchor is the caster; a dead caster draws no surge.
		if (caster == null || dead(caster))
			return;
		// Surge time: this cue arrives SURGE_START ticks into the surge.
		float t = age + SURGE_START;
		// Fades in over one tick and out 1.8 ticks after the ring reaches full size.
		float alpha = glare(p, fade) * smooth(age / 1.0F) * (1.0F - smooth((t - SURGE_TICKS) / 1.8F));
		if (alpha < 0.01F)
			return;

		long born = born(age);
		// Without a cast from the last 1.5 s, the first frame's anchor position is pinned in slot
		// 0 as the ring's centre, so the ring stays put even if the caster moves.
		Cast cast = castBy(PYROCLASTIC, FxAbilities.ANCHOR_ID_LIVE, born, 1500L);
		Vec3 origin = cast != null ? cast.origin : pin(FxAbilities.ANCHOR_ID_LIVE, born, 0, at, age).pos;
		// Radius grows linearly to halfBlocks / 2; for _12 at t = 14 it is 6 × 0.5 = 3 blocks.
		double r = halfBlocks / 2.0 * Math.min(1.0, t / SURGE_TICKS);
		double floor0 = floorUnder(level, origin.x, origin.y, origin.z);
		if (!FxGeometry.visible(origin.x - r - 2, floor0 - 2, origin.z - r - 2, origin.x + r + 2,
				floor0 + 5, origin.z + r + 2))
			return;
		int seed = FxAbilities.ANCHOR_ID_LIVE * 443 + 2;
		// One roller's share of the circle.
		double step = 0.241660973353061;
		double spacing = step * r;
		// A lobe radius of 60% of the spacing, clamped to 0.38 to 0.95.
		float lobe = (float) Mth.clamp(spacing * 0.6, 0.38, 0.95);
		// Thin the lobes out while the ring is still small and they crowd together.
		float dense = alpha * (float) Mth.clamp(spacing / (1.4 * lobe), 0.45, 1.0);
		for (int j = 0; j < ROLLERS; j++) {
			// Each roller is jittered by up to 0.4 of its share, so neighbours never swap order.
			double ang = (j + 0.4 * hash(j, seed, 1)) * step;
			Vec3 out = heading(ang);
			double x = origin.x + out.x * r;
			double z = origin.z + out.z * r;
			Vec3 foot = new Vec3(x, floorUnder(level, x, floor0, z), z);
			// The burning bed under this stretch of the ring.
			Vec3 e0 = heading(ang - 0.45 * step);
			Vec3 e1 = heading(ang + 0.45 * step);
			Vec3 bed0 = new Vec3(origin.x + e0.x * (r + 0.15), foot.y + 0.02, origin.z + e0.z * (r + 0.15));
			Vec3 bed1 = new Vec3(origin.x + e1.x * (r + 0.15), foot.y + 0.02, origin.z + e1.z * (r + 0.15));
			Vec3 heap = UP.scale(0.2 + 0.12 * hash(j, seed, 2));
			FxGeometry.ridgeSpan(b, cam, bed0, bed1, e0.scale(0.45), e1.scale(0.45), heap, heap,
					FxGeometry.lerpColor(CINDER, SURGE_HOT, hash(j, seed, 3)), SURGE_DEEP, 0.9F * alpha, 0.9F * alpha);
			// Two lobes rolling over each other, hotter at the bottom of the roll.
			float roll = 0.5F + 0.18F * hash(j, seed, 4);
			double phase = hash(j, seed, 5) * TAU;
			for (int m = 0; m < 2; m++) {
				double th = phase + m * Math.PI - age * 0.5;
				double sin = Math.sin(th);
				Vec3 c = foot.add(out.scale((Math.cos(th) - 0.3) * roll)).add(0.0, roll * (1.0 + sin) + 0.1, 0.0);
				// Lobes at the bottom of the roll (sin = −1) reach heat 1.
				float heat = (float) (1.0 - sin) * 0.5F;
				float lr = lobe * (0.8F + 0.35F * (1.0F - heat)) * (0.9F + 0.2F * hash(j * 2 + m, seed, 6));
				// Skip lobes that would swallow the camera.
				if (!(cam.distanceToSqr(c) < (lr + 0.6) * (lr + 0.6))) {
					FxGeometry.sphereBand(b, cam, c, UP, lr, -HALF_PI, HALF_PI, 3, 9,
							FxGeometry.lerpColor(SURGE_SMOKE, SURGE_GLOW, 0.3F + 0.7F * heat),
							FxGeometry.lerpColor(SURGE_DEEP, SURGE_SMOKE, 0.4F + 0.6F * heat), 0.75F * dense,
							0.55F * dense);
				}
			}
			Vec3 core = foot.add(out.scale(-0.25)).add(0.0, 0.45, 0.0);
			// The core puff is skipped within about 1.58 blocks of the camera.
			if (cam.distanceToSqr(core) > 2.5) {
				FxGeometry.puff(b, cam, L, U, core.x, core.y, core.z, lobe * 1.3F, SURGE_HOT, CINDER, 0.35F * dense,
						10);
			}
		}
		// Cinders thrown off the edge, each re-rolled every cycle.
		for (int c = 0; c < 10; c++) {
			float cycle = age * 0.35F + hash(c, seed, 5);
			// Each cinder restarts when cycle passes an integer; gen reseeds its direction and
			// height each time.
			int gen = (int) cycle;
			float k = cycle - gen;
			Vec3 out = heading(hash(c, gen, 6) * TAU);
			Vec3 from = new Vec3(origin.x + out.x * r, floor0 + 0.5 + 1.0 * hash(c, gen, 7), origin.z + out.z * r);
			float k0 = Math.max(0.0F, k - 0.25F);
			Vec3 head = from.add(out.scale(1.4 * k)).add(0.0, 0.6 * k, 0.0);
			Vec3 tail = from.add(out.scale(1.4 * k0)).add(0.0, 0.6 * k0, 0.0);
			FxGeometry.ribbon(b, cam, L, U, new Vec3[] {tail, head}, 0.03F, 0.1F, CINDER, SULFUR, 0.0F,
					0.9F * (1.0F - k) * alpha);
		}
		// Foes the ring is passing over catch smoke and fire.
		float sub = FxClock.subTick();
		// Searches a little beyond the ring and takes at most 16 foes.
		List<LivingEntity> near = SustainKit.foesNear(level, caster, origin, r + 0.6, 16);
		for (LivingEntity foe : near) {
			Vec3 f = foe.getPosition(sub);
			double d = Math.hypot(f.x - origin.x, f.z - origin.z);
			// Full strength at r − 0.5 from the centre, falling to zero a block either side.
			float e = (float) (1.0 - Math.abs(d - (r - 0.5)));
			if (e <= 0.0F)
				continue;
			float ft = foe.getBbHeight();
			float fw = Math.max(0.5F, foe.getBbWidth());
			for (int j = 0; j < 3; j++) {
				double ang = foe.getId() * 1.3 + j * 2.1 + age * 0.3;
				float lr = (fw * 0.45F + 0.3F) * (0.7F + 0.3F * e) * (1.0F - 0.12F * j);
				Vec3 c = f.add(heading(ang).scale(fw * 0.35)).add(0.0, ft * (0.15 + 0.32 * j) + lr * 0.4, 0.0);
				if (!(cam.distanceToSqr(c) < (lr + 0.6) * (lr + 0.6))) {
					FxGeometry.sphereBand(b, cam, c, UP, lr, -HALF_PI, HALF_PI, 3, 9,
							j == 0 ? SURGE_GLOW : SURGE_SMOKE, SURGE_DEEP, 0.7F * e * alpha, 0.55F * e * alpha);
				}
			}
			FxGeometry.flameLick(b, cam, L, U, f.x, f.y + 0.05, f.z, ft * 0.6F * e, 0.45F * fw, 0.0F, 0.0F, SULFUR,
					SURGE_HOT, CINDER, 0.7F * e * alpha, age * 0.9F + foe.getId(), 6);
		}
	}

	// ---- Anomalous Overclock Sweep ----

	/**
	 * Three rotor sweeps around the caster, each cutting the foes in reach and leaving a
	 * plate on the caster, followed by an overheat burst after the last sweep.
	 */
	private static void overclockSweep(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		remember(OVERCLOCK, FxAbilities.ANCHOR_ID_LIVE, born(age), at, yaw);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
		if (caster == null || dead(caster))
			return;
		// Fades from 23.5 to 26, after the overheat burst (20 to 24.5).
		float alpha = glare(p, fade) * (1.0F - smooth((age - 23.5F) / 2.5F));
		if (alpha < 0.01F)
			return;

		float tall = caster.getBbHeight();
		float wide = Math.max(0.6F, caster.getBbWidth());
		// The rotor spins around the middle of the body, capped for tall casters.
		float castY = Math.min(tall * 0.55F, 1.15F);
		Vec3 hub = at.add(0.0, castY, 0.0);
		double reach = 7.5;
		if (!FxGeometry.visible(hub.x - reach, hub.y - 2, hub.z - reach, hub.x + reach,
				hub.y + 2, hub.z + reach))
			return;
		int seed = FxAbilities.ANCHOR_ID_LIVE * 829 + 17;

		// Inner edge of the blades, just outside the body.
		float inner = wide * 0.5F + 0.25F;
		// Foes are gathered once per frame and shared by all three sweeps.
		List<LivingEntity> foes = SustainKit.foesNear(level, caster, at, OVERCLOCK_REACH, 10);

		for (int k = 0; k < SWEEP_AT.length; k++) {
			float t = age - SWEEP_AT[k];
			if (t < 0.0F)
				continue;
			// Each sweep starts 1.9 rad further round than the one before.
			double start = yaw + k * 1.9;
			float u = Math.min(1.0F, t / SWEEP_SPAN[k]);

			// The spinning rotor, faded in and out around its sweep; later sweeps run hotter.
			float show = smooth(t / 0.5F) * (1.0F - smooth((t - SWEEP_SPAN[k]) / 1.2F));
			if (show > 0.01F)
				rotor(b, cam, L, U, hub, inner, start + u * SWEEP_TURNS[k] * (Math.PI * 2.0), k / 2.0F,
						k == 2, age, show * alpha);

			// Cuts on each foe in reach as the blades pass over it.
			for (LivingEntity foe : foes)
				cut(b, cam, L, U, foe, hub, start, k, t, age, alpha);

			// Once a sweep ends, a plate settles onto the caster.
			float plated = age - (SWEEP_AT[k] + SWEEP_SPAN[k]);
			if (plated >= 0.0F)
				bankPlate(b, cam, L, U, at, tall, wide, FxAbilities.ANCHOR_YAW_LIVE, k, plated, alpha);
		}

		// The overheat burst after the last sweep.
		float burst = (age - (SWEEP_AT[2] + SWEEP_SPAN[2])) / 4.5F;
		if (burst > 0.0F && burst < 1.0F)
			overheat(b, cam, L, U, hub, inner, yaw + 3.8 + SWEEP_TURNS[2] * (Math.PI * 2.0),
					burst, seed, alpha);
	}

	/**
	 * A two-bladed steel rotor at {@code angle}: {@code heat} tints it toward red, and an
	 * overheated rotor trails flame from its tips.
	 */
	private static void rotor(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 hub,
			float inner, double angle, float heat, boolean overheated, float age, float alpha) {
		int body = FxGeometry.lerpColor(STEEL, HEAT_RED, heat);
		int edge = FxGeometry.lerpColor(STEEL_WHITE, HEAT_WHITE, heat);
		int smear = FxGeometry.lerpColor(STEEL, HEAT_ORANGE, heat);
		int tipColor = FxGeometry.lerpColor(body, HEAT_ORANGE, heat);
		int n = 8;
		// Two opposed blades.
		for (int e = 0; e < 2; e++) {
			double a0 = angle + e * Math.PI;
			Vec3[] pts = new Vec3[n];
			Vec3[] flatSides = new Vec3[n];
			Vec3[] upSides = new Vec3[n];
			Vec3[] lead = new Vec3[n];
			float[] hw = new float[n];
			float[] hv = new float[n];
			int[] c = new int[n];
			float[] al = new float[n];
			for (int i = 0; i < n; i++) {
				float f = i / (float) (n - 1);
				double r = inner + (OVERCLOCK_REACH - inner) * f;
				// The blade sweeps back toward its tip.
				Vec3 out = heading(a0 - 0.14 * f * f);
				Vec3 travel = new Vec3(-out.z, 0.0, out.x);
				pts[i] = hub.add(out.scale(r));
				flatSides[i] = travel; // flat blade
				upSides[i] = UP;           // edge-on profile
				hw[i] = 0.34F - 0.22F * f; // width tapers to the tip
				hv[i] = 0.13F - 0.08F * f; // thickness tapers to the tip
				c[i] = FxGeometry.lerpColor(body, tipColor, f);
				al[i] = 0.85F * alpha;
				lead[i] = pts[i].add(travel.scale(hw[i] * 0.8));
			}
			// Flat plate + edge-on profile = the double-sided blade.
			FxGeometry.sheet(b, cam, pts, flatSides, hw, c, al);
			FxGeometry.sheet(b, cam, pts, upSides, hv, c, al);
			// Bright leading edge.
			FxGeometry.ribbon(b, cam, L, U, lead, 0.07F, 0.05F, edge, edge, 0.95F * alpha, 0.95F * alpha);
			// Motion smears trailing the blade.
			FxGeometry.crescentBlade(b, cam, hub, UP, heading(a0 - 0.5), 5.98F,
					0.45F, 58.0F, smear, 0.42F * alpha);
			FxGeometry.crescentBlade(b, cam, hub, UP, heading(a0 - 0.4), 3.575F,
					0.35F, 46.0F, smear, 0.32F * alpha);
			// An overheated blade trails flame from its tip.
			if (overheated) {
				Vec3 tip = pts[n - 1];
				// Points opposite the blade's travel direction.
				Vec3 behind = new Vec3(Math.sin(a0), 0.0, -Math.cos(a0));
				FxGeometry.flameTongueDir(b, cam, L, U, tip.x, tip.y, tip.z, behind, 1.1F, 0.26F,
						HEAT_RED, HEAT_WHITE, 0.85F * alpha, age * 1.3F + e * 2.0F);
			}
		}
	}

	/** Sparks and shards at the foe each time a blade passes its bearing; the third sweep also burns. */
	private static void cut(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, LivingEntity foe,
			Vec3 hub, double start, int stage, float t, float age, float alpha) {
		Vec3 chest = AuraProcFx.chest(foe);
		double phi = Math.atan2(chest.z - hub.z, chest.x - hub.x);
		double sweep = SWEEP_TURNS[stage] * (Math.PI * 2.0);
		// First blade pass over the foe's bearing; the two blades pass every half turn.
		double first = ((phi - start) % Math.PI + Math.PI) % Math.PI;
		Vec3 out = heading(phi);
		Vec3 along = new Vec3(-out.z, 0.0, out.x);
		// Blades pass every π; a 1.5-turn sweep gives three passes, a 1-turn sweep two.
		for (double pass = first; pass <= sweep; pass += Math.PI) {
			// Time since the blade crossed the foe, assuming uniform rotation over the sweep.
			float since = t - (float) (pass / sweep) * SWEEP_SPAN[stage];
			// A short flick per pass, not a lingering burst.
			if (since < 0.0F || since > 3.0F)
				continue;
			float left = (1.0F - since / 3.0F) * alpha;
			// The pass angle enters the seed, so each pass throws a different spray.
			int seed = foe.getId() * 7 + stage * 31 + (int) (pass * 10.0);
			// Steel shards flung along the blade's path.
			for (int j = 0; j < 6; j++) {
				double spread = (hash(j, seed, 71) - 0.5) * 1.1;
				Vec3 dir = along.scale(Math.cos(spread)).add(out.scale(Math.sin(spread)))
						.add(0.0, 0.3 * hash(j, seed, 72), 0.0);
				Vec3 pos = chest.add(dir.scale((0.5 + 0.9 * hash(j, seed, 73)) * since * 0.7))
						.add(0.0, -0.12 * since * since, 0.0);
				FxGeometry.shard(b, cam, pos.subtract(dir.scale(0.3)), pos,
						0.035F, SPARK, STEEL_WHITE, 0.95F * left);
			}
			FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, 0.45F, SPARK, HEAT_ORANGE, 0.5F * left, 10);
			// The third sweep sets the foe alight.
			if (stage == 2) {
				float tall = foe.getBbHeight();
				float wide = Math.max(0.5F, foe.getBbWidth());
				Vec3 feet = foe.getPosition(FxClock.subTick());
				for (int j = 0; j < 2; j++) {
					double ang = phi + j * 2.4;
					FxGeometry.flameLick(b, cam, L, U, feet.x + Math.cos(ang) * wide * 0.3,
							feet.y + 0.05, feet.z + Math.sin(ang) * wide * 0.3,
							tall * 0.7F * smooth(since), 0.4F * wide,
							(float) (along.x * 0.3), (float) (along.z * 0.3),
							HEAT_WHITE, HEAT_ORANGE, HEAT_RED,
							0.85F * left, age * 0.9F + j * 2.0F, 6);
				}
			}
		}
	}

	/**
	 * A steel plate that slams onto the caster's side after sweep {@code stage}, at
	 * {@code anchorYaw + PLATE_ANGLE[stage]}, with a short glint.
	 */
	private static void bankPlate(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float tall, float wide, float anchorYaw, int stage, float since, float alpha) {
		Vec3 out = heading(anchorYaw + PLATE_ANGLE[stage]);
		// Oversized on arrival, shrinking onto the body.
		float slam = 1.0F + 0.7F * (1.0F - smooth(since / 1.2F));

		Vec3 center = at.add(out.scale(wide * 0.5 + 0.04 + 0.25 * (slam - 1.0F)))
				.add(0.0, tall * (0.4 + 0.15 * stage), 0.0);
		float r = (0.2F + tall * 0.1F) * slam;
		FxGeometry.plate(b, cam, center, out, UP, r, r * 0.25F, r * 0.12F, 6, STEEL_DARK, STEEL_WHITE, 0.85F * alpha);
		float glint = 1.0F - smooth(since / 2.5F);
		if (glint > 0.01F) {
			Vec3 face = center.add(out.scale(r * 0.3));
			FxGeometry.puff(b, cam, L, U, face.x, face.y, face.z, r * 1.6F, STEEL_WHITE, STEEL, 0.6F * glint * alpha, 12);
		}
	}

	/** The overheat burst: hot plates flung off along the blade lines and a hot puff at the hub. */
	private static void overheat(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 hub, float inner,
			double angle, float k, int seed, float alpha) {
		float left = (1.0F - k) * alpha;
		for (int j = 0; j < 10; j++) {
			// Alternating between the two blade lines.
			double a = angle + (j % 2) * Math.PI + (hash(j, seed, 81) - 0.5) * 0.5;
			double r0 = inner + (OVERCLOCK_REACH - inner) * (0.15 + 0.8 * hash(j, seed, 82));
			Vec3 out = heading(a);
			Vec3 along = new Vec3(-out.z, 0.0, out.x);
			double fly = (1.0 + 2.0 * hash(j, seed, 83)) * k * 1.6;
			Vec3 c = hub.add(out.scale(r0 + fly * 0.6)).add(along.scale(fly))
					.add(0.0, 1.2 * k - 2.4 * k * k, 0.0);
			FxGeometry.plate(b, cam, c, along.add(out.scale(0.4)), UP, 0.12F, 0.32F, 0.1F, 4,
					HEAT_RED, HEAT_WHITE, 0.9F * left);
		}
		FxGeometry.puff(b, cam, L, U, hub.x, hub.y, hub.z, 1.2F + 1.5F * k, HEAT_ORANGE, HEAT_RED,
				0.45F * left, 16);
	}

	// ---- Anomalous Spectral Rake ----

	/** Soul wisps peeling up off the caster, and a fading outline rising at its sides. */
	private static void spectralRake(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		remember(RAKE, FxAbilities.ANCHOR_ID_LIVE, born(age), at, yaw);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null)
			return;
		// Fades from age 9 to 14.
		float alpha = glare(p, fade) * (1.0F - smooth((age - 9.0F) / 5.0F));
		if (alpha < 0.01F)
			return;

		Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
		float tall = caster != null ? caster.getBbHeight() : 1.2F * sc;
		float wide = caster != null ? Math.max(0.6F, caster.getBbWidth()) : 0.6F * sc;
		if (!FxGeometry.visible(at.x - 3, at.y - 1, at.z - 3, at.x + 3, at.y + tall + 3, at.z + 3))
			return;
		int seed = FxAbilities.ANCHOR_ID_LIVE * 563 + 23;
		// Wisps, staggered, rising and curling as they thin out.
		for (int i = 0; i < 7; i++) {
			// Wisps start 0.45 ticks apart and each takes 8 ticks to grow.
			float e = ease(Mth.clamp((age - i * 0.45F) / 8.0F, 0.0F, 1.0F));
			if (e <= 0.0F)
				continue;
			double ang = yaw + i * 0.9 + hash(i, seed, 1) * 0.6;
			Vec3 out = heading(ang);
			Vec3 swayAxis = new Vec3(-out.z, 0.0, out.x);
			Vec3 root = at.add(out.scale(wide * 0.5 * (1.0 - 0.3 * e)))
					.add(0.0, tall * (0.12 + 0.78 * hash(i, seed, 2)) + 0.9 * e, 0.0);
			int n = 6;
			Vec3[] pts = new Vec3[n];
			float[] w = new float[n];
			int[] c = new int[n];
			float[] al = new float[n];
			for (int j = 0; j < n; j++) {
				float f = j / (float) (n - 1);
				double curl = Math.sin(age * 0.5 + i + f * 3.0) * 0.25 * f;
				pts[j] = root.add(out.scale((0.15 + 0.85 * e) * f))
						.add(0.0, (0.35 + 1.3 * e) * f, 0.0).add(swayAxis.scale(curl));
				w[j] = 0.3F * (1.0F - f) + 0.03F; // thinning to a wisp
				c[j] = FxGeometry.lerpColor(SOUL, SOUL_PALE, f);
				al[j] = alpha * (0.85F - 0.5F * f) * (1.0F - 0.6F * e);
			}
			FxGeometry.softStrand(b, cam, L, U, pts, w, c, al);
		}
		float outline = 1.0F - smooth(age / 6.0F);
		if (outline <= 0.01F)
			return;
		// heading(yaw) is at right angles to forward(yaw), so the outlines stand at the caster's
		// left and right.
		Vec3 lateral = heading(yaw);
		for (int s = -1; s <= 1; s += 2) {
			Vec3 foot = at.add(lateral.scale(wide * 0.5 * s));
			FxGeometry.tendrilDir(b, cam, L, U, foot.x, foot.y + 0.05, foot.z, UP,
					tall * (0.9F + 0.3F * (1.0F - outline)), 0.12F,
					age * 0.6F + s, 0.12F, SOUL, SOUL_PALE, 0.7F * outline * alpha, 8);
		}
	}

	/** A tear opening above the foe and bony fingers reaching out of it to clamp the foe's head. */
	private static void spectralRakeClaw(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
			float yaw, float sc, float p, float fade, float age) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		Entity foe = live(level, FxAbilities.ANCHOR_ID_LIVE);
		if (foe == null) return;
		// Held until CLAMP_END, then fades out over three ticks.
		float letGo = smooth((age - CLAMP_END) / 3.0F);
		float alpha = glare(p, fade) * (1.0F - letGo);
		if (alpha < 0.01F) return;

		float tall = foe.getBbHeight();
		float wide = Math.max(0.5F, foe.getBbWidth());
		if (!FxGeometry.visible(at.x - 3, at.y - 1, at.z - 3, at.x + 3, at.y + tall + 3, at.z + 3)) return;
		// Pairs this foe with the nearest rake caster within RAKE_REACH.
		Cast cast = castWith(level, RAKE, foe, born(age), RAKE_REACH);
		Entity caster = cast != null ? live(level, cast.caster) : null;
		float sub = FxClock.subTick();
		// Facing toward the caster when known, otherwise along the anchor's yaw.
		Vec3 toward = caster != null ? flat(caster.getPosition(sub).subtract(at), forward(yaw)) : forward(yaw);
		Vec3 side = new Vec3(-toward.z, 0.0, toward.x);
		int seed = foe.getId() * 977 + 29;

		// The tear hangs above and behind the foe, tilted off level.
		Vec3 tear = at.add(toward.scale(-(wide * 0.5 + 0.35))).add(0.0, tall + 0.85, 0.0);
		Vec3 slit = side.scale(Math.cos(TEAR_TILT)).add(0.0, Math.sin(TEAR_TILT), 0.0);
		// Perpendicular to both facing and slit; the lips part along it.
		Vec3 gape = toward.cross(slit).normalize();
		float length = 1.4F + tall * 0.5F;
		// Opens over 2 ticks, narrows by 35% from age 9 to 12, and closes with letGo.
		float open = smooth(age / 2.0F) * (1.0F - 0.35F * smooth((age - 9.0F) / 3.0F))
			* (1.0F - letGo);
		tearOpen(b, cam, L, U, tear, slit, gape, length, open, seed, alpha);

		// No fingers when seen from the foe's own eyes.
		if (ownEyes(foe)) return;

		// The foe's look direction, flattened; falls back to toward when it looks straight up or
		// down.
		Vec3 face = flat(foe.getViewVector(sub), toward);
		Vec3 eyes = at.add(0.0, foe.getEyeHeight(), 0.0);
		for (int f = 0; f < 3; f++) finger(b, cam, L, U, f, tear, slit, toward, side, at, tall, wide,
			length, eyes, face, age, alpha);
	}

	/** The tear's two glowing lips, parted by {@code open}. */
	private static void tearOpen(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 center,
			Vec3 slit, Vec3 gape, float length, float open, int seed, float alpha) {
		if (open <= 0.01F || alpha < 0.01F) return;
		int n = 11;
		for (int s = 0; s < 2; s++) {
			Vec3[] lip = new Vec3[n];
			float[] w = new float[n];
			float[] glowW = new float[n];
			int[] c = new int[n];
			int[] glowC = new int[n];
			float[] al = new float[n];
			float[] glowA = new float[n];
			for (int i = 0; i < n; i++) {
				double t = -1.0 + 2.0 * i / (n - 1);
				double body = 1.0 - t * t;
				// The lips bulge most at the middle (t = 0) and meet at both ends; s picks the
				// side.
				double bulge = body * open * 0.42 * (s == 0 ? 1 : -1);
				double jag = (hash(i, seed + s, 91) - 0.5) * 0.08 * body;
				lip[i] = center.add(slit.scale(t * length * 0.5)).add(gape.scale(bulge + jag));
				w[i] = (float) (0.04 + 0.12 * body);
				glowW[i] = w[i] * 4.0F;
				c[i] = FxGeometry.lerpColor(BEYOND, SOUL_PALE, (float) body);
				glowC[i] = BEYOND;
				al[i] = alpha * (float) (0.6 + 0.35 * body);
				glowA[i] = 0.4F * al[i];
			}
			FxGeometry.softStrand(b, cam, L, U, lip, glowW, glowC, glowA);
			FxGeometry.strand(b, cam, L, U, lip, w, c, al);
		}
		// A soft glow in the opening.
		FxGeometry.puff(b, cam, L, U, center.x, center.y, center.z, length * 0.35F * open + 0.1F, SOUL, SOUL_DEEP, 0.4F * alpha, 14);
	}

	/** One finger: reaches out of the tear, rakes down in front of the foe, then clamps its head. */
	private static void finger(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, int index,
			Vec3 tear, Vec3 slit, Vec3 toward, Vec3 side, Vec3 feet, float tall, float wide,
			float length, Vec3 eyes, Vec3 face, float age, float alpha) {
		// Fingers 0, 1, 2 sit at −0.28, 0, +0.28 of the tear length.
		double spread = (index - 1) * 0.28;
		Vec3 root = tear.add(slit.scale(spread * length));
		// The top and bottom of the rake in front of the foe.
		Vec3 over = feet.add(toward.scale(wide * 0.6 + 0.35)).add(side.scale(spread * 1.1))
			.add(0.0, tall + 0.3, 0.0);
		Vec3 low = feet.add(toward.scale(wide * 0.6 + 0.55)).add(side.scale(spread * 0.7))
			.add(0.0, tall * 0.3, 0.0);
		// Reaches from age 1 to 4, rakes 4 to 6.5, clamps 6.5 to 8.5.
		float reach = ease(Mth.clamp((age - 1.0F) / 3.0F, 0.0F, 1.0F));
		float rake = smooth((age - 4.0F) / 2.5F);
		float clamp = smooth((age - 6.5F) / 2.0F);
		float gash = alpha * (1.0F - smooth((age - 9.0F) / 5.0F));
		// The glowing gash left by the rake.
		if (rake > 0.01F && gash > 0.01F) {
			Vec3 lift = toward.scale(0.12);
			Vec3[] pts = new Vec3[6];
			for (int i = 0; i < 6; i++) pts[i] = over.lerp(low, rake * i / 5.0).add(lift);
			FxGeometry.ribbon(b, cam, L, U, pts, 0.18F, 0.06F, SOUL_PALE, BEYOND,
				0.85F * gash, 0.6F * gash);
		}
		if (reach <= 0.01F) return;
		// Before raking the tip heads for the top of the rake; it then slides down toward the
		// bottom.
		Vec3 tip = root.lerp(over.lerp(low, rake), reach);
		Vec3 bow = root.lerp(tip, 0.5).add(0.0, 0.45 * reach, 0.0).add(toward.scale(0.2));
		Vec3 j1 = bezier(root, bow, tip, 0.4);
		Vec3 j2 = bezier(root, bow, tip, 0.75);
		Vec3 curl = toward.scale(0.08).add(0.0, 0.12, 0.0);
		// Clamping: the joints move over the crown and brow and the tip settles before the eyes.
		if (clamp > 0.0F) {
			Vec3 across = new Vec3(-face.z, 0.0, face.x);
			double head = wide * 0.5 + 0.08;
			double lane = (index - 1) * Math.max(0.15, wide * 0.2);
			double grip = Math.sin(age * 0.9 + index * 2.1) * 0.015;
			Vec3 brow = eyes.add(face.scale(head * 0.95)).add(across.scale(lane)).add(0.0, 0.2, 0.0);
			// At least 0.12 above the foe's head, so the crown joint clears short foes too.
			Vec3 crown = new Vec3(eyes.x, Math.max(eyes.y + 0.35, feet.y + tall + 0.12), eyes.z)
				.add(face.scale(-head * 0.15)).add(across.scale(lane * 1.15));
			Vec3 rest = eyes.add(face.scale(head + 0.06 + grip)).add(across.scale(lane * 0.9))
				.add(0.0, -0.24, 0.0);
			j1 = j1.lerp(crown, clamp);
			j2 = j2.lerp(brow, clamp);
			tip = tip.lerp(rest, clamp);
			curl = curl.lerp(face.scale(0.06), clamp);
		}
		// Fingers thicken for wider foes.
		float w = Mth.clamp(wide / 0.8F, 1.0F, 1.6F);
		FxGeometry.cylinder(b, cam, root, j1, 0.085F * w, 0.07F * w, 6, BONE, BONE, 0.92F * alpha, 0.92F * alpha);
		FxGeometry.cylinder(b, cam, j1, j2, 0.07F * w, 0.055F * w, 6, BONE, SOUL_PALE, 0.92F * alpha, 0.92F * alpha);
		FxGeometry.sphereBand(b, cam, j1, UP, 0.095F * w, -HALF_PI, HALF_PI, 3, 8, BONE, SOUL_PALE, 0.92F * alpha, 0.92F * alpha);
		FxGeometry.sphereBand(b, cam, j2, UP, 0.08F * w, -HALF_PI, HALF_PI, 3, 8, BONE, SOUL_PALE, 0.92F * alpha, 0.92F * alpha);
		FxGeometry.fang(b, cam, j2, tip, curl, 0.075F * w, BONE, 0.95F * alpha);
		float glow = 0.45F + 0.2F * clamp * Mth.sin(age * 0.7F + index);
		FxGeometry.puff(b, cam, L, U, tip.x, tip.y, tip.z, 0.25F, BEYOND, SOUL, glow * alpha, 10);
	}

	// ---- shared machinery ----

	/** Join this run to one already recorded for the same caster and skill, or record a new one. */
	private static Cast remember(String key, int caster, long born, Vec3 origin, float yaw) {
		// Scanning all 32 slots is what lets repeated frames of one run return the same cast
		// instead of filling the buffer.
		for (Cast c : CASTS) {
			if (c != null && c.caster == caster && c.key.equals(key)
					&& Math.abs(c.born - born) <= SAME_EFFECT_MS)
				return c;
		}
		// A new record keeps this frame's origin and yaw for the rest of the run.
		Cast c = new Cast(key, caster, born, origin, yaw);
		CASTS[castCursor] = c;
		castCursor = (castCursor + 1) % CASTS.length;
		return c;
	}

	/**
	 * The matching cast whose caster stands nearest the foe within {@code reach}; the foe is
	 * paired with it if it has none yet.
	 */
	private static Cast castWith(ClientLevel level, String key, Entity foe, long born, double reach) {
		Cast best = null;
		// Only casters within reach count; ties favour the later slot because of <=.
		double bestSq = reach * reach;
		for (Cast c : CASTS) {
			// The cast must have started within SAME_CAST_MS of this run.
			if (c == null || !c.key.equals(key) || Math.abs(c.born - born) > SAME_CAST_MS)
				continue;
			Entity caster = live(level, c.caster);
			if (caster == null)
				continue;
			double sq = caster.distanceToSqr(foe);
			if (sq <= bestSq) {
				bestSq = sq;
				best = c;
			}
		}
		// Only the first foe pairs; later calls return the cast but leave its foe alone.
		if (best != null && best.foe < 0)
			best.foe = foe.getId();
		return best;
	}

	/** The latest cast paired with {@code foe}, from up to {@code window} ms before {@code born}. */
	private static Cast castOnFoe(String key, int foe, long born, long window) {
		Cast best = null;
		for (Cast c : CASTS) {
			if (c == null || c.foe != foe || !c.key.equals(key))
				continue;
			// A little slack for a cast recorded just after this run began.
			long since = born - c.born;
			if (since < -SAME_CAST_MS || since > window)
				continue;
			// The newest matching cast wins.
			if (best == null || c.born > best.born)
				best = c;
		}
		return best;
	}

	/** The latest cast by {@code caster}, from up to {@code window} ms before {@code born}. */
	private static Cast castBy(String key, int caster, long born, long window) {
		Cast best = null;
		for (Cast c : CASTS) {
			if (c == null || c.caster != caster || !c.key.equals(key))
				continue;
			long since = born - c.born;
			if (since < -SAME_CAST_MS || since > window)
				continue;
			if (best == null || c.born > best.born)
				best = c;
		}
		return best;
	}

	/** The pinned position for this run and slot, pinning {@code pos} if there is none yet. */
	private static Pin pin(int anchor, long born, int slot, Vec3 pos, float when) {
		// Lookup first, so repeated calls for the same run and slot return the first position.
		Pin found = pinned(anchor, born, slot);
		if (found != null)
			return found;
		Pin made = new Pin(anchor, born, slot, pos, when);
		PINS[pinCursor] = made;
		pinCursor = (pinCursor + 1) % PINS.length;
		return made;
	}

	private static Pin pinned(int anchor, long born, int slot) {
		// Matched by anchor and slot with SAME_EFFECT_MS slack on the start time.
		for (Pin q : PINS) {
			if (q != null && q.anchor == anchor && q.slot == slot
					&& Math.abs(q.born - born) <= SAME_EFFECT_MS)
				return q;
		}
		return null;
	}

	/** A strip lying flat on the ground along {@code pts}, its width running sideways. */
	private static void groundBand(VertexConsumer b, Vec3 cam, Vec3[] pts, float w0, float w1,
			int c0, int c1, float a0, float a1) {
		int n = pts.length;
		if (n < 2)
			return;
		Vec3[] sides = new Vec3[n];
		float[] hw = new float[n];
		int[] colors = new int[n];
		float[] alphas = new float[n];
		for (int i = 0; i < n; i++) {
			// Direction from the previous point to the next, one-sided at the ends.
			Vec3 d = pts[Math.min(i + 1, n - 1)].subtract(pts[Math.max(i - 1, 0)]);
			Vec3 side = new Vec3(-d.z, 0.0, d.x);
			// Falls back to +x when the neighbouring points differ only in height.
			sides[i] = side.lengthSqr() < 1e-8 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
			float t = i / (float) (n - 1);
			// w0 and w1 are full widths; the sheet takes half widths.
			hw[i] = (w0 + (w1 - w0) * t) * 0.5F;
			colors[i] = FxGeometry.lerpColor(c0, c1, t);
			alphas[i] = a0 + (a1 - a0) * t;
		}
		FxGeometry.sheet(b, cam, pts, sides, hw, colors, alphas);
	}

	/** Brightness of a run from its fade, scaled up as progress {@code p} advances. */
	private static float glare(float p, float fade) {
		// Divides the fade by 1 − p² to undo a falloff applied elsewhere; p = 0.5 and fade = 0.6
		// give 0.6 / 0.75 = 0.8, capped at 1. Returns 0 when p is near 1.
		float body = 1.0F - p * p;
		return body > 0.02F ? Math.min(1.0F, fade / body) : 0.0F;
	}

	/** Back-date a run's start from its age in ticks. */
	private static long born(float age) {
		// 50 ms per tick; age 3 gives 150 ms back. Fractional ms are dropped, hence the slack when
		// matching.
		return Util.getMillis() - (long) (age * 50.0F);
	}

	/**
	 * Cubic ease-out: 0 to 1, fast at the start; t = 0.5 gives 0.875.
	 */
	private static float ease(float t) {
		return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
	}

	/**
	 * Smoothstep with input clamped to [0, 1], so callers can pass any ramp such as (age − 6) / 3.
	 */
	private static float smooth(float t) {
		float c = Mth.clamp(t, 0.0F, 1.0F);
		return c * c * (3.0F - 2.0F * c);
	}

	/** Stable per-particle random value from {@link SustainKit#hash}. */
	private static float hash(int index, int cycle, int salt) {
		return SustainKit.hash(index, cycle, salt);
	}

	/**
	 * Ground height near the point, trying lower and then higher starting heights before
	 * falling back to {@code nearY}.
	 */
	private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
		// groundNear returns NaN on a miss; searches from the given height, then 5 and 10 lower,
		// then 5 higher.
		double y = SustainKit.groundNear(level, x, nearY, z);
		if (Double.isNaN(y))
			y = SustainKit.groundNear(level, x, nearY - 5.0, z);
		if (Double.isNaN(y))
			y = SustainKit.groundNear(level, x, nearY - 10.0, z);
		if (Double.isNaN(y))
			y = SustainKit.groundNear(level, x, nearY + 5.0, z);
		return Double.isNaN(y) ? nearY : y;
	}

	/**
	 * yaw in radians; yaw 0 faces +z.
	 */
	private static Vec3 forward(float yaw) {
		return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
	}

	/**
	 * Angle measured from +x toward +z, unlike forward().
	 */
	private static Vec3 heading(double angle) {
		return new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
	}

	/**
	 * Rotates about the vertical axis and keeps the y component.
	 */
	private static Vec3 turn(Vec3 v, double angle) {
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
	}

	/** Horizontal unit direction of {@code v}, or {@code fallback} when it has none. */
	private static Vec3 flat(Vec3 v, Vec3 fallback) {
		double len = Math.sqrt(v.x * v.x + v.z * v.z);
		return len < 1.0E-4 ? fallback : new Vec3(v.x / len, 0.0, v.z / len);
	}

	private static Vec3 across(Vec3 dir) {
		// When dir is vertical the cross with UP vanishes, so +x is crossed instead.
		Vec3 side = dir.cross(UP);
		if (side.lengthSqr() < 1.0E-6)
			side = dir.cross(new Vec3(1.0, 0.0, 0.0));
		return side.normalize();
	}

	private static Vec3 arc(Vec3 from, Vec3 to, double lift, double t) {
		// Peaks at t = 0.5, where 4t(1 − t) = 1, exactly lift above the straight line.
		return from.lerp(to, t).add(0.0, lift * 4.0 * t * (1.0 - t), 0.0);
	}

	/**
	 * Quadratic Bézier from a to b with control c.
	 */
	private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
		double u = 1.0 - t;
		return a.scale(u * u).add(c.scale(2.0 * u * t)).add(b.scale(t * t));
	}

	/**
	 * Culls against the box spanning both points, padded on every side.
	 */
	private static boolean seen(Vec3 a, Vec3 b, double pad) {
		return FxGeometry.visible(Math.min(a.x, b.x) - pad, Math.min(a.y, b.y) - pad,
				Math.min(a.z, b.z) - pad, Math.max(a.x, b.x) + pad, Math.max(a.y, b.y) + pad,
				Math.max(a.z, b.z) + pad);
	}

	private static Entity live(ClientLevel level, int id) {
		// Negative ids, such as an unpaired cast.foe of −1, are never looked up.
		if (id < 0)
			return null;
		Entity e = level.getEntity(id);
		// Removed entities count as gone.
		return e != null && !e.isRemoved() ? e : null;
	}

	private static boolean dead(Entity e) {
		// Only living entities can be dead; any other entity returns false.
		return e instanceof LivingEntity body && !body.isAlive();
	}

	private static boolean ownEyes(Entity e) {
		Minecraft mc = Minecraft.getInstance();
		// True only for the local player while SelfView hides its body, as in first person.
		return e != null && e == mc.player && SelfView.hidden(mc, e);
	}
}
