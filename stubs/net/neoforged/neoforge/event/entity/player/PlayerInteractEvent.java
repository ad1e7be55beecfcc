// Stand-in for NeoForge's player interaction events (game bus).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Only EntityInteract here, with no hand or item stack; NeoForge also has the block, item and
 * empty-click events.
 */
public abstract class PlayerInteractEvent extends Event {
    private final Player entity;

    protected PlayerInteractEvent(Player player) {
        this.entity = player;
    }

    public Player getEntity() { return entity; }

    public Level getLevel() { return entity.level(); }

    /** Right-clicking an entity. */
    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;
        private InteractionResult cancellationResult = InteractionResult.PASS;

        public EntityInteract(Player player, Entity target) {
            super(player);
            this.target = target;
        }

        public Entity getTarget() { return target; }

        public InteractionResult getCancellationResult() { return cancellationResult; }

        public void setCancellationResult(InteractionResult result) { cancellationResult = result; }
    }
}
