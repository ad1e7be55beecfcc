/*
 * Builds evenly resampled 3D paths for the world-boss conduits from a JSON layout and a caller's
 * air test. build first reads the ring and the nexus measures, then makes one trunk Path per
 * azimuth that some major conduit feeds, by walking that major's channel from its first trunk
 * cell. Each conduit's channel then goes through buildChannel: Walk turns the cells before the
 * collector ring into points, normals, kinds and face keys, and an arc at ring height joins them
 * to the trunk's samples. Trunks must exist before any conduit is built, because buildChannel
 * copies g.trunks and trunkFaces. Each Conduit also gets its block faces with path distances and
 * the distances where pours land.
 */
package com.telvivel.mod.combat.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * World geometry of the world-boss conduits, built from a JSON layout.
 *
 * Each conduit's channel is walked cell by cell over the tops and sides of
 * its blocks, then joined to the collector ring by an arc and continued down
 * the trunk of its azimuth. Every path is resampled evenly and tagged per
 * sample with a kind: SEAM, FLAT, POUR, CLIMB, RING or TRUNK.
 */
final class WorldBossConduitGeometry {

    /**
     * No instances; everything is reached through the static build.
     */
    private WorldBossConduitGeometry() {}

    /** Resampling step of every path. */
    static final double STEP = 0.25;

    /** How far paths sit off the face they follow. */
    static final double EPS = 0.02;

    /**
     * A polyline, evenly resampled.
     *
     * {@link #n} samples cover [0, {@link #length}] with a spacing of at most
     * the given step. The last sample is exactly at {@code length}.
     *
     * {@link #kind} runs alongside: SEAM (the start on the gem's side), FLAT
     * (across block tops), POUR (down faces), CLIMB (up faces), RING, TRUNK.
     */
    static final class Path {
        /**
         * Codes stored per sample in kind; kinks marks where adjacent samples carry different
         * codes.
         */
        static final byte SEAM = 0, FLAT = 1, POUR = 2, CLIMB = 3, RING = 4, TRUNK = 5;

        /**
         * At least 2; samples are evenly spaced, so s[i] is i * length / (n - 1).
         */
        final int n;
        final double length;
        /** The path joins its last point back to its first, and lookups wrap. */
        final boolean closed;
        /**
         * Flat arrays: sample i occupies indices i*3 to i*3+2 here and in nrm, tan and side.
         */
        final double[] p;          // n x 3
        final double[] nrm;        // n x 3, unit
        final double[] tan;        // n x 3, +s direction
        final double[] side;       // n x 3, tan x nrm
        final double[] s;          // n, distance along the path
        final byte[] kind;         // n
        /**
         * One entry per adjacent sample pair whose kinds differ, holding the later sample's
         * distance, in ascending order.
         */
        final double[] kinks;      // distances where the kind changes

        /**
         * The three input lists are copied, so appending the closing point leaves the caller's
         * lists as they were; they must have equal lengths, since kinds and normals are read at
         * each point's index.
         */
        Path(List<double[]> ptsIn, List<double[]> nrmIn, List<Byte> kindsIn,
             double step, boolean closed) {
            List<double[]> pts = new ArrayList<>(ptsIn);
            List<double[]> nrms = new ArrayList<>(nrmIn);
            List<Byte> kinds = new ArrayList<>(kindsIn);
            if (closed) {
                pts.add(pts.get(0));
                nrms.add(nrms.get(0));
                kinds.add(kinds.get(0));
            }

            // Drop adjacent duplicate points.
            List<double[]> kp = new ArrayList<>(pts.size());
            List<double[]> kn = new ArrayList<>(pts.size());
            List<Byte> kk = new ArrayList<>(pts.size());
            for (int i = 0; i < pts.size(); i++) {
                // Each point is compared with the previous input point, so in a run of equal
                // points the first one and its normal and kind are kept.
                if (i == 0 || dist(pts.get(i), pts.get(i - 1)) > 1e-6) {
                    kp.add(pts.get(i));
                    kn.add(nrms.get(i));
                    kk.add(kinds.get(i));
                }
            }
            int k = kp.size();
            // Fewer than two distinct points would give a zero length and no segment to sample.
            if (k < 2) throw new IllegalStateException(
                    "a conduit path needs two distinct points");

            // cum[i] is the distance along the input polyline at kept point i; seg[i] is the
            // length of the segment that starts there.
            double[] seg = new double[k - 1];
            double[] cum = new double[k];
            for (int i = 0; i < k - 1; i++) {
                seg[i] = dist(kp.get(i + 1), kp.get(i));
                cum[i + 1] = cum[i] + seg[i];
            }
            this.closed = closed;
            this.length = cum[k - 1];
            // spacing = length/(n-1) stays at or under step
            int r = (int) Math.ceil(this.length / step);
            this.n = Math.max(2, r + 1);
            this.s = new double[this.n];
            double stepS = this.length / (this.n - 1);
            for (int i = 0; i < this.n; i++) s[i] = i * stepS;
            s[this.n - 1] = this.length;       // exactly at the end, no fp drift

            this.p = new double[this.n * 3];
            this.nrm = new double[this.n * 3];
            this.tan = new double[this.n * 3];
            this.side = new double[this.n * 3];
            this.kind = new byte[this.n];

            for (int i = 0; i < this.n; i++) {
                // the input segment holding s
                int idx = searchRight(cum, this.s[i]) - 1;
                // At s == length, searchRight returns k, and the clamp to k - 2 keeps the last
                // segment with f = 1, landing on the final kept point.
                idx = Math.max(0, Math.min(k - 2, idx));
                // The 1e-9 floor only guards the division; kept segments are already longer than
                // 1e-6.
                double f = (this.s[i] - cum[idx]) / Math.max(seg[idx], 1e-9);
                double[] a = kp.get(idx);
                double[] b = kp.get(idx + 1);
                for (int c = 0; c < 3; c++) {
                    p[i * 3 + c] = a[c] * (1 - f) + b[c] * f;
                }
                // Normal and kind are not interpolated but taken from the nearer kept point, so
                // they switch at the middle of a segment; at f of exactly 0.5 the segment's start
                // wins.
                double[] nn = f > 0.5 ? kn.get(idx + 1) : kn.get(idx);
                // A zero-length input normal divides to a zero vector instead of failing.
                double l = Math.max(Math.sqrt(nn[0] * nn[0] + nn[1] * nn[1] + nn[2] * nn[2]), 1e-9);
                for (int c = 0; c < 3; c++) nrm[i * 3 + c] = nn[c] / l;
                kind[i] = f > 0.5 ? kk.get(idx + 1) : kk.get(idx);
            }

            // central-difference tangent, and side = tangent x normal
            for (int i = 0; i < this.n; i++) {
                double gx, gy, gz;
                // The first and last samples use one-sided differences; interior samples use the
                // neighbours on both sides.
                if (i == 0) {
                    gx = p[3] - p[0]; gy = p[4] - p[1]; gz = p[5] - p[2];
                } else if (i == this.n - 1) {
                    gx = p[i * 3] - p[i * 3 - 3];
                    gy = p[i * 3 + 1] - p[i * 3 - 2];
                    gz = p[i * 3 + 2] - p[i * 3 - 1];
                } else {
                    gx = (p[i * 3 + 3] - p[i * 3 - 3]) / 2;
                    gy = (p[i * 3 + 4] - p[i * 3 - 2]) / 2;
                    gz = (p[i * 3 + 5] - p[i * 3 - 1]) / 2;
                }
                double l = Math.max(Math.sqrt(gx * gx + gy * gy + gz * gz), 1e-9);
                tan[i * 3] = gx / l;
                tan[i * 3 + 1] = gy / l;
                tan[i * 3 + 2] = gz / l;

                double tx = tan[i * 3], ty = tan[i * 3 + 1], tz = tan[i * 3 + 2];
                double nx = nrm[i * 3], ny = nrm[i * 3 + 1], nz = nrm[i * 3 + 2];
                // Cross product of tangent and normal; where the tangent runs along the normal,
                // the 1e-9 floor leaves side as a zero vector.
                double sx = ty * nz - tz * ny, sy = tz * nx - tx * nz, sz = tx * ny - ty * nx;
                double sl = Math.max(Math.sqrt(sx * sx + sy * sy + sz * sz), 1e-9);
                side[i * 3] = sx / sl;
                side[i * 3 + 1] = sy / sl;
                side[i * 3 + 2] = sz / sl;
            }

            // Two passes: count the changes to size the array, then fill it.
            int nk = 0;
            for (int i = 1; i < this.n; i++) if (kind[i] != kind[i - 1]) nk++;
            kinks = new double[nk];
            int j = 0;
            for (int i = 1; i < this.n; i++) {
                if (kind[i] != kind[i - 1]) kinks[j++] = s[i];
            }
        }

        /** sv is a distance along the path, clamped; wraps when the path closes.
         *  {@code o} is 12 doubles: pos(3), normal(3), tangent(3), side(3). */
        void at(double sv, double[] o) {
            // On a closed path pyMod folds any distance, negative ones included, into [0, length)
            // before the clamp.
            if (closed) sv = pyMod(sv, length);
            sv = Math.min(Math.max(sv, 0.0), length);
            // u is a fractional sample index, which works only because samples are evenly spaced.
            double u = sv / length * (n - 1);
            // Capping at n - 2 keeps sample i + 1 in range; sv == length gives i = n - 2 and f =
            // 1.
            int i = Math.min((int) u, n - 2);
            double f = u - i;
            int a = i * 3, b = a + 3;
            o[0] = p[a] * (1 - f) + p[b] * f;
            o[1] = p[a + 1] * (1 - f) + p[b + 1] * f;
            o[2] = p[a + 2] * (1 - f) + p[b + 2] * f;
            // Position is interpolated, but normal and side come from the nearer sample and
            // tangent from the lower one; for n = 5, length = 1 and sv = 0.6, u = 2.4, so i = 2, f
            // = 0.4 and the normal is sample 2's.
            int j = (f < 0.5 ? i : i + 1) * 3;
            o[3] = nrm[j]; o[4] = nrm[j + 1]; o[5] = nrm[j + 2];
            o[6] = tan[a]; o[7] = tan[a + 1]; o[8] = tan[a + 2];
            o[9] = side[j]; o[10] = side[j + 1]; o[11] = side[j + 2];
        }

        /**
         * Returns the kind of the nearest sample; Math.rint rounds halves to even, so u = 2.5
         * picks sample 2 and u = 3.5 picks sample 4.
         */
        byte kindAt(double sv) {
            if (closed) sv = pyMod(sv, length);
            double u = Math.min(Math.max(sv, 0.0), length) / length * (n - 1);
            return kind[Math.min((int) Math.rint(u), n - 1)];
        }

        /**
         * Upper-bound binary search: returns the first index whose value is greater than v, or
         * a.length; a must be ascending, which cum always is.
         */
        private static int searchRight(double[] a, double v) {
            int lo = 0, hi = a.length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (a[mid] <= v) lo = mid + 1; else hi = mid;
            }
            return lo;
        }
    }

    /**
     * One conduit: the layout values are fixed in the constructor, and the path fields below are
     * filled once by buildChannel.
     */
    static final class Conduit {
        final String name;
        final double azimuth;
        final boolean major;
        /**
         * The x and z of the layout's base_center, elements 0 and 2.
         */
        final double baseX, baseZ;
        final int[] goldBands;
        /** The path's start, on the gem's inward face. */
        final double gemX, gemY, gemZ;
        /**
         * The inward direction's x and z, taken from the two integers of the layout's inward
         * array.
         */
        final double gemNx, gemNz;
        /** Upper channel up to its first collector-ring cell, then the shorter
         *  ring arc, then the trunk it meets. */
        Path path;
        double seamEnd;        // distance where the SEAM kind ends
        double ringEntry;      // distance where the ring arc starts
        double entryAz;        // azimuth of the first collector-ring cell
        double junction;       // distance where the path meets its trunk
        /**
         * Equal to path.length.
         */
        double length;
        /**
         * The trunk's azimuth, not its index in Geometry.trunks; Geometry.trunkIndex converts it.
         */
        int trunk;
        /**
         * d of exactly zero also yields -1.
         */
        double trunkDir;       // +1/-1: the way the arc bends to the trunk

        /** Block faces along the path. */
        int faceCount;
        /**
         * Corners sit inset 0.05 from the block edges and EPS off the face.
         */
        float[] faceCorners;    // 12 per face: 4 corners of x,y,z
        /**
         * Each corner's distance along the path: faceS plus the corner's offset from the face
         * centre, projected onto the path tangent there.
         */
        float[] faceCornerS;    // 4 per face
        /**
         * The distance of the path sample nearest the face centre.
         */
        float[] faceS;
        int[] faceCell;         // x,y,z, nx,ny,nz per face
        /**
         * One zero byte per face at build time.
         */
        byte[] faceState;
        /**
         * Ascending, since it is filled by one forward scan of the samples.
         */
        double[] feet;          // distances where a pour lands on a surface

        Conduit(String name, double azimuth, boolean major, double baseX, double baseZ,
                int[] goldBands, double gemX, double gemY, double gemZ, double gemNx, double gemNz) {
            this.name = name;
            this.azimuth = azimuth;
            this.major = major;
            this.baseX = baseX;
            this.baseZ = baseZ;
            this.goldBands = goldBands;
            this.gemX = gemX; this.gemY = gemY; this.gemZ = gemZ;
            this.gemNx = gemNx; this.gemNz = gemNz;
        }
    }

    /**
     * All conduits, the trunks they feed, and the ring and nexus measures.
     */
    static final class Geometry {
        /**
         * Kept in the layout's conduit order.
         */
        final List<Conduit> conduits = new ArrayList<>();
        final Map<String, Conduit> byName = new HashMap<>();
        /** Azimuth of each trunk, index-aligned with {@link #trunks}. */
        int[] trunkAz;
        Path[] trunks;
        double ringR;           // mean radius of the collector ring
        /**
         * Only the first ring cell's height is used, so the whole ring is taken to be level.
         */
        double ringY;           // first ring cell's y + 1 + EPS
        double nexusR;          // mean radius of the trunk ends
        /**
         * The dais top_y plus EPS.
         */
        double nexusY;
        /**
         * build replaces these with the centre of the dais centre block, its coordinates plus 0.5.
         */
        double axisX = 0.5, axisZ = 0.5;

        /**
         * Linear search; -1 means no trunk has that azimuth, which buildChannel rejects.
         */
        int trunkIndex(int az) {
            for (int i = 0; i < trunkAz.length; i++) if (trunkAz[i] == az) return i;
            return -1;
        }

        /** The point at radius r and azimuth az around the axis, at height y. */
        double[] atAz(double r, double az, double y) {
            // Azimuth 0 points to +z and 90 to +x; r = 2 at az = 90 gives (axisX + 2, y, axisZ).
            double a = Math.toRadians(az);
            return new double[]{axisX + r * Math.sin(a), y, axisZ + r * Math.cos(a)};
        }
    }

    // ------------------------------------------------------------------
    // The walk
    // ------------------------------------------------------------------

    interface AirTest {
        boolean air(int x, int y, int z);
    }

    /**
     * Record equality lets cells act as keys of hash sets.
     */
    private record Cell(int x, int y, int z) { }

    /**
     * A cell plus the unit normal of one of its faces: (0,1,0) for a top, ny = 0 for a side;
     * cell() drops the normal so faces can be filtered by cell sets.
     */
    private record FaceKey(int x, int y, int z, int nx, int ny, int nz) {
        Cell cell() { return new Cell(x, y, z); }
    }

    /**
     * Builds three parallel lists, one entry per top or side call, plus the faces touched,
     * deduplicated and kept in first-touch order.
     */
    private static final class Walk {
        final List<double[]> pts = new ArrayList<>();
        final List<double[]> nrm = new ArrayList<>();
        final List<Byte> kinds = new ArrayList<>();
        final LinkedHashSet<FaceKey> faces = new LinkedHashSet<>();

        /**
         * The point sits at the centre of the cell's top face, lifted EPS; the top face is always
         * recorded.
         */
        void top(int[] c, byte kind) {
            faces.add(new FaceKey(c[0], c[1], c[2], 0, 1, 0));
            pts.add(new double[]{c[0] + 0.5, c[1] + 1 + EPS, c[2] + 0.5});
            nrm.add(new double[]{0, 1, 0});
            kinds.add(kind);
        }

        /**
         * n is an (x, z) direction; a NaN y places the point at mid height and records that side
         * face, while an explicit y only adds a point and leaves any face to the caller.
         */
        void side(int[] c, int[] n, double y, byte kind) {
            if (Double.isNaN(y)) faces.add(new FaceKey(c[0], c[1], c[2], n[0], 0, n[1]));
            double yy = Double.isNaN(y) ? c[1] + 0.5 : y;
            pts.add(new double[]{c[0] + 0.5 + n[0] * (0.5 + EPS), yy, c[2] + 0.5 + n[1] * (0.5 + EPS)});
            nrm.add(new double[]{n[0], 0, n[1]});
            kinds.add(kind);
        }

        /**
         * Never called on an empty walk, since walk adds its first point before any step.
         */
        byte last() { return kinds.get(kinds.size() - 1); }

        /** Walks the cells, starting on the top face when {@code startSide} is
         *  null and on that side face otherwise. */
        void walk(List<int[]> cells, int[] startSide, AirTest air) {
            // onTop and n hold the walk's state: on a top face, or on side face n; n is set before
            // onTop ever turns false.
            boolean onTop = startSide == null;
            int[] n = startSide;
            if (onTop) top(cells.get(0), Path.FLAT);
            else side(cells.get(0), n, Double.NaN, Path.SEAM);
            int count = cells.size();

            // Each step is classified by the cell delta between consecutive cells, and every
            // branch leaves onTop and n matching the face the walk is on.
            for (int i = 0; i < count - 1; i++) {
                int[] a = cells.get(i), b = cells.get(i + 1);
                int dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];

                if (onTop) {
                    if (dy == 0) {
                        top(b, Path.FLAT);
                    } else if (dx == 0 && dz == 0 && dy < 0) {
                        // straight drop: pour down the side where the walk
                        // goes on next, or the opposite one if that is not air
                        int[] h = lookH(cells, i + 1, 1);
                        if (h == null) throw new IllegalStateException(
                                "a drop with no way on at " + Arrays.toString(a));
                        // The pour uses side h when the block beside a in that direction is air,
                        // and the opposite side otherwise.
                        int[] nn = air.air(a[0] + h[0], a[1], a[2] + h[1]) ? h : new int[]{-h[0], -h[1]};
                        // Point at the top edge of a's side, then a's face, then b's mid-height
                        // side point; the walk then stays on that side.
                        side(a, nn, a[1] + 1 + EPS, Path.POUR);
                        faces.add(new FaceKey(a[0], a[1], a[2], nn[0], 0, nn[1]));
                        side(b, nn, Double.NaN, Path.POUR);
                        n = nn;
                        onTop = false;
                    } else if (dy < 0) {
                        // step down: pour off the side toward the next cell
                        int[] nn = {Integer.signum(dx), Integer.signum(dz)};
                        side(a, nn, a[1] + 1 + EPS, Path.POUR);
                        faces.add(new FaceKey(a[0], a[1], a[2], nn[0], 0, nn[1]));
                        side(a, nn, a[1] + EPS, Path.POUR);
                        top(b, Path.FLAT);
                    } else if (dy > 0 && !(dx == 0 && dz == 0)) {
                        // step up: climb the facing side of the next cell
                        int[] nn = {-Integer.signum(dx), -Integer.signum(dz)};
                        side(b, nn, b[1] + EPS, Path.CLIMB);
                        faces.add(new FaceKey(b[0], b[1], b[2], nn[0], 0, nn[1]));
                        // If the next cell sits directly above b, the column goes on and the walk
                        // stays on the side; otherwise it climbs over b's top edge onto its top.
                        if (i + 2 < count && same(cells.get(i + 2), b[0], b[1] + 1, b[2])) {
                            // the column continues: stay on this side
                            n = nn;
                            onTop = false;
                            side(b, nn, Double.NaN, Path.CLIMB);
                        } else {
                            side(b, nn, b[1] + 1 + EPS, Path.CLIMB);
                            top(b, Path.FLAT);
                        }
                    } else {
                        throw new IllegalStateException(
                                "unhandled step from a top " + Arrays.toString(a) + " " + Arrays.toString(b));
                    }
                } else {
                    if (dx == 0 && dz == 0) {
                        // A walk that starts on the gem's side keeps SEAM until it first leaves
                        // that face; after that, vertical moves are CLIMB going up and POUR going
                        // down.
                        byte k = last() == Path.SEAM ? Path.SEAM
                                : dy > 0 ? Path.CLIMB : Path.POUR;
                        side(b, n, Double.NaN, k);
                        // The next cell is higher in the same column, by any amount.
                        boolean climbsOn = i + 2 < count && cells.get(i + 2)[1] > b[1]
                                && cells.get(i + 2)[0] == b[0] && cells.get(i + 2)[2] == b[2];
                        // At the top of a climbing column, go over the top edge onto b's top; a
                        // side that moves down just stays on the side.
                        if (dy > 0 && !climbsOn) {
                            side(b, n, b[1] + 1 + EPS, Path.CLIMB);
                            top(b, Path.FLAT);
                            onTop = true;
                        }
                    } else if (dy < 0) {
                        // Leaving a side downward and sideways: down to the bottom edge of a, then
                        // onto b's top.
                        byte k = last() == Path.SEAM ? Path.SEAM : Path.POUR;
                        side(a, n, a[1] + EPS, k);
                        top(b, Path.FLAT);
                        onTop = true;
                    } else if (dy == 0) {
                        // level step off a side: climb onto the top and go on
                        side(a, n, a[1] + 1 + EPS, Path.CLIMB);
                        // a's top is added before b's, so a's top face is recorded too.
                        top(a, Path.FLAT);
                        top(b, Path.FLAT);
                        onTop = true;
                    } else {
                        throw new IllegalStateException(
                                "unhandled step from a side " + Arrays.toString(a) + " " + Arrays.toString(b));
                    }
                }
            }
        }

        private static int[] lookH(List<int[]> cells, int i, int d) {
            // Scans pairs from index i in direction d and returns the sign of the first horizontal
            // move, or null if the list ends first; multiplying by d makes the result point in the
            // scan direction.
            for (int j = i; j + d >= 0 && j + d < cells.size(); j += d) {
                int[] a = cells.get(j), b = cells.get(j + d);
                int dx = (b[0] - a[0]) * d, dz = (b[2] - a[2]) * d;
                if (dx != 0 || dz != 0) return new int[]{Integer.signum(dx), Integer.signum(dz)};
            }
            return null;
        }

        private static boolean same(int[] c, int x, int y, int z) {
            return c[0] == x && c[1] == y && c[2] == z;
        }
    }

    // ------------------------------------------------------------------
    // Build
    // ------------------------------------------------------------------

    static Geometry build(JsonObject layout, AirTest air) {
        // The layout must hold conduits, channels, channel_meta, trunks, dais and
        // collector_ring.blocks; a dais without center falls back to 0, 0. Trunks are built before
        // conduits because buildChannel reads them.
        Geometry g = new Geometry();
        JsonObject conduits = layout.getAsJsonObject("conduits");
        JsonObject channels = layout.getAsJsonObject("channels");
        JsonObject meta = layout.getAsJsonObject("channel_meta");
        JsonObject trunksJ = layout.getAsJsonObject("trunks");
        JsonObject dais = layout.getAsJsonObject("dais");
        JsonArray ringCells = layout.getAsJsonObject("collector_ring").getAsJsonArray("blocks");
        JsonArray center = dais.getAsJsonArray("center");
        double cx = center != null ? center.get(0).getAsDouble() : 0;
        double cz = center != null ? center.get(2).getAsDouble() : 0;
        g.axisX = cx + 0.5;
        g.axisZ = cz + 0.5;

        Set<Cell> ringSet = new HashSet<>();
        double sumR = 0;
        int firstRingY = 0;
        // ringR averages the horizontal distance of the raw cell coordinates from the raw centre;
        // both lack the +0.5, so the shifts cancel. An empty block list makes ringR NaN.
        for (int i = 0; i < ringCells.size(); i++) {
            int[] c = cell(ringCells.get(i));
            if (i == 0) firstRingY = c[1];
            ringSet.add(new Cell(c[0], c[1], c[2]));
            sumR += Math.hypot(c[0] - cx, c[2] - cz);
        }
        g.ringR = sumR / ringCells.size();
        g.ringY = firstRingY + 1 + EPS;

        // trunks: one per azimuth that a major conduit feeds; the first such
        // major in layout order owns it
        List<Integer> azList = new ArrayList<>();
        Map<Integer, List<int[]>> trunkCells = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : trunksJ.entrySet()) {
            // Azimuth keys are parsed as numbers and cut to int, so "90.0" becomes 90 and "45.7"
            // becomes 45.
            int az = (int) Double.parseDouble(e.getKey());
            List<int[]> cells = new ArrayList<>();
            for (JsonElement c : e.getValue().getAsJsonArray()) cells.add(cell(c));
            trunkCells.put(az, cells);
            azList.add(az);
        }
        Map<Integer, String> majorOf = new LinkedHashMap<>();
        // For each trunk azimuth in the layout's order, the first major conduit in conduit order
        // whose trunk_azimuth matches owns it; azimuths with no such major get no trunk.
        for (int az : azList) {
            for (Map.Entry<String, JsonElement> e : conduits.entrySet()) {
                JsonObject c = e.getValue().getAsJsonObject();
                if (!c.has("major") || !c.get("major").getAsBoolean()) continue;
                int t = (int) meta.getAsJsonObject(e.getKey()).get("trunk_azimuth").getAsDouble();
                if (t == az) {
                    majorOf.put(az, e.getKey());
                    break;
                }
            }
        }
        // trunkAz follows the trunks order, minus azimuths that no major feeds.
        g.trunkAz = majorOf.keySet().stream().mapToInt(Integer::intValue).toArray();
        // nexusR averages the horizontal distance of each owning major's last channel cell from
        // the centre.
        double sumN = 0;
        for (int az : g.trunkAz) {
            JsonArray ch = channels.getAsJsonArray(majorOf.get(az));
            int[] last = cell(ch.get(ch.size() - 1));
            sumN += Math.hypot(last[0] - cx, last[2] - cz);
        }
        if (g.trunkAz.length == 0) {
            throw new IllegalStateException("the layout names no trunks");
        }
        g.nexusR = sumN / g.trunkAz.length;
        g.nexusY = dais.get("top_y").getAsDouble() + EPS;

        // trunk walks: each major's channel from its first trunk cell on
        g.trunks = new Path[g.trunkAz.length];
        List<List<FaceKey>> trunkFaces = new ArrayList<>();
        for (int i = 0; i < g.trunkAz.length; i++) {
            int az = g.trunkAz[i];
            String major = majorOf.get(az);
            // Spurs are removed before searching, so the trunk starts at the first trunk cell that
            // remains.
            List<int[]> ch = despur(cells(channels.getAsJsonArray(major)));
            Set<Cell> tset = cellSet(trunkCells.get(az));
            int first = -1;
            for (int k = 0; k < ch.size(); k++) {
                if (tset.contains(new Cell(ch.get(k)[0], ch.get(k)[1], ch.get(k)[2]))) {
                    first = k;
                    break;
                }
            }
            if (first < 0) throw new IllegalStateException("trunk " + az + " never meets its channel");
            List<int[]> tcells = ch.subList(first, ch.size());
            Walk w = new Walk();
            // Trunk walks start on the top face, so they contain no SEAM.
            w.walk(tcells, null, air);
            Set<Cell> own = cellSet(tcells);
            List<FaceKey> tf = new ArrayList<>();
            // Keeps the faces whose cell lies in the walked trunk cells; every conduit on this
            // trunk later appends them.
            for (FaceKey f : w.faces) if (own.contains(f.cell())) tf.add(f);
            trunkFaces.add(tf);

            List<Byte> kinds = new ArrayList<>();
            // FLAT becomes TRUNK, while POUR and CLIMB keep their codes, so feet can still be
            // found on trunks.
            for (byte k : w.kinds) kinds.add(k == Path.FLAT ? Path.TRUNK : k);
            List<double[]> pts = new ArrayList<>(w.pts);
            List<double[]> nrm = new ArrayList<>(w.nrm);
            // the trunk starts on the ring at its azimuth
            pts.add(0, g.atAz(g.ringR, az, g.ringY));
            nrm.add(0, new double[]{0, 1, 0});
            // Sample 0 of every trunk is this ring point, which buildChannel skips because its arc
            // already ends there.
            kinds.add(0, Path.TRUNK);
            // Only positions are smoothed, with a window of 7; normals and kinds stay
            // index-aligned.
            g.trunks[i] = new Path(smoothRuns(pts, kinds, 7), nrm, kinds, STEP, false);
        }

        // the conduits
        for (Map.Entry<String, JsonElement> e : conduits.entrySet()) {
            String t = e.getKey();
            JsonObject c = e.getValue().getAsJsonObject();
            JsonArray gem = c.getAsJsonArray("gem");
            int[] g0 = cell(gem.get(0));
            // The lowest and highest gem y, used to centre the path start vertically.
            int gemLo = Integer.MAX_VALUE, gemHi = Integer.MIN_VALUE;
            Set<Cell> gemCells = new HashSet<>();
            for (JsonElement ge : gem) {
                int[] gc = cell(ge);
                gemLo = Math.min(gemLo, gc[1]);
                gemHi = Math.max(gemHi, gc[1]);
                gemCells.add(new Cell(gc[0], gc[1], gc[2]));
            }
            // The midpoint between the bottom of the lowest gem block and the top of the highest;
            // gem y from 10 to 12 gives (10 + 12 + 1) / 2 = 11.5.
            double gemMid = (gemLo + gemHi + 1) / 2.0;
            JsonArray inward = c.getAsJsonArray("inward");
            int[] in = {inward.get(0).getAsInt(), inward.get(1).getAsInt()};
            JsonArray base = c.getAsJsonArray("base_center");
            JsonArray bands = c.getAsJsonArray("gold_bands");
            int[] gold = new int[bands.size()];
            for (int i = 0; i < gold.length; i++) gold[i] = bands.get(i).getAsInt();

            // The gem point sits on the inward face of the first gem cell, EPS off it, at gemMid.
            Conduit cd = new Conduit(t, c.get("azimuth").getAsDouble(),
                    c.has("major") && c.get("major").getAsBoolean(),
                    base.get(0).getAsDouble(), base.get(2).getAsDouble(), gold,
                    g0[0] + 0.5 + in[0] * (0.5 + EPS), gemMid,
                    g0[2] + 0.5 + in[1] * (0.5 + EPS), in[0], in[1]);
            // trunk_azimuth is cut to int the same way as the trunk keys, so the two must match
            // after truncation.
            buildChannel(g, cd, channels.getAsJsonArray(t),
                    (int) meta.getAsJsonObject(t).get("trunk_azimuth").getAsDouble(),
                    in, gemMid, gemCells, ringSet, trunkCells, trunkFaces, air);
            g.conduits.add(cd);
            g.byName.put(t, cd);
        }
        return g;
    }

    private static void buildChannel(Geometry g, Conduit cd, JsonArray raw, int kTrunk, int[] inward,
                                     double gemMid, Set<Cell> gemCells, Set<Cell> ringSet,
                                     Map<Integer, List<int[]>> trunkCells, List<List<FaceKey>> trunkFaces,
                                     AirTest air) {
        // Throws when the conduit's trunk azimuth has no trunk, including one that no major feeds.
        int ti = g.trunkIndex(kTrunk);
        if (ti < 0) throw new IllegalStateException(
                cd.name + " feeds an unknown trunk " + kTrunk);

        List<int[]> cells = despur(cells(raw));
        // the first collector-ring cell ends the upper approach
        int rFirst = -1;
        for (int i = 0; i < cells.size(); i++) {
            if (ringSet.contains(new Cell(cells.get(i)[0], cells.get(i)[1], cells.get(i)[2]))) {
                rFirst = i;
                break;
            }
        }
        // At least one cell must come before the ring, or there is no upper run to walk.
        if (rFirst < 1) throw new IllegalStateException(
                cd.name + " never reaches the collector ring");
        // the first own trunk cell after the ring
        Set<Cell> tset = cellSet(trunkCells.get(kTrunk));
        int tFirst = -1;
        // The search starts after the ring entry, so trunk cells before the ring do not count.
        for (int i = rFirst + 1; i < cells.size(); i++) {
            if (tset.contains(new Cell(cells.get(i)[0], cells.get(i)[1], cells.get(i)[2]))) {
                tFirst = i;
                break;
            }
        }
        if (tFirst < 0) throw new IllegalStateException(
                cd.name + " never reaches its trunk");

        List<int[]> upper = cells.subList(0, rFirst);
        Walk w = new Walk();
        // The walk includes the ring cell, so the step onto the ring is walked, and it starts on
        // the inward side face as SEAM.
        w.walk(cells.subList(0, rFirst + 1), inward, air);
        Set<Cell> upperSet = cellSet(upper);
        LinkedHashSet<FaceKey> faces = new LinkedHashSet<>();
        for (FaceKey f : w.faces) {
            // Faces are kept only on upper cells that are not gem cells, which leaves out the ring
            // cell and the gem.
            if (upperSet.contains(f.cell()) && !gemCells.contains(f.cell())) faces.add(f);
        }
        // top faces of the cells between the ring entry and the trunk
        for (int i = rFirst; i < tFirst; i++) {
            int[] c = cells.get(i);
            faces.add(new FaceKey(c[0], c[1], c[2], 0, 1, 0));
        }
        // Trunk faces shared with other conduits are appended; duplicates are dropped and
        // first-insertion order is kept.
        faces.addAll(trunkFaces.get(ti));

        List<double[]> pts = new ArrayList<>(w.pts);
        List<double[]> nrm = new ArrayList<>(w.nrm);
        List<Byte> kinds = new ArrayList<>(w.kinds);
        // start at the gem's mid height; the ring cell's point gives way to the arc
        double[] start = pts.get(0).clone();
        start[1] = gemMid;
        pts.set(0, start);
        // The final walk point, on the ring cell, is dropped together with its normal and kind;
        // the arc starts in its place.
        pts.remove(pts.size() - 1);
        nrm.remove(nrm.size() - 1);
        kinds.remove(kinds.size() - 1);

        // the shorter arc from the entry cell's azimuth to the trunk's azimuth,
        // at ring height
        int[] rc = cells.get(rFirst);
        // atan2 of x over z matches atAz's sin-on-x, cos-on-z convention; pyMod puts the result in
        // [0, 360).
        double entryAz = pyMod(Math.toDegrees(Math.atan2(rc[0] + 0.5 - g.axisX, rc[2] + 0.5 - g.axisZ)), 360.0);
        // The signed shortest turn, in [-180, 180): entryAz 350 and trunk 10 give 200 mod 360 -
        // 180 = +20; entryAz 10 and trunk 350 give -20; an exact half turn gives -180.
        double d = pyMod(kTrunk - entryAz + 540.0, 360.0) - 180.0;
        // About one arc point per 2 degrees and at least 2: d = 20 gives 11 points, and d = 0
        // gives 2 equal points that Path collapses.
        int nArc = Math.max(2, (int) (Math.abs(d) / 2.0) + 1);
        List<double[]> ringPts = new ArrayList<>();
        for (int i = 0; i < nArc; i++) {
            ringPts.add(g.atAz(g.ringR, entryAz + d * i / (nArc - 1), g.ringY));
        }

        // smooth the upper run on its own, then append the arc and the trunk
        pts = smoothRuns(pts, kinds, 5);
        // Built to measure the upper run's length, which equals the length of its deduplicated
        // polyline.
        Path upperPath = new Path(pts, nrm, kinds, STEP, false);
        // ringEntry adds the straight gap from the last upper point to the arc's first point.
        double ringEntry = upperPath.length + dist(ringPts.get(0), pts.get(pts.size() - 1));
        // Adds the circle length of the turn, |d| in radians times ringR; d = 20 and ringR = 6 add
        // about 2.09.
        double junction = ringEntry + Math.abs(Math.toRadians(d)) * g.ringR;

        Path trunk = g.trunks[ti];
        List<double[]> allP = new ArrayList<>(pts);
        List<double[]> allN = new ArrayList<>(nrm);
        List<Byte> allK = new ArrayList<>(kinds);
        for (double[] q : ringPts) {
            allP.add(q);
            allN.add(new double[]{0, 1, 0});
            allK.add(Path.RING);
        }
        for (int i = 1; i < trunk.n; i++) {   // skip the trunk's start, where the arc ends
            allP.add(new double[]{trunk.p[i * 3], trunk.p[i * 3 + 1], trunk.p[i * 3 + 2]});
            allN.add(new double[]{trunk.nrm[i * 3], trunk.nrm[i * 3 + 1], trunk.nrm[i * 3 + 2]});
            allK.add(trunk.kind[i]);
        }
        Path path = new Path(allP, allN, allK, STEP, false);
        // The distance of the first sample that is not SEAM; if every sample were SEAM it would
        // stay at s[0], which is 0.
        double seamEnd = path.s[0];
        for (int i = 0; i < path.n; i++) {
            if (path.kind[i] != Path.SEAM) {
                seamEnd = path.s[i];
                break;
            }
        }

        cd.path = path;
        cd.seamEnd = seamEnd;
        cd.ringEntry = ringEntry;
        cd.entryAz = entryAz;
        cd.junction = junction;
        cd.trunk = kTrunk;
        cd.trunkDir = d > 0 ? 1 : -1;
        cd.length = path.length;

        // faces: each takes the path distance of the nearest path sample
        int nf = faces.size();
        cd.faceCount = nf;
        cd.faceCorners = new float[nf * 12];
        cd.faceCornerS = new float[nf * 4];
        cd.faceS = new float[nf];
        cd.faceCell = new int[nf * 6];
        cd.faceState = new byte[nf];
        double[] at = new double[12];
        int f = 0;
        for (FaceKey k : faces) {
            // The face centre, pushed 0.5 + EPS out along the face normal.
            double fx = k.x() + 0.5 + k.nx() * (0.5 + EPS);
            double fy = k.y() + 0.5 + k.ny() * (0.5 + EPS);
            double fz = k.z() + 0.5 + k.nz() * (0.5 + EPS);
            int best = 0;
            double bestD = Double.MAX_VALUE;
            // Brute-force nearest sample; on ties the earliest sample wins.
            for (int i = 0; i < path.n; i++) {
                double dx = path.p[i * 3] - fx, dy = path.p[i * 3 + 1] - fy, dz = path.p[i * 3 + 2] - fz;
                double dd = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dd < bestD) {
                    bestD = dd;
                    best = i;
                }
            }
            double sf = path.s[best];
            double[] q = faceCorners(k);
            // The mean of the four corners is the face centre at the lifted height.
            double mx = 0, my = 0, mz = 0;
            for (int c = 0; c < 4; c++) {
                mx += q[c * 3];
                my += q[c * 3 + 1];
                mz += q[c * 3 + 2];
            }
            mx /= 4; my /= 4; mz /= 4;
            // Only the tangent, at[6] to at[8], is used below.
            path.at(sf, at);
            for (int c = 0; c < 4; c++) {
                cd.faceCorners[f * 12 + c * 3] = (float) q[c * 3];
                cd.faceCorners[f * 12 + c * 3 + 1] = (float) q[c * 3 + 1];
                cd.faceCorners[f * 12 + c * 3 + 2] = (float) q[c * 3 + 2];
                // A top face with tangent +x has a corner at x + 0.05 and a centre at x + 0.5, so
                // that corner gets sf - 0.45.
                cd.faceCornerS[f * 4 + c] = (float) (sf + (q[c * 3] - mx) * at[6]
                        + (q[c * 3 + 1] - my) * at[7] + (q[c * 3 + 2] - mz) * at[8]);
            }
            cd.faceS[f] = (float) sf;
            // Six ints per face: cell x, y, z, then normal x, y, z.
            int o5 = f * 6;
            cd.faceCell[o5] = k.x();
            cd.faceCell[o5 + 1] = k.y();
            cd.faceCell[o5 + 2] = k.z();
            cd.faceCell[o5 + 3] = k.nx();
            cd.faceCell[o5 + 4] = k.ny();
            cd.faceCell[o5 + 5] = k.nz();
            f++;
        }

        // feet: where a pour stops and a surface kind takes over
        List<Double> feet = new ArrayList<>();
        // A foot is the first sample after POUR that is FLAT, RING or TRUNK; POUR going straight
        // into CLIMB gives none.
        for (int i = 1; i < path.n; i++) {
            byte a = path.kind[i - 1], b = path.kind[i];
            if (a == Path.POUR && (b == Path.FLAT || b == Path.RING || b == Path.TRUNK)) {
                feet.add(path.s[i]);
            }
        }
        cd.feet = feet.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static double[] faceCorners(FaceKey k) {
        // Corners are inset e from the block edges and lifted EPS off the face; ny of 1 picks a
        // top face, a nonzero nx an x face, and anything else a z face.
        double e = 0.05, lift = EPS;
        int x = k.x(), y = k.y(), z = k.z();
        if (k.ny() == 1) {
            double yy = y + 1 + lift;
            return new double[]{
                    x + e, yy, z + e, x + 1 - e, yy, z + e,
                    x + 1 - e, yy, z + 1 - e, x + e, yy, z + 1 - e};
        } else if (k.nx() != 0) {
            // A face on the negative side sits at x - lift, a positive one at x + 1 + lift.
            double xx = x + (k.nx() > 0 ? 1.0 + lift : -lift);
            return new double[]{
                    xx, y + e, z + e, xx, y + e, z + 1 - e,
                    xx, y + 1 - e, z + 1 - e, xx, y + 1 - e, z + e};
        } else {
            double zz = z + (k.nz() > 0 ? 1.0 + lift : -lift);
            return new double[]{
                    x + e, y + e, zz, x + 1 - e, y + e, zz,
                    x + 1 - e, y + 1 - e, zz, x + e, y + 1 - e, zz};
        }
    }

    /** Moving-average smoothing of the interior points of every level run of
     *  FLAT, RING or TRUNK points; run endpoints stay where they are. */
    private static List<double[]> smoothRuns(List<double[]> pts, List<Byte> kinds, int window) {
        // Returns a new list of the same size and order, with every point cloned.
        int n = pts.size();
        List<double[]> out = new ArrayList<>(n);
        for (double[] p : pts) out.add(p.clone());
        int i = 0;
        while (i < n) {
            byte k = kinds.get(i);
            if (k != Path.FLAT && k != Path.RING && k != Path.TRUNK) {
                i++;
                continue;
            }
            int j = i;
            // A run is consecutive points of the same kind whose y stays within 1e-6 of the run's
            // first point.
            while (j + 1 < n && kinds.get(j + 1) == k
                    && Math.abs(pts.get(j + 1)[1] - pts.get(i)[1]) < 1e-6) {
                j++;
            }
            int m = j - i + 1;
            // Runs shorter than 4 points are left as they are.
            if (m >= 4) {
                // With window 5, a run of 6 uses 3 and a run of 7 uses 5.
                int w = m >= window + 2 ? window : 3;   // short runs use a window of 3
                int h = w / 2;
                for (int q = 1; q < m - 1; q++) {
                    // The window is clipped at the run's ends, and it reads the unsmoothed input,
                    // so the order of updates does not matter.
                    int lo = Math.max(0, q - h), hi = Math.min(m, q + h + 1);
                    double sx = 0, sy = 0, sz = 0;
                    for (int r = lo; r < hi; r++) {
                        double[] p = pts.get(i + r);
                        sx += p[0]; sy += p[1]; sz += p[2];
                    }
                    int c = hi - lo;
                    out.set(i + q, new double[]{sx / c, sy / c, sz / c});
                }
            }
            i = j + 1;
        }
        return out;
    }

    /** Removes a-b-a reversals: a spur walked out and back. */
    private static List<int[]> despur(List<int[]> cells) {
        List<int[]> out = new ArrayList<>();
        for (int[] c : cells) {
            int n = out.size();
            // A cell equal to the one two back drops the last cell and is not added, so p, q, p, r
            // becomes p, r, and nested spurs such as a, b, c, b, a collapse to a.
            if (n >= 2 && Arrays.equals(out.get(n - 2), c)) out.remove(n - 1);
            else out.add(c);
        }
        return out;
    }

    private static int[] cell(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        // Coordinates are rounded to the nearest integer, with halves going up.
        return new int[]{(int) Math.round(a.get(0).getAsDouble()),
                (int) Math.round(a.get(1).getAsDouble()), (int) Math.round(a.get(2).getAsDouble())};
    }

    private static List<int[]> cells(JsonArray a) {
        List<int[]> out = new ArrayList<>(a.size());
        for (JsonElement e : a) out.add(cell(e));
        return out;
    }

    private static Set<Cell> cellSet(List<int[]> cells) {
        Set<Cell> s = new HashSet<>();
        for (int[] c : cells) s.add(new Cell(c[0], c[1], c[2]));
        return s;
    }

    private static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Floored modulo, like Python's {@code %}. */
    static double pyMod(double a, double b) {
        // The result takes b's sign: pyMod(-30, 360) is 330, and pyMod(370, 360) is 10.
        double m = a % b;
        if (m != 0 && (b < 0) != (m < 0)) m += b;
        // A zero result takes b's sign, so pyMod(-720, 360) returns positive 0.0 instead of -0.0.
        return m == 0 ? Math.copySign(0.0, b) : m;
    }
}
