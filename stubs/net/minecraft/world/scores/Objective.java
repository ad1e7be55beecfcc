// Stand-in for Minecraft's scoreboard objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    private final String name;
    private final Component displayName;
    private final NumberFormat numberFormat;

    /**
     * Unlike Minecraft's, built without scoreboard, criteria or render type.
     */
    public Objective(String name, Component displayName, NumberFormat numberFormat) {
        this.name = name;
        this.displayName = displayName;
        this.numberFormat = numberFormat;
    }

    public String getName() { return name; }

    public Component getDisplayName() { return displayName; }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) { return numberFormat != null ? numberFormat : fallback; }
}
