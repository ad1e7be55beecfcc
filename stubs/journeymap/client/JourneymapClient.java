// Stand-in for the JourneyMap client: it loads the plugins the loader finds by their annotation,
// hands each its client API, and keeps the overlays shown on the maps.
package journeymap.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.Displayable;
import journeymap.api.v2.client.util.UIState;

public final class JourneymapClient {
    /** Every plugin loaded, in load order. */
    public static final List<IClientPlugin> PLUGINS = new ArrayList<>();
    public static final Api API = new Api();

    private JourneymapClient() {}

    public static void load(IClientPlugin plugin) {
        PLUGINS.add(plugin);
        plugin.initialize(API);
    }

    /** The client API: the overlays on the maps, whether the minimap is on, each view's state. */
    public static final class Api implements IClientAPI {
        public final Set<Displayable> shown = new LinkedHashSet<>();
        public boolean minimap = true;
        public final Map<Context.UI, UIState> states = new EnumMap<>(Context.UI.class);

        @Override
        public void show(Displayable displayable) {
            shown.add(displayable);
        }

        @Override
        public void remove(Displayable displayable) {
            shown.remove(displayable);
        }

        @Override
        public boolean minimapEnabled() { return minimap; }

        @Override
        public UIState getUIState(Context.UI ui) { return states.get(ui); }
    }
}
