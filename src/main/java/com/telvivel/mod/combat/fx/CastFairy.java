package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Fairy silhouettes — fae_bolt, heartbreak(_shatter), pixie_ward, mass_infatuation, eternal_masquerade, moonfall & moonbeam_wave, sparkle_nova, enthrall, fairy_dust, faeflight, dazzling_gleam. */
final class CastFairy {
    private CastFairy() {}

    // ---- palette --------------------------------------------------------------------------
    private static final int PEARL = 0xFFFFF4FA;
    private static final int BLUSH = 0xFFFFB9D0;
    private static final int ROSE = 0xFFFF6FAE;
    /** Crimson shading. */
    private static final int CRIMSON = 0xFFE8336F;
    private static final int LILAC = 0xFFC29CFF;
    /** Warm gold. */
    private static final int GOLD = 0xFFFFE2A0;
    private static final int MINT = 0xFF9CF2D8;
    /** Pale moon-silver. */
    private static final int MOON = 0xFFEEF3FF;
    /** Moonlight blue. */
    private static final int MOON_BLUE = 0xFFA6C0FF;
    /** Deep moon shadow. */
    private static final int MOON_DIM = 0xFF4E5C8C;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final double TAU = Math.PI * 2;

    // ---- tuning: fae bolt -----------------------------------------------------------------
    /** Orb-bolt travel speed, blocks/tick — slow for a projectile so the streak reads. */
    private static final float BOLT_SPEED = 3.2f;
    /** Trail length behind an orb-bolt head, in tail segments. */
    private static final int BOLT_TAIL = 8;
    /** Shards of an orb-bolt's impact spray. */
    private static final int BOLT_SPLINTERS = 8;

    // ---- tuning: heartbreak ---------------------------------------------------------------
    /** How stale a stored victim may be before its trail is forgotten, ticks. */
    private static final long VICTIM_FRESH = 20;

    // ---- tuning: the Heartbreak cracked heart ---------------------------------------------
    /** Samples along each half of the heart outline. */
    private static final int HEART_NODES = 14;
    /** Nodes of the crack line, crown to point. */
    private static final int CRACK_NODES = 7;
    /** Splinters flung off the sundered heart at split-apart. */
    private static final int HEART_SHARDS = 12;

    // ---- tuning: returning shard -----------------------------------------------------------
    /** Glowing fragments that stream back home. */
    private static final int HOMEWARD = 6;
    private static final float WARD_REACH = 3f;

    // ---- tuning: pixie ward ----------------------------------------------------------------
    /** Pixies spun into the ward. */
    private static final int PIXIES = 6;
    /** Samples along one pixie's trail — enough history to read the whirl. */
    private static final int PIXIE_TRAIL = 16;
    /** History stride between trail samples, ticks. */
    private static final float PIXIE_LAG = 0.45f;
    /** Motes drifting down from a charmed target. */
    private static final int CHARM_FLAKES = 7;

    // ---- tuning: mass infatuation -----------------------------------------------------------
    /** Minimum reach of the ground bloom, blocks. */
    private static final double INFATUATION_REACH = 5.5;
    /** Most targets to draw arrows into — keeps a mass charm cheap. */
    private static final int MAX_SMITTEN = 8;
    /** Stray arrows landing on the ground. */
    private static final int LOOSE_ARROWS = 4;
    /** An arrow's length, blocks. */
    private static final float ARROW_LENGTH = 1.3f;

    // ---- tuning: eternal masquerade -------------------------------------------------------
    /** Most faces to mask. */
    private static final int MAX_MASKED = 8;
    /** Facets across each mask. */
    private static final int MASK_COLUMNS = 16;
    private static final int MASK_EDGE = 12;
    private static final int EYE_NODES = 12;
    /** Sample points along each mask-to-caster stream. */
    private static final int STREAM_NODES = 10;

    // ---- tuning: moonfall -----------------------------------------------------------------
    private static final float MOON_HEIGHT = 12f;
    private static final float MOON_RADIUS = 2f;
    private static final int MOON_MOTES = 10;

    // ---- tuning: moonbeam wave ---------------------------------------------------------------
    private static final double MOONLIT_NEAR = 3;
    /** Range in which allies get moon motes, blocks. */
    private static final double MOONLIT_FAR = 10;
    /** Extra beams striking the ground around the caster. */
    private static final int LOOSE_BEAMS = 8;
    /** Most targets struck by a beam. */
    private static final int MAX_MOONLIT = 16;
    /** Most allies given moon motes. */
    private static final int MAX_BATHED = 6;

    // ---- tuning: sparkle nova -------------------------------------------------------------
    /** Radius the nova bursts out to, blocks. */
    private static final float NOVA_REACH = 3.5f;
    /** Star-spines flung in every direction. */
    private static final int NOVA_STREAMERS = 16;
    /** Segments along one streamer. */
    private static final int STREAMER_NODES = 9;
    /** How far the spines twist around the vertical as they fly out, radians at full reach. */
    private static final double NOVA_SWIRL = 0.7;
    /** Faceted sequin-crystals scattered through the shell. */
    private static final int NOVA_FLAKES = 28;
    /** Glow-puffs seeded with the spines. */
    private static final int NOVA_PUFFS = 8;
    /** Most targets dusted with clinging crystals. */
    private static final int MAX_GLITTERED = 8;
    /** Sequin-crystals riding a caught foe. */
    private static final int CLING_FLAKES = 8;

    // ---- tuning: enthrall -----------------------------------------------------------------
    /** Turns of the coil wound around a held target. */
    private static final int COIL_TURNS = 5;
    /** Segments along the coil. */
    private static final int COIL_NODES = 50;

    // ---- tuning: fairy dust ------------------------------------------------------------------
    /** Range in which allies are dusted, blocks. */
    private static final double DUST_REACH = 6;
    /** Most allies dusted, the caster included. */
    private static final int MAX_DUSTED = 6;
    /** Samples along one stream of dust. */
    private static final int DUST_NODES = 10;
    /** Motes riding one stream. */
    private static final int STREAM_FLAKES = 6;
    /** Threads in the sifting sheet. */
    private static final int RAIN_CURTAINS = 5;
    private static final int CURTAIN_NODES = 8;
    private static final int CURTAIN_FLAKES = 3;
    private static final double RAIN_SPEED = 0.45;
    private static final int COAT_NODES = 20;
    private static final double COAT_TURNS = 1.5;
    private static final int COAT_FLAKES = 6;

    // ---- tuning: faeflight -------------------------------------------------------------

    /** Facets around the gossamer wing rim. */
    private static final int WING_RIM = 12;
    /** Flakes shaken down by the wingbeats. */
    private static final int DRAFT_FLAKES = 16;
    private static final int DRAFT_PUFFS = 6;

    // ---- tuning: dazzling gleam -----------------------------------------------------------
    /** Half-angle of the gleam's fan. */
    private static final double GLEAM_HALF_ANGLE = Math.toRadians(40);
    /** Base reach of the gleam blades, blocks. */
    private static final double GLEAM_REACH = 7;
    /** Blades fanned through the cone. */
    private static final int GLEAM_BLADES = 7;
    private static final int MAX_DAZZLED = 8;
    /** Star-glints popping around each dazzled foe. */
    private static final int GLINTS = 5;

    /** The gem colors the blades rotate through. */
    private static final int[] PRISM = {PEARL, GOLD, BLUSH, LILAC, MINT, ROSE, GOLD};

    // ---- the renderer ---------------------------------------------------------------------

    /** Builds the fairy silhouette for a built-in {@code fairy.*} key; {@code false} otherwise. */
    static boolean draw(String effect, FxStyle shape, VertexConsumer buf, Vec3 cam,
                        Vector3f camLeft, Vector3f camUp, Vec3 at, float yaw, float scale,
                        float phase, float opacity, float age) {
        // A null key is treated like an unknown one, so the caller can fall back to other
        // renderers.
        if (effect == null) return false;
        switch (effect) {
            case "fairy.fae_bolt" -> faeBolt(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.heartbreak" -> heartbreak(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.heartbreak_shatter" -> heartbreakShatter(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.pixie_ward" -> pixieWard(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.mass_infatuation" -> massInfatuation(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.eternal_masquerade" -> eternalMasquerade(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.moonfall" -> moonfall(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.moonbeam_wave" -> moonbeamWave(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.sparkle_nova" -> sparkleNova(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.enthrall" -> enthrall(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.fairy_dust" -> fairyDust(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.faeflight" -> faeflight(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            case "fairy.dazzling_gleam" -> dazzlingGleam(shape, buf, cam, camLeft, camUp, at, yaw, scale, phase, opacity, age);
            default -> { return false; }
        }
        // Every known key lands here, even when the handler drew nothing because it was culled,
        // faded out or had no target. True means the key was claimed, not that geometry was
        // emitted.
        return true;
    }

    // =======================================================================================
    //  fae_bolt — a glowing orb-bolt that stings on impact
    // =======================================================================================

    static void faeBolt(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                        Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        // Every effect begins with this gate. Once glare reports under one percent, nothing is
        // culled, looked up or drawn.
        float a = glare(phase, opacity);
        if (a < 0.01f) return;
        Entity own = AuraProcFx.anchor();
        // With no anchor entity the height falls back to a player-sized 1.8 blocks times size, so
        // the hand point still sits near chest height.
        float h = own != null ? own.getBbHeight() : 1.8f * size;
        Vec3 fwd = forward(yaw);
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // The bolt leaves from a hand point at 72% of body height, pushed ahead and to the right
        // so it doesn't start inside the caster's body.
        Vec3 hand = anchor.add(0, h * 0.72, 0).add(fwd.scale(0.55 * size)).add(right.scale(0.3 * size));

        Entity foe = target(anchor);
        // With no live target the bolt flies 9 blocks straight ahead and bursts in the air.
        Vec3 end = foe != null ? AuraProcFx.chest(foe) : hand.add(fwd.scale(9));
        Vec3 path = end.subtract(hand);
        double len = path.length();
        // Under 0.3 blocks the path is too short to normalize reliably, so nothing is drawn. The
        // cull box covers the whole flight line plus 2 blocks.
        if (len < 0.3 || !visible(hand, end, 2.0)) return;
        Vec3 dir = path.scale(1.0 / len);
        // Flight time grows with distance, within bounds.
        float fly = Mth.clamp((float) len / BOLT_SPEED, 1.5f, 4f);
        float life = Fx.Archetype.STRIKE.duration;
        boolean inside = ownView(own);

        // The effect has two stages. Ages before fly draw the travelling head; from fly to the
        // STRIKE duration draw the impact. The impact stage assumes STRIKE outlasts fly.
        if (age < fly) {
            // In flight: a tapering wake behind the head and a crescent turning about the line of travel.
            float t = age / fly;
            Vec3 head = boltAt(hand, path, len, t);
            float hide = a * clearOfEye(head, cam, inside);
            Vec3[] wake = new Vec3[BOLT_TAIL];
            for (int i = 0; i < BOLT_TAIL; i++) {
                // Each wake sample lags the head by 0.06 of the path. That makes 8 samples about
                // 0.42 of the path at most, and samples clamp to the hand while the bolt is still
                // leaving.
                wake[i] = boltAt(hand, path, len, Math.max(0, t - i * 0.06f));
            }
            FxGeometry.ribbon(b, cam, L, U, wake, 0.5f * size, 0.04f,
                    MOON, LILAC, 0.5f * hide, 0f);
            FxGeometry.ribbon(b, cam, L, U, wake, 0.18f * size, 0.02f,
                    PEARL, BLUSH, 0.9f * hide, 0f);
            crescent(b, cam, L, U, head, dir, age * 1.4f, size, hide);
            return;
        }
        // Impact sting: a flare and a spray of silver shards.
        float lapsed = Mth.clamp((age - fly) / Math.max(1f, life - fly), 0f, 1f);
        float hold = 1f - lapsed;
        float open = ease(lapsed);
        // The crescent fades out in the first beat, then the spray tumbles and falls.
        if (lapsed < 0.45f) {
            // The lingering crescent keeps the spin angle it had at touchdown (fly * 1.4), so it
            // doesn't jump when flight ends.
            crescent(b, cam, L, U, end.subtract(dir.scale(0.15 * size)), dir, fly * 1.4f,
                    size * hold, a * (1f - lapsed / 0.45f));
        }
        FxGeometry.puff(b, cam, L, U, end.x, end.y, end.z,
                (0.55f + 0.9f * open) * size, MOON, ROSE, 0.75f * hold * a, 16);
        Vec3 side = horizontalSide(dir);
        // The splinter pattern is seeded by the target's id, so a given target always gets the
        // same spray. A burst in the air uses the fixed seed 7.
        int salt = foe != null ? foe.getId() : 7;
        for (int i = 0; i < BOLT_SPLINTERS; i++) {
            // Shards spray onward along the flight line, fanned sideways and upward.
            Vec3 out = dir.scale(0.55).add(side.scale((hash(i, salt, 1) - 0.5) * 1.8))
                    .add(0, 0.2 + hash(i, salt, 2) * 0.9, 0).normalize();
            double reach = (0.5 + 1.3 * hash(i, salt, 3)) * open;
            // The drop grows with lapsed squared, up to 0.7 blocks, so shards fall faster as the
            // burst ages.
            Vec3 root = end.add(out.scale(reach)).add(0, -0.7 * lapsed * lapsed, 0);
            FxGeometry.shard(b, cam, root, root.add(out.scale((0.32 - 0.14 * lapsed) * size)),
                    0.06f * size, MOON, BLUSH, 0.9f * hold * a);
        }
    }

    /** The bolt's position along its path — a straight line lifted by a shallow arc. */
    private static Vec3 boltAt(Vec3 hand, Vec3 path, double len, float t) {
        // A sine arc lifts the middle of the path. Paths of 6 blocks or more get the full
        // 0.35-block lift, and shorter ones are lifted in proportion, so a point-blank bolt stays
        // almost straight.
        return hand.add(path.scale(t)).add(0, Math.sin(Math.PI * t) * 0.35 * Math.min(1, len / 6), 0);
    }

    /** The bolt head: a glow with two curved fangs forming a crescent. */
    private static void crescent(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, Vec3 dir,
                                 float spin, float size, float a) {
        if (a < 0.01f) return;
        Vec3[] pl = perpendicular(dir);
        // The crescent rolls around the direction of travel.
        Vec3 tip = pl[0].scale(Math.cos(spin)).add(pl[1].scale(Math.sin(spin)));
        FxGeometry.puff(b, cam, L, U, at.x, at.y, at.z, 0.6f * size, MOON, LILAC, 0.55f * a, 14);
        Vec3 rootN = at.subtract(dir.scale(0.12 * size));
        // s is -1 then +1, giving two mirrored fangs that share the root just behind the head.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 swept = at.add(dir.scale(0.26 * size)).add(tip.scale(s * 0.4 * size));
            Vec3 bow = dir.scale(-0.14 * size).add(tip.scale(s * 0.1 * size));
            FxGeometry.fang(b, cam, rootN, swept, bow, 0.13f * size, MOON, 0.95f * a);
        }
    }

    // =======================================================================================
    //  heartbreak_shatter — a sundered heart before the victim
    // =======================================================================================

    private record Victim(int id, long tick) {}

    /** Last heartbreak victim per caster anchor, stamped with the game tick it was seen. */
    private static final Map<Integer, Victim> HEARTBROKEN = new HashMap<>();

    /**
     * Recording the victim happens before the opacity and cull checks. A shatter that is faded out
     * or off screen still sets up the follow-up heartbreak.
     */
    static void heartbreakShatter(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity foe = target(anchor);
        if (level == null || foe == null) return;

        // The shatter records its victim for the follow-up heartbreak; stale records are dropped.
        long now = level.getGameTime();
        // Entries older than VICTIM_FRESH (20 ticks) are pruned before the new one is written, so
        // the map can't keep growing with dead casters.
        HEARTBROKEN.values().removeIf(v -> now - v.tick() > VICTIM_FRESH);
        HEARTBROKEN.put(FxAbilities.ANCHOR_ID_LIVE, new Victim(foe.getId(), now));

        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        // Draw the heart between the victim's chest and the camera so the body doesn't hide it.
        Vec3 chest = AuraProcFx.chest(foe);
        // The heart scales with the victim's height, clamped to 0.6..1.6. A 1.8-block player gives
        // 0.3 + 0.22 * 1.8 = 0.70.
        float scale = Mth.clamp(0.3f + 0.22f * foe.getBbHeight(), 0.6f, 1.6f);
        Vec3 faceward = cam.subtract(chest);
        double fd = faceward.length();
        // The heart moves toward the camera by half the camera distance, but no more than 60% of
        // the victim's width plus 0.25. When the camera sits on the chest it stays at the chest,
        // so the division by fd never meets zero.
        Vec3 mid = fd > 1.0e-3
                ? chest.add(faceward.scale(Math.min(fd * 0.5, foe.getBbWidth() * 0.6 + 0.25) / fd))
                : chest;
        // The cull radius is 3 heart units plus one block, enough for the halves drifting apart
        // and the splinters.
        if (!visible(mid, 3.0 * scale + 1.0)) return;
        float life = Fx.Archetype.STRIKE.duration;
        Vec3 rt = new Vec3(L.x, L.y, L.z), up = new Vec3(U.x, U.y, U.z);
        // The crack runs for 2.5 ticks, then the halves part for the rest of the life.
        float rup = ramp(age, 0f, 2.5f);
        float part = ramp(age, 2.5f, life);
        float gap = ease(part);
        // The heart pulses while intact; the split stops it.
        float beat = part > 0 ? 1f : 1f + 0.08f * Mth.sin(age * 3f);
        // Alpha falls with part squared, so the halves stay bright early in the split and fade
        // quickly near the end.
        float alpha = a0 * (1f - part * part); // fades as the halves part
        // The jagged crack both halves share; its ends stay centered.
        double[] crack = new double[7];
        for (int i = 1; i < 6; i++) {
            // Jags span ±0.12 heart units and are seeded by the victim id, so the crack keeps its
            // shape from frame to frame.
            crack[i] = (hash(i, foe.getId(), 1) - 0.5) * 0.24; // deterministic jag per victim
        }

        for (int side = -1; side <= 1; side += 2) {
            heartHalf(b, cam, L, U, mid, rt, up, scale * beat, side, crack, gap, part, alpha);
        }
        if (part <= 0) {
            // Before the split: a bright crack running down from the crown.
            int lit = Math.max(2, Math.round(CRACK_NODES * rup));
            Vec3[] line = new Vec3[lit];
            for (int i = 0; i < lit; i++) {
                line[i] = heartPoint(mid, rt, up, scale * beat, crack[i], crackY(i));
            }
            FxGeometry.ribbon(b, cam, L, U, line, 0.09f * scale, 0.06f * scale, PEARL, PEARL, alpha, alpha);
            return;
        }

        // Split-apart: one bright burst at the crack, then splinters thrown off along it.
        float efade = 1f - ramp(age, 2.5f, 5.5f);
        FxGeometry.puff(b, cam, L, U, mid.x, mid.y, mid.z, (0.7f + 1.2f * gap) * scale,
                PEARL, ROSE, 0.8f * efade * a0, 18);
        float dt = age - 2.5f;
        // Splinters are pushed toward the camera. When the camera sits on the chest, straight up
        // is used instead.
        Vec3 outward = fd > 1.0e-3 ? faceward.scale(1.0 / fd) : UP;
        for (int i = 0; i < HEART_SHARDS; i++) {
            // Nodes 1..5 are the crack's interior points; the zero-offset crown and point are
            // skipped.
            int node = 1 + (i % 5); // splinter from along the crack line
            Vec3 root = heartPoint(mid, rt, up, scale, crack[node], crackY(node));
            double hand = (i % 2 == 0 ? 1 : -1); // half to each side of the crack
            Vec3 dir = rt.scale(hand * (0.35 + 0.5 * hash(i, foe.getId(), 2)))
                    .add(up.scale(0.25 + 0.55 * hash(i, foe.getId(), 3)))
                    .add(outward.scale(hash(i, foe.getId(), 4) - 0.25));
            // Splinters move in a straight line at 0.38 scale per tick and drop by 0.035 * dt² for
            // gravity.
            Vec3 pos = root.add(dir.scale(dt * 0.38 * scale)).add(0, -0.035 * dt * dt, 0);
            FxGeometry.shard(b, cam, pos, pos.add(dir.normalize().scale(
                    (0.14 + 0.12 * hash(i, foe.getId(), 5)) * scale)),
                    0.06f * scale, UP, PEARL, ROSE, 0.95f * a0 * (1f - part));
        }
    }

    /** One half of the cloven heart — a fan fill, a glowing rim and, once split, a bright broken edge. */
    private static void heartHalf(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 mid, Vec3 rt, Vec3 up,
                                  float scale, int side, double[] crack, float tug, float part, float a) {
        if (a < 0.01f) return;
        // Half of a parametric heart outline, followed by the crack nodes back to the crown.
        final int NL = HEART_NODES, NC = CRACK_NODES;
        double[] wx = new double[NL + NC], wy = new double[NL + NC]; // heart-plane coordinates
        for (int i = 0; i < NL; i++) {
            // The right half sweeps the parameter from 0 to π and the left half from π to 2π. Both
            // start or end at the crown (parameter 0) and at the point (π).
            double ph = (side > 0 ? 0 : Math.PI) + Math.PI * i / (NL - 1);
            double s = Math.sin(ph);
            // This is the classic parametric heart divided by 17. At parameter 0 the y value is
            // (13 - 5 - 2 - 1) / 17 = 5/17, the crown; at π it is (-13 - 5 + 2 - 1) / 17 = -1, the
            // point. These match crackY's two ends.
            wx[i] = 16 * s * s * s / 17;
            wy[i] = (13 * Math.cos(ph) - 5 * Math.cos(2 * ph) - 2 * Math.cos(3 * ph)
                    - Math.cos(4 * ph)) / 17;
        }
        for (int j = 0; j < NC; j++) {
            // The right half's outline ends at the point, so its crack nodes are walked
            // point-to-crown (reversed). The left half's outline ends at the crown, so its crack
            // is walked crown-to-point.
            int node = side > 0 ? (NC - 1 - j) : j;
            wx[NL + j] = crack[node];
            wy[NL + j] = crackY(node);
        }
        // Pivot on the loop's own centroid.
        double cx = 0, cy = 0;
        for (int i = 0; i < wx.length; i++) { cx += wx[i]; cy += wy[i]; }
        cx /= wx.length;
        cy /= wy.length;
        // -side makes the two halves turn in opposite directions. At full tug each turns 0.7 rad
        // (about 40°).
        double turn = -side * 0.7 * tug;                    // the halves tilt apart as they part
        double cs = Math.cos(turn), sn = Math.sin(turn);
        // The sideways drift is zero until the split. After it, the base 0.06 opens a hairline gap
        // at once, growing to 0.96 units at full tug.
        double outX = part > 0 ? side * (0.06 + 0.9 * tug) : 0; // and drift sideways
        double outY = -1.1 * tug * tug;                     // and fall with gravity
        Vec3[] rim = new Vec3[wx.length];                   // posed: [0..13] outline, [14..20] crack edge
        for (int i = 0; i < rim.length; i++) {
            double dx = wx[i] - cx, dy = wy[i] - cy;
            double px = cx + dx * cs - dy * sn + outX, py = cy + dx * sn + dy * cs + outY;
            rim[i] = heartPoint(mid, rt, up, scale, px, py);
        }
        Vec3 cen = heartPoint(mid, rt, up, scale, cx + outX, cy + outY);
        // Fill: a fan from the centroid around the whole closed loop.
        for (int i = 0; i < rim.length; i++) {
            // The modulo closes the fan from the last crack node back to the first outline sample.
            Vec3 p0 = rim[i], p1 = rim[(i + 1) % rim.length];
            // The fourth vertex repeats p1, so each quad collapses into a triangle of the fan.
            FxGeometry.quadShaded(b, cam, cen.x, cen.y, cen.z, PEARL, 0.5f * a,
                    p0.x, p0.y, p0.z, ROSE, 0.62f * a, p1.x, p1.y, p1.z, ROSE, 0.62f * a,
                    p1.x, p1.y, p1.z, ROSE, 0.62f * a);
        }
        // Wide soft rim, then a thin bright line over it.
        Vec3[] loop = new Vec3[NL];
        // Only the 14 outline samples get the rim ribbon; the crack side is left unrimmed.
        System.arraycopy(rim, 0, loop, 0, NL);
        FxGeometry.ribbon(b, cam, L, U, loop, 0.34f * scale, 0.34f * scale, ROSE, ROSE, 0.35f * a, 0.35f * a);
        FxGeometry.ribbon(b, cam, L, U, loop, 0.11f * scale, 0.11f * scale, ROSE, BLUSH, 0.95f * a, 0.95f * a);
        if (part > 0) {
            // A bright seam along the broken edge once the halves part.
            Vec3[] cut = new Vec3[NC];
            System.arraycopy(rim, NL, cut, 0, NC);
            // The seam reaches full strength by part = 0.25.
            float leak = Math.min(1f, part * 4f) * a;
            FxGeometry.ribbon(b, cam, L, U, cut, 0.07f * scale, 0.07f * scale, PEARL, PEARL, 0.95f * leak, 0.95f * leak);
        }
    }

    /** Heart crack ordinate: from the crown (5/17) down to the point (-1). */
    private static double crackY(int node) {
        // The crown value 5/17 matches the heart curve's y at its top notch.
        double top = 5.0 / 17.0;
        // The nodes are evenly spaced from the crown to -1: with 7 nodes, each step is (1 + 5/17)
        // / 6 ≈ 0.216.
        return top + (-1.0 - top) * node / (CRACK_NODES - 1);
    }

    /** A heart-plane point: {@code x} along cam-left, {@code y} along cam-up, in heart units. */
    private static Vec3 heartPoint(Vec3 mid, Vec3 rt, Vec3 up, float scale, double x, double y) {
        // Camera-left and camera-up make the heart a billboard that always faces the viewer.
        return mid.add(rt.scale(x * scale)).add(up.scale(y * scale));
    }

    // =======================================================================================
    //  heartbreak — shards fly from the victim back to the caster
    // =======================================================================================

    static void heartbreak(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                           Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity own = AuraProcFx.anchor();
        // Unlike the shatter, this needs the caster entity, because the shards fly to its chest.
        if (level == null || own == null) return;
        // Only a fresh victim recorded by the shatter gets a trail.
        Victim victim = HEARTBROKEN.get(FxAbilities.ANCHOR_ID_LIVE);
        // Without a fresh shatter record for this caster anchor, no trail is drawn.
        if (victim == null || level.getGameTime() - victim.tick() > VICTIM_FRESH) return;
        Entity foe = level.getEntity(victim.id());
        if (foe == null) return;
        float a = glare(phase, opacity);
        if (a < 0.01f) return;
        Vec3 origin = AuraProcFx.chest(foe);
        Vec3 home = AuraProcFx.chest(own);
        // The cull box spans victim to caster with 3 blocks of padding for the arcs pushed above
        // and sideways.
        if (!visible(origin, home, 3)) return;
        boolean inside = ownView(own);
        Vec3 path = home.subtract(origin);
        Vec3 side = horizontalSide(path);

        // Shards fly home one after another, each along its own arc; arrivals feed a flash at home.
        float arrived = 0f;
        for (int i = 0; i < HOMEWARD; i++) {
            // Shard i launches at 3 + 0.8i ticks and flies for 5. The sixth (i = 5) leaves at tick
            // 7 and lands at tick 12.
            float t = (age - 3f - i * 0.8f) / 5f; // 5 ticks of flight
            if (t <= 0) continue; // not launched yet
            if (t >= 1) {
                // After landing, a shard's contribution falls from 1 to 0 over 0.4 of t, which is
                // 2 ticks. Only the most recent arrival drives the home flash.
                arrived = Math.max(arrived, 1f - (t - 1f) * 2.5f);
                continue;
            }
            // Arched above the line, pushed to one side.
            Vec3 ctrl = origin.add(path.scale(0.5))
                    .add(0, 1.0 + 0.8 * hash(i, victim.id(), 6), 0)
                    .add(side.scale((hash(i, victim.id(), 7) - 0.5) * 3.0));
            Vec3 p = bezier(origin, ctrl, home, t);
            float hide = a * clearOfEye(p, cam, inside);
            if (hide < 0.01f) continue;
            Vec3[] trail = new Vec3[5];
            for (int k = 0; k < 5; k++) {
                // The trail is five samples spaced 0.07 back along the curve, clamped to the start
                // while leaving.
                trail[k] = bezier(origin, ctrl, home, Math.max(0, t - k * 0.07f));
            }
            FxGeometry.ribbon(b, cam, L, U, trail, 0.22f, 0.02f, ROSE, BLUSH, 0.75f * hide, 0f);
            // A tumbling sliver of heart.
            double tumble = age * 0.9 + i * 1.9;
            Vec3 spin = new Vec3(Math.cos(tumble), Math.sin(tumble * 1.3), Math.sin(tumble)).normalize();
            FxGeometry.shard(b, cam, p.subtract(spin.scale(0.12)), p.add(spin.scale(0.14)),
                    0.08f, PEARL, ROSE, 0.95f * hide);
            FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 0.34f, PEARL, ROSE, 0.55f * hide, 12);
        }
        if (arrived > 0) {
            FxGeometry.puff(b, cam, L, U, home.x, home.y, home.z, 0.85f * size,
                    PEARL, ROSE, 0.6f * arrived * a * clearOfEye(home, cam, inside), 16);
        }
    }

    // =======================================================================================
    //  pixie_ward — tiny pixies whirling around the caster
    // =======================================================================================

    static void pixieWard(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        float a = glare(phase, opacity);
        if (a < 0.01f) return;
        Entity own = AuraProcFx.anchor();
        // Without an anchor entity, height and width fall back to player-like 1.8 and 0.6, times
        // size.
        float h = own != null ? own.getBbHeight() : 1.8f * size;
        float girth = own != null ? own.getBbWidth() : 0.6f * size;
        Vec3 center = anchor.add(0, h * 0.55, 0);
        if (!visible(center, 5.5)) return;
        float life = Fx.Archetype.WARD.duration;
        // The last 8 ticks of the WARD life fade the whole ward out.
        float alpha = a * (1f - ramp(age, life - 8f, life));
        boolean inside = ownView(own);
        // The orbit radius is at least 1.3 blocks and grows with the caster's width.
        float orbit = Math.max(1.3f, girth * 0.5f + 0.9f);
        List<Entity> held = AuraProcFx.targets();
        float partial = FxClock.subTick();

        // Trail buffers, reused for every pixie.
        Vec3[] strand = new Vec3[PIXIE_TRAIL];
        // These arrays are filled in full for each pixie before the strand calls, so reusing them
        // across pixies is fine.
        float[] width = new float[PIXIE_TRAIL], haloWidth = new float[PIXIE_TRAIL];
        int[] ribbonHead = new int[PIXIE_TRAIL];
        float[] headAlpha = new float[PIXIE_TRAIL], tailAlpha = new float[PIXIE_TRAIL];
        for (int p = 0; p < PIXIES; p++) {
            // Pixie p perches on target p. Pixies beyond the target count only orbit.
            Entity mark = p < held.size() ? held.get(p) : null;
            Vec3 perch = mark != null ? mark.getPosition(partial).add(0, mark.getBbHeight() + 0.2, 0) : null;
            float perchR = mark != null ? mark.getBbWidth() * 0.5f + 0.4f : 0;
            // Fade near the camera when viewing your own caster or when the target is you.
            boolean clear = inside || ownEyes(mark);
            if (mark != null) charmDust(b, cam, perch, mark.getBbHeight(), age, p, alpha, clear);
            // Pixies alternate rose and lilac.
            int lobe = p % 2 == 0 ? ROSE : LILAC;
            for (int s = 0; s < PIXIE_TRAIL; s++) {
                float f = s / (float) (PIXIE_TRAIL - 1);
                // Sample s looks s * 0.45 ticks into the past, so 16 samples cover about 6.75
                // ticks of flight.
                strand[s] = pixieAt(p, age - s * PIXIE_LAG, center, orbit, perch, perchR);
                float tip = alpha * (1f - f) * clearOfEye(strand[s], cam, clear);
                width[s] = (0.22f - 0.16f * f) * size;        // core band
                haloWidth[s] = (0.55f - 0.35f * f) * size;    // looser halo
                ribbonHead[s] = FxGeometry.lerpColor(PEARL, lobe, f); // pearl head fading into the pixie's color
                headAlpha[s] = 0.9f * tip;
                tailAlpha[s] = 0.35f * tip;
            }
            // The wide faint halo is drawn first, then the narrow bright core on top.
            FxGeometry.strand(b, cam, L, U, strand, haloWidth, ribbonHead, tailAlpha);
            FxGeometry.strand(b, cam, L, U, strand, width, ribbonHead, headAlpha);
            // The pixie itself at the head of its trail.
            Vec3 pos = strand[0];
            float head = alpha * clearOfEye(pos, cam, clear);
            if (head < 0.01f) continue;
            // The heading is head minus the previous sample. pixie falls back to +Z when that
            // difference is zero.
            pixie(b, cam, L, U, pos, pos.subtract(strand[1]), age, p, size, lobe, head);
        }
    }

    /** A pixie's position: it flies out into a tilted orbit around the ward center and, when it has
     *  a perch, swings over to circle above it for a while. */
    private static Vec3 pixieAt(int idx, float t, Vec3 center, float orbit, Vec3 perch, float perchR) {
        // A negative history time, from trail samples before the cast, clamps to the launch point.
        t = Math.max(0, t);
        // Launch outward, then settle to the orbit.
        double r = t < 3.5f ? 0.3 + 2.7 * ease(t / 3.5f)
                : 3f + (orbit - 3f) * smooth((t - 3.5f) / 5f);
        // Each pixie its own orbital plane, so the ward is a shell, not a ring.
        double tilt = idx * 2.399963;
        Vec3 normal = new Vec3(Math.sin(tilt) * 0.85, 1, Math.cos(tilt) * 0.85).normalize();
        Vec3[] pl = perpendicular(normal);
        // Even pixies spin one way and odd ones the other, at 0.30, 0.35 or 0.40 rad per tick,
        // with offset start angles.
        double spin = (idx % 2 == 0 ? 1 : -1) * (0.3 + 0.05 * (idx % 3)) * t + idx * 1.7;
        Vec3 ward = center.add(pl[0].scale(Math.cos(spin) * r)).add(pl[1].scale(Math.sin(spin) * r))
                .add(0, 0.18 * Math.sin(t * 0.7 + idx), 0);
        if (perch == null) return ward;
        // Between ticks 1 and 8 the pixie swings over to circle its perch and back.
        float dive = t > 1 && t < 8 ? smooth(Mth.sin((float) Math.PI * (t - 1) / 7)) : 0f;
        double eye = t * 1.6 + idx;
        Vec3 circling = perch.add(Math.cos(eye) * perchR, 0.15 * Math.sin(eye * 2), Math.sin(eye) * perchR);
        return ward.lerp(circling, dive);
    }

    /** A pixie: a glowing body with two pairs of gossamer wings. */
    private static void pixie(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 c, Vec3 dir, float age, int idx, float size, int lobe, float a) {
        FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, 0.5f * size, PEARL, lobe, 0.4f * a, 12);
        FxGeometry.sphereBand(b, cam, c, UP, 0.2f * size, -HALF_PI, HALF_PI, 4, 10, lobe, PEARL, 0.85f * a, a);
        // A zero heading, such as a trail that has not moved, falls back to +Z so the wings still
        // get a side axis.
        Vec3 heading = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 side = horizontalSide(heading);
        // Wing mount just behind the body; four wings angling up and down off it.
        Vec3 mount = c.subtract(heading.scale(0.08 * size)).add(0, 0.06 * size, 0);
        // The upper wing angle swings between -0.25 and 0.95 rad off the horizontal.
        double flap = 0.35 + 0.6 * Mth.sin(age * 2.6f + idx * 1.3f);
        // The lower pair sits half a radian below the upper and moves at half its swing.
        double sweep = flap * 0.5 - 0.5; // the lower pair follows the upper, lower down
        for (int s = -1; s <= 1; s += 2) {
            Vec3 upW = side.scale(s * Math.cos(flap)).add(UP.scale(Math.sin(flap)));
            Vec3 loW = side.scale(s * Math.cos(sweep)).add(UP.scale(Math.sin(sweep)));
            pixieWing(b, cam, L, U, mount, mount.add(upW.scale(0.6 * size)).subtract(heading.scale(0.14 * size)),
                    heading, 0.2f * size, lobe, a);
            pixieWing(b, cam, L, U, mount, mount.add(loW.scale(0.42 * size)).subtract(heading.scale(0.2 * size)),
                    heading, 0.14f * size, lobe, 0.85f * a);
        }
    }

    /** One gossamer wing: a tapered membrane plus a brighter vein ribbon up its middle. */
    private static void pixieWing(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 root, Vec3 tip, Vec3 heading, float w, int lobe, float a) {
        Vec3 axis = tip.subtract(root);
        double len = axis.length();
        // Zero-length wings, or wings whose axis is parallel to the heading, have no membrane
        // plane and are skipped.
        if (len < 1.0e-4 || a < 0.01f) return;
        Vec3 along = axis.scale(1.0 / len);
        // across is the heading with its along-axis part removed (Gram-Schmidt), so the membrane
        // spreads across the wing's own axis.
        Vec3 across = heading.subtract(along.scale(heading.dot(along)));
        if (across.lengthSqr() < 1.0e-8) return;
        across = across.normalize();
        Vec3[] outline = {
                root,
                root.add(axis.scale(0.3)),
                root.add(axis.scale(0.6)),
                root.add(axis.scale(0.85)),
                tip
        };
        Vec3[] across5 = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            across5[i] = across;
        }
        // Teardrop membrane: root pinched narrow, widest just past the middle.
        float[] half = {w * 0.2f, w * 0.85f, w, w * 0.75f, w * 0.15f};
        int[] colors = {PEARL, FxGeometry.lerpColor(PEARL, lobe, 0.4f), lobe,
                lobe, FxGeometry.lerpColor(lobe, PEARL, 0.5f)};
        float[] alphas = {0.85f * a, 0.8f * a, 0.75f * a, 0.65f * a, 0.45f * a};
        FxGeometry.sheet(b, cam, outline, across5, half, colors, alphas);
        // Vein: a brighter spine down the membrane's centerline.
        FxGeometry.ribbon(b, cam, L, U, new Vec3[]{root, tip}, w * 0.3f, w * 0.08f, PEARL, lobe, 0.8f * a, 0.4f * a);
    }

    /** Blush and gold motes drifting down over a charmed target. */
    private static void charmDust(VertexConsumer b, Vec3 cam,
                                  Vec3 perch, float foeHeight, float age, int idx, float a, boolean inside) {
        // The dust only shows between ticks 3 and 10; before and after that it returns at once.
        float open = ramp(age, 3f, 10f);
        if (open <= 0 || open >= 1) return;
        for (int i = 0; i < CHARM_FLAKES; i++) {
            double da = i * 2.399963 + idx;
            double r = 0.15 + 0.35 * hash(i, idx, 9);
            // Motes sink from the perch down the body, each at its own pace.
            Vec3 p = perch.add(Math.cos(da) * r, -(foeHeight * 0.8 + 0.3) * open * (0.6 + 0.4 * hash(i, idx, 10)),
                    Math.sin(da) * r);
            flake(b, cam, p, 0.17f, i % 2 == 0 ? BLUSH : GOLD, age * 0.4f, i + idx * 5,
                    a * (1f - open) * clearOfEye(p, cam, inside));
        }
    }

    // =======================================================================================
    //  mass_infatuation — cupid arrows into every target and around the caster
    // =======================================================================================

    static void massInfatuation(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        Entity own = AuraProcFx.anchor();
        float h = own != null ? own.getBbHeight() : 1.8f * size;
        Vec3 center = anchor.add(0, h * 0.85, 0);
        List<Entity> held = AuraProcFx.targets();
        // The arrows span every target, so the culling box must cover them all.
        int marked = Math.min(held.size(), MAX_SMITTEN);
        double reach = INFATUATION_REACH;
        for (int i = 0; i < marked; i++) {
            Vec3 vc = held.get(i).position();
            // The reach is the horizontal distance to the farthest arrowed target plus 0.3, and
            // never less than 5.5. It sizes both the cull box and the ground bloom.
            reach = Math.max(reach, Math.hypot(vc.x - anchor.x, vc.z - anchor.z) + 0.3);
        }
        if (!visible(anchor, reach + 3)) return;
        float life = Fx.Archetype.NOVA.duration;
        float alpha = a0 * (1f - ramp(age, life - 4f, life));

        // The ground bloom swells outward, then fades.
        double floor = floorUnder(level, anchor.x, anchor.y, anchor.z);
        float swell = ease(ramp(age, 0f, 5f));
        // The bloom begins fading at tick 7, ahead of the general end fade.
        float lay = alpha * (1f - ramp(age, 7f, life));
        FxGeometry.disc(b, cam, new Vec3(anchor.x, floor + 0.05, anchor.z), UP, (float) (reach * swell),
                40, BLUSH, ROSE, 0.3f * lay, 0.08f * lay);

        // Two arrows arc from the caster into each target's chest.
        int number = 0;
        for (int i = 0; i < marked; i++) {
            Entity foe = held.get(i);
            Vec3 chest = AuraProcFx.chest(foe);
            Vec3 out = horizontal(chest.subtract(center));
            Vec3 across = horizontalSide(out);
            for (int hit = 0; hit < 2; hit++) {
                // The two arrows strike at different heights and on opposite sides, so they don't
                // overlap.
                double dh = hit == 0 ? 0.18 : -0.12; // height offset on the chest
                double dx = hit == 0 ? 0.12 : -0.12; // sideways offset
                // The aim point is pulled back by 35% of the target's width toward the caster, so
                // it lands on the body's surface, not its center.
                Vec3 target = chest.subtract(out.scale(foe.getBbWidth() * 0.35))
                        .add(0, dh * foe.getBbHeight(), 0)
                        .add(across.scale(dx * foe.getBbWidth()));
                // Targets launch 0.3 ticks apart and the second arrow follows 0.55 ticks after the
                // first.
                loveArrow(b, cam, L, U, center, target, 0.3f * i + 0.55f * hit, age,
                        number++, hit == 0 ? 1 : -1, true, alpha);
            }
        }
        // A few stray arrows land on the ground around the caster.
        int salt = Float.floatToIntBits(yaw);
        for (int i = 0; i < LOOSE_ARROWS; i++) {
            double da = yaw + 1.1 + i * 2.399963 + hash(i, salt, 1) * 0.6;
            // Strays land at 80 to 100% of the bloom reach, on the floor found near the caster's
            // floor height.
            double r = reach * (0.8 + 0.2 * hash(i, salt, 2));
            double gx = anchor.x + Math.cos(da) * r, gz = anchor.z + Math.sin(da) * r;
            Vec3 aim = new Vec3(gx, floorUnder(level, gx, floor, gz), gz);
            loveArrow(b, cam, L, U, center, aim, 0.4f + 0.45f * i, age, number++,
                    i % 2 == 0 ? 1 : -1, false, alpha);
        }
    }

    /** A cupid arrow: flies an arc with a trail, then sticks where it hit with a burst and a
     *  breathing glow (larger on a target than on the ground).
     *
     *  @param launch when the arrow leaves, ticks
     *  @param seq the shot's ordinal — offsets the glow's breathing
     *  @param curve +1/-1 — which way the arrow bows */
    private static void loveArrow(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 start, Vec3 target, float launch, float age, int seq, double curve,
                                  boolean hit, float alpha) {
        Vec3 travel = target.subtract(start);
        double len = travel.length();
        if (len < 0.5 || alpha < 0.01f) return;
        // Flight time grows with distance: a 10-block arrow flies for 2.6 + 1.2 = 3.8 ticks.
        float life = 2.6f + 0.12f * (float) len; // flight time grows with distance
        float t = (age - launch) / life;
        // Before its launch time the arrow draws nothing at all.
        if (t <= 0) return;
        // Control point: raised above the midpoint and bowed to one side.
        Vec3 neck = start.add(travel.scale(0.5)).add(0, 1.2 + 0.18 * len, 0)
                .add(horizontalSide(travel).scale(curve * 0.6));
        if (t < 1) {
            Vec3 c = bezier(start, neck, target, t);
            Vec3 tangent = bezierTangent(start, neck, target, t);
            Vec3[] trail = new Vec3[5];
            for (int k = 0; k < 5; k++) {
                trail[k] = bezier(start, neck, target, Math.max(0, t - k * 0.07f));
            }
            FxGeometry.ribbon(b, cam, L, U, trail, 0.22f, 0.02f, ROSE, BLUSH, 0.6f * alpha, 0f);
            arrowShape(b, cam, L, U, c, tangent, ARROW_LENGTH, alpha, true);
            return;
        }
        // Struck: the arrow sticks in at the hit point.
        Vec3 inbound = bezierTangent(start, neck, target, 1);
        // A stray sinks a little deeper into the ground.
        Vec3 rest = hit ? target.add(inbound.scale(0.28)) : target.add(inbound.scale(0.35));
        arrowShape(b, cam, L, U, rest, inbound, ARROW_LENGTH, alpha, false);
        // The impact burst lasts 3 ticks after landing, whatever the flight time.
        float mark = Mth.clamp((t - 1f) * life / 3f, 0f, 1f);
        if (mark < 1f) {
            // A short impact burst.
            FxGeometry.puff(b, cam, L, U, target.x, target.y, target.z, 0.35f + 0.7f * ease(mark),
                    PEARL, ROSE, 0.75f * (1f - mark) * alpha, 14);
        }
        // A breathing glow where the arrow stuck.
        float tint = 0.35f + 0.2f * Mth.sin(age * 0.8f + seq);
        FxGeometry.puff(b, cam, L, U, target.x, target.y, target.z, hit ? 0.4f : 0.3f,
                ROSE, CRIMSON, tint * alpha, 12);
    }

    /**
     * One arrow: a glowing shaft, a crimson broadhead, three fletching strips and — while it
     * flies — a tip glow. {@code tip} is the arrow's point; the shaft runs {@code len} back from it.
     */
    private static void arrowShape(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                   Vec3 tip, Vec3 along, float len, float a, boolean glowing) {
        // The broadhead takes up the front 22% of the arrow's length.
        Vec3 neck = tip.subtract(along.scale(len * 0.22)); // heel of the broadhead
        Vec3 base = tip.subtract(along.scale(len));        // tail end of the shaft
        // Shaft with a soft glow around it.
        FxGeometry.ribbon(b, cam, L, U, new Vec3[]{ base, neck }, 0.2f, 0.2f, ROSE, BLUSH, 0.3f * a, 0.35f * a);
        FxGeometry.cylinder(b, cam, base, neck, 0.04f, 0.04f, 6, BLUSH, PEARL, 0.85f * a, 0.95f * a);
        // Broadhead: a crimson diamond plate at the shaft's tip.
        FxGeometry.plate(b, cam, neck.add(along.scale(len * 0.06)), along, UP,
                len * 0.11f, len * 0.16f, len * 0.05f, 4, CRIMSON, PEARL, 0.95f * a);
        // Three fletching strips flaring out to the tail.
        Vec3[] pl = perpendicular(along);
        // The three fletching strips sit 120° apart, rooted 24% up from the tail.
        Vec3 fletch = base.add(along.scale(len * 0.24));
        for (int i = 0; i < 3; i++) {
            double ang = i * TAU / 3;
            Vec3 flap = pl[0].scale(Math.cos(ang)).add(pl[1].scale(Math.sin(ang)));
            FxGeometry.shard(b, cam, fletch, base.add(flap.scale(len * 0.13)), len * 0.04f, ROSE, BLUSH, 0.8f * a);
        }
        if (glowing) {
            FxGeometry.puff(b, cam, L, U, tip.x, tip.y, tip.z, len * 0.38f, PEARL, ROSE, 0.5f * a, 12);
        }
    }

    // =======================================================================================
    //  eternal_masquerade — masks fly onto every target's face and feed the caster
    // =======================================================================================

    static void eternalMasquerade(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity own = AuraProcFx.anchor();
        if (level == null || own == null) return;
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        float h = own.getBbHeight();
        Vec3 hands = anchor.add(0, h * 1.05, 0);
        Vec3 chest = AuraProcFx.chest(own);
        List<Entity> held = AuraProcFx.targets();
        // The masks fly to every target, so the culling box must span them all.
        int masked = Math.min(held.size(), MAX_MASKED);
        double reach = 4;
        for (int i = 0; i < masked; i++) {
            // The reach is the 3-D distance to the farthest masked target plus 1.5 blocks, never
            // below 4.
            reach = Math.max(reach, held.get(i).position().distanceTo(anchor) + 1.5);
        }
        if (!visible(anchor, reach + 3)) return;
        float life = Fx.Archetype.VORTEX.duration;
        // ending runs 0 to 1 over the last 7 ticks of the VORTEX life. It drives the fade and,
        // when above zero, the crumbling.
        float ending = ramp(age, life - 7f, life);
        float alpha = a0 * (1f - ending);
        boolean inside = ownView(own);

        // Third-person only: streamers spiral up around the caster.
        if (!inside) streamers(b, cam, L, U, anchor, h, own.getBbWidth(), age, a0 * (1f - ramp(age, 10f, 18f)));
        float partial = FxClock.subTick();
        float warmth = 0f; // strongest drain, for the caster's own glow
        for (int i = 0; i < masked; i++) {
            Entity m = held.get(i);
            Vec3 p = m.getEyePosition(partial);
            // The mask faces where the head is looking, not the body.
            float faceAng = m instanceof LivingEntity l ? Mth.rotLerp(partial, l.yHeadRotO, l.yHeadRot) : m.getYRot();
            double fr = Math.toRadians(faceAng);
            Vec3 outDir = new Vec3(-Math.sin(fr), 0, Math.cos(fr));
            float face = Math.max(0.42f, m.getBbWidth() * 0.7f);
            // The mask sits just in front of the face: half the body width plus 0.06 along the
            // facing direction.
            Vec3 maskAt = p.add(outDir.scale(m.getBbWidth() * 0.5 + 0.06));
            // A mask on your own face fades near the camera.
            boolean self = ownEyes(m);
            boolean near = inside || self;
            double reach2 = maskAt.distanceTo(hands);
            // Masks fly one after another from the caster's hands onto each face.
            float vein = 3f + 0.2f * (float) reach2;
            float sub = (age - 0.45f * i) / vein;
            if (sub <= 0) continue;
            Vec3 o = maskAt;
            double yaw2 = 0;
            if (sub < 1) {
                Vec3 path = maskAt.subtract(hands);
                Vec3 curve = hands.add(path.scale(0.5)).add(0, 1.5 + 0.1 * reach2, 0)
                        .add(horizontalSide(path).scale(i % 2 == 0 ? 1.8 : -1.8));
                o = bezier(hands, curve, maskAt, sub);
                // The mask spins twice on its way.
                yaw2 = (1.0 - sub) * TAU * 2;
            }
            // The mask grows from half to full size during flight.
            mask(b, cam, L, U, o, rotateY(outDir, yaw2), face * (0.5f + 0.5f * Math.min(1f, sub)),
                    m.getBbWidth(), age, i, alpha * clearOfEye(o, cam, near));

            // At the end the masks crumble, except on your own face.
            if (ending > 0 && !self) maskCrumbs(b, cam, maskAt, face, age, ending, i, a0);

            // While held, a stream carries energy from each mask to the caster.
            float drinking = sub >= 1 ? ramp(age, 12f, 15f) * (1f - ramp(age, 27f, 31f)) : 0f;
            if (drinking > 0) {
                drinkStream(b, cam, L, U, maskAt, chest, age, i, alpha * drinking, near);
                warmth = Math.max(warmth, drinking);
            }
        }
        if (warmth > 0) {
            // The caster glows, breathing, while draining.
            float breathe = 0.8f + 0.2f * Mth.sin(age * 0.9f);
            FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, 0.9f * breathe * size,
                    PEARL, ROSE, 0.55f * warmth * alpha * clearOfEye(chest, cam, inside), 16);
        }
    }

    /** A masquerade mask with eye holes, ties and a plume, centered at {@code o} facing {@code out}. */
    private static void mask(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 o, Vec3 out,
                             float s, float girth, float age, int idx, float a) {
        if (a < 0.01f) return;
        Vec3 across = new Vec3(-out.z, 0, out.x); // along the mask's width
        float halfV = s * 0.55f;

        // Columns of quads across the mask, rose at the center shading to lilac at the sides;
        // columns through an eye hole are split above and below it.
        for (int c = 0; c < MASK_COLUMNS; c++) {
            // 16 columns split the width [-1, 1] into steps of 0.125.
            float x0 = -1 + 2f * c / MASK_COLUMNS;
            float x1 = -1 + 2f * (c + 1) / MASK_COLUMNS;
            float e0 = eyeHalf(x0), e1 = eyeHalf(x1);
            int col0 = FxGeometry.lerpColor(ROSE, LILAC, Math.abs(x0));
            int col1 = FxGeometry.lerpColor(ROSE, LILAC, Math.abs(x1));
            float slatA = 0.58f * a; // translucent
            // Columns that never touch an eye hole are one quad from the bottom edge to the top
            // edge. Columns that do are split into two quads, above and below the hole.
            if (e0 <= 0 && e1 <= 0) {
                maskQuad(b, cam, o, across, out, s, halfV, x0, maskBottom(x0), maskTop(x0),
                        x1, maskBottom(x1), maskTop(x1), col0, col1, slatA);
            } else {
                // Above and below the eye hole.
                maskQuad(b, cam, o, across, out, s, halfV, x0, e0, maskTop(x0), x1, e1, maskTop(x1),
                        col0, col1, slatA);
                maskQuad(b, cam, o, across, out, s, halfV, x0, maskBottom(x0), -e0, x1, maskBottom(x1),
                        -e1, col0, col1, slatA);
            }
        }
        // Glowing rim, gold eye outlines and ribbon ties trailing back from the temples.
        Vec3[] rim = new Vec3[MASK_EDGE * 2 + 1];
        for (int i = 0; i < MASK_EDGE; i++) {
            // The rim runs left-to-right along the top, then right-to-left along the bottom. The
            // extra last entry repeats the first point to close the loop.
            float x = -1 + 2f * i / (MASK_EDGE - 1);
            rim[i] = maskPoint(o, across, out, s, halfV, x, maskTop(x));
            rim[MASK_EDGE + i] = maskPoint(o, across, out, s, halfV, -x, maskBottom(-x));
        }
        rim[MASK_EDGE * 2] = rim[0];
        FxGeometry.ribbon(b, cam, L, U, rim, 0.22f * s, 0.22f * s, PEARL, PEARL, 0.3f * a, 0.3f * a);
        FxGeometry.ribbon(b, cam, L, U, rim, 0.075f * s, 0.075f * s, GOLD, GOLD, 0.95f * a, 0.95f * a);
        for (int side = -1; side <= 1; side += 2) {
            Vec3[] eye = new Vec3[EYE_NODES + 1];
            for (int k = 0; k <= EYE_NODES; k++) {
                double ph = TAU * k / EYE_NODES;
                // The eye outline is an ellipse centered at x = ±0.45 with radii 0.25 and 0.2.
                // That matches eyeHalf, so the gold ring sits on the hole's edge.
                eye[k] = maskPoint(o, across, out, s, halfV, (float) (side * 0.45 + Math.cos(ph) * 0.25),
                        (float) (Math.sin(ph) * 0.2));
            }
            FxGeometry.ribbon(b, cam, L, U, eye, 0.05f * s, 0.05f * s, GOLD, GOLD, 0.9f * a, 0.9f * a);
            // A tie streaming back past the head, drooping and fluttering.
            Vec3 root = maskPoint(o, across, out, s, halfV, side, maskTop(side));
            Vec3[] tie = new Vec3[6];
            for (int j = 0; j < tie.length; j++) {
                double f = j / 5.0;
                double flutter = Math.sin(age * 0.8 + j + idx + side) * 0.05 * f;
                // Ties reach back girth + 0.4 behind the face and droop by f squared, up to 0.35
                // blocks.
                tie[j] = root.subtract(out.scale((girth + 0.4) * f)).add(across.scale(side * 0.06 * f + flutter))
                        .add(0, -0.35 * f * f, 0);
            }
            // The 0.08 / 0.45 factor makes the tie's root width 0.08 when the mask scale is 0.45.
            FxGeometry.ribbon(b, cam, L, U, tie, 0.08f * s / 0.45f, 0.03f, ROSE, CRIMSON, 0.85f * a, 0.35f * a);
        }
        // A plume curling up off one temple.
        Vec3 plume = maskPoint(o, across, out, s, halfV, 0.85f, maskTop(0.85f));
        Vec3 plumeDir = UP.scale(0.9).add(across.scale(0.35)).subtract(out.scale(0.25));
        FxGeometry.tendrilDir(b, cam, L, U, plume.x, plume.y, plume.z, plumeDir, s * 1.6f, 0.06f * s, age * 0.2f + idx,
                0.18f * s, ROSE, PEARL, 0.9f * a, 8);
        FxGeometry.tendrilDir(b, cam, L, U, plume.x, plume.y, plume.z,
                plumeDir.add(across.scale(0.4)), s * 1.1f, 0.05f * s, age * 0.2f + idx + 2f,
                0.14f * s, LILAC, PEARL, 0.85f * a, 7);
    }

    /** Top edge of the mask — low at center, rising toward the sides. */
    private static float maskTop(float x) {
        float q = x * x * x * x;
        // The top edge is 0.34 at the center and 0.64 at the ends (x = ±1).
        return 0.34f + 0.30f * q;
    }

    /** Bottom edge of the mask — x⁴ keeps it broad through the cheeks, with a notch at the nose. */
    private static float maskBottom(float x) {
        float q = x * x * x * x;
        float cheek = Math.max(0f, 1f - Math.abs(x) / 0.2f);
        // The bottom edge is -0.18 at the center because of the nose notch, -0.48 at |x| = 0.2
        // where the notch ends, and rises to 0.57 at the ends. It stays below maskTop everywhere.
        return -0.48f + 1.05f * q + 0.30f * cheek * cheek;
    }

    /** Half-height of the eye hole at {@code x}, 0 outside it. */
    private static float eyeHalf(float x) {
        // Holes are centered at |x| = 0.45 with a half-width of 0.25, so they cover 0.2 ≤ |x| ≤
        // 0.7. The 0.2 half-height is the top of an ellipse with those radii.
        float d = (Math.abs(x) - 0.45f) / 0.25f;
        return Math.abs(d) < 1 ? 0.20f * (float) Math.sqrt(1 - d * d) : 0f;
    }

    /** A point on the curved mask surface at local (x ∈ [-1,1], y): curves back with x². */
    private static Vec3 maskPoint(Vec3 o, Vec3 across, Vec3 out, float s, float halfV, float x, float y) {
        // The ends at x = ±1 bend back by 0.22 s, wrapping the mask around the face.
        return o.add(across.scale(x * s)).add(0, y * halfV, 0).subtract(out.scale(0.22 * s * x * x));
    }

    /** One mask facet between two columns. */
    private static void maskQuad(VertexConsumer b, Vec3 cam, Vec3 o, Vec3 across, Vec3 out,
                                 float s, float halfV, float x0, float y0, float y1,
                                 float x1, float y2, float y3, int c0, int c1, float a) {
        Vec3 v0 = maskPoint(o, across, out, s, halfV, x0, y0);
        Vec3 v1 = maskPoint(o, across, out, s, halfV, x0, y1);
        Vec3 v2 = maskPoint(o, across, out, s, halfV, x1, y3);
        Vec3 v3 = maskPoint(o, across, out, s, halfV, x1, y2);
        FxGeometry.quadShaded(b, cam, v0.x, v0.y, v0.z, c0, a, v1.x, v1.y, v1.z, c0, a * 0.85f,
                v2.x, v2.y, v2.z, c1, a * 0.85f, v3.x, v3.y, v3.z, c1, a);
    }

    /** Flakes crumbling off a mask as the effect ends. */
    private static void maskCrumbs(VertexConsumer b, Vec3 cam, Vec3 p, float face,
                                   float age, float undone, int idx, float a) {
        // Crumbs fade in over the first third of the ending, then fade out with it.
        float fade = a * Math.min(1, undone * 3f) * (1f - undone);
        // Flakes across the mask's width, falling away.
        for (int i = 0; i < 6; i++) {
            double t = i / 5.0;
            double across = (t * 2 - 1) * face;
            // Crumbs are spread along a horizontal line whose direction comes from the mask index,
            // not the face direction.
            Vec3 pt = p.add(across * Math.cos(idx), -1.4 * undone * undone * (0.6 + 0.4 * hash(i, idx, 11)),
                    across * Math.sin(idx));
            flake(b, cam, pt, 0.08f, i % 2 == 0 ? GOLD : ROSE, age * 0.5f, i + idx * 7, fade);
        }
    }

    /** Energy drained from one mask: a soft arcing stream with beads drifting to the caster. */
    private static void drinkStream(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                    Vec3 from, Vec3 to, float age, int idx, float a, boolean inside) {
        int n = STREAM_NODES;
        Vec3 d = to.subtract(from);
        // The stream arcs up and to one side.
        Vec3 mid = from.add(d.scale(0.5)).add(0, 1.2, 0)
                .add(horizontalSide(d).scale(idx % 2 == 0 ? 0.8 : -0.8));
        Vec3[] path = new Vec3[n];
        float[] width = new float[n], trailAlpha = new float[n];
        int[] headCol = new int[n];
        for (int i = 0; i < n; i++) {
            float f = i / (float) (n - 1);
            path[i] = bezier(from, mid, to, f);
            width[i] = 0.4f - 0.2f * f;
            headCol[i] = FxGeometry.lerpColor(ROSE, PEARL, f);
            trailAlpha[i] = 0.65f * a * clearOfEye(path[i], cam, inside);
        }
        FxGeometry.softStrand(b, cam, L, U, path, width, headCol, trailAlpha);
        // A few beads run along the stream toward the caster.
        for (int k = 0; k < 3; k++) {
            // Three beads, a third of the path apart, loop from mask to caster once every 1 / 0.09
            // ≈ 11 ticks.
            float u = Mth.frac(age * 0.09f + k / 3f + idx * 0.13f);
            Vec3 pt = bezier(from, mid, to, u);
            FxGeometry.puff(b, cam, L, U, pt.x, pt.y, pt.z, 0.3f, PEARL, ROSE, 0.75f * a * clearOfEye(pt, cam, inside), 10);
        }
    }

    /** Three ribbons — rose, lilac and gold — spiraling up around the caster. */
    private static void streamers(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  Vec3 o, float h, float girth, float age, float a) {
        if (a < 0.01f) return;
        int n = 16;
        // At least two nodes are needed for a ribbon. The spiral grows to all 16 nodes over the
        // first 5 ticks.
        int shown = Math.max(2, Math.round(n * ease(ramp(age, 0f, 5f)))); // the ribbons grow upward at first
        int[] energy = {ROSE, LILAC, GOLD};
        for (int s = 0; s < energy.length; s++) {
            Vec3[] curve = new Vec3[shown];
            for (int k = 0; k < shown; k++) {
                // t is divided by the full node count, so a partly grown spiral is a prefix of the
                // final one rather than a squashed copy.
                float t = k / (float) (n - 1);
                double ang = age * 0.35 + s * TAU / 3 + t * TAU * 1.4;
                double r = girth * 0.5 + 0.45 + 0.25 * Math.sin(t * Math.PI);
                // Each streamer makes 1.4 turns while climbing to 1.35 times the caster's height.
                // The three are offset by a third of a turn.
                curve[k] = o.add(Math.cos(ang) * r, 0.15 + t * h * 1.35, Math.sin(ang) * r);
            }
            FxGeometry.ribbon(b, cam, L, U, curve, 0.3f, 0.06f, energy[s], PEARL, 0.75f * a, 0.2f * a);
        }
    }

    // =======================================================================================
    //  moonfall — a moon rises overhead and pours light down
    // =======================================================================================

    static void moonfall(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                         Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        // The moon is placed relative to the floor under the anchor, not the anchor's own height.
        // That keeps it 12 blocks above the ground even for a caster in the air.
        double floor = floorUnder(level, anchor.x, anchor.y, anchor.z);
        // The cull box spans 7 blocks each way around the column, from below the floor to above
        // the moon.
        if (!FxGeometry.visible(anchor.x - 7, floor - 1, anchor.z - 7,
                anchor.x + 7, floor + MOON_HEIGHT + 7, anchor.z + 7)) return;
        float life = Fx.Archetype.VORTEX.duration;
        // The moon grows in over the first 12 ticks.
        float up = ease(ramp(age, 0f, 12f));
        float alpha = a0 * (1f - ramp(age, life - 6f, life));
        Vec3 center = new Vec3(anchor.x, floor + MOON_HEIGHT, anchor.z);
        // The moon grows from 30% to full radius while fading in over the first 12 ticks.
        moon(b, cam, L, U, center, MOON_RADIUS * (0.3f + 0.7f * up), alpha * up);

        // Moonglow floods down once the moon is up: a wide pale column, then its pool.
        float glow = ease(ramp(age, 5f, 14f)) * alpha;
        if (glow < 0.01f) return;
        boolean inside = ownView(AuraProcFx.anchor());
        Vec3 pool = new Vec3(anchor.x, floor + 0.03, anchor.z);
        // From inside the caster's view, the light shaft would enclose the camera, so only the
        // pool and motes are drawn.
        if (!inside) {
            Vec3 mouth = center.add(0, -MOON_RADIUS * 0.8, 0); // the shaft opens under the moon
            FxGeometry.cylinder(b, cam, mouth, pool, 0.8f, 1.7f, 22, MOON, MOON_BLUE, 0.06f * glow, 0.22f * glow);
            FxGeometry.cylinder(b, cam, mouth, pool, 0.28f, 0.6f, 14, MOON, MOON, 0.3f * glow, 0.5f * glow);
        }
        // The pool: a pale disc laid on the ground.
        FxGeometry.disc(b, cam, pool, UP, 1.9f, 28, MOON, MOON_BLUE, 0.45f * glow, 0f);

        // Silver motes drifting up the shaft.
        for (int i = 0; i < MOON_MOTES; i++) {
            // Each mote climbs 9.5 blocks once every 1 / 0.035 ≈ 29 ticks, fading as it rises.
            // Motes are spaced evenly in phase.
            float u = Mth.frac(age * 0.035f + i / (float) MOON_MOTES);
            double ma = i * 2.399963 + age * 0.08;
            double dist = 0.3 + 0.9 * hash(i, 0, 21);
            Vec3 mote = new Vec3(anchor.x + Math.cos(ma) * dist, floor + 0.3 + u * 9.5,
                    anchor.z + Math.sin(ma) * dist);
            float fade = glow * (1f - u) * clearOfEye(mote, cam, inside);
            if (fade < 0.01f) continue;
            FxGeometry.puff(b, cam, L, U, mote.x, mote.y, mote.z, 0.22f, MOON, MOON_BLUE, 0.8f * fade, 10);
            FxGeometry.sphereBand(b, cam, mote, UP, 0.05f, -HALF_PI, HALF_PI, 2, 6, MOON, MOON, fade, fade);
        }
    }

    // =======================================================================================
    //  moonbeam_wave — beams from the moon strike every target; allies get moon motes
    // =======================================================================================

    static void moonbeamWave(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                             Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        double floor = floorUnder(level, anchor.x, anchor.y, anchor.z);
        // The wave culls a 32-block-wide box, enough for the stray beams at up to 10 blocks and
        // targets beyond them.
        if (!FxGeometry.visible(anchor.x - 16, floor - 4, anchor.z - 16,
                anchor.x + 16, floor + MOON_HEIGHT + 7, anchor.z + 16)) return;
        float life = Fx.Archetype.STRIKE.duration;
        float flare = 1f - ramp(age, 1f, life);
        Vec3 moonAt = new Vec3(anchor.x, floor + MOON_HEIGHT, anchor.z);
        moon(b, cam, L, U, moonAt, MOON_RADIUS * (1f + 0.12f * flare), a0 * (1f - ramp(age, life - 3f, life)));
        FxGeometry.puff(b, cam, L, U, moonAt.x, moonAt.y, moonAt.z, 9f, MOON, MOON_BLUE, 0.3f * flare * a0, 24);
        float partial = FxClock.subTick();
        List<Entity> caught = AuraProcFx.targets();
        int struck = Math.min(caught.size(), MAX_MOONLIT);
        for (int i = 0; i < struck; i++) {
            Entity foe = caught.get(i);
            Vec3 feet = foe.getPosition(partial);
            double under = floorUnder(level, feet.x, feet.y, feet.z);
            // Airborne targets are struck at their feet, grounded ones on the floor.
            Vec3 ground = feet.y - under > 1.5 ? feet : new Vec3(feet.x, under, feet.z);
            // Beam width grows with target width, capped at twice the base. Beams are staggered
            // 0.25 ticks in groups of three.
            moonbeam(b, cam, moonAt, ground, 0.6f + 0.4f * Math.min(2f, foe.getBbWidth()), age - 0.25f * (i % 3),
                    life, i, a0);
        }
        // Extra beams striking the ground around the caster, placed from the cast position.
        int salt = Mth.floor(anchor.x * 8.0) * 73856093 ^ Mth.floor(anchor.y * 8.0) * 19349663
                ^ Mth.floor(anchor.z * 8.0) * 83492791;
        for (int i = 0; i < LOOSE_BEAMS; i++) {
            double da = i * 2.399963 + hash(i, salt, 1) * TAU;
            // The square root of the random value spreads stray beams evenly over the area of the
            // 3-to-10-block ring, not bunched near its inside.
            double r = 3.0 + 7.0 * Math.sqrt(hash(i, salt, 2));
            double gx = anchor.x + Math.cos(da) * r, gz = anchor.z + Math.sin(da) * r;
            Vec3 ground = new Vec3(gx, floorUnder(level, gx, floor, gz), gz);
            // Stray beams use indices after MAX_MOONLIT so their shard sprays don't repeat the
            // targets' sprays.
            moonbeam(b, cam, moonAt, ground, 0.45f, age - 0.4f - 0.8f * hash(i, salt, 3), life, MAX_MOONLIT + i,
                    0.75f * a0);
        }
        Entity own = AuraProcFx.anchor();
        boolean inside = ownView(own);
        for (LivingEntity ally : allies(level, own, anchor, MOONLIT_FAR, MAX_BATHED)) {
            // Motes on your own caster fade near the camera only when viewed from inside; other
            // allies never fade.
            moonMotes(b, cam, L, U, ally, partial, age, life, a0, inside && ally == own);
        }
    }

    /** A moon: a dim glow, a dark far side and a lit cap. */
    private static void moon(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 c, float r, float a) {
        if (a < 0.01f) return;
        Vec3 toward = cam.subtract(c);
        // With the camera at the moon's center, the view direction falls back to +Z so the
        // lighting stays defined.
        toward = toward.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : toward.normalize();
        // Lit from the camera's left and from behind, so the lit cap reads as a crescent.
        Vec3 sun = new Vec3(L.x, L.y, L.z).scale(0.85).subtract(toward.scale(0.5));
        sun = sun.lengthSqr() < 1.0e-6 ? UP : sun.normalize();
        FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, r * 2.8f, MOON_BLUE, MOON_DIM, 0.3f * a, 24);
        // Dark hemisphere, then the lit cap.
        FxGeometry.sphereBand(b, cam, c, sun.scale(-1), r * 0.98f, 0f, HALF_PI, 3, 20, MOON_DIM, MOON_DIM, 0.3f * a, 0.3f * a);
        FxGeometry.sphereBand(b, cam, c, sun, r, 0f, HALF_PI, 4, 24, MOON_BLUE, MOON, 0.55f * a, 0.9f * a);
    }

    /** A beam from the moon to one ground point: a blue shaft down, then — on contact — a bright
     *  landing ring, a dome flash and a spray of shards. */
    private static void moonbeam(VertexConsumer b, Vec3 cam, Vec3 moonAt, Vec3 foot,
                                 float scale, float age, float life, int idx, float a) {
        if (age <= 0 || a < 0.01f) return;
        Vec3 shaft = foot.subtract(moonAt);
        double len = shaft.length();
        // Ground points closer than 2.5 blocks to the moon would put the shaft's start past its
        // end, so they are skipped.
        if (len < 2.5) return;
        // The shaft starts 1.7 blocks from the moon's center along its line.
        Vec3 top = moonAt.add(shaft.scale(1.7 / len)); // the shaft opens just under the moon

        // The beam's tip eases down to the ground, then the column thins out.
        float progress = ease(age / 1.6f);
        Vec3 tip = top.lerp(foot, progress);
        float fade = 1f - ramp(age, 3f, life);
        if (fade > 0) {
            // The 0.1 and 0.04 added to the bottom radius keep a thin column after fade reaches
            // zero.
            FxGeometry.cylinder(b, cam, top, tip, 0.3f * scale, 0.9f * scale * fade + 0.1f,
                    14, MOON_BLUE, MOON_BLUE, 0.06f * a, 0.24f * a * fade);
            FxGeometry.cylinder(b, cam, top, tip, 0.1f * scale, 0.38f * scale * fade + 0.04f,
                    10, MOON, MOON, 0.45f * a, 0.9f * a * fade);
        }
        if (progress < 1) return;

        // ---- landing: once the tip reaches the ground ----------------------------------------
        float k = ramp(age, 1.6f, life);
        float ek = ease(k);
        float fade2 = 1f - k;
        Vec3 ring = foot.add(0, 0.04, 0);
        float span = scale * 1.6f;
        // Bright contact ring and a dome flash.
        FxGeometry.disc(b, cam, ring, UP, (0.6f + 1.5f * ek) * span, 22, MOON, MOON_BLUE, 0.7f * fade2 * a, 0f);
        FxGeometry.sphereBand(b, cam, ring, UP, (0.3f + 1.1f * ek) * span, 0f, HALF_PI,
                3, 16, MOON_BLUE, MOON, 0.55f * fade2 * fade2 * a, 0.08f * fade2 * a);
        // Shards thrown up off the impact, falling back under gravity.
        int shards = 5;
        for (int i = 0; i < shards; i++) {
            double ca = idx * 1.7 + i * 2.399963 + hash(i, idx, 8);
            Vec3 outward = new Vec3(Math.cos(ca) * 0.5, 1, Math.sin(ca) * 0.5).normalize();
            double spread = (1.6 + 1.0 * hash(i, idx, 9)) * k;
            // Shards rise along tilted directions and fall by 2.4 k²; any that drop below the ring
            // are skipped.
            Vec3 p = ring.add(outward.scale(spread)).add(0, -2.4 * k * k, 0); // gravity pull-down
            if (p.y < ring.y) continue;
            FxGeometry.shard(b, cam, p, p.add(outward.scale(0.28 * scale)),
                    0.06f * scale, MOON, MOON_BLUE, 0.9f * fade2 * a);
        }
    }

    /** Moon motes rising around an ally. */
    private static void moonMotes(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                                  LivingEntity caught, float partial, float age, float life, float a, boolean inside) {
        float open = ramp(age, 1.5f, life);
        // Motes only show between age 1.5 and the end of the life.
        if (open <= 0 || open >= 1) return;
        Vec3 feet = caught.getPosition(partial);
        float tall = caught.getBbHeight();
        double girth = caught.getBbWidth() * 0.5 + 0.3;
        for (int i = 0; i < 4; i++) {
            double da = i * 2.399963 + caught.getId();
            Vec3 p = feet.add(Math.cos(da) * girth, tall * (0.2 + 0.25 * i) + 0.6 * open,
                    Math.sin(da) * girth);
            float fade = a * (1f - open) * clearOfEye(p, cam, inside);
            if (fade < 0.01f) continue;
            FxGeometry.puff(b, cam, L, U, p.x, p.y, p.z, 0.24f, MOON, MOON_BLUE, 0.75f * fade, 10);
            FxGeometry.sphereBand(b, cam, p, UP, 0.05f, -HALF_PI, HALF_PI, 2, 6, MOON, MOON, fade, fade);
        }
    }

    // =======================================================================================
    //  sparkle_nova — a crystal nova hurling spines every way, crystals clinging to the caught
    // =======================================================================================

    static void sparkleNova(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                            Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        Entity own = AuraProcFx.anchor();
        float h = own != null ? own.getBbHeight() : 1.8f * size;
        Vec3 center = anchor.add(0, h * 0.55, 0);
        if (!visible(center, 5.0)) return;
        float life = Fx.Archetype.STRIKE.duration;
        float burst = ease(ramp(age, 0f, 3f)); // the heads fly out fast
        float drift = ease(ramp(age, 1.2f, 5f)); // the tails follow a beat later
        float settle = ramp(age, 3f, life); // the spines droop…
        float alpha = a0 * (1f - ramp(age, life - 3f, life)); // …then fade out
        boolean inside = ownView(own);
        double camDist = cam.distanceTo(center);
        boolean near = inside || camDist < 5.0;
        // This seed comes from the yaw's bits, so spine directions stay fixed through one cast but
        // vary between casts.
        int salt = Float.floatToIntBits(yaw); // shot-varied directions, stable within a cast

        // The flare: a thin shell racing out ahead of the spines, hidden once the camera is inside it.
        float outside = Mth.clamp((float) (camDist - NOVA_REACH * burst - 0.4) / 1.2f, 0f, 1f);
        float shellLife = alpha * outside * ramp(age, 0.3f, 1.3f) * (1f - ramp(age, 3f, 5.5f));
        if (shellLife > 0.01f) {
            FxGeometry.sphereBand(b, cam, center, UP, NOVA_REACH * burst, -0.7f, 1.2f, 5, 26,
                    LILAC, BLUSH, 0.55f * shellLife, 0.3f * shellLife);
        }
        // The spines: streaks in well-spread directions whose tails trail behind their heads.
        Vec3[] spine = new Vec3[STREAMER_NODES];
        float[] width = new float[STREAMER_NODES], haloWidth = new float[STREAMER_NODES];
        int[] colors = new int[STREAMER_NODES];
        float[] coreAlpha = new float[STREAMER_NODES], haloAlpha = new float[STREAMER_NODES];
        for (int i = 0; i < NOVA_STREAMERS; i++) {
            // Fibonacci-sphere direction with a per-shot wobble, squashed toward the horizontal.
            double z = 1 - 2 * (i + 0.5) / NOVA_STREAMERS;
            double rr = Math.sqrt(1 - z * z);
            double ga = i * 2.399963 + hash(i, salt, 1);
            // Vertical components are squashed to 55% and lifted by 0.1, so the spines fan mostly
            // sideways and slightly upward.
            Vec3 dir = new Vec3(Math.cos(ga) * rr, z * 0.55 + 0.1, Math.sin(ga) * rr).normalize();
            double reach = NOVA_REACH * (0.88 + 0.12 * hash(i, salt, 2));
            double head = reach * burst;
            double tail = reach * drift;
            double drop = 0.6 * settle * settle * (0.5 + hash(i, salt, 3));
            int color = i % 3 == 0 ? LILAC : i % 3 == 1 ? BLUSH : GOLD;

            // The streak shows only while the head outruns the tail. It is full at a 0.8-block gap
            // and disappears once the tail catches up, leaving just the crystal head.
            float streak = alpha * Mth.clamp((float) (head - tail) / 0.8f, 0f, 1f);
            if (streak > 0.01f) {
                for (int k = 0; k < STREAMER_NODES; k++) {
                    float f = k / (float) (STREAMER_NODES - 1);
                    spine[k] = novaPoint(center, dir, tail + (head - tail) * f, drop);
                    float clear = streak * (0.15f + 0.85f * f) * clearOfEye(spine[k], cam, near);
                    width[k] = (0.05f + 0.25f * f) * size; // thin at the tail, thicker at the head
                    haloWidth[k] = (0.12f + 0.55f * f) * size;
                    colors[k] = FxGeometry.lerpColor(color, PEARL, f);
                    coreAlpha[k] = 0.95f * clear;
                    haloAlpha[k] = 0.35f * clear;
                }
                FxGeometry.strand(b, cam, L, U, spine, haloWidth, colors, haloAlpha);
                FxGeometry.strand(b, cam, L, U, spine, width, colors, coreAlpha);
            }
            // The crystal head with a glowing tip.
            Vec3 tip = novaPoint(center, dir, head, drop);
            float tipA = alpha * clearOfEye(tip, cam, near);
            flake(b, cam, tip, (0.26f + 0.12f * hash(i, salt, 4)) * size, color, age * 0.5f, i, tipA);
            FxGeometry.puff(b, cam, L, U, tip.x, tip.y, tip.z, 0.5f * size, PEARL, color,
                    0.4f * tipA * burst * (1f - 0.6f * settle), 12);
        }
        // Crystals scattered through the shell.
        for (int i = 0; i < NOVA_FLAKES; i++) {
            double z = 1 - 2 * (i + 0.5) / NOVA_FLAKES;
            double rr = Math.sqrt(1 - z * z);
            double ga = i * 2.399963 + 1.3 + hash(i, salt, 5);
            Vec3 dir = new Vec3(Math.cos(ga) * rr, z * 0.5 + 0.1, Math.sin(ga) * rr);
            double dd = NOVA_REACH * (0.35 + 0.6 * hash(i, salt, 6)) * burst;
            Vec3 p = center.add(dir.scale(dd)).add(0, -0.7 * settle * settle * (0.5 + hash(i, salt, 7)), 0);
            int col = i % 3 == 0 ? LILAC : i % 3 == 1 ? BLUSH : PEARL;
            flake(b, cam, p, (0.18f + 0.08f * hash(i, salt, 8)) * size, col, age * 0.6f, i + 16,
                    alpha * clearOfEye(p, cam, near));
        }
        // A few soft glow puffs around the burst.
        for (int r = 0; r < NOVA_PUFFS; r++) {
            double ra = r * 2.399963 + 0.5 + hash(r, salt, 9);
            double seg = 2.1 * burst;
            Vec3 from = center.add(Math.cos(ra) * seg, (hash(r, salt, 10) - 0.4) * 1.2, Math.sin(ra) * seg);
            float rimA = 0.28f * (1f - settle) * alpha * clearOfEye(from, cam, near);
            FxGeometry.puff(b, cam, L, U, from.x, from.y, from.z, 0.9f, BLUSH, LILAC, rimA, 14);
        }

        // ---- crystals cling to every caught foe -----------------------------------------------
        float webOn = ramp(age, 2f, 3.5f) * alpha;
        if (webOn < 0.01f) return;
        float partial = FxClock.subTick();
        List<Entity> caught = AuraProcFx.targets();
        for (int i = 0; i < Math.min(caught.size(), MAX_GLITTERED); i++) {
            Entity foe = caught.get(i);
            // Crystals on your own body fade near the camera, and you get no chest glow.
            boolean self = ownEyes(foe);
            Vec3 feet = foe.getPosition(partial);
            float tall = foe.getBbHeight();
            double ring = foe.getBbWidth() * 0.5 + 0.1;
            for (int k = 0; k < CLING_FLAKES; k++) {
                double da = k * 2.399963 + i;
                Vec3 p = feet.add(Math.cos(da) * ring, tall * (0.2 + 0.7 * hash(k, i, 11)) - 0.3 * settle,
                        Math.sin(da) * ring);
                flake(b, cam, p, 0.2f, k % 2 == 0 ? BLUSH : PEARL, age * 0.7f, k + i * 7,
                        webOn * clearOfEye(p, cam, self));
            }
            if (!self) {
                Vec3 mark = AuraProcFx.chest(foe);
                FxGeometry.puff(b, cam, L, U, mark.x, mark.y, mark.z, 0.6f + foe.getBbWidth() * 0.4f,
                        BLUSH, LILAC, 0.35f * webOn, 14);
            }
        }
    }

    /** A point on a spine at radius {@code r}, twisted around the vertical with distance and
     *  lowered by {@code drop}. */
    private static Vec3 novaPoint(Vec3 c, Vec3 dir, double r, double drop) {
        // The swirl angle grows with radius, reaching 0.7 rad at full NOVA_REACH, so each spine
        // bends into a curve.
        return c.add(rotateY(dir, NOVA_SWIRL * r / NOVA_REACH).scale(r)).add(0, -drop, 0);
    }

    // =======================================================================================
    //  enthrall — a gaze binds the target, then a coil winds around it
    // =======================================================================================

    static void enthrall(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                         Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        Entity foe = target(anchor);
        if (foe == null) return;
        Entity own = AuraProcFx.anchor();
        float partial = FxClock.subTick();
        // 1.62 is a standing player's eye height, used when there is no anchor entity.
        Vec3 eyesFrom = own != null ? own.getEyePosition(partial) : anchor.add(0, 1.62 * size, 0);
        Vec3 eyesTo = foe.getEyePosition(partial);
        if (!visible(eyesFrom, eyesTo, 2.5)) return;
        Vec3 gaze = eyesTo.subtract(eyesFrom);
        double dist = gaze.length();
        // Under 0.4 blocks apart the gaze line has no usable direction, so nothing is drawn.
        if (dist < 0.4) return;
        float life = Fx.Archetype.NOVA.duration;
        float alpha = a0 * (1f - ramp(age, life - 4f, life));
        boolean inside = ownView(own);
        boolean held = ownEyes(foe);
        Vec3 dir = gaze.scale(1.0 / dist);
        Vec3 side = horizontalSide(dir);
        float drawn = ease(ramp(age, 0f, 2.5f));
        float gazeA = alpha * (1f - ramp(age, 9f, 13f));
        // Lines start and stop short of an eye the camera is looking out of.
        double start = inside ? Math.min(1.4, dist * 0.4) : 0.15;
        double stop = held ? Math.min(1.4, dist * 0.4) : 0.0;
        // Eye spacing widens for targets wider than a 0.6-block player.
        float foeScale = Math.max(1f, foe.getBbWidth() / 0.6f);
        // One line from each eye to each eye.
        for (int e = -1; e <= 1; e += 2) {
            Vec3 from = eyesFrom.add(dir.scale(start)).add(side.scale(e * 0.11));
            Vec3 to = eyesTo.subtract(dir.scale(stop)).add(side.scale(e * 0.09 * foeScale));
            Vec3[] line = {from, from.lerp(to, drawn)};
            FxGeometry.ribbon(b, cam, L, U, line, 0.34f, 0.22f, ROSE, ROSE, 0.25f * gazeA, 0.3f * gazeA);
            FxGeometry.ribbon(b, cam, L, U, line, 0.1f, 0.07f, ROSE, PEARL, 0.85f * gazeA, 0.95f * gazeA);
            for (int k = 0; k < 3; k++) {
                float u = Mth.frac(age * 0.12f + k / 3f + (e > 0 ? 0.16f : 0f));
                // Beads travel only on the part of the line already drawn.
                if (u > drawn) continue;
                Vec3 bead = from.lerp(to, u);
                FxGeometry.puff(b, cam, L, U, bead.x, bead.y, bead.z, 0.17f, PEARL, ROSE, 0.85f * gazeA, 10);
            }
        }
        if (!held) {
            FxGeometry.puff(b, cam, L, U, eyesTo.x, eyesTo.y, eyesTo.z, 0.38f * foeScale, PEARL, ROSE,
                    0.7f * gazeA * drawn, 12);
        }
        // The coil winds down around the target, then cinches tighter.
        Vec3 feet = foe.getPosition(partial);
        float tall = foe.getBbHeight();
        // The coil winds down from ticks 2 to 7, then tightens from 7 to 9.5.
        float wind = ease(ramp(age, 2f, 7f));
        float cinch = ease(ramp(age, 7f, 9.5f));
        if (wind > 0) {
            // The radius shrinks from 1.35 to 1.0 times (half width + 0.35) as it cinches.
            double radius = (foe.getBbWidth() * 0.5 + 0.35) * (1.35 - 0.35 * cinch);
            int shown = Math.max(2, Math.round(COIL_NODES * wind));
            Vec3[] coil = new Vec3[shown];
            float[] width = new float[shown], haloWidth = new float[shown];
            int[] colors = new int[shown], haloColors = new int[shown];
            float[] coreAlpha = new float[shown], haloAlpha = new float[shown];
            float coilA = alpha * (0.8f + 0.2f * cinch);
            for (int n = 0; n < shown; n++) {
                // f uses the full node count, so the partly drawn coil is the top part of the
                // finished one. It starts 0.25 above the head and ends 0.1 above the feet.
                double f = n / (double) (COIL_NODES - 1);
                double ang = age * 0.25 + f * COIL_TURNS * TAU;
                coil[n] = feet.add(Math.cos(ang) * radius, tall + 0.25 - f * (tall + 0.15), Math.sin(ang) * radius);
                // The color gradient spans the shown part, so the leading end is always rose.
                float k = (float) n / (shown - 1);
                float clear = coilA * clearOfEye(coil[n], cam, held);
                width[n] = 0.2f;
                haloWidth[n] = 0.5f;
                colors[n] = FxGeometry.lerpColor(BLUSH, ROSE, k);
                haloColors[n] = FxGeometry.lerpColor(ROSE, LILAC, k);
                coreAlpha[n] = clear;
                haloAlpha[n] = 0.22f * clear;
            }
            FxGeometry.strand(b, cam, L, U, coil, haloWidth, haloColors, haloAlpha);
            FxGeometry.strand(b, cam, L, U, coil, width, colors, coreAlpha);
        }
        float flare = cinch * (1f - ramp(age, 9.5f, 13f));
        if (flare > 0.01f && !held) {
            Vec3 chest = AuraProcFx.chest(foe);
            FxGeometry.puff(b, cam, L, U, chest.x, chest.y, chest.z, (0.7f + 0.6f * cinch) * foeScale, PEARL, ROSE,
                    0.6f * flare * alpha, 16);
        }
    }

    // =======================================================================================
    //  fairy_dust — dust streams from the caster onto each ally, rains down and coats them
    // =======================================================================================

    static void fairyDust(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity own = AuraProcFx.anchor();
        if (level == null || own == null) return;
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f || !visible(anchor, 9.0)) return;
        float life = Fx.Archetype.WARD.duration;
        float alpha = a0 * (1f - ramp(age, life - 6f, life));
        boolean inside = ownView(own);
        Vec3 hands = anchor.add(0, own.getBbHeight() * 0.8, 0);
        float partial = FxClock.subTick();
        // The caster is always first and counts toward MAX_DUSTED, so at most five others are
        // served.
        List<LivingEntity> allies = allies(level, own, anchor, DUST_REACH, MAX_DUSTED);
        for (int i = 0; i < allies.size(); i++) {
            LivingEntity ally = allies.get(i);
            boolean near = inside || ownEyes(ally);
            Vec3 feet = ally.getPosition(partial);
            Vec3 over = feet.add(0, ally.getBbHeight() + 0.9, 0);
            double dist = Math.hypot(over.x - hands.x, over.z - hands.z);
            Vec3 apex = hands.lerp(over, 0.5).add(0, 2.2 + 0.15 * dist, 0);
            // Allies are served one after another.
            float launch = 0.5f * i;
            float travel = 4.5f;
            dustStream(b, cam, L, U, hands, apex, over, (age - launch) / travel, age, i, alpha, near);
            float land = launch + travel * 0.85f;
            dustRain(b, cam, L, U, over, feet, ally.getBbWidth(), age - land, i, alpha, near);
            // The coat fades in 3 to 6 ticks after that ally's rain starts.
            dustCoat(b, cam, L, U, feet, ally.getBbHeight(), ally.getBbWidth(), age, i,
                    alpha * ramp(age, land + 3f, land + 6f), near);
        }
    }

    /** A stream of dust travelling along an arc; {@code t} is the head's progress. */
    private static void dustStream(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 from, Vec3 ctrl, Vec3 to,
                                   float t, float age, int id, float alpha, boolean near) {
        float head = Math.min(1f, t);
        // The tail trails the head by half the path, so the stream is a moving section of the arc
        // that leaves the start and drains into the ally.
        float tail = Math.max(0f, t - 0.5f);
        // Nothing is drawn before launch or after the tail reaches the ally.
        if (head <= 0 || tail >= 1 || alpha < 0.01f) return;
        Vec3[] pts = new Vec3[DUST_NODES];
        float[] widths = new float[DUST_NODES];
        int[] colors = new int[DUST_NODES];
        float[] alphas = new float[DUST_NODES];
        for (int n = 0; n < DUST_NODES; n++) {
            float f = n / (float) (DUST_NODES - 1);
            pts[n] = bezier(from, ctrl, to, tail + (head - tail) * f);
            widths[n] = 0.25f + 0.3f * f;
            colors[n] = FxGeometry.lerpColor(GOLD, BLUSH, f);
            alphas[n] = 0.65f * alpha * (0.3f + 0.7f * f) * clearOfEye(pts[n], cam, near);
        }
        FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
        for (int k = 0; k < STREAM_FLAKES; k++) {
            float u = tail + (head - tail) * (k + 0.5f) / STREAM_FLAKES;
            Vec3 pos = bezier(from, ctrl, to, u)
                    .add((hash(k, id, 1) - 0.5) * 0.3, (hash(k, id, 2) - 0.5) * 0.3, (hash(k, id, 3) - 0.5) * 0.3);
            flake(b, cam, pos, 0.2f, k % 2 == 0 ? GOLD : PEARL, age * 0.6f, k + id * 11,
                    alpha * clearOfEye(pos, cam, near));
        }
    }

    /** Threads of dust sifting down from above an ally to its feet, with a soft haze. */
    private static void dustRain(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 over, Vec3 feet, float wide,
                                 float since, int id, float alpha, boolean near) {
        if (since <= 0 || alpha < 0.01f) return;
        double drop = over.y - feet.y;
        double spread = wide * 0.5 + 0.35;
        Vec3[] pts = new Vec3[CURTAIN_NODES];
        float[] widths = new float[CURTAIN_NODES];
        int[] colors = new int[CURTAIN_NODES];
        float[] alphas = new float[CURTAIN_NODES];
        for (int j = 0; j < RAIN_CURTAINS; j++) {
            // Curtain j starts 1.2 ticks after the one before, plus up to 0.8 ticks of jitter.
            float t = since - 1.2f * j - 0.8f * hash(j, id, 4);
            if (t <= 0) continue;
            // Head falls at a steady speed; the tail follows 4 ticks later.
            double head = Math.min(drop, t * RAIN_SPEED);
            // The tail trails the head by 4 ticks, which at 0.45 blocks per tick is 1.8 blocks of
            // thread.
            double tail = Math.max(0.0, (t - 4f) * RAIN_SPEED);
            // A curtain is dropped once its tail is within 0.05 blocks of the feet.
            if (tail >= drop - 0.05) continue;
            double ang = j * 2.399963 + id * 0.9;
            double r = spread * (0.45 + 0.55 * hash(j, id, 5));
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 aside = new Vec3(-out.z, 0, out.x);
            for (int n = 0; n < CURTAIN_NODES; n++) {
                float f = n / (float) (CURTAIN_NODES - 1);
                double down = tail + (head - tail) * f;
                double sway = Math.sin(down * 2.2 + since * 0.3 + j) * 0.08;
                pts[n] = new Vec3(over.x, over.y - down, over.z).add(out.scale(r)).add(aside.scale(sway));
                widths[n] = 0.3f + 0.1f * f;
                colors[n] = FxGeometry.lerpColor(GOLD, PEARL, f);
                alphas[n] = 0.7f * alpha * (0.35f + 0.65f * f) * clearOfEye(pts[n], cam, near);
            }
            FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
            for (int k = 0; k < CURTAIN_FLAKES; k++) {
                float u = Mth.frac(since * 0.12f + k / 3f + j * 0.21f);
                float along = u * (CURTAIN_NODES - 1);
                // Clamping to the second-to-last node keeps n0 + 1 in the array even when u is at
                // its upper end.
                int n0 = Math.min(CURTAIN_NODES - 2, (int) along);
                Vec3 pos = pts[n0].lerp(pts[n0 + 1], along - n0);
                int tint = (j + k) % 3 == 0 ? GOLD : (j + k) % 3 == 1 ? BLUSH : PEARL;
                flake(b, cam, pos, 0.22f, tint, since * 0.5f, k + j * 3 + id * 13,
                        alpha * Mth.sin((float) Math.PI * u) * clearOfEye(pos, cam, near));
            }
        }
        float haze = alpha * (1f - ramp(since, 3f, 10f));
        if (haze > 0.01f) {
            Vec3 mid = new Vec3(over.x, over.y - Math.min(drop * 0.8, since * 0.25), over.z);
            FxGeometry.puff(b, cam, L, U, mid.x, mid.y, mid.z, (float) spread + 0.3f, BLUSH, GOLD,
                    0.3f * haze * clearOfEye(mid, cam, near), 14);
        }
    }

    /** A spiral of dust wrapped around an ally, with a bright band climbing it. */
    private static void dustCoat(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 feet, float tall, float wide,
                                 float age, int id, float alpha, boolean near) {
        if (alpha < 0.01f) return;
        double r = wide * 0.5 + 0.25;
        double spin = age * 0.12 + id;
        float climb = Mth.frac(age * 0.04f + id * 0.3f);
        Vec3[] pts = new Vec3[COAT_NODES];
        float[] widths = new float[COAT_NODES];
        int[] colors = new int[COAT_NODES];
        float[] alphas = new float[COAT_NODES];
        for (int n = 0; n < COAT_NODES; n++) {
            float f = n / (float) (COAT_NODES - 1);
            pts[n] = coatPoint(feet, r, tall, spin, f);
            // Brightness peaks where the climbing band is, wrapping top to bottom.
            float gap = Math.abs(f - climb);
            // The distance is measured around the wrap, so a band near the top also lights the
            // bottom nodes. Brightness falls to zero 0.25 away from the band.
            float lit = Math.max(0f, 1f - Math.min(gap, 1f - gap) * 4f);
            widths[n] = 0.3f + 0.15f * lit;
            colors[n] = FxGeometry.lerpColor(GOLD, PEARL, lit);
            alphas[n] = alpha * (0.55f + 0.35f * lit) * clearOfEye(pts[n], cam, near);
        }
        FxGeometry.softStrand(b, cam, L, U, pts, widths, colors, alphas);
        for (int j = 0; j < COAT_FLAKES; j++) {
            // Motes climb the spiral every 1 / 0.03 ≈ 33 ticks and fade in and out with a sine.
            float u = Mth.frac(age * 0.03f + j / (float) COAT_FLAKES);
            Vec3 pos = coatPoint(feet, r, tall, spin, u);
            flake(b, cam, pos, 0.2f, j % 2 == 0 ? GOLD : BLUSH, age * 0.5f, j + id * 17,
                    0.9f * alpha * Mth.sin((float) Math.PI * u) * clearOfEye(pos, cam, near));
        }
    }

    /** A point on the coat spiral at progress {@code f} from bottom to top. */
    private static Vec3 coatPoint(Vec3 feet, double r, float tall, double spin, float f) {
        double ang = spin + f * COAT_TURNS * TAU;
        // The spiral runs from 8% to 92% of the ally's height, over 1.5 turns.
        return feet.add(Math.cos(ang) * r, tall * (0.08 + 0.84 * f), Math.sin(ang) * r);
    }

    // =======================================================================================
    //  faeflight — butterfly wings on the caster and a downdraft of flakes
    // =======================================================================================

    static void faeflight(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                          Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity own = AuraProcFx.anchor();
        if (level == null || own == null) return;
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        float tall = own.getBbHeight();
        double floor = floorUnder(level, anchor.x, anchor.y, anchor.z);
        // The cull box reaches down to the floor or the anchor, whichever is lower, so a caster in
        // the air still keeps its floor flakes.
        if (!FxGeometry.visible(anchor.x - 5, Math.min(floor, anchor.y) - 1, anchor.z - 5,
                anchor.x + 5, anchor.y + tall + 3, anchor.z + 5)) return;
        float life = Fx.Archetype.DASH.duration;
        float alpha = a0 * (1f - ramp(age, life - 4f, life));
        // Wings are drawn only in third person, because from inside they would sit around the
        // camera. The downdraft is drawn either way.
        if (!ownView(own)) {
            float bodyYaw = own instanceof LivingEntity living
                    ? Mth.rotLerp(FxClock.subTick(), living.yBodyRotO, living.yBodyRot) : own.getYRot();
            double yr = Math.toRadians(bodyYaw);
            // back and left are unit vectors built from the interpolated body yaw, so the wings
            // follow the torso rather than the head.
            Vec3 back = new Vec3(Math.sin(yr), 0, -Math.cos(yr));
            Vec3 left = new Vec3(Math.cos(yr), 0, Math.sin(yr));
            Vec3 root = anchor.add(back.scale(Math.max(0.6f, own.getBbWidth()) * 0.3)).add(0, tall * 0.68, 0);
            // Wings spread open, beat down once, then settle halfway.
            float beat;
            float sweep;
            // The wings spread from 1.2 to 0.35 rad of sweep in 2.5 ticks, beat down from 0.9 to
            // -0.6 rad over 3 ticks, then settle to 0.2 rad with 0.5 of sweep.
            if (age < 2.5f) {
                beat = 0.9f;
                sweep = 1.2f - 0.85f * ease(age / 2.5f);
            } else if (age < 5.5f) {
                beat = 0.9f - 1.5f * smooth((age - 2.5f) / 3f);
                sweep = 0.35f;
            } else {
                float u = ease((age - 5.5f) / 4f);
                beat = -0.6f + 0.8f * u;
                sweep = 0.35f + 0.15f * u;
            }
            float span = tall * 0.95f;
            for (int side = -1; side <= 1; side += 2) {
                Vec3 out = left.scale(side * Math.cos(sweep)).add(back.scale(Math.sin(sweep)));
                // Large upper wing with an eyespot, smaller lower wing.
                wingLobe(b, cam, L, U, root, out, back, span, beat, -0.3f, 1.2f, 1f, LILAC, GOLD, true, alpha);
                wingLobe(b, cam, L, U, root, out, back, span, beat, -0.35f, -1.6f, 0.65f, ROSE, MINT, false,
                        alpha);
            }
        }
        downdraft(b, cam, L, U, anchor, floor, tall, age, alpha);
    }

    /** One butterfly wing lobe: a fan of quads between angles {@code from} and {@code to}, with
     *  a rim, veins and optionally an eyespot. */
    private static void wingLobe(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 root, Vec3 out, Vec3 back,
                                 float span, float beat, float from, float to, float reach, int inner, int outer,
                                 boolean eyespot, float alpha) {
        if (alpha < 0.01f) return;
        Vec3[] rim = new Vec3[WING_RIM + 1];
        int[] tint = new int[WING_RIM + 1];
        for (int i = 0; i <= WING_RIM; i++) {
            float f = i / (float) WING_RIM;
            double phi = beat + from + (to - from) * f;
            // The radius is 45% of full at the lobe's two ends and full at its middle. The 0.6
            // power flattens the crown into a rounded lobe.
            double r = span * reach * (0.45 + 0.55 * Math.pow(Math.sin(Math.PI * f), 0.6));
            Vec3 dir = out.scale(Math.cos(phi)).add(UP.scale(Math.sin(phi)));
            // The wing curves backward toward its edge.
            rim[i] = root.add(dir.scale(r)).add(back.scale(0.18 * r * r / span));
            tint[i] = FxGeometry.lerpColor(inner, outer, f);
        }
        float core = 0.5f * alpha;
        float edge = 0.38f * alpha;
        for (int i = 0; i < WING_RIM; i++) {
            Vec3 p0 = rim[i];
            Vec3 p1 = rim[i + 1];
            FxGeometry.quadShaded(b, cam, root.x, root.y, root.z, PEARL, core, p0.x, p0.y, p0.z, tint[i], edge,
                    p1.x, p1.y, p1.z, tint[i + 1], edge, p1.x, p1.y, p1.z, tint[i + 1], edge);
        }
        FxGeometry.ribbon(b, cam, L, U, rim, span * 0.05f, span * 0.05f, PEARL, outer, 0.9f * alpha, 0.9f * alpha);
        for (int v = 1; v <= 3; v++) {
            // With 12 rim segments, the veins reach rim nodes 3, 6 and 9.
            Vec3 tip = rim[v * WING_RIM / 4];
            FxGeometry.ribbon(b, cam, L, U, new Vec3[]{root, root.lerp(tip, 0.5), tip}, span * 0.03f, span * 0.008f,
                    PEARL, inner, 0.75f * alpha, 0.35f * alpha);
        }
        if (eyespot) {
            // The eyespot sits 60% of the way from the root to the middle of the rim.
            Vec3 spot = root.lerp(rim[6], 0.6);
            FxGeometry.disc(b, cam, spot, out.cross(UP), span * 0.12f, 16, PEARL, CRIMSON, 0.85f * alpha,
                    0.55f * alpha);
            FxGeometry.puff(b, cam, L, U, spot.x, spot.y, spot.z, span * 0.22f, PEARL, ROSE, 0.4f * alpha, 12);
        }
    }

    /** Flakes falling from the body and skidding out over the floor, plus spreading ground puffs. */
    private static void downdraft(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 at, double floor, float tall,
                                  float age, float alpha) {
        if (alpha < 0.01f) return;
        // Seeding by the caster anchor id keeps each caster's flake pattern the same from frame to
        // frame.
        int seed = FxAbilities.ANCHOR_ID_LIVE;
        for (int j = 0; j < DRAFT_FLAKES; j++) {
            // Flake j starts 3 + 0.15j ticks in, falls for 2.5 ticks along a quadratic, then skids
            // out for 4.5 ticks.
            float start = 3f + 0.15f * j;
            float fall = ramp(age, start, start + 2.5f);
            float skid = ramp(age, start + 2.5f, start + 7f);
            if (fall <= 0 || skid >= 1) continue;
            double ang = j * 2.399963 + hash(j, seed, 1) * 0.7;
            double r = 0.5 + 0.4 * fall + 2.6 * ease(skid) * (0.7 + 0.5 * hash(j, seed, 2));
            double top = at.y + tall * (0.5 + 0.3 * hash(j, seed, 3));
            double y = skid > 0 ? floor + 0.12 + 0.2 * Math.sin(Math.PI * skid)
                    : top + (floor + 0.12 - top) * fall * fall;
            Vec3 pos = new Vec3(at.x + Math.cos(ang) * r, y, at.z + Math.sin(ang) * r);
            int tint = j % 3 == 0 ? GOLD : j % 3 == 1 ? BLUSH : PEARL;
            flake(b, cam, pos, 0.1f, tint, age * 0.6f, j, alpha * (1f - skid));
        }
        for (int j = 0; j < DRAFT_PUFFS; j++) {
            float k = ramp(age, 4.5f + 0.4f * j, 11.5f);
            if (k <= 0 || k >= 1) continue;
            double ang = j * 2.399963 + 0.6 + hash(j, seed, 4);
            double r = (0.4 + 2.4 * ease(k)) * (0.7 + 0.5 * hash(j, seed, 5));
            FxGeometry.puff(b, cam, L, U, at.x + Math.cos(ang) * r, floor + 0.3, at.z + Math.sin(ang) * r,
                    0.5f + 0.5f * k, BLUSH, LILAC, 0.4f * (1f - k) * alpha, 14);
        }
    }

    // =======================================================================================
    //  dazzling_gleam — a gem throws a fan of blades; targets' eyes flare
    // =======================================================================================

    static void dazzlingGleam(FxStyle shape, VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U,
                              Vec3 anchor, float yaw, float size, float phase, float opacity, float age) {
        float a0 = glare(phase, opacity);
        if (a0 < 0.01f) return;
        Entity own = AuraProcFx.anchor();
        float h = own != null ? own.getBbHeight() : 1.8f * size;
        boolean inside = ownView(own);
        Vec3 fwd = forward(yaw);
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // In first person the gem sits farther out so it stays in view.
        Vec3 gem = anchor.add(0, h * 0.68, 0).add(fwd.scale((inside ? 1.3 : 0.75) * size));
        List<Entity> held = AuraProcFx.targets();
        int count = Math.min(held.size(), MAX_DAZZLED);
        float partial = FxClock.subTick();
        double reach = GLEAM_REACH;
        for (int i = 0; i < count; i++) {
            // The fan's reach stretches to the farthest dazzled target's eyes plus a block, so
            // those blades and the cull box cover it.
            reach = Math.max(reach, held.get(i).getEyePosition(partial).distanceTo(gem) + 1.0);
        }
        if (!visible(gem, reach + 1.5)) return;
        float life = Fx.Archetype.NOVA.duration;
        float bloom = ease(ramp(age, 0f, 2f));
        float alpha = a0 * (1f - ramp(age, 8f, 14f));
        // The gem is dimmed to 60% in first person, where it floats right in front of the camera.
        float gemA = a0 * bloom * (1f - ramp(age, 10f, life)) * (inside ? 0.6f : 1f);
        double spin = age * 0.3;
        Vec3 roll = UP.scale(Math.cos(spin)).add(right.scale(Math.sin(spin)));
        FxGeometry.puff(b, cam, L, U, gem.x, gem.y, gem.z, 1.1f * size, PEARL, GOLD, 0.5f * gemA, 18);
        FxGeometry.plate(b, cam, gem, fwd, roll, 0.3f * size * bloom, 0.34f * size * bloom, 0.16f * size * bloom, 8,
                LILAC, PEARL, 0.95f * gemA);
        // Blades fanned across the cone ahead of the caster.
        float extend = ease(ramp(age, 0.5f, 3.5f));
        int salt = Float.floatToIntBits(yaw);
        for (int i = 0; i < GLEAM_BLADES; i++) {
            // This maps blade indices 0..6 evenly onto -1..1 across the fan; the 6.0 equals
            // GLEAM_BLADES - 1.
            double f = i / 6.0 * 2.0 - 1.0;
            // Blades span 92% of the half angle with a small per-cast jitter, plus a slow ±0.04
            // rad sway.
            double ang = GLEAM_HALF_ANGLE * (f * 0.92 + (hash(i, salt, 1) - 0.5) * 0.12)
                    + Math.sin(age * 0.35 + i) * 0.04;
            Vec3 dir = fwd.scale(Math.cos(ang)).add(right.scale(Math.sin(ang)))
                    .add(0, (hash(i, salt, 2) - 0.4) * 0.3, 0).normalize();
            gleamBlade(b, cam, L, U, gem, dir, reach * (0.75 + 0.25 * hash(i, salt, 3)) * extend,
                    PRISM[i % PRISM.length], alpha);
        }
        // One blade into each target's eyes; it stops short of your own.
        for (int i = 0; i < count; i++) {
            Entity foe = held.get(i);
            Vec3 eyes = foe.getEyePosition(partial);
            Vec3 d = eyes.subtract(gem);
            double len = d.length();
            if (len < 0.3) continue;
            Vec3 in = d.scale(1.0 / len);
            boolean blind = ownEyes(foe);
            // A blade aimed at your own eyes stops 1.6 blocks short of the camera, and no flare is
            // drawn over your face.
            gleamBlade(b, cam, L, U, gem, in, (blind ? len - 1.6 : len) * extend, GOLD, alpha);
            if (!blind) {
                dazzle(b, cam, L, U, foe, partial, age, i, a0 * (1f - ramp(age, 12f, life)));
            }
        }
    }

    /** A tapering light blade from the gem. */
    private static void gleamBlade(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 gem, Vec3 dir, double len,
                                   int tint, float alpha) {
        // Blades under 0.4 blocks long are skipped; this also drops the early frames while extend
        // is near zero.
        if (len < 0.4 || alpha < 0.01f) return;
        Vec3[] pts = {gem.add(dir.scale(0.25)), gem.add(dir.scale(len * 0.5)), gem.add(dir.scale(len))};
        FxGeometry.ribbon(b, cam, L, U, pts, 0.14f, 1.2f, PEARL, tint, 0.75f * alpha, 0.05f * alpha);
        FxGeometry.ribbon(b, cam, L, U, pts, 0.06f, 0.32f, PEARL, PEARL, 0.95f * alpha, 0.15f * alpha);
    }

    /** Lens flares over a target's eyes, then a few star-glints popping around its face. */
    private static void dazzle(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Entity foe, float partial,
                               float age, int id, float alpha) {
        // The flare opens between ticks 1.8 and 3, then eases down to 45% between ticks 4.5 and 9.
        float flare = ease(ramp(age, 1.8f, 3f)) * (1f - 0.55f * smooth(ramp(age, 4.5f, 9f)));
        if (alpha < 0.01f || flare <= 0) return;
        Vec3 eyes = foe.getEyePosition(partial);
        float headYaw = foe instanceof LivingEntity living ? Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot)
                : foe.getYRot();
        double hr = Math.toRadians(headYaw);
        Vec3 face = new Vec3(-Math.sin(hr), 0, Math.cos(hr));
        Vec3 right = new Vec3(-face.z, 0, face.x);
        // Flare size scales with the larger of the width and height ratios against a 0.6 × 1.8
        // player, clamped to 0.7..2.5.
        float scale = Mth.clamp(Math.max(foe.getBbWidth() / 0.6f, foe.getBbHeight() / 1.8f), 0.7f, 2.5f);
        Vec3 brow = eyes.add(face.scale(foe.getBbWidth() * 0.5 + 0.05));
        Vec3 across = new Vec3(L.x, L.y, L.z);
        Vec3 up = new Vec3(U.x, U.y, U.z);
        float flicker = 0.88f + 0.12f * Mth.sin(age * 1.9f + id * 1.3f);
        for (int side = -1; side <= 1; side += 2) {
            flareCross(b, cam, L, U, brow.add(right.scale(side * 0.12 * scale)), across, up,
                    0.7f * scale * flare * flicker, 0.28f * scale * flare, 0.075f * scale, alpha);
        }
        for (int j = 0; j < GLINTS; j++) {
            // Glint j starts at 3.5 + 1.6j ticks plus up to 0.8 ticks of jitter, and each pops for
            // 3 ticks.
            float start = 3.5f + 1.6f * j + 0.8f * hash(j, id, 12);
            float k = ramp(age, start, start + 3f);
            if (k <= 0 || k >= 1) continue;
            float pop = Mth.sin((float) Math.PI * k);
            Vec3 spot = brow.add(across.scale((hash(j, id, 13) - 0.5) * 0.9 * scale))
                    .add(up.scale((hash(j, id, 14) - 0.4) * 0.45 * scale));
            flareCross(b, cam, L, U, spot, across, up, 0.3f * scale * pop, 0.17f * scale * pop, 0.04f * scale,
                    pop * alpha);
        }
    }

    /** A four-pointed star flare: wide horizontal spikes, shorter vertical ones and a center glow. */
    private static void flareCross(VertexConsumer b, Vec3 cam, Vector3f L, Vector3f U, Vec3 c, Vec3 across, Vec3 up,
                                   float wide, float tall, float width, float alpha) {
        if (alpha < 0.01f || wide < 0.02f) return;
        for (int side = -1; side <= 1; side += 2) {
            FxGeometry.spike(b, cam, L, U, c, c.add(across.scale(side * wide * 1.2)), width * 2.4f, GOLD, GOLD,
                    0.3f * alpha);
            FxGeometry.spike(b, cam, L, U, c, c.add(across.scale(side * wide)), width, PEARL, GOLD, 0.95f * alpha);
            FxGeometry.spike(b, cam, L, U, c, c.add(up.scale(side * tall)), width * 0.8f, PEARL, BLUSH,
                    0.9f * alpha);
        }
        FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, Math.max(width * 3.5f, tall * 0.6f), PEARL, GOLD,
                0.7f * alpha, 12);
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Opacity from the effect's phase and fade, 0 once the phase has run out. */
    private static float glare(float p, float fade) {
        // The phase eats into the visible share quadratically, and the fade is divided by what
        // remains. For example, phase 0.5 gives body 0.75, and fade 0.6 becomes 0.8. Once body is
        // 0.02 or less the result is 0, so a tiny divisor never inflates the opacity.
        float body = 1f - p * p;
        return body > 0.02f ? Math.min(1f, fade / body) : 0f;
    }

    /** Cubic ease-out on a clamped 0..1. */
    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Cubic ease-out: the value rises fast at first and flattens toward 1. For example, 0.5
        // gives 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** Smoothstep on a clamped 0..1. */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** 0 before {@code from}, 1 after {@code to}, linear between. */
    private static float ramp(float t, float from, float to) {
        // Callers always pass from < to; equal bounds would divide by zero.
        return Mth.clamp((t - from) / (to - from), 0f, 1f);
    }

    private static float hash(int index, int cycle, int salt) {
        return SustainKit.hash(index, cycle, salt);
    }

    private static Vec3 forward(float yaw) {
        // Minecraft yaw convention: yaw 0 faces +Z and positive yaw turns toward -X. The yaw is in
        // radians here.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** The horizontal part of {@code d}, normalized; +Z when it has none. */
    private static Vec3 horizontal(Vec3 d) {
        Vec3 flat = new Vec3(d.x, 0, d.z);
        return flat.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /** A horizontal unit vector sideways to {@code d}; +X when {@code d} is vertical. */
    private static Vec3 horizontalSide(Vec3 d) {
        // d × UP = (-d.z, 0, d.x), horizontal by construction. A vertical d gives zero, so +X is
        // used instead.
        Vec3 side = d.cross(UP);
        return side.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /** Two unit vectors perpendicular to {@code d} and to each other. */
    private static Vec3[] perpendicular(Vec3 d) {
        // The helper axis switches from UP to +X when d is near vertical, so the cross product
        // never collapses to zero.
        Vec3 u = d.cross(Math.abs(d.y) < 0.9 ? UP : new Vec3(1, 0, 0)).normalize();
        return new Vec3[]{u, d.cross(u).normalize()};
    }

    private static Vec3 rotateY(Vec3 v, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    /** Quadratic Bézier point. */
    private static Vec3 bezier(Vec3 from, Vec3 ctrl, Vec3 to, double t) {
        double u = 1 - t;
        return from.scale(u * u).add(ctrl.scale(2 * u * t)).add(to.scale(t * t));
    }

    /** Unit tangent of the quadratic Bézier; the chord direction where it degenerates. */
    private static Vec3 bezierTangent(Vec3 from, Vec3 ctrl, Vec3 to, double t) {
        Vec3 d = ctrl.subtract(from).scale(2 * (1 - t)).add(to.subtract(ctrl).scale(2 * t));
        return d.lengthSqr() < 1.0e-8 ? to.subtract(from).normalize() : d.normalize();
    }

    /** The live target, if it exists, isn't the caster, and is within 24 blocks. */
    private static Entity target(Vec3 at) {
        ClientLevel level = Minecraft.getInstance().level;
        int id = FxAbilities.TARGET_ID_LIVE;
        if (level != null && id >= 0 && id != FxAbilities.ANCHOR_ID_LIVE) {
            Entity foe = level.getEntity(id);
            // 576 is 24 squared, so the target must be within 24 blocks of the anchor. A removed
            // entity or the caster itself counts as no target.
            return foe != null && !foe.isRemoved() && !(foe.distanceToSqr(at) > 576.0) ? foe : null;
        }
        return null;
    }

    /** Whether the camera is looking out of {@code body}. */
    private static boolean ownView(Entity body) {
        return body != null && SelfView.hidden(Minecraft.getInstance(), body);
    }

    /** Whether {@code e} is the local player seen from first person. */
    private static boolean ownEyes(Entity e) {
        return e != null && e == Minecraft.getInstance().player && ownView(e);
    }

    /** When {@code near}, fades geometry out as it comes within about a block and a half of the camera. */
    private static float clearOfEye(Vec3 point, Vec3 cam, boolean near) {
        if (!near) return 1f;
        // This is 0 within 0.7 blocks of the camera and rises linearly to 1 at 1.6 blocks.
        return Mth.clamp((float) (point.distanceTo(cam) - 0.7) / 0.9f, 0f, 1f);
    }

    /**
     * A cube of half-size reach around c, used as the frustum cull box.
     */
    private static boolean visible(Vec3 c, double reach) {
        return FxGeometry.visible(c.x - reach, c.y - reach, c.z - reach, c.x + reach, c.y + reach, c.z + reach);
    }

    /**
     * The box around the segment from one point to the other, padded by pad on every side.
     */
    private static boolean visible(Vec3 from, Vec3 to, double pad) {
        return FxGeometry.visible(Math.min(from.x, to.x) - pad, Math.min(from.y, to.y) - pad,
                Math.min(from.z, to.z) - pad, Math.max(from.x, to.x) + pad, Math.max(from.y, to.y) + pad,
                Math.max(from.z, to.z) + pad);
    }

    /** Ground height near {@code nearY}, searching a bit lower then higher; {@code nearY} if none. */
    private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
        // The search tries near the given height, then 5 blocks lower, then 5 higher. If none
        // finds ground, nearY itself is returned, so callers always get a number.
        double y = SustainKit.groundNear(level, x, nearY, z);
        if (Double.isNaN(y)) {
            y = SustainKit.groundNear(level, x, nearY - 5.0, z);
        }
        if (Double.isNaN(y)) {
            y = SustainKit.groundNear(level, x, nearY + 5.0, z);
        }
        return Double.isNaN(y) ? nearY : y;
    }

    /** The caster (if living) plus up to {@code max} living allies within {@code reach}. */
    private static List<LivingEntity> allies(ClientLevel level, Entity body, Vec3 at, double reach, int max) {
        List<LivingEntity> out = new ArrayList<>();
        if (body instanceof LivingEntity self) {
            out.add(self);
        }
        AABB box = new AABB(at.x - reach, at.y - reach, at.z - reach, at.x + reach, at.y + reach, at.z + reach);
        // The box query is trimmed to a true sphere of the given reach, and the body itself is
        // left out because it was already added.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != body && other.isAlive() && isAlly(other)
                        && other.position().distanceToSqr(at) <= reach * reach)) {
            // The size check comes before the add, so the list never exceeds max, the caster
            // included.
            if (out.size() >= max) {
                break;
            }
            out.add(near);
        }
        return out;
    }

    /** Players and owned Pokémon count as allies. */
    private static boolean isAlly(Entity e) {
        // Any player counts, whatever their team. A Pixelmon entity counts only when it has an
        // owner.
        return e instanceof Player || e instanceof AbstractClientEntity mon && mon.getOwnerUUID() != null;
    }

    /** A small tumbling, glinting crystal. */
    private static void flake(VertexConsumer b, Vec3 cam, Vec3 pos, float size, int color, float spin, int id,
                              float alpha) {
        if (alpha < 0.01f) return;
        double a = spin + id * 1.7;
        Vec3 axis = new Vec3(Math.cos(a), Math.sin(a * 1.3 + id), Math.sin(a));
        // The glint swings between 0.55 and 1.0 so tumbling crystals flash.
        float glint = 0.55f + 0.45f * Math.abs(Mth.sin(spin * 1.9f + id * 2.3f));
        // Alpha times glint is capped at 1.
        FxGeometry.plate(b, cam, pos, axis, null, size, size * 0.35f, size * 0.35f, 6, color, PEARL,
                Math.min(1f, alpha * glint));
    }
}
