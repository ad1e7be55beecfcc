/*
 * Draws an airy effect around a body in three phases. render first calls measure, which caches the
 * body's size, its position, a head point turned toward the camera and a 10-level by 24-direction
 * table of hull radii, then hands off to idle, build or reveal. Each phase writes static state
 * (mode, time, implode, growth and more) that stream, gust, downLight and castOff read, so those
 * helpers only give sensible results after measure and the phase's own setup in the same call.
 * stream lays out one 18-node strand per stream: ten nodes that hug the hull up to a peel height,
 * then eight that curl off as a plume. Motes start from points placed by hugNode, which returns
 * its result through the shared target and dir fields.
 */
package com.telvivel.mod.combat.fx.evolution;

import com.telvivel.mod.rig.BodyVolume;

/**
 * FLYING / AIR. Wind streams rise along the body hull and peel off into
 * plumes (independent streams, 18 nodes each), with drifting motes and
 * floor discs. Beats send bright gusts climbing the streams; the reveal
 * lifts the streams away and casts motes off into the wind.
 */
public final class EvoFlying {
    private static final int AIR_WHITE = 0xFFF6F4FF;
    private static final int LAVENDER = 0xFFC9C2F7;
    private static final int GALE = 0xFF8F82E0;
    private static final int SKY = 0xFFA8CCFF;
    private static final int SKY_PALE = 0xFFDDEBFF;

    /**
     * Time cap for freeTime during build: 6.02 s is 0.86 of the 7 s build, exactly where implode
     * starts. Past it no new mote bursts start, and the stream flow phase runs backward at 3.2 per
     * second.
     */
    private static final double FREE_LIMIT = 6.02;

    /**
     * Resolution of the hull table: AZIMUTHS evenly spaced directions times LEVELS heights from
     * the floor to the body top.
     */
    private static final int AZIMUTHS = 24;
    private static final int LEVELS = 10;
    private static final int STREAMS = 22;
    /**
     * The first 10 nodes of every stream follow the hull and the remaining 8 form the plume;
     * stream hard-codes this split as 10 and 9 + m.
     */
    private static final int NODES = 18;
    private static final int HUG = 10;

    /**
     * idle draws the first 8 of the 22 streams and the reveal breeze the first 6; idle shows 6
     * looping motes, and each recent beat in build casts 10.
     */
    private static final int IDLE_STREAMS = 8;
    private static final int BREEZE = 6;
    private static final int IDLE_MOTES = 6;
    private static final int MOTES = 10;

    /**
     * The reveal casts 60 motes. BELLS are the revealTime values at which a gust starts climbing
     * each lifted stream.
     */
    private static final int CAST = 60;
    private static final double[] BELLS = {0.05, 0.275, 0.5};

    /**
     * Picks the branch that stream and gust take. Each phase sets it just before its stream loop,
     * and reveal switches it between loops.
     */
    private static final int M_IDLE = 0;
    private static final int M_BUILD = 1;
    private static final int M_LIFT = 2;
    private static final int M_BREEZE = 3;

    /**
     * Radii are stored level-major at index level * AZIMUTHS + azimuth. TMP is scratch space for
     * the smoothing passes, and COS and SIN hold each azimuth's unit direction, filled once in the
     * static block.
     */
    private static final double[] HULL = new double[AZIMUTHS * LEVELS];
    private static final double[] TMP = new double[AZIMUTHS * LEVELS];
    private static final double[] COS = new double[AZIMUTHS];
    private static final double[] SIN = new double[AZIMUTHS];
    /**
     * Node positions and core width and alpha of the stream being drawn; each call to stream
     * overwrites them.
     */
    private static final double[] NX = new double[NODES];
    private static final double[] NY = new double[NODES];
    private static final double[] NZ = new double[NODES];
    private static final double[] CORE_W = new double[NODES];
    private static final double[] CORE_A = new double[NODES];

    /**
     * Per-frame measurements written by measure from the context.
     */
    private static long id;
    private static double height, radius, reach, scale;
    private static double x, z, atY, groundY, centerY, bottomY, levelStep;
    private static double camAngle;
    private static double headX, headY, headZ;
    private static boolean dual;
    private static int st2Core, st2Accent;

    /**
     * Phase state: build sets it from its own clock, and calm resets the build-only factors for
     * idle and reveal.
     */
    private static int mode;
    private static int beatCount;
    private static double time, buildProgress, implode, freeTime, growth, reel,
            skyAmount, sway, startTime, revealTime, breath;
    /**
     * Results of hugNode and toward: target is a point, and dir is the horizontal outward unit
     * direction, which only hugNode sets.
     */
    private static double targetX, targetY, targetZ, dirX, dirZ;

    static {
        for (int a = 0; a < AZIMUTHS; a++) {
            COS[a] = Math.cos(Math.PI * 2.0 * a / (double) AZIMUTHS);
            SIN[a] = Math.sin(Math.PI * 2.0 * a / (double) AZIMUTHS);
        }
    }

    private EvoFlying() {
    }

    /**
     * measure has to run first, because every phase reads the fields it fills. Any other phase
     * draws nothing.
     */
    public static void render(EvoCtx c) {
        measure(c);
        switch (c.phase) {
            case IDLE -> idle(c);
            case BUILD -> build(c);
            case REVEAL -> reveal(c);
            default -> {
            }
        }
    }

    public static void renderSolid(EvoCtx c) {
    }

    private static void idle(EvoCtx c) {
        // Zeroing the build factors lets stream's shared formulas act as plain idle.
        calm();
        // Fades in over the first second after arrival, otherwise full strength.
        double p = c.arriving ? EvoShared.smooth(c.t / 1.0) : 1.0;
        mode = M_IDLE;
        for (int k = 0; k < IDLE_STREAMS; k++) {
            stream(k, p);
        }
        idleMotes(p);
        EvoShared.floorDisc(x, groundY, z, radius * 1.4 + scale * 0.3, 36,
                SKY_PALE, GALE, (0.1 + 0.05 * breath) * p);
        EvoShared.puff(headX, headY, headZ, scale * 0.1, -1, LAVENDER,
                (0.16 + 0.08 * breath) * p, 14);
    }

    private static void idleMotes(double p) {
        if (p <= 0.003) {
            return;
        }
        for (int i = 0; i < IDLE_MOTES; i++) {
            // Each mote loops with its own hashed period and phase offset, so the motes don't
            // pulse in step; fr runs from 0 to 1 over each cycle.
            double period = 1.8 + 0.6 * EvoShared.hash(id, 400 + i);
            double fr = EvoShared.frac(EvoShared.fsec / period + EvoShared.hash(id, 410 + i));
            double a = 0.8 * EvoShared.bell(fr, 0.0, 0.15, 1.0) * p;
            if (a <= 0.003) {
                continue;
            }
            // Node 5 plus at most 2, so motes leave from the upper middle of the hull-hugging
            // section.
            int node = 5 + Math.min(2, (int) (3.0 * EvoShared.hash(id, 420 + i)));
            // Uses the mote index as the stream index, so idle motes sit on streams 0–5, all of
            // which are among the 8 drawn idle streams.
            hugNode(i, node, 0.0);
            // Over one cycle a mote drifts 0.3 scale outward and rises 0.9 scale, with a small
            // sine wobble around that path.
            EvoShared.puff(targetX + dirX * 0.3 * scale * fr + 0.05 * scale * Math.sin(EvoShared.fsec * 2.3 + i),
                    targetY + 0.9 * scale * fr,
                    targetZ + dirZ * 0.3 * scale * fr + 0.05 * scale * Math.cos(EvoShared.fsec * 1.9 + i),
                    scale * 0.03, AIR_WHITE, LAVENDER, a, 6);
        }
    }

    private static void build(EvoCtx c) {
        mode = M_BUILD;
        time = c.t;
        // Build reaches full progress at 7 s.
        buildProgress = EvoShared.clamp01(time / 7.0);
        beatCount = (int) Math.floor(EvoShared.beats(time));
        double sinceBeat = EvoShared.sinceBeat(time);
        double pulse = EvoShared.hb(time);
        // Decays by a factor of e every 0.14 s after a beat.
        double beatFlash = Math.exp(-sinceBeat / 0.14);
        // Ramps over the last 14% of progress, from 6.02 s to 7 s, pulling streams and motes into
        // the head point.
        implode = EvoShared.smooth((buildProgress - 0.86) / 0.14);
        double appear = EvoShared.smooth(time / 0.2);
        freeTime = Math.min(time, FREE_LIMIT);
        int freeBeats = (int) Math.floor(EvoShared.beats(freeTime));
        // knuckle is the beat count plus an eased step over the first 0.25 s after each beat, so
        // growth rises in steps. For example, knuckle 3 gives growth 0.25 + 0.75 * 3 / 9 = 0.5,
        // and growth is capped at 1 from knuckle 9.
        double within = Math.min(1.0, sinceBeat / 0.25);
        double knuckle = (double) beatCount + EvoShared.easeOut(within);
        growth = 0.25 + 0.75 * Math.min(1.0, knuckle / 9.0);
        // The ramp divides implode by 0.6, so the plumes curl in and shrink before implode
        // finishes.
        reel = EvoShared.smooth(implode / 0.6);
        // The sky tint fades in from 3.15 s and the flutter from 4.4 s; both are suppressed as
        // implode grows.
        skyAmount = EvoShared.smooth((time - 3.15) / 1.2) * (1.0 - implode);
        sway = EvoShared.smooth((time - 4.4) / 1.5) * (1.0 - implode);
        // Fixed frame-clock time at which build began; stream uses it to keep the flow phase
        // continuous with idle.
        startTime = EvoShared.fsec - time;
        breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);

        // The number of lit streams grows from 8 to 22 over 2.5 s, and stream k gets
        // clamp01(cooldown - k). For example, cooldown 10.5 lights streams 0–9 fully and stream 10
        // at 0.5.
        double cooldown = 8.0 + 14.0 * EvoShared.smooth(time / 2.5);
        for (int k = 0; k < STREAMS; k++) {
            double s = EvoShared.clamp01(cooldown - k);
            if (s > 0.003) {
                stream(k, s);
            }
        }
        // Passes freeBeats, which is counted from the capped clock, so no mote bursts start after
        // FREE_LIMIT.
        downLight(freeBeats);

        EvoShared.floorDisc(x, groundY, z,
                (radius * 1.4 + scale * 0.4) * (1.0 + 0.3 * buildProgress) * (1.0 - 0.5 * implode), 40,
                SKY_PALE, GALE, (0.12 + 0.1 * buildProgress + 0.18 * beatFlash) * appear);
        // Expanding floor rings for the previous and current beat only, each lasting 0.5 s, with
        // the first beat 1.5 times brighter.
        for (int k = Math.max(0, beatCount - 1); k <= Math.min(9, beatCount); k++) {
            double since = time - EvoShared.BEAT_T[k];
            if (since < 0.0 || since > 0.5) {
                continue;
            }
            double ring = EvoShared.easeOut(since / 0.5);
            EvoShared.floorDisc(x, groundY + 0.01, z,
                    radius * (0.8 + 1.2 * ring) + scale * 0.5 * ring, 36,
                    AIR_WHITE, SKY, 0.3 * (k == 0 ? 1.5 : 1.0)
                            * EvoShared.smooth(since / 0.05) * (1.0 - EvoShared.smooth(since / 0.5))
                            * (1.0 - implode));
        }
        // The head glow grows and brightens with implode; it uses the second style's accent colour
        // when dual.
        EvoShared.puff(headX, headY, headZ, scale * (0.1 + 0.05 * buildProgress + 0.06 * pulse + 0.3 * implode),
                -1, dual ? st2Accent : LAVENDER,
                Math.min(1.0, 0.3 + 0.3 * buildProgress + 0.35 * beatFlash + implode), 20);
        EvoShared.puff(headX, headY, headZ, scale * 0.05 * (1.0 + 2.0 * implode),
                -1, -1, 0.6 + 0.4 * implode, 10);

        // Over the first 0.3 s of build, the idle motes and idle floor disc fade out rather than
        // vanish at once.
        double fade = 1.0 - EvoShared.smooth(time / 0.3);
        if (fade > 0.003) {
            idleMotes(fade);
            EvoShared.floorDisc(x, groundY, z, radius * 1.4 + scale * 0.3, 36,
                    SKY_PALE, GALE, 0.125 * fade);
        }
    }

    private static void downLight(int freeBeats) {
        // Covers the last three beats, never beat 0. Each burst starts 0.08 s after its beat and
        // lives for 1.1 s.
        for (int k = Math.max(1, freeBeats - 2); k <= freeBeats; k++) {
            double t0 = EvoShared.BEAT_T[k] + 0.08;
            double since = freeTime - t0;
            if (since < 0.0 || since > 1.1) {
                continue;
            }
            // Uses the same 8-to-22 curve as build's cooldown, taken at the burst's start, so
            // motes only leave from streams that were already lit then.
            double reLand = Math.min(STREAMS, 8.0 + 14.0 * EvoShared.smooth(t0 / 2.5));
            for (int i = 0; i < MOTES; i++) {
                // Mixing the beat, the mote index and the id gives every burst and mote its own
                // hashes.
                long seed = k * 61L + i + id;
                // During implode each mote is drawn toward the head point, starting at its own
                // implode level (up to 0.35 later).
                double motePull = EvoShared.smooth(
                        (implode - 0.35 * EvoShared.hash(seed, 3L)) / 0.5);
                double a = 0.85 * EvoShared.bell(since / 1.1, 0.0, 0.12, 1.0) * (1.0 + 0.4 * motePull);
                if (a <= 0.003) {
                    continue;
                }
                // Clamped to stream 21; the node is 3 plus at most 5, so somewhere along the hull
                // section.
                int s = Math.min(STREAMS - 1, (int) (EvoShared.hash(seed, 1L) * reLand));
                int node = 3 + Math.min(5, (int) (6.0 * EvoShared.hash(seed, 2L)));
                hugNode(s, node, implode);
                double ax = targetX, ay = targetY, az = targetZ, hx = dirX, hz = dirZ;
                int c = dual && i % 4 == 0 ? st2Core
                        : i % 3 == 2 ? EvoShared.mix(SKY_PALE, SKY, skyAmount) : AIR_WHITE;
                EvoShared.Strand sp = EvoShared.strand(2);
                // Two points: the head and a copy 0.05 s behind it, with zero width and alpha,
                // forming a short tail. Each rises 1.1 scale per second, slowed by 0.2 scale per
                // second squared, and drifts outward 0.4 scale per second.
                for (int j = 0; j < 2; j++) {
                    double dt = Math.max(0.0, since - 0.05 * j);
                    double evade = 0.06 * scale * Math.min(1.0, dt);
                    double ix = ax + hx * 0.4 * scale * dt + evade * Math.sin(EvoShared.fsec * 2.3 + i);
                    double iy = ay + scale * (1.1 * dt - 0.2 * dt * dt);
                    double iz = az + hz * 0.4 * scale * dt + evade * Math.cos(EvoShared.fsec * 1.9 + i);
                    sp.set(j, EvoShared.lerp(ix, headX, motePull), EvoShared.lerp(iy, headY, motePull),
                            EvoShared.lerp(iz, headZ, motePull),
                            j == 0 ? scale * 0.03 : 0.0, c, j == 0 ? a : 0.0);
                }
                EvoShared.soft(sp);
                EvoShared.puff(sp.p[0], scale * 0.032, c, LAVENDER, a, 6);
            }
        }
    }

    private static void reveal(EvoCtx c) {
        calm();
        // c.v is the reveal progress and revealTime is three times it. env fades everything out
        // between v 0.8 and 0.98.
        double t = c.v;
        revealTime = t * 3.0;
        double env = 1.0 - EvoShared.smooth((t - 0.8) / 0.18);
        double burst = 1.0 - EvoShared.smooth(revealTime / 0.4);
        // This is the same call measure makes, so hx, hy and hz are the head point again.
        toward(x, atY + 0.55 * height, z, radius);
        double hx = targetX, hy = targetY, hz = targetZ;
        EvoShared.puff(hx, hy, hz, height * (0.9 + 2.2 * (1.0 - burst)), -1, AIR_WHITE, burst, 32);
        EvoShared.puff(hx, hy, hz, height * (1.8 + 2.8 * (1.0 - burst)), LAVENDER, GALE, 0.45 * burst, 32);

        // The lifted streams show until revealTime 1.45 and the breeze fades in from 0.9, so both
        // draw during the overlap. mode must be set before each loop because stream reads it.
        if (revealTime < 1.45) {
            mode = M_LIFT;
            for (int k = 0; k < STREAMS; k++) {
                stream(k, 1.0);
            }
        }
        castOff(env);
        EvoShared.floorDisc(x, groundY + 0.02, z,
                radius * (1.2 + 4.5 * EvoShared.easeOut(revealTime / 0.8)), 48,
                AIR_WHITE, SKY, 0.55 * (1.0 - EvoShared.smooth(revealTime / 0.9)));
        EvoShared.floorDisc(x, groundY, z, radius * 1.6 + scale * 0.4, 40,
                SKY_PALE, GALE, 0.3 * (1.0 - EvoShared.smooth(revealTime / 2.6)) * env);
        // Breeze streams reuse the idle flow (any mode other than build or lift) with their own
        // weight formula.
        double breeze = EvoShared.smooth((revealTime - 0.9) / 0.5) * env;
        if (breeze > 0.003) {
            mode = M_BREEZE;
            for (int k = 0; k < BREEZE; k++) {
                stream(k, breeze);
            }
        }
        EvoShared.puff(hx, hy, hz, height * 0.7, LAVENDER, GALE,
                0.35 * (1.0 - EvoShared.smooth(t)), 24);
    }

    /** Motes cast off the body into the wind, each leaving from its own stream node. */
    private static void castOff(double gate) {
        // Skips the loop once env has faded the reveal out.
        if (gate <= 0.003) {
            return;
        }
        for (int i = 0; i < CAST; i++) {
            // Start times are staggered by a hash. Each mote fades in over 0.08 s and fades out
            // over the last 40% of its hashed life, with a 9 rad/s flicker.
            double delay = 0.05 + 0.5 * EvoShared.hash(id, 4050 + i);
            double t = revealTime - delay;
            if (t < 0.0) {
                continue;
            }
            double life = 1.6 + 0.8 * EvoShared.hash(id, 4200 + i);
            double a = (0.7 + 0.3 * Math.sin(EvoShared.fsec * 9.0 + i))
                    * EvoShared.smooth(t / 0.08) * (1.0 - EvoShared.smooth((t - 0.6 * life) / (0.4 * life))) * gate;
            if (a <= 0.003) {
                continue;
            }
            // Cycles through all 22 streams; the node is 2 plus at most 6.
            int s = i % STREAMS;
            int node = 2 + Math.min(6, (int) (7.0 * EvoShared.hash(id, 4000 + i)));
            hugNode(s, node, 0.0);
            double ax = targetX, ay = targetY, az = targetZ, hx = dirX, hz = dirZ;
            double reach = scale * (0.3 + 0.6 * EvoShared.hash(id, 4100 + i));
            double rise = scale * (1.4 + 1.2 * EvoShared.hash(id, 4150 + i));
            int c = dual && i % 4 == 0 ? st2Core
                    : i % 3 == 0 ? AIR_WHITE : i % 3 == 1 ? LAVENDER : SKY_PALE;
            EvoShared.Strand sp = EvoShared.strand(3);
            // Three points 0.05 s apart; width and alpha step down to zero at the tail.
            for (int j = 0; j < 3; j++) {
                double dt = Math.max(0.0, t - 0.05 * j);
                // Outward drift approaches reach / 2 exponentially. The rise rise * dt * (1 - 0.25
                // dt) peaks at dt = 2, where it equals rise.
                double d = reach * (1.0 - Math.exp(-2.0 * dt)) / 2.0;
                double evade = 0.08 * scale * Math.min(1.0, dt);
                sp.set(j, ax + hx * d + evade * Math.sin(EvoShared.fsec * 2.1 + i),
                        ay + rise * dt * (1.0 - 0.25 * dt),
                        az + hz * d + evade * Math.cos(EvoShared.fsec * 1.7 + i * 2.0),
                        j == 0 ? scale * 0.03 : j == 1 ? scale * 0.018 : 0.0,
                        c, j == 0 ? a : j == 1 ? 0.5 * a : 0.0);
            }
            EvoShared.soft(sp);
            EvoShared.puff(sp.p[0], scale * 0.035 * (0.8 + 0.4 * EvoShared.hash(id, 4250 + i)),
                    c, LAVENDER, a, 6);
        }
    }

    /** {@code lit} fades the whole stream in; at or below 0.003 it is skipped. */
    private static void stream(int k, double lit) {
        // Builds one strand: ten hull nodes, then eight plume nodes, then a lift offset in reveal,
        // then per-node weight and colour. It draws a soft coloured pass, then a hard white core
        // over it.
        if (lit <= 0.003) {
            return;
        }
        // Stream k's sector start, jittered by up to 0.6 of a sector. The other hashes set its
        // twist, curl side (a hash compared with 0.7), plume length, flow speed and phase.
        double base = Math.PI * 2.0 * (k + 0.6 * EvoShared.hash(id, 100 + k)) / (double) STREAMS;
        double dir = 0.22 * (EvoShared.hash(id, 150 + k) - 0.5);
        double lean = EvoShared.hash(id, 160 + k) < 0.7 ? 1.0 : -1.0;
        double style = 0.75 + 0.5 * EvoShared.hash(id, 170 + k);
        double hSpeed = 0.8 + 0.4 * EvoShared.hash(id, 180 + k);
        double off = EvoShared.hash(id, 190 + k);

        double flight;
        if (mode == M_BUILD) {
            // startTime fixes the frame clock at build start, so the first term matches idle's
            // 0.45 * hSpeed * fsec at that moment. After that the phase moves only through the
            // ramp and, past FREE_LIMIT, runs back at 3.2 per second.
            flight = off + 0.45 * hSpeed * startTime + hSpeed * EvoShared.ramp(freeTime, 0.7, 2.6)
                    - 3.2 * (time - freeTime);
        } else if (mode == M_LIFT) {
            // In the lift the flow speeds up with revealTime.
            flight = off + 2.4 * revealTime + 2.0 * revealTime * revealTime;
        } else {
            flight = off + 0.45 * hSpeed * EvoShared.fsec;
        }
        double peelTop = peel(base);

        // lower nodes hug the hull from the floor up to the peel height
        double drape = mode == M_BUILD ? 1.0 - implode : 1.0;
        double billow = mode == M_BUILD ? sway : 0.0;
        double liftOff = mode == M_LIFT ? 1.0 + 0.4 * EvoShared.smooth((revealTime - 0.1) / 0.8) : 1.0;
        // t = n / 17 is the position along the whole strand, while the heights are spaced by n / 9
        // from the floor to the peel height. The angle twists by dir across those heights.
        for (int n = 0; n < 10; n++) {
            double t = n / 17.0;
            double ny = EvoShared.lerp(bottomY, peelTop, n / 9.0);
            double ang = base + dir * n / 9.0;
            double off2 = scale * (0.045 + 0.035 * drape)
                    + 0.025 * scale * Math.sin(t * 9.0 - flight * 2.5) * drape
                    + 0.02 * scale * Math.sin(t * 31.0 + EvoShared.fsec * 17.0 + k) * billow;
            // The hull radius is floored at 12% of reach so streams never collapse onto the axis
            // where the hull is thin; liftOff pushes them out up to 1.4 times during the lift.
            double rho = (Math.max(hullAt(ang, ny), reach * 0.12) + off2) * liftOff;
            NX[n] = x + rho * Math.cos(ang);
            NY[n] = ny;
            NZ[n] = z + rho * Math.sin(ang);
        }

        double totalAngle;
        double totalLen;
        if (mode == M_BUILD) {
            // A beat gust sampled at t = 0.75 briefly lengthens the plume by 30% per unit of gust.
            double jolt = gust(0.75, false);
            totalAngle = Math.PI * (1.0 + 0.8 * growth) * (1.0 - 0.85 * reel);
            totalLen = scale * (0.3 + 0.6 * growth) * style * (1.0 + 0.3 * jolt) * (1.0 - 0.9 * reel);
        } else if (mode == M_LIFT) {
            totalAngle = Math.PI * (1.2 - 1.05 * EvoShared.smooth(revealTime / 0.6));
            totalLen = scale * (0.5 + 3.0 * EvoShared.easeOut(revealTime / 0.8)) * style;
        } else {
            totalAngle = Math.PI * 1.2;
            totalLen = scale * 0.45 * style;
        }
        // Horizontal direction of the curl, swinging 0.25 rad over time.
        double bend = base + dir + 0.25 * Math.sin(EvoShared.fsec * 1.3 + k);
        double hx = Math.cos(bend);
        double hz = Math.sin(bend);
        // Each of the 8 segments turns by totalAngle / 8 from a start 0.34 rad off vertical.
        // Segments shrink from 1.1875 to 0.75 of the mean length, so the plume totals about 0.97
        // of totalLen. With idle's 1.2π the plume curls past horizontal and down.
        for (int m = 1; m <= NODES - 10; m++) {
            double w = 0.34 + totalAngle * (m - 0.5) / (NODES - 10.0);
            double seg = totalLen / (NODES - 10.0) * (1.25 - 0.5 * m / (NODES - 10.0));
            double lat = Math.sin(w) * lean * seg;
            NX[9 + m] = NX[8 + m] + lat * hx;
            NY[9 + m] = NY[8 + m] + Math.cos(w) * seg;
            NZ[9 + m] = NZ[8 + m] + lat * hz;
        }

        double coreFrom = 0.0;
        double coreGate = 1.0;
        if (mode == M_LIFT) {
            // In the lift the whole strand rises by up to 2.2 scale, the root by 0.4 of that and
            // the tip by all of it. coreFrom erases the strand from the root up to t = 0.9, and
            // coreGate fades the lift in and out.
            double c = 2.2 * scale * sq(EvoShared.smooth((revealTime - 0.1) / 1.0));
            for (int n = 0; n < NODES; n++) {
                NY[n] += c * (0.4 + 0.6 * n / 17.0);
            }
            coreFrom = 0.9 * EvoShared.smooth((revealTime - 0.15) / 0.7);
            coreGate = EvoShared.smooth(revealTime / 0.06) * (1.0 - EvoShared.smooth((revealTime - 0.5) / 0.9));
        }

        // Streams seen side-on from the camera get weight 1.0 and those in front or behind 0.45;
        // implode removes the difference.
        double facing = 0.45 + 0.55 * Math.abs(Math.sin(base - camAngle));
        double sourceFade = EvoShared.lerp(facing, 1.0, mode == M_BUILD ? implode : 0.0);
        double cover = mode == M_BUILD ? buildProgress : mode == M_LIFT ? 1.0 : 0.0;
        boolean mixed = dual && k % 4 == 1;
        EvoShared.Strand sp = EvoShared.strand(NODES);
        for (int n = 0; n < NODES; n++) {
            double t = n / 17.0;
            // Narrow bright runs, 2.2 sine cycles along the strand, moving with flight; the 2.5
            // power sharpens the peaks.
            double runs = Math.pow(Math.max(0.0, Math.sin(Math.PI * 2.0 * (t * 2.2 - flight))), 2.5);
            // The hull nodes (n < 10) also take the late downward gusts.
            double gust = gust(t, n < NODES - 8);
            // Tapers the ends: fades in over the first 6% of the strand and out over the last 16%.
            double end = EvoShared.smooth(t / 0.06) * (1.0 - EvoShared.smooth((t - 0.84) / 0.16));
            double w;
            if (mode == M_BUILD) {
                w = sourceFade * lit * end * Math.min(1.0,
                        0.18 + 0.2 * buildProgress + (0.3 + 0.25 * buildProgress) * runs
                                + 0.85 * gust + 0.5 * implode);
            } else if (mode == M_LIFT) {
                w = lit * end * coreGate * EvoShared.smooth((t - coreFrom) / 0.08)
                        * Math.min(1.0, 0.5 + 0.4 * runs + 0.8 * gust);
            } else if (mode == M_BREEZE) {
                w = sourceFade * lit * end * (0.2 + 0.2 * runs);
            } else {
                w = sourceFade * lit * end * (0.14 + 0.16 * runs + 0.06 * breath);
            }

            int c;
            if (mode == M_LIFT) {
                c = t < 0.5 ? EvoShared.mix(AIR_WHITE, LAVENDER, t / 0.5)
                        : EvoShared.mix(LAVENDER, SKY, (t - 0.5) / 0.5);
                c = EvoShared.mix(c, AIR_WHITE, gust);
            } else {
                c = EvoShared.mix(EvoShared.mix(EvoShared.mix(GALE, LAVENDER, 0.4 + 0.6 * t),
                        SKY, 0.35 * skyAmount * t), AIR_WHITE, gust + implode);
            }
            if (mixed) {
                c = EvoShared.mix(c, st2Core, 0.45);
            }
            // The coloured sheen is widest mid-strand, widens with cover and gusts, and uses 0.55
            // of the weight as alpha; the core width and alpha are kept for the second pass.
            sp.set(n, NX[n], NY[n], NZ[n], scale * (0.07 + 0.05 * cover)
                            * (0.6 + 0.4 * Math.sin(Math.PI * t)) * (1.0 + 0.5 * gust),
                    c, 0.55 * w);
            CORE_W[n] = scale * 0.018 * (1.0 + 0.6 * gust);
            CORE_A[n] = 0.9 * w * (0.25 + 0.75 * Math.max(Math.pow(runs, 1.5), Math.min(1.0, gust)));
        }
        EvoShared.soft(sp);
        // The core pass reuses the same strand positions, so it stays on the sheen.
        for (int n = 0; n < NODES; n++) {
            sp.look(n, CORE_W[n], AIR_WHITE, CORE_A[n]);
        }
        EvoShared.hard(sp); // white core traced over the coloured sheen
    }

    /**
     * Bright gusts climbing the streams: on the recent beats while building
     * (plus late pulses on the hull-hugging nodes), and at the fixed
     * {@code BELLS} times during the lift.
     */
    private static double gust(double t, boolean wing) {
        // Sums overlapping pulses, so the result can exceed 1, and callers clamp where needed.
        if (mode == M_BUILD) {
            double g = 0.0;
            for (int k = Math.max(0, beatCount - 1); k <= Math.min(9, beatCount); k++) {
                double since = time - EvoShared.BEAT_T[k];
                // Beats 0–5 also send an echo at half strength 0.17 s later.
                g += (k == 0 ? 1.4 : 1.0) * climb(t, since)
                        + (k <= 5 ? 0.5 * climb(t, since - 0.17) : 0.0);
            }
            if (wing) {
                for (int k = 10; k <= 12; k++) {
                    double since = time - EvoShared.BEAT_T[k];
                    if (since < 0.0 || since > 0.4) {
                        continue;
                    }
                    // Late pulses on beats 10–12 run downward. A pulse starts at t = 0.53, about
                    // node 9, reaches the root at 0.25 s and ends by 0.4 s.
                    double reach = 0.53 * (1.0 - since / 0.25);
                    g += 1.2 * Math.exp(-sq((t - reach) / 0.1)) * EvoShared.smooth(since / 0.04)
                            * (1.0 - EvoShared.smooth(since / 0.4));
                }
            }
            return g;
        }
        if (mode == M_LIFT) {
            double g = 0.0;
            for (double bt : BELLS) {
                g += climb(t, revealTime - bt);
            }
            return 1.2 * g;
        }
        return 0.0;
    }

    private static double climb(double t, double since) {
        if (since < 0.0) {
            return 0.0;
        }
        // A Gaussian bump of width 0.1 in t centred at since / 0.4, so it climbs the whole strand
        // in 0.4 s. It fades in over 0.04 s and out by 0.6 s, and it is zero before it starts.
        double front = since / 0.4;
        return Math.exp(-sq((t - front) / 0.1)) * EvoShared.smooth(since / 0.04)
                * (1.0 - EvoShared.smooth(since / 0.6));
    }

    private static void hugNode(int s, int node, double implodeGate) {
        // Repeats stream's base, twist, peel height and hull offset for one of nodes 0–9, without
        // the flow wobble or the lift offset, so the target sits on that stream's path. Keep it in
        // step with stream's formulas.
        double base = Math.PI * 2.0 * (s + 0.6 * EvoShared.hash(id, 100 + s)) / (double) STREAMS;
        double ang = base + 0.22 * (EvoShared.hash(id, 150 + s) - 0.5) * node / 9.0;
        double ny = EvoShared.lerp(bottomY, peel(base), node / 9.0);
        double rho = Math.max(hullAt(ang, ny), reach * 0.12)
                + scale * (0.045 + 0.035 * (1.0 - implodeGate));
        dirX = Math.cos(ang);
        dirZ = Math.sin(ang);
        targetX = x + rho * dirX;
        targetY = ny;
        targetZ = z + rho * dirZ;
    }

    private static void measure(EvoCtx c) {
        id = c.id;
        height = c.h;
        // radius is at least 30% of height, and a given reach is clamped to between radius and 3
        // times radius. For example, h = 2, w = 1 and no reach gives radius 0.6, reach 0.6 and
        // scale max(2, 0.84) = 2.
        radius = Math.max(c.w * 0.5, height * 0.3);
        reach = c.reach > 0.0
                ? Math.max(radius, Math.min(c.reach, radius * 3.0)) : radius;
        scale = Math.max(height, reach * 1.4);
        x = c.at.x;
        z = c.at.z;
        atY = c.at.y;
        groundY = atY + 0.03;
        centerY = atY + 0.5 * height;
        // Head point: 55% of the height up, moved toward the camera by up to radius.
        toward(x, atY + 0.55 * height, z, radius);
        headX = targetX;
        headY = targetY;
        headZ = targetZ;
        // Horizontal angle to the camera, compared with each stream's base angle to set its
        // facing.
        camAngle = Math.atan2(EvoShared.cam.z - z, EvoShared.cam.x - x);
        dual = c.dual;
        st2Core = c.st2.core();
        st2Accent = c.st2.accent();
        // Rebuilt on every frame.
        hull(BodyVolume.body(c.id), BodyVolume.top(c.id));
    }

    private static void calm() {
        buildProgress = 0.0;
        implode = 0.0;
        skyAmount = 0.0;
        sway = 0.0;
        // Same breath formula as build.
        breath = 0.5 + 0.5 * Math.sin(3.0 * EvoShared.fsec);
    }

    private static void hull(BodyVolume.Shape body, double reportedTop) {
        bottomY = atY + 0.03;
        // A NaN top falls back to the body height; otherwise the top is clamped to between 0.6 and
        // 1.6 heights above atY.
        double top = Double.isNaN(reportedTop) ? atY + height
                : EvoShared.clamp(reportedTop, atY + 0.6 * height, atY + 1.6 * height);
        // The floor on levelStep keeps hullAt from dividing by zero.
        levelStep = Math.max(1.0E-4, (top - bottomY) / (LEVELS - 1.0));
        double maxRad = 0.0;
        for (int l = 0; l < LEVELS; l++) {
            double py = bottomY + levelStep * l;
            double bound = ringRadius(py);
            double ceil = 1.8 * Math.max(bound, reach * 0.4);
            for (int a = 0; a < AZIMUTHS; a++) {
                double r = bound;
                if (body != null) {
                    // A ray from the axis at each azimuth. Hits are capped at 1.8 times the larger
                    // of the ring radius and 0.4 of reach, and a non-positive hit counts as 0.
                    double hit = body.extent(x, py, z, COS[a], 0.0, SIN[a], null);
                    r = hit > 0.0 ? Math.min(hit, ceil) : 0.0;
                }
                HULL[l * AZIMUTHS + a] = r;
                maxRad = Math.max(maxRad, r);
            }
        }
        // body gave no usable extent: fall back to the ellipsoid rings
        if (body != null && !(maxRad >= reach * 0.05)) {
            for (int l = 0; l < LEVELS; l++) {
                double bound = ringRadius(bottomY + levelStep * l);
                for (int a = 0; a < AZIMUTHS; a++) {
                    HULL[l * AZIMUTHS + a] = bound;
                }
            }
        } else if (body != null) {
            // Each cell takes the largest of itself and its two azimuth neighbours, closing
            // one-cell gaps.
            for (int l = 0; l < LEVELS; l++) {
                for (int a = 0; a < AZIMUTHS; a++) {
                    int o = l * AZIMUTHS + a;
                    TMP[o] = Math.max(HULL[o], Math.max(HULL[l * AZIMUTHS + (a + AZIMUTHS - 1) % AZIMUTHS],
                            HULL[l * AZIMUTHS + (a + 1) % AZIMUTHS]));
                }
            }
            System.arraycopy(TMP, 0, HULL, 0, HULL.length);
        }
        // Two circular 1-2-1 blurs across azimuth, then one vertical pass that repeats the end
        // levels at the top and bottom.
        for (int i = 0; i < 2; i++) {
            for (int l = 0; l < LEVELS; l++) {
                for (int a = 0; a < AZIMUTHS; a++) {
                    int o = l * AZIMUTHS + a;
                    TMP[o] = 0.25 * HULL[l * AZIMUTHS + (a + AZIMUTHS - 1) % AZIMUTHS]
                            + 0.5 * HULL[o] + 0.25 * HULL[l * AZIMUTHS + (a + 1) % AZIMUTHS];
                }
            }
            System.arraycopy(TMP, 0, HULL, 0, HULL.length);
        }
        for (int l = 0; l < LEVELS; l++) {
            int below = Math.max(0, l - 1) * AZIMUTHS;
            int here = l * AZIMUTHS;
            int above = Math.min(LEVELS - 1, l + 1) * AZIMUTHS;
            for (int a = 0; a < AZIMUTHS; a++) {
                TMP[here + a] = 0.25 * HULL[below + a] + 0.5 * HULL[here + a] + 0.25 * HULL[above + a];
            }
        }
        System.arraycopy(TMP, 0, HULL, 0, HULL.length);
    }

    private static double ringRadius(double py) {
        // An ellipse centred at half height, with a vertical semi-axis of 0.55 height and a
        // horizontal one of reach, and zero beyond it. For example, at atY, f = -0.909 and the
        // radius is 0.417 of reach.
        double f = (py - atY - 0.5 * height) / (0.55 * height);
        return reach * Math.sqrt(Math.max(0.0, 1.0 - f * f));
    }

    private static double hullAt(double ang, double py) {
        // Wraps the angle into [0, AZIMUTHS); the min guards against rounding up to 24.
        double af = ang / (Math.PI * 2.0) * AZIMUTHS;
        af -= Math.floor(af / AZIMUTHS) * AZIMUTHS;
        int a0 = Math.min(AZIMUTHS - 1, (int) af);
        double ta = af - a0;
        int a1 = (a0 + 1) % AZIMUTHS;
        // Heights outside the table use its end levels. l0 stops at LEVELS - 2 so that o1 stays in
        // range, with tl reaching 1 at the top.
        double lf = EvoShared.clamp((py - bottomY) / levelStep, 0.0, LEVELS - 1.0);
        int l0 = Math.min(LEVELS - 2, (int) lf);
        double tl = lf - l0;
        int o0 = l0 * AZIMUTHS;
        int o1 = o0 + AZIMUTHS;
        return EvoShared.lerp(
                EvoShared.lerp(HULL[o0 + a0], HULL[o0 + a1], ta),
                EvoShared.lerp(HULL[o1 + a0], HULL[o1 + a1], ta),
                tl);
    }

    /** Where the wind peels a plume off direction {@code ang}: the highest silhouette point. */
    private static double peel(double ang) {
        // Scans down from the top and returns a point half a level above the first level wider
        // than 6% of reach (for the top level, half a step above it). With no such level it
        // returns the body centre.
        for (int l = LEVELS - 1; l >= 0; l--) {
            double py = bottomY + levelStep * l;
            if (hullAt(ang, py) > reach * 0.06) {
                return bottomY + levelStep * (l + 0.5);
            }
        }
        return centerY;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** Point moved from (px, py, pz) toward the camera by at most {@code maxDist}, and at most half the way. */
    private static void toward(double px, double py, double pz, double maxDist) {
        double dx = EvoShared.cam.x - px;
        double dy = EvoShared.cam.y - py;
        double dz = EvoShared.cam.z - pz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // With the camera within 1.0E-4 the point stays put. For example, maxDist 0.6 moves 0.6
        // toward a camera 10 away, but only 0.5 toward one 1 away.
        if (d < 1.0E-4) {
            targetX = px;
            targetY = py;
            targetZ = pz;
            return;
        }
        double t = Math.min(maxDist, d * 0.5) / d;
        targetX = px + dx * t;
        targetY = py + dy * t;
        targetZ = pz + dz * t;
    }
}
