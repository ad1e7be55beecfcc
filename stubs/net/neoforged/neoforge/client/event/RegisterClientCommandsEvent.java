// Stand-in for NeoForge's client command registration: keeps the dispatcher.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent {
}
