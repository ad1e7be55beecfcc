// Stand-in for NeoForge's DeferredHolder: the entry a DeferredRegister made, once registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T>, Holder<R> {
    private final ResourceKey<R> key;
    /**
     * Set directly by DeferredRegister; NeoForge's holder looks its value up in the registry by
     * key.
     */
    T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    public boolean isBound() { return value != null; }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    @Override
    public R value() { return get(); }
}
