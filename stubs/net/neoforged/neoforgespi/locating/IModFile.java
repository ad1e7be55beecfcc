// Stand-in for NeoForge's mod file: resources are found inside it by path segments.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... path);
}
