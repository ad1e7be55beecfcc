// Stand-in for NeoForge's attribute creation event: keeps what is registered.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
