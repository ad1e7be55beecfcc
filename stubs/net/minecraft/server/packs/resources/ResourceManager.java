// Stand-in for Minecraft's ResourceManager.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    /** A resource pack's file: here, assets/NAMESPACE/PATH on the class path. */
    default java.util.Optional<Resource> getResource(net.minecraft.resources.ResourceLocation id) {
        java.net.URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? java.util.Optional.empty() : java.util.Optional.of(new Resource(url));
    }

    default java.io.InputStream open(net.minecraft.resources.ResourceLocation id) throws java.io.IOException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).open();
    }
}
