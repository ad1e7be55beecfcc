/*
 * Renders a live progress toast from static fields in TelviVelEvents: an active flag, a fraction,
 * a colour and a label, all read fresh on every frame. The toast stays shown while the flag is set
 * and hides as soon as it is cleared. All instances share TOKEN, which the toast component uses to
 * tell toasts of this class apart.
 */
package com.telvivel.mod.client;

import com.telvivel.mod.TelviVelEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.util.Mth;

public class ChargeToast implements Toast {

    public static final Object TOKEN = new Object();

    @Override
    public Visibility render(GuiGraphics g, ToastComponent tc, long timeSinceLastVisible) {
        if (!TelviVelEvents.chargeToastActive) return Visibility.HIDE;

        int w = width();
        int h = height();
        // Out-of-range fractions are clamped. For example, 1.3 becomes 1.0, which gives 100% and a
        // full bar.
        float frac = Mth.clamp(TelviVelEvents.chargeToastFraction, 0f, 1f);
        // For example, 0.456 rounds to 46.
        int pct = Math.round(frac * 100f);
        int color = 0xFF000000 | (TelviVelEvents.chargeToastColor & 0xFFFFFF);

        g.fill(0, 0, w, h, 0xF0120016);
        g.fill(0, 0, 3, h, color);
        g.fill(0, 0, w, 1, color);
        g.fill(0, h - 1, w, h, color);
        g.fill(w - 1, 0, w, h, color);

        Font font = Minecraft.getInstance().font;
        g.drawString(font, TelviVelEvents.chargeToastLabel, 12, 7, color, true);
        String pctText = pct + "%";
        // The percentage is right-aligned with a 12-pixel margin that mirrors the label's left
        // inset.
        g.drawString(font, pctText, w - 12 - font.width(pctText), 7, 0xFFFFFFFF, true);

        int barX = 12;
        int barY = 20;
        // With the fixed width of 160, the bar is 136 pixels wide.
        int barW = w - 24;
        int barH = 6;
        g.fill(barX, barY, barX + barW, barY + barH, 0xFF2A2A2A);
        // The filled part is round(136 * frac) wide. For example, a fraction of 0.5 fills 68
        // pixels.
        g.fill(barX, barY, barX + Math.round(barW * frac), barY + barH, color);

        return Visibility.SHOW;
    }

    @Override
    public Object getToken() {
        return TOKEN;
    }

    @Override
    public int width() {
        return 160;
    }

    @Override
    public int height() {
        return 32;
    }
}
