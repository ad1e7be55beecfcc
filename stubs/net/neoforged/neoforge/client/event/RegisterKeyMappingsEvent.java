// Stand-in for NeoForge's key mapping registration event (mod bus): keeps what is registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    /** Every mapping registered, across all posts of this event. */
    public static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        if (REGISTERED.contains(key)) throw new IllegalStateException("Key " + key.getName() + " registered twice");
        REGISTERED.add(key);
        // As the loader does, the mapping joins the game's options list.
        net.minecraft.client.Options options = net.minecraft.client.Minecraft.getInstance().options;
        options.keyMappings = java.util.Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        options.keyMappings[options.keyMappings.length - 1] = key;
    }
}
