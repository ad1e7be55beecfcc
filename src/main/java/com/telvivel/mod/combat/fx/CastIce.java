/*
 * Renders the ice-family cast effects as client-side geometry. draw maps an ability key to one of
 * twelve per-effect routines, and eternalWinterHold and blizzardStorm draw the sustained parts
 * from a SustainFrame. Each routine resolves the live anchor and target ids from FxAbilities and
 * culls against a padded box with FxGeometry.visible. It then turns age in ticks into eased phases
 * and emits puffs, strands, shards, plates and slabs into the given VertexConsumer. Scatter comes
 * from SustainKit.hash, keyed by indices, ids and salts. Two static maps carry state between
 * frames: ORIGINS pins where a cast began, and STORMS keeps each body's storm centre and radius
 * for the blizzard drawers.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cast effects of the ice family, drawn by ability key.
 */
final class CastIce {
    /**
     * Holds only static drawing code, so the private constructor keeps it from being instantiated.
     */
    private CastIce() {
    }

    /**
     * Packed colours passed as gradient ends to the FxGeometry calls and blended per node with
     * FxGeometry.lerpColor; every effect here draws from this same small set.
     */
    private static final int HOAR = 0xFFA9E2FF;
    private static final int MIST = 0xFFC9E3F6;
    private static final int SNOW = 0xFFF6FAFF;
    private static final int RIME = 0xFFE6F6FF;
    private static final int GLACIER = 0xFF62B6F2;
    private static final int DEEP = 0xFF3170CF;
    private static final int ABYSS = 0xFF183A82;
    /**
     * World up. It serves as the normal for floor plates and as the across vector for sheets that
     * should stand vertical.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * @return whether {@code key} belongs to this family and was rendered.
     */
    static boolean draw(String key, FxStyle s, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 at, float yaw, float sc, float p, float fade, float age) {
        // A null key is rejected before the switch, because switching on a null String throws
        // NullPointerException.
        if (key == null) return false;
        switch (key) {
            case "ice.ice_lance" -> iceLance(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.blizzard" -> blizzard(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.absolute_zero" -> absoluteZero(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.shatterpoint" -> shatterpoint(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.rime_ward" -> rimeWard(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.glacial_spike" -> glacialSpike(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.eternal_winter" -> eternalWinter(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.frost_nova" -> frostNova(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.frost_aegis" -> frostAegis(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.icy_retreat" -> icyRetreat(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.cryoclasm" -> cryoclasm(b, cam, L, U, at, yaw, sc, p, fade, age);
            case "ice.glacial_tomb" -> glacialTomb(b, cam, L, U, at, yaw, sc, p, fade, age);
            // Unknown keys return false so the caller can try another family. Every matched key
            // returns true, even when the effect culled itself or drew nothing.
            default -> {
                return false;
            }
        }
        return true;
    }

    private static final int MAX_STRUCK = 8;

    /**
     * Talent node ids passed to rankOf. Only the local player's purchased ranks in these nodes
     * change an effect's size or reach.
     */
    private static final String LANCE_NODE = "ice.core.ice_lance";
    private static final String BLIZZARD_NODE = "ice.core.blizzard";
    private static final String WARD_NODE = "ice.defensive.rime_ward";
    private static final String ZERO_NODE = "ice.ultimate.absolute_zero";

    /**
     * Slot numbers combined with the caster id into the ORIGINS key as caster << 4 | slot. Each
     * slot must stay below 16, or keys of different slots for one caster would collide.
     */
    private static final int SLOT_WARD = 1;
    private static final int SLOT_RETREAT = 2;
    private static final int SLOT_ZERO = 3;
    private static final int SLOT_TOMB = 4;
    private static final int SLOT_WINTER = 5;

    /**
     * Lance timeline in ticks: the spear forms in hand for LANCE_FORM and flies for LANCE_FLIGHT.
     * The rest of the NOVA duration goes to the falling rime. Lengths are in blocks before the sc
     * scale.
     */
    private static final float LANCE_FORM = 3f;
    private static final float LANCE_FLIGHT = 5f;
    private static final float LANCE_LENGTH = 2.6f;
    private static final double LANCE_MAX = 22.0;
    private static final int WAKE_NODES = 12;
    private static final int WAKE_RIME = 10;
    private static final int LANCE_CHIPS = 6;

    /**
     * Glacial spike timeline: the floor heaves for HEAVE_TICKS and the spike erupts over
     * ERUPT_TICKS after that. Crumbling begins at tick CRUMBLE_AT and runs to the end of the NOVA
     * duration.
     */
    private static final float HEAVE_TICKS = 4f;
    private static final float ERUPT_TICKS = 2f;
    private static final float CRUMBLE_AT = 11f;
    private static final int CRACK_NODES = 7;
    private static final int SPIKE_CHUNKS = 6;

    /**
     * Rime ward: eight pillars on a two-block ring. A crawling frost line reaches each one in
     * about WARD_ARRIVE ticks, and then the pillar rises over WARD_RISE.
     */
    private static final int WARD_PILLARS = 8;
    private static final float WARD_ARRIVE = 4f;
    private static final float WARD_RISE = 3f;
    private static final int CRAWL_NODES = 6;

    /**
     * Frost nova: the ring spreads to NOVA_REACH blocks, with NOVA_LOBES mist lobes of NOVA_NODES
     * nodes each.
     */
    private static final double NOVA_REACH = 3.5;
    private static final int NOVA_LOBES = 9;
    private static final int NOVA_NODES = 7;

    /**
     * AEGIS_STAGGER delays each ally's sheath after the previous one. SHEATH_SHADE is indexed with
     * (ring + column) & 3, so it must keep exactly four entries.
     */
    private static final double AEGIS_REACH = 6.0;
    private static final float AEGIS_STAGGER = 0.6f;
    private static final int SHEATH_COLS = 8;
    private static final int SHEATH_ROWS = 4;
    private static final int SHEATH_SPURS = 6;
    private static final float SHEATH_CLIMB = 5f;
    private static final float[] SHEATH_SHADE = {1.0f, 0.66f, 0.42f, 0.80f};

    /**
     * Icy retreat: flakes take FLAKE_FLIGHT ticks to fly, and the ice sheet is capped at SHEET_MAX
     * blocks of slide.
     */
    private static final float FLAKE_FLIGHT = 4f;
    private static final int SHEET_NODES = 9;
    private static final double SHEET_MAX = 8.0;
    private static final int KICK_CHUNKS = 6;

    /**
     * Shatterpoint: the seed forms over SEED_TICKS, then splinters fly for SPLINTER_FLIGHT.
     * SEED_SPLINTERS is the total, split between frozen targets and loose ones.
     */
    private static final float SEED_TICKS = 3f;
    private static final float SPLINTER_FLIGHT = 3f;
    private static final int SEED_SPLINTERS = 6;

    /**
     * SHARD_FALL is the gravity term, in blocks per tick squared. shatter solves the matching
     * quadratic with it to find when each piece lands.
     */
    private static final int CAGE_BARS = 5;
    private static final float CLASM_AT = 2.5f;
    private static final int CLASM_SHARDS = 10;
    private static final int CLASM_PLATES = 4;
    private static final float SHARD_FALL = 0.04f;

    /**
     * ZERO_FRONT is the number of ticks the freezing front takes to reach full radius. Panes start
     * shattering from ZERO_SHATTER plus up to four ticks.
     */
    private static final float ZERO_FRONT = 10f;
    private static final float ZERO_SHATTER = 22f;
    private static final int ZERO_PANES = 40;
    private static final int TOMB_COLUMNS = 8;
    /**
     * Fountain jets run JET_TICKS from base to landing. The sustained field places one fern per
     * FERN_CELL square within FERN_REACH. The breath plays for BREATH_TICKS out of every
     * BREATH_EVERY.
     */
    private static final int FOUNTAIN_JETS = 7;
    private static final int JET_NODES = 12;
    private static final float JET_TICKS = 16f;
    private static final float FOUNTAIN_HEIGHT = 5f;
    private static final double FOUNTAIN_REACH = 4.0;
    private static final double FERN_CELL = 1.15;
    private static final double FERN_REACH = 3.3;
    private static final float BREATH_EVERY = 40f;
    private static final float BREATH_TICKS = 14f;

    /**
     * STORM_SPIN is the base angular speed, in radians per tick. The arms use it as is, and the
     * streaks use it scaled by their distance from the centre.
     */
    private static final double STORM_AHEAD = 4.0;
    private static final float STORM_HEIGHT = 3.4f;
    private static final float STORM_SPIN = 0.05f;
    private static final int STORM_ARMS = 4;
    private static final int ARM_NODES = 14;
    private static final int STORM_STREAKS = 36;
    private static final int STORM_DRIFTS = 9;
    private static final float TORRENT_TICKS = 5f;
    private static final int TORRENT_STRANDS = 3;
    private static final int TORRENT_NODES = 10;
    private static final int GUST_NODES = 14;

    /**
     * Stores the first position seen for a casting and the tick it began, which is the current
     * tick minus age. The start tick is what tells one casting from the next.
     */
    private record Origin(Vec3 pos, float born) {
    }

    /** Where each cast started, keyed by caster and slot, so the effect stays where it was cast. */
    private static final Map<Long, Origin> ORIGINS = new HashMap<>();

    /** Where each caster's blizzard stands, and when it was last seen. */
    private record Storm(Vec3 center, float radius, float seen) {
    }

    /**
     * Keyed by the body's entity id. An entry is restamped every frame its storm is drawn, and
     * stale entries are pruned only when a new storm is placed.
     */
    private static final Map<Integer, Storm> STORMS = new HashMap<>();

    /**
     * Draws the lance in three overlapping phases keyed on age: formation in the hand, flight out
     * to reach, and a release in which the wake turns into falling rime. Each target's pierce
     * starts when the tip passes its chest.
     */
    private static void iceLance(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                 float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        // Everything below is scaled by glare, so a nearly invisible effect exits before any
        // entity lookup or geometry work.
        if (glare < 0.01f) return;

        float life = Fx.Archetype.NOVA.duration;
        int anchor = FxAbilities.ANCHOR_ID_LIVE;
        Entity caster = live(level, anchor);
        Vec3 fwd = forward(yaw);
        // The spear starts at the right hand: 0.5 ahead, 0.36 to the right and 1.35 up, each
        // multiplied by sc.
        Vec3 hand = at.add(fwd.scale(0.5 * sc)).add(right(yaw).scale(0.36 * sc))
                .add(0, 1.35 * sc, 0);

        // Aim at the struck target if there is one, else along the streamed pitch.
        Entity struck = live(level, FxAbilities.TARGET_ID_LIVE);
        Vec3 dir;
        if (struck != null) {
            dir = AuraProcFx.chest(struck).subtract(hand);
        } else {
            // Without a target, the direction comes from the streamed pitch, clamped to ±1.2
            // radians so it never points straight up or down. The negated sine makes a positive
            // pitch aim downward.
            float pitch = Mth.clamp(FxAbilities.ANCHOR_PITCH_LIVE, -1.2f, 1.2f);
            dir = new Vec3(-Math.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Math.cos(yaw) * Mth.cos(pitch));
        }
        // A zero-length direction, as when the target chest sits at the hand, falls back to the
        // flat forward vector instead of normalising zero.
        dir = dir.lengthSqr() < 1.0e-6 ? fwd : dir.normalize();

        // How far it runs: past the farthest target on the line, at least the ranked range, capped.
        List<Entity> targets = AuraProcFx.targets();
        // Base reach is 10 plus the rank, which is 12 with the fallback. Each target raises it to
        // its distance along the line plus 1.5. Targets behind the hand have negative distances
        // and never lower it. Example: a target 15 ahead gives 16.5, and one 25 ahead is capped at
        // 22.
        double reach = 10.0 + rankOf(caster, LANCE_NODE, 2);
        for (Entity e : targets) reach = Math.max(reach, AuraProcFx.chest(e).subtract(hand).dot(dir) + 1.5);
        reach = Math.min(reach, LANCE_MAX);
        Vec3 end = hand.add(dir.scale(reach));
        // Culls by the box around the whole run, padded by three blocks so bursts at either end
        // are kept.
        if (!FxGeometry.visible(Math.min(hand.x, end.x) - 3, Math.min(hand.y, end.y) - 3,
                Math.min(hand.z, end.z) - 3, Math.max(hand.x, end.x) + 3,
                Math.max(hand.y, end.y) + 3, Math.max(hand.z, end.z) + 3)) return;

        Vec3 side = across(dir);
        // side and vert are unit vectors perpendicular to dir and to each other. They drive the
        // spin, the wake churn and the shard scatter.
        Vec3 vert = side.cross(dir).normalize();
        float formT = LANCE_FORM;
        float flightT = LANCE_FLIGHT;
        float length = LANCE_LENGTH * sc;
        // base is the flight distance added to the spear length. It is at least 0.5, so the
        // divisions by base below never use zero or a negative.
        double base = Math.max(0.5, reach - length);

        // u runs from 0 to 1 during the flight; release runs from 0 to 1 between the end of flight
        // and the end of life.
        float u = Mth.clamp((age - formT) / flightT, 0f, 1f);
        float release = Mth.clamp((age - formT - flightT) / (life - formT - flightT), 0f, 1f);

        // Distance of the tip from the hand: it grows in place while forming, then flies.
        double tipD = u > 0f ? length + base * u : length * smooth(age / formT);

        // The wake trails behind the tip.
        double wake = tipD - length * 0.7;
        // Worked numbers with sc 1 and reach 12: length is 2.6 and base is 9.4. Halfway through
        // the flight, tipD is 2.6 + 4.7 = 7.3, so the wake covers 7.3 − 1.82 = 5.48 from the hand.
        // At u = 1 the tip stands exactly at reach. The wake is skipped until it is longer than
        // 0.3.
        if (wake > 0.3) lanceWake(b, cam, L, U, hand, dir, side, vert, wake, age, release, sc, glare);

        // The lance spins as it flies and fades out at the end of its run.
        if (age < formT + flightT) {
            // The roll turns 0.8 radians per tick. die fades the spear over the last 15% of its
            // flight, from u = 0.85 to 1.
            double spin = age * 0.8;
            Vec3 roll = side.scale(Math.cos(spin)).add(vert.scale(Math.sin(spin)));
            float die = 1f - smooth((u - 0.85f) / 0.15f);
            // The drawn length is capped at tipD, so while forming the shaft never reaches back
            // past the hand.
            javelin(b, cam, L, U, hand.add(dir.scale(tipD)), dir, roll, (float) Math.min(length, tipD),
                    sc, glare * die);
        }

        // Each target is pierced when the tip reaches it.
        int salt = 0;
        // salt counts targets, caps the pierces at eight, and seeds each target's shard scatter.
        for (Entity e : targets) {
            if (salt >= 8) break;
            Vec3 chest = AuraProcFx.chest(e);
            double td = chest.subtract(hand).dot(dir);
            // delay inverts the tip formula: the tip reaches along-line distance td when u = (td −
            // length) / base. Example: td 7.3 with base 9.4 gives u 0.5, so the hit plays from
            // tick 3 + 2.5 = 5.5. Targets closer than the spear length are hit as soon as flight
            // begins.
            float delay = formT + flightT * (float) Mth.clamp((td - length) / base, 0.0, 1.0);
            // Each pierce runs from its own delay to the end of life, so later hits get less time
            // to play out.
            if (age >= delay) pierce(b, cam, L, U, e, chest, dir, side, vert, age - delay,
                    life - delay, salt, glare);
            salt++;
        }
    }

    /** The spear: a frosted head, a shaft and two fins near the tail. */
    private static void javelin(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 tip, Vec3 dir,
                                Vec3 roll, float length, float sc, float alpha) {
        // Skipped when faint or shorter than 0.1. The head is at most 40% of the length and at
        // most 0.7·sc. The neck sits 70% of the head back from the tip; the shaft runs from the
        // rear to the neck, with the head plate in front of it.
        if (alpha < 0.01f || length < 0.1f) return;
        float headLen = Math.min(length * 0.4f, 0.7f * sc);
        Vec3 neck = tip.subtract(dir.scale(headLen * 0.7));
        Vec3 rear = tip.subtract(dir.scale(length));
        FxGeometry.puff(b, cam, L, U, neck.x, neck.y, neck.z, 0.6f * sc, HOAR, GLACIER, 0.4f * alpha, 14);
        FxGeometry.cylinder(b, cam, rear, neck, 0.05f * sc, 0.09f * sc, 6,
                DEEP, GLACIER, 0.85f * alpha, 0.95f * alpha);
        FxGeometry.plate(b, cam, neck, dir, roll, 0.22f * sc, headLen * 0.7f, headLen * 0.3f, 4,
                GLACIER, RIME, 0.95f * alpha);
        Vec3 gripAt = rear.add(dir.scale(length * 0.2));
        // Two fins on opposite sides along roll, set 20% of the length up from the rear and
        // slanting back from the shaft.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 tine = gripAt.add(roll.scale(side * 0.24 * sc)).subtract(dir.scale(0.32 * sc));
            FxGeometry.shard(b, cam, gripAt.add(dir.scale(0.22 * sc)), tine, 0.07f * sc,
                    dir, DEEP, HOAR, 0.85f * alpha);
        }
    }

    /** The wake: a swirling vapour trail during the flight, then rime shards that drop out of it. */
    private static void lanceWake(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 hand,
                                  Vec3 dir, Vec3 side, Vec3 vert, double length, float age, float release,
                                  float sc, float alpha) {
        // The vapour fades as release grows, so after the flight only the rime shards remain.
        float flight = alpha * (1f - release);
        if (flight > 0.01f) {
            Vec3[] nodes = new Vec3[WAKE_NODES];
            float[] wide = new float[WAKE_NODES];
            float[] near = new float[WAKE_NODES];
            int[] hue = new int[WAKE_NODES];
            float[] out = new float[WAKE_NODES];
            float[] in = new float[WAKE_NODES];
            // Node k sits at fraction f of the wake, measured from the hand. The churn swings the
            // trail sideways as a travelling sine. Its amplitude is largest at the hand, zero at
            // the far end, and triples once release reaches 1. Width narrows and opacity rises
            // toward the far end, so the trail is brightest just behind the spear.
            for (int k = 0; k < WAKE_NODES; k++) {
                float f = k / (float) (WAKE_NODES - 1);
                double behind = length * f;
                double churn = Math.sin(behind * 1.7 - age * 0.6) * 0.07 * sc * (1f - f) * (1f + 2f * release);
                nodes[k] = hand.add(dir.scale(behind)).add(side.scale(churn)).add(vert.scale(churn * 0.6));
                wide[k] = (1f - 0.55f * f) * sc * (1f + 0.6f * release);
                near[k] = (0.17f - 0.06f * f) * sc;
                hue[k] = FxGeometry.lerpColor(MIST, HOAR, f);
                out[k] = 0.5f * flight * (0.35f + 0.65f * f);
                in[k] = 0.85f * flight * f;
            }
            // A wide soft pass and a narrow core pass share the same nodes and hues.
            FxGeometry.softStrand(b, cam, L, U, nodes, wide, hue, out);
            FxGeometry.strand(b, cam, L, U, nodes, near, hue, in);
        }

        if (release <= 0f) return;
        // After the flight the trail freezes into rime shards that tumble and fall.
        float t = release * (Fx.Archetype.NOVA.duration - LANCE_FORM - LANCE_FLIGHT);
        // t converts release back to ticks since the flight ended. hold fades the shards by 1 −
        // release², slowly at first and quickly at the end.
        float hold = alpha * (1f - release * release);
        for (int k = 0; k < WAKE_RIME; k++) {
            float f = (k + 0.5f) / WAKE_RIME;
            // Each shard keeps a fixed spot along the wake with hashed side and vertical jitter,
            // then drops by 0.025·t². After 4 ticks that is 0.4 blocks. Its axis tumbles half a
            // radian per tick.
            Vec3 site = hand.add(dir.scale(length * f))
                    .add(side.scale((hash(k, 3, 31) - 0.5) * 0.5 * sc))
                    .add(vert.scale((hash(k, 3, 32) - 0.5) * 0.4 * sc)).add(0, -0.025 * t * t, 0);
            double a = t * 0.5 + k;
            Vec3 axis = side.scale(Math.cos(a)).add(UP.scale(Math.sin(a))).add(dir.scale(0.4)).normalize();
            float r = (0.14f + 0.08f * hash(k, 3, 33)) * sc;
            FxGeometry.shard(b, cam, site.subtract(axis.scale(r)), site.add(axis.scale(r)), 0.06f * sc,
                    dir, GLACIER, RIME, 0.85f * hold);
        }
    }

    /** The hit on one target: a frost burst at the exit side and shards thrown on along the lance's path. */
    private static void pierce(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity e,
                               Vec3 chest, Vec3 dir, Vec3 side, Vec3 vert, float age, float dur,
                               int salt, float alpha) {
        // k is the share of this hit's life used; a non-positive dur counts as finished. size is
        // the target width relative to 0.6, clamped to 1–3, so wider mobs get larger bursts.
        float k = dur > 0f ? Mth.clamp(age / dur, 0f, 1f) : 1f;
        if (k >= 1f) return;
        float size = Mth.clamp(e.getBbWidth() / 0.6f, 1f, 3f);
        float fade = 1f - k;
        // The wound is on the far side of the target: half its width plus 0.1 past the chest,
        // along dir.
        Vec3 wound = chest.add(dir.scale(e.getBbWidth() * 0.5 + 0.1));

        // Frost burst where it broke out of the far side.
        FxGeometry.disc(b, cam, wound, dir, (0.35f + 0.9f * ease(k * 2f)) * size,
                16, RIME, HOAR, 0.75f * fade * fade * alpha, 0f);
        FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, (0.6f + 0.5f * k) * size,
                HOAR, GLACIER, 0.5f * fade * alpha, 14);

        // Shards thrown out of the exit along the lance's direction.
        for (int j = 0; j < 6; j++) {
            // seed = salt·17 + j keeps one target's six shards distinct from the next target's.
            int seed = salt * 17 + j;
            double around = hash(seed, 5, 41) * Math.PI * 2;
            double out = 0.08 + 0.14 * hash(seed, 5, 42);
            Vec3 d = dir.scale(0.32 + 0.18 * hash(seed, 5, 43))
                    .add(side.scale(Math.cos(around) * out)).add(vert.scale(Math.sin(around) * out + 0.05));
            // Each shard moves along d at a speed scaled by size and falls by 0.03·age². Its
            // heading bends downward with age, so it turns as it drops.
            Vec3 c = wound.add(d.scale(age * size)).add(0, -0.03 * age * age, 0);
            Vec3 heading = d.add(0, -0.06 * age, 0).normalize();
            float rr = (0.16f + 0.1f * hash(seed, 5, 44)) * size;
            FxGeometry.shard(b, cam, c.subtract(heading.scale(rr)), c.add(heading.scale(rr)),
                    0.07f * size, side, GLACIER, RIME, 0.9f * fade * alpha);
        }
    }

    /**
     * A ridge of heaved ice runs along the floor from the caster to the target, a spike erupts
     * under the target, then crumbles into falling chunks.
     */
    private static void glacialSpike(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                     float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;
        // Without a live target there is nothing to erupt under, so the whole effect is skipped.
        Entity foe = live(level, FxAbilities.TARGET_ID_LIVE);
        if (foe == null) return;

        float life = Fx.Archetype.NOVA.duration;
        Vec3 feet = foe.getPosition(FxClock.subTick());
        float width = Math.max(0.5f, foe.getBbWidth());
        float height = foe.getBbHeight();
        // size is width relative to 0.6, clamped to 1–4; width itself is at least 0.5.
        float size = Mth.clamp(width / 0.6f, 1f, 4f);

        // Both ends are projected onto the ground beneath them, so the heave follows the floor
        // rather than the bodies' heights.
        double caster = floorUnder(level, at.x, at.y, at.z);
        double under = floorUnder(level, feet.x, feet.y, feet.z);
        Vec3 a0 = new Vec3(at.x, caster, at.z);
        Vec3 a1 = new Vec3(feet.x, under, feet.z);
        Vec3 flat = new Vec3(a1.x - a0.x, 0, a1.z - a0.z);
        // The ridge runs horizontally from caster to target. If the two stand within 0.01 blocks
        // of each other, the cast yaw gives the direction instead.
        Vec3 fwd = flat.lengthSqr() < 1.0e-4 ? forward(yaw) : flat.normalize();
        Vec3 across = new Vec3(-fwd.z, 0, fwd.x);
        // spikeLen takes the larger of two heights: the body height times 1.35 plus one, or the
        // top of a target raised above its floor. Example: a 1.8-tall target standing on the floor
        // gives max(3.43, 2.78) = 3.43.
        double spikeLen = Math.max(height * 1.35 + 1.0, feet.y + height * 1.1 + 0.8 - under);

        if (!FxGeometry.visible(Math.min(a0.x, a1.x) - 3, Math.min(a0.y, a1.y) - 2, Math.min(a0.z, a1.z) - 3,
                Math.max(a0.x, a1.x) + 3, Math.max(a0.y, a1.y) + 1 + spikeLen,
                Math.max(a0.z, a1.z) + 3)) return;

        // The heave grows over the first HEAVE_TICKS. Its crack stays fully visible until tick 8
        // and fades out by tick 14.
        float heaveT = HEAVE_TICKS;
        float rise = Mth.clamp(age / heaveT, 0f, 1f);
        float scarAlpha = 1f - smooth((age - 8f) / 6f);
        heave(b, cam, L, U, level, a0, a1, fwd, across, rise, size, glare, scarAlpha);

        // Nothing of the spike exists until the heave has reached the target.
        if (age < heaveT) return;

        // The spike drives up under the target.
        int seed = foe.getId();
        float e = ease((age - heaveT) / ERUPT_TICKS);
        // crumble runs from 0 to 1 between CRUMBLE_AT and the end of life. solid removes the
        // intact spike over the first 30% of it while the chunks take over.
        float crumble = Mth.clamp((age - CRUMBLE_AT) / (life - CRUMBLE_AT), 0f, 1f);
        // The spike leans. Its base is set 0.35·size back toward the caster and 0.3 below the
        // floor, and its tip 0.6·size past the target. reach moves from base to tip with the eased
        // e.
        Vec3 base = a1.subtract(fwd.scale(0.35 * size)).add(0, -0.3, 0);
        Vec3 tip = new Vec3(feet.x, under + spikeLen, feet.z).add(fwd.scale(0.6 * size));
        float solid = 1f - smooth(crumble / 0.3f);
        float w = (0.2f + 0.16f * size);
        if (solid > 0.01f) {
            Vec3 reach = base.lerp(tip, e);
            // Main blade: a ridge, not a cone.
            FxGeometry.fang(b, cam, base, reach, across.scale(0.3 * size), w, GLACIER, 0.92f * glare * solid);
            // Two side shards raking up from the base.
            for (int k = 0; k < 2; k++) {
                // The two side shards lean to opposite sides, 0.75 and −0.5 across, with a hashed
                // forward tilt. They grow with the eruption to 36–50% of the spike length.
                Vec3 lean = fwd.scale((hash(k, seed, 51) - 0.6) * 0.9)
                        .add(across.scale(k == 0 ? 0.75 : -0.5)).add(UP.scale(1.6)).normalize();
                double len = spikeLen * (0.36 + 0.14 * hash(k, seed, 52)) * e;
                FxGeometry.shard(b, cam, base, base.add(lean.scale(len)), w * 0.6f,
                        DEEP, HOAR, 0.9f * glare * solid);
            }
        }

        // The eruption: a burst of frost at the chest and a cloud at the base.
        float burst = Mth.clamp((age - heaveT) / 5f, 0f, 1f);
        if (burst < 1f) {
            Vec3 chest = AuraProcFx.chest(foe);
            FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, (0.7f + 0.9f * burst) * size,
                    RIME, HOAR, 0.65f * (1f - burst) * glare, 14);
            FxGeometry.puff(b, cam, L, U, a1.x, a1.y + 0.3, a1.z, (1.0f + 1.4f * burst) * size,
                    MIST, GLACIER, 0.45f * (1f - burst) * glare, 16);
        }

        if (crumble <= 0f) return;
        // The crumble: chunks along the spike drift apart and fall to the floor.
        float gravT = age - CRUMBLE_AT;
        // Chunks sit along the spike's axis with a sideways bulge of 4f(1−f), which peaks
        // mid-spike. They drift 0.07 per tick in a hashed direction and fall by 0.045·t², stopping
        // 0.1 above the target's floor. Example: 4 ticks into the crumble a chunk has dropped
        // 0.72, unless the floor catches it first.
        for (int n = 0; n < SPIKE_CHUNKS; n++) {
            float f = (n + 0.5f) / SPIKE_CHUNKS;
            Vec3 c0 = base.lerp(tip, f).add(across.scale(0.3 * size * 4 * f * (1 - f)));
            double a = hash(n, seed, 53) * Math.PI * 2;
            double y = Math.max(under + 0.1, c0.y - 0.045 * gravT * gravT);
            Vec3 c = new Vec3(c0.x + Math.cos(a) * 0.07 * gravT, y, c0.z + Math.sin(a) * 0.07 * gravT);
            float r = (0.26f - 0.1f * f) * size;
            // The boulder seed mixes the target id with the chunk index, so each chunk has its own
            // shape. Chunks fade by 1 − crumble².
            FxGeometry.boulder(b, cam, c, r, r * 0.8f, r * 0.9f, 0.4f, 6007L * (seed + 1) + n,
                    a + gravT * 0.5, HOAR, ABYSS, 0.9f * glare * (1f - crumble * crumble));
        }
    }

    /** The floor heaving from the caster toward the target, and the crack it leaves behind. */
    private static void heave(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level,
                              Vec3 a0, Vec3 a1, Vec3 fwd, Vec3 across, float rise, float size,
                              float glare, float scar) {
        // Less than half a block between caster and target leaves no ridge to draw. front is how
        // far along the line the heave has run.
        double reach = Math.hypot(a1.x - a0.x, a1.z - a0.z);
        if (reach < 0.5) return;
        double front = reach * rise;

        // The crack behind the leading edge, fading with scar.
        if (scar > 0.01f && front > 0.3) {
            float crackA = 0.85f * glare * scar;
            Vec3 prev = null;
            // Interior crack nodes wander sideways by up to 0.25, while the first and last stay on
            // the line. Each node searches for the floor near a height interpolated between the
            // two ends, so the crack follows slopes.
            for (int k = 0; k < CRACK_NODES; k++) {
                double d = front * k / (CRACK_NODES - 1);
                double wander = k == 0 || k == CRACK_NODES - 1 ? 0
                        : (hash(k, 7, 61) - 0.5) * 0.5;
                double x = a0.x + fwd.x * d + across.x * wander;
                double z = a0.z + fwd.z * d + across.z * wander;
                double y = floorUnder(level, x, a0.y + (a1.y - a0.y) * (d / reach), z) + 0.02;
                Vec3 p = new Vec3(x, y, z);
                if (prev != null) {
                    FxGeometry.ridgeSpan(b, cam, prev, p, across.scale(0.17), across.scale(0.17),
                            UP.scale(0.05), UP.scale(0.05), HOAR, GLACIER, crackA, crackA);
                }
                prev = p;
            }
        }

        // The rolling ridge at the leading edge.
        if (rise >= 1f) return;
        // The rolling ridge is drawn only while rise is below 1. It is two spans meeting at the
        // head: a long slope behind that rises to 0.45·size, and a short steep face in front.
        double headX = a0.x + fwd.x * front;
        double headZ = a0.z + fwd.z * front;
        double headY = floorUnder(level, headX, a0.y + (a1.y - a0.y) * rise, headZ);
        Vec3 head = new Vec3(headX, headY, headZ);
        Vec3 back = head.subtract(fwd.scale(1.3 * size));
        Vec3 front_ = head.add(fwd.scale(0.5 * size));
        float ridgeA = 0.9f * glare;
        FxGeometry.ridgeSpan(b, cam, back, head, across.scale(0.3 * size), across.scale(0.6 * size),
                UP.scale(0.1), UP.scale(0.45 * size), RIME, GLACIER, ridgeA * 0.4f, ridgeA);
        FxGeometry.ridgeSpan(b, cam, head, front_, across.scale(0.6 * size), across.scale(0.15 * size),
                UP.scale(0.45 * size), UP.scale(0.02), RIME, GLACIER, ridgeA, ridgeA * 0.3f);
        FxGeometry.puff(b, cam, L, U, head.x, head.y + 0.5 * size, head.z, 0.65f * size,
                MIST, HOAR, 0.45f * glare, 12);
    }

    /** A ring of ice pillars around the cast point, frost crawling out to them and to each target. */
    private static void rimeWard(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, float yaw,
                                 float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
        // The ward keeps the position of its first frame, so the ring does not follow the caster.
        Vec3 center = castOrigin(FxAbilities.ANCHOR_ID_LIVE, SLOT_WARD, at, age);
        if (!FxGeometry.visible(center.x - 5, center.y - 2, center.z - 5,
                center.x + 5, center.y + 5, center.z + 5)) return;

        BlockPos pos = BlockPos.containing(center);
        double floor = floorUnder(level, center.x, center.y, center.z);
        Vec3 c0 = new Vec3(center.x, floor, center.z);
        float dissolve = 1f - smooth((age - 14f) / 12f);
        // The rank-based height is 1 plus the rank divided by three. The fallback rank 2 gives 1
        // block, rank 3 gives 2, and rank 6 gives 3.
        int ranks = 1 + rankOf(caster, WARD_NODE, 2) / 3;

        // Each pillar matches the packed ice actually standing there; where none is found,
        // its height comes from the rank.
        for (int i = 0; i < WARD_PILLARS; i++) {
            // Angles step by 45° at radius 2, rounded to whole blocks. The cardinal columns land
            // two blocks out and the diagonal ones at (±1, ±1), since 2·cos 45° ≈ 1.41 rounds to
            // 1.
            double ang = i * Math.PI / (WARD_PILLARS / 2);
            int x = pos.getX() + (int) Math.round(Math.cos(ang) * 2.0);
            int z = pos.getZ() + (int) Math.round(Math.sin(ang) * 2.0);
            // Packed ice stacked in the block is counted up to 3. A column with none uses the rank
            // height.
            int tall = iceHeight(level, x, pos.getY(), z, 3);
            if (tall == 0) tall = ranks;
            Vec3 s = new Vec3(x + 0.5, pos.getY(), z + 0.5);

            // Frost crawls out to the pillar's foot, then the pillar rises.
            Vec3 toCol = new Vec3(s.x - c0.x, 0, s.z - c0.z);
            // A column whose centre coincides with the floor point gives no direction, so it is
            // skipped.
            if (toCol.lengthSqr() < 1.0e-4) continue;
            Vec3 dir = toCol.normalize();
            // Each column gets its own arrival time, between 3.2 and 4.8 ticks. The crawl starts
            // 0.45 from the centre and stops 0.5 short of the column, and the pillar rises only
            // after arrival.
            float arrive = WARD_ARRIVE * (0.8f + 0.4f * hash(i, SLOT_WARD, 71));
            crawl(b, cam, L, U, level, c0.add(dir.scale(0.45)), s.subtract(dir.scale(0.5)), i,
                    Mth.clamp(age / arrive, 0f, 1f), 0.2f, 0.85f * glare * dissolve);
            float rise = ease((age - arrive) / WARD_RISE);
            if (rise > 0f) pillar(b, cam, L, U, s, tall, rise, age - arrive, i, glare * dissolve);
        }

        // The caster's mantle, not drawn in first person.
        if (caster != null && !ownEyes(caster)) mantle(b, cam, L, U, caster, age, glare);

        // Frost crawls to each target and grips the floor under it.
        int salt = 20;
        // Target salts start at 20, clear of the pillar indices 0–7, so their crawl wobble
        // differs. The loop stops after eight targets.
        float sub = FxClock.subTick();
        for (Entity e : AuraProcFx.targets()) {
            if (salt - 20 >= 8) break;
            Vec3 ep = e.getPosition(sub);
            Vec3 s = new Vec3(ep.x, floorUnder(level, ep.x, ep.y, ep.z), ep.z);
            // The crawl to a target takes 2.5 ticks plus half a tick per block. A target 4 blocks
            // away is reached at 4.5 ticks, and a floor plate then grips it, easing in over 3
            // ticks.
            float arrive = 2.5f + 0.5f * (float) Math.hypot(ep.x - c0.x, ep.z - c0.z);
            crawl(b, cam, L, U, level, c0, s, salt++, Mth.clamp(age / arrive, 0f, 1f),
                    0.24f, 0.85f * glare * dissolve);
            float lock = ease((age - arrive) / 3f);
            if (lock > 0f) {
                float r = Math.max(0.5f, e.getBbWidth());
                FxGeometry.plate(b, cam, s.add(0, 0.03, 0), UP, null, (r * 0.7f + 0.2f) * lock,
                        0.14f * lock, 0f, 7, GLACIER, RIME, 0.8f * glare * dissolve);
            }
        }
    }

    /** One frost line creeping over the floor from one point to another. */
    private static void crawl(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level,
                              Vec3 a, Vec3 s, int salt, float u, float width, float alpha) {
        // Nothing is drawn before the crawl starts, for a faint line, or when the two ends are
        // within 0.1 horizontally.
        if (u <= 0f || alpha < 0.01f) return;
        double len = Math.hypot(s.x - a.x, s.z - a.z);
        if (len < 0.1) return;
        Vec3 dir = new Vec3((s.x - a.x) / len, 0, (s.z - a.z) / len);
        Vec3 acrossDir = new Vec3(-dir.z, 0, dir.x);
        Vec3 prev = null;
        for (int k = 0; k < CRAWL_NODES; k++) {
            // Nodes spread over len·u, so the line grows as u rises from 0 to 1 while the node
            // count stays the same.
            double d = len * u * k / (CRAWL_NODES - 1);
            // A gentle sideways wander, pinned at both ends.
            double weave = Math.sin(d * 3.1 + salt * 1.7) * 0.16 * Math.min(1, d)
                    * Math.min(1, len - d + 0.2);
            double x = a.x + dir.x * d + acrossDir.x * weave;
            double z = a.z + dir.z * d + acrossDir.z * weave;
            // Each node is placed on the floor found near a height interpolated between the ends,
            // then lifted 0.03 above it.
            double y = floorUnder(level, x, a.y + (s.y - a.y) * (d / len), z) + 0.03;
            Vec3 p = new Vec3(x, y, z);
            if (prev != null) {
                FxGeometry.ridgeSpan(b, cam, prev, p, acrossDir.scale(width), acrossDir.scale(width * 0.8),
                        UP.scale(0.07), UP.scale(0.07), RIME, HOAR, alpha, alpha);
            }
            prev = p;
        }
        // While the line is still growing, a puff marks its leading end.
        if (u < 1f && prev != null) {
            FxGeometry.puff(b, cam, L, U, prev.x, prev.y + 0.12, prev.z, 0.35f, RIME, HOAR,
                    0.6f * alpha, 10);
        }
    }

    /** One ice pillar rising to {@code tall} blocks. */
    private static void pillar(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 s,
                               int tall, float rise, float age, int salt, float alpha) {
        // apex grows with rise, up to tall blocks above the base.
        double apex = tall * rise;
        Vec3 top = s.add(0, apex, 0);

        // The pillar thins out as it settles.
        float fogT = Mth.clamp((age - 3f) / 10f, 0f, 1f);
        // fogT runs from 3 to 13 ticks after the pillar starts rising. The body keeps 30% of its
        // opacity at the end, while the spiral fades completely.
        float fog = alpha * (1f - 0.7f * fogT);
        FxGeometry.cylinder(b, cam, s, top, 0.8f, 0.74f, 6, DEEP, GLACIER,
                0.75f * fog, 0.8f * fog);
        // The cap.
        FxGeometry.disc(b, cam, top.add(0, 0.02, 0), UP, 0.74f, 6, RIME, HOAR,
                0.85f * fog, 0.6f * fog);
        // Frost spiralling up it as it rises.
        FxGeometry.spiral(b, cam, s.x, s.y, s.z, 1f, (float) apex + 0.3f, 1.6f,
                salt * 0.8f + age * 0.25f, 0.22f, RIME, 0.85f * alpha * (1f - fogT), 24, rise);
        // A spray at the top while it breaks the surface.
        float burst = Mth.clamp(age / 6f, 0f, 1f);
        if (burst < 1f) {
            FxGeometry.puff(b, cam, L, U, top.x, top.y + 0.1, top.z, (0.7f + 0.5f * burst),
                    RIME, HOAR, 0.55f * (1f - burst) * alpha, 12);
        }
    }

    /** The caster's mantle: three hanging ice curtains and a plate on each shoulder. */
    private static void mantle(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity caster,
                               float age, float alpha) {
        // The mantle grows over 6 ticks and fades between ticks 16 and 26. Nothing is drawn before
        // it grows or once it is faint.
        float grow = ease(age / 6f);
        float out = alpha * (1f - smooth((age - 16f) / 10f));
        if (out < 0.01f || grow <= 0f) return;

        float sub = FxClock.subTick();
        Vec3 ep = caster.getPosition(sub);
        float width = Math.max(0.6f, caster.getBbWidth());
        float height = caster.getBbHeight();
        // Uses the interpolated body yaw, so the mantle turns with the body rather than the head.
        double yaw = bodyYaw(caster, sub);
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 across = new Vec3(-fwd.z, 0, fwd.x);

        // Back and two side curtains that lengthen and sway as the mantle grows.
        int rows = 5;
        for (int side = 0; side < 3; side++) {
            // side 0 hangs behind the body, and sides 1 and 2 hang on either flank. hem is the
            // horizontal direction along which each curtain spreads.
            Vec3 out_ = side == 0 ? fwd.scale(-1) : across.scale(side == 1 ? 1 : -1);
            Vec3 hem = new Vec3(-out_.z, 0, out_.x);
            Vec3[] nodes = new Vec3[rows];
            Vec3[] centered = new Vec3[rows];
            float[] wide = new float[rows];
            int[] hue = new int[rows];
            float[] all = new float[rows];
            for (int k = 0; k < rows; k++) {
                float f = k / (float) (rows - 1);
                // As the mantle grows, the lower nodes drop from 0.84 to 0.24 of the height and
                // flare outward by up to a quarter of the width. A small sway grows toward the
                // hem.
                float hang = f * grow;
                double swing = Math.sin(age * 0.25 + side * 2 + f * 3) * 0.05 * f;
                double reach = width * (0.42 + 0.25 * hang) + 0.05 + swing;
                nodes[k] = new Vec3(ep.x + out_.x * reach,
                        ep.y + height * (0.84 - 0.6 * hang), ep.z + out_.z * reach);
                centered[k] = hem;
                wide[k] = width * (side == 0 ? 0.45f : 0.3f) * (0.85f + 0.35f * hang);
                hue[k] = FxGeometry.lerpColor(RIME, HOAR, f);
                all[k] = 0.72f * out * (1f - 0.3f * f);
            }
            FxGeometry.sheet(b, cam, nodes, centered, wide, hue, all);
        }

        // Shoulder plates.
        float scale = Math.max(1f, width / 0.6f);
        // The shoulder plates sit at 0.83 of the height, half a width out, tilted outward. Their
        // radius grows with the mantle.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 shoulder = new Vec3(ep.x + across.x * side * width * 0.5, ep.y + height * 0.83,
                    ep.z + across.z * side * width * 0.5);
            Vec3 rim = across.scale(side * 0.6).add(UP).normalize();
            FxGeometry.plate(b, cam, shoulder, rim, fwd, 0.26f * scale * grow, 0.1f * scale,
                    0.03f, 7, GLACIER, RIME, 0.85f * out);
        }
    }

    /** A frost ring spreading over the floor, with mist lobes, and frost on the targets it reaches. */
    private static void frostNova(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        // The ground under the cast point is found before culling, so the box sits on the floor.
        double ground = floorUnder(level, at.x, at.y, at.z);
        if (!FxGeometry.visible(at.x - 5, ground - 1, at.z - 5, at.x + 5, ground + 4, at.z + 5)) return;

        // The ring eases out to NOVA_REACH over 3 ticks. Everything fades between ticks 4 and 9.
        float front = ease(age / 3f);
        float a = glare * (1f - smooth((age - 4f) / 5f));
        if (a < 0.01f) return;
        float reach = (float) NOVA_REACH * front;
        // In first person the mist is kept off the camera.
        boolean own = ownEyes(live(level, FxAbilities.ANCHOR_ID_LIVE));
        // The seed comes from the caster id, so each caster's veins and lobes keep the same layout
        // across frames.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 13 + 5;

        // The frosted floor under the whole reach.
        FxGeometry.disc(b, cam, new Vec3(at.x, ground + 0.03, at.z), UP, Math.max(0.1f, reach), 28,
                RIME, GLACIER, 0.5f * a, 0.3f * a);

        // Frost veins creeping outward.
        for (int h = 0; h < 5; h++) {
            // Five veins, each made of three segments running from radius 0.4 to the current
            // reach, wander up to ±0.175 radians off their hashed heading.
            double ax = hash(h, seed, 81) * Math.PI * 2;
            double lx = Math.cos(ax) * 0.4;
            double lz = Math.sin(ax) * 0.4;
            Vec3 prev = new Vec3(at.x + lx, ground + 0.04, at.z + lz);
            for (int n = 1; n <= 3; n++) {
                double rr = 0.4 + (reach - 0.4) * n / 3.0;
                double trend = ax + (hash(h * 3 + n, seed, 82) - 0.5) * 0.35;
                Vec3 q = new Vec3(at.x + Math.cos(trend) * rr, ground + 0.04, at.z + Math.sin(trend) * rr);
                Vec3 along = q.subtract(prev);
                if (along.lengthSqr() > 1.0e-4) {
                    Vec3 rib = new Vec3(-along.z, 0, along.x).normalize();
                    FxGeometry.ridgeSpan(b, cam, prev, q, rib.scale(0.09), rib.scale(0.05),
                            UP.scale(0.04), UP.scale(0.03), RIME, HOAR, 0.8f * a, 0.6f * a);
                }
                prev = q;
            }
        }

        // Mist lobes rolling outward.
        for (int c = 0; c < NOVA_LOBES; c++) {
            // Nine evenly spaced lobes with up to ±0.25 radians of jitter. Each is a soft strand
            // that rises from 0.3 to about 0.65 above the floor as it runs outward.
            double ax = c * (Math.PI * 2 / NOVA_LOBES) + (hash(c, seed, 83) - 0.5) * 0.5;
            float len = reach * (0.9f + 0.15f * hash(c, seed, 84));
            Vec3[] nodes = new Vec3[NOVA_NODES];
            float[] wide = new float[NOVA_NODES];
            int[] hue = new int[NOVA_NODES];
            float[] alpha = new float[NOVA_NODES];
            for (int k = 0; k < NOVA_NODES; k++) {
                float f = k / 6f;
                double rr = 0.3 + (len - 0.3) * f;
                double trend = ax + 0.25 * Math.sin(f * 2.5 + c + age * 0.3) * f;
                double y = ground + 0.3 + 0.35 * f + 0.15 * Math.sin(age * 0.5 + c + f * 4);
                nodes[k] = new Vec3(at.x + Math.cos(trend) * rr, y, at.z + Math.sin(trend) * rr);
                wide[k] = (0.7f + 1.5f * f) * (0.8f + 0.4f * front);
                hue[k] = FxGeometry.lerpColor(RIME, MIST, f);
                // In first person, nodes within 0.9 of the centre are hidden and fade in by 1.5,
                // keeping the mist off the caster's own camera.
                float near = own ? Mth.clamp((float) (rr - 0.9) / 0.6f, 0f, 1f) : 1f;
                alpha[k] = 0.6f * a * Math.min(1f, f * 4 + 0.2f) * near;
            }
            FxGeometry.softStrand(b, cam, L, U, nodes, wide, hue, alpha);
        }

        // Targets the ring reaches get frost climbing them and ice underfoot.
        int struck = 0;
        float sub = FxClock.subTick();
        for (Entity e : AuraProcFx.targets()) {
            // struck rises for every listed target, reached or not, so only the first eight are
            // considered.
            if (struck++ >= 8) break;
            Vec3 ep = e.getPosition(sub);
            double d = Math.hypot(ep.x - at.x, ep.z - at.z);
            // got ramps up as the ring passes. It starts when reach is 0.6 short of the target and
            // is full 0.2 past it. Example: a target 3 blocks away starts at reach 2.4 and is full
            // at 3.2. Targets beyond 4.1 are never reached, since reach stops at 3.5.
            float got = Mth.clamp((reach - (float) d + 0.6f) / 0.8f, 0f, 1f);
            if (got <= 0f) continue;
            float width = Math.max(0.5f, e.getBbWidth());
            float height = e.getBbHeight();
            Vec3[] nodes = new Vec3[6];
            float[] wide = new float[6];
            int[] hue = new int[6];
            float[] alpha = new float[6];
            // A six-node swirl climbs to 55% of the body height, scaled by got. It turns with age
            // and is offset by the entity id, so targets differ.
            for (int n = 0; n < 6; n++) {
                float f = n / 5f;
                double ang = e.getId() + f * 4.5 + age * 0.4;
                double rr = width * (0.75 - 0.25 * f);
                nodes[n] = new Vec3(ep.x + Math.cos(ang) * rr,
                        ep.y + 0.1 + height * 0.55 * f * got, ep.z + Math.sin(ang) * rr);
                wide[n] = (0.9f - 0.4f * f) * Math.max(1f, width / 0.6f);
                hue[n] = FxGeometry.lerpColor(MIST, RIME, f);
                alpha[n] = 0.6f * a * got * (1f - 0.5f * f);
            }
            FxGeometry.softStrand(b, cam, L, U, nodes, wide, hue, alpha);
            double gy = floorUnder(level, ep.x, ep.y, ep.z);
            FxGeometry.plate(b, cam, new Vec3(ep.x, gy + 0.04, ep.z), UP, null, width * 0.85f * got,
                    0.12f, 0f, 7, GLACIER, RIME, 0.75f * a * got);
        }
    }

    /**
     * An ice sheath grows over the caster and nearby allies, one after another, holds, cracks and
     * fades; ice flakes fly from the caster at each target.
     */
    private static void frostAegis(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
        // The caster entity is required: it is the first sheathed body and the source of the
        // flakes.
        if (caster == null) return;
        if (!FxGeometry.visible(at.x - AEGIS_REACH - 3, at.y - 3, at.z - AEGIS_REACH - 3,
                at.x + AEGIS_REACH + 3, at.y + 5, at.z + AEGIS_REACH + 3)) return;

        boolean own = ownEyes(caster);
        // Allies start with the caster, and each later one begins AEGIS_STAGGER ticks after the
        // previous. A body seen from its own eyes gets no sheath.
        List<Entity> allies = alliesNear(level, caster, at, AEGIS_REACH, 8);
        for (int i = 0; i < allies.size(); i++) {
            Entity e = allies.get(i);
            if (ownEyes(e)) continue;
            aegis(b, cam, L, U, e, age - i * AEGIS_STAGGER, glare);
        }

        // Flakes thrown from in front of the caster at each target.
        Vec3 from = AuraProcFx.chest(caster).add(forward(yaw).scale(own ? 1.2 : 0.5));
        int struck = 0;
        for (Entity e : AuraProcFx.targets()) {
            if (struck >= 8) break;
            // Each flake starts half the flight time late, plus half a tick per target index, for
            // at most eight targets.
            flake(b, cam, L, U, from, e, age - FLAKE_FLIGHT * 0.5f - struck * 0.5f, struck, glare);
            struck++;
        }
    }

    /** One ally's sheath: it climbs the body, settles, cracks with a flash, then sinks away. */
    private static void aegis(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity e,
                              float age, float alpha) {
        // age is relative to this ally's own start; a non-positive age means it has not started.
        if (age <= 0f) return;
        float holdT = 14f;
        float fadeT = 7f;
        // Timeline in ticks: the shell climbs to 72% of the height over SHEATH_CLIMB and settles
        // over the next 4. A glint sweeps up from tick 6. Cracks form from 10 to 12 and flash
        // until 15. Then the shell sinks and fades from 14 to 21, pulling its radius in by a
        // quarter.
        float sink = smooth((age - holdT) / fadeT);
        float out = alpha * (1f - sink);
        if (out < 0.01f) return;

        Vec3 ep = e.getPosition(FxClock.subTick());
        float width = Math.max(0.6f, e.getBbWidth());
        float height = Math.max(0.6f, e.getBbHeight());
        float size = Mth.clamp(width / 0.6f, 1f, 3f);

        float growT = SHEATH_CLIMB;
        float grow = ease(age / growT);
        double reach = height * 0.72;
        double up = reach * grow;
        if (up < 0.05) return;
        // The shell's radius, pulling in as it sinks.
        double body = (width * 0.5 + 0.16 * size) * (1 - 0.25 * sink);
        // settle whitens the top ring while it is fresh, then removes that tint over the four
        // ticks after the climb.
        float settle = smooth((age - growT) / 4f);
        float flash = (age - growT - 1f) / 3.5f;          // height of the glint sweeping up the shell
        float crack = smooth((age - 10f) / 2f);
        float crackFade = crack * (1f - smooth((age - 12f) / 3f));
        int seed = e.getId();
        double spin = seed * 0.9;

        // Rings of facet corners, tapering upward; the top ring has a wavy crown.
        int rings = SHEATH_ROWS;
        int cols = SHEATH_COLS;
        Vec3[][] ring = new Vec3[rings][cols];
        int[][] facet = new int[rings][cols];
        // Each of the four rings sits at height fraction f of the current climb. Columns are 45°
        // apart with hashed jitter in angle and radius. The bottom ring flares 15% wider, the top
        // ring is wavy, and the middle rings get hashed vertical jitter.
        for (int n = 0; n < rings; n++) {
            float f = n / (float) (rings - 1);
            double yNode = ep.y - 0.04 + up * f;
            for (int k = 0; k < cols; k++) {
                double a = spin + k * (Math.PI / 4) + (hash(k, seed, 221) - 0.5) * 0.35;
                double ca = Math.cos(a);
                double sa = Math.sin(a);
                double y = yNode;
                if (n == rings - 1) y += 0.1 * up * Math.sin(a * 2 + seed);
                else if (n > 0) y += (hash(k * rings + n, seed, 222) - 0.5) * 0.3 * up / (rings - 1);
                double width2 = body * (1 - 0.14 * f)
                        * (0.86 + 0.28 * hash(k * rings + n, seed, 223))
                        * (n == 0 ? 1.15 : 1.0);                                    // flared hem
                ring[n][k] = new Vec3(ep.x + ca * width2, y, ep.z + sa * width2);
                // flash is the height fraction at the glint's centre. This gaussian lights facets
                // within about 0.2 of it: at a distance of 0.2 it gives e^(−1) ≈ 0.37.
                float glint = (float) Math.exp(-(f - flash) * (f - flash) / 0.04f);
                // Facet colour runs from dark at the base toward GLACIER at the top, then is
                // pushed toward SNOW by the glint and by the crack flash.
                int base = FxGeometry.lerpColor(ABYSS, GLACIER, 0.25f + 0.75f * f);
                if (n == rings - 1) base = FxGeometry.lerpColor(base, SNOW, 0.7f * (1f - settle));
                facet[n][k] = FxGeometry.lerpColor(base, SNOW, Math.min(1f, 0.55f * glint
                        + 0.6f * crackFade));
            }
        }

        // One shaded quad per facet between neighbouring rings.
        float shellA = 0.75f * out;
        float capA = 0.62f * out;
        // When cracking, each facet shrinks toward its centre, opening seams between them.
        float seam = 0.18f * crack;
        // Quads join ring n to ring n+1, with columns wrapping around, and the shade index makes
        // neighbouring facets alternate brightness. The top row uses the stronger shell alpha and
        // the bottom edge 80% of the cap alpha. While cracking, every corner moves toward its
        // quad's centroid by up to 18%, opening seams.
        for (int n = 0; n + 1 < rings; n++) {
            float ra = n == 0 ? capA * 0.8f : capA;
            float rb = n + 1 == rings - 1 ? shellA : capA;
            for (int k = 0; k < cols; k++) {
                int k2 = (k + 1) % cols;
                float shade = SHEATH_SHADE[(n + k) & 3];
                Vec3 v00 = ring[n][k];
                Vec3 v01 = ring[n][k2];
                Vec3 v11 = ring[n + 1][k2];
                Vec3 v10 = ring[n + 1][k];
                if (seam > 0f) {
                    Vec3 m = v00.add(v01).add(v11).add(v10).scale(0.25);
                    v00 = v00.lerp(m, seam);
                    v01 = v01.lerp(m, seam);
                    v11 = v11.lerp(m, seam);
                    v10 = v10.lerp(m, seam);
                }
                FxGeometry.quadShaded(b, cam,
                        v00.x, v00.y, v00.z, FxGeometry.lerpColor(ABYSS, facet[n][k], shade), ra,
                        v01.x, v01.y, v01.z, FxGeometry.lerpColor(ABYSS, facet[n][k2], shade), ra,
                        v11.x, v11.y, v11.z, FxGeometry.lerpColor(ABYSS, facet[n + 1][k2], shade), rb,
                        v10.x, v10.y, v10.z, FxGeometry.lerpColor(ABYSS, facet[n + 1][k], shade), rb);
            }
        }

        // Crystal spurs jutting out as the shell climbs past them.
        for (int s = 0; s < SHEATH_SPURS; s++) {
            // Each spur appears when the climb passes its hashed onset height and is fully out
            // about 0.28 of the climb later. It shrinks by up to 60% as the shell sinks.
            float onset = 0.12f + 0.78f * hash(s, seed, 224);
            float stand = ease((grow - onset) * 3.6f) * (1f - 0.6f * sink);
            if (stand <= 0f) continue;
            double ang = hash(s, seed, 225) * Math.PI * 2;
            Vec3 inward = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 acrossD = new Vec3(-inward.z, 0, inward.x);
            Vec3 root = ep.add(inward.scale(body * (1 - 0.14 * onset) * 0.85))
                    .add(0, reach * onset, 0);
            Vec3 rim = inward.add(UP.scale(0.45 + 0.7 * hash(s, seed, 226)))
                    .add(acrossD.scale((hash(s, seed, 227) - 0.5) * 0.6)).normalize();
            float len = (0.3f + 0.25f * hash(s, seed, 228)) * size * stand;
            FxGeometry.shard(b, cam, root, root.add(rim.scale(len)),
                    (0.07f + 0.03f * hash(s, seed, 229)) * size, acrossD, DEEP, RIME, 0.9f * out);
        }

        if (crackFade > 0.01f) {
            FxGeometry.puff(b, cam, L, U, ep.x, ep.y + up * 0.55, ep.z, (float) body * 2.2f,
                    SNOW, HOAR, 0.5f * crackFade * out, 16);
        }
    }

    /** A tumbling ice flake flying to its target, then a burst of chips there. */
    private static void flake(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from,
                              Entity e, float age, int salt, float alpha) {
        // A non-positive age means this flake has not left yet. Targets within 0.3 of the start
        // are skipped.
        if (age <= 0f) return;
        float flyT = FLAKE_FLIGHT;
        Vec3 to = AuraProcFx.chest(e);
        Vec3 v = to.subtract(from);
        double span = v.length();
        if (span < 0.3) return;
        Vec3 dir = v.scale(1 / span);
        Vec3 side = across(dir);
        // The arc rises 0.12 per block of distance, up to 1, so a 5-block throw peaks 0.6 above
        // the line.
        double lift = Math.min(1.0, 0.12 * span);
        float u = Math.min(1f, age / flyT);

        if (u < 1f) {
            Vec3 pos = arc(from, to, lift, u);
            // It tumbles as it flies.
            Vec3 axis = side.cross(dir).normalize();
            double tumble = age * 1.6 + salt;
            Vec3 roll = dir.scale(Math.cos(tumble)).add(side.scale(Math.sin(tumble)));
            FxGeometry.plate(b, cam, pos, axis, roll, 0.28f, 0.05f, 0.05f, 6,
                    GLACIER, RIME, 0.9f * alpha);
            // The tail samples the arc 0.3 and 0.15 of the flight behind the flake, clamped to the
            // start.
            Vec3[] tail = {arc(from, to, lift, Math.max(0, u - 0.3f)),
                    arc(from, to, lift, Math.max(0, u - 0.15f)), pos};
            FxGeometry.ribbon(b, cam, L, U, tail, 0.05f, 0.32f, MIST, HOAR, 0f, 0.6f * alpha);
            return;
        }

        // On impact: a puff of frost and a few chips flung out and falling.
        float k = Math.min(1f, (age - flyT) / 6f);
        // After landing, the burst runs for 6 ticks. Three chips spaced 2.1 radians apart, offset
        // by the flake index, fly outward and fall by 0.6·k².
        if (k >= 1f) return;
        float fade = 1f - k;
        float size = Mth.clamp(e.getBbWidth() / 0.6f, 1f, 3f);
        FxGeometry.puff(b, cam, L, U, to.x, to.y, to.z, (0.5f + 0.8f * k) * size, RIME, HOAR,
                0.6f * fade * alpha, 12);
        Vec3 jut = side.cross(dir).normalize();
        for (int j = 0; j < 3; j++) {
            double ang = j * 2.1 + salt;
            Vec3 spur = dir.scale(0.4).add(side.scale(Math.cos(ang) * 0.6))
                    .add(jut.scale(Math.sin(ang) * 0.6));
            Vec3 c = to.add(spur.scale(k * 1.2 * size)).add(0, -0.6 * k * k, 0);
            FxGeometry.plate(b, cam, c, spur, side, 0.12f * size, 0.04f, 0.04f, 5,
                    GLACIER, RIME, 0.85f * fade * alpha);
        }
    }

    /** The caster followed by up to {@code cap} allies in total within {@code reach} of {@code at}. */
    private static List<Entity> alliesNear(ClientLevel level, Entity caster, Vec3 at, double reach, int cap) {
        // The caster is added unconditionally and counts toward cap. Level.getEntities leaves out
        // the entity it is given, and each result is then checked against a sphere using its
        // position.
        List<Entity> out = new ArrayList<>();
        out.add(caster);
        AABB box = new AABB(at.x - reach, at.y - reach, at.z - reach,
                at.x + reach, at.y + reach, at.z + reach);
        for (Entity e : level.getEntities(caster, box, CastIce::isAlly)) {
            if (out.size() >= cap) break;
            if (e.position().distanceToSqr(at) <= reach * reach) out.add(e);
        }
        return out;
    }

    /**
     * Counts living players, and Pixelmon client entities that carry an owner UUID.
     */
    private static boolean isAlly(Entity e) {
        return e.isAlive() && (e instanceof Player
                || e instanceof AbstractClientEntity mon && mon.getOwnerUUID() != null);
    }

    /**
     * The retreat: an ice sheet laid from where the cast started back along the slide, chips and
     * spray kicked forward, skid trails at the caster's feet, and ice gripping each target.
     */
    private static void icyRetreat(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                   float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        // The origin keeps the first frame's position, so the sheet stays where the slide began
        // while at follows the caster.
        Vec3 here = castOrigin(FxAbilities.ANCHOR_ID_LIVE, SLOT_RETREAT, at, age);
        Vec3 fwd = forward(yaw);
        Vec3 sideways = right(yaw);
        double soil = floorUnder(level, here.x, here.y, here.z);
        if (!FxGeometry.visible(here.x - 10, soil - 3, here.z - 10, here.x + 10, soil + 4, here.z + 10)) return;

        // Everything fades between ticks 6 and 12.
        float a = glare * (1f - smooth((age - 6f) / 6f));
        if (a < 0.01f) return;
        // How far the caster has slid backwards from the origin.
        double moved = Mth.clamp(-((at.x - here.x) * fwd.x + (at.z - here.z) * fwd.z), 0.0, SHEET_MAX);

        // moved is the caster's displacement against forward, clamped to 0–8. Sliding straight
        // back 3 blocks gives 3, and stepping forward gives 0. It lengthens the sheet.
        iceSheet(b, cam, level, here, soil, fwd, sideways, moved, age, a);
        kickOff(b, cam, L, U, here, soil, fwd, sideways, age, a);

        // Skid trails while the caster is still on the ground and moving.
        double under = floorUnder(level, at.x, at.y, at.z);
        // Skid trails need the caster within 0.7 of the floor and more than 0.2 of slide.
        if (at.y - under < 0.7 && moved > 0.2) skid(b, cam, L, U, new Vec3(at.x, under, at.z), fwd, sideways, a);

        // Ice gripping the floor under each target once the sheet reaches it.
        float sub = FxClock.subTick();
        int n = 0;
        for (Entity e : AuraProcFx.targets()) {
            // The counter rises for every listed target, so only the first eight are considered.
            if (n++ >= 8) break;
            Vec3 ep = e.getPosition(sub);
            double d = Math.hypot(ep.x - here.x, ep.z - here.z);
            // The grip reaches each target 1.5 ticks plus 0.4 per block from the origin, for
            // example 3.5 ticks at 5 blocks. It eases in over 2 ticks, with a puff during the
            // first 5.
            float delay = 1.5f + 0.4f * (float) d;
            float t = age - delay;
            if (t < 0f) continue;
            float lock = ease(t / 2f);
            float r = Math.max(0.5f, e.getBbWidth());
            double gy = floorUnder(level, ep.x, ep.y, ep.z);
            FxGeometry.plate(b, cam, new Vec3(ep.x, gy + 0.03, ep.z), UP, fwd,
                    (r * 0.75f + 0.25f) * lock, 0.3f * lock, 0f, 7, GLACIER, RIME, 0.85f * a);
            if (t < 5f) {
                float lives = 1f - t / 5f;
                FxGeometry.puff(b, cam, L, U, ep.x, gy + 0.5, ep.z,
                        (0.6f + 0.6f * t / 5f) * Math.max(1f, r / 0.6f), RIME, HOAR, 0.55f * lives * a, 12);
            }
        }
    }

    /**
     * The ice sheet along the slide, following the ground, with rims at both edges and a bright
     * seam that runs down it.
     */
    private static void iceSheet(VertexConsumer b, Vec3 cam, ClientLevel level, Vec3 here, double soil,
                                 Vec3 fwd, Vec3 across, double moved, float age, float a) {
        // The sheet starts 0.8 ahead of the origin and runs back along −fwd for 1.4 plus the
        // slide.
        double reach = 1.4 + moved;
        Vec3 span = new Vec3(here.x + fwd.x * 0.8, soil, here.z + fwd.z * 0.8);
        int nodes = SHEET_NODES;
        Vec3[] pts = new Vec3[nodes];
        Vec3[] width = new Vec3[nodes];
        float[] wide = new float[nodes];
        int[] hue = new int[nodes];
        float[] alpha = new float[nodes];
        double lastY = soil;
        for (int i = 0; i < nodes; i++) {
            float f = i / (float) (nodes - 1);
            double x = span.x - fwd.x * reach * f;
            double z = span.z - fwd.z * reach * f;
            // Each node searches for ground near the previous node's height, so the sheet follows
            // steps. Where no ground is found it keeps the last height.
            double y = SustainKit.groundNear(level, x, lastY, z);
            if (!Double.isNaN(y)) lastY = y;
            pts[i] = new Vec3(x, lastY + 0.04, z);
            width[i] = across;
            wide[i] = 0.85f - 0.25f * f;
            hue[i] = FxGeometry.lerpColor(RIME, GLACIER, f);
            // Opacity stays full until f ≈ 0.83, then falls to 0.3 at the far end.
            alpha[i] = 0.7f * a * Math.min(1f, (1f - f) * 4 + 0.3f);
        }
        FxGeometry.sheet(b, cam, pts, width, wide, hue, alpha);
        // Rims along both edges.
        for (int i = 0; i + 1 < nodes; i++) {
            for (int side = -1; side <= 1; side += 2) {
                // Rims sit at 75% of each node's half-width, on both sides.
                Vec3 s0 = pts[i].add(across.scale(side * wide[i] * 0.75));
                Vec3 s1 = pts[i + 1].add(across.scale(side * wide[i + 1] * 0.75));
                FxGeometry.ridgeSpan(b, cam, s0, s1, across.scale(0.07), across.scale(0.07),
                        UP.scale(0.04), UP.scale(0.04), RIME, HOAR, 0.85f * alpha[i], 0.85f * alpha[i + 1]);
            }
        }
        // A bright diagonal seam stepping along the sheet over time.
        float walk = (age * 0.14f) % 1f;
        // walk cycles once every 1/0.14 ≈ 7.1 ticks. The segment index is capped at nodes − 2 so
        // that seam + 1 stays in range; for example, walk 0.5 picks segment 4. The seam crosses
        // its segment diagonally from one edge to the other.
        int seam = Math.min(nodes - 2, (int) (walk * (nodes - 1)));
        Vec3 s0 = pts[seam].add(across.scale(-wide[seam] * 0.6)).add(fwd.scale(0.25));
        Vec3 s1 = pts[seam + 1].add(across.scale(wide[seam + 1] * 0.6)).add(fwd.scale(-0.25));
        Vec3 seamD = s1.subtract(s0);
        if (seamD.lengthSqr() > 1.0e-4) {
            Vec3 seamS = new Vec3(-seamD.z, 0, seamD.x).normalize();
            FxGeometry.ridgeSpan(b, cam, s0, s1, seamS.scale(0.12), seamS.scale(0.12),
                    UP.scale(0.05), UP.scale(0.05), SNOW, RIME, 0.9f * a, 0.9f * a);
        }
    }

    /** Ice chips kicked forward from the origin, and a short fan of spray. */
    private static void kickOff(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 here,
                                double soil, Vec3 fwd, Vec3 across, float age, float a) {
        // The salt comes from the caster id, so the chips keep the same spread across frames.
        int salt = FxAbilities.ANCHOR_ID_LIVE * 7 + 3;
        for (int n = 0; n < KICK_CHUNKS; n++) {
            // Each chip leaves within ±0.9 radians of forward, with a hashed speed and a hashed
            // upward speed.
            double spread = (hash(n, salt, 181) - 0.5) * 1.8;
            Vec3 d = fwd.scale(Math.cos(spread)).add(across.scale(Math.sin(spread)));
            double speed = 0.4 + 0.25 * hash(n, salt, 182);
            double rise = 0.22 + 0.18 * hash(n, salt, 183);
            // Time at which the chip, thrown up from 0.4 above the floor, comes down to 0.12.
            double land = (rise + Math.sqrt(rise * rise + 4 * 0.05 * 0.28)) / 0.1;
            // land solves 0.4 + rise·t − 0.05t² = 0.12. With rise 0.3 that is (0.3 + √0.146)/0.1 ≈
            // 6.8 ticks. Capping t at land keeps the chip where it landed, and the max keeps it
            // from dipping below 0.12.
            double t = Math.min(age, land);
            Vec3 c = new Vec3(here.x + d.x * speed * t, Math.max(soil + 0.12, soil + 0.4 + rise * t - 0.05 * t * t),
                    here.z + d.z * speed * t);
            float r = 0.15f + 0.1f * hash(n, salt, 184);
            FxGeometry.boulder(b, cam, c, r, r * 0.75f, r * 0.9f, 0.4f, 9011L * (salt + n),
                    spread + t * 0.6, HOAR, ABYSS, 0.9f * a);
        }
        // The spray fan.
        float u = ease(age / 4f);
        float burstA = a * (1f - smooth((age - 3f) / 5f));
        if (burstA < 0.01f || u <= 0f) return;
        // Four ribbons spread from −1 to +1 radian around forward, with small jitter. Each reaches
        // 3.4 blocks as u grows over 4 ticks, arching up to 0.225 at mid-length, and fades from
        // tick 3 to 8.
        for (int n = 0; n < 4; n++) {
            double spread = (n / 3.0 - 0.5) * 2.0 + (hash(n, salt, 185) - 0.5) * 0.3;
            Vec3 d = fwd.scale(Math.cos(spread)).add(across.scale(Math.sin(spread)));
            Vec3[] pts = new Vec3[6];
            for (int i = 0; i < 6; i++) {
                float f = i / 5f * u;
                pts[i] = new Vec3(here.x + d.x * 3.4 * f, soil + 0.15 + 0.9 * f * (1 - f), here.z + d.z * 3.4 * f);
            }
            FxGeometry.ribbon(b, cam, L, U, pts, 0.15f, 1.1f, RIME, MIST, 0.75f * burstA, 0.1f * burstA);
        }
    }

    /**
     * Two short ribbons start 0.2 to each side of the caster's feet and curve forward 1.3, outward
     * 0.5 and up by at most about 0.25, fading toward their ends.
     */
    private static void skid(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                             Vec3 fwd, Vec3 across, float a) {
        for (int side = -1; side <= 1; side += 2) {
            Vec3 f = at.add(across.scale(side * 0.2)).add(0, 0.05, 0);
            Vec3[] pts = new Vec3[5];
            for (int i = 0; i < 5; i++) {
                float u = i / 4f;
                pts[i] = f.add(fwd.scale(1.3 * u)).add(across.scale(side * 0.5 * u)).add(0, 0.7 * u * (1.2 - u), 0);
            }
            FxGeometry.ribbon(b, cam, L, U, pts, 0.1f, 0.55f, RIME, MIST, 0.8f * a, 0f);
        }
    }

    /**
     * A seed of ice forms spinning in front of the caster, then bursts: splinters fly at every
     * frozen target and cage it; the unused splinters scatter and fall.
     */
    private static void shatterpoint(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                     float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        float flyT = Fx.Archetype.NOVA.duration;
        Vec3 fwd = forward(yaw);
        // The seed hangs 1.1 ahead in first person, otherwise 0.6, at a height of 1.3, all
        // multiplied by sc.
        Vec3 hand = at.add(fwd.scale((ownEyes(live(level, FxAbilities.ANCHOR_ID_LIVE)) ? 1.1 : 0.6) * sc))
                .add(0, 1.3 * sc, 0);
        if (!FxGeometry.visible(hand.x - 11, hand.y - 4, hand.z - 11, hand.x + 11, hand.y + 4, hand.z + 11)) return;

        float formT = SEED_TICKS;
        // During formation only the spinning seed plate and a puff are drawn; everything else
        // waits.
        if (age < formT) {
            float g = ease(age / formT);
            double spin = age * 0.7;
            Vec3 orient = new Vec3(Math.cos(spin), 0, Math.sin(spin));
            FxGeometry.puff(b, cam, L, U, hand.x, hand.y, hand.z, (0.4f + 0.3f * g) * sc, RIME, HOAR, 0.5f * glare, 12);
            FxGeometry.plate(b, cam, hand, UP, orient, 0.2f * sc * g, 0.38f * sc * g, 0.38f * sc * g, 4,
                    GLACIER, RIME, 0.95f * glare);
            return;
        }

        // The burst at the seed.
        float held = age - formT;
        // held counts the ticks since formation. The burst puff grows and fades over the first 4
        // of them.
        if (held < 4f) {
            float g = held / 4f;
            FxGeometry.puff(b, cam, L, U, hand.x, hand.y, hand.z, (0.35f + 0.8f * g) * sc, RIME, HOAR, 0.7f * (1 - g) * glare, 14);
        }

        // A splinter flies to each frozen target, then a cage closes on it.
        List<Entity> froze = frozenTargets();
        // Every frozen target's splinter leaves at the same moment and arrives after
        // SPLINTER_FLIGHT. The cage then lasts for whatever remains of the NOVA duration after
        // formation and flight.
        for (int n = 0; n < froze.size(); n++) {
            Entity e = froze.get(n);
            float flightT = SPLINTER_FLIGHT;
            float u = held / flightT;
            if (u < 1f) {
                splinter(b, cam, L, U, hand, AuraProcFx.chest(e), u, sc, glare);
            } else {
                cage(b, cam, L, U, e, held - flightT, flyT - formT - flightT, glare);
            }
        }

        // The splinters left over scatter and fall.
        float core = glare * (1f - Mth.clamp(held / 8f, 0f, 1f));
        // There are SEED_SPLINTERS minus the frozen count unused splinters, none when six or more
        // targets are frozen. They fade over 8 ticks.
        if (core < 0.01f) return;
        int seed = FxAbilities.ANCHOR_ID_LIVE;
        for (int k = froze.size(); k < SEED_SPLINTERS; k++) {
            double azm = hash(k, seed, 201) * Math.PI * 2;
            double elev = (hash(k, seed, 202) - 0.3) * 1.2;
            // Each flies at 0.25 per tick in a hashed direction, at an elevation between −0.36 and
            // 0.84 radians, falls by 0.03·held² and tumbles.
            Vec3 v = new Vec3(Math.cos(azm) * Math.cos(elev), Math.sin(elev), Math.sin(azm) * Math.cos(elev)).scale(0.25);
            Vec3 c = hand.add(v.scale(held)).add(0, -0.03 * held * held, 0);
            double spin = held * 0.9 + k;
            Vec3 axis = new Vec3(Math.cos(azm + spin), Math.sin(spin), Math.sin(azm + spin)).normalize();
            float r = 0.16f * sc;
            FxGeometry.shard(b, cam, c.subtract(axis.scale(r)), c.add(axis.scale(r)), 0.06f * sc,
                    GLACIER, RIME, 0.85f * core);
        }
    }

    /** One splinter in flight from the seed to a target, with a short trail. */
    private static void splinter(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 hand,
                                 Vec3 chest, float u, float sc, float alpha) {
        Vec3 v = chest.subtract(hand);
        double span = v.length();
        if (span < 0.2) return;
        Vec3 dir = v.scale(1 / span);
        // A nearly straight path.
        double lift = Math.min(0.6, 0.06 * span);
        // The lift is 0.06 per block, at most 0.6, so the path is nearly straight. The trail
        // samples the arc 0.35 and 0.17 of the flight behind.
        Vec3 pos = arc(hand, chest, lift, u);
        Vec3 tail = pos.subtract(dir.scale(0.5 * sc));
        FxGeometry.shard(b, cam, tail, pos, 0.08f * sc, GLACIER, RIME, 0.95f * alpha);
        Vec3[] comet = {arc(hand, chest, lift, Math.max(0, u - 0.35f)),
                arc(hand, chest, lift, Math.max(0, u - 0.17f)), tail};
        FxGeometry.ribbon(b, cam, L, U, comet, 0.02f, 0.2f * sc, HOAR, RIME, 0f, 0.75f * alpha);
    }

    /** A cage of crossed ice bars closing in around one target, with a cap on top. */
    private static void cage(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity e,
                             float age, float held, float alpha) {
        // life is the share of the cage's time used; with no time given it counts as done. The
        // held parameter here is that span.
        float life = held > 0f ? Mth.clamp(age / held, 0f, 1f) : 1f;
        if (life >= 1f) return;
        Vec3 ep = e.getPosition(FxClock.subTick());
        float width = Math.max(0.5f, e.getBbWidth());
        float height = e.getBbHeight();
        float size = Mth.clamp(width / 0.6f, 1f, 3f);
        // close eases over 2 ticks, so the bars start at 1.8 times their final radius and snap in.
        // The final radius is 0.62 of the width plus 0.22, about 0.59 for a 0.6-wide target. The
        // cage fades over the last 45% of its life.
        float close = ease(age / 2f);
        // The bars start wide and snap in.
        float reach = (width * 0.62f + 0.22f) * (1.8f - 0.8f * close);
        float fade = alpha * (1f - smooth((life - 0.55f) / 0.45f));
        int seed = e.getId();
        double turn = seed * 0.61;

        // Two sets of bars twisting opposite ways.
        float bar = 0.06f * size;
        // Two sets of five bars run from foot to brow, one set twisting 0.75 radians each way, so
        // they cross into a lattice. Each bar is a faint soft glow under a thin cylinder.
        for (int side = -1; side <= 1; side += 2) {
            for (int k = 0; k < CAGE_BARS; k++) {
                double a0 = turn + k * (Math.PI * 2 / CAGE_BARS);
                double a1 = a0 + side * 0.75;
                Vec3 foot = new Vec3(ep.x + Math.cos(a0) * reach, ep.y + 0.05, ep.z + Math.sin(a0) * reach);
                Vec3 brow = new Vec3(ep.x + Math.cos(a1) * reach * 0.85, ep.y + height + 0.15,
                        ep.z + Math.sin(a1) * reach * 0.85);
                FxGeometry.softStrand(b, cam, L, U, new Vec3[]{foot, brow},
                        new float[]{0.32f * size, 0.26f * size}, new int[]{HOAR, HOAR},
                        new float[]{0.3f * fade, 0.3f * fade});
                FxGeometry.cylinder(b, cam, foot, brow, bar, bar * 0.8f, 4,
                        GLACIER, RIME, 0.9f * fade, 0.9f * fade);
            }
        }
        // The cap over the head.
        FxGeometry.plate(b, cam, ep.add(0, height + 0.2, 0), UP, null, reach * 0.5f,
                0.18f * size, 0.05f, 5, GLACIER, RIME, 0.9f * fade);
        // A puff of frost as the cage closes.
        if (age < 4f) {
            float g = age / 4f;
            Vec3 chest = AuraProcFx.chest(e);
            FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, (0.5f + 0.6f * g) * size,
                    RIME, HOAR, 0.65f * (1f - g) * alpha, 14);
        }
    }

    /**
     * The caster draws mist into a fist while cracks climb every frozen target, then each of them
     * bursts into shards.
     */
    private static void cryoclasm(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                  float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        float slamT = CLASM_AT;
        float flyT = Fx.Archetype.NOVA.duration;
        boolean own = ownEyes(live(level, FxAbilities.ANCHOR_ID_LIVE));
        Vec3 fwd = forward(yaw);
        // The fist sits at the right hand, farther ahead in first person.
        Vec3 fist = at.add(fwd.scale((own ? 1.1 : 0.45) * sc)).add(right(yaw).scale(0.35 * sc))
                .add(0, 1.2 * sc, 0);
        if (!FxGeometry.visible(at.x - 11, at.y - 4, at.z - 11, at.x + 11, at.y + 6, at.z + 11)) return;

        // Only frozen or dying targets, at most eight, take part.
        List<Entity> targets = frozenTargets();

        // Mist spiralling into the fist while it charges.
        float guard = Mth.clamp(age / slamT, 0f, 1f);
        // guard charges from 0 to 1 until CLASM_AT, and rest then fades the halo over 2 ticks.
        float rest = Mth.clamp((age - slamT) / 2f, 0f, 1f);
        if (rest < 1f) {
            for (int k = 0; k < 4; k++) {
                double base = k * (Math.PI / 2) + age * 0.5;
                Vec3[] halo = new Vec3[5];
                float[] wide = new float[5];
                int[] hue = new int[5];
                float[] all = new float[5];
                for (int n = 0; n < 5; n++) {
                    float f = n / 4f;
                    // Four mist strands spiral inward. Their outer ends start 1.6·sc from the fist
                    // and close to 0.4·sc as the charge builds; their inner ends meet at the fist.
                    double reach = (1.6 - 1.2 * guard) * (1 - f) * sc;
                    double spin = base + f * 1.6;
                    halo[n] = fist.add(Math.cos(spin) * reach, (1 - f) * 0.3 * Math.sin(base * 2), Math.sin(spin) * reach);
                    wide[n] = (0.45f - 0.3f * f) * sc;
                    hue[n] = FxGeometry.lerpColor(MIST, RIME, f);
                    all[n] = 0.55f * glare * (1f - rest) * (0.4f + 0.6f * f);
                }
                FxGeometry.softStrand(b, cam, L, U, halo, wide, hue, all);
            }
        }
        // After the slam, a puff at the fist grows and fades with rest.
        if (age >= slamT && rest < 1f) {
            FxGeometry.puff(b, cam, L, U, fist.x, fist.y, fist.z, (0.3f + 0.8f * rest) * sc,
                    RIME, HOAR, 0.6f * (1f - rest) * glare, 12);
        }

        // Cracks climb each frozen target while charging; after that, each one bursts.
        float clockStage = age - slamT;
        for (int n = 0; n < targets.size(); n++) {
            Entity e = targets.get(n);
            // Before the slam the cracks grow with guard. From the slam on, each target shatters
            // over the rest of the NOVA duration.
            if (clockStage < 0) {
                brick(b, cam, L, U, e, guard, glare);
            } else {
                shatter(b, cam, L, U, level, e, clockStage, flyT - slamT, glare);
            }
        }
    }

    /** Glowing cracks climbing a frozen target as the charge builds. */
    private static void brick(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity e,
                          float guard, float alpha) {
        // Nothing shows until the charge passes 5%.
        if (guard <= 0.05f) return;
        Vec3 ep = e.getPosition(FxClock.subTick());
        float width = Math.max(0.5f, e.getBbWidth());
        float height = e.getBbHeight();
        float size = Mth.clamp(width / 0.6f, 1f, 3f);
        int seed = e.getId();
        // Three fissures, each a six-node line wrapped around the body at 0.62 of the width plus
        // 0.12. They climb from 0.15 above the feet to guard times (height − 0.2), with a hashed
        // angular wobble.
        double reach = width * 0.62 + 0.12;
        for (int k = 0; k < 3; k++) {
            double base = seed * 1.3 + k * 2.1;
            Vec3[] fissure = new Vec3[6];
            float[] core = new float[6];
            float[] wide = new float[6];
            int[] hue = new int[6];
            float[] lineA = new float[6];
            float[] glow = new float[6];
            for (int n = 0; n < 6; n++) {
                float f = n / 5f * guard;
                double a = base + (hash(n, seed * 3 + k, 191) - 0.5) * 0.9;
                fissure[n] = new Vec3(ep.x + Math.cos(a) * reach, ep.y + 0.15 + (height - 0.2) * f, ep.z + Math.sin(a) * reach);
                core[n] = 0.08f * size;
                wide[n] = 0.34f * size;
                hue[n] = RIME;
                lineA[n] = 0.95f * alpha;
                glow[n] = 0.4f * alpha;
            }
            FxGeometry.softStrand(b, cam, L, U, fissure, wide, hue, glow);
            FxGeometry.strand(b, cam, L, U, fissure, core, hue, lineA);
        }
    }

    /** The burst of one frozen target: a bloom of frost and shards thrown out that land on the floor. */
    private static void shatter(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level,
                                Entity e, float age, float flyT, float alpha) {
        // k is the share of the burst used, and the burst ends when k reaches 1.
        float k = flyT > 0 ? Mth.clamp(age / flyT, 0f, 1f) : 1f;
        if (k >= 1f) return;
        Vec3 ep = e.getPosition(FxClock.subTick());
        float width = Math.max(0.5f, e.getBbWidth());
        float height = e.getBbHeight();
        float size = Mth.clamp(width / 0.6f, 1f, 3f);
        double floor = floorUnder(level, ep.x, ep.y, ep.z);
        Vec3 center = ep.add(0, height * 0.5, 0);
        float fade = 1f - k;

        // The bloom and an expanding shell.
        float burst = ease(age / 4f);
        // r scales the bloom by size or by height over 1.8, whichever is larger, so tall thin
        // bodies get a larger bloom.
        float r = Math.max(size, height / 1.8f);
        FxGeometry.puff(b, cam, L, U, center.x, center.y, center.z, (0.5f + 1.2f * burst) * r,
                RIME, HOAR, 0.85f * fade * fade * alpha, 16);
        FxGeometry.sphereBand(b, cam, center, UP, (0.4f + 1.9f * burst) * r,
                (float) (-Math.PI / 2), (float) (Math.PI / 2), 5, 18,
                HOAR, MIST, 0.45f * fade * fade * alpha, 0.2f * fade * alpha);

        // Fast shards and slower plates thrown out, falling under gravity until they land.
        int seed = e.getId();
        float coreAlpha = 0.92f * (1f - k * k) * alpha;
        for (int n = 0; n < CLASM_SHARDS + CLASM_PLATES; n++) {
            // Indices from CLASM_SHARDS upward are the slower plates.
            boolean far = n >= CLASM_SHARDS;
            double a = hash(n, seed, 91) * Math.PI * 2;
            double elev = -0.2 + 1.1 * hash(n, seed, 92);
            double speed = far ? 0.16 + 0.1 * hash(n, seed, 93) : 0.28 + 0.22 * hash(n, seed, 93);
            speed *= size;
            Vec3 v = new Vec3(Math.cos(a) * Math.cos(elev), Math.sin(elev), Math.sin(a) * Math.cos(elev)).scale(speed);
            double drop = center.y - (floor + 0.08);
            // land solves center.y + v.y·t − SHARD_FALL·t² = floor + 0.08. Example: v.y 0 and a
            // drop of 1 give √0.16 / 0.08 = 5 ticks. After landing, flown stops at land so the
            // piece stays put, and grounded switches it to a resting pose.
            double land = (v.y + Math.sqrt(Math.max(0.0, v.y * v.y + 4 * SHARD_FALL * drop))) / (2 * SHARD_FALL);
            double flown = Math.min(age, land);
            boolean grounded = age >= land;
            Vec3 c = new Vec3(center.x + v.x * flown, Math.max(floor + 0.08, center.y + v.y * flown - SHARD_FALL * flown * flown), center.z + v.z * flown);
            double spin = flown * (0.5 + hash(n, seed, 94));
            Vec3 orient = new Vec3(-Math.sin(a), 0, Math.cos(a));
            if (far) {
                Vec3 axis = grounded ? UP : new Vec3(Math.cos(a + spin), Math.sin(spin * 1.3) + 0.2, Math.sin(a + spin)).normalize();
                FxGeometry.plate(b, cam, c, axis, orient, (0.28f + 0.12f * hash(n, seed, 95)) * size,
                        0.08f * size, 0.04f * size, 5, DEEP, RIME, coreAlpha);
            } else {
                Vec3 axis = grounded ? new Vec3(Math.cos(a), 0.15, Math.sin(a)).normalize() : new Vec3(Math.cos(a + spin), Math.sin(spin * 1.3), Math.sin(a + spin)).normalize();
                float rr = (0.22f + 0.18f * hash(n, seed, 95)) * size;
                FxGeometry.shard(b, cam, c.subtract(axis.scale(rr)), c.add(axis.scale(rr)),
                        (0.09f + 0.05f * hash(n, seed, 96)) * size, orient, GLACIER, RIME, coreAlpha);
            }
        }
    }

    /**
     * A freezing front spreads out from the cast point; ice panes form in the air behind it and
     * later shatter, and every target the front reaches is encased in a block of ice.
     */
    private static void absoluteZero(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                     float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
        // The centre keeps the position of the cast's first frame.
        Vec3 origin = castOrigin(FxAbilities.ANCHOR_ID_LIVE, SLOT_ZERO, at, age);
        double floor = floorUnder(level, origin.x, origin.y, origin.z);
        List<Entity> targets = AuraProcFx.targets();
        // The radius comes from the rank when known, else it stretches to cover the targets.
        int rank = rankOf(caster, ZERO_NODE, 0);
        // With a rank, the radius is 6 plus the rank. Otherwise it starts at 9, grows to 0.8 past
        // the farthest target and is clamped to 7–11. Example: a target 10.5 away gives 11.3,
        // which is clamped to 11.
        float radius;
        if (rank > 0) {
            radius = 6 + rank;
        } else {
            radius = 9f;
            for (Entity e : targets) {
                radius = Math.max(radius, (float) Math.hypot(e.getX() - origin.x, e.getZ() - origin.z) + 0.8f);
            }
            radius = Mth.clamp(radius, 7f, 11f);
        }
        if (!FxGeometry.visible(origin.x - radius - 2.0, floor - 2, origin.z - radius - 2.0,
                origin.x + radius + 2.0, floor + radius * 0.6 + 3.0, origin.z + radius + 2.0)) return;

        // front eases over ZERO_FRONT ticks, and rf never drops below 0.3, so the ring has a size
        // at tick 0. The ground ring fades from tick 28 to 36.
        float front = ease(age / ZERO_FRONT);
        float rf = Math.max(0.3f, radius * front);
        float end = 1f - smooth((age - 28f) / 8f);
        Vec3 ground = new Vec3(origin.x, floor, origin.z);

        // The wall of the front, faded where the camera is close to it.
        float wall = age < ZERO_FRONT ? 1f : 1f - Mth.clamp((age - ZERO_FRONT) / 4f, 0f, 1f);
        if (wall > 0.01f) {
            double camD = Math.hypot(cam.x - origin.x, cam.z - origin.z);
            // open lowers the wall to 20% when the camera is within 0.6 of it and restores full
            // opacity 3.1 away. Example: 1.85 from the wall gives 0.5.
            float open = Mth.clamp((float) (Math.abs(camD - rf) - 0.6) / 2.5f, 0.2f, 1f);
            FxGeometry.sphereBand(b, cam, ground, UP, rf, 0f, 0.6f, 3, 56, RIME, HOAR,
                    0.65f * glare * wall * open, 0f);
        }
        FxGeometry.ring(b, cam, origin.x, floor + 0.06, origin.z, rf, 0.55f, DEEP, 0.75f * glare * end, 72);

        // Ice panes scattered over the disc, forming as the front passes and shattering later.
        int id = FxAbilities.ANCHOR_ID_LIVE;
        for (int i = 0; i < ZERO_PANES; i++) {
            // Panes follow a spiral: each turns 2.399963 radians from the last, and its radius
            // grows as √((i + 0.5)/40), spreading the panes over the disc. Each forms when the
            // front reaches its radius, as found by frontTime.
            double ang = i * 2.399963 + hash(i, id, 211) * 0.5;
            double rr = radius * Math.sqrt((i + 0.5) / ZERO_PANES) * (0.92 + 0.08 * hash(i, id, 212));
            float since = age - frontTime((float) (rr / radius));
            if (since < 0f) continue;
            double h = 0.5 + 3.0 * hash(i, id, 213);
            Vec3 c = new Vec3(origin.x + Math.cos(ang) * rr, floor + h, origin.z + Math.sin(ang) * rr);
            // Breakage starts between ZERO_SHATTER and four ticks later. Until then a plate eases
            // in over 2 ticks; afterwards three shards drift apart, fall by 0.04·t² and fade over
            // 8 ticks.
            float breakAt = ZERO_SHATTER + 4f * hash(i, id, 214);
            float size = 0.35f + 0.3f * hash(i, id, 215);
            if (age < breakAt) {
                float form = ease(since / 2f);
                double tilt = (hash(i, id, 216) - 0.5) * 1.6;
                Vec3 axis = new Vec3(Math.cos(ang + tilt), (hash(i, id, 217) - 0.5) * 1.2, Math.sin(ang + tilt))
                        .normalize();
                FxGeometry.plate(b, cam, c, axis, UP, size * form, 0.06f, 0.06f, 5 + (i & 1), DEEP, RIME,
                        0.8f * glare);
            } else {
                float t = age - breakAt;
                float gone = 1f - Mth.clamp(t / 8f, 0f, 1f);
                if (gone <= 0f) continue;
                for (int j = 0; j < 3; j++) {
                    double a = ang + j * 2.1;
                    Vec3 piece = c.add(Math.cos(a) * 0.06 * t, -0.04 * t * t, Math.sin(a) * 0.06 * t);
                    Vec3 axis = new Vec3(Math.cos(a + t * 0.4), Math.sin(t * 0.5 + j), Math.sin(a + t * 0.4))
                            .normalize();
                    float half = size * 0.45f;
                    FxGeometry.shard(b, cam, piece.subtract(axis.scale(half)), piece.add(axis.scale(half)),
                            size * 0.18f, GLACIER, RIME, 0.8f * glare * gone);
                }
            }
        }

        // Each target is encased once the front reaches it.
        float sub = FxClock.subTick();
        int struck = 0;
        for (Entity e : targets) {
            if (struck++ >= 8) break;
            double d = Math.hypot(e.getX() - origin.x, e.getZ() - origin.z);
            // A target freezes when the front reaches its distance, and targets beyond the radius
            // use the full front time. The blocks fade between ticks 26 and 36.
            float t = age - frontTime((float) Math.min(1.0, d / radius));
            if (t < 0f) continue;
            iceBlock(b, cam, L, U, e, sub, t, glare * (1f - smooth((age - 26f) / 10f)));
        }
    }

    /** When the front reaches the given share of the radius; it slows as it spreads. */
    private static float frontTime(float share) {
        // This inverts the ease used for the front: ease(t/ZERO_FRONT) = share gives t =
        // ZERO_FRONT·(1 − ∛(1 − share)). Example: share 0.5 gives 10·(1 − 0.794) ≈ 2.1 ticks.
        // share is capped at 0.999, which gives 9 ticks at the edge.
        return ZERO_FRONT * (float) (1.0 - Math.cbrt(1.0 - Math.min(0.999, share)));
    }

    /** A block of ice around one target. */
    private static void iceBlock(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity e,
                                 float sub, float t, float alpha) {
        if (alpha < 0.01f) return;
        Vec3 ep = e.getPosition(sub);
        float width = Math.max(0.5f, e.getBbWidth());
        float height = e.getBbHeight();
        // The block grows over 3 ticks to half-extents of 0.6 of the width plus 0.25 sideways and
        // 0.55 of the height plus 0.2 upward. Its shape is seeded by the entity id. A puff plays
        // during the first 5 ticks.
        float form = ease(t / 3f);
        Vec3 center = ep.add(0, height * 0.5, 0);
        float hx = (width * 0.6f + 0.25f) * form;
        float hy = (height * 0.55f + 0.2f) * form;
        FxGeometry.boulder(b, cam, center, hx, hy, hx, 0.18f, 4241L * (e.getId() + 1), e.getId() * 0.7,
                HOAR, DEEP, 0.5f * alpha);
        if (t < 5f) {
            FxGeometry.puff(b, cam, L, U, center.x, center.y, center.z,
                    (0.6f + 0.6f * t / 5f) * Math.max(hx, hy) * 1.6f, RIME, HOAR,
                    0.6f * (1f - t / 5f) * alpha, 14);
        }
    }

    /** A ring of ice slab clusters around the cast point, and a closing tomb of slabs on each target. */
    private static void glacialTomb(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                    float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        Vec3 origin = castOrigin(FxAbilities.ANCHOR_ID_LIVE, SLOT_TOMB, at, age);
        if (!FxGeometry.visible(origin.x - 14, origin.y - 3, origin.z - 14,
                origin.x + 14, origin.y + 6, origin.z + 14)) return;

        BlockPos pos = BlockPos.containing(origin);
        float end = 1f - smooth((age - 26f) / 10f);
        for (int i = 0; i < TOMB_COLUMNS; i++) {
            // Eight columns 45° apart at radius 4, snapped to blocks; the diagonals land at (±3,
            // ±3), since 4·cos 45° ≈ 2.83 rounds to 3. Each starts 1.5 + 0.35·i ticks in, so the
            // last starts at 3.95.
            double ang = i * Math.PI / (TOMB_COLUMNS / 2);
            int x = pos.getX() + (int) Math.round(Math.cos(ang) * 4.0);
            int z = pos.getZ() + (int) Math.round(Math.sin(ang) * 4.0);
            float t = age - (1.5f + 0.35f * i);
            if (t > 0f) fortress(b, cam, L, U, new Vec3(x + 0.5, pos.getY(), z + 0.5), origin, t, i, glare * end);
        }

        float sub = FxClock.subTick();
        int struck = 0;
        for (Entity e : AuraProcFx.targets()) {
            if (struck++ >= 8) break;
            // Each tomb starts 1 tick plus 0.15 per block from the origin, and only the first
            // eight listed targets are considered. Everything fades from tick 26 to 36.
            double d = Math.hypot(e.getX() - origin.x, e.getZ() - origin.z);
            float t = age - (1f + 0.15f * (float) d);
            if (t > 0f) tomb(b, cam, L, U, level, e, sub, t, glare * end);
        }
    }

    /** Three leaning slabs rising at one column of the ring. */
    private static void fortress(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 col, Vec3 origin,
                                 float t, int i, float alpha) {
        // Fades from 12 to 26 ticks after this column starts, and rises over the first 3.
        float a = alpha * (1f - smooth((t - 12f) / 14f));
        if (a < 0.01f) return;
        float rise = ease(t / 3f);
        Vec3 flat = new Vec3(col.x - origin.x, 0, col.z - origin.z);
        // A column on the origin has no outward direction, so it falls back to +X.
        Vec3 outward = flat.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.normalize();
        Vec3 tangent = new Vec3(-outward.z, 0, outward.x);
        for (int j = 0; j < 3; j++) {
            // Three slabs sit along the tangent at −0.55, 0 and 0.55, alternating 0.45 and 0.55
            // outward and sunk 0.2 into the floor. They lean outward and fan sideways, standing
            // 2.6–3.4 tall once risen.
            Vec3 base = col.add(tangent.scale((j - 1) * 0.55)).add(outward.scale(0.45 + 0.1 * (j % 2)))
                    .add(0, -0.2, 0);
            Vec3 up = UP.add(outward.scale(0.18 + 0.1 * hash(i, j, 101))).add(tangent.scale((j - 1) * 0.12))
                    .normalize();
            double height = (2.6 + 0.8 * hash(i, j, 102)) * rise;
            slab(b, cam, base, up, tangent, 0.34, height, 0.15, (hash(i, j, 103) - 0.5) * 0.3,
                    GLACIER, ABYSS, 0.85f * a);
        }
        if (t < 6f) {
            float k = t / 6f;
            FxGeometry.puff(b, cam, L, U, col.x, col.y + 0.4, col.z, 0.9f + 1.0f * k, MIST, HOAR,
                    0.5f * (1f - k) * alpha, 14);
        }
    }

    /** Four slabs rising from the floor around a target and leaning in until they close over it. */
    private static void tomb(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, ClientLevel level,
                             Entity e, float sub, float t, float alpha) {
        if (alpha < 0.01f) return;
        Vec3 ep = e.getPosition(sub);
        float width = Math.max(0.5f, e.getBbWidth());
        float tall = e.getBbHeight();
        float size = Mth.clamp(width / 0.6f, 1f, 3f);
        double floor = floorUnder(level, ep.x, ep.y, ep.z);
        float rise = ease(t / 2.5f);
        float close = smooth((t - 2f) / 3f);
        int seed = e.getId();
        double turn = hash(seed, 0, 111) * Math.PI;
        // The slab ring's radius is half the width plus 0.35, and the slabs stand 0.5 above the
        // body.
        double r = width * 0.5 + 0.35;
        double height = tall + 0.5;
        // The lean at which the slab tops meet over the target.
        double leanMax = Math.asin(Math.min(0.5, r * 0.85 / height));
        // The lean closes from 0.04 radians to leanMax = asin(0.85·r / height), which is capped at
        // asin 0.5, i.e. 30°. Example: width 0.6 and height 1.8 give r 0.65 and a slab height of
        // 2.3, so leanMax = asin(0.24) ≈ 0.24 radians.
        double lean = 0.04 + (leanMax - 0.04) * close;
        for (int j = 0; j < 4; j++) {
            double ang = turn + j * Math.PI / 2 + (hash(seed, j, 112) - 0.5) * 0.3;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 tangent = new Vec3(-out.z, 0, out.x);
            // Slabs rise out of the floor: each base starts a full height below it and reaches it
            // over 2.5 ticks, and the slabs lean inward between ticks 2 and 5.
            Vec3 base = new Vec3(ep.x + out.x * r, floor - (1f - rise) * height, ep.z + out.z * r);
            Vec3 up = UP.scale(Math.cos(lean)).subtract(out.scale(Math.sin(lean)));
            slab(b, cam, base, up, tangent, r * 0.95 + 0.1, height * (1.05 + 0.1 * hash(seed, j, 113)),
                    0.12 + 0.04 * width, (hash(seed, j, 114) - 0.5) * 0.3, GLACIER, ABYSS, 0.82f * alpha);
        }
        if (close > 0f) {
            // The cap sits at the slab tops' height at full lean and grows in with close.
            FxGeometry.plate(b, cam, new Vec3(ep.x, floor + height * Math.cos(leanMax) + 0.05, ep.z), UP, null,
                    (float) r * 0.8f * close, 0.2f * size, 0.05f, 6, GLACIER, RIME, 0.85f * alpha * close);
        }
        if (t < 6f) {
            float k = t / 6f;
            FxGeometry.puff(b, cam, L, U, ep.x, floor + 0.3, ep.z, (0.8f + 1.0f * k) * size, MIST, HOAR,
                    0.55f * (1f - k) * alpha, 14);
        }
    }

    /** A thick ice slab with a slanted, narrower top, drawn as five shaded faces. */
    private static void slab(VertexConsumer b, Vec3 cam, Vec3 base, Vec3 up, Vec3 across, double halfW,
                             double height, double halfT, double slant, int color, int dark, float alpha) {
        if (alpha < 0.01f || height < 0.02) return;
        // n is the thickness direction, perpendicular to both across and up; parallel vectors give
        // no slab. The top is 85% as wide and 70% as thick, and slant raises one top corner and
        // lowers the other by the same share of the height. Five faces are drawn, front, back,
        // both ends and top, with no bottom; darker mixes shade the back and ends.
        Vec3 n = across.cross(up);
        if (n.lengthSqr() < 1.0e-8) return;
        n = n.normalize().scale(halfT);
        Vec3 w = across.scale(halfW);
        Vec3 botL = base.subtract(w);
        Vec3 botR = base.add(w);
        Vec3 topL = base.add(up.scale(height * (1 + slant))).subtract(w.scale(0.85));
        Vec3 topR = base.add(up.scale(height * (1 - slant))).add(w.scale(0.85));
        Vec3 nTop = n.scale(0.7);
        Vec3 bLf = botL.add(n);
        Vec3 bLb = botL.subtract(n);
        Vec3 bRf = botR.add(n);
        Vec3 bRb = botR.subtract(n);
        Vec3 tLf = topL.add(nTop);
        Vec3 tLb = topL.subtract(nTop);
        Vec3 tRf = topR.add(nTop);
        Vec3 tRb = topR.subtract(nTop);
        face(b, cam, bLf, bRf, tRf, tLf, color, alpha);
        face(b, cam, bRb, bLb, tLb, tRb, FxGeometry.lerpColor(dark, color, 0.45f), alpha);
        face(b, cam, bLb, bLf, tLf, tLb, FxGeometry.lerpColor(dark, color, 0.7f), alpha);
        face(b, cam, bRf, bRb, tRb, tRf, FxGeometry.lerpColor(dark, color, 0.55f), alpha);
        face(b, cam, tLf, tRf, tRb, tLb, FxGeometry.lerpColor(color, RIME, 0.5f), alpha);
    }

    /**
     * Passes the four corners to FxGeometry.quadFace in the order given, so each caller sets its
     * face's winding.
     */
    private static void face(VertexConsumer b, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int color,
                             float alpha) {
        FxGeometry.quadFace(b, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z,
                color, alpha);
    }

    /** Arcing jets of frost fountaining out around the caster, then ice ferns growing on the floor. */
    private static void eternalWinter(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                      float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        Entity caster = live(level, FxAbilities.ANCHOR_ID_LIVE);
        Vec3 origin = castOrigin(FxAbilities.ANCHOR_ID_LIVE, SLOT_WINTER, at, age);
        // The jets start from the live position, while the ferns use the pinned origin.
        double floor = floorUnder(level, at.x, at.y, at.z);
        double reach = FOUNTAIN_REACH + 1.5;
        if (!FxGeometry.visible(at.x - reach, floor - 2, at.z - reach,
                at.x + reach, floor + FOUNTAIN_HEIGHT + 2.0, at.z + reach)) return;

        boolean own = ownEyes(caster);
        // Jets and ferns fade between ticks 24 and 36.
        float end = 1f - smooth((age - 24f) / 12f);
        int id = FxAbilities.ANCHOR_ID_LIVE;
        for (int j = 0; j < FOUNTAIN_JETS; j++) {
            // Seven jets spread evenly, with hashed jitter, and turn slowly at 0.02 radians per
            // tick. Each starts up to 1.5 ticks late.
            double ang = j * (Math.PI * 2 / FOUNTAIN_JETS) + hash(j, id, 121) * 0.5 + age * 0.02;
            float delay = 1.5f * hash(j, id, 122);
            // head carries the jet from base to landing over JET_TICKS, and tail follows 10 ticks
            // behind. Once the visible stretch is under 0.02, the jet is skipped.
            float head = Mth.clamp((age - delay) / JET_TICKS, 0f, 1f);
            float tail = Mth.clamp((age - delay - 10f) / JET_TICKS, 0f, 1f);
            if (head <= tail + 0.02f) continue;
            Vec3[] pts = new Vec3[JET_NODES];
            float[] wide = new float[JET_NODES];
            float[] thin = new float[JET_NODES];
            int[] hue = new int[JET_NODES];
            float[] alpha = new float[JET_NODES];
            float[] core = new float[JET_NODES];
            for (int n = 0; n < JET_NODES; n++) {
                // The 12 nodes span from tail to head, so the strand is the moving stretch of the
                // arc. The divisor 11 is JET_NODES − 1.
                float f = tail + (head - tail) * n / 11f;
                Vec3 pt = jet(at, floor, ang, f);
                pts[n] = pt;
                wide[n] = 0.4f + 1.3f * f;
                thin[n] = 0.14f - 0.08f * f;
                hue[n] = FxGeometry.lerpColor(RIME, MIST, f);
                // In first person, fade the jet where it passes the camera.
                float near = own ? Mth.clamp((float) (pt.distanceTo(cam) - 1.0) / 1f, 0f, 1f) : 1f;
                alpha[n] = 0.6f * glare * end * near;
                core[n] = 0.8f * glare * end * near * (1f - f);
            }
            FxGeometry.softStrand(b, cam, L, U, pts, wide, hue, alpha);
            FxGeometry.strand(b, cam, L, U, pts, thin, hue, core);
        }

        // Ferns grow where the jets come down.
        float land = smooth((age - 9f) / 8f) * end;
        // Ferns grow in from tick 9 to 17. Ten of them sit on a spiral 2.4–4.4 from the origin,
        // and any spot with no ground found is skipped.
        if (land <= 0.01f) return;
        double ground = floorUnder(level, origin.x, origin.y, origin.z);
        for (int i = 0; i < 10; i++) {
            double ang = i * 2.399963 + hash(i, id, 125) * 0.5;
            double rr = 2.4 + 2.0 * hash(i, id, 126);
            double x = origin.x + Math.cos(ang) * rr;
            double z = origin.z + Math.sin(ang) * rr;
            double gy = SustainKit.groundNear(level, x, ground, z);
            if (Double.isNaN(gy)) continue;
            fern(b, cam, new Vec3(x, gy + 0.03, z), ang + (hash(i, id, 127) - 0.5) * 1.2,
                    (0.8f + 0.5f * hash(i, id, 128)) * land, 0.9f * glare * land, i + id);
        }
    }

    /** A point along one fountain jet, {@code f} from the base (0) to where it lands (1). */
    private static Vec3 jet(Vec3 from, double floor, double ang, float f) {
        // The radius grows from 0.35 to FOUNTAIN_REACH along f^1.4. The height starts 0.9 above
        // the floor and arches by FOUNTAIN_HEIGHT·sin(π·f^0.8), peaking near f ≈ 0.42. At f = 1
        // the jet lands on the floor with r = 4.
        double r = 0.35 + (FOUNTAIN_REACH - 0.35) * Math.pow(f, 1.4);
        double y = floor + 0.9 * (1 - f) + FOUNTAIN_HEIGHT * Math.sin(Math.PI * Math.pow(f, 0.8));
        return new Vec3(from.x + Math.cos(ang) * r, y, from.z + Math.sin(ang) * r);
    }

    /** One ice fern lying on the floor: a stem, paired fronds and a crystal tip. */
    private static void fern(VertexConsumer b, Vec3 cam, Vec3 root, double yaw, float size,
                             float alpha, int seed) {
        // Skipped when faint or smaller than 0.05.
        if (alpha < 0.01f || size < 0.05f) return;
        Vec3 frond = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 side = new Vec3(-frond.z, 0, frond.x);
        Vec3 point = root.add(frond.scale(size));

        // The stem: a low ridge along the floor.
        float w = Math.min(0.34f, 0.32f * size);
        // Stem width and height scale with size but cap at 0.34 and 0.3, so large ferns stay low.
        float rise = Math.min(0.3f, 0.28f * size);
        FxGeometry.ridgeSpan(b, cam, root, point, side.scale(w), side.scale(w * 0.3),
                UP.scale(rise), UP.scale(rise * 0.35), RIME, HOAR, alpha, 0.75f * alpha);
        // Fronds splaying off the stem.
        for (int n = 1; n <= 3; n++) {
            // Three pairs of fronds at quarter steps along the stem, shortening and thinning
            // toward the tip. They sweep 0.8–1.05 radians off the stem on each side and tilt
            // upward.
            float f = n / 4f;
            Vec3 at_ = root.add(frond.scale(size * f)).add(0, 0.6 * rise * (1 - 0.65f * f), 0);
            float leaf = size * 0.5f * (1 - f * 0.55f);
            float spine = (0.05f + 0.07f * size) * (1 - f * 0.35f);
            for (int s = -1; s <= 1; s += 2) {
                double sweep = yaw + s * (0.8 + 0.25 * hash(n, seed, 132 + s));
                Vec3 lobe = new Vec3(Math.cos(sweep), 0.5 + 0.25 * hash(n, seed, 135 + s), Math.sin(sweep)).normalize();
                FxGeometry.shard(b, cam, at_, at_.add(lobe.scale(leaf)), spine, frond, GLACIER, RIME, 0.85f * alpha);
            }
        }
        // The crystal tip.
        Vec3 crystal = root.add(frond.scale(size * 0.78)).add(0, 0.4 * rise, 0);
        Vec3 tip = root.add(frond.scale(size * 1.15)).add(0, 0.5 * rise + 0.12 * size, 0);
        FxGeometry.shard(b, cam, crystal, tip, 0.05f + 0.05f * size, side, GLACIER, SNOW, 0.85f * alpha);
    }

    /**
     * The sustained part of Eternal Winter: a field of ice ferns around the body, mist falling
     * from its hands and a frosty breath now and then.
     */
    static void eternalWinterHold(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float height = body.getBbHeight();
        double reach = FERN_REACH;
        if (!FxGeometry.visible(at.x - reach - 2, at.y - 2, at.z - reach - 2,
                at.x + reach + 2, at.y + height + 2, at.z + reach + 2)) return;
        // Strength drops by up to 55% while the sustain is ending.
        float strength = f.strength() * (1f - 0.55f * f.ending());
        if (strength < 0.01f) return;

        double floor = floorUnder(f.level(), at.x, at.y, at.z);
        // The field is a grid of FERN_CELL cells in world coordinates covering the square around
        // the body. Only cells whose jittered fern lies inside the reach are drawn.
        int cols = Mth.floor((at.x - reach) / FERN_CELL);
        int colsEnd = Mth.floor((at.x + reach) / FERN_CELL);
        int rowsLo = Mth.floor((at.z - reach) / FERN_CELL);
        int rowsHi = Mth.floor((at.z + reach) / FERN_CELL);
        for (int i = cols; i <= colsEnd; i++) {
            for (int k = rowsLo; k <= rowsHi; k++) {
                // One jittered fern per world-aligned cell, so the field stays put as the body moves.
                double x = (i + 0.2 + 0.6 * hash(i, k, 141)) * FERN_CELL;
                double z = (k + 0.2 + 0.6 * hash(i, k, 142)) * FERN_CELL;
                double radius = Math.hypot(x - at.x, z - at.z);
                // Ferns are full size 1.2 inside the reach edge, at radius 2.1 or less, and shrink
                // to nothing at 3.3. Cells below 0.02 are skipped, as are cells with no ground.
                float grow = Mth.clamp(((float) (reach - radius)) / 1.2f, 0f, 1f) * strength;
                if (grow <= 0.02f) continue;
                double gy = SustainKit.groundNear(f.level(), x, floor, z);
                if (Double.isNaN(gy)) continue;
                Vec3 root = new Vec3(x, gy + 0.03, z);
                double yaw = hash(i, k, 143) * Math.PI * 2;
                float a = 0.85f * Math.min(1f, grow * 1.5f);
                fern(f.b(), f.cam(), root, yaw, (0.55f + 0.35f * hash(i, k, 144)) * grow,
                        a, i * 31 + k);
                // Cells whose hash exceeds 0.5 get a second, smaller fern turned 2.4 radians from
                // the first.
                if (hash(i, k, 145) > 0.5f) {
                    fern(f.b(), f.cam(), root, yaw + 2.4, (0.4f + 0.3f * hash(i, k, 146)) * grow,
                            a, i * 17 + k);
                }
                // A frost pad under the fern.
                FxGeometry.plate(f.b(), f.cam(), root, UP, new Vec3(Math.cos(yaw), 0, Math.sin(yaw)),
                        0.24f * grow, 0.14f * grow, 0f, 6, GLACIER, RIME, 0.8f * grow);
            }
        }

        double yaw = bodyYaw(body, f.partialTick());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        float clock = f.clock();

        // Mist pouring from both hands down to the floor.
        if (f.bodyShown()) {
            // Each hand is 0.62 of the width to the side and 0.42 of the height up. Two leaves per
            // hand spread sideways and fore and aft, reach the floor by u ≈ 0.71, and flicker with
            // the clock.
            float wide = Math.max(0.6f, body.getBbWidth());
            for (int flank = -1; flank <= 1; flank += 2) {
                Vec3 rim = at.add(side.scale(flank * wide * 0.62))
                        .add(fwd.scale(wide * 0.1)).add(0, height * 0.42, 0);
                double drop = rim.y - floor - 0.1;
                for (int leaf = 0; leaf < 2; leaf++) {
                    Vec3[] shard = new Vec3[7];
                    float[] wideEdge = new float[7];
                    int[] hue = new int[7];
                    float[] a = new float[7];
                    for (int n = 0; n < 7; n++) {
                        float u = n / 6f;
                        double leanTo = Math.sin(clock * 0.2 + u * 5 + leaf * 2 + flank) * 0.06;
                        Vec3 tip = side.scale(flank * (0.1 + 0.9 * u * u))
                                .add(fwd.scale((leaf == 0 ? 0.3 : -0.3) * u))
                                .add(side.scale(leanTo));
                        shard[n] = new Vec3(rim.x + tip.x, rim.y - drop * Math.min(1, u * 1.4), rim.z + tip.z);
                        wideEdge[n] = 0.18f + 0.75f * u;
                        hue[n] = FxGeometry.lerpColor(RIME, MIST, u);
                        a[n] = 0.5f * strength * (0.6f + 0.4f * Mth.sin(u * 6 - clock * 0.35f + leaf));
                    }
                    FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), shard, wideEdge, hue, a);
                }
            }
        }

        // A frosty breath from the mouth once every BREATH_EVERY ticks.
        if (!f.bodyShown()) return;
        // The breath phase is offset by seven ticks per entity id, so bodies breathe at different
        // times. The plume shows for the first BREATH_TICKS of each cycle. Example: id 3 at clock
        // 100 gives (100 + 21) mod 40 = 1.
        float since = Mth.positiveModulo(clock + body.getId() * 7f, BREATH_EVERY);
        if (since >= BREATH_TICKS) return;
        float k = since / BREATH_TICKS;
        // The breath follows the head's yaw for living bodies, and the body yaw otherwise.
        double headYaw = Math.toRadians(body instanceof LivingEntity living ? living.getYHeadRot() : body.getYRot());
        Vec3 look = new Vec3(-Math.sin(headYaw), 0, Math.cos(headYaw));
        Vec3 mouth = at.add(0, body.getEyeHeight() - 0.12, 0).add(look.scale(0.3));
        Vec3[] plume = new Vec3[6];
        float[] wide = new float[6];
        int[] hue = new int[6];
        float[] alpha = new float[6];
        // Thickness rises and falls with sin(π·k) over the breath, while the plume lengthens from
        // 0.4 to 1.8 and droops by 0.25 at its end.
        float thickness = Mth.sin(Mth.PI * k) * strength;
        for (int n = 0; n < 6; n++) {
            float u = n / 5f;
            double travel = (0.4 + 1.4 * k) * u;
            plume[n] = mouth.add(look.scale(travel)).add(0, -0.25 * u * u, 0);
            wide[n] = (0.15f + 0.9f * u) * (0.5f + 0.5f * k);
            hue[n] = FxGeometry.lerpColor(RIME, MIST, u);
            alpha[n] = 0.55f * thickness * (1f - 0.6f * u);
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), plume, wide, hue, alpha);
    }

    /**
     * The blizzard cast: twisting strands of snow thrown from the hands to a point ahead, where a
     * vortex spins up. When the anchor is the storm's own cloud, a gust sweeps through instead.
     */
    private static void blizzard(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at,
                                 float yaw, float sc, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float glare = glare(p, fade);
        if (glare < 0.01f) return;

        // An AreaEffectCloud anchor selects the gust branch in place of the cast.
        Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        if (anchor instanceof AreaEffectCloud) {
            gust(b, cam, level, at, age, glare);
            return;
        }
        Vec3 fwd = forward(yaw);
        Vec3 hands = at.add(fwd.scale((ownEyes(anchor) ? 1.0 : 0.55) * sc)).add(0, 1.25 * sc, 0);
        // The storm centre is STORM_AHEAD ahead of the caster, and its eye is 1.6 above the floor
        // found there.
        Vec3 center = at.add(fwd.scale(STORM_AHEAD));
        double floorC = floorUnder(level, center.x, at.y, center.z);
        Vec3 eye = new Vec3(center.x, floorC + 1.6, center.z);
        if (!FxGeometry.visible(Math.min(hands.x, center.x) - 5, floorC - 2, Math.min(hands.z, center.z) - 5,
                Math.max(hands.x, center.x) + 5, floorC + STORM_HEIGHT + 3.0,
                Math.max(hands.z, center.z) + 5)) return;

        // The torrent's head reaches the eye over 5 ticks, and its tail follows from tick 6 to 13.
        float head = ease(age / TORRENT_TICKS);
        float tail = smooth((age - 6f) / 7f);
        Vec3 path = eye.subtract(hands);
        Vec3 dir = path.lengthSqr() < 1.0e-6 ? fwd : path.normalize();
        Vec3 side = across(dir);
        Vec3 vert = side.cross(dir).normalize();
        if (head > tail + 0.02f) {
            for (int j = 0; j < TORRENT_STRANDS; j++) {
                Vec3[] pts = new Vec3[TORRENT_NODES];
                float[] wide = new float[TORRENT_NODES];
                float[] thin = new float[TORRENT_NODES];
                int[] hue = new int[TORRENT_NODES];
                float[] alpha = new float[TORRENT_NODES];
                float[] core = new float[TORRENT_NODES];
                for (int n = 0; n < TORRENT_NODES; n++) {
                    // Three strands 120° apart twist around an arc that peaks 1 block up and
                    // widens toward the eye. The ends factor tapers opacity, so the first node is
                    // invisible. The divisor 9 is TORRENT_NODES − 1.
                    float u = tail + (head - tail) * n / 9f;
                    Vec3 c = arc(hands, eye, 1.0, u);
                    double twist = u * 9.0 - age * 0.8 + j * (Math.PI * 2 / 3);
                    double r = 0.35 * (0.4 + u);
                    pts[n] = c.add(side.scale(Math.cos(twist) * r)).add(vert.scale(Math.sin(twist) * r));
                    wide[n] = 0.35f + 0.75f * u;
                    thin[n] = 0.15f - 0.07f * u;
                    hue[n] = FxGeometry.lerpColor(MIST, SNOW, u);
                    float ends = Math.min(1f, n / 2f) * Math.min(1f, (9 - n) / 2f + 0.3f);
                    alpha[n] = 0.6f * glare * ends;
                    core[n] = 0.7f * glare * ends;
                }
                FxGeometry.softStrand(b, cam, L, U, pts, wide, hue, alpha);
                FxGeometry.strand(b, cam, L, U, pts, thin, hue, core);
            }
        }

        // The vortex spinning up where the strands land.
        float spin = smooth((age - 3f) / 5f) * (1f - smooth((age - 10f) / 6f));
        // The vortex spins up from tick 3 to 8 and down from tick 10 to 16. Its two spirals face
        // each other and widen to 3.6.
        if (spin > 0.01f) {
            for (int j = 0; j < 2; j++) {
                FxGeometry.spiral(b, cam, center.x, floorC + 0.1, center.z, 1.2f + 2.4f * spin, STORM_HEIGHT, 2.2f,
                        -age * 0.35f + j * Mth.PI, 0.55f, SNOW, 0.7f * glare * spin, 40, 1f);
            }
        }
    }

    /** One gust through the storm: two arcs of blown snow sweeping around its center. */
    private static void gust(VertexConsumer b, Vec3 cam, ClientLevel level, Vec3 at, float age,
                             float alpha) {
        float life = Fx.Archetype.NOVA.duration;
        // The radius comes from a stored storm within 2 blocks, or else the default.
        float radius = stormRadiusNear(at);
        double floor = floorUnder(level, at.x, at.y, at.z);
        if (!FxGeometry.visible(at.x - radius - 2, floor - 2, at.z - radius - 2,
                at.x + radius + 2, floor + 5, at.z + radius + 2)) return;
        // Opacity follows sin(π·age/life), peaking halfway through the NOVA duration.
        float thickness = Mth.sin(Mth.PI * Mth.clamp(age / life, 0f, 1f));
        if (thickness <= 0.01f) return;

        // Each pulse starts its sweep at a direction seeded by the pulse and the spot.
        int pulse = Mth.floor((FxClock.ticks() - age) / 20f);
        // ticks − age is the gust's start, so pulse stays fixed for the whole gust and changes
        // only between 20-tick windows. spot combines the quarter-block cell of the point.
        // Together they pick the starting direction, which then turns 0.15 radians per tick.
        int spot = Mth.floor(at.x * 4) * 73856093 ^ Mth.floor(at.z * 4) * 83492791;
        double aim = hash(pulse, spot, 151) * Math.PI * 2 + (double) 0.15f * age;
        for (int leaf = 0; leaf < 2; leaf++) {
            // Two arcs on opposite sides, at 72% and 45% of the radius, each trailing 2.2 radians
            // back from its head.
            double r = radius * (leaf == 0 ? 0.72 : 0.45);
            double base = aim + leaf * Math.PI;
            Vec3[] streak = new Vec3[GUST_NODES];
            Vec3[] acrossDir = new Vec3[GUST_NODES];
            float[] wide = new float[GUST_NODES];
            int[] hue = new int[GUST_NODES];
            float[] all = new float[GUST_NODES];
            for (int n = 0; n < GUST_NODES; n++) {
                float f = n / 13f;
                double a = base - f * 2.2;
                Vec3 node = new Vec3(at.x + Math.cos(a) * r,
                        floor + 1.3 + 0.3 * Math.sin(f * 3 + age * 0.4),
                        at.z + Math.sin(a) * r);
                streak[n] = node;
                acrossDir[n] = UP;
                // Opacity ramps in over the first sixth, tapers to nothing at the trailing end,
                // and fades near the camera.
                wide[n] = 1.5f - 0.6f * f;
                hue[n] = FxGeometry.lerpColor(SNOW, MIST, f);
                all[n] = 0.6f * alpha * thickness * (1f - f)
                        * Math.min(1f, f * 6 + 0.3f) * clear(cam, node);
            }
            FxGeometry.sheet(b, cam, streak, acrossDir, wide, hue, all);
        }
    }

    /** The sustained blizzard: a rim ring, spiral arms of snow, circling streaks and drifts on the floor. */
    static void blizzardStorm(SustainFrame f) {
        Entity body = f.body();
        // Position and radius come from STORMS, so the centre stays fixed while the body moves.
        Storm storm = storm(body, f);
        Vec3 c = storm.center();
        float radius = storm.radius();
        double floor = floorUnder(f.level(), c.x, c.y, c.z);
        if (!FxGeometry.visible(c.x - radius - 2.0, floor - 2, c.z - radius - 2.0, c.x + radius + 2.0,
                floor + STORM_HEIGHT + 3.0, c.z + radius + 2.0)) return;
        // Sustain strength sets the opacity, reduced by up to half while ending.
        float life = f.strength() * (1f - 0.5f * f.ending());
        if (life < 0.01f) return;

        VertexConsumer b = f.b();
        Vec3 cam = f.cam();
        float clock = f.clock();
        int id = body.getId();
        FxGeometry.ring(b, cam, c.x, floor + 0.06, c.z, radius, 0.5f, DEEP, 0.6f * life, 72);

        // Spiral arms of blown snow.
        for (int arm = 0; arm < STORM_ARMS; arm++) {
            // Four arms a quarter turn apart rotate by STORM_SPIN per tick. Each curls 2.6 radians
            // from radius 1 out to 0.4 past the rim and is tapered at both ends.
            double phase = arm * (Math.PI / 2) + clock * STORM_SPIN;
            Vec3[] pts = new Vec3[ARM_NODES];
            Vec3[] sides = new Vec3[ARM_NODES];
            float[] half = new float[ARM_NODES];
            int[] hue = new int[ARM_NODES];
            float[] alpha = new float[ARM_NODES];
            for (int k = 0; k < ARM_NODES; k++) {
                float u = k / 13f;
                double r = 1.0 + (radius - 0.6) * u;
                double a = phase - u * 2.6;
                Vec3 pt = new Vec3(c.x + Math.cos(a) * r, floor + 1.2 + 0.5 * Math.sin(u * 4.0 + clock * 0.1 + arm),
                        c.z + Math.sin(a) * r);
                pts[k] = pt;
                sides[k] = UP;
                half[k] = 0.7f + 0.9f * u;
                hue[k] = FxGeometry.lerpColor(SNOW, MIST, u);
                float edge = Math.min(1f, u * 5f + 0.2f) * Math.min(1f, (1f - u) * 6f + 0.2f);
                alpha[k] = 0.5f * life * edge * clear(cam, pt);
            }
            FxGeometry.sheet(b, cam, pts, sides, half, hue, alpha);
        }

        // Snow streaks circling the center, faster further in.
        for (int i = 0; i < STORM_STREAKS; i++) {
            double r = 0.8 + (radius - 0.8) * Math.sqrt(hash(i, id, 161));
            double h = 0.25 + (STORM_HEIGHT - 0.4) * hash(i, id, 162);
            // Streaks orbit faster near the centre, with an angular speed of
            // STORM_SPIN·2.4·radius/(r + 2). With radius 9.8 that is 0.42 radians per tick at r =
            // 0.8 and about 0.1 at r = 9.8. Each trails a sweep of at most 0.7 radians.
            double turn = STORM_SPIN * 2.4 * radius / (r + 2.0);
            double a = hash(i, id, 163) * Math.PI * 2 + clock * turn;
            double sweep = Math.min(0.7, (1.2 + 0.8 * hash(i, id, 164)) / r);
            double y = floor + h + 0.15 * Math.sin(clock * 0.3 + i);
            Vec3 head = new Vec3(c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r);
            Vec3 mid = new Vec3(c.x + Math.cos(a - sweep * 0.5) * (r + 0.1), y,
                    c.z + Math.sin(a - sweep * 0.5) * (r + 0.1));
            Vec3 tail = new Vec3(c.x + Math.cos(a - sweep) * (r + 0.25), y + 0.05,
                    c.z + Math.sin(a - sweep) * (r + 0.25));
            // Streaks whose head or tail nears the camera fade, and faint ones are skipped.
            float alpha = 0.85f * life * clear(cam, head) * clear(cam, tail);
            if (alpha < 0.02f) continue;
            FxGeometry.ribbon(b, cam, f.L(), f.U(), new Vec3[]{tail, mid, head}, 0.02f,
                    0.12f + 0.05f * hash(i, id, 165), MIST, SNOW, 0f, alpha);
        }

        // Snow drifts on the floor, heaped higher as the storm strengthens.
        float drifted = f.strength();
        for (int i = 0; i < STORM_DRIFTS; i++) {
            double a = i * 2.399963 + hash(i, id, 171);
            // Nine drifts spiral out from 1.5 to about 0.7 inside the rim for a 9.8 radius. Each
            // is two ridge spans along the tangent meeting at a crest whose height follows the
            // current strength.
            double r = 1.5 + (radius - 2.0) * Math.sqrt((i + 0.5) / STORM_DRIFTS);
            double x = c.x + Math.cos(a) * r;
            double z = c.z + Math.sin(a) * r;
            double gy = SustainKit.groundNear(f.level(), x, floor, z);
            if (Double.isNaN(gy)) continue;
            Vec3 mid = new Vec3(x, gy + 0.02, z);
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
            double len = 1.4 + 0.8 * hash(i, id, 172);
            Vec3 e0 = mid.subtract(tangent.scale(len / 2)).add(radial.scale(0.25));
            Vec3 e1 = mid.add(tangent.scale(len / 2)).add(radial.scale(0.25));
            float crest = 0.28f * drifted;
            FxGeometry.ridgeSpan(b, cam, e0, mid, radial.scale(0.35), radial.scale(0.55), UP.scale(0.05),
                    UP.scale(crest), SNOW, MIST, 0.4f * life, 0.75f * life);
            FxGeometry.ridgeSpan(b, cam, mid, e1, radial.scale(0.55), radial.scale(0.35), UP.scale(crest),
                    UP.scale(0.05), SNOW, MIST, 0.75f * life, 0.4f * life);
        }
    }

    /**
     * The storm for this body: kept in place while it is seen continuously, otherwise placed anew
     * ahead of the body, on the cast's ground marker if one is found.
     */
    private static Storm storm(Entity body, SustainFrame frame) {
        float ticks = frame.clock();
        Storm held = STORMS.get(body.getId());
        // A storm is reused while its body keeps drawing with no 30-tick gap and the clock has not
        // gone back. Each reuse stamps the current tick.
        if (held != null && ticks >= held.seen() && ticks - held.seen() < 30f) {
            held = new Storm(held.center(), held.radius(), ticks);
            STORMS.put(body.getId(), held);
            return held;
        }
        // Otherwise stale entries are dropped and a new storm is placed STORM_AHEAD ahead of the
        // body's facing.
        STORMS.values().removeIf(s -> ticks < s.seen() || ticks - s.seen() > 30f);
        double yaw = Math.toRadians(body.getYRot());
        Vec3 wanted = frame.at().add(-Math.sin(yaw) * STORM_AHEAD, 0, Math.cos(yaw) * STORM_AHEAD);
        // The cast marks its ground with a zero-radius AreaEffectCloud; use it when present.
        Vec3 marker = markerNear(frame.level(), wanted);
        // The radius is 8 plus 0.6 per rank, which is 9.8 with the fallback rank 3.
        held = new Storm(marker != null ? marker : wanted,
                (float) (8.0 + 0.6 * rankOf(body, BLIZZARD_NODE, 3)), ticks);
        STORMS.put(body.getId(), held);
        return held;
    }

    /** The position of the nearest zero-radius cloud around the guess, or null if there is none. */
    private static Vec3 markerNear(ClientLevel level, Vec3 around) {
        // The search reaches 6 blocks around the guess horizontally and 4 vertically.
        AABB box = new AABB(around.x - 6, around.y - 4, around.z - 6,
                around.x + 6, around.y + 4, around.z + 6);
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (AreaEffectCloud cloud : level.getEntitiesOfClass(AreaEffectCloud.class, box)) {
            if (cloud.getRadius() > 0.01f) continue;      // the marker is the thin one
            double d = cloud.position().distanceToSqr(around);
            if (d < bestD) {
                bestD = d;
                best = cloud.position();
            }
        }
        return best;
    }

    /** The radius of a known storm centered near this point, else a default. */
    private static float stormRadiusNear(Vec3 at) {
        // Returns the first stored storm whose centre is within 2 blocks horizontally. The default
        // 9.8 matches the radius storm gives at the fallback rank.
        for (Storm s : STORMS.values()) {
            if (Math.hypot(s.center().x - at.x, s.center().z - at.z) < 2) return s.radius();
        }
        return 9.8f;
    }

    /** Fades geometry out as it comes close to the camera. */
    private static float clear(Vec3 cam, Vec3 p) {
        // Zero within 1.2 blocks and full from 3.0; at 2.1 it is 0.5.
        return Mth.clamp((float) (p.distanceTo(cam) - 1.2) / 1.8f, 0f, 1f);
    }

    /**
     * Where this cast started: the first position seen for a casting is kept for as long as the
     * same casting (same start tick) keeps drawing.
     */
    private static Vec3 castOrigin(int caster, int slot, Vec3 at, float age) {
        // born is the casting's start tick, and a held entry within 3 ticks of it counts as the
        // same casting. Example: a cast begun at tick 200 reads back its first position at tick
        // 210, at age 10.
        float ticks = FxClock.ticks();
        float born = ticks - age;
        // The caster id is widened to long before shifting so large ids keep their high bits. The
        // slot fills the low four bits.
        long key = (long) caster << 4 | slot;
        Origin held = ORIGINS.get(key);
        if (held != null && Math.abs(held.born() - born) < 3) return held.pos();
        // Entries more than 100 ticks from now are pruned only when a new casting is stored. That
        // first frame returns at itself.
        ORIGINS.values().removeIf(o -> Math.abs(ticks - o.born()) > 100);
        ORIGINS.put(key, new Origin(at, born));
        return at;
    }

    /** Up to eight targets that are frozen or dying. */
    private static List<Entity> frozenTargets() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : AuraProcFx.targets()) {
            // Stops at eight. A target counts if StackTrackers marks it frozen or it is a living
            // entity that is dying.
            if (out.size() >= 8) break;
            if (StackTrackers.isFrozen(e.getId()) || e instanceof LivingEntity living && living.isDeadOrDying()) out.add(e);
        }
        return out;
    }

    /** How many packed ice blocks stand stacked from {@code y} up, at most {@code cap}. */
    private static int iceHeight(ClientLevel level, int x, int y, int z, int cap) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int height = 0;
        // Stops at the first block that is not packed ice, so a gap ends the count.
        while (height < cap) {
            p.set(x, y + height, z);
            if (!level.getBlockState(p).is(Blocks.PACKED_ICE)) break;
            height++;
        }
        return height;
    }

    /** The local player's rank in a talent node; {@code fallback} for anyone else or when unranked. */
    private static int rankOf(Entity caster, String node, int fallback) {
        // Ranks are read only for the local player; other casters and null use the fallback. The
        // larger of the two stored ranks wins, and zero means unranked.
        if (caster == null || caster != Minecraft.getInstance().player) return fallback;
        int bought = Math.max(CombatClientState.rank(node), CombatClientState.secondRank(node));
        return bought > 0 ? bought : fallback;
    }

    /** Overall opacity from the effect's progress and fade. */
    private static float glare(float p, float fade) {
        // Divides fade by 1 − p², so opacity holds up as progress nears the end. Example: p 0.5
        // and fade 0.6 give 0.6/0.75 = 0.8. From p ≈ 0.99 on it is 0.
        float body = 1f - p * p;
        return body > 0.02f ? Math.min(1f, fade / body) : 0f;
    }

    /**
     * Cubic ease-out of t clamped to 0–1, with a fast start and slow finish; 0.5 gives 0.875.
     */
    private static float ease(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }

    /**
     * Smoothstep of t clamped to 0–1, flat at both ends; 0.25 gives 0.156 and 0.5 gives 0.5.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0f, 1f);
        return c * c * (3f - 2f * c);
    }

    /**
     * Horizontal unit facing for a yaw in radians: yaw 0 faces +Z, and a quarter turn faces −X.
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Horizontal unit vector to the right of forward; yaw 0 gives −X.
     */
    private static Vec3 right(float yaw) {
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /** A unit vector perpendicular to {@code dir}, horizontal where possible. */
    private static Vec3 across(Vec3 dir) {
        // Crossing with world up gives a horizontal side. A vertical dir makes that product zero,
        // so X is used instead.
        Vec3 side = dir.cross(UP);
        if (side.lengthSqr() < 1.0e-6) side = dir.cross(new Vec3(1, 0, 0));
        return side.normalize();
    }

    /** A point on a parabolic arc from {@code from} to {@code to}, peaking {@code lift} above the line. */
    private static Vec3 arc(Vec3 from, Vec3 to, double lift, double t) {
        // Adds the parabola lift·4t(1−t), which is zero at both ends and equals lift at t = 0.5; t
        // = 0.25 gives 0.75·lift.
        return from.lerp(to, t).add(0, lift * 4 * t * (1 - t), 0);
    }

    /**
     * Resolves an entity id; negative ids, unknown ids and removed entities give null.
     */
    private static Entity live(ClientLevel level, int id) {
        if (id < 0) return null;
        Entity e = level.getEntity(id);
        return e != null && !e.isRemoved() ? e : null;
    }

    /** Whether this is the local player seen from their own eyes. */
    private static boolean ownEyes(Entity e) {
        // True only when the entity is the local player and SelfView reports the body hidden.
        Minecraft mc = Minecraft.getInstance();
        return e != null && e == mc.player && SelfView.hidden(mc, e);
    }

    /**
     * Living bodies use their body rotation, interpolated between ticks by partialTick; other
     * entities use their yaw. The result is in radians.
     */
    private static double bodyYaw(Entity body, float partialTick) {
        float degrees = body instanceof LivingEntity living
                ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : body.getYRot();
        return Math.toRadians(degrees);
    }

    /** The ground height near a point, searching a little below and above; the point's own height if none. */
    private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
        // Tries near the given height, then 5 below, then 5 above. If all fail, it returns nearY
        // so callers still draw at the point itself.
        double y = SustainKit.groundNear(level, x, nearY, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY - 5, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY + 5, z);
        return Double.isNaN(y) ? nearY : y;
    }

    /**
     * Passes index, cycle and salt to SustainKit.hash; each call site here uses its own salt
     * number.
     */
    private static float hash(int index, int cycle, int salt) {
        return SustainKit.hash(index, cycle, salt);
    }
}
