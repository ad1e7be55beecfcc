// Stand-in for Minecraft's DeltaTracker: the partial tick handed to GUI layers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0F; }

        @Override
        public float getGameTimeDeltaTicks() { return 1.0F; }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();
}
