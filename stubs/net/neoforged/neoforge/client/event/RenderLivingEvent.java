// Stand-in for NeoForge's living render events.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
}
