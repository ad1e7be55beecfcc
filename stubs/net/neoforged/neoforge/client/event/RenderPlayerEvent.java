// Stand-in for NeoForge's player render events (game bus), posted around a player's render.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.neoforged.bus.api.Event;

public abstract class RenderPlayerEvent extends Event {
    private final AbstractClientPlayer player;
    private final PlayerRenderer renderer;

    protected RenderPlayerEvent(AbstractClientPlayer player, PlayerRenderer renderer) {
        this.player = player;
        this.renderer = renderer;
    }

    public AbstractClientPlayer getEntity() { return player; }

    public PlayerRenderer getRenderer() { return renderer; }

    public static class Pre extends RenderPlayerEvent {
        public Pre(AbstractClientPlayer player, PlayerRenderer renderer) { super(player, renderer); }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(AbstractClientPlayer player, PlayerRenderer renderer) { super(player, renderer); }
    }
}
