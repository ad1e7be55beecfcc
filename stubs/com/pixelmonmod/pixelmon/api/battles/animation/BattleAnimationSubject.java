// Stand-in for Pixelmon's battle animation subjects: who an animation step refers to.
package com.pixelmonmod.pixelmon.api.battles.animation;

public enum BattleAnimationSubject {
    USER,
    TARGET
}
