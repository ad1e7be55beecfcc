// Stand-in for NeoForge's player events (game bus): the player's block breaking speed.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    private final Player entity;

    protected PlayerEvent(Player player) {
        this.entity = player;
    }

    public Player getEntity() { return entity; }

    /** How fast the player breaks a block; listeners change the new speed. */
    public static class BreakSpeed extends PlayerEvent {
        /**
         * Not cancellable here, unlike NeoForge's BreakSpeed.
         */
        private final BlockState state;
        private float newSpeed;

        public BreakSpeed(Player player, BlockState state, float originalSpeed) {
            super(player);
            this.state = state;
            this.newSpeed = originalSpeed;
        }

        public BlockState getState() { return state; }

        public float getNewSpeed() { return newSpeed; }

        public void setNewSpeed(float newSpeed) { this.newSpeed = newSpeed; }
    }
}
