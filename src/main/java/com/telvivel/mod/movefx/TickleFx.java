package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Nine stylized hands gather around the target, tickle it, then drain away and let go.
 *
 * <p>A hand is a round <b>palm</b> ({@link FxGeometry#cylinder} plus caps) on a tapered
 * <b>wrist</b>, with <b>four fingers</b> and a shorter <b>thumb</b>, each curling in two
 * segments. Hand size scales with the target's body span.
 *
 * <p><b>Beats</b>:
 * <ol>
 *   <li><b>Form</b> — the hands appear one after another at a stand-off from the body.</li>
 *   <li><b>Frenzy</b> — the hands close in, fingers wiggle, the target convulses to rising
 *       xylophone notes and rose patches flush at the contact points.</li>
 *   <li><b>Drain</b> — dark patches grow over the contact points, puffs drift off the palms and
 *       the target is dazed.</li>
 *   <li><b>Let Go</b> — the hands fade out one by one, shedding cream motes.</li>
 * </ol>
 */
final class TickleFx extends AbstractMoveFx {

    private static final int CREAM = 0xFFF8F0DE;       // lit palm
    private static final int CREAM_DIM = 0xFFCFC0A4;   // shadowed palm
    private static final int FLUSH = 0xFFFF9EB4;       // tickled rose
    private static final int FLUSH_DEEP = 0xFFE2607F;  // deeper rose at the flush's heart
    private static final int DRAIN = 0xFF6B6660;
    private static final int DRAIN_LIGHT = 0xFF9A948C;

    /** Nominal clip length and beat ends, in ticks. */
    private static final int NOMINAL_TICKS = 44;
    private static final int FORM_END_N = 16;
    private static final int SHAKE_END_N = 28;
    private static final int DRAIN_END_N = 38;

    private static final int HANDS = 9;
    private static final int FINGERS = 4;
    private static final int PALM_SIDES = 8;
    private static final int DIGIT_SIDES = 3;
    /** Palm/digit geometry relative to the body span. */
    private static final double PALM_R = 0.115;
    private static final double PALM_THICK = 0.055;
    private static final double DIGIT_1 = 0.085;
    private static final double DIGIT_2 = 0.065;
    private static final double DIGIT_R = 0.022;
    /** Sideways offset of the thumb root, and the spacing between fingers. */
    private static final double THUMB_OUT = 0.10;
    private static final double FINGER_SPREAD = 0.075;
    /** Contact radius multipliers for the flanks, the low hands and the high hands. */
    private static final double FLANK_CLEAR = 1.02;
    private static final double UNDER_CLEAR = 0.52;
    private static final double OVER_CLEAR = 0.44;
    /** Extra stand-off, in body radii, before the hands close in. */
    private static final double GATHER_OUT = 0.85;

    /** Contact heights of the hands, as fractions of the body height. */
    private static final double[] RING_HEIGHT =
            {0.07, 0.13, 0.18, 0.36, 0.48, 0.60, 0.74, 0.97, 1.06};
    /** Vertical tilt of each hand's outward axis, in radians. */
    private static final double[] HAND_TILT =
            {-0.78, -0.66, -0.55, -0.10, 0.00, 0.08, 0.16, 0.80, 0.92};
    private static final double UNDER_MAX = 0.20;
    private static final double OVER_MIN = 0.90;
    /** Ticks for a hand to fade in. */
    private static final float ARRIVE_TICKS = 4f;
    /** Finger curl angles and wiggle rate. */
    private static final double CURL_OPEN = 0.16;
    private static final double CURL_BASE = 0.58;
    private static final double CURL_AMP = 0.42;
    private static final double TICKLE_RATE = 0.95;
    /** Phase lag between neighbouring fingers. */
    private static final double DIGIT_LAG = 0.85;
    private static final int WRIST_SEGS = 3;
    /** Forearm length relative to the body span. */
    private static final double WRIST_LEN = 0.42;
    private static final int FLUSH_SIDES = 10;
    private static final double FLUSH_R = 0.20;
    private static final double PATCH_R = 0.19;
    private static final double GROUND_CLEAR = 0.06;
    /** Beat ends, in ticks, scaled to the duration. */
    private final int formEnd;
    private final int shakeEnd;
    private final int drainEnd;
    private double bodySpan = 1;
    private double floorY;

    private boolean opened;
    private boolean laughing;
    private boolean draining;
    private boolean dazed;
    private boolean letting;
    private int arrived;

    TickleFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        formEnd = beat(FORM_END_N);
        // Guarantees the frenzy lasts at least 8 ticks even when scaling squeezes the beats
        // together, so the three-tick shake always fires more than once.
        shakeEnd = Math.max(formEnd + 8, beat(SHAKE_END_N));
        // The drain gets at least 7 ticks, but is capped at three ticks before the end. On a short
        // clip the cap wins, so drainEnd can fall below shakeEnd + 7. The let-go then gets only a
        // few ticks.
        drainEnd = Math.min(duration - 3, Math.max(shakeEnd + 7, beat(DRAIN_END_N)));
        floorY = targetFallback.y;
    }

    /** Scales a nominal beat to the actual duration. */
    private int beat(int nominal) {
        // Integer math first: nominal * duration is an int, so the product is exact before the
        // float divide. At 44 ticks a nominal value maps to itself; at 22 ticks FORM_END_N 16
        // gives round(8.0) = 8. Floored at 1 so no beat ends on tick 0.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** The tick at which hand {@code i} appears, spread evenly over the form beat. */
    private int formTick(int i) {
        // Spreads hands 0..8 evenly from tick 1 to tick formEnd - 1. With formEnd 16: hand 0 at
        // tick 1, hand 4 at 1 + round(56 / 8) = 8, hand 8 at 15. Every hand therefore arrives
        // inside the form beat.
        return 1 + Math.round((float) (i * (formEnd - 2)) / Math.max(1, HANDS - 1));
    }

    private void measure() {
        // Re-measured every tick because the target can move or change size. The 0.9 floor keeps
        // hands readable on very small targets.
        bodySpan = Math.max(0.9, targetBox.getSize());
        // The floor is the lower of the ground and the target's feet.
        floorY = Math.min(ground().y, targetBox.minY);
    }

    private static float ease(float k) {
        float c = k < 0 ? 0 : k > 1 ? 1 : k;
        return c * c * (3 - 2 * c);
    }

    /** The body's horizontal radius, at least 0.28. */
    private double hideR() {
        return Math.max(0.28, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5);
    }

    /** Hand {@code i}'s angle around the body, nudged off an even spacing. */
    private double ringAngle(int i) {
        // 0.6981... is 2π/9, an even ninth of a circle per hand. The sine term offsets each hand
        // by up to 0.22 rad so the ring looks hand-placed.
        return 0.6981317007977318 * i + Math.sin(i * 2.3) * 0.22;
    }

    private double ringHeight(int i) { return RING_HEIGHT[i]; }

    /** Hand {@code i}'s outward axis, tilted up or down per hand. */
    private Vec3 handAxis(int i) {
        double a = ringAngle(i);
        double tilt = HAND_TILT[i];
        double c = Math.cos(tilt);
        // Multiplying the horizontal part by cos(tilt) and using sin(tilt) for y already gives a
        // unit vector. The normalize only guards rounding.
        return new Vec3(Math.cos(a) * c, Math.sin(tilt), Math.sin(a) * c).normalize();
    }

    /** The closest stand-off of a palm from its contact point. */
    private double handDepth() {
        // Proportional to bodySpan, so the palm's closest approach scales with the hand it belongs
        // to.
        return 0.16045 * bodySpan;
    }

    /**
     * Hand {@code i}'s stand-off along its axis at tick {@code t}: far out during the form,
     * easing in to its near depth over the frenzy, with a slight breathing sway.
     */
    private double standOff(float t, int i) {
        // close is 0 through the form and eases to 1 at shakeEnd. The divisor is floored at 1 tick
        // so a collapsed frenzy cannot divide by zero.
        float close = t <= formEnd ? 0 : ease((t - formEnd) / Math.max(1f, shakeEnd - formEnd));
        double near = handDepth();
        double far = near + hideR() * GATHER_OUT;
        double breathe = hideR() * 0.04 * Math.sin(t * 0.4 + i * 1.3);
        return far + (near - far) * close + breathe;
    }

    /** Hand {@code i}'s presence: fades in on arrival, and out in turn after the drain. */
    private float present(float t, int i) {
        // Ramps from 0 at formTick(i) to 1 four ticks later, clamped to 0..1.
        float in = Math.max(0, Math.min(1, (t - formTick(i)) / ARRIVE_TICKS));
        if (t <= drainEnd) return in;
        // After the drain, hand i starts fading 0.55·i ticks later than hand 0 and takes 5 ticks
        // to go. Hand 8 begins about 4.4 ticks after drainEnd.
        float out = Math.max(0, Math.min(1, 1 - (t - drainEnd - i * 0.55f) / 5f));
        return in * out;
    }

    /** Hand {@code i}'s palm centre at tick {@code t}: the contact point pushed out along the
     *  hand's axis, kept above the floor. */
    private Vec3 palmAt(float t, int i) {
        Vec3 at = touchAt(t, i).add(handAxis(i).scale(standOff(t, i)));
        // The palm centre stays at least GROUND_CLEAR plus one palm radius above the floor, so low
        // hands never sink through it.
        return new Vec3(at.x, Math.max(at.y, floorY + GROUND_CLEAR + bodySpan * PALM_R), at.z);
    }

    /** Hand {@code i}'s contact point on the body; the lowest and highest hands sit closer in. */
    private Vec3 touchAt(float t, int i) {
        double a = ringAngle(i);
        double h = ringHeight(i);
        // Low hands (h < 0.20) and high hands (h > 0.90) sit well inside the body radius, under
        // and over it. The flanks sit just outside it. Only RING_HEIGHT entries 0–2 and 7–8 fall
        // in the close bands.
        double r = hideR() * (h < UNDER_MAX ? UNDER_CLEAR : h > OVER_MIN ? OVER_CLEAR : FLANK_CLEAR);
        // Height is floored at 0.55 so very flat targets still spread the hands vertically.
        double y = targetBox.minY + Math.max(0.55, targetBox.getYsize()) * h;
        return new Vec3(targetCenter.x + Math.cos(a) * r,
                Math.max(y, floorY + GROUND_CLEAR), targetCenter.z + Math.sin(a) * r);
    }

    /**
     * Hand {@code i}'s finger {@code j} curl angle at tick {@code t}: open through the form,
     * wiggling out of phase with its neighbours through the frenzy and drain, relaxing after.
     */
    private double curl(float t, int i, int j) {
        if (t <= formEnd) return CURL_OPEN;
        // Wiggle strength is full through the drain, then falls linearly to 0 over 5 ticks, so
        // fingers settle back to CURL_OPEN.
        double drive = t <= drainEnd ? 1.0 : Math.max(0, 1 - (t - drainEnd) / 5.0);
        // The curl swings around CURL_BASE by ±CURL_AMP: 0.16 through 1.00 rad. The i·1.7 and
        // j·DIGIT_LAG terms keep hands and fingers out of step.
        return CURL_OPEN + drive * (CURL_BASE - CURL_OPEN + CURL_AMP
                * Math.sin(t * TICKLE_RATE + i * 1.7 + j * DIGIT_LAG));
    }

    @Override
    protected void onTick() {
        // Must run before any beat logic, because every position below reads bodySpan, floorY and
        // the target box.
        measure();
        if (age <= formEnd) gather();
        else if (age <= shakeEnd) tickling();
        else if (age <= drainEnd) drain();
        else letGo();
    }

    // -------------------------------------------------------- 1. form

    /** Hands arrive one by one, each with a note and a few motes. */
    private void gather() {
        // The one-shot flags here and in later beats play each opening cue once, even though the
        // beat method runs every tick.
        if (!opened) {
            opened = true;
            channelSelf(formEnd + 6f);
            sound(targetCenter, SoundEvents.ALLAY_ITEM_GIVEN, 0.30f, 1.5f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.18f, 1.7f);
        }
        gatherSelf(0.22f);
        // A while loop, not an if: when several formTicks fall on the same tick (short durations),
        // every due hand still arrives, each only once since arrived only grows.
        while (arrived < HANDS && age >= formTick(arrived)) {
            Vec3 at = palmAt(age, arrived);
            // Each arriving hand plays 0.09 higher than the last, climbing across the nine
            // arrivals.
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 1.1f + arrived * 0.09f);
            for (int k = 0; k < 4; k++) {
                mote(at.add(jitter(bodySpan * 0.1)), jitter(0.012),
                        10 + rnd.nextInt(5), 0.028f, CREAM, CREAM_DIM, 0f, 0.95f);
            }
            arrived++;
        }
    }

    // --------------------------------------------------------- 2. frenzy

    /** Shakes the target every third tick to rising notes, with rose motes at the contacts. */
    private void tickling() {
        if (!laughing) {
            laughing = true;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.26f, 1.4f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_PLACE, 0.20f, 1.9f);
        }
        pressTarget(0.26f);
        if (age % 3 == 0) {
            // Four-step rising pitch.
            int step = (age / 3) % 4;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.18f, 1.25f + step * 0.22f);
            strikeTarget(0.22f, React.CONVULSE);
        }
        if (age % 5 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f, 1.85f);
        for (int k = 0; k < 2; k++) {
            int i = rnd.nextInt(HANDS);
            mote(touchAt(age, i).add(jitter(bodySpan * 0.07)),
                    new Vec3(0, 0.022 + rnd.nextDouble() * 0.014, 0),
                    14 + rnd.nextInt(6), 0.030f, FLUSH, FLUSH_DEEP, -0.001f, 0.96f);
        }
    }

    // ------------------------------------------------------- 3. drain

    /** Dazes the target once, with low notes and dark puffs drifting off the palms. */
    private void drain() {
        if (!draining) {
            draining = true;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.24f, 0.55f);
            sound(targetCenter, SoundEvents.WOOL_PLACE, 0.20f, 0.70f);
        }
        pressTarget(0.20f);
        // The daze fires once, two ticks into the drain. If the drain is shorter than that it
        // never fires.
        if (!dazed && age >= shakeEnd + 2) {
            dazed = true;
            strikeTarget(0.40f, React.WOOZY);
            traumaNear(0.09f, 13);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.22f, 0.50f);
        }
        if (age % 3 == 0) {
            // Walks through the hands in turn, one every third tick, wrapping after nine.
            int i = (age / 3) % HANDS;
            sound(palmAt(age, i), SoundEvents.ITEM_PICKUP, 0.12f, 0.62f);
        }
        if (age % 4 == 0) sound(targetCenter, SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.12f, 1.15f);
        for (int k = 0; k < 2; k++) {
            int i = rnd.nextInt(HANDS);
            Vec3 palm = palmAt(age, i);
            Vec3 out = handAxis(i);
            puff(palm.add(out.scale(bodySpan * 0.12)),
                    out.scale(0.03).add(0, 0.006, 0),
                    16 + rnd.nextInt(8), 0.11f, 0.016f, DRAIN, 0.26f);
        }
    }

    // ----------------------------------------------------- 4. let go

    /** The hands leave one by one, each with a snuffing sound and cream motes. */
    private void letGo() {
        if (!letting) {
            letting = true;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.20f, 0.62f);
        }
        pressTarget(0.10f);
        // Counted from drainEnd, so the first twitch lands one tick into the let-go and repeats
        // every five ticks.
        if ((age - drainEnd) % 5 == 1) strikeTarget(0.15f, React.CONVULSE);
        if (age % 2 == 0) {
            // Steps one hand every two ticks from drainEnd, in the same index order the fade-out
            // staggers them.
            int i = ((age - drainEnd) / 2) % HANDS;
            sound(palmAt(age, i), SoundEvents.CANDLE_EXTINGUISH, 0.16f, 1.4f + i * 0.05f);
            for (int k = 0; k < 3; k++) {
                mote(palmAt(age, i).add(jitter(bodySpan * 0.08)), jitter(0.01), 10,
                        0.024f, CREAM_DIM, CREAM, 0f, 0.95f);
            }
        }
    }

    // ========================================================== render

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < HANDS; i++) {
            float p = present(t, i);
            // Skips hands too faint to see, including those not yet arrived and those fully faded.
            if (p <= 0.02f) continue;
            hand(buffer, cam, t, i, p);
            wrist(buffer, cam, t, i, p);
        }
        // Also gated inside flush by its own fade, which drops to zero by drainEnd.
        if (t > formEnd) flush(buffer, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Dark patches grow over each contact point through the drain.
        if (t <= shakeEnd) return;
        // k eases from 0 at shakeEnd to 1 at drainEnd and stays at 1 through the let-go.
        float k = ease((t - shakeEnd) / Math.max(1f, drainEnd - shakeEnd));
        float alpha = 0.70f * k * fade;
        for (int i = 0; i < HANDS; i++) {
            Vec3 at = touchAt(t, i);
            Vec3 n = handAxis(i);
            float r = (float) (bodySpan * PATCH_R * (0.4f + 0.6f * k));
            FxGeometry.disc(fog, cam, at.add(n.scale(0.02)), n, r, 9,
                    DRAIN, DRAIN_LIGHT, alpha, alpha * 0.25f);
        }
    }

    // ----------------------------------------------------------- hand

    private void hand(VertexConsumer buffer, Vec3 cam, float t, int i, float p) {
        Vec3 out = handAxis(i);
        // Crossing with world up is degenerate only for a vertical axis. The largest HAND_TILT,
        // 0.92 rad, keeps every axis well off vertical.
        Vec3 side = out.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = side.cross(out).normalize();
        Vec3 palm = palmAt(t, i);
        // Hand scale grows with presence, so hands swell in on arrival and shrink away as they
        // fade.
        float s = (float) bodySpan * p;
        float alpha = 0.88f * p * fade;

        // Palm: cylinder plus caps on both faces.
        float palmR = (float) (PALM_R * s);
        float thick = (float) (PALM_THICK * s);
        Vec3 back = palm.add(out.scale(thick));
        Vec3 front = palm.subtract(out.scale(thick));
        FxGeometry.cylinder(buffer, cam, back, front, palmR, palmR * 0.92f,
                PALM_SIDES, CREAM_DIM, CREAM, alpha, alpha);
        FxGeometry.disc(buffer, cam, back, out, palmR, PALM_SIDES, CREAM_DIM, CREAM_DIM, alpha, alpha * 0.7f);
        FxGeometry.disc(buffer, cam, front, out.scale(-1), palmR * 0.92f, PALM_SIDES, CREAM, CREAM_DIM, alpha, alpha * 0.7f);

        // Four fingers on the palm's front face, spread sideways; each curls toward -out.
        for (int j = 0; j < FINGERS; j++) {
            // j - 1.5 centres the four fingers on the palm: offsets -1.5, -0.5, 0.5 and 1.5
            // spreads.
            double lateral = (j - 1.5) * FINGER_SPREAD * s;
            Vec3 root = front.add(side.scale(lateral)).add(up.scale(palmR * 0.55));
            digit(buffer, cam, root, out, side, up, curl(t, i, j), s, 1.0, alpha);
        }
        // Thumb: shorter, set off to the side and below the fingers.
        Vec3 thumbRoot = front.add(side.scale(-THUMB_OUT * s)).subtract(up.scale(palmR * 0.35));
        // The thumb reuses finger index FINGERS (4) for its own wiggle phase. It curls at 80% and
        // is 78% as long.
        digit(buffer, cam, thumbRoot, out, side.scale(-1), up, curl(t, i, FINGERS) * 0.8, s, 0.78, alpha);
    }

    /**
     * One two-segment digit: the first segment bent away from palm-forward by the curl angle,
     * the second bent further, tapering toward the tip.
     */
    private void digit(VertexConsumer buffer, Vec3 cam, Vec3 root, Vec3 out, Vec3 side, Vec3 up,
                       double c, float s, double length, float alpha) {
        // Segment 1: bent by the curl angle.
        Vec3 d0 = out.scale(-Math.cos(c)).subtract(up.scale(Math.sin(c))).normalize();
        Vec3 mid = root.add(d0.scale(DIGIT_1 * s * length));
        // Segment 2: bends harder, folding over the first.
        double c2 = c * 1.6;
        Vec3 d1 = out.scale(-Math.cos(c2)).subtract(up.scale(Math.sin(c2))).normalize();
        Vec3 tipEnd = mid.add(d1.scale(DIGIT_2 * s * length));

        float r = (float) (DIGIT_R * s * length);
        FxGeometry.cylinder(buffer, cam, root, mid, r, r * 0.86f,
                DIGIT_SIDES, CREAM_DIM, CREAM, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, mid, tipEnd, r * 0.86f, r * 0.45f,
                DIGIT_SIDES, CREAM, CREAM, alpha, alpha * 0.9f);
        // The fingertip cap and the knuckle seam.
        FxGeometry.disc(buffer, cam, tipEnd, d1, r * 0.45f, DIGIT_SIDES, CREAM, CREAM, alpha, 0);
        FxGeometry.disc(buffer, cam, mid.add(side.scale(r * 0.2)), d0, r * 0.7f, DIGIT_SIDES, CREAM, CREAM_DIM, alpha * 0.8f, 0);
    }

    /**
     * A segmented, tapering forearm behind the palm, swaying gently; after the frenzy a bead
     * runs along it.
     */
    private void wrist(VertexConsumer buffer, Vec3 cam, float t, int i, float p) {
        Vec3 out = handAxis(i);
        Vec3 palm = palmAt(t, i);
        float s = (float) bodySpan * p;
        float alpha = 0.72f * p * fade;

        Vec3 prev = palm.add(out.scale(PALM_THICK * s));
        for (int k = 1; k <= WRIST_SEGS; k++) {
            double u = k / (double) WRIST_SEGS;
            Vec3 at = palm.add(out.scale((PALM_THICK + WRIST_LEN * u) * s))
                    .add(0, Math.sin(t * 0.25 + i) * 0.02 * s, 0);
            FxGeometry.cylinder(buffer, cam, prev, at, (float) (0.0713 * s * (1 - u * 0.5)),
                    (float) (0.0713 * s * (1 - (u + 0.2) * 0.5)), 5, CREAM_DIM, CREAM_DIM,
                    alpha * (1f - (float) u * 0.8f), 0);
            prev = at;
        }

        if (t > shakeEnd) {
            // Runs from palm to forearm end about every 9 ticks, with hands offset by 0.2 of a
            // cycle.
            double run = ((t * 0.11 + i * 0.2) % 1.0);
            Vec3 bead = palm.add(out.scale((PALM_THICK + WRIST_LEN * run) * s));
            FxGeometry.sphereBand(buffer, cam, bead, out, (float) (0.0345 * s),
                    (float) (-Math.PI / 2), (float) (Math.PI / 2), 3, 8,
                    DRAIN_LIGHT, CREAM_DIM, alpha * 0.8f, alpha * 0.5f);
        }
    }

    // ---------------------------------------------------------- flush

    /**
     * Pulsing rose patches at the contact points, rising through the frenzy and fading out
     * over the drain.
     */
    private void flush(VertexConsumer buffer, Vec3 cam, float t) {
        float up = ease((t - formEnd) / Math.max(1f, shakeEnd - formEnd));
        float down = t <= shakeEnd ? 0
                : ease((t - shakeEnd) / Math.max(1f, drainEnd - shakeEnd));
        // The flush peaks near shakeEnd and reaches zero at drainEnd.
        float k = up * (1 - down);
        if (k <= 0.02f) return;  // before the flush rises and after it has faded
        for (int i = 0; i < HANDS; i++) {
            float pulse = 0.70f + 0.30f * (float) Math.sin(t * TICKLE_RATE + i * 1.7);
            float alpha = 0.55f * k * pulse * fade;
            if (alpha <= 0.02f) continue;
            Vec3 n = handAxis(i);
            FxGeometry.disc(buffer, cam, touchAt(t, i).add(n.scale(0.03)), n,
                    (float) (bodySpan * FLUSH_R), FLUSH_SIDES, FLUSH, FLUSH_DEEP, alpha, 0f);
        }
    }
}
