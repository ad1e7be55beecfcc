package com.telvivel.mod.combat.fx;
import java.util.Arrays;
import java.util.Random;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class WorldBossConduits {

    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core, int glow, int deep,
            int bed, int beamBody, int tube, double speed, double tail, double hw, Rider rider, Motif motif, int every,
            int gaMul) {}

    private static Surge surge;
    private static final Quads ADD = new Quads();

    /**
     * Fixed-capacity point buffer for one strand; add silently drops points once cap is reached,
     * so a loop must not add more than cap points.
     */
    private static final class Line {
        private final Vec3[] pts;
        private final float[] w, al;
        private final int[] cs;
        private int n;

        Line(final int cap) {
            this.pts = new Vec3[cap];
            this.w = new float[cap];
            this.al = new float[cap];
            this.cs = new int[cap];
        }

        void add(final Vec3 v, final double width, final int col, final double alpha) {
            // Full buffer: extra points are ignored rather than growing the arrays.
            if (this.n == this.pts.length) return;
            this.pts[this.n] = v;
            this.w[this.n] = (float) width;
            this.cs[this.n] = col;
            this.al[this.n] = (float) alpha;
            this.n++;
        }

        void strand(final Ctx ctx) {
            // A strand needs at least two points; with zero or one point nothing is drawn. Arrays
            // are trimmed to n so unused slots are never passed on.
            if (this.n >= 2) FxGeometry.strand(ADD, ctx.cam(), ctx.left(), ctx.up(),
                    Arrays.copyOf(this.pts, this.n), Arrays.copyOf(this.w, this.n),
                    Arrays.copyOf(this.cs, this.n), Arrays.copyOf(this.al, this.n));
        }

        void softStrand(final Ctx ctx) {
            if (this.n >= 2) FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(),
                    Arrays.copyOf(this.pts, this.n), Arrays.copyOf(this.w, this.n),
                    Arrays.copyOf(this.cs, this.n), Arrays.copyOf(this.al, this.n));
        }
    }

    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        double dist(final double x, final double y, final double z) {
            final double dx = x - this.cam.x, dy = y - this.cam.y, dz = z - this.cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    // ── Beams ───────────────────────────────────────────────────────────

    /**
     * Draws a conduit's beam motif as additive quads, animated directly from the time value so it
     * moves every frame. Skipped when the level is negligible or the beam is far from the camera.
     */
    private static void drawBeamMotif(final Ctx ctx, final WorldBossConduitGeometry.Conduit c,
                                      final Style s, final double lv, final double top, final double tn,
                                      final long t, final double rise) {
        // Levels at or below 0.003 draw nothing, so faded-out conduits cost no geometry.
        if (lv <= 0.003) return;
        final double bx = c.baseX, bz = c.baseZ;
        final Vec3 cam = ctx.cam();
        // The distance cull is horizontal only (x and z); height never excludes a beam, so a
        // camera high above a base within 140 blocks still draws it.
        if (Math.hypot(bx - cam.x, bz - cam.z) > 140.0) return;
        final int hot = s.hot();
        final int core = s.core();
        final int glow = s.glow();
        final Vector3f l = ctx.left(), u = ctx.up();
        // k scales every alpha below by both the level and rise; with lv 0.5 and rise 0.8, k is
        // 0.4.
        final double k = lv * rise;
        // Every motif skips or stops at points at or above coneMax, one block below top, so motif
        // geometry never reaches the top of the beam.
        final double coneMax = top - 1.0;
        final double TAU = Math.PI * 2.0;
        switch (s.motif()) {
            case HOOPS -> {
                for (int j = 0; j < 4; j++) {
                    // Each of the four hoops starts 15 blocks apart on a 60-block cycle, rises at
                    // 2.5 per unit of tn, and wraps back to 80.5. Alpha falls linearly with ph, so
                    // a hoop is faint just before it wraps.
                    final double ph = WorldBossConduitGeometry.pyMod(tn * 2.5 + j * 15.0, 60.0);
                    final double hy = 80.5 + ph;
                    if (hy >= coneMax) continue;
                    hoop(ADD, cam, bx, hy, bz, 0, 1, 0, 1.6, 0.3, hot,
                            Math.min(1.0, 0.8 * lv * (1.0 - ph / 60.0) * beamEnv(hy, 1.5, top)) * rise, 12, 0.3, 0, TAU);
                }
            }
            case FLAMES -> {
                final int segs = 8;
                for (int j = 0; j < 3; j++) {
                    // Each tongue's height swings between 14 and 30 blocks; the j * 2.1 phase
                    // offset keeps the three out of step.
                    final double ht = 22.0 + 8.0 * Math.sin(tn * 0.13 + j * 2.1);
                    final Vec3[] pts = new Vec3[segs];
                    final float[] w = new float[segs], a = new float[segs];
                    final int[] co = new int[segs];
                    for (int i = 0; i < segs; i++) {
                        // f runs from 0 at the base to 1 at the tip, so width, radius and alpha
                        // all taper towards the tip.
                        final double f = i / (double) (segs - 1);
                        final double hy = 80.5 + ht * f;
                        pts[i] = helix(bx, bz, hy, j * 2.094 + tn * 0.05 + f * 1.6, 0.15 + Math.pow(1.0 - f, 0.7));
                        w[i] = (float) (0.1 + 1.3 * Math.pow(1.0 - f, 0.8));
                        co[i] = FxGeometry.lerpColor(core, glow, (float) f);
                        a[i] = (float) (0.8 * k * Math.pow(1.0 - f, 1.2) * (0.75 + 0.25 * Math.sin(tn * 0.9 + j + f * 6.0))
                                * beamEnv(hy, 1.5, top));
                    }
                    FxGeometry.softStrand(ADD, cam, l, u, pts, w, co, a);
                }
                for (int e = 0; e < 6; e++) {
                    // Embers are staggered by a hash of their index and live 40 units of tn.
                    // smooth(0, 4, age) fades each one in over its first 4 units so a respawn does
                    // not pop.
                    final double life = 40.0, age = WorldBossConduitGeometry.pyMod(tn + hash01(e, 5) * life, life);
                    final double hy = 81.0 + age * 1.1;
                    if (hy >= coneMax) continue;
                    final Vec3 p = helix(bx, bz, hy, hash01(e, 9) * 6.283 + age * 0.05, 1.4 + 0.8 * hash01(e, 3));
                    final double al = 0.9 * k * (1.0 - age / life) * smooth(0, 4, age);
                    FxGeometry.spike(ADD, cam, l, u, p, p.add(0, 0.9, 0), 0.09f, core, glow, (float) al);
                    FxGeometry.spike(ADD, cam, l, u, p, p.add(0, -0.5, 0), 0.09f, core, glow, (float) (al * 0.7));
                }
            }
            case SPIRAL -> {
                for (int j = 0; j < 2; j++) {
                    final Line ln = new Line(25);
                    for (int i = 0; i < 25; i++) {
                        final double hy = 80.5 + 120.0 * i / 24.0;
                        // The loop breaks rather than continuing because height only increases
                        // with i, so no later point can fall below coneMax again.
                        if (hy >= coneMax) break;
                        ln.add(helix(bx, bz, hy, hy * 0.21 + tn * 0.1 + j * Math.PI, 1.15), 0.45,
                                FxGeometry.lerpColor(hot, core, (float) (i / 24.0)), 0.75 * k * beamEnv(hy, 1.5, top));
                    }
                    ln.strand(ctx);
                }
            }
            case BOLTS -> {
                for (int j = 0; j < 3; j++) {
                    // The seed changes only every two ticks of t, so a bolt's shape holds for two
                    // ticks and then jumps. j * 31 gives each of the three bolts its own sequence.
                    final Random rr = new Random((t / 2L) * 977L + j * 31L);
                    Vec3 prev = null;
                    for (int i = 0; i < 11; i++) {
                        final double hy = 80.5 + 44.0 * i / 10.0;
                        if (hy >= coneMax) break;
                        final double ang = j * 2.094 + (-0.6 + 1.2 * rr.nextDouble());
                        // The first point keeps a fixed radius of 0.9 so all bolts leave the same
                        // ring at the base; later points jitter by ±0.45.
                        final double rr2 = 0.9 + (-0.45 + 0.9 * rr.nextDouble()) * (i == 0 ? 0 : 1);
                        final Vec3 nxt = helix(bx, bz, hy, ang, rr2);
                        // A segment needs two points, so the first point only seeds prev.
                        if (prev != null) {
                            final double al = k * beamEnv(hy, 1.5, top);
                            FxGeometry.segment(ADD, cam, l, u, prev, nxt, 0.50f, glow, (float) (0.35 * al));
                            FxGeometry.segment(ADD, cam, l, u, prev, nxt, 0.16f, hot, (float) al);
                        }
                        prev = nxt;
                    }
                }
            }
            case VINE -> {
                for (int j = 0; j < 2; j++) {
                    final Line ln = new Line(20);
                    for (int i = 0; i < 20; i++) {
                        final double hy = 80.5 + 70.0 * i / 19.0;
                        if (hy >= coneMax) break;
                        ln.add(helix(bx, bz, hy, hy * 0.25 - tn * 0.03 + j * Math.PI, 1.1), 0.32,
                                FxGeometry.lerpColor(core, glow, (float) (i / 19.0)), 0.8 * k * beamEnv(hy, 1.5, top));
                    }
                    ln.strand(ctx);
                    for (int i = 0; i < 7; i++) {
                        final double hy = 84.0 + 10.0 * i;
                        if (hy >= coneMax) break;
                        final double ang = hy * 0.25 - tn * 0.03 + j * Math.PI;
                        final Vec3 p = helix(bx, bz, hy, ang, 1.1);
                        // Leaves point along the strand's direction with a fixed upward tilt of
                        // 0.35; sx and sz are the horizontal perpendicular used for the leaf's
                        // width. The 1e-9 floor guards against division by zero, although cos and
                        // sin never both vanish.
                        final double tx = Math.cos(ang), tz = Math.sin(ang), ty = 0.35;
                        final double sl = Math.max(1e-9, Math.hypot(tx, tz));
                        final double sx = -tz / sl, sz = tx / sl;
                        final double al = 0.85 * k * beamEnv(hy, 1.5, top);
                        faceSpike(ADD, cam, p.x, p.y, p.z, p.x + tx * 0.6, p.y + ty * 0.6, p.z + tz * 0.6, sx, 0, sz, 0.16, core, hot, al, al);
                        faceSpike(ADD, cam, p.x, p.y, p.z, p.x - tx * 0.3, p.y - ty * 0.3 + 0.2, p.z - tz * 0.3, sx, 0, sz, 0.16, core, glow, al, al);
                    }
                }
            }
            case SHARDS -> {
                for (int e = 0; e < 9; e++) {
                    final double hy = 82.0 + 68.0 * hash01(e, 21);
                    if (hy >= coneMax) continue;
                    final double ang = hash01(e, 22) * 6.283 + tn * 0.02;
                    final Vec3 base = helix(bx, bz, hy, ang, 1.6 + 0.8 * hash01(e, 23));
                    final Vec3 tip = base.add(Math.cos(ang) * 0.3, 0.9 + 0.5 * hash01(e, 24), Math.sin(ang) * 0.3);
                    FxGeometry.shard(ADD, cam, base, tip, 0.22f, core, hot, (float) (Math.min(1.0, 0.85 * lv * beamEnv(hy, 1.5, top)) * rise));
                }
            }
            case RINGS -> {
                for (int j = 0; j < 4; j++) {
                    // This is the same cycle as HOOPS but slower (1.6), and the radius grows by
                    // 0.02 per block climbed, so a ring is 2.6 wide when it wraps at ph = 60.
                    final double ph = WorldBossConduitGeometry.pyMod(tn * 1.6 + j * 15.0, 60.0);
                    final double hy = 80.5 + ph;
                    if (hy >= coneMax) continue;
                    hoop(ADD, cam, bx, hy, bz, 0, 1, 0, 1.4 + 0.02 * ph, 0.4, core,
                            Math.min(1.0, 0.85 * lv * (1.0 - ph / 60.0) * beamEnv(hy, 1.5, top)) * rise, 12, 0.3, 0, TAU);
                }
            }
            case BUBBLES -> {
                for (int e = 0; e < 8; e++) {
                    final double ph = WorldBossConduitGeometry.pyMod(tn * 0.9 + hash01(e, 31) * 70.0, 70.0);
                    final double hy = 81.0 + ph;
                    if (hy >= coneMax) continue;
                    final Vec3 p = helix(bx, bz, hy, hash01(e, 32) * 6.283 + tn * 0.01, 0.6 + 0.8 * hash01(e, 33));
                    // The bubble ring's normal is the horizontal direction to the camera, so each
                    // bubble faces the viewer.
                    hoop(ADD, cam, p.x, p.y, p.z, p.x - cam.x, 0, p.z - cam.z, 0.25 + 0.55 * hash01(e, 34), 0.12, core,
                            Math.min(1.0, 0.8 * lv * (1.0 - ph / 70.0) * beamEnv(hy, 1.5, top)) * rise, 8, 0.3, 0, TAU);
                }
            }
            case SAND -> {
                final Line ln = new Line(24);
                for (int i = 0; i < 24; i++) {
                    final double hy = 80.5 + 50.0 * i / 23.0;
                    if (hy >= coneMax) break;
                    // The radius widens by up to 25% towards the top while alpha halves, giving a
                    // flaring, fading funnel.
                    ln.add(helix(bx, bz, hy, hy * 0.38 + tn * 0.12, 1.35 * (1.0 + 0.25 * i / 23.0)), 0.9,
                            FxGeometry.lerpColor(core, glow, (float) (i / 23.0)),
                            0.60 * k * beamEnv(hy, 1.5, top) * (1.0 - 0.5 * i / 23.0));
                }
                ln.softStrand(ctx);
            }
            case GUSTS -> {
                for (int j = 0; j < 3; j++) {
                    // head is the top of each gust, cycling from 80 to 170. The tail trails 14
                    // blocks below it.
                    final double head = 80.0 + WorldBossConduitGeometry.pyMod(tn * 2.4 + j * 30.0, 90.0);
                    final Line ln = new Line(10);
                    for (int i = 0; i < 10; i++) {
                        final double f = i / 9.0, hy = head - 14.0 * f;
                        // Going down from the head, the first point below the beam base ends the
                        // gust. Points above coneMax are only skipped, because lower points may
                        // still be inside.
                        if (hy < 80.5) break;
                        if (hy >= coneMax) continue;
                        ln.add(helix(bx, bz, hy, hy * 0.18 + j * 2.094, 1.6), 0.55 * (1.0 - 0.6 * f),
                                FxGeometry.lerpColor(-1, glow, (float) f),
                                0.75 * k * Math.sin(Math.PI * Math.min(1.0, f + 0.08)) * beamEnv(hy, 1.5, top));
                    }
                    ln.softStrand(ctx);
                }
            }
            case RUNES -> {
                for (int j = 0; j < 4; j++) {
                    final double tt = tn * 0.6 + j * 12.0;
                    // Runes hold still for most of each 4-unit step, then slide one step up during
                    // the last 30% (smooth(0.7, 1.0, f)). The position then wraps on a 48-block
                    // cycle.
                    final double step = 4.0, f = WorldBossConduitGeometry.pyMod(tt, step) / step;
                    final double ph = WorldBossConduitGeometry.pyMod(tt - WorldBossConduitGeometry.pyMod(tt, step)
                            + step * smooth(0.7, 1.0, f), 48.0);
                    final double hy = 81.0 + ph;
                    if (hy >= coneMax) continue;
                    hoop(ADD, cam, bx, hy, bz, 0, 1, 0, 1.5, 0.18, hot,
                            Math.min(1.0, 0.85 * lv * (1.0 - ph / 48.0) * beamEnv(hy, 1.5, top)) * rise, 16, 0.3, 0, TAU);
                }
            }
            case PROCESSION -> {
                for (int j = 0; j < 2; j++) {
                    final Line ln = new Line(26);
                    for (int i = 0; i < 26; i++) {
                        final double hy = 80.5 + 60.0 * i / 25.0;
                        if (hy >= coneMax) break;
                        // This alternates lit and dark one-block bands that scroll with tn. Dark
                        // points stay in the strand with zero alpha, so its shape is unbroken.
                        final boolean lit = (int) (hy - tn * 0.4) % 2 == 0;
                        ln.add(helix(bx, bz, hy, hy * 0.3 - tn * 0.08 + j * Math.PI, 1.2), 0.34, core,
                                (lit ? 0.85 : 0) * k * beamEnv(hy, 1.5, top));
                    }
                    ln.strand(ctx);
                }
            }
            case RUBBLE -> {
                for (int e = 0; e < 7; e++) {
                    final double hy = 82.0 + 46.0 * hash01(e, 41);
                    if (hy >= coneMax) continue;
                    final Vec3 base = helix(bx, bz, hy, hash01(e, 42) * 6.283 + tn * 0.03, 1.8 + 0.8 * hash01(e, 43));
                    final double sp = tn * 0.2 + e;
                    final Vec3 tip = base.add(Math.cos(sp) * 0.45, Math.sin(sp * 0.7) * 0.45, Math.sin(sp) * 0.45);
                    FxGeometry.shard(ADD, cam, base, tip, 0.26f, core, hot, (float) (Math.min(1.0, 0.85 * lv * beamEnv(hy, 1.5, top)) * rise));
                }
            }
            case WISPS -> {
                for (int j = 0; j < 3; j++) {
                    // The three wisps are spaced a third of a 70-unit life apart. Each rises 0.6
                    // blocks per unit, fades out with age and fades in over the first 8 units.
                    final double life = 70.0, age = WorldBossConduitGeometry.pyMod(tn + j * life / 3.0, life);
                    final double y0 = 81.0 + age * 0.6;
                    final Line ln = new Line(8);
                    for (int i = 0; i < 8; i++) {
                        final double f = i / 7.0, hy = y0 + 12.0 * f;
                        if (hy >= coneMax) break;
                        final double ang = j * 2.094 + f * 2.2 + Math.sin(tn * 0.05 + j) * 0.6;
                        ln.add(helix(bx, bz, hy, ang, 1.3 + 0.4 * f), 0.75 * (1.0 - 0.7 * f),
                                FxGeometry.lerpColor(core, glow, (float) f),
                                0.65 * k * (1.0 - age / life) * smooth(0, 8, age) * (1.0 - 0.5 * f) * beamEnv(hy, 1.5, top));
                    }
                    ln.softStrand(ctx);
                }
            }
            case HELIX -> {
                // Two intertwined strands plus short vertical spikes placed between them.
                for (int j = 0; j < 2; j++) {
                    final Line ln = new Line(30);
                    for (int i = 0; i < 30; i++) {
                        final double hy = 80.5 + 90.0 * i / 29.0;
                        if (hy >= coneMax) break;
                        ln.add(helix(bx, bz, hy, hy * 0.21 + tn * 0.08 + j * Math.PI, 1.05), 0.30,
                                FxGeometry.lerpColor(hot, core, (float) (i / 29.0)),
                                0.85 * k * beamEnv(hy, 1.5, top));
                    }
                    ln.strand(ctx);
                }
                // The bars use a gold tint blended 75% from core; they sit at a quarter turn
                // between the two strands.
                final int bar = FxGeometry.lerpColor(core, 0xFFFFCF5A, 0.75f);
                for (int i = 0; i < 6; i++) {
                    final double hy = 82.0 + 15.0 * i;
                    if (hy >= coneMax) break;
                    final Vec3 p0 = helix(bx, bz, hy, hy * 0.21 + tn * 0.08 + Math.PI / 2, 1.05);
                    FxGeometry.spike(ADD, cam, l, u, p0.add(0, -0.3, 0), p0.add(0, 0.5, 0), 0.14f, bar, 0xFFFFCF5A,
                            (float) (Math.min(1.0, 0.85 * lv * beamEnv(hy, 1.5, top)) * rise));
                }
            }
            case GLINTS -> {
                // A bright white column at the spine plus star glints that flash periodically along the shaft.
                final double[] ys = beamYs(top);
                final int n = ys.length;
                final double[] w = new double[n];
                final double[] al = new double[n];
                final int[] cs = new int[n];
                for (int i = 0; i < n; i++) {
                    w[i] = 0.35;
                    cs[i] = 0xFFFFFFFF;
                    // The glint column follows the shared beam heights from beamYs, with alpha
                    // shaped by the same envelope as the motifs.
                    al[i] = k * beamEnv(ys[i], 1.5, top);
                }
                column(ADD, ctx, bx, bz, ys, n, w, cs, al, 0.0);
                for (int e = 0; e < 6; e++) {
                    final double hy = 83.0 + 60.0 * hash01(e, 51);
                    if (hy >= coneMax) continue;
                    final double tt = WorldBossConduitGeometry.pyMod(tn * 0.08 + hash01(e, 52), 1.0);
                    // A glint flashes only in the first third of its cycle, as one sine hump
                    // peaking at tt = 1/6. Near-zero flashes are skipped to save geometry.
                    final double intensity = tt < 0.33 ? Math.max(0, Math.sin(Math.PI * tt * 3.0)) : 0.0;
                    if (intensity <= 0.01) continue;
                    final double alp = k * intensity * beamEnv(hy, 1.5, top);
                    starArms(cam, bx, hy, bz, l, u, 0.9 * intensity, 0.5 * intensity, 0xFFFFFFFF, core, alp);
                }
            }
            case TWINKLES -> {
                for (int e = 0; e < 10; e++) {
                    final double hy = 82.0 + 70.0 * hash01(e, 61);
                    if (hy >= coneMax) continue;
                    final double tt = WorldBossConduitGeometry.pyMod(tn * 0.05 + hash01(e, 62), 1.0);
                    // A twinkle's alpha and arm length both follow one sine hump over its full
                    // cycle, so it is darkest and shortest as the cycle wraps.
                    final double alp = Math.sin(Math.PI * tt) * 0.9 * k * beamEnv(hy, 1.5, top);
                    final Vec3 p = helix(bx, bz, hy, hash01(e, 63) * 6.283, 0.5 + 1.3 * hash01(e, 64));
                    final double ln = 0.35 + 0.35 * Math.sin(Math.PI * tt);
                    starArms(cam, p.x, p.y, p.z, l, u, ln, ln, hot, core, alp);
                }
            }
            default -> {
            }
        }
    }

    /** A four-armed star glint: two arms along the camera's up axis, two along its left axis. */
    private static void starArms(final Vec3 cam, final double x, final double y, final double z,
                                 final Vector3f l, final Vector3f u, final double v, final double h,
                                 final int c, final int glow, final double a) {
        // Each row holds an arm direction, the width axis across it, and the arm length. Vertical
        // arms use v and horizontal arms use h. Each arm fades to zero alpha at its tip.
        final double[][] arms = {
                {u.x, u.y, u.z, l.x, l.y, l.z, v}, {-u.x, -u.y, -u.z, l.x, l.y, l.z, v},
                {l.x, l.y, l.z, u.x, u.y, u.z, h}, {-l.x, -l.y, -l.z, u.x, u.y, u.z, h},
        };
        for (final double[] a2 : arms)
            faceSpike(ADD, cam, x, y, z, x + a2[0] * a2[6], y + a2[1] * a2[6], z + a2[2] * a2[6],
                    a2[3], a2[4], a2[5], 0.05, c, glow, a, 0.0);
    }

    /** The active surge entry for the given conduit, or null when there is none. */
    private static SurgeType surgeOf(final WorldBossConduitGeometry.Conduit c) {
        // The static field is read once into a local so the loop sees a single snapshot even if
        // the field is reassigned meanwhile.
        final Surge s = surge;
        if (s == null) return null;
        for (final SurgeType t : s.types) {
            // Entries are matched by reference identity, not equals; the first match wins.
            if (t.c == c) return t;
        }
        return null;
    }
}
