package com.telvivel.mod.cutscene.theater;

import com.mojang.logging.LogUtils;
import com.telvivel.mod.cutscene.scene.Scene;
import com.telvivel.mod.cutscene.scene.SceneBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.slf4j.Logger;

/**
 * One playing scene's world, as {@link SceneMesher} sees it: the captured
 * blocks plus the scene's plants and torches answer {@code getBlockState},
 * with fixed tints and simple full-bright lighting. There are no block
 * entities.
 *
 * <p>Block ids that fail to parse draw as air.
 */
final class SceneLevel implements BlockAndTintGetter {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Fixed tint colours for grass, foliage and water. */
    static final int GRASS = 0x91BD59;
    static final int FOLIAGE = 0x77AB2F;
    static final int WATER = 0x3F76E4;

    /** A placed plant cell, kept so the mesher can sway it. */
    record PlantCell(BlockPos pos, BlockState state, double ox, double oz) {}

    private final SceneBlocks blocks;
    private final BlockState[] palette;
    /** World-coordinate overlay of plants and torches over the captured blocks. */
    private final Long2ObjectOpenHashMap<BlockState> placed = new Long2ObjectOpenHashMap<>();

    private final List<PlantCell> plants = new ArrayList<>();
    /** Positions of the added torches. */
    private final List<BlockPos> torches = new ArrayList<>();

    private final LevelLightEngine lightEngine;

    /**
     * Block ids are parsed once each: palette entries and plants share the parsed map, so a
     * repeated id costs one parse and one warning.
     */
    SceneLevel(final Scene scene) {
        this.blocks = scene.blocks();
        final Map<String, BlockState> parsed = new HashMap<>();
        final List<String> ids = blocks.palette();
        this.palette = new BlockState[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            // Palette indices from the captured blocks map straight into this array, so its order
            // must match the ids list.
            palette[i] = parsed.computeIfAbsent(ids.get(i), SceneLevel::state);
        }

        for (final Scene.Plant p : scene.plants()) {
            final BlockState s = parsed.computeIfAbsent(p.block(), SceneLevel::state);
            // A plant whose id fails to parse, or is air, is dropped and never added to the sway
            // list.
            if (s.isAir()) continue;
            final BlockPos at = new BlockPos(p.x(), p.y(), p.z());
            if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                // A double plant: place both halves.
                final BlockState lower = s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
                final BlockState upper = s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
                // Both halves share the plant's offsets and each becomes its own PlantCell; the
                // upper one overwrites whatever the overlay or capture had above.
                place(at, lower, p);
                place(at.above(), upper, p);
            } else {
                place(at, s, p);
            }
        }
        // Torches come after plants, so a plant cell counts as occupied and blocks a torch there.
        for (final Scene.Torch t : scene.torches()) {
            final BlockPos at = new BlockPos(t.at()[0], t.at()[1], t.at()[2]);
            // Torches only go into empty cells.
            if (getBlockState(at).isAir()) {
                placed.put(at.asLong(), Blocks.TORCH.defaultBlockState());
                torches.add(at);
            }
        }

        // A light engine with neither block nor sky light; brightness comes
        // from getBrightness below.
        this.lightEngine = new LevelLightEngine(new LightChunkGetter() {
            @Override
            public LightChunk getChunkForLighting(final int x, final int z) {
                // No chunk is ever given for lighting; both light layers are disabled, so the
                // engine holds no light data.
                return null;
            }

            @Override
            public BlockGetter getLevel() {
                return SceneLevel.this;
            }
        }, false, false);
    }

    private void place(final BlockPos at, final BlockState state, final Scene.Plant p) {
        // A later placement at the same cell replaces the earlier state in the overlay, but the
        // plant list keeps both entries.
        placed.put(at.asLong(), state);
        plants.add(new PlantCell(at, state, p.ox(), p.oz()));
    }

    /** Parses a block id (optionally with [properties]); an unknown one
     *  logs a warning and draws as air. */
    static BlockState state(final String id) {
        try {
            // Parsing is against the built-in block registry with no NBT; properties not given
            // keep their defaults.
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), id, false).blockState();
        } catch (final Exception e) {
            LOGGER.warn("[TelviVel] Wick's Tale: unknown block {} drawn as air", id);
            return Blocks.AIR.defaultBlockState();
        }
    }

    SceneBlocks blocks() {
        return blocks;
    }

    BlockState paletteState(final int index) {
        return palette[index];
    }

    List<PlantCell> plants() {
        return plants;
    }

    List<BlockPos> torches() {
        return torches;
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        // The overlay wins over the captured blocks at the same position.
        final BlockState s = placed.get(pos.asLong());
        if (s != null) return s;
        final int i = blocks.get(pos.getX(), pos.getY(), pos.getZ());
        // A negative index from the captured blocks means empty; other indices must lie inside the
        // palette.
        return i < 0 ? Blocks.AIR.defaultBlockState() : palette[i];
    }

    @Override
    public FluidState getFluidState(final BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(final BlockPos pos) {
        return null;
    }

    @Override
    public float getShade(final Direction direction, final boolean shade) {
        // No directional face shading: every face draws at full strength.
        return 1f;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        // Any block that emits light at all reads as full block light; everything else reads 0.
        // Sky light is always full.
        if (layer == LightLayer.SKY) return 15; // canSeeSky is true: open stages
        return getBlockState(pos).getLightEmission(this, pos) > 0 ? 15 : 0;
    }

    @Override
    public int getRawBrightness(final BlockPos pos, final int darkening) {
        // With darkening 0 this is always 15; block light only matters once darkening lowers the
        // sky part.
        return Math.max(15 - darkening, getBrightness(LightLayer.BLOCK, pos));
    }

    @Override
    public boolean canSeeSky(final BlockPos pos) {
        return true;
    }

    @Override
    public int getBlockTint(final BlockPos pos, final ColorResolver resolver) {
        if (resolver == BiomeColors.GRASS_COLOR_RESOLVER) return GRASS;
        if (resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER) return FOLIAGE;
        if (resolver == BiomeColors.WATER_COLOR_RESOLVER) return WATER;
        // White: resolvers other than these three add no tint.
        return 0xFFFFFF;
    }

    @Override
    public int getHeight() {
        // Height and minimum together span build heights -2048 to 2047, so captured blocks far
        // above or below the usual world still count as inside.
        return 4096;
    }

    @Override
    public int getMinBuildHeight() {
        return -2048;
    }

    /** Block coordinate of the origin of the section holding {@code v};
     *  liquid rendering emits section-relative positions. */
    static int sectionOrigin(final int v) {
        // Rounds down to a multiple of 16: 37 gives 32, -1 gives -16.
        return SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(v));
    }
}
