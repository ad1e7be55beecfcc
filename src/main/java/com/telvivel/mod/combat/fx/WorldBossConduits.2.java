package com.telvivel.mod.combat.fx;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class WorldBossConduits {

    private static final Logger LOGGER = LogUtils.getLogger();

    private record Style(
            int body, float bodyA, int cur, float curA,
            int river, int hot, int core, int glow, int deep, int bed, int beamBody, int tube,
            double speed, double tail, double hw,
            Rider rider, Motif motif, int every, int gaMul
    ) {}

    private static WorldBossConduitGeometry.Geometry geometry;
    private static boolean geometryFailed;

    private static int offX;
    private static int offY;
    private static int offZ;

    private static Net net;
    private static Net old;
    private static int oldSince;
    private static int now;

    private static boolean disabled;

    /** Set by renderFog when a frame was recorded; the add and ink passes only replay it then. */
    private static boolean recorded;

    private static boolean capLogged;

    /** Read-only view of one Ga surge: its mode, the conduit type(s) involved and its tick. */
    public record GaSurgeView(int ga, float tick, char mode, String typeA, String typeB) {}

    private static float hushK = 1f;

    private static GaSurgeView surgeView;
    private static int surgeViewAt = -1 << 30;

    private static Surge surge;

    private static final Budget BUDGET = new Budget();
    private static final Budget SURGE_BUDGET = new Budget();
    private static final Quads FOG = new Quads();
    private static final Quads ADD = new Quads();
    private static final Quads INK = new Quads();

    private record LimitKey(int ti, double az, boolean plus) {}

    /** Caps how many quads one frame may record. */
    static final class Budget {
        int used;
        int limit;
        boolean exceeded;

        void reset(int cap) {
            used = 0;
            limit = cap;
            exceeded = false;
        }

        boolean take() {
            if (used >= limit) {
                exceeded = true;
                return false;
            }
            used++;
            return true;
        }
    }

    private static void buildGeometry(Level level) {
        JsonObject layout = WorldBossArenaState.layout();
        if (layout == null) {
            geometryFailed = true;
            return;
        }
        // Offsets are rounded once here; geometry and camera use local coordinates relative to
        // these same integers.
        offX = (int) Math.round(WorldBossArenaState.offsetX());
        offY = (int) Math.round(WorldBossArenaState.offsetY());
        offZ = (int) Math.round(WorldBossArenaState.offsetZ());
        try {
            geometry = WorldBossConduitGeometry.build(layout,
                    (x, y, z) -> level.getBlockState(new BlockPos(x + offX, y + offY, z + offZ)).isAir());
        } catch (RuntimeException e) {
            geometryFailed = true;
            LOGGER.error("[TelviVel] world boss conduit geometry could not be built from the layout", e);
        }
    }

    /** Resolves up to 256 unknown faces per call: state 0 = unknown, 1 = air, 2 = solid. */
    private static void testFaces(Level level) {
        if (net == null) {
            return;
        }
        int budget = 256;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (WorldBossConduitGeometry.Conduit c : net.types) {
            // The shared budget is checked per face, so a later conduit may get no tests this
            // call.
            for (int f = 0; f < c.faceCount && budget > 0; f++) {
                if (c.faceState[f] == 0) {
                    int o = f * 6;
                    // Each face holds six ints: a cell at o..o+2 and an offset at o+3..o+5, summed
                    // and shifted by the arena offset into world coordinates.
                    pos.set(c.faceCell[o] + c.faceCell[o + 3] + offX, c.faceCell[o + 1] + c.faceCell[o + 4] + offY,
                            c.faceCell[o + 2] + c.faceCell[o + 5] + offZ);
                    // Faces in unloaded chunks stay 0 and are retried on a later call without
                    // using the budget.
                    if (level.hasChunkAt(pos)) {
                        c.faceState[f] = (byte) (level.getBlockState(pos).isAir() ? 1 : 2);
                        budget--;
                    }
                }
            }
        }
    }

    private static void syncSurge() {
        GaSurgeView v = surgeView;
        if (v == null) {
            surge = null;
            return;
        }
        // A new Surge is built only when the Ga number or mode changes; otherwise only its tick is
        // refreshed, so its running state survives.
        if (surge == null || surge.ga != v.ga() || surge.mode != v.mode()) {
            WorldBossConduitGeometry.Conduit a = conduitOf(v.typeA());
            // Only mode 'd' uses a second type.
            WorldBossConduitGeometry.Conduit b = v.mode() == 'd' ? conduitOf(v.typeB()) : null;
            // A view naming no known conduit clears the surge instead of building an empty one.
            surge = a == null && b == null ? null : new Surge(geometry, v.ga(), v.mode(), a, b);
        }
        if (surge != null) {
            surge.tick = v.tick();
            surge.tickAt = surgeViewAt;
        }
    }

    /** The surge's tick interpolated by the local clock, or NaN without a surge. */
    private static double gaTime(float partial) {
        Surge s = surge;
        if (s == null) {
            return Double.NaN;
        }
        // Adds the local ticks since the surge view arrived plus the partial tick; a view at tick
        // 40 seen 3 ticks ago at partial 0.5 gives 43.5.
        return s.tick + (now - s.tickAt) + partial;
    }

    private static boolean attacking(WorldBossConduitGeometry.Conduit c) {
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
        return hushK < 0.999F;
    }

    private static void standDown(Throwable t) {
        disabled = true;
        recorded = false;
        net = null;
        old = null;
        LOGGER.error("[TelviVel] world boss conduits disabled after an error", t);
    }

    public static void renderFog(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        // Cleared first so a disabled, failed or empty frame makes the add and ink passes draw
        // nothing.
        recorded = false;
        if (disabled) {
            return;
        }
        try {
            if (!record(cam, camLeft, camUp, partialTick)) {
                return;
            }
            recorded = true;
            FOG.replay(fog);
        } catch (Throwable t) {
            standDown(t);
        }
    }

    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (recorded) {
            ADD.replay(buffer);
        }
    }

    public static void renderInk(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (recorded) {
            INK.replay(fog);
        }
        // Cleared after the last pass so a later frame never replays stale quads.
        recorded = false;
    }

    /** Records the frame's quads into FOG, ADD and INK; returns whether any were made. */
    private static boolean record(Vec3 cam, Vector3f camLeft, Vector3f camUp, float partial) {
        // All three buffers are cleared every frame, even when nothing is drawn.
        FOG.reset();
        ADD.reset();
        INK.reset();
        // Without geometry nothing is recorded, even with a surge waiting.
        if (geometry != null && (net != null || old != null || surge != null)) {
            Vec3 local = new Vec3(cam.x - offX, cam.y - offY, cam.z - offZ);
            Ctx ctx = new Ctx(local, camLeft, camUp, partial);
            BUDGET.reset(4000);
            // All three buffers draw from one budget, so 4000 is the total quads for the frame,
            // not per buffer.
            FOG.budget = ADD.budget = INK.budget = BUDGET;
            float fade = WorldBossArenaState.fade(partial);
            double gaT = gaTime(partial);
            // A fade of 0.003 or less counts as invisible and skips the work.
            if (net != null && fade > 0.003F) {
                net.draw(ctx, fade, gaT);
            }
            if (old != null) {
                // The replaced net fades out over 10 ticks.
                float k = 1.0F - (now - oldSince + partial) / 10.0F;
                if (k > 0.003F) {
                    // The old net gets NaN for Ga time, so it draws no surge timing.
                    old.draw(ctx, k * fade, Double.NaN);
                }
            }
            if (surge != null && fade > 0.003F) {
                // The surge has its own 520 cap, so it cannot starve the net's drawing and vice
                // versa.
                SURGE_BUDGET.reset(520);
                FOG.budget = ADD.budget = INK.budget = SURGE_BUDGET;
                surge.draw(ctx, fade, gaT, net);
                // Restored so later drawing counts against the main frame budget again.
                FOG.budget = ADD.budget = INK.budget = BUDGET;
                if (SURGE_BUDGET.exceeded) {
                    logCap("surge");
                }
            }
            return FOG.verts > 0 || ADD.verts > 0 || INK.verts > 0;
        }
        return false;
    }

    private static void logCap(String what) {
        if (capLogged) {
            return;
        }
        // Only the first capped frame is logged, to avoid a warning every frame.
        capLogged = true;
        LOGGER.warn("[TelviVel] world boss conduits held a frame at the {} quad cap", what);
    }

    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        double dist(double x, double y, double z) {
            double dx = x - cam.x;
            double dy = y - cam.y;
            double dz = z - cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** Splits the ring between the net's types by angular distance to each type's entry-to-trunk arc. */
    private static final class Territory {
        final WorldBossConduitGeometry.Conduit[] types;
        final int[] trunkOwner;
        private final Map<LimitKey, Double> limits = new HashMap<>();

        Territory(WorldBossConduitGeometry.Geometry g, WorldBossConduitGeometry.Conduit[] types) {
            this.types = types;
            trunkOwner = new int[g.trunkAz.length];
            for (int k = 0; k < g.trunkAz.length; k++) {
                trunkOwner[k] = ownerAt(g.trunkAz[k]);
            }
        }

        double ringDist(int ti, double az) {
            double a = types[ti].entryAz;
            double b = types[ti].trunk;
            double lo = Math.min(a, b);
            double hi = Math.max(a, b);
            double span = WorldBossConduitGeometry.pyMod(hi - lo + 360.0, 360.0);
            // A span over 180 means the pair wraps the short way round, so only the in-between
            // test for spans of at most 180 counts as inside; the 1e-9 slack keeps endpoints
            // inside.
            if (span <= 180.0 && az >= lo - 1e-09 && az <= hi + 1e-09) {
                return 0.0;
            }
            // Signed wrap to -180..180 then abs gives the short angular gap; for az 350 and a 10,
            // (350-10+540) mod 360 is 160, minus 180 gives 20.
            double d1 = Math.abs(WorldBossConduitGeometry.pyMod(az - a + 540.0, 360.0) - 180.0);
            double d2 = Math.abs(WorldBossConduitGeometry.pyMod(az - b + 540.0, 360.0) - 180.0);
            return Math.min(d1, d2);
        }

        int ownerAt(double az) {
            int best = -1;
            double bestD = 0.0;
            for (int ti = 0; ti < types.length; ti++) {
                double d = ringDist(ti, az);
                // A later type wins only when strictly closer by more than 1e-9, so ties go to the
                // lower index and ownership stays stable.
                if (best < 0 || d < bestD - 1e-09) {
                    best = ti;
                    bestD = d;
                }
            }
            return best;
        }

        /** Degrees a type may run from az0 in direction dir before leaving its territory, at most 180. */
        double limit(int ti, double az0, double dir) {
            // The key keeps only the sign of dir, so callers passing other magnitudes share one
            // cached value.
            LimitKey key = new LimitKey(ti, az0, dir > 0.0);
            Double cached = limits.get(key);
            if (cached != null) {
                return cached;
            }
            double out = 180.0;
            // Walks in half-degree steps, so the result is a multiple of 0.5; the step cap of 360
            // with the 180 check means the loop always sets out before ending.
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
            double best = Double.NaN;
            // Tries the positive direction first; the negative one replaces it only when strictly
            // shorter.
            for (int sgn = 1; sgn >= -1; sgn -= 2) {
                double a = entry;
                double traveled = 0.0;
                boolean ok = true;
                // Stops within half a degree of k, matching the step size, so the walk cannot step
                // past k forever.
                while (angDist(a, k) > 0.5) {
                    a = WorldBossConduitGeometry.pyMod(a + sgn * 0.5, 360.0);
                    traveled += 0.5;
                    // The 360 cap stops a walk that never comes within half a degree of k.
                    if (ownerAt(a) != ti || traveled > 360.0) {
                        ok = false;
                        break;
                    }
                }
                if (ok && (Double.isNaN(best) || traveled < best)) {
                    best = traveled;
                }
            }
            return best;
        }
    }

    private static final class Comet {
        final int ti;
        double s;
        final double strength;
        final double tail;
        final double speedK;
        final int beat;
        final boolean front;
        final boolean carrier;
        boolean fedEntry;
        boolean fedJunction;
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

    private static final class RingPulse {
        final int ti;
        final int arc;
        final double az;
        final double dir;
        final double limit;
        final double d0;
        final double strength;
        final double speedK;
        final double tail;
        final boolean front;
        double deg;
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

    private static final class TrunkPulse {
        final int ti;
        final int k;
        final double d0;
        final double strength;
        final double speedK;
        final double tail;
        final boolean front;
        double w;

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

    private static final class Bloom {
        final int ti;
        final int k;
        final double strength;
        int age;

        Bloom(int ti, int k, double strength) {
            this.ti = ti;
            this.k = k;
            this.strength = strength;
        }
    }

    private static final class Splash {
        final int ti;
        final double s;
        final double strength;
        int age;

        Splash(int ti, double s, double strength) {
            this.ti = ti;
            this.s = s;
            this.strength = strength;
        }
    }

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

    private static final class Shock {
        final int ti;
        final boolean ignite;
        final double strength;
        int age;

        Shock(int ti, boolean ignite, double strength) {
            this.ti = ti;
            this.ignite = ignite;
            this.strength = strength;
        }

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
        final Random rng;
        int tickNow;
        int phase = 0;
        int igniteTick;
        int fallTick;
        int drainLen = 100;
        double dMax;
        int stage;
        int surgeTick = -999;
        double h = 1.0;
        final double[] beatAcc;
        final double[] flowClock;
        final double[] litReveal;
        final double[] partAcc;
        final double[] carrierAcc;
        final int[] beats;
        final double[] lvI;
        final double[] lvG;
        final boolean[] lvGutter;
        final double[][] arcs;
        final double[] ringRevealA;
        final double[] ringRevealB;
        final double[][] trunkReveal;
        final List<Comet> comets = new ArrayList<>();
        final List<RingPulse> ring = new ArrayList<>();
        final List<TrunkPulse> trunk = new ArrayList<>();
        final List<Bloom> blooms = new ArrayList<>();
        final List<Splash> splashes = new ArrayList<>();
        final List<Shock> shocks = new ArrayList<>();
        final List<List<Part>> parts = new ArrayList<>();
        final Map<Integer, Integer> inletLit = new HashMap<>();
        private int carrierBeat = -2;

        Net(WorldBossConduitGeometry.Geometry g, int serial, WorldBossConduitGeometry.Conduit a,
                WorldBossConduitGeometry.Conduit b, int stage) {
            this.g = g;
            this.serial = serial;
            // One type when only one is given or both are the same; the order of a and b is kept,
            // so index 0 is always a when present.
            types = a != null && b != null && a != b
                    ? new WorldBossConduitGeometry.Conduit[]{a, b}
                    : new WorldBossConduitGeometry.Conduit[]{a != null ? a : b};
            styles = new Style[types.length];
            for (int i = 0; i < types.length; i++) {
                // Looks up the style by type name; an unknown name leaves a null style.
                styles[i] = STYLES.get(types[i].name);
            }
            terr = new Territory(g, types);
            // Seeding by serial makes every net with the same serial replay the same random
            // effects.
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
            // -1 marks a reveal that has not started.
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
                if (n == 1) {
                    // A lone type splits the rest of the ring evenly between both arcs.
                    double own = Math.toDegrees((c.junction - c.ringEntry) / g.ringR);
                    la = lb = (360.0 - own) / 2.0;
                } else {
                    // The entry side runs against the trunk direction and the trunk side with it,
                    // each stopping at the neighbouring type's territory.
                    la = terr.limit(i, c.entryAz, -c.trunkDir);
                    lb = terr.limit(i, c.trunk, c.trunkDir);
                }
                // Layout per type: entry azimuth, its direction, its length, its ring position,
                // then the same four for the trunk end.
                arcs[i] = new double[]{c.entryAz, -c.trunkDir, la, c.ringEntry, c.trunk, c.trunkDir, lb, c.junction};
            }
        }

        boolean matches(WorldBossConduitGeometry.Conduit a, WorldBossConduitGeometry.Conduit b) {
            WorldBossConduitGeometry.Conduit[] want = a != null && b != null && a != b
                    ? new WorldBossConduitGeometry.Conduit[]{a, b}
                    : new WorldBossConduitGeometry.Conduit[]{a != null ? a : b};
            // Compares by element identity and order, so a net for (a, b) does not match (b, a).
            return Arrays.equals(want, types);
        }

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
            switch (keyPhase) {
                case "land":
                    // Each case ignites only a dormant net, so repeated sync calls do not replay
                    // the ticks.
                    if (phase == 0) {
                        ignite();
                        // Catch-up is capped at 400 ticks to bound the work of one sync.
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
                    // A net already falling keeps its own drain timing.
                    if (phase != 2) {
                        // A zero or negative phase length falls back to 100 ticks.
                        fall(phaseTicks > 0 ? phaseTicks : 100);
                        // Catch-up never runs past the drain length.
                        forward(Math.min(Math.max(0, age), drainLen));
                    }
                    break;
                default:
                    break;
            }
            // A dormant net ignores stage changes until lit.
            if (phase != 0 && st != stage) {
                setStage(st);
            }
        }

        void forward(int ticks) {
            for (int i = 0; i < ticks; i++) {
                tickOnce();
            }
        }

        void ignite() {
            phase = 1;
            igniteTick = tickNow;
            for (int ti = 0; ti < types.length; ti++) {
                // The speed floor of 1e-6 avoids dividing by zero for a type with no flow speed.
                Comet c = new Comet(ti, 1.6, 9.0, 1.1 / Math.max(1e-06, flowSpeed(ti, 1.0)), -1, true, false);
                // Starts 22 units before the path so the first comet slides in rather than popping
                // up.
                c.s = -22.0;
                comets.add(c);
                shocks.add(new Shock(ti, true, 1.0));
            }
        }

        void fall(int len) {
            phase = 2;
            fallTick = tickNow;
            // Drain length is at least 1 tick, so later division by it stays finite.
            drainLen = Math.max(1, len);
            dMax = computeDMax();
            for (int ti = 0; ti < types.length; ti++) {
                Comet c = new Comet(ti, 1.8, 10.0, 2.2, beats[ti] + 1, false, false);
                // Falling comets are marked as already fed so they do not trigger entry or
                // junction feeding.
                c.fedJunction = true;
                c.fedEntry = true;
                comets.add(c);
            }
        }
    }
}
