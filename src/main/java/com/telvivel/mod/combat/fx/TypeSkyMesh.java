/*
 * Builds one frame of an arena sky on a sphere of radius R. The dome is coloured by elevation,
 * mixing an idle gradient with the active types' gradients by buildBase. Twinkling stars and the
 * types' mote layers are filled as camera-facing quads. The caller fills a Builder's Ctx, calls
 * build and emitDome, and can call buildEnergy and then pick to choose spread-out sky points from
 * one type's energy layer. Every position comes from hashes of a type, an index and a salt plus
 * the time t, so nothing random is stored between frames.
 */
package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the world boss arena's per-type sky from {@link TypeSkyData}: the dome's gradient (the
 * idle palette blended toward the active types' palettes by the base weight), the star field, and
 * the glow pass of the types' mote layers (by the layer weight). The energy layer's motes can also
 * be built alone, so effects can pick sky points to rise from.
 */
final class TypeSkyMesh {

    private TypeSkyMesh() {
    }

    /** Smoothstep of x between e0 and e1. */
    static double ss(double e0, double e1, double x) {
        // Equal edges make a hard step instead of dividing by zero: 0 below e0, 1 at or above it.
        if (e1 == e0) return x < e0 ? 0.0 : 1.0;
        // Example: ss(0, 0.25, 0.125) gives t = 0.5, so the result is 0.25 * 2 = 0.5.
        double t = Math.max(0.0, Math.min(1.0, (x - e0) / (e1 - e0)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** The frame's inputs, written by the arena sky before each build. */
    static final class Ctx {
        double t;
        double eyeX, eyeY, eyeZ;
        int type1 = -1, type2 = -1;
        double w;
        int stage;
        double flare;
        final double[] gains = new double[64];
        final double[] drains = new double[64];
        double hush = 1.0;
        double riftX, riftY, riftZ;
        double holoX, holoY, holoZ;
        double giantX, giantY, giantZ, giantR;
        /**
         * With these defaults seen is true for every unit direction, because the dot product is
         * never below -1 and so always exceeds -2.
         */
        double viewX, viewY, viewZ = -1.0;
        double cosLim = -2.0;
        int lit;
        final double[] litX = new double[2];
        final double[] litZ = new double[2];
        final double[] litW = new double[2];
        double buildBase, buildLayers, buildB, buildAgeTicks;
        int buildSerial;

        /**
         * Copies every field, and copies the arrays element by element, so this Ctx keeps its own
         * arrays.
         */
        void copyFrom(Ctx o) {
            t = o.t;
            eyeX = o.eyeX;
            eyeY = o.eyeY;
            eyeZ = o.eyeZ;
            type1 = o.type1;
            type2 = o.type2;
            w = o.w;
            stage = o.stage;
            flare = o.flare;
            System.arraycopy(o.gains, 0, gains, 0, gains.length);
            System.arraycopy(o.drains, 0, drains, 0, drains.length);
            hush = o.hush;
            riftX = o.riftX;
            riftY = o.riftY;
            riftZ = o.riftZ;
            holoX = o.holoX;
            holoY = o.holoY;
            holoZ = o.holoZ;
            giantX = o.giantX;
            giantY = o.giantY;
            giantZ = o.giantZ;
            giantR = o.giantR;
            viewX = o.viewX;
            viewY = o.viewY;
            viewZ = o.viewZ;
            cosLim = o.cosLim;
            lit = o.lit;
            System.arraycopy(o.litX, 0, litX, 0, 2);
            System.arraycopy(o.litZ, 0, litZ, 0, 2);
            System.arraycopy(o.litW, 0, litW, 0, 2);
            buildBase = o.buildBase;
            buildLayers = o.buildLayers;
            buildB = o.buildB;
            buildAgeTicks = o.buildAgeTicks;
            buildSerial = o.buildSerial;
        }

        /**
         * A unit direction is visible when its angle to the view vector is within the cone whose
         * cosine is cosLim.
         */
        boolean seen(double x, double y, double z) {
            return x * viewX + y * viewY + z * viewZ > cosLim;
        }
    }

    /** A growable list of quads, four coloured vertices each. */
    static final class Quads {
        /**
         * Maximum number of quads; each quad takes 28 floats, four vertices of x, y, z, r, g, b,
         * a.
         */
        private final int cap;
        float[] v;
        int n;

        Quads(int cap) {
            this.cap = cap;
            // Storage starts at no more than 256 quads and grows on demand up to cap.
            this.v = new float[Math.min(cap, 256) * 28];
        }

        void clear() { n = 0; }

        boolean full() { return n >= cap; }

        void vertex(int corner, float x, float y, float z, float r, float g, float b, float a) {
            if (corner == 0) {
                // A new quad starts at corner 0, so the cap is checked only there.
                if (full()) return;
                // Doubling keeps growth amortised; the min stops the array passing cap * 28
                // floats.
                if ((n + 1) * 28 > v.length) v = java.util.Arrays.copyOf(v, Math.min(cap * 28, v.length * 2));
                n++;
            }
            // Corners 1 to 3 write into the quad that corner 0 opened, 7 floats apart.
            int o = (n - 1) * 28 + corner * 7;
            v[o] = x;
            v[o + 1] = y;
            v[o + 2] = z;
            v[o + 3] = r;
            v[o + 4] = g;
            v[o + 5] = b;
            v[o + 6] = a;
        }

        /** A camera-facing square of half-size s at unit direction d on the sphere of radius R. */
        void sprite(double dx, double dy, double dz, double s, double r, double g, double b, double a) {
            // Near-invisible sprites are dropped before they use up space.
            if (full() || a < 0.004) return;
            // h is horizontal and perpendicular to d; straight up or down it has no length, so the
            // x axis is used instead.
            double hx = -dz, hz = dx;
            double hl = Math.sqrt(hx * hx + hz * hz);
            if (hl < 1e-6) {
                hx = 1;
                hz = 0;
                hl = 1;
            }
            hx /= hl;
            hz /= hl;
            // u is the sprite's second axis, so the four corners lie at the centre plus or minus s
            // along h and u.
            double ux = -dy * hz, uy = dz * hx - dx * hz, uz = dy * hx;
            float cx = (float) (R * dx), cy = (float) (R * dy), cz = (float) (R * dz);
            float fr = (float) r, fg = (float) g, fb = (float) b, fa = (float) Math.min(1.0, a);
            // Example: for d = (0, 0, -1), h = (1, 0, 0) and u = (0, -1, 0), so the corners are
            // (-s, +s), (+s, +s), (+s, -s) and (-s, -s) in x and y around the point (0, 0, -100).
            vertex(0, (float) (cx - (hx + ux) * s), (float) (cy - uy * s), (float) (cz - (hz + uz) * s), fr, fg, fb, fa);
            vertex(1, (float) (cx + (hx - ux) * s), (float) (cy + uy * -s), (float) (cz + (hz - uz) * s), fr, fg, fb, fa);
            vertex(2, (float) (cx + (hx + ux) * s), (float) (cy + uy * s), (float) (cz + (hz + uz) * s), fr, fg, fb, fa);
            vertex(3, (float) (cx - (hx - ux) * s), (float) (cy + uy * s), (float) (cz - (hz - uz) * s), fr, fg, fb, fa);
        }

        /**
         * Sends n * 4 vertices in corner order, four per quad.
         */
        void emit(SpiritSkyMesh.Sink out) {
            for (int i = 0; i < n * 4; i++) {
                int o = i * 7;
                out.vertex(v[o], v[o + 1], v[o + 2], v[o + 3], v[o + 4], v[o + 5], v[o + 6]);
            }
        }
    }

    /**
     * Radius of the sky sphere; all quad positions are unit directions scaled by it.
     */
    private static final double R = 100.0;
    /**
     * Band edges in degrees of elevation: twelve edges give eleven rows, packed closely around the
     * horizon where colour changes fastest.
     */
    private static final double[] EDGE = {-90, -30, -10, -4, 0, 3, 8, 15, 25, 40, 60, 90};
    /**
     * Columns around the dome, each 7.5 degrees of azimuth wide.
     */
    private static final int COLS = 48;

    /** One frame's sky: the dome's colours and the star, veil and glow passes. */
    static final class Builder {
        final Ctx ctx = new Ctx();
        final double[] buildColor1 = new double[3];
        final double[] buildColor2 = new double[3];
        /**
         * domeColor uses this as the first type's horizon colour in place of that type's own
         * horizon.
         */
        final double[] buildHorizon = new double[3];
        final Quads stars;
        final Quads veil;
        final Quads glow;
        /** Energy points of the last buildEnergy: x, y, z, weight. */
        final List<double[]> energy = new ArrayList<>();

        Builder(int capacity) {
            stars = new Quads(capacity);
            veil = new Quads(capacity);
            glow = new Quads(capacity);
        }

        /** Fills the star, veil and glow passes for the context. */
        void build() {
            stars.clear();
            veil.clear();
            glow.clear();
            // The star amount blends from the idle level toward the first type's level by
            // buildBase.
            double starsK = TypeSkyData.IDLE_STARS * (1.0 - ctx.buildBase);
            if (ctx.type1 >= 0) starsK += TypeSkyData.TYPES[ctx.type1].stars * ctx.buildBase;
            // Example: starsK 0.5 gives half of N_STARS indices; the min caps it at all of them.
            int n = (int) (TypeSkyData.N_STARS * Math.min(1.0, starsK));
            for (int i = 0; i < n; i++) {
                double az = starHash(i, 1) * Math.PI * 2.0;
                // Taking asin of the hash makes sin(elevation) follow the hash directly, so stars
                // spread over the dome's area instead of bunching at the zenith.
                double el = Math.asin(starHash(i, 2));
                double[] d = dir(az, el);
                // Hidden stars still use their index, so the stars that stay visible keep their
                // places as the view turns.
                if (!ctx.seen(d[0], d[1], d[2])) continue;
                // Brightness swings between 0.2 and 1.0, at a per-star rate from 1 to 3 and with
                // phase i.
                double tw = 0.6 + 0.4 * Math.sin(ctx.t * (1.0 + 2.0 * starHash(i, 3)) + i);
                double[] c = TypeSkyData.IDLE_STAR_COL;
                stars.sprite(d[0], d[1], d[2], 0.12 + 0.1 * starHash(i, 4), c[0], c[1], c[2], tw * Math.min(1.0, starsK));
            }
            if (ctx.buildLayers > 0.0) {
                // With two types the first type's share is 1 - buildB and the second's is buildB;
                // with one type it gets the full layer weight.
                if (ctx.type1 >= 0) motes(glow, TypeSkyData.TYPES[ctx.type1], ctx.buildLayers * (ctx.type2 >= 0 ? 1.0 - ctx.buildB : 1.0), false);
                if (ctx.type2 >= 0) motes(glow, TypeSkyData.TYPES[ctx.type2], ctx.buildLayers * ctx.buildB, false);
            }
        }

        /** The energy layer of one type alone, as weighted points; role 2 is the second of two types. */
        void buildEnergy(int type, int role) {
            energy.clear();
            TypeSkyData.Type t = TypeSkyData.TYPES[type];
            // Role 1 weighs by 1 - buildB, role 2 by buildB, and any other role uses full weight.
            double k = role == 2 ? ctx.buildB : role == 1 ? 1.0 - ctx.buildB : 1.0;
            if (t.energy() instanceof TypeSkyData.Motes m) {
                for (int i = 0; i < m.n; i++) {
                    double[] p = mote(m, i, type);
                    if (p != null) energy.add(new double[]{p[0] * R, p[1] * R, p[2] * R, p[3] * k});
                }
            } else {
                // A layer without motes rises from the type's glow direction.
                double el = Math.toRadians(t.glowEl);
                // Twenty-four points 15 degrees apart form a ring at that elevation, all with the
                // same weight k.
                for (int i = 0; i < 24; i++) {
                    double[] d = dir(Math.PI * 2.0 * i / 24.0, el);
                    energy.add(new double[]{d[0] * R, d[1] * R, d[2] * R, k});
                }
            }
        }

        /** Draws the dome's quads: rows between the band edges, coloured by elevation and glow. */
        void emitDome(SpiritSkyMesh.Sink out) {
            // Each band runs from EDGE[b] up to EDGE[b + 1].
            for (int b = 0; b + 1 < EDGE.length; b++) {
                double e0 = Math.toRadians(EDGE[b]), e1 = Math.toRadians(EDGE[b + 1]);
                for (int c = 0; c < COLS; c++) {
                    double a0 = Math.PI * 2.0 * c / COLS, a1 = Math.PI * 2.0 * (c + 1) / COLS;
                    double[][] q = {dir(a0, e0), dir(a1, e0), dir(a1, e1), dir(a0, e1)};
                    // A quad is skipped only when none of its four corners is in view, so quads
                    // crossing the cone's edge are still drawn.
                    if (!(ctx.seen(q[0][0], q[0][1], q[0][2]) || ctx.seen(q[1][0], q[1][1], q[1][2])
                            || ctx.seen(q[2][0], q[2][1], q[2][2]) || ctx.seen(q[3][0], q[3][1], q[3][2]))) {
                        continue;
                    }
                    for (double[] d : q) {
                        double[] col = domeColor(d);
                        out.vertex((float) (R * d[0]), (float) (R * d[1]), (float) (R * d[2]),
                                (float) col[0], (float) col[1], (float) col[2], 1.0F);
                    }
                }
            }
        }

        private double[] domeColor(double[] d) {
            double[] idle = gradient(TypeSkyData.IDLE_TOP, TypeSkyData.IDLE_MID, TypeSkyData.IDLE_HORIZON,
                    TypeSkyData.IDLE_BOTTOM, d[1]);
            // The idle glow follows how closely d points along IDLE_GLOW_DIR; facing away
            // contributes nothing.
            double glowK = Math.max(0.0, d[0] * TypeSkyData.IDLE_GLOW_DIR[0] + d[1] * TypeSkyData.IDLE_GLOW_DIR[1]
                    + d[2] * TypeSkyData.IDLE_GLOW_DIR[2]);
            // The sixth power tightens the glow into a spot: a dot of 0.9 gives 0.531 * 0.6, about
            // 0.32.
            glowK = Math.pow(glowK, 6.0) * 0.6;
            for (int i = 0; i < 3; i++) idle[i] += TypeSkyData.IDLE_GLOW_COL[i] * glowK;
            // With no type or no base weight, the idle colour is returned without the cap of 1
            // used below.
            if (ctx.type1 < 0 || ctx.buildBase <= 0.0) return idle;
            TypeSkyData.Type a = TypeSkyData.TYPES[ctx.type1];
            // Only the first type takes its horizon from buildHorizon; the second type uses its
            // own horizon.
            double[] own = gradient(a.top, a.mid, buildHorizon, a.bottom, d[1]);
            if (ctx.type2 >= 0) {
                TypeSkyData.Type b = TypeSkyData.TYPES[ctx.type2];
                double[] other = gradient(b.top, b.mid, b.horizon, b.bottom, d[1]);
                for (int i = 0; i < 3; i++) own[i] += (other[i] - own[i]) * ctx.buildB;
            }
            // The types' glow colours light the sky toward the horizon, brighter with a flare.
            double near = Math.max(0.0, 1.0 - Math.abs(d[1]) * 4.0) * (0.25 + 0.5 * ctx.flare);
            for (int i = 0; i < 3; i++) {
                // The glow colour moves from buildColor1 toward buildColor2 by buildB.
                double glow = buildColor1[i] + (buildColor2[i] - buildColor1[i]) * ctx.buildB;
                own[i] += glow * near;
            }
            double[] out = new double[3];
            // Final blend from idle to the types' colour by buildBase, capped at 1 per channel.
            for (int i = 0; i < 3; i++) out[i] = Math.min(1.0, idle[i] + (own[i] - idle[i]) * ctx.buildBase);
            return out;
        }

        private void motes(Quads into, TypeSkyData.Type type, double weight, boolean energyOnly) {
            // Very low weights are skipped entirely.
            if (weight <= 0.004 || type.layers == null) return;
            int ti = TypeSkyData.index(type.key);
            for (TypeSkyData.Layer layer : type.layers) {
                // Only Motes layers draw here; with energyOnly set, only those marked as energy.
                if (!(layer instanceof TypeSkyData.Motes m) || (energyOnly && !m.energy)) continue;
                for (int i = 0; i < m.n && !into.full(); i++) {
                    double[] p = mote(m, i, ti);
                    if (p == null || !ctx.seen(p[0], p[1], p[2])) continue;
                    // Colours cycle through the layer's list by mote index.
                    double[] col = m.cols == null || m.cols.length == 0 ? TypeSkyData.IDLE_STAR_COL : m.cols[i % m.cols.length];
                    // Size is placed between the first and last entries of the size list by a
                    // hash; without a list it is 0.4.
                    double size = m.size == null ? 0.4 : m.size[0] + (m.size[m.size.length - 1] - m.size[0]) * hash(ti, i, 5);
                    // A layer alpha of zero or less falls back to 0.8.
                    into.sprite(p[0], p[1], p[2], size, col[0], col[1], col[2], p[3] * weight * (m.alpha > 0 ? m.alpha : 0.8));
                }
            }
        }

        /** Where mote i of a layer is now, as a unit direction and a life alpha; null before it is born. */
        private double[] mote(TypeSkyData.Motes m, int i, int type) {
            // Lifespan lies between the first and last life entries; without them it is 80.
            double life = m.life == null ? 80.0 : m.life[0] + (m.life[m.life.length - 1] - m.life[0]) * hash(type, i, 1);
            // The hash staggers the motes so they are not born together. Example: life 80 and t =
            // 2 give 40 / 80 = 0.5 plus that offset.
            double age = ctx.t * 20.0 / Math.max(1.0, life) + hash(type, i, 2);
            // u is how far the mote is through its current life, from 0 up to but not including 1,
            // and it starts again at 0 each cycle.
            double u = age - Math.floor(age);
            double el0 = m.el == null ? 0.0 : m.el[0] + (m.el[m.el.length - 1] - m.el[0]) * hash(type, i, 3);
            double vEl = m.vEl == null ? 0.0 : m.vEl[0];
            // Fixed azimuths apply by index; motes past the list get a hashed azimuth.
            double az = m.fixedAz != null && i < m.fixedAz.length ? m.fixedAz[i] : 360.0 * hash(type, i, 4);
            double vAz = m.vAz == null ? 0.0 : m.vAz[0];
            // u * life / 20 is the time, in units of t, since this life began, so vAz and vEl are
            // degrees per unit of t.
            double[] d = dir(Math.toRadians(az + vAz * u * life / 20.0), Math.toRadians(el0 + vEl * u * life / 20.0));
            double fadeIn = m.fade == null ? 0.1 : m.fade[0];
            double fadeOut = m.fade == null ? 0.2 : m.fade[m.fade.length - 1];
            // Example: fades of 0.1 and 0.2 give alpha 0.5 at u = 0.05 and again at u = 0.9, and 1
            // between them.
            double a = Math.min(ss(0.0, fadeIn, u), 1.0 - ss(1.0 - fadeOut, 1.0, u));
            return new double[]{d[0], d[1], d[2], a};
        }
    }

    private static double hash(int type, int i, int salt) {
        // Multiplying the type by 7919 gives each type and salt its own seed, so the same index
        // means different values across types.
        return SpiritStrip.hash01(type * 7919L + salt, i);
    }

    private static double starHash(int i, int salt) {
        // Stars use a fixed seed of their own, so the star field is the same for every type.
        return SpiritStrip.hash01(0x7E57L + salt, i);
    }

    /**
     * Azimuth 0 points along -Z and turns toward +X; for example, az 0 and el 0 give (0, 0, -1).
     * The result always has unit length.
     */
    private static double[] dir(double az, double el) {
        double ce = Math.cos(el);
        return new double[]{ce * Math.sin(az), Math.sin(el), -ce * Math.cos(az)};
    }

    private static double[] gradient(double[] top, double[] mid, double[] horizon, double[] bottom, double y) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double v;
            if (y >= 0.0) {
                // Above the horizon the colour runs from horizon to mid over y 0 to 0.25, then mid
                // to top; both branches give mid at 0.25, so the colour is continuous.
                v = y < 0.25 ? horizon[i] + (mid[i] - horizon[i]) * ss(0.0, 0.25, y) : mid[i] + (top[i] - mid[i]) * ss(0.25, 1.0, y);
            } else {
                // Below the horizon the colour reaches bottom at y = -0.3 and stays there further
                // down.
                v = horizon[i] + (bottom[i] - horizon[i]) * ss(0.0, 0.3, -y);
            }
            out[i] = v;
        }
        return out;
    }

    /**
     * Picks up to n energy points, brightest first, at least minSepDeg apart and no lower than
     * minElDeg; points weighing under quietK of the brightest are left out. Flat x, y, z triples.
     */
    static double[] pick(Builder b, int n, double minSepDeg, double minElDeg, double quietK) {
        // Works on a copy, so sorting leaves the builder's energy list in its order.
        List<double[]> pts = new ArrayList<>(b.energy);
        // Descending weight; List.sort is stable, so equal weights keep their order from energy.
        pts.sort((p, q) -> Double.compare(q[3], p[3]));
        // The brightest weight sets the quiet threshold; an empty list yields an empty array.
        double top = pts.isEmpty() ? 0.0 : pts.get(0)[3];
        double cosSep = Math.cos(Math.toRadians(minSepDeg));
        double sinEl = Math.sin(Math.toRadians(minElDeg));
        List<double[]> chosen = new ArrayList<>();
        for (double[] p : pts) {
            if (chosen.size() >= n) break;
            // Points with zero weight or less are dropped even when quietK is 0.
            if (p[3] <= 0.0 || p[3] < quietK * top) continue;
            double l = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            // Comparing y over length to sin(minElDeg) tests elevation without taking an arcsine.
            if (l < 1e-9 || p[1] / l < sinEl) continue;
            boolean clear = true;
            for (double[] c : chosen) {
                double lc = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
                // A point whose angle to any point already chosen is under minSepDeg is rejected;
                // for example, 30 degrees gives a cosine limit of about 0.866.
                if ((p[0] * c[0] + p[1] * c[1] + p[2] * c[2]) / (l * lc) > cosSep) {
                    clear = false;
                    break;
                }
            }
            if (clear) chosen.add(p);
        }
        // Coordinates keep their R scaling; the weights are dropped.
        double[] flat = new double[chosen.size() * 3];
        for (int i = 0; i < chosen.size(); i++) {
            flat[i * 3] = chosen.get(i)[0];
            flat[i * 3 + 1] = chosen.get(i)[1];
            flat[i * 3 + 2] = chosen.get(i)[2];
        }
        return flat;
    }
}
