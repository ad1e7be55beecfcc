package com.telvivel.mod.combat.fx;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

/**
 * Optional Iris bridge, resolved reflectively so the mod still loads without Iris. Every query
 * answers {@code false} when Iris is missing or the call throws.
 */
public final class IrisCompat {

    private static Method shaderPackQuery;
    private static boolean shaderPackResolved;
    private static boolean shaderPackInUse;
    private static long lastShaderPackCheck;

    private IrisCompat() {
    }

    /**
     * Holder class: the lookup runs once, on first use of present or shadowPass.
     */
    private static final class Iris {
        static final Object API;
        static final MethodHandle SHADOW_PASS;

        static {
            Object api = null;
            MethodHandle shadowPass = null;
            try {
                final Class<?> iris = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = iris.getMethod("getInstance").invoke(null);
                shadowPass = MethodHandles.publicLookup().findVirtual(iris, "isRenderingShadowPass",
                        MethodType.methodType(boolean.class)).bindTo(api);
            } catch (final Throwable ignored) {
                // Iris not installed; the queries below answer false.
            }
            API = api;
            SHADOW_PASS = shadowPass;
        }
    }

    public static boolean present() {
        return Iris.API != null;
    }

    /** True while Iris is rendering its shadow pass. */
    public static boolean shadowPass() {
        if (Iris.SHADOW_PASS == null) {
            return false;
        }
        try {
            // invokeExact needs the call site to match the bound type ()boolean, so the cast must
            // stay boolean.
            return (boolean) Iris.SHADOW_PASS.invokeExact();
        } catch (final Throwable t) {
            return false;
        }
    }

    /**
     * @return whether an Iris shader pack is active. Probed at most once a second; in between the
     * last answer is returned.
     */
    public static boolean shaderPackInUse() {
        final long now = System.currentTimeMillis();
        // Calls within a second of the last probe return the cached answer, including the first
        // second after a failed probe.
        if (now - lastShaderPackCheck < 1000L) {
            return shaderPackInUse;
        }
        lastShaderPackCheck = now;
        // The method is looked up once; if it fails, every later probe answers false.
        if (!shaderPackResolved) {
            shaderPackResolved = true;
            if (Iris.API != null) {
                try {
                    shaderPackQuery = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
                            .getMethod("isShaderPackInUse");
                } catch (final Throwable ignored) {
                    shaderPackQuery = null;
                }
            }
        }
        if (shaderPackQuery == null) {
            return shaderPackInUse = false;
        }
        try {
            return shaderPackInUse = Boolean.TRUE.equals(shaderPackQuery.invoke(Iris.API));
        } catch (final Throwable ignored) {
            return shaderPackInUse = false;
        }
    }
}
