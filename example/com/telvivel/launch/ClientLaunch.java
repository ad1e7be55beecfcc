package com.telvivel.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import com.telvivel.launch.mixin.MixinClassLoader;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The start: does for the mod what the loader does on a client, and no more. It finds the
 * {@code @Mod} class and the {@code @EventBusSubscriber} classes among the built classes by reading
 * their bytes, constructs the mod with the mod bus, registers each subscriber's listeners on the
 * bus their events belong to, posts the loading events in the loader's order, then client setup,
 * then the model loading's {@code ModifyBakingResult}.
 * {@link #main} runs all this inside the {@link MixinClassLoader}, which applies the mod's mixin
 * config to the classes it loads, then runs a few client ticks and prints what was registered and
 * the mixins applied.
 */
public final class ClientLaunch {
    /**
     * Annotation descriptors in the form ASM reports them from class bytes, so matching needs no
     * class to be loaded.
     */
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /**
     * A resource path with slashes. builtClasses climbs one folder per segment from it (three
     * here) to reach the class folder.
     */
    private static final String ROOT = "com/telvivel/mod";
    /** The plug-in annotations other hosts look for: JourneyMap's and Simple Voice Chat's. */
    private static final String JOURNEYMAP_PLUGIN = "Ljourneymap/api/v2/common/JourneyMapPlugin;";
    private static final String VOICECHAT_PLUGIN = "Lde/maxhenkel/voicechat/api/ForgeVoicechatPlugin;";

    /**
     * Set only after run returns, so a load that throws leaves it null and the next call starts
     * over.
     */
    private static ClientLaunch loaded;

    /** The mod bus the mod was constructed with. */
    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    /** The mod instance, or null while the {@code @Mod} class is not among the built classes. */
    public Object mod;
    /**
     * Only the subscriber classes whose dist list has CLIENT, in class-name order.
     */
    public final List<Class<?>> subscribers = new ArrayList<>();

    private ClientLaunch() {}

    /** Loads the mod once per JVM, as the game does at start, and returns the loaded state. */
    public static synchronized ClientLaunch load() {
        if (loaded == null) {
            ClientLaunch launch = new ClientLaunch();
            launch.run();
            loaded = launch;
        }
        return loaded;
    }

    private void run() {
        List<String> mods = new ArrayList<>();
        List<String> subs = new ArrayList<>();
        List<String> plugins = new ArrayList<>();
        // builtClasses is sorted, so scanning, registration and construction follow class-name
        // order on every run.
        for (String name : builtClasses()) {
            // Annotations are read from bytes so that only the matching classes get loaded and
            // have their static initializers run.
            List<String> annotations = annotationsOf(name);
            if (annotations.contains(MOD)) mods.add(name);
            if (annotations.contains(SUBSCRIBER)) subs.add(name);
            if (annotations.contains(JOURNEYMAP_PLUGIN) || annotations.contains(VOICECHAT_PLUGIN)) plugins.add(name);
        }
        for (String name : subs) {
            // Loading initializes the class, so its static fields are set before any event is
            // posted.
            Class<?> type = load(name);
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            // A subscriber whose dist list lacks CLIENT is neither registered nor listed, and that
            // includes an empty list.
            if (!Arrays.asList(sub.value()).contains(Dist.CLIENT)) continue;
            subscribers.add(type);
            registerSubscriber(type);
        }
        // Subscribers are registered before the mod is constructed, and both happen before the
        // first event is posted, so no listener misses one.
        for (String name : mods) {
            Class<?> type = load(name);
            // Every client @Mod class is constructed, but if several are found only the last one
            // by name stays in mod.
            if (Arrays.asList(type.getAnnotation(Mod.class).dist()).contains(Dist.CLIENT)) mod = construct(type);
        }
        // PrimeAPI, loaded beside the mod, hands its item register the mod bus, as its constructor does.
        com.primeapi.mod.block.PrimeApiBlocks.ITEMS.register(modBus);
        // Each event is created only when it is posted, in the order loadingEvents lists them.
        for (Supplier<Event> event : loadingEvents()) modBus.post(event.get());
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        // The setup's queued work runs after the post returns, so after every listener has seen
        // the event.
        setup.runWork();
        // Model loading: the game bakes a model for each registered item (a blank placeholder, as no
        // model files ship here), and the mods may replace some before the model manager keeps them.
        ModelManager manager = Minecraft.getInstance().getModelManager();
        // The event is handed the manager's own map, so a model a listener puts in lands straight
        // in the model manager.
        Map<ModelResourceLocation, BakedModel> models = manager.models;
        // Every registered item gets the same missing-model instance. start counts a model as
        // replaced by comparing against it by identity.
        BuiltInRegistries.ITEM.keySet().forEach(id -> models.put(ModelResourceLocation.inventory(id), manager.getMissingModel()));
        modBus.post(new ModelEvent.ModifyBakingResult(models));
        // Then the other hosts load the plug-ins they find by their own annotations.
        for (String name : plugins) {
            // Plug-in classes are built through construct too, so they need a constructor taking
            // only the mod bus, the dist, or nothing. One that implements neither host interface
            // is built and then dropped.
            Object plugin = construct(load(name));
            if (plugin instanceof journeymap.api.v2.client.IClientPlugin p) journeymap.client.JourneymapClient.load(p);
            if (plugin instanceof de.maxhenkel.voicechat.api.VoicechatPlugin p) de.maxhenkel.voicechat.VoicechatClient.load(p);
        }
    }

    /**
     * The mod-bus events in the order the loader posts them. Each part that brings a loading event
     * (registries, attributes, renderers, layers, reload listeners, creative tabs…) adds it here.
     */
    private static List<Supplier<Event>> loadingEvents() {
        // Registries come first, so the later events can refer to what was registered. Only the
        // ingredients tab gets a contents event.
        return List.of(
                RegisterEvent::new,
                EntityAttributeCreationEvent::new,
                ModifyDefaultComponentsEvent::new,
                RegisterKeyMappingsEvent::new,
                RegisterPayloadHandlersEvent::new,
                EntityRenderersEvent.RegisterRenderers::new,
                EntityRenderersEvent.AddLayers::new,
                RegisterGuiLayersEvent::new,
                RegisterClientReloadListenersEvent::new,
                RegisterDimensionSpecialEffectsEvent::new,
                RegisterClientExtensionsEvent::new,
                () -> new BuildCreativeModeTabContentsEvent(CreativeModeTabs.INGREDIENTS));
    }

    /** Each static {@code @SubscribeEvent} method goes on the bus its event type belongs to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerSubscriber(Class<?> type) {
        // Only methods declared on the class itself are scanned, so inherited listeners are not
        // registered.
        for (Method m : type.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            // A malformed listener fails the whole load rather than being skipped.
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalStateException("Bad @SubscribeEvent method " + type.getName() + "." + m.getName());
            }
            Class<Event> event = (Class<Event>) m.getParameterTypes()[0];
            // Events marked IModBusEvent go to the mod bus, and every other event goes to the game
            // bus.
            IEventBus bus = IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS;
            // Lets private listener methods be called.
            m.setAccessible(true);
            // The listener keeps the priority and the receive-canceled flag its annotation asks
            // for.
            bus.addListener(sub.priority(), sub.receiveCanceled(), event, e -> invoke(m, e));
        }
    }

    private static void invoke(Method m, Object event) {
        try {
            m.invoke(null, event);
        } catch (InvocationTargetException e) {
            // The listener's own unchecked exception or error surfaces unwrapped, while a checked
            // one comes wrapped.
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mod's constructor takes the mod bus, as the loader hands it (and the dist, if asked). */
    private Object construct(Class<?> type) {
        // The first constructor whose every parameter is the mod bus or a dist is used, and a
        // no-argument constructor fits as well. If several fit, the one reflection lists first
        // wins.
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            Class<?>[] params = c.getParameterTypes();
            Object[] args = new Object[params.length];
            boolean ok = true;
            for (int i = 0; i < params.length; i++) {
                if (params[i] == IEventBus.class) args[i] = modBus;
                else if (params[i] == Dist.class) args[i] = Dist.CLIENT;
                else ok = false;
            }
            if (!ok) continue;
            try {
                c.setAccessible(true);
                return c.newInstance(args);
            } catch (InvocationTargetException e) {
                // Reports the constructor's own failure rather than the reflection wrapper.
                throw new IllegalStateException("Mod " + type.getName() + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No constructor of " + type.getName() + " that the loader can call");
    }

    /** The names of the mod's built classes, found on the class path (class folders). */
    private static List<String> builtClasses() {
        // A sorted set, so a class found under both the main and the test folder is listed once.
        TreeSet<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(ClientLaunch.class.getClassLoader().getResources(ROOT))) {
                // Only folders are walked; class-path entries inside jars are skipped.
                if (!"file".equals(url.getProtocol())) continue;
                Path root = Paths.get(url.toURI());
                Path base = root;
                // For example, .../classes/com/telvivel/mod climbs three folders to .../classes,
                // which class names are taken relative to.
                for (String ignored : ROOT.split("/")) base = base.getParent();
                Path classes = base;
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                        // Windows path separators become slashes before they become dots.
                        String rel = classes.relativize(p).toString().replace('\\', '/');
                        // Drops the six characters of ".class": com/telvivel/mod/a/B.class gives
                        // com.telvivel.mod.a.B. Nested classes are listed under their $ names too.
                        names.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
                    });
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the built classes", e);
        }
        return new ArrayList<>(names);
    }

    /** The descriptors of a class's annotations, read from its bytes without loading it. */
    private static List<String> annotationsOf(String name) {
        List<String> found = new ArrayList<>();
        try (InputStream in = ClientLaunch.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // Only the class's own annotations arrive here, visible and invisible alike.
                    // Those on fields and methods are not visited.
                    found.add(descriptor);
                    // Returning null skips the annotation's values, which are not needed.
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
        return found;
    }

    private static Class<?> load(String name) {
        try {
            // Uses this class's loader, so when started from main it is the mixin loader and the
            // mod classes come transformed.
            return Class.forName(name, true, ClientLaunch.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The program runs inside the loader that applies the mixin config, as the host's class loader does. */
    public static void main(String[] args) throws ReflectiveOperationException {
        // Loads this class again through the mixin loader and calls start on that copy. If the
        // loader defines its own copy, its statics are separate from the ones main runs in.
        Class.forName(ClientLaunch.class.getName(), true, MixinClassLoader.get()).getMethod("start").invoke(null);
    }

    public static void start() {
        ClientLaunch launch = load();
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < 5; i++) mc.runTick();
        System.out.println("Mod: " + (launch.mod == null ? "(the @Mod class is not built yet)" : launch.mod.getClass().getName()));
        System.out.println("Event bus subscribers: " + launch.subscribers.size());
        launch.subscribers.forEach(s -> System.out.println("  " + s.getName()));
        RegisterEvent.REGISTRIES.forEach((key, registry) -> {
            System.out.println("Registry " + key.location() + ": " + registry.keySet().size());
            registry.keySet().forEach(id -> System.out.println("  " + id));
        });
        System.out.println("Key mappings: " + RegisterKeyMappingsEvent.REGISTERED.size());
        RegisterKeyMappingsEvent.REGISTERED.forEach(k -> System.out.println("  " + k));
        printPayloads(true);
        printPayloads(false);
        mc.getEntityRenderDispatcher().playerRenderers.forEach((skin, r) -> System.out.println(
                "Player render layers (" + skin + "): " + r.layers.stream().map(l -> l.getClass().getSimpleName()).toList()));
        System.out.println("Block entity renderers: " + EntityRenderersEvent.RegisterRenderers.BLOCK_ENTITY_RENDERERS.size());
        EntityRenderersEvent.RegisterRenderers.BLOCK_ENTITY_RENDERERS.values().forEach(r -> System.out.println(
                "  " + r.create(new BlockEntityRendererProvider.Context()).getClass().getName()));
        System.out.println("GUI layers: " + RegisterGuiLayersEvent.GUI_LAYERS.size());
        RegisterGuiLayersEvent.GUI_LAYERS.keySet().forEach(id -> System.out.println("  " + id));
        // The client posts this when it joins a world: the commands the mod adds to the client.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent());
        System.out.println("Client commands: " + net.neoforged.neoforge.client.event.RegisterClientCommandsEvent.DISPATCHER.getCommands());
        journeymap.client.JourneymapClient.PLUGINS.forEach(p -> System.out.println("JourneyMap plugin: " + p.getModId()));
        de.maxhenkel.voicechat.VoicechatClient.PLUGINS.forEach(p -> System.out.println("Voice chat plugin: " + p.getPluginId()));
        // Must match the tick count of the loop above.
        System.out.println("Client ticks run: 5");
        var entityTypes = RegisterEvent.registry(net.minecraft.core.registries.Registries.ENTITY_TYPE);
        System.out.println("Entity attributes: " + EntityAttributeCreationEvent.ATTRIBUTES.keySet().stream().map(entityTypes::getKey).toList());
        System.out.println("Default components modified: " + ModifyDefaultComponentsEvent.MODIFIED.keySet());
        System.out.println("Entity renderers: " + EntityRenderersEvent.RegisterRenderers.ENTITY_RENDERERS.size());
        EntityRenderersEvent.RegisterRenderers.ENTITY_RENDERERS.keySet().forEach(type -> System.out.println("  " + entityTypes.getKey(type)));
        System.out.println("Reload listeners: " + RegisterClientReloadListenersEvent.LISTENERS.stream().map(l -> l.getClass().getName()).toList());
        System.out.println("Dimension effects: " + RegisterDimensionSpecialEffectsEvent.EFFECTS.keySet());
        System.out.println("Client item extensions: " + RegisterClientExtensionsEvent.ITEMS.keySet());
        var models = mc.getModelManager().models;
        // A listener that puts the missing model back counts as not replaced.
        System.out.println("Item models baked: " + models.size() + ", replaced at ModifyBakingResult: " + models.entrySet().stream()
                .filter(e -> e.getValue() != mc.getModelManager().getMissingModel()).map(e -> e.getKey().id() + " -> " + e.getValue().getClass().getName()).toList());
        System.out.println("Creative tab " + CreativeModeTabs.INGREDIENTS + ": " + CreativeModeTabs.INGREDIENTS.getDisplayItems().size()
                + " stacks, " + CreativeModeTabs.INGREDIENTS.getSearchTabDisplayItems().size() + " in search");
        // As the game does once loaded, the title screen opens (listeners may open another in its place).
        mc.setScreen(new TitleScreen());
        // Reads the screen back, since listeners may have replaced the title screen.
        System.out.println("Screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getName()));
        // Counts applications, so a mixin applied to two targets counts twice.
        System.out.println("Mixins applied to the classes loaded: " + MixinClassLoader.APPLIED.values().stream().mapToInt(List::size).sum());
        MixinClassLoader.APPLIED.forEach((target, mixins) -> System.out.println("  " + target + " <- " + mixins));
        if (!MixinClassLoader.NOT_BUILT.isEmpty()) System.out.println("Mixins in the config not built yet: " + MixinClassLoader.NOT_BUILT);
    }

    private static void printPayloads(boolean toClient) {
        var entries = NetworkRegistry.entries().values().stream().filter(e -> e.toClient() == toClient).toList();
        System.out.println("Payloads " + (toClient ? "server -> client" : "client -> server") + ": " + entries.size());
        entries.forEach(e -> System.out.println("  " + e.type().id() + (e.optional() ? " (optional)" : "")));
    }
}
