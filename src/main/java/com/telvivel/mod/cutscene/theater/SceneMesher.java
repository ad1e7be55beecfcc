/*
 * Turns a SceneLevel into vertex data: the captured blocks go first, then the plants, then the
 * torches, each passed through the vanilla liquid and model renderers into one of three Sink
 * consumers, one per render layer. Each Sink packs finished vertices of STRIDE bytes into growable
 * native buffers. The sequence per batch is begin, then renderer writes, then flush. build polls
 * the cancel flag every 4096 blocks and again before packing, and the Mesh it returns owns the
 * native buffers until free is called.
 */
package com.telvivel.mod.cutscene.theater;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.lwjgl.system.MemoryUtil;

/**
 * Tessellates a {@link SceneLevel} into per-layer vertex buffers with the
 * vanilla block renderers. A build can be cancelled part way.
 */
final class SceneMesher {
    /** Bytes per vertex: position, uv, colour, normal, light and a sway
     *  factor written by {@link Sink}. */
    static final int STRIDE = 36;

    /** Render-layer buckets. */
    static final int SOLID = 0, CUTOUT = 1, TRANSLUCENT = 2, LAYERS = 3;

    /** Sway amplitudes for leaves and plants. */
    private static final float LEAF_SWAY = 0.03f;
    private static final float PLANT_SWAY = 0.12f;

    /** Finished per-layer vertex data. */
    static final class Mesh {
        /**
         * Each buffer is flipped for reading and holds vertices[i] times STRIDE bytes. free nulls
         * every slot, so calling it twice is harmless.
         */
        final ByteBuffer[] data = new ByteBuffer[LAYERS];
        final int[] vertices = new int[LAYERS];

        synchronized void free() {
            for (int i = 0; i < LAYERS; i++) {
                if (data[i] != null) MemoryUtil.memFree(data[i]);
                data[i] = null;
            }
        }
    }

    private SceneMesher() {
    }

    /** Builds every block, plant and torch, or returns null once
     *  {@code cancelled} turns true. */
    static Mesh build(final SceneLevel level, final BooleanSupplier cancelled) {
        // Indexed by SOLID, CUTOUT and TRANSLUCENT. Each Sink allocates 64 KiB of native memory
        // when constructed, which the finally block releases.
        final Sink[] sinks = {new Sink(), new Sink(), new Sink()};
        try {
            final BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
            final RandomSource random = RandomSource.create();
            final PoseStack pose = new PoseStack();
            final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // Single-element arrays let the lambda update a counter and a stop flag.
            final int[] done = {0};
            final boolean[] stop = {false};
            level.blocks().forEach((x, y, z, index) -> {
                if (stop[0]) return;
                // The low 12 bits are zero on the 4096th, 8192nd and later blocks, so the supplier
                // is polled that often. forEach cannot be broken out of, so after stop is set
                // every remaining callback returns at once.
                if ((++done[0] & 0xFFF) == 0 && cancelled.getAsBoolean()) {
                    stop[0] = true;
                    return;
                }
                at.set(x, y, z);
                final BlockState state = level.paletteState(index);
                // A NaN plant base means sway is applied uniformly, with no height scaling.
                final float sway = state.is(BlockTags.LEAVES) ? LEAF_SWAY : 0f;
                block(dispatcher, level, state, at, pose, random, sinks, sway, Float.NaN, 0, 0);
            });
            if (stop[0]) return null;
            // Plants and torches after the captured blocks.
            for (final SceneLevel.PlantCell p : level.plants()) {
                // The plant base is the cell's Y, so flush scales sway by each vertex's height
                // above that cell.
                block(dispatcher, level, p.state(), p.pos(), pose, random, sinks, PLANT_SWAY,
                        p.pos().getY(), p.ox(), p.oz());
            }
            for (final BlockPos t : level.torches()) {
                block(dispatcher, level, level.getBlockState(t), t, pose, random, sinks, 0f, Float.NaN, 0, 0);
            }
            // Checked again, since plants and torches run without polling.
            if (cancelled.getAsBoolean()) return null;
            final Mesh mesh = new Mesh();
            for (int i = 0; i < LAYERS; i++) {
                sinks[i].flush();
                mesh.vertices[i] = sinks[i].count;
                // take nulls the Sink's buffer, so the finally block frees only buffers that were
                // never handed over.
                mesh.data[i] = sinks[i].take();
            }
            return mesh;
        } finally {
            // Also frees the buffers a cancelled build never handed over.
            for (final Sink s : sinks) s.free();
        }
    }

    private static void block(final BlockRenderDispatcher dispatcher, final SceneLevel level,
                              final BlockState state, final BlockPos pos, final PoseStack pose,
                              final RandomSource random, final Sink[] sinks, final float sway,
                              final float plantBase, final double ox, final double oz) {
        final FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            // The liquid's layer is chosen from its own render type, which can differ from the
            // block model's.
            final Sink s = sinks[layer(ItemBlockRenderTypes.getRenderLayer(fluid))];
            // Liquid vertices are section-relative, so the section origin is added back. For x =
            // 37 the origin is 32, and a vertex at 5.5 lands at 37.5.
            s.begin(0f, Float.NaN, SceneLevel.sectionOrigin(pos.getX()),
                    SceneLevel.sectionOrigin(pos.getY()), SceneLevel.sectionOrigin(pos.getZ()));
            dispatcher.renderLiquid(pos, level, s, state, fluid);
            s.flush();
        }
        // Only states with a MODEL render shape produce model geometry; liquids were already
        // emitted above.
        if (state.getRenderShape() != RenderShape.MODEL) return;

        final BakedModel model = dispatcher.getBlockModel(state);
        pose.pushPose();
        pose.translate(pos.getX(), pos.getY(), pos.getZ());
        if (!Float.isNaN(plantBase)) {
            // Replace the game's own random offset with the scene's one.
            final Vec3 game = state.getOffset(level, pos);
            // Translating by the negative of the game's offset cancels it, and the scene's ox and
            // oz take its place; vertical offset is dropped.
            pose.translate(ox - game.x, -game.y, oz - game.z);
        }
        // The seed is derived from the position, so the same cell chooses the same model variants
        // on every build.
        random.setSeed(state.getSeed(pos));
        for (final RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
            final Sink s = sinks[layer(type)];
            // begin runs per layer to clear the section offset that a liquid pass may have left.
            s.begin(sway, plantBase, 0f, 0f, 0f);
            dispatcher.renderBatched(state, pos, level, pose, s, true, random, ModelData.EMPTY, type);
            // A vertex is packed only when the next one starts or on flush, so the last vertex of
            // each batch needs this call.
            s.flush();
        }
        pose.popPose();
    }

    /** Maps a render type to its layer bucket. */
    static int layer(final RenderType type) {
        if (type == RenderType.solid()) return SOLID;
        // Tripwire is bucketed with translucent; any type other than solid and these two falls to
        // CUTOUT.
        if (type == RenderType.translucent() || type == RenderType.tripwire()) return TRANSLUCENT;
        return CUTOUT;
    }

    /**
     * The {@link com.mojang.blaze3d.vertex.VertexConsumer} the dispatchers
     * write through; each finished vertex is packed into the buffer.
     */
    static final class Sink implements VertexConsumer {
        private ByteBuffer buf = MemoryUtil.memAlloc(64 * 1024);
        int count;

        private boolean open;
        private float x, y, z, u, v;
        private float nx, ny = 1, nz;
        private int r = 255, g = 255, b = 255, a = 255;
        /**
         * Packed as sky << 8 | block, each 0..15.
         */
        private int light;

        private float sway;
        private float plantBase = Float.NaN;
        private float dx, dy, dz;

        void begin(final float sway, final float plantBase, final float dx, final float dy, final float dz) {
            this.sway = sway;
            this.plantBase = plantBase;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            // Setters are chained after addVertex, so the previous vertex is complete only now.
            // The defaults below apply to any attribute a renderer does not set.
            flush();
            open = true;
            this.x = x + dx;
            this.y = y + dy;
            this.z = z + dz;
            u = v = 0;
            r = g = b = a = 255;
            light = 0;
            nx = 0;
            ny = 1;
            nz = 0;
            return this;
        }

        @Override
        public VertexConsumer setColor(final int r, final int g, final int b, final int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(final float u, final float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(final int u, final int v) {
            // Overlay coordinates are not stored.
            return this;
        }

        @Override
        public VertexConsumer setUv2(final int u, final int v) {
            // Packs 4-bit sky and block light.
            light = Math.min(15, (v & 0xFFFF) >> 4) << 8 | Math.min(15, (u & 0xFFFF) >> 4);
            return this;
        }

        @Override
        public VertexConsumer setNormal(final float x, final float y, final float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        void flush() {
            if (!open) return;
            open = false;
            // Doubling amortises growth; the max still leaves room for a whole vertex when the
            // capacity is small.
            if (buf.remaining() < STRIDE) {
                buf = MemoryUtil.memRealloc(buf, Math.max(buf.capacity() * 2, buf.capacity() + STRIDE));
            }
            final float k;
            if (Float.isNaN(plantBase)) {
                k = sway;
            } else {
                // Plants sway by height above their base and get upward normals.
                k = sway * Math.max(0f, Math.min(1f, y - plantBase));
                nx = 0f;
                ny = 1f;
                nz = 0f;
            }
            buf.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v);
            buf.put((byte) r).put((byte) g).put((byte) b).put((byte) a);
            buf.put(normal(nx)).put(normal(ny)).put(normal(nz)).put((byte) 0);
            // Light levels scaled to 0..255.
            final int sky = (light >> 8) & 0xF, block = light & 0xF;
            // Multiplying by 17 maps 15 to 255.
            buf.put((byte) (sky * 17)).put((byte) (block * 17)).put((byte) 0).put((byte) 0);
            buf.putFloat(k);
            count++;
        }

        private static byte normal(final float v) {
            // The value is clamped and scaled to a signed byte: 1 becomes 127, -1 becomes -127.
            return (byte) Math.round(Math.max(-1f, Math.min(1f, v)) * 127f);
        }

        ByteBuffer take() {
            final ByteBuffer out = buf;
            buf = null;
            // flip sets the limit to the bytes written and the position to 0.
            out.flip();
            return out;
        }

        void free() {
            if (buf != null) MemoryUtil.memFree(buf);
            buf = null;
        }
    }
}
