package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Shared geometry of the rift window and the projector that clips effect meshes to it.
 *
 * <p>Window coordinates are (a, b): a along the portal's right axis, b up from the base. Camera-space
 * points are projected onto the portal plane through the camera and clipped against one of three
 * regions: the face, the full outline, or the interior mouth (the outline shrunk toward the camera's
 * foot point by the depth perspective).</p>
 */
final class RiftWindow {

    static final int FACE = 0;
    static final int OUTLINE = 1;
    static final int MOUTH = 2;

    // Outline shape in units of aperture: half width, foot and spring heights, crown rise, apex.
    static final float HALF_W = 1.2f;
    static final float FOOT = -0.6f;
    static final float SPRING = 1.7f;
    static final float CROWN = 2.0f;
    static final float APEX = 3.7f;
    static final float FACE_S = 0.90f;

    // Supported spoke counts; direction tables are precomputed for each.
    static final int[] SPOKE_COUNTS = {96, 64, 48, 32};
    // Largest spoke count plus the two foot corners.
    static final int MAX_SPOKES = 98;

    private static final float JAMB = SPRING - FOOT;
    private static final float INV_JAMB = 1f / JAMB;
    private static final int WINDOW_DIRS = 32;
    // Membership tolerance: points are tested slightly inside the outline.
    private static final float INSIDE = 0.995f;
    // Per-layer scale toward the camera so stacked layers keep their order.
    private static final float SLIDE = 5e-4f;

    private static final float INV_TAU = 1f / (2f * (float) Math.PI);
    // Rejects projection rays that run almost parallel to the plane.
    private static final float GRAZE2 = 4e-4f;

    private RiftWindow() {
    }

    static final float[][] DIR_C = new float[SPOKE_COUNTS.length][];
    static final float[][] DIR_S = new float[SPOKE_COUNTS.length][];
    private static final float[] WDIR_C = new float[WINDOW_DIRS];
    private static final float[] WDIR_S = new float[WINDOW_DIRS];

    static {
        for (int k = 0; k < SPOKE_COUNTS.length; k++) {
            int s = SPOKE_COUNTS[k];
            DIR_C[k] = new float[s];
            DIR_S[k] = new float[s];
            for (int j = 0; j < s; j++) {
                DIR_C[k][j] = (float) Math.cos(2.0 * Math.PI * j / s);
                DIR_S[k][j] = (float) Math.sin(2.0 * Math.PI * j / s);
            }
        }
        for (int j = 0; j < WINDOW_DIRS; j++) {
            WDIR_C[j] = (float) Math.cos(2.0 * Math.PI * j / WINDOW_DIRS);
            WDIR_S[j] = (float) Math.sin(2.0 * Math.PI * j / WINDOW_DIRS);
        }
    }

    // ---- per-frame state ----
    static double baseX, baseY, baseZ;
    static double rightX, rightZ;   // horizontal portal-right; plane normal is (-rightZ, 0, rightX)
    static double frontX, frontZ;   // level portal-front
    static double deepX, deepZ;     // -sigma * front: the depth axis, pointing away from the camera
    static double h;                // camera distance from the plane
    static double sigma;            // -1 when the camera is on the front side, else +1
    static float footA, footB;      // camera foot point in the window frame
    static float aperture, depth, mouth;
    static float shrink;            // h/(h+d): how much the interior mouth profile pulls toward the foot
    static int spokes;
    static boolean behind;
    static float edge;

    static float apex() {
        return SPRING + aperture * (APEX - SPRING);
    }

    /** Outline radial gauge for a window point: < 1 inside. */
    static float gauge(float a, float b) {
        float u = a * invW;
        if (b >= SPRING) {
            float v = (b - SPRING) * invC;
            return (float) Math.sqrt(u * u + v * v);
        }
        // Below the spring, this is a box metric: the half width across, and the jamb height JAMB
        // down to FOOT.
        return Math.max(Math.abs(u), (SPRING - b) * INV_JAMB);
    }

    private static float oa;
    private static float ob;

    /** Outline point in the gauge direction (dx,dy), on the membership boundary. */
    private static void outlineDir(float dx, float dy) {
        // The direction is evaluated as a point offset from the spring centre and divided by its
        // gauge. This lands it on the gauge-1 boundary, with an arch above SPRING and a box-like
        // jamb below it.
        float g = gauge(dx, SPRING + dy);
        oa = dx / g;
        ob = dy / g;
    }

    private static void outlineAt(double u) {
        // The remainder keeps large angles in range before the float cast. A negative theta still
        // gives a valid cos and sin.
        float r = (float) (u % (2.0 * Math.PI));
        outlineDir(Mth.cos(r), Mth.sin(r));
    }

    /**
     * Outline points for each spoke direction plus the two foot corners, in ascending angle around the
     * spring centre. Writes into caller arrays; returns the count.
     */
    private static int outline(float[] dc, float[] ds, int s, float[] ua, float[] ub, float[] th) {
        float halfW = HALF_W * aperture;
        float seatY = -JAMB;
        // Angles of the foot corners, lifted into (pi, 2*pi).
        float uRight = (float) (Math.atan2(seatY, halfW) + 2.0 * Math.PI);
        float uLeft = (float) (Math.atan2(seatY, -halfW) + 2.0 * Math.PI);
        float du = (float) (2.0 * Math.PI / s);
        boolean wroteL = false;
        boolean wroteR = false;
        int k = 0;
        for (int j = 0; j < s; j++) {
            float u = du * j;
            if (!wroteL && u >= uLeft - 1e-4f) {
                k = corner(ua, ub, th, k, -halfW, seatY, uLeft);
                wroteL = true;
                if (Math.abs(u - uLeft) <= 1e-4f) {
                    continue;
                }
            }
            if (!wroteR && u >= uRight - 1e-4f) {
                k = corner(ua, ub, th, k, halfW, seatY, uRight);
                wroteR = true;
                if (Math.abs(u - uRight) <= 1e-4f) {
                    continue;
                }
            }
            outlineDir(dc[j], ds[j]);
            ua[k] = oa;
            ub[k] = ob;
            th[k] = u;
            k++;
        }
        // Corners whose angle is beyond the last spoke are added at the end, which keeps the
        // order.
        if (!wroteL) {
            k = corner(ua, ub, th, k, -halfW, seatY, uLeft);
        }
        if (!wroteR) {
            k = corner(ua, ub, th, k, halfW, seatY, uRight);
        }
        return k;
    }

    private static int corner(float[] ua, float[] ub, float[] th, int k, float a, float b, float u) {
        ua[k] = a;
        ub[k] = b;
        th[k] = u;
        return k + 1;
    }

    // ---- outline spokes and derived state ----
    static final float[] UA = new float[MAX_SPOKES];
    static final float[] UB = new float[MAX_SPOKES];
    static final float[] TH = new float[MAX_SPOKES];
    /** Mouth view cone: unit axis from the camera and padded half-angle. */
    static float coneX, coneY, coneZ, coneHalf;
    /** Output of wall()/ring(): window point (wa, wb) at depth wz, and the wall's facing cosine wphi. */
    static float wa, wb, wz, wphi;

    private static double relX, relY, relZ, hb;
    private static float fFrontX, fFrontZ, fRightX, fRightZ, fHb, invW, invC, invShrink;

    /** Per-frame shared geometry. {@code s} selects the spoke table. */
    static void setFrame(double px, double py, double pz, double rx, double rz,
                         double ex, double ey, double ez,
                         float aper, float dnorm, float t, int s, boolean withMouth) {
        baseX = px;
        baseY = py;
        baseZ = pz;
        rightX = rx;
        rightZ = rz;
        frontX = -rz;
        frontZ = rx;
        relX = px - ex;
        relY = py - ey;
        relZ = pz - ez;
        // Signed distance of the camera from the plane along front. Its sign chooses sigma, so
        // deep always points away from the camera.
        hb = frontX * relX + frontZ * relZ;
        h = Math.abs(hb);
        sigma = hb > 0 ? -1.0 : 1.0;
        deepX = -sigma * frontX;
        deepZ = -sigma * frontZ;
        footA = (float) -(rx * relX + rz * relZ);
        footB = (float) -relY;
        // The floor keeps invW and invC finite when aperture is zero.
        aperture = Math.max(aper, 0.001f);
        depth = dnorm;
        mouth = t;
        // This gives the perspective scale of the mouth at depth d. For example, with h = 2 and d
        // = 6, shrink is 0.25.
        shrink = (float) (h / (h + dnorm));
        fFrontX = (float) frontX;
        fFrontZ = (float) frontZ;
        fRightX = (float) rx;
        fRightZ = (float) rz;
        fHb = (float) hb;
        invW = 1f / (aperture * HALF_W);
        invC = 1f / (aperture * CROWN);
        // combine() needs fRight and rel, so it must run after them. The spoke outline must exist
        // before region() reads UA and UB.
        invShrink = shrink > 1e-6f ? 1f / shrink : 0f;
        combine();
        int table = spokeTable(s);
        spokes = outline(DIR_C[table], DIR_S[table], SPOKE_COUNTS[table], UA, UB, TH);
        double zz = relY + SPRING;
        double cosFrom = h / Math.max(1e-6, Math.sqrt(relX * relX + zz * zz + relZ * relZ));
        // 0.1045 is close to cos 84 degrees. Past that angle, or closer than 0.05 to the plane,
        // the mouth is not built. edge fades in between that cosine and 0.2, and between 0.05 and
        // 0.2 of distance.
        behind = h >= 0.05 && cosFrom >= 0.1045;
        edge = behind
                ? SpiritStrip.smooth((float) ((cosFrom - 0.1045) / (0.2 - 0.1045)))
                * SpiritStrip.smooth((float) ((h - 0.05) / 0.15))
                : 0f;
        region(FACE, FACE_S);
        region(OUTLINE, 1f);
        // The mouth is cleared every frame. Callers check hasMouth(), which needs at least three
        // points, before they sample the mouth.
        PN[MOUTH] = 0;
        if (withMouth && behind) {
            mouthWindow();
        }
    }

    static boolean hasMouth() {
        return PN[MOUTH] >= 3;
    }

    // Index of the table with exactly the requested spoke count, else the last one.
    private static int spokeTable(int wantSpokes) {
        for (int k = 0; k < SPOKE_COUNTS.length; k++) {
            if (SPOKE_COUNTS[k] == wantSpokes) {
                return k;
            }
        }
        return SPOKE_COUNTS.length - 1;
    }

    private static final float[][] PA = new float[3][256];
    private static final float[][] PB = new float[3][256];
    private static final int[] PN = new int[3];
    private static final float[] LO_A = new float[3];
    private static final float[] HI_A = new float[3];
    private static final float[] LO_B = new float[3];
    private static final float[] HI_B = new float[3];

    private static void region(int r, float s) {
        float[] pa = PA[r];
        float[] pb = PB[r];
        for (int j = 0; j < spokes; j++) {
            pa[j] = s * UA[j];
            pb[j] = SPRING + s * UB[j];
        }
        PN[r] = spokes;
        bounds(r);
    }

    private static final float[] WIN_A = new float[WINDOW_DIRS + 2];
    private static final float[] WIN_B = new float[WINDOW_DIRS + 2];
    private static final float[] WIN_T = new float[WINDOW_DIRS + 2];
    private static float rimA, rimB;

    private static void mouthWindow() {
        // Mouth outline = face outline scaled by the depth perspective about the camera foot point,
        // clipped to the face region.
        float k = shrink;
        for (int j = 0; j < spokes; j++) {
            // RIM keeps one point per outline spoke, so mouthRing can pair it with the spoke
            // layout. The clipped polygon below can have a different number of vertices.
            RIM_A[j] = footA + k * (mouth * UA[j] - footA);
            RIM_B[j] = footB + k * (SPRING + mouth * UB[j] - footB);
        }
        int wn = outline(WDIR_C, WDIR_S, WINDOW_DIRS, WIN_A, WIN_B, WIN_T);
        float ca = 0;
        float cb = 0;
        for (int j = 0; j < wn; j++) {
            int o = j * 6;
            POLY_A[o] = footA + k * (mouth * WIN_A[j] - footA);
            POLY_A[o + 1] = footB + k * (SPRING + mouth * WIN_B[j] - footB);
            POLY_A[o + 2] = POLY_A[o + 3] = POLY_A[o + 4] = POLY_A[o + 5] = 0;
        }
        int n = clip(wn, FACE);
        float area = 0;
        for (int i = 0; i < n; i++) {
            int o = i * 6;
            int nx = (i + 1 == n ? 0 : i + 1) * 6;
            // This is the shoelace sum. Half of it is the signed area, which is positive for
            // counter-clockwise order.
            area += POLY_A[o] * POLY_A[nx + 1] - POLY_A[nx] * POLY_A[o + 1];
        }
        // Degenerate mouths keep PN[MOUTH] at 0. Every MOUTH clip then returns at once.
        if (n < 3 || 0.5f * area < 1e-4f) {
            return; // degenerate windows cut no holes
        }
        for (int j = 0; j < n; j++) {
            PA[MOUTH][j] = POLY_A[j * 6];
            PB[MOUTH][j] = POLY_A[j * 6 + 1];
            ca += PA[MOUTH][j];
            cb += PB[MOUTH][j];
        }
        PN[MOUTH] = n;
        rimA = ca / n;
        rimB = cb / n;
        bounds(MOUTH);
        mouthAngles(n);
    }

    // Mouth rim per outline spoke, and the mouth polygon's vertex angles around its centroid.
    private static final float[] RIM_A = new float[MAX_SPOKES];
    private static final float[] RIM_B = new float[MAX_SPOKES];
    private static final float[] MOUTH_TH = new float[256];
    private static final float[] ANGLES = new float[256];

    private static void mouthAngles(int n) {
        float best = Float.MAX_VALUE;
        int pivot = 0;
        for (int i = 0; i < n; i++) {
            float a = angle(PA[MOUTH][i] - rimA, PB[MOUTH][i] - rimB);
            ANGLES[i] = a;
            if (a < best) {
                best = a;
                pivot = i;
            }
        }
        mouthFirst = pivot;
        // Vertex angles are stored starting from the smallest one. The sequence is sorted only if
        // it never drops, and sector() checks that.
        mouthSorted = true;
        for (int k = 0; k < n; k++) {
            MOUTH_TH[k] = ANGLES[(pivot + k) % n];
            if (k > 0 && MOUTH_TH[k] < MOUTH_TH[k - 1]) {
                mouthSorted = false;
            }
        }
    }

    private static int mouthFirst;
    private static boolean mouthSorted;

    private static float angle(float x, float y) {
        float r = (float) Mth.atan2(y, x);
        return r < 0 ? r + (float) (2.0 * Math.PI) : r;
    }

    private static void bounds(int r) {
        float[] pa = PA[r];
        float[] pb = PB[r];
        float la = Float.MAX_VALUE;
        float ha = -Float.MAX_VALUE;
        float lb = Float.MAX_VALUE;
        float hb2 = -Float.MAX_VALUE;
        for (int j = 0; j < PN[r]; j++) {
            la = Math.min(la, pa[j]);
            ha = Math.max(ha, pa[j]);
            lb = Math.min(lb, pb[j]);
            hb2 = Math.max(hb2, pb[j]);
        }
        LO_A[r] = la;
        HI_A[r] = ha;
        LO_B[r] = lb;
        HI_B[r] = hb2;
    }

    // ---- mouth view cone and wall sampling ----

    // Cone from the camera through the mouth centroid, wide enough to hold every mouth vertex.
    static void mouthCone() {
        int n = PN[MOUTH];
        double dx = relX + rightX * rimA;
        double dy = relY + rimB;
        double dz = relZ + rightZ * rimA;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= len;
        dy /= len;
        dz /= len;
        // Smallest cosine between the axis and any mouth vertex.
        double c = 1.0;
        for (int i = 0; i < n; i++) {
            double cx = relX + rightX * PA[MOUTH][i];
            double cy = relY + PB[MOUTH][i];
            double cz = relZ + rightZ * PA[MOUTH][i];
            double d2 = cx * cx + cy * cy + cz * cz;
            c = Math.min(c, (cx * dx + cy * dy + cz * dz) / Math.sqrt(d2));
        }
        coneX = (float) dx;
        coneY = (float) dy;
        coneZ = (float) dz;
        // The clamp keeps acos defined when rounding pushes the cosine slightly past 1. CONE_PAD
        // widens the cone by 2 degrees.
        coneHalf = (float) Math.acos(Math.max(-1.0, Math.min(1.0, c))) + CONE_PAD;
    }

    private static final float CONE_PAD = (float) Math.toRadians(2.0);

    /** Unpadded half-angle of the mouth cone. */
    static float windowAngle() {
        return Math.max(0f, coneHalf - CONE_PAD);
    }

    // Wall point at fraction w and angle theta, plus the cosine between the wall normal and the
    // direction toward the camera.
    static void wall(float w, double theta) {
        wallPoint(w, theta);
        float ka = sa;
        float kb = sb;
        float kz = sz;
        float ua = oa;
        float ub = ob;
        // Derivative of the wall point along w.
        float shrinkRate = -(1f - mouth);
        float ea = shrinkRate * ua;
        float eb = shrinkRate * ub;
        // This is the derivative of depth * w^1.6 divided by depth and times... it is kz * 1.6 /
        // w. At w = 0 the value is set to 0 so the division never runs on zero.
        float ez = w > 1e-4f ? 1.6f * kz / w : 0f;
        // Tangent along the outline from a nearby angle.
        outlineAt(theta + 0.01);
        float s = 1f - (1f - mouth) * w;
        float ta = s * (oa - ua);
        float tb = s * (ob - ub);
        float nx = -ez * tb;
        float ny = ez * ta;
        float nz = ea * tb - eb * ta;
        float vx = footA - ka;
        float vy = footB - kb;
        float vz = (float) (-h - kz);
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        wphi = nl > 1e-9f && vl > 1e-9f ? (nx * vx + ny * vy + nz * vz) / (nl * vl) : 0f;
        wa = ka;
        wb = kb;
        wz = kz;
    }

    private static void wallPoint(float w, double theta) {
        float s = 1f - (1f - mouth) * w;
        outlineAt(theta);
        sa = s * oa;
        sb = SPRING + s * ob;
        sz = depth * (float) Math.pow(Math.max(0f, w), 1.6);
    }

    // Outline point at angle theta, scaled by f about the spring centre.
    static void ring(float f, double theta) {
        outlineAt(theta);
        wa = f * oa;
        wb = SPRING + f * ob;
    }

    /**
     * Whether the wall facet between spokes j,k at scales s0 (depth z0) and s1 (depth z1) faces the
     * camera.
     */
    static boolean faces(float s0, float z0, float s1, float z1, int j, int k) {
        float a0 = s0 * UA[j];
        float b0 = SPRING + s0 * UB[j];
        float ea = s0 * UA[k] - a0;
        float eb = SPRING + s0 * UB[k] - b0;
        float ga = s1 * UA[j] - a0;
        float gb = SPRING + s1 * UB[j] - b0;
        float gz = z1 - z0;
        float nx = -gz * eb;
        float ny = gz * ea;
        float nz = ga * eb - gb * ea;
        // The average of the two scales, times the sum of two spokes, gives the centre of the four
        // facet corners.
        float cs = 0.25f * (s0 + s1);
        float ca = cs * (UA[j] + UA[k]);
        float cb = SPRING + cs * (UB[j] + UB[k]);
        float cz = 0.5f * (z0 + z1);
        // This is the facet normal dotted with the vector from the facet centre to the camera at
        // (footA, footB, -h). Positive means the facet faces the camera.
        return nx * (footA - ca) + ny * (footB - cb) + nz * (float) (-h - cz) > 0;
    }

    // Window-local point -> camera-relative world offset.
    static void point(float[] v, int o, float a, float b, float z) {
        v[o] = (float) (relX + rightX * a + deepX * z);
        v[o + 1] = (float) (relY + b);
        v[o + 2] = (float) (relZ + rightZ * a + deepZ * z);
    }

    static float relX(float a, float z) {
        return (float) (relX + rightX * a + deepX * z);
    }

    static float relY(float b) {
        return (float) (relY + b);
    }

    static float relZ(float a, float z) {
        return (float) (relZ + rightZ * a + deepZ * z);
    }

    // Window-local point -> world space.
    static double worldX(float a, float z) {
        return baseX + rightX * a + deepX * z;
    }

    static double worldY(float b) {
        return baseY + b;
    }

    static double worldZ(float a, float z) {
        return baseZ + rightZ * a + deepZ * z;
    }

    // ---- flat fills on the window plane ----

    /** Fan of quads from the spring centre out to the outline scaled by {@code z}. */
    static void fan(float z, float r, float g, float b, float a) {
        for (int j = 0; j < spokes; j++) {
            int n = j + 1 == spokes ? 0 : j + 1;
            emit(0, SPRING, r, g, b, a, 0);
            emit(z * UA[j], SPRING + z * UB[j], r, g, b, a, 0);
            emit(z * UA[n], SPRING + z * UB[n], r, g, b, a, 0);
            emit(0, SPRING, r, g, b, a, 0);
        }
    }

    /** One ring-quad per spoke between outline scales z0,z1, alpha a0 to a1. */
    static void band(float z0, float a0, float z1, float a1, float r, float g, float b) {
        for (int j = 0; j < spokes; j++) {
            int n = j + 1 == spokes ? 0 : j + 1;
            emit(z0 * UA[j], SPRING + z0 * UB[j], r, g, b, a0, 0);
            emit(z1 * UA[j], SPRING + z1 * UB[j], r, g, b, a1, 0);
            emit(z1 * UA[n], SPRING + z1 * UB[n], r, g, b, a1, 0);
            emit(z0 * UA[n], SPRING + z0 * UB[n], r, g, b, a0, 0);
        }
    }

    // ---- mouth rings ----

    private static final float[] QA = new float[4];
    private static final float[] QB = new float[4];
    private static final float[] POLY_A = new float[256 * 6];
    private static final float[] POLY_B = new float[256 * 6];

    /**
     * Ring quads between the mouth rim and the rim contracted toward its centroid by {@code frac};
     * alpha runs from a0 at the rim to a1 inside. Clipped to the face.
     */
    static void mouthRing(float frac, float r, float g, float b, float a0, float a1, int layer) {
        if (PN[MOUTH] < 3) {
            return;
        }
        float w = 1f - frac;
        for (int j = 0; j < spokes; j++) {
            int n = j + 1 == spokes ? 0 : j + 1;
            float ax = rimA + (RIM_A[j] - rimA) * w;
            float ay = rimB + (RIM_B[j] - rimB) * w;
            float bx = rimA + (RIM_A[n] - rimA) * w;
            float by = rimB + (RIM_B[n] - rimB) * w;
            planeVertex(0, RIM_A[j], RIM_B[j], r, g, b, a0);
            planeVertex(1, RIM_A[n], RIM_B[n], r, g, b, a0);
            planeVertex(2, bx, by, r, g, b, a1);
            planeVertex(3, ax, ay, r, g, b, a1);
            planeQuad(0, layer);
        }
    }

    private static void planeVertex(int k, float a, float b, float r, float g, float bl, float alpha) {
        QA[k] = a;
        QB[k] = b;
        int p = k * 6;
        POLY_B[p] = a;
        POLY_B[p + 1] = b;
        POLY_B[p + 2] = r;
        POLY_B[p + 3] = g;
        POLY_B[p + 4] = bl;
        POLY_B[p + 5] = alpha;
    }

    // Emits the quad staged by planeVertex, clipped to the region.
    private static void planeQuad(int region, int layer) {
        if (PN[region] < 3) {
            return;
        }
        float la = Math.min(Math.min(QA[0], QA[1]), Math.min(QA[2], QA[3]));
        float ha = Math.max(Math.max(QA[0], QA[1]), Math.max(QA[2], QA[3]));
        float lb = Math.min(Math.min(QB[0], QB[1]), Math.min(QB[2], QB[3]));
        float hb2 = Math.max(Math.max(QB[0], QB[1]), Math.max(QB[2], QB[3]));
        // This is a cheap bounding-box rejection before the polygon test.
        if (ha < LO_A[region] || la > HI_A[region] || hb2 < LO_B[region] || lb > HI_B[region]) {
            return;
        }
        System.arraycopy(POLY_B, 0, POLY_A, 0, 24);
        // If all four corners are inside the convex region, the whole quad is inside and needs no
        // clip.
        if (inside(QA[0], QB[0], region) && inside(QA[1], QB[1], region) && inside(QA[2], QB[2], region)
                && inside(QA[3], QB[3], region)) {
            for (int t = 0; t < 4; t++) {
                emitPoly(t, layer);
            }
            return;
        }
        emitClipped(clip(4, region), layer);
    }

    // ---- mesh projection: each vertex onto the portal plane, then clipped ----

    static final class Feed implements SpiritSkyMesh.Sink {
        boolean finite;
        int region = MOUTH;
        int layer;
        float lift = 1f;
        float fade = 1f;
        private final float[] v = new float[4 * 7];
        private int n;

        @Override
        public void vertex(float x, float y, float z, float r, float g, float b, float a) {
            int o = n * 7;
            v[o] = x;
            v[o + 1] = y;
            v[o + 2] = z;
            v[o + 3] = r * lift;
            v[o + 4] = g * lift;
            v[o + 5] = b * lift;
            v[o + 6] = a * fade;
            // Four vertices fill one quad, and the quad is projected before the buffer is reused.
            if (++n == 4) {
                n = 0;
                quad(v, 0, finite, region, layer);
            }
        }
    }

    static final class Through implements VertexConsumer {
        int region = OUTLINE;
        int layer;
        private final float[] v = new float[4 * 7];
        private int n;
        private float px;
        private float py;
        private float pz;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            px = x;
            py = y;
            pz = z;
            return this;
        }

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            return addVertex(x, y, z);
        }

        // The colour completes a vertex; every fourth one closes a quad.
        @Override
        public VertexConsumer setColor(float r, float g, float b, float a) {
            int o = n * 7;
            v[o] = px;
            v[o + 1] = py;
            v[o + 2] = pz;
            v[o + 3] = r;
            v[o + 4] = g;
            v[o + 5] = b;
            v[o + 6] = a;
            if (++n == 4) {
                n = 0;
                quad(v, 0, true, region, layer);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return setColor(r / 255.0f, g / 255.0f, b / 255.0f, a / 255.0f);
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

    // Whether the last quad landed within KEEP of the region's bounds.
    static boolean near;
    private static final float KEEP = 0.75f;

    // Projects a quad's four camera-space vertices (7 floats each: xyz, rgba) onto the portal plane
    // and clips it to the region. finite rejects points too far beyond the plane.
    static void quad(float[] v, int o, boolean finite, int region, int layer) {
        // near defaults to true, so quads that cannot be projected do not count as far away.
        near = true;
        if (PN[region] < 3) {
            return;
        }
        for (int k = 0; k < 4; k++) {
            int p = o + k * 7;
            if (!project(v[p], v[p + 1], v[p + 2], finite)) {
                return;
            }
            QA[k] = pa;
            QB[k] = pb;
        }
        float la = Math.min(Math.min(QA[0], QA[1]), Math.min(QA[2], QA[3]));
        float ha = Math.max(Math.max(QA[0], QA[1]), Math.max(QA[2], QA[3]));
        float lb = Math.min(Math.min(QB[0], QB[1]), Math.min(QB[2], QB[3]));
        float hb2 = Math.max(Math.max(QB[0], QB[1]), Math.max(QB[2], QB[3]));
        // near looks at the box widened by KEEP, so callers can tell a quad that misses narrowly
        // from one that is far away.
        near = ha >= LO_A[region] - KEEP && la <= HI_A[region] + KEEP
                && hb2 >= LO_B[region] - KEEP && lb <= HI_B[region] + KEEP;
        if (ha < LO_A[region] || la > HI_A[region] || hb2 < LO_B[region] || lb > HI_B[region]) {
            return;
        }
        if (inside(QA[0], QB[0], region) && inside(QA[1], QB[1], region) && inside(QA[2], QB[2], region)
                && inside(QA[3], QB[3], region)) {
            for (int t = 0; t < 4; t++) {
                int p = o + t * 7;
                emit(QA[t], QB[t], v[p + 3], v[p + 4], v[p + 5], v[p + 6], layer);
            }
            return;
        }
        for (int t = 0; t < 4; t++) {
            int p = o + t * 7;
            POLY_A[t * 6] = QA[t];
            POLY_A[t * 6 + 1] = QB[t];
            POLY_A[t * 6 + 2] = v[p + 3];
            POLY_A[t * 6 + 3] = v[p + 4];
            POLY_A[t * 6 + 4] = v[p + 5];
            POLY_A[t * 6 + 5] = v[p + 6];
        }
        emitClipped(clip(4, region), layer);
    }

    // Floats per grid vertex: xyz, rgba, projected a/b, membership flag.
    static final int GRID_STRIDE = 10;

    // Projects a grid vertex (camera space, xyz at [o],[o+1],[o+2]) to portal coords, caching them at
    // [o+7],[o+8] and a flag at [o+9]: -1 not projectable, 1 inside the region, 0 otherwise.
    static void gridVertex(float[] g, int o, int region) {
        if (!project(g[o], g[o + 1], g[o + 2], true)) {
            g[o + 9] = -1f;
            return;
        }
        g[o + 7] = pa;
        g[o + 8] = pb;
        g[o + 9] = inside(pa, pb, region) ? 1f : 0f;
    }

    // Emits a quad of projected grid vertices whole when all corners are inside, clipped otherwise.
    static void gridQuad(float[] g, int o0, int o1, int o2, int o3, int region, int layer) {
        // A flag of -1 means the vertex could not be projected, so the quad is dropped.
        if (g[o0 + 9] < 0 || g[o1 + 9] < 0 || g[o2 + 9] < 0 || g[o3 + 9] < 0 || PN[region] < 3) {
            return;
        }
        if (g[o0 + 9] > 0 && g[o1 + 9] > 0 && g[o2 + 9] > 0 && g[o3 + 9] > 0) {
            gridEmit(g, o0, layer);
            gridEmit(g, o1, layer);
            gridEmit(g, o2, layer);
            gridEmit(g, o3, layer);
            return;
        }
        int[] corners = CORNERS;
        corners[0] = o0;
        corners[1] = o1;
        corners[2] = o2;
        corners[3] = o3;
        float la = Float.MAX_VALUE;
        float ha = -Float.MAX_VALUE;
        float lb = Float.MAX_VALUE;
        float hb2 = -Float.MAX_VALUE;
        for (int t = 0; t < 4; t++) {
            int p = corners[t];
            float a = g[p + 7];
            float b = g[p + 8];
            la = Math.min(la, a);
            ha = Math.max(ha, a);
            lb = Math.min(lb, b);
            hb2 = Math.max(hb2, b);
            POLY_A[t * 6] = a;
            POLY_A[t * 6 + 1] = b;
            POLY_A[t * 6 + 2] = g[p + 3];
            POLY_A[t * 6 + 3] = g[p + 4];
            POLY_A[t * 6 + 4] = g[p + 5];
            POLY_A[t * 6 + 5] = g[p + 6];
        }
        if (ha < LO_A[region] || la > HI_A[region] || hb2 < LO_B[region] || lb > HI_B[region]) {
            return;
        }
        emitClipped(clip(4, region), layer);
    }

    // Scratch corner offsets, reused to avoid per-quad allocation.
    private static final int[] CORNERS = new int[4];

    private static void gridEmit(float[] g, int o, int layer) {
        emit(g[o + 7], g[o + 8], g[o + 3], g[o + 4], g[o + 5], g[o + 6], layer);
    }

    private static float pa;
    private static float pb;

    /**
     * Projects a camera-relative point along its ray from the camera onto the portal plane. On
     * success it leaves the window point in pa, pb and returns true. The ray hits the plane at t =
     * hb / (front . p), so t = 1 means the point is already on the plane.
     */
    private static boolean project(float px, float py, float pz, boolean finite) {
        float fp = fFrontX * px + fFrontZ * pz;
        // If fp and fHb differ in sign, or fp is zero, the plane lies behind the ray. Dropping the
        // point here also keeps the division by fp below from running on zero.
        if (fp * fHb <= 0) {
            return false; // the ray never reaches the plane
        }
        float len2 = px * px + py * py + pz * pz;
        // This compares squared quantities, so the ray is dropped when the cosine to the normal is
        // under 0.02 (0.02 squared is 4e-4). Grazing rays would throw the projected point far
        // across the plane.
        if (fp * fp < GRAZE2 * len2) {
            return false; // ray nearly parallel to the plane
        }
        float t = fHb / fp;
        if (finite && t > 1f) {
            // Points on the camera's side of the plane are kept only within a small slack of it.
            float dt = t - 1f;
            // The distance past the plane is (t - 1) * |p|. The bound 0.0025 is that distance
            // squared, so points up to about 0.05 beyond the plane survive.
            if (dt * dt * len2 > 0.0025000002f) {
                return false;
            }
        }
        pa = footA + t * (fRightX * px + fRightZ * pz);
        pb = footB + t * py;
        return true;
    }

    // Region membership: OUTLINE is the outline itself; FACE the scaled face outline; MOUTH additionally
    // requires the point, unprojected from the foot point, to lie inside the mouth outline.
    private static boolean inside(float a, float b, int region) {
        if (region == OUTLINE) {
            return within(a, b, INSIDE);
        }
        // 0.8955 = FACE_S * INSIDE, so this is the face membership test with the same tolerance as
        // the outline.
        if (!within(a, b, 0.8955f)) {
            return false;
        }
        if (region == FACE) {
            return true;
        }
        // Undoes the mouth perspective around the foot point. If shrink is near zero, invShrink is
        // 0, so every point maps to the foot point.
        return within(footA + (a - footA) * invShrink, footB + (b - footB) * invShrink, mouth * INSIDE);
    }

    private static boolean within(float a, float b, float k) {
        float u = a * invW;
        if (b >= SPRING) {
            float v = (b - SPRING) * invC;
            return u * u + v * v <= k * k;
        }
        return Math.abs(u) <= k && (SPRING - b) * INV_JAMB <= k;
    }

    /**
     * Finds the run of region edges that a quad's angular span (seen from the region centre) can cross,
     * so the clip only tests those. Returns false when the whole edge list must be used.
     */
    private static boolean sector(int r) {
        float ox = 0;
        float oy = SPRING;
        float[] th = TH;
        int en = PN[r];
        int base = 0;
        if (r == MOUTH) {
            // The sector path needs vertex angles around the centroid to rise monotonically.
            // Clipping can leave the mouth polygon concave as seen from its centroid, and that
            // breaks the ordering.
            if (!mouthSorted) {
                return false; // mouth angles not monotonic: use the general clip
            }
            ox = rimA;
            oy = rimB;
            th = MOUTH_TH;
            base = mouthFirst;
        }
        float[] ang = ANG;
        for (int q = 0; q < 4; q++) {
            float a = angle(POLY_A[q * 6] - ox, POLY_A[q * 6 + 1] - oy);
            int k = q;
            while (k > 0 && ang[k - 1] > a) {
                ang[k] = ang[k - 1];
                k--;
            }
            ang[k] = a;
        }
        // This is the wrap-around gap from the largest angle back to the smallest. The largest of
        // the four gaps marks where the quad's span opens. If no gap reaches pi, the quad may
        // surround the centre and no edge run can be chosen.
        float big = ang[0] + (float) (2.0 * Math.PI) - ang[3];
        int gap = 0;
        for (int q = 0; q < 3; q++) {
            float gq = ang[q + 1] - ang[q];
            if (gq > big) {
                big = gq;
                gap = q + 1;
            }
        }
        if (big < (float) Math.PI) {
            return false;
        }
        int q0 = edgeAt(th, en, ang[gap]);
        int q1 = edgeAt(th, en, ang[(gap + 3) & 3]);
        // The run holds the edges from q0 to q1 plus padding on both sides, which is the +3. The
        // start moves back one edge to cover vertices sitting exactly on an edge's start angle.
        int n = ((q1 - q0 + en) % en) + 3;
        if (n >= en) {
            return false; // span covers every edge: the plain path handles it
        }
        // For the mouth, the table index is relative to the pivot vertex (smallest angle), so base
        // maps it back to the polygon's own edge order.
        sectorFirst = (base + q0 - 1 + en) % en;
        sectorCount = n;
        return true;
    }

    private static final float[] ANG = new float[4];
    private static int sectorFirst;
    private static int sectorCount;

    // Index of the last edge whose start angle is <= a, wrapping to the last edge.
    private static int edgeAt(float[] th, int en, float a) {
        // Starts from a guess that assumes the angles are spread evenly, then walks forward or
        // back. This stays correct for the uneven angles the corner inserts produce, and for the
        // mouth table. A result below zero wraps to the last edge, because the angle falls before
        // the first start.
        int k = Math.min(en - 1, (int) (a * en * INV_TAU));
        while (k + 1 < en && th[k + 1] <= a) {
            k++;
        }
        while (k >= 0 && th[k] > a) {
            k--;
        }
        return k < 0 ? en - 1 : k;
    }

    // Sutherland-Hodgman clip of the polygon in POLY_A against the region's edges. Each point holds
    // a,b then r,g,b,a at [2..5]; the result is left in POLY_A.
    private static int clip(int n, int region) {
        float[] src = POLY_A;
        float[] dst = POLY_B;
        float[] ea = PA[region];
        float[] eb = PB[region];
        int en = PN[region];
        int eFirst = 0;
        int eCount = en;
        // The edge-run shortcut is only tried for four-corner input. mouthWindow clips many more
        // points, so it always scans every edge.
        if (n == 4 && sector(region)) {
            eFirst = sectorFirst;
            eCount = sectorCount;
        }
        for (int q = 0; q < eCount && n > 0; q++) {
            int e = eFirst + q < en ? eFirst + q : eFirst + q - en;
            float ea0 = ea[e];
            float eb0 = eb[e];
            int e1 = e + 1 == en ? 0 : e + 1;
            float ex = ea[e1] - ea0;
            float ey = eb[e1] - eb0;
            int out = 0;
            for (int i = 0; i < n; i++) {
                int o = i * 6;
                // A negative cross product means the point is outside this edge, which assumes the
                // region runs counter-clockwise. If every point is outside any one edge, the
                // convex region has nothing left to keep.
                if (ex * (src[o + 1] - eb0) - ey * (src[o] - ea0) < 0) {
                    out++;
                }
            }
            if (out == 0) {
                continue;
            }
            if (out == n) {
                return 0;
            }
            int m = 0;
            // Capping the output at 255 points keeps it within the 256-point scratch buffers.
            for (int i = 0; i < n && m < 255; i++) {
                int o = i * 6;
                int o1 = (i + 1 == n ? 0 : i + 1) * 6;
                float ca = ex * (src[o + 1] - eb0) - ey * (src[o] - ea0);
                float cb = ex * (src[o1 + 1] - eb0) - ey * (src[o1] - ea0);
                if (ca >= 0) {
                    System.arraycopy(src, o, dst, m * 6, 6);
                    m++;
                }
                // This runs when the two ends lie on opposite sides of the edge. Then ca - cb
                // cannot be zero, and t is in [0, 1]. All six channels are interpolated, so colour
                // follows the cut.
                if (ca >= 0 != cb >= 0) {
                    float t = ca / (ca - cb);
                    int d = m * 6;
                    for (int k = 0; k < 6; k++) {
                        dst[d + k] = src[o + k] + (src[o1 + k] - src[o + k]) * t;
                    }
                    m++;
                }
            }
            n = m;
            float[] tmp = src;
            src = dst;
            dst = tmp;
        }
        // After an odd number of swaps the result sits in POLY_B, so it is copied back to POLY_A
        // for emitPoly.
        if (src != POLY_A) {
            System.arraycopy(src, 0, POLY_A, 0, n * 6);
        }
        return n;
    }

    // Emits the clipped polygon as a fan of quads (the last one degenerate when needed).
    private static void emitClipped(int n, int layer) {
        // The fan is built from quads by pairing triangles around vertex 0. With an odd triangle
        // count, the last quad repeats its third vertex.
        for (int i = 1; i + 1 < n; i += 2) {
            emitPoly(0, layer);
            emitPoly(i, layer);
            emitPoly(i + 1, layer);
            emitPoly(i + 2 < n ? i + 2 : i + 1, layer);
        }
    }

    private static void emitPoly(int i, int layer) {
        int o = i * 6;
        emit(POLY_A[o], POLY_A[o + 1], POLY_A[o + 2], POLY_A[o + 3], POLY_A[o + 4], POLY_A[o + 5], layer);
    }

    private static VertexConsumer out;

    static void begin(VertexConsumer buffer, Matrix4f view) {
        out = buffer;
        m00 = view.m00();
        m01 = view.m01();
        m02 = view.m02();
        m10 = view.m10();
        m11 = view.m11();
        m12 = view.m12();
        m20 = view.m20();
        m21 = view.m21();
        m22 = view.m22();
        m30 = view.m30();
        m31 = view.m31();
        m32 = view.m32();
        // Fold the window basis into the view rotation once per frame.
        combine();
    }

    private static float m00, m01, m02, m10, m11, m12, m20, m21, m22, m30, m31, m32;
    private static float vOx, vOy, vOz, vRx, vRy, vRz, vUx, vUy, vUz;

    /**
     * Window axes go into view space. Right is horizontal, so its Y column drops out. Up is world
     * Y, so it is row 1 of the matrix.
     */
    private static void combine() {
        float ox = (float) relX;
        float oy = (float) relY;
        float oz = (float) relZ;
        vOx = m00 * ox + m10 * oy + m20 * oz;
        vOy = m01 * ox + m11 * oy + m21 * oz;
        vOz = m02 * ox + m12 * oy + m22 * oz;
        vRx = m00 * fRightX + m20 * fRightZ;
        vRy = m01 * fRightX + m21 * fRightZ;
        vRz = m02 * fRightX + m22 * fRightZ;
        vUx = m10;
        vUy = m11;
        vUz = m12;
    }

    private static float sa, sb, sz;         // wall point scratch

    private static void emit(float a, float b, float r, float g, float bl, float alpha, int layer) {
        // Each layer pulls its vertices 5e-4 closer to the camera per layer index, so stacked
        // layers do not z-fight.
        float s = 1f - SLIDE * layer;
        out.addVertex(s * (vOx + vRx * a + vUx * b) + m30, s * (vOy + vRy * a + vUy * b) + m31,
                s * (vOz + vRz * a + vUz * b) + m32)
                .setColor(SpiritStrip.clamp01(r), SpiritStrip.clamp01(g), SpiritStrip.clamp01(bl),
                        SpiritStrip.clamp01(alpha));
    }
}
