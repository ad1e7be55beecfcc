/*
 * Plays a timed self-buff effect: a spinning crescent moon opens above the user, a cold dome forms
 * around the feet, a light shaft drops onto the body, and five dark wounds on the body are
 * stitched shut one after another before everything fades. The constructor rescales a nominal
 * 50-tick script to the real duration. onTick advances shared state (cold level, one-shot flags,
 * per-seam suture glow) and spawns sounds and motes. renderCore and renderDark then read that
 * state, plus a partial tick time t, to build geometry each frame. Most phase helpers take t so
 * drawing stays smooth between ticks.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class MoonlightFx extends AbstractSelfFx {

    private static final int COLD = 0xFFBFD9FF;
    private static final int SILVER = 0xFFEAF2FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int VIOLET = 0xFFB49CE8;
    private static final int DUSK = 0xFF6E8CC4;
    private static final int SEAM_DARK = 0xFF2A1A22;
    private static final int SEAM_LIP = 0xFF4A3038;

    /**
     * Beat marks on a 50-tick script; beat() scales them to the real duration and the constructor
     * enforces minimum gaps between them.
     */
    private static final int NOMINAL_TICKS = 50;
    private static final int OPEN_START = 1;
    private static final int OPEN_END = 16;
    private static final int SHAFT_START = 16;
    private static final int SHAFT_FALL = 5;
    private static final int MEND_START = 34;
    private static final int MEND_END = 44;
    private static final int CLOSE_START = 44;
    private static final int MOVE_END = 50;

    /**
     * Offset of the shading disc as a fraction of moon radius; the lit crescent's widest part
     * equals this offset, so 0.1 gives a sliver and 0.8 a broad crescent.
     */
    private static final float PHASE_THIN = 0.1f;
    private static final float PHASE_FAT = 0.8f;
    private static final int MOON_SEGS = 24;
    private static final double MOON_SPIN = 0.018;
    private static final double MOON_LIFT = 3.4;
    private static final double MOON_RADIUS = 1.55;
    private static final double MOON_SLAB = 0.16;

    private static final int DOME_SIDES = 18;
    private static final double DOME_SPAN = 5.4;
    private static final double DOME_INNER = 0.55;

    private static final int RIM_SEGS = 26;

    private static final int SHAFT_SIDES = 12;
    private static final int THREADS = 10;

    private static final int FRONT_TINES = 14;

    private static final int SEAMS = 5;
    private static final int SEAM_KNOTS = 5;
    private static final int SEAM_GAP = 2;
    private static final int SUTURE_LIFE = 8;
    private static final double STITCH_LEN = 0.16;

    private static final float GLINT_R = 0.24f;
    private static final float GLINT_A = 0.28f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * One wound on the body: where it sits (yaw, height fraction, vertical span), its sideways
     * wobble at each knot, the tick it closes, and a suture glow that decays after sealing.
     */
    private static final class Seam {
        double yaw;
        double heightF;
        double span;
        final double[] wander = new double[SEAM_KNOTS];
        int closeAt;
        float suture;
        boolean sealed;
    }

    private final Seam[] seams = new Seam[SEAMS];

    private final int openStart;
    private final int openEnd;
    private final int shaftStart;
    private final int mendStart;
    private final int mendEnd;
    private final int closeStart;
    private final int moveEnd;

    /**
     * Glow strength of the cold dome, ramped in onTick and kept in 0..1.
     */
    private float cold;
    /**
     * One-shot flags so the open, shaft-drop and wane events fire once each even though their
     * tests use >=.
     */
    private boolean opened;
    private boolean dropped;
    private boolean waned;

    /**
     * Beats are derived in order, each floored against the previous one. Example with duration 50:
     * openStart 1, openEnd 16, shaftStart 16, mendStart 34, and mendEnd = max(34+5*2+2, 44) = 46.
     * That pushes closeStart to 46 and moveEnd to max(46+5, 50) = 51, past the nominal end.
     */
    MoonlightFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.openStart = beat(OPEN_START);
        this.openEnd = Math.max(openStart + 6, beat(OPEN_END));
        this.shaftStart = Math.max(openEnd, beat(SHAFT_START));
        this.mendStart = Math.max(shaftStart + SHAFT_FALL + 4, beat(MEND_START));
        this.mendEnd = Math.max(mendStart + SEAMS * SEAM_GAP + 2, beat(MEND_END));
        this.closeStart = Math.max(mendEnd, beat(CLOSE_START));
        this.moveEnd = Math.max(closeStart + 5, Math.min(duration, beat(MOVE_END)));
        for (int i = 0; i < SEAMS; i++) {
            Seam s = new Seam();
            // Seams are spread evenly around the body, starting 0.45 rad off axis, and step down
            // from 0.88 to 0.24 of body height.
            s.yaw = i * (Math.PI * 2 / SEAMS) + 0.45;
            s.heightF = 0.88 - i * 0.16;
            s.span = 0.16 + rnd.nextDouble() * 0.10;
            for (int k = 0; k < SEAM_KNOTS; k++) {
                // Wander is kept within ±0.45. The first and last knots are zeroed so each wound
                // starts and ends on its centre line.
                s.wander[k] = (rnd.nextDouble() - 0.5) * 0.9;
            }
            s.wander[0] = 0;
            s.wander[SEAM_KNOTS - 1] = 0;
            // Seams close two ticks apart starting at mendStart. The last one closes at
            // mendStart+8, which the mendEnd floor keeps inside the mend window.
            s.closeAt = mendStart + i * SEAM_GAP;
            seams[i] = s;
        }
    }

    /**
     * Scales a nominal tick by duration/50 and rounds, never below 1; e.g. duration 100 turns 16
     * into 32, and duration 20 turns 1 into max(1, round(0.4)) = 1.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    /**
     * Smoothstep: maps 0..1 to 0..1 with zero slope at both ends, so every phase transition starts
     * and stops gently.
     */
    private static float ease(float k) {
        return k * k * (3 - 2 * k);
    }

    /**
     * The moon floats above the feet by 3.4 body heights plus 1.2 times the size, so it clears
     * tall users.
     */
    private Vec3 moonCenter() {
        Vec3 f = feet();
        return new Vec3(f.x, f.y + height() * MOON_LIFT + size() * 1.2, f.z);
    }

    private float moonRadius() {
        return (float) (size() * MOON_RADIUS);
    }

    /**
     * The crescent widens from thin to fat over the opening, holds, then narrows back between
     * closeStart and moveEnd.
     */
    private float phaseOff(float t) {
        if (t <= openStart) {
            return PHASE_THIN;
        }
        if (t < openEnd) {
            float p = ease(clamp01((t - openStart) / (openEnd - openStart)));
            return PHASE_THIN - (PHASE_THIN - PHASE_FAT) * p;
        }
        if (t < closeStart) {
            return PHASE_FAT;
        }
        float p = ease(clamp01((t - closeStart) / (moveEnd - closeStart)));
        return PHASE_FAT + (PHASE_THIN - PHASE_FAT) * p;
    }

    /**
     * Fades in over the 3 ticks after openStart and out over the close, with at least 2 ticks so
     * the divisor is never zero.
     */
    private float moonAlpha(float t) {
        float in = clamp01((t - openStart) / 3f);
        float out = 1f - clamp01((t - closeStart) / (float) Math.max(2, moveEnd - closeStart));
        return in * out * fade;
    }

    /** Point just below the moon's centre, where the shaft hangs from. */
    private Vec3 moonBelly() {
        return moonCenter().subtract(0, size() * MOON_SLAB, 0);
    }

    /** 0 before the shaft falls, 1 when fully dropped, easing back to 0 after close starts. */
    private float shaftDrop(float t) {
        if (t < shaftStart) {
            return 0;
        }
        if (t >= closeStart) {
            return 1f - ease(clamp01((t - closeStart) / (float) Math.max(2, moveEnd - closeStart)));
        }
        return ease(clamp01((t - shaftStart) / (float) SHAFT_FALL));
    }

    /** Height of the mending front, sweeping from the body's top down to its feet. */
    private double frontY(float t) {
        // Sweeps linearly from the top of the body to top minus height across the mend window; the
        // Math.max guards a zero-length window.
        float k = clamp01((t - mendStart) / (float) Math.max(1, mendEnd - mendStart));
        return body().maxY - k * height();
    }

    @Override
    protected void onTick() {
        // Rises 0.09 per tick while between open and close and falls 0.14 otherwise, so it takes
        // about 8 ticks to fill and about 7 to drain.
        cold = Math.min(1f, cold + (age >= openStart && age < closeStart ? 0.09f : -0.14f));
        if (cold < 0) {
            cold = 0;
        }

        // On the opening tick the dome jumps to at least 0.35 so it is visible at once rather than
        // ramping from zero.
        if (age == openStart) {
            opened = true;
            cold = Math.max(cold, 0.35f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 0.88f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.4f, 1.7f);
            traumaNear(0.05f, 22);
        }

        // While the moon opens, rising plinks play every 4 ticks, each 0.04 higher per tick of
        // progress. Two silver motes also drift down from a ring under the moon.
        if (age > openStart && age < openEnd) {
            gatherSelf(0.45f);
            if (age % 4 == 0) {
                sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.12f,
                        1.3f + (age - openStart) * 0.04f);
            }
            Vec3 belly = moonBelly();
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = moonRadius() * (0.5 + rnd.nextDouble() * 0.6);
                mote(belly.add(Math.cos(a) * r, -rnd.nextDouble() * 0.4, Math.sin(a) * r),
                        new Vec3(0, -0.012 - rnd.nextDouble() * 0.01, 0),
                        22 + rnd.nextInt(10), 0.045f * scale, SILVER, COLD, 0.0004f, 0.99f);
            }
        }

        // Channel time covers the whole shaft-to-close span but never less than 10.
        if (age >= shaftStart && !dropped) {
            dropped = true;
            channelSelf(Math.max(10f, closeStart - shaftStart));
            sound(center(), SoundEvents.BEACON_ACTIVATE, 0.6f, 1.25f);
            sound(head(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.55f);
        }

        // Motes are spawned within the fully dropped shaft radius and fall faster than the opening
        // motes.
        if (age >= shaftStart && age < closeStart) {
            Vec3 top = moonBelly();
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double r = shaftRadius(1) * (0.15 + rnd.nextDouble() * 0.85);
                mote(new Vec3(top.x + Math.cos(a) * r, top.y - rnd.nextDouble() * 0.6,
                                top.z + Math.sin(a) * r),
                        new Vec3(0, -0.055 - rnd.nextDouble() * 0.045, 0),
                        26 + rnd.nextInt(12), 0.05f * scale,
                        rnd.nextBoolean() ? WHITE : SILVER, COLD,
                        0.0012f, 0.985f);
            }
            if (age % 5 == 0) {
                sound(head(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.1f, 1.8f + rnd.nextFloat() * 0.18f);
            }
        }

        // The window runs 2 ticks past mendEnd so the front can finish fading. Each seam seals
        // once when the age reaches its closeAt, with its chime pitched 0.13 higher per seam
        // index.
        if (age >= mendStart && age <= mendEnd + 2) {
            braceSelf(0.28f);
            for (int i = 0; i < SEAMS; i++) {
                Seam s = seams[i];
                if (!s.sealed && age >= s.closeAt) {
                    s.sealed = true;
                    s.suture = 1f;
                    Vec3 at = seamAt(s, 0.5);
                    sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.26f, 1.15f + i * 0.13f);
                    Vec3 out = seamOut(s);
                    for (int k = 0; k < 5; k++) {
                        mote(at.add(jitter(0.10)),
                                out.scale(0.03 + rnd.nextDouble() * 0.04).add(0, 0.02, 0),
                                12 + rnd.nextInt(6), 0.04f * scale, WHITE, SILVER, 0.0015f, 0.94f);
                    }
                }
            }
        }
        // Decay runs every tick, including the sealing tick, so a new suture starts at 0.875 and
        // reaches 0 after 8 ticks.
        for (Seam s : seams) {
            s.suture = Math.max(0, s.suture - 0.125f);
        }

        if (age >= closeStart && !waned) {
            waned = true;
            sound(center(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4f, 1.3f);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.3f, 2.0f);
        }
    }

        /**
         * Unit horizontal direction pointing out of the body at the seam's yaw.
         */
        private Vec3 seamOut(Seam s) {
        return new Vec3(Math.cos(s.yaw), 0, Math.sin(s.yaw));
    }

    /**
     * Maps k in 0..1 along a seam to a world point just outside the body's side. Height is centred
     * on heightF and spans span of body height; e.g. heightF 0.88 and span 0.2 run from 0.78 at
     * k=0 to 0.98 at k=1. Sideways it is shifted by the interpolated wander.
     */
    private Vec3 seamAt(Seam s, double k) {
        Vec3 c = center();
        Vec3 out = seamOut(s);
        Vec3 side = new Vec3(-out.z, 0, out.x);
        // Radius is half the body width (at least 0.35) pushed out 6% so the wound sits on the
        // surface rather than inside it.
        double r = Math.max(0.35, body().getXsize() * 0.5) * 1.06;
        double y = body().minY + height() * (s.heightF + (k - 0.5) * s.span);
        double lane = knot(s, k) * Math.max(0.18, body().getXsize() * 0.22);
        return new Vec3(c.x + out.x * r + side.x * lane, y, c.z + out.z * r + side.z * lane);
    }

        /**
         * Piecewise-linear lookup over the wander knots. For example k=0.6 gives f=2.4, which
         * blends knots 2 and 3 at 40%, and k=1 returns the last knot directly.
         */
        private double knot(Seam s, double k) {
        double f = k * (SEAM_KNOTS - 1);
        int i = (int) Math.floor(f);
        if (i >= SEAM_KNOTS - 1) {
            return s.wander[SEAM_KNOTS - 1];
        }
        double frac = f - i;
        return s.wander[i] + (s.wander[i + 1] - s.wander[i]) * frac;
    }

    /** 0 = mouth shut, 1 = gaped wide open. */
    private float seamOpen(Seam s, float t) {
        if (t < mendStart) {
            return 1;
        }
        // Stays fully open until this seam's closeAt, because negative progress clamps to 0, then
        // eases shut over 3 ticks.
        float k = clamp01((t - s.closeAt) / 3f);
        return 1f - ease(k);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawMoon(buffer, cam, camLeft, camUp, t);
        drawCold(buffer, cam, t);
        drawShaft(buffer, cam, camLeft, camUp, t);
        drawFront(buffer, cam, t);
        drawSutures(buffer, cam, camLeft, camUp, t);
    }

    /** Ring of tines sweeping down the body while the seams mend. */
    private void drawFront(VertexConsumer buffer, Vec3 cam, float t) {
        // Drawn over the same window as the mend logic in onTick; alpha drops to zero over the 2
        // ticks after mendEnd.
        if (t < mendStart || t > mendEnd + 2) {
            return;
        }
        float a = (1f - clamp01((t - mendEnd) / 2f)) * fade;
        if (a <= 0.02f) {
            return;
        }
        double y = frontY(t);
        double r = Math.max(0.35, body().getXsize() * 0.5) * 1.10;
        Vec3 c = center();
        double tine = Math.max(0.12, height() * 0.10);
        for (int i = 0; i < FRONT_TINES; i++) {
            // The ring turns 0.05 rad per tick, and each tine is a shard hanging downward from the
            // front height.
            double ang = (Math.PI * 2 / FRONT_TINES) * i + t * 0.05;
            Vec3 at = new Vec3(c.x + Math.cos(ang) * r, y, c.z + Math.sin(ang) * r);
            FxGeometry.shard(buffer, cam, at, at.subtract(0, tine, 0),
                    (float) (size() * 0.03), SILVER, WHITE, 0.7f * a);
        }
    }

    private void drawMoon(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float a = moonAlpha(t);
        if (!opened || a <= 0.02f) {
            return;
        }
        Vec3 c = moonCenter();
        float r = moonRadius();
        float h = (float) (size() * MOON_SLAB);
        double spin = t * MOON_SPIN;
        // The shading disc is pushed off centre by the phase offset and rotated with spin, so the
        // lit crescent turns as it grows.
        double off = phaseOff(t) * r;
        Vec3 shade = c.add(Math.cos(spin) * off, 0, Math.sin(spin) * off);

        Vec3[] outer = new Vec3[MOON_SEGS + 1];
        Vec3[] inner = new Vec3[MOON_SEGS + 1];
        boolean[] lit = new boolean[MOON_SEGS + 1];
        for (int i = 0; i <= MOON_SEGS; i++) {
            double ang = (Math.PI * 2 / MOON_SEGS) * i;
            Vec3 p = c.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            outer[i] = p;
            Vec3 d = p.subtract(shade);
            double len = d.length();
            // A rim point is lit when it lies outside the shading disc of the same radius.
            lit[i] = len > r;
            // The inner edge projects the rim point onto the shading disc's edge; the length check
            // only guards the division.
            inner[i] = len < 1.0e-6 ? p : shade.add(d.scale(r / len));
        }

        // Segments are skipped unless both ends are lit, so the slab covers only the crescent.
        // Each lit segment gets top, bottom, outer and inner faces plus glowing edges.
        for (int i = 0; i < MOON_SEGS; i++) {
            if (!lit[i] || !lit[i + 1]) {
                continue;
            }
            Vec3 o0 = outer[i];
            Vec3 o1 = outer[i + 1];
            Vec3 n0 = inner[i];
            Vec3 n1 = inner[i + 1];
            FxGeometry.quadFace(buffer, cam, o0.x, o0.y + h, o0.z, o1.x, o1.y + h, o1.z,
                    n1.x, n1.y + h, n1.z, n0.x, n0.y + h, n0.z, SILVER, 0.55f * a);
            FxGeometry.quadFace(buffer, cam, o0.x, o0.y - h, o0.z, o1.x, o1.y - h, o1.z,
                    n1.x, n1.y - h, n1.z, n0.x, n0.y - h, n0.z, COLD, 0.85f * a);
            FxGeometry.quadFace(buffer, cam, o0.x, o0.y + h, o0.z, o1.x, o1.y + h, o1.z,
                    o1.x, o1.y - h, o1.z, o0.x, o0.y - h, o0.z, WHITE, 0.7f * a);
            FxGeometry.quadFace(buffer, cam, n0.x, n0.y + h, n0.z, n1.x, n1.y + h, n1.z,
                    n1.x, n1.y - h, n1.z, n0.x, n0.y - h, n0.z, VIOLET, 0.6f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, o0, o1, r * 0.075f, WHITE, 0.85f * a);
            FxGeometry.segment(buffer, cam, camLeft, camUp, n0, n1, r * 0.045f, VIOLET, 0.55f * a);
        }
    }

    private void drawCold(VertexConsumer buffer, Vec3 cam, float t) {
        float a = cold * fade;
        if (a <= 0.02f) {
            return;
        }
        Vec3 f = feet();
        float r = (float) (size() * DOME_SPAN);
        FxGeometry.sphereBand(buffer, cam, f, UP, r, 0.06f, 1.45f, 2, DOME_SIDES,
                DUSK, COLD, 0.18f * a, 0.30f * a);
        FxGeometry.ringArc(buffer, cam, f.x, f.y + 0.03, f.z, r, (float) (size() * 0.45),
                0, Math.PI * 2, COLD, 0.45f * a, RIM_SEGS);
        FxGeometry.ringArc(buffer, cam, f.x, f.y + 0.03, f.z, (float) (r * 0.55),
                (float) (size() * 0.3), 0, Math.PI * 2, SILVER, 0.25f * a, RIM_SEGS);
    }

    private float shaftRadius(float drop) {
        return (float) (size() * (0.30 + 0.25 * drop));
    }

    /** The moonlight shaft and its falling threads, drawn only while dropped. */
    private void drawShaft(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float drop = shaftDrop(t);
        if (drop <= 0.02f) {
            return;
        }
        float a = drop * fade;
        Vec3 top = moonBelly();
        // The bottom slides from the moon toward the feet as drop rises, so the shaft appears to
        // fall and later retract upward.
        Vec3 land = feet().add(0, 0.05, 0);
        Vec3 bottom = top.lerp(land, drop);
        float rTop = shaftRadius(drop);
        float rBot = rTop * 0.78f;
        FxGeometry.cylinder(buffer, cam, top, bottom, rTop * 1.85f, rBot * 1.55f, SHAFT_SIDES,
                COLD, DUSK, 0.10f * a, 0.05f * a);
        FxGeometry.cylinder(buffer, cam, top, bottom, rTop, rBot, SHAFT_SIDES,
                SILVER, WHITE, 0.26f * a, 0.16f * a);
        double span = top.y - bottom.y;
        // Threads are skipped while the shaft is shorter than 0.2, when the streaks would be too
        // short to read.
        if (span < 0.2) {
            return;
        }
        for (int i = 0; i < THREADS; i++) {
            double lane = (Math.PI * 2 / THREADS) * i + i * 0.37;
            // (i*7)%5 cycles through 0..4, spreading thread radii between 0.25 and 0.89 of the top
            // radius; e.g. i=1 gives 2, so 0.57.
            double rad = rTop * (0.25 + ((i * 7) % 5) * 0.16);
            // Each thread loops top to bottom about every 18 ticks, staggered by a tenth of a
            // cycle, and dims by up to 40% as it descends.
            double phase = (t * 0.055 + i / (double) THREADS) % 1.0;
            double yHead = top.y - phase * span;
            // The tail trails 22% of the span above the head but is capped at the moon so it never
            // pokes above the shaft.
            double yTail = Math.min(top.y, yHead + span * 0.22);
            Vec3 head = new Vec3(top.x + Math.cos(lane) * rad, yHead, top.z + Math.sin(lane) * rad);
            Vec3 tail = new Vec3(top.x + Math.cos(lane) * rad, yTail, top.z + Math.sin(lane) * rad);
            if (head.y < bottom.y) {
                continue;
            }
            FxGeometry.segment(buffer, cam, camLeft, camUp, tail, head,
                    (float) (size() * 0.035), WHITE, 0.55f * a * (float) (1 - phase * 0.4));
        }
    }

    private void drawSutures(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Seam s : seams) {
            if (s.suture <= 0.04f) {
                continue;
            }
            float a = s.suture * fade;
            Vec3 prev = seamAt(s, 0);
            for (int k = 1; k <= SEAM_KNOTS - 1; k++) {
                Vec3 next = seamAt(s, k / (double) (SEAM_KNOTS - 1));
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                        (float) (size() * 0.03), WHITE, 0.9f * a);
                prev = next;
            }
            Vec3 out = seamOut(s);
            Vec3 side = new Vec3(-out.z, 0, out.x);
            // Cross-stitches shrink to 60% length as the suture glow fades.
            float tie = (float) (size() * STITCH_LEN * (0.6f + 0.4f * s.suture));
            for (int k = 1; k < SEAM_KNOTS - 1; k++) {
                Vec3 on = seamAt(s, k / (double) (SEAM_KNOTS - 1)).add(out.scale(0.02));
                // Stitches alternate left and right and tilt upward, giving a laced look across
                // the three inner knots.
                Vec3 lean = side.scale(k % 2 == 0 ? 1 : -1).add(0, 0.55, 0).normalize();
                FxGeometry.shard(buffer, cam, on.subtract(lean.scale(tie * 0.5)),
                        on.add(lean.scale(tie * 0.5)), (float) (size() * 0.026), SILVER, WHITE, 0.95f * a);
            }
            Vec3 mid = seamAt(s, 0.5);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, mid.x, mid.y, mid.z,
                    GLINT_R * s.suture, GLINT_R * 0.30f, 4, SILVER, WHITE, GLINT_A * a, t * 0.09f);
        }
    }

    /** The gaping mouths, drawn into the fog pass so the hole is dark. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Seam s : seams) {
            float open = seamOpen(s, t) * fade;
            if (open <= 0.03f) {
                continue;
            }
            Vec3 out = seamOut(s);
            Vec3 side = new Vec3(-out.z, 0, out.x);
            // Lip width scales with how open the seam is, so the mouth narrows to nothing as it
            // eases shut.
            double lip = Math.max(0.05, body().getXsize() * 0.075) * open;
            // Two edge lines are drawn, one on each side of the centre line, with a dark shade on
            // one side and a lighter lip on the other. They are nudged slightly outward so they
            // sit on top of the surface.
            for (int e = -1; e <= 1; e += 2) {
                Vec3 prev = seamAt(s, 0);
                for (int k = 1; k <= SEAM_KNOTS - 1; k++) {
                    Vec3 next = seamAt(s, k / (double) (SEAM_KNOTS - 1));
                    Vec3 a = prev.add(side.scale(e * lip)).add(out.scale(0.01));
                    Vec3 b = next.add(side.scale(e * lip)).add(out.scale(0.01));
                    FxGeometry.segment(fog, cam, camLeft, camUp, a, b, (float) (size() * 0.055),
                            e < 0 ? SEAM_DARK : SEAM_LIP, 0.85f * open);
                    prev = next;
                }
            }
            Vec3 a0 = seamAt(s, 0);
            Vec3 a1 = seamAt(s, 1);
            // A flat quad spans between the two lips from end to end, filling the mouth's interior
            // with the dark colour.
            FxGeometry.quadFace(fog, cam, a0.x - side.x * lip, a0.y, a0.z - side.z * lip,
                    a1.x - side.x * lip, a1.y, a1.z - side.z * lip,
                    a1.x + side.x * lip, a1.y, a1.z + side.z * lip,
                    a0.x + side.x * lip, a0.y, a0.z + side.z * lip,
                    SEAM_DARK, 0.7f * open);
        }
    }
}
