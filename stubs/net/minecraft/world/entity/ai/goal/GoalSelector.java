// Stand-in for Minecraft's GoalSelector: keeps a mob's goals by priority.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    public record WrappedGoal(int priority, Goal goal) {}

    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }
}
