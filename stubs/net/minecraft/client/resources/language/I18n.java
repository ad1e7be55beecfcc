// Stand-in for Minecraft's I18n: no language is loaded, so a key reads as itself (with its
// arguments formatted in, as a missing translation does).
package net.minecraft.client.resources.language;

public class I18n {
    public static String get(String key, Object... args) {
        return args.length == 0 ? key : String.format(key, args);
    }
}
