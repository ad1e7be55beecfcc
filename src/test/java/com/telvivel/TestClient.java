package com.telvivel;

import com.mojang.authlib.GameProfile;
import com.telvivel.launch.ClientLaunch;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Test helper: a client loaded through the start and joined to a server that offers every registered channel. */
public final class TestClient {
    public static final Minecraft MC = Minecraft.getInstance();

    private TestClient() {}

    /** Loads the mod through the start (once), leaves any earlier server as the game does, and joins a fresh connection, level and player. */
    public static ClientPacketListener join() {
        // Called on every join. Loading more than once is expected to return the existing launch,
        // not register everything again.
        ClientLaunch.load();
        // The logout is posted before the connection and player are replaced, so listeners clear
        // state kept from the previous session. It is skipped on the first join, when there is no
        // player yet.
        if (MC.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(MC.player));
        ClientPacketListener connection = new ClientPacketListener(NetworkRegistry.entries().keySet());
        MC.setScreen(null);
        MC.setConnection(connection);
        MC.level = new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY);
        MC.player = new LocalPlayer(MC.level, new GameProfile(UUID.randomUUID(), "Tester"));
        // The player is added to the level as an entity, not only stored on the client.
        MC.level.addEntity(MC.player);
        return connection;
    }

    /** A server payload: encoded, then decoded from its bytes through the registered codec and handler, then one tick. */
    public static <T extends CustomPacketPayload> void receive(T payload) {
        NetworkRegistry.receive(payload.type().id(), NetworkRegistry.encode(payload));
        // One tick runs after handling, so anything the handler leaves for the next tick is done
        // before the caller checks.
        MC.runTick();
    }

    /** What the open screen draws. */
    public static GuiGraphics draw() {
        GuiGraphics g = new GuiGraphics();
        // Needs an open screen; with none, MC.screen is null and this throws.
        MC.screen.render(g, 0, 0, 1.0F);
        return g;
    }

    /** The payloads of a type sent so far. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> sent(Class<T> type) {
        // The unchecked cast holds because the filter keeps only instances of type.
        return (List<T>) MC.getConnection().sent.stream().filter(type::isInstance).collect(Collectors.toList());
    }
}
