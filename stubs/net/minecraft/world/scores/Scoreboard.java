// Stand-in for Minecraft's scoreboard: teams by member, objectives by display slot, scores per objective.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    /**
     * Nothing fills these maps, so lookups give null or no scores, unlike Minecraft's.
     */
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, List<PlayerScoreEntry>> scores = new HashMap<>();

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    public Objective getDisplayObjective(DisplaySlot slot) { return displayed.get(slot); }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return scores.getOrDefault(objective, List.of());
    }
}
