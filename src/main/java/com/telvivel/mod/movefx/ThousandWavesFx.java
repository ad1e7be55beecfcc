/*
 * Plays a ground-wave attack effect in four timed phases: dust swelling behind the source, a run
 * of earth crests rolling along the horizontal line to the target, a lock where a ring of teeth
 * rises around the target, and a lingering trap. onTick picks the phase from age, and each phase
 * handler runs a one-time burst on its first tick through a boolean latch. Crest position and
 * height come only from distance and amplitude, so the strike checks, the cleanup and both render
 * passes agree on where each crest is. raiseCollar hands over from wave to trap by freezing the
 * crests and filling the tooth list that the collar drawing reads.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class ThousandWavesFx extends AbstractMoveFx {

    private static final int EARTH = 0xFF6C5436;
    private static final int EARTH_DARK = 0xFF2B2114;
    private static final int EARTH_LIT = 0xFF8C7048;
    private static final int SEAM = 0xFFBBDC52;
    private static final int SEAM_PALE = 0xFFE8FFAE;
    private static final int DUST = 0xFF8A7B63;

    /**
     * Reference duration for the phase ends below; beat rescales each one to the actual duration,
     * so at 56 ticks the phases end at 16, 36 and 44.
     */
    private static final int NOMINAL = 56;
    private static final int SWELL_END = 16;
    private static final int WAVE_END = 36;
    private static final int LOCK_END = 44;

    /**
     * Crests start this far behind the source along the axis, and non-kept crests fade out between
     * 0.9 and OVERRUN times the span.
     */
    private static final double START_BACK = -2.6;
    private static final double OVERRUN = 1.5;
    /**
     * Share of the rolling phase that a crest needs to travel from START_BACK to the target, never
     * under 4 ticks.
     */
    private static final float CROSS_FRACTION = 0.28F;
    private static final int RANKS = 5;
    private static final int RIPPLE_SPANS = 10;
    /**
     * Cap on live crests; spawn drops the request once the list holds this many, and culled crests
     * free room.
     */
    private static final int MAX_RIPPLES = 7;
    /**
     * Ticks for a crest to grow to full height, and for a frozen crest to sink away after lock.
     */
    private static final int RISE_TICKS = 4;
    private static final int SINK_TICKS = 8;

    private static final int TEETH = 8;
    private static final int TOOTH_RISE = 5;

    /**
     * Per-crest state. A stopped value of -1 means the crest still moves, and a value of 0 or more
     * pins its distance. A frozen value of -1 means it is not sinking; otherwise it holds the tick
     * sinking began. broke marks a crest that has already struck the target, and last marks the
     * one crest kept standing after lock.
     */
    private static final class Ripple {
        int born;
        int moveFrom;
        double halfWidth;
        float height;
        long seed;
        boolean broke;
        boolean last;
        double stopped = -1.0;
        int frozen = -1;
    }

    /**
     * One collar spike: its base lies on the field plane, lean is a unit direction tilted toward
     * the target, and seed fixes its boulder shape.
     */
    private static final class Tooth {
        Vec3 base, lean;
        float height, halfWidth;
        int born;
        long seed;
    }

    private final List<Ripple> ripples = new ArrayList<>();
    private final List<Tooth> collar = new ArrayList<>();

    /**
     * Floor of the target box, used as the ground plane for all geometry; origin is the source
     * dropped onto that plane.
     */
    private final double fieldY;
    private final Vec3 origin;
    private final int swellEnd;
    private final int waveEnd;
    private final int lockEnd;
    private final float crossTicks;
    private final int waveStep;

    /**
     * Set by raiseCollar; both stay zero until the lock phase.
     */
    private double collarR;
    private float toothHalf;

    /**
     * Set by layout: axis is the unit horizontal direction to the target, lateral is axis turned a
     * quarter turn in the ground plane, and span is the horizontal distance, at least 3.5.
     */
    private Vec3 axis;
    private Vec3 lateral;
    private double span;

    /**
     * lockFlash jumps to 1 at lock and is multiplied by 0.88 each tick, so drawLockShock stops
     * after about 28 ticks, once it falls under 0.03.
     */
    private float seamGlow;
    private float lockFlash;
    /**
     * Starts far in the past so the first break always passes the two-tick spacing test.
     */
    private int lastBreakTick = -99;
    private boolean swelled;
    private boolean rolling;
    private boolean locked;
    private boolean trapped;

    ThousandWavesFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.fieldY = targetBox.minY;
        this.origin = new Vec3(source.x, fieldY, source.z);
        // Phase ends are scaled, then pushed apart: the swell lasts at least 6 ticks, rolling at
        // least 8 more and lock at least 5 more. A 28-tick duration gives beats of 8, 18 and 22,
        // so the ends become 8, 18 and 23.
        this.swellEnd = Math.max(6, beat(SWELL_END));
        this.waveEnd = Math.max(swellEnd + 8, beat(WAVE_END));
        this.lockEnd = Math.max(waveEnd + 5, beat(LOCK_END));
        int act = waveEnd - swellEnd;
        // For that 28-tick case, act is 10, so crossTicks is max(4, 2.8) = 4 and waveStep is
        // max(2, 2) = 2.
        this.crossTicks = Math.max(4.0F, act * CROSS_FRACTION);
        this.waveStep = Math.max(2, act / RANKS);
        layout();
    }

    private int beat(int nominal) {
        // nominal * duration is an int product before the float division; the rounded result is
        // never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private void layout() {
        Vec3 flat = new Vec3(targetCenter.x - origin.x, 0.0, targetCenter.z - origin.z);
        this.span = Math.max(3.5, flat.length());
        // A target straight above or below the source leaves a near-zero flat vector, so the axis
        // falls back to +X instead of normalizing zero.
        this.axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1.0, 0.0, 0.0);
        this.lateral = new Vec3(-axis.z, 0.0, axis.x);
    }

    @Override
    protected void onMissed() {
        // Re-aims only before rolling begins; once crests travel, axis and span stay fixed so they
        // keep their line. origin and fieldY are never recomputed.
        if (!rolling) {
            layout();
        }
    }

    private static float clamp01(float f) {
        return f < 0.0F ? 0.0F : f > 1.0F ? 1.0F : f;
    }

    private static float easeOut(float f) {
        return 1.0F - (1.0F - f) * (1.0F - f);
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    private double speed() {
        // Speed in blocks per tick so a crest covers START_BACK to span in crossTicks; span 5 with
        // crossTicks 5.6 gives 7.6 / 5.6, about 1.36.
        return (span - START_BACK) / crossTicks;
    }

    private double distance(Ripple r, float t) {
        if (r.stopped >= 0.0) {
            return r.stopped;
        }
        // A crest waits at START_BACK until moveFrom and then moves linearly; t may be fractional
        // while rendering.
        return START_BACK + speed() * Math.max(0.0F, t - r.moveFrom);
    }

    private float amplitude(Ripple r, float t) {
        // Height factor in 0..1, the product of three terms. up eases in over RISE_TICKS after
        // birth. down fades a non-kept crest from 0.9 to 1.5 times span and is squared, so the
        // fade starts gently. sunk lowers a frozen crest over SINK_TICKS. With span 5, a crest at
        // distance 6 has down 0.5 and keeps 0.75 of its height.
        float up = clamp01((t - r.born) / RISE_TICKS);
        double d = distance(r, t);
        double end = span * OVERRUN;
        float down = r.last ? 0.0F
                : clamp01((float) ((d - span * 0.9) / Math.max(1.0, end - span * 0.9)));
        float sunk = (r.frozen >= 0 && !r.last) ? clamp01((t - r.frozen) / (float) SINK_TICKS) : 0.0F;
        return easeOut(up) * (1.0F - down * down) * (1.0F - sunk);
    }

    // The crest bows forward in the middle and trails at both ends.
    private Vec3 onCrest(Ripple r, double across, float t) {
        double d = distance(r, t);
        // across runs from -1 to 1; a half width of 3 puts the middle 0.9 ahead of the ends.
        double bow = 0.3 * r.halfWidth * (1.0 - Math.abs(across));
        return origin.add(axis.scale(d + bow)).add(lateral.scale(r.halfWidth * across));
    }

    @Override
    protected void onTick() {
        // Glow swings between 0.3 and 0.8 and is read by drawSeams.
        seamGlow = 0.55F + 0.25F * (float) Math.sin(age * 0.18);
        lockFlash *= 0.88F;

        if (age <= swellEnd) {
            swellTick();
        } else if (age <= waveEnd) {
            rollTick();
        } else if (age <= lockEnd) {
            lockTick();
        } else {
            trapTick();
        }

        // Runs in every phase, but crests waiting at START_BACK during the swell cannot reach the
        // body.
        breakOnBody();
        // Culls faded crests; the age guard spares a newborn crest, whose amplitude is 0 on its
        // birth tick, and the kept last crest is never culled.
        ripples.removeIf(r -> !r.last && amplitude(r, age) <= 0.01F && age > r.born + RISE_TICKS + 2);
    }

    private void swellTick() {
        // The first swell tick spawns the first crest, which rises in place at START_BACK until
        // swellEnd.
        if (!swelled) {
            swelled = true;
            spawn(true);
            channelSelf(swellEnd + 8.0F);
            sound(origin, SoundEvents.RAVAGER_STEP, 1.0F, 0.5F);
            sound(origin, SoundEvents.ROOTED_DIRT_BREAK, 0.9F, 0.5F);
            sound(origin, SoundEvents.DEEPSLATE_BREAK, 0.6F, 0.5F);
            stompSelf(0.0F);
        }
        // f ramps from 0 to 1 across the swell, building dust opacity, gather strength and shake.
        float f = age / (float) swellEnd;
        gatherSelf(0.5F + 0.4F * f);
        Vec3 at = origin.add(axis.scale(START_BACK))
                .add(lateral.scale((rnd.nextDouble() - 0.5) * bodyW() * 2.0));
        puff(at.add(0, 0.12, 0), new Vec3(0, 0.04 + rnd.nextDouble() * 0.03, 0).add(jitter(0.03)),
                26 + rnd.nextInt(12), 0.34F, 0.045F, DUST, 0.26F * f);
        if (age % 3 == 0) {
            sound(at, SoundEvents.GRAVEL_BREAK, 0.5F, 0.5F + f * 0.25F);
            mote(at.add(0, 0.2, 0), new Vec3(0, 0.05, 0).add(jitter(0.03)), 14 + rnd.nextInt(6),
                    0.05F * scale, SEAM, SEAM_PALE, -0.002F, 0.96F);
        }
        traumaNear(0.02F + 0.04F * f, 30.0);
    }

    private void rollTick() {
        if (!rolling) {
            rolling = true;
            sound(origin, SoundEvents.STONE_FALL, 0.9F, 0.62F);
            sound(origin, SoundEvents.GRINDSTONE_USE, 0.7F, 0.62F);
            thrustSelf(0.0F);
        }
        braceSelf(0.8F);
        // Spawns a crest every waveStep ticks, but only while it can still finish its crossTicks
        // run before waveEnd. At duration 56, ticks 20, 24 and 28 spawn, and 32 is past the cutoff
        // of 31.
        if ((age - swellEnd) % waveStep == 0 && age <= waveEnd - (int) crossTicks) {
            spawn(false);
        }
        // Every even tick sheds dust and sparks from a random point on one random crest, skipping
        // low crests.
        if (age % 2 == 0 && !ripples.isEmpty()) {
            Ripple r = ripples.get(rnd.nextInt(ripples.size()));
            float amp = amplitude(r, age);
            if (amp > 0.2F) {
                Vec3 at = onCrest(r, rnd.nextDouble() * 2.0 - 1.0, age).add(0, r.height * amp, 0);
                puff(at, axis.scale(0.03).add(0, 0.045, 0).add(jitter(0.03)), 22 + rnd.nextInt(10),
                        0.30F, 0.045F, DUST, 0.24F);
                mote(at, axis.scale(0.05).add(0, 0.06, 0).add(jitter(0.03)), 12 + rnd.nextInt(6),
                        0.045F * scale, SEAM, SEAM_PALE, 0.004F, 0.95F);
            }
        }
        traumaNear(0.04F, 28.0);
    }

    private void lockTick() {
        // On the opening lock tick, raiseCollar freezes the crests and builds the teeth before the
        // strike, then a burst of sparks and dust spreads from the feet. The return keeps
        // pressTarget off this tick.
        if (!locked) {
            locked = true;
            lockFlash = 1.0F;
            raiseCollar();
            strikeTarget(1.4F, React.CRUMPLE);
            crushSelf();
            sound(ground(), SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.55F);
            sound(ground(), SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.55F);
            sound(ground(), SoundEvents.ANVIL_LAND, 0.9F, 0.55F);
            sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 0.9F, 0.65F);
            traumaNear(0.75F, 38.0);
            int nuggets = 26;
            for (int i = 0; i < nuggets; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(ground().add(out.scale(bodyW() * 0.5)).add(0, 0.2, 0),
                        out.scale(0.14 + rnd.nextDouble() * 0.24).add(0, 0.22 + rnd.nextDouble() * 0.20, 0),
                        18 + rnd.nextInt(12), 0.07F * scale, rnd.nextInt(3) == 0 ? SEAM_PALE : SEAM,
                        EARTH_LIT, 0.03F, 0.95F);
            }
            for (int i = 0; i < 12; i++) {
                puff(ground().add(jitter(1.1)).add(0, 0.12, 0),
                        new Vec3(0, 0.07, 0).add(jitter(0.04)), 30 + rnd.nextInt(14), 0.48F, 0.06F,
                        DUST, 0.36F);
            }
            return;
        }
        pressTarget(0.7F);
        if (age % 3 == 0) {
            sound(ground(), SoundEvents.ROOTED_DIRT_PLACE, 0.5F, 0.55F + rnd.nextFloat() * 0.2F);
            puff(ground().add(jitter(0.8)).add(0, 0.1, 0),
                    new Vec3(0, 0.05, 0).add(jitter(0.03)), 26 + rnd.nextInt(10), 0.34F, 0.05F,
                    DUST, 0.28F);
        }
        traumaNear(0.08F, 26.0);
    }

    private void trapTick() {
        // After lock, a slow loop of dust and sparks around the feet keeps the trap alive, while
        // the teeth and the kept crest stay drawn.
        if (!trapped) {
            trapped = true;
            sound(ground(), SoundEvents.STONE_BREAK, 0.7F, 0.75F);
            sound(ground(), SoundEvents.GRINDSTONE_USE, 0.5F, 0.75F);
        }
        if (age % 4 == 0) {
            Vec3 at = ground().add(jitter(bodyW() * 0.8)).add(0, 0.1, 0);
            puff(at, new Vec3(0, 0.035, 0).add(jitter(0.02)), 26 + rnd.nextInt(12), 0.30F, 0.04F,
                    DUST, 0.22F);
            mote(at.add(0, 0.15, 0), new Vec3(0, 0.02, 0).add(jitter(0.02)), 16,
                    0.045F * scale, SEAM, SEAM_PALE, -0.001F, 0.96F);
        }
        if (age % 6 == 0) {
            sound(ground(), SoundEvents.ROOTED_DIRT_PLACE, 0.35F, 0.75F);
        }
    }

    private void spawn(boolean first) {
        if (ripples.size() >= MAX_RIPPLES) {
            return;
        }
        Ripple r = new Ripple();
        r.born = age;
        // The first crest waits for the roll phase; later ones move from their birth tick.
        r.moveFrom = first ? swellEnd : age;
        // Each crest is wider than those before it: 0.35 body widths more per live crest, at least
        // 3. With a 2-wide body the first half width is 4 and the fourth is 6.1.
        r.halfWidth = Math.max(3.0, bodyW() * (2.0 + 0.35 * ripples.size()));
        // Height is 0.45 of target height, held to 0.5..1.5; a 1.8-tall target gives 0.81.
        r.height = (float) Math.max(0.5, Math.min(1.5, targetBox.getYsize() * 0.45));
        r.seed = rnd.nextLong();
        r.last = false;
        ripples.add(r);
        if (!first) {
            Vec3 at = origin.add(axis.scale(START_BACK));
            sound(at, SoundEvents.ROOTED_DIRT_BREAK, 0.7F, 0.55F + rnd.nextFloat() * 0.2F);
            sound(at, SoundEvents.GRAVEL_BREAK, 0.6F, 0.55F + rnd.nextFloat() * 0.25F);
        }
    }

    private void breakOnBody() {
        // A crest breaks once, when it comes within 0.4 body widths of the target. Each break
        // strikes and throws sparks, but shake waits at least 2 ticks between breaks so crests
        // arriving together do not stack it. A stopped crest keeps its pinned distance, so one
        // frozen short of the target never breaks.
        for (Ripple r : ripples) {
            if (r.broke || distance(r, age) < span - bodyW() * 0.4) {
                continue;
            }
            r.broke = true;
            strikeTarget(0.4F, React.SNAP);
            if (age - lastBreakTick >= 2) {
                lastBreakTick = age;
                traumaNear(0.16F, 26.0);
            }
            sound(ground(), SoundEvents.ROOTED_DIRT_BREAK, 0.8F, 0.5F + rnd.nextFloat() * 0.3F);
            sound(ground(), SoundEvents.GRAVEL_BREAK, 0.7F, 0.45F + rnd.nextFloat() * 0.3F);
            for (int i = 0; i < 8; i++) {
                Vec3 out = axis.scale(0.6).add(lateral.scale((rnd.nextDouble() - 0.5) * 1.2));
                mote(ground().add(jitter(0.5)).add(0, 0.15, 0),
                        out.scale(0.10 + rnd.nextDouble() * 0.14).add(0, 0.16 + rnd.nextDouble() * 0.14, 0),
                        12 + rnd.nextInt(8), 0.05F * scale, SEAM, EARTH_LIT, 0.03F, 0.95F);
            }
            for (int i = 0; i < 4; i++) {
                puff(ground().add(jitter(0.7)).add(0, 0.1, 0),
                        axis.scale(0.05).add(0, 0.05, 0).add(jitter(0.03)), 24 + rnd.nextInt(12),
                        0.36F, 0.05F, DUST, 0.3F);
            }
        }
    }

    private void raiseCollar() {
        Vec3 feet = ground();
        // foot is half the larger horizontal box size; teeth are 0.45 of that wide to each side,
        // at least 0.25, and stand just outside the box. A 0.6-wide box gives foot 0.3, tooth half
        // width 0.25 and ring radius 0.575.
        double foot = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5;
        toothHalf = (float) Math.max(0.25, foot * 0.45);
        collarR = foot + toothHalf * 1.1;
        for (int i = 0; i < TEETH; i++) {
            double a = i * (Math.PI * 2.0 / TEETH) + 0.25;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Tooth tooth = new Tooth();
            tooth.base = new Vec3(feet.x, fieldY, feet.z).add(out.scale(collarR));
            // Straight up minus 0.55 of the outward direction tilts each tooth inward over the
            // target.
            tooth.lean = new Vec3(0, 1, 0).subtract(out.scale(0.55)).normalize();
            tooth.height = (float) Math.max(0.8, targetBox.getYsize() * 0.55);
            tooth.halfWidth = toothHalf;
            tooth.born = age;
            tooth.seed = rnd.nextLong();
            collar.add(tooth);
        }
        // The newest ripple that already broke on the target stays up; the rest freeze and sink.
        Ripple last = null;
        for (Ripple rip : ripples) {
            if (rip.broke && (last == null || rip.born > last.born)) {
                last = rip;
            }
        }
        // If no crest has broken, none is kept, and every crest freezes and sinks.
        if (last != null) {
            last.last = true;
            last.stopped = distance(last, age);
        }
        for (Ripple rip : ripples) {
            // The kept crest was pinned just above, so the stopped test skips it; the others pin
            // at their current distance and start sinking now.
            if (!rip.last && !(rip.stopped >= 0.0)) {
                rip.stopped = distance(rip, age);
                rip.frozen = age;
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawSeams(buffer, cam, camLeft, camUp, t);
        drawCollarSeams(buffer, cam, camLeft, camUp, t);
        drawLockShock(buffer, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Dark pass draws the solid earth: one ridge per crest and one spike per tooth.
        for (Ripple r : ripples) {
            drawRidge(fog, cam, r, t);
        }
        for (Tooth tooth : collar) {
            drawTooth(fog, cam, tooth, t);
        }
    }

    private void drawRidge(VertexConsumer fog, Vec3 cam, Ripple r, float t) {
        float amp = amplitude(r, t);
        if (amp <= 0.02F) {
            return;
        }
        double h = r.height * amp;
        // Each slope reaches 1.3 times crest height ahead of and behind the crest, at least 0.7.
        double depth = Math.max(0.7, r.height * 1.3);
        // Seeding from the crest's own seed keeps the roughness the same every frame. drawSeams
        // draws from the same seed in the same order, so its glow line sits 0.05 above these crest
        // heights.
        Random seeded = new Random(r.seed);
        double[] rough = new double[RIPPLE_SPANS + 1];
        for (int i = 0; i <= RIPPLE_SPANS; i++) {
            rough[i] = 0.75 + seeded.nextDouble() * 0.45;
        }

        Vec3 prevCrest = null;
        Vec3 prevFront = null;
        Vec3 prevBack = null;
        for (int i = 0; i <= RIPPLE_SPANS; i++) {
            double across = -1.0 + 2.0 * (i / (double) RIPPLE_SPANS);
            // taper is zero at both ends, so the ridge meets the ground there and peaks mid-crest.
            double taper = Math.sin(i / (double) RIPPLE_SPANS * Math.PI);
            Vec3 on = onCrest(r, across, t);
            Vec3 crest = new Vec3(on.x, fieldY + h * taper * rough[i], on.z);
            Vec3 front = new Vec3(on.x + axis.x * depth, fieldY + 0.02, on.z + axis.z * depth);
            Vec3 back = new Vec3(on.x - axis.x * depth, fieldY + 0.02, on.z - axis.z * depth);
            // Each pair of samples forms a front slope shaded up to the crest and a back slope
            // falling to the rear ground line.
            if (prevCrest != null) {
                float alpha = 0.95F * fade;
                FxGeometry.quadShaded(fog, cam,
                        prevFront.x, prevFront.y, prevFront.z, EARTH_DARK, alpha,
                        front.x, front.y, front.z, EARTH_DARK, alpha,
                        crest.x, crest.y, crest.z, EARTH_LIT, alpha,
                        prevCrest.x, prevCrest.y, prevCrest.z, EARTH_LIT, alpha);
                FxGeometry.quadShaded(fog, cam,
                        prevCrest.x, prevCrest.y, prevCrest.z, EARTH, alpha,
                        crest.x, crest.y, crest.z, EARTH, alpha,
                        back.x, back.y, back.z, EARTH_DARK, alpha,
                        prevBack.x, prevBack.y, prevBack.z, EARTH_DARK, alpha);
            }
            prevCrest = crest;
            prevFront = front;
            prevBack = back;
        }
    }

    private void drawSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float g = seamGlow;
        for (Ripple r : ripples) {
            float amp = amplitude(r, t);
            if (amp <= 0.03F) {
                continue;
            }
            Random seeded = new Random(r.seed);
            Vec3 prev = null;
            float prevTaper = 0.0F;
            for (int i = 0; i <= RIPPLE_SPANS; i++) {
                double across = -1.0 + 2.0 * (i / (double) RIPPLE_SPANS);
                float taper = (float) Math.sin(i / (double) RIPPLE_SPANS * Math.PI);
                double rough = 0.75 + seeded.nextDouble() * 0.45;
                Vec3 on = onCrest(r, across, t);
                Vec3 crest = new Vec3(on.x, fieldY + r.height * amp * taper * rough + 0.05, on.z);
                if (prev != null) {
                    // The lower taper of the two ends is used, so the first and last segments,
                    // which touch a zero-taper end, draw with no opacity. The wide faint pass lies
                    // under the thin bright one.
                    float a = 0.55F * amp * g * Math.min(taper, prevTaper) * fade;
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, crest, 0.22F, SEAM, a * 0.45F);
                    FxGeometry.segment(buffer, cam, camLeft, camUp, prev, crest, 0.08F, SEAM_PALE, a);
                }
                prev = crest;
                prevTaper = taper;
            }
        }
    }

    private void drawTooth(VertexConsumer fog, Vec3 cam, Tooth tooth, float t) {
        // A tooth grows over TOOTH_RISE ticks with ease-out and widens from 0.6 to its full half
        // width as it rises.
        float up = easeOut(clamp01((t - tooth.born) / (float) TOOTH_RISE));
        if (up <= 0.02F) {
            return;
        }
        Vec3 tip = tooth.base.add(tooth.lean.scale(tooth.height * up));
        FxGeometry.shard(fog, cam, tooth.base, tip, tooth.halfWidth * (0.6F + 0.4F * up),
                EARTH_DARK, EARTH, 0.95F * fade);
        FxGeometry.boulder(fog, cam, tooth.base.add(0, 0.05, 0), tooth.halfWidth * 0.9F, 0.14F,
                tooth.halfWidth * 0.7F, 0.35F, tooth.seed, tooth.seed * 1.0E-4, EARTH, EARTH_DARK,
                0.92F * fade);
    }

    private void drawCollarSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        // The collar is empty until lock, so nothing glows here earlier.
        if (collar.isEmpty()) {
            return;
        }
        float pulse = 0.55F + 0.30F * (float) Math.sin(t * 0.16);
        for (Tooth tooth : collar) {
            float up = easeOut(clamp01((t - tooth.born) / (float) TOOTH_RISE));
            if (up <= 0.02F) {
                continue;
            }
            Vec3 tip = tooth.base.add(tooth.lean.scale(tooth.height * up));
            Vec3 foot = tooth.base.add(0, 0.04, 0);
            FxGeometry.segment(buffer, cam, camLeft, camUp, foot, tip, 0.10F, SEAM,
                    0.55F * pulse * up * fade);
            // The bright shard covers the top 35 percent of the tooth, from the tip toward the
            // foot.
            FxGeometry.shard(buffer, cam, tip.lerp(foot, 0.35), tip, tooth.halfWidth * 0.2F,
                    SEAM, SEAM_PALE, 0.50F * pulse * up * fade);
        }
        Vec3 feet = ground();
        FxGeometry.ring(buffer, cam, feet.x, fieldY + 0.05, feet.z, (float) collarR, 0.28F, SEAM,
                0.45F * pulse * fade, 24);
    }

    private void drawLockShock(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            float t) {
        if (lockFlash <= 0.03F) {
            return;
        }
        // As p decays from 1, the flat disc grows from collarR to 3.2 times collarR, the ground
        // ring spreads up to 7 blocks past the collar, and the camera-facing ring at a quarter of
        // target height spreads by up to 3.2, all fading with p.
        float p = lockFlash;
        Vec3 feet = ground();
        FxGeometry.disc(buffer, cam, feet.add(0, 0.07, 0), new Vec3(0, 1, 0),
                (float) (collarR * (1.0 + 2.2 * (1.0F - p))), 18, SEAM_PALE, SEAM,
                0.40F * p * fade, 0.04F * p * fade);
        FxGeometry.ring(buffer, cam, feet.x, fieldY + 0.06, feet.z,
                (float) (collarR + (1.0F - p) * 7.0), 0.55F, SEAM, 0.5F * p * fade, 30);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, feet.add(0, targetBox.getYsize() * 0.25, 0),
                (float) (collarR + (1.0F - p) * 3.2), 0.18F, SEAM_PALE, 0.40F * p * fade, 24);
    }
}
