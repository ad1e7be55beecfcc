/*
 * Flies the view from the player's eyes to a spot straight out from one wall and back, eased over
 * 650 ms in and 400 ms out. take starts the approach, release turns it round from wherever it has
 * got to, tick lets the wall go once the return ends, and drop lets it go at once. The position,
 * yaw and pitch getters read the player and wall unchecked, so they are for use only while
 * controlsCamera is true.
 */
package com.telvivel.mod.city.atlas;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AtlasCamera {

    private static final long IN_MILLIS = 650;
    private static final long OUT_MILLIS = 400;

    /** Extra room left around the wall when the camera frames it. */
    private static final double MARGIN = 1.2;

    private static AtlasClient.Panel panel;
    private static long since;
    private static boolean leaving;

    private AtlasCamera() {}

    static void take(final AtlasClient.Panel at) {
        panel = at;
        since = Util.getMillis();
        leaving = false;
    }

    static void release() {
        if (panel == null || leaving) return;
        final double in = eased();
        leaving = true;
        // Backdates the start so the return picks up from the current blend: at in = 0.5 the start
        // moves 200 ms back, and eased gives 1 − 0.5 = 0.5 straight away.
        since = Util.getMillis() - (long) ((1.0 - in) * OUT_MILLIS);
    }

    static void drop() {
        panel = null;
    }

    static void tick() {
        if (panel != null && leaving && Util.getMillis() - since >= OUT_MILLIS) panel = null;
    }

    public static boolean controlsCamera() {
        return panel != null && Minecraft.getInstance().player != null;
    }

    static double distance(final AtlasClient.Panel at) {
        final Minecraft mc = Minecraft.getInstance();
        final double tan = Math.tan(Math.toRadians((double) mc.options.fov().get()) / 2.0);
        final double shape = (double) mc.getWindow().getWidth() / (double) Math.max(1, mc.getWindow().getHeight());
        // The wall must fit both ways, its height against the vertical half-angle and its width
        // against that widened by the window's shape; e.g. a 4-tall wall at 70° gives 2 / 0.70 ≈
        // 2.86, times 1.2 ≈ 3.43.
        return Math.max(at.tall / 2.0 / tan, at.wide / 2.0 / (tan * shape)) * MARGIN;
    }

    private static double eased() {
        final double t =
                Mth.clamp((double) (Util.getMillis() - since) / (leaving ? OUT_MILLIS : IN_MILLIS), 0.0, 1.0);
        final double smooth = t * t * (3.0 - 2.0 * t);
        return leaving ? 1.0 - smooth : smooth;
    }

    public static Vec3 cameraPosition(final float partialTick) {
        final Vec3 eyes = Minecraft.getInstance().player.getEyePosition(partialTick);
        final Vec3 before = panel.middle.add(panel.out.scale(distance(panel)));
        return eyes.lerp(before, eased());
    }

    /** Turns from the player's own view towards facing the wall. */
    public static float cameraYaw(final float partialTick) {
        return Mth.rotLerp((float) eased(), Minecraft.getInstance().player.getViewYRot(partialTick),
                panel.facing.getOpposite().toYRot());
    }

    public static float cameraPitch(final float partialTick) {
        return Mth.lerp((float) eased(), Minecraft.getInstance().player.getViewXRot(partialTick), 0.0F);
    }
}
