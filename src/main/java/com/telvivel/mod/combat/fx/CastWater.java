/*
 * Draws the water-school cast effects for combat cues on the client, building every shape from
 * world positions each frame. draw takes a cue's anchor string, camera basis, position, yaw,
 * scale, progress, fade and age, and sends it to one effect method. Each effect rebuilds its
 * timeline from age and progress, returns early once faded or off-screen, and then emits ribbons,
 * strands, floor sheets, shaded quads and domes through FxGeometry. Floor height is sampled at
 * many points so that rims, sheets and currents follow the terrain. Three static maps carry state
 * between frames: zone radii per anchor, torrent-vault launch points per anchor, and the local
 * player's cast times per skill node. Zone sizing reads the cast times that the throw phase of the
 * same skill records first.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Water-school cast effects: directional, ground-following geometry drawn per cast cue.
 */
final class CastWater {
    /**
     * The effects below refer to these tones by name and blend between pairs of them with
     * FxGeometry.lerpColor. Transparency is passed separately as per-vertex alpha, which comes
     * from each effect's fade envelope.
     */
    private static final int FOAM = 0xFFF2FCFF, SPRAY = 0xFFC2EBFF, AQUA = 0xFF5ED0F2, WATER = 0xFF3A9AEA;
    private static final int DEEP = 0xFF1F5ECC, SPRING = 0xFFCCFFF2, MIST = 0xFFE2F1F8;
    /**
     * Shared axes for domes, discs and spirals: UP opens shapes skyward, while DOWN winds the
     * whirlpool throat spirals downward.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 DOWN = new Vec3(0, -1, 0);
    private static final float HALF_PI = (float) (Math.PI / 2);
    /**
     * Caps how many struck foes a single effect decorates; targets past this count in
     * AuraProcFx.targets() are ignored for drawing.
     */
    private static final int MAX_STRUCK = 16;
    /**
     * Ticks over which a zone fades in after its marker spawns; zoneEnvelope feeds marker age
     * divided by this into smooth, so a zone is fully shown six ticks in.
     */
    private static final float ZONE_FADE_IN = 6.0F;
    /**
     * Node count along the current-pull stream; the chord and all three braid strands share this
     * count so index i lines up across them.
     */
    private static final int BRAID_NODES = 16;
    private static final double RIPTIDE_REACH = 3.5;
    private static final int BELL_SECTORS = 28, BELL_ROWS = 6;
    private static final double UNDERTOW_REACH = 3.0;
    private static final int VEIL_STREAMS = 14, VEIL_NODES = 9;
    private static final int BACKWASH = 9, BACKWASH_NODES = 7;
    /**
     * Surf wall profile, paired by index with SURF_RISE: distance along the facing (scaled by s)
     * and fraction of wall height. Index SURF_CREST is the top, where rise reaches 1.0. Later
     * entries are the curl, which bends forward and down past the crest.
     */
    private static final float[] SURF_ALONG = {-2.3F, -1.75F, -1.2F, -0.72F, -0.28F, 0.15F, 0.48F, 0.62F};
    private static final float[] SURF_RISE = {0.0F, 0.34F, 0.64F, 0.86F, 1.0F, 0.97F, 0.8F, 0.58F};
    /**
     * SURF_CREST indexes the crest node inside the profile arrays; SURF_SLICES is the number of
     * cross-sections from one side of the wall to the other.
     */
    private static final int SURF_CREST = 4, SURF_SLICES = 9;
    private static final double SURF_WIDTH = 3.2;
    private static final double MAELSTROM_REACH = 6.0;
    private static final int MAELSTROM_CURRENTS = 7, CURRENT_NODES = 12;
    private static final double MAELSTROM_SWIRL = 1.9;
    /**
     * Skill node key used both for OWN_CASTS bookkeeping and for the rank lookup when sizing the
     * whirlpool zone.
     */
    private static final String WHIRLPOOL_NODE = "water.core.whirlpool";
    private static final double WHIRL_AHEAD = 4.0;
    /**
     * Whirlpool radius is WHIRL_BASE plus WHIRL_PER_RANK per rank. Rank 3 gives 8.0 + 1.8 = 9.8,
     * which is exactly WHIRL_UNKNOWN, so an unmeasured zone draws at the rank-3 size.
     */
    private static final float WHIRL_BASE = 8.0F, WHIRL_PER_RANK = 0.6F, WHIRL_UNKNOWN = 9.8F;
    /**
     * Bowl mesh resolution: BOWL_RINGS bands from centre to rim, BOWL_SECTORS around, BOWL_LANES
     * foam lanes of LANE_NODES points each.
     */
    private static final int BOWL_RINGS = 6, BOWL_SECTORS = 32, BOWL_LANES = 5, LANE_NODES = 22;
    /**
     * Extra height at the bowl's rim, added by bowlY through a power curve, so the bowl's edge
     * stands above the sampled floor.
     */
    private static final double BOWL_LIP = 0.45;
    private static final int MAX_HELD = 10;
    private static final String POOL_NODE = "water.basic.bubble_shot";
    private static final double POOL_THROW = 18.0;
    /**
     * Pool radius is POOL_BASE plus POOL_PER_RANK per rank. Rank 3 gives 5.0 + 1.2 = 6.2, matching
     * POOL_UNKNOWN.
     */
    private static final float POOL_BASE = 5.0F, POOL_PER_RANK = 0.4F, POOL_UNKNOWN = 6.2F;
    private static final int POOL_RINGS = 5, POOL_SECTORS = 28, POOL_THREADS = 9;
    private static final int MAX_MENDED = 8;
    /**
     * Nominal tick at which the pressure shell has fully closed; the burst timeline in
     * pressureBurst starts counting from this point.
     */
    private static final float PRESSURE_CRUSH = 2.5F;
    private static final int PRESSURE_STREAMS = 6, PRESSURE_JETS = 6;
    private static final String VAULT_NODE = "water.mobility.torrent_vault";
    /**
     * Vault reach is VAULT_BASE plus VAULT_PER_RANK per rank, and is never drawn beyond VAULT_MAX.
     */
    private static final float VAULT_BASE = 3.0F, VAULT_PER_RANK = 0.2F;
    private static final double VAULT_MAX = 4.0;
    private static final int VAULT_SHEETS = 6;
    private static final double MIST_REACH = 4.0;
    private static final int MIST_ROLLS = 8, MIST_LOBES = 6;
    private static final double GEYSER_SPLASH = 4.0;
    private static final float GEYSER_JET = 4.2F;
    private static final int GEYSER_FALLS = 9;
    private static final String DELUGE_NODE = "water.ultimate.drowning_deluge";
    /**
     * Deluge timing in ticks. The channel draws its gathering wall only when its life reaches the
     * second value.
     */
    private static final float DELUGE_CRASH_1 = 20.0F, DELUGE_CRASH_2 = 35.0F;
    /**
     * Deluge radius bounds used by delugeRadius when no own rank is known: at least DELUGE_NEAR
     * and at most DELUGE_FAR.
     */
    private static final double DELUGE_NEAR = 10.0, DELUGE_FAR = 14.0;
    private static final int WALL_SEGMENTS = 56;
    private static final float WALL_HEIGHT = 3.2F;
    private static final float CRASH_RUN = 4.5F;
    /**
     * King-tide timeline in nominal ticks: the swell finishes rising at TIDE_SWELL and the lip
     * breaks at TIDE_BREAK. TIDE_LINE is the fraction of body height the swell settles to after
     * collapsing in third person.
     */
    private static final float TIDE_SWELL = 11.0F, TIDE_BREAK = 18.0F, TIDE_PEEL = 0.35F, TIDE_LINE = 0.64F;
    private static final double TIDE_AHEAD = 3.0;
    private static final int TIDE_RINGS = 9, TIDE_SECTORS = 26;
    private static final int CREST_NODES = 11, LIP_SLICES = 9, LIP_NODES = 10;
    private static final int TIDE_SPRAY = 11, TIDE_SLICK = 5;

    // Per-anchor zone state: the measured radius and the newest cast seen; stale entries are evicted.
    private static final Map<Integer, Zone> ZONES = new HashMap<>();
    // Where each torrent vault was cast from, so the effect stays at its origin while the caster moves.
    private static final Map<Integer, double[]> VAULT_FROM = new HashMap<>();
    // Game time of the local player's most recent cast per skill node, used for zone sizing.
    private static final Map<String, Long> OWN_CASTS = new HashMap<>();

    /**
     * Mutable per-anchor record. newest is the fractional game-time birth of the latest accepted
     * cue, radius is the size chosen for the zone, and seen is the last game tick any cue touched
     * it, which drives eviction in zoneCue.
     */
    private static final class Zone {
        double newest;
        float radius;
        long seen;
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private CastWater() {
    }

    /**
     * Entry point for one cue. It matches the anchor string and calls the effect, passing the
     * camera basis and timing through unchanged. The boolean reports only whether the anchor
     * belongs to this school, not whether anything was drawn.
     */
    static boolean draw(String anchor, FxStyle style, VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                        float yaw, float s, float p, float fade, float age) {
        // A null anchor cannot match any case, so it is reported as not handled instead of
        // reaching the switch, which would throw on null.
        if (anchor == null) return false;
        switch (anchor) {
            case "water.current_pull" -> currentPull(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.riptide_crash" -> riptideCrash(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.undertow" -> undertow(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.surf" -> surf(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.maelstrom" -> maelstrom(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.whirlpool" -> whirlpool(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.bubble_shot" -> poolOfLife(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.pressure_burst" -> pressureBurst(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.torrent_vault" -> torrentVault(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.mist_veil" -> mistVeil(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.geyser" -> geyser(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.geyser_spout" -> geyserSpout(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.drowning_deluge" -> drowningDeluge(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.deluge_crash" -> delugeCrash(vc, cam, right, up, pos, yaw, s, p, fade, age);
            case "water.king_tide" -> kingTide(vc, cam, right, up, pos, yaw, s, p, fade, age);
            // Unknown anchors report false; matched ones fall through to true below even if the
            // effect itself returned early.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Current pull: a stream runs from the caster's hand to the live target, sags and then
     * tightens, with a three-strand braid. A spiral wraps the target, and once the stream is taut
     * a bow wave and falling drips appear at the target's feet. Timing here is normalised: k runs
     * from 0 to 1 over the cue's life.
     */
    private static void currentPull(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                    float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // The effect needs a live target; without one, or if that entity is removed, there is
        // nothing to pull toward.
        Entity target = live(level, FxAbilities.TARGET_ID_LIVE);
        if (target == null) return;
        // Life comes from progress when available. For example, age 10 at p 0.5 gives 20 ticks,
        // and then k = 0.5.
        float dur = life(p, age, Fx.Archetype.STRIKE.duration);
        float k = Math.min(1, age / dur);
        // The glare envelope is multiplied by a fade over the last 22% of life: from k 0.78 to k
        // 1.0 the stream dims to nothing.
        float season = glare(p, fade) * (1 - smooth((k - 0.78F) / 0.22F));
        if (season < 0.01F) return;

        Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(anchor);
        float pt = FxClock.subTick();
        // Without a caster entity, the chest point is estimated one scaled unit above the cue
        // position.
        Vec3 chest = anchor != null ? AuraProcFx.chest(anchor) : pos.add(0, 1.0 * s, 0);
        Vec3 foot = target.getPosition(pt);
        float tw = Math.max(0.5F, target.getBbWidth());
        float th = target.getBbHeight();
        // Width-based size factor: a 0.6-wide body gives 1, a 1.2-wide body gives 2, and the
        // result is clamped to 1..3 so huge hitboxes do not produce huge waves.
        float foe = Mth.clamp(tw / 0.6F, 1, 3);
        Vec3 mid = foot.add(0, th * 0.45, 0);
        // Horizontal heading from chest to target; falls back to the yaw heading when the target
        // is straight above or below, where the flat direction would be undefined.
        Vec3 facing = flatDir(mid.subtract(chest), forward(yaw));
        // In first person the hand is pushed further ahead and lower, so the stream starts inside
        // the view instead of behind the camera.
        Vec3 hand = chest.add(facing.scale((self ? 0.9 : 0.45) * s)).add(0, (self ? -0.4 : -0.1) * s, 0);
        // Skips the whole effect when the padded box around hand and target fails the visibility
        // test; the pad grows with target width to keep the wrap spirals inside it.
        if (!visibleSpan(hand, mid, 2.5 + tw)) return;
        Vec3 span = mid.subtract(hand);
        double len = span.length();
        // Under 0.4 blocks there is no room for the braid, and the division that follows would
        // approach zero.
        if (len < 0.4) return;
        Vec3 fwd = span.scale(1 / len);
        // side is horizontal and perpendicular to the stream, and norm completes the frame; the
        // braid strands circle the chord in this side/norm plane.
        Vec3 side = across(fwd);
        Vec3 norm = side.cross(fwd).normalize();
        // flow eases from 0 to 1 over the first quarter of life and sets how far the stream has
        // reached; tighten rises between k 0.22 and 0.42 and removes the sag.
        float flow = ease(Math.min(1, k / 0.25F));
        float tighten = smooth((k - 0.22F) / 0.2F);

        Vec3[] chord = new Vec3[BRAID_NODES];
        Vec3[][] braid = new Vec3[3][BRAID_NODES];
        for (int i = 0; i < BRAID_NODES; i++) {
            // Scaling t by flow makes the last node sit at flow times the full length, so the head
            // advances instead of the whole stream stretching.
            double t = flow * i / (BRAID_NODES - 1.0);
            // Downward sag, largest mid-span: with len 5 and no tightening the middle dips 0.5; at
            // tighten 1 the stream is straight.
            double bow = (1 - tighten) * 0.1 * len * Math.sin(Math.PI * t);
            Vec3 c = hand.add(fwd.scale(len * t)).add(0, -bow, 0);
            chord[i] = c;
            // Braid radius is 35% of full at the ends and 100% at the middle, so the strands pinch
            // onto the hand and the target.
            double coil = 0.15 * s * (0.35 + 0.65 * Math.sin(Math.PI * t));
            for (int j = 0; j < 3; j++) {
                // Three strands 120 degrees apart; the phase grows with distance along the stream
                // and with age, so the braid both twists and appears to travel.
                double ph = j * (Math.PI * 2 / 3) + t * len * 2.2 + age * 1.3;
                braid[j][i] = c.add(side.scale(Math.cos(ph) * coil)).add(norm.scale(Math.sin(ph) * coil));
            }
        }
        // The pull reaches into the target: a sagging stream that tightens, with a three-strand foam braid.
        glowLine(vc, cam, right, up, chord, 0.35F * s, 0.5F * s, WATER, AQUA, 0.45F * season, 0.5F * season);
        for (int j = 0; j < 3; j++) {
            FxGeometry.ribbon(vc, cam, right, up, braid[j], 0.10F * s, 0.13F * s,
                    j == 0 ? FOAM : AQUA, j == 0 ? SPRAY : FOAM, 0.9F * season, 0.9F * season);
        }
        FxGeometry.puff(vc, cam, right, up, hand.x, hand.y, hand.z, 0.4F * s, AQUA, WATER, 0.5F * season, 14);
        // The leading droplet head is drawn only while the stream is still extending.
        if (flow < 1) {
            // While the stream is still reaching out, a droplet head leads it.
            Vec3 tip = chord[BRAID_NODES - 1];
            FxGeometry.puff(vc, cam, right, up, tip.x, tip.y, tip.z, 0.45F * s, AQUA, WATER, 0.55F * season, 14);
            FxGeometry.sphereBand(vc, cam, tip, UP, 0.18F * s, -HALF_PI, HALF_PI, 4, 12, WATER, FOAM, 0.85F * season, 0.9F * season);
        }

        // Twin spirals wrap the target; once the stream is taut, a bow wave forms at its feet.
        float wrap = smooth((k - 0.18F) / 0.22F);
        if (wrap > 0.01F) {
            // Halo radius scales with target width; the spiral is centred at 28% of the target's
            // height and its height scale is 40% of that height.
            float halo = tw * 0.7F + 0.15F;
            double waist = foot.y + th * 0.28;
            FxGeometry.spiralDir(vc, cam, foot.x, waist, foot.z, UP, halo, th * 0.4F, 2.2F, age * 0.6F, 0.16F * foe, AQUA, 0.85F * season, 28, wrap);
            FxGeometry.spiralDir(vc, cam, foot.x, waist, foot.z, UP, halo, th * 0.4F, 2.2F, age * 0.6F + Mth.PI, 0.08F * foe, FOAM, 0.9F * season, 28, wrap);
        }
        // Bow wave and drips share the tighten envelope, so they appear only once the stream has
        // gone taut.
        float lunge = tighten * season;
        if (lunge >= 0.01F) {
            // The wave faces back toward the caster, as if the target were being dragged; if chest
            // and feet line up vertically, it uses the reverse of the stream heading.
            bowWave(vc, cam, right, up, foot.add(0, 0.04, 0), flatDir(chest.subtract(foot), facing.scale(-1)), foe, age, lunge);
            for (int i = 0; i < 4; i++) {
                // Four drips, each on a 4-tick cycle offset by 1.7 ticks. gen counts completed
                // cycles and is passed to hash, so each new cycle picks a new landing point.
                double shot = (age + i * 1.7) / 4.0;
                int gen = Mth.floor(shot);
                double prog = shot - gen;
                double land = 0.25 + 0.6 * hash(i, gen, 3);
                Vec3 at = hand.add(fwd.scale(len * land)).add(side.scale((hash(i, gen, 4) - 0.5) * 0.3))
                        .add(0, -1.6 * prog * prog, 0);
                streak(vc, cam, right, up, at.add(0, 0.22, 0), at, 0.07F * s, AQUA, 0.8F * (1 - (float) prog) * lunge);
            }
        }
    }

    /** A V of foam ahead of the feet, with spray thrown from its tip. */
    private static void bowWave(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 foot, Vec3 fwd,
                                float foe, float age, float lunge) {
        // Horizontal vector perpendicular to fwd; the two arms of the V spread along it.
        Vec3 rim = new Vec3(-fwd.z, 0, fwd.x);
        // The V's point sits ahead of the feet by 0.45 times foe size, and both arms start here.
        Vec3 apex = foot.add(fwd.scale(0.45 * foe));
        for (int arm = -1; arm <= 1; arm += 2) {
            // Each arm ends 1.1 size-units behind the feet and 0.9 out to its side, giving the
            // swept-back V shape.
            Vec3 tipF = foot.add(fwd.scale(-1.1 * foe)).add(rim.scale(arm * 0.9 * foe));
            Vec3 outward = tipF.subtract(apex);
            Vec3 sideways = new Vec3(-outward.z, 0, outward.x).normalize();
            // Small height bob on each arm; adding the arm sign to the phase keeps the two arms
            // out of step.
            float knuckle = 0.04F * Mth.sin(age * 1.3F + arm);
            FxGeometry.ridgeSpan(vc, cam, apex, tipF, sideways.scale(0.12 * foe), sideways.scale(0.30 * foe),
                    new Vec3(0, (0.34 + knuckle) * foe, 0), new Vec3(0, 0.08 * foe, 0), FOAM, WATER, 0.9F * lunge, 0.45F * lunge);
        }
        // Lip spray thrown from the tip.
        for (int i = 0; i < 3; i++) {
            double ang = (i - 1) * 0.6;
            Vec3 dir = fwd.scale(Math.cos(ang)).add(rim.scale(Math.sin(ang)));
            // Each spray drop loops 0 to 1 roughly every 2.9 ticks (1 / 0.35), offset by a third
            // per drop.
            float u = (float) ((age * 0.35 + i * 0.33) % 1.0);
            // Height is 0.3 + 0.8u - 1.1u² (times size): 0.3 at launch, a peak of about 0.45 near
            // u 0.36, and back to zero at u 1.
            Vec3 drop = apex.add(dir.scale(0.6 * u * foe)).add(0, (0.3 + 0.8 * u - 1.1 * u * u) * foe, 0);
            streak(vc, cam, right, up, apex.add(0, 0.2 * foe, 0), drop, 0.09F * foe, FOAM, 0.75F * (1 - u) * lunge);
        }
    }

    /**
     * Riptide crash: a water column around the caster opens into a bell that spreads to a fixed
     * radius, a foam rim breaks along the floor, and water dumps onto each struck foe. k is
     * normalised from 0 to 1 over life, and each stage uses its own window of k.
     */
    private static void riptideCrash(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                     float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.NOVA.duration);
        float k = Math.min(1, age / dur);
        float last = glare(p, fade) * (1 - smooth((k - 0.8F) / 0.2F));
        if (last < 0.01F) return;
        // Floor under the caster; the column, bell and rim are all built up from this height.
        double floor = floorUnder(level, pos.x, pos.y, pos.z);
        double radius = RIPTIDE_REACH;
        // Visibility box covering the crash radius with 2 blocks of slack and 5 blocks of
        // headroom.
        if (!FxGeometry.visible(pos.x - radius - 2, floor - 1, pos.z - radius - 2, pos.x + radius + 2, floor + 5, pos.z + radius + 2)) return;

        Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(caster);
        float bbw = caster != null ? Math.max(0.6F, caster.getBbWidth()) : 0.6F * s;
        float bbh = caster != null ? caster.getBbHeight() : 1.8F * s;
        // In first person the column radius is fixed at 1.5 so it stays around the camera;
        // otherwise it follows the caster's width.
        double coreR = self ? 1.5 : bbw * 0.6 + 0.45;
        // First-person column height is half the body, keeping the bell's top below the eyes;
        // third person reaches 0.9 scaled units above the head.
        double column = self ? bbh * 0.5 : bbh + 0.9 * s;

        // A water column rises around the caster and drains (third person only).
        float spring = ease(Math.min(1, k / 0.10F));
        // Between k 0.10 and 0.28 the column drains away (s1 falls to 0) as the bell takes over.
        float spent = smooth((k - 0.10F) / 0.18F);
        float s1 = last * (1 - spent);
        if (!self && s1 > 0.01F) {
            Vec3 base = new Vec3(pos.x, floor, pos.z);
            Vec3 top = base.add(0, column * spring, 0);
            FxGeometry.cylinder(vc, cam, base, top, (float) coreR * 1.05F, (float) coreR * 0.85F, 20, DEEP, AQUA, 0.55F * s1, 0.4F * s1);
            for (int n = 0; n < 6; n++) {
                // Six sheets around the column; each bearing gets a small seeded offset so they
                // are not evenly spaced.
                double ang = n * 1.047 + hash(n, 1, 11) * 0.5;
                Vec3[] sheet = new Vec3[5];
                for (int i = 0; i < 5; i++) {
                    double u = i / 4.0;
                    // Sheet radius tapers 20% toward the top and wobbles slightly with age.
                    double rr = coreR * (1.08 - 0.2 * u) + 0.04 * Math.sin(age * 1.1 + n + u * 4);
                    sheet[i] = new Vec3(pos.x + Math.cos(ang) * rr, floor + column * spring * u, pos.z + Math.sin(ang) * rr);
                }
                FxGeometry.ribbon(vc, cam, right, up, sheet, 0.16F * s, 0.08F * s, AQUA, FOAM, 0.75F * s1, 0.9F * s1);
            }
        }
        // The column opens into a bell that spreads out to the crash radius; in first person it is cut
        // off below the eyes.
        float opening = ease(Mth.clamp((k - 0.05F) / 0.28F, 0, 1));
        // The bell fades in over the first 12% of its opening and fades out from k 0.33 to 0.45,
        // as the crash rim takes over.
        float bellAlpha = last * smooth(opening / 0.12F) * (1 - smooth((k - 0.33F) / 0.12F));
        if (bellAlpha > 0.01F) {
            // In first person the bell's top is capped at 55% of body height above the position;
            // Double.MAX_VALUE leaves it uncapped in third person.
            bell(vc, cam, right, up, pos, floor, coreR, column, radius, opening,
                    self ? pos.y + bbh * 0.55 : Double.MAX_VALUE, bellAlpha);
        }

        // Rim window: the rim rises from k 0.30 to 0.38, then fades from 0.55 to 0.95.
        float impact = smooth((k - 0.30F) / 0.08F) * (1 - smooth((k - 0.55F) / 0.4F));
        if (impact > 0.01F) crashRim(vc, cam, right, up, level, pos, floor, radius, k, last * impact);
        // Water dumps onto each struck foe, staggered by distance from the caster.
        List<Entity> targets = AuraProcFx.targets();
        // Only the first MAX_STRUCK targets get a dump.
        int tn = Math.min(targets.size(), MAX_STRUCK);
        float pt = FxClock.subTick();
        for (int i = 0; i < tn; i++) {
            Entity target = targets.get(i);
            Vec3 foot = target.getPosition(pt);
            double dist = Math.hypot(foot.x - pos.x, foot.z - pos.z);
            // Dumps are staggered by distance: a foe at the centre starts at k 0.22, a foe at the
            // rim at 0.32, and each runs over 0.32 of life. A rim foe finishes at k 0.64.
            float drop = Mth.clamp((k - 0.22F - 0.1F * (float) Math.min(1, dist / radius)) / 0.32F, 0, 1);
            // Dumps that have not started or have already finished are skipped; dump expects its
            // state strictly between 0 and 1.
            if (drop <= 0 || drop >= 1) continue;
            dump(vc, cam, target, foot, drop, last);
        }
    }

    /** The water bell: a shaded surface from the column top down to a foam lip at the rim. */
    private static void bell(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos, double floor,
                             double coreR, double column, double radius, float opening, double ceiling, float season) {
        // The bell's top is slightly narrower than the column.
        double topR = coreR * 0.9;
        // The top sinks by up to 35% as the bell opens, and in first person it is also kept under
        // the ceiling.
        double topY = Math.min(ceiling, floor + column * (1 - 0.35 * opening));
        // Rim radius grows from 0.3 beyond the top radius to the full crash radius as opening goes
        // 0 to 1.
        double rimR = topR + 0.3 + (radius - topR - 0.3) * opening;
        // The rim starts at 85% of the top's height above the floor and drops to 0.05 above the
        // floor when fully open; the 1.5 power makes it drop quickly early on.
        double rimY = floor + (topY - floor) * 0.85 * Math.pow(1 - opening, 1.5) + 0.05;
        double[] rr = new double[BELL_ROWS + 1];
        double[] yy = new double[BELL_ROWS + 1];
        for (int i = 0; i <= BELL_ROWS; i++) {
            double u = i / (double) BELL_ROWS;
            // Quarter-sine radius and quarter-cosine height give the bell's flare: at u 0.5 the
            // radius is 71% of the way out but the height is only 29% of the way down.
            rr[i] = topR + (rimR - topR) * Math.sin(u * Math.PI / 2);
            yy[i] = topY + (rimY - topY) * (1 - Math.cos(u * Math.PI / 2));
        }
        Vec3[] lip = new Vec3[BELL_SECTORS + 1];
        for (int s = 0; s < BELL_SECTORS; s++) {
            double a1 = Math.PI * 2 * s / BELL_SECTORS, a2 = Math.PI * 2 * (s + 1) / BELL_SECTORS;
            double c1 = Math.cos(a1), n1 = Math.sin(a1), c2 = Math.cos(a2), n2 = Math.sin(a2);
            for (int i = 0; i < BELL_ROWS; i++) {
                float t0 = i / (float) BELL_ROWS, t1 = (i + 1) / (float) BELL_ROWS;
                // Squaring t keeps the surface mostly AQUA, turning to FOAM near the rim.
                int col0 = FxGeometry.lerpColor(AQUA, FOAM, t0 * t0), col1 = FxGeometry.lerpColor(AQUA, FOAM, t1 * t1);
                float al0 = season * (0.55F - 0.15F * t0), al1 = season * (0.55F - 0.15F * t1);
                FxGeometry.quadShaded(vc, cam,
                        pos.x + c1 * rr[i], yy[i], pos.z + n1 * rr[i], col0, al0,
                        pos.x + c2 * rr[i], yy[i], pos.z + n2 * rr[i], col0, al0,
                        pos.x + c2 * rr[i + 1], yy[i + 1], pos.z + n2 * rr[i + 1], col1, al1,
                        pos.x + c1 * rr[i + 1], yy[i + 1], pos.z + n1 * rr[i + 1], col1, al1);
            }
            lip[s] = new Vec3(pos.x + c1 * rimR, rimY, pos.z + n1 * rimR);
        }
        // Repeats the first point so the lip ribbon closes into a loop.
        lip[BELL_SECTORS] = lip[0];
        FxGeometry.ribbon(vc, cam, right, up, lip, 0.2F, 0.2F, FOAM, FOAM, 0.9F * season, 0.9F * season);
    }

    /**
     * A foam ridge around the crash radius, built sector by sector on the sampled floor. After k
     * 0.3, spray arcs out from seeded points along the rim.
     */
    private static void crashRim(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level,
                                 Vec3 pos, double floorY, double radius, float k, float season) {
        final int sectors = BELL_SECTORS;
        // One floor height per sector at the rim radius; ridge ends and spray roots sit on these
        // samples.
        double[] floors = rimFloors(level, pos.x, floorY, pos.z, radius, sectors);
        for (int s = 0; s < sectors; s++) {
            // Wraps the last sector back to the first so the ring closes.
            int s2 = (s + 1) % sectors;
            double a1 = Math.PI * 2 * s / sectors, a2 = Math.PI * 2 * (s + 1) / sectors;
            Vec3 d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1)), d2 = new Vec3(Math.cos(a2), 0, Math.sin(a2));
            Vec3 p1 = new Vec3(pos.x + d1.x * radius, floors[s] + 0.03, pos.z + d1.z * radius);
            Vec3 p2 = new Vec3(pos.x + d2.x * radius, floors[s2] + 0.03, pos.z + d2.z * radius);
            // Each ridge follows its own piece of the floor.
            double r1 = 0.28 + 0.30 * hash(s, 2, 12), r2 = 0.28 + 0.30 * hash(s2, 2, 12);
            FxGeometry.ridgeSpan(vc, cam, p1, p2, d1.scale(0.40), d2.scale(0.40), new Vec3(0, r1, 0), new Vec3(0, r2, 0), FOAM, WATER, 0.85F * season, 0.85F * season);
        }
        // Spray arcs out from the rim.
        float land = Mth.clamp((k - 0.3F) / 0.45F, 0, 1);
        if (land < 0.02F) return;
        for (int n = 0; n < 11; n++) {
            double ang = n * 2.399963 + hash(n, 3, 13) * 0.9;
            Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            double gain = 1.2 + 1.0 * hash(n, 3, 14), life = 1.8 + 1.4 * hash(n, 3, 15);
            // Maps the spray bearing to its nearest rim sector; floorMod folds bearings past a
            // full turn, so 7.0 rad gives 31.2, rounded to 31, which becomes sector 3.
            int sec = Math.floorMod((int) Math.round(ang / (Math.PI * 2) * sectors), sectors);
            Vec3 at = new Vec3(pos.x + d.x * radius, floors[sec] + 0.2, pos.z + d.z * radius);
            // The spray arc trails its head by 0.25 of the flight, so it reads as a moving streak.
            double u0 = Math.max(0, land - 0.25);
            Vec3[] arc = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                double u = u0 + (land - u0) * i / 3.0;
                // Rise is life·u − 2.4u², so each spray climbs and then falls back toward the
                // floor.
                arc[i] = at.add(d.scale(gain * u)).add(0, life * u - 2.4 * u * u, 0);
            }
            FxGeometry.ribbon(vc, cam, right, up, arc, 0.04F, 0.2F, SPRAY, FOAM, 0.3F * season, 0.9F * season);
        }
    }

    /** A slug of water drops onto the foe's head, then splashes out around its feet. */
    private static void dump(VertexConsumer vc, Vec3 cam, Entity target, Vec3 foot, float state, float season) {
        // Width is floored at 0.5 so thin entities still get a visible splash.
        float tw = Math.max(0.5F, target.getBbWidth());
        float th = target.getBbHeight();
        // Everything fades as the dump's state runs to 1.
        float front = 1 - state;
        float bodySpan = tw * 0.55F + 0.2F;
        // The column's bottom falls from 1.2 above the head to the feet during the first 35% of
        // the state.
        double bodyLo = foot.y + (th + 1.2) * (1 - smooth(state / 0.35F));
        // Column length starts at 1.3 and shrinks to zero between states 0.2 and 0.6.
        double bodyHi = bodyLo + 1.3 * (1 - smooth((state - 0.2F) / 0.4F));
        // A short column falling onto the head.
        if (bodyHi - bodyLo > 0.05)
            FxGeometry.cylinder(vc, cam, new Vec3(foot.x, bodyLo, foot.z), new Vec3(foot.x, bodyHi, foot.z), bodySpan * 0.9F, bodySpan * 1.1F, 14, WATER, FOAM, 0.65F * front * season, 0.5F * front * season);
        // Burst ring on impact plus a splash dome that spreads out.
        float impact = smooth((state - 0.3F) / 0.5F);
        if (impact <= 0) return;
        FxGeometry.disc(vc, cam, foot.add(0, 0.04, 0), UP, (0.4F + 1.2F * impact) * tw + 0.3F, 16, FOAM, AQUA, 0.6F * front * season, 0);
        FxGeometry.sphereBand(vc, cam, foot, UP, (0.5F + 0.9F * impact) * tw + 0.2F, 0, 0.9F, 2, 14, AQUA, FOAM, 0.55F * front * season, 0.2F * front * season);
    }

    /**
     * Undertow: streams pour down a dome around the caster, backwash runs along the floor toward
     * struck foes and decoy bearings, and each foe is slapped by a crescent. k is rescaled to the
     * archetype's nominal tick timeline. If the cue lives twice the nominal duration, k runs at
     * half the speed of age, so the fixed thresholds below stretch with it.
     */
    private static void undertow(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                 float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.WARD.duration);
        float k = age * Fx.Archetype.WARD.duration / dur;
        float season = glare(p, fade) * (1 - smooth((k - 19.0F) / 7.0F));
        if (season < 0.01F) return;
        Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(anchor);
        float bbw = anchor != null ? Math.max(0.6F, anchor.getBbWidth()) : 0.6F * s;
        float bbh = anchor != null ? anchor.getBbHeight() : 1.8F * s;
        double floor = floorUnder(level, pos.x, pos.y, pos.z);
        List<Entity> targets = AuraProcFx.targets();
        double reach = UNDERTOW_REACH;
        // Visibility reach grows to cover the furthest target, so backwash toward a distant foe is
        // not culled.
        for (Entity target : targets) reach = Math.max(reach, Math.hypot(target.getX() - pos.x, target.getZ() - pos.z));
        if (!FxGeometry.visible(pos.x - reach - 3, floor - 1, pos.z - reach - 3, pos.x + reach + 3, pos.y + bbh + 1, pos.z + reach + 3)) return;
        // Dome radius and height: fixed at 1.6 wide and half the body tall in first person, sized
        // from the hitbox otherwise.
        double radius = self ? 1.6 : bbw * 0.7 + 0.45;
        double cage = self ? bbh * 0.5 : bbh + 0.35;
        final int columns = VEIL_STREAMS, rows = VEIL_NODES;
        // Apex is the elevation angle, in radians, of each stream's top node; the lower
        // first-person value keeps the streams from arching over the camera.
        double apex = self ? 0.5 : 1.25;
        float fill = ease(Math.min(1, k / 4.0F));
        // Streams pour down a dome around the caster, filling from the top.
        for (int c = 0; c < columns; c++) {
            double ang = c * (Math.PI * 2 / columns) + hash(c, 4, 21) * 0.3 + k * 0.03;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            Vec3[] strand = new Vec3[rows];
            float[] sw = new float[rows];
            int[] col = new int[rows];
            float[] ca = new float[rows];
            for (int r = 0; r < rows; r++) {
                float rf = r / (float) (rows - 1);
                // Row r sits at elevation apex·(1−rf). Radius uses cos and height uses sin of that
                // angle, so the top row is high and inward and the bottom row lands on the floor
                // at the full radius.
                double zn = apex * (1 - rf);
                double rr = radius * Math.cos(zn) + 0.05 * Math.sin(k * 0.7 + c + rf * 5.0F);
                strand[r] = new Vec3(pos.x + cs * rr, floor + cage * Math.sin(zn) + 0.03, pos.z + sn * rr);
                sw[r] = (0.16F + 0.12F * rf) * s;
                col[r] = FxGeometry.lerpColor(FOAM, AQUA, rf);
                // Rows past the fill fraction get zero alpha, so the streams appear to fill from
                // the top down over the first 4 ticks.
                ca[r] = rf <= fill ? season * (0.6F + 0.3F * Mth.sin(r * 1.7F - k * 0.9F + c)) : 0;
            }
            FxGeometry.strand(vc, cam, right, up, strand, sw, col, ca);
        }
        // Backwash runs along the floor: one toward each struck foe, plus a fixed set of decoy bearings.
        float sweep = ease(Mth.clamp(k / 5.0F, 0, 1));
        float recede = smooth((k - 3.0F) / 8.0F);
        int drawn = Math.min(targets.size(), MAX_STRUCK);
        float pt = FxClock.subTick();
        if (sweep - recede > 0.02F) {
            for (int n = 0; n < BACKWASH + drawn; n++) {
                double ang, r0;
                // The first drawn indices aim at struck foes. Indices past them use seeded decoy
                // bearings at about the base reach.
                if (n < drawn) {
                    Vec3 foot = targets.get(n).getPosition(pt);
                    ang = Math.atan2(foot.z - pos.z, foot.x - pos.x);
                    // A foe standing inside the dome still gets a run at least 0.5 beyond the dome
                    // radius.
                    r0 = Math.max(radius + 0.5, Math.hypot(foot.x - pos.x, foot.z - pos.z));
                } else {
                    ang = n * 2.399963 + hash(n, 5, 22) * 0.8;
                    r0 = UNDERTOW_REACH * (0.8 + 0.2 * hash(n, 5, 23));
                }
                backwash(vc, cam, right, up, level, pos, floor, ang, radius, r0, recede, sweep, n, k, s, season);
            }
        }
        // Each struck foe is slapped by a crescent of water.
        float slam = Mth.clamp((k - 3.5F) / 7.0F, 0, 1);
        // Slaps run from tick 3.5 to 10.5; outside that window nothing is drawn.
        if (slam <= 0 || slam >= 1) return;
        for (int n = 0; n < drawn; n++) {
            slap(vc, cam, right, up, targets.get(n), pos, pt, slam, season);
        }
    }

    /** One backwash run: a foam sheet along the real floor out to {@code r0}, with a breaking head. */
    private static void backwash(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level,
                                 Vec3 pos, double floor, double ang, double rHold, double r0, float recede,
                                 float sweep, int seed, float k, float s, float season) {
        // Outward bearing and its horizontal perpendicular, used for the run's ripple and the head
        // ridges.
        Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        Vec3 tan = new Vec3(-out.z, 0, out.x);
        // Floor at the run's far end; the run's height is interpolated from the centre floor to
        // this sample.
        double endF = floorUnder(level, pos.x + out.x * r0, floor, pos.z + out.z * r0);
        Vec3[] run = new Vec3[BACKWASH_NODES];
        for (int i = 0; i < BACKWASH_NODES; i++) {
            // Node positions cover only the part of the run between recede and sweep, so the sheet
            // travels out and then pulls away from the centre.
            double u = recede + (sweep - recede) * i / (BACKWASH_NODES - 1.0);
            double rr = rHold + (r0 - rHold) * u;
            // Sideways ripple; the seed and k make each run wave differently over time.
            double ripple = 0.18 * Math.sin(u * 4 + seed * 1.3 + k * 0.3);
            run[i] = new Vec3(pos.x + out.x * rr + tan.x * ripple, floor + (endF - floor) * u + 0.08,
                    pos.z + out.z * rr + tan.z * ripple);
        }
        // A wide floor sheet for the body of the run, with a thinner foam ribbon on top.
        floorSheet(vc, cam, run, 0.35F * s, 0.22F * s, WATER, AQUA, 0.55F * season, 0.7F * season);
        FxGeometry.ribbon(vc, cam, right, up, run, 0.08F * s, 0.12F * s, AQUA, FOAM, 0.5F * season, 0.9F * season);
        Vec3 head = run[BACKWASH_NODES - 1];
        Vec3 nose = out.scale(0.14 * s);
        // Two short ridges fan out sideways from the head, forming the breaking front.
        for (int side = -1; side <= 1; side += 2)
            FxGeometry.ridgeSpan(vc, cam, head, head.add(tan.scale(side * 0.4 * s)), nose, nose,
                    new Vec3(0, 0.22 * s, 0), new Vec3(0, 0.05 * s, 0), FOAM, AQUA, 0.9F * season, 0.5F * season);
    }

    /** An upright crescent of water hits the foe, throwing spray away from the caster. */
    private static void slap(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Entity target, Vec3 pos,
                             float pt, float slam, float season) {
        Vec3 foot = target.getPosition(pt);
        float tw = Math.max(0.5F, target.getBbWidth());
        float th = target.getBbHeight();
        // Points from caster to foe; if they coincide, it uses +x so the crescent still has a
        // heading.
        Vec3 out = flatDir(foot.subtract(pos), new Vec3(1, 0, 0));
        Vec3 tan = new Vec3(-out.z, 0, out.x);
        float remain = 1 - slam;
        float swell = ease(Math.min(1, slam / 0.4F));
        // The crescent's centre sits slightly on the caster side of the foe at 35% of its height.
        Vec3 crown = foot.add(out.scale(-tw * 0.3)).add(0, th * 0.35, 0);
        // Tilts the blade up and away from the caster.
        Vec3 frontLip = out.add(UP);
        // Blade radius grows over the first 40% of the slap, scaled by foe height.
        float reachR = (th * 0.55F + 0.3F) * swell;
        if (reachR > 0.05F) {
            FxGeometry.crescentBlade(vc, cam, crown, tan, frontLip, reachR, 0.55F * tw + 0.2F, 150, AQUA, 0.8F * remain * season);
            FxGeometry.crescentBlade(vc, cam, crown, tan, frontLip, reachR * 0.92F, 0.2F * tw + 0.08F, 140, FOAM, 0.9F * remain * season);
        }
        for (int j = 0; j < 3; j++) {
            double f = (j - 1) * 0.35;
            Vec3 d = out.scale(Math.cos(f)).add(tan.scale(Math.sin(f)));
            Vec3 root = foot.add(0, th * (0.3 + 0.2 * j), 0);
            // Three splash streaks fan ±0.35 rad around the outward direction, reach further as
            // the slap proceeds, and dip once slam passes about 0.44.
            Vec3 splash = root.add(d.scale((0.6 + 1.6 * slam) * (1 + tw * 0.3))).add(0, 0.4 * slam - 0.9 * slam * slam, 0);
            streak(vc, cam, right, up, root.add(d.scale(0.4 * slam)), splash, 0.18F, FOAM, 0.85F * remain * season);
        }
    }

    /**
     * Surf: a curling wave wall that the rider appears to ride, with a rolling lip, crest glow, a
     * foam waterline and twin wakes. Streams arc from the crest into struck foes and then wash
     * over them. k is on the nominal DASH timeline; the effect fades in over 1.2 ticks and out
     * between 7 and 12.
     */
    private static void surf(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                             float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.DASH.duration);
        float k = age * Fx.Archetype.DASH.duration / dur;
        float season = glare(p, fade) * smooth(k / 1.2F) * (1 - smooth((k - 7.0F) / 5.0F));
        if (season < 0.01F) return;
        Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(anchor);
        float bbh = anchor != null ? anchor.getBbHeight() : 1.8F * s;
        // left holds the vector from right(yaw); the mesh spreads across the wall along it.
        Vec3 fwd = forward(yaw), left = right(yaw);
        double floor = floorUnder(level, pos.x, pos.y, pos.z);
        if (!FxGeometry.visible(pos.x - 6, floor - 1, pos.z - 6, pos.x + 6, floor + bbh + 3, pos.z + 6)) return;
        Vec3 foot = new Vec3(pos.x, floor, pos.z);
        // The wall profile runs from behind the rider up to the crest; the nodes past the crest curl
        // over from a straight ramp as the cast goes on, and the wall sinks at the end.
        float curl = ease(Math.min(1, k / 4.0F));
        float flex = smooth((k - 6.0F) / 5.0F);
        // Wall height is 1.1 times body height plus 0.4, and sinks to 35% of that as flex reaches
        // 1.
        double hNorm = (bbh * 1.1 + 0.4) * (1 - 0.65 * flex);
        // In first person the wall is pushed back and cut short before the curl.
        double eye = self ? -1.1 : 0;
        // First person keeps only the first five profile nodes, up to and including the crest, so
        // the curl never hangs over the camera.
        int rows = self ? 5 : SURF_ALONG.length;
        Vec3[][] mesh = new Vec3[SURF_SLICES][rows];
        for (int m = 0; m < SURF_SLICES; m++) {
            // sm runs from −1 to 1 across the slices.
            double sm = m / (SURF_SLICES - 1.0) * 2 - 1;
            // scoop lowers the sides to 45% of centre height, and lead pulls them back, so the
            // wall cups around the rider.
            double scoop = 1 - 0.55 * sm * sm;
            double lead = -0.6 * sm * sm * s;
            for (int c = 0; c < rows; c++) {
                double along = SURF_ALONG[c];
                double rise = SURF_RISE[c];
                // Before the curl finishes, the nodes past the crest stack straight up from it, at
                // 1.1, 1.2 and 1.3 times wall height. As curl reaches 1 they blend onto the
                // profile's forward-and-down positions.
                if (c > SURF_CREST) {
                    double straight = 1.0 + 0.1 * (c - SURF_CREST);
                    along = SURF_ALONG[SURF_CREST] + (along - SURF_ALONG[SURF_CREST]) * curl;
                    rise = straight + (rise - straight) * curl;
                }
                // Gentle sway scaled by rise, so the base stays still and the upper wall moves.
                double sway = 0.07 * Math.sin(k * 0.8 + sm * 3 + c) * rise;
                mesh[m][c] = foot.add(fwd.scale(along * s + lead + eye)).add(left.scale(sm * SURF_WIDTH * 0.5 * s))
                        .add(0, rise * hNorm * scoop + sway, 0);
            }
        }
        for (int m = 0; m < SURF_SLICES - 1; m++) {
            double sm0 = m / (SURF_SLICES - 1.0) * 2 - 1;
            double sm1 = (m + 1) / (SURF_SLICES - 1.0) * 2 - 1;
            // Per-slice edge fade: zero at the two outer slices and full in the middle.
            float e0 = (float) (1 - sm0 * sm0);
            float e1 = (float) (1 - sm1 * sm1);
            for (int c = 0; c < rows - 1; c++) {
                // Per-row colours and alphas come from the profile index, so the wall shades from
                // deep at the base to foam at the curl.
                int light = surfColor(c);
                int light2 = surfColor(c + 1);
                float a0 = surfAlpha(c) * season, a1 = surfAlpha(c + 1) * season;
                Vec3 p00 = mesh[m][c], p10 = mesh[m + 1][c], p11 = mesh[m + 1][c + 1], p01 = mesh[m][c + 1];
                FxGeometry.quadShaded(vc, cam, p00.x, p00.y, p00.z, light, a0 * e0, p10.x, p10.y, p10.z, light, a0 * e1,
                        p11.x, p11.y, p11.z, light2, a1 * e1, p01.x, p01.y, p01.z, light2, a1 * e0);
            }
        }
        // Rolling lip along the front row, with a soft spray glow along the crest.
        Vec3[] frontLine = new Vec3[SURF_SLICES], crestLine = new Vec3[SURF_SLICES];
        float[] fw = new float[SURF_SLICES], cw = new float[SURF_SLICES];
        int[] fc = new int[SURF_SLICES], cf = new int[SURF_SLICES];
        float[] fa = new float[SURF_SLICES], cfa = new float[SURF_SLICES];
        for (int m = 0; m < SURF_SLICES; m++) {
            double sm = m / (SURF_SLICES - 1.0) * 2 - 1;
            // Bell-shaped weight across the slices that tapers the lip and crest glow at the
            // sides.
            float bell = (float) (1 - sm * sm);
            frontLine[m] = mesh[m][rows - 1];
            // In first person rows is 5, so the crest index 4 is still valid and equals the front
            // row.
            crestLine[m] = mesh[m][Math.min(SURF_CREST, rows - 1)];
            fw[m] = 0.17F * s * (0.5F + 0.5F * bell);
            cw[m] = 0.65F * s;
            fc[m] = FOAM; cf[m] = SPRAY;
            fa[m] = 0.95F * season * bell; cfa[m] = 0.45F * season * bell;
        }
        FxGeometry.softStrand(vc, cam, right, up, crestLine, cw, cf, cfa);
        FxGeometry.strand(vc, cam, right, up, frontLine, fw, fc, fa);
        // Foam run at the riding waterline.
        Vec3[] spray = new Vec3[7];
        float[] sw = new float[7];
        int[] sc = new int[7];
        float[] sa = new float[7];
        for (int i = 0; i < 7; i++) {
            double sm = i / 6.0 * 2 - 1;
            // The waterline runs just ahead of the feet (pulled back in first person) and bobs a
            // little.
            spray[i] = foot.add(fwd.scale(0.35 * s + eye * 0.3)).add(left.scale(sm * 1.2 * s)).add(0, 0.12 + 0.06 * Math.sin(k * 1.4 + i * 1.7), 0);
            sw[i] = 0.55F * s; sc[i] = FOAM; sa[i] = 0.65F * season * (float) (1 - sm * sm * 0.8);
        }
        FxGeometry.softStrand(vc, cam, right, up, spray, sw, sc, sa);
        // Twin wakes trailing behind.
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] shine = new Vec3[6];
            for (int i = 0; i < 6; i++) {
                double f = i / 5.0;
                // Each wake starts 0.9 behind and fans out to 3.9 behind, spreading from 0.8 to
                // 2.3 sideways.
                shine[i] = foot.add(fwd.scale(-(0.9 + 3.0 * f) * s)).add(left.scale(side * (0.8 + 1.5 * f) * s)).add(0, 0.05, 0);
            }
            floorSheet(vc, cam, shine, 0.22F * s, 0.5F * s, FOAM, SPRAY, 0.7F * season, 0);
        }
        // Streams arc from the crest into each struck foe, then wash over it.
        List<Entity> targets = AuraProcFx.targets();
        int lit = Math.min(targets.size(), MAX_STRUCK);
        // Streams launch from the middle crest node.
        Vec3 fist = crestLine[SURF_SLICES / 2];
        // Streams reach their foes over 2.5 ticks; after that, foes show a growing wash dome until
        // tick 6.5.
        float arc = ease(Math.min(1, k / 2.5F));
        for (int n = 0; n < lit; n++) {
            Entity target = targets.get(n);
            Vec3 chest = AuraProcFx.chest(target);
            if (arc < 1) {
                // The stream trails 0.45 behind its head.
                float u0 = Math.max(0, arc - 0.45F);
                Vec3[] jet = new Vec3[6];
                for (int i = 0; i < 6; i++) jet[i] = arc(fist, chest, 0.6, u0 + (arc - u0) * i / 5.0);
                FxGeometry.ribbon(vc, cam, right, up, jet, 0.15F * s, 0.45F * s, AQUA, FOAM, 0.5F * season, 0.85F * season);
            } else {
                float wash = Mth.clamp((k - 2.5F) / 4.0F, 0, 1);
                if (wash >= 1) continue;
                float bodyW = Math.max(0.5F, target.getBbWidth());
                FxGeometry.sphereBand(vc, cam, chest, UP, (0.3F + 0.6F * ease(wash)) * bodyW + 0.15F,
                        -0.6F, 1.2F, 3, 14, AQUA, FOAM, 0.7F * (1 - wash) * season, 0.4F * (1 - wash) * season);
            }
        }
    }

    /**
     * Row colour by profile index: rows 0–1 DEEP, 2–3 WATER, the crest AQUA, and the curl rows
     * FOAM.
     */
    private static int surfColor(int c) {
        return c <= 1 ? DEEP : c <= 3 ? WATER : c == SURF_CREST ? AQUA : FOAM;
    }

    /**
     * Row opacity rises slowly up the wall (0.42 at the base to 0.57 at row 3), then steps to 0.65
     * at the crest and climbs 0.05 per curl row.
     */
    private static float surfAlpha(int c) {
        return c <= 3 ? 0.42F + 0.05F * c : 0.65F + 0.05F * (c - SURF_CREST);
    }

    /** Maelstrom: floor currents spiral in from the edge and from each struck foe toward a central
     * water column. */
    private static void maelstrom(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                  float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.NOVA.duration);
        // k on the nominal NOVA timeline; the whole effect fades between ticks 11 and 16.
        float k = age * Fx.Archetype.NOVA.duration / dur;
        float season = glare(p, fade) * (1 - smooth((k - 11.0F) / 5.0F));
        if (season < 0.01F) return;
        Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(anchor);
        float bbh = anchor != null ? anchor.getBbHeight() : 1.8F * s;
        double floor = floorUnder(level, pos.x, pos.y, pos.z);
        List<Entity> targets = AuraProcFx.targets();
        double reach = MAELSTROM_REACH;
        for (Entity target : targets)
            reach = Math.max(reach, Math.hypot(target.getX() - pos.x, target.getZ() - pos.z) + 0.3);
        reach = Math.min(reach, 9.0);
        if (!FxGeometry.visible(pos.x - reach - 1, floor - 1, pos.z - reach - 1, pos.x + reach + 1, floor + bbh + 3, pos.z + reach + 1)) return;
        float grow = ease(Mth.clamp(k / 5.5F, 0, 1));
        float drain = smooth((k - 4.0F) / 9.0F);
        // Seed built from the anchor id, so one caster's currents keep the same bearings from
        // frame to frame.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 31 + 5;
        int drawn = Math.min(targets.size(), MAX_STRUCK);
        float pt = FxClock.subTick();
        // Currents are drawn while their growing head and draining tail are more than 0.02 apart;
        // grow runs over 5.5 ticks and drain from tick 4 to 13.
        if (grow - drain > 0.02F) {
            // Edge currents start on the floor at the rim; the rest start at each struck foe.
            for (int n = 0; n < MAELSTROM_CURRENTS; n++) {
                // Adding yaw rotates the rim pattern with the caster's facing.
                double ang = n * 0.8975979010256552 + hash(n, seed, 1) * 0.7 + yaw;
                // Rim currents start between 86% and 100% of the reach, on the floor sampled
                // there.
                double r = reach * (0.86 + 0.14 * hash(n, seed, 2));
                double sx = pos.x + Math.cos(ang) * r, sz = pos.z + Math.sin(ang) * r;
                Vec3 from = new Vec3(sx, floorUnder(level, sx, floor, sz), sz);
                current(vc, cam, right, up, pos, floor, from, drain, grow, s, season, self);
            }
            // Every drawn foe also gets a current starting at its feet, so it looks pulled in.
            for (int n = 0; n < drawn; n++)
                current(vc, cam, right, up, pos, floor, targets.get(n).getPosition(pt), drain, grow, s, season, self);
        }
        // Caught foes spin in a foam spiral at their feet.
        for (int n = 0; n < drawn; n++) {
            Entity target = targets.get(n);
            Vec3 foot = target.getPosition(pt);
            FxGeometry.spiral(vc, cam, foot.x, foot.y + 0.04, foot.z, Math.max(0.5F, target.getBbWidth()) * 0.9F + 0.2F,
                    0.35F, 1.3F, k * 0.5F, 0.14F, FOAM, 0.75F * season * (1 - drain), 18, 1);
        }
        // The central column is skipped in first person, where it would enclose the camera.
        if (self) return;
        // The hub: a widening water column with three spiral bands.
        float lift = ease(Mth.clamp((k - 2.0F) / 5.0F, 0, 1));
        float leave = 1 - smooth((k - 10.0F) / 6.0F);
        // Column height rises from tick 2 to 7 and falls from tick 10 to 16, peaking 1.4 scaled
        // units above the body.
        double h = (bbh + 1.4 * s) * lift * leave;
        if (h < 0.1) return;
        Vec3 base = new Vec3(pos.x, floor, pos.z);
        float bottom = 0.5F * s;
        float top = 1.8F * s * lift;
        FxGeometry.cylinder(vc, cam, base, base.add(0, h, 0), bottom, top, 22, DEEP, AQUA, 0.42F * season, 0.2F * season);
        for (int j = 0; j < 3; j++) {
            Vec3[] band = new Vec3[14];
            for (int i = 0; i < 14; i++) {
                double t = i / 13.0;
                double r = bottom + (top - bottom) * t;
                // Three bands 120 degrees apart wind 1.6π rad from base to top and turn with k.
                double a = k * 0.55 + j * (Math.PI * 2 / 3) + t * Math.PI * 1.6;
                band[i] = base.add(Math.cos(a) * r, h * t, Math.sin(a) * r);
            }
            FxGeometry.ribbon(vc, cam, right, up, band, 0.3F * s, 0.14F * s, AQUA, FOAM, 0.85F * season, 0.6F * season);
        }
    }

    /**
     * One inward current: a floor sheet spiralling from its start point toward the centre, with a
     * foam strand riding 0.14 above it. The drain and grow fractions select which part of the path
     * is shown.
     */
    private static void current(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                double floor, Vec3 from, float drain, float grow, float s,
                                float season, boolean self) {
        double ox = from.x - pos.x, oz = from.z - pos.z;
        // The start radius is floored at 0.5 so a foe standing at the centre still produces a
        // short current.
        double startR = Math.max(0.5, Math.sqrt(ox * ox + oz * oz));
        double startA = Math.atan2(oz, ox);
        // The inner end stops at 1.6 in first person, away from the camera.
        double innerR = self ? 1.6 : 0.45 * s;
        // A water sheet spiralling inward along the floor, with a foam crest riding on it.
        Vec3[] dense = new Vec3[CURRENT_NODES], lip = new Vec3[CURRENT_NODES];
        float[] fw = new float[CURRENT_NODES], lipW = new float[CURRENT_NODES];
        int[] fc = new int[CURRENT_NODES], lipColor = new int[CURRENT_NODES];
        float[] fa = new float[CURRENT_NODES], lipAlpha = new float[CURRENT_NODES];
        for (int n = 0; n < CURRENT_NODES; n++) {
            float t = n / (CURRENT_NODES - 1.0F);
            // u runs from the tail (drain) to the head (grow) along the nodes.
            double u = drain + (grow - drain) * t;
            double radius = startR + (innerR - startR) * u;
            // Angle adds up to MAELSTROM_SWIRL rad over the full run; the 1.4 power packs most of
            // the turning near the centre.
            double angle = startA + MAELSTROM_SWIRL * Math.pow(u, 1.4);
            // Height goes from the start point's height down to the floor, plus a 0.18 hump at
            // mid-run.
            double y = from.y + (floor - from.y) * u + 0.1 + 0.18 * Math.sin(Math.PI * u);
            dense[n] = new Vec3(pos.x + Math.cos(angle) * radius, y, pos.z + Math.sin(angle) * radius);
            lip[n] = dense[n].add(0, 0.14, 0);
            // End taper: 0.2 at the first and last node, 0.7 one node in, full from two nodes in.
            float end = Math.min(1, Math.min(n, CURRENT_NODES - 1 - n) / 2.0F + 0.2F);
            // The sheet narrows from 0.5 to 0.22 scaled units and deepens in colour toward the
            // centre.
            fw[n] = (float) (0.5 - 0.28 * u) * s; fc[n] = FxGeometry.lerpColor(DEEP, AQUA, (float) u); fa[n] = 0.6F * season * end;
            lipW[n] = 0.13F * s; lipColor[n] = FxGeometry.lerpColor(SPRAY, FOAM, (float) u); lipAlpha[n] = 0.9F * season * end;
        }
        floorSheet(vc, cam, dense, fw, fc, fa);
        FxGeometry.strand(vc, cam, right, up, lip, lipW, lipColor, lipAlpha);
    }

    /** Whirlpool: a thrown water orb, then a spiral bowl that drags foes along with bow waves. */
    private static void whirlpool(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                  float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        int id = FxAbilities.ANCHOR_ID_LIVE;
        Entity marker = live(level, id);
        // An area-cloud anchor, or an anchor gone while its zone record remains, draws the bowl;
        // that second case lets the bowl fade out after the cloud despawns. Any other live anchor
        // is the caster and draws the throw.
        if (marker instanceof AreaEffectCloud || (marker == null && ZONES.containsKey(id))) {
            whirlpoolZone(vc, cam, right, up, level, marker, id, pos, p, fade, age);
        } else if (marker != null) {
            whirlpoolHurl(vc, cam, right, up, level, marker, pos, yaw, s, p, fade, age);
        }
    }

    private static void whirlpoolHurl(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level,
                                      Entity anchor, Vec3 pos, float yaw, float s, float p, float fade, float age) {
        // Records the local player's own cast time, which zoneRadius checks when the cloud appears
        // a few ticks later.
        noteOwnCast(level, anchor, WHIRLPOOL_NODE);
        float dur = life(p, age, Fx.Archetype.NOVA.duration);
        float k = age * Fx.Archetype.NOVA.duration / dur;
        float season = glare(p, fade) * (1 - smooth((k - 10.0F) / 6.0F));
        if (season < 0.01F) return;
        boolean self = ownEyes(anchor);
        Vec3 fwd = forward(yaw);
        // The orb lands WHIRL_AHEAD blocks along the caster's facing, raised 0.1 above the floor
        // sampled there.
        double dist = WHIRL_AHEAD;
        double cx = pos.x + fwd.x * dist, cz = pos.z + fwd.z * dist;
        Vec3 impact = new Vec3(cx, floorUnder(level, cx, pos.y, cz) + 0.1, cz);
        Vec3 hand = pos.add(fwd.scale((self ? 0.9 : 0.5) * s)).add(0, (self ? 1.15 : 1.25) * s, 0);
        if (!visibleSpan(hand, impact, 3.5)) return;

        // The orb flies over 6 nominal ticks; its trail is the last 0.4 of the arc.
        float travel = ease(Math.min(1, k / 6.0F));
        if (travel < 1) {
            float u0 = Math.max(0, travel - 0.4F);
            Vec3[] bolt = new Vec3[8];
            for (int i = 0; i < 8; i++) bolt[i] = arc(hand, impact, 1.3, u0 + (travel - u0) * i / 7.0);
            glowLine(vc, cam, right, up, bolt, 0.1F * s, 0.7F * s, WATER, AQUA, 0, 0.55F * season);
            Vec3 head = bolt[7];
            // The foam swirl on the orb spins with k, and its three arms curl back 2.2 rad from
            // the centre outward.
            double spin = k * 0.9;
            FxGeometry.disc(vc, cam, head, UP, 0.55F * s, 18, AQUA, FOAM, 0.6F * season, 0.85F * season);
            for (int arm = 0; arm < 3; arm++) {
                Vec3[] swirl = new Vec3[6];
                for (int i = 0; i < 6; i++) {
                    double f = i / 5.0;
                    double r = (0.08 + 0.45 * f) * s;
                    double ang = spin + arm * (Math.PI * 2 / 3) - f * 2.2;
                    swirl[i] = head.add(Math.cos(ang) * r, 0.04, Math.sin(ang) * r);
                }
                FxGeometry.ribbon(vc, cam, right, up, swirl, 0.1F * s, 0.06F * s, FOAM, FOAM, 0.9F * season, 0.75F * season);
            }
        }

        // The landing splash runs from tick 5.5 to 13.5; outside that window it is not drawn.
        float settle = Mth.clamp((k - 5.5F) / 8.0F, 0, 1);
        if (settle <= 0 || settle >= 1) return;
        float s2 = 1 - settle;
        FxGeometry.sphereBand(vc, cam, impact, UP, (0.6F + 2.0F * ease(settle)) * s, 0, 1.25F, 3, 20, AQUA, FOAM, 0.6F * s2 * season, 0.2F * s2 * season);
        // Splash streaks finish in about 70% of the settle window, and each streak shows the last
        // 0.2 of its flight.
        float splash = Math.min(1, settle * 1.4F);
        for (int n = 0; n < 7; n++) {
            double ang = n * 2.399963 + hash(n, 4, 111) * 0.8;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 base = impact.add(dir.scale(0.5 * s));
            double out = (1.4 + 0.8 * hash(n, 4, 112)) * s, lift = 2.4 * s;
            Vec3 from = ballistic(base, dir, out, lift, Math.max(0, splash - 0.2));
            Vec3 to = ballistic(base, dir, out, lift, splash);
            streak(vc, cam, right, up, from, to, 0.16F * s, FOAM, 0.85F * s2 * season);
        }
    }

    private static void whirlpoolZone(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level,
                                      Entity marker, int id, Vec3 pos, float p, float fade, float age) {
        // Returns null for a stale cue; passes 2.5..5.5 as the allowed distance between the local
        // player and the new zone for rank-based sizing.
        Zone zone = zoneCue(level, id, marker, age, WHIRLPOOL_NODE, WHIRL_BASE, WHIRL_PER_RANK, WHIRL_UNKNOWN, 2.5, 5.5);
        if (zone == null) return;
        float dur = life(p, age, Fx.Archetype.NOVA.duration);
        // When the marker exists, the zone fades in with the marker's age; when it is gone, it
        // fades out by the cue's remaining life.
        float season = glare(p, fade) * zoneEnvelope(marker, age, dur);
        if (season < 0.01F) return;
        double radius = zone.radius;
        double floor = floorUnder(level, pos.x, pos.y, pos.z);
        if (!FxGeometry.visible(pos.x - radius - 1, floor - 2, pos.z - radius - 1, pos.x + radius + 1, floor + 3, pos.z + radius + 1)) return;
        // Animation runs on the global tick clock rather than cue age, so repeated cues on one
        // zone stay in phase.
        float twist = FxClock.ticks();
        double[] rim = rimFloors(level, pos.x, floor, pos.z, radius, BOWL_SECTORS);
        // The bowl: rings rising toward the rim, with swirling bands of brightness.
        int rings = BOWL_RINGS + 1;
        double[] xs = new double[rings * BOWL_SECTORS];
        double[] ys = new double[rings * BOWL_SECTORS];
        double[] zs = new double[rings * BOWL_SECTORS];
        int[] colors = new int[rings * BOWL_SECTORS];
        float[] alphas = new float[rings * BOWL_SECTORS];
        for (int b = 0; b < rings; b++) {
            double f = b / (double) BOWL_RINGS;
            for (int s2 = 0; s2 < BOWL_SECTORS; s2++) {
                double angle = Math.PI * 2 * s2 / BOWL_SECTORS;
                int n = b * BOWL_SECTORS + s2;
                xs[n] = pos.x + Math.cos(angle) * radius * f;
                zs[n] = pos.z + Math.sin(angle) * radius * f;
                ys[n] = bowlY(floor, rim[s2], f);
                // Brightness bands that spiral with radius and angle and drift with the tick
                // clock.
                float rush = 0.85F + 0.3F * (float) Math.sin(f * 9.0 - angle * 3.0 + twist * 0.21);
                colors[n] = FxGeometry.lerpColor(DEEP, AQUA, (float) (f * f));
                alphas[n] = (0.26F + 0.12F * (float) f) * rush * season;
            }
        }
        for (int b = 0; b < BOWL_RINGS; b++) {
            for (int s2 = 0; s2 < BOWL_SECTORS; s2++) {
                // The last sector wraps back to sector 0 so the bowl has no seam.
                int next = (s2 + 1) % BOWL_SECTORS;
                int i0 = b * BOWL_SECTORS + s2;
                int i1 = b * BOWL_SECTORS + next;
                int i2 = (b + 1) * BOWL_SECTORS + next;
                int i3 = (b + 1) * BOWL_SECTORS + s2;
                FxGeometry.quadShaded(vc, cam, xs[i0], ys[i0], zs[i0], colors[i0], alphas[i0], xs[i1], ys[i1], zs[i1],
                        colors[i1], alphas[i1], xs[i2], ys[i2], zs[i2], colors[i2], alphas[i2], xs[i3], ys[i3], zs[i3],
                        colors[i3], alphas[i3]);
            }
        }

        // Foam lanes spiral in from the rim to the throat.
        double turn = twist * 0.07;
        for (int lane = 0; lane < BOWL_LANES; lane++) {
            double a0 = lane * (Math.PI * 2 / BOWL_LANES) + hash(lane, id, 31) * 0.5;
            Vec3[] current = new Vec3[LANE_NODES];
            float[] widths = new float[LANE_NODES], haloWidths = new float[LANE_NODES];
            int[] colors2 = new int[LANE_NODES], haloColors = new int[LANE_NODES];
            float[] alpha = new float[LANE_NODES], haloAlpha = new float[LANE_NODES];
            for (int i = 0; i < LANE_NODES; i++) {
                float u = i / (LANE_NODES - 1.0F);
                // Each lane runs from the rim (f about 1) to the throat (f 0.04) while winding
                // back 2.4π rad; the 1.15 power slows the approach near the centre.
                double f = 0.04 + 0.96 * Math.pow(1.0 - u, 1.15), a = a0 + turn - u * Math.PI * 2.4;
                // The lane's floor is interpolated between the rim samples at its current angle.
                current[i] = new Vec3(pos.x + Math.cos(a) * radius * f, bowlY(floor, rimAt(rim, a), f) + 0.05, pos.z + Math.sin(a) * radius * f);
                // Lane ends fade over three nodes, starting at 0.15.
                float cap = Math.min(1, Math.min(i, LANE_NODES - 1 - i) / 3.0F + 0.15F);
                widths[i] = 0.22F - 0.14F * u; haloWidths[i] = widths[i] * 3.2F; colors2[i] = FOAM; haloColors[i] = SPRAY; alpha[i] = 0.85F * season * cap; haloAlpha[i] = 0.35F * season * cap;
            }
            FxGeometry.softStrand(vc, cam, right, up, current, haloWidths, haloColors, haloAlpha);
            FxGeometry.strand(vc, cam, right, up, current, widths, colors2, alpha);
        }
        // A rippling foam ridge around the rim.
        for (int s2 = 0; s2 < BOWL_SECTORS; s2++) {
            int next = (s2 + 1) % BOWL_SECTORS;
            double slopeA = Math.PI * 2 * s2 / BOWL_SECTORS, slopeB = Math.PI * 2 * (s2 + 1) / BOWL_SECTORS;
            Vec3 dirA = new Vec3(Math.cos(slopeA), 0, Math.sin(slopeA)), dirB = new Vec3(Math.cos(slopeB), 0, Math.sin(slopeB));
            Vec3 aRidge = new Vec3(pos.x + dirA.x * radius, bowlY(floor, rim[s2], 1.0), pos.z + dirA.z * radius);
            Vec3 bRidge = new Vec3(pos.x + dirB.x * radius, bowlY(floor, rim[next], 1.0), pos.z + dirB.z * radius);
            // Rim foam height: 0.20 plus two travelling waves of 5 and 11 cycles around the ring.
            double hA = 0.20 + 0.16 * Math.sin(slopeA * 5 + twist * 0.33) + 0.08 * Math.sin(slopeA * 11 - twist * 0.50);
            double hB = 0.20 + 0.16 * Math.sin(slopeB * 5 + twist * 0.33) + 0.08 * Math.sin(slopeB * 11 - twist * 0.50);
            FxGeometry.ridgeSpan(vc, cam, aRidge, bRidge, dirA.scale(0.5), dirB.scale(0.5),
                    new Vec3(0, hA, 0), new Vec3(0, hB, 0), FOAM, WATER, 0.8F * season, 0.8F * season);
        }

        // The throat: two spirals winding down into the centre.
        double throat = floor + 1.4;
        FxGeometry.spiralDir(vc, cam, pos.x, throat, pos.z, DOWN, 1.5F, 1.35F, 2.4F, -twist * 0.45F, 0.22F, AQUA, 0.75F * season, 28, 1);
        FxGeometry.spiralDir(vc, cam, pos.x, throat, pos.z, DOWN, 1.5F, 1.35F, 2.4F, -twist * 0.45F + Mth.PI, 0.12F, FOAM, 0.85F * season, 28, 1);
        FxGeometry.puff(vc, cam, right, up, pos.x, floor + 0.35, pos.z, 1.1F, AQUA, DEEP, 0.45F * season, 16);
        // Foes inside the bowl push a bow wave toward the centre.
        AABB scan = new AABB(pos.x - radius, floor - 1, pos.z - radius, pos.x + radius, floor + 3.2, pos.z + radius);
        float pt = FxClock.subTick();
        int pulled = 0;
        // isFoe with a null exception keeps every live, non-allied, non-armor-stand entity in
        // range.
        for (LivingEntity caught : level.getEntitiesOfClass(LivingEntity.class, scan, e -> isFoe(e, null))) {
            // At most MAX_HELD foes get a bow wave.
            if (pulled >= MAX_HELD) break;
            Vec3 foot = caught.getPosition(pt);
            double dx = pos.x - foot.x, dz = pos.z - foot.z, d = Math.sqrt(dx * dx + dz * dz);
            // Skips foes outside the bowl and those within 0.8 of the centre, where the inward
            // direction is nearly undefined.
            if (d > radius || d < 0.8) continue;
            pulled++;
            float size = Mth.clamp(Math.max(0.5F, caught.getBbWidth()) / 0.6F, 1, 3);
            double f = d / radius;
            // Places the wave on the bowl surface at the foe's radius, using the rim floor at its
            // bearing from the centre.
            Vec3 onBowl = new Vec3(foot.x, bowlY(floor, rimAt(rim, Math.atan2(-dz, -dx)), f) + 0.02, foot.z);
            // The wave points toward the centre, scaled by the foe's width, and uses the tick
            // clock as its age so spray keeps cycling.
            bowWave(vc, cam, right, up, onBowl, new Vec3(dx / d, 0, dz / d), size, twist, 0.8F * season);
        }
    }

    /**
     * Bowl surface height at fraction f of the radius: linear from the centre floor to the rim
     * floor, plus 0.06, plus a lip rising as f^2.2. At f 1 it sits 0.51 above the rim floor.
     */
    private static double bowlY(double floor, double rimFloor, double f) {
        return floor + (rimFloor - floor) * f + 0.06 + BOWL_LIP * Math.pow(f, 2.2);
    }

    /** Pool of Life: the thrown stream before the zone exists, the spring once it does. */
    private static void poolOfLife(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                   float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        int id = FxAbilities.ANCHOR_ID_LIVE;
        Entity marker = live(level, id);
        // Same split as whirlpool: a cloud, or a remembered zone whose cloud is gone, draws the
        // spring; any other live anchor draws the throw.
        if (marker instanceof AreaEffectCloud || (marker == null && ZONES.containsKey(id))) {
            poolSpring(vc, cam, right, up, level, marker, id, pos, p, fade, age);
        } else if (marker != null) {
            poolPour(vc, cam, right, up, level, marker, pos, yaw, s, p, fade, age);
        }
    }

    /** The caster throws an arcing stream from the hand to where the pool will land. */
    private static void poolPour(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level,
                                 Entity marker, Vec3 pos, float yaw, float s, float p, float fade, float age) {
        // Records the local player's cast time for later zone sizing.
        noteOwnCast(level, marker, POOL_NODE);
        float dur = life(p, age, Fx.Archetype.STRIKE.duration);
        float k = Math.min(1, age / dur);
        float season = glare(p, fade);
        if (season < 0.01F) return;
        boolean self = ownEyes(marker);
        // The landing spot is the matching cloud if one is found, otherwise where the caster is
        // looking, snapped to the floor.
        Vec3 end = poolSpot(level, marker, age);
        // Heading toward the landing spot; falls back to yaw when the spot is directly above or
        // below.
        Vec3 fwd = flatDir(end.subtract(pos), forward(yaw));
        // In first person the stream starts lower and further ahead of the eye.
        Vec3 hand = AuraProcFx.chest(marker).add(fwd.scale((self ? 0.85 : 0.45) * s)).add(0, (self ? -0.3 : 0.1) * s, 0);
        if (!visibleSpan(hand, end, 3)) return;
        double gap = hand.distanceTo(end);
        // Arc height grows with distance: a 10-block throw arcs 2.0 blocks high.
        double sag = 0.8 + 0.12 * gap;
        // Stream head rises over the first 55% of life; the tail follows from 35% to 95%.
        float rise = ease(Math.min(1, k / 0.55F));
        float fallen = smooth((k - 0.35F) / 0.6F);
        if (rise - fallen > 0.02F) {
            final int water = 10;
            Vec3[] column = new Vec3[water];
            for (int i = 0; i < water; i++)
                column[i] = arc(hand, end, sag, fallen + (rise - fallen) * i / (water - 1.0));
            glowLine(vc, cam, right, up, column, 0.4F * s, 0.55F * s, AQUA, SPRING, 0.4F * season, 0.55F * season);
            FxGeometry.ribbon(vc, cam, right, up, column, 0.10F * s, 0.18F * s, SPRING, FOAM, 0.8F * season, 0.95F * season);
            if (rise < 1) {
                // A droplet leads the stream while it is still travelling.
                Vec3 tip = column[water - 1];
                FxGeometry.puff(vc, cam, right, up, tip.x, tip.y, tip.z, 0.4F * s, SPRING, AQUA, 0.55F * season, 14);
                FxGeometry.sphereBand(vc, cam, tip, UP, 0.17F * s, -HALF_PI, HALF_PI, 4, 12, AQUA, SPRING, 0.85F * season, 0.9F * season);
            }
        }
        // A cup of water held at the hand at the start of the cast.
        float hold = 1 - smooth(k / 0.6F);
        if (hold > 0.01F)
            FxGeometry.puff(vc, cam, right, up, hand.x, hand.y, hand.z, 0.45F * s, SPRING, AQUA, 0.5F * hold * season, 14);
    }

    private static Vec3 poolSpot(ClientLevel level, Entity caster, float age) {
        // Prefer an area cloud spawned about when this cast began; otherwise aim where the caster looks.
        AreaEffectCloud best = null;
        // Only clouds whose tick age is within 4.5 ticks of this cue's age count, so older zones
        // nearby are not mistaken for this cast.
        double bestGap = 4.5;
        AABB scan = caster.getBoundingBox().inflate(20);
        for (AreaEffectCloud cloud : level.getEntitiesOfClass(AreaEffectCloud.class, scan)) {
            // The closest match in age wins.
            double gap = Math.abs(cloud.tickCount - age);
            if (gap < bestGap) {
                bestGap = gap;
                best = cloud;
            }
        }
        if (best != null) return best.position();
        // Without a cloud, it picks up to POOL_THROW blocks along the look direction; on a miss it
        // uses the point at full throw distance.
        HitResult hit = caster.pick(POOL_THROW, 1, false);
        Vec3 target = hit.getType() == HitResult.Type.MISS
                ? caster.getEyePosition().add(caster.getLookAngle().scale(POOL_THROW)) : hit.getLocation();
        // The result is snapped to the floor under that point.
        return new Vec3(target.x, floorUnder(level, target.x, target.y, target.z), target.z);
    }

    /** The spring: a breathing pool with a foam rim, a welling mound, living tendrils and mending
     * coils on allies standing in it. */
    private static void poolSpring(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level,
                                   Entity marker, int id, Vec3 at, float p, float fade, float age) {
        // near 0 and far 19.5 accept almost any throw distance when sizing the pool from the local
        // player's own rank.
        Zone zone = zoneCue(level, id, marker, age, POOL_NODE, POOL_BASE, POOL_PER_RANK, POOL_UNKNOWN, 0, 19.5);
        if (zone == null) return;
        float dur = life(p, age, Fx.Archetype.STRIKE.duration);
        float season = glare(p, fade) * zoneEnvelope(marker, age, dur);
        if (season < 0.01F) return;
        double radius = zone.radius;
        double floor = floorUnder(level, at.x, at.y, at.z);
        if (!FxGeometry.visible(at.x - radius - 1, floor - 1, at.z - radius - 1, at.x + radius + 1, floor + 3.5, at.z + radius + 1)) return;
        float now = FxClock.ticks();

        // Pool surface: bright spring water at the heart, deepening toward the rim.
        double[] rim = rimFloors(level, at.x, floor, at.z, radius, POOL_SECTORS);
        int rings = POOL_RINGS + 1;
        double[] xs = new double[rings * POOL_SECTORS];
        double[] ys = new double[rings * POOL_SECTORS];
        double[] zs = new double[rings * POOL_SECTORS];
        int[] colors = new int[rings * POOL_SECTORS];
        float[] alphas = new float[rings * POOL_SECTORS];
        for (int band = 0; band < rings; band++) {
            double f = band / (double) POOL_RINGS;
            // Breathing brightness that ripples outward from the centre over time.
            float breathe = 0.88F + 0.12F * (float) Math.sin(now * 0.11 - f * 2.5);
            // Colour goes from spring to aqua across the inner 70% of the radius, then aqua to
            // water toward the rim.
            int water = f < 0.7 ? FxGeometry.lerpColor(SPRING, AQUA, (float) (f / 0.7))
                    : FxGeometry.lerpColor(AQUA, WATER, (float) ((f - 0.7) / 0.3));
            for (int n = 0; n < POOL_SECTORS; n++) {
                double a = Math.PI * 2 * n / POOL_SECTORS;
                int vi = band * POOL_SECTORS + n;
                xs[vi] = at.x + Math.cos(a) * radius * f;
                zs[vi] = at.z + Math.sin(a) * radius * f;
                // Surface sits 0.07 above the floor line between the centre and the rim.
                ys[vi] = floor + (rim[n] - floor) * f + 0.07;
                colors[vi] = water;
                alphas[vi] = (0.5F - 0.14F * (float) f) * breathe * season;
            }
        }
        for (int band = 0; band < POOL_RINGS; band++) {
            for (int n = 0; n < POOL_SECTORS; n++) {
                int n2 = (n + 1) % POOL_SECTORS;
                int i0 = band * POOL_SECTORS + n;
                int i1 = band * POOL_SECTORS + n2;
                int i2 = (band + 1) * POOL_SECTORS + n2;
                int i3 = (band + 1) * POOL_SECTORS + n;
                FxGeometry.quadShaded(vc, cam, xs[i0], ys[i0], zs[i0], colors[i0], alphas[i0], xs[i1], ys[i1], zs[i1],
                        colors[i1], alphas[i1], xs[i2], ys[i2], zs[i2], colors[i2], alphas[i2], xs[i3], ys[i3], zs[i3],
                        colors[i3], alphas[i3]);
            }
        }
        // Rim ridge following the floor.
        for (int n = 0; n < POOL_SECTORS; n++) {
            int n2 = (n + 1) % POOL_SECTORS;
            double a1 = Math.PI * 2 * n / POOL_SECTORS;
            double a2 = Math.PI * 2 * (n + 1) / POOL_SECTORS;
            Vec3 d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1)), d2 = new Vec3(Math.cos(a2), 0, Math.sin(a2));
            Vec3 r1 = new Vec3(at.x + d1.x * radius, rim[n] + 0.07, at.z + d1.z * radius);
            Vec3 r2 = new Vec3(at.x + d2.x * radius, rim[n2] + 0.07, at.z + d2.z * radius);
            FxGeometry.ridgeSpan(vc, cam, r1, r2, d1.scale(0.32), d2.scale(0.32), new Vec3(0, 0.17, 0), new Vec3(0, 0.17, 0), SPRING, AQUA, 0.75F * season, 0.75F * season);
        }
        // A welling mound at the centre that swells and settles.
        float pulse = 0.5F + 0.5F * Mth.sin(now * 0.15F);
        float dome = 1 + 0.12F * pulse;
        // The sphere's centre is placed below the floor, so only its cap shows as a low mound.
        FxGeometry.sphereBand(vc, cam, new Vec3(at.x, floor - 0.55 * dome + 0.08, at.z), UP, dome, 0.6F, HALF_PI, 3, 18, AQUA, SPRING, 0.55F * season, 0.75F * season);
        FxGeometry.puff(vc, cam, right, up, at.x, floor + 0.5, at.z, 1.2F, SPRING, AQUA, 0.35F * season, 16);
        // Four ripples running out from the centre at random bearings.
        for (int n = 0; n < 4; n++) {
            // Each ripple runs a 22-tick cycle offset by 5.3 per ripple; a new cycle gives it a
            // new bearing through hash.
            float cyc = (now + n * 5.3F) / 22.0F;
            int gen = Mth.floor(cyc);
            float u = cyc - gen;
            double ang = hash(n, gen, 41) * Math.PI * 2;
            Vec3[] dropLine = new Vec3[5];
            for (int i = 0; i < 5; i++) {
                // The ripple trail covers up to 0.4 of the cycle behind the head.
                double f = Math.max(0, u - 0.4) + Math.min(u, 0.4) * i / 4.0;
                double rr = 1.15 * f;
                // Ripples start 0.45 above the floor and settle as they travel out to 1.15 blocks.
                dropLine[i] = new Vec3(at.x + Math.cos(ang) * rr, floor + 0.08 + 0.45 * (1 - f * f), at.z + Math.sin(ang) * rr);
            }
            FxGeometry.ribbon(vc, cam, right, up, dropLine, 0.12F, 0.2F, SPRING, FOAM, 0.6F * season * Mth.sin(u * Mth.PI), 0.85F * season * Mth.sin(u * Mth.PI));
        }
        for (int n = 0; n < POOL_THREADS; n++) livingThread(vc, cam, right, up, at, floor, rim, radius, n, now, season);

        // Allies standing in the pool get a mending coil.
        AABB heal = new AABB(at.x - radius, floor - 1, at.z - radius, at.x + radius, floor + 3, at.z + radius);
        Minecraft mc = Minecraft.getInstance();
        float pt = FxClock.subTick();
        int coils = 0;
        // Allies are players or owned Pixelmon, per isAlly, and must be alive.
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, heal, e -> e.isAlive() && isAlly(e))) {
            // At most MAX_MENDED coils are drawn.
            if (coils >= MAX_MENDED) break;
            // Skips allies that SelfView reports hidden, which keeps the coil from wrapping the
            // camera.
            if (SelfView.hidden(mc, ally)) continue;
            Vec3 foot = ally.getPosition(pt);
            // A box corner lies outside the circle, so the horizontal distance is checked against
            // the radius.
            if (Math.hypot(foot.x - at.x, foot.z - at.z) > radius) continue;
            coils++;
            mendingCoil(vc, cam, right, up, ally, foot, now, season);
        }
    }

    /** A water tendril that grows from the pool floor, twists upward and fades, then reappears elsewhere. */
    private static void livingThread(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 at,
                                     double floor, double[] rim, double radius, int n, float now, float season) {
        // Each thread has its own period of 34 to 44 ticks and a phase offset of 13.7 ticks per
        // index.
        float period = 34 + 10 * hash(n, 0, 51), phase = (now + n * 13.7F) / period;
        int gen = Mth.floor(phase);
        float u = phase - gen;
        // Grows over the first 45% of its cycle and retracts over the last 30%.
        float emerge = smooth(u / 0.45F), retract = smooth((u - 0.7F) / 0.3F);
        float alpha = season * (1 - retract);
        if (emerge < 0.02F || alpha < 0.01F) return;
        double angle = hash(n, gen, 52) * Math.PI * 2;
        // The square root spreads the root points evenly by area between 1.3 blocks out and 85% of
        // the radius.
        double base = 1.3 + (radius * 0.85 - 1.3) * Math.sqrt(hash(n, gen, 53));
        double wx = at.x + Math.cos(angle) * base, wz = at.z + Math.sin(angle) * base;
        // Root height is interpolated between the centre floor and the rim floor at the root's
        // bearing.
        double floorY = floor + (rimAt(rim, angle) - floor) * (base / radius) + 0.07;
        double rise = (1.3 + 0.9 * hash(n, gen, 54)) * emerge;
        final int vein = 10;
        Vec3[] drop = new Vec3[vein];
        for (int i = 0; i < vein; i++) {
            double f = i / (double) (vein - 1);
            // The thread twists 3π along its length and turns with the tick clock; its radius
            // narrows from 0.24 to 45% of that at the tip.
            double spin = f * Math.PI * 3 - now * 0.12 + n;
            double coil = 0.24 * (1 - 0.55 * f);
            drop[i] = new Vec3(wx + Math.cos(spin) * coil, floorY + f * rise,
                    wz + Math.sin(spin) * coil);
        }
        FxGeometry.ribbon(vc, cam, right, up, drop, 0.16F, 0.05F, SPRING, FOAM, 0.85F * alpha, 0.55F * alpha);
        Vec3 tip = drop[vein - 1];
        FxGeometry.puff(vc, cam, right, up, tip.x, tip.y, tip.z, 0.22F, FOAM, SPRING, 0.6F * alpha, 10);
        FxGeometry.puff(vc, cam, right, up, wx, floorY + 0.02, wz, 0.45F, SPRING, AQUA, 0.35F * alpha, 12);
    }

    /** A double helix of spring water rising around an ally in the pool. */
    private static void mendingCoil(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Entity ally,
                                    Vec3 foot, float now, float season) {
        float bbw = Math.max(0.5F, ally.getBbWidth()), bbh = ally.getBbHeight();
        double r = bbw * 0.6 + 0.2;
        for (int arm = 0; arm < 2; arm++) {
            Vec3[] vein = new Vec3[16];
            for (int i = 0; i < 16; i++) {
                // Two arms half a turn apart; the ally's id shifts the phase so neighbouring coils
                // do not turn in step.
                double f = i / 15.0, ang = f * Math.PI * 3.2 - now * 0.25 + ally.getId() + arm * Math.PI;
                vein[i] = foot.add(Math.cos(ang) * r, 0.05 + f * bbh * 0.9, Math.sin(ang) * r);
            }
            // The first arm is thicker at its base; both taper toward the top.
            FxGeometry.ribbon(vc, cam, right, up, vein, arm == 0 ? 0.15F : 0.08F, 0.04F, SPRING, FOAM, 0.85F * season, 0.2F * season);
        }
    }

    /**
     * Pressure burst on the live target: a water shell closes in with streams wrapping onto it
     * until PRESSURE_CRUSH. Then a flash dome expands and jets burst outward and droop. Timing is
     * on the nominal NOVA timeline, and sizes scale with target width.
     */
    private static void pressureBurst(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                      float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity target = live(level, FxAbilities.TARGET_ID_LIVE);
        if (target == null) return;
        float dur = life(p, age, Fx.Archetype.NOVA.duration);
        float k = age * Fx.Archetype.NOVA.duration / dur;
        float season = glare(p, fade) * (1 - smooth((k - 11.0F) / 5.0F));
        if (season < 0.01F) return;
        Vec3 chest = AuraProcFx.chest(target);
        // Width-based size factor clamped to 1..3, as in the other target effects.
        float size = Mth.clamp(Math.max(0.5F, target.getBbWidth()) / 0.6F, 1, 3);
        double reach = 4.0 * size;
        if (!FxGeometry.visible(chest.x - reach, chest.y - reach, chest.z - reach, chest.x + reach, chest.y + reach, chest.z + reach)) return;
        // Seed from the target id, so stream and jet directions stay fixed for one target.
        int seed = target.getId() * 7 + 3;
        // The shell fades out over the 0.8 ticks after the crush.
        float shell = season * (1 - smooth((k - PRESSURE_CRUSH) / 0.8F));
        if (shell > 0.01F) {
            // A water shell closes in on the target while streams wrap inward onto it.
            float squeeze = Math.min(1, k / PRESSURE_CRUSH);
            // Squaring the squeeze makes the shell close slowly at first and fast at the end.
            float squeezeEased = squeeze * squeeze;
            // Shell radius goes from 1.9 to 0.45 size-units: for size 1 at half squeeze it is 1.9
            // − 1.45·0.25 ≈ 1.54.
            float r = size * (1.9F - 1.45F * squeezeEased);
            FxGeometry.sphereBand(vc, cam, chest, UP, r, -HALF_PI, HALF_PI, 5, 18, WATER, AQUA, (0.4F + 0.3F * squeezeEased) * shell, (0.5F + 0.3F * squeezeEased) * shell);
            for (int n = 0; n < PRESSURE_STREAMS; n++) {
                Vec3 shard = sphereDir(n, seed);
                Vec3 sideways = across(shard);
                // Stream length beyond the shell halves as the squeeze completes.
                double stretch = 1.5 * size * (1 - 0.5 * squeezeEased);
                Vec3[] wall = new Vec3[7];
                for (int i = 0; i < 7; i++) {
                    double f = i / 6.0;
                    // Each stream runs from outside the shell in to its surface, bowing sideways
                    // at the middle.
                    wall[i] = chest.add(shard.scale(r + stretch * (1 - f)))
                            .add(sideways.scale(0.55 * size * Math.sin(Math.PI * f)));
                }
                FxGeometry.ribbon(vc, cam, right, up, wall, 0.26F * size, 0.1F * size, AQUA, FOAM, 0.6F * shell, 0.9F * shell);
            }
        }
        // Burst progress from 0 at the crush to 1 at the end of the nominal NOVA duration.
        float kp = (k - PRESSURE_CRUSH) / (Fx.Archetype.NOVA.duration - PRESSURE_CRUSH);
        if (kp <= 0) return;
        // The flash fades over the first 35% of the burst while its dome grows over the first 30%.
        float flash = 1 - smooth(kp / 0.35F);
        if (flash > 0.01F)
            FxGeometry.sphereBand(vc, cam, chest, UP, size * (0.45F + 1.3F * ease(Math.min(1, kp / 0.3F))),
                    -HALF_PI, HALF_PI, 4, 18, FOAM, AQUA, 0.6F * flash * season, 0.5F * flash * season);
        // Then the water bursts out in jets that droop as they travel.
        float head = ease(Math.min(1, kp / 0.35F)), drain = smooth((kp - 0.25F) / 0.6F);
        if (head - drain < 0.02F) return;
        for (int n = 0; n < PRESSURE_JETS; n++) {
            Vec3 dir = jetDir(n, seed);
            double out = (1.4 + 1.6 * hash(n, seed, 102)) * size;
            Vec3[] jet = new Vec3[6];
            for (int i = 0; i < 6; i++) {
                double along = out * (drain + (head - drain) * i / 5.0);
                // Droop is 0.45·along²/out, so a jet drops 0.45 of its length by its tip.
                jet[i] = chest.add(dir.scale(along)).add(0, -0.45 * along * along / out, 0);
            }
            glowLine(vc, cam, right, up, jet, 0.7F * size, 0.4F * size, WATER, AQUA, 0.45F * season, 0.35F * season);
            FxGeometry.ribbon(vc, cam, right, up, jet, 0.32F * size, 0.1F * size, FOAM, SPRAY, 0.9F * season, 0.75F * season);
            Vec3 points = jet[5];
            FxGeometry.puff(vc, cam, right, up, points.x, points.y, points.z, 0.3F * size, FOAM, AQUA, 0.5F * season, 10);
        }
    }

    /** A seeded random direction on the unit sphere. */
    private static Vec3 sphereDir(int n, int seed) {
        // When both hash values are uniform, a uniform height and azimuth give directions spread
        // evenly over the sphere.
        double y = hash(n, seed, 100) * 2 - 1, azimuth = hash(n, seed, 101) * Math.PI * 2;
        double ring = Math.sqrt(1 - y * y);
        return new Vec3(ring * Math.cos(azimuth), y, ring * Math.sin(azimuth));
    }

    /** Jet directions spread around the target on a golden-angle fan, mostly tilted upward. */
    private static Vec3 jetDir(int n, int seed) {
        // Azimuth steps by a fixed angle per jet plus seeded jitter; the vertical part is hash −
        // 0.15 before normalising.
        double azimuth = n * 2.399963 + hash(n, seed, 103) * 1.2;
        double y = -0.15 + hash(n, seed, 104);
        return new Vec3(Math.cos(azimuth), y, Math.sin(azimuth)).normalize();
    }

    /**
     * Torrent vault: a jet from the caster down to the launch spot, a splash dome there, sheets of
     * water arcing out to land around it, and shackles on struck foes. The spot stays where the
     * cast began even as the caster moves. k is on the nominal DASH timeline.
     */
    private static void torrentVault(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                     float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        int id = FxAbilities.ANCHOR_ID_LIVE;
        // Launch point kept from the cast's start, per anchor.
        Vec3 caster = vaultOrigin(level, id, pos, age);
        float dur = life(p, age, Fx.Archetype.DASH.duration);
        float k = age * Fx.Archetype.DASH.duration / dur;
        float season = glare(p, fade) * (1 - smooth((k - 8.0F) / 4.0F));
        if (season < 0.01F) return;
        double floor = floorUnder(level, caster.x, caster.y, caster.z);
        Vec3 ground = new Vec3(caster.x, floor, caster.z);
        // Unknown rank is treated as rank 3: 3.0 + 0.6 = 3.6. Rank 5 gives 4.0.
        int rank = ownRank(VAULT_NODE);
        double fan = VAULT_BASE + VAULT_PER_RANK * (rank > 0 ? rank : 3);
        List<Entity> targets = AuraProcFx.targets();
        // Fan widens to reach 0.3 beyond each target's hitbox distance, then is capped at
        // VAULT_MAX.
        for (Entity target : targets) fan = Math.max(fan, SustainKit.toHitbox(target.getBoundingBox(), caster) + 0.3);
        fan = Math.min(fan, VAULT_MAX);
        // Visibility spans from the caster's current position down to the launch spot, padded by
        // the fan radius.
        if (!visibleSpan(pos, ground, fan + 2)) return;
        Vec3 fwd = forward(yaw);
        // The jet from the caster down to the launch spot, retracting as the vault goes on.
        float beamSeason = season * (1 - smooth((k - 4.0F) / 4.0F));
        if (beamSeason > 0.01F) {
            Vec3 nozzle = pos.add(fwd.scale(0.25 * s)).add(0, 0.2 * s, 0);
            Vec3 impact = ground.add(fwd.scale(0.6 * s)).add(0, 0.05, 0);
            // The jet's upper end slides down to the impact point between ticks 3.5 and 7.5, so
            // the jet retracts into the ground.
            Vec3 column = nozzle.lerp(impact, smooth((k - 3.5F) / 4.0F));
            // Once fully retracted, nothing is drawn, which also avoids normalising a zero-length
            // axis below.
            if (column.distanceToSqr(impact) > 0.01) {
                Vec3[] spine = {column, column.lerp(impact, 0.5), impact};
                FxGeometry.cylinder(vc, cam, column, impact, 0.22F * s, 0.55F * s, 12, AQUA, WATER, 0.7F * beamSeason, 0.5F * beamSeason);
                glowLine(vc, cam, right, up, spine, 0.7F * s, 1.1F * s, SPRAY, AQUA, 0.3F * beamSeason, 0.25F * beamSeason);
                FxGeometry.ribbon(vc, cam, right, up, spine, 0.14F * s, 0.2F * s, FOAM, FOAM, 0.9F * beamSeason, 0.8F * beamSeason);
                Vec3 axis = impact.subtract(column).normalize();
                // Frame perpendicular to the jet axis for the two spiralling arms.
                Vec3 rightCurrent = across(axis);
                Vec3 binsDown = rightCurrent.cross(axis).normalize();
                for (int n = 0; n < 2; n++) {
                    Vec3[] arm = new Vec3[8];
                    for (int i = 0; i < 8; i++) {
                        double f = i / 7.0;
                        double ww = (0.25 + 0.3 * f) * s;
                        double ang = k * 1.2 + f * 5 + n * Math.PI;
                        arm[i] = column.lerp(impact, f)
                                .add(rightCurrent.scale(Math.cos(ang) * ww))
                                .add(binsDown.scale(Math.sin(ang) * ww));
                    }
                    FxGeometry.ribbon(vc, cam, right, up, arm, 0.08F * s, 0.12F * s, AQUA, FOAM, 0.8F * beamSeason, 0.85F * beamSeason);
                }
            }
        }
        // A splash dome blooms at the launch spot, then sheets of water arc out and land around it.
        float bloom = Math.min(1, k / 7.0F);
        if (bloom < 1) {
            float seasonVault = 1 - bloom;
            float radius = (0.5F + 1.3F * ease(Math.min(1, bloom / 0.4F))) * s;
            float lift = HALF_PI * (1 - 0.65F * smooth((bloom - 0.35F) / 0.65F));
            FxGeometry.sphereBand(vc, cam, ground, UP, radius, 0, lift, 3, 18, AQUA, FOAM, 0.6F * seasonVault * season, 0.35F * seasonVault * season);
        }
        // Seed from the anchor id, so sheet bearings and reaches are fixed per caster.
        int seedv = id * 211 + 9;
        for (int n = 0; n < VAULT_SHEETS; n++) {
            // Each sheet launches 0.5 ticks after the previous one and flies for 4.5 ticks: sheet
            // 0 from tick 0.6 to 5.1, sheet 5 from tick 3.1 to 7.6.
            float arrive = Mth.clamp((k - 0.6F - 0.5F * n) / 4.5F, 0, 1);
            if (arrive <= 0) continue;
            double angle = yaw + n * 2.399963 + hash(n, seedv, 91) * 0.8;
            // Landing distance is 55% to 100% of the fan, on the floor sampled there.
            double reached = fan * (0.55 + 0.45 * hash(n, seedv, 92));
            Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            double tx = ground.x + out.x * reached, tz = ground.z + out.z * reached;
            Vec3 landing = new Vec3(tx, floorUnder(level, tx, floor, tz) + 0.06, tz);
            // In flight it draws the last 0.35 of an arc; after landing it draws a short slick
            // instead.
            if (arrive < 1) {
                Vec3 spawn = ground.add(out.scale(0.6)).add(0, 0.5, 0);
                double lift = 0.9 + 0.5 * hash(n, seedv, 93);
                float tt0 = Math.max(0, arrive - 0.35F);
                Vec3[] travel = new Vec3[6];
                for (int i = 0; i < 6; i++) travel[i] = arc(spawn, landing, lift, tt0 + (arrive - tt0) * i / 5.0);
                floorSheet(vc, cam, travel, 0.12F, 0.4F, AQUA, FOAM, 0.4F * season, 0.85F * season);
                FxGeometry.ribbon(vc, cam, right, up, travel, 0.04F, 0.16F, AQUA, FOAM, 0.4F * season, 0.9F * season);
            } else {
                // Landed: a short slick on the floor.
                Vec3[] set = {landing.subtract(out.scale(0.7)), landing, landing.add(out.scale(0.6))};
                floorSheet(vc, cam, set, new float[]{0.3F, 0.65F, 0.25F}, new int[]{AQUA, SPRAY, AQUA},
                        new float[]{0.4F * season, 0.55F * season, 0.3F * season});
            }
        }
        // Water shackles around each struck foe's feet.
        float bind = season * smooth((k - 1.0F) / 2.0F);
        if (bind < 0.01F) return;
        float pt = FxClock.subTick();
        int bound = Math.min(targets.size(), MAX_STRUCK);
        for (int n = 0; n < bound; n++) {
            Entity target = targets.get(n);
            Vec3 foot = target.getPosition(pt);
            double tr = Math.max(0.5F, target.getBbWidth()) * 0.55 + 0.15;
            Vec3[] loop = new Vec3[10];
            for (int i = 0; i < 10; i++) {
                // Each loop spirals 2.4π upward from 0.1 to 0.5 above the feet, turning against k
                // and offset by index.
                double f = i / 9.0, ang = -k * 0.9 + f * Math.PI * 2.4 + n;
                loop[i] = foot.add(Math.cos(ang) * tr, 0.1 + 0.4 * f, Math.sin(ang) * tr);
            }
            FxGeometry.ribbon(vc, cam, right, up, loop, 0.16F, 0.08F, AQUA, FOAM, 0.85F * bind, 0.6F * bind);
        }
    }

    /** The vault's launch point: the position at the cast's start, remembered per anchor and reset
        when a new cast starts. */
    private static Vec3 vaultOrigin(ClientLevel level, int id, Vec3 pos, float age) {
        // Fractional game time at which this cue began: now minus age. For example, tick 1000 plus
        // sub-tick 0.4 at age 12.4 gives 988.
        double born = level.getGameTime() + FxClock.subTick() - age;
        double[] origin = VAULT_FROM.get(id);
        // A stored origin is reused while its birth time is within 3 ticks of this cue's; a
        // further-off birth means a new cast, which replaces it.
        if (origin == null || Math.abs(origin[0] - born) > 3) {
            // When more than 16 anchors are stored, entries born over 60 ticks before this cue are
            // dropped before inserting.
            if (VAULT_FROM.size() > 16) VAULT_FROM.values().removeIf(v -> born - v[0] > 60);
            origin = new double[]{born, pos.x, pos.y, pos.z};
            VAULT_FROM.put(id, origin);
        }
        return new Vec3(origin[1], origin[2], origin[3]);
    }

    /**
     * Mist veil: floor haze lobes spread from the caster, rolling streamers drift just above the
     * floor, and in third person three curtains circle the caster. Mist wraps each struck foe's
     * eyes. Timing is on the nominal WARD timeline; it fades in over 3 ticks and out between 17
     * and 26.
     */
    private static void mistVeil(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                 float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.WARD.duration);
        float k = age * Fx.Archetype.WARD.duration / dur;
        float season = glare(p, fade) * smooth(k / 3.0F) * (1 - smooth((k - 17.0F) / 9.0F));
        if (season < 0.01F) return;
        Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(anchor);
        float bbw = anchor != null ? Math.max(0.6F, anchor.getBbWidth()) : 0.6F * s;
        float bbh = anchor != null ? anchor.getBbHeight() : 1.8F * s;
        double floor = floorUnder(level, pos.x, pos.y, pos.z);
        double spread = MIST_REACH;
        if (!FxGeometry.visible(pos.x - spread - 2, floor - 1, pos.z - spread - 2, pos.x + spread + 2, pos.y + bbh + 1, pos.z + spread + 2)) return;

        float grow = ease(Math.min(1, k / 8.0F));
        // Seed from the anchor id, so lobe and roll bearings are fixed for one caster.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 131 + 7;
        // Haze lobes: floor-following sheets spreading out to the current mist reach.
        for (int n = 0; n < MIST_LOBES; n++) {
            double angle = n * (Math.PI * 2 / 6) + hash(n, seed, 1) * 0.6;
            // Each lobe's far end grows from 0.6 to MIST_REACH over 8 ticks; the 0.35 offset
            // angles its end ahead of its bearing.
            double reach = 0.6 + (spread - 0.6) * grow, swirl = angle + 0.35;
            double tx = pos.x + Math.cos(swirl) * reach, tz = pos.z + Math.sin(swirl) * reach;
            double tf = floorUnder(level, tx, floor, tz);
            Vec3[] strata = new Vec3[6];
            for (int i = 0; i < 6; i++) {
                // Along its length the lobe bends by 0.35 rad squared in f and drifts slightly
                // with k.
                double f = i / 5.0, rr = 0.6 + (reach - 0.6) * f, lean = angle + 0.35 * f * f + 0.1 * Math.sin(k * 0.15 + n);
                strata[i] = new Vec3(pos.x + Math.cos(lean) * rr, floor + (tf - floor) * f + 0.12, pos.z + Math.sin(lean) * rr);
            }
            floorSheet(vc, cam, strata, 0.5F, 1.15F, MIST, MIST, 0.42F * season, 0);
        }
        // Rolling mist streamers just above the floor.
        for (int n = 0; n < MIST_ROLLS; n++) {
            double angle = n * 2.399963 + hash(n, seed, 2) * 0.6;
            // Roll distances are seeded and grow with the mist; in first person they are kept at
            // least 1.6 away from the camera.
            double reach = (1.1 + (spread - 1.4) * hash(n, seed, 3)) * (0.4 + 0.6 * grow);
            if (self) reach = Math.max(reach, 1.6);
            Vec3 fwd = new Vec3(Math.cos(angle), 0, Math.sin(angle)), sideways = new Vec3(-fwd.z, 0, fwd.x);
            double cx = pos.x + fwd.x * reach, cz = pos.z + fwd.z * reach,
                    cf = floorUnder(level, cx, floor, cz);
            double length = 1.5 + 0.9 * hash(n, seed, 4);
            final int roll = 12;
            Vec3[] line = new Vec3[roll];
            float[] rw = new float[roll];
            int[] rc = new int[roll];
            float[] rat = new float[roll];
            for (int i = 0; i < roll; i++) {
                // f runs from −0.5 to 0.5, so each roll is centred on its anchor point and extends
                // across its bearing.
                double f = i / (roll - 1.0) - 0.5;
                double phase = f * Math.PI * 3 + k * 0.35 + n;
                double up2 = 0.32 + 0.24 * Math.sin(phase);
                double dodge = 0.28 * Math.cos(phase);
                line[i] = new Vec3(cx + sideways.x * f * length + fwd.x * dodge, cf + up2,
                        cz + sideways.z * f * length + fwd.z * dodge);
                // Sine taper: zero at both ends, full in the middle.
                float end = (float) Math.sin(Math.PI * (f + 0.5));
                rw[i] = 0.75F * (0.45F + 0.55F * end); rc[i] = MIST; rat[i] = 0.55F * season * end;
            }
            FxGeometry.softStrand(vc, cam, right, up, line, rw, rc, rat);
        }
        // Third person only: three upright mist curtains circling the caster.
        if (!self) {
            double rx = bbw * 0.6 + 0.55;
            for (int n = 0; n < 3; n++) {
                double angle = n * (Math.PI * 2 / 3) + k * 0.05;
                final int trail = 9;
                Vec3[] trailLine = new Vec3[trail];
                Vec3[] sides = new Vec3[trail];
                float[] rw = new float[trail];
                int[] rc = new int[trail];
                float[] rat = new float[trail];
                for (int i = 0; i < trail; i++) {
                    // Each curtain spans 1.8 rad of arc at waist height and rotates slowly with k.
                    double f = i / (double) (trail - 1), a = angle + (f - 0.5) * 1.8;
                    double rr = rx + 0.08 * Math.sin(k * 0.4 + f * 6 + n);
                    trailLine[i] = new Vec3(pos.x + Math.cos(a) * rr, pos.y + bbh * 0.5, pos.z + Math.sin(a) * rr);
                    sides[i] = UP;
                    rw[i] = bbh * 0.6F; rc[i] = MIST; rat[i] = 0.45F * season * (float) Math.sin(Math.PI * f);
                }
                FxGeometry.sheet(vc, cam, trailLine, sides, rw, rc, rat);
            }
        }
        // Mist wraps around the eyes of each struck foe (skipped for our own body in first person).
        float entangle = season * smooth((k - 2.0F) / 4.0F);
        if (entangle < 0.01F) return;
        List<Entity> reached = AuraProcFx.targets();
        int veiled = Math.min(reached.size(), MAX_STRUCK);
        float pt = FxClock.subTick();
        for (int n = 0; n < veiled; n++) {
            Entity foe = reached.get(n);
            // The local player in first person is skipped, so mist never wraps the camera.
            if (ownEyes(foe)) continue;
            Vec3 foot = foe.getPosition(pt);
            double tr = Math.max(0.5F, foe.getBbWidth()) * 0.55 + 0.12;
            double headY = foot.y + foe.getEyeHeight();
            Vec3[] veil = new Vec3[12];
            float[] vw = new float[veil.length];
            int[] vc2 = new int[veil.length];
            float[] vat = new float[veil.length];
            for (int i = 0; i < veil.length; i++) {
                // The veil winds 2.8π around the head, shifted by k and the foe's id, and climbs
                // 0.12 across its length.
                double f = i / (double) (veil.length - 1), ang = f * Math.PI * 2.8 + k * 0.3 + foe.getId();
                veil[i] = new Vec3(foot.x + Math.cos(ang) * tr, headY + 0.12 * (f - 0.5),
                        foot.z + Math.sin(ang) * tr);
                vw[i] = 0.32F; vc2[i] = MIST;
                vat[i] = 0.65F * entangle * Math.min(1, Math.min(i, veil.length - 1 - i) / 2.0F + 0.3F);
            }
            FxGeometry.softStrand(vc, cam, right, up, veil, vw, vc2, vat);
            Vec3 wrap = veil[veil.length - 1];
            FxGeometry.tendril(vc, cam, right, up, wrap.x, wrap.y, wrap.z, 0.6F, 0.15F,
                    k * 0.3F + n, 0.18F, MIST, MIST, 0.45F * entangle, 6);
        }
    }

    /** Geyser cast: two streams from the hands dive into the floor ahead, which swallows them. */
    private static void geyser(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                               float yaw, float s, float p, float fade, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.NOVA.duration);
        float k = age * Fx.Archetype.NOVA.duration / dur;
        float season = glare(p, fade) * (1 - smooth((k - 9.0F) / 7.0F));
        if (season < 0.01F) return;
        Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(anchor);
        Vec3 fwd = forward(yaw), left = right(yaw);
        Vec3 chest = anchor != null ? AuraProcFx.chest(anchor) : pos.add(0, 1.0 * s, 0);
        // The floor point the streams dive into sits 1.4 scaled units ahead of the caster.
        double sx = pos.x + fwd.x * 1.4 * s, sz = pos.z + fwd.z * 1.4 * s;
        Vec3 sink = new Vec3(sx, floorUnder(level, sx, pos.y, sz) + 0.04, sz);
        if (!visibleSpan(chest, sink, 2.5)) return;

        // Stream heads ease over 3.5 ticks and tails follow from tick 3 to 9.
        float head = ease(Math.min(1, k / 3.5F));
        float tail = smooth((k - 3.0F) / 6.0F);
        if (head - tail > 0.02F) {
            for (int side = -1; side <= 1; side += 2) {
                // One hand per side, 0.32 out; first person moves them forward and lower into
                // view.
                Vec3 hand = chest.add(left.scale(side * 0.32 * s)).add(fwd.scale((self ? 0.8 : 0.35) * s))
                        .add(0, (self ? -0.3 : 0) * s, 0);
                // Control point above and ahead of the hand, so each stream arches up before
                // diving.
                Vec3 ctrl = hand.add(fwd.scale(0.6 * s)).add(0, 0.7 * s, 0);
                Vec3 end = sink.add(left.scale(side * 0.15));
                Vec3[] line = new Vec3[8];
                // Nodes cover only the part of the curve between tail and head.
                for (int i = 0; i < 8; i++) line[i] = bezier(hand, ctrl, end, tail + (head - tail) * i / 7.0);
                glowLine(vc, cam, right, up, line, 0.42F * s, 0.5F * s, WATER, AQUA, 0.45F * season, 0.55F * season);
                FxGeometry.ribbon(vc, cam, right, up, line, 0.12F * s, 0.17F * s, AQUA, FOAM, 0.85F * season, 0.95F * season);
            }
        }
        // The floor swallows the water: a sinking mound, a dark pool and spatter.
        float swallow = season * smooth((k - 2.5F) / 2.0F) * (1 - smooth((k - 10.0F) / 6.0F));
        if (swallow < 0.01F) return;
        float cap = 0.9F * s;
        float sunk = smooth((k - 3.0F) / 8.0F);
        // Mound sinks as its centre is lowered from 0.3 to 1.0 cap radius below the floor between
        // ticks 3 and 11.
        FxGeometry.sphereBand(vc, cam, sink.add(0, -cap * (0.3 + 0.7 * sunk), 0), UP, cap, 0.25F, HALF_PI, 3, 16,
                WATER, FOAM, 0.6F * swallow, 0.75F * swallow);
        FxGeometry.disc(vc, cam, sink, UP, 1.1F * s, 18, WATER, AQUA, 0.5F * swallow, 0);
        // Spatter flight runs from tick 3 to 8.
        float t = Mth.clamp((k - 3.0F) / 5.0F, 0, 1);
        for (int n = 0; n < 4; n++) {
            double a = n * 2.399963 + hash(n, 6, 121) * 0.9;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            streak(vc, cam, right, up, ballistic(sink, out, 1.1 * s, 1.4 * s, Math.max(0, t - 0.25)),
                    ballistic(sink, out, 1.1 * s, 1.4 * s, t), 0.14F * s, FOAM, 0.85F * (1 - t) * swallow);
        }
    }

    /** The geyser spout under the struck foe: a jet column that holds, then collapses and rains back
     * down around it and onto nearby foes. */
    private static void geyserSpout(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                    float yaw, float s, float p, float fade, float age) {
        // Geyser spout under the foe anchoring the cue: a layered jet column holds, then collapses
        // from tick 13 to 21. During the collapse, slugs rain onto the floor around it and onto up
        // to six other foes. Timing is on the nominal WARD timeline.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.WARD.duration);
        float k = age * Fx.Archetype.WARD.duration / dur;
        float season = glare(p, fade) * (1 - smooth((k - 21.0F) / 5.0F));
        if (season < 0.01F) return;
        Entity foe = live(level, FxAbilities.ANCHOR_ID_LIVE);
        float pt = FxClock.subTick();
        Vec3 foot = foe != null ? foe.getPosition(pt) : pos;
        float tw = foe != null ? Math.max(0.5F, foe.getBbWidth()) : 0.6F * s;
        float size = Mth.clamp(tw / 0.6F, 1, 3);
        // groundBelow searches only downward, so a foe lifted by the spout keeps its base on the
        // real floor.
        double floor = groundBelow(level, foot);
        double jet = GEYSER_JET * size;
        if (!FxGeometry.visible(foot.x - GEYSER_SPLASH - 2, floor - 1, foot.z - GEYSER_SPLASH - 2, foot.x + GEYSER_SPLASH + 2,
                Math.max(foot.y, floor + jet) + 2, foot.z + GEYSER_SPLASH + 2)) return;
        Vec3 base = new Vec3(foot.x, floor, foot.z);
        float burst = ease(Math.min(1, k / 3.0F));
        float collapse = smooth((k - 13.0F) / 8.0F);
        // The column is at least tall enough to reach the foe's feet; with the foe 3 above the
        // floor and the jet at half height for size 1 (2.1), it stands 3.
        double stand = Math.max(foot.y - floor, jet * burst);
        double height = stand * (1 - collapse);
        // Bottom and top radii grow with foe width; the three cylinders layer a wide haze, the
        // main body and a bright core.
        float rb = tw * 0.45F + 0.35F;
        float rt = tw * 0.35F + 0.2F;
        if (height > 0.1) {
            Vec3 top = base.add(0, height, 0);
            FxGeometry.cylinder(vc, cam, base, top, rb * 1.4F, rt * 1.6F, 16, WATER, AQUA, 0.3F * season, 0.22F * season);
            FxGeometry.cylinder(vc, cam, base, top, rb, rt, 16, DEEP, AQUA, 0.6F * season, 0.5F * season);
            FxGeometry.cylinder(vc, cam, base, top, rb * 0.45F, rt * 0.4F, 10, AQUA, FOAM, 0.65F * season, 0.8F * season);
            for (int n = 0; n < 6; n++) {
                double a = n * 1.047 + hash(n, 7, 61) * 0.4;
                Vec3[] rib = new Vec3[7];
                for (int i = 0; i < 7; i++) {
                    double t = i / 6.0;
                    double r = rb + (rt - rb) * t + 0.06 + 0.07 * Math.sin(k * 1.3 + n * 2 + t * 6.0);
                    rib[i] = base.add(Math.cos(a) * r, height * t, Math.sin(a) * r);
                }
                FxGeometry.ribbon(vc, cam, right, up, rib, 0.16F * size, 0.09F * size, AQUA, FOAM, 0.75F * season, 0.9F * season);
            }
            float capR = rt * 2.0F;
            FxGeometry.sphereBand(vc, cam, top.subtract(0, capR * 0.3, 0), UP, capR, -0.3F, HALF_PI, 2, 14,
                    AQUA, FOAM, 0.65F * season, 0.85F * season);
            // Spray off the top, unless we are the one riding the spout in first person.
            int spray = ownEyes(foe) ? 0 : 5;
            if (spray > 0) {
                FxGeometry.puff(vc, cam, right, up, top.x, top.y, top.z, capR * 1.6F, FOAM, AQUA, 0.45F * season, 14);
            }
            for (int n = 0; n < spray; n++) {
                // Each spray streak loops every 1/0.18 ticks; a new loop picks a new bearing.
                double turn = k * 0.18 + n * 0.2;
                int gen = Mth.floor(turn);
                float t = (float) (turn - gen);
                double a = hash(n, gen, 62) * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 lip = top.add(out.scale(capR * 0.5));
                Vec3 to = lip.add(out.scale(0.9 * t * size)).add(0, (1.6 * t - 1.4 * t * t) * size, 0);
                streak(vc, cam, right, up, lip, to, 0.14F * size, FOAM, 0.85F * (1 - t) * season);
            }
        }
        // The mound under the spout dims to half as the column collapses.
        float mound = season * (1 - 0.5F * collapse);
        FxGeometry.sphereBand(vc, cam, base.add(0, -0.6 * size, 0), UP, 1.15F * size, 0.5F, HALF_PI, 3, 16,
                WATER, FOAM, 0.55F * mound, 0.7F * mound);
        if (collapse <= 0.01F) return;
        // The collapse rains back down around the spout and onto nearby foes.
        Vec3 spill = new Vec3(foot.x, floor + Math.min(stand, jet) * 0.75, foot.z);
        int seed = FxAbilities.ANCHOR_ID_LIVE * 17 + 3;
        for (int n = 0; n < GEYSER_FALLS; n++) {
            double a = n * 2.399963 + hash(n, seed, 63) * 0.9;
            // Fall distances are 1 to 4 blocks, the square root spreading them evenly by area.
            double d = 1.0 + 3.0 * Math.sqrt(hash(n, seed, 64));
            double lx = foot.x + Math.cos(a) * d, lz = foot.z + Math.sin(a) * d;
            Vec3 land = new Vec3(lx, floorUnder(level, lx, floor, lz) + 0.05, lz);
            // Each fall starts between tick 13 and 16 and runs its flight over 6 ticks.
            fallBack(vc, cam, right, up, spill, land, (k - 13.0F - 3.0F * hash(n, seed, 65)) / 6.0F, size, season);
        }
        AABB box = new AABB(foot.x - GEYSER_SPLASH, floor - 1, foot.z - GEYSER_SPLASH, foot.x + GEYSER_SPLASH, floor + 4, foot.z + GEYSER_SPLASH);
        int splashed = 0;
        // Excludes the foe under the spout itself.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, box, c -> isFoe(c, foe))) {
            if (splashed >= 6) break;
            Vec3 nf = near.getPosition(pt);
            // Range check adds half the foe's width, so large foes at the edge still count.
            if (Math.hypot(nf.x - foot.x, nf.z - foot.z) > GEYSER_SPLASH + near.getBbWidth() * 0.5) continue;
            splashed++;
            // Slugs onto nearby foes land just above their heads, starting at tick 14 and running
            // over 5 ticks.
            fallBack(vc, cam, right, up, spill, nf.add(0, near.getBbHeight() + 0.05, 0), (k - 14.0F) / 5.0F, size, season);
        }
    }

    /** One falling slug of water: an arc while in flight, then a splash where it lands. */
    private static void fallBack(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 from, Vec3 to,
                                 float u, float size, float season) {
        // u at or below 0 means the slug has not left yet.
        if (u <= 0) return;
        if (u < 1) {
            // Arc height grows with distance: 0.9 plus 0.1 per block.
            double lift = 0.9 + 0.1 * from.distanceTo(to);
            float u0 = Math.max(0, u - 0.3F);
            Vec3[] fall = new Vec3[5];
            for (int i = 0; i < 5; i++) fall[i] = arc(from, to, lift, u0 + (u - u0) * i / 4.0);
            FxGeometry.ribbon(vc, cam, right, up, fall, 0.05F * size, 0.3F * size, SPRAY, FOAM, 0.35F * season, 0.9F * season);
            return;
        }
        // After landing, the splash lasts 0.8 of the flight time and then nothing is drawn.
        float d = (u - 1) / 0.8F;
        if (d >= 1) return;
        float remain = 1 - d;
        FxGeometry.sphereBand(vc, cam, to, UP, (0.25F + 0.55F * ease(d)) * size, 0, 1.1F, 2, 12, AQUA, FOAM,
                0.7F * remain * season, 0.25F * remain * season);
    }

    /** Drowning Deluge channel: a waterspout under the rider, with the deluge wall gathering twice on
     * long channels. */
    private static void drowningDeluge(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                       float yaw, float s, float p, float fade, float age) {
        // Drowning Deluge channel: a waterspout under the rider, and on channels lasting at least
        // DELUGE_CRASH_2 ticks, a ring wall that gathers twice. Timing here uses raw age in ticks,
        // not a rescaled k.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Fades over the last 4 ticks of the cue's life.
        float dur = life(p, age, Fx.Archetype.VORTEX.duration);
        float season = glare(p, fade) * (1 - smooth((age - (dur - 4.0F)) / 4.0F));
        if (season < 0.01F) return;
        // The rider is the owning player when the anchor is an owned Pixelmon, so the spout sits
        // under the player.
        Entity rider = rider(level, level.getEntity(FxAbilities.ANCHOR_ID_LIVE));
        float pt = FxClock.subTick();
        Vec3 foot = rider != null ? rider.getPosition(pt) : pos;
        double floor = groundBelow(level, foot);
        Vec3 center = new Vec3(foot.x, floor, foot.z);
        // Radius from own rank, or wide enough to cover the struck foes.
        double radius = delugeRadius(center);
        if (!FxGeometry.visible(foot.x - radius - 2, floor - 1, foot.z - radius - 2, foot.x + radius + 2,
                Math.max(foot.y, floor + WALL_HEIGHT) + 3, foot.z + radius + 2)) return;
        float bbw = rider != null ? Math.max(0.6F, rider.getBbWidth()) : 0.6F * s;
        // The spout scales with rider width relative to 0.6 and fades in over 3 ticks.
        waterspout(vc, cam, right, up, center, foot.y, bbw / 0.6F, age, season * smooth(age / 3.0F));
        // Short channels show only the spout.
        if (dur < DELUGE_CRASH_2) return;
        // Two gather windows: the wall rises from age 8 to 18 and drops from 19.5 to 20.7, then
        // rises from 24 to 33 and drops from 34.5 to 35.7. The larger of the two is used.
        float gather = Math.max(smooth((age - 8.0F) / 10.0F) * (1 - smooth((age - 19.5F) / 1.2F)),
                smooth((age - 24.0F) / 9.0F) * (1 - smooth((age - 34.5F) / 1.2F)));
        if (gather > 0.01F) {
            delugeWall(vc, cam, right, up, level, center, radius, WALL_HEIGHT * gather, 0.15F * gather, FxClock.ticks(),
                    season * gather);
        }
    }

    private static void waterspout(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 base, double footY,
                                   float size, float age, float season) {
        if (season < 0.01F) return;
        // Spout height is the rider's feet above the floor, and at least 0.5.
        double height = Math.max(0.5, footY - base.y);
        final int nodes = 16;
        for (int j = 0; j < 3; j++) {
            Vec3[] band = new Vec3[nodes];
            for (int i = 0; i < nodes; i++) {
                double t = i / (nodes - 1.0);
                double r = spoutRadius(t) * size;
                // Three bands 120 degrees apart wind 3.2π from base to top and turn with age.
                double a = age * 0.7 + j * (Math.PI * 2 / 3) + t * Math.PI * 3.2;
                band[i] = base.add(Math.cos(a) * r, height * t, Math.sin(a) * r);
            }
            FxGeometry.ribbon(vc, cam, right, up, band, 0.26F * size, 0.16F * size, AQUA, FOAM, 0.85F * season, 0.9F * season);
        }
        Vec3 waist = base.add(0, height * 0.55, 0);
        Vec3 top = base.add(0, height, 0);
        // Two cylinders follow spoutRadius: base to waist at 55% height, then waist to top.
        FxGeometry.cylinder(vc, cam, base, waist, (float) spoutRadius(0.0) * size, (float) spoutRadius(0.55) * size, 16,
                DEEP, WATER, 0.4F * season, 0.3F * season);
        FxGeometry.cylinder(vc, cam, waist, top, (float) spoutRadius(0.55) * size, (float) spoutRadius(1.0) * size, 16,
                WATER, AQUA, 0.3F * season, 0.45F * season);
        FxGeometry.spiral(vc, cam, base.x, base.y + 0.04, base.z, 2.0F * size, 0.3F, 1.6F, age * 0.5F, 0.22F, FOAM,
                0.6F * season, 28, 1);
        FxGeometry.puff(vc, cam, right, up, top.x, top.y, top.z, 0.8F * size, FOAM, AQUA, 0.4F * season, 14);
    }

    /** Spout profile: wide at the floor, pinching to a waist, then flaring slightly to the top. */
    private static double spoutRadius(double t) {
        // Below 55% height the radius eases from 1.25 down to 0.45 along a smoothstep; above it,
        // the radius rises linearly to 0.75 at the top, so the two parts meet at 0.45.
        if (t < 0.55) {
            double u = t / 0.55;
            return 1.25 - 0.8 * u * u * (3.0 - 2.0 * u);
        }
        return 0.45 + 0.3 * (t - 0.55) / 0.45;
    }

    /** The deluge crash: the wall rushes inward, meets in the middle, and breaks over each struck foe. */
    private static void delugeCrash(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                    float yaw, float s, float p, float fade, float age) {
        // The deluge crash: the ring wall rushes inward over CRASH_RUN ticks, a dome and spray
        // rise where it meets, and the wall breaks over each foe it reaches. Timing uses raw age.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.STRIKE.duration);
        // Fades over the last 2 ticks of the cue's life.
        float season = glare(p, fade) * (1 - smooth((age - (dur - 2.0F)) / 2.0F));
        if (season < 0.01F) return;
        Entity rider = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(rider);
        float pt = FxClock.subTick();
        Vec3 foot = rider != null ? rider.getPosition(pt) : pos;
        double floor = groundBelow(level, foot);
        Vec3 center = new Vec3(foot.x, floor, foot.z);
        double reach = delugeRadius(center);
        // Visibility box reaching a fixed height above the floor, covering the wall at its
        // tallest.
        if (!FxGeometry.visible(foot.x - reach - 2, floor - 1, foot.z - reach - 2, foot.x + reach + 2,
                floor + 5.1200000762939455 + 3, foot.z + reach + 2)) return;
        // The wall's radius eases from full reach down to 18% of it over CRASH_RUN ticks.
        float run = ease(Math.min(1, age / CRASH_RUN));
        double radius = reach * (1 - 0.82 * run);
        // In first person the wall stops 3 blocks out instead of closing onto the camera.
        if (self) radius = Math.max(radius, 3.0);
        // The wall grows 25% taller as it runs in, then shrinks away between age 4 and 7.5.
        float height = WALL_HEIGHT * (1 + 0.25F * run) * (1 - smooth((age - 4.0F) / 3.5F));
        float twist = FxClock.ticks();
        if (height > 0.05F) {
            delugeWall(vc, cam, right, up, level, center, radius, height, smooth(age / 3.5F), twist, season);
        }
        // The meeting phase starts at age 3.5 and spans the rest of the life; the max with 1
        // guards against a zero or negative divisor on short cues.
        float meet = Mth.clamp((age - 3.5F) / Math.max(1, dur - 3.5F), 0, 1);
        if (meet > 0) {
            float remain = 1 - meet;
            // Dome radius starts at 22% of the reach and grows by half as the meeting phase eases
            // in.
            float mr = (float) (reach * 0.22) * (1 + 0.5F * ease(meet));
            // In first person the dome is drawn only when its top stays 0.3 below the rider's
            // feet, so it never surrounds the camera.
            if (!self || floor + mr * 0.65 < foot.y - 0.3) {
                FxGeometry.sphereBand(vc, cam, center.add(0, -mr * 0.35, 0), UP, mr, 0.36F, HALF_PI, 3, 24,
                        WATER, FOAM, 0.6F * remain * season, 0.75F * remain * season);
            }
            for (int n = 0; n < 9; n++) {
                double a = n * 2.399963 + hash(n, 9, 131) * 0.9;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 root = center.add(out.scale(mr * 0.8)).add(0, 0.2, 0);
                double lift = 2.0 + 2.0 * hash(n, 9, 132);
                streak(vc, cam, right, up, ballistic(root, out, 1.2, lift, Math.max(0, meet - 0.25)),
                        ballistic(root, out, 1.2, lift, meet), 0.3F, FOAM, 0.85F * remain * season);
            }
        }
        // The wall reaches each foe in turn by distance and breaks over it.
        List<Entity> targets = AuraProcFx.targets();
        int drawn = Math.min(targets.size(), MAX_STRUCK);
        for (int n = 0; n < drawn; n++) {
            Entity target = targets.get(n);
            Vec3 at = target.getPosition(pt);
            double dist = Math.hypot(at.x - center.x, at.z - center.z);
            // Inverts the wall's shrink: the fraction of the run at which the radius equals this
            // foe's distance.
            double reached = Mth.clamp((reach - dist) / (reach * 0.82), 0, 1);
            // Inverts the ease to turn that fraction into a time. With reach 10 and the foe at
            // 5.9, the fraction is 0.5 and the hit comes at 4.5·(1 − ∛0.5) ≈ 0.93 ticks.
            float hit = CRASH_RUN * (1 - (float) Math.cbrt(1 - reached));
            float d = (age - hit) / CRASH_RUN;
            // Breaks are drawn only during the CRASH_RUN ticks after the wall reaches the foe.
            if (d <= 0 || d >= 1) continue;
            breakOver(vc, cam, right, up, target, at, center, d, season);
        }
    }

    /** A ring wall of water following the floor, leaning inward with a curling foam lip. */
    private static void delugeWall(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level, Vec3 c,
                                   double radius, float height, float curl, float twist, float season) {
        // Segment count around the ring; the arrays hold one extra point so the last segment can
        // close the loop.
        int n = WALL_SEGMENTS;
        Vec3[] base = new Vec3[n + 1];
        Vec3[] top = new Vec3[n + 1];
        Vec3[] lip = new Vec3[n + 1];
        for (int s = 0; s <= n; s++) {
            double a = Math.PI * 2 * s / n;
            double cx = Math.cos(a), cz = Math.sin(a);
            double x = c.x + cx * radius, z = c.z + cz * radius;
            // The closing point reuses the first base height, so the ring has no seam even where
            // the floor sample would differ slightly.
            double y = s == n ? base[0].y : floorUnder(level, x, c.y, z);
            // Height varies around the ring with fixed 3- and 7-lobe waves; the second drifts with
            // the tick clock.
            double h = height * (0.78 + 0.22 * Math.sin(a * 3.0 + 1.3) + 0.12 * Math.sin(a * 7.0 - twist * 0.3));
            base[s] = new Vec3(x, y, z);
            // The top leans inward toward the centre by up to 35% of its height as curl reaches 1.
            double lean = curl * 0.35 * h;
            top[s] = new Vec3(x - cx * lean, y + h, z - cz * lean);
            // The lip hangs further inward and lower than the top as curl grows, forming the
            // overhang.
            double over = (0.25 + 0.55 * curl) * h * 0.45;
            double drop = (0.1 + 0.5 * curl) * h * 0.3;
            lip[s] = new Vec3(top[s].x - cx * over, top[s].y - drop, top[s].z - cz * over);
        }
        for (int s = 0; s < n; s++) {
            Vec3 b0 = base[s], b1 = base[s + 1], t0 = top[s], t1 = top[s + 1], l0 = lip[s], l1 = lip[s + 1];
            // Each segment draws two quads: the wall face from base to top, then the curling face
            // from top to lip.
            FxGeometry.quadShaded(vc, cam, b0.x, b0.y, b0.z, DEEP, 0.5F * season, b1.x, b1.y, b1.z, DEEP,
                    0.5F * season, t1.x, t1.y, t1.z, WATER, 0.55F * season, t0.x, t0.y, t0.z, WATER, 0.55F * season);
            FxGeometry.quadShaded(vc, cam, t0.x, t0.y, t0.z, AQUA, 0.6F * season, t1.x, t1.y, t1.z, AQUA,
                    0.6F * season, l1.x, l1.y, l1.z, FOAM, 0.75F * season, l0.x, l0.y, l0.z, FOAM, 0.75F * season);
        }
        float[] lipWidths = new float[n + 1], crestWidths = new float[n + 1];
        int[] lipColors = new int[n + 1], crestColors = new int[n + 1];
        float[] lipAlphas = new float[n + 1], crestAlphas = new float[n + 1];
        for (int s = 0; s <= n; s++) {
            lipWidths[s] = 0.24F * (1 + curl); lipColors[s] = FOAM; lipAlphas[s] = 0.9F * season;
            crestWidths[s] = 1.0F; crestColors[s] = SPRAY; crestAlphas[s] = 0.4F * season;
        }
        FxGeometry.softStrand(vc, cam, right, up, top, crestWidths, crestColors, crestAlphas);
        FxGeometry.strand(vc, cam, right, up, lip, lipWidths, lipColors, lipAlphas);
        // Spray thrown inward off the crest.
        for (int j = 0; j < 12; j++) {
            double turn = twist * 0.12 + j * 0.29;
            int gen = Mth.floor(turn);
            float t = (float) (turn - gen);
            // A segment is chosen from the loop count, and the result is clamped below n so it
            // stays a valid index.
            int s = Math.min(n - 1, (int) (hash(j, gen, 141) * n));
            double a = Math.PI * 2 * s / n;
            Vec3 in = new Vec3(-Math.cos(a), 0, -Math.sin(a));
            streak(vc, cam, right, up, ballistic(top[s], in, 0.9, 1.4, Math.max(0, t - 0.25)),
                    ballistic(top[s], in, 0.9, 1.4, t), 0.22F, FOAM, 0.8F * (1 - t) * season);
        }
    }

    /** The wall breaks over a foe: spray fans up and over it, with foam at its feet. */
    private static void breakOver(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Entity target, Vec3 foot,
                                  Vec3 center, float d, float season) {
        // Width is floored at 0.5 and size clamped to 1..3, as in the other target effects.
        float tw = Math.max(0.5F, target.getBbWidth());
        float th = target.getBbHeight();
        float size = Mth.clamp(tw / 0.6F, 1, 3);
        // Direction from the foe toward the crash centre; +x if they coincide.
        Vec3 in = flatDir(center.subtract(foot), new Vec3(1, 0, 0));
        Vec3 tan = new Vec3(-in.z, 0, in.x);
        float remain = 1 - d;
        // Spray rises from the foe's outer side, 0.4 width-units away from the centre.
        Vec3 root = foot.subtract(in.scale(tw * 0.4)).add(0, 0.1, 0);
        // The spray head moves 1.6 times as fast as d and the tail lags 0.35 behind it.
        float t1 = Math.min(1, d * 1.6F);
        float t0 = Math.max(0, t1 - 0.35F);
        for (int j = 0; j < 5; j++) {
            // Five sheets fan across the tangent, tilted toward the centre and upward; the outer
            // sheets lean further inward.
            Vec3 dir = in.scale(0.45 + 0.1 * Math.abs(j - 2)).add(tan.scale((j - 2) * 0.28)).add(0, 1, 0);
            // Launch speed scales with foe height plus 1.6, varied per sheet and per foe.
            double speed = (th + 1.6) * (0.85 + 0.3 * hash(j, target.getId(), 71));
            Vec3[] sheet = new Vec3[5];
            for (int i = 0; i < 5; i++) {
                double u = t0 + (t1 - t0) * i / 4.0;
                sheet[i] = root.add(dir.scale(speed * u)).add(0, -speed * 0.9 * u * u, 0);
            }
            FxGeometry.ribbon(vc, cam, right, up, sheet, 0.06F * size, 0.32F * size, SPRAY, FOAM, 0.35F * remain * season,
                    0.9F * remain * season);
        }
        FxGeometry.puff(vc, cam, right, up, foot.x, foot.y + 0.3, foot.z, 0.9F * tw + 0.4F, FOAM, AQUA,
                0.5F * remain * season, 14);
    }

    /** Deluge radius: from our own rank when we cast it, otherwise wide enough to cover every struck foe. */
    private static double delugeRadius(Vec3 center) {
        // With a rank, the radius is 9 + rank, so rank 3 gives 12.
        int rank = ownRank(DELUGE_NODE);
        if (rank > 0) return 9.0 + rank;
        // Without a rank: at least DELUGE_NEAR, extended to 0.6 beyond the furthest struck foe,
        // and capped at DELUGE_FAR.
        double r = DELUGE_NEAR;
        for (Entity target : AuraProcFx.targets()) {
            r = Math.max(r, Math.hypot(target.getX() - center.x, target.getZ() - center.z) + 0.6);
        }
        return Math.min(r, DELUGE_FAR);
    }

    /** The king tide's swell surface: a floor-following mound that can lean forward. */
    private record Swell(Vec3 heart, double floor, double[] rim, double radius, double height, double sharp, Vec3 fwd,
                         double shift) {
        /**
         * Point on the swell surface at a bearing and distance from its heart.
         */
        Vec3 point(double angle, double r) {
            // u is the fraction of the radius, clamped at 1 for points outside it.
            double u = Math.min(1.0, r / radius);
            // Height profile (1 − u²)^sharp: a larger sharp gives a narrower peak. At u 0.5 with
            // sharp 2 the height is 56% of the peak.
            double up = Math.pow(1.0 - u * u, sharp);
            // Forward shift grows with the square of the height profile, so the top leans more
            // than the base; this is how the swell pitches.
            double lean = shift * up * up;
            // Base height runs from the centre floor to the rim floor at this bearing, plus 0.05.
            double base = floor + (CastWater.rimAt(rim, angle) - floor) * u + 0.05;
            return new Vec3(heart.x + Math.cos(angle) * r + fwd.x * lean, base + height * up,
                    heart.z + Math.sin(angle) * r + fwd.z * lean);
        }
    }

    /** King Tide: a swell rises, pitches forward, throws its lip over and breaks on the floor ahead. */
    private static void kingTide(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 pos,
                                 float yaw, float s, float p, float fade, float age) {
        // King Tide: a swell rises over TIDE_SWELL ticks, pitches forward from tick 10 to 17 and
        // collapses from 17 to 26, while a foam crest rides its top. Once the swell is complete, a
        // lip is thrown forward and breaks on a row of floor points ahead. k is on the nominal
        // VORTEX timeline.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float dur = life(p, age, Fx.Archetype.VORTEX.duration);
        float k = age * Fx.Archetype.VORTEX.duration / dur;
        float season = glare(p, fade) * (1 - smooth((k - 29.0F) / 7.0F));
        if (season < 0.01F) return;
        Entity anchor = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        boolean self = ownEyes(anchor);
        float bbh = anchor != null ? anchor.getBbHeight() : 1.8F * s;
        float bbw = anchor != null ? Math.max(0.6F, anchor.getBbWidth()) : 0.6F * s;
        float size = Mth.clamp(bbw / 0.6F, 1, 3);
        Vec3 fwd = forward(yaw);
        Vec3 side = right(yaw);
        // In first person the swell is centred TIDE_AHEAD size-units in front, instead of on the
        // caster.
        Vec3 heart = self ? pos.add(fwd.scale(TIDE_AHEAD * size)) : pos;
        double floor = floorUnder(level, heart.x, pos.y, heart.z);
        // Reach grows with caster size and is 20% smaller in first person.
        double reach = (2.2 + 0.6 * size) * (self ? 0.8 : 1.0);
        double peak = bbh + 0.6 + 0.3 * size;
        double span = reach * 1.3 + 2.0 * size;
        if (!FxGeometry.visible(heart.x - span, floor - 1, heart.z - span, heart.x + span, floor + peak + 2.5 * size,
                heart.z + span)) return;
        float rise = ease(Math.min(1, k / TIDE_SWELL));
        float pitch = smooth((k - 10.0F) / 7.0F);
        float collapse = smooth((k - 17.0F) / 9.0F);
        // Height the swell settles to after collapsing: 0.2 in first person, 64% of body height
        // otherwise.
        double line = self ? 0.2 : bbh * TIDE_LINE;
        // Radius grows from 35% to full reach over 5 ticks, then spreads 20% further as it
        // collapses.
        double radius = reach * (0.35 + 0.65 * ease(Math.min(1, k / 5.0F))) * (1 + 0.2 * collapse);
        // Height goes from peak·rise to the settled line. sharp goes from 2.0 to 3.2 as it rises,
        // then to 1.3 once collapsed. shift leans back by 0.45 size before pitching and forward by
        // 0.75 at full pitch, then returns to 0.
        Swell sw = new Swell(heart, floor, rimFloors(level, heart.x, floor, heart.z, radius, TIDE_SECTORS), radius,
                peak * rise * (1 - collapse) + line * collapse,
                (2.0 + 1.2 * rise) * (1 - collapse) + 1.3 * collapse, fwd,
                (-0.45 + 1.2 * pitch) * size * (1 - collapse));
        // The body fades in over 2 ticks and out from tick 21 to 30.
        float body = season * smooth(k / 2.0F) * (1 - smooth((k - 21.0F) / 9.0F));
        if (body > 0.01F) tideSwell(vc, cam, sw, k, body);
        double half = reach * 0.5;
        // The crest shows from tick 6 to 10 and fades from 19 to 24.
        float crest = season * smooth((k - 6.0F) / 4.0F) * (1 - smooth((k - 19.0F) / 5.0F));
        if (crest > 0.01F) tideCrest(vc, cam, right, up, sw, side, half, size, crest);
        // The lip and the break start only after the swell has fully risen.
        if (k < TIDE_SWELL) return;
        // Where the lip lands: a row of floor points ahead of the swell.
        double ahead = reach * 0.85;
        Vec3[] lands = new Vec3[LIP_SLICES];
        for (int m = 0; m < LIP_SLICES; m++) {
            double sl = m / (LIP_SLICES - 1.0) * 2 - 1;
            double x = heart.x + fwd.x * ahead + side.x * sl * half * 1.25;
            double z = heart.z + fwd.z * ahead + side.z * sl * half * 1.25;
            lands[m] = new Vec3(x, floorUnder(level, x, floor, z) + 0.05, z);
        }
        // The lip fades from TIDE_BREAK + 2.5 to 5 ticks later.
        float lip = season * (1 - smooth((k - TIDE_BREAK - 2.5F) / 5.0F));
        // Throw progress is 0 at TIDE_SWELL and 1 seven ticks later.
        if (lip > 0.01F) tideLip(vc, cam, right, up, sw, side, lands, half, size, (k - TIDE_SWELL) / 7.0F, lip);
        // Spray, slicks and the burst start once k passes TIDE_BREAK.
        if (k > TIDE_BREAK) tideBreak(vc, cam, right, up, level, lands, fwd, side, size, k, season);
    }

    private static void tideSwell(VertexConsumer vc, Vec3 cam, Swell sw, float k, float season) {
        // One more ring than bands, so the last ring lies on the swell's edge.
        int rings = TIDE_RINGS + 1;
        Vec3[] mesh = new Vec3[rings * TIDE_SECTORS];
        int[] colors = new int[mesh.length];
        float[] alphas = new float[mesh.length];
        for (int b = 0; b < rings; b++) {
            double u = b / (double) TIDE_RINGS;
            // Colour lift follows the same height profile as Swell.point, so high parts shade
            // toward AQUA.
            float lift = (float) Math.pow(1.0 - u * u, sw.sharp());
            // The outermost ring drops to 35% alpha, softening the edge.
            float edge = b == TIDE_RINGS ? 0.35F : 1.0F;
            for (int s = 0; s < TIDE_SECTORS; s++) {
                double a = Math.PI * 2 * s / TIDE_SECTORS;
                int i = b * TIDE_SECTORS + s;
                mesh[i] = sw.point(a, sw.radius() * u);
                // Travelling bands of brightness that ripple with radius and drift with k.
                float band = 0.5F + 0.5F * (float) Math.sin(u * 10.0 + k * 0.8 + 0.8 * Math.sin(a * 3.0));
                colors[i] = FxGeometry.lerpColor(FxGeometry.lerpColor(DEEP, AQUA, lift), SPRAY, 0.3F * band);
                alphas[i] = (0.4F + 0.22F * lift) * (0.85F + 0.25F * band) * edge * season;
            }
        }
        for (int b = 0; b < TIDE_RINGS; b++) {
            for (int s = 0; s < TIDE_SECTORS; s++) {
                int next = (s + 1) % TIDE_SECTORS;
                int i0 = b * TIDE_SECTORS + s;
                int i1 = b * TIDE_SECTORS + next;
                int i2 = (b + 1) * TIDE_SECTORS + next;
                int i3 = (b + 1) * TIDE_SECTORS + s;
                Vec3 p0 = mesh[i0], p1 = mesh[i1], p2 = mesh[i2], p3 = mesh[i3];
                FxGeometry.quadShaded(vc, cam, p0.x, p0.y, p0.z, colors[i0], alphas[i0], p1.x, p1.y, p1.z, colors[i1],
                        alphas[i1], p2.x, p2.y, p2.z, colors[i2], alphas[i2], p3.x, p3.y, p3.z, colors[i3], alphas[i3]);
            }
        }
    }

    /** A foam crest line across the top of the swell. */
    private static void tideCrest(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Swell sw, Vec3 side,
                                  double half, float size, float season) {
        // The crest runs across the swell along the side axis: negative positions use the opposite
        // bearing, so the line passes through the heart from one side to the other.
        double toward = Math.atan2(side.z, side.x);
        Vec3[] line = new Vec3[CREST_NODES];
        float[] widths = new float[CREST_NODES], glowWidths = new float[CREST_NODES];
        int[] colors = new int[CREST_NODES], glowColors = new int[CREST_NODES];
        float[] alphas = new float[CREST_NODES], glowAlphas = new float[CREST_NODES];
        for (int j = 0; j < CREST_NODES; j++) {
            double s = j / (CREST_NODES - 1.0) * 2 - 1;
            float taper = (float) (1 - s * s);
            // Each crest point sits 0.06 above the swell surface; width and alpha taper to the
            // ends.
            line[j] = sw.point(toward + (s < 0 ? Math.PI : 0), Math.abs(s) * half).add(0, 0.06, 0);
            widths[j] = (0.06F + 0.2F * taper) * size;
            glowWidths[j] = (0.1F + 0.7F * taper) * size;
            colors[j] = FOAM;
            glowColors[j] = SPRAY;
            alphas[j] = 0.95F * taper * season;
            glowAlphas[j] = 0.45F * taper * season;
        }
        FxGeometry.softStrand(vc, cam, right, up, line, glowWidths, glowColors, glowAlphas);
        FxGeometry.strand(vc, cam, right, up, line, widths, colors, alphas);
    }

    /** The lip thrown forward from the crest and plunging onto the landing row. */
    private static void tideLip(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Swell sw, Vec3 side,
                                Vec3[] lands, double half, float size, float thrown, float season) {
        // Bearing of the side axis; slices with negative position use its opposite.
        double toward = Math.atan2(side.z, side.x);
        Vec3 fwd = sw.fwd();
        Vec3[][] grid = new Vec3[LIP_SLICES][LIP_NODES];
        float[] edges = new float[LIP_SLICES];
        Vec3[] front = new Vec3[LIP_SLICES];
        float[] frontWidths = new float[LIP_SLICES], glowWidths = new float[LIP_SLICES];
        int[] frontColors = new int[LIP_SLICES], glowColors = new int[LIP_SLICES];
        float[] frontAlphas = new float[LIP_SLICES], glowAlphas = new float[LIP_SLICES];
        for (int m = 0; m < LIP_SLICES; m++) {
            double s = m / (LIP_SLICES - 1.0) * 2 - 1;
            float edge = (float) (1 - s * s);
            edges[m] = edge;
            // Each slice's lip root sits on the swell at 80% of half the reach along the side
            // axis.
            Vec3 root = sw.point(toward + (s < 0 ? Math.PI : 0), Math.abs(s) * half * 0.8);
            Vec3 land = lands[m];
            // Cubic control points: one lifted over and ahead of the root, one above the landing
            // point, so the lip curls over and then plunges.
            Vec3 over = root.add(fwd.scale(0.7 * size)).add(0, 0.35 * size, 0);
            Vec3 plunge = land.add(fwd.scale(0.1 * size)).add(0, Math.max(0.3, root.y - land.y) * 0.6, 0);
            // The middle of the lip throws first; the ends follow.
            float out = smooth(thrown - 0.35F * (float) Math.abs(s));
            for (int n = 0; n < LIP_NODES; n++) {
                // Only the thrown part of each curve is sampled, so the lip grows out from the
                // root.
                grid[m][n] = cubic(root, over, plunge, land, out * n / (LIP_NODES - 1.0));
            }
            front[m] = grid[m][LIP_NODES - 1];
            frontWidths[m] = 0.02F + 0.22F * edge * size;
            glowWidths[m] = 0.1F + 0.7F * edge * size;
            frontColors[m] = FOAM;
            glowColors[m] = SPRAY;
            frontAlphas[m] = 0.95F * edge * season;
            glowAlphas[m] = 0.4F * edge * season;
        }
        for (int m = 0; m < LIP_SLICES - 1; m++) {
            for (int n = 0; n < LIP_NODES - 1; n++) {
                float k0 = n / (LIP_NODES - 1.0F), k1 = (n + 1) / (LIP_NODES - 1.0F);
                int c0 = FxGeometry.lerpColor(AQUA, FOAM, k0), c1 = FxGeometry.lerpColor(AQUA, FOAM, k1);
                float a0 = (0.6F + 0.3F * k0) * season, a1 = (0.6F + 0.3F * k1) * season;
                Vec3 p00 = grid[m][n], p10 = grid[m + 1][n], p11 = grid[m + 1][n + 1], p01 = grid[m][n + 1];
                FxGeometry.quadShaded(vc, cam, p00.x, p00.y, p00.z, c0, a0 * edges[m], p10.x, p10.y, p10.z, c0,
                        a0 * edges[m + 1], p11.x, p11.y, p11.z, c1, a1 * edges[m + 1], p01.x, p01.y, p01.z, c1,
                        a1 * edges[m]);
            }
        }
        FxGeometry.softStrand(vc, cam, right, up, front, glowWidths, glowColors, glowAlphas);
        FxGeometry.strand(vc, cam, right, up, front, frontWidths, frontColors, frontAlphas);
        // The middle slice's curve gets a heavier glow and ribbon as the main hook of the wave.
        Vec3[] hook = grid[LIP_SLICES / 2];
        glowLine(vc, cam, right, up, hook, 1.2F * size, 0.7F * size, WATER, AQUA, 0.35F * season, 0.3F * season);
        FxGeometry.ribbon(vc, cam, right, up, hook, 0.5F * size, 0.28F * size, AQUA, FOAM, 0.8F * season, 0.85F * season);
    }

    /** The break: spray thrown up along the landing row, foam slicks running forward, a central burst. */
    private static void tideBreak(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, ClientLevel level,
                                  Vec3[] lands, Vec3 fwd, Vec3 side, float size, float k, float season) {
        // Seed from the anchor id, so spray jitter is fixed for one caster.
        int seed = FxAbilities.ANCHOR_ID_LIVE * 977 + 13;
        // The break peels outward from the middle.
        float peel = 2.45F;
        for (int j = 0; j < TIDE_SPRAY; j++) {
            // Spray positions are spread evenly across the row with a little seeded jitter, and
            // clamped to the row's range.
            double s = Mth.clamp(j / (TIDE_SPRAY - 1.0) * 2 - 1 + (hash(j, seed, 85) - 0.5) * 0.15, -1.0, 1.0);
            // Each spray lives 9 ticks after its delayed start.
            float hit = (k - TIDE_BREAK - peel * (float) Math.abs(s)) / 9.0F;
            if (hit <= 0 || hit >= 1) continue;
            float remain = 1 - hit;
            float t = Math.min(1, hit * 1.5F);
            float t0 = Math.max(0, t - 0.3F);
            Vec3 root = landAt(lands, s).add(0, 0.15, 0);
            Vec3 out = flatDir(fwd.scale(0.8).add(side.scale(s * 0.6)), fwd);
            double speed = (1.2 + 0.9 * hash(j, seed, 86)) * size;
            // Spray at the ends rises 35% less than at the middle.
            double lift = (1.5 + 1.3 * hash(j, seed, 87)) * size * (1 - 0.35 * s * s);
            Vec3[] spray = new Vec3[5];
            for (int n = 0; n < 5; n++) spray[n] = ballistic(root, out, speed, lift, t0 + (t - t0) * n / 4.0);
            FxGeometry.ribbon(vc, cam, right, up, spray, 0.08F * size, 0.4F * size, SPRAY, FOAM, 0.35F * remain * season,
                    0.9F * remain * season);
        }
        for (int j = 0; j < TIDE_SLICK; j++) {
            // Slicks sit on landing indices 0, 2, 4, 6 and 8.
            int m = Math.round(j * 8.0F / 4.0F);
            double s = m / 8.0 * 2 - 1;
            float hit = (k - TIDE_BREAK - peel * (float) Math.abs(s)) / 10.0F;
            if (hit <= 0 || hit >= 1) continue;
            Vec3 from = lands[m];
            Vec3 dir = flatDir(fwd.add(side.scale(s * 0.35)), fwd);
            // A slick runs forward up to 3.0 size-units as it eases out, shorter at the ends.
            double len = (0.6 + 2.4 * ease(hit)) * size * (1 - 0.35 * s * s);
            double endFloor = floorUnder(level, from.x + dir.x * len, from.y, from.z + dir.z * len) + 0.05;
            Vec3[] slick = new Vec3[5];
            for (int n = 0; n < 5; n++) {
                double u = n / 4.0;
                slick[n] = new Vec3(from.x + dir.x * len * u, from.y + (endFloor - from.y) * u, from.z + dir.z * len * u);
            }
            floorSheet(vc, cam, slick, 0.5F * size, 0.85F * size, FOAM, AQUA, 0.7F * (1 - hit) * season, 0);
        }
        // The central burst fades over 5 ticks after TIDE_BREAK.
        float burst = (k - TIDE_BREAK) / 5.0F;
        if (burst < 1) {
            Vec3 middle = lands[LIP_SLICES / 2];
            FxGeometry.puff(vc, cam, right, up, middle.x, middle.y + 0.4 * size, middle.z, 1.1F * size, FOAM, AQUA,
                    0.45F * (1 - burst) * season, 14);
        }
    }

    /** Interpolates the landing row at {@code s} in [-1, 1]. */
    private static Vec3 landAt(Vec3[] lands, double s) {
        // Maps s from −1..1 onto the array: with 9 points, s 0 gives 4.0 and returns lands[4]. The
        // index is clamped so s 1 blends lands[7] into lands[8] with weight 1.
        double f = (s + 1) * 0.5 * (lands.length - 1);
        int i = Math.min(lands.length - 2, Math.max(0, (int) Math.floor(f)));
        return lands[i].lerp(lands[i + 1], f - i);
    }

    /** Tracks a zone per anchor; returns null for cues older than the newest cast on that anchor. */
    private static Zone zoneCue(ClientLevel level, int id, Entity marker, float age, String node, float base,
                                float perRank, float unknown, double near, double far) {
        // born is the cue's start in fractional game time; cues of one zone are compared on it.
        long now = level.getGameTime();
        double born = now + FxClock.subTick() - age;
        Zone zone = ZONES.get(id);
        if (zone == null) {
            // When more than 24 zones are stored, those untouched for over 60 ticks are dropped
            // before adding.
            if (ZONES.size() > 24) ZONES.values().removeIf(old -> now - old.seen > 60L);
            zone = new Zone();
            zone.newest = born;
            zone.radius = unknown;
            ZONES.put(id, zone);
        }
        // The radius is measured only in the marker's first 3 ticks; afterward the stored value
        // holds.
        if (marker != null && marker.tickCount <= 3) {
            zone.radius = zoneRadius(level, marker, node, base, perRank, unknown, near, far);
        }
        // seen is refreshed even when the cue turns out stale, keeping the zone from eviction.
        zone.seen = now;
        // A cue born more than 3 ticks before the newest one on this anchor is stale and draws
        // nothing.
        if (born < zone.newest - 3.0) return null;
        zone.newest = Math.max(zone.newest, born);
        return zone;
    }

    /** Our own rank sizes the zone when we just cast it and it landed at a plausible distance; otherwise
        the default size is used. */
    private static float zoneRadius(ClientLevel level, Entity marker, String node, float base, float perRank,
                                    float unknown, double near, double far) {
        // The rank is used only if the local player cast this node within 4 ticks of now.
        Minecraft mc = Minecraft.getInstance();
        Long cast = OWN_CASTS.get(node);
        if (mc.player != null && marker != null && cast != null
                && Math.abs(level.getGameTime() - cast.longValue()) <= 4L) {
            // The higher of the two rank lookups counts; a rank of 0 or less falls back to the
            // default size.
            int rank = Math.max(CombatClientState.rank(node), CombatClientState.secondRank(node));
            if (rank <= 0) return unknown;
            double d = Math.hypot(mc.player.getX() - marker.getX(), mc.player.getZ() - marker.getZ());
            // The player's horizontal distance to the zone must fall in near..far. For the
            // whirlpool at rank 5, a distance of 4 gives 8 + 3 = 11.
            return d >= near && d <= far ? base + perRank * rank : unknown;
        }
        return unknown;
    }

    /**
     * Stores game time per node, only for casts by the local player.
     */
    private static void noteOwnCast(ClientLevel level, Entity caster, String node) {
        if (caster != null && caster == Minecraft.getInstance().player) {
            OWN_CASTS.put(node, level.getGameTime());
        }
    }

    /**
     * Without a marker, the zone fades from 1.5 times its remaining-life fraction: life 20 at age
     * 10 gives 0.75, at age 16 gives 0.3. With a marker, it fades in over ZONE_FADE_IN ticks of
     * the marker's age.
     */
    private static float zoneEnvelope(Entity marker, float age, float life) {
        if (marker == null) return Mth.clamp((life - age) / life * 1.5F, 0, 1);
        return smooth((marker.tickCount + FxClock.subTick()) / ZONE_FADE_IN);
    }

    /**
     * Samples the floor at n evenly spaced bearings at the given radius, each searched near the
     * centre floor.
     */
    private static double[] rimFloors(ClientLevel level, double x, double floor, double z, double radius, int n) {
        double[] out = new double[n];
        for (int s = 0; s < n; s++) {
            double a = Math.PI * 2 * s / n;
            out[s] = floorUnder(level, x + Math.cos(a) * radius, floor, z + Math.sin(a) * radius);
        }
        return out;
    }

    /**
     * Linear interpolation between rim samples at any angle; floorMod handles negative angles. At
     * −0.1 rad with 28 samples, f is −0.45, so it blends rim[27] into rim[0] with weight 0.55.
     */
    private static double rimAt(double[] rim, double angle) {
        int n = rim.length;
        double f = angle / (Math.PI * 2) * n;
        double whole = Math.floor(f);
        int i = Math.floorMod((int) whole, n);
        double t = f - whole;
        return rim[i] + (rim[(i + 1) % n] - rim[i]) * t;
    }

    /**
     * A soft strand with width, colour and alpha interpolated linearly from the first point to the
     * last; a single point uses the start values.
     */
    private static void glowLine(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3[] pts, float w0, float w1,
                                 int c0, int c1, float a0, float a1) {
        int n = pts.length;
        float[] widths = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        for (int i = 0; i < n; i++) {
            float t = n > 1 ? (float) i / (n - 1) : 0;
            widths[i] = w0 + (w1 - w0) * t;
            colors[i] = FxGeometry.lerpColor(c0, c1, t);
            alphas[i] = a0 + (a1 - a0) * t;
        }
        FxGeometry.softStrand(vc, cam, right, up, pts, widths, colors, alphas);
    }

    /**
     * Convenience form: builds per-point half-widths, colours and alphas by linear interpolation,
     * then delegates.
     */
    private static void floorSheet(VertexConsumer vc, Vec3 cam, Vec3[] pts, float h0, float h1, int c0, int c1,
                                   float a0, float a1) {
        int n = pts.length;
        float[] halfWidths = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        for (int i = 0; i < n; i++) {
            float t = n > 1 ? (float) i / (n - 1) : 0;
            halfWidths[i] = h0 + (h1 - h0) * t;
            colors[i] = FxGeometry.lerpColor(c0, c1, t);
            alphas[i] = a0 + (a1 - a0) * t;
        }
        floorSheet(vc, cam, pts, halfWidths, colors, alphas);
    }

    /** A flat sheet along the path, widened sideways in the horizontal plane. */
    private static void floorSheet(VertexConsumer vc, Vec3 cam, Vec3[] pts, float[] halfWidths, int[] colors,
                                   float[] alphas) {
        // Fewer than two points define no direction, so nothing is drawn.
        int n = pts.length;
        if (n < 2) return;
        Vec3[] sides = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Central difference at inner points and one-sided at the ends give the horizontal
            // tangent; the sheet widens along its perpendicular.
            Vec3 a = pts[Math.max(0, i - 1)];
            Vec3 c = pts[Math.min(n - 1, i + 1)];
            double tx = c.x - a.x, tz = c.z - a.z;
            double len = Math.sqrt(tx * tx + tz * tz);
            // A vertical or repeated segment has no horizontal tangent, so +x is used as the side.
            sides[i] = len < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-tz / len, 0, tx / len);
        }
        FxGeometry.sheet(vc, cam, pts, sides, halfWidths, colors, alphas);
    }

    /**
     * Two-point ribbon that tapers from 30% width and half alpha at the start to full at the end,
     * blending from SPRAY to the given colour.
     */
    private static void streak(VertexConsumer vc, Vec3 cam, Vector3f right, Vector3f up, Vec3 from, Vec3 to, float width,
                               int color, float alpha) {
        // Skips nearly invisible streaks and those shorter than 0.01 blocks.
        if (alpha < 0.01F || from.distanceToSqr(to) < 0.0001) return;
        FxGeometry.ribbon(vc, cam, right, up, new Vec3[]{from, to}, width * 0.3F, width, SPRAY, color, alpha * 0.5F, alpha);
    }

    /**
     * Height lift·t − 0.95·lift·t²: it peaks near t 0.53 and ends 5% of lift above the start at t
     * 1, so drops land just above their launch height.
     */
    private static Vec3 ballistic(Vec3 from, Vec3 out, double speed, double lift, double t) {
        return from.add(out.scale(speed * t)).add(0, lift * t - lift * 0.95 * t * t, 0);
    }

    /** The cue's total life in ticks, recovered from progress and age when possible. */
    private static float life(float p, float age, float fallback) {
        // Total life in ticks from age over progress, at least 1. At progress 0.02 or below, the
        // ratio is unreliable and the fallback duration is used.
        return p > 0.02F ? Math.max(1, age / p) : fallback;
    }

    /**
     * Divides fade by 1 − p² and caps at 1; with p 0.6 and fade 0.32 it gives 0.5. Near the end of
     * progress the divisor falls under 0.02 and the result is 0.
     */
    private static float glare(float p, float fade) {
        float body = 1 - p * p;
        return body > 0.02F ? Math.min(1, fade / body) : 0;
    }

    /**
     * Cubic ease-out: 0.875 at t 0.5. It does not clamp, so callers bound t first.
     */
    private static float ease(float t) {
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * Clamped smoothstep: 0.156 at t 0.25 and 0.5 at t 0.5; anything outside 0..1 is held at the
     * ends.
     */
    private static float smooth(float t) {
        float c = Mth.clamp(t, 0, 1);
        return c * c * (3 - 2 * c);
    }

    /**
     * Effects pass a floored time as the cycle argument when they want a new pick each cycle, and
     * a fixed number when the pick should hold.
     */
    private static float hash(int index, int cycle, int salt) {
        return SustainKit.hash(index, cycle, salt);
    }

    /** Ground height near the given point, searching a little below and above; falls back to {@code nearY}. */
    private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
        // Tries near the given height, then 5 below, then 5 above; NaN from every search leaves
        // nearY as the floor.
        double y = SustainKit.groundNear(level, x, nearY, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY - 5.0, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY + 5.0, z);
        return Double.isNaN(y) ? nearY : y;
    }

    /** Ground below the position, searching up to ten blocks down. */
    private static double groundBelow(ClientLevel level, Vec3 pos) {
        // Searches at the position and at 5 and 10 blocks below it; without a hit, it returns the
        // position's own height.
        for (int drop = 0; drop <= 10; drop += 5) {
            double y = SustainKit.groundNear(level, pos.x, pos.y - drop, pos.z);
            if (!Double.isNaN(y)) return y;
        }
        return pos.y;
    }

    /**
     * Horizontal heading for a yaw in radians: yaw 0 gives (0, 0, 1).
     */
    private static Vec3 forward(float yaw) {
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /**
     * Horizontal vector perpendicular to forward(yaw): yaw 0 gives (−1, 0, 0).
     */
    private static Vec3 right(float yaw) {
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /**
     * Horizontal unit direction of v; a near-zero horizontal length returns the fallback as given.
     */
    private static Vec3 flatDir(Vec3 v, Vec3 fallback) {
        double len = Math.sqrt(v.x * v.x + v.z * v.z);
        return len < 0.0001 ? fallback : new Vec3(v.x / len, 0, v.z / len);
    }

    /**
     * Unit vector perpendicular to dir and vertical; for a vertical dir it uses +x instead, since
     * crossing with UP would give zero.
     */
    private static Vec3 across(Vec3 dir) {
        Vec3 side = dir.cross(UP);
        if (side.lengthSqr() < 1e-6) side = dir.cross(new Vec3(1, 0, 0));
        return side.normalize();
    }

    /**
     * Straight line plus a parabolic lift that peaks at lift when t is 0.5 and is zero at both
     * ends.
     */
    private static Vec3 arc(Vec3 from, Vec3 to, double lift, double t) {
        return from.lerp(to, t).add(0, lift * 4 * t * (1 - t), 0);
    }

    /**
     * Quadratic Bezier from a to b, pulled toward c.
     */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
        double u = 1 - t;
        return a.scale(u * u).add(c.scale(2 * u * t)).add(b.scale(t * t));
    }

    /**
     * Cubic Bezier from a to b, using c1 and c2 as control points.
     */
    private static Vec3 cubic(Vec3 a, Vec3 c1, Vec3 c2, Vec3 b, double t) {
        double u = 1 - t;
        return a.scale(u * u * u).add(c1.scale(3 * u * u * t)).add(c2.scale(3 * u * t * t)).add(b.scale(t * t * t));
    }

    /**
     * Visibility test on the box bounding both points, grown by pad on every side.
     */
    private static boolean visibleSpan(Vec3 a, Vec3 c, double pad) {
        return FxGeometry.visible(Math.min(a.x, c.x) - pad, Math.min(a.y, c.y) - pad, Math.min(a.z, c.z) - pad,
                Math.max(a.x, c.x) + pad, Math.max(a.y, c.y) + pad, Math.max(a.z, c.z) + pad);
    }

    /**
     * Negative ids mean no entity; a removed entity is treated as absent.
     */
    private static Entity live(ClientLevel level, int id) {
        if (id < 0) return null;
        Entity entity = level.getEntity(id);
        return entity != null && !entity.isRemoved() ? entity : null;
    }

    /** True when the entity is the local player seen from first person. */
    private static boolean ownEyes(Entity entity) {
        // Effects use this to swap shapes that would surround the camera for lower or pushed-back
        // versions.
        Minecraft mc = Minecraft.getInstance();
        return entity != null && entity == mc.player && SelfView.hidden(mc, entity);
    }

    /** Our own rank in the node when the local player is the cue's anchor, otherwise 0. */
    private static int ownRank(String node) {
        // Rank counts only when the local player is the cue's anchor, so effects cast by others
        // size themselves from their targets or use defaults.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE) {
            return Math.max(CombatClientState.rank(node), CombatClientState.secondRank(node));
        }
        return 0;
    }

    /** The player behind the anchor: the owner of an owned Pixelmon, otherwise the anchor itself. */
    private static Entity rider(ClientLevel level, Entity anchor) {
        // A non-player anchor with an owner resolves to that owner if the owner is loaded in this
        // level; otherwise the anchor itself is returned. Players and null pass through unchanged.
        if (anchor != null && !(anchor instanceof Player)) {
            if (anchor instanceof AbstractClientEntity mon && mon.getOwnerUUID() != null) {
                Player owner = level.getPlayerByUUID(mon.getOwnerUUID());
                if (owner != null) return owner;
            }
            return anchor;
        }
        return anchor;
    }

    /**
     * Allies are players and owned Pixelmon; the && binds before the ||, so the owner check
     * applies only to the Pixelmon case.
     */
    private static boolean isAlly(Entity entity) {
        return entity instanceof Player || entity instanceof AbstractClientEntity mon && mon.getOwnerUUID() != null;
    }

    /**
     * A foe is a live living entity that is not the excluded one, not an ally and not an armor
     * stand; pass null to exclude nothing.
     */
    private static boolean isFoe(Entity entity, Entity except) {
        return entity != except && entity instanceof LivingEntity living
                && living.isAlive() && !isAlly(entity) && !(entity instanceof ArmorStand);
    }
}
