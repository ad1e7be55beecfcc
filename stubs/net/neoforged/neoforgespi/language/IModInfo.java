// Stand-in for NeoForge's metadata of one mod (the version as its metadata states it).
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getVersion();
}
