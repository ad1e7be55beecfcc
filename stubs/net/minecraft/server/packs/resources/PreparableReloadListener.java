// Stand-in for Minecraft's reload listener.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
