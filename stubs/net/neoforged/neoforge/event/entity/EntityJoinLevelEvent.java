// Stand-in for NeoForge's entity join event.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
