// Stand-in for Minecraft's SimplePreparableReloadListener: prepares a value from the resources,
// then applies it.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager resources, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resources, ProfilerFiller profiler);

    /** One reload, run in place: prepare, then apply. */
    public void reload(ResourceManager resources, ProfilerFiller profiler) {
        apply(prepare(resources, profiler), resources, profiler);
    }
}
