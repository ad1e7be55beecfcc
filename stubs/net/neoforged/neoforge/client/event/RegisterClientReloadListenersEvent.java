// Stand-in for NeoForge's reload listener registration: keeps what is registered.
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    /** Every reload listener registered, across all posts of this event, in order. */
    public static final java.util.List<net.minecraft.server.packs.resources.PreparableReloadListener> LISTENERS = new java.util.ArrayList<>();

    public void registerReloadListener(net.minecraft.server.packs.resources.PreparableReloadListener listener) {
        LISTENERS.add(listener);
    }
}
