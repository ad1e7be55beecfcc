/*
 * Reads the mixin setup from the class path the way a loader would and checks it in both
 * directions. Every class the config lists under "client" must be built and carry @Mixin, and
 * every @Mixin class in the config's package must be listed. Annotations come from the class bytes
 * through ASM, not from reflection. The mod's own neoforge.mods.toml is picked out from the others
 * on the class path by its modId.
 */
package com.telvivel.mod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** The mixin config as the loader finds it: named by neoforge.mods.toml, each class in it a built @Mixin. */
class MixinConfigTest {
    private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();
    /**
     * The JVM descriptor of the Mixin annotation, in the form ASM reports it.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    @Test
    void theModsTomlNamesTheConfigAndEveryClassItNamesIsABuiltMixin() throws IOException {
        // Multi-line mode: a line that starts with [[mixins]], a line break, then config = "..."
        // on the very next line. Group 1 is the config's resource name.
        Matcher named = Pattern.compile("(?m)^\\[\\[mixins]]\\s*\\R\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(modsToml());
        assertTrue(named.find(), "neoforge.mods.toml names no [[mixins]] config");
        JsonObject config = JsonParser.parseString(read(named.group(1))).getAsJsonObject();
        String pkg = config.get("package").getAsString().replace('.', '/');
        List<String> missing = new ArrayList<>();
        List<String> notMixins = new ArrayList<>();
        // Only the "client" array is checked.
        for (JsonElement name : config.getAsJsonArray("client")) {
            String path = pkg + "/" + name.getAsString() + ".class";
            try (InputStream in = LOADER.getResourceAsStream(path)) {
                // A null stream means no class file exists at that path.
                if (in == null) missing.add(name.getAsString());
                else if (!annotations(in).contains(MIXIN)) notMixins.add(name.getAsString());
            }
        }
        assertEquals(List.of(), missing, "named in the mixin config but not built");
        assertEquals(List.of(), notMixins, "named in the mixin config but not a @Mixin");
    }

    @Test
    void everyBuiltMixinIsInTheConfig() throws IOException, URISyntaxException {
        // This direction reads telvivel.mixins.json by name, not the name found in the toml.
        JsonObject config = JsonParser.parseString(read("telvivel.mixins.json")).getAsJsonObject();
        List<String> listed = new ArrayList<>();
        config.getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));
        List<String> unlisted = new ArrayList<>();
        // Each location of the package folder is turned into a Path, which needs it to be a
        // directory on disk. Files.list is not recursive, so only classes directly in that folder
        // are scanned.
        for (URL url : Collections.list(LOADER.getResources(config.get("package").getAsString().replace('.', '/')))) {
            try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    // The file name minus .class is compared with the listed names, and a nested
                    // class file keeps its $ in the name.
                    String name = file.getFileName().toString().replace(".class", "");
                    try (InputStream in = Files.newInputStream(file)) {
                        if (annotations(in).contains(MIXIN) && !listed.contains(name)) unlisted.add(name);
                    }
                }
            }
        }
        assertEquals(List.of(), unlisted, "built mixins the config leaves out");
    }

    private static String read(String resource) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(resource)) {
            assertNotNull(in, resource + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The mod's own neoforge.mods.toml: other mods' (the tests' Farsight) stand on the class path too. */
    private static String modsToml() throws IOException {
        for (URL url : Collections.list(LOADER.getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The first toml whose text holds modId = "telvivel" is taken.
                if (toml.contains("modId = \"telvivel\"")) return toml;
            }
        }
        // fail always throws; its generic return type lets the call stand as a return.
        return fail("no neoforge.mods.toml names the mod");
    }

    /** The descriptors of a class's annotations, read from its bytes (@Mixin is not kept at run time). */
    private static List<String> annotations(InputStream in) throws IOException {
        List<String> found = new ArrayList<>();
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // The visible flag is ignored, so annotations kept only in the class file are
                // collected as well.
                found.add(descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found;
    }
}
