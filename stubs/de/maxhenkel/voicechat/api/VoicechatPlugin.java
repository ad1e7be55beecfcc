// Stand-in for Simple Voice Chat's plugin: the voice chat mod asks it to register its event handlers.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void registerEvents(EventRegistration registration);
}
