// Stand-in for NeoForge's list of loaded mods. It holds the mods that the META-INF/neoforge.mods.toml
// files on the class path declare (modId and version of each [[mods]] entry), as the loader reads them.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    /**
     * Reads only double-quoted values; TOML also allows single-quoted strings.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE);
    private static ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods' metadata", e);
        }
    }

    private void read(String toml) {
        // Each table runs from its header to the next one; only the [[mods]] tables declare mods.
        for (String section : toml.split("(?m)^(?=[ \\t]*\\[)")) {
            if (!section.strip().startsWith("[[mods]]")) continue;
            String id = null;
            // A placeholder like ${file.jarVersion} stays as written; the loader fills it in.
            String version = "0";
            Matcher m = ENTRY.matcher(section);
            while (m.find()) {
                if (m.group(1).equals("modId")) id = m.group(2);
                else version = m.group(2);
            }
            if (id != null) {
                String modId = id;
                String modVersion = version;
                mods.put(id, new ModContainer(new IModInfo() {
                    public String getModId() { return modId; }
                    public String getVersion() { return modVersion; }
                }));
            }
        }
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** The file a loaded mod came from; the mods here are read from the class path, not from mod files, so null. */
    public IModFileInfo getModFileById(String modId) { return null; }
}
