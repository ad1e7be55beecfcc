package com.telvivel.mod.emote.fx.social;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.emote.api.EmoteCueContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Text-and-symbol cues: thought dots, floating Z's, countdown digits, the
 * GG sparkle, the exclamation mark, music notes, swirly eyes, the dizzy
 * orbit, the rock-paper-scissors icons and the trainer card. All of it is
 * live geometry; lettering is drawn with {@link StrokeFont}.
 */
final class GlyphCues {
    private GlyphCues() {}

    /** The cue anchor, raised to at least {@code clear} above the head top. */
    private static Vec3 overHead(EmoteCueContext ctx, float pt, double clear) {
        Vec3 a = ctx.anchor(pt);
        double top = ctx.anchor("head_top", pt).y + clear;
        // Only ever raises the anchor, never lowers it: an anchor already at or above head_top +
        // clear comes back as is.
        return a.y >= top ? a : new Vec3(a.x, top, a.z);
    }

    /** Camera-facing text plane at {@code origin}, rolled by {@code roll}
     *  radians within the screen. */
    private static StrokeFont.Surface viewPlane(Vec3 origin, Vector3f l,
            Vector3f up, double roll) {
        Vec3 sr = CueKit.screenRight(l);
        Vec3 su = CueKit.vec(up);
        // Rotates the screen-right/screen-up pair by roll inside the view plane. With roll 0 this
        // is exactly (screenRight, up); both axes keep the lengths of their inputs.
        Vec3 x = sr.scale(Math.cos(roll)).add(su.scale(Math.sin(roll)));
        Vec3 y = su.scale(Math.cos(roll)).subtract(sr.scale(Math.sin(roll)));
        return StrokeFont.plane(origin, x, y);
    }

    /** Flat filled ellipse in the x/y plane, shaded from center to rim. */
    private static void ellipse(VertexConsumer b, Vec3 cam, Vec3 c, Vec3 x, Vec3 y,
            float rx, float ry, int center, int rim, float alpha) {
        // Twelve wedges fan out from the center. Passing p1 twice to quadShaded closes each quad
        // as a triangle, center-to-rim.
        int n = 12;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2.0 * i / n;
            double a1 = Math.PI * 2.0 * (i + 1) / n;
            Vec3 p0 = c.add(x.scale(Math.cos(a0) * rx)).add(y.scale(Math.sin(a0) * ry));
            Vec3 p1 = c.add(x.scale(Math.cos(a1) * rx)).add(y.scale(Math.sin(a1) * ry));
            FxGeometry.quadShaded(b, cam, c.x, c.y, c.z, center, alpha,
                    p0.x, p0.y, p0.z, rim, alpha, p1.x, p1.y, p1.z, rim, alpha, p1.x, p1.y, p1.z, rim, alpha);
        }
    }

    /** "..." thought dots: three growing orbs pop in one after another beside
     *  the head, fade out, and the loop starts over. */
    static final class ThinkDots extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFBFD9FF;
        /**
         * One loop is 30 ticks. Dot k starts popping at 6k ticks (0, 6 and 12) and takes 4 ticks
         * to pop. The whole group fades between ticks 24 and 30 of the loop, so the next loop
         * starts empty.
         */
        private static final float PERIOD = 30f;
        ThinkDots(EmoteCueContext ctx) { super(ctx, 30, true); }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            // A finite life fades the cue out over its last 6 ticks. A life of 0 or less means it
            // runs until stopped, with no timed fade.
            if (life > 0) w *= 1f - CueKit.smooth((t - (life - 6f)) / 6f);
            Vec3 c = ctx.anchor(pt);
            Vec3 side = ctx.right(pt);
            // t is a float, so % keeps the fractional part and the loop stays smooth between
            // ticks.
            float lt = t % PERIOD;
            float loopFade = 1f - CueKit.smooth((lt - 24f) / 6f);
            for (int k = 0; k < 3; k++) {
                float pop = CueKit.backOut((lt - k * 6f) / 4f);
                // backOut of a negative input is treated as "not yet born"; dots waiting for their
                // slot are skipped.
                if (pop <= 0f) continue;
                // Each later dot sits higher, further to the side and larger, so the three read as
                // a trail leading away from the head.
                Vec3 p = c.add(0, 0.14 + 0.13 * k, 0).add(side.scale(0.12 + 0.11 * k));
                float r = (0.035f + 0.016f * k) * pop;
                float a = loopFade * w;
                // Soft halo puff behind a solid orb.
                FxGeometry.puff(b, cam, l, up, p.x, p.y, p.z, r * 2.4f, GLOW, GLOW, 0.3f * a, 12);
                FxGeometry.sphereBand(b, cam, p, CueKit.UP, r, -1.5707964f, 1.5707964f, 4, 10,
                        GLOW, CORE, 0.85f * a, 0.85f * a);
            }
        }
    }

    /** "Z" letters rising and drifting sideways from the head, one spawned
     *  every {@link #EVERY} ticks. */
    static final class ZzzFloat extends CueBase {
        private static final int CORE = 0xFFE8F1FF;
        private static final int GLOW = 0xFF9FB8FF;
        private static final int EVERY = 20;
        private static final int ZLIFE = 40;

        // Parallel lists, one entry per live Z.
        private final List<Vec3> origin = new ArrayList<>();
        private final List<Integer> born = new ArrayList<>();
        private final List<Vec3> drift = new ArrayList<>();

        ZzzFloat(EmoteCueContext ctx) { super(ctx, ZLIFE, true); }

        @Override void update(EmoteCueContext ctx, int age) {
            // Entries are appended in rising age, so the oldest is always at index 0. Pruning from
            // the front until one is young enough removes every expired Z.
            while (!born.isEmpty() && age - born.get(0) > ZLIFE) {
                born.remove(0); origin.remove(0); drift.remove(0);
            }
            // New Z's stop 12 ticks before a finite life ends. An unlimited life (0 or less) keeps
            // spawning until stopped.
            boolean spawning = !stopped() && (life <= 0 || age < life - 12);
            // With EVERY = 20 and ZLIFE = 40, at most about three Z's are alive at once.
            if (spawning && age % EVERY == 0) {
                Vec3 side = ctx.right(1f);
                origin.add(ctx.anchor(1f).add(0, 0.18, 0).add(side.scale(0.12)));
                drift.add(side.scale(0.35));
                born.add(age);
            }
        }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            for (int i = 0; i < born.size(); i++) {
                float lt = t - born.get(i);
                // lt can briefly fall outside 0..ZLIFE between a tick's update and render. The
                // check keeps the easing input inside 0..1.
                if (lt < 0 || lt > ZLIFE) continue;
                float k = lt / ZLIFE;
                float rise = CueKit.outQuad(k);
                Vec3 p = origin.get(i).add(drift.get(i).scale(rise))
                        .add(0.05 * Math.sin(lt * 0.2), rise, 0);
                // Each Z grows as it rises and rocks gently in the view plane.
                float h = 0.12f + 0.2f * k;
                // Glyph units are scaled so the 6-unit-tall letter matches h. The offsets -2g and
                // -3g center the glyph on p, assuming a 4×6 glyph box.
                float g = h / StrokeFont.HEIGHT;
                // Fades in over the first 4 ticks and out over the last 30% of the Z's life.
                float a = CueKit.clamp01(lt / 4f) * (1f - CueKit.smooth((k - 0.7f) / 0.3f)) * w;
                StrokeFont.Surface s = viewPlane(p, l, up, -0.25 + 0.1 * Math.sin(lt * 0.15));
                StrokeFont.draw(b, cam, l, up, "Z", s,
                        -2f * g, -3f * g, g, Math.max(0.02f, h * 0.14f), CORE, GLOW, a, 1f);
            }
        }
    }

    /** 3 - 2 - 1 floating over the head, one digit per third of the cue's
     *  life. Only one copy per session draws the digits. */
    static final class CountdownDigits extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFFD84A;
        private static final String[] DIGITS = {"3", "2", "1"};

        private final int session;
        private boolean draws = true;

        CountdownDigits(EmoteCueContext ctx) {
            super(ctx, 60, false);
            session = ctx.sessionId();
        }

        @Override void update(EmoteCueContext ctx, int age) {
            // Called every tick so the holder is renewed. When another cue in the same session
            // holds the key, this copy keeps ticking but draws nothing.
            draws = CueKit.SessionOnce.hold("countdown_digits", session, this);
        }

        @Override void finish(EmoteCueContext ctx) {
            // Releases the key so a later countdown in this session can take it.
            CueKit.SessionOnce.release("countdown_digits", session, this);
        }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            if (!draws) return;
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            // With life 60 each digit gets 20 ticks.
            float seg = life / 3f;
            // Clamped to 2 so a time at or past the end of life keeps showing "1" rather than
            // indexing past the array.
            int k = Math.min(2, (int) (t / seg));
            float lt = t - k * seg;
            float pop = CueKit.backOut(lt / 4f);
            // Each digit fades over the last 5 ticks of its own segment, before the next one pops
            // in.
            float out = 1f - CueKit.smooth((lt - (seg - 5f)) / 5f);
            float a = Math.min(1f, pop) * out * w;
            // Skips the draw once the digit is practically invisible.
            if (a <= 0.003f) return;
            // The optional "lift" parameter raises the digits further above the head; its default
            // is 0.
            Vec3 c = overHead(ctx, pt, 0.75).add(0, ctx.param("lift", 0f), 0);
            // backOut overshoots, so each digit pops past full size and settles.
            float height = 0.75f * pop * (0.85f + 0.15f * out);
            float g = height / StrokeFont.HEIGHT;
            StrokeFont.draw(b, cam, l, up, DIGITS[k], viewPlane(c, l, up, 0),
                    -2f * g, -3f * g, g, 0.07f * pop, CORE, GLOW, a, 1f);
            if (lt < 6f) {  // four diagonal sparkles burst out on each flip
                Vec3 sr = CueKit.screenRight(l);
                Vec3 su = CueKit.vec(up);
                for (int i = 0; i < 4; i++) {
                    // Angles at 45°, 135°, 225° and 315° put the sparkles on the screen diagonals.
                    double ang = Math.PI / 4 + i * Math.PI / 2;
                    Vec3 p = c.add(sr.scale(Math.cos(ang)).add(su.scale(Math.sin(ang)))
                            .scale(0.3 + 0.35 * CueKit.outCubic(lt / 6f)));
                    CueKit.sparkle(b, cam, l, up, p, 0.1f * (1f - lt / 6f), lt * 0.2f,
                            CORE, GLOW, w);
                }
            }
        }
    }

    /** "GG" made of sparkles sampled along the glyph strokes: they pop in in
     *  stroke order, a faint glow of the word follows, and at the end the
     *  sparkles scatter and fall while fading. */
    static final class GgSparkle extends CueBase {
        private static final int CORE = 0xFFFFF4C4;
        private static final int GLOW = 0xFFFFC23D;
        private static final float G = 0.07f;

        /** Points spaced {@code step} apart along the strokes of {@code text},
         *  in glyph units. */
        private static float[][] samplePoints(String text, float step) {
            List<float[]> out = new ArrayList<>();
            for (int c = 0; c < text.length(); c++) {
                float[][] lines = StrokeFont.glyph(text.charAt(c));
                if (lines == null) continue;
                // Each character is shifted 5.5 glyph units to the right of the one before it.
                float ox = c * StrokeFont.ADVANCE;
                for (float[] line : lines) {
                    // The carry resets at the start of each stroke, so every stroke begins with a
                    // point at its first vertex.
                    float carry = 0f;
                    // Each stroke is a flat x,y list. Pair k joins vertex k/2 to the next vertex.
                    for (int k = 0; k + 3 < line.length; k += 2) {
                        float x0 = line[k], y0 = line[k + 1];
                        float x1 = line[k + 2], y1 = line[k + 3];
                        float len = (float) Math.hypot(x1 - x0, y1 - y0);
                        for (float d = carry; d <= len; d += step) {
                            // A zero-length segment still yields one point at its start, with no
                            // divide by zero.
                            float f = len == 0 ? 0 : d / len;
                            out.add(new float[]{ox + x0 + (x1 - x0) * f, y0 + (y1 - y0) * f});
                        }
                        // The carry is the distance into the next segment where the next point
                        // falls, so spacing stays even across corners. For example, with carry 0,
                        // len 2 and step 0.85, points land at 0, 0.85 and 1.7, and the carry
                        // becomes (0 - 2) mod 0.85 = 0.55, which is 2.55 - 2.
                        carry = carry - len;
                        carry %= step;
                        // Java's % keeps the sign of the dividend, so the remainder is shifted
                        // back into 0..step.
                        if (carry < 0) carry += step;
                    }
                }
            }
            return out.toArray(new float[0][]);
        }

        /**
         * Sampled once for the class. Every instance shares these points and indexes its own phase
         * and fall arrays by the same position.
         */
        private static final float[][] POINTS = samplePoints("GG", 0.85f);

        private final float[] phase;
        private final Vec3[] fall;

        GgSparkle(EmoteCueContext ctx) {
            super(ctx, 40, false);
            RandomSource r = ctx.random();
            phase = new float[POINTS.length];
            fall = new Vec3[POINTS.length];
            for (int i = 0; i < POINTS.length; i++) {
                phase[i] = CueKit.range(r, 0f, 6.28f);
                // Upward bias 0..0.05 in y. This is partly cancelled by the -0.5·scatter² fall
                // applied when rendering.
                fall[i] = new Vec3(CueKit.range(r, -0.04f, 0.04f), CueKit.range(r, 0f, 0.05f),
                        CueKit.range(r, -0.04f, 0.04f));
            }
        }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            Vec3 c = overHead(ctx, pt, 0.45);
            // Word width in world units; used to center the word on the anchor.
            float width = StrokeFont.width("GG") * G;
            StrokeFont.Surface s = viewPlane(c, l, up, 0);
            float trace = 12f;  // ticks for the pop-in to finish
            // Runs from 0 to 1 over the last 10 ticks of life.
            float scatter = CueKit.clamp01((t - (life - 10f)) / 10f);
            for (int i = 0; i < POINTS.length; i++) {
                // Staggered pop-in spread across the trace window in stroke
                // order, so the word appears to be written.
                float born = trace * i / POINTS.length;
                // Point i is due at 12·i/N ticks, so the whole word has popped in by tick 12.
                float pop = CueKit.backOut((t - born) / 3f);
                if (pop <= 0f) continue;
                // -0.21 is -3·G, half the 6-unit glyph height, which centers the word vertically
                // on c.
                Vec3 p = s.at(-width / 2 + POINTS[i][0] * G, -0.21000001f + POINTS[i][1] * G);
                // Scatter: each point drifts its own way and falls.
                if (scatter > 0f) p = p.add(fall[i].scale(scatter * 6f)).add(0, -0.5 * scatter * scatter, 0);
                float tw = 0.75f + 0.25f * (float) Math.sin(t * 0.9f + phase[i]);
                CueKit.sparkle(b, cam, l, up, p, 0.055f * pop * tw, phase[i] + t * 0.05f,
                        CORE, GLOW, (1f - scatter) * w);
            }
            // Faint glow of the whole word once the trace is done.
            float glowA = CueKit.clamp01((t - trace) / 6f) * (1f - scatter) * w;
            // The glow is drawn only after the pop-in, under the same -width/2, -3·G centering as
            // the sparkles.
            if (glowA > 0.003f) StrokeFont.draw(b, cam, l, up, "GG", s,
                    -width / 2, -0.21000001f, G, 0.018f, GLOW, GLOW, 0.35f * glowA, 2f);
        }
    }

    /** "!" over the head: pops in with a short sideways shake and three
     *  streaks flaring outward above it. */
    static final class ExclaimMark extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFFF6B4A;
        ExclaimMark(EmoteCueContext ctx) { super(ctx, 20, false); }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float u = progress(ctx, pt);
            float w = wind(ctx, pt);
            float s = CueKit.backOut(t / 4f);
            // Fades over the last 30% of the 20-tick life.
            float a = (1f - CueKit.smooth((u - 0.7f) / 0.3f)) * w;
            // Skipped while invisible or before the pop-in has any size.
            if (a <= 0.003f || s <= 0f) return;
            Vec3 sr = CueKit.screenRight(l);
            Vec3 c = overHead(ctx, pt, 0.3).add(sr.scale(
                    t < 8f ? 0.03 * Math.sin(t * 3.2) * (1f - t / 8f) : 0));
            // Glow behind, the bar as a shard, the dot as a small sphere.
            FxGeometry.puff(b, cam, l, up, c.x, c.y + 0.15 * s, c.z, 0.36f * s, GLOW, GLOW, 0.35f * a, 14);
            FxGeometry.shard(b, cam, c.add(0, 0.4 * s, 0), c.add(0, 0.07 * s, 0),
                    0.07f * s, CORE, GLOW, 0.85f * a);
            FxGeometry.sphereBand(b, cam, c.add(0, -0.04 * s, 0), CueKit.UP, 0.05f * s,
                    -1.5707964f, 1.5707964f, 3, 10, GLOW, CORE, 0.9f * a, 0.9f * a);
            if (t < 10f) for (int i = -1; i <= 1; i++) {
                // The three streaks sit at 90° and 90° ± 0.6 rad, fanning upward around screen-up.
                double ang = Math.PI / 2 + i * 0.6;
                Vec3 d = sr.scale(Math.cos(ang)).add(CueKit.vec(up).scale(Math.sin(ang)));
                Vec3 base = c.add(0, 0.2 * s, 0).add(d.scale(0.3 + 0.15 * CueKit.outCubic(t / 10f)));
                CueKit.streak(b, cam, l, up, base, base.add(d.scale(0.14)), 0.03f,
                        CORE, GLOW, (1f - t / 10f) * a);
            }
        }
    }

    /** Three music notes floating up from the head one after another, each
     *  either a flagged single or a beamed pair, swaying sideways as they
     *  rise. */
    static final class MusicNotes extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFB98CFF;
        private static final int NOTES = 3;
        private final Vec3[] start = new Vec3[NOTES];
        private final int[] born = new int[NOTES];
        private final float[] sway = new float[NOTES];
        private final boolean[] pair = new boolean[NOTES];
        private final int noteLife;

        MusicNotes(EmoteCueContext ctx) {
            super(ctx, 30, false);
            RandomSource r = ctx.random();
            // With life 30 each note lives 18 ticks. The floor of 10 keeps short lives from making
            // notes vanish at once.
            noteLife = Math.max(10, life * 3 / 5);
            for (int i = 0; i < NOTES; i++) {
                // Notes are spaced max(2, (30 - 18) / 3) = 4 ticks apart, born at 0, 4 and 8, so
                // the last one ends at 26, inside the cue's life.
                born[i] = i * Math.max(2, (life - noteLife) / 3);
                sway[i] = CueKit.range(r, -1f, 1f);
                pair[i] = r.nextBoolean();
            }
        }

        @Override void update(EmoteCueContext ctx, int age) {
            for (int i = 0; i < NOTES; i++) {
                // A note's start is captured only on the exact tick it is born. If that tick's
                // update is missed, the note never appears, because render skips null starts.
                if (born[i] == age && start[i] == null) {
                    start[i] = ctx.anchor(1f).add(0, 0.08, 0);
                }
            }
        }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            Vec3 sr = CueKit.screenRight(l);
            Vec3 su = CueKit.vec(up);
            for (int i = 0; i < NOTES; i++) {
                if (start[i] == null) continue;
                float lt = t - born[i];
                if (lt < 0 || lt > noteLife) continue;
                float k = lt / noteLife;
                // Rise with a sideways sine sway of random strength and direction.
                Vec3 c = start[i].add(0, 1.1 * CueKit.outQuad(k), 0)
                        .add(sr.scale(0.15 * sway[i] * Math.sin(lt * 0.25)));
                // Pop in, then fade out over the last part of the rise.
                float s = CueKit.backOut(lt / 4f);
                float a = (1f - CueKit.smooth((k - 0.6f) / 0.4f)) * w;
                // Size follows the pop-in scale and can briefly overshoot 0.11.
                drawNote(b, cam, l, up, c, sr, su, 0.11f * s, pair[i], a);
            }
        }

        /** One note: a tilted elliptic head with a glow, a stem, and either a
         *  flag or, for a pair, a beam joining both stem tops. */
        private static void drawNote(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                Vec3 c, Vec3 x, Vec3 y, float size, boolean pair, float a) {
            // Nothing is drawn for an invisible or still zero-sized note.
            if (a <= 0.003f || size <= 0) return;
            // Tilt the note head's ellipse.
            double tilt = -0.35;
            // The same rotation as viewPlane, by -0.35 rad, applied to the head's ellipse axes
            // only. The stem stays upright.
            Vec3 hx = x.scale(Math.cos(tilt)).add(y.scale(Math.sin(tilt)));
            Vec3 hy = y.scale(Math.cos(tilt)).subtract(x.scale(Math.sin(tilt)));
            int heads = pair ? 2 : 1;
            Vec3[] tops = new Vec3[heads];
            for (int h = 0; h < heads; h++) {
                // The second head of a pair sits 1.6 sizes to the right and 0.3 sizes higher, so
                // the beam slopes up.
                Vec3 head = c.add(x.scale(h * size * 1.6)).add(y.scale(h * size * 0.3));
                FxGeometry.puff(b, cam, l, up, head.x, head.y, head.z, size * 1.3f,
                        GLOW, GLOW, 0.35f * a, 12);  // soft glow
                ellipse(b, cam, head, hx, hy, size * 0.55f, size * 0.4f, CORE, GLOW, 0.95f * a);
                Vec3 foot = head.add(x.scale(size * 0.5));
                Vec3 top = foot.add(y.scale(size * 2.3));
                // Thick glow stem under a thin bright one.
                FxGeometry.segment(b, cam, l, up, foot, top, size * 0.3f, GLOW, 0.35f * a);
                FxGeometry.segment(b, cam, l, up, foot, top, size * 0.13f, CORE, 0.95f * a);
                tops[h] = top;
            }
            if (pair) {  // beamed pair: bar across both stem tops
                FxGeometry.segment(b, cam, l, up, tops[0], tops[1], size * 0.45f, GLOW, 0.35f * a);
                FxGeometry.segment(b, cam, l, up, tops[0], tops[1], size * 0.22f, CORE, 0.95f * a);
            } else {  // single note: a curved flag off the stem top
                Vec3 t0 = tops[0];
                // Four points curving right and down from the stem top, drawn as a tapering
                // ribbon.
                Vec3[] flag = {
                        t0,
                        t0.add(x.scale(size * 0.45)).add(y.scale(-size * 0.40)),
                        t0.add(x.scale(size * 0.60)).add(y.scale(-size * 1.00)),
                        t0.add(x.scale(size * 0.35)).add(y.scale(-size * 1.40)),
                };
                FxGeometry.ribbon(b, cam, l, up, flag, size * 0.22f, size * 0.05f,
                        CORE, GLOW, 0.95f * a, 0.6f * a);
            }
        }
    }

    /** Spiral eyes: a spinning spiral strand in front of each eye, laid in
     *  the face plane so it follows the head. The two eyes spin in opposite
     *  directions and the colour runs from purple at the center to white at
     *  the rim. */
    static final class SwirlEyes extends CueBase {
        private static final int CORE = 0xFFFFFFFF;
        private static final int GLOW = 0xFFB98CFF;

        SwirlEyes(EmoteCueContext ctx) { super(ctx, 40, true); }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            float a = CueKit.clamp01(t / 4f) * w;
            // A finite life fades out over its last 6 ticks, as in ThinkDots.
            if (life > 0) a *= 1f - CueKit.smooth((t - (life - 6f)) / 6f);
            if (a <= 0.003f) return;
            // Face normal and head-up direction from the head anchors.
            Vec3 head = ctx.anchor("head", pt);
            Vec3 n = ctx.anchor("face", pt).subtract(head);
            Vec3 hu = ctx.anchor("head_top", pt).subtract(head);
            // A degenerate face basis, such as coincident anchors, would normalize to NaN, so the
            // cue is skipped for that frame.
            if (n.lengthSqr() < 1e-6 || hu.lengthSqr() < 1e-6) return;
            n = n.normalize();
            hu = hu.normalize();
            // n and hu are not forced to be perpendicular. side is normalized so the eye spacing
            // stays 0.068 either way.
            Vec3 side = n.cross(hu).normalize();
            // Pushed 0.03 units out along the face normal so the spirals sit in front of the eyes.
            Vec3 eyes = ctx.anchor("eyes", pt).add(n.scale(0.03));
            for (int e = -1; e <= 1; e += 2) {
                Vec3 c = eyes.add(side.scale(0.068 * e));
                int nPts = 22;
                Vec3[] pts = new Vec3[nPts];
                float[] wid = new float[nPts];
                float[] al = new float[nPts];
                int[] col = new int[nPts];
                double spin = t * 0.45 * e;  // the two eyes counter-rotate
                for (int i = 0; i < nPts; i++) {
                    double s = i / (double) (nPts - 1);
                    // e flips both the spin direction and the winding direction, making the two
                    // eyes mirror images. Each spiral makes 2.3 turns.
                    double ang = spin + s * Math.PI * 2 * 2.3 * e;
                    // The radius grows from 0.008 at the center to 0.06 at the rim.
                    double rad = 0.008 + 0.052 * s;
                    pts[i] = c.add(side.scale(Math.cos(ang) * rad)).add(hu.scale(Math.sin(ang) * rad));
                    wid[i] = 0.014f;
                    al[i] = a * (0.5f + 0.5f * (float) s);
                    col[i] = CueKit.mix(GLOW, CORE, (float) s);
                }
                FxGeometry.strand(b, cam, l, up, pts, wid, col, al);
            }
        }
    }

    /** Three glints circling above the head on a tilted ellipse, each with a
     *  fading ribbon trail. The orbit is built on the player's forward/right
     *  basis. */
    static final class DizzyOrbit extends CueBase {
        private static final int CORE = 0xFFFFF7B0;
        private static final int GLOW = 0xFFFFD84A;
        DizzyOrbit(EmoteCueContext ctx) { super(ctx, 40, true); }

        private static Vec3 orbit(Vec3 c, Vec3 f, Vec3 r, double ang) {
            // The ellipse is 0.38 wide along right and 0.24 deep along forward. The cos(ang)·0.09
            // lift tilts it, raising the right side and lowering the left.
            Vec3 p = r.scale(Math.cos(ang) * 0.38).add(f.scale(Math.sin(ang) * 0.24));
            return c.add(p).add(0, Math.cos(ang) * 0.09, 0);
        }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            float a = CueKit.clamp01(t / 5f) * w;
            if (life > 0) a *= 1f - CueKit.smooth((t - (life - 6f)) / 6f);
            if (a <= 0.003f) return;
            Vec3 c = ctx.anchor(pt).add(0, 0.38, 0);
            Vec3 f = ctx.forward(pt);
            Vec3 r = ctx.right(pt);
            for (int k = 0; k < 3; k++) {
                // The three glints are spaced 120° apart.
                double ang = t * 0.3 + k * Math.PI * 2 / 3;
                Vec3[] tail = new Vec3[6];
                for (int i = 0; i < tail.length; i++) {
                    // The tail samples run from ang - 0.6 to ang, so the last sample is the
                    // glint's current position.
                    tail[i] = orbit(c, f, r, ang - 0.6 + 0.12 * i);
                }
                // Trail widens and brightens toward the glint at its head.
                FxGeometry.ribbon(b, cam, l, up, tail, 0f, 0.05f, GLOW, CORE, 0f, 0.55f * a);
                CueKit.glint(b, cam, l, up, tail[tail.length - 1], 0.085f, (float) (t * 0.25 + k),
                        CORE, GLOW, a, 5, 0.45f);
            }
        }
    }

    /** Shared base for the rock/paper/scissors icons: a bobbing anchor above
     *  the head, a pop-in scale, a fade-out over the last fifth, and a glow
     *  halo. */
    abstract static class RpsIcon extends CueBase {
        final int core;
        final int glow;
        RpsIcon(EmoteCueContext ctx, int core, int glow) {
            super(ctx, 30, false);
            this.core = core;
            this.glow = glow;
        }

        /** The anchor every icon sits on, bobbing on a slow sine. */
        Vec3 center(EmoteCueContext ctx, float pt) {
            float t = time(ctx, pt);
            return ctx.anchor(pt).add(0, 0.32 + 0.03 * Math.sin(t * 0.3), 0);
        }

        /** Overshooting pop-in scale. */
        float scale(EmoteCueContext ctx, float pt) {
            return CueKit.backOut(time(ctx, pt) / 4f);
        }

        float alpha(EmoteCueContext ctx, float pt) {
            // Fades over the last 20% of the 30-tick life.
            return (1f - CueKit.smooth((progress(ctx, pt) - 0.8f) / 0.2f)) * wind(ctx, pt);
        }

        /** Soft glow puff behind the icon. */
        void halo(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, Vec3 c, float s, float a) {
            FxGeometry.puff(b, cam, l, up, c.x, c.y, c.z, 0.30f * s, glow, glow, 0.35f * a, 16);
        }
    }

    /** Rock: a slowly turning boulder drawn in the fog pass, with a halo and
     *  one sparkle on its upper left. */
    static final class RpsRock extends RpsIcon {
        private final long seed;
        RpsRock(EmoteCueContext ctx) {
            super(ctx, 0xFFD9CBB5, 0xFFFFFFFF);
            // The seed is fixed per instance, so the boulder keeps its shape across frames and
            // only rotates.
            this.seed = ctx.random().nextLong();
        }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            Vec3 c = center(ctx, pt);
            float s = scale(ctx, pt);
            float a = alpha(ctx, pt);
            halo(b, cam, l, up, c, s, a);
            Vec3 sr = CueKit.screenRight(l);
            CueKit.sparkle(b, cam, l, up, c.add(sr.scale(-0.09 * s)).add(0, 0.09 * s, 0),
                    0.06f * s, 0.3f, 0xFFFFFFFF, glow, a);
        }

        @Override public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up, float pt, EmoteCueContext ctx) {
            Vec3 c = center(ctx, pt);
            float s = scale(ctx, pt);
            float a = alpha(ctx, pt);
            // The scale is checked in the fog pass only. The normal pass draws halo and sparkle
            // with whatever scale it gets.
            if (s <= 0f) return;
            FxGeometry.boulder(b, cam, c, 0.13f * s, 0.11f * s, 0.12f * s,
                    0.28f, seed, time(ctx, pt) * 0.05, core, 0xFF7A6C58, 0.97f * a);
        }
    }

    /** Paper: a camera-facing sheet with a dog-eared top right corner,
     *  rocking gently. The sheet is filled in the fog pass; the glowing
     *  outline and halo are drawn in the normal pass. */
    static final class RpsPaper extends RpsIcon {
        RpsPaper(EmoteCueContext ctx) { super(ctx, 0xFFFFFFFF, 0xFFDDEBFF); }

        /** Sheet outline corners counter-clockwise from bottom left, with the
         *  top right cut off by the dog-ear, plus the dog-ear's folded-in tip
         *  as the last point. */
        private Vec3[] corners(Vec3 c, Vec3 x, Vec3 y, float s) {
            float hw = 0.11f * s;
            float hh = 0.14f * s;
            float f = 0.07f * s;
            // Indices 0–4 form the outline. Index 5, the dog-ear tip, is used only for the fold
            // triangle and must stay last.
            return new Vec3[]{
                    c.add(x.scale(-hw)).add(y.scale(-hh)),
                    c.add(x.scale(hw)).add(y.scale(-hh)),
                    c.add(x.scale(hw)).add(y.scale(hh - f)),
                    c.add(x.scale(hw - f)).add(y.scale(hh)),
                    c.add(x.scale(-hw)).add(y.scale(hh)),
                    c.add(x.scale(hw - f)).add(y.scale(hh - f))};
        }

        /** Screen-plane axes rolled by a slow sine, so the sheet rocks. */
        private Vec3[] axes(Vector3f l, Vector3f up, float t) {
            double roll = 0.12 * Math.sin(t * 0.2);
            Vec3 sr = CueKit.screenRight(l);
            Vec3 su = CueKit.vec(up);
            double c = Math.cos(roll);
            double s = Math.sin(roll);
            return new Vec3[]{sr.scale(c).add(su.scale(s)), su.scale(c).subtract(sr.scale(s))};
        }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            Vec3 c = center(ctx, pt);
            float s = scale(ctx, pt);
            float a = alpha(ctx, pt);
            if (s <= 0f) return;
            halo(b, cam, l, up, c, s, a);
            Vec3[] ax = axes(l, up, time(ctx, pt));
            // Glowing outline around the five outer corners.
            Vec3[] k = corners(c, ax[0], ax[1], s);
            // k[5] is left out; the outline closes back on k[0].
            Vec3[] edge = {k[0], k[1], k[2], k[3], k[4], k[0]};
            for (int i = 0; i < edge.length - 1; i++) {
                FxGeometry.segment(b, cam, l, up, edge[i], edge[i + 1], 0.03f * s, glow, 0.5f * a);
            }
        }

        @Override public void renderFog(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            Vec3 c = center(ctx, pt);
            float s = scale(ctx, pt);
            float a = alpha(ctx, pt);
            if (s <= 0f) return;
            Vec3[] ax = axes(l, up, time(ctx, pt));
            Vec3[] k = corners(c, ax[0], ax[1], s);
            // The sheet body: a triangle fan from the center over the outline.
            int sheet = core;
            int shade = 0xFFD5DCE6;
            for (int i = 0; i < 5; i++) {
                Vec3 p0 = k[i];
                // Wraps over the five outline corners only. The % 5 closes the fan from k[4] back
                // to k[0].
                Vec3 p1 = k[(i + 1) % 5];
                FxGeometry.quadShaded(b, cam, c.x, c.y, c.z, sheet, 0.97f * a,
                        p0.x, p0.y, p0.z, sheet, 0.97f * a, p1.x, p1.y, p1.z, sheet, 0.97f * a,
                        p1.x, p1.y, p1.z, sheet, 0.97f * a);
            }
            // The dog-ear: a darker triangle folded in at the top right corner.
            FxGeometry.quadShaded(b, cam, k[3].x, k[3].y, k[3].z, shade, 0.97f * a,
                    k[2].x, k[2].y, k[2].z, shade, 0.97f * a,
                    k[5].x, k[5].y, k[5].z, 0xFFB8C2CF, 0.97f * a,
                    k[5].x, k[5].y, k[5].z, 0xFFB8C2CF, 0.97f * a);
        }
    }

    /** Scissors: two curved blades crossing at a pivot, snipping open and
     *  shut, each with an open grip loop below the pivot. */
    static final class RpsScissors extends RpsIcon {
        RpsScissors(EmoteCueContext ctx) { super(ctx, 0xFFE6EEF7, 0xFFA6C8FF); }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            Vec3 c = center(ctx, pt);
            float t = time(ctx, pt);
            float s = scale(ctx, pt);
            float a = alpha(ctx, pt);
            if (s <= 0f) return;
            halo(b, cam, l, up, c, s, a);
            Vec3 sr = CueKit.screenRight(l);
            Vec3 su = CueKit.vec(up);
            // Snip: the blade angle opens on the positive half of a sine and
            // rests shut on the negative half.
            double open = 0.32 + 0.2 * Math.max(0, Math.sin(t * 0.55));
            for (int side = -1; side <= 1; side += 2) {
                // side = -1 and +1 mirror the two blades across screen-up.
                double ang = side * open;
                Vec3 d = su.scale(Math.cos(ang)).add(sr.scale(Math.sin(ang)));
                // In-plane perpendicular to the blade, pointing inward.
                Vec3 bend = sr.scale(Math.cos(ang)).subtract(su.scale(Math.sin(ang))).scale(-side);
                Vec3 pivot = c.add(su.scale(-0.02 * s));
                // Slightly curved blade: glow strand underneath, tapered core on top.
                Vec3[] blade = {
                        pivot.add(d.scale(-0.05 * s)),
                        pivot.add(d.scale(0.06 * s)).add(bend.scale(0.012 * s)),
                        pivot.add(d.scale(0.14 * s)).add(bend.scale(0.018 * s)),
                        pivot.add(d.scale(0.21 * s))};  // tip
                // The tip's width and alpha are 0, so the glow tapers to a point.
                FxGeometry.softStrand(b, cam, l, up, blade,
                        new float[]{0.06f * s, 0.09f * s, 0.07f * s, 0f},
                        new int[]{glow, glow, glow, glow},
                        new float[]{0.4f * a, 0.4f * a, 0.3f * a, 0f});
                FxGeometry.strand(b, cam, l, up, blade,
                        new float[]{0.03f * s, 0.045f * s, 0.032f * s, 0f},
                        new int[]{core, core, 0xFFFFFFFF, 0xFFFFFFFF},
                        new float[]{0.95f * a, 0.95f * a, 0.95f * a, 0.9f * a});
                // The grip loop below the pivot.
                Vec3 grip = pivot.add(d.scale(-0.12 * s));
                int n = 10;  // 30–330°, a C-ring left open toward the pivot
                Vec3[] loop = new Vec3[n];
                for (int i = 0; i < n; i++) {
                    // Spans 30° to 330°. The 60° gap at q = 0 faces along +d, toward the pivot.
                    double ti = 30 + 300.0 * i / (n - 1);
                    double q = Math.toRadians(ti);
                    loop[i] = grip.add(d.scale(-Math.cos(q) * 0.05 * s))
                            .add(bend.scale(Math.sin(q) * 0.035 * s));
                }
                FxGeometry.ribbon(b, cam, l, up, loop,
                        0.022f * s, 0.022f * s, core, glow, 0.85f * a, 0.85f * a);
            }
            FxGeometry.sphereBand(b, cam, c.add(su.scale(-0.02 * s)), CueKit.UP, 0.018f * s,
                    -1.5707964f, 1.5707964f, 2, 8, glow, core, a, a);
        }
    }

    /** Holographic trainer card: a curved panel above the player that
     *  unfolds, shows scan lines and an edge frame with corner brackets, then
     *  types out level, title and dex count from the session parameters. */
    static final class TrainerCardHolo extends CueBase {
        private static final int PANEL = 0xFF7FE3FF;
        private static final int TEXT = 0xFFFFFFFF;
        private static final int EDGE = 0xFF3FB8FF;
        private static final double HALF_W = 0.78;
        private static final double HALF_H = 0.44;
        private static final double RADIUS = 1.8;  // curvature radius of the panel

        private final String level;
        private final String title;
        private final String dex;

        TrainerCardHolo(EmoteCueContext ctx) {
            super(ctx, 80, false);
            // Each parameter is passed through StrokeFont.clean with a limit of 6, 48 or 6. An
            // empty result falls back to the defaults below.
            String lv = StrokeFont.clean(ctx.sessionParam("level"), 6);
            String ti = StrokeFont.clean(ctx.sessionParam("title"), 48);
            String dx = StrokeFont.clean(ctx.sessionParam("dex"), 6);
            this.level = "LEVEL " + (lv.isEmpty() ? "1" : lv);
            this.title = ti.isEmpty() ? "TRAINER" : ti;
            this.dex = "POKEDEX " + (dx.isEmpty() ? "0" : dx);
        }

        @Override public void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                float pt, EmoteCueContext ctx) {
            float t = time(ctx, pt);
            float w = wind(ctx, pt);
            // Opens over the first 8 ticks and closes over the last 8 of the 80-tick life.
            float open = CueKit.outCubic(t / 8f) * (1f - CueKit.smooth((t - (life - 8f)) / 8f));
            // Slight holo flicker on top of the open/close envelope.
            float a = open * w * (0.93f + 0.07f * (float) (Math.sin(t * 1.7) * Math.sin(t * 0.37)));
            if (a <= 0.003f) return;
            // The panel curves around the player: x runs along an arc of
            // RADIUS to the player's left, bending away along -forward.
            Vec3 f = ctx.forward(pt);
            Vec3 left = ctx.right(pt).scale(-1.0);
            Vec3 c = ctx.anchor(pt).add(0, 0.85, 0);
            float hs = (float) (HALF_H * CueKit.outCubic(t / 8f));
            // Width grows faster than height while the card opens.
            float ws = 0.3f + 0.7f * CueKit.outCubic(t / 5f);
            // x is arc length along the curve. Using sin and cos of x/RADIUS keeps spacing even on
            // the surface, and x = 0 lands on c. ws squeezes the card horizontally while it opens.
            StrokeFont.Surface s = (x, y1) -> {
                double xx = x * ws;
                return c.add(left.scale(RADIUS * Math.sin(xx / RADIUS)))
                        .add(f.scale(-RADIUS * (1 - Math.cos(xx / RADIUS))))
                        .add(0, y1, 0);
            };
            // The panel: vertical strips, more opaque toward the sides and
            // fading toward the top.
            int cols = 14;
            for (int i = 0; i < cols; i++) {
                double x0 = -HALF_W + (2 * HALF_W) * i / cols;
                double x1 = -HALF_W + (2 * HALF_W) * (i + 1) / cols;
                Vec3 a0 = s.at(x0, -hs); Vec3 a1 = s.at(x1, -hs);
                Vec3 b1 = s.at(x1, hs); Vec3 b0 = s.at(x0, hs);
                // The cubic edge term makes strips near the sides up to 0.18 opaque against 0.10
                // in the middle. Top vertices get 60% of the bottom alpha.
                float e0 = 0.10f + 0.08f * (float) Math.pow(Math.abs(x0) / HALF_W, 3);
                float e1 = 0.10f + 0.08f * (float) Math.pow(Math.abs(x1) / HALF_W, 3);
                FxGeometry.quadShaded(b, cam, a0.x, a0.y, a0.z, PANEL, e0 * a, a1.x, a1.y, a1.z, PANEL, e1 * a,
                        b1.x, b1.y, b1.z, PANEL, e1 * a * 0.6f, b0.x, b0.y, b0.z, PANEL, e0 * a * 0.6f);
            }
            // Scan lines drifting down the panel.
            for (int k = 0; k < 5; k++) {
                // Each line moves down the full height and wraps around. The k/5 offset spaces the
                // five lines evenly.
                double y = hs - (t * 0.012 + k / 5.0) % 1.0 * 2.0 * hs;
                edge(b, cam, l, up, s, y, 0.012f, PANEL, 0.18f * a);
            }
            edge(b, cam, l, up, s, hs, 0.035f, EDGE, 0.75f * a);
            edge(b, cam, l, up, s, -hs, 0.035f, EDGE, 0.75f * a);
            // Side edges with bright corner brackets.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 top = s.at(side * HALF_W, hs);
                Vec3 bot = s.at(side * HALF_W, -hs);
                FxGeometry.segment(b, cam, l, up, top, bot, 0.08f, EDGE, 0.25f * a);
                FxGeometry.segment(b, cam, l, up, top, bot, 0.025f, EDGE, 0.8f * a);
                Vec3 inTop = s.at(side * 0.66, hs);
                Vec3 inBot = s.at(side * 0.66, -hs);
                FxGeometry.segment(b, cam, l, up, top, inTop, 0.03f, TEXT, 0.9f * a);
                FxGeometry.segment(b, cam, l, up, bot, inBot, 0.03f, TEXT, 0.9f * a);
                Vec3 sTop = s.at(side * HALF_W, hs - 0.1);
                Vec3 sBot = s.at(side * HALF_W, -hs + 0.1);
                FxGeometry.segment(b, cam, l, up, top, sTop, 0.03f, TEXT, 0.9f * a);
                FxGeometry.segment(b, cam, l, up, bot, sBot, 0.03f, TEXT, 0.9f * a);
            }
            // Text only once the card is open far enough.
            if (hs < 0.264) return;
            // Typed one line after another, one character per 0.6 ticks.
            float typed = (t - 8f) / 0.6f;
            line(b, cam, l, up, s, level, 0.20, 0.032f, 0.022f, a, typed);
            line(b, cam, l, up, s, title, -0.03, 0.024f, 0.016f, a, typed - level.length());
            line(b, cam, l, up, s, dex, -0.25, 0.024f, 0.016f, a, typed - level.length() - title.length());
        }

        /** A soft horizontal line across the full panel width at height y. */
        private static void edge(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                StrokeFont.Surface s, double y, float width, int color, float alpha) {
            int n = 12;
            Vec3[] pts = new Vec3[n];
            float[] wid = new float[n];
            float[] al = new float[n];
            int[] col = new int[n];
            for (int i = 0; i < n; i++) {
                pts[i] = s.at(-HALF_W + (2 * HALF_W) * i / (n - 1), y);
                wid[i] = width;
                al[i] = alpha;
                col[i] = color;
            }
            FxGeometry.softStrand(b, cam, l, up, pts, wid, col, al);
        }

        /** One centered text line, shrunk to fit the panel if too wide. */
        private static void line(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f up,
                StrokeFont.Surface s, String text, double y, float g, float stroke,
                float a, float reveal) {
            if (reveal <= 0f || text.isEmpty()) return;
            float width = StrokeFont.width(text);
            // The glyph scale is capped so the line is at most 1.36 units wide, inside the
            // 1.56-unit panel. The stroke width shrinks in the same ratio.
            float fit = (float) Math.min(g, 1.36 / width);
            float sw = stroke * fit / g;
            StrokeFont.draw(b, cam, l, up, text, s, -width * fit / 2f, y - 3f * fit, fit, sw,
                    TEXT, PANEL, 0.95f * a, reveal);
        }
    }
}
