// Stand-in for Minecraft's BlockPos, with the game's packed long form (26/12/26 bits).
package net.minecraft.core;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Position p) {
        return containing(p.x(), p.y(), p.z());
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) y & 0xFFFL) | ((long) z & 0x3FFFFFFL) << 12;
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }

    public BlockPos relative(Direction d) { return relative(d, 1); }

    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }

    public BlockPos above() { return offset(0, 1, 0); }

    public BlockPos above(int n) { return offset(0, n, 0); }

    public BlockPos below() { return offset(0, -1, 0); }

    public BlockPos below(int n) { return offset(0, -n, 0); }

    public BlockPos north() { return offset(0, 0, -1); }

    public BlockPos south() { return offset(0, 0, 1); }

    public BlockPos east() { return offset(1, 0, 0); }

    public BlockPos west() { return offset(-1, 0, 0); }

    public BlockPos immutable() { return this; }

    public net.minecraft.world.phys.Vec3 getCenter() { return net.minecraft.world.phys.Vec3.atCenterOf(this); }

    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    /** Whether the centre of this block lies within the distance of the point. */
    public boolean closerToCenterThan(Position p, double distance) {
        double dx = getX() + 0.5 - p.x(), dy = getY() + 0.5 - p.y(), dz = getZ() + 0.5 - p.z();
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    /** A position that is moved in place. */
    public static class MutableBlockPos extends BlockPos {
        /**
         * The coordinates live in these fields, and the inherited Vec3i ones stay at 0.
         * Minecraft's MutableBlockPos moves the inherited coordinates instead, so any code that
         * reads those fields directly sees 0 here.
         */
        private int mx;
        private int my;
        private int mz;

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(0, 0, 0);
            set(x, y, z);
        }

        public MutableBlockPos setY(int y) {
            my = y;
            return this;
        }

        public MutableBlockPos move(Direction d) {
            return move(d.getStepX(), d.getStepY(), d.getStepZ());
        }

        public MutableBlockPos move(int dx, int dy, int dz) {
            return set(mx + dx, my + dy, mz + dz);
        }

        public MutableBlockPos set(int x, int y, int z) {
            mx = x;
            my = y;
            mz = z;
            return this;
        }

        @Override public int getX() { return mx; }

        @Override public int getY() { return my; }

        @Override public int getZ() { return mz; }

        @Override public BlockPos immutable() { return new BlockPos(mx, my, mz); }
    }

    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, BlockPos> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buf, pos) -> buf.writeLong(pos.asLong()), buf -> BlockPos.of(buf.readLong()));
}
