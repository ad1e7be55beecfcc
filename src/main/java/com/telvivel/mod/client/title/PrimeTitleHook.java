package com.telvivel.mod.client.title;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.loading.ClientModLoader;

@EventBusSubscriber(value = Dist.CLIENT, modid = "telvivel")
public final class PrimeTitleHook {
    private PrimeTitleHook() {
    }

    /**
     * Registers a listener that notifies LivingWorld when resources reload.
     */
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The listener is registered on client resource reload so LivingWorld can react to changed
        // packs.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                LivingWorld.reloaded());
    }

    /**
     * While the loading overlay is shown with no world loaded and mod loading
     * has finished, preloads the title background.
     */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Preloading happens only during the final loading overlay, when no world is loaded
            // and mod loading has finished.
            if (mc.level == null && mc.getOverlay() instanceof LoadingOverlay
                    && !ClientModLoader.isLoading()) {
                LivingWorld.preload();
            }
        } catch (Throwable ignored) {
            // Optional presentation; vanilla remains the loading fallback.
        }
    }

    /**
     * Releases the title background's resources on the render thread when
     * joining a world.
     */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        try {
            // The release is deferred to the render thread, since the event may fire elsewhere.
            RenderSystem.recordRenderCall(LivingWorld::releaseAll);
        } catch (Throwable ignored) {
            // The hook must not break the join.
        }
    }

    /**
     * Replaces the vanilla title screen. Only the exact class is replaced, so
     * screens that already replaced it are left alone.
     */
    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        try {
            if (event.getNewScreen() != null
                    && event.getNewScreen().getClass() == TitleScreen.class) {
                event.setNewScreen(new PrimeTitleScreen());
            }
        } catch (Throwable ignored) {
            // Keep the originally requested screen.
        }
    }
}
