/*
 * Registers a HUD layer, drawn above all others, that shows to the right of the hotbar a badge
 * with the player's absorption amount, pulsing and tinted by the shield type that VitalAuras
 * reports. While VitalAuras reports a non-negative break progress, it also draws a fading burst of
 * shards and a rising "SHATTERED" label at the same spot.
 */
package com.telvivel.mod.combat.ui;

import com.telvivel.mod.combat.fx.FxStyle;
import com.telvivel.mod.combat.fx.VitalAuras;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class WardHud {
    private static final int GOLD = 0xFFD873;

    private WardHud() {
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("telvivel", "ward_hud"), WardHud::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;

        // Just right of the hotbar.
        float breakP = VitalAuras.selfBreakProgress();
        String type = VitalAuras.selfShieldType();
        float shield = mc.player.getAbsorptionAmount();
        // The 0.01 floor keeps a tiny leftover absorption from showing a badge; a negative break
        // progress means no shatter is in progress.
        boolean holding = type != null && shield > 0.01f;
        if (!holding && breakP < 0) return;

        // Anchors 96 GUI px right of screen centre and 20 px above the bottom edge.
        int x = g.guiWidth() / 2 + 96;
        int y = g.guiHeight() - 20;

        if (holding) drawBadge(g, mc.font, x, y, type, shield);
        // The shatter goes where the badge was.
        if (breakP >= 0) drawShatter(g, mc.font, x, y, breakP);
    }

    private static void drawBadge(GuiGraphics g, Font font, int x, int y, String type, float shield) {
        // An empty type falls back to gold instead of a style lookup.
        int glow = type.isEmpty() ? GOLD : FxStyle.of(type).glow();
        // Slow breathing pulse: an unbroken ward reads as alive, not as a stat.
        float breath = 0.5f + 0.5f * Mth.sin((float) Util.getMillis() / 520f);

        // Below 10 the value keeps one decimal (7.5 shows "7.5"); from 10 up it is rounded (12.6
        // shows "13").
        String value = shield < 10f ? String.format(Locale.ROOT, "%.1f", shield) : String.valueOf(Math.round(shield));
        String label = "\u26E8 " + value;
        int w = font.width(label) + 8;
        int h = 13;

        g.fill(x, y, x + w, y + h, 0xB0000000);
        // As breath swings from 0 to 1, the border alpha moves from 0.55 to 0.9.
        int edge = withAlpha(glow, 0.55f + 0.35f * breath);
        g.fill(x, y, x + w, y + 1, edge);
        g.fill(x, y + h - 1, x + w, y + h, edge);
        g.fill(x, y, x + 1, y + h, edge);
        g.fill(x + w - 1, y, x + w, y + h, edge);

        g.drawString(font, label, x + 4, y + 3, withAlpha(glow, 0.85f + 0.15f * breath), false);
    }

    private static void drawShatter(GuiGraphics g, Font font, int x, int y, float p) {
        float fade = 1f - p;
        int white = withAlpha(0xFFFFFF, fade);
        int shard = withAlpha(0xFF5A4A, fade * 0.9f);

        int cx = x + 18;
        int cy = y + 6;
        // The spread grows from 4 px at p = 0 to 26 px at p = 1; the vertical offset is squashed
        // to 0.6 of it.
        int spread = (int) (4 + p * 22);
        for (int i = 0; i < 8; i++) {
            // Eight points 45 degrees apart, turned by 0.4 rad, alternate white and red.
            double ang = i * (Math.PI / 4) + 0.4;
            int px = cx + (int) (Math.cos(ang) * spread);
            int py = cy + (int) (Math.sin(ang) * spread * 0.6);
            g.fill(px, py, px + 2, py + 2, (i % 2 == 0) ? white : shard);
        }

        String said = "SHATTERED";
        int tw = font.width(said);
        g.drawString(font, said, cx - tw / 2, cy - 16 - (int) (p * 6), shard, false);
    }

    private static int withAlpha(int rgb, float alpha) {
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255);
        // Alpha is clamped to 0..1 first, and anything under 5 of 255 becomes fully transparent;
        // for example, 0.01 gives 2, which becomes 0.
        if (a < 5) a = 0;
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
