/*
 * Wires the lighthouse payload to the renderer on the client: each packet replaces the lamps,
 * logging out forgets them, and every frame passes that frame's buffers, pose, camera position and
 * partial tick to Lighthouse.render.
 */
package com.telvivel.mod.city.light;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Takes the lamps from the server and paints them. */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class LighthouseClientListener {
    private LighthouseClientListener() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection go ahead when the other side lacks this channel;
        // enqueueWork moves show off the network thread onto the client thread.
        event.registrar("prime").optional()
                .playToClient(S2C_LighthousePacket.TYPE, S2C_LighthousePacket.STREAM_CODEC,
                        (msg, ctx) -> ctx.enqueueWork(() -> Lighthouse.show(msg.level(), msg.lamps())));
    }

    /** Forget the lamps on leaving a server. */
    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        Lighthouse.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each stage; drawing only after weather paints the beams once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Lighthouse.render(mc.renderBuffers().bufferSource(), event.getPoseStack().last().pose(),
                event.getCamera().getPosition(), mc.getTimer().getGameTimeDeltaPartialTick(true));
    }
}
