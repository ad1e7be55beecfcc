// Stand-in for FancyModLoader's client setup event; enqueued work runs after the event, on the
// client thread, as the loader does.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        work.add(task);
        // Unlike the loader's, completed before the task runs.
        return CompletableFuture.completedFuture(null);
    }

    /** Runs the enqueued work; the loader calls this once the event has been posted. */
    public void runWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
