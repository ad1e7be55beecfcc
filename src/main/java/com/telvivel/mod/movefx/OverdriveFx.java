package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Overdrive move effect: three speaker cones bloom out of the caster and fire clipped sine
 * <b>waves</b> at the target on the beat. The clip level tightens as the build goes on; the first
 * wave to reach the target strikes it, later ones press it, and a final unclipped wave closes the
 * move while the cones seal and fade.
 */
final class OverdriveFx extends AbstractMoveFx {
    // palette
    private static final int WHITE = 0xFFFFFFFF, AMP_VIOLET = 0xFF8A4CFF, AMP_YELLOW = 0xFFFFE04A;
    private static final int CONE_BODY = 0xFF5A2E9E, CONE_DEEP = 0xFF2C1358, CLIP_BLACK = 0xFF0A0710;
    private static final int GRILLE = 0xFF241C2E;

    // nominal phase ends, in ticks out of NOMINAL:
    private static final int NOMINAL = 52;
    private static final int CHORD_END_N = 16;       // gather drifts in, chord struck
    private static final int WAVE_END_N = 32;        // beats fire, clip radius shrinks
    private static final int WASH_END_N = 42;        // beats continue; the clean wave follows
    private static final int MOVE_END_N = 52;

    private static final int CONES = 3;
    private static final int BEAT = 3;               // ticks between pressure waves

    // cone geometry
    private static final int CONE_SIDES = 12;
    private static final double CONE_SPLAY = 0.52;   // starting yaw of the two side cones, in radians
    private static final int WAVE_POINTS = 14;
    private static final double CYCLES = 2.0;        // sine cycles across the wave width
    private static final int MAX_WAVES = 18;         // cap on live waves
    private static final double FRONT_BOW = 0.35;    // center lead as a fraction of wave width

    // wash bands drawn on the target
    private static final int WASH_BANDS = 3, WASH_SEGS = 8;
    private static final float CLIP_OPEN = 0.95f, CLIP_HARD = 0.34f;

    private static final int CORD_SIDES = 4;
    // sides of the peak ticks hanging under each wave
    private static final int FIN_SIDES = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A pressure wave in flight; it washes the target once its front has travelled {@link #hitAt}.
     */
    private static final class Wave {
        Vec3 origin, axis;
        int born;
        double hitAt;       // distance from the origin to the impact point
        double speed;
        float amp;
        float clip;           // clip level of this wave's sine
        double phase;         // offset so consecutive waves differ
        boolean clean;        // the final unclipped wave: it never washes the target
        boolean washed;
    }
    private final java.util.List<Wave> waves = new java.util.ArrayList<>();

    private final double groundY, casterH;
    private final int chordEnd, waveEnd, washEnd, moveEnd;

    private final float[] bloom = new float[CONES];        // 0..1 per cone
    private final int[] coneBorn = new int[CONES], coneGone = new int[CONES];
    private int emitted;
    private float drive;

    private boolean washed;
    // glow at the impact point, relit by every wave that arrives
    private float washGlow;
    private boolean cleanSent;
    private Wave washWave;  // the wave that last reached the target; the wash bands follow its shape
    private int lastWash = -1;

    /**
     * Phase ends are rescaled from the 52-tick layout, then forced at least 8, 6 and 6 ticks apart
     * so short durations keep every phase. For example, with a duration of 26: chordEnd = 8,
     * waveEnd = max(16, 16) = 16, washEnd = max(22, 21) = 22, moveEnd = max(28, 26) = 28.
     */
    OverdriveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // cones appear staggered across the chord phase and retire staggered after the wash
        this.groundY = targetBox.minY;
        // Caster height is 1.25 times the drop to the target's floor, held within 1.2..4.2. Every
        // cone and wave size scales from it.
        this.casterH = Math.max(1.2, Math.min(4.2, Math.abs(source.y - groundY) * 1.25));
        this.chordEnd = Math.max(8, beat(CHORD_END_N));
        this.waveEnd = Math.max(chordEnd + 8, beat(WAVE_END_N));
        this.washEnd = Math.max(waveEnd + 6, beat(WASH_END_N));
        this.moveEnd = Math.max(washEnd + 6, beat(MOVE_END_N));
        for (int c = 0; c < CONES; c++) {
            // Births are spread over the chord phase. With chordEnd = 16 they fall at 2, 6 and 10.
            // coneGone is capped below moveEnd so each cone still has ticks left to seal.
            coneBorn[c] = Math.max(2, 2 + Math.round(c * (chordEnd - 4) / (float) (CONES)));
            coneGone[c] = Math.min(moveEnd - 1, washEnd + 2 + c * 3);
        }
    }

    /** Rescales a nominal tick count onto this effect's duration. */
    private int beat(int nominal) {
        // The float division keeps the fraction before rounding. For example, with a duration of
        // 26, beat(16) = round(8.0) = 8. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0 ? 0f : k > 1 ? 1f : k; }
    /**
     * This is smoothstep: 0 and 1 map to themselves with zero slope at both ends, so the fold
     * eases in and out.
     */
    private static float smooth(float k) { return k * k * (3 - 2 * k); }

    /** aim direction flattened onto the horizontal plane */
    private Vec3 flatAim() {
        Vec3 f = new Vec3(dir.x, 0, dir.z);
        // If the aim is vertical or zero, the horizontal part vanishes, and the fixed +X direction
        // keeps normalize() away from a zero vector.
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1, 0, 0);
    }

    private Vec3 flatSide() {
        Vec3 s = flatAim().cross(UP);
        return s.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** point below the caster that the cone throats are placed from */
    private Vec3 casterFeet() {
        return source.subtract(0, casterH * 0.80, 0);
    }

    /** Where cone {@code c}'s throat sits, in fractions of the caster height. */
    private Vec3 throat(int c) {
        double z = switch (c) { case 1 -> 0.30; case 2 -> -0.30; default -> 0.0; };
        double h  = switch (c) { case 1 -> 0.72; case 2 -> 0.46; default -> 0.58; };
        return casterFeet().add(0, casterH * h, 0)
                .add(flatSide().scale(casterH * z))
                .add(flatAim().scale(casterH * 0.22));
    }

    /** Cone {@code c}'s horizontal axis at {@code t}: the side cones start splayed and fold onto
     *  the aim between the middle of the chord phase and the end of the wave phase. */
    private Vec3 coneAxis(int c, float t) {
        double yaw = switch (c) { case 1 -> CONE_SPLAY; case 2 -> -CONE_SPLAY; default -> 0.0; };
        // The fold starts halfway through the chord phase. The divisor is at least 2 so the fold
        // cannot divide by zero or snap when phases are short.
        float finish = 0.5f * chordEnd;
        float fold = smooth(clamp01((t - finish) / Math.max(2f, waveEnd - finish)));
        double a = yaw * (1f - fold);
        Vec3 aim = flatAim(), side = flatSide();
        return aim.scale(Math.cos(a)).add(side.scale(Math.sin(a))).normalize();
    }

    private double excursion(float t) {
        // This is the cone's back-and-forth pump on a 3-tick period, matching BEAT. Its swing
        // grows from 35% to 100% as drive rises.
        return Math.sin(t * 2 * Math.PI / 3.0) * casterH * 0.09 * (0.35 + 0.65 * drive);
    }

    /** How far cone {@code c}'s lobe has grown out of the throat — 0 dormant, 1 fully on. */
    private float coneLength(int c) {
        return (float) (casterH * 0.55) * bloom[c];
    }

    private float mouthRadius(int c, float t) {
        return (float) (casterH * 0.26) * bloom[c] * (1f + 0.14f * (float) Math.sin(t * 2 * Math.PI / 3.0));
    }

    private Vec3 mouth(int c, float t) {
        return throat(c).add(coneAxis(c, t).scale(coneLength(c) + excursion(t)));
    }

    // ====================================================================== simulation

    @Override
    protected void onTick() {
        if (age == 1) {
            // The channel is held until 4 ticks after the wave phase ends.
            channelSelf(waveEnd + 4f);
            sound(source, SoundEvents.NOTE_BLOCK_GUITAR.value(), 0.95f, 0.60f);
            sound(source, SoundEvents.NOTE_BLOCK_BASS.value(), 0.90f, 0.50f);
            sound(source, SoundEvents.NOTE_BLOCK_BIT.value(), 0.50f, 0.95f);
            traumaNear(0.12f, 22f);
        }
        // bloom ramp: cones never just appear (~6 ticks)
        for (int c = 0; c < CONES; c++) {
            if (age >= coneBorn[c] && age < coneGone[c]) {
                // At +0.16 per tick a cone reaches the 0.4 firing threshold 3 ticks after birth
                // and full bloom after 7. It closes at 0.11 per tick.
                bloom[c] = Math.min(1f, bloom[c] + 0.16f);
                if (age == coneBorn[c]) coneOut(c);
            } else if (age >= coneGone[c]) {
                // The seal effect plays only on the exact retire tick, and only if the cone had
                // visibly bloomed.
                if (bloom[c] > 0.02f && age == coneGone[c]) coneIn(c);   // finish seal
                bloom[c] = Math.max(0f, bloom[c] - 0.11f);
            }
        }

        if (age <= chordEnd) {
            // gather: the chord builds
            gatherSelf(0.35f + 0.50f * (float) age / chordEnd);
            drive = Math.min(0.35f, drive + 0.03f);
        } else if (age <= waveEnd) {
            if (age == chordEnd + 1) sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.60f, 1.0f);
            braceSelf(0.75f);
            drive = Math.min(1.0f, drive + 0.06f);
            // Beats are counted from the chord end, so the first wave fires at chordEnd + BEAT,
            // not on the phase boundary.
            if ((age - chordEnd) % BEAT == 0) emitBeat();
        } else if (age <= washEnd) {
            // wash phase: beats go on without further drive
            braceSelf(0.55f);
            if ((age - chordEnd) % BEAT == 0) emitBeat();
        } else if (!cleanSent) {
            cleanSent = true;
            cleanWave();     // the closing unclipped wave
        }

        advanceWaves();
        // Drive holds through the wave and wash phases and decays by 14% per tick only after the
        // wash phase ends. The interior disc fades with it.
        drive *= (age > washEnd ? 0.86f : 1f);
        // The glow decays by 12% per tick. The wash drawing stops once it drops to 0.03 or below.
        washGlow *= 0.88f;
    }

    private void coneOut(int c) {
        Vec3 m = throat(c);
        sound(m, SoundEvents.COPPER_BULB_TURN_ON, 0.65f, 0.80f + c * 0.14f);
        sound(m, SoundEvents.AMETHYST_BLOCK_PLACE, 0.50f, 0.70f + c * 0.12f);
        for (int i = 0; i < 8; i++)
            mote(m.add(jitter(0.22)), coneAxis(c, age).scale(0.06).add(jitter(0.03)), 10 + rnd.nextInt(6),
                    0.045f * scale, AMP_VIOLET, AMP_YELLOW, -0.002f, 0.94f);
    }

    private void coneIn(int c) {
        Vec3 m = mouth(c, age);
        sound(m, SoundEvents.COPPER_HIT, 0.55f, 0.65f + c * 0.15f);
        sound(m, SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.52f + c * 0.08f);
        for (int i = 0; i < 5; i++)
            puff(m.add(jitter(0.20)), new Vec3(0, 0.03, 0).add(jitter(0.02)), 18 + rnd.nextInt(8),
                    0.24f, 0.03f, GRILLE, 0.20f);
    }

    private void emitBeat() {
        // the clip level tightens as the build progresses
        float k = clamp01((float) (age - chordEnd) / Math.max(1, washEnd - chordEnd));
        // The clip goes linearly from 0.95, nearly the whole sine, down to 0.34 at washEnd. Later
        // waves are therefore flatter and have longer clipped runs.
        float clip = CLIP_OPEN + (CLIP_HARD - CLIP_OPEN) * k;
        while (waves.size() + CONES > MAX_WAVES && !waves.isEmpty()) waves.remove(0);
        for (int i = 0; i < CONES; i++)
            if (bloom[i] >= 0.4f) waves.add(makeWave(i, clip, false));
        emitted++;
        Vec3 m = mouth(0, age);
        // The sounds alternate beat by beat: even beats get didgeridoo and bass drum, odd beats
        // get the bit note. Both pitches drop as the clip tightens.
        if (emitted % 2 == 0) {
            sound(m, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.50f, 1.15f - k * 0.55f);
            sound(m, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45f, 0.62f);
        } else {
            sound(m, SoundEvents.NOTE_BLOCK_BIT.value(), 0.30f, 1.10f - k * 0.40f);
        }
        for (int i = 0; i < CONES; i++) if (bloom[i] >= 0.4f) {
            Vec3 mm = mouth(i, age);
            for (int j = 0; j < 3; j++)
                mote(mm.add(jitter(0.16)), coneAxis(i, age).scale(0.16 + rnd.nextDouble() * 0.10),
                        9 + rnd.nextInt(5), 0.04f * scale, AMP_YELLOW, AMP_VIOLET, 0f, 0.96f);
        }
    }

    /** the final unclipped wave from the center cone; it never washes the target */
    private void cleanWave() {
        Wave w = makeWave(0, 1.0f, true);
        // The clean wave may push the list up to two past MAX_WAVES. It is dropped only when the
        // list is already that full.
        if (waves.size() < MAX_WAVES + 2) waves.add(w);
        sound(mouth(0, age), SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.78f);
        sound(mouth(0, age), SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.05f);
    }

    private Wave makeWave(int cone, float clip, boolean clean) {
        Wave w = new Wave();
        w.origin = mouth(cone, age);
        w.axis = coneAxis(cone, age);
        w.born = age;
        // Speed is a tenth of the surface distance per tick, but never below 0.42. For example, a
        // distance of 10 gives 1.0 per tick, so the front arrives in about 10 ticks.
        w.speed = Math.max(0.42, surfaceDist / 10.0);
        // The hit distance is measured along a straight line from the mouth to the impact point.
        // The front's travel is compared against this value, not its actual position.
        w.hitAt = w.origin.distanceTo(impactPoint);
        double headroom = w.origin.y - groundY - 0.2;
        // The amplitude is capped by the height above the floor, minus 0.2, so troughs stay above
        // the target's floor. It never goes below 0.22, and clean waves are capped lower.
        w.amp = (float) Math.max(0.22, Math.min(casterH * (clean ? 0.30 : 0.42), headroom));
        w.clip = clip;
        w.phase = rnd.nextDouble() * Math.PI;
        w.clean = clean;
        return w;
    }

    /** moves the waves on, washes the target when a front reaches it, drops waves past reach */
    private void advanceWaves() {
        // This must match the reach in waveLife: a wave is removed as its life reaches 0.
        double reach = surfaceDist * 1.45 + 2.0;
        java.util.Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            double d = (age - w.born) * w.speed;
            // The per-wave washed flag makes each wave wash at most once. Clean waves are skipped
            // entirely.
            if (!w.washed && !w.clean && d >= w.hitAt) {
                w.washed = true;
                wash(w);
            }
            if (d > reach) it.remove();
        }
    }

    private void wash(Wave w) {
        washGlow = 1.0f;   // every arriving front relights the glow
        washWave = w;
        // Only the first arriving wave of the move strikes the target. The washed field on the
        // effect is separate from Wave.washed.
        if (!washed) {
            // first wash: the full hit
            washed = true;
            sound(impactPoint, SoundEvents.WARDEN_SONIC_CHARGE, 0.9f, 0.75f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.70f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.50f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BASS.value(), 0.75f, 0.52f);
            traumaNear(0.68f, 32f);
            strikeTarget(1.5f, AbstractMoveFx.React.RATTLE);
            lastWash = age;
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(impactPoint, out.scale(0.2 + rnd.nextDouble() * 0.34).add(dir.scale(0.12)),
                        14 + rnd.nextInt(10), 0.055f * scale, rnd.nextBoolean() ? AMP_YELLOW : AMP_VIOLET,
                        WHITE, 0.012f, 0.95f);
            }
        } else {
            // later waves only press, at most once per tick
            if (lastWash == age) return;
            lastWash = age;
            pressTarget(0.55f);
            traumaNear(0.18f, 26f);
            sound(impactPoint, SoundEvents.NOTE_BLOCK_BIT.value(), 0.32f, 0.55f + rnd.nextFloat() * 0.20f);
            for (int i = 0; i < 6; i++)
                mote(onTargetBody(), dir.scale(0.10).add(jitter(0.06)), 10 + rnd.nextInt(6),
                        0.042f * scale, AMP_YELLOW, AMP_VIOLET, 0.006f, 0.95f);
        }
        // These puffs run for both the strike and the presses, but not when a press returned
        // early.
        for (int i = 0; i < 4; i++)
            puff(impactPoint.add(jitter(0.5)), dir.scale(0.05).add(0, 0.04, 0), 20 + rnd.nextInt(10),
                    0.3f, 0.04f, GRILLE, 0.20f);
    }

    // ====================================================================== wave math

    private Vec3 waveFront(Wave w, float t) {
        return w.origin.add(w.axis.scale((t - w.born) * w.speed));
    }

    private double raw(Wave w, double u) {
        return Math.sin(u * Math.PI * CYCLES + w.phase);
    }

    /** the sine held within the wave's clip level */
    private double clipped(Wave w, double u) {
        double s = raw(w, u);
        // The sine is clamped to plus or minus clip. With clip >= 1 it passes through unchanged,
        // which is how the clean wave stays unclipped.
        return Math.max(-w.clip, Math.min(w.clip, s));
    }

    private boolean isClipped(Wave w, double u) {
        return Math.abs(raw(w, u)) > w.clip;
    }

    private float waveLife(Wave w, float t) {
        double d = (t - w.born) * w.speed;
        double reach = surfaceDist * 1.45 + 2.0;
        float k = 1f - clamp01((float) (d / reach));
        if (!w.clean) return k;
        // the clean wave fades faster
        return k * k;
    }

    private Vec3 waveLat(Wave w) {
        Vec3 lat = w.axis.cross(UP);
        return lat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : lat.normalize();
    }

    private double waveWidth(Wave w, float t) {
        // The width starts at 0.95 of the caster height and grows by 0.42 for every unit the front
        // travels.
        return casterH * 0.95 + (t - w.born) * w.speed * 0.42;
    }

    /** wave front in world space: clipped sine lift plus a forward bow toward the middle */
    private Vec3[] wavePoints(Wave w, float t) {
        Vec3 c = waveFront(w, t);
        Vec3 lat = waveLat(w);
        double width = waveWidth(w, t);
        float amp = w.amp * waveLife(w, t);
        Vec3[] pts = new Vec3[WAVE_POINTS + 1];
        for (int j = 0; j <= WAVE_POINTS; j++) {
            // u runs from -1 to 1 across the front: j = 0 is one edge, and WAVE_POINTS / 2 is the
            // center.
            double u = j / (double) WAVE_POINTS * 2 - 1;
            // The lead is cos(u * pi / 2): it is FRONT_BOW times the width at the center and 0 at
            // both edges, so the front bows forward in the middle.
            double lead = FRONT_BOW * width * Math.cos(u * Math.PI / 2);
            pts[j] = c.add(lat.scale(u * width)).add(w.axis.scale(lead))
                    .add(0, clipped(w, u) * amp, 0);
        }
        return pts;
    }

    // ====================================================================== draw: default

    @Override
    protected void renderCore(VertexConsumer quads, Vec3 eye, Vector3f left, Vector3f up, float t) {
        drawCones(quads, eye, t);
        drawWaves(quads, eye, left, up, t);
        drawWash(quads, eye);
    }

    /** the wash: a glow disc at the impact point plus bands shaped like the washing wave */
    private void drawWash(VertexConsumer quads, Vec3 eye) {
        if (washGlow <= 0.03f) return;
        // The disc radius is at least 0.8 before scaling, and it widens as the glow is relit.
        float r = (float) Math.max(0.8, targetBox.getSize() * 0.6) * scale;
        FxGeometry.disc(quads, eye, impactPoint.subtract(dir.scale(0.05)), dir, r * (0.9f + 0.7f * washGlow),
                14, WHITE, AMP_VIOLET, 0.45f * washGlow * fade, 0f);
        // The glow disc can draw without a wave, but the bands need the shape of the last wave
        // that washed.
        if (washWave == null) return;
        float bar = (float) (casterH * 0.09) * washGlow;
        for (int b = 0; b < WASH_BANDS; b++) {
            Vec3[] pts = washBand(washWave, b);
            for (int j = 0; j < WASH_SEGS; j++)
                FxGeometry.cylinder(quads, eye, pts[j], pts[j + 1], bar, bar, CORD_SIDES, AMP_YELLOW, AMP_VIOLET,
                        0.75f * washGlow * fade, 0.55f * washGlow * fade);
        }
    }

    /** band {@code band} of the wash: the wave's clipped sine across the target's width, stacked in height */
    private Vec3[] washBand(Wave w, int band) {
        Vec3 seat = impactPoint.subtract(dir.scale(0.08));
        Vec3 lat = waveLat(w);
        double half = Math.max(0.5, targetBox.getXsize() * 0.5);
        double y0 = targetBox.minY + 0.15, y1 = targetBox.maxY - 0.15;
        // Bands sit at the middle of equal slices of the target's height, inset by 0.15 at the top
        // and bottom.
        double y = y0 + (y1 - y0) * (band + 0.5) / WASH_BANDS;
        double swing = Math.max(0.12, (y1 - y0) / 7.199999999999999);
        Vec3[] pts = new Vec3[WASH_SEGS + 1];
        for (int j = 0; j <= WASH_SEGS; j++) {
            double u = j / (double) WASH_SEGS * 2 - 1;
            // The bands reuse the washing wave's phase and clip, so their flat runs line up with
            // the dark bars in drawWashDark.
            pts[j] = new Vec3(seat.x, y + clipped(w, u) * swing, seat.z).add(lat.scale(u * half));
        }
        return pts;
    }

    /** three cones: outer shell, inner core, bright lip at the mouth, pulsing disc inside */
    private void drawCones(VertexConsumer quads, Vec3 eye, float t) {
        for (int c = 0; c < CONES; c++) {
            if (bloom[c] <= 0.03f) continue;
            Vec3 th = throat(c);
            Vec3 ax = coneAxis(c, t);
            Vec3 mo = mouth(c, t);
            float rm = mouthRadius(c, t);
            // The throat radius is 24% of the mouth radius, which makes the tube flare out into a
            // cone.
            float rt = rm * 0.24f;
            FxGeometry.cylinder(quads, eye, th, mo, rt, rm, CONE_SIDES,
                    CONE_DEEP, AMP_VIOLET, 0.42f * bloom[c] * fade, 0.30f * bloom[c] * fade);
            FxGeometry.cylinder(quads, eye, th, mo, rt * 0.55f, rm * 0.62f, CONE_SIDES,
                    AMP_VIOLET, AMP_YELLOW, 0.50f * bloom[c] * fade, 0.34f * bloom[c] * fade);
            // bright lip at the mouth
            FxGeometry.cylinder(quads, eye, mo, mo.add(ax.scale(rm * 0.14)), rm, rm * 1.04f, CONE_SIDES,
                    WHITE, AMP_YELLOW, 0.80f * bloom[c] * fade, 0.35f * bloom[c] * fade);
            // interior disc pulsing behind the lip
            float pump = 0.5f + 0.5f * (float) Math.sin(t * 2 * Math.PI / 3.0);
            FxGeometry.disc(quads, eye, mo.subtract(ax.scale(rm * 0.35)), ax, rm * (0.30f + 0.45f * pump),
                    CONE_SIDES, AMP_YELLOW, AMP_VIOLET, 0.55f * bloom[c] * drive * fade, 0f);
        }
    }

    /** Ribbon wavefronts, one per wave, with a tick hanging from each local peak. */
    private void drawWaves(VertexConsumer quads, Vec3 eye, Vector3f left, Vector3f up, float t) {
        for (Wave w : waves) {
            float k = waveLife(w, t);
            if (k <= 0.03f) continue;
            Vec3 c = waveFront(w, t);
            Vec3[] pts = wavePoints(w, t);
            float wide = (float) (casterH * 0.13) * k;
            FxGeometry.ribbon(quads, eye, left, up, pts, wide * 1.9f, wide * 1.9f,
                    AMP_VIOLET, AMP_VIOLET, 0.16f * k * fade, 0.16f * k * fade);
            FxGeometry.ribbon(quads, eye, left, up, pts, wide, wide, AMP_YELLOW, AMP_VIOLET, 0.70f * k * fade,
                    0.45f * k * fade);
            // ticks from each peak down to the front's height
            for (int j = 1; j < WAVE_POINTS; j++) {
                double u = j / (double) WAVE_POINTS * 2 - 1;
                double uPrev = (j - 1) / (double) WAVE_POINTS * 2 - 1;
                double uNext = (j + 1) / (double) WAVE_POINTS * 2 - 1;
                double a = Math.abs(clipped(w, u));
                // Using >= on the left and > on the right means a flat clipped plateau gets one
                // tick, at its last point. Edge points are never tested.
                if (a >= Math.abs(clipped(w, uPrev)) && a > Math.abs(clipped(w, uNext))) {
                    Vec3 foot = new Vec3(pts[j].x, c.y, pts[j].z);
                    FxGeometry.cylinder(quads, eye, pts[j], foot, wide * 0.5f, wide * 0.12f, FIN_SIDES,
                            AMP_YELLOW, AMP_VIOLET, 0.5f * k * fade, 0.12f * k * fade);
                }
            }
        }
    }
    // ====================================================================== draw: dark pass

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 eye, Vector3f left, Vector3f up, float t) {
        for (int c = 0; c < CONES; c++) {
            if (bloom[c] <= 0.03f) continue;
            Vec3 ax = coneAxis(c, t);
            Vec3 mo = mouth(c, t);
            float rm = mouthRadius(c, t);
            FxGeometry.disc(fog, eye, mo.subtract(ax.scale(rm * 0.55)), ax, rm * 0.42f,
                    CONE_SIDES, CLIP_BLACK, GRILLE, 0.85f * bloom[c] * fade, 0.55f * bloom[c] * fade);
        }
        for (Wave w : waves) {
            // A clean wave never exceeds its clip, so it would have no runs to draw.
            if (w.clean) continue;   // the clean wave has no clipped runs
            float k = waveLife(w, t);
            if (k <= 0.05f) continue;
            Vec3[] pts = wavePoints(w, t);
            float bar = (float) (casterH * 0.10) * k;
            // one dark bar per run of clipped points
            java.util.List<Vec3> run = new java.util.ArrayList<>();
            for (int j = 0; j <= WAVE_POINTS; j++) {
                double u = j / (double) WAVE_POINTS * 2 - 1;
                // Clipped points collect into a run. The first unclipped point flushes it as one
                // bar.
                if (isClipped(w, u)) run.add(pts[j]);
                else clipStrip(fog, eye, left, up, run, bar, k);
            }
            // This flushes a run that reaches the last point of the wave.
            clipStrip(fog, eye, left, up, run, bar, k);
        }
        drawWashDark(fog, eye, left, up);
    }

    private void clipStrip(VertexConsumer fog, Vec3 eye, Vector3f left, Vector3f up,
                           java.util.List<Vec3> run, float bar, float k) {
        // A run needs at least 2 points to make a ribbon. A single clipped point is dropped, but
        // the run is still cleared.
        if (run.size() >= 2) {
            FxGeometry.ribbon(fog, eye, left, up, run.toArray(new Vec3[0]), bar * 2f, bar * 2f,
                    CLIP_BLACK, CLIP_BLACK, 0.85f * k * fade, 0.85f * k * fade);
        }
        run.clear();
    }

    private void drawWashDark(VertexConsumer fog, Vec3 eye, Vector3f left, Vector3f up) {
        if (washGlow <= 0.05f || washWave == null) return;
        Wave w = washWave;
        // dark bars over the clipped runs of each wash band
        float bar = (float) (casterH * 0.07) * washGlow;
        for (int b = 0; b < WASH_BANDS; b++) {
            Vec3[] pts = washBand(w, b);
            java.util.List<Vec3> run = new java.util.ArrayList<>();
            for (int j = 0; j <= WASH_SEGS; j++) {
                double u = j / (double) WASH_SEGS * 2 - 1;
                if (isClipped(w, u)) run.add(pts[j]);
                else clipStrip(fog, eye, left, up, run, bar, washGlow);
            }
            clipStrip(fog, eye, left, up, run, bar, washGlow);
        }
    }
}
