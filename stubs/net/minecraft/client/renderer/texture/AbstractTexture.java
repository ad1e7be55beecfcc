// Stand-in for Minecraft's AbstractTexture: a texture the texture manager holds (no GL here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public boolean closed;
    private static int nextId = 1;
    private final int id = nextId++;
    public boolean blur;
    public boolean mipmap;

    /** The GL name of this texture (here: a number counted up). */
    public int getId() { return id; }

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    @Override
    public void close() { closed = true; }
}
