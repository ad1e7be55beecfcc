// Stand-in for Minecraft's plain-text component contents.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    public static PlainTextContents create(String text) { return new PlainTextContents(text); }
}
