package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class WorldBossConduits {

    private enum Rider {HOOP, EMBERS, WEAVE, BOLT, LEAVES, RIME, CHEVRON, BUBBLES, DUNE, GUST, RUNE, PROCESSION, RUBBLE, WISPS, COIL, INK, GLINT, TWINKLE}

    /**
     * The look of one conduit type: its colors and alphas, flow speed, comet tail, half width,
     * the rider shape that travels along it and its motif.
     */
    private record Style(int body, float bodyA, int cur, float curA, int river, int hot, int core, int glow, int deep,
                         int bed,
                         int beamBody, int tube,
                         double speed, double tail, double hw,
                         Rider rider, Motif motif, int every, int gaMul) {
    }

    private static final Quads ADD = new Quads();

    /**
     * A comet travelling along conduit ti: s is its head position on the path, and a carrier must
     * stay behind the surge front.
     */
    private static final class Comet {
        final int ti;
        double s;
        final double strength, tail, speedK;
        final int beat;
        final boolean front;
        final boolean carrier;

        Comet(int ti, double strength, double tail, double speedK, int beat, boolean front, boolean carrier) {
            this.ti = ti;
            this.strength = strength;
            this.tail = tail;
            this.speedK = speedK;
            this.beat = beat;
            this.front = front;
            this.carrier = carrier;
        }

        boolean fedEntry, fedJunction;
        long feet;
    }
    /**
     * One particle placed at path position s with sideways offset off; it is alive until age
     * reaches life.
     */
    private static final class Part {
        final double s, off;
        final int life, seed;
        int age;

        Part(double s, int life, int seed, double off) {
            this.s = s;
            this.life = life;
            this.seed = seed;
            this.off = off;
        }
    }
    private static final class Net {
        final WorldBossConduitGeometry.Conduit[] types;
        final Style[] styles;
        int tickNow;
        final double[] lvI;
        final List<Comet> comets = new ArrayList<>();
        final List<List<Part>> parts = new ArrayList<>();

        /**
         * Draws the rider of conduit ti, either its particles or one shape per comet; gaT is NaN
         * when there is no group attack.
         */
        void drawRider(WorldBossConduits.Ctx ctx, int ti, float fade, double gaT) {
            WorldBossConduitGeometry.Conduit cd = types[ti];
            WorldBossConduitGeometry.Path p = cd.path;
            Style st = styles[ti];
            Rider rider = st.rider();
            double partial = ctx.partial();
            double tnow = tickNow + partial;
            double[] at = new double[12];
            // A surge needs a real group-attack time (NaN means none), a conduit that is
            // attacking, and gaT within 22 to 190 inclusive; outside that window the rider keeps
            // its normal size and amplitude.
            boolean surging = !Double.isNaN(gaT) && attacking(cd) && gaT >= 22 && gaT <= 190;
            // Particle riders draw from this conduit's own Part list and return early, so they
            // never touch the comet list below.
            if (particleRider(rider)) {
                double size = surging && rider == Rider.EMBERS ? 1.4 : 1.0;
                List<Part> list = parts.get(ti);
                for (int k = 0; k < list.size(); k++) {
                    Part q = list.get(k);
                    p.at(q.s, at);
                    double d = ctx.dist(at[0], at[1], at[2]);
                    // Particles past 140 blocks from the camera are never drawn; between 48 and
                    // 140 only every second one (even index k) is drawn, halving the cost at mid
                    // range.
                    if (d > 140.0 || (d > 48.0 && (k % 2) != 0))
                        continue;
                    double age = q.age + partial;
                    // x is the particle's life fraction: 0 at birth and 1 at age == life. Adding
                    // the partial tick keeps it smooth between ticks, e.g. age 9 plus partial 0.5
                    // over life 20 gives x = 0.475.
                    double x = age / q.life;
                    // The drain mask and the fade scale every particle's alpha, so a fully drained
                    // point or a fade of 0 hides it even while it is still alive.
                    double m = maskDrain(q.s, partial) * fade;
                    double[] P0 = {at[0], at[1], at[2]};
                    double[] N = {at[3], at[4], at[5]};
                    double[] S = {at[9], at[10], at[11]};
                    switch (rider) {
                        case EMBERS -> {

                            double rise = 0.07 * age;
                            // The phase offset seed % 7 sets particles apart so they don't sway in
                            // lockstep.
                            double sway = 0.29 * Math.sin(age * 0.21 + (q.seed % 7));

                            double[] base = add3(P0, N, 0.08 + rise, S, q.off + sway);

                            double lean = 0.13 * Math.cos(age * 0.21);
                            double[] up = {N[0] * 0.8 + S[0] * lean, N[1] * 0.8 + S[1] * lean, N[2] * 0.8 + S[2] * lean};
                            for (int c = 0; c < 3; c++)
                                up[c] *= size;
                            // The alpha fades in over the first tenth of life and fades out as (1
                            // - x)^1.1, clamped to 1 after the level and mask scale it.
                            double a = Math.min(1, Math.pow(1 - x, 1.1) * smooth(0.00, 0.10, x) * lvI[ti] * m);
                            Vec3 mid = new Vec3(base[0] + up[0] * 0.45, base[1] + up[1] * 0.45, base[2] + up[2] * 0.45);
                            int col = FxGeometry.lerpColor(st.core(), st.glow(), (float) x);
                            // the ember as two spikes from its midpoint: one up its leaning axis,
                            // a fainter one back down to its base.
                            FxGeometry.spike(ADD, ctx.cam(), ctx.left(), ctx.up(), mid, new Vec3(base[0] + up[0], base[1] + up[1], base[2] + up[2]), (float) (0.088 * size), col, st.glow(), (float) a);
                            FxGeometry.spike(ADD, ctx.cam(), ctx.left(), ctx.up(), mid, new Vec3(base[0], base[1], base[2]), (float) (0.088 * size), col, st.glow(), (float) (a * 0.8));
                        }
                        case RIME -> {

                            double grow = smooth(0.00, 0.25, x);

                            double[] base = add3(P0, S, q.off * 1.4, N, 0.0);

                            // Height is one of five steps set by seed % 5: 0.26, 0.3325, 0.405,
                            // 0.4775 or 0.55, scaled by the grow-in. Seeds must be non-negative,
                            // or Java's % gives a negative step.
                            double hgt = (0.26 + 0.29 * (q.seed % 5) / 4.0) * grow;
                            double a = Math.min(1, 0.9 * (1 - smooth(0.60, 1.00, x)) * lvI[ti] * m);
                            FxGeometry.spike(ADD, ctx.cam(), ctx.left(), ctx.up(), new Vec3(base[0], base[1], base[2]), new Vec3(base[0] + N[0] * hgt, base[1] + N[1] * hgt, base[2] + N[2] * hgt), 0.08f, st.core(), st.hot(), (float) a);
                        }
                        case BUBBLES -> {

                            // The bubble ring grows from 0.16 at birth to 0.72 at the end of life
                            // while its alpha falls off linearly.
                            double r = 0.16 + 0.56 * x;
                            double a = 0.75 * (1 - x) * lvI[ti] * m;

                            double[] c = add3(P0, N, 0.04, S, q.off);
                            hoop(ADD, ctx.cam(), c[0], c[1], c[2], N[0], N[1], N[2], r, 0.10, st.core(), a, 8, 0.25, 0, Math.PI * 2);
                        }
                        case WISPS -> {
                            Vec3[] pts = new Vec3[6];
                            float[] w = new float[6];
                            int[] cs = new int[6];
                            float[] al = new float[6];
                            for (int i = 0; i < 6; i++) {
                                double f = i / 5.0;
                                // The strand's height grows with life from 0.64 at birth to 2.54
                                // at the end; f runs 0 to 1 across its six points.
                                double hgt = (0.64 + 1.9 * x) * f;
                                double curl = 0.40 * f * Math.sin(age * 0.06 + f * 4 + (q.seed % 5));

                                double[] pt = add3(P0, N, hgt, S, q.off + curl);
                                pts[i] = new Vec3(pt[0], pt[1], pt[2]);
                                w[i] = (float) (0.35 * (1 - 0.5 * f));
                                cs[i] = FxGeometry.lerpColor(st.core(), st.glow(), (float) f);
                                al[i] = (float) (0.55 * (1 - x) * smooth(0.0, 0.2, x) * (1 - 0.6 * f) * lvI[ti] * m);
                            }
                            // one soft curling strand rising from each particle.
                            FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(), pts, w, cs, al);
                        }
                        case TWINKLE -> {
                            // sin(pi * x) is 0 at birth and death and peaks at half life, so the
                            // twinkle has no cut-off at either end.
                            double a = Math.sin(Math.PI * x) * 0.95 * lvI[ti] * m;

                            double[] c = add3(P0, N, 0.19, S, q.off);

                            double ln = 0.29 + 0.19 * Math.sin(Math.PI * x);
                            Vector3f L = ctx.left(), U = ctx.up();
                            // star glint: four camera-facing arms, up, down, left and right.
                            double[][] dirs = {{U.x, U.y, U.z, L.x, L.y, L.z}, {-U.x, -U.y, -U.z, L.x, L.y, L.z}, {L.x, L.y, L.z, U.x, U.y, U.z}, {-L.x, -L.y, -L.z, U.x, U.y, U.z}};
                            for (double[] dd : dirs)
                                faceSpike(ADD, ctx.cam(), c[0], c[1], c[2], c[0] + dd[0] * ln, c[1] + dd[1] * ln, c[2] + dd[2] * ln, dd[3], dd[4], dd[5], 0.05, st.hot(), st.core(), a, 0.0);
                        }
                        default -> {
                        }
                    }
                }
                return;
            }
            // While surging, the weave swings twice as wide.
            double ampMul = surging && rider == Rider.WEAVE ? 2.0 : 1.0;
            for (Comet c : comets) {
                // Comets of other conduits and those not yet on the path (s <= 0) are skipped.
                if (c.ti != ti || c.s <= 0)
                    continue;
                // The head moves on by the part of a tick already passed, at the conduit's flow
                // speed times the comet's own speed factor.
                double sh = c.s + flowSpeed(ti) * c.speedK * partial;
                // A carrier comet must not run ahead of the surge front, so it stays hidden until
                // the front has passed its head.
                if (c.carrier && sh > surgeFrontNow(cd, partial))
                    continue;

                p.at(sh, at);
                if (ctx.dist(at[0], at[1], at[2]) > 140.0)
                    continue;
                // The level only shades strength between 70% and 100%, so a comet on a quiet
                // conduit still shows; after the mask and fade are applied, anything at or below
                // 0.01 is skipped.
                double A = Math.min(1, 0.95 * c.strength * (0.70 + 0.30 * lvI[ti])) * maskDrain(sh, partial) * fade;
                if (A <= 0.01)
                    continue;
                double[] P = {at[0], at[1], at[2]};
                double[] N = {at[3], at[4], at[5]}, T = {at[6], at[7], at[8]}, S = {at[9], at[10], at[11]};
                switch (rider) {
                    case HOOP -> {

                        hoop(ADD, ctx.cam(), P[0] + N[0] * 0.48, P[1] + N[1] * 0.48, P[2] + N[2] * 0.48, T[0], T[1], T[2], 0.67, 0.11, st.hot(), 0.8 * A, 10, 0.25, 0, Math.PI * 2);
                    }
                    case BOLT -> {
                        // a jagged bolt through every second node of the comet; the jag is
                        // re-rolled every tick while surging and every second tick otherwise.
                        Nodes nodes = cometNodes(ctx, p, sh, c.tail, 0.0, 0.75);
                        if (nodes.n >= 2) {
                            int reseed = surging ? 1 : 2;
                            // The seed stays fixed for a whole reseed period and differs per comet
                            // by beat, so the jag holds still within a tick instead of flickering
                            // every frame.
                            Random rnd = new Random((tickNow / reseed) * 131L + c.beat);
                            double[] prev = null;
                            for (int i = 0; i < nodes.n; i += 2) {
                                // The first node has no sideways jag, so the bolt starts on the
                                // path.
                                double jag = i == 0 ? 0 : (rnd.nextDouble() * 0.70 - 0.35);
                                double upk = 0.08 + rnd.nextDouble() * 0.19;
                                double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Sn = nodes.side(i);
                                double[] q = {Pn[0] + Sn[0] * jag + Nn[0] * upk, Pn[1] + Sn[1] * jag + Nn[1] * upk, Pn[2] + Sn[2] * jag + Nn[2] * upk};
                                if (prev != null) {
                                    Vec3 a = new Vec3(prev[0], prev[1], prev[2]), b = new Vec3(q[0], q[1], q[2]);
                                    // a wide faint glow segment under a thin bright core.
                                    FxGeometry.segment(ADD, ctx.cam(), ctx.left(), ctx.up(), a, b, 0.26f, st.glow(), (float) (0.35 * A));
                                    FxGeometry.segment(ADD, ctx.cam(), ctx.left(), ctx.up(), a, b, 0.10f, st.hot(), (float) A);
                                }
                                prev = q;
                            }
                        }
                    }
                    case WEAVE -> {

                        Nodes nodes = cometNodes(ctx, p, sh, c.tail, 0.0, 0.75);
                        Strip strip = new Strip(nodes.n);
                        for (int i = 0; i < nodes.n; i++) {
                            double s = nodes.s(i);
                            double x = nodes.x(i);
                            double off = 0.21 * ampMul * Math.sin(s * 1.5 - tnow * 0.12);
                            double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Sn = nodes.side(i);
                            strip.add(Pn[0] + Sn[0] * off + Nn[0] * 0.02, Pn[1] + Sn[1] * off + Nn[1] * 0.02, Pn[2] + Sn[2] * off + Nn[2] * 0.02, Sn[0], Sn[1], Sn[2], 0.32 * (1 - 0.35 * x), FxGeometry.lerpColor(st.hot(), st.core(), (float) (0.30 + 0.70 * x)), 0.65 * A * prof(x) * maskDrain(s, partial));
                        }
                        strip.sheet(ADD, ctx.cam());
                    }
                    case LEAVES -> {

                        double[] l = new double[12];
                        for (int j = 0; j < 2; j++) {

                            // Two leaves trail the head at 1.3 and 3.4 path units; any that would
                            // fall at or before the path start is skipped.
                            double s = sh - 1.3 - 2.1 * j;
                            if (s <= 0)
                                continue;
                            p.at(s, l);
                            // The spin angle combines time, the leaf index and the comet's beat,
                            // so leaves of different comets spin out of phase.
                            double ang = tnow * 0.08 + j * 2.1 + c.beat;

                            double[] d = {l[6] * Math.cos(ang) + l[9] * Math.sin(ang), l[7] * Math.cos(ang) + l[10] * Math.sin(ang), l[8] * Math.cos(ang) + l[11] * Math.sin(ang)};
                            // the leaf's width axis, across both the normal and its spin direction.
                            double[] sd = cross(new double[]{l[3], l[4], l[5]}, d);

                            // The two leaves sit on opposite sides of the path, at -0.29 and +0.29
                            // along the side axis.
                            double off = j > 0 ? 0.29 : -0.29;
                            double cx = l[0] + l[3] * 0.06 + l[9] * off, cy = l[1] + l[4] * 0.06 + l[10] * off, cz = l[2] + l[5] * 0.06 + l[11] * off;
                            double a = 0.85 * A;
                            // the leaf as two spikes: a longer one forward and a shorter one back.
                            faceSpike(ADD, ctx.cam(), cx, cy, cz, cx + d[0] * 0.42, cy + d[1] * 0.42, cz + d[2] * 0.42, sd[0], sd[1], sd[2], 0.14, st.core(), st.hot(), a, a);
                            faceSpike(ADD, ctx.cam(), cx, cy, cz, cx - d[0] * 0.29, cy - d[1] * 0.29, cz - d[2] * 0.29, sd[0], sd[1], sd[2], 0.14, st.core(), st.glow(), a, a);
                        }
                    }
                    case DUNE -> {

                        double[] o = new double[12];
                        // The ridge's back end is clamped to the path start, so a head within 2.4
                        // of the start gives a shorter ridge.
                        p.at(Math.max(0, sh - 2.4), o);
                        // a ridge spanning from a point behind the head up to the head.
                        FxGeometry.ridgeSpan(ADD, ctx.cam(), new Vec3(o[0], o[1], o[2]), new Vec3(P[0], P[1], P[2]), new Vec3(o[9] * 0.56, o[10] * 0.56, o[11] * 0.56), new Vec3(S[0] * 0.56, S[1] * 0.56, S[2] * 0.56), new Vec3(o[3] * 0.16, o[4] * 0.16, o[5] * 0.16), new Vec3(N[0] * 0.26, N[1] * 0.26, N[2] * 0.26), st.core(), st.glow(), (float) Math.min(1, 0.45 * A), (float) Math.min(1, 0.80 * A));
                    }
                    case RUNE -> {

                        double q = 0.7;
                        // f is the head's position inside its 0.7-long cell, taken with a mod that
                        // stays non-negative.
                        double f = WorldBossConduitGeometry.pyMod(sh, q) / q;
                        // The rune holds still at the start of each cell and slides to the next
                        // cell only over the last 30% of it. For example, sh = 1.54 gives cell
                        // start 1.4 and f = 0.2, so the rune rests at 1.4.
                        double sq = (sh - WorldBossConduitGeometry.pyMod(sh, q)) + q * smooth(0.70, 1.0, f);
                        double[] o = new double[12];
                        p.at(sq, o);
                        hoop(ADD, ctx.cam(), o[0] + o[3] * 0.05, o[1] + o[4] * 0.05, o[2] + o[5] * 0.05, o[3], o[4], o[5], 0.55, 0.11, st.hot(), 0.85 * A, 12, 0.25, 0, Math.PI * 2);
                    }
                    case GUST -> {

                        // The gust is drawn 1.3 units ahead of the head with a tail 10% longer.
                        Nodes nodes = cometNodes(ctx, p, sh + 1.3, c.tail * 1.1, 0.0, 0.75);
                        Vec3[] pts = new Vec3[nodes.n];
                        float[] w = new float[nodes.n];
                        int[] cs = new int[nodes.n];
                        float[] al = new float[nodes.n];
                        for (int i = 0; i < nodes.n; i++) {
                            double s = nodes.s(i);
                            double x = nodes.x(i);
                            double lift = 0.26 + 0.35 * x;
                            double sway = 0.42 * Math.sin(s * 0.9 - tnow * 0.12 + c.beat);
                            double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Sn = nodes.side(i);
                            pts[i] = new Vec3(Pn[0] + Nn[0] * lift + Sn[0] * sway, Pn[1] + Nn[1] * lift + Sn[1] * sway, Pn[2] + Nn[2] * lift + Sn[2] * sway);
                            w[i] = (float) (0.54 * (1 - 0.5 * x));
                            cs[i] = FxGeometry.lerpColor(0xFFFFFFFF, st.glow(), (float) x);
                            al[i] = (float) (0.70 * A * prof(x) * maskDrain(s, partial));
                        }
                        // A strand needs at least two points.
                        if (nodes.n >= 2)
                            FxGeometry.softStrand(ADD, ctx.cam(), ctx.left(), ctx.up(), pts, w, cs, al);
                    }
                    case COIL -> {

                        Nodes nodes = cometNodes(ctx, p, sh, c.tail, 0.0, 0.75);
                        if (nodes.n >= 2) {
                            for (int k = 0; k < 2; k++) {
                                // The two coil strands are half a turn apart, so they wind around
                                // each other.
                                double strandPh = k * Math.PI;
                                Vec3[] pts = new Vec3[nodes.n];
                                float[] w = new float[nodes.n];
                                int[] cs = new int[nodes.n];
                                float[] al = new float[nodes.n];
                                for (int i = 0; i < nodes.n; i++) {
                                    double s = nodes.s(i);
                                    double x = nodes.x(i);
                                    double ang = s * 2.4 - tnow * 0.15 + strandPh;
                                    double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Sn = nodes.side(i);
                                    double up = 0.38 + 0.26 * Math.cos(ang), sw = 0.32 * Math.sin(ang);
                                    pts[i] = new Vec3(Pn[0] + Nn[0] * up + Sn[0] * sw, Pn[1] + Nn[1] * up + Sn[1] * sw, Pn[2] + Nn[2] * up + Sn[2] * sw);
                                    w[i] = 0.13f;
                                    cs[i] = FxGeometry.lerpColor(st.hot(), st.core(), (float) x);
                                    al[i] = (float) (0.85 * A * prof(x) * maskDrain(s, partial));
                                }
                                FxGeometry.strand(ADD, ctx.cam(), ctx.left(), ctx.up(), pts, w, cs, al);
                            }
                        }
                        // a short spike along the path above one of the first nodes.
                        if (nodes.n > 0) {
                            // The spike sits at the third node, or at the last node when there are
                            // fewer than three.
                            int i = Math.min(2, nodes.n - 1);
                            double[] Pn = nodes.p(i), Nn = nodes.nrm(i), Tn = nodes.tan(i);
                            int gc = FxGeometry.lerpColor(st.core(), 0xFFFFCF5A, 0.75f);
                            FxGeometry.spike(ADD, ctx.cam(), ctx.left(), ctx.up(), new Vec3(Pn[0] + Nn[0] * 0.38 - Tn[0] * 0.19, Pn[1] + Nn[1] * 0.38 - Tn[1] * 0.19, Pn[2] + Nn[2] * 0.38 - Tn[2] * 0.19), new Vec3(Pn[0] + Nn[0] * 0.38 + Tn[0] * 0.26, Pn[1] + Nn[1] * 0.38 + Tn[1] * 0.26, Pn[2] + Nn[2] * 0.38 + Tn[2] * 0.26), 0.11f, gc, 0xFFFFCF5A, (float) Math.min(1, 0.85 * A));
                        }
                    }
                    case GLINT -> {
                        double cx = P[0] + N[0] * 0.13, cy = P[1] + N[1] * 0.13, cz = P[2] + N[2] * 0.13;
                        // The flicker swings arm length between 10% and 100%, out of phase per
                        // comet by its beat.
                        double fl = 0.55 + 0.45 * Math.sin(tnow * 0.90 + c.beat);
                        // The arms along the path are 0.54 long and the ones across it 0.32, so
                        // the glint is stretched in the direction of flow.
                        double[][] arms = {{T[0], T[1], T[2], S[0], S[1], S[2], 0.54}, {-T[0], -T[1], -T[2], S[0], S[1], S[2], 0.54}, {S[0], S[1], S[2], T[0], T[1], T[2], 0.32}, {-S[0], -S[1], -S[2], T[0], T[1], T[2], 0.32}};

                        for (double[] arm : arms) {
                            double ln = arm[6] * fl;
                            faceSpike(ADD, ctx.cam(), cx, cy, cz, cx + arm[0] * ln, cy + arm[1] * ln, cz + arm[2] * ln, arm[3], arm[4], arm[5], 0.05, 0xFFFFFFFF, st.core(), A, 0.0);
                        }
                    }
                    case RUBBLE -> {

                        double[] r = new double[12];
                        for (int j = 0; j < 2; j++) {

                            double s = sh - 0.8 - 1.4 * j;
                            if (s <= 0)
                                continue;
                            p.at(s, r);
                            double ang = tnow * 0.25 + j * 1.7;

                            // The two shards sit on opposite sides at unequal offsets, -0.19 and
                            // +0.24, so they don't mirror each other.
                            double off = j > 0 ? 0.24 : -0.19;
                            double bx = r[0] + r[3] * 0.10 + r[9] * off;
                            double by = r[1] + r[4] * 0.10 + r[10] * off;
                            double bz = r[2] + r[5] * 0.10 + r[11] * off;
                            double ca = Math.cos(ang), sa = Math.sin(ang);
                            // The tumble axis turns through the tangent and side axes as ang grows
                            // and keeps a fixed lean toward the normal, then is scaled to the
                            // shard's 0.35 length.
                            double tx = (r[6] * ca + r[3] * 0.60 + r[9] * sa) * 0.35, ty = (r[7] * ca + r[4] * 0.60 + r[10] * sa) * 0.35, tz = (r[8] * ca + r[5] * 0.60 + r[11] * sa) * 0.35;
                            // a tumbling stone shard beside the path.
                            FxGeometry.shard(ADD, ctx.cam(), new Vec3(bx, by, bz), new Vec3(bx + tx, by + ty, bz + tz), 0.16f, st.core(), st.hot(), (float) Math.min(1, 0.85 * A));
                        }
                    }
                    default -> {
                    }
                }
            }
        }
    }

    private record Ctx(Vec3 cam, Vector3f left, Vector3f up, float partial) {
        /**
         * Straight-line distance from the camera, used to cull far riders.
         */
        double dist(double x, double y, double z) {
            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

}
