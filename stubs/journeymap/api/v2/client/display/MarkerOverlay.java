// Stand-in for JourneyMap's marker overlay: an icon at a block in a dimension, on the chosen views.
package journeymap.api.v2.client.display;

import java.util.EnumSet;
import java.util.Set;
import journeymap.api.v2.client.model.MapImage;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MarkerOverlay extends Displayable {
    private BlockPos point;
    private MapImage icon;
    private ResourceKey<Level> dimension;
    private int displayOrder;
    private final Set<Context.UI> activeUIs = EnumSet.noneOf(Context.UI.class);
    private int rerenders;

    public MarkerOverlay(String modId, BlockPos point, MapImage icon) {
        super(modId);
        this.point = point;
        this.icon = icon;
    }

    public BlockPos getPoint() { return point; }

    public MarkerOverlay setPoint(BlockPos point) { this.point = point; return this; }

    public MapImage getIcon() { return icon; }

    public MarkerOverlay setIcon(MapImage icon) { this.icon = icon; return this; }

    public ResourceKey<Level> getDimension() { return dimension; }

    public MarkerOverlay setDimension(ResourceKey<Level> dimension) { this.dimension = dimension; return this; }

    public MarkerOverlay setDisplayOrder(int order) { this.displayOrder = order; return this; }

    public MarkerOverlay setActiveUIs(Context.UI... uis) {
        activeUIs.clear();
        activeUIs.addAll(java.util.List.of(uis));
        return this;
    }

    /**
     * JourneyMap redraws a flagged overlay on its next render; this stub only counts the calls and
     * redraws nothing.
     */
    public void flagForRerender() { rerenders++; }
}
