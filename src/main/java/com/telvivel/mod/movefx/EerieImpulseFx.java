/*
 * Plays a scripted caster-to-target effect with sounds, motes and rendered rings, timed on a
 * 48-tick script that is stretched to the real duration. onTick advances shared state one tick at
 * a time: the hum, the shell launches, the bead's appearance, two cancels and the dull phase.
 * renderCore reads that state (split, beatPhase, beatRate, halvings, cancelFlash, dullness,
 * figureUp) together with the partial tick t to draw the aperture, the travelling shells, the
 * beating bead and the cancel flash. The fired counters and the figureUp flag make each scripted
 * event happen once. When missed is set, the bead, the cancels, the strike and the dead motes are
 * skipped.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Eerie Impulse: a humming aperture at the caster sends a staccato of violet shells toward the
 * target. A bead appears in front of the target and beats, splitting into two copies. Each cancel
 * halves the bead and resets the split; the last cancel strikes the target. Afterwards the bead
 * dulls and the target sheds dead-coloured motes.
 */
final class EerieImpulseFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF, CORE = 0xFFFFFDE8, VOLT = 0xFFFFE23A, PALE_VIOLET = 0xFFC3A4FF,
            DEEP_VIOLET = 0xFF5F32B8, DEAD = 0xFF6E687C, DEAD_DEEP = 0xFF39353F;

    /**
     * Length of the script timeline; every scripted tick below is rescaled by duration / END.
     */
    private static final int END = 48;
    private static final int NOMINAL = 48;
    private static final int HUM_END = 10;
    /**
     * Launch ticks of the four shells on the 48-tick script.
     */
    private static final int[] SHELL = {10, 15, 20, 25};
    private static final int SHELL_CROSS = 7;
    private static final float SHELL_OVERRUN = 0.55f;
    private static final int FIGURE = 14;
    /**
     * Cancel ticks on the script; the last entry is the one that strikes.
     */
    private static final int[] CANCEL = {22, 32};
    private static final int DULL = 36;
    /**
     * Each cancel multiplies the bead radius by this, so after both cancels it is 0.66² ≈ 0.44 of
     * its first size.
     */
    private static final float HALVING = 0.66f;
    /**
     * Largest gap between the two bead copies, as a multiple of the bead radius.
     */
    private static final double SPLIT_REACH = 1.35;

    private static final int SHELL_SEGS = 24, BEAD_RINGS = 5, BEAD_SIDES = 12;

    private final int humEnd;
    private final int[] shellAt = new int[SHELL.length];
    private final int[] cancelAt = new int[CANCEL.length];
    private final int figureAt, dullAt;

    /**
     * Runs from 0 to 1 as the copies separate; a cancel resets it to 0.
     */
    private float split;
    private float beatPhase;
    private float beatRate = 0.28f;
    private float cancelFlash;
    private int halvings, cancelsFired, shellsFired;
    private float dullness;
    private boolean figureUp;

    EerieImpulseFx(Vec3 source, Entity target, Vec3 fallback, float scale, int duration) {
        super(source, target, fallback, scale, duration);
        humEnd = beat(HUM_END);

        for (int i = 0; i < SHELL.length; i++) {
            shellAt[i] = beat(SHELL[i]);
        }

        for (int i = 0; i < CANCEL.length; i++) {
            cancelAt[i] = beat(CANCEL[i]);
        }

        figureAt = beat(FIGURE);
        dullAt = beat(DULL);
    }

    /**
     * Maps a script tick to an age, for example tick 10 at duration 24 gives round(5.0) = 5; the
     * floor of 1 keeps events off age 0, so very short durations can put several events on one
     * tick.
     */
    private int beat(int tick) {
        return Math.max(1, Math.round(tick * duration / (float) END));
    }

    /**
     * Unrounded version for render timing, so fades stay smooth between ticks.
     */
    private float beatF(int tick) {
        return tick * duration / (float) END;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Largest extent of the posed caster box; with no posed box it falls back to the target box
     * height.
     */
    private double casterReach() {
        AABB s = posedUserBox();
        return s == null ? targetBox.getYsize() : Math.max(s.getYsize(), Math.max(s.getXsize(), s.getZsize()));
    }

    private double victimReach() {
        AABB s = posedTargetBox();
        AABB t = s != null ? s : targetBox;
        return Math.max(t.getYsize(), Math.max(t.getXsize(), t.getZsize()));
    }

    /**
     * Half the wider horizontal extent of the target, used to hold the bead just outside the body.
     */
    private double victimHalf() {
        AABB s = posedTargetBox();
        AABB t = s != null ? s : targetBox;
        return Math.max(t.getXsize(), t.getZsize()) * 0.5;
    }

    private Vec3 emitter() {
        AABB s = posedUserBox();
        return s != null ? s.getCenter() : source;
    }

    /**
     * Pushes the aperture along dir by half the caster's horizontal width plus 0.12, putting it in
     * front of the body rather than at its centre.
     */
    private Vec3 aperture() {
        AABB s = posedUserBox();
        if (s == null) {
            return emitter();
        }
        return emitter().add(dir.scale(Math.max(s.getXsize(), s.getZsize()) * 0.5 + 0.12));
    }

    /**
     * 13% of the target's largest extent, shrunk per halving and multiplied by scale; reach 2,
     * scale 1 and one halving give 2·0.13·0.66 ≈ 0.17.
     */
    private float beadRadius() {
        return (float) (victimReach() * 0.13 * Math.pow(HALVING, halvings)) * scale;
    }

    /**
     * Steps back from the target centre against dir by half the body width, 1.4 radii and 0.12, so
     * the bead's copies clear the body; the position moves as the bead shrinks.
     */
    private Vec3 bead() {
        return targetCenter.subtract(dir.scale(victimHalf() + beadRadius() * 1.4 + 0.12));
    }

    @Override
    protected void onTick() {
        // Decays first, so a flash set to 1 falls below the 0.03 draw cutoff after 16 ticks
        // (0.8^16 ≈ 0.028).
        cancelFlash *= 0.8f;

        if (age == 1) {
            channelSelf(duration - 6f);
            sound(emitter(), SoundEvents.BEACON_AMBIENT, 0.4f, 0.7f);
            sound(emitter(), SoundEvents.SCULK_CLICKING, 0.35f, 0.8f);
        }

        // The hum loads inside.
        if (age <= humEnd) {
            // load climbs to 1 across the hum, raising the motes per tick from 2 to 5 and the bass
            // pitch from 0.6 to 0.85.
            float load = age / (float) humEnd;
            int n = 2 + Math.round(load * 3);

            for (int i = 0; i < n; i++) {
                mote(onCasterBody(), jitter(0.006).add(0, 0.004, 0), 14 + rnd.nextInt(10), 0.035f * scale,
                        rnd.nextBoolean() ? PALE_VIOLET : DEEP_VIOLET, WHITE, 0f, 0.97f);
            }
            if (age % 4 == 0) {
                sound(emitter(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.22f, 0.6f + load * 0.25f);
            }
        }

        // Shells cross.
        for (int i = 0; i < shellAt.length; i++) {
            // shellsFired guards against firing a shell twice; if two shells map to the same age,
            // both still fire in this one loop pass.
            if (age == shellAt[i] && shellsFired <= i) {
                shellsFired = i + 1;
                Vec3 at = emitter();
                Vec3 lip = aperture();
                // Pitches fall with each shell: 0.85, 0.77, 0.69, 0.61.
                sound(at, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.34f, 0.85f - i * 0.08f);
                sound(at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.28f, 0.72f - i * 0.06f);

                for (int k = 0; k < 6; k++) {
                    // Six motes on a ring at 38% of the caster's reach around the aperture,
                    // drifting along the aim.
                    mote(lip.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(casterReach() * 0.38)),
                            dir.scale(0.05 + rnd.nextDouble() * 0.04), 12 + rnd.nextInt(6), 0.04f * scale, PALE_VIOLET,
                            DEEP_VIOLET, 0f, 0.96f);
                }
            }
        }

        // The bead appears once and only on a hit; every later bead step and the bead drawing key
        // off figureUp.
        if (age == figureAt && !missed && !figureUp) {
            figureUp = true;
            sound(bead(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.42f, 1.55f);
            sound(bead(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.8f);
        }

        // The split: still running.
        if (figureUp && age < dullAt) {
            // Split reaches 1 after ten ticks (10 × 0.11 capped), unless a cancel resets it first.
            split = Math.min(1f, split + 0.11f);
            // beatPhase is a sine phase in radians; drawBead extrapolates it with beatRate for the
            // partial tick.
            beatPhase += beatRate;

            if (age % 3 == 0) {
                Vec3 b = bead();
                mote(b.add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(beadRadius() * 1.2)),
                        aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.02).add(jitter(0.008)), 10 + rnd.nextInt(6),
                        0.035f * scale, PALE_VIOLET, WHITE, 0f, 0.95f);
            }
        }

        // Cancels: each halves the bead, resets the split and speeds up the beat.
        for (int i = 0; i < cancelAt.length; i++) {
            if (age == cancelAt[i] && cancelsFired <= i && !missed) {
                cancelsFired = i + 1;
                // Capped at the number of cancels, so the radius never shrinks past HALVING².
                halvings = Math.min(CANCEL.length, halvings + 1);
                split = 0;
                // The beat speeds up from 0.28 to 0.44, then 0.60 radians per tick.
                beatRate += 0.16f;
                cancelFlash = 1f;
                Vec3 b = bead();
                sound(b, SoundEvents.BEACON_DEACTIVATE, 0.55f, 1.1f - i * 0.18f);
                sound(b, SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.78f - i * 0.14f);
                sound(b, SoundEvents.COPPER_BULB_TURN_OFF, 0.36f, 1.25f - i * 0.15f);
                traumaNear(0.06f, 16);

                // Only the last cancel strikes the target.
                if (i == cancelAt.length - 1) {
                    strikeTarget(0.4f, React.WOOZY);
                }

                for (int k = 0; k < 14; k++) {
                    mote(b.add(jitter(beadRadius() * 0.9)),
                            aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.02, 0),
                            22 + rnd.nextInt(14), 0.045f * scale, i == 0 ? PALE_VIOLET : DEAD, DEAD_DEEP, 0.01f, 0.94f);
                }

                puff(b.add(jitter(beadRadius() * 0.6)), dir.scale(0.02), 26, 0.22f, 0.02f, DEAD_DEEP, 0.2f, 0.0015f,
                        0.93f);
            }
        }

        // Dulled: the bead fades and the target sheds dead-coloured motes.
        if (age >= dullAt) {
            // Dullness reaches 1 in nine ticks and greys out the bead while lowering its alpha by
            // up to 45%.
            dullness = Math.min(1f, dullness + 0.12f);

            if (age == dullAt && !missed) {
                sound(bead(), SoundEvents.COPPER_BULB_TURN_OFF, 0.45f, 0.85f);
                sound(bead(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.62f);
            }
            // While dulled on a hit, two motes drift downward from the target every other tick.
            if (!missed && age % 2 == 0) {
                for (int i = 0; i < 2; i++) {
                    mote(onTargetBody(), jitter(0.012).add(0, -0.01, 0), 26 + rnd.nextInt(16), 0.04f * scale, DEAD,
                            DEAD_DEEP, 0.012f, 0.94f);
                }
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Aperture and shells are always attempted and hide themselves by alpha; the bead needs
        // figureUp, and the cancel needs a visible flash.
        drawAperture(buffer, cam, t);
        drawShells(buffer, cam, t);

        if (figureUp) {
            drawBead(buffer, cam, camLeft, camUp, t);
        }
        if (cancelFlash > 0.03f) {
            drawCancel(buffer, cam, camLeft, camUp);
        }
    }

    private void drawAperture(VertexConsumer buffer, Vec3 cam, float t) {
        // Opens over 60% of the hum and closes over six script ticks after the last shell
        // launches; at duration 48 it is fully open by t = 6 and gone by t = 31.
        float open = clamp01(t / Math.max(1f, beatF(HUM_END) * 0.6f));
        float close = 1f - clamp01((t - beatF(SHELL[SHELL.length - 1])) / Math.max(1f, beatF(6)));
        float a = 0.36f * open * close * fade;

        if (a <= 0.02f) {
            return;
        }

        Vec3 c = aperture();
        float r = (float) (casterReach() * 0.4) * scale;
        float breathe = 1f + 0.06f * (float) Math.sin(t * 0.3);

        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, r * breathe, r * 0.09f, PALE_VIOLET, a, 24);
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, r * 0.62f * breathe, r * 0.05f, DEEP_VIOLET, a * 0.7f, 24);
    }

    private void drawShells(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 from = aperture();
        // Shells run 55% past the surface distance, so they pass through the target before
        // vanishing.
        double span = surfaceDist * (1 + SHELL_OVERRUN);
        float r0 = (float) (casterReach() * 0.4) * scale;
        float r1 = (float) (Math.max(casterReach(), victimReach()) * 0.95) * scale;

        for (int i = 0; i < shellAt.length; i++) {
            if (t < shellAt[i]) {
                continue;
            }
            // Progress from 0 to 1 over SHELL_CROSS × 1.55 scaled ticks, about 10.85 ticks at
            // duration 48; a finished shell is skipped.
            float run = clamp01((t - shellAt[i]) / Math.max(1f, beatF(SHELL_CROSS) * (1 + SHELL_OVERRUN)));

            if (run >= 1f) {
                continue;
            }

            Vec3 at = from.add(dir.scale(span * run));
            // Radius grows from the aperture size to 95% of the larger body, and alpha drops from
            // 0.4 to 0.12 along the run.
            float r = r0 + (r1 - r0) * run;
            float a = (0.4f - 0.28f * run) * fade;

            if (a <= 0.02f) {
                continue;
            }

            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r, r * 0.12f, PALE_VIOLET, a, SHELL_SEGS);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 0.7f, r * 0.05f, DEEP_VIOLET, a * 0.65f, SHELL_SEGS);
            FxGeometry.disc(buffer, cam, at, dir, r * 0.92f, SHELL_SEGS, DEEP_VIOLET, PALE_VIOLET, a * 0.05f, a * 0.16f);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void drawBead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = (1f - dullness * 0.45f) * fade;

        if (a <= 0.02f) {
            return;
        }

        Vec3 c = bead();
        float r = beadRadius();
        // Adds the partial-tick advance to the stored phase so the beat animates between game
        // ticks.
        float phase = beatPhase + (t - age) * beatRate;
        float beat = 0.5f + 0.5f * (float) Math.sin(phase);
        // Gap per copy is r·1.35·split·(0.55 to 1.0); with r = 0.2, split 1 and beat 1 it is 0.27.
        double apart = r * SPLIT_REACH * split * (0.55 + 0.45 * beat);
        int hot = FxGeometry.lerpColor(CORE, DEAD, dullness);
        int rim = FxGeometry.lerpColor(PALE_VIOLET, DEAD_DEEP, dullness);

        // Two copies of the bead, beating against each other along the aim.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = c.add(dir.scale(apart * s));
            // The two copies brighten in antiphase: the forward one follows the beat, the rear one
            // its complement.
            float copyAlpha = a * (0.55f + 0.3f * (s > 0 ? beat : 1f - beat));
            // Latitude from −π/2 to π/2 draws the full sphere.
            FxGeometry.sphereBand(buffer, cam, at, dir, r, -1.5707964f, 1.5707964f, BEAD_RINGS, BEAD_SIDES, rim,
                    hot, copyAlpha * 0.35f, copyAlpha * 0.65f);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, dir, r * 1.25f, r * 0.16f, rim, copyAlpha * 0.55f, 18);
        }

        // The star shows when the copies overlap, so right after the bead appears or a cancel
        // resets split, and it fades as the bead dulls.
        float overlap = (1f - split) * (1f - dullness);

        if (overlap > 0.02f) {
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z, r * 1.8f, r * 0.45f, 6, hot, WHITE,
                    0.3f * overlap * a, phase * 0.18f);
        }

        // A bar joining the copies reaches 1.6 times the gap on each side, so it shrinks to
        // nothing when split is 0.
        FxGeometry.segment(buffer, cam, camLeft, camUp, c.subtract(dir.scale(apart * 1.6)), c.add(dir.scale(apart * 1.6)),
                r * 0.22f, rim, a * 0.45f);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void drawCancel(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        Vec3 c = bead();
        float open = 1f - cancelFlash;
        // As the flash decays, the ring widens from 1.2 to 5.2 bead radii while its alpha and the
        // spark shrink.
        float r = beadRadius() * (1.2f + open * 4f);
        float a = cancelFlash * 0.55f * fade;
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, r, r * 0.14f, PALE_VIOLET, a, 24);
        FxGeometry.ringDir(buffer, cam, c.x, c.y, c.z, dir, r * 0.62f, r * 0.08f, DEAD, a * 0.7f, 24);
        FxGeometry.spark(buffer, cam, camLeft, camUp, c.x, c.y, c.z, beadRadius() * 0.9f * cancelFlash, VOLT, DEEP_VIOLET,
                a * 0.5f);
    }
}
