// Stand-in for Minecraft's MoveTowardsTargetGoal.
package net.minecraft.world.entity.ai.goal;

public class MoveTowardsTargetGoal {
}
