package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class WorldBossConduits {

    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core, int glow, int deep,
            int bed, int beamBody, int tube, double speed, double tail, double hw, Rider rider, Motif motif, int every,
            int gaMul) {}

    private static final Budget BUDGET = new Budget();

    /** Fog quads (painted faces, river bed). */
    private static final Quads FOG = new Quads();
    /** Additive energy quads. */
    private static final Quads ADD = new Quads();
    /** Ink quads (the dark river's core). */
    private static final Quads INK = new Quads();

    /** View context for one render call: camera position, camera basis and partial tick. */
    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        double dist(double x, double y, double z) {
            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** One transient ring at a conduit's base: an ignition burst or a surge shock. */
    private static final class Shock {
        final int ti;
        final boolean ignite;
        final double strength;
        int age;

        Shock(int ti, boolean ignite, double strength) {
            this.ti = ti;
            this.ignite = ignite;
            this.strength = strength;
        }

        int life() {
            return ignite ? 22 : 16;
        }
    }

    private static final class Net {
        final WorldBossConduitGeometry.Conduit[] types;
        final Style[] styles;

        int tickNow;

        int phase = 0;
        int igniteTick;
        int surgeTick = -999;
        double h = 1.0;

        final double[] beatAcc;
        final double[] flowClock;
        final int[] beats;
        final double[] lvI;
        final boolean[] lvGutter;

        final List<Shock> shocks = new ArrayList<>();

        /** Per-pipe flicker: the product of two value-noise layers, scaled into 0.25..1. */
        double gutterFlicker(int key, double partial) {
            // Noise time advances 0.11 per tick, and the partial tick is added so the flicker
            // moves smoothly between ticks.
            double x = (tickNow + partial) * 0.11;
            // The two noise layers use different seeds and rates, and key offsets each pipe. Each
            // noise factor is assumed to be in 0..1, so their product times 0.75 plus 0.25 stays
            // in 0.25..1.
            return 0.25 + 0.75 * vnoise(x + key * 0.37, 913L) * vnoise(x * 1.7 + key, 211L);
        }

        void draw(Ctx ctx, float fade, double gaT) {
            // Nothing is drawn in phase 0 or once drained() holds, and levels() is not updated in
            // that case.
            if (phase == 0 || drained()) return;
            levels(gaT);
            int n = types.length;

            // pass A — per-conduit layers, recording how many quads each conduit used
            int[] typeQuads = new int[n];
            double[][] beam = new double[n][];
            for (int ti = 0; ti < n; ti++) {
                // Each conduit's pass A starts with the full 4000-quad limit; its count is
                // measured from BUDGET.used at entry, so typeQuads[ti] is the quads this conduit
                // added in pass A.
                int q0 = BUDGET.used;
                BUDGET.limit = 4000;
                beam[ti] = beamState(ti, ctx.partial(), gaT);
                double[] gem = gemLight(ti, ctx.partial(), gaT);
                drawPaint(ctx, ti, fade);
                drawCurrent(ctx, ti, fade);
                drawRiver(ctx, ti, fade);
                drawSeam(ctx, ti, fade, gem);
                drawGem(ctx, ti, fade, gem, beam[ti]);
                drawBeam(ctx, ti, fade, gaT, beam[ti]);
                drawComets(ctx, ti, fade, false);
                drawSplashes(ctx, ti, fade);
                typeQuads[ti] = BUDGET.used - q0;
            }

            // pass B — shared network layers, capped at 1450 more quads
            int q1 = BUDGET.used;
            // The shared layers get at most 1450 quads beyond what pass A used, never beyond 4000
            // in total. If pass A already used 3000, the limit is 4000; if it used 2000, the limit
            // is 3450.
            BUDGET.limit = Math.min(4000, q1 + 1450);
            drawNetRiver(ctx, fade);
            drawRing(ctx, fade);
            drawTrunks(ctx, fade);
            drawNexus(ctx, fade);
            // Only pass B's overflow is taken here; exceeded is then cleared before each conduit
            // in pass C, so each later check sees only that conduit's own overflow.
            boolean held = BUDGET.exceeded;

            // pass C — underlay comets, then riders and beam motifs, each limited to what is
            // left of the conduit's 1600-quad share
            for (int ti = 0; ti < n; ti++) {
                int q0 = BUDGET.used;
                // A conduit's 1600-quad share is cut by what it already used. If pass A drew 1200
                // quads, underlay comets may add 400; if it drew 1700, max(0, ...) leaves a limit
                // equal to the current count, so nothing more is drawn.
                BUDGET.limit = Math.min(4000, q0 + Math.max(0, 1600 - typeQuads[ti]));
                BUDGET.exceeded = false;
                drawComets(ctx, ti, fade, true);
                held |= BUDGET.exceeded;
                // This is added back so the rider loop below only gets what is left of the same
                // 1600 share after the comets.
                typeQuads[ti] += BUDGET.used - q0;
            }
            // The riders and motifs run in a loop of their own after every conduit's underlay
            // comets, so they are drawn over them.
            for (int ti = 0; ti < n; ti++) {
                int q0 = BUDGET.used;
                BUDGET.limit = Math.min(4000, q0 + Math.max(0, 1600 - typeQuads[ti]));
                BUDGET.exceeded = false;
                drawRider(ctx, ti, fade, gaT);
                drawBeamMotif(ctx, types[ti], styles[ti], beam[ti][0], beam[ti][1],
                        tickNow + ctx.partial(), tickNow, fade);
                held |= BUDGET.exceeded;
                typeQuads[ti] += BUDGET.used - q0;
            }
            // The limit goes back to the full 4000 so the next frame's pass A does not start under
            // a pass C cap.
            BUDGET.limit = 4000;
            if (held) logCap("conduit");
        }

        private int[] palette(int ti) {
            Style st = styles[ti];
            return new int[]{st.hot(), st.core(), st.glow()};
        }

        // ----------------------------------------------------------------------------------
        // painted faces: flat body-coloured fog on every face not in state 2
        // ----------------------------------------------------------------------------------

        void drawPaint(Ctx ctx, int ti, float fade) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            // The square root of the level raises low levels. A level of 0.25 gives half of bodyA,
            // not a quarter.
            double base = st.bodyA() * Math.sqrt(lvI[ti]);
            int c = st.body();
            double partial = ctx.partial();
            for (int f = 0; f < cd.faceCount; f++) {
                if (cd.faceState[f] == 2) continue;
                double sf = cd.faceS[f];
                double a = base * maskReveal(ti, sf) * maskDrain(sf, partial) * fade;
                // Each group of three consecutive faces shares one flicker key. The factor lies in
                // 0.55..1 when gutterFlicker is in 0..1, so guttering paint dims but never goes
                // fully out.
                if (lvGutter[ti]) a *= 0.55 + 0.45 * gutterFlicker(f / 3, partial);
                if (a <= 0.003) continue;
                float al = (float) a;
                // faceCorners holds 12 floats per face: four corners with x, y and z each, in the
                // order passed to quadShaded.
                int o = f * 12;
                float[] q = cd.faceCorners;
                FxGeometry.quadShaded(FOG, ctx.cam(), q[o], q[o + 1], q[o + 2], c, al, q[o + 3], q[o + 4],
                        q[o + 5], c, al, q[o + 6], q[o + 7], q[o + 8], c, al, q[o + 9], q[o + 10], q[o + 11],
                        c, al);
            }
        }

        // ----------------------------------------------------------------------------------
        // current: cur-coloured flow bands scrolling over the faces, alpha per corner
        // ----------------------------------------------------------------------------------

        void drawCurrent(Ctx ctx, int ti, float fade) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            double partial = ctx.partial();
            double phi = flowClock[ti] + flowSpeed(ti) * partial;
            double amp = st.curA() * lvI[ti];
            int c = st.cur();
            float[] al = new float[4];
            for (int f = 0; f < cd.faceCount; f++) {
                if (cd.faceState[f] == 2) continue;
                double sf = cd.faceS[f];
                double m = maskReveal(ti, sf) * maskDrain(sf, partial) * fade;
                if (m <= 0.003) continue;
                double gk = lvGutter[ti] ? gutterFlicker(f / 3, partial) : 1.0;
                float max = 0f;
                for (int k = 0; k < 4; k++) {
                    double w = flowBand(cd.faceCornerS[f * 4 + k], phi);
                    // Alpha is worked out per corner from that corner's path distance, so a flow
                    // band can fade across a single face. The 0.2 floor keeps faces lit between
                    // bands.
                    al[k] = (float) Math.min(1.0, amp * m * gk * (0.2 + 0.8 * w));
                    max = Math.max(max, al[k]);
                }
                // The face is skipped only if all four corners are near zero.
                if (max <= 0.003f) continue;
                int o = f * 12;
                float[] q = cd.faceCorners;
                FxGeometry.quadShaded(ADD, ctx.cam(), q[o], q[o + 1], q[o + 2], c, al[0], q[o + 3], q[o + 4],
                        q[o + 5], c, al[1], q[o + 6], q[o + 7], q[o + 8], c, al[2], q[o + 9], q[o + 10],
                        q[o + 11], c, al[3]);
            }
        }

        // ----------------------------------------------------------------------------------
        // river: bed sheet, halo tube and core ribbon along the path from the seam onward
        // ----------------------------------------------------------------------------------

        /** Reveal × drain mask at a river path distance, with gutter flicker when guttering. */
        double riverGate(int ti, double s, double partial) {
            double gg = maskReveal(ti, s) * maskDrain(s, partial);
            if (lvGutter[ti]) {
                // The pipe key is the path distance in steps of 3, so flicker on the river changes
                // in 3-unit stretches.
                gg *= 0.55 + 0.45 * gutterFlicker((int) (s / 3.0), partial);
            }
            return gg;
        }

        void drawRiver(Ctx ctx, int ti, float fade) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            WorldBossConduitGeometry.Path p = cd.path;
            double partial = ctx.partial();
            double phi = flowClock[ti] + flowSpeed(ti) * partial;
            double lvl = lvI[ti];
            boolean dark = dark(st);

            // The river starts 0.2 before the seam end, so it overlaps the seam's foot and no gap
            // shows.
            double s0 = Math.max(0.0, cd.seamEnd - 0.2);
            Run gr = new Run(ctx, p, pathNodes(ctx, p, s0, cd.length, 2.0, p.kinks));
            double[] w = new double[gr.n], al = new double[gr.n];
            int[] cs = new int[gr.n];
            // river bed: wide, faint fog sheet
            for (int i = 0; i < gr.n; i++) {
                double s = gr.s[i];
                // Width grows with camera distance but never goes below 2.2. At 200 blocks it is
                // 4.0, which keeps the far river visible.
                w[i] = Math.max(2.2, 0.020 * gr.dist[i]);
                cs[i] = st.bed();
                al[i] = 0.34 * Math.sqrt(lvl) * maskReveal(ti, s) * maskDrain(s, partial) * fade;
            }
            gr.sheet(FOG, ctx, 0.040, 0, w, cs, al);
            // tube halo, a little stronger with distance
            int tubeCol = dark ? 0xFF6A56FF : st.tube();
            double tubeA = 0.55 * (dark ? 1.3 : 1.0) * lvl;
            for (int i = 0; i < gr.n; i++) {
                double s = gr.s[i], d = gr.dist[i];
                w[i] = Math.max(4.4, 0.05 * d);
                cs[i] = tubeCol;
                al[i] = tubeA * (0.8 + 0.2 * flowBand(s, phi))
                        * (1.0 + 0.5 * smooth(40.0, 90.0, d)) * riverGate(ti, s, partial) * fade;
            }
            gr.tube(ADD, ctx, 0.600, w, cs, al);

            // core ribbon at a finer node step
            Run cr = new Run(ctx, p, pathNodes(ctx, p, s0, cd.length, 1.0, p.kinks));
            int n = cr.n;
            w = new double[n]; al = new double[n]; cs = new int[n];
            double[] band = new double[n], gate = new double[n];
            for (int i = 0; i < n; i++) {
                band[i] = flowBand(cr.s[i], phi);
                gate[i] = riverGate(ti, cr.s[i], partial);
            }
            if (dark) {
                for (int i = 0; i < n; i++) {
                    w[i] = Math.max(1.3, 0.013 * cr.dist[i]);
                    cs[i] = 0xFF6A56FF;
                    al[i] = 0.75 * lvl * (0.7 + 0.3 * band[i]) * gate[i] * fade;
                }
                cr.sheet(ADD, ctx, 0.060, 0, w, cs, al);
                // two thin pale edge lines on either side
                for (int i = 0; i < n; i++) {
                    w[i] = Math.max(0.45, 0.006 * cr.dist[i]);
                    cs[i] = 0xFFE6DAFF;
                    al[i] = 0.95 * lvl * (0.7 + 0.3 * band[i]) * gate[i] * fade;
                }
                // The ±0.78 offsets put the two pale edge lines on either side of the core sheet
                // drawn at offset 0.
                cr.sheet(ADD, ctx, 0.070, -0.78, w, cs, al);
                cr.sheet(ADD, ctx, 0.070, 0.78, w, cs, al);
                // dark ink core
                for (int i = 0; i < n; i++) {
                    double s = cr.s[i];
                    w[i] = Math.max(0.6, 0.006 * cr.dist[i]);
                    cs[i] = 0xFF07040A;
                    // The ink alpha has no level or gate factor. The core stays dark under
                    // guttering and low levels until the reveal or drain masks hide it.
                    al[i] = 0.7 * maskReveal(ti, s) * maskDrain(s, partial) * fade;
                }
                cr.sheet(INK, ctx, 0.090, 0, w, cs, al);
                // Dark styles stop here; the coloured core ribbon below is drawn only for styles
                // that are not dark.
                return;
            }
            for (int i = 0; i < n; i++) {
                w[i] = Math.max(1.25, 0.012 * cr.dist[i]);
                cs[i] = FxGeometry.lerpColor(st.river(), st.hot(), (float) (0.45 * band[i]));
                // Alpha runs from 0.55 to 1.0 of its peak as the flow band goes from 0 to 1.
                al[i] = 0.85 * lvl * (0.55 + (1.0 - 0.55) * band[i]) * gate[i] * fade;
            }
            cr.sheet(ADD, ctx, 0.060, 0, w, cs, al);
        }

        // ----------------------------------------------------------------------------------
        // seam: a wide strand from the gem down to the river mouth, with a thin hot line
        // ----------------------------------------------------------------------------------

        void drawSeam(Ctx ctx, int ti, float fade, double[] gem) {
            double b = gem[0], lub = gem[2];
            if (b <= 0.003) return;
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            double[] foot = new double[12];
            cd.path.at(cd.seamEnd, foot);
            double nx = cd.gemNx, nz = cd.gemNz;
            double width = Math.max(2.6, 0.03 * ctx.dist(cd.gemX, cd.gemY, cd.gemZ));
            double k = Math.min(1.0, b) * (0.85 + 0.15 * lub) * fade;
            int hotCol = dark(st) ? 0xFFE6DAFF : st.hot();

            final int N = 5;
            Vec3[] pts = new Vec3[N], hotPts = new Vec3[N];
            float[] w = new float[N], wh = new float[N], al = new float[N], ah = new float[N];
            int[] cs = new int[N], ch = new int[N];
            // the strand is pushed 0.35 along the gem normal, the hot line 0.05 further
            for (int i = 0; i < N; i++) {
                // f runs 0, 0.25, 0.5, 0.75 and 1 along the strand, from the gem (f=0) to the seam
                // foot (f=1).
                double f = (double) i / (N - 1);
                double x = cd.gemX + (foot[0] - cd.gemX) * f + nx * 0.35;
                // The strand starts at the fixed height 78.6, not at gemY, and runs down to the
                // foot's height.
                double y = 78.6 + (foot[1] - 78.6) * f;
                double z = cd.gemZ + (foot[2] - cd.gemZ) * f + nz * 0.35;
                pts[i] = new Vec3(x, y, z);
                hotPts[i] = new Vec3(x + nx * 0.05, y, z + nz * 0.05);
                w[i] = (float) width;
                wh[i] = 0.9f;
                cs[i] = lerp3(st.hot(), st.core(), st.glow(), f, 0.40);
                ch[i] = hotCol;
                al[i] = (float) (0.65 * k * (1.0 - 0.25 * f));
                ah[i] = (float) (0.95 * k);
            }
            FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(), pts, w, cs, al);
            FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(), hotPts, wh, ch, ah);
        }

        // ----------------------------------------------------------------------------------
        // gem: ignition, heartbeat, HP dimming, surge and drain brightness, plus shock rings
        // ----------------------------------------------------------------------------------

        /** {brightness, ray energy, lub weight} before any surge-type modifiers. */
        double[] gemBrightness(int ti, double partial, double gaT) {
            double tau = tickNow + partial - igniteTick;
            // Ignition rises over 8 ticks and adds a bump of up to 60% centred near tick 9, so the
            // gem overshoots before it settles.
            double ign = smooth(0.0, 8.0, tau) * (1.0 + 0.6 * Math.exp(-Math.pow((tau - 9.0) / 5.0, 2)));
            double phi = WorldBossConduitGeometry.pyMod(beatAcc[ti] + partial / beatPeriod(), 1.0);
            // The heartbeat is held off until 44 ticks after ignition.
            double lub = tau > 44.0 ? lubdub(phi) : 0.0;
            double gemI = phase != 2 ? hpBeam(h) : 1.0;
            if (lvGutter[ti]) {
                int k = beats[ti] + 1;
                // A beat is dropped when (beats+1) % 3 == 2; the other beats play at 60%.
                lub *= (k % 3 == 2) ? 0.0 : 0.6; // guttering pipes drop every third beat
                gemI *= gutterFlicker(17 + ti, partial);
            }
            // an attacking conduit's surge lifts the HP dimming toward full
            double w = !Double.isNaN(gaT) && attacking(types[ti]) && phase != 2
                    ? surgeLevel(gaT) : 0.0;
            // With a surge weight w of 1, gemI goes to 1.0 whatever the HP dimming was; with 0.5
            // it goes halfway there.
            gemI += (1.0 - gemI) * w;
            double b = ign * gemI * (0.8 + 0.3 * lub);
            double ray = smooth(2.0, 12.0, tau);
            if (tickNow - surgeTick < 30) {
                // k falls from 1 to 0 over the 30 ticks after a surge, so the flash peaks at 1.8
                // times brightness and eases out.
                double k = 1.0 - (tickNow + partial - surgeTick) / 30.0;
                b *= 1.0 + 0.8 * Math.pow(Math.max(0.0, k), 1.5);
            }
            if (phase == 2) {
                double ft = drainTau(partial);
                // While draining, the gem flares up to 2.5 times brightness over the first 10
                // ticks, then fades linearly to zero by tick 20.
                if (ft < 10.0) {
                    b *= 1.0 + 1.5 * (1.0 - ft / 10.0);
                    ray *= 1.0 + 0.5 * (1.0 - ft / 10.0);
                } else {
                    double k = Math.max(0.0, 1.0 - (ft - 10.0) / 10.0);
                    b *= k;
                    ray *= k;
                }
            }
            return new double[]{b, ray, lub};
        }

        /** {brightness, ray energy, lub weight, beacon mul, spin, overcharged flag (1 or 0)};
         *  surge-type modifiers are skipped for NaN gaT and in phase 2. */
        double[] gemLight(int ti, double partial, double gaT) {
            double[] br = gemBrightness(ti, partial, gaT);
            double b = br[0], ray = br[1], beaconMul = 1.0, spin = 0.0, third = 0.0;
            SurgeType sv = Double.isNaN(gaT) ? null : surgeOf(types[ti]);
            if (sv != null && phase != 2) {
                b *= sv.gemMul(gaT);
                ray *= sv.rayMul(gaT);
                beaconMul = sv.beaconMul(gaT);
                spin = sv.spin(gaT);
                third = sv.overcharged ? 1.0 : 0.0;
            }
            return new double[]{b, ray, br[2], beaconMul, spin, third};
        }

        void drawGem(Ctx ctx, int ti, float fade, double[] gem, double[] beam) {
            double b = gem[0] * fade;
            if (b <= 0.003) return;
            drawGemShape(ctx, types[ti], gemColors(styles[ti]), b, gem[1], gem[2], gem[3],
                    gem[4], gem[5] > 0.5);
            drawShocks(ctx, ti, fade, beam[0]);
        }

        void drawShocks(Ctx ctx, int ti, float fade, double lv) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            Style st = styles[ti];
            double partial = ctx.partial();
            double yTop = Double.NaN;
            // yTop becomes the highest gold band plus 0.5. It stays NaN when there are no bands,
            // and then the upper ring is skipped.
            for (int yb : cd.goldBands) yTop = Double.isNaN(yTop) ? yb + 0.5 : Math.max(yTop, yb + 0.5);
            double full = 2.0 * Math.PI;
            for (Shock sh : shocks) {
                if (sh.ti != ti) continue;
                if (sh.ignite) {
                    // x runs from 0 to 1 over the shock's life: 22 ticks for an ignition, 16 for a
                    // surge.
                    double x = (sh.age + partial) / sh.life();
                    double a = 0.95 * Math.pow(Math.max(0.0, 1.0 - x), 1.2) * sh.strength;
                    hoop(ADD, ctx.cam(), cd.baseX, 80.45, cd.baseZ, 0, 1, 0,
                            2.0 + 14.0 * Math.pow(x, 0.60), 0.6 + 1.8 * x, st.hot(), Math.min(1.0, a) * fade,
                            24, 0.30, 0, full);
                    continue;
                }
                double x = (sh.age + partial) / sh.life();
                // The surge shock alpha is scaled by the beam level, with a floor of 0.4, so
                // shocks still show on a dim beam.
                double a = 0.85 * Math.pow(Math.max(0.0, 1.0 - x), 1.4) * sh.strength * Math.max(lv, 0.4);
                hoop(ADD, ctx.cam(), cd.baseX, 80.45, cd.baseZ, 0, 1, 0,
                        1.8 + 6.0 * Math.pow(x, 0.70), 0.45 + 1.1 * x, st.core(), Math.min(1.0, a) * fade,
                        16, 0.30, 0, full);
                if (!Double.isNaN(yTop)) {
                    hoop(ADD, ctx.cam(), cd.baseX, yTop, cd.baseZ, 0, 1, 0,
                            2.4 + 5.0 * Math.pow(x, 0.70), 0.4 + 0.9 * x, st.glow(), Math.min(1.0, 0.8 * a) * fade,
                            16, 0.30, 0, full);
                }
            }
        }
    }
}
