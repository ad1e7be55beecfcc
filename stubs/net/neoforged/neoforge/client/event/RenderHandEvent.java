// Stand-in for NeoForge's hand render event (game bus): cancelling it skips drawing that hand.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
}
