/*
 * Draws the motif-specific decoration on a support stream and at its landing point, as static
 * helpers that take a Pen (vertex buffer, camera position, camera left and up vectors) and a
 * Stream (sampled path, stations, time and style). The work falls into five groups: riders along
 * the beam, the ornament at the beam's head, an arrival burst, a ladder of rungs and a landing
 * dome. The burst and the dome are built first, by geyser() and slam(), and then drawn by
 * burst/burstFog and skin/dome/domeFog. Each fog variant draws only boulders or a disc, and only
 * for a few motifs. Scratch state sits in static arrays and in one shared Geyser and one shared
 * Slam, so each build must be drawn before the next build overwrites it, and all of this belongs
 * to a single render thread.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Motif-specific dressing painted on a support stream: riders along the
 * beam, the head dress, the arrival burst at the feet, the ladder of
 * rungs and the landing dome. Each has a fog pass for the heavy shapes.
 */
final class SupportStreamDress {

    /**
     * Holder for static drawing helpers only; nothing creates an instance.
     */
    private SupportStreamDress() {
    }

    /** A transverse section grown at a station: tube ring, not a patch. */
    record Cut(int sides, float fore, float aft) {
    }

    /** The rhythm of a ladder's rungs: pitch and how much rung ahead. */
    record Rung(float pitch, int cap) {
    }

    /** The carrier's light: a dark heart, a pale body, their wander. */
    record Body(int deep, int pure, float arc, float meander, float wave,
                float flow, float bandPow, float rough) {
    }

    /**
     * Package-visible colours in the same 0xAARRGGBB form as the Body colours, each with a full
     * alpha byte.
     */
    static final int INK = 0xFF120A18;
    static final int VOID_COLUMN = 0xFF0A0612;
    /**
     * Length of every per-plate array in Slam and the plate budget at level 0 for a target that is
     * not the viewer; it equals 5 + 4 + 3 from TIER_COUNT, so a full budget fills every tier
     * exactly.
     */
    private static final int PLATE_COUNT = 12;
    /**
     * Plates per dome tier, from the bottom tier to the top; slam() fills the tiers in this order
     * until its budget runs out, so lower levels lose the upper tiers first.
     */
    private static final int[] TIER_COUNT = {5, 4, 3};
    /**
     * Elevation of each tier's ring in radians: one below the dome's equator, one above it and one
     * near the crown.
     */
    private static final double[] TIER_ELEVATION = {
            Math.toRadians(-18.0), Math.toRadians(24.0), Math.toRadians(62.0)};
    /**
     * Time at which each tier's plates lock in; place() hides a plate before its lock and starts
     * the fly-in there, so the tiers appear at 0, 3 and 6. SHOCK replaces all three locks with 3.
     */
    private static final float[] TIER_LOCK = {0.0F, 3.0F, 6.0F};

    /**
     * Per-sample scratch for eyeBand (width, alpha, colour and sideways shift), sized for 33
     * samples; coil() and the FLOW riders write s.count entries, so a stream must carry at most 33
     * samples.
     */
    private static final float[] W = new float[33];
    private static final float[] AL = new float[33];
    private static final int[] COL = new int[33];
    private static final double[] SH = new double[33];
    /**
     * The displaced coil strand as xyz triples, three doubles per sample (33 × 3 = 99); each
     * strand overwrites it, so eyeBand has to finish with one strand before the next is built.
     */
    private static final double[] COIL = new double[99];
    /**
     * Camera-facing side vectors for COIL, three per sample, refilled by eyeSides for every strand
     * because the strand's path changes.
     */
    private static final double[] COIL_SIDES = new double[99];

    /** Per-frame builds, reused instead of allocated each frame. */
    private static final Geyser GEYSER = new Geyser();
    /**
     * The single burst and slam builds; geyser() and slam() fill and return these same objects, so
     * a result stays valid only until the next call of the same builder.
     */
    private static final Slam SLAM = new Slam();

    /** Burst build for the frame. It says how much of the column exists. */
    static final class Geyser {
        /**
         * Copied from s.lastTarget; the drawing code shown reads feet instead.
         */
        Vec3 at;
        Vec3 feet;
        /**
         * Distance to the target; burst and burstFog feed it to near() for the distance fade, and
         * g is derived from it.
         */
        double d;
        /**
         * SupportStreamFx.g(d); burst and burstFog multiply it by size to scale every piece.
         */
        float g;
        /**
         * Base radius of the burst, set in geyser() from the body width and the distance.
         */
        float r;
        /**
         * Full column height from s.columnHeight(); top eases toward it over the first 5 time
         * units.
         */
        float hTop;
        /** The rising column, this many blocks up. */
        float top;
        /** Time since landing. */
        float time;
        /** Arrival scale. */
        float size;
        /**
         * Radius and alpha of the engulf ring; geyser() resets both to zero each frame and sets
         * them only inside an ease window.
         */
        float engulfR;
        float engulfA;
    }

    /** The slam's build for the frame: feet, shell, tiers, force. */
    static final class Slam {
        /**
         * Plate anchors and their outward normals, one per slot; only slots below count hold this
         * frame's values.
         */
        final Vec3[] at = new Vec3[PLATE_COUNT];
        final Vec3[] normal = new Vec3[PLATE_COUNT];
        /**
         * Plate alpha: zero before the plate's tier lock, then the shell alpha, which WISPS also
         * scales by the fly-in progress.
         */
        final float[] fade = new float[PLATE_COUNT];
        /**
         * Star flash strength that falls from 1 to 0 over the 4 time units after lock + 3; always
         * zero for WISPS.
         */
        final float[] flash = new float[PLATE_COUNT];
        /** Per-plate rim brightness. */
        final float[] rimK = new float[PLATE_COUNT];
        /**
         * Number of slots filled this frame; slam() resets it before placing, and place() raises
         * it to cover the highest slot written.
         */
        int count;
        Vec3 center;
        /**
         * Target distance, plus the dome's horizontal (rx) and vertical (ry) radii after scaling
         * and motif adjustments.
         */
        double d;
        double rx;
        double ry;
        /**
         * Plate scale, at least 0.7; fore and aft are derived from it, and SHARDS and HELIX size
         * their slivers with it.
         */
        float r;
        /**
         * Outward lift along the normal that lieOn() applies before laying a band.
         */
        float fore;
        float aft;
        /**
         * Cross-section sides from the motif's Cut, capped at 6.
         */
        int sides;
        float time;
        float size;
        /**
         * Whole-dome alpha: 1 until t = 15, then 1 − fade² down to 0 at t = 24.
         */
        float shell;
        /**
         * Distance fade from SupportStreamFx.near(d); dome and skin multiply it into their alpha.
         */
        float near;
        /**
         * Distance gain times arrival scale; dome pieces size themselves with it.
         */
        float g;
    }

    // ── Measures ──────────────────────────────────────────────────────

    static Body body(FxStyle.Motif m) {
        // Builds a new Body on every call, with fields in record order: deep colour, pure colour,
        // then arc, meander, wave, flow, bandPow and rough. This switch expression has no default,
        // so the compiler requires it to name every Motif; the eighteen cases here are therefore
        // the whole enum, and adding a Motif means adding a line here first.
        return switch (m) {
            case EMBERS -> new Body(0xFFD6300C, 0xFFFF7A18, 1.00F, 0.55F, 7.0F, 1.20F, 2.2F, 0.16F);
            case FLOW -> new Body(0xFF0F3FA8, 0xFF2E8CFF, 0.90F, 0.75F, 9.0F, 1.00F, 1.4F, 0.05F);
            case VOLTAGE -> new Body(0xFFB87400, 0xFFFFD21E, 0.85F, 0.00F, 8.0F, 2.00F, 3.0F, 0.00F);
            case PETALS -> new Body(0xFF14702A, 0xFF4FD83A, 1.05F, 0.60F, 8.0F, 0.80F, 1.6F, 0.08F);
            case SHARDS -> new Body(0xFF146C96, 0xFF4FD0F7, 0.80F, 0.18F, 12.0F, 0.90F, 2.6F, 0.00F);
            case IMPACT -> new Body(0xFF9A1C14, 0xFFF0452A, 0.80F, 0.30F, 10.0F, 1.40F, 4.0F, 0.00F);
            case VENOM -> new Body(0xFF6A129A, 0xFFB63BE6, 1.15F, 0.45F, 6.0F, 0.60F, 1.4F, 0.12F);
            case DUST -> new Body(0xFF6E4612, 0xFFE0A23A, 0.80F, 0.25F, 9.0F, 0.70F, 1.2F, 0.20F);
            case GUSTS -> new Body(0xFF4A38B8, 0xFF8A78F5, 1.15F, 0.90F, 14.0F, 1.60F, 1.2F, 0.00F);
            case RUNES -> new Body(0xFFC81E78, 0xFFFF4F9A, 0.90F, 0.08F, 16.0F, 0.50F, 1.4F, 0.00F);
            case SWARM -> new Body(0xFF566E08, 0xFFB4D21E, 1.00F, 0.50F, 5.0F, 1.30F, 1.2F, 0.30F);
            case STONES -> new Body(0xFF564418, 0xFFC89A3E, 1.10F, 0.20F, 11.0F, 0.80F, 2.0F, 0.10F);
            case WISPS -> new Body(0xFF3A2470, 0xFF7E58E0, 1.00F, 0.70F, 10.0F, 0.70F, 1.3F, 0.06F);
            case HELIX -> new Body(0xFF3A12A8, 0xFF6E3CF7, 1.00F, 0.15F, 12.0F, 1.10F, 1.8F, 0.00F);
            case VOID -> new Body(0xFF140C1C, 0xFF2A1A3A, 0.85F, 0.30F, 9.0F, 0.80F, 1.5F, 0.00F);
            case GLINTS -> new Body(0xFF363C4A, 0xFF8FA0B8, 0.80F, 0.06F, 14.0F, 2.40F, 6.0F, 0.00F);
            case STARS -> new Body(0xFFD6337F, 0xFFFF6FB0, 1.10F, 0.50F, 8.0F, 0.90F, 1.5F, 0.04F);
            case SHOCK -> new Body(0xFF6E6A50, 0xFFD8D4B0, 0.85F, 0.25F, 10.0F, 1.20F, 3.0F, 0.00F);
        };
    }

    /** The cross-section used for a motif. */
    static Cut cut(FxStyle.Motif m) {
        // The four motifs not named below (EMBERS, HELIX, GLINTS and SHOCK) take the default: six
        // sides with equal fore and aft. Arrow labels never fall through, so placing default first
        // changes nothing. slam() caps sides at 6, so the 7- and 8-sided cuts of VENOM, FLOW and
        // STARS become 6 there.
        return switch (m) {
            default -> new Cut(6, 1.0F, 1.0F);
            case FLOW -> new Cut(8, 0.55F, 1.10F);
            case VOLTAGE -> new Cut(3, 1.30F, 0.80F);
            case PETALS -> new Cut(5, 0.80F, 1.00F);
            case SHARDS -> new Cut(6, 1.80F, 0.80F);
            case IMPACT -> new Cut(5, 0.55F, 1.00F);
            case VENOM -> new Cut(7, 0.80F, 1.50F);
            case DUST -> new Cut(5, 0.70F, 1.00F);
            case GUSTS -> new Cut(3, 1.50F, 0.80F);
            case RUNES -> new Cut(6, 0.30F, 0.60F);
            case SWARM -> new Cut(6, 0.60F, 1.00F);
            case STONES -> new Cut(5, 0.50F, 1.40F);
            case WISPS -> new Cut(5, 1.00F, 1.00F);
            case VOID -> new Cut(3, 1.00F, 1.00F);
            case STARS -> new Cut(8, 0.80F, 1.00F);
        };
    }

    /** The rhythm of a ladder's rungs: pitch and how much rung ahead. */
    static Rung rung(FxStyle.Motif m) {
        // pitch is the smallest spacing ladder() allows between rungs, and cap is the number of
        // rung intervals across the route. ladder() widens the spacing to route / cap when that is
        // longer, so short routes keep the minimum pitch and long routes keep the count.
        return switch (m) {
            case FLOW -> new Rung(1.80F, 16);
            case VENOM -> new Rung(2.40F, 12);
            case RUNES -> new Rung(2.40F, 10);
            case SWARM -> new Rung(1.60F, 16);
            case WISPS -> new Rung(2.00F, 20);
            default -> new Rung(1.60F, 20);
        };
    }

    /** Level 1 keeps roughly a third of the pieces. */
    private static int count(SupportStreamFx.Stream s, int full) {
        // Uses integer arithmetic with a floor of one: 12 becomes 3, 40 becomes 12, and 4 becomes
        // 1 (12 / 10 truncates to 1). Levels other than 1 get the full count; level 2 usually
        // returns before counting.
        return s.level == 1 ? Math.max(1, full * 3 / 10) : full;
    }

    /**
     * A deterministic per-stream value from the seed and a key; callers use it as a fraction,
     * scaling it by 2π for angles or comparing it with 0.5. Callers offset the key by fixed
     * amounts (k + 40, k + 100 and so on) so that separate draws for the same piece differ.
     */
    private static double hash(SupportStreamFx.Stream s, long k) {
        return MegaLinkFx.hash(s.seed, k);
    }

    /**
     * Returns time measured in periods plus a per-key phase; callers take the floor as the epoch
     * (which cycle) and the rest as progress q. For example, now 21, period 14 and hash 0.3 give
     * 1.8: epoch 1, q 0.8. Periods below 1 are raised to 1.
     */
    private static double lap(SupportStreamFx.Stream s, double period, int k) {
        return s.now / Math.max(1.0, period) + hash(s, k);
    }

    /**
     * A horizontal offset of length r at angle a, with cos on x and sin on z and y left at zero;
     * callers add it to the feet or the dome centre.
     */
    private static Vec3 flat(double a, double r) {
        return new Vec3(Math.cos(a) * r, 0.0, Math.sin(a) * r);
    }

    // ── Riders along the beam ─────────────────────────────────────────

    /** Strands turning around the tube. */
    private static void coil(SupportStreamFx.Pen p, SupportStreamFx.Stream s, int strands, float big,
                             float per, float thick, int c0, int c1, float a) {
        // For each strand, each beam sample is pushed off the path within the plane of its side
        // and normal frames, at an angle that turns with arc length and with time. The offset
        // polyline is then drawn as one camera-facing band. Strands are spread evenly in phase, so
        // two strands sit at 0 and π.
        int n = s.count;
        for (int k = 0; k < strands; k++) {
            double phase0 = Math.PI * 2.0 * k / Math.max(1, strands);
            for (int i = 0; i < n; i++) {
                int o = i * 3;
                float g = SupportStreamFx.g(s.dist[i]);
                // The radius tapers to zero at both ends of the beam: 4·sin(πu) reaches 1 near u =
                // 0.08 and stays clamped until about u = 0.92, so the coil closes onto the tube at
                // the head and the tail.
                double amp = big * g * Math.min(1.0, 4.0 * Math.sin(Math.PI * s.u[i]));
                // per is turns per unit of arc, and s.now × 0.20 spins the whole coil over time
                // without changing its pitch.
                double ang = phase0 + s.arc[i] * per * Math.PI * 2.0 + s.now * 0.20;
                double cy = Math.cos(ang) * amp;
                double sz = Math.sin(ang) * amp;
                COIL[o] = s.pts[o] + s.sideFrame[o] * cy + s.normalFrame[o] * sz;
                COIL[o + 1] = s.pts[o + 1] + s.sideFrame[o + 1] * cy + s.normalFrame[o + 1] * sz;
                COIL[o + 2] = s.pts[o + 2] + s.sideFrame[o + 2] * cy + s.normalFrame[o + 2] * sz;
                W[i] = thick * g;
                // The colour ramps from c0 at the first sample to c1 at the last; the max(1, n −
                // 1) keeps a single-sample stream from dividing by zero.
                COL[i] = FxGeometry.lerpColor(c0, c1, i / (float) Math.max(1, n - 1));
                // Samples the stream does not show get zero alpha, so the band breaks there
                // instead of bridging the gap.
                AL[i] = s.shown(i) ? SupportStreamFx.a01(a * s.alpha[i]) : 0.0F;
            }
            FxGeometry.eyeSides(COIL, n, p.cam, COIL_SIDES);
            FxGeometry.eyeBand(p.b, p.cam, COIL, COIL_SIDES, n, W, null, COL, null, AL, SupportStreamFx.LANES_3, SupportStreamFx.GAINS_3, null);
        }
    }

    /** Riders laid along the beam, one look per motif. Skipped at level 2. */
    static void riders(SupportStreamFx.Pen p, SupportStreamFx.Stream s) {
        // Level 2 draws no riders. In every branch below, a null station (one the stream cannot
        // supply) skips that piece, or, for rows laid in order, ends the row. This switch
        // statement has no default, so a motif with no case (STONES) draws nothing here; its
        // riders come from ridersFog.
        if (s.level == 2) {
            return;
        }
        VertexConsumer b = p.b;
        Vec3 cam = p.cam;
        Vector3f L = p.left;
        Vector3f U = p.up;
        int hot = s.bright();
        int hi = s.style.accent();
        int lo = s.body.pure();
        int deep = s.body.deep();
        double t = s.now;
        switch (s.motif) {
            case EMBERS -> {
                // Flames are spaced by drift() with a pitch of at least 3: a route of 60 gives 5
                // per flame, while a route of 20 (20 / 12 ≈ 1.7) is raised to 3, so some flames
                // fall past the end and come back null.
                int ne = count(s, 12);
                double pitch = Math.max(3.0, s.route / ne);
                for (int k = 0; k < ne; k++) {
                    SupportStreamFx.Stn st = s.station(s.drift(k, ne, pitch));
                    if (st == null) {
                        continue;
                    }
                    Vec3 c = st.crown();
                    float g = st.g();
                    // The phase offset k × 1.7 keeps neighbouring flames out of step.
                    FxGeometry.flameLick(b, cam, L, U, c.x, c.y, c.z, 1.6F * g, 0.7F * g, 0.0F, 0.0F, lo, hot, hi, SupportStreamFx.a01(st.a()), (float) (t * 0.45 + k * 1.7), 4);
                }
            }
            case FLOW -> {
                // Two highlight bands run along the beam, one on each side at ±0.275 of the local
                // body width; their alpha follows s.band, so they glow only where the band is lit.
                for (int side = -1; side <= 1; side += 2) {
                    for (int i = 0; i < s.count; i++) {
                        W[i] = 0.8F * SupportStreamFx.g(s.dist[i]);
                        SH[i] = side * 0.275 * s.bodyW[i];
                        COL[i] = hi;
                        AL[i] = s.shown(i) ? SupportStreamFx.a01(0.55 * s.band[i] * s.alpha[i]) : 0.0F;
                    }
                    FxGeometry.eyeBand(b, cam, s.pts, s.eye, s.count, W, SH, COL, null, AL, SupportStreamFx.LANES_3, SupportStreamFx.GAINS_3, null);
                }
                int nd = count(s, 10);
                for (int k = 0; k < nd; k++) {
                    // Each droplet runs a 14-unit cycle. A new epoch picks a new station through
                    // hash(seed + epoch, k), so every droplet jumps to a fresh place each time its
                    // cycle wraps.
                    double adv = lap(s, 14.0, k);
                    long epoch = (long) Math.floor(adv);
                    double q = adv - epoch;
                    SupportStreamFx.Stn st = s.station(s.pick(MegaLinkFx.hash(s.seed + epoch, k)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    // The side to leap toward is chosen once per epoch, so a droplet does not
                    // switch sides in mid-flight.
                    double side = MegaLinkFx.hash(s.seed + epoch, k + 40) < 0.5 ? -1.0 : 1.0;
                    // A parabolic hop. The sideways drift grows to 1.2g, and the height 1.4q −
                    // 2.6q² peaks near q = 0.27 at about 0.19g, crosses zero near q = 0.54 and
                    // ends at −1.2g, so the drop rises briefly and then falls below the crown.
                    Vec3 c = st.crown().add(st.e().scale(side * q * 1.2 * g)).add(0.0, (1.4 * q - 2.6 * q * q) * g, 0.0);
                    float a = SupportStreamFx.a01(0.9 * (1.0 - q) * st.a());
                    FxGeometry.sphereBand(b, cam, c, SupportStreamFx.UP, 0.24F * g, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 6, hot, hi, a, a);
                }
            }
            case VOLTAGE -> {
                // The epoch changes every 2 time units, so all bolt shapes re-roll together;
                // headDress uses the same epoch, so head and beam flicker in step.
                long epoch = s.seed + (long) Math.floor(t / 2.0);
                double a0 = s.arc[0];
                double a1 = s.limit();
                for (int k = 0; k < 3; k++) {
                    // Three bolts join stations at the thirds between the first sample and
                    // s.limit(); a missing end skips that third.
                    SupportStreamFx.Stn su = s.station(a0 + (a1 - a0) * k / 3.0);
                    SupportStreamFx.Stn sv = s.station(a0 + (a1 - a0) * (k + 1) / 3.0);
                    if (su == null || sv == null) {
                        continue;
                    }
                    float g = sv.g();
                    FxGeometry.bolt(b, cam, L, U, su.c(), sv.c(), epoch + k, 0.22F * g, hi, SupportStreamFx.a01(sv.a()), 5, 0.6 * g, 2.0);
                }
                // Sparks fly off random stations; their direction mixes a random side sign, a
                // fixed forward lean of 0.4 and an upward part from 0 to 0.8. Seeds epoch + k + 90
                // keep their shapes apart from the main bolts' epoch + k.
                int ns = count(s, 8);
                for (int k = 0; k < ns; k++) {
                    SupportStreamFx.Stn st = s.station(s.pick(MegaLinkFx.hash(epoch, k + 10)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    Vec3 dir = SupportStreamFx.unit(st.e().scale(2.0 * MegaLinkFx.hash(epoch, k + 30) - 1.0).add(st.f().scale(0.4)).add(0.0, MegaLinkFx.hash(epoch, k + 50) * 0.8, 0.0), SupportStreamFx.UP);
                    FxGeometry.bolt(b, cam, L, U, st.c(), st.c().add(dir.scale(1.8 * g)), epoch + k + 90L, 0.14F * g, hot, SupportStreamFx.a01(st.a()), 3, 0.35 * g, 2.0);
                }
            }
            case PETALS -> {
                // The coil has one strand at level 1 and two otherwise; leaf pairs follow, then
                // falling petals.
                coil(p, s, s.level == 1 ? 1 : 2, 0.85F, 0.22F, 0.34F, hot, hi, 0.95F);
                int ne = count(s, 10);
                double pitch = Math.max(2.5, s.route / ne);
                for (int k = 0; k < ne; k++) {
                    SupportStreamFx.Stn st = s.station(s.drift(k, ne, pitch));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    for (int side = -1; side <= 1; side += 2) {
                        // Each leaf pair starts at ±0.30 of the station width and leans outward
                        // and forward.
                        Vec3 base = st.c().add(st.e().scale(side * 0.30 * st.w()));
                        Vec3 lean = SupportStreamFx.unit(st.e().scale(side * 0.8).add(st.f().scale(0.6)), st.f());
                        FxGeometry.shard(b, cam, base, base.add(lean.scale(g)), 0.24F * g, s.roll, hot, hi, SupportStreamFx.a01(0.95F * st.a()));
                    }
                }
                int np = count(s, 4);
                for (int k = 0; k < np; k++) {
                    // Falling petals run 32-unit cycles; key k + 20 moves their phase and station
                    // picks away from the leaves'.
                    double adv = lap(s, 32.0, k + 20);
                    long epoch = (long) Math.floor(adv);
                    double q = adv - epoch;
                    SupportStreamFx.Stn st = s.station(s.pick(MegaLinkFx.hash(s.seed + epoch, k + 20)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    double sway = Math.sin(q * 9.0 + k);
                    // Each petal drops 3g below the belly over one cycle while swaying up to ±0.6g
                    // sideways, and fades linearly with q.
                    Vec3 c = st.belly().add(st.e().scale(sway * 0.6 * g)).add(0.0, -q * 3.0 * g, 0.0);
                    Vec3 lean = SupportStreamFx.unit(new Vec3(sway * 0.5, -1.0, Math.cos(q * 7.0) * 0.4), SupportStreamFx.UP);
                    FxGeometry.shard(b, cam, c, c.add(lean.scale(0.6 * g)), 0.20F * g, s.roll, hot, hi, SupportStreamFx.a01((1.0 - q) * st.a()));
                }
            }
            case SHARDS -> {
                int nf = count(s, 12);
                for (int k = 0; k < nf; k++) {
                    // Shards sit at the centres of nf equal slices of the route, (k + 0.5) × route
                    // / nf, so they never sit exactly on either end.
                    SupportStreamFx.Stn st = s.station(s.arc[0] + (k + 0.5) * s.route / nf);
                    // Stations where the band is below 0.05 are skipped, so shards grow only where
                    // the band is lit; their length also scales with band.
                    if (st == null || st.band() < 0.05) {
                        continue;
                    }
                    float g = st.g();
                    // Even k uses the left rim and odd k the right rim, alternating along the
                    // beam.
                    int edge = (k & 1) == 0 ? -1 : 1;
                    Vec3 base = edge < 0 ? st.lr() : st.rr();
                    Vec3 heading = SupportStreamFx.unit(st.e().scale(edge * 0.8).add(0.0, 0.6, 0.0), SupportStreamFx.UP);
                    FxGeometry.shard(b, cam, base, base.add(heading.scale(1.3 * g * st.band())), 0.28F * g, s.roll, lo, hi, SupportStreamFx.a01(st.a()));
                }
            }
            case IMPACT -> {
                // A floor-based modulo, so start lies in [0, wave2) even when phi is negative.
                // With phi 7.5 and wave2 3, start is 1.5 and the rings sit at 1.5, 4.5, 7.5 … past
                // the first sample.
                double start = s.phi - Math.floor(s.phi / s.wave2) * s.wave2;
                int nb = count(s, 6);
                for (int k = 0; k < nb; k++) {
                    SupportStreamFx.Stn st = s.station(s.arc[0] + start + k * s.wave2);
                    if (st == null) {
                        // The rings are laid in order along the beam, so the first missing station
                        // ends the row.
                        break;
                    }
                    float g = st.g();
                    FxGeometry.cylinder(b, cam, st.c(), st.c().add(st.f().scale(1.6 * g)), 1.5F * g, 0.1F * g, 6, hot, hi, SupportStreamFx.a01(0.6F * st.a()), SupportStreamFx.a01(0.9F * st.a()));
                }
            }
            case VENOM -> {
                int nd = count(s, 6);
                for (int k = 0; k < nd; k++) {
                    double adv = lap(s, 18.0, k);
                    long epoch = (long) Math.floor(adv);
                    double q = adv - epoch;
                    SupportStreamFx.Stn st = s.station(s.pick(MegaLinkFx.hash(s.seed + epoch, k)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    // Drops fall 2.5g·q² below the belly, which speeds up through the 18-unit
                    // cycle; the radius shrinks to 65 % and the alpha falls as 1 − q².
                    Vec3 c = st.belly().add(0.0, -2.5 * g * q * q, 0.0);
                    float a = SupportStreamFx.a01(0.95 * (1.0 - q * q) * st.a());
                    FxGeometry.sphereBand(b, cam, c, SupportStreamFx.UP, 0.4F * g * (1.0F - 0.35F * (float) q), -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 3, 6, lo, hi, a, a);
                }
            }
            case DUST -> {
                int n = s.count;
                // These arrays are allocated per call and sized s.count, so unlike the coil
                // scratch this sheet has no 33-sample bound.
                Vec3[] belly = new Vec3[n];
                Vec3[] side = new Vec3[n];
                float[] hw = new float[n];
                int[] col = new int[n];
                float[] al = new float[n];
                for (int i = 0; i < n; i++) {
                    int o = i * 3;
                    float g = SupportStreamFx.g(s.dist[i]);
                    // The sheet hangs under the beam, 0.35 body widths plus 0.8g below each
                    // sample, at a fixed 0.40 alpha.
                    belly[i] = new Vec3(s.pts[o], s.pts[o + 1] - 0.35 * s.bodyW[i] - 0.8 * g, s.pts[o + 2]);
                    side[i] = SupportStreamFx.UP;
                    hw[i] = 0.8F * g;
                    col[i] = lo;
                    al[i] = s.shown(i) ? SupportStreamFx.a01(0.40F * s.alpha[i]) : 0.0F;
                }
                FxGeometry.sheet(b, cam, belly, side, hw, col, al);
                int nd = count(s, 16);
                for (int k = 0; k < nd; k++) {
                    double adv = lap(s, 12.0, k);
                    long epoch = (long) Math.floor(adv);
                    double q = adv - epoch;
                    SupportStreamFx.Stn st = s.station(s.pick(MegaLinkFx.hash(s.seed + epoch, k)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    // Motes scatter across the station width and sink 1.8g per 12-unit cycle,
                    // fading as they go.
                    Vec3 c = st.belly().add(st.e().scale((MegaLinkFx.hash(s.seed + epoch, k + 40) - 0.5) * st.w())).add(0.0, -1.8 * q * g, 0.0);
                    FxGeometry.spike(b, cam, L, U, c, c.add(0.0, -0.4 * g, 0.0), 0.08F * g, lo, hi, SupportStreamFx.a01((1.0 - q) * st.a()));
                }
            }
            // Up to three wide, slowly turning strands (radius 1.2, 0.12 turns per unit) in a
            // single colour, so there is no ramp along them.
            case GUSTS -> coil(p, s, s.level == 1 ? 1 : 3, 1.20F, 0.12F, 0.30F, hi, hi, 0.8F);
            case RUNES -> {
                // Markers are at least 3 apart and centred in their slots; they are laid in order,
                // so a missing station ends the row.
                int nm = count(s, 4);
                double pitch = Math.max(3.0, s.route / nm);
                for (int k = 0; k < nm; k++) {
                    SupportStreamFx.Stn st = s.station(s.arc[0] + (k + 0.5) * pitch);
                    if (st == null) {
                        break;
                    }
                    float g = st.g();
                    float a = SupportStreamFx.a01(0.95F * st.a());
                    for (int j = 0; j < 3; j++) {
                        // Three orbs sit 120° apart at 1.4g from the axis and turn 0.06 rad per
                        // time unit.
                        Vec3 c = st.c().add(st.around(t * 0.06 + j * Math.PI * 2.0 / 3.0, 1.4 * g));
                        FxGeometry.sphereBand(b, cam, c, SupportStreamFx.UP, 0.26F * g, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 6, hot, hi, a, a);
                    }
                    // A triangular plate (3 sides) rolls more slowly than the orbs, at 0.05 rad
                    // per unit.
                    Vec3 roll = st.around(t * 0.05, 1.0);
                    FxGeometry.plate(b, cam, st.c(), st.f(), roll, 0.7F * g, 0.0F, 0.0F, 3, hot, hi, SupportStreamFx.a01(0.7F * st.a()));
                }
            }
            case SWARM -> {
                int nr = count(s, 40);
                // Motes cycle through the beam's range. adv adds time × race / width to a fixed
                // per-mote phase, and its fractional part goes to s.pick, so each mote wraps to
                // the start once every width / race units; width is floored at 1.
                double race = s.perTick * 0.75 * s.body.flow() * 1.6;
                double width = Math.max(1.0, s.limit() - s.arc[0]);
                for (int k = 0; k < nr; k++) {
                    double adv = hash(s, k) + t * race / width;
                    SupportStreamFx.Stn st = s.station(s.pick(adv - Math.floor(adv)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    double ang = t * 0.30 + hash(s, k + 50) * Math.PI * 2.0;
                    // The orbit radius breathes between 0.4 and 1.0 of 1.8g, on a phase that
                    // differs per mote.
                    double rad = 1.8 * g * (0.4 + 0.6 * Math.abs(Math.sin(t * 0.21 + k)));
                    Vec3 c = st.c().add(st.around(ang, rad));
                    Vec3 flit = SupportStreamFx.unit(st.f().add(st.around(ang + 1.2, 0.5)), st.f());
                    FxGeometry.spike(b, cam, L, U, c, c.add(flit.scale(0.4 * g)), 0.08F * g, hot, hi, SupportStreamFx.a01(0.9F * st.a()));
                }
            }
            case WISPS -> {
                int nw = count(s, 8);
                double pitch = Math.max(2.5, s.route / nw);
                for (int k = 0; k < nw; k++) {
                    SupportStreamFx.Stn st = s.station(s.drift(k, nw, pitch));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    Vec3 c = st.crown();
                    FxGeometry.tendrilDir(b, cam, L, U, c.x, c.y, c.z, SupportStreamFx.UP, 2.2F * g, 0.3F * g, (float) (t * 0.2 + k * 1.9), 0.26F * g, hot, hi, SupportStreamFx.a01(0.9F * st.a()), 5);
                }
            }
            case HELIX -> coil(p, s, s.level == 1 ? 1 : 2, 1.00F, 0.16F, 0.60F, hot, hi, 0.9F);
            case VOID -> {
                // Spikes close in on the axis: the tip starts 2g out at q = 0 and reaches the
                // centre as q nears 1, while the alpha grows with q, so spikes fade in as they
                // converge.
                int nn = count(s, 14);
                for (int k = 0; k < nn; k++) {
                    double adv = lap(s, 12.0, k);
                    long epoch = (long) Math.floor(adv);
                    double q = adv - epoch;
                    SupportStreamFx.Stn st = s.station(s.pick(MegaLinkFx.hash(s.seed + epoch, k)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    Vec3 out = st.around(Math.PI * 2.0 * MegaLinkFx.hash(s.seed + epoch, k + 40), 1.0);
                    Vec3 tip = st.c().add(out.scale(2.0 * g * (1.0 - q)));
                    FxGeometry.spike(b, cam, L, U, tip.add(out.scale(0.8 * g)), tip, 0.1F * g, hot, hi, SupportStreamFx.a01(q * st.a()));
                }
            }
            case GLINTS -> {
                int nt = count(s, 6);
                // Glints race at three times the base flow rate, with no extra factor; the wrap
                // works as in SWARM.
                double race = 3.0 * s.perTick * 0.75 * s.body.flow();
                double width = Math.max(1.0, s.limit() - s.arc[0]);
                for (int k = 0; k < nt; k++) {
                    double adv = hash(s, k) + t * race / width;
                    SupportStreamFx.Stn st = s.station(s.pick(adv - Math.floor(adv)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    // Each glint lies 0.15 of the station width above centre and points 3.2g
                    // forward.
                    Vec3 c = st.c().add(0.0, 0.15 * st.w(), 0.0);
                    FxGeometry.shard(b, cam, c, c.add(st.f().scale(3.2 * g)), 0.16F * g, s.roll, hot, hi, SupportStreamFx.a01(st.a()));
                }
            }
            case STARS -> {
                int ns = count(s, 14);
                for (int k = 0; k < ns; k++) {
                    double adv = lap(s, 14.0, k);
                    long epoch = (long) Math.floor(adv);
                    double q = adv - epoch;
                    SupportStreamFx.Stn st = s.station(s.pick(MegaLinkFx.hash(s.seed + epoch, k)));
                    if (st == null) {
                        continue;
                    }
                    float g = st.g();
                    // Full alpha for the first 10/14 of each 14-unit cycle, then a linear fade
                    // over the last 4/14; at q = 10/14 both formulas give exactly 1, so the
                    // handover has no jump.
                    float a = q < 10.0 / 14.0 ? 1.0F : (float) ((1.0 - q) * 14.0 / 4.0);
                    Vec3 c = st.c().add(st.around(Math.PI * 2.0 * MegaLinkFx.hash(s.seed + epoch, k + 40), 0.5 * st.w()));
                    FxGeometry.star(b, cam, L, U, c, SupportStreamFx.UP, g, 0.1F * g, hi, -1, SupportStreamFx.a01(a * st.a()), 4, 0.5F);
                }
            }
            case SHOCK -> {
                // Rings use the same spacing as IMPACT. Their radius grows from 1.6g to 2.2g as
                // start sweeps one spacing, then snaps back when start wraps.
                double start = s.phi - Math.floor(s.phi / s.wave2) * s.wave2;
                int nd = count(s, 6);
                for (int k = 0; k < nd; k++) {
                    SupportStreamFx.Stn st = s.station(s.arc[0] + start + k * s.wave2);
                    if (st == null) {
                        break;
                    }
                    float g = st.g();
                    float r = (1.6F + 0.6F * (float) (start / s.wave2)) * g;
                    FxGeometry.ringDir(b, cam, st.c().x, st.c().y, st.c().z, st.f(), r, 0.34F * g, hi, SupportStreamFx.a01(0.9F * st.a()), 16);
                }
            }
        }
    }

    /** Fog-pass riders: only STONES has any. */
    static void ridersFog(SupportStreamFx.Pen p, SupportStreamFx.Stream s) {
        // Returns at level 2 or for any motif other than STONES.
        if (s.level == 2 || s.motif != FxStyle.Motif.STONES) {
            return;
        }
        int nf = count(s, 10);
        double pitch = Math.max(3.0, s.route / nf);
        for (int k = 0; k < nf; k++) {
            SupportStreamFx.Stn st = s.station(s.drift(k, nf, pitch));
            if (st == null) {
                continue;
            }
            float g = st.g();
            // Each stone's half-size varies between 0.4g and 0.6g by hash, and its other two axes
            // are 0.8 and 0.9 of that.
            float hx = (0.4F + 0.2F * (float) hash(s, k)) * g;
            // Stones ride up or down by ±0.3g around the crown as the band moves from 0 to 1.
            Vec3 c = st.crown().add(0.0, (st.band() - 0.5) * 0.6 * g, 0.0);
            FxGeometry.boulder(p.b, p.cam, c, hx, hx * 0.8F, hx * 0.9F, 0.25F, s.seed + k, s.now * 0.12 + k, s.body.pure(), s.body.deep(), SupportStreamFx.a01(0.95F * st.a()));
        }
    }

    /** Head dress: the motif's ornament around the beam's head. */
    static void headDress(SupportStreamFx.Pen p, SupportStreamFx.Stream s, SupportStreamFx.Stn h, float r, float a) {
        // h is the head station, r the ornament scale and a the base alpha. The ornament is built
        // around the head centre a0 and its forward direction f, and b0 = −f points back along the
        // beam. The switch has no default, so motifs without a case (DUST and STONES) draw their
        // ornament only in headDressFog.
        VertexConsumer b = p.b;
        Vec3 cam = p.cam;
        Vec3 a0 = h.c();
        Vec3 f = h.f();
        Vec3 b0 = f.scale(-1.0);
        Vector3f L = p.left;
        Vector3f U = p.up;
        int hot = s.bright();
        int hi = s.style.accent();
        int lo = s.body.pure();
        float g = h.g();
        double t = s.now;
        switch (s.motif) {
            case EMBERS -> {
                for (int k = 0; k < 6; k++) {
                    // Six tongues sit at random angles 0.7r from the axis; each points backward
                    // and outward (b0 plus 0.35 of its radial direction).
                    Vec3 o = h.around(hash(s, k + 100) * Math.PI * 2.0, 1.0);
                    Vec3 c = a0.add(o.scale(0.7 * r));
                    FxGeometry.flameTongueDir(b, cam, L, U, c.x, c.y, c.z, b0.add(o.scale(0.35)), 2.0F * r, 0.3F * r, lo, hi, SupportStreamFx.a01(a), (float) (t * 0.5 + k * 1.3));
                }
            }
            case FLOW -> {
                for (int k = 0; k < 2; k++) {
                    // Two spirals wind in opposite directions, since the sign flips with k, and
                    // take different colours.
                    float dir = (float) ((k == 0 ? 1.0 : -1.0) * t * 0.4);
                    FxGeometry.spiralDir(b, cam, a0.x, a0.y, a0.z, b0, 0.95F * r, 2.2F * r, 1.5F, dir, 0.3F * g, k == 0 ? hot : hi, SupportStreamFx.a01(0.9F * a), 20, 1.0F);
                }
            }
            case VOLTAGE -> {
                long epoch = s.seed + (long) Math.floor(t / 2.0);
                for (int k = 0; k < 6; k++) {
                    // Six bolts leave the head forward and outward at random angles; the 0.9
                    // radial part against a unit forward part sets how wide they fan.
                    Vec3 out = SupportStreamFx.unit(f.add(h.around(MegaLinkFx.hash(epoch, k) * Math.PI * 2.0, 0.9)), f);
                    FxGeometry.bolt(b, cam, L, U, a0, a0.add(out.scale(1.6 * r)), epoch + k, 0.14F * r, hi, SupportStreamFx.a01(a), 3, 0.5 * r, 2.0);
                }
            }
            case PETALS -> {
                for (int k = 0; k < 3; k++) {
                    // Three blades are spaced 120° apart around the head and rotate slowly with
                    // time.
                    Vec3 axis = h.around(k * Math.PI * 2.0 / 3.0 + t * 0.05, 1.0);
                    FxGeometry.crescentBlade(b, cam, a0, axis, f, 1.2F * r, 0.5F * r, 70.0F, k == 1 ? hi : hot, SupportStreamFx.a01(a));
                }
            }
            case SHARDS -> {
                // A faint sphere band with latitudes from −π/2 to π/2 and alpha 0.22, with a
                // six-pointed star drawn at full alpha.
                FxGeometry.sphereBand(b, cam, a0, f, 1.15F * r, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 3, 10, lo, hi, SupportStreamFx.a01(0.22F * a), SupportStreamFx.a01(0.22F * a));
                FxGeometry.star(b, cam, L, U, a0, SupportStreamFx.UP, 1.9F * r, 0.08F * r, hi, -1, SupportStreamFx.a01(a), 6, 0.6F);
            }
            case IMPACT -> {
                for (int k = 0; k < 2; k++) {
                    // Two rings run 6-unit cycles half a cycle apart; each travels forward from
                    // 0.6r to 2.0r in front of the head and fades with 1 − q.
                    double cy = t / 6.0 + k * 0.5;
                    double q = cy - Math.floor(cy);
                    Vec3 c = a0.add(f.scale(r * (0.6 + 1.4 * q)));
                    FxGeometry.cylinder(b, cam, c.add(f.scale(1.2 * r)), c, 0.15F * r, 1.45F * r, 8, hi, hot, SupportStreamFx.a01(0.8 * (1.0 - q) * a), SupportStreamFx.a01(0.3 * (1.0 - q) * a));
                }
            }
            case VENOM -> {
                // A cone trails 2.2r back from the head; three drops hang below it and bob, each
                // 0.6r apart sideways.
                FxGeometry.cylinder(b, cam, a0, a0.add(b0.scale(2.2 * r)), 0.8F * r, 0.0F, 10, lo, hot, SupportStreamFx.a01(0.7F * a), SupportStreamFx.a01(0.3F * a));
                for (int k = 0; k < 3; k++) {
                    double open = 1.1 + 0.25 * Math.sin(t * 0.3 + k * 2.1);
                    Vec3 c = a0.add(h.e().scale((k - 1) * 0.6 * r)).add(0.0, -open * r, 0.0);
                    FxGeometry.sphereBand(b, cam, c, SupportStreamFx.UP, 0.3F * r, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 8, lo, hi, SupportStreamFx.a01(0.9F * a), SupportStreamFx.a01(0.9F * a));
                }
            }
            case GUSTS -> {
                for (int k = 0; k < 3; k++) {
                    // Three spirals in one colour, 120° apart in phase, turning together.
                    FxGeometry.spiralDir(b, cam, a0.x, a0.y, a0.z, b0, 1.2F * r, 2.6F * r, 1.5F, (float) (t * 0.5 + k * Math.PI * 2.0 / 3.0), 0.3F * g, hi, SupportStreamFx.a01(0.85F * a), 24, 1.0F);
                }
            }
            case RUNES -> {
                for (int k = 0; k < 3; k++) {
                    Vec3 c = a0.add(h.around(t * 0.07 + k * Math.PI * 2.0 / 3.0, 1.5 * r));
                    FxGeometry.star(b, cam, L, U, c, SupportStreamFx.UP, 0.6F * r, 0.05F * r, hi, -1, SupportStreamFx.a01(a), 4, 0.5F);
                }
            }
            case SWARM -> {
                // 24 segments orbit the head at radii that breathe between 0.7r and 1.4r, jittered
                // up to ±r along the beam.
                for (int k = 0; k < 24; k++) {
                    double ang = t * 0.40 + hash(s, k + 100) * Math.PI * 2.0;
                    double rad = 1.4 * r * (0.5 + 0.5 * Math.abs(Math.sin(t * 0.30 + k)));
                    Vec3 c = a0.add(h.around(ang, rad)).add(f.scale((hash(s, k + 140) - 0.5) * 2.0 * r));
                    Vec3 flit = h.around(ang + 1.3, 0.3 * g);
                    FxGeometry.segment(b, cam, L, U, c, c.add(flit), 0.10F * g, hot, SupportStreamFx.a01(0.9F * a));
                }
            }
            case WISPS -> {
                for (int k = 0; k < 3; k++) {
                    Vec3 c = a0.add(h.around(k * Math.PI * 2.0 / 3.0, 0.6 * r));
                    FxGeometry.tendrilDir(b, cam, L, U, c.x, c.y, c.z, b0, 3.0F * r, 0.3F * r, (float) (t * 0.25 + k), 0.26F * g, hot, hi, SupportStreamFx.a01(0.9F * a), 6);
                }
            }
            case HELIX -> {
                for (int k = 0; k < 2; k++) {
                    // Two orbs sit on opposite sides (k × π) and circle the head at 0.85r, each
                    // wrapped in a faint puff of the body colour.
                    Vec3 c = a0.add(h.around(t * 0.30 + k * Math.PI, 0.85 * r));
                    FxGeometry.sphereBand(b, cam, c, SupportStreamFx.UP, 0.35F * r, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 3, 10, hot, hi, SupportStreamFx.a01(0.9F * a), SupportStreamFx.a01(0.9F * a));
                    FxGeometry.puff(b, cam, L, U, c.x, c.y, c.z, 0.7F * r, s.body.pure(), s.body.pure(), SupportStreamFx.a01(0.4F * a), 12);
                }
            }
            case VOID -> {
                FxGeometry.spiralDir(b, cam, a0.x, a0.y, a0.z, b0, 1.1F * r, 2.0F * r, 1.5F, (float) (t * 0.4), 0.3F * g, hi, SupportStreamFx.a01(0.9F * a), 18, 1.0F);
                for (int k = 0; k < 6; k++) {
                    // Six segments come from fixed random directions and move inward from 2.2r to
                    // 1.0r over 8-unit cycles staggered by sixths; their alpha grows with q, so
                    // they brighten as they close.
                    Vec3 out = SupportStreamFx.unit(new Vec3(hash(s, k + 100) - 0.5, hash(s, k + 120) - 0.5, hash(s, k + 140) - 0.5), SupportStreamFx.UP);
                    double cy = t / 8.0 + k / 6.0;
                    double q = cy - Math.floor(cy);
                    Vec3 c = a0.add(out.scale(r * (2.2 - 1.2 * q)));
                    FxGeometry.segment(b, cam, L, U, c, c.subtract(out.scale(0.6 * r)), 0.14F * g, hi, SupportStreamFx.a01(q * a));
                }
            }
            case GLINTS -> {
                FxGeometry.star(b, cam, L, U, a0, SupportStreamFx.UP, 2.4F * r, 0.06F * r, hi, -1, SupportStreamFx.a01(a), 4, 0.25F);
                // A second, dimmer star oriented by the camera's left plus up instead of UP, drawn
                // over the first.
                FxGeometry.star(b, cam, L, U, a0, new Vec3(L.x + U.x, L.y + U.y, L.z + U.z), 2.4F * r, 0.06F * r, hi, -1, SupportStreamFx.a01(0.7F * a), 4, 0.25F);
            }
            case STARS -> {
                FxGeometry.star(b, cam, L, U, a0, SupportStreamFx.UP, 2.4F * r, 0.14F * r, hi, -1, SupportStreamFx.a01(a), 8, 0.5F);
                // A larger eight-pointed star with a smaller four-pointed one oriented by the
                // camera's left vector.
                FxGeometry.star(b, cam, L, U, a0, new Vec3(L.x, L.y, L.z), 1.5F * r, 0.1F * r, hi, -1, SupportStreamFx.a01(a), 4, 0.5F);
            }
            case SHOCK -> {
                for (int k = 0; k < 2; k++) {
                    double cy = t / 5.0 + k * 0.5;
                    double q = cy - Math.floor(cy);
                    // Two rings move backward from 0.4r to 2.0r behind the head; the outer colour
                    // has zero alpha, so each ring thins outward.
                    Vec3 c = a0.add(b0.scale(r * (0.4 + 1.6 * q)));
                    FxGeometry.cylinder(b, cam, c, c.add(b0.scale(r)), 0.9F * r, 1.7F * r, 12, hot, hi, SupportStreamFx.a01(0.7 * (1.0 - q) * a), 0);
                }
            }
        }
    }

    /** Fog-pass head dress: boulders for DUST and STONES. */
    static void headDressFog(SupportStreamFx.Pen p, SupportStreamFx.Stream s, SupportStreamFx.Stn h, float r, float a) {
        // Boulders only: DUST circles three of them at 1.35r around the head, and STONES scatters
        // five around the axis with forward and backward jitter. Other motifs draw nothing.
        Vec3 a0 = h.c();
        int lo = s.body.pure();
        int deep = s.body.deep();
        double t = s.now;
        if (s.motif == FxStyle.Motif.DUST) {
            for (int k = 0; k < 3; k++) {
                Vec3 c = a0.add(h.around(t * 0.25 + k * Math.PI * 2.0 / 3.0, 1.35 * r));
                float hx = 0.4F * r;
                FxGeometry.boulder(p.b, p.cam, c, hx, hx, hx, 0.35F, s.seed + k, t * 0.1 + k, lo, deep, SupportStreamFx.a01(0.95F * a));
            }
        } else if (s.motif == FxStyle.Motif.STONES) {
            for (int k = 0; k < 5; k++) {
                // Each stone's offset is built relative to the head and only later added to a0;
                // the hash keys 100 and 120 fix its angle and its place along the beam for the
                // whole stream.
                Vec3 c = h.around(hash(s, k + 100) * Math.PI * 2.0 + t * 0.08, 1.15 * r).add(h.f().scale((hash(s, k + 120) - 0.5) * r));
                float hx = 0.5F * r;
                FxGeometry.boulder(p.b, p.cam, a0.add(c), hx, hx * 0.8F, hx * 0.9F, 0.15F, s.seed + k, t * 0.15 + k * 1.3, lo, deep, SupportStreamFx.a01(0.95F * a));
            }
        }
    }

    // ── Arrival geysers at the feet ───────────────────────────────────

    /** Fills the shared burst build for this frame. */
    static Geyser geyser(SupportStreamFx.Stream s) {
        // Fills the shared GEYSER and returns it, so two calls return the same object.
        Geyser gy = GEYSER;
        double d = s.dTarget;
        float t = (float) s.landT();
        float scale = s.arrival();
        // Radius = max(half body width + 0.5, 3.5 % of distance) × arrival scale, capped at 40 %
        // of distance. Body width 0.6 at distance 20 gives max(0.8, 0.7) = 0.8; at distance 100 it
        // gives 3.5.
        float r = (float) Math.min(Math.max(s.bodyWide * 0.5 + 0.5, 0.035 * d) * scale, 0.4 * d);
        gy.at = s.lastTarget;
        gy.feet = s.feet;
        gy.d = d;
        gy.g = SupportStreamFx.g(d);
        gy.time = t;
        gy.size = scale;
        gy.r = r;
        gy.hTop = s.columnHeight();
        // The column rises as (t / 5)^0.6, clamped to [0, 1]: t = 1.25 gives about 0.44 of the
        // full height, it is full from t = 5, and a negative t keeps it at zero.
        gy.top = gy.hTop * (float) Math.pow(Math.min(1.0F, Math.max(0.0F, t) / 5.0F), 0.6);
        gy.engulfA = 0.0F;
        gy.engulfR = 0.0F;
        // Void swallows before impact; Impact replays the ease a second time.
        float u = t;
        // VOID first swallows. For t below 3 the ring shrinks from 2.4r to 0.6r while its alpha
        // rises from 0.5 to 1, and the method returns early; afterwards u = t − 3, so the normal
        // ease starts 3 units late.
        if (s.motif == FxStyle.Motif.VOID) {
            if (t < 3.0F) {
                gy.engulfR = (float) Math.min(r * (2.4F - 1.8F * t / 3.0F), s.engulfCap(d));
                gy.engulfA = 0.5F + 0.5F * t / 3.0F;
                return gy;
            }
            u = t - 3.0F;
        } else if (s.motif == FxStyle.Motif.IMPACT && t >= 5.0F && t < 9.0F) {
            u = (t - 5.0F) * 5.0F / 4.0F;
        }
        // Engulf ease: the ring widens while it fades.
        if (u >= 0.0F && u < 5.0F) {
            // An ease-out: ux = 1 − (1 − u/5)². At u = 2.5, ux is 0.75, the radius is r × 1.675
            // and the alpha is 0.5. The radius is always capped by engulfCap(d).
            float ux = 1.0F - (1.0F - u / 5.0F) * (1.0F - u / 5.0F);
            gy.engulfR = (float) Math.min(r * (0.7F + 1.3F * ux), s.engulfCap(d));
            gy.engulfA = 1.0F - u / 5.0F;
        }
        return gy;
    }

    /** Readable burst: column, blooms, foam and the lick upward. */
    static void burst(SupportStreamFx.Pen p, SupportStreamFx.Stream s, Geyser gy) {
        // Draws from a Geyser filled by geyser() for the same stream. The switch has no default,
        // so motifs without a case draw only their fog burst.
        VertexConsumer b = p.b;
        Vec3 cam = p.cam;
        Vec3 feet = gy.feet;
        Vector3f L = p.left;
        Vector3f U = p.up;
        int hot = s.bright();
        int hi = s.style.accent();
        int lo = s.body.pure();
        float t = gy.time;
        float r = gy.r;
        float size = gy.g * gy.size;
        float yMax = gy.hTop;
        float col = gy.top;
        // The burst fades linearly to nothing at t = 26 and also with distance; below 0.003 alpha
        // nothing is drawn.
        float hold = SupportStreamFx.a01((1.0F - t / 26.0F) * SupportStreamFx.near(gy.d));
        // One fixed angle per stream, so each stream's burst comes out in its own orientation.
        double ph = hash(s, 200) * Math.PI * 2.0;
        if (hold <= 0.003F) {
            return;
        }
        switch (s.motif) {
            case EMBERS -> {
                // Four flames 2.4 rad apart stand 0.7r from the feet and lean inward toward the
                // centre; their height grows to 0.45 of the full column over 6 units.
                float micro = Math.min(1.0F, t / 6.0F);
                for (int k = 0; k < 4; k++) {
                    double ang = ph + k * 2.4;
                    Vec3 o = flat(ang, r * 0.7);
                    FxGeometry.flameLick(b, cam, L, U, feet.x + o.x, feet.y, feet.z + o.z, yMax * 0.45F * micro, r * 0.7F, (float) -o.x, (float) -o.z, lo, hot, hi, hold, t * 0.5F + k, 8);
                }
            }
            case FLOW -> {
                // Six vines fan out from the column top along an arc that rises to 2.5 at q = 0.5
                // and drops to −3 at its tip, each times size; micro unfolds them over 12 units.
                float micro = Math.min(1.0F, t / 12.0F);
                for (int k = 0; k < 6; k++) {
                    Vec3 dir = flat(ph + hash(s, k + 210) * Math.PI * 2.0, 1.0);
                    Vec3[] vine = new Vec3[7];
                    for (int i = 0; i < 7; i++) {
                        double q = micro * i / 6.0;
                        vine[i] = feet.add(dir.scale(r * 2.2 * q)).add(0.0, col + (10.0 * q * (1.0 - q) - 3.0 * q * q) * size, 0.0);
                    }
                    FxGeometry.ribbon(b, cam, L, U, vine, 0.5F * size, 0.1F * size, hot, hi, hold, 0.0F);
                }
                for (int k = 0; k < 8; k++) {
                    // Eight bubbles slide down the column from top to feet over staggered 16-unit
                    // cycles.
                    double cy = t / 16.0 + hash(s, k + 230);
                    double q = cy - Math.floor(cy);
                    Vec3 o = feet.add(flat(hash(s, k + 250) * Math.PI * 2.0, r * (1.0 + 1.4 * hash(s, k + 270)))).add(0.0, col * (1.0 - q), 0.0);
                    FxGeometry.sphereBand(b, cam, o, SupportStreamFx.UP, 0.24F * size, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 4, hot, hi, hold, hold);
                }
            }
            case VOLTAGE -> {
                // Nothing is drawn from t = 8 on; the return leaves burst entirely.
                if (t >= 8.0F) {
                    return;
                }
                float a = SupportStreamFx.a01((1.0F - t / 8.0F) * SupportStreamFx.near(gy.d));
                // Bolt shapes re-roll each whole time unit; three bolts drop from a ring of radius
                // 1.5r at full column height to the feet.
                long flash = s.seed + (long) Math.floor(t);
                for (int k = 0; k < 3; k++) {
                    Vec3 o = feet.add(flat(MegaLinkFx.hash(flash, k) * Math.PI * 2.0, r * 1.5)).add(0.0, yMax, 0.0);
                    FxGeometry.bolt(b, cam, L, U, o, feet, flash + k, 0.3F * size, hi, a, 5, r * 0.8 + 0.6, 2.0);
                }
            }
            case PETALS -> {
                // Three tendrils rise to 0.8 of the column over 8 units; six petals fall from 0.6
                // of the column on 20-unit cycles, tumbling as they go.
                float micro = Math.min(1.0F, t / 8.0F);
                for (int k = 0; k < 3; k++) {
                    Vec3 o = flat(ph + k * Math.PI * 2.0 / 3.0, r * 0.5);
                    FxGeometry.tendrilDir(b, cam, L, U, feet.x + o.x, feet.y, feet.z + o.z, SupportStreamFx.UP, yMax * 0.8F * micro, r * 0.7F, t * 0.2F + k, 0.36F * size, hot, hi, hold, 12);
                }
                for (int k = 0; k < 6; k++) {
                    double cy = t / 20.0 + hash(s, k + 210);
                    double q = cy - Math.floor(cy);
                    Vec3 o = feet.add(flat(hash(s, k + 230) * Math.PI * 2.0, r * 1.6)).add(0.0, yMax * 0.6 * (1.0 - q), 0.0);
                    Vec3 head = SupportStreamFx.unit(new Vec3(Math.sin(q * 9.0 + k) * 0.6, -0.5, Math.cos(q * 7.0 + k) * 0.6), SupportStreamFx.UP);
                    FxGeometry.shard(b, cam, o, o.add(head.scale(0.9 * size)), 0.24F * size, s.roll, hot, hi, hold);
                }
            }
            case SHARDS -> {
                float micro = Math.min(1.0F, t / 4.0F);
                for (int k = 0; k < 7; k++) {
                    // The square root of the hash pushes samples outward, so the crystals do not
                    // crowd the centre of the disc.
                    double rr = r * 0.9 * Math.sqrt(hash(s, k + 210));
                    Vec3 o = feet.add(flat(hash(s, k + 230) * Math.PI * 2.0, rr));
                    double h = yMax * 0.55 * (0.5 + 0.5 * hash(s, k + 250)) * micro;
                    float w = (0.24F + 0.21F * (float) hash(s, k + 270)) * size;
                    FxGeometry.shard(b, cam, o, o.add(0.0, h, 0.0), w, s.roll, lo, hi, hold);
                }
            }
            case VENOM -> {
                // A puddle disc sits 0.06 above the feet, just over the darker fog disc at 0.05.
                FxGeometry.disc(b, cam, feet.add(0.0, 0.06, 0.0), SupportStreamFx.UP, r * 1.6F, 16, hi, lo, SupportStreamFx.a01(0.5F * hold), 0.0F);
                for (int k = 0; k < 4; k++) {
                    // Four bubbles a quarter-cycle apart rise to 0.6 of the column, growing from
                    // 0.4 to 0.8 of size while fading.
                    double cy = t / 14.0 + k / 4.0;
                    double q = cy - Math.floor(cy);
                    Vec3 o = feet.add(flat(hash(s, k + 210) * Math.PI * 2.0, r * 1.2)).add(0.0, yMax * 0.6 * q, 0.0);
                    float a = SupportStreamFx.a01(hold * (1.0 - q));
                    FxGeometry.sphereBand(b, cam, o, SupportStreamFx.UP, (0.4F + 0.4F * (float) q) * size, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 8, lo, hi, a, a);
                }
            }
            case DUST -> {
                // Twelve motes rise 0.8 of size over staggered 12-unit cycles and fade.
                for (int k = 0; k < 12; k++) {
                    double cy = t / 12.0 + hash(s, k + 210);
                    double q = cy - Math.floor(cy);
                    Vec3 o = feet.add(flat(hash(s, k + 230) * Math.PI * 2.0, r * (0.8 + 1.2 * hash(s, k + 250)))).add(0.0, 0.8 * q * size, 0.0);
                    FxGeometry.spike(b, cam, L, U, o, o.add(0.0, 0.6 * size, 0.0), 0.1F * size, lo, hi, SupportStreamFx.a01(hold * (1.0 - q)));
                }
            }
            case GUSTS -> {
                // The spiral starts at the column top and winds downward (UP reversed) to the
                // feet, unfolding over 6 units.
                FxGeometry.spiralDir(b, cam, feet.x, feet.y + col, feet.z, SupportStreamFx.UP.scale(-1.0), r * 2.2F, col, 2.0F, t * 0.3F, 0.6F * size, hi, hold, 30, Math.min(1.0F, t / 6.0F));
                for (int k = 0; k < 3; k++) {
                    double from = ph + k * Math.PI * 2.0 / 3.0 + t * 0.12;
                    Vec3[] draft = new Vec3[5];
                    for (int i = 0; i < 5; i++) {
                        // Three short drafts curl partway around a ring of 2.4r at stepped
                        // heights, each climbing 0.2 of size per point.
                        draft[i] = feet.add(flat(from + i * 0.32, r * 2.4)).add(0.0, col * (0.35 + 0.2 * k) + i * 0.2 * size, 0.0);
                    }
                    FxGeometry.ribbon(b, cam, L, U, draft, 0.4F * size, 0.05F * size, hot, hi, hold, 0.0F);
                }
            }
            case RUNES -> {
                // Six orbs ring the column at 1.7r, stepped from 0.25 to 0.75 of its height; three
                // triangles then rise up it over 26-unit cycles, a third apart.
                for (int k = 0; k < 6; k++) {
                    Vec3 o = feet.add(flat(t * 0.06 + k * Math.PI * 2.0 / 6.0, r * 1.7)).add(0.0, col * (0.25 + 0.1 * k), 0.0);
                    FxGeometry.sphereBand(b, cam, o, SupportStreamFx.UP, 0.3F * size, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 6, hot, hi, hold, hold);
                }
                for (int k = 0; k < 3; k++) {
                    double cy = t / 26.0 + k / 3.0;
                    double q = cy - Math.floor(cy);
                    Vec3 o = feet.add(0.0, col * q, 0.0);
                    Vec3 roll = flat(t * 0.05 + k * 2.1, 1.0);
                    FxGeometry.plate(b, cam, o, SupportStreamFx.UP, roll, r * 1.6F, 0.0F, 0.0F, 3, lo, hi, SupportStreamFx.a01(0.7F * hold));
                }
            }
            case SWARM -> {
                for (int k = 0; k < 48; k++) {
                    double q = k / 48.0;
                    // 48 spikes lie on a four-turn spiral up the column, q stepping from 0 to
                    // 47/48, with a small wobble in angle.
                    double ang = q * Math.PI * 2.0 * 4.0 + t * 0.3 + Math.sin(t * 0.2 + k) * 0.6;
                    double rr = r * (1.2 + 0.5 * hash(s, k + 210));
                    Vec3 o = feet.add(flat(ang, rr)).add(0.0, col * q, 0.0);
                    Vec3 head = SupportStreamFx.unit(flat(ang + 1.4, 1.0).add(0.0, 0.5, 0.0), SupportStreamFx.UP);
                    FxGeometry.spike(b, cam, L, U, o, o.add(head.scale(0.5 * size)), 0.09F * size, hot, hi, hold);
                }
            }
            case WISPS -> {
                float micro = Math.min(1.0F, t / 8.0F);
                for (int k = 0; k < 5; k++) {
                    Vec3 o = flat(ph + k * Math.PI * 2.0 / 5.0, r * 0.9);
                    FxGeometry.tendrilDir(b, cam, L, U, feet.x + o.x, feet.y, feet.z + o.z, SupportStreamFx.UP, yMax * 0.7F * micro, r * 0.5F, t * 0.2F + k, 0.3F * size, hot, hi, hold, 10);
                }
            }
            case HELIX -> {
                for (int k = 0; k < 2; k++) {
                    float dir = (k == 0 ? 1.0F : -1.0F) * t * 0.3F;
                    FxGeometry.spiralDir(b, cam, feet.x, feet.y, feet.z, SupportStreamFx.UP, r * 1.9F, col, 2.5F, dir, 0.6F * size, k == 0 ? hot : hi, hold, 30, Math.min(1.0F, t / 6.0F));
                }
            }
            case VOID -> {
                for (int k = 0; k < 10; k++) {
                    double cy = t / 12.0 + hash(s, k + 210);
                    double q = cy - Math.floor(cy);
                    double ang = hash(s, k + 230) * Math.PI * 2.0;
                    // Spikes close inward from 2.6r to 0.6r over staggered 12-unit cycles and
                    // brighten with q.
                    Vec3 tip = feet.add(flat(ang, r * (2.6 - 2.0 * q))).add(0.0, col * hash(s, k + 250), 0.0);
                    FxGeometry.spike(b, cam, L, U, tip.add(flat(ang, 1.0 * size)), tip, 0.12F * size, hot, hi, SupportStreamFx.a01(hold * q));
                }
            }
            case GLINTS -> {
                for (int k = 0; k < 3; k++) {
                    // Three large stars fire at t = 0, 3 and 6 and live 8 units each, so k = 2
                    // shows for t in [6, 14); they fade with distance but not with hold.
                    float due = t - 3.0F * k;
                    if (due < 0.0F || due >= 8.0F) {
                        continue;
                    }
                    Vec3 c = feet.add(flat(ph + k * 2.1, r * 0.9)).add(0.0, col * (0.35 + 0.25 * k), 0.0);
                    FxGeometry.star(b, cam, L, U, c, SupportStreamFx.UP, 6.0F * size, 0.14F * size, hi, -1, SupportStreamFx.a01((1.0F - due / 8.0F) * SupportStreamFx.near(gy.d)), 4, 0.2F);
                }
                for (int k = 0; k < 8; k++) {
                    double cy = t / 13.0 + hash(s, k + 210);
                    double q = cy - Math.floor(cy);
                    Vec3 o = feet.add(flat(hash(s, k + 230) * Math.PI * 2.0, r * 1.3)).add(0.0, col * q, 0.0);
                    FxGeometry.spike(b, cam, L, U, o, o.add(0.0, 1.2 * size, 0.0), 0.08F * size, hot, hi, SupportStreamFx.a01(hold * (1.0 - q)));
                }
            }
            case STARS -> {
                for (int k = 0; k < 10; k++) {
                    // Each star pops at a time from 10 to 22 set by its hash, stays at hold until
                    // then and fades over 2 units; a hash of 0.5 pops at 16 and is gone by 18.
                    float due = 10.0F + 12.0F * (float) hash(s, k + 210);
                    if (t >= due + 2.0F) {
                        continue;
                    }
                    float a = t < due ? hold : SupportStreamFx.a01(hold * (1.0F - (t - due) / 2.0F));
                    double rr = r * 1.6 * Math.sqrt(hash(s, k + 230));
                    Vec3 o = feet.add(flat(hash(s, k + 250) * Math.PI * 2.0, rr)).add(0.0, yMax * 0.7 * hash(s, k + 270), 0.0);
                    FxGeometry.star(b, cam, L, U, o, SupportStreamFx.UP, 0.9F * size, 0.09F * size, hi, -1, a, 4, 0.5F);
                }
            }
            case SHOCK -> {
                // A ground ring widens from r to 4r over 14 units while fading, then stays wide
                // and invisible.
                float q = Math.min(1.0F, t / 14.0F);
                FxGeometry.ringDir(b, cam, feet.x, feet.y + 0.1, feet.z, SupportStreamFx.UP, r * (1.0F + 3.0F * q), 0.5F * size, hi, SupportStreamFx.a01((1.0F - q) * SupportStreamFx.near(gy.d)), 24);
            }
        }
    }

    /** Burst leftovers worth raising to fog. */
    static void burstFog(SupportStreamFx.Pen p, SupportStreamFx.Stream s, Geyser gy) {
        // Uses the same hold as burst, so the fog pieces fade out together with the art. Only
        // VENOM, DUST and STONES draw here.
        VertexConsumer b = p.b;
        Vec3 cam = p.cam;
        Vec3 feet = gy.feet;
        int lo = s.body.pure();
        int deep = s.body.deep();
        float t = gy.time;
        float r = gy.r;
        float g = gy.g * gy.size;
        float col = gy.top;
        float hold = SupportStreamFx.a01((1.0F - t / 26.0F) * SupportStreamFx.near(gy.d));
        if (hold <= 0.003F) {
            return;
        }
        switch (s.motif) {
            // A darker disc in the deep colour, drawn at 0.05, just under burst's puddle.
            case VENOM -> FxGeometry.disc(b, cam, feet.add(0.0, 0.05, 0.0), SupportStreamFx.UP, r * 1.6F, 16, lo, deep, SupportStreamFx.a01(0.8F * hold), 0.0F);
            case DUST -> {
                for (int k = 0; k < 5; k++) {
                    // Five boulders circle slowly near the column top, between 0.85 and 1.0 of its
                    // height.
                    float size = (0.4F + 0.2F * (float) hash(s, k + 300)) * g;
                    Vec3 c = feet.add(flat(t * 0.1 + k * Math.PI * 2.0 / 5.0, r * 1.2)).add(0.0, col * (0.85 + 0.15 * hash(s, k + 320)), 0.0);
                    FxGeometry.boulder(b, cam, c, size, size, size, 0.3F, s.seed + k, t * 0.1 + k, lo, deep, hold);
                }
            }
            case STONES -> {
                for (int k = 0; k < 6; k++) {
                    // A 22-unit toss. The radius grows from 0 out to r × (1.2 to 2.8), and the
                    // height starts near 0.5 of the column (times the 1.0–1.25 hash factor), peaks
                    // around 0.88 at q ≈ 0.4 and reaches the feet at q = 1; at q = 0.5 it is 0.85.
                    double q = Math.min(1.0, t / 22.0);
                    float size = (0.5F + 0.3F * (float) hash(s, k + 300)) * g;
                    double rr = r * (1.2 + 1.6 * hash(s, k + 320)) * q;
                    double h = gy.hTop * (1.0 + 0.25 * hash(s, k + 340)) * (4.0 * q * (1.0 - q) * 0.6 + (1.0 - q) * 0.5);
                    Vec3 c = feet.add(flat(hash(s, k + 360) * Math.PI * 2.0, rr)).add(0.0, h, 0.0);
                    FxGeometry.boulder(b, cam, c, size, size * 0.8F, size * 0.9F, 0.2F, s.seed + k, t * 0.2 + k, lo, deep, hold);
                }
            }
            default -> {
            }
        }
    }

    // ── The ladder: rungs along the beam ──────────────────────────────

    /** Rung art, a belt laid across the lane. */
    static void rungs(SupportStreamFx.Pen p, SupportStreamFx.Stream s) {
        // The STARS sparks below are drawn only at level 0, after the rungs.
        ladder(p, s, false);
        if (s.motif == FxStyle.Motif.STARS && s.level == 0) {
            for (int k = 0; k < 12; k++) {
                double adv = lap(s, 10.0, k);
                long epoch = (long) Math.floor(adv);
                double q = adv - epoch;
                SupportStreamFx.Stn st = s.station(s.pick(MegaLinkFx.hash(s.seed + epoch, k)));
                if (st == null) {
                    continue;
                }
                float g = st.g();
                Vec3 base = (k & 1) == 0 ? st.lr() : st.rr();
                Vec3 heading = SupportStreamFx.unit(st.e().scale((k & 1) == 0 ? -1.0 : 1.0).add(0.0, 0.8, 0.0), SupportStreamFx.UP);
                // Sparks alternate between the left and right rims by k parity and slide outward
                // and up by q·g along their heading, fading as they go.
                FxGeometry.spike(p.b, p.cam, p.left, p.up, base.add(heading.scale(q * g)), base.add(heading.scale((q + 0.5) * g)), 0.07F * g, s.style.accent(), -1, SupportStreamFx.a01((1.0 - q) * st.a()));
            }
        }
    }

    /** Fog-only rungs for DUST and STONES. */
    static void rungsFog(SupportStreamFx.Pen p, SupportStreamFx.Stream s) {
        // Only DUST and STONES have fog rungs.
        if (s.motif == FxStyle.Motif.DUST || s.motif == FxStyle.Motif.STONES) {
            ladder(p, s, true);
        }
    }

    /** The shared ladder walk: either the art or the fog pass. */
    private static void ladder(SupportStreamFx.Pen p, SupportStreamFx.Stream s, boolean fog) {
        // The ladder walk shared by rungs() and rungsFog(); the fog flag sends each rung to
        // rungFog instead of rung.
        if (s.level == 2) {
            return;
        }
        // Level 1 caps the rung count at 10.
        int cap = s.level == 1 ? Math.min(10, s.rung.cap()) : s.rung.cap();
        // The spacing is the motif's pitch or route / cap, whichever is longer.
        double pitch = Math.max(s.rung.pitch(), s.route / Math.max(1, cap));
        // The offset grows by half a pitch every 3 time units, and first reduces it modulo the
        // pitch, so the rungs hop between two phases (0 and pitch / 2) every 3 units. With pitch
        // 2, times 3–6 give first = 1 and times 6–9 give 0.
        double offset = pitch * 0.5 * Math.floor(s.now / 3.0);
        double first = offset - Math.floor(offset / pitch) * pitch;
        // The bound is inclusive, so up to cap + 1 rungs are tried; the first missing station ends
        // the walk, since later ones lie farther along.
        for (int k = 0; k <= cap; k++) {
            double u = s.arc[0] + first + k * pitch;
            SupportStreamFx.Stn st = s.station(u);
            if (st == null) {
                break;
            }
            // Nearly invisible rungs are skipped but do not end the walk.
            if (st.a() <= 0.01F) {
                continue;
            }
            if (fog) {
                rungFog(p, s, st, k, u);
            } else {
                rung(p, s, st, k, u, pitch);
            }
        }
    }

    /**
     * Draws one rung at station st, from the left rim lr across to the right rim rr. k is the
     * rung's index and u its arc position, and pitch is the spacing that ladder() actually used.
     * The switch has no default, so STONES draws rungs only in the fog pass.
     */
    private static void rung(SupportStreamFx.Pen p, SupportStreamFx.Stream s, SupportStreamFx.Stn st, int k, double u, double pitch) {
        VertexConsumer b = p.b;
        Vec3 cam = p.cam;
        Vec3 roll = s.roll;
        Vec3 c = st.c();
        Vec3 f = st.f();
        Vec3 lr = st.lr();
        Vec3 rr = st.rr();
        Vector3f L = p.left;
        Vector3f U = p.up;
        int hot = s.bright();
        int hi = s.style.accent();
        int lo = s.body.pure();
        int deep = s.body.deep();
        float g = st.g();
        float a = SupportStreamFx.a01(st.a());
        switch (s.motif) {
            case EMBERS -> {
                // The distance behind s.headS sets the colour: a rung at headS is white, a rung
                // six pitches behind is the deep colour, and a rung ahead of headS clamps to
                // white.
                float age = SupportStreamFx.a01(1.0 - (s.headS - u) / (pitch * 6.0));
                int hue = FxGeometry.lerpColor(deep, 0xFFFFFFFF, age);
                FxGeometry.shard(b, cam, lr, c, 0.26F * g, roll, hue, hi, a);
                FxGeometry.shard(b, cam, rr, c, 0.26F * g, roll, hue, hi, a);
            }
            case FLOW -> {
                Vec3[] pieces = new Vec3[7];
                Vec3[] sides = new Vec3[7];
                float[] flows = new float[7];
                int[] cols = new int[7];
                float[] als = new float[7];
                for (int i = 0; i < 7; i++) {
                    double cy = i / 6.0;
                    // The sheet bows forward along f by up to 0.9g at the middle (4·cy·(1 − cy) is
                    // 1 at cy = 0.5), and its colour peaks at the accent there.
                    pieces[i] = lr.lerp(rr, cy).add(f.scale(0.9 * g * 4.0 * cy * (1.0 - cy)));
                    sides[i] = f;
                    flows[i] = 0.34F * g;
                    cols[i] = FxGeometry.lerpColor(lo, hi, (float) (4.0 * cy * (1.0 - cy)));
                    als[i] = SupportStreamFx.a01(0.85F * a);
                }
                FxGeometry.sheet(b, cam, pieces, sides, flows, cols, als);
            }
            // The bolt seed changes every 2 time units and differs per rung through k.
            case VOLTAGE -> FxGeometry.bolt(b, cam, L, U, lr, rr, s.seed + (long) Math.floor(s.now / 2.0) + k, 0.24F * g, hi, a, 4, 0.35 * g, 2.0);
            case PETALS -> {
                // Two shards cross in an X, each running from one rim to the other rim and
                // reaching 0.4 pitch ahead or behind.
                Vec3 half = f.scale(0.4 * pitch);
                FxGeometry.shard(b, cam, lr.subtract(half), rr.add(half), 0.2F * g, roll, hot, hi, a);
                FxGeometry.shard(b, cam, rr.subtract(half), lr.add(half), 0.2F * g, roll, hot, hi, a);
            }
            case SHARDS -> {
                // Ribs reach 1.25 pitch forward, so each overlaps the next rung by a quarter
                // pitch.
                Vec3 rib = f.scale(pitch * 1.25);
                FxGeometry.shard(b, cam, lr, lr.add(rib), 0.3F * g, roll, lo, hi, a);
                FxGeometry.shard(b, cam, rr, rr.add(rib), 0.3F * g, roll, lo, hi, a);
            }
            case IMPACT -> {
                // A freshly laid rung (laid = 0) is 1.5 times as thick and eases down to normal
                // thickness once laid reaches 2.
                float micro = 1.0F + 0.5F * (1.0F - SupportStreamFx.a01(s.laid(u) / 2.0));
                float w = 0.36F * g * micro;
                FxGeometry.cylinder(b, cam, lr, rr, w, w, 4, lo, hi, SupportStreamFx.a01(0.85F * a), SupportStreamFx.a01(0.85F * a));
            }
            case VENOM -> {
                Vec3[] sag = new Vec3[5];
                for (int i = 0; i < 5; i++) {
                    double cy = i / 4.0;
                    // The rope sags by up to 0.6g at its middle, and a drop hangs at sag[2], the
                    // midpoint.
                    sag[i] = lr.lerp(rr, cy).add(0.0, -0.6 * g * 4.0 * cy * (1.0 - cy), 0.0);
                }
                FxGeometry.ribbon(b, cam, L, U, sag, 0.3F * g, 0.3F * g, lo, hot, a, a);
                FxGeometry.sphereBand(b, cam, sag[2], SupportStreamFx.UP, 0.42F * g, -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 2, 6, lo, hi, a, a);
            }
            case DUST -> {
                Vec3 run = f.scale(0.4 * g);
                Vec3 lift = SupportStreamFx.UP.scale(0.35 * g);
                // A ridge between the rims, run 0.4g forward and lifted 0.35g.
                FxGeometry.ridgeSpan(b, cam, lr, rr, run, run, lift, lift, lo, deep, a, a);
            }
            case GUSTS -> {
                Vec3[] draft = new Vec3[7];
                for (int i = 0; i < 7; i++) {
                    double cy = i / 6.0;
                    draft[i] = lr.lerp(rr, cy).add(f.scale(1.2 * g * 4.0 * cy * (1.0 - cy)));
                }
                FxGeometry.ribbon(b, cam, L, U, draft, 0.4F * g, 0.08F * g, hi, lo, a, SupportStreamFx.a01(0.5F * a));
            }
            case RUNES -> {
                float size = 1.25F * g;
                // A faint hexagon fill at 0.12 alpha, then its outline drawn as a bright rim.
                FxGeometry.plate(b, cam, c, f, roll, size, 0.0F, 0.0F, 6, lo, lo, SupportStreamFx.a01(0.12F * a));
                SupportStreamFx.rim(p, FxGeometry.plateRim(c, f, roll, size, 6), 0.2F * g, hi, 0.95F * a);
            }
            // Hexagons alternate between the left and right rims by rung parity.
            case SWARM -> FxGeometry.plate(b, cam, k % 2 == 0 ? lr : rr, f, roll, 0.7F * g, 0.0F, 0.0F, 6, lo, hi, SupportStreamFx.a01(0.8F * a));
            case WISPS -> {
                Vec3[] loop = new Vec3[5];
                for (int i = 0; i < 5; i++) {
                    double cy = i / 4.0;
                    double n = Math.sin(cy * 6.0 + s.now * 0.3 + k);
                    loop[i] = lr.lerp(rr, cy).add(0.0, n * 0.25 * g, 0.0).add(f.scale(Math.cos(cy * 5.0 + s.now * 0.25) * 0.2 * g));
                }
                FxGeometry.ribbon(b, cam, L, U, loop, 0.22F * g, 0.22F * g, hot, hi, SupportStreamFx.a01(0.85F * a), SupportStreamFx.a01(0.85F * a));
            }
            case HELIX -> {
                // Two shards leave the centre at ±35° from the forward direction, forming a V that
                // points ahead.
                double lay = Math.toRadians(35.0);
                double cosh = Math.cos(lay);
                double sinh = Math.sin(lay);
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 rung = f.scale(cosh).add(st.e().scale(side * sinh));
                    FxGeometry.shard(b, cam, c, c.add(rung.scale(1.6 * g)), 0.45F * g, roll, lo, hi, a);
                }
            }
            case VOID -> {
                FxGeometry.shard(b, cam, lr, c, 0.12F * g, roll, hot, hi, a);
                FxGeometry.shard(b, cam, rr, c, 0.12F * g, roll, hot, hi, a);
            }
            case GLINTS -> {
                Vec3 rib = f.scale(pitch * 1.1);
                FxGeometry.shard(b, cam, lr, lr.add(rib), 0.18F * g, roll, hot, hi, a);
                FxGeometry.shard(b, cam, rr, rr.add(rib), 0.18F * g, roll, hot, hi, a);
            }
            case STARS -> {
                // Outlines a diamond from the left rim to half a pitch ahead, to the right rim, to
                // half a pitch behind and back, with a star at its centre.
                Vec3 a0 = c.add(f.scale(0.5 * pitch));
                Vec3 b0 = c.subtract(f.scale(0.5 * pitch));
                FxGeometry.segment(b, cam, L, U, lr, a0, 0.24F * g, hi, a);
                FxGeometry.segment(b, cam, L, U, a0, rr, 0.24F * g, hi, a);
                FxGeometry.segment(b, cam, L, U, rr, b0, 0.24F * g, hi, a);
                FxGeometry.segment(b, cam, L, U, b0, lr, 0.24F * g, hi, a);
                FxGeometry.star(b, cam, L, U, c, SupportStreamFx.UP, 1.1F * g, 0.1F * g, hi, -1, a, 4, 0.5F);
            }
            case SHOCK -> {
                // A chevron from each rim to a point 1.1g ahead of centre.
                Vec3 cu = c.add(f.scale(1.1 * g));
                FxGeometry.segment(b, cam, L, U, lr, cu, 0.4F * g, hi, a);
                FxGeometry.segment(b, cam, L, U, cu, rr, 0.4F * g, hi, a);
            }
        }
    }

    /**
     * Called only for DUST and STONES; every other motif takes the STONES branch here, but
     * ladder() never sends one.
     */
    private static void rungFog(SupportStreamFx.Pen p, SupportStreamFx.Stream s, SupportStreamFx.Stn st, int k, double u) {
        float g = st.g();
        float a = SupportStreamFx.a01(st.a());
        int lo = s.body.pure();
        int deep = s.body.deep();
        if (s.motif == FxStyle.Motif.DUST) {
            // DUST lays a boulder only on every fourth rung (k = 0, 4, 8 …).
            if ((k & 3) != 0) {
                return;
            }
            float size = 0.4F * g;
            FxGeometry.boulder(p.b, p.cam, st.c(), size, size, size, 0.3F, s.seed + k, k * 1.3, lo, deep, a);
        } else {
            // STONES slabs drop into place: they start g above the station when freshly laid and
            // settle within 3 units, turned to face across the lane.
            double drop = 1.0 - SupportStreamFx.a01(s.laid(u) / 3.0);
            double yaw = Math.atan2(st.e().z, st.e().x);
            FxGeometry.boulder(p.b, p.cam, st.c().add(0.0, drop * g, 0.0), 1.2F * g, 0.2F * g, 0.5F * g, 0.18F, s.seed + k, yaw, lo, deep, a);
        }
    }

    // ── The slam: dome, skin and plays ────────────────────────────────

    /** Builds the landing dome's plates for this frame, in up to three tiers. */
    static Slam slam(SupportStreamFx.Stream s) {
        // Fills the shared SLAM and returns it, so the result is overwritten by the next call.
        Slam sl = SLAM;
        double d = s.dTarget;
        float t = (float) s.landT();
        float scale = s.arriveScale;
        // Radii come from the body's size, kept between 5 % and 85 % of distance and multiplied by
        // arriveScale. Width 0.6 and height 1.8 at distance 10 give rx ≈ 1.07 and ry ≈ 1.64.
        double rx = Math.min(Math.max(0.62 * s.bodyWide + 0.7, 0.05 * d), 0.85 * d) * scale;
        double ry = Math.min(Math.max(0.58 * s.bodyH + 0.6, 0.05 * d), 0.85 * d) * scale;
        FxStyle.Motif m = s.motif;
        if (s.viewerTarget) {
            // The viewer's own dome is kept large and round.
            rx = Math.max(2.4, rx);
            // With rx at least 2.4 and ry set equal to it, the viewer's dome is a sphere.
            ry = rx;
        }
        // RUNES widens the dome after the viewer adjustment, so a viewer's RUNES dome is at least
        // 2.75 across both radii.
        if (m == FxStyle.Motif.RUNES) {
            rx += 0.35;
            ry += 0.35;
        }
        // The dome is centred at half body height above the feet.
        sl.center = s.feet.add(0.0, s.bodyH * 0.5, 0.0);
        sl.d = d;
        sl.rx = rx;
        sl.ry = ry;
        sl.time = t;
        sl.size = scale;
        sl.near = SupportStreamFx.near(d);
        sl.g = SupportStreamFx.g(d) * scale;
        // For rx 1.07 and ry 1.64, max(1.07, 1.23) × 0.46 ≈ 0.57, which rises to the 0.7 floor.
        sl.r = (float) Math.max(0.7, 0.46 * Math.max(rx, 0.75 * ry));
        // STONES lifts its bands twice as far off the shell.
        sl.fore = 0.16F * sl.r * (m == FxStyle.Motif.STONES ? 2.0F : 1.0F);
        sl.aft = 0.05F * sl.r;
        // Capped at 6 whatever the motif's Cut says.
        sl.sides = Math.min(s.cut.sides(), 6);
        // After t = 15, fade grows by 1/9 per unit, so the shell is 0.75 at t = 19.5 and 0 at t =
        // 24.
        float fade = t > 15.0F ? (t - 15.0F) / 9.0F : 0.0F;
        sl.shell = SupportStreamFx.a01(1.0F - fade * fade);
        // As the shell fades, impulse pushes every plate out to 1.5 times its radius by t = 24.
        double impulse = 1.0 + 0.5 * fade;
        // Impact's gap swells between 6 and 8 and settles back by 10.
        if (m == FxStyle.Motif.IMPACT) {
            // Ramps linearly to 1.25 at t = 8, back to 1 at t = 10, and stays at 1 outside.
            impulse *= t < 6.0F ? 1.0 : t < 8.0F ? 1.0 + 0.25 * (t - 6.0F) / 2.0
                    : t < 10.0F ? 1.25 - 0.25 * (t - 8.0F) / 2.0 : 1.0;
        }
        // Budget: 6 plates for the viewer or at level 2, 8 at level 1 and 12 otherwise.
        int want = s.viewerTarget || s.level == 2 ? 6 : (s.level == 1 ? 8 : PLATE_COUNT);
        sl.count = 0;
        // The viewer gets six plates, 60° apart, all at −30°; tier = i / 2 makes them lock in
        // pairs at t = 0, 3 and 6. Here the tier only feeds place()'s motif rules.
        if (s.viewerTarget) {
            double spin = hash(s, 400L) * Math.PI * 2.0;
            for (int i = 0; i < want; i++) {
                int tier = i / 2;
                place(sl, s, i, tier, spin + i * Math.PI * 2.0 / 6.0, Math.toRadians(-30.0), tier * 3.0F, impulse);
            }
            return sl;
        }
        // Tiers fill bottom-up until the budget runs out: 8 plates gives 5 + 3 (tier 2 is empty),
        // and 6 gives 5 + 1.
        for (int tier = 0; tier < TIER_COUNT.length; tier++) {
            // Each tier gets its own spin.
            double spin = hash(s, 400 + tier) * Math.PI * 2.0;
            if (m == FxStyle.Motif.HELIX) {
                spin += Math.toRadians(30.0) * tier;
            }
            if (m == FxStyle.Motif.RUNES) {
                spin += t * 0.03;
            }
            // SHOCK locks every tier at 3, so all its plates arrive together.
            float lock = m == FxStyle.Motif.SHOCK ? 3.0F : TIER_LOCK[tier];
            for (int j = 0; j < TIER_COUNT[tier] && sl.count < want; j++) {
                place(sl, s, sl.count, tier, spin + j * Math.PI * 2.0 / TIER_COUNT[tier], TIER_ELEVATION[tier], lock, impulse);
            }
        }
        return sl;
    }

    /**
     * Writes slot i of sl: its anchor, normal, alpha, flash and rim level. ang is the angle around
     * the dome, el the elevation, lock the time the plate appears, and impulse a radial scale.
     */
    private static void place(Slam sl, SupportStreamFx.Stream s, int i, int tier, double ang, double el, float lock, double impulse) {
        FxStyle.Motif m = s.motif;
        float t = sl.time;
        double rx = sl.rx;
        double ry = sl.ry;
        // Places the point on the ellipsoid with horizontal radius rx and vertical radius ry.
        double bx = Math.cos(el) * Math.cos(ang) * rx;
        double by = Math.sin(el) * ry;
        double bz = Math.cos(el) * Math.sin(ang) * rx;
        // Normal of the same ellipsoid the point is placed on.
        Vec3 n = SupportStreamFx.unit(new Vec3(bx / Math.max(0.1, rx), by / Math.max(0.1, ry), bz / Math.max(0.1, rx)), SupportStreamFx.UP);
        // Fly-in progress p runs from 0 to 1 over the 3 units after lock.
        double p = SupportStreamFx.clamp((t - lock) / 3.0, 0.0, 1.0);
        // Plates start at 2.4 times their radius and ease inward; at p = 0.5, push is 1.35.
        double push = 1.0 + 1.4 * (1.0 - p) * (1.0 - p);
        // Over the next 3 units the plate bulges out by up to 8 % and returns, a single half-sine.
        double give = 0.08 * Math.sin(Math.PI * SupportStreamFx.clamp((t - lock - 3.0) / 3.0, 0.0, 1.0));
        float a = t >= lock ? sl.shell : 0.0F;
        double rise = 0.0;
        if (m == FxStyle.Motif.WISPS) {
            // Wisps fade in at their final place instead of flying out.
            push = 1.0;
            give = 0.0;
            a *= (float) p;
        } else if (m == FxStyle.Motif.DUST && tier == 0) {
            // The base tier rises from below the feet.
            push = 1.0;
            // DUST's base tier rises from (bodyH / 2 + 1.5) below its place and eases up as p
            // reaches 1.
            rise = -(1.0 - p) * (1.0 - p) * (sl.center.y - s.feet.y + 1.5);
        } else if (m == FxStyle.Motif.VENOM && tier == 0) {
            // VENOM's base tier sits a fixed 0.2 lower.
            rise = -0.2;
        }
        // Radial scaling applies to the offset from the centre, not to rise.
        double scl = (push + give) * impulse;
        sl.at[i] = sl.center.add(bx * scl, by * scl + rise, bz * scl);
        sl.normal[i] = n;
        sl.fade[i] = a;
        double flash = t - lock - 3.0;
        // The flash is 1 at lock + 3 and falls to 0 by lock + 7; WISPS never flashes.
        sl.flash[i] = m == FxStyle.Motif.WISPS || flash < 0.0 || flash >= 4.0 ? 0.0F : (float) (1.0 - flash / 4.0);
        float[] rm = sl.rimK;
        float k;
        // EMBERS flickers between 0.75 and 1.0 per plate; FLOW sends a 0.4–1.0 wave across the
        // tiers.
        switch (m) {
            case EMBERS -> k = 0.875F + 0.125F * (float) Math.sin(t * 1.7 + i * 2.1);
            case FLOW -> k = 0.7F + 0.3F * (float) Math.sin(t * 0.5 - tier * 1.6);
            default -> k = 1.0F;
        }
        rm[i] = k;
        // Holding the largest index written keeps count right even if slots were filled out of
        // order.
        sl.count = Math.max(sl.count, i + 1);
    }

    // ── Drawing the dome ──────────────────────────────────────────────

    /** The shell skin, faint enough to see the world around it through. */
    static void skin(SupportStreamFx.Pen p, SupportStreamFx.Stream s, Slam sl) {
        // The skin fades in over the first 6 units and follows the shell and the distance fade, at
        // 0.22 of full alpha.
        float a = 0.22F * sl.shell * sl.near * Math.min(1.0F, sl.time / 6.0F);
        if (a <= 0.003F) {
            return;
        }
        // At 98 % size the skin sits just inside the plates.
        double rx = sl.rx * 0.98;
        double ry = sl.ry * 0.98;
        int deep = s.body.deep();
        int pure = s.body.pure();
        Vec3 c = sl.center;
        for (int r = 0; r < 4; r++) {
            // Four latitude bands run from −1.2 to 1.4 rad in steps of 0.65, so both the very top
            // and the bottom stay open.
            double la = -1.2 + 2.6 * r / 4.0;
            double lb = -1.2 + 2.6 * (r + 1) / 4.0;
            // The colour shades from the deep colour at the bottom band to the pure colour at the
            // top.
            int aCol = FxGeometry.lerpColor(deep, pure, r / 4.0F);
            int bCol = FxGeometry.lerpColor(deep, pure, (r + 1) / 4.0F);
            double yA = c.y + Math.sin(la) * ry;
            double yB = c.y + Math.sin(lb) * ry;
            double wA = Math.cos(la) * rx;
            double wB = Math.cos(lb) * rx;
            // Each band has 14 quads around the dome.
            for (int i = 0; i < 14; i++) {
                double a0 = Math.PI * 2.0 * i / 14.0;
                double a1 = Math.PI * 2.0 * (i + 1) / 14.0;
                double c0 = Math.cos(a0);
                double s0 = Math.sin(a0);
                double c1 = Math.cos(a1);
                double s1 = Math.sin(a1);
                FxGeometry.quadShaded(p.b, p.cam, c.x + c0 * wA, yA, c.z + s0 * wA, aCol, a, c.x + c1 * wA, yA, c.z + s1 * wA, aCol, a, c.x + c1 * wB, yB, c.z + s1 * wB, bCol, a, c.x + c0 * wB, yB, c.z + s0 * wB, bCol, a);
            }
        }
    }

    /** A point on the dome's shell in spherical coordinates. */
    private static Vec3 onShell(Slam sl, double ang, double el, double scale) {
        // The same parameterisation as place(), without the fly-in; scale multiplies both radii,
        // so 1.05 sits just outside the plates.
        return sl.center.add(Math.cos(el) * Math.cos(ang) * sl.rx * scale,
                Math.sin(el) * sl.ry * scale,
                Math.cos(el) * Math.sin(ang) * sl.rx * scale);
    }

    /** A band laid tangent to the shell at an anchor. */
    private static void lieOn(SupportStreamFx.Pen p, SupportStreamFx.Stream s, Slam sl, int i, float half, float w, int c0, int c1, float a) {
        Vec3 n = sl.normal[i];
        // along is the horizontal tangent n × UP, normalised by unit() with s.roll as its other
        // argument.
        Vec3 along = SupportStreamFx.unit(n.cross(SupportStreamFx.UP), s.roll);
        // The band is lifted off the plate by sl.fore along the normal and spans 2 × half along
        // the tangent.
        Vec3 cu = sl.at[i].add(n.scale(sl.fore));
        FxGeometry.shard(p.b, p.cam, cu.subtract(along.scale(half)), cu.add(along.scale(half)), w, s.roll, c0, c1, a);
    }

    /** Dome art: the metaphor finished. */
    static void dome(SupportStreamFx.Pen p, SupportStreamFx.Stream s, Slam sl) {
        VertexConsumer b = p.b;
        Vec3 cam = p.cam;
        Vector3f L = p.left;
        Vector3f U = p.up;
        int hot = s.bright();
        int hi = s.style.accent();
        int lo = s.body.pure();
        float t = sl.time;
        float g = sl.g;
        float hold = sl.shell * sl.near;
        // Also returns when no plate was placed; the HELIX and GLINTS branches take floorMod by
        // sl.count, which would throw on zero.
        if (hold <= 0.003F || sl.count < 1) {
            return;
        }
        switch (s.motif) {
            case EMBERS -> {
                // Only the first five slots, the base tier, get flame tongues along their normals.
                for (int i = 0; i < Math.min(5, sl.count); i++) {
                    if (sl.fade[i] <= 0.0F) {
                        continue;
                    }
                    Vec3 c = sl.at[i];
                    FxGeometry.flameTongueDir(b, cam, L, U, c.x, c.y, c.z, sl.normal[i], 1.4F * g, 0.3F * g, lo, hi, SupportStreamFx.a01(hold), t * 0.5F + i);
                }
            }
            case FLOW, VENOM -> {
                boolean sp = s.motif == FxStyle.Motif.VENOM;
                // Tendrils hang straight down from the first 6 plates (7 for VENOM), thicker for
                // VENOM.
                int kn = Math.min(sp ? 7 : 6, sl.count);
                for (int i = 0; i < kn; i++) {
                    if (sl.fade[i] <= 0.0F) {
                        continue;
                    }
                    Vec3 c = sl.at[i];
                    FxGeometry.tendrilDir(b, cam, L, U, c.x, c.y, c.z, SupportStreamFx.UP.scale(-1.0), 1.6F * g, (sp ? 0.20F : 0.12F) * g, t * 0.2F + i, (sp ? 0.22F : 0.20F) * g, lo, hi, SupportStreamFx.a01(0.9F * hold), 6);
                }
            }
            case VOLTAGE -> {
                long epoch = s.seed + (long) Math.floor(t / 2.0);
                // Bolts join each plate to the next slot, crossing from one tier to the next at
                // slot 4 to 5.
                int n = Math.min(6, sl.count - 1);
                for (int i = 0; i < n; i++) {
                    if (sl.fade[i] <= 0.0F || sl.fade[i + 1] <= 0.0F) {
                        continue;
                    }
                    FxGeometry.bolt(b, cam, L, U, sl.at[i], sl.at[i + 1], epoch + i, 0.2F * g, hi, SupportStreamFx.a01(hold), 3, 0.35 * g, 2.0);
                }
            }
            case PETALS -> {
                // Fangs bridge consecutive plates across the first five slots, bowed out by 0.3
                // plate scale along the normal.
                int kn = Math.min(4, sl.count - 1);
                for (int i = 0; i < kn; i++) {
                    if (sl.fade[i] <= 0.0F || sl.fade[i + 1] <= 0.0F) {
                        continue;
                    }
                    FxGeometry.fang(b, cam, sl.at[i], sl.at[i + 1], sl.normal[i].scale(0.3 * sl.r), 0.3F * g, lo, SupportStreamFx.a01(hold));
                }
            }
            case SHARDS -> {
                for (int i = 0; i < sl.count; i++) {
                    if (sl.fade[i] > 0.0F) {
                        lieOn(p, s, sl, i, 0.8F * sl.r, 0.22F * sl.r, lo, hi, SupportStreamFx.a01(0.9F * hold * sl.fade[i]));
                    }
                }
                // For the first 10 units, three crystals also stand at the quarter points of the
                // beam and fade as t approaches 10.
                if (t < 10.0F) {
                    for (int k = 1; k <= 3; k++) {
                        SupportStreamFx.Stn st = s.station(s.arc[0] + s.route * k / 4.0);
                        if (st == null) {
                            continue;
                        }
                        float ga = st.g();
                        Vec3 c = st.c().add(0.0, 1.6 * ga, 0.0);
                        FxGeometry.shard(b, cam, st.c(), c, 0.3F * ga, s.roll, lo, hi, SupportStreamFx.a01((1.0F - t / 10.0F) * st.a()));
                    }
                }
            }
            case IMPACT -> {
                // The return leaves dome entirely: blades show only between t = 6 and 14.
                if (t < 6.0F || t >= 14.0F) {
                    return;
                }
                // Two side blades, mirrored across the centre.
                float a = SupportStreamFx.a01((1.0F - (t - 6.0F) / 8.0F) * sl.near);
                // Two blades face the camera's left and right, 1.2 rx wide, fading over 8 units.
                Vec3 side = new Vec3(L.x, L.y, L.z);
                FxGeometry.crescentBlade(b, cam, sl.center, SupportStreamFx.UP, side,
                        (float) (sl.rx * 1.2), 0.9F * g, 90.0F, hi, a);
                FxGeometry.crescentBlade(b, cam, sl.center, SupportStreamFx.UP, side.scale(-1.0),
                        (float) (sl.rx * 1.2), 0.9F * g, 90.0F, hi, a);
            }
            case GUSTS -> {
                // Two spirals half a turn apart circle just below the centre, wider than the dome.
                float y = (float) (sl.center.y - 0.3 * g);
                for (int k = 0; k < 2; k++) {
                    FxGeometry.spiralDir(b, cam, sl.center.x, y, sl.center.z, SupportStreamFx.UP, (float) (sl.rx * 1.25), 0.6F * g, 1.0F, t * 0.25F + k * (float) Math.PI, 0.5F * g, k == 0 ? hi : hot, SupportStreamFx.a01(0.9F * hold), 30, 1.0F);
                }
            }
            case SWARM -> {
                // Twelve hexagons sized 0.2 rx sit at fixed random spots on the shell, at
                // elevations from −0.6 to 1.3 rad.
                float s6 = (float) (sl.rx * 0.2);
                for (int k = 0; k < 12; k++) {
                    double ang = hash(s, k + 410) * Math.PI * 2.0;
                    double el = -0.6 + 1.9 * hash(s, k + 430);
                    Vec3 c = onShell(sl, ang, el, 1.02);
                    Vec3 n = SupportStreamFx.unit(c.subtract(sl.center), SupportStreamFx.UP);
                    FxGeometry.plate(b, cam, c, n, s.roll, s6, 0.0F, 0.0F, 6, lo, hi, SupportStreamFx.a01(0.7F * hold));
                }
            }
            case WISPS -> {
                // Six tendrils sit on a ring just below the equator that turns slowly; each curls
                // sideways and up.
                for (int k = 0; k < 6; k++) {
                    double ang = k * Math.PI * 2.0 / 6.0 + t * 0.04;
                    Vec3 c = onShell(sl, ang, -0.2, 1.05);
                    Vec3 out = flat(ang + 1.4, 1.0).add(0.0, 0.5, 0.0);
                    FxGeometry.tendrilDir(b, cam, L, U, c.x, c.y, c.z, SupportStreamFx.unit(out, SupportStreamFx.UP), 2.0F * g, 0.3F * g, t * 0.2F + k, 0.24F * g, hot, hi, SupportStreamFx.a01(0.85F * hold), 6);
                }
            }
            case HELIX -> {
                // With eight plates, slots 0–3 get two slivers each and 4–7 get one; hidden slots
                // are skipped.
                for (int k = 0; k < 12; k++) {
                    // Twelve slivers cycle over the placed plates.
                    int bi = Math.floorMod(k, sl.count);
                    if (sl.fade[bi] <= 0.0F) {
                        continue;
                    }
                    lieOn(p, s, sl, bi, (0.35F + 0.25F * (float) hash(s, k + 410)) * sl.r, 0.14F * sl.r, lo, hi, SupportStreamFx.a01(0.85F * hold * sl.fade[bi]));
                }
            }
            case VOID -> {
                for (int k = 0; k < 12; k++) {
                    double ang = hash(s, k + 410) * Math.PI * 2.0;
                    double el = -0.5 + 1.8 * hash(s, k + 430);
                    double cy = t / 12.0 + hash(s, k + 450);
                    double q = cy - Math.floor(cy);
                    // Spikes slide from between 1.6 and 1.1 times the shell radius inward to 1.05
                    // over staggered 12-unit cycles, brightening as they land.
                    Vec3 from = onShell(sl, ang, el, 1.6 - 0.5 * q);
                    Vec3 to = onShell(sl, ang, el, 1.05);
                    FxGeometry.spike(b, cam, L, U, from, to, 0.12F * g, hot, hi, SupportStreamFx.a01(q * hold));
                }
            }
            case GLINTS -> {
                int n = sl.count;
                // One white segment hops to the next plate pair every 2 units and wraps: at t = 5
                // it joins slots 2 and 3.
                int i = Math.floorMod((int) Math.floor(t / 2.0), n);
                int j = Math.floorMod(i + 1, n);
                if (sl.fade[i] > 0.0F && sl.fade[j] > 0.0F) {
                    FxGeometry.segment(b, cam, L, U, sl.at[i], sl.at[j], 0.3F * g, 0xFFFFFFFF, SupportStreamFx.a01(hold));
                }
            }
            case STARS -> {
                // Each plate flashes a star once, lock + 3 to lock + 7, following sl.flash.
                for (int i = 0; i < sl.count; i++) {
                    float fl = sl.flash[i];
                    if (fl <= 0.0F) {
                        continue;
                    }
                    FxGeometry.star(b, cam, L, U, sl.at[i], SupportStreamFx.UP, 0.8F * sl.r, 0.06F * sl.r, hi, -1, SupportStreamFx.a01(fl * sl.near), 4, 0.5F);
                }
            }
            case SHOCK -> {
                // A ring faces the camera (its axis points from the centre to the eye) and widens
                // from rx to 3 rx over 24 units while fading.
                float q = Math.min(1.0F, t / 24.0F);
                Vec3 ev = cam.subtract(sl.center);
                FxGeometry.ringDir(b, cam, sl.center.x, sl.center.y, sl.center.z, ev, (float) (sl.rx * (1.0 + 2.0 * q)), 0.5F * g, hi, SupportStreamFx.a01((1.0F - q) * sl.near), 24);
            }
        }
    }

    /** Fog-pass dome: boulders for DUST and STONES. */
    static void domeFog(SupportStreamFx.Pen p, SupportStreamFx.Stream s, Slam sl) {
        float t = sl.time;
        float g = sl.g;
        float hold = sl.shell * sl.near;
        if (hold <= 0.003F) {
            return;
        }
        int lo = s.body.pure();
        int deep = s.body.deep();
        // DUST sets four boulders on the ground at 1.05 rx, half their height above the feet and
        // without spin; STONES rings six at elevation 0.1 rad, just outside the shell.
        if (s.motif == FxStyle.Motif.DUST) {
            for (int k = 0; k < 4; k++) {
                float size = 0.6F * g;
                Vec3 c = s.feet.add(flat(hash(s, k + 460) * Math.PI * 2.0, sl.rx * 1.05)).add(0.0, size * 0.5, 0.0);
                FxGeometry.boulder(p.b, p.cam, c, size, size * 0.7F, size, 0.3F, s.seed + k, k * 1.3, lo, deep, SupportStreamFx.a01(hold));
            }
        } else if (s.motif == FxStyle.Motif.STONES) {
            for (int k = 0; k < 6; k++) {
                float size = 0.55F * g;
                // One hash offset turns the whole STONES ring per stream, and the stones keep even
                // 60° spacing.
                Vec3 c = onShell(sl, k * Math.PI * 2.0 / 6.0 + hash(s, 460), 0.1, 1.04);
                FxGeometry.boulder(p.b, p.cam, c, size, size * 0.7F, size * 0.9F, 0.25F, s.seed + k, t * 0.02 + k, lo, deep, SupportStreamFx.a01(hold));
            }
        }
    }

}
