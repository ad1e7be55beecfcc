/*
 * When the farsight_view mod is loaded, this class uses reflection on every client tick to read
 * that mod's static server render distance and set its static chunk-data leeway. The leeway is 2
 * when the server distance is known and the render distance does not exceed it, and 10 otherwise.
 * Field lookup runs once, and any failure leaves the adjustment disabled.
 */
package com.telvivel.mod.client;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class FarsightLeeway {

    private static final int TIGHT = 2;
    private static final int FARSIGHT_DEFAULT = 10;

    /**
     * This flag is set before the lookup is tried, so a failed lookup is never retried.
     */
    private static boolean resolved;
    private static Field leeway;
    private static Field serverDistance;
    /**
     * Starting these at -1 makes the first tick always write the leeway.
     */
    private static int lastRender = -1;
    private static int lastServer = -1;

    private FarsightLeeway() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        if (!resolved) resolve();
        if (leeway == null) return;

        try {
            int render = Minecraft.getInstance().options.renderDistance().get();
            int server = serverDistance.getInt(null);
            // The leeway is only written when either distance has changed.
            if (render == lastRender && server == lastServer) return;
            lastRender = render;
            lastServer = server;
            // For example, render 8 and server 12 give 2, render 16 and server 12 give 10, and
            // server 0 gives 10.
            leeway.setInt(null, (server > 0 && render <= server) ? TIGHT : FARSIGHT_DEFAULT);
        } catch (Throwable t) {
            // Clearing leeway stops all later ticks, because resolved stays true.
            leeway = null;
        }
    }

    private static void resolve() {
        resolved = true;
        if (!ModList.get().isLoaded("farsight_view")) return;
        try {
            Field l = Class.forName("com.farsight.FarsightClientChunkManager").getDeclaredField("EXTRA_CHUNK_DATA_LEEWAY");
            Field s = Class.forName("com.farsight.preview.PreviewRegionFileManager").getDeclaredField("serverRenderDists");
            l.setAccessible(true);
            s.setAccessible(true);
            // Requiring both fields to be int keeps the later getInt and setInt calls valid.
            if (l.getType() != int.class || s.getType() != int.class) return;
            serverDistance = s;
            leeway = l;
        } catch (Throwable e) {
        }
    }
}
