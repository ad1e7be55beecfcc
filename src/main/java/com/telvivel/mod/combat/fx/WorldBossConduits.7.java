package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class WorldBossConduits {

    /** Particle rider per type. */
    private enum Rider { HOOP, EMBERS, WEAVE, BOLT, LEAVES, RIME, CHEVRON, BUBBLES, DUNE, GUST, RUNE, PROCESSION, RUBBLE, WISPS, COIL, INK, GLINT, TWINKLE }

    /**
     * Per-type look. {@code hot} is the spark tint; {@code core} the pulse core; {@code tail}
     * how far a comet tail trails behind its head; {@code hw} the half-width.
     */
    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core, int glow,
                         int deep, int bed, int beamBody, int tube, double speed, double tail, double hw,
                         Rider rider, Motif motif, int every, int gaMul) {}

    private static final Quads FOG = new Quads(); // bed sheets
    private static final Quads ADD = new Quads(); // glows, rivers and pulses

    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        double dist(double x, double y, double z) {
            double dx = x - cam.x;
            double dy = y - cam.y;
            double dz = z - cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    private static final class RingPulse {
        /**
         * Index into the net's types and styles arrays.
         */
        final int ti;          // owning type
        final int arc;         // which ring arc the pulse rides
        final double az, dir;  // start azimuth + travel sign
        final double limit;    // arc extent, degrees
        final double d0;       // gathered distance at the arc start
        final double strength, speedK, tail;
        final boolean front;
        double deg;            // travel accumulated, degrees
        int fed;
        RingPulse(int ti, int arc, double az, double dir, double limit, double d0,
                  double strength, double speedK, double tail, boolean front) {
            this.ti = ti; this.arc = arc; this.az = az; this.dir = dir; this.limit = limit; this.d0 = d0;
            this.strength = strength; this.speedK = speedK; this.tail = tail; this.front = front;
        }
    }

    private static final class TrunkPulse {
        final int ti, k;
        final double d0, strength, speedK, tail;
        final boolean front;
        double w;              // head progress along the trunk
        TrunkPulse(int ti, int k, double d0, double strength, double speedK, double tail, boolean front) {
            this.ti = ti; this.k = k; this.d0 = d0; this.strength = strength; this.speedK = speedK; this.tail = tail; this.front = front;
        }
    }

    private static final class Bloom {
        final int ti, k;
        final double strength;
        int age;
        Bloom(int ti, int k, double strength) { this.ti = ti; this.k = k; this.strength = strength; }
    }

    /** Alpha at path distance {@code s} and tail fraction {@code x}. */
    private interface AlphaFn { double at(double s, double x); }

    /** World-space tube accumulator: node positions, widths, colors and alphas, drawn as one tube. */
    private static final class Glow {
        private double[] p;
        private double[] w;
        private int[] cols;
        private double[] als;
        private int n;

        Glow(int cap) {
            // At least two nodes are reserved, enough for one tube segment.
            int c = Math.max(2, cap);
            p = new double[c * 3];
            w = new double[c];
            cols = new int[c];
            als = new double[c];
        }

        void add(double x, double y, double z, double width, int col, double alpha) {
            // When full, storage doubles; the capacity is always at least 2, so doubling never
            // stays at zero.
            if (n == w.length) {
                int c = n * 2;
                p = Arrays.copyOf(p, c * 3);
                w = Arrays.copyOf(w, c);
                cols = Arrays.copyOf(cols, c);
                als = Arrays.copyOf(als, c);
            }
            p[3 * n] = x;
            p[3 * n + 1] = y;
            p[3 * n + 2] = z;
            w[n] = width;
            cols[n] = col;
            als[n] = alpha;
            n++;
        }

        void draw(VertexConsumer b, Ctx ctx) {
            WorldBossConduits.tube(b, ctx, p, n, w, cols, als);
        }
    }

    private static final class Net {
        final WorldBossConduitGeometry.Geometry g;
        final WorldBossConduitGeometry.Conduit[] types;
        final Style[] styles;
        final Territory terr;

        int tickNow;
        int phase = 0;
        final double[] beatAcc;   // per type, nexus heartbeat
        final double[] flowClock; // per type, the continuous flow field
        final double[] lvI, lvG;
        final boolean[] lvGutter; // per type: the stream flickers
        /**
         * Arc a occupies indices 4a to 4a+3 in each type's row.
         */
        final double[][] arcs;     // two ring arcs per type, 4 values each: {az, dir, limit, d0}
        final double[] ringRevealA, ringRevealB; // per type, reveal extent of each arc in degrees
        final double[][] trunkReveal;            // per type, per trunk, reveal extent along the trunk
        final List<RingPulse> ring = new ArrayList<>();
        final List<TrunkPulse> trunk = new ArrayList<>();
        final List<Bloom> blooms = new ArrayList<>();
        // ignition tick of each inlet crown, keyed type*64+trunk
        final Map<Integer, Integer> inletLit = new HashMap<>();

        /** The river along the ring arcs and the gathered trunks, in bed, tube and core layers. */
        void drawNetRiver(Ctx ctx, float fade) {
            double R = g.ringR;
            double ry = g.ringY;
            double partial = ctx.partial();
            boolean single = types.length == 1;
            for (int ti = 0; ti < types.length; ti++) {
                Style st = styles[ti];
                boolean dark = dark(st);
                double gt = lvG[ti];
                boolean gutter = lvGutter[ti];
                double phi = flowClock[ti] + flowSpeed(ti) * partial;
                int col = dark ? 0xFF6A56FF : st.river();
                int gcol = dark ? 0xFF6A56FF : FxGeometry.lerpColor(st.river(), st.glow(), 0.5f);
                int hot = dark ? 0xFFE6DAFF : st.hot();
                int bedc = st.bed();
                for (int arc = 0; arc < 2; arc++) {
                    int o = arc * 4;
                    double az0 = arcs[ti][o], dir = arcs[ti][o + 1], lim = arcs[ti][o + 2], d0 = arcs[ti][o + 3];
                    double rev = arc == 0 ? ringRevealA[ti] : ringRevealB[ti];
                    if (lim <= 0 || rev <= 0) {
                        continue;
                    }
                    // Three layers (bed / tube / core); noise is sampled from the gathered distance d.
                    for (int layer = 0; layer < 3; layer++) {
                        boolean bed = layer == 0, tube = layer == 1;
                        // Bed and tube sample every 3 units of arc and the core every 2, each
                        // scaled by the level-of-detail step at that distance.
                        double step = tube || bed ? 3 : 2;
                        double hw0 = bed ? 2.2 : tube ? 4.4 : 1.1, hwk = bed ? 0.02 : tube ? 0.05 : 0.012;
                        double a0 = bed ? 0.30 : tube ? 0.65 : 0.85;
                        double y = ry + (tube ? 0.6 : 0.06);
                        Strip strip = tube ? null : new Strip(48);
                        Glow glow = tube ? new Glow(48) : null;
                        double deg = 0;
                        while (true) {
                            // The angle is clamped to the limit so the last node lands exactly on
                            // the arc end, and the loop exits right after drawing it.
                            double dg = Math.min(deg, lim);
                            double az = az0 + dir * dg;
                            double[] P = g.atAz(R, az, y);
                            double dist = ctx.dist(P[0], P[1], P[2]);
                            // d is the gathered distance along the network, so flow and drain
                            // noise stay continuous from the arc into the trunks.
                            double d = d0 + Math.toRadians(dg) * R;
                            double w = flowBand(d, phi);
                            double a = bed ? a0 * Math.sqrt(gt)
                                : a0 * gt * (tube ? 0.8 + 0.2 * w : 0.55 + 0.45 * w);
                            if (tube) {
                                // The tube brightens by up to 1.5x between 40 and 90 blocks from
                                // the camera, offsetting the width growth below.
                                a *= 1.0 + 0.5 * smooth(40, 90, dist);
                            }
                            if (!single) {
                                // With more than one type the arcs taper over their last 6 degrees
                                // where they meet a neighbour's span; a single type's arc is left
                                // open.
                                a *= 1.0 - smooth(lim - 6, lim, dg);
                            }
                            // only inside the revealed span
                            a *= smooth(-4, 0, rev - dg) * maskDrain(d, partial);
                            if (gutter) {
                                // The gutter flicker is seeded per 4-degree slot, offset by 40, so
                                // arcs and trunks flicker independently.
                                a *= 0.35 + 0.65 * gutterFlicker((int) (dg / 4) + 40, partial);
                            }
                            // Width never drops below the layer's base half-width and grows
                            // linearly with distance, so far segments keep a visible screen size.
                            double width = Math.max(hw0, hwk * dist);
                            if (tube) {
                                glow.add(P[0], P[1], P[2], width, gcol, a * fade);
                            } else {
                                double ar = Math.toRadians(az);
                                strip.add(P[0], P[1], P[2], Math.sin(ar), 0, Math.cos(ar), width,
                                    bed ? bedc : FxGeometry.lerpColor(col, hot, (float) (0.45 * w)), a * fade);
                            }
                            if (dg >= lim) {
                                break;
                            }
                            deg += Math.toDegrees(step * lodStep(dist) / R);
                        }
                        if (tube) {
                            glow.draw(ADD, ctx);
                        } else {
                            strip.sheet(bed ? FOG : ADD, ctx.cam());
                        }
                    }
                }
                // Gathered trunks: only foreign trunks this type owns in its territory.
                for (int k = 0; k < g.trunkAz.length; k++) {
                    // A type's own trunk is skipped here; only trunks it owns in its territory
                    // that carry another type's inlet are drawn.
                    boolean own = g.trunkAz[k] == types[ti].trunk;
                    if (own || terr.trunkOwner[k] != ti) {
                        continue;
                    }
                    double rev = trunkReveal[ti][k];
                    if (rev <= 0) {
                        continue;
                    }
                    double d0 = dGathered(ti, k);
                    WorldBossConduitGeometry.Path p = g.trunks[k];
                    // Trunk gutter seeds start at 70 plus the trunk azimuth, which keeps them
                    // apart from the arc seeds.
                    int key = 70 + g.trunkAz[k];
                    Run rh = new Run(ctx, p, pathNodes(ctx, p, 0, p.length, 3, p.kinks));
                    double[] w = new double[rh.n], al = new double[rh.n];
                    int[] cs = new int[rh.n];
                    for (int i = 0; i < rh.n; i++) {
                        double s = rh.s[i];
                        w[i] = Math.max(2.2, 0.02 * rh.dist[i]);
                        // The three trunk passes reuse the bed, tube and core constants of the arc
                        // layers so both parts of the river match.
                        cs[i] = bedc;
                        al[i] = 0.30 * Math.sqrt(gt) * trunkGate(ti, s, d0, rev, key, partial) * fade;
                    }
                    rh.sheet(FOG, ctx, 0.04, 0, w, cs, al);
                    for (int i = 0; i < rh.n; i++) {
                        double s = rh.s[i];
                        double dist = rh.dist[i];
                        w[i] = Math.max(4.4, 0.05 * dist);
                        cs[i] = gcol;
                        al[i] = 0.65 * gt * (0.8 + 0.2 * flowBand(d0 + s, phi))
                            * (1.0 + 0.5 * smooth(40, 90, dist))
                            * trunkGate(ti, s, d0, rev, key, partial) * fade;
                    }
                    rh.tube(ADD, ctx, 0.6, w, cs, al);
                    Run rc = new Run(ctx, p, pathNodes(ctx, p, 0, p.length, 2, p.kinks));
                    w = new double[rc.n];
                    al = new double[rc.n];
                    cs = new int[rc.n];
                    for (int i = 0; i < rc.n; i++) {
                        double s = rc.s[i];
                        double wb = flowBand(d0 + s, phi);
                        w[i] = Math.max(1.1, 0.012 * rc.dist[i]);
                        cs[i] = FxGeometry.lerpColor(col, hot, (float) (0.45 * wb));
                        al[i] = 0.85 * gt * (0.55 + 0.45 * wb)
                            * trunkGate(ti, s, d0, rev, key, partial) * fade;
                    }
                    rc.sheet(ADD, ctx, 0.06, 0, w, cs, al);
                }
            }
        }

        double trunkGate(int ti, double s, double d0, double rev, int key, double partial) {
            // The trunk reveal edge softens over 2 units, where the arc reveal softens over 4
            // degrees.
            double a = smooth(-2, 0, rev - s) * maskDrain(d0 + s, partial);
            if (lvGutter[ti]) {
                a *= 0.35 + 0.65 * gutterFlicker((int) (s / 4) + key, partial);
            }
            return a;
        }

        /** Comet pulses running along the ring arcs. */
        void drawRing(Ctx ctx, float fade) {
            double R = g.ringR;
            double y = g.ringY;
            double partial = ctx.partial();
            // while draining, pulses speed up to 4x
            double boost = phase == 2 ? 1.0 + 3.0 * drainProgress() : 1.0;
            for (RingPulse r : ring) {
                Style st = styles[r.ti];
                boolean dark = dark(st);
                double v = flowSpeed(r.ti) * 1.15 * r.speedK * boost;
                // The head is interpolated between ticks with the partial tick, converting arc
                // length to degrees through the ring radius.
                double head = r.deg + Math.toDegrees(v * partial / R);
                double tailDeg = Math.toDegrees(r.tail / R);
                double[] hp = g.atAz(R, r.az + r.dir * head, y);
                // The node count follows the tail length over a level-of-detail step, with at
                // least 3 nodes so that x = i/(n-1) never divides by zero.
                int n = Math.max(3, (int) (r.tail / (1.5 * lodStep(ctx.dist(hp[0], hp[1], hp[2])))) + 1);
                // Pulses with speedK above 1.5 keep their full strength, while the rest are scaled
                // by the type's gathered level.
                double strength = r.strength * (r.speedK > 1.5 ? 1 : lvG[r.ti]);
                int hotCol = dark ? 0xFFE6DAFF : st.hot();
                int underCol = dark ? 0xFF6A56FF : st.glow();
                Strip strip = new Strip(n);
                Glow under = new Glow(n);
                for (int i = 0; i < n; i++) {
                    double x = (double) i / (n - 1);
                    double dg = head - tailDeg * x;
                    // Nodes before the arc start or past its limit are skipped, so a pulse
                    // entering or leaving the arc is cut off rather than bent around the ring.
                    if (dg < 0 || dg > r.limit) {
                        continue; // clip to the arc
                    }
                    double az = r.az + r.dir * dg;
                    double[] P = g.atAz(R, az, y + 0.08);
                    double ar = Math.toRadians(az);
                    double d = r.d0 + Math.toRadians(dg) * R;
                    // Alpha fades over the last 6 degrees of the arc.
                    double edge = 1.0 - smooth(r.limit - 6, r.limit, dg);
                    double hw = 1.15 * (1.0 - 0.4 * x);
                    double a = Math.min(1.0, strength * prof(x) * edge * maskDrain(d, partial)) * fade;
                    strip.add(P[0], P[1], P[2], Math.sin(ar), 0, Math.cos(ar), hw,
                        lerp3(hotCol, st.core(), st.glow(), x, 0.3), a);
                    under.add(P[0], P[1] + 0.35, P[2], 4.8 * hw, underCol, 0.4 * a);
                }
                under.draw(ADD, ctx);
                strip.sheet(ADD, ctx.cam());
            }
        }

        /** Comet pulses running along the trunks. */
        void drawTrunks(Ctx ctx, float fade) {
            double partial = ctx.partial();
            double boost = phase == 2 ? 1.0 + 3.0 * drainProgress() : 1.0;
            for (TrunkPulse q : trunk) {
                Style st = styles[q.ti];
                int[] pal = palette(q.ti);
                WorldBossConduitGeometry.Path p = g.trunks[q.k];
                double v = flowSpeed(q.ti) * 1.15 * q.speedK * boost;
                double sh = q.w + v * partial;
                double strength = q.strength * (q.speedK > 1.5 ? 1 : lvG[q.ti]);
                Nodes nodes = cometNodes(ctx, p, sh, q.tail, 0, 1.5);
                AlphaFn alpha = (s, x) -> Math.min(1.0, strength * prof(x) * maskDrain(q.d0 + s, partial)) * fade;
                underlay(ADD, ctx, nodes, 1.15, st.glow(), alpha, null, 0.4);
                sheet(ADD, ctx, nodes, 1.15, pal, alpha, null, null);
            }
        }

        /** The nexus: lit inlet crowns plus the blooms. */
        void drawNexus(Ctx ctx, float fade) {
            double R = g.nexusR;
            double y = g.nexusY + 0.02;
            double cx = g.axisX;
            double cz = g.axisZ;
            double partial = ctx.partial();
            // Late in the drain the crowns flare, fade out and the drawn radius closes in.
            double flare = 1, rDraw = R;
            double ft = phase == 2 ? drainTau(partial) : 0;
            if (phase == 2 && ft >= 80) {
                double k = (ft - 80) / 20.0;
                // The flare is a Gaussian bump peaking at ft = 82 with width 3 ticks (about 3.2x
                // at the peak), multiplied by a linear fade that reaches zero at ft = 100; for
                // example ft = 90 gives k = 0.4 and a flare of roughly 0.6.
                flare = (1 + 2.2 * Math.exp(-Math.pow((ft - 82) / 3.0, 2))) * Math.max(0, 1 - k);
                // The drawn radius eases from R toward 3.5 while k runs from 0.1 to 0.8, so by ft
                // = 96 the crowns sit at radius 3.5.
                rDraw = R - (R - 3.5) * smooth(0.1, 0.8, k);
            }
            double wedge = Math.toRadians(12);
            for (int k = 0; k < g.trunkAz.length; k++) {
                for (int ti = 0; ti < types.length; ti++) {
                    // The key packs type and trunk as ti*64+k, which stays unique only while there
                    // are fewer than 64 trunks.
                    Integer lit = inletLit.get(ti * 64 + k);
                    if (lit == null) {
                        continue;
                    }
                    boolean own = g.trunkAz[k] == types[ti].trunk;
                    if (!own && terr.trunkOwner[k] != ti) {
                        continue; // foreign crowns only in the type's own territory
                    }
                    Style st = styles[ti];
                    boolean dark = dark(st);
                    double phi = WorldBossConduitGeometry.pyMod(beatAcc[ti] + partial / beatPeriod(), 1.0);
                    double a = (own ? 0.95 * lvI[ti] : 0.8 * lvG[ti]) * (0.8 + 0.3 * lubdub(phi));
                    if (lvGutter[ti] && !own) {
                        a *= 0.35 + 0.65 * gutterFlicker(90 + g.trunkAz[k], partial);
                    }
                    if (phase == 2) {
                        if (ft < 80) {
                            double dIn = own ? types[ti].length : dGathered(ti, k) + g.trunks[k].length;
                            a *= maskDrain(dIn, partial);
                        } else {
                            // From tick 80 of the drain on, the crown alpha is reset to the flare
                            // alone, dropping heartbeat, level and gutter terms so every lit crown
                            // flares in step.
                            a = (own ? 0.95 : 0.8) * flare;
                        }
                    }
                    // The crown fades in over 10 ticks after its ignition tick; before ignition
                    // the smoothstep gives zero, which the threshold below then skips.
                    a *= smooth(0, 10, tickNow + partial - lit) * fade; // ignition fade-in
                    if (a <= 0.01) {
                        continue;
                    }
                    double az = Math.toRadians(g.trunkAz[k]);
                    // This turns the inlet azimuth, measured from +Z toward +X, into the hoop's
                    // angle measured from +X, so each crown wedge of plus or minus 12 degrees is
                    // centred on its own inlet.
                    double th0 = Math.atan2(Math.cos(az), Math.sin(az));
                    int col = FxGeometry.lerpColor(dark ? 0xFFE6DAFF : st.core(), 0xFFFFCF5A, 0.3f);
                    hoop(ADD, ctx.cam(), cx, y, cz, 0, 1, 0, rDraw, 2.2, col, Math.min(1.0, a), 8, 0.3, th0 - wedge, th0 + wedge);
                    hoop(ADD, ctx.cam(), cx, y, cz, 0, 1, 0, rDraw, 4.4, dark ? 0xFF6A56FF : st.glow(),
                        Math.min(1.0, 0.35 * a), 8, 0, th0 - wedge, th0 + wedge);
                }
            }
            for (Bloom bl : blooms) { // widening as it fades
                Style st = styles[bl.ti];
                // A bloom lives 18 ticks; from x = 1 its alpha is zero and the bloom is skipped.
                double x = (bl.age + partial) / 18.0;
                boolean own = g.trunkAz[bl.k] == types[bl.ti].trunk;
                // A gathered bloom's level is floored at 1e-4 so a zero gathered level does not
                // fully cancel its alpha.
                double a = bl.strength * Math.pow(Math.max(0, 1 - x), 1.3) * (own ? lvI[bl.ti] : Math.max(lvG[bl.ti], 1e-4));
                if (phase == 2) {
                    a *= 1.4;
                }
                a *= fade;
                if (a <= 0.01) {
                    continue;
                }
                double az = Math.toRadians(g.trunkAz[bl.k]);
                double th0 = Math.atan2(Math.cos(az), Math.sin(az));
                // The sweep widens from 4 to 20 degrees over the bloom's life; each side covers
                // the outer 60 percent of the spread, leaving a gap around the inlet.
                double spread = Math.toRadians(4 + 16 * x);
                int col = FxGeometry.lerpColor(dark(st) ? 0xFFE6DAFF : st.hot(), 0xFFFFCF5A, 0.35f);
                for (int sg = -1; sg <= 1; sg += 2) { // twin sweeps hinged at the inlet azimuth
                    hoop(ADD, ctx.cam(), cx, y, cz, 0, 1, 0, rDraw, 1, col, Math.min(1.0, a), 6, 0.3,
                        th0 + sg * spread * 0.4, th0 + sg * spread);
                }
            }
        }
    }

    /** Riders drawn as particles. */
    private static boolean particleRider(Rider r) {
        return r == Rider.EMBERS || r == Rider.RIME || r == Rider.BUBBLES || r == Rider.WISPS || r == Rider.TWINKLE;
    }

}
