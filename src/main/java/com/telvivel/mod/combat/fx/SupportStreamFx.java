package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.network.S2C_SupportStreamPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Support streams: a beam that a supporter sends to an ally (or, as a ward, around it). The head
 * travels from the source to the target at the packet's speed along an arched path; once it lands,
 * a ward builds a dome of plates around the target and any other stream bursts at its feet, while
 * the tail draws in. The beam itself is a banded body in the type's colours;
 * {@link SupportStreamDress} paints the motif's riders, rungs, head dress and landing.
 */
public final class SupportStreamFx {

    /** World up. */
    static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /** Lanes across a band, in half-widths, and the alpha gain at each: bright in the middle. */
    static final float[] LANES_3 = {-1.0F, 0.0F, 1.0F};
    /**
     * The edge lanes get zero alpha and only the centre lane is full.
     */
    static final float[] GAINS_3 = {0.0F, 1.0F, 0.0F};

    /** Points along a beam; the dressing's scratch arrays hold at most 33. */
    private static final int POINTS = 33;
    /** Ticks the landing plays after the head arrives. */
    private static final int LAND_TICKS = 26;
    /** Head speed of a packet that gives none, in blocks per tick. */
    private static final float DEFAULT_SPEED = 1.5F;
    /**
     * When the cap is reached, accept() drops the oldest stream.
     */
    private static final int MAX_STREAMS = 24;

    private static final List<Stream> STREAMS = new ArrayList<>();
    private static final Pen PEN = new Pen();

    private SupportStreamFx() {
    }

    // ── Shared helpers ───────────────────────────────────────────────

    /** Clamps to 0..1. */
    static float a01(float v) {
        // NaN fails both tests and is returned unchanged.
        return v <= 0.0F ? 0.0F : v >= 1.0F ? 1.0F : v;
    }

    static float a01(double v) {
        return a01((float) v);
    }

    static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Width gain with distance, so a far beam keeps a readable width on screen. */
    static float g(double d) {
        // The gain stays at 1 up to 32 blocks. At 64 blocks it is 2.
        return (float) Math.max(1.0, d / 32.0);
    }

    /** Fades what would fill the view when the camera stands inside it. */
    static float near(double d) {
        // 0 within one block and full from five. At three blocks it is 0.5.
        return a01((d - 1.0) / 4.0);
    }

    /** The unit vector of v, or the fallback when v has no length. */
    static Vec3 unit(Vec3 v, Vec3 fallback) {
        double l = v.lengthSqr();
        // The test is on the squared length, so lengths under about 3e-5 take the fallback.
        return l < 1.0e-9 ? fallback : v.scale(1.0 / Math.sqrt(l));
    }

    /** A closed outline through the points. */
    static void rim(Pen p, Vec3[] pts, float w, int color, float a) {
        // With fewer than two points nothing is drawn. The copy repeats the first point to close
        // the outline.
        if (pts.length < 2) return;
        Vec3[] loop = new Vec3[pts.length + 1];
        System.arraycopy(pts, 0, loop, 0, pts.length);
        loop[pts.length] = pts[0];
        FxGeometry.ribbon(p.b, p.cam, p.left, p.up, loop, w, w, color, color, a01(a), a01(a));
    }

    // ── The frame's drawing state ────────────────────────────────────

    /** What the dressing draws with this frame: the buffer and the camera. */
    static final class Pen {
        VertexConsumer b;
        Vec3 cam;
        Vector3f left;
        Vector3f up;
    }

    /** A station: the beam's cross-section at one arc position. */
    static final class Stn {
        private final Vec3 c;
        private final Vec3 e;
        private final Vec3 f;
        private final Vec3 n;
        private final float w;
        private final float g;
        private final float a;
        private final float band;

        Stn(Vec3 c, Vec3 e, Vec3 f, Vec3 n, float w, float g, float a, float band) {
            this.c = c;
            this.e = e;
            this.f = f;
            this.n = n;
            this.w = w;
            this.g = g;
            this.a = a;
            this.band = band;
        }

        /** The centre. */
        Vec3 c() { return c; }

        /** The side axis, across the beam. */
        Vec3 e() { return e; }

        /** The forward axis, along the beam. */
        Vec3 f() { return f; }

        /** The body's width here. */
        float w() { return w; }

        /** The distance gain here. */
        float g() { return g; }

        /** The beam's alpha here. */
        float a() { return a; }

        /** The travelling band's brightness here, 0..1. */
        float band() { return band; }

        /** The top of the body. */
        Vec3 crown() { return c.add(n.scale(w * 0.5)); }

        /** The bottom of the body. */
        Vec3 belly() { return c.subtract(n.scale(w * 0.5)); }

        /** The left and right rims. */
        Vec3 lr() { return c.subtract(e.scale(w * 0.5)); }

        Vec3 rr() { return c.add(e.scale(w * 0.5)); }

        /** An offset at angle ang and radius r around the beam's axis. */
        Vec3 around(double ang, double r) {
            // An angle of 0 points along the side axis, and PI / 2 along the normal.
            return e.scale(Math.cos(ang) * r).add(n.scale(Math.sin(ang) * r));
        }
    }

    /** One stream, and this frame's build of its path. */
    static final class Stream {
        final int sourceId;
        final int targetId;
        final boolean ward;
        final FxStyle style;
        final FxStyle.Motif motif;
        final SupportStreamDress.Body body;
        final SupportStreamDress.Cut cut;
        final SupportStreamDress.Rung rung;
        final long seed;
        final float perTick;
        final float born;
        Vec3 from;
        Vec3 to;

        // Per-frame build.
        int count;
        final double[] pts = new double[POINTS * 3];
        final double[] sideFrame = new double[POINTS * 3];
        final double[] normalFrame = new double[POINTS * 3];
        final double[] eye = new double[POINTS * 3];
        final double[] arc = new double[POINTS];
        final double[] u = new double[POINTS];
        final double[] dist = new double[POINTS];
        final float[] alpha = new float[POINTS];
        final float[] band = new float[POINTS];
        final float[] bodyW = new float[POINTS];
        double now;
        double route;
        double headS;
        double tailS;
        double wave2;
        double phi;
        int level;
        Vec3 roll = UP;
        Vec3 feet;
        Vec3 lastTarget;
        double dTarget;
        double bodyH = 1.8;
        double bodyWide = 0.6;
        float arriveScale = 1.0F;
        boolean viewerTarget;

        Stream(S2C_SupportStreamPacket msg, float now) {
            this.sourceId = msg.sourceId();
            this.targetId = msg.targetId();
            this.ward = msg.ward();
            this.style = FxStyle.of(msg.typeId());
            this.motif = style.motif();
            this.body = SupportStreamDress.body(motif);
            this.cut = SupportStreamDress.cut(motif);
            this.rung = SupportStreamDress.rung(motif);
            // The seed mixes source, target and ward, so a ward and a plain stream between the
            // same pair look different.
            this.seed = (long) sourceId * 0x9E3779B97F4A7C15L ^ (long) targetId * 0xC2B2AE3D27D4EB4FL ^ (ward ? 1L : 0L);
            // A speed of zero or less falls back to DEFAULT_SPEED.
            this.perTick = msg.speed() > 0.0F ? msg.speed() : DEFAULT_SPEED;
            this.born = now;
            this.from = new Vec3(msg.fromX(), msg.fromY(), msg.fromZ());
            this.to = new Vec3(msg.toX(), msg.toY(), msg.toZ());
        }

        /** Ticks since the head arrived; negative while it is still on its way. */
        double landT() {
            // For example, a 30-block route at 1.5 blocks a tick lands 20 ticks after birth. route
            // is 0 until build() has run.
            return now - born - route / perTick;
        }

        boolean done() {
            // The stream is done 26 ticks after the head arrives.
            return landT() > LAND_TICKS;
        }

        /** The far end of what is drawn: the head. */
        double limit() {
            return headS;
        }

        /** Whether point i lies on the drawn part of the beam. */
        boolean shown(int i) {
            return arc[i] >= tailS && arc[i] <= headS;
        }

        /** The hot colour: the body's pure colour lifted toward the accent. */
        int bright() {
            return 0xFF000000 | FxGeometry.lerpColor(body.pure(), style.accent(), 0.35F);
        }

        /** Arrival size, from the target's bulk. */
        float arrival() {
            return arriveScale;
        }

        /** How wide the engulfing ring may grow, seen from distance d. */
        double engulfCap(double d) {
            return viewerTarget ? 2.0 : Math.max(1.0, 0.9 * d);
        }

        /** The burst column's full height over the target's feet. */
        float columnHeight() {
            return (float) (bodyH + 2.0);
        }

        /** Ticks since the head passed arc position s. */
        double laid(double s) {
            return (headS - s) / perTick;
        }

        /** A drawn arc position picked by a hash in 0..1. */
        double pick(double h) {
            return tailS + h * (headS - tailS);
        }

        /** The k-th of n stations spaced by pitch, sliding along with the flow. */
        double drift(int k, int n, double pitch) {
            double span = n * pitch;
            // The stations move at half the flow speed. s is wrapped into 0..span, and floor()
            // wraps negative s correctly too.
            double s = k * pitch + now * perTick * 0.5 * body.flow();
            return arc[0] + (s - Math.floor(s / span) * span);
        }

        /** The cross-section at arc position s, or null off the drawn part. */
        Stn station(double s) {
            // Returns null with fewer than two points, off the drawn tail-to-head span, or outside
            // the built arc.
            if (count < 2 || s < tailS || s > headS || s < arc[0] || s > arc[count - 1]) {
                return null;
            }
            int i = 0;
            while (i < count - 2 && arc[i + 1] < s) i++;
            double span = arc[i + 1] - arc[i];
            // A zero-length segment takes t = 0 instead of dividing by zero.
            double t = span <= 1.0e-9 ? 0.0 : (s - arc[i]) / span;
            Vec3 c = lerp(pts, i, t);
            Vec3 e = unit(lerp(sideFrame, i, t), new Vec3(1, 0, 0));
            Vec3 n = unit(lerp(normalFrame, i, t), UP);
            // The forward axis comes from the segment itself, not from interpolation.
            Vec3 f = unit(new Vec3(pts[i * 3 + 3] - pts[i * 3], pts[i * 3 + 4] - pts[i * 3 + 1], pts[i * 3 + 5] - pts[i * 3 + 2]), UP);
            float w = (float) (bodyW[i] + (bodyW[i + 1] - bodyW[i]) * t);
            double d = dist[i] + (dist[i + 1] - dist[i]) * t;
            float a = (float) (alpha[i] + (alpha[i + 1] - alpha[i]) * t);
            float bd = (float) (band[i] + (band[i + 1] - band[i]) * t);
            return new Stn(c, e, f, n, w, g(d), a, bd);
        }

        private static Vec3 lerp(double[] v, int i, double t) {
            int o = i * 3;
            return new Vec3(v[o] + (v[o + 3] - v[o]) * t, v[o + 1] + (v[o + 4] - v[o + 1]) * t, v[o + 2] + (v[o + 5] - v[o + 2]) * t);
        }

        /** Lays the beam for this frame: ends on the live entities, the arched path, its frames and fades. */
        void build(Vec3 cam, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            now = FxClock.ticks() + partialTick;
            Entity source = mc.level == null ? null : mc.level.getEntity(sourceId);
            Entity target = mc.level == null ? null : mc.level.getEntity(targetId);
            // If the source is gone, from keeps its last value. The target's to does the same
            // below.
            if (source != null) {
                Vec3 s = source.getPosition(partialTick);
                from = s.add(0.0, source.getBbHeight() * 0.6, 0.0);
            }
            if (target != null) {
                feet = target.getPosition(partialTick);
                bodyH = target.getBbHeight();
                bodyWide = target.getBbWidth();
                to = feet.add(0.0, bodyH * 0.55, 0.0);
                viewerTarget = target == mc.player;
            } else {
                // feet is rebuilt from the last to and the last known height.
                feet = to.subtract(0.0, bodyH * 0.55, 0.0);
                viewerTarget = false;
            }
            lastTarget = to;
            // A 0.6-by-1.8 body gives 0.75, which is clamped up to 1. A body 1.2 wide gives 1.5.
            arriveScale = (float) Math.max(1.0, Math.max(bodyWide / 0.6, bodyH / 1.8) * 0.75);
            dTarget = cam.distanceTo(to);

            Vec3 chord = to.subtract(from);
            double len = chord.length();
            Vec3 fwd = unit(chord, new Vec3(0, 0, 1));
            Vec3 side = unit(fwd.cross(UP), new Vec3(1, 0, 0));
            // The arch peaks at the midpoint, 22% of the chord length times body.arc().
            double lift = len * 0.22 * body.arc();
            // The meander is capped at 2 blocks times body.meander(). Chords of 25 blocks or more
            // reach the cap.
            double meander = body.meander() * Math.min(2.0, len * 0.08);
            count = POINTS;
            double total = 0.0;
            for (int i = 0; i < count; i++) {
                double t = (double) i / (count - 1);
                // arch is 0 at both ends and 1 in the middle, so the ends stay on from and to.
                double arch = 4.0 * t * (1.0 - t);
                // seed is signed, so seed % 7 gives a phase offset from -6 to 6.
                double wiggle = Math.sin(t * Math.PI * 2.0 + now * 0.05 + seed % 7) * arch;
                int o = i * 3;
                pts[o] = from.x + chord.x * t + side.x * meander * wiggle;
                pts[o + 1] = from.y + chord.y * t + lift * arch;
                pts[o + 2] = from.z + chord.z * t + side.z * meander * wiggle;
                if (i > 0) {
                    double dx = pts[o] - pts[o - 3], dy = pts[o + 1] - pts[o - 2], dz = pts[o + 2] - pts[o - 1];
                    total += Math.sqrt(dx * dx + dy * dy + dz * dz);
                }
                // arc holds the cumulative length of the bent path, which is longer than the
                // chord.
                arc[i] = total;
                u[i] = t;
            }
            route = total;
            double flown = (now - born) * perTick;
            headS = Math.min(route, flown);
            double land = landT();
            // The tail starts at landing and moves 1.5 times as fast as the head. A 30-block route
            // at 1.5 blocks a tick empties in about 13 ticks, within LAND_TICKS.
            tailS = land <= 0.0 ? 0.0 : Math.min(route, land * perTick * 1.5);
            // The band's wavelength is at least one block.
            wave2 = Math.max(1.0, body.wave() * 0.25);
            phi = now * perTick * body.flow();
            roll = side;
            double mid = 0.0;
            for (int i = 0; i < count; i++) {
                int o = i * 3;
                // The end points use one-sided differences.
                int a = Math.max(i - 1, 0) * 3, b = Math.min(i + 1, count - 1) * 3;
                Vec3 tan = unit(new Vec3(pts[b] - pts[a], pts[b + 1] - pts[a + 1], pts[b + 2] - pts[a + 2]), fwd);
                // A vertical tangent crosses UP to zero, so the straight side axis is used
                // instead.
                Vec3 e = unit(tan.cross(UP), side);
                Vec3 n = unit(e.cross(tan), UP);
                sideFrame[o] = e.x;
                sideFrame[o + 1] = e.y;
                sideFrame[o + 2] = e.z;
                normalFrame[o] = n.x;
                normalFrame[o + 1] = n.y;
                normalFrame[o + 2] = n.z;
                double dx = pts[o] - cam.x, dy = pts[o + 1] - cam.y, dz = pts[o + 2] - cam.z;
                dist[i] = Math.sqrt(dx * dx + dy * dy + dz * dz);
                mid += dist[i] / count;
                // The ends start at 0.35 width, and full width is reached once u is about 0.11
                // from either end.
                double taper = Math.min(1.0, 6.0 * Math.min(u[i], 1.0 - u[i]) + 0.35);
                bodyW[i] = (float) (0.32 * cut.fore() * taper * (1.0 + body.rough() * Math.sin(arc[i] * 3.1 + now * 0.3)));
                double wave = 0.5 + 0.5 * Math.sin(Math.PI * 2.0 * (arc[i] - phi) / wave2);
                band[i] = (float) Math.pow(wave, body.bandPow());
                // Soft ends: the head and the retreating tail fade over a block and a half.
                float head = a01((headS - arc[i]) / 1.5);
                float tail = land <= 0.0 ? 1.0F : a01((arc[i] - tailS) / 1.5);
                // Points outside the tail-to-head span get zero alpha.
                alpha[i] = shown(i) ? Math.min(head, tail) : 0.0F;
            }
            FxGeometry.eyeSides(pts, count, cam, eye);
            // LOD comes from the mean distance over all points.
            level = mid < 24.0 ? 0 : mid < 64.0 ? 1 : 2;
        }
    }

    // ── Streams ──────────────────────────────────────────────────────

    /**
     * A stream from the server. A new stream from the same source to the same target, of the same
     * kind, replaces the running one.
     */
    public static void accept(S2C_SupportStreamPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        STREAMS.removeIf(s -> s.sourceId == msg.sourceId() && s.targetId == msg.targetId() && s.ward == msg.ward());
        if (STREAMS.size() >= MAX_STREAMS) {
            // The list keeps arrival order, so index 0 is the oldest stream.
            STREAMS.remove(0);
        }
        STREAMS.add(new Stream(msg, FxClock.ticks()));
    }

    /** Drops the streams whose landing has played out. */
    public static void tick() {
        float now = FxClock.ticks();
        for (Iterator<Stream> it = STREAMS.iterator(); it.hasNext(); ) {
            Stream s = it.next();
            // now is refreshed here because done() reads landT(), which uses now.
            s.now = now;
            // count is 0 only when the stream was never built, so route is still 0. Such streams
            // are dropped after 600 ticks, or 30 seconds.
            if (s.count > 0 && s.done()) {
                it.remove();
            } else if (s.count == 0 && now - s.born > 20 * 30) {
                it.remove();
            }
        }
    }

    public static void clear() {
        STREAMS.clear();
    }

    /** The number of running streams. */
    static int live() {
        return STREAMS.size();
    }

    /** The heavy shapes: rider boulders, the head's stones, the burst's foam and the dome's fog. */
    public static void renderFog(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (STREAMS.isEmpty()) return;
        Pen p = pen(buffer, cam, camLeft, camUp);
        for (Stream s : STREAMS) {
            // Both passes rebuild the stream, so each one sees the current camera and partialTick.
            s.build(cam, partialTick);
            // A near-zero route would give a degenerate path, so it is skipped.
            if (s.route < 1.0e-3) continue;
            SupportStreamDress.ridersFog(p, s);
            SupportStreamDress.rungsFog(p, s);
            Stn head = s.station(s.headS);
            // The head dressing shows only while the head travels. After landing, the burst or
            // dome takes its place.
            if (head != null && s.landT() < 0.0) {
                SupportStreamDress.headDressFog(p, s, head, 0.6F * head.g(), 1.0F);
            }
            if (s.landT() >= 0.0) {
                if (s.ward) {
                    SupportStreamDress.domeFog(p, s, SupportStreamDress.slam(s));
                } else {
                    SupportStreamDress.burstFog(p, s, SupportStreamDress.geyser(s));
                }
            }
        }
    }

    /** The beam's body and core, then its dressing and, once landed, the burst or the dome. */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        if (STREAMS.isEmpty()) return;
        Pen p = pen(buffer, cam, camLeft, camUp);
        // The arrays are sized POINTS because build() always sets count to POINTS.
        float[] w = new float[POINTS];
        float[] core = new float[POINTS];
        int[] col = new int[POINTS];
        int[] hot = new int[POINTS];
        float[] al = new float[POINTS];
        for (Stream s : STREAMS) {
            s.build(cam, partialTick);
            if (s.route < 1.0e-3) continue;
            int bright = s.bright();
            for (int i = 0; i < s.count; i++) {
                float gi = g(s.dist[i]);
                w[i] = 2.0F * s.bodyW[i] * gi;
                core[i] = 0.6F * s.bodyW[i] * gi;
                col[i] = FxGeometry.lerpColor(s.body.deep(), s.body.pure(), s.band[i]);
                hot[i] = bright;
                al[i] = s.alpha[i];
            }
            FxGeometry.eyeBand(buffer, cam, s.pts, s.eye, s.count, w, null, col, null, al, LANES_3, GAINS_3, null);
            FxGeometry.eyeBand(buffer, cam, s.pts, s.eye, s.count, core, null, hot, null, al, LANES_3, GAINS_3, null);
            SupportStreamDress.riders(p, s);
            SupportStreamDress.rungs(p, s);
            Stn head = s.station(s.headS);
            if (head != null && s.landT() < 0.0) {
                SupportStreamDress.headDress(p, s, head, 0.6F * head.g(), 1.0F);
            }
            if (s.landT() >= 0.0) {
                if (s.ward) {
                    SupportStreamDress.Slam sl = SupportStreamDress.slam(s);
                    SupportStreamDress.skin(p, s, sl);
                    SupportStreamDress.dome(p, s, sl);
                } else {
                    SupportStreamDress.burst(p, s, SupportStreamDress.geyser(s));
                }
            }
        }
    }

    private static Pen pen(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up) {
        // There is one shared Pen, overwritten on every call. A reference kept from a pass sees
        // the next pass's buffer and camera.
        PEN.b = buffer;
        PEN.cam = cam;
        PEN.left = left;
        PEN.up = up;
        return PEN;
    }
}
