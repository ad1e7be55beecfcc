// Stand-in for NeoForge's entity tick events.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
}
