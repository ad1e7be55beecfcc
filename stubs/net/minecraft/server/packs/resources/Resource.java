// Stand-in for Minecraft's Resource.
package net.minecraft.server.packs.resources;

public class Resource {
    private final java.net.URL url;

    public Resource(java.net.URL url) { this.url = url; }

    public java.io.InputStream open() throws java.io.IOException { return url.openStream(); }

    public java.io.BufferedReader openAsReader() throws java.io.IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(open(), java.nio.charset.StandardCharsets.UTF_8));
    }
}
