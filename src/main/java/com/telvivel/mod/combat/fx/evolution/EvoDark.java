/*
 * Draws a dark-themed evolution effect around one body in three phases (idle, build and reveal),
 * with `render` drawing glow, motes and arcs and `renderSolid` drawing the opaque ink blots, floor
 * disc and shadow sheets. Each entry point first runs `frame`, which rewrites every static field
 * from the context and camera: body size, a flash point, timing envelopes from build time, and
 * (through `measure`) the body spheres and 48 surface anchors with their coverage. The phase
 * methods then only read that shared state. Path helpers work in pairs through static scratch
 * fields: `infall` before `streak`, `tatter` before `tatterAt`, `outward` before `outAt`, and
 * `hidePoint` inside `plasma`, so each setup call must come before the path sampling that uses it.
 */
package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.world.phys.Vec3;

/**
 * Dark evolution effect. Light / Solid dispatch for the idle, build and
 * reveal phases.
 *
 * Build: an ink front sweeps outward over the body spheres, blotting each one
 * out from the camera side, with a lavender flare riding the front. Shadow
 * motes fall in from the aura edge, and plasma arcs run between covered
 * anchors once the rays start.
 *
 * Reveal: the blots clear sphere by sphere and the ink vents as tatters of
 * shadow, trailed by ash; white motes burst back out from the anchors.
 */
public final class EvoDark {

    /**
     * Opaque ARGB palette shared by both passes; the -1 passed to mix and puff elsewhere is opaque
     * white in the same format.
     */
    private static final int INK = 0xFF07040C;
    private static final int PITCH = 0xFF120A1C;
    private static final int MURK = 0xFF2A1640;
    private static final int CORONA = 0xFF9050F0;
    private static final int CORONA_HOT = 0xFFC9A2FF;
    private static final int VIOLET = 0xFF6E2BD9;
    private static final int DEEP_V = 0xFF3C1178;
    private static final int PALE_V = 0xFFE6D2FF;
    private static final int MAGENTA_V = 0xFFD04CFF;
    private static final int SPARK = 0xFFF6EEFF;

    /**
     * Number of surface anchor points scattered over the body; every a-prefixed array below is
     * indexed by anchor.
     */
    private static final int ANCHORS = 48;
    /**
     * Sphere count of the stacked fallback column; the height-to-index mapping at the end of frame
     * rounds into 0..8, so it assumes exactly nine.
     */
    private static final int FALLBACK = 9;

    /**
     * Cap on spheres read from the body shape, and the size of every per-sphere array.
     */
    private static final int MAX_SPHERES = 96;
    /**
     * Pool sizes: idle motes, build infall motes, plasma arcs and reveal return motes; each loop
     * runs over a fixed slot count.
     */
    private static final int IDLE_MOTES = 6;
    private static final int INFALL = 44;
    private static final int PLASMA = 10;
    private static final int RETURNED = 30;

    /**
     * Multiple of a sphere's radius at which its ink lens and front flare sit toward the camera,
     * so both stay in front of the sphere surface.
     */
    private static final double BLOT_OUT = 1.28;
    /**
     * Infall phase runs 0..1.25; streak clamps to 1, so each mote rests at its anchor for the last
     * fifth of its cycle.
     */
    private static final double LAP = 1.25;

    // ---------- frame ----------
    private static long id;
    /**
     * Body metrics set by frame: h height, r radius (at least 0.3 h), sz overall effect scale,
     * bx/bz footprint centre, floorY just above the feet, midY the body centre height.
     */
    private static double h;
    private static double r;
    private static double sz;
    private static double bx;
    private static double bz;
    private static double feetY;
    private static double floorY;
    private static double midY;
    /**
     * Flash point between the body centre and the camera, at most r out from the centre.
     */
    private static double sx;
    private static double sy;
    private static double sz2;
    /**
     * Secondary style: when dual is set, sc and sa tint some coronas and ash motes.
     */
    private static boolean dual;
    private static int sc;
    private static int sa;

    /**
     * Envelopes derived from build time t; outside BUILD, t is 0, so all of them take their t = 0
     * values there.
     */
    private static double t;
    private static double progress;
    private static double beatI;
    private static double accent;
    private static double step;
    private static double post;
    private static double fade;
    private static double rays;
    private static double glow;
    private static double fill;
    private static double wrench;
    private static double glint;
    /**
     * exact is true when the body shape gave at least three finite spheres; n is the live sphere
     * count and topI the sphere whose top is highest.
     */
    private static boolean exact;
    private static int n;
    private static int topI;

    /**
     * Per-sphere data: centre, radius, key (normalised distance from the body centre, i.e. ink
     * arrival order), unit direction toward the camera, near-camera fade, ink coverage and front
     * heat.
     */
    private static final double[] bsx = new double[MAX_SPHERES];
    private static final double[] bsy = new double[MAX_SPHERES];
    private static final double[] bsz = new double[MAX_SPHERES];
    private static final double[] brd = new double[MAX_SPHERES];
    private static final double[] key = new double[MAX_SPHERES];
    private static final double[] vx = new double[MAX_SPHERES];
    private static final double[] vy = new double[MAX_SPHERES];
    private static final double[] vz = new double[MAX_SPHERES];
    private static final double[] near = new double[MAX_SPHERES];
    private static final double[] cov = new double[MAX_SPHERES];
    private static final double[] hot = new double[MAX_SPHERES];

    /**
     * Per-anchor data: surface point, surface normal, raw unit direction, exposure, coverage
     * copied from the nearest sphere, arc radius and owning sphere index.
     */
    private static final double[] ax = new double[ANCHORS];
    private static final double[] ay = new double[ANCHORS];
    private static final double[] az = new double[ANCHORS];
    private static final double[] anx = new double[ANCHORS];
    private static final double[] any = new double[ANCHORS];
    private static final double[] anz = new double[ANCHORS];
    private static final double[] axx = new double[ANCHORS];
    private static final double[] axy = new double[ANCHORS];
    private static final double[] axz = new double[ANCHORS];
    private static final double[] expo = new double[ANCHORS];
    private static final double[] acov = new double[ANCHORS];
    private static final double[] arad = new double[ANCHORS];
    private static final int[] asi = new int[ANCHORS];

    /**
     * Scratch shared between setup and path helpers; in infall ox..oz is a start point, but in
     * outward it is a unit launch direction.
     */
    private static double ox;
    private static double oy;
    private static double oz;
    private static double anchx;
    private static double anchy;
    private static double anchz;
    private static double ux;
    private static double uz;
    private static double bend;
    private static double qux;
    private static double quy;
    private static double quz;
    private static double faux;
    private static double fauy;
    private static double fauz;
    private static double fnux;
    private static double fnuy;
    private static double fnuz;
    private static double tpx;
    private static double tpz;
    private static double tox;
    private static double toy;
    private static double toz;
    private static double rux;
    private static double ruy;
    private static double ruz;
    private static double rsp;
    private static double rph;

    /**
     * Static-only class; no instances.
     */
    private EvoDark() {
    }

    // =========================================================================
    public static void render(EvoCtx ctx) {
        frame(ctx);
        switch (ctx.phase) {
            case IDLE -> idleLight(ctx, 1.0);
            case BUILD -> buildLight(ctx);
            case REVEAL -> revealLight(ctx);
            default -> {
            }
        }
    }

    /**
     * Solid pass with the same ordering rule as render.
     */
    public static void renderSolid(EvoCtx ctx) {
        frame(ctx);
        switch (ctx.phase) {
            case IDLE -> idleMatter(ctx, 1.0);
            case BUILD -> buildMatter(ctx);
            case REVEAL -> revealMatter(ctx);
            default -> {
            }
        }
    }

    // =========================================================================
    // Idle — the shadow resting around you.
    private static void idleLight(EvoCtx ctx, double state) {
        // When arriving, the idle look ramps in over the first second of ctx.t.
        double gate = (ctx.arriving ? EvoShared.smooth(ctx.t / 1.0) : 1.0) * state;
        // Skipping here avoids all draw calls once the look is invisible.
        if (gate <= 0.003) {
            return;
        }
        // Local pulse in 0..1 that shadows the glow field; period 2π/3 seconds.
        double glow = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
        EvoShared.floorDisc(bx, floorY, bz, r * 1.6 + h * 0.3, 32, CORONA, DEEP_V, (0.14 + 0.06 * glow) * gate);

        // A coverK of -0.10 gives a corona radius factor of 1.30 - 0.075 = 1.225.
        double a = (0.05 + 0.04 * glow) * gate;
        for (int i = 0; i < n; i++) {
            corona(i, -0.10, 0, a, CORONA, 6);
        }

        // The odd mote of shadow sliding in from the aura rim.
        double reach = h * 1.6 + r * 1.2;
        // Each mote loops with its own period (2.0 to 2.8 s) and phase; the cycle number feeds the
        // seed s, so each new cycle picks a fresh anchor and direction.
        for (int m = 0; m < IDLE_MOTES; m++) {
            double period = 2.0 + 0.8 * EvoShared.hash(id, 7200 + m);
            double cyc = EvoShared.fsec / period + EvoShared.hash(id, 7210 + m);
            double f = EvoShared.frac(cyc);
            long s = (long) Math.floor(cyc) * 13L + id;
            // min keeps the index at 47 or below if the hash ever reaches 1.
            int k = Math.min(ANCHORS - 1, (int) (ANCHORS * EvoShared.hash(s, 7220 + m)));
            // The bell fades the mote in and out over its cycle; expo silences motes bound for
            // hidden anchors.
            double a2 = 0.7 * EvoShared.bell(f, 0.0, 0.2, 0.95) * expo[k] * gate;
            if (a2 <= 0.003) {
                continue;
            }
            infall(k, s, reach);
            streak(4, f, 0.05, a2);
        }
    }

    // A dark disc under the feet.
    private static void idleMatter(EvoCtx ctx, double state) {
        // Unlike idleLight there is no early-out; a zero gate simply draws at zero alpha.
        double gate = (ctx.arriving ? EvoShared.smooth(ctx.t / 1.0) : 1.0) * state;
        EvoShared.floorDisc(bx, floorY + 0.01, bz, r * 1.3 + h * 0.25, 32, INK, PITCH, 0.40 * gate);
    }

    // =========================================================================
    // Build — the collapse. The ink front sweeps outward over the body spheres,
    // a lavender flare riding its edge.
    private static void buildLight(EvoCtx ctx) {
        // For the first 0.25 s of the build, the idle look fades from state 1 to 0.
        if (t < 0.25) {
            idleLight(ctx, 1.0 - EvoShared.smooth(t / 0.25));     // intro: rest fades into the build
        }

        // Floor glow widens as the front spreads.
        EvoShared.floorDisc(bx, floorY, bz, (r * 1.6 + h * 0.3) * (1.0 + 0.4 * fill), 40, CORONA, DEEP_V,
                (0.18 + 0.12 * accent) * post);

        // Worked example: progress 0.5, rays 1, fade 0 gives coverK 0.90, a corona radius factor
        // of 1.30 + 0.675 = 1.975.
        double coverK = 0.55 + 0.30 * progress + 0.20 * rays;
        coverK *= 1.0 - 0.30 * fade;
        double coverA = (0.16 + 0.22 * progress + 0.22 * accent + 0.10 * rays) * post;
        coverA *= 1.0 + wrench;                              // wrench spikes brighten the coronas
        // Colour drifts toward white as the final fade and the wrench spikes rise.
        int coverC = EvoShared.mix(CORONA_HOT, -1, 0.6 * fade + 0.4 * wrench);
        for (int i = 0; i < n; i++) {
            corona(i, coverK, beatI, coverA * cov[i], coverC, 8);
        }

        // The flare along the moving ink front.
        int flareC = EvoShared.mix(MAGENTA_V, SPARK, 0.35 * accent);
        for (int i = 0; i < n; i++) {
            // hot is large only for spheres near the ink front, so most spheres skip the flare.
            if (hot[i] <= 0.02) {
                continue;
            }
            // Same offset as the blot lens, so the flare rims the lens as it forms.
            double ro = BLOT_OUT * brd[i];
            double fx = bsx[i] + vx[i] * ro;
            double fy = bsy[i] + vy[i] * ro;
            double fz = bsz[i] + vz[i] * ro;
            EvoShared.puff(fx, fy, fz, brd[i] * (1.15 + 0.25 * beatI), flareC, CORONA, 0.75 * hot[i] * post * near[i], 10);
        }

        // Shadow motes fall in from the aura edge; their count grows over the
        // build and jumps with the collapse.
        double rate = 8.0 + 26.0 * EvoShared.smooth((t - 0.9) / 2.5) + 10.0 * fade;
        double fastK = EvoShared.ramp(t, 0.45, 1.5);
        double infallAge = LAP;
        double reach = h * 2.6 + r * 2.2;
        for (int sk = 0; sk < INFALL; sk++) {
            // on falls as sk rises, so the first fully off slot ends the loop; the fractional slot
            // fades in the next mote.
            double on = EvoShared.clamp(rate - sk, 0.0, 1.0);
            if (on <= 0.0) {
                break;
            }
            // Cycle position: per-mote offset, plus fastK at a per-mote rate of 0.6 to 1.1, plus
            // glint, which makes every mote skip ahead together on beats 10 to 12.
            double cyc = EvoShared.hash(id, 7300 + sk) + (0.6 + 0.5 * EvoShared.hash(id, 7310 + sk)) * fastK + glint;
            // f2 spans 0..LAP; the cycle number below reseeds the anchor choice each lap.
            double f2 = EvoShared.frac(cyc) * infallAge;
            long s2 = (long) Math.floor(cyc) * 19L + id;
            int k2 = Math.min(ANCHORS - 1, (int) (ANCHORS * EvoShared.hash(s2, 7320 + sk)));
            // Motes landing on a patch the ink has not reached fade out on arrival.
            double live = 1.0 - (1.0 - acov[k2]) * EvoShared.smooth((Math.min(1.0, f2) - 0.85) / 0.15);
            // Fades in over the first 0.12 of the path, shimmers slightly, and is scaled by
            // exposure, arrival liveness and the slot's on weight.
            double a2 = 0.85 * EvoShared.smooth(f2 / 0.12) * post * expo[k2]
                    * (0.8 + 0.2 * Math.sin(13.0 * EvoShared.fsec + sk)) * live * on;
            if (a2 <= 0.003) {
                continue;
            }
            infall(k2, s2, reach);
            streak(6, f2, 0.05, a2);
        }

        // Plasma arcs between covered anchors once the rays start.
        for (int pk = 0; pk < PLASMA; pk++) {
            // Cycles only advance once t passes 3.15, when the rays begin; each arc lasts 1.3 to
            // 1.9 s.
            double dur = 1.3 + 0.6 * EvoShared.hash(id, 7400 + pk);
            double cyc = EvoShared.hash(id, 7410 + pk) + Math.max(0.0, t - 3.15) / dur;
            double f3 = EvoShared.frac(cyc);
            int k3 = Math.min(ANCHORS - 1,
                    (int) (ANCHORS * EvoShared.hash((long) Math.floor(cyc) * 37L + id, 7420 + pk)));
            // Arcs need anchor coverage above 0.4 (full by 0.6), grow with rays and die away in
            // the final fade.
            double a3 = 0.8 * EvoShared.bell(f3, 0.0, 0.35, 1.0) * rays * (1.0 - fade) * expo[k3]
                    * EvoShared.smooth((acov[k3] - 0.40) / 0.20);
            if (a3 > 0.003) {
                plasma(k3, f3, a3);
            }
        }

        // Opening flash between the body and the camera.
        double seedIn = EvoShared.easeOut(t / 0.3);
        EvoShared.puff(sx, sy, sz2, sz * (0.25 + 0.5 * seedIn), MAGENTA_V, VIOLET,
                0.7 * (1.0 - EvoShared.smooth(t / 0.45)) * EvoShared.smooth(t / 0.03), 20);
    }

    /**
     * Solid build: the idle disc crossfades out, a widening ink disc appears, and each sphere's
     * blot follows its coverage.
     */
    private static void buildMatter(EvoCtx ctx) {
        if (t < 0.25) {
            idleMatter(ctx, 1.0 - EvoShared.smooth(t / 0.25));
        }
        EvoShared.floorDisc(bx, floorY + 0.01, bz, (r * 1.3 + h * 0.25) * (1.0 + 0.4 * fill), 40, INK, PITCH,
                0.55 * post * (1.0 - 0.3 * fade));
        // Near the end (glow rising from t 6 to 7), blots thin out and shift from INK toward MURK,
        // and wrench spikes add more MURK.
        double a = (1.0 - 0.22 * glow) * post;
        int c = EvoShared.mix(INK, MURK, 0.5 * glow + 0.3 * wrench);
        for (int i = 0; i < n; i++) {
            blot(i, cov[i], a, c);
        }
    }

    /**
     * Full-size blot; the reveal uses the sized overload to shrink blots away.
     */
    private static void blot(int i, double c, double a, int col) {
        blot(i, c, a, col, 1.0);
    }

    private static void blot(int i, double c, double a, int col, double size) {
        // Combined alpha of the blot; nothing is drawn for no coverage or for spheres too near the
        // camera.
        double k = a * c * near[i];
        if (k <= 0.003 || c <= 0.0) {
            return;
        }
        // The camera-side ink lens, pushed out past the sphere toward the camera.
        double off = BLOT_OUT * brd[i];
        double cx = bsx[i] + vx[i] * off;
        double cy = bsy[i] + vy[i] * off;
        double cz = bsz[i] + vz[i] * off;
        // Radius grows from 0.3 to 1.0 of 1.3 × sphere radius with coverage; c 0.5 gives 1.3 ×
        // 0.65 = 0.845 radii.
        double rad = 1.3 * brd[i] * (0.3 + 0.7 * c) * (1.0 + 0.04 * beatI) * size;
        // The disc normal is the sphere's camera direction, so the lens faces the viewer.
        EvoShared.disc(new Vec3(cx, cy, cz), new Vec3(vx[i], vy[i], vz[i]), rad, 12, col, PITCH, 0.93 * k, 0.86 * k);
    }

    // A soft glow puff around one body sphere, faded out when the camera is
    // close to it.
    private static void corona(int i, double coverK, double beat2, double a, int core, int sides) {
        if (a <= 0.003) {
            return;
        }
        int tint = dual && (i % 3 == 2) ? EvoShared.mix(core, sc, 0.35) : core;
        double dx = bsx[i] - EvoShared.cam.x;
        double dy = bsy[i] - EvoShared.cam.y;
        double dz = bsz[i] - EvoShared.cam.z;
        // nr is 0 when the camera is within 0.6 radii + 0.2 of the centre, and ramps to full over
        // a further 0.8.
        double nr = EvoShared.smooth((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.6 * brd[i] - 0.2) / 0.8);
        EvoShared.puff(bsx[i], bsy[i], bsz[i], brd[i] * (1.30 + 0.75 * coverK) * (1.0 + 0.12 * beat2),
                tint, VIOLET, a * nr, sides);
    }

    /**
     * Three-point tapered line of total length 2 × len: transparent PALE_V tips and a white centre
     * at alpha a.
     */
    private static void crossArm(double x, double y, double z, double jx, double jy, double jz, double len, double a) {
        EvoShared.Strand st = EvoShared.strand(3);
        st.set(0, x - jx * len, y - jy * len, z - jz * len, 0.01 * sz, PALE_V, 0.0);
        st.set(1, x, y, z, 0.07 * sz, -1, a);
        st.set(2, x + jx * len, y + jy * len, z + jz * len, 0.01 * sz, PALE_V, 0.0);
        EvoShared.soft(st);
    }

    /**
     * Sets the start point (on a sphere of radius reach around the body centre), the target
     * (anchor k lifted 0.05 along its normal), the sideways axis and the bow size for streak.
     */
    private static void infall(int k, long s, double reach) {
        // Fall in along a downward-biased sphere direction.
        double jy = EvoShared.lerp(Math.max(-0.55, -0.4 * h / reach), 0.55, EvoShared.hash(s, 1));
        double jaz = Math.PI * 2.0 * EvoShared.hash(s, 2);
        double jr = Math.sqrt(Math.max(0.0, 1.0 - jy * jy));
        double nx = Math.cos(jaz) * jr;
        double nz = Math.sin(jaz) * jr;
        ox = bx + nx * reach;
        oy = feetY + h * 0.5 + jy * reach;
        oz = bz + nz * reach;

        anchx = ax[k] + anx[k] * 0.05;
        anchy = ay[k] + any[k] * 0.05;
        anchz = az[k] + anz[k] * 0.05;

        double fl = Math.sqrt(nx * nx + nz * nz);
        // Horizontal axis perpendicular to the start direction, falling back to +x when the start
        // is straight above or below.
        ux = fl < 1e-4 ? 1.0 : -nz / fl;
        uz = fl < 1e-4 ? 0.0 : nx / fl;
        bend = 0.35 * reach;
    }

    /**
     * m points, each trailing the head by back in path phase; m must be at least 2 for u.
     */
    private static void streak(int m, double f, double back, double a) {
        EvoShared.Strand st = EvoShared.strand(m);
        double edge = 1.0;
        for (int j = 0; j < m; j++) {
            double f2 = EvoShared.clamp01(f - j * back);
            // The 1.6 power makes motes start slowly and speed up into the anchor.
            double e = Math.pow(f2, 1.6);
            // The sideways bow is zero at both ends and peaks early in the path.
            double br = bend * Math.sin(Math.PI * f2) * (1.0 - f2);
            double pxx = EvoShared.lerp(ox, anchx, e) + ux * br;
            double pyy = EvoShared.lerp(oy, anchy, e);
            double pzz = EvoShared.lerp(oz, anchz, e) + uz * br;
            if (j == 0) {
                // The head's distance to the camera fades the whole strand.
                edge = nearOf(pxx, pyy, pzz);
            }
            double u = j / (double) (m - 1);
            // Spark-white head fading to deep violet at the tail.
            int col = u < 0.3333333333333333 ? EvoShared.mix(SPARK, PALE_V, 3.0 * u)
                    : u < 0.6666666666666666 ? EvoShared.mix(PALE_V, CORONA, 3.0 * u - 1.0)
                    : EvoShared.mix(CORONA, DEEP_V, 3.0 * u - 2.0);
            st.set(j, pxx, pyy, pzz, sz * EvoShared.lerp(0.05, 0.012, u), col, a * Math.pow(1.0 - u, 0.9));
        }
        if (edge < 1.0) {
            for (int j = 0; j < m; j++) {
                // Strand alphas are floats, hence the cast.
                st.a[j] *= (float) edge;
            }
        }
        EvoShared.soft(st);
    }

    /**
     * Draws one arc from anchor k to a second surface point reached by tilting the anchor's raw
     * direction sideways by angle phi.
     */
    private static void plasma(int k, double f, double a) {
        double fx = ax[k], fy = ay[k], fz = az[k];
        double px = anx[k], py = any[k], pz = anz[k];
        double tx = axx[k], ty = axy[k], tz = axz[k];
        // Tilt the anchor direction sideways to pick the arc's far end.
        double uu = Math.sqrt(tz * tz + tx * tx);
        double bxx = uu < 1e-4 ? 1.0 : -tz / uu;
        double bzz = uu < 1e-4 ? 0.0 : tx / uu;
        double span = 0.3 * h + 0.2 * r;
        // Fallback example: h 1.8 and r 0.4 give span 0.62 and rr 0.69, so phi ≈ 0.90 rad, inside
        // the 0.3..1.2 clamp.
        double rr = exact ? arad[k] : 0.6 * r + 0.25 * h;
        double phi = EvoShared.clamp(span / Math.max(1e-3, rr), 0.3, 1.2);
        double cph = Math.cos(phi), sph = Math.sin(phi);
        // The tilt only mixes in a horizontal axis, so the vertical part just shrinks by cos phi.
        double ex = tx * cph + bxx * sph;
        double ey = ty * cph;
        double ez = tz * cph + bzz * sph;

        // Writes the far endpoint to tox..toz and its surface normal to rux..ruz.
        hidePoint(k, ex, ey, ez);
        // Lift the endpoints 4 cm out of the surface so the arc springs from
        // it rather than through it.
        double hx = fx + px * 0.04, hy = fy + py * 0.04, hz = fz + pz * 0.04;
        double qxx = tox + rux * 0.04, qyy = toy + ruy * 0.04, qzz = toz + ruz * 0.04;
        // Bow the arc along the mean of the two surface normals.
        double vx2 = qxx - hx, vy2 = qyy - hy, vz2 = qzz - hz;
        double chord = Math.sqrt(vx2 * vx2 + vy2 * vy2 + vz2 * vz2);
        // When the two normals cancel, the start normal alone sets the bow direction.
        double nx2 = px + rux, ny2 = py + ruy, nz2 = pz + ruz;
        double nl = Math.sqrt(nx2 * nx2 + ny2 * ny2 + nz2 * nz2);
        if (nl < 1e-6) {
            nx2 = px;
            ny2 = py;
            nz2 = pz;
        } else {
            nx2 /= nl;
            ny2 /= nl;
            nz2 /= nl;
        }
        // Bow height rises and falls with f, is capped at 1.2 × chord so short arcs stay flat, and
        // varies 0.8 to 1.2 per anchor.
        double arc = Math.min(0.22 * h + 0.25 * r, 1.2 * chord) * Math.sin(Math.PI * f)
                * (0.8 + 0.4 * EvoShared.hash(id, 7150 + k));
        double dx = hx - EvoShared.cam.x, dy = hy - EvoShared.cam.y, dz = hz - EvoShared.cam.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double near2 = EvoShared.smooth((d - 0.30) / 0.80);
        EvoShared.Strand body = EvoShared.strand(7);
        for (int m = 0; m < 7; m++) {
            double u = m / 6.0;
            double b = arc * Math.sin(Math.PI * u);
            body.set(m, EvoShared.lerp(hx, qxx, u) + nx2 * b, EvoShared.lerp(hy, qyy, u) + ny2 * b,
                    EvoShared.lerp(hz, qzz, u) + nz2 * b, 0.09 * sz, CORONA, 0.35 * a * near2);
        }
        // The second pass reuses the same seven positions with a thinner, brighter core style.
        EvoShared.soft(body);
        for (int m = 0; m < 7; m++) {
            body.look(m, 0.035 * sz, CORONA_HOT, 0.8 * a * near2);
        }
        EvoShared.soft(body);
    }

    /**
     * Direction must be nonzero; it is normalised before use.
     */
    private static void hidePoint(int k, double dx, double dy, double dz) {
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double ex = dx / l;
        double ey = dy / l;
        double ez = dz / l;
        if (exact) {
            int j = asi[k];
            double rad = brd[j];
            // Exact bodies: the point on the anchor's own sphere, with the radial direction as
            // normal.
            tox = bsx[j] + ex * rad;
            toy = bsy[j] + ey * rad;
            toz = bsz[j] + ez * rad;
            rux = ex;
            ruy = ey;
            ruz = ez;
        } else {
            // Fallback: a point on an ellipsoid with semi-axes 0.92 r and 0.5 h around half
            // height; its normal is the normalised gradient direction e/a.
            double aa = 0.92 * r;
            double bb = 0.5 * h;
            tox = bx + ex * aa;
            toy = feetY + 0.5 * h + ey * bb;
            toz = bz + ez * aa;
            double gx = ex / aa, gy = ey / bb, gz = ez / aa;
            double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
            rux = gx / gl;
            ruy = gy / gl;
            ruz = gz / gl;
        }
    }

    /**
     * Sets the root (the camera-facing point of sphere k), the unit drift direction, the
     * horizontal flutter axis, the speed and the flutter phase for tatterAt.
     */
    private static void tatter(int m, int k) {
        double rr = brd[k];
        faux = bsx[k] + vx[k] * rr;
        fauy = bsy[k] + vy[k] * rr;
        fauz = bsz[k] + vz[k] * rr;
        double jz = 2.0 * EvoShared.hash(id, 7500 + m) - 1.0;
        double jaz = Math.PI * 2.0 * EvoShared.hash(id, 7510 + m);
        double jr = Math.sqrt(Math.max(0.0, 1.0 - jz * jz));
        // Drift points from the body centre through the sphere, jittered by 0.6 of a random unit
        // vector; if that sum is zero it points straight up.
        double gx = bsx[k] - bx + 0.6 * jr * Math.cos(jaz);
        double gy = bsy[k] - midY + 0.6 * jz;
        double gz = bsz[k] - bz + 0.6 * jr * Math.sin(jaz);
        double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (gl < 1e-6) {
            gx = 0.0;
            gy = 1.0;
            gz = 0.0;
            gl = 1.0;
        }
        fnux = gx / gl;
        fnuy = gy / gl;
        fnuz = gz / gl;
        double fl = Math.sqrt(fnux * fnux + fnuz * fnuz);
        tpx = fl < 1e-4 ? 1.0 : -fnuz / fl;
        tpz = fl < 1e-4 ? 0.0 : fnux / fl;
        // Speed is 0.7 to 1.3 × (2.2 h + 1.5 r).
        rsp = (2.2 * h + 1.5 * r) * (0.7 + 0.6 * EvoShared.hash(id, 7520 + m));
        rph = Math.PI * 2.0 * EvoShared.hash(id, 7540 + m);
    }

    private static void tatterAt(double tt) {
        // Decelerating drift that approaches rsp / 2.2; rsp 4.56 gives a limit of about 2.07, with
        // 1.84 reached at tt 1.
        double dist = rsp * (1.0 - Math.exp(-2.2 * tt)) / 2.2;
        double flutter = 0.25 * h * Math.sin(4.0 * tt + rph) * tt;
        qux = faux + fnux * dist + tpx * flutter;
        // The vertical term rises to a peak near tt 0.71 (about 0.18 h) before sinking.
        quy = fauy + fnuy * dist + 0.5 * h * tt - 0.35 * h * tt * tt;
        quz = fauz + fnuz * dist + tpz * flutter;
    }

    /**
     * Sets a unit launch direction, the anchor start point, the sideways axis and the travel
     * distance (3 h + 2 r) for outAt.
     */
    private static void outward(int k, int m) {
        // Launch direction: spread around the anchor normal, kept from diving far down.
        double jz = 2.0 * EvoShared.hash(id, 7620 + m) - 1.0;
        double jaz = Math.PI * 2.0 * EvoShared.hash(id, 7630 + m);
        double jr = Math.sqrt(Math.max(0.0, 1.0 - jz * jz));
        double gx = anx[k] + 0.9 * jr * Math.cos(jaz);
        // Clamping the vertical part at -0.15 before normalising keeps launches from heading
        // steeply down.
        double gy = Math.max(-0.15, any[k] + 0.9 * jz);
        double gz = anz[k] + 0.9 * jr * Math.sin(jaz);
        double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (gl < 1e-6) {
            gx = anx[k];
            gy = any[k];
            gz = anz[k];
            gl = 1.0;
        }
        ox = gx / gl;
        oy = gy / gl;
        oz = gz / gl;
        anchx = ax[k] + anx[k] * 0.05;
        anchy = ay[k] + any[k] * 0.05;
        anchz = az[k] + anz[k] * 0.05;

        double fl = Math.sqrt(ox * ox + oz * oz);
        ux = fl < 1e-4 ? 1.0 : -oz / fl;
        uz = fl < 1e-4 ? 0.0 : ox / fl;
        bend = 3.0 * h + 2.0 * r;
    }

    /**
     * Eased-out travel along the launch direction, with a sideways arc of up to 0.6 h at
     * mid-flight.
     */
    private static void outAt(double f) {
        double e = EvoShared.easeOut(f);
        double br = bend * e;
        double arc = 0.6 * h * Math.sin(Math.PI * f);
        qux = anchx + ox * br + ux * arc;
        quy = anchy + oy * br;
        quz = anchz + oz * br + uz * arc;
    }

    /**
     * 0 within 0.30 of the camera, rising to full from 1.10 out.
     */
    private static double nearOf(double xx, double yy, double zz) {
        double ex = xx - EvoShared.cam.x;
        double ey = yy - EvoShared.cam.y;
        double ez = zz - EvoShared.cam.z;
        return EvoShared.smooth((Math.sqrt(ex * ex + ey * ey + ez * ez) - 0.30) / 0.80);
    }

    // =========================================================================
    // Reveal — the dissolve out. The ink vents as tatters of shadow; a cold
    // flash blooms briefly as the dark lifts; white motes burst back out from
    // the anchors.
    private static void revealLight(EvoCtx ctx) {
        double v = ctx.v;
        double T = 3.0 * v;
        // This local fade shadows the field and runs 1 to 0 over T 0..0.45.
        double fade = 1.0 - EvoShared.smooth(T / 0.45);

        if (fade > 0.003) {
            // A cross-shaped flash just above the topmost sphere.
            double rt = brd[topI];
            // Offset toward screen-left and slightly up from the top sphere's centre.
            double px = bsx[topI] + EvoShared.LEFT.x * 1.05 * rt;
            double py = bsy[topI] + EvoShared.LEFT.y * 1.05 * rt + 0.35 * rt;
            double pz = bsz[topI] + EvoShared.LEFT.z * 1.05 * rt;
            EvoShared.puff(px, py, pz, sz * (0.18 + 0.5 * (1.0 - fade)), -1, PALE_V, fade, 16);
            crossArm(px, py, pz, EvoShared.LEFT.x, EvoShared.LEFT.y, EvoShared.LEFT.z, 1.4 * sz, fade);
            crossArm(px, py, pz, EvoShared.UP.x, EvoShared.UP.y, EvoShared.UP.z, 0.7 * sz, fade);
        }
        // The bloom at the flash point, white inside a violet halo.
        EvoShared.puff(sx, sy, sz2, sz * (1.2 + 2.6 * (1.0 - fade)), -1, CORONA_HOT, fade, 32);
        EvoShared.puff(sx, sy, sz2, sz * (2.2 + 3.2 * (1.0 - fade)), CORONA, DEEP_V, 0.5 * fade, 32);

        // Ash fades out over the last 15 % of the reveal.
        double dieFade = 1.0 - EvoShared.smooth((v - 0.85) / 0.15);

        // Tatters of shadow vent from the spheres in the order the ink reached
        // them, drifting off toward the aura edge and melting away.
        int major = exact ? (n + 1) / 2 : 27;
        double shedR = 0.03 + 0.02 * h;
        for (int m = 0; m < major; m++) {
            int k = exact ? 2 * m : m / 3;
            // Release time is T = 0.05 + 0.675 × key, so the innermost spheres go first and the
            // outermost (key 1) at T 0.725.
            double tau = T - (0.05 + 0.675 * key[k]);
            if (tau < 0.0) {
                continue;
            }
            tatter(m, k);
            // Each tatter lives 0.9 to 1.3 s after release.
            double life = 0.9 + 0.4 * EvoShared.hash(id, 7530 + m);
            double a2 = 0.65 * (1.0 - EvoShared.smooth(tau / life));
            if (a2 > 0.003) {
                // The tatter: a glowing knot trailing a dissolving tail.
                EvoShared.Strand body = EvoShared.strand(4);
                for (int q = 0; q < 4; q++) {
                    // Trailing points sample the path 0.045 s earlier each, forming the tail.
                    tatterAt(Math.max(0.0, tau - 0.045 * q));
                    double br = 0.3 * brd[k] * (1.0 - EvoShared.smooth(tau / life)) * (1.0 - 0.1 * q);
                    double dx = qux - EvoShared.cam.x;
                    double dy = quy - EvoShared.cam.y;
                    double dz = quz - EvoShared.cam.z;
                    double nr = EvoShared.smooth((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.6) / 0.8);
                    // Knot width is 5.2 × br, shrinking along the tail, with colour shifting
                    // MAGENTA_V to CORONA.
                    body.set(q, qux, quy, quz, 5.2 * br, EvoShared.mix(MAGENTA_V, CORONA, q / 3.0), a2 * nr);
                }
                EvoShared.soft(body);
            }
            // Ash: three motes shed from the tatter's early path, sinking and
            // drifting along its direction.
            for (int s = 0; s < 3; s++) {
                // Ash is released at tau 0.15, 0.40 and 0.65 and starts from the tatter's position
                // 0.135 s earlier.
                double sc2 = 0.15 + 0.25 * s;
                double age = tau - sc2;
                if (age < 0.0) {
                    continue;
                }
                // Each mote lives 1.4 s under a bell envelope.
                double aa = 0.85 * EvoShared.bell(age / 1.4, 0.0, 0.15, 1.0) * dieFade;
                if (aa <= 0.003) {
                    continue;
                }
                tatterAt(Math.max(0.0, sc2 - 0.135));
                double px = qux + fnux * 0.15 * h * age;
                double py = quy - 0.25 * h * age + 0.05 * h * Math.sin(2.0 * EvoShared.fsec + m)
                        + fnuy * 0.15 * h * age;
                double pz = quz + fnuz * 0.15 * h * age;
                // In dual mode every fourth mote index across tatters takes the secondary accent
                // colour.
                int fc = dual && ((3 * m + s) % 4 == 3) ? sa : s == 0 ? CORONA_HOT : s == 1 ? PALE_V : VIOLET;
                EvoShared.puff(px, py, pz, shedR, fc, VIOLET, aa * nearOf(px, py, pz), 6);
            }
        }

        // White motes burst back out from the anchors, each a thin luminous trail.
        for (int p = 0; p < RETURNED; p++) {
            // w runs 0..1 over 0.9 s, starting at T 0.06 to 0.51 per mote; outside that window the
            // mote is skipped.
            double w = (T - (0.06 + 0.45 * EvoShared.hash(id, 7600 + p))) / 0.9;
            if (w <= 0.0 || w >= 1.0) {
                continue;
            }
            int k = Math.min(ANCHORS - 1, (int) (ANCHORS * EvoShared.hash(id, 7610 + p)));
            // Fades in over the first 5 % of flight and out over the last 40 %.
            double a2 = 0.9 * EvoShared.smooth(w / 0.05) * (1.0 - EvoShared.smooth((w - 0.6) / 0.4)) * expo[k];
            if (a2 <= 0.003) {
                continue;
            }
            // outward must run before outAt, which reads its fields.
            outward(k, p);
            EvoShared.Strand ray = EvoShared.strand(6);
            double near2 = 1.0;
            for (int m = 0; m < 6; m++) {
                outAt(Math.max(0.0, w - 0.05 * m));
                if (m == 0) {
                    near2 = nearOf(qux, quy, quz);
                }
                double u = m / 5.0;
                ray.set(m, qux, quy, quz, sz * EvoShared.lerp(0.05, 0.012, u),
                        EvoShared.mix(SPARK, PALE_V, u), a2 * near2 * Math.pow(1.0 - u, 0.9));
            }
            EvoShared.soft(ray);
        }

        // The dark lifting: the sphere coronas flare up white, swell, then
        // bleed out to violet.
        double cA = 0.45 * (1.0 - EvoShared.smooth(T / 0.70));
        if (cA > 0.003) {
            double cK = 0.75 + 1.6 * EvoShared.easeOut(T / 0.50);
            // Colour goes from white to CORONA over T 0..0.40.
            int cC = EvoShared.mix(-1, CORONA, EvoShared.smooth(T / 0.40));
            for (int i = 0; i < n; i++) {
                corona(i, cK, 0.0, cA, cC, 8);
            }
        }

        // Footprint ring pulse.
        EvoShared.floorDisc(bx, floorY, bz, r * (1.2 + 4.5 * EvoShared.easeOut(T / 0.80)), 48, CORONA, DEEP_V,
                0.38 * (1.0 - EvoShared.smooth(T / 1.10)));
        // A fading glow at the flash point over the whole reveal.
        EvoShared.puff(sx, sy, sz2, 0.7 * sz, CORONA, DEEP_V, 0.32 * (1.0 - EvoShared.smooth(v)), 24);
    }

    // The ink lifting from the body: each blot shrinks away in turn and its
    // tatters shed as dark cloth.
    private static void revealMatter(EvoCtx ctx) {
        // Solid reveal: the ink disc shrinks, blots clear in arrival order, and tatters shed as
        // camera-facing sheets.
        double v = ctx.v;
        double T = 3.0 * v;
        EvoShared.floorDisc(bx, floorY + 0.01, bz, (r * 1.3 + h * 0.25) * (1.0 - 0.6 * EvoShared.smooth(T / 0.80)), 40,
                INK, PITCH, 0.55 * (1.0 - EvoShared.smooth(T / 0.90)));
        for (int i = 0; i < n; i++) {
            // Example: key 0.5 releases at T 0.3875; the blot shrinks and fades until T 0.6075,
            // after which nothing is drawn.
            double tau = T - (0.05 + 0.675 * key[i]);
            if (tau < 0.0) {
                blot(i, 1.0, 0.95, INK);
            } else if (tau < 0.22) {
                double e = EvoShared.smooth(tau / 0.22);
                blot(i, 1.0, 0.95 * (1.0 - e), INK, 1.0 - EvoShared.easeOut(tau / 0.22));
            }
        }
        int major = exact ? (n + 1) / 2 : 27;
        for (int m = 0; m < major; m++) {
            int k = exact ? 2 * m : m / 3;
            double tau = T - (0.05 + 0.675 * key[k]);
            if (tau < 0.0) {
                continue;
            }
            double life = 0.9 + 0.4 * EvoShared.hash(id, 7530 + m);
            // Sheets hold full alpha for 0.2 s, then fade out by the end of their life.
            double a2 = 0.90 * (1.0 - EvoShared.smooth((tau - 0.20) / (life - 0.20)));
            if (a2 <= 0.003) {
                continue;
            }
            // tatter is set up only for visible sheets, and before tatterAt is sampled.
            tatter(m, k);
            EvoShared.Strand body = EvoShared.strand(4);
            for (int q = 0; q < 4; q++) {
                tatterAt(Math.max(0.0, tau - 0.045 * q));
                double dx = qux - EvoShared.cam.x;
                double dy = quy - EvoShared.cam.y;
                double dz = quz - EvoShared.cam.z;
                double nr = EvoShared.smooth((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.6) / 0.8);
                double br = 0.30 * brd[k] * (1.0 - EvoShared.smooth(tau / life)) * (1.0 - 0.1 * q);
                // Width here is br itself, much thinner than the light knot's 5.2 × br.
                body.set(q, qux, quy, quz, br, EvoShared.mix(INK, PITCH, q / 3.0), a2 * nr);
            }
            // Flat sheets, not tubes: each segment's side vector faces the
            // camera, so the ribbon presents a face.
            for (int q = 0; q < 4; q++) {
                Vec3 aa = body.p[Math.max(0, q - 1)];
                Vec3 bb = body.p[Math.min(3, q + 1)];
                Vec3 mid = body.p[q];
                // Tangent from neighbouring points (one-sided at the ends), crossed with the
                // direction to the camera, gives a side axis perpendicular to both; it falls back
                // to UP when degenerate.
                double tx2 = bb.x - aa.x, ty2 = bb.y - aa.y, tz2 = bb.z - aa.z;
                double lx = EvoShared.cam.x - mid.x, ly = EvoShared.cam.y - mid.y, lz = EvoShared.cam.z - mid.z;
                double wx = ty2 * lz - tz2 * ly, wy = tz2 * lx - tx2 * lz, wz = tx2 * ly - ty2 * lx;
                double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
                body.side[q] = wl < 1e-9
                        ? new Vec3(EvoShared.UP.x, EvoShared.UP.y, EvoShared.UP.z)
                        : new Vec3(wx / wl, wy / wl, wz / wl);
            }
            EvoShared.sheet(body);
        }
    }

    // =========================================================================
    private static void frame(EvoCtx ctx) {
        // Rewrites every per-frame field; nothing carries over from the previous call except array
        // slots beyond n.
        id = ctx.id;
        h = ctx.h;
        // Example: width 0.6 and h 1.8 give r = max(0.3, 0.54) = 0.54 and sz = max(1.8, 0.864) =
        // 1.8.
        r = Math.max(ctx.w * 0.5, 0.3 * h);
        sz = Math.max(h, 1.6 * r);
        bx = ctx.at.x;
        bz = ctx.at.z;
        feetY = ctx.at.y;
        floorY = feetY + 0.04;
        midY = feetY + 0.55 * h;
        dual = ctx.dual;
        sc = ctx.st2.core();
        sa = ctx.st2.accent();
        // Flash point: from the body centre toward the camera, at most r out.
        double dx = EvoShared.cam.x - bx;
        double dy = EvoShared.cam.y - midY;
        double dz = EvoShared.cam.z - bz;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A camera closer than 2 r puts the flash point halfway to it; a coincident camera puts it
        // at the centre.
        double by = dl < 0.0001 ? 0.0 : Math.min(r, 0.5 * dl) / dl;
        sx = bx + dx * by;
        sy = midY + dy * by;
        sz2 = bz + dz * by;
        // Build time drives everything; in IDLE and REVEAL, t stays 0.
        t = ctx.phase == EvoCtx.Phase.BUILD ? ctx.t : 0.0;
        // The build is treated as 7 s long for progress.
        progress = EvoShared.clamp01(t / 7.0);
        double b = EvoShared.beats(t);
        double since = EvoShared.sinceBeat(t);
        int nb = (int) Math.floor(b);
        boolean build = ctx.phase == EvoCtx.Phase.BUILD;
        // Beat pulse and accent exist only during the build.
        beatI = build ? EvoShared.hb(t) : 0.0;
        accent = build ? Math.exp(-since / 0.12) : 0.0;
        // step counts beats, gliding into each new count over 0.25 s after the beat.
        step = nb + EvoShared.easeOut(Math.min(1.0, since / 0.25));
        post = EvoShared.smooth(t / 0.2);
        // fade covers the last 14 % of progress, roughly t 6.02 to 7.
        fade = EvoShared.smooth((progress - 0.86) / 0.14);
        // rays ramps in from t 3.15 over 1.2 s; glow ramps in from t 6 over 1 s.
        rays = EvoShared.smooth((t - 3.15) / 1.2);
        glow = EvoShared.smooth((t - 6.0) / 1.0);
        // fill goes 0.06 to 1.10 as step goes 0 to 7; keys never exceed 1, so by the end every
        // sphere is covered.
        fill = 0.06 + 1.04 * Math.min(1.0, step / 7.0);
        wrench = 0.0;
        glint = 0.0;
        // Beats 10-12: a sharp wrench spike each, and the infall cycles jump ahead.
        for (int j = 10; j <= 12; j++) {
            if (t >= EvoShared.BEAT_T[j]) {
                wrench = Math.max(wrench, Math.exp(-(t - EvoShared.BEAT_T[j]) / 0.08));
            }
            // glint adds 0.47 per beat, 1.41 after beat 12; BEAT_T needs at least 13 entries.
            glint += 0.47 * EvoShared.smooth((t - EvoShared.BEAT_T[j]) / 0.12);
        }
        // measure must run before the loops below, which need n and the sphere arrays.
        measure(ctx);
        // Normalised distance of each sphere from the body centre: the ink
        // front's arrival order.
        double dmax = 0.25 * h;
        for (int i = 0; i < n; i++) {
            double ex = bsx[i] - bx;
            double ey = bsy[i] - midY;
            double ez = bsz[i] - bz;
            double d = Math.sqrt(ex * ex + ey * ey + ez * ez);
            key[i] = d;
            dmax = Math.max(dmax, d);
        }
        double topY = -Double.MAX_VALUE;
        topI = 0;
        for (int i = 0; i < n; i++) {
            key[i] /= dmax;
            double cx = EvoShared.cam.x - bsx[i];
            double cy = EvoShared.cam.y - bsy[i];
            double cz = EvoShared.cam.z - bsz[i];
            double vl = Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (vl < 1e-06) {
                vx[i] = 0.0;
                vy[i] = 1.0;
                vz[i] = 0.0;
            } else {
                vx[i] = cx / vl;
                vy[i] = cy / vl;
                vz[i] = cz / vl;
            }
            near[i] = EvoShared.smooth((vl - 1.3 * brd[i] - 0.3) / 0.9);
            // Coverage ramps 0 to 1 as fill sweeps from key - 0.07 to key + 0.07.
            cov[i] = build ? EvoShared.smooth((fill - key[i] + 0.07) / 0.14) : 0.0;
            double fd = (fill - key[i]) / 0.09;
            // Heat is a Gaussian of width 0.09 around the front, removed once fill passes 1.0 to
            // 1.1.
            hot[i] = build ? Math.exp(-fd * fd) * (1.0 - EvoShared.smooth((fill - 1.0) / 0.1)) : 0.0;
            if (bsy[i] + brd[i] > topY) {
                topY = bsy[i] + brd[i];
                topI = i;
            }
        }
        for (int k = 0; k < ANCHORS; k++) {
            if (exact) {
                acov[k] = cov[asi[k]];
            } else {
                // Fallback anchors take the nearest column sphere by height, inverting the
                // column's height formula; an anchor at half height maps to (0.5 - 0.12) / 0.76 ×
                // 8 = 4.
                int j = (int) Math.round(EvoShared.clamp(((ay[k] - feetY) / h - 0.12) / 0.76 * 8.0, 0.0, 8.0));
                acov[k] = cov[j];
            }
        }
    }

    // Loads the body spheres (or a stacked fallback column) and scatters the
    // surface anchors over them.
    private static void measure(EvoCtx ctx) {
        // Reads the body spheres into the b-prefixed arrays (or builds a fallback column), then
        // places the anchors and their exposure.
        BodyVolume.Shape s = BodyVolume.body(ctx.id);
        int count = s == null ? 0 : Math.min(s.count(), MAX_SPHERES);
        // Any non-finite value drops to the fallback column; slots already copied are overwritten
        // by it.
        exact = count >= 3;
        for (int i = 0; i < count && exact; i++) {
            double cx = s.cx(i);
            double cy = s.cy(i);
            double cz = s.cz(i);
            double cr = s.radius(i);
            if (!Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz) || !Double.isFinite(cr)) {
                exact = false;
                break;
            }
            bsx[i] = cx;
            bsy[i] = cy;
            bsz[i] = cz;
            // Radii are floored at 0.01.
            brd[i] = Math.max(0.01, cr);
        }
        if (exact) {
            n = count;
        } else {
            n = FALLBACK;
            for (int j = 0; j < FALLBACK; j++) {
                // q runs -1..1 down the column; radius peaks at the middle sphere (0.92 r + 0.06
                // h) and is 0.92 r × 0.45 + 0.06 h at each end.
                double q = j / 4.0 - 1.0;
                bsx[j] = bx;
                bsy[j] = feetY + h * (0.12 + 0.76 * j / 8.0);
                bsz[j] = bz;
                brd[j] = 0.92 * r * (0.45 + 0.55 * Math.sqrt(Math.max(0.0, 1.0 - q * q))) + 0.06 * h;
            }
        }
        double ex = 0.92 * r;
        double ey = 0.5 * h;
        double ecy = feetY + 0.5 * h;
        for (int k = 0; k < ANCHORS; k++) {
            // Uniform random direction on the unit sphere: uniform vertical component and uniform
            // azimuth.
            double zz = 2.0 * EvoShared.hash(id, 7000 + k) - 1.0;
            double jaz = Math.PI * 2.0 * EvoShared.hash(id, 7050 + k);
            double ring = Math.sqrt(Math.max(0.0, 1.0 - zz * zz));
            double dx = ring * Math.cos(jaz);
            double dy = zz;
            double dz = ring * Math.sin(jaz);
            axx[k] = dx;
            axy[k] = dy;
            axz[k] = dz;
            if (exact) {
                // Exact bodies pick a random sphere, min keeping the index below n.
                int i = Math.min(n - 1, (int) (EvoShared.hash(id, 7100 + k) * n));
                double rho = brd[i];
                asi[k] = i;
                arad[k] = rho;
                ax[k] = bsx[i] + dx * rho;
                ay[k] = bsy[i] + dy * rho;
                az[k] = bsz[i] + dz * rho;
                anx[k] = dx;
                any[k] = dy;
                anz[k] = dz;
                double out = 0.04 + 0.06 * rho;
                // Probes just outside the anchor along its normal; a negative result counts as
                // full exposure, otherwise the returned value is the exposure.
                double e = s.clearance(ax[k] + dx * out, ay[k] + dy * out, az[k] + dz * out, 0.0, 0.05 + 0.25 * rho);
                expo[k] = e < 0.0 ? 1.0 : e;
            } else {
                asi[k] = 0;
                // Fallback anchors lie on the body ellipsoid with gradient normals; exposure ramps
                // from 0 at 3 % of h above the feet to full at about 7 %.
                arad[k] = 0.45 * r + 0.12 * h;
                ax[k] = bx + dx * ex;
                ay[k] = ecy + dy * ey;
                az[k] = bz + dz * ex;
                double gx = dx / ex;
                double gy = dy / ey;
                double gz = dz / ex;
                double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
                anx[k] = gx / gl;
                any[k] = gy / gl;
                anz[k] = gz / gl;
                expo[k] = EvoShared.smooth((ay[k] - feetY - 0.03 * h) / (0.04 * h));
            }
        }
    }

}
