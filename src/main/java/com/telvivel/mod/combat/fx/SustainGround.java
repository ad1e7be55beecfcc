package com.telvivel.mod.combat.fx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The ground-born sustain effects: <b>Unshakable</b> as roots and bedrock anchored to the real
 * floor, <b>Epicenter</b> as a field of erupting columns, <b>Sandstorm</b> as a swirling storm
 * mass, <b>Guard</b> as strata and rivulets around the body, <b>Bastion</b> as flying buttresses
 * and <b>Fault Collapse</b> as a sinkhole of tipping slabs. All motion is per-frame noise over the
 * {@link SustainKit} hash, so the shapes keep a stable identity without stored state (apart from
 * the bastion brace bookkeeping).
 */
final class SustainGround {
    // ── earth palette ─────────────────────────────────────────────────────────────────────
    private static final int SAND_PALE = 0xFFF7E9C2;
    private static final int SAND      = 0xFFE0C068;
    private static final int OCHRE     = 0xFFA8823E;
    private static final int CLAY      = 0xFFC97B4A;
    private static final int UMBER     = 0xFF5A4028;
    private static final int AMBER     = 0xFFFFB347;
    private static final int HOT       = 0xFFFFE6A8;
    private static final int BASALT    = 0xFF806652;
    private static final int EMBER     = 0xFFE0763A;
    private static final int MOLTEN    = 0xFFFF9A3C;
    private static final int STONE     = 0xFFD9CCB4;
    private static final int STONE_DARK = 0xFF6E6252;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ── Unshakable ────────────────────────────────────────────────────────────────────────
    private static final float CLEAR_OF_OWN_EYES = 1.5f;    // radius kept clear around the viewer's own eyes
    private static final int ROOTS = 6;                     // roots spreading around the feet
    private static final int ROOT_NODES = 6;
    private static final int SHIN_STONES = 5;               // larger stones by the shins
    private static final int KNEE_STONES = 3;               // smaller stones, knee height
    private static final int LASH_NODES = 6;                // the root lashing toward a striker
    private static final int FLUNG = 4;                     // stones flung by the heave
    private static final float ERUPT_RADIUS = 3f;
    private static final float TREMOR_TICKS = 8f;           // the tremor front crossing the ring
    private static final float BLOWOUT_TICKS = 10f;         // jet + ejecta lifetime per blast
    private static final int COLUMNS = 18;                  // epicenter column seats
    private static final int CHUNKS = 5;                    // ejecta per column blowout
    // facet shade ladder around the six column faces
    private static final float[] FACETS = {1f, 0.78f, 0.5f, 0.34f, 0.56f, 0.82f};

    // ── Sandstorm ─────────────────────────────────────────────────────────────────────────
    private static final float STORM_REACH = 6f;
    private static final float GUST_TICKS = 6f;             // a gust front blowing outward per pulse
    private static final int BANDS = 9;                     // swirling wind bands
    private static final int BAND_NODES = 10;
    private static final int DRIFTS = 10;                   // dune drifts on the floor
    private static final int PEBBLES = 9;                   // pebbles riding the wind
    private static final int GRAINS = 22;                   // grain streaks flying the wind
    // ── Guard ─────────────────────────────────────────────────────────────────────────────
    private static final int STRATA = 4;                    // strata bands around the body
    private static final int STRATUM_NODES = 12;
    private static final int RIVULETS = 5;                  // rivulets flowing in to the feet
    private static final int RIVULET_NODES = 6;
    private static final int CHIPS = 5;                     // chips knocked off when struck
    private static final int WAVE_PIECES = 5;               // ridge pieces heaved up behind a struck body
    // ── Bastion ───────────────────────────────────────────────────────────────────────────
    private static final int UPPER_VOUSSOIRS = 4;           // flying-buttress flight, long arm
    private static final int LOWER_VOUSSOIRS = 3;           // flying-buttress flight, relieving arch
    private static final double SPLAY = 0.62;               // buttress splay each side of the brace face
    private static final double OWN_SPLAY = 0.85;           // …wider when seen from the source itself
    private static final double BRACE_REACH = 8.0;          // face the nearest foe within this range
    private static final float REPLANT_TICKS = 8f;          // ticks for the buttresses to re-plant on a new face
    private static final float REPLANT_GAP = 24f;           // never re-plant twice inside this many ticks
    private static final double REPLANT_TURN = 1.0;         // only re-point for a turn wider than this (radians)
    private static final float BRACE_FORGET = 60f;          // brace bookkeeping is dropped after this idle time
    /**
     * Brace bookkeeping keyed by entity id, each entry {face, previous face, changedAt, lastSeen}.
     * The map is static, so it is shared by every body drawn with Bastion. Only brace() reads or
     * writes it, and brace() also prunes it.
     */
    private static final Map<Integer, double[]> BRACES = new HashMap<>(); // {face, previous face, changedAt, lastSeen}
    // cube geometry for {@link #block} — corner indices per face
    private static final int[][] BLOCK_FACES = {{2, 3, 7, 6}, {0, 4, 5, 1}, {1, 5, 7, 3},
            {0, 2, 6, 4}, {0, 1, 3, 2}, {4, 6, 7, 5}};
    private static final float[] BLOCK_SHADE = {1f, 0.2f, 0.8f, 0.45f, 0.55f, 0.35f}; // shade per face
    // ── Fault Collapse ────────────────────────────────────────────────────────────────────
    private static final int SLABS = 5;                     // slabs tipping into the sinkhole
    private static final float SLAB_THICK = 0.07f;          // thin-slab: depth << footprint
    private static final int RUBBLE = 4;                    // rubble stones rolling down the slabs
    private static final float RUBBLE_TICKS = 16f;          // ticks for one rubble fall
    private static final int WEDGES = 3;                    // ridges heaved up toward the body
    private static final int CLODS = 3;                     // clods spilled at the feet
    private static final int STREAMS = 2;                   // strands sinking down the body
    private static final int STREAM_NODES = 6;
    private SustainGround() {}

    /**
     * Unshakable — roots spread over the real floor from the feet, stones sit around the shins and
     * knees when the body is shown, and a struck body heaves a wedge of ground up under a living,
     * non-player striker.
     */
    static void unshakable(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;
        // Covers the root length plus the lashed reach toward a foe, so the visibility test
        // doesn't cull a lash still on screen.
        double span = girth * 0.5 + 2.6 * scale + 4.0; // widest geometry: the roots and the lashed reach
        if (!FxGeometry.visible(at.x - span, at.y - 2.0, at.z - span, at.x + span, at.y + tall + 2.0, at.z + span)) return;
        float hold = f.strength(), ending = f.ending();
        // One floor read is shared by the roots and the lash, so both sit on the same floor.
        double floor = floorUnder(f, at.x, at.y, at.z, at.y); // ONE floor read feeds the roots AND the lash
        roots(f, at, floor, girth, tall, scale, hold, ending);
        if (f.bodyShown()) bedrock(f, at, girth, tall, scale, hold, ending);
        float hit = struck(f);
        // The striker is only looked up while the hurt flash lasts.
        LivingEntity foe = hit > 0 ? striker(body) : null;
        if (foe != null) heave(f, at, floor, girth, tall, scale, hold, hit, foe);
    }

    // ── the root system ───────────────────────────────────────────────────────────────────
    /**
     * Roots riding the real floor: each root samples the floor at its middle and at its tip and
     * lerps between them, forks once from its third node, and ends in a heap of earth at the tip.
     */
    private static void roots(SustainFrame f, Vec3 at, double floor, float girth, float tall, float scale,
                                     float hold, float ending) {
        int salt = f.body().getId();
        // On the source's own screen the roots start outside the eye-clearance radius at the
        // floor.
        double start = f.bodyShown() ? girth * 0.38 // the roots leave from the body's flanks
                : Math.max(girth * 0.38, clearAtFloor(tall));
        // as the effect ends the arches sink and the roots flicker
        float sink = 1f - 0.75f * ending;
        float crack = ending * (0.5f + 0.5f * Mth.sin(f.clock() * 2.1f));
        float alpha = hold * (1f - 0.45f * crack);
        if (alpha < 0.02f) return;
        for (int i = 0; i < ROOTS; i++) {
            double heading = i * (Math.PI * 2 / ROOTS) + (hash(i, salt, 1) - 0.5) * 0.7;
            double length = (1.5 + 0.8 * hash(i, salt, 2)) * scale * (1f - 0.45f * ending);
            double bend = (hash(i, salt, 3) - 0.5) * 0.9;
            double arch = (0.22 + 0.14 * hash(i, salt, 4)) * scale * sink;
            // floor samples at the middle and at the tip of the root
            double midFloor = floorAt(f, at, heading + bend * 0.25, start + length * 0.5, floor);
            double tipFloor = floorAt(f, at, heading + bend, start + length, floor);
            Vec3[] pts = new Vec3[ROOT_NODES];
            for (int k = 0; k < ROOT_NODES; k++) {
                double t = k / (double) (ROOT_NODES - 1);
                double r = start + length * t;
                double a = heading + bend * t * t; // straight out, curling toward the tip
                // The ground under each node is lerped piecewise: feet to mid sample over the
                // first half, mid to tip sample over the second.
                double ground = t < 0.5 ? Mth.lerp(t * 2, floor, midFloor) : Mth.lerp(t * 2 - 1, midFloor, tipFloor);
                // An arch hump rising from the floor, minus 0.22·t², so the tip dips into the
                // ground. Example at t = 1: ground + 0.05 - 0.22.
                double y = ground + 0.05 + arch * Math.sin(Math.PI * Math.pow(t, 0.8)) - 0.22 * t * t;
                pts[k] = new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r);
            }
            float thick = 0.15f * scale * (0.9f + 0.2f * hash(i, salt, 5));
            limb(f, pts, thick, 0.25f, alpha);
            // a fork branches off the root and reaches out to one side
            double fa = heading + bend * 0.16 + (hash(i, salt, 6) < 0.5 ? -0.6 : 0.6);
            double twig = length * 0.42;
            // The fork leaves from the third node, index 2, so ROOT_NODES must stay at least 3.
            Vec3 fork = pts[2];
            Vec3[] branch = {fork,
                    new Vec3(fork.x + Math.cos(fa) * twig * 0.55, midFloor + 0.05 + arch * 0.6, fork.z + Math.sin(fa) * twig * 0.55),
                    new Vec3(fork.x + Math.cos(fa) * twig, midFloor - 0.15, fork.z + Math.sin(fa) * twig)};
            limb(f, branch, thick * 0.55f, 0.3f, alpha);
            heap(f, pts[ROOT_NODES - 1], tipFloor, heading + bend, scale, sink, alpha); // a heap at the tip, on the tip's floor sample
        }
    }

    /** A low heap of earth on the floor under a root tip, laid along the root's heading. */
    private static void heap(SustainFrame f, Vec3 tip, double ground, double heading, float scale, float sink,
                                    float alpha) {
        Vec3 dir = new Vec3(Math.cos(heading), 0, Math.sin(heading));
        Vec3 across = new Vec3(-dir.z, 0, dir.x);
        Vec3 c = new Vec3(tip.x, ground + 0.01, tip.z); // on the floor under the root tip
        double size = 0.34 * scale;
        FxGeometry.ridgeSpan(f.b(), f.cam(),
                c.subtract(dir.scale(size)), c.add(dir.scale(size * 0.7)),
                across.scale(size), across.scale(size * 0.75),
                UP.scale(0.1 * scale * sink), UP.scale(0.13 * scale * sink), CLAY, UMBER, 0.62f * alpha, 0.62f * alpha);
    }

    /**
     * Stones around the body: a ring at the shins and a smaller, offset ring at the knees. As the
     * effect ends the rings spread out, sink and the stones tilt.
     */
    private static void bedrock(SustainFrame f, Vec3 at, float girth, float tall, float scale,
                                       float hold, float ending) {
        int salt = f.body().getId();
        float loose = ending * ending; // holds tight, then loosens as the effect ends
        float alpha = hold * (0.8f - 0.3f * ending);
        for (int j = 0; j < SHIN_STONES + KNEE_STONES; j++) {
            boolean knee = j >= SHIN_STONES;
            int seats = knee ? KNEE_STONES : SHIN_STONES;
            int seat = knee ? j - SHIN_STONES : j;
            double a = seat * (Math.PI * 2 / seats) + (knee ? 0.6 : 0) + (hash(j, salt, 11) - 0.5) * 0.5;
            double r = girth * (knee ? 0.34 : 0.42) + loose * 0.4 * scale; // loosening, the ring spreads out
            double y = at.y + tall * (knee ? 0.28 : 0.1) - loose * 0.3 * scale; // and sinks
            float bulk = 0.85f + 0.3f * hash(j, salt, 12);
            float hx = (knee ? 0.14f : 0.2f) * scale * bulk;
            float hy = tall * (knee ? 0.1f : 0.12f) * bulk;
            float hz = (knee ? 0.12f : 0.17f) * scale * bulk;
            Vec3 c = new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r);
            FxGeometry.boulder(f.b(), f.cam(), c, hx, hy, hz, 0.38f, salt * 31L + j,
                    a + loose * (hash(j, salt, 13) - 0.5) * 1.6, SAND, UMBER, alpha); // loosening stones tilt
        }
    }

    /**
     * The struck body answers its striker: a root lashes out along the floor toward the foe, then a
     * tilted wedge of ground heaves up in front of the foe and sinks again, throwing stones that
     * arc out and land.
     */
    private static void heave(SustainFrame f, Vec3 at, double floor, float girth, float tall, float scale,
                                     float hold, float hit, LivingEntity foe) {
        Vec3 to = foe.getPosition(f.partialTick());
        double dx = to.x - at.x, dz = to.z - at.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // A foe closer than 0.3 gives no usable direction, and one beyond BRACE_REACH is out of
        // reach, so nothing is drawn.
        if (dist < 0.3 || dist > BRACE_REACH) return; // too close or too far to reach
        Vec3 dir = new Vec3(dx / dist, 0, dz / dist); // toward the foe
        float u = 1f - hit;
        float alpha = Math.max(0.4f, hold) * Math.min(1f, hit * 2.5f);
        double start = f.bodyShown() ? girth * 0.45 : Math.max(girth * 0.45, clearAtFloor(tall));
        // stop short of the foe's body
        double landing = Math.max(start + 0.3, dist - Math.max(0.3, foe.getBbWidth() * 0.5));
        double foeFloor = floorUnder(f, to.x, to.y, to.z, floor);
        // one eased reach down the line
        double run = start + (landing - start) * ease(Math.min(1f, u * 3.5f));
        Vec3[] lash = new Vec3[LASH_NODES];
        for (int k = 0; k < LASH_NODES; k++) {
            double t = k / (double) (LASH_NODES - 1);
            double r = start + (run - start) * t;
            // The lash ground blends from the body's floor to the foe's floor by the fraction of
            // the distance covered.
            double ground = Mth.lerp(Math.min(1.0, r / dist), floor, foeFloor);
            lash[k] = new Vec3(at.x + dir.x * r, ground + 0.05 + 0.14 * scale * Math.sin(Math.PI * t), at.z + dir.z * r);
        }
        limb(f, lash, 0.14f * scale, 0.7f, alpha);
        // The wedge rises over u 0.25..0.43 and sinks over u 0.7..1.
        float up = ease(Mth.clamp((u - 0.25f) / 0.18f, 0f, 1f));
        if (up <= 0f) return;
        // the wedge rises out of the floor at the foe, then sinks back
        float down = Mth.clamp((u - 0.7f) / 0.3f, 0f, 1f);
        float size = Mth.clamp(foe.getBbWidth() * 0.8f, 0.5f, 2f);
        double tilt = 0.45;
        Vec3 axis = dir.scale(Math.cos(tilt)).add(0, -Math.sin(tilt), 0);
        // The wedge starts fully buried, one size below the floor. Fully risen it tops out
        // 0.45·size above the floor, and fully sunk it ends 0.75·size below.
        Vec3 wedge = new Vec3(at.x + dir.x * landing, foeFloor - size + size * 1.45 * up - size * 1.2 * down,
                at.z + dir.z * landing);
        FxGeometry.plate(f.b(), f.cam(), wedge, axis, UP, size, size * 0.4f, size * 0.22f, 5, SAND, SAND_PALE,
                0.82f * alpha);
        // stones thrown from the wedge on ballistic arcs, kept above the floor
        float fly = Mth.clamp((u - 0.3f) / 0.7f, 0f, 1f);
        Vec3 across = new Vec3(-dir.z, 0, dir.x);
        int seed = foe.getId();
        for (int k = 0; k < FLUNG; k++) {
            double spread = (k - 1.5) * 0.55 * (0.4 + fly);
            double d = landing + (0.3 + 1.4 * hash(k, seed, 14)) * fly;
            double y = foeFloor + 0.15 + (1.6 + hash(k, seed, 15)) * fly - 2.4 * fly * fly;
            // Stones are clamped to stay 0.05 above the foe's floor.
            Vec3 c = new Vec3(at.x + dir.x * d + across.x * spread, Math.max(foeFloor + 0.05, y),
                    at.z + dir.z * d + across.z * spread);
            float s = (0.09f + 0.07f * hash(k, seed, 16)) * Math.max(1f, size);
            FxGeometry.boulder(f.b(), f.cam(), c, s, s * 0.8f, s * 0.9f, 0.4f, seed * 17L + k, fly * 5f + k,
                    SAND, UMBER, 0.85f * alpha);
        }
    }

    /**
     * Epicenter — a ring of hexagonal columns planted in the floor around the body. Each pulse sends
     * a tremor front out across the ring that jolts and heats the columns it passes, and one column
     * per pulse blows out with a jet, a puff and flung chunks. As the effect ends the columns sink
     * and cool to basalt.
     */
    static void epicenter(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        boolean own = !f.bodyShown();
        // On the source's own screen the ring starts 1.92 out, clear of the viewer.
        double inner = own ? 1.92 : girth * 0.5 + 0.35;
        double outer = Math.max(3.0, inner + 1.0);
        double span = outer + 1.5;
        if (!FxGeometry.visible(at.x - span, at.y - 2.0, at.z - span, at.x + span, at.y + 5.0, at.z + span)) return;
        float clock = f.clock(), ending = f.ending();
        float gutter = ending * (0.5f + 0.5f * Mth.sin(clock * 1.7f) * Mth.sin(clock * 0.61f + 0.9f));
        float life = f.strength() * (1f - 0.45f * gutter);         // flickers as the effect ends
        float sink = f.strength() * (1f - 0.85f * ending);         // the columns sink as the effect ends
        float front = f.sincePulse() / TREMOR_TICKS;               // the tremor front across the ring
        float blow = f.sincePulse() / BLOWOUT_TICKS;               // per-pulse jet + ejecta lifetime
        double floor = floorUnder(f, at.x, at.y, at.z, at.y);
        int salt = body.getId();
        // The game tick of the last pulse, rounded, so it is the same for every frame of one pulse
        // and the blown column stays fixed. Example: time 1000, partial 0.4 and sincePulse 3.4
        // give 997. The salt term keeps bodies pulsing on the same tick from picking the same
        // column.
        int beat = (int) Math.round((double) f.level().getGameTime() + f.partialTick() - f.sincePulse()) + salt * 7919;
        // one column per pulse blows out
        int blown = blow >= 0f && blow < 1f && ending < 1f ? Math.min(COLUMNS - 1, (int) (hash(beat, salt, 21) * COLUMNS)) : -1;
        for (int i = 0; i < COLUMNS; i++) {
            // 2.399963 rad is the golden angle. Together with the sqrt radius it spreads the
            // columns evenly over the ring's area without clumps.
            double a = i * 2.399963 + salt * 0.37 + (hash(i, salt, 22) - 0.5) * 0.4; // golden-angle spread
            // The sqrt of (i+0.5)/COLUMNS gives equal area per column. Example: column 0 sits
            // about 0.17 of the way out and column 17 about 0.99. The jittered result is clamped
            // back into the ring on the next line.
            double r = inner + (outer - inner) * Math.sqrt((i + 0.5) / COLUMNS) + (hash(i, salt, 23) - 0.5) * 0.25;
            r = Math.min(outer, Math.max(inner, r));
            double cos = Math.cos(a), sin = Math.sin(a);
            double x = at.x + cos * r, z = at.z + sin * r;
            double g = SustainKit.groundNear(f.level(), x, floor, z);
            // No floor was found near this seat, so no column is drawn there.
            if (Double.isNaN(g)) continue;
            float out = (float) ((r - inner) / (outer - inner));   // 0 inner … 1 rim
            float width = 0.25f + 0.1f * hash(i, salt, 24);
            double rest = (0.45 + 0.75 * (1f - out)) * (0.75 + 0.5 * hash(i, salt, 25));
            // Columns on the source's own screen are capped lower.
            if (own) rest = Math.min(rest, 0.7);                   // lower columns on the source's own screen
            // the tremor front: a narrow gaussian band travelling outward
            float passed = (float) ((front * outer - r) / 0.5);
            // Past front 1.25 the band has left the rim, so the jolt is cut to exactly 0 instead
            // of a gaussian tail.
            float jolt = front <= 1.25f ? (float) Math.exp(-(passed * passed)) * (1f - 0.7f * ending) : 0f;
            // the blown column pops up during the first half of the blowout
            float pop = i == blown && blow < 0.5f ? Mth.sin((float) Math.PI * blow / 0.5f) * (1f - ending) : 0f;
            double h = (rest + 0.22 * jolt + (own ? 0.12 : 0.45) * pop) * sink;
            double lean = (0.05 + 0.07 * hash(i, salt, 26)) * h;   // a slight outward lean
            // The base is sunk 0.3 below the floor so uneven ground doesn't show a gap under the
            // column.
            Vec3 base = new Vec3(x, g - 0.3, z);                   // sunk slightly into the floor
            Vec3 top = new Vec3(x + cos * lean, g + h, z + sin * lean);
            float heat = Math.max(jolt, pop);
            // jolted columns glow hot; an ending source cools everything back to basalt
            int crown = FxGeometry.lerpColor(FxGeometry.lerpColor(EMBER, MOLTEN, heat), BASALT, ending);
            int core  = FxGeometry.lerpColor(FxGeometry.lerpColor(MOLTEN, HOT, 0.4f + 0.6f * heat), CLAY, ending);
            int rim   = FxGeometry.lerpColor(FxGeometry.lerpColor(EMBER, MOLTEN, heat), UMBER, ending);
            column(f, base, top, width, hash(i, salt, 27) * Math.PI / 3, BASALT, crown, core, rim,
                    0.78f * life, Math.min(1f, (0.7f + 0.25f * heat) * life));
            upthrust(f, x, g, z, cos, sin, width, sink, life);
            if (i == blown) blowout(f, top, g, cos, sin, width, blow, beat, own, life * (1f - ending));
        }
    }

    /** A hexagonal column — six side faces shaded from foot to crown colour, plus a fan cap
     *  shaded from core to rim. */
    private static void column(SustainFrame f, Vec3 base, Vec3 top, float radius, double yaw,
                                      int foot, int crown, int core, int rim, float alpha, float capAlpha) {
        double[] cx = new double[6], cz = new double[6];
        for (int k = 0; k < 6; k++) {
            double a = yaw + k * (Math.PI * 2 / 6);
            cx[k] = Math.cos(a) * radius;
            cz[k] = Math.sin(a) * radius;
        }
        for (int k = 0; k < 6; k++) {
            int n = (k + 1) % 6;
            // Fixed per-face shading darkens the six sides unevenly, giving a lit look without
            // normals.
            int lo = shade(foot, FACETS[k]), hi = shade(crown, FACETS[k]);
            FxGeometry.quadShaded(f.b(), f.cam(), base.x + cx[k], base.y, base.z + cz[k], lo, alpha,
                    base.x + cx[n], base.y, base.z + cz[n], lo, alpha,
                    top.x + cx[n], top.y, top.z + cz[n], hi, alpha,
                    top.x + cx[k], top.y, top.z + cz[k], hi, alpha);
            // cap fan — the core bright, the rim darker
            FxGeometry.quadShaded(f.b(), f.cam(), top.x, top.y, top.z, core, capAlpha,
                    top.x + cx[k], top.y, top.z + cz[k], rim, capAlpha,
                    top.x + cx[n], top.y, top.z + cz[n], rim, capAlpha,
                    top.x, top.y, top.z, core, capAlpha);
        }
    }

    /** A low ridge of earth pushed up on the outer side of a column, seating it in the floor. */
    private static void upthrust(SustainFrame f, double x, double g, double z, double cos, double sin,
                                        float width, float sink, float life) {
        double off = width + 0.14;
        Vec3 mid = new Vec3(x + cos * off, g + 0.01, z + sin * off);
        Vec3 along = new Vec3(-sin, 0, cos).scale(width * 1.3);      // the ridge crest
        Vec3 flank = new Vec3(cos, 0, sin).scale(0.26);
        Vec3 rise = UP.scale(0.16 * sink);
        float alpha = 0.62f * life;
        // two halves that rise toward the middle and fade out at the ends
        FxGeometry.ridgeSpan(f.b(), f.cam(), mid.subtract(along), mid, flank.scale(0.4), flank, Vec3.ZERO, rise, CLAY, UMBER, 0f, alpha);
        FxGeometry.ridgeSpan(f.b(), f.cam(), mid, mid.add(along), flank, flank.scale(0.4), rise, Vec3.ZERO, CLAY, UMBER, alpha, 0f);
    }

    /**
     * The per-pulse <b>blowout</b> on one column: a tapering jet rising from its top, a puff of hot
     * dust, and chunks flung outward on ballistic arcs that are dropped once they fall below the
     * floor.
     */
    private static void blowout(SustainFrame f, Vec3 top, double ground, double cos, double sin, float width,
                                       float e, int beat, boolean own, float burst) {
        // Below 0.02 nothing would be visible, so drawing is skipped. This includes a fully ended
        // effect, since burst carries (1 - ending).
        if (burst < 0.02f) return;
        float fade = 1f - e;
        float up = Math.min(1f, e * 3f); // the jet reaches full height in the first third
        // Ease-out to full height within the first third of the blowout. Own-screen jets are a
        // third as tall.
        double jet = (own ? 0.5 : 1.5) * (1f - (1f - up) * (1f - up)); // ease-out
        if (jet > 0.05) {
            FxGeometry.cylinder(f.b(), f.cam(), top, top.add(cos * 0.10 * jet, jet, sin * 0.10 * jet),
                    width * (0.95f - 0.35f * e), 0.05f, 7, HOT, OCHRE, 0.75f * fade * burst, 0.2f * fade * burst);
        }
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), top.x, top.y + 0.12, top.z,
                width * (own ? 1.2f : 2.0f), HOT, MOLTEN, 0.5f * fade * burst, 14);
        // ejecta — chunks flung off the top on ballistic arcs
        float t = e * BLOWOUT_TICKS;
        double toss = own ? 0.7 : 1.0;
        double outward = Math.atan2(sin, cos);
        for (int k = 0; k < CHUNKS; k++) {
            double heading = outward + (hash(k, beat, 28) - 0.5) * 1.8;
            double speed = 0.07 + 0.06 * hash(k, beat, 29); // horizontal blocks/tick
            double lift = 0.30 + 0.12 * hash(k, beat, 30);   // launch rise
            // Ballistic height in ticks: rise lift·t, gravity 0.034·t². Example: lift 0.3 peaks
            // near t = 4.4 ticks, about 0.66 blocks up.
            double y = top.y + (lift * t - 0.034 * t * t) * toss;
            // Chunks below the floor are dropped, not clamped to it.
            if (y < ground) continue;
            float s = 0.08f + 0.06f * hash(k, beat, 31);
            Vec3 c = new Vec3(top.x + Math.cos(heading) * speed * t, y + s, top.z + Math.sin(heading) * speed * t);
            FxGeometry.boulder(f.b(), f.cam(), c, s, s * 0.85f, s * 0.9f, 0.4f,
                    beat * 13L + k, t * 0.5 + k, FxGeometry.lerpColor(HOT, CLAY, e), UMBER, 0.9f * burst * (1f - e * e));
        }
    }

    /**
     * Sandstorm — swirling wind bands that blow outward on each pulse, dune drifts on the floor,
     * pebbles and grain streaks riding the wind, and, when the body is shown, a close spiral
     * wrapping it. As the effect ends the swirl calms and the debris settles to the floor.
     */
    static void sandstorm(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        double span = STORM_REACH + 1.5;
        if (!FxGeometry.visible(at.x - span, at.y - 2, at.z - span, at.x + span, at.y + 6, at.z + span)) return;
        float clock = f.clock(), ending = f.ending();
        // as the effect ends the storm flutters
        float flutter = 0.5f + 0.5f * Mth.sin(clock * 1.3f) * Mth.sin(clock * 0.47f + 2.1f);
        float life = f.strength() * (1f - 0.5f * ending * flutter);
        float calm = 1f - 0.65f * ending;
        float gust = gust(f.sincePulse());
        double floor = floorUnder(f, at.x, at.y, at.z, at.y);
        boolean own = !f.bodyShown();
        winds(f, at, floor, clock, life, calm, ending, gust, own);
        drifts(f, at, floor, tall, clock, ending, own);
        debris(f, at, floor, clock, life, calm, ending, own);
        if (!own) mantle(f, at, girth, tall, clock, life, calm); // the close wrap is drawn only when the body is shown
    }

    /**
     * Gust envelope after a pulse: a {@code sin^0.7} hump over {@link #GUST_TICKS}, zero before the
     * first pulse and after the hump. */
    private static float gust(float sincePulse) {
        // A negative sincePulse means no pulse yet, so there is no gust.
        if (sincePulse < 0 || sincePulse >= GUST_TICKS) return 0f;
        // The exponent 0.7 flattens the sine so the gust reaches full strength sooner and lingers.
        return (float) Math.pow(Math.sin(Math.PI * sincePulse / GUST_TICKS), 0.7); // fast build then a slower blow-out
    }

    /**
     * The <b>wind bands</b>: arcs circling the body at jittered heights and radii, each drawn as a
     * wide soft strand with a narrower denser core. A gust pushes every band outward and widens
     * it; as the effect ends the bands flatten toward the floor. On the source's own screen bands
     * at eye height are lifted above the eyes.
     */
    private static void winds(SustainFrame f, Vec3 at, double floor, float clock, float life,
                                     float calm, float ending, float gust, boolean own) {
        int salt = f.body().getId();
        for (int j = 0; j < BANDS; j++) {
            float h = 0.25f + 2.9f * hash(j, salt, 41);
            // On the source's own screen, bands that would cross eye height (0.95..2.35 above the
            // floor) are moved up by 1.45.
            if (own && h > 0.95f && h < 2.35f) h += 1.45f; // lift the band above the eyes
            // As the effect ends the height lerps toward 0.12 above the floor. Example: h = 2 at
            // ending 1 gives 0.8 + 0.12 = 0.92.
            h = h * (1f - 0.6f * ending) + 0.12f * ending; // flatten + settle low as it winds down
            double rest = 2.3 + 3.0 * hash(j, salt, 42);
            if (own) rest = Math.max(rest, 2.6);
            // a gust pushes every band outward together, the first one fully
            double share = (j == 0) ? 1.0 : 0.55 + 0.45 * hash(j, salt, 43);
            // At full gust every band is pushed toward a 5.75 radius. Band 0 always reaches it;
            // the others go only 55..100% of the way.
            double r = rest + (5.75 - rest) * gust * share;
            double lead = clock * (0.10 + 0.05 * hash(j, salt, 44)) * calm + hash(j, salt, 45) * Math.PI * 2;
            double arc = 1.3 + 1.0 * hash(j, salt, 46);               // the angular sweep it spans
            Vec3[] pts = new Vec3[BAND_NODES];
            float[] wide = new float[BAND_NODES], narrow = new float[BAND_NODES], soft = new float[BAND_NODES], dense = new float[BAND_NODES];
            int[] colors = new int[BAND_NODES];
            for (int k = 0; k < BAND_NODES; k++) {
                double t = k / (double) (BAND_NODES - 1);
                double a = lead - arc * t;                             // trails behind the leading edge
                double rr = r + 0.25 * Math.sin(t * 5 + clock * 0.20 + j); // radius wobble down the strand
                double y = floor + h + 0.18 * Math.sin(t * 4.2 + clock * 0.33 + j * 1.7);
                pts[k] = new Vec3(at.x + Math.cos(a) * rr, y, at.z + Math.sin(a) * rr);
                float swell = (float) Math.sin(Math.PI * t);           // full in the middle, quiet tips
                wide[k] = (0.55f + 0.5f * swell) * (0.9f + 0.4f * gust);
                narrow[k] = wide[k] * 0.35f;                           // denser core
                colors[k] = FxGeometry.lerpColor(SAND, SAND_PALE, 0.25f + 0.35f * swell + 0.3f * gust);
                soft[k] = 0.32f * swell * life * (1f + 0.6f * gust);
                dense[k] = 0.60f * swell * life * (1f + 0.4f * gust);
            }
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, wide, colors, soft);
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, narrow, colors, dense);
        }
    }

    /**
     * <b>Dune drifts</b> on the real floor: low ridges lying along the wind at jittered radii,
     * creeping around the body and piling higher as the effect ends. No drift is drawn where no
     * floor is found.
     */
    private static void drifts(SustainFrame f, Vec3 at, double floor, float tall, float clock,
                                      float ending, boolean own) {
        int salt = f.body().getId();
        // On the source's own screen drifts start 0.2 outside the eye-clearance radius at the
        // floor, otherwise 1.4 out.
        double inner = own ? clearAtFloor(tall) + 0.2 : 1.4; // never underfoot
        float alpha = 0.60f * f.strength();
        for (int d = 0; d < DRIFTS; d++) {
            double r = inner + (5.6 - inner) * hash(d, salt, 51);
            double a = hash(d, salt, 52) * Math.PI * 2 + clock * 0.012 * (1f - ending);
            double x = at.x + Math.cos(a) * r, z = at.z + Math.sin(a) * r;
            double g = SustainKit.groundNear(f.level(), x, floor, z);
            if (Double.isNaN(g)) continue; // no floor, no drift
            Vec3 wind = new Vec3(-Math.sin(a), 0, Math.cos(a));   // along the wind
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double len = 0.9 + 0.7 * hash(d, salt, 53);           // deliberately uneven piles
            float rise = (0.12f + 0.08f * hash(d, salt, 54)) * (1f + 0.4f * ending); // piles up as it settles
            Vec3 mid = new Vec3(x, g + 0.01, z);
            FxGeometry.ridgeSpan(f.b(), f.cam(),
                    mid.subtract(wind.scale(len * 0.5)), mid.add(wind.scale(len * 0.5)),
                    out.scale(0.42), out.scale(0.30),
                    UP.scale(rise * 0.6), UP.scale(rise),
                    SAND, OCHRE, alpha, 0.85f * alpha);
        }
    }

    /**
     * The <b>debris</b>: pebbles circling the body at jittered heights, and grain streaks flying
     * with the wind. On the source's own screen pieces at eye height are lifted above the eyes. As
     * the effect ends everything settles to the floor.
     */
    private static void debris(SustainFrame f, Vec3 at, double floor, float clock, float life,
                                      float calm, float ending, boolean own) {
        int salt = f.body().getId();
        double inner = own ? 2.4 : 1.6; // farther out on the source's own screen
        float drop = ending * ending;   // settles into the floor as the effect ends
        for (int k = 0; k < PEBBLES; k++) {
            double r = inner + (5.4 - inner) * hash(k, salt, 61);
            double a = hash(k, salt, 62) * Math.PI * 2 + clock * (0.13 + 0.05 * hash(k, salt, 63)) * calm;
            double h = 0.35 + 2.0 * hash(k, salt, 64);
            // The same eye lift as the wind bands, for pieces at 0.9..2.3 above the floor.
            if (own && h > 0.9 && h < 2.3) h += 1.4; // keep clear of the eyes
            // As drop goes from 0 to 1 each pebble lerps from its flight height down to 0.08 above
            // the floor. Drop is ending squared, so they hold up at first.
            double y = Mth.lerp(drop, floor + h + 0.2 * Math.sin(clock * 0.4 + k), floor + 0.08); // settle all the way down
            float s = 0.07f + 0.06f * hash(k, salt, 65);
            FxGeometry.boulder(f.b(), f.cam(), new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r),
                    s, s * 0.8f, s * 0.9f, 0.35f, salt * 53L + k, clock * 0.4 + k, SAND_PALE, CLAY, 0.85f * life);
        }
        // grain streaks, each trailing along its own circular path
        for (int k = 0; k < GRAINS; k++) {
            double r = inner + (5.7 - inner) * hash(k, salt, 66);
            double speed = (0.17 + 0.06 * hash(k, salt, 67)) * calm;
            double a = hash(k, salt, 68) * Math.PI * 2 + clock * speed;
            double h = 0.20 + 3.0 * hash(k, salt, 69);
            if (own && h > 0.9 && h < 2.3) h += 1.4; // never across the eyes
            double y = Mth.lerp(drop, floor + h, floor + 0.05);  // and every one settles to the floor
            Vec3 head = new Vec3(at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r);
            // The tail lies 1.5 ticks back along the path, so a streak's length grows with its
            // speed and shrinks as the storm calms.
            double back = a - speed * 1.5; // streaks trail the rotation
            Vec3 tail = new Vec3(at.x + Math.cos(back) * r, y, at.z + Math.sin(back) * r);
            FxGeometry.segment(f.b(), f.cam(), f.L(), f.U(), tail, head, 0.035f, SAND_PALE, 0.7f * life);
        }
    }

    /** The <b>close wrap</b>: two sand spirals climbing the body half a turn apart. */
    private static void mantle(SustainFrame f, Vec3 at, float girth, float tall, float clock,
                                      float life, float calm) {
        float scale = girth / 0.6f;
        for (int s = 0; s < 2; s++)
            FxGeometry.spiral(f.b(), f.cam(), at.x, at.y + 0.05, at.z, girth * 0.95f, tall * 1.05f, 1.6f,
                    clock * 0.22f * calm + s * (float) Math.PI, 0.20f * scale, SAND, 0.55f * life, 28, 1f);
    }

    /**
     * Guard — rivulets of earth flowing in over the floor to the feet, strata bands around the
     * shown body, and, when struck, stones knocked off toward the blow and a ridge heaved up
     * behind the body.
     */
    static void groundGuard(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = body.getBbHeight();
        float scale = girth / 0.6f;
        double draw = girth * 0.5 + 2.0 * Math.min(scale, 3f);
        double span = draw + 2.0;
        if (!FxGeometry.visible(at.x - span, at.y - 2.0, at.z - span, at.x + span, at.y + tall + 1.5, at.z + span)) return;
        float clock = f.clock(), ending = f.ending();
        float life = f.strength() * (1f - 0.35f * ending);
        double floor = floorUnder(f, at.x, at.y, at.z, at.y);
        rivulets(f, at, floor, girth, tall, scale, draw, clock, life, ending);
        if (f.bodyShown()) strata(f, at, girth, tall, scale, clock, life, ending); // the strata are drawn only when the body is shown
        float hit = struck(f);
        if (hit > 0f) earthed(f, at, floor, girth, tall, scale, life, hit);
    }

    /**
     * Strata bands stacked up the body: each an open ring sheet with a gap, slowly turning in
     * alternating directions and carrying two small stones. As the effect ends the bands slump,
     * spread out and flake away.
     */
    private static void strata(SustainFrame f, Vec3 at, float girth, float tall, float scale, float clock,
                                      float life, float ending) {
        int salt = f.body().getId();
        int[] tones = {CLAY, SAND, OCHRE, SAND_PALE};
        double band = tall * 0.8 / STRATA;
        for (int s = 0; s < STRATA; s++) {
            double slump = ending * ending * (0.15 + 0.12 * s) * tall;
            double y = at.y + band * (s + 0.5) - slump;
            double r = girth * (0.56 + 0.06 * (hash(s, salt, 71) - 0.5)) + 0.08 * scale * ending;
            double gap = 0.9 + 0.5 * hash(s, salt, 72);
            double from = hash(s, salt, 73) * Math.PI * 2 + clock * 0.01 * (s % 2 == 0 ? 1 : -1);
            double sweep = Math.PI * 2 - gap;
            Vec3[] pts = new Vec3[STRATUM_NODES];
            Vec3[] sides = new Vec3[STRATUM_NODES];
            float[] half = new float[STRATUM_NODES];
            int[] colors = new int[STRATUM_NODES];
            float[] alphas = new float[STRATUM_NODES];
            for (int k = 0; k < STRATUM_NODES; k++) {
                double t = k / (double) (STRATUM_NODES - 1);
                double a = from + sweep * t;
                double wobble = 1.0 + 0.07 * Math.sin(a * 3.0 + s * 1.9);
                pts[k] = new Vec3(at.x + Math.cos(a) * r * wobble, y + 0.04 * tall * Math.sin(a * 2.0 + s),
                        at.z + Math.sin(a) * r * wobble);
                sides[k] = UP;
                // The opacity ramps up over the first and last sixth of the ring, so the gap has
                // soft edges.
                float ends = (float) Math.min(1.0, Math.min(t, 1.0 - t) * 6.0); // fades in at both ends of the ring
                // Each node flakes independently once its hash falls below 0.85·ending. At ending
                // 1, about 85% of the nodes drop to 0.12 alpha.
                float flake = hash(s * 32 + k, salt, 74) < ending * 0.85f ? 0.12f : 1f; // flakes away as the effect ends
                half[k] = (float) (band * 0.5);
                colors[k] = tones[s % tones.length];
                alphas[k] = 0.62f * life * ends * flake;
            }
            FxGeometry.sheet(f.b(), f.cam(), pts, sides, half, colors, alphas);
            for (int e = 0; e < 2; e++) {
                double a = from + sweep * (0.3 + 0.45 * e);
                float p = (0.05f + 0.03f * hash(s * 4 + e, salt, 75)) * scale;
                Vec3 c = new Vec3(at.x + Math.cos(a) * r * 1.05, y, at.z + Math.sin(a) * r * 1.05);
                FxGeometry.boulder(f.b(), f.cam(), c, p, p * 0.8f, p, 0.35f, salt * 41L + s * 4 + e, a, SAND_PALE,
                        UMBER, 0.75f * life * (1f - ending * ending));
            }
        }
    }

    /**
     * Rivulets curling in over the real floor from the outer radius to the feet, widening as they
     * arrive, with two pebbles riding each one inward. As the effect ends they shorten and dry up.
     */
    private static void rivulets(SustainFrame f, Vec3 at, double floor, float girth, float tall, float scale,
                                        double draw, float clock, float life, float ending) {
        int salt = f.body().getId();
        double inner = f.bodyShown() ? girth * 0.5 : Math.max(girth * 0.5, clearAtFloor(tall));
        // The rivulets shorten as the effect ends but always stay at least 1 block long.
        double outer = Math.max(inner + 1.0, draw * (1f - 0.4f * ending));
        float width = 0.28f * Math.min(scale, 2.5f);
        float dry = 1f - 0.6f * ending;
        for (int i = 0; i < RIVULETS; i++) {
            double heading = i * (Math.PI * 2 / RIVULETS) + (hash(i, salt, 81) - 0.5) * 0.8;
            double curl = 0.6 + 0.3 * hash(i, salt, 82);
            double outFloor = floorAt(f, at, heading + curl, outer, floor);
            Vec3[] pts = new Vec3[RIVULET_NODES];
            for (int k = 0; k < RIVULET_NODES; k++) {
                double t = k / (double) (RIVULET_NODES - 1);
                double r = outer + (inner - outer) * t;
                double a = heading + curl * (1.0 - t) * (1.0 - t);
                pts[k] = new Vec3(at.x + Math.cos(a) * r, Mth.lerp(t, outFloor, floor) + 0.02, at.z + Math.sin(a) * r);
            }
            for (int k = 0; k < RIVULET_NODES - 1; k++) {
                float t0 = k / (float) (RIVULET_NODES - 1);
                float t1 = (k + 1) / (float) (RIVULET_NODES - 1);
                Vec3 along = pts[k + 1].subtract(pts[k]);
                double len = Math.sqrt(along.x * along.x + along.z * along.z);
                // Skips a segment with no horizontal length, which would have no side direction.
                if (len < 1e-4) continue;
                Vec3 side = new Vec3(-along.z / len, 0, along.x / len);
                float w0 = width * (0.7f + 0.6f * t0);
                float w1 = width * (0.7f + 0.6f * t1);
                float a0 = 0.65f * life * dry * Math.min(1f, t0 * 4f + 0.15f);
                float a1 = 0.65f * life * dry * Math.min(1f, t1 * 4f + 0.15f);
                FxGeometry.ridgeSpan(f.b(), f.cam(), pts[k], pts[k + 1], side.scale(w0), side.scale(w1),
                        UP.scale(w0 * 0.4), UP.scale(w1 * 0.4), FxGeometry.lerpColor(OCHRE, SAND_PALE, t0),
                        OCHRE, a0, a1);
            }
            // pebbles carried inward along the rivulet
            for (int g = 0; g < 2; g++) {
                // The phase loops 0..1 along the rivulet. The two pebbles are half a loop apart.
                float t = Mth.frac(clock * 0.03f * dry + g * 0.5f + hash(i, salt, 83));
                float slot = t * (RIVULET_NODES - 1);
                // The clamp keeps k0+1 inside the array when slot reaches the last node.
                int k0 = Math.min(RIVULET_NODES - 2, (int) slot);
                Vec3 c = pts[k0].lerp(pts[k0 + 1], slot - k0).add(0, width * 0.45, 0);
                float s = width * 0.5f;
                FxGeometry.boulder(f.b(), f.cam(), c, s, s * 0.75f, s * 0.9f, 0.35f, salt * 67L + i * 2 + g,
                        clock * 0.2 + g, SAND_PALE, CLAY, 0.8f * life * dry * Math.min(1f, t * 5f));
            }
        }
    }

    /**
     * The struck Guard answers: chips are knocked off the shown body toward the blow with a dust
     * puff, and a ridge of earth heaves up on the far side, moving out from the body as the hurt
     * flash runs out.
     */
    private static void earthed(SustainFrame f, Vec3 at, double floor, float girth, float tall, float scale,
                                       float life, float hit) {
        // earthed() is only reached when struck() is above 0, and struck() is non-zero only for a
        // LivingEntity.
        LivingEntity living = (LivingEntity) f.body();
        int salt = living.getId();
        // The tick the current hurt began. It is constant across one blow, so the chip layout and
        // fallback heading stay the same for that blow.
        long started = f.level().getGameTime() - (living.hurtDuration - living.hurtTime);
        int blow = (int) started;
        DamageSource source = living.getLastDamageSource();
        Entity from = source == null ? null : source.getDirectEntity();
        // toward the attacker, or a stable random heading per blow
        double toward = from != null && from != living ? Math.atan2(from.getZ() - at.z, from.getX() - at.x)
                : hash(blow, salt, 91) * Math.PI * 2;
        float u = 1f - hit;
        float alpha = Math.min(1f, hit * 2f) * Math.max(0.4f, life);
        if (f.bodyShown()) {
            Vec3 c = new Vec3(at.x + Math.cos(toward) * girth * 0.58, at.y + tall * 0.5,
                    at.z + Math.sin(toward) * girth * 0.58);
            for (int k = 0; k < CHIPS; k++) {
                double a = toward + (hash(k, blow, 92) - 0.5) * 1.6;
                double d = (0.2 + 1.3 * hash(k, blow, 93)) * u * scale;
                // A chip rises with u and falls with u². The floor clamp below keeps it resting on
                // the ground.
                double y = c.y + 0.9 * hash(k, blow, 94) * u * scale - 1.6 * u * u * scale;
                float s = (0.06f + 0.05f * hash(k, blow, 95)) * scale;
                FxGeometry.boulder(f.b(), f.cam(),
                        new Vec3(c.x + Math.cos(a) * d, Math.max(floor + s, y), c.z + Math.sin(a) * d), s, s * 0.8f,
                        s * 0.9f, 0.4f, started * 7L + k, a + u * 4f, SAND, UMBER, 0.85f * alpha);
            }
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), c.x, c.y, c.z, (0.35f + 0.5f * u) * scale, SAND_PALE, OCHRE,
                    0.45f * hit, 14);
        }
        // a ridge heaved up on the far side from the blow
        double away = toward + Math.PI;
        double start = f.bodyShown() ? girth * 0.5 : Math.max(girth * 0.5, clearAtFloor(tall));
        float reachScale = Math.min(scale, 2.5f);
        double r = start + (0.3 + 1.8 * ease(u)) * reachScale;
        double g = floorAt(f, at, away, r, floor);
        float rise = 0.24f * reachScale * (1f - 0.7f * u);
        double halfArc = 0.5;
        Vec3 prev = null;
        float prevRise = 0f;
        Vec3 prevOut = null;
        for (int k = 0; k <= WAVE_PIECES; k++) {
            double a = away - halfArc + 2.0 * halfArc * k / WAVE_PIECES;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 pt = new Vec3(at.x + out.x * r, g + 0.02, at.z + out.z * r);
            // A sin hump over the pieces, so the ridge is 0 high at both ends of the arc and
            // highest behind the body.
            float here = rise * Mth.sin((float) Math.PI * k / WAVE_PIECES);
            if (prev != null) {
                FxGeometry.ridgeSpan(f.b(), f.cam(), prev, pt, prevOut.scale(0.3 * reachScale),
                        out.scale(0.3 * reachScale), UP.scale(prevRise), UP.scale(here), SAND, OCHRE,
                        0.7f * alpha, 0.7f * alpha);
            }
            prev = pt;
            prevOut = out;
            prevRise = here;
        }
    }

    /**
     * Bastion — two flying buttresses planted on the floor either side of a brace face, each a
     * stepped stone pier with a capstone and a leaning spire, carrying an upper and a lower arch
     * flight of voussoirs in to the body. The brace faces the blow, else the nearest foe, else
     * the body's facing; when the face turns the old buttresses sink while the new ones rise over
     * {@link #REPLANT_TICKS}. As the effect ends the voussoirs fall loose one by one and the spires
     * topple.
     */
    static void bastion(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.6f, body.getBbWidth());
        float tall = Math.max(0.9f, body.getBbHeight());
        float s = Mth.clamp(girth / 0.6f, 1f, 2.5f);
        boolean own = !f.bodyShown();
        double pierR = girth * 0.5 + 0.9 + 0.5 * s; // pier setback from the body
        // On the source's own screen the piers stand outside the eye-clearance sphere plus margin.
        // Example: s = 1 gives at least 1.5 + 0.3 + 1.2 = 3.0 blocks.
        if (own) pierR = Math.max(pierR, CLEAR_OF_OWN_EYES + 0.3 * s + 1.2); // farther out on the source's own screen
        double span = pierR + 0.6 * s + 1.0; // piers + leaning spires
        if (!FxGeometry.visible(at.x - span, at.y - 2, at.z - span, at.x + span, at.y + tall + 1.5, at.z + span)) return;
        double floor = floorUnder(f, at.x, at.y, at.z, at.y); // ONE read feeds the piers and the fallen grains
        float hit = struck(f);
        // identifies the current blow, seeding the grains shaken loose by it
        int blow = 0;
        // The game tick the current hurt began: hurtDuration - hurtTime ticks have passed since
        // the blow. It stays constant for the whole blow, so grain seeds stay fixed. With no hit
        // it stays 0.
        if (hit > 0f && body instanceof LivingEntity le)
            blow = (int) (f.level().getGameTime() - (le.hurtDuration - le.hurtTime));
        double[] brace = brace(f, body, at, hit, own); // {face, previous face, changedAt, lastSeen}
        // Re-plant progress is 0 at the moment the face changed and reaches 1 after REPLANT_TICKS,
        // eased. It drives both the rise of the new face and the sinking of the old one.
        float planted = ease(Mth.clamp((float) ((f.clock() - brace[2]) / REPLANT_TICKS), 0f, 1f));
        float strength = f.strength();
        double splay = own ? OWN_SPLAY : SPLAY;
        int salt = body.getId();
        for (int sd = 0; sd < 2; sd++) {
            double off = (sd == 0 ? -splay : splay) + (hash(sd, salt, 102) - 0.5) * 0.12;
            int seed = salt * 7 + sd;
            // the current face rises across the re-plant while the previous face sinks
            buttress(f, at, floor, brace[0] + off, girth, tall, s, own, pierR,
                    planted * strength, hit, blow, seed);
            // The previous face is drawn only during the crossfade, with the complementary lift.
            // It carries no load, so it never sags or sheds grains.
            if (planted < 1f)
                buttress(f, at, floor, brace[1] + off, girth, tall, s, own, pierR,
                        (1f - planted) * strength, 0f, blow, seed);
        }
    }

    /**
     * Per-body brace bookkeeping. The target faces the blow while struck, else the nearest foe
     * within {@link #BRACE_REACH}, else the body's facing. The face only moves when there is a
     * threat (or on the source's own screen), the turn exceeds {@link #REPLANT_TURN} and the last
     * move is more than {@link #REPLANT_GAP} ticks old; the old face is kept for the crossfade.
     * Entries idle longer than {@link #BRACE_FORGET} are dropped.
     */
    private static double[] brace(SustainFrame f, Entity body, Vec3 at, float hit, boolean own) {
        float clock = f.clock();
        // The blow direction wins while struck. Otherwise the nearest foe found within BRACE_REACH
        // is used.
        Vec3 from = hit > 0f && body instanceof LivingEntity le ? blowFrom(le, f.partialTick()) : null;
        if (from == null) {
            List<LivingEntity> foes = SustainKit.foesNear(f.level(), body, at, BRACE_REACH, 1);
            if (!foes.isEmpty()) from = foes.get(0).getPosition(f.partialTick());
        }
        double dx = from == null ? 0 : from.x - at.x;
        double dz = from == null ? 0 : from.z - at.z;
        // A threat needs a source more than 0.01 blocks away horizontally. A source at the body
        // itself has no usable direction, so the body's facing is used instead.
        boolean threat = dx * dx + dz * dz > 0.0001;
        double target = threat ? Math.atan2(dz, dx) : facing(body, f.partialTick(), own);
        double[] held = BRACES.get(body.getId());
        if (held == null) {
            // A first sighting starts with changedAt REPLANT_TICKS in the past. Then planted is
            // already 1 and the buttresses appear fully set, with no rise and no crossfade from a
            // second face.
            held = new double[]{target, target, clock - REPLANT_TICKS, clock};
            BRACES.put(body.getId(), held);
        } else {
            // the clock went backwards: treat the current face as fully planted
            if (clock < held[2]) held[2] = clock - REPLANT_TICKS;
            // All three gates must pass to re-point: a threat (or the source's own screen), a turn
            // wider than REPLANT_TURN once wrapped into -π..π, and more than REPLANT_GAP ticks
            // since the last move. This stops the brace from flickering between nearby foes.
            if ((threat || own) && Math.abs(wrap(target - held[0])) > REPLANT_TURN && clock - held[2] > REPLANT_GAP) {
                held[1] = held[0];
                held[0] = target;
                held[2] = clock;
            }
            held[3] = clock;
        }
        // Prunes on every call and uses the absolute difference, so a clock jump either way drops
        // stale entries. The current body's entry survives because held[3] was just set to clock.
        BRACES.values().removeIf(v -> Math.abs(clock - v[3]) > BRACE_FORGET);
        return held;
    }

    /**
     * One flying buttress: a stepped pier rising out of the floor at {@code pierR} along angle
     * {@code a}, a capstone and a spire that topples as the effect ends, and two arch flights in
     * to the body. {@code lift} raises the whole buttress out of the floor.
     */
    private static void buttress(SustainFrame f, Vec3 at, double floor, double a, float girth, float tall, float s,
                                        boolean own, double pierR, float lift, float load, int blow, int seed) {
        if (lift < 0.01f) return;
        float ending = f.ending();
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        double px = at.x + out.x * pierR, pz = at.z + out.z * pierR;
        double g = floorUnder(f, px, floor, pz, floor);
        double height = Math.max(tall * 0.42, 0.45 * s) * (0.94 + 0.12 * hash(seed, 0, 103));
        double spire = 0.5 * s;
        // sunk below the floor until lifted, and sinking again as the effect ends
        double base = g - 0.1 - (1f - lift + 0.9f * ending * ending) * (height + spire);
        float stone = 0.85f * Math.min(1f, lift * 1.5f) * (1f - 0.25f * ending);
        Vec3 lean = out.scale(-0.1 * s); // the pier leans in toward the body
        Vec3 foot = new Vec3(px, base, pz);
        Vec3 plinth = foot.add(0, 0.14 * s, 0);
        Vec3 setOff = new Vec3(px, base + height * 0.55, pz).add(lean.scale(0.55));
        Vec3 top = new Vec3(px, base + height, pz).add(lean);
        block(f, foot, plinth, out, 0.3f * s, 0.36f * s, STONE, STONE_DARK, stone);
        block(f, plinth, setOff, out, 0.21f * s, 0.27f * s, STONE, STONE_DARK, stone);
        block(f, setOff.add(out.scale(-0.05 * s)), top, out, 0.17f * s, 0.2f * s, STONE, STONE_DARK, stone);
        Vec3 cap = top.add(0, 0.07 * s, 0);
        block(f, top, cap, out, 0.2f * s, 0.24f * s, SAND_PALE, STONE_DARK, stone);
        // the spire topples outward as the effect ends
        float topple = ease(Mth.clamp((ending - 0.4f) / 0.35f, 0f, 1f));
        Vec3 rake = UP.scale(Math.cos(topple * 1.5)).add(out.scale(Math.sin(topple * 1.5)));
        FxGeometry.shard(f.b(), f.cam(), cap, cap.add(rake.scale(spire)), 0.14f * s, STONE, SAND_PALE,
                stone * (1f - 0.5f * topple));
        double wallR = girth * 0.5 + 0.03;
        double mid = at.y + tall * 0.5;
        Vec3 upperSpring = top.add(out.scale(-0.18 * s)).add(0, -0.1 * s, 0);
        Vec3 upperWall = new Vec3(at.x + out.x * wallR, at.y + tall * 0.74, at.z + out.z * wallR);
        flyer(f, at, mid, floor, out, upperSpring, upperWall, UPPER_VOUSSOIRS, 1f, s, own, lift, stone, load, blow, seed);
        Vec3 lowerSpring = setOff.add(out.scale(-0.24 * s)).add(0, -0.06 * s, 0);
        Vec3 lowerWall = new Vec3(at.x + out.x * wallR, at.y + tall * 0.4, at.z + out.z * wallR);
        flyer(f, at, mid, floor, out, lowerSpring, lowerWall, LOWER_VOUSSOIRS, 0.8f, s, own, lift, stone, load, blow,
                seed + 977);
    }

    /**
     * One arch flight of {@code count} voussoirs along a quadratic curve from the pier's spring to
     * the body, the last one a larger keystone. The voussoirs set in order as the buttress rises,
     * sag under {@code load}, and fall loose as the effect ends. When shown on others a pad sits
     * where the arch meets the body; under load, grains drop from the joints.
     */
    private static void flyer(SustainFrame f, Vec3 at, double mid, double floor, Vec3 out, Vec3 spring, Vec3 wall,
                                     int count, float size, float s, boolean own, float lift, float stone, float load,
                                     int blow, int seed) {
        double run = spring.distanceTo(wall);
        if (run < 0.3) return;
        float ending = f.ending();
        Vec3 bow = new Vec3(Mth.lerp(0.18, spring.x, wall.x), wall.y + 0.04 * run, Mth.lerp(0.18, spring.z, wall.z));
        // The mortar half-gap is 0.03·s blocks turned into curve parameter by dividing by the
        // flight length. Example: s = 1 and run 1.5 give 0.02.
        double half = 0.03 * s / run; // half the mortar gap between voussoirs, in curve parameter
        float halfW = 0.15f * s * size;
        float halfH = 0.13f * s * size;
        for (int i = 0; i < count; i++) {
            // Each voussoir sets in order as lift passes its own threshold, 0.5 + 0.4·i/count, and
            // takes 0.12 of lift to set. Example with count 4: voussoir 0 sets over lift 0.5..0.62
            // and voussoir 3 over 0.8..0.92.
            float set = Mth.clamp((lift - 0.5f - 0.4f * i / count) / 0.12f, 0f, 1f);
            float loose = loosened(i, count, ending);
            float alpha = stone * set * (1f - loose);
            if (alpha < 0.02f) continue;
            // The gap is trimmed only at inner joints, so the first voussoir still starts at the
            // spring and the last still reaches the wall.
            double t0 = (double) i / count + (i > 0 ? half : 0);
            double t1 = (double) (i + 1) / count - (i < count - 1 ? half : 0);
            // The sag peaks at the middle of the flight, following sin over the voussoir's
            // mid-parameter, and scales with load.
            double sag = 0.07 * s * load * Math.sin(Math.PI * (t0 + t1) * 0.5);
            Vec3 shift = out.scale(0.3 * s * loose)
                    .add(0, -1.4 * s * loose * loose - sag + 0.25 * s * (1f - set), 0);
            Vec3 p0 = bezier(spring, bow, wall, t0).add(shift);
            Vec3 p1 = bezier(spring, bow, wall, t1).add(shift);
            // A voussoir with either end inside the eye sphere is skipped entirely, not clipped.
            if (!clearOfEyes(own, at, mid, p0, p1, s)) continue;
            boolean key = i == count - 1;
            float grow = key ? 1.18f : 1f;
            block(f, p0, p1, UP, halfW * grow, halfH * grow, key ? SAND_PALE : STONE, STONE_DARK, alpha);
        }
        if (!own) {
            float loose = loosened(count - 1, count, ending);
            // The pad appears only after lift passes 0.9, once the arch has reached the body.
            float set = Mth.clamp((lift - 0.9f) / 0.1f, 0f, 1f);
            Vec3 pad = wall.add(out.scale(0.05 * s)).add(0, -1.2 * s * loose * loose, 0);
            FxGeometry.plate(f.b(), f.cam(), pad, out, UP, 0.27f * s * size, 0.08f * s * size, 0.03f * s * size, 6,
                    FxGeometry.lerpColor(STONE, SAND_PALE, load), SAND_PALE, 0.85f * stone * set * (1f - loose));
        }
        if (load <= 0f) return;
        // grains shaken from the joints, falling toward the floor
        float u = 1f - load;
        for (int i = 1; i < count; i++) {
            // Joints whose neighbouring voussoir has mostly fallen away shed no grains.
            if (loosened(i, count, ending) > 0.5f) continue;
            Vec3 joint = bezier(spring, bow, wall, (double) i / count);
            float grain = (0.05f + 0.04f * hash(i, blow, seed)) * s;
            // Grains fall 3·u² blocks below the joint. Example: at u = 0.5 that is 0.75 blocks.
            double y = joint.y - halfH - 3.0 * u * u;
            // Grains that would sink into the floor are dropped rather than clamped.
            if (y < floor + grain) continue;
            double drift = 0.4 * u * hash(i, blow, seed + 1);
            Vec3 c = new Vec3(joint.x + out.x * drift, y, joint.z + out.z * drift);
            if (!clearOfEyes(own, at, mid, c, c, s)) continue;
            FxGeometry.boulder(f.b(), f.cam(), c, grain, grain * 0.8f, grain * 0.9f, 0.4f,
                    blow * 13L + seed * 7L + i, u * 4.0 + i, SAND_PALE, STONE_DARK,
                    0.85f * stone * Math.min(1f, load * 2f));
        }
    }

    /** How far voussoir {@code i} has fallen loose (0..1); the keystone goes first. */
    private static float loosened(int i, int count, float ending) {
        // The keystone (i = count-1) starts loosening once ending passes 0.05. Each voussoir
        // nearer the pier starts 0.15 later, and each takes 0.3 of ending to fall. Example with
        // count 4 and ending 0.5: the keystone is at 1 and voussoir 0 is at (0.5 - 0.05 -
        // 0.45)/0.3 = 0.
        return Mth.clamp((ending - 0.05f - (count - 1 - i) * 0.15f) / 0.3f, 0f, 1f);
    }

    /**
     * Where the last blow came from: the direct attacker's position, else the damage source's
     * position, or {@code null} when there is no damage source.
     */
    private static Vec3 blowFrom(LivingEntity le, float partialTick) {
        DamageSource source = le.getLastDamageSource();
        if (source == null) return null;
        Entity direct = source.getDirectEntity();
        if (direct != null && direct != le) return direct.getPosition(partialTick);
        return source.getSourcePosition();
    }

    /** Body facing as a horizontal angle; the body yaw for others, the head yaw on the source's own screen. */
    private static double facing(Entity body, float partialTick, boolean own) {
        float yaw = !own && body instanceof LivingEntity le
                ? Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot)
                : Mth.rotLerp(partialTick, body.yRotO, body.getYRot());
        // MC yaw 0 faces +Z. Adding π/2 turns it into the x/z heading used with cos and sin, so
        // yaw 0 gives (0, 1), which is +Z.
        return Math.toRadians(yaw) + Math.PI / 2; // MC yaw → horizontal unit angle
    }

    private static double wrap(double a) {
        // Wraps an angle into -π..π so turn sizes compare correctly across the seam.
        return Math.atan2(Math.sin(a), Math.cos(a));
    }

    /**
     * Fault Collapse — a ring of slabs tipping into a sinkhole around the feet with rubble rolling
     * down them; when the body is shown, ridges heave in toward it, clods sit at its feet and
     * strands sink down it into the floor. As the effect ends the slabs flatten back and everything
     * fades.
     */
    static void faultCollapse(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float girth = Math.max(0.5f, body.getBbWidth());
        float tall = Math.max(0.6f, body.getBbHeight());
        float s = Mth.clamp(girth / 0.6f, 0.85f, 3f);
        boolean own = !f.bodyShown();
        double inner = girth * 0.5 + 0.1;
        if (own) inner = Math.max(inner, clearAtFloor(tall)); // on the source's own screen: keep clear of the eyes
        double outer = inner + 0.85 * s;
        double pad = outer + 1.0;
        if (!FxGeometry.visible(at.x - pad, at.y - 2, at.z - pad, at.x + pad, at.y + tall + 1.0, at.z + pad)) return;
        double ownFloor = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        // When the body hovers more than 1.5 above the floor, or none is found, the sinkhole sits
        // at the feet.
        double floor = Double.isNaN(ownFloor) || at.y - ownFloor > 1.5 ? at.y : ownFloor; // far above the floor → at the feet
        float settle = Mth.clamp((f.ending() - 0.4f) / 0.6f, 0f, 1f);
        // The collapse holds until ending 0.4, then releases on a smoothstep curve up to ending 1.
        float release = settle * settle * (3f - 2f * settle); // smoothstep
        int seed = body.getId();
        double turn = hash(0, seed, 111) * Math.PI * 2;
        sinkhole(f, at, floor, inner, outer, s, turn, release, seed);
        rubble(f, at, floor, inner, outer, s, turn, release, seed);
        if (own) return;
        buried(f, at, floor, girth, tall, s, turn, release, seed);
        swallowed(f, at, floor, girth, tall, s, release, seed);
    }

    /** The slabs, each tipping down from its outer lip into the hole. */
    private static void sinkhole(SustainFrame f, Vec3 at, double floor,
                                        double inner, double outer, float s, double turn, float release, int seed) {
        float alpha = 0.85f * f.strength() * (1f - 0.7f * release);
        if (alpha < 0.02f) return;
        // Each slab takes 80% of its share of the ring's circumference at the mid-radius.
        float half = (float) (Math.PI * (inner + outer) * 0.5 / SLABS * 0.8);
        for (int i = 0; i < SLABS; i++) {
            Vec3[] slab = slab(at, floor, inner, outer, s, turn, release, seed, i);
            block(f, slab[0], slab[1], UP, half * (0.85f + 0.2f * hash(i, seed, 115)),
                    SLAB_THICK * s, SAND, UMBER, alpha);
        }
    }

    /** One slab's two edge centres: the outer lip just above the floor and the inner edge dropped
     *  into the hole; both flatten back as {@code release} grows. Shared by {@link #sinkhole} and
     *  {@link #rubble}. */
    private static Vec3[] slab(Vec3 at, double floor, double inner, double outer, float s,
                                      double turn, float release, int seed, int i) {
        double a = turn + i * (Math.PI * 2 / SLABS) + (hash(i, seed, 112) - 0.5) * 0.3;
        double cos = Math.cos(a), sin = Math.sin(a);
        double lip = outer - 0.12 * s * hash(i, seed, 113);
        // The inner edge drops 0.30..0.46·s and flattens to 0 as release reaches 1.
        double drop = (0.30 + 0.16 * hash(i, seed, 114)) * s * (1f - release);
        return new Vec3[]{
                new Vec3(at.x + cos * lip, floor + 0.05 + 0.05 * s * (1f - release), at.z + sin * lip),
                new Vec3(at.x + cos * inner, floor - drop, at.z + sin * inner)};
    }

    /**
     * Rubble rolling down a random slab each cycle, from the lip toward the inner edge,
     * accelerating and tumbling on the way.
     */
    private static void rubble(SustainFrame f, Vec3 at, double floor, double inner,
                                      double outer, float s, double turn, float release, int seed) {
        float alpha = 0.85f * f.strength() * (1f - release);
        if (alpha < 0.02f) return;
        for (int k = 0; k < RUBBLE; k++) {
            // The stones are staggered by RUBBLE_TICKS/RUBBLE, 4 ticks each, so they don't land
            // together.
            float run = f.clock() + k * (RUBBLE_TICKS / RUBBLE);   // staggers the stones
            int cycle = Mth.floor(run / RUBBLE_TICKS);
            // The fractional cycle position. Each new cycle picks a fresh slab from the hash.
            float t = (run / RUBBLE_TICKS) - cycle;                // 0 at the lip → 1 at the inner edge
            // The min guards against a hash of exactly 1 giving index SLABS.
            int i = Math.min(SLABS - 1, (int) (hash(k, cycle, 116) * SLABS));
            Vec3[] slab = slab(at, floor, inner, outer, s, turn, release, seed, i);
            Vec3 down = slab[1].subtract(slab[0]);
            double flat = Math.sqrt(down.x * down.x + down.z * down.z);
            // A slab with no horizontal run has no across direction, so it is skipped.
            if (flat < 1e-4) continue;
            Vec3 across = new Vec3(-down.z / flat, 0, down.x / flat);
            float size = (0.07f + 0.05f * hash(k, cycle, 117)) * s;
            // Starts 8% down the slab and speeds up quadratically.
            double u = 0.08 + 0.92 * t * t;                        // accelerating down the slope
            Vec3 c = slab[0].add(down.scale(u))
                    .add(across.scale((hash(k, cycle, 118) - 0.5) * 0.6 * s))
                    .add(0, 0.07f * s + size * 0.7, 0);
            FxGeometry.boulder(f.b(), f.cam(), c, size, size * 0.8f, size * 0.9f, 0.4f,
                    seed * 31L + k * 977L + cycle, t * 5.0 + k, SAND_PALE, CLAY,
                    alpha * Math.min(1f, t * 6f));         // quick fade-in at the lip
        }
    }

    /**
     * Ridges of earth heaving in from outside toward the feet, rising as they arrive, and clods
     * sitting at the feet that spread out and sink as the effect ends.
     */
    private static void buried(SustainFrame f, Vec3 at, double floor, float girth, float tall,
                                      float s, double turn, float release, int seed) {
        float alpha = 0.8f * f.strength() * (1f - 0.8f * release);
        if (alpha < 0.02f) return;
        double rise = Math.min(tall * 0.24, 0.9 * s) * (1f - 0.75f * release);
        double reach = girth * 0.5 + 0.7 * s;
        for (int i = 0; i < WEDGES; i++) {
            double a = turn + Math.PI / 5 + i * (Math.PI * 2 / WEDGES) + (hash(i, seed, 119) - 0.5) * 0.4;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 across = new Vec3(-out.z, 0, out.x);
            Vec3 tail = new Vec3(at.x + out.x * reach, floor + 0.02, at.z + out.z * reach);
            Vec3 foot = new Vec3(at.x + out.x * girth * 0.2, floor + 0.02, at.z + out.z * girth * 0.2);
            FxGeometry.ridgeSpan(f.b(), f.cam(), tail, foot, across.scale(0.22 * s),
                    across.scale(0.34 * s), UP.scale(0.06 * s), UP.scale(rise), CLAY, UMBER, 0.5f * alpha, alpha);
        }
        for (int c = 0; c < CLODS; c++) {
            double a = turn + c * (Math.PI * 2 / CLODS) + (hash(c, seed, 120) - 0.5) * 0.6;
            double r = girth * 0.42 + release * 0.5 * s;   // spreads out as the effect ends
            float size = (0.10f + 0.05f * hash(c, seed, 121)) * s;
            Vec3 clod = new Vec3(at.x + Math.cos(a) * r, floor + size * (0.6f - release), at.z + Math.sin(a) * r);
            FxGeometry.boulder(f.b(), f.cam(), clod, size, size * 0.75f, size * 0.9f, 0.4f,
                    seed * 59L + c, a + release * 2.0, CLAY, UMBER, 0.85f * f.strength() * (1f - release));
        }
    }

    /**
     * Strands of sand sinking from mid-body down into the floor, swaying and tapering in, with
     * bands of density flowing down them.
     */
    private static void swallowed(SustainFrame f, Vec3 at, double floor, float girth, float tall,
                                         float s, float release, int seed) {
        float life = f.strength() * (1f - 0.45f * f.ending()) * (1f - release);
        if (life < 0.02f) return;
        float clock = f.clock();
        double top = at.y + tall * 0.6;
        for (int j = 0; j < STREAMS; j++) {
            double a = hash(j, seed, 122) * 0.8 + j * Math.PI + seed * 0.37; // opposite sides of the body
            Vec3[] pts = new Vec3[STREAM_NODES];
            float[] w0 = new float[STREAM_NODES], w1 = new float[STREAM_NODES];
            int[] cs = new int[STREAM_NODES];
            float[] a0 = new float[STREAM_NODES], a1 = new float[STREAM_NODES];
            for (int k = 0; k < STREAM_NODES; k++) {
                float t = k / (float) (STREAM_NODES - 1);
                double r = girth * 0.56 * (1 - 0.3 * t * t);             // tapers in toward the floor
                double sway = a + 0.22 * Math.sin(t * 3.0 + clock * 0.11 + j * 2);
                pts[k] = new Vec3(at.x + Math.cos(sway) * r, Mth.lerp(t, top, floor - 0.15), at.z + Math.sin(sway) * r);
                float band = 0.5f + 0.5f * Mth.sin((float) (Math.PI * 2) * (t * 2.2f - clock * 0.09f)); // bands flowing down
                float fade = Math.min(1f, t * 5f + 0.1f);
                w0[k] = (0.2f + 0.16f * t) * s;
                w1[k] = w0[k] * 0.4f;
                cs[k] = FxGeometry.lerpColor(SAND_PALE, SAND, t);
                a0[k] = 0.45f * life * (0.6f + 0.4f * band) * fade;
                a1[k] = 0.8f * life * (0.45f + 0.55f * band) * fade;
            }
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, w0, cs, a0);
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, w1, cs, a1);
        }
    }

    /**
     * A shaded box spanning a→b, {@code halfW} wide across {@code up} and {@code halfH} thick; each
     * face is shaded between {@code dark} and {@code color}. Skipped when faint or degenerate.
     */
    private static void block(SustainFrame f, Vec3 a, Vec3 b, Vec3 up, float halfW, float halfH,
                              int color, int dark, float alpha) {
        if (alpha < 0.01f) return;
        Vec3 dir = b.subtract(a);
        // A zero-length spine has no direction, so the box is skipped.
        if (dir.lengthSqr() < 1e-8) return;
        dir = dir.normalize();
        Vec3 side = dir.cross(up);
        // When the spine runs parallel to up the cross product vanishes, so the x axis is crossed
        // instead to get any perpendicular.
        if (side.lengthSqr() < 1e-6) side = dir.cross(new Vec3(1, 0, 0)); // spine parallel to up: any side
        Vec3 w = side.normalize().scale(halfW);
        // h is perpendicular to both the spine and w, completing the box frame.
        Vec3 h = w.cross(dir).normalize().scale(halfH);
        Vec3[] p = {
                a.subtract(w).subtract(h), a.add(w).subtract(h), // a corners 0 1
                a.subtract(w).add(h), a.add(w).add(h),           // a corners 2 3
                b.subtract(w).subtract(h), b.add(w).subtract(h), // b corners 4 5
                b.subtract(w).add(h), b.add(w).add(h)            // b corners 6 7
        };
        for (int fc = 0; fc < 6; fc++) {
            int c = FxGeometry.lerpColor(dark, color, BLOCK_SHADE[fc]);
            int[] q = BLOCK_FACES[fc];
            FxGeometry.quadShaded(f.b(), f.cam(),
                    p[q[0]].x, p[q[0]].y, p[q[0]].z, c, alpha,
                    p[q[1]].x, p[q[1]].y, p[q[1]].z, c, alpha,
                    p[q[2]].x, p[q[2]].y, p[q[2]].z, c, alpha,
                    p[q[3]].x, p[q[3]].y, p[q[3]].z, c, alpha);
        }
    }

    /** Quadratic Bézier through (a, control, b). */
    private static Vec3 bezier(Vec3 a, Vec3 control, Vec3 b, double t) {
        double u = 1 - t;
        return a.scale(u * u).add(control.scale(2 * u * t)).add(b.scale(t * t));
    }

    /** On the source's own screen, whether both points lie outside a sphere around the eyes;
     *  always true when seen by others. */
    private static boolean clearOfEyes(boolean own, Vec3 at, double mid, Vec3 p0, Vec3 p1, float s) {
        if (!own) return true;
        double clear = CLEAR_OF_OWN_EYES + 0.2 * s;
        // Squared distances avoid a square root. Both ends must lie outside the sphere.
        return p0.distanceToSqr(at.x, mid, at.z) >= clear * clear && p1.distanceToSqr(at.x, mid, at.z) >= clear * clear;
    }

    /**
     * 0..1 remaining hurt flash of a living body ({@code hurtTime} over {@code hurtDuration},
     * interpolated by the partial tick); 0 when not hurt.
     */
    private static float struck(SustainFrame f) {
        if (f.body() instanceof LivingEntity le && le.hurtTime > 0)
            return Mth.clamp((le.hurtTime - f.partialTick()) / Math.max(1, le.hurtDuration), 0f, 1f);
        return 0f;
    }

    private static LivingEntity striker(Entity body) {
        if (!(body instanceof LivingEntity le)) return null;
        DamageSource source = le.getLastDamageSource();
        // Only a living, non-player direct attacker other than the body itself, and still alive,
        // counts as a striker.
        return source != null && source.getDirectEntity() instanceof LivingEntity foe
                && !(foe instanceof Player) && foe != le && foe.isAlive() ? foe : null;
    }

    /**
     * A tapering limb along a polyline — cylinders shrinking toward {@code tipShare} of the base
     * thickness, shaded from sand to ochre — with a soft amber glow along it.
     */
    private static void limb(SustainFrame f, Vec3[] pts, float thick, float tipShare, float alpha) {
        int n = pts.length - 1;
        for (int k = 0; k < n; k++) {
            float t0 = (float) k / n, t1 = (float) (k + 1) / n;
            // The radius shrinks linearly from thick down to tipShare·thick at the last point.
            FxGeometry.cylinder(f.b(), f.cam(), pts[k], pts[k + 1],
                    thick * (1f - (1f - tipShare) * t0), thick * (1f - (1f - tipShare) * t1), 5,
                    FxGeometry.lerpColor(SAND, OCHRE, t0), FxGeometry.lerpColor(SAND, OCHRE, t1), 0.78f * alpha, 0.7f * alpha);
        }
        glow(f, pts, thick * 5f, thick * 2f, AMBER, 0.32f * alpha, 0.14f * alpha);
    }

    /** A soft strand along a polyline with one colour, width and alpha lerped from the first to
     *  the last point. */
    private static void glow(SustainFrame f, Vec3[] pts, float w0, float w1, int color, float a0, float a1) {
        int n = pts.length;
        float[] w = new float[n];
        int[] cs = new int[n];
        float[] al = new float[n];
        for (int k = 0; k < n; k++) {
            // A single point would divide by zero, so it takes t = 0.
            float t = n == 1 ? 0f : k / (float) (n - 1);
            w[k] = w0 + (w1 - w0) * t;
            cs[k] = color;
            al[k] = a0 + (a1 - a0) * t;
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, w, cs, al);
    }

    /** Ground height near a point, or {@code fallback} when none is found. */
    private static double floorUnder(SustainFrame f, double x, double nearY, double z, double fallback) {
        double y = SustainKit.groundNear(f.level(), x, nearY, z);
        return Double.isNaN(y) ? fallback : y;
    }

    /** Ground height at distance {@code r} along {@code angle} from {@code at}, searched near
     *  {@code floor} and falling back to it. */
    private static double floorAt(SustainFrame f, Vec3 at, double angle, double r, double floor) {
        return floorUnder(f, at.x + Math.cos(angle) * r, floor, at.z + Math.sin(angle) * r, floor);
    }

    /** Horizontal distance at which a floor point lies {@link #CLEAR_OF_OWN_EYES} from the body's
     *  mid-height. */
    private static double clearAtFloor(float tall) {
        double half = tall * 0.5;
        // Example: tall 1.8 gives half 0.9 and sqrt(2.25 - 0.81) = 1.2. A body 3 tall or more
        // gives 0.
        return Math.sqrt(Math.max(0, CLEAR_OF_OWN_EYES * CLEAR_OF_OWN_EYES - half * half));
    }

    private static float ease(float t) {
        // Cubic ease-out: ease(0.5) = 0.875 and ease(1) = 1.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** Darkens a colour toward black by factor {@code k}. */
    private static int shade(int color, float k) {
        // k = 1 keeps the colour and k = 0 gives opaque black.
        return FxGeometry.lerpColor(0xFF000000, color, k);
    }

    private static float hash(int index, int cycle, int salt) {
        return SustainKit.hash(index, cycle, salt);
    }
}
