/*
 * Plays a staged move effect from a caster at source toward a target: air lanes collapse behind
 * the caster, a twisting dark current travels to and through the target, then five gapped collars
 * drop around the caster. The constructor turns a 48-tick nominal schedule into tick beats for the
 * real duration. onTick uses those beats with the integer age to fire one-shot sounds, hits and
 * particles and to update the shared state: reversed, passed, ringsDown, faces and throughFlash.
 * renderCore and renderDark read that state with a fractional time t. Every path point is
 * recomputed per call from source, the target box and the aim, so no position is cached.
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
 * Ominous wind: air is drawn in behind the caster, released as a twisting dark
 * current that passes through the target, and the move ends with a ladder of
 * collars dropping around the caster.
 */
final class OminousWindFx extends AbstractMoveFx {

    // ---- palette ----
    private static final int NIGHT = 0xFF0E0716;
    /**
     * Colour constants, paired as start and end colours in the ribbon, cylinder, mote and shading
     * calls below.
     */
    private static final int CURRENT = 0xFF241238;
    private static final int BRUISE = 0xFF3E2158;
    private static final int BONE = 0xFFC9C2B2;
    private static final int BONE_DIM = 0xFF7E7868;
    private static final int VOID = 0xFF06040A;

    // ---- beats (nominal clock @48, scaled) ----
    private static final int NOMINAL = 48;
    /** End of the indraw: the air lanes are pulled in behind the caster. */
    private static final int INDRAW_END_N = 16;
    /** End of the crossing. */
    private static final int CROSS_END_N = 32;
    /** The current reaches and passes through the target. */
    private static final int THROUGH_N = 34;
    /** The current has fully left the target. */
    private static final int THROUGH_END_N = 40;
    /** The bands begin dropping around the caster. */
    private static final int SETTLE_N = 40;
    /** Final beat: a single bass note. */
    private static final int LAST_BEAT_N = 46;
    /**
     * Beats in real ticks, fixed in the constructor; the clamps there keep indrawEnd, crossEnd,
     * throughAt and throughEnd in that order for ordinary durations.
     */
    private final int indrawEnd;
    private final int crossEnd;
    private final int throughAt;
    private final int throughEnd;
    private final int settleAt;
    private final int lastBeat;

    // ---- model ----
    private static final int DRAWS = 7;
    /**
     * Samples per lane ribbon; LANE_STRIPS sets the floor strips and STRAND_POINTS the samples per
     * strand, which make 11 segments.
     */
    private static final int DRAW_POINTS = 7;
    private static final int LANE_STRIPS = 7;
    private static final int STRANDS = 4;
    private static final int STRAND_POINTS = 12;
    private static final int STRAND_SIDES = 6;
    private static final double STRAND_TWIST = 1.6;
    /**
     * Faces surface every FACE_EVERY ticks of the crossing, at most MAX_FACES at once, and are
     * dropped once older than FACE_LIFE ticks; FACE_SEGMENTS wedges make each half plate.
     */
    private static final int FACE_EVERY = 5;
    private static final int FACE_LIFE = 6;
    private static final int MAX_FACES = 2;
    private static final int FACE_SEGMENTS = 8;
    /**
     * Five bands, born RING_GAP ticks apart from settleAt, each falling into its seat over
     * RING_DROP ticks; RING_SIDES sets the rim arc resolution.
     */
    private static final int RINGS = 5;
    private static final int RING_SIDES = 20;
    private static final int RING_DROP = 3;
    private static final int RING_GAP = 2;
    /**
     * Each collar has BAND_SIDES segments and a gap of BAND_GAP radians either side of its gap
     * angle, which advances BAND_TURN radians per band so successive gaps do not line up.
     */
    private static final int BAND_SIDES = 16;
    private static final double BAND_GAP = 0.42;
    private static final double BAND_TURN = 2.3;
    /**
     * Resolution of the dome shells at the head of the current and around the target.
     */
    private static final int SHELL_RINGS = 3;
    private static final int SHELL_SIDES = 14;

    /** Latitude limit for the dome shells. */
    private static final float POLE = 1.5708F;

    /** World up. */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Set to 1 on the passage tick and multiplied by 0.86 at the start of each later tick, so it
     * is about 0.47 five ticks on; passage() lengthens the exit strands as it decays.
     */
    private float throughFlash;

    /**
     * Live faces, added by surface() during the crossing and pruned at the end of each tick; both
     * render passes read this list.
     */
    private final List<Face> faces = new ArrayList<>();
    /**
     * Per-lane and per-strand random parameters, drawn once in the constructor so each lane and
     * strand keeps its shape for the whole move.
     */
    private final double[] drawAngle = new double[DRAWS];
    private final double[] drawReach = new double[DRAWS];
    private final double[] strandPhase = new double[STRANDS];
    private final double[] strandRadius = new double[STRANDS];
    /** How far behind the caster the draw lanes reach, in caster spans. */
    private static final double BACK_REACH = 2.6;

    /**
     * One-shot guards for the release and the passage, plus the count of bands that have started
     * dropping; bandRims and bands draw only the first ringsDown bands.
     */
    private boolean reversed;
    private boolean passed;
    private int ringsDown;

    private static final class Face {
        double u;      // along-flight position at birth
        double across; // offset along the lateral
        double lift;   // offset along UP
        /**
         * Half-height of the face in blocks, 0.20 to 0.32 caster spans.
         */
        float r;
        int side;      // which way the face turns
        /**
         * Tick the face surfaced; its fade in and out and its removal are measured from here.
         */
        int born;
    }

    OminousWindFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Beats are derived in dependency order: crossEnd needs throughAt, indrawEnd needs
        // crossEnd, and later beats are pushed past throughAt. For a 24-tick move: throughAt =
        // min(16, 17) = 16, crossEnd = min(15, 16) = 15, indrawEnd = min(11, 8) = 8, throughEnd =
        // min(22, max(20, 20)) = 20, settleAt = max(19, min(13, 20)) = 19, lastBeat = min(23,
        // max(21, 23)) = 23.
        throughAt = Math.min(duration - 8, Math.max(8, beat(THROUGH_N)));
        crossEnd = Math.min(throughAt - 1, Math.max(6, beat(CROSS_END_N)));
        indrawEnd = Math.min(crossEnd - 4, Math.max(4, beat(INDRAW_END_N)));
        throughEnd = Math.min(duration - 2, Math.max(throughAt + 4, beat(THROUGH_END_N)));
        settleAt = Math.max(throughAt + 3, Math.min(duration - 11, beat(SETTLE_N)));
        lastBeat = Math.min(duration - 1, Math.max(settleAt + 2, beat(LAST_BEAT_N)));
        for (int i = 0; i < DRAWS; i++) {
            // Seven lanes spaced 2π/7 apart with up to 0.4 rad of jitter each; reach multipliers
            // fall between 0.65 and 1.2.
            drawAngle[i] = i * (Math.PI * 2 / DRAWS) + rnd.nextDouble() * 0.4;
            drawReach[i] = 0.65 + rnd.nextDouble() * 0.55;
        }
        for (int i = 0; i < STRANDS; i++) {
            // Four strands a quarter turn apart plus up to 0.3 rad of jitter, with radius factors
            // from 0.5 to 0.95.
            strandPhase[i] = i * (Math.PI * 0.5) + rnd.nextDouble() * 0.3;
            strandRadius[i] = 0.5 + rnd.nextDouble() * 0.45;
        }
    }

    /**
     * Scales a nominal beat to the real duration, rounding and never returning less than 1; with a
     * duration of 96, beat(34) is 68.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    // ---- geometry ----

    /** Floor height under the target. */
    private double floorY() {
        // Caster-side shapes such as coldLane and clampAbove also use this height, so they follow
        // the target's floor, not the caster's.
        return targetBox.minY;
    }

    /**
     * Caster height above the target's floor, clamped to 0.9 to 4.0 blocks; most sizes and offsets
     * below are multiples of this span.
     */
    private double casterSpan() {
        return Math.max(0.9, Math.min(4.0, source.y - floorY()));
    }

    /**
     * The target box's size from getSize, never below 0.9; it sizes the tunnel, the exit strands
     * and the end of the flight.
     */
    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    /**
     * Horizontal aim; when the aim is almost vertical (squared length up to 1e-6) it falls back to
     * +X, so side() stays defined.
     */
    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        return f.lengthSqr() > 1.0E-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    /**
     * Horizontal perpendicular to flat(), a quarter turn about Y: flat (1,0,0) gives side (0,0,1).
     */
    private Vec3 side() {
        Vec3 f = flat();
        return new Vec3(-f.z, 0, f.x);
    }

    /** Keep a point slightly above the floor. */
    private Vec3 clampAbove(Vec3 p) {
        // Only the y of a point below floor + 0.14 is raised; x and z are kept.
        double floor = floorY() + 0.14;
        return p.y < floor ? new Vec3(p.x, floor, p.z) : p;
    }

    // ---- flight path ----

    /** Point behind and slightly below the caster where the current starts. */
    private Vec3 backOf() {
        // With a span of 2, this point is 0.7 blocks behind and 0.24 below the caster.
        return source.subtract(flat().scale(casterSpan() * 0.35))
                .subtract(0, casterSpan() * 0.12, 0);
    }

    private Vec3 drawEnd(int i) {
        double a = drawAngle[i];
        // With a span of 2 and a factor of 1.0, the lane end lies 5.2 blocks behind backOf; the
        // lane angle spreads ends up to 0.8 spans sideways and 0.45 spans up or down around that
        // line.
        double reach = casterSpan() * BACK_REACH * drawReach[i];
        Vec3 p = backOf()
                .subtract(flat().scale(reach))
                .add(side().scale(Math.cos(a) * casterSpan() * 0.8))
                .add(0, Math.sin(a) * casterSpan() * 0.45, 0);
        return clampAbove(p);
    }

    private float swallowed(float t) {
        // Indraw progress t / indrawEnd; max(1, …) keeps the divisor positive when a very short
        // duration drives indrawEnd to zero or below.
        return clamp01(t / Math.max(1, indrawEnd));
    }

    /** Fraction of the flight path at which the target is reached. */
    private double entryU() {
        Vec3 from = backOf();
        // The flight ends 0.9 body spans past the exit point; strandPoint and spine use the same
        // end, so u means the same in all three.
        Vec3 to = exitPoint().add(flat().scale(bodySpan() * 0.9));
        double total = from.distanceTo(to);
        if (total < 1.0E-4) return 0.80;
        // Straight-line distance ratio: an impact 6 blocks from the start of a 10-block path gives
        // 0.6; the result is clamped to 0.15 to 0.92, or is 0.80 when the path has no length.
        return Math.max(0.15, Math.min(0.92, from.distanceTo(impactPoint) / total));
    }

    /** Leading edge of the current: eases in until the target, then runs on to the end. */
    private float head(float t) {
        if (t <= indrawEnd) return 0;
        double body = entryU();
        if (t < throughAt) {
            float k = clamp01((t - indrawEnd) / Math.max(1, throughAt - indrawEnd));
            // Smoothstep of the approach progress, so the head slows as it nears the target; k =
            // 0.5 gives half of entryU.
            float eased = k * k * (3 - 2 * k);
            return (float) (body * eased);
        }
        // After the passage the head moves linearly from entryU to 1 by throughEnd, starting where
        // the approach ended, so there is no jump.
        float k = clamp01((t - throughAt) / Math.max(1, throughEnd - throughAt));
        return (float) (body + (1.0 - body) * k);
    }

    /** Trailing edge of the current, starting a few beats after the indraw. */
    private float tail(float t) {
        // For 48 ticks, from = 16 + 5 = 21 and the tail reaches 1 at tick 43, so it sits at 0.5 on
        // tick 32; once it meets the head, current() draws nothing.
        int from = indrawEnd + Math.max(2, beat(5));
        return clamp01((t - from) / Math.max(1, throughEnd + 3 - from));
    }

    private Vec3 strandPoint(int strand, double u, float t) {
        Vec3 from = backOf();
        Vec3 to = exitPoint().add(flat().scale(bodySpan() * 0.9));
        Vec3 c = from.lerp(to, u);
        // Swell peaks at 1.15 mid-path and is 0.35 at both ends, so strands bulge between caster
        // and target.
        double swell = 0.35 + 0.8 * Math.sin(Math.min(1.0, u) * Math.PI);
        // The angle advances 1.6 rad over the whole path and drifts 0.03 rad per tick, so the
        // twist also turns over time; passage() reuses the angle at u = 1.
        double ang = strandPhase[strand] + u * STRAND_TWIST - t * 0.03;
        double r = strandRadius[strand] * swell * Math.max(0.5, casterSpan() * 0.45);
        // The vertical offset is squashed to 0.7 of the lateral one, giving an elliptical
        // cross-section.
        Vec3 off = side().scale(Math.cos(ang) * r)
                .add(0, Math.sin(ang) * r * 0.7, 0);
        return clampAbove(c.add(off));
    }

    /** Center line of the current, with a slight vertical bob. */
    private Vec3 spine(double u, float t) {
        Vec3 from = backOf();
        Vec3 to = exitPoint().add(flat().scale(bodySpan() * 0.9));
        Vec3 c = from.lerp(to, u);
        // Bob amplitude is 0.06 spans, with a phase that varies with both time and u.
        double bob = Math.sin(t * 0.09 + u * 3.0);
        return clampAbove(c.add(0, bob * casterSpan() * 0.06, 0));
    }

    /** Point just past the target along the aim direction. */
    private Vec3 exitPoint() {
        // The offset uses the full aim direction, vertical part included, scaled by 0.6 of the
        // larger horizontal box extent.
        return targetCenter.add(dir.scale(Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.6));
    }

    private Vec3 ringCenter(int i) {
        // Ring 0 sits 0.06 spans below the caster position and each later ring 0.19 spans lower,
        // down to 0.82 spans for ring 4.
        return new Vec3(source.x, source.y - casterSpan() * (0.82 - 0.19 * (RINGS - 1 - i)), source.z);
    }

    private float ringRadius(int i) {
        // Radius grows 0.04 spans per ring, from 0.52 to 0.68 spans.
        return (float) (casterSpan() * (0.52 + 0.04 * i));
    }

    private int ringBorn(int i) {
        return settleAt + i * RING_GAP;
    }

    /** Each band drops from above into its seat over RING_DROP ticks. */
    private double ringY(int i, float t) {
        // 1 − k² makes the fall speed up: with a span of 2, a band starts 2.6 blocks above its
        // seat, is 1.95 above at k = 0.5 and lands at k = 1.
        float k = clamp01((t - ringBorn(i)) / RING_DROP);
        double drop = casterSpan() * 1.3 * (1.0 - k * k);
        return ringCenter(i).y + drop;
    }

    // ---- ticking ----

    @Override
    protected void onTick() {
        // Decay runs before the passage can set the flash, so the flash reads 1 on the passage
        // tick itself.
        throughFlash *= 0.86f;

        if (age == 1) {
            channelSelf(crossEnd);
            sound(backOf(), SoundEvents.VAULT_AMBIENT, 0.55f, 0.5f);
            sound(backOf(), SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.55f);
            sound(backOf(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.50f, 0.5f);
        }

        // Indraw: motes and smoke pulled in toward the caster.
        if (age <= indrawEnd) {
            // gatherSelf strength rises from 0.3 to 0.8 as the indraw completes.
            gatherSelf(0.3f + 0.5f * swallowed(age));
            if (age % 4 == 0) sound(backOf(), SoundEvents.CANDLE_EXTINGUISH, 0.22f, 0.55f);
            // Every other tick, a mote and a puff start at a random point on a random lane and
            // move toward backOf.
            if (age % 2 == 0) {
                int i = rnd.nextInt(DRAWS);
                Vec3 at = drawEnd(i).lerp(backOf(), rnd.nextDouble());
                mote(at, backOf().subtract(at).normalize().scale(0.09),
                        10 + rnd.nextInt(5), 0.03f, BONE_DIM, CURRENT, 0.0f, 0.95f);
                puff(at.add(jitter(0.2)), backOf().subtract(at).normalize().scale(0.05),
                        24 + rnd.nextInt(10), 0.3f, 0.03f, NIGHT, 0.3f);
            }
            // Nothing after this runs during the indraw, face pruning included; no faces exist
            // yet.
            return;
        }

        // Reversal: the current is released.
        if (!reversed) {
            // Runs only on the first tick after indrawEnd; reversed guards it.
            reversed = true;
            thrustSelf(0.0f);
            sound(backOf(), SoundEvents.ENDER_DRAGON_FLAP, 0.85f, 0.5f);
            sound(backOf(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.60f, 0.5f);
            sound(backOf(), SoundEvents.SCULK_VEIN_BREAK, 0.55f, 0.6f);
        }

        // Crossing: faces surface along the flight.
        if (age < throughAt) {
            braceSelf(0.45f);
            // Spawns only on ticks divisible by 5, and only while fewer than two faces are alive.
            if (age % FACE_EVERY == 0 && faces.size() < MAX_FACES) surface();
            if (age % 3 == 0) {
                // Every third tick plays a sound at the head and leaves a puff at 0.8 of the head
                // position.
                sound(spine(head(age), age), SoundEvents.CANDLE_EXTINGUISH, 0.18f, 0.5f);
                puff(spine(head(age) * 0.8, age).add(jitter(casterSpan() * 0.35)),
                        flat().scale(0.03), 26 + rnd.nextInt(10), 0.34f, 0.035f, NIGHT, 0.32f);
            }
        }

        // Passage: the current hits the target and bursts out the far side.
        if (age == throughAt && !passed) {
            // passed keeps this block one-shot even if throughAt were seen twice.
            passed = true;
            throughFlash = 1.0f;
            strikeTarget(1.3f, React.COWER);
            traumaNear(0.7f, 32.0);
            sound(impactPoint, SoundEvents.PHANTOM_BITE, 0.85f, 0.6f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASS.value(), 0.85f, 0.5f);
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 0.8f, 0.5f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.75f, 0.5f);
            for (int i = 0; i < 24; i++) {
                // Each direction is the aim tilted by 0.55 of a perpendicular at a random angle
                // around it, then normalised, so motes spray in a cone out of the far side at 0.14
                // to 0.38 per tick.
                Vec3 out = dir.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.55)).normalize();
                mote(exitPoint(), out.scale(0.14 + rnd.nextDouble() * 0.24),
                        14 + rnd.nextInt(10), 0.04f, BONE_DIM, NIGHT, 0.008f, 0.95f);
            }
            for (int i = 0; i < 10; i++)
                puff(exitPoint().add(jitter(bodySpan() * 0.4)),
                        dir.scale(0.06).add(jitter(0.02)), 28 + rnd.nextInt(12), 0.4f, 0.05f, NIGHT, 0.38f);
        }

        // The tail is still passing through the target.
        if (age > throughAt && age <= throughEnd && age % 3 == 0)
            sound(exitPoint(), SoundEvents.CANDLE_EXTINGUISH, 0.16f, 0.5f);

        // Settle: the bands drop one after another around the caster.
        if (age >= settleAt) {
            // This channelSelf lasts for the rest of the move, and at least 6.
            if (age == settleAt) channelSelf(Math.max(6.0f, duration - settleAt));
            // Advances ringsDown past every band whose birth tick has arrived; each band gets one
            // note, with pitch stepping down 0.06 per band from 0.85 to 0.61.
            while (ringsDown < RINGS && age >= ringBorn(ringsDown)) {
                sound(ringCenter(ringsDown), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
                        0.34f, 0.85f - ringsDown * 0.06f);
                ringsDown++;
            }
            // Every fourth tick, one random band that has finished dropping sheds a mote at angle
            // age × 0.3 on its circle.
            if (age % 4 == 0) {
                int i = rnd.nextInt(RINGS);
                if (age >= ringBorn(i) + RING_DROP) {
                    Vec3 on = ringCenter(i).add(Math.cos(age * 0.3) * ringRadius(i), 0,
                            Math.sin(age * 0.3) * ringRadius(i));
                    mote(on, new Vec3(0, -0.01, 0), 14, 0.028f, BONE_DIM, NIGHT, 0.002f, 0.97f);
                }
            }
        }

        // Final beat: a single bass note.
        if (age == lastBeat)
            sound(source, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.5f);

        // A face is pruned once it is more than FACE_LIFE ticks old; one born on tick 10 is last
        // kept on tick 16.
        faces.removeIf(f -> age - f.born > FACE_LIFE);
    }

    private void surface() {
        Face f = new Face();
        // The face sits 0.10 to 0.28 behind the head, but never before 0.08; with the head at 0.5,
        // u falls between 0.22 and 0.40.
        f.u = Math.max(0.08, head(age) - 0.10 - rnd.nextDouble() * 0.18);
        f.across = (rnd.nextDouble() - 0.5) * casterSpan() * 0.7;
        // Lift ranges from −0.175 to +0.325 spans, biased upward.
        f.lift = (rnd.nextDouble() - 0.35) * casterSpan() * 0.5;
        f.r = (float) (casterSpan() * (0.20 + rnd.nextDouble() * 0.12));
        f.side = rnd.nextBoolean() ? 1 : -1;
        f.born = age;
        faces.add(f);
    }

    private Vec3 faceAt(Face f, float t) {
        // Adds 5% of the current head to the birth position, so the face drifts forward as the
        // head advances.
        return spine(f.u + head(t) * 0.05, t)
                .add(side().scale(f.across))
                .add(0, f.lift, 0);
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The core pass draws the thin bone-coloured rims; renderDark draws the fog shapes they
        // sit on.
        drawRims(buffer, cam, camLeft, camUp, t);
        faceEdges(buffer, cam, t);
        bandRims(buffer, cam, t);
    }

    /** Thin bright rims on the draw lanes. */
    private void drawRims(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Lanes show until crossEnd; after indrawEnd they are fully collapsed (eaten is 1) and
        // fade out over beat(6) ticks.
        if (t > crossEnd) return;
        float eaten = swallowed(t);
        float left = t <= indrawEnd ? 1 : Math.max(0, 1 - (t - indrawEnd) / Math.max(1, beat(6)));
        if (left <= 0.02f) return;
        // One point array is refilled for each lane before its ribbon call.
        Vec3[] pts = new Vec3[DRAW_POINTS];
        Vec3 back = backOf();
        for (int i = 0; i < DRAWS; i++) {
            Vec3 far = drawEnd(i);
            for (int k = 0; k < DRAW_POINTS; k++) {
                double u = k / (double) (DRAW_POINTS - 1);
                // lanes shrink toward the back as they are swallowed
                pts[k] = back.lerp(far, u * (1.0 - eaten))
                        .add(side().scale(Math.sin(u * 5 + i) * casterSpan() * 0.05));
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (casterSpan() * 0.015), (float) (casterSpan() * 0.05),
                    BONE_DIM, CURRENT, 0.22f * left * fade, 0.0f);
        }
    }

    private void faceEdges(VertexConsumer buffer, Vec3 cam, float t) {
        for (Face f : faces) {
            float age0 = t - f.born;
            if (age0 < 0) continue;
            // Fades in over the first 2 ticks and out over the last 2: at 1 tick old show is 0.5,
            // at 3 ticks 1, and at 5 ticks 0.5.
            float show = clamp01(age0 / 2.0f) * clamp01((FACE_LIFE - age0) / 2.0f);
            if (show <= 0.03f) continue;
            Vec3 at = faceAt(f, t);
            // f.side picks which side the shards point toward.
            Vec3 across = side().scale(f.side);
            float r = f.r;
            float a = 0.34f * show * fade;
            // vertical bone edge of the face
            FxGeometry.cylinder(buffer, cam, at.subtract(0, r, 0), at.add(0, r, 0),
                    r * 0.055f, r * 0.055f, 5, BONE, BONE_DIM, a, a * 0.5f);
            // bone shards along the upper and lower edge
            FxGeometry.shard(buffer, cam, at.add(across.scale(r * 0.12)).add(0, r * 0.46, 0),
                    at.add(across.scale(r * 0.72)).add(0, r * 0.28, 0), r * 0.09f, BONE_DIM, BONE, a);
            FxGeometry.shard(buffer, cam, at.subtract(0, r * 0.62, 0),
                    at.add(across.scale(r * 0.62)).subtract(0, r * 0.30, 0), r * 0.07f, BONE_DIM, BONE, a * 0.8f);
        }
    }

    private void bandRims(VertexConsumer buffer, Vec3 cam, float t) {
        for (int i = 0; i < ringsDown; i++) {
            // Rims share the collar's 1.15 radius and sit on its top edge, 0.055 spans up; the arc
            // leaves out 2 × BAND_GAP radians centred on BAND_TURN × i, the same gap collar()
            // cuts.
            float set = clamp01((t - ringBorn(i)) / RING_DROP);
            if (set <= 0.02f) continue;
            Vec3 c = new Vec3(ringCenter(i).x, ringY(i, t), ringCenter(i).z);
            float r = ringRadius(i) * 1.15f;
            double from = BAND_TURN * i + BAND_GAP;
            FxGeometry.ringArc(buffer, cam, c.x, c.y + casterSpan() * 0.055, c.z, r,
                    r * 0.09f, from, from + Math.PI * 2 - BAND_GAP * 2, BONE_DIM, 0.24f * set * fade,
                    RING_SIDES);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        coldLane(fog, cam, t);
        draws(fog, cam, camLeft, camUp, t);
        current(fog, cam, t);
        facePlates(fog, cam, t);
        passage(fog, cam, t);
        bands(fog, cam, t);
    }

    /** Dark lane on the floor behind the caster, growing as the air is drawn in. */
    private void coldLane(VertexConsumer fog, Vec3 cam, float t) {
        // Lane length follows indraw progress up to 2.6 spans; after the indraw the lane fades
        // over beat(10) ticks.
        float run = swallowed(t);
        if (run <= 0.02f) return;
        float left = t <= indrawEnd ? 1 : Math.max(0, 1 - (t - indrawEnd) / Math.max(1, beat(10)));
        if (left <= 0.02f) return;
        // Starts under the caster, but at the target's floor height, raised 0.03.
        Vec3 start = new Vec3(source.x, floorY() + 0.03, source.z);
        double reach = casterSpan() * BACK_REACH * run;
        double half = casterSpan() * 0.85;
        for (int j = 0; j < LANE_STRIPS; j++) {
            double k0 = j / (double) LANE_STRIPS;
            double k1 = (j + 1) / (double) LANE_STRIPS;
            Vec3 p0 = start.subtract(flat().scale(reach * k0));
            Vec3 p1 = start.subtract(flat().scale(reach * k1));
            // Each strip is a trapezoid whose half-width grows from 0.55 to 1.0 of 0.85 spans
            // toward the far end.
            double w0 = half * (0.55 + 0.45 * k0);
            double w1 = half * (0.55 + 0.45 * k1);
            Vec3 l0 = p0.add(side().scale(w0));
            Vec3 r0 = p0.subtract(side().scale(w0));
            Vec3 l1 = p1.add(side().scale(w1));
            Vec3 r1 = p1.subtract(side().scale(w1));
            FxGeometry.quadFace(fog, cam, l0.x, l0.y, l0.z, r0.x, r0.y, r0.z,
                    r1.x, r1.y, r1.z, l1.x, l1.y, l1.z, NIGHT, 0.24f * left * fade);
        }
    }

    private void draws(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The cut-off falls where left reaches zero; these are wider fog versions of the drawRims
        // lanes, with the same point layout.
        if (t > indrawEnd + beat(6)) return;
        float eaten = swallowed(t);
        float left = t <= indrawEnd ? 1 : Math.max(0, 1 - (t - indrawEnd) / Math.max(1, beat(6)));
        if (left <= 0.02f) return;
        Vec3[] pts = new Vec3[DRAW_POINTS];
        Vec3 back = backOf();
        for (int i = 0; i < DRAWS; i++) {
            Vec3 far = drawEnd(i);
            for (int k = 0; k < DRAW_POINTS; k++) {
                double u = k / (double) (DRAW_POINTS - 1);
                pts[k] = back.lerp(far, u * (1.0 - eaten))
                        .add(side().scale(Math.sin(u * 5 + i) * casterSpan() * 0.05));
            }
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                    (float) (casterSpan() * 0.10), (float) (casterSpan() * 0.22),
                    NIGHT, CURRENT, 0.55f * left * fade, 0.75f * left * fade);
        }
    }

    /** Twisting strands of the current between its tail and head. */
    private void current(VertexConsumer fog, Vec3 cam, float t) {
        if (t <= indrawEnd) return;
        float front = head(t);
        float back = tail(t);
        // When the tail has caught the head, nothing is drawn.
        if (front - back <= 0.02f) return;
        float alpha = 0.7f * fade;
        float tube = (float) Math.max(0.1, casterSpan() * 0.17);
        for (int s = 0; s < STRANDS; s++) {
            Vec3 prev = strandPoint(s, back, t);
            for (int k = 1; k < STRAND_POINTS; k++) {
                // Twelve samples from tail to head give 11 cylinder segments per strand.
                double u = back + (front - back) * k / (double) (STRAND_POINTS - 1);
                Vec3 next = strandPoint(s, u, t);
                // Taper makes segments thickest mid-path (1.0) and 0.45 at the ends.
                float taper = (float) (0.45 + 0.55 * Math.sin(Math.min(1.0, u) * Math.PI));
                FxGeometry.cylinder(fog, cam, prev, next, tube * taper, tube * taper,
                        STRAND_SIDES, NIGHT, CURRENT, alpha, alpha * 0.85f);
                prev = next;
            }
        }
        // dark dome at the head of the current
        if (front < 1.0f) {
            Vec3 at = spine(front, t);
            FxGeometry.sphereBand(fog, cam, at, flat(),
                    (float) (casterSpan() * 0.34), -POLE, POLE, SHELL_RINGS, SHELL_SIDES,
                    VOID, CURRENT, 0.72f * fade, 0.5f * fade);
        }
    }

    /** Dark half-plates for the faces, each with a single eye socket. */
    private void facePlates(VertexConsumer fog, Vec3 cam, float t) {
        for (Face f : faces) {
            float age0 = t - f.born;
            if (age0 < 0) continue;
            float show = clamp01(age0 / 2.0f) * clamp01((FACE_LIFE - age0) / 2.0f);
            if (show <= 0.03f) continue;
            Vec3 at = faceAt(f, t);
            // Plates face back along the aim, toward the caster side.
            Vec3 facing = flat().scale(-1);
            Vec3 across = side().scale(f.side);
            float a = 0.9f * show * fade;
            // the half plate
            halfPlate(fog, cam, at, across, f.r, a);
            // the eye socket
            Vec3 socket = at.add(across.scale(f.r * 0.42))
                    .add(0, f.r * 0.2, 0).add(facing.scale(f.r * 0.06));
            // The socket sits on the open side of the plate, 0.2 radii up and nudged 0.06 radii
            // forward, so it lies in front of the plate.
            FxGeometry.disc(fog, cam, socket, facing, f.r * 0.20f, 9, VOID, VOID, a, a * 0.8f);
        }
    }

    /** Half disc built from FACE_SEGMENTS wedges, opening toward the given side. */
    private void halfPlate(VertexConsumer fog, Vec3 cam, Vec3 at, Vec3 across, float r, float alpha) {
        // Angles run from −π/2 to π/2, so cos is never negative and the half disc opens toward
        // across; with 8 segments, each wedge covers 22.5 degrees.
        for (int i = 0; i < FACE_SEGMENTS; i++) {
            double a0 = -Math.PI * 0.5 + Math.PI * i / FACE_SEGMENTS;
            double a1 = -Math.PI * 0.5 + Math.PI * (i + 1) / FACE_SEGMENTS;
            Vec3 p0 = at.add(across.scale(Math.cos(a0) * r)).add(0, Math.sin(a0) * r, 0);
            Vec3 p1 = at.add(across.scale(Math.cos(a1) * r)).add(0, Math.sin(a1) * r, 0);
            // Each wedge is a quad with the centre used twice, giving a triangle shaded from
            // BONE_DIM at the centre to NIGHT at the edge.
            FxGeometry.quadShaded(fog, cam, at.x, at.y, at.z, BONE_DIM, alpha,
                    p0.x, p0.y, p0.z, NIGHT, alpha * 0.9f, p1.x, p1.y, p1.z, NIGHT, alpha * 0.9f,
                    at.x, at.y, at.z, BONE_DIM, alpha);
        }
    }

    /** The tunnel through the target and the strands trailing out past it. */
    private void passage(VertexConsumer fog, Vec3 cam, float t) {
        // Visible from two ticks before throughAt to two after throughEnd; open ramps up over 3
        // ticks and left fades over 2.
        if (t < throughAt - 2 || t > throughEnd + 2) return;
        float open = clamp01((t - (throughAt - 2)) / 3.0f);
        float left = t <= throughEnd ? 1 : Math.max(0, 1 - (t - throughEnd) / 2.0f);
        float a = 0.72f * open * left * fade;
        if (a <= 0.02f) return;
        double span = bodySpan();
        Vec3 entry = impactPoint;
        // The tunnel cone ends at the impact point, narrowing from 0.55 to 0.16 body spans over
        // the 1.1 spans before it.
        FxGeometry.cylinder(fog, cam, entry.subtract(dir.scale(span * 1.1)), entry,
                (float) (span * 0.55), (float) (span * 0.16), 12, NIGHT, VOID, a * 0.8f, a);
        // strands trailing out past the target, lengthening as the flash fades
        Vec3 exit = exitPoint();
        float grown = 1.0f - throughFlash;
        // Strand reach grows from 0.5 body spans at the flash to 1.5 as throughFlash decays toward
        // 0.
        double reach = span * (0.5 + 1.0 * grown);
        float tube = (float) Math.max(0.08, casterSpan() * 0.15);
        for (int s = 0; s < STRANDS; s++) {
            // Uses the strand angle at u = 1, so these strands carry on the current's strands at
            // matching angles.
            double ang = strandPhase[s] + STRAND_TWIST - t * 0.03;
            double r = strandRadius[s] * Math.max(0.5, casterSpan() * 0.32);
            Vec3 off = side().scale(Math.cos(ang) * r).add(0, Math.sin(ang) * r * 0.7, 0);
            Vec3 p0 = exit.add(off);
            FxGeometry.cylinder(fog, cam, p0, p0.add(dir.scale(reach)), tube, tube * 0.7f,
                    STRAND_SIDES, NIGHT, VOID, a, a * 0.4f);
        }
        // dark shell wrapped around the target
        float wrap = clamp01((t - throughAt) / 2.0f) * Math.max(0, 1 - (t - throughAt) / Math.max(1, throughEnd - throughAt));
        // wrap rises over 2 ticks and falls linearly to zero at throughEnd: with throughAt 34 and
        // throughEnd 40, tick 35 gives 0.5 × 5/6 ≈ 0.42.
        if (wrap > 0.03f)
            FxGeometry.sphereBand(fog, cam, targetCenter, UP,
                    (float) (Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.62),
                    -POLE, POLE, SHELL_RINGS, SHELL_SIDES, VOID, CURRENT, 0.55f * wrap * fade, 0.4f * wrap * fade);
    }

    /** Dark collars for each dropped band. */
    private void bands(VertexConsumer fog, Vec3 cam, float t) {
        for (int i = 0; i < ringsDown; i++) {
            float set = clamp01((t - ringBorn(i)) / RING_DROP);
            if (set <= 0.02f) continue;
            Vec3 c = new Vec3(ringCenter(i).x, ringY(i, t), ringCenter(i).z);
            // Half-height is 0.055 spans, the same lift bandRims gives its rim.
            collar(fog, cam, c, ringRadius(i) * 1.15f, (float) (casterSpan() * 0.055),
                    BAND_TURN * i, 0.78f * fade);
        }
    }

    /** One collar with a gap centered at gapAt. */
    private void collar(VertexConsumer fog, Vec3 cam, Vec3 center, float r, float half,
                        double gapAt, float alpha) {
        // Outer radius is r and inner radius 0.8 r; only the outer wall and the top and bottom
        // rings are built.
        float inner = r * 0.80f;
        double y0 = center.y - half;
        double y1 = center.y + half;
        for (int i = 0; i < BAND_SIDES; i++) {
            double t0 = Math.PI * 2 * i / BAND_SIDES;
            double t1 = Math.PI * 2 * (i + 1) / BAND_SIDES;
            double mid = (t0 + t1) * 0.5;
            // Skips segments whose midpoint is within BAND_GAP of gapAt, wrapping the difference
            // through atan2 so angles across ±π compare correctly; for gapAt 0, the midpoints at
            // ±0.196 rad are skipped and those at ±0.589 kept, leaving a two-segment gap.
            if (Math.abs(Math.atan2(Math.sin(mid - gapAt), Math.cos(mid - gapAt))) < BAND_GAP) continue;
            double c0 = Math.cos(t0), s0 = Math.sin(t0);
            double c1 = Math.cos(t1), s1 = Math.sin(t1);
            // Outer wall of the segment, from y0 to y1.
            FxGeometry.quadFace(fog, cam, center.x + c0 * r, y0, center.z + s0 * r,
                    center.x + c1 * r, y0, center.z + s1 * r,
                    center.x + c1 * r, y1, center.z + s1 * r,
                    center.x + c0 * r, y1, center.z + s0 * r, NIGHT, alpha);
            // Top ring from the outer to the inner radius.
            FxGeometry.quadFace(fog, cam, center.x + c0 * r, y1, center.z + s0 * r,
                    center.x + c1 * r, y1, center.z + s1 * r,
                    center.x + c1 * inner, y1, center.z + s1 * inner,
                    center.x + c0 * inner, y1, center.z + s0 * inner, BRUISE, alpha * 0.9f);
            // Bottom ring, with its corners in reverse order to the top ring.
            FxGeometry.quadFace(fog, cam, center.x + c0 * inner, y0, center.z + s0 * inner,
                    center.x + c1 * inner, y0, center.z + s1 * inner,
                    center.x + c1 * r, y0, center.z + s1 * r,
                    center.x + c0 * r, y0, center.z + s0 * r, VOID, alpha);
        }
    }
}
