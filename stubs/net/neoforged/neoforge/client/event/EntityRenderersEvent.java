// Stand-in for NeoForge's entity renderer events (mod bus). AddLayers hands out the player
// renderers that Minecraft's dispatcher holds; the layers added stay on those renderers.
package net.neoforged.neoforge.client.event;

import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /**
     * This stub reads the player renderers from the running client's dispatcher on each call,
     * while NeoForge's version reads the map it was handed when posted.
     */
    public static class AddLayers extends EntityRenderersEvent {
        public Set<PlayerSkin.Model> getSkins() {
            return Minecraft.getInstance().getEntityRenderDispatcher().playerRenderers.keySet();
        }

        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model model) {
            return Minecraft.getInstance().getEntityRenderDispatcher().playerRenderers.get(model);
        }
    }

    /** Keeps the entity and block entity renderers registered, by type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public static final java.util.Map<net.minecraft.world.entity.EntityType<?>,
                net.minecraft.client.renderer.entity.EntityRendererProvider<?>> ENTITY_RENDERERS = new java.util.LinkedHashMap<>();

        public <T extends net.minecraft.world.entity.Entity> void registerEntityRenderer(
                net.minecraft.world.entity.EntityType<? extends T> type,
                net.minecraft.client.renderer.entity.EntityRendererProvider<T> provider) {
            // NeoForge registers the provider with the game's EntityRenderers, but this stub only
            // records it in the static map, where a second registration for a type replaces the
            // first.
            ENTITY_RENDERERS.put(type, provider);
        }

        public static final java.util.Map<net.minecraft.world.level.block.entity.BlockEntityType<?>,
                net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> BLOCK_ENTITY_RENDERERS = new java.util.LinkedHashMap<>();

        public <T extends net.minecraft.world.level.block.entity.BlockEntity> void registerBlockEntityRenderer(
                net.minecraft.world.level.block.entity.BlockEntityType<? extends T> type,
                net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<T> provider) {
            // This stub only records the provider in the static map and does not pass it to the
            // game's BlockEntityRenderers as NeoForge does.
            BLOCK_ENTITY_RENDERERS.put(type, provider);
        }
    }
}
