/*
 * Draws a dome of sky around the player and lets them join star figures by clicking. The sky is
 * dragged with the mouse or turned with keys, both changing yaw and pitch, which onScreen uses to
 * map sky angles to pixels. Each frame, paint lays down the gradient, nebula and star field, then
 * every figure from the SkyView's latest SkyState, then any summon overlay. A click that barely
 * moves goes to pick, which stores links per figure locally. Once Sky.joined reports a figure
 * complete, pick marks it sent, starts its reveal and sends it through CasinoClient.act. A change
 * in the night's figure list clears all local links.
 */
package com.telvivel.mod.casino;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.primeapi.mod.casino.game.Sky;
import com.primeapi.mod.casino.net.SkyState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The Starry Sky: one sky around the player, dragged to look round, with the
 * night's shapes standing in it. Joining every star of a shape sends it off
 * and plays its reveal.
 */
final class SkyScreen extends PlayScreen {
    /**
     * Degrees of yaw spanning the screen width; scale() turns this into pixels per degree.
     */
    private static final float FOV = 100f;
    /**
     * Pixel radius within which a click can pick a star.
     */
    private static final float PICK = 9f;

    /**
     * Pitch limits in degrees, enforced by both dragging and the keys.
     */
    private static final float LOWEST = 8f;
    private static final float HIGHEST = 74f;
    /* a soft round halo, tinted by the shader colour wherever it is drawn */
    private static final ResourceLocation GLOW = com.telvivel.mod.casino.Draw.game("sky_glow");

    /**
     * Built once from fixed seeds, so every screen and every night shows the same background.
     */
    private static final float[][] FIELD = field(2600);
    private static final float[][] NEBULA = nebula(70);

    private static final int ZENITH = 0x04030C;
    private static final int HORIZON = 0x1C1640;
    private static final int LINK = 0x6AE0FF;
    private static final int GOLD_LINE = 0xFFD86A;
    private static final int STAR = 0xD8ECFF;
    private static final int ZENITH_DUSK = 0x141C46;
    private static final int HORIZON_DUSK = 0x5E4A88;
    /* seconds a joined shape's reveal stays up */
    private static final double REVEAL = 3.5;

    /**
     * Camera direction in degrees: yaw is kept wrapped to [-180, 180), and pitch is kept within
     * LOWEST..HIGHEST.
     */
    private float yaw = 180f;
    private float pitch = 34f;

    /* the screen's fade, from PlayScreen.shown(), applied to everything drawn */
    private float seen;
    /**
     * Press position, used by mouseReleased to tell a click from a drag.
     */
    private boolean dragging;
    private double pressX;
    private double pressY;

    /* the trace in progress: which figure the first star was taken from */
    private int chosenFigure = -1;
    /**
     * Index of the selected star within chosenFigure, or -1 when nothing is selected; a link needs
     * both to be set.
     */
    private int chosenStar = -1;
    /* the figure whose reveal is playing out */
    private int revealing = -1;
    /**
     * Clock time the reveal started; the reveal lasts while now - revealAt < REVEAL.
     */
    private double revealAt;

    /* the figures the local links were made against: reset on a new night */
    private int[] night = new int[0];

    /**
     * Per figure index, the links made on this client as {lower, higher} star pairs; sent holds
     * figures already submitted, so they draw as done before the state confirms them.
     */
    private final Map<Integer, List<int[]>> links = new HashMap<>();
    private final Set<Integer> sent = new HashSet<>();

    /** A field of stars, deterministic: the same every night. */
    private static float[][] field(int count) {
        // Each row is {yaw, pitch, size, twinkle phase, twinkle speed}.
        SplittableRandom r = new SplittableRandom(20261128L);
        float[][] out = new float[count][];
        for (int i = 0; i < count; i++) {
            // sin(p) is uniform over [-0.12, 1], which spreads stars by area, with the lowest
            // sitting near -6.9 degrees.
            float y = (float) (r.nextDouble() * 360.0);
            /* even over the dome, reaching a little below the horizon */
            float p = (float) Math.toDegrees(Math.asin(r.nextDouble() * 1.12 - 0.12));
            // Cubing a uniform value skews toward zero; only values above about 0.843 reach size
            // 0.6, so roughly one star in six is drawn as a halo.
            float size = (float) Math.pow(r.nextDouble(), 3.0); /* mostly dim */
            out[i] = new float[] { y, p, size,
                (float) (r.nextDouble() * Math.PI * 2), /* twinkle phase */
                (float) (0.6 + r.nextDouble() * 2.2) }; /* twinkle speed */
        }
        return out;
    }

    /** Faint clouds of colour along a wavy band round the sky. */
    private static float[][] nebula(int count) {
        // Each row is {yaw, pitch, radius in degrees, colour, alpha}; the colour is stored as a
        // float, which is exact here because every tone fits in 24 bits.
        SplittableRandom r = new SplittableRandom(77L);
        int[] tones = { 0x6A3AC8, 0x2A4FD0, 0xC83AA0, 0x2FA8C8, 0x9A4CFF };
        float[][] out = new float[count][];
        for (int i = 0; i < count; i++) {
            // Evenly spaced round the sky, about 5.1 degrees apart for 70 clouds, plus up to 8
            // degrees of jitter.
            float y = (float) (i * 360.0 / count + r.nextDouble() * 8);
            // The pitch follows a sine band from 10 to 54 degrees, plus up to 7 degrees either
            // way.
            float p = (float) (32 + 22 * Math.sin(Math.toRadians(y) + 0.7)
                + (r.nextDouble() - 0.5) * 14);
            out[i] = new float[] { y, p, (float) (7 + r.nextDouble() * 12),
                tones[r.nextInt(tones.length)], (float) (0.06 + r.nextDouble() * 0.09) };
        }
        return out;
    }

    private SkyView view() {
        // Returns null when not seated, and every caller then stops early.
        return CasinoClient.seated() ? Views.sky(CasinoClient.core()) : null;
    }

    private float scale() {
        // For example, a width of 400 gives 4 pixels per degree.
        return width / FOV;
    }

    /* sky yaw/pitch to screen position; wrapping only decides the dx */
    private float[] onScreen(float y, float p) {
        // Wrapping takes the short way round: with yaw 350 and a star at yaw 10, dx is 20, so the
        // star lands 80 px right of centre at width 400.
        float dx = Mth.wrapDegrees(y - yaw);
        return new float[] {
            width / 2f + dx * scale(),
            height / 2f - (p - pitch) * scale()
        };
    }

    /** The summon's swirl: as prog goes to 1 a point turns round the centre
        and is pulled toward it, points nearer the centre turning further. */
    private float[] churn(float[] at, double prog) {
        if (prog <= 0) return at;
        double cx = width / 2.0, cy = height / 2.0;
        double dx = at[0] - cx, dy = at[1] - cy;
        double r = Math.hypot(dx, dy);
        // Distance from centre to corner, used to scale the turn so edge points turn only 0.4 as
        // far as the centre.
        double far = Math.hypot(cx, cy);
        double iota = prog * prog; /* ease-in */
        // At prog 0.5, iota is 0.25, so a point at the centre turns 0.75 pi (135 degrees) and
        // every point is pulled to 0.8625 of its distance.
        double turn = iota * Math.PI * 3.0 * (1.0 - Math.min(1.0, r / far) * 0.6);
        double pull = 1.0 - 0.55 * iota;
        double c = Math.cos(turn), s = Math.sin(turn);
        return new float[] { (float) (cx + (dx * c - dy * s) * pull),
            (float) (cy + (dx * s + dy * c) * pull) };
    }

    private static int color(int rgb, double alpha) {
        // Alpha 0.5 becomes round(127.5) = 128, or 0x80, in the top byte.
        int a = (int) Math.round(Mth.clamp(alpha, 0, 1) * 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static int mix(int a, int b, double t) {
        // Clamping keeps the sky gradient at the end colours when the pitch ratio leaves [0, 1].
        t = Mth.clamp(t, 0, 1);
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Draws a thick segment as one quad whose corners are offset half the width along the unit
     * normal; segments shorter than 0.01 px are skipped so the normal never divides by zero.
     */
    private void line(GuiGraphics g, float x0, float y0, float x1, float y1,
                      float width, int argb) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.01f) return;
        float nx = dy / len * width / 2f;
        float ny = -dx / len * width / 2f;
        VertexConsumer to = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        to.addVertex(m, x0 + nx, y0 + ny, 0).setColor(argb);
        to.addVertex(m, x0 - nx, y0 - ny, 0).setColor(argb);
        to.addVertex(m, x1 - nx, y1 - ny, 0).setColor(argb);
        to.addVertex(m, x1 + nx, y1 + ny, 0).setColor(argb);
    }

    /** The halo sprite, tinted and centred on (x, y). */
    private void glow(GuiGraphics g, float x, float y, float r, int rgb, double alpha) {
        // Near-invisible or sub-pixel halos are skipped.
        if (alpha <= 0.005 || r < 0.5f) return;
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(
            ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f,
            (float) Mth.clamp(alpha * seen, 0, 1));
        // The whole 64x64 sprite is scaled into a 2r square around the point.
        g.blit(GLOW, Math.round(x - r), Math.round(y - r),
            Math.round(r * 2f), Math.round(r * 2f), 0, 0, 64, 64, 64, 64);
        // Resets the tint so later blits are not coloured by this one.
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** How far from full night by the level's star brightness: 0 at night,
        1 by day. */
    private static double twilight() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        // With star brightness at 0.5 or above, dark is 1 and twilight is 0; at 0.375 twilight is
        // 0.5; at 0.25 or below it is 1.
        double dark = Mth.clamp(mc.level.getStarBrightness(1f) / 0.5, 0, 1);
        return Mth.clamp((1 - dark) / 0.5, 0, 1);
    }

    private static Sky.Placed placed(SkyState s, int i) {
        // Places holds four floats per figure, starting at index i * 4.
        float[] p = s.places();
        return new Sky.Placed(s.figures()[i], p[i * 4], p[i * 4 + 1],
            p[i * 4 + 2], p[i * 4 + 3]);
    }

    static String name(Sky.Figure f) {
        if (!f.mega()) return f.species();
        // A form ending in x or y adds " X" or " Y" after the species.
        String x = f.form().endsWith("x") ? " X" : f.form().endsWith("y") ? " Y" : "";
        return "Mega " + f.species() + x;
    }

    @Override
    void lay() {
        /* nothing to place: everything is drawn from the screen size each frame */
    }

    @Override
    void paint(GuiGraphics g, int mx, int my) {
        // Read first, because glow and sprite both multiply by it.
        seen = shown();
        SkyView view = view();
        double now = SlotView.clock();
        // Pitch at the top and bottom edges: with pitch 34, height 240 and 4 px per degree, these
        // are 64 and 4, mixed over 70 degrees.
        float yTop = pitch + height / 2f / scale();
        float yBot = pitch - height / 2f / scale();

        double dusk = twilight();
        /* by day the sky's parts fade, the stars most */
        double starShow = 1.0 - 0.6 * dusk;
        double nebulaShow = 1.0 - 0.7 * dusk;
        double skyShow = 1.0 - 0.2 * dusk;

        /* the body: horizon to zenith by the pitch on screen */
        int top = mix(ZENITH, ZENITH_DUSK, dusk);
        int bottom = mix(HORIZON, HORIZON_DUSK, dusk);
        g.fillGradient(0, 0, width, height,
            color(mix(bottom, top, yTop / 70.0), seen),
            color(mix(bottom, top, yBot / 70.0), seen));

        // Without a state only the empty sky is drawn.
        if (view == null || view.state == null) return;
        SkyState state = view.state;
        /* a new night is a new set of figures: old joins no longer apply */
        if (!java.util.Arrays.equals(night, state.figures())) {
            // Cloned so the comparison keeps working even if the state's array changes later.
            night = state.figures().clone();
            links.clear();
            sent.clear();
            chosenStar = -1;
            chosenFigure = -1;
        }
        // Negative when this seat has no summon running.
        double summoned = view.summoned(now);
        /* the swirl starts sixty ticks into the summon and completes sixty later */
        double prog = summoned < 60.0 ? 0
            : Math.min(1, (summoned - 60.0) / 60.0);

        // Nebula, stars and figures all pass through churn, so the whole sky swirls together
        // during a summon.
        for (float[] n : NEBULA) {
            float[] at = churn(onScreen(n[0], n[1]), prog);
            glow(g, at[0], at[1], n[2] * scale(), (int) n[3], n[4] * nebulaShow);
        }

        for (float[] s : FIELD) {
            float[] at = churn(onScreen(s[0], s[1]), prog);
            // Stars more than 2 px off screen are skipped.
            if (at[0] < -2 || at[0] > width + 2 || at[1] < -2 || at[1] > height + 2) continue;
            // The twinkle swings between 0.3 and 1.0 before the daylight fade is applied.
            double twinkle = (0.65 + 0.35 * Math.sin(now * s[4] + s[3])) * starShow;
            if (s[2] > 0.6f) {
                glow(g, at[0], at[1], 2.6f, STAR, (0.5 + 0.5 * s[2]) * twinkle);
            } else {
                /* dim stars are a single pixel */
                g.fill(Math.round(at[0]), Math.round(at[1]),
                    Math.round(at[0]) + 1, Math.round(at[1]) + 1,
                    color(STAR, (0.25 + 0.75 * s[2]) * twinkle * seen));
            }
        }

        /* the figures */
        int joinedTonight = 0;
        for (int i = 0; i < state.figures().length; i++) {
            Sky.Placed p = placed(state, i);
            Sky.Figure f = Sky.figure(p.figure());
            // Counts as done either when the state says linked or when this client already sent
            // it.
            boolean done = state.isLinked(i) || sent.contains(i);
            if (state.isLinked(i)) joinedTonight++;

            float[][] pts = new float[f.stars().length][];
            for (int s = 0; s < pts.length; s++) {
                float[] sky = Sky.star(p, s);
                pts[s] = churn(onScreen(sky[0], sky[1]), prog);
            }
            float[] middle = churn(onScreen(p.yaw(), p.pitch()), prog);
            // The cursor counts as near when within 0.6 of the figure's size in pixels of its
            // centre; this brightens the stars as a hint.
            boolean near = Math.hypot(mx - middle[0], my - middle[1]) < p.size() * scale() * 0.6;

            // Only one figure reveals at a time, since a new join replaces revealing.
            boolean revealed = revealing == i && now - revealAt < REVEAL;
            if (done) {
                /* a joined shape: its outline in gold and its picture, both
                   brighter while the reveal plays */
                double a = (revealed ? 0.9 : 0.45) * skyShow;
                for (int s = 0; s < pts.length; s++) {
                    // The gold outline joins the stars in their listed order and wraps back to the
                    // first, whatever links the player made.
                    float[] b = pts[(s + 1) % pts.length];
                    line(g, pts[s][0], pts[s][1], b[0], b[1],
                        revealed ? 2.0f : 1.2f, color(GOLD_LINE, a * seen));
                }
                // During the reveal the picture fades in over about 0.67 s, up to 0.85; afterwards
                // it stays at 0.3.
                sprite(g, f, p, middle, (revealed ? Math.min(1.0, (now - revealAt) * 1.5) * 0.85 : 0.3) * skyShow);
                if (revealed) {
                    centered(g, name(f), Math.round(middle[0]),
                        Math.round(middle[1] + p.size() * scale() * 0.55f), 0xFFE8A0);
                }
            } else {
                // Unfinished figures show only the player's own links.
                for (int[] l : links.getOrDefault(i, List.of())) {
                    line(g, pts[l[0]][0], pts[l[0]][1], pts[l[1]][0], pts[l[1]][1],
                        1.4f, color(LINK, 0.85 * skyShow * seen));
                }
            }

            for (int s = 0; s < pts.length; s++) {
                boolean chosen = chosenFigure == i && chosenStar == s;
                // Stars are dimmer unless the figure is done, hovered or holds the selection.
                double shine = done ? 0.9 : (!near && chosenFigure != i) ? 0.5 : 0.75;
                int tint = done ? 0xFFE8A0 : 0xBFD8FF;
                /* the chosen star pulses */
                glow(g, pts[s][0], pts[s][1], chosen ? 11f + 2.5f * (float) Math.sin(now * 6) : 8f,
                    tint, shine * 0.6 * skyShow);
                // Each star is three stacked halos: a wide soft one, a tinted core and a white
                // centre.
                glow(g, pts[s][0], pts[s][1], 3.6f, tint, 0.9 * skyShow);
                glow(g, pts[s][0], pts[s][1], 2.0f, 0xFFFFFF, skyShow);
            }
        }

        if (summoned >= 0) {
            summon(g, view, summoned);
        }

        // Help text sits 58 px above the bottom, the same line the summon caption uses.
        int line = height - 58;
        // While a summon runs, its own caption replaces the help text.
        if (summoned < 0) {
            centered(g, "Drag to look round the sky. Click one star, then another, to join them.",
                width / 2, line, 0xB8C8E8);
            centered(g, "Tonight: " + joinedTonight + " of " + state.figures().length
                + " shapes joined", width / 2, line + 12, 0xFFD23A);
            centered(g, "Every shape you join has a chance to open a Starry Anomaly.",
                width / 2, line + 23, 0x9AA6C8);
            /* for a few seconds after our join lands without a summon */
            if (state.last() >= 0 && now - view.joinedAt < 5.0 && state.isLinked(state.last())) {
                // state.last() is used as a figure index here.
                centered(g, name(Sky.figure(state.figures()[state.last()]))
                    + ": the stars stay quiet tonight.", width / 2, line - 14, 0xE8E0FF);
            }
        }
    }

    /** Whether each sprite resource exists, looked up once per name. */
    private final Map<String, Boolean> pictures = new HashMap<>();

    private boolean pictured(String sprite) {
        // Cached per screen instance, so a missing resource is only looked up once.
        return pictures.computeIfAbsent(sprite, s ->
            Minecraft.getInstance().getResourceManager()
                .getResource(ResourceLocation.parse(s)).isPresent());
    }

    /** The figure's picture, cropped, sized to the shape, centred on it and
        turned by its lean. Skipped when the resource is missing. */
    private void sprite(GuiGraphics g, Sky.Figure f, Sky.Placed p, float[] middle, double amount) {
        int[] c = f.crop();
        // The crop needs six values: a rectangle from c[0],c[1] to c[2],c[3], then the texture
        // size in c[4],c[5].
        if (c.length < 6 || amount <= 0.01 || !pictured(f.sprite())) return;
        int cw = c[2] - c[0], ch = c[3] - c[1];
        // Scaling by the longer side keeps the aspect ratio: a 100x50 crop on an 80 px figure
        // draws at 80x40.
        float box = Math.max(cw, ch);
        float size = p.size() * scale();
        float w = cw / box * size, h = ch / box * size;
        g.pose().pushPose();
        // Translating before rotating turns the picture about the figure's centre, not the screen
        // origin.
        g.pose().translate(middle[0], middle[1], 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(p.lean()));
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, (float) (amount * seen));
        g.blit(ResourceLocation.parse(f.sprite()),
            Math.round(-w / 2f), Math.round(-h / 2f), Math.round(w), Math.round(h),
            c[0], c[1], cw, ch, c[4], c[5]);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        g.pose().popPose();
    }

    /** The summon over the sky, on the summon's tick clock: a pulsing wash,
        then from tick 60 spiral arms closing on a bright core, then from tick
        100 the whiteout. */
    private void summon(GuiGraphics g, SkyView view, double t) {
        // ownSummoning is used as the figure index for the caption.
        int idx = view.state.ownSummoning();
        Sky.Figure f = Sky.figure(view.state.figures()[idx]);
        String name = name(f);
        double charging = Math.min(1, t / 60.0);
        // The wash alpha pulses between 0.03 and about 0.12 once charging reaches 1 at tick 60.
        double warm = 0.03 + 0.09 * charging * (0.5 + 0.5 * Math.sin(t * 0.16));
        g.fill(0, 0, width, height, color(0xE8DCFF, warm * seen));
        if (t >= 60.0) {
            // k grows from 0 at tick 60 to 1 at tick 100.
            double k = Math.min(1, (t - 60.0) / 40.0);
            float cx = width / 2f, cy = height / 2f;
            for (int arm = 0; arm < 6; arm++) {
                for (int step = 0; step < 26; step++) {
                    double u = step / 26.0;
                    double a = arm * Math.PI * 2 / 6 + u * 4.2 + t * 0.12;
                    // Each arm spirals inward as u rises, from 170 * (0.4 + 0.6k) px out to the
                    // centre.
                    double r = (1 - u) * 170 * (0.4 + 0.6 * k);
                    glow(g, (float) (cx + Math.cos(a) * r), (float) (cy + Math.sin(a) * r),
                        (float) (5.0 + 9.0 * (1.0 - u)), (step % 3 == 0) ? LINK : 0x9A4CFF,
                        0.30 * k * (0.4 + 0.6 * u));
                }
            }
            glow(g, cx, cy, (float) (30 + 60 * k), 0xFFFFFF, 0.5 * k);
        }
        if (t >= 100.0) {
            // The whiteout ramps over ticks 100 to 140; squaring k keeps its start gentle.
            double k = Math.min(1.0, (t - 60.0 - 40.0) / 40.0);
            g.fill(0, 0, width, height,
                color(0xF0E8FF, 0.95 * k * k * seen));
        }
        centered(g, name + " answers...", width / 2, height - 58, 0xFFE8A0);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Every path after super returns true, so clicks never reach anything below the screen.
        if (super.mouseClicked(mx, my, button)) return true;
        SkyView view = view();
        if (view == null || view.state == null) return true;
        // Input is frozen while this seat's summon plays.
        if (view.summoned(SlotView.clock()) >= 0) return true;

        // Right click drops the current selection.
        if (button == 1) {
            chosenStar = -1;
            chosenFigure = -1;
            return true;
        }
        if (button == 0) {
            // Picking waits for release, so a drag never counts as a click.
            dragging = true;
            pressX = mx;
            pressY = my;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging && button == 0) {
            // Pixels become degrees through scale(); dragging right lowers yaw, so the sky follows
            // the cursor.
            yaw = Mth.wrapDegrees(yaw - (float) dx / scale());
            pitch = Mth.clamp(pitch + (float) dy / scale(), LOWEST, HIGHEST);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            /* a press-release that barely moved is a click; anything more was
               a drag that already did its work */
            if (Math.hypot(mx - pressX, my - pressY) < 4) pick(mx, my);
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    private void pick(double mx, double my) {
        SkyView view = view();
        if (view == null || view.state == null) return;
        SkyState state = view.state;

        int figure = -1;
        int star = -1;
        // Starting at PICK means only stars within 9 px can win; the closest one wins.
        double best = PICK;
        /* nearest star of a figure not yet joined */
        for (int i = 0; i < state.figures().length; i++) {
            // Figures already joined or sent cannot be picked.
            if (state.isLinked(i) || sent.contains(i)) continue;
            Sky.Placed p = placed(state, i);
            Sky.Figure f = Sky.figure(p.figure());
            for (int s = 0; s < f.stars().length; s++) {
                float[] sky = Sky.star(p, s);
                // Picks against unchurned positions, which match the drawn ones only when no swirl
                // is running.
                float[] at = onScreen(sky[0], sky[1]);
                double d = Math.hypot(mx - at[0], my - at[1]);
                if (d < best) {
                    best = d;
                    figure = i;
                    star = s;
                }
            }
        }
        if (figure < 0) return;

        // A second star of the selected figure makes a link; a star of another figure, or the same
        // star again, just becomes the new selection.
        if (figure == chosenFigure && chosenStar >= 0 && chosenStar != star) {
            List<int[]> mine = links.computeIfAbsent(figure, k -> new ArrayList<>());
            // Ordering the pair lets links 2-5 and 5-2 dedupe as one.
            int a = Math.min(chosenStar, star);
            int b = Math.max(chosenStar, star);
            if (mine.stream().noneMatch(l -> l[0] == a && l[1] == b)) mine.add(new int[] { a, b });

            // The new star stays selected, so links can be chained star to star.
            chosenStar = star;
            TableSounds.play(CasinoClient.core(), SoundEvents.AMETHYST_BLOCK_HIT, 0.6f, 1.4f);

            int stars = Sky.figure(state.figures()[figure]).stars().length;
            // Sky.joined decides whether these links complete the figure's star count.
            if (Sky.joined(stars, mine.toArray(new int[0][]))) {
                /* the shape is complete: start its reveal and send it */
                sent.add(figure);
                revealing = figure;
                revealAt = SlotView.clock();
                // Clearing the selection keeps the next click from linking into a figure that is
                // already sent.
                chosenStar = -1;
                chosenFigure = -1;
                CasinoClient.act(1, figure, 0L);
                TableSounds.play(CasinoClient.core(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.0f);
            }
        } else {
            chosenFigure = figure;
            chosenStar = star;
            TableSounds.play(CasinoClient.core(), SoundEvents.AMETHYST_BLOCK_HIT, 0.5f, 1.8f);
        }
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Each key press turns the view 4 degrees, clamped like dragging.
        float step = 4f;
        switch (key) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> yaw = Mth.wrapDegrees(yaw - step);
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> yaw = Mth.wrapDegrees(yaw + step);
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> pitch = Mth.clamp(pitch + step, LOWEST, HIGHEST);
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> pitch = Mth.clamp(pitch - step, LOWEST, HIGHEST);
            // Other keys fall through to the parent screen, and only the handled ones return true.
            default -> { return super.keyPressed(key, scanCode, modifiers); }
        }
        return true;
    }

}
