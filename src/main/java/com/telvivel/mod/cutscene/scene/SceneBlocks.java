package com.telvivel.mod.cutscene.scene;

import java.util.List;

/**
 * A column-packed block model. Each column stores a contiguous run of cells; blocks are
 * referenced by palette index.
 */
public final class SceneBlocks {
    private final List<String> palette;
    private final int ox, oy, oz;
    private final int sx, sy, sz;
    /** per column c = dz*sx + dx: bottom, start and height — a column's cells are contiguous. */
    private final int[] bottom, start, height;
    /** stored as palette index + 1; zero is an empty cell. */
    private final short[] cells;
    private final int count;

    SceneBlocks(List<String> palette, int[] origin, int[] size,
                int[] bottom, int[] start, int[] height, short[] cells, int count) {
        this.palette = palette;
        this.ox = origin[0];
        this.oy = origin[1];
        this.oz = origin[2];
        this.sx = size[0];
        this.sy = size[1];
        this.sz = size[2];
        this.bottom = bottom;
        this.start = start;
        this.height = height;
        this.cells = cells;
        this.count = count;
    }

    public List<String> palette() {
        return palette;
    }

    public int[] origin() {
        // A fresh array each call, so callers cannot change the stored origin.
        return new int[]{ox, oy, oz};
    }

    public int[] size() {
        return new int[]{sx, sy, sz};
    }

    public int count() {
        return count;
    }

    /** Palette index at world coords, or -1 for an empty or out-of-range cell. */
    public int get(int x, int y, int z) {
        // Only x and z are checked against the box; y is limited per column by bottom and height,
        // not by sy.
        int dx = x - ox;
        int dz = z - oz;
        if (dx < 0 || dx >= sx || dz < 0 || dz >= sz) return -1;
        // Columns are numbered x-fastest: with sx 4, dx 1 and dz 2 give column 9.
        int c = dz * sx + dx;
        int dy = y - bottom[c];
        if (dy < 0 || dy >= height[c]) return -1;
        // Cells hold palette index + 1, so an empty cell (0) comes back as -1, the same as out of
        // range.
        return cells[start[c] + dy] - 1;
    }

    public void forEach(Visitor visitor) {
        // Visits in z, then x, then rising y order, and passes palette indices, not stored cell
        // values.
        for (int dz = 0; dz < sz; dz++) {
            for (int dx = 0; dx < sx; dx++) {
                int c = dz * sx + dx;
                for (int dy = 0; dy < height[c]; dy++) {
                    int id = cells[start[c] + dy];
                    // Empty cells inside a column's run are skipped rather than reported.
                    if (id == 0) continue;
                    visitor.block(ox + dx, bottom[c] + dy, oz + dz, id - 1);
                }
            }
        }
    }

    public interface Visitor {
        void block(int x, int y, int z, int blockId);
    }
}
