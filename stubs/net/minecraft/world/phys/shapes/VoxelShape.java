// Stand-in for Minecraft's VoxelShape.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    /** No volume, and a full block's cube. */
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    public VoxelShape() {
        this(false);
    }

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() { return empty; }

    /** The shape's top along an axis: 1 for the full cube, 0 for no volume. */
    public double max(net.minecraft.core.Direction.Axis axis) { return empty ? 0.0 : 1.0; }

    /** The boxes of the shape, in block units: none, or the full cube. */
    public java.util.List<net.minecraft.world.phys.AABB> toAabbs() {
        return empty ? java.util.List.of() : java.util.List.of(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    }

    /** The box around the shape, in block units; an empty shape has none. */
    public net.minecraft.world.phys.AABB bounds() {
        if (empty) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1);
    }
}
