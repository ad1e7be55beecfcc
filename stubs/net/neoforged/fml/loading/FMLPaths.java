// Stand-in for the loader's paths. The game directory is the system property fml.gameDir, else
// a folder under the system's temporary directory; the config folder is made on first use.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path base = Path.of(System.getProperty("fml.gameDir", Path.of(System.getProperty("java.io.tmpdir"), "telvivel-game").toString()));
        Path dir = relative.isEmpty() ? base : base.resolve(relative);
        try {
            // Makes the folder; the loader's get only returns it.
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
