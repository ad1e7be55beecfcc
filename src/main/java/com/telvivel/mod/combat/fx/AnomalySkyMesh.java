package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

final class AnomalySkyMesh {

    interface Ground {
        float top(int x, int z);
    }

    static final int FIRE = 0, ICE = 1, GHOST = 2, WATER = 3, ELECTRIC = 4, GRASS = 5, GROUND = 6,
            FLYING = 7, PSYCHIC = 8, DARK = 9, FAIRY = 10, DRAGON = 11, STEEL = 12, ROCK = 13, BUG = 14,
            POISON = 15, FIGHTING = 16, NORMAL = 17, STARRY = 18, STYLES = 19;

    /**
     * The dome radius that unit directions are scaled to.
     */
    static final float R = 100.0F;

    /**
     * The maximum number of quads emitted per build pass.
     */
    private static final int CAP = 9000;
    private static final double TAU = Math.PI * 2.0;
    private static final float FTAU = 6.2831855F;
    private static final float FPI = 3.1415927F;
    private static final float FD = 0.017453292F;

    private static int style = -1;
    private static double now;
    /**
     * The default view looks along -z with half-angle pi, so until setView is called nothing is
     * culled.
     */
    private static float viewX, viewY, viewZ = -1.0F, viewHalf = FPI;
    private static double camX, camY, camZ;
    private static float leftX = 1.0F, leftY, leftZ;
    private static float upX, upY = 1.0F, upZ;
    private static int quads;
    private static long gen;

    private AnomalySkyMesh() {
    }

    static void setView(float lookX, float lookY, float lookZ, float halfAngle) {
        viewX = lookX;
        viewY = lookY;
        viewZ = lookZ;
        viewHalf = halfAngle;
    }

    static void setCamera(double x, double y, double z, float lx, float ly, float lz, float ux, float uy, float uz) {
        camX = x;
        camY = y;
        camZ = z;
        leftX = lx;
        leftY = ly;
        leftZ = lz;
        upX = ux;
        upY = uy;
        upZ = uz;
    }

    static void frame(int s, double t) {
        style = s;
        now = t;
    }

    static void buildDome(SpiritSkyMesh.Sink out, float fogR, float fogG, float fogB) {
        // A negative style means no anomaly is active, so no dome is built.
        if (style < 0) {
            return;
        }
        Dome.build(out, fogR, fogG, fogB);
    }

    static void buildVeil(SpiritSkyMesh.Sink out) {
        // Resets the quad budget for each pass, so CAP bounds each buffer on its own.
        quads = 0;
        switch (style) {
            case FIRE:
                Fire.billows(out);
                Fire.ash(out);
                break;
            case ICE:
                Ice.banks(out);
                Ice.snow(out);
                break;
            case GHOST:
                Ghost.banks(out);
                break;
            case WATER:
                Water.murk(out);
                Water.bubbles(out);
                break;
            case ELECTRIC:
                Electric.clouds(out);
                Electric.billows(out);
                break;
            case GRASS:
                Grass.haze(out);
                Grass.canopy(out);
                break;
            case GROUND:
                Earth.bands(out);
                racers(out, 27991L, 40, -4.0F, 30.0F, 18.0F, 40.0F, 8.0F, 16.0F, 0.12F, 0.24F, 0.14F, 0.28F,
                        Earth.STREAK);
                break;
            case FLYING:
                Flying.cloudSea(out);
                Flying.clouds(out);
                break;
            case PSYCHIC:
                Psychic.nebula(out);
                break;
            case DARK:
                Dark.banks(out);
                Dark.billows(out);
                break;
            case FAIRY:
                Fairy.clouds(out);
                Fairy.puffs(out);
                break;
            case DRAGON:
                Dragon.banks(out);
                Dragon.billows(out);
                break;
            case STEEL:
                Steel.overcast(out);
                break;
            case ROCK:
                Rock.banks(out);
                Rock.pebbles(out);
                break;
            case BUG:
                Bug.haze(out);
                Bug.canopy(out);
                break;
            case POISON:
                Poison.miasma(out);
                Poison.billows(out);
                break;
            case FIGHTING:
                Fight.banks(out);
                break;
            case NORMAL:
                Normal.clouds(out);
                Normal.puffs(out);
                Normal.fluff(out);
                break;
            case STARRY:
                Starry.band(out);
                break;
            default:
                break;
        }
    }

    static void buildGlow(SpiritSkyMesh.Sink out) {
        quads = 0;
        switch (style) {
            case FIRE:
                Fire.embers(out);
                break;
            case ICE:
                Ice.glints(out);
                break;
            case GHOST:
                Ghost.wisps(out);
                break;
            case WATER:
                Water.ripples(out);
                break;
            case ELECTRIC:
                // update runs before flashes and sparkles, so both draw from the same per-frame
                // state.
                Electric.update();
                Electric.flashes(out);
                Electric.sparkles(out);
                break;
            case GRASS:
                Grass.shafts(out);
                Grass.pollen(out);
                break;
            case GROUND:
                Earth.heat(out);
                break;
            case FLYING:
                racers(out, 16157L, 26, 8.0F, 62.0F, 25.0F, 55.0F, 10.0F, 20.0F, 0.06F, 0.12F, 0.18F, 0.34F,
                        Flying.STREAK);
                break;
            case PSYCHIC:
                Psychic.motes(out);
                break;
            case DARK:
                Dark.embers(out);
                break;
            case FAIRY:
                Fairy.sparkles(out);
                break;
            case DRAGON:
                Dragon.embers(out);
                break;
            case STEEL:
                Steel.sheen(out);
                Steel.glints(out);
                break;
            case ROCK:
                Rock.motes(out);
                break;
            case BUG:
                Bug.fireflies(out);
                break;
            case POISON:
                Poison.spores(out);
                break;
            case FIGHTING:
                Fight.shimmer(out);
                Fight.sparks(out);
                break;
            case NORMAL:
                Normal.light(out);
                break;
            case STARRY:
                Starry.stars(out);
                break;
            default:
                break;
        }
    }

    static void buildAirVeil(SpiritSkyMesh.Sink out, Ground ground) {
        quads = 0;
        switch (style) {
            case FIRE:
                Air.ash(out);
                break;
            case ICE:
                Air.snow(out);
                break;
            case GHOST:
                Air.gravemist(out, ground);
                break;
            case WATER:
                Air.bubbles(out);
                break;
            case GRASS:
                Air.leaves(out);
                break;
            case GROUND:
                Air.dust(out, ground);
                Air.grit(out);
                break;
            case DARK:
                Air.shadows(out);
                break;
            case FAIRY:
                Air.petals(out);
                break;
            case STEEL:
                Air.flakes(out);
                break;
            case ROCK:
                Air.rubble(out);
                break;
            case POISON:
                Air.toxic(out);
                break;
            case FIGHTING:
                Air.gusts(out);
                break;
            case NORMAL:
                Air.fluff(out);
                break;
            default:
                break;
        }
    }

    static void buildAirGlow(SpiritSkyMesh.Sink out) {
        quads = 0;
        switch (style) {
            case FIRE:
                Air.embers(out);
                break;
            case WATER:
                Air.motes(out, Air.PLANKTON_P, 260, 26.0, Air.PLANKTON_GLOW, Air.PLANKTON_CORE);
                break;
            case ELECTRIC:
                Air.crackles(out);
                break;
            case GRASS:
                Air.motes(out, Air.POLLEN_P, 60, 22.0, Air.POLLEN_GLOW, Air.POLLEN_CORE);
                break;
            case FLYING:
                Air.wind(out);
                break;
            case PSYCHIC:
                Air.glyphs(out);
                break;
            case FAIRY:
                Air.glitter(out);
                break;
            case DRAGON:
                Air.flares(out);
                break;
            case STEEL:
                Air.flakeGlints(out);
                break;
            case BUG:
                Air.fireflies(out);
                break;
            case POISON:
                Air.motes(out, Air.SPORE_P, 120, 24.0, Air.SPORE_GLOW, Air.SPORE_CORE);
                break;
            case FIGHTING:
                Air.battleSparks(out);
                break;
            default:
                break;
        }
    }

    private static float cosLimit(float margin) {
        float a = viewHalf + margin;
        // Once the widened half-angle reaches pi, the cone covers the whole sphere; -2 sits below
        // any dot product of unit vectors, so every direction passes.
        return a >= FPI ? -2.0F : Mth.cos(a);
    }

    private static boolean seen(float x, float y, float z, float cosLim) {
        // The dot product of a unit direction with the view vector is the cosine of the angle
        // between them. The point counts as seen when that angle is inside the limit.
        return x * viewX + y * viewY + z * viewZ > cosLim;
    }

    private static boolean visible(float x, float y, float z, float reach) {
        // Widens the cone by the object's angular reach plus a 2-degree margin, so objects near
        // the edge are not culled early.
        return seen(x, y, z, cosLimit(reach + 0.034906585F));
    }

    private static boolean airSeen(float dx, float dy, float dz, float r, float cosLim) {
        // Comparing against cosLim * r avoids normalising an offset of length r.
        return dx * viewX + dy * viewY + dz * viewZ > cosLim * r;
    }

    private static float clamp01(float v) {
        return v <= 0.0F ? 0.0F : v >= 1.0F ? 1.0F : v;
    }

    private static float smooth(float v) {
        return SpiritStrip.smooth(v);
    }

    private static float bump(float x) {
        float b = 1.0F - x * x;
        return b <= 0.0F ? 0.0F : b * b;
    }

    private static double h01(long seed, long n) {
        return SpiritStrip.hash01(seed, n);
    }

    private static float hf(long seed, long n, float lo, float hi) {
        return lo + (hi - lo) * (float) SpiritStrip.hash01(seed, n);
    }

    // Mixes the salt and two indices into a well-scrambled 64-bit seed.
    private static long seed(long salt, long a, long b) {
        long z = salt + a * -7046029254386353131L + b * -4417276706812531889L;
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    private static float cycle(long seed, float period) {
        // A per-seed phase offset staggers the cycles. gen records which repetition is current, so
        // callers can reseed each repeat; the result lies in [0, period).
        double u = now + h01(seed, 99L) * period;
        double g = Math.floor(u / period);
        gen = (long) g;
        return (float) (u - g * period);
    }

    private static float wave(double rate, double phase) {
        return (float) Math.sin(TAU * SpiritStrip.frac(rate * now) + phase);
    }

    private static float wrap(double v, double cam, double c) {
        double d = v - cam;
        // Moves the offset into [-c/2, c/2) around the camera. For example, d = 70 with c = 100
        // gives -30, so content tiles seamlessly as the camera moves.
        return (float) (d - c * Math.floor(d / c + 0.5));
    }

    private static float[] rgb(int c) {
        // Unpacks 0xRRGGBB into 0..1 floats; any bits above the low 24 are ignored.
        return new float[]{(c >> 16 & 255) / 255.0F, (c >> 8 & 255) / 255.0F, (c & 255) / 255.0F};
    }

    private static float qx, qy, qz;
    private static float ex, ey, ez, nx, ny, nz;

    /**
     * Writes the result into qx, qy, qz. Azimuth 0 at elevation 0 points along -z, and positive
     * elevation points up.
     */
    private static void dir(float azRad, float elRad) {
        float ce = Mth.cos(elRad);
        qx = ce * Mth.sin(azRad);
        qy = Mth.sin(elRad);
        qz = -ce * Mth.cos(azRad);
    }

    private static void basis(float px, float py, float pz) {
        // ex, ez is a horizontal tangent perpendicular to p; n = e × p completes the frame.
        // Directly overhead, where the horizontal length is near zero, it falls back to +x to
        // avoid dividing by zero.
        float h = (float) Math.sqrt(px * px + pz * pz);
        if (h < 0.0001F) {
            ex = 1.0F;
            ey = 0.0F;
            ez = 0.0F;
        } else {
            ex = -pz / h;
            ey = 0.0F;
            ez = px / h;
        }
        nx = ey * pz - ez * py;
        ny = ez * px - ex * pz;
        nz = ex * py - ey * px;
    }

    private static float lattice(int x, int y, int z) {
        int h = x * 374761393 + y * 668265263 + z * 1274126177;
        h = (h ^ h >>> 13) * 1274126177;
        h ^= h >>> 16;
        // Keeps the low 24 bits so the value fits a float mantissa exactly and lies in [0, 1).
        return (h & 16777215) * (1.0F / 16777216.0F);
    }

    private static float vnoise(float x, float y, float z) {
        int ix = Mth.floor(x);
        int iy = Mth.floor(y);
        int iz = Mth.floor(z);
        float fx = x - (float) ix;
        float fy = y - (float) iy;
        float fz = z - (float) iz;
        // Smoothstep weights give trilinear interpolation of lattice values with zero slope at
        // cell borders, which removes visible creases.
        float ux = fx * fx * (3.0F - 2.0F * fx);
        float uy = fy * fy * (3.0F - 2.0F * fy);
        float uz = fz * fz * (3.0F - 2.0F * fz);
        float a = Mth.lerp(ux, lattice(ix, iy, iz), lattice(ix + 1, iy, iz));
        float b = Mth.lerp(ux, lattice(ix, iy + 1, iz), lattice(ix + 1, iy + 1, iz));
        float c = Mth.lerp(ux, lattice(ix, iy, iz + 1), lattice(ix + 1, iy, iz + 1));
        float d = Mth.lerp(ux, lattice(ix, iy + 1, iz + 1), lattice(ix + 1, iy + 1, iz + 1));
        return Mth.lerp(uz, Mth.lerp(uy, a, b), Mth.lerp(uy, c, d));
    }

    private static float fbm(float x, float y, float z) {
        // The octave weights sum to 1.0, so the result stays in [0, 1). The offsets decorrelate
        // the octaves.
        return 0.55F * vnoise(x, y, z) + 0.3F * vnoise(2.03F * x + 11.3F, 2.03F * y - 7.1F, 2.03F * z + 3.7F) + 0.15F * vnoise(4.11F * x - 5.9F, 4.11F * y + 13.7F, 4.11F * z - 9.4F);
    }

    private static void put(SpiritSkyMesh.Sink out, float k, float x, float y, float z, float cr, float cg, float cb, float alpha) {
        // k scales unit directions out to dome radius R, while k = 1 passes world-space offsets
        // through. Colour and alpha are clamped into range here so that callers can overshoot.
        out.vertex(k * x, k * y, k * z, clamp01(cr), clamp01(cg), clamp01(cb), clamp01(alpha));
    }

    private static void fan(SpiritSkyMesh.Sink out, float k, float x, float y, float z, float tx, float ty, float tz, float sx, float sy, float sz, float ra, float rb, int seg, float[] c, float a) {
        // Skips when alpha is below the visible threshold or when the seg quads would push the
        // per-pass total past CAP; the whole fan is dropped, never a partial one.
        if (a < 0.004F || quads + seg > CAP) {
            return;
        }
        // seg must divide 16 so the stride lands on the 17-entry lookup tables; seg 8 gives stride
        // 2, seg 4 gives stride 4. Entry 16 repeats entry 0 and closes the ring.
        int stride = 16 / seg;
        for (int i = 0; i < seg; ++i) {
            float c0 = FAN_C[i * stride] * ra;
            float s0 = FAN_S[i * stride] * rb;
            float c1 = FAN_C[(i + 1) * stride] * ra;
            float s1 = FAN_S[(i + 1) * stride] * rb;
            float x1 = x + tx * c1 + sx * s1;
            float y1 = y + ty * c1 + sy * s1;
            float z1 = z + tz * c1 + sz * s1;
            // Each segment is a degenerate quad whose fourth vertex repeats the third, so the sink
            // can take quads while the shape is a triangle fan. The centre carries alpha a and the
            // rim fades to zero.
            put(out, k, x, y, z, c[0], c[1], c[2], a);
            put(out, k, x + tx * c0 + sx * s0, y + ty * c0 + sy * s0, z + tz * c0 + sz * s0, c[0], c[1], c[2], 0.0F);
            put(out, k, x1, y1, z1, c[0], c[1], c[2], 0.0F);
            put(out, k, x1, y1, z1, c[0], c[1], c[2], 0.0F);
        }
        quads += seg;
    }

    private static void puff(SpiritSkyMesh.Sink out, float k, float x, float y, float z, float tx, float ty, float tz, float sx, float sy, float sz, float ra, float rb, int seg, float[] low, float[] high, float a) {
        // A puff emits two quads per segment, an inner ring and an outer ring, so it reserves 2 *
        // seg against CAP before drawing anything.
        if (a < 0.004F || quads + 2 * seg > CAP) {
            return;
        }
        int stride = 16 / seg;
        float am = 0.55F * a;
        float dr = high[0] - low[0];
        float dg = high[1] - low[1];
        float db = high[2] - low[2];
        for (int i = 0; i < seg; ++i) {
            float c0 = FAN_C[i * stride];
            float s0 = FAN_S[i * stride];
            float c1 = FAN_C[(i + 1) * stride];
            float s1 = FAN_S[(i + 1) * stride];
            float ox0 = tx * c0 * ra + sx * s0 * rb;
            float oy0 = ty * c0 * ra + sy * s0 * rb;
            float oz0 = tz * c0 * ra + sz * s0 * rb;
            float ox1 = tx * c1 * ra + sx * s1 * rb;
            float oy1 = ty * c1 * ra + sy * s1 * rb;
            float oz1 = tz * c1 * ra + sz * s1 * rb;
            // Colour runs from low at the bottom of the puff to high at the top, following the
            // sine of the rim angle. The inner ring at half radius takes the middle half of that
            // range, and the centre takes the exact midpoint.
            float i0 = 0.5F + 0.25F * s0;
            float i1 = 0.5F + 0.25F * s1;
            float h0 = 0.5F + 0.5F * s0;
            float h1 = 0.5F + 0.5F * s1;
            float ix0 = x + 0.5F * ox0;
            float iy0 = y + 0.5F * oy0;
            float iz0 = z + 0.5F * oz0;
            float ix1 = x + 0.5F * ox1;
            float iy1 = y + 0.5F * oy1;
            float iz1 = z + 0.5F * oz1;
            // The first quad joins the centre to the inner ring, closed by repeating the second
            // inner vertex. The second quad joins the inner ring to the outer ring, where alpha
            // falls from 0.55a to zero.
            put(out, k, x, y, z, low[0] + dr * 0.5F, low[1] + dg * 0.5F, low[2] + db * 0.5F, a);
            put(out, k, ix0, iy0, iz0, low[0] + dr * i0, low[1] + dg * i0, low[2] + db * i0, am);
            put(out, k, ix1, iy1, iz1, low[0] + dr * i1, low[1] + dg * i1, low[2] + db * i1, am);
            put(out, k, ix1, iy1, iz1, low[0] + dr * i1, low[1] + dg * i1, low[2] + db * i1, am);
            put(out, k, ix0, iy0, iz0, low[0] + dr * i0, low[1] + dg * i0, low[2] + db * i0, am);
            put(out, k, x + ox0, y + oy0, z + oz0, low[0] + dr * h0, low[1] + dg * h0, low[2] + db * h0, 0.0F);
            put(out, k, x + ox1, y + oy1, z + oz1, low[0] + dr * h1, low[1] + dg * h1, low[2] + db * h1, 0.0F);
            put(out, k, ix1, iy1, iz1, low[0] + dr * i1, low[1] + dg * i1, low[2] + db * i1, am);
        }
        quads += 2 * seg;
    }

    private static void dot(SpiritSkyMesh.Sink out, float px, float py, float pz, float r, int seg, float[] c, float a) {
        basis(px, py, pz);
        // A disc tangent to the dome at direction p, scaled out to radius R.
        fan(out, R, px, py, pz, ex, ey, ez, nx, ny, nz, r, r, seg, c, a);
    }

    private static void spot(SpiritSkyMesh.Sink out, float x, float y, float z, float r, int seg, float[] c, float a) {
        // Billboards in camera space using the left and up axes, so the spot always faces the
        // viewer.
        fan(out, 1.0F, x, y, z, leftX, leftY, leftZ, upX, upY, upZ, r, r, seg, c, a);
    }

    private static final int BANK_COLS = 16;
    private static final int BANK_ROWS = 4;
    private static final int BANK_ROW = BANK_COLS + 1;
    private static final int BANK_VERTS = (BANK_ROWS + 1) * BANK_ROW;
    private static final float[] BX = new float[BANK_VERTS];
    private static final float[] BY = new float[BANK_VERTS];
    private static final float[] BZ = new float[BANK_VERTS];
    private static final float[] BA = new float[BANK_VERTS];
    private static final float[] BH = new float[BANK_VERTS];
    private static final boolean[] BV = new boolean[BANK_VERTS];

    private static void bank(SpiritSkyMesh.Sink out, float az, float el, float w, float h, float[] low, float[] high, float a, float lumpX, float lumpY) {
        // Reserves a full 16 by 4 grid against CAP up front, though culled cells may later use
        // fewer quads.
        if (a < 0.004F || quads + BANK_COLS * BANK_ROWS > CAP) {
            return;
        }
        dir(az * FD, el * FD);
        // The reach is the bank's half-diagonal in radians, so the whole bank is culled when even
        // its farthest corner would be outside the view cone.
        if (!visible(qx, qy, qz, (float) Math.sqrt(w * w + h * h) * FD)) {
            return;
        }
        // Each vertex is tested against a cone widened by 6 degrees; a cell is dropped only when
        // all four of its corners fall outside, so cells crossing the edge of the view still draw.
        float lim = cosLimit(0.10471976F);
        int n = 0;
        for (int j = 0; j <= BANK_ROWS; ++j) {
            float v = -1.0F + 2.0F * j / BANK_ROWS;
            for (int i = 0; i <= BANK_COLS; ++i) {
                float u = -1.0F + 2.0F * i / BANK_COLS;
                // The lump factor ranges from 0.4 to 1.0 and varies only along u, so each bank
                // gets a lumpy horizontal profile that the caller's lumpX and lumpY seeds keep
                // stable.
                float lump = 0.4F + 0.6F * vnoise(u * 2.6F + lumpX, lumpY, 0.5F);
                dir((az + u * w) * FD, (el + v * h) * FD);
                BX[n] = qx;
                BY[n] = qy;
                BZ[n] = qz;
                BV[n] = seen(qx, qy, qz, lim);
                // bump(u) * bump(v) fades alpha to zero at the grid border, where u or v equals
                // ±1, and peaks at the centre.
                BA[n] = a * bump(u) * bump(v) * lump;
                BH[n] = 0.5F + 0.5F * v;
                ++n;
            }
        }
        float dr = high[0] - low[0];
        float dg = high[1] - low[1];
        float db = high[2] - low[2];
        for (int j = 0; j < BANK_ROWS; ++j) {
            for (int i = 0; i < BANK_COLS; ++i) {
                int i00 = j * BANK_ROW + i;
                int i01 = i00 + 1;
                int i10 = i00 + BANK_ROW;
                int i11 = i10 + 1;
                // Cells whose four corner alphas sum below the threshold are skipped, so the faded
                // border emits no quads.
                if (BA[i00] + BA[i01] + BA[i10] + BA[i11] < 0.004F) {
                    continue;
                }
                if (!BV[i00] && !BV[i01] && !BV[i10] && !BV[i11]) {
                    continue;
                }
                // Vertices go in ring order 00, 01, 11, 10, so the quad does not cross itself.
                bankVertex(out, i00, low, dr, dg, db);
                bankVertex(out, i01, low, dr, dg, db);
                bankVertex(out, i11, low, dr, dg, db);
                bankVertex(out, i10, low, dr, dg, db);
                ++quads;
            }
        }
    }

    private static void bankVertex(SpiritSkyMesh.Sink out, int i, float[] low, float dr, float dg, float db) {
        put(out, R, BX[i], BY[i], BZ[i], low[0] + dr * BH[i], low[1] + dg * BH[i], low[2] + db * BH[i], BA[i]);
    }

    private static final int LINE_MAX = 16;
    private static final float[] LX = new float[LINE_MAX];
    private static final float[] LY = new float[LINE_MAX];
    private static final float[] LZ = new float[LINE_MAX];
    private static final float[] LW = new float[LINE_MAX];
    private static final float[] LA = new float[LINE_MAX];
    private static final float[] SX = new float[LINE_MAX];
    private static final float[] SY = new float[LINE_MAX];
    private static final float[] SZ = new float[LINE_MAX];

    private static final float[] FAN_C = new float[17];
    private static final float[] FAN_S = new float[17];

    private static final float[] COL = new float[3];
    private static final float[] COL2 = new float[3];

    static {
        for (int k = 0; k <= 16; ++k) {
            FAN_C[k] = (float) Math.cos(TAU * k / 16.0);
            FAN_S[k] = (float) Math.sin(TAU * k / 16.0);
        }
    }
}
