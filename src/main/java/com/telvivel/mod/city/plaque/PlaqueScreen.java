/*
 * Edits one plaque in a panel on the right of the screen, holding its id, width, height and look
 * beside a text box. Size and look buttons change a value and send at once; typing only restarts a
 * countdown that tick runs down to a send, and onClose sends anything still waiting. Each send
 * carries the whole current state, and a height of zero means the height fits the words.
 */
package com.telvivel.mod.city.plaque;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The edit screen: words in the caretaker's own hand and a size they choose in
 * plain quarter-steps. Every change is sent to the server.
 */
final class PlaqueScreen extends Screen {
    private static final List<String> LOOKS = List.of("dark", "stone", "wood");
    /**
     * Size change per button press; holding shift makes it 1.0.
     */
    private static final float STEP = 0.25F;
    private static final float NARROWEST = 0.5F;
    private static final float WIDEST = 16.0F;
    private static final float SHORTEST = 0.25F;
    private static final float TALLEST = 16.0F;
    /** Ticks of quiet after the last word before the words are sent. */
    private static final int SETTLE = 6;
    /**
     * Character cap on the text box, well under the 2048 the packets allow.
     */
    private static final int MOST_LETTERS = 800;

    private static final int PANEL = 164;
    private static final int EDGE = 6;
    private static final int TALL = 222;

    private final UUID id;
    private final String first;
    private float wide;
    private float tall;
    private String look;

    private MultiLineEditBox words;
    private Button lookButton;
    /** Ticks until the next send; negative when nothing waits. */
    private int unsent = -1;

    PlaqueScreen(S2C_PlaqueEditPacket msg) {
        super(Component.literal("Plaque"));
        this.id = msg.id();
        this.first = msg.words();
        this.wide = msg.wide();
        this.tall = msg.tall();
        // An unknown look falls back to the first entry, so look is always one of LOOKS.
        this.look = LOOKS.contains(msg.look()) ? msg.look() : LOOKS.get(0);
    }

    private int left() {
        // On a 480-wide screen x is 314; the panel fill runs from 310 to 474, six pixels short of
        // the right edge.
        return width - EDGE - PANEL + 4;
    }

    private int top() {
        // A 240-tall screen gives (240 - 222) / 2 = 9; shorter screens clamp to 4.
        return Math.max(4, (height - TALL) / 2);
    }

    @Override
    protected void init() {
        int x = left();
        int y = top() + 14;
        int full = PANEL - 8;
        int half = (full - 4) / 2;

        // init runs again on resize, so an existing box hands its text to the new one instead of
        // resetting to the packet's words.
        String kept = words == null ? first : words.getValue();
        words = new MultiLineEditBox(font, x, y, full, 60,
                Component.literal("A line of the plaque to a line"), Component.literal("Words"));
        words.setCharacterLimit(MOST_LETTERS);
        // The text is set before the listener is attached, so restoring it does not schedule a
        // send.
        words.setValue(kept);
        words.setValueListener(value -> unsent = SETTLE);
        addRenderableWidget(words);
        y += 76;

        addRenderableWidget(Button.builder(Component.literal("Narrower"), b -> widen(-step()))
                .bounds(x, y, half, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Wider"), b -> widen(step()))
                .bounds(x + half + 4, y, half, 20).build());
        y += 36;

        addRenderableWidget(Button.builder(Component.literal("Shorter"), b -> heighten(-step()))
                .bounds(x, y, half, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Taller"), b -> heighten(step()))
                .bounds(x + half + 4, y, half, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(Component.literal("Fit height to words"), b -> {
            // Zero marks the height as fitting the words; render labels it that way.
            tall = 0.0F;
            send(false);
        }).bounds(x, y, full, 20).build());
        y += 24;

        lookButton = addRenderableWidget(Button.builder(lookName(), b -> {
            // Moves to the next look, wrapping: wood goes back to dark.
            look = LOOKS.get((LOOKS.indexOf(look) + 1) % LOOKS.size());
            lookButton.setMessage(lookName());
            send(false);
        }).bounds(x, y, full, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(Component.literal("Take down"), b -> {
            // send(true) already carries the current words and clears the countdown, so closing
            // with setScreen(null) instead of onClose loses no text.
            send(true);
            minecraft.setScreen(null);
        }).bounds(x, y, half, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(x + half + 4, y, half, 20).build());

        setInitialFocus(words);
    }

    private Component lookName() {
        return Component.literal("Look: " + look.substring(0, 1).toUpperCase(Locale.ROOT) + look.substring(1));
    }

    private float step() {
        return hasShiftDown() ? 1.0F : STEP;
    }

    private void widen(float by) {
        wide = Math.max(NARROWEST, Math.min(WIDEST, wide + by));
        send(false);
    }

    private void heighten(float by) {
        /* Nudging a height means the caretaker has chosen one: the fit gives way to it. */
        float from = tall > 0.0F ? tall : Math.round(fitted() / STEP) * STEP;
        tall = Math.max(SHORTEST, Math.min(TALLEST, from + by));
        send(false);
    }

    /**
     * An estimate of the height the words need at this width, measured with the
     * screen's own font.
     */
    private float fitted() {
        // Blank lines are not counted and longest starts at 1, so the division below never divides
        // by zero. With width 2, a longest line of 60 pixels and three lines, scale is 1.76 / 1.5
        // ≈ 1.17 and the height 3 × 0.25 × 1.17 + 0.24 ≈ 1.12.
        int longest = 1;
        int lines = 0;
        for (String line : words.getValue().split("\n")) {
            if (!line.isBlank()) {
                lines++;
                longest = Math.max(longest, font.width(line.trim()));
            }
        }
        float scale = Math.min(4.0F, (wide - 0.24F) / ((float) longest * 0.025F));
        return Math.max(1, lines) * STEP * scale + 0.24F;
    }

    private void send(boolean remove) {
        PacketDistributor.sendToServer(
                new C2S_PlaqueSavePacket(id, words.getValue(), wide, tall, look, remove));
        // Clears any waiting countdown, since this send already carries the latest words.
        unsent = -1;
    }

    @Override
    public void tick() {
        // With SETTLE 6, six ticks bring the count from 6 to 0 and the seventh sends; each
        // keystroke starts it over.
        if (unsent > 0) {
            unsent--;
        } else if (unsent == 0) {
            send(false);
        }
    }

    @Override
    public void onClose() {
        if (unsent >= 0) {
            send(false);
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = left();
        int y = top();
        int middle = x + (PANEL - 8) / 2;
        // The translucent panel is filled before super.render so the widgets draw on top of it.
        graphics.fill(x - 4, y - 4, x + PANEL - 4, y + TALL, 0xB0101014);
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(font, "Plaque", middle, y, 0xFFFFD75E);
        graphics.drawCenteredString(font, String.format(Locale.ROOT, "Width %.2f", wide), middle,
                y + 79, 0xFFE8DCC0);
        graphics.drawCenteredString(font,
                tall > 0.0F ? String.format(Locale.ROOT, "Height %.2f", tall) : "Height fits the words",
                middle, y + 115, 0xFFE8DCC0);
    }
}
