// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters and keys.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private boolean editable = true;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void insertText(String text) {
        setValue(value + text);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !editable || c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !editable) return false;
        // Only Backspace is handled, and it always removes the last character; Minecraft's EditBox
        // edits at a cursor and also handles Delete, cursor movement, selection and copy and
        // paste.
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
        if (value.isEmpty() && hint != null && !isFocused()) g.drawString(font, hint, getX() + 4, getY() + 4, textColor);
        else g.drawString(font, value, getX() + 4, getY() + 4, textColor);
    }
}
