/*
 * Supplies the render types the combat effects draw with: fixed position-color types for additive
 * glows, see-through markers and rift geometry, energy-swirl surge overlays animated by a
 * clock-driven texture matrix, and factories whose results are cached in hash maps so each key
 * yields one instance. Several overlays test depth for equality, so they only appear on pixels
 * whose depth already matches, which means the surface they cover has to be drawn first. phantom
 * wraps any base type with translucent blending, while phantomGlow and phantomSurge hand out the
 * two overlay passes for a body.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** FX render types built on vanilla render-state shards. Most blend additively; FX_ESP ignores depth. */
public final class FxRenderTypes extends RenderType {
    /**
     * The class extends RenderType so its static initializers can reach the shard constants
     * inherited from RenderStateShard; this private constructor is not called anywhere in the
     * class.
     */
    private FxRenderTypes(String name, com.mojang.blaze3d.vertex.VertexFormat format, VertexFormat.Mode mode,
                          int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Additive blend with a depth test but color-only writes, so glows are hidden behind solid
     * geometry yet never hide anything drawn after them.
     */
    public static final RenderType FX_ADDITIVE = RenderType.create("telvivel_fx_additive",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    // draws through walls: no depth test, additive blend
    public static final RenderType FX_ESP = RenderType.create("telvivel_fx_esp",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Ordinary alpha blending rather than additive, so dark window colors can darken what lies
     * behind them instead of only brightening it.
     */
    public static final RenderType RIFT_WINDOW = RenderType.create("telvivel_rift_window",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    // writes depth only, no color
    public static final RenderType RIFT_SEAL = RenderType.create("telvivel_rift_seal",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(NO_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(DEPTH_WRITE)
                    .createCompositeState(false));

    /**
     * Identical state to FX_ADDITIVE, but as a distinct instance with its own name it can be drawn
     * as a separate batch.
     */
    public static final RenderType RIFT_LIGHT = RenderType.create("telvivel_rift_light",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    // pans the texture on 14 s and 19 s periods, optionally turning it once every 46 s, then scales it
    private static RenderStateShard.TexturingStateShard surgeTexturing(
            String name, float scale, boolean rotates) {
        // The setup runnable runs whenever this state is applied, so the matrix is recomputed from
        // the clock on every draw rather than stored.
        return new RenderStateShard.TexturingStateShard(name, () -> {
            // Util.getMillis is in milliseconds, so the periods below are in ms.
            long t = net.minecraft.Util.getMillis();
            // Worked example at t = 7000 ms: u = 7000 / 14000 = 0.5; it climbs to just under 1,
            // then wraps to 0 every 14 s.
            float u = (t % 14000L) / 14000f;
            // Negated so the vertical drift runs the other way; at t = 7000, v = -(7000 / 19000) ≈
            // -0.368, and the pair of offsets only repeats every 266 s, the lcm of 14 and 19.
            float v = (t % 19000L) / 19000f * -1f;
            // translation overwrites the new matrix with a pure offset, so nothing carries over
            // between frames.
            Matrix4f m = new Matrix4f().translation(u, v, 0f);
            if (rotates) {
                // The angle sweeps 0 to 2π over 46 s; at t = 7000 it is about 0.956 rad.
                float a = (t % 46000L) / 46000f * (float)(Math.PI * 2);
                // JOML post-multiplies, so the result is translate·rotate·scale: texture
                // coordinates are scaled first, then turned, then shifted.
                m.rotateZ(a);
            }
            // Coordinates are multiplied by the scale, so 320 (ITEM_SURGE) makes the pattern far
            // finer while 0.6 enlarges it.
            m.scale(scale, scale, 1f);
            // The clear runnable resets the texture matrix so later render types are not drawn
            // with this one.
            RenderSystem.setTextureMatrix(m);
        }, RenderSystem::resetTextureMatrix);
    }

    // energy-swirl overlay over the surge texture, drawn on top of already-rendered geometry
    private static RenderType surge(String name, float scale, boolean rotates, boolean offsetFace) {
        // NEW_ENTITY supplies the texture, overlay and lightmap data that the energy-swirl shader
        // and the LIGHTMAP and OVERLAY shards use; EQUAL_DEPTH_TEST limits the swirl to pixels
        // where the covered surface was already drawn, and offsetFace picks vanilla's view-offset
        // layering instead of none.
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                4096, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENERGY_SWIRL_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                ResourceLocation.fromNamespaceAndPath("telvivel",
                                        "textures/fx/type_surge.png"), false, false))
                        .setTexturingState(surgeTexturing(name + "_texturing", scale, rotates))
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setDepthTestState(EQUAL_DEPTH_TEST)
                        .setLayeringState(offsetFace ? VIEW_OFFSET_Z_LAYERING : NO_LAYERING)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));
    }

    // multiplies the destination by the source color
    private static final RenderStateShard.TransparencyStateShard PRIME_MULTIPLY =
            new RenderStateShard.TransparencyStateShard("telvivel_multiply_transparency", () -> {
                // Blend result is src·dst + dst·0, the product of the two colors.
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                // Example: destination channel 0.8 and source 0.5 give 0.4; a white source leaves
                // the destination unchanged, so this pass can only darken.
                com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.DST_COLOR,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO);
            }, () -> {
                // Blending is turned off and the default function restored so types drawn next do
                // not inherit the multiply.
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
                com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            });

    /**
     * Same as surge with offsetFace fixed to true, but blended with PRIME_MULTIPLY so the swirl
     * darkens the surface instead of brightening it.
     */
    private static RenderType surgeMultiply(String name, float scale, boolean rotates) {
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENERGY_SWIRL_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                ResourceLocation.fromNamespaceAndPath("telvivel",
                                        "textures/fx/type_surge.png"), false, false))
                        .setTexturingState(surgeTexturing(name + "_texturing", scale, rotates))
                        .setTransparencyState(PRIME_MULTIPLY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setDepthTestState(EQUAL_DEPTH_TEST)
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));
    }

    /**
     * TYPE_SURGE and TYPE_SURGE_DARKEN share scale, rotation and face offset and read the same
     * clock, so over the same geometry their patterns line up and differ only in blend.
     */
    public static final RenderType TYPE_SURGE = surge("telvivel_type_surge", 0.6f, true, true);
    public static final RenderType TYPE_SURGE_DARKEN =
            surgeMultiply("telvivel_type_surge_darken", 0.6f, true);
    public static final RenderType BODY_SURGE = surge("telvivel_body_surge", 0.6f, true, false);
    // large scale and no rotation
    public static final RenderType ITEM_SURGE = surge("telvivel_item_surge", 320f, false, false);
    /**
     * Same arguments as BODY_SURGE, yet a separate instance with its own name.
     */
    public static final RenderType MODEL_ITEM_SURGE = surge("telvivel_model_item_surge", 0.6f, true, false);

    // translucent emissive geometry on the block atlas, blended additively
    public static final RenderType EXALTED_GEMS = RenderType.create("telvivel_exalted_gems",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(BLOCK_SHEET)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setLayeringState(NO_LAYERING)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    // one additive eyes-shader type per texture, cached by texture
    private static final java.util.Map<ResourceLocation, RenderType> PAINTED = new java.util.HashMap<>();

    public static RenderType painted(ResourceLocation map) {
        // Every instance is named "telvivel_fx_painted", but the map still holds one per distinct
        // location, created on first request; the texture shard is built with blur on and
        // mipmapping off.
        return PAINTED.computeIfAbsent(map, m -> RenderType.create("telvivel_fx_painted",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_EYES_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(m, true, false))
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
    }

    /**
     * Caches the wrappers built by phantom, keyed by base type.
     */
    private static final java.util.Map<RenderType, RenderType> PHANTOM_TYPES = new java.util.HashMap<>();
    /**
     * Each value holds [glow, surge]; phantomGlow and phantomSurge depend on that index order.
     */
    private static final java.util.Map<RenderType, RenderType[]> PHANTOM_PASSES = new java.util.HashMap<>();

    /** The additive color pass, depth-tested for equality so it only lands on the already drawn body. */
    public static RenderType phantomGlow(RenderType body) {
        // Whichever accessor runs first for a body creates both passes.
        return phantomPasses(body)[0];
    }

    /** The surge overlay pass for the body. */
    public static RenderType phantomSurge(RenderType body) {
        return phantomPasses(body)[1];
    }

    /** Both passes, created once per body type and cached by it. */
    private static RenderType[] phantomPasses(RenderType body) {
        // The lambda builds the same settings for every key; the body only selects which cached
        // pair is returned, so each distinct body gets its own pair of instances.
        return PHANTOM_PASSES.computeIfAbsent(body, b -> new RenderType[] {
                RenderType.create("telvivel_phantom_glow", DefaultVertexFormat.POSITION_COLOR,
                        VertexFormat.Mode.QUADS, 4096, false, false,
                        RenderType.CompositeState.builder()
                                .setShaderState(POSITION_COLOR_SHADER)
                                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                                .setCullState(NO_CULL)
                                .setDepthTestState(EQUAL_DEPTH_TEST)
                                .setWriteMaskState(COLOR_WRITE)
                                .createCompositeState(false)),
                surge("telvivel_phantom_surge", 0.6f, true, false)
        });
    }

    /** Wraps a base type with translucent blending and back-face culling, sorted on upload and keeping
     *  the base type's outline. */
    public static RenderType phantom(RenderType base) {
        // sortOnUpload is forced to true so translucent quads are sorted before upload; name,
        // format, mode, buffer size and crumbling flag are copied from the base.
        return PHANTOM_TYPES.computeIfAbsent(base, b -> new RenderType(
                "telvivel_phantom_" + b.name, b.format(), b.mode(), b.bufferSize(),
                b.affectsCrumbling(), true, () -> {
                    // The base state goes first, so the translucent blend and culling set next
                    // override whatever the base set for those.
                    b.setupRenderState();
                    TRANSLUCENT_TRANSPARENCY.setupRenderState();
                    // Back faces are culled so only the camera-facing side of a translucent body
                    // is blended.
                    com.mojang.blaze3d.systems.RenderSystem.enableCull();
                }, () -> {
                    // Teardown runs in reverse: the translucent blend first, then the base.
                    TRANSLUCENT_TRANSPARENCY.clearRenderState();
                    b.clearRenderState();
                }) {
            // Outline rendering of a phantom delegates to the base type's outline.
            @Override
            public java.util.Optional<RenderType> outline() { return b.outline(); }
        });
    }
}
