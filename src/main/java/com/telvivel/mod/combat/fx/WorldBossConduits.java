/*
 * Draws a world boss arena's conduit network from a simulation stepped once per client tick.
 * tickInner drops cached state when the level or arena offset changes, builds geometry lazily,
 * syncs the surge view, keeps a Net matched to the arena's serial and types, and steps it. Each
 * frame renderFog records all quads into FOG, ADD and INK under a quad budget and replays FOG;
 * render then replays ADD, and renderInk replays INK and clears the recorded flag, so the three
 * must run in that order. gaHush and gaSurge lapse unless repeated within two ticks; a throwable
 * in tick or renderFog sets disabled, which nothing here clears.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.logging.LogUtils;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.joml.Matrix4f;

public final class WorldBossConduits {

    // ---- budget -----------------------------------------------------------------------------

    /** Quad budget; once exhausted, further quads are refused and {@code exceeded} is set. */
    static final class Budget {
        /**
         * Quads granted since the last reset; Net.draw reads it before and after each pass to
         * measure how many quads each conduit used.
         */
        int used;
        /**
         * The cap that take checks. Net.draw moves it between passes so different layers get
         * different shares of one running count, and reset sets it back.
         */
        int limit;
        /**
         * Stays true once set until reset, or until Net.draw clears it by hand before a pass whose
         * overflow it wants to check on its own.
         */
        boolean exceeded;

        /**
         * Called at the start of a recorded frame (CAP_TOTAL for BUDGET, CAP_SURGE for
         * SURGE_BUDGET) before any quad is offered.
         */
        void reset(int cap) {
            used = 0;
            limit = cap;
            exceeded = false;
        }

        /**
         * Quads calls this once per four vertices. With limit 2 the first two calls return true,
         * the third returns false and sets exceeded, and used stays at 2, so every later call
         * keeps refusing.
         */
        boolean take() {
            if (used >= limit) {
                exceeded = true;
                return false;
            }
            used++;
            return true;
        }
    }
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Package-visible colour blended into nexus crowns, blooms, gem ray tips, the COIL rider's
     * spike and the HELIX motif's bars.
     */
    static final int GOLD = 0xFFFFCF5A;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * DARK_RIM, DARK_GLOW and DARK_INK replace the style palette for any style whose rider is INK
     * (see dark); DARK_INK is only drawn into the INK buffer.
     */
    private static final int DARK_RIM = 0xFFE6DAFF;
    private static final int DARK_GLOW = 0xFF6A56FF;
    private static final int DARK_INK = 0xFF07040A;
    private static final double V0 = 0.4;
    private static final double BEAT0 = 36.0;
    private static final double NET_SPEED = 1.15;
    private static final double IGNITE_SPEED = 1.1;
    private static final int IGNITE_GEM = 20;
    private static final int DRAIN_TICKS = 100;
    private static final double DRAIN_GEM = 20.0;
    private static final double DRAIN_RUN_FROM = 6.0;
    private static final double DRAIN_RUN_TO = 80.0;
    private static final double FLARE_FROM = 80.0;
    private static final double FLARE_TO = 100.0;
    /**
     * Health fraction at or below which levels marks a non-draining conduit as guttering, unless
     * its surge weight is above 0.5.
     */
    private static final double GUTTER_HP = 0.10;
    /**
     * record fades the old net over the same 10 ticks (literal 10.0), so its alpha reaches zero
     * just as tickInner drops it.
     */
    private static final int NEW_SERIAL_FADE = 10; // ticks an old net keeps ticking after being replaced
    private static final int LATE_FORWARD = 200;
    private static final int MAX_FORWARD = 400;
    /**
     * Floors for hpIntensity, hpGathered and hpBeam: the intensity, gathered-energy and beam
     * scales never fall below these at low health.
     */
    private static final double I_FLOOR = 0.62;
    private static final double G_FLOOR = 0.40;
    private static final double B_FLOOR = 0.70;
    private static final double NODE = 0.75;
    private static final int MAX_NODES = 9;
    private static final double UNDER_W = 2.4;
    private static final double UNDER_A = 0.40;
    private static final double RIVER_STEP = 1.0;
    private static final double RIVER_GLOW_STEP = 2.0;
    private static final double RIVER_HW = 1.25;
    private static final double RIVER_HW_K = 0.012;
    private static final double RIVER_A = 0.85;
    private static final double RIVER_LO = 0.55;
    private static final double RIVER_HOT = 0.45;
    private static final double CUR_LO = 0.20;
    private static final double TUBE_W = 4.4;
    private static final double TUBE_W_K = 0.05;
    private static final double TUBE_A = 0.55;
    private static final double TUBE_LIFT = 0.60;
    private static final double BED_HW = 2.2;
    private static final double BED_A = 0.34;
    private static final double BED_K = 0.45;
    private static final double NET_STEP = 2.0;
    private static final double NET_GLOW_STEP = 3.0;
    private static final double NET_HW = 1.1;
    private static final double NET_A = 0.85;
    private static final double NET_TUBE_W = 4.4;
    private static final double NET_TUBE_A = 0.65;
    private static final double NET_BED_A = 0.30;
    private static final double CUR_WAVE = 5.0;
    private static final double SEAM_W = 2.6;
    private static final double SEAM_W_K = 0.03;
    private static final double SEAM_A = 0.65;
    private static final double SEAM_HOT_W = 0.9;
    private static final double SEAM_HOT_A = 0.95;
    private static final double SEAM_LIFT = 0.35;
    private static final double SEAM_TOP = 78.6;
    private static final double GEM_HALO_R = 2.6;
    private static final double GEM_HALO_A = 0.45;
    private static final double PYLON_Y = 76.5;
    private static final double PYLON_R = 4.8;
    private static final double PYLON_R_MAX = 6.5;
    private static final double PYLON_A = 0.34;
    private static final double STAR_UP = 3.2;
    private static final double STAR_DOWN = 2.6;
    private static final double STAR_SIDE = 1.5;
    private static final double STAR_HW = 0.16;
    private static final double CROWN_R = 2.3;
    private static final double CROWN_T = 0.55;
    private static final double CROWN_A = 0.95;
    private static final double CROWN_SOFT_R = 2.8;
    private static final double CROWN_SOFT_T = 2.2;
    private static final double CROWN_SOFT_A = 0.40;
    private static final int SHOCK_LIFE = 16;
    private static final int IGNITE_SHOCK_LIFE = 22;
    private static final double BEAM_Y0 = 80.0;
    private static final double BEAM_TOP = 320.0;
    /**
     * Beam column sample heights, packed tighter near the deck at 80; beamYs keeps the ones below
     * the live top and appends the top itself.
     */
    private static final double[] BEAM_YS = {80, 81, 83, 86, 91, 100, 114, 134, 162, 200, 250, 320};
    private static final double BEAM_CORE_W = 3.6;
    private static final double BEAM_CORE_W_K = 0.02;
    private static final double BEAM_CORE_A = 1.0;
    private static final double BEAM_IN_W = 9.0;
    private static final double BEAM_IN_A = 0.9;
    private static final double BEAM_COR_W = 20.0;
    private static final double BEAM_COR_W_TOP = 32.0;
    private static final double BEAM_COR_A = 0.7;
    private static final double BEAM_HALO_W = 44.0;
    private static final double BEAM_HALO_A = 0.18;
    private static final double BEAM_BODY_W = 24.0;
    private static final double BEAM_BODY_A = 0.85;
    private static final double BEAM_BODY_K = 0.4;
    private static final double BEAM_FADE_FROM = 150.0;
    private static final double BEAM_FADE_TO = 320.0;
    private static final double BEAM_FOOT_CORE = 1.5;
    private static final double BEAM_FOOT_INNER = 3.0;
    private static final double BEAM_FOOT_CORONA = 8.0;
    private static final double BEAM_FOOT_BODY = 12.0;
    private static final double BEAM_FOOT_HALO = 16.0;
    private static final double BEAM_RISE_FROM = 2.0;
    private static final double BEAM_RISE_TO = 16.0;
    private static final double BEAM_FALL_FROM = 4.0;
    private static final double BEAM_FALL_TO = 34.0;
    private static final double PKT_T = 30.0;
    private static final double PKT_LEN0 = 6.0;
    private static final double PKT_LEN1 = 26.0;
    /**
     * Camera distances: lodStep switches its multiplier at 48 and 96; riders and beam motifs
     * beyond 140 are skipped; past 48 particle riders draw every other particle and flood nodes
     * spread out.
     */
    private static final double LOD_NEAR = 48.0;
    private static final double LOD_MID = 96.0;
    private static final double LOD_FAR = 140.0;
    /**
     * Quad caps: each conduit gets a 1600-quad share in Net.draw, the shared ring, trunk and nexus
     * pass gets 1450 more, and 4000 bounds the whole frame.
     */
    private static final int CAP_CHANNEL = 1600;
    private static final int CAP_NETWORK = 1450;
    private static final int CAP_TOTAL = 4000;
    /**
     * Surge front timing in GA time: it leaves at 22, reaches the path end 36 units later eased by
     * SURGE_POW, and trunk floods then advance 2.8 blocks per unit.
     */
    private static final double SURGE_LEAVE = 22.0;
    private static final double SURGE_RUN = 36.0;
    private static final double SURGE_POW = 1.35;
    private static final double SURGE_V_RING = 6.0;
    private static final double SURGE_V_TRUNK = 2.8;
    /**
     * Flood strip node spacing in blocks, and its half-widths for plain and overcharged surges.
     */
    private static final double FLOOD_NODE = 2.25;
    private static final double FLOOD_HW = 0.70;
    private static final double FLOOD_HW_OVER = 1.05;
    private static final double FLOOD_BAND_SPEED = 2.2;
    /**
     * Separate quad cap for the surge floods; record switches all three buffers to SURGE_BUDGET
     * around the surge so it cannot use up the nets' quads.
     */
    private static final int CAP_SURGE = 520;
    private static final double CROWN_SPIN = 0.15;
    private static final double CARRIER_FROM = 40.0;
    private static final double CARRIER_TO = 150.0;
    private static final double CARRIER_STRENGTH = 0.6;
    private static final int GA_RENEW = 2;
    private static final double GA_BEAM_MUL = 1.5;
    private static final double GA_BEAM_MUL_OVER = 2.2;
    private static final double GA_BEAM_W = 0.50;
    private static final double GA_BEAM_W_OVER = 0.90;
    private static final double GA_DRAIN_FROM = 20.0;
    private static final double GA_DRAIN_TO = 80.0;
    private static final double GA_DRAIN_EVERY = 6.0;
    private static final double GA_DRAIN_FALL = 14.0;
    private static final double GA_DRAIN_STRENGTH = 1.2;
    private static final double GA_DRAIN_STRENGTH_OVER = 1.5;
    /**
     * Values of Net.phase; the Net code compares against the literals 0, 1 and 2 for the same
     * states.
     */
    private static final int DORMANT = 0;
    private static final int LIT = 1;
    private static final int FALL = 2;

    /**
     * Per-type look. {@code hot} is the spark tint; {@code core} the pulse core; {@code tail}
     * how far a comet tail trails behind its head; {@code hw} the half-width.
     */
    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core, int glow, int deep, int bed, int beamBody,
            int tube, double speed, double tail, double hw, Rider rider, Motif motif, int every, int gaMul) {
    }

    /** per-conduit particle rider. */
    private enum Rider { HOOP, EMBERS, WEAVE, BOLT, LEAVES, RIME, CHEVRON, BUBBLES, DUNE, GUST, RUNE, PROCESSION, RUBBLE, WISPS, COIL, INK, GLINT, TWINKLE }

    /**
     * Beam decoration per style, switched on in drawBeamMotif; Rider instead picks what travels
     * along the conduit path.
     */
    private enum Motif { HOOPS, FLAMES, SPIRAL, BOLTS, VINE, SHARDS, RINGS, BUBBLES, SAND, GUSTS, RUNES, PROCESSION, RUBBLE, WISPS, HELIX, ECLIPSE, GLINTS, TWINKLES }

    /**
     * Look per conduit type name, in Style component order (body, bodyA, cur, curA, river, hot,
     * core, glow, deep, bed, beamBody, tube, speed, tail, hw, rider, motif, every, gaMul).
     * conduitOf rejects names missing here, so such a type never appears in a Net or Surge. every
     * is comets per beat (2 for bug), and gaMul scales carrier rate and rider particles while that
     * type surges.
     */
    private static final Map<String, Style> STYLES = Map.ofEntries(
        Map.entry("normal",   new Style(-858432, 0.86F, -3896, 0.9F, -994160, -1, -593700, -2569050, -4678050, -10396854, -11976923, -1650536, 1.0, 4.5, 0.92, Rider.HOOP,      Motif.HOOPS,      1, 2)),
        Map.entry("fire",     new Style(-42476, 0.88F, -20416, 0.95F, -34266, -3124, -24512, -1552338, -1552338, -9952236, -10739694, -693975, 1.1, 5.8, 1.0, Rider.EMBERS,    Motif.FLAMES,     1, 3)),
        Map.entry("water",    new Style(-15038721, 0.88F, -9645825, 0.95F, -12932865, -1639425, -10697473, -13987866, -13987866, -15581081, -15713956, -13394187, 0.9, 7.0, 1.04, Rider.WEAVE,     Motif.SPIRAL,     1, 1)),
        Map.entry("electric", new Style(-11750, 0.86F, -2400, 0.95F, -8118, -1, -3990, -871906, -871906, -9678835, -10467572, -406216, 1.45, 3.9, 0.62, Rider.BOLT,     Motif.BOLTS,      1, 1)),
        Map.entry("grass",    new Style(-12793036, 0.88F, -4915334, 0.9F, -10035126, -852008, -7348118, -12607937, -12607937, -14924004, -15122663, -11090619, 0.8, 5.2, 0.92, Rider.LEAVES,   Motif.VINE,      1, 2)),
        Map.entry("ice",      new Style(-8397569, 0.86F, -4920065, 0.9F, -10696449, -1, -2820353, -9123606, -12932896, -13346199, -15252647, -10106634, 0.7, 4.5, 0.88, Rider.RIME,      Motif.SHARDS,     1, 2)),
        Map.entry("fighting", new Style(-56264, 0.88F, -26000, 0.95F, -46534, -5928, -34232, -3657174, -3657174, -10873326, -11529200, -1490893, 1.3, 2.9, 0.96, Rider.CHEVRON,  Motif.RINGS,      1, 2)),
        Map.entry("poison",   new Style(-6673166, 0.88F, -1923329, 0.9F, -4825857, -266241, -1328902, -6668600, -6668600, -12248230, -12773296, -5615383, 0.7, 4.5, 1.08, Rider.BUBBLES,  Motif.BUBBLES,   1, 3)),
        Map.entry("ground",   new Style(-2057676, 0.88F, -8054, 0.92F, -870320, -3380, -1523086, -5734338, -5734338, -11847397, -12373224, -2842296, 1.0, 4.5, 0.92, Rider.DUNE,     Motif.SAND,       1, 2)),
        Map.entry("flying",   new Style(-7100161, 0.86F, -3878657, 0.9F, -8087809, -1, -1774849, -7430416, -10588448, -12630164, -14341031, -7824903, 1.35, 7.8, 0.8, Rider.GUST,     Motif.GUSTS,      1, 2)),
        Map.entry("psychic",  new Style(-50536, 0.88F, -20266, 0.92F, -40274, -2822, -15651, -2074982, -2074982, -10213819, -10935747, -893530, 0.85, 3.9, 0.8, Rider.RUNE,     Motif.RUNES,      1, 2)),
        Map.entry("bug",      new Style(-5319654, 0.88F, -1114230, 0.9F, -3612624, -327726, -2824628, -7363032, -7363032, -12563950, -13024752, -5126100, 1.15, 3.2, 0.64, Rider.PROCESSION, Motif.PROCESSION, 2, 2)),
        Map.entry("rock",     new Style(-4413824, 0.88F, -467808, 0.88F, -3101588, -2858, -2507144, -6979772, -6979772, -12371682, -12897765, -4679076, 0.75, 3.9, 0.92, Rider.RUBBLE,   Motif.RUBBLE,     1, 2)),
        Map.entry("ghost",    new Style(-8758017, 0.88F, -4148993, 0.9F, -8099585, -593409, -2700550, -8494392, -8494392, -13095846, -13490352, -8296983, 0.7, 8.4, 0.92, Rider.WISPS,    Motif.WISPS,      1, 3)),
        Map.entry("dragon",   new Style(-12695809, 0.88F, -6379777, 0.92F, -9802497, -725249, -5336321, -10865448, -10865448, -14149791, -14412714, -10267153, 1.05, 5.8, 0.72, Rider.COIL,     Motif.HELIX,      1, 2)),
        Map.entry("dark",     new Style(-15332812, 0.92F, -6656769, 0.95F, -8762113, -1385217, -5997313, -10867512, -10867512, -16317430, -14413488, -9808129, 0.8, 6.5, 1.0, Rider.INK,      Motif.ECLIPSE,    1, 2)),
        Map.entry("steel",    new Style(-2695438, 0.86F, -2300161, 0.9F, -5720352, -1, -1775370, -6774596, -9535826, -12302252, -13880763, -6181423, 1.4, 3.9, 0.5, Rider.GLINT,    Motif.GLINTS,     1, 2)),
        Map.entry("fairy",    new Style(-27444, 0.88F, -14108, 0.9F, -33600, -1283, -11544, -1145678, -2072418, -9749680, -10934721, -491590, 0.9, 4.5, 0.8, Rider.TWINKLE,  Motif.TWINKLES,   1, 3))
    );

    /**
     * Level whose state is cached; tickInner compares by identity and clears geometry, nets and
     * surge when it changes.
     */
    private static Level seenLevel;
    /**
     * Conduit layout built once per level and arena offset; null means not built yet, or not
     * buildable when geometryFailed is set.
     */
    private static WorldBossConduitGeometry.Geometry geometry;
    /**
     * Latched on a build failure so buildGeometry is not retried every tick; cleared on a level
     * change or by clearAll.
     */
    private static boolean geometryFailed;
    /**
     * Arena offset rounded to whole blocks when the geometry was built. Geometry lives in local
     * coordinates, so the camera subtracts these and block lookups add them.
     */
    private static int offX, offY, offZ;
    /**
     * The live network for the current serial and types; null outside the arena or when neither
     * type resolves.
     */
    private static Net net;
    /**
     * A replaced net that had already left the dormant phase, still ticked and drawn fading for
     * NEW_SERIAL_FADE ticks after oldSince.
     */
    private static Net old;
    private static int oldSince;
    /**
     * Advanced first in every tickInner call; hush and surge expiry, oldSince and GA-time
     * interpolation all count in it. Each Net keeps its own tickNow.
     */
    private static int now; // client tick counter
    /**
     * Set by standDown; tick and renderFog then return at once, and clearAll leaves it set.
     */
    private static boolean disabled;
    /**
     * True between a renderFog that recorded something and the renderInk of the same frame; render
     * and renderInk replay only while it is set.
     */
    private static boolean recorded;
    /**
     * Lets logCap warn once; nothing here resets it.
     */
    private static boolean capLogged;

    /** Read-only view of one Ga surge: its mode, the conduit type(s) involved and its tick. */
    public record GaSurgeView(int ga, float tick, char mode, String typeA, String typeB) {
    }

    /**
     * Damping from gaHush, 1 meaning none; levels and beamState multiply by it only for conduits
     * that are not surging.
     */
    private static float hushK = 1.0F;
    /**
     * Half of Integer.MIN_VALUE so now - hushAt stays positive without overflow and the hush reads
     * as expired from the first tick.
     */
    private static int hushAt = Integer.MIN_VALUE / 2;
    private static GaSurgeView surgeView;
    /**
     * Same far-past start as hushAt, so no surge view survives a tick unless gaSurge set one.
     */
    private static int surgeViewAt = Integer.MIN_VALUE / 2;

    /**
     * Built from surgeView by syncSurge; rebuilt only when the GA number or the mode changes.
     */
    private static Surge surge;

    /**
     * BUDGET covers the nets and the surge dress beams; SURGE_BUDGET covers only the floods.
     */
    private static final Budget BUDGET = new Budget();
    private static final Budget SURGE_BUDGET = new Budget();

    /**
     * Capture buffers filled by record and replayed by renderFog, render and renderInk
     * respectively; they charge whichever Budget is assigned to them.
     */
    private static final Quads FOG = new Quads();
    private static final Quads ADD = new Quads();
    private static final Quads INK = new Quads();

    private static final int PACKETS_MAX = 6;

    private WorldBossConduits() {}

    /**
     * Applies a damping factor clamped to 0..1; tickInner restores 1 once more than two ticks pass
     * without another call. Below 0.999 it damps levels and beams, and below 0.5 it also holds the
     * beat.
     */
    public static void gaHush(float k) {
        hushK = Math.max(0.0F, Math.min(1.0F, k));
        hushAt = now;
    }

    /**
     * Hands over the current surge state; it lapses like gaHush after two ticks without a call,
     * and syncSurge on the next tick builds or refreshes a Surge from it.
     */
    public static void gaSurge(GaSurgeView view) {
        surgeView = view;
        surgeViewAt = now;
    }

    /** Fills the caller's arrays with each trunk's azimuth, the earliest surge tick at which it
     *  lights (NaN if none) and that surge type's name. Returns the number of entries filled. */
    public static int gaInlets(double[] azOut, double[] litOut, String[] typeOut) {
        // Without geometry nothing is filled and 0 is returned; without a surge every entry gets
        // NaN and a null type.
        WorldBossConduitGeometry.Geometry g = geometry;
        Surge s = surge;
        if (g == null) {
            return 0;
        }
        // Fills only as many entries as the shortest of the trunk list and the three output
        // arrays.
        int n = Math.min(g.trunkAz.length, Math.min(azOut.length, Math.min(litOut.length, typeOut.length)));
        for (int k = 0; k < n; k++) {
            azOut[k] = g.trunkAz[k];
            litOut[k] = Double.NaN;
            typeOut[k] = null;
            if (s != null) {
                for (int i = 0; i < s.types.length; i++) {
                    SurgeType st = s.types[i];
                    // A type's own trunk counts as lit when its path front arrives (22 + 36 = 58).
                    // Any other trunk lights when its flood reaches the far end: trunkStart 70 and
                    // a 28-block trunk give 70 + 28 / 2.8 = 80. NaN means the type never floods
                    // it.
                    double lit = g.trunkAz[k] == st.c.trunk
                        ? SURGE_LEAVE + SURGE_RUN
                        : (Double.isNaN(st.trunkStart[k]) ? Double.NaN : st.trunkStart[k] + g.trunks[k].length / SURGE_V_TRUNK);
                    // With two surge types the earlier lighting time wins, together with that
                    // type's name.
                    if (!Double.isNaN(lit) && (Double.isNaN(litOut[k]) || lit < litOut[k])) {
                        litOut[k] = lit;
                        typeOut[k] = st.c.name;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Entry point per client tick; a throwable from the simulation is caught and turned into
     * standDown instead of reaching the caller.
     */
    public static void tick() {
        if (disabled) {
            return;
        }

        try {
            tickInner();
        } catch (Throwable t) {
            standDown(t);
        }
    }

    /** Forgets the cached geometry, nets, surge and GA state. */
    public static void clearAll() {
        // Drops everything tied to a world; disabled, now, capLogged and the stored offsets are
        // kept, and the next tick rebuilds the geometry.
        seenLevel = null;
        geometry = null;
        geometryFailed = false;
        net = null;
        old = null;
        surge = null;
        surgeView = null;
        hushK = 1.0F;
        recorded = false;
    }

    private static void tickInner() {
        // Counted before any early return, so hush and surge expiry keep running even outside the
        // arena.
        now++;
        Level level = Minecraft.getInstance().level;
        // Identity comparison; leaving a world gives null, which also counts as a change.
        if (level != seenLevel) {
            // New level: drop everything cached for the previous one.
            seenLevel = level;
            geometry = null;
            geometryFailed = false;
            net = null;
            old = null;
            surge = null;
        }
        // Hush lapses when gaHush is not called for more than two ticks: set at now 10, it still
        // holds at 11 and 12 and is reset at 13.
        if (now - hushAt > 2) {
            hushK = 1.0F; // hush not re-applied recently: back to full
        }
        if (now - surgeViewAt > 2) {
            surgeView = null; // surge view not re-applied recently: drop it
        }

        // Outside the arena or with an invalid layout nothing is simulated or drawn, but the
        // geometry stays cached for a return.
        if (level == null || !WorldBossArenaState.present() || !WorldBossArenaState.inArena(level) || !WorldBossArenaState.layoutOk()) {
            net = null;
            old = null;
            surge = null;
            return;
        }

        // Geometry is in arena-local coordinates, so any change of the rounded offset invalidates
        // it and everything built on it.
        if (geometry != null) {
            int x = (int) Math.round(WorldBossArenaState.offsetX());
            int y = (int) Math.round(WorldBossArenaState.offsetY());
            int z = (int) Math.round(WorldBossArenaState.offsetZ());
            if (offX != x || offY != y || offZ != z) {
                // Arena offset moved: the geometry is stale, rebuild it.
                geometry = null;
                net = null;
                old = null;
                surge = null;
            }
        }
        // A failed build is not retried until the level changes or clearAll runs.
        if (geometry == null && !geometryFailed) {
            buildGeometry(level);
        }
        if (geometry == null) {
            return;
        }

        // Runs before the net update so levels and beams in this tick already see the current
        // surge.
        syncSurge();

        int serial = WorldBossArenaState.serial();
        WorldBossConduitGeometry.Conduit type1 = conduitOf(WorldBossArenaState.type1());
        WorldBossConduitGeometry.Conduit type2 = conduitOf(WorldBossArenaState.type2());
        // Types are compared as an ordered array, so swapping type1 and type2 also builds a new
        // net. A dormant net is dropped outright, since it draws nothing.
        if (net == null || net.serial != serial || !net.matches(type1, type2)) {
            // Serial or type change: a non-dormant net keeps ticking briefly as the old one.
            if (net != null && net.phase != DORMANT) {
                old = net;
                oldSince = now;
            }
            // The new net starts dormant; sync below brings it to the arena's phase within this
            // same tick.
            net = (type1 == null && type2 == null) ? null : new Net(geometry, serial, type1, type2, WorldBossArenaState.stage());
        }
        // Health read with partial 1.0F and stored on the net, where levels, flow speed and beam
        // dimming read it.
        double hp = WorldBossArenaState.hp(1.0F);
        if (net != null) {
            net.h = hp;
            // sync may fast-forward hundreds of ticks on a fresh net; the tickOnce after it then
            // advances this real tick. The phase age is truncated to whole ticks.
            net.sync(WorldBossArenaState.phase(), (int) WorldBossArenaState.phaseAge(0.0F), WorldBossArenaState.phaseTicks(), WorldBossArenaState.stage());
            net.tickOnce();
        }
        // The old net keeps simulating while it fades, so its pulses keep moving instead of
        // freezing.
        if (old != null) {
            old.tickOnce();
            if (now - oldSince >= NEW_SERIAL_FADE) {
                old = null;
            }
        }
        // Runs after the net update so a freshly built net starts resolving its faces in the same
        // tick.
        testFaces(level);
    }

    /**
     * Resolves a type name to its conduit only when both the geometry and STYLES know it; null or
     * unknown names give null, which Net and Surge treat as an absent type.
     */
    private static WorldBossConduitGeometry.Conduit conduitOf(String type) {
        if (type == null || geometry == null) {
            return null;
        }
        WorldBossConduitGeometry.Conduit c = geometry.byName.get(type);
        return c != null && STYLES.containsKey(type) ? c : null;
    }

    /**
     * Cache key for Territory.limit: type index, exact start azimuth and direction sign.
     */
    private record LimitKey(int ti, double az, boolean plus) {
    }

    private static void buildGeometry(Level level) {
        JsonObject layout = WorldBossArenaState.layout();
        // A missing layout is latched like a failed build, so it is not asked for again until the
        // level changes or clearAll runs.
        if (layout == null) {
            geometryFailed = true;
            return;
        }
        // Stored before the build because the air-test callback below reads them to turn local
        // cells into world positions.
        offX = (int) Math.round(WorldBossArenaState.offsetX());
        offY = (int) Math.round(WorldBossArenaState.offsetY());
        offZ = (int) Math.round(WorldBossArenaState.offsetZ());
        try {
            // The callback answers whether a local cell is air by shifting it to world coordinates
            // and asking the level.
            geometry = WorldBossConduitGeometry.build(layout,
                    (x, y, z) -> level.getBlockState(new BlockPos(x + offX, y + offY, z + offZ)).isAir());
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; the failure is latched and logged and tick keeps
            // running without conduits.
            geometryFailed = true;
            LOGGER.error("[TelviVel] world boss conduit geometry could not be built from the layout", e);
        }
    }

    /** Resolves up to 256 unknown faces per call: state 0 = unknown, 1 = air, 2 = solid. */
    private static void testFaces(Level level) {
        // Only the live net's types are probed, first type first, so a large first conduit can use
        // the whole per-tick allowance.
        if (net == null) {
            return;
        }
        // Counts resolved faces only; faces in unloaded chunks cost nothing and are retried next
        // tick.
        int budget = 256;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (WorldBossConduitGeometry.Conduit c : net.types) {
            for (int f = 0; f < c.faceCount && budget > 0; f++) {
                if (c.faceState[f] == 0) {
                    // faceCell holds six ints per face, two triples that are summed and then
                    // shifted by the arena offset to get the block tested for this face.
                    int o = f * 6;
                    pos.set(c.faceCell[o] + c.faceCell[o + 3] + offX, c.faceCell[o + 1] + c.faceCell[o + 4] + offY,
                            c.faceCell[o + 2] + c.faceCell[o + 5] + offZ);
                    // Faces in unloaded chunks stay at 0, which drawPaint and drawCurrent still
                    // draw; only state 2 hides a face.
                    if (level.hasChunkAt(pos)) {
                        c.faceState[f] = (byte) (level.getBlockState(pos).isAir() ? 1 : 2);
                        budget--;
                    }
                }
            }
        }
    }

    private static void syncSurge() {
        // Reads surgeView once; a null view, lapsed or never set, clears the surge.
        GaSurgeView v = surgeView;
        if (v == null) {
            surge = null;
            return;
        }
        // A new Surge is built only when the GA number or mode changes; different type names under
        // the same pair keep the old Surge.
        if (surge == null || surge.ga != v.ga() || surge.mode != v.mode()) {
            WorldBossConduitGeometry.Conduit a = conduitOf(v.typeA());
            // Only mode 'd' uses the second type; any other mode surges typeA alone.
            WorldBossConduitGeometry.Conduit b = v.mode() == 'd' ? conduitOf(v.typeB()) : null;
            surge = a == null && b == null ? null : new Surge(geometry, v.ga(), v.mode(), a, b);
        }
        if (surge != null) {
            // Tick and its local stamp are refreshed every tick so gaTime interpolates from the
            // latest value.
            surge.tick = v.tick();
            surge.tickAt = surgeViewAt;
        }
    }

    /** The surge's tick interpolated by the local clock, or NaN without a surge. */
    private static double gaTime(float partial) {
        // Surge tick plus client ticks since it was stamped plus the frame's partial: tick 30
        // stamped one tick ago with partial 0.5 gives 31.5.
        Surge s = surge;
        if (s == null) {
            return Double.NaN;
        }
        return s.tick + (now - s.tickAt) + partial;
    }

    private static boolean attacking(WorldBossConduitGeometry.Conduit c) {
        // True only when the conduit is one of the current surge's types, compared by identity;
        // with no surge or a null conduit it is false.
        Surge s = surge;
        if (s != null && c != null) {
            for (SurgeType t : s.types) {
                if (t.c == c) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static boolean hushActive() {
        // The threshold sits just under 1 so a factor of exactly 1 never counts as damping.
        return hushK < 0.999F;
    }

    private static void standDown(Throwable t) {
        // disabled stays set: tick and renderFog check it first, and both nets are dropped so
        // nothing stale keeps simulating.
        disabled = true;
        recorded = false;
        net = null;
        old = null;
        LOGGER.error("[TelviVel] world boss conduits disabled after an error", t);
    }

    public static void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        // Cleared first so a disabled or failed frame leaves render and renderInk with nothing to
        // replay.
        recorded = false;
        if (disabled) {
            return;
        }
        try {
            // Recording builds all three buffers at once; render and renderInk only replay them
            // later in the frame.
            if (!record(cam, camLeft, camUp, partialTick)) {
                return;
            }
            recorded = true;
            // Only FOG goes into this consumer; ADD and INK wait for their own calls.
            FOG.replay(fog);
        } catch (Throwable t) {
            standDown(t);
        }
    }

    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        // Replays the ADD quads captured by renderFog this frame; nothing is rebuilt here.
        if (recorded) {
            ADD.replay(buffer);
        }
    }

    public static void renderInk(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (recorded) {
            // Replays the INK quads, then clears recorded so the next frame replays nothing until
            // renderFog records again.
            INK.replay(fog);
        }
        recorded = false;
    }

    /** Records the frame's quads into FOG, ADD and INK; returns whether any were made. */
    private static boolean record(Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        // All three buffers are cleared every frame, so when nothing is drawn they replay empty.
        FOG.reset();
        ADD.reset();
        INK.reset();
        if (geometry != null && (net != null || old != null || surge != null)) {
            // Camera moved into geometry-local space by subtracting the arena offset, matching the
            // coordinates every builder uses.
            Vec3 local = new Vec3(cam.x - offX, cam.y - offY, cam.z - offZ);
            Ctx ctx = new Ctx(local, camLeft, camUp, partial);
            // All three buffers charge the same 4000-quad budget while the nets draw.
            BUDGET.reset(CAP_TOTAL);
            FOG.budget = ADD.budget = INK.budget = BUDGET;
            // Arena-wide fade at this partial tick; at or below 0.003 the live net and the surge
            // are skipped.
            float fade = WorldBossArenaState.fade(partial);
            double gaT = gaTime(partial);
            if (net != null && fade > 0.003F) {
                net.draw(ctx, fade, gaT);
            }
            // The old net draws with NaN GA time, so surge dressing only ever applies to the live
            // net.
            if (old != null) {
                // The replaced net fades out over 10 ticks.
                float k = 1.0F - (now - oldSince + partial) / 10.0F;
                // Four ticks after the swap with partial 0.5, k = 1 - 4.5 / 10 = 0.55.
                if (k > 0.003F) {
                    old.draw(ctx, k * fade, Double.NaN);
                }
            }
            // The surge draws against its own 520-quad budget, then BUDGET is put back; Surge.draw
            // itself swaps BUDGET in again while drawing dress beams.
            if (surge != null && fade > 0.003F) {
                SURGE_BUDGET.reset(CAP_SURGE);
                FOG.budget = ADD.budget = INK.budget = SURGE_BUDGET;
                surge.draw(ctx, fade, gaT, net);
                FOG.budget = ADD.budget = INK.budget = BUDGET;
                if (SURGE_BUDGET.exceeded) {
                    logCap("surge");
                }
            }
            // Reports whether any buffer received a vertex; renderFog replays and sets recorded
            // only then.
            return FOG.verts > 0 || ADD.verts > 0 || INK.verts > 0;
        }
        return false;
    }

    private static void logCap(String what) {
        // Warns at most once, for whichever cap ('surge' or 'conduit') is hit first.
        if (capLogged) {
            return;
        }
        capLogged = true;
        LOGGER.warn("[TelviVel] world boss conduits held a frame at the {} quad cap", what);
    }

    // ---- shared camera context + draw primitives -------------------------------------

    /** State every builder reads: camera position, view axes, partial ticks. */
    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        /**
         * Straight-line distance from the local camera, used for level of detail and
         * distance-scaled widths.
         */
        double dist(final double x, final double y, final double z) {
            final double dx = x - this.cam.x, dy = y - this.cam.y, dz = z - this.cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** Splits the ring between the net's types by angular distance to each type's entry-to-trunk arc. */
    private static final class Territory {
        /**
         * The conduit types being divided, in the same order as the owning Net or Surge.
         */
        final WorldBossConduitGeometry.Conduit[] types;
        /**
         * Owner type index per trunk, decided once from each trunk's azimuth.
         */
        final int[] trunkOwner;
        /**
         * Memo for limit, since each uncached call may run ownerAt up to 360 times.
         */
        private final Map<LimitKey, Double> limits = new HashMap<>();

        Territory(WorldBossConduitGeometry.Geometry g, WorldBossConduitGeometry.Conduit[] types) {
            this.types = types;
            trunkOwner = new int[g.trunkAz.length];
            for (int k = 0; k < g.trunkAz.length; k++) {
                trunkOwner[k] = ownerAt(g.trunkAz[k]);
            }
        }

        /**
         * Degrees from az to the type's home arc between its entry azimuth and trunk azimuth: 0
         * inside it, otherwise the distance to the nearer end.
         */
        double ringDist(int ti, double az) {
            double a = types[ti].entryAz;
            double b = types[ti].trunk;
            double lo = Math.min(a, b);
            double hi = Math.max(a, b);
            double span = WorldBossConduitGeometry.pyMod(hi - lo + 360.0, 360.0);
            // Inside test on the raw values, allowed only when the span is at most 180 degrees:
            // entry 30 and trunk 70 put az 50 at distance 0. A wider span falls through to the end
            // distances.
            if (span <= 180.0 && az >= lo - 1e-09 && az <= hi + 1e-09) {
                return 0.0;
            }
            // Otherwise the smaller angular distance to the two ends, the same formula angDist
            // uses.
            double d1 = Math.abs(WorldBossConduitGeometry.pyMod(az - a + 540.0, 360.0) - 180.0);
            double d2 = Math.abs(WorldBossConduitGeometry.pyMod(az - b + 540.0, 360.0) - 180.0);
            return Math.min(d1, d2);
        }

        int ownerAt(double az) {
            // Returns -1 only for an empty type list; with a single type every azimuth belongs to
            // index 0.
            int best = -1;
            double bestD = 0.0;
            for (int ti = 0; ti < types.length; ti++) {
                double d = ringDist(ti, az);
                // A later type must be closer by more than 1e-9 to take over, so exact ties go to
                // the lower index.
                if (best < 0 || d < bestD - 1e-09) {
                    best = ti;
                    bestD = d;
                }
            }
            return best;
        }

        /** Degrees a type may run from az0 in direction dir before leaving its territory, at most 180. */
        double limit(int ti, double az0, double dir) {
            // Walks away from az0 in half-degree steps and returns the first offset whose azimuth
            // another type owns, or 180 when it reaches that cap. If the first foreign sample is
            // at 3.5 degrees the result is 3.5, half a step past the last owned one.
            LimitKey key = new LimitKey(ti, az0, dir > 0.0);
            Double cached = limits.get(key);
            if (cached != null) {
                return cached;
            }
            double out = 180.0;
            for (int step = 1; step <= 360; step++) {
                double az = WorldBossConduitGeometry.pyMod(az0 + dir * step * 0.5, 360.0);
                if (ownerAt(az) != ti || step * 0.5 >= 180.0) {
                    out = step * 0.5;
                    break;
                }
            }
            limits.put(key, out);
            return out;
        }

        /** Shortest travel from entry to k that stays inside the type's territory, or NaN. */
        double arcInside(int ti, double entry, double k) {
            // Tries the positive direction first, then the negative, in half degrees; a direction
            // fails as soon as it enters another type's territory or passes 360 degrees of travel.
            double best = Double.NaN;
            for (int sgn = 1; sgn >= -1; sgn -= 2) {
                double a = entry;
                double traveled = 0.0;
                boolean ok = true;
                // Stops within half a degree of k, so k need not lie on the half-degree grid.
                while (angDist(a, k) > 0.5) {
                    a = WorldBossConduitGeometry.pyMod(a + sgn * 0.5, 360.0);
                    traveled += 0.5;
                    if (ownerAt(a) != ti || traveled > 360.0) {
                        ok = false;
                        break;
                    }
                }
                // Ties keep the positive-direction result because the comparison is strict.
                if (ok && (Double.isNaN(best) || traveled < best)) {
                    best = traveled;
                }
            }
            return best;
        }
    }

    /**
     * A pulse travelling along one conduit's path, moved in tickOnce and drawn by drawComets and
     * drawRider.
     */
    private static final class Comet {
        final int ti;
        /**
         * Head position as arc distance along the path; ignition comets start negative and stay
         * hidden until this passes 0.
         */
        double s;
        final double strength;
        final double tail;
        /**
         * Multiplier on flowSpeed. Ignition and carrier comets set it as a target speed over the
         * flow speed at spawn (ignition uses full health), so they travel near that rate.
         */
        final double speedK;
        /**
         * Beat number of a regular comet; ignition uses -1 and carriers take decreasing negative
         * ids. It seeds gutter noise and rider jag and phase.
         */
        final int beat;
        /**
         * Ignition comet: drives litReveal, always feeds the rings, and draws 25% wider.
         */
        final boolean front;
        /**
         * Surge carrier: drawn only behind the surge front, and it never splashes or blooms.
         */
        final boolean carrier;
        /**
         * Latched once this comet has fed the ring entry or junction; comets that must never spawn
         * ring pulses get them preset.
         */
        boolean fedEntry;
        boolean fedJunction;
        /**
         * Bitmask of feet already passed, so each foot splashes at most once per comet; only the
         * first 64 feet are tracked.
         */
        long feet;

        Comet(int ti, double strength, double tail, double speedK, int beat, boolean front, boolean carrier) {
            this.ti = ti;
            this.strength = strength;
            this.tail = tail;
            this.speedK = speedK;
            this.beat = beat;
            this.front = front;
            this.carrier = carrier;
        }
    }

    /** A pulse running along one ring arc. */
    private static final class RingPulse {
        final int ti;
        /**
         * 0 for the arc starting at the ring entry, 1 for the arc starting at the trunk; selects
         * which reveal latch it advances.
         */
        final int arc;
        final double az;
        /**
         * +1 or -1, the direction of travel in azimuth.
         */
        final double dir;
        /**
         * Furthest degrees this arc may run, copied from the Net's arcs table.
         */
        final double limit;
        /**
         * Arc distance from the conduit root at the pulse's start, so drain masking and trunk
         * hand-offs continue the same distance scale.
         */
        final double d0;
        final double strength;
        final double speedK;
        final double tail;
        final boolean front;
        /**
         * Head progress in degrees from az; it keeps growing past limit while the tail drains off.
         */
        double deg;
        /**
         * Bit k is set once trunk k has received its TrunkPulse from this pulse.
         */
        int fed;

        RingPulse(int ti, int arc, double az, double dir, double limit, double d0, double strength, double speedK,
                double tail, boolean front) {
            this.ti = ti;
            this.arc = arc;
            this.az = az;
            this.dir = dir;
            this.limit = limit;
            this.d0 = d0;
            this.strength = strength;
            this.speedK = speedK;
            this.tail = tail;
            this.front = front;
        }
    }

    /**
     * A pulse running along a gathered trunk, spawned when a RingPulse reaches that trunk's
     * azimuth.
     */
    private static final class TrunkPulse {
        final int ti;
        final int k;
        /**
         * Arc distance from the conduit root where the trunk leaves the ring; drain masking adds
         * the head progress to it.
         */
        final double d0;
        final double strength;
        final double speedK;
        final double tail;
        final boolean front;
        double w;              // head progress along the trunk
        TrunkPulse(int ti, int k, double d0, double strength, double speedK, double tail, boolean front) {
            this.ti = ti;
            this.k = k;
            this.d0 = d0;
            this.strength = strength;
            this.speedK = speedK;
            this.tail = tail;
            this.front = front;
        }
    }

    /** a bright intake pulse on a trunk base. */
    private static final class Bloom {
        final int ti;
        final int k;
        final double strength;
        /**
         * Ticks lived; tickOnce removes it at 18 and drawNexus widens and fades it over the same
         * span.
         */
        int age;

        Bloom(int ti, int k, double strength) {
            this.ti = ti;
            this.k = k;
            this.strength = strength;
        }
    }

    /** an impact flash where a comet passed one of the conduit's feet. */
    private static final class Splash {
        final int ti;
        final double s;
        final double strength;
        /**
         * Removed at 14 ticks; drawSplashes expands and fades it over that span.
         */
        int age;

        Splash(int ti, double s, double strength) {
            this.ti = ti;
            this.s = s;
            this.strength = strength;
        }
    }
    /**
     * One rider particle at path position s, with a lateral offset in -0.45..0.45, a life in ticks
     * and a seed for its wobble.
     */
    private static final class Part {
        final double s;
        final double off;
        final int life;
        final int seed;
        int age;

        Part(double s, int life, int seed, double off) {
            this.s = s;
            this.life = life;
            this.seed = seed;
            this.off = off;
        }
    }

    /** One transient ring at a conduit's base: an ignition burst or a surge shock. */
    private static final class Shock {
        final int ti;
        /**
         * Ignite shocks draw one large expanding ring and last 22 ticks; beat shocks draw two
         * smaller rings and last 16.
         */
        final boolean ignite;
        final double strength;
        int age;

        Shock(int ti, boolean ignite, double strength) {
            this.ti = ti;
            this.ignite = ignite;
            this.strength = strength;
        }
        /** the ignite strike lasts longer than a regular pulse. */
        int life() {
            return ignite ? 22 : 16;
        }
    }

    /** The simulated network of one or two conduit types; phase 0 = dormant, 1 = lit, 2 = falling. */
    private static final class Net {
        final WorldBossConduitGeometry.Geometry g;
        final int serial;
        final WorldBossConduitGeometry.Conduit[] types;
        final Style[] styles;
        final Territory terr;
        /**
         * Seeded from the serial alone, so its draws depend only on the serial and the order of
         * calls.
         */
        final Random rng;
        /**
         * The net's own tick counter, advanced by every tickOnce including fast-forwarded ones;
         * igniteTick, fallTick and surgeTick are stamps in it.
         */
        int tickNow;
        int phase = 0;
        int igniteTick;
        int fallTick;
        /**
         * Drain length in ticks, set by fall from the arena's phase length; drainTau expresses
         * drain progress as a percentage of it.
         */
        int drainLen = 100;
        /**
         * Farthest arc distance any part of the net reaches, fixed when the drain starts; the
         * drain frontier sweeps to just past it.
         */
        double dMax;
        int stage;
        /**
         * Starts far in the past so the 30-tick stage flash in gemBrightness and beamState stays
         * off until setStage runs.
         */
        int surgeTick = -999;
        double h = 1.0;
        /**
         * Fraction of the way to the next beat per type; reaching 1 fires a beat, and the fraction
         * also sets the gem pulse phase and packet timing.
         */
        final double[] beatAcc;
        /**
         * Accumulated flow phase per type, the offset flowBand uses so bands scroll along the
         * paths.
         */
        final double[] flowClock;
        /**
         * Farthest path distance the ignition comet has reached: -1 before it starts, 1e9 once it
         * has run off the end.
         */
        final double[] litReveal;
        final double[] partAcc;
        /**
         * Fractional carrier count per type during an attack surge.
         */
        final double[] carrierAcc;
        final int[] beats;
        final double[] lvI;
        final double[] lvG;
        final boolean[] lvGutter;
        /**
         * Per type, the two ring arcs as {startAz, dir, limitDeg, d0}: arc 0 in slots 0..3, arc 1
         * in slots 4..7.
         */
        final double[][] arcs;
        /**
         * Furthest revealed degrees on arc 0 and arc 1 per type: -1 until a front pulse runs
         * there, 1e9 once it has finished.
         */
        final double[] ringRevealA;
        final double[] ringRevealB;
        /**
         * Per type and trunk, the furthest revealed distance along that gathered trunk, with the
         * same -1 and 1e9 conventions.
         */
        final double[][] trunkReveal;
        final List<Comet> comets = new ArrayList<>();
        final List<RingPulse> ring = new ArrayList<>();
        final List<TrunkPulse> trunk = new ArrayList<>();
        final List<Bloom> blooms = new ArrayList<>();
        final List<Splash> splashes = new ArrayList<>();
        final List<Shock> shocks = new ArrayList<>();
        final List<List<Part>> parts = new ArrayList<>();
        /**
         * Tick of each inlet's first bloom, keyed by type * 64 + trunk index; drawNexus draws
         * crowns only for keys present here.
         */
        final Map<Integer, Integer> inletLit = new HashMap<>();
        /**
         * Carrier beat id counter shared by all types, decremented for each carrier so every
         * carrier gets a distinct negative id.
         */
        private int carrierBeat = -2;

        Net(WorldBossConduitGeometry.Geometry g, int serial, WorldBossConduitGeometry.Conduit a,
                WorldBossConduitGeometry.Conduit b, int stage) {
            this.g = g;
            this.serial = serial;
            // One type when both are the same conduit or one is null; tickInner never builds a net
            // with both null.
            types = a != null && b != null && a != b
                    ? new WorldBossConduitGeometry.Conduit[]{a, b}
                    : new WorldBossConduitGeometry.Conduit[]{a != null ? a : b};
            styles = new Style[types.length];
            for (int i = 0; i < types.length; i++) {
                styles[i] = STYLES.get(types[i].name);
            }
            terr = new Territory(g, types);
            rng = new Random(serial * -7046029254386353131L + 7L);
            int n = types.length;
            beatAcc = new double[n];
            flowClock = new double[n];
            litReveal = new double[n];
            partAcc = new double[n];
            carrierAcc = new double[n];
            beats = new int[n];
            lvI = new double[n];
            lvG = new double[n];
            lvGutter = new boolean[n];
            // -1 means nothing revealed yet, so maskReveal gives at most 0.5 near the root and 0
            // beyond until the ignition comet moves.
            Arrays.fill(litReveal, -1.0);
            for (int i = 0; i < n; i++) {
                parts.add(new ArrayList<>());
            }
            this.stage = stage;
            arcs = new double[n][];
            ringRevealA = new double[n];
            ringRevealB = new double[n];
            trunkReveal = new double[n][g.trunkAz.length];
            Arrays.fill(ringRevealA, -1.0);
            Arrays.fill(ringRevealB, -1.0);
            for (double[] row : trunkReveal) {
                Arrays.fill(row, -1.0);
            }
            for (int i = 0; i < n; i++) {
                WorldBossConduitGeometry.Conduit c = types[i];
                double lb;
                double la;
                // Example: junction - ringEntry = 10 at ringR = 20 is 28.6 degrees of own arc,
                // leaving 165.7 degrees for each of la and lb.
                if (n == 1) {
                    // A lone type splits the rest of the ring evenly between both arcs.
                    double own = Math.toDegrees((c.junction - c.ringEntry) / g.ringR);
                    la = lb = (360.0 - own) / 2.0;
                } else {
                    // With two types each arc runs until the other's territory: arc 0 backwards
                    // from the entry, arc 1 onward from the trunk.
                    la = terr.limit(i, c.entryAz, -c.trunkDir);
                    lb = terr.limit(i, c.trunk, c.trunkDir);
                }
                // Arc 0 starts at the entry azimuth at arc distance ringEntry; arc 1 starts at the
                // trunk azimuth at distance junction.
                arcs[i] = new double[]{c.entryAz, -c.trunkDir, la, c.ringEntry, c.trunk, c.trunkDir, lb, c.junction};
            }
        }

        /**
         * Builds the same deduplicated, ordered array as the constructor and compares element by
         * element, so (a, b) and (b, a) do not match.
         */
        boolean matches(WorldBossConduitGeometry.Conduit a, WorldBossConduitGeometry.Conduit b) {
            WorldBossConduitGeometry.Conduit[] want = a != null && b != null && a != b
                    ? new WorldBossConduitGeometry.Conduit[]{a, b}
                    : new WorldBossConduitGeometry.Conduit[]{a != null ? a : b};
            return Arrays.equals(want, types);
        }

        /**
         * Position of a conduit in types by identity, or -1; Surge.draw uses it to see whether
         * this net already dresses that conduit.
         */
        int index(WorldBossConduitGeometry.Conduit c) {
            for (int i = 0; i < types.length; i++) {
                if (types[i] == c) {
                    return i;
                }
            }
            return -1;
        }

        /** Brings a fresh net up to the arena's phase by simulating the ticks it missed. */
        void sync(String keyPhase, int age, int phaseTicks, int st) {
            // Called every tick with the arena's phase name; the phase checks make each transition
            // fire once, and a fresh net replays missed ticks through forward so it joins
            // mid-animation.
            switch (keyPhase) {
                case "land":
                    if (phase == 0) {
                        ignite();
                        // Fast-forwards by the phase age clamped to 0..400: a net created 120
                        // ticks into landing simulates 120 ticks at once.
                        forward(Math.min(Math.max(0, age), 400));
                    }
                    break;
                case "live":
                    if (phase == 0) {
                        ignite();
                        forward(200);
                    }
                    break;
                case "fall":
                case "leave":
                    if (phase == 0) {
                        ignite();
                        forward(200);
                    }
                    // The drain starts once; a phase length of 0 or less falls back to 100 ticks.
                    if (phase != 2) {
                        fall(phaseTicks > 0 ? phaseTicks : 100);
                        // Catches up on the drain already elapsed, at most the full drain length.
                        forward(Math.min(Math.max(0, age), drainLen));
                    }
                    break;
                default:
                    break;
            }
            // Ignored while dormant; once lit, any stage difference fires setStage's flash and
            // comets.
            if (phase != 0 && st != stage) {
                setStage(st);
            }
        }

        /**
         * Each step is a full simulation tick, so catching up 400 ticks costs 400 tickOnce calls
         * within one client tick.
         */
        void forward(int ticks) {
            for (int i = 0; i < ticks; i++) {
                tickOnce();
            }
        }

        void ignite() {
            // Each type gets one front comet, which reveals the conduit as it passes, plus an
            // ignite shock.
            phase = 1;
            igniteTick = tickNow;
            for (int ti = 0; ti < types.length; ti++) {
                // speedK 1.1 over the full-health flow speed makes it travel 1.1 blocks per tick
                // at full health, and 1.6 times that on path kind 2.
                Comet c = new Comet(ti, 1.6, 9.0, 1.1 / Math.max(1e-06, flowSpeed(ti, 1.0)), -1, true, false);
                // Starting at -22 keeps it hidden for 20 ticks (22 / 1.1) after ignition.
                c.s = -22.0;
                comets.add(c);
                shocks.add(new Shock(ti, true, 1.0));
            }
        }

        void fall(int len) {
            phase = 2;
            fallTick = tickNow;
            // At least 1 so drainTau never divides by zero.
            drainLen = Math.max(1, len);
            // Depends only on geometry, arcs and territory, so it is fixed for the whole drain.
            dMax = computeDMax();
            for (int ti = 0; ti < types.length; ti++) {
                // A fast closing comet per type; its feed flags are preset, and spawnRing refuses
                // in phase 2 anyway, so it spawns no ring pulses.
                Comet c = new Comet(ti, 1.8, 10.0, 2.2, beats[ti] + 1, false, false);
                c.fedJunction = true;
                c.fedEntry = true;
                comets.add(c);
            }
        }

        /** stage change: stamps surgeTick and fires an ignite comet and shock on every conduit. */
        void setStage(int st) {
            // surgeTick starts the 30-tick brightness flash in gemBrightness and beamState.
            stage = st;
            surgeTick = tickNow;
            for (int ti = 0; ti < types.length; ti++) {
                comets.add(new Comet(ti, 1.7, 9.0, 2.0, beats[ti], false, false));
                shocks.add(new Shock(ti, true, 0.8));
            }
        }

        /** drain time in percent of drainLen at a sub-tick partial. */
        double drainTau(double partial) { return (tickNow + partial - fallTick) * 100.0 / drainLen; }

        /** flow speed for a conduit at health hh (slows as health drops). */
        double flowSpeed(int ti, double hh) {
            // 0.4 times the style speed, scaled 0.6..1 by health: fire (speed 1.1) at half health
            // moves 0.4 * 1.1 * 0.8 = 0.352 blocks per tick.
            return 0.4 * styles[ti].speed() * (0.6 + 0.4 * clamp01(hh));
        }
        /** current-health flow speed. */
        double flowSpeed(int ti) { return flowSpeed(ti, h); }

        /**
         * Largest arc distance the drain must sweep: each type's own path, every gathered trunk's
         * far end and each ring arc's end.
         */
        double computeDMax() {
            double d = 0.0;
            for (int ti = 0; ti < types.length; ti++) {
                d = Math.max(d, types[ti].length);
                for (int k = 0; k < g.trunkAz.length; k++) {
                    // Trunks owned by another type and the type's own trunk are skipped; gathered
                    // ones add their distance via the ring plus the trunk length.
                    if (terr.trunkOwner[k] != ti || g.trunkAz[k] == types[ti].trunk) continue;
                    d = Math.max(d, dGathered(ti, k) + g.trunks[k].length);
                }
                // Arc a ends at its d0 plus its degree limit turned into arc length on the ring.
                for (int a = 0; a < 2; a++)
                    d = Math.max(d, arcs[ti][a * 4 + 3] + Math.toRadians(arcs[ti][a * 4 + 2]) * g.ringR);
            }
            return d;
        }

        /** distance from the root to trunk k reached via the ring. */
        double dGathered(int ti, int k) {
            // Path distance to the ring entry plus ring distance from the home arc to the trunk; a
            // trunk inside the home arc adds nothing because ringDist is 0 there.
            return types[ti].ringEntry + Math.toRadians(terr.ringDist(ti, g.trunkAz[k])) * g.ringR;
        }

        /** 0..1 progress of the drain (0 outside the drain phase). */
        double drainProgress() {
            if (phase != 2) return 0.0;
            // Eased 0..1 between 6 and 80 percent of the drain; it speeds flow and pulses by up to
            // four times.
            return smooth(6.0, 80.0, drainTau(0));
        }

        /** arc-distance of the drain frontier, growing from the root. */
        double dTail(double partial) {
            if (phase != 2) return -1e9;
            // Grows with the square of progress between 6 and 80 percent: at 43 percent x is 0.5
            // and the frontier sits at 0.2575 * dMax; the 1.03 carries it just past the farthest
            // point.
            double x = clamp01((drainTau(partial) - 6.0) / 74.0);
            return dMax * 1.03 * x * x;
        }

        /** how much of a point at arc-distance d survives the drain (1 outside the drain phase). */
        double maskDrain(double d, double partial) {
            if (phase != 2) return 1.0;
            // Points at or behind the frontier are gone and those 6 or more ahead are untouched;
            // with the frontier at 0 a point at distance 3 is already half faded.
            return smooth(0.0, 6.0, d - dTail(partial));
        }

        /** reveal gate for a point at arc-distance d: 0 before ignition, then shown once the front has passed it. */
        double maskReveal(int ti, double d) {
            if (phase == 0) return 0.0;
            // 1e8 or more means the ignition comet has left the path, so everything shows.
            if (litReveal[ti] >= 1e8) return 1.0;
            // Fades in over the 2 units just ahead of the head: with the head at 10, distance 9
            // shows fully, 11 at half and 12 not at all.
            return smooth(-2.0, 0.0, litReveal[ti] - d);
        }

        // ── beat tempo: slower at low health ──
        double beatPeriod() { return 36 * (1.0 + 0.8 * (1.0 - clamp01(h))); }

        /** true when the drain has fully completed. */
        boolean drained() { return phase == 2 && drainTau(0) > 102; }

        /** computes the per-conduit levels: attackers surge toward full, others are damped by the hush. */
        void levels(double gaT) {
            // Recomputed every tick and every draw, since health, hush and GA time change between
            // them.
            boolean fall = phase == 2;
            double baseI = fall ? 1.0 : hpIntensity(h);
            double baseG = fall ? 1.0 : hpGathered(h);
            // Guttering applies only outside the drain and at or below GUTTER_HP health.
            boolean gut = !fall && h <= GUTTER_HP;
            for (int ti = 0; ti < types.length; ti++) {
                double i = baseI;
                double gg = baseG;
                boolean gt = gut;
                // A surging type rises toward full by the surge weight: at health 0.5, base
                // intensity 0.81 and weight 0.5 give 0.905; a weight above 0.5 also stops
                // guttering.
                if (!fall && !Double.isNaN(gaT) && attacking(types[ti])) {
                    double w = surgeLevel(gaT);
                    i += (1.0 - i) * w;
                    gg += (1.0 - gg) * w;
                    if (w > 0.5) gt = false;
                } else if (!fall && hushActive()) {
                    i *= hushK;
                    gg *= hushK;
                }
                lvI[ti] = i;
                lvG[ti] = gg;
                lvGutter[ti] = gt;
            }
        }

        /** whether the regular beat is held: during an attacker's surge window, or under a deep hush. */
        boolean beatBlocked(int ti, double gaT) {
            // A surging type holds its beat from GA time 20 up to 190 and ignores hush; others are
            // held only by a hush below 0.5.
            if (!Double.isNaN(gaT) && attacking(types[ti])) return gaT >= 20.0 && gaT < 190.0;
            return hushActive() && hushK < 0.5F;
        }

        // ── per-tick ────────────────────────────────────────────
        /** advance one game tick. */
        void tickOnce() {
            // tickNow advances even while dormant or drained; everything else waits for ignition
            // and stops once drainTau passes 102.
            tickNow++;
            if (phase == 0 || drained()) return;
            // The simulation uses GA time at the tick boundary; draw recomputes it with the
            // frame's partial tick.
            double gaT = gaTime(0.0F);
            levels(gaT);
            boolean fall = phase == 2;
            double prog = drainProgress();
            // Drain boost rises from 1 to 4 as drainProgress goes from 0 to 1.
            double boost = fall ? 1.0 + 3.0 * prog : 1.0;
            // Flow phase advances by the speed at current health, so the bands slow as health
            // falls.
            for (int ti = 0; ti < types.length; ti++) flowClock[ti] += flowSpeed(ti) * boost;
            // beats start 44 ticks after ignition and stop during the drain
            if (!fall && tickNow - igniteTick > 44) {
                for (int ti = 0; ti < types.length; ti++) {
                    // A beat fires each time the accumulated fractions reach 1; beatPeriod is 36
                    // ticks at full health and 64.8 at zero (36 * 1.8).
                    beatAcc[ti] += 1.0 / beatPeriod();
                    if (beatAcc[ti] < 1.0) continue;
                    beatAcc[ti] -= 1.0;
                    // The counter advances even for skipped or held beats, keeping gem pulses and
                    // skip parity in step.
                    beats[ti]++;
                    int k = beats[ti];
                    // a guttering conduit skips every third beat
                    if ((!lvGutter[ti] || k % 3 != 2) && !beatBlocked(ti, gaT)) {
                        // Strength 0.85..1 from a hash of the beat number, times 0.6 while
                        // guttering.
                        double strength = (lvGutter[ti] ? 0.6 : 1.0) * (0.85 + 0.15 * hash01(k, 11L));
                        shocks.add(new Shock(ti, false, strength));
                        Style st = styles[ti];
                        // Styles with every 2 (bug) add a second comet 2.2 behind the lead.
                        for (int j = 0; j < st.every(); j++) {
                            Comet c = new Comet(ti, strength, st.tail() * (lvGutter[ti] ? 0.85 : 1.0), 1.0, k, false, false);
                            c.s = -j * 2.2; // extra comets trail behind the lead one
                            // only the lead comet feeds the rings
                            if (j > 0) { c.fedJunction = true; c.fedEntry = true; }
                            comets.add(c);
                        }
                    }
                }
            }
            // Carriers are added before the movement loop, so they move on their first tick.
            tickCarriers(gaT, fall);
            boolean hush = hushActive();
            for (var it = comets.iterator(); it.hasNext(); ) {
                Comet c = it.next();
                WorldBossConduitGeometry.Conduit cd = types[c.ti];
                // Speed is flow speed times the comet's own factor, 1.6 times on path kind 2, and
                // the drain boost while falling.
                double v = flowSpeed(c.ti) * c.speedK;
                boolean front = c.front;
                if (cd.path.kindAt(c.s) == 2) v *= 1.6;
                if (fall) v *= boost;
                c.s += v;
                if (front) litReveal[c.ti] = Math.max(litReveal[c.ti], c.s);
                // regular comets feed the rings only when not guttering, draining or hushed
                boolean renew = front || (!lvGutter[c.ti] && !fall && !hush);
                if (renew && !c.fedEntry && c.s >= cd.ringEntry) { c.fedEntry = true; spawnRing(c, 0); }
                if (renew && !c.fedJunction && c.s >= cd.junction) { c.fedJunction = true; spawnRing(c, 1); }
                // splash once per foot passed (at most 64 feet tracked)
                for (int fi = 0; fi < cd.feet.length && fi < 64; fi++) {
                    long bit = 1L << fi;
                    if ((c.feet & bit) != 0) continue;
                    if (c.s < cd.feet[fi]) continue;
                    c.feet |= bit;
                    // Carriers and weak comets (strength times intensity of 0.3 or less) pass feet
                    // silently, and the net keeps at most 8 * types.length splashes in total.
                    if (!c.carrier && (c.strength * lvI[c.ti]) > 0.3 && splashes.size() < 8 * types.length) splashes.add(new Splash(c.ti, cd.feet[fi], c.strength));
                }
                // Removed only once the tail end has left the path; non-carriers bloom at the own
                // trunk's inlet.
                if (c.s - c.tail > cd.length) {
                    if (!c.carrier) bloom(c.ti, g.trunkIndex(cd.trunk), c.strength);
                    // The ignition comet leaving pins litReveal at 1e9, so the whole path stays
                    // revealed.
                    if (front) litReveal[c.ti] = 1e9;
                    it.remove();
                }
            }
            for (var it = ring.iterator(); it.hasNext(); ) {
                RingPulse r = it.next();
                // Ring pulses move 15% faster than the flow; blocks become degrees through the
                // ring radius, so 0.46 blocks at radius 20 is about 1.32 degrees.
                double v = flowSpeed(r.ti) * 1.15 * r.speedK * boost;
                r.deg += Math.toDegrees(v / g.ringR);
                // A front pulse reveals up to its head, never beyond the arc limit.
                if (r.front) revealRing(r.ti, r.arc, Math.min(r.deg, r.limit));
                // hand off to each owned trunk the pulse has reached
                for (int k = 0; k < g.trunkAz.length; k++) {
                    // Skips trunks already fed, the type's own trunk, and trunks owned by another
                    // type.
                    if ((r.fed & 1 << k) != 0 || g.trunkAz[k] == types[r.ti].trunk || terr.trunkOwner[k] != r.ti) continue;
                    // Angle from the pulse start to trunk k measured in the pulse's direction; the
                    // trunk counts as reached once the head has covered it within the limit.
                    double dd = WorldBossConduitGeometry.pyMod((g.trunkAz[k] - r.az) * r.dir + 720, 360);
                    if (!(dd <= r.deg && dd <= r.limit)) continue;
                    r.fed |= 1 << k;
                    // Under hush only the front pulse hands off; d0 continues the arc distance so
                    // trunk bands and drain masking line up with the ring.
                    if (!hush || r.front) trunk.add(new TrunkPulse(r.ti, k, r.d0 + Math.toRadians(dd) * g.ringR, r.strength, r.speedK, r.tail, r.front));
                }
                // Removed once the tail end passes the limit; a front pulse then marks its arc
                // fully revealed.
                if (r.deg - Math.toDegrees(r.tail / g.ringR) > r.limit) {
                    if (r.front) revealRing(r.ti, r.arc, 1e9);
                    it.remove();
                }
            }
            for (var it = trunk.iterator(); it.hasNext(); ) {
                TrunkPulse q = it.next();
                double v = flowSpeed(q.ti) * 1.15 * q.speedK * boost;
                q.w += v;
                if (q.front) trunkReveal[q.ti][q.k] = Math.max(trunkReveal[q.ti][q.k], q.w);
                // Trunk pulses bloom at their inlet when the tail clears the trunk end.
                if (q.w - q.tail > g.trunks[q.k].length) {
                    bloom(q.ti, q.k, q.strength);
                    if (q.front) trunkReveal[q.ti][q.k] = 1e9;
                    it.remove();
                }
            }
            // Transients age one tick: blooms end at 18, splashes at 14, shocks at 16 or 22.
            for (var it = blooms.iterator(); it.hasNext(); ) if (++it.next().age >= 18) it.remove();
            for (var it = splashes.iterator(); it.hasNext(); ) if (++it.next().age >= 14) it.remove();
            for (var it = shocks.iterator(); it.hasNext(); ) { Shock s = it.next(); if (++s.age >= s.life()) it.remove(); }
            // Riders age every tick, even in the drain, but spawn only while lit.
            for (int ti = 0; ti < types.length; ti++) tickRider(ti, fall, gaT);
        }

        /** latch the furthest revealed extent of a ring arc. */
        void revealRing(int ti, int arc, double deg) { if (arc == 0) ringRevealA[ti] = Math.max(ringRevealA[ti], deg); else ringRevealB[ti] = Math.max(ringRevealB[ti], deg); }

        /** spawns a ring pulse on arc 0 (entry) or 1 (junction), unless draining or the arc is empty. */
        void spawnRing(Comet c, int arc) {
            // No new ring pulses during the drain, and none on an arc with no room (limit 0 or
            // less).
            if (phase == 2) return;
            int o = arc * 4; double[] a = arcs[c.ti];
            if (a[o + 2] <= 0) return;
            // Front pulses come in 25% stronger with a 9-block tail against 7, and keep the
            // comet's speed factor.
            ring.add(new RingPulse(c.ti, arc, a[o], a[o + 1], a[o + 2], a[o + 3], c.strength * (c.front ? 1.25 : 1.0), c.speedK, c.front ? 9.0 : 7.0, c.front));
        }

        /**
         * Records the first lighting of an inlet and adds a transient flash; a negative trunk
         * index does nothing.
         */
        void bloom(int ti, int k, double strength) {
            if (k < 0) return;
            // putIfAbsent keeps the first tick so drawNexus fades each crown in once; the key
            // assumes fewer than 64 trunks.
            inletLit.putIfAbsent(ti * 64 + k, tickNow);
            blooms.add(new Bloom(ti, k, strength));
        }

        /** during an attack surge (gaT 40..150), non-particle attackers emit a stream of carrier comets. */
        void tickCarriers(double gaT, boolean fall) {
            // Carriers run only while a surge is live and the net is not draining.
            if (Double.isNaN(gaT) || fall) return;
            for (int ti = 0; ti < types.length; ti++) {
                Style st = styles[ti];
                // Particle-rider styles get more particles instead of carriers.
                if (!attacking(types[ti]) || particleRider(st.rider())) continue;
                if (gaT < CARRIER_FROM || gaT > CARRIER_TO) continue;
                // gaMul carriers per 36 ticks: gaMul 2 gives one every 18 ticks between GA time 40
                // and 150.
                carrierAcc[ti] += st.gaMul() / 36.0;
                while (carrierAcc[ti] >= 1.0) {
                    carrierAcc[ti] -= 1.0;
                    // speedK 2.2 over the current flow speed makes carriers run near 2.2 blocks
                    // per tick at any health; preset feed flags keep them off the ring.
                    Comet c = new Comet(ti, 0.6, st.tail(), 2.2 / Math.max(1e-6, flowSpeed(ti)), carrierBeat--, false, true);
                    c.fedJunction = true; c.fedEntry = true;
                    comets.add(c);
                }
            }
        }

        /** ages the conduit's rider particles and spawns new ones on its lit span. */
        void tickRider(int ti, boolean fall, double gaT) {
            List<Part> list = parts.get(ti);
            for (var it = list.iterator(); it.hasNext(); ) { Part p = it.next(); if (++p.age >= p.life) it.remove(); }
            // Existing particles keep aging during the drain; new ones spawn only while lit.
            if (fall || phase == 0) return;
            Style st = styles[ti]; Rider rider = st.rider();
            // spawn rate and cap scale with the conduit's levels
            double rate = switch (rider) { case EMBERS -> 0.9; case RIME -> 0.24; case BUBBLES -> 0.15; case WISPS -> 0.08; case TWINKLE -> 0.3; default -> 0.0; };
            // Caps per rider; riders without a rate draw from comets instead and return below.
            int cap = switch (rider) { case EMBERS -> 40; case RIME -> 27; case BUBBLES, WISPS -> 9; case TWINKLE -> 15; default -> 0; };
            if (rate <= 0) return;
            // Guttering halves the rate and intensity scales it 0.4..1: embers at intensity 0.62
            // while guttering spawn 0.9 * 0.5 * 0.772, about 0.35 per tick.
            rate *= (lvGutter[ti] ? 0.5 : 1.0) * (0.4 + 0.6 * lvI[ti]);
            // during an attacker's surge, more particles, kept behind the surge front
            double maxS = Double.MAX_VALUE;
            // Between GA time 22 and 160 a surging type multiplies rate and cap by gaMul and
            // spawns only behind the surge front.
            if (!Double.isNaN(gaT) && attacking(types[ti]) && gaT >= 22 && gaT <= 160) {
                rate *= st.gaMul(); cap *= st.gaMul();
                maxS = surgeFront(types[ti], gaT);
            }
            partAcc[ti] += rate;
            while (partAcc[ti] >= 1.0) {
                partAcc[ti] -= 1.0;
                // At the cap, or when no spot is found, the loop stops and leftover fractions
                // carry to the next tick.
                if (list.size() >= cap) break;
                double s = litS(ti, maxS); if (Double.isNaN(s)) break;
                // Lives per rider; TWINKLE falls to the default of 14..24 ticks.
                int life = switch (rider) { case EMBERS -> 22 + rng.nextInt(15); case RIME -> 36 + rng.nextInt(17); case BUBBLES -> 14 + rng.nextInt(7); case WISPS -> 60 + rng.nextInt(31); default -> 14 + rng.nextInt(11); };
                list.add(new Part(s, life, rng.nextInt(1 << 30), -0.45 + 0.9 * rng.nextDouble()));
            }
        }

        /** picks a random arc-length between seamEnd and min(length, maxS) that is revealed and
         * not drained; NaN after 6 misses. */
        double litS(int ti, double maxS) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            // The upper bound is the path end or the surge front; right at release the front is 0,
            // so nothing spawns until it passes the seam end.
            double hi = Math.min(cd.length, maxS);
            if (hi <= cd.seamEnd) return Double.NaN;
            // Six random tries for a revealed, undrained spot; if all miss, NaN stops spawning for
            // this tick.
            for (int i = 0; i < 6; i++) {
                double s = cd.seamEnd + (hi - cd.seamEnd) * rng.nextDouble();
                if (maskReveal(ti, s) > 0.5 && maskDrain(s, 0) > 0.5) return s;
            }
            return Double.NaN;
        }

        /** Per-pipe flicker: the product of two value-noise layers, scaled into 0.25..1. */
        double gutterFlicker(int key, double partial) {
            // Time is scaled by 0.11 per tick; the key shifts the first layer by 0.37 per unit so
            // neighbouring keys flicker apart.
            double x = (tickNow + partial) * 0.11;
            return 0.25 + 0.75 * vnoise(x + key * 0.37, 913L) * vnoise(x * 1.7 + key, 211L);
        }

        /**
         * Builds this net's quads for one frame in three passes against BUDGET, moving its limit
         * so each conduit and the shared network get their own shares of the frame's 4000 quads.
         */
        void draw(Ctx ctx, float fade, double gaT) {
            // Dormant and fully drained nets draw nothing.
            if (phase == 0 || drained()) return;
            // Levels recomputed with the render-time GA time.
            levels(gaT);
            int n = types.length;

            // pass A — per-conduit layers, recording how many quads each conduit used
            int[] typeQuads = new int[n];
            double[][] beam = new double[n][];
            for (int ti = 0; ti < n; ti++) {
                int q0 = BUDGET.used;
                // Pass A may use up to the whole frame cap; what each conduit used is kept in
                // typeQuads for pass C.
                BUDGET.limit = CAP_TOTAL;
                beam[ti] = beamState(ti, ctx.partial(), gaT);
                double[] gem = gemLight(ti, ctx.partial(), gaT);
                drawPaint(ctx, ti, fade);
                drawCurrent(ctx, ti, fade);
                drawRiver(ctx, ti, fade);
                drawSeam(ctx, ti, fade, gem);
                drawGem(ctx, ti, fade, gem, beam[ti]);
                drawBeam(ctx, ti, fade, gaT, beam[ti]);
                drawComets(ctx, ti, fade, false);
                drawSplashes(ctx, ti, fade);
                typeQuads[ti] = BUDGET.used - q0;
            }

            // pass B — shared network layers, capped at 1450 more quads
            int q1 = BUDGET.used;
            // Network layers get at most 1450 quads beyond what pass A used, still within 4000.
            BUDGET.limit = Math.min(CAP_TOTAL, q1 + CAP_NETWORK);
            drawNetRiver(ctx, fade);
            drawRing(ctx, fade);
            drawTrunks(ctx, fade);
            drawNexus(ctx, fade);
            // exceeded is not cleared before pass B, so held also reports an overflow from pass A.
            boolean held = BUDGET.exceeded;

            // pass C — underlay comets, then riders and beam motifs, each limited to what is
            // left of the conduit's 1600-quad share
            for (int ti = 0; ti < n; ti++) {
                int q0 = BUDGET.used;
                // The rest of each conduit's 1600 share: a conduit that used 1300 in pass A gets
                // 300 more here, and 0 once it has used 1600 or more.
                BUDGET.limit = Math.min(CAP_TOTAL, q0 + Math.max(0, CAP_CHANNEL - typeQuads[ti]));
                // Cleared per conduit so held collects only this pass's refusals.
                BUDGET.exceeded = false;
                drawComets(ctx, ti, fade, true);
                held |= BUDGET.exceeded;
                typeQuads[ti] += BUDGET.used - q0;
            }
            for (int ti = 0; ti < n; ti++) {
                int q0 = BUDGET.used;
                // Riders and the beam motif get whatever that share still holds after the
                // underlays.
                BUDGET.limit = Math.min(CAP_TOTAL, q0 + Math.max(0, CAP_CHANNEL - typeQuads[ti]));
                BUDGET.exceeded = false;
                drawRider(ctx, ti, fade, gaT);
                drawBeamMotif(ctx, types[ti], styles[ti], beam[ti][0], beam[ti][1],
                        tickNow + ctx.partial(), tickNow, fade);
                held |= BUDGET.exceeded;
                typeQuads[ti] += BUDGET.used - q0;
            }
            // Restored so later drawers in this frame, the old net and the surge dress, see the
            // full cap.
            BUDGET.limit = CAP_TOTAL;
            if (held) logCap("conduit");
        }

        /**
         * Gem-order palette {hot, core, glow}, used for the comet colour ramps.
         */
        private int[] palette(int ti) {
            Style st = styles[ti];
            return new int[]{st.hot(), st.core(), st.glow()};
        }

        // ----------------------------------------------------------------------------------
        // painted faces: flat body-coloured fog on every face not in state 2
        // ----------------------------------------------------------------------------------

        void drawPaint(Ctx ctx, int ti, float fade) {
            // Paints each face in the style's body colour on FOG at one alpha per face: bodyA
            // times the square root of intensity, gated by reveal and drain at the face's arc
            // distance.
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            double base = st.bodyA() * Math.sqrt(lvI[ti]);
            int c = st.body();
            double partial = ctx.partial();
            for (int f = 0; f < cd.faceCount; f++) {
                // Solid faces (state 2) are skipped; unknown faces (state 0) still paint.
                if (cd.faceState[f] == 2) continue;
                double sf = cd.faceS[f];
                double a = base * maskReveal(ti, sf) * maskDrain(sf, partial) * fade;
                // Flicker is keyed by f / 3, so consecutive groups of three faces flicker
                // together.
                if (lvGutter[ti]) a *= 0.55 + 0.45 * gutterFlicker(f / 3, partial);
                if (a <= 0.003) continue;
                float al = (float) a;
                // faceCorners holds 12 floats per face, four xyz corners in order.
                int o = f * 12;
                float[] q = cd.faceCorners;
                FxGeometry.quadShaded(FOG, ctx.cam(), q[o], q[o + 1], q[o + 2], c, al, q[o + 3], q[o + 4],
                        q[o + 5], c, al, q[o + 6], q[o + 7], q[o + 8], c, al, q[o + 9], q[o + 10], q[o + 11],
                        c, al);
            }
        }

        // ----------------------------------------------------------------------------------
        // current: cur-coloured flow bands scrolling over the faces, alpha per corner
        // ----------------------------------------------------------------------------------

        void drawCurrent(Ctx ctx, int ti, float fade) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            double partial = ctx.partial();
            // Flow phase interpolated to the frame: flowClock plus one tick of flow times the
            // partial.
            double phi = flowClock[ti] + flowSpeed(ti) * partial;
            double amp = st.curA() * lvI[ti];
            int c = st.cur();
            float[] al = new float[4];
            for (int f = 0; f < cd.faceCount; f++) {
                if (cd.faceState[f] == 2) continue;
                double sf = cd.faceS[f];
                double m = maskReveal(ti, sf) * maskDrain(sf, partial) * fade;
                if (m <= 0.003) continue;
                double gk = lvGutter[ti] ? gutterFlicker(f / 3, partial) : 1.0;
                float max = 0f;
                for (int k = 0; k < 4; k++) {
                    double w = flowBand(cd.faceCornerS[f * 4 + k], phi);
                    // Each corner gets its own alpha from the band at its own arc distance,
                    // floored at 20% of the amplitude and capped at 1.
                    al[k] = (float) Math.min(1.0, amp * m * gk * (0.2 + 0.8 * w));
                    max = Math.max(max, al[k]);
                }
                // A face whose brightest corner is invisible costs no quad.
                if (max <= 0.003f) continue;
                int o = f * 12;
                float[] q = cd.faceCorners;
                FxGeometry.quadShaded(ADD, ctx.cam(), q[o], q[o + 1], q[o + 2], c, al[0], q[o + 3], q[o + 4],
                        q[o + 5], c, al[1], q[o + 6], q[o + 7], q[o + 8], c, al[2], q[o + 9], q[o + 10],
                        q[o + 11], c, al[3]);
            }
        }

        // ----------------------------------------------------------------------------------
        // river: bed sheet, halo tube and core ribbon along the path from the seam onward
        // ----------------------------------------------------------------------------------

        /** Reveal × drain mask at a river path distance, with gutter flicker when guttering. */
        double riverGate(int ti, double s, double partial) {
            // Flicker is keyed by 3-block bins of s, so the river flickers in patches.
            double gg = maskReveal(ti, s) * maskDrain(s, partial);
            if (lvGutter[ti]) {
                gg *= 0.55 + 0.45 * gutterFlicker((int) (s / 3.0), partial);
            }
            return gg;
        }

        /**
         * Draws a conduit's path river in three layers, a faint fog bed, a screen-facing tube halo
         * and a core ribbon; dark styles replace the core with glow, rim lines and an ink thread.
         */
        void drawRiver(Ctx ctx, int ti, float fade) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            WorldBossConduitGeometry.Path p = cd.path;
            double partial = ctx.partial();
            double phi = flowClock[ti] + flowSpeed(ti) * partial;
            double lvl = lvI[ti];
            boolean dark = dark(st);

            // Starts 0.2 before the seam end so the river overlaps the seam's foot without a gap.
            double s0 = Math.max(0.0, cd.seamEnd - 0.2);
            // Bed and tube sample every 2 blocks, stretched by lodStep and forced onto kinks.
            Run gr = new Run(ctx, p, pathNodes(ctx, p, s0, cd.length, 2.0, p.kinks));
            double[] w = new double[gr.n], al = new double[gr.n];
            int[] cs = new int[gr.n];
            // river bed: wide, faint fog sheet
            for (int i = 0; i < gr.n; i++) {
                double s = gr.s[i];
                // Width grows with distance beyond 110 blocks (0.02 * 110 = 2.2) so the bed stays
                // visible far away.
                w[i] = Math.max(2.2, 0.020 * gr.dist[i]);
                cs[i] = st.bed();
                al[i] = BED_A * Math.sqrt(lvl) * maskReveal(ti, s) * maskDrain(s, partial) * fade;
            }
            gr.sheet(FOG, ctx, 0.040, 0, w, cs, al);
            // tube halo, a little stronger with distance
            int tubeCol = dark ? DARK_GLOW : st.tube();
            // Dark styles draw a 30% stronger glow tube in DARK_GLOW.
            double tubeA = TUBE_A * (dark ? 1.3 : 1.0) * lvl;
            for (int i = 0; i < gr.n; i++) {
                double s = gr.s[i], d = gr.dist[i];
                w[i] = Math.max(TUBE_W, TUBE_W_K * d);
                cs[i] = tubeCol;
                al[i] = tubeA * (0.8 + 0.2 * flowBand(s, phi))
                        * (1.0 + 0.5 * smooth(40.0, 90.0, d)) * riverGate(ti, s, partial) * fade;
            }
            gr.tube(ADD, ctx, TUBE_LIFT, w, cs, al);

            // core ribbon at a finer node step
            Run cr = new Run(ctx, p, pathNodes(ctx, p, s0, cd.length, 1.0, p.kinks));
            int n = cr.n;
            w = new double[n]; al = new double[n]; cs = new int[n];
            double[] band = new double[n], gate = new double[n];
            for (int i = 0; i < n; i++) {
                band[i] = flowBand(cr.s[i], phi);
                gate[i] = riverGate(ti, cr.s[i], partial);
            }
            if (dark) {
                for (int i = 0; i < n; i++) {
                    w[i] = Math.max(1.3, 0.013 * cr.dist[i]);
                    cs[i] = DARK_GLOW;
                    al[i] = 0.75 * lvl * (0.7 + 0.3 * band[i]) * gate[i] * fade;
                }
                cr.sheet(ADD, ctx, 0.060, 0, w, cs, al);
                // two thin pale edge lines on either side
                for (int i = 0; i < n; i++) {
                    w[i] = Math.max(0.45, 0.006 * cr.dist[i]);
                    cs[i] = DARK_RIM;
                    al[i] = 0.95 * lvl * (0.7 + 0.3 * band[i]) * gate[i] * fade;
                }
                cr.sheet(ADD, ctx, 0.070, -0.78, w, cs, al);
                cr.sheet(ADD, ctx, 0.070, 0.78, w, cs, al);
                // dark ink core
                for (int i = 0; i < n; i++) {
                    double s = cr.s[i];
                    w[i] = Math.max(0.6, 0.006 * cr.dist[i]);
                    cs[i] = DARK_INK;
                    al[i] = 0.7 * maskReveal(ti, s) * maskDrain(s, partial) * fade;
                }
                cr.sheet(INK, ctx, 0.090, 0, w, cs, al);
                return;
            }
            for (int i = 0; i < n; i++) {
                w[i] = Math.max(RIVER_HW, RIVER_HW_K * cr.dist[i]);
                cs[i] = FxGeometry.lerpColor(st.river(), st.hot(), (float) (0.45 * band[i]));
                al[i] = 0.85 * lvl * (0.55 + (1.0 - 0.55) * band[i]) * gate[i] * fade;
            }
            cr.sheet(ADD, ctx, 0.060, 0, w, cs, al);
        }

        // ----------------------------------------------------------------------------------
        // seam: a wide strand from the gem down to the river mouth, with a thin hot line
        // ----------------------------------------------------------------------------------

        void drawSeam(Ctx ctx, int ti, float fade, double[] gem) {
            double b = gem[0], lub = gem[2];
            if (b <= 0.003) return;
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            double[] foot = new double[12];
            cd.path.at(cd.seamEnd, foot);
            double nx = cd.gemNx, nz = cd.gemNz;
            double width = Math.max(SEAM_W, SEAM_W_K * ctx.dist(cd.gemX, cd.gemY, cd.gemZ));
            double k = Math.min(1.0, b) * (0.85 + 0.15 * lub) * fade;
            int hotCol = dark(st) ? DARK_RIM : st.hot();

            final int N = 5;
            Vec3[] pts = new Vec3[N], hotPts = new Vec3[N];
            float[] w = new float[N], wh = new float[N], al = new float[N], ah = new float[N];
            int[] cs = new int[N], ch = new int[N];
            // the strand is pushed 0.35 along the gem normal, the hot line 0.05 further
            for (int i = 0; i < N; i++) {
                double f = (double) i / (N - 1);
                double x = cd.gemX + (foot[0] - cd.gemX) * f + nx * 0.35;
                double y = SEAM_TOP + (foot[1] - SEAM_TOP) * f;
                double z = cd.gemZ + (foot[2] - cd.gemZ) * f + nz * 0.35;
                pts[i] = new Vec3(x, y, z);
                hotPts[i] = new Vec3(x + nx * 0.05, y, z + nz * 0.05);
                w[i] = (float) width;
                wh[i] = 0.9f;
                cs[i] = lerp3(st.hot(), st.core(), st.glow(), f, 0.40);
                ch[i] = hotCol;
                al[i] = (float) (0.65 * k * (1.0 - 0.25 * f));
                ah[i] = (float) (0.95 * k);
            }
            FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(), pts, w, cs, al);
            FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(), hotPts, wh, ch, ah);
        }

        // ----------------------------------------------------------------------------------
        // gem: ignition, heartbeat, HP dimming, surge and drain brightness, plus shock rings
        // ----------------------------------------------------------------------------------

        /** {brightness, ray energy, lub weight} before any surge-type modifiers. */
        double[] gemBrightness(int ti, double partial, double gaT) {
            double tau = tickNow + partial - igniteTick;
            double ign = smooth(0.0, 8.0, tau) * (1.0 + 0.6 * Math.exp(-Math.pow((tau - 9.0) / 5.0, 2)));
            double phi = WorldBossConduitGeometry.pyMod(beatAcc[ti] + partial / beatPeriod(), 1.0);
            double lub = tau > 44.0 ? lubdub(phi) : 0.0;
            double gemI = phase != 2 ? hpBeam(h) : 1.0;
            if (lvGutter[ti]) {
                int k = beats[ti] + 1;
                lub *= (k % 3 == 2) ? 0.0 : 0.6; // guttering pipes drop every third beat
                gemI *= gutterFlicker(17 + ti, partial);
            }
            // an attacking conduit's surge lifts the HP dimming toward full
            double w = !Double.isNaN(gaT) && attacking(types[ti]) && phase != 2
                    ? surgeLevel(gaT) : 0.0;
            gemI += (1.0 - gemI) * w;
            double b = ign * gemI * (0.8 + 0.3 * lub);
            double ray = smooth(2.0, 12.0, tau);
            if (tickNow - surgeTick < 30) {
                double k = 1.0 - (tickNow + partial - surgeTick) / 30.0;
                b *= 1.0 + 0.8 * Math.pow(Math.max(0.0, k), 1.5);
            }
            if (phase == 2) {
                double ft = drainTau(partial);
                if (ft < 10.0) {
                    b *= 1.0 + 1.5 * (1.0 - ft / 10.0);
                    ray *= 1.0 + 0.5 * (1.0 - ft / 10.0);
                } else {
                    double k = Math.max(0.0, 1.0 - (ft - 10.0) / 10.0);
                    b *= k;
                    ray *= k;
                }
            }
            return new double[]{b, ray, lub};
        }

        /** {brightness, ray energy, lub weight, beacon mul, spin, overcharged flag (1 or 0)};
         *  surge-type modifiers are skipped for NaN gaT and in phase 2. */
        double[] gemLight(int ti, double partial, double gaT) {
            double[] br = gemBrightness(ti, partial, gaT);
            double b = br[0], ray = br[1], beaconMul = 1.0, spin = 0.0, third = 0.0;
            SurgeType sv = Double.isNaN(gaT) ? null : surgeOf(types[ti]);
            if (sv != null && phase != 2) {
                b *= sv.gemMul(gaT);
                ray *= sv.rayMul(gaT);
                beaconMul = sv.beaconMul(gaT);
                spin = sv.spin(gaT);
                third = sv.overcharged ? 1.0 : 0.0;
            }
            return new double[]{b, ray, br[2], beaconMul, spin, third};
        }

        void drawGem(Ctx ctx, int ti, float fade, double[] gem, double[] beam) {
            double b = gem[0] * fade;
            if (b <= 0.003) return;
            drawGemShape(ctx, types[ti], gemColors(styles[ti]), b, gem[1], gem[2], gem[3],
                    gem[4], gem[5] > 0.5);
            drawShocks(ctx, ti, fade, beam[0]);
        }

        void drawShocks(Ctx ctx, int ti, float fade, double lv) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            double partial = ctx.partial();
            double yTop = Double.NaN;
            for (int yb : cd.goldBands) yTop = Double.isNaN(yTop) ? yb + 0.5 : Math.max(yTop, yb + 0.5);
            double full = 2.0 * Math.PI;
            for (Shock sh : shocks) {
                if (sh.ti != ti) continue;
                if (sh.ignite) {
                    double x = (sh.age + partial) / sh.life();
                    double a = 0.95 * Math.pow(Math.max(0.0, 1.0 - x), 1.2) * sh.strength;
                    hoop(ADD, ctx.cam(), cd.baseX, 80.45, cd.baseZ, 0, 1, 0,
                            2.0 + 14.0 * Math.pow(x, 0.60), 0.6 + 1.8 * x, st.hot(), Math.min(1.0, a) * fade,
                            24, 0.30, 0, full);
                    continue;
                }
                double x = (sh.age + partial) / sh.life();
                double a = 0.85 * Math.pow(Math.max(0.0, 1.0 - x), 1.4) * sh.strength * Math.max(lv, 0.4);
                hoop(ADD, ctx.cam(), cd.baseX, 80.45, cd.baseZ, 0, 1, 0,
                        1.8 + 6.0 * Math.pow(x, 0.70), 0.45 + 1.1 * x, st.core(), Math.min(1.0, a) * fade,
                        16, 0.30, 0, full);
                if (!Double.isNaN(yTop)) {
                    hoop(ADD, ctx.cam(), cd.baseX, yTop, cd.baseZ, 0, 1, 0,
                            2.4 + 5.0 * Math.pow(x, 0.70), 0.4 + 0.9 * x, st.glow(), Math.min(1.0, 0.8 * a) * fade,
                            16, 0.30, 0, full);
                }
            }
        }


        // Returns {level, top, head, width multiplier} for the beam of conduit type ti.
        double[] beamState(int ti, double partial, double gaT) {
            if (this.phase == 0) {
                return new double[]{0, 80.0, 0, 1};
            }
            double tau = this.tickNow + partial - this.igniteTick;
            double top = 80.0 + 240.0 *
                Math.pow(smooth(2, 16.0, tau), 0.8);
            double head = smooth(1, 3, tau) * (1 - smooth(14, 22, tau));
            double lv = smooth(0, 3, tau);
            if (this.phase == 2) {
                double ft = drainTau(partial);
                lv *= 1 + smooth(0, 3, ft) * (1 - smooth(4, 30, ft));
                top = Math.min(top, 320.0 -
                    240.0 * Math.pow(smooth(4, 34.0, ft), 1.6));
                if (top <= 80.3) {
                    return new double[]{0, 80.0, 0, 1};
                }
                return new double[]{lv, top, 0, 1};
            }
            SurgeType sv = Double.isNaN(gaT) ? null : surgeOf(this.types[ti]);
            double bh = hpBeam(this.h);
            if (sv != null) {
                bh += (1 - bh) * surgeLevel(gaT);
            }
            lv *= bh;
            if (this.lvGutter[ti]) {
                lv *= 0.45 + 0.55 * gutterFlicker(29 + ti, partial);
            }
            if (this.tickNow - this.surgeTick < 30) {
                double k = 1 - (this.tickNow + partial - this.surgeTick) / 30.0;
                lv *= 1 + 0.8 * Math.pow(Math.max(0, k), 1.5);
            }
            double wMul = 1;
            if (sv != null) {
                lv *= sv.beamMul(gaT);
                wMul = sv.beamWidthMul(gaT);
            } else if (hushActive()) {
                lv *= (double) hushK;
            }
            return new double[]{lv, top, head, wMul};
        }

        int beamPackets(int ti, double partial, double gaT, double[] out) {
            if (this.phase == 0) {
                return 0;
            }
            int n = 0;
            if (this.phase == 2) {
                double ft = drainTau(partial);
                if (ft < 5.0) {
                    double u = ft / 5.0;
                    n = putPacket(out, n, 200.0 - 120.0 * u * u, 1.8, 0.6 + 0.4 * u, 1);
                }
                return n;
            }
            if (this.tickNow - this.igniteTick > 44 &&
                    !beatBlocked(ti, gaT)) {
                double tb = (1 - this.beatAcc[ti]) * beatPeriod() - partial;
                if (tb <= 30.0 && tb >= 0) {
                    double u = 1 - tb / 30.0;
                    double strength = 1;
                    double pf = 1;
                    if (this.lvGutter[ti]) {
                        strength = 0.6;
                        if ((this.beats[ti] + 1) % 3 == 2) {
                            pf = 1 - smooth(0.35, 0.75, u);
                        }
                    }
                    n = putPacket(out, n, 320.0 - 240.0 * u * u,
                        strength, u, pf);
                }
            }
            SurgeType sv = Double.isNaN(gaT) ? null : surgeOf(this.types[ti]);
            if (sv != null) {
                n = drainPackets(sv.overcharged, gaT, out, n);
            }
            return n;
        }

        void drawBeam(Ctx ctx, int ti, float fade, double gaT, double[] beam) {
            double lv = beam[0];
            if (lv <= 0.003) {
                return;
            }
            drawBeamShape(ctx, this.types[ti], this.styles[ti], lv, beam[1], beam[2], beam[3], fade);
            double[] pk = new double[24];
            int n = beamPackets(ti, ctx.partial, gaT, pk);
            drawPackets(ctx, this.types[ti], this.styles[ti], lv, beam[1], pk, n, fade);
        }

        void drawComets(Ctx ctx, int ti, float fade, boolean underlays) {
            WorldBossConduitGeometry.Conduit cd = this.types[ti];
            WorldBossConduitGeometry.Path p = cd.path;
            Style st = this.styles[ti];
            int[] pal = palette(ti);
            double partial = ctx.partial;
            double drainBoost = this.phase == 2 ? 1 + 3.0 * drainProgress() : 1;
            for (Comet c : this.comets) {
                if (c.ti != ti) {
                    continue;
                }
                double v = flowSpeed(ti) * c.speedK * (p.kindAt(c.s) == 2 ? 1.6 : 1) * drainBoost;
                double sh = c.s + v * partial;
                if (sh <= 0 || (c.carrier && sh > surgeFrontNow(cd, partial))) {
                    continue;
                }
                double A = Math.min(1, c.strength * (0.7 + 0.3 * this.lvI[ti]));
                if (this.lvGutter[ti]) {
                    A *= 0.5 + 0.5 * vnoise((this.tickNow + partial) * 0.3 + c.beat * 3.1, 77L);
                }
                A *= fade;
                double hw = st.hw * (c.front ? 1.25 : 1);
                Nodes nodes = cometNodes(ctx, p, sh, c.tail, 0, 0.75);
                double amp = A;
                AlphaFn alpha = (s, x) -> amp * prof(x) * maskDrain(s, partial);

                if (st.rider == Rider.INK) {
                    AlphaFn rim = (s, x) -> 0.75 * alpha.at(s, x);
                    if (underlays) {
                        underlay(ADD, ctx, nodes, hw * 1.6, st.glow, rim, null, 16.0 / 30.0);
                    } else {
                        sheet(ADD, ctx, nodes, hw * 1.6, pal, rim, x -> DARK_RIM, null);
                        sheet(INK, ctx, nodes, hw * 0.9, pal, (s, x) ->
                                Math.min(0.92, 1.1 * alpha.at(s, x)), x -> DARK_INK, null);
                    }
                    continue;
                }
                if (st.rider == Rider.PROCESSION || st.rider == Rider.DUNE) {
                    if (underlays) {
                        underlay(ADD, ctx, nodes, hw, st.glow, alpha, null, 0.4);
                        continue;
                    }
                    AlphaFn a3 = alpha;
                    for (int i = 0; i < nodes.n - 1; i++) {
                        if ((int) (nodes.s(i) / 0.5) % 2 != 0) {
                            continue;
                        }
                        sheet(ADD, ctx, nodes.slice(i, 2), hw, pal, a3, null, null);
                    }
                    continue;
                }
                if (st.rider == Rider.CHEVRON) {
                    if (underlays) {
                        underlay(ADD, ctx, nodes, hw, st.glow, alpha, null, 0.4);
                        continue;
                    }
                    AlphaFn a3 = alpha;
                    sheet(ADD, ctx, nodes, hw, pal, a3, null, null);

                    if (nodes.n > 0) {
                        double a = A * maskDrain(nodes.s(0), partial);
                        double[] P = nodes.p(0);
                        double[] N = nodes.nrm(0);
                        double[] T = nodes.tan(0);
                        double[] S = nodes.side(0);
                        double[] cr = cross(N, T);
                        for (int sg = 1; sg >= -1; sg -= 2) {
                            faceSpike(ADD, ctx.cam,
                                P[0] - T[0] * 0.9 + S[0] * 0.7 * sg,
                                P[1] - T[1] * 0.9 + S[1] * 0.7 * sg,
                                P[2] - T[2] * 0.9 + S[2] * 0.7 * sg,
                                P[0] + T[0] * 0.08, P[1] + T[1] * 0.08, P[2] + T[2] * 0.08,
                                cr[0] * sg, cr[1] * sg, cr[2] * sg,
                                0.11, st.core, st.hot, a, a);
                        }
                    }
                    continue;
                }
                if (st.rider == Rider.GLINT) {
                    WidthFn taper = x -> 1 - 0.2 * x;
                    if (underlays) {
                        underlay(ADD, ctx, nodes, hw, st.glow, alpha, taper, 0.4);
                    } else {
                        sheet(ADD, ctx, nodes, hw, pal, alpha, null, taper);
                    }
                    continue;
                }
                Rider rr = st.rider;
                if (rr == Rider.RUNE) {
                    double q = 0.7;
                    double f = WorldBossConduitGeometry.pyMod(sh, q) / q;
                    double sq = sh - WorldBossConduitGeometry.pyMod(sh, q) + q * smooth(0.70, 1.0, f);
                    nodes = cometNodes(ctx, p, sq, c.tail, 0, 0.75);
                }
                if (underlays) {
                    underlay(ADD, ctx, nodes, hw, st.glow, alpha, null, 0.4);
                } else {
                    sheet(ADD, ctx, nodes, hw, pal, alpha, null, null);
                }
            }
        }

        void drawSplashes(Ctx ctx, int ti, float fade) {
            WorldBossConduitGeometry.Conduit cd = this.types[ti];
            Style st = this.styles[ti];
            double partial = ctx.partial;
            double[] at = new double[12];
            for (Splash sp : this.splashes) {
                if (sp.ti != ti) {
                    continue;
                }
                cd.path.at(sp.s + 0.3, at);
                double x = (sp.age + partial) / 14.0;
                double a = 0.8 * Math.pow(Math.max(0, 1 - x), 1.5) * sp.strength * this.lvI[ti]
                    * maskDrain(sp.s, partial) * fade;
                if (a <= 0.01) {
                    continue;
                }
                double nx = at[3];
                double ny = at[4];
                double nz = at[5];
                hoop(ADD, ctx.cam, at[0] + nx * 0.04, at[1] + ny * 0.04, at[2] + nz * 0.04,
                    nx, ny, nz, 0.3 + 2.1 * x, 0.3, st.core, a, 12, 0.25, 0, Math.TAU);
                double out = 0.3 + 0.9 * x;
                double rise = 0.9 * (1 - x);

                for (int j = 0; j < 3; j++) {
                    double ang = j * 2.094 + sp.s;
                    double ca = Math.cos(ang);
                    double sa = Math.sin(ang);
                    double dx = at[6] * ca + at[9] * sa;
                    double dy = at[7] * ca + at[10] * sa;
                    double dz = at[8] * ca + at[11] * sa;
                    Vec3 base = new Vec3(
                        at[0] + nx * 0.05 + dx * out,
                        at[1] + ny * 0.05 + dy * out,
                        at[2] + nz * 0.05 + dz * out);
                    Vec3 tip = new Vec3(
                        base.x + nx * rise + dx * 0.2,
                        base.y + ny * rise + dy * 0.2,
                        base.z + nz * rise + dz * 0.2);
                    FxGeometry.spike(ADD, ctx.cam, ctx.left, ctx.up, base, tip, 0.07f, st.hot, st.core, (float) (0.7 * a));
                }
            }
        }

        void drawRider(WorldBossConduits.Ctx ctx, int ti, float fade, double gaT) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            WorldBossConduitGeometry.Path p = cd.path;
            Style st = styles[ti];
            Rider rider = st.rider();
            double partial = ctx.partial();
            double tnow = tickNow + partial;
            double[] at = new double[12];
            boolean surging = !Double.isNaN(gaT) && attacking(cd) && gaT >= 22 && gaT <= 190;
            if (particleRider(rider)) {
                double size = surging && rider == Rider.EMBERS ? 1.4 : 1.0;
                List<Part> list = parts.get(ti);
                for (int k = 0; k < list.size(); k++) {
                    Part q = list.get(k);
                    p.at(q.s, at);
                    double d = ctx.dist(at[0], at[1], at[2]);
                    if (d > LOD_FAR || (d > LOD_NEAR && (k % 2) != 0))
                        continue;
                    double age = q.age + partial;
                    double x = age / q.life;
                    double m = maskDrain(q.s, partial) * fade;
                    double[] P0 = {at[0], at[1], at[2]};
                    double[] N = {at[3], at[4], at[5]};
                    double[] S = {at[9], at[10], at[11]};
                    switch (rider) {
                        case EMBERS -> {

                            double rise = 0.07 * age;
                            double sway = 0.29 * Math.sin(age * 0.21 + (q.seed % 7));

                            double[] base = add3(P0, N, 0.08 + rise, S, q.off + sway);

                            double lean = 0.13 * Math.cos(age * 0.21);
                            double[] up = {N[0] * 0.8 + S[0] * lean, N[1] * 0.8 + S[1] * lean, N[2] * 0.8 + S[2] * lean};
                            for (int c = 0; c < 3; c++)
                                up[c] *= size;
                            double a = Math.min(1, Math.pow(1 - x, 1.1) * smooth(0.00, 0.10, x) * lvI[ti] * m);
                            Vec3 mid = new Vec3(base[0] + up[0] * 0.45, base[1] + up[1] * 0.45, base[2] + up[2] * 0.45);
                            int col = FxGeometry.lerpColor(st.core(), st.glow(), (float) x);
                            // the ember as two spikes from its midpoint: one up its leaning axis,
                            // a fainter one back down to its base.
                            FxGeometry.spike(ADD, ctx.cam(), ctx.left(), ctx.up(), mid, new Vec3(base[0] + up[0], base[1] + up[1], base[2] + up[2]), (float) (0.088 * size), col, st.glow(), (float) a);
                            FxGeometry.spike(ADD, ctx.cam(), ctx.left(), ctx.up(), mid, new Vec3(base[0], base[1], base[2]), (float) (0.088 * size), col, st.glow(), (float) (a * 0.8));
                        }
                        case RIME -> {

                            double grow = smooth(0.00, 0.25, x);

                            double[] base = add3(P0, S, q.off * 1.4, N, 0.0);

                            double hgt = (0.26 + 0.29 * (q.seed % 5) / 4.0) * grow;
                            double a = Math.min(1, 0.9 * (1 - smooth(0.60, 1.00, x)) * lvI[ti] * m);
                            FxGeometry.spike(ADD, ctx.cam(), ctx.left(), ctx.up(), new Vec3(base[0], base[1], base[2]), new Vec3(base[0] + N[0] * hgt, base[1] + N[1] * hgt, base[2] + N[2] * hgt), 0.08f, st.core(), st.hot(), (float) a);
                        }
                        case BUBBLES -> {

                            double r = 0.16 + 0.56 * x;
                            double a = 0.75 * (1 - x) * lvI[ti] * m;

                            double[] c = add3(P0, N, 0.04, S, q.off);
                            hoop(ADD, ctx.cam(), c[0], c[1], c[2], N[0], N[1], N[2], r, 0.10, st.core(), a, 8, 0.25, 0, Math.PI * 2);
                        }
                        case WISPS -> {
                            Vec3[] pts = new Vec3[6];
                            float[] w = new float[6];
                            int[] cs = new int[6];
                            float[] al = new float[6];
                            for (int i = 0; i < 6; i++) {
                                double f = i / 5.0;
                                double hgt = (0.64 + 1.9 * x) * f;
                                double curl = 0.40 * f * Math.sin(age * 0.06 + f * 4 + (q.seed % 5));

                                double[] pt = add3(P0, N, hgt, S, q.off + curl);
                                pts[i] = new Vec3(pt[0], pt[1], pt[2]);
                                w[i] = (float) (0.35 * (1 - 0.5 * f));
                                cs[i] = FxGeometry.lerpColor(st.core(), st.glow(), (float) f);
                                al[i] = (float) (0.55 * (1 - x) * smooth(0.0, 0.2, x) * (1 - 0.6 * f) * lvI[ti] * m);
                            }
                            // one soft curling strand rising from each particle.
                            FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(), pts, w, cs, al);
                        }
                        case TWINKLE -> {
                            double a = Math.sin(Math.PI * x) * 0.95 * lvI[ti] * m;

                            double[] c = add3(P0, N, 0.19, S, q.off);

                            double ln = 0.29 + 0.19 * Math.sin(Math.PI * x);
                            Vector3f L = ctx.left(), U = ctx.up();
                            // star glint: four camera-facing arms, up, down, left and right.
                            double[][] dirs = {{U.x, U.y, U.z, L.x, L.y, L.z}, {-U.x, -U.y, -U.z, L.x, L.y, L.z}, {L.x, L.y, L.z, U.x, U.y, U.z}, {-L.x, -L.y, -L.z, U.x, U.y, U.z}};
                            for (double[] dd : dirs)
                                faceSpike(ADD, ctx.cam(), c[0], c[1], c[2], c[0] + dd[0] * ln, c[1] + dd[1] * ln, c[2] + dd[2] * ln, dd[3], dd[4], dd[5], 0.05, st.hot(), st.core(), a, 0.0);
                        }
                        default -> {
                        }
                    }
                }
                return;
            }
            double ampMul = surging && rider == Rider.WEAVE ? 2.0 : 1.0;
            for (Comet c : comets) {
                if (c.ti != ti || c.s <= 0)
                    continue;
                double sh = c.s + flowSpeed(ti) * c.speedK * partial;
                if (c.carrier && sh > surgeFrontNow(cd, partial))
                    continue;

                p.at(sh, at);
                if (ctx.dist(at[0], at[1], at[2]) > LOD_FAR)
                    continue;
                double A = Math.min(1, 0.95 * c.strength * (0.70 + 0.30 * lvI[ti])) * maskDrain(sh, partial) * fade;
                if (A <= 0.01)
                    continue;
                double[] P = {at[0], at[1], at[2]};
                double[] N = {at[3], at[4], at[5]}, T = {at[6], at[7], at[8]}, S = {at[9], at[10], at[11]};
                switch (rider) {
                    case HOOP -> {

                        hoop(ADD, ctx.cam(), P[0] + N[0] * 0.48, P[1] + N[1] * 0.48, P[2] + N[2] * 0.48, T[0], T[1], T[2], 0.67, 0.11, st.hot(), 0.8 * A, 10, 0.25, 0, Math.PI * 2);
                    }
                    case BOLT -> {
                        // a jagged bolt through every second node of the comet; the jag is
                        // re-rolled every tick while surging and every second tick otherwise.
                        Nodes nodes = cometNodes(ctx, p, sh, c.tail, 0.0, 0.75);
                        if (nodes.n >= 2) {
                            int reseed = surging ? 1 : 2;
                            Random rnd = new Random((tickNow / reseed) * 131L + c.beat);
                            double[] prev = null;
                            for (int i = 0; i < nodes.n; i += 2) {
                                double jag = i == 0 ? 0 : (rnd.nextDouble() * 0.70 - 0.35);
                                double upk = 0.08 + rnd.nextDouble() * 0.19;
                                double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Sn = nodes.side(i);
                                double[] q = {Pn[0] + Sn[0] * jag + Nn[0] * upk, Pn[1] + Sn[1] * jag + Nn[1] * upk, Pn[2] + Sn[2] * jag + Nn[2] * upk};
                                if (prev != null) {
                                    Vec3 a = new Vec3(prev[0], prev[1], prev[2]), b = new Vec3(q[0], q[1], q[2]);
                                    // a wide faint glow segment under a thin bright core.
                                    FxGeometry.segment(ADD, ctx.cam(), ctx.left(), ctx.up(), a, b, 0.26f, st.glow(), (float) (0.35 * A));
                                    FxGeometry.segment(ADD, ctx.cam(), ctx.left(), ctx.up(), a, b, 0.10f, st.hot(), (float) A);
                                }
                                prev = q;
                            }
                        }
                    }
                    case WEAVE -> {

                        Nodes nodes = cometNodes(ctx, p, sh, c.tail, 0.0, 0.75);
                        Strip strip = new Strip(nodes.n);
                        for (int i = 0; i < nodes.n; i++) {
                            double s = nodes.s(i);
                            double x = nodes.x(i);
                            double off = 0.21 * ampMul * Math.sin(s * 1.5 - tnow * 0.12);
                            double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Sn = nodes.side(i);
                            strip.add(Pn[0] + Sn[0] * off + Nn[0] * 0.02, Pn[1] + Sn[1] * off + Nn[1] * 0.02, Pn[2] + Sn[2] * off + Nn[2] * 0.02, Sn[0], Sn[1], Sn[2], 0.32 * (1 - 0.35 * x), FxGeometry.lerpColor(st.hot(), st.core(), (float) (0.30 + 0.70 * x)), 0.65 * A * prof(x) * maskDrain(s, partial));
                        }
                        strip.sheet(ADD, ctx.cam());
                    }
                    case LEAVES -> {

                        double[] l = new double[12];
                        for (int j = 0; j < 2; j++) {

                            double s = sh - 1.3 - 2.1 * j;
                            if (s <= 0)
                                continue;
                            p.at(s, l);
                            double ang = tnow * 0.08 + j * 2.1 + c.beat;

                            double[] d = {l[6] * Math.cos(ang) + l[9] * Math.sin(ang), l[7] * Math.cos(ang) + l[10] * Math.sin(ang), l[8] * Math.cos(ang) + l[11] * Math.sin(ang)};
                            // the leaf's width axis, across both the normal and its spin direction.
                            double[] sd = cross(new double[]{l[3], l[4], l[5]}, d);

                            double off = j > 0 ? 0.29 : -0.29;
                            double cx = l[0] + l[3] * 0.06 + l[9] * off, cy = l[1] + l[4] * 0.06 + l[10] * off, cz = l[2] + l[5] * 0.06 + l[11] * off;
                            double a = 0.85 * A;
                            // the leaf as two spikes: a longer one forward and a shorter one back.
                            faceSpike(ADD, ctx.cam(), cx, cy, cz, cx + d[0] * 0.42, cy + d[1] * 0.42, cz + d[2] * 0.42, sd[0], sd[1], sd[2], 0.14, st.core(), st.hot(), a, a);
                            faceSpike(ADD, ctx.cam(), cx, cy, cz, cx - d[0] * 0.29, cy - d[1] * 0.29, cz - d[2] * 0.29, sd[0], sd[1], sd[2], 0.14, st.core(), st.glow(), a, a);
                        }
                    }
                    case DUNE -> {

                        double[] o = new double[12];
                        p.at(Math.max(0, sh - 2.4), o);
                        // a ridge spanning from a point behind the head up to the head.
                        FxGeometry.ridgeSpan(ADD, ctx.cam(), new Vec3(o[0], o[1], o[2]), new Vec3(P[0], P[1], P[2]), new Vec3(o[9] * 0.56, o[10] * 0.56, o[11] * 0.56), new Vec3(S[0] * 0.56, S[1] * 0.56, S[2] * 0.56), new Vec3(o[3] * 0.16, o[4] * 0.16, o[5] * 0.16), new Vec3(N[0] * 0.26, N[1] * 0.26, N[2] * 0.26), st.core(), st.glow(), (float) Math.min(1, 0.45 * A), (float) Math.min(1, 0.80 * A));
                    }
                    case RUNE -> {

                        double q = 0.7;
                        double f = WorldBossConduitGeometry.pyMod(sh, q) / q;
                        double sq = (sh - WorldBossConduitGeometry.pyMod(sh, q)) + q * smooth(0.70, 1.0, f);
                        double[] o = new double[12];
                        p.at(sq, o);
                        hoop(ADD, ctx.cam(), o[0] + o[3] * 0.05, o[1] + o[4] * 0.05, o[2] + o[5] * 0.05, o[3], o[4], o[5], 0.55, 0.11, st.hot(), 0.85 * A, 12, 0.25, 0, Math.PI * 2);
                    }
                    case GUST -> {

                        Nodes nodes = cometNodes(ctx, p, sh + 1.3, c.tail * 1.1, 0.0, 0.75);
                        Vec3[] pts = new Vec3[nodes.n];
                        float[] w = new float[nodes.n];
                        int[] cs = new int[nodes.n];
                        float[] al = new float[nodes.n];
                        for (int i = 0; i < nodes.n; i++) {
                            double s = nodes.s(i);
                            double x = nodes.x(i);
                            double lift = 0.26 + 0.35 * x;
                            double sway = 0.42 * Math.sin(s * 0.9 - tnow * 0.12 + c.beat);
                            double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Sn = nodes.side(i);
                            pts[i] = new Vec3(Pn[0] + Nn[0] * lift + Sn[0] * sway, Pn[1] + Nn[1] * lift + Sn[1] * sway, Pn[2] + Nn[2] * lift + Sn[2] * sway);
                            w[i] = (float) (0.54 * (1 - 0.5 * x));
                            cs[i] = FxGeometry.lerpColor(WHITE, st.glow(), (float) x);
                            al[i] = (float) (0.70 * A * prof(x) * maskDrain(s, partial));
                        }
                        if (nodes.n >= 2)
                            FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(), pts, w, cs, al);
                    }
                    case COIL -> {

                        Nodes nodes = cometNodes(ctx, p, sh, c.tail, 0.0, 0.75);
                        if (nodes.n >= 2) {
                            for (int k = 0; k < 2; k++) {
                                double strandPh = k * Math.PI;
                                Vec3[] pts = new Vec3[nodes.n];
                                float[] w = new float[nodes.n];
                                int[] cs = new int[nodes.n];
                                float[] al = new float[nodes.n];
                                for (int i = 0; i < nodes.n; i++) {
                                    double s = nodes.s(i);
                                    double x = nodes.x(i);
                                    double ang = s * 2.4 - tnow * 0.15 + strandPh;
                                    double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Sn = nodes.side(i);
                                    double up = 0.38 + 0.26 * Math.cos(ang), sw = 0.32 * Math.sin(ang);
                                    pts[i] = new Vec3(Pn[0] + Nn[0] * up + Sn[0] * sw, Pn[1] + Nn[1] * up + Sn[1] * sw, Pn[2] + Nn[2] * up + Sn[2] * sw);
                                    w[i] = 0.13f;
                                    cs[i] = FxGeometry.lerpColor(st.hot(), st.core(), (float) x);
                                    al[i] = (float) (0.85 * A * prof(x) * maskDrain(s, partial));
                                }
                                FxGeometry.strand(ADD, ctx.cam(), ctx.left(), ctx.up(), pts, w, cs, al);
                            }
                        }
                        // a short spike along the path above one of the first nodes.
                        if (nodes.n > 0) {
                            int i = Math.min(2, nodes.n - 1);
                            double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Tn = nodes.tan(i);
                            int gc = FxGeometry.lerpColor(st.core(), GOLD, 0.75f);
                            FxGeometry.spike(ADD, ctx.cam(), ctx.left(), ctx.up(), new Vec3(Pn[0] + Nn[0] * 0.38 - Tn[0] * 0.19, Pn[1] + Nn[1] * 0.38 - Tn[1] * 0.19, Pn[2] + Nn[2] * 0.38 - Tn[2] * 0.19), new Vec3(Pn[0] + Nn[0] * 0.38 + Tn[0] * 0.26, Pn[1] + Nn[1] * 0.38 + Tn[1] * 0.26, Pn[2] + Nn[2] * 0.38 + Tn[2] * 0.26), 0.11f, gc, GOLD, (float) Math.min(1, 0.85 * A));
                        }
                    }
                    case GLINT -> {
                        double cx = P[0] + N[0] * 0.13, cy = P[1] + N[1] * 0.13, cz = P[2] + N[2] * 0.13;
                        double fl = 0.55 + 0.45 * Math.sin(tnow * 0.90 + c.beat);
                        double[][] arms = {{T[0], T[1], T[2], S[0], S[1], S[2], 0.54}, {-T[0], -T[1], -T[2], S[0], S[1], S[2], 0.54}, {S[0], S[1], S[2], T[0], T[1], T[2], 0.32}, {-S[0], -S[1], -S[2], T[0], T[1], T[2], 0.32}};

                        for (double[] arm : arms) {
                            double ln = arm[6] * fl;
                            faceSpike(ADD, ctx.cam(), cx, cy, cz, cx + arm[0] * ln, cy + arm[1] * ln, cz + arm[2] * ln, arm[3], arm[4], arm[5], 0.05, WHITE, st.core(), A, 0.0);
                        }
                    }
                    case RUBBLE -> {

                        double[] r = new double[12];
                        for (int j = 0; j < 2; j++) {

                            double s = sh - 0.8 - 1.4 * j;
                            if (s <= 0)
                                continue;
                            p.at(s, r);
                            double ang = tnow * 0.25 + j * 1.7;

                            double off = j > 0 ? 0.24 : -0.19;
                            double bx = r[0] + r[3] * 0.10 + r[9] * off;
                            double by = r[1] + r[4] * 0.10 + r[10] * off;
                            double bz = r[2] + r[5] * 0.10 + r[11] * off;
                            double ca = Math.cos(ang), sa = Math.sin(ang);
                            double tx = (r[6] * ca + r[3] * 0.60 + r[9] * sa) * 0.35, ty = (r[7] * ca + r[4] * 0.60 + r[10] * sa) * 0.35, tz = (r[8] * ca + r[5] * 0.60 + r[11] * sa) * 0.35;
                            // a tumbling stone shard beside the path.
                            FxGeometry.shard(ADD, ctx.cam(), new Vec3(bx, by, bz), new Vec3(bx + tx, by + ty, bz + tz), 0.16f, st.core(), st.hot(), (float) Math.min(1, 0.85 * A));
                        }
                    }
                    default -> {
                    }
                }
            }
        }

        /** The river along the ring arcs and the gathered trunks, in bed, tube and core layers. */
        void drawNetRiver(Ctx ctx, float fade) {
            double R = g.ringR;
            double ry = g.ringY;
            double partial = ctx.partial();
            boolean single = types.length == 1;
            for (int ti = 0; ti < types.length; ti++) {
                Style st = styles[ti];
                boolean dark = dark(st);
                double gt = lvG[ti];
                boolean gutter = lvGutter[ti];
                double phi = flowClock[ti] + flowSpeed(ti) * partial;
                int col = dark ? DARK_GLOW : st.river();
                int gcol = dark ? DARK_GLOW : FxGeometry.lerpColor(st.river(), st.glow(), 0.5f);
                int hot = dark ? DARK_RIM : st.hot();
                int bedc = st.bed();
                for (int arc = 0; arc < 2; arc++) {
                    int o = arc * 4;
                    double az0 = arcs[ti][o], dir = arcs[ti][o + 1], lim = arcs[ti][o + 2], d0 = arcs[ti][o + 3];
                    double rev = arc == 0 ? ringRevealA[ti] : ringRevealB[ti];
                    if (lim <= 0 || rev <= 0) {
                        continue;
                    }
                    // Three layers (bed / tube / core); noise is sampled from the gathered distance d.
                    for (int layer = 0; layer < 3; layer++) {
                        boolean bed = layer == 0, tube = layer == 1;
                        double step = tube || bed ? 3 : 2;
                        double hw0 = bed ? 2.2 : tube ? 4.4 : 1.1, hwk = bed ? 0.02 : tube ? 0.05 : 0.012;
                        double a0 = bed ? 0.30 : tube ? 0.65 : 0.85;
                        double y = ry + (tube ? 0.6 : 0.06);
                        Strip strip = tube ? null : new Strip(48);
                        Glow glow = tube ? new Glow(48) : null;
                        double deg = 0;
                        while (true) {
                            double dg = Math.min(deg, lim);
                            double az = az0 + dir * dg;
                            double[] P = g.atAz(R, az, y);
                            double dist = ctx.dist(P[0], P[1], P[2]);
                            double d = d0 + Math.toRadians(dg) * R;
                            double w = flowBand(d, phi);
                            double a = bed ? a0 * Math.sqrt(gt)
                                : a0 * gt * (tube ? 0.8 + 0.2 * w : 0.55 + 0.45 * w);
                            if (tube) {
                                a *= 1.0 + 0.5 * smooth(40, 90, dist);
                            }
                            if (!single) {
                                a *= 1.0 - smooth(lim - 6, lim, dg);
                            }
                            // only inside the revealed span
                            a *= smooth(-4, 0, rev - dg) * maskDrain(d, partial);
                            if (gutter) {
                                a *= 0.35 + 0.65 * gutterFlicker((int) (dg / 4) + 40, partial);
                            }
                            double width = Math.max(hw0, hwk * dist);
                            if (tube) {
                                glow.add(P[0], P[1], P[2], width, gcol, a * fade);
                            } else {
                                double ar = Math.toRadians(az);
                                strip.add(P[0], P[1], P[2], Math.sin(ar), 0, Math.cos(ar), width,
                                    bed ? bedc : FxGeometry.lerpColor(col, hot, (float) (0.45 * w)), a * fade);
                            }
                            if (dg >= lim) {
                                break;
                            }
                            deg += Math.toDegrees(step * lodStep(dist) / R);
                        }
                        if (tube) {
                            glow.draw(ADD, ctx);
                        } else {
                            strip.sheet(bed ? FOG : ADD, ctx.cam());
                        }
                    }
                }
                // Gathered trunks: only foreign trunks this type owns in its territory.
                for (int k = 0; k < g.trunkAz.length; k++) {
                    boolean own = g.trunkAz[k] == types[ti].trunk;
                    if (own || terr.trunkOwner[k] != ti) {
                        continue;
                    }
                    double rev = trunkReveal[ti][k];
                    if (rev <= 0) {
                        continue;
                    }
                    double d0 = dGathered(ti, k);
                    WorldBossConduitGeometry.Path p = g.trunks[k];
                    int key = 70 + g.trunkAz[k];
                    Run rh = new Run(ctx, p, pathNodes(ctx, p, 0, p.length, 3, p.kinks));
                    double[] w = new double[rh.n], al = new double[rh.n];
                    int[] cs = new int[rh.n];
                    for (int i = 0; i < rh.n; i++) {
                        double s = rh.s[i];
                        w[i] = Math.max(2.2, 0.02 * rh.dist[i]);
                        cs[i] = bedc;
                        al[i] = 0.30 * Math.sqrt(gt) * trunkGate(ti, s, d0, rev, key, partial) * fade;
                    }
                    rh.sheet(FOG, ctx, 0.04, 0, w, cs, al);
                    for (int i = 0; i < rh.n; i++) {
                        double s = rh.s[i];
                        double dist = rh.dist[i];
                        w[i] = Math.max(4.4, 0.05 * dist);
                        cs[i] = gcol;
                        al[i] = 0.65 * gt * (0.8 + 0.2 * flowBand(d0 + s, phi))
                            * (1.0 + 0.5 * smooth(40, 90, dist))
                            * trunkGate(ti, s, d0, rev, key, partial) * fade;
                    }
                    rh.tube(ADD, ctx, 0.6, w, cs, al);
                    Run rc = new Run(ctx, p, pathNodes(ctx, p, 0, p.length, 2, p.kinks));
                    w = new double[rc.n];
                    al = new double[rc.n];
                    cs = new int[rc.n];
                    for (int i = 0; i < rc.n; i++) {
                        double s = rc.s[i];
                        double wb = flowBand(d0 + s, phi);
                        w[i] = Math.max(1.1, 0.012 * rc.dist[i]);
                        cs[i] = FxGeometry.lerpColor(col, hot, (float) (0.45 * wb));
                        al[i] = 0.85 * gt * (0.55 + 0.45 * wb)
                            * trunkGate(ti, s, d0, rev, key, partial) * fade;
                    }
                    rc.sheet(ADD, ctx, 0.06, 0, w, cs, al);
                }
            }
        }

        double trunkGate(int ti, double s, double d0, double rev, int key, double partial) {
            double a = smooth(-2, 0, rev - s) * maskDrain(d0 + s, partial);
            if (lvGutter[ti]) {
                a *= 0.35 + 0.65 * gutterFlicker((int) (s / 4) + key, partial);
            }
            return a;
        }

        /** Comet pulses running along the ring arcs. */
        void drawRing(Ctx ctx, float fade) {
            double R = g.ringR;
            double y = g.ringY;
            double partial = ctx.partial();
            // while draining, pulses speed up to 4x
            double boost = phase == 2 ? 1.0 + 3.0 * drainProgress() : 1.0;
            for (RingPulse r : ring) {
                Style st = styles[r.ti];
                boolean dark = dark(st);
                double v = flowSpeed(r.ti) * 1.15 * r.speedK * boost;
                double head = r.deg + Math.toDegrees(v * partial / R);
                double tailDeg = Math.toDegrees(r.tail / R);
                double[] hp = g.atAz(R, r.az + r.dir * head, y);
                int n = Math.max(3, (int) (r.tail / (1.5 * lodStep(ctx.dist(hp[0], hp[1], hp[2])))) + 1);
                double strength = r.strength * (r.speedK > 1.5 ? 1 : lvG[r.ti]);
                int hotCol = dark ? DARK_RIM : st.hot();
                int underCol = dark ? DARK_GLOW : st.glow();
                Strip strip = new Strip(n);
                Glow under = new Glow(n);
                for (int i = 0; i < n; i++) {
                    double x = (double) i / (n - 1);
                    double dg = head - tailDeg * x;
                    if (dg < 0 || dg > r.limit) {
                        continue; // clip to the arc
                    }
                    double az = r.az + r.dir * dg;
                    double[] P = g.atAz(R, az, y + 0.08);
                    double ar = Math.toRadians(az);
                    double d = r.d0 + Math.toRadians(dg) * R;
                    double edge = 1.0 - smooth(r.limit - 6, r.limit, dg);
                    double hw = 1.15 * (1.0 - 0.4 * x);
                    double a = Math.min(1.0, strength * prof(x) * edge * maskDrain(d, partial)) * fade;
                    strip.add(P[0], P[1], P[2], Math.sin(ar), 0, Math.cos(ar), hw,
                        lerp3(hotCol, st.core(), st.glow(), x, 0.3), a);
                    under.add(P[0], P[1] + 0.35, P[2], 4.8 * hw, underCol, 0.4 * a);
                }
                under.draw(ADD, ctx);
                strip.sheet(ADD, ctx.cam());
            }
        }

        /** Comet pulses running along the trunks. */
        void drawTrunks(Ctx ctx, float fade) {
            double partial = ctx.partial();
            double boost = phase == 2 ? 1.0 + 3.0 * drainProgress() : 1.0;
            for (TrunkPulse q : trunk) {
                Style st = styles[q.ti];
                int[] pal = palette(q.ti);
                WorldBossConduitGeometry.Path p = g.trunks[q.k];
                double v = flowSpeed(q.ti) * 1.15 * q.speedK * boost;
                double sh = q.w + v * partial;
                double strength = q.strength * (q.speedK > 1.5 ? 1 : lvG[q.ti]);
                Nodes nodes = cometNodes(ctx, p, sh, q.tail, 0, 1.5);
                AlphaFn alpha = (s, x) -> Math.min(1.0, strength * prof(x) * maskDrain(q.d0 + s, partial)) * fade;
                underlay(ADD, ctx, nodes, 1.15, st.glow(), alpha, null, 0.4);
                sheet(ADD, ctx, nodes, 1.15, pal, alpha, null, null);
            }
        }

        /** The nexus: lit inlet crowns plus the blooms. */
        void drawNexus(Ctx ctx, float fade) {
            double R = g.nexusR;
            double y = g.nexusY + 0.02;
            double cx = g.axisX;
            double cz = g.axisZ;
            double partial = ctx.partial();
            // Late in the drain the crowns flare, fade out and the drawn radius closes in.
            double flare = 1, rDraw = R;
            double ft = phase == 2 ? drainTau(partial) : 0;
            if (phase == 2 && ft >= 80) {
                double k = (ft - 80) / 20.0;
                flare = (1 + 2.2 * Math.exp(-Math.pow((ft - 82) / 3.0, 2))) * Math.max(0, 1 - k);
                rDraw = R - (R - 3.5) * smooth(0.1, 0.8, k);
            }
            double wedge = Math.toRadians(12);
            for (int k = 0; k < g.trunkAz.length; k++) {
                for (int ti = 0; ti < types.length; ti++) {
                    Integer lit = inletLit.get(ti * 64 + k);
                    if (lit == null) {
                        continue;
                    }
                    boolean own = g.trunkAz[k] == types[ti].trunk;
                    if (!own && terr.trunkOwner[k] != ti) {
                        continue; // foreign crowns only in the type's own territory
                    }
                    Style st = styles[ti];
                    boolean dark = dark(st);
                    double phi = WorldBossConduitGeometry.pyMod(beatAcc[ti] + partial / beatPeriod(), 1.0);
                    double a = (own ? 0.95 * lvI[ti] : 0.8 * lvG[ti]) * (0.8 + 0.3 * lubdub(phi));
                    if (lvGutter[ti] && !own) {
                        a *= 0.35 + 0.65 * gutterFlicker(90 + g.trunkAz[k], partial);
                    }
                    if (phase == 2) {
                        if (ft < 80) {
                            double dIn = own ? types[ti].length : dGathered(ti, k) + g.trunks[k].length;
                            a *= maskDrain(dIn, partial);
                        } else {
                            a = (own ? 0.95 : 0.8) * flare;
                        }
                    }
                    a *= smooth(0, 10, tickNow + partial - lit) * fade; // ignition fade-in
                    if (a <= 0.01) {
                        continue;
                    }
                    double az = Math.toRadians(g.trunkAz[k]);
                    double th0 = Math.atan2(Math.cos(az), Math.sin(az));
                    int col = FxGeometry.lerpColor(dark ? DARK_RIM : st.core(), GOLD, 0.3f);
                    hoop(ADD, ctx.cam(), cx, y, cz, 0, 1, 0, rDraw, 2.2, col, Math.min(1.0, a), 8, 0.3, th0 - wedge, th0 + wedge);
                    hoop(ADD, ctx.cam(), cx, y, cz, 0, 1, 0, rDraw, 4.4, dark ? DARK_GLOW : st.glow(),
                        Math.min(1.0, 0.35 * a), 8, 0, th0 - wedge, th0 + wedge);
                }
            }
            for (Bloom bl : blooms) { // widening as it fades
                Style st = styles[bl.ti];
                double x = (bl.age + partial) / 18.0;
                boolean own = g.trunkAz[bl.k] == types[bl.ti].trunk;
                double a = bl.strength * Math.pow(Math.max(0, 1 - x), 1.3) * (own ? lvI[bl.ti] : Math.max(lvG[bl.ti], 1e-4));
                if (phase == 2) {
                    a *= 1.4;
                }
                a *= fade;
                if (a <= 0.01) {
                    continue;
                }
                double az = Math.toRadians(g.trunkAz[bl.k]);
                double th0 = Math.atan2(Math.cos(az), Math.sin(az));
                double spread = Math.toRadians(4 + 16 * x);
                int col = FxGeometry.lerpColor(dark(st) ? DARK_RIM : st.hot(), GOLD, 0.35f);
                for (int sg = -1; sg <= 1; sg += 2) { // twin sweeps hinged at the inlet azimuth
                    hoop(ADD, ctx.cam(), cx, y, cz, 0, 1, 0, rDraw, 1, col, Math.min(1.0, a), 6, 0.3,
                        th0 + sg * spread * 0.4, th0 + sg * spread);
                }
            }
        }
    }

    /** Alpha at a node, as f(s along the path, the node's 0–1 share). */
    private interface AlphaFn {
        double at(double p0, double p1);
    }
    /** Optional width scale at a node's 0–1 share. */
    private interface WidthFn {
        double at(double p0);
    }

    /** World-space tube accumulator: node positions, widths, colors and alphas, drawn as one tube. */
    private static final class Glow {
        private double[] p;
        private double[] w;
        private int[] cols;
        private double[] als;
        private int n;

        Glow(int cap) {
            int c = Math.max(2, cap);
            p = new double[c * 3];
            w = new double[c];
            cols = new int[c];
            als = new double[c];
        }

        void add(double x, double y, double z, double width, int col, double alpha) {
            if (n == w.length) {
                int c = n * 2;
                p = Arrays.copyOf(p, c * 3);
                w = Arrays.copyOf(w, c);
                cols = Arrays.copyOf(cols, c);
                als = Arrays.copyOf(als, c);
            }
            p[3 * n] = x;
            p[3 * n + 1] = y;
            p[3 * n + 2] = z;
            w[n] = width;
            cols[n] = col;
            als[n] = alpha;
            n++;
        }

        void draw(VertexConsumer b, Ctx ctx) {
            WorldBossConduits.tube(b, ctx, p, n, w, cols, als);
        }
    }

    /** Riders drawn as particles. */
    private static boolean particleRider(Rider r) {
        return r == Rider.EMBERS || r == Rider.RIME || r == Rider.BUBBLES || r == Rider.WISPS || r == Rider.TWINKLE;
    }

    /** The gem: glow puffs, spinning rings on the gold bands, a two-layer face and, when rayed, four spikes. */
    private static void drawGemShape(Ctx ctx, WorldBossConduitGeometry.Conduit cd, int[] pal,
            double b, double ray, double lub, double beaconMul, double spin, boolean third) {
        if (b <= 0.003) return;
        int hot = pal[0], core = pal[1], glow = pal[2];
        Vec3 cam = ctx.cam();
        double cx = cd.gemX, cy = cd.gemY, cz = cd.gemZ, nx = cd.gemNx, nz = cd.gemNz, ux = -nz, uz = nx;

        FxGeometry.puff(ADD, cam, ctx.left(), ctx.up(),
                cx + nx * 0.4, cy, cz + nz * 0.4, 2.6f, glow, glow, (float) Math.min(1.0, 0.45 * b), 10);

        // The base beacon: a glow puff at the conduit's foot that grows and brightens with distance.
        double far = smooth(40.0, 90.0, ctx.dist(cd.baseX, PYLON_Y, cd.baseZ));
        FxGeometry.puff(ADD, cam, ctx.left(), ctx.up(),
                cd.baseX, PYLON_Y, cd.baseZ, (float) Math.min(PYLON_R_MAX, PYLON_R * (1.0 + 0.35 * far)), glow, glow,
                (float) Math.min(1.0, PYLON_A * b * (1.0 + 0.5 * far) * beaconMul), 10);

        double full = Math.PI * 2.0;
        // each gold band gets a spinning ring pair; with 'third' an outer pair spins the other way
        for (int band : cd.goldBands) {
            double y = band + 0.5;
            hoop(ADD, cam, cd.baseX, y, cd.baseZ, 0, 1, 0, CROWN_R, CROWN_T, core, Math.min(1.0, CROWN_A * b * ray), 16,
                    0.35, spin, spin + full);
            hoop(ADD, cam, cd.baseX, y, cd.baseZ, 0, 1, 0, CROWN_SOFT_R, CROWN_SOFT_T, glow, Math.min(1.0, CROWN_SOFT_A * b * ray), 16, 0.0, spin, spin + full);
            if (third) {
                hoop(ADD, cam, cd.baseX, y, cd.baseZ, 0, 1, 0, 2.9, 0.55, core, Math.min(1.0, 0.95 * b * ray), 16,
                        0.35, -spin, -spin + full);
                hoop(ADD, cam, cd.baseX, y, cd.baseZ, 0, 1, 0, 3.4, 2.2, glow, Math.min(1.0, 0.4 * b * ray), 16,
                        0.0, -spin, -spin + full);
            }
        }

        // outer and inner face fans
        faceFan(ADD, cam, cx, cy, cz, ux, 0, uz, 0, 1, 0, 0.48, 0.95, 8, core, glow, Math.min(1.0, 0.85 * b));
        faceFan(ADD, cam, cx, cy, cz, ux, 0, uz, 0, 1, 0, 0.20, 0.48, 6, hot, core, Math.min(1.0, b));

        if (ray > 0.01) {
            int tip = FxGeometry.lerpColor(hot, GOLD, 0.3f);
            double ar = Math.min(1.0, 0.95 * b);
            double grow = ray * (1.0 + 0.25 * lub);
            // +up, -up, +side, -side: direction, spike width axis, length factor
            double[][] arms = {
                    {0, 1, 0, ux, 0, uz, STAR_UP}, {0, -1, 0, ux, 0, uz, STAR_DOWN},
                    {ux, 0, uz, 0, 1, 0, STAR_SIDE}, {-ux, 0, -uz, 0, 1, 0, STAR_SIDE}
            };
            for (double[] a : arms) {
                double l = 0.1 + a[6] * grow;
                faceSpike(ADD, cam, cx + a[0] * 0.1, cy + a[1] * 0.1, cz + a[2] * 0.1,
                        cx + a[0] * l, cy + a[1] * l, cz + a[2] * l, a[3], a[4], a[5], 0.16, hot, tip, ar, ar * 0.35);
            }
        }
    }

    // the gem palette of a style: hot, core, glow
    private static int[] gemColors(Style st) { return new int[]{st.hot(), st.core(), st.glow()}; }
    private static boolean dark(Style st) { return st.rider() == Rider.INK; }

    /** The light beam: glow field, soft mass, bright core, a bright top cap and the ground mote. */
    private static void drawBeamShape(Ctx ctx, WorldBossConduitGeometry.Conduit cd, Style st,
            double lv, double top, double head, double wMul, double fade) {
        if (lv <= 0.003) return;
        double x = cd.baseX, z = cd.baseZ;
        Vec3 cam = ctx.cam();
        double[] ys = beamYs(top);
        int n = ys.length;
        double span = 240.0;

        // The beam widens with height; the core width has a floor that grows with distance
        // so it never thins to a faint line at range.
        double dMid = Math.hypot(Math.hypot(x - cam.x, z - cam.z), 100.0 - cam.y);
        double coreW = Math.max(BEAM_CORE_W, BEAM_CORE_W_K * dMid);
        boolean dark = dark(st);

        double[] w = new double[n];
        double[] al = new double[n];
        int[] cs = new int[n];

        int glow = dark ? DARK_GLOW : st.deep();
        // smoke body, bright styles only
        if (!dark) {
            for (int i = 0; i < n; i++) {
                double u = (ys[i] - 80.0) / span;
                w[i] = BEAM_BODY_W * (1.0 + 0.5 * u) * wMul;
                cs[i] = st.beamBody();
                al[i] = BEAM_BODY_A * Math.min(1.0, lv) * beamEnv(ys[i], BEAM_FOOT_BODY, top) * fade;
            }
            column(FOG, ctx, x, z, ys, n, w, cs, al, 0.0);
        }
        // field
        for (int i = 0; i < n; i++) {
            double u = (ys[i] - 80.0) / span;
            w[i] = BEAM_HALO_W * (1.0 + 0.5 * u) * wMul;
            cs[i] = glow;
            al[i] = BEAM_HALO_A * lv * beamEnv(ys[i], BEAM_FOOT_HALO, top) * fade;
        }
        column(ADD, ctx, x, z, ys, n, w, cs, al, 0.0);
        // second glow layer round the core, same colours
        for (int i = 0; i < n; i++) {
            double u = (ys[i] - 80.0) / span;
            w[i] = (BEAM_COR_W + 12.0 * u) * wMul;
            al[i] = BEAM_COR_A * (dark ? 1.2 : 1.0) * lv * beamEnv(ys[i], BEAM_FOOT_CORONA, top) * fade;
        }
        column(ADD, ctx, x, z, ys, n, w, cs, al, 0.0);
        // bright core
        int darkInner = FxGeometry.lerpColor(DARK_GLOW, DARK_RIM, 0.55f);
        for (int i = 0; i < n; i++) {
            double u = (ys[i] - 80.0) / span;
            w[i] = BEAM_IN_W * (1.0 + 0.4 * u) * wMul;
            cs[i] = dark ? darkInner : FxGeometry.lerpColor(st.core(), st.glow(), (float) u);
            al[i] = BEAM_IN_A * lv * beamEnv(ys[i], BEAM_FOOT_INNER, top) * fade;
        }
        column(ADD, ctx, x, z, ys, n, w, cs, al, 0.0);
        if (dark) {
            // two thin bright threads either side of the centre
            for (int i = 0; i < n; i++) {
                double u = (ys[i] - 80.0) / span;
                w[i] = 1.6 * (1.0 + 0.3 * u) * wMul;
                cs[i] = DARK_RIM;
                al[i] = lv * beamEnv(ys[i], 1.5, top) * fade;
            }
            column(ADD, ctx, x, z, ys, n, w, cs, al, -1.8 * wMul);
            column(ADD, ctx, x, z, ys, n, w, cs, al, 1.8 * wMul);
            // the black filament, on the ink pass
            for (int i = 0; i < n; i++) {
                double u = (ys[i] - 80.0) / span;
                w[i] = 2.4 * (1.0 + 0.3 * u) * wMul;
                cs[i] = DARK_INK;
                al[i] = 0.80 * Math.min(1.0, lv) * beamEnv(ys[i], 1.5, top) * fade;
            }
            column(INK, ctx, x, z, ys, n, w, cs, al, 0.0);
        } else {
            // the hot core line
            for (int i = 0; i < n; i++) {
                double u = (ys[i] - 80.0) / span;
                w[i] = coreW * (1.0 + 0.3 * u) * wMul;
                cs[i] = lerp3(st.hot(), st.core(), st.glow(), u, 0.25);
                al[i] = BEAM_CORE_A * lv * beamEnv(ys[i], BEAM_FOOT_CORE, top) * fade;
            }
            column(ADD, ctx, x, z, ys, n, w, cs, al, 0.0);
        }

        { // bright cap at the beam's live top
            if (head > 0.01 && top > 82.0) {
                double[] hy = {Math.max(80.0, top - 12.0), top - 4.0, top};
                double[] hw = {coreW * 1.4 * wMul, coreW * 1.8 * wMul, coreW * 1.2 * wMul};
                int[] hc = {st.core(), st.hot(), WHITE};
                double[] ha = {0.0, 0.90 * head * fade, 0.60 * head * fade};
                column(ADD, ctx, x, z, hy, 3, hw, hc, ha, 0.0);
            }
        }
        // ground ring and mote at the beam's foot
        hoop(ADD, cam, x, 80.25, z, 0, 1, 0, 2.2, 1.6, dark ? DARK_RIM : st.core(),
                Math.min(1.0, 0.9 * lv) * fade, 16, 0.3, 0.0, Math.PI * 2);
        FxGeometry.puff(ADD, cam, ctx.left(), ctx.up(), x, 81.5, z, 5.0f, glow, glow,
                (float) (Math.min(1.0, 0.6 * lv) * fade), 12);
    }
    private static double beamEnv(double y, double foot, double top) {
        // Below full height the top fades out over its last 10 blocks instead of ending in a hard cut.
        double hf = top >= 319.5 ? 1.0 : 1.0 - smooth(top - 10.0, top, y);
        return smooth(BEAM_Y0, BEAM_Y0 + foot, y) * (1.0 - smooth(BEAM_FADE_FROM, BEAM_FADE_TO, y)) * hf;
    }

    private static double[] beamYs(double top) {
        double[] ys = new double[BEAM_YS.length + 1];
        int n = 0;
        for (double y : BEAM_YS) {
            if (y < top - 0.05) ys[n++] = y;
        }
        ys[n++] = top;
        return Arrays.copyOf(ys, n);
    }

    // ---- signal packets: pulses of light that fall down the lit shaft ----
    // stored as quads {y, strength, u = progress (1 = landed on the deck), fade}

    private static int putPacket(double[] out, int n, double y, double strength, double u, double fade) {
        if (n >= out.length / 4) return n;
        out[n * 4] = y; out[n * 4 + 1] = strength; out[n * 4 + 2] = u; out[n * 4 + 3] = fade;
        return n + 1;
    }

    /** The drain volley: a packet launched every 6 time units from 20 to 80, each falling for 14. */
    private static int drainPackets(boolean overcharged, double t, double[] out, int n) {
        double fade = 1.0, strength = overcharged ? 1.5 : 1.2; // overcharged packets burn brighter
        for (double tj = 20; tj <= 80; tj += 6) {
            double u = (t - tj) / 14.0;
            if (u < 0 || u > 1) continue;
            double y = 320.0 - 240.0 * u * u; // quadratic fall: reaches the deck at u = 1
            n = putPacket(out, n, y, strength, u, fade);
        }
        return n;
    }

    /** A packet: a short column, brightest at its head and fading up its tail, plus a bright ring. */
    private static void drawPackets(Ctx ctx, WorldBossConduitGeometry.Conduit cd, Style st,
            double lv, double top, double[] pk, int count, double fade) {
        if (lv <= 0.003) return;
        boolean dark = dark(st);
        double x = cd.baseX, z = cd.baseZ;
        double[] py = new double[5], w = new double[5], al = new double[5];
        int[] cs = new int[5];
        for (int p = 0; p < count; p++) {
            double yh = pk[p * 4], strength = pk[p * 4 + 1], u = pk[p * 4 + 2], pf = pk[p * 4 + 3];
            if (yh > top) continue; // above the beam's live top
            double ln = 6.0 + 26.0 * u;
            for (int i = 0; i < 5; i++) py[i] = yh + ln * i / 4.0; // head = brightest end, tail trails up
            double a = Math.min(1.0, strength * lv) * pf;
            if (dark) {
                // three stacked rings and a violet tail
                for (int j = 0; j < 3; j++)
                    hoop(ADD, ctx.cam(), x, yh + j * 3.0, z, 0, 1, 0, 2.4 + 1.2 * u + 0.5 * j, 0.7,
                            DARK_RIM, Math.min(1.0, a * (1.0 - 0.25 * j)) * fade, 16, 0.3, 0, Math.PI * 2);
                for (int i = 0; i < 5; i++) {
                    w[i] = 6.5 * 1.8 * (1.0 - 0.5 * i / 4.0);
                    cs[i] = DARK_GLOW;
                    al[i] = 0.9 * a * (1.0 - i / 4.0) * fade;
                }
                column(ADD, ctx, x, z, py, 5, w, cs, al, 0.0);
            } else {
                for (int i = 0; i < 5; i++) {
                    w[i] = 10.799999999999999 * (1.0 - 0.55 * i / 4.0);
                    cs[i] = FxGeometry.lerpColor(st.hot(), st.core(), (float) (i / 4.0));
                    al[i] = a * Math.pow(1.0 - i / 4.0, 1.2) * fade;
                }
                column(ADD, ctx, x, z, py, 5, w, cs, al, 0.0);
                hoop(ADD, ctx.cam(), x, yh, z, 0, 1, 0, 2.2 + 1.2 * u, 0.6, st.hot(),
                        Math.min(1.0, 0.9 * a) * fade, 16, 0.3, 0, Math.PI * 2);
            }
        }
    }

    /** A point at height y on the circle of radius r round (x, z), at angle ang. */
    private static Vec3 helix(double x, double z, double y, double ang, double r) {
        return new Vec3(x + r * Math.cos(ang), y, z + r * Math.sin(ang));
    }

    private static final class Line {
        private final Vec3[] pts;
        private final float[] w, al;
        private final int[] cs;
        private int n;

        Line(final int cap) {
            this.pts = new Vec3[cap];
            this.w = new float[cap];
            this.al = new float[cap];
            this.cs = new int[cap];
        }

        void add(final Vec3 v, final double width, final int col, final double alpha) {
            if (this.n == this.pts.length) return;
            this.pts[this.n] = v;
            this.w[this.n] = (float) width;
            this.cs[this.n] = col;
            this.al[this.n] = (float) alpha;
            this.n++;
        }

        void strand(final Ctx ctx) {
            if (this.n >= 2) FxGeometry.strand(ADD, ctx.cam(), ctx.left(), ctx.up(),
                    Arrays.copyOf(this.pts, this.n), Arrays.copyOf(this.w, this.n),
                    Arrays.copyOf(this.cs, this.n), Arrays.copyOf(this.al, this.n));
        }

        void softStrand(final Ctx ctx) {
            if (this.n >= 2) FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(),
                    Arrays.copyOf(this.pts, this.n), Arrays.copyOf(this.w, this.n),
                    Arrays.copyOf(this.cs, this.n), Arrays.copyOf(this.al, this.n));
        }
    }

    // ── Beams ───────────────────────────────────────────────────────────

    /**
     * Draws a conduit's beam motif as additive quads, animated directly from the time value so it
     * moves every frame. Skipped when the level is negligible or the beam is far from the camera.
     */
    private static void drawBeamMotif(final Ctx ctx, final WorldBossConduitGeometry.Conduit c,
                                      final Style s, final double lv, final double top, final double tn,
                                      final long t, final double rise) {
        if (lv <= 0.003) return;
        final double bx = c.baseX, bz = c.baseZ;
        final Vec3 cam = ctx.cam();
        if (Math.hypot(bx - cam.x, bz - cam.z) > LOD_FAR) return;
        final int hot = s.hot();
        final int core = s.core();
        final int glow = s.glow();
        final Vector3f l = ctx.left(), u = ctx.up();
        final double k = lv * rise;
        final double coneMax = top - 1.0;
        final double TAU = Math.PI * 2.0;
        switch (s.motif()) {
            case HOOPS -> {
                for (int j = 0; j < 4; j++) {
                    final double ph = WorldBossConduitGeometry.pyMod(tn * 2.5 + j * 15.0, 60.0);
                    final double hy = 80.5 + ph;
                    if (hy >= coneMax) continue;
                    hoop(ADD, cam, bx, hy, bz, 0, 1, 0, 1.6, 0.3, hot,
                            Math.min(1.0, 0.8 * lv * (1.0 - ph / 60.0) * beamEnv(hy, 1.5, top)) * rise, 12, 0.3, 0, TAU);
                }
            }
            case FLAMES -> {
                final int segs = 8;
                for (int j = 0; j < 3; j++) {
                    final double ht = 22.0 + 8.0 * Math.sin(tn * 0.13 + j * 2.1);
                    final Vec3[] pts = new Vec3[segs];
                    final float[] w = new float[segs], a = new float[segs];
                    final int[] co = new int[segs];
                    for (int i = 0; i < segs; i++) {
                        final double f = i / (double) (segs - 1);
                        final double hy = 80.5 + ht * f;
                        pts[i] = helix(bx, bz, hy, j * 2.094 + tn * 0.05 + f * 1.6, 0.15 + Math.pow(1.0 - f, 0.7));
                        w[i] = (float) (0.1 + 1.3 * Math.pow(1.0 - f, 0.8));
                        co[i] = FxGeometry.lerpColor(core, glow, (float) f);
                        a[i] = (float) (0.8 * k * Math.pow(1.0 - f, 1.2) * (0.75 + 0.25 * Math.sin(tn * 0.9 + j + f * 6.0))
                                * beamEnv(hy, 1.5, top));
                    }
                    FxGeometry.softStrand(ADD, cam, l, u, pts, w, co, a);
                }
                for (int e = 0; e < 6; e++) {
                    final double life = 40.0, age = WorldBossConduitGeometry.pyMod(tn + hash01(e, 5) * life, life);
                    final double hy = 81.0 + age * 1.1;
                    if (hy >= coneMax) continue;
                    final Vec3 p = helix(bx, bz, hy, hash01(e, 9) * 6.283 + age * 0.05, 1.4 + 0.8 * hash01(e, 3));
                    final double al = 0.9 * k * (1.0 - age / life) * smooth(0, 4, age);
                    FxGeometry.spike(ADD, cam, l, u, p, p.add(0, 0.9, 0), 0.09f, core, glow, (float) al);
                    FxGeometry.spike(ADD, cam, l, u, p, p.add(0, -0.5, 0), 0.09f, core, glow, (float) (al * 0.7));
                }
            }
            case SPIRAL -> {
                for (int j = 0; j < 2; j++) {
                    final Line ln = new Line(25);
                    for (int i = 0; i < 25; i++) {
                        final double hy = 80.5 + 120.0 * i / 24.0;
                        if (hy >= coneMax) break;
                        ln.add(helix(bx, bz, hy, hy * 0.21 + tn * 0.1 + j * Math.PI, 1.15), 0.45,
                                FxGeometry.lerpColor(hot, core, (float) (i / 24.0)), 0.75 * k * beamEnv(hy, 1.5, top));
                    }
                    ln.strand(ctx);
                }
            }
            case BOLTS -> {
                for (int j = 0; j < 3; j++) {
                    final Random rr = new Random((t / 2L) * 977L + j * 31L);
                    Vec3 prev = null;
                    for (int i = 0; i < 11; i++) {
                        final double hy = 80.5 + 44.0 * i / 10.0;
                        if (hy >= coneMax) break;
                        final double ang = j * 2.094 + (-0.6 + 1.2 * rr.nextDouble());
                        final double rr2 = 0.9 + (-0.45 + 0.9 * rr.nextDouble()) * (i == 0 ? 0 : 1);
                        final Vec3 nxt = helix(bx, bz, hy, ang, rr2);
                        if (prev != null) {
                            final double al = k * beamEnv(hy, 1.5, top);
                            FxGeometry.segment(ADD, cam, l, u, prev, nxt, 0.50f, glow, (float) (0.35 * al));
                            FxGeometry.segment(ADD, cam, l, u, prev, nxt, 0.16f, hot, (float) al);
                        }
                        prev = nxt;
                    }
                }
            }
            case VINE -> {
                for (int j = 0; j < 2; j++) {
                    final Line ln = new Line(20);
                    for (int i = 0; i < 20; i++) {
                        final double hy = 80.5 + 70.0 * i / 19.0;
                        if (hy >= coneMax) break;
                        ln.add(helix(bx, bz, hy, hy * 0.25 - tn * 0.03 + j * Math.PI, 1.1), 0.32,
                                FxGeometry.lerpColor(core, glow, (float) (i / 19.0)), 0.8 * k * beamEnv(hy, 1.5, top));
                    }
                    ln.strand(ctx);
                    for (int i = 0; i < 7; i++) {
                        final double hy = 84.0 + 10.0 * i;
                        if (hy >= coneMax) break;
                        final double ang = hy * 0.25 - tn * 0.03 + j * Math.PI;
                        final Vec3 p = helix(bx, bz, hy, ang, 1.1);
                        final double tx = Math.cos(ang), tz = Math.sin(ang), ty = 0.35;
                        final double sl = Math.max(1e-9, Math.hypot(tx, tz));
                        final double sx = -tz / sl, sz = tx / sl;
                        final double al = 0.85 * k * beamEnv(hy, 1.5, top);
                        faceSpike(ADD, cam, p.x, p.y, p.z, p.x + tx * 0.6, p.y + ty * 0.6, p.z + tz * 0.6, sx, 0, sz, 0.16, core, hot, al, al);
                        faceSpike(ADD, cam, p.x, p.y, p.z, p.x - tx * 0.3, p.y - ty * 0.3 + 0.2, p.z - tz * 0.3, sx, 0, sz, 0.16, core, glow, al, al);
                    }
                }
            }
            case SHARDS -> {
                for (int e = 0; e < 9; e++) {
                    final double hy = 82.0 + 68.0 * hash01(e, 21);
                    if (hy >= coneMax) continue;
                    final double ang = hash01(e, 22) * 6.283 + tn * 0.02;
                    final Vec3 base = helix(bx, bz, hy, ang, 1.6 + 0.8 * hash01(e, 23));
                    final Vec3 tip = base.add(Math.cos(ang) * 0.3, 0.9 + 0.5 * hash01(e, 24), Math.sin(ang) * 0.3);
                    FxGeometry.shard(ADD, cam, base, tip, 0.22f, core, hot, (float) (Math.min(1.0, 0.85 * lv * beamEnv(hy, 1.5, top)) * rise));
                }
            }
            case RINGS -> {
                for (int j = 0; j < 4; j++) {
                    final double ph = WorldBossConduitGeometry.pyMod(tn * 1.6 + j * 15.0, 60.0);
                    final double hy = 80.5 + ph;
                    if (hy >= coneMax) continue;
                    hoop(ADD, cam, bx, hy, bz, 0, 1, 0, 1.4 + 0.02 * ph, 0.4, core,
                            Math.min(1.0, 0.85 * lv * (1.0 - ph / 60.0) * beamEnv(hy, 1.5, top)) * rise, 12, 0.3, 0, TAU);
                }
            }
            case BUBBLES -> {
                for (int e = 0; e < 8; e++) {
                    final double ph = WorldBossConduitGeometry.pyMod(tn * 0.9 + hash01(e, 31) * 70.0, 70.0);
                    final double hy = 81.0 + ph;
                    if (hy >= coneMax) continue;
                    final Vec3 p = helix(bx, bz, hy, hash01(e, 32) * 6.283 + tn * 0.01, 0.6 + 0.8 * hash01(e, 33));
                    hoop(ADD, cam, p.x, p.y, p.z, p.x - cam.x, 0, p.z - cam.z, 0.25 + 0.55 * hash01(e, 34), 0.12, core,
                            Math.min(1.0, 0.8 * lv * (1.0 - ph / 70.0) * beamEnv(hy, 1.5, top)) * rise, 8, 0.3, 0, TAU);
                }
            }
            case SAND -> {
                final Line ln = new Line(24);
                for (int i = 0; i < 24; i++) {
                    final double hy = 80.5 + 50.0 * i / 23.0;
                    if (hy >= coneMax) break;
                    ln.add(helix(bx, bz, hy, hy * 0.38 + tn * 0.12, 1.35 * (1.0 + 0.25 * i / 23.0)), 0.9,
                            FxGeometry.lerpColor(core, glow, (float) (i / 23.0)),
                            0.60 * k * beamEnv(hy, 1.5, top) * (1.0 - 0.5 * i / 23.0));
                }
                ln.softStrand(ctx);
            }
            case GUSTS -> {
                for (int j = 0; j < 3; j++) {
                    final double head = 80.0 + WorldBossConduitGeometry.pyMod(tn * 2.4 + j * 30.0, 90.0);
                    final Line ln = new Line(10);
                    for (int i = 0; i < 10; i++) {
                        final double f = i / 9.0, hy = head - 14.0 * f;
                        if (hy < 80.5) break;
                        if (hy >= coneMax) continue;
                        ln.add(helix(bx, bz, hy, hy * 0.18 + j * 2.094, 1.6), 0.55 * (1.0 - 0.6 * f),
                                FxGeometry.lerpColor(-1, glow, (float) f),
                                0.75 * k * Math.sin(Math.PI * Math.min(1.0, f + 0.08)) * beamEnv(hy, 1.5, top));
                    }
                    ln.softStrand(ctx);
                }
            }
            case RUNES -> {
                for (int j = 0; j < 4; j++) {
                    final double tt = tn * 0.6 + j * 12.0;
                    final double step = 4.0, f = WorldBossConduitGeometry.pyMod(tt, step) / step;
                    final double ph = WorldBossConduitGeometry.pyMod(tt - WorldBossConduitGeometry.pyMod(tt, step)
                            + step * smooth(0.7, 1.0, f), 48.0);
                    final double hy = 81.0 + ph;
                    if (hy >= coneMax) continue;
                    hoop(ADD, cam, bx, hy, bz, 0, 1, 0, 1.5, 0.18, hot,
                            Math.min(1.0, 0.85 * lv * (1.0 - ph / 48.0) * beamEnv(hy, 1.5, top)) * rise, 16, 0.3, 0, TAU);
                }
            }
            case PROCESSION -> {
                for (int j = 0; j < 2; j++) {
                    final Line ln = new Line(26);
                    for (int i = 0; i < 26; i++) {
                        final double hy = 80.5 + 60.0 * i / 25.0;
                        if (hy >= coneMax) break;
                        final boolean lit = (int) (hy - tn * 0.4) % 2 == 0;
                        ln.add(helix(bx, bz, hy, hy * 0.3 - tn * 0.08 + j * Math.PI, 1.2), 0.34, core,
                                (lit ? 0.85 : 0) * k * beamEnv(hy, 1.5, top));
                    }
                    ln.strand(ctx);
                }
            }
            case RUBBLE -> {
                for (int e = 0; e < 7; e++) {
                    final double hy = 82.0 + 46.0 * hash01(e, 41);
                    if (hy >= coneMax) continue;
                    final Vec3 base = helix(bx, bz, hy, hash01(e, 42) * 6.283 + tn * 0.03, 1.8 + 0.8 * hash01(e, 43));
                    final double sp = tn * 0.2 + e;
                    final Vec3 tip = base.add(Math.cos(sp) * 0.45, Math.sin(sp * 0.7) * 0.45, Math.sin(sp) * 0.45);
                    FxGeometry.shard(ADD, cam, base, tip, 0.26f, core, hot, (float) (Math.min(1.0, 0.85 * lv * beamEnv(hy, 1.5, top)) * rise));
                }
            }
            case WISPS -> {
                for (int j = 0; j < 3; j++) {
                    final double life = 70.0, age = WorldBossConduitGeometry.pyMod(tn + j * life / 3.0, life);
                    final double y0 = 81.0 + age * 0.6;
                    final Line ln = new Line(8);
                    for (int i = 0; i < 8; i++) {
                        final double f = i / 7.0, hy = y0 + 12.0 * f;
                        if (hy >= coneMax) break;
                        final double ang = j * 2.094 + f * 2.2 + Math.sin(tn * 0.05 + j) * 0.6;
                        ln.add(helix(bx, bz, hy, ang, 1.3 + 0.4 * f), 0.75 * (1.0 - 0.7 * f),
                                FxGeometry.lerpColor(core, glow, (float) f),
                                0.65 * k * (1.0 - age / life) * smooth(0, 8, age) * (1.0 - 0.5 * f) * beamEnv(hy, 1.5, top));
                    }
                    ln.softStrand(ctx);
                }
            }
            case HELIX -> {
                // Two intertwined strands plus short vertical spikes placed between them.
                for (int j = 0; j < 2; j++) {
                    final Line ln = new Line(30);
                    for (int i = 0; i < 30; i++) {
                        final double hy = 80.5 + 90.0 * i / 29.0;
                        if (hy >= coneMax) break;
                        ln.add(helix(bx, bz, hy, hy * 0.21 + tn * 0.08 + j * Math.PI, 1.05), 0.30,
                                FxGeometry.lerpColor(hot, core, (float) (i / 29.0)),
                                0.85 * k * beamEnv(hy, 1.5, top));
                    }
                    ln.strand(ctx);
                }
                final int bar = FxGeometry.lerpColor(core, GOLD, 0.75f);
                for (int i = 0; i < 6; i++) {
                    final double hy = 82.0 + 15.0 * i;
                    if (hy >= coneMax) break;
                    final Vec3 p0 = helix(bx, bz, hy, hy * 0.21 + tn * 0.08 + Math.PI / 2, 1.05);
                    FxGeometry.spike(ADD, cam, l, u, p0.add(0, -0.3, 0), p0.add(0, 0.5, 0), 0.14f, bar, GOLD,
                            (float) (Math.min(1.0, 0.85 * lv * beamEnv(hy, 1.5, top)) * rise));
                }
            }
            case GLINTS -> {
                // A bright white column at the spine plus star glints that flash periodically along the shaft.
                final double[] ys = beamYs(top);
                final int n = ys.length;
                final double[] w = new double[n];
                final double[] al = new double[n];
                final int[] cs = new int[n];
                for (int i = 0; i < n; i++) {
                    w[i] = 0.35;
                    cs[i] = WHITE;
                    al[i] = k * beamEnv(ys[i], 1.5, top);
                }
                column(ADD, ctx, bx, bz, ys, n, w, cs, al, 0.0);
                for (int e = 0; e < 6; e++) {
                    final double hy = 83.0 + 60.0 * hash01(e, 51);
                    if (hy >= coneMax) continue;
                    final double tt = WorldBossConduitGeometry.pyMod(tn * 0.08 + hash01(e, 52), 1.0);
                    final double intensity = tt < 0.33 ? Math.max(0, Math.sin(Math.PI * tt * 3.0)) : 0.0;
                    if (intensity <= 0.01) continue;
                    final double alp = k * intensity * beamEnv(hy, 1.5, top);
                    starArms(cam, bx, hy, bz, l, u, 0.9 * intensity, 0.5 * intensity, WHITE, core, alp);
                }
            }
            case TWINKLES -> {
                for (int e = 0; e < 10; e++) {
                    final double hy = 82.0 + 70.0 * hash01(e, 61);
                    if (hy >= coneMax) continue;
                    final double tt = WorldBossConduitGeometry.pyMod(tn * 0.05 + hash01(e, 62), 1.0);
                    final double alp = Math.sin(Math.PI * tt) * 0.9 * k * beamEnv(hy, 1.5, top);
                    final Vec3 p = helix(bx, bz, hy, hash01(e, 63) * 6.283, 0.5 + 1.3 * hash01(e, 64));
                    final double ln = 0.35 + 0.35 * Math.sin(Math.PI * tt);
                    starArms(cam, p.x, p.y, p.z, l, u, ln, ln, hot, core, alp);
                }
            }
            default -> {
            }
        }
    }

    /** A four-armed star glint: two arms along the camera's up axis, two along its left axis. */
    private static void starArms(final Vec3 cam, final double x, final double y, final double z,
                                 final Vector3f l, final Vector3f u, final double v, final double h,
                                 final int c, final int glow, final double a) {
        final double[][] arms = {
                {u.x, u.y, u.z, l.x, l.y, l.z, v}, {-u.x, -u.y, -u.z, l.x, l.y, l.z, v},
                {l.x, l.y, l.z, u.x, u.y, u.z, h}, {-l.x, -l.y, -l.z, u.x, u.y, u.z, h},
        };
        for (final double[] a2 : arms)
            faceSpike(ADD, cam, x, y, z, x + a2[0] * a2[6], y + a2[1] * a2[6], z + a2[2] * a2[6],
                    a2[3], a2[4], a2[5], 0.05, c, glow, a, 0.0);
    }

    /** The active surge entry for the given conduit, or null when there is none. */
    private static SurgeType surgeOf(final WorldBossConduitGeometry.Conduit c) {
        final Surge s = surge;
        if (s == null) return null;
        for (final SurgeType t : s.types) {
            if (t.c == c) return t;
        }
        return null;
    }

    /** Surge intensity over GA time: rises over 16..20, fades out over 160..190. */
    private static double surgeLevel(double t) {
        return smooth(16.0, 20.0, t) * (1.0 - smooth(160.0, 190.0, t));
    }

    /** The front's distance along this conduit's path, or -1 before release. */
    private static double surgeFront(WorldBossConduitGeometry.Conduit c, double t) {
        if (t < SURGE_LEAVE) {
            return -1.0;
        }
        double p = Math.min(1.0, (t - SURGE_LEAVE) / SURGE_RUN);
        return c.length * Math.pow(p, SURGE_POW);             //tempo build: slow out of the apex, accelerating in
    }

    /** Surge front at the current render time, or -1 when no GA time is available. */
    private static double surgeFrontNow(WorldBossConduitGeometry.Conduit c, double partial) {
        double t = gaTime((float) partial);
        return Double.isNaN(t) ? -1.0 : surgeFront(c, t);
    }

    /**
     * A surge over one or two conduits: each floods along its path, the ring and its reachable
     * trunks, and conduits not already drawn by the net get their gem and beam dressed up.
     */
    private static final class Surge {
        final int ga;
        final char mode;
        final SurgeType[] types;
        float tick;
        int tickAt;

        Surge(WorldBossConduitGeometry.Geometry g, int ga, char mode, WorldBossConduitGeometry.Conduit a,
                WorldBossConduitGeometry.Conduit b) {
            this.ga = ga;
            this.mode = mode;
            WorldBossConduitGeometry.Conduit[] cs = a != null && b != null && a != b
                    ? new WorldBossConduitGeometry.Conduit[]{a, b}
                    : new WorldBossConduitGeometry.Conduit[]{a != null ? a : b};
            Territory terr = new Territory(g, cs);
            types = new SurgeType[cs.length];
            for (int i = 0; i < cs.length; i++) {
                //mode 'o' is the overcharged surge
                types[i] = new SurgeType(g, terr, i, mode == 'o');
            }
        }

        void draw(Ctx ctx, float fade, double t, Net net) {
            if (Double.isNaN(t)) {
                return;
            }
            double fadeOut = (1.0 - smooth(160.0, 190.0, t)) * fade;
            if (fadeOut <= 0.003) {
                return;
            }
            for (SurgeType st : types) {
                st.drawFlood(ctx, t, fadeOut);
                //conduits the active net is drawing keep their own dress
                if (net != null && net.index(st.c) >= 0 && net.phase != 0 && !net.drained()) {
                    continue;
                }
                Style style = STYLES.get(st.c.name);
                double w = smooth(16.0, 22.0, t) * (1.0 - smooth(160.0, 190.0, t));
                drawGemShape(ctx, st.c, gemColors(style), w * st.gemMul(t) * fade, w * st.rayMul(t),
                        0.0, st.beaconMul(t), st.spin(t), st.overcharged);
                double lv = w * st.beamMul(t);
                if (lv <= 0.003) {
                    continue;
                }
                //the beam draws against the conduit budget, then the surge budget is restored
                FOG.budget = ADD.budget = INK.budget = BUDGET;
                drawBeamShape(ctx, st.c, style, lv, 320.0, 0.0, st.beamWidthMul(t), fade);
                double[] pk = new double[24];
                int pn = drainPackets(st.overcharged, t, pk, 0);
                drawPackets(ctx, st.c, style, lv, 320.0, pk, pn, fade);
                drawBeamMotif(ctx, st.c, style, lv, 320.0, WorldBossConduits.now + ctx.partial(), WorldBossConduits.now, fade);
                FOG.budget = ADD.budget = INK.budget = SURGE_BUDGET;
                if (BUDGET.exceeded) {
                    logCap("conduit");
                }
            }
        }
    }

    /** Flood animation of one conduit within a surge. */
    private static final class SurgeType {
        final WorldBossConduitGeometry.Conduit c;
        final Style style;
        final boolean overcharged;
        final double tEntry;      //time the front reaches the ring entry
        final double limPlus;     //ring-sweep limits (degrees) per direction
        final double limMinus;
        final double arcToJunction;
        final double[] trunkStart; //per trunk: time its flood begins, NaN if it never floods
        final double[] trunkD0;   //arc distance of the trunk take-off (wave continuity)
        final WorldBossConduitGeometry.Geometry g;

        SurgeType(WorldBossConduitGeometry.Geometry g, Territory terr, int ti, boolean overcharged) {
            this.g = g;
            this.c = terr.types[ti];
            this.style = STYLES.get(c.name);
            this.overcharged = overcharged;
            //same easing as surgeFront, inverted at the ring entry
            tEntry = 22.0 + 36.0 * Math.pow(Math.min(1.0, c.ringEntry / c.length), 0.7407407407407407);
            //a single conduit has no shared territory: full sweep both ways
            boolean solo = terr.types.length == 1;
            limPlus = solo ? 180.0 : terr.limit(ti, c.entryAz, 1.0);
            limMinus = solo ? 180.0 : terr.limit(ti, c.entryAz, -1.0);
            arcToJunction = Math.toDegrees((c.junction - c.ringEntry) / g.ringR);
            trunkStart = new double[g.trunkAz.length];
            trunkD0 = new double[g.trunkAz.length];
            Arrays.fill(trunkStart, Double.NaN);
            for (int k = 0; k < g.trunkAz.length; k++) {
                if (g.trunkAz[k] == c.trunk) {
                    continue;                    //own trunk
                }
                if (!(solo || terr.trunkOwner[k] == ti)) {
                    continue;                    //trunk owned by another conduit
                }
                double arc = solo ? angDist(c.entryAz, g.trunkAz[k]) : terr.arcInside(ti, c.entryAz, g.trunkAz[k]);
                if (Double.isNaN(arc)) {
                    continue;
                }
                trunkStart[k] = tEntry + Math.toRadians(arc) * g.ringR / 6.0;   //when the ring sweep reaches it
                trunkD0[k] = c.ringEntry + Math.toRadians(arc) * g.ringR;
            }
        }

        /** Dress multipliers: ramp in over 18..26, fade out over 160..190. */
        double gemMul(double t) {
            return 1 + (overcharged ? 1.8 : 1.2) * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }
        double rayMul(double t) {
            return 1 + 0.3 * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }
        double beaconMul(double t) {
            return 1 + (overcharged ? 2.0 : 1.0) * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }
        double spin(double t) {
            return t > 18 ? 0.15 * (t - 18) : 0.0;
        }
        double beamMul(double t) {
            return 1 + (overcharged ? 2.2 : 1.5) * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }
        double beamWidthMul(double t) {
            return 1 + (overcharged ? 0.9 : 0.5) * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }

        /** Travelling brightness band along arc distance d: period 5, moving at 2.2 per unit time. */
        double band(double d, double t) {
            return Math.pow(0.5 + 0.5 * Math.cos(Math.TAU * (d - 2.2 * t) / 5.0), 1.6);
        }

        void drawFlood(Ctx ctx, double t, double fade) {
            if (t < SURGE_LEAVE) {
                return;
            }
            double hw = overcharged ? FLOOD_HW_OVER : FLOOD_HW;
            int core = style.core(), hot = style.hot();
            //1) path flood up to the front, with coarser steps far from the camera
            double front = surgeFront(c, t);
            double[] at = new double[12];
            if (front > 0) {
                Strip strip = new Strip(Math.max(2, (int) (front / FLOOD_NODE) + 3));
                double s = 0;
                while (true) {
                    double sv = Math.min(s, front);
                    c.path.at(sv, at);
                    strip.add(at[0] + at[3] * 0.05, at[1] + at[4] * 0.05, at[2] + at[5] * 0.05,
                            at[9], at[10], at[11], hw, core, (0.55 + 0.45 * band(sv, t)) * fade);
                    if (sv >= front) {
                        break;
                    }
                    double gap = FLOOD_NODE * (ctx.dist(at[0], at[1], at[2]) > LOD_NEAR ? 1.6 : 1.0);
                    s += gap;
                }
                strip.sheet(ADD, ctx.cam());
                if (front < c.length) {
                    head(ctx, c.path, front, hw, hot, core, fade);
                }
            }
            //2) ring sweep in both directions up to each side's limit
            if (t > tEntry) {
                double deg = Math.toDegrees((t - tEntry) * 6.0 / g.ringR);
                for (int sgn = +1; sgn >= -1; sgn -= 2) {
                    double lim = sgn > 0 ? limPlus : limMinus;
                    double reach = Math.min(lim, deg);
                    //toward the trunk, the sweep starts at the junction
                    boolean towardTrunk = sgn == (int) c.trunkDir;
                    double from = towardTrunk ? Math.min(reach, arcToJunction) : 0.0;
                    if (reach > from) {
                        ringArc(ctx, from, reach, sgn, t, hw, core, fade);
                    }
                    if (deg < lim) {
                        ringHead(ctx, reach, sgn, hw, hot, core, fade);
                    }
                }
            }
            //3) floods along the trunks this conduit may reach
            for (int k = 0; k < g.trunkAz.length; k++) {
                if (Double.isNaN(trunkStart[k]) || !(t > trunkStart[k])) {
                    continue;
                }
                WorldBossConduitGeometry.Path p = g.trunks[k];
                double w = Math.min(p.length, (t - trunkStart[k]) * SURGE_V_TRUNK);
                if (w <= 0) {
                    continue;
                }
                Strip strip = new Strip(Math.max(2, (int) (w / FLOOD_NODE) + 3));
                double s = 0;
                while (true) {
                    double sv = Math.min(s, w);
                    p.at(sv, at);
                    strip.add(at[0] + at[3] * 0.05, at[1] + at[4] * 0.05, at[2] + at[5] * 0.05,
                            at[9], at[10], at[11], hw, core, (0.55 + 0.45 * band(trunkD0[k] + sv, t)) * fade);
                    if (sv >= w) {
                        break;
                    }
                    double gap = FLOOD_NODE * (ctx.dist(at[0], at[1], at[2]) > LOD_NEAR ? 1.6 : 1.0);
                    s += gap;
                }
                strip.sheet(ADD, ctx.cam());
                if (w < p.length) {
                    head(ctx, p, w, hw, hot, core, fade);
                }
            }
        }

        /** Ring arc from..to degrees off the entry azimuth in direction sgn, carrying the travel wave. */
        private void ringArc(Ctx ctx, double from, double to, int sgn, double t, double hw, int core, double fade) {
            double stepDeg = Math.toDegrees(FLOOD_NODE / g.ringR);
            Strip strip = new Strip(Math.max(2, (int) ((to - from) / stepDeg) + 3));
            double a = from;
            while (true) {
                double av = Math.min(a, to);
                double az = c.entryAz + sgn * av;
                double[] P = g.atAz(g.ringR, az, g.ringY);
                double tx = Math.cos(Math.toRadians(az)) * sgn;
                double tz = -Math.sin(Math.toRadians(az)) * sgn;
                double d = c.ringEntry + Math.toRadians(av) * g.ringR;   //CONTINUOUS with the channel wave
                strip.add(P[0], P[1] + 0.03, P[2], -tz, 0, tx, hw, core, (0.55 + 0.45 * band(d, t)) * fade);
                if (av >= to) {
                    break;
                }
                double gap = stepDeg * (ctx.dist(P[0], P[1], P[2]) > 48 ? 1.6 : 1.0);
                a += gap;
            }
            strip.sheet(ADD, ctx.cam());
        }

        /** Lean 3-segment ring head. */
        private void ringHead(Ctx ctx, double deg, int sgn, double hw, int hot, int core, double fade) {
            Strip strip = new Strip(3);
            for (int i = 0; i < 3; i++) {
                double av = deg - Math.toDegrees(0.6 * i / g.ringR);
                if (av < 0) {
                    break;
                }
                double az = c.entryAz + sgn * av;
                double[] P = g.atAz(g.ringR, az, g.ringY);
                double tx = Math.cos(Math.toRadians(az)) * sgn;
                double tz = -Math.sin(Math.toRadians(az)) * sgn;
                strip.add(P[0], P[1] + 0.04, P[2], -tz, 0, tx, hw * 1.25, i == 0 ? hot : core, 0.9 * (1 - 0.4 * i) * fade);
            }
            strip.sheet(ADD, ctx.cam());
        }

        /** Lean 3-segment head capping a path flood. */
        private void head(Ctx ctx, WorldBossConduitGeometry.Path p, double s, double hw, int hot, int core, double fade) {
            double[] at = new double[12];
            Strip strip = new Strip(3);
            for (int i = 0; i < 3; i++) {
                double sv = s - 0.6 * i;
                if (sv < 0) {
                    break;
                }
                p.at(sv, at);
                strip.add(at[0] + at[3] * 0.06, at[1] + at[4] * 0.06, at[2] + at[5] * 0.06,
                        at[9], at[10], at[11], hw * 1.25, i == 0 ? hot : core, 0.9 * (1 - 0.4 * i) * fade);
            }
            strip.sheet(ADD, ctx.cam());
        }
    }

    // ---- Shared strip builders ---------------------------------------------------------------

    /** Filled ellipse in the (u, v) plane, alpha fading from the center to the rim. */
    private static void faceFan(VertexConsumer b, Vec3 cam, double cx, double cy, double cz, double ux, double uy,
            double uz, double vx, double vy, double vz, double rx, double ry, int sides, int colC, int colR, double aC) {
        float ac = (float) aC;
        for (int i = 0; i < sides; i++) {
            double t0 = Math.TAU * i / sides;
            double t1 = Math.TAU * (i + 1) / sides;
            double c0 = Math.cos(t0) * rx;
            double s0 = Math.sin(t0) * ry;
            double c1 = Math.cos(t1) * rx;
            double s1 = Math.sin(t1) * ry;
            FxGeometry.quadShaded(b, cam, cx, cy, cz, colC, ac, cx + ux * c0 + vx * s0, cy + uy * c0 + vy * s0,
                    cz + uz * c0 + vz * s0, colR, 0.0F, cx + ux * c1 + vx * s1, cy + uy * c1 + vy * s1,
                    cz + uz * c1 + vz * s1, colR, 0.0F, cx, cy, cz, colC, ac);
        }
    }

    /** Triangle from a base of half-width hw along s up to the tip. */
    private static void faceSpike(VertexConsumer b, Vec3 cam, double bx, double by, double bz, double tx, double ty,
            double tz, double sx, double sy, double sz, double hw, int col, int tipCol, double a, double aTip) {
        float al = (float) a;
        float at = (float) aTip;
        FxGeometry.quadShaded(b, cam, bx - sx * hw, by - sy * hw, bz - sz * hw, col, al, bx + sx * hw, by + sy * hw,
                bz + sz * hw, col, al, tx, ty, tz, tipCol, at, tx, ty, tz, tipCol, at);
    }

    /** Ring band around the axis between angles from..to; the outer edge's alpha is scaled by rimFade. */
    static void hoop(VertexConsumer b, Vec3 cam, double cx, double cy, double cz, double ax, double ay, double az,
            double radius, double thick, int col, double a, int segs, double rimFade, double from, double to) {
        double[] e = planeBasis(ax, ay, az);
        double rIn = Math.max(0.05, radius - thick / 2.0);
        double rOut = radius + thick / 2.0;
        float ai = (float) a;
        float ao = (float) (a * rimFade);
        for (int i = 0; i < segs; i++) {
            double t0 = from + (to - from) * i / segs;
            double t1 = from + (to - from) * (i + 1) / segs;
            double c0 = Math.cos(t0);
            double s0 = Math.sin(t0);
            double c1 = Math.cos(t1);
            double s1 = Math.sin(t1);
            double d0x = e[0] * c0 + e[3] * s0;
            double d0y = e[1] * c0 + e[4] * s0;
            double d0z = e[2] * c0 + e[5] * s0;
            double d1x = e[0] * c1 + e[3] * s1;
            double d1y = e[1] * c1 + e[4] * s1;
            double d1z = e[2] * c1 + e[5] * s1;
            FxGeometry.quadShaded(b, cam, cx + d0x * rIn, cy + d0y * rIn, cz + d0z * rIn, col, ai, cx + d0x * rOut,
                    cy + d0y * rOut, cz + d0z * rOut, col, ao, cx + d1x * rOut, cy + d1y * rOut, cz + d1z * rOut, col,
                    ao, cx + d1x * rIn, cy + d1y * rIn, cz + d1z * rIn, col, ai);
        }
    }

    /** Two unit vectors spanning the plane perpendicular to the axis, packed as {e0, e1}; a zero axis means up. */
    static double[] planeBasis(double ax, double ay, double az) {
        double l = Math.sqrt(ax * ax + ay * ay + az * az);
        if (l * l < 1e-09) {
            ax = 0.0;
            ay = 1.0;
            az = 0.0;
        } else {
            ax /= l;
            ay /= l;
            az /= l;
        }
        double rx;
        double ry;
        double rz;
        if (Math.abs(ay) < 0.9) {
            rx = 0.0;
            ry = 1.0;
            rz = 0.0;
        } else {
            rx = 1.0;
            ry = 0.0;
            rz = 0.0;
        }
        double ux = ay * rz - az * ry;
        double uy = az * rx - ax * rz;
        double uz = ax * ry - ay * rx;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        double vx = ay * uz - az * uy;
        double vy = az * ux - ax * uz;
        double vz = ax * uy - ay * ux;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        vx /= vl;
        vy /= vl;
        vz /= vl;
        return new double[]{-vx, -vy, -vz, -ux, -uy, -uz};
    }

    private interface ColorFn {
        int at(double x);
    }

    /** Strip along the nodes; without width/color functions it tapers and runs through the palette. */
    private static void sheet(VertexConsumer b, Ctx ctx, Nodes nodes, double hw, int[] pal, AlphaFn alpha,
            ColorFn color, WidthFn width) {
        if (nodes.n < 2) {
            return;
        }
        Strip strip = new Strip(nodes.n);
        for (int i = 0; i < nodes.n; i++) {
            double x = nodes.x(i);
            double s = nodes.s(i);
            double[] P = nodes.p(i);
            double[] S = nodes.side(i);
            strip.add(P[0], P[1], P[2], S[0], S[1], S[2], hw * (width != null ? width.at(x) : 1.0 - 0.45 * x),
                    color != null ? color.at(x) : lerp3(pal[0], pal[1], pal[2], x, 0.3), alpha.at(s, x));
        }
        strip.sheet(b, ctx.cam());
    }

    /**
     * Wide, faint tube drawn under a lane, lifted 0.35 along the normal. Its width tapers
     * with the node share unless {@code width} is given; alpha is {@code a} times {@code alpha}.
     */
    private static void underlay(VertexConsumer b, Ctx ctx, Nodes nodes, double hw, int col,
                                 AlphaFn alpha, WidthFn width, double a) {
        if (nodes.n < 2) return;
        Glow u = new Glow(nodes.n);
        for (int i = 0; i < nodes.n; i++) {
            double s = nodes.s(i), un = nodes.x(i);
            double[] P = nodes.p(i), nm = nodes.nrm(i);
            u.add(P[0] + nm[0] * 0.35, P[1] + nm[1] * 0.35, P[2] + nm[2] * 0.35,
                    2.0 * hw * 2.4 * (width != null ? width.at(un) : 1.0 - 0.45 * un), col,
                    a * alpha.at(s, un));
        }
        u.draw(b, ctx);
    }

    // ---- path sampling: nodes with their path frames ------------------------------------

    /**
     * A run of path nodes: {@code n} nodes of 14 doubles each —
     * {@code s, px,py,pz, nx,ny,nz, tx,ty,tz, sx,sy,sz, u}, where {@code u} is the node's
     * 0–1 share.
     */
    private static final class Nodes {
        final double[] d;
        int n;

        Nodes(int cap) {
            d = new double[cap * 14];
        }

        void add(double s, double x, double y, double z, double[] frame, double u) {
            final int o = n * 14;
            d[o] = s; d[o + 1] = x; d[o + 2] = y; d[o + 3] = z;
            System.arraycopy(frame, 3, d, o + 4, 9); // nx,ny,nz,tx,ty,tz,sx,sy,sz
            d[o + 13] = u;
            n++;
        }

        double s(int i) { return d[i * 14]; }
        double x(int i) { return d[i * 14 + 13]; }

        double[] p(int i) { return new double[]{d[i * 14 + 1], d[i * 14 + 2], d[i * 14 + 3]}; }

        double[] nrm(int i) { return new double[]{d[i * 14 + 4], d[i * 14 + 5], d[i * 14 + 6]}; }
        double[] tan(int i) { return new double[]{d[i * 14 + 7], d[i * 14 + 8], d[i * 14 + 9]}; }
        double[] side(int i) { return new double[]{d[i * 14 + 10], d[i * 14 + 11], d[i * 14 + 12]}; }

        /** Nodes {@code [from, from+count)} copied into their own run. */
        Nodes slice(int from, int count) {
            Nodes r = new Nodes(count);
            System.arraycopy(d, from * 14, r.d, 0, count * 14);
            r.n = count;
            return r;
        }
    }

    /** Path positions, normals, sides and camera distances sampled at explicit s values. */
    private static final class Run {
        final int n;
        final double[] s, p, nrm, side, dist;

        Run(Ctx ctx, WorldBossConduitGeometry.Path path, double[] ss) {
            n = ss.length;
            s = ss;
            p = new double[n * 3];
            nrm = new double[n * 3];
            side = new double[n * 3];
            dist = new double[n];
            double[] o = new double[12];
            for (int i = 0; i < n; i++) {
                path.at(ss[i], o);
                System.arraycopy(o, 0, p, i * 3, 3);
                System.arraycopy(o, 3, nrm, i * 3, 3);
                System.arraycopy(o, 9, side, i * 3, 3);
                dist[i] = ctx.dist(o[0], o[1], o[2]);
            }
        }

        /** Sheet riding the run's normal at {@code lift}, offset laterally by {@code off}. */
        void sheet(VertexConsumer b, Ctx ctx, double lift, double off, double[] hw, int[] cols, double[] als) {
            Strip strip = new Strip(n);
            for (int i = 0; i < n; i++) {
                int o = i * 3;
                strip.add(p[o] + nrm[o] * lift + side[o] * off,
                        p[o + 1] + nrm[o + 1] * lift + side[o + 1] * off,
                        p[o + 2] + nrm[o + 2] * lift + side[o + 2] * off,
                        side[o], side[o + 1], side[o + 2], hw[i], cols[i], als[i]);
            }
            strip.sheet(b, ctx.cam());
        }

        /** Screen-facing tube riding the run's normal at {@code lift}. */
        void tube(VertexConsumer b, Ctx ctx, double lift, double[] w, int[] col, double[] a) {
            double[] pts = new double[n * 3];
            for (int i = 0; i < n * 3; i++) pts[i] = p[i] + nrm[i] * lift;
            WorldBossConduits.tube(b, ctx, pts, n, w, col, a);
        }
    }

    // ---- core primitives ---------------------------------------------------------------

    /**
     * Screen-facing tube along the point sequence: each segment is two quads, alpha peaking
     * on the centreline and fading to zero at both edges.
     */
    private static void tube(VertexConsumer b, Ctx ctx, double[] pts, int n,
                                   double[] w, int[] col, double[] a) {
        if (n < 2) return;
        Vec3 cam = ctx.cam();
        double[] side = new double[n * 3];
        for (int i = 0; i < n; i++) {
            int o = i * 3;
            int im = Math.max(i - 1, 0) * 3, ip = Math.min(i + 1, n - 1) * 3;
            double tx = pts[ip] - pts[im], ty = pts[ip + 1] - pts[im + 1], tz = pts[ip + 2] - pts[im + 2];
            double vx = pts[o] - cam.x, vy = pts[o + 1] - cam.y, vz = pts[o + 2] - cam.z;
            // sideways = T × V : perpendicular to the strand and to the view ray
            double kx = ty * vz - tz * vy, ky = tz * vx - tx * vz, kz = tx * vy - ty * vx;
            double kl = Math.sqrt(kx * kx + ky * ky + kz * kz);
            if (kl < 1.0e-9) {
                kx = -tz; ky = 0; kz = tx;
                kl = Math.max(1.0e-9, Math.sqrt(kx * kx + kz * kz));
            }
            // close to the camera, narrow toward a 0.9 cap
            double wl = w[i];
            wl = Math.max(Math.min(wl, 0.9), wl * smooth(4.0, 24.0, Math.sqrt(vx * vx + vy * vy + vz * vz)));
            double k = wl / 2.0 / kl;
            side[o] = kx * k; side[o + 1] = ky * k; side[o + 2] = kz * k;
        }
        for (int i = 0; i < n - 1; i++) {
            double ai = a[i], aj = a[i + 1];
            if (ai <= 0.003 && aj <= 0.003) continue;
            int oi = i * 3, oj = oi + 3;
            float ati = (float) ai, atj = (float) aj;
            int ci = col[i], cj = col[i + 1];
            // one half: outer edge to centreline
            FxGeometry.quadShaded(b, cam,
                    pts[oi] - side[oi], pts[oi + 1] - side[oi + 1], pts[oi + 2] - side[oi + 2], ci, 0f,
                    pts[oi], pts[oi + 1], pts[oi + 2], ci, ati,
                    pts[oj], pts[oj + 1], pts[oj + 2], cj, atj,
                    pts[oj] - side[oj], pts[oj + 1] - side[oj + 1], pts[oj + 2] - side[oj + 2], cj, 0f);
            // other half: centreline to outer edge
            FxGeometry.quadShaded(b, cam,
                    pts[oi], pts[oi + 1], pts[oi + 2], ci, ati,
                    pts[oi] + side[oi], pts[oi + 1] + side[oi + 1], pts[oi + 2] + side[oi + 2], ci, 0f,
                    pts[oj] + side[oj], pts[oj + 1] + side[oj + 1], pts[oj + 2] + side[oj + 2], cj, 0f,
                    pts[oj], pts[oj + 1], pts[oj + 2], cj, atj);
        }
    }

    /** Vertical screen-facing ribbon at world (x,z), its centre shifted sideways by {@code off}. */
    private static void column(VertexConsumer b, Ctx ctx, double x, double z, double[] ys,
                                     int n, double[] w, int[] col, double[] a, double off) {
        if (n < 2) return;
        Vec3 cam = ctx.cam();
        double dx = x - cam.x, dz = z - cam.z;
        double ln = Math.hypot(dx, dz);
        double sx = ln < 1.0e-6 ? 1 : -dz / ln, sz = ln < 1.0e-6 ? 0 : dx / ln;
        double ox = x + sx * off, oz = z + sz * off;
        for (int i = 0; i < n - 1; i++) {
            double ai = a[i], aj = a[i + 1];
            if (ai <= 0.003 && aj <= 0.003) continue;
            double hi = w[i] / 2, hj = w[i + 1] / 2;
            double yi = ys[i], yj = ys[i + 1];
            float ati = (float) ai, atj = (float) aj;
            int ci = col[i], cj = col[i + 1];
            FxGeometry.quadShaded(b, cam,
                    ox - sx * hi, yi, oz - sz * hi, ci, 0f,
                    ox, yi, oz, ci, ati,
                    ox, yj, oz, cj, atj,
                    ox - sx * hj, yj, oz - sz * hj, cj, 0f);
            FxGeometry.quadShaded(b, cam,
                    ox, yi, oz, ci, ati,
                    ox + sx * hi, yi, oz + sz * hi, ci, 0f,
                    ox + sx * hj, yj, oz + sz * hj, cj, 0f,
                    ox, yj, oz, cj, atj);
        }
    }

    // ---- sampling -----------------------------------------------------------------------

    /**
     * Nodes of a comet's tail: up to 9 samples from {@code sHead} back over {@code tail} along
     * the path, lifted slightly along the normal; samples outside {@code [clipLo, length]} are
     * skipped. Each node's share is its 0–1 position from head to tail end.
     */
    private static Nodes cometNodes(Ctx ctx, WorldBossConduitGeometry.Path path,
                                        double sHead, double tail, double clipLo, double step) {
        double[] head = new double[12];
        path.at(sHead, head);
        double st = step * lodStep(ctx.dist(head[0], head[1], head[2]));
        double lift = 0.05;
        int n = Math.min(9, Math.max(2, (int) Math.ceil(tail / st) + 1));
        Nodes streak = new Nodes(n);
        for (int i = 0; i < n; i++) {
            double s = sHead - tail * i / (n - 1);
            if (s < clipLo - 1.0e-6 || s > path.length + 1.0e-6) continue;
            path.at(s, head);
            streak.add(s, head[0] + head[3] * lift, head[1] + head[4] * lift, head[2] + head[5] * lift, head,
                    (double) i / (n - 1));
        }
        return streak;
    }

    /** Lane s-stops adaptive in range, forcibly including kink s values (returned sorted). */
    private static double[] pathNodes(Ctx ctx, WorldBossConduitGeometry.Path path, double s0, double s1,
                                             double step, double[] kinks) {
        double[] pts = new double[Math.max(8, (int) ((s1 - s0) / step) + kinks.length + 4)];
        int n = 0;
        pts[n++] = s0;
        double s = s0;
        int k = 0;
        double[] o = new double[12];
        while (true) {
            path.at(s, o);
            double next = s + step * lodStep(ctx.dist(o[0], o[1], o[2]));
            while (k < kinks.length && (kinks[k] <= s0 || kinks[k] <= s + 1.0e-6)) k++;
            if (k < kinks.length && kinks[k] < s1 && kinks[k] < next - 0.15) next = kinks[k];
            if (next >= s1 - 0.15) break;
            if (n + 2 > pts.length) pts = java.util.Arrays.copyOf(pts, pts.length * 2);
            pts[n++] = next;
            s = next;
        }
        if (n + 1 > pts.length) pts = java.util.Arrays.copyOf(pts, n + 1);
        pts[n++] = s1;
        return java.util.Arrays.copyOf(pts, n);
    }

    // ---- shared wide-strip emitter -----------------------------------------------------

    /**
     * Collects per-node positions, lateral directions, half-widths, colours and alphas, then
     * hands them to {@link FxGeometry#sheet} as one sheet.
     */
    static final class Strip {
        private Vec3[] pts;
        private Vec3[] sides;
        private float[] hw;
        private int[] cols;
        private float[] als;
        private int n;

        Strip(int capacity) {
            int c = Math.max(2, capacity);
            pts = new Vec3[c];
            sides = new Vec3[c];
            hw = new float[c];
            cols = new int[c];
            als = new float[c];
        }

        void add(double x, double y, double z, double sx, double sy, double sz,
                       double width, int rgb, double alpha) {
            if (n == pts.length) {
                int c = n * 2;
                pts = Arrays.copyOf(pts, c);
                sides = Arrays.copyOf(sides, c);
                hw = Arrays.copyOf(hw, c);
                cols = Arrays.copyOf(cols, c);
                als = Arrays.copyOf(als, c);
            }
            pts[n] = new Vec3(x, y, z);
            sides[n] = new Vec3(sx, sy, sz);
            hw[n] = (float) width;
            cols[n] = rgb;
            als[n] = (float) Math.max(0, Math.min(1, alpha));
            n++;
        }

        void sheet(VertexConsumer b, Vec3 cam) {
            if (n < 2) return;
            FxGeometry.sheet(b, cam, Arrays.copyOf(pts, n), Arrays.copyOf(sides, n),
                    Arrays.copyOf(hw, n), Arrays.copyOf(cols, n), Arrays.copyOf(als, n));
        }
    }

    /**
     * A {@link VertexConsumer} that captures positions and colours into a buffer, charging
     * the {@link Budget} once per 4 vertices and dropping whole quads once it runs out. All
     * other vertex attributes are ignored.
     */
    static final class Quads implements VertexConsumer {
        private float[] v = new float[2048 * 7]; // x y z r g b a
        int verts;          // captured vertex count
        private int seen;   // vertices offered so far, kept or dropped
        private boolean drop;
        Budget budget;

        void reset() {
            verts = 0;
            seen = 0;
            drop = false;
        }

        /** Replay the captured complete quads into a real consumer using the view matrix. */
        void replay(VertexConsumer out) {
            if (verts == 0) return;
            Matrix4f m = FxGeometry.viewMatrix();
            int whole = verts - verts % 4;
            for (int i = 0; i < whole; i++) {
                int o = i * 7;
                out.addVertex(m, v[o], v[o + 1], v[o + 2]).setColor(v[o + 3], v[o + 4], v[o + 5], v[o + 6]);
            }
        }

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            return addVertex(x, y, z);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (seen % 4 == 0) drop = budget != null && !budget.take(); // per-quad accounting
            seen++;
            if (drop) return this;
            int o = verts * 7;
            if (o + 7 > v.length) v = java.util.Arrays.copyOf(v, v.length * 2);
            v[o] = x;
            v[o + 1] = y;
            v[o + 2] = z;
            v[o + 3] = 1f;
            v[o + 4] = 1f;
            v[o + 5] = 1f;
            v[o + 6] = 0f;
            verts++;
            return this;
        }

        @Override
        public VertexConsumer setColor(float r, float g, float b, float a) {
            if (drop || verts == 0) return this;
            int o = (verts - 1) * 7;
            v[o + 3] = Math.max(0f, Math.min(1f, r));
            v[o + 4] = Math.max(0f, Math.min(1f, g));
            v[o + 5] = Math.max(0f, Math.min(1f, b));
            v[o + 6] = Float.isNaN(a) ? 0f : Math.max(0f, Math.min(1f, a));
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return setColor(r / 255f, g / 255f, b / 255f, a / 255f);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    // ---- profiles ---------------------------------------------------------------------------

    static double smooth(double a, double b, double x) {
        if (b == a) return x >= b ? 1 : 0;
        double t = Math.min(1, Math.max(0, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static double angDist(double a, double b) {
        return Math.abs(WorldBossConduitGeometry.pyMod(a - b + 540.0, 360.0) - 180.0);
    }

    /** Blend three colour stops: c0→c1 below {@code mid}, c1→c2 above. */
    private static int lerp3(int c0, int c1, int c2, double g, double mid) {
        return g < mid ? FxGeometry.lerpColor(c0, c1, (float) (g / mid))
                : FxGeometry.lerpColor(c1, c2, (float) ((g - mid) / (1 - mid)));
    }

    /** Profile over {@code g} in 0–1: eases up over the first 0.1, then falls off to zero at 1. */
    private static double prof(double g) {
        return (0.8 + 0.2 * smooth(0, 0.10, g)) * Math.pow(Math.max(0, 1 - g), 1.4);
    }

    /** Two-beat pulse profile on phase {@code phi}. */
    private static double lubdub(double phi) {
        double d1 = Math.min(Math.abs(phi), Math.abs(phi - 1.0));
        double d2 = Math.abs(phi - 0.16);
        return Math.exp(-Math.pow(d1 / 0.07, 2)) + 0.5 * Math.exp(-Math.pow(d2 / 0.06, 2));
    }

    /** Deterministic cheap hash onto [0,1). */
    static double hash01(long... k) {
        long h = 0x811C9DC5L;
        for (long v : k) h = (h ^ (v & 0xFFFFFFFFL)) * 0x01000193L & 0xFFFFFFFFL;
        h ^= h >>> 13;
        h = h * 0x5BD1E995L & 0xFFFFFFFFL;
        h ^= h >>> 15;
        return (h & 0xFFFFFFL) / 16777216.0;
    }

    private static double vnoise(double x, long salt) {
        double i = Math.floor(x), f = x - i;
        double a = hash01((long) i, salt);
        double b = hash01((long) i + 1, salt);
        double u = f * f * (3 - 2 * f);
        return a + (b - a) * u;
    }

    // ---- small math -----------------------------------------------------------------------

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] add3(double[] p, double[] a, double ka, double[] b, double kb) {
        return new double[]{p[0] + a[0] * ka + b[0] * kb, p[1] + a[1] * ka + b[1] * kb, p[2] + a[2] * ka + b[2] * kb};
    }

    /** Range LOD: step multiplier that grows with distance from the camera. */
    private static double lodStep(double distToCenter) {
        return distToCenter <= 48 ? 1.0 : (distToCenter <= 96 ? 1.6 : 2.4);
    }

    /** Periodic bright bands along arc length (period 5), shifted by phase {@code phi}. */
    private static double flowBand(double s, double phi) {
        return Math.pow(0.5 + 0.5 * Math.cos(2 * Math.PI * (s - phi) / 5.0), 1.6);
    }

    /** Intensity scale by health fraction. */
    private static double hpIntensity(double hp) {
        // 0.62 at zero health, climbing to 1.0.
        return I_FLOOR + 0.38 * clamp01(hp);
    }

    /** Gathered-energy scale by health fraction: 0.4 up to 10 %, rising to 1.0 at full health. */
    private static double hpGathered(double hp) {
        return G_FLOOR + 0.6 * Math.pow(clamp01((hp - 0.10) / 0.90), 0.85);
    }

    /** Beam scale by health fraction: 0.7 floor, 1.0 at full health. */
    private static double hpBeam(double hp) {
        return B_FLOOR + (1.0 - B_FLOOR) * clamp01(hp);
    }

}
