package com.telvivel.mod.combat.fx;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Arrays;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class WorldBossConduits {

    // ---- Shared palette and per-conduit styling ---------------------------------------------

    /** Per-conduit colors and beam parameters. */
    private record Style(
            int body, float bodyA, int cur, float curA,
            int river, int hot, int core, int glow, int deep,
            int bed, int beamBody, int tube,
            double speed, double tail, double hw,
            Rider rider, Motif motif, int every, int gaMul) {}

    private static int now;
    private static final Budget BUDGET = new Budget();
    private static final Budget SURGE_BUDGET = new Budget();
    private static final Quads FOG = new Quads();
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

    /** Per-frame quad allowance; remembers whether anything was refused. */
    static final class Budget {
        int used;
        int limit;
        boolean exceeded;

        void reset(int cap) {
            used = 0;
            limit = cap;
            exceeded = false;
        }

        boolean take() {
            // A refusal is remembered in exceeded until the next reset, so callers can log once
            // after drawing.
            if (used >= limit) {
                exceeded = true;
                return false;
            }
            used++;
            return true;
        }
    }

    /** Surge intensity over GA time: rises over 16..20, fades out over 160..190. */
    private static double surgeLevel(double t) {
        return smooth(16.0, 20.0, t) * (1.0 - smooth(160.0, 190.0, t));
    }

    /** The front's distance along this conduit's path, or -1 before release. */
    private static double surgeFront(WorldBossConduitGeometry.Conduit c, double t) {
        if (t < 22.0) {
            return -1.0;
        }
        // p is clamped to 1 after 36 time units, so from t 58 on the front stays at the full
        // length.
        double p = Math.min(1.0, (t - 22.0) / 36.0);
        return c.length * Math.pow(p, 1.35);             //tempo build: slow out of the apex, accelerating in
    }

    /** Surge front at the current render time, or -1 when no GA time is available. */
    private static double surgeFrontNow(WorldBossConduitGeometry.Conduit c, double partial) {
        double t = gaTime((float) partial);
        // NaN GA time means no surge timeline, reported as -1 just like before release.
        return Double.isNaN(t) ? -1.0 : surgeFront(c, t);
    }

    /**
     * A surge over one or two conduits: each floods along its path, the ring and its reachable
     * trunks, and conduits not already drawn by the net get their gem and beam dressed up.
     */
    private static final class Surge {
        final int ga;
        final char mode;
        final SurgeType[] types;
        float tick;
        int tickAt;

        Surge(WorldBossConduitGeometry.Geometry g, int ga, char mode, WorldBossConduitGeometry.Conduit a,
                WorldBossConduitGeometry.Conduit b) {
            this.ga = ga;
            this.mode = mode;
            // With two distinct conduits both flood; otherwise a single one is used, whichever of
            // a and b is non-null.
            WorldBossConduitGeometry.Conduit[] cs = a != null && b != null && a != b
                    ? new WorldBossConduitGeometry.Conduit[]{a, b}
                    : new WorldBossConduitGeometry.Conduit[]{a != null ? a : b};
            Territory terr = new Territory(g, cs);
            types = new SurgeType[cs.length];
            for (int i = 0; i < cs.length; i++) {
                //mode 'o' is the overcharged surge
                types[i] = new SurgeType(g, terr, i, mode == 'o');
            }
        }

        void draw(Ctx ctx, float fade, double t, Net net) {
            if (Double.isNaN(t)) {
                return;
            }
            double fadeOut = (1.0 - smooth(160.0, 190.0, t)) * fade;
            // Below this the whole surge is treated as invisible and nothing is drawn.
            if (fadeOut <= 0.003) {
                return;
            }
            for (SurgeType st : types) {
                st.drawFlood(ctx, t, fadeOut);
                //conduits the active net is drawing keep their own dress
                if (net != null && net.index(st.c) >= 0 && net.phase != 0 && !net.drained()) {
                    continue;
                }
                Style style = STYLES.get(st.c.name);
                // Ramps in over 16..22 and fades over 160..190, the same window as surgeLevel
                // except for a later ramp-in end.
                double w = smooth(16.0, 22.0, t) * (1.0 - smooth(160.0, 190.0, t));
                drawGemShape(ctx, st.c, gemColors(style), w * st.gemMul(t) * fade, w * st.rayMul(t),
                        0.0, st.beaconMul(t), st.spin(t), st.overcharged);
                double lv = w * st.beamMul(t);
                if (lv <= 0.003) {
                    continue;
                }
                //the beam draws against the conduit budget, then the surge budget is restored
                FOG.budget = ADD.budget = INK.budget = BUDGET;
                drawBeamShape(ctx, st.c, style, lv, 320.0, 0.0, st.beamWidthMul(t), fade);
                double[] pk = new double[24];
                int pn = drainPackets(st.overcharged, t, pk, 0);
                drawPackets(ctx, st.c, style, lv, 320.0, pk, pn, fade);
                drawBeamMotif(ctx, st.c, style, lv, 320.0, WorldBossConduits.now + ctx.partial(), WorldBossConduits.now, fade);
                FOG.budget = ADD.budget = INK.budget = SURGE_BUDGET;
                if (BUDGET.exceeded) {
                    logCap("conduit");
                }
            }
        }
    }

    /** Flood animation of one conduit within a surge. */
    private static final class SurgeType {
        final WorldBossConduitGeometry.Conduit c;
        final Style style;
        final boolean overcharged;
        final double tEntry;      //time the front reaches the ring entry
        final double limPlus;     //ring-sweep limits (degrees) per direction
        final double limMinus;
        final double arcToJunction;
        final double[] trunkStart; //per trunk: time its flood begins, NaN if it never floods
        final double[] trunkD0;   //arc distance of the trunk take-off (wave continuity)
        final WorldBossConduitGeometry.Geometry g;

        SurgeType(WorldBossConduitGeometry.Geometry g, Territory terr, int ti, boolean overcharged) {
            this.g = g;
            this.c = terr.types[ti];
            this.style = STYLES.get(c.name);
            this.overcharged = overcharged;
            //same easing as surgeFront, inverted at the ring entry
            tEntry = 22.0 + 36.0 * Math.pow(Math.min(1.0, c.ringEntry / c.length), 0.7407407407407407);
            //a single conduit has no shared territory: full sweep both ways
            boolean solo = terr.types.length == 1;
            limPlus = solo ? 180.0 : terr.limit(ti, c.entryAz, 1.0);
            limMinus = solo ? 180.0 : terr.limit(ti, c.entryAz, -1.0);
            arcToJunction = Math.toDegrees((c.junction - c.ringEntry) / g.ringR);
            trunkStart = new double[g.trunkAz.length];
            trunkD0 = new double[g.trunkAz.length];
            Arrays.fill(trunkStart, Double.NaN);
            for (int k = 0; k < g.trunkAz.length; k++) {
                if (g.trunkAz[k] == c.trunk) {
                    continue;                    //own trunk
                }
                if (!(solo || terr.trunkOwner[k] == ti)) {
                    continue;                    //trunk owned by another conduit
                }
                double arc = solo ? angDist(c.entryAz, g.trunkAz[k]) : terr.arcInside(ti, c.entryAz, g.trunkAz[k]);
                if (Double.isNaN(arc)) {
                    continue;
                }
                // The ring sweep advances at 6 units of arc per unit time (see drawFlood), so the
                // trunk starts when arc length / 6 has passed after tEntry; the same constant must
                // change in both places.
                trunkStart[k] = tEntry + Math.toRadians(arc) * g.ringR / 6.0;   //when the ring sweep reaches it
                // Trunk wave phase continues from the ring arc distance, so band() stays
                // continuous where the trunk leaves the ring.
                trunkD0[k] = c.ringEntry + Math.toRadians(arc) * g.ringR;
            }
        }

        /** Dress multipliers: ramp in over 18..26, fade out over 160..190. */
        double gemMul(double t) {
            return 1 + (overcharged ? 1.8 : 1.2) * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }
        double rayMul(double t) {
            return 1 + 0.3 * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }
        double beaconMul(double t) {
            return 1 + (overcharged ? 2.0 : 1.0) * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }
        double spin(double t) {
            // Spin grows linearly with no bound from t 18 on, 0.15 per unit time.
            return t > 18 ? 0.15 * (t - 18) : 0.0;
        }
        double beamMul(double t) {
            return 1 + (overcharged ? 2.2 : 1.5) * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }
        double beamWidthMul(double t) {
            return 1 + (overcharged ? 0.9 : 0.5) * smooth(18.0, 26.0, t) * (1 - smooth(160.0, 190.0, t));
        }

        /** Travelling brightness band along arc distance d: period 5, moving at 2.2 per unit time. */
        double band(double d, double t) {
            // Raising to 1.6 sharpens the bright crest; the result stays in 0..1.
            return Math.pow(0.5 + 0.5 * Math.cos(6.283185307179586 * (d - 2.2 * t) / 5.0), 1.6);
        }

        void drawFlood(Ctx ctx, double t, double fade) {
            if (t < 22) {
                return;
            }
            double hw = overcharged ? 1.05 : 0.7;
            int core = style.core(), hot = style.hot();
            //1) path flood up to the front, with coarser steps far from the camera
            double front = surgeFront(c, t);
            double[] at = new double[12];
            if (front > 0) {
                // Capacity covers one node per 2.25 units plus the endpoint and slack; steps far
                // away are longer, so there are fewer nodes, never more.
                Strip strip = new Strip(Math.max(2, (int) (front / 2.25) + 3));
                double s = 0;
                while (true) {
                    // Clamping makes the last node land exactly on the front before the loop ends.
                    double sv = Math.min(s, front);
                    c.path.at(sv, at);
                    // Nodes are nudged 0.05 along the normal in at[3..5] so the flood sits just
                    // above the conduit surface.
                    strip.add(at[0] + at[3] * 0.05, at[1] + at[4] * 0.05, at[2] + at[5] * 0.05,
                            at[9], at[10], at[11], hw, core, (0.55 + 0.45 * band(sv, t)) * fade);
                    if (sv >= front) {
                        break;
                    }
                    // Beyond 48 units from the camera the step grows by 1.6x to 3.6 units, cutting
                    // quads where detail is not visible.
                    double gap = 2.25 * (ctx.dist(at[0], at[1], at[2]) > 48 ? 1.6 : 1.0);
                    s += gap;
                }
                strip.sheet(ADD, ctx.cam());
                // At full length there is no moving front, so no head is drawn.
                if (front < c.length) {
                    head(ctx, c.path, front, hw, hot, core, fade);
                }
            }
            //2) ring sweep in both directions up to each side's limit
            if (t > tEntry) {
                // Same 6-units-per-time sweep speed used for trunkStart; changing one without the
                // other makes trunks start before or after the sweep reaches them.
                double deg = Math.toDegrees((t - tEntry) * 6.0 / g.ringR);
                // Runs sgn = +1 then -1 and stops, covering both sweep directions.
                for (int sgn = +1; sgn >= -1; sgn -= 2) {
                    double lim = sgn > 0 ? limPlus : limMinus;
                    double reach = Math.min(lim, deg);
                    //toward the trunk, the sweep starts at the junction
                    boolean towardTrunk = sgn == (int) c.trunkDir;
                    double from = towardTrunk ? Math.min(reach, arcToJunction) : 0.0;
                    if (reach > from) {
                        ringArc(ctx, from, reach, sgn, t, hw, core, fade);
                    }
                    // The head is drawn only while this side is still sweeping; once deg reaches
                    // the limit the arc stays and the head disappears.
                    if (deg < lim) {
                        ringHead(ctx, reach, sgn, hw, hot, core, fade);
                    }
                }
            }
            //3) floods along the trunks this conduit may reach
            for (int k = 0; k < g.trunkAz.length; k++) {
                // NaN marks trunks this conduit never floods; the negated comparison also skips
                // while t has not yet passed the start.
                if (Double.isNaN(trunkStart[k]) || !(t > trunkStart[k])) {
                    continue;
                }
                WorldBossConduitGeometry.Path p = g.trunks[k];
                // Trunk floods grow at 2.8 units per unit time, capped at the trunk's length.
                double w = Math.min(p.length, (t - trunkStart[k]) * 2.8);
                if (w <= 0) {
                    continue;
                }
                Strip strip = new Strip(Math.max(2, (int) (w / 2.25) + 3));
                double s = 0;
                while (true) {
                    double sv = Math.min(s, w);
                    p.at(sv, at);
                    strip.add(at[0] + at[3] * 0.05, at[1] + at[4] * 0.05, at[2] + at[5] * 0.05,
                            at[9], at[10], at[11], hw, core, (0.55 + 0.45 * band(trunkD0[k] + sv, t)) * fade);
                    if (sv >= w) {
                        break;
                    }
                    double gap = 2.25 * (ctx.dist(at[0], at[1], at[2]) > 48 ? 1.6 : 1.0);
                    s += gap;
                }
                strip.sheet(ADD, ctx.cam());
                if (w < p.length) {
                    head(ctx, p, w, hw, hot, core, fade);
                }
            }
        }

        /** Ring arc from..to degrees off the entry azimuth in direction sgn, carrying the travel wave. */
        private void ringArc(Ctx ctx, double from, double to, int sgn, double t, double hw, int core, double fade) {
            // Converts the 2.25-unit path step into degrees at the ring radius so ring nodes are
            // spaced like path nodes.
            double stepDeg = Math.toDegrees(2.25 / g.ringR);
            Strip strip = new Strip(Math.max(2, (int) ((to - from) / stepDeg) + 3));
            double a = from;
            while (true) {
                double av = Math.min(a, to);
                double az = c.entryAz + sgn * av;
                double[] P = g.atAz(g.ringR, az, g.ringY);
                // Tangent of the ring at az in the sweep direction; the strip's side vector (-tz,
                // 0, tx) is that tangent turned in the horizontal plane.
                double tx = Math.cos(Math.toRadians(az)) * sgn;
                double tz = -Math.sin(Math.toRadians(az)) * sgn;
                double d = c.ringEntry + Math.toRadians(av) * g.ringR;   //CONTINUOUS with the channel wave
                strip.add(P[0], P[1] + 0.03, P[2], -tz, 0, tx, hw, core, (0.55 + 0.45 * band(d, t)) * fade);
                if (av >= to) {
                    break;
                }
                double gap = stepDeg * (ctx.dist(P[0], P[1], P[2]) > 48 ? 1.6 : 1.0);
                a += gap;
            }
            strip.sheet(ADD, ctx.cam());
        }

        /** Lean 3-segment ring head. */
        private void ringHead(Ctx ctx, double deg, int sgn, double hw, int hot, int core, double fade) {
            Strip strip = new Strip(3);
            for (int i = 0; i < 3; i++) {
                // The three nodes step back 0.6 units of arc each; if the sweep has not gone that
                // far yet, the head is cut short at the entry.
                double av = deg - Math.toDegrees(0.6 * i / g.ringR);
                if (av < 0) {
                    break;
                }
                double az = c.entryAz + sgn * av;
                double[] P = g.atAz(g.ringR, az, g.ringY);
                double tx = Math.cos(Math.toRadians(az)) * sgn;
                double tz = -Math.sin(Math.toRadians(az)) * sgn;
                // The front node takes the hot color; alpha falls 0.9, 0.54, 0.18 toward the tail.
                strip.add(P[0], P[1] + 0.04, P[2], -tz, 0, tx, hw * 1.25, i == 0 ? hot : core, 0.9 * (1 - 0.4 * i) * fade);
            }
            strip.sheet(ADD, ctx.cam());
        }

        /** Lean 3-segment head capping a path flood. */
        private void head(Ctx ctx, WorldBossConduitGeometry.Path p, double s, double hw, int hot, int core, double fade) {
            double[] at = new double[12];
            Strip strip = new Strip(3);
            for (int i = 0; i < 3; i++) {
                // Same 0.6-unit spacing as ringHead; nodes before the path start are dropped.
                double sv = s - 0.6 * i;
                if (sv < 0) {
                    break;
                }
                p.at(sv, at);
                strip.add(at[0] + at[3] * 0.06, at[1] + at[4] * 0.06, at[2] + at[5] * 0.06,
                        at[9], at[10], at[11], hw * 1.25, i == 0 ? hot : core, 0.9 * (1 - 0.4 * i) * fade);
            }
            strip.sheet(ADD, ctx.cam());
        }
    }

    // ---- Shared strip builders ---------------------------------------------------------------

    /** Filled ellipse in the (u, v) plane, alpha fading from the center to the rim. */
    private static void faceFan(VertexConsumer b, Vec3 cam, double cx, double cy, double cz, double ux, double uy,
            double uz, double vx, double vy, double vz, double rx, double ry, int sides, int colC, int colR, double aC) {
        float ac = (float) aC;
        for (int i = 0; i < sides; i++) {
            // Each segment is a quad whose first and last corners are both the center, so the fan
            // is built from degenerate quads.
            double t0 = 6.283185307179586 * i / sides;
            double t1 = 6.283185307179586 * (i + 1) / sides;
            double c0 = Math.cos(t0) * rx;
            double s0 = Math.sin(t0) * ry;
            double c1 = Math.cos(t1) * rx;
            double s1 = Math.sin(t1) * ry;
            FxGeometry.quadShaded(b, cam, cx, cy, cz, colC, ac, cx + ux * c0 + vx * s0, cy + uy * c0 + vy * s0,
                    cz + uz * c0 + vz * s0, colR, 0.0F, cx + ux * c1 + vx * s1, cy + uy * c1 + vy * s1,
                    cz + uz * c1 + vz * s1, colR, 0.0F, cx, cy, cz, colC, ac);
        }
    }

    /** Triangle from a base of half-width hw along s up to the tip. */
    private static void faceSpike(VertexConsumer b, Vec3 cam, double bx, double by, double bz, double tx, double ty,
            double tz, double sx, double sy, double sz, double hw, int col, int tipCol, double a, double aTip) {
        float al = (float) a;
        float at = (float) aTip;
        // The tip is repeated as the last two corners, so the quad collapses into a triangle.
        FxGeometry.quadShaded(b, cam, bx - sx * hw, by - sy * hw, bz - sz * hw, col, al, bx + sx * hw, by + sy * hw,
                bz + sz * hw, col, al, tx, ty, tz, tipCol, at, tx, ty, tz, tipCol, at);
    }

    /** Ring band around the axis between angles from..to; the outer edge's alpha is scaled by rimFade. */
    static void hoop(VertexConsumer b, Vec3 cam, double cx, double cy, double cz, double ax, double ay, double az,
            double radius, double thick, int col, double a, int segs, double rimFade, double from, double to) {
        double[] e = planeBasis(ax, ay, az);
        // Inner radius stays at least 0.05 so a band thicker than its diameter does not turn
        // inside out.
        double rIn = Math.max(0.05, radius - thick / 2.0);
        double rOut = radius + thick / 2.0;
        float ai = (float) a;
        // Inner edge keeps alpha a; the outer edge gets a * rimFade, e.g. rimFade 0 fades the band
        // out toward the rim.
        float ao = (float) (a * rimFade);
        for (int i = 0; i < segs; i++) {
            double t0 = from + (to - from) * i / segs;
            double t1 = from + (to - from) * (i + 1) / segs;
            double c0 = Math.cos(t0);
            double s0 = Math.sin(t0);
            double c1 = Math.cos(t1);
            double s1 = Math.sin(t1);
            double d0x = e[0] * c0 + e[3] * s0;
            double d0y = e[1] * c0 + e[4] * s0;
            double d0z = e[2] * c0 + e[5] * s0;
            double d1x = e[0] * c1 + e[3] * s1;
            double d1y = e[1] * c1 + e[4] * s1;
            double d1z = e[2] * c1 + e[5] * s1;
            FxGeometry.quadShaded(b, cam, cx + d0x * rIn, cy + d0y * rIn, cz + d0z * rIn, col, ai, cx + d0x * rOut,
                    cy + d0y * rOut, cz + d0z * rOut, col, ao, cx + d1x * rOut, cy + d1y * rOut, cz + d1z * rOut, col,
                    ao, cx + d1x * rIn, cy + d1y * rIn, cz + d1z * rIn, col, ai);
        }
    }

    /** Two unit vectors spanning the plane perpendicular to the axis, packed as {e0, e1}; a zero axis means up. */
    static double[] planeBasis(double ax, double ay, double az) {
        double l = Math.sqrt(ax * ax + ay * ay + az * az);
        // Near-zero axes fall back to +Y instead of dividing by a tiny length.
        if (l * l < 1e-09) {
            ax = 0.0;
            ay = 1.0;
            az = 0.0;
        } else {
            ax /= l;
            ay /= l;
            az /= l;
        }
        double rx;
        double ry;
        double rz;
        // The reference vector must not be near-parallel to the axis, or the cross product
        // collapses; X is used when the axis is close to vertical.
        if (Math.abs(ay) < 0.9) {
            rx = 0.0;
            ry = 1.0;
            rz = 0.0;
        } else {
            rx = 1.0;
            ry = 0.0;
            rz = 0.0;
        }
        double ux = ay * rz - az * ry;
        double uy = az * rx - ax * rz;
        double uz = ax * ry - ay * rx;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        double vx = ay * uz - az * uy;
        double vy = az * ux - ax * uz;
        double vz = ax * uy - ay * ux;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
        vx /= vl;
        vy /= vl;
        vz /= vl;
        // Both vectors are negated; this keeps the orientation that hoop's angles are measured
        // against.
        return new double[]{-vx, -vy, -vz, -ux, -uy, -uz};
    }

    private record LimitKey(int ti, double az, boolean plus) {}

    private interface AlphaFn {
        double at(double s, double x);
    }

    private interface ColorFn {
        int at(double x);
    }

    private interface WidthFn {
        double at(double x);
    }

    /** Strip along the nodes; without width/color functions it tapers and runs through the palette. */
    private static void sheet(VertexConsumer b, Ctx ctx, Nodes nodes, double hw, int[] pal, AlphaFn alpha,
            ColorFn color, WidthFn width) {
        // One node cannot form a strip, so nothing is drawn.
        if (nodes.n < 2) {
            return;
        }
        Strip strip = new Strip(nodes.n);
        for (int i = 0; i < nodes.n; i++) {
            double x = nodes.x(i);
            double s = nodes.s(i);
            double[] P = nodes.p(i);
            double[] S = nodes.side(i);
            // With no width function, the strip narrows to 55% of hw at x = 1.
            strip.add(P[0], P[1], P[2], S[0], S[1], S[2], hw * (width != null ? width.at(x) : 1.0 - 0.45 * x),
                    color != null ? color.at(x) : lerp3(pal[0], pal[1], pal[2], x, 0.3), alpha.at(s, x));
        }
        strip.sheet(b, ctx.cam());
    }
}
