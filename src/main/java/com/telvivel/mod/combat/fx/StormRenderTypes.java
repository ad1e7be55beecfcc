package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/** The fog render type: smoke, mist and solid-looking shapes, blended by alpha rather than added. */
public final class StormRenderTypes extends RenderType {
    /** Only here so this class can reach RenderType's shards; never instantiated. */
    private StormRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                             boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        // The arguments pass straight to RenderType. STORM_FOG is built through RenderType.create,
        // and its sortOnUpload flag is true because translucent quads must be sorted.
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Translucent blending without depth writes, so fog can darken what lies behind it and never
     * hides the additive light drawn after it.
     */
    public static final RenderType STORM_FOG = RenderType.create("telvivel_storm_fog",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));
}
