// Stand-in for Minecraft's EntityRenderer.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final net.minecraft.client.gui.Font font;
    /** The name tags drawn (as text), in order. */
    public final java.util.List<String> nameTagsDrawn = new java.util.ArrayList<>();

    /** A renderer made without a context (the dispatcher's own renderers, made with the client): no dispatcher or font. */
    protected EntityRenderer() {
        this.entityRenderDispatcher = null;
        this.font = null;
    }

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public net.minecraft.client.gui.Font getFont() { return font; }

    /** Draws the entity: here, only its name tag when it should show (no geometry is drawn). */
    public void render(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        if (shouldShowName(entity)) {
            // Uses the custom name or the type's string; Minecraft passes the entity's display
            // name.
            renderNameTag(entity, entity.getCustomName() != null ? entity.getCustomName() : net.minecraft.network.chat.Component.literal(entity.getType().toString()),
                    poseStack, bufferSource, packedLight, partialTick);
        }
    }

    protected boolean shouldShowName(T entity) { return entity.hasCustomName() && entity.isCustomNameVisible(); }

    protected void renderNameTag(T entity, net.minecraft.network.chat.Component displayName, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight, float partialTick) {
        nameTagsDrawn.add(displayName.getString());
    }

    protected float shadowRadius;

    protected float shadowStrength = 1.0F;

    /** The texture the entity is drawn with. */
    public net.minecraft.resources.ResourceLocation getTextureLocation(T entity) {
        // A fixed texture here; in Minecraft this method is abstract.
        return net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/misc/unknown.png");
    }
}
