// Stand-in for the client side's payload context: work goes to Minecraft's task queue, which
// runs at the start of the next client tick.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class ClientPayloadContext implements IPayloadContext {
    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return Minecraft.getInstance().submit(task);
    }

    @Override
    public Player player() {
        return Minecraft.getInstance().player;
    }
}
