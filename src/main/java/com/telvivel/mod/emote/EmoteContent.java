/*
 * Registers the built-in social and showpiece cues into the effect registry and the prop catalog
 * into the prop layer registry once the client has finished setup. After that it logs how many
 * cue, prop, partner-gesture and anchor ids the registries report.
 */
package com.telvivel.mod.emote;

import com.telvivel.mod.emote.fx.showpiece.ShowpieceCues;
import com.telvivel.mod.emote.fx.social.SocialCues;
import com.telvivel.mod.emote.partner.EmotePartnerGestures;
import com.telvivel.mod.emote.prop.impl.PropCatalog;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Records the built-in emote content into the registries at client setup. */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmoteContent {

    private static final Logger LOGGER = LoggerFactory.getLogger("TelviVel");

    private EmoteContent() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // bootstrap goes through enqueueWork so that the registry writes run on the main thread
        // after parallel mod setup, not on the worker thread that delivered the event.
        event.enqueueWork(EmoteContent::bootstrap);
    }

    /**
     * Registers every built-in cue and prop, then logs the registry sizes.
     */
    public static void bootstrap() {
        SocialCues.registerAll(EmoteFx.REGISTRY);
        ShowpieceCues.registerAll(EmoteFx.REGISTRY);
        PropCatalog.registerAll(EmotePropLayer.REGISTRY);
        // Partner gestures and anchors are not registered in this class. Their counts show
        // whatever those registries hold at this point, read after all three registerAll calls.
        LOGGER.info("Emotes: {} cues, {} props, {} partner gestures, {} anchors registered",
                EmoteFx.ids().size(),
                EmotePropLayer.ids().size(),
                EmotePartnerGestures.ids().size(),
                EmoteAnchors.ids().size());
    }
}
