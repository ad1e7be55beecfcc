/*
 * Acts as Mixin's service for the transforming loader. When Mixin offers its internals, the
 * transformer factory is used at once and the transformer it makes is kept in a static field for
 * MixinClassLoader.define. Class lookups, class path and resource reads all go through
 * MixinClassLoader.get(). Each mixin Mixin applies is recorded through the audit trail into
 * MixinClassLoader.APPLIED.
 */
package com.telvivel.launch.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * The loader's mixin service, as the host's launcher offers one to Mixin: classes come from the
 * {@link MixinClassLoader}, their bytes from its class path, and the transformer Mixin offers is
 * kept for that loader to apply.
 */
public final class TelviVelMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    /**
     * Stays null until Mixin offers a transformer factory. MixinClassLoader.get fails once the
     * phases are set if it is still null, and define reads it for every class it defines.
     */
    static IMixinTransformer transformer;

    @Override
    public String getName() { return "TelviVel start"; }

    @Override
    public boolean isValid() { return true; }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_21; }

    @Override
    public void offer(IMixinInternal internal) {
        // The transformer is taken before the superclass sees the internal; other internals pass
        // straight through.
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
        super.offer(internal);
    }

    @Override
    public IClassProvider getClassProvider() { return this; }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() { return this; }

    @Override
    public ITransformerProvider getTransformerProvider() { return null; }

    @Override
    public IClassTracker getClassTracker() { return null; }

    @Override
    public IMixinAuditTrail getAuditTrail() { return AUDIT; }

    /** Mixin tells the launcher each mixin it applies; the loader keeps them by target class. */
    private static final IMixinAuditTrail AUDIT = new IMixinAuditTrail() {
        @Override
        public void onApply(String className, String mixinName) {
            // The first mixin applied to a class creates its list, and later ones are appended in
            // the order Mixin reports them. The TreeMap keeps the target classes sorted by name.
            MixinClassLoader.APPLIED.computeIfAbsent(className, k -> new ArrayList<>()).add(mixinName);
        }

        @Override
        public void onPostProcess(String className) {}

        @Override
        public void onGenerate(String className, String generatorName) {}
    };

    @Override
    public Collection<String> getPlatformAgents() { return List.of(); }

    /**
     * A virtual container named after getName, "TelviVel start".
     */
    @Override
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Mixin may call this while MixinClassLoader.get is still booting it. The instance is
        // assigned before MixinBootstrap.init and the monitor is reentrant, so the nested get
        // returns the same loader.
        return MixinClassLoader.get().getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() { return MixinClassLoader.get().getURLs(); }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // Goes through the loader's loadClass override. A built class is defined there with mixins
        // applied, while launch.mixin classes and classes outside its folders come from the
        // parent.
        return MixinClassLoader.get().loadClass(name);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, MixinClassLoader.get());
    }

    /**
     * Agent classes come from the loader that loaded this service, not from the transforming one.
     */
    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, getClass().getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** The class's bytes as built, before any mixin is applied. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // runTransformers is not consulted. readerFlags go straight to ClassReader, where 0 keeps
        // code, debug information and frames.
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            // A missing resource becomes ClassNotFoundException instead of a reader built on null.
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }
}
