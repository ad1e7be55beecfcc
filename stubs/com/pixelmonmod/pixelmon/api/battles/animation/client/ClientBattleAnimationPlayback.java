// Stand-in for Pixelmon's client playback of a battle animation action.
package com.pixelmonmod.pixelmon.api.battles.animation.client;

public interface ClientBattleAnimationPlayback {
    /** A playback that plays nothing and is already finished. */
    ClientBattleAnimationPlayback NONE = new ClientBattleAnimationPlayback() {
        @Override
        public void tick() {}

        @Override
        public void stop() {}

        @Override
        public boolean isFinished() { return true; }
    };

    void tick();

    void stop();

    boolean isFinished();
}
