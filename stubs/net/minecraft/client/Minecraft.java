// Stand-in for the Minecraft client. It holds what the start or a test sets (screen, player,
// level, connection), runs queued tasks and the tick events, and renders nothing.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    private ClientPacketListener connection;
    private final Window window = new Window(1280, 720, 3);
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ClientPacketListener getConnection() { return connection; }

    /** The start or a test joins the client to a server connection (or leaves it with null). */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        tasks.add(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tell(Runnable task) {
        tasks.add(task);
    }

    /** One client tick as the game runs it: queued tasks, the tick events, the open screen. */
    public void runTick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
