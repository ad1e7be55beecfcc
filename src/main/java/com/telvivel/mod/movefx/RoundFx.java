package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Round. Three voices fly in one after another, each carrying a bar of notes,
 * and strike the target together in a chord; afterwards the bars drift apart
 * and their notes drop off and fall.
 */
final class RoundFx extends AbstractMoveFx {

    // ---------------------------------------------------------------- palette
    // Gold and cream notes over dark ink heads.
    private static final int NOTE_GOLD = 0xFFF2A83C;          // bright gold — head core
    private static final int GOLD_DEEP = 0xFF8C4A12;          // rich deep gold
    private static final int CREAM = 0xFFFFE6B4;              // reed cream — stems/tails
    private static final int CHORD_WHITE = 0xFFFFFFFF;
    /** Dark ink — head body. */
    private static final int INK = 0xFF2A2318;

    // ------------------------------------------------------------------ timing
    // NOMINAL_TICKS is the reference length the timing below was authored against.
    // The window actually played is [0, duration] with the islands scaled to it.
    private static final int NOMINAL_TICKS = 46;
    /** Tick each voice enters holding its figure, relative to the bar. */
    private static final int[] VOICE_IN = { 2, 9, 16 };
    /** The instant all three voices strike together (the chord). */
    private static final int CHORD_TICK = 30;
    /** Where the bars start drifting apart and down. */
    private static final int DRIFT_START = 38;
    private static final int MOVE_END = 46;

    private static final int VOICES = 3;
    private static final int NOTES = 5;
    /** Position of each note along its bar (-1 .. 1). */
    private static final double[] NOTE_ALONG = { -0.86, -0.43, 0.0, 0.43, 0.86 };
    /** Pitch of each note in the phrase. */
    private static final float[] PHRASE_PITCH = { 0.76f, 0.9f, 1.01f, 1.2f, 0.9f };
    /** Forward/back slot of each voice around the body. */
    private static final double[] VOICE_DEPTH = { -0.55, 0.0, 0.55 };
    /** Fraction of the body height at which the voices sit. */
    private static final double SHOULDER = 0.55;

    // ================================================================= geometry
    private static final int RAIL_SIDES = 5;
    private static final int HEAD_RINGS = 2;
    private static final int HEAD_SIDES = 6;
    private static final int STEM_SIDES = 4;
    private static final int BEAM_SIDES = 4;
    private static final int TAIL_POINTS = 5;
    private static final int RING_SIDES = 24;
    private static final int BAR_LINE_SIDES = 4;

    // ----------------------------------------------------- choreography tuning
    /** Cap on heads still falling, so a long bar cannot rain forever. */
    private static final int MAX_DROPPED = 12;
    private static final float POLE = 1.5708F;
    private static final float CHORD_POWER = 1.3F;
    private static final float CHORD_TRAUMA = 0.7F;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // ------------------------------------------------------------------ state
    private static final class Voice {
        int inAt;            final boolean[] sounded = new boolean[NOTES];
        int travel;          final boolean[] dropped = new boolean[NOTES];
        /** Fraction of the flight already covered when the voice enters. */
        float head;          Vec3 from;
        double depth;
    }

    private static final class Dropped {
        Vec3 pos;            Vec3 prev;     Vec3 vel;
        Vec3 stem;           float radius;  double spin;
        int age;             int life;
    }

    private final List<Voice> voices = new ArrayList<>(VOICES);
    private final List<Dropped> dropped = new ArrayList<>();

    // ------------------------------------------------------------- timeline
    private final int chordAt;
    private final int driftStart;
    private final int moveEnd;
    private final float noteStep;

    private double floorY;
    private boolean chorded;
    private float chord;

    RoundFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        floorY = targetBox.minY;

        // Hold a little of the drift and the chord at the short end, so every
        // charge keeps a beginning, a climax and a fall.
        chordAt = Math.max(beat(VOICE_IN[2]) + 6, beat(CHORD_TICK));
        // driftStart and moveEnd are chained so the ticks run chordAt < driftStart < moveEnd with
        // at least 4 and then 6 ticks between them, and may run past the nominal duration.
        driftStart = Math.max(chordAt + 4, beat(DRIFT_START));
        moveEnd = Math.max(driftStart + 6, beat(MOVE_END));

        // Each voice enters on its own beat and holds its fixed depth around
        // the body.
        int[] in = new int[VOICES];
        // Entries are clamped into [1, chordAt - 4], so every voice enters after tick 0 and has at
        // least 4 ticks of flight before the chord. If chordAt is 4 or less, the floor of 1 wins
        // over chordAt - 4.
        for (int i = 0; i < VOICES; i++) in[i] = Math.max(1, Math.min(chordAt - 4, beat(VOICE_IN[i])));

        // Notes are flicked at a fixed spacing across one flight span. We use a
        // constant `noteStep` (derived from the longest flight) so the stagger
        // survives scaling; each voice's `head` is its flight fraction at `inAt`.
        int firstFlight = Math.max(4, chordAt - in[0]);
        // noteStep is taken from the first, longest flight, so the five notes of every voice are
        // spaced alike. With firstFlight 28, noteStep is 5.6 and the notes fall 6, 11, 17, 22 and
        // 28 ticks after entry.
        noteStep = firstFlight / (float) NOTES;
        for (int i = 0; i < VOICES; i++) {
            Voice v = new Voice();
            v.inAt = in[i];
            // travel is at least 2, which keeps the division in barAt from blowing up even if a
            // voice's entry sits on the chord.
            v.travel = Math.max(2, chordAt - v.inAt);
            // head is how far through the first voice's flight this voice enters. With entries {2,
            // 9, 16} and firstFlight 28, the heads are 0, 0.25 and 0.5.
            v.head = clamp01((v.inAt - in[0]) / (float) firstFlight);
            v.depth = VOICE_DEPTH[i];
            voices.add(v);
        }
    }

    /** {@code nominal} rescaled to the tick span actually being played. */
    private int beat(int nominal) {
        // Integer division by NOMINAL_TICKS is avoided by the float cast, then rounded and floored
        // at 1. With a duration of 23, CHORD_TICK 30 becomes round(15.0) = 15 and VOICE_IN {2, 9,
        // 16} become {1, 5, 8}.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Size of the target's box, at least 0.9. */
    private double bodySpan() { return Math.max(0.9, targetBox.getSize()); }

    // ================================================================ geometry
    /** Horizontal distance from the source to the target, at least 2. */
    private double run() {
        Vec3 flat = new Vec3(targetCenter.x - source.x, 0, targetCenter.z - source.z);
        return Math.max(2.0, flat.horizontalDistance());
    }

    /** Horizontal axis across the body the bars lie along. */
    private Vec3 lateral() {
        Vec3 side = dir.cross(UP);
        return side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /** Half the length of each bar — long enough to read as a figure. */
    private double railHalf() { return Math.max(1.1, Math.min(2.6, run() * 0.18)); }

    /** Clamp a point above the opponent's floor so nothing dives under a block. */
    private Vec3 above(Vec3 p) {
        return p.y >= floorY + 0.25 ? p : new Vec3(p.x, floorY + 0.25, p.z);
    }

    private static float clamp01(float f) { return f < 0 ? 0 : (f > 1 ? 1 : f); }

    private static float ease(float f) { return f * f * (3F - 2F * f); }

    /** World point where a voice sits and sounds before any drift starts. */
    private Vec3 slotPoint(Voice v) {
        Vec3 centreline = new Vec3(targetCenter.x, floorY + targetBox.getYsize() * SHOULDER, targetCenter.z)
            .add(dir.scale(v.depth * bodySpan()));
        return above(centreline);
    }

    /**
     * Where a voice's bar hangs at {@code t}. It flies in an arc to its slot,
     * holds there through the chord, then leans out along its own side and
     * sinks during the drift.
     */
    private Vec3 barAt(int i, Voice v, float t) {
        Vec3 land = slotPoint(v);
        // Before entry the bar rests at its latched start, or at the source until age reaches inAt
        // and sets v.from.
        if (t <= v.inAt) return v.from == null ? source : v.from;
        if (t >= chordAt) {
            // After the chord the bar holds its slot until the drift, then
            // slides sideways and down.
            float d = clamp01((t - driftStart) / Math.max(3, moveEnd - driftStart));
            if (d <= 0) return land;
            // The term (i - 1) spreads the voices out sideways: voice 0 goes one way, voice 1
            // stays put, and voice 2 goes the other way. The sink is deeper for later voices,
            // 0.30, 0.55 and 0.80 of the body span.
            Vec3 drifted = land.add(lateral().scale((i - 1) * bodySpan() * 0.55 * d));
            return above(drifted.subtract(0, bodySpan() * (0.30 + 0.25 * i) * d, 0));
        }
        // k is 0 at entry and reaches 1 at the chord, because travel is chordAt - inAt.
        float k = clamp01((t - v.inAt) / v.travel);
        Vec3 from = v.from == null ? source : v.from;
        Vec3 straight = from.lerp(land, ease(k));
        // A sin(k*pi) lift peaks mid-flight and shrinks with the voice's head start.
        double arc = Math.sin(k * Math.PI) * run() * 0.14 * (1 - v.head);
        return above(straight.add(0, arc, 0));
    }

    /** World point of one end of voice {@code i}'s bar. */
    private Vec3 barEnd(int i, Voice v, float t, double along) {
        return barAt(i, v, t).add(lateral().scale(along * railHalf()));
    }

    private Vec3 noteAt(int i, Voice v, float t, int note) {
        return barEnd(i, v, t, NOTE_ALONG[note]);
    }

    // ------------------------------------------------------------------- heads

    /** Radius of a note head. */
    private float headRadius() { return (float) (railHalf() * 0.13); }

    /** Tick at which note {@code note} of voice {@code v} is flicked. */
    private int noteTick(Voice v, int note) {
        // The note count starts at note + 1, so no note is flicked on the entry tick itself, and
        // each note sounds at least one tick after entry.
        return v.inAt + Math.max(1, Math.round(noteStep * (note + 1)));
    }

    /** Alpha of a voice's bar body — and of the heads riding it — at {@code t}. */
    private float barAlive(Voice v, float t) {
        if (t < v.inAt) return 0;
        float in = clamp01((t - v.inAt) / 2.5F);
        // The fade-out uses the same timing as the drift in barAt, so a bar reaches zero alpha
        // just as its drift ends.
        float out = 1 - clamp01((t - driftStart) / Math.max(3, moveEnd - driftStart));
        return Math.max(0, in * out);
    }

    // ================================================================= per tick

    @Override
    protected void onTick() {
        // floorY only ever moves down, so clamping to the ground never lifts effects back up
        // through a surface they already dropped below.
        floorY = Math.min(floorY, ground().y);
        // chord decays by 15% each tick after land sets it to 1. It falls below the 0.04 cutoff in
        // drawChord after about 20 ticks.
        chord *= 0.85F;

        if (age == 1) {
            channelSelf(chordAt);
            swaySelf(3, Math.max(4f, chordAt * 0.30f));
            // A breath of flute wind as the charge settles into place.
            sound(source, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.70F, 0.90F);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(),  0.35F, 0.70F);
        }

        if (age < chordAt) braceSelf(0.45F);

        for (int i = 0; i < VOICES; i++) {
            Voice v = voices.get(i);

            // Latching v.from on the entry tick is what arms the voice. Until then the continue
            // below skips all of its notes and motes.
            if (age == v.inAt) {
                // Latch the instrument's entry point before beginning. The
                // position is constant, so it does not change after that.
                v.from = source.lerp(slotPoint(v), v.head);
                sound(v.from, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.62F, PHRASE_PITCH[0]);
                // A bit tick from the source, pitched a little higher per voice.
                sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.28F, 1.15F + i * 0.12F);
            }
            if (v.from == null) continue;

            // Flick each note off on its beat.
            for (int n = 0; n < NOTES; n++) {
                // A note is sounded at most once, and a note already dropped by letGo is never
                // sounded afterwards.
                if (v.sounded[n] || v.dropped[n]) continue;
                if (age < noteTick(v, n)) continue;
                v.sounded[n] = true;
                Vec3 at = noteAt(i, v, age, n);
                sound(at, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.48F, PHRASE_PITCH[n]);
                // Only even-numbered notes get the extra bit tick. Its pitch is capped at 2, which
                // is the highest pitch a sound can play in Minecraft.
                if (n % 2 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.20F, Math.min(2f, PHRASE_PITCH[n] * 1.6f));
                for (int k = 0; k < 4; k++) {
                    mote(at.add(jitter(headRadius() * 1.2)),
                        new Vec3(0, 0.02 + rnd.nextDouble() * 0.03, 0).add(jitter(0.02)),
                        10 + rnd.nextInt(6), 0.040F * scale, CREAM, NOTE_GOLD, -0.001F, 0.95F);
                }
            }

            // Every third tick in flight, shed a rising mote from a random
            // point along the bar.
            if (age > v.inAt && age < chordAt && age % 3 == 0) {
                double side = (-1 + 2 * rnd.nextDouble());
                Vec3 at = barEnd(i, v, age, side);
                mote(at, new Vec3(0, 0.015, 0).add(jitter(0.015)),
                    9 + rnd.nextInt(5), 0.035F * scale, NOTE_GOLD, CREAM, -0.001F, 0.95F);
            }
        }

        // THE CHORD. Every voice lands on the opponent in the same instant.
        if (!chorded && age >= chordAt) land();
        // After landing, the target is pressed for the chord tick and the 5 ticks that follow.
        if (chorded && age <= chordAt + 5) pressTarget(0.30F);

        // THE DRIFT. Heads and stems fall away from the chord.
        if (age >= driftStart && age < moveEnd) {
            // This is the same drift fraction that barAt uses, cast to float so the division does
            // not truncate.
            float d = clamp01((age - driftStart) / (float) Math.max(3, moveEnd - driftStart));
            // A head is released on even ticks only, so together with MAX_DROPPED about half the
            // drift ticks shed a note.
            if (age % 2 == 0) letGo(d);
            // A bit tick from the front voice, lower as the drift goes on.
            if (age % 3 == 0) {
                sound(barAt(0, voices.get(0), age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.26F, Math.max(0.5f, 0.95f - d * 0.4f));
            }
        }

        advanceDropped();
    }

    /** The chord: a felt hit whose body is every voice struck at once. */
    private void land() {
        chorded = true;
        chord = 1;
        strikeTarget(CHORD_POWER, React.RATTLE);
        traumaNear(CHORD_TRAUMA, 32);

        sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.00F, 0.60F);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.00F, 0.55F);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_BELL.value(), 0.90F, 0.80F);
        sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.80F, 1.00F);

        // Cream-gold shockwave over the body.
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            mote(above(onTargetBody()), out.scale(0.16 + rnd.nextDouble() * 0.28).add(0, 0.06, 0),
                14 + rnd.nextInt(10), 0.060F * scale,
                rnd.nextInt(3) == 0 ? CHORD_WHITE : CREAM, NOTE_GOLD, 0.006F, 0.95F);
        }
        // Low puffs ringed around the target's feet.
        for (int i = 0; i < 6; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(new Vec3(targetCenter.x, floorY + 0.08, targetCenter.z).add(out.scale(bodySpan() * 0.45)),
                out.scale(0.035).add(0, 0.02, 0), 20 + rnd.nextInt(8), 0.24F, 0.030F, GOLD_DEEP, 0.22F);
        }
    }

    /** A single head lets go of the bar and falls. */
    private void letGo(float d) {
        // The cap counts heads still falling. Once older heads expire in advanceDropped, letGo can
        // release more notes.
        if (dropped.size() >= MAX_DROPPED) return;
        int start = rnd.nextInt(VOICES);
        // Start at a random voice and release its first note still on the bar,
        // trying the other voices in turn.
        for (int o = 0; o < VOICES; o++) {
            int i = (start + o) % VOICES;
            Voice v = voices.get(i);
            for (int n = 0; n < NOTES; n++) {
                // Each call releases at most one note, the lowest-numbered one still on the chosen
                // voice. It returns without doing anything once every note of every voice has
                // dropped.
                if (v.dropped[n]) continue;
                v.dropped[n] = true;
                Dropped p = new Dropped();
                p.pos = noteAt(i, v, age, n);
                p.prev = p.pos;
                p.vel = lateral().scale((rnd.nextDouble() - 0.5) * 0.05).subtract(0, 0.02, 0);
                p.stem = UP;
                p.radius = headRadius();
                p.spin = (rnd.nextDouble() - 0.5) * 0.26;
                p.life = 18 + rnd.nextInt(10);
                dropped.add(p);
                // Its pitch slips a touch as it gives up the bar.
                sound(p.pos, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.30F, Math.max(0.5f, PHRASE_PITCH[n] - d * 0.3f));
                return;
            }
        }
    }

    private void advanceDropped() {
        Iterator<Dropped> it = dropped.iterator();
        while (it.hasNext()) {
            Dropped p = it.next();
            p.prev = p.pos;
            // The fall adds gravity first and then damps the speed by 3% per tick, so the fall
            // speed settles toward a limit instead of growing without end.
            p.vel = p.vel.add(0, -0.022, 0).scale(0.97);
            Vec3 next = p.pos.add(p.vel);
            // Heads stop one radius above the floor and slide along it rather than sinking into
            // it.
            p.pos = next.y < floorY + p.radius ? new Vec3(next.x, floorY + p.radius, next.z) : next;
            // Tumble the stem a little each tick.
            double co = Math.cos(p.spin), si = Math.sin(p.spin);
            // The stem turns by spin radians about the z axis. It is normalized again each tick so
            // rounding errors do not shrink or stretch it.
            p.stem = new Vec3(p.stem.x * co - p.stem.y * si, p.stem.x * si + p.stem.y * co, p.stem.z).normalize();
            if (++p.age >= p.life) it.remove();
        }
    }

    // ================================================================= render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Tail and bar for every voice still alive.
        for (int i = 0; i < VOICES; i++) {
            Voice v = voices.get(i);
            float alive = barAlive(v, t);
            if (alive <= 0.02F) continue;
            drawTail(buffer, cam, camLeft, camUp, i, v, t, alive);
            drawBar(buffer, cam, i, v, t, alive);
        }
        drawDropped(buffer, cam, t);
        drawChord(buffer, cam, camLeft, camUp, t);
    }

    /**
     * A single instrument: one rail, a stem for each note still on it, and a
     * beam across the stem tips.
     */
    private void drawBar(VertexConsumer buffer, Vec3 cam, int i, Voice v, float t, float alive) {
        // The flare only runs for 6 ticks after the chord, even though chord itself keeps decaying
        // for longer.
        float flare = chorded && t <= chordAt + 6 ? chord : 0;
        // Gold before the strike, warming toward cream while the chord flares.
        int hot = FxGeometry.lerpColor(NOTE_GOLD, CREAM, flare);
        float alpha = (0.60F + 0.35F * flare) * alive * fade;
        float tube = (float) (railHalf() * (0.035 + 0.020 * flare));

        // The rail itself.
        Vec3 leftEnd = barEnd(i, v, t, -1);
        Vec3 rightEnd = barEnd(i, v, t, 1);
        FxGeometry.cylinder(buffer, cam, leftEnd, rightEnd, tube, tube, RAIL_SIDES,
            hot, hot, alpha, alpha * 0.85F);

        float r = headRadius();
        Vec3 stemTopFirst = null;
        Vec3 stemTopLast = null;
        int standing = 0;
        for (int n = 0; n < NOTES; n++) {
            if (v.dropped[n]) continue;
            Vec3 at = noteAt(i, v, t, n);
            // The head brightens over the 3 ticks around its flick, starting 2 ticks early. Before
            // that it sits at 35% alpha.
            float sung = clamp01((t - noteTick(v, n) + 2) / 3F);
            float a = alpha * (0.35F + 0.65F * sung);

            // The stem rises vertically from the head's side like a standard
            // music notation figure.
            Vec3 shoulder = at.add(lateral().scale(r * 0.75)).add(0, r * 0.35, 0);
            Vec3 top = shoulder.add(0, r * 3.2, 0);
            FxGeometry.cylinder(buffer, cam, shoulder, top,
                r * 0.20F, r * 0.15F, STEM_SIDES, hot, CREAM, a, a * 0.9F);
            if (stemTopFirst == null) stemTopFirst = top;
            stemTopLast = top;
            standing++;
        }
        // Two or more standing notes on a voice join into a beam drawn across
        // their stem tips.
        if (standing > 1 && stemTopFirst != null) {
            FxGeometry.cylinder(buffer, cam, stemTopFirst, stemTopLast,
                r * 0.24F, r * 0.24F, BEAM_SIDES, hot, CREAM, alpha, alpha * 0.85F);
        }
    }

    /** Warm trailing only (ink is for the fog). */
    private void drawTail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          int i, Voice v, float t, float alive) {
        // Only while the voice is in flight, up to just after the chord.
        if (t <= v.inAt + 1 || t > chordAt + 2) return;
        Vec3[] pts = new Vec3[TAIL_POINTS];
        for (int k = 0; k < TAIL_POINTS; k++) {
            // Tail samples are spaced 1.4 ticks apart going back in time, and none reaches before
            // entry, so a young tail bunches up at the entry point.
            float back = Math.max(v.inAt, t - k * 1.4F);
            pts[k] = barAt(i, v, back);
        }
        // Thread the recent positions into one tail, headed gold, thinning and
        // cooling toward the point the figure last held.
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
            (float) (railHalf() * 0.20), (float) (railHalf() * 0.02),
            NOTE_GOLD, CREAM, 0.30F * alive * fade, 0.0F);
    }

    /** The resonant flash after the three instruments merge into the chord. */
    private void drawChord(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (chord <= 0.04F) return;

        // A bright rail along each voice while the chord rings.
        for (int i = 0; i < VOICES; i++) {
            Voice v = voices.get(i);
            Vec3 left = barEnd(i, v, t, -1.15);
            Vec3 right = barEnd(i, v, t, 1.15);
            float tube = (float) (railHalf() * 0.085 * chord);
            FxGeometry.cylinder(buffer, cam, left, right, tube, tube, RAIL_SIDES,
                CREAM, CHORD_WHITE, 0.55F * chord * fade, 0.40F * chord * fade);
        }
        // An expanding ring around the target.
        float k = 1 - chord;
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, (float) (bodySpan() * (0.40 + 1.80 * k)),
            (float) (bodySpan() * 0.08), CHORD_WHITE, 0.50F * chord * fade, RING_SIDES);
        // A ground bar-line under the target, then the brace tying the voices.
        drawBarLine(buffer, cam);
        drawBrace(buffer, cam, t);

        // A small star burst at the contact point.
        FxGeometry.starBurst(buffer, cam, camLeft, camUp,
            targetCenter.x, targetCenter.y, targetCenter.z,
            0.26F * chord, 0.08F * chord, 6, CREAM, CHORD_WHITE,
            0.28F * chord * fade, t * 0.20F);
    }

    /**
     * The brace that ties the three voices into one chord: at each end of the
     * bars, a line through all three voices and a tack down to the floor from
     * the front and back voices.
     */
    private void drawBrace(VertexConsumer buffer, Vec3 cam, float t) {
        float tube = (float) (railHalf() * 0.06 * chord);
        float a = 0.65F * chord * fade;
        for (int e = 0; e < 2; e++) {
            double along = e == 0 ? -1.15 : 1.15;
            Vec3 front = barEnd(0, voices.get(0), t, along);
            Vec3 mid = barEnd(1, voices.get(1), t, along);
            Vec3 back = barEnd(2, voices.get(2), t, along);
            FxGeometry.cylinder(buffer, cam, front, mid, tube, tube, RAIL_SIDES, CREAM, CHORD_WHITE, a, a);
            FxGeometry.cylinder(buffer, cam, mid, back, tube, tube, RAIL_SIDES, CREAM, CHORD_WHITE, a, a);
            // A tack rule to the floor at each end so the brace reads as bar-lines.
            FxGeometry.cylinder(buffer, cam, front, new Vec3(front.x, floorY + 0.06, front.z),
                tube * 0.8F, tube * 0.5F, RAIL_SIDES, CREAM, NOTE_GOLD, a, a * 0.35F);
            FxGeometry.cylinder(buffer, cam, back, new Vec3(back.x, floorY + 0.06, back.z),
                tube * 0.8F, tube * 0.5F, RAIL_SIDES, CREAM, NOTE_GOLD, a, a * 0.35F);
        }
    }

    /**
     * A ground bar-line beneath the opponent — the rectangle printed on the floor
     * that the chord is measured inside.
     */
    private void drawBarLine(VertexConsumer buffer, Vec3 cam) {
        Vec3 across = lateral();
        Vec3 along = new Vec3(dir.x, 0, dir.z);
        // If the aim points straight up or down there is no horizontal direction, so world +z is
        // used instead, the same way lateral falls back to +x.
        along = along.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : along.normalize();
        double half = railHalf();
        double wide = bodySpan() * 0.60;
        Vec3 c = new Vec3(targetCenter.x, floorY + 0.06, targetCenter.z);
        Vec3 nearLeft = c.add(across.scale(-half)).add(along.scale(-wide));
        Vec3 nearRight = c.add(across.scale(half)).add(along.scale(-wide));
        Vec3 farLeft = c.add(across.scale(-half)).add(along.scale(wide));
        Vec3 farRight = c.add(across.scale(half)).add(along.scale(wide));
        float tube = (float) (railHalf() * 0.05);
        float a = 0.55F * chord * fade;
        FxGeometry.cylinder(buffer, cam, nearLeft, nearRight, tube, tube, BAR_LINE_SIDES, CREAM, CHORD_WHITE, a, a * 0.8F);
        FxGeometry.cylinder(buffer, cam, farLeft, farRight, tube, tube, BAR_LINE_SIDES, CREAM, CHORD_WHITE, a, a * 0.8F);
        FxGeometry.cylinder(buffer, cam, nearLeft, farLeft, tube, tube, BAR_LINE_SIDES, CREAM, CHORD_WHITE, a, a * 0.8F);
        FxGeometry.cylinder(buffer, cam, nearRight, farRight, tube, tube, BAR_LINE_SIDES, CREAM, CHORD_WHITE, a, a * 0.8F);
    }

    /** Stems of heads that have given up the bar and are falling. */
    private void drawDropped(VertexConsumer buffer, Vec3 cam, float t) {
        if (dropped.isEmpty()) return;
        // partial is the sub-tick position between the last two physics steps. Clamping it keeps
        // the interpolation between prev and pos.
        float partial = clamp01(t - age);
        for (Dropped p : dropped) {
            Vec3 at = p.prev.lerp(p.pos, partial);
            float left = 1 - (float) p.age / p.life;
            // Heads hold full alpha until about 45% of their life remains, then fade out linearly:
            // for example, left 0.2 gives an alpha factor of 0.44.
            float a = 0.60F * Math.min(1, left * 2.2F) * fade;
            // A short gold stem along the tumbling axis.
            FxGeometry.cylinder(buffer, cam, at, at.add(p.stem.scale(p.radius * 3.0)),
                p.radius * 0.18F, p.radius * 0.13F, STEM_SIDES, NOTE_GOLD, CREAM, a, a * 0.7F);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02F) return;

        // Heads for every bar whose body is still there, then the fallen ones.
        for (int i = 0; i < VOICES; i++) {
            Voice v = voices.get(i);
            float alive = barAlive(v, t);
            if (alive <= 0.02F) continue;
            drawHeads(fog, cam, i, v, t, alive);
        }
        drawDroppedHeads(fog, cam, t);
    }

    /** The figures still on bars, as ink heads. */
    private void drawHeads(VertexConsumer fog, Vec3 cam, int i, Voice v, float t, float alive) {
        float r = headRadius();
        float base = (0.90F + 0.10F * chord) * alive * fade;
        for (int n = 0; n < NOTES; n++) {
            if (v.dropped[n]) continue;
            Vec3 at = noteAt(i, v, t, n);
            float sung = clamp01((t - noteTick(v, n) + 2) / 3F);
            float a = base * (0.45F + 0.55F * sung);
            inkHead(fog, cam, at, r, a);
        }
    }

    /** Heads that have fallen out of their bar. */
    private void drawDroppedHeads(VertexConsumer fog, Vec3 cam, float t) {
        if (dropped.isEmpty()) return;
        float partial = clamp01(t - age);
        for (Dropped p : dropped) {
            Vec3 at = p.prev.lerp(p.pos, partial);
            float left = 1 - (float) p.age / p.life;
            inkHead(fog, cam, at, p.radius, 0.88F * Math.min(1, left * 2.2F) * fade);
        }
    }

    /** One printed note head: a dark ink body with a gold rim. */
    private void inkHead(VertexConsumer fog, Vec3 cam, Vec3 at, float r, float alpha) {
        if (alpha <= 0.02F || r <= 0.01F) return;
        // Dark ink body.
        FxGeometry.sphereBand(fog, cam, at, dir, r, -POLE, POLE,
            HEAD_RINGS, HEAD_SIDES, INK, FxGeometry.lerpColor(INK, GOLD_DEEP, 0.30F), alpha, alpha);
        // Bright gold rim — the notehead's edge against dark ink.
        FxGeometry.sphereBand(fog, cam, at, dir, r * 1.06F, -0.20F, 0.20F,
            1, HEAD_SIDES, NOTE_GOLD, CREAM, alpha * 0.85F, alpha * 0.85F);
    }
}
