// Stand-in for Minecraft's Goal: a mob behaviour (not run here).
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
