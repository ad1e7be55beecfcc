// Stand-in for JourneyMap's display contexts.
package journeymap.api.v2.client.display;

public interface Context {
    enum UI { Any, Fullscreen, Minimap, Webmap }
}
