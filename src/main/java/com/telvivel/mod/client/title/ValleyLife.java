package com.telvivel.mod.client.title;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Matrix4f;

/**
 * Ambient actors of the title-screen valley. Loads an actors JSON that places
 * every creature, gives posed figures their part rotations, and describes where
 * each one is at any second of the {@link #LOOP}; this class turns that data
 * into positions, headings and bone matrices.
 *
 * <p>Four kinds of actor:
 * <ul>
 *   <li><b>player</b> and <b>static</b> — placed at a fixed position and heading,
 *       optionally with eased head turns.</li>
 *   <li><b>track</b> — keyframed in time: position, heading and a clip index per
 *       row, interpolated between rows.</li>
 *   <li><b>path</b> — moved along a polyline by arc length, with heading, climb
 *       and bank taken from the tangent; optionally as a formation of members,
 *       or on a schedule of single passes.</li>
 * </ul>
 */
final class ValleyLife {

    enum Kind { PLAYER, STATIC, TRACK, PATH }

    /**
     * Rotation pivots of the player model parts, in model units: head, body,
     * the two arms, the two legs.
     */
    static final float[][] PIVOTS = {
            {0, 24, 0}, {0, 12, 0}, {-5, 22, 0}, {5, 22, 0},
            {-1.9f, 12, 0}, {1.9f, 12, 0},
    };

    static final class HeadTurns {
        double period, offset, swayDeg, swayPeriod;
        double[][] events; // {at, turn, hold, yawDeg, pitchDeg} in loop seconds
    }

    static final class Path {
        double[][] points; // {x, y, z} per point, world blocks
        double[] cum;      // arc length up to each point (blocks * 1000); last = total
        double length;     // blocks * 1000
        boolean closed;
    }

    static final class Contact {
        float bodyRadius, bodyHeight, footRadius, strength;
        float offsetX, offsetZ;
        boolean hasOffset;
    }

    static final class Actor {
        String id, species, clip;
        Kind kind;
        String[] clips;                      // track: chosen by index per row
        double clipRate = 1, clipRateJitter; // playback rate, ± fraction
        double clipOffset, sizeJitter;       // seconds of phase, ± fraction of scale
        double scale = 1, lift;
        double[] pos;                        // placed actors
        double yawDeg;
        HeadTurns headTurns;
        double[][][] tracks;                 // track: {time, x, y, z, yawDeg, clipIndex[, clipRate]}
        double period, offset;               // track: position within the loop
        Path path;
        double speed, phase;                 // path
        double bankGain = 1, pitchGain = 1;
        double[][] formation;                // path: {offsetX, offsetY, offsetZ, arcOffset}
        double[] wander;                     // path: {ampX, ampY, ampZ, rate}
        boolean scheduled;                   // one pass along the path per schedule period
        double schedulePeriod, scheduleOffset;
        float[] tint = {1, 1, 1, 1};         // RGBA multiplier
        boolean waterline;
        Contact contact;
        float[][] poseParts;                 // PIVOTS order, radians
        float bodyPitch;
        boolean slim;
        float breath, breathPeriod = 4.2f;
        /**
         * Members per actor: a track actor has one per track, a path actor with a formation has
         * one per row, any other actor has exactly one.
         */
        int count() { return kind == Kind.TRACK ? tracks.length : formation != null ? formation.length : 1; }
    }

    final double[] origin;               // ledge anchor, absolute world, in blocks
    final List<Actor> actors;            // in file order
    /**
     * Taken in file order from the actors that have a contact; any after the third are dropped, so
     * contactBlobs fills at most three slots.
     */
    final Actor[] contactActors;         // the contact subset, capped at three

    private ValleyLife(double[] origin, List<Actor> actors) {
        this.origin = origin;
        this.actors = List.copyOf(actors);
        List<Actor> c = new ArrayList<>();
        for (Actor a : actors) if (a.contact != null && c.size() < 3) c.add(a);
        this.contactActors = c.toArray(new Actor[0]);
    }

    /** One creature's state at one instant, reused so a frame allocates nothing. */
    static final class State {
        final double[] pos = new double[3]; // world blocks
        double yaw, pitch, roll;            // radians: heading, climb, bank
        String clip; double animSeconds;
        double headYaw, headPitch;          // radians, on top of the heading
        double size;
        boolean visible;
    }

    /** One loop, in seconds. */
    static final double LOOP = 360.0;

    /** Parses an actors file. */
    static ValleyLife read(Reader in) {
        JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
        double[] origin = doubles(root.getAsJsonArray("ledgeOrigin"));
        List<Actor> actors = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("actors")) actors.add(actor(e.getAsJsonObject()));
        return new ValleyLife(origin, actors);
    }

    private static Actor actor(JsonObject o) {
        Actor a = new Actor();
        a.id = o.get("id").getAsString();
        a.kind = switch (o.get("kind").getAsString()) {
            case "player" -> Kind.PLAYER;
            case "static" -> Kind.STATIC;
            case "track" -> Kind.TRACK;
            case "path" -> Kind.PATH;
            default -> throw new IllegalArgumentException("unknown actor kind in " + a.id);
        };
        a.species = str(o, "species");
        a.clip = str(o, "clip");
        if (o.has("clips")) {
            JsonArray c = o.getAsJsonArray("clips");
            a.clips = new String[c.size()];
            for (int i = 0; i < c.size(); i++) a.clips[i] = c.get(i).getAsString();
        }
        // A clipRate of 0 (or an absent one) becomes 1, so a clip cannot be frozen by writing 0;
        // the same holds for scale.
        a.clipRate = orOne(num(o, "clipRate", 0));
        a.clipRateJitter = num(o, "clipRateJitter", 0);
        a.clipOffset = num(o, "clipOffset", 0);
        a.sizeJitter = num(o, "sizeJitter", 0);
        a.scale = orOne(num(o, "scale", 0));
        a.lift = num(o, "lift", 0);
        if (o.has("pos")) a.pos = doubles(o.getAsJsonArray("pos"));
        a.yawDeg = num(o, "yawDeg", 0);
        if (o.has("headTurns")) a.headTurns = headTurns(o.getAsJsonObject("headTurns"));
        if (o.has("tracks")) {
            JsonArray tr = o.getAsJsonArray("tracks");
            a.tracks = new double[tr.size()][][];
            for (int k = 0; k < tr.size(); k++) a.tracks[k] = rows(tr.get(k).getAsJsonArray());
        }
        a.period = num(o, "period", 0);
        a.offset = num(o, "offset", 0);
        if (o.has("path")) a.path = path(o.getAsJsonObject("path"));
        a.speed = num(o, "speed", 0);
        a.phase = num(o, "phase", 0);
        // Gains default to 1, not 0, so an absent bankGain or pitchGain keeps the full bank or
        // climb taken from the path.
        a.bankGain = num(o, "bankGain", 1);
        a.pitchGain = num(o, "pitchGain", 1);
        if (o.has("formation")) a.formation = rows(o.getAsJsonArray("formation"));
        if (o.has("wander")) a.wander = doubles(o.getAsJsonArray("wander"));
        if (o.has("schedule")) {
            JsonObject s = o.getAsJsonObject("schedule");
            double p = num(s, "period", 0);
            // A schedule period of 0 leaves the actor unscheduled, which also keeps the modulo in
            // path() from dividing by zero.
            if (p != 0) { a.scheduled = true; a.schedulePeriod = p; a.scheduleOffset = num(s, "offset", 0); }
        }
        if (o.has("tint")) {
            double[] t = doubles(o.getAsJsonArray("tint"));
            // Only the first four tint values are read; a shorter array leaves the remaining
            // channels at 1.
            for (int i = 0; i < 4 && i < t.length; i++) a.tint[i] = (float) t[i];
        }
        a.waterline = o.has("waterline") && o.get("waterline").getAsBoolean();
        if (o.has("contact")) a.contact = contact(o.getAsJsonObject("contact"));
        if (o.has("pose")) {
            JsonObject p = o.getAsJsonObject("pose");
            double[][] parts = rows(p.getAsJsonArray("parts"));
            a.poseParts = new float[6][3];
            // Missing pose rows stay at zero rotation, but each row that is present must hold at
            // least three values.
            for (int i = 0; i < 6 && i < parts.length; i++)
                for (int j = 0; j < 3; j++) a.poseParts[i][j] = (float) parts[i][j];
            if (p.has("body")) a.bodyPitch = (float) p.getAsJsonArray("body").get(0).getAsDouble();
            a.breath = (float) num(p, "breath", 0);
            a.breathPeriod = (float) orValue(num(p, "breathPeriod", 0), 4.2);
        }
        a.slim = o.has("slim") && o.get("slim").getAsBoolean();
        // A path needs two points, or its arc-length table would have no segment; a track actor
        // needs at least one track, and a placed actor needs a position.
        if (a.kind == Kind.PATH && (a.path == null || a.path.points.length < 2))
            throw new IllegalArgumentException("path actor without a path: " + a.id);
        if (a.kind == Kind.TRACK && (a.tracks == null || a.tracks.length == 0))
            throw new IllegalArgumentException("track actor without tracks: " + a.id);
        if ((a.kind == Kind.STATIC || a.kind == Kind.PLAYER) && a.pos == null)
            throw new IllegalArgumentException("placed actor without a position: " + a.id);
        return a;
    }

    private static HeadTurns headTurns(JsonObject o) {
        HeadTurns h = new HeadTurns();
        h.period = num(o, "period", LOOP);
        h.offset = num(o, "offset", 0);
        h.swayDeg = num(o, "swayDeg", 0);
        h.swayPeriod = orValue(num(o, "swayPeriod", 0), 20);
        JsonArray ev = o.has("events") ? o.getAsJsonArray("events") : new JsonArray();
        h.events = new double[ev.size()][];
        for (int i = 0; i < ev.size(); i++) {
            JsonObject e = ev.get(i).getAsJsonObject();
            h.events[i] = new double[] {num(e, "at", 0), num(e, "turn", 1), num(e, "hold", 0),
                    num(e, "yawDeg", 0), num(e, "pitchDeg", 0)};
        }
        return h;
    }

    private static Path path(JsonObject o) {
        Path p = new Path();
        p.closed = o.has("closed") && o.get("closed").getAsBoolean();
        p.points = rows(o.getAsJsonArray("points"));
        int n = p.points.length;
        // A closed path has one more segment, running from the last point back to the first, so
        // cum has n + 1 entries for n points.
        int seg = p.closed ? n : n - 1;
        p.cum = new double[seg + 1];
        for (int i = 0; i < seg; i++) {
            double[] a = p.points[i], b = p.points[(i + 1) % n];
            // Lengths are stored in blocks * 1000. For example, points (0,0,0) and (3,4,0) give
            // cum = {0, 5000}.
            p.cum[i + 1] = p.cum[i] + Math.sqrt(sq(b[0] - a[0]) + sq(b[1] - a[1]) + sq(b[2] - a[2])) * 1000.0;
        }
        p.length = p.cum[seg];
        return p;
    }

    private static Contact contact(JsonObject o) {
        Contact c = new Contact();
        c.bodyRadius = (float) num(o, "bodyRadius", 0);
        c.bodyHeight = (float) num(o, "bodyHeight", 0);
        c.footRadius = (float) num(o, "footRadius", 0);
        c.strength = (float) num(o, "strength", 0);
        if (o.has("offset")) {
            double[] off = doubles(o.getAsJsonArray("offset"));
            c.offsetX = (float) off[0]; c.offsetZ = (float) off[1]; c.hasOffset = true;
        }
        return c;
    }

    /** Stable pseudo-random value in [0, 1) per (individual, salt). */
    static double h1(int k, int salt) {
        // The same (k, salt) always gives the same value, so each member keeps its own rate, phase
        // and size jitter from frame to frame.
        return frac(Math.sin(k * 12.9898 + salt * 78.233) * 43758.5453);
    }

    static double frac(double x) { return x - Math.floor(x); }

    /** The water surface height, in blocks, at z. */
    static double waterY(double z) {
        // The term u runs from 0 at z = 10 to 1 at z = 30; the smoothstep of u blends in the extra
        // slope 0.008 * z. At z = 0 the height is -0.004.
        double u = Math.min(Math.max((z - 10) / 20.0, 0), 1);
        return 0.01 * z + 0.008 * z * (u * u * (3 - 2 * u)) - 0.004;
    }

    /** State of member k of an actor at t seconds. */
    static void evaluate(Actor a, int k, double t, State out) {
        out.visible = true;
        out.roll = 0; out.pitch = 0; out.yaw = 0;
        out.headPitch = 0; out.headYaw = 0;
        out.clip = a.clip;
        // A jitter of 0.2 spreads the rate over ±20%, so a rate of 1 lands between 0.8 and 1.2
        // depending on k.
        double rate = a.clipRate * (1 + a.clipRateJitter * (h1(k, 3) - 0.5) * 2);
        // Each member gets up to 10 seconds of its own phase, so members of one actor do not
        // animate in step.
        out.animSeconds = t * rate + a.clipOffset + h1(k, 7) * 10;
        out.size = a.scale * (1 + a.sizeJitter * (h1(k, 11) - 0.5) * 2);

        switch (a.kind) {
            case PLAYER, STATIC -> {
                System.arraycopy(a.pos, 0, out.pos, 0, 3);
                out.yaw = Math.toRadians(a.yawDeg);
                if (a.headTurns != null) headTurns(a.headTurns, t, out);
            }
            case TRACK -> track(a, k, t, out);
            case PATH -> path(a, k, t, out);
        }
    }

    /**
     * Head look-angles: a slow yaw sway plus eased turn events, each ramping in
     * over its turn time, holding, and ramping back out.
     */
    private static void headTurns(HeadTurns ht, double t, State out) {
        // The double modulo keeps u within [0, period) even when t + offset is negative; Java's %
        // keeps the sign of the dividend.
        double u = (((t + ht.offset) % ht.period) + ht.period) % ht.period;
        double yawDeg = ht.swayDeg * Math.sin(2 * Math.PI * t / ht.swayPeriod);
        double pitch = 0;
        for (double[] e : ht.events) {
            // Each event passes four times: e0 is the start, the turn lasts until e1, the hold
            // until e2, and the return takes as long as the turn, until e3. An event with turn 0
            // divides by zero while ramping.
            double e0 = e[0], e1 = e0 + e[1], e2 = e1 + e[2], e3 = e2 + e[1];
            double w = 0;
            if (u >= e0 && u < e1) w = (u - e0) / e[1];
            else if (u >= e1 && u < e2) w = 1;
            else if (u >= e2 && u < e3) w = 1 - (u - e2) / e[1];
            w = w * w * (3 - 2 * w); // smoothstep — gazes ease, they do not snap
            yawDeg += e[3] * w;
            pitch += e[4] * w * Math.PI / 180.0;
        }
        out.headPitch = pitch; out.headYaw = Math.toRadians(yawDeg);
    }

    private static void track(Actor a, int k, double t, State out) {
        double[][] tr = a.tracks[k];
        double per = a.period != 0 ? a.period : LOOP;
        double u = ((t + a.offset) % per + per) % per;
        int i = 0;
        while (i < tr.length - 2 && tr[i + 1][0] <= u) i++;
        double[] A = tr[i], B = tr[Math.min(i + 1, tr.length - 1)];
        // The 1e-6 floor keeps rows with equal times from dividing by zero.
        double f = Math.min(Math.max((u - A[0]) / Math.max(B[0] - A[0], 1e-6), 0), 1);
        for (int j = 0; j < 3; j++) out.pos[j] = A[j + 1] + (B[j + 1] - A[j + 1]) * f;
        double dy = B[4] - A[4];
        while (dy > 180) dy -= 360;
        while (dy < -180) dy += 360;
        out.yaw = Math.toRadians(A[4] + dy * f); // shortest arc
        // A row's column 5 must be a valid index into clips, or this throws.
        out.clip = a.clips[(int) A[5]];
        // An optional seventh column replaces the rate for that row and drops the clipOffset and
        // the jitter.
        if (A.length > 6) out.animSeconds = t * A[6] + h1(k, 7) * 10;
    }

    /**
     * Movement along a path. Scheduled actors make one pass per schedule period
     * and are hidden once it ends; the rest run continuously from their phase.
     * Formation members are offset in the heading's local frame, with an
     * optional sinusoidal wander.
     */
    private static void path(Actor a, int k, double t, State out) {
        Path path = a.path;
        double s;
        if (a.scheduled) {
            double u = (((t - a.scheduleOffset) % a.schedulePeriod) + a.schedulePeriod) % a.schedulePeriod;
            // Once path.length / speed seconds have passed in a period, the pass has ended and the
            // actor stays hidden for the rest of that period.
            if (u > path.length / a.speed) { out.visible = false; return; }
            s = u * a.speed;
        } else {
            // formation[k][3] is that member's seat on the path, as a fraction of its length.
            double member = a.formation != null && a.formation[k].length > 3 ? a.formation[k][3] : 0;
            // Phase and seat are both fractions of the length, so a phase of 0.25 starts the actor
            // a quarter of the way along.
            s = (a.phase + member) * path.length + a.speed * t;
        }
        double[] p = out.pos;
        // frame() runs before the offsets because the formation offset below needs this step's
        // yaw.
        frame(path, s, a.speed, a.bankGain, a.pitchGain, out);
        pathAt(path, s, p);
        if (a.formation != null) {
            double[] o = a.formation[k];
            double[] wd = a.wander != null ? a.wander : NO_WANDER;
            // Each member starts its wander at a different phase (about 2.4 radians apart), so
            // members do not sway together.
            double ph = k * 2.399;
            double ox = o[0] + wd[0] * Math.sin(t * wd[3] * 1.0 + ph);
            double oy = o[1] + wd[1] * Math.sin(t * wd[3] * 0.77 + ph * 1.3);
            double oz = o[2] + wd[2] * Math.sin(t * wd[3] * 0.61 + ph * 0.7);
            double cy = Math.cos(out.yaw), sy = Math.sin(out.yaw);
            // Offsets are in blocks * 1000 and are rotated by the heading; x lies across the
            // heading and z along it, both with their signs flipped.
            p[0] += (-cy * ox - sy * oz) * 0.001; // blocks
            p[1] += oy * 0.001;
            p[2] += (sy * ox - cy * oz) * 0.001;
        }
    }

    /** World blocks at arc length s (blocks * 1000) along a path. */
    static void pathAt(Path path, double s, double[] out) {
        double L = path.length;
        double[] cum = path.cum;
        double[][] pts = path.points;
        int n = pts.length;
        // On a closed path s wraps around, while on an open path it clamps to the two ends, so
        // samples taken beyond an end repeat the endpoint.
        if (path.closed) s = ((s % L) + L) % L; else s = Math.min(Math.max(s, 0), L);
        int lo = 0, hi = cum.length - 1;
        // Binary search for the segment with cum[lo] <= s < cum[lo + 1]; cum is non-decreasing
        // because segment lengths are never negative.
        while (hi - lo > 1) {
            int m = (lo + hi) >> 1;
            if (cum[m] <= s) lo = m; else hi = m;
        }
        // The 1e-9 floor covers zero-length segments where two points repeat.
        double f = (s - cum[lo]) / Math.max(cum[lo + 1] - cum[lo], 1e-9);
        double[] a = pts[lo], b = pts[(lo + 1) % n];
        out[0] = a[0] + (b[0] - a[0]) * f;
        out[1] = a[1] + (b[1] - a[1]) * f;
        out[2] = a[2] + (b[2] - a[2]) * f;
    }

    // Scratch points for the tangent samples in frame(...)
    private static final double[] P0 = new double[3];
    private static final double[] P1 = new double[3];
    private static final double[] PM2 = new double[3];
    private static final double[] PP2 = new double[3];

    /**
     * Heading, climb and bank at arc position s — the tangent frame without the
     * position lookup.
     */
    static void frame(Path path, double s, double speed, double bankGain, double pitchGain, State out) {
        // The sample step is at most 4 (0.004 blocks), and on short paths an eighth of the length,
        // so the ±2H samples stay within the path.
        double H = Math.min(4.0, path.length / 8.0);
        // These scratch arrays are shared and static, so frame() must not run on two threads at
        // once.
        double[] p0 = P0, p1 = P1, pm2 = PM2, pp2 = PP2;
        pathAt(path, s - H, p0);
        pathAt(path, s + H, p1);
        pathAt(path, s - 2 * H, pm2);
        pathAt(path, s + 2 * H, pp2);
        double dx = (p1[0] - p0[0]) * 1000.0, dy = (p1[1] - p0[1]) * 1000.0, dz = (p1[2] - p0[2]) * 1000.0;
        out.yaw = Math.atan2(dx, dz);
        out.pitch = Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * pitchGain;
        double ya = Math.atan2(p0[0] - pm2[0], p0[2] - pm2[2]);
        double yb = Math.atan2(pp2[0] - p1[0], pp2[2] - p1[2]);
        double dyaw = yb - ya;
        while (dyaw > Math.PI) dyaw -= 2 * Math.PI;
        while (dyaw < -Math.PI) dyaw += 2 * Math.PI;
        double yawRate = dyaw / (4 * H) * speed;
        // The bank is the lean of a coordinated turn, atan(v * yawRate / g), clamped to ±0.6
        // radians (about 34 degrees).
        out.roll = Math.max(-0.6, Math.min(0.6, -Math.atan(speed * yawRate / 9.81) * bankGain));
    }

    private static final double[] NO_WANDER = new double[4];

    // Reused matrices, so a frame allocates nothing.
    private static final Matrix4f BODY = new Matrix4f();
    private static final Matrix4f PART = new Matrix4f();

    /**
     * The pose's bone matrices in the player model's space, in PIVOTS order
     * (head, body, two arms, two legs). Rotations compose z then y then x.
     * Layout: 16 floats per part.
     */
    static void playerBones(Actor a, double t, double headYaw, double headPitch, float[] out) {
        float br = (float) (a.breath * Math.sin(2 * Math.PI * t / a.breathPeriod));
        // The body pitches about the point at height 12, the top of the legs, and not about the
        // origin.
        Matrix4f body = BODY.translation(0, 12f, 0).rotateX(a.bodyPitch).translate(0, -12f, 0);
        Matrix4f m = PART;
        for (int i = 0; i < 6; i++) {
            float[] r = a.poseParts[i];
            float rx = r[0], ry = r[1], rz = r[2];
            if (i == 0) { ry += (float) headYaw; rx += (float) headPitch; }
            float[] pv = PIVOTS[i];
            float lift = (i == 0 || i == 2 || i == 3) ? br : 0; // head and arms rise with the breath
            // Each part rotates about its own pivot: translate to the pivot, rotate, then
            // translate back. The pivot is raised by the breath offset while the return is not, so
            // the part lifts by br.
            m.translation(pv[0], pv[1] + lift, pv[2]).rotateZ(rz).rotateY(ry).rotateX(rx)
                    .translate(-pv[0], -pv[1], -pv[2]);
            // Only parts 0 to 3 (head, body and arms) take the body pitch; the legs stay upright.
            if (i <= 3) body.mul(m, m); // upper-body parts follow the body pitch
            m.get(out, i * 16);
        }
    }

    // Contact blobs relative to the ledge origin, in blocks * 1000: a = {x, z, bodyRadius, bodyHeight}, b = {footRadius, strength, 0, 0}
    void contactBlobs(double t, float[] strength, float[] a, float[] b, State scratch) {
        Arrays.fill(a, 0); Arrays.fill(b, 0);
        for (int i = 0; i < contactActors.length; i++) {
            Actor ac = contactActors[i];
            evaluate(ac, 0, t, scratch);
            if (!scratch.visible) continue;
            Contact c = ac.contact;
            double yaw = scratch.yaw;
            // The contact offset is rotated by the actor's yaw so it stays fixed relative to the
            // creature's facing.
            double ox = c.hasOffset ? c.offsetX * Math.cos(yaw) + c.offsetZ * Math.sin(yaw) : 0;
            double oz = c.hasOffset ? -c.offsetX * Math.sin(yaw) + c.offsetZ * Math.cos(yaw) : 0;
            // Positions are relative to the ledge origin in blocks * 1000, to match the radii
            // units. Slots after contactActors.length stay zero.
            a[i * 4] = (float) ((scratch.pos[0] - origin[0]) * 1000.0 + ox);
            a[i * 4 + 1] = (float) ((scratch.pos[2] - origin[2]) * 1000.0 + oz);
            a[i * 4 + 2] = c.bodyRadius;
            a[i * 4 + 3] = c.bodyHeight;
            b[i * 4] = c.footRadius;
            // strength must hold at least as many entries as there are contact actors.
            b[i * 4 + 1] = c.strength * strength[i];
        }
    }

    private static double sq(double v) { return v * v; }
    private static double orOne(double v) { return v != 0 ? v : 1; }
    private static double orValue(double v, double fallback) { return v != 0 ? v : fallback; }
    private static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null; }
    private static double num(JsonObject o, String key, double fallback) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : fallback; }
    private static double[] doubles(JsonArray arr) {
        double[] d = new double[arr.size()];
        for (int i = 0; i < d.length; i++) d[i] = arr.get(i).getAsDouble();
        return d;
    }
    private static double[][] rows(JsonArray arr) {
        double[][] d = new double[arr.size()][];
        for (int i = 0; i < d.length; i++) d[i] = doubles(arr.get(i).getAsJsonArray());
        return d;
    }
}
