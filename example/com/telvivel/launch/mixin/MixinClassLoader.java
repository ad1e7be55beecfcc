package com.telvivel.launch.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The loader's part for mixins: boots Mixin with {@link TelviVelMixinService}, adds the mod's
 * config, and loads the built classes (the mod and the host stand-ins) itself, handing each
 * class's bytes to Mixin's transformer as the host's class loader does. Libraries and the JDK come
 * from the parent loader.
 */
public final class MixinClassLoader extends URLClassLoader {
    /**
     * Looked up as a resource at the root of the loader's class path, both here and by Mixin.
     */
    public static final String CONFIG = "telvivel.mixins.json";
    /** Each transformed class, with the mixins Mixin applied to it (told through the audit trail). */
    public static final Map<String, List<String>> APPLIED = Collections.synchronizedMap(new TreeMap<>());
    /** The mixins the config names whose classes are not built yet (they wait for the fx cycle). */
    public static final List<String> NOT_BUILT = new ArrayList<>();
    private static MixinClassLoader instance;

    static {
        // Must run before any instance exists. After that, getClassLoadingLock gives a lock per
        // class name instead of the loader itself.
        ClassLoader.registerAsParallelCapable();
    }

    private MixinClassLoader(URL[] urls, ClassLoader parent) {
        super("telvivel-mixin", urls, parent);
    }

    /** The transforming loader, booting Mixin on first use. */
    public static synchronized MixinClassLoader get() {
        if (instance == null) {
            ClassLoader parent = MixinClassLoader.class.getClassLoader();
            // Created before MixinBootstrap.init, because the service reaches the loader through
            // get during the boot. The lock is reentrant and instance is already set, so that call
            // returns this loader.
            instance = new MixinClassLoader(builtRoots(parent), parent);
            MixinBootstrap.init();
            // The host ships MixinExtras and starts it with Mixin (its @WrapOperation, @WrapMethod…).
            MixinExtrasBootstrap.init();
            // An injector that finds nothing to hook fails with Mixin's own message, even with require = 0.
            MixinEnvironment.getDefaultEnvironment().setOption(MixinEnvironment.Option.DEBUG_INJECTORS, true);
            // Must run before addConfiguration, so the unbuilt mixins are already taken when Mixin
            // reads the config.
            skipNotBuilt(instance);
            Mixins.addConfiguration(CONFIG);
            // The loader names the mod that brought each config, as Mixin's messages show it.
            Mixins.getConfigs().forEach(c -> c.getConfig().decorate(FabricUtil.KEY_MOD_ID, "telvivel"));
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            // INIT then DEFAULT, in that order. The transformer is checked only after both.
            gotoPhase(MixinEnvironment.Phase.INIT);
            gotoPhase(MixinEnvironment.Phase.DEFAULT);
            // Without a transformer every define would fail, so this stops the boot first.
            if (TelviVelMixinService.transformer == null) throw new IllegalStateException("Mixin offered no transformer");
        }
        return instance;
    }

    /**
     * Mixin refuses a whole required config at its first mixin class that is missing. Until every
     * mixin the config names is built, the missing ones are skipped (Mixin's list of mixins already
     * taken) and kept in {@link #NOT_BUILT}; every other mixin stays required.
     */
    private static void skipNotBuilt(MixinClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream(CONFIG)) {
            JsonObject config = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Names in the config are relative to "package", and the dot joins them.
            String pkg = config.get("package").getAsString() + ".";
            // Only the "client" list is checked; other mixin lists stay as they are.
            config.getAsJsonArray("client").forEach(e -> {
                // findResource looks only in this loader's folders, not in the parent.
                if (loader.findResource((pkg + e.getAsString()).replace('.', '/') + ".class") == null) NOT_BUILT.add(e.getAsString());
            });
            Field taken = Class.forName("org.spongepowered.asm.mixin.transformer.MixinConfig").getDeclaredField("globalMixinList");
            taken.setAccessible(true);
            @SuppressWarnings("unchecked") Set<String> names = (Set<String>) taken.get(null);
            // Full names go into the set, as Mixin keeps them.
            NOT_BUILT.forEach(name -> names.add(pkg + name));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + CONFIG, e);
        }
    }

    /** Mixin moves through its phases when the launcher says so; the call is package-private. */
    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            // Reached by reflection since it is not public.
            Method m = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            m.setAccessible(true);
            m.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to phase " + phase, e);
        }
    }

    /** The class folders that hold the mod's built classes (main and test output). */
    private static URL[] builtRoots(ClassLoader parent) {
        // Keeps the first-found order and drops a folder named twice.
        Set<URL> roots = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(parent.getResources("com/telvivel"))) {
                // Goes two parents up from the com/telvivel folder: .../classes/com/telvivel gives
                // .../classes/.
                if ("file".equals(url.getProtocol())) roots.add(Paths.get(url.toURI()).getParent().getParent().toUri().toURL());
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return roots.toArray(URL[]::new);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                String path = name.replace('.', '/') + ".class";
                // The boot classes stay shared with the parent, so there is one Mixin service.
                c = name.startsWith("com.telvivel.launch.mixin.") || findResource(path) == null
                        ? getParent().loadClass(name) : define(name, path);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> define(String name, String path) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = findResource(path).openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        // Every class from the own folders goes through the transformer, targeted or not, under
        // the same name before and after.
        bytes = TelviVelMixinService.transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
