package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Singing effect: the caster breathes in a swirl of pale motes, then a ribbon
 * of tone reaches out along a swaying, sagging rope to the target while a
 * short phrase of notes plays. Once the rope arrives the target is struck
 * woozy and a rocking cradle ring is laid around them, with dark sleep puffs
 * drifting down; at the sleep beat the rope is released and reels back from
 * the far end.
 *
 * Timing is authored against a nominal 56-tick duration and resampled by
 * {@link #beat(int)}. All rope geometry is a pure function of {@code t}, and
 * the posed boxes are read at most once per distinct {@code t}.
 */
final class SingFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE_BLUE = 0xFFCFE6FF;
    private static final int STEEL_BLUE = 0xFF7FA8D8;
    private static final int GOLD = 0xFFFFD98A;      // anchor knot ring
    private static final int SLEEP = 0xFF221A4A;     // dark sleep puffs
    private static final int SLEEP_EDGE = 0xFF7C6AD8;

    /** Nominal 56-tick device, resampled by {@link #beat(int)} to the real duration. */
    private static final int NOMINAL = 56;
    private static final int BREATH_N = 8;   // inhale / gather-breath end
    private static final int OPEN_N = 8;     // ribbon starts reaching out
    private static final int REACH_N = 30;   // ribbon has reached the target
    private static final int CRADLE_N = 30;  // target struck, cradle laid
    private static final int SLEEP_N = 46;   // rope released

    /** Rope phrase (pitch by index), spaced in resampled beats. */
    private static final float[] PHRASE = {1.26F, 1.12F, 0.94F, 0.79F, 0.67F};
    private static final int PHRASE_GAP = 7;

    private static final int ROPE_POINTS = 22;
    private static final int HOOPS = 3;
    private static final int HOOP_SIDES = 18;
    private static final double SWING = 0.085;      // sideways swing amplitude, × span
    private static final double SAG = 0.055;        // downward droop amplitude, × span
    private static final float ROCK_RATE = 0.115F;  // rock rate, rad/tick
    private static final float ROCK_PERIOD = 13.0F; // ticks per caster sway beat

    private static final int CRADLE_POINTS = 18;
    /** The cradle ring is re-laid around the target every this many ticks. */
    private static final int CRADLE_REFRESH = 2;
    /** Height of the cradle ring above the terrain. */
    private static final double DECAL_LIFT = 0.05;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Resampled timeline (real ticks).
    private final int breathEnd;
    private final int openTick;
    private final int reachTick;
    private final int cradleTick;
    private final int sleepTick;

    private final int swayBeats;
    private final float swayPeriod;

    private int nextPhrase;
    private int phraseStep;
    private boolean cradled;

    // Cradle ring points around the target, refreshed every CRADLE_REFRESH ticks.
    private final Vec3[] cradleRing = new Vec3[CRADLE_POINTS + 1];
    private boolean ringLaid;

    // Memo of the posed-box derived geometry for the last frame time.
    private float memoT = Float.NaN;
    private AABB memoBox;
    private double memoGirth;
    private double memoFloor;
    private double memoSpan; // caster voice scale

    SingFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.breathEnd = Math.max(3, beat(BREATH_N));
        this.openTick = Math.max(breathEnd, beat(OPEN_N));
        this.reachTick = Math.max(openTick + 6, beat(REACH_N));
        this.cradleTick = Math.max(reachTick, beat(CRADLE_N));
        // Each max pushes a stage past the one before, so breathEnd <= openTick < reachTick <=
        // cradleTick < sleepTick. The outer min to duration - 4 runs last and can pull sleepTick
        // back below cradleTick + 6 when the duration is short.
        this.sleepTick = Math.min(duration - 4, Math.max(cradleTick + 6, beat(SLEEP_N)));
        // The caster sways in whole beats across the window from opening to sleep.
        int window = Math.max(1, sleepTick - openTick);
        // With a 38-tick window, round(38 / 13) = 3 beats and a period of 38 / 3.25 ≈ 11.7 ticks,
        // so the sway ends a quarter beat before sleep. The sway always has at least 2 beats and a
        // period of at least 6 ticks.
        this.swayBeats = Math.max(2, Math.round(window / ROCK_PERIOD));
        this.swayPeriod = Math.max(6F, window / (swayBeats + 0.25F));
        this.nextPhrase = openTick;
    }

    // ---- timing --------------------------------------------------------------

    /** Resample a nominal moment onto this device's duration. */
    private int beat(int nominalTick) {
        // Integer product before the float divide keeps the ratio exact; with duration 28,
        // beat(30) = round(840 / 56) = 15. The floor of 1 keeps every cue at tick 1 or later, so a
        // cue never lands on tick 0.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3 - 2 * e);
    }

    /** Caster voice scale: the largest extent of the caster's posed box, or 1. */
    private double voiceSpan(float t) {
        frameAt(t);
        return memoSpan;
    }

    // ---- posed victim + frame-scoped memo -------------------------------------

    /** Recomputes the posed victim box, girth, floor and caster span at most
     *  once per distinct {@code t}. */
    private void frameAt(float t) {
        // Exact float equality is intended: render frames at the same partial tick share one box
        // read. The NaN start value never compares equal, so the first call always computes.
        if (t == memoT)
            return;
        memoT = t;
        // A miss ignores the posed target and falls back to the stored targetBox, so memoBox is
        // never null here if targetBox is set.
        AABB posed = missed ? null : posedTargetBox();
        memoBox = posed != null ? posed : targetBox;
        // Half the wider horizontal extent, floored at 0.25, so a thin or flat box still gets a
        // visible rope landing and cradle.
        memoGirth = Math.max(0.25, Math.max(memoBox.getXsize(), memoBox.getZsize()) * 0.5);
        memoFloor = groundAt(targetCenter.x, targetCenter.z).y;
        AABB user = posedUserBox();
        memoSpan = user != null
                ? Math.max(user.getYsize(), Math.max(user.getXsize(), user.getZsize()))
                : 1.0;
    }

    private AABB victimBox(float t) {
        frameAt(t);
        return memoBox;
    }

    private double victimGirth(float t) {
        frameAt(t);
        return memoGirth;
    }

    private double victimFloor(float t) {
        frameAt(t);
        return memoFloor;
    }

    /** Where the rope meets the victim: the posed box's mid-height, pulled back
     *  toward the caster along the flat run so it stops at the body's surface. */
    private Vec3 land(float t) {
        Vec3 mid = new Vec3(targetCenter.x, victimBox(t).getCenter().y, targetCenter.z);
        Vec3 flat = new Vec3(mid.x - source.x, 0, mid.z - source.z);
        double run = flat.length();
        if (run < 1.0e-3)
            return mid;
        // The pull-back is capped at 40% of the flat run, so a caster standing inside the victim's
        // girth never gets a landing point behind itself. Below 1e-3 of run the direction is
        // undefined, so the mid point is used as is.
        return mid.subtract(flat.scale(Math.min(victimGirth(t) * 0.95, run * 0.4) / run));
    }

    /** How far along the rope the ribbon has reached: eases 0 → 1 between
     *  {@link #openTick} and {@link #reachTick}. */
    private float reach(float t) {
        return ease((t - openTick) / (float) Math.max(1, reachTick - openTick));
    }

    /** How much of the rope has been released from the caster's end: 0 until
     *  {@link #sleepTick}, then eases up to 0.92 over the remaining duration. */
    private float released(float t) {
        if (t < sleepTick)
            return 0F;
        // The divisor has a floor of 4 ticks so the release never snaps. The 0.92 cap leaves the
        // last 8% of the rope at the target.
        return ease((t - sleepTick) / Math.max(4F, duration - sleepTick)) * 0.92F;
    }

    // ---- the rope + the ribbon -----------------------------------------------

    /** The rope as a single parameterized arc, {@code s = 0 @ caster → 1 @
     *  target}: a straight run bowed sideways by a rocking SWING and pulled down
     *  by a breathing SAG. The mote stream, the hoops and the tangent all use it,
     *  so they ride the same line. */
    private Vec3 ropeAt(double s, float t) {
        Vec3 a = source;
        Vec3 b = land(t);
        Vec3 run = b.subtract(a);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // When the caster is directly above or below the landing point there is no flat run, so +Z
        // is the fallback bowing axis.
        Vec3 side = flat.lengthSqr() > 1.0e-6
                ? new Vec3(-flat.z, 0, flat.x).normalize() : new Vec3(0, 0, 1);
        // Span has a floor of 1 so very short ropes still swing and sag visibly.
        double span = Math.max(1.0, run.length());
        // sin(πs) is 0 at both ends, so the rope stays pinned to the caster and the landing point
        // whatever the swing or sag.
        double bow = Math.sin(Math.PI * s);
        // Sideways swing rocks at ROCK_RATE; the sag breathes at twice that rate.
        double rock = Math.sin(t * ROCK_RATE);
        // The breath term stays within 0.44..1.0, so the sag never inverts into an upward bow.
        double breath = 0.72 + 0.28 * Math.cos(t * ROCK_RATE * 2);
        return a.lerp(b, s)
                .add(side.scale(span * SWING * bow * rock))
                .subtract(0, span * SAG * bow * breath, 0);
    }

    /** Unit tangent along the rope at parameter {@code s}, falling back to
     *  {@code dir} when degenerate. */
    private Vec3 ropeAxis(double s, float t) {
        // Clamping the probe points to [0,1] turns the tangent into a one-sided difference at the
        // ends instead of sampling off the rope.
        Vec3 ahead = ropeAt(Math.min(1.0, s + 0.04), t);
        Vec3 behind = ropeAt(Math.max(0.0, s - 0.04), t);
        Vec3 ax = ahead.subtract(behind);
        return ax.lengthSqr() > 1.0e-6 ? ax.normalize() : dir;
    }

    /** The ribbon's cross-section radius at parameter {@code s}: thin at the
     *  caster, widening toward the target. Shared by the ribbon, the motes, the
     *  hoops and the anchor ring. */
    private float toneRadius(double s, float t) {
        return (float) (voiceSpan(t) * (0.10 + 0.16 * s) + victimGirth(t) * 0.10 * s);
    }

    // ---- the arc ---------------------------------------------------------------

    @Override
    protected void onTick() {
        // Sampled with integer age so the tick logic sees the same memo values as a render frame
        // at that exact time.
        frameAt(age);

        if (age == 1) {
            sound(source, SoundEvents.BREEZE_INHALE, 0.35F, 1.45F);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3F, 1.3F);
        }

        // GATHER: pale motes drawn inward toward the caster.
        if (age <= breathEnd) {
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = voiceSpan(age) * (0.55 + rnd.nextDouble() * 0.7);
                Vec3 at = source.add(Math.cos(a) * r,
                        (rnd.nextDouble() - 0.4) * voiceSpan(age) * 0.5, Math.sin(a) * r);
                mote(at, source.subtract(at).normalize().scale(0.05 + rnd.nextDouble() * 0.04),
                        9 + rnd.nextInt(5), 0.04F * scale, PALE_BLUE, WHITE, 0F, 0.95F);
            }
        }

        // OPEN: start the caster's sway and the opening harp note.
        if (age == openTick) {
            swaySelf(swayBeats, swayPeriod);
            sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.4F, PHRASE[0] * 0.75F);
        }

        // ROPE PHRASE: one flute note per PHRASE_GAP beat, with a harp under
        // every second note.
        if (age >= nextPhrase && phraseStep < PHRASE.length && age <= sleepTick) {
            float pitch = PHRASE[phraseStep];
            sound(source, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.74F - phraseStep * 0.03F, pitch);
            if ((phraseStep % 2) == 1)
                sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.3F,
                        Math.max(0.5F, pitch * 0.66F));
            phraseStep++;
            nextPhrase = age + beat(PHRASE_GAP);
        }

        // ROPE MOTES: drift along the live span of the rope, between the
        // released tail and the reaching head.
        float live = reach(age);
        if (live > 0F && age < duration - 2) {
            for (int i = 0; i < 2; i++) {
                // Samples run from the released tail up to the head, with a minimum spread of 0.05
                // so the window never collapses to one point. Near the end s can pass 1, which
                // ropeAt extrapolates along the bowed run.
                double s = released(age) + rnd.nextDouble() * Math.max(0.05, live - released(age));
                Vec3 at = ropeAt(s, age);
                Vec3 ax = ropeAxis(s, age);
                mote(at.add(jitter(toneRadius(s, age) * 0.6)),
                        ax.scale(0.03 + rnd.nextDouble() * 0.03).add(jitter(0.01)),
                        14 + rnd.nextInt(8), 0.04F * scale, rnd.nextBoolean() ? WHITE : PALE_BLUE,
                        STEEL_BLUE, 0F, 0.96F);
            }
        }

        // STRIKE: once, when the cradle starts.
        if (!cradled && age >= cradleTick) {
            cradled = true;
            sound(targetCenter, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.55F, 0.72F);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.42F, 0.85F);
            strikeTarget(0.25F, React.WOOZY);
        }

        // CRADLE: keep pressing the target, re-lay the ring around it and drift
        // dark sleep puffs down around its upper body.
        if (age >= cradleTick) {
            pressTarget(0.35F);

            // Re-laid on ticks 0, 2, 4… after cradleTick, so the ring follows a moving target at
            // half the tick rate.
            if (((age - cradleTick) % CRADLE_REFRESH) == 0)
                layCradle(age);

            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = victimGirth(age) * (0.9 + rnd.nextDouble() * 1.1);
                Vec3 at = new Vec3(targetCenter.x + Math.cos(a) * r,
                        victimBox(age).maxY - rnd.nextDouble() * victimBox(age).getYsize() * 0.55,
                        targetCenter.z + Math.sin(a) * r);
                puff(at, new Vec3(0, -0.01, 0).add(jitter(0.008)), 30 + rnd.nextInt(16),
                        0.20F * scale, 0.012F, SLEEP, 0.34F, 0.0045F, 0.96F);
            }
        }

        // SLEEP: the rope is released from here on.
        if (age == sleepTick) {
            sound(source, SoundEvents.BREEZE_IDLE_AIR, 0.3F, 1.2F);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55F, 0.56F);
            // A burst of slowly sinking motes on the target's body.
            for (int i = 0; i < 10; i++) {
                Vec3 at = onTargetBody();
                mote(at, jitter(0.03).add(0, -0.02, 0), 18 + rnd.nextInt(10), 0.045F * scale,
                        SLEEP_EDGE, PALE_BLUE, 0.0008F, 0.94F);
            }
        }
    }

    /** Lay the cradle ring around the victim at girth×1.55, each point on the
     *  terrain but no lower than a quarter girth below the victim's floor. */
    private void layCradle(float t) {
        double r = victimGirth(t) * 1.55;
        // The higher of the terrain floor and the box bottom, so an airborne target's ring hangs
        // from its feet, not from the ground far below.
        double floor = Math.max(victimFloor(t), victimBox(t).minY);
        for (int i = 0; i <= CRADLE_POINTS; i++) {
            double a = (Math.PI * 2 * i) / CRADLE_POINTS;
            double x = targetCenter.x + Math.cos(a) * r;
            double z = targetCenter.z + Math.sin(a) * r;
            // A point over a drop is held no more than a quarter girth below the floor, so the
            // ring doesn't fall into holes.
            double y = Math.max(groundAt(x, z).y, floor - victimGirth(t) * 0.25);
            cradleRing[i] = new Vec3(x, y + DECAL_LIFT, z);
        }
        ringLaid = true;
    }

    // ---- render ---------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
            Vector3f camUp, float t) {
        drawRope(buffer, cam, camLeft, camUp, t);
        drawHoops(buffer, cam, t);
        drawCradle(buffer, cam, t);
    }

    /** The live rope over its [tail..head] window: a widening ribbon, a thin
     *  white core line and a gold ring at the anchor end. */
    private void drawRope(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        float head = reach(t);
        float tail = released(t);
        // The 0.02 margin skips the rope once the window is nearly empty, since the ribbon would
        // have almost zero length.
        if (head <= tail + 0.02F)
            return;
        // Alpha dims as the tail releases: 0.62 at full rope, down to about 0.34 at the 0.92 cap,
        // before the global fade.
        float a = (0.62F - 0.3F * tail) * fade;
        if (a <= 0.02F)
            return;
        Vec3[] path = new Vec3[ROPE_POINTS];
        for (int i = 0; i < ROPE_POINTS; i++) {
            double s = tail + (head - tail) * (i / (double) (ROPE_POINTS - 1));
            path[i] = ropeAt(s, t);
        }
        float w0 = toneRadius(tail, t) * 0.85F;
        float w1 = toneRadius(head, t) * 1.05F;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, w0, w1, PALE_BLUE, WHITE,
                a * 0.75F, a * 0.55F);
        for (int i = 1; i < path.length; i += 1) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, path[i - 1], path[i],
                    0.05F * scale, WHITE, a * 0.85F);
        }
        // Gold ring at the anchor end, facing along the rope.
        Vec3 lip = path[path.length - 1];
        FxGeometry.ringDir(buffer, cam, lip.x, lip.y, lip.z, ropeAxis(head, t),
                toneRadius(head, t) * 1.1F, 0.035F * scale, GOLD, a * 0.7F, 18);
    }

    /** Hoops travelling along the live rope window, each an outer pale ring and
     *  an inner white ring that fade in and out over their trip. */
    private void drawHoops(VertexConsumer buffer, Vec3 cam, float t) {
        float head = reach(t);
        float tail = released(t);
        if (head <= tail + 0.05F)
            return;
        for (int k = 0; k < HOOPS; k++) {
            // Each hoop loops along the window about every 45 ticks, and the k / HOOPS offsets
            // space the three hoops evenly.
            double phase = (t * 0.022 + k / (double) HOOPS) % 1.0;
            double s = tail + (head - tail) * phase;
            Vec3 at = ropeAt(s, t);
            Vec3 ax = ropeAxis(s, t);
            float r = toneRadius(s, t) * 1.35F;
            float a = (float) Math.sin(Math.min(1.0, phase) * Math.PI) * 0.6F * fade;
            if (a <= 0.02F)
                continue;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, ax, r, 0.10F * scale, PALE_BLUE, a, HOOP_SIDES);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, ax, r * 0.58F, 0.04F * scale, WHITE,
                    a * 0.8F, HOOP_SIDES);
        }
    }

    /** The cradle: a tube through the laid ring points, tipped by a rocking
     *  lift (× cos of the angle) so opposite sides rise and fall in turn, plus a
     *  flat white ring at the victim's feet. */
    private void drawCradle(VertexConsumer buffer, Vec3 cam, float t) {
        if (!ringLaid || t < cradleTick)
            return;
        // The cradle fades in over 8 ticks after the strike.
        float in = clamp01((t - cradleTick) / 8F);
        float a = (0.34F + 0.12F * (float) Math.sin(t * ROCK_RATE)) * in * fade;
        if (a <= 0.02F)
            return;
        // The tilt rocks in phase with the rope's sideways swing, using the same ROCK_RATE.
        double tip = victimGirth(t) * 0.18 * Math.sin(t * ROCK_RATE);
        float w = 0.075F * scale;
        Vec3 prev = null;
        double prevLift = 0;
        for (int i = 0; i <= CRADLE_POINTS; i++) {
            Vec3 p = cradleRing[i];
            // A slot that hasn't been laid stops the drawing, so a partly filled ring is never
            // drawn.
            if (p == null)
                return;
            double angle = (Math.PI * 2 * i) / CRADLE_POINTS;
            double lift = tip * Math.cos(angle);
            Vec3 at = p.add(0, lift, 0);
            if (prev != null)
                FxGeometry.cylinder(buffer, cam, prev.add(0, prevLift, 0), at, w, w, 6,
                        PALE_BLUE, STEEL_BLUE, a, a * 0.7F);
            // prev keeps the unlifted point, and its own lift is added back at draw time so
            // neighbouring segments join up.
            prev = p;
            prevLift = lift;
        }
        Vec3 c = new Vec3(targetCenter.x,
                Math.max(victimFloor(t), victimBox(t).minY) + DECAL_LIFT, targetCenter.z);
        // 1.55 × girth matches the radius layCradle uses, so the flat ring lines up under the
        // tube.
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, UP, (float) (victimGirth(t) * 1.55),
                0.04F * scale, WHITE, a * 0.55F, CRADLE_POINTS);
    }
}
