// Stand-in for JourneyMap's client API, which JourneyMap hands to plugins: shows and removes
// overlays and reports the map views' state.
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.Displayable;
import journeymap.api.v2.client.util.UIState;

public interface IClientAPI {
    void show(Displayable displayable) throws Exception;

    void remove(Displayable displayable);

    boolean minimapEnabled();

    UIState getUIState(Context.UI ui);
}
