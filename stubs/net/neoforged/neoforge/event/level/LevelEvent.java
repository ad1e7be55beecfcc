// Stand-in for NeoForge's level events.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
}
