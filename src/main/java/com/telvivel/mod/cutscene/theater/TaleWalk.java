/*
 * Pushes a walk animation state toward a set position and speed.
 */
package com.telvivel.mod.cutscene.theater;

import net.minecraft.world.entity.WalkAnimationState;

final class TaleWalk {
    private TaleWalk() {}

    static void set(WalkAnimationState w, float position, float speed, float partial) {
        float target = position + speed * (1.0f - partial);
        w.setSpeed(speed);
        w.update(target - w.position(), 1.0f);
        // The update call changes the speed, so it is set again.
        w.setSpeed(speed);
    }
}
