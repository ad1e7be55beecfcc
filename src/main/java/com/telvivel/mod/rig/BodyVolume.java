/*
 * Keeps, for each entity id, an approximation of its body as a list of spheres and answers spatial
 * queries against it. A caller marks an entity with want; then, each tick, it opens the shape once
 * per mesh index with open, fills it with add and seals it with origin. origin computes the
 * centroid, bounding radius, area weights and horizontal reach, then clears the building flag.
 * Readers go through body, reach and top, which hide shapes still being built or last sealed more
 * than STALE_MS ago. Shape's queries test points against the spheres, cast rays to the far side of
 * the body and sample surface points weighted by sphere area.
 */
package com.telvivel.mod.rig;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;

public final class BodyVolume {

    /**
     * Capacity of every Shape's parallel arrays; add drops any sphere past this count.
     */
    static final int MAX_SPHERES = 82;

    private static final int MAX_SAMPLED = 26;

    /**
     * Index i in x, y, z, r and node describes one sphere, for i below n; entries at n and above
     * are left over from earlier ticks.
     */
    public static final class Shape {

        final double[] x = new double[MAX_SPHERES];
        final double[] y = new double[MAX_SPHERES];
        final double[] z = new double[MAX_SPHERES];
        final double[] r = new double[MAX_SPHERES];

        /**
         * Node name per sphere, or null; null entries get a derived key in buildKeys.
         */
        final String[] node = new String[MAX_SPHERES];
        /**
         * Key cache, valid only while keysStamp equals stamp and keysN equals n.
         */
        private String[] keys = new String[MAX_SPHERES];
        private long keysStamp = Long.MIN_VALUE;
        private int keysN = -1;

        /**
         * Running sum of squared radii, so skin[n-1] is the total sampling weight; radii 1, 2, 1
         * give 1, 5, 6. Filled only by origin.
         */
        final double[] skin = new double[MAX_SPHERES];
        /**
         * Flat neighbour table: row s starts at s * NEAR_CAP and nearN[s] says how many slots are
         * used.
         */
        final int[] near = new int[MAX_SPHERES * NEAR_CAP];
        final int[] nearN = new int[MAX_SPHERES];
        /**
         * Cleared by origin so the table is rebuilt on the next buried check after the spheres
         * change.
         */
        boolean nearBuilt;

        private Shape() {
        }

        public int count() {
            return n;
        }

        public double cx(int i) {
            return x[i];
        }

        public double cy(int i) {
            return y[i];
        }

        public double cz(int i) {
            return z[i];
        }

        public double radius(int i) {
            return r[i];
        }

        public String node(int i) {
            return node[i];
        }

        /**
         * Rebuilds the cache when the shape was sealed again or its sphere count changed; i must
         * be below count().
         */
        public String key(int i) {
            if (keysStamp != stamp || keysN != n) {
                buildKeys();
            }
            return keys[i];
        }

        /**
         * With duplicate names the earliest sphere wins; null or unknown keys give -1.
         */
        public int indexOf(String key) {
            if (key == null) {
                return -1;
            }
            if (keysStamp != stamp || keysN != n) {
                buildKeys();
            }
            int last = n;
            for (int i = 0; i < last; i++) {
                if (key.equals(keys[i])) {
                    return i;
                }
            }
            return -1;
        }

        // Unnamed spheres are keyed after the last named one: "name#1", "name#2", ...
        private void buildKeys() {
            int last = n;
            // Unnamed spheres before any named one use this carry and become "?#1", "?#2".
            String carry = "?";
            int run = 0;
            for (int i = 0; i < last; i++) {
                String name = node[i];
                if (name != null) {
                    carry = name;
                    run = 0;
                    keys[i] = name;
                } else {
                    run++;
                    keys[i] = carry + "#" + run;
                }
            }
            keysStamp = stamp;
            keysN = last;
        }

        /**
         * Samples only among the given sphere indices, weighted by r squared, and returns the
         * chosen sphere index; a slot listed twice counts twice. Bad arguments, an index out of
         * range, a shape being built or zero weight give -1.
         */
        public int surfaceOn(Random rand, int[] slots, int slotCount, double[] out) {
            int last = n;
            if (out == null || out.length < 6 || slots == null || slotCount <= 0
                    || last == 0 || building) {
                return -1;
            }
            // Builds its own running weights over the slots, since skin covers every sphere.
            double[] running = new double[slotCount];
            double total = 0.0;
            for (int i = 0; i < slotCount; i++) {
                int s = slots[i];
                if (s < 0 || s >= last) {
                    return -1;
                }
                total += r[s] * r[s];
                running[i] = total;
            }
            // Written as a negated comparison so a NaN total is rejected as well as zero.
            if (!(total > 0.0)) {
                return -1;
            }
            // On the SKIN_TRIES-th attempt the point is accepted even if buried, so the loop
            // always ends.
            for (int tries = 1; ; tries++) {
                int at = pick(running, slotCount, rand.nextDouble() * total);
                int i = slots[at];
                // direction writes a unit vector into out[3..5], which is also the outward normal;
                // the point is the centre pushed out by the radius along it.
                direction(rand, out, 3);
                out[0] = x[i] + out[3] * r[i];
                out[1] = y[i] + out[4] * r[i];
                out[2] = z[i] + out[5] * r[i];
                if (tries >= SKIN_TRIES || !buried(out[0], out[1], out[2], out[3], out[4], out[5], last, i)) {
                    return i;
                }
            }
        }

        /**
         * name must be non-null; compares raw node names, not derived keys.
         */
        boolean holds(String name) {
            for (int i = 0; i < n; i++) {
                if (name.equals(node[i])) {
                    return true;
                }
            }
            return false;
        }

        /**
         * top tracks the highest sphere top, py + radius.
         */
        void add(String name, double px, double py, double pz, double radius) {
            if (n >= MAX_SPHERES) {
                return;
            }
            x[n] = px;
            y[n] = py;
            z[n] = pz;
            r[n] = radius;
            node[n] = name;
            n++;
            if (py + radius > top) {
                top = py + radius;
            }
        }

        /**
         * Seals the shape after one mesh's adds and clears building so queries and readers accept
         * it; ox and oz feed only reach.
         */
        void origin(double ox, double oz) {
            // Horizontal distance from the origin to the farthest sphere edge, ignoring y.
            double reachNow = 0.0;
            for (int i = 0; i < n; i++) {
                double ddx = x[i] - ox;
                double ddz = z[i] - oz;
                double d = Math.sqrt(ddx * ddx + ddz * ddz) + r[i];
                if (d > reachNow) {
                    reachNow = d;
                }
            }
            double sx = 0.0;
            double sy = 0.0;
            double sz = 0.0;
            for (int i = 0; i < n; i++) {
                sx += x[i];
                sy += y[i];
                sz += z[i];
            }
            // With no spheres the previous centroid is kept.
            if (n > 0) {
                bx = sx / n;
                by = sy / n;
                bz = sz / n;
            }
            // Radius of a sphere around the centroid enclosing every sphere, used by clearance to
            // reject far points early.
            double reachLocal = 0.0;
            for (int i = 0; i < n; i++) {
                double ddx = x[i] - bx;
                double ddy = y[i] - by;
                double ddz = z[i] - bz;
                double d = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz) + r[i];
                if (d > reachLocal) {
                    reachLocal = d;
                }
            }
            this.bound = reachLocal;

            double cum = 0.0;
            for (int i = 0; i < n; i++) {
                cum += r[i] * r[i];
                skin[i] = cum;
            }
            nearBuilt = false;

            // The first seal of a tick eases reach toward the new value: reach 2.0 and reachNow
            // 3.0 give 2.0 + 1.0 * 0.12 = 2.12. Later seals in that tick only grow it, and a
            // non-positive reach jumps straight to reachNow.
            if (firstFold) {
                reach = reach <= 0.0 ? reachNow : reach + (reachNow - reach) * REACH_EASE;
                firstFold = false;
            } else if (reachNow > reach) {
                reach = reachNow;
            }
            // Freshness checked against STALE_MS; changing it also invalidates the key cache.
            stamp = Util.getMillis();
            building = false;
        }

        /**
         * Returns 1 when the point is clear of every sphere grown by margin, 0 when inside one
         * beyond the soft band, and a fraction inside the band; the lowest value over all spheres
         * wins. -1 means no usable shape.
         */
        public float clearance(double px, double py, double pz, double margin, double soft) {
            int last = n;
            if (last == 0 || building) {
                return -1F;
            }
            double grow = Math.max(0.0, margin);
            double reach = bound + grow;
            double bdx = px - bx;
            double bdy = py - by;
            double bdz = pz - bz;
            // grow ignores negative margins so this early reject never skips a sphere the point
            // could touch.
            if (bdx * bdx + bdy * bdy + bdz * bdz >= reach * reach) {
                return 1F;
            }
            float out = 1F;
            for (int i = 0; i < last; i++) {
                // A negative margin can shrink a sphere to nothing; it is then skipped.
                double rr = r[i] + margin;
                if (rr <= 0.0) {
                    continue;
                }
                double dx = px - x[i];
                double dy = py - y[i];
                double dz = pz - z[i];
                double d2 = dx * dx + dy * dy + dz * dz;
                if (d2 >= rr * rr) {
                    continue;
                }
                // Example: r 1, margin 0.5 and soft 0.5 give rr 1.5, band 0.5 and start 1.0, so a
                // point 1.25 away scores 0.5. Without a band any overlap scores 0.
                double band = Math.min(Math.max(0.0, soft), rr);
                double start = rr - band;
                if (band <= 0.0 || d2 <= start * start) {
                    return 0F;
                }
                float g = (float) ((Math.sqrt(d2) - start) / band);
                if (g < out) {
                    out = g;
                }
            }
            return out;
        }

        /**
         * Casts the line through p along d and returns the farthest distance at which it leaves
         * any sphere, writing the outward normal there into normalOut. d must have unit length,
         * because side subtracts along squared from the squared distance. Returns -1 when nothing
         * is crossed ahead of p or the shape is unusable.
         */
        public double extent(double px, double py, double pz, double dx, double dy, double dz, double[] normalOut) {
            int last = n;
            if (last == 0 || building) {
                return -1.0;
            }
            double best = -1.0;
            int hit = -1;
            for (int i = 0; i < last; i++) {
                double ex = x[i] - px;
                double ey = y[i] - py;
                double ez = z[i] - pz;
                double along = ex * dx + ey * dy + ez * dz;
                // Squared distance from the sphere centre to the line.
                double side = ex * ex + ey * ey + ez * ez - along * along;
                double within = r[i] * r[i] - side;
                if (within < 0.0) {
                    continue;
                }
                // along plus the half-chord is the far exit; spheres wholly behind p give a
                // negative value and never beat a real hit.
                double dist = along + Math.sqrt(within);
                if (dist > best) {
                    best = dist;
                    hit = i;
                }
            }
            if (hit < 0 || best <= 0.0) {
                return -1.0;
            }
            if (normalOut != null && normalOut.length >= 3) {
                double nx = px + dx * best - x[hit];
                double ny = py + dy * best - y[hit];
                double nz = pz + dz * best - z[hit];
                double m = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // For a zero-radius hit the exit point is the centre, so the ray direction is used
                // as the normal.
                if (m > 1.0E-9) {
                    normalOut[0] = nx / m;
                    normalOut[1] = ny / m;
                    normalOut[2] = nz / m;
                } else {
                    normalOut[0] = dx;
                    normalOut[1] = dy;
                    normalOut[2] = dz;
                }
            }
            return best;
        }

        /**
         * Writes a surface point into out[0..2] and its outward normal into out[3..5]; false means
         * out is too small, the shape is empty or building, or all radii are zero.
         */
        public boolean surface(Random rand, double[] out) {
            int last = n;
            if (out == null || out.length < 6 || last == 0 || building) {
                return false;
            }
            double total = skin[last - 1];
            if (!(total > 0.0)) {
                return false;
            }
            // Chance of a sphere is proportional to r squared, matching how surface area grows.
            for (int tries = 1; ; tries++) {
                int i = pick(skin, last, rand.nextDouble() * total);
                direction(rand, out, 3);
                out[0] = x[i] + out[3] * r[i];
                out[1] = y[i] + out[4] * r[i];
                out[2] = z[i] + out[5] * r[i];
                if (tries >= SKIN_TRIES || !buried(out[0], out[1], out[2], out[3], out[4], out[5], last, i)) {
                    return true;
                }
            }
        }

        /**
         * Finds the first index whose running sum exceeds at: sums 1, 5, 6 and at 3.2 give 1. A
         * zero-radius sphere repeats the previous sum and is never picked.
         */
        private int pick(double[] cum, int len, double at) {
            int lo = 0;
            int hi = len - 1;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (at < cum[mid]) {
                    hi = mid;
                } else {
                    lo = mid + 1;
                }
            }
            return lo;
        }

        /**
         * A surface point counts as buried when, nudged SKIN_STEP outward along its normal, it
         * lies inside another sphere.
         */
        private boolean buried(double px, double py, double pz, double nx, double ny, double nz,
                               int last, int self) {
            if (!nearBuilt) {
                buildNear(last);
            }
            double ax = px + nx * SKIN_STEP;
            double ay = py + ny * SKIN_STEP;
            double az = pz + nz * SKIN_STEP;
            int nearCount = self < last ? nearN[self] : -1;
            // Checking only the row is enough: a nudged point lies within r[self] + SKIN_STEP of
            // self's centre, so it can only be inside spheres that buildNear listed.
            if (nearCount >= 0) {
                for (int k = 0; k < nearCount; k++) {
                    int j = near[self * NEAR_CAP + k];
                    double dx = ax - x[j];
                    double dy = ay - y[j];
                    double dz = az - z[j];
                    if (dx * dx + dy * dy + dz * dz < r[j] * r[j]) {
                        return true;
                    }
                }
                return false;
            }
            for (int j = 0; j < last; j++) {
                if (j == self) {
                    continue;
                }
                double dx = ax - x[j];
                double dy = ay - y[j];
                double dz = az - z[j];
                if (dx * dx + dy * dy + dz * dz < r[j] * r[j]) {
                    return true;
                }
            }
            return false;
        }

        // A count of -1 marks a sphere with too many neighbours; buried() then scans all spheres.
        private void buildNear(int last) {
            // Compares every pair, n squared checks, once per seal on the first buried call.
            for (int s = 0; s < last; s++) {
                int k = 0;
                for (int j = 0; j < last; j++) {
                    if (j == s) {
                        continue;
                    }
                    double dx = x[s] - x[j];
                    double dy = y[s] - y[j];
                    double dz = z[s] - z[j];
                    // SKIN_STEP is included so every sphere a nudged point could land in is
                    // counted.
                    double reach = r[s] + r[j] + SKIN_STEP;
                    if (dx * dx + dy * dy + dz * dz >= reach * reach) {
                        continue;
                    }
                    if (k >= NEAR_CAP) {
                        k = -1;
                        break;
                    }
                    near[s * NEAR_CAP + k++] = j;
                }
                nearN[s] = k;
            }
            nearBuilt = true;
        }

        /**
         * cz uniform in [-1, 1] with a uniform angle around the y axis spreads directions evenly
         * over the unit sphere.
         */
        private static void direction(Random rand, double[] out, int at) {
            double cz = rand.nextDouble() * 2.0 - 1.0;
            double rr = Math.sqrt(Math.max(0.0, 1.0 - cz * cz));
            double ang = rand.nextDouble() * Math.PI * 2.0;
            out[at] = rr * Math.cos(ang);
            out[at + 1] = cz;
            out[at + 2] = rr * Math.sin(ang);
        }

        /**
         * Number of spheres in use this tick.
         */
        int n;
        /**
         * One bit per mesh index already opened this tick.
         */
        int meshMask;
        /**
         * Starts at Integer.MIN_VALUE so the first open resets the shape.
         */
        int tick = Integer.MIN_VALUE;
        long stamp;
        boolean building;
        /**
         * True from a tick reset until that tick's first seal.
         */
        boolean firstFold;
        double reach;
        /**
         * Negative infinity means no sphere has been added this tick.
         */
        double top = Double.NEGATIVE_INFINITY;
        double bx, by, bz, bound;
    }

    /**
     * How long one want call keeps an entity eligible for open.
     */
    private static final long WANT_MS = 2000;
    private static final long STALE_MS = 150;
    /**
     * Cap on LIVE; WANTED is pruned once it exceeds twice this.
     */
    private static final int MAX_BODIES = 256;
    private static final double REACH_EASE = 0.12;
    private static final double SKIN_STEP = 0.05;
    private static final int SKIN_TRIES = 6;
    private static final int NEAR_CAP = 12;

    /**
     * Sealed or building shapes by entity id.
     */
    private static final Map<Integer, Shape> LIVE = new ConcurrentHashMap<>();
    /**
     * Last want time by entity id.
     */
    private static final Map<Integer, Long> WANTED = new ConcurrentHashMap<>();

    /**
     * Expired requests are pruned only when the map exceeds 512 entries; below that they stay
     * until clearAll.
     */
    public static void want(int entityId) {
        long now = Util.getMillis();
        if (WANTED.size() > MAX_BODIES * 2) {
            WANTED.entrySet().removeIf(e -> now - e.getValue() > WANT_MS);
        }
        WANTED.put(entityId, now);
    }

    private static boolean wanted(int entityId) {
        Long at = WANTED.get(entityId);
        return at != null && Util.getMillis() - at <= WANT_MS;
    }

    /**
     * Returns null when meshIdx is outside 0..31, the entity was not wanted within WANT_MS, no
     * slot can be freed, or this mesh was already opened this tick. Meshes opened in the same tick
     * add to one body.
     */
    static Shape open(int entityId, int tick, int meshIdx) {
        if (meshIdx < 0 || meshIdx > 31) {
            return null;
        }
        if (!wanted(entityId)) {
            return null;
        }
        Shape shape = LIVE.get(entityId);
        if (shape == null) {
            if (LIVE.size() >= MAX_BODIES) {
                evict();
            }
            if (LIVE.size() >= MAX_BODIES) {
                return null;
            }
            shape = new Shape();
            LIVE.put(entityId, shape);
        }
        if (shape.tick != tick) {
            shape.tick = tick;
            for (int i = 0; i < shape.n; i++) {
                // Names are nulled so holds and buildKeys see no old names; coordinates are simply
                // overwritten by later adds.
                shape.node[i] = null;
            }
            shape.n = 0;
            shape.meshMask = 0;
            shape.top = Double.NEGATIVE_INFINITY;
            shape.firstFold = true;
        }
        int bit = 1 << meshIdx;
        if ((shape.meshMask & bit) != 0) {
            return null;
        }
        shape.meshMask |= bit;
        // Stays true until origin, so readers ignore the half-filled shape.
        shape.building = true;
        return shape;
    }

    private static void evict() {
        long now = Util.getMillis();
        // Drops sealed shapes older than STALE_MS; if still full, the single sealed shape with the
        // oldest stamp goes. Shapes being built are never evicted, so open returns null when all
        // are building.
        LIVE.entrySet().removeIf(e -> !e.getValue().building && now - e.getValue().stamp > STALE_MS);
        if (LIVE.size() < MAX_BODIES) {
            return;
        }
        Integer victim = null;
        long eldest = Long.MAX_VALUE;
        for (Map.Entry<Integer, Shape> e : LIVE.entrySet()) {
            Shape shape = e.getValue();
            if (shape.building || shape.stamp >= eldest) {
                continue;
            }
            eldest = shape.stamp;
            victim = e.getKey();
        }
        if (victim != null) {
            LIVE.remove(victim);
        }
    }

    /**
     * null when the shape is missing, building, stale or empty.
     */
    public static Shape body(int entityId) {
        Shape shape = live(entityId);
        return shape == null || shape.n == 0 ? null : shape;
    }

    /**
     * -1 when there is no shape or no positive reach yet.
     */
    public static double reach(int entityId) {
        Shape shape = live(entityId);
        return shape == null || shape.n == 0 || shape.reach <= 0.0 ? -1.0 : shape.reach;
    }

    /**
     * NaN when there is no fresh shape or it holds no sphere.
     */
    public static double top(int entityId) {
        Shape shape = live(entityId);
        return shape == null || shape.n == 0 || shape.top == Double.NEGATIVE_INFINITY ? Double.NaN : shape.top;
    }

    /**
     * Stale shapes are removed here on read as well as by evict.
     */
    private static Shape live(int entityId) {
        Shape shape = LIVE.get(entityId);
        if (shape == null || shape.building) {
            return null;
        }
        long now = Util.getMillis();
        if (now - shape.stamp > STALE_MS) {
            LIVE.remove(entityId);
            return null;
        }
        return shape;
    }

    public static void clearAll() {
        LIVE.clear();
        WANTED.clear();
    }

    private BodyVolume() {
    }
}
