package com.telvivel.mod.emote;

import com.telvivel.mod.combat.boss.PlayerFloor;
import com.telvivel.mod.combat.ui.PastureDrawScreen;
import com.telvivel.mod.cutscene.AscensionCutscene;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.cutscene.theater.WickTheater;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * The third-person camera an emote borrows while it plays.
 *
 * <p>It only changes {@link CameraType}. If another system claims the camera
 * via {@link #claim(Minecraft)}, the saved mode is handed over once and the
 * emote no longer restores it; {@link #holding()} answers false from then on.
 */
public final class EmoteCamera {

    /** Camera to restore, or null while the emote does not own the camera. */
    private static CameraType saved;
    /** The emote still intends to give the camera back. */
    private static boolean holding;
    /** Another system claimed the camera and now owns putting it back. */
    private static boolean surrendered;

    private EmoteCamera() {}

    /** Give the camera to the emote. {@code front} shows the avatar's face. */
    static void engage(boolean front) {
        // A second engage while holding would overwrite saved with the emote's own third-person
        // mode.
        if (holding) return;
        // Another system already controls the camera.
        if (AscensionCutscene.controlsCamera()
                || DuelCutscene.controlsCamera()
                || PastureDrawScreen.controlsCamera()
                || PlayerFloor.controlsCamera()
                || WickTheater.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        // Saved even when already third person, so release restores exactly what the player had.
        saved = mc.options.getCameraType();
        holding = true;
        surrendered = false;
        // Only switch away from first person.
        if (saved.isFirstPerson()) {
            mc.options.setCameraType(front ? CameraType.THIRD_PERSON_FRONT
                    : CameraType.THIRD_PERSON_BACK);
        }
    }

    /** Hand the camera back when the emote ends. */
    static void release() {
        if (!holding) return;
        holding = false;
        // saved is cleared before the surrender check so both paths leave the camera unowned.
        CameraType restore = saved;
        saved = null;
        if (surrendered) {  // another system took it; do not snatch it back
            surrendered = false;
            return;
        }
        if (restore != null) Minecraft.getInstance().options.setCameraType(restore);
    }

    /** Another system is taking the camera: hand it the saved mode, once. */
    public static CameraType claim(Minecraft mc) {
        // Without a live, unclaimed hold, the caller gets the current mode and ownership is
        // unchanged.
        if (!holding || surrendered || saved == null) return mc.options.getCameraType();
        // Marked so a later claim or release cannot hand back the mode a second time.
        surrendered = true;
        return saved;
    }

    /** True while an emote owns the view and it has not been claimed. */
    public static boolean holding() {
        return holding && !surrendered;
    }
}
