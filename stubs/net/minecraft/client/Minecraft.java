// Stand-in for the Minecraft client. It holds what the start or a test sets (screen, player,
// level, connection), runs queued tasks and the tick events, and renders nothing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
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
    public final Options options = new Options();
    private ClientPacketListener connection;
    private final Window window = new Window(1280, 720, 3);
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen next) {
        // As NeoForge does, listeners may swap the screen about to open, or keep the current one.
        net.neoforged.neoforge.client.event.ScreenEvent.Opening opening = new net.neoforged.neoforge.client.event.ScreenEvent.Opening(screen, next);
        // A null screen stays null here; Minecraft's opens the title screen without a level, or
        // the death screen for a dead player.
        if (next != null) {
            if (NeoForge.EVENT_BUS.post(opening).isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ClientPacketListener getConnection() { return connection; }

    private net.minecraft.world.entity.Entity cameraEntity;

    /** The entity the game renders through: the player unless another was set. */
    public net.minecraft.world.entity.Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public void setCameraEntity(net.minecraft.world.entity.Entity entity) { cameraEntity = entity; }

    private final User user = new User("Player");
    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();

    public User getUser() { return user; }

    public com.mojang.authlib.GameProfile getGameProfile() { return new com.mojang.authlib.GameProfile(user.getProfileId(), user.getName()); }

    public net.minecraft.client.resources.SkinManager getSkinManager() { return skinManager; }

    /**
     * Fixed false here; Minecraft's is true when running on macOS.
     */
    public static final boolean ON_OSX = false;
    public final MouseHandler mouseHandler = new MouseHandler();
    private final net.minecraft.client.sounds.MusicManager musicManager = new net.minecraft.client.sounds.MusicManager();
    private net.minecraft.client.gui.screens.Overlay overlay;
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget(1280, 720);
    /** False once the game was asked to stop. */
    public boolean running = true;

    public net.minecraft.client.sounds.MusicManager getMusicManager() { return musicManager; }

    public net.minecraft.client.gui.screens.Overlay getOverlay() { return overlay; }

    public void setOverlay(net.minecraft.client.gui.screens.Overlay overlay) { this.overlay = overlay; }

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public void stop() { running = false; }

    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();

    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager() {};

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return resourceManager; }

    private final net.minecraft.client.gui.components.toasts.ToastComponent toasts = new net.minecraft.client.gui.components.toasts.ToastComponent();

    public net.minecraft.client.gui.components.toasts.ToastComponent getToasts() { return toasts; }

    /** The start or a test joins the client to a server connection (or leaves it with null). */
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return textureManager; }

    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() { return renderBuffers; }

    /** The frame's partial tick: a whole tick, as at the end of each tick here. */
    public DeltaTracker getTimer() { return DeltaTracker.ONE; }

    /** A client joined to a server never pauses the game. */
    public boolean isPaused() { return false; }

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
        // The music for this moment: the menu track without a level, the game's in one; listeners may change it.
        musicManager.tick(NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.SelectMusicEvent(
                level == null ? net.minecraft.sounds.Musics.MENU : net.minecraft.sounds.Musics.GAME)).getMusic());
    }

    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() { return itemRenderer; }

    /** Sprites of an atlas by name: each is a blank placeholder. */
    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> getTextureAtlas(net.minecraft.resources.ResourceLocation atlas) {
        return name -> new net.minecraft.client.renderer.texture.TextureAtlasSprite();
    }

    /**
     * Always true here; Minecraft's reports whether the window has focus.
     */
    public boolean isWindowActive() { return true; }

    /** The game's folder, where the loader puts it. */
    public final java.io.File gameDirectory = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().toFile();

    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();

    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();

    public net.minecraft.client.model.geom.EntityModelSet getEntityModels() { return entityModels; }

    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher =
            new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    /** The graphics setting: fancy unless a test sets fast. */
    public static boolean fancyGraphics = true;

    public static boolean useFancyGraphics() { return fancyGraphics; }

    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

    public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }

    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();

    /** How many times the display was resized; the stand-in's window keeps its fixed size and GUI scale. */
    public int resizes;

    /**
     * Only counts here; Minecraft's recomputes the GUI scale and resizes the render target and the
     * open screen.
     */
    public void resizeDisplay() { resizes++; }

    /** The Fabulous graphics setting (shader transparency); off here. */
    public static boolean useShaderTransparency() { return false; }
}
