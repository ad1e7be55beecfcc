package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Chatter: a strip of quantized voltage tape is written out in front of the
 * user's mouth, flies to the target's head and winds into a ring around it.
 * Along the way blocks of the tape corrupt: repeated, reversed or dropped.
 * The wrap strikes the target, then the ring stutters apart into fragments.
 */
final class ChatterFx extends AbstractMoveFx {

    private static final int TAPE_GREEN = 0xFF7CFF9B, TAPE_DEEP = 0xFF1F8F52;
    private static final int GLITCH     = 0xFFFF4FD8, GLITCH_DEEP = 0xFF8E1C74;
    private static final int DROPOUT    = 0xFF07070E, FILM_DARK = 0xFF0C2A18;
    private static final int WHITE      = 0xFFFFFFFF;

    /** Length the beats below are authored against, stretched to {@link #duration}. */
    private static final int NOMINAL_TICKS = 52;
    private static final int RECORD_END = 16;     // tape finished writing
    private static final int FLIGHT_END = 28;     // tape reaches the head
    private static final int WRAP_END   = 38;     // wrap complete
    private static final int SAMPLES    = 48;
    private static final int PER_BLOCK  = 6;
    private static final int BLOCKS     = SAMPLES / PER_BLOCK;
    private static final int BAR_EVERY  = 1;
    private static final int BAR_SIDES  = 6;      // hexprism voltage bars
    private static final int FRAGMENTS  = 5;
    private static final int STUTTER_PERIOD = 2;  // ticks between dissolve hits
    private static final int STUTTER_REPEATS = 3; // dissolve hits before done
    private static final double STEPS = 6.0;

    private static final int MAX_FAILURES = 4;

    private static final int SPROCKET_SIDES = 6;

    // block modes: clean tape, repeat an earlier block, play its own block backwards, drop it
    private static final int CLEAN = 0, REPEAT = 1, REVERSE = 2, DROP = 3;

    private static final float WRAP_POWER = 1.3f;

    /** Camera shake when the tape wraps the target. */
    private static final float WRAP_TRAUMA = 0.7f;

    // --- per-block corruption: mode, the block it reuses (REPEAT), the tick it failed ---
    private final int[] mode = new int[BLOCKS];
    private final int[] copyFrom = new int[BLOCKS];
    private final int[] failedAt = new int[BLOCKS];

    // --- stretched beats ---
    private final int recordEnd = beat(RECORD_END);
    /**
     * Flight gets at least 6 ticks and the wrap at least 4 more, so short durations still leave
     * room for corruption and the strike. Without these floors the beats could coincide and phases
     * would be skipped.
     */
    private final int flightEnd = Math.max(recordEnd + 6, beat(FLIGHT_END));
    private final int wrapEnd = Math.max(flightEnd + 4, beat(WRAP_END));

    // --- geometry ---
    private final double stripLen;      // length of the slack tape belt
    private final double amp;           // voltage excursion, metres
    private final double ringRadius;    // radius of the winding orbit

    private float wrapFlash;
    private boolean wrapped;     // the wrap strike already fired
    private int failures;

    ChatterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Tape length, amplitude and ring size scale with the target's box but have floors, so
        // small targets still get a readable effect. For a 1.0 m box, reach is 1.2, the strip is
        // 3.0 m, amp 0.9 and the ring 1.02.
        double reach = Math.max(1.2, targetBox.getSize());
        stripLen = Math.max(3.0, reach * 2.4);
        amp = stripLen * 0.30;
        ringRadius = Math.max(0.7, reach * 0.85);
        // -1 marks a block that never failed, so heat contributes no glow until it does.
        for (int b = 0; b < BLOCKS; b++) failedAt[b] = -1;
    }

    /** A beat of the 52-tick plan, stretched to the authored {@link #duration}. */
    private int beat(int ticks) {
        // Integer beats scale by duration/52 and round, floored at 1 so no phase collapses to tick
        // 0. With a duration of 104, RECORD_END 16 becomes 32; with a duration of 26 it becomes 8.
        return Math.max(1, Math.round(ticks * duration / (float) NOMINAL_TICKS));
    }

    /** The uncorrupted voltage trace, quantized into steps. */
    private static double clean(int i) {
        int k = Math.max(0, Math.min(SAMPLES - 1, i));
        double v = Math.sin(k * 0.55) * 0.68 + Math.sin(k * 1.31 + 0.7) * 0.28;
        return Math.round(v * STEPS) / STEPS;
    }

    /** Sample value including this block's corruption. */
    private double sample(int i) {
        // i is clamped into a valid block, so out-of-range indices (for example i+1 at the strip
        // end) read the last block instead of overrunning mode.
        int b = Math.max(0, Math.min(BLOCKS - 1, i / PER_BLOCK));
        int within = i % PER_BLOCK;
        int start = b * PER_BLOCK;
        return switch (mode[b]) {
            // REPEAT recurses through sample, so a copied block shows its source's current
            // corruption. It terminates because copyFrom[b] is always below b, and block 0 is
            // never corrupted, so it always stays clean.
            case REPEAT  -> sample(copyFrom[b] * PER_BLOCK + within);   // parrot the block
            case REVERSE -> clean(start + (PER_BLOCK - 1 - within));    // read it backwards
            case DROP    -> 0.0;                                        // a hole in the tape
            default      -> clean(i);
        };
    }

    private int blockColor(int b) { return mode[b] == CLEAN ? TAPE_GREEN : GLITCH; }
    private int blockUnder(int b) { return mode[b] == CLEAN ? TAPE_DEEP : GLITCH_DEEP; }

    /** Centre of the tape: held in front of the mouth while recording, then flown to the head. */
    private Vec3 origin(float t) {
        Vec3 stood = mouth().add(dir.scale(Math.max(0.9, stripLen * 0.45)));  // its coil spills out the mouth
        float p = Math.max(0f, Math.min(1f, (t - recordEnd) / (float) Math.max(1, flightEnd - recordEnd)));
        return stood.add(headPoint().subtract(stood).scale(p));
    }

    /**
     * Centre of the wrap orbit: near the top of the target, pulled slightly
     * back along the aim.
     */
    private Vec3 headPoint() {
        Vec3 crown = new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.20, targetCenter.z);
        return crown.subtract(dir.scale(Math.max(0.25, targetBox.getSize() * 0.15)));
    }

    /** 0→1 over the wrap beats. Smooth so it threads around the target, never jerks. */
    private float wrapK(float t) {
        // The denominator reserves the last 4 ticks of the wrap, so the orbit is fully closed
        // before wrapEnd. The max(1, …) guards the case where wrapEnd - flightEnd is only 4, which
        // would otherwise divide by zero or a negative span.
        float k = Math.max(0f, Math.min(1f, (t - flightEnd) / (float) Math.max(1, wrapEnd - flightEnd - 4)));
        // This is smoothstep (3k² − 2k³), which has zero slope at both ends. It keeps the tape
        // from jerking as it starts and finishes winding.
        return k * k * (3f - 2f * k);
    }

    /** Slack-tape position at tick t: the taut belt blended toward the winding orbit. */
    private Vec3 base(int i, Vec3 o, Vec3 head, float t) {
        // Samples spread evenly from -stripLen/2 to +stripLen/2 across the aim. With stripLen 3,
        // sample 0 sits at -1.5 m and sample 47 at +1.5 m.
        double x = (i / (double) (SAMPLES - 1) - 0.5) * stripLen;
        Vec3 flat = o.add(aroundAim(0).scale(x));
        float w = wrapK(t);
        if (w <= 0f) return flat;
        // the orbit: a ring around the target's head with a small vertical wave
        double a = (i / (double) SAMPLES) * Math.PI * 2.0 + t * 0.10;  // progress down the strip winds it
        Vec3 ring = head.add(aroundAim(0).scale(Math.cos(a) * ringRadius))
                .add(dir.scale(Math.sin(a) * ringRadius))
                .add(0, Math.sin(a * 2.0) * ringRadius * 0.12, 0);
        return flat.add(ring.subtract(flat).scale(w));
    }

    /** Axis the sample sign rides on: across the aim when straight, radially outward on the wrap. */
    private Vec3 upAxis(int i, Vec3 o, Vec3 head, float t) {
        float w = wrapK(t);
        Vec3 up = aroundAim(Math.PI / 2);
        if (w <= 0f) return up;
        // Near the orbit centre this offset can vanish, so a zero-length vector falls back to the
        // straight up axis rather than normalizing to NaN.
        Vec3 out = base(i, o, head, t).subtract(head);  // ≈ radially out from the orbit centre
        Vec3 radial = out.lengthSqr() < 1e-6 ? up : out.normalize();
        return up.scale(1f - w).add(radial.scale(w)).normalize();
    }

    /** Slack-tape sample position: base along the belt lifted on its voltage. */
    private Vec3 trace(int i, Vec3 o, Vec3 head, float t) {
        double v = sample(i) * amp * fragmentGain(i, t);     // signed voltage, faded as it snaps
        return base(i, o, head, t).add(upAxis(i, o, head, t).scale(v)).add(fragmentOffset(i, t));
    }

    /** How far a tape fragment has been thrown outward since the wrap completed. */
    private Vec3 fragmentOffset(int i, float t) {
        if (t < wrapEnd) return Vec3.ZERO;
        // The 48 samples split into 5 fragments of roughly 9–10 samples each. For example, sample
        // 20 maps to fragment 20*5/48 = 2.
        int f = i * FRAGMENTS / SAMPLES;
        float since = t - wrapEnd;
        int cycle = (int) (since / STUTTER_PERIOD);
        // After three 2-tick stutters (6 ticks past wrapEnd), the fragments ease out over 6 more
        // ticks. They then hold at 0.85 ringRadius instead of snapping back.
        if (cycle >= STUTTER_REPEATS) {
            // final throw: the fragments fly further out and stay out
            float run = since - STUTTER_PERIOD * STUTTER_REPEATS;
            return outward(f).scale(ringRadius * 0.55 * Math.min(1.0, run / 6.0) + ringRadius * 0.30);
        }
        float within = (since % STUTTER_PERIOD) / (float) STUTTER_PERIOD;
        // thrown out and snapped back each cycle
        return outward(f).scale(ringRadius * 0.55 * within);
    }

    /** Tape amplitude while it stutters apart: full before, weaker with each stutter. */
    private float fragmentGain(int i, float t) {
        if (t < wrapEnd) return 1f;
        float since = t - wrapEnd;
        int cycle = (int) (since / STUTTER_PERIOD);
        // The gain drops 0.28 per stutter cycle: 1, 0.72, 0.44, then 0.16, clamped at 0.
        // Amplitudes and dropout alpha fade with it.
        return Math.max(0f, 1f - cycle * 0.28f);
    }

    /** The fragment's own throw direction, fixed per fragment. */
    private Vec3 outward(int f) {
        double a = f * (Math.PI * 2.0 / FRAGMENTS) + 0.4;
        return aroundAim(0).scale(Math.cos(a)).add(aroundAim(Math.PI / 2).scale(Math.sin(a)));
    }

    @Override
    protected void onTick() {
        wrapFlash *= 0.86f;

        if (age == 1) {
            sound(mouth(), SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.8f, 1.35f);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 1.8f);
            channelSelf(recordEnd);
        }
        // phase 1: the tape is written out in front of the user
        if (age <= recordEnd) {
            gatherSelf(0.45f);
            if (age % 3 == 0) {
                float k = age / (float) recordEnd;
                sound(origin(age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.32f, 1.0f + k * 0.55f);
            }
            return;
        }
        if (age == recordEnd + 1) {
            thrustSelf(0f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.85f, 1.15f);
            sound(mouth(), SoundEvents.PHANTOM_FLAP, 0.55f, 1.45f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.5f, 1.9f);
        }

        // the flight: every couple of ticks another block turns to noise
        if (age > recordEnd && age <= flightEnd && age % 2 == 0) corruptOne();

        // the tape reaches the head: strike, shake and a burst of motes
        if (age >= flightEnd && !wrapped) {
            wrapped = true;
            wrapFlash = 1f;
            strikeTarget(1.3f, React.WOOZY);
            traumaNear(WRAP_TRAUMA, 30);
            Vec3 at = headPoint();
            sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f, 0.85f);
            sound(at, SoundEvents.GLASS_BREAK, 0.8f, 1.3f);
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.7f, 1.5f);
            for (int i = 0; i < 16; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(at.add(out.scale(ringRadius * 0.8)), out.scale(0.08 + rnd.nextDouble() * 0.12),
                        12 + rnd.nextInt(8), (float) (ringRadius * 0.08),
                        rnd.nextBoolean() ? GLITCH : TAPE_GREEN, WHITE, 0.01f, 0.95f);
            }
        }
        if (age > flightEnd && age < wrapEnd) {
            pressTarget(0.3f);
            if (age % 3 == 0) {                                // it keeps corrupting while wrapped
                corruptOne();
                sound(headPoint(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.6f + rnd.nextFloat() * 1.3f);
            }
        }
        if (age == wrapEnd) {
            sound(headPoint(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.7f, 1.6f);
            sound(headPoint(), SoundEvents.GLASS_HIT, 0.5f, 1.7f);
        }
        // after the wrap: the stutter, one quieter hit per cycle
        if (age > wrapEnd) {
            int since = age - wrapEnd;
            // Only ticks 2, 4 and 6 past wrapEnd sound. The volume steps 0.33, 0.21, 0.09, and the
            // last is clamped up to 0.12.
            if (since % STUTTER_PERIOD == 0 && (since / STUTTER_PERIOD) < STUTTER_REPEATS) {
                float quiet = 0.45f - (since / STUTTER_PERIOD) * 0.12f;
                sound(headPoint(), SoundEvents.NOTE_BLOCK_BIT.value(), Math.max(0.12f, quiet), 1.75f);
                sound(headPoint(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.25f, 1.9f);
            }
        }
    }

    private void corruptOne() {
        if (failures >= MAX_FAILURES) return;
        // Block 0 is excluded so it stays CLEAN. It is the anchor that REPEAT chains fall back to.
        int b = 1 + rnd.nextInt(BLOCKS - 1);
        if (mode[b] != CLEAN) {
            // If the random pick is already corrupt, the lowest clean block is taken instead. If
            // none is left, the call does nothing and the failure count does not advance.
            for (int i = 1; i < BLOCKS; i++) {
                if (mode[i] == CLEAN) { b = i; break; }
            }
            if (mode[b] != CLEAN) return;
        }
        // The first three failures are fixed to REPEAT, REVERSE and DROP in turn, so every run
        // shows each kind. After that the mode is random among 1..3. MAX_FAILURES caps the total
        // at 4.
        mode[b] = failures == 0 ? REPEAT : failures == 1 ? REVERSE
                : failures == 2 ? DROP : 1 + rnd.nextInt(3);
        // The source skips back over dropped blocks so a repeat never copies silence. It stops at
        // block 0, which is always clean.
        int src = b - 1;
        while (src > 0 && mode[src] == DROP) src--;
        copyFrom[b] = Math.max(0, src);
        failedAt[b] = age;
        failures++;
        Vec3 at = base(b * PER_BLOCK + PER_BLOCK / 2, origin(age), headPoint(), age);
        if (mode[b] == DROP) {
            // a hole in the tape: a low thump at the position
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f, 0.6f);
        } else {
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.38f, 0.55f + rnd.nextFloat() * 1.4f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 o = origin(t);
        Vec3 head = headPoint();
        int revealed = written(t);
        renderRail(buffer, cam, o, head, t, revealed);
        renderBars(buffer, cam, o, head, t, revealed);
        renderTrace(buffer, cam, camLeft, camUp, o, head, t, revealed);
    }

    /** How much tape has been written so far — a short trail at launch, all of it once recording ends. */
    private int written(float t) {
        // At least 2 samples are shown so there is always a segment to draw. At t = recordEnd/2,
        // 24 of the 48 samples are out.
        return t <= recordEnd
                ? Math.max(2, Math.round(SAMPLES * (t / recordEnd)))
                : SAMPLES;
    }

    /** The magnetic track the voltage bars ride on, dimmed once the orbit takes hold. */
    private void renderRail(VertexConsumer buffer, Vec3 cam, Vec3 o, Vec3 head, float t, int revealed) {
        // The rail is fully gone once the wrap passes 60%. Before that, dim falls linearly from 1
        // to 0.
        if (wrapK(t) > 0.6f) return;
        float dim = 1f - wrapK(t) / 0.6f;
        for (int b = 0; b < BLOCKS; b++) {
            int from = b * PER_BLOCK;
            int to = Math.min(revealed - 1, from + PER_BLOCK - 1);
            // A block with fewer than two revealed samples is skipped, since a cylinder needs two
            // distinct ends.
            if (to <= from) continue;
            FxGeometry.cylinder(buffer, cam,
                    base(from, o, head, t), base(to, o, head, t),
                    (float) (amp * 0.1), (float) (amp * 0.1),
                    SPROCKET_SIDES, blockUnder(b), blockUnder(b), 0.50f * dim * fade, 0.50f * dim * fade);
        }
    }

    /** Slim voltage bars lifted off the tape, whitening while their block runs hot. */
    private void renderBars(VertexConsumer buffer, Vec3 cam, Vec3 o, Vec3 head, float t, int revealed) {
        for (int i = 0; i < revealed; i++) {
            int b = i / PER_BLOCK;
            if (mode[b] == DROP) continue;
            Vec3 a = base(i, o, head, t);
            Vec3 c = trace(i, o, head, t);
            float hot = heat(b, t);
            int color = FxGeometry.lerpColor(blockColor(b), WHITE, hot);
            FxGeometry.cylinder(buffer, cam,
                    a, c, (float) (amp * 0.16), (float) (amp * 0.09),
                    BAR_SIDES, blockUnder(b), color, 0.55f * fade, 0.85f * fade);
        }
    }

    /** The bright magnetic-field trace; it threads the orbit during the wrap. */
    private void renderTrace(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             Vec3 o, Vec3 head, float t, int revealed) {
        Vec3 thick = dir.scale(amp * 0.25);
        for (int b = 0; b < BLOCKS; b++) {
            if (mode[b] == DROP) continue;
            int from = b * PER_BLOCK;
            // overlap one sample into the next block so the trace never gaps
            int to = Math.min(Math.min(revealed - 1, SAMPLES - 1),
                    from + PER_BLOCK - 1 + (b + 1 < BLOCKS && mode[b + 1] != DROP ? 1 : 0));
            if (to - from < 1) continue;
            // Each sample gives two points, one at its own base and one at the next base at the
            // same height, so the trace reads as stepped. The last sample adds one point, giving
            // 2*(to-from)+1 in total.
            Vec3[] pts = new Vec3[(to - from) * 2 + 1];
            int n = 0;
            for (int i = from; i <= to; i++) {
                double v = sample(i) * amp * fragmentGain(i, t);
                Vec3 up = upAxis(i, o, head, t);
                pts[n++] = base(i, o, head, t).add(up.scale(v)).add(fragmentOffset(i, t));
                if (i < to) pts[n++] = base(i + 1, o, head, t).add(up.scale(v)).add(fragmentOffset(i + 1, t));
            }
            float hot = heat(b, t);
            int color = FxGeometry.lerpColor(blockColor(b), WHITE, hot);
            float a = (0.75f + 0.25f * hot) * fade * fragmentGain(from, t);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (amp * 1.0), (float) (amp * 1.0), blockUnder(b), blockUnder(b), 0.22f * a, 0.22f * a);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (amp * 0.4), (float) (amp * 0.4), color, color, a, a);
            Vec3[] off = new Vec3[pts.length];
            for (int i = 0; i < pts.length; i++) off[i] = pts[i].add(thick);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, off,
                    (float) (amp * 0.4), (float) (amp * 0.4), color, color, 0.5f * a, 0.5f * a);
        }
    }

    /** How hot a block still runs — its own corruption, plus the wrap flash. */
    private float heat(int b, float t) {
        // A freshly corrupted block glows white and cools linearly over 5 ticks. The wrap flash,
        // which decays by 0.86 per tick, can hold every block hot at once.
        float own = failedAt[b] < 0 ? 0f : Math.max(0f, 1f - (t - failedAt[b]) / 5f);
        return Math.max(own, wrapFlash);
    }

    // --- the dark film strip and dropouts -------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 o = origin(t);
        Vec3 head = headPoint();
        int revealed = written(t);
        renderFilm(fog, cam, o, head, t, revealed);
        renderDropouts(fog, cam, o, head, t);
    }

    /**
     * The film the trace was laid on, swallowed by the fog — a dark strip
     * spanning either side of the slack (or wrapped) tape, with sprocket
     * marks along both edges.
     */
    private void renderFilm(VertexConsumer fog, Vec3 cam, Vec3 o, Vec3 head, float t, int revealed) {
        float alpha = 0.55f * fade;
        float edge = (float) (amp * 1.15);   // half-width either side of the trace
        // each point carries its own side axis, so the strip hugs the orbit curve
        for (int i = 0; i + 1 < revealed; i++) {
            Vec3 a = base(i, o, head, t);
            Vec3 c = base(i + 1, o, head, t);
            Vec3 ua = upAxis(i, o, head, t).scale(edge);
            Vec3 uc = upAxis(i + 1, o, head, t).scale(edge);
            Vec3 a0 = a.subtract(ua), a1 = a.add(ua), c0 = c.subtract(uc), c1 = c.add(uc);
            FxGeometry.quadFace(fog, cam, a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, c1.x, c1.y, c1.z,
                    c0.x, c0.y, c0.z, FILM_DARK, alpha);
        }
        // sprocket marks at the start of each written block, top and bottom edge
        for (int b = 0; b < BLOCKS; b++) {
            int i = b * PER_BLOCK;
            // Blocks are laid out in order, so the first unwritten block ends the loop.
            if (i >= revealed) break;
            Vec3 at = base(i, o, head, t);
            Vec3 up = upAxis(i, o, head, t);
            Vec3 run = dir.scale(amp * 0.22);
            float bite = (float) (amp * 0.18);
            Vec3 top = at.add(up.scale(edge)), bottom = at.subtract(up.scale(edge));
            FxGeometry.cylinder(fog, cam, top.subtract(run), top.add(run), bite, bite,
                    6, DROPOUT, DROPOUT, 0.75f * fade, 0.75f * fade);
            FxGeometry.cylinder(fog, cam, bottom.subtract(run), bottom.add(run), bite, bite,
                    6, DROPOUT, DROPOUT, 0.75f * fade, 0.75f * fade);
        }
    }

    /**
     * Dropped blocks: dark, raggedly torn slabs of film where the trace is missing.
     */
    private void renderDropouts(VertexConsumer fog, Vec3 cam, Vec3 o, Vec3 head, float t) {
        Vec3 thick = dir.scale(amp * 0.3);
        for (int b = 0; b < BLOCKS; b++) {
            if (mode[b] != DROP) continue;
            int from = b * PER_BLOCK, to = from + PER_BLOCK - 1;
            Vec3 a = base(from, o, head, t), c = base(to, o, head, t);
            Vec3 up = upAxis(from, o, head, t);
            Vec3 span = up.scale(amp * 0.9);
            Vec3 a0 = a.subtract(span).add(torn(b, 0, up)), a1 = a.add(span).add(torn(b, 1, up));
            Vec3 c0 = c.subtract(span).add(torn(b, 2, up)), c1 = c.add(span).add(torn(b, 3, up));
            float alpha = 0.90f * fade * fragmentGain(from, t);   // fades with the stutter
            slabFace(fog, cam, a0, a1, c1, c0, alpha);
            // Front, back and the two end faces make an open box along the aim, giving the dropout
            // a visible thickness.
            slabFace(fog, cam, a0.add(thick), a1.add(thick), c1.add(thick), c0.add(thick), alpha);
            slabFace(fog, cam, a0, a1, a1.add(thick), a0.add(thick), alpha);
            slabFace(fog, cam, c0, c1, c1.add(thick), c0.add(thick), alpha);
        }
    }

    private static void slabFace(VertexConsumer fog, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                                 float alpha) {
        FxGeometry.quadFace(fog, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
                p3.x, p3.y, p3.z, DROPOUT, alpha);
    }

    /** A fixed ragged offset per dropped-block corner, so the fragment is clearly torn. */
    private Vec3 torn(int b, int corner, Vec3 up) {
        // This is deterministic per block and corner, so torn edges do not flicker between frames.
        // s takes values in {-0.5, -0.25, 0, 0.25, 0.5}.
        double s = ((b * 7 + corner * 13) % 5) / 4.0 - 0.5;
        return up.scale(s * amp * 0.12);
    }
}
