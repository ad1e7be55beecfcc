package com.telvivel.mod.combat.ui;

import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective, fail-soft window onto Journeymap's minimap box. Exists so the cards can move when
 * the minimap is on; does NOT give the mod any compile-time Journeymap dependency or any
 * ability to move the minimap itself.
 */
final class MinimapClearance {
    /** Extra room reserved below the minimap box for Journeymap's coordinate readout. */
    private static final int LABEL_RESERVE = 22;

    /**
     * Lazy one-time resolution: resolved is set before the attempt, so a failure is never retried;
     * broken then sticks for the session.
     */
    private static boolean resolved;
    private static boolean broken;

    private static Object uiManager;
    private static Method isEnabled;
    private static Method getMiniMap;
    private static Method getDisplayVars;
    private static Method scaleFactor;
    private static Field textureX;
    private static Field textureY;
    private static Field mapWidth;
    private static Field mapHeight;

    /**
     * A separate flag pair, so a failure in the frame-only members does not stop box() from
     * working.
     */
    private static boolean frameResolved;
    private static boolean frameBroken;

    private static Field centerPoint;
    private static Method getShape;
    private static Method getProperties;
    private static Field orientation;
    private static Method fieldGet;
    private static Method getClient;
    private static Method getStateHandler;
    private static Method isMinimapAllowed;

    private MinimapClearance() {}

    /** The minimap's centre and size in GUI pixels, its scale, whether it is round, and its orientation name. */
    record Frame(double cx, double cy, double w, double h, double scale, boolean circle, String orientation) {}

    /**
     * The minimap's {left, right, bottom} in GUI pixels, or null when Journeymap isn't
     * installed, the minimap is toggled off, it hasn't rendered yet, or any of the reflection
     * stops resolving.
     */
    static int[] box() {
        if (!resolve()) return null;
        try {
            // The cast unboxes the reflective result; a null return throws and lands in the catch,
            // which marks the lookup broken.
            if (!(Boolean) isEnabled.invoke(uiManager)) return null;
            Object miniMap = getMiniMap.invoke(uiManager);
            if (miniMap == null) return null;
            Object vars = getDisplayVars.invoke(miniMap);
            if (vars == null) return null;
            // Invoked with a null receiver, so calculateScaleFactor has to be static; otherwise
            // the call throws and box() disables itself.
            double scale = (double) scaleFactor.invoke(null);
            if (scale <= 0) return null;
            int x = textureX.getInt(vars);
            int y = textureY.getInt(vars);
            int w = mapWidth.getInt(vars);
            int h = mapHeight.getInt(vars);
            // Screen pixels -> GUI units: floor the left edge, ceil right/bottom, so the result
            // is never under-covered at a fractional scale. The bottom grows by LABEL_RESERVE.
            return new int[]{
                    (int) Math.floor(x / scale),
                    (int) Math.ceil((x + w) / scale),
                    (int) Math.ceil((y + h) / scale) + LABEL_RESERVE,
            };
        } catch (Throwable t) {
            // Any failure, including a wrong cast or a missing field at call time, turns box() off
            // for the rest of the session.
            broken = true; // stop probing; vanilla layout from now on
            return null;
        }
    }

    /**
     * The minimap's frame in GUI pixels, or null when it is unavailable, toggled off, not
     * allowed by Journeymap's state handler, or any of the reflection stops resolving.
     */
    static Frame frame() {
        if (!resolve() || !resolveFrame()) return null;
        try {
            if (!(Boolean) isEnabled.invoke(uiManager)) return null;
            // getInstance is called with a null receiver, as a static accessor.
            Object stateHandler = getStateHandler.invoke(getClient.invoke(null));
            if (stateHandler == null || !(Boolean) isMinimapAllowed.invoke(stateHandler)) return null;
            Object miniMap = getMiniMap.invoke(uiManager);
            if (miniMap == null) return null;
            Object vars = getDisplayVars.invoke(miniMap);
            Object props = getProperties.invoke(miniMap);
            if (vars == null || props == null) return null;
            double scale = (double) scaleFactor.invoke(null);
            if (scale <= 0) return null;
            Point2D center = (Point2D) centerPoint.get(vars);
            Object shape = getShape.invoke(vars);
            Object setting = orientation.get(props);
            // The setting's get method is looked up lazily from the runtime class, since its type
            // is only known from a live instance; it is then cached.
            if (fieldGet == null) {
                fieldGet = setting.getClass().getMethod("get");
            }
            Object facing = fieldGet.invoke(setting);
            return new Frame(
                    center.getX() / scale,
                    center.getY() / scale,
                    mapWidth.getInt(vars) / scale,
                    mapHeight.getInt(vars) / scale,
                    scale,
                    shape != null && "Circle".equals(((Enum<?>) shape).name()),
                    facing == null ? "" : ((Enum<?>) facing).name());
        } catch (Throwable t) {
            // Sets only frameBroken, so box() keeps working after a frame failure.
            frameBroken = true;
            return null;
        }
    }

    private static boolean resolveFrame() {
        if (frameBroken) return false;
        if (frameResolved) return true;
        frameResolved = true;
        try {
            Class<?> displayVarsClass = Class.forName("journeymap.client.ui.minimap.DisplayVars");
            centerPoint = displayVarsClass.getField("centerPoint");
            getShape = displayVarsClass.getMethod("getShape");

            Class<?> miniMapClass = Class.forName("journeymap.client.ui.minimap.MiniMap");
            getProperties = miniMapClass.getMethod("getCurrentMinimapProperties");
            // The orientation field is found through the declared return type of the properties
            // getter, not a hardcoded class name.
            orientation = getProperties.getReturnType().getField("orientation");

            Class<?> clientClass = Class.forName("journeymap.client.JourneymapClient");
            getClient = clientClass.getMethod("getInstance");
            getStateHandler = clientClass.getMethod("getStateHandler");
            // The allowed-check is looked up on the state handler's declared return type.
            isMinimapAllowed = getStateHandler.getReturnType().getMethod("isMinimapEnabled");
            return true;
        } catch (Throwable t) {
            frameBroken = true;
            return false;
        }
    }

    private static boolean resolve() {
        if (broken) return false;
        if (resolved) return true;
        resolved = true;
        try {
            Class<?> uiManagerClass = Class.forName("journeymap.client.ui.UIManager");
            // A static INSTANCE singleton is read with a null receiver.
            uiManager = uiManagerClass.getField("INSTANCE").get(null);
            isEnabled = uiManagerClass.getMethod("isMiniMapEnabled");
            getMiniMap = uiManagerClass.getMethod("getMiniMap");

            Class<?> miniMapClass = Class.forName("journeymap.client.ui.minimap.MiniMap");
            getDisplayVars = miniMapClass.getMethod("getDisplayVars");

            Class<?> displayVarsClass = Class.forName("journeymap.client.ui.minimap.DisplayVars");
            textureX = displayVarsClass.getField("textureX");
            textureY = displayVarsClass.getField("textureY");
            mapWidth = displayVarsClass.getField("minimapWidth");
            mapHeight = displayVarsClass.getField("minimapHeight");

            scaleFactor = Class.forName("journeymap.client.ui.component.screens.JmUI")
                    .getMethod("calculateScaleFactor");
            return true;
        } catch (Throwable t) {
            broken = true;
            return false;
        }
    }
}
