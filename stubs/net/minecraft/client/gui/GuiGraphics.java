// Stand-in for Minecraft's GuiGraphics. It renders nothing: it keeps the strings drawn and counts
// the fills and images, so a run shows what a screen or layer produced.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** Every string drawn, in order, with its section codes. */
    public final List<String> drawn = new ArrayList<>();
    /** Every texture blitted, in order. */
    public final List<ResourceLocation> blits = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();
    public int fills;
    /** Entities drawn into the GUI (portraits), in order. */
    public final List<net.minecraft.world.entity.LivingEntity> entitiesDrawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public GuiGraphics() {
        this(Minecraft.getInstance().getWindow().getGuiScaledWidth(), Minecraft.getInstance().getWindow().getGuiScaledHeight());
    }

    /** The text of every string drawn, section codes stripped, joined by newlines. */
    public String text() {
        return net.minecraft.ChatFormatting.stripFormatting(String.join("\n", drawn));
    }

    public PoseStack pose() { return pose; }

    /**
     * The size is fixed when this object is made, unlike Minecraft, whose guiWidth and guiHeight
     * read the window's scaled size on each call, so a later resize is not seen here.
     */
    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void fill(int x0, int y0, int x1, int y1, int color) { fills++; }

    public void fill(int x0, int y0, int x1, int y1, int z, int color) { fills++; }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) { fills++; }

    public void renderOutline(int x, int y, int w, int h, int color) { fills += 4; }

    /**
     * Scissor calls do nothing here, unlike Minecraft, where drawing is clipped to the rectangle,
     * so text drawn outside the rectangle is still recorded in drawn.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}

    public void flush() {}

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        drawn.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, text.text(), x, y, color);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        lines.forEach(l -> drawn.add(l.getString()));
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        drawn.add(text.getString());
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        lines.forEach(l -> drawn.add(l.text()));
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int w, int h) { blits.add(texture); }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { blits.add(texture); }

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) { blits.add(texture); }

    public void renderItem(ItemStack stack, int x, int y) { items.add(stack); }

    private final net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource = new net.minecraft.client.renderer.MultiBufferSource.BufferSource();

    public net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
