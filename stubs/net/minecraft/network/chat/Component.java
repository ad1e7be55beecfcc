// Stand-in for Minecraft's chat Component: plain text with a style, siblings appended.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    String getString();

    Style getStyle();

    java.util.List<Component> getSiblings();

    default MutableComponent copy() {
        // A copy keeps only the text, so translatable contents become plain, unlike Minecraft's
        // copy.
        MutableComponent c = MutableComponent.create(contents()).setStyle(getStyle());
        getSiblings().forEach(s -> c.append(s.copy()));
        return c;
    }

    String contents();

    default ComponentContents getContents() { return net.minecraft.network.chat.contents.PlainTextContents.create(contents()); }

    /** A key's name: the bound key's label of the mapping with that name, or the name itself. */
    static MutableComponent keybind(String name) {
        for (net.minecraft.client.KeyMapping k : net.minecraft.client.KeyMapping.all()) {
            if (k.getName().equals(name)) return MutableComponent.create(k.getTranslatedKeyMessage().getString());
        }
        return MutableComponent.create(name);
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(text);
    }

    static MutableComponent empty() {
        return MutableComponent.create("");
    }

    /** Without the game's language files, a translatable text shows its key, filled with its arguments. */
    static MutableComponent translatable(String key, Object... args) {
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) sb.append(' ').append(a instanceof Component c ? c.getString() : String.valueOf(a));
        return MutableComponent.create(new net.minecraft.network.chat.contents.TranslatableContents(key, args), sb.toString());
    }
}
