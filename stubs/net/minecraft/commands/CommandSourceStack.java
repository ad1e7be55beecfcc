// Stand-in for Minecraft's CommandSourceStack: who runs a command (the client's player here).
package net.minecraft.commands;

import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;

    public CommandSourceStack(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
