package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dazzling Gleam: a blinding burst of light from above the user that sweeps over the floor.
 *
 * Act I: motes stream in from a radius around the user and collapse into a bright heart above them,
 *        the world dims and a gold ring tightens around the heart.
 * Act II: the heart opens. A radiant dome - a white core shell inside a rose bloom - blasts
 *        outward, leaving seam rings on the floor; prism arcs swing out toward the target.
 * Act III: the seam ring shrinks back under the user while ribbons of light climb the target's body
 *        and motes drift down.
 */
final class DazzlingGleamFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PINK = 0xFFFFD9EC;
    private static final int ROSE = 0xFFFF8FC8;
    private static final int GOLD = 0xFFFFE9A8;
    private static final int CYAN = 0xFFA8F0FF;
    private static final int DIM = 0xFF120E18;

    private static final int NOMINAL = 50;                 // calibrated base; every beat scales with duration
    private static final int GATHER_END = 14;
    private static final int FLASH_END = 20;
    private static final int BLOOM_END = 32;
    private static final int AFTER_END = 50;

    private static final int INFLOW = 16;                  // stream filaments
    private static final int INFLOW_POINTS = 7;
    private static final int SPOKES = 16;                  // lances radiating from the heart
    private static final int SHADOW_LANES = 12;            // shadow lanes radiating from the user's feet
    private static final int SHELL_RINGS = 6;
    private static final int SHELL_SIDES = 26;
    private static final int PRISM_RINGS = 3;
    private static final int[] PRISM_COLOR = {ROSE, GOLD, CYAN};
    private static final int STRAND_POINTS = 6;
    private static final int STRAND_LIFE = 14;
    private static final int MAX_STRANDS = 8;
    private static final float HALF_PI = 1.5707964f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Strand {
        Vec3 base, out;                                     // anchor on the target's body, sway direction
        double lift, swing;                                 // climb height, sway phase
        int born;
    }

    private final List<Strand> strands = new ArrayList<>();
    private final double fieldY;                           // floor plane, taken from the target's feet
    private final int gatherEnd, flashEnd, bloomEnd, afterEnd;

    private float gather;
    private float dim;
    private boolean released;
    private boolean washed;

    /**
     * Beats are clamped to stay strictly ordered with minimum gaps (flash ≥ gather+4, bloom ≥
     * flash+6, after ≥ bloom+8), so the phase divisions in shellRadius, drawShell, drawPrisms and
     * drawAfterglow never divide by zero, even for very short durations.
     */
    DazzlingGleamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        fieldY = this.targetBox.minY;
        gatherEnd = beat(GATHER_END);
        flashEnd = Math.max(gatherEnd + 4, beat(FLASH_END));
        bloomEnd = Math.max(flashEnd + 6, beat(BLOOM_END));
        afterEnd = Math.max(bloomEnd + 8, beat(AFTER_END));
    }

    /**
     * Scales a nominal tick to the actual duration, rounded and never below 1. With duration 100:
     * beat(14) = 28, beat(20) = 40; with duration 10: beat(14) = 3.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private Vec3 heart() {
        return orbAnchor(source.subtract(0, 0.15 * scale, 0));
    }

    private Vec3 userFeet() {
        return new Vec3(source.x, fieldY, source.z);
    }

    /** Horizontal reach of the dawn — covers the target from the user's plane. */
    private double reach() {
        // Never under 9 blocks. Beyond that it is 1.45 × the feet-to-ground distance plus the box
        // size, so a target 10 blocks away gives at least 14.5 + size.
        return Math.max(9, userFeet().distanceTo(ground()) * 1.45 + targetBox.getSize());
    }

    /** Shell radius over Act II: quick bloom to full field reach, then keeps widening by up to a third. */
    private float shellRadius(float t) {
        // Progress through the flash, 0 at gatherEnd and 1 at flashEnd. The sqrt below makes the
        // bloom fast early: at k = 0.25 the radius is already half of reach.
        float k = (t - gatherEnd) / (flashEnd - gatherEnd);
        if (k <= 0f) return 0;
        if (k >= 1f) {
            // After the flash the radius keeps growing linearly to 1.35 × reach at bloomEnd and
            // then holds, since over is capped at 1.
            float over = Math.min(1f, (t - flashEnd) / (bloomEnd - flashEnd));
            return (float) (reach() * (1.0 + over * 0.35));
        }
        return (float) (reach() * Math.sqrt(k));
    }

    /**
     * Latitude at which a dome of the given radius meets the floor plane (the seam rim).
     * A dome of radius 0 sits at -90°, and the ratio is clamped so the result is never NaN.
     */
    private float domeLat(Vec3 center, float radius) {
        // Below this radius the dome is treated as fully closed, which also keeps the division on
        // the next line from blowing up near zero.
        if (radius <= 0.01f) return -HALF_PI;
        double s = (fieldY - center.y) / radius;
        // A heart farther than one radius above the floor gives s < -1; clamping to -1 draws the
        // full dome down to -90° instead of asin returning NaN.
        return (float) Math.asin(Math.max(-1.0, Math.min(1.0, s)));
    }

    /** Radius of the seam ring where a heart-centered dome meets the floor plane. */
    private float seamRadius(float radius) {
        double sunk = heart().y - fieldY;
        // Chord of a sphere cut by the floor plane: sqrt(r² - h²). With r = 5 and the heart 3
        // above the floor the seam is 4. If the floor is out of reach, 0 is returned.
        double r2 = (double) radius * radius - sunk * sunk;
        return r2 <= 0.01 ? 0f : (float) Math.sqrt(r2);
    }

    // ---------------------------------------------------------------------------------------------
    // Tick: motes gather into the heart, burst outward, then drift down while strands rise.
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        Vec3 h = heart();

        // Act I. gather goes linearly from 1/gatherEnd up to 1; dim rises by the same step each
        // tick, so it reaches 1 by gatherEnd.
        if (age <= gatherEnd) {
            gather = (float) age / gatherEnd;
            dim = Math.min(1f, dim + 1f / Math.max(1, gatherEnd));
            gatherSelf(0.9f);
            if (age == 1) {
                sound(h, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.7f);
                sound(h, SoundEvents.CONDUIT_ACTIVATE, 0.6f, 1.5f);
            }
            if (age % 2 == 0) sound(h, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 0.9f + gather * 1.0f);
            // Inflow motes from the field perimeter streaming into the heart.
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Spawn distance shrinks as gather grows (factor 1.05 down to 0.55), so the inflow
                // ring closes in toward the heart.
                double d = reach() * (0.45 + rnd.nextDouble() * 0.45) * (1.05 - gather * 0.5);
                Vec3 at = userFeet().add(Math.cos(a) * d, 0.4 + rnd.nextDouble() * 2.2, Math.sin(a) * d);
                Vec3 in = h.subtract(at);
                in = in.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : in.normalize();
                mote(at, in.scale(0.22 + gather * 0.22), 10 + rnd.nextInt(5), 0.06f * scale,
                        rnd.nextBoolean() ? PINK : GOLD, ROSE, 0f, 0.97f);
            }
        } else if (age <= flashEnd) {
            // released makes the burst, its sounds and its trauma fire once, on the first tick of
            // Act II.
            if (!released) {
                released = true;
                thrustSelf(0f); // planted flash
                sound(h, SoundEvents.BEACON_POWER_SELECT, 1.0f, 1.7f);
                sound(h, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.9f);
                sound(h, SoundEvents.BELL_RESONATE, 1.0f, 1.45f);
                sound(h, SoundEvents.GLASS_BREAK, 0.7f, 2.0f);
                traumaNear(0.25f, 30);
                // Burst: motes leap outward from the heart, folded into the upper half.
                for (int i = 0; i < 40; i++) {
                    Vec3 out = jitter(1.0).normalize();
                    // Mirrors downward directions into the upper half so burst motes don't dive
                    // into the floor; slight downward ones (y ≥ -0.1) are kept.
                    if (out.y < -0.1) out = new Vec3(out.x, -out.y, out.z);
                    mote(h, out.scale(0.5 + rnd.nextDouble() * 0.7), 14 + rnd.nextInt(10), 0.08f * scale,
                            rnd.nextInt(3) == 0 ? WHITE : PINK, ROSE, 0.004f, 0.96f);
                }
            }
            dim = Math.max(0f, dim - 0.12f);
            // The impact fires once, on the first tick the growing shell reaches the target's
            // surface distance. If the shell never reaches it before flashEnd, there is no hit.
            if (!washed && shellRadius(age) >= surfaceDist) {
                washed = true;
                sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 1.3f);
                sound(impactPoint, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.7f, 1.7f);
                traumaNear(0.65f, 34);
                strikeTarget(1.3f, React.COWER);
                for (int i = 0; i < 26; i++) {
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                    mote(impactPoint, out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.1, 0),
                            16 + rnd.nextInt(10), 0.07f * scale, rnd.nextBoolean() ? WHITE : GOLD, PINK, 0.01f, 0.96f);
                }
            }
        } else if (age <= bloomEnd) {
            dim = Math.max(0f, dim - 0.08f);
            // Fires only on the first tick of the bloom phase.
            if (age == flashEnd + 1) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.5f);
                sound(targetCenter, SoundEvents.BEACON_AMBIENT, 0.5f, 1.9f);
            }
            if (age % 4 == 0) sound(targetCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4f, 1.3f + rnd.nextFloat() * 0.5f);
            // Sparkles drifting down over the target's ground.
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double d = reach() * 0.35 * rnd.nextDouble();
                Vec3 at = ground().add(Math.cos(a) * d, 1.0 + rnd.nextDouble() * 2.0, Math.sin(a) * d);
                mote(at, new Vec3(0, -0.02 - rnd.nextDouble() * 0.02, 0).add(jitter(0.01)),
                        20 + rnd.nextInt(10), 0.05f * scale, rnd.nextBoolean() ? PINK : WHITE, GOLD, 0f, 0.98f);
            }
        } else {
            dim = Math.max(0f, dim - 0.05f);
            // Strands of light rising from the target's body.
            if (age % 2 == 0 && strands.size() < MAX_STRANDS) {
                Strand s = new Strand();
                s.base = onTargetBody();
                s.out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                s.lift = 2.0 + rnd.nextDouble();
                s.swing = rnd.nextDouble() * Math.PI * 2;
                s.born = age;
                strands.add(s);
                sound(s.base, SoundEvents.NOTE_BLOCK_BELL.value(), 0.22f, 1.8f + rnd.nextFloat() * 0.3f);
            }
            // Strands live for STRAND_LIFE + 1 ticks. Rendering also skips any strand whose k
            // falls outside [0, 1].
            strands.removeIf(s -> age - s.born > STRAND_LIFE);
            if (age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // sqrt of a uniform sample spreads the drift motes evenly over the disc area
                // instead of bunching them at the center.
                double d = reach() * 0.5 * Math.sqrt(rnd.nextDouble());
                // Centered halfway between the user's feet and the target's ground, so the drift
                // covers both.
                Vec3 at = userFeet().lerp(ground(), 0.5).add(Math.cos(a) * d, 2.5 + rnd.nextDouble() * 2.0, Math.sin(a) * d);
                mote(at, new Vec3(0, -0.025, 0).add(jitter(0.008)), 24 + rnd.nextInt(10), 0.045f * scale,
                        rnd.nextBoolean() ? PINK : GOLD, WHITE, 0f, 0.98f);
            }
            if (age % 8 == 0) sound(ground(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.4f + rnd.nextFloat() * 0.4f);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Render: gathering streams, the dome + prism arcs, and the afterglow.
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawInflow(buffer, cam, camLeft, camUp, t);
        drawShell(buffer, cam, camLeft, camUp, t);
        drawPrisms(buffer, cam, camLeft, camUp, t);
        drawAfterglow(buffer, cam, camLeft, camUp, t);
    }

    private void drawInflow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Runs one tick past gatherEnd so the streams don't cut off before the shell appears; it
        // is skipped while gather is near zero.
        if (t > gatherEnd + 1 || dying || gather <= 0.02f) return;
        Vec3 h = heart();
        Vec3 feet = userFeet();
        double far = reach() * (1.0 - 0.55 * gather);
        Vec3[] pts = new Vec3[INFLOW_POINTS];
        for (int i = 0; i < INFLOW; i++) {
            double a = i * (Math.PI * 2 / INFLOW) + t * 0.035;
            for (int k = 0; k < INFLOW_POINTS; k++) {
                // Squaring u in the lerp keeps the outer points near the floor path and pulls the
                // inner ones hard toward the heart.
                double u = k / (double) (INFLOW_POINTS - 1); // 0 at field edge, 1 at heart
                double d = far * (1.0 - u);
                double swing = Math.sin(u * 3.0 + t * 0.22 + i) * far * 0.06;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 side = new Vec3(-out.z, 0, out.x);
                Vec3 flat = feet.add(out.scale(d)).add(side.scale(swing)).add(0, 0.35 + (1.0 - u) * 0.4, 0);
                pts[k] = flat.lerp(h, u * u); // curve inward harder near the heart
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.05f, 0.24f, PINK, WHITE, 0f, 0.75f * gather * fade);
        }
        // Growing glow at the heart and a gold ring tightening in.
        FxGeometry.sphereBand(buffer, cam, h, UP, 0.35f * scale * gather, -HALF_PI, HALF_PI, 3, 12,
                ROSE, WHITE, 0.45f * gather * fade, 0.8f * gather * fade);
        // The gold ring starts at 0.16 × reach and tightens to 30% of that as gather reaches 1.
        // The +0.3 keeps it from collapsing onto the heart.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, h, (float) (reach() * 0.16 * (1.0 - gather * 0.7)) + 0.3f,
                0.1f, GOLD, 0.5f * gather * fade, 26);
    }

    private void drawShell(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= gatherEnd || dying) return;
        float r = shellRadius(t);
        if (r <= 0.05f) return;
        // Flash progress, capped at 1. Both domes lose opacity as it rises, so they are brightest
        // at the moment of breach.
        float k = Math.min(1f, (t - gatherEnd) / (flashEnd - gatherEnd));
        // Bloom: full until the flash ends, fading to nothing across the bloom phase.
        float bloom = t > flashEnd ? Math.max(0f, 1f - (t - flashEnd) / (bloomEnd - flashEnd)) : 1f;
        // Once the bloom has faded, nothing is drawn, lances and seam rings included.
        if (bloom <= 0.01f) return;
        float a = bloom * fade;
        Vec3 h = heart();

        // Outer rose bloom dome; the inner white core shell is smaller and brighter.
        float lat = domeLat(h, r);
        FxGeometry.sphereBand(buffer, cam, h, UP, r, lat, HALF_PI, SHELL_RINGS, SHELL_SIDES,
                ROSE, WHITE, (0.85f - 0.65f * k) * a, (0.45f - 0.35f * k) * a);
        // The inner shell has its own seam latitude, because a smaller dome meets the floor at a
        // different angle.
        FxGeometry.sphereBand(buffer, cam, h, UP, r * 0.82f, domeLat(h, r * 0.82f), HALF_PI, SHELL_RINGS - 2, SHELL_SIDES - 6,
                WHITE, PINK, (0.95f - 0.6f * k) * a, (0.55f - 0.4f * k) * a);

        // Breach flash: a white sphere and disc at the heart for the first few ticks.
        if (t <= gatherEnd + 3) {
            // The flash sphere shrinks as k rises, reaching zero when the flash ends. It is
            // limited to the first three ticks after gatherEnd.
            float kr = (float) (reach() * 0.22 * (1f - k));
            if (kr > 0.05f) {
                FxGeometry.sphereBand(buffer, cam, h, UP, kr, -HALF_PI, HALF_PI, 3, 16, WHITE, WHITE, 0.95f * fade, 0.95f * fade);
                FxGeometry.disc(buffer, cam, h, dir, kr, 18, WHITE, WHITE, 0.95f * fade, 0.35f * fade);
            }
        }

        // Seam rings where the dome meets the floor.
        double sunk = h.y - fieldY;
        // No seam unless the dome actually reaches below the floor; sunk may be negative if the
        // heart sits under fieldY, and then a seam is always drawn.
        if (r > sunk) {
            float rim = (float) Math.sqrt(r * r - sunk * sunk);
            Vec3 feet = userFeet();
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, rim, 0.7f, WHITE, 0.9f * a, 40);
            for (int i = 0; i < 3; i++) {
                float rr = rim * (0.55f + i * 0.22f);
                FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.06, feet.z, rr, 0.22f,
                        (i == 1 ? GOLD : ROSE), 0.45f * a, 34);
            }
        }

        // Lances radiating from the heart, tapering to points and kept above the floor.
        float lance = r * 1.3f;
        for (int i = 0; i < SPOKES; i++) {
            double ang = i * (Math.PI * 2 / SPOKES) + 0.2;
            // A fixed, uneven pitch per spoke (0.12 to 0.67 rad), so the lances fan out
            // irregularly but stay the same every frame.
            double pitch = 0.12 + 0.55 * Math.abs(Math.sin(i * 1.7));
            Vec3 out = new Vec3(Math.cos(ang) * Math.cos(pitch), Math.sin(pitch), Math.sin(ang) * Math.cos(pitch));
            Vec3 base = h.add(out.scale(r * 0.2));
            Vec3 end = h.add(out.scale(lance));
            // The tip is clamped to at least 0.4 above the floor, so long lances flatten along it
            // instead of piercing it.
            if (end.y < fieldY + 0.4) end = new Vec3(end.x, fieldY + 0.4, end.z);
            FxGeometry.cylinder(buffer, cam, base, end, Math.max(0.1f, r * 0.09f), 0.01f, 6, WHITE, PINK, 0.65f * a, 0f);
        }
    }

    private void drawPrisms(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= flashEnd || dying) return;
        float life = (t - flashEnd) / (bloomEnd - flashEnd);
        if (life > 1f) return;
        float a = (1f - life) * fade;
        Vec3 h = heart();
        // Three prism arcs swinging out toward the target, one per colour.
        Vec3 lat = new Vec3(-dir.z, 0, dir.x);
        // dir may be vertical. The fallback axis keeps the lateral spread defined.
        lat = lat.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : lat.normalize();
        float base = (float) Math.max(1.6, targetBox.getSize() * 1.2);
        for (int i = 0; i < PRISM_RINGS; i++) {
            // Radius grows from 0.7× to 1.4× over the prism life; ring i is offset sideways by (i
            // - 1), so the middle ring stays on the aim line.
            float rad = base * (0.55f + i * 0.2f) * (0.7f + life * 0.7f);
            Vec3 at = h.add(dir.scale(base * life * (0.4 + i * 0.35)))
                    .add(lat.scale(base * life * (i - 1) * 0.5))
                    .add(0, base * life * 0.18 * (1 - i), 0);
            // Each arc's center is raised so its lower edge stays roughly above the floor.
            at = new Vec3(at.x, Math.max(at.y, fieldY + rad * 0.9), at.z);
            double from = i * 0.3;
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, at, rad, 0.2f, PRISM_COLOR[i], 0.7f * a, 34, from, Math.PI * 2);
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, at, rad * 0.9f, 0.08f, WHITE, 0.35f * a, 28, from, Math.PI * 2);
        }
    }

    private void drawAfterglow(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (t <= bloomEnd) return;
        float p = Math.min(1f, (t - bloomEnd) / (afterEnd - bloomEnd));
        float left = 1f - p;
        // Strands may outlive the afterglow fade, so drawing continues until they are gone.
        if (left <= 0.02f && strands.isEmpty()) return;
        Vec3 h = heart();
        // The seam ring shrinks back under the user and fades.
        float rim = seamRadius(shellRadius(bloomEnd));
        if (rim > 0.1f && left > 0.02f) {
            Vec3 feet = userFeet();
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.05, feet.z, rim * left, 0.5f,
                    FxGeometry.lerpColor(WHITE, ROSE, p), 0.5f * left * fade, 40);
        }
        if (left > 0.02f) {
            float hr = (float) (reach() * 0.9);
            FxGeometry.sphereBand(buffer, cam, h, UP, hr, domeLat(h, hr), HALF_PI, 4, 20, ROSE, WHITE, 0.18f * left * fade, 0.05f * left * fade);
        }
        // Strands of light climbing the target's body.
        Vec3[] pts = new Vec3[STRAND_POINTS];
        for (Strand s : strands) {
            float k = (t - s.born) / (float) STRAND_LIFE;
            if (k < 0 || k > 1) continue;
            double climb = s.lift * (0.35 + 0.65 * k);
            for (int i = 0; i < STRAND_POINTS; i++) {
                double u = i / (double) (STRAND_POINTS - 1);
                double sway = Math.sin(u * 2.6 + s.swing + k * 1.5) * s.lift * 0.22;
                pts[i] = s.base.add(s.out.scale(sway)).add(0, climb * u, 0);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.25f, 0.02f, PINK, WHITE, 0f, 0.6f * (1f - k) * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // dim falls back toward zero during Acts II and III, so the dark overlay fades out with
        // it.
        if (dim <= 0.02f) return;
        Vec3 feet = userFeet();
        float alpha = 0.55f * dim * fade;
        // The dark band tightens as dim grows: 1.15 × reach at dim 0, down to 0.6 × reach at full
        // dim.
        float band = (float) (reach() * (1.15 - 0.55 * dim));
        // Darkened ring around the user's feet, plus shadow lanes radiating outward.
        FxGeometry.ring(fog, cam, feet.x, feet.y + 0.02, feet.z, band, band * 0.55f, DIM, alpha, 44);
        for (int i = 0; i < SHADOW_LANES; i++) {
            double a = i * (Math.PI * 2 / SHADOW_LANES) + 0.26;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-out.z, 0, out.x);
            Vec3 near = feet.add(out.scale(band * 0.28)).add(0, 0.02, 0);
            Vec3 far = feet.add(out.scale(band * 1.05)).add(0, 0.02, 0);
            // Lanes taper from narrow near the feet (0.02 band) to wide at the far end (0.12 band)
            // and fade in outward, 25% to 90% of alpha.
            Vec3 w0 = side.scale(band * 0.02);
            Vec3 w1 = side.scale(band * 0.12);
            FxGeometry.quadShaded(fog, cam,
                    near.add(w0).x, near.y, near.add(w0).z, DIM, alpha * 0.25f,
                    near.subtract(w0).x, near.y, near.subtract(w0).z, DIM, alpha * 0.25f,
                    far.subtract(w1).x, far.y, far.subtract(w1).z, DIM, alpha * 0.9f,
                    far.add(w1).x, far.y, far.add(w1).z, DIM, alpha * 0.9f);
        }
    }
}
