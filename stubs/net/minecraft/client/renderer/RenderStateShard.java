// Stand-in for Minecraft's render state shards: named GL states (no GL here).
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected final String name;

    public RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
