// Stand-in for JourneyMap's displayable: an overlay owned by a mod.
package journeymap.api.v2.client.display;

public abstract class Displayable {
    private final String modId;

    protected Displayable(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }
}
