// Stand-in for Minecraft's current language: the one in use.
package net.minecraft.locale;

public class Language {
    /**
     * Always this one instance; Minecraft's instance can be replaced through inject.
     */
    private static final Language INSTANCE = new Language();

    public static Language getInstance() { return INSTANCE; }
}
