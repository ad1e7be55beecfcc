package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Rock Polish: the user's body is ground smooth over three passes.
 *
 * <p>Coarse dust sheds off the body first, then three grinder passes travel up
 * the shell, each leaving a stronger highlight behind it. After the last pass a
 * gleam bead spirals up the body, a star burst flares on the side facing the
 * camera and a ring spreads on the ground around the caster.</p>
 *
 * <p>The dark layer draws a slate band under the live grinder and, after the
 * gleam, the ground ring fading in.</p>
 */
final class RockPolishFx extends AbstractSelfFx {

    private static final int SLATE = 0xFF5F666D;
    private static final int SLATE_DARK = 0xFF31363B;
    private static final int DUST = 0xFFB0A08A;
    private static final int DUST_PALE = 0xFFD9CBB2;
    private static final int GRIT = 0xFFF0E2C2;
    private static final int GLINT = 0xFFF2F8FF;
    private static final int WHITE = 0xFFFFFFFF;

    /** Nominal full-duration reference, ticks. */
    private static final int NOMINAL = 48;

    /** Coarse grit falls off through this nominal prefix. */
    private static final int GRIT_END = 8;
    /** Three grinder passes: nominal start ticks and the shared pass length. */
    private static final int PASSES = 3;
    private static final int[] PASS_AT = {8, 19, 30};
    private static final int PASS_TICKS = 8;
    /** Nominal tick the gleam lands. */
    private static final int GLEAM_TICK = 38;
    private static final int GLEAM_TICKS = 6;
    /** Nominal tick the polishing is finished. */
    private static final int END_AT = 48;

    private static final int HOOPS = 7;
    private static final double SHELL_LOW = 0.06;
    private static final double SHELL_HIGH = 0.95;
    /** Shell radius model: how much the radius narrows at the ends, and the outward offset. */
    private static final double TAPER = 0.42;
    private static final double PROUD = 1.06;

    /** How far the angled polish wings splay off the grinder, radians. */
    private static final double SPREAD_ROUGH = 1.15;
    private static final double SPREAD_MIRROR = 0.20;
    private static final int ARC_STEPS = 8;

    /** Gleam bead: this many turns while it climbs the shell. */
    private static final double BEAD_TURNS = 2.0;
    private static final int BEAD_TRAIL = 9;
    /** Reveal ring around the caster. */
    private static final int GROUND_SEGS = 24;
    private static final double GROUND_LIFT = 0.04;
    private static final int RING_SEGS = 24;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Effective beat lengths for this instance. */
    private final int gritEnd;
    private final int[] passAt = new int[PASSES];
    private final int passTicks;
    private final int gleamTick;
    private final int gleamTicks;
    private final int endAt;

    private int passed;
    private float passFlash;
    private float gleamFlash;
    private Vec3[] ringPts;

    private float memoT = Float.NaN;
    private AABB memoShell;

    RockPolishFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.gritEnd = Math.max(3, beat(GRIT_END));
        this.passTicks = Math.max(4, beat(PASS_TICKS));
        for (int i = 0; i < PASSES; i++) {
            // Passes never start before the grit phase ends. At short durations several starts can
            // clamp to the same tick, and livePass then reports only the first of them.
            passAt[i] = Math.max(gritEnd, beat(PASS_AT[i]));
        }
        int lastPass = passAt[PASSES - 1] + passTicks;
        // Clamped so the gleam starts at least one tick after the last pass ends (passAt[2] +
        // passTicks), which keeps its highlight from overlapping a live grinder; the later clamp
        // wins if duration - 4 comes earlier than that.
        this.gleamTick = Math.max(lastPass + 1, Math.min(duration - 4, beat(GLEAM_TICK)));
        this.gleamTicks = Math.max(3, beat(GLEAM_TICKS));
        // Never ends before the gleam has finished, even when duration - 1 falls earlier; with
        // duration 48 this gives gleam 38..44 and end 47.
        this.endAt = Math.max(gleamTick + gleamTicks, Math.min(duration - 1, beat(END_AT)));
    }

    private int beat(int nominal) {
        // Scales a nominal tick to this instance's duration, at least 1. With duration 24,
        // GLEAM_TICK 38 maps to round(38 * 24 / 48) = 19.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k) {
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    private void frameAt(float t) {
        // Caches the shell per time value so the many shell() calls in one frame share a single
        // pose lookup; the NaN start never equals any t, so the first call always computes.
        if (t == memoT && memoShell != null) {
            return;
        }
        memoT = t;
        AABB posed = posedUserBox();
        // Falls back to the plain body box when no posed box is available.
        memoShell = posed != null ? posed : body();
    }

    private AABB shell() {
        if (memoShell == null) {
            // Lazily fills the cache with the tick age when a shape helper runs before any frameAt
            // call.
            frameAt(age);
        }
        return memoShell;
    }

    private double reach() {
        AABB b = shell();
        // Largest extent of the shell with a floor of 0.1, so widths and radii scaled by it never
        // collapse to zero.
        return Math.max(0.1, Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize())));
    }

    /// Shell radius at height fraction u: narrower at the ends, widest in the middle.
    private double flank(double u) {
        AABB b = shell();
        double wide = Math.max(b.getXsize(), b.getZsize()) * 0.5;
        // The sine peaks at mid-height, so the radius runs from 0.58 of the half width at the ends
        // to the full half width in the middle before PROUD pushes it outward.
        double half = wide * (1.0 - TAPER + TAPER * Math.sin(Math.PI * clamp01((float) u)));
        return Math.max(0.1, half * PROUD);
    }

    private Vec3 axisAt(double u) {
        AABB b = shell();
        return new Vec3(b.getCenter().x, b.minY + b.getYsize() * clamp01((float) u), b.getCenter().z);
    }

    private double hoopU(int i) {
        // Spreads HOOPS heights evenly from SHELL_LOW to SHELL_HIGH; with 7 hoops the step is 0.89
        // / 6 ≈ 0.148.
        return SHELL_LOW + (SHELL_HIGH - SHELL_LOW) * i / (double) (HOOPS - 1);
    }

    /** Index of the pass carrying the grinder at time t, or -1. */
    private int livePass(float t) {
        for (int i = 0; i < PASSES; i++) {
            // Each pass window is half-open, so on the tick a pass ends it is no longer live; that
            // is the tick on which onTick sets passed.
            if (t >= passAt[i] && t < passAt[i] + passTicks) {
                return i;
            }
        }
        return -1;
    }

    /** Height fraction of the live grinder, or -1 between passes. */
    private double bandU(float t) {
        int i = livePass(t);
        if (i < 0) {
            return -1;
        }
        // The grinder climbs from SHELL_LOW to SHELL_HIGH with eased speed, slow at both ends.
        float k = ease((t - passAt[i]) / passTicks);
        return SHELL_LOW + (SHELL_HIGH - SHELL_LOW) * k;
    }

    /** Gloss 0..1 at height u and time t: the live pass's level below the grinder,
     *  otherwise the level of the passes already finished. */
    private float gloss(double u, float t) {
        int i = livePass(t);
        if (i >= 0 && u <= bandU(t)) {
            // Below the live grinder the gloss already shows this pass's level (for example 2/3
            // during the second pass), while above it the level of the finished passes stays.
            return (i + 1) / (float) PASSES;  // this pass has reached u
        }
        return passed / (float) PASSES;
    }

    /** Gleam bead progress 0..1, or -1 outside the gleam. */
    private float beadK(float t) {
        if (t < gleamTick) {
            return -1;
        }
        float k = (t - gleamTick) / gleamTicks;
        // Returns -1 after one gleam length, so the bead draws only while k runs from 0 to 1.
        return k > 1f ? -1 : k;
    }

    /** Azimuth from the body's centre towards the camera, radians. */
    private double viewAngle(Vec3 cam) {
        AABB b = shell();
        return Math.atan2(cam.z - b.getCenter().z, cam.x - b.getCenter().x);
    }

    @Override
    protected void onTick() {
        frameAt(age);
        double span = reach();

        // One-time cue on the first tick; the sway lasts about a quarter of the whole working
        // span, from age 1 to the end of the last pass, and never less than 3.
        if (age == 1) {
            int work = passAt[PASSES - 1] + passTicks - 1;
            swaySelf(4, Math.max(3f, work / 4.25f));
            sound(center(), SoundEvents.GRAVEL_STEP, 0.6f, 0.8f);
            sound(center(), SoundEvents.STONE_HIT, 0.45f, 0.7f);
        }

        // ── The rough stone falling off ──
        if (age <= gritEnd) {
            for (int k = 0; k < 3; k++) {
                puff(onBody(), jitter(0.01).add(0, 0.018, 0), 18 + rnd.nextInt(8), 0.10f * scale,
                        0.006f, DUST, 0.30f, 0.0025f, 0.94f);
            }
            if (age % 3 == 0) {
                sound(center(), SoundEvents.SAND_STEP, 0.3f, 0.9f + age * 0.03f);
            }
        }
        for (int i = 0; i < PASSES; i++) {
            if (age == passAt[i]) {
                if (i == 1) {
                    // The second pass starts with a stone crunch instead of the grindstone.
                    sound(center(), SoundEvents.STONE_BREAK, 0.55f, 0.9f);
                    sound(center(), SoundEvents.TUFF_BREAK, 0.45f, 1.1f);
                } else {
                    sound(center(), SoundEvents.GRINDSTONE_USE, 0.65f, 1.0f + i * 0.12f);
                }
            }
            // Fires one tick after the pass window closes, so passed rises only once the grinder
            // is gone and the gloss never steps down.
            if (age == passAt[i] + passTicks) {
                passed = i + 1;
                passFlash = 1.0f;
                // Plays at the top of the shell, where the grinder ends its pass.
                sound(axisAt(1.0), SoundEvents.CALCITE_HIT, 0.4f, 1.3f + i * 0.25f);
                sound(axisAt(1.0), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.1f + i * 0.3f);
            }
        }

        // ── The lapping strokes ──
        double u = bandU(age);
        if (u >= 0) {
            Vec3 at = axisAt(u);
            double r = flank(u);
            // Grit lifts off as the stone is worked.
            for (int k = 0; k < 4; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(at.add(out.scale(r)),
                        out.scale(0.06 + rnd.nextDouble() * 0.06).add(0, 0.05 + rnd.nextDouble() * 0.05, 0),
                        22 + rnd.nextInt(12), 0.035f * scale, rnd.nextBoolean() ? GRIT : DUST_PALE,
                        DUST, 0.012f, 0.95f);
            }
            if (age % 2 == 0) {
                puff(at.add(jitter(r * 0.6)), new Vec3(0, 0.02, 0).add(jitter(0.012)),
                        12 + rnd.nextInt(6), 0.08f * scale, 0.008f, DUST, 0.26f, 0.0025f, 0.94f);
            }
            if (age % 3 == 0) {
                sound(at, SoundEvents.GRAVEL_STEP, 0.25f, 1.3f + rnd.nextFloat() * 0.3f);
            }
        }

        // ── The gleam lands ──
        if (age == gleamTick) {
            gleamFlash = 1.0f;
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.4f);
            sound(center(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 1.8f);
            sound(axisAt(1.0), SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.55f, 1.5f);
            traumaNear(0.05f, 16.0);
            for (int k = 0; k < 14; k++) {
                double hu = SHELL_LOW + rnd.nextDouble() * (SHELL_HIGH - SHELL_LOW);
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(axisAt(hu).add(out.scale(flank(hu))),
                        out.scale(0.03 + rnd.nextDouble() * 0.03).add(0, 0.02, 0),
                        12 + rnd.nextInt(8), 0.04f * scale, WHITE, GLINT, 0f, 0.93f);
            }
            // The reveal ring springs around the caster.
            Vec3 g = casterGround();
            // The ring radius follows the body size measured on the gleam tick and is fixed from
            // then on.
            double r = span * 0.75;
            // One extra point repeats the first angle so the ribbon closes the loop.
            Vec3[] pts = new Vec3[GROUND_SEGS + 1];
            for (int i = 0; i <= GROUND_SEGS; i++) {
                double a = 2.0 * Math.PI / GROUND_SEGS * i;
                pts[i] = groundAt(g.x + Math.cos(a) * r, g.z + Math.sin(a) * r)
                        .add(0, GROUND_LIFT, 0);
            }
            ringPts = pts;
        }

        // Flashes decay every tick, so a flash set to 1 falls below 0.03 after about 18 ticks for
        // passFlash and about 24 ticks for gleamFlash.
        passFlash *= 0.82f;
        gleamFlash *= 0.86f;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        double view = viewAngle(cam);

        // Highlights: each hoop with gloss draws two mirrored arcs facing the
        // camera, narrowing and brightening as the gloss grows.
        for (int i = 0; i < HOOPS; i++) {
            double u = hoopU(i);
            float g = gloss(u, t);
            // Hoops with no gloss yet are skipped, so nothing shows before the first pass reaches
            // them.
            if (g <= 0.01f) {
                continue;
            }
            // The arc narrows from SPREAD_ROUGH at zero gloss to SPREAD_MIRROR at full gloss, so
            // polished hoops show a tighter highlight.
            double spread = SPREAD_ROUGH + (SPREAD_MIRROR - SPREAD_ROUGH) * g;
            // Hoops near the ends of the shell are dimmed down to half strength.
            float body = (float) Math.sin(Math.PI * u);
            float alpha = (0.08f + 0.55f * g + 0.25f * gleamFlash + 0.15f * passFlash)
                    * (0.5f + 0.5f * body) * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            float w = (float) (reach() * (0.020 + 0.030 * g)) * (1f + 0.5f * gleamFlash);
            Vec3 c = axisAt(u);
            double r = flank(u);
            int color = FxGeometry.lerpColor(DUST_PALE, GLINT, g);
            for (int half = -1; half <= 1; half += 2) {
                Vec3[] pts = new Vec3[ARC_STEPS + 1];
                for (int s = 0; s <= ARC_STEPS; s++) {
                    // Each half sweeps away from the camera direction on its own side, so the two
                    // arcs meet where the hoop faces the camera.
                    double a = view + half * spread * s / ARC_STEPS;
                    pts[s] = c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, 0.004f, WHITE, color, alpha, 0);
            }
        }

        // A ring marks the live grinder's band.
        drawBandRim(buffer, cam, t);

        // The gleam bead comes around and bursts.
        drawBead(buffer, cam, camLeft, camUp, t);
        if (gleamFlash > 0.03f) {
            // The star burst sits on the second-highest hoop, on the side facing the camera.
            double u = hoopU(HOOPS - 2);
            Vec3 at = axisAt(u).add(Math.cos(view) * flank(u), 0, Math.sin(view) * flank(u));
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                    (float) (reach() * 0.35) * gleamFlash, (float) (reach() * 0.07), 4,
                    WHITE, GLINT, 0.40f * gleamFlash * fade, t * 0.1f);
        }
    }

    private void drawBandRim(VertexConsumer buffer, Vec3 cam, float t) {
        double u = bandU(t);
        if (u < 0) {
            return;
        }
        Vec3 at = axisAt(u);
        float r = (float) (flank(u) * 1.02);
        FxGeometry.ringDir(buffer, cam, at.x, at.y + reach() * 0.015, at.z, UP,
                r, 0.030f * scale, GRIT, 0.55f * fade, RING_SEGS);
    }

    private void drawBead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = beadK(t);
        if (k < 0) {
            return;
        }
        Vec3[] pts = new Vec3[BEAD_TRAIL + 1];
        for (int s = 0; s <= BEAD_TRAIL; s++) {
            // Trail points lag the head by 0.045 of progress each and are held at the bottom of
            // the shell until the head has climbed far enough.
            double kk = Math.max(0, k - 0.045 * s);
            double u = SHELL_LOW + (SHELL_HIGH - SHELL_LOW) * kk;
            // BEAD_TURNS full turns over the climb, so the bead spirals twice around the shell.
            double a = kk * Math.PI * 2 * BEAD_TURNS;
            pts[s] = axisAt(u).add(Math.cos(a) * flank(u) * 1.03, 0, Math.sin(a) * flank(u) * 1.03);
        }
        float w = (float) (reach() * 0.045);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, 0.004f, WHITE, GLINT, 0.95f * fade, 0);
        FxGeometry.spark(buffer, cam, camLeft, camUp, pts[0].x, pts[0].y, pts[0].z,
                w * 1.6f, WHITE, GLINT, 0.90f * fade);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        frameAt(t);
        // During a pass a slate band darkens the stone under the grinder.
        double u = bandU(t);
        if (u >= 0) {
            Vec3 at = axisAt(u);
            float r = (float) (flank(u) * 1.03);
            float thick = (float) (reach() * 0.055);
            FxGeometry.ringDir(fog, cam, at.x, at.y, at.z, UP, r, thick, SLATE_DARK, 0.85f * fade, RING_SEGS);
            // A thinner, lighter band is placed just below the dark one so the darkened edge looks
            // softer.
            FxGeometry.ringDir(fog, cam, at.x, at.y - thick * 0.9, at.z, UP, r * 0.99f, thick * 0.6f,
                    SLATE, 0.55f * fade, RING_SEGS);
        }
        // After the gleam the ground ring fades in.
        if (ringPts != null && t >= gleamTick) {
            // The fade-in spans from the gleam to the end; the Math.max keeps the divisor at least
            // 1.
            float in = ease((t - gleamTick) / Math.max(1, endAt - gleamTick));
            float alpha = 0.42f * in * fade;
            if (alpha > 0.02f) {
                float w = (float) (reach() * 0.10);
                FxGeometry.ribbon(fog, cam, camLeft, camUp, ringPts, w, w, DUST, SLATE, alpha, alpha);
            }
        }
    }
}
