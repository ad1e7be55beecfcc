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
    public static class AddLayers extends EntityRenderersEvent {
        public Set<PlayerSkin.Model> getSkins() {
            return Minecraft.getInstance().getEntityRenderDispatcher().playerRenderers.keySet();
        }

        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model model) {
            return Minecraft.getInstance().getEntityRenderDispatcher().playerRenderers.get(model);
        }
    }
}
