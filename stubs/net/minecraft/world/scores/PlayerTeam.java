// Stand-in for Minecraft's scoreboard team: its colour and name prefix/suffix.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final String name;
    private ChatFormatting color = ChatFormatting.RESET;
    /**
     * Nothing here sets these, so prefix and suffix stay empty.
     */
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public ChatFormatting getColor() { return color; }

    public void setColor(ChatFormatting color) { this.color = color; }

    /** The name as the team shows it: prefix, name in the team colour, suffix. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        if (team == null) return name.copy();
        return Component.empty().append(team.prefix).append(name.copy().withStyle(team.color)).append(team.suffix);
    }
}
