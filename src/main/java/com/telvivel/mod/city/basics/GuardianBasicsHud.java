/*
 * Keeps the latest Guardian Basics step, total and task line from S2C_GuardianBasicsPacket, and
 * draws them in a card at the right edge of the screen above the hotbar. The payload handler sets
 * the three static fields on the client's main thread and may open a big notice, the GUI layer
 * reads them every frame, and logging out empties line, which hides the card.
 */
package com.telvivel.mod.city.basics;

import com.telvivel.mod.combat.story.BigNoticeScreen;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The current Guardian Basics step, shown in a small card above the hotbar.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class GuardianBasicsHud {
    /**
     * Wrap width for the task text in GUI pixels; with PAD on each side the card is 158 wide.
     */
    private static final int WIDE = 150;
    private static final int PAD = 4;
    private static final int EDGE = 6;
    /** Clear of the hotbar. */
    private static final int OVER_THE_HOTBAR = 58;
    /**
     * ARGB colour whose 0x90 alpha makes the backing about 56% opaque.
     */
    private static final int BACK = 0x90101014;
    private static final int TITLE = 0xFFFFD966;
    private static final int WORDS = 0xFFF2F2F2;

    /**
     * Set only by the payload handler; step and of stay 0 until the first packet arrives.
     */
    private static int step;
    private static int of;
    /**
     * The empty string means there is nothing to show, and render skips drawing while it is empty.
     */
    private static String line = "";

    private GuardianBasicsHud() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() keeps the connection from being rejected when the other side lacks this
        // payload; enqueueWork moves the field updates onto the client's main thread, the one
        // render runs on.
        event.registrar("prime").optional().playToClient(
                S2C_GuardianBasicsPacket.TYPE,
                S2C_GuardianBasicsPacket.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    step = msg.step();
                    of = msg.of();
                    line = msg.line();
                    // An empty notice means none; anything else opens BigNoticeScreen.
                    if (!msg.notice().isEmpty()) {
                        BigNoticeScreen.show(msg.notice());
                    }
                }));
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // registerAboveAll draws this layer after every other GUI layer, so the card sits on top.
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("telvivel", "guardian_basics"),
                GuardianBasicsHud::render);
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only line is reset; step and of keep their old values but stay hidden because render
        // stops at the empty line.
        line = "";
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (line.isEmpty() || mc.player == null || mc.options.hideGui) {
            return;
        }
        Font font = mc.font;
        // A title row, then the task wrapped inside the card's own width.
        List<FormattedCharSequence> rows = font.split(Component.literal(line), WIDE);
        // Padding top and bottom, the title row, a 2-pixel gap, then one line per wrapped row;
        // with a 9-pixel line height and two rows that is 8 + 9 + 2 + 18 = 37.
        int tall = PAD * 2 + font.lineHeight + 2 + rows.size() * font.lineHeight;
        int right = graphics.guiWidth() - EDGE;
        // Places the left edge 158 pixels left of the right edge.
        int left = right - WIDE - PAD * 2;
        // The card hangs from a bottom edge 58 pixels above the screen's bottom and grows upward
        // as rows are added.
        int bottom = graphics.guiHeight() - OVER_THE_HOTBAR;
        int top = bottom - tall;

        graphics.fill(left, top, right, bottom, BACK);
        graphics.drawString(font, "Guardian Basics  " + step + " of " + of,
                left + PAD, top + PAD, TITLE, true);
        // The first wrapped row starts below the title plus the same 2-pixel gap counted in tall.
        int y = top + PAD + font.lineHeight + 2;
        for (FormattedCharSequence row : rows) {
            graphics.drawString(font, row, left + PAD, y, WORDS, true);
            y += font.lineHeight;
        }
    }
}
