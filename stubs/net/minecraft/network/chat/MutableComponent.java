// Stand-in for Minecraft's MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String contents) {
        this.contents = contents;
    }

    public static MutableComponent create(String contents) {
        return new MutableComponent(contents);
    }

    @Override
    public String contents() { return contents; }

    /** What the text is made from: a translation key and arguments, or (by default) the plain text. */
    private ComponentContents typed;

    static MutableComponent create(ComponentContents typed, String text) {
        MutableComponent c = new MutableComponent(text);
        c.typed = typed;
        return c;
    }

    @Override
    public ComponentContents getContents() { return typed != null ? typed : Component.super.getContents(); }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contents);
        siblings.forEach(s -> sb.append(s.getString()));
        return sb.toString();
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /**
     * Replaces the whole style here; the game merges the given style over the current one, keeping
     * the fields the given style leaves unset.
     */
    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.siblings.equals(siblings) && m.style.equals(style);
    }

    @Override
    public int hashCode() { return getString().hashCode(); }

    /**
     * Gives the plain text, where the game prints the contents, style and siblings in a debug
     * form.
     */
    @Override
    public String toString() { return getString(); }
}
