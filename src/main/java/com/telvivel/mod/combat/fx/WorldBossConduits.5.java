package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class WorldBossConduits {

    private enum Rider {
        HOOP,
        EMBERS,
        WEAVE,
        BOLT,
        LEAVES,
        RIME,
        CHEVRON,
        BUBBLES,
        DUNE,
        GUST,
        RUNE,
        PROCESSION,
        RUBBLE,
        WISPS,
        COIL,
        INK,
        GLINT,
        TWINKLE
    }

    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core, int glow, int deep,
            int bed, int beamBody, int tube, double speed, double tail, double hw, Rider rider, Motif motif, int every,
            int gaMul) {}

    private static float hushK = 1.0F;
    private static final Quads ADD = new Quads();
    private static final Quads INK = new Quads();

    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        double dist(double x, double y, double z) {
            double dx = x - cam.x;
            double dy = y - cam.y;
            double dz = z - cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    private static final class Comet {

        final int ti;
        double s;
        final double strength;
        final double tail;
        final double speedK;
        final int beat;
        final boolean front;
        final boolean carrier;
        boolean fedEntry;
        boolean fedJunction;
        long feet;

        Comet(int ti, double strength, double tail, double speedK, int beat, boolean front, boolean carrier) {
            this.ti = ti;
            this.strength = strength;
            this.tail = tail;
            this.speedK = speedK;
            this.beat = beat;
            this.front = front;
            this.carrier = carrier;
        }
    }

    private static final class Splash {

        final int ti;
        final double s;
        final double strength;
        int age;

        Splash(int ti, double s, double strength) {
            this.ti = ti;
            this.s = s;
            this.strength = strength;
        }
    }

    private interface AlphaFn {
        double at(double p0, double p1);
    }

    private interface WidthFn {
        double at(double p0);
    }

    private static final class Net {

        final WorldBossConduitGeometry.Conduit[] types;
        final Style[] styles;
        int phase;
        int igniteTick;
        int surgeTick;
        double h;
        final double[] beatAcc;
        final int[] beats;
        final double[] lvI;
        final boolean[] lvGutter;
        final List<Comet> comets = new ArrayList<>();
        final List<Splash> splashes = new ArrayList<>();
        int tickNow;

        Net(WorldBossConduitGeometry.Conduit[] types, Style[] styles) {
            this.surgeTick = -999;
            this.h = 1.0;
            this.types = types;
            this.styles = styles;
            this.phase = 0;
            int n = types.length;
            this.beatAcc = new double[n];
            this.beats = new int[n];
            this.lvI = new double[n];
            this.lvGutter = new boolean[n];
        }

        // Returns {level, top, head, width multiplier} for the beam of conduit type ti.
        double[] beamState(int ti, double partial, double gaT) {
            if (this.phase == 0) {
                return new double[]{0, 80.0, 0, 1};
            }
            // Ticks since ignition, including the partial tick, so the beam rises smoothly between
            // game ticks.
            double tau = this.tickNow + partial - this.igniteTick;
            // The top climbs from 80 to 320 over ticks 2 to 16; the 0.8 exponent front-loads the
            // rise, e.g. halfway through the smooth step the top is about 80 + 240 * 0.57 = 217.
            double top = 80.0 + 240.0 *
                Math.pow(smooth(2, 16.0, tau), 0.8);
            // The head glow fades in over ticks 1 to 3 and out over ticks 14 to 22, so it only
            // shows while the beam is climbing.
            double head = smooth(1, 3, tau) * (1 - smooth(14, 22, tau));
            double lv = smooth(0, 3, tau);
            if (this.phase == 2) {
                double ft = drainTau(partial);
                // While draining, the level first swells up to double (ticks 0 to 3), then relaxes
                // back toward the base level between ticks 4 and 30.
                lv *= 1 + smooth(0, 3, ft) * (1 - smooth(4, 30, ft));
                // The drained top falls from 320 back to 80; min keeps a beam that never finished
                // climbing from jumping upward.
                top = Math.min(top, 320.0 -
                    240.0 * Math.pow(smooth(4, 34.0, ft), 1.6));
                // Once the top is within 0.3 of the base, the beam is reported as fully off, with
                // the same result as phase 0.
                if (top <= 80.3) {
                    return new double[]{0, 80.0, 0, 1};
                }
                return new double[]{lv, top, 0, 1};
            }
            // A NaN gaT means no surge timing applies, so surge scaling is skipped for every
            // conduit type.
            SurgeType sv = Double.isNaN(gaT) ? null : surgeOf(this.types[ti]);
            double bh = hpBeam(this.h);
            if (sv != null) {
                // A surge lifts the health-based level toward 1 in proportion to surgeLevel, and
                // never past 1 if surgeLevel stays within 0..1.
                bh += (1 - bh) * surgeLevel(gaT);
            }
            lv *= bh;
            if (this.lvGutter[ti]) {
                lv *= 0.45 + 0.55 * gutterFlicker(29 + ti, partial);
            }
            // For 30 ticks after a surge, the level gets a boost of up to 1.8x that decays with a
            // 1.5 power; max(0, k) guards the partial tick pushing k below zero.
            if (this.tickNow - this.surgeTick < 30) {
                double k = 1 - (this.tickNow + partial - this.surgeTick) / 30.0;
                lv *= 1 + 0.8 * Math.pow(Math.max(0, k), 1.5);
            }
            double wMul = 1;
            if (sv != null) {
                lv *= sv.beamMul(gaT);
                wMul = sv.beamWidthMul(gaT);
            } else if (hushActive()) {
                lv *= (double) hushK;
            }
            return new double[]{lv, top, head, wMul};
        }

        int beamPackets(int ti, double partial, double gaT, double[] out) {
            if (this.phase == 0) {
                return 0;
            }
            int n = 0;
            if (this.phase == 2) {
                double ft = drainTau(partial);
                // While draining, a single packet falls from 200 to 80 over the first 5 ticks,
                // growing from 0.6 to 1.0.
                if (ft < 5.0) {
                    double u = ft / 5.0;
                    n = putPacket(out, n, 200.0 - 120.0 * u * u, 1.8, 0.6 + 0.4 * u, 1);
                }
                return n;
            }
            // Beat packets start only 44 ticks after ignition, once the beam has finished climbing
            // and the head has faded.
            if (this.tickNow - this.igniteTick > 44 &&
                    !beatBlocked(ti, gaT)) {
                // Ticks left until the next beat; a packet is shown only in the last 30 ticks,
                // descending from 320 toward 80 as u goes 0 to 1.
                double tb = (1 - this.beatAcc[ti]) * beatPeriod() - partial;
                if (tb <= 30.0 && tb >= 0) {
                    double u = 1 - tb / 30.0;
                    double strength = 1;
                    double pf = 1;
                    if (this.lvGutter[ti]) {
                        strength = 0.6;
                        // On a gutter conduit, every third beat fades its packet out partway down,
                        // between u = 0.35 and 0.75.
                        if ((this.beats[ti] + 1) % 3 == 2) {
                            pf = 1 - smooth(0.35, 0.75, u);
                        }
                    }
                    n = putPacket(out, n, 320.0 - 240.0 * u * u,
                        strength, u, pf);
                }
            }
            SurgeType sv = Double.isNaN(gaT) ? null : surgeOf(this.types[ti]);
            if (sv != null) {
                n = drainPackets(sv.overcharged, gaT, out, n);
            }
            return n;
        }

        void drawBeam(Ctx ctx, int ti, float fade, double gaT, double[] beam) {
            double lv = beam[0];
            // Near-zero levels skip drawing, which also avoids the packet buffer allocation.
            if (lv <= 0.003) {
                return;
            }
            drawBeamShape(ctx, this.types[ti], this.styles[ti], lv, beam[1], beam[2], beam[3], fade);
            // Room for the packets written by putPacket; beamPackets returns how many were filled.
            double[] pk = new double[24];
            int n = beamPackets(ti, ctx.partial, gaT, pk);
            drawPackets(ctx, this.types[ti], this.styles[ti], lv, beam[1], pk, n, fade);
        }

        void drawComets(Ctx ctx, int ti, float fade, boolean underlays) {
            WorldBossConduitGeometry.Conduit cd = this.types[ti];
            WorldBossConduitGeometry.Path p = cd.path;
            Style st = this.styles[ti];
            int[] pal = palette(ti);
            double partial = ctx.partial;
            double drainBoost = this.phase == 2 ? 1 + 3.0 * drainProgress() : 1;
            for (Comet c : this.comets) {
                if (c.ti != ti) {
                    continue;
                }
                // Comet speed is raised by 1.6x on path segments of kind 2 and by up to 4x as the
                // drain progresses.
                double v = flowSpeed(ti) * c.speedK * (p.kindAt(c.s) == 2 ? 1.6 : 1) * drainBoost;
                double sh = c.s + v * partial;
                // Comets not yet on the path are skipped, as are carrier comets that would run
                // ahead of the current surge front.
                if (sh <= 0 || (c.carrier && sh > surgeFrontNow(cd, partial))) {
                    continue;
                }
                // Strength is scaled by the conduit level, with a floor of 70% when the level is
                // 0, and capped at 1.
                double A = Math.min(1, c.strength * (0.7 + 0.3 * this.lvI[ti]));
                if (this.lvGutter[ti]) {
                    A *= 0.5 + 0.5 * vnoise((this.tickNow + partial) * 0.3 + c.beat * 3.1, 77L);
                }
                A *= fade;
                double hw = st.hw * (c.front ? 1.25 : 1);
                Nodes nodes = cometNodes(ctx, p, sh, c.tail, 0, 0.75);
                double amp = A;
                AlphaFn alpha = (s, x) -> amp * prof(x) * maskDrain(s, partial);

                // Ink riders draw a light additive rim and then a dark, wider-opaque core in the
                // INK batch; the underlay pass draws only the rim glow.
                if (st.rider == Rider.INK) {
                    AlphaFn rim = (s, x) -> 0.75 * alpha.at(s, x);
                    if (underlays) {
                        underlay(ADD, ctx, nodes, hw * 1.6, st.glow, rim, null, 16.0 / 30.0);
                    } else {
                        sheet(ADD, ctx, nodes, hw * 1.6, pal, rim, x -> 0xFFE6DAFF, null);
                        sheet(INK, ctx, nodes, hw * 0.9, pal, (s, x) ->
                                Math.min(0.92, 1.1 * alpha.at(s, x)), x -> 0xFF07040A, null);
                    }
                    continue;
                }
                if (st.rider == Rider.PROCESSION || st.rider == Rider.DUNE) {
                    if (underlays) {
                        underlay(ADD, ctx, nodes, hw, st.glow, alpha, null, 0.4);
                        continue;
                    }
                    AlphaFn a3 = alpha;
                    for (int i = 0; i < nodes.n - 1; i++) {
                        // This draws alternate 0.5-long stretches of arc length, so the comet
                        // looks like a dashed procession.
                        if ((int) (nodes.s(i) / 0.5) % 2 != 0) {
                            continue;
                        }
                        sheet(ADD, ctx, nodes.slice(i, 2), hw, pal, a3, null, null);
                    }
                    continue;
                }
                if (st.rider == Rider.CHEVRON) {
                    if (underlays) {
                        underlay(ADD, ctx, nodes, hw, st.glow, alpha, null, 0.4);
                        continue;
                    }
                    AlphaFn a3 = alpha;
                    sheet(ADD, ctx, nodes, hw, pal, a3, null, null);

                    // The chevron's two barbs start 0.9 behind the head, 0.7 to either side, and
                    // meet just ahead of it.
                    if (nodes.n > 0) {
                        double a = A * maskDrain(nodes.s(0), partial);
                        double[] P = nodes.p(0);
                        double[] N = nodes.nrm(0);
                        double[] T = nodes.tan(0);
                        double[] S = nodes.side(0);
                        double[] cr = cross(N, T);
                        // sg runs 1 then -1, mirroring the barb across the comet's axis.
                        for (int sg = 1; sg >= -1; sg -= 2) {
                            faceSpike(ADD, ctx.cam,
                                P[0] - T[0] * 0.9 + S[0] * 0.7 * sg,
                                P[1] - T[1] * 0.9 + S[1] * 0.7 * sg,
                                P[2] - T[2] * 0.9 + S[2] * 0.7 * sg,
                                P[0] + T[0] * 0.08, P[1] + T[1] * 0.08, P[2] + T[2] * 0.08,
                                cr[0] * sg, cr[1] * sg, cr[2] * sg,
                                0.11, st.core, st.hot, a, a);
                        }
                    }
                    continue;
                }
                if (st.rider == Rider.GLINT) {
                    WidthFn taper = x -> 1 - 0.2 * x;
                    if (underlays) {
                        underlay(ADD, ctx, nodes, hw, st.glow, alpha, taper, 0.4);
                    } else {
                        sheet(ADD, ctx, nodes, hw, pal, alpha, null, taper);
                    }
                    continue;
                }
                Rider rr = st.rider;
                if (rr == Rider.RUNE) {
                    double q = 0.7;
                    // The rune comet holds still for the first 70% of each 0.7 step and then snaps
                    // forward, giving a stepping motion; for example, at sh = 1.5, f ≈ 0.14 and
                    // the comet stays at 1.4.
                    double f = WorldBossConduitGeometry.pyMod(sh, q) / q;
                    double sq = sh - WorldBossConduitGeometry.pyMod(sh, q) + q * smooth(0.70, 1.0, f);
                    nodes = cometNodes(ctx, p, sq, c.tail, 0, 0.75);
                }
                if (underlays) {
                    underlay(ADD, ctx, nodes, hw, st.glow, alpha, null, 0.4);
                } else {
                    sheet(ADD, ctx, nodes, hw, pal, alpha, null, null);
                }
            }
        }

        void drawSplashes(Ctx ctx, int ti, float fade) {
            WorldBossConduitGeometry.Conduit cd = this.types[ti];
            Style st = this.styles[ti];
            double partial = ctx.partial;
            double[] at = new double[12];
            for (Splash sp : this.splashes) {
                if (sp.ti != ti) {
                    continue;
                }
                // at holds position (0 to 2), normal (3 to 5) and two side axes (6 to 8, 9 to 11),
                // sampled 0.3 past the splash point.
                cd.path.at(sp.s + 0.3, at);
                // A splash lives for 14 ticks; x runs from 0 to 1 and its alpha reaches zero at x
                // = 1.
                double x = (sp.age + partial) / 14.0;
                double a = 0.8 * Math.pow(Math.max(0, 1 - x), 1.5) * sp.strength * this.lvI[ti]
                    * maskDrain(sp.s, partial) * fade;
                if (a <= 0.01) {
                    continue;
                }
                double nx = at[3];
                double ny = at[4];
                double nz = at[5];
                // The ring sits 0.04 off the surface to avoid z-fighting, and widens from 0.3 to
                // 2.4.
                hoop(ADD, ctx.cam, at[0] + nx * 0.04, at[1] + ny * 0.04, at[2] + nz * 0.04,
                    nx, ny, nz, 0.3 + 2.1 * x, 0.3, st.core, a, 12, 0.25, 0, 6.283185307179586);
                double out = 0.3 + 0.9 * x;
                double rise = 0.9 * (1 - x);

                for (int j = 0; j < 3; j++) {
                    // Three spikes are spaced about 120 degrees apart, with the pattern rotated by
                    // the splash position so neighbouring splashes differ.
                    double ang = j * 2.094 + sp.s;
                    double ca = Math.cos(ang);
                    double sa = Math.sin(ang);
                    double dx = at[6] * ca + at[9] * sa;
                    double dy = at[7] * ca + at[10] * sa;
                    double dz = at[8] * ca + at[11] * sa;
                    Vec3 base = new Vec3(
                        at[0] + nx * 0.05 + dx * out,
                        at[1] + ny * 0.05 + dy * out,
                        at[2] + nz * 0.05 + dz * out);
                    Vec3 tip = new Vec3(
                        base.x + nx * rise + dx * 0.2,
                        base.y + ny * rise + dy * 0.2,
                        base.z + nz * rise + dz * 0.2);
                    FxGeometry.spike(ADD, ctx.cam, ctx.left, ctx.up, base, tip, 0.07f, st.hot, st.core, (float) (0.7 * a));
                }
            }
        }

    }

}
