/*
 * Silences incoming voice chat during a tale: one handler is registered for entity, locational and
 * static received sounds, and while WickTheater reports active it cancels each event or, failing
 * that, zeroes its audio. Outside a tale every event passes untouched.
 */
package com.telvivel.mod.cutscene.theater;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

/**
 * Hushes received voice chat while a tale plays.
 */
@ForgeVoicechatPlugin
public final class TaleVoicePlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "telvivel_wicktale";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                TaleVoicePlugin::hush);
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class,
                TaleVoicePlugin::hush);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
                TaleVoicePlugin::hush);
    }

    private static void hush(ClientReceiveSoundEvent event) {
        if (!WickTheater.isActive()) {
            return;
        }
        // If the event could not be cancelled, replace its audio with
        // silence of the same length.
        if (!event.cancel()) {
            // Null raw audio yields an empty array; otherwise the new all-zero array has the
            // original sample count, so the clip keeps its length.
            event.setRawAudio(new short[event.getRawAudio() == null ? 0 : event.getRawAudio().length]);
        }
    }
}
