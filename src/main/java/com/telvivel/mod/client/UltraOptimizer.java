/*
 * Holds client-side optimizer settings read from a properties file in the loader's config
 * directory, and exposes them through static getters that any thread can call. The file is loaded
 * when the class is first used and again on every login. A missing file is created with defaults,
 * an unreadable file leaves the current values, and each key falls back to its default when absent
 * or invalid. The master switch gates three of the ultra settings, while the sprite and
 * draw-distance settings ignore it. Changing the switch rewrites only its line in the file and
 * updates the in-memory flag even if the write fails.
 */
package com.telvivel.mod.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class UltraOptimizer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE = "telvivel-optimizer.properties";
    private static final String SWITCH_KEY = "ultraOptimizer";
    /**
     * Marker key. When it is absent, reload forces the switch on once and appends this key with
     * the value applied.
     */
    private static final String DEFAULT_ON_KEY = "ultraOptimizerDefaultOn";
    // The master switch line, with any separator the properties format accepts.
    private static final Pattern SWITCH_LINE = Pattern.compile(
            "^[ \\t\\f]*ultraOptimizer(?:[ \\t\\f]*[=:][ \\t\\f]*|[ \\t\\f]+)[^\\r\\n]*", Pattern.MULTILINE);

    /**
     * These defaults repeat the values in the text written by writeDefaults, so changing one means
     * changing the other as well.
     */
    private static final boolean DEFAULT_ENABLED = true;
    private static final boolean DEFAULT_ARMOR_SHEEN_FADE = true;
    private static final boolean DEFAULT_SOUND_PHYSICS_GATE = true;
    private static final int DEFAULT_SOUND_PHYSICS_GATE_BLOCKS = 24;
    private static final boolean DEFAULT_PIXELMON_BLOCK_MODELS = true;
    private static final boolean DEFAULT_FAR_POKEMON_SPRITES = false;
    private static final int DEFAULT_FAR_POKEMON_SPRITE_BLOCKS = 64;
    private static final int DEFAULT_POKEMON_DRAW_DISTANCE = 96;
    /**
     * Both constants are 64, so pixelmonBlockModelBlocks returns 64 whichever branch it takes.
     */
    private static final int BLOCK_MODEL_EVERYONE = 64;
    private static final int BLOCK_MODEL_ULTRA = 64;

    /**
     * Volatile so that threads calling the getters see a reload without locking. Every write
     * happens inside the synchronized reload or setEnabled, and until a file is read the values
     * are the defaults.
     */
    private static volatile boolean enabled = DEFAULT_ENABLED;
    private static volatile boolean armorSheenFade = DEFAULT_ARMOR_SHEEN_FADE;
    private static volatile boolean soundPhysicsGate = DEFAULT_SOUND_PHYSICS_GATE;
    private static volatile int soundPhysicsGateBlocks = DEFAULT_SOUND_PHYSICS_GATE_BLOCKS;
    private static volatile boolean pixelmonBlockModels = DEFAULT_PIXELMON_BLOCK_MODELS;
    private static volatile boolean farPokemonSprites = DEFAULT_FAR_POKEMON_SPRITES;
    private static volatile int farPokemonSpriteBlocks = DEFAULT_FAR_POKEMON_SPRITE_BLOCKS;
    private static volatile int pokemonDrawDistance = DEFAULT_POKEMON_DRAW_DISTANCE;

    /**
     * Messages already logged, keyed by their full text. A repeated bad value warns once, but a
     * different bad value for the same key warns again.
     */
    private static final Set<String> WARNED = new HashSet<>();

    static {
        // Runs the first time the class is used, so the first getter call already sees the file's
        // values.
        reload();
    }

    private UltraOptimizer() {}

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Each gated getter reads false while the master switch is off, whatever the file says.
     */
    public static boolean armorSheenFade() {
        return enabled && armorSheenFade;
    }

    public static boolean soundPhysicsGate() {
        return enabled && soundPhysicsGate;
    }

    /**
     * Unlike soundPhysicsGate, this value is returned as read, regardless of the master switch.
     */
    public static int soundPhysicsGateBlocks() {
        return soundPhysicsGateBlocks;
    }

    public static boolean pixelmonBlockModels() {
        return enabled && pixelmonBlockModels;
    }

    public static int pixelmonBlockModelBlocks() {
        return pixelmonBlockModels() ? BLOCK_MODEL_ULTRA : BLOCK_MODEL_EVERYONE;
    }

    // The settings below do not depend on the master switch.
    public static boolean farPokemonSprites() {
        return farPokemonSprites;
    }

    public static int farPokemonSpriteBlocks() {
        return farPokemonSpriteBlocks;
    }

    public static int pokemonDrawDistance() {
        return pokemonDrawDistance;
    }

    /**
     * Re-reading on each login picks up edits made since launch, which is what the header of the
     * defaults file tells the user to rely on.
     */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        reload();
    }

    /**
     * Without a config path the current values are left alone. A missing file is applied as empty
     * properties, so every key takes its default, and then the defaults file is written.
     */
    public static synchronized void reload() {
        Path file = configFile();
        if (file == null) return;
        if (!Files.exists(file)) {
            apply(new Properties());
            writeDefaults(file);
            return;
        }
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            props.load(in);
        } catch (IOException e) {
            // Returning before apply keeps the previous settings in force rather than resetting
            // them to defaults.
            warnOnce("TelviVel could not read " + FILE + "; keeping the current optimizer settings", e);
            return;
        }
        apply(props);
        // Older files predate the default-on switch: turn it on once and record that it was done.
        if (props.getProperty(DEFAULT_ON_KEY) == null) {
            // This overrides a false switch in an older file: enabled becomes true, and every
            // switch line is rewritten to true.
            writeSwitch(file, true, DEFAULT_ON_KEY + "=applied");
        }
    }

    /**
     * With no config path the choice lives only in memory. Otherwise a missing file is first
     * written with defaults, so the switch has a line to replace; the other settings are not
     * re-read.
     */
    public static synchronized void setEnabled(boolean value) {
        Path file = configFile();
        if (file == null) {
            enabled = value;
            return;
        }
        if (!Files.exists(file)) writeDefaults(file);
        writeSwitch(file, value, null);
    }

    /** Rewrites only the switch line(s) in place so the rest of the user's file is kept as is. */
    private static void writeSwitch(Path file, boolean value, String extraLine) {
        // Set before any file access, so an I/O failure still leaves the new value in force for
        // this session.
        enabled = value;
        try {
            String text = Files.readString(file, StandardCharsets.ISO_8859_1);
            String line = SWITCH_KEY + "=" + value;
            // SWITCH_LINE requires '=', ':' or whitespace right after the key. That leaves
            // ultraOptimizerDefaultOn=applied untouched, and lines starting with '#' never match.
            Matcher m = SWITCH_LINE.matcher(text);
            String out;
            if (m.find()) {
                StringBuilder sb = new StringBuilder(text.length());
                do {
                    // Every matching line is replaced, so duplicate switch lines all end up with
                    // the same value. quoteReplacement makes appendReplacement insert the text
                    // literally.
                    m.appendReplacement(sb, Matcher.quoteReplacement(line));
                } while (m.find());
                m.appendTail(sb);
                out = sb.toString();
            } else {
                // With no switch line, one is appended using the file's own line ending: CRLF if
                // any CRLF appears, otherwise LF. For example, a=1 with no trailing newline gets a
                // newline, then ultraOptimizer=true and another newline.
                String eol = text.contains("\r\n") ? "\r\n" : "\n";
                boolean terminated = text.isEmpty() || text.endsWith("\n");
                out = text + (terminated ? "" : eol) + line + eol;
            }
            // The marker line goes last, after a newline is added if the text does not already end
            // with one.
            if (extraLine != null) {
                String eol = out.contains("\r\n") ? "\r\n" : "\n";
                out = out + (!out.isEmpty() && !out.endsWith("\n") ? eol : "") + extraLine + eol;
            }
            Files.writeString(file, out, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            warnOnce("TelviVel could not save " + FILE + "; the Ultra Optimizer choice lasts until relaunch", e);
        }
    }

    /**
     * Any failure to resolve the config directory, including an Error, gives null, which callers
     * treat as having no file.
     */
    private static Path configFile() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve(FILE);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Each key is read on its own, so a partly broken file still applies its good lines.
     */
    private static void apply(Properties props) {
        enabled = bool(props, SWITCH_KEY, DEFAULT_ENABLED);
        armorSheenFade = bool(props, "ultra.armorSheenFade", DEFAULT_ARMOR_SHEEN_FADE);
        soundPhysicsGate = bool(props, "ultra.soundPhysicsPixelmonGate", DEFAULT_SOUND_PHYSICS_GATE);
        soundPhysicsGateBlocks = range(props, "ultra.soundPhysicsGateBlocks", DEFAULT_SOUND_PHYSICS_GATE_BLOCKS, 1, 512);
        pixelmonBlockModels = bool(props, "ultra.pixelmonBlockModels", DEFAULT_PIXELMON_BLOCK_MODELS);
        farPokemonSprites = bool(props, "farPokemonSprites", DEFAULT_FAR_POKEMON_SPRITES);
        farPokemonSpriteBlocks = range(props, "farPokemonSpriteBlocks", DEFAULT_FAR_POKEMON_SPRITE_BLOCKS, 8, 512);
        pokemonDrawDistance = range(props, "pokemonDrawDistance", DEFAULT_POKEMON_DRAW_DISTANCE, 16, 1024);
    }

    /**
     * Accepts true or false in any case, with surrounding spaces. Anything else, such as yes, logs
     * a warning and uses the fallback.
     */
    private static boolean bool(Properties props, String key, boolean fallback) {
        String raw = props.getProperty(key);
        if (raw == null) return fallback;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if (v.equals("true")) return true;
        if (v.equals("false")) return false;
        warnOnce("TelviVel optimizer: bad value '" + raw + "' for " + key + "; using " + fallback, null);
        return fallback;
    }

    /**
     * Bounds are inclusive. For example, ultra.soundPhysicsGateBlocks=0 is below 1, so it warns
     * and uses 24; a non-number takes the same path through the caught exception.
     */
    private static int range(Properties props, String key, int fallback, int min, int max) {
        String raw = props.getProperty(key);
        if (raw == null) return fallback;
        try {
            int v = Integer.parseInt(raw.trim());
            if (v >= min && v <= max) return v;
        } catch (NumberFormatException ignored) {}
        warnOnce("TelviVel optimizer: bad value '" + raw + "' for " + key + "; using " + fallback, null);
        return fallback;
    }

    private static void warnOnce(String message, Throwable t) {
        // Set.add returns false for a message already logged, which ends the call silently.
        if (!WARNED.add(message)) return;
        if (t == null) {
            LOGGER.warn(message);
        } else {
            LOGGER.warn(message, t);
        }
    }

    /**
     * Called only when the file is absent. The text includes the marker key, so reload never
     * forces the switch on for a freshly written file.
     */
    private static void writeDefaults(Path file) {
        String text = "# TelviVel Ultra Optimizer. Edit, then relaunch or rejoin. This file is never overwritten.\n"
        + "\n"
        + "# Master switch for the ultra.* settings below. On by default.\n"
        + "ultraOptimizer=true\n"
        + "ultraOptimizerDefaultOn=applied\n"
        + "\n"
        + "# Type sheen on armor: full inside 20 blocks, one pass to 48, none beyond.\n"
        + "ultra.armorSheenFade=true\n"
        + "# Skip Sound Physics reverb tracing for Pokemon sounds farther than ultra.soundPhysicsGateBlocks.\n"
        + "ultra.soundPhysicsPixelmonGate=true\n"
        + "ultra.soundPhysicsGateBlocks=24\n"
        + "# Shorter view distance for Pixelmon block models (trees).\n"
        + "ultra.pixelmonBlockModels=true\n"
        + "\n"
        + "# Independent of the switch: draw Pokemon farther than farPokemonSpriteBlocks as sprites.\n"
        + "farPokemonSprites=false\n"
        + "farPokemonSpriteBlocks=64\n"
        + "# Independent of the switch: how far away a Pokemon is still drawn, in blocks.\n"
        + "pokemonDrawDistance=96\n";
        try {
            Files.writeString(file, text, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // On failure only a warning is logged; with still no file, the next reload applies
            // defaults and tries to write it again.
            warnOnce("TelviVel could not write " + FILE + "; using built-in optimizer defaults", e);
        }
    }
}
