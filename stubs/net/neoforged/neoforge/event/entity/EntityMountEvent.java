// Stand-in for NeoForge's entity mount event.
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
