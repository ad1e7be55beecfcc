// Stand-in for Simple Voice Chat's event: cancel() stops it, and says whether it could be cancelled.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean cancel();
}
