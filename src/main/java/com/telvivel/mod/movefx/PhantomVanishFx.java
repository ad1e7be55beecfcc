package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * PHANTOM VANISH: a vertical slit opens behind the user, then the body is peeled into flat
 * horizontal laminae that fold one by one into the slit. Once the body is gone the slit erodes and
 * a shimmer of cool slivers and rings lingers around the feet.
 *
 * <p>Timings are written against a nominal 40-tick timeline and scaled to the cast's duration:
 * the seam opens over the first beat (16), the laminae fold until beat 30, and the tail runs to the end.
 */
final class PhantomVanishFx extends AbstractSelfFx {

    // Palette (ARGB): void → murk → violet → cold white.
    private static final int VOID         = 0xFF030208; // fog masses, seam depths
    private static final int MURK         = 0xFF130B1E; // lamina cores, smoke puffs
    private static final int VIOLET       = 0xFF7A2BD8; // seam core, lamina rims
    private static final int VIOLET_PALE  = 0xFFB98CFF; // seam inner line, lamina rims, shimmer
    private static final int COLD_WHITE   = 0xFFE8F2FF; // seam edges, sparks, shimmer

    /** Nominal timings: the whole effect is 1..40; the seam and the body run on their own clocks. */
    private static final int NOMINAL = 40;
    private static final int SEAM_N = 16;
    private static final int FOLD_N = 30; // beat end → where the tail dissolve takes over
    /** Laminae: 9 horizontal layers of the body. */
    private static final int BANDS = 9;
    private static final int BAND_FADE_IN = 4;
    /** Death-linger shimmer: cool slivers circling the feet. */
    private static final int SHIMMER_SLIVERS = 6;
    /** Sides of the seam's depth cylinders. */
    private static final int LENS_SIDES = 4;
    /** Death-linger shimmer cylinders: 7 sides. */
    private static final int SHIMMER_SIDES = 7;

    private final Entity user;
    private final double[] bandLag = new double[BANDS];  // per-lamina fold lag ladder
    /**
     * Scaled later by size() * 0.06, so the sideways offset inside the slit stays small.
     */
    private final double[] bandJag = new double[BANDS];  // per-lamina offset across the slit (±0.125)
    private final long[] bandSeed = new long[BANDS];     // per-lamina crag seeds

    private final int seamEnd;
    private final int foldStart;
    private final int foldEnd;

    /**
     * Set from the spawn position until the first tick replaces it with feet().
     */
    private Vec3 mark;          // current feet position
    private Vec3 heading = new Vec3(1, 0, 0);
    private boolean folded, gone;

    PhantomVanishFx(Entity entity, Vec3 pos, float scale, int duration) {
        super(entity, pos, scale, duration);
        this.user = entity;
        this.mark = pos;

        seamEnd = beat(SEAM_N);
        foldStart = seamEnd;
        // The fold window always spans at least 6 ticks, so the divisor in bandFold is never zero
        // or tiny even for very short casts.
        foldEnd = Math.max(foldStart + 6, beat(FOLD_N));

        for (int k = 0; k < BANDS; k++) {
            // Lag grows 0.055 per layer, so the top layer starts its fold 0.44 of the window after
            // the bottom one.
            bandLag[k] = k * 0.055;
            bandJag[k] = (rnd.nextDouble() - 0.5) * 0.25; // each layer rides its own sliver of the seam
            bandSeed[k] = rnd.nextLong();
        }
    }

    /** Beat t over the nominal-40 timeline → this cast's duration. */
    private int beat(int t) {
        // Never returns 0, so seamEnd can be used as a divisor in lens and onTick. With duration
        // 20, beat(16) = 8 and beat(30) = 15.
        return Math.max(1, Math.round(t * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Live horizontal facing from the entity; keeps the last heading if unavailable. */
    private Vec3 facing() {
        if (user == null || user.isRemoved()) return heading;
        Vec3 look = user.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // A look straight up or down has almost no horizontal part, so the previous heading is
        // kept rather than normalizing a near-zero vector.
        return flat.lengthSqr() < 1.0E-6 ? heading : flat.normalize();
    }

    /** The seam's base point: 0.8 size behind the feet, just above the ground. */
    private Vec3 seamFoot() {
        return mark.subtract(heading.scale(size() * 0.8)).add(0, 0.03, 0);
    }

    /** Horizontal direction perpendicular to the heading (across the slit). */
    private Vec3 across() {
        Vec3 a = new Vec3(-heading.z, 0, heading.x);
        // Heading is always horizontal and normalized, so this fallback only guards against a
        // degenerate heading.
        return a.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : a.normalize();
    }

    /** Lens opening 0..1: beat opens it (smoothstep), holds through the fold, erodes after. */
    private float lens(float age) {
        if (age <= seamEnd) {
            float f = clamp01(age / (float) seamEnd);
            return f * f * (3f - 2f * f);
        }
        if (age <= foldEnd) return 1f;
        // The erosion divisor is at least 4, so a cast whose duration barely exceeds foldEnd still
        // fades over several ticks instead of snapping shut.
        return Math.max(0f, 1f - (age - foldEnd) / Math.max(4, duration - foldEnd - 2));
    }

    private double lensHeight(float age) {
        return height() * 1.45 * lens(age);
    }

    private float lensWidth(float age) {
        return (float) (size() * 0.045) * (0.4f + 0.6f * lens(age));
    }

    /** Per-lamina fold progress 0..1 on its own clock: lower layers fold first, the top layer last. */
    private float bandFold(int i, float age) {
        if (age <= foldStart) return 0f;
        float raw = (age - foldStart) / (foldEnd - foldStart);
        // Rescaling raw by 1 + the top lag (0.44) makes the top lamina reach 1 exactly at foldEnd;
        // lower layers finish earlier. At raw 0.5, lamina 0 sits at 0.72 and lamina 8 at 0.28
        // before smoothstep.
        float local = clamp01((float) (raw * (1.0 + bandLag[BANDS - 1]) - bandLag[i]));
        return local * local * (3f - 2f * local); // smoothstep: every layer eases in and out
    }

    private float bandAlpha(int i, float age) {
        if (age <= foldStart) return 0f;
        float in = clamp01((age - foldStart) / (float) BAND_FADE_IN);
        return in * (1f - bandFold(i, age) * 0.25f); // thins only a touch; shrinking size does the vanishing
    }

    /** World position of lamina i: its body layer lerped toward its place inside the seam. */
    private Vec3 bandAt(int i, float age) {
        double u = (i + 0.5) / (double) BANDS;
        Vec3 onBody = mark.add(0, height() * u, 0);
        Vec3 inSeam = seamFoot().add(0, lensHeight(age) * (0.18 + u * 0.64), 0)
                .add(across().scale(bandJag[i] * size() * 0.06));
        return onBody.lerp(inSeam, bandFold(i, age));
    }

    @Override
    protected void onTick() {
        // Position and heading are refreshed before any phase logic, so seamFoot, across and
        // bandAt all follow the moving entity this tick.
        mark = feet();
        heading = facing();

        if (age <= seamEnd) {
            float s = clamp01(age / (float) seamEnd);
            // Age 1 is the first tick, so the opening sounds and channel squeeze fire exactly
            // once.
            if (age == 1) {
                // The slit opens: glass/soul/amethyst sounds, the channel squeeze, a pinch of trauma.
                channelSelf(14f);
                sound(seamFoot(), SoundEvents.GLASS_PLACE, 0.9f, 0.5f);
                sound(seamFoot(), SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.35f);
                sound(seamFoot(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.7f, 0.4f);
                traumaNear(0.12f, 18);
            }
            if (age % 4 == 0) {
                sound(seamFoot().add(0, lensHeight(age) * 0.5, 0), SoundEvents.GLASS_PLACE, 0.4f, 0.6f + 0.5f * s);
            }
            if (age % 5 == 0) sound(seamFoot(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.5f + 0.4f * s);
            // Pale motes drift off both forming edges of the slit.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 at = seamFoot().add(across().scale(side * lensWidth(age)))
                        .add(0, lensHeight(age) * rnd.nextDouble(), 0);
                mote(at, across().scale(side * 0.012).add(0, 0.03, 0), 12, 0.04f * scale, COLD_WHITE, VIOLET_PALE, -0.002f, 0.96f);
            }
            if (age % 3 == 0) {
                puff(seamFoot().add(0, lensHeight(age) * rnd.nextDouble(), 0).add(jitter(0.1)),
                        new Vec3(0, 0.015, 0), 18 + rnd.nextInt(8), 0.16f, 0.02f, MURK, 0.26f * s);
            }
            // Each phase returns early, so only one phase's sounds and particles run per tick.
            return;
        }

        if (age <= foldEnd) {
            gatherSelf(0.8f); // the body folds in on itself
            // The folded flag makes the phase-entry sounds play once, on the first fold tick.
            if (!folded) {
                folded = true;
                sound(mark, SoundEvents.PHANTOM_FLAP, 0.8f, 0.5f);
                sound(mark, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
            }
            if (age % 3 == 0) sound(center(), SoundEvents.ENDERMAN_TELEPORT, 0.45f, 0.5f + rnd.nextFloat() * 0.2f);
            if (age % 5 == 0) sound(seamFoot(), SoundEvents.GLASS_HIT, 0.4f, 0.55f);

            // Folding layers shed violet dust toward the seam.
            for (int n = 0; n < 2; n++) {
                int k = rnd.nextInt(BANDS);
                Vec3 at = bandAt(k, age);
                Vec3 toSeam = seamFoot().subtract(at);
                // A mote spawned exactly on the seam foot would give a zero vector to normalize;
                // it falls back to pointing backwards instead.
                toSeam = toSeam.lengthSqr() < 1.0E-6 ? heading.scale(-1) : toSeam.normalize(); // finite even at the seam itself
                mote(at.add(jitter(size() * 0.18)), toSeam.scale(0.08).add(0, 0.02, 0), 11, 0.045f * scale,
                        VIOLET, VIOLET_PALE, 0f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(center().add(jitter(size() * 0.3)), heading.scale(-0.03).add(0, 0.01, 0), 16 + rnd.nextInt(8),
                        0.22f, 0.025f, MURK, 0.34f);
            }
            return;
        }

        // The body is gone; the lens erodes and the shimmer takes the tail.
        if (!gone) {
            gone = true;
            sound(seamFoot(), SoundEvents.WARDEN_SONIC_CHARGE, 0.9f, 0.5f);
            sound(seamFoot(), SoundEvents.PISTON_CONTRACT, 0.85f, 0.4f);
            sound(seamFoot(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.45f);
            traumaNear(0.1f, 16);
            // Burst of pale sparks along the seam.
            for (int n = 0; n < 14; n++) {
                Vec3 at = seamFoot().add(0, lensHeight(age) * rnd.nextDouble(), 0);
                mote(at, across().scale((rnd.nextDouble() - 0.5) * 0.04).add(0, 0.04, 0), 20 + rnd.nextInt(10),
                        0.04f * scale, COLD_WHITE, VIOLET, -0.002f, 0.97f);
            }
        }
        if (age % 6 == 0) sound(mark, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 1.8f);
        if (age % 7 == 0) sound(mark, SoundEvents.GLASS_HIT, 0.25f, 1.6f);
        if (age % 2 == 0) {
            mote(mark.add(jitter(size() * 0.45)).add(0, height() * rnd.nextDouble() * 0.9, 0),
                    new Vec3(0, 0.03, 0).add(jitter(0.008)), 22, 0.035f * scale, COLD_WHITE, VIOLET_PALE, -0.001f, 0.98f);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // Nothing is drawn once the effect is dying; renderDark applies the same rule.
        if (dying) return;
        renderSeamEdges(buffer, cam, camLeft, camUp, pt);
        renderBandRims(buffer, cam, camLeft, camUp, pt);
        renderShimmer(buffer, cam, camLeft, camUp, pt);
    }

    /** Lens edges: two white side columns, a wide violet core, a pale inner line, and rings at the
        slit's top and bottom. */
    private void renderSeamEdges(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // Render methods pass the partial tick as the age, so the lens shape is evaluated on the
        // same curve as onTick.
        float k = lens(pt);
        if (k <= 0.02f) return;
        Vec3 foot = seamFoot();
        double h = lensHeight(pt);
        Vec3 top = foot.add(0, h, 0);
        float w = lensWidth(pt);
        Vec3 side = across();

        // Side columns bracketing the tear.
        for (int s = -1; s <= 1; s += 2) {
            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    foot.add(side.scale(s * w)), top.add(side.scale(s * w)),
                    0.035f * scale, COLD_WHITE, 0.9f * k * fade);
        }
        // Violet core, brighter as the seam opens.
        FxGeometry.segment(buffer, cam, camLeft, camUp, foot, top, w * 1.6f, VIOLET, 0.7f * k * fade);
        // Thin pale inner line, slightly shorter than the slit.
        FxGeometry.segment(buffer, cam, camLeft, camUp, foot.add(0, h * 0.12, 0), top.subtract(0, h * 0.12, 0),
                w * 0.7f, VIOLET_PALE, 0.85f * k * fade);
        // Rings at the top and bottom of the slit.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, top, w * 3f, w * 0.9f, COLD_WHITE, 0.55f * k * fade, 12);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, foot, w * 3f, w * 0.9f, COLD_WHITE, 0.45f * k * fade, 12);
    }

    /** Laminae: each a flat rectangular band outlined by four rim segments, shrinking as it folds. */
    private void renderBandRims(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // Laminae exist only after the seam finishes opening; bandAlpha is also 0 here, this just
        // skips the loop.
        if (pt <= foldStart) return;
        Vec3 side = across();
        Vec3 back = heading.scale(-1);
        for (int i = 0; i < BANDS; i++) {
            float a = bandAlpha(i, pt);
            if (a <= 0.03f) continue;
            float fold = bandFold(i, pt);
            // The rim is lifted by 0.9 of the half thickness so the outline sits near the top face
            // of the dark slab drawn in renderDark.
            Vec3 c = bandAt(i, pt).add(0, bandHalfY() * 0.9, 0);
            double hx = bandHalfX(fold);
            double hz = bandHalfZ(fold);
            // The four corners of the lamina.
            Vec3 c0 = c.add(side.scale(hx)).add(back.scale(hz));
            Vec3 c1 = c.add(side.scale(hx)).subtract(back.scale(hz));
            Vec3 c2 = c.subtract(side.scale(hx)).subtract(back.scale(hz));
            Vec3 c3 = c.subtract(side.scale(hx)).add(back.scale(hz));
            float w = (float) (size() * 0.03);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c0, c1, w, VIOLET, 0.75f * a * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c1, c2, w, VIOLET_PALE, 0.75f * a * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c2, c3, w, VIOLET, 0.75f * a * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, c3, c0, w, VIOLET_PALE, 0.75f * a * fade);
        }
    }

    /** Death-linger shimmer: six cone slivers rising around the feet (each breathing on its own
        phase) + two swaying rings, a COLD_WHITE one low and a VIOLET_PALE one high. */
    private void renderShimmer(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // The shimmer belongs only to the tail, after every lamina has folded.
        if (pt <= foldEnd) return;
        // Fades in over 4 ticks after foldEnd while "out" fades it away; the out divisor is at
        // least 6 ticks for short casts.
        float k = clamp01((pt - foldEnd) / 4f);
        float out = Math.max(0f, 1f - (pt - foldEnd) / Math.max(6, duration - foldEnd));
        float a = k * out * fade;
        if (a <= 0.02f) return;
        Vec3 foot = mark.add(0, 0.02, 0);
        float standR = (float) (size() * 0.55);
        for (int i = 0; i < SHIMMER_SLIVERS; i++) {
            double ang = (Math.PI * 2 / SHIMMER_SLIVERS) * i + pt * 0.01;
            // Per-sliver frequency and phase offsets keep the six slivers from breathing in step.
            float breath = 0.55f + 0.45f * (float) Math.sin(pt * (0.14 + i * 0.05) + i * 2.1);
            Vec3 at = MoveFxDraw.onFlatRing(foot, standR, ang);
            Vec3 top = at.add(0, height() * 1.15, 0);
            FxGeometry.cylinder(buffer, cam, at, top, (float) (size() * 0.1) * breath, 0f,
                    SHIMMER_SIDES, COLD_WHITE, VIOLET_PALE, 0.55f * a, 0f);
        }
        // The two rings use opposite signs of the same sway, so one brightens as the other dims.
        float sway = (float) Math.sin(pt * 0.11);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, foot.add(0, height() * 0.3, 0),
                (float) (size() * 0.62), (float) (size() * 0.05), COLD_WHITE, 0.45f * a * (0.6f + 0.4f * sway), 20);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, foot.add(0, height() * 0.95, 0),
                (float) (size() * 0.62), (float) (size() * 0.05), VIOLET_PALE, 0.45f * a * (0.6f - 0.4f * sway), 20);
    }

    private double bandHalfY() {
        // 16.2 is 9 bands times 1.8, so each slab's full thickness is 2/16.2 of the height, about
        // 0.9 of a band's spacing of height/9, leaving a small gap between layers.
        return (height() / 16.2);
    }

    private double bandHalfX(float fold) {
        // Width only shrinks to 6% at a full fold, so a folded lamina stays a thin sliver inside
        // the slit.
        return size() * 0.55 * (1.0 - 0.94 * fold);
    }

    private double bandHalfZ(float fold) {
        double f = 1.0 - fold;
        // At fold 0.5 the depth is 12.5% of its start while the width is still 53%.
        return size() * 0.45 * (f * f * f); // cubic: depth collapses faster than width
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        if (dying) return;
        // The seam's depth: two dark tapered cylinders meeting just below mid-height.
        float k = lens(pt);
        if (k > 0.02f) {
            Vec3 foot = seamFoot();
            double h = lensHeight(pt);
            float w = lensWidth(pt);
            // The two cones meet at 0.48 of the slit height, where the dark depth is widest and
            // most opaque.
            Vec3 mid = foot.add(0, h * 0.48, 0);
            Vec3 top = foot.add(0, h, 0);
            FxGeometry.cylinder(fog, cam, foot, mid, 0f, w, LENS_SIDES, VOID, VOID, 0.6f * k * fade, 0.96f * k * fade);
            FxGeometry.cylinder(fog, cam, mid, top, w, 0f, LENS_SIDES, VOID, VOID, 0.96f * k * fade, 0.6f * k * fade);
        }
        if (pt <= foldStart) return;
        Vec3 side = across();
        // The yaw lines each slab's X half-extent with the across direction, matching the rims
        // drawn in renderBandRims.
        double yaw = Math.atan2(side.z, side.x);
        for (int i = 0; i < BANDS; i++) {
            float a = bandAlpha(i, pt);
            if (a <= 0.03f) continue;
            float fold = bandFold(i, pt);
            Vec3 c = bandAt(i, pt);
            FxGeometry.boulder(fog, cam, c,
                    (float) bandHalfX(fold), (float) bandHalfY(), (float) bandHalfZ(fold),
                    0.16f, bandSeed[i], yaw, MURK, VOID, 0.94f * a * fade);
        }
    }
}
