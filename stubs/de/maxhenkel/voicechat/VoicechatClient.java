// Stand-in for the Simple Voice Chat client: it loads the plugins the loader finds by their
// annotation, keeps the handlers they register, and hands each received sound to them before it
// would be played.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.Event;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class VoicechatClient {
    /** Every plugin loaded, in load order. */
    public static final List<VoicechatPlugin> PLUGINS = new ArrayList<>();
    private static final List<Handler<?>> HANDLERS = new ArrayList<>();

    private record Handler<T extends Event>(Class<T> type, Consumer<T> onEvent) {
        void offer(Event event) {
            if (type.isInstance(event)) onEvent.accept(type.cast(event));
        }
    }

    private VoicechatClient() {}

    public static void load(VoicechatPlugin plugin) {
        PLUGINS.add(plugin);
        plugin.registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent) {
                HANDLERS.add(new Handler<>(type, onEvent));
            }
        });
    }

    /** Posts a received sound to the handlers; returns the audio to play, or null when cancelled. */
    public static short[] receive(Sound sound) {
        for (Handler<?> h : HANDLERS) h.offer(sound);
        return sound.cancelled ? null : sound.rawAudio;
    }

    /** A received voice packet's audio; whether it may be cancelled depends on where it plays from. */
    public abstract static class Sound implements ClientReceiveSoundEvent {
        private final boolean cancellable;
        private boolean cancelled;
        private short[] rawAudio;

        protected Sound(short[] rawAudio, boolean cancellable) {
            this.rawAudio = rawAudio;
            this.cancellable = cancellable;
        }

        @Override
        public boolean cancel() {
            if (cancellable) cancelled = true;
            return cancellable;
        }

        @Override
        public short[] getRawAudio() { return rawAudio; }

        @Override
        public void setRawAudio(short[] rawAudio) { this.rawAudio = rawAudio; }
    }

    public static final class EntitySound extends Sound implements ClientReceiveSoundEvent.EntitySound {
        public EntitySound(short[] rawAudio, boolean cancellable) { super(rawAudio, cancellable); }
    }

    public static final class LocationalSound extends Sound implements ClientReceiveSoundEvent.LocationalSound {
        public LocationalSound(short[] rawAudio, boolean cancellable) { super(rawAudio, cancellable); }
    }

    public static final class StaticSound extends Sound implements ClientReceiveSoundEvent.StaticSound {
        public StaticSound(short[] rawAudio, boolean cancellable) { super(rawAudio, cancellable); }
    }
}
