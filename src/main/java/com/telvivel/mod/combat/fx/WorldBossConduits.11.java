package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Arrays;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WorldBossConduits {

    // ---- shared camera context + draw primitives -------------------------------------

    /** State every builder reads: camera position, view axes, partial ticks. */
    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        double dist(double x, double y, double z) {
            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** Alpha at a node, as f(s along the path, the node's 0–1 share). */
    private interface AlphaFn { double at(double s, double u); }
    /** Optional width scale at a node's 0–1 share. */
    private interface WidthFn { double at(double u); }

    /**
     * Wide, faint tube drawn under a lane, lifted 0.35 along the normal. Its width tapers
     * with the node share unless {@code width} is given; alpha is {@code a} times {@code alpha}.
     */
    private static void underlay(VertexConsumer b, Ctx ctx, Nodes nodes, double hw, int col,
                                 AlphaFn alpha, WidthFn width, double a) {
        // With fewer than two nodes there is no segment to draw.
        if (nodes.n < 2) return;
        Glow u = new Glow(nodes.n);
        for (int i = 0; i < nodes.n; i++) {
            double s = nodes.s(i), un = nodes.x(i);
            double[] P = nodes.p(i), nm = nodes.nrm(i);
            // The tube is lifted 0.35 along the node normal so it sits under the lane's own
            // geometry.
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
            // Each node holds 14 doubles at offset n*14. There is no capacity check, so adding
            // more than cap nodes throws.
            final int o = n * 14;
            d[o] = s; d[o + 1] = x; d[o + 2] = y; d[o + 3] = z;
            // The frame's normal, tangent and side vectors start at index 3; its first three
            // entries are not copied.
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
            // Copies nodes into a run of their own; the slice shares no storage with the source.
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
                // The 12-value layout read here is: position in 0–2, normal in 3–5, side in 9–11.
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

    /** Growable list of tube points with per-point width, colour and alpha. */
    private static final class Glow {
        private double[] p;
        private double[] w;
        private int[] cols;
        private double[] als;
        private int n;

        Glow(int cap) {
            // At least two slots are allocated so that doubling on growth never yields zero.
            int c = Math.max(2, cap);
            p = new double[c * 3];
            w = new double[c];
            cols = new int[c];
            als = new double[c];
        }

        void add(double x, double y, double z, double width, int col, double alpha) {
            // Capacity doubles once full; all four arrays grow together so indices stay aligned.
            if (n == w.length) {
                int c = n * 2;
                p = Arrays.copyOf(p, c * 3);
                w = Arrays.copyOf(w, c);
                cols = Arrays.copyOf(cols, c);
                als = Arrays.copyOf(als, c);
            }
            p[n * 3] = x;
            p[n * 3 + 1] = y;
            p[n * 3 + 2] = z;
            w[n] = width;
            cols[n] = col;
            als[n] = alpha;
            n++;
        }

        void draw(VertexConsumer b, Ctx ctx) {
            WorldBossConduits.tube(b, ctx, p, n, w, cols, als);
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
            // Tangents are central differences, falling back to one-sided ones at the two ends.
            int im = Math.max(i - 1, 0) * 3, ip = Math.min(i + 1, n - 1) * 3;
            double tx = pts[ip] - pts[im], ty = pts[ip + 1] - pts[im + 1], tz = pts[ip + 2] - pts[im + 2];
            double vx = pts[o] - cam.x, vy = pts[o + 1] - cam.y, vz = pts[o + 2] - cam.z;
            // sideways = T × V : perpendicular to the strand and to the view ray
            double kx = ty * vz - tz * vy, ky = tz * vx - tx * vz, kz = tx * vy - ty * vx;
            double kl = Math.sqrt(kx * kx + ky * ky + kz * kz);
            // When the view ray runs along the strand the cross product vanishes, so a horizontal
            // perpendicular to the tangent is used instead; the floor on kl keeps a vertical
            // strand from dividing by zero.
            if (kl < 1.0e-9) {
                kx = -tz; ky = 0; kz = tx;
                kl = Math.max(1.0e-9, Math.sqrt(kx * kx + kz * kz));
            }
            // close to the camera, narrow toward a 0.9 cap
            double wl = w[i];
            // Past 24 blocks the smooth factor is 1 and the full width stays; nearer in, the width
            // is scaled down but never below min(w, 0.9), so a width already under 0.9 is left as
            // is. Example: w = 2.0 at 4 blocks gives max(0.9, 0) = 0.9.
            wl = Math.max(Math.min(wl, 0.9), wl * smooth(4.0, 24.0, Math.sqrt(vx * vx + vy * vy + vz * vz)));
            double k = wl / 2.0 / kl;
            side[o] = kx * k; side[o + 1] = ky * k; side[o + 2] = kz * k;
        }
        for (int i = 0; i < n - 1; i++) {
            double ai = a[i], aj = a[i + 1];
            // A segment whose two ends are both nearly transparent is skipped, which also keeps it
            // from charging the quad budget.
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
        // The ribbon's side direction is horizontal and perpendicular to the camera's horizontal
        // bearing; right above or below the camera it falls back to +x.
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
        // This buffer is reused for every sample in the loop below.
        path.at(sHead, head);
        // The step is chosen once from the head's distance, so the whole tail shares one LOD.
        double st = step * lodStep(ctx.dist(head[0], head[1], head[2]));
        double lift = 0.05;
        // The count is 2 to 9 nodes; for example a tail of 6 with a step of 1.6 gives ceil(3.75) +
        // 1 = 5 nodes.
        int n = Math.min(9, Math.max(2, (int) Math.ceil(tail / st) + 1));
        Nodes streak = new Nodes(n);
        for (int i = 0; i < n; i++) {
            double s = sHead - tail * i / (n - 1);
            // Skipped samples leave gaps in i, yet each kept node's share stays i/(n - 1), so the
            // taper matches the unclipped tail.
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
        // The first guess at the size counts regular steps, kinks and the two end stops; the
        // copies below grow the array if distance LOD or kinks need more.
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
            // A kink is only taken as the next stop if it falls at least 0.15 before the regular
            // step, which keeps stops from crowding together.
            if (k < kinks.length && kinks[k] < s1 && kinks[k] < next - 0.15) next = kinks[k];
            // Stops closer than 0.15 to s1 are dropped, so the final segment ending at s1 is never
            // shorter than that.
            if (next >= s1 - 0.15) break;
            if (n + 2 > pts.length) pts = java.util.Arrays.copyOf(pts, pts.length * 2);
            pts[n++] = next;
            s = next;
        }
        // Room is always made for s1, which is then appended and the array trimmed to its length.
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
            // Doubles all five arrays together once full.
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
            // Alpha is clamped to 0–1 here; width is passed through as given.
            als[n] = (float) Math.max(0, Math.min(1, alpha));
            n++;
        }

        void sheet(VertexConsumer b, Vec3 cam) {
            if (n < 2) return;
            // Arrays are trimmed to n, since the sheet expects exact-length input.
            FxGeometry.sheet(b, cam, Arrays.copyOf(pts, n), Arrays.copyOf(sides, n),
                    Arrays.copyOf(hw, n), Arrays.copyOf(cols, n), Arrays.copyOf(als, n));
        }
    }

    // ---- budget -----------------------------------------------------------------------------

    /** Quad budget; once exhausted, further quads are refused and {@code exceeded} is set. */
    static final class Budget {
        int used;
        int limit;
        boolean exceeded;

        void reset(int cap) {
            used = 0;
            limit = cap;
            exceeded = false;
        }

        /**
         * One quad about to be emitted — true normally, false (and latching {@code exceeded})
         * once the cap is hit.
         */
        boolean take() {
            // Once used reaches limit, every further call refuses and sets exceeded, which stays
            // set until reset. A limit of 0 refuses every quad.
            if (used >= limit) {
                exceeded = true;
                return false;
            }
            used++;
            return true;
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
            // A trailing partial quad is never replayed, so a consumer that stopped mid-quad
            // cannot shift the vertex grouping.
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
            // The budget is asked once at the first vertex of every four, so a quad is kept or
            // dropped whole; all four vertices share the answer.
            if (seen % 4 == 0) drop = budget != null && !budget.take(); // per-quad accounting
            seen++;
            if (drop) return this;
            int o = verts * 7;
            if (o + 7 > v.length) v = java.util.Arrays.copyOf(v, v.length * 2);
            v[o] = x;
            v[o + 1] = y;
            v[o + 2] = z;
            // Until setColor arrives the vertex is white and fully transparent.
            v[o + 3] = 1f;
            v[o + 4] = 1f;
            v[o + 5] = 1f;
            v[o + 6] = 0f;
            verts++;
            return this;
        }

        @Override
        public VertexConsumer setColor(float r, float g, float b, float a) {
            // Colour always lands on the last kept vertex; while the current quad is dropped, or
            // before any vertex, it is ignored.
            if (drop || verts == 0) return this;
            int o = (verts - 1) * 7;
            v[o + 3] = Math.max(0f, Math.min(1f, r));
            v[o + 4] = Math.max(0f, Math.min(1f, g));
            v[o + 5] = Math.max(0f, Math.min(1f, b));
            // A NaN alpha becomes fully transparent instead of reaching the real consumer.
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
        // When the edges are equal the function becomes a step at b, avoiding a 0/0.
        if (b == a) return x >= b ? 1 : 0;
        double t = Math.min(1, Math.max(0, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static double angDist(double a, double b) {
        // Gives the unsigned angular gap in degrees, from 0 to 180; for example 350 against 10
        // gives 20.
        return Math.abs(WorldBossConduitGeometry.pyMod(a - b + 540.0, 360.0) - 180.0);
    }

    /** Blend three colour stops: c0→c1 below {@code mid}, c1→c2 above. */
    private static int lerp3(int c0, int c1, int c2, double g, double mid) {
        return g < mid ? FxGeometry.lerpColor(c0, c1, (float) (g / mid))
                : FxGeometry.lerpColor(c1, c2, (float) ((g - mid) / (1 - mid)));
    }

    /** Profile over {@code g} in 0–1: eases up over the first 0.1, then falls off to zero at 1. */
    private static double prof(double g) {
        // Equals 0.8 at g = 0 and about 0.86 at g = 0.1, then falls to 0 at g = 1; beyond 1 it
        // stays 0.
        return (0.8 + 0.2 * smooth(0, 0.10, g)) * Math.pow(Math.max(0, 1 - g), 1.4);
    }

    /** Two-beat pulse profile on phase {@code phi}. */
    private static double lubdub(double phi) {
        // Measures distance to the beat at phase 0, also taken as 1, so a phase in 0–1 wraps
        // around the main beat.
        double d1 = Math.min(Math.abs(phi), Math.abs(phi - 1.0));
        double d2 = Math.abs(phi - 0.16);
        // The second, weaker beat peaks at phase 0.16 with half the height.
        return Math.exp(-Math.pow(d1 / 0.07, 2)) + 0.5 * Math.exp(-Math.pow(d2 / 0.06, 2));
    }

    /** Deterministic cheap hash onto [0,1). */
    static double hash01(long... k) {
        long h = 0x811C9DC5L;
        // Only the low 32 bits of each key enter the hash, so keys that differ only above bit 31
        // collide.
        for (long v : k) h = (h ^ (v & 0xFFFFFFFFL)) * 0x01000193L & 0xFFFFFFFFL;
        h ^= h >>> 13;
        h = h * 0x5BD1E995L & 0xFFFFFFFFL;
        h ^= h >>> 15;
        // Keeps 24 bits, so the result lies in [0, 1) in steps of 2^-24.
        return (h & 0xFFFFFFL) / 16777216.0;
    }

    private static double vnoise(double x, long salt) {
        // Smoothly interpolates hashed values at the integers, so it equals hash01(i, salt)
        // exactly at each integer.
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
        // Within 48 blocks the multiplier is 1.0, within 96 it is 1.6, and beyond that 2.4.
        return distToCenter <= 48 ? 1.0 : (distToCenter <= 96 ? 1.6 : 2.4);
    }

    /** Periodic bright bands along arc length (period 5), shifted by phase {@code phi}. */
    private static double flowBand(double s, double phi) {
        // Peaks of 1 fall where s - phi is a multiple of 5; the 1.6 power sharpens the bands.
        return Math.pow(0.5 + 0.5 * Math.cos(2 * Math.PI * (s - phi) / 5.0), 1.6);
    }

    /** Intensity scale by health fraction. */
    private static double hpIntensity(double hp) {
        // 0.62 at zero health, climbing to 1.0.
        return 0.62 + 0.38 * clamp01(hp);
    }

    /** Gathered-energy scale by health fraction: 0.4 up to 10 %, rising to 1.0 at full health. */
    private static double hpGathered(double hp) {
        // Stays at 0.4 until 10% health, then gives about 0.72 at 55% and 1.0 at full health.
        return 0.4 + 0.6 * Math.pow(clamp01((hp - 0.10) / 0.90), 0.85);
    }

    /** Beam scale by health fraction: 0.7 floor, 1.0 at full health. */
    private static double hpBeam(double hp) {
        return 0.7 + (1.0 - 0.7) * clamp01(hp);
    }
}
