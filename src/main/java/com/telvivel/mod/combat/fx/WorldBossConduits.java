package com.telvivel.mod.combat.fx;

import com.mojang.logging.LogUtils;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;

/**
 * Client-side conduit effects for the world boss arena. All state is static and advanced once per
 * client tick by tick().
 */
public final class WorldBossConduits {
    /** Draw budget: take() counts against a cap and flags once the cap is exceeded. */
    static final class Budget {
        int used;
        int limit;
        boolean exceeded;

        /**
         * A cap of 0 or less makes every take() fail and set exceeded on the first call.
         */
        void reset(int cap) {
            used = 0;
            limit = cap;
            exceeded = false;
        }

        /**
         * Refuses once used reaches limit, so at most limit draws succeed. exceeded is set only by
         * a refused take, not by hitting the cap exactly.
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
    static final int GOLD = 0xFFFFCF5A;
    private static final int WHITE = 0xFFFFFFFF;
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
    private static final double GUTTER_HP = 0.10;
    private static final int NEW_SERIAL_FADE = 10; // ticks an old net keeps ticking after being replaced
    private static final int LATE_FORWARD = 200;
    private static final int MAX_FORWARD = 400;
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
     * Sample heights for the beam, starting at BEAM_Y0 (80) and ending at BEAM_TOP (320). The gaps
     * widen with height, so detail is concentrated near the foot.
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
    private static final double LOD_NEAR = 48.0;
    private static final double LOD_MID = 96.0;
    private static final double LOD_FAR = 140.0;
    private static final int CAP_CHANNEL = 1600;
    private static final int CAP_NETWORK = 1450;
    /**
     * The total cap (4000) is larger than CAP_CHANNEL plus CAP_NETWORK (3050), leaving headroom
     * beyond those two.
     */
    private static final int CAP_TOTAL = 4000;
    private static final double SURGE_LEAVE = 22.0;
    private static final double SURGE_RUN = 36.0;
    private static final double SURGE_POW = 1.35;
    private static final double SURGE_V_RING = 6.0;
    private static final double SURGE_V_TRUNK = 2.8;
    private static final double FLOOD_NODE = 2.25;
    private static final double FLOOD_HW = 0.70;
    private static final double FLOOD_HW_OVER = 1.05;
    private static final double FLOOD_BAND_SPEED = 2.2;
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
     * Phase values for a Net. Only a non-DORMANT net is kept as the fading old net when it is
     * replaced.
     */
    private static final int DORMANT = 0;
    private static final int LIT = 1;
    private static final int FALL = 2;

    /** Per-type look of a conduit: colours, flow speed, tail length, half-width, rider and motif. */
    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core, int glow, int deep, int bed, int beamBody,
            int tube, double speed, double tail, double hw, Rider rider, Motif motif, int every, int gaMul) {}

    private enum Rider { HOOP, EMBERS, WEAVE, BOLT, LEAVES, RIME, CHEVRON, BUBBLES, DUNE, GUST, RUNE, PROCESSION, RUBBLE, WISPS, COIL, INK, GLINT, TWINKLE }

    private enum Motif { HOOPS, FLAMES, SPIRAL, BOLTS, VINE, SHARDS, RINGS, BUBBLES, SAND, GUSTS, RUNES, PROCESSION, RUBBLE, WISPS, HELIX, ECLIPSE, GLINTS, TWINKLES }

    /**
     * Keyed by type name. conduitOf accepts a type only if it has both geometry and an entry here,
     * so a name missing from this map disables that type's conduit.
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

    private static Level seenLevel;
    private static WorldBossConduitGeometry.Geometry geometry;
    private static boolean geometryFailed;
    private static int offX, offY, offZ;
    private static Net net;
    private static Net old;
    private static int oldSince;
    private static int now; // client tick counter
    private static boolean disabled;
    private static boolean recorded;
    private static boolean capLogged;

    public record GaSurgeView(int ga, float tick, char mode, String typeA, String typeB) {}

    private static float hushK = 1.0F;
    /**
     * Starting at Integer.MIN_VALUE / 2 means the first tick already sees now - hushAt > 2, and
     * the subtraction cannot overflow while now stays small.
     */
    private static int hushAt = Integer.MIN_VALUE / 2;
    private static GaSurgeView surgeView;
    private static int surgeViewAt = Integer.MIN_VALUE / 2;

    private static Surge surge;

    private static final Budget BUDGET = new Budget();
    private static final Budget SURGE_BUDGET = new Budget();

    private static final Quads FOG = new Quads();
    private static final Quads ADD = new Quads();
    private static final Quads INK = new Quads();

    private static final int PACKETS_MAX = 6;

    private WorldBossConduits() {}

    /**
     * The value is clamped to [0, 1]. It only holds while it is re-applied at least every two
     * ticks; otherwise tickInner restores 1.
     */
    public static void gaHush(float k) {
        hushK = Math.max(0.0F, Math.min(1.0F, k));
        hushAt = now;
    }

    /**
     * Like gaHush, this must be re-sent every tick or two, or tickInner drops the view.
     */
    public static void gaSurge(GaSurgeView view) {
        surgeView = view;
        surgeViewAt = now;
    }

    /** Fills the caller's arrays with each trunk's azimuth, the earliest surge tick at which it
     *  lights (NaN if none) and that surge type's name. Returns the number of entries filled. */
    public static int gaInlets(double[] azOut, double[] litOut, String[] typeOut) {
        // Reads the static fields into locals once, so geometry and surge stay consistent for the
        // whole loop even if they are reset meanwhile.
        WorldBossConduitGeometry.Geometry g = geometry;
        Surge s = surge;
        if (g == null) {
            return 0;
        }
        // Fills only as many entries as the shortest of the trunk list and the three output
        // arrays, so short caller arrays are never overrun.
        int n = Math.min(g.trunkAz.length, Math.min(azOut.length, Math.min(litOut.length, typeOut.length)));
        for (int k = 0; k < n; k++) {
            azOut[k] = g.trunkAz[k];
            litOut[k] = Double.NaN;
            typeOut[k] = null;
            if (s != null) {
                for (int i = 0; i < s.types.length; i++) {
                    SurgeType st = s.types[i];
                    // The surge's own trunk lights at SURGE_LEAVE + SURGE_RUN = 58. Another trunk
                    // lights at its start plus length / SURGE_V_TRUNK; a 14-long trunk starting at
                    // 10 lights at 10 + 14 / 2.8 = 15. The azimuths are compared with exact double
                    // equality.
                    double lit = g.trunkAz[k] == st.c.trunk
                        ? SURGE_LEAVE + SURGE_RUN
                        : (Double.isNaN(st.trunkStart[k]) ? Double.NaN : st.trunkStart[k] + g.trunks[k].length / SURGE_V_TRUNK);
                    // Keeps the earliest lighting tick across all surge types. On a tie the first
                    // type wins, because the test is strict.
                    if (!Double.isNaN(lit) && (Double.isNaN(litOut[k]) || lit < litOut[k])) {
                        litOut[k] = lit;
                        typeOut[k] = st.c.name;
                    }
                }
            }
        }
        return n;
    }

    public static void tick() {
        if (disabled) {
            return;
        }

        // Any Throwable, errors included, goes to standDown instead of escaping the client tick.
        try {
            tickInner();
        } catch (Throwable t) {
            standDown(t);
        }
    }

    /** Forgets the cached geometry, nets, surge and GA state. */
    public static void clearAll() {
        // The tick counter, the disabled flag and capLogged are left untouched here.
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
        // Incremented first, so a gaHush or gaSurge call made just before this tick is measured
        // against the new value.
        now++;
        Level level = Minecraft.getInstance().level;
        if (level != seenLevel) {
            // New level: drop everything cached for the previous one.
            seenLevel = level;
            geometry = null;
            // A new level gets one fresh geometry attempt, even if the last level's build failed.
            geometryFailed = false;
            net = null;
            old = null;
            surge = null;
        }
        // A hush or surge view set this tick or the previous two survives. After that it lapses.
        if (now - hushAt > 2) {
            hushK = 1.0F; // hush not re-applied recently: back to full
        }
        if (now - surgeViewAt > 2) {
            surgeView = null; // surge view not re-applied recently: drop it
        }

        // Outside a usable arena the nets and surge are dropped, but geometry is kept for when the
        // arena returns.
        if (level == null || !WorldBossArenaState.present() || !WorldBossArenaState.inArena(level) || !WorldBossArenaState.layoutOk()) {
            net = null;
            old = null;
            surge = null;
            return;
        }

        if (geometry != null) {
            // Offsets are rounded to whole blocks and compared with the cached ones, so sub-block
            // drift does not trigger a rebuild.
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
        // Once a build has failed, geometryFailed stops retries until the level changes or
        // clearAll runs.
        if (geometry == null && !geometryFailed) {
            buildGeometry(level);
        }
        if (geometry == null) {
            return;
        }

        // The surge is synced before the nets are rebuilt or ticked.
        syncSurge();

        int serial = WorldBossArenaState.serial();
        WorldBossConduitGeometry.Conduit type1 = conduitOf(WorldBossArenaState.type1());
        WorldBossConduitGeometry.Conduit type2 = conduitOf(WorldBossArenaState.type2());
        // A net is rebuilt when the serial changes or either type differs. An unknown type counts
        // as null.
        if (net == null || net.serial != serial || !net.matches(type1, type2)) {
            // Serial or type change: a non-dormant net keeps ticking briefly as the old one.
            if (net != null && net.phase != DORMANT) {
                // A net that is replaced again while an older one is still fading overwrites it,
                // so at most one old net runs at a time.
                old = net;
                oldSince = now;
            }
            // When neither type resolves there is no current net at all.
            net = (type1 == null && type2 == null) ? null : new Net(geometry, serial, type1, type2, WorldBossArenaState.stage());
        }
        // The 1.0F argument is the partial-tick value passed to the arena state.
        double hp = WorldBossArenaState.hp(1.0F);
        if (net != null) {
            net.h = hp;
            net.sync(WorldBossArenaState.phase(), (int) WorldBossArenaState.phaseAge(0.0F), WorldBossArenaState.phaseTicks(), WorldBossArenaState.stage());
            net.tickOnce();
        }
        if (old != null) {
            // The old net is ticked before the age check. Set at tick N, it ticks on N through N +
            // 10, which is 11 ticks, and is then cleared.
            old.tickOnce();
            if (now - oldSince >= NEW_SERIAL_FADE) {
                old = null;
            }
        }
        testFaces(level);
    }

    private static WorldBossConduitGeometry.Conduit conduitOf(String type) {
        // Returns null for a null name, before geometry exists, or when the name lacks either a
        // geometry conduit or a style.
        if (type == null || geometry == null) {
            return null;
        }
        WorldBossConduitGeometry.Conduit c = geometry.byName.get(type);
        return c != null && STYLES.containsKey(type) ? c : null;
    }

}
