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
 * <b>Hypnosis</b> - two psychic eyes open at the caster's face, drift across to the victim and
 * settle on its face; the victim is struck woozy, its own eye-nests close under dark lids, and a
 * weight stand drops onto its crown while breath bubbles rise off the sleeping body.
 *
 * <p>Each eye is a <b>layered rotating armillary nest</b> ({@link #nest}) of stacked bands with a
 * <b>dark pupil</b> ({@link #pupil}) drawn in the dark pass. All beats scale from
 * {@code duration/48}. The single strike on the victim is x0.4.
 */
final class HypnosisFx extends AbstractMoveFx {

    private static final int VIOLET = 0xFF8A4FE0;
    private static final int VIOLET_DEEP = 0xFF3B2270;
    private static final int CREAM = 0xFFFFF3D0;
    private static final int PUPIL = 0xFF07060C;
    private static final int SLEEP_INDIGO = 0xFF1B1636;
    private static final int SLEEP_RIM = 0xFF5B3FA8;
    private static final int BUBBLE_SKIN = 0xFFCFC0FF;

    /** Timed in {@code /48}: open (14), cross (14), settle (10), sleep (10). */
    private static final int NOMINAL_TICKS = 48;
    private static final int OPEN_END_N = 14;
    private static final int TRAVEL_END_N = 28;
    private static final int SETTLE_END_N = 38;

    /** Eye "armillary" nest of stacked spinning bands: count, step, size, spin. */
    private static final int BANDS = 4;
    private static final int BAND_SEGMENTS = 12;
    private static final double BAND_GAP = 0.19;
    private static final double BAND_WIDTH = 0.13;
    private static final double BAND_DEPTH = 0.10;
    private static final double SPIN_BASE = 0.30;
    private static final double SPIN_STEP = 0.22;

    /** Nest radius at birth and at the end of the crossing; eye placement on the caster's face. */
    private static final double NEST_START = 0.26;
    private static final double NEST_END = 0.55;
    private static final double EYE_SPREAD = 0.17;
    private static final double EYE_LIFT = 0.10;

    /** Smaller eyes open in the victim's sockets. */
    private static final int VICTIM_BANDS = 2;

    /** Ticks over which the victim's lids shut. */
    private static final float LID_CLOSE_TICKS = 5f;

    /** Ticks over which the nest fades out after settling. */
    private static final float NEST_OUT_TICKS = 5f;
    /** How far in front of the body the face point sits, as a share of the nest's end radius. */
    private static final double NEST_STANDOFF = 0.80;

    /** The mirrored pair dims over the last ticks of the crossing. */
    private static final float PAIR_MERGE_TICKS = 4f;
    /** Sideways offset of each eye at its end point on the face. */
    private static final double PAIR_SPLIT = 0.06;

    /** First nest band that fades as the eye is put to sleep. */
    private static final int INNER_BAND = 2;

    /** Size multiplier for the victim's eye-nests and lids. */
    private static final double VICTIM_GROW = 1.4;

    /** Pull-back of each victim eye toward the caster so a pupil never sits flat against the lid. */
    private static final double VICTIM_STANDOFF = 0.12;

    /** The weight stand dropped on the victim's crown: base and top radii (footprint units),
     *  thickness, drop height, fall time, slow press rate and side count. */
    private static final double LID_LOW_R = 0.86;
    private static final double LID_HIGH_R = 0.62;
    private static final double LID_THICK = 0.17;
    private static final double LID_DROP = 0.55;
    private static final float LID_FALL_TICKS = 6f;
    private static final double LID_PRESS = 0.012;
    private static final int LID_SIDES = 16;

    /** Breath bubbles: one born every few ticks, rising while the victim lies still. */
    private static final int BUBBLE_INTERVAL = 3;
    private static final int BUBBLE_MAX = 8;
    private static final int BUBBLE_LIFE = 26;
    private static final double BUBBLE_RISE = 0.022;

    /** Minimum height above the floor for the rim ring and the weight stand. */
    private static final double GROUND_CLEAR = 0.06;

    /**
     * A breath bubble rising off the sleeping victim: a lathed skin ({@link FxGeometry#sphereBand}),
     * a specular cap and a camera-facing halo, expanding slightly as it rises until it pops.
     */
    private static final class Bubble {
        /** World position. */
        Vec3 pos;
        /** Rise-wobble phase. */
        double phase;
        /** Radius. */
        float radius;
        /** Spawn tick. */
        int born;
    }

    private final List<Bubble> bubbles = new ArrayList<>();

    /** The duration-scaled beat boundaries this instance plays by. */
    private final int openEnd;
    private final int travelEnd;
    private final int settleEnd;

    /** Re-measured every tick from the victim box. */
    private double bodySpan = 1.0;
    private double floorY;

    /** The strike on the victim happens once, at the end of settle. */
    private boolean taken;

    HypnosisFx(Vec3 hand, Entity victim, Vec3 fallbackVictim, float scale, int durationTicks) {
        super(hand, victim, fallbackVictim, scale, durationTicks);
        this.openEnd = beat(OPEN_END_N);
        // Guarantees CROSS lasts at least six ticks and SETTLE at least five, even when beat()
        // would collapse them for short durations. At duration 16, openEnd = 5 and beat(28) = 9,
        // so travelEnd becomes 11.
        this.travelEnd = Math.max(openEnd + 6, beat(TRAVEL_END_N));
        // The five-tick floor matters because handover() ramps over the last five ticks before
        // settleEnd. A shorter SETTLE would start the ramp inside CROSS.
        this.settleEnd = Math.max(travelEnd + 5, beat(SETTLE_END_N));
        // Fallback floor until measure() reads the real one.
        this.floorY = fallbackVictim.y;
    }

    /** Scale a nominal beat count by the instance's actual duration. */
    private int beat(int nominal) {
        // Float division keeps fractional beats until they are rounded. With duration 20, nominal
        // 14 gives 14*20/48 = 5.83, which rounds to 6. The result is never below 1, so no phase
        // can start at tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Re-read the victim's body each tick so the anchors derived from it follow a moving body. */
    private void measure() {
        // Clamped so that very small victims still get a readable effect. Every size derived from
        // bodySpan scales from at least 0.9.
        bodySpan = Math.max(0.9, targetBox.getSize());
        floorY = ground().y;
    }

    private double faceSpan() {
        // Clamped to 0.7..2.0 so eye spacing and nest size stay sane on tiny or huge hitboxes.
        // bodySpan already never drops below 0.9, so in practice the low clamp is inactive.
        return Math.max(0.7, Math.min(2.0, bodySpan));
    }

    private double footprint() {
        // Uses the wider horizontal side, at least 0.6. This sizes the nest's end radius, the
        // stand and the smoke ring.
        return Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    /** The horizontal perpendicular to the move direction - where eyes sit side by side. */
    private Vec3 flatSide() {
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        // Falls back to world X when the move direction is vertical or zero. Without it,
        // normalize() on a zero vector would leave the eyes unspaced.
        return s.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** Caster-side eye position for this side (-1/+1); the nest's centre while opening. */
    private Vec3 eye(int side) {
        return mouth().add(flatSide().scale(side * faceSpan() * EYE_SPREAD)).add(0, faceSpan() * EYE_LIFT, 0);
    }

    /**
     * The victim's eye line: near the top of the body box, above {@link #impactPoint}, pulled
     * back toward the caster so the nest sits in front of the body.
     */
    private Vec3 face() {
        double h = Math.max(0.6, targetBox.getYsize());
        Vec3 p = new Vec3(impactPoint.x, targetBox.maxY - h * 0.22, impactPoint.z);
        // Pulled back by the nest's full-size radius times NEST_STANDOFF, so the grown nest sits
        // in front of the body instead of inside it. Example: footprint 0.6 gives 0.6*0.55*0.8 =
        // 0.264 back, plus 5% of the height.
        return p.subtract(dir.scale(h * 0.05 + footprint() * NEST_END * NEST_STANDOFF));
    }

    /** Victim-side eye socket for this side, spread across the face point. */
    private Vec3 victimEye(int side) {
        return face().add(flatSide().scale(side * Math.max(0.16, targetBox.getXsize() * 0.22)));
    }

    /** The victim's nest for this side, pulled back off the socket by {@link #VICTIM_STANDOFF}. */
    private Vec3 victimNestAt(int side) {
        return victimEye(side).subtract(dir.scale(faceSpan() * VICTIM_STANDOFF));
    }

    /** The crown's centre where the standing weight rests. */
    private Vec3 crown() {
        return new Vec3(targetCenter.x, targetBox.maxY, targetCenter.z);
    }

    private static float ease(float k) {
        float c = k < 0f ? 0f : (k > 1f ? 1f : k);
        return c * c * (3f - 2f * c);
    }

    @Override
    protected void onTick() {
        // Must run before any phase, because every anchor below reads bodySpan and floorY.
        measure();
        // Boundaries are inclusive. Tick openEnd still belongs to OPEN, and crossing() first sees
        // openEnd+1.
        if (age <= openEnd) {
            openEyes();
        } else if (age <= travelEnd) {
            crossing();
        } else if (age <= settleEnd) {
            settling();
        } else {
            sleeping();
        }
    }

    /** OPEN (~14t): two eye-nests bloom at the caster's face. */
    private void openEyes() {
        if (age == 1) {
            // Channels until settleEnd, so the caster stays engaged through OPEN, CROSS and
            // SETTLE.
            channelSelf(settleEnd);
            sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.30f, 0.72f);
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.24f, 1.35f);
        }
        gatherSelf(0.30f);
        // Falling note and a mote at each eye every fourth tick.
        if (age % 4 == 0) {
            sound(mouth(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.10f, 1.35f - age * 0.03f);
            for (int side = -1; side <= 1; side += 2) {
                mote(eye(side).add(jitter(faceSpan() * 0.05)), jitter(0.008),
                        12 + rnd.nextInt(5), 0.028f, CREAM, VIOLET, 0f, 0.95f);
            }
        }
    }

    /** CROSS (~14t): the pair of eyes eases from the caster to the victim's face. */
    private void crossing() {
        if (age == openEnd + 1) {
            sound(mouth(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.20f, 1.25f);
            sound(mouth(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.26f, 0.62f);
        }
        braceSelf(0.30f);
        // Tick progress through CROSS, running 0..1 and reaching 1 on tick travelEnd. max(1, ...)
        // guards against a zero divisor.
        float k = (float) (age - openEnd) / Math.max(1, travelEnd - openEnd);
        if (age % 3 == 0) {
            // Pitch falls as the eyes approach and is floored at 0.55.
            sound(nestAt(1, age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.09f, Math.max(0.55f, 1.15f - k * 0.5f));
        }
        // Motes trail a randomly chosen moving eye-nest.
        if (age % 2 == 0) {
            Vec3 at = nestAt(rnd.nextBoolean() ? 1 : -1, age);
            mote(at.add(jitter(bodySpan * 0.12)), jitter(0.010), 14 + rnd.nextInt(6),
                    0.03f, VIOLET, CREAM, 0f, 0.96f);
        }
    }

    /** SETTLE (~10t): the merged nest sits on the victim's face, then the victim is struck woozy. */
    private void settling() {
        if (age == travelEnd + 1) {
            sound(face(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.28f, 0.55f);
            sound(face(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.20f, 0.70f);
        }
        braceSelf(0.22f);
        if (age % 4 == 0) {
            sound(face(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.08f, 0.62f);
        }

        // Fires one tick before settleEnd, so the strike lands before SLEEP starts. The flag keeps
        // it to a single hit even if a tick repeats.
        if (!taken && age >= settleEnd - 1) {
            taken = true;
            strikeTarget(0.40f, React.WOOZY);
            traumaNear(0.10f, 14.0);
            sound(face(), SoundEvents.CANDLE_EXTINGUISH, 0.30f, 0.60f);
            sound(face(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.30f, 0.50f);
        }
    }

    /**
     * SLEEP (open-ended): the eyes are closed, the weight stand rests on the body
     * ({@link #lidTop}) and breath bubbles rise while it lies still.
     */
    private void sleeping() {
        if (age == settleEnd + 1) {
            // Arrival of the weight on the crown.
            sound(crown(), SoundEvents.SOUL_SAND_PLACE, 0.34f, 0.55f);
            sound(crown(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.34f, 0.52f);
        }
        // A slow low pulse while the victim lies still.
        if (age % 8 == 0) {
            sound(crown(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.13f, 0.50f);
        }

        // Breath: a new bubble every few ticks, capped at BUBBLE_MAX alive at once.
        if (age % BUBBLE_INTERVAL == 0 && bubbles.size() < BUBBLE_MAX) {
            Bubble b = new Bubble();
            // Born at a random spot on the stand's top.
            double a = rnd.nextDouble() * Math.PI * 2;
            // Random radius up to 0.434 of the footprint, which keeps bubbles inside the stand's
            // top. The top radius is 0.62 of the footprint.
            double r = footprint() * 0.62 * rnd.nextDouble() * 0.7;
            b.pos = MoveFxDraw.onFlatRing(lidTop(), (float) r, a);
            b.phase = rnd.nextDouble() * Math.PI * 2;
            b.radius = (float) (bodySpan * (0.050 + rnd.nextDouble() * 0.050));
            b.born = age;
            bubbles.add(b);
        }
        // Iterator removal is required because bubbles are deleted while iterating; a for-each
        // loop would throw.
        for (var it = bubbles.iterator(); it.hasNext(); ) {
            Bubble b = it.next();
            b.phase += 0.22;
            Vec3 p = b.pos.add(Math.sin(b.phase) * 0.006, BUBBLE_RISE,
                    Math.cos(b.phase * 0.7) * 0.006);
            b.pos = p;
            // Rises 26 * 0.022 = 0.57 blocks over its life before popping.
            if (age - b.born >= BUBBLE_LIFE) {
                sound(p, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.16f, 0.62f);
                it.remove();
            }
        }

        // Low smoke off the body so the sleeping victim is never a static prop.
        if (age % 5 == 0) {
            Vec3 at = MoveFxDraw.onFlatRing(new Vec3(targetCenter.x, targetBox.minY + 0.08, targetCenter.z),
                    (float) (footprint() * 0.5), rnd.nextDouble() * Math.PI * 2);
            puff(at, new Vec3(0, 0.006, 0), 22 + rnd.nextInt(8), 0.20f, 0.020f, SLEEP_INDIGO, 0.24f);
        }
    }

    /** Where an eye-nest sits at a given time: at the caster's eye, easing to its spot on the
     *  victim's face over the crossing. */
    private Vec3 nestAt(int side, float t) {
        // End points sit slightly apart on the face, so the two nests nearly overlap on arrival.
        Vec3 end = face().add(flatSide().scale(side * footprint() * PAIR_SPLIT));
        if (t <= openEnd) {
            return eye(side);
        }
        if (t >= travelEnd) {
            return end;
        }
        // t is the fractional render time, so motion between ticks is smooth. Smoothstep eases
        // both ends.
        return eye(side).lerp(end, ease((t - openEnd) / Math.max(1, travelEnd - openEnd)));
    }

    /** The mirrored pair dims to half strength over the last {@link #PAIR_MERGE_TICKS} of CROSS. */
    private float pairFade(float t) {
        // Starts at travelEnd-4, reaching half strength at travelEnd. Example: travelEnd 28 gives
        // 1.0 at t=24, 0.75 at t=26 and 0.5 at t=28.
        float k = (t - (travelEnd - PAIR_MERGE_TICKS)) / PAIR_MERGE_TICKS;
        return 1f - 0.5f * (k < 0f ? 0f : (k > 1f ? 1f : k));
    }

    /** Handover progress over the closing ticks of SETTLE, ramping 0 -> 1: the victim's eyes shut
     *  and the inner nest bands fade. */
    private float handover(float t) {
        // Fixed five-tick window ending at settleEnd. Constructor spacing keeps it from reaching
        // back before travelEnd.
        float k = (t - (settleEnd - LID_CLOSE_TICKS)) / LID_CLOSE_TICKS;
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    /** Nest radius: grows in from zero to {@link #NEST_START} while opening, widens to
     *  {@link #NEST_END} over the crossing, then holds. */
    private double nestRadius(float t) {
        double r0 = faceSpan() * NEST_START;
        double r1 = footprint() * NEST_END;
        if (t <= openEnd) {
            // Grows from zero, so the eye blooms out of a point.
            return r0 * ease(t / Math.max(1, openEnd));
        }
        if (t >= travelEnd) {
            return r1;
        }
        return r0 + (r1 - r0) * ease((t - openEnd) / Math.max(1, travelEnd - openEnd));
    }

    /** Nest alpha: full until the end of SETTLE, then fading out over five ticks. */
    private float nestAlpha(float t) {
        if (t <= settleEnd) {
            return 1f;
        }
        return Math.max(0f, 1f - (t - settleEnd) / NEST_OUT_TICKS);
    }

    /** Spin angle for a band: staggered rates, alternating direction, so the stack visibly
     *  whirls ({@code band} offsets the seam so rings never line up). */
    private double spin(float t, int band) {
        double rate = SPIN_BASE * (1.0 + band * SPIN_STEP);
        // Even bands spin one way and odd bands the other. The rate rises 22% per band, and the
        // 0.8-radian offset keeps seams from aligning.
        return t * rate * (band % 2 == 0 ? 1 : -1) + band * 0.8;
    }

    /** Top of the weight stand: the crown plus the current lift plus the stand's thickness. */
    private Vec3 lidTop() {
        return crown().add(0, lidLift(age) + LID_THICK * bodySpan, 0);
    }

    /** Height of the stand above the crown: falls from {@code LID_DROP * bodySpan} over
     *  {@link #LID_FALL_TICKS}, then presses down slowly. */
    private double lidLift(float t) {
        // Negative before SLEEP. k clamps to 0, so lidLift then returns the full drop height.
        float since = t - settleEnd;
        double drop = bodySpan * LID_DROP;
        double k = Math.min(1f, Math.max(0f, since / LID_FALL_TICKS));
        // Slow sinking after the fall, which grows without bound over time. The floor clamps in
        // weightRim and weight stop it from going under the ground.
        double press = Math.max(0f, t - (settleEnd + 1)) * LID_PRESS * bodySpan;
        // Smoothstep fall from drop to 0 over LID_FALL_TICKS, minus the press.
        return drop * (1.0 - ease((float) k)) - press;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float lit = nestAlpha(t);
        if (lit > 0.01f) {
            double r = nestRadius(t);
            // Two nests through CROSS, one merged nest at the face afterward. The same split is
            // used in renderDark so the pupils match.
            if (t <= travelEnd) {
                // While travelling: the mirrored pair.
                float pair = pairFade(t);
                for (int side = -1; side <= 1; side += 2) {
                    nest(buffer, cam, camLeft, camUp, nestAt(side, t), r, t, lit * pair, BANDS, 0f);
                }
            } else {
                // Past the crossing: one nest on the face, its inner bands fading over the handover.
                float settle = handover(t);
                // Dims the merged nest to 35% and fades the inner bands as the handover completes.
                nest(buffer, cam, camLeft, camUp, face(), r, t, lit * (1f - 0.65f * settle), BANDS, settle);
            }
        }

        // The victim's own eye-nests open over their sockets once the gaze lands.
        if (t > travelEnd) {
            victimEyes(buffer, cam, camLeft, camUp, t);
        }

        // Rim of the weight stand and breath bubbles rising off the sleeping body.
        if (t > settleEnd) {
            weightRim(buffer, cam, t);
            breath(buffer, cam, camLeft, camUp, t);
        }
    }

    /** One layered rotating armillary eye-nest: {@code bands} stacked spinning rings in
     *  alternating violet tones with cream facets. {@code fadeFrom} (0..1) fades the inner bands
     *  from {@link #INNER_BAND} on while the outer ones keep circling. */
    private void nest(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                      Vec3 centre, double radius, float t, float lit, int bands, float fadeFrom) {
        for (int b = 0; b < bands; b++) {
            // Each band is 19% smaller than the previous one. With 4 bands the innermost is at
            // 0.43 of the radius; bands under 0.02 are skipped.
            double r = radius * (1.0 - b * BAND_GAP);
            if (r <= 0.02) {
                continue;
            }
            double rIn = r * (1.0 - BAND_WIDTH);
            double alpha = (0.70 + 0.08 * b) * lit * fade;
            if (b >= INNER_BAND) {
                alpha *= 1f - fadeFrom;
            }
            spinBand(buffer, cam, camLeft, camUp, centre, rIn, r, radius * BAND_DEPTH,
                    spin(t, b), b % 2 == 0 ? VIOLET : VIOLET_DEEP, CREAM, (float) alpha);
        }
    }

    /**
     * One spinning band with depth: per segment a front face, a back face and an outer wall,
     * three quads, so it has a face at most view angles.
     */
    private void spinBand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 centre, double rIn, double rOut, double depth, double spin,
                          int colorA, int colorB, float alpha) {
        if (alpha <= 0.02f) {
            return;
        }
        Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
        // Band depth is extruded along the move direction, with +Z as the fallback for a zero
        // direction.
        Vec3 fwd = dir.lengthSqr() < 1.0E-9 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 half = fwd.scale(depth * 0.5);
        double step = Math.PI * 2 / BAND_SEGMENTS;
        for (int i = 0; i < BAND_SEGMENTS; i++) {
            double a0 = spin + step * i;
            double a1 = a0 + step;
            // Two-tone facets so the rotation reads.
            int c = i % 2 == 0 ? colorA : colorB;
            float a = i % 2 == 0 ? alpha : alpha * 0.85f;
            Vec3 i0 = MoveFxDraw.onRing(centre, left, up, (float) rIn, a0);
            Vec3 i1 = MoveFxDraw.onRing(centre, left, up, (float) rIn, a1);
            Vec3 o0 = MoveFxDraw.onRing(centre, left, up, (float) rOut, a0);
            Vec3 o1 = MoveFxDraw.onRing(centre, left, up, (float) rOut, a1);
            quad(buffer, cam, i0.add(half), o0.add(half), o1.add(half), i1.add(half), c, a);
            // The back face is drawn fainter than the front face and the wall in between, so the
            // ring reads as solid.
            quad(buffer, cam, i0.subtract(half), o0.subtract(half), o1.subtract(half), i1.subtract(half), c, a * 0.55f);
            quad(buffer, cam, o0.add(half), o0.subtract(half), o1.subtract(half), o1.add(half), c, a * 0.75f);
        }
    }

    private void quad(VertexConsumer buffer, Vec3 cam, Vec3 p00, Vec3 p01, Vec3 p11, Vec3 p10,
                      int color, float alpha) {
        FxGeometry.quadFace(buffer, cam, p00.x, p00.y, p00.z, p01.x, p01.y, p01.z,
                p11.x, p11.y, p11.z, p10.x, p10.y, p10.z, color, alpha);
    }

    /** The victim's own small eye-nests, fading out over the handover as the lids close. */
    private void victimEyes(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float open = 1f - handover(t);
        // Fades as lids() closes. Both read handover(t), so the eyes vanish exactly as the lids
        // meet.
        if (open <= 0.02f) {
            return;
        }
        double r = Math.max(0.08, targetBox.getXsize() * 0.14) * VICTIM_GROW;
        for (int side = -1; side <= 1; side += 2) {
            nest(buffer, cam, camLeft, camUp, victimNestAt(side), r, t, open * 0.95f, VICTIM_BANDS, 0f);
        }
    }

    /** A faint pulsing ring at the base of the falling weight stand, kept above the floor. */
    private void weightRim(VertexConsumer buffer, Vec3 cam, float t) {
        double y = crown().y + lidLift(t);
        // Keeps the rim just above the floor once the press would sink it.
        if (y < floorY + GROUND_CLEAR) {
            y = floorY + GROUND_CLEAR;
        }
        float r = (float) (footprint() * LID_LOW_R);
        float pulse = 0.22f + 0.10f * (float) Math.sin(t * 0.22);
        FxGeometry.ring(buffer, cam, targetCenter.x, y, targetCenter.z, r, (float) (bodySpan * 0.1), SLEEP_RIM,
                pulse * fade, LID_SIDES);
    }

    /** Breath bubbles: each a lathed skin, a specular cap and a soft camera-facing halo, growing
     *  and fading as it rises. */
    private void breath(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Bubble b : bubbles) {
            // Render time may land before the bubble's birth tick, so k is clamped to 0.
            float k = (t - b.born) / (float) BUBBLE_LIFE;
            if (k < 0f) {
                k = 0f;
            }
            float alpha = (0.34f - 0.18f * k) * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            float r = b.radius * (1f + k * 0.45f);
            // Bubble skin: a full sphere band from bottom to top pole.
            FxGeometry.sphereBand(buffer, cam, b.pos, new Vec3(0, 1, 0), r,
                    (float) -(Math.PI / 2), (float) (Math.PI / 2), 3, 8,
                    VIOLET_DEEP, BUBBLE_SKIN, alpha * 0.6f, alpha);
            // Specular cap near the top.
            FxGeometry.disc(buffer, cam, b.pos.add(0, r * 0.55, 0), new Vec3(0, 1, 0),
                    r * 0.42f, 8, CREAM, BUBBLE_SKIN, alpha * 1.1f, 0f);
            // Camera-facing soft halo.
            FxGeometry.puff(buffer, cam, camLeft, camUp, b.pos.x, b.pos.y, b.pos.z,
                    r * 1.4f, BUBBLE_SKIN, VIOLET, alpha * 0.18f, 9);
        }
    }

    /**
     * The dark pass: the nests' pupils, the victim's closing lids and the weight stand.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float lit = nestAlpha(t);
        if (lit > 0.01f) {
            // The pupil is about a fifth of the nest radius (0.24 * 0.9 = 0.216).
            double r = nestRadius(t) * 0.24 * 0.9;
            if (r > 0.02) {
                if (t <= travelEnd) {
                    for (int side = -1; side <= 1; side += 2) {
                        pupil(fog, cam, camLeft, camUp, nestAt(side, t), r, lit);
                    }
                } else {
                    pupil(fog, cam, camLeft, camUp, face(), r, lit);
                }
            }
        }

        // Lids close over the victim's eyes during the handover.
        if (t > travelEnd) {
            lids(fog, cam, camLeft, camUp, t);
        }
        // The weight stand once the victim sleeps.
        if (t > settleEnd) {
            weight(fog, cam, t);
        }
    }

    /** One dark pupil: a camera-facing disc at the nest's centre. */
    private void pupil(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                       Vec3 centre, double radius, float lit) {
        Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
        Vec3 axis = left.cross(up);
        // Disc normal faces the camera. This fails only if camLeft and camUp are parallel.
        axis = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 0, 1) : axis.normalize();
        FxGeometry.disc(fog, cam, centre, axis, (float) radius, 12,
                PUPIL, PUPIL, 0.92f * lit * fade, 0.55f * lit * fade);
    }

    /**
     * Eyelids closing over each victim eye during the {@link #handover}: an upper and a lower lid
     * per eye whose inner edges move from the lid radius to the eye centre as it progresses.
     */
    private void lids(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float shut = handover(t);
        if (shut <= 0.01f) {
            return;
        }
        Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
        double r = Math.max(0.1, targetBox.getXsize() * 0.18) * VICTIM_GROW;
        for (int side = -1; side <= 1; side += 2) {
            Vec3 c = victimNestAt(side);
            for (int half = -1; half <= 1; half += 2) {
                // At shut 0 the edge sits one radius out; at shut 1 both lids meet at the eye
                // centre.
                Vec3 edge = c.add(up.scale(half * r * (1.0 - shut)));                // lid meets at the seam
                Vec3 a = edge.add(left.scale(-r));
                Vec3 b = edge.add(left.scale(r));
                Vec3 far = c.add(up.scale(half * r * 1.25));                         // the lid's outer edge
                Vec3 fa = far.add(left.scale(-r * 0.75));
                Vec3 fb = far.add(left.scale(r * 0.75));
                quad(fog, cam, a, b, fb, fa, PUPIL, 0.85f * shut * fade);
            }
        }
    }

    /**
     * The weight stand in the dark pass: a broad base disc, a tapered column and a narrower cap,
     * falling with {@link #lidLift} onto the victim's crown.
     */
    private void weight(VertexConsumer fog, Vec3 cam, float t) {
        // Fades in over the first two ticks of sleep.
        float in = Math.min(1f, (t - settleEnd) / 2f);
        if (in <= 0.02f) {
            return;
        }
        double y = crown().y + lidLift(t);
        // Never lower than just above the floor.
        double rest = floorY + GROUND_CLEAR + bodySpan * 0.20;
        if (y < rest) {
            y = rest;
        }
        Vec3 low = new Vec3(targetCenter.x, y, targetCenter.z);                   // base
        Vec3 high = low.add(0, LID_THICK * bodySpan, 0);                 // column top
        Vec3 cap = high.add(0, LID_THICK * bodySpan * 0.7, 0);           // cap top
        float rLow = (float) (footprint() * LID_LOW_R);                    // base radius
        float rHigh = (float) (footprint() * LID_HIGH_R);                  // column top radius
        float alpha = 0.88f * in * fade;
        FxGeometry.disc(fog, cam, low, new Vec3(0, 1, 0), rLow, LID_SIDES,
                SLEEP_INDIGO, SLEEP_INDIGO, alpha, alpha * 0.8f);
        FxGeometry.cylinder(fog, cam, low, high, rLow, rHigh, LID_SIDES, SLEEP_INDIGO, SLEEP_INDIGO, alpha, alpha * 0.9f);
        FxGeometry.cylinder(fog, cam, high, cap, rHigh, rHigh * 0.8f, LID_SIDES, SLEEP_INDIGO, SLEEP_INDIGO,
                alpha * 0.9f, alpha * 0.75f);
        FxGeometry.disc(fog, cam, cap, new Vec3(0, 1, 0), rHigh * 0.8f, LID_SIDES, SLEEP_INDIGO, SLEEP_INDIGO,
                alpha * 0.8f, alpha * 0.6f);
    }
}
