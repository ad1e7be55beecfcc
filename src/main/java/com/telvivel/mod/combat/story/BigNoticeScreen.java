/*
 * Shows a notice described by a JSON string. `show` parks the string in a static slot, and the
 * client tick opens it once a world is loaded and no other screen is up. The constructor parses
 * the title, color, optional banner, lines and buttons. `init` passes these to `BigNoticeLayout`
 * for a plan of boxes and scales, then adds one hand-painted button per choice. `renderBackground`
 * and `render` draw the panel and text from that plan. Pressing a choice closes the screen and
 * sends its command through the player's connection.
 */
package com.telvivel.mod.combat.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.ClientTickEvent;

// A large centered notice: a title, body lines, an optional banner and choice buttons. Any
// choice closes the screen and runs its command.
public class BigNoticeScreen extends Screen {
    private static final int PANEL = 0xf5090612;
    private static final int DIM = 0xb0000000;
    private static final int TEXT = 0xfff4efe2;
    /**
     * Static slot shared by all instances. A second `show` before the next tick replaces the
     * first, so only the latest notice opens.
     */
    private static String pending;

    private record Choice(String label, String command, boolean primary) {
    }

    private final List<String> body = new ArrayList<>();
    private final List<Choice> choices = new ArrayList<>();
    private String title = "";
    private String banner = "";
    private int color = 0xffd966;
    private BigNoticeLayout.Plan plan;

    public static void show(String json) {
        pending = json;
    }

    // A pending notice waits here until the player is in the world with no other screen open;
    // it is dropped if there is no world or player.
    public static void onClientTick(ClientTickEvent.Post event) {
        if (pending == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            pending = null;
            return;
        }
        // While another screen is open the notice stays pending and is retried on the next tick.
        if (mc.screen != null) return;
        String json = pending;
        // The slot is cleared before opening, so each notice opens at most once.
        pending = null;
        mc.setScreen(new BigNoticeScreen(json));
    }

    private BigNoticeScreen(String json) {
        super(Component.empty());
        try {
            // Expects "title" (string), "color" (int), "lines" and "buttons" arrays, each button
            // with "label", "command" and "primary". Only "banner" may be missing; any other
            // absent key or wrong type throws.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            title = root.get("title").getAsString();
            // The mask keeps only the RGB bits; alpha is added back wherever the color is drawn.
            color = root.get("color").getAsInt() & 0xffffff;
            if (root.has("banner")) banner = root.get("banner").getAsString();
            for (JsonElement line : root.getAsJsonArray("lines")) {
                body.add(line.getAsString());
            }
            for (JsonElement entry : root.getAsJsonArray("buttons")) {
                JsonObject button = entry.getAsJsonObject();
                choices.add(new Choice(button.get("label").getAsString(),
                        button.get("command").getAsString(), button.get("primary").getAsBoolean()));
            }
        } catch (RuntimeException malformed) {
            // An empty title marks the notice as malformed; any lines or choices parsed before the
            // failure are never shown because `init` closes first.
            title = "";
        }
    }

    @Override
    public Component getTitle() {
        return Component.literal(title);
    }

    @Override
    protected void init() {
        // Valid JSON with an empty title also closes at once.
        if (title.isEmpty()) {
            onClose();
            return;
        }
        // The plan is rebuilt from the current screen size each time `init` runs, so all positions
        // follow the window.
        plan = BigNoticeLayout.plan(this.width, this.height, title, body, banner, choices.size(),
                new BigNoticeLayout.Text() {
                    @Override
                    public int width(String line) {
                        return font.width(Component.literal(line));
                    }

                    @Override
                    public int rows(String line, int wrap) {
                        return font.split(Component.literal(line), wrap).size();
                    }
                });
        // The plan holds one box per choice, in the same order as `choices`, so index i pairs
        // them.
        for (int i = 0; i < choices.size(); i++) {
            Choice choice = choices.get(i);
            BigNoticeLayout.Box box = plan.buttons().get(i);
            addRenderableWidget(new BigButton(box, choice, b -> choose(choice)));
        }
    }

    private void choose(Choice choice) {
        onClose();
        // A choice with an empty command only closes the screen.
        if (!choice.command().isEmpty() && minecraft != null && minecraft.player != null) {
            minecraft.player.connection.sendCommand(choice.command());
        }
    }

    // Never pauses the game.
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, DIM);
        if (plan == null) return;
        BigNoticeLayout.Box panel = plan.panel();
        int px = panel.x();
        int py = panel.y();
        int right = px + panel.width();
        int bottom = panel.bottom();
        int accent = 0xff000000 | color;
        int frame = plan.frame();
        graphics.fill(px, py, right, bottom, PANEL);
        graphics.fill(px, py, right, py + frame, accent);                 // top rule
        // Each border is `plan.frame()` pixels thick, drawn over the panel fill in the opaque
        // accent color.
        graphics.fill(px, bottom - frame, right, bottom, accent);         // bottom border
        graphics.fill(px, py, px + frame, bottom, accent);                // left rule
        graphics.fill(right - frame, py, right, bottom, accent);          // right rule
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (plan == null) return;
        int cx = this.width / 2;
        line(graphics, Component.literal(title).getVisualOrderText(), cx, plan.titleY(),
                plan.titleScale(), color);
        int y = plan.bodyY();
        for (String text : body) {
            // Wrapping at `bodyWrap` gives the same row count the layout measured, so the body
            // fills exactly its planned `bodyHeight`.
            for (FormattedCharSequence row : font.split(Component.literal(text), plan.bodyWrap())) {
                line(graphics, row, cx, y, plan.bodyScale(), TEXT);
                // Each row advances by the scaled `bodyStep`, which includes the leading between
                // rows.
                y += plan.bodyStep();
            }
        }
        if (!banner.isEmpty()) {
            line(graphics, Component.literal(banner).getVisualOrderText(), cx, plan.bannerY(),
                    plan.bannerScale(), color);
        }
    }

    // One line centered on x, drawn at the given scale.
    private void line(GuiGraphics graphics, FormattedCharSequence text, int cx, int y,
                      float scale, int rgb) {
        graphics.pose().pushPose();
        graphics.pose().translate(cx, y, 0);
        graphics.pose().scale(scale, scale, 1f);
        // The text is drawn at the origin after the translate and scale, so scaling grows it
        // outward from its top center.
        graphics.drawCenteredString(this.font, text, 0, 0, 0xff000000 | rgb);
        graphics.pose().popPose();
    }

    // Painted by hand: an accent frame around a fill, with the label scaled to the button.
    private final class BigButton extends Button {
        private final BigNoticeLayout.Box box;
        private final boolean primary;

        private BigButton(BigNoticeLayout.Box box, Choice choice, OnPress press) {
            super(box.x(), box.y(), box.width(), box.height(), Component.literal(choice.label()),
                    press, DEFAULT_NARRATION);
            this.box = box;
            this.primary = choice.primary();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int accent = 0xff000000 | BigNoticeScreen.this.color;
            boolean lit = this.isHoveredOrFocused();
            // Primary is a translucent bar of the accent color that turns solid when lit; the
            // secondary choice is a dark pane that lightens when lit.
            int fill = primary
                    ? lit ? accent : 0xcc000000 | BigNoticeScreen.this.color
                    : lit ? 0xff3a3a44 : 0xff24242c;
            // The inner stroke is two thirds of the panel frame but at least 2 px: frame 3 gives
            // 2, frame 6 gives 4.
            int stroke = Math.max(2, BigNoticeScreen.this.plan.frame() * 2 / 3);
            graphics.fill(this.getX(), this.getY(), this.getX() + this.width,
                    this.getY() + this.height, accent);
            graphics.fill(this.getX() + stroke, this.getY() + stroke,
                    this.getX() + this.width - stroke, this.getY() + this.height - stroke, fill);
            // Dark label on the primary bar and light label on the dark secondary pane, keeping
            // contrast with each fill.
            int label = primary ? 0x1a1206 : 0xf4efe2;
            float scale = BigNoticeLayout.labelScale(box,
                    BigNoticeScreen.this.font.width(this.getMessage()));
            // Centers the scaled text height in the button: height 24 at scale 1.33 gives a text
            // height of 11, so the top sits 6 px down.
            int textTop = this.getY() + (this.height - (int) (BigNoticeLayout.LINE_HEIGHT * scale)) / 2;
            graphics.pose().pushPose();
            graphics.pose().translate(this.getX() + this.width / 2f, textTop, 0);
            graphics.pose().scale(scale, scale, 1f);
            // Starting at minus half the unscaled width centers the label on the translated
            // midpoint; false turns off the drop shadow.
            graphics.drawString(BigNoticeScreen.this.font, this.getMessage(),
                    -BigNoticeScreen.this.font.width(this.getMessage()) / 2, 0,
                    0xff000000 | label, false);
            graphics.pose().popPose();
        }
    }
}
