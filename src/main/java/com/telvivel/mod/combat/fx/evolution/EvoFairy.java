package com.telvivel.mod.combat.fx.evolution;

import static com.telvivel.mod.combat.fx.evolution.EvoShared.lerp;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.telvivel.mod.rig.BodyVolume;

import net.minecraft.world.phys.Vec3;

/** The Fairy evolution effect. Fifty stars on a camera-facing sphere around the body light up with the
 *  beats, five of them already awake while idle; late beats gather them into star 0 (the brightest),
 *  and the reveal bursts them outward with new stars and sifting glitter. */
public final class EvoFairy {
    // The Fairy's palette: white, cream, rose, blush, gold and lilac.
    private static final int STAR = 0xFFFFFBF2, CREAM = 0xFFFFFFE0, ROSE = 0xFFFFB9D0,
            ROSE_DEEP = 0xFFE87AA8, BLUSH = 0xFFFFD6E6, GOLD = 0xFFFFE08A, LILAC = 0xFFD9B8FF;

    // Fifty stars on the sphere; five of them are awake while idle.
    private static final int STARS = 50, GLITTER = 90, IDLE_GLITTER = 30;
    // Specks drifting close around the body while it waits.
    private static final int MOTES = 6;
    private static final int BIRTH_MOTES = 4;
    private static final int BURST = 56;
    private static final int NEW_STARS = 30;
    private static final int SIFT = 60;
    private static final int[] WAKING = {2, 7, 11, 16, 23};
    private static final int[] GLITTER_C = {STAR, CREAM, ROSE, GOLD};

    private static long id;
    private static BodyVolume.Shape shape;
    /**
     * All of these are shared mutable fields rewritten on every render call, so this class assumes
     * one caller at a time, and per-frame values carry over between calls.
     */
    private static double h, r, A, x, z, ay, gy, yTop, yBot, Hs, S, B, cbY, lift;
    private static double t, u, b, since, hbt, pulse, I, rays, show;
    private static int nb;
    private static double breath;
    private static Vec3 heartF = Vec3.ZERO;
    private static boolean dual;
    /**
     * Second-style color for dual mode, chosen once per frame in measure.
     */
    private static int halo2;
    // Camera-facing sphere frame: pole toward the viewer, tilted slightly upward.
    private static double phx, phy, phz, e1x, e1z, e2x, e2y, e2z;
    private static double fdx, fdy, fdz;
    /**
     * Star 0's direction, which gather steers toward; it is set at the start of each stars() pass.
     */
    private static double h0x, h0y = 1, h0z;
    private static double hx, hy, hz, hnx, hny, hnz;

    /**
     * Scratch buffer that shape.extent fills with the surface normal; it is reused on every hide3
     * call.
     */
    private static final double[] NRM = new double[3];

    private EvoFairy() {}

    public static void render(EvoCtx c) {
        measure(c);
        // Only BUILD refreshes the clocks in measure. IDLE reads c.t directly and REVEAL reads
        // c.v, so the build clocks hold stale values outside BUILD.
        switch (c.phase) {
            case IDLE -> idle(c);
            case BUILD -> build();
            case REVEAL -> reveal(c.v);
        }
    }

    /** Body extents, the camera-facing frame and per-frame values. */
    private static void measure(EvoCtx c) {
        id = c.id;
        dual = c.dual;
        // A style whose core is too dark to read as a halo falls back to its accent color.
        halo2 = luma(c.st2.core()) < 0.35 ? c.st2.accent() : c.st2.core();

        h = c.h;
        // The radius never drops below 0.3 of the height, e.g. h=1.8 and w=0.4 give r=0.54 rather
        // than 0.2.
        r = Math.max(c.w * 0.5, 0.3 * h);
        // Reach is clamped to the range [r, 3r]; a reach of zero or less falls back to r.
        A = c.reach > 0 ? Math.max(r, Math.min(c.reach, 3.0 * r)) : r;
        x = c.at.x;
        z = c.at.z;
        ay = c.at.y;
        gy = ay + 0.04;
        shape = BodyVolume.body(c.id);

        // Base height from the body's lowest volume, so animations that lift the body carry the effect.
        double low = ay;
        if (shape != null) {
            double m = Double.POSITIVE_INFINITY;
            // A shape with no volumes leaves m at infinity, and the isFinite check below then
            // keeps low at the anchor height.
            for (int n = shape.count(), i = 0; i < n; i++) m = Math.min(m, shape.cy(i) - shape.radius(i));
            if (Double.isFinite(m)) low = Math.max(ay, m);
        }
        double top = BodyVolume.top(c.id);
        // The effect height is held between h and 1.6h above the base; with no finite top it is
        // exactly h.
        yTop = Double.isFinite(top) ? low + EvoShared.clamp(top - low, h, 1.6 * h) : low + h;
        yBot = low;
        Hs = Math.max(0.4 * h, yTop - yBot);
        // The scale follows the larger of height and width, e.g. Hs=1.8 and r=0.54 give S=max(1.8,
        // 0.864)=1.8.
        S = Math.max(Hs, 1.6 * r);
        B = 0.5 * Hs;
        cbY = yBot + B;
        lift = 0.06 + 0.015 * S;
        heartF = EvoShared.front(new Vec3(x, yBot + 0.55 * Hs, z), r);
        breath = 0.5 + 0.5 * sin(3.0 * EvoShared.fsec);

        // Camera-facing halo plane, tilted about 13 degrees over the viewer.
        double fxv = EvoShared.cam.x - x, fzv = EvoShared.cam.z - z, fl = sqrt(fxv * fxv + fzv * fzv);
        // When the camera sits almost straight above, the horizontal direction is undefined, so a
        // hashed angle stands in to avoid dividing by zero.
        if (fl < 1e-6) {
            double a = PI * 2 * EvoShared.hash(id, 7000L);
            fxv = cos(a);
            fzv = sin(a);
        } else {
            fxv /= fl;
            fzv /= fl;
        }
        // A 0.22 rad tilt, about 12.6 degrees, lifts the pole above the horizontal.
        double c0 = cos(0.22);
        phx = fxv * c0;
        phy = sin(0.22);
        phz = fzv * c0;
        e1x = -fzv;
        e1z = fxv; // f̂ × up
        // e1 lies in the horizontal plane and is perpendicular to the pole, so e2 = e1 × pole
        // completes an orthonormal frame.
        e2x = -e1z * phy;
        e2y = e1z * phx - e1x * phz;
        e2z = e1x * phy; // e1 × f̂

        if (c.phase == EvoCtx.Phase.BUILD) clocks(c.t);
    }

    private static void clocks(double time) {
        t = max(0, time);
        u = EvoShared.clamp01(t / 7.0);
        b = EvoShared.beats(t);
        nb = (int) floor(b);
        since = EvoShared.sinceBeat(t);
        hbt = EvoShared.hb(t);
        pulse = exp(-since / 0.14);
        I = EvoShared.smooth((u - 0.86) / 0.14);
        rays = 0.35 + 0.65 * EvoShared.smooth((t - 3.15) / 1.2);
        show = EvoShared.smooth(t / 0.2);
    }

    // ════════════════════════════════════════════════════════ the quiet orbit

    /** The idle ritual: five stars awake at their positions, the rest of the sphere glittering,
     *  specks drifting close, and a breathing glow at the core. Fades in while arriving so it never
     *  pops on when the body appears. */
    private static void idle(EvoCtx c) {
        double comp = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1.0;

        // The waking stars use the same sphere slots and salts as in the build, so they do not
        // jump at the handover.
        for (int k : WAKING) {
            double tw = twinkle(k, 7200, 7210), fl = flareIdle(k);
            star(k);
            double sr = size(k);
            starlight(hx, hy, hz, sr, idleLen(k, fl), 0.01 * S + 0.25 * sr,
                    psi(k, 7270, 7280), 0.95 * tw * comp, 0.40 * tw * comp,
                    0.75 * tw * (0.5 + 0.5 * fl) * comp, halo(k), STAR);
        }

        for (int g = 0; g < IDLE_GLITTER; g++) {
            double a = idleGlitter(g) * comp;
            if (a <= 0.003) continue;
            glitterAt(g);
            EvoShared.puff(hx, hy, hz, max(0.022, 0.016 * S), glitterColor(g), ROSE, a, 5);
        }
        motes(comp);

        EvoShared.puff(heartF, S * (0.09 + 0.02 * breath), -1, ROSE, (0.12 + 0.06 * breath) * comp, 16);
        EvoShared.floorDisc(x, gy, z, 1.3 * r, 32, BLUSH, ROSE_DEEP, (0.10 + 0.05 * breath) * comp);
    }

    private static double idleGlitter(int g) {
        double s = max(0.0, sin(PI * 2 * (0.5 + 0.7 * EvoShared.hash(id, 7500 + g)) * EvoShared.fsec
                + PI * 2 * EvoShared.hash(id, 7510 + g)));
        return 0.65 * s * s * s * (0.6 + 0.4 * breath);
    }

    /** Six motes rising and swaying from spots close around the body. */
    private static void motes(double fade) {
        for (int i = 0; i < MOTES; i++) {
            double L = 2.6 + 0.8 * EvoShared.hash(id, 7560 + i);
            double q = EvoShared.frac(EvoShared.fsec / L + EvoShared.hash(id, 7570 + i));
            double a = 0.7 * EvoShared.bell(q, 0.0, 0.2, 1.0) * fade;
            if (a <= 0.003) continue;
            // The index stays below GLITTER: the largest is 30+7*5=65, well under 90.
            glitterAt(IDLE_GLITTER + 7 * i); // glitter spots beyond the idle set
            EvoShared.puff(hx + hnx * 0.05 * S + 0.05 * S * sin(1.7 * EvoShared.fsec + i) * q,
                    hy + hny * 0.05 * S + 0.6 * S * q,
                    hz + hnz * 0.05 * S + 0.05 * S * cos(1.3 * EvoShared.fsec + 2 * i) * q,
                    max(0.022, 0.018 * S), STAR, ROSE, a, 5);
        }
    }

    // ════════════════════════════════════════════════════════ beads of light

    private static void build() {
        // The idle ritual dissolves into the build; the five waking stars hand over theirs.
        double hand = 1.0 - EvoShared.smooth(t / 0.4);
        if (hand > 0.003) {
            motes(hand);
            EvoShared.puff(heartF, S * (0.09 + 0.02 * breath), -1, ROSE, (0.12 + 0.06 * breath) * hand, 16);
            EvoShared.floorDisc(x, gy, z, 1.3 * r, 32, BLUSH, ROSE_DEEP, (0.10 + 0.05 * breath) * hand);
        }
        stars();
        glitter();

        // The core glow fills with the build and swells in the finale.
        EvoShared.puff(heartF, S * (0.12 + 0.08 * u + 0.35 * I), -1, ROSE,
                Math.min(1.0, 0.14 + 0.22 * u + 0.25 * pulse + I), 20);

        // Wide rose glow in front of the body, easing off as the finale takes over.
        EvoShared.puff(EvoShared.front(new Vec3(x, cbY, z), A), max(0.65 * Hs, 1.6 * A),
                ROSE, ROSE_DEEP, (0.08 + 0.10 * u + 0.06 * hbt) * (1.0 - 0.5 * I) * show, 24);
        EvoShared.floorDisc(x, gy, z, r * (1.3 + 0.6 * u) * (1.0 - 0.4 * I), 40, BLUSH, ROSE_DEEP,
                (0.12 + 0.12 * u) * (1.0 + 0.6 * pulse) * (1.0 - 0.4 * I) * show);
    }

    private static void stars() {
        double handIn = EvoShared.smooth(t / 0.3);
        // Star 0's direction is taken before the loop because every gathered star bends toward it.
        fib(0, STARS, 7100, -0.55);
        h0x = fdx;
        h0y = fdy;
        h0z = fdz;

        for (int k = 0; k < STARS; k++) {
            boolean waking = waking(k);
            // Five stars light per beat, 35 ms apart; k/5 only reaches 9 for 50 stars.
            double tk = waking ? 0 : EvoShared.BEAT_T[k / 5] + 0.035 * (k % 5);
            double ig = waking ? 1.0 : EvoShared.smooth((t - tk) / 0.10);
            if (ig <= 0.003) continue;
            // A decaying kick starting at the star's own light-up time.
            double bf = (!waking && t >= tk) ? exp(-(t - tk) / 0.22) : 0.0;

            // Late beats gather every other star toward star 0's sky position, where it merges into that gleam.
            double g = 0, merge = 1;
            if (k >= 1) {
                // Stars start gathering on beat 10, 11 or 12 by k%3, with a hashed lead of up to
                // 0.15 beat.
                g = EvoShared.smooth((b - (10 + k % 3) - 0.15 * EvoShared.hash(id, 7300 + k)) / 0.45);
                // A star fades out over the last 40 percent of its gather, as g goes from 0.6 to
                // 1.
                merge = 1.0 - EvoShared.smooth((g - 0.6) / 0.4);
            }
            if (merge <= 0.003) continue;

            fib(k, STARS, 7100, -0.55);
            // The unbent direction is kept because gather and hide3 below overwrite the shared
            // results.
            double dx = fdx, dy = fdy, dz = fdz;
            if (g > 0) gather(dx, dy, dz, g);

            hide3(fdx, fdy, fdz);
            // The head position is copied now because the trail's hide3 calls overwrite hx/hy/hz.
            double px = hx, py = hy, pz = hz;
            // Star 0 swells in the finale.
            double sr = size(k) * (k == 0 ? 1.0 + 2.2 * I : 1.0), tw = twinkle(k, 7200, 7210);
            double wv = wave(k), fl = flareBuild(k);
            double len = S * (0.07 + 0.09 * EvoShared.hash(id, 7290 + k)) * rays;

            if (waking) {
                // Waking stars carry their idle shine and blend it into the build.
                double fi = flareIdle(k);
                fl = lerp(fi, fl, handIn);
                len = lerp(idleLen(k, fi), len * (1.0 + 0.8 * fl + 0.6 * wv + 0.4 * hbt), handIn);
            } else {
                len *= 1.0 + 0.8 * fl + 0.6 * wv + 1.5 * bf + 0.4 * hbt;
            }
            double Bk = ig * merge * (waking ? 1.0 : show) * tw
                    * (1.0 + 0.6 * hbt * (1.0 - I) + 0.9 * wv * (1.0 - I)
                            + 1.2 * fl * (1.0 - I) + 0.8 * bf);
            if (k == 0) {
                // Star 0 brightens at least as fast as the finale ramp, even while its own terms
                // shrink by (1 - I).
                Bk = Math.max(Bk, I);
                // Star 0's rays grow in the finale but never exceed 0.8*S.
                len = Math.min(0.8 * S, len * (1.0 + 0.9 * I));
            }

            starlight(px, py, pz, sr, len, 0.01 * S + 0.25 * sr, psi(k, 7270, 7280),
                    min(1.0, 0.85 * Bk), 0.35 * Bk * (1.0 + 0.3 * u), min(1.0, 0.7 * Bk),
                    halo(k), k == 0 ? EvoShared.mix(STAR, 0xFFFFFFFF, I) : STAR);

            // While a star is being gathered, a short trail of fading light follows its arc.
            if (g > 0 && g < 1) {
                double a = merge * EvoShared.smooth(g / 0.08);
                if (a > 0.003) {
                    EvoShared.Strand s = EvoShared.strand(3);
                    s.set(0, px, py, pz, 1.2 * sr, STAR, 0.9 * a);
                    // The trail points sit where the star was slightly earlier along its arc, 0.06
                    // and 0.12 back in g.
                    gather(dx, dy, dz, max(0.0, g - 0.06));
                    hide3(fdx, fdy, fdz);
                    s.set(1, hx, hy, hz, 0.7 * sr, ROSE, 0.45 * a);
                    gather(dx, dy, dz, max(0.0, g - 0.12));
                    hide3(fdx, fdy, fdz);
                    s.set(2, hx, hy, hz, 0.1 * sr, ROSE_DEEP, 0.0);
                    EvoShared.soft(s);
                }
            }

            // A newly lit star throws off a small spray of glitter.
            if (!waking && t >= tk && t - tk <= 0.50) {
                // The spray comes from the star's ungathered spot, since it happens long before
                // gathering.
                hide3(dx, dy, dz);
                birthGlitter(k, (t - tk) / 0.50);
            }
        }
    }

    /** Little lights tossed outward from a newly lit star, fading as they go. */
    private static void birthGlitter(int k, double q) {
        double ex, ey, ez;
        // Pick a helper axis that is not near-parallel to the normal; a normal close to vertical
        // uses the other formula so the cross product cannot vanish.
        if (abs(hny) < 0.9) {
            ex = -hnz;
            ey = 0;
            ez = hnx;
        } else {
            ex = 0;
            ey = hnz;
            ez = -hny;
        }
        double el = sqrt(ex * ex + ey * ey + ez * ez);
        ex /= el;
        ey /= el;
        ez /= el;
        // f = n × e, the second tangent, so e and f span the surface plane around the star.
        double fxv = hny * ez - hnz * ey, fyv = hnz * ex - hnx * ez, fzv = hnx * ey - hny * ex;
        double go = EvoShared.easeOut(q);
        double a = 0.9 * (1.0 - q) * EvoShared.smooth(q / 0.08);
        if (a <= 0.003) return;
        for (int j = 0; j < BIRTH_MOTES; j++) {
            double psi = PI * 2 * EvoShared.hash(id * 5 + k, 20 + j);
            double cp = cos(psi), sp = sin(psi);
            double ox = (hnx * 0.25 + (cp * ex + sp * fxv) * 0.18) * S * go;
            // Besides the radial and tangential spread, the specks also rise by 0.1*S over the
            // spray's life.
            double oy = (hny * 0.25 + (cp * ey + sp * fyv) * 0.18) * S * go + 0.10 * S * q;
            double oz = (hnz * 0.25 + (cp * ez + sp * fzv) * 0.18) * S * go;
            EvoShared.puff(hx + ox, hy + oy, hz + oz, max(0.022, 0.018 * S),
                    (j & 1) == 0 ? STAR : GOLD, ROSE, a, 5);
        }
    }

    /** Smaller glitter that accumulates and twinkles with the beads. */
    private static void glitter() {
        // The glitter count ramps from 30 to 90; clamp01(count - g) fades the next speck in
        // partially instead of popping it on.
        double count = 30 + 60 * EvoShared.smooth(u / 0.85);
        double wish = 1.0 - EvoShared.smooth((t - 6.1) / 0.7);
        double handIn = EvoShared.smooth(t / 0.4);
        for (int g = 0; g < GLITTER; g++) {
            double s = max(0.0, sin(PI * 2 * (0.9 + 1.1 * EvoShared.hash(id, 7500 + g)) * EvoShared.fsec
                    + PI * 2 * EvoShared.hash(id, 7510 + g)));
            double a = (0.35 + 0.65 * s * s * s) * (0.55 + 0.45 * u) * (1.0 + 0.5 * hbt) * wish
                    * EvoShared.clamp01(count - g);
            // Already winking in the idle rite: blend over instead of snapping out and back on.
            a = g < IDLE_GLITTER ? lerp(idleGlitter(g), a, handIn) : a * show;
            if (a <= 0.003) continue;
            glitterAt(g);
            EvoShared.puff(hx, hy, hz, max(0.022, 0.016 * S), glitterColor(g), ROSE, a, 5);
        }
    }

    /** Light sweeping across the constellation on every beat, one star behind the next. */
    private static double wave(int k) {
        double w = 0;
        // Only the previous and current beats can still be near, and the beat index is capped at
        // 12.
        for (int n = max(0, nb - 1); n <= min(12, nb); n++) {
            // Each star trails the last by 6.5 ms, so the sweep crosses 50 stars in about 0.32 s.
            double d = (t - EvoShared.BEAT_T[n] - 0.0065 * k) / 0.045;
            w += exp(-d * d);
        }
        return w;
    }

    /** Occasional per-star flare, coming faster late in the build. Returns the flare's brief weight. */
    private static double flareBuild(int k) {
        double xq = t - 4.4;
        // The flare clock speeds up after t=4.4. The cubic piece meets the linear one at xq=1 with
        // value 0.5 and slope 1, so there is no kink.
        double q = xq <= 0 ? 0 : (xq < 1 ? xq * xq * xq - xq * xq * xq * xq / 2.0 : 0.5 + (xq - 1));
        double ph = EvoShared.hash(id, 7220 + k) + 0.7 * (0.8 + 0.4 * EvoShared.hash(id, 7230 + k))
                * (t + 0.8 * q);
        return EvoShared.bell(EvoShared.frac(ph), 0.0, 0.025, 0.14);
    }

    private static double flareIdle(int k) {
        return EvoShared.bell(EvoShared.frac(EvoShared.hash(id, 7240 + k)
                + 0.45 * (0.8 + 0.4 * EvoShared.hash(id, 7250 + k)) * EvoShared.fsec), 0.0, 0.03, 0.18);
    }

    private static double idleLen(int k, double fl) {
        return S * (0.06 + 0.05 * EvoShared.hash(id, 7260 + k)) * (1.0 + 1.4 * fl);
    }

    /** Glide the direction toward star 0's direction along a small arc lifted upward. */
    private static void gather(double dx, double dy, double dz, double g) {
        double up = 0.35 * sin(PI * g);
        double gx = lerp(dx, h0x, g), gyy = lerp(dy, h0y, g) + up, gz = lerp(dz, h0z, g);
        double l = sqrt(gx * gx + gyy * gyy + gz * gz);
        if (l < 1e-6) {
            fdx = 0;
            fdy = 1;
            fdz = 0;
        } else {
            fdx = gx / l;
            fdy = gyy / l;
            fdz = gz / l;
        }
    }

    // ════════════════════════════════════════════════════════ shine call

    /** A bright flash, then the star burst, new stars and sifting glitter. */
    private static void reveal(double v) {
        // The reveal spans tt from 0 to 3.
        double tt = 3.0 * v;
        double fl = 1.0 - EvoShared.smooth(tt / 0.35);
        flash(S * (1.0 + 2.6 * (1.0 - fl)), -1, ROSE, fl);
        flash(S * (2.2 + 3.2 * (1.0 - fl)), BLUSH, ROSE_DEEP, 0.5 * fl);

        // The latest burst star winks out at te = 2.8 and fades over 0.16, ending by about 2.96.
        if (tt < 2.97) burst(tt);
        // The latest new-star fade window ends at 1.25+1.0+0.5 = 2.75.
        if (tt < 2.76) newStars(tt);
        sift(tt, v);

        EvoShared.floorDisc(x, gy, z, r * (1.3 + 2.5 * EvoShared.easeOut(tt / 0.8)), 48, BLUSH,
                ROSE_DEEP, 0.45 * (1.0 - EvoShared.smooth(tt / 1.1)));
        EvoShared.puff(heartF, 0.7 * S, ROSE, ROSE_DEEP, 0.35 * (1.0 - EvoShared.smooth(v)), 24);
    }

    private static void flash(double rad, int color, int rim, double alpha) {
        if (alpha <= 0.003) return;
        EvoShared.puff(heartF, rad, color, rim,
                alpha * EvoShared.smooth(EvoShared.cam.distanceTo(heartF) / rad), 32);
    }

    /** Stars break free of the body and arc outward, with short trails while the burst is young. */
    private static void burst(double tt) {
        double rz = twinkles(tt);
        double trail = 1.0 - EvoShared.smooth(tt / 0.35);
        for (int m = 0; m < BURST; m++) {
            double te = 1.35 + 1.45 * EvoShared.hash(id, 7720 + m);
            double wink = 1.0 - EvoShared.smooth((tt - te) / 0.16);
            if (wink <= 0.003) continue;

            fib(m, BURST, 7600, -0.35);
            double dx = fdx, dy = fdy, dz = fdz;
            hide3(dx, dy, dz);
            // The launch direction is halfway between the sphere direction and the surface normal,
            // with an upward bias, then normalized.
            double ox = 0.5 * dx + 0.5 * hnx, oy = 0.5 * dy + 0.5 * hny + 0.25, oz = 0.5 * dz + 0.5 * hnz;
            double ol = sqrt(ox * ox + oy * oy + oz * oz);
            ox /= ol;
            oy /= ol;
            oz /= ol;

            // The power 0.7 pushes reaches toward the longer end.
            double reach = S * (0.22 + 0.48 * pow(EvoShared.hash(id, 7650 + m), 0.7));
            double driftX = 0.03 * S * sin(1.3 * EvoShared.fsec + m);
            double driftZ = 0.03 * S * cos(1.1 * EvoShared.fsec + 2 * m);
            double sr = max(0.025, (0.026 + 0.018 * EvoShared.hash(id, 7660 + m)) * S);
            double go = reach * (1.0 - exp(-tt / 0.16));
            double px = hx + ox * go + driftX;
            // Stars are kept at least 0.08*S above the ground.
            double py = max(gy + 0.08 * S, hy + oy * go + 0.06 * S * tt);
            double pz = hz + oz * go + driftZ;

            if (trail > 0.003) {
                EvoShared.Strand s = EvoShared.strand(3);
                s.set(0, px, py, pz, 1.4 * sr, STAR, 0.9 * trail);
                for (int k = 1; k <= 2; k++) {
                    double tk = max(0.0, tt - 0.04 * k);
                    double gk = reach * (1.0 - exp(-tk / 0.16));
                    s.set(k, hx + ox * gk + driftX, max(gy + 0.08 * S, hy + oy * gk + 0.06 * S * tk),
                            hz + oz * gk + driftZ, k == 1 ? 0.8 * sr : 0.1 * sr,
                            k == 1 ? ROSE : ROSE_DEEP, k == 1 ? 0.4 * trail : 0.0);
                }
                EvoShared.soft(s);
            }

            // Twinkle flares while it shines, and one brief sharp flare just before it winks out.
            double flr = EvoShared.bell(EvoShared.frac(
                    EvoShared.hash(id, 7700 + m) + rz * (0.8 + 0.4 * EvoShared.hash(id, 7710 + m)) / BURST),
                    0.0, 0.004, 0.02);
            double lf = EvoShared.bell(tt, te - 0.14, te - 0.04, te + 0.05);
            double Bm = EvoShared.smooth(tt / 0.05) * wink * twinkle(m, 7740, 7750) * (1.0 + 1.4 * flr + 0.8 * lf);
            starlight(px, py, pz, sr, S * (0.07 + 0.08 * EvoShared.hash(id, 7730 + m))
                            * (1.0 + 0.8 * flr + 0.8 * lf + 1.2 * exp(-tt / 0.2)),
                    0.01 * S + 0.25 * sr, psi(m, 7760, 7770), 0.90 * Bm, 0.35 * Bm, 0.7 * Bm, halo(m), STAR);
        }
    }

    /** What the burst woke: 30 small pinpricks lighting up on their own sphere spots. */
    private static void newStars(double tt) {
        for (int k = 0; k < NEW_STARS; k++) {
            // Stars light in groups of three, 75 ms apart, with 20 ms inside each group; the last,
            // k=29, lights at 0.765.
            double tk = 0.05 + 0.075 * (k / 3) + 0.02 * (k % 3);
            double ig = EvoShared.smooth((tt - tk) / 0.06);
            if (ig <= 0.003) continue;

            fib(k, NEW_STARS, 7800, -0.55);
            hide3(fdx, fdy, fdz);
            // Higher stars linger longer before fading.
            double hf = EvoShared.clamp01((hy - yBot) / Hs);
            double fade = 1.0 - EvoShared.smooth((tt - (1.25 + 1.0 * hf)) / 0.50);
            double bf = tt >= tk ? exp(-(tt - tk) / 0.25) : 0.0;
            double Bk = ig * fade * twinkle(k, 7200, 7210) * (1.0 + 0.8 * bf);
            if (Bk <= 0.003) continue;
            double sr = size(k);
            starlight(hx, hy, hz, sr, S * (0.07 + 0.08 * EvoShared.hash(id, 7810 + k)) * (1.0 + 1.5 * bf),
                    0.01 * S + 0.25 * sr, psi(k, 7270, 7280), 0.90 * Bk, 0.35 * Bk, 0.7 * Bk, halo(k), STAR);
        }
    }

    /** Glitter sifting down from the body's surface, each speck fading in the air; all of it fades
     *  out over the last tenth of the reveal. */
    private static void sift(double tt, double v) {
        double end = 1.0 - EvoShared.smooth((v - 0.9) / 0.1);
        if (end <= 0.003) return;
        for (int i = 0; i < SIFT; i++) {
            double tau = tt - (0.10 + 1.30 * EvoShared.hash(id, 7900 + i));
            // Each speck lives for 1.4 after its hashed start.
            if (tau < 0 || tau > 1.4) continue;
            double a = 0.85 * EvoShared.bell(tau / 1.4, 0.0, 0.12, 1.0)
                    * (0.6 + 0.4 * sin(11.0 * EvoShared.fsec + 1.3 * i)) * end;
            if (a <= 0.003) continue;
            fib(i, SIFT, 7950, -0.55);
            hide3(fdx, fdy, fdz);
            double out = 0.1 * S * EvoShared.easeOut(tau / 0.4);
            // Every fourth speck uses the last slot, which in dual mode is the second style's
            // color.
            int col = switch (i & 3) {
                case 0 -> STAR;
                case 1 -> GOLD;
                case 2 -> ROSE;
                default -> dual ? halo2 : LILAC;
            };
            EvoShared.puff(hx + hnx * out + 0.06 * S * sin(2.1 * EvoShared.fsec + i) * tau,
                    max(gy + 0.03, hy + hny * out - 0.22 * S * tau - 0.05 * S * tau * tau),
                    hz + hnz * out + 0.06 * S * cos(1.7 * EvoShared.fsec + 2 * i) * tau,
                    max(0.022, 0.016 * S), col, ROSE, a, 5);
        }
    }

    /** Burst twinkle phase: zero at first, then a slowing rise, then a constant plateau. */
    private static double twinkles(double time) {
        if (time < 0.36) return 0;
        if (time < 2.90) {
            double k = time - 0.36;
            // The derivative 9 - 6k/2.54 is still 3 at k=2.54, so the curve keeps rising until the
            // cutoff.
            double e = 9.0 * k - 3.0 * k * k / 2.54;
            return e; // monotonic rise up to the plateau
        }
        // 9*2.54 - 3*2.54²/2.54 = 22.86 - 7.62 = 15.24, the rise's end value.
        return 15.24; // the plateau, continuous with the rise
    }

    // ════════════════════════════════════════════════════════ light

    private static void starlight(double px, double py, double pz, double sr, double len, double w,
                                  double psi, double aCore, double aHalo, double aRay,
                                  int haloC, int coreC) {
        EvoShared.puff(px, py, pz, sr, coreC, CREAM, aCore, 6);
        EvoShared.puff(px, py, pz, 2.6 * sr, haloC, ROSE_DEEP, aHalo, 8);
        // The core and halo are always drawn; only the rays are skipped when faint or zero-length.
        if (aRay <= 0.003 || len <= 1e-4) return;
        for (int k = 0; k < 2; k++) {
            // Two rays a quarter turn apart form a cross in the camera's LEFT/UP plane.
            double a = psi + k * PI / 2;
            double ca = cos(a), sa = sin(a);
            double ux = (EvoShared.LEFT.x * ca + EvoShared.UP.x * sa) * len;
            double uy = (EvoShared.LEFT.y * ca + EvoShared.UP.y * sa) * len;
            double uz = (EvoShared.LEFT.z * ca + EvoShared.UP.z * sa) * len;
            EvoShared.Strand s = EvoShared.strand(3);
            s.set(0, px - ux, py - uy, pz - uz, 0.003, ROSE, 0.0);
            s.set(1, px, py, pz, w, STAR, aRay);
            s.set(2, px + ux, py + uy, pz + uz, 0.003, ROSE, 0.0);
            EvoShared.soft(s);
        }
    }

    // ════════════════════════════════════════════════════════ sphere geometry

    /** One of the 50 star directions, resolved to its surface point and outward normal. */
    private static void star(int k) {
        fib(k, STARS, 7100, -0.55);
        hide3(fdx, fdy, fdz);
    }

    private static void glitterAt(int g) {
        fib(g, GLITTER, 7400, -0.55);
        hide3(fdx, fdy, fdz);
    }

    /** Fibonacci sphere direction with jitter, in the camera-facing frame, with its height floored. */
    private static void fib(int k, int n, int salt, double floor) {
        // Fibonacci spacing: cz runs from near 1 down to near -1, and the golden angle of 2.39996
        // rad turns each point; both are slightly jittered per id.
        double cz = 1.0 - 2.0 * (k + 0.5) / n + 0.03 * (EvoShared.hash(id, salt + k) - 0.5);
        double phi = 2.39996323 * k + 0.5 * (EvoShared.hash(id, salt + 100 + k) - 0.5);
        double s = sqrt(max(0.0, 1.0 - cz * cz));
        double cp = cos(phi), sp = sin(phi);
        double dx = phx * cz + (e1x * cp + e2x * sp) * s;
        // Directions are clamped from below in the pole frame's height, then renormalized, so
        // stars bunch rather than go far under the body.
        double dy = max(floor, phy * cz + e2y * sp * s);
        double dz = phz * cz + (e1z * cp + e2z * sp) * s;
        double l = sqrt(dx * dx + dy * dy + dz * dz);
        fdx = dx / l;
        fdy = dy / l;
        fdz = dz / l;
    }

    /** The surface point for direction (dx,dy,dz), lifted off the body, and its outward normal. */
    private static void hide3(double dx, double dy, double dz) {
        // Radius along the direction of an ellipsoid with horizontal semi-axis r (or A) and
        // vertical semi-axis B.
        double own = 1.0 / sqrt((dx * dx + dz * dz) / (r * r) + dy * dy / (B * B));
        double wide = 1.0 / sqrt((dx * dx + dz * dz) / (A * A) + dy * dy / (B * B));
        double rho = shape != null ? shape.extent(x, cbY, z, dx, dy, dz, NRM) : -1.0;
        if (rho > 0) {
            // The measured extent is held between 0.45 of the narrow ellipsoid and 1.8 of the wide
            // one.
            rho = EvoShared.clamp(rho, 0.45 * own, 1.8 * wide);
            hnx = NRM[0];
            hny = NRM[1];
            hnz = NRM[2];
        } else {
            // Without a measured extent, the ellipsoid's gradient gives the normal: narrow when a
            // shape exists, wide otherwise.
            double ea = shape != null ? r : A;
            rho = shape != null ? own : wide;
            double nx = dx / (ea * ea), ny = dy / (B * B), nz = dz / (ea * ea);
            double nl = sqrt(nx * nx + ny * ny + nz * nz);
            hnx = nx / nl;
            hny = ny / nl;
            hnz = nz / nl;
        }
        // The point is pushed off the surface by lift along the normal.
        hx = x + dx * rho + hnx * lift;
        hy = cbY + dy * rho + hny * lift;
        hz = z + dz * rho + hnz * lift;
    }

    // ════════════════════════════════════════════════════════ per-star motion

    private static double twinkle(int k, int saltRate, int saltPhase) {
        // The twinkle ranges from 0.56 to 1.0.
        return 0.78 + 0.22 * sin(PI * 2 * (0.9 + 0.8 * EvoShared.hash(id, saltRate + k)) * EvoShared.fsec
                + PI * 2 * EvoShared.hash(id, saltPhase + k));
    }

    private static double psi(int k, int saltAngle, int saltTurn) {
        // Each star's ray cross spins slowly, in a hashed direction.
        return PI * 2 * EvoShared.hash(id, saltAngle + k)
                + (EvoShared.hash(id, saltTurn + k) < 0.5 ? 1 : -1) * 0.25 * EvoShared.fsec;
    }

    private static double size(int k) {
        // Stars are at least 0.025 across; star 0 is 1.8 times larger.
        return max(0.025, (0.03 + 0.02 * EvoShared.hash(id, 7110 + k)) * S) * (k == 0 ? 1.8 : 1.0);
    }

    /** Rose halo; in dual mode every fourth star mixes in the second style's color. */
    private static int halo(int k) {
        return dual && k % 4 == 0 ? EvoShared.mix(ROSE, halo2, 0.6) : ROSE;
    }

    /** In dual mode every fifth glitter speck takes the second style's color. */
    private static int glitterColor(int g) {
        // Dual mode overrides every fifth speck; the rest cycle through four colors by g&3.
        return dual && g % 5 == 0 ? halo2 : GLITTER_C[g & 3];
    }

    private static boolean waking(int k) {
        for (int w : WAKING) if (w == k) return true;
        return false;
    }

    private static double luma(int color) {
        // Luma with 0.299/0.587/0.114 weights over 8-bit RGB, giving 0 to 1; alpha is ignored.
        return 0.299 * (color >> 16 & 0xff) / 255.0 + 0.587 * (color >> 8 & 0xff) / 255.0
                + 0.114 * (color & 0xff) / 255.0;
    }
}
