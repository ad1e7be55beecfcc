// Stand-in for NeoForge's ClientHooks: the client helpers the mod calls.
package net.neoforged.neoforge.client;

public final class ClientHooks {
    private ClientHooks() {}

    /** The most mipmap levels a texture of that size can have: halvings until a side is 1. */
    public static int getMaxMipmapLevel(int width, int height) {
        return Math.min(31 - Integer.numberOfLeadingZeros(Math.max(1, width)), 31 - Integer.numberOfLeadingZeros(Math.max(1, height)));
    }
}
