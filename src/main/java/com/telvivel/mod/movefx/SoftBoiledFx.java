package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Soft-Boiled: warmth pools at the caster's feet, a cream front eases up an egg-shaped shell around
 * the body, and a set of threshold pulses ring in around the caster before the plume eases off.
 *
 * <p>Pacing is in ticks off the 48-tick base clip — warming up to {@code 10}, the front rising until
 * {@code 26} (ease-in-out) and the pulses and plume out to {@code 40}. Scaled to the real
 * {@link #duration} via {@link #beat}.
 */
final class SoftBoiledFx extends AbstractSelfFx {
    private static final int YOLK = 0xFFFFCC6B;      // warm band
    private static final int CREAM = 0xFFFFF4DC;     // egg white
    private static final int WARM_DEEP = 0xFFC9832C; // deep warm accent
    private static final int STEAM = 0xFFE9F1F5;     // exhale

    /** Absolute ticks off the 48-tick base clip (before {@link #beat} scaling). */
    private static final int NOMINAL = 48;
    private static final int WARM_N = 10;
    private static final int SOAK_N = 26;
    private static final int SET_N = 40;
    /** Threshold pulses, spread between the end of the rise and the set. */
    private static final int PULSES = 4;
    private static final int PULSE_TICKS = 6;
    private static final double PULSE_OUT = 2.6;
    /** Hearth footprint arcs, sampled around the ground. */
    private static final int HEARTH_ARCS = 20;
    /** Eggwhite runnels, evenly around the longitude. */
    private static final int RUNNELS = 10;
    /** Longitude arcs of the front ring. */
    private static final int FRONT_POINTS = 18;
    /** The shell sits just outside the caught footprint so it reads as wrapping the target. */
    private static final double SHELL_SWELL = 1.07;
    /** Minimum height of the shell above the bottom of the box. */
    private static final double BED_LIFT = 0.04;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * All three landmarks are fixed at construction, so they keep warmEnd < soakEnd < setEnd with
     * gaps of at least 4 and 6 ticks even when beat() squeezes a short clip.
     */
    private final int warmEnd, soakEnd, setEnd;
    private final int[] pulseAt = new int[PULSES];
    private final double[] hearthY = new double[HEARTH_ARCS + 1];
    private final double[] runnelLon = new double[RUNNELS];
    private final double[] runnelDrop = new double[RUNNELS];
    private int pulsesIn;
    private float hearth;  // pooled warmth around the feet
    private float plume;   // streaming exhale
    private float soaked;  // how much of the shell is lit with honeyed whites
    private float bell;    // post-pulse ring fade

    SoftBoiledFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        warmEnd = Math.max(3, beat(WARM_N));
        // Floors the rise window at four ticks past the warm-up, so front() never divides across a
        // zero or negative span.
        soakEnd = Math.max(warmEnd + 4, beat(SOAK_N));
        // The settle, and last-pulse snap, must land inside the clip.
        setEnd = Math.max(soakEnd + 6, Math.min(beat(SET_N), duration - 3));
        // With setEnd at least soakEnd + 6 the spread is at least 6; for example, 14 ticks of
        // spread over 4 pulses puts them at soakEnd + 4, 7, 11 and 14.
        int spread = Math.max(1, setEnd - soakEnd);
        for (int i = 0; i < PULSES; i++) {
            // At least one tick after the rise ends, even when the spread is crushed by beat().
            pulseAt[i] = soakEnd + Math.max(1, Math.round((i + 1) * spread / (float) PULSES));
        }
        for (int i = 0; i < RUNNELS; i++) {
            // The runnels sit evenly spaced, each nudged by up to about ±0.175 rad so the drips
            // don't line up too neatly.
            runnelLon[i] = (Math.PI * 2 / RUNNELS) * i + (rnd.nextDouble() - 0.5) * 0.35;
            runnelDrop[i] = 0.35 + rnd.nextDouble() * 0.75;
        }
    }

    /** Scale an absolute tick landmark off the {@value #NOMINAL}-tick base clip onto the real {@link #duration}. */
    private int beat(int nominal) {
        // The product is taken in int before the float divide, so nominal * duration has to fit in
        // an int. On a 24-tick clip beat(26) gives 13 and beat(10) gives 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        // Smoothstep 3e² − 2e³ applied to the clamped input: it has a zero slope at both ends, and
        // ease(0.5) = 0.5.
        return e * e * (3f - 2f * e);
    }

    private AABB drawn() {
        AABB posed = posedTargetBox();
        // Draws against the posed target box when one exists and falls back to the caster's own
        // body otherwise, so every shape sizes itself to whichever box is showing.
        return posed != null ? posed : body();
    }

    private double halfWidth() {
        AABB b = drawn();
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    private double drawnHeight() {
        return drawn().getYsize();
    }

    private Vec3 drawnFeet() {
        AABB b = drawn();
        return new Vec3(b.getCenter().x, b.minY, b.getCenter().z);
    }

    /** A shell point: {@code lift} 0 (soles) .. 1 (crown), {@code lon} around the longitude. The warm
     *  shell follows the target's girth (an ellipse fitted to the box) so it hugs instead of floating,
     *  and pinches toward the caps like an egg. */
    private Vec3 shell(double lift, double lon) {
        AABB b = drawn();
        Vec3 c = b.getCenter();
        double rx = b.getXsize() * 0.5 * SHELL_SWELL;
        double rz = b.getZsize() * 0.5 * SHELL_SWELL;
        double k = lift * 2.0 - 1.0;                       // -1 soles .. +1 crown
        // The floor of 0.1 under the square root keeps the caps from closing to a point. At the
        // crown (k = ±1) the radius works out to sqrt(0.18) ≈ 0.42 of the girth.
        double pinch = Math.sqrt(Math.max(0.1, 1.0 - k * k * 0.82)); // egg taper
        // Holds the lowest ring BED_LIFT above the box floor, so a lift of 0 doesn't dip into the
        // ground.
        double y = Math.max(b.minY + BED_LIFT, b.minY + b.getYsize() * lift);
        return new Vec3(c.x + Math.cos(lon) * rx * pinch, y, c.z + Math.sin(lon) * rz * pinch);
    }

    /** Front height in [0,1]: held at 0 while the hearth tints, then eased to 1 over the rise window. */
    private float front(float t) {
        if (t <= warmEnd) return 0f;
        return ease((t - warmEnd) / Math.max(1, soakEnd - warmEnd));
    }

    /** Threshold-pulse progress in [0,1]: each is a fast bloom over {@link #PULSE_TICKS}. */
    private float pulse(int i, float t) {
        // Each bloom starts PULSE_TICKS before its pulseAt tick and reaches 1 exactly on it, so
        // the visual lands together with the sound and the soaked step in onTick.
        float k = (t - (pulseAt[i] - PULSE_TICKS)) / (float) PULSE_TICKS;
        return clamp01(k);
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            // The channel time never falls below 10 ticks and otherwise lasts until 3 ticks before
            // the set.
            channelSelf(Math.max(10f, setEnd - 3));
            sound(center(), SoundEvents.BREWING_STAND_BREW, 0.55f, 0.95f);
            sound(feet(), SoundEvents.FIRE_AMBIENT, 0.4f, 0.85f);
        }
        // PHASE 1 — feeding: a slow warmth pools at the feet.
        if (age <= warmEnd) {
            // The warm-up fills the hearth linearly so it is full at warmEnd. warmEnd is at least
            // 3, so this never divides by zero.
            hearth = Math.min(1f, hearth + 1f / warmEnd);
            if (age % 4 == 0) sound(feet(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.35f, 0.9f);
        } else {
            hearth = Math.min(1f, hearth + 0.02f);
        }
        // The ground is sampled again every tick, so the hearth arcs follow terrain as the caster
        // moves.
        sampleHearth();
        // Cream wisps puff out around the hearth until the whites set.
        if (age <= setEnd && age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2, r = halfWidth() * (0.8 + rnd.nextDouble() * 0.7);
            Vec3 on = groundAt(center().x + Math.cos(a) * r, center().z + Math.sin(a) * r);
            double rise = drawnHeight() * 0.035;
            puff(on.add(0, 0.09, 0), new Vec3(Math.cos(a) * 0.01, rise * (1.0 + rnd.nextDouble() * 0.55), Math.sin(a) * 0.01),
                    26 + rnd.nextInt(12), (float) (halfWidth() * 0.26), 0.022f,
                    CREAM, 0.34f);
            if (rnd.nextInt(4) == 0) sound(on, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.28f, 0.8f + rnd.nextFloat() * 0.35f);
        }
        // PHASE 2 — rising: the cream front eases up the shell and the wash lands under it.
        if (age > warmEnd && age <= soakEnd) {
            float f = front(age);
            // The rise only lights the wash up to 0.55; the pulses carry it the rest of the way.
            // Taking max keeps it from ever dropping back.
            soaked = Math.max(soaked, f * 0.55f);
            plume = Math.min(1f, plume + 0.06f);
            if (age % 5 == 0) sound(center(), SoundEvents.BREWING_STAND_BREW, 0.35f, 1.05f + f * 0.25f);
            // Warm motes lift along the ring, hugging the shell.
            for (int i = 0; i < 3; i++) {
                // Motes trail just below the front, staying within 0.18 of it, and never start
                // under a lift of 0.02.
                double lon = rnd.nextDouble() * Math.PI * 2, at = Math.max(0.02, f - rnd.nextDouble() * 0.18);
                Vec3 p = shell(at, lon);
                Vec3 out = p.subtract(new Vec3(center().x, p.y, center().z));
                // When the shell point lies directly over the centre the horizontal offset is
                // zero; UP stands in so normalize() isn't asked to scale a zero vector.
                out = out.lengthSqr() < 1e-6 ? UP : out.normalize();
                mote(p, out.scale(0.012).add(0, 0.03 + rnd.nextDouble() * 0.02, 0), 14 + rnd.nextInt(8),
                        0.045f * scale, CREAM, YOLK, -0.0015f, 0.94f);
            }
        }
        // Threshold pulses: each rings a bright bell around the caster and steps the wash up —
        // monotone up to 1.0 (0.55 + 0.45·(i+1)/PULSES clamped, via pulsesIn).
        for (int i = 0; i < PULSES; i++) {
            if (age == pulseAt[i]) {
                pulsesIn = i + 1;
                bell = 1f;
                plume = 1f;
                // With four pulses the wash steps 0.66, 0.78, 0.89 and 1.0.
                soaked = Math.min(1f, 0.55f + 0.45f * (pulsesIn / (float) PULSES));
                sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 0.9f + i * 0.14f);
                sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.35f, 1.05f + i * 0.12f);
                traumaNear(0.04f, 16);
                // A quick ring of motes rushing inward, cream over gold.
                for (int k = 0; k < 14; k++) {
                    double lon = rnd.nextDouble() * Math.PI * 2;
                    Vec3 p = shell(0.15 + rnd.nextDouble() * 0.75, lon);
                    Vec3 in = new Vec3(center().x - p.x, 0, center().z - p.z);
                    in = in.lengthSqr() < 1e-6 ? UP : in.normalize();
                    // Each mote starts half a half-width outside the shell and moves inward.
                    mote(p.add(in.scale(-halfWidth() * 0.5)), in.scale(0.055 + rnd.nextDouble() * 0.035).add(0, 0.012, 0),
                            12 + rnd.nextInt(7), 0.05f * scale, CREAM, YOLK, -0.001f, 0.93f);
                }
            }
        }
        // PHASE 3 — finish: the whites set, the wash holds, the plume eases off.
        if (age > setEnd) {
            plume *= 0.9f;
            hearth *= 0.88f;
            // Fires only once, as the tick after setEnd + 1 passes.
            if (age == setEnd + 2) {
                sound(center(), SoundEvents.PLAYER_BREATH, 0.45f, 0.95f);
                sound(feet(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.7f);
            }
        }
        // The pooled plume curls off the crown while it holds.
        if (plume > 0.05f && age % 2 == 0) {
            Vec3 top = drawnFeet().add(0, drawnHeight() * 1.02, 0);
            puff(top.add(jitter(halfWidth() * 0.35)),
                    new Vec3((rnd.nextDouble() - 0.5) * 0.024, 0.038 + rnd.nextDouble() * 0.022, (rnd.nextDouble() - 0.5) * 0.024),
                    30 + rnd.nextInt(16), (float) (halfWidth() * 0.34), 0.03f, STEAM, 0.22f * plume);
        }
        // The bell decays every tick, pulse or not; drawPulses stops drawing it once it falls to
        // 0.04.
        bell *= 0.86f;
    }

    /** Re-sample the ground height under each hearth arc end. */
    private void sampleHearth() {
        Vec3 c = center();
        double r = halfWidth() * 1.55;
        // HEARTH_ARCS + 1 samples, because arc i reads both ends i and i+1. Sample 20 lies at 2π,
        // the same angle as sample 0.
        for (int i = 0; i <= HEARTH_ARCS; i++) {
            double a = Math.PI * 2 / HEARTH_ARCS * i;
            hearthY[i] = groundAt(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r).y + 0.04;
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawHearth(buffer, cam, t);
        drawSheen(buffer, cam, camLeft, camUp, t);
        drawFront(buffer, cam, camLeft, camUp, t);
        drawPulses(buffer, cam, t);
    }

    // =========================================================================
    //  The pooled hearth — the warmth gathering under the caster's feet.
    // =========================================================================

    private void drawHearth(VertexConsumer buffer, Vec3 cam, float t) {
        float a = hearth * fade;
        if (a <= 0.02f) return;
        Vec3 c = center();
        double r = halfWidth() * 1.55;
        float breathe = 1f + 0.05f * (float) Math.sin(t * 0.20);
        for (int i = 0; i < HEARTH_ARCS; i++) {
            double a0 = Math.PI * 2 / HEARTH_ARCS * i, a1 = Math.PI * 2 / HEARTH_ARCS * (i + 1);
            // Each arc sits at the mean of its two end heights, so the ring steps along uneven
            // ground.
            double y = (hearthY[i] + hearthY[i + 1]) * 0.5;
            // Wide yolk ring with a narrower cream ring inside it.
            FxGeometry.ringArc(buffer, cam, c.x, y, c.z, (float) (r * breathe), (float) (halfWidth() * 0.34),
                    a0, a1, YOLK, 0.42f * a, 2);
            FxGeometry.ringArc(buffer, cam, c.x, y + 0.01, c.z, (float) (r * 0.62 * breathe), (float) (halfWidth() * 0.2),
                    a0, a1, CREAM, 0.26f * a, 2);
        }
    }

    // =========================================================================
    //  The body wash — honeyed yolk bands lighting the shell behind the front.
    // =========================================================================

    private void drawSheen(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // After the first pulse the sheen covers the full height even while the front itself is
        // still fading or gone.
        float f = Math.max(front(t), pulsesIn > 0 ? 1f : 0f);
        float a = soaked * fade;
        if (a <= 0.02f || f <= 0.02f) return;
        // Yolk bands around the shell, brightest at mid-height and tapering toward the caps.
        int bands = 7;
        for (int b = 0; b < bands; b++) {
            double lift = (b + 0.5) / bands;
            // The bands run bottom-up, so once one lies above the front none of the later ones can
            // be below it.
            if (lift > f) break;        // only behind the front
            float band = (float) (1.0 - Math.abs(lift - 0.5) * 0.7);
            Vec3 prev = shell(lift, 0);
            for (int i = 1; i <= FRONT_POINTS; i++) {
                Vec3 next = shell(lift, Math.PI * 2 / FRONT_POINTS * i);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (halfWidth() * 0.10),
                        YOLK, 0.16f * a * band);
                prev = next;
            }
        }
    }

    // =========================================================================
    //  The rising front — eggwhite ring marching up the body.
    // =========================================================================

    private void drawFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float f = front(t);
        if (f <= 0.01f || f >= 0.999f) return;    // nothing to draw before the rise or once it tops out
        float a = fade * (0.55f + 0.35f * (float) Math.sin(t * 0.35));
        // The brightest ring in the effect: cream with a yolk line just above it.
        Vec3 prev = shell(f, 0);
        for (int i = 1; i <= FRONT_POINTS; i++) {
            Vec3 next = shell(f, Math.PI * 2 / FRONT_POINTS * i);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, (float) (halfWidth() * 0.22),
                    CREAM, a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev.add(0, 0.02, 0), next.add(0, 0.02, 0),
                    (float) (halfWidth() * 0.09), YOLK, Math.min(1f, a * 1.3f));
            prev = next;
        }
        // Eggwhite runnels: hang from the front and taper toward their tips.
        for (int i = 0; i < RUNNELS; i++) {
            Vec3 root = shell(f, runnelLon[i]);
            double drop = runnelDrop[i] * drawnHeight() * 0.16 * (0.6 + 0.4 * Math.sin(t * 0.3 + i));
            // A tip never drops below 0.03 above the drawn feet.
            Vec3 tip = new Vec3(root.x, Math.max(drawnFeet().y + 0.03, root.y - drop), root.z);
            FxGeometry.cylinder(buffer, cam, root, tip, (float) (halfWidth() * 0.075), 0.005f, 6,
                    CREAM, WARM_DEEP, a * 0.75f, 0f);
        }
    }

    // =========================================================================
    //  Threshold pulses + the deep bloom — a bell around the caster.
    // =========================================================================

    private void drawPulses(VertexConsumer buffer, Vec3 cam, float t) {
        AABB b = drawn();
        for (int i = 0; i < PULSES; i++) {
            float k = pulse(i, t);
            if (k <= 0f || k >= 1f) continue;
            float in = ease(k);
            double radius = halfWidth() * (PULSE_OUT * (1f - in) + 1.02);
            // Pulses climb the body from 0.22 up to 0.78 of its height. With four pulses they land
            // at 0.22, 0.41, 0.59 and 0.78.
            double lift = 0.22 + 0.56 * ((float) i / Math.max(1, PULSES - 1)); // climbing the body
            Vec3 at = new Vec3(b.getCenter().x, b.minY + b.getYsize() * lift, b.getCenter().z);
            float a = (1f - in * in) * 0.60f * fade;
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, (float) radius, (float) (halfWidth() * 0.30 * (0.5f + 0.5f * in)),
                    CREAM, a, 26);
            FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, UP, (float) (radius * 0.94), (float) (halfWidth() * 0.12),
                    YOLK, a * 0.8f, 26);
        }
        // The bell: a dim warm sphere band around the body that widens as it fades.
        if (bell > 0.04f) {
            Vec3 c = b.getCenter();
            float r = (float) (halfWidth() * (1.05 + 0.55 * (1f - bell)));
            FxGeometry.sphereBand(buffer, cam, c, UP, r, -0.9f, 0.9f, 4, 18, WARM_DEEP, CREAM,
                    0.10f * bell * fade, 0.22f * bell * fade);
        }
    }

    // =========================================================================
    //  The dark plume — steam lobes climbing off the crown.
    // =========================================================================

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (plume <= 0.05f) return;
        Vec3 top = drawnFeet().add(0, drawnHeight() * 1.04, 0);
        int lobes = 5;
        for (int i = 0; i < lobes; i++) {
            double a = t * 0.05 + Math.PI * 2 / lobes * i;
            // Each lobe climbs on its own sawtooth from 0 to 1, offset by 0.37 from its neighbour
            // so they don't rise in step; alpha falls to 0 at the top before the lobe wraps back
            // to the bottom.
            double climb = (t * 0.035 + i * 0.37) % 1.0;
            Vec3 at = top.add(Math.cos(a) * halfWidth() * (0.25 + climb * 0.55), climb * drawnHeight() * 0.55,
                    Math.sin(a) * halfWidth() * (0.25 + climb * 0.55));
            float alpha = (float) (1.0 - climb) * 0.16f * plume * fade;
            FxGeometry.puff(fog, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (halfWidth() * (0.30 + climb * 0.45)), STEAM, STEAM, alpha, 10);
        }
    }
}
