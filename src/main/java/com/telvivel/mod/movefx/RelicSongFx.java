/*
 * Plays a timed spell effect as both tick-side events and rendered geometry from one shared
 * schedule. The constructor rescales a nominal 58-tick timeline to the real duration, fixes each
 * note's set, lift and arrival ticks, and lays out a stave frame in front of the source. onTick
 * fires sounds, particles, target strikes and ripples at those ticks and decays the refrain glow.
 * renderCore redraws staves, notes, beams, chord ribbons and ripples from the same marks at a
 * fractional time. The frame vectors, note list, ripple list and glow are shared by both sides,
 * and the frame must exist before any stave position is asked for.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Five golden staves are written out in front of the caster; a phrase of notes is set on them one beat
 * at a time, each note lifting off and arcing into the target where it chimes and leaves a ripple. On
 * the refrain every stave bows out into a ribbon that converges on the target as a single chord.
 */
final class RelicSongFx extends AbstractMoveFx {

    private static final int GOLD = 0xFFF0CE72;
    private static final int GOLD_DEEP = 0xFFB0862A;
    private static final int CREAM = 0xFFFFF7E2;
    private static final int SHEEN = 0xFF9FE6B0;

    /**
     * Marks in ticks on a 58-tick nominal move; beat() rescales each one to the actual duration,
     * so at duration 29 REFRAIN_TICK 38 becomes round(38*29/58) = 19.
     */
    private static final int NOMINAL = 58;
    private static final int BREATH_END = 16;
    private static final int SONG_START = 16;
    private static final int NOTE_GAP = 2;
    private static final int NOTE_HOLD = 2;
    private static final int NOTE_FLIGHT = 6;
    private static final int REFRAIN_TICK = 38;
    private static final int REFRAIN_LAND = 42;
    private static final int REFRAIN_END = 46;
    private static final int FADE_START = 46;
    private static final int MOVE_END = 58;

    private static final int STAVES = 5;
    private static final int STAVE_SIDES = 5;
    private static final int NOTES = 7;

    /**
     * Parallel per-note tables that must each hold NOTES entries: stave index 0..4 (0 lowest),
     * position along the stave in -1..1, and the pitch used for that note's sounds.
     */
    private static final int[] PHRASE_STAVE = {2, 3, 4, 3, 1, 2, 4};
    private static final double[] PHRASE_ALONG = {-0.82, -0.55, -0.28, -0.02, 0.26, 0.54, 0.84};
    private static final float[] PHRASE_PITCH = {0.80f, 0.95f, 1.07f, 0.95f, 0.71f, 0.90f, 1.34f};

    private static final int HEAD_RINGS = 2;
    private static final int HEAD_SIDES = 8;
    private static final int STEM_SIDES = 4;
    private static final int FLAG_POINTS = 4;
    private static final int TAIL_POINTS = 5;
    private static final int RIPPLE_SIDES = 18;
    private static final int RIPPLE_LIFE = 7;
    private static final int MAX_RIPPLES = 10;
    private static final int CHORD_POINTS = 7;
    private static final int BEAM_SIDES = 4;
    private static final float BEAM_SNAP = 2.0f;
    private static final int HEM_SIDES = 34;

    /**
     * Roughly half pi, used as the latitude limits so each note head is drawn as a full band from
     * pole to pole.
     */
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Per-note schedule: placed at setAt, leaves the stave at liftAt, hits at arriveAt; sounded
     * makes the arrival effects fire once.
     */
    private static final class Note {
        int index;
        int stave;
        double along;
        int setAt;
        int liftAt;
        int arriveAt;
        float pitch;
        double spin;
        boolean sounded;
    }

    /**
     * A ring drawn at a fixed point for RIPPLE_LIFE ticks from born, scaled in size by weight.
     */
    private static final class Ripple {
        Vec3 at;
        int born;
        float weight;
    }

    private final List<Note> notes = new ArrayList<>();
    private final List<Ripple> ripples = new ArrayList<>();

    /**
     * lateral and vertical form a frame perpendicular to dir; anchor is the centre of the middle
     * stave. All are rewritten by writeFrame.
     */
    private Vec3 lateral = new Vec3(1.0, 0.0, 0.0);
    private Vec3 vertical = UP;
    private Vec3 anchor;
    private double span;
    private double gap;
    private double floorY;
    private boolean penned;

    private final int breathEnd;
    private final int refrainAt;
    private final int refrainLand;
    private final int refrainEnd;
    private final int fadeStart;
    private final int moveEnd;
    private final int flight;

    /**
     * Set to 1 at the refrain and at its landing, then multiplied by 0.86 each tick, so five ticks
     * later it is about 0.47.
     */
    private float refrainGlow;
    private boolean refrainStruck;

    RelicSongFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.floorY = targetBox.minY;
        // Each later mark is pushed at least a few ticks past the one before so short durations
        // keep their order. With duration 10: breathEnd 3, refrainAt max(9, 7) = 9, refrainLand
        // 11, refrainEnd 13, fadeStart 13, moveEnd max(17, 10) = 17.
        this.breathEnd = beat(BREATH_END);
        this.refrainAt = Math.max(breathEnd + 6, beat(REFRAIN_TICK));
        this.refrainLand = Math.max(refrainAt + 2, beat(REFRAIN_LAND));
        this.refrainEnd = Math.max(refrainLand + 2, beat(REFRAIN_END));
        this.fadeStart = Math.max(refrainEnd, beat(FADE_START));
        this.moveEnd = Math.max(fadeStart + 4, beat(MOVE_END));
        this.flight = Math.max(3, beat(NOTE_FLIGHT));
        // Builds the frame once up front so stave positions are valid before the first tick or
        // render.
        writeFrame();
        for (int i = 0; i < NOTES; i++) {
            Note n = new Note();
            n.index = i;
            n.stave = PHRASE_STAVE[i];
            n.along = PHRASE_ALONG[i];
            n.pitch = PHRASE_PITCH[i];
            // Random roll rate in [-0.09, 0.09) radians per tick, which turns the stem as the note
            // ages.
            n.spin = (rnd.nextDouble() - 0.5) * 0.18;
            // Notes are set two nominal ticks apart from SONG_START; at duration 58 they land at
            // 16, 18 ... 28, lift 2 ticks later and arrive 6 after that, so the last one arrives
            // at 36, before the refrain at 38.
            n.setAt = beat(SONG_START + i * NOTE_GAP);
            n.liftAt = n.setAt + Math.max(1, beat(NOTE_HOLD));
            n.arriveAt = n.liftAt + flight;
            notes.add(n);
        }
    }

    /**
     * Scales a nominal tick by duration/NOMINAL, rounds, and never returns below 1; nominal 16 at
     * duration 116 gives 32.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round((float) nominal * (float) duration / (float) NOMINAL));
    }

    /**
     * lateral is dir crossed with up, falling back to the x axis when dir is nearly vertical;
     * vertical is lateral crossed with dir. span is 55% of the horizontal run (run at least 2),
     * held to 3.6..9. For a run of 10: span 5.5, gap 0.4675, lift 1.285, anchor 2.8 ahead of the
     * source.
     */
    private void writeFrame() {
        Vec3 side = dir.cross(UP);
        lateral = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        Vec3 up = lateral.cross(dir);
        vertical = up.lengthSqr() < 1.0e-6 ? UP : up.normalize();
        double run = Math.max(2.0, new Vec3(targetCenter.x - source.x, 0.0, targetCenter.z - source.z)
                .horizontalDistance());
        span = Math.max(3.6, Math.min(9.0, run * 0.55));
        gap = Math.max(0.42, span * 0.085);
        double lift = gap * (STAVES - 1) * 0.5 + 0.35;
        anchor = source.add(dir.scale(Math.min(2.8, run * 0.34)));
        // The lowest stave sits 2*gap below the anchor, so raising the anchor to floorY + lift +
        // 0.4 keeps that stave at least 0.75 above the floor.
        anchor = new Vec3(anchor.x, Math.max(anchor.y, floorY + lift + 0.4), anchor.z);
    }

    /**
     * Stave 0 is 2*gap below the anchor and stave 4 is 2*gap above it.
     */
    private Vec3 staveCenter(int i) {
        return anchor.add(vertical.scale((i - (STAVES - 1) * 0.5) * gap));
    }

    /**
     * along -1 and 1 map to the left and right ends, at half the span either side of the centre.
     */
    private Vec3 staveEnd(int i, double along) {
        return staveCenter(i).add(lateral.scale(along * span * 0.5));
    }

    /**
     * Each stave starts 1.4 ticks after the one below and fills over breathEnd - 5.6 ticks (at
     * least 2). With breathEnd 16 the fill is 10.4, so stave 4 starts at 5.6 and completes exactly
     * at 16.
     */
    private float reveal(int i, float t) {
        float start = i * 1.4f;
        float fill = Math.max(2.0f, breathEnd - (STAVES - 1) * 1.4f);
        return clamp01((t - start) / fill);
    }

    /**
     * Zero until fadeStart, then rises to 1 at moveEnd; the span is at least 2 ticks.
     */
    private float leftCut(float t) {
        if (t <= fadeStart) {
            return 0.0f;
        }
        return clamp01((t - fadeStart) / Math.max(2.0f, moveEnd - fadeStart));
    }

    private static float clamp01(float v) {
        return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
    }

    /**
     * Uses a smoothstep ease from the stave position to the impact point, plus a sine lift along
     * vertical that peaks mid-flight. At p = 0.5 the note is halfway and raised by the full
     * gap*2.2 + span*0.08.
     */
    private Vec3 noteAt(Note n, float t) {
        Vec3 home = staveEnd(n.stave, n.along);
        if (t <= n.liftAt) {
            return home;
        }
        float p = clamp01((t - n.liftAt) / flight);
        float ease = p * p * (3.0f - 2.0f * p);
        Vec3 out = home.lerp(impactPoint, ease);
        double arc = Math.sin(p * Math.PI) * (gap * 2.2 + span * 0.08);
        return out.add(vertical.scale(arc));
    }

    /**
     * A third of the stave gap, so a head fits between adjacent stave lines.
     */
    private float headRadius() {
        return (float) (gap * 0.34);
    }

    private double bodySize() {
        return Math.max(1.0, targetBox.getSize());
    }

    /**
     * The roll grows linearly with time since the note was set; the lateral part is scaled by 0.35
     * before normalising, so the visible tilt is smaller than the roll angle.
     */
    private Vec3 stemDirOf(Note n, float t) {
        double roll = n.spin * (t - n.setAt);
        return vertical.scale(Math.cos(roll)).add(lateral.scale(Math.sin(roll) * 0.35)).normalize();
    }

    /**
     * Repeats drawNote's shoulder offset and then adds 3.4 radii along the stem, so beam ends meet
     * the drawn stems.
     */
    private Vec3 stemTopOf(Note n, Vec3 at, float t) {
        float r = headRadius();
        Vec3 stemDir = stemDirOf(n, t);
        return at.add(stemDir.scale(r * 0.7)).add(lateral.scale(r * 0.55))
                .add(stemDir.scale(r * 3.4));
    }

    @Override
    protected void onTick() {
        // Decays every tick whatever the phase.
        refrainGlow *= 0.86f;
        // While the staves are being written, the frame is rebuilt each tick to follow caster and
        // target, and floorY can only go down. After breathEnd the frame is frozen, so notes in
        // flight keep a fixed path.
        if (age <= breathEnd) {
            floorY = Math.min(floorY, targetBox.minY);
            writeFrame();
            if (age == 1) {
                channelSelf(refrainEnd);
                swaySelf(4, Math.max(4.0f, breathEnd * 0.4f));
                sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.85f, 1.15f);
                sound(source, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7f, 0.8f);
                sound(source, SoundEvents.BEACON_ACTIVATE, 0.45f, 1.5f);
            }
            // Gather strength grows from 0.378 at age 1 (with breathEnd 16) to 0.8 at breathEnd.
            gatherSelf(0.35f + 0.45f * ((float) age / breathEnd));
            if (age % 3 == 0) {
                // Every third tick plucks a stave by age/3, capped at the top one; age 3 plucks
                // stave 1 and age 15 is capped to stave 4.
                int i = Math.min(STAVES - 1, age / 3);
                sound(staveEnd(i, -0.9), SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.4f, 0.7f + i * 0.12f);
            }
            inkMotes();
            // Ticks at age breathEnd fall through, because the first note's setAt is beat(16), the
            // same tick as breathEnd.
            if (age < breathEnd) {
                return;
            }
        }

        // One-off placement sound on the first tick after the writing phase.
        if (!penned && age > breathEnd) {
            penned = true;
            sound(anchor, SoundEvents.AMETHYST_BLOCK_PLACE, 0.6f, 1.55f);
        }

        for (Note n : notes) {
            // Set and lift react on the exact tick only, while arrival uses >= plus the sounded
            // flag, so each hit fires once even if that exact tick is passed.
            if (age == n.setAt) {
                sound(staveEnd(n.stave, n.along), SoundEvents.NOTE_BLOCK_HARP.value(), 0.55f, n.pitch);
                sound(staveEnd(n.stave, n.along), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, n.pitch * 1.5f);
                inkSpray(staveEnd(n.stave, n.along), 5);
            }
            if (age == n.liftAt) {
                sound(staveEnd(n.stave, n.along), SoundEvents.NOTE_BLOCK_PLING.value(), 0.35f, n.pitch);
            }
            if (!n.sounded && age >= n.arriveAt) {
                n.sounded = true;
                strikeTarget(0.4f);
                traumaNear(0.09f, 22.0);
                sound(impactPoint, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.75f, n.pitch);
                sound(impactPoint, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, n.pitch * 0.55f);
                sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.35f, Math.max(1.0f, n.pitch * 1.25f));
                addRipple(impactPoint, 1.0f);
                // Nine particles are thrown in random directions around the aim with a slight
                // upward push.
                for (int k = 0; k < 9; k++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.25)).normalize();
                    mote(impactPoint, out.scale(0.1 + rnd.nextDouble() * 0.16)
                                    .add(0.0, 0.03, 0.0),
                            11 + rnd.nextInt(7), 0.055f, rnd.nextBoolean() ? CREAM : GOLD, SHEEN,
                            0.004f, 0.95f);
                }
            }
        }

        if (age == refrainAt) {
            refrainGlow = 1.0f;
            thrustSelf(0.0f);
            sound(anchor, SoundEvents.NOTE_BLOCK_HARP.value(), 0.9f, 0.9f);
            sound(anchor, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.8f, 0.6f);
            sound(anchor, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 0.9f);
            for (Note n : notes) {
                inkSpray(staveEnd(n.stave, n.along), 4);
            }
        }
        // On even ticks between refrain start and landing, a bass note plays at a point sliding
        // from source to target in proportion; with 38 and 42, age 40 sounds halfway.
        if (age > refrainAt && age < refrainLand && age % 2 == 0) {
            sound(source.lerp(targetCenter, (float) (age - refrainAt) / Math.max(1, refrainLand - refrainAt)),
                    SoundEvents.NOTE_BLOCK_BASS.value(), 0.35f, 0.62f);
        }

        // refrainStruck guards the single heavy hit.
        if (age >= refrainLand && !refrainStruck) {
            refrainStruck = true;
            refrainGlow = 1.0f;
            strikeTarget(1.4f, React.WOOZY);
            traumaNear(0.7f, 34.0);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 0.75f);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_HARP.value(), 1.0f, 0.5f);
            sound(targetCenter, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 0.85f);
            sound(targetCenter, SoundEvents.BELL_RESONATE, 0.7f, 1.3f);
            addRipple(targetCenter, 2.4f);
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.3)
                                .add(0.0, 0.06, 0.0),
                        16 + rnd.nextInt(12), 0.065f, rnd.nextInt(3) == 0 ? SHEEN : CREAM, GOLD,
                        0.006f, 0.95f);
            }
        }
        // The target is pressed on every tick from landing through refrainEnd, both ends
        // inclusive.
        if (age >= refrainLand && age <= refrainEnd) {
            pressTarget(0.35f);
        }

        // Every fourth tick of the fade, a chime plays whose volume falls toward 0 and pitch
        // toward 1.0 as k goes from 0 to 1.
        if (age > fadeStart && age < moveEnd && age % 4 == 0) {
            float k = (float) (age - fadeStart) / Math.max(1, moveEnd - fadeStart);
            sound(anchor, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.3f * (1.0f - k), 1.5f - k * 0.5f);
        }

        // Drops ripples older than RIPPLE_LIFE ticks; drawRipples also hides any that have reached
        // full age.
        ripples.removeIf(r -> age - r.born > RIPPLE_LIFE);
    }

    /**
     * Picks two random staves and emits a rising mote at each one's current pen tip; a stave that
     * has not started or is already full is skipped.
     */
    private void inkMotes() {
        for (int i = 0; i < 2; i++) {
            int s = rnd.nextInt(STAVES);
            float r = reveal(s, age);
            if (r <= 0.02f || r >= 0.99f) {
                continue;
            }
            Vec3 at = staveEnd(s, -1.0 + 2.0 * r);
            mote(at, vertical.scale(0.03 + rnd.nextDouble() * 0.03).add(jitter(0.02)),
                    9 + rnd.nextInt(6), 0.045f, GOLD, CREAM, -0.001f, 0.95f);
        }
    }

    private void inkSpray(Vec3 at, int count) {
        for (int i = 0; i < count; i++) {
            mote(at.add(jitter(gap * 0.2)),
                    vertical.scale(0.02 + rnd.nextDouble() * 0.04)
                            .add(lateral.scale((rnd.nextDouble() - 0.5) * 0.05)),
                    10 + rnd.nextInt(6), 0.04f, CREAM, GOLD, -0.001f, 0.94f);
        }
    }

    /**
     * Keeps at most MAX_RIPPLES entries by dropping the oldest before adding a new one.
     */
    private void addRipple(Vec3 at, float weight) {
        if (ripples.size() >= MAX_RIPPLES) {
            ripples.remove(0);
        }
        Ripple r = new Ripple();
        r.at = at;
        r.born = age;
        r.weight = weight;
        ripples.add(r);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        // Draw order is staves, notes with beams, chord ribbons, then ripples.
        drawStaves(buffer, cam, t);
        drawNotes(buffer, cam, camLeft, camUp, t);
        drawChord(buffer, cam, camLeft, camUp, t);
        drawRipples(buffer, cam, camLeft, camUp, t);
    }

    /**
     * leftCut erases each stave from its left end. Start is cut*(1.15 - 0.04i), so at cut 0.5
     * stave 0 starts at 0.575 and stave 4 at 0.495; the min keeps start below end. Full glow
     * thickens the line from gap*0.055 to gap*0.105.
     */
    private void drawStaves(VertexConsumer buffer, Vec3 cam, float t) {
        float cut = leftCut(t);
        if (cut >= 0.995f) {
            return;
        }
        float flare = refrainGlow;
        float tube = (float) (gap * (0.055 + 0.05 * flare));
        for (int i = 0; i < STAVES; i++) {
            float end = reveal(i, t);
            float start = Math.min(end - 0.01f, cut * (1.15f - i * 0.04f));
            if (end - start <= 0.02f) {
                continue;
            }
            Vec3 a = staveEnd(i, -1.0 + 2.0 * start);
            Vec3 b = staveEnd(i, -1.0 + 2.0 * end);
            int hot = FxGeometry.lerpColor(GOLD, CREAM, flare);
            float alpha = (0.55f + 0.40f * flare) * fade;
            FxGeometry.cylinder(buffer, cam, a, b, tube, tube, STAVE_SIDES, hot, hot, alpha,
                    alpha * 0.8f);
            FxGeometry.cylinder(buffer, cam, a, b, tube * 2.6f, tube * 2.6f, STAVE_SIDES, GOLD_DEEP,
                    SHEEN, 0.16f * fade, 0.12f * fade);
        }
        // Bar line at the left end spanning all staves; it shows once the top stave is 5% revealed
        // and disappears when the cut passes 0.12.
        float bar = reveal(STAVES - 1, t);
        if (bar > 0.05f && cut < 0.12f) {
            Vec3 low = staveCenter(0).add(lateral.scale(-span * 0.5)).subtract(vertical.scale(gap * 0.25));
            Vec3 high = staveCenter(STAVES - 1).add(lateral.scale(-span * 0.5))
                    .add(vertical.scale(gap * 0.25));
            FxGeometry.cylinder(buffer, cam, low, high, tube * 1.4f, tube * 1.4f, 5, GOLD, CREAM,
                    0.6f * bar * fade, 0.6f * bar * fade);
        }
    }

    /**
     * Outside the replay window a note shows from setAt to one tick after arrival. Its alpha ramps
     * in over 1.6 ticks, dims to 65% across the flight, and drops to zero one tick after arrival.
     * During replay every note returns to its stave spot, with brightness following the glow.
     */
    private void drawNotes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Note n : notes) {
            boolean replay = t >= refrainAt && t <= refrainEnd + 2;
            if ((t < n.setAt && !replay) || (t > n.arriveAt + 1 && !replay)) {
                continue;
            }
            Vec3 at;
            float alpha;
            if (replay && t >= refrainAt) {
                at = staveEnd(n.stave, n.along);
                alpha = (0.55f + 0.45f * refrainGlow) * fade;
            } else {
                at = noteAt(n, t);
                float appear = clamp01((t - n.setAt) / 1.6f);
                float spend = t <= n.liftAt ? 1.0f
                        : 1.0f - 0.35f * clamp01((t - n.liftAt) / flight);
                alpha = 0.85f * appear * spend * fade;
                if (t > n.arriveAt) {
                    alpha *= Math.max(0.0f, 1.0f - (t - n.arriveAt));
                }
            }
            if (alpha <= 0.02f) {
                continue;
            }
            drawNote(buffer, cam, camLeft, camUp, n, at, alpha, t);
            // Tails are drawn only while a note is in flight.
            if (!replay && t > n.liftAt && t < n.arriveAt) {
                drawTail(buffer, cam, camLeft, camUp, n, t, alpha);
            }
        }
        drawBeams(buffer, cam, t);
    }

    /**
     * Beams link the stem tops of consecutive notes at their stave spots once the later note is
     * set. They hold while the earlier note is still on the stave, or during replay. After it
     * lifts, both halves shrink toward the midpoint over BEAM_SNAP ticks; at k = 0.5 each half
     * reaches halfway to the middle at half alpha.
     */
    private void drawBeams(VertexConsumer buffer, Vec3 cam, float t) {
        boolean replay = t >= refrainAt && t <= refrainEnd + 2;
        float r = headRadius();
        float bar = r * 0.22f;
        for (int i = 0; i < NOTES - 1; i++) {
            Note a = notes.get(i);
            Note b = notes.get(i + 1);
            if (t < b.setAt) {
                continue;
            }
            float alpha = (replay ? 0.75f + 0.25f * refrainGlow : 0.8f) * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            Vec3 pa = stemTopOf(a, staveEnd(a.stave, a.along), t);
            Vec3 pb = stemTopOf(b, staveEnd(b.stave, b.along), t);
            if (replay || t <= a.liftAt) {
                FxGeometry.cylinder(buffer, cam, pa, pb, bar, bar, BEAM_SIDES, GOLD, CREAM, alpha,
                        alpha * 0.85f);
                continue;
            }
            float k = clamp01((t - a.liftAt) / BEAM_SNAP);
            if (k >= 1.0f) {
                continue;
            }
            Vec3 mid = pa.lerp(pb, 0.5);
            float left = (1.0f - k) * alpha;
            FxGeometry.cylinder(buffer, cam, pa, pa.lerp(mid, 1.0 - k), bar, bar * 0.4f,
                    BEAM_SIDES, GOLD, CREAM, left, 0.0f);
            FxGeometry.cylinder(buffer, cam, pb, pb.lerp(mid, 1.0 - k), bar, bar * 0.4f,
                    BEAM_SIDES, GOLD, CREAM, left, 0.0f);
        }
    }

    private void drawNote(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Note n, Vec3 at, float alpha, float t) {
        float r = headRadius();
        double roll = n.spin * (t - n.setAt);
        Vec3 stemDir = stemDirOf(n, t);

        // The head axis turns at 0.6 of the stem roll, so the head and stem rotate at different
        // rates.
        Vec3 headAxis = dir.scale(Math.cos(roll * 0.6)).add(vertical.scale(Math.sin(roll * 0.6))).normalize();
        FxGeometry.sphereBand(buffer, cam, at, headAxis, r, -POLE, POLE, HEAD_RINGS, HEAD_SIDES,
                GOLD_DEEP, CREAM, alpha * 0.85f, alpha);

        Vec3 shoulder = at.add(stemDir.scale(r * 0.7)).add(lateral.scale(r * 0.55));
        Vec3 stemTop = stemTopOf(n, at, t);
        FxGeometry.cylinder(buffer, cam, shoulder, stemTop, r * 0.2f, r * 0.14f, STEM_SIDES, GOLD,
                CREAM, alpha, alpha * 0.9f);

        // Four flag points curve back down the stem by u squared, out sideways by u, and bulge
        // forward along dir at the middle.
        Vec3[] flag = new Vec3[FLAG_POINTS];
        for (int k = 0; k < FLAG_POINTS; k++) {
            double u = k / (double) (FLAG_POINTS - 1);
            flag[k] = stemTop.subtract(stemDir.scale(r * 1.5 * u * u))
                    .add(lateral.scale(r * 1.5 * u))
                    .add(dir.scale(r * 0.4 * Math.sin(u * Math.PI)));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, flag, r * 0.85f, r * 0.12f, CREAM, GOLD,
                alpha * 0.9f, 0.0f);
    }

    /**
     * Samples positions 0.9 ticks apart back along the flight path, clamped to liftAt so the tail
     * never reaches behind the stave; early in flight the trailing points all sit at the stave
     * spot.
     */
    private void drawTail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Note n, float t, float alpha) {
        Vec3[] pts = new Vec3[TAIL_POINTS];
        for (int k = 0; k < TAIL_POINTS; k++) {
            float back = t - k * 0.9f;
            pts[k] = noteAt(n, Math.max(n.liftAt, back));
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, headRadius() * 1.1f, headRadius() * 0.08f,
                GOLD, CREAM, alpha * 0.55f, 0.0f);
    }

    /**
     * Runs only between refrain start and end. p reaches 1 at landing, and each stave's ribbon
     * reaches u*(0.25 + 0.95p) of the way, so the tip starts a quarter of the way out and touches
     * the target once p is about 0.79.
     */
    private void drawChord(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t < refrainAt || t > refrainEnd) {
            return;
        }
        float p = clamp01((t - refrainAt) / Math.max(1, refrainLand - refrainAt));
        float spend = t <= refrainLand ? 1.0f
                : 1.0f - clamp01((t - refrainLand) / Math.max(1, refrainEnd - refrainLand));
        float alpha = 0.7f * spend * fade;
        if (alpha <= 0.02f) {
            return;
        }
        // After landing, a floor ring grows from 0.9 to 1.44 body sizes while fading to nothing at
        // refrainEnd.
        if (t >= refrainLand) {
            float k = clamp01((t - refrainLand) / Math.max(1, refrainEnd - refrainLand));
            Vec3 g = ground();
            FxGeometry.ring(buffer, cam, g.x, floorY + 0.05, g.z,
                    (float) (bodySize() * 1.2 * (0.75 + 0.45 * k)),
                    (float) (bodySize() * 0.16), CREAM, (1.0f - k) * 0.65f * fade, HEM_SIDES);
        }
        Vec3[] pts = new Vec3[CHORD_POINTS];
        for (int i = 0; i < STAVES; i++) {
            Vec3 from = staveCenter(i);
            // Each stave aims at its own height on the target, 0.15 + 0.22i of its height, so
            // stave 4 ends at 1.03, just above the top.
            Vec3 to = new Vec3(targetCenter.x, floorY + targetBox.getYsize() * (0.15 + 0.22 * i),
                    targetCenter.z);
            for (int k = 0; k < CHORD_POINTS; k++) {
                double u = k / (double) (CHORD_POINTS - 1);
                Vec3 straight = from.lerp(to, Math.min(1.0, u * (0.25 + 0.95 * p)));
                // Even and odd staves bow to opposite sides, with the greatest offset at the
                // middle of the ribbon.
                double bow = Math.sin(u * Math.PI) * span * 0.16 * (i % 2 == 0 ? 1 : -1);
                pts[k] = straight.add(lateral.scale(bow));
            }
            float w = (float) (gap * (0.34 + 0.22 * p));
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.25f, CREAM, GOLD, alpha,
                    alpha * 0.35f);
        }
    }

    /**
     * Each ripple grows from 0.7 to 3.9 times gap*weight over its life while fading. An inner
     * sheen ring at 62% radius draws alongside.
     */
    private void drawRipples(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        for (Ripple r : ripples) {
            float k = clamp01((t - r.born) / (float) RIPPLE_LIFE);
            if (k >= 1.0f) {
                continue;
            }
            float alpha = (1.0f - k) * 0.55f * fade;
            float rad = (float) (gap * r.weight * (0.7 + 3.2 * k));
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, r.at, rad,
                    (float) (gap * 0.12 * (1.0f - k * 0.6f)), CREAM, alpha, RIPPLE_SIDES);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, r.at, rad * 0.62f,
                    (float) (gap * 0.08 * (1.0f - k * 0.6f)), SHEEN, alpha * 0.7f, RIPPLE_SIDES);
        }
    }
}
