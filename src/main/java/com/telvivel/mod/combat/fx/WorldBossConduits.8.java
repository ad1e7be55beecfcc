package com.telvivel.mod.combat.fx;
import java.util.Arrays;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/**
 * Rendering of the world-boss conduits: gems, light beams and the signal packets that run down them.
 */
public final class WorldBossConduits {
    private static final Quads FOG = new Quads(); // translucent smoke pass
    private static final Quads ADD = new Quads(); // additive glow pass
    private static final Quads INK = new Quads(); // dark filament pass

    /** Per-frame camera position and billboard basis. */
    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        double dist(double x, double y, double z) {
            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    private enum Rider {
        HOOP, EMBERS, WEAVE, BOLT, LEAVES, RIME, CHEVRON, BUBBLES, DUNE, GUST, RUNE, PROCESSION, RUBBLE, WISPS, COIL,
        INK, GLINT, TWINKLE
    }

    // one conduit's whole look: colours and alphas, motion, its rider and motif
    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core, int glow, int deep,
            int bed, int beamBody, int tube, double speed, double tail, double hw, Rider rider, Motif motif, int every,
            int gaMul) {}

    /** The gem: glow puffs, spinning rings on the gold bands, a two-layer face and, when rayed, four spikes. */
    private static void drawGemShape(Ctx ctx, WorldBossConduitGeometry.Conduit cd, int[] pal,
            double b, double ray, double lub, double beaconMul, double spin, boolean third) {
        // A near-zero brightness draws nothing at all, rings and spikes included.
        if (b <= 0.003) return;
        int hot = pal[0], core = pal[1], glow = pal[2];
        Vec3 cam = ctx.cam();
        // (ux, uz) is the horizontal direction perpendicular to the gem's normal, and it sets the
        // width axis of the face and spikes.
        double cx = cd.gemX, cy = cd.gemY, cz = cd.gemZ, nx = cd.gemNx, nz = cd.gemNz, ux = -nz, uz = nx;

        FxGeometry.puff(ADD, cam, ctx.left(), ctx.up(),
                cx + nx * 0.4, cy, cz + nz * 0.4, 2.6f, glow, glow, (float) Math.min(1.0, 0.45 * b), 10);

        // The base beacon: a glow puff at the conduit's foot that grows and brightens with distance.
        double far = smooth(40.0, 90.0, ctx.dist(cd.baseX, 76.5, cd.baseZ));
        FxGeometry.puff(ADD, cam, ctx.left(), ctx.up(),
                cd.baseX, 76.5, cd.baseZ, (float) Math.min(6.5, 4.8 * (1.0 + 0.35 * far)), glow, glow,
                (float) Math.min(1.0, 0.34 * b * (1.0 + 0.5 * far) * beaconMul), 10);

        double full = Math.PI * 2.0;
        // each gold band gets a spinning ring pair; with 'third' an outer pair spins the other way
        for (int band : cd.goldBands) {
            double y = band + 0.5;
            hoop(ADD, cam, cd.baseX, y, cd.baseZ, 0, 1, 0, 2.3, 0.55, core, Math.min(1.0, 0.95 * b * ray), 16,
                    0.35, spin, spin + full);
            hoop(ADD, cam, cd.baseX, y, cd.baseZ, 0, 1, 0, 2.8, 2.2, glow, Math.min(1.0, 0.4 * b * ray), 16, 0.0, spin, spin + full);
            // The outer pair uses a negated spin, so it turns against the inner pair.
            if (third) {
                hoop(ADD, cam, cd.baseX, y, cd.baseZ, 0, 1, 0, 2.9, 0.55, core, Math.min(1.0, 0.95 * b * ray), 16,
                        0.35, -spin, -spin + full);
                hoop(ADD, cam, cd.baseX, y, cd.baseZ, 0, 1, 0, 3.4, 2.2, glow, Math.min(1.0, 0.4 * b * ray), 16,
                        0.0, -spin, -spin + full);
            }
        }

        // outer and inner face fans
        faceFan(ADD, cam, cx, cy, cz, ux, 0, uz, 0, 1, 0, 0.48, 0.95, 8, core, glow, Math.min(1.0, 0.85 * b));
        faceFan(ADD, cam, cx, cy, cz, ux, 0, uz, 0, 1, 0, 0.20, 0.48, 6, hot, core, Math.min(1.0, b));

        if (ray > 0.01) {
            int tip = FxGeometry.lerpColor(hot, 0xFFFFCF5A, 0.3f);
            double ar = Math.min(1.0, 0.95 * b);
            // lub lengthens all four spikes together, by up to 25 % at lub = 1.
            double grow = ray * (1.0 + 0.25 * lub);
            // +up, -up, +side, -side: direction, spike width axis, length factor
            double[][] arms = {
                    {0, 1, 0, ux, 0, uz, 3.2}, {0, -1, 0, ux, 0, uz, 2.6},
                    {ux, 0, uz, 0, 1, 0, 1.5}, {-ux, 0, -uz, 0, 1, 0, 1.5}
            };
            for (double[] a : arms) {
                // Spikes start 0.1 out from the gem centre. The upward arm is the longest at 3.2
                // per unit of grow, the downward one 2.6 and the sideways ones 1.5.
                double l = 0.1 + a[6] * grow;
                faceSpike(ADD, cam, cx + a[0] * 0.1, cy + a[1] * 0.1, cz + a[2] * 0.1,
                        cx + a[0] * l, cy + a[1] * l, cz + a[2] * l, a[3], a[4], a[5], 0.16, hot, tip, ar, ar * 0.35);
            }
        }
    }

    // the gem palette of a style: hot, core, glow
    private static int[] gemColors(Style st) { return new int[]{st.hot(), st.core(), st.glow()}; }
    /**
     * The INK rider alone selects the dark look, with its violet glow, bright threads and black
     * filament.
     */
    private static boolean dark(Style st) { return st.rider() == Rider.INK; }

    /** The light beam: glow field, soft mass, bright core, a bright top cap and the ground mote. */
    private static void drawBeamShape(Ctx ctx, WorldBossConduitGeometry.Conduit cd, Style st,
            double lv, double top, double head, double wMul, double fade) {
        if (lv <= 0.003) return;
        double x = cd.baseX, z = cd.baseZ;
        Vec3 cam = ctx.cam();
        double[] ys = beamYs(top);
        int n = ys.length;
        double span = 240.0;

        // The beam widens with height; the core width has a floor that grows with distance
        // so it never thins to a faint line at range.
        double dMid = Math.hypot(Math.hypot(x - cam.x, z - cam.z), 100.0 - cam.y);
        // The floor of 3.6 holds until dMid reaches 180, where 0.020 · 180 = 3.6. At 400 the core
        // is 8 wide.
        double coreW = Math.max(3.6, 0.020 * dMid);
        boolean dark = dark(st);

        // The w, al and cs arrays are refilled and reused by every pass below. Each pass
        // overwrites only what it sets.
        double[] w = new double[n];
        double[] al = new double[n];
        int[] cs = new int[n];

        // Dark styles use a fixed violet glow in place of the style's deep colour.
        int glow = dark ? 0xFF6A56FF : st.deep();
        // smoke body, bright styles only
        if (!dark) {
            for (int i = 0; i < n; i++) {
                // u is 0 at the deck and 1 at y = 320, and every width pass scales with it.
                double u = (ys[i] - 80.0) / span;
                w[i] = 24.0 * (1.0 + 0.5 * u) * wMul;
                cs[i] = st.beamBody();
                al[i] = 0.85 * Math.min(1.0, lv) * beamEnv(ys[i], 12, top) * fade;
            }
            column(FOG, ctx, x, z, ys, n, w, cs, al, 0.0);
        }
        // field
        for (int i = 0; i < n; i++) {
            double u = (ys[i] - 80.0) / span;
            w[i] = 44.0 * (1.0 + 0.5 * u) * wMul;
            cs[i] = glow;
            al[i] = 0.18 * lv * beamEnv(ys[i], 16, top) * fade;
        }
        column(ADD, ctx, x, z, ys, n, w, cs, al, 0.0);
        // second glow layer round the core, same colours
        for (int i = 0; i < n; i++) {
            double u = (ys[i] - 80.0) / span;
            w[i] = (20.0 + 12.0 * u) * wMul;
            al[i] = 0.70 * (dark ? 1.2 : 1.0) * lv * beamEnv(ys[i], 8, top) * fade;
        }
        column(ADD, ctx, x, z, ys, n, w, cs, al, 0.0);
        // bright core
        int darkInner = FxGeometry.lerpColor(0xFF6A56FF, 0xFFE6DAFF, 0.55f);
        for (int i = 0; i < n; i++) {
            double u = (ys[i] - 80.0) / span;
            w[i] = 9.0 * (1.0 + 0.4 * u) * wMul;
            cs[i] = dark ? darkInner : FxGeometry.lerpColor(st.core(), st.glow(), (float) u);
            al[i] = 0.9 * lv * beamEnv(ys[i], 3, top) * fade;
        }
        column(ADD, ctx, x, z, ys, n, w, cs, al, 0.0);
        if (dark) {
            // two thin bright threads either side of the centre
            for (int i = 0; i < n; i++) {
                double u = (ys[i] - 80.0) / span;
                w[i] = 1.6 * (1.0 + 0.3 * u) * wMul;
                cs[i] = 0xFFE6DAFF;
                al[i] = lv * beamEnv(ys[i], 1.5, top) * fade;
            }
            column(ADD, ctx, x, z, ys, n, w, cs, al, -1.8 * wMul);
            column(ADD, ctx, x, z, ys, n, w, cs, al, 1.8 * wMul);
            // the black filament, on the ink pass
            for (int i = 0; i < n; i++) {
                double u = (ys[i] - 80.0) / span;
                w[i] = 2.4 * (1.0 + 0.3 * u) * wMul;
                cs[i] = 0xFF07040A;
                al[i] = 0.80 * Math.min(1.0, lv) * beamEnv(ys[i], 1.5, top) * fade;
            }
            column(INK, ctx, x, z, ys, n, w, cs, al, 0.0);
        } else {
            // the hot core line
            for (int i = 0; i < n; i++) {
                double u = (ys[i] - 80.0) / span;
                w[i] = coreW * (1.0 + 0.3 * u) * wMul;
                cs[i] = lerp3(st.hot(), st.core(), st.glow(), u, 0.25);
                al[i] = 1.0 * lv * beamEnv(ys[i], 1.5, top) * fade;
            }
            column(ADD, ctx, x, z, ys, n, w, cs, al, 0.0);
        }

        { // bright cap at the beam's live top
            // The cap is drawn only while the beam is still below full height and a head strength
            // is given.
            if (head > 0.01 && top > 82.0) {
                double[] hy = {Math.max(80.0, top - 12.0), top - 4.0, top};
                double[] hw = {coreW * 1.4 * wMul, coreW * 1.8 * wMul, coreW * 1.2 * wMul};
                int[] hc = {st.core(), st.hot(), 0xFFFFFFFF};
                // The lowest sample has zero alpha, so the cap blends into the core instead of
                // starting with an edge.
                double[] ha = {0.0, 0.90 * head * fade, 0.60 * head * fade};
                column(ADD, ctx, x, z, hy, 3, hw, hc, ha, 0.0);
            }
        }
        // ground ring and mote at the beam's foot
        hoop(ADD, cam, x, 80.25, z, 0, 1, 0, 2.2, 1.6, dark ? 0xFFE6DAFF : st.core(),
                Math.min(1.0, 0.9 * lv) * fade, 16, 0.3, 0.0, Math.PI * 2);
        FxGeometry.puff(ADD, cam, ctx.left(), ctx.up(), x, 81.5, z, 5.0f, glow, glow,
                (float) (Math.min(1.0, 0.6 * lv) * fade), 12);
    }
    private static double beamEnv(double y, double foot, double top) {
        // Below full height the top fades out over its last 10 blocks instead of ending in a hard cut.
        double hf = top >= 319.5 ? 1.0 : 1.0 - smooth(top - 10.0, top, y);
        // The beam fades in over `foot` blocks above the deck at 80 and fades out between 150 and
        // 320. A smaller foot gives a sharper base.
        return smooth(80.0, 80.0 + foot, y) * (1.0 - smooth(150.0, 320.0, y)) * hf;
    }

    /** Standard beam sample heights, denser near the foot. */
    private static final double[] BEAM_YS = {80.0, 81.0, 83.0, 86.0, 91.0, 100.0, 114.0, 134.0, 162.0, 200.0, 250.0,
            320.0};

    /**
     * Builds the beam's sample heights cut off at the live top. The result always ends exactly at
     * top, and the extra slot in the array holds it. Fixed samples within 0.05 below top are
     * dropped, so no near-zero segment forms under the cap. With top = 150 the result is 80, 81,
     * 83, 86, 91, 100, 114, 134, 150. With top at or below 80.05 only top itself is left.
     */
    private static double[] beamYs(double top) {
        double[] ys = new double[BEAM_YS.length + 1];
        int n = 0;
        for (double y : BEAM_YS) {
            if (y < top - 0.05) ys[n++] = y;
        }
        ys[n++] = top;
        return Arrays.copyOf(ys, n);
    }

    // ---- signal packets: pulses of light that fall down the lit shaft ----
    // stored as quads {y, strength, u = progress (1 = landed on the deck), fade}

    private static int putPacket(double[] out, int n, double y, double strength, double u, double fade) {
        // Once the buffer is full, further packets are dropped and n comes back unchanged.
        // Capacity is out.length / 4 packets, since each one takes four slots.
        if (n >= out.length / 4) return n;
        out[n * 4] = y; out[n * 4 + 1] = strength; out[n * 4 + 2] = u; out[n * 4 + 3] = fade;
        return n + 1;
    }

    /** The drain volley: a packet launched every 6 time units from 20 to 80, each falling for 14. */
    private static int drainPackets(boolean overcharged, double t, double[] out, int n) {
        double fade = 1.0, strength = overcharged ? 1.5 : 1.2; // overcharged packets burn brighter
        // Eleven launches, at 20, 26, … 80. Because each falls for 14, the last one lands at t =
        // 94.
        for (double tj = 20; tj <= 80; tj += 6) {
            // u runs from 0 at launch to 1 on landing. Packets outside that window are skipped, so
            // none is drawn before launch or after it lands.
            double u = (t - tj) / 14.0;
            if (u < 0 || u > 1) continue;
            // The fall starts slow and speeds up. For example, at t = 26 the first packet has u ≈
            // 0.43 and y ≈ 320 − 240·0.184 ≈ 276.
            double y = 320.0 - 240.0 * u * u; // quadratic fall: reaches the deck at u = 1
            n = putPacket(out, n, y, strength, u, fade);
        }
        return n;
    }

    /** A packet: a short column, brightest at its head and fading up its tail, plus a bright ring. */
    private static void drawPackets(Ctx ctx, WorldBossConduitGeometry.Conduit cd, Style st,
            double lv, double top, double[] pk, int count, double fade) {
        if (lv <= 0.003) return;
        boolean dark = dark(st);
        double x = cd.baseX, z = cd.baseZ;
        double[] py = new double[5], w = new double[5], al = new double[5];
        int[] cs = new int[5];
        for (int p = 0; p < count; p++) {
            double yh = pk[p * 4], strength = pk[p * 4 + 1], u = pk[p * 4 + 2], pf = pk[p * 4 + 3];
            // Packets above the beam's live top are skipped, so a packet never shows ahead of the
            // beam.
            if (yh > top) continue; // above the beam's live top
            // The tail lengthens as the packet falls, from 6 at launch to 32 on landing.
            double ln = 6.0 + 26.0 * u;
            // The five samples run from the head at yh up to yh + ln. Width and alpha shrink
            // toward the tail end.
            for (int i = 0; i < 5; i++) py[i] = yh + ln * i / 4.0; // head = brightest end, tail trails up
            double a = Math.min(1.0, strength * lv) * pf;
            if (dark) {
                // three stacked rings and a violet tail
                for (int j = 0; j < 3; j++)
                    hoop(ADD, ctx.cam(), x, yh + j * 3.0, z, 0, 1, 0, 2.4 + 1.2 * u + 0.5 * j, 0.7,
                            0xFFE6DAFF, Math.min(1.0, a * (1.0 - 0.25 * j)) * fade, 16, 0.3, 0, Math.PI * 2);
                for (int i = 0; i < 5; i++) {
                    w[i] = 6.5 * 1.8 * (1.0 - 0.5 * i / 4.0);
                    cs[i] = 0xFF6A56FF;
                    al[i] = 0.9 * a * (1.0 - i / 4.0) * fade;
                }
                column(ADD, ctx, x, z, py, 5, w, cs, al, 0.0);
            } else {
                for (int i = 0; i < 5; i++) {
                    w[i] = 10.799999999999999 * (1.0 - 0.55 * i / 4.0);
                    cs[i] = FxGeometry.lerpColor(st.hot(), st.core(), (float) (i / 4.0));
                    al[i] = a * Math.pow(1.0 - i / 4.0, 1.2) * fade;
                }
                column(ADD, ctx, x, z, py, 5, w, cs, al, 0.0);
                hoop(ADD, ctx.cam(), x, yh, z, 0, 1, 0, 2.2 + 1.2 * u, 0.6, st.hot(),
                        Math.min(1.0, 0.9 * a) * fade, 16, 0.3, 0, Math.PI * 2);
            }
        }
    }

    /** A point at height y on the circle of radius r round (x, z), at angle ang. */
    private static Vec3 helix(double x, double z, double y, double ang, double r) {
        return new Vec3(x + r * Math.cos(ang), y, z + r * Math.sin(ang));
    }
}
