package com.telvivel.mod.client;

import com.telvivel.mod.cutscene.theater.WickTheater;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * One answer to "does the local player's own body get hidden from the camera?", and whether any
 * other entity is hidden by the theater.
 */
public final class SelfView {
    private SelfView() {}

    /** True in first person or while {@link com.telvivel.mod.cutscene.theater.WickTheater#controlsCamera()} is driving the camera. */
    public static boolean bodyHidden(Minecraft mc) {
        // The theater check means cutscene cameras hide the body even in third person.
        return mc.options.getCameraType().isFirstPerson() || WickTheater.controlsCamera();
    }

    public static boolean hidden(Minecraft mc, Entity e) {
        // The local player follows the camera rule; every other entity is left to the theater.
        return e == mc.player ? bodyHidden(mc) : WickTheater.hides(e);
    }
}
