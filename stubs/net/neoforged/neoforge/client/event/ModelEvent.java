// Stand-in for NeoForge's model events.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
}
