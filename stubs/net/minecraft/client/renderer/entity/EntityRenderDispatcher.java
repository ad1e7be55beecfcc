// Stand-in for Minecraft's entity render dispatcher: the camera-facing state renderers read.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.resources.PlayerSkin;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import net.minecraft.client.player.AbstractClientPlayer;

import java.util.Map;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /** The entity under the crosshair, or null. */
    public Entity crosshairPickEntity;

    /** Squared distance from the camera (here: the client's player) to the entity. */
    public double distanceToSqr(Entity entity) {
        Entity camera = Minecraft.getInstance().player;
        return camera == null ? 0.0 : camera.distanceToSqr(entity);
    }

    /** The player renderers, one per skin model. */
    public final Map<PlayerSkin.Model, PlayerRenderer> playerRenderers = new EnumMap<>(Map.of(
            PlayerSkin.Model.WIDE, new PlayerRenderer(false), PlayerSkin.Model.SLIM, new PlayerRenderer(true)));

    /** The renderers made from the registered providers, by entity type. */
    public final Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> renderers = new java.util.HashMap<>();

    /** The renderer of an entity: players get the one for their skin model; other types the one
     *  registered for them (made on first ask), or none. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderers.get(player.getSkin().model());
        }
        EntityRenderer<?> made = renderers.get(entity.getType());
        // Made on first ask here; Minecraft builds every renderer when resources reload.
        if (made == null) {
            EntityRendererProvider<?> provider = net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers.ENTITY_RENDERERS.get(entity.getType());
            if (provider == null) return null;
            made = provider.create(new EntityRendererProvider.Context(this, Minecraft.getInstance().font));
            renderers.put(entity.getType(), made);
        }
        return (EntityRenderer<? super T>) made;
    }

    /**
     * Stays the identity here; Minecraft's is set from the camera each frame.
     */
    private final org.joml.Quaternionf cameraOrientation = new org.joml.Quaternionf();

    /** The camera's turn, which billboards (name tags) take. */
    public org.joml.Quaternionf cameraOrientation() { return cameraOrientation; }
}
