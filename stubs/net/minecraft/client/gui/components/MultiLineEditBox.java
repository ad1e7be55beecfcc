// Stand-in for Minecraft's MultiLineEditBox: a text area that takes typed characters, Enter for a
// new line and Backspace, up to its character limit, and tells its listener of each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = value -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) { characterLimit = limit; }

    public void setValueListener(Consumer<String> listener) { valueListener = listener; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        valueListener.accept(value);
    }

    private void insert(String text) {
        if (value.length() + text.length() <= characterLimit) setValue(value + text);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insert(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) return false;
        // Only Enter and Backspace are handled, always at the end of the text; Minecraft's text
        // area also has a movable cursor, selection and copy and paste.
        if (keyCode == 257 || keyCode == 335) { // GLFW_KEY_ENTER, GLFW_KEY_KP_ENTER
            insert("\n");
            return true;
        }
        if (keyCode == 259 && !value.isEmpty()) { // GLFW_KEY_BACKSPACE
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        boolean over = visible && mx >= getX() && my >= getY() && mx < getX() + width && my < getY() + height;
        setFocused(over);
        return over;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && !isFocused()) {
            g.drawString(font, placeholder, getX() + 4, getY() + 4, 0xFF808080);
            return;
        }
        int y = getY() + 4;
        // Lines break only at newlines, with no wrapping to the box width and no scrolling as in
        // Minecraft.
        for (String line : value.split("\n", -1)) {
            g.drawString(font, line, getX() + 4, y, 0xFFE0E0E0);
            y += font.lineHeight;
        }
    }
}
