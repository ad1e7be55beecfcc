package com.telvivel.mod.combat.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * The travel-moment animation between realms.
 *
 * <p>Two finales:
 * <ul>
 *   <li><b>Arena</b> – a gold beacon-flash summons; the screen dissolves into rings
 *       of light.</li>
 *   <li><b>Reaches</b> – the world tears open into a violet vortex with a jagged
 *       rift across the middle.</li>
 * </ul>
 *
 * <p>Render-only: the screen draws the animation, plays its sounds and closes itself
 * once the animation has finished.
 */
public class RealmTransitionScreen extends Screen {

    private static final long DURATION_MS = 3200;

    /** "id#realm#subtitle"; realm and subtitle are optional. */
    public static void open(String animationId) {
        Minecraft mc = Minecraft.getInstance();
        // With no player in the world the transition is skipped entirely and no screen opens.
        if (mc.player == null) return;
        // The limit of 3 keeps any further '#' inside the subtitle. The first part is never read,
        // and anything but "reaches", including a missing realm, gives the Arena finale.
        String[] parts = animationId.split("#", 3);
        String kind = parts.length > 1 ? parts[1] : "arena";
        String sub = parts.length > 2 ? parts[2] : "";
        mc.setScreen(new RealmTransitionScreen("reaches".equals(kind), sub));
    }

    private final boolean reaches;
    private final String subtitle;
    private long startMs;
    private boolean punched;

    private RealmTransitionScreen(boolean reaches, String subtitle) {
        super(Component.literal(reaches ? "Breaching the Reaches" : "Entering the Arena"));
        this.reaches = reaches;
        this.subtitle = subtitle;
    }

    @Override
    protected void init() {
        // The clock starts here rather than in the constructor, so all timing counts from when the
        // screen is shown.
        startMs = Util.getMillis();
        // The opening sting — a horn & a gate as the light gathers / the portal opens.
        try {
            SoundManager sm = Minecraft.getInstance().getSoundManager();
            if (reaches) {
                sm.play(SimpleSoundInstance.forUI(SoundEvents.PORTAL_TRAVEL, 0.5f, 0.65f));
                sm.play(SimpleSoundInstance.forUI(SoundEvents.BEACON_DEACTIVATE, 0.6f, 0.55f));
            } else {
                sm.play(SimpleSoundInstance.forUI(SoundEvents.RAID_HORN.value(), 0.9f, 0.8f));
                sm.play(SimpleSoundInstance.forUI(SoundEvents.BEACON_ACTIVATE, 1.1f, 0.6f));
            }
        } catch (Throwable ignored) {
            // never let sound break the transition frame
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // t reaches 1.0 after DURATION_MS, so 3200 ms, but keeps growing. The close at 1.25 lands
        // at about 4000 ms, leaving the full-screen flood on display after the drawn animation
        // ends.
        float t = (Util.getMillis() - startMs) / (float) DURATION_MS; // 0..~1
        try {
            if (reaches) voidTear(g, width, height, t);
            else goldSummons(g, width, height, t);
        } catch (Throwable ignored) {
            // never let the flair throw — fall back to a flat fill
            g.fill(0, 0, width, height, reaches ? 0xFF0A0512 : 0xFF160E02);
        }
        // The arrival pop — the deep hit, fired near the end of the animation.
        if (!punched && t >= 0.78f) {
            punched = true;
            try {
                SoundManager sm = Minecraft.getInstance().getSoundManager();
                sm.play(SimpleSoundInstance.forUI(reaches ? SoundEvents.SOUL_ESCAPE.value() : SoundEvents.RAID_HORN.value(), reaches ? 0.6f : 1.3f, 0.9f));
            } catch (Throwable ignored) { }
        }
        // Hand control back once the final flood has landed.
        if (t >= 1.25f && minecraft != null) minecraft.setScreen(null);
    }

    // ===================================================================
    //  Arena — a beacon-flash summons
    // ===================================================================

    private void goldSummons(GuiGraphics g, int w, int h, float t) {
        int cx = w / 2, cy = h / 2;
        // At 24 rad per unit of t, this pulses roughly every 0.26 of the animation, about 840 ms.
        float breathe = 0.5f + 0.5f * Mth.sin(t * 24f);
        g.fillGradient(0, 0, w, h, 0xFF1A1004, 0xFF241102);

        PoseStack pose = g.pose();
        // Radial god-rays fanning out from the core.
        for (int i = 0; i < 10; i++) {
            // 0.62831855 is 2π/10, so the ten rays are spaced evenly around the core.
            float a = t * 1.4f + i * 0.62831855f;
            pose.pushPose();
            pose.translate(cx, cy, 0);
            pose.mulPose(Axis.ZP.rotation(a));
            // The ray length grows from 25% to 80% of the larger screen side and is capped once t
            // reaches 0.625.
            int len = (int) (Math.max(w, h) * (0.25f + 0.55f * Math.min(1f, t * 1.6f)));
            g.fillGradient(-1, -len, 2, 0, withAlpha(0xE7A94C, 0.05f + 0.1f * breathe), 0x00000000);
            pose.popPose();
        }

        // Expanding gold shock-rings, staggered so it never reads the same.
        for (int ring = 0; ring < 7; ring++) {
            // Each ring has its own speed and phase offset, so the rings never pulse in unison.
            // frac wraps the value back to 0..1, so each ring restarts from the centre.
            float rp = frac(t * (1.1f + ring * 0.13f) + ring * 0.31f);
            rp = rp * rp; // ease outward so they rush
            float r = rp * Math.max(w, h) * 0.72f;
            float fade = (1f - rp) * (0.25f + 0.55f * Math.min(1f, t * 2f));
            int n = 42;
            int c = ring % 2 == 0 ? 0xF6E6B0 : 0xE7A94C;
            for (int i = 0; i < n; i++) {
                double ang = i * (Math.TAU / n) + ring * 0.4;
                int x = cx + (int) (Math.cos(ang) * r);
                // The vertical radius is scaled by 0.82, so each ring draws as an ellipse.
                int y = cy + (int) (Math.sin(ang) * r * 0.82);
                int s = 1 + (int) (rp * 2.4f);
                g.fill(x, y, x + s, y + s, withAlpha(c, fade));
            }
        }

        // Upward motes streaming like molten embers off the floor.
        for (int i = 0; i < 26; i++) {
            float lift = frac(t * (0.9f + (i % 5) * 0.22f) + i * 0.173f);
            // The motes are placed across the width by i*97+31 modulo w. On a very narrow screen
            // several share a column.
            int x = (i * 97 + 31) % w;
            int y = (int) (h * (1f - lift));
            int len = 3 + (i % 4) * 3 + (int) (t * 8f);
            g.fill(x, y, x + 1, y + len, withAlpha(i % 3 == 0 ? 0xFFD34E : 0xE7A94C, 0.5f * lift));
        }

        // Letterbox bars that close in — the cinematic frame.
        int bar = (int) (h * 0.16f * Math.min(1f, t * 2.2f));
        // The bar height is 0 on the first frame, so this skips drawing empty gradients.
        if (bar > 0) {
            g.fillGradient(0, 0, w, bar, 0xF0000000, 0xB0000000);
            g.fillGradient(0, h - bar, w, h, 0xB0000000, 0xF0000000);
        }

        // Title — drops in under the core.
        float in = easeOut(Mth.clamp((t - 0.12f) / 0.3f, 0f, 1f));
        if (in > 0) {
            pose.pushPose();
            pose.translate(cx, cy - 26 + (1f - in) * 14f, 0);
            pose.scale(2.6f, 2.6f, 1f);
            String title = "THE ARENA CALLS";
            int tw = font.width(title);
            int halo = withAlpha(0xB98A2E, in * (0.4f + 0.25f * breathe));
            g.drawString(font, title, -tw / 2 - 1, 0, halo, false);
            g.drawString(font, title, -tw / 2 + 1, 0, halo, false);
            g.drawString(font, title, -tw / 2, 0, withAlpha(0xF6E6B0, in), false);
            pose.popPose();

            if (!subtitle.isEmpty()) {
                float subIn = easeOut(Mth.clamp((t - 0.3f) / 0.3f, 0f, 1f));
                pose.pushPose();
                pose.translate(cx, cy + 14, 0);
                pose.scale(1.4f, 1.4f, 1f);
                String s = subtitle.toUpperCase(Locale.ROOT);
                int sw = font.width(s);
                g.drawString(font, s, -sw / 2, 0, withAlpha(0xE7A94C, subIn * 0.9f), false);
                pose.popPose();
            }
        }

        // White-out flood filling the screen.
        if (t > 0.74f) {
            // The square grows over t 0.74..0.86. Its half-size reaches 1.2 times the larger side,
            // which always covers the screen from the centre.
            float flood = Mth.clamp((t - 0.74f) / 0.12f, 0f, 1f);
            int r = (int) (Math.max(w, h) * flood * 1.2f);
            g.fill(cx - r, cy - r, cx + r, cy + r, withAlpha(0xFFEFC4, flood * 0.85f));
            // The final solid fill goes from transparent to opaque over t 0.86..0.96, so the
            // screen is fully covered before the close at 1.25.
            if (t > 0.86f) g.fill(0, 0, w, h, withAlpha(0xFFF6DC, Mth.clamp((t - 0.86f) / 0.1f, 0f, 1f)));
        }
    }

    // ===================================================================
    //  Reaches — the world tears open into a void vortex
    // ===================================================================

    private void voidTear(GuiGraphics g, int w, int h, float t) {
        int cx = w / 2, cy = h / 2;
        float open = Math.min(1f, t * 1.5f); // how much of the rift is formed

        // Dark backdrop.
        g.fillGradient(0, 0, w, h, 0xFF0A0512, 0xFF120722);

        // The vortex: rings of light shrinking inward into the rift.
        int arms = 7;
        for (int ring = 0; ring < arms; ring++) {
            float rp = frac(t * (1.2f + ring * 0.14f) + ring * 0.27f);
            // Flipping the progress makes the rings travel from the outside in, toward the rift.
            rp = 1f - rp; // inward
            float eased = rp * rp;
            // The radius never falls below 10% of the range, so the rings gather around the rift
            // instead of collapsing to a point.
            float r = (0.1f + eased * 0.85f) * Math.max(w, h) * 0.7f;
            float fade = (1f - eased) * (0.3f + 0.5f * open);
            int n = 40;
            int c = switch (ring % 3) {
                case 0 -> 0xB24BF3;
                case 1 -> 0xE06CFF;
                default -> 0x5A2B8F;
            };
            for (int i = 0; i < n; i++) {
                double ang = i * (Math.TAU / n) - ring * 0.5; // counter-twist
                int x = cx + (int) (Math.cos(ang) * r);
                int y = cy + (int) (Math.sin(ang) * r * 0.8);
                g.fill(x, y, x + 2, y + 2, withAlpha(c, fade));
            }
        }

        // The rift itself — a jagged tear of pure dark, edged in purple fire.
        int riftH = (int) (h * 0.16f * open);
        for (int x = 0; x < w; x += 6) {
            // The fast sine moves with t to make the edge flicker. The slow sine depends only on x
            // and gives the fixed large shape of the tear.
            int jag = (int) (Math.sin(x * 0.11f + t * 9f) * 6.0 + Math.sin(x * 0.031f) * 10.0);
            // The hash is seeded by x alone, so this jitter stays fixed per column from frame to
            // frame.
            int top = cy - riftH + jag - (int) (hash01(x * 7L) * 8f);
            int bot = cy + riftH + jag / 2 + (int) (hash01(x * 13L) * 8f);
            g.fill(x, top, x + 6, bot, withAlpha(0x05010A, 0.92f));
            g.fill(x, top - 2, x + 6, top, withAlpha(0xB24BF3, 0.5f * open));
            g.fill(x, bot, x + 6, bot + 2, withAlpha(0x7A2FB8, 0.5f * open)); // under-glow
        }

        // Eyes opening in the dark — hostile wanderers in the Reaches, as if something
        // is already watching through the tear.
        for (int i = 0; i < 9; i++) {
            // The nine eyes open one after another, 0.05 apart, starting at t = 0.25.
            float wake = Mth.clamp((t - 0.25f - i * 0.05f) / 0.2f, 0f, 1f);
            if (wake <= 0f) continue;
            // The seed changes 14 times per unit of t. Roughly 12% of those steps dim an eye,
            // giving an irregular blink.
            float blink = (hash01(i * 31L + (long) (t * 14f)) > 0.12f) ? 1f : 0.15f;
            int ex = (int) (w * (0.08f + hash01(i * 97L) * 0.84f));
            int ey = cy + (int) ((hash01(i * 53L) - 0.5f) * riftH * 1.2f);
            int a = (int) (wake * blink * 200f);
            // The alpha is at most 200 here, so the shift into the top byte stays in range.
            g.fill(ex - 1, ey, ex + 1, ey + 2, (a << 24) | 0xFF2030);
            g.fill(ex + 4, ey, ex + 6, ey + 2, (a << 24) | 0xFF2030);
        }

        // Glitch shards — short horizontal tears of violet across the frame.
        float g2 = 0.4f + 0.6f * Mth.sin(t * 40f) * Mth.sin(t * 7f);
        // g2 multiplies a fast and a slow sine, so shards appear only in short bursts.
        if (g2 > 0.55f) {
            for (int i = 0; i < 3; i++) {
                int y = (int) (h * hash01(i * 71L + (long) (t * 20f)));
                int sh = 3 + (int) (hash01(i * 41L) * 9f);
                int shift = (int) ((hash01(i * 11L + (long) (t * 30f)) - 0.5f) * 26f);
                // Clamping to 0 and w keeps a shifted shard inside the screen on either side.
                g.fill(Math.max(0, shift), y, Math.min(w, w + shift), y + sh, withAlpha(0xE06CFF, 0.1f));
            }
        }

        // Title — drops out of the tear.
        float in = easeOut(Mth.clamp((t - 0.15f) / 0.3f, 0f, 1f));
        if (in > 0) {
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(cx, cy - riftH - 34 + (1f - in) * 12f, 0);
            pose.scale(2.3f, 2.3f, 1f);
            String title = "THE VOID TEARS OPEN";
            int tw = font.width(title);
            int halo = withAlpha(0x7A2FB8, in * 0.5f);
            g.drawString(font, title, -tw / 2 - 1, 0, halo, false);
            g.drawString(font, title, -tw / 2 + 1, 0, halo, false);
            g.drawString(font, title, -tw / 2, 0, withAlpha(0xE8D5FF, in), false);
            pose.popPose();
            float subIn = easeOut(Mth.clamp((t - 0.34f) / 0.3f, 0f, 1f));
            if (subIn > 0) {
                // The Reaches finale always shows this fixed line and never draws the passed
                // subtitle.
                String s = "SURVIVE THE HOSTILE REACHES";
                int sw = font.width(s);
                g.drawString(font, s, cx - sw / 2, cy + riftH + 22, withAlpha(0xC03040, subIn * 0.95f), false);
            }
        }

        // Closing dark flood as the Reaches swallow the frame.
        if (t > 0.72f) {
            float flood = Mth.clamp((t - 0.72f) / 0.14f, 0f, 1f);
            int band = (int) (Math.max(w, h) * 0.6f * flood);
            g.fillGradient(0, 0, w, band, 0xFF05010A, 0x00000000);
            g.fillGradient(0, h - band, w, h, 0x00000000, 0xFF05010A);
            g.fillGradient(0, 0, band, h, 0xFF05010A, 0x00000000);
            g.fillGradient(w - band, 0, w, h, 0x00000000, 0xFF05010A);
            if (t > 0.84f) g.fill(0, 0, w, h, withAlpha(0x0A0314, Mth.clamp((t - 0.84f) / 0.1f, 0f, 1f)));
        }
    }

    // ===================================================================
    //  Small helpers — deterministic, no per-frame allocation
    // ===================================================================

    private static float frac(float v) { return v - (float) Math.floor(v); }

    private static float easeOut(float p) {
        float q = 1f - p;
        return 1f - q * q * q;
    }

    /** Cheap deterministic hash → [0,1), stable per seed (drives non-twitchy noise). */
    private static float hash01(long seed) {
        // The multiply spreads neighbouring seeds apart, and the xor-shift folds the high bits
        // down. The low 24 bits divided by 2^24 give a value in [0,1).
        long v = seed * 0x9E3779B97F4A7C15L;
        v ^= v >>> 33;
        return (v & 0xFFFFFF) / 16777216f;
    }

    private static int withAlpha(int rgb, float alpha) {
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        // Alpha below 5 becomes fully transparent black. This also keeps the faint tails of the
        // fades from tinting the screen.
        if (a < 5) return 0;
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * The screen cannot be dismissed early and closes only on its own timer.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }
    /**
     * The game keeps running behind the animation.
     */
    @Override public boolean isPauseScreen() { return false; }
}
