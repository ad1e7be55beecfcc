package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HOWL: the caster draws in a breath of motes, then a voice column rises from
 * the mouth while ground-fitted waves walk outward. Three answering arcs close
 * in from random sides, and the move ends with a bark, a widening ground
 * ribbon and bright rings sweeping up the body.
 *
 * <p>All timings are nominal ticks of a 46-tick howl, rescaled to the actual
 * duration by {@link #beat(int)}. All distances derive from the caster's
 * bounding box ({@link #reach()}).</p>
 */
final class HowlFx extends AbstractSelfFx {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CREAM = 0xFFFFF8E4;
    private static final int PALE_GOLD = 0xFFFFEFB4;
    private static final int GOLD = 0xFFFFD866;
    private static final int GRIT = 0xFF4A4038;

    private static final int NOMINAL = 46;
    private static final int INTAKE_END = 10;
    private static final int NOTE_END = 32;
    private static final int ANSWER_AT = 26;
    private static final int RISE_AT = 40;
    private static final int END_AT = 46;

    private static final int WAVE_GAP = 6;
    private static final int WAVE_SEGS = 18;
    private static final double WAVE_SPEED = 0.42;
    private static final double WAVE_REACH = 7.0;
    private static final double WAVE_LIFT = 0.05;
    private static final double WAVE_WIDTH = 0.16;

    private static final int ANSWERS = 3;
    private static final int ANSWER_GAP = 3;
    private static final int ANSWER_RUN = 11;

    private static final int COLUMN_HOOPS = 5;
    private static final double COLUMN_RISE = 2.6;
    private static final int COLUMN_SEGS = 18;
    private static final float COLUMN_PERIOD = 11f;

    // How far the voice column leans from vertical toward the facing.
    private static final double MUZZLE_TILT = Math.toRadians(24.0);

    // Spacing between the rising band rings, and how far past the top the band overshoots.
    private static final double BAND_SPAN = 0.15;
    private static final double BAND_OVER = 1.2;
    private static final int BAND_SEGS = 22;

    private static final int RISE_SEGS = 20;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Wave {
        final int born;
        final boolean answer;
        // Source direction (radians) of an answering arc; own-call waves take 0.
        final double from;
        // Ground height per segment, re-sampled each tick while the wave travels.
        final double[] ys = new double[WAVE_SEGS];
        double radius;
        boolean sampled;

        Wave(int born, boolean answer, double from) {
            this.born = born;
            this.answer = answer;
            this.from = from;
        }
    }

    private final List<Wave> waves = new ArrayList<>();

    private final int intakeEnd, noteEnd, waveGap, answerAt, answerGap, answerRun;
    private final int riseAt, endAt;

    private final double[] answerFrom = new double[ANSWERS];

    // Ground under the caster, re-measured each tick.
    private Vec3 stand;
    // Ground-fitted ring of the rise ribbon, rebuilt each tick of the rise.
    private Vec3[] risePts;
    // Horizontal facing of the caster, taken from its yaw.
    private Vec3 face = new Vec3(0, 0, 1);

    private int nextWave;
    private int wavesOut;
    private int answersOut;
    private float riseFlash;
    private boolean opened;
    private boolean barked;

    private float memoT = Float.NaN;
    private AABB memoShell;

    HowlFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        intakeEnd = Math.max(4, beat(INTAKE_END));
        // Each floor chains from the previous beat so the phases stay ordered even when rescaling
        // shrinks them; e.g. a 10-tick howl gives beat(10) = 2, lifted to 4, and noteEnd at least
        // 12.
        noteEnd = Math.max(intakeEnd + 8, beat(NOTE_END));
        waveGap = Math.max(2, beat(WAVE_GAP));
        answerAt = Math.max(intakeEnd + 6, beat(ANSWER_AT));
        answerGap = Math.max(2, beat(ANSWER_GAP));
        answerRun = Math.max(6, beat(ANSWER_RUN));
        // The rise must come after all three answering arcs have launched: answerAt + 2 *
        // answerGap is the third arc's tick, plus two more ticks of slack.
        riseAt = Math.max(answerAt + answerGap * 2 + 2, beat(RISE_AT));
        // endAt is capped at duration - 1 so the last rise tick still runs, but never falls below
        // riseAt + 3; on very short howls the floor wins and endAt can pass the cap.
        endAt = Math.max(riseAt + 3, Math.min(duration - 1, beat(END_AT)));

        nextWave = intakeEnd;
        for (int i = 0; i < ANSWERS; i++) {
            // Arcs are spread a third of a turn apart with up to 0.7 rad of random offset, so the
            // three never come from the same side.
            answerFrom[i] = i * (2 * Math.PI / ANSWERS) + rnd.nextDouble() * 0.7;
        }
    }

    /** Scale nominal 46-tick beat index to this howl's actual (scaled) tick. */
    private int beat(int nominal) {
        // Rounds rather than truncates and never returns 0; e.g. with duration 23, beat(10) =
        // round(5.0) = 5 and beat(1) = round(0.5) = 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep on the clamped input: 0 at 0, 1 at 1, 0.5 at 0.5, with zero slope at both
        // ends.
        return e * e * (3f - 2f * e);
    }

    /** Memo the caster's box per time value; every radius in the move derives from it. */
    private void frameAt(float t) {
        // Tick and render can ask for the same t repeatedly; the box is fetched again only when t
        // changes or none has been stored yet.
        if (t == memoT && memoShell != null) return;
        memoT = t;
        AABB posed = posedUserBox();
        // Falls back to the plain body box when no posed box is available, so shell() never
        // returns null after this.
        memoShell = posed != null ? posed : body();
    }

    private AABB shell() {
        if (memoShell == null) frameAt(age);
        return memoShell;
    }

    /** Reach unit: the shell's largest span. */
    private double reach() {
        AABB b = shell();
        // Floored at 0.1 so a degenerate box still yields nonzero radii and the divisions by
        // reach-derived values stay finite.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /**
     * Band ring radius at height fraction u: half the widest horizontal span,
     * bulging toward mid-height.
     */
    private double flank(double u) {
        AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // Radius runs from 0.6 of the half-span at feet and head to the full half-span at
        // mid-height, times 1.05; u is clamped, so overshoot past the top keeps the top radius.
        return Math.max(0.1, wide * (0.6 + 0.4 * Math.sin(Math.PI * clamp01((float) u))) * 1.05);
    }

    private Vec3 standing() {
        return stand != null ? stand : casterGround();
    }

    private void updateFace() {
        Entity u = userEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // The length check guards normalize against a zero vector; if it ever fails the previous
        // facing is kept.
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    /** Voice-column direction: straight up leaned INTO the facing. */
    private Vec3 voiceAxis() {
        // cos and sin of the tilt weight up and facing, so the axis is already near unit length;
        // normalize keeps it exact.
        return UP.scale(Math.cos(MUZZLE_TILT)).add(face.scale(Math.sin(MUZZLE_TILT))).normalize();
    }

    /** Voice level: zero during the intake, eases in after it, eases out after the note ends. */
    private float note(float t) {
        if (t < intakeEnd) return 0f;
        // Both edges last four ticks regardless of duration, so on long howls the ramps stay short
        // compared to the note.
        if (t <= noteEnd) return ease((t - intakeEnd) / 4f);
        return 1f - ease((t - noteEnd) / 4f);
    }

    private double waveRadius(Wave w, float t) {
        if (w.answer) {
            float k = clamp01((t - w.born) / (float) answerRun);
            // Answering arcs close inward: they start at full reach and shrink to zero over
            // answerRun ticks.
            return reach() * WAVE_REACH * (1.0 - ease(k));
        }
        // Own-call waves grow linearly at WAVE_SPEED reach units per tick and stop at WAVE_REACH;
        // e.g. reach 2 gives 0.84 per tick, capped at 14.
        return Math.min(reach() * WAVE_REACH, reach() * WAVE_SPEED * (t - w.born));
    }

    private float waveAlpha(Wave w, float t) {
        if (w.answer) {
            float k = clamp01((t - w.born) / (float) answerRun);
            float gone = clamp01((t - w.born - answerRun) / 3f);
            // Answers brighten as they close, then fade over three extra ticks after answerRun
            // ends.
            return (0.10f + 0.28f * k) * (1f - gone) * fade;
        }
        double k = waveRadius(w, t) / Math.max(0.01, reach() * WAVE_REACH);
        // Quadratic falloff with travel: 0.46 at the centre, zero when the wave reaches its limit.
        return (float) ((1.0 - k) * (1.0 - k) * 0.46) * fade;
    }

    private boolean waveSpent(Wave w, float t) {
        return w.answer
            ? (t - w.born > answerRun)
            : waveRadius(w, t) >= reach() * WAVE_REACH - 1.0e-6;
    }

    /** Sample the ground ring at the wave's current radius. */
    private void survey(Wave w, float t) {
        Vec3 c = standing();
        double r = waveRadius(w, t);
        for (int i = 0; i < WAVE_SEGS; i++) {
            // Samples sit at segment midpoints (i + 0.5), so each drawn arc uses the ground height
            // under its own middle.
            double a = 2 * Math.PI / WAVE_SEGS * (i + 0.5);
            w.ys[i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).y + WAVE_LIFT;
        }
        w.radius = r;
        w.sampled = true;
    }

    // ---------------------------------------------------------------- tick --

    @Override
    protected void onTick() {
        // The box and ground are refreshed before anything else, since every radius and placement
        // below reads them.
        frameAt(age);
        updateFace();
        stand = casterGround();
        final double r = reach();

        if (!opened) {
            opened = true;
            sound(mouth(), SoundEvents.WOLF_GROWL, 0.50f, 0.62f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.30f, 0.55f);
        }

        // gatherSelf is called every tick until the note ends.
        if (age <= noteEnd) gatherSelf(0.45f);

        // Intake: faint motes drawn in toward the mouth.
        if (age <= intakeEnd) {
            float draw = (float) age / intakeEnd;
            Vec3 m = mouth();
            for (int k = 0; k < 3; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The -0.35 bias tilts the latitude range upward, so more motes start above the
                // mouth than below.
                double lat = (rnd.nextDouble() - 0.35) * Math.PI * 0.7;
                Vec3 out = new Vec3(Math.cos(a) * Math.cos(lat), Math.sin(lat), Math.sin(a) * Math.cos(lat));
                Vec3 at = m.add(out.scale(r * (0.9 + rnd.nextDouble() * 0.7)));
                // Motes start about one reach from the mouth and head straight at it, faster as
                // the intake progresses.
                mote(at, m.subtract(at).normalize().scale(0.055 + draw * 0.055), 10 + rnd.nextInt(6),
                    0.035f * scale, CREAM, PALE_GOLD, 0f, 0.96f);
            }
            if (age == 3) sound(mouth(), SoundEvents.PLAYER_BREATH, 0.22f, 0.70f);
        }

        // Release: roar and snarl, with a small camera shake.
        if (age == intakeEnd) {
            sound(mouth(), SoundEvents.RAVAGER_ROAR, 0.80f, 0.88f);
            sound(mouth(), SoundEvents.HOGLIN_ANGRY, 0.40f, 1.15f);
            traumaNear(0.05f, 22);
        }

        // Own-call waves, one every waveGap ticks while the note lasts.
        if (age >= intakeEnd && age <= noteEnd && age >= nextWave) {
            waves.add(new Wave(age, false, 0));
            nextWave = age + waveGap;
            // Each successive wave raises the drum pitch by 0.09, capped at 1.9.
            sound(standing(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.28f, Math.min(1.9f, 0.62f + wavesOut * 0.09f));
            wavesOut++;
        }

        // Motes climbing the voice column.
        float voice = note(age);
        if (voice > 0.05f) {
            Vec3 m = mouth();
            Vec3 axis = voiceAxis();
            for (int k = 0; k < 2; k++) {
                double climb = rnd.nextDouble() * r * COLUMN_RISE;
                Vec3 at = m.add(axis.scale(climb)).add(jitter(r * 0.12));
                mote(at, axis.scale(0.055 + rnd.nextDouble() * 0.035).add(jitter(0.01)),
                    12 + rnd.nextInt(8), 0.040f * scale, WHITE, CREAM, 0f, 0.97f);
            }
        }

        // Dust kicked up along each own-call wave once it has spread far enough.
        for (Wave w : waves) {
            // Only own-call waves that have ground samples and have travelled half a reach shed
            // dust; answers never do.
            if (w.answer || !w.sampled || w.radius < r * 0.5) continue;
            if (age % 2 != 0) continue;
            int i = rnd.nextInt(WAVE_SEGS);
            double a = 2 * Math.PI / WAVE_SEGS * (i + 0.5);
            Vec3 c = standing();
            Vec3 at = new Vec3(c.x + Math.cos(a) * w.radius, w.ys[i], c.z + Math.sin(a) * w.radius);
            puff(at, new Vec3(Math.cos(a) * 0.035, 0.055 + rnd.nextDouble() * 0.030, Math.sin(a) * 0.035),
                16 + rnd.nextInt(8), 0.160f * scale, 0.020f, GRIT, 0.26f, 0.010f, 0.93f);
        }

        // Answering arcs, staged answerGap ticks apart from their preset directions.
        if (age >= answerAt && answersOut < ANSWERS && age >= answerAt + answersOut * answerGap) {
            waves.add(new Wave(age, true, answerFrom[answersOut]));
            sound(standing(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.34f, 0.72f + answersOut * 0.14f);
            answersOut++;
            if (answersOut == 1) sound(standing(), SoundEvents.POLAR_BEAR_WARNING, 0.45f, 0.85f);
        }

        // The bark: sounds, shake, flash and a burst of gold motes at the feet.
        if (age >= riseAt && !barked) {
            barked = true;
            riseFlash = 1f;
            Vec3 f = standing();
            sound(mouth(), SoundEvents.HOGLIN_ANGRY, 0.50f, 1.0f);
            sound(center(), SoundEvents.PLAYER_LEVELUP, 0.38f, 1.45f);
            sound(f, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.45f, 1.55f);
            sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.40f, 0.95f);
            traumaNear(0.06f, 20);
            for (int k = 0; k < 20; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = f.add(out.scale(r * 0.35)).add(0, 0.05, 0);
                mote(at, out.scale(0.030 + rnd.nextDouble() * 0.030).add(0, 0.075 + rnd.nextDouble() * 0.04, 0),
                    18 + rnd.nextInt(10), 0.048f * scale, GOLD, WHITE, 0.0012f, 0.95f);
            }
        }

        // Rise ribbon: a ground-fitted ring widening around the caster.
        if (age >= riseAt && age <= endAt) {
            Vec3 f = standing();
            double rr = r * (0.35 + 1.45 * ease((float) (age - riseAt) / Math.max(1, endAt - riseAt)));
            // RISE_SEGS + 1 points with the last at angle 2*pi, repeating the first, so the ribbon
            // closes.
            Vec3[] pts = new Vec3[RISE_SEGS + 1];
            for (int i = 0; i <= RISE_SEGS; i++) {
                double a = 2 * Math.PI / RISE_SEGS * i;
                pts[i] = groundAt(f.x + Math.cos(a) * rr, f.z + Math.sin(a) * rr).add(0, 0.05, 0);
            }
            risePts = pts;
        }

        // Motes shed from the band as it climbs the body.
        if (age > riseAt && age <= endAt) {
            double u = bandU(age);
            AABB b = shell();
            // u can overshoot 1 up to BAND_OVER; the height is capped at the top of the box.
            double y = b.minY + b.getYsize() * Math.min(1.0, u);
            for (int k = 0; k < 2; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(new Vec3(b.getCenter().x, y, b.getCenter().z).add(out.scale(flank(u))),
                    out.scale(0.016).add(0, 0.05 + rnd.nextDouble() * 0.03, 0),
                    14 + rnd.nextInt(8), 0.042f * scale, PALE_GOLD, WHITE, 0.0008f, 0.96f);
            }
        }

        // Travelling waves re-fit to the ground; spent and faded ones are dropped.
        for (Wave w : waves) {
            // Spent waves keep their last samples so they can finish fading where they stopped.
            if (!waveSpent(w, age)) survey(w, age);
        }
        // A wave is removed only once it has both stopped moving and faded below the draw
        // threshold.
        waves.removeIf(w -> waveSpent(w, age) && waveAlpha(w, age) <= 0.02f);

        // The bark flash decays by 14% per tick after being set to 1.
        riseFlash *= 0.86f;
    }

    /** 0 at riseAt -> BAND_OVER at endAt; -1 (inactive) before. */
    private double bandU(float t) {
        if (t < riseAt) return -1;
        // Eased from 0 to BAND_OVER over the rise; the -1 sentinel is what drawRise tests with u
        // >= 0.
        return BAND_OVER * ease((t - riseAt) / Math.max(1, endAt - riseAt));
    }

    // -------------------------------------------------------------- render --

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Render sees fractional t, so the memoised box is refreshed for this frame before
        // drawing.
        frameAt(t);
        drawWaves(buffer, cam, t);
        drawColumn(buffer, cam, camLeft, camUp, t);
        drawRise(buffer, cam, camLeft, camUp, t);
    }

    /** Ground-fit rings (own call) and partial arcs (answers). */
    private void drawWaves(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 c = standing();
        for (Wave w : waves) {
            if (!w.sampled) continue;
            float alpha = waveAlpha(w, t);
            if (alpha <= 0.02f) continue;
            float r = (float) w.radius;
            // Thickness widens with travel.
            float width = (float) Math.max(reach() * 0.10, w.radius * WAVE_WIDTH) * scale;
            int tone = w.answer
                ? CREAM
                : FxGeometry.lerpColor(WHITE, GOLD, clamp01((float) (w.radius / Math.max(0.01, reach() * WAVE_REACH))));
            for (int i = 0; i < WAVE_SEGS; i++) {
                double a0 = 2 * Math.PI / WAVE_SEGS * i;
                double a1 = a0 + 2 * Math.PI / WAVE_SEGS;
                float a = alpha;
                if (w.answer) {
                    // Answers show as a partial arc, brightest on the side of their source direction.
                    double off = Math.cos((a0 + a1) * 0.5 - w.from);
                    // Segments facing the source keep full alpha, the far side drops to 35%.
                    a *= (float) (0.35 + 0.65 * Math.max(0.0, off));
                    // Whole segments this faint are skipped rather than drawn.
                    if (a <= 0.015f) continue;
                }
                FxGeometry.ringArc(buffer, cam, c.x, w.ys[i], c.z, r, width, a0, a1, tone, a, 3);
            }
        }
    }

    /** The voice column rising from the mouth while the note sounds. */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float voice = note(t);
        if (voice <= 0.03f) return;
        double r = reach();
        Vec3 m = mouth();
        Vec3 axis = voiceAxis();
        float alpha = voice * fade;
        // The stem: a widening white cone along the voice axis.
        Vec3 top = m.add(axis.scale(r * COLUMN_RISE));
        FxGeometry.cylinder(buffer, cam, m.add(axis.scale(r * 0.1)), top,
            (float) (r * 0.16) * scale, (float) (r * 0.52) * scale, 12,
            WHITE, CREAM, 0.26f * alpha, 0f);
        // Hoops travelling up the stem, growing and fading as they climb.
        for (int i = 0; i < COLUMN_HOOPS; i++) {
            // Hoops are offset by equal fractions of the period and wrap at 1; before intakeEnd
            // the remainder goes negative and is pushed back into range.
            float phase = (((t - intakeEnd) / COLUMN_PERIOD) + i / (float) COLUMN_HOOPS) % 1f;
            if (phase < 0f) phase += 1f;
            Vec3 at = m.add(axis.scale(r * COLUMN_RISE * phase));
            float hr = (float) (r * (0.18 + 0.6 * phase)) * scale;
            float ha = (1f - phase) * (1f - phase) * 0.6f * alpha;
            if (ha <= 0.02f) continue;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, axis, hr,
                (0.075f - 0.035f * phase) * scale, (i % 2 == 0 ? WHITE : PALE_GOLD), ha, COLUMN_SEGS);
        }
        // Lip glow.
        Vec3 lip = m.add(axis.scale(r * 0.22));
        FxGeometry.spark(buffer, cam, camLeft, camUp, lip.x, lip.y, lip.z,
            (float) (r * 0.16) * scale, WHITE, PALE_GOLD, 0.55f * alpha);
    }

    /** Rise: band rings climbing the body, the ground ribbon, and the bark flash. */
    private void drawRise(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        double u = bandU(t);
        if (u >= 0) {
            // Three rings climbing the body, fading out as the band overshoots the top.
            AABB b = shell();
            // Full alpha while u is at most 1, falling to zero as u reaches BAND_OVER.
            float out = 1f - clamp01((float) ((u - 1.0) / (BAND_OVER - 1.0)));
            float alpha = 0.55f * out * fade;
            if (alpha > 0.02f) {
                for (int i = 0; i < 3; i++) {
                    // Trailing rings sit half a BAND_SPAN below each other; rings not yet above
                    // the feet are not drawn, and nor are those behind them.
                    double uu = u - i * BAND_SPAN * 0.5;
                    if (uu < 0) break;
                    double y = b.minY + b.getYsize() * uu;
                    float rr = (float) (flank(Math.min(1, uu)) * (1.0 + 0.1 * i));
                    FxGeometry.ringDir(buffer, cam, b.getCenter().x, y, b.getCenter().z, UP, rr,
                        (0.075f - i * 0.02f) * scale, i == 0 ? WHITE : PALE_GOLD,
                        alpha * (1f - i * 0.32f), BAND_SEGS);
                }
            }
        }

        // Ground ribbon, thinning and fading as it widens.
        if (risePts != null && t >= riseAt) {
            float k = clamp01((t - riseAt) / Math.max(1, endAt - riseAt));
            // Fades quadratically from 0.5 at riseAt to zero at endAt.
            float a = (1f - k * k) * 0.5f * fade;
            if (a > 0.02f) {
                float w = (0.15f + 0.10f * (1f - k)) * scale;
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, risePts, w, w,
                    GOLD, PALE_GOLD, a, a * 0.6f);
            }
        }

        if (riseFlash > 0.03f) {
            Vec3 f = standing();
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, f.x, f.y + reach() * 0.06, f.z,
                (float) (reach() * 0.45) * riseFlash * scale, (float) (reach() * 0.10) * scale, 6, GOLD, WHITE,
                0.26f * riseFlash * fade, t * 0.16f);
        }
    }
}
