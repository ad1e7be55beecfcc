// Stand-in for Pixelmon's client proxy.
package com.pixelmonmod.pixelmon.client;

public class ClientProxy {
    /** The battle this client is in, or null; a test sets it. Its animations tick after each client tick. */
    public static com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager battleManager;
    public static com.pixelmonmod.pixelmon.client.camera.CameraEntity camera;

    static {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.neoforge.client.event.ClientTickEvent.Post.class, e -> { if (battleManager != null) battleManager.tickAnimations(); });
    }
}
