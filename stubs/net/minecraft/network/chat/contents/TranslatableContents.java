// Stand-in for Minecraft's translatable component contents: the key and its arguments.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    public String getKey() { return key; }
}
