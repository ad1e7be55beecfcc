/*
 * Generates the vertex streams for animated sky styles: an opaque colour dome, far shapes laid on
 * a radius-100 sphere of view directions, and near particles placed camera-relative in tiles that
 * wrap around the camera. A caller stores the view cone, the camera and the style and clock
 * through setView, setCamera and frame. It then calls buildDome, buildVeil, buildGlow,
 * buildAirVeil and buildAirGlow, each switching on the style and writing four-vertex quads to a
 * SpiritSkyMesh.Sink. Every shape is recomputed on each call from the clock and seeded hashes,
 * with cycle() splitting time into generations that reseed a shape. All state, scratch arrays
 * included, is static and shared.
 */
package com.telvivel.mod.combat.fx;

import net.minecraft.util.Mth;

/**
 * Static-only holder: every builder and helper is a static method working on the static fields
 * below, so the whole program shares one set of view, camera, clock, budget and scratch state, and
 * each call leaves its results in those fields for the next one.
 */
final class AnomalySkyMesh {

    /**
     * CPU mesh builder for the anomaly sky shows - emits world-space, camera-relative, alpha-weighted
     * shapes into a {@link SpiritSkyMesh.Sink}: small glowing points drifting upward (embers),
     * points drifting down (ash, snow), low puffs resting on the ground (grave mist) and rising
     * bubbles. Particle positions come from hashed per-particle parameters and the clock, wrapped
     * into a tile around the camera.
     */
    /**
     * Surface lookup for a block column; {@code NaN} means no surface.
     */
    interface Ground {
        /** The top-surface Y at (x, z), or NaN where there is none. */
        float top(int blockX, int blockZ);
    }

    /**
     * Style indices passed through frame. Each picks a case in the four build switches and a row
     * in Dome's per-style tables, which have 19 rows, so a style given to frame must be -1 or 0 to
     * 18; STYLES is that count of 19, and Dome's ACCENT table lists one accent per index in this
     * same order.
     */
    static final int FIRE = 0, ICE = 1, GHOST = 2, WATER = 3, ELECTRIC = 4, GRASS = 5, GROUND = 6,
            FLYING = 7, PSYCHIC = 8, DARK = 9, FAIRY = 10, DRAGON = 11, STEEL = 12, ROCK = 13, BUG = 14,
            POISON = 15, FIGHTING = 16, NORMAL = 17, STARRY = 18, STYLES = 19;

    /**
     * Sky radius. Unit view directions are multiplied by R in put, so a shape with an angular
     * radius of r radians spans about 100 r units on the sphere; 0.01 rad is one unit, and a 1
     * degree radius is about 1.75 units.
     */
    static final float R = 100.0F;

    /**
     * Quad budget per build call. Each build method resets quads to zero, and every shape compares
     * quads plus its own quad count with CAP before writing anything, so a shape that would not
     * fit is dropped whole rather than cut short. Dome quads are written directly and are not
     * counted.
     */
    private static final int CAP = 9000;
    private static final double TAU = Math.PI * 2.0;
    /**
     * Float copies of 2π and π for the float trig calls; TAU stays a double wherever the clock is
     * involved.
     */
    private static final float FTAU = 6.2831855F;
    private static final float FPI = 3.1415927F;
    /**
     * Degrees-to-radians factor, π/180. Angles in the style classes are written in degrees and
     * multiplied by FD before they reach dir or become a radius.
     */
    private static final float FD = 0.017453292F;

    /**
     * -1 means no style: buildDome returns early and the other four build switches fall to their
     * empty default, so nothing is emitted until frame sets a style.
     */
    private static int style = -1;
    /**
     * Clock set by frame. Every rate in this file is per unit of this value; it is a double so
     * that large times keep sub-unit precision until cycle, wrap, frac or the % 4096 steps in Dome
     * reduce it.
     */
    private static double now;
    /**
     * Look direction and half angle of the view cone. The defaults look along -Z with a half angle
     * of π, which makes cosLimit return -2 for any margin, so every shape passes the culling tests
     * until setView narrows the cone.
     */
    private static float viewX, viewY, viewZ = -1.0F, viewHalf = FPI;
    /**
     * Camera world position. Only the Air builders read it, subtracting it inside wrap so particle
     * positions come out camera-relative and small.
     */
    private static double camX, camY, camZ;
    /**
     * Camera left and up axes, defaulting to +X and +Y. spot, the Air puffs and the Air blades use
     * them as the two in-plane directions of camera-facing shapes.
     */
    private static float leftX = 1.0F;
    private static float leftY = 0f;
    private static float leftZ = 0f;
    private static float upX = 0f;
    private static float upY = 1.0F;
    private static float upZ = 0f;
    /**
     * Quads written so far in the current build call, compared with CAP by every shape writer.
     */
    private static int quads;
    /**
     * Generation number written by the latest cycle call. Callers read it straight after cycle to
     * seed the look of the current generation; a second cycle call in between would overwrite it.
     */
    private static long gen;

    private AnomalySkyMesh() {
    }

    /**
     * Stores the view cone used for culling. The look vector is dotted with unit directions and
     * compared with a cosine, so it should be unit length, and halfAngle is in radians.
     */
    static void setView(float lookX, float lookY, float lookZ, float halfAngle) {
        viewX = lookX;
        viewY = lookY;
        viewZ = lookZ;
        viewHalf = halfAngle;
    }

    /**
     * Stores the camera world position and its left and up axes. The axes are used as given for
     * camera-facing shapes, so they should be unit length and perpendicular for those shapes to
     * keep their proportions.
     */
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

    /**
     * Selects the style and clock for the following build calls. Nothing else is reset here; each
     * build method resets its own quad count.
     */
    static void frame(int s, double t) {
        style = s;
        now = t;
    }

    /**
     * Emits the background dome. fogR, fogG and fogB are the colour each band blends toward by its
     * fog weight. Returns with no output while no style is set, since Dome.build indexes its
     * per-style arrays with style.
     */
    static void buildDome(SpiritSkyMesh.Sink out, float fogR, float fogG, float fogB) {
        if (style < 0) {
            return;
        }
        Dome.build(out, fogR, fogG, fogB);
    }

    /**
     * Emits the far sky layer of each style: banks, billows, haze and other broad shapes, plus
     * slow particles for some styles. quads starts at zero here, so this call has its own CAP
     * budget; a style with no case emits nothing.
     */
    static void buildVeil(SpiritSkyMesh.Sink out) {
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
                // Ground style uses the shared racers with salt 27991: 40 trails at elevations of
                // -4 to 30 degrees, 18 to 40 degrees long, moving 8 to 16 degrees of azimuth per
                // unit of age, with half-widths of 0.12 to 0.24 degrees and peak alpha 0.14 to
                // 0.28.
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

    /**
     * Emits the bright sky layer: embers, glints, sparkles, stars, flashes and other small bright
     * shapes. It has its own CAP budget because quads resets to zero here.
     */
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
                // update must run first: flashes only reads the per-flash arrays that update fills
                // for the current clock, and would otherwise draw a stale state.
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
                // Flying style reuses racers with salt 16157: 26 trails at 8 to 62 degrees
                // elevation, 25 to 55 degrees long, faster at 10 to 20 degrees per unit, thinner
                // at 0.06 to 0.12 degrees and brighter at 0.18 to 0.34 peak alpha.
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

    /**
     * Emits the near-air layer in camera-relative block units (k = 1). ground supplies surface
     * heights for the two cases whose puffs sit on terrain; it is only read in those cases, so
     * other styles never call it.
     */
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
                // Grave mist needs ground because each puff's height comes from the surface below
                // it rather than from a wrapped Y coordinate.
                Air.gravemist(out, ground);
                break;
            case WATER:
                Air.bubbles(out);
                break;
            case GRASS:
                Air.leaves(out);
                break;
            case GROUND:
                // Ground style draws both dust puffs, which query the surface, and airborne grit
                // streaks, which do not.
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

    /**
     * Emits the glowing near-air particles of each style, again with its own CAP budget because
     * quads resets to zero.
     */
    static void buildAirGlow(SpiritSkyMesh.Sink out) {
        quads = 0;
        switch (style) {
            case FIRE:
                Air.embers(out);
                break;
            case WATER:
                // Water, grass and poison share Air.motes and differ only in the parameter table,
                // particle count, wrap tile and the two colours passed in.
                Air.motes(out, Air.PLANKTON_P, Air.PLANKTON, Air.PLANKTON_TILE, Air.PLANKTON_GLOW, Air.PLANKTON_CORE);
                break;
            case ELECTRIC:
                Air.crackles(out);
                break;
            case GRASS:
                Air.motes(out, Air.POLLEN_P, Air.POLLEN, Air.POLLEN_TILE, Air.POLLEN_GLOW, Air.POLLEN_CORE);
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
                Air.motes(out, Air.SPORE_P, Air.SPORES, Air.SPORE_TILE, Air.SPORE_GLOW, Air.SPORE_CORE);
                break;
            case FIGHTING:
                Air.battleSparks(out);
                break;
            default:
                break;
        }
    }

    /**
     * Cosine threshold for the view cone widened by margin radians. Once the widened angle reaches
     * π the cone covers every direction, and -2 is returned because a dot product of unit vectors
     * is never below -1, so every test passes. Example: half angle 0.8 plus margin 0.2 gives
     * cos(1.0), about 0.54.
     */
    private static float cosLimit(float margin) {
        float a = viewHalf + margin;
        return a >= FPI ? -2.0F : Mth.cos(a);
    }

    /**
     * True when direction (x, y, z), taken as unit length, lies inside the cone whose cosine is
     * cosLim; a larger cosLim means a narrower cone.
     */
    private static boolean seen(float x, float y, float z, float cosLim) {
        return x * viewX + y * viewY + z * viewZ > cosLim;
    }

    /**
     * Cone test for a shape of angular radius reach around (x, y, z). The cone is widened by reach
     * plus 2 degrees (0.0349 rad), so a shape whose centre lies just outside the view but whose
     * edge is inside still counts as visible.
     */
    private static boolean visible(float x, float y, float z, float reach) {
        return seen(x, y, z, cosLimit(reach + 0.034906585F));
    }

    /**
     * Same test as seen for an unnormalised camera-relative offset of length r: comparing the raw
     * dot with cosLim * r avoids dividing by r. With cosLim = -2 it always passes, since the dot
     * is never below -r.
     */
    private static boolean airSeen(float dx, float dy, float dz, float r, float cosLim) {
        return dx * viewX + dy * viewY + dz * viewZ > cosLim * r;
    }

    private static float clamp01(float v) {
        return v <= 0.0F ? 0.0F : v >= 1.0F ? 1.0F : v;
    }

    /**
     * All easing in this file goes through SpiritStrip.smooth; callers pass it a ramp that runs
     * from 0 to 1 across the interval they want to fade over.
     */
    private static float smooth(float v) {
        return SpiritStrip.smooth(v);
    }

    /**
     * Bell curve (1 - x²)² for |x| below 1 and 0 outside, with bump(0) = 1 and a flat slope at
     * both ends. Example: bump(0.5) = 0.75² = 0.5625. bank uses it to fade to zero at its borders,
     * and the streak builders use bump(2t) for t in -0.5..0.5.
     */
    private static float bump(float x) {
        float b = 1.0F - x * x;
        return b <= 0.0F ? 0.0F : b * b;
    }

    /**
     * Hashed value for (seed, n) from SpiritStrip.hash01; n picks a different draw from the same
     * seed, which is how one particle seed yields many independent parameters.
     */
    private static double h01(long seed, long n) {
        return SpiritStrip.hash01(seed, n);
    }

    /**
     * Maps the hash for (seed, n) linearly onto lo..hi, hash 0 giving lo and hash 1 giving hi.
     * Example: a hash of 0.25 with lo 38 and hi 64 gives 44.5.
     */
    private static float hf(long seed, long n, float lo, float hi) {
        return lo + (hi - lo) * (float) SpiritStrip.hash01(seed, n);
    }

    // Mixes the salt and two indices into a well-scrambled 64-bit seed.
    private static long seed(long salt, long a, long b) {
        // Combines the inputs with two large odd multipliers, so (a, b) and (b, a) give different
        // sums; the xor-shift and multiply rounds below then spread every bit of that sum over the
        // whole 64-bit result. Long overflow wraps in Java, and the wrap is part of the mixing.
        long z = salt + a * -7046029254386353131L + b * -4417276706812531889L;
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    /**
     * Splits the clock into repeating periods per seed. The hashed offset of up to one period
     * staggers seeds so they do not restart together. Returns the age in 0..period and stores the
     * period index in gen. Example: now = 100, period 30, offset 0.5 (15 units): u = 115, g =
     * floor(3.83) = 3, age = 115 - 90 = 25 and gen = 3.
     */
    private static float cycle(long seed, float period) {
        double u = now + h01(seed, 99L) * period;
        double g = Math.floor(u / period);
        // Side effect read by the callers: each seeds its per-generation look from gen right after
        // this call, so a shape's position and size change only when its age wraps back to zero.
        gen = (long) g;
        return (float) (u - g * period);
    }

    /**
     * Sine oscillator at rate cycles per unit of time. rate * now passes through SpiritStrip.frac
     * before being multiplied by 2π, keeping the sine's argument small even when now is large;
     * phase is added in radians after that.
     */
    private static float wave(double rate, double phase) {
        return (float) Math.sin(TAU * SpiritStrip.frac(rate * now) + phase);
    }

    /**
     * Camera-relative offset of a point that repeats every c units along one axis, taking the copy
     * nearest the camera, so the result lies in -c/2..c/2. Example: v = 30, cam = 0, c = 28 gives
     * floor(30/28 + 0.5) = 1 and a result of 2; v = 40 gives floor(1.93) = 1 and 12.
     */
    private static float wrap(double v, double cam, double c) {
        double d = v - cam;
        return (float) (d - c * Math.floor(d / c + 0.5));
    }

    /**
     * Unpacks a 0xRRGGBB integer into three channels in 0..1; bits above the low 24 are dropped by
     * the masks.
     */
    private static float[] rgb(int c) {
        return new float[]{(c >> 16 & 255) / 255.0F, (c >> 8 & 255) / 255.0F, (c & 255) / 255.0F};
    }

    /**
     * Output of dir and Starry.along: the unit direction last computed. Callers copy it to locals
     * before the next dir call overwrites it.
     */
    private static float qx, qy, qz;
    /**
     * Output of basis: e is a horizontal tangent at the direction and n a second tangent
     * perpendicular to it, so the pair lays flat shapes on the sphere.
     */
    private static float ex, ey, ez, nx, ny, nz;

    /**
     * Converts azimuth and elevation in radians to a unit vector in qx, qy, qz. Azimuth 0 points
     * along -Z and 90 degrees along +X; elevation 90 degrees points straight up (+Y). Example:
     * azimuth π/2, elevation 0 gives (1, 0, 0).
     */
    private static void dir(float azRad, float elRad) {
        float ce = Mth.cos(elRad);
        qx = ce * Mth.sin(azRad);
        qy = Mth.sin(elRad);
        qz = -ce * Mth.cos(azRad);
    }

    /**
     * Tangent frame at unit direction p: e = (-pz, 0, px) normalised is horizontal and points
     * toward increasing azimuth in dir's convention, and n = e × p points up the sky. Example: p =
     * (0, 0, -1), azimuth 0 on the horizon, gives e = (1, 0, 0) and n = (0, 1, 0).
     */
    private static void basis(float px, float py, float pz) {
        float h = (float) Math.sqrt(px * px + pz * pz);
        // Straight up or down the horizontal part vanishes and e would divide by nearly zero, so
        // +X is used instead; n then comes out along ±Z.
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

    /**
     * Hash of an integer lattice point into 0..1. The int products overflow and wrap; the low 24
     * bits are kept and multiplied by 2^-24, so the result is at least 0 and below 1.
     */
    private static float lattice(int x, int y, int z) {
        int h = x * 374761393 + y * 668265263 + z * 1274126177;
        h = (h ^ h >>> 13) * 1274126177;
        h ^= h >>> 16;
        return (h & 16777215) * (1.0F / 16777216.0F);
    }

    /**
     * Value noise: the values at the eight lattice corners around the point are blended
     * trilinearly. Each corner value lies in 0..1, so the blend does too.
     */
    private static float vnoise(float x, float y, float z) {
        int ix = Mth.floor(x);
        int iy = Mth.floor(y);
        int iz = Mth.floor(z);
        float fx = x - (float) ix;
        float fy = y - (float) iy;
        float fz = z - (float) iz;
        // The 3f² - 2f³ weights make the blend's slope zero at each lattice plane, so no crease
        // shows at whole-number coordinates.
        float ux = fx * fx * (3.0F - 2.0F * fx);
        float uy = fy * fy * (3.0F - 2.0F * fy);
        float uz = fz * fz * (3.0F - 2.0F * fz);
        float a = Mth.lerp(ux, lattice(ix, iy, iz), lattice(ix + 1, iy, iz));
        float b = Mth.lerp(ux, lattice(ix, iy + 1, iz), lattice(ix + 1, iy + 1, iz));
        float c = Mth.lerp(ux, lattice(ix, iy, iz + 1), lattice(ix + 1, iy, iz + 1));
        float d = Mth.lerp(ux, lattice(ix, iy + 1, iz + 1), lattice(ix + 1, iy + 1, iz + 1));
        return Mth.lerp(uz, Mth.lerp(uy, a, b), Mth.lerp(uy, c, d));
    }

    /**
     * Three octaves of vnoise at roughly doubling frequency with weights 0.55, 0.3 and 0.15. The
     * weights sum to 1, so the result stays in 0..1; the fixed offsets on the second and third
     * octaves keep their lattices from lining up with the first.
     */
    private static float fbm(float x, float y, float z) {
        return 0.55F * vnoise(x, y, z) + 0.3F * vnoise(2.03F * x + 11.3F, 2.03F * y - 7.1F, 2.03F * z + 3.7F) + 0.15F * vnoise(4.11F * x - 5.9F, 4.11F * y + 13.7F, 4.11F * z - 9.4F);
    }

    /**
     * Writes one vertex at (x, y, z) scaled by k, clamping colour and alpha into 0..1. Sky shapes
     * pass k = R with unit directions; air shapes pass k = 1 with camera-relative block offsets.
     */
    private static void put(SpiritSkyMesh.Sink out, float k, float x, float y, float z, float cr, float cg, float cb, float alpha) {
        out.vertex(k * x, k * y, k * z, clamp01(cr), clamp01(cg), clamp01(cb), clamp01(alpha));
    }

    /**
     * Filled ellipse built as seg triangles from the centre (alpha a) to the rim (alpha 0), along
     * axes t and s with radii ra and rb. Each triangle is written as a quad whose fourth vertex
     * repeats the third, so the sink always receives groups of four. seg must divide 16 so the
     * last spoke lands on table entry 16, which equals entry 0; seg 4 gives a diamond.
     */
    private static void fan(SpiritSkyMesh.Sink out, float k, float x, float y, float z, float tx, float ty, float tz, float sx, float sy, float sz, float ra, float rb, int seg, float[] c, float a) {
        // Shapes under alpha 0.004, about one 8-bit step, are skipped; over budget the whole fan
        // is dropped.
        if (a < 0.004F || quads + seg > CAP) {
            return;
        }
        // Example: seg 8 gives stride 2, so spokes read table entries 0, 2, 4 … 16, at 45 degree
        // steps.
        int stride = 16 / seg;
        for (int i = 0; i < seg; ++i) {
            float c0 = FAN_C[i * stride] * ra;
            float s0 = FAN_S[i * stride] * rb;
            float c1 = FAN_C[(i + 1) * stride] * ra;
            float s1 = FAN_S[(i + 1) * stride] * rb;
            float x1 = x + tx * c1 + sx * s1;
            float y1 = y + ty * c1 + sy * s1;
            float z1 = z + tz * c1 + sz * s1;
            put(out, k, x, y, z, c[0], c[1], c[2], a);
            put(out, k, x + tx * c0 + sx * s0, y + ty * c0 + sy * s0, z + tz * c0 + sz * s0, c[0], c[1], c[2], 0.0F);
            put(out, k, x1, y1, z1, c[0], c[1], c[2], 0.0F);
            put(out, k, x1, y1, z1, c[0], c[1], c[2], 0.0F);
        }
        quads += seg;
    }

    /**
     * Soft two-ring disc: a centre fan out to half radius, then a band to the full radius. Alpha
     * is a at the centre, 0.55 a at half radius and 0 at the rim. Colour runs from low to high
     * along the s axis, the inner ring at 0.5 + 0.25 sin and the rim at 0.5 + 0.5 sin, so the
     * rim's s = -1 side is pure low and its s = +1 side pure high. Costs 2 * seg quads.
     */
    private static void puff(SpiritSkyMesh.Sink out, float k, float x, float y, float z, float tx, float ty, float tz, float sx, float sy, float sz, float ra, float rb, int seg, float[] low, float[] high, float a) {
        if (a < 0.004F || quads + 2 * seg > CAP) {
            return;
        }
        int stride = 16 / seg;
        // Alpha on the inner ring; the outer band fades from this value to zero at the rim.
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
            // First quad of the segment: the centre triangle, closed by repeating the inner ring
            // vertex ix1.
            put(out, k, x, y, z, low[0] + dr * 0.5F, low[1] + dg * 0.5F, low[2] + db * 0.5F, a);
            put(out, k, ix0, iy0, iz0, low[0] + dr * i0, low[1] + dg * i0, low[2] + db * i0, am);
            put(out, k, ix1, iy1, iz1, low[0] + dr * i1, low[1] + dg * i1, low[2] + db * i1, am);
            put(out, k, ix1, iy1, iz1, low[0] + dr * i1, low[1] + dg * i1, low[2] + db * i1, am);
            // Second quad: the inner ring edge out to the rim edge of the same segment.
            put(out, k, ix0, iy0, iz0, low[0] + dr * i0, low[1] + dg * i0, low[2] + db * i0, am);
            put(out, k, x + ox0, y + oy0, z + oz0, low[0] + dr * h0, low[1] + dg * h0, low[2] + db * h0, 0.0F);
            put(out, k, x + ox1, y + oy1, z + oz1, low[0] + dr * h1, low[1] + dg * h1, low[2] + db * h1, 0.0F);
            put(out, k, ix1, iy1, iz1, low[0] + dr * i1, low[1] + dg * i1, low[2] + db * i1, am);
        }
        quads += 2 * seg;
    }

    /**
     * Sky disc of angular radius r radians at unit direction p, laid flat on the sphere by basis;
     * R scales it out to the sky radius.
     */
    private static void dot(SpiritSkyMesh.Sink out, float px, float py, float pz, float r, int seg, float[] c, float a) {
        basis(px, py, pz);
        fan(out, R, px, py, pz, ex, ey, ez, nx, ny, nz, r, r, seg, c, a);
    }

    /**
     * Camera-facing disc of radius r blocks at camera-relative (x, y, z), using the camera's left
     * and up axes rather than a per-point frame.
     */
    private static void spot(SpiritSkyMesh.Sink out, float x, float y, float z, float r, int seg, float[] c, float a) {
        fan(out, 1.0F, x, y, z, leftX, leftY, leftZ, upX, upY, upZ, r, r, seg, c, a);
    }

    /**
     * Bank grid: 16 columns by 4 rows of cells, so 17 × 5 = 85 vertices, stored row by row with
     * BANK_ROW entries per row.
     */
    private static final int BANK_COLS = 16;
    private static final int BANK_ROWS = 4;
    private static final int BANK_ROW = BANK_COLS + 1;
    private static final int BANK_VERTS = (BANK_ROWS + 1) * BANK_ROW;
    /**
     * Scratch vertex data for one bank at a time: direction (BX, BY, BZ), alpha (BA), colour
     * weight (BH) and whether the vertex is in view (BV). Every bank call overwrites them.
     */
    private static final float[] BX = new float[BANK_VERTS];
    private static final float[] BY = new float[BANK_VERTS];
    private static final float[] BZ = new float[BANK_VERTS];
    private static final float[] BA = new float[BANK_VERTS];
    private static final float[] BH = new float[BANK_VERTS];
    private static final boolean[] BV = new boolean[BANK_VERTS];

    /**
     * Soft band centred at azimuth az and elevation el in degrees, spanning ±w degrees of azimuth
     * and ±h of elevation. Alpha is a times bump along both grid axes times a noise lump, so the
     * band fades to zero on every border. lumpX and lumpY choose where in the noise the lump
     * profile is read; callers advance lumpY with age so the outline shifts slowly.
     */
    private static void bank(SpiritSkyMesh.Sink out, float az, float el, float w, float h, float[] low, float[] high, float a, float lumpX, float lumpY) {
        // The budget check reserves all 64 cells even though some are skipped below.
        if (a < 0.004F || quads + BANK_COLS * BANK_ROWS > CAP) {
            return;
        }
        dir(az * FD, el * FD);
        // Whole-bank cull using the diagonal sqrt(w² + h²) in degrees as the angular reach.
        // Example: w = 30, h = 7 gives about 30.8 degrees.
        if (!visible(qx, qy, qz, (float) Math.sqrt(w * w + h * h) * FD)) {
            return;
        }
        // Per-vertex visibility uses a 6 degree margin (0.105 rad), wider than the shape tests, so
        // cells straddling the cone's edge survive.
        float lim = cosLimit(0.10471976F);
        int n = 0;
        for (int j = 0; j <= BANK_ROWS; ++j) {
            float v = -1.0F + 2.0F * j / BANK_ROWS;
            for (int i = 0; i <= BANK_COLS; ++i) {
                float u = -1.0F + 2.0F * i / BANK_COLS;
                // Lump factor in 0.4..1 varies along the width only: the noise is read along u,
                // scaled by 2.6, at one lumpY row, so the band's thickness changes from column to
                // column.
                float lump = 0.4F + 0.6F * vnoise(u * 2.6F + lumpX, lumpY, 0.5F);
                dir((az + u * w) * FD, (el + v * h) * FD);
                BX[n] = qx;
                BY[n] = qy;
                BZ[n] = qz;
                BV[n] = seen(qx, qy, qz, lim);
                // Example: u = 0.5, v = 0 and lump 1 give a * 0.5625; at any edge column or row
                // bump is zero, and so is the alpha.
                BA[n] = a * bump(u) * bump(v) * lump;
                // Colour weight 0 on the bottom row and 1 on the top, so low colour sits at the
                // lower edge and high colour at the upper.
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
                // Cells whose four corner alphas sum below the threshold would draw nothing and
                // are not written.
                if (BA[i00] + BA[i01] + BA[i10] + BA[i11] < 0.004F) {
                    continue;
                }
                // A cell is drawn when any corner is in view, so cells crossing the cone's edge
                // are not cut off.
                if (!BV[i00] && !BV[i01] && !BV[i10] && !BV[i11]) {
                    continue;
                }
                // Corner order 00, 01, 11, 10 walks around the cell, as a four-vertex quad needs.
                bankVertex(out, i00, low, dr, dg, db);
                bankVertex(out, i01, low, dr, dg, db);
                bankVertex(out, i11, low, dr, dg, db);
                bankVertex(out, i10, low, dr, dg, db);
                ++quads;
            }
        }
    }

    /**
     * One grid vertex: colour lerped from low toward high by its row weight BH, alpha BA.
     */
    private static void bankVertex(SpiritSkyMesh.Sink out, int i, float[] low, float dr, float dg, float db) {
        put(out, R, BX[i], BY[i], BZ[i], low[0] + dr * BH[i], low[1] + dg * BH[i], low[2] + db * BH[i], BA[i]);
    }

    /**
     * Node capacity of the line scratch arrays; streak callers use 4 to 12 nodes.
     */
    private static final int LINE_MAX = 16;
    /**
     * Node arrays for streak: LX/LY/LZ hold unit directions, LW the angular half-width in radians
     * and LA the alpha; SX/SY/SZ receive each node's sideways offset.
     */
    private static final float[] LX = new float[LINE_MAX];
    private static final float[] LY = new float[LINE_MAX];
    private static final float[] LZ = new float[LINE_MAX];
    private static final float[] LW = new float[LINE_MAX];
    private static final float[] LA = new float[LINE_MAX];
    private static final float[] SX = new float[LINE_MAX];
    private static final float[] SY = new float[LINE_MAX];
    private static final float[] SZ = new float[LINE_MAX];

    /**
     * Cosine and sine at 17 steps of 22.5 degrees, k = 0..16; entry 16 repeats entry 0 so ring
     * segments can read index i + stride without wrapping.
     */
    private static final float[] FAN_C = new float[17];
    private static final float[] FAN_S = new float[17];

    /**
     * Scratch colours written by Fire.cool and Dragon.cool and read by the fan calls that follow
     * them.
     */
    private static final float[] COL = new float[3];
    private static final float[] COL2 = new float[3];

    static {
        // Fills the shared 16-step unit circle used by fan, puff and hoop.
        for (int k = 0; k <= 16; ++k) {
            FAN_C[k] = (float) Math.cos(TAU * k / 16.0);
            FAN_S[k] = (float) Math.sin(TAU * k / 16.0);
        }
    }

	// =========================================================================
	//  PRIMITIVES: annulus hoop and swept streak.
	// =========================================================================

	/**
	 * Ring with radial alpha: {@code r} is the centreline radius, {@code w} the half
	 * width, so the band spans [r-w, r+w] and fades to zero alpha at both rims.
	 * {@code seg} chord segments around, each emitted as an inner and an outer quad.
	 */
	private static void hoop(SpiritSkyMesh.Sink out, float k, float cx, float cy, float cz, float ux, float uy, float uz, float vx, float vy, float vz, float r, float w, int seg, float[] c, float alpha) {
		// Each segment is two quads: an inner band from ri (alpha 0) up to r (alpha) and an outer
		// band from r to ro (alpha 0). Example: r = 1, w = 0.35 gives a band from 0.65 to 1.35
		// that is brightest along radius 1.
		if (alpha < 0.004f) return;
		if (quads + 2 * seg > CAP) return;
		int stride = 16 / seg;
		// The inner radius is clamped at zero, so w larger than r gives a filled disc brightest at
		// r instead of a ring turned inside out.
		float ri = Math.max(0, r - w), ro = r + w;
		for (int s = 0; s < seg; s++) {
			int i0 = s * stride, i1 = (s + 1) * stride;
			float x0 = FAN_C[i0], y0 = FAN_S[i0], x1 = FAN_C[i1], y1 = FAN_S[i1];
			float ax = ux * x0 + vx * y0, ay = uy * x0 + vy * y0, az = uz * x0 + vz * y0;
			float bx = ux * x1 + vx * y1, by = uy * x1 + vy * y1, bz = uz * x1 + vz * y1;
			// Inner quad: inner edge at segment start, centre line at start, centre line at end,
			// inner edge at end.
			put(out, k, cx + ax * ri, cy + ay * ri, cz + az * ri, c[0], c[1], c[2], 0f);
			put(out, k, cx + ax * r,  cy + ay * r,  cz + az * r,  c[0], c[1], c[2], alpha);
			put(out, k, cx + bx * r,  cy + by * r,  cz + bz * r,  c[0], c[1], c[2], alpha);
			put(out, k, cx + bx * ri, cy + by * ri, cz + bz * ri, c[0], c[1], c[2], 0f);
			put(out, k, cx + ax * r,  cy + ay * r,  cz + az * r,  c[0], c[1], c[2], alpha);
			put(out, k, cx + ax * ro, cy + ay * ro, cz + az * ro, c[0], c[1], c[2], 0f);
			put(out, k, cx + bx * ro, cy + by * ro, cz + bz * ro, c[0], c[1], c[2], 0f);
			put(out, k, cx + bx * r,  cy + by * r,  cz + bz * r,  c[0], c[1], c[2], alpha);
		}
		quads += 2 * seg;
	}

	/**
	 * Sweep a ribbon along the node line already written into LX/LY/LZ/LW/LA[0..n).
	 * The fin is perpendicular to both the node's direction and the line's tangent,
	 * scaled to LW, and the ribbon fades to zero alpha at both fin edges.
	 */
	private static void streak(SpiritSkyMesh.Sink out, int n, float[] c) {
		// Needs at least two nodes; the budget check reserves two quads per segment before
		// anything is written.
		if (n < 2 || quads + 2 * (n - 1) > CAP) return;
		for (int i = 0; i < n; i++) {
			// Tangent by central difference, falling back to a one-sided difference at the first
			// and last node.
			int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
			float tx = LX[b] - LX[a], ty = LY[b] - LY[a], tz = LZ[b] - LZ[a];
			// Fin direction = node direction × tangent. The node is a point on the unit sphere and
			// the tangent runs along it, so the fin is tangent to the sphere and across the line,
			// keeping the ribbon flat against the sky.
			float fx = LY[i] * tz - LZ[i] * ty, fy = LZ[i] * tx - LX[i] * tz, fz = LX[i] * ty - LY[i] * tx;
			float ln = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
			// Scaled so the fin has length LW in radians, about LW * 100 units after put's scale.
			// A fin of near-zero length, such as a node with no tangent, gets zero width instead
			// of dividing by zero.
			float s = ln < 1.0e-6f ? 0f : LW[i] / ln;
			SX[i] = fx * s; SY[i] = fy * s; SZ[i] = fz * s;
		}
		for (int i = 0; i < n - 1; i++) {
			int j = i + 1;
			float a1 = LA[i], a2 = LA[j];
			if (a1 < 0.004f && a2 < 0.004f) continue;
			// Each segment is two quads: centre line to the -S edge, then centre line to the +S
			// edge, with alpha on the centre line and zero on both edges.
			put(out, 100f, LX[i] - SX[i], LY[i] - SY[i], LZ[i] - SZ[i], c[0], c[1], c[2], 0f);
			put(out, 100f, LX[i], LY[i], LZ[i], c[0], c[1], c[2], a1);
			put(out, 100f, LX[j], LY[j], LZ[j], c[0], c[1], c[2], a2);
			put(out, 100f, LX[j] - SX[j], LY[j] - SY[j], LZ[j] - SZ[j], c[0], c[1], c[2], 0f);
			put(out, 100f, LX[i], LY[i], LZ[i], c[0], c[1], c[2], a1);
			put(out, 100f, LX[i] + SX[i], LY[i] + SY[i], LZ[i] + SZ[i], c[0], c[1], c[2], 0f);
			put(out, 100f, LX[j] + SX[j], LY[j] + SY[j], LZ[j] + SZ[j], c[0], c[1], c[2], 0f);
			put(out, 100f, LX[j], LY[j], LZ[j], c[0], c[1], c[2], a2);
			quads += 2;
		}
	}

	// =========================================================================
	//  THE RACERS: trails that sweep across the sky on a repeating cycle.
	// =========================================================================

	/**
	 * @param elLo, elHi         elevation range of a trail, in degrees
	 * @param lenLo, lenHi       angular length range of a trail, in degrees
	 * @param speedLo, speedHi   azimuth travel range, in degrees per unit of age
	 * @param wLo, wHi           half-width range of a trail, in degrees
	 * @param aLo, aHi           peak alpha range
	 */
	private static void racers(SpiritSkyMesh.Sink out, long salt, int count,
			float elLo, float elHi, float lenLo, float lenHi,
			float speedLo, float speedHi, float wLo, float wHi, float aLo, float aHi, float[] c) {
		// Nine nodes per trail fits the 16-node line arrays.
		final int SEG = 9;
		for (int i = 0; i < count; i++) {
			long s = seed(salt, i, 0);
			// A trail's cycle length of 3 to 6 units is fixed by its slot seed s; everything else
			// is drawn from r, which includes gen, so each cycle brings a new trail.
			float T = hf(s, 1, 3f, 6f);
			float life = cycle(s, T);					// age within the current trail
			long r = seed(salt + 1, i, gen);
			float u = life / T;
			// env = sin²(π u): zero at the start and end of the cycle and 1 at its middle.
			// Example: u = 0.25 gives sin(π/4)² = 0.5.
			float env = Mth.sin((float) Math.PI * u);
			env *= env;
			float a = hf(r, 1, aLo, aHi) * env;
			if (a < 0.004f) continue;
			// Start azimuth minus speed times age: the head moves toward decreasing azimuth, and
			// the nodes below sit at larger azimuth, behind it.
			float az = hf(r, 2, 0f, 360f) - hf(r, 3, speedLo, speedHi) * life;
			float el = hf(r, 4, elLo, elHi);
			float L = hf(r, 5, lenLo, lenHi);
			float slope = hf(r, 6, -0.08f, 0.08f);
			float bow = hf(r, 7, -1.2f, 1.2f);
			float w = hf(r, 8, wLo, wHi) * FD;
			// Cull against the trail's midpoint.
			float cosEl = Math.max(0.3f, Mth.cos(el * FD));
			dir((az + 0.5f * L / cosEl) * FD, el * FD);
			if (!visible(qx, qy, qz, 0.6f * L * FD)) continue;
			for (int n = 0; n < SEG; n++) {
				float f = n / (float) (SEG - 1);		// 0 at the head, 1 at the tail
				// Elevation along the trail: a straight slope plus a bow that is zero at both ends
				// and largest in the middle (sin π f).
				float e = el + slope * L * f + bow * Mth.sin((float) Math.PI * f);
				dir((az + f * L / cosEl) * FD, e * FD);
				LX[n] = qx; LY[n] = qy; LZ[n] = qz;
				// Width narrows from w at the head to 0.4 w at the tail.
				float taper = 1f - 0.6f * f;
				LW[n] = w * taper;
				LA[n] = a * smooth(f / 0.08f) * (1f - f);		// fades in near the head and out toward the tail
			}
			streak(out, SEG, c);
		}
	}

	// =========================================================================
	//  THE DOME: latitude band edges in degrees, per-vertex positions and
	//  colours, visibility stamps, and the colour stops for each sky type.
	// =========================================================================

	private static final class Dome {
		/**
		 * Elevations in degrees of the 27 dome rows. Steps are 1 to 3 degrees near the horizon,
		 * where the colour stops change fastest, and 12 degrees near the poles.
		 */
		static final float[] EDGE = {
			-90, -78, -66, -55, -45, -36, -28, -21, -15, -10, -6, -3, -1,
			 0, 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 66, 78, 90};
		/**
		 * 26 bands between the 27 edges and 96 columns around. Each row has 97 vertices because
		 * the last repeats the first direction at 360 degrees to close the seam.
		 */
		static final int BANDS = EDGE.length - 1, COLS = 96, ROW = COLS + 1;
		static final int VERTS = (BANDS + 1) * 97;
		/**
		 * Unit direction of each dome vertex at index row * 97 + column, filled once in the static
		 * block.
		 */
		static final float[] VX = new float[VERTS], VY = new float[VERTS], VZ = new float[VERTS];
		/**
		 * Colour of each vertex for the current build, written by color.
		 */
		static final float[] CR = new float[VERTS], CG = new float[VERTS], CB = new float[VERTS];
		/**
		 * STAMP[i] equals stamp when PAT[i] has already been sampled in the current build.
		 */
		static final int[] STAMP = new int[VERTS];
		static final boolean[] VIS = new boolean[VERTS];
		/**
		 * Incremented once per build, which marks every cached PAT value stale without clearing
		 * the array.
		 */
		static int stamp = 0;

		// Each stop: elevation in degrees, a packed RGB colour stored as a float, then three per-stop factors.
		static final float[][] FIRE_STOPS = {
			{-90, 1.312774E06F, 0, 0.5F, 0}, {-62, 1.706503E06F, 0, 0.72F, 0}, {-38, 2.166281E06F, 0, 1.0F, 0},
			{-20, 2.757389E06F, 0, 0.92F, 0}, {-9, 3.283217E06F, 0.2F, 0.62F, 0}, {-3, 3.67823E06F, 0.6F, 0.4F, 0},
			{0, 3.941401E06F, 1.0F, 0.28F, 0.3F}, {3, 3.744025E06F, 0.6F, 0.16F, 0.34F}, {9, 3.153946E06F, 0.25F, 0.06F, 0.3F},
			{18, 2.43151E06F, 0.08F, 0, 0.22F}, {32, 1.77461E06F, 0, 0, 0.12F}, {58, 1.249038E06F, 0, 0, 0.05F},
			{90, 986124.0F, 0, 0, 0.03F}};
		/**
		 * Packed colours are stored as floats and fill casts them back to int. Every integer up to
		 * 2^24 is exact in a float, so a 24-bit colour survives the round trip unchanged.
		 */
		static final float[][] ICE_STOPS = {
			{-90, 3.82064E06F, 0, 0.6F, 0}, {-60, 4.939378E06F, 0, 0.7F, 0}, {-34, 6.51841E06F, 0, 0.8F, 0.1F},
			{-18, 8.491942E06F, 0.1F, 0.9F, 0.35F}, {-8, 1.0268094E07F, 0.4F, 1.0F, 0.7F}, {-3, 1.125473E07F, 0.75F, 1.0F, 0.9F},
			{0, 1.1912143E07F, 1.0F, 1.0F, 1.0F}, {3, 1.1517643E07F, 0.75F, 1.0F, 0.9F}, {8, 1.0728386E07F, 0.45F, 1.0F, 0.7F},
			{17, 9.544628E06F, 0.15F, 0.9F, 0.4F}, {32, 8.229027E06F, 0, 0.8F, 0.15F}, {58, 7.044754E06F, 0, 0.7F, 0.05F},
			{90, 6.255238E06F, 0, 0.6F, 0}};
		static final float[][] GHOST_STOPS = {
			{-90, 657680.0F, 0, 0, 0}, {-60, 920853.0F, 0, 0.05F, 0}, {-34, 1.38115E06F, 0, 0.25F, 0},
			{-18, 2.038826E06F, 0.05F, 0.65F, 0}, {-8, 2.828344E06F, 0.35F, 0.95F, 0}, {-3, 3.420483E06F, 0.7F, 1.0F, 0},
			{0, 3.880779E06F, 1.0F, 1.0F, 0}, {3, 3.35469E06F, 0.7F, 0.95F, 0.05F}, {8, 2.696759E06F, 0.35F, 0.7F, 0.15F},
			{16, 1.907496E06F, 0.1F, 0.35F, 0.25F}, {30, 1.315356E06F, 0, 0.12F, 0.2F}, {58, 920852.0F, 0, 0.03F, 0.08F},
			{90, 723472.0F, 0, 0, 0}};
		static final float[][] WATER_STOPS = {
			{-90, 398366.0F, 0, 0.6F, 0}, {-60, 530982.0F, 0, 0.7F, 0}, {-34, 796210.0F, 0, 0.85F, 0},
			{-18, 1.32718E06F, 0.15F, 1.0F, 0}, {-8, 1.99025E06F, 0.45F, 1.0F, 0}, {-3, 2.651778E06F, 0.55F, 1.0F, 0},
			{0, 3.05065E06F, 0.35F, 1.0F, 0}, {3, 2.785422E06F, 0.25F, 1.0F, 0}, {8, 2.255994E06F, 0.12F, 1.0F, 0.05F},
			{17, 1.725026E06F, 0.04F, 0.9F, 0.25F}, {32, 1.32667E06F, 0, 0.8F, 0.6F}, {58, 929856.0F, 0, 0.7F, 0.9F},
			{90, 731706.0F, 0, 0.6F, 1.0F}};
		static final float[][] ELECTRIC_STOPS = {
			{-90, 790036.0F, 0, 0.3F, 0.2F}, {-60, 987673.0F, 0, 0.4F, 0.3F}, {-34, 1.448484E06F, 0, 0.6F, 0.5F},
			{-18, 2.30431E06F, 0.15F, 0.8F, 0.7F}, {-8, 3.554894E06F, 0.5F, 1.0F, 0.9F}, {-3, 4.739684E06F, 0.6F, 1.0F, 1.0F},
			{0, 5.92396E06F, 0.35F, 1.0F, 1.0F}, {3, 5.134444E06F, 0.3F, 1.0F, 1.0F}, {8, 3.949912E06F, 0.15F, 1.0F, 1.0F},
			{17, 2.896708E06F, 0.05F, 1.0F, 1.0F}, {32, 2.040882E06F, 0, 0.9F, 1.0F}, {58, 1.580072E06F, 0, 0.8F, 0.9F},
			{90, 1.3169E06F, 0, 0.7F, 0.8F}};
		static final float[][] GRASS_STOPS = {
			{-90, 1.320468E06F, 0, 0, 0}, {-60, 1.584151E06F, 0, 0.05F, 0}, {-34, 2.24259E06F, 0, 0.15F, 0},
			{-18, 3.428394E06F, 0.2F, 0.4F, 0}, {-8, 5.929534E06F, 0.5F, 0.8F, 0}, {-3, 8.165968E06F, 0.45F, 1.0F, 0},
			{0, 1.0139744E07F, 0.25F, 1.0F, 0}, {3, 9.481818E06F, 0.2F, 0.9F, 0}, {8, 8.03438E06F, 0.1F, 0.65F, 0.05F},
			{17, 5.929018E06F, 0.03F, 0.35F, 0.3F}, {32, 3.82417E06F, 0, 0.12F, 0.7F}, {58, 2.507812E06F, 0, 0.03F, 1.0F},
			{90, 1.980958E06F, 0, 0, 1.0F}};
		static final float[][] GROUND_STOPS = {
			{-90, 2.759182E06F, 0, 0, 0.3F}, {-60, 3.153424E06F, 0, 0, 0.4F}, {-34, 4.073492E06F, 0, 0.05F, 0.6F},
			{-18, 5.913632E06F, 0.2F, 0.2F, 0.8F}, {-8, 9.06911E06F, 0.5F, 0.6F, 1.0F}, {-3, 1.1565634E07F, 0.4F, 0.9F, 1.0F},
			{0, 1.3142602E07F, 0.2F, 1.0F, 1.0F}, {3, 1.2222532E07F, 0.15F, 0.85F, 1.0F}, {8, 1.0513466E07F, 0.1F, 0.55F, 1.0F},
			{17, 8.279088E06F, 0.03F, 0.25F, 1.0F}, {32, 5.913122E06F, 0, 0.08F, 0.9F}, {58, 4.401688E06F, 0, 0, 0.7F},
			{90, 3.810324E06F, 0, 0, 0.6F}};
		static final float[][] FLYING_STOPS = {
			{-90, 1.0139862E07F, 0, 0.5F, 0}, {-60, 1.0797276E07F, 0, 0.6F, 0}, {-34, 1.184893E07F, 0.1F, 0.8F, 0},
			{-18, 1.3031658E07F, 0.3F, 1.0F, 0.1F}, {-8, 1.4083314E07F, 0.35F, 1.0F, 0.4F}, {-3, 1.4872056E07F, 0.2F, 1.0F, 0.8F},
			{0, 1.5266554E07F, 0, 1.0F, 1.0F}, {3, 1.447807E07F, 0, 0.9F, 0.7F}, {8, 1.3032688E07F, 0, 0.8F, 0.35F},
			{17, 1.1060964E07F, 0, 0.65F, 0.1F}, {32, 9.08924E06F, 0, 0.5F, 0}, {58, 7.643856E06F, 0, 0.35F, 0},
			{90, 6.986442E06F, 0, 0.25F, 0}};
		static final float[][] PSYCHIC_STOPS = {
			{-90, 1.706022E06F, 0, 0.1F, 0.3F}, {-60, 1.968684E06F, 0, 0.2F, 0.4F}, {-34, 2.756154E06F, 0, 0.4F, 0.6F},
			{-18, 4.856414E06F, 0.1F, 0.7F, 0.8F}, {-8, 8.006266E06F, 0.35F, 0.9F, 0.9F}, {-3, 1.0763406E07F, 0.35F, 1.0F, 1.0F},
			{0, 1.260201E07F, 0.25F, 1.0F, 1.0F}, {3, 1.1157648E07F, 0.2F, 1.0F, 1.0F}, {8, 8.794244E06F, 0.12F, 1.0F, 1.0F},
			{17, 6.168688E06F, 0.04F, 0.9F, 1.0F}, {32, 4.068432E06F, 0, 0.75F, 0.9F}, {58, 3.149892E06F, 0, 0.6F, 0.8F},
			{90, 2.756154E06F, 0, 0.5F, 0.7F}};
		static final float[][] DARK_STOPS = {
			{-90, 131330.0F, 0, 0, 0.3F}, {-60, 197123.0F, 0, 0, 0.4F}, {-34, 393988.0F, 0, 0.05F, 0.6F},
			{-18, 918792.0F, 0.1F, 0.25F, 0.8F}, {-8, 2.230286E06F, 0.35F, 0.65F, 1.0F}, {-3, 3.279378E06F, 0.4F, 0.9F, 1.0F},
			{0, 3.803668E06F, 0.3F, 1.0F, 1.0F}, {3, 3.016976E06F, 0.25F, 0.85F, 1.0F}, {8, 1.836555E06F, 0.12F, 0.5F, 1.0F},
			{17, 918536.0F, 0.04F, 0.2F, 1.0F}, {32, 525318.0F, 0, 0.05F, 0.9F}, {58, 393989.0F, 0, 0, 0.8F},
			{90, 328454.0F, 0, 0, 0.7F}};
		static final float[][] FAIRY_STOPS = {
			{-90, 3.811914E06F, 0, 0.3F, 0}, {-60, 4.337743E06F, 0, 0.4F, 0}, {-34, 5.652574E06F, 0, 0.6F, 0},
			{-18, 8.675454E06F, 0.1F, 0.8F, 0.1F}, {-8, 1.2618414E07F, 0.35F, 1.0F, 0.4F}, {-3, 1.472276E07F, 0.3F, 1.0F, 0.8F},
			{0, 1.5907032E07F, 0.2F, 1.0F, 1.0F}, {3, 1.5117006E07F, 0.15F, 1.0F, 0.8F}, {8, 1.3144248E07F, 0.08F, 1.0F, 0.5F},
			{17, 1.0251928E07F, 0.02F, 0.9F, 0.2F}, {32, 8.017026E06F, 0, 0.8F, 0.05F}, {58, 6.571634E06F, 0, 0.7F, 0},
			{90, 5.913194E06F, 0, 0.6F, 0}};

        // Each stop: elevation in degrees, packed RGB, fog weight, then two terminator weights.
        static final float[][] DRAGON_STOPS = {
            {-90, 0x080618, 0.00f, 0.30f, 0.20f}, {-60, 0x09071C, 0.00f, 0.40f, 0.30f},
            {-34, 0x0C0A26, 0.00f, 0.60f, 0.50f}, {-18, 0x18145A, 0.10f, 0.80f, 0.80f},
            { -8, 0x2C2486, 0.35f, 1.00f, 1.00f}, { -3, 0x3E32A4, 0.35f, 1.00f, 1.00f},
            {  0, 0x4A3AB0, 0.25f, 1.00f, 0.90f}, {  3, 0x40329C, 0.20f, 1.00f, 0.70f},
            {  8, 0x2E2478, 0.12f, 1.00f, 0.45f}, { 17, 0x1E1852, 0.04f, 1.00f, 0.20f},
            { 32, 0x140F3A, 0.00f, 0.90f, 0.05f}, { 58, 0x100C30, 0.00f, 0.80f, 0.00f},
            { 90, 0x0E0A2A, 0.00f, 0.70f, 0.00f}
        };

        static final float[][] STEEL_STOPS = {
            {-90, 0x1A1E22, 0.00f, 0.50f, 0.00f}, {-60, 0x1C2126, 0.00f, 0.60f, 0.00f},
            {-34, 0x242A30, 0.00f, 0.70f, 0.00f}, {-18, 0x3A444C, 0.15f, 0.85f, 0.10f},
            { -8, 0x5E6A74, 0.45f, 1.00f, 0.30f}, { -3, 0x7A8894, 0.50f, 1.00f, 0.50f},
            {  0, 0x8A98A4, 0.35f, 1.00f, 0.60f}, {  3, 0x7E8C98, 0.30f, 1.00f, 0.75f},
            {  8, 0x6A7782, 0.15f, 1.00f, 0.90f}, { 17, 0x525D66, 0.05f, 1.00f, 1.00f},
            { 32, 0x3E474F, 0.00f, 0.90f, 1.00f}, { 58, 0x31383F, 0.00f, 0.80f, 1.00f},
            { 90, 0x2A3036, 0.00f, 0.70f, 0.90f}
        };

        static final float[][] ROCK_STOPS = {
            {-90, 0x1A1610, 0.00f, 0.30f, 0.00f}, {-60, 0x1E1913, 0.00f, 0.40f, 0.00f},
            {-34, 0x2A2319, 0.00f, 0.60f, 0.00f}, {-18, 0x463A2A, 0.15f, 0.80f, 0.20f},
            { -8, 0x705E46, 0.45f, 1.00f, 0.60f}, { -3, 0x8E7A5C, 0.45f, 1.00f, 0.90f},
            {  0, 0xA08A6A, 0.30f, 1.00f, 1.00f}, {  3, 0x948062, 0.25f, 1.00f, 0.90f},
            {  8, 0x7C6A50, 0.15f, 1.00f, 0.60f}, { 17, 0x5C4E3A, 0.05f, 0.90f, 0.30f},
            { 32, 0x40362A, 0.00f, 0.80f, 0.10f}, { 58, 0x312A20, 0.00f, 0.70f, 0.00f},
            { 90, 0x2A241C, 0.00f, 0.60f, 0.00f}
        };

        static final float[][] BUG_STOPS = {
            {-90, 0x10180A, 0.00f, 0.00f, 0.00f}, {-60, 0x121B0B, 0.00f, 0.05f, 0.00f},
            {-34, 0x1A260F, 0.00f, 0.15f, 0.00f}, {-18, 0x2E4018, 0.15f, 0.40f, 0.00f},
            { -8, 0x5A7228, 0.45f, 0.80f, 0.05f}, { -3, 0x7A9236, 0.40f, 1.00f, 0.10f},
            {  0, 0x8AA040, 0.25f, 1.00f, 0.20f}, {  3, 0x7E963A, 0.20f, 0.90f, 0.40f},
            {  8, 0x667E30, 0.10f, 0.65f, 0.60f}, { 17, 0x485E24, 0.03f, 0.35f, 0.80f},
            { 32, 0x2E401A, 0.00f, 0.12f, 1.00f}, { 58, 0x1E2C12, 0.00f, 0.03f, 1.00f},
            { 90, 0x1A2610, 0.00f, 0.00f, 1.00f}
        };

        static final float[][] POISON_STOPS = {
            {-90, 0x120818, 0.00f, 0.20f, 0.30f}, {-60, 0x140919, 0.00f, 0.30f, 0.40f},
            {-34, 0x1C0E20, 0.00f, 0.50f, 0.60f}, {-18, 0x2E2A22, 0.10f, 0.80f, 0.80f},
            { -8, 0x4E6E26, 0.35f, 1.00f, 1.00f}, { -3, 0x5E8A28, 0.35f, 1.00f, 1.00f},
            {  0, 0x6A9A2A, 0.25f, 1.00f, 1.00f}, {  3, 0x5C8228, 0.20f, 1.00f, 1.00f},
            {  8, 0x485A28, 0.10f, 0.90f, 1.00f}, { 17, 0x36302C, 0.03f, 0.80f, 1.00f},
            { 32, 0x26182C, 0.00f, 0.70f, 0.90f}, { 58, 0x200F2B, 0.00f, 0.60f, 0.80f},
            { 90, 0x1E0E2A, 0.00f, 0.50f, 0.70f}
        };

        static final float[][] FIGHTING_STOPS = {
            {-90, 0x1A0806, 0.00f, 0.00f, 0.30f}, {-60, 0x1C0907, 0.00f, 0.00f, 0.40f},
            {-34, 0x260C08, 0.00f, 0.05f, 0.60f}, {-18, 0x4A180E, 0.15f, 0.20f, 0.80f},
            { -8, 0x8E3618, 0.45f, 0.60f, 1.00f}, { -3, 0xC04E24, 0.40f, 0.90f, 1.00f},
            {  0, 0xD85A2A, 0.25f, 1.00f, 1.00f}, {  3, 0xC45026, 0.20f, 0.85f, 1.00f},
            {  8, 0x9A3C1C, 0.10f, 0.55f, 1.00f}, { 17, 0x6A2614, 0.03f, 0.25f, 1.00f},
            { 32, 0x441710, 0.00f, 0.08f, 0.90f}, { 58, 0x30100C, 0.00f, 0.00f, 0.80f},
            { 90, 0x2A0E0A, 0.00f, 0.00f, 0.70f}
        };

        static final float[][] NORMAL_STOPS = {
            {-90, 0x4A463E, 0.00f, 0.30f, 0.00f}, {-60, 0x504B42, 0.00f, 0.40f, 0.00f},
            {-34, 0x625C50, 0.00f, 0.60f, 0.00f}, {-18, 0x8A8474, 0.15f, 0.80f, 0.10f},
            { -8, 0xC0B8A4, 0.40f, 1.00f, 0.40f}, { -3, 0xDAD2BC, 0.35f, 1.00f, 0.80f},
            {  0, 0xE8DFC8, 0.25f, 1.00f, 1.00f}, {  3, 0xDCD3BD, 0.20f, 1.00f, 0.80f},
            {  8, 0xC4BCA8, 0.10f, 1.00f, 0.50f}, { 17, 0xA29A88, 0.03f, 0.90f, 0.20f},
            { 32, 0x847E70, 0.00f, 0.80f, 0.05f}, { 58, 0x726C60, 0.00f, 0.70f, 0.00f},
            { 90, 0x6A6458, 0.00f, 0.60f, 0.00f}
        };

        /**
         * The starry sky has nine stops instead of thirteen; fill works with any list of two or
         * more stops in rising elevation.
         */
        static final float[][] STARRY_STOPS = {
            {-90, 0x010104, 0.00f, 0.00f, 0.00f}, {-34, 0x020208, 0.00f, 0.00f, 0.00f},
            {-12, 0x05061A, 0.15f, 0.20f, 0.20f}, { -3, 0x0C0E2E, 0.35f, 0.60f, 0.60f},
            {  0, 0x121540, 0.30f, 0.80f, 0.80f}, {  6, 0x0C0F34, 0.15f, 1.00f, 1.00f},
            { 17, 0x070926, 0.04f, 1.00f, 1.00f}, { 40, 0x04061C, 0.00f, 1.00f, 1.00f},
            { 90, 0x030414, 0.00f, 1.00f, 1.00f}
        };

        // ---- per-style, per-band values baked by fill() ----
        static final float[][] OWN_R = new float[19][BANDS + 1];
        /**
         * Per-style tables, one value per band edge (27 per style), baked by fill from the stop
         * lists: own colour channels, fog weight and the two terminator weights read by color.
         */
        static final float[][] OWN_G = new float[19][BANDS + 1];
        static final float[][] OWN_B = new float[19][BANDS + 1];
        static final float[][] FOGW = new float[19][BANDS + 1];
        static final float[][] TERM_A = new float[19][BANDS + 1];
        static final float[][] TERM_B = new float[19][BANDS + 1];

        // ---- per-style pattern parameters, indexed by style ----
        static final float[] F_SCALE   = {2.3f, 1.9f, 2.1f, 2.0f, 2.6f, 2.2f, 2.0f, 1.8f, 2.0f, 2.4f, 1.9f, 2.4f, 2.0f, 2.2f, 2.2f, 2.0f, 2.2f, 1.8f, 2.4f};
        /**
         * F_STRETCH multiplies the vertical noise frequency, so values above 1 flatten the pattern
         * into horizontal layers; F_DRIFT turns the pattern about the vertical in degrees per unit
         * of time; F_EVOLVE sets how fast the noise offsets scroll.
         */
        static final float[] F_STRETCH = {1.25f, 1.7f, 3.4f, 1.6f, 2.2f, 1.4f, 5.0f, 2.8f, 1.3f, 2.6f, 1.8f, 2.0f, 3.0f, 3.0f, 1.5f, 1.6f, 3.6f, 2.2f, 1.4f};
        static final float[] F_DRIFT   = {0.55f, 0.40f, -0.35f, 0.25f, 0.90f, 0.15f, 2.20f, 1.80f, 0.30f, -0.12f, 0.20f, 0.50f, 0.35f, 0.50f, 0.12f, 0.18f, 1.40f, 0.30f, 0.06f};
        static final float[] F_EVOLVE  = {0.045f, 0.025f, 0.03f, 0.03f, 0.05f, 0.02f, 0.08f, 0.04f, 0.035f, 0.02f, 0.02f, 0.035f, 0.02f, 0.03f, 0.02f, 0.03f, 0.06f, 0.02f, 0.012f};
        // rate at which each style's pattern rises over time; 0 for styles without it
        static final float[] F_RISE    = {0.03f, 0, 0, 0.012f, 0, 0, 0, 0, 0, 0, 0, 0.010f, 0, 0, 0.006f, 0.012f, 0, 0, 0};

        /**
         * Effect colours: the first three feed Fire's coal glow in color, while CAUSTIC,
         * FLASH_LIGHT and SHEEN feed the water, electric and steel branches; the accents reach
         * color through the ACCENT table.
         */
        static final float[] COAL       = {0.40f, 0.095f, 0.022f};
        static final float[] COAL_HOT   = {0.20f, 0.075f, 0.015f};
        static final float[] UNDERLIT   = {0.40f, 0.15f, 0.055f};
        static final float[] MIST_LIFT  = {0.06f, 0.065f, 0.07f};
        static final float[] FOG_LIGHT  = {0.21f, 0.20f, 0.26f};
        static final float[] CAUSTIC    = {0.30f, 0.54f, 0.57f};
        static final float[] FLASH_LIGHT = {0.78f, 0.72f, 0.42f};
        static final float[] STORM_LIFT = {0.05f, 0.055f, 0.07f};
        static final float[] CANOPY_GAP = {0.34f, 0.40f, 0.12f};
        static final float[] GRASS_HAZE = {0.08f, 0.09f, 0.02f};
        static final float[] DUST_HOT   = {0.26f, 0.13f, 0.03f};
        static final float[] NEBULA     = {0.34f, 0.08f, 0.28f};
        static final float[] NEBULA_DEEP = {0.06f, 0.02f, 0.12f};
        static final float   NEBULA_TWIST = 2.2f;
        static final float[] BRUISE     = {0.20f, 0.025f, 0.05f};
        static final float[] TWILIGHT_CLOUD = {1.0f, 0.87f, 0.94f};
        static final float[] TWILIGHT_GLOW  = {0.06f, 0.03f, 0.05f};
        static final float[] DRAKE_GLOW = {0.12f, 0.10f, 0.34f};
        static final float[] SHEEN      = {0.30f, 0.36f, 0.42f};
        static final float[] ROCK_DUST  = {0.16f, 0.13f, 0.08f};
        static final float[] BUG_HAZE   = {0.12f, 0.10f, 0.02f};
        static final float[] MIASMA     = {0.12f, 0.20f, 0.03f};
        static final float[] MIASMA_DEEP = {0.08f, 0.02f, 0.10f};
        static final float[] BATTLE_GLOW = {0.30f, 0.10f, 0.03f};
        static final float[] CREAM      = {0.97f, 0.95f, 0.89f};
        static final float[] GALAXY     = {0.16f, 0.17f, 0.34f};
        static final float[] GALAXY_DUST = {0.03f, 0.03f, 0.05f};

        // ---- direction constants ----
        static final float SHEEN_X = (float) Math.sin(Math.toRadians(60.0));
        /**
         * Fixed horizontal unit directions in dir's convention (x = sin az, z = -cos az): the
         * steel sheen runs along 60 degrees of azimuth and the fire's heat comes from 205 degrees.
         */
        static final float SHEEN_Z = (float) -Math.cos(Math.toRadians(60.0));
        static final float HEAT_X = (float) Math.sin(Math.toRadians(205.0));
        static final float HEAT_Z = (float) -Math.cos(Math.toRadians(205.0));

        // ---- per-frame state ----
        static float cosA = 1, sinA, off1, off2, off3, rise, breath = 1;
        /**
         * Caustic offsets advance only while style is 3, and color reads them only in that branch.
         */
        static float cauX1, cauZ1, cauX2, cauZ2, cauT;   // caustic scroll offsets (style 3)
        static float sheenPh;                            // sheen phase (style 12)

        static {
            // Builds every dome direction once: row b at elevation EDGE[b], column c at azimuth c
            // * 3.75 degrees, with the same axis convention as dir.
            for (int b = 0; b <= BANDS; b++) {
                double el = EDGE[b] * Math.PI / 180.0;
                for (int c = 0; c <= 96; c++) {
                    double th = (Math.PI * 2.0) * c / 96.0;
                    int i = b * 97 + c;
                    VX[i] = (float) (Math.cos(el) * Math.sin(th));
                    VY[i] = (float) Math.sin(el);
                    VZ[i] = (float) (-Math.cos(el) * Math.cos(th));
                }
            }
            // Bakes each style's stop list into its per-band rows; the row index matches the style
            // constant.
            fill(0, FIRE_STOPS); fill(1, ICE_STOPS); fill(2, GHOST_STOPS);
            fill(3, WATER_STOPS); fill(4, ELECTRIC_STOPS); fill(5, GRASS_STOPS);
            fill(6, GROUND_STOPS); fill(7, FLYING_STOPS); fill(8, PSYCHIC_STOPS);
            fill(9, DARK_STOPS); fill(10, FAIRY_STOPS); fill(11, DRAGON_STOPS);
            fill(12, STEEL_STOPS); fill(13, ROCK_STOPS); fill(14, BUG_STOPS);
            fill(15, POISON_STOPS); fill(16, FIGHTING_STOPS); fill(17, NORMAL_STOPS);
            fill(18, STARRY_STOPS);
        }

        /**
         * Interpolates stop values at each band edge. k advances while the next stop is still
         * below the edge, stopping at the last segment, and u is the edge's fraction within that
         * segment. Example: Fire at edge -45 lies between stops -62 and -38, so u = 17/24 ≈ 0.71
         * and the first terminator weight is lerp(0.71, 0.72, 1.0) ≈ 0.92.
         */
        static void fill(int s, float[][] stops) {
            for (int b = 0; b <= BANDS; b++) {
                float el = EDGE[b];
                int k = 0; // stop segment containing this elevation
                while (k + 2 < stops.length && stops[k + 1][0] < el) k++;
                // clamp01 holds edges beyond the end stops at those stops' values.
                float u = clamp01((el - stops[k][0]) / (stops[k + 1][0] - stops[k][0]));
                // Colours are interpolated channel by channel after unpacking.
                float[] c0 = rgb((int) stops[k][1]), c1 = rgb((int) stops[k + 1][1]);
                OWN_R[s][b] = Mth.lerp(u, c0[0], c1[0]);
                OWN_G[s][b] = Mth.lerp(u, c0[1], c1[1]);
                OWN_B[s][b] = Mth.lerp(u, c0[2], c1[2]);
                FOGW[s][b] = Mth.lerp(u, stops[k][2], stops[k + 1][2]);
                TERM_A[s][b] = Mth.lerp(u, stops[k][3], stops[k + 1][3]);
                TERM_B[s][b] = Mth.lerp(u, stops[k][4], stops[k + 1][4]);
            }
        }

        /** Advances the animation state and emits every dome quad with at least one visible corner. */
        static void build(SpiritSkyMesh.Sink out, float fogR, float fogG, float fogB) {
            // New stamp: every vertex's pattern value is resampled on first use in this build.
            stamp++;
            // Rotation of the noise pattern about the vertical: now times the style's drift in
            // degrees per unit, reduced mod 360. Example: drift 0.55 at now = 1000 gives 550 mod
            // 360 = 190 degrees.
            double ang = Math.toRadians((now * F_DRIFT[style]) % 360.0);
            cosA = (float) Math.cos(ang);
            sinA = (float) Math.sin(ang);
            // Noise offsets grow slowly with time, and each is reduced mod 4096 so float precision
            // holds at large clock values.
            double clk = now * F_EVOLVE[style]; // trig domain kept small for float precision
            off1 = (float) (clk % 4096.0);
            off2 = (float) (clk * 0.61 % 4096.0) + 37.1f;
            off3 = (float) (clk * 0.83 % 4096.0) - 21.7f;
            rise = (float) (now * F_RISE[style] % 4096.0);
            // Global brightness pulse from two sines with periods of about 7.3 and 2.9 units, so
            // breath ranges from about 0.83 to 1.17.
            breath = 1.0f + 0.12f * wave(0.136986301369863, 0.0) + 0.05f * wave(0.3448275862068966, 1.3);
            // Only the active style's extra state is advanced; color reads each set only in its
            // own style's branch.
            if (style == 3) {
                cauX1 = (float) (now * 0.050 % 4096.0);
                cauZ1 = (float) (now * 0.030 % 4096.0);
                cauX2 = 17.3f - (float) (now * 0.040 % 4096.0);
                cauZ2 = (float) (now * 0.045 % 4096.0) - 9.1f;
                cauT  = (float) (now * 0.060 % 4096.0);
            } else if (style == 4) {
                // Lightning state is recomputed here as well, so the dome lighting matches the
                // flashes that the glow layer draws for the same clock.
                Electric.update();
            } else if (style == 12) {
                // Sheen phase: one full turn every 50 units of time.
                sheenPh = (float) (Math.PI * 2.0 * SpiritStrip.frac(now * 0.020));
            }
            // Dome culling uses a wider 15 degree margin than the sky shapes, since one dome quad
            // spans up to 12 degrees of elevation and 3.75 of azimuth.
            float lim = cosLimit(0.2617994f);

            // Visibility is decided once per vertex and reused by the four quads that share it.
            for (int i = 0; i < VERTS; i++) {
                VIS[i] = seen(VX[i], VY[i], VZ[i], lim);
            }
            for (int b = 0; b < BANDS; b++) {
                for (int c = 0; c < 96; c++) {
                    int i00 = b * 97 + c, i01 = i00 + 1, i10 = i00 + 97, i11 = i10 + 1;
                    // A quad is drawn when any of its corners is in view.
                    if (!(VIS[i00] || VIS[i01] || VIS[i10] || VIS[i11])) continue;
                    // Each corner is coloured by its own row: top corners with band b, bottom
                    // corners with b + 1. Shared corners are recoloured by every quad that uses
                    // them, with the same result, while the costly noise value is cached through
                    // STAMP.
                    color(i00, b, fogR, fogG, fogB);
                    color(i01, b, fogR, fogG, fogB);
                    color(i11, b + 1, fogR, fogG, fogB);
                    color(i10, b + 1, fogR, fogG, fogB);
                    // Dome vertices go straight to the sink rather than through put: they are
                    // opaque, not clamped again and not counted against CAP.
                    out.vertex(100 * VX[i00], 100 * VY[i00], 100 * VZ[i00], CR[i00], CG[i00], CB[i00], 1f);
                    out.vertex(100 * VX[i01], 100 * VY[i01], 100 * VZ[i01], CR[i01], CG[i01], CB[i01], 1f);
                    out.vertex(100 * VX[i11], 100 * VY[i11], 100 * VZ[i11], CR[i11], CG[i11], CB[i11], 1f);
                    out.vertex(100 * VX[i10], 100 * VY[i10], 100 * VZ[i10], CR[i10], CG[i10], CB[i10], 1f);
                }
            }
        }

        /** Per-vertex pattern value, sampled once per build (STAMP marks the build it belongs to). */
        static final float[] PAT = new float[VERTS];
        /** Each style's accent light, indexed by style. */
        static final float[][] ACCENT = {UNDERLIT, MIST_LIFT, FOG_LIGHT, CAUSTIC, STORM_LIFT, CANOPY_GAP, DUST_HOT,
                TWILIGHT_GLOW, NEBULA, BRUISE, TWILIGHT_GLOW, DRAKE_GLOW, SHEEN, ROCK_DUST, BUG_HAZE, MIASMA,
                BATTLE_GLOW, GRASS_HAZE, GALAXY};

        /**
         * Colours vertex i as a corner of band edge b: the style's own colour for that edge, mottled
         * by the style's drifting noise, lit by its accent where the pattern is bright (terminator
         * weight A) and shaded where it is dark (weight B), then blended toward the fog colour by the
         * edge's fog weight.
         */
        static void color(int i, int b, float fogR, float fogG, float fogB) {
            int s = style;
            // Noise is sampled in a frame turned about Y by the drift angle, so the pattern
            // circles the sky over time; the effect branches below also use the turned x and z.
            float x = VX[i] * cosA - VZ[i] * sinA;
            float z = VX[i] * sinA + VZ[i] * cosA;
            // The fbm value is computed once per vertex per build and cached in PAT.
            if (STAMP[i] != stamp) {
                STAMP[i] = stamp;
                float k = F_SCALE[s];
                // Vertical frequency is stretched by F_STRETCH and shifted by rise, which makes
                // the pattern climb over time for styles with a non-zero F_RISE.
                PAT[i] = fbm(x * k + off1, VY[i] * k * F_STRETCH[s] - rise + off2, z * k + off3);
            }
            float n = PAT[i];
            // Brightness multiplier from 0.7 at n = 0 to 1.3 at n = 1, scaled by the global
            // breath.
            float lit = (0.7F + 0.6F * n) * breath;
            float r = OWN_R[s][b] * lit, g = OWN_G[s][b] * lit, bl = OWN_B[s][b] * lit;
            // Accent weight: zero for n up to 0.45, ramping to full at n = 0.85 and scaled by the
            // band's TERM_A. Example: n = 0.65 gives clamp01(0.5) before smoothing.
            float bright = TERM_A[s][b] * smooth(clamp01((n - 0.45F) * 2.5F));
            float[] accent = ACCENT[s];
            r += accent[0] * bright;
            g += accent[1] * bright;
            bl += accent[2] * bright;
            // Shade weight: zero for n of 0.5 and above, growing as n falls toward 0, up to 35%
            // darkening where TERM_B is 1. Example: n = 0.3 and TERM_B = 1 give 1 - 0.35 * 0.4 =
            // 0.86.
            float shade = 1.0F - 0.35F * TERM_B[s][b] * clamp01((0.5F - n) * 2.0F);
            r *= shade;
            g *= shade;
            bl *= shade;
            // Style-specific light, added after shading so shading does not dim it.
            if (s == 0) {
                // Fire: the coals glow below the horizon toward the heat's azimuth.
                float heat = clamp01(VX[i] * HEAT_X + VZ[i] * HEAT_Z) * clamp01(0.3F - VY[i] * 3.0F);
                // Heat is non-zero only toward the heat azimuth (dot above 0) and below about 5.7
                // degrees elevation (0.3 - 3y above 0), reaching full strength by about -13.5
                // degrees; the coal colour shifts with the noise value.
                r += Mth.lerp(n, COAL[0], COAL_HOT[0]) * heat;
                g += Mth.lerp(n, COAL[1], COAL_HOT[1]) * heat;
                bl += Mth.lerp(n, COAL[2], COAL_HOT[2]) * heat;
            } else if (s == 3) {
                // Water: two scrolling ripples cross into caustic light.
                float c = 0.5F + 0.25F * (Mth.sin((x + cauX1) * 7.0F + cauT) + Mth.sin((z + cauZ2) * 6.0F - cauT))
                        * Mth.sin((x + cauX2) * 5.0F + (z + cauZ1) * 5.0F);
                // The bracket is at most ±2 and the last sine at most ±1, so c lies in 0..1;
                // TERM_A weights the caustic light.
                float w = TERM_A[s][b] * clamp01(c);
                r += CAUSTIC[0] * w;
                g += CAUSTIC[1] * w;
                bl += CAUSTIC[2] * w;
            } else if (s == 4) {
                // Electric: each lit flash brightens the dome inside its cone.
                for (int k = 0; k < Electric.FLASHES; k++) {
                    // Dark flash slots have FI of zero and are skipped.
                    if (Electric.FI[k] <= 0.0F) continue;
                    float d = VX[i] * Electric.FX[k] + VY[i] * Electric.FY[k] + VZ[i] * Electric.FZ[k];
                    if (d <= Electric.FCOS[k]) continue;
                    // Linear falloff inside the flash cone, full at its axis and zero at its rim.
                    // Example: FCOS 0.95 and d 0.975 give half of FI.
                    float w = Electric.FI[k] * (d - Electric.FCOS[k]) / (1.0F - Electric.FCOS[k]);
                    r += FLASH_LIGHT[0] * w;
                    g += FLASH_LIGHT[1] * w;
                    bl += FLASH_LIGHT[2] * w;
                }
            } else if (s == 12) {
                // Steel: a sheen band sweeps across from its fixed direction.
                float d = VX[i] * SHEEN_X + VZ[i] * SHEEN_Z;
                // bump(sin(...)) is 1 where the sine crosses zero, so bright bands fall at regular
                // steps along the sheen direction and slide across as sheenPh advances.
                float w = TERM_B[s][b] * bump(Mth.sin(d * 3.0F + sheenPh));
                r += SHEEN[0] * w;
                g += SHEEN[1] * w;
                bl += SHEEN[2] * w;
            }
            // Last, blend toward the fog colour by the band's fog weight and clamp into 0..1.
            float f = FOGW[s][b];
            CR[i] = clamp01(Mth.lerp(f, r, fogR));
            CG[i] = clamp01(Mth.lerp(f, g, fogG));
            CB[i] = clamp01(Mth.lerp(f, bl, fogB));
        }
	}

    // ===== Fire =====

    private static final class Fire {
        // -----------------------------------------------------------------
        // FIRE — slow billowing smoke hanging in the sky, shot through with
        // drifting ash and age-cycled embers that cool as they rise.
        //   • billowing smoke: large slow-drifting puffs
        //   • sifting grey ash flakes along wandering cross-drift paths
        //   • rising embers: bright motes that cool as they climb and wink out
        // -----------------------------------------------------------------

        static final int BILLOWS = 16, ASH = 150, EMBERS = 300;

        /**
         * Smoke puffs run from SMOKE_LOW on their lower side to SMOKE_HIGH on their upper side.
         */
        static final float[] SMOKE_LOW  = {0.30f, 0.12f, 0.05f};
        static final float[] SMOKE_HIGH = {0.075f, 0.055f, 0.050f};
        static final float[] ASH_COL    = {0.55f, 0.50f, 0.47f};
        /**
         * Ember colour ramp used by cool: HOT at birth, ORANGE in the middle, DEEP at the end.
         */
        static final float[] HOT   = {1.00f, 0.82f, 0.48f};  // birth glow
        static final float[] ORANGE = {1.00f, 0.52f, 0.16f};  // flame orange
        static final float[] DEEP   = {0.78f, 0.20f, 0.07f};  // deep red

        /** Smoke: big puffs billowing slowly, bias-drifting in their lane. */
        static void billows(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BILLOWS; k++) {
                // Each puff slot keeps a fixed lifetime seed; its placement seed c includes gen,
                // so a new puff appears somewhere else every lifetime.
                long s = seed(61872L, k, 0);
                float lt = hf(s, 1, 38f, 64f);
                float a = cycle(s, lt);
                long c = seed(61873L, k, gen);
                float cu = a / lt;
                // Life envelope: fades in over the first quarter of the cycle and out over the
                // last 30%.
                float lifeF = smooth(cu / 0.25f) * (1f - smooth((cu - 0.70f) / 0.30f));
                float sz = hf(c, 4, 9f, 16f) * FD;
                // Azimuth drifts at up to ±0.5 degrees per unit of age, a fixed rate per puff.
                float az = hf(c, 1, 0f, 360f) + hf(c, 2, -0.5f, 0.5f) * a;
                float el = hf(c, 3, -12f, 20f) + 0.09f * a; // slow updraft
                dir(az * FD, el * FD);
                // The puff's horizontal radius sz is its reach for culling.
                if (!visible(qx, qy, qz, sz)) continue;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                // The vertical radius is 0.5 to 0.72 of the horizontal one, giving flattened
                // puffs.
                puff(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    sz, sz * hf(c, 5, 0.5f, 0.72f), 16, SMOKE_LOW, SMOKE_HIGH,
                    hf(c, 6, 0.32f, 0.52f) * lifeF);
            }
        }

        /** Ash: sparse grey flakes falling slowly along wandering cross-drift
         *  paths, cycle after cycle. */
        static void ash(SpiritSkyMesh.Sink out) {
            // One cone cosine for all flakes: the 2 degree margin is larger than any flake, so
            // each is tested by its centre only.
            float cosLim = cosLimit(0.034906585F);
            for (int i = 0; i < ASH; i++) {
                long s = seed(42304L, i, 0);
                float rate = hf(s, 1, 0.7f, 1.6f);
                // The period 140/rate is the time a flake takes to fall 140 degrees, from 72 down
                // to -68. Example: rate 1 gives a 140 unit period, and at age 70 the flake is at 2
                // degrees.
                float a = cycle(s, 140f / rate);
                long c = seed(42305L, i, gen);
                float el = 72f - rate * a;
                float az = hf(c, 1, 0f, 360f) + 0.35f * a
                    + hf(c, 2, 0.5f, 1.8f) * Mth.sin(FTAU * hf(c, 3, 0.1f, 0.3f) * a + hf(c, 4, 0f, FTAU));
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, cosLim)) continue;
                // Fades in over the first 6 degrees below 72 and out over the last 8 degrees above
                // -68.
                float lifeF = smooth((72f - el) / 6.0f) * smooth((el + 68f) / 8.0f);
                float sz = hf(c, 5, 0.08f, 0.15f) * FD;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    sz, sz * hf(c, 6, 0.6f, 1.0f), 8, ASH_COL, hf(c, 7, 0.25f, 0.45f) * lifeF);
            }
        }

        /** Rising embers: birth-hot, cooling to orange then deep red;
         *  wandering drift, winking flicker; fade out before the top. */
        static void embers(SpiritSkyMesh.Sink out) {
            // 3 degree margin, leaving room for the embers' larger halo.
            float cosLim = cosLimit(0.05235988F);
            for (int i = 0; i < EMBERS; i++) {
                long s = seed(58289L, i, 0);
                float lt = hf(s, 1, 6f, 12f);
                float a = cycle(s, lt);
                long c = seed(58290L, i, gen);
                // Each ember shows for 72 to 96% of its cycle and is hidden for the rest, leaving
                // a gap before the next one.
                float span = lt * hf(c, 1, 0.72f, 0.96f);
                if (a >= span) continue;
                float cu = a / span;
                // Rises from -48..6 degrees at a per-ember speed plus a small quadratic term, so
                // it speeds up as it climbs.
                float el = hf(c, 3, -48f, 6f) + hf(c, 2, 1.8f, 4.6f) * a + 0.08f * a * a;
                // Embers above 70 degrees are dropped.
                if (el > 70f) continue;
                float az = hf(c, 6, 0f, 360f) + hf(c, 7, -1.2f, 1.2f) * a
                    + hf(c, 4, 0.6f, 2.2f) * Mth.sin(FTAU * hf(c, 5, 0.18f, 0.55f) * a + hf(c, 8, 0f, FTAU));
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, cosLim)) continue;
                // Fades in over the first 12% of its span and out over the last 45%.
                float lifeF = smooth(cu / 0.12f) * (1f - smooth((cu - 0.55f) / 0.45f));
                float twinkle = 0.72f + 0.28f * Mth.sin(FTAU * hf(c, 9, 3f, 7f) * a + hf(c, 10, 0f, FTAU));
                float alpha = lifeF * twinkle * hf(c, 11, 0.55f, 1.0f);
                if (alpha < 0.01f) continue;
                // Colour by age: cu * 1.25 clamps to 1 at 80% of the span, where the ramp reaches
                // DEEP.
                cool(clamp01(cu * 1.25f));
                float sz = hf(c, 12, 0.11f, 0.20f) * FD;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                // wide dim halo + bright elongated core, flat to the same basis
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    sz * 4.5f, sz * 4.5f, 8, COL, alpha * 0.16f);
                // Core: centre moved down 1.2 sz along -n, with the axes swapped so its long 2.6
                // sz radius runs along n, giving a short upright streak below the halo centre.
                fan(out, 100f, px - nx * sz * 1.2f, py - ny * sz * 1.2f, pz - nz * sz * 1.2f,
                    nx, ny, nz, ex, ey, ez, sz * 2.6f, sz, 8, COL2, alpha);
            }
        }

        /** Fire ramp: HOT → ORANGE → DEEP by k; COL2 is COL brightened toward HOT. */
        static void cool(float k) {
            // Picks the half of the ramp from k and rescales k within it. Example: k = 0.25 gives
            // t = 0.5 between HOT and ORANGE, COL = (1, 0.67, 0.32) and COL2 = (1, 0.73, 0.384).
            float[] lo = k < 0.5f ? HOT : ORANGE;
            float[] hi = k < 0.5f ? ORANGE : DEEP;
            float t = k < 0.5f ? k * 2f : (k - 0.5f) * 2f;
            for (int i = 0; i < 3; i++) {
                COL[i] = lo[i] + (hi[i] - lo[i]) * t;
                // COL2 is 60% COL plus 40% HOT, capped at 1, so the core stays lighter than the
                // halo.
                COL2[i] = Math.min(1f, COL[i] * 0.60f + HOT[i] * 0.40f);
            }
        }
    }
    // ===== Ice =====

    private static final class Ice {
        /**
         * Counts: 14 mist banks, 900 snowflakes and 36 glints.
         */
        static final int BANKS = 14, FLAKES = 900, GLINTS = 36;
        static final float[] MIST_LOW = {0.80f, 0.85f, 0.89f};
        static final float[] MIST_HIGH = {0.92f, 0.95f, 0.97f};
        static final float[] SNOW = {0.97f, 0.98f, 1.0f};
        static final float[] GLINT_CORE = {0.95f, 0.99f, 1.0f};
        static final float[] GLINT_HALO = {0.62f, 0.85f, 1.0f};

        /** Mist: wide, low, very slow frosted banks. */
        static void banks(SpiritSkyMesh.Sink out) {
            // Each bank slot reseeds from gen every 50 to 90 unit cycle; age also drifts its
            // azimuth and moves its lump row at 0.05 per unit.
            for (int k = 0; k < BANKS; k++) {
                long s = seed(7403L, k, 0);
                float lt = hf(s, 1, 50f, 90f);
                float a = cycle(s, lt);
                long c = seed(7404L, k, gen);
                float cu = a / lt;
                float lifeF = smooth(cu / 0.20f) * (1f - smooth((cu - 0.80f) / 0.20f));
                bank(out, hf(c, 1, 0f, 360f) + hf(c, 2, -0.6f, 0.6f) * a,
                    hf(c, 3, -6f, 8f), hf(c, 4, 16f, 30f), hf(c, 5, 3.5f, 7.0f),
                    MIST_LOW, MIST_HIGH, hf(c, 6, 0.16f, 0.30f) * lifeF, hf(c, 7, 0f, 50f), a * 0.05f);
            }
        }

        /** Snow: falling flakes along mostly-straight paths at individual
         *  speeds; about one in eight is a near flake, faster, bigger and brighter. */
        static void snow(SpiritSkyMesh.Sink out) {
            float cosLim = cosLimit(0.034906585F);
            for (int i = 0; i < FLAKES; i++) {
                long s = seed(23055L, i, 0);
                // 12% of flakes are near flakes. The choice comes from the slot seed s, so a flake
                // stays near or far across generations.
                boolean band = h01(s, 1) < 0.12;
                float rate = band ? hf(s, 2, 6f, 9.5f) : hf(s, 2, 1.8f, 5f);
                // Period 160/rate covers the fall from 86 to -74 degrees. Example: rate 2 gives an
                // 80 unit period and -14 degrees at age 50.
                float a = cycle(s, 160f / rate);
                long c = seed(23056L, i, gen);
                float el = 86f - rate * a;
                float az = hf(c, 1, 0f, 360f) + 0.6f * a
                    + hf(c, 2, 0.4f, 1.6f) * Mth.sin(FTAU * hf(c, 3, 0.12f, 0.35f) * a + hf(c, 4, 0f, FTAU));
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, cosLim)) continue;
                // Fade in at the top and out toward the bottom; flakes near the
                // horizon are dimmed.
                float life = smooth((86f - el) / 6f) * smooth((el + 74f) / 14f);
                // Multiplier of 0.35 at the horizon, rising toward 1 as |el| reaches 12 degrees.
                float horizon = 0.35f + 0.65f * smooth(Math.abs(el) / 12f);
                // Near flakes get a 0.30 to 0.50 degree radius and fixed alpha 0.85; far flakes
                // 0.09 to 0.22 degrees and alpha 0.45 to 0.80.
                float sz = (band ? hf(c, 5, 0.30f, 0.50f) : hf(c, 5, 0.09f, 0.22f)) * FD;
                float a0 = (band ? 0.85f : hf(c, 6, 0.45f, 0.80f)) * life * horizon;
                dot(out, qx, qy, qz, sz, 8, SNOW, a0);
            }
        }

        /** Glints: brief sparkles that flash up and fade within 0.4 of each cycle. */
        static void glints(SpiritSkyMesh.Sink out) {
            // Glint cycles last 2.5 to 6 units.
            float cosLim = cosLimit(0.034906585F);
            for (int k = 0; k < GLINTS; k++) {
                long s = seed(24999L, k, 0);
                float lt = hf(s, 1, 2.5f, 6f);
                float a = cycle(s, lt);
                // Glints draw only while their age is under 0.4; the position drawn from gen
                // changes every cycle, so each flash appears somewhere new.
                if (a >= 0.40f) continue;
                long c = seed(25000L, k, gen);
                dir(hf(c, 1, 0f, 360f) * FD, hf(c, 2, -5f, 55f) * FD);
                if (!seen(qx, qy, qz, cosLim)) continue;
                float twinkle = Mth.sin(Mth.PI * a / 0.40f);
                float alpha = twinkle * twinkle * hf(c, 3, 0.6f, 1.0f);
                // Faint halo + bright pin-prick.
                dot(out, qx, qy, qz, 0.008726646F, 8, GLINT_HALO, alpha * 0.25f);
                // Core radius 0.07 degrees (0.00122 rad) under a 0.5 degree halo.
                dot(out, qx, qy, qz, 0.0012217305F, 8, GLINT_CORE, alpha);
            }
        }
    }

    // ===== Ghost =====

    private static final class Ghost {
        /**
         * Counts: 18 fog banks and 12 wisps.
         */
        static final int BANKS = 18, WISPS = 12;
        static final float[] FOG_LOW = {0.36f, 0.34f, 0.44f};
        static final float[] FOG_HIGH = {0.55f, 0.52f, 0.64f};
        static final float[] WISP_CORE = {0.90f, 0.99f, 1.0f};
        static final float[] WISP_HALO = {0.42f, 0.78f, 1.0f};
        static final float[] WISP_HAZE = {0.36f, 0.40f, 0.92f};

        /** Fog: big dim banks drifting slowly, alternate banks in opposite directions. */
        static void banks(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(27392L, k, 0);
                float lt = hf(s, 1, 60f, 100f);
                float a = cycle(s, lt);
                long c = seed(27393L, k, gen);
                float cu = a / lt;
                float lifeF = smooth(cu / 0.20f) * (1f - smooth((cu - 0.80f) / 0.20f));
                // Even slots sway toward increasing azimuth and odd ones the other way, at 0.2 to
                // 0.7 degrees per unit of age.
                float sway = ((k & 1) == 0 ? 1f : -1f) * hf(c, 2, 0.2f, 0.7f);
                bank(out, hf(c, 1, 0f, 360f) + sway * a, hf(c, 3, -14f, 5f), hf(c, 4, 20f, 40f),
                    hf(c, 5, 2.5f, 5.5f), FOG_LOW, FOG_HIGH,
                    hf(c, 6, 0.18f, 0.34f) * lifeF, hf(c, 7, 0f, 50f), a * 0.04f);
            }
        }

        /** Wisps: dim luminous drifts among the fog — a soft halo with
         *  a small dense core, slowly wandering. */
        static void wisps(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < WISPS; k++) {
                long s = seed(12629L, k, 0);
                float lt = hf(s, 1, 14f, 24f);
                float a = cycle(s, lt);
                long c = seed(12630L, k, gen);
                // Wisps show for 60 to 80% of a 14 to 24 unit cycle.
                float span = lt * hf(c, 1, 0.60f, 0.80f);
                if (a >= span) continue;
                // Fades in over the first 2 units and out over the last 3 units of the span.
                float lifeF = smooth(a / 2.0f) * smooth((span - a) / 3.0f);
                float az = hf(c, 2, 0f, 360f) + hf(c, 3, -1.2f, 1.2f) * a;
                float el = hf(c, 4, -10f, 12f) + 0.6f * Mth.sin(FTAU * hf(c, 5, 0.20f, 0.40f) * a + hf(c, 6, 0f, FTAU));
                dir(az * FD, el * FD);
                // Culled with a 4.5 degree reach, the radius of the haze fan.
                if (!visible(qx, qy, qz, 0.07853982F)) continue;
                // Breath multiplier 0.82 ± 0.18 scaled by a slower factor of 0.6 to 1, so it
                // ranges from about 0.64 to 1.
                float breath = 0.82f + 0.18f * Mth.sin(FTAU * hf(c, 7, 3.5f, 5.5f) * a + hf(c, 8, 0f, FTAU))
                    * (0.6f + 0.4f * Mth.sin(4.3982296F * a)); // ~0.7Hz breath
                float alpha = lifeF * breath * hf(c, 9, 0.75f, 1.0f);
                float px = qx, py = qy, pz = qz;
                // The core size of 0.26 to 0.40 degrees sets the halo at 6× and the offset streak
                // at 1.8× by 1×.
                float szCore = hf(c, 10, 0.26f, 0.40f) * FD;
                basis(px, py, pz);
                // Haze (huge, very dim), halo (round, blue), core (small, bright).
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    0.07853982F, 0.07853982F, 16,
                    WISP_HAZE, alpha * 0.10f);
                // Low and high are the same colour, making the halo a uniformly tinted two-ring
                // glow.
                puff(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    szCore * 6f, szCore * 6f, 16, WISP_HALO, WISP_HALO, alpha * 0.40f);
                // Streak centred 0.45 core above the centre along n, with its long axis along n.
                fan(out, 100f, px + nx * szCore * 0.45f, py + ny * szCore * 0.45f, pz + nz * szCore * 0.45f,
                    nx, ny, nz, ex, ey, ez, szCore * 1.8f, szCore, 8, WISP_HALO, alpha * 0.80f);
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz,
                    szCore * 0.7f, szCore * 0.7f, 8, WISP_CORE, alpha);
            }
        }
    }

    /** Murk banks, rising bubbles and ripple strokes. */
    private static final class Water {

        /**
         * Counts: 12 murk banks, 160 bubbles and 18 ripple strokes.
         */
        static final int BANKS   = 12;
        static final int BUBBLES = 160;
        static final int RIPPLES = 18;

        /** Ripple stroke colour. */
        static final float[] RIPPLE = {0.50f, 0.90f, 0.95f};

        /**
         * Murk banks cycle over 60 to 100 units; age drifts them and moves their lump row at 0.03
         * per unit.
         */
        static void murk(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(14960L, k, 0);
                float period = hf(s, 1, 60.0f, 100.0f);
                float age = cycle(s, period);
                long q = seed(14961L, k, gen);

                float u = age / period;
                float env = smooth(u / 0.2f) * (1 - smooth((u - 0.8f) / 0.2f));

                // Even slots drift one way and odd ones the other, at 0.15 to 0.45 degrees per
                // unit.
                float az = hf(q, 1, 0, 360) + (((k & 1) == 0) ? 1 : -1)
                        * hf(q, 2, 0.15f, 0.45f) * age;
                float el = hf(q, 3, -12, 22);
                /*
                 * Banks are built wide and low and drift slowly in azimuth,
                 * alternating direction from one bank to the next.
                 */
                float w = hf(q, 4, 18, 36);
                float h = hf(q, 5, 4, 9);
                bank(out, az, el, w, h, MURK_LOW, MURK_HIGH,
                        hf(q, 6, 0.25f, 0.42f) * env,
                        hf(q, 7, 0, 50), age * 0.03f);
            }
        }

        static final float[] MURK_LOW  = {0.020f, 0.090f, 0.120f};
        static final float[] MURK_HIGH = {0.060f, 0.200f, 0.250f};
        static final float[] BUBBLE    = {0.780f, 0.960f, 1.000f};
        static final float[] SHINE     = {0.950f, 1.000f, 1.000f};

        static void bubbles(SpiritSkyMesh.Sink out) {
            float limit = cosLimit(0.034906585f);
            for (int k = 0; k < BUBBLES; k++) {
                long s = seed(45233L, k, 0);
                // 15% near bubbles, faster, larger and brighter; the choice is fixed by the slot
                // seed.
                boolean near = h01(s, 1) < 0.15;
                float rate = near ? hf(s, 2, 4.5f, 7.0f) : hf(s, 2, 1.4f, 3.6f);
                // Period 120/rate is the time to rise 120 degrees, from -42 up to 78, so bubbles
                // are dropped past 78.
                float age = cycle(s, 120.0f / rate);
                long q = seed(45234L, k, gen);

                // Azimuth only sways; it has no steady drift.
                float az = hf(q, 1, 0, 360)
                        + hf(q, 2, 0.3f, 1.1f)
                                * Mth.sin(FTAU * hf(q, 3, 0.3f, 0.7f) * age
                                        + hf(q, 4, 0, FTAU));
                float el = -42.0f + rate * age;
                if (el > 78.0f) continue;

                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, limit)) continue;

                // Fades in over the first 10 degrees above -42 and out over the last 12 below 78.
                float edge = smooth((el + 42.0f) / 10.0f) * smooth((78.0f - el) / 12.0f);
                float rad = near ? hf(q, 5, 0.35f, 0.60f) : hf(q, 5, 0.12f, 0.30f);
                rad *= FD;
                float alpha = (near ? 0.60f : hf(q, 6, 0.30f, 0.50f)) * edge;

                float cx = qx;
                float cy = qy;
                float cz = qz;
                basis(cx, cy, cz);
                // Ring half-width is 35% of the radius, so the ring spans 0.65 to 1.35 radii.
                hoop(out, R, cx, cy, cz, ex, ey, ez, nx, ny, nz, rad, rad * 0.35f, 8, BUBBLE, alpha);
                /* The bead's highlight, offset from its centre. */
                float o = rad * 0.4f;
                // Highlight centre offset 0.4 radius along n - e: up the sky and toward decreasing
                // azimuth.
                fan(out, R, cx + (nx - ex) * o, cy + (ny - ey) * o, cz + (nz - ez) * o,
                        ex, ey, ez, nx, ny, nz, rad * 0.3f, rad * 0.3f, 8, SHINE, alpha);
            }
        }

        /**
         * Wavy 12-node strokes high in the sky, each fading in and out over a 7 to 12 unit cycle.
         */
        static void ripples(SpiritSkyMesh.Sink out) {
            int nodes = 12;
            for (int k = 0; k < RIPPLES; k++) {
                long s = seed(51717L, k, 0);
                float life = hf(s, 1, 7.0f, 12.0f);
                float age = cycle(s, life);
                long q = seed(51718L, k, gen);

                /* Fades in at the start of the cycle and out towards its end. */
                float u = age / life;
                float a = hf(q, 7, 0.10f, 0.20f) * smooth(u / 0.3f) * (1 - smooth((u - 0.6f) / 0.4f));
                if (a < 0.004f) continue;

                // The stroke's centre drifts 1.2 degrees per unit of age.
                float az0 = hf(q, 1, 0, 360) + 1.2f * age;
                float el0 = hf(q, 2, 28, 66);
                float len = hf(q, 3, 18, 34);
                float tilt = hf(q, 4, 0, FTAU);
                float amp = hf(q, 5, 1.0f, 2.4f);
                float ph = hf(q, 6, 0, FTAU);
                float w = hf(q, 8, 0.25f, 0.50f) * FD;

                dir(az0 * FD, el0 * FD);
                // Culled by its centre with a reach of 0.6 of its length.
                if (!visible(qx, qy, qz, 0.6f * len * FD)) continue;

                /*
                 * Each node is shifted sideways by a wave running along the
                 * stroke, which is tilted by the given angle.
                 */
                float cp = Mth.cos(tilt), sp = Mth.sin(tilt);
                for (int i = 0; i < nodes; i++) {
                    float t = (float) i / (nodes - 1) - 0.5f;
                    // Wave of about 1.4 periods across the stroke (8.80 rad over t = -0.5..0.5),
                    // travelling along it as age grows.
                    float wob = amp * Mth.sin(8.796459f * t + ph + 1.7f * age);
                    // The along-stroke offset and the wave are rotated by tilt: sp and cp split
                    // each between elevation and azimuth.
                    float n = el0 + t * len * sp + wob * cp;
                    // Capped at 86 degrees so the azimuth division below stays finite.
                    float el = Math.min(86.0f, n);
                    // Azimuth offsets divided by cos(el), floored at 0.25, so spacing holds at
                    // high elevation.
                    float az = az0 + (t * len * cp - wob * sp) / Math.max(0.25f, Mth.cos(el * FD));
                    dir(az * FD, el * FD);
                    LX[i] = qx;
                    LY[i] = qy;
                    LZ[i] = qz;
                    /* Constant width; alpha fades towards the ends. */
                    LW[i] = w;
                    // bump(2t) fades alpha to zero at both ends, t = ±0.5.
                    LA[i] = a * bump(2.0f * t);
                }
                streak(out, nodes, RIPPLE);
            }
        }

    }

    /** Storm cloud banks, billows, lightning flashes and sparkles. */
    private static final class Electric {

        /**
         * Counts: 14 cloud banks, 12 billows, 4 flash slots and 40 sparkles.
         */
        static final int BANKS    = 14;
        static final int BILLOWS  = 12;
        static final int FLASHES  = 4;
        static final int SPARKLES = 40;

        static final float[] CLOUD_LOW  = {0.060f, 0.070f, 0.100f};
        static final float[] CLOUD_HIGH = {0.190f, 0.210f, 0.260f};

        /**
         * Storm banks cycling every 50 to 90 units and drifting toward decreasing azimuth.
         */
        static void clouds(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(49421L, k, 0);
                float period = hf(s, 1, 50.0f, 90.0f);
                float age = cycle(s, period);
                long q = seed(49422L, k, gen);

                float u = age / period;
                float env = smooth(u / 0.2f) * (1 - smooth((u - 0.8f) / 0.2f));

                float az = hf(q, 1, 0, 360) - hf(q, 2, 0.5f, 1.1f) * age;
                float el = hf(q, 3, -8, 26);
                float w = hf(q, 4, 22, 44);
                float h = hf(q, 5, 5, 11);
                bank(out, az, el, w, h, CLOUD_LOW, CLOUD_HIGH,
                        hf(q, 6, 0.4f, 0.6f) * env,
                        hf(q, 7, 0, 50), age * 0.05f);
            }
        }

        static final float[] BILLOW_LOW  = {0.080f, 0.090f, 0.120f};
        static final float[] BILLOW_HIGH = {0.170f, 0.190f, 0.240f};
        static final float[] FLASH      = {1.000f, 0.930f, 0.600f};
        static final float[] FLASH_CORE = {1.000f, 0.980f, 0.860f};

        /**
         * Billows high in the sky, 20 to 62 degrees, drifting 0.9 degrees per unit of age.
         */
        static void billows(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BILLOWS; k++) {
                long s = seed(45329L, k, 0);
                float life = hf(s, 1, 40.0f, 70.0f);
                float age = cycle(s, life);
                long q = seed(45330L, k, gen);

                float u = age / life;
                float env = smooth(u / 0.25f) * (1 - smooth((u - 0.7f) / 0.3f));
                float ra = hf(q, 4, 10, 18) * FD;

                dir((hf(q, 1, 0, 360) - 0.9f * age) * FD, hf(q, 3, 20, 62) * FD);
                if (!visible(qx, qy, qz, ra)) continue;

                float cx = qx;
                float cy = qy;
                float cz = qz;
                basis(cx, cy, cz);
                puff(out, R, cx, cy, cz, ex, ey, ez, nx, ny, nz,
                        ra, ra * hf(q, 5, 0.55f, 0.8f), 16, BILLOW_LOW, BILLOW_HIGH,
                        hf(q, 6, 0.35f, 0.55f) * env);
            }
        }

        /*
         * Per-flash direction, radius, cone cosine, intensity and seed, filled
         * by update() and read by lightAt() and flashes().
         */
        static final float[] FX = new float[FLASHES];
        static final float[] FY = new float[FLASHES];
        static final float[] FZ = new float[FLASHES];
        /**
         * FR is the flash cone radius in radians; FCOS its cosine, the threshold for the cone
         * tests.
         */
        static final float[] FR = new float[FLASHES];
        static final float[] FCOS = new float[FLASHES];
        /**
         * FI is the flash intensity, zero when the slot is dark this frame.
         */
        static final float[] FI = new float[FLASHES];
        /**
         * Per-generation seed of each flash, so flashes can scatter the same inner puffs on every
         * frame of one flash.
         */
        static final long[] FQ = new long[FLASHES];

        /**
         * Brightest flash intensity this frame, written by update.
         */
        static float peak;

        /**
         * Recomputes every flash slot from the clock. A slot's cycle is 5 to 11 units; a flash
         * lasts the first 0.9 units, and gen picks a new position and strike pattern each cycle.
         */
        static void update() {
            peak = 0.0f;
            for (int k = 0; k < FLASHES; k++) {
                long s = seed(57824L, k, 0);
                float age = cycle(s, hf(s, 1, 5.0f, 11.0f));
                // Cleared first so a slot that is dark this frame does not keep last frame's
                // intensity.
                FI[k] = 0.0f;
                if (age >= 0.90f) continue;
                long q = seed(57825L, k, gen);

                // Intensity is the strongest of up to three decaying strikes plus a slow
                // afterglow, capped at 1. Example at age 0.2 with the second strike at 0.1 and no
                // third: 0.7 e^(-1.43) ≈ 0.168 plus 0.18 e^(-0.67) ≈ 0.092 gives about 0.26.
                float p0 = pulse(age, 0.0f, 1.0f);
                float p1 = pulse(age, hf(q, 4, 0.07f, 0.15f), 0.7f);
                // The third strike comes in 60% of cycles.
                float p2 = (h01(q, 6) < 0.6) ? pulse(age, hf(q, 5, 0.24f, 0.42f), 0.9f) : 0.0f;
                float in = Math.min(1.0f, Math.max(p0, Math.max(p1, p2)) + 0.18f * (float) Math.exp(-age / 0.3f));

                dir(hf(q, 1, 0, 360) * FD, hf(q, 2, 4, 34) * FD);
                FX[k] = qx;
                FY[k] = qy;
                FZ[k] = qz;
                FR[k] = hf(q, 3, 10, 20) * FD;
                // Flash directions are 4 to 34 degrees up with cone radii of 10 to 20 degrees.
                FCOS[k] = Mth.cos(FR[k]);
                FI[k] = in;
                FQ[k] = q;

                peak = Math.max(peak, in);
            }
        }

        /** Exponentially decaying pulse that starts at {@code t}. */
        static float pulse(float age, float t, float strength) {
            // Zero before t, then strength falling by a factor of e every 0.07 units.
            return (age < t) ? 0.0f : strength * (float) Math.exp(-(age - t) / 0.07f);
        }

        /* Summed flash light towards the given direction, capped at 1. */
        static float lightAt(float x, float y, float z) {
            // Sums the smooth cone falloff of each lit flash toward (x, y, z), capped at 1; slots
            // at 0.01 or below are ignored.
            float lit = 0.0f;
            for (int k = 0; k < FLASHES; k++) {
                if (FI[k] <= 0.01f) continue;
                float cos = x * FX[k] + y * FY[k] + z * FZ[k];
                if (cos <= FCOS[k]) continue;
                lit += FI[k] * smooth((cos - FCOS[k]) / (1 - FCOS[k]));
            }
            return Math.min(1.0f, lit);
        }

        /**
         * Draws each lit flash as a dim glow puff with four brighter puffs scattered inside it.
         */
        static void flashes(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < FLASHES; k++) {
                float a = FI[k];
                if (a < 0.01f) continue;
                float px = FX[k];
                float py = FY[k];
                float pz = FZ[k];
                float fr = FR[k];
                // Culled with the flash radius as reach.
                if (!visible(px, py, pz, fr)) continue;

                long q = FQ[k];
                basis(px, py, pz);
                float bx = ex;
                float by = ey;
                float bz = ez;
                float ux = nx;
                float uy = ny;
                float uz = nz;
                // Low and high colour are both FLASH, so the glow puff is uniformly coloured.
                puff(out, R, px, py, pz, bx, by, bz, ux, uy, uz, fr, fr * 0.6f, 16, FLASH,
                        FLASH, a * 0.26f);
                /* Brighter puffs scattered inside the glow. */
                for (int j = 0; j < 4; j++) {
                    // Offsets come from the per-generation seed with fixed indices, so the inner
                    // puffs stay put for the whole flash instead of jumping each frame: up to 0.6
                    // radius sideways and 0.35 radius up or down.
                    float ox = hf(q, 10 + j, -0.6f, 0.6f) * fr;
                    float oy = hf(q, 20 + j, -0.35f, 0.35f) * fr;
                    float r = hf(q, 30 + j, 0.3f, 0.55f) * fr;
                    puff(out, R, px + bx * ox + ux * oy, py + by * ox + uy * oy,
                            pz + bz * ox + uz * oy, bx, by, bz, ux, uy, uz, r, r * 0.7f, 16, FLASH, FLASH_CORE,
                            a * 0.3f);
                }
            }
        }

        private static final int SPARKLES_SEGMENTS = 8;

        static final float[] SPARK   = {1.000f, 0.920f, 0.400f};
        static final float[] SPARK_CORE = {1.000f, 1.000f, 0.880f};

        /* Each sparkle is a faint halo dot with a small bright core. */
        static void sparkles(SpiritSkyMesh.Sink out) {
            // 40 sparkles on 2 to 5 unit cycles, each drawn only for the first 0.18 units.
            float limit = cosLimit(0.034906585f);
            for (int k = 0; k < SPARKLES; k++) {
                long s = seed(22439L, k, 0);
                float age = cycle(s, hf(s, 1, 2.0f, 5.0f));
                if (age >= 0.18f) continue;
                long q = seed(22440L, k, gen);

                dir(hf(q, 1, 0, 360) * FD, hf(q, 2, -10, 50) * FD);
                if (!seen(qx, qy, qz, limit)) continue;

                /* Dimmed briefly in the middle of the flash. */
                float a = (age < 0.06f || age > 0.11f ? 1.0f : 0.30f) * hf(q, 3, 0.5f, 0.9f);
                float cx = qx;
                float cy = qy;
                float cz = qz;
                // Halo 0.45 degrees and core 0.06 degrees in radius.
                dot(out, cx, cy, cz, 0.007853981f, SPARKLES_SEGMENTS, SPARK, a * 0.22f);
                dot(out, cx, cy, cz, 0.0010471975f, SPARKLES_SEGMENTS, SPARK_CORE, a);
            }
        }
    }

    /* ------------------------------------------------------------------ *
     * Grass Flat — undulating green and yellow haze with rolling-canopy puffs.
     * ------------------------------------------------------------------ */
    private static final class Grass {
        /**
         * Counts: 10 haze bands, 22 canopy clumps, 9 light shafts and 220 pollen motes.
         */
        static final int HAZE = 10;
        static final int CLUMPS = 22;
        static final int SHAFTS = 9;
        static final int POLLEN = 220;

        static final float[] HAZE_LOW = {0.42F, 0.52F, 0.24F};
        static final float[] HAZE_HIGH = {0.62F, 0.72F, 0.36F};
        static final float[] LEAF_LOW = {0.05F, 0.12F, 0.05F};
        static final float[] LEAF_HIGH = {0.12F, 0.22F, 0.09F};
        static final float[] SHAFT = {0.80F, 0.90F, 0.45F};
        static final float[] POLLEN_GLOW = {1.00F, 0.90F, 0.42F};
        static final float[] POLLEN_CORE = {1.00F, 0.97F, 0.72F};

        /** Broad undulating green and yellow strokes — horizon bands. */
        static void haze(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < HAZE; k++) {
                // Haze bands cycle over 60 to 100 units and drift toward decreasing azimuth.
                long s = seed(27182, k, 0);
                float period = hf(s, 1, 60, 100);
                float age = cycle(s, period);

                long q = seed(27183, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2F) * (1.0F - smooth((u - 0.8F) / 0.2F));

                bank(out, hf(q, 1, 0, 360) - hf(q, 2, 0.10F, 0.30F) * age,
                        hf(q, 3, -6, 10), hf(q, 4, 20, 36), hf(q, 5, 3, 6),
                        HAZE_LOW, HAZE_HIGH,
                        hf(q, 6, 0.18F, 0.30F) * env, hf(q, 7, 0, 50), age * 0.03F);
            }
        }

        /** Rolling-canopy puffs: one main puff with three smaller puffs around it. */
        static void canopy(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < CLUMPS; k++) {
                long s = seed(51824, k, 0);
                // Canopy clumps do not cycle: azimuth turns at a steady 0.08 degrees per unit of
                // now, so each clump keeps its shape and circles the sky.
                float az = (float) ((hf(s, 1, 0, 360) - 0.08 * now) % 360.0);
                // Elevation 36 to 82 degrees, bobbing ±0.6 degrees.
                float el = hf(s, 2, 36, 82) + 0.6F * wave(hf(s, 6, 0.05F, 0.12F), hf(s, 7, 0, FTAU));
                float ra = hf(s, 3, 8, 15) * Mth.DEG_TO_RAD;

                dir(az * Mth.DEG_TO_RAD, el * Mth.DEG_TO_RAD);
                // Reach of 1.6 radii takes in the satellite puffs around the main one.
                if (!visible(qx, qy, qz, ra * 1.6F)) {
                    continue;
                }
                float px = qx;
                float py = qy;
                float pz = qz;
                basis(px, py, pz);
                float bx = ex;
                float by = ey;
                float bz = ez;
                float ux = nx;
                float uy = ny;
                float uz = nz;

                float a = hf(s, 5, 0.32F, 0.50F);
                puff(out, R, px, py, pz, bx, by, bz, ux, uy, uz, ra, ra * hf(s, 4, 0.6F, 0.85F),
                        16, LEAF_LOW, LEAF_HIGH, a);
                // Three satellites at 0.7 to 1.05 radii in a seeded direction, squashed vertically
                // to 0.7, each 0.3 to 0.5 of the main radius and built from 8 segments.
                for (int j = 0; j < 3; j++) {
                    float ang = hf(s, 10 + j, 0, FTAU);
                    float off = hf(s, 20 + j, 0.7F, 1.05F) * ra;
                    float ox = Mth.cos(ang) * off;
                    float oy = Mth.sin(ang) * off * 0.7F;
                    float r = hf(s, 30 + j, 0.3F, 0.5F) * ra;
                    puff(out, R, px + bx * ox + ux * oy, py + by * ox + uy * oy,
                            pz + bz * ox + uz * oy, bx, by, bz, ux, uy, uz, r, r * 0.8F,
                            8, LEAF_LOW, LEAF_HIGH, a * 0.9F);
                }
            }
        }

        /** Slanted light shafts from high up down to the horizon, widening toward the foot. */
        static void shafts(SpiritSkyMesh.Sink out) {
            // Shafts cycle over 24 to 40 units with a slow shimmer.
            final int nodes = 10;
            for (int k = 0; k < SHAFTS; k++) {
                long s = seed(23280, k, 0);
                float period = hf(s, 1, 24, 40);
                float age = cycle(s, period);

                long q = seed(23281, k, gen);
                float u = age / period;
                float env = smooth(u / 0.3F) * (1.0F - smooth((u - 0.6F) / 0.4F));
                float shimmer = 0.8F + 0.2F * Mth.sin(FTAU * hf(q, 7, 0.08F, 0.20F) * age
                        + hf(q, 9, 0, FTAU));
                float a = hf(q, 8, 0.06F, 0.12F) * env * shimmer;
                if (a < 0.004F) {
                    continue;
                }

                float az0 = hf(q, 1, 0, 360) + 0.15F * age;
                float slant = hf(q, 2, -8, 8);
                float top = hf(q, 3, 60, 78);
                float foot = hf(q, 4, -3, 5);

                float wTop = hf(q, 5, 0.8F, 1.6F);
                float wFoot = hf(q, 6, 4.0F, 7.5F);
                // Culled at the shaft's midpoint with half its elevation span as reach.
                dir((az0 + 0.5F * slant) * Mth.DEG_TO_RAD, 0.5F * (top + foot) * Mth.DEG_TO_RAD);
                if (!visible(qx, qy, qz, 0.5F * (top - foot) * Mth.DEG_TO_RAD)) {
                    continue;
                }

                for (int i = 0; i < nodes; i++) {
                    float t = (float) i / (nodes - 1);
                    // Nodes run from the top (t = 0) down to the foot (t = 1), the azimuth
                    // shifting by slant.
                    dir((az0 + slant * t) * Mth.DEG_TO_RAD, (top + (foot - top) * t) * Mth.DEG_TO_RAD);
                    LX[i] = qx;
                    LY[i] = qy;
                    LZ[i] = qz;
                    // Width grows from 0.8..1.6 degrees at the top to 4..7.5 at the foot.
                    LW[i] = (wTop + (wFoot - wTop) * t) * Mth.DEG_TO_RAD;
                    // Alpha fades in over the first 20% from the top and out over the last 45%
                    // toward the foot.
                    LA[i] = a * smooth(t / 0.20F) * (1.0F - smooth((t - 0.55F) / 0.45F));
                }
                streak(out, nodes, SHAFT);
            }
        }

        /** Pollen motes rising and twinkling: a faint glow around a bright core. */
        static void pollen(SpiritSkyMesh.Sink out) {
            // Pollen rises 0.1 to 0.4 degrees per unit with a small vertical sway.
            final float lim = cosLimit(2.0F * Mth.DEG_TO_RAD);
            for (int k = 0; k < POLLEN; k++) {
                long s = seed(36881, k, 0);
                float period = hf(s, 1, 40, 80);
                float age = cycle(s, period);

                long q = seed(36882, k, gen);
                float u = age / period;

                float el = hf(q, 2, -20, 55) + hf(q, 3, 0.10F, 0.40F) * age
                        + 0.8F * Mth.sin(FTAU * hf(q, 4, 0.05F, 0.15F) * age
                        + hf(q, 5, 0, FTAU));
                float az = hf(q, 1, 0, 360) + hf(q, 6, -0.8F, 0.8F) * age;

                dir(az * Mth.DEG_TO_RAD, el * Mth.DEG_TO_RAD);
                if (!seen(qx, qy, qz, lim)) {
                    continue;
                }
                float tw = 0.65F + 0.35F * Mth.sin(FTAU * hf(q, 7, 0.4F, 1.2F) * age
                        + hf(q, 8, 0, FTAU));
                // Fades in over the first 15% of the cycle and out over the last 20%, times a
                // twinkle of 0.3 to 1.
                float a = smooth(u / 0.15F) * (1.0F - smooth((u - 0.8F) / 0.2F)) * tw * hf(q, 9, 0.5F, 0.9F);
                float size = hf(q, 10, 0.06F, 0.12F) * Mth.DEG_TO_RAD;

                float px = qx;
                float py = qy;
                float pz = qz;
                // Glow 4× the core radius at 18% alpha.
                dot(out, px, py, pz, size * 4.0F, 8, POLLEN_GLOW, a * 0.18F);
                dot(out, px, py, pz, size, 8, POLLEN_CORE, a);
            }
        }
    }

    /* ------------------------------------------------------------------ *
     * Earth Flat — sand and dust sheets, low heat haze.
     * ------------------------------------------------------------------ */
    private static final class Earth {
        /**
         * Counts: 16 dust bands and 6 heat-haze fans.
         */
        static final int BANDS = 16;
        static final int HEAT = 6;

        static final float[] DUST_LOW = {0.42F, 0.27F, 0.13F};
        static final float[] DUST_HIGH = {0.70F, 0.50F, 0.28F};
        static final float[] STREAK = {0.86F, 0.66F, 0.40F};
        static final float[] HEAT_COL = {1.00F, 0.60F, 0.26F};

        /** Broad dust sheets drifting sideways. */
        static void bands(SpiritSkyMesh.Sink out) {
            // Bands cycle every 14 to 24 units and sweep fast, 4 to 9 degrees per unit; their lump
            // row advances 0.4 per unit, so the outline churns.
            for (int k = 0; k < BANDS; k++) {
                long s = seed(53335, k, 0);
                float period = hf(s, 1, 14, 24);
                float age = cycle(s, period);

                long q = seed(53336, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2F) * (1.0F - smooth((u - 0.75F) / 0.25F));

                bank(out, hf(q, 1, 0, 360) - hf(q, 2, 4, 9) * age,
                        hf(q, 3, -6, 36), hf(q, 4, 26, 50), hf(q, 5, 1.6F, 3.6F),
                        DUST_LOW, DUST_HIGH,
                        hf(q, 6, 0.22F, 0.40F) * env, hf(q, 7, 0, 50), age * 0.40F);
            }
        }

        /** Heat haze fans near the horizon, clustered around the azimuth of the heat anchor. */
        static void heat(SpiritSkyMesh.Sink out) {
            // Recovers the heat direction's azimuth by inverting dir with atan2(x, -z). For 205
            // degrees this gives -155 degrees, the same direction.
            float base = (float) Math.toDegrees(Math.atan2(Dome.HEAT_X, -Dome.HEAT_Z));
            for (int k = 0; k < HEAT; k++) {
                long s = seed(20135, k, 0);
                // Fans spread ±50 degrees around it and sway 4 degrees slowly.
                float az = base + hf(s, 1, -50, 50) + 4.0F * wave(hf(s, 2, 0.01F, 0.03F), hf(s, 3, 0, FTAU));
                float el = hf(s, 4, -2, 4);
                float ra = hf(s, 5, 14, 24) * Mth.DEG_TO_RAD;
                float rb = hf(s, 6, 3, 6) * Mth.DEG_TO_RAD;

                dir(az * Mth.DEG_TO_RAD, el * Mth.DEG_TO_RAD);
                if (!visible(qx, qy, qz, ra)) {
                    continue;
                }
                float px = qx;
                float py = qy;
                float pz = qz;
                basis(px, py, pz);
                float a = hf(s, 7, 0.06F, 0.10F) * (0.8F + 0.2F * wave(hf(s, 8, 0.08F, 0.15F),
                        hf(s, 9, 0, FTAU)));
                // Wide flat ellipses, 14 to 24 degrees across and 3 to 6 degrees tall.
                fan(out, R, px, py, pz, ex, ey, ez, nx, ny, nz, ra, rb, 16, HEAT_COL, a);
            }
        }
    }

    /* ------------------------------------------------------------------ *
     * Flying Flat — cloud banks and sea fog.
     * ------------------------------------------------------------------ */
    private static final class Flying {
        /**
         * Counts: 18 cloud banks above the horizon and 14 sea-fog puffs below it.
         */
        static final int CLOUDS = 18;
        static final int SEA = 14;

        static final float[] CLOUD_LOW = {0.82F, 0.88F, 0.94F};
        static final float[] CLOUD_HIGH = {1.00F, 1.00F, 1.00F};
        static final float[] SEA_LOW = {0.74F, 0.82F, 0.90F};
        static final float[] SEA_HIGH = {0.98F, 0.99F, 1.00F};
        static final float[] STREAK = {1.00F, 1.00F, 1.00F};

        /** Cloud banks drifting around the horizon. */
        static void clouds(SpiritSkyMesh.Sink out) {
            // Clouds cycle every 30 to 50 units, drifting 1.5 to 3.5 degrees per unit.
            for (int k = 0; k < CLOUDS; k++) {
                long s = seed(61888, k, 0);
                float period = hf(s, 1, 30, 50);
                float age = cycle(s, period);

                long q = seed(61889, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2F) * (1.0F - smooth((u - 0.8F) / 0.2F));

                bank(out, hf(q, 1, 0, 360) - hf(q, 2, 1.5F, 3.5F) * age,
                        hf(q, 3, -24, 12), hf(q, 4, 18, 40), hf(q, 5, 3, 8),
                        CLOUD_LOW, CLOUD_HIGH,
                        hf(q, 6, 0.45F, 0.70F) * env, hf(q, 7, 0, 50), age * 0.06F);
            }
        }

        /** Sea fog: puffs drifting below the horizon. */
        static void cloudSea(SpiritSkyMesh.Sink out) {
            // Sea-fog puffs sit 8 to 30 degrees below the horizon and drift 2 to 4 degrees per
            // unit.
            for (int k = 0; k < SEA; k++) {
                long s = seed(24224, k, 0);
                float period = hf(s, 1, 24, 40);
                float age = cycle(s, period);

                long q = seed(24225, k, gen);
                float u = age / period;
                float env = smooth(u / 0.25F) * (1.0F - smooth((u - 0.7F) / 0.3F));
                float ra = hf(q, 4, 8, 15) * Mth.DEG_TO_RAD;

                dir((hf(q, 1, 0, 360) - hf(q, 2, 2.0F, 4.0F) * age) * Mth.DEG_TO_RAD,
                        hf(q, 3, -30, -8) * Mth.DEG_TO_RAD);
                if (!visible(qx, qy, qz, ra)) {
                    continue;
                }
                float px = qx;
                float py = qy;
                float pz = qz;
                basis(px, py, pz);
                puff(out, R, px, py, pz, ex, ey, ez, nx, ny, nz, ra, ra * hf(q, 5, 0.45F, 0.65F),
                        16, SEA_LOW, SEA_HIGH, hf(q, 6, 0.5F, 0.75F) * env);
            }
        }

    }

    /**
     * Starry style: nebula banks along one great circle, fixed stars, bright four-point stars and
     * occasional falling stars.
     */
    private static final class Starry {

        static final int BANKS    = 18;
        static final int STARS    = 1100;
        static final int BRIGHT   = 36;
        static final int FALLING  = 3;

        /**
         * Band frame: N is the unit normal of the band's great circle, U a horizontal unit vector
         * in its plane and W = N × U the other in-plane axis.
         */
        static final float NX, NY, NZ, UX, UZ, WX, WY, WZ;

        // Band normal N and the two unit axes U, W spanning the band's plane.
        static {
            // Tilted normal, normalised. The horizontal part of N is then normalised to build U,
            // perpendicular to N.
            float ax = 0.88f, ay = 0.18f, az = 0.44f;
            float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            NX = ax / l; NY = ay / l; NZ = az / l;
            float g = (float) Math.sqrt(NX * NX + NZ * NZ);
            UX = -NZ / g; UZ = NX / g;
            // W is N × U with U's y component zero, which makes W's y component -sqrt(NX² + NZ²),
            // about -0.98, so points at a negative angle s lie above the horizon.
            WX = NY * UZ; WY = NZ * UX - NX * UZ; WZ = -NY * UX;
        }

        /**
         * Gaussian falloff from the band: 1 on its plane and exp(-28 s²) away from it, where s is
         * the direction's dot with N. Example: s = 0.2 gives about 0.33.
         */
        static float near(float ux, float uy, float uz) {
            float s = ux * NX + uy * NY + uz * NZ;
            return (float) Math.exp(-s * s * 28f);
        }

        // Sets q to the point at angle s along the band, offset w towards its normal.
        static void along(float s, float w) {
            // Point at angle s around the great circle plus w along N, normalised back onto the
            // unit sphere.
            float c = Mth.cos(s), sn = Mth.sin(s);
            float x = c * UX + sn * WX + w * NX;
            float y = sn * WY + w * NY;
            float z = c * UZ + sn * WZ + w * NZ;
            float l = (float) Math.sqrt(x * x + y * y + z * z);
            qx = x / l; qy = y / l; qz = z / l;
        }

        static final float[] BAND_LOW  = {0.06f, 0.07f, 0.22f};
        static final float[] BAND_HIGH = {0.30f, 0.34f, 0.70f};

        static final float[] ROSE_LOW  = {0.18f, 0.04f, 0.20f};
        static final float[] ROSE_HIGH = {0.62f, 0.26f, 0.66f};

        /**
         * 18 banks at evenly spaced angles over half the circle, each jittered by ±0.06 rad.
         */
        static void band(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(22433L, k, 0);
                // s ranges over -π..0, the half of the circle above the horizon given W's negative
                // y.
                float along = -Mth.PI * (k + 0.5f) / BANKS + hf(s, 1, -0.06f, 0.06f);
                float off = hf(s, 2, -0.08f, 0.08f);
                along(along, off);
                // Converts the band point back to degrees for bank by inverting dir.
                float cEl = (float) Math.toDegrees(Math.asin(qy));
                float cAz = (float) Math.toDegrees(Math.atan2(qx, -qz));
                // Every fourth bank, starting at k = 1, uses the rose colours.
                boolean rose = k % 4 == 1;
                // Alpha pulses between 0.7 and 1 of its peak over a 40 to 70 unit period.
                float pul = 0.85f + 0.15f * wave(1.0 / hf(s, 3, 40f, 70f), hf(s, 4, 0f, FTAU));
                // These banks do not cycle: positions are fixed by the slot seed, and only the
                // lump row (now * 0.01) moves.
                bank(out, cAz, cEl,
                        hf(s, 5, 14f, 24f), hf(s, 6, 5f, 10f),
                        rose ? ROSE_LOW : BAND_LOW, rose ? ROSE_HIGH : BAND_HIGH,
                        hf(s, 7, 0.16f, 0.28f) * pul,
                        hf(s, 8, 0f, 50f),
                        (float) (now * 0.01 % 4096.0));
            }
        }

        // Every third star sits near the band, the rest anywhere above a low horizon.
        static void place(long s, int k) {
            // Stars with k divisible by 3 lie along the band; the sideways offset is the sum of
            // two uniforms, so it clusters toward the band within ±0.18.
            if (k % 3 == 0) {
                along(hf(s, 1, -Mth.PI, 0f),
                        (hf(s, 2, -1f, 1f) + hf(s, 3, -1f, 1f)) * 0.09f);
            } else {
                // The rest: azimuth in radians directly and elevation from asin of a uniform
                // height, which spreads stars evenly over the sphere's area above sin(el) = -0.12,
                // about 7 degrees below the horizon.
                dir(hf(s, 1, 0f, FTAU),
                        (float) Math.asin(hf(s, 2, -0.12f, 1f)));
            }
        }

        static final float[][] TINTS = {
                {1f, 1f, 1f}, {0.80f, 0.88f, 1f}, {1f, 0.94f, 0.80f}, {0.86f, 0.80f, 1f}};

        /**
         * 1100 dim stars, then 36 bright stars, then falling stars. Star positions never change;
         * only twinkle and pulse depend on time.
         */
        static void stars(SpiritSkyMesh.Sink out) {
            float lim = cosLimit(FD);
            for (int k = 0; k < STARS; k++) {
                long s = seed(22434L, k, 0);
                place(s, k);
                if (!seen(qx, qy, qz, lim)) continue;
                float w = 0.62f + 0.38f * wave(hf(s, 5, 0.15f, 0.9f), hf(s, 6, 0f, FTAU));
                // The index is the hash scaled by the table size; the modulo keeps it inside the
                // table.
                float[] c = TINTS[(int) (h01(s, 9) * TINTS.length) % TINTS.length];
                // Four-segment fans make each star a small diamond of 0.045 to 0.11 degrees
                // radius.
                dot(out, qx, qy, qz, hf(s, 8, 0.045f, 0.11f) * FD, 4, c, hf(s, 7, 0.35f, 1f) * w);
            }
            float limBright = cosLimit(0.05235988f);
            // Bright stars use their own seeds but the same placement rule, so a third of them
            // also lie along the band.
            for (int k = 0; k < BRIGHT; k++) {
                long s = seed(22435L, k, 0);
                place(s, k);
                if (!seen(qx, qy, qz, limBright)) continue;
                float pul = 0.7f + 0.3f * wave(hf(s, 5, 0.08f, 0.3f), hf(s, 6, 0f, FTAU));
                float len = hf(s, 7, 0.5f, 0.9f) * FD * pul;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);

                // Halo, two thin crossed rays (the second with the axes swapped), then the core.
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len * 0.9f, len * 0.9f, 8, HALO, 0.16f * pul);

                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len, len * 0.08f, 4, RAY, 0.75f * pul);
                fan(out, 100f, px, py, pz, nx, ny, nz, ex, ey, ez, len, len * 0.08f, 4, RAY, 0.75f * pul);

                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len * 0.14f, len * 0.14f, 8, CORE, pul);
            }

            falling(out);
        }

        static final float[] HALO  = {0.55f, 0.65f, 1.00f};
        static final float[] RAY   = {0.85f, 0.90f, 1.00f};
        static final float[] CORE  = {1.00f, 1.00f, 1.00f};
        static final float[] TRAIL = {0.80f, 0.88f, 1.00f};

        /**
         * Up to three falling stars, each flying for the first 0.9 units of a 7 to 13 unit cycle.
         */
        static void falling(SpiritSkyMesh.Sink out) {
            final int nodes = 9;
            final float life = 0.9f;
            for (int k = 0; k < FALLING; k++) {
                long s = seed(22436L, k, 0);
                float t = cycle(s, hf(s, 1, 7f, 13f));
                if (t > life) continue;
                long q = seed(22437L, k, gen);
                float age = t / life;
                // Alpha envelope sin(π age): zero at the start and end of the flight.
                float fade = Mth.sin(Mth.PI * age);
                float a0 = hf(q, 1, 0f, 360f);
                float e0 = hf(q, 2, 25f, 70f);
                float arc = hf(q, 3, 10f, 22f);
                float swe = hf(q, 4, 0.2f, 0.8f);
                float side = h01(q, 5) < 0.5 ? 1f : -1f;
                // The head travels arc degrees over the flight; the trail behind it grows to at
                // most 45% of arc.
                float head = age * arc;
                // Example: arc 20 at age 0.3 gives head 6 and trail length 6; at age 0.8 the head
                // is at 16 and the length capped at 9.
                float len = Math.min(head, arc * 0.45f);
                dir(a0 * FD, e0 * FD);
                if (!visible(qx, qy, qz, arc * FD)) continue;
                for (int i = 0; i < nodes; i++) {
                    float along = head - len * i / (nodes - 1f);
                    float fd = 1f - i / (nodes - 1f);
                    // The path descends at angle swe radians below horizontal, heading toward
                    // larger or smaller azimuth by side.
                    float el = e0 - Mth.sin(swe) * along;
                    // Azimuth steps divided by cos(el), floored at 0.3.
                    float az = a0 + side * Mth.cos(swe) * along / Math.max(0.3f, Mth.cos(el * FD));
                    dir(az * FD, el * FD);
                    LX[i] = qx; LY[i] = qy; LZ[i] = qz;
                    // Width 0.09 degrees at the head tapering to 30% at the tail; alpha falls with
                    // the square of fd.
                    LW[i] = 0.0015707964f * (0.3f + 0.7f * fd);
                    LA[i] = fade * fd * fd;
                }
                streak(out, nodes, TRAIL);
                // A bright dot on node 0, the head.
                dot(out, LX[0], LY[0], LZ[0], 0.004363323f, 8, CORE, fade * 0.8f);
            }
        }
    }

    /**
     * Psychic style: pink and violet nebula banks and spinning motes.
     */
    private static final class Psychic {

        static final int BANKS = 14;
        static final int MOTES = 70;

        static final float[] PINK_LOW    = {0.42f, 0.12f, 0.42f};
        static final float[] PINK_HIGH   = {0.86f, 0.38f, 0.72f};
        static final float[] VIOLET_LOW  = {0.14f, 0.04f, 0.22f};
        static final float[] VIOLET_HIGH = {0.36f, 0.12f, 0.50f};
        static final float[] MOTE_HALO   = {1.00f, 0.42f, 0.86f};
        static final float[] MOTE_BODY   = {1.00f, 0.58f, 0.92f};
        static final float[] MOTE_CORE   = {1.00f, 0.90f, 0.99f};

        /**
         * Banks cycle over 60 to 100 units; even slots drift one way, odd ones the other.
         */
        static void nebula(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(30096L, k, 0);
                float period = hf(s, 1, 60f, 100f);
                float t = cycle(s, period);
                long q = seed(30097L, k, gen);
                float age = t / period;
                float fade = smooth(age / 0.20f) * (1f - smooth((age - 0.80f) / 0.20f));
                float side = (k & 1) == 0 ? 1f : -1f;
                // Every third bank, k % 3 == 2, is violet.
                boolean violet = k % 3 == 2;
                float cAz = hf(q, 1, 0f, 360f) + side * hf(q, 2, 0.2f, 0.5f) * t;
                bank(out, cAz, hf(q, 3, -8f, 34f),
                        hf(q, 4, 18f, 34f), hf(q, 5, 4f, 9f),
                        violet ? VIOLET_LOW : PINK_LOW,
                        violet ? VIOLET_HIGH : PINK_HIGH,
                        hf(q, 6, 0.2f, 0.36f) * fade,
                        hf(q, 7, 0f, 50f),
                        t * 0.05f);
            }
        }

        /**
         * 70 motes rising 0.2 to 0.5 degrees per unit over 18 to 34 unit cycles.
         */
        static void motes(SpiritSkyMesh.Sink out) {
            float lim = cosLimit(0.05235988f);
            for (int k = 0; k < MOTES; k++) {
                long s = seed(24949L, k, 0);
                float period = hf(s, 1, 18f, 34f);
                float t = cycle(s, period);
                long q = seed(24950L, k, gen);
                float age = t / period;
                float el = hf(q, 1, -15f, 45f) + hf(q, 2, 0.2f, 0.5f) * t;
                float az = hf(q, 3, 0f, 360f) + hf(q, 4, -0.6f, 0.6f) * t;
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                float pulse = 0.5f + 0.5f * Mth.sin(FTAU * hf(q, 5, 0.3f, 0.7f) * t + hf(q, 6, 0f, FTAU));
                float fade = smooth(age / 0.15f) * (1f - smooth((age - 0.75f) / 0.25f));
                float alpha = fade * (0.45f + 0.55f * pulse) * hf(q, 7, 0.55f, 1f);
                if (alpha < 0.01f) continue;
                // Size pulses between 0.8 and 1 of its base.
                float rad = hf(q, 8, 0.16f, 0.30f) * FD * (0.8f + 0.2f * pulse);
                // Spin angle turns at up to ±0.5 rad per unit of age.
                float sp = hf(q, 9, 0f, FTAU) + hf(q, 10, -0.5f, 0.5f) * t;
                float ox = qx, oy = qy, oz = qz;
                basis(ox, oy, oz);
                // Rotate the tangent frame by the mote's spin angle.
                float cs = Mth.cos(sp), sn = Mth.sin(sp);
                float ax = ex * cs + nx * sn, ay = ey * cs + ny * sn, az2 = ez * cs + nz * sn;
                float bx = nx * cs - ex * sn, by = ny * cs - ey * sn, bz = nz * cs - ez * sn;
                // Halo at 6× radius, then an elongated diamond body and a smaller diamond core.
                fan(out, 100f, ox, oy, oz, ax, ay, az2, bx, by, bz, rad * 6f, rad * 6f, 8, MOTE_HALO, alpha * 0.12f);
                fan(out, 100f, ox, oy, oz, ax, ay, az2, bx, by, bz, rad, rad * 1.7f, 4, MOTE_BODY, alpha * 0.80f);
                fan(out, 100f, ox, oy, oz, ax, ay, az2, bx, by, bz, rad * 0.45f, rad * 0.8f, 4, MOTE_CORE, alpha * 1.0f);
                // Two small diamonds 2.8 radii out along the spun s axis, brightest when the pulse
                // is low.
                float fl = rad * 2.8f;
                float thn = rad * 0.35f;
                float f = alpha * (0.4f + 0.6f * (1f - pulse));
                fan(out, 100f, ox + bx * fl, oy + by * fl, oz + bz * fl, ax, ay, az2, bx, by, bz, thn, thn, 4, MOTE_CORE, f);
                fan(out, 100f, ox - bx * fl, oy - by * fl, oz - bz * fl, ax, ay, az2, bx, by, bz, thn, thn, 4, MOTE_CORE, f);
            }
        }
    }

    /** ───────────────────────────── dark mode ───────────────────────────── */
    private static final class Dark {
        /**
         * Counts: 16 shadow banks, 10 billows and 26 embers.
         */
        static final int BANKS = 16;
        static final float[] SHADOW_LOW = {0.004F, 0.002F, 0.003F};
        static final float[] SHADOW_HIGH = {0.050F, 0.014F, 0.024F};
        static final int BILLOWS = 10;
        static final int EMBERS = 26;
        static final float[] EMBER_HALO = {0.75F, 0.06F, 0.16F};
        static final float[] EMBER_CORE = {1.00F, 0.34F, 0.32F};

        /** Slow drifting shadow banks. */
        static void banks(SpiritSkyMesh.Sink out) {
            // Banks cycle over 80 to 130 units with alternating drift direction.
            for (int b = 0; b < BANKS; b++) {
                long cell = seed(0xDA70L, b, 0);
                float life = hf(cell, 1, 80, 130);
                float age = cycle(cell, life);
                long s = seed(0xDA71L, b, gen);
                float drift = hf(s, 1, 0, 360) + (((b & 1) == 0) ? 1 : -1) * hf(s, 2, 0.06F, 0.20F) * age;
                float elev = hf(s, 3, -12, 22);
                float w = hf(s, 4, 20, 42);
                float h = hf(s, 5, 4, 10);
                float peak = hf(s, 6, 0.45F, 0.70F);
                float progress = age / life;
                float alpha = smooth(progress / 0.20F) * (1.0F - smooth((progress - 0.80F) / 0.20F)) * peak;
                bank(out, drift, elev, w, h, SHADOW_LOW, SHADOW_HIGH, alpha, hf(s, 7, 0, 50), age * 0.02F);
            }
        }

        /** Faint dark billows drifting overhead. */
        static void billows(SpiritSkyMesh.Sink out) {
            // Billows high at 25 to 75 degrees, drifting 0.15 degrees per unit.
            for (int b = 0; b < BILLOWS; b++) {
                long cell = seed(0xDA80L, b, 0);
                float life = hf(cell, 1, 60, 100);
                float age = cycle(cell, life);
                long s = seed(0xDA81L, b, gen);
                float az = hf(s, 1, 0, 360) - 0.15F * age;
                float el = hf(s, 3, 25, 75);
                float r = hf(s, 4, 10, 20) * FD;
                float progress = age / life;
                float alpha = hf(s, 6, 0.35F, 0.55F) * (smooth(progress / 0.25F) * (1.0F - smooth((progress - 0.70F) / 0.30F)));
                dir(az * FD, el * FD);
                if (!visible(qx, qy, qz, r)) {
                    continue;
                }
                float fx = qx;
                float fy = qy;
                float fz = qz;
                basis(fx, fy, fz);
                puff(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, r, r * hf(s, 5, 0.55F, 0.80F), 16, SHADOW_LOW, SHADOW_HIGH, alpha);
            }
        }

        /** Small glowing embers that rise and flicker. */
        static void embers(SpiritSkyMesh.Sink out) {
            float limit = cosLimit(0.05235988F);
            for (int e = 0; e < EMBERS; e++) {
                long cell = seed(0xDAE0L, e, 0);
                float life = hf(cell, 1, 10, 18);
                float age = cycle(cell, life);
                long s = seed(0xDAE1L, e, gen);
                // Embers show for 60 to 85% of their 10 to 18 unit cycle.
                float rise = life * hf(s, 1, 0.6F, 0.85F);
                if (age >= rise) {
                    continue;
                }
                // Rises from -20..8 degrees at 0.6 to 1.4 degrees per unit.
                float el = hf(s, 2, -20, 8) + hf(s, 3, 0.6F, 1.4F) * age;
                float az = hf(s, 4, 0, 360) + hf(s, 5, -0.4F, 0.4F) * age + 0.6F * Mth.sin((float) (Math.PI * 2) * hf(s, 6, 0.1F, 0.3F) * age + hf(s, 7, 0, (float) (Math.PI * 2)));
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, limit)) {
                    continue;
                }
                float progress = age / rise;
                float flick = 0.7F + 0.3F * Mth.sin((float) (Math.PI * 2) * hf(s, 8, 2, 5) * age + hf(s, 9, 0, (float) (Math.PI * 2)));
                // Fades in over the first 20% of the rise and out over its second half.
                float alpha = smooth(progress / 0.2F) * (1.0F - smooth((progress - 0.5F) / 0.5F)) * flick * hf(s, 10, 0.35F, 0.70F);
                if (alpha < 0.01F) {
                    continue;
                }
                float w = hf(s, 11, 0.09F, 0.15F) * FD;
                float fx = qx;
                float fy = qy;
                float fz = qz;
                // Halo 5× the core radius at 14% alpha.
                dot(out, fx, fy, fz, w * 5.0F, 8, EMBER_HALO, alpha * 0.14F);
                dot(out, fx, fy, fz, w, 8, EMBER_CORE, alpha);
            }
        }
    }

    /** ───────────────────────────── fairy mode ───────────────────────────── */
    private static final class Fairy {
        /**
         * Counts: 12 banks, 12 puffs and 90 sparkles.
         */
        static final int BANKS = 12;
        static final int PUFFS = 12;
        static final int SPARKLES = 90;
        static final float[] PINK_LOW = {0.86F, 0.62F, 0.78F};
        static final float[] PINK_HIGH = {1.00F, 0.90F, 0.96F};
        static final float[] LAVENDER_LOW = {0.62F, 0.50F, 0.78F};
        static final float[] LAVENDER_HIGH = {0.88F, 0.80F, 0.97F};
        static final float[] SPARK_HALO = {1.00F, 0.64F, 0.88F};
        static final float[] SPARK_RAY = {1.00F, 0.86F, 0.96F};
        static final float[] SPARK_CORE = {1.00F, 1.00F, 1.00F};

        /** Soft pink and lavender banks drifting across the sky. */
        static void clouds(SpiritSkyMesh.Sink out) {
            for (int b = 0; b < BANKS; b++) {
                long cell = seed(0xFA10L, b, 0);
                float life = hf(cell, 1, 60, 100);
                float age = cycle(cell, life);
                long s = seed(0xFA11L, b, gen);
                // Banks alternate pink and lavender by slot parity.
                boolean pink = (b & 1) == 0;
                float az = hf(s, 1, 0, 360) - hf(s, 2, 0.10F, 0.30F) * age;
                float el = hf(s, 3, -6, 18);
                float w = hf(s, 4, 18, 34);
                float h = hf(s, 5, 3.5F, 7);
                float peak = hf(s, 6, 0.22F, 0.38F);
                float progress = age / life;
                float alpha = smooth(progress / 0.20F) * (1.0F - smooth((progress - 0.80F) / 0.20F)) * peak;
                bank(out, az, el, w, h, pink ? PINK_LOW : LAVENDER_LOW, pink ? PINK_HIGH : LAVENDER_HIGH, alpha, hf(s, 7, 0, 50), age * 0.03F);
            }
        }

        /** Pink and lavender puffs, smaller and fainter than the dark billows. */
        static void puffs(SpiritSkyMesh.Sink out) {
            // Puffs at 15 to 60 degrees, drifting 0.12 degrees per unit.
            for (int b = 0; b < PUFFS; b++) {
                long cell = seed(0xFA20L, b, 0);
                float life = hf(cell, 1, 50, 80);
                float age = cycle(cell, life);
                long s = seed(0xFA21L, b, gen);
                float az = hf(s, 1, 0, 360) - 0.12F * age;
                float el = hf(s, 3, 15, 60);
                float r = hf(s, 4, 7, 13) * FD;
                float progress = age / life;
                float alpha = hf(s, 6, 0.18F, 0.30F) * (smooth(progress / 0.25F) * (1.0F - smooth((progress - 0.70F) / 0.30F)));
                dir(az * FD, el * FD);
                if (!visible(qx, qy, qz, r)) {
                    continue;
                }
                float fx = qx;
                float fy = qy;
                float fz = qz;
                basis(fx, fy, fz);
                // Two of every three puffs are pink.
                boolean pink = b % 3 != 2;
                puff(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, r, r * hf(s, 5, 0.5F, 0.7F), 16, pink ? PINK_LOW : LAVENDER_LOW, pink ? PINK_HIGH : LAVENDER_HIGH, alpha);
            }
        }

        /** Four-point sparkles that wink in and out. */
        static void sparkles(SpiritSkyMesh.Sink out) {
            // Sparkle cycles last 1.5 to 4 units; the position drawn from gen changes every cycle.
            float limit = cosLimit(0.034906585F);
            for (int s0 = 0; s0 < SPARKLES; s0++) {
                long cell = seed(0xFA30L, s0, 0);
                float life = hf(cell, 1, 1.5F, 4);
                float age = cycle(cell, life);
                if (age >= 0.60F) {
                    continue;
                }
                long s = seed(0xFA31L, s0, gen);
                dir(hf(s, 1, 0, 360) * FD, hf(s, 2, -5, 70) * FD);
                if (!seen(qx, qy, qz, limit)) {
                    continue;
                }
                // Sine-squared flare over the first 0.6 s of each cycle, dark for the rest.
                float flare = Mth.sin((float) Math.PI * age / 0.6F);
                float alpha = flare * flare * hf(s, 3, 0.6F, 1.0F);
                // Ray length grows with the flare from 60% to 100% of 0.5 to 0.9 degrees.
                float len = hf(s, 4, 0.5F, 0.9F) * FD * (0.6F + 0.4F * flare);
                float fx = qx;
                float fy = qy;
                float fz = qz;
                basis(fx, fy, fz);
                // Faint halo, two crossed rays, small bright core.
                fan(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, len * 0.7F, len * 0.7F, 8, SPARK_HALO, alpha * 0.18F);
                // Two crossed diamonds at 10% width form the four points.
                fan(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, len, len * 0.1F, 4, SPARK_RAY, alpha);
                fan(out, 100, fx, fy, fz, nx, ny, nz, ex, ey, ez, len, len * 0.1F, 4, SPARK_RAY, alpha);
                fan(out, 100, fx, fy, fz, ex, ey, ez, nx, ny, nz, len * 0.16F, len * 0.16F, 8, SPARK_CORE, alpha);
            }
        }
    }

    /**
     * Counts: 14 storm banks, 12 thunderheads and 220 embers.
     */
    private static final class Dragon {
        static final int BANKS = 14, BILLOWS = 12, EMBERS = 220;

        static final float[] STORM_LOW = {0.04f, 0.03f, 0.12f};
        static final float[] STORM_HIGH = {0.14f, 0.11f, 0.32f};
        static final float[] BILLOW_LOW = {0.05f, 0.04f, 0.14f};
        static final float[] BILLOW_HIGH = {0.16f, 0.13f, 0.36f};

        static final float[] HOT = {0.86f, 0.9f, 1f};
        static final float[] VIOLET = {0.56f, 0.46f, 1f};
        static final float[] DEEP = {0.3f, 0.18f, 0.80f};

        /** Slow-drifting dark banks: the storm roiling overhead. */
        static void banks(SpiritSkyMesh.Sink out) {
            // Banks cycle over 70 to 120 units, drifting toward decreasing azimuth.
            for (int k = 0; k < BANKS; k++) {
                long s = seed(0xD7A0L, k, 0);
                float period = hf(s, 1, 70, 120);
                float age = cycle(s, period);
                long q = seed(0xD7A1L, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2f) * (1 - smooth((u - 0.8f) / 0.2f));
                bank(out,
                        hf(q, 1, 0, 360) - hf(q, 2, 0.2f, 0.5f) * age,
                        hf(q, 3, -10, 24),
                        hf(q, 4, 24, 46),
                        hf(q, 5, 5, 12),
                        STORM_LOW, STORM_HIGH,
                        hf(q, 6, 0.45f, 0.62f) * env,
                        hf(q, 7, 0, 50),
                        age * 0.03f);
            }
        }

        /** Rounded thunderheads built from puffs. */
        static void billows(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BILLOWS; k++) {
                long s = seed(0xD7B0L, k, 0);
                float period = hf(s, 1, 50, 80);
                float age = cycle(s, period);
                long q = seed(0xD7B1L, k, gen);
                float u = age / period;
                float env = smooth(u / 0.25f) * (1 - smooth((u - 0.7f) / 0.3f));
                float ra = hf(q, 4, 12, 20) * FD;
                // FD converts degrees to radians. The azimuth drifts 0.3 degrees per unit
                // of age.
                dir((hf(q, 1, 0, 360) - 0.3f * age) * FD, hf(q, 3, 22, 66) * FD);
                if (!visible(qx, qy, qz, ra)) continue;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                puff(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, ra, ra * hf(q, 5, 0.55f, 0.8f), 16,
                        BILLOW_LOW, BILLOW_HIGH, hf(q, 6, 0.38f, 0.55f) * env);
            }
        }

        /** Embers rising and cooling from white through violet as they age. */
        static void embers(SpiritSkyMesh.Sink out) {
            // Same ember scheme as Fire with different ranges and the Dragon colour ramp.
            float lim = cosLimit(0.05235988f);
            for (int k = 0; k < EMBERS; k++) {
                long s = seed(0xD7E0L, k, 0);
                float period = hf(s, 1, 8, 14);
                float age = cycle(s, period);
                long q = seed(0xD7E1L, k, gen);
                // Shown for 72 to 96% of each 8 to 14 unit cycle.
                float life = period * hf(q, 1, 0.72f, 0.96f);
                if (age >= life) continue;
                float u = age / life;
                // Rises from -40..10 degrees, speeding up through the quadratic term.
                float el = hf(q, 3, -40, 10) + hf(q, 2, 1.2f, 3.0f) * age + 0.05f * age * age;
                if (el > 70) continue;
                float az = hf(q, 6, 0, 360) + hf(q, 7, -0.8f, 0.8f) * age
                        + hf(q, 4, 0.6f, 2.0f) * Mth.sin(FTAU
                        * hf(q, 5, 0.12f, 0.4f) * age + hf(q, 8, 0, FTAU));
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                float env = smooth(u / 0.12f) * (1 - smooth((u - 0.55f) / 0.45f));
                float flicker = 0.75f + 0.25f * Mth.sin(FTAU
                        * hf(q, 9, 2, 5) * age + hf(q, 10, 0, FTAU));
                float a = env * flicker * hf(q, 11, 0.5f, 1f);
                if (a < 0.01f) continue;
                // Colour reaches DEEP at 80% of the life.
                cool(clamp01(u * 1.25f));
                float core = hf(q, 12, 0.11f, 0.20f) * FD;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                fan(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, core * 4.5f, core * 4.5f, 8, COL, a * 0.16f);
                fan(out, 100, px - nx * core * 1.2f, py - ny * core * 1.2f, pz - nz * core * 1.2f,
                        nx, ny, nz, ex, ey, ez, core * 2.6f, core, 8, COL2, a);
            }
        }

        /**
         * Dragon colour ramp: HOT to VIOLET for k below 0.5, then VIOLET to DEEP; COL2 mixes 40%
         * HOT into COL, capped at 1.
         */
        static void cool(float k) {
            float[] a = k < 0.5f ? HOT : VIOLET;
            float[] b = k < 0.5f ? VIOLET : DEEP;
            float u = k < 0.5f ? k * 2f : (k - 0.5f) * 2f;
            for (int c = 0; c < 3; c++) {
                COL[c] = a[c] + (b[c] - a[c]) * u;
                COL2[c] = Math.min(1f, COL[c] * 0.6f + HOT[c] * 0.4f);
            }
        }
    }

    /**
     * Counts: 14 overcast banks, 6 sheen streaks and 50 glints.
     */
    private static final class Steel {
        static final int BANKS = 14, SHEEN_BANDS = 6, GLINTS = 50;

        /** Overcast gunmetal. */
        static final float[] CLOUD_LOW = {0.30f, 0.34f, 0.38f};
        static final float[] CLOUD_HIGH = {0.56f, 0.61f, 0.66f};
        static final float[] SHEEN_COL = {0.8f, 0.9f, 1f};

        static final float[] GLINT_DIM = {0.62f, 0.68f, 0.74f};
        static final float[] GLINT_HALO = {0.62f, 0.82f, 0.96f};
        static final float[] GLINT_CORE = {1, 1, 1};

        /** The overcast roof: broad steel banks drifting under the cloud deck. */
        static void overcast(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(0x57E0L, k, 0);
                float period = hf(s, 1, 60, 100);
                float age = cycle(s, period);
                long q = seed(0x57E1L, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2f) * (1 - smooth((u - 0.8f) / 0.2f));
                bank(out,
                        hf(q, 1, 0, 360) - hf(q, 2, 0.3f, 0.6f) * age,
                        hf(q, 3, -8, 30),
                        hf(q, 4, 22, 44),
                        hf(q, 5, 4, 9),
                        CLOUD_LOW, CLOUD_HIGH,
                        hf(q, 6, 0.3f, 0.45f) * env,
                        hf(q, 7, 0, 50),
                        age * 0.04f);
            }
        }

        /** Faint sheen streaks sweeping across the overcast. */
        static void sheen(SpiritSkyMesh.Sink out) {
            // Long streaks of 50 to 90 degrees drifting 1.2 degrees per unit.
            int nodes = 12;
            for (int k = 0; k < SHEEN_BANDS; k++) {
                long s = seed(0x5E10L, k, 0);
                float period = hf(s, 1, 20, 34);
                float age = cycle(s, period);
                long q = seed(0x5E11L, k, gen);
                float u = age / period;
                float a = hf(q, 1, 0.08f, 0.14f) * smooth(u / 0.3f) * (1 - smooth((u - 0.6f) / 0.4f));
                if (a < 0.004f) continue;
                float az0 = hf(q, 2, 0, 360) + 1.2f * age;
                float el0 = hf(q, 3, 14, 50);
                float len = hf(q, 4, 50, 90);
                float slope = hf(q, 5, -0.25f, 0.25f);
                float w = hf(q, 6, 1.2f, 2.4f) * FD;
                // Azimuth spread divided by cos(el0) floored at 0.3; the same factor widens the
                // culling reach.
                float ce = Math.max(0.3f, Mth.cos(el0 * FD));
                dir(az0 * FD, el0 * FD);
                if (!visible(qx, qy, qz, 0.6f * len * FD / ce)) continue;
                for (int i = 0; i < nodes; i++) {
                    float t = (float) i / (nodes - 1) - 0.5f;
                    // Elevation is capped at 80 degrees.
                    float el = Math.min(80, el0 + slope * len * t);
                    dir((az0 + t * len / ce) * FD, el * FD);
                    LX[i] = qx;
                    LY[i] = qy;
                    LZ[i] = qz;
                    LW[i] = w;
                    LA[i] = a * bump(2 * t);  // fade toward both ends
                }
                streak(out, nodes, SHEEN_COL);
            }
        }

        /** Cloud glint: short diamond flashes that snap on and off. */
        static void glints(SpiritSkyMesh.Sink out) {
            // Glints drift down and across slowly and fade in and out over their 30 to 50 unit
            // cycle.
            float lim = cosLimit(0.034906585f);
            for (int k = 0; k < GLINTS; k++) {
                long s = seed(0x5E20L, k, 0);
                float period = hf(s, 1, 30, 50);
                float age = cycle(s, period);
                long q = seed(0x5E21L, k, gen);
                float u = age / period;
                float el = hf(q, 1, -5, 55) - hf(q, 2, 0.05f, 0.2f) * age;
                float az = hf(q, 3, 0, 360) - hf(q, 4, 0.3f, 0.8f) * age;
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                float env = smooth(u / 0.10f) * (1 - smooth((u - 0.85f) / 0.15f));
                float turn = Mth.sin(FTAU * hf(q, 5, 0.15f, 0.4f) * age
                        + hf(q, 6, 0, FTAU));
                // flash = turn^8 when turn is positive. Example: turn 0.9 gives 0.43, turn 0.7
                // gives 0.058.
                float flash = turn <= 0 ? 0 : turn * turn;
                flash *= flash;
                flash *= flash;  // near-zero most of the time, so it reads as snapping
                float px = qx, py = qy, pz = qz;
                // A dim dot is drawn for every glint in view, before the flash check.
                dot(out, px, py, pz, 0.0010471975f, 8, GLINT_DIM, 0.35f * env);
                float a = flash * env * hf(q, 7, 0.7f, 1f);
                if (a < 0.01f) continue;
                basis(px, py, pz);
                // soft halo, a horizontal bar, a fainter vertical bar and a bright core
                fan(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, 0.008726646f, 0.008726646f, 8, GLINT_HALO, a * 0.22f);
                // Horizontal bar 1.3 degrees long and 0.05 thick; vertical bar 0.45 by 0.04.
                fan(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, 0.02268928f, 0.0008726646f, 4, GLINT_HALO, a * 0.7f);
                fan(out, 100, px, py, pz, nx, ny, nz, ex, ey, ez, 0.007853981f, 0.0006981317f, 4, GLINT_HALO, a * 0.5f);
                fan(out, 100, px, py, pz, ex, ey, ez, nx, ny, nz, 0.0013962634f, 0.0013962634f, 8, GLINT_CORE, a);
            }
        }
    }

    /**
     * Rock stratum: slow drifting dust banks, spinning pebbles and brief warm dust motes.
     */
    private static final class Rock {
        /**
         * Rock style counts: dust banks, pebbles and motes.
         */
        static final int BANKS = 14;          // drifting dust banks
        static final int PEBBLES = 80;        // spinning rubble
        static final int MOTES = 40;          // dust motes
        static final float[] DUST_LOW = {0.36F, 0.30F, 0.22F};
        static final float[] DUST_HIGH = {0.66F, 0.57F, 0.43F};
        static final float[] PEBBLE_LOW = {0.12F, 0.10F, 0.08F};
        static final float[] PEBBLE_HIGH = {0.40F, 0.34F, 0.26F};
        static final float[] MOTE_HALO = {0.88F, 0.78F, 0.60F};
        static final float[] MOTE_CORE = {1.00F, 0.95F, 0.84F};

        static void banks(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                final long s = seed(32960L, k, 0);
                final float life = hf(s, 1, 60F, 100F);
                final float a = cycle(s, life);
                final long q = seed(32961L, k, gen);
                final float u = a / life;
                // Fade in over the first fifth of the cycle, out over the last fifth.
                final float env = smooth(u / 0.20F) * (1F - smooth((u - 0.80F) / 0.20F));
                bank(out,
                        hf(q, 1, 0F, 360F) - hf(q, 2, 0.15F, 0.40F) * a, // slow scroll
                        hf(q, 3, -8F, 20F),
                        hf(q, 4, 20F, 40F),
                        hf(q, 5, 4F, 9F),
                        DUST_LOW, DUST_HIGH,
                        hf(q, 6, 0.26F, 0.42F) * env,
                        hf(q, 7, 0F, 50F),
                        a * 0.03F);
            }
        }

        /**
         * Pebbles hover with a slow elevation drift and bob, drifting toward decreasing azimuth.
         */
        static void pebbles(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(0.034906585F);
            for (int k = 0; k < PEBBLES; k++) {
                final long s = seed(32976L, k, 0);
                final float life = hf(s, 1, 50F, 90F);
                final float a = cycle(s, life);
                final long q = seed(32977L, k, gen);
                final float u = a / life;
                // Elevation drifts slowly and bobs gently.
                float el = hf(q, 1, -25F, 50F) + hf(q, 2, -0.08F, 0.08F) * a;
                el += 0.4F * Mth.sin(FTAU * hf(q, 3, 0.03F, 0.08F) * a
                        + hf(q, 4, 0F, FTAU));
                final float az = hf(q, 5, 0F, 360F) - hf(q, 6, 0.15F, 0.5F) * a;
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                final float env = smooth(u / 0.15F) * (1F - smooth((u - 0.85F) / 0.15F));
                // 15% large pebbles, chosen by the slot seed so a pebble keeps its size class
                // across generations.
                final boolean high = h01(s, 2L) < 0.15;             // larger, brighter fraction
                final float r = (high ? hf(q, 7, 0.35F, 0.60F) : hf(q, 7, 0.12F, 0.28F))
                        * FD;                              // stone width
                final float spin = hf(q, 8, 0F, FTAU) + hf(q, 9, -0.6F, 0.6F) * a;
                final float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                final float cs = Mth.cos(spin), sn = Mth.sin(spin);
                // Spun frame: e and n turned by spin.
                final float tx = ex * cs + nx * sn, ty = ey * cs + ny * sn, tz = ez * cs + nz * sn;
                final float sx = nx * cs - ex * sn, sy = ny * cs - ey * sn, sz = nz * cs - ez * sn;
                final float ca = (high ? 0.95F : 0.75F) * env;
                final float rb = r * hf(q, 10, 0.55F, 0.85F);        // off-round
                // A puff for the body plus a smaller fan over it.
                puff(out, 100F, px, py, pz, tx, ty, tz, sx, sy, sz, r, rb, 8, PEBBLE_LOW, PEBBLE_HIGH, ca);
                // Inner fan at 60% size in PEBBLE_LOW darkens the centre.
                fan(out, 100F, px, py, pz, tx, ty, tz, sx, sy, sz, r * 0.6F, rb * 0.6F, 8, PEBBLE_LOW, ca);
            }
        }

        /**
         * Motes flash during the first 1.2 units of a 3 to 7 unit cycle.
         */
        static void motes(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(0.034906585F);
            for (int k = 0; k < MOTES; k++) {
                final long s = seed(32992L, k, 0);
                float a = cycle(s, hf(s, 1, 3F, 7F));
                if (a >= 1.2F) continue;
                final long q = seed(32993L, k, gen);
                final float az = hf(q, 1, 0F, 360F) - 0.3F * a;
                final float el = hf(q, 2, -8F, 30F);
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                final float f = Mth.sin(FPI * a / 1.2F);     // brief flash at the start of the cycle
                final float al = f * f * hf(q, 3, 0.4F, 0.75F);
                final float px = qx, py = qy, pz = qz;
                // Soft halo and small bright core.
                dot(out, px, py, pz, 0.007853981F, 8, MOTE_HALO, al * 0.20F);
                dot(out, px, py, pz, 0.0012217305F, 8, MOTE_CORE, al);
            }
        }
    }

    /**
     * Bug stratum: warm amber and cool moss haze bands, faint canopy light overhead,
     * and fireflies wandering low in the sky.
     */
    private static final class Bug {
        /**
         * Bug style counts: haze bands, canopy puffs and fireflies.
         */
        static final int HAZE = 14;          // warm/cool drifting bands
        static final int CANOPY = 10;        // faint light high overhead
        static final int FIREFLIES = 160;
        static final float[] AMBER_LOW = {0.36F, 0.38F, 0.12F};
        static final float[] AMBER_HIGH = {0.62F, 0.62F, 0.26F};
        static final float[] MOSS_LOW = {0.14F, 0.22F, 0.07F};
        static final float[] MOSS_HIGH = {0.32F, 0.42F, 0.15F};
        static final float[] CANOPY_LOW = {0.030F, 0.060F, 0.020F};
        static final float[] CANOPY_HIGH = {0.080F, 0.130F, 0.040F};
        static final float[] FLY_HALO = {0.70F, 0.92F, 0.22F};
        static final float[] FLY_CORE = {0.97F, 1.00F, 0.62F};

        /**
         * Haze bands cycle over 70 to 110 units.
         */
        static void haze(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < HAZE; k++) {
                final long s = seed(45152L, k, 0);
                final float life = hf(s, 1, 70F, 110F);
                final float a = cycle(s, life);
                final long q = seed(45153L, k, gen);
                final float u = a / life;
                final float env = smooth(u / 0.20F) * (1F - smooth((u - 0.80F) / 0.20F));
                final boolean amber = (k % 3) != 2;   // two warm bands per cool moss band
                // Drift direction alternates from band to band.
                final float way = (k & 1) == 0 ? 1F : -1F;
                bank(out,
                        hf(q, 1, 0F, 360F) + way * hf(q, 2, 0.08F, 0.25F) * a,
                        hf(q, 3, -10F, 14F),
                        hf(q, 4, 20F, 38F),
                        hf(q, 5, 3.5F, 8F),
                        amber ? AMBER_LOW : MOSS_LOW, amber ? AMBER_HIGH : MOSS_HIGH,
                        hf(q, 6, 0.22F, 0.36F) * env,
                        hf(q, 7, 0F, 50F),
                        a * 0.03F);
            }
        }

        /**
         * Canopy puffs sit high, at 34 to 80 degrees.
         */
        static void canopy(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < CANOPY; k++) {
                final long s = seed(45168L, k, 0);
                final float life = hf(s, 1, 60F, 100F);
                final float a = cycle(s, life);
                final long q = seed(45169L, k, gen);
                final float u = a / life;
                final float env = smooth(u / 0.25F) * (1F - smooth((u - 0.70F) / 0.30F));
                // Broad and faint.
                final float ra = hf(q, 4, 12F, 20F) * FD;
                dir((hf(q, 1, 0F, 360F) - 0.1F * a) * FD,
                        hf(q, 3, 34F, 80F) * FD);
                if (!visible(qx, qy, qz, ra)) continue;
                final float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                puff(out, 100F, px, py, pz, ex, ey, ez, nx, ny, nz, ra,
                        ra * hf(q, 5, 0.6F, 0.85F), 16, CANOPY_LOW, CANOPY_HIGH,
                        hf(q, 6, 0.35F, 0.55F) * env);
            }
        }

        /**
         * Fireflies wander on fixed sine paths with no generation; only the blink uses cycle.
         */
        static void fireflies(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(0.034906585F);
            for (int k = 0; k < FIREFLIES; k++) {
                final long s = seed(45184L, k, 0);
                // Azimuth: a slow sway of ±2.5 degrees plus a faster one of ±0.6.
                float az = hf(s, 1, 0F, 360F) + 2.5F * wave(hf(s, 2, 0.01F, 0.03F), hf(s, 3, 0F, FTAU))
                        + 0.6F * wave(hf(s, 4, 0.08F, 0.2F), hf(s, 5, 0F, FTAU));
                float el = hf(s, 6, -16F, 32F) + 1.5F * wave(hf(s, 7, 0.01F, 0.025F), hf(s, 8, 0F, FTAU))
                        + 0.4F * wave(hf(s, 9, 0.1F, 0.25F), hf(s, 10, 0F, FTAU));
                final float on = hf(s, 11, 0.7F, 1.3F);
                // Blink: lit for 0.7 to 1.3 units at the start of each 2.5 to 5.5 unit cycle.
                final float a = cycle(s, hf(s, 12, 2.5F, 5.5F));
                if (a >= on) continue;
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                final float f = Mth.sin(FPI * a / on);
                // Sine blink times 1.6, capped at 1, so it holds full brightness through the
                // middle of the on time.
                final float al = Math.min(1F, f * 1.6F) * hf(s, 13, 0.6F, 1.0F);
                final float n = el < 6F ? 1.3F : 1F;           // low ones drawn larger
                final float px = qx, py = qy, pz = qz;
                // Wide faint halo, inner halo and bright core.
                dot(out, px, py, pz, 0.015707962F * n, 8, FLY_HALO, al * 0.20F);
                dot(out, px, py, pz, 0.0052359877F * n, 8, FLY_HALO, al * 0.45F);
                dot(out, px, py, pz, 0.0013962634F * n, 8, FLY_CORE, al);
            }
        }
    }

    /**
     * Poison stratum: green and purple miasma banks, rising purple billows, and glowing
     * spores climbing up the sky.
     */
    private static final class Poison {
        /**
         * Poison style counts: miasma banks, billows and spores.
         */
        static final int BANKS = 16;
        static final int BILLOWS = 10;
        static final int SPORES = 170;
        static final float[] GREEN_LOW = {0.16F, 0.24F, 0.05F};
        static final float[] GREEN_HIGH = {0.42F, 0.58F, 0.15F};
        static final float[] PURPLE_LOW = {0.09F, 0.03F, 0.13F};
        static final float[] PURPLE_HIGH = {0.30F, 0.13F, 0.38F};
        static final float[] SPORE_HALO = {0.55F, 0.90F, 0.20F};
        static final float[] SPORE_CORE = {0.86F, 1.00F, 0.56F};

        static void miasma(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                final long s = seed(28753L, k, 0);
                final float life = hf(s, 1, 70F, 120F);
                final float a = cycle(s, life);
                final long q = seed(28754L, k, gen);
                final float u = a / life;
                final float env = smooth(u / 0.20F) * (1F - smooth((u - 0.80F) / 0.20F));
                // Two of every three banks are green.
                final boolean green = (k % 3) != 1;
                final float way = (k & 1) == 0 ? 1F : -1F;
                bank(out,
                        hf(q, 1, 0F, 360F) + way * hf(q, 2, 0.10F, 0.30F) * a,
                        hf(q, 3, -10F, 24F) + 0.03F * a,           // climbing bank
                        hf(q, 4, 20F, 40F),
                        hf(q, 5, 4F, 10F),
                        green ? GREEN_LOW : PURPLE_LOW, green ? GREEN_HIGH : PURPLE_HIGH,
                        hf(q, 6, 0.26F, 0.42F) * env,
                        hf(q, 7, 0F, 50F),
                        a * 0.04F);
            }
        }

        static void billows(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BILLOWS; k++) {
                final long s = seed(28769L, k, 0);
                final float life = hf(s, 1, 50F, 90F);
                final float a = cycle(s, life);
                final long q = seed(28770L, k, gen);
                final float u = a / life;
                final float env = smooth(u / 0.25F) * (1F - smooth((u - 0.70F) / 0.30F));
                // Rising: they widen as they climb.
                final float ra = hf(q, 4, 10F, 18F) * FD * (0.85F + 0.30F * u);
                // Billows drift and climb 0.06 degrees per unit.
                dir((hf(q, 1, 0F, 360F) + 0.2F * a) * FD,
                        (hf(q, 3, 22F, 66F) + 0.06F * a) * FD);
                if (!visible(qx, qy, qz, ra)) continue;
                final float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                puff(out, 100F, px, py, pz, ex, ey, ez, nx, ny, nz, ra,
                        ra * hf(q, 5, 0.55F, 0.80F), 16, PURPLE_LOW, PURPLE_HIGH,
                        hf(q, 6, 0.30F, 0.50F) * env);
            }
        }

        /**
         * Spores rise over 30 to 60 unit cycles.
         */
        static void spores(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(0.034906585F);
            for (int k = 0; k < SPORES; k++) {
                final long s = seed(28785L, k, 0);
                final float life = hf(s, 1, 30F, 60F);
                final float a = cycle(s, life);
                final long q = seed(28786L, k, gen);
                final float u = a / life;
                float el = hf(q, 1, -30F, 12F) + hf(q, 2, 0.6F, 1.4F) * a;   // rising
                // Spores above 70 degrees are dropped.
                if (el > 70F) continue;
                final float az = hf(q, 3, 0F, 360F) + hf(q, 4, -0.3F, 0.3F) * a
                        + 0.7F * Mth.sin(FTAU * hf(q, 5, 0.06F, 0.16F) * a
                        + hf(q, 6, 0F, FTAU));
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                // Quick fade-in, fade-out over the last 30% of the cycle, with a pulse.
                final float pulse = 0.6F + 0.4F * Mth.sin(FTAU * hf(q, 7, 0.3F, 0.8F) * a
                        + hf(q, 8, 0F, FTAU));
                final float al = smooth(u / 0.12F) * (1F - smooth((u - 0.70F) / 0.30F))
                        * pulse * hf(q, 9, 0.5F, 0.95F);
                if (al < 0.01F) continue;
                final float sz = hf(q, 10, 0.07F, 0.13F) * FD;
                final float px = qx, py = qy, pz = qz;
                // Wide faint halo and tight bright core.
                dot(out, px, py, pz, sz * 4.5F, 8, SPORE_HALO, al * 0.20F);
                dot(out, px, py, pz, sz, 8, SPORE_CORE, al);
            }
        }
    }

    // =====================================================================
    //  战斗天象
    // =====================================================================

    private static final class Fight {
        /**
         * Fighting style: fast dust banks, shimmer strokes near the horizon and sparks with short
         * trails.
         */
        static final int BANKS = 16;
        static final float[] DUST_LOW = {0.26f, 0.08f, 0.04f};
        static final float[] DUST_HIGH = {0.62f, 0.28f, 0.14f};

        /**
         * Banks cycle over 30 to 50 units, sweeping 1.2 to 2.6 degrees per unit.
         */
        static void banks(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(0xF160, k, 0);
                float period = hf(s, 1, 30f, 50f);
                float age = cycle(s, period);
                long p = seed(0xF161, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2f) * (1f - smooth((u - 0.78f) / 0.22f));
                bank(out,
                        hf(p, 1, 0f, 360f) - hf(p, 2, 1.2f, 2.6f) * age,
                        hf(p, 3, -6f, 26f), hf(p, 4, 22f, 44f),
                        hf(p, 5, 2.5f, 6.5f), DUST_LOW, DUST_HIGH,
                        hf(p, 6, 0.28f, 0.45f) * env, hf(p, 7, 0f, 50f),
                        age * 0.12f);
            }
        }

        // ---------------- 微光（波动长条） ----------------
        static final int SHIMMER = 14;
        static final float[] SHIMMER_COL = {1.0f, 0.62f, 0.36f};

        /**
         * Low strokes at -3..10 degrees, 16 to 30 degrees long, 12 nodes each.
         */
        static void shimmer(SpiritSkyMesh.Sink out) {
            final int N = 12;
            for (int k = 0; k < SHIMMER; k++) {
                long s = seed(0xF170, k, 0);
                float period = hf(s, 1, 5f, 9f);
                float age = cycle(s, period);
                long p = seed(0xF171, k, gen);
                float u = age / period;
                float a = hf(p, 1, 0.08f, 0.16f) * smooth(u / 0.3f) * (1f - smooth((u - 0.6f) / 0.4f));
                if (a < 0.004f) continue;
                float az0 = hf(p, 2, 0f, 360f) - 1.6f * age;
                float el0 = hf(p, 3, -3f, 10f);
                float len = hf(p, 4, 16f, 30f);
                float amp = hf(p, 5, 0.25f, 0.5f);
                float ph = hf(p, 6, 0f, FTAU);
                float w = hf(p, 7, 0.12f, 0.24f) * FD;

                dir(az0 * FD, el0 * FD);
                if (!visible(qx, qy, qz, 0.6f * len * FD)) continue;

                for (int i = 0; i < N; i++) {
                    float tt = (float) i / (N - 1) - 0.5f;
                    // Vertical wave of 2.5 periods along the stroke (15.7 rad over t = -0.5..0.5),
                    // moving at 4 rad per unit of age.
                    float el = el0 + amp * Mth.sin(15.707964f * tt + ph + 4f * age);
                    // The azimuth offset is not divided by cos(el); strokes stay near the horizon,
                    // where cos is close to 1.
                    dir((az0 + tt * len) * FD, el * FD);
                    LX[i] = qx; LY[i] = qy; LZ[i] = qz;
                    LW[i] = w;
                    LA[i] = a * bump(2f * tt);
                }
                streak(out, N, SHIMMER_COL);
            }
        }

        // ---------------- 火星（星点 + 拖尾） ----------------
        static final int SPARKS = 70;
        static final float[] SPARK_COL = {1.0f, 0.66f, 0.38f};
        static final float[] SPARK_CORE = {1.0f, 0.92f, 0.78f};

        /**
         * 70 sparks on 2.5 to 5 unit cycles, each alive for 0.8 to 1.6 units.
         */
        static void sparks(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(3f * FD);
            final int N = 4;
            for (int k = 0; k < SPARKS; k++) {
                long s = seed(0xF180, k, 0);
                float period = hf(s, 1, 2.5f, 5f);
                float age = cycle(s, period);
                long p = seed(0xF181, k, gen);
                float life = hf(p, 1, 0.8f, 1.6f);
                if (age >= life) continue;
                float u = age / life;
                float az0 = hf(p, 2, 0f, 360f), el0 = hf(p, 3, -14f, 14f);
                float vaz = hf(p, 4, 6f, 12f), vel = hf(p, 5, 2f, 6f);
                // Head position: moves 6 to 12 degrees per unit toward decreasing azimuth while
                // climbing 2 to 6 degrees per unit.
                dir((az0 - vaz * age) * FD, (el0 + vel * age) * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                float a = smooth(u / 0.1f) * (1f - u) * hf(p, 6, 0.6f, 1f);
                if (a < 0.01f) continue;
                // The four trail nodes are the head's positions 0, 0.05, 0.1 and 0.15 units
                // earlier, clamped at age 0 so a new spark's trail starts bunched at its origin.
                for (int i = 0; i < N; i++) {
                    float t = Math.max(0f, age - i * 0.05f);  // 身后留痕
                    dir((az0 - vaz * t) * FD, (el0 + vel * t) * FD);
                    LX[i] = qx; LY[i] = qy; LZ[i] = qz;
                    // Width 0.07 degrees at the head tapering to 40%; alpha steps down to 25% at
                    // the last node.
                    LW[i] = 0.0012217305f * (1f - 0.6f * i / (N - 1f));
                    LA[i] = a * (1f - i / (float) N);
                }
                streak(out, N, SPARK_COL);
                dot(out, LX[0], LY[0], LZ[0], 0.0008726646f, 8, SPARK_CORE, a);
            }
        }
    }

    // =====================================================================
    //  常态天象
    // =====================================================================

    private static final class Normal {
        /**
         * Normal style counts: cloud banks, puffs, fluff and sky light patches.
         */
        static final int BANKS = 14;
        static final int PUFFS = 12;
        static final int FLUFF = 90;
        static final int LIGHTS = 5;
        static final float[] CLOUD_LOW = {0.72f, 0.69f, 0.62f};
        static final float[] CLOUD_HIGH = {0.96f, 0.94f, 0.88f};

        /**
         * Banks cycle over 60 to 100 units.
         */
        static void clouds(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < BANKS; k++) {
                long s = seed(0xA10, k, 0);
                float period = hf(s, 1, 60f, 100f);
                float age = cycle(s, period);
                long p = seed(0xA11, k, gen);
                float u = age / period;
                float env = smooth(u / 0.2f) * (1f - smooth((u - 0.8f) / 0.2f));
                bank(out,
                        hf(p, 1, 0f, 360f) - hf(p, 2, 0.15f, 0.4f) * age,
                        hf(p, 3, -6f, 26f), hf(p, 4, 22f, 42f),
                        hf(p, 5, 4f, 9f), CLOUD_LOW, CLOUD_HIGH,
                        hf(p, 6, 0.30f, 0.48f) * env, hf(p, 7, 0f, 50f), age * 0.03f);
            }
        }

        // ---------------- 蓬蓬云团 ----------------
        static void puffs(SpiritSkyMesh.Sink out) {
            // Puffs at 18 to 66 degrees, drifting 0.15 degrees per unit.
            for (int k = 0; k < PUFFS; k++) {
                long s = seed(0xA20, k, 0);
                float period = hf(s, 1, 50f, 80f);
                float age = cycle(s, period);
                long p = seed(0xA21, k, gen);
                float u = age / period;
                float env = smooth(u / 0.25f) * (1f - smooth((u - 0.7f) / 0.3f));
                // 短半径为长半径的 0.5–0.72 倍
                float ra = hf(p, 4, 9f, 16f) * FD;
                dir((hf(p, 1, 0f, 360f) - 0.15f * age) * FD, hf(p, 3, 18f, 66f) * FD);
                if (!visible(qx, qy, qz, ra)) continue;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                puff(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, ra, ra * hf(p, 5, 0.5f, 0.72f), 16, CLOUD_LOW, CLOUD_HIGH, hf(p, 6, 0.25f, 0.4f) * env);
            }
        }

        // ---------------- 雪花（三叉六瓣 + 光晕 + 中心亮点） ----------------
        static final float[] FLUFF_COL = {1.0f, 0.99f, 0.95f};

        /**
         * 90 fluff tufts drifting over 40 to 80 unit cycles.
         */
        static void fluff(SpiritSkyMesh.Sink out) {
            final float lim = cosLimit(2f * FD);
            for (int k = 0; k < FLUFF; k++) {
                long s = seed(0xA30, k, 0);
                float period = hf(s, 1, 40f, 80f);
                float age = cycle(s, period);
                long p = seed(0xA31, k, gen);
                float u = age / period;
                // 仰角：线性漂移 + 正弦摆动
                float el = hf(p, 1, -15f, 45f) + hf(p, 2, -0.05f, 0.15f) * age
                        + 0.8f * Mth.sin(FTAU * hf(p, 3, 0.05f, 0.12f) * age + hf(p, 4, 0f, FTAU));
                float az = hf(p, 5, 0f, 360f) - hf(p, 6, 0.3f, 0.8f) * age;
                dir(az * FD, el * FD);
                if (!seen(qx, qy, qz, lim)) continue;
                // Fades in over the first 12% of the cycle and out over the last 20%.
                float a = smooth(u / 0.12f) * (1f - smooth((u - 0.8f) / 0.2f)) * hf(p, 7, 0.6f, 0.95f);
                if (a < 0.01f) continue;
                // 约 85% 细絮 / 15% 稍大的絮块
                boolean big = h01(s, 2) < 0.15;
                float len = (big ? hf(p, 8, 0.40f, 0.60f) : hf(p, 8, 0.18f, 0.32f)) * FD;
                float spin = hf(p, 9, 0f, FTAU) + hf(p, 10, -0.3f, 0.3f) * age;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                // 三叉：相隔 60° → 六角对称
                for (int j = 0; j < 3; j++) {
                    // Bars 60 degrees apart; each diamond points both ways, so three of them make
                    // six points.
                    float ang = spin + j * FPI / 3f;
                    float cs = Mth.cos(ang), sn = Mth.sin(ang);
                    fan(out, 100f, px, py, pz,
                            ex * cs + nx * sn, ey * cs + ny * sn, ez * cs + nz * sn,
                            nx * cs - ex * sn, ny * cs - ey * sn, nz * cs - ez * sn,
                            len, len * 0.07f, 4, FLUFF_COL, a * 0.55f);
                }
                // 柔光晕
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len * 0.55f, len * 0.55f, 8, FLUFF_COL, a * 0.3f);
                // 中心亮点
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, len * 0.14f, len * 0.14f, 8, FLUFF_COL, a);
            }
        }

        // ---------------- 天光（缓慢绕行的淡色光斑） ----------------
        static final float[] LIGHT_COL = {1.0f, 0.96f, 0.86f};

        /**
         * Five broad faint patches circling at 0.1 degrees per unit of now, with no cycle.
         */
        static void light(SpiritSkyMesh.Sink out) {
            for (int k = 0; k < LIGHTS; k++) {
                long s = seed(0xA40, k, 0);
                float az = (float) ((hf(s, 1, 0f, 360f) - 0.1 * now) % 360.0);
                float el = hf(s, 2, 10f, 50f);
                float ra = hf(s, 3, 22f, 36f) * FD, rb = hf(s, 4, 8f, 14f) * FD;
                dir(az * FD, el * FD);
                if (!visible(qx, qy, qz, ra)) continue;
                float px = qx, py = qy, pz = qz;
                basis(px, py, pz);
                float a = hf(s, 5, 0.030f, 0.060f) * (0.7f + 0.3f * wave(hf(s, 6, 0.03f, 0.07f), hf(s, 7, 0f, FTAU)));
                fan(out, 100f, px, py, pz, ex, ey, ez, nx, ny, nz, ra, rb, 16, LIGHT_COL, a);
            }
        }

    }

    // ═══════════════════════════════════ AIR — the dancing things ═══════════════════════════
    //
    // Crackles, leaves, dust, grit, wind streaks and rune glyphs. Each mote is a pure function of
    // the clock and its seeded parameters, wrapped into a box around the camera.
    private static final class Air {
        /**
         * Each near-air type has a parameter table, a wrap tile in blocks and a cull radius half.
         * A position is seed times tile plus velocity times now plus wobble, wrapped to the copy
         * nearest the camera, then dropped if beyond half, too close, or outside the view cone.
         */
        static final int EMBERS = 180;
        static final int ASH = 150;
        static final int SNOW = 2000;
        static final int MIST = 64;
        /**
         * Tile sizes in blocks; each wrapped position lies within ±tile/2 of the camera on each
         * axis.
         */
        static final double EMBER_TILE = 28.0;
        static final double ASH_TILE = 28.0;
        static final double SNOW_TILE = 32.0;
        static final double MIST_TILE = 44.0;
        static final float[] EMBER_GLOW = {1.0f, 0.55f, 0.18f};
        static final float[] EMBER_CORE = {1.0f, 0.85f, 0.55f};
        static final float[] ASH_COL = {0.62f, 0.57f, 0.53f};
        static final float[] SNOW_COL = {0.98f, 0.99f, 1.0f};
        static final float[] MIST_LOW = {0.5f, 0.48f, 0.6f};
        static final float[] MIST_HIGH = {0.66f, 0.64f, 0.76f};

        static final int BUBBLES = 140;
        static final int PLANKTON = 260;
        static final int CRACKLES = 48;
        static final int LEAVES = 110;
        static final int POLLEN = 60;
        static final int GRIT = 320;
        static final int DUST = 22;
        static final int WIND = 70;

        static final double BUBBLE_TILE = 24.0;
        static final double PLANKTON_TILE = 26.0;
        static final double CRACKLE_TILE = 20.0;
        static final double LEAF_TILE = 26.0;
        static final double POLLEN_TILE = 22.0;
        static final double GRIT_TILE = 24.0;
        static final double DUST_TILE = 44.0;
        static final double WIND_TILE = 30.0;

        static final float[] BUBBLE_COL = {0.8f, 0.97f, 1.0f};
        static final float[] BUBBLE_SHINE = {0.96f, 1.0f, 1.0f};
        static final float[] PLANKTON_GLOW = {0.45f, 0.95f, 0.8f};
        static final float[] PLANKTON_CORE = {0.78f, 1.0f, 0.92f};
        static final float[] CRACKLE_GLOW = {1.0f, 0.86f, 0.3f};
        static final float[] CRACKLE_CORE = {1.0f, 0.97f, 0.7f};
        static final float[][] LEAF_COLS = {
                {0.30f, 0.52f, 0.16f}, {0.44f, 0.62f, 0.20f}, {0.62f, 0.66f, 0.22f}, {0.72f, 0.52f, 0.18f}};
        static final float[] POLLEN_GLOW = {1.0f, 0.88f, 0.4f};
        static final float[] POLLEN_CORE = {1.0f, 0.97f, 0.7f};
        static final float[] GRIT_COL = {0.6f, 0.45f, 0.27f};
        static final float[] DUST_LOW = {0.55f, 0.4f, 0.24f};
        static final float[] DUST_HIGH = {0.7f, 0.54f, 0.34f};
        static final float[] WIND_COL = {1.0f, 1.0f, 1.0f};

        // 阵风与流向的水平方向分量
        static final float GUST_X = 0.94f;
        /**
         * GUST and FLOW are unit horizontal vectors (0.94² + 0.342² ≈ 1); GUST drives dust and
         * grit, FLOW drives wind.
         */
        static final float GUST_Z = 0.342f;
        static final float FLOW_X = -0.53f;
        static final float FLOW_Z = 0.848f;

        /**
         * Parameter tables built once at class load. The third argument is how many values each
         * particle gets and must cover every index its builder reads. Example: EMBER_P has 11 per
         * particle because embers read indices 0 to 10.
         */
        static final float[] EMBER_P = params(0xA1E0L, EMBERS, 11);
        static final float[] ASH_P = params(0xA1A5L, ASH, 9);
        static final float[] SNOW_P = params(0xA15EL, SNOW, 9);
        static final float[] MIST_P = params(0xA16FL, MIST, 9);
        static final float[] BUBBLE_P = params(0xA1B0L, BUBBLES, 9);
        static final float[] PLANKTON_P = params(41361L, PLANKTON, 11);
        static final float[] CRACKLE_P = params(41412L, CRACKLES, 3);
        static final float[] LEAF_P = params(41247L, LEAVES, 12);
        static final float[] POLLEN_P = params(41360L, POLLEN, 11);
        static final float[] GRIT_P = params(41322L, GRIT, 9);
        static final float[] DUST_P = params(41424L, DUST, 9);
        static final float[] WIND_P = params(41457L, WIND, 11);

        static final int GLYPHS = 70;
        static final int SHADOWS = 40;

        static final int PETALS = 90;
        static final int GLITTER = 70;
        static final int FLARES = 160;
        static final int FLAKES = 140;
        static final double GLYPH_TILE = 24D;
        static final double SHADOW_TILE = 36D;
        static final double PETAL_TILE = 26D;
        static final double GLITTER_TILE = 18D;
        static final double FLARE_TILE = 28D;
        static final double FLAKE_TILE = 22D;

        static final float[] GLYPH_HALO = {1F, 0.42F, 0.86F};
        static final float[] GLYPH_BODY = {1F, 0.60F, 0.92F};
        static final float[] GLYPH_CORE = {1F, 0.92F, 1F};
        static final float[] SHADOW_LOW = {0.010F, 0.004F, 0.008F};
        static final float[] SHADOW_HIGH = {0.050F, 0.020F, 0.030F};
        static final float[][] PETAL_COLS = {
                {1F, 0.78F, 0.88F},
                {0.98F, 0.64F, 0.82F},
                {1F, 0.90F, 0.95F},
                {0.86F, 0.74F, 0.96F}
        };
        static final float[] GLITTER_HALO = {1F, 0.66F, 0.90F};
        static final float[] GLITTER_CORE = {1F, 0.97F, 1F};
        static final float[] FLARE_GLOW = {0.50F, 0.40F, 1F};
        static final float[] FLARE_CORE = {0.84F, 0.88F, 1F};
        static final float[] FLAKE_COL = {0.56F, 0.61F, 0.67F};
        static final float[] FLAKE_HALO = {0.70F, 0.86F, 1F};
        static final float[] FLAKE_CORE = {1F, 1F, 1F};

        /**
         * CREEP and BLOW are further unit horizontal directions; BLOW drives gusts and battle
         * sparks.
         */
        static final float CREEP_X = -0.80F;
        static final float CREEP_Z = -0.60F;

        static final float[] GLYPH_P = params(0xA2A1L, GLYPHS, 11);
        static final float[] SHADOW_P = params(0xA2D4L, SHADOWS, 10);
        static final float[] PETAL_P = params(0xA2F0L, PETALS, 12);
        static final float[] GLITTER_P = params(0xA2F1L, GLITTER, 9);
        static final float[] FLARE_P = params(0xA2D7L, FLARES, 11);
        static final float[] FLAKE_P = params(0xA2E5L, FLAKES, 11);

        static final int RUBBLE = 260;
        static final int FIREFLIES = 90;
        static final int TOXIC = 34;
        static final int SPORES = 120;
        static final int GUSTS = 60;
        static final int BATTLE_SPARKS = 50;
        static final int FLUFF = 80;
        static final double RUBBLE_TILE = 24D;
        static final double FIREFLY_TILE = 26D;
        static final double TOXIC_TILE = 36D;
        static final double SPORE_TILE = 24D;
        static final double GUST_TILE = 30D;
        static final double BATTLE_SPARK_TILE = 22D;
        static final double FLUFF_TILE = 24D;

        static final float[] RUBBLE_COL = {0.66F, 0.57F, 0.43F};
        static final float[] PEBBLE_COL = {0.30F, 0.26F, 0.20F};
        static final float[] FIREFLY_HALO = {0.70F, 0.92F, 0.22F};
        static final float[] FIREFLY_CORE = {0.97F, 1F, 0.62F};
        static final float[] TOXIC_LOW = {0.20F, 0.30F, 0.08F};
        static final float[] TOXIC_HIGH = {0.36F, 0.22F, 0.42F};
        static final float[] SPORE_GLOW = {0.58F, 0.92F, 0.22F};
        static final float[] SPORE_CORE = {0.86F, 1F, 0.56F};
        static final float[] GUST_COL = {0.62F, 0.32F, 0.18F};
        static final float[] BATTLE_SPARK_GLOW = {1F, 0.48F, 0.18F};
        static final float[] BATTLE_SPARK_CORE = {1F, 0.88F, 0.66F};
        static final float[] FLUFF_COL = {1F, 0.99F, 0.95F};

        static final float BLOW_X = 0.60F;
        static final float BLOW_Z = -0.80F;

        static final float[] RUBBLE_P = params(0xA3A0L, RUBBLE, 9);
        static final float[] FIREFLY_P = params(0xA3B0L, FIREFLIES, 11);
        static final float[] TOXIC_P = params(0xA3C0L, TOXIC, 10);
        static final float[] SPORE_P = params(0xA3D0L, SPORES, 11);
        static final float[] GUST_P = params(0xA3E0L, GUSTS, 11);
        static final float[] BATTLE_SPARK_P = params(0xA3F0L, BATTLE_SPARKS, 9);
        static final float[] FLUFF_P = params(0xA400L, FLUFF, 11);

        /**
         * Output of flake: the camera-relative offset and distance of the flake it last placed,
         * read by the caller straight after.
         */
        static float fdx;
        static float fdy;
        static float fdz;
        static float fr;

        /** Precomputes k hashed values in [0, 1) for each of n particles. */
        static float[] params(long salt, int n, int k) {
            // Layout: particle i's values fill p[i * k] to p[i * k + k - 1], value j drawn from
            // the particle's seed with index j.
            float[] p = new float[n * k];
            for (int i = 0; i < n; i++) {
                long s = seed(salt, i, 0);
                for (int j = 0; j < k; j++) {
                    p[i * k + j] = (float) h01(s, j);
                }
            }
            return p;
        }

        /**
         * Maps stored value p[i] linearly onto lo..hi.
         */
        static float lp(float[] p, int i, float lo, float hi) {
            return lo + (hi - lo) * p[i];
        }

        /**
         * Distance fade: the first factor's ramp runs as r goes from half/2 to half, fading the
         * particle out at the range edge; the second's runs as r goes from lens to lens + 1.8,
         * fading it in past the camera. Example: half 14 and r 10 give a first ramp of (10 - 7)/7
         * ≈ 0.43.
         */
        static float fade(float r, float half, float lens) {
            return (1F - smooth((r - half * 0.5F) / (half * 0.5F))) * smooth((r - lens) / 1.8F);
        }

        /**
         * 180 embers rising 0.6 to 1.5 blocks per unit with x and z wobble, each glowing on a sin²
         * cycle of 2.4 to 5 units.
         */
        static void embers(SpiritSkyMesh.Sink out) {
            float half = 14F;
            float lim = cosLimit(0.17453292F);
            // Loops over the particle count implied by the table length and its stride.
            for (int k = 0; k < EMBER_P.length / 11; k++) {
                int o = k * 11;
                double amp = lp(EMBER_P, o + 1, 0.25F, 0.80F);
                double f = lp(EMBER_P, o + 2, 0.18F, 0.50F);
                double ph = EMBER_P[o + 3] * TAU;
                // The spread here must equal the tile passed to wrap, or the seeded spread would not
                // cover the tile evenly.
                double x = EMBER_P[o + 4] * EMBER_TILE + 0.20D * now + amp * wave(f, ph);
                // y grows without bound; wrap folds it back into the tile, so embers recycle from
                // below.
                double y = EMBER_P[o + 5] * EMBER_TILE + lp(EMBER_P, o, 0.60F, 1.50F) * now;
                double z = EMBER_P[o + 6] * EMBER_TILE + 0.08D * now + amp * wave(f * 0.77D, ph + 1.3D);
                float dx = wrap(x, camX, EMBER_TILE);
                float dy = wrap(y, camY, EMBER_TILE);
                float dz = wrap(z, camZ, EMBER_TILE);
                float r2 = dx * dx + dy * dy + dz * dz;
                // Dropped beyond 14 blocks (half) or within 1.6 blocks (2.56 = 1.6²).
                if (r2 > half * half || r2 < 2.56F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                float per = lp(EMBER_P, o + 7, 2.4F, 5.0F);
                // Glow cycle offset per ember by EMBER_P[o + 8].
                float u = (float) SpiritStrip.frac(now / per + EMBER_P[o + 8]);
                float env = Mth.sin(FPI * u);
                env *= env;
                float flicker = 0.75F + 0.25F * wave(lp(EMBER_P, o + 9, 3F, 7F), ph);
                float a = fade(r, half, 1.6F) * env * flicker;
                if (a < 0.01F) continue;
                float core = lp(EMBER_P, o + 10, 0.022F, 0.040F);
                spot(out, dx, dy, dz, core * 5F, 8, EMBER_GLOW, a * 0.22F);
                spot(out, dx, dy, dz, core, 8, EMBER_CORE, a);
            }
        }

        /**
         * 150 ash flakes falling 0.22 to 0.55 blocks per unit, with no glow cycle.
         */
        static void ash(SpiritSkyMesh.Sink out) {
            float half = 14F;
            float lim = cosLimit(0.13962634F);
            for (int k = 0; k < ASH_P.length / 9; k++) {
                int o = k * 9;
                double amp = lp(ASH_P, o + 1, 0.20F, 0.60F);
                double f = lp(ASH_P, o + 2, 0.12F, 0.35F);
                double ph = ASH_P[o + 3] * TAU;
                double x = ASH_P[o + 4] * ASH_TILE + 0.18D * now + amp * wave(f, ph);
                double y = ASH_P[o + 5] * ASH_TILE - lp(ASH_P, o, 0.22F, 0.55F) * now;
                double z = ASH_P[o + 6] * ASH_TILE + 0.07D * now + amp * wave(f * 0.83D, ph + 2.1D);
                float dx = wrap(x, camX, ASH_TILE);
                float dy = wrap(y, camY, ASH_TILE);
                float dz = wrap(z, camZ, ASH_TILE);
                float r2 = dx * dx + dy * dy + dz * dz;
                // Near cull at 1.4 blocks (1.96 = 1.4²).
                if (r2 > half * half || r2 < 1.96F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                spot(out, dx, dy, dz, lp(ASH_P, o + 7, 0.025F, 0.050F), 8, ASH_COL,
                        lp(ASH_P, o + 8, 0.30F, 0.50F) * fade(r, half, 1.4F));
            }
        }

        /**
         * 2000 snowflakes falling 1 to 2 blocks per unit in a 32 block tile, culled beyond 16.
         */
        static void snow(SpiritSkyMesh.Sink out) {
            float half = 16F;
            float lim = cosLimit(0.13962634F);
            for (int k = 0; k < SNOW_P.length / 9; k++) {
                int o = k * 9;
                double amp = lp(SNOW_P, o + 1, 0.15F, 0.55F);
                double f = lp(SNOW_P, o + 2, 0.14F, 0.38F);
                double ph = SNOW_P[o + 3] * TAU;
                double x = SNOW_P[o + 4] * SNOW_TILE + 0.30D * now + amp * wave(f, ph);
                double y = SNOW_P[o + 5] * SNOW_TILE - lp(SNOW_P, o, 1.00F, 2.00F) * now;
                double z = SNOW_P[o + 6] * SNOW_TILE + 0.12D * now + amp * wave(f * 0.80D, ph + 1.7D);
                float dx = wrap(x, camX, SNOW_TILE);
                float dy = wrap(y, camY, SNOW_TILE);
                float dz = wrap(z, camZ, SNOW_TILE);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 2.56F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                spot(out, dx, dy, dz, lp(SNOW_P, o + 7, 0.040F, 0.085F), 8, SNOW_COL,
                        lp(SNOW_P, o + 8, 0.70F, 0.90F) * fade(r, half, 1.6F));
            }
        }

        /**
         * Grave mist: pale puffs resting a little above the ground surface at their own drifting
         * XZ, bobbing gently and fading out toward the edge of the patch.
         */
        static void gravemist(SpiritSkyMesh.Sink out, Ground ground) {
            // 64 mist puffs in a 44 block tile, culled beyond 22 blocks horizontally, with a wide
            // 25 degree margin because the puffs are large.
            float half = 22F;
            float lim = cosLimit(0.43633232F);
            for (int k = 0; k < MIST_P.length / 9; k++) {
                int o = k * 9;
                double wander = lp(MIST_P, o, 40F, 75F);
                double ph = MIST_P[o + 1] * TAU;
                double x = MIST_P[o + 2] * MIST_TILE + 0.22D * now + 1.6D * wave(1D / wander, ph);
                double z = MIST_P[o + 3] * MIST_TILE + 0.09D * now + 1.6D * wave(1D / (wander * 1.3D), ph + 0.9D);
                // Only x and z wrap; y comes from the ground below.
                float dx = wrap(x, camX, MIST_TILE);
                float dz = wrap(z, camZ, MIST_TILE);
                float rh2 = dx * dx + dz * dz;
                // The range test runs before the ground lookup, so columns outside the patch are
                // never queried.
                if (rh2 > half * half) continue;
                // The ground is queried at the block column under the puff's world position.
                float top = ground.top(Mth.floor(camX + dx), Mth.floor(camZ + dz));
                if (Float.isNaN(top)) continue;
                float rad = lp(MIST_P, o + 4, 1.8F, 3.4F);
                // Puff centre 0.4 radius above the surface, bobbing ±0.2 blocks.
                float dy = (float) (top - camY) + rad * 0.4F
                        + 0.2F * wave(1D / lp(MIST_P, o + 5, 7F, 13F), ph);
                float r = (float) Math.sqrt(rh2 + dy * dy);
                if (r < 0.5F || !airSeen(dx, dy, dz, r, lim)) continue;
                float rh = (float) Math.sqrt(rh2);
                // Alpha: base 0.05 to 0.1, fading out beyond 55% of half horizontally, fading in
                // as camera distance grows past 0.6 radius, with a slow 0.7..1 shimmer.
                float a = lp(MIST_P, o + 8, 0.05F, 0.10F)
                        * (1F - smooth((rh - half * 0.55F) / (half * 0.45F)))
                        * smooth((r - rad * 0.6F) / (rad * 1.2F))
                        * (0.7F + 0.3F * wave(1D / lp(MIST_P, o + 6, 9F, 16F), MIST_P[o + 7] * TAU));
                // Camera-facing puff 1.5× wider than tall.
                puff(out, 1F, dx, dy, dz, leftX, leftY, leftZ, upX, upY, upZ,
                        rad * 1.5F, rad, 16, MIST_LOW, MIST_HIGH, a);
            }
        }

        /**
         * 140 bubbles rising 0.6 to 1.5 blocks per unit in a 24 block tile; x and z only wobble
         * and never drift.
         */
        static void bubbles(SpiritSkyMesh.Sink out) {
            float half = 12F;
            float lim = cosLimit(0.13962634F);
            for (int k = 0; k < BUBBLE_P.length / 9; k++) {
                int o = k * 9;
                double amp = lp(BUBBLE_P, o + 1, 0.12F, 0.35F);
                double f = lp(BUBBLE_P, o + 2, 0.30F, 0.70F);
                double ph = BUBBLE_P[o + 3] * TAU;
                double x = BUBBLE_P[o + 4] * BUBBLE_TILE + amp * wave(f, ph);
                double y = BUBBLE_P[o + 5] * BUBBLE_TILE + lp(BUBBLE_P, o, 0.60F, 1.50F) * now;
                double z = BUBBLE_P[o + 6] * BUBBLE_TILE + amp * wave(f * 0.9D, ph + 1.9D);
                float dx = wrap(x, camX, BUBBLE_TILE);
                float dy = wrap(y, camY, BUBBLE_TILE);
                float dz = wrap(z, camZ, BUBBLE_TILE);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                float rad = lp(BUBBLE_P, o + 7, 0.050F, 0.110F);
                float a = lp(BUBBLE_P, o + 8, 0.40F, 0.60F) * fade(r, half, 1.2F);
                // Camera-facing ring with a quarter-width highlight offset toward its upper left.
                hoop(out, 1F, dx, dy, dz, leftX, leftY, leftZ, upX, upY, upZ, rad, rad * 0.35F, 8, BUBBLE_COL, a);
                // small highlight offset toward the upper left of the ring
                float g = rad * 0.4F;
                fan(out, 1F, dx + (leftX + upX) * g, dy + (leftY + upY) * g, dz + (leftZ + upZ) * g,
                        leftX, leftY, leftZ, upX, upY, upZ, rad * 0.3F, rad * 0.3F, 8, BUBBLE_SHINE, a);
            }
        }

        /** Shared body for slowly wandering glowing motes - a seeded field that drifts on all three axes. */
        static void motes(SpiritSkyMesh.Sink out, float[] p, int count, double tile,
                          float[] glow, float[] core) {
            // The cull radius is half the tile, the largest that stays inside one wrapped copy. p
            // must hold 11 values per particle.
            float half = (float) (tile * 0.5D);
            float lim = cosLimit(0.13962634F);
            for (int k = 0; k < count; k++) {
                int o = k * 11;
                double ph = p[o + 3] * TAU;
                double f = lp(p, o + 2, 0.04F, 0.12F);
                // Slow drift of up to ±0.12 blocks per unit in x and z and -0.04 to 0.08 in y,
                // plus small wobbles.
                double x = p[o + 4] * tile + lp(p, o, -0.12F, 0.12F) * now
                        + 0.30D * wave(f, ph);
                double y = p[o + 5] * tile + lp(p, o + 1, -0.04F, 0.08F) * now
                        + 0.25D * wave(f * 1.3D, ph + 2.2D);
                double z = p[o + 6] * tile + lp(p, o + 7, -0.12F, 0.12F) * now
                        + 0.30D * wave(f * 0.8D, ph + 4.1D);
                float dx = wrap(x, camX, tile);
                float dy = wrap(y, camY, tile);
                float dz = wrap(z, camZ, tile);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1F) continue;
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) continue;
                float tw = 0.6F + 0.4F * wave(lp(p, o + 8, 0.2F, 0.6F), p[o + 9] * TAU);
                float a = fade(r, half, 1.2F) * tw;
                if (a < 0.01F) continue;
                float c = lp(p, o + 10, 0.020F, 0.040F);
                spot(out, dx, dy, dz, c * 4F, 8, glow, a * 0.18F);
                spot(out, dx, dy, dz, c, 8, core, a * 0.85F);
            }
        }

        /**
         * Little lightning forks in the air. Each crackle is indexed by id (id × 3 → lifetime,
         * phase) and is a pure function of (id, epoch), so every frame of one epoch shows the
         * identical fork.
         *
         * A single full-width line is too bright and too square to be worth looking at; four short
         * segments with ±0.07-block kicks at their joints is what makes it jagged without turning
         * it into a brush stroke.
         */
        static void crackles(SpiritSkyMesh.Sink out) {
            // 48 crackle slots; each is dark for most of its cycle.
            float half = 10f;
            float limit = cosLimit(0.13962634f);                            // 8°
            for (int id = 0; id < CRACKLES; id++) {
                int o = id * 3;
                float life = lp(CRACKLE_P, o, 1.4f, 3.2f);                  // ~1.4–3.2 s a cycle
                // Epoch and time within it are computed directly rather than through cycle, so gen
                // is not touched; CRACKLE_P[o + 1] staggers the slots.
                double t = now / life + CRACKLE_P[o + 1];
                long epoch = (long) Math.floor(t);
                // Time into the epoch in clock units (fraction times life).
                float frac = (float) (t - epoch) * life;
                if (frac > 0.22f) continue;                                 // visible only the first 0.22 s
                long s = seed(0xC4AC, id, epoch);

                // a NEW point in the sky each strike — it is a jump, not a swaying line
                float nx = wrap(h01(s, 1) * CRACKLE_TILE, camX, CRACKLE_TILE);
                float ny = wrap(h01(s, 2) * CRACKLE_TILE, camY, CRACKLE_TILE);
                float nz = wrap(h01(s, 3) * CRACKLE_TILE, camZ, CRACKLE_TILE);
                // Kept only between 1 and 10 blocks from the camera.
                float nh0 = nx * nx + ny * ny + nz * nz;
                if (nh0 > half * half || nh0 < 1f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                // flicker: every third 35 ms step drops to 30% brightness
                int sub = (int) (frac / 0.035f);
                // sub counts 0.035 unit steps, so the 0.22 unit window holds steps 0 to 6.
                float alpha = (sub % 3 == 1 ? 0.30f : 1f)
                        * fade(nh, half, 1.2f) * hf(s, 9, 0.6f, 1f);
                if (alpha < 0.01f) continue;

                // the fork points in a random direction, 0.25–0.5 blocks long
                float rawX = hf(s, 4, -1f, 1f), rawY = hf(s, 5, -1f, 1f), rawZ = hf(s, 6, -1f, 1f);
                float rawLen = Mth.sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ);
                // Very short raw vectors are skipped rather than normalised, avoiding division by
                // nearly zero.
                if (rawLen < 0.1f) continue;
                float bolt = hf(s, 7, 0.25f, 0.5f);
                // Rescaled to the bolt length, so the fork spans bolt blocks centred on the point.
                rawX *= bolt / rawLen; rawY *= bolt / rawLen; rawZ *= bolt / rawLen;

                // per-sub joint kicks are seeded by the sub too — two strands in one epoch are two
                // different zigzags, not the same line drawn twice
                long js = seed(0xC4AD, id, epoch * 16 + sub);
                // Starts at one end of the fork; each segment ends at the next quarter mark plus a
                // kick, and the next segment starts from there.
                float ax = nx - 0.5f * rawX, ay = ny - 0.5f * rawY, az = nz - 0.5f * rawZ;
                for (int i = 1; i <= 4; i++) {
                    float along = (i / 4f) - 0.5f;
                    float kick = i == 4 ? 0f : 0.07f;   // ends clean
                    float bx = nx + along * rawX + hf(js, i * 3, -kick, kick);
                    float by = ny + along * rawY + hf(js, i * 3 + 1, -kick, kick);
                    float bz = nz + along * rawZ + hf(js, i * 3 + 2, -kick, kick);
                    // Wide dim line under a thin bright one, with equal alpha at both ends.
                    line(out, ax, ay, az, bx, by, bz, 0.070f, CRACKLE_GLOW, alpha * 0.3f, alpha * 0.3f);
                    line(out, ax, ay, az, bx, by, bz, 0.022f, CRACKLE_CORE, alpha, alpha);
                    ax = bx; ay = by; az = bz;
                }
                // a soft glow around the fork
                spot(out, nx, ny, nz, 0.2f, 8, CRACKLE_GLOW, alpha * 0.16f);
            }
        }

        /**
         * Blightwood leaves tumble down past the camera. Each has a carried spin AND a tilt that
         * narrows the blade on a cycle, so much of what you see is a sliver — a falling leaf must
         * never read as a card.
         */
        static void leaves(SpiritSkyMesh.Sink out) {
            // 110 leaves falling 0.5 to 1.1 blocks per unit.
            float half = 13f;
            float limit = cosLimit(0.13962634f);                            // 8°
            for (int id = 0; id < LEAVES; id++) {
                int o = id * 12;
                float fallRate = lp(LEAF_P, o, 0.5f, 1.1f);
                double fall = now * fallRate;
                // a slow sideways drift plus a per-leaf swirl
                double swirlPhase = LEAF_P[o + 3] * TAU;
                double swirlAmp = lp(LEAF_P, o + 1, 0.4f, 0.9f);
                double swirlRate = lp(LEAF_P, o + 2, 0.15f, 0.35f);

                double wx = LEAF_P[o + 4] * LEAF_TILE + 0.15 * now + swirlAmp * wave(swirlRate, swirlPhase);
                double wy = LEAF_P[o + 5] * LEAF_TILE - fall;
                double wz = LEAF_P[o + 6] * LEAF_TILE + 0.06 * now + swirlAmp * 0.6 * wave(swirlRate * 0.8, swirlPhase + 1.4);
                float nx = wrap(wx, camX, LEAF_TILE), ny = wrap(wy, camY, LEAF_TILE), nz = wrap(wz, camZ, LEAF_TILE);
                float nh0 = nx * nx + ny * ny + nz * nz;
                if (nh0 > half * half || nh0 < 1f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                // the spin wraps through frac so there is no snap when phase hits 2π
                float turn = (float) (TAU * SpiritStrip.frac(lp(LEAF_P, o + 7, 0.3f, 0.9f) * now + LEAF_P[o + 8]));
                float tilt = Math.abs(wave(lp(LEAF_P, o + 9, 0.4f, 1.1f), swirlPhase));   // 0 = edge-on, 1 = flat
                float length = lp(LEAF_P, o + 10, 0.09f, 0.16f);
                float cos = Mth.cos(turn), sin = Mth.sin(turn);
                // carry the blade in the camera plane, then narrow its width by `tilt`
                float ax = leftX * cos + upX * sin, ay = leftY * cos + upY * sin, az = leftZ * cos + upZ * sin;
                float bx = upX * cos - leftX * sin, by = upY * cos - leftY * sin, bz = upZ * cos - leftZ * sin;

                // Width from 20% to 100% of half the length as tilt goes from 0 to 1; one of four
                // colours by hash, the index clamped to the table.
                leaf(out, nx, ny, nz, ax, ay, az, bx, by, bz,
                        length, length * 0.5f * (0.2f + 0.8f * tilt),
                        LEAF_COLS[Math.min(LEAF_COLS.length - 1, (int) (LEAF_P[o + 11] * LEAF_COLS.length))],
                        0.9f * fade(nh, half, 1.4f));
            }
        }

        /**
         * Sand blowing across the ground. Each mote rides a lane placed just above the surface it
         * sits over, drawn as a puff — a soft camera-facing cluster blending two sand tones.
         * Unlike grit it is never edge-on, so it cannot read as rails.
         */
        static void dust(SpiritSkyMesh.Sink out, Ground ground) {
            // 22 dust puffs in a 44 block tile, culled beyond 22 blocks horizontally.
            float half = 22f;
            float limit = cosLimit(0.43633232f);   // 25°
            for (int id = 0; id < DUST; id++) {
                int o = id * 9;
                double ws = lp(DUST_P, o, 1.5f, 2.6f);
                double ph = DUST_P[o + 1] * TAU;
                // blown along a fixed heading ~20° off +x (cos 20°, sin 20°), with a slow sway
                double bx = DUST_P[o + 2] * DUST_TILE + GUST_X * ws * now + 0.8 * wave(0.05, ph);
                double bz = DUST_P[o + 3] * DUST_TILE + GUST_Z * ws * now + 0.8 * wave(0.04, ph + 1.1);
                // Only x and z wrap; height comes from the ground under the puff.
                float nx = wrap(bx, camX, DUST_TILE), nz = wrap(bz, camZ, DUST_TILE);
                float hh = nx * nx + nz * nz;
                if (hh > half * half) continue;

                float top = ground.top(Mth.floor(camX + nx), Mth.floor(camZ + nz));
                if (Float.isNaN(top)) continue;
                float puffR = lp(DUST_P, o + 4, 1.2f, 2.6f);
                // lifted by part of its radius so it sits on the ground rather than in it
                float ny = (float) (top - camY) + puffR * 0.45f;
                float nh = Mth.sqrt(hh + ny * ny);
                if (nh < 0.5f || !airSeen(nx, ny, nz, nh, limit)) continue;

                float rh = Mth.sqrt(hh);
                // a slow shimmer in brightness
                float glimmer = 0.7f + 0.3f * wave(lp(DUST_P, o + 6, 0.10f, 0.25f), DUST_P[o + 7] * TAU);
                float alpha = lp(DUST_P, o + 8, 0.07f, 0.13f)
                        * (1f - smooth((rh - half * 0.55f) / (half * 0.45f)))   // fades toward the edge of the range…
                        * smooth((nh - puffR * 0.6f) / (puffR * 1.2f))          // …and when close to the camera
                        * glimmer;
                // Camera-facing puff 1.6× wider than tall.
                puff(out, 1f, nx, ny, nz, leftX, leftY, leftZ, upX, upY, upZ,
                        puffR * 1.6f, puffR, 16, DUST_LOW, DUST_HIGH, alpha);
            }
        }

        /** Wind-driven desert grit: thin short streaks trailing behind each grain. */
        static void grit(SpiritSkyMesh.Sink out) {
            // 320 grains moving 3.5 to 6.5 blocks per unit along GUST.
            float half = 12f;
            float limit = cosLimit(0.13962634f);                            // 8°
            for (int id = 0; id < GRIT; id++) {
                int o = id * 9;
                double ws = lp(GRIT_P, o, 3.5f, 6.5f);              // whipped across the dunes hard
                double ph = GRIT_P[o + 3] * TAU;
                double bx = GRIT_P[o + 4] * GRIT_TILE + GUST_X * ws * now;          // along the wind, ~20°
                double bz = GRIT_P[o + 6] * GRIT_TILE + GUST_Z * ws * now;
                double by = GRIT_P[o + 5] * GRIT_TILE + 0.30 * wave(lp(GRIT_P, o + 1, 0.3f, 0.8f), ph);

                float nx = wrap(bx, camX, GRIT_TILE), ny = wrap(by, camY, GRIT_TILE), nz = wrap(bz, camZ, GRIT_TILE);
                float nh0 = nx * nx + ny * ny + nz * nz;
                if (nh0 > half * half || nh0 < 1f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                float streak = lp(GRIT_P, o + 7, 0.12f, 0.3f);
                float alpha = lp(GRIT_P, o + 8, 0.5f, 0.75f) * fade(nh, half, 1.2f);
                // Streak from the grain back along the wind, bright at the grain and zero at the
                // tail.
                line(out, nx, ny, nz, nx - GUST_X * streak, ny, nz - GUST_Z * streak,
                        lp(GRIT_P, o + 2, 0.02f, 0.035f), GRIT_COL, alpha, 0f);
            }
        }

        /**
         * Wind across the lands. Each streak is a THIN curve of points that races along the wind
         * and waves along its length, so it arrives as a kinked filament instead of a plank. Alpha
         * follows a sine along the streak so it feathers at both ends, and fades with range.
         */
        static void wind(SpiritSkyMesh.Sink out) {
            // 70 streaks racing 9 to 15 blocks per unit along FLOW, each appearing on a sin² cycle
            // of 1.6 to 3.2 units.
            float half = 15f;
            float limit = cosLimit(0.34906584f);   // 20°
            int nodes = 6;
            for (int id = 0; id < WIND; id++) {
                int o = id * 11;
                double ws = lp(WIND_P, o, 9f, 15f);              // storm wind, fast
                float ph = WIND_P[o + 3] * FTAU;
                double bx = WIND_P[o + 4] * WIND_TILE + FLOW_X * ws * now;
                double bz = WIND_P[o + 6] * WIND_TILE + FLOW_Z * ws * now;
                double by = WIND_P[o + 5] * WIND_TILE + 0.4 * wave(lp(WIND_P, o + 1, 0.05f, 0.12f), ph);

                float nx = wrap(bx, camX, WIND_TILE), ny = wrap(by, camY, WIND_TILE), nz = wrap(bz, camZ, WIND_TILE);
                float nh0 = nx * nx + ny * ny + nz * nz;
                // Near cull at 2 blocks (4 = 2²).
                if (nh0 > half * half || nh0 < 4f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                float su = (float) SpiritStrip.frac(now / lp(WIND_P, o + 7, 1.6f, 3.2f) + WIND_P[o + 8]);
                float env = Mth.sin((float) Math.PI * su);
                float alpha = 0.32f * env * env * fade(nh, half, 2.5f);
                if (alpha < 0.01f) continue;

                float len = lp(WIND_P, o + 9, 2f, 5f);
                float wid = lp(WIND_P, o + 10, 0.02f, 0.04f);
                // First node at the head, with its vertical wave value at u = 0.
                float prevX = nx, prevY = ny + 0.12f * Mth.sin(ph), prevZ = nz;
                float prevA = alpha * Mth.sin(0.37699112f);   // sin(0.12π)
                for (int k = 1; k < nodes; k++) {
                    float u = (float) k / (nodes - 1);
                    // Nodes trail back along -FLOW up to len blocks, waving through one period
                    // vertically.
                    float xx = nx - FLOW_X * len * u, zz = nz - FLOW_Z * len * u;
                    float yy = ny + 0.12f * Mth.sin(FTAU * u + ph);
                    // peaks mid-streak, so the ends fade into the air and the segments don't butt
                    float a = alpha * Mth.sin((float) Math.PI * (0.12f + 0.88f * u));
                    // Consecutive lines share end points and alphas, forming one continuous
                    // filament.
                    line(out, prevX, prevY, prevZ, xx, yy, zz, wid, WIND_COL, prevA, a);
                    prevX = xx; prevY = yy; prevZ = zz; prevA = a;
                }
            }
        }

        /**
         * Rune motes drifting upward with a gentle weave. Each is a pulsing halo, a body and a
         * core, plus two small satellite points along its spinning cross axis.
         */
        static void glyphs(SpiritSkyMesh.Sink out) {
            // 70 glyphs rising 0.15 to 0.35 blocks per unit.
            float half = 12f;
            float limit = cosLimit(0.13962634f);                            // 8°
            for (int id = 0; id < GLYPHS; id++) {
                int o = id * 11;
                double ph = GLYPH_P[o + 3] * TAU;
                double swirlRate = lp(GLYPH_P, o + 2, 0.05f, 0.12f);
                double wx = GLYPH_P[o + 4] * GLYPH_TILE + 0.35 * wave(swirlRate, ph);
                double wy = GLYPH_P[o + 5] * GLYPH_TILE + lp(GLYPH_P, o, 0.15f, 0.35f) * now;
                // the column weaves as it climbs
                double wz = GLYPH_P[o + 6] * GLYPH_TILE + 0.35 * wave(swirlRate * 0.8, ph + 2.3);
                float nx = wrap(wx, camX, GLYPH_TILE), ny = wrap(wy, camY, GLYPH_TILE), nz = wrap(wz, camZ, GLYPH_TILE);
                float nh0 = nx * nx + ny * ny + nz * nz;
                // Near cull at 1.2 blocks.
                if (nh0 > half * half || nh0 < 1.44f) continue;
                float nh = Mth.sqrt(nh0);
                if (!airSeen(nx, ny, nz, nh, limit)) continue;

                // the glyph brightens on a pulse, and turns in place so neighbouring motes don't
                // line up into a repeat pattern
                float pulse = 0.5f + 0.5f * wave(lp(GLYPH_P, o + 7, 0.3f, 0.8f), GLYPH_P[o + 8] * TAU);
                float alpha = fade(nh, half, 1.4f) * (0.35f + 0.65f * pulse);
                if (alpha < 0.01f) continue;

                float size = lp(GLYPH_P, o + 9, 0.035f, 0.06f) * (0.8f + 0.2f * pulse);
                // Spin turns at up to ±0.15 turns per unit of now.
                float spin = (float) (TAU * SpiritStrip.frac(lp(GLYPH_P, o + 1, -0.15f, 0.15f) * now + GLYPH_P[o + 10]));
                float cs = Mth.cos(spin), sn = Mth.sin(spin);
                // the glyph's axes: the camera's left/up turned by `spin`
                float tx = leftX * cs + upX * sn, ty = leftY * cs + upY * sn, tz = leftZ * cs + upZ * sn;
                float sx = upX * cs - leftX * sn, sy = upY * cs - leftY * sn, sz = upZ * cs - leftZ * sn;

                // halo, body and core, all centred on the mote
                spot(out, nx, ny, nz, size * 5f, 8, GLYPH_HALO, alpha * 0.12f);      // the bloom — round
                fan(out, 1f, nx, ny, nz, tx, ty, tz, sx, sy, sz,
                        size, size * 1.7f, 4, GLYPH_BODY, alpha * 0.8f);             // the body
                fan(out, 1f, nx, ny, nz, tx, ty, tz, sx, sy, sz, size * 0.45f, size * 0.80f, 4, GLYPH_CORE, alpha); // the core
                // two small points either side along the spin axis, brightest while the pulse is low
                float g = size * 2.8f, d = size * 0.35f;
                // Satellite alpha runs from 0.4 a at full pulse up to a at zero pulse.
                float retreat = alpha * (0.4f + 0.6f * (1f - pulse));
                fan(out, 1f, nx + g * sx, ny + g * sy, nz + g * sz, tx, ty, tz, sx, sy, sz, d, d, 4, GLYPH_CORE, retreat);
                fan(out, 1f, nx - g * sx, ny - g * sy, nz - g * sz, tx, ty, tz, sx, sy, sz, d, d, 4, GLYPH_CORE, retreat);
            }
        }

        /**
         * 40 shadow puffs in a 36 block tile (half * 2), drifting toward -X and -Z.
         */
        static void shadows(SpiritSkyMesh.Sink out) {
            float half = 18f;
            float lim = cosLimit(25f * ((float) Math.PI / 180f));
            for (int k = 0; k < SHADOWS; k++) {
                int o = k * 10;
                double speed = lp(SHADOW_P, o, 0.20f, 0.45f);
                double ph = SHADOW_P[o + 1] * Math.PI * 2.0;
                // Seeds spread over half * 2, the same size as the wrap tile, so they cover the
                // tile evenly.
                double x = SHADOW_P[o + 2] * (half * 2.0) - 0.8f * speed * now + 0.8 * wave(0.04, ph);
                double y = SHADOW_P[o + 3] * (half * 2.0) + 0.5 * wave(lp(SHADOW_P, o + 4, 0.03f, 0.07f), ph + 1.7);
                double z = SHADOW_P[o + 5] * (half * 2.0) - 0.6f * speed * now + 0.8 * wave(0.05, ph + 0.6);
                float dx = wrap(x, camX, half * 2f);
                float dy = wrap(y, camY, half * 2f);
                float dz = wrap(z, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                // Near cull at 1.5 blocks.
                if (r2 > half * half || r2 < 2.25f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                float rad = lp(SHADOW_P, o + 6, 0.8f, 1.6f);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                float u = (float) SpiritStrip.frac(now / lp(SHADOW_P, o + 7, 6f, 12f) + SHADOW_P[o + 8]);
                float env = Mth.sin((float) Math.PI * u);
                // Alpha also fades in as distance passes half the puff radius.
                float a = lp(SHADOW_P, o + 9, 0.18f, 0.32f) * env * env * fade(r, half, 1.5f)
                    * smooth((r - rad * 0.5f) / rad);
                if (a < 0.004f) {
                    continue;
                }
                // Tilt swings ±0.25 rad over the cycle; the puff axes are the camera axes turned
                // by it.
                float tilt = 0.25f * Mth.sin((float) ph + (float) (Math.PI * 2.0) * u);
                float cs = Mth.cos(tilt);
                float sn = Mth.sin(tilt);
                float rx = cs * leftX + sn * upX;
                float ry = cs * leftY + sn * upY;
                float rz = cs * leftZ + sn * upZ;
                float uxb = cs * upX - sn * leftX;
                float uyb = cs * upY - sn * leftY;
                float uzb = cs * upZ - sn * leftZ;
                // Wide flat puff: 2 radii across, 0.55 tall.
                puff(out, 1f, dx, dy, dz, rx, ry, rz, uxb, uyb, uzb, 2.0f * rad, 0.55f * rad, 16, SHADOW_LOW, SHADOW_HIGH, a);
            }
        }

        /**
         * 90 petals in a 26 block tile, falling 0.25 to 0.6 blocks per unit.
         */
        static void petals(SpiritSkyMesh.Sink out) {
            float half = 13f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < PETALS; k++) {
                int o = k * 12;
                double amp = lp(PETAL_P, o + 1, 0.4f, 1.0f);
                double f = lp(PETAL_P, o + 2, 0.12f, 0.3f);
                double ph = PETAL_P[o + 3] * Math.PI * 2.0;
                double x = PETAL_P[o + 4] * (half * 2.0) + 0.12 * now + amp * wave(f, ph);
                double y = PETAL_P[o + 5] * (half * 2.0) - lp(PETAL_P, o, 0.25f, 0.60f) * now;
                double z = PETAL_P[o + 6] * (half * 2.0) + 0.05 * now + amp * 0.6 * wave(f * 0.8, ph + 1.4);
                float dx = wrap(x, camX, half * 2f);
                float dy = wrap(y, camY, half * 2f);
                float dz = wrap(z, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                float spin = (float) (Math.PI * 2.0 * SpiritStrip.frac(lp(PETAL_P, o + 7, 0.20f, 0.60f) * now + PETAL_P[o + 8]));
                float flip = Math.abs(wave(lp(PETAL_P, o + 9, 0.3f, 0.9f), ph));
                float len = lp(PETAL_P, o + 10, 0.060f, 0.110f);
                float cs = Mth.cos(spin);
                float sn = Mth.sin(spin);
                float rx = cs * leftX + sn * upX;
                float ry = cs * leftY + sn * upY;
                float rz = cs * leftZ + sn * upZ;
                float sx = cs * upX - sn * leftX;
                float sy = cs * upY - sn * leftY;
                float sz = cs * upZ - sn * leftZ;
                float[] col = PETAL_COLS[Math.min(PETAL_COLS.length - 1, (int) (PETAL_P[o + 11] * PETAL_COLS.length))];
                // Petal width from 20% to 100% of 0.8 length as flip goes from 0 to 1.
                leaf(out, dx, dy, dz, rx, ry, rz, sx, sy, sz, len, len * 0.8f * (0.2f + 0.8f * flip), col,
                    0.90f * fade(r, half, 1.4f));
            }
        }

        /**
         * 70 glitter slots, each appearing at a new seeded spot every 1.5 to 3.5 units for 0.45
         * units.
         */
        static void glitter(SpiritSkyMesh.Sink out) {
            float half = 9f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < GLITTER; k++) {
                int o = k * 9;
                float per = lp(GLITTER_P, o, 1.5f, 3.5f);
                // Epoch computed directly, as in crackles, and fed to the seed so the position
                // changes with each flash.
                double cyc = now / per + GLITTER_P[o + 1];
                long g = (long) Math.floor(cyc);
                float u = (float) (cyc - g) * per;
                if (u > 0.45f) {
                    continue;
                }
                long q = seed(41714L, k, g);
                float dx = wrap(h01(q, 1L) * half * 2.0, camX, half * 2f);
                float dy = wrap(h01(q, 2L) * half * 2.0, camY, half * 2f);
                float dz = wrap(h01(q, 3L) * half * 2.0, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                // sin² flash over the 0.45 unit window.
                float f = Mth.sin((float) Math.PI * u / 0.45f);
                float a = f * f * fade(r, half, 1.2f) * lp(GLITTER_P, o + 2, 0.6f, 1.0f);
                if (a < 0.01f) {
                    continue;
                }
                float len = lp(GLITTER_P, o + 3, 0.08f, 0.16f) * (0.5f + 0.5f * f);
                float w = 0.014f;
                // Four rays along ±left and ±up, fading to zero at their tips, then a halo and a
                // core.
                line(out, dx, dy, dz, dx + leftX * len, dy + leftY * len, dz + leftZ * len, w, GLITTER_CORE, a, 0f);
                line(out, dx, dy, dz, dx - leftX * len, dy - leftY * len, dz - leftZ * len, w, GLITTER_CORE, a, 0f);
                line(out, dx, dy, dz, dx + upX * len, dy + upY * len, dz + upZ * len, w, GLITTER_CORE, a, 0f);
                line(out, dx, dy, dz, dx - upX * len, dy - upY * len, dz - upZ * len, w, GLITTER_CORE, a, 0f);
                spot(out, dx, dy, dz, len * 0.9f, 8, GLITTER_HALO, a * 0.20f);
                spot(out, dx, dy, dz, 0.015f, 8, GLITTER_CORE, a);
            }
        }

        /**
         * 160 flares rising 0.5 to 1.3 blocks per unit in a 28 block tile.
         */
        static void flares(SpiritSkyMesh.Sink out) {
            float half = 14f;
            float lim = cosLimit(10f * ((float) Math.PI / 180f));
            for (int k = 0; k < FLARES; k++) {
                int o = k * 11;
                double amp = lp(FLARE_P, o + 1, 0.25f, 0.8f);
                double f = lp(FLARE_P, o + 2, 0.15f, 0.4f);
                double ph = FLARE_P[o + 3] * Math.PI * 2.0;
                double x = FLARE_P[o + 4] * (half * 2.0) + 0.12 * now + amp * wave(f, ph);
                double y = FLARE_P[o + 5] * (half * 2.0) + lp(FLARE_P, o, 0.5f, 1.30f) * now;
                double z = FLARE_P[o + 6] * (half * 2.0) - 0.06 * now + amp * wave(f * 0.77, ph + 1.3);
                float dx = wrap(x, camX, half * 2f);
                float dy = wrap(y, camY, half * 2f);
                float dz = wrap(z, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 2.56f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                float per = lp(FLARE_P, o + 7, 2.6f, 5.5f);
                float u = (float) SpiritStrip.frac(now / per + FLARE_P[o + 8]);
                float env = Mth.sin((float) Math.PI * u);
                env *= env;
                float flicker = 0.75f + 0.25f * wave(lp(FLARE_P, o + 9, 2.0f, 5.0f), ph);
                float a = fade(r, half, 1.6f) * env * flicker;
                if (a < 0.01f) {
                    continue;
                }
                float core = lp(FLARE_P, o + 10, 0.022f, 0.040f);
                spot(out, dx, dy, dz, core * 5.0f, 8, FLARE_GLOW, a * 0.24f);
                spot(out, dx, dy, dz, core, 8, FLARE_CORE, a);
            }
        }

        // Places flake k; leaves its camera offset in fdx/fdy/fdz and its distance in fr.
        static boolean flake(int k, float half, float lim) {
            // Shared by flakes and flakeGlints so both place the same flake at the same spot;
            // results go to fdx, fdy, fdz and fr.
            int o = k * 11;
            double amp = lp(FLAKE_P, o + 1, 0.3f, 0.7f);
            double f = lp(FLAKE_P, o + 2, 0.10f, 0.25f);
            double ph = FLAKE_P[o + 3] * Math.PI * 2.0;
            double x = FLAKE_P[o + 4] * (half * 2.0) + 0.10 * now + amp * wave(f, ph);
            double y = FLAKE_P[o + 5] * (half * 2.0) - lp(FLAKE_P, o, 0.15f, 0.40f) * now;
            double z = FLAKE_P[o + 6] * (half * 2.0) + 0.04 * now + amp * 0.6 * wave(f * 0.8, ph + 1.9);
            fdx = wrap(x, camX, half * 2f);
            fdy = wrap(y, camY, half * 2f);
            fdz = wrap(z, camZ, half * 2f);
            float r2 = fdx * fdx + fdy * fdy + fdz * fdz;
            if (r2 > half * half || r2 < 1f) {
                return false;
            }
            fr = (float) Math.sqrt(r2);
            // Returns false when out of range or out of view; fr is left unchanged when the range
            // test fails.
            return airSeen(fdx, fdy, fdz, fr, lim);
        }

        /**
         * 140 steel flakes falling 0.15 to 0.40 blocks per unit, each spinning and flipping.
         */
        static void flakes(SpiritSkyMesh.Sink out) {
            float half = 11f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < FLAKES; k++) {
                if (!flake(k, half, lim)) {
                    continue;
                }
                int o = k * 11;
                float spin = (float) (Math.PI * 2.0 * SpiritStrip.frac(lp(FLAKE_P, o + 7, 0.20f, 0.70f) * now + FLAKE_P[o + 8]));
                float flip = Math.abs(wave(lp(FLAKE_P, o + 9, 0.3f, 0.9f), FLAKE_P[o + 3] * Math.PI * 2.0));
                float len = lp(FLAKE_P, o + 10, 0.050f, 0.090f);
                float cs = Mth.cos(spin);
                float sn = Mth.sin(spin);
                float rx = cs * leftX + sn * upX;
                float ry = cs * leftY + sn * upY;
                float rz = cs * leftZ + sn * upZ;
                float sx = cs * upX - sn * leftX;
                float sy = cs * upY - sn * leftY;
                float sz = cs * upZ - sn * leftZ;
                // Width from 15% to 100% of 0.6 length by flip.
                leaf(out, fdx, fdy, fdz, rx, ry, rz, sx, sy, sz, len, len * 0.6f * (0.15f + 0.85f * flip), FLAKE_COL,
                    0.85f * fade(fr, half, 1.2f));
            }
        }

        /**
         * Glints for the same flakes: a flash when a flake turns nearly flat.
         */
        static void flakeGlints(SpiritSkyMesh.Sink out) {
            float half = 11f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < FLAKES; k++) {
                if (!flake(k, half, lim)) {
                    continue;
                }
                int o = k * 11;
                float flip = Math.abs(wave(lp(FLAKE_P, o + 9, 0.3f, 0.9f), FLAKE_P[o + 3] * Math.PI * 2.0));
                // Only where flip is at least 0.9.
                if (flip < 0.90f) {
                    continue;
                }
                // f goes from 0 to 1 as flip goes from 0.9 to 1, and alpha is f². Example: flip
                // 0.95 gives f = 0.5 and a = 0.25 times the distance fade.
                float f = (flip - 0.90f) * 10f;
                float a = f * f * fade(fr, half, 1.2f);
                if (a < 0.01f) {
                    continue;
                }
                float len = 0.14f;
                // Two lines along the camera's left axis, bright at the centre and zero at both
                // tips.
                line(out, fdx - leftX * len, fdy - leftY * len, fdz - leftZ * len, fdx, fdy, fdz, 0.012f, FLAKE_HALO, 0f, a * 0.8f);
                line(out, fdx, fdy, fdz, fdx + leftX * len, fdy + leftY * len, fdz + leftZ * len, 0.012f, FLAKE_HALO, a * 0.8f, 0f);
                spot(out, fdx, fdy, fdz, 0.09f, 8, FLAKE_HALO, a * 0.25f);
                spot(out, fdx, fdy, fdz, 0.014f, 8, FLAKE_CORE, a);
            }
        }

        /**
         * 260 pieces of rubble falling 2.5 to 5 blocks per unit.
         */
        static void rubble(SpiritSkyMesh.Sink out) {
            float half = 12f;
            float lim = cosLimit(8f * ((float) Math.PI / 180f));
            for (int k = 0; k < RUBBLE; k++) {
                int o = k * 9;
                double amp = lp(RUBBLE_P, o + 1, 0.05f, 0.20f);
                double ph = RUBBLE_P[o + 3] * Math.PI * 2.0;
                float fall = lp(RUBBLE_P, o, 2.5f, 5.0f);
                double x = RUBBLE_P[o + 4] * (half * 2.0) + 0.08 * now + amp * wave(0.30, ph);
                double y = RUBBLE_P[o + 5] * (half * 2.0) - fall * now;
                double z = RUBBLE_P[o + 6] * (half * 2.0) + 0.04 * now + amp * wave(0.25, ph + 1.2);
                float dx = wrap(x, camX, half * 2f);
                float dy = wrap(y, camY, half * 2f);
                float dz = wrap(z, camZ, half * 2f);
                float r2 = dx * dx + dy * dy + dz * dz;
                if (r2 > half * half || r2 < 1f) {
                    continue;
                }
                float r = (float) Math.sqrt(r2);
                if (!airSeen(dx, dy, dz, r, lim)) {
                    continue;
                }
                float a = lp(RUBBLE_P, o + 8, 0.5f, 0.8f) * fade(r, half, 1.2f);
                // 8% of the rubble is drawn as round pebbles, the rest as upright streaks.
                boolean pebble = RUBBLE_P[o + 2] < 0.08f;
                if (pebble) {
                    float rad = lp(RUBBLE_P, o + 7, 0.030f, 0.050f);
                    spot(out, dx, dy, dz, rad, 8, PEBBLE_COL, a);
                } else {
                    // Streak length grows with fall speed; at 3.5 blocks per unit it is the base
                    // 0.08 to 0.2 blocks.
                    float len = lp(RUBBLE_P, o + 7, 0.080f, 0.200f) * fall / 3.5f;
                    // Line from the piece upward, bright at the piece and zero at the top, so the
                    // streak trails above the falling piece.
                    line(out, dx, dy, dz, dx, dy + len, dz, 0.025f, RUBBLE_COL, a, 0f);
                }
            }
        }

        /**
         * 90 fireflies wandering on sine paths in a 26 block tile; each lights for 0.7 to 1.3
         * units of a 2.5 to 5 unit cycle.
         */
        static void fireflies(SpiritSkyMesh.Sink out) {
            int count = FIREFLIES; float half = 13, cosLim = cosLimit(0.13962634F);
            for (int i = 0; i < count; i++) {
                int b = i * 11;
                double ph = FIREFLY_P[b + 3] * TAU;
                double f = lp(FIREFLY_P, b + 2, 0.05F, 0.14F);
                double dx = FIREFLY_P[b + 4] * 26 + lp(FIREFLY_P, b, -0.15F, 0.15F) * now + 0.8 * wave(f, ph);
                double dy = FIREFLY_P[b + 5] * 26 + 0.4 * wave(f * 1.4, ph + 2.2);
                double dz = FIREFLY_P[b + 6] * 26 + lp(FIREFLY_P, b + 1, -0.15F, 0.15F) * now + 0.8 * wave(f * 0.8, ph + 4.1);
                float period = lp(FIREFLY_P, b + 7, 2.5F, 5F), on = lp(FIREFLY_P, b + 8, 0.7F, 1.3F);
                // Blink time within its cycle, offset per firefly.
                float t = (float) SpiritStrip.frac(now / period + FIREFLY_P[b + 9]) * period;
                // Dark fireflies are skipped before the wrap and distance work.
                if (t >= on) continue;
                float rx = wrap(dx, camX, FIREFLY_TILE), ry = wrap(dy, camY, FIREFLY_TILE), rz = wrap(dz, camZ, FIREFLY_TILE);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 1 || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float glow = Mth.sin(FPI * t / on);
                // Sine blink times 1.6, capped at 1, so it holds full brightness for most of the
                // on time.
                float a = Math.min(1, glow * 1.6F) * fade((float) Math.sqrt(dist), half, 1.2F);
                if (a < 0.01F) continue;
                float s = lp(FIREFLY_P, b + 10, 0.025F, 0.04F);
                // Three nested spots at 7×, 2.5× and 1× the base size.
                spot(out, rx, ry, rz, s * 7, 8, FIREFLY_HALO, a * 0.16F);
                spot(out, rx, ry, rz, s * 2.5F, 8, FIREFLY_HALO, a * 0.4F);
                spot(out, rx, ry, rz, s, 8, FIREFLY_CORE, a);
            }
        }

        /** Toxic spore puffs that rise slowly and swell over their lifetime. */
        static void toxic(SpiritSkyMesh.Sink out) {
            // 34 toxic puffs rising 0.12 to 0.3 blocks per unit in a 36 block tile.
            int count = TOXIC; float half = 18, cosLim = cosLimit(0.43633232F);
            for (int i = 0; i < count; i++) {
                int b = i * 10;
                double ph = TOXIC_P[b + 1] * TAU;
                double dx = TOXIC_P[b + 2] * 36 + 0.12 * now + 0.6 * wave(0.04, ph);
                double dy = TOXIC_P[b + 3] * 36 + lp(TOXIC_P, b, 0.12F, 0.3F) * now;
                double dz = TOXIC_P[b + 5] * 36 + 0.05 * now + 0.6 * wave(0.05, ph + 0.6);
                float rx = wrap(dx, camX, TOXIC_TILE), ry = wrap(dy, camY, TOXIC_TILE), rz = wrap(dz, camZ, TOXIC_TILE);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 2.25F || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float u = (float) SpiritStrip.frac(now / lp(TOXIC_P, b + 7, 5F, 10F) + TOXIC_P[b + 8]);
                float env = Mth.sin(FPI * u);
                // Radius swells from 0.7 to 1.2 times its base over each 5 to 10 unit cycle.
                float r = lp(TOXIC_P, b + 6, 0.8F, 1.6F) * (0.7F + 0.5F * u);
                float am = lp(TOXIC_P, b + 9, 0.14F, 0.24F) * env * env * fade((float) Math.sqrt(dist), half, 1.5F);
                // Fades in as distance passes half the puff radius, so the camera does not sit
                // inside a bright puff.
                am *= smooth(((float) Math.sqrt(dist) - r * 0.5F) / r);
                if (am < 0.004F) continue;
                puff(out, 1, rx, ry, rz, leftX, leftY, leftZ, upX, upY, upZ, r * 1.2F, r, 16, TOXIC_LOW, TOXIC_HIGH, am);
            }
        }

        /**
         * Wind streaks: wavy lines drifting diagonally across the ground plane,
         * fading in and out.
         */
        static void gusts(SpiritSkyMesh.Sink out) {
            // 60 gusts at 5 to 9 blocks per unit along BLOW, five nodes each.
            int count = GUSTS; float half = 15, cosLim = cosLimit(0.34906584F);
            int nodes = 5;
            for (int i = 0; i < count; i++) {
                int b = i * 11;
                double spd = lp(GUST_P, b, 5F, 9F);
                float ph = GUST_P[b + 3] * FTAU;
                double dx = GUST_P[b + 4] * 30 + BLOW_X * spd * now, dz = GUST_P[b + 6] * 30 + BLOW_Z * spd * now;
                double dy = GUST_P[b + 5] * 30 + 0.3 * wave(lp(GUST_P, b + 1, 0.05F, 0.12F), ph);
                float rx = wrap(dx, camX, GUST_TILE), ry = wrap(dy, camY, GUST_TILE), rz = wrap(dz, camZ, GUST_TILE);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 4 || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float u = (float) SpiritStrip.frac(now / lp(GUST_P, b + 7, 1.8F, 3.4F) + GUST_P[b + 8]);
                float env = Mth.sin(FPI * u);
                float a = 0.30F * env * env * fade((float) Math.sqrt(dist), half, 2.5F);
                if (a < 0.01F) continue;
                float len = lp(GUST_P, b + 9, 1.5F, 3.5F), w = lp(GUST_P, b + 10, 0.05F, 0.1F);
                float px = rx, py = ry + 0.1F * Mth.sin(ph), pz = rz, pa = a * Mth.sin(0.37699112F);
                for (int n = 1; n < nodes; n++) {
                    float t = n / (float) (nodes - 1);
                    float cx = rx - BLOW_X * len * t, cz = rz - BLOW_Z * len * t;
                    // Vertical wave of 1.5 periods along the streak (9.42 rad).
                    float cy = ry + 0.1F * Mth.sin(9.424778F * t + ph);
                    float ca = a * Mth.sin(FPI * (0.12F + 0.88F * t));
                    line(out, px, py, pz, cx, cy, cz, w, GUST_COL, pa, ca);
                    px = cx; py = cy; pz = cz; pa = ca;
                }
            }
        }

        /** Short glowing spark streaks rising as they fly with the wind. */
        static void battleSparks(SpiritSkyMesh.Sink out) {
            // 50 sparks flying along BLOW at 4 to 7 blocks per unit while rising 0.4 to 1.2.
            int count = BATTLE_SPARKS; float half = 11, cosLim = cosLimit(0.17453292F);
            for (int i = 0; i < count; i++) {
                int b = i * 9;
                double spd = lp(BATTLE_SPARK_P, b, 4F, 7F);
                double dx = BATTLE_SPARK_P[b + 4] * 22 + BLOW_X * spd * now, dz = BATTLE_SPARK_P[b + 6] * 22 + BLOW_Z * spd * now;
                double dy = BATTLE_SPARK_P[b + 5] * 22 + lp(BATTLE_SPARK_P, b + 1, 0.4F, 1.2F) * now;
                float rx = wrap(dx, camX, BATTLE_SPARK_TILE), ry = wrap(dy, camY, BATTLE_SPARK_TILE), rz = wrap(dz, camZ, BATTLE_SPARK_TILE);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 2.56F || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float u = (float) SpiritStrip.frac(now / lp(BATTLE_SPARK_P, b + 7, 1.2F, 2.6F) + BATTLE_SPARK_P[b + 8]);
                // Fades in over the first 10% and out linearly to the end of each 1.2 to 2.6 unit
                // cycle.
                float a = smooth(u / 0.1F) * (1 - u) * fade((float) Math.sqrt(dist), half, 1.6F);
                if (a < 0.01F) continue;
                float len = 0.05F * (float) spd; // streak length scales with speed, not camera distance
                // Tail point behind the spark along -BLOW and 0.08 blocks lower.
                float bx = rx - BLOW_X * len, by = ry - 0.08F, bz = rz - BLOW_Z * len;
                line(out, bx, by, bz, rx, ry, rz, 0.05F, BATTLE_SPARK_GLOW, 0, a * 0.35F);
                line(out, bx, by, bz, rx, ry, rz, 0.016F, BATTLE_SPARK_CORE, 0, a);
                spot(out, rx, ry, rz, 0.07F, 8, BATTLE_SPARK_GLOW, a * 0.3F);
            }
        }

        /** Six-petalled tufts that wander on a slow path and spin gently. */
        static void fluff(SpiritSkyMesh.Sink out) {
            // 80 tufts drifting in a 24 block tile, six petal lines each.
            int count = FLUFF; float half = 12, cosLim = cosLimit(0.13962634F);
            for (int i = 0; i < count; i++) {
                int b = i * 11;
                double amp = lp(FLUFF_P, b + 1, 0.3F, 0.8F), f = lp(FLUFF_P, b + 2, 0.06F, 0.16F), ph = FLUFF_P[b + 3] * TAU;
                double dx = FLUFF_P[b + 4] * 24 + 0.25 * now + amp * wave(f, ph);
                double dy = FLUFF_P[b + 5] * 24 + lp(FLUFF_P, b, -0.08F, 0.06F) * now + 0.3 * wave(f * 1.3, ph + 1.1);
                double dz = FLUFF_P[b + 6] * 24 + 0.1 * now + amp * 0.6 * wave(f * 0.8, ph + 2.3);
                float rx = wrap(dx, camX, FLUFF_TILE), ry = wrap(dy, camY, FLUFF_TILE), rz = wrap(dz, camZ, FLUFF_TILE);
                float dist = rx * rx + ry * ry + rz * rz;
                if (dist > half * half || dist < 1 || !airSeen(rx, ry, rz, (float) Math.sqrt(dist), cosLim)) continue;
                float a = lp(FLUFF_P, b + 7, 0.6F, 0.9F) * fade((float) Math.sqrt(dist), half, 1.2F);
                if (a < 0.01F) continue;
                float r = lp(FLUFF_P, b + 8, 0.05F, 0.09F);
                float spin = (float) (TAU * SpiritStrip.frac(lp(FLUFF_P, b + 9, -0.1F, 0.1F) * now + FLUFF_P[b + 10]));
                for (int petal = 0; petal < 6; petal++) {
                    float p0 = spin + petal * FTAU / 6;
                    float qx = Mth.cos(p0), qy = Mth.sin(p0);
                    float wx = leftX * qx + upX * qy, wy = leftY * qx + upY * qy, wz = leftZ * qx + upZ * qy;
                    // Each petal runs from the centre at 0.8 a to its tip at 0.25 a.
                    line(out, rx, ry, rz, rx + wx * r, ry + wy * r, rz + wz * r, 0.008F, FLUFF_COL, a * 0.8F, a * 0.25F);
                }
                spot(out, rx, ry, rz, r * 0.9F, 8, FLUFF_COL, a * 0.18F); // soft halo over the petals
                spot(out, rx, ry, rz, 0.012F, 8, FLUFF_COL, a);
            }
        }

        /**
         * Thin ribbon from a to b, widened across the view direction so it faces
         * the camera, opaque along its centre and fading to zero at both edges.
         */
        static void line(SpiritSkyMesh.Sink out, float ax, float ay, float az, float bx, float by, float bz, float w, float[] c, float a0, float a1) {
            // Skipped when both ends are under the threshold or two quads would pass the budget.
            if (a0 < 0.004F && a1 < 0.004F || quads + 2 > CAP) return;
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            // The camera sits at the origin, so a + b points from the camera toward the segment's
            // middle.
            float px = ax + bx, py = ay + by, pz = az + bz;
            // Side vector = segment direction × view direction, perpendicular to both, so the
            // ribbon lies across the line of sight.
            float sx = dy * pz - dz * py, sy = dz * px - dx * pz, sz = dx * py - dy * px;
            float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // A segment pointing straight at the camera has no sideways direction and is skipped.
            if (len < 1.0E-6F) return;
            // Scaled so each edge lies 0.5 w from the centre line, making the ribbon w wide.
            float k = 0.5F * w / len; sx *= k; sy *= k; sz *= k;
            // Two quads per line: centre to the -side edge, then centre to the +side edge, with a0
            // and a1 on the centre line and zero on the edges.
            put(out, 1, ax - sx, ay - sy, az - sz, c[0], c[1], c[2], 0);
            put(out, 1, ax, ay, az, c[0], c[1], c[2], a0);
            put(out, 1, bx, by, bz, c[0], c[1], c[2], a1);
            put(out, 1, bx - sx, by - sy, bz - sz, c[0], c[1], c[2], 0);
            put(out, 1, ax, ay, az, c[0], c[1], c[2], a0);
            put(out, 1, ax + sx, ay + sy, az + sz, c[0], c[1], c[2], 0);
            put(out, 1, bx + sx, by + sy, bz + sz, c[0], c[1], c[2], 0);
            put(out, 1, bx, by, bz, c[0], c[1], c[2], a1);
            quads += 2;
        }

        /** One tapered leaf as 3 quads; LEAF_U and LEAF_W are its length and half-width taper templates. */
        static final float[] LEAF_U = {-1, -0.40F, 0.35F, 1}, LEAF_W = {0, 0.90F, 0.80F, 0};
        /**
         * The blade runs along a for len and across s for wid, centred on (x, y, z), at one alpha
         * a throughout.
         */
        static void leaf(SpiritSkyMesh.Sink out, float x, float y, float z, float ax, float ay, float az, float sx, float sy, float sz, float len, float wid, float[] c, float a) {
            if (a < 0.004F || quads + 3 > CAP) return;
            float h = 0.5F * len, hw = 0.5F * wid;
            for (int q = 0; q < 3; q++) {
                // Quad q spans template points q and q + 1. Example: len 0.12 puts the cross
                // sections at -0.06, -0.024, 0.021 and 0.06 along a, with half-widths of 0, 0.45,
                // 0.40 and 0 times wid.
                float u0 = LEAF_U[q] * h, u1 = LEAF_U[q + 1] * h, w0 = LEAF_W[q] * hw, w1 = LEAF_W[q + 1] * hw;
                float ax0 = ax * u0, ay0 = ay * u0, az0 = az * u0, ax1 = ax * u1, ay1 = ay * u1, az1 = az * u1;
                put(out, 1, x + ax0 - sx * w0, y + ay0 - sy * w0, z + az0 - sz * w0, c[0], c[1], c[2], a);
                put(out, 1, x + ax0 + sx * w0, y + ay0 + sy * w0, z + az0 + sz * w0, c[0], c[1], c[2], a);
                put(out, 1, x + ax1 + sx * w1, y + ay1 + sy * w1, z + az1 + sz * w1, c[0], c[1], c[2], a);
                put(out, 1, x + ax1 - sx * w1, y + ay1 - sy * w1, z + az1 - sz * w1, c[0], c[1], c[2], a);
            }
            quads += 3;
        }
    }
}
