package com.telvivel.mod.mixinjobs;

import com.telvivel.launch.mixin.MixinClassLoader;
import java.lang.reflect.Constructor;

/**
 * Runs a scenario inside the start's {@link MixinClassLoader}, where the mixin config is applied
 * to the stand-ins as the host applies it: the scenario's own class is loaded there, so the mod,
 * the stand-ins and the client it joins are the transformed ones. Its assertions fail the test;
 * a mixin that cannot apply fails it with Mixin's own error.
 */
final class InMixinLoader {
    private InMixinLoader() {}

    static void run(Class<? extends Runnable> scenario) throws ReflectiveOperationException {
        // Reloaded by name, because the class passed in is the untransformed one from the test's
        // loader.
        Constructor<?> constructor = Class.forName(scenario.getName(), true, MixinClassLoader.get()).getDeclaredConstructor();
        // Its package-private constructor sits in another loader's runtime package, so reflection
        // needs this.
        constructor.setAccessible(true);
        ((Runnable) constructor.newInstance()).run();
    }
}
