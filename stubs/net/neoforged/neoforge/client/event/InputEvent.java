// Stand-in for NeoForge's input events.
package net.neoforged.neoforge.client.event;

public class InputEvent extends net.neoforged.bus.api.Event {
    /** A use, attack or pick key was pressed; cancelling stops the action. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final int button;
        private final net.minecraft.client.KeyMapping key;
        private final net.minecraft.world.InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, net.minecraft.client.KeyMapping key, net.minecraft.world.InteractionHand hand) {
            this.button = button;
            this.key = key;
            this.hand = hand;
        }

        /**
         * This stub compares the key mapping with the options' use key and never reads the button
         * field, while NeoForge decides this by the button number.
         */
        public boolean isUseItem() { return key == net.minecraft.client.Minecraft.getInstance().options.keyUse; }

        /**
         * This stub checks for the attack key in the same way, by comparing the key mapping.
         */
        public boolean isAttack() { return key == net.minecraft.client.Minecraft.getInstance().options.keyAttack; }

        public net.minecraft.world.InteractionHand getHand() { return hand; }

        public void setSwingHand(boolean value) { swingHand = value; }

    }

    /** The mouse wheel turned; cancelling keeps the game from acting on it. */
    public static class MouseScrollingEvent extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final double scrollDeltaX;
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }
}
