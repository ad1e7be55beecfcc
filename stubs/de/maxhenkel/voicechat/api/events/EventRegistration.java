// Stand-in for Simple Voice Chat's event registration, handed to a plugin's registerEvents.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent);
}
