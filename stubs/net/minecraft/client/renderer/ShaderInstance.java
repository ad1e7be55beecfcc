// Stand-in for Minecraft's ShaderInstance: a named shader program (no GL here).
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public void clear() {}

    public String getName() { return name; }
}
