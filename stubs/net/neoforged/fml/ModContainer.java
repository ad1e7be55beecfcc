// Stand-in for NeoForge's container of one loaded mod.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) { this.info = info; }

    public IModInfo getModInfo() { return info; }
}
