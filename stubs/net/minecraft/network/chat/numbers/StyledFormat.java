// Stand-in for Minecraft's styled number format: the number as text in a style.
package net.minecraft.network.chat.numbers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record StyledFormat(ChatFormatting style) implements NumberFormat {
    public static final StyledFormat SIDEBAR_DEFAULT = new StyledFormat(ChatFormatting.RED);

    @Override
    public MutableComponent format(int value) { return Component.literal(Integer.toString(value)).withStyle(style); }
}
