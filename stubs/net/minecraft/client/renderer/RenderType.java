// Stand-in for Minecraft's RenderType: a named draw state; the vanilla kinds the mod asks for are
// made by name and texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_NAME = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    /**
     * Types made this way, including every type made by name, get the new-entity format, quads, a
     * 256-byte buffer and no-op setup whatever their kind, whereas Minecraft gives each kind its
     * own format, mode, size and GL state.
     */
    protected RenderType(String name) {
        this(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    public boolean affectsCrumbling() { return affectsCrumbling; }

    public boolean sortOnUpload() { return sortOnUpload; }

    public Optional<RenderType> outline() { return Optional.empty(); }

    /** A render type whose setup and clear run the composite state's shards in order. */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Shards run in the order their slots were first set on the builder, and outline() stays
        // empty even for an outline composite; Minecraft runs shards in a fixed slot order and can
        // return an outline type.
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(RenderStateShard::setupRenderState),
                () -> state.shards.forEach(RenderStateShard::clearRenderState)) {};
    }

    /** The shards a render type is made of. */
    public static final class CompositeState {
        final List<RenderStateShard> shards;
        public final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private final Map<String, RenderStateShard> shards = new java.util.LinkedHashMap<>();

            private Builder set(String slot, RenderStateShard shard) {
                shards.put(slot, shard);
                return this;
            }

            public Builder setShaderState(RenderStateShard.ShaderStateShard shard) { return set("shader", shard); }

            public Builder setTextureState(RenderStateShard.TextureStateShard shard) { return set("texture", shard); }

            public Builder setTransparencyState(RenderStateShard.TransparencyStateShard shard) { return set("transparency", shard); }

            public Builder setTexturingState(RenderStateShard.TexturingStateShard shard) { return set("texturing", shard); }

            public Builder setCullState(RenderStateShard.CullStateShard shard) { return set("cull", shard); }

            public Builder setDepthTestState(RenderStateShard.DepthTestStateShard shard) { return set("depthtest", shard); }

            public Builder setWriteMaskState(RenderStateShard.WriteMaskStateShard shard) { return set("writemask", shard); }

            public Builder setLightmapState(RenderStateShard.LightmapStateShard shard) { return set("lightmap", shard); }

            public Builder setOverlayState(RenderStateShard.OverlayStateShard shard) { return set("overlay", shard); }

            public Builder setLayeringState(RenderStateShard.LayeringStateShard shard) { return set("layering", shard); }

            public CompositeState createCompositeState(boolean outline) {
                // Only the slots that were set are kept, while Minecraft's builder fills every
                // unset slot with a default shard.
                return new CompositeState(List.copyOf(shards.values()), outline);
            }
        }
    }

    private static RenderType named(String name) {
        return BY_NAME.computeIfAbsent(name, n -> new RenderType(n) {});
    }

    public static RenderType solid() { return named("solid"); }

    public static RenderType translucent() { return named("translucent"); }

    public static RenderType tripwire() { return named("tripwire"); }

    public static RenderType gui() { return named("gui"); }

    public static RenderType glint() { return named("glint"); }

    public static RenderType glintTranslucent() { return named("glint_translucent"); }

    public static RenderType entityGlint() { return named("entity_glint"); }

    public static RenderType entityGlintDirect() { return named("entity_glint_direct"); }

    public static RenderType armorEntityGlint() { return named("armor_entity_glint"); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return named("entity_cutout_no_cull:" + texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return named("entity_translucent:" + texture); }

    public static RenderType entitySolid(ResourceLocation texture) { return named("entity_solid:" + texture); }

    public static RenderType eyes(ResourceLocation texture) { return named("eyes:" + texture); }

    public static RenderType text(ResourceLocation texture) { return named("text:" + texture); }
}
