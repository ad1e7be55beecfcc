// Stand-in for Minecraft's PackReloadConfig: a resource reload of the server packs to load.
package net.minecraft.client.resources.server;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public interface PackReloadConfig {
    record IdAndPath(UUID id, Path path) {}

    interface Callbacks {
        List<IdAndPath> packsToLoad();
    }
}
