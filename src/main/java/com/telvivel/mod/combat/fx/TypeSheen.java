package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/** Type-coloured sheen passes: animated accent colours per type and helpers that
 *  re-emit a baked model's quads into a sheen, exalted or gem-glow consumer. */
public final class TypeSheen {

    /** Surge lines over item sprites. */
    public static final RenderType ITEM_SHEEN = FxRenderTypes.ITEM_SURGE;
    /** Surge lines over model items. */
    public static final RenderType MODEL_ITEM_SHEEN = FxRenderTypes.MODEL_ITEM_SURGE;
    /** Full-white gem glow for exalted items. */
    public static final RenderType EXALTED_GEMS = FxRenderTypes.EXALTED_GEMS;
    /** Sprites whose path ends with this suffix are treated as gem sprites. */
    private static final String GEM_SPRITE_SUFFIX = "_gems";
    /** Type-coloured sheen for set armor. */
    public static final RenderType ARMOR_SHEEN = FxRenderTypes.TYPE_SURGE;
    /** The darkening pass for set armor. */
    public static final RenderType ARMOR_DARKEN = FxRenderTypes.TYPE_SURGE_DARKEN;
    /** ARGB near-black for the darkening pass. */
    public static final int DARKEN_COLOR = 0xFF262626;

    /** Whether the render type is one of vanilla's enchant-glint types. */
    public static boolean isGlint(RenderType type) {
        // Compares by identity, so this relies on these RenderType accessors returning the same
        // shared instances on every call.
        return type == RenderType.glint() || type == RenderType.glintTranslucent()
                || type == RenderType.entityGlint() || type == RenderType.entityGlintDirect()
                || type == RenderType.armorEntityGlint();
    }

    /** The piece came from Prime Armory. Detect by the item's namespace, with the
     *  skin data component as a fallback. */
    private static final ResourceLocation ARMORY_SKIN =
            ResourceLocation.fromNamespaceAndPath("primearmory", "skin");

    public static boolean isArmorySet(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // A namespace match is enough on its own. The component lookup is only reached for items
        // from other namespaces.
        if ("primearmory".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace()))
            return true;
        // The component type may not be registered; a null lookup result reports the stack as not
        // part of the set.
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ARMORY_SKIN);
        return type != null && stack.has(type);
    }

    /** A shared consumer that discards every write. */
    public static final VertexConsumer SINK = new VertexConsumer() {
        public VertexConsumer addVertex(float x, float y, float z) { return this; }
        public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };

    /** Number of sheen passes drawn for set armor. */
    public static final int ARMOR_PASSES = 2;

    private TypeSheen() {}

    /** The animated accent colour (ARGB, alpha = overlay strength) for <em>typeId</em>.
     *  A slow breathe plus sharp bursts, phased per entity so neighbours stay out
     *  of sync. */
    public static int sheenColor(String typeId, int entityId) {
        FxStyle style = FxStyle.of(typeId);
        double t = System.currentTimeMillis();
        // A 1.7 radian offset per entity id puts adjacent entities at different points of the
        // cycle.
        double phase = entityId * 1.7;
        double breathe = Math.sin(t / 700.0 + phase);
        // Raising the clamped sine to the 10th power keeps it near zero most of the cycle, so the
        // burst only spikes briefly around each peak.
        double burst = Math.pow(Math.max(0.0, Math.sin(t / 1450.0 + phase * 2.3)), 10.0);
        // Floor plus breathe plus burst, capped at full alpha.
        int alpha = (int) (255 * Math.min(1.0, 0.42 + 0.2 * breathe * breathe + 0.32 * burst));
        // Keeps only the RGB of the style's glow and puts the computed alpha in the top byte.
        return (alpha << 24) | (style.glow() & 0xFFFFFF);
    }

    /** Set armor alpha: same rhythm as {@link #sheenColor} with a higher floor. */
    public static int armorSheenColor(String typeId, int entityId) {
        FxStyle style = FxStyle.of(typeId);
        double t = System.currentTimeMillis();
        double phase = entityId * 1.7;
        double breathe = Math.sin(t / 700.0 + phase);
        double burst = Math.pow(Math.max(0.0, Math.sin(t / 1450.0 + phase * 2.3)), 10.0);
        // Range is 0.74 to 1.12 before the cap, so the alpha saturates at 255 during strong
        // bursts.
        int alpha = (int) (255 * Math.min(1.0, 0.74 + 0.12 * breathe * breathe + 0.26 * burst));
        return (alpha << 24) | (style.glow() & 0xFFFFFF);
    }

    /** The elites' shimmer: a faster rhythm with sharper bursts; tier 2 and up gets
     *  a higher floor. */
    public static int eliteSheenColor(String typeId, int entityId, int tier) {
        FxStyle style = FxStyle.of(typeId);
        double t = System.currentTimeMillis();
        double phase = entityId * 1.7;
        double breathe = Math.sin(t / 420.0 + phase);
        double burst = Math.pow(Math.max(0.0, Math.sin(t / 900.0 + phase * 2.3)), 6.0);
        // Tier 2 and above raises the floor from 0.6 to 0.72, so at peak the alpha is 1.12 before
        // the cap.
        double base = tier >= 2 ? 0.72 : 0.6;
        int alpha = (int) (255 * Math.min(1.0, base + 0.16 * breathe * breathe + 0.24 * burst));
        return (alpha << 24) | (style.glow() & 0xFFFFFF);
    }

    /** Emit the same quads as {@code model.getQuads} (all directions + unculled)
     *  into <em>vc</em> tinted by <em>argb</em>, UVs rebased to 0..1 over the
     *  model's particle sprite. */
    public static void paintSpriteSheen(VertexConsumer vc, BakedModel model, PoseStack pose, int argb) {
        TextureAtlasSprite icon = model.getParticleIcon();
        float u0 = icon.getU0(), uw = Math.max(1e-6f, icon.getU1() - u0);
        float v0 = icon.getV0(), vw = Math.max(1e-6f, icon.getV1() - v0);
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        PoseStack.Pose last = pose.last();
        RandomSource random = RandomSource.create(42L);
        // Faces 0..5 are the six directions; face 6 passes a null direction to fetch the unculled
        // quads.
        for (int face = 0; face <= 6; face++) {
            Direction dir = face == 6 ? null : Direction.values()[face];
            // Reseeding before every face gives each getQuads call the same random sequence, so
            // models with random variants pick the same quads on every frame and in every paint
            // helper.
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, dir, random)) {
                int[] data = quad.getVertices();
                // Assumes four vertices per quad; position sits at ints 0..2 and the atlas UV at
                // ints 4..5 of each vertex's stride.
                int stride = data.length / 4;
                Vec3i n = quad.getDirection().getNormal();
                for (int i = 0; i < 4; i++) {
                    int o = i * stride;
                    float x = Float.intBitsToFloat(data[o]);
                    float y = Float.intBitsToFloat(data[o + 1]);
                    float z = Float.intBitsToFloat(data[o + 2]);
                    // Rebases the atlas UV into 0..1 across the particle sprite; a sprite spanning
                    // u 0.25..0.5 maps u=0.375 to 0.5. The 1e-6 floor on the width keeps a
                    // zero-size sprite from dividing by zero.
                    float u = (Float.intBitsToFloat(data[o + 4]) - u0) / uw;
                    float v = (Float.intBitsToFloat(data[o + 5]) - v0) / vw;
                    // Light 0xF000F0 packs block and sky light at 240 each, so the sheen draws
                    // full bright whatever the world lighting.
                    vc.addVertex(last, x, y, z).setColor(r, g, b, a).setUv(u, v)
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                            .setNormal(last, n.getX(), n.getY(), n.getZ());
                }
            }
        }
    }

    /** Emit the baked quads tinted by <em>argb</em> with their own atlas UVs,
     *  alpha capped at 180. */
    public static void paintExaltedSheen(VertexConsumer vc, BakedModel model, PoseStack pose, int argb) {
        // Alpha is capped at 180 of 255 so the model's own texture still shows through the tint.
        int a = Math.min(180, (argb >>> 24) & 0xFF), r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        PoseStack.Pose last = pose.last();
        RandomSource random = RandomSource.create(42L);
        for (int face = 0; face <= 6; face++) {
            Direction dir = face == 6 ? null : Direction.values()[face];
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, dir, random)) {
                int[] data = quad.getVertices();
                int stride = data.length / 4;
                Vec3i n = quad.getDirection().getNormal();
                for (int i = 0; i < 4; i++) {
                    int o = i * stride;
                    vc.addVertex(last, Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]),
                                    Float.intBitsToFloat(data[o + 2]))
                            .setColor(r, g, b, a).setUv(Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]))
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                            .setNormal(last, n.getX(), n.getY(), n.getZ());
                }
            }
        }
    }

    /** Emit only the model's gem-sprite quads in full-bright opaque white. */
    public static void paintGemGlow(VertexConsumer vc, BakedModel model, PoseStack pose) {
        PoseStack.Pose last = pose.last();
        RandomSource random = RandomSource.create(42L);
        for (int face = 0; face <= 6; face++) {
            Direction dir = face == 6 ? null : Direction.values()[face];
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, dir, random)) {
                // Only gem sprites glow, named "<type>_gems".
                if (!quad.getSprite().contents().name().getPath().endsWith(GEM_SPRITE_SUFFIX)) continue;
                int[] data = quad.getVertices();
                int stride = data.length / 4;
                Vec3i n = quad.getDirection().getNormal();
                for (int i = 0; i < 4; i++) {
                    int o = i * stride;
                    vc.addVertex(last, Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]),
                                    Float.intBitsToFloat(data[o + 2]))
                            .setColor(255, 255, 255, 255).setUv(Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]))
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                            .setNormal(last, n.getX(), n.getY(), n.getZ());
                }
            }
        }
    }

    /** Wrap a consumer so every vertex is painted in <em>argb</em> at full brightness. */
    public static VertexConsumer forced(VertexConsumer delegate, int argb) {
        return new ForcedColor(delegate, argb);
    }

    private record ForcedColor(VertexConsumer inner, int argb) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { inner.addVertex(x, y, z); return this; }
        // Ignore the incoming colour and write the forced colour, alpha included.
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Uses the forced ARGB's own alpha, not the alpha that was passed in.
            inner.setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >> 24) & 0xFF);
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { inner.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { inner.setUv1(u, v); return this; }
        // Light is always forced to full bright.
        @Override public VertexConsumer setUv2(int u, int v) { inner.setUv2(240, 240); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { inner.setNormal(x, y, z); return this; }
    }
}
