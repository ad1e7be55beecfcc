// Stand-in for Minecraft's RenderType: a named draw state; the vanilla kinds the mod asks for are
// made by name and texture.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_NAME = new ConcurrentHashMap<>();

    protected RenderType(String name) {
        super(name);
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
