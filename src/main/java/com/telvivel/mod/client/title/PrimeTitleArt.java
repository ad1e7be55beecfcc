package com.telvivel.mod.client.title;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Draws the Prime title screen art: background, logo with a periodic glint,
 * and textured menu buttons with pre-rendered labels.
 */
public final class PrimeTitleArt {
    /**
     * Shared logger for missing-texture and unreadable-index warnings.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Highest texture set on disk. Larger GUI scales reuse this set with
     * linear filtering.
     */
    private static final int MAX_SET = 8;
    /**
     * Every title texture path is relative to this folder in the telvivel namespace.
     */
    private static final String TEX = "textures/gui/title/";

    private PrimeTitleArt() {}

    public static void background(GuiGraphics g, int w, int h) {
        LivingWorld.render(g, w, h);
    }

    /**
     * The travel card's portal: the night backdrop with a violet gate that opens from the centre
     * as the charge builds (progress past 1 keeps it full-bleed).
     */
    public static void portal(GuiGraphics g, int w, int h, float progress) {
        g.fill(0, 0, w, h, 0xFF14061F);
        float open = Mth.clamp(progress, 0f, 1f);
        int rx = Math.round(w / 2f * open);
        int ry = Math.round(h / 2f * open);
        g.fillGradient(w / 2 - rx, h / 2 - ry, w / 2 + rx, h / 2 + ry, 0xFF6A2BB8, 0xFF2A0C4A);
    }

    /** Resource location of a title texture under textures/gui/title/. */
    private static ResourceLocation tex(String path) {
        return ResourceLocation.fromNamespaceAndPath("telvivel", TEX + path);
    }

    // Cache of which title textures exist, and the textures bound so far.
    private static final Map<ResourceLocation, Boolean> PRESENT = new HashMap<>();
    /**
     * Bound locations are kept in a list so releaseTextures can free each one; the contains check
     * keeps entries unique.
     */
    private static final List<ResourceLocation> LOADED = new ArrayList<>();

    /**
     * Binds a title texture for drawing. Returns false (logging once) if the
     * texture does not exist.
     */
    private static boolean bind(ResourceLocation loc, boolean linear) {
        Minecraft mc = Minecraft.getInstance();
        // A null entry means the texture was never checked; false means it was checked, found
        // missing and already logged, so the warning appears only once per location.
        Boolean ok = PRESENT.get(loc);
        if (ok == null) {
            ok = mc.getResourceManager().getResource(loc).isPresent();
            PRESENT.put(loc, ok);
            if (!ok) {
                LOGGER.warn("[TelviVel] Title texture missing: {}", loc);
            }
        }
        if (!ok) {
            return false;
        }
        // The filter is set on every bind because one texture can be bound with and without linear
        // filtering as the GUI scale changes.
        AbstractTexture t = mc.getTextureManager().getTexture(loc);
        if (!LOADED.contains(loc)) {
            LOADED.add(loc);
        }
        t.setFilter(linear, false);
        RenderSystem.setShaderTexture(0, t.getId());
        return true;
    }

    /** Releases every title texture bound so far. */
    public static void releaseTextures() {
        Minecraft mc = Minecraft.getInstance();
        // Each release sits in its own try so one failure does not stop the rest from being
        // released.
        for (ResourceLocation loc : LOADED) {
            try {
                mc.getTextureManager().release(loc);
            } catch (Throwable ignored) {
            }
        }
        LOADED.clear();
    }

    /** Forgets cached texture presence and the button sheet, so they are looked up again. */
    static void forgetResources() {
        // Clearing sheetFailed lets sheet() retry buttons.json after a resource reload instead of
        // staying on plain buttons.
        PRESENT.clear();
        sheet = null;
        sheetFailed = false;
    }

    // ---- shared geometry ---------------------------------------------------
    // Everything is emitted in GUI coordinates.

    private static void beginDraw() {
        // Every title quad uses position, texture and colour, with vertex alpha blended through
        // the default blend function.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
            float u0, float v0, float u1, float v1, float a) {
        // Alpha is rounded to the nearest step of 255 and clamped, with RGB left white so the
        // texture colour is unchanged. For example, a = 0.5 gives 128 << 24 | 0xFFFFFF.
        int c = Mth.clamp((int) (a * 255f + 0.5f), 0, 255) << 24 | 0xFFFFFF;
        b.addVertex(m, x0, y0, 0f).setUv(u0, v0).setColor(c);
        b.addVertex(m, x0, y1, 0f).setUv(u0, v1).setColor(c);
        b.addVertex(m, x1, y1, 0f).setUv(u1, v1).setColor(c);
        b.addVertex(m, x1, y0, 0f).setUv(u1, v0).setColor(c);
    }

    private static void finish(BufferBuilder b) {
        // build() can return null when nothing was emitted, for example when every glint strip was
        // skipped, so the draw is skipped as well.
        MeshData mesh = b.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    // ---- glint sweep ---------------------------------------------------------
    //
    // A slanted band moving left to right across a textured area, drawn as thin
    // strips clipped to the area, with alpha following a smooth falloff.

    private static final int GLINT_STRIPS = 16;     // clipped slanted quads
    /**
     * A slant of 0.6 shifts the band 0.6 pixels left for each pixel below yMid, and the same
     * amount right above it.
     */
    private static final float GLINT_SLANT = 0.6f;  // horizontal shift per pixel of height

    // Per pass: {half-width, peak alpha}.

    private static final float[][] GLINT_LOGO = {
            {14f, 0.35f}, {3.5f, 0.85f}
    };
    private static final float[][] GLINT_HERO = {
            {10f, 0.45f}, {3f, 0.90f}
    };
    private static final float[][] GLINT_STD = {
            {9f, 0.22f}, {2.5f, 0.45f}
    };
    /**
     * The logo sweeps for 1.6 s at the start of every 9 s period.
     */
    private static final long LOGO_PERIOD_MS = 9_000L;
    private static final long LOGO_SWEEP_MS = 1_600L;
    private static final long HERO_PERIOD_MS = 6_000L;
    private static final long HERO_OFFSET_MS = 3_000L;
    private static final long HERO_SWEEP_MS = 900L;

    /** Length of the hover sweep. */
    public static final long HOVER_SWEEP_MS = 550L;
    /**
     * S-curve phase in [0,1), or -1 outside its bounded episode.
     */
    public static float sweepPhase(long age, long len) {
        // A negative age or one at or past len is outside the episode, so the caller draws
        // nothing.
        if (age < 0L || age >= len) {
            return -1f;
        }
        float u = (float) age / len;
        // Smoothstep 3u² − 2u³ eases the sweep in and out. For example, u = 0.25 gives 0.15625.
        return u * u * (3f - 2f * u);
    }

    /** 0..1 progress of the bounded logo sweep, -1 between sweeps. */
    private static float logoGlint() {
        return sweepPhase(Util.getMillis() % LOGO_PERIOD_MS, LOGO_SWEEP_MS);
    }

    /** The hero sweep runs on a fixed global schedule, and only when it neither
     *  overlaps the logo sweep nor runs past the end of the logo period.
     */
    public static float heroGlint() {
        // Hero episodes start every 6 s, offset by 3 s from the global clock. Here a is the time
        // since the current episode began.
        long aligned = Util.getMillis() - HERO_OFFSET_MS;
        long a = Math.floorMod(aligned, HERO_PERIOD_MS);
        long aStart = Util.getMillis() - a;
        long pa = Math.floorMod(aStart, LOGO_PERIOD_MS);
        // The episode is drawn only if it starts after the logo sweep ends and finishes by the end
        // of the logo period, so the two sweeps never overlap on screen. With 9 s and 6 s periods,
        // some hero episodes are skipped.
        if (pa >= LOGO_SWEEP_MS && pa <= LOGO_PERIOD_MS - HERO_SWEEP_MS) {
            return sweepPhase(a, HERO_SWEEP_MS);
        }
        return -1f;
    }

    /**
     * Smoothstep falloff from 1 at the band centre to 0 at its edges.
     */
    private static float profile(float d) {
        // d is the position across the band in half-widths. Values with |d| ≥ 1 give 0.
        float t = Mth.clamp(1f - Math.abs(d), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** One sweep episode. {@code passes} is [halfWidth, peak] per pass.
     */
    private static void glint(Matrix4f m, int bx, int by, int bw, int bh, int cap, float s,
                              float v0, float tw, float th, float x0, float w, float yMid,
                              float phase, float[][] passes) {
        beginDraw();
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        Strip st = STRIP;
        st.by = by;
        st.bh = bh;
        st.v0 = v0;
        st.s = s;
        st.tw = tw;
        st.th = th;
        st.yMid = yMid;
        for (float[] pass : passes) {
            st.hw = pass[0];
            // The band centre starts one half-width left of x0 and ends one half-width right of x0
            // + w, so it enters and leaves fully faded.
            st.xc = x0 - st.hw + phase * (w + 2f * st.hw);
            for (int k = 0; k < GLINT_STRIPS; ++k) {
                // Split the band [-1, 1] into equal slices.
                st.d0 = -1f + 2f * k / GLINT_STRIPS;
                st.d1 = st.d0 + 2f / GLINT_STRIPS;
                st.a0 = profile(st.d0) * pass[1];
                st.a1 = profile(st.d1) * pass[1];
                // Slices with no alpha at either edge would be invisible, so they are not emitted.
                if (st.a0 <= 0f && st.a1 <= 0f) {
                    continue;
                }
                // With caps, the texture is split like the plate: fixed caps, stretched middle.
                if (cap <= 0) {
                    strip(b, m, st, bx, bx + bw, bx, 0f, s);
                } else {
                    strip(b, m, st, bx, bx + cap, bx, 0f, s);
                    // When the width leaves no middle, only the two caps are drawn. The middle
                    // maps one texel column across the stretched span, matching plate().
                    if (bw > 2 * cap) {
                        strip(b, m, st, bx + cap, bx + bw - cap,
                                bx + cap, cap * s, s / (bw - 2 * cap));
                    }
                    strip(b, m, st, bx + bw - cap, bx + bw,
                            bx + bw - cap, (cap + 1) * s, s);
                }
            }
        }
        finish(b);
    }

    /** Reused scratch state for drawing glint strips. */
    private static final class Strip {
        /**
         * These are clip buffers of 8 vertices each, enough for a quad after two half-plane clips.
         */
        final float[] a = new float[16];
        final float[] b = new float[16];
        float by, bh, v0, s, tw, th, yMid, xc, hw, d0, d1, a0, a1;
    }

    /**
     * A single shared instance means glint drawing is not reentrant and assumes one render thread.
     */
    private static final Strip STRIP = new Strip();

    /** Logo size in GUI pixels. */
    private static final int LOGO_W = 256;
    private static final int LOGO_H = 96;

    /** Clips one slanted strip to [xa, xb] and emits it as triangles. */
    private static void strip(BufferBuilder b, Matrix4f m, Strip st, float xa, float xb,
                              float ux, float u0, float uScale) {
        float top = st.by;
        float bottom = st.by + st.bh;
        // Each corner is offset horizontally by its height relative to yMid, which slants the
        // strip.
        float sTop = GLINT_SLANT * (top - st.yMid);
        float sBottom = GLINT_SLANT * (bottom - st.yMid);
        float[] p = st.a;
        p[0] = st.xc + st.d0 * st.hw - sTop; p[1] = top;
        p[2] = st.xc + st.d1 * st.hw - sTop; p[3] = top;
        p[4] = st.xc + st.d1 * st.hw - sBottom; p[5] = bottom;
        p[6] = st.xc + st.d0 * st.hw - sBottom; p[7] = bottom;
        // The strip is clipped against xa keeping the right side, then against xb keeping the left
        // side. The result ends up back in p.
        int n = clipX(p, 4, st.b, xa, true);
        n = clipX(st.b, n, p, xb, false);
        // The convex clipped polygon is fanned from vertex 0 into triangles. Fewer than 3 vertices
        // emit nothing.
        for (int i = 1; i + 1 < n; ++i) {
            vertex(b, m, st, p, 0, ux, u0, uScale);
            vertex(b, m, st, p, i, ux, u0, uScale);
            vertex(b, m, st, p, i + 1, ux, u0, uScale);
        }
    }

    /** Clips a polygon against the vertical line at {@code x}, keeping the side selected by {@code keepRight}. */
    private static int clipX(float[] in, int n, float[] out, float x, boolean keepRight) {
        int k = 0;
        for (int i = 0; i < n; ++i) {
            int j = (i + 1) % n;
            float ax = in[i * 2], ay = in[i * 2 + 1];
            float cx = in[j * 2], cy = in[j * 2 + 1];
            // This is one Sutherland–Hodgman pass. Inside vertices are kept, and an intersection
            // is added where an edge crosses x.
            boolean aIn = keepRight ? ax >= x : ax <= x;
            boolean cIn = keepRight ? cx >= x : cx <= x;
            if (aIn) {
                out[k * 2] = ax; out[k * 2 + 1] = ay; ++k;
            }
            if (aIn != cIn) {
                out[k * 2] = x;
                // Division is safe here: aIn != cIn implies ax != cx.
                out[k * 2 + 1] = ay + (cy - ay) * (x - ax) / (cx - ax);
                ++k;
            }
        }
        return k;
    }

    private static void vertex(BufferBuilder b, Matrix4f m, Strip st, float[] p, int i,
                               float ux, float u0, float uScale) {
        float x = p[i * 2];
        float y = p[i * 2 + 1];
        // The vertex is mapped back to band coordinates so that clipped vertices get alpha
        // interpolated between the slice's edge alphas.
        float d = (x - st.xc + GLINT_SLANT * (y - st.yMid)) / st.hw;
        float f = Mth.clamp((d - st.d0) / (st.d1 - st.d0), 0f, 1f);
        float a = st.a0 + (st.a1 - st.a0) * f;
        // u is taken in set pixels relative to the segment start, then normalised by the texture
        // size.
        float u = (u0 + (x - ux) * uScale) / st.tw;
        float v = (st.v0 + (y - st.by) * st.s) / st.th;
        b.addVertex(m, x, y, 0f).setUv(u, v).setColor(1f, 1f, 1f, a);
    }

    /** The PIXELMON PRIME logo, centred. The texture set is capped at {@link #MAX_SET};
     *  GUI scales above it use linear filtering. */
    public static void logo(GuiGraphics g, int w, int h) {
        int scale = guiScale();
        // Texture sets exist for scales 1..MAX_SET. For example, scale 10 uses set 8 with linear
        // filtering.
        int set = Math.min(scale, MAX_SET);
        boolean linear = scale > MAX_SET;
        int cx = w / 2;
        int lx = cx - LOGO_W / 2;
        Matrix4f m = g.pose().last().pose();
        if (!bind(tex("logo/logo_s" + set + ".png"), linear)) {
            logoFallback(g, cx);
            return;
        }
        beginDraw();
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        quad(b, m, lx, 0f, lx + LOGO_W, (float) LOGO_H, 0f, 0f, 1f, 1f, 1f);
        finish(b);
        // Glint over the logo, using the same texture set.
        float phase = logoGlint();
        if (phase >= 0f && bind(tex("logo/glint_s" + set + ".png"), linear)) {
            // Clipped to the logo's own bounds.
            glint(m, lx, 0, LOGO_W, LOGO_H, 0, set,
                    0f, LOGO_W * set, LOGO_H * set,
                    cx - LOGO_W / 2 + 13f, LOGO_W - 26f, 47.5f,
                    phase, GLINT_LOGO);
        }
    }

    /** Text logo used when the logo texture is missing. */
    private static void logoFallback(GuiGraphics g, int cx) {
        Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        g.pose().translate(cx, 30f, 0f);
        g.pose().scale(3f, 3f, 1f);
        g.drawCenteredString(font, "§lPIXELMON PRIME", 0, 0, 0xFFFFE08A);
        g.pose().popPose();
    }

    // ---- buttons -------------------------------------------------------------
    // Plates are stretched horizontally between fixed-width caps. Labels are
    // pre-rendered sprites per state; hover crossfades the normal and hover
    // plate and label via vertex alpha. Without the label sheet, the message is
    // drawn with the font instead.

    /** Layout of the button and label sheets. */
    private static final ResourceLocation BUTTONS_INDEX = ResourceLocation.fromNamespaceAndPath(
            "telvivel", "title/buttons.json");

    private static Sheet sheet;
    private static boolean sheetFailed;

    private static int guiScale() {
        // The scale is rounded and kept at least 1 so it always selects a valid set index.
        return Math.max(1, (int) Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
    }

    private static final class Sheet {
        int padL;
        int padT;
        int padR;
        int rowW;
        int rowH;
        int cap;
        int labelBoxH;
        final List<String> rows = new ArrayList<>();
        final Map<String, Integer> labelDy = new HashMap<>();
        // Per set: id -> [u, v, w, h] in that set's label texture.
        @SuppressWarnings("unchecked")
        final Map<String, int[]>[] labels = new Map[MAX_SET + 1];
        final int[] labelTexW = new int[MAX_SET + 1];
        final int[] labelTexH = new int[MAX_SET + 1];
    }

    /** Loads buttons.json once. Returns null when it is missing or unreadable,
     * in which case callers fall back to plain buttons. */
    private static Sheet sheet() {
        // After a failure, this keeps returning null without re-reading until forgetResources is
        // called.
        if (sheet != null || sheetFailed) {
            return sheet;
        }
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                    .getResource(BUTTONS_INDEX);
            if (res.isEmpty()) {
                throw new IllegalStateException("missing " + BUTTONS_INDEX);
            }
            JsonObject root;
            try (Reader r = res.get().openAsReader()) {
                root = JsonParser.parseReader(r).getAsJsonObject();
            }
            Sheet s = new Sheet();
            JsonArray pad = root.getAsJsonArray("pad_gui");
            s.padL = pad.get(0).getAsInt();
            s.padT = pad.get(1).getAsInt();
            s.padR = pad.get(2).getAsInt();
            JsonArray row = root.getAsJsonArray("row_gui");
            s.rowW = row.get(0).getAsInt();
            s.rowH = row.get(1).getAsInt();
            s.cap = root.get("cap_gui").getAsInt();
            s.labelBoxH = root.get("label_box_gui_h").getAsInt();
            for (JsonElement e : root.getAsJsonArray("rows")) {
                s.rows.add(e.getAsString());
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("label_dy_gui").entrySet()) {
                s.labelDy.put(e.getKey(), e.getValue().getAsInt());
            }
            JsonObject labels = root.getAsJsonObject("labels");
            for (int k = 1; k <= MAX_SET; ++k) {
                JsonObject set = labels.getAsJsonObject("s" + k);
                Map<String, int[]> map = new HashMap<>();
                int tw = 0;
                int th = 0;
                for (Map.Entry<String, JsonElement> e : set.entrySet()) {
                    JsonArray a = e.getValue().getAsJsonArray();
                    int[] rect = {a.get(0).getAsInt(), a.get(1).getAsInt(),
                            a.get(2).getAsInt(), a.get(3).getAsInt()};
                    map.put(e.getKey(), rect);
                    // The label texture size is taken as the furthest rect edge, because the JSON
                    // gives no explicit size.
                    tw = Math.max(tw, rect[0] + rect[2]);
                    th = Math.max(th, rect[1] + rect[3]);
                }
                s.labels[k] = map;
                s.labelTexW[k] = tw;
                s.labelTexH[k] = th;
            }
            // sheet is assigned only after everything has parsed, so a partial sheet is never
            // seen.
            sheet = s;
        } catch (Throwable t) {
            sheetFailed = true;
            LOGGER.warn("[TelviVel] Title button index unavailable, using plain buttons", t);
        }
        return sheet;
    }

    /**
     * Draws one title button. {@code key} names the label sprite. Returns false
     * when it cannot be drawn from the sheet, so the caller can fall back to a
     * plain widget.
     */
    public static boolean menuButton(GuiGraphics g, String key, boolean hero,
                                     int x, int y, int w, int h,
                                     float hoverT, boolean pressed, boolean active,
                                     float glint, Component message) {
        Sheet s = sheet();
        if (s == null || key == null) {
            return false;
        }
        int scale = guiScale();
        int set = Math.min(scale, MAX_SET);
        boolean linear = scale > MAX_SET;
        String kind = hero ? "hero" : "std";
        Map<String, int[]> labels = s.labels[set];
        // A key without a normal label in this set falls back to a plain widget.
        if (labels == null || !labels.containsKey(key + ".normal")) {
            return false;
        }

        // Plate layer.
        ResourceLocation plates = tex("buttons/buttons_s" + set + ".png");
        ResourceLocation text = tex("buttons/labels_s" + set + ".png");
        if (!bind(plates, linear)) {
            return false;
        }
        Matrix4f m = g.pose().last().pose();
        int bx = x - s.padL;
        int by = y - s.padT;
        int bw = w + s.padL + s.padR;
        float tw = s.rowW * set;
        // The plate texture is assumed to hold all rows stacked vertically, each row rowW × rowH
        // at set scale.
        float th = s.rows.size() * s.rowH * set;

        hoverT = Mth.clamp(hoverT, 0f, 1f);

        beginDraw();
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        if (!active) {
            plate(b, m, s, kind + ".disabled", bx, by, bw, set, tw, th, 1f);
        } else if (pressed) {
            plate(b, m, s, kind + ".pressed", bx, by, bw, set, tw, th, 1f);
        } else {
            plate(b, m, s, kind + ".normal", bx, by, bw, set, tw, th, 1f);
            // The hover plate fades in over the normal plate. The 0.004 threshold skips alpha
            // values that would round to 0 or 1.
            if (hoverT > 0.004f) {
                plate(b, m, s, kind + ".hover", bx, by, bw, set, tw, th, hoverT);
            }
        }
        finish(b);

        if (bind(text, linear)) {
            beginDraw();
            BufferBuilder lb = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            float ltw = s.labelTexW[set];
            float lth = s.labelTexH[set];
            int cx = x + w / 2;
            int ly = y + (h - s.labelBoxH) / 2;
            if (!active) {
                label(lb, m, s, labels, key + ".disabled", "disabled", cx, ly, set, ltw, lth, 1f);
            } else if (pressed) {
                label(lb, m, s, labels, key + ".pressed", "pressed", cx, ly, set, ltw, lth, 1f);
            } else {
                // The normal and hover labels crossfade, fading out the one that is nearly
                // invisible.
                if (hoverT < 0.996f) {
                    label(lb, m, s, labels, key + ".normal", "normal", cx, ly, set, ltw, lth, 1f - hoverT);
                }
                if (hoverT > 0.004f) {
                    label(lb, m, s, labels, key + ".hover", "hover", cx, ly, set, ltw, lth, hoverT);
                }
            }
            finish(lb);
        } else {
            // Label sheet missing: draw the message with the font.
            Font font = Minecraft.getInstance().font;
            g.drawString(font, message,
                    x + (w - font.width(message)) / 2, y + (h - 8) / 2,
                    active ? 0xFF122A56 : 0xFF6E727A, false);
        }

        int glintRow = s.rows.indexOf(kind + ".glint");
        // The plates texture is rebound because the label texture replaced it in slot 0.
        if (active && glint >= 0f && glintRow >= 0 && bind(plates, linear)) {
            glint(m, bx, by, bw, s.rowH, s.cap, set,
                    glintRow * s.rowH * set, tw, th,
                    x, w, y + h / 2f, glint, hero ? GLINT_HERO : GLINT_STD);
        }
        return true;
    }

    /** Draws one plate row as left cap, stretched middle and right cap. */
    private static void plate(BufferBuilder b, Matrix4f m, Sheet s, String row,
                              int bx, int by, int bw, int set,
                              float tw, float th, float a) {
        int r = s.rows.indexOf(row);
        if (r < 0) {
            return;
        }
        int cap = s.cap;
        float v0 = r * s.rowH * set / th;
        float v1 = (r + 1) * s.rowH * set / th;
        int y1 = by + s.rowH;
        // The texture row is laid out as a left cap, a one-pixel middle column and a right cap, so
        // the row is 2·cap+1 GUI pixels wide.
        quad(b, m, bx, by, bx + cap, y1, 0f, v0, cap * set / tw, v1, a);
        quad(b, m, bx + cap, by, bx + bw - cap, y1,
                cap * set / tw, v0, (cap + 1) * set / tw, v1, a);
        quad(b, m, bx + bw - cap, by, bx + bw, y1,
                (cap + 1) * set / tw, v0, (2 * cap + 1) * set / tw, v1, a);
    }

    /** One pre-rendered label, centred horizontally on {@code cx}, top at {@code ly} plus the state's offset. */
    private static void label(BufferBuilder b, Matrix4f m, Sheet s, Map<String, int[]> labels,
                              String id, String state, int cx, int ly, int set,
                              float ltw, float lth, float a) {
        int[] r = labels.get(id);
        if (r == null) {
            return;
        }
        // Rects are in set pixels, so dividing by set gives GUI size.
        float gw = (float) r[2] / set;
        float gh = (float) r[3] / set;
        float x0 = cx - gw / 2f;
        float y0 = ly + s.labelDy.getOrDefault(state, 0);
        quad(b, m, x0, y0, x0 + gw, y0 + gh,
                r[0] / ltw, r[1] / lth, (r[0] + r[2]) / ltw, (r[1] + r[3]) / lth, a);
    }
}
