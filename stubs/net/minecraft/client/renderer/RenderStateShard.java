// Stand-in for Minecraft's render state shards: named GL states (no GL here).
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    /** Public, as NeoForge's access transformer makes it. */
    public final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name) {
        this(name, () -> {}, () -> {});
    }

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }

    public void clearRenderState() { clearState.run(); }

    /**
     * Takes only a name and sets no shader on setup, unlike Minecraft's, which is built from a
     * shader supplier and makes that shader current.
     */
    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) { super(name); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    public static class TextureStateShard extends RenderStateShard {
        public final net.minecraft.resources.ResourceLocation texture;

        /**
         * Blur and mipmap are ignored, and setup and clear do nothing here, whereas Minecraft's
         * texture shard binds the texture and sets its filtering from these flags on setup.
         */
        public TextureStateShard(net.minecraft.resources.ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture:" + texture);
            this.texture = texture;
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    /**
     * These shards take only a name, and their setup and clear do nothing; Minecraft's take flags
     * or a depth function and change GL state.
     */
    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) { super(name); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) { super(name); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) { super(name); }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(String name) { super(name); }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(String name) { super(name); }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) { super(name); }
    }

    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    public static final ShaderStateShard POSITION_COLOR_LIGHTMAP_SHADER = new ShaderStateShard("position_color_lightmap");
    public static final ShaderStateShard RENDERTYPE_ENERGY_SWIRL_SHADER = new ShaderStateShard("rendertype_energy_swirl");
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard("rendertype_entity_translucent_emissive");
    public static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard("rendertype_eyes");
    public static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    public static final TextureStateShard BLOCK_SHEET = new TextureStateShard(net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"), false, false);
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    public static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard("color_depth_write");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard("depth_write");
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard("lightmap");
    public static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard("no_lightmap");
    public static final OverlayStateShard OVERLAY = new OverlayStateShard("overlay");
    public static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering");
    public static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");

    @Override
    public String toString() { return name; }
}
