package com.telvivel.mod.combat.fx;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * A red vignette on screen while the local player bleeds from the Ripper's cut. Its strength
 * eases toward the bleed's each tick, so it swells in and ebbs away instead of snapping.
 */
public final class RipperBleedVignette {

    public static final ResourceLocation LAYER = ResourceLocation.fromNamespaceAndPath("telvivel", "ripper_bleed");
    /** Bands drawn from the screen edge inward. */
    private static final int BANDS = 6;

    private static float strength;
    private static float previous;

    private RipperBleedVignette() {
    }

    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, RipperBleedVignette::render);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        float want = mc.player == null ? 0.0F : RipperBleedFx.bleeding(mc.player.getId());
        // The last tick's value is kept so strength(partialTick) can blend between ticks.
        previous = strength;
        // Closes a fifth of the gap each tick. From 0 toward 1 that is 0.2, 0.36, 0.49 and so on,
        // so it takes about ten ticks to pass 90%.
        strength += (want - strength) * 0.2F;
        // Snaps the fading tail to zero so render() can return early, instead of the value
        // creeping toward zero and never reaching it.
        if (strength < 0.004F) strength = 0.0F;
    }

    /** The vignette's strength this frame, 0..1. */
    static float strength(float partialTick) {
        return previous + (strength - previous) * partialTick;
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        float k = strength(delta.getGameTimeDeltaPartialTick(false));
        if (k <= 0.0F) return;
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        for (int i = 0; i < BANDS; i++) {
            // Outer bands are the thickest and the most opaque.
            int inset = i * Math.max(1, Math.min(w, h) / (BANDS * 4));
            // On a 240-pixel-high GUI each band is 240 / 24 = 10 pixels. The max(1) keeps bands
            // visible on a tiny screen.
            int band = Math.max(1, Math.min(w, h) / (BANDS * 4));
            // Alpha falls linearly inward. At k = 1, band 0 gets 150 and band 5 gets 25, so it
            // always fits in the top byte.
            int alpha = (int) (150 * k * (1.0F - i / (float) BANDS));
            int color = alpha << 24 | 0x6A0000;
            graphics.fill(inset, inset, w - inset, inset + band, color);
            graphics.fill(inset, h - inset - band, w - inset, h - inset, color);
            graphics.fill(inset, inset + band, inset + band, h - inset - band, color);
            graphics.fill(w - inset - band, inset + band, w - inset, h - inset - band, color);
        }
    }
}
