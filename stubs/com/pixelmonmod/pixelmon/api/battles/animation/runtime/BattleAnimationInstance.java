// Stand-in for Pixelmon's running battle animation: how many ticks it has run.
package com.pixelmonmod.pixelmon.api.battles.animation.runtime;

public class BattleAnimationInstance {
    private int ticks;

    public int ticks() { return ticks; }

    public void tick() { ticks++; }
}
