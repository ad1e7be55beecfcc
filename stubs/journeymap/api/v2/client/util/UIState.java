// Stand-in for JourneyMap's state of one map view.
package journeymap.api.v2.client.util;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class UIState {
    public final boolean active;
    public final ResourceKey<Level> dimension;
    /** Screen pixels per block at the view's zoom. */
    public final double blockSize;

    public UIState(boolean active, ResourceKey<Level> dimension, double blockSize) {
        this.active = active;
        this.dimension = dimension;
        this.blockSize = blockSize;
    }
}
