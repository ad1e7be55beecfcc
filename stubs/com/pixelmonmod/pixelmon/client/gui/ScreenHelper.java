// Stand-in for Pixelmon's ScreenHelper: its string and textured-quad drawing helpers, drawing
// through GuiGraphics so what was drawn is kept.
package com.pixelmonmod.pixelmon.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ScreenHelper {
    /** The texture size each textured quad was drawn with. */
    public static int lastQuadTextureWidth;
    public static int lastQuadTextureHeight;

    public static void drawScaledString(GuiGraphics graphics, Component text, float x, float y, int color, float scale) {
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(Minecraft.getInstance().font, text, (int) (x / scale), (int) (y / scale), color);
        graphics.pose().popPose();
    }

    public static int getStringWidth(Component text) {
        return Minecraft.getInstance().font.width(text);
    }

    /**
     * doLineWrap is ignored here, so text stays on one line, while the real helper wraps it.
     */
    public static void drawString(GuiGraphics graphics, String text, float x, float y, int color, boolean drawCenter, boolean doLineWrap) {
        Font font = Minecraft.getInstance().font;
        int left = (int) (drawCenter ? x - font.width(text) / 2f : x);
        graphics.drawString(font, text, left, (int) y, color);
    }

    public static void drawString(GuiGraphics graphics, Font font, Component text, float x, float y, int color, boolean drawCenter, boolean doLineWrap) {
        int left = (int) (drawCenter ? x - font.width(text) / 2f : x);
        graphics.drawString(font, text, left, (int) y, color);
    }

    /**
     * Only binds the texture, records its size and adds it to graphics.blits; position, UVs, depth
     * and colour are ignored, where the real helper draws the quad.
     */
    public static void drawImageQuad(ResourceLocation texture, GuiGraphics graphics, float x, float y, float w, float h,
                                     float us, float vs, float ue, float ve, float zLevel, float r, float g, float b, float a) {
        Minecraft.getInstance().getTextureManager().bindForSetup(texture);
        lastQuadTextureWidth = GlStateManager._getTexLevelParameter(0x0DE1, 0, 0x1000);
        lastQuadTextureHeight = GlStateManager._getTexLevelParameter(0x0DE1, 0, 0x1001);
        graphics.blits.add(texture);
    }

    public static void drawImageQuadUV(ResourceLocation texture, GuiGraphics graphics, float x, float y, float w, float h,
                                       float us, float vs, float ue, float ve, float zLevel, float r, float g, float b, float a) {
        Minecraft.getInstance().getTextureManager().bindForSetup(texture);
        lastQuadTextureWidth = GlStateManager._getTexLevelParameter(0x0DE1, 0, 0x1000);
        lastQuadTextureHeight = GlStateManager._getTexLevelParameter(0x0DE1, 0, 0x1001);
        graphics.blits.add(texture);
    }
}
