/*
 * Renders rock-themed ability effects. draw matches a key to one of fifteen routines and returns
 * false for a null or unknown key. Each routine reads the live anchor and target ids from
 * FxAbilities and turns age, progress and fade into positions and alphas. It then emits geometry
 * through FxGeometry and the local lump, crystal and chip primitives. Two static rings carry state
 * between frames. The pin ring keeps the origin of a cast whose anchor moves. BASTION_SEEN keeps
 * the centre and radius of a bastion a player raised, so the later non-player draw of that bastion
 * can find them again.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Holds only static members, and the private constructor blocks instances. The pin and bastion
 * rings are plain static arrays that every call to draw shares.
 */
final class CastRock {
private CastRock() {}

/**
 * Colour constants passed as ints to FxGeometry and to lump. lump blends its dark and colour
 * arguments per face through FxGeometry.lerpColor.
 */
private static final int GRANITE = 0xFFCFC8B6;
private static final int GRANITE_DARK = 0xFF57524A;
private static final int GRANITE_PALE = 0xFFEDE8DA;
private static final int DUST = 0xFFC2B59A;
private static final int DUST_DEEP = 0xFF6E6452;
private static final int AMBER = 0xFFFFC768;
private static final int AMBER_DEEP = 0xFFE09A2E;
private static final int CITRINE = 0xFFF0B24E;
private static final int CITRINE_PALE = 0xFFF6DDA8;

private static final Vec3 UP = new Vec3(0, 1, 0);
/**
 * Caps how many targets any one routine draws hit reactions for. Entries that are skipped, such as
 * the anchor itself or ids no longer live, do not count towards the cap.
 */
private static final int MAX_STRUCK = 12;
/**
 * In first person, plateCrash starts its peeling plates this far ahead of the caster's eye along
 * the anchor's look yaw.
 */
private static final double CLEAR_OF_EYE = 1.5;

/**
 * Length of a fan shard before random shortening: each shard reaches between 70% and 100% of this
 * from the hand. splinter also uses it to scale flight time, so a shard covering the full 9 blocks
 * flies for SHARD_FLIGHT age units.
 */
private static final double SHARD_REACH = 9.0;
private static final float SHARD_HALF_ANGLE = (float) Math.toRadians(25);
/**
 * Shards in the fixed fan, spread evenly from -SHARD_HALF_ANGLE to +SHARD_HALF_ANGLE around the
 * yaw.
 */
private static final int SHARD_FAN = 9;
private static final float SHARD_FLIGHT = 3.2f;

/**
 * Distance ahead of the hand used as the aim point when pebbleVolley has no live target.
 */
private static final double VOLLEY_REACH = 9.0;
private static final int PEBBLES = 8;
/**
 * When a target is live, pebbles with index below this land on it and the rest fly past to the
 * ground beside it. With no target, all PEBBLES miss.
 */
private static final int PEBBLE_HITS = 5;
private static final float VOLLEY_SPREAD = 2.0f;

/**
 * Plate k of plateCrash leaves at age k * CRASH_PEEL and takes CRASH_FLIGHT to arrive, so the last
 * of four plates leaves at 1.8 and lands at 6.3.
 */
private static final int CRASH_PLATES = 4;
private static final float CRASH_PEEL = 0.6f;
private static final float CRASH_FLIGHT = 4.5f;
private static final float CRASH_FUSE = 5.5f;
/**
 * The gathered slab hovers until CRASH_DROP, then falls for CRASH_FALL, so it reaches the ground
 * at 8.5 + 1.8 = 10.3, which is the landed time used in plateCrash.
 */
private static final float CRASH_DROP = 8.5f;
private static final float CRASH_FALL = 1.8f;
/**
 * Height above the target's head at which the crash slab gathers.
 */
private static final double CRASH_HEIGHT = 2.4;
private static final int CRASH_FRAGMENTS = 7;

/**
 * ROLL_CHIPS chips loop at the boulder's contact point while it rolls. ROLL_BURST chips burst from
 * each target the boulder reaches.
 */
private static final int ROLL_CHIPS = 4;
private static final int ROLL_BURST = 5;

/**
 * Avalanche rocks land between 2.2 and 2.2 + 4.8 = 7.0 blocks out, so AVAL_REACH matches their
 * farthest landing.
 */
private static final double AVAL_REACH = 7.0;
private static final float AVAL_HALF_ANGLE = (float) Math.toRadians(40);
private static final int AVAL_ROCKS = 13;
/**
 * Rocks dropped onto and around each struck target. Unlike the loose rocks, these stay after
 * landing instead of fading.
 */
private static final int AVAL_HEAP = 3;
/**
 * Fractions of a tumble's span at which a rock first touches ground and then ends its first
 * bounce. tumble also puffs dust at both of these and at the end of the span.
 */
private static final float[] TOUCH = {0.30f, 0.68f};

/**
 * The landslide front reaches SLIDE_REACH * 1.03 after SLIDE_RUN age units. It is drawn as
 * SLIDE_NODES crest points spread across plus or minus SLIDE_HALF_ANGLE.
 */
private static final double SLIDE_REACH = 10.0;
private static final float SLIDE_HALF_ANGLE = (float) Math.toRadians(45);
private static final float SLIDE_RUN = 8.0f;
private static final int SLIDE_NODES = 13;
private static final int SLIDE_ROCKS = 12;
private static final int SLIDE_SLABS = 10;

/**
 * A ranked local caster gets a radius of BASTION_BASE + BASTION_PER_RANK * rank, so rank 3 gives
 * 14.4. Anyone else gets BASTION_MIN. BASTION_HEIGHT bounds the enemy search box and the
 * visibility box from above.
 */
private static final double BASTION_BASE = 12.0;
private static final double BASTION_PER_RANK = 0.8;
private static final double BASTION_MIN = 12.8;
private static final double BASTION_HEIGHT = 3.4;
/**
 * Skill node whose rank CombatClientState reports for the local player when sizing a bastion.
 */
private static final String BASTION_NODE = "rock.core.seismic_bastion";

/**
 * Outcrops drawn in each bastion. They are placed from OUTCROP_INNER out to half a block inside
 * the radius.
 */
private static final int OUTCROPS = 20;
private static final double OUTCROP_INNER = 2.0;
/**
 * Most enemies a bastion grinds. foesInZone keeps the nearest ones.
 */
private static final int BASTION_GRIND = 12;
private static final float BASTION_ECHO = 6.0f;

/**
 * Capacity of the BASTION_SEEN ring. BASTION_LIFE is how many game ticks after being raised a
 * record can still be found by bastionFound.
 */
private static final int BASTIONS = 4;
private static final long BASTION_LIFE = 260L;

// Recently raised bastions: x, z, radius, game tick, whether the radius is exact.
private static final double[][] BASTION_SEEN = new double[BASTIONS][5];

/**
 * Next BASTION_SEEN slot to overwrite, wrapping modulo BASTIONS. The oldest slot is replaced
 * whether or not it has expired.
 */
private static int bastionNext;

/**
 * Arc segments in the bastion's boundary ring. Each segment is lifted to the floor found under its
 * own midpoint.
 */
private static final int EDGE_SEGMENTS = 32;

/**
 * At full curl a finger bends GRIP_CURL radians in total. FINGER_BEND splits that bend and
 * FINGER_SHARE splits the finger's length over its three segments, and each array sums to 1.0.
 */
private static final float GRIP_CURL = 2.3f;
private static final double[] FINGER_SHARE = {0.42, 0.33, 0.25};
private static final double[] FINGER_BEND = {0.25, 0.35, 0.40};

/**
 * Allies within AEGIS_REACH of the cast point get a shield, and at most AEGIS_ALLIES of them,
 * nearest first.
 */
private static final double AEGIS_REACH = 6.0;
private static final int AEGIS_ALLIES = 8;

/**
 * Arc in radians covered by the wall's stones around the caster's facing. In first person the wall
 * sits at the fixed WALL_OWN_EYES radius instead of a radius derived from girth.
 */
private static final float WALL_SPAN = 2.6f;
private static final float WALL_OWN_EYES = 1.8f;
private static final int WALL_STONES = 7;
/**
 * Age units a wall stone spends flying from its hole to its slot.
 */
private static final float WALL_FLIGHT = 4.5f;

/**
 * Spare rolling chunks in quakeImpact land between 75% and 100% of QUAKE_REACH out. QUAKE_CHUNKS
 * is the least number of chunks drawn.
 */
private static final double QUAKE_REACH = 3.5;
private static final int QUAKE_CHUNKS = 4;
private static final float QUAKE_ROLL = 2.6f;

/**
 * Seismic slam radius. A ranked local caster gets SLAM_BASE + SLAM_PER_RANK * rank with no clamp.
 * Otherwise reachFor keeps the result between SLAM_MIN and SLAM_MAX.
 */
private static final double SLAM_BASE = 5.0;
private static final double SLAM_PER_RANK = 0.5;
private static final double SLAM_MIN = 5.5;
private static final double SLAM_MAX = 7.5;
private static final String SLAM_NODE = "rock.core.seismic_slam";
/**
 * Plates thrown up in sequence from the centre outward. Plate delays start at SLAM_HIT, and each
 * lift lasts SLAM_JOLT.
 */
private static final int SLAM_PLATES = 9;
private static final double SLAM_INNER = 1.6;
private static final float SLAM_HIT = 1.5f;
private static final float SLAM_JOLT = 4.5f;

/**
 * Stonefall radius. A ranked local caster gets FALL_BASE + 1.0 * rank. Otherwise it runs from
 * FALL_MIN up to FALL_MAX, depending on the struck targets.
 */
private static final String FALL_NODE = "rock.ultimate.stonefall";
private static final double FALL_BASE = 9.0;
private static final double FALL_MIN = 10.0;
private static final double FALL_MAX = 14.0;
/**
 * Stones torn from the ground in stonefall. Each rises for FALL_RISE age units to a slot around
 * the crag.
 */
private static final int FALL_TORN = 14;
private static final float FALL_RISE = 9.0f;

/**
 * Package-private heights. Stonefall gathers its stones CRAG_ABOVE blocks above the anchor, and
 * stonefallWave starts each targeted boulder POISE_ABOVE above the target's head.
 */
static final double CRAG_ABOVE = 6.0;
static final double POISE_ABOVE = 3.5;

/**
 * Corner indices for the six faces of a lump. Bit 0 of an index picks the x sign, bit 1 the y sign
 * and bit 2 the z sign, so face {2, 3, 7, 6} is the top face and {0, 4, 5, 1} is the bottom.
 */
private static final int[][] LUMP_FACES = {
	{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {2, 3, 7, 6}, {0, 4, 5, 1}
};
/**
 * Per-face blend from dark to colour, in LUMP_FACES order. The top face gets the full colour
 * (1.00) and the bottom face the darkest (0.20).
 */
private static final float[] LUMP_SHADE = {0.55f, 0.35f, 0.80f, 0.45f, 1.00f, 0.20f};

/**
 * Ring of remembered cast origins used by pin. Each slot holds an anchor id, a tag built from key
 * and yaw, the game tick of creation, and x, y, z and pitch. A slot matches for PIN_LIFE game
 * ticks after it was written.
 */
private static final int PINS = 8;
private static final long PIN_LIFE = 50L;
private static final int[] PIN_ID = new int[PINS];
private static final int[] PIN_TAG = new int[PINS];
private static final long[] PIN_TICK = new long[PINS];
private static final double[][] PIN_AT = new double[PINS][4];
private static int pinNext;

static {
	// Empty slots start at a tick far in the past, so now minus that tick is huge and never under
	// PIN_LIFE. Otherwise the zero-filled id and tag could match an anchor with id 0. A quarter of
	// Long.MIN_VALUE keeps the subtraction from overflowing.
	Arrays.fill(PIN_TICK, Long.MIN_VALUE / 4);
	// Empty bastion records get the same treatment: a tick a billion in the past never falls
	// inside the 40-tick or BASTION_LIFE windows.
	for (double[] seen : BASTION_SEEN) seen[3] = -1_000_000_000.0;
}

/**
 * Returns true whenever the key is one of the fifteen known ones, even if the routine then draws
 * nothing because of culling, a missing level or zero glare. Every routine gets the same
 * arguments. progress and fade are combined by glare into one alpha, and age drives the timing
 * inside each routine.
 */
static boolean draw(String key, FxStyle style, VertexConsumer buffer, Vec3 cam, Vector3f light,
		Vector3f upward, Vec3 at, float yaw, float zoom, float progress, float fade, float age) {
	if (key == null) return false;
	switch (key) {
		case "rock.stone_shards" -> stoneShards(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.pebble_volley" -> pebbleVolley(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.plate_crash" -> plateCrash(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.boulder_roll" -> boulderRoll(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.avalanche" -> avalanche(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.landslide" -> landslide(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.seismic_bastion" -> seismicBastion(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.crushing_grip" -> crushingGrip(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.aegis_of_stone" -> aegisOfStone(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.stonewall" -> stonewall(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.quake_stomp" -> quakeStomp(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.quake_impact" -> quakeImpact(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.seismic_slam" -> seismicSlam(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.stonefall" -> stonefall(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		case "rock.stonefall_wave" -> stonefallWave(buffer, cam, light, upward, at, yaw, zoom, progress, fade, age);
		default -> {
			return false;
		}
	}
	return true;
}

/**
 * Shoots a fixed fan of shards from the caster's hand across the yaw. It then aims one extra shard
 * at each live target other than the anchor, up to MAX_STRUCK, with each targeted shard leaving
 * 0.35 age units after the previous one. An amber puff grows at the hand during the first 3 age
 * units.
 */
private static void stoneShards(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	// The culling box reaches 2 blocks past the shard reach sideways, 5 blocks below the anchor
	// and 7 above. If FxGeometry.visible rejects it, nothing is drawn.
	double reach = SHARD_REACH + 2.0;
	if (!FxGeometry.visible(at.x - reach, at.y - 5.0, at.z - reach, at.x + reach, at.y + 7.0, at.z + reach)) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	Vec3 hand = hand(caster, at, yaw, zoom);
	// Pitch is clamped to plus or minus 0.8 rad so the fan never points steeply up or down.
	float pitch = Mth.clamp(FxAbilities.ANCHOR_PITCH_LIVE, -0.8f, 0.8f);
	// The seed depends only on the anchor id, so each shard's jitter inputs stay the same on every
	// frame of one cast.
	int seed = FxAbilities.ANCHOR_ID_LIVE * 977 + 3;
	if (age < 3.0f) {
		float k = age / 3.0f;
		FxGeometry.puff(buffer, cam, light, upward, hand.x, hand.y, hand.z, (0.3f + 0.5f * k) * zoom, AMBER, AMBER_DEEP, 0.60f * (1.0f - k) * glare, 12);
	}
	for (int i = 0; i < SHARD_FAN; i++) {
		// Spreads lanes evenly from -1 to 1: shard 0 gets -1, shard 4 gets 0 and shard 8 gets 1.
		// It then adds up to plus or minus 0.09 of jitter and clamps back into range.
		float lane = i / (float) (SHARD_FAN - 1) * 2.0f - 1.0f;
		lane = Mth.clamp(lane + (hash(i, seed, 1) - 0.5f) * 0.18f, -1.0f, 1.0f);
		double ang = yaw + lane * SHARD_HALF_ANGLE;
		double tilt = pitch + (hash(i, seed, 2) - 0.5f) * 0.16f;
		// Turns yaw and tilt into a unit direction. At yaw 0 and tilt 0 this is +z, and a positive
		// tilt points the shard downward because the y term is -sin(tilt).
		Vec3 dir = new Vec3(-Math.sin(ang) * Math.cos(tilt), -Math.sin(tilt), Math.cos(ang) * Math.cos(tilt));
		Vec3 end = hand.add(dir.scale(SHARD_REACH * (0.7 + 0.3 * hash(i, seed, 3))));
		// Each fan shard starts after its own delay of up to 1.5 age units, because its local time
		// is age minus the hashed delay.
		splinter(buffer, cam, light, upward, hand, end, null, age - hash(i, seed, 4) * 1.5f, zoom, i, glare);
	}
	int[] ids = FxAbilities.TARGET_IDS_LIVE;
	int shown = 0;
	for (int i = 0; i < ids.length && shown < MAX_STRUCK; i++) {
		// The anchor is skipped so the caster is never its own target. live drops ids that are
		// negative, unknown or removed.
		Entity foe = ids[i] == FxAbilities.ANCHOR_ID_LIVE ? null : live(level, ids[i]);
		if (foe == null) continue;
		// The id SHARD_FAN + shown gives targeted shards chip angles distinct from those of the
		// fan shards.
		splinter(buffer, cam, light, upward, hand, AuraProcFx.chest(foe), foe, age - 0.35f * shown, zoom, SHARD_FAN + shown, glare);
		shown++;
	}
}

/**
 * Animates one shard in three phases. It flies from `from` to `to` for `flight` units, then spends
 * 5 more units either sagging and fading (no foe) or lodged in the foe with a puff and four chips.
 * Nothing is drawn before t reaches 0 or for segments shorter than 0.3.
 */
private static void splinter(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 from, Vec3 to,
		Entity foe, float t, float zoom, int id, float alpha) {
	if (t <= 0.0f) return;
	Vec3 line = to.subtract(from);
	double dist = line.length();
	if (dist < 0.3) return;
	Vec3 dir = line.scale(1.0 / dist);
	// Flight time scales with distance but never drops below 1.2. For example, a 4.5-block shard
	// flies for 3.2 * 4.5 / 9 = 1.6 units.
	float flight = Math.max(1.2f, SHARD_FLIGHT * (float) (dist / SHARD_REACH));
	float len = (foe != null ? 1.25f : 1.05f) * zoom;
	float w = (foe != null ? 0.13f : 0.10f) * zoom;
	if (t < flight) {
		Vec3 head = from.add(line.scale(t / flight));
		// The trail runs from the head back along the travelled distance, capped at 2.2 blocks. It
		// is drawn only once that distance exceeds 60% of the shard length, so a shard that has
		// just left the hand has no trail.
		double behind = Math.min(2.2, dist * t / flight);
		if (behind > len * 0.6) {
			FxGeometry.ribbon(buffer, cam, light, upward,
					new Vec3[]{head.subtract(dir.scale(behind)), head.subtract(dir.scale(len * 0.5))},
					0.03f * zoom, 0.24f * zoom, AMBER_DEEP, GRANITE_PALE, 0f, 0.55f * alpha);
		}
		FxGeometry.shard(buffer, cam, head.subtract(dir.scale(len)), head, w, GRANITE, GRANITE_PALE, 0.92f * alpha);
		return;
	}
	// k measures the 5-unit after-phase from 0 to 1. Once it reaches 1 the shard is gone.
	float k = (t - flight) / 5.0f;
	if (k >= 1.0f) return;
	if (foe == null) {
		// A missed shard drops 0.9 * k² below its end point while fading, and its tail drops a
		// further 0.35 * k, so it tips downward as it falls.
		Vec3 head = to.add(0, -0.9 * k * k, 0);
		FxGeometry.shard(buffer, cam, head.subtract(dir.scale(len)).add(0, -0.35 * k, 0), head, w, GRANITE, GRANITE_PALE, 0.90f * (1.0f - k) * alpha);
		return;
	}
	// Scales hit effects by target width, with 0.6 as the base: width 0.6 gives 1, width 1.2 gives
	// 2, and anything above 1.8 is held at 3.
	float size = Mth.clamp(foe.getBbWidth() / 0.6f, 1.0f, 3.0f);
	// The lodged shard sits a little past the chest point, deeper for wider targets, with 75% of
	// its length showing.
	Vec3 lodged = to.add(dir.scale(0.15 * size));
	FxGeometry.shard(buffer, cam, lodged.subtract(dir.scale(len * 0.75)), lodged, w, GRANITE, GRANITE_PALE, 0.92f * (1.0f - k * k) * alpha);
	FxGeometry.puff(buffer, cam, light, upward, to.x, to.y, to.z, (0.35f + 0.4f * k) * size, AMBER, AMBER_DEEP, 0.50f * (1.0f - k) * alpha, 12);
	Vec3 side = across(dir);
	for (int j = 0; j < 4; j++) {
		// Chip angles mix the shard id, the chip index and a hash, so neighbouring shards throw
		// their chips differently. Each chip heads back toward the shooter and out to one side by
		// cos(a).
		double a = id * 1.7 + j * 1.9 + hash(j, id, 31) * 0.9;
		double dx = -dir.x * 0.5 + side.x * Math.cos(a) * 0.8;
		double dz = -dir.z * 0.5 + side.z * Math.cos(a) * 0.8;
		chip(buffer, cam, to, dx, dz, (0.9 + 0.6 * hash(j, id, 32)) * size, (0.5 + 0.5 * Math.abs(Math.sin(a))) * size, k, 0.06f * size, 0.90f * alpha);
	}
}

/**
 * Lobs PEBBLES pebbles from the hand on arcs. When a target is live, the first PEBBLE_HITS strike
 * its chest area and the rest land on the ground past and beside it. Without a target, every
 * pebble scatters around a point VOLLEY_REACH ahead. After landing, a pebble is replaced by dust,
 * and by chips if it hit the target.
 */
private static void pebbleVolley(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	Vec3 hand = hand(caster, at, yaw, zoom);
	Entity foe = live(level, FxAbilities.TARGET_ID_LIVE);
	// Without a live target the aim point is VOLLEY_REACH ahead of the hand along the yaw, and
	// size stays 1.
	Vec3 aim = foe != null ? AuraProcFx.chest(foe) : hand.add(forward(yaw).scale(VOLLEY_REACH));
	if (!FxGeometry.visible(Math.min(hand.x, aim.x) - 4.0, Math.min(hand.y, aim.y) - 3.0, Math.min(hand.z, aim.z) - 4.0,
			Math.max(hand.x, aim.x) + 4.0, Math.max(hand.y, aim.y) + 3.0, Math.max(hand.z, aim.z) + 4.0)) return;
	float size = foe != null ? Mth.clamp(foe.getBbWidth() / 0.6f, 1.0f, 3.0f) : 1.0f;
	Vec3 line = aim.subtract(hand);
	// Falls back to the yaw direction when the aim sits on the hand, because normalizing a zero
	// vector would give no direction.
	Vec3 dir = line.lengthSqr() < 1e-6 ? forward(yaw) : line.normalize();
	Vec3 side = across(dir);
	// vert is perpendicular to both side and dir. Together with side it spreads hits over a patch
	// facing the thrower.
	Vec3 vert = side.cross(dir).normalize();
	int seed = FxAbilities.ANCHOR_ID_LIVE * 613 + 9;
	float life = Fx.Archetype.STRIKE.duration;
	for (int i = 0; i < PEBBLES; i++) {
		boolean pelts = i < PEBBLE_HITS && foe != null;
		double s1 = hash(i, seed, 1) * 2 - 1;
		double s2 = hash(i, seed, 2) * 2 - 1;
		float r = (0.13f + 0.08f * hash(i, seed, 6)) * zoom;
		Vec3 end;
		if (pelts) {
			// Hits scatter up to 0.32 * size sideways and 0.40 * size vertically around the chest,
			// so wider targets get a wider spread.
			end = aim.add(side.scale(s1 * 0.32 * size)).add(vert.scale(s2 * 0.40 * size));
		} else {
			// A miss lands 1.6 to 3.0 blocks past the aim. The sign of s1 puts it left or right of
			// the line, 0.7 + 0.35 * size + up to 0.4 out, so it clears the target's body.
			Vec3 wide = aim.add(dir.scale(1.6 + 1.4 * hash(i, seed, 3)))
					.add(side.scale((s1 < 0 ? -1 : 1) * (0.7 + 0.35 * size + 0.4 * Math.abs(s1))));
			// The miss point is dropped onto the floor found near one block below the aim, raised
			// by the pebble's radius so it rests on top.
			end = new Vec3(wide.x, floorUnder(level, wide.x, aim.y - 1.0, wide.z) + r, wide.z);
		}
		// Each pebble launches after its own delay of up to 2 age units and is skipped until then.
		float launch = hash(i, seed, 5) * 2.0f;
		float t = age - launch;
		if (t <= 0.0f) continue;
		double dist = end.distanceTo(hand);
		// Longer throws take longer: a 10-block throw flies for 2.6 + 1.2 = 3.8 units. Its arc
		// height is 0.3 + 0.05 * dist, so 0.8 at that distance.
		float flight = 2.6f + 0.12f * (float) dist;
		float u = t / flight;
		double lift = 0.3 + 0.05 * dist;
		if (u < 1.0f) {
			Vec3 pos = arc(hand, end, lift, u);
			// The streak samples the same arc at u - 0.2, u - 0.1 and u, clamped at the start, so
			// it trails the pebble along its true path.
			Vec3[] streak = {arc(hand, end, lift, Math.max(0.0f, u - 0.20f)), arc(hand, end, lift, Math.max(0.0f, u - 0.10f)), pos};
			FxGeometry.ribbon(buffer, cam, light, upward, streak, 0.02f * zoom, r * 1.5f, DUST_DEEP, DUST, 0f, 0.45f * glare);
			lump(buffer, cam, pos, r, r * 0.85f, r * 0.95f, 0.35f, seed * 31L + i, yaw + i * 1.3, t * 0.9 + i, GRANITE, GRANITE_DARK, 0.92f * glare);
			continue;
		}
		// After landing, k runs over whatever remains of the STRIKE duration once launch and
		// flight are taken out. It gets at least 2 units, so a late pebble still shows its
		// landing.
		float k = (t - flight) / Math.max(2.0f, life - launch - flight);
		if (k >= 1.0f) continue;
		if (pelts) {
			FxGeometry.puff(buffer, cam, light, upward, end.x, end.y, end.z, (0.25f + 0.3f * k) * size, DUST, DUST_DEEP, 0.55f * (1.0f - k) * glare, 12);
			for (int j = 0; j < 2; j++) {
				double dx = -dir.x * 0.6 + side.x * (j == 0 ? -0.7 : 0.7);
				double dz = -dir.z * 0.6 + side.z * (j == 0 ? -0.7 : 0.7);
				chip(buffer, cam, end, dx, dz, 0.7 * size, 0.6 * size, k, 0.05f * size, 0.85f * glare);
			}
		} else {
			FxGeometry.puff(buffer, cam, light, upward, end.x, end.y, end.z, 0.30f * (1.0f + k), DUST, DUST_DEEP, 0.40f * (1.0f - k) * glare, 10);
		}
	}
}

/**
 * Peels four plates off the caster, or off a point ahead of the eye in first person, and flies
 * them to slots above the target. From age 4.9 a slab grows in their place, hovers with a bob, and
 * falls from CRASH_DROP until it hits the ground at 10.3. After that, dust, tilted broken plates,
 * flying fragments and ground cracks play out until the NOVA duration ends.
 */
private static void plateCrash(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	boolean own = ownEyes(caster);
	// Without a caster entity, height falls back to 1.8 scaled by zoom. Without a target, the slab
	// gathers 2.2 blocks ahead of the anchor over a 0.6 by 1.8 default body.
	float tall = caster != null ? caster.getBbHeight() : 1.8f * zoom;
	Entity foe = live(level, FxAbilities.TARGET_ID_LIVE);
	float sub = FxClock.subTick();
	Vec3 fwd = forward(yaw);
	Vec3 feet = foe != null ? foe.getPosition(sub) : at.add(fwd.scale(2.2));
	float fw = foe != null ? Math.max(0.6f, foe.getBbWidth()) : 0.6f;
	float fh = foe != null ? foe.getBbHeight() : 1.8f;
	double ground = floorUnder(level, feet.x, feet.y, feet.z);
	Vec3 above = new Vec3(feet.x, feet.y + fh + CRASH_HEIGHT, feet.z);
	if (!FxGeometry.visible(Math.min(at.x, feet.x) - 4.0, ground - 2.0, Math.min(at.z, feet.z) - 4.0,
			Math.max(at.x, feet.x) + 4.0, above.y + 2.0, Math.max(at.z, feet.z) + 4.0)) return;
	// The slab is slightly wider than the target but at least 0.85 in radius.
	float slabR = Math.max(0.85f, fw * 1.05f);
	int seed = FxAbilities.ANCHOR_ID_LIVE * 389 + 5;
	Vec3 side = right(yaw);
	Vec3 eye = caster != null ? caster.getEyePosition(sub) : at.add(0, 1.62, 0);
	Vec3 look = forward(FxAbilities.ANCHOR_YAW_LIVE);
	for (int k = 0; k < CRASH_PLATES; k++) {
		// Plate k leaves at k * CRASH_PEEL: plate 0 flies from age 0 to 4.5 and plate 3 from 1.8
		// to 6.3. Outside that window it is skipped.
		float u = (age - k * CRASH_PEEL) / CRASH_FLIGHT;
		if (u <= 0.0f || u >= 1.0f) continue;
		// Third-person start angles alternate sides and widen in pairs: plate 0 is at +0.75, plate
		// 1 at -0.75, plate 2 at +2.15 and plate 3 at -2.15 rad from the yaw. The upper pair
		// starts higher on the body.
		double around = yaw + (k % 2 == 0 ? 1 : -1) * (0.75 + 1.4 * (k / 2));
		// In first person the plates start CLEAR_OF_EYE ahead of the eye and 0.55 below it, spread
		// sideways, so they do not begin inside the camera.
		Vec3 start = own
				? eye.add(look.scale(CLEAR_OF_EYE)).add(side.scale((k - 1.5) * 0.40)).add(0, -0.55, 0)
				: at.add(-Math.sin(around) * 0.42 * zoom, tall * (0.80 - 0.10 * (k / 2)), Math.cos(around) * 0.42 * zoom);
		// Slots spread across the side axis at (k - 1.5) * slabR * 0.42, from -1.5 to +1.5 steps.
		// Odd plates sit 0.12 higher so the stack looks staggered.
		Vec3 slot = above.add(side.scale((k - 1.5) * slabR * 0.42)).add(0, 0.12 * (k % 2), 0);
		float e = smooth(u);
		Vec3 pos = arc(start, slot, 1.3, e);
		double spin = age * 0.8 + k * 1.7;
		// Plates fade out over the last 15% of their flight.
		float a = glare * (u < 0.85f ? 1.0f : (1.0f - u) / 0.15f);
		FxGeometry.plate(buffer, cam, pos, UP, new Vec3(Math.cos(spin), 0, Math.sin(spin)),
				0.34f * zoom, 0.10f * zoom, 0.07f * zoom, 6, GRANITE_PALE, AMBER, 0.90f * a);
		// The dust ribbon trails a quarter of the eased path behind each plate.
		Vec3 back = arc(start, slot, 1.3, Math.max(0.0f, e - 0.25f));
		FxGeometry.ribbon(buffer, cam, light, upward, new Vec3[]{back, pos}, 0.02f * zoom, 0.30f * zoom, DUST_DEEP, AMBER, 0f, 0.50f * a);
	}
	float landed = 10.3f;
	if (age >= 4.9f && age < landed) {
		float grow = smooth((age - 4.9f) / 1.6f);
		// The slab bobs 0.05 while hovering. From CRASH_DROP on, its height falls quadratically in
		// f, reaching ground + 0.25 at f = 1 (age 10.3).
		double y = above.y + 0.05 * Math.sin(age * 3.0);
		if (age > CRASH_DROP) {
			float f = (age - CRASH_DROP) / CRASH_FALL;
			y = above.y + (ground + 0.25 - above.y) * f * f;
		}
		Vec3 slab = new Vec3(above.x, y, above.z);
		float radius = slabR * (0.55f + 0.45f * grow);
		FxGeometry.plate(buffer, cam, slab, UP, fwd, radius, 0.30f, 0.22f, 6, GRANITE, AMBER_DEEP, 0.92f * glare);
		// Bolts join rim point j to rim point j + 3, the opposite corner of the six-point rim,
		// drawing three amber cracks through the slab centre.
		Vec3[] rim = FxGeometry.plateRim(slab, UP, fwd, radius, 6);
		for (int j = 0; j < 3; j++) {
			FxGeometry.bolt(buffer, cam, light, upward, rim[j].add(0, 0.08, 0), rim[j + 3].add(0, 0.08, 0),
					seed * 7L + j, 0.045f, AMBER, 0.85f * grow * glare, 4, 0.15, 2.0);
		}
	}
	if (age < landed) return;
	// The aftermath runs from landed to the NOVA duration. k reaches 1 there and every piece has
	// faded out.
	float k = Math.min(1.0f, (age - landed) / (Fx.Archetype.NOVA.duration - landed));
	float left = 1.0f - k;
	Vec3 base = new Vec3(feet.x, ground, feet.z);
	FxGeometry.puff(buffer, cam, light, upward, base.x, base.y + 0.3, base.z,
			slabR * (0.8f + 1.4f * k), DUST, DUST_DEEP, 0.55f * left * glare, 16);
	for (int j = 0; j < 3; j++) {
		double a = yaw + j * 2.1 + hash(j, seed, 11) * 0.6;
		Vec3 out = new Vec3(-Math.sin(a), 0, Math.cos(a));
		Vec3 c = base.add(out.scale(slabR * (0.45 + 0.35 * ease(k)))).add(0, 0.14, 0);
		Vec3 tilted = UP.add(out.scale(0.35 + 0.3 * hash(j, seed, 12))).normalize();
		FxGeometry.plate(buffer, cam, c, tilted, out, slabR * 0.5f, 0.12f, 0.10f, 5,
				GRANITE, AMBER_DEEP, 0.88f * left * glare);
	}
	for (int j = 0; j < CRASH_FRAGMENTS; j++) {
		// Fragments fly out within about plus or minus 1.7 rad of the yaw, 1.4 to 3.0 slab radii
		// away.
		double a = yaw + (hash(j, seed, 13) - 0.5) * 3.4;
		double dx = -Math.sin(a), dz = Math.cos(a);
		double out = (1.4 + 1.6 * hash(j, seed, 14)) * slabR;
		double up = (1.0 + 1.0 * hash(j, seed, 15)) * slabR;
		// Fragments follow the same rise-and-fall curve as chip. It peaks near k = 0.42 and goes
		// below the start height after k of about 0.85, so the next line rests them on the ground.
		Vec3 pos = base.add(dx * out * k, 0.3 + up * (2.2 * k - 2.6 * k * k), dz * out * k);
		if (pos.y < ground + 0.1) pos = new Vec3(pos.x, ground + 0.1, pos.z);
		double spin = age * 1.1 + j;
		FxGeometry.plate(buffer, cam, pos, new Vec3(Math.cos(spin), 1.0, Math.sin(spin)).normalize(),
				new Vec3(dx, 0, dz), (0.14f + 0.08f * hash(j, seed, 16)) * slabR, 0.05f, 0.04f, 5,
				GRANITE_PALE, AMBER, 0.90f * left * glare);
	}
	for (int j = 0; j < 3; j++) {
		double a = yaw + (hash(j, seed, 17) - 0.5) * 4.4;
		double len = slabR * (1.4 + 0.8 * hash(j, seed, 18));
		double tx = base.x - Math.sin(a) * len;
		double tz = base.z + Math.cos(a) * len;
		// Crack tips are snapped to the floor found under each tip, so cracks follow uneven
		// ground.
		Vec3 tip = new Vec3(tx, floorUnder(level, tx, ground, tz) + 0.04, tz);
		FxGeometry.bolt(buffer, cam, light, upward, base.add(0, 0.04, 0), tip,
				seed * 13L + j, 0.06f, AMBER, 0.85f * left * glare, 5, 0.25, 2.0);
	}
}

/**
 * Rolls a boulder along the pinned start direction and draws it at the anchor. The rolled distance
 * is the anchor's forward distance from the pinned start. In third person the boulder appears over
 * 1.5 units, spins with the distance rolled, and from age 7 splits into two halves. A twin ridge
 * trail marks the path, chips spray at the contact point, and each target gets a burst at the time
 * rollTicks gives for reaching it.
 */
private static void boulderRoll(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at, float yaw,
		float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	// The pin keeps the starting point for as long as the anchor id, key and exact yaw match
	// within PIN_LIFE, so the trail and rolled distance stay measured from where the roll began.
	double[] pin = pin(level, "rock.boulder_roll", at, yaw);
	Vec3 start = new Vec3(pin[0], pin[1], pin[2]);
	if (!FxGeometry.visible(Math.min(start.x, at.x) - 4.0, Math.min(start.y, at.y) - 3.0, Math.min(start.z, at.z) - 4.0,
			Math.max(start.x, at.x) + 4.0, Math.max(start.y, at.y) + 4.0, Math.max(start.z, at.z) + 4.0)) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	boolean own = ownEyes(caster);
	float tall = caster != null ? caster.getBbHeight() : 1.8f * zoom;
	// Boulder radius is about half the caster's height but at least 0.8.
	float r = Math.max(0.8f, tall * 0.52f);
	Vec3 fwd = forward(yaw);
	Vec3 side = right(yaw);
	// Only the forward component of the travel counts, and it is clamped at 0, so sideways drift
	// or backing up never rolls the boulder backward.
	double rolled = Math.max(0.0, (at.x - start.x) * fwd.x + (at.z - start.z) * fwd.z);
	double floor = floorUnder(level, at.x, at.y, at.z);
	float life = Fx.Archetype.DASH.duration;
	int seed = FxAbilities.ANCHOR_ID_LIVE * 211 + 7;
	if (!own) {
		float form = smooth(age / 1.5f);
		float split = smooth((age - 7.0f) / 4.0f);
		float a = glare * (1.0f - split);
		Vec3 c = new Vec3(at.x, Math.max(at.y, floor) + r * 0.92, at.z);
		// Dividing the distance by the radius gives the rotation of a ball rolling without
		// slipping: after 2 blocks a radius-1 boulder has turned 2 rad.
		double roll = rolled / r;
		if (split <= 0.01f) {
			lump(buffer, cam, c, r * 0.95f * form, r * form, r * 0.92f * form, 0.24f, seed, yaw, roll,
					GRANITE, GRANITE_DARK, 0.60f * a);
			// Two amber seams, one on each side of the boulder, each trace half a circle: six
			// points 36 degrees apart. The left seam is offset by pi, and both turn with the roll
			// angle.
			for (int h = -1; h <= 1; h += 2) {
				Vec3[] seam = new Vec3[6];
				for (int n = 0; n < 6; n++) {
					double th = roll + (h > 0 ? 0 : Math.PI) + n * (Math.PI / 5.0);
					seam[n] = c.add(side.scale(h * 0.45 * r)).add(fwd.scale(Math.sin(th) * r * 0.9 * form))
							.add(0, Math.cos(th) * r * 0.9 * form, 0);
				}
				FxGeometry.ribbon(buffer, cam, light, upward, seam, 0.07f * zoom, 0.07f * zoom,
						AMBER, AMBER_DEEP, 0.80f * a, 0.50f * a);
			}
		} else {
			for (int h = -1; h <= 1; h += 2) {
				// While splitting, the halves slide apart sideways from 0.25 to 0.85 radii, sink
				// by up to 0.35 radii and twist apart.
				Vec3 half = c.add(side.scale(h * (0.25 + 0.60 * split) * r)).add(0, -0.35 * split * r, 0);
				lump(buffer, cam, half, r * 0.48f, r * (1.0f - 0.15f * split), r * 0.90f, 0.24f,
						seed + h, yaw + h * 0.3 * split, roll + h * 0.4 * split, GRANITE, GRANITE_DARK, 0.60f * a);
			}
		}
	}
	// The trail fades from age 8 to 12 and needs at least 0.3 blocks rolled.
	float trail = glare * (1.0f - smooth((age - 8.0f) / 4.0f));
	if (rolled > 0.3 && trail > 0.01f) {
		// One segment per block rolled, from 1 to 8. For example, 3.2 blocks rolled gives 4
		// segments.
		int segs = Mth.clamp((int) Math.ceil(rolled), 1, 8);
		Vec3 off = side.scale(0.28);
		Vec3 rise = new Vec3(0, 0.22, 0);
		for (int bank = -1; bank <= 1; bank += 2) {
			Vec3 prev = null;
			for (int n = 0; n <= segs; n++) {
				double d = rolled * n / segs;
				// Two banks sit 0.62 radii to each side of the path. Every point is snapped to the
				// floor found near the pinned start height.
				double x = start.x + fwd.x * d + side.x * bank * r * 0.62;
				double z = start.z + fwd.z * d + side.z * bank * r * 0.62;
				Vec3 pt = new Vec3(x, floorUnder(level, x, start.y, z) + 0.02, z);
				if (prev != null) FxGeometry.ridgeSpan(buffer, cam, prev, pt, off, off, rise, rise,
						GRANITE_PALE, DUST_DEEP, 0.70f * trail, 0.70f * trail);
				prev = pt;
			}
		}
	}
	// Contact chips stop 2 units before the DASH duration ends.
	if (age < life - 2.0f) {
		Vec3 contact = own
				? new Vec3(at.x, floor + 0.05, at.z).add(fwd.scale(0.8))
				: new Vec3(at.x, floor + 0.05, at.z).subtract(fwd.scale(r * 0.5));
		for (int j = 0; j < ROLL_CHIPS; j++) {
			// Each chip repeats every 4 units, offset 1.3 per chip. The cycle number n reseeds its
			// side, so successive bursts can switch sides.
			float cycle = (age + j * 1.3f) / 4.0f;
			int n = Mth.floor(cycle);
			float k = cycle - n;
			double s = hash(j, n, seed) < 0.5f ? -1 : 1;
			// In first person the contact point is 0.8 ahead and the chips fly mostly sideways
			// from 0.7 out. In third person they leave behind the boulder and fly mostly backward.
			double back = own ? 0.20 : 0.80;
			double dx = -fwd.x * back + side.x * s;
			double dz = -fwd.z * back + side.z * s;
			Vec3 from = own ? contact.add(side.scale(s * 0.7)) : contact;
			chip(buffer, cam, from, dx, dz, 1.2, 0.9, k, 0.07f * zoom, 0.90f * glare);
		}
	}
	int[] ids = FxAbilities.TARGET_IDS_LIVE;
	float sub = FxClock.subTick();
	int shown = 0;
	for (int i = 0; i < ids.length && shown < MAX_STRUCK; i++) {
		Entity foe = ids[i] == FxAbilities.ANCHOR_ID_LIVE ? null : live(level, ids[i]);
		if (foe == null) continue;
		shown++;
		Vec3 feet = foe.getPosition(sub);
		// Measures how far along the path the boulder's front meets the target's near side: the
		// forward distance of the target's feet minus the boulder radius and half the target
		// width.
		double along = (feet.x - start.x) * fwd.x + (feet.z - start.z) * fwd.z - r - foe.getBbWidth() * 0.5;
		// The burst starts at the time rollTicks gives for that distance and lasts 5 units.
		float k = (age - rollTicks(along)) / 5.0f;
		if (k <= 0.0f || k >= 1.0f) continue;
		float size = Mth.clamp(foe.getBbWidth() / 0.6f, 1.0f, 3.0f);
		Vec3 face = AuraProcFx.chest(foe).subtract(fwd.scale(foe.getBbWidth() * 0.5)).add(0, -foe.getBbHeight() * 0.2, 0);
		FxGeometry.puff(buffer, cam, light, upward, face.x, face.y, face.z,
				(0.45f + 0.5f * k) * size, DUST, DUST_DEEP, 0.55f * (1.0f - k) * glare, 14);
		for (int j = 0; j < ROLL_BURST; j++) {
			double a = yaw + (hash(j, foe.getId(), 41) - 0.5) * 2.6;
			chip(buffer, cam, face, -Math.sin(a), Math.cos(a),
					(1.0 + 0.8 * hash(j, foe.getId(), 42)) * size, (0.6 + 0.6 * hash(j, foe.getId(), 43)) * size,
					k, 0.07f * size, 0.90f * glare);
		}
	}
}

/**
 * Inverts a geometric decay: it returns t where 0.91^t = 1 - 0.075 * distance, clamped to 4. A
 * distance of 0 or less gives 0.5. At 4 blocks, t = ln(0.7) / ln(0.91) ≈ 3.78. From about 4.2
 * blocks on the cap of 4 applies, and v at or below 0.05 also returns 4 so the log never sees a
 * non-positive value.
 */
private static float rollTicks(double distance) {
	if (distance <= 0.0) return 0.5f;
	double v = 1.0 - 0.075 * distance;
	if (v <= 0.05) return 4.0f;
	return (float) Math.min(4.0, Math.log(v) / Math.log(0.91));
}

/**
 * Spills rubble from a point above the caster. Dust ribbons pour to three ground points until
 * about age 9, thirteen rocks tumble to scattered landing points, and each target gets AVAL_HEAP
 * rocks that land around its feet and stay. Everything fades over the last 3 units of the NOVA
 * duration.
 */
private static void avalanche(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float life = Fx.Archetype.NOVA.duration;
	float alpha = glare(progress, fade) * (1.0f - smooth((age - (life - 3.0f)) / 3.0f));
	if (alpha < 0.01f) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	boolean own = ownEyes(caster);
	float tall = caster != null ? caster.getBbHeight() : 1.8f * zoom;
	double floor = floorUnder(level, at.x, at.y, at.z);
	Vec3 fwd = forward(yaw);
	// The spill point sits above the caster's head: 1.9 ahead in first person, so it stays in
	// view, and 0.5 ahead otherwise.
	Vec3 src = own
			? at.add(fwd.scale(1.9)).add(0, tall + 1.0, 0)
			: at.add(fwd.scale(0.5)).add(0, tall + 1.3, 0);
	double reach = AVAL_REACH + 2.0;
	if (!FxGeometry.visible(at.x - reach, floor - 2.0, at.z - reach,
			at.x + reach, src.y + 2.0, at.z + reach)) return;
	int seed = FxAbilities.ANCHOR_ID_LIVE * 733 + 13;
	float spill = 1.0f - smooth((age - 5.0f) / 4.0f);
	if (spill > 0.01f) {
		FxGeometry.puff(buffer, cam, light, upward, src.x, src.y, src.z, 1.0f * zoom, DUST, DUST_DEEP, 0.50f * spill * alpha, 16);
		for (int j = 0; j < 3; j++) {
			// The three pour ribbons fan out at -0.45, 0 and +0.45 rad around the yaw, with a
			// little jitter, and land 1.8 blocks out.
			double a = yaw + (j - 1) * 0.45 + (hash(j, seed, 9) - 0.5) * 0.2;
			double tx = at.x - Math.sin(a) * 1.8, tz = at.z + Math.cos(a) * 1.8;
			Vec3 touch = new Vec3(tx, floorUnder(level, tx, floor, tz) + 0.2, tz);
			Vec3 mid = src.lerp(touch, 0.5).add(0, 0.3, 0);
			FxGeometry.ribbon(buffer, cam, light, upward, new Vec3[]{src, mid, touch},
					0.55f * zoom, 0.20f * zoom, GRANITE_PALE, DUST, 0.55f * spill * alpha, 0.30f * spill * alpha);
		}
	}
	for (int i = 0; i < AVAL_ROCKS; i++) {
		double ang = yaw + (hash(i, seed, 1) * 2 - 1) * AVAL_HALF_ANGLE;
		// Taking the square root of the hash spreads landing distances from 2.2 to 7.0 evenly by
		// area, so rocks do not bunch near the caster. Each rock also starts after its own delay
		// of up to 4.5 units.
		double d = 2.2 + 4.8 * Math.sqrt(hash(i, seed, 2));
		double tx = at.x - Math.sin(ang) * d;
		double tz = at.z + Math.cos(ang) * d;
		float r = (0.20f + 0.20f * hash(i, seed, 3)) * zoom;
		tumble(buffer, cam, light, upward, level, src, tx, tz, floor, age - hash(i, seed, 4) * 4.5f,
				r, seed * 31L + i, ang, false, alpha);
	}
	int[] ids = FxAbilities.TARGET_IDS_LIVE;
	float sub = FxClock.subTick();
	int shown = 0;
	for (int i = 0; i < ids.length && shown < MAX_STRUCK; i++) {
		Entity foe = ids[i] == FxAbilities.ANCHOR_ID_LIVE ? null : live(level, ids[i]);
		if (foe == null) continue;
		Vec3 feet = foe.getPosition(sub);
		float fw = Math.max(0.5f, foe.getBbWidth());
		float size = Mth.clamp(fw / 0.6f, 1.0f, 2.0f);
		// The heading from the cast point to the target orients the heap rocks, so they tumble
		// along the direction they travelled.
		double heading = Math.atan2(-(feet.x - at.x), feet.z - at.z);
		for (int h = 0; h < AVAL_HEAP; h++) {
			double a = h * 2.1 + foe.getId() * 0.7;
			double tx = feet.x + Math.cos(a) * fw * 0.5;
			double tz = feet.z + Math.sin(a) * fw * 0.5;
			float r = (0.24f + 0.08f * hash(h, foe.getId(), 51)) * size * zoom;
			// Heap rocks start 0.6 units in, 1.1 apart within a heap, and each further target's
			// heap starts 0.2 later. stays is true, so they rest at their target instead of
			// fading.
			tumble(buffer, cam, light, upward, level, src, tx, tz, feet.y, age - 0.6f - h * 1.1f - 0.2f * shown,
					r, foe.getId() * 17L + h, heading, true, alpha);
		}
		shown++;
	}
}

/**
 * Moves one rock from src to (tx, tz) over a span of 6 + 0.35 * dist units. An 8-block drop
 * therefore takes 8.8 units. Horizontal progress eases out with exponent 1.6. Vertically the rock
 * falls to the ground by TOUCH[0], bounces 0.9 high until TOUCH[1], bounces 0.35 high until the
 * end, then rests 0.8 radii up. It rolls by distance over radius, and a puff rises at each touch
 * for 3 units.
 */
private static void tumble(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, ClientLevel level,
		Vec3 src, double tx, double tz, double floor, float t, float r, long seed, double heading,
		boolean stays, float alpha) {
	if (t <= 0.0f || alpha < 0.01f) return;
	double dx = tx - src.x, dz = tz - src.z;
	double dist = Math.sqrt(dx * dx + dz * dz);
	float span = 6.0f + 0.35f * (float) dist;
	float s = Math.min(1.0f, t / span);
	float h = 1.0f - (float) Math.pow(1.0f - s, 1.6f);
	double x = src.x + dx * h, z = src.z + dz * h;
	double g = floorUnder(level, x, floor, z);
	double y;
	if (s < TOUCH[0]) {
		float f = s / TOUCH[0];
		// Quadratic fall: f² accelerates the drop from the source height to ground plus radius.
		y = src.y + (g + r - src.y) * f * f;
	} else if (s < TOUCH[1]) {
		float f = (s - TOUCH[0]) / (TOUCH[1] - TOUCH[0]);
		// 3.6 * f * (1 - f) peaks at 0.9 when f is 0.5. The second bounce's 1.4 factor peaks at
		// 0.35.
		y = g + r + 3.6 * f * (1.0f - f);
	} else if (s < 1.0f) {
		float f = (s - TOUCH[1]) / (1.0f - TOUCH[1]);
		y = g + r + 1.4 * f * (1.0f - f);
	} else {
		y = g + r * 0.8;
	}
	float a = alpha;
	// Rocks that do not stay fade over 3 units once their span ends.
	if (!stays && t > span) a *= Math.max(0.0f, 1.0f - (t - span) / 3.0f);
	lump(buffer, cam, new Vec3(x, y, z), r, r * 0.85f, r * 0.95f, 0.30f, seed, heading,
			dist * h / r + (seed & 7), GRANITE, GRANITE_DARK, 0.90f * a);
	for (int k = 0; k < 3; k++) {
		float at = k == 2 ? 1.0f : TOUCH[k];
		float since = t - span * at;
		if (since < 0.0f || since > 3.0f) continue;
		// Each touch puff sits where the rock was horizontally at that fraction of the span, found
		// with the same 1.6-exponent easing.
		float hk = 1.0f - (float) Math.pow(1.0f - at, 1.6f);
		double px = src.x + dx * hk, pz = src.z + dz * hk;
		float u = since / 3.0f;
		FxGeometry.puff(buffer, cam, light, upward, px, floorUnder(level, px, floor, pz) + 0.15, pz,
				r * 2.2f * (1.0f + u), DUST, DUST_DEEP, 0.45f * (1.0f - u) * alpha, 10);
	}
}

/**
 * Drives a landslide front outward from the pinned origin, eased over SLIDE_RUN. The front is a
 * crest of ridge spans with a dust plume, rocks riding the front and tilted slabs left behind it.
 * Each target is buried at the moment the front reaches its distance, for 9 units. The whole
 * effect fades from age 24 to the VORTEX duration.
 */
private static void landslide(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float life = Fx.Archetype.VORTEX.duration;
	float alpha = glare(progress, fade) * (1.0f - smooth((age - 24.0f) / (life - 24.0f)));
	if (alpha < 0.01f) return;
	double[] pin = pin(level, "rock.landslide", at, yaw);
	Vec3 origin = new Vec3(pin[0], pin[1], pin[2]);
	double reach = SLIDE_REACH + 2.0;
	if (!FxGeometry.visible(origin.x - reach, origin.y - 4.0, origin.z - reach,
			origin.x + reach, origin.y + 5.0, origin.z + reach)) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	// In first person the front starts 1.6 out instead of 0.9, keeping it clear of the camera. It
	// ends just past SLIDE_REACH.
	double near = ownEyes(caster) ? 1.6 : 0.9;
	double far = SLIDE_REACH * 1.03;
	double floor = floorUnder(level, origin.x, origin.y, origin.z);
	float run = ease(Math.min(1.0f, age / SLIDE_RUN));
	double front = near + (far - near) * run;
	// The bank starts 0.72 high and settles to 0.42 as the run completes.
	float bank = 0.42f + 0.30f * (1.0f - run);
	int seed = FxAbilities.ANCHOR_ID_LIVE * 1201 + 17;
	Vec3[] crest = new Vec3[SLIDE_NODES];
	Vec3[] outs = new Vec3[SLIDE_NODES];
	for (int n = 0; n < SLIDE_NODES; n++) {
		float lane = n / (float) (SLIDE_NODES - 1) * 2.0f - 1.0f;
		double ang = yaw + lane * SLIDE_HALF_ANGLE;
		// Edge lanes sit 5% short of the centre lane, so the front bows slightly back at its ends.
		// Jitter of plus or minus 0.225 grows as the run advances.
		double d = front * (1.0 - 0.05 * lane * lane) + (hash(n, seed, 1) - 0.5) * 0.45 * run;
		Vec3 out = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
		double x = origin.x + out.x * d, z = origin.z + out.z * d;
		crest[n] = new Vec3(x, floorUnder(level, x, floor, z) + 0.02, z);
		outs[n] = out;
	}
	Vec3 rise = new Vec3(0, bank, 0);
	for (int n = 0; n + 1 < SLIDE_NODES; n++) {
		FxGeometry.ridgeSpan(buffer, cam, crest[n], crest[n + 1], outs[n].scale(0.9), outs[n + 1].scale(0.9),
				rise, rise, GRANITE_PALE, DUST_DEEP, 0.78f * alpha, 0.78f * alpha);
	}
	// The plume fades from age 8 to 18 and is skipped once it is nearly invisible.
	float plume = 0.32f * (1.0f - smooth((age - 8.0f) / 10.0f)) * alpha;
	if (plume > 0.01f) {
		Vec3[] dust = new Vec3[SLIDE_NODES];
		float[] widths = new float[SLIDE_NODES];
		int[] colors = new int[SLIDE_NODES];
		float[] alphas = new float[SLIDE_NODES];
		for (int n = 0; n < SLIDE_NODES; n++) {
			dust[n] = crest[n].add(0, bank + 0.55, 0);
			widths[n] = 1.5f;
			colors[n] = DUST;
			alphas[n] = plume * (0.6f + 0.4f * hash(n, seed, 10));
		}
		FxGeometry.softStrand(buffer, cam, light, upward, dust, widths, colors, alphas);
	}
	for (int i = 0; i < SLIDE_ROCKS; i++) {
		// Rock lanes are spread in order with up to one lane-width of jitter. Rocks that would
		// fall inside the near distance are skipped.
		float lane = (i + hash(i, seed, 2)) / (float) SLIDE_ROCKS * 2.0f - 1.0f;
		double ang = yaw + lane * SLIDE_HALF_ANGLE * 0.97;
		double d = front * (1.0 - 0.05 * lane * lane) + (hash(i, seed, 3) - 0.35) * 0.7;
		if (d < near) continue;
		double x = origin.x - Math.sin(ang) * d, z = origin.z + Math.cos(ang) * d;
		float r = (0.30f + 0.25f * hash(i, seed, 4)) * zoom;
		// Rocks hop while the front moves, and the hop dies away as run reaches 1.
		double hop = (1.0f - run) * Math.abs(Math.sin(age * 0.9 + i * 1.7)) * 0.35;
		Vec3 c = new Vec3(x, floorUnder(level, x, floor, z) + r + bank * 0.55 + hop, z);
		lump(buffer, cam, c, r, r * 0.85f, r * 0.95f, 0.30f, seed * 37L + i, ang, d / r,
				GRANITE, GRANITE_DARK, 0.90f * alpha);
	}
	for (int i = 0; i < SLIDE_SLABS; i++) {
		double ang = yaw + (hash(i, seed, 5) * 2 - 1) * SLIDE_HALF_ANGLE * 0.9;
		// Slabs lie between 30% and 85% of the way from near to the current front, so they trail
		// behind it. They tilt less once the run has settled.
		double d = near + (front - near) * (0.3 + 0.55 * hash(i, seed, 6));
		if (d < near + 0.3) continue;
		double x = origin.x - Math.sin(ang) * d, z = origin.z + Math.cos(ang) * d;
		float hx = (0.45f + 0.30f * hash(i, seed, 7)) * zoom;
		float hz = (0.40f + 0.30f * hash(i, seed, 8)) * zoom;
		double tilt = (0.2 + 0.35 * hash(i, seed, 9)) * (0.4 + 0.6 * (1.0f - run));
		Vec3 c = new Vec3(x, floorUnder(level, x, floor, z) + 0.1 + hz * Math.sin(tilt) * 0.5, z);
		lump(buffer, cam, c, hx, 0.11f, hz, 0.15f, seed * 41L + i, ang, tilt,
				GRANITE, GRANITE_DARK, 0.82f * alpha);
	}
	int[] ids = FxAbilities.TARGET_IDS_LIVE;
	float sub = FxClock.subTick();
	int shown = 0;
	for (int i = 0; i < ids.length && shown < MAX_STRUCK; i++) {
		Entity foe = ids[i] == FxAbilities.ANCHOR_ID_LIVE ? null : live(level, ids[i]);
		if (foe == null) continue;
		shown++;
		Vec3 feet = foe.getPosition(sub);
		double dist = Math.hypot(feet.x - origin.x, feet.z - origin.z);
		// easeInverse undoes the front's easing, giving the time the front reaches a target. A
		// target halfway out gives u = 0.5, then 1 - cbrt(0.5) ≈ 0.206, so it is hit at 8 * 0.206
		// ≈ 1.65.
		float reached = SLIDE_RUN * easeInverse((dist - near) / (far - near));
		float k = (age - reached) / 9.0f;
		if (k <= 0.0f || k >= 1.0f) continue;
		float fw = Math.max(0.5f, foe.getBbWidth());
		float r = (0.28f + 0.10f * Mth.clamp(fw / 0.6f, 1.0f, 3.0f)) * zoom;
		// A target standing exactly on the origin has no heading, so the yaw is used.
		Vec3 heading = flat(feet.x - origin.x, feet.z - origin.z);
		if (heading == null) heading = forward(yaw);
		Vec3 lateral = new Vec3(-heading.z, 0, heading.x);
		double g = floorUnder(level, feet.x, feet.y, feet.z);
		double turn = Math.atan2(-heading.x, heading.z);
		for (int h = -1; h <= 1; h += 2) {
			// Two rocks pile against the back of the target's feet, one on each side. Each is kept
			// at least one radius above the floor.
			Vec3 c = new Vec3(feet.x - heading.x * fw * 0.45 + lateral.x * h * fw * 0.35,
					Math.max(g + r, feet.y - r * 0.5),
					feet.z - heading.z * fw * 0.45 + lateral.z * h * fw * 0.35);
			lump(buffer, cam, c, r, r * 0.85f, r * 0.95f, 0.30f, foe.getId() * 19L + h, turn, age * 0.5 + h,
					GRANITE, GRANITE_DARK, 0.90f * (1.0f - k * k) * alpha);
		}
		FxGeometry.puff(buffer, cam, light, upward, feet.x, g + 0.3, feet.z, fw * (0.8f + k),
				DUST, DUST_DEEP, 0.50f * (1.0f - k) * alpha, 12);
	}
}

/**
 * Runs in two modes. When the anchor is a Player, it raises the bastion: it records or reuses a
 * BASTION_SEEN entry, outcrops erupt from the centre outward with dust and chips, and an amber
 * edge ring appears if the radius is exact. For any other anchor it looks up a recent record, or
 * falls back to the cast point and BASTION_MIN, grows outcrops with random delays, and grinds
 * enemies inside the zone.
 */
private static void seismicBastion(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	boolean raise = anchor instanceof Player;
	// For a non-player anchor, the effect draws nothing while the anchor's tickCount minus the
	// effect's age is under 6.
	if (!raise && anchor != null && anchor.tickCount - age < 6.0f) return;
	double[] seen = raise ? bastionRaised(level, anchor, at) : bastionFound(level, at);
	Vec3 center = seen != null ? new Vec3(seen[0], at.y, seen[1]) : at;
	// Without a record the centre is the cast point and the radius is BASTION_MIN. exact is then
	// false, so no edge ring is drawn.
	double radius = seen != null ? seen[2] : BASTION_MIN;
	boolean exact = seen != null && seen[4] > 0.5;
	double reach = radius + 1.5;
	if (!FxGeometry.visible(center.x - reach, center.y - 3.0, center.z - reach,
			center.x + reach, center.y + BASTION_HEIGHT + 3.0, center.z + reach)) return;
	double floor = floorUnder(level, center.x, center.y, center.z);
	// The seed comes from the centre's quarter-block cells. Both modes read the same stored
	// centre, so they produce the same outcrop layout.
	int seed = Mth.floor(center.x * 4.0) * 73856093 ^ Mth.floor(center.z * 4.0) * 19349663;
	Minecraft mc = Minecraft.getInstance();
	// In first person the viewer's position is used to skip outcrops within 1.6 blocks on both
	// axes.
	boolean firstPerson = mc.player != null && SelfView.bodyHidden(mc);
	Vec3 viewer = mc.player != null ? mc.player.getPosition(FxClock.subTick()) : center;
	double spin = hash(1, seed, 71) * Math.PI * 2;
	for (int i = 0; i < OUTCROPS; i++) {
		// Each outcrop turns a further 2.399963 rad. The radius grows with the square root of the
		// index, so equal index steps cover about equal areas. For radius 12.8, the first outcrop
		// sits about 3.6 out and the last about 12.2.
		double a = spin + i * 2.399963;
		double r = OUTCROP_INNER + (radius - OUTCROP_INNER - 0.5) * Math.sqrt((i + 0.5) / OUTCROPS);
		double ox = Math.cos(a), oz = Math.sin(a);
		double x = center.x + ox * r, z = center.z + oz * r;
		// Skip outcrops that would poke through the first-person camera.
		if (firstPerson && Math.abs(x - viewer.x) < 1.6 && Math.abs(z - viewer.z) < 1.6) continue;
		double g = floorUnder(level, x, floor, z);
		float grow;
		if (raise) {
			// When raising, outer outcrops erupt later, up to 6 units after the centre. Each takes
			// 2.5 units to grow and all fade from age 11 to 16.
			float t = age - 0.5f - 6.0f * (float) (r / radius);
			grow = erupt(t / 2.5f) * (1.0f - smooth((age - 11.0f) / 5.0f));
			// While an outcrop bursts out, dust and two chips fly from its foot, one outward and
			// one sideways.
			if (t > 0.0f && t < 4.0f) {
				float k = t / 4.0f;
				Vec3 foot = new Vec3(x, g + 0.1, z);
				FxGeometry.puff(buffer, cam, light, upward, x, g + 0.25, z, 0.6f + 0.6f * k,
						DUST, DUST_DEEP, 0.50f * (1.0f - k) * glare, 10);
				chip(buffer, cam, foot, ox, oz, 0.9, 1.0, k, 0.07f, 0.90f * glare);
				chip(buffer, cam, foot, -oz, ox, 0.7, 0.8, k, 0.06f, 0.90f * glare);
			}
		} else {
			// In the non-player mode each outcrop starts after a random delay of up to 1.2, grows
			// over 1.8 and fades from age 10 to 16.
			float t = age - hash(i, seed, 72) * 1.2f;
			grow = erupt(t / 1.8f) * (1.0f - smooth((age - 10.0f) / 6.0f));
		}
		if (grow <= 0.01f) continue;
		// Outcrops near the centre are taller: the height factor falls from 1.2 at the centre to
		// 0.8 at the rim.
		float tall = (0.9f + 0.9f * hash(i, seed, 73)) * (1.2f - 0.4f * (float) (r / radius));
		outcrop(buffer, cam, light, upward, new Vec3(x, g, z), ox, oz, tall * grow,
				0.13f + 0.06f * hash(i, seed, 74), i, seed, glare);
	}
	if (exact) {
		// When raising, the ring fades in from age 5 to 7 and out from 11 to 16. In the other mode
		// it fades from 0.5 to nothing over the first 10 units.
		float ring = raise
				? 0.60f * smooth((age - 5.0f) / 2.0f) * (1.0f - smooth((age - 11.0f) / 5.0f))
				: 0.50f * (1.0f - smooth(age / 10.0f));
		edge(buffer, cam, level, center, floor, radius, ring * glare);
	}
	if (raise) return;
	// Only the non-player mode grinds. It uses the original cast point as the zone centre and
	// keeps the BASTION_GRIND nearest enemies.
	List<LivingEntity> struck = foesInZone(level, at, radius, BASTION_GRIND);
	for (LivingEntity foe : struck) grind(buffer, cam, light, upward, level, foe, age, glare);
}

/**
 * Draws a cluster of three crystals and a glow at its base. The central crystal leans outward by
 * 0.18. Two flank crystals sit out to each side along the direction perpendicular to the outward
 * one, lean 0.40, and are 55% to 70% as long and 72% as thick.
 */
private static void outcrop(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 base,
		double ox, double oz, float height, float girth, int id, int seed, float alpha) {
	double sx = -oz, sz = ox;
	for (int k = 0; k < 3; k++) {
		float fan = k == 0 ? 0.0f : (k == 1 ? 1.0f : -1.0f) * (0.5f + 0.2f * hash(id, k, seed));
		float lean = k == 0 ? 0.18f : 0.40f;
		Vec3 dir = new Vec3(ox * lean + sx * fan * 0.6, 1.0, oz * lean + sz * fan * 0.6).normalize();
		Vec3 root = base.add(sx * fan * girth * 1.3, -0.05, sz * fan * girth * 1.3);
		float len = height * (k == 0 ? 1.0f : 0.55f + 0.15f * hash(id, k + 3, seed));
		crystal(buffer, cam, root, dir, len, girth * (k == 0 ? 1.0f : 0.72f), 0.66f * alpha);
	}
	FxGeometry.puff(buffer, cam, light, upward, base.x, base.y + 0.15, base.z,
			girth * 3.2f + height * 0.25f, AMBER, AMBER_DEEP, 0.32f * alpha, 10);
}

/**
 * Jabs three crystals up around an enemy's feet, leaning inward toward it. They erupt over 1.4
 * units, and from age 8 to 12 they shrink by up to 40%, fade out and throw chips from 60% of their
 * length. An amber flash fades over the first 4 units.
 */
private static void grind(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, ClientLevel level,
		LivingEntity foe, float age, float alpha) {
	Vec3 feet = foe.getPosition(FxClock.subTick());
	double g = floorUnder(level, feet.x, feet.y, feet.z);
	float fw = Math.max(0.5f, foe.getBbWidth());
	float fh = Math.max(0.5f, foe.getBbHeight());
	float jab = erupt(age / 1.4f);
	float shatter = smooth((age - 8.0f) / 4.0f);
	int id = foe.getId();
	for (int k = 0; k < 3; k++) {
		double ang = id * 0.9 + k * 1.9 + hash(k, id, 81) * 1.2;
		double cx = Math.cos(ang), cz = Math.sin(ang);
		Vec3 root = new Vec3(feet.x + cx * fw * 0.62, g - 0.05, feet.z + cz * fw * 0.62);
		Vec3 dir = new Vec3(-cx * 0.5, 1.0, -cz * 0.5).normalize();
		float len = Math.max(0.7f, fh * 0.55f) * (0.75f + 0.35f * hash(k, id, 82))
				* jab * (1.0f - 0.4f * shatter);
		crystal(buffer, cam, root, dir, len, 0.10f + 0.06f * fw, 0.75f * alpha * (1.0f - shatter));
		if (shatter > 0.0f) chip(buffer, cam, root.add(dir.scale(len * 0.6)), cx, cz,
				0.9 * fw + 0.4, 0.7, shatter, 0.06f, 0.90f * alpha);
	}
	float flash = 1.0f - smooth(age / 4.0f);
	if (flash > 0.01f) FxGeometry.puff(buffer, cam, light, upward, feet.x, g + 0.25, feet.z, fw * 1.4f,
			AMBER, AMBER_DEEP, 0.45f * flash * alpha, 12);
}

/**
 * Returns a record raised within the last 40 game ticks within 0.75 blocks of the cast point, so
 * every frame of one raise reuses the same entry. Otherwise it fills the next ring slot with the
 * current tick. Rank is read only when the caster is the local player. Any other caster gets
 * BASTION_MIN with the exact flag cleared. The slot array itself is returned and is later
 * overwritten in place.
 */
private static double[] bastionRaised(ClientLevel level, Entity caster, Vec3 at) {
	long now = level.getGameTime();
	for (double[] seen : BASTION_SEEN) {
		if (now - seen[3] < 40.0 && Math.abs(seen[0] - at.x) < 0.75 && Math.abs(seen[1] - at.z) < 0.75) return seen;
	}
	int rank = caster == Minecraft.getInstance().player ? CombatClientState.rank(BASTION_NODE) : 0;
	double[] seen = BASTION_SEEN[bastionNext];
	bastionNext = (bastionNext + 1) % BASTIONS;
	seen[0] = at.x;
	seen[1] = at.z;
	seen[2] = rank > 0 ? BASTION_BASE + BASTION_PER_RANK * rank : BASTION_MIN;
	seen[3] = now;
	seen[4] = rank > 0 ? 1.0 : 0.0;
	return seen;
}

/**
 * Finds a record raised within BASTION_LIFE game ticks whose centre is within 1.5 blocks of the
 * cast point, or returns null. The looser tolerance lets a cast point that drifted slightly still
 * match.
 */
private static double[] bastionFound(ClientLevel level, Vec3 at) {
	long now = level.getGameTime();
	for (double[] seen : BASTION_SEEN) {
		if (now - seen[3] < BASTION_LIFE && Math.abs(seen[0] - at.x) < 1.5 && Math.abs(seen[1] - at.z) < 1.5) return seen;
	}
	return null;
}

/**
 * Collects live Enemy entities inside a vertical cylinder of the given radius. It reaches from 1
 * below the centre's height up to BASTION_HEIGHT above, with the box only narrowing the search.
 * Results are sorted by 3D distance from the centre and cut to max.
 */
private static List<LivingEntity> foesInZone(ClientLevel level, Vec3 c, double radius, int max) {
	AABB box = new AABB(c.x - radius, c.y - 1.0, c.z - radius, c.x + radius, c.y + BASTION_HEIGHT + 1.0, c.z + radius);
	double r2 = radius * radius;
	List<LivingEntity> in = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
			e -> e.isAlive() && e instanceof Enemy
					&& (e.getX() - c.x) * (e.getX() - c.x) + (e.getZ() - c.z) * (e.getZ() - c.z) <= r2
					&& e.getY() - c.y >= -1.0 && e.getY() - c.y <= BASTION_HEIGHT));
	in.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
	return in.size() > max ? in.subList(0, max) : in;
}

/**
 * Needs a live target. A stone palm rises from 0.9k below the ground under the target over 3
 * units. Four fingers on the far side curl back toward the caster from age 1.5, with the thumb
 * opposite, and squeeze from 5.5 with a tremble, an amber crack and chips. From 11.5 everything
 * crumbles and sinks, and two plates fly from the grip to the caster during ages 6 to 11.2.
 */
private static void crushingGrip(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	Entity foe = live(level, FxAbilities.TARGET_ID_LIVE);
	if (foe == null) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	boolean own = ownEyes(caster);
	float sub = FxClock.subTick();
	Vec3 feet = foe.getPosition(sub);
	float fw = Math.max(0.6f, foe.getBbWidth());
	float fh = Math.max(0.8f, foe.getBbHeight());
	// k scales the hand to the larger of width / 0.6 and height / 1.8, clamped to 1 to 3. A
	// 1.2-wide, 1.8-tall target gives k = 2.
	float k = Mth.clamp(Math.max(fw / 0.6f, fh / 1.8f), 1.0f, 3.0f);
	double ground = floorUnder(level, feet.x, feet.y, feet.z);
	Vec3 from = caster != null ? caster.getPosition(sub) : at;
	Vec3 dir = flat(feet.x - from.x, feet.z - from.z);
	if (dir == null) dir = forward(yaw);
	Vec3 side = new Vec3(-dir.z, 0, dir.x);
	double pad = 3.0 * k;
	if (!FxGeometry.visible(Math.min(from.x, feet.x) - pad, ground - 2.0, Math.min(from.z, feet.z) - pad,
			Math.max(from.x, feet.x) + pad, ground + fh + 3.0, Math.max(from.z, feet.z) + pad)) return;
	float rise = ease(Mth.clamp(age / 3.0f, 0.0f, 1.0f));
	float close = smooth((age - 1.5f) / 4.0f);
	float squeeze = smooth((age - 5.5f) / 1.5f)
			* (1.0f - smooth((age - 11.0f) / 3.0f));
	float crumble = smooth((age - 11.5f) / 4.5f);
	float alpha = glare * (1.0f - crumble);
	double heading = Math.atan2(-dir.x, dir.z);
	float half = fw * 0.75f + 0.15f;
	// sink starts at -0.9k, so the palm begins buried. It reaches 0 as rise completes at age 3,
	// then drops another 0.5 as the hand crumbles.
	double sink = -0.9 * k * (1.0f - rise) - 0.5 * crumble;
	Vec3 palm = new Vec3(feet.x, ground + 0.1 * k + sink, feet.z);
	int seed = foe.getId() * 131 + 3;
	lump(buffer, cam, palm, half, 0.16f * k, half * 0.85f, 0.20f, seed,
			heading, 0, GRANITE, GRANITE_DARK, 0.85f * alpha);
	double reachUp = fh * 0.78;
	// curl is 1 when closed. The squeeze adds 12% plus a 0.03 tremble at four times the age.
	float curl = close * (1.0f + 0.12f * squeeze) + 0.03f * squeeze * Mth.sin(age * 4.0f);
	Vec3 back = dir.scale(-1);
	for (int f = 0; f < 4; f++) {
		// The two middle fingers are full length. The outer two are 88%.
		float inner = f == 1 || f == 2 ? 1.0f : 0.88f;
		// Finger roots sit on the palm's far edge at (f - 1.5) * half * 0.48 sideways: -1.5, -0.5,
		// 0.5 and 1.5 steps. Each finger bends toward `back`, back over the palm.
		Vec3 base = palm.add(dir.scale(half * 0.8)).add(side.scale((f - 1.5) * half * 0.48)).add(0, 0.08 * k, 0);
		finger(buffer, cam, base, back, reachUp * inner, 0.12f * k * inner, curl, seed + f, alpha);
	}
	// The thumb roots on the near edge, offset to one side, and bends the other way, along dir. It
	// curls 90% as far.
	Vec3 thumb = palm.subtract(dir.scale(half * 0.8)).add(side.scale(half * 0.32)).add(0, 0.08 * k, 0);
	finger(buffer, cam, thumb, dir, reachUp * 0.55, 0.14f * k, curl * 0.9f, seed + 9, alpha);
	if (squeeze > 0.02f) {
		FxGeometry.bolt(buffer, cam, light, upward, palm.add(side.scale(-half * 0.9)).add(0, 0.18 * k, 0),
				palm.add(side.scale(half * 0.9)).add(0, 0.18 * k, 0), seed * 3L, 0.05f * k,
				AMBER, 0.90f * squeeze * alpha, 5, 0.18 * k, 2.0);
		for (int j = 0; j < 3; j++) {
			// Each of the three gap chips loops every 3 units, offset by one unit from the next.
			float cycle = (age - 5.5f + j) / 3.0f;
			float kk = cycle - Mth.floor(cycle);
			Vec3 gap = palm.add(dir.scale(half * 0.6)).add(side.scale((j - 1) * half * 0.5)).add(0, reachUp * 0.6, 0);
			chip(buffer, cam, gap, dir.x * 0.4 + side.x * (j - 1) * 0.6, dir.z * 0.4 + side.z * (j - 1) * 0.6,
					0.8 * k, 0.8 * k, kk, 0.06f * k, 0.90f * squeeze * alpha);
		}
	}
	// The flying plates need the caster as their destination. Without one, the routine stops after
	// the hand.
	if (caster == null) return;
	// In first person the plates fly to a point 1.6 ahead of the eye and 0.6 below it, so they
	// arrive in view. Otherwise they fly to the caster's chest.
	Vec3 to = own ? caster.getEyePosition(sub).add(forward(FxAbilities.ANCHOR_YAW_LIVE).scale(1.6)).add(0, -0.6, 0)
			: AuraProcFx.chest(caster);
	for (int j = 0; j < 2; j++) {
		float u = (age - 6.0f - j * 1.2f) / 4.0f;
		if (u <= 0.0f || u >= 1.0f) continue;
		Vec3 start = palm.add(0, reachUp * 0.7, 0).add(side.scale((j - 0.5) * half));
		float e = smooth(u);
		Vec3 pos = arc(start, to, 0.9, e);
		double spin = age * 0.9 + j * 2.0;
		float a = glare * (u < 0.8f ? 1.0f : (1.0f - u) / 0.2f);
		FxGeometry.plate(buffer, cam, pos, UP, new Vec3(Math.cos(spin), 0, Math.sin(spin)),
				0.26f * zoom, 0.08f * zoom, 0.06f * zoom, 6, GRANITE_PALE, AMBER, 0.90f * a);
		Vec3 behind = arc(start, to, 0.9, Math.max(0.0f, e - 0.20f));
		FxGeometry.ribbon(buffer, cam, light, upward, new Vec3[]{behind, pos}, 0.02f * zoom, 0.24f * zoom,
				DUST_DEEP, AMBER, 0f, 0.50f * a);
	}
}

/**
 * Builds a finger from three tapered cylinder segments with a knuckle lump at the start of each.
 * phi adds each segment's share of GRIP_CURL * curl, so at curl 1 the segment directions turn to
 * 0.575, 1.38 and 2.3 rad from straight up toward `toward`. Radii shrink 18% per segment and the
 * tip narrows to 60%.
 */
private static void finger(VertexConsumer buffer, Vec3 cam, Vec3 base, Vec3 toward, double length, float r,
		float curl, long seed, float alpha) {
	double phi = 0;
	double turn = Math.atan2(-toward.x, toward.z);
	Vec3 prev = base;
	for (int j = 0; j < 3; j++) {
		phi += FINGER_BEND[j] * GRIP_CURL * curl;
		Vec3 d = UP.scale(Math.cos(phi)).add(toward.scale(Math.sin(phi)));
		Vec3 next = prev.add(d.scale(length * FINGER_SHARE[j]));
		float r0 = r * (1.0f - 0.18f * j), r1 = r * (1.0f - 0.18f * (j + 1));
		FxGeometry.cylinder(buffer, cam, prev, next, r0, j == 2 ? r1 * 0.6f : r1, 6,
				GRANITE, GRANITE_PALE, 0.85f * alpha, 0.85f * alpha);
		lump(buffer, cam, prev, r0 * 1.2f, r0 * 1.1f, r0 * 1.2f, 0.25f, seed * 5L + j, turn, phi,
				GRANITE, GRANITE_DARK, 0.85f * alpha);
		prev = next;
	}
}

/**
 * For the caster and up to AEGIS_ALLIES allies within AEGIS_REACH, nearest first, a stone plate
 * hops along the ground from the cast point to each ally. A shield then forms on that ally after a
 * delay of half a block per unit. An ally seen as the local player in first person gets the
 * hopping plate but no shield.
 */
private static void aegisOfStone(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	double reach = AEGIS_REACH + 2.0;
	if (!FxGeometry.visible(at.x - reach, at.y - 3.0, at.z - reach,
			at.x + reach, at.y + 5.0, at.z + reach)) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	float sub = FxClock.subTick();
	double floor = floorUnder(level, at.x, at.y, at.z);
	for (LivingEntity ally : alliesNear(level, caster, at, AEGIS_REACH, AEGIS_ALLIES)) {
		Vec3 feet = ally.getPosition(sub);
		double dist = Math.hypot(feet.x - at.x, feet.z - at.z);
		float delay = (float) dist * 0.5f;
		// An ally 4 blocks away has a delay of 2, so the plate crosses while age runs from 0 to 2
		// and the shield starts at 2. Allies within 0.6 get no plate. The 0.5 floor on the divisor
		// keeps near allies from dividing by almost zero.
		float u = age / Math.max(0.5f, delay);
		if (dist > 0.6 && u > 0.0f && u < 1.0f) {
			Vec3 from = new Vec3(at.x, floor + 0.1, at.z);
			Vec3 to = new Vec3(feet.x, floorUnder(level, feet.x, feet.y, feet.z) + 0.1, feet.z);
			// |sin(2 pi u)| makes the plate hop twice on its way, up to 0.45 high.
			Vec3 pos = from.lerp(to, u).add(0, Math.abs(Math.sin(u * Math.PI * 2)) * 0.45, 0);
			FxGeometry.plate(buffer, cam, pos, UP, new Vec3(to.x - from.x, 0, to.z - from.z),
					0.30f, 0.08f, 0.06f, 6, GRANITE_PALE, AMBER, 0.90f * glare);
		}
		if (ownEyes(ally)) continue;
		aegis(buffer, cam, light, upward, level, ally, feet, age - delay, glare);
	}
}

/**
 * Raises three plates around an ally: one in front along the body yaw and two at plus and minus 2
 * rad. They rise from below ground over 4 units, their rim glows brighter from 3 to 4.5 and dims
 * from 9 to 15, and from 15 they fold inward and fade over 7. Dust puffs at their bases for the
 * first 4.5 units.
 */
private static void aegis(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, ClientLevel level,
		LivingEntity ally, Vec3 feet, float t, float alpha) {
	if (t <= 0.0f) return;
	float tall = Math.max(0.6f, ally.getBbHeight());
	float wide = Math.max(0.4f, ally.getBbWidth());
	// Plate size follows the ally's height, at least 0.42. The side plates are 82% of the front
	// one.
	float r = Math.max(0.42f, tall * 0.36f);
	double facing = Math.toRadians(bodyYaw(ally, FxClock.subTick()));
	float rise = ease(Mth.clamp(t / 4.0f, 0.0f, 1.0f));
	float lit = smooth((t - 3.0f) / 1.5f) * (1.0f - smooth((t - 9.0f) / 6.0f));
	float fold = smooth((t - 15.0f) / 7.0f);
	float a = alpha * (1.0f - fold);
	if (a < 0.01f) return;
	double g = floorUnder(level, feet.x, feet.y, feet.z);
	for (int s = 0; s < 3; s++) {
		double ang = facing + (s == 0 ? 0.0 : (s == 1 ? 2.0 : -2.0));
		Vec3 out = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
		float size = s == 0 ? r : r * 0.82f;
		double d = wide * 0.5 + 0.38 - 0.28 * fold;
		// At rise 0 the plate centre sits 1.25 sizes below the ground, so it emerges from the
		// floor as rise goes to 1.
		double y = g + size * 1.05 - (1.0f - rise) * size * 2.3;
		Vec3 c = new Vec3(feet.x + out.x * d, y, feet.z + out.z * d);
		Vec3 face = out.add(0, 0.18, 0).normalize();
		FxGeometry.plate(buffer, cam, c, face, UP, size, 0.07f * size, 0.07f * size, 6,
				GRANITE_PALE, AMBER, 0.80f * a);
		// The glowing rim is traced just in front of the plate face, 2% larger, so it is not
		// hidden by the plate.
		Vec3[] rim = FxGeometry.plateRim(c.add(face.scale(0.075 * size)), face, UP, size * 1.02f, 6);
		float glow = (0.35f + 0.60f * lit) * a;
		FxGeometry.ribbon(buffer, cam, light, upward, rim, 0.07f, 0.07f, AMBER, CITRINE_PALE, glow, glow);
		if (t < 4.5f) FxGeometry.puff(buffer, cam, light, upward, c.x, g + 0.15, c.z,
				size * 0.9f, DUST, DUST_DEEP, 0.45f * (1.0f - t / 4.5f) * alpha, 10);
	}
}

/**
 * Keeps living entities that are the caster or pass isAlly and whose position lies within a sphere
 * of the given reach around the cast point. They are sorted by distance and cut to max. The caster
 * is included even when it is not an ally.
 */
private static List<LivingEntity> alliesNear(ClientLevel level, Entity caster, Vec3 at, double reach, int max) {
	AABB box = new AABB(at.x - reach, at.y - reach, at.z - reach, at.x + reach, at.y + reach, at.z + reach);
	double r2 = reach * reach;
	List<LivingEntity> near = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
			e -> e.isAlive() && (e == caster || isAlly(e))
					&& e.position().distanceToSqr(at) <= r2));
	near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
	return near.size() > max ? near.subList(0, max) : near;
}

/**
 * Counts players, and any AbstractClientEntity that has an owner UUID, as allies.
 */
private static boolean isAlly(LivingEntity e) {
	return e instanceof Player || (e instanceof AbstractClientEntity mon && mon.getOwnerUUID() != null);
}

/**
 * Needs the caster. Seven stones burst from holes behind the caster and fly to slots on an arc of
 * WALL_SPAN radians in front, on two alternating courses. Each holds its slot until u reaches 1.6,
 * then is gone. Once the stones have landed, an amber seam spreads across the top from age 5 and
 * fades from 10 to 16.
 */
private static void stonewall(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	if (caster == null) return;
	float sub = FxClock.subTick();
	boolean own = ownEyes(caster);
	float girth = Math.max(0.6f, caster.getBbWidth());
	float tall = caster.getBbHeight();
	float scale = girth / 0.6f;
	// In third person the radius grows with girth: a 0.6-wide caster gets 0.3 + 0.85 = 1.15. In
	// first person it is fixed at WALL_OWN_EYES.
	float radius = own ? WALL_OWN_EYES : girth * 0.5f + 0.85f * scale;
	float course = (own ? 0.34f : 0.44f) * Math.max(1.0f, tall / 1.8f);
	// First person uses the view yaw, so the wall faces where the camera looks. Otherwise the body
	// yaw is used.
	double facing = Math.toRadians(own ? caster.getViewYRot(sub) : bodyYaw(caster, sub));
	double span = radius + 4.0;
	if (!FxGeometry.visible(at.x - span, at.y - 3.0, at.z - span,
			at.x + span, at.y + tall + 3.0, at.z + span)) return;
	double floor = floorUnder(level, at.x, at.y, at.z);
	Vec3 eye = caster.getEyePosition(sub);
	int seed = caster.getId() * 53 + 1;
	// Each stone's half-width is 47% of the arc spacing between slots, so neighbours nearly touch.
	// With radius 1.15 the spacing is about 0.43 and the half-width about 0.20.
	float half = radius * WALL_SPAN / WALL_STONES * 0.47f;
	float thick = 0.20f * Math.min(scale, 1.6f);
	for (int i = 0; i < WALL_STONES; i++) {
		// Slot angles run from about -0.43 to +0.43 of WALL_SPAN around the facing.
		double slotA = facing + ((i + 0.5f) / WALL_STONES - 0.5f) * WALL_SPAN;
		// Holes lie behind the caster, within plus or minus 1.4 rad of the opposite direction.
		// They are 1.1 to 1.9 blocks beyond the wall radius, or 2.4 to 3.2 out in first person.
		double fromA = facing + Math.PI + (hash(i, seed, 1) - 0.5) * 2.8;
		double fromR = (own ? 2.4 : radius + 1.1) + 0.8 * hash(i, seed, 2);
		double hx = at.x - Math.sin(fromA) * fromR, hz = at.z + Math.cos(fromA) * fromR;
		Vec3 hole = new Vec3(hx, floorUnder(level, hx, floor, hz), hz);
		double sx = at.x - Math.sin(slotA) * radius, sz = at.z + Math.cos(slotA) * radius;
		// Even stones sit at half a course height and odd ones at one and a half, which stacks
		// them in two rows.
		Vec3 slot = new Vec3(sx, floorUnder(level, sx, floor, sz) + course * (0.5 + (i & 1)), sz);
		float t = age - hash(i, seed, 3) * 2.5f;
		if (t <= 0.0f) continue;
		// The hole spits dust and two chips during the first 5 units after the stone leaves.
		if (t < 5.0f) {
			float k = t / 5.0f;
			FxGeometry.puff(buffer, cam, light, upward, hole.x, hole.y + 0.2, hole.z,
					(0.4f + 0.5f * k) * scale, DUST, DUST_DEEP, 0.50f * (1.0f - k) * glare, 12);
			double ox = -Math.sin(fromA), oz = Math.cos(fromA);
			chip(buffer, cam, hole.add(0, 0.1, 0), ox - oz * 0.6, oz + ox * 0.6, 0.8, 0.8, k, 0.06f, 0.90f * glare);
			chip(buffer, cam, hole.add(0, 0.1, 0), ox + oz * 0.6, oz - ox * 0.6, 0.7, 0.9, k, 0.06f, 0.90f * glare);
		}
		float u = t / WALL_FLIGHT;
		// A stone flies while u is below 1. From 1 to 1.6 it sits in its slot and fades out, which
		// is 2.7 units at WALL_FLIGHT 4.5.
		if (u >= 1.6f) continue;
		Vec3 pos;
		float a;
		double roll;
		if (u < 1.0f) {
			pos = arc(hole, slot, 1.2 + 0.5 * hash(i, seed, 4), smooth(u));
			a = 1.0f;
			roll = (1.0f - u) * 3.0 * (hash(i, seed, 5) < 0.5f ? -1 : 1);
		} else {
			pos = slot;
			a = 1.0f - (u - 1.0f) / 0.6f;
			roll = 0;
		}
		// In first person, stones passing within 1.5 of the eye are skipped so they do not fill
		// the view.
		if (own && pos.distanceTo(eye) < 1.5) continue;
		lump(buffer, cam, pos, half, course * 0.46f, thick, 0.20f, seed * 31L + i,
				slotA, roll, GRANITE, GRANITE_DARK, 0.82f * a * glare);
	}
	float lock = smooth((age - 5.0f) / 2.0f) * (1.0f - smooth((age - 10.0f) / 6.0f));
	if (lock > 0.01f) {
		// reveal opens the seam outward from the facing over 3 units, from zero width to the full
		// span.
		float reveal = smooth((age - 5.0f) / 3.0f);
		Vec3[] seam = new Vec3[WALL_STONES + 2];
		for (int j = 0; j < seam.length; j++) {
			double a = facing + (j / (float) (seam.length - 1) - 0.5f) * reveal * WALL_SPAN;
			double r = radius + thick + 0.02;
			double x = at.x - Math.sin(a) * r, z = at.z + Math.cos(a) * r;
			seam[j] = new Vec3(x, floorUnder(level, x, floor, z) + course, z);
		}
		FxGeometry.ribbon(buffer, cam, light, upward, seam, 0.12f, 0.12f, AMBER, AMBER,
				0.85f * lock * glare, 0.85f * lock * glare);
	}
}

/**
 * From the pinned launch point, a burst of dust and six hopping pebbles sprays backward over the
 * first 6 units. If the anchor has left the floor by more than 0.3, two spiralling dust streams
 * join the ground to its feet, fading from 5 to 10. In third person, stone boots also form on the
 * anchor's feet, with amber cracks and looping drips.
 */
private static void quakeStomp(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float life = Fx.Archetype.DASH.duration;
	float alpha = glare(progress, fade) * (1.0f - smooth((age - (life - 3.0f)) / 3.0f));
	if (alpha < 0.01f) return;
	double[] pin = pin(level, "rock.quake_stomp", at, yaw);
	Vec3 launch = new Vec3(pin[0], pin[1], pin[2]);
	if (!FxGeometry.visible(Math.min(launch.x, at.x) - 4.0, Math.min(launch.y, at.y) - 3.0, Math.min(launch.z, at.z) - 4.0,
			Math.max(launch.x, at.x) + 4.0, Math.max(launch.y, at.y) + 4.0, Math.max(launch.z, at.z) + 4.0)) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	boolean own = ownEyes(caster);
	float girth = caster != null ? Math.max(0.6f, caster.getBbWidth()) : 0.6f;
	float scale = girth / 0.6f;
	double floor = floorUnder(level, launch.x, launch.y, launch.z);
	int seed = FxAbilities.ANCHOR_ID_LIVE * 307 + 11;
	Vec3 fwd = forward(yaw);
	Vec3 side = right(yaw);
	float k = Math.min(1.0f, age / 6.0f);
	if (k < 1.0f) {
		FxGeometry.puff(buffer, cam, light, upward, launch.x, floor + 0.3, launch.z,
				(0.6f + 0.9f * k) * scale, DUST, DUST_DEEP, 0.55f * (1.0f - k) * alpha, 14);
		for (int j = 0; j < 6; j++) {
			// Debris flies backward, within plus or minus 1.8 rad of the direction opposite the
			// yaw.
			double a = yaw + Math.PI + (hash(j, seed, 1) - 0.5) * 3.6;
			float r = (0.10f + 0.06f * hash(j, seed, 2)) * scale;
			double out = 0.7 + 1.0 * hash(j, seed, 3);
			double hop = 0.5 + 0.4 * hash(j, seed, 4);
			double x = launch.x - Math.sin(a) * out * k, z = launch.z + Math.cos(a) * out * k;
			// Each pebble follows 4k(1 - k), which peaks at its hop height when k is 0.5, and it
			// spins as it goes.
			lump(buffer, cam, new Vec3(x, floor + r + hop * 4.0 * k * (1.0f - k), z), r, r * 0.85f, r, 0.30f,
					seed * 13L + j, a, k * 5.0, GRANITE, GRANITE_DARK, 0.90f * (1.0f - k * k) * alpha);
		}
	}
	// In first person the stream target is lowered 0.6.
	Vec3 feet = own ? at.add(0, -0.6, 0) : at;
	double climb = feet.y - floor;
	float stream = 1.0f - smooth((age - 5.0f) / 5.0f);
	if (climb > 0.3 && stream > 0.01f) {
		Vec3 ground = new Vec3(launch.x, floor, launch.z);
		for (int j = 0; j < 2; j++) {
			Vec3[] pts = new Vec3[8];
			for (int n = 0; n < pts.length; n++) {
				double t = n / (double) (pts.length - 1);
				double phase = j * Math.PI + t * 4.0 + age * 0.6;
				// The two strands run half a turn apart. Their radius shrinks from 0.47 to 0.12
				// (times scale) going up, and their phase advances with age so they swirl.
				double rr = (0.35 * (1.0 - t) + 0.12) * scale;
				pts[n] = ground.lerp(feet, t).add(Math.cos(phase) * rr, 0, Math.sin(phase) * rr);
			}
			FxGeometry.ribbon(buffer, cam, light, upward, pts, 0.32f * scale, 0.08f * scale,
					DUST_DEEP, GRANITE_PALE, 0.55f * stream * alpha, 0.80f * stream * alpha);
		}
	}
	// Boots, cracks and drips are third-person only.
	if (own) return;
	float grow = smooth(age / 3.0f);
	for (int s = -1; s <= 1; s += 2) {
		Vec3 boot = at.add(side.scale(s * 0.13 * scale)).add(fwd.scale(0.03 * scale)).add(0, 0.14 * scale, 0);
		lump(buffer, cam, boot, 0.17f * scale * grow, 0.17f * scale * grow, 0.24f * scale * grow, 0.22f,
				seed + s, yaw, 0, GRANITE, GRANITE_DARK, 0.88f * alpha);
		Vec3 flank = boot.add(side.scale(s * 0.18 * scale));
		FxGeometry.bolt(buffer, cam, light, upward, flank.add(0, 0.12 * scale, 0),
				flank.add(fwd.scale(0.15 * scale)).add(0, -0.12 * scale, 0), seed * 5L + s, 0.035f * scale,
				AMBER, 0.80f * grow * alpha, 3, 0.05 * scale, 2.0);
		for (int j = 0; j < 2; j++) {
			// Drips loop every 4 units, and the right boot's drips run 1.1 units later than the
			// left's. Each drip falls 1.3 * kk² while fading.
			float cycle = (age + j * 2.3f + (s > 0 ? 1.1f : 0)) / 4.0f;
			float kk = cycle - Mth.floor(cycle);
			Vec3 drip = boot.add(side.scale((j - 0.5) * 0.15 * scale)).add(0, -0.15 * scale - 1.3 * kk * kk, 0);
			FxGeometry.shard(buffer, cam, drip.add(0, 0.12, 0), drip, 0.045f * scale, GRANITE, GRANITE_PALE, 0.85f * (1.0f - kk) * grow * alpha);
		}
	}
}

/**
 * Marks a landing. A flat crater lump, spreading dust and three cracks settle out from age 5 to 9.
 * Chunks roll out from the centre over QUAKE_ROLL toward each struck target, or toward random
 * points, leaving furrows, and fade from age 6 to 9. Each struck target then gets dust and chips
 * from 1.5600001 until the STRIKE duration ends.
 */
private static void quakeImpact(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	double floor = floorUnder(level, at.x, at.y, at.z);
	Vec3 land = new Vec3(at.x, floor, at.z);
	double reach = 6.5;
	if (!FxGeometry.visible(land.x - reach, floor - 2.0, land.z - reach,
			land.x + reach, floor + 5.0, land.z + reach)) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	float girth = caster != null ? Math.max(0.6f, caster.getBbWidth()) : 0.6f;
	float scale = girth / 0.6f;
	float life = Fx.Archetype.STRIKE.duration;
	float sub = FxClock.subTick();
	List<Entity> struck = AuraProcFx.targets();
	int seed = FxAbilities.ANCHOR_ID_LIVE * 457 + 23;
	float settle = 1.0f - smooth((age - 5.0f) / 4.0f);
	lump(buffer, cam, land.add(0, 0.07, 0), 0.8f * scale, 0.07f, 0.8f * scale, 0.15f, seed, yaw, 0,
			GRANITE_PALE, GRANITE_DARK, 0.80f * settle * glare);
	FxGeometry.puff(buffer, cam, light, upward, land.x, floor + 0.35, land.z,
			(0.9f + 1.6f * Math.min(1.0f, age / 5.0f)) * scale, DUST, DUST_DEEP, 0.55f * settle * glare, 16);
	for (int j = 0; j < 3; j++) {
		double a = yaw + (hash(j, seed, 4) - 0.5) * 5.4;
		double len = (1.3 + 0.7 * hash(j, seed, 5)) * scale;
		double tx = land.x - Math.sin(a) * len, tz = land.z + Math.cos(a) * len;
		Vec3 tip = new Vec3(tx, floorUnder(level, tx, floor, tz) + 0.04, tz);
		FxGeometry.bolt(buffer, cam, light, upward, land.add(0, 0.04, 0), tip, seed * 9L + j, 0.06f,
				AMBER, 0.85f * settle * glare, 5, 0.22, 2.0);
	}
	// At least QUAKE_CHUNKS chunks and at most MAX_STRUCK. With 2 targets, four chunks are drawn,
	// two aimed and two random. With 7 targets, seven are drawn.
	int chunks = Math.max(QUAKE_CHUNKS, Math.min(struck.size(), MAX_STRUCK));
	float roll = ease(Math.min(1.0f, age / QUAKE_ROLL));
	float gone = 1.0f - smooth((age - 6.0f) / 3.0f);
	for (int c = 0; c < chunks; c++) {
		Entity foe = c < struck.size() ? struck.get(c) : null;
		double tx, tz;
		if (foe != null) {
			Vec3 feet = foe.getPosition(sub);
			Vec3 to = flat(feet.x - land.x, feet.z - land.z);
			// An aimed chunk stops short of the target's near side, at least 0.6 from the centre.
			// A target standing on the centre gets a chunk 0.6 out along the yaw.
			double d = Math.hypot(feet.x - land.x, feet.z - land.z) - foe.getBbWidth() * 0.45;
			if (to == null) { to = forward(yaw); d = 0.6; }
			tx = land.x + to.x * Math.max(0.6, d);
			tz = land.z + to.z * Math.max(0.6, d);
		} else {
			// Spare chunks land within plus or minus 2.5 rad of the yaw, 2.6 to 3.5 blocks out.
			double a = yaw + (hash(c, seed, 1) - 0.5) * 5.0;
			double d = QUAKE_REACH * (0.75 + 0.25 * hash(c, seed, 2));
			tx = land.x - Math.sin(a) * d;
			tz = land.z + Math.cos(a) * d;
		}
		double dx = tx - land.x, dz = tz - land.z;
		double d = Math.sqrt(dx * dx + dz * dz);
		float r = (0.24f + 0.10f * hash(c, seed, 3)) * scale;
		double x = land.x + dx * roll, z = land.z + dz * roll;
		double g = floorUnder(level, x, floor, z);
		// The hop dies away to nothing as roll reaches 1.
		double hop = Math.abs(Math.sin(roll * Math.PI * 1.5)) * 0.3 * (1.0f - roll);
		lump(buffer, cam, new Vec3(x, g + r + hop, z), r, r * 0.85f, r * 0.95f, 0.30f, seed * 17L + c,
				Math.atan2(-dx, dz), d * roll / r, GRANITE, GRANITE_DARK, 0.90f * gone * glare);
		// The furrow starts 15% out from the centre and is drawn only once the chunk has passed
		// that.
		if (roll > 0.15f) {
			Vec3[] furrow = {new Vec3(land.x + dx * 0.15, floor + 0.1, land.z + dz * 0.15),
					new Vec3(x, g + 0.1, z)};
			FxGeometry.ribbon(buffer, cam, light, upward, furrow, r * 0.4f, r * 1.6f,
					DUST_DEEP, DUST, 0f, 0.45f * gone * glare);
		}
	}
	float arrive = 1.5600001f;
	float k = (age - arrive) / (life - arrive);
	if (k <= 0.0f || k >= 1.0f) return;
	int shown = Math.min(struck.size(), MAX_STRUCK);
	for (int i = 0; i < shown; i++) {
		Entity foe = struck.get(i);
		Vec3 feet = foe.getPosition(sub);
		double g = floorUnder(level, feet.x, feet.y - 0.5, feet.z);
		float fw = Math.max(0.5f, foe.getBbWidth());
		float size = Mth.clamp(fw / 0.6f, 1.0f, 3.0f);
		FxGeometry.puff(buffer, cam, light, upward, feet.x, g + 0.25, feet.z, fw * (0.9f + 0.9f * k),
				DUST, DUST_DEEP, 0.50f * (1.0f - k) * glare, 12);
		for (int j = 0; j < 4; j++) {
			double a = j * 1.7 + foe.getId() * 0.9 + hash(j, foe.getId(), 91);
			chip(buffer, cam, new Vec3(feet.x, g + 0.1, feet.z), Math.cos(a) * 0.5, Math.sin(a) * 0.5,
					0.8 * size, 1.4 * size, k, 0.07f * size, 0.90f * glare);
		}
	}
}

/**
 * Slams the ground within a radius from reachFor. An amber blast appears at age 1 and fades from
 * 1.5 to 4.5. Five cracks reach the radius by age 3, and nine plates are thrown up in turn from
 * the centre outward, then drop and puff. Each struck target gets a dust column if airborne and
 * three pebbles falling from its feet. Everything fades from age 11 to 16.
 */
private static void seismicSlam(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	float alpha = glare * (1.0f - smooth((age - 11.0f) / 5.0f));
	if (alpha < 0.01f) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	List<Entity> struck = AuraProcFx.targets();
	// Before reachFor, the struck list must be taken, because unranked casters size the radius
	// from the farthest struck hitbox.
	double radius = reachFor(caster, SLAM_NODE, SLAM_BASE, SLAM_PER_RANK, SLAM_MIN, SLAM_MAX, struck, at);
	double floor = floorUnder(level, at.x, at.y, at.z);
	double reach = radius + 2.0;
	if (!FxGeometry.visible(at.x - reach, floor - 2.0, at.z - reach,
			at.x + reach, floor + 4.0, at.z + reach)) return;
	int seed = FxAbilities.ANCHOR_ID_LIVE * 1913 + 29;
	Vec3 center = new Vec3(at.x, floor, at.z);
	float blow = age < 1.0f ? 0.0f : 1.0f - smooth((age - 1.5f) / 3.0f);
	if (blow > 0.01f) FxGeometry.puff(buffer, cam, light, upward, center.x, floor + 0.3, center.z,
			1.2f * zoom, AMBER, AMBER_DEEP, 0.60f * blow * alpha, 14);
	// smooth((age - 1) / 2) opens the cracks from age 1 and reaches the full radius at age 3.
	float reveal = smooth((age - 1.5f + 0.5f) / 2.0f);
	double len = radius * reveal;
	if (len > 0.3) {
		for (int j = 0; j < 5; j++) {
			double a = (j + hash(j, seed, 1)) / 5.0 * Math.PI * 2;
			double tx = center.x - Math.sin(a) * len, tz = center.z + Math.cos(a) * len;
			Vec3 tip = new Vec3(tx, floorUnder(level, tx, floor, tz) + 0.05, tz);
			FxGeometry.bolt(buffer, cam, light, upward, center.add(0, 0.05, 0), tip,
					seed * 11L + j, 0.07f, AMBER, 0.85f * alpha, 6, 0.4, 2.0);
		}
	}
	// Plates scale with the radius against 6.5: a 5.5 radius gives about 0.85.
	float plateScale = (float) (radius / 6.5);
	double spin = hash(2, seed, 3) * Math.PI * 2;
	for (int i = 0; i < SLAM_PLATES; i++) {
		double heading = spin + i * 2.399963;
		// Plates are placed from SLAM_INNER out to 0.6 inside the radius, with radius growing by
		// the square root of the index and angle stepping 2.399963 rad.
		double r = SLAM_INNER + (radius - SLAM_INNER - 0.6) * Math.sqrt((i + 0.5) / SLAM_PLATES);
		double x = center.x - Math.sin(heading) * r, z = center.z + Math.cos(heading) * r;
		double g = floorUnder(level, x, floor, z);
		// The centre plate lifts at SLAM_HIT and the rim plates up to 1.5 later. Each lift is a
		// half sine lasting SLAM_JOLT.
		float delay = SLAM_HIT + (float) (r / radius) * 1.5f;
		float u = (age - delay) / SLAM_JOLT;
		float lift = u > 0.0f && u < 1.0f ? Mth.sin((float) Math.PI * u) : 0.0f;
		// A plate fades in during the unit before its lift starts.
		float appear = smooth(age - delay + 1.0f);
		float hx = (0.9f + 0.5f * hash(i, seed, 4)) * plateScale;
		float hz = (0.75f + 0.45f * hash(i, seed, 5)) * plateScale;
		double tilt = lift * (0.35 + 0.25 * hash(i, seed, 6));
		Vec3 c = new Vec3(x, g + 0.17 + lift * (0.7 + 0.4 * hash(i, seed, 7)), z);
		lump(buffer, cam, c, hx, 0.17f, hz, 0.14f, seed * 41L + i,
				heading + (hash(i, seed, 8) - 0.5) * 0.6, tilt, GRANITE, GRANITE_DARK, 0.82f * appear * alpha);
		// Dust puffs for 3 units after a plate drops back.
		float since = age - delay - SLAM_JOLT;
		if (since > 0.0f && since < 3.0f) FxGeometry.puff(buffer, cam, light, upward, x, g + 0.2, z,
				(hx + hz) * (0.8f + 0.4f * since / 3.0f), DUST, DUST_DEEP, 0.50f * (1.0f - since / 3.0f) * alpha, 12);
	}
	float sub = FxClock.subTick();
	int shown = Math.min(struck.size(), MAX_STRUCK);
	for (int i = 0; i < shown; i++) {
		Entity foe = struck.get(i);
		Vec3 feet = foe.getPosition(sub);
		double dist = Math.hypot(feet.x - center.x, feet.z - center.z);
		// A target's reaction starts 0.8 after the plate delay for its distance and lasts 7 units.
		// Beyond the radius, the distance term stops at 1.5.
		float k = (age - SLAM_HIT - (float) Math.min(1.0, dist / radius) * 1.5f - 0.8f) / 7.0f;
		if (k <= 0.0f || k >= 1.0f) continue;
		double g = floorUnder(level, feet.x, feet.y - 1.0, feet.z);
		float fw = Math.max(0.5f, foe.getBbWidth());
		float size = Mth.clamp(fw / 0.6f, 1.0f, 3.0f);
		if (feet.y - g > 0.25) FxGeometry.ribbon(buffer, cam, light, upward,
				new Vec3[]{new Vec3(feet.x, g + 0.1, feet.z), feet}, 0.50f * fw, 0.15f * fw,
				DUST_DEEP, GRANITE_PALE, 0.55f * (1.0f - k) * alpha, 0.30f * (1.0f - k) * alpha);
		for (int j = 0; j < 3; j++) {
			double a = j * 2.3 + foe.getId() * 0.7;
			float r = 0.12f * size;
			double y = Math.max(g + r, feet.y - 0.1 - 2.2 * k * k);
			Vec3 c = new Vec3(feet.x + Math.cos(a) * fw * (0.3 + 0.4 * k), y,
					feet.z + Math.sin(a) * fw * (0.3 + 0.4 * k));
			lump(buffer, cam, c, r, r * 0.85f, r, 0.30f, foe.getId() * 23L + j, a, k * 4.0,
					GRANITE, GRANITE_DARK, 0.90f * (1.0f - k) * alpha);
		}
	}
}

/**
 * Tears FALL_TORN stones from the ground around the pinned origin. Ground heaves for the first 2
 * to 8 units. Each stone starts after a delay of 0.5 to 6.5, bursts from its hole with dust and
 * chips, and rises over FALL_RISE on a path bowing outward to a slot around a crag CRAG_ABOVE over
 * the current anchor position. It holds there until u reaches 1.4.
 */
private static void stonefall(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	double[] pin = pin(level, "rock.stonefall", at, yaw);
	Vec3 origin = new Vec3(pin[0], pin[1], pin[2]);
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	double radius = stonefallReach(caster);
	double floor = floorUnder(level, origin.x, origin.y, origin.z);
	// The crag follows the live cast point, while the holes stay at the pinned origin, so stones
	// gather above wherever the anchor now is.
	Vec3 crag = new Vec3(at.x, at.y + CRAG_ABOVE, at.z);
	double reach = radius + 2.0;
	if (!FxGeometry.visible(origin.x - reach, floor - 2.0, origin.z - reach,
			origin.x + reach, crag.y + 3.0, origin.z + reach)) return;
	int seed = FxAbilities.ANCHOR_ID_LIVE * 2459 + 31;
	float heave = 1.0f - smooth((age - 2.0f) / 6.0f);
	if (heave > 0.01f) {
		float lift = smooth(age / 2.0f) * heave;
		lump(buffer, cam, new Vec3(origin.x, floor + 0.1 + 0.3 * lift, origin.z),
				0.9f * zoom, 0.12f, 0.8f * zoom, 0.15f, seed, yaw, 0.25 * lift,
				GRANITE_PALE, GRANITE_DARK, 0.80f * heave * glare);
		FxGeometry.puff(buffer, cam, light, upward, origin.x, floor + 0.3, origin.z, 1.4f * zoom * (1.5f - 0.5f * heave),
				DUST, DUST_DEEP, 0.50f * heave * glare, 14);
	}
	double spin = hash(3, seed, 1) * Math.PI * 2;
	for (int i = 0; i < FALL_TORN; i++) {
		double a = spin + i * 2.399963;
		// Holes spread from 2.2 out to 0.4 inside the radius. With radius 10 they run from about
		// 3.6 to 9.5.
		double r = 2.2 + (radius - 2.6) * Math.sqrt((i + 0.5) / FALL_TORN);
		double x = origin.x - Math.sin(a) * r, z = origin.z + Math.cos(a) * r;
		float t = age - 0.5f - hash(i, seed, 2) * 6.0f;
		if (t <= 0.0f) continue;
		Vec3 hole = new Vec3(x, floorUnder(level, x, floor, z), z);
		if (t < 6.0f) {
			float k = t / 6.0f;
			FxGeometry.puff(buffer, cam, light, upward, hole.x, hole.y + 0.25, hole.z, 0.6f + 0.7f * k,
					DUST, DUST_DEEP, 0.50f * (1.0f - k) * glare, 12);
			for (int j = 0; j < 2; j++) {
				double ca = a + (j - 0.5) * 1.6;
				chip(buffer, cam, hole.add(0, 0.1, 0), -Math.sin(ca), Math.cos(ca), 0.9, 1.0, k, 0.07f, 0.90f * glare);
			}
		}
		float u = t / FALL_RISE;
		// The stone holds at its slot from u 1.0 to 1.4, fading out, which is 3.6 units at
		// FALL_RISE 9.
		if (u >= 1.4f) continue;
		float size = (0.32f + 0.28f * hash(i, seed, 3)) * zoom;
		Vec3 slot = crag.add((hash(i, seed, 4) - 0.5) * 3.2, (hash(i, seed, 5) - 0.5) * 1.2, (hash(i, seed, 6) - 0.5) * 3.2);
		Vec3 rest = hole.add(0, size, 0);
		Vec3 out = new Vec3(-Math.sin(a), 0, Math.cos(a));
		Vec3 pos;
		float shown;
		if (u < 1.0f) {
			float e = ease(u);
			float tail = Math.max(0.0f, e - 0.18f);
			// Midway through its rise a stone bows up to 1.2 blocks outward from the origin. The
			// trailing ribbon follows the same bowed path 0.18 behind.
			pos = rest.lerp(slot, e).add(out.scale(Math.sin(Math.PI * e) * 1.2));
			Vec3 below = rest.lerp(slot, tail).add(out.scale(Math.sin(Math.PI * tail) * 1.2));
			FxGeometry.ribbon(buffer, cam, light, upward, new Vec3[]{below, pos}, 0.04f, size * 1.4f,
					DUST_DEEP, DUST, 0f, 0.50f * glare);
			shown = 1.0f;
		} else {
			pos = slot;
			shown = 1.0f - (u - 1.0f) / 0.4f;
		}
		lump(buffer, cam, pos, size, size * 0.85f, size * 0.95f, 0.30f, seed * 43L + i, a, t * 0.25 + i,
				GRANITE, GRANITE_DARK, 0.90f * shown * glare);
	}
}

/**
 * Drops a boulder onto each struck target, up to MAX_STRUCK. Each starts POISE_ABOVE over the head
 * and splits on hitting 60% of the target's height. Loose boulders also fall from 7 above the
 * ground inside the radius: three of them, or six when nothing was struck.
 */
private static void stonefallWave(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 at,
		float yaw, float zoom, float progress, float fade, float age) {
	ClientLevel level = Minecraft.getInstance().level;
	if (level == null) return;
	float glare = glare(progress, fade);
	if (glare < 0.01f) return;
	Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
	List<Entity> struck = AuraProcFx.targets();
	double radius = reachFor(caster, FALL_NODE, FALL_BASE, 1.0, FALL_MIN, FALL_MAX, struck, at);
	double floor = floorUnder(level, at.x, at.y, at.z);
	double reach = radius + 3.0;
	if (!FxGeometry.visible(at.x - reach, floor - 3.0, at.z - reach,
			at.x + reach, at.y + CRAG_ABOVE + 3.0, at.z + reach)) return;
	float life = Fx.Archetype.STRIKE.duration;
	float sub = FxClock.subTick();
	// The seed comes from the cast point's eighth-of-a-block cells, so the same cast point gives
	// the same landing times and loose positions on every frame.
	int seed = Mth.floor(at.x * 8.0) * 73856093 ^ Mth.floor(at.y * 8.0) * 19349663 ^ Mth.floor(at.z * 8.0) * 83492791;
	int shown = Math.min(struck.size(), MAX_STRUCK);
	for (int i = 0; i < shown; i++) {
		Entity foe = struck.get(i);
		Vec3 feet = foe.getPosition(sub);
		float fh = foe.getBbHeight();
		Vec3 top = new Vec3(feet.x, feet.y + fh + POISE_ABOVE, feet.z);
		Vec3 hit = new Vec3(feet.x, feet.y + fh * 0.6, feet.z);
		double g = floorUnder(level, feet.x, feet.y, feet.z);
		// Each targeted boulder lands 1.2 to 1.8 units in and is sized by poiseSize from the
		// target's width.
		boulderDrop(buffer, cam, light, upward, top, hit, g, age, 1.2f + 0.6f * hash(i, seed, 1), life,
				poiseSize(foe.getBbWidth()), seed * 7L + i, glare);
	}
	int loose = shown == 0 ? 6 : 3;
	for (int i = 0; i < loose; i++) {
		double a = (i + hash(i, seed, 2)) / loose * Math.PI * 2;
		// Loose boulders lie from 3 blocks out to half a block inside the radius, with the square
		// root spreading them by area.
		double r = 3.0 + (radius - 3.5) * Math.sqrt(hash(i, seed, 3));
		double x = at.x - Math.sin(a) * r, z = at.z + Math.cos(a) * r;
		double g = floorUnder(level, x, floor, z);
		float size = 0.5f + 0.3f * hash(i, seed, 4);
		boulderDrop(buffer, cam, light, upward, new Vec3(x, g + 7.0, z),
				new Vec3(x, g + size, z), g, age, 1.5f + 1.5f * hash(i, seed, 5), life, size, seed * 11L + i, glare);
	}
}

/**
 * Before `land`, a boulder falls from top toward hit, starting 35% of the way down and speeding up
 * quadratically with a dust trail. After that it splits into two halves that slide apart and sink
 * to the ground. A dust puff and five debris pieces fly out until max(1.5, life - land) has
 * passed.
 */
private static void boulderDrop(VertexConsumer buffer, Vec3 cam, Vector3f light, Vector3f upward, Vec3 top, Vec3 hit,
		double ground, float t, float land, float life, float size, long seed, float alpha) {
	if (t < land) {
		float u = t / land;
		Vec3 pos = top.lerp(hit, 0.35 + 0.65 * u * u);
		FxGeometry.ribbon(buffer, cam, light, upward, new Vec3[]{pos.add(0, 2.0, 0), pos.add(0, size * 0.6, 0)},
				0.05f, size * 1.3f, DUST_DEEP, DUST, 0f, 0.50f * alpha);
		lump(buffer, cam, pos, size, size * 0.85f, size * 0.95f, 0.30f, seed, seed * 0.37, t * 0.3,
				GRANITE, GRANITE_DARK, 0.92f * alpha);
		return;
	}
	float k = Math.min(1.0f, (t - land) / Math.max(1.5f, life - land));
	if (k >= 1.0f) return;
	float left = 1.0f - k;
	float e = ease(k);
	// The split direction comes from the seed modulo 628, divided by 100, giving an angle below
	// 6.28 in size. It is negative for a negative seed, which still gives a valid direction.
	double spin = (seed % 628) / 100.0;
	for (int h = -1; h <= 1; h += 2) {
		double ox = Math.cos(spin) * h, oz = Math.sin(spin) * h;
		Vec3 c = new Vec3(hit.x + ox * size * (0.4 + 0.9 * e),
				hit.y + (ground + size * 0.5 - hit.y) * e,
				hit.z + oz * size * (0.4 + 0.9 * e));
		lump(buffer, cam, c, size * 0.55f, size * 0.8f, size * 0.9f, 0.30f, seed + h,
				spin, h * 0.6 * k, GRANITE, GRANITE_DARK, 0.90f * left * alpha);
	}
	FxGeometry.puff(buffer, cam, light, upward, hit.x, ground + 0.35, hit.z,
			size * (1.6f + 2.2f * k), DUST, DUST_DEEP, 0.55f * left * alpha, 16);
	// Masking the sign bit gives hash a non-negative salt taken from the long seed.
	int salt = (int) (seed & 0x7FFFFFFF);
	for (int j = 0; j < 5; j++) {
		double a = hash(j, salt, 95) * Math.PI * 2;
		float r = size * (0.18f + 0.10f * hash(j, salt, 96));
		double out = size * (1.0 + 2.4 * k);
		// Debris rises and falls by size * (1.2k - 2.4k²) from the hit height but never goes below
		// the ground plus its radius.
		double y = Math.max(ground + r, hit.y + size * (1.2 * k - 2.4 * k * k));
		Vec3 c = new Vec3(hit.x + Math.cos(a) * out, y, hit.z + Math.sin(a) * out);
		lump(buffer, cam, c, r, r * 0.85f, r, 0.30f, seed * 3L + j, a, k * 6.0,
				GRANITE, GRANITE_DARK, 0.90f * left * alpha);
	}
}

/**
 * Called with no struck targets, so a caster that is not the ranked local player gets FALL_MIN. A
 * ranked local caster gets FALL_BASE + rank.
 */
static double stonefallReach(Entity caster) {
	return reachFor(caster, FALL_NODE, FALL_BASE, 1.0, FALL_MIN, FALL_MAX, List.of(), Vec3.ZERO);
}

/**
 * Maps target width to boulder size at 55% of the width, clamped to 0.45 to 1.2. Width 0.6 gives
 * 0.33, raised to 0.45. Width 2 gives 1.1.
 */
static float poiseSize(float width) {
	return Mth.clamp(Math.max(0.5f, width) * 0.55f, 0.45f, 1.2f);
}

/**
 * When the caster is the local player with rank above zero, it returns base + perRank * rank
 * without applying `most`. Otherwise it starts at `least`, raises it to each struck entity's
 * SustainKit.toHitbox value from `at` plus 0.3, and caps the result at `most`. For slam, a
 * farthest value of 6.8 gives 7.1, and 8 gives 7.5.
 */
private static double reachFor(Entity caster, String node, double base, double perRank, double least,
		double most, List<Entity> struck, Vec3 at) {
	if (caster != null && caster == Minecraft.getInstance().player) {
		int rank = CombatClientState.rank(node);
		if (rank > 0) return base + perRank * rank;
	}
	double reach = least;
	for (Entity e : struck) reach = Math.max(reach, SustainKit.toHitbox(e.getBoundingBox(), at) + 0.3);
	return Math.min(reach, most);
}

// Draws a seeded, roughened box rotated by yaw and roll, shaded per face between dark and color.
private static void lump(VertexConsumer buffer, Vec3 cam, Vec3 c, float hx, float hy, float hz,
		float rough, long seed, double yaw, double roll, int color, int dark, float alpha) {
	// Skips invisible or flat boxes before building any corners.
	if (alpha < 0.01f || hx < 0.001f || hy < 0.001f || hz < 0.001f) return;
	// A java.util.Random seeded the same way gives the same roughness every frame, so a lump keeps
	// its shape as it moves.
	Random r = new Random(seed);
	double cy = Math.cos(yaw), sy = Math.sin(yaw), cr = Math.cos(roll), sr = Math.sin(roll);
	double[] q = new double[24];
	for (int i = 0; i < 8; i++) {
		// Corner i takes its signs from its bits, then scales each half-extent by a factor between
		// 1 - rough and 1 + rough.
		double x = ((i & 1) == 0 ? -hx : hx) * (1 + (r.nextDouble() - 0.5) * 2 * rough);
		double y = ((i & 2) == 0 ? -hy : hy) * (1 + (r.nextDouble() - 0.5) * 2 * rough);
		double z = ((i & 4) == 0 ? -hz : hz) * (1 + (r.nextDouble() - 0.5) * 2 * rough);
		// Roll turns the corner about the local x axis first. Yaw then turns it about the
		// vertical, so local +z ends up along forward(yaw).
		double ty = y * cr - z * sr;
		double tz = y * sr + z * cr;
		q[i * 3] = c.x + x * cy - tz * sy;
		q[i * 3 + 1] = c.y + ty;
		q[i * 3 + 2] = c.z + x * sy + tz * cy;
	}
	for (int f = 0; f < 6; f++) {
		int[] face = LUMP_FACES[f];
		int v0 = face[0] * 3, v1 = face[1] * 3, v2 = face[2] * 3, v3 = face[3] * 3;
		FxGeometry.quadFace(buffer, cam, q[v0], q[v0 + 1], q[v0 + 2], q[v1], q[v1 + 1], q[v1 + 2],
				q[v2], q[v2 + 1], q[v2 + 2], q[v3], q[v3 + 1], q[v3 + 2],
				FxGeometry.lerpColor(dark, color, LUMP_SHADE[f]), alpha);
	}
}

/**
 * Builds a crystal from a shaft and a point. The shaft runs to 72% of the length and tapers to
 * 0.9r. The point runs from there to the tip and tapers to zero. Lengths under 0.04 are skipped.
 */
private static void crystal(VertexConsumer buffer, Vec3 cam, Vec3 base, Vec3 dir, float length, float r, float alpha) {
	if (length < 0.04f || alpha < 0.01f) return;
	Vec3 neck = base.add(dir.scale(length * 0.72));
	Vec3 tip = base.add(dir.scale(length));
	FxGeometry.cylinder(buffer, cam, base, neck, r, r * 0.9f, 6, AMBER_DEEP, CITRINE, alpha, alpha);
	FxGeometry.cylinder(buffer, cam, neck, tip, r * 0.9f, 0f, 6, CITRINE, CITRINE_PALE, alpha, alpha);
}

/**
 * Throws a chip along (dx, dz) scaled by `out`, with height up * (2.2k - 2.6k²). The chip peaks
 * near k = 0.42 at about 0.47 * up and ends 0.4 * up below its start at k = 1. Its tail sits 0.18
 * back along the derivative of the same path, and it fades as 1 - k. It draws only while k is
 * strictly between 0 and 1.
 */
private static void chip(VertexConsumer buffer, Vec3 cam, Vec3 from, double dx, double dz, double out, double up,
		float k, float w, float alpha) {
	if (k <= 0.0f || k >= 1.0f || alpha < 0.01f) return;
	Vec3 pos = from.add(dx * out * k, up * (2.2 * k - 2.6 * k * k), dz * out * k);
	Vec3 vel = new Vec3(dx * out, up * (2.2 - 5.2 * k), dz * out);
	double speed = vel.length();
	// With no velocity the tail would have no direction, so a short vertical stub is used.
	Vec3 tail = speed < 1e-4 ? pos.add(0, 0.15, 0) : pos.subtract(vel.scale(0.18 / speed));
	FxGeometry.shard(buffer, cam, tail, pos, w, GRANITE, GRANITE_PALE, alpha * (1.0f - k));
}

/**
 * Draws the bastion boundary as EDGE_SEGMENTS arcs, each raised 0.06 above the floor found under
 * its own midpoint, so the ring follows uneven ground.
 */
private static void edge(VertexConsumer buffer, Vec3 cam, ClientLevel level, Vec3 c, double floor,
		double radius, float alpha) {
	if (alpha < 0.01f) return;
	for (int k = 0; k < EDGE_SEGMENTS; k++) {
		double a0 = Math.PI * 2 * k / EDGE_SEGMENTS;
		double a1 = Math.PI * 2 * (k + 1) / EDGE_SEGMENTS;
		double mid = (a0 + a1) * 0.5;
		double y = floorUnder(level, c.x + Math.cos(mid) * radius, floor, c.z + Math.sin(mid) * radius);
		FxGeometry.ringArc(buffer, cam, c.x, y + 0.06, c.z, (float) radius, 0.45f, a0, a1, AMBER, alpha, 2);
	}
}

/**
 * Overshoots, then settles: eased growth to 1.12 at u = 1, then back down to 1 by u ≈ 1.67. For
 * example, u = 0.5 gives 1.12 * 0.875 = 0.98.
 */
private static float erupt(float u) {
	if (u <= 0.0f) return 0.0f;
	if (u < 1.0f) return 1.12f * ease(u);
	return 1.0f + 0.12f * Math.max(0.0f, 1.0f - (u - 1.0f) * 1.5f);
}

/**
 * In first person the hand point sits 0.9 ahead of the eye, 0.3 to the right and 0.45 below, using
 * the anchor's look yaw so it stays in view. Otherwise it is 0.45 ahead and 0.38 to the right of
 * the anchor, scaled by zoom, at 70% of the body height.
 */
private static Vec3 hand(Entity caster, Vec3 at, float yaw, float zoom) {
	if (ownEyes(caster)) {
		float look = FxAbilities.ANCHOR_YAW_LIVE;
		return caster.getEyePosition(FxClock.subTick()).add(forward(look).scale(0.9)).add(right(look).scale(0.3)).add(0, -0.45, 0);
	}
	float tall = caster != null ? caster.getBbHeight() : 1.8f * zoom;
	return at.add(forward(yaw).scale(0.45 * zoom)).add(right(yaw).scale(0.38 * zoom)).add(0, tall * 0.7, 0);
}

// Remembers where a cast started, keyed by anchor, effect and yaw, so effects that follow a moving anchor keep their origin.
private static double[] pin(ClientLevel level, String key, Vec3 at, float yaw) {
	int id = FxAbilities.ANCHOR_ID_LIVE;
	// The tag combines the key's hash with the exact bits of the yaw, so any change in yaw creates
	// a new pin.
	int tag = key.hashCode() * 31 + Float.floatToIntBits(yaw);
	long now = level.getGameTime();
	for (int i = 0; i < PINS; i++) {
		// A slot's tick is set only when it is written. A pin therefore lapses PIN_LIFE ticks
		// after creation even if it is still being read, and the next call records the current
		// cast point.
		if (PIN_ID[i] == id && PIN_TAG[i] == tag && now - PIN_TICK[i] < PIN_LIFE) return PIN_AT[i];
	}
	// With no match, the next slot is overwritten in turn whatever its age. Nine live pins in a
	// row would evict the first. The returned array is the slot itself, and index 3 holds the
	// anchor's pitch at that moment.
	int i = pinNext;
	pinNext = (pinNext + 1) % PINS;
	PIN_ID[i] = id;
	PIN_TAG[i] = tag;
	PIN_TICK[i] = now;
	PIN_AT[i][0] = at.x;
	PIN_AT[i][1] = at.y;
	PIN_AT[i][2] = at.z;
	PIN_AT[i][3] = FxAbilities.ANCHOR_PITCH_LIVE;
	return PIN_AT[i];
}

/**
 * Living entities use the body yaw interpolated across the sub-tick. Other entities use their view
 * yaw.
 */
private static float bodyYaw(Entity e, float sub) {
	return e instanceof LivingEntity living ? Mth.rotLerp(sub, living.yBodyRotO, living.yBodyRot) : e.getViewYRot(sub);
}

/**
 * Divides fade by 1 - progress², capped at 1. For example, progress 0.5 and fade 0.6 give 0.6 /
 * 0.75 = 0.8. Once the divisor is 0.02 or less, the result is 0 to avoid dividing by nearly zero.
 */
private static float glare(float progress, float fade) {
	float body = 1.0f - progress * progress;
	return body > 0.02f ? Math.min(1.0f, fade / body) : 0.0f;
}

/**
 * Cubic ease-out: fast start, slow finish. ease(0.5) = 0.875.
 */
private static float ease(float t) {
	return 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
}

/**
 * Exact inverse of ease on [0, 1], with the input clamped first.
 */
private static float easeInverse(double u) {
	return (float) (1.0 - Math.cbrt(1.0 - Mth.clamp(u, 0.0, 1.0)));
}

/**
 * Clamped smoothstep. It returns 0 at or below 0 and 1 at or above 1, which lets callers use
 * smooth((age - a) / b) as a timed fade without clamping it themselves.
 */
private static float smooth(float t) {
	float c = Mth.clamp(t, 0.0f, 1.0f);
	return c * c * (3.0f - 2.0f * c);
}

/**
 * Asks SustainKit.groundNear at nearY, then 5 below, then 5 above. If all three give NaN, nearY is
 * returned so callers always get a number.
 */
private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
	double y = SustainKit.groundNear(level, x, nearY, z);
	if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY - 5.0, z);
	if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY + 5.0, z);
	return Double.isNaN(y) ? nearY : y;
}

private static float hash(int index, int cycle, int salt) {
	return SustainKit.hash(index, cycle, salt);
}

/**
 * Unit horizontal vector for a yaw in radians: yaw 0 gives +z.
 */
private static Vec3 forward(float yaw) {
	return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
}

/**
 * Perpendicular to forward: yaw 0 gives -x.
 */
private static Vec3 right(float yaw) {
	return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
}

/**
 * Normalizes a horizontal offset. It returns null when the offset is under 1e-3, and every caller
 * falls back to the yaw direction.
 */
private static Vec3 flat(double x, double z) {
	double len = Math.sqrt(x * x + z * z);
	return len < 1e-3 ? null : new Vec3(x / len, 0, z / len);
}

/**
 * Horizontal side vector for a direction. For a vertical direction the cross product with UP
 * vanishes, so the x axis is used instead.
 */
private static Vec3 across(Vec3 dir) {
	Vec3 side = dir.cross(UP);
	if (side.lengthSqr() < 1e-6) side = dir.cross(new Vec3(1, 0, 0));
	return side.normalize();
}

/**
 * Linear path with a parabolic rise that is 0 at both ends and exactly `lift` at t = 0.5.
 */
private static Vec3 arc(Vec3 from, Vec3 to, double lift, double t) {
	return from.lerp(to, t).add(0, lift * 4.0 * t * (1.0 - t), 0);
}

/**
 * Negative ids mean no entity. Removed entities count as absent too.
 */
private static Entity live(ClientLevel level, int id) {
	if (id < 0) return null;
	Entity e = level.getEntity(id);
	return e != null && !e.isRemoved() ? e : null;
}

private static boolean ownEyes(Entity e) {
	Minecraft mc = Minecraft.getInstance();
	// True only for the local player when SelfView.hidden reports it hidden. Callers then move
	// geometry ahead of the eye or skip it.
	return e != null && e == mc.player && SelfView.hidden(mc, e);
}

}
