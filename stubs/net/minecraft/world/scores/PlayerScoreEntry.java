// Stand-in for Minecraft's one scoreboard line: owner, value, optional display and number format.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormatOverride) {
    /** Owners starting with '#' are hidden from the sidebar. */
    public boolean isHidden() { return owner.startsWith("#"); }

    public Component ownerName() { return display != null ? display : Component.literal(owner); }

    public MutableComponent formatValue(NumberFormat format) {
        return (numberFormatOverride != null ? numberFormatOverride : format).format(value);
    }
}
