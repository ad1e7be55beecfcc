package com.telvivel.mod.client.perf;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Collapses the wormhole's draw calls. begin() clears the remembered render
 * types; quads() and strip() record the quad type and the two line types
 * (translucent grid, opaque bolts) as they are first used, and finish() ends
 * each recorded batch once.
 *
 * finish() does nothing when the buffer source is not exactly a
 * MultiBufferSource.BufferSource, so another source's batches are not ended.
 */
public final class WormholeBatch extends RenderType {

    private static final StripSegments STRIP = new StripSegments();

    private static RenderType quads;
    private static RenderType grid;
    private static RenderType bolts;

    private WormholeBatch(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                          boolean affectsCrumbling, boolean sortOnUpload,
                          Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    public static void begin() {
        quads = null;
        grid = null;
        bolts = null;
    }

    /** Remembers the first quad RenderType of the batch and returns it for every later call. */
    public static RenderType quads(RenderType built) {
        // Only the first built type is kept until begin(); later arguments are ignored, so every
        // quad lands in one batch.
        if (quads == null) {
            quads = built;
        }
        return quads;
    }

    public static VertexConsumer strip(MultiBufferSource.BufferSource source, boolean bolt) {
        RenderType type;
        if (bolt) {
            // Bolts are opaque and the grid translucent, so they need separate types and separate
            // batches.
            if (bolts == null) {
                bolts = lines(NO_TRANSPARENCY);
            }
            type = bolts;
        } else {
            if (grid == null) {
                grid = lines(TRANSLUCENT_TRANSPARENCY);
            }
            type = grid;
        }
        // Every strip goes through the one shared StripSegments, so strips are not independent
        // across callers or threads.
        return STRIP.begin(source.getBuffer(type));
    }

    public static void finish(MultiBufferSource.BufferSource source) {
        // Exact class match: subclasses of BufferSource are skipped as well, leaving their batches
        // to their owner.
        if (source.getClass() != MultiBufferSource.BufferSource.class) {
            return;
        }
        // Types never used since begin() stay null and are not ended.
        if (quads != null) {
            source.endBatch(quads);
        }
        if (grid != null) {
            source.endBatch(grid);
        }
        if (bolts != null) {
            source.endBatch(bolts);
        }
    }

    private static RenderType lines(RenderStateShard.TransparencyStateShard transparency) {
        // Created without an outline type (false) and with crumbling enabled; the 256 is the
        // initial buffer size.
        return create("color_uv_line_strip", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.DEBUG_LINES, 256, true, false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_LIGHTMAP_SHADER)
                        .setTransparencyState(transparency)
                        .setCullState(NO_CULL)
                        .setLightmapState(NO_LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(false));
    }
}
