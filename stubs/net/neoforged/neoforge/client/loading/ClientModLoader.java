// Stand-in for NeoForge's client mod loading state: loading is over once the start has run.
package net.neoforged.neoforge.client.loading;

public final class ClientModLoader {
    private static boolean loading;

    private ClientModLoader() {}

    /**
     * Never set here, so this is always false; NeoForge reports true while mods are still loading.
     */
    public static boolean isLoading() { return loading; }
}
