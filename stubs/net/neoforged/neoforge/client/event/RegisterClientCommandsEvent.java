// Stand-in for NeoForge's client command registration (game bus), posted when a client joins.
// The commands are registered into the client's dispatcher, kept in DISPATCHER.
package net.neoforged.neoforge.client.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

public class RegisterClientCommandsEvent extends Event {
    public static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    /**
     * One dispatcher serves every post of this event, unlike NeoForge, which builds a fresh one
     * each time.
     */
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return DISPATCHER; }
}
