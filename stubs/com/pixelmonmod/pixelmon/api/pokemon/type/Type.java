// Stand-in for Pixelmon's elemental type: its display name.
package com.pixelmonmod.pixelmon.api.pokemon.type;

import net.minecraft.network.chat.Component;

public class Type {
    private final Component name;

    public Type(String name) {
        this.name = Component.literal(name);
    }

    public Component name() { return name; }
}
