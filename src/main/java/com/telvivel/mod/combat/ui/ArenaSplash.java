package com.telvivel.mod.combat.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Renders the arena's staged splash moments as cinematic overlays. Two registers:
 *
 * <p><b>FULL</b> — run start and run end. Two letterbox bars ease in from the edges
 * and out again, accent beams with diamond tips grow outward above and below the
 * title, the title comes on letter-by-letter, and the detail line resolves beneath
 * it. Win and loss use the same presentation and timing as the run start, each with
 * its own palette.
 *
 * <p><b>STING</b> — companion down / up / lost and the Overdrive-earned moment. A
 * beam with diamond tips flashes under the title, the title punches in big and
 * settles into place with a glowing halo, tinting toward white for the first
 * moments, and the sub-line fades in beneath it.
 *
 * <p>A down / up / lost sting arriving while a FULL splash is still playing is queued
 * and shown once the FULL splash ends.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class ArenaSplash {

    private enum Register { FULL, STING }

    /** Color story for one splash: core glyph color, outer halo tint, rule/beam color,
     *  and the sub-line color. */
    private record Palette(int core, int halo, int accent, int sub) {}

    // Full-size register palettes.
    private static final Palette GOLD    = new Palette(0xFFF6E6B0, 0xFFB9892E, 0xFFE7A94C, 0xFFD8CBA0);
    private static final Palette TRIUMPH = new Palette(0xFFFFF3C4, 0xFFC9A227, 0xFFFFD75E, 0xFFF2E3A8);
    private static final Palette VOID    = new Palette(0xFFE8B4B8, 0xFF7A1F2B, 0xFFC03040, 0xFFCDA0A6);

    // Sting palettes.
    private static final Palette DOWN = new Palette(0xFFFFD9D9, 0xFF8F1D1D, 0xFFE04545, 0xFFE8B9B9);
    private static final Palette RISE = new Palette(0xFFE9FFD9, 0xFF2E7D32, 0xFF7CDD6B, 0xFFCBE8BC);
    private static final Palette LOST = new Palette(0xFFE3D5F5, 0xFF4A2B7A, 0xFF9B59D0, 0xFFC9B8E8);

    private static final long FULL_MS = 6800;     // One timing for every full-size splash.
    private static final long STING_MS = 3200;
    private static final long APEX_MS = 3600;     // Same register as a sting.

    private static Register register;
    private static String title = "";
    private static String subtitle = "";
    private static Palette palette = GOLD;
    private static int subColor;
    private static long began = -1L;
    private static long length;
    private static String pending[] = null;       // one queued sting, shown once the FULL splash ends

    private ArenaSplash() {}

    /** Palette for a type-themed splash: all four colors are derived from the type color. */
    private static Palette typedPalette(int rgb) {
        // Alpha is forced opaque here because TypeColors results are treated as plain RGB.
        return new Palette(
            0xFF000000 | TypeColors.brighten(rgb, 0.65f),
            0xFF000000 | TypeColors.darken(rgb, 0.45f),
            0xFF000000 | TypeColors.brighten(rgb, 0.25f),
            0xFF000000 | TypeColors.brighten(rgb, 0.45f));
    }

    /** Shows the splash for {@code animation} if it is aimed at the local player. */
    public static void accept(int entityId, String animation) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || entityId != mc.player.getId()) return;
        boolean sting = animation.startsWith("arena.splashdown")
                || animation.startsWith("arena.splashup")
                || animation.startsWith("arena.splashlost");
        // A sting arriving mid-FULL splash waits for it to finish; only the latest one is kept.
        if (sting && began >= 0 && register == Register.FULL && System.currentTimeMillis() - began < length) {
            pending = new String[] { animation };
            return;
        }
        show(animation);
    }

    private static void show(String animation) {
        // The limit of 3 keeps everything after the second '#' in p[2], so a name or arena may
        // itself contain '#'. A missing part leaves p shorter, and each case falls back to a
        // default.
        String[] p = animation.split("#", 3);
        switch (p[0]) {
            case "arena.splashstart" -> {
                // Any unknown difficulty id shows the medium line and color through the defaults
                // below.
                String diff = p.length > 1 ? p[1] : "medium";
                title = (p.length > 2 ? p[2] : "THE ARENA").toUpperCase(Locale.ROOT);
                subtitle = difficultyLine(diff);
                subColor = difficultyColor(diff);
                // Same register + timing as the end splash (one symmetric ceremony).
                palette = GOLD;
                begin(Register.FULL, FULL_MS);
            }
            case "arena.splashwin" -> {
                // Symmetric with the start: same register and timing as run start.
                int waves = parseInt(p, 1);
                String arena = p.length > 2 ? p[2] : "the arena";
                title = "THE SANDS BOW TO YOU";                // Fixed verdict.
                subtitle = "All " + waves + " waves conquered — " + arena;
                palette = TRIUMPH;
                subColor = palette.sub();
                begin(Register.FULL, FULL_MS);
            }
            case "arena.splashloss" -> {
                // Same staged register as the win, with a darker palette.
                int waves = parseInt(p, 1);
                // Unlike the win splash, this prefixes "the " to the given arena name.
                String arena = p.length > 2 ? "the " + p[2] : "the arena";
                title = "THE SANDS CLAIM YOU";
                // Zero waves covers both a literal 0 and an unparseable or missing count.
                subtitle = waves > 0
                        ? waves + (waves == 1 ? " wave" : " waves") + " held — " + arena + " remembers."
                        : "No waves held — the sands keep the score.";
                palette = VOID;
                subColor = palette.sub();
                begin(Register.FULL, FULL_MS);
            }
            case "arena.splashdown" -> {
                title = name(p).toUpperCase(Locale.ROOT) + " IS DOWN";
                subtitle = "Stand in their light to bring them back.";
                palette = DOWN;
                subColor = palette.sub();
                begin(Register.STING, STING_MS);
                ui(SoundEvents.BELL_RESONATE, 0.55f, 0.8f);
            }
            case "arena.splashup" -> {
                title = name(p).toUpperCase(Locale.ROOT) + " RISES";
                subtitle = "Back in the fight.";
                palette = RISE;
                subColor = palette.sub();
                begin(Register.STING, STING_MS);
                ui(SoundEvents.PLAYER_LEVELUP, 1.5f, 0.5f);
            }
            case "arena.splashlost" -> {
                title = name(p).toUpperCase(Locale.ROOT) + " IS LOST";
                subtitle = "Beyond the light's reach.";
                palette = LOST;
                subColor = palette.sub();
                begin(Register.STING, STING_MS);
                // SOUL_ESCAPE is a holder, so the event is taken via value(), unlike the other
                // sounds.
                ui(SoundEvents.SOUL_ESCAPE.value(), 0.6f, 0.9f);
            }
            case "overdrive.apex" -> {
                // The Overdrive-earned moment: the title in the type's color, in the
                // sting register.
                String type = p.length > 1 ? p[1] : "normal";
                title = (p.length > 2 ? p[2] : "APEX").toUpperCase(Locale.ROOT);
                subtitle = "OVERDRIVE — you are the apex.";
                palette = typedPalette(TypeColors.rgb(type));
                subColor = palette.sub();
                begin(Register.STING, APEX_MS);
            }
            default -> { }
        }
    }

    private static void begin(Register r, long ms) {
        register = r;
        began = System.currentTimeMillis();
        length = ms;
    }

    private static String name(String[] p) {
        // An empty name field falls back to "AN ALLY" as well as a missing one.
        return p.length > 1 && !p[1].isEmpty() ? p[1] : "AN ALLY";
    }

    private static int parseInt(String[] p, int i) {
        // A missing or non-numeric field gives 0 rather than failing the splash.
        try { return p.length > i ? Integer.parseInt(p[i]) : 0; }
        catch (NumberFormatException e) { return 0; }
    }

    private static String difficultyLine(String id) {
        return switch (id) {
            case "easy" -> "Easy Difficulty";
            case "normal" -> "Normal Difficulty";
            case "medium" -> "Medium Difficulty";
            case "hard" -> "Hard Difficulty";
            case "insanity" -> "Insanity Difficulty";
            case "deathsentence" -> "Death-Sentence Difficulty";
            case "endless" -> "The Endless Siege";
            default -> "Medium Difficulty";
        };
    }

    private static int difficultyColor(String id) {
        return switch (id) {
            case "easy" -> 0xFF7DE39A;
            case "normal" -> 0xFF3FCC6E;
            case "medium" -> 0xFFF4D03F;
            case "hard" -> 0xFFEE8A2E;
            case "insanity" -> 0xFFE74C3C;
            case "deathsentence" -> 0xFFC0392B;
            case "endless" -> 0xFFA25CE0;
            default -> 0xFFF4D03F;
        };
    }

    private static void ui(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // The layer is registered above all others, so the splash draws over the rest of the HUD.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("telvivel", "arena_splash"), ArenaSplash::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        if (began < 0) return;
        Minecraft mc = Minecraft.getInstance();
        // With no player or level the splash and any queued sting are dropped, so nothing
        // reappears after a world change.
        if (mc.player == null || mc.level == null) { began = -1L; pending = null; return; }

        long now = System.currentTimeMillis();
        long elapsed = now - began;
        if (elapsed >= length) {
            began = -1L;
            // The queued sting starts only here, on the first frame after the FULL splash times
            // out, so it gets its full length measured from that frame rather than from its
            // arrival.
            if (pending != null) { String next = pending[0]; pending = null; show(next); }
            return;
        }

        if (register == Register.FULL) {
            renderFull(g, mc.font, elapsed);
        } else {
            renderSting(g, mc.font, elapsed);
        }
    }

    // ---- FULL register -------------------------------------------------------

    private static void renderFull(GuiGraphics g, Font font, long ms) {
        int w = g.guiWidth(), h = g.guiHeight();

        // Edges: bars ease in over 600ms, ease out over the final 1400.
        float in = outCubic(clamp01(ms / 600f));
        // The fade-out is keyed to length, not to FULL_MS, so it stays aligned if the timing
        // changes. With 6800ms it starts at 5400ms.
        float out = ms > length - 1400 ? inCubic(clamp01((ms - (length - 1400)) / 1400f)) : 0f;
        // stage is 0 before the start, reaches 1 by 600ms, and returns to 0 at the end; bar height
        // is at most 15% of the screen height.
        float stage = in * (1f - out);
        int bar = (int) (h * 0.15f * stage);
        if (bar > 0) {
            g.fillGradient(0, 0,       w, bar,         0xE8000000, 0xC4000000);
            g.fillGradient(0, h - bar, w, h,           0xC4000000, 0xE8000000);
            int hairline = withAlpha(palette.accent(), 0.45f * stage);    // panel-style accent rule
            g.fill(0, bar,     w, bar + 1,     hairline);
            g.fill(0, h - bar - 1, w, h - bar, hairline);
        }

        int cx = w / 2;
        int titleY = (int) (h * 0.335f);
        float breath = 0.5f + 0.5f * Mth.sin(ms / 640f);                 // slow halo pulse

        // Beams above and below the title grow outward from the center.
        float beam = outCubic(clamp01((ms - 550) / 650f)) * (1f - out);
        if (beam > 0f) {
            int len = (int) (w * 0.27f * beam);
            int beamTop = titleY - 14;
            int beamBot = titleY + 34;
            drawBeam(g, cx, beamTop, len, beam);
            drawBeam(g, cx, beamBot, len, beam);
            // Diamonds at the beam tips.
            drawDiamond(g, cx - len, beamTop, withAlpha(palette.accent(), beam));
            drawDiamond(g, cx + len, beamTop, withAlpha(palette.accent(), beam));
            drawDiamond(g, cx - len, beamBot, withAlpha(palette.accent(), beam));
            drawDiamond(g, cx + len, beamBot, withAlpha(palette.accent(), beam));
        }

        float titleAlpha = 1f - out;

        // The title comes on letter-by-letter.
        float track = 3.5f - 1.5f * outCubic(clamp01((ms - 250) / 1150f));   // tracking settles in
        float haloBoost = 0.16f + 0.1f * breath;
        // The title clock begins 250ms in. With 28ms between letters and 480ms per letter, a
        // 20-letter title finishes at 250 + 19*28 + 480 = 1262ms.
        drawStagedTitle(g, font, title, cx, titleY, 2.9f, track, ms - 250, 28f, titleAlpha, haloBoost);

        // Detail line resolves after the title lands.
        float subIn = outCubic(clamp01((ms - 1050) / 700f));
        if (subIn > 0f) {
            float a = subIn * (1f - out);
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(cx, titleY + 46 + (1f - subIn) * 8f, 0);
            pose.scale(1.35f, 1.35f, 1f);
            int sw = font.width(subtitle);
            g.drawString(font, subtitle, -sw / 2, 0, withAlpha(subColor, a), false);
            pose.popPose();
        }
    }

    // ---- STING register ------------------------------------------------------

    private static void renderSting(GuiGraphics g, Font font, long ms) {
        int w = g.guiWidth(), h = g.guiHeight();

        // Fast in over 250ms, out over the final 900.
        float in = outQuint(clamp01(ms / 250f));
        float out = ms > length - 900 ? inCubic(clamp01((ms - (length - 900)) / 900f)) : 0f;
        float stage = in * (1f - out);
        // Skips drawing in the first few ms and the final fade, where everything would be near
        // invisible anyway.
        if (stage <= 0.01f) return;

        int cx = w / 2;
        int y = (int) (h * 0.24f);

        // The white flash lasts only the first 140ms and goes from fully white to the palette
        // core.
        float flash = ms < 140 ? (1f - ms / 140f) : 0f;     // brief white flash at the start
        // The check is by identity, so only the DOWN sting strobes. Because of abs(), it never
        // drops below 0.72.
        float pulse = palette == DOWN
                ? 0.72f + 0.28f * Math.abs(Mth.sin(ms / 430f))   // the "down" strobe
                : 0.85f + 0.15f * Mth.sin(ms / 520f);

        // Beam with diamond tips under the title.
        float beam = outCubic(clamp01((ms - 60) / 380f)) * (1f - out);
        if (beam > 0f) {
            int len = (int) (w * 0.14f * beam);
            drawBeam(g, cx, y + 13, len, beam * 0.9f);
            drawDiamond(g, cx - len, y + 13, withAlpha(palette.accent(), beam));
            drawDiamond(g, cx + len, y + 13, withAlpha(palette.accent(), beam));
        }

        PoseStack pose = g.pose();
        pose.pushPose();
        // Scale starts at 3.2 (2 * 1.6) and settles to 2.0 as the 250ms quint ease-in completes.
        float scale = 2.0f * (1f + 0.6f * (1f - in));        // punches in big, settles
        pose.translate(cx, y, 0);
        pose.scale(scale, scale, 1f);

        int tw = font.width(title);
        float a = stage * pulse;
        // The flash raises the halo's alpha factor from 0.30 toward 0.80 in the first 140ms.
        int halo = withAlpha(palette.halo(), a * (0.30f + flash * 0.5f));
        g.drawString(font, title, -tw / 2 - 1, 0, halo, false);
        g.drawString(font, title, -tw / 2 + 1, 0, halo, false);
        g.drawString(font, title, -tw / 2, -1, halo, false);
        g.drawString(font, title, -tw / 2, 1, halo, false);
        int core = flash > 0f ? blend(palette.core(), 0xFFFFFFFF, flash) : palette.core();
        g.drawString(font, title, -tw / 2, 0, withAlpha(core, a), false);
        pose.popPose();

        // Sub-line fades in under the title.
        float subIn = outCubic(clamp01((ms - 300) / 400f));
        if (subIn > 0f) {
            int sw = font.width(subtitle);
            g.drawString(font, subtitle, cx - sw / 2, y + 22, withAlpha(palette.sub(), subIn * (1f - out) * 0.9f), false);
        }
    }

    // ---- Shared draw helpers -------------------------------------------------

    /** Title drawn glyph-by-glyph: each character fades and rises in
     *  {@code stagger} ms after the previous one, and every glyph carries its own
     *  outer halo. */
    private static void drawStagedTitle(GuiGraphics g, Font font, String text, int cx, int y,
                                        float scale, float tracking, long sinceMs, float stagger,
                                        float alphaMul, float haloBoost) {
        // Letters appear only once sinceMs is positive, so the FULL title stays empty for its
        // first 250ms.
        if (sinceMs <= 0 || text.isEmpty()) return;
        int n = text.length();
        float[] widths = new float[n];
        float total = 0f;
        for (int i = 0; i < n; i++) {
            // Widths are measured per character, so the total width includes tracking. Centering
            // uses the sum of the glyphs plus the gaps between them, not font.width(text).
            widths[i] = font.width(String.valueOf(text.charAt(i)));
            total += widths[i] + (i < n - 1 ? tracking : 0f);
        }
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, y, 0);
        pose.scale(scale, scale, 1f);
        float x = -total / 2f;
        for (int i = 0; i < n; i++) {
            // Letter i starts i*stagger ms after the first one and takes 480ms to finish rising 10
            // units.
            float p = outCubic(clamp01((sinceMs - i * stagger) / 480f));
            if (p > 0.01f) {
                float rise = (1f - p) * 10f;                       // slams up from below
                float a = p * alphaMul;
                String c = String.valueOf(text.charAt(i));
                int halo = withAlpha(palette.halo(), a * (0.30f + haloBoost));
                pose.pushPose();
                pose.translate(x, -rise, 0);
                g.drawString(font, c, -1, 0, halo, false);
                g.drawString(font, c, 1, 0, halo, false);
                g.drawString(font, c, 0, -1, halo, false);
                g.drawString(font, c, 0, 1, halo, false);
                g.drawString(font, c, 0, 0, withAlpha(palette.core(), a), false);
                pose.popPose();
            }
            // The position advances even for letters not yet drawn, so each glyph lands at its
            // final x and the line never shifts.
            x += widths[i] + tracking;
        }
        pose.popPose();
    }

    private static void drawBeam(GuiGraphics g, int cx, int y, int len, float alpha) {
        g.fill(cx - len, y, cx + len, y + 1, withAlpha(palette.accent(), alpha * 0.9f));
        // The halo lines above and below span 86% of the beam length, which tapers the ends.
        g.fill(cx - (int) (len * 0.86f), y - 1, cx + (int) (len * 0.86f), y, withAlpha(palette.halo(), alpha * 0.35f));
        g.fill(cx - (int) (len * 0.86f), y + 1, cx + (int) (len * 0.86f), y + 2, withAlpha(palette.halo(), alpha * 0.35f));
    }

    /**
     * This is a 5-pixel-tall diamond centred on (cx, cy) with widths 1, 3, 5, 3, 1.
     */
    private static void drawDiamond(GuiGraphics g, int cx, int cy, int argb) {
        g.fill(cx, cy - 2, cx + 1, cy - 1, argb);
        g.fill(cx - 1, cy - 1, cx + 2, cy, argb);
        g.fill(cx - 2, cy, cx + 3, cy + 1, argb);
        g.fill(cx - 1, cy + 1, cx + 2, cy + 2, argb);
        g.fill(cx, cy + 2, cx + 1, cy + 3, argb);
    }

    private static float clamp01(float t) { return Mth.clamp(t, 0f, 1f); }
    private static float outCubic(float t) { float u = 1f - t; return 1f - u * u * u; }
    private static float inCubic(float t) { return t * t * t; }
    private static float outQuint(float t) { float u = 1f - t; return 1f - u * u * u * u * u; }

    private static int withAlpha(int rgb, float alpha) {
        // Alpha is clamped, so factors above 1 (for example, the halo boosts) saturate at 255.
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        // Alpha values below 5 are forced to 0; this makes the end of a fade fully transparent.
        if (a < 5) a = 0;
        // Any alpha already in rgb is discarded; only the low 24 bits are kept.
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * This blend is linear per channel, and the result is always opaque. With t=0.5, 0xFF000000
     * toward 0xFFFFFFFF gives 0xFF7F7F7F.
     */
    private static int blend(int from, int to, float t) {
        int fr = (from >> 16) & 0xFF, fg = (from >> 8) & 0xFF, fb = from & 0xFF;
        int tr = (to >> 16) & 0xFF, tg = (to >> 8) & 0xFF, tb = to & 0xFF;
        return 0xFF000000
                | ((int) (fr + (tr - fr) * t) << 16)
                | ((int) (fg + (tg - fg) * t) << 8)
                | (int) (fb + (tb - fb) * t);
    }
}
